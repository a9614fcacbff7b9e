// Stand-in for Oracle Fusion HCM (the target of OracleFusionHCMConnector, a SaaS not reachable here): the
// routes of the REST stand-in that the connector calls, the emps resource
// (/hcmRestApi/resources/latest/emps: workers with their assignments and personDFF, as of a date, and the
// PATCH of a worker and of its personDFF) and the employee Atom feeds (/hcmRestApi/atomservlet/employee/
// empupdate, empassignment, newhire, termination) that delta aggregation reads, over tables in its
// in-memory Store seeded from stubs/data/oracle-fusion-hcm (emps.json, feeds.json; credentials.json holds
// the accounts that may call it).
package targets.rest.oraclehcm;

import java.nio.file.Files;
import java.nio.file.Path;
import java.time.Instant;
import java.time.LocalDate;
import java.time.ZoneOffset;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.function.Predicate;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import targets.rest.Json;
import targets.rest.RestStandIn;
import targets.rest.RestStandIn.Call;
import targets.rest.RestStandIn.Reply;
import targets.rest.Store;

/**
 * Seed dates are written relative to the day the stand-in starts ("today-20", "today+10"; in feeds.json
 * a day at noon UTC), so the connector's date windows always find the same workers. A worker is visible
 * as of effectiveDate (today when not given) once hired by then, with the assignments in effect that day.
 * q takes clauses joined by ";", each a field and its tests joined by "or"/"and" (=, !=, >, >=, <, <=, is
 * null, is not null; a test with no operator is =), e.g. {@code WorkerType='C' or 'E';TerminationDate is
 * null or > '2024-05-01'}. Lists page by limit and offset (hasMore); fields and expand choose what an item
 * holds, and without onlyData=true each item has its self link. PATCH of a worker sets WorkEmail,
 * UserName and the phone numbers (another field gets 400) and adds an empupdate entry to the feeds; PATCH
 * of its child/personDFF sets the DFF fields. Feeds take published-min/-max, updated-min/-max, page-size
 * and page (from 1). Calls without the Basic credentials of credentials.json get 401.
 */
public class OracleHcmRoutes implements RestStandIn.Routes {

    public static final String EMPS = "oracle-hcm.emps", FEEDS = "oracle-hcm.feeds";
    static final String EMPS_PATH = "/hcmRestApi/resources/latest/emps", FEED_PATH = "/hcmRestApi/atomservlet/employee/";
    static final List<String> WRITABLE = List.of("WorkEmail", "HomeEmail", "UserName", "WorkPhoneNumber",
            "HomePhoneNumber", "WorkMobilePhoneNumber");
    static final Pattern TODAY = Pattern.compile("today(?:([+-])(\\d+))?");

    private Store store;
    private final Map<String, String> passwords = new LinkedHashMap<>();
    private long entries;

    @Override
    @SuppressWarnings("unchecked")
    public void register(RestStandIn server) throws Exception {
        store = server.store();
        Path dir = Store.dataDir().resolve("oracle-fusion-hcm");
        for (Object o : (List<Object>) Json.parse(Files.readString(dir.resolve("emps.json")))) {
            Map<String, Object> emp = (Map<String, Object>) dates(o, false);
            store.put(EMPS, String.valueOf(emp.get("PersonId")), emp);
        }
        for (Object o : (List<Object>) Json.parse(Files.readString(dir.resolve("feeds.json"))))
            addEntry((Map<String, Object>) o);
        for (Object o : (List<Object>) Json.parse(Files.readString(dir.resolve("credentials.json"))))
            passwords.put((String) ((Map<String, Object>) o).get("username"), (String) ((Map<String, Object>) o).get("password"));
        server.route("*", EMPS_PATH, call -> signedIn(call) ? emps(call) : unauthorized());
        server.route("GET", FEED_PATH, call -> signedIn(call) ? feed(call) : unauthorized());
    }

    boolean signedIn(Call call) {
        String[] basic = call.basic();
        return basic != null && basic[1].equals(passwords.get(basic[0]));
    }

    static Reply unauthorized() {
        return error(401, "Authorization failed").header("WWW-Authenticate", "Basic realm=\"Oracle\"");
    }

    static Reply error(int status, String detail) {
        Map<String, Object> body = new LinkedHashMap<>();
        body.put("title", status == 401 ? "Unauthorized" : status == 404 ? "Not Found" : "Bad Request");
        body.put("status", String.valueOf(status));
        body.put("detail", detail);
        return Reply.json(status, body);
    }

    static String today(int days) {
        return LocalDate.now(ZoneOffset.UTC).plusDays(days).toString();
    }

    /** Resolves the relative dates of a seed value: a date, or (for feeds) a noon timestamp. */
    @SuppressWarnings("unchecked")
    static Object dates(Object value, boolean timestamp) {
        if (value instanceof Map) {
            Map<String, Object> out = new LinkedHashMap<>();
            ((Map<String, Object>) value).forEach((k, v) -> out.put(k, dates(v, timestamp)));
            return out;
        }
        if (value instanceof List) {
            List<Object> out = new ArrayList<>();
            ((List<Object>) value).forEach(v -> out.add(dates(v, timestamp)));
            return out;
        }
        Matcher m = value instanceof String ? TODAY.matcher((String) value) : null;
        if (m == null || !m.matches())
            return value;
        int days = m.group(1) == null ? 0 : Integer.parseInt(m.group(2)) * ("-".equals(m.group(1)) ? -1 : 1);
        return today(days) + (timestamp ? "T12:00:00.000Z" : "");
    }

    // ---- emps

    @SuppressWarnings("unchecked")
    Reply emps(Call call) {
        List<String> seg = call.segments(EMPS_PATH);
        String base = "http://" + call.header("Host");
        if (seg.isEmpty() && "GET".equals(call.method))
            return list(call, base);
        Map<String, Object> emp = seg.isEmpty() ? null : store.get(EMPS, seg.get(0));
        if (emp == null)
            return error(404, "The requested resource was not found");
        if (!"PATCH".equals(call.method))
            return error(405, "Method not allowed");
        Map<String, Object> body = call.json() instanceof Map ? (Map<String, Object>) call.json() : Map.of();
        if (seg.size() == 3 && "child".equals(seg.get(1)) && "personDFF".equals(seg.get(2))) {
            List<Map<String, Object>> dff = (List<Map<String, Object>>) emp.getOrDefault("personDFF", new ArrayList<>());
            Map<String, Object> first = dff.isEmpty() ? new LinkedHashMap<>() : new LinkedHashMap<>(dff.get(0));
            first.putAll(body);
            emp.put("personDFF", List.of(first));
            store.put(EMPS, seg.get(0), emp);
            return Reply.json(200, first);
        }
        if (seg.size() != 1)
            return error(404, "The requested resource was not found");
        List<Object> changed = new ArrayList<>();
        for (Map.Entry<String, Object> e : body.entrySet()) {
            if (!WRITABLE.contains(e.getKey()))
                return error(400, "The attribute " + e.getKey() + " is not valid or can't be updated");
            if (!Objects.equals(emp.get(e.getKey()), e.getValue())) {
                Map<String, Object> oldNew = new LinkedHashMap<>();
                oldNew.put("old", emp.get(e.getKey()));
                oldNew.put("new", e.getValue());
                // the feeds name the user name Username
                changed.add(Map.of("UserName".equals(e.getKey()) ? "Username" : e.getKey(), oldNew));
                emp.put(e.getKey(), e.getValue());
            }
        }
        store.put(EMPS, seg.get(0), emp);
        if (!changed.isEmpty()) {
            Map<String, Object> context = new LinkedHashMap<>();
            context.put("PersonNumber", emp.get("PersonNumber"));
            context.put("PersonName", emp.get("DisplayName"));
            context.put("WorkEmail", emp.get("WorkEmail"));
            context.put("WorkerType", emp.get("WorkerType"));
            context.put("PrimaryPhoneNumber", emp.get("WorkPhoneNumber"));
            Map<String, Object> entry = new LinkedHashMap<>();
            entry.put("feed", "empupdate");
            entry.put("published", Instant.now().toString());
            entry.put("updated", Instant.now().toString());
            entry.put("summary", "Employee details changed for person number " + emp.get("PersonNumber"));
            entry.put("content", Map.of("Context", List.of(context), "Changed Attributes", changed));
            addEntry(entry);
        }
        return Reply.json(200, item(emp, call, today(0), base));
    }

    Reply list(Call call, String base) {
        String asOf = call.query.getOrDefault("effectiveDate", today(0));
        Predicate<Map<String, Object>> q;
        try {
            q = query(call.query.get("q"));
        } catch (IllegalArgumentException e) {
            return error(400, "The query " + call.query.get("q") + " is not valid: " + e.getMessage());
        }
        List<Map<String, Object>> all = new ArrayList<>();
        for (Map<String, Object> emp : store.list(EMPS))
            if (String.valueOf(emp.get("HireDate")).compareTo(asOf) <= 0 && q.test(emp))
                all.add(item(emp, call, asOf, base));
        int offset = Math.max(0, number(call.query.get("offset"), 0));
        int limit = Math.max(1, number(call.query.get("limit"), 25));
        List<Map<String, Object>> page = offset >= all.size() ? List.of() : all.subList(offset, Math.min(all.size(), offset + limit));
        Map<String, Object> body = new LinkedHashMap<>();
        body.put("items", page);
        body.put("count", page.size());
        body.put("hasMore", offset + page.size() < all.size());
        body.put("limit", limit);
        body.put("offset", offset);
        return Reply.json(200, body);
    }

    static int number(String s, int dflt) {
        try {
            return s == null ? dflt : Integer.parseInt(s.trim());
        } catch (NumberFormatException e) {
            return dflt;
        }
    }

    /** A worker as an item of a reply: the fields asked for, the expanded children as of a date, the self link. */
    @SuppressWarnings("unchecked")
    static Map<String, Object> item(Map<String, Object> emp, Call call, String asOf, String base) {
        List<String> fields = null;
        if (call.query.get("fields") != null) {
            fields = new ArrayList<>();
            for (String f : call.query.get("fields").split("[;,]"))
                fields.add(f.replace(":*", "").trim());
        }
        List<String> expand = Arrays.asList(call.query.getOrDefault("expand", "").split(","));
        Map<String, Object> out = new LinkedHashMap<>();
        for (Map.Entry<String, Object> e : emp.entrySet()) {
            boolean child = e.getValue() instanceof List;
            if (fields != null ? !fields.contains(e.getKey()) : child && !expand.contains(e.getKey()))
                continue;
            if ("assignments".equals(e.getKey())) {
                List<Object> current = new ArrayList<>();
                for (Map<String, Object> a : (List<Map<String, Object>>) e.getValue())
                    if (String.valueOf(a.get("EffectiveStartDate")).compareTo(asOf) <= 0
                            && String.valueOf(a.get("EffectiveEndDate")).compareTo(asOf) >= 0)
                        current.add(a);
                out.put("assignments", current);
            } else
                out.put(e.getKey(), e.getValue());
        }
        if (!"true".equals(call.query.get("onlyData")))
            out.put("links", List.of(Map.of("rel", "self", "href", base + EMPS_PATH + "/" + emp.get("PersonId"),
                    "name", "emps", "kind", "item")));
        return out;
    }

    /** A q expression: clauses joined by ";", each "Field test [or|and test]...". */
    static Predicate<Map<String, Object>> query(String q) {
        Predicate<Map<String, Object>> all = r -> true;
        if (q == null || q.isBlank())
            return all;
        for (String clause : q.split(";")) {
            clause = clause.trim();
            if (clause.isEmpty())
                continue;
            Matcher m = Pattern.compile("([A-Za-z][A-Za-z0-9_]*)\\s*(.*)").matcher(clause);
            if (!m.matches() || m.group(2).isEmpty())
                throw new IllegalArgumentException("no test in " + clause);
            String field = m.group(1);
            String tests = m.group(2);
            Matcher joins = Pattern.compile("(?i)\\s+(or|and)\\s+").matcher(tests);
            Predicate<Object> test = null;
            String join = null;
            int from = 0;
            while (from >= 0) {
                boolean more = joins.find();
                Predicate<Object> t = test(tests.substring(from, more ? joins.start() : tests.length()).trim());
                test = test == null ? t : "and".equals(join) ? test.and(t) : test.or(t);
                join = more ? joins.group(1).toLowerCase(Locale.ROOT) : null;
                from = more ? joins.end() : -1;
            }
            Predicate<Object> fieldTest = test;
            all = all.and(r -> fieldTest.test(r.get(field)));
        }
        return all;
    }

    static Predicate<Object> test(String part) {
        String p = part.toLowerCase(Locale.ROOT);
        if (p.equals("is null"))
            return v -> v == null;
        if (p.equals("is not null"))
            return v -> v != null;
        Matcher m = Pattern.compile("(>=|<=|!=|=|>|<)?\\s*(.+)").matcher(part);
        if (!m.matches())
            throw new IllegalArgumentException("bad test " + part);
        String op = m.group(1) == null ? "=" : m.group(1);
        String raw = m.group(2).trim();
        String value = raw.length() >= 2 && raw.startsWith("'") && raw.endsWith("'") ? raw.substring(1, raw.length() - 1) : raw;
        return v -> {
            if (v == null)
                return "!=".equals(op);
            int c = compare(String.valueOf(v), value);
            switch (op) {
            case "=": return c == 0;
            case "!=": return c != 0;
            case ">": return c > 0;
            case ">=": return c >= 0;
            case "<": return c < 0;
            default: return c <= 0;
            }
        };
    }

    /** Numbers by value, anything else (names, ISO dates) as text. */
    static int compare(String a, String b) {
        try {
            return Double.compare(Double.parseDouble(a), Double.parseDouble(b));
        } catch (NumberFormatException e) {
            return a.compareTo(b);
        }
    }

    // ---- Atom feeds

    @SuppressWarnings("unchecked")
    void addEntry(Map<String, Object> seed) {
        Map<String, Object> content = (Map<String, Object>) dates(seed.get("content"), false);
        Map<String, Object> entry = (Map<String, Object>) dates(seed, true);
        entry.put("id", "urn:feed:" + entry.get("feed") + ":" + (++entries));
        entry.put("title", entry.get("summary"));
        entry.put("content", Json.write(content));
        store.put(FEEDS, String.valueOf(entries), entry);
    }

    Reply feed(Call call) {
        String name = call.segments(FEED_PATH).isEmpty() ? "" : call.segments(FEED_PATH).get(0);
        if (!List.of("empupdate", "empassignment", "newhire", "termination").contains(name))
            return error(404, "No feed " + name);
        List<Map<String, Object>> hits = new ArrayList<>();
        for (Map<String, Object> e : store.list(FEEDS))
            if (name.equals(e.get("feed")) && within(e, "published", call) && within(e, "updated", call)) {
                Map<String, Object> out = new LinkedHashMap<>(e);
                out.remove("feed");
                hits.add(out);
            }
        hits.sort(Comparator.comparing(e -> String.valueOf(e.get("updated"))));
        int size = Math.max(1, number(call.query.get("page-size"), 25));
        int page = Math.max(1, number(call.query.get("page"), 1));
        int from = (page - 1) * size;
        List<Map<String, Object>> entriesOfPage = from >= hits.size() ? List.of() : hits.subList(from, Math.min(hits.size(), from + size));
        Map<String, Object> feed = new LinkedHashMap<>();
        feed.put("title", "employee/" + name);
        feed.put("updated", Instant.now().toString());
        feed.put("entries", entriesOfPage);
        return Reply.json(200, Map.of("feed", feed));
    }

    /** Whether an entry's published or updated time lies in the call's <name>-min/-max bounds. */
    static boolean within(Map<String, Object> entry, String name, Call call) {
        Instant at = Instant.parse(String.valueOf(entry.get(name)));
        String min = call.query.get(name + "-min"), max = call.query.get(name + "-max");
        return (min == null || !at.isBefore(Instant.parse(min))) && (max == null || !at.isAfter(Instant.parse(max)));
    }
}
