// Stand-in for Oracle ERP Cloud (the target of OracleERPCloudConnector, a SaaS not reachable here): the
// routes of the REST stand-in that the connector calls, the version resource
// (/hcmRestApi/resources/latest), the SCIM users and roles (/hcmRestApi/scim/Users, Roles, and Bulk for
// role membership) and the data access assignments (/fscmRestApi/resources/latest/dataSecurities), over
// tables in its in-memory Store seeded from stubs/data/oracle-erp (users.json, roles.json,
// dataSecurities.json; credentials.json holds the accounts that may call it).
package targets.rest.oracleerp;

import java.nio.file.Files;
import java.nio.file.Path;
import java.time.Instant;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;
import java.util.function.Predicate;

import targets.rest.Json;
import targets.rest.RestStandIn;
import targets.rest.RestStandIn.Call;
import targets.rest.RestStandIn.Reply;
import targets.rest.Store;

/**
 * Calls carry Basic credentials of credentials.json (else 401); one whose write is false gets 403 on any
 * change. SCIM lists take filter (attribute op "value", op eq ne co sw ew gt ge lt le or pr, joined by
 * and/or, read left to right), count and a 1-based startIndex, and answer totalResults, startIndex and
 * itemsPerPage. A user's roles are the role references it holds; a Bulk PATCH of /Roles/id with members
 * (value: user id, operation ADD or REMOVE) changes them, each operation answering its own status (204,
 * or 404 for an unknown role or user). PATCH of a user sets the fields given (userName, name, emails,
 * password, active, the faUser extension); another field is refused (400). dataSecurities take q
 * (Field=value, Field="value" or Field in ('a','b'), joined by " and " or ";"; Userrf is UserName and
 * Rolerf is RoleNameCr) or finder=Name;Field="value", limit and offset, and answer items, count, hasMore,
 * limit and offset. A new assignment must name a user and one of its roles (by display name), else 400.
 */
public class OracleErpRoutes implements RestStandIn.Routes {

    public static final String USERS = "oracle-erp.users", ROLES = "oracle-erp.roles", DATA = "oracle-erp.dataSecurities",
            PASSWORDS = "oracle-erp.passwords";
    static final String SCIM = "/hcmRestApi/scim/", DATA_PATH = "/fscmRestApi/resources/latest/dataSecurities";
    static final String FA_USER = "urn:scim:schemas:extension:fa:2.0:faUser";

    private Store store;
    private final Map<String, Map<String, Object>> credentials = new LinkedHashMap<>();
    private long nextAssignmentId = 300200001L;

    @Override
    @SuppressWarnings("unchecked")
    public void register(RestStandIn server) throws Exception {
        store = server.store();
        Path dir = Store.dataDir().resolve("oracle-erp");
        store.load(USERS, dir.resolve("users.json"), "id");
        store.load(ROLES, dir.resolve("roles.json"), "id");
        store.load(DATA, dir.resolve("dataSecurities.json"), "UserRoleDataAssignmentId");
        for (Object o : (List<Object>) Json.parse(Files.readString(dir.resolve("credentials.json"))))
            credentials.put((String) ((Map<String, Object>) o).get("username"), (Map<String, Object>) o);
        server.route("GET", "/hcmRestApi/resources/latest", guard(call -> Reply.json(200,
                Map.of("name", "hcmRestApi", "version", "11.13.24.10.0"))));
        server.route("*", SCIM, guard(this::scim));
        server.route("*", DATA_PATH, guard(this::dataSecurities));
    }

    /** Lets through a call of a known account, a change only for an account that may write. */
    RestStandIn.Handler guard(RestStandIn.Handler handler) {
        return call -> {
            String[] basic = call.basic();
            Map<String, Object> account = basic == null ? null : credentials.get(basic[0]);
            if (account == null || !basic[1].equals(account.get("password")))
                return error(401, "Authentication failed").header("WWW-Authenticate", "Basic realm=\"Oracle\"");
            if (!"GET".equals(call.method) && !Boolean.TRUE.equals(account.get("write")))
                return error(403, "You don't have the necessary privileges to perform this operation.");
            return handler.handle(call);
        };
    }

    static Reply error(int status, String detail) {
        Map<String, Object> body = new LinkedHashMap<>();
        body.put("schemas", List.of("urn:scim:api:messages:2.0:Error"));
        body.put("status", String.valueOf(status));
        body.put("detail", detail);
        return Reply.json(status, body);
    }

    static String now() {
        return Instant.now().toString();
    }

    // ---- SCIM users, roles, bulk

    @SuppressWarnings("unchecked")
    Reply scim(Call call) {
        List<String> seg = call.segments(SCIM);
        if (seg.isEmpty())
            return error(404, "Not found");
        String type = seg.get(0);
        if ("Bulk".equals(type) && "POST".equals(call.method))
            return bulk((Map<String, Object>) call.json());
        String table = "Users".equals(type) ? USERS : "Roles".equals(type) ? ROLES : null;
        if (table == null)
            return error(404, "Not found");
        if (seg.size() == 1) {
            if ("GET".equals(call.method))
                return list(call, table);
            if ("POST".equals(call.method) && table == USERS)
                return createUser((Map<String, Object>) call.json());
            return error(405, "Method not allowed");
        }
        String id = seg.get(1);
        Map<String, Object> record = store.get(table, id);
        if (record == null)
            return error(404, table == USERS ? "Requested user information not found for global user ID " + id
                    : "Requested role information not found for global role ID " + id);
        switch (call.method) {
        case "GET":
            return Reply.json(200, record);
        case "PATCH":
            return table == USERS ? patchUser(record, (Map<String, Object>) call.json()) : error(405, "Method not allowed");
        case "DELETE":
            if (table != USERS)
                return error(405, "Method not allowed");
            store.remove(USERS, id);
            store.remove(PASSWORDS, id);
            return Reply.empty(204);
        default:
            return error(405, "Method not allowed");
        }
    }

    Reply list(Call call, String table) {
        Predicate<Map<String, Object>> filter;
        try {
            filter = filter(call.query.get("filter"));
        } catch (IllegalArgumentException e) {
            return error(400, "Invalid filter: " + e.getMessage());
        }
        List<Map<String, Object>> all = new ArrayList<>();
        for (Map<String, Object> r : store.list(table))
            if (filter.test(r))
                all.add(r);
        int start = Math.max(1, parse(call.query.get("startIndex"), 1));
        int count = Math.max(0, parse(call.query.get("count"), 25));
        List<Map<String, Object>> page = start > all.size() ? List.of()
                : all.subList(start - 1, Math.min(all.size(), start - 1 + count));
        Map<String, Object> body = new LinkedHashMap<>();
        body.put("schemas", List.of("urn:scim:api:messages:2.0:ListResponse"));
        body.put("totalResults", all.size());
        body.put("Resources", page);
        body.put("startIndex", start);
        body.put("itemsPerPage", page.size());
        return Reply.json(200, body);
    }

    static int parse(String s, int dflt) {
        try {
            return s == null ? dflt : Integer.parseInt(s.trim());
        } catch (NumberFormatException e) {
            return dflt;
        }
    }

    Reply createUser(Map<String, Object> body) {
        if (body == null || !(body.get("userName") instanceof String) || ((String) body.get("userName")).isBlank())
            return error(400, "userName is required");
        for (Map<String, Object> u : store.list(USERS))
            if (((String) body.get("userName")).equalsIgnoreCase((String) u.get("userName")))
                return error(409, "A user with the user name " + body.get("userName") + " already exists");
        Map<String, Object> user = new LinkedHashMap<>();
        user.put("schemas", List.of("urn:scim:schemas:core:2.0:User", FA_USER));
        user.put("id", UUID.randomUUID().toString().replace("-", "").toUpperCase(Locale.ROOT));
        user.put("active", true);
        user.put("roles", new ArrayList<>());
        user.put("meta", new LinkedHashMap<>(Map.of("created", now(), "lastModified", now(), "resourceType", "User")));
        Reply refused = apply(user, body);
        if (refused != null)
            return refused;
        store.put(USERS, (String) user.get("id"), user);
        return Reply.json(201, user);
    }

    Reply patchUser(Map<String, Object> user, Map<String, Object> body) {
        Reply refused = apply(user, body == null ? Map.of() : body);
        if (refused != null)
            return refused;
        store.put(USERS, (String) user.get("id"), user);
        return Reply.json(200, user);
    }

    /** Sets the fields of a request body on a user; a reply when a field is refused, else null. */
    @SuppressWarnings("unchecked")
    Reply apply(Map<String, Object> user, Map<String, Object> body) {
        for (Map.Entry<String, Object> e : body.entrySet()) {
            Object v = e.getValue();
            switch (e.getKey()) {
            case "schemas":
                break;
            case "userName":
                user.put("userName", v);
                break;
            case "active":
                user.put("active", Boolean.valueOf(String.valueOf(v)));
                break;
            case "emails":
                user.put("emails", v);
                break;
            case "password":
                store.put(PASSWORDS, (String) user.get("id"), Map.of("password", String.valueOf(v)));
                break;
            case "name":
            case FA_USER:
                Map<String, Object> merged = new LinkedHashMap<>(
                        user.get(e.getKey()) instanceof Map ? (Map<String, Object>) user.get(e.getKey()) : Map.of());
                merged.putAll((Map<String, Object>) v);
                user.put(e.getKey(), merged);
                break;
            default:
                return error(400, "The attribute " + e.getKey() + " is not valid for the resource User");
            }
        }
        Map<String, Object> name = (Map<String, Object>) user.get("name");
        if (name != null)
            user.put("displayName", (String.valueOf(name.getOrDefault("givenName", "")) + " "
                    + name.getOrDefault("familyName", "")).trim());
        Map<String, Object> meta = new LinkedHashMap<>((Map<String, Object>) user.getOrDefault("meta", Map.of()));
        meta.put("lastModified", now());
        user.put("meta", meta);
        return null;
    }

    /** Role membership: each operation a PATCH of /Roles/id with members to add or remove. */
    @SuppressWarnings("unchecked")
    Reply bulk(Map<String, Object> body) {
        List<Object> answers = new ArrayList<>();
        // The request's failOnErrors is not read here, so every operation runs whatever the
        // earlier ones answered; a SCIM service stops processing once that many errors have
        // occurred.
        for (Object o : (List<Object>) body.getOrDefault("Operations", List.of())) {
            Map<String, Object> op = (Map<String, Object>) o;
            String path = String.valueOf(op.get("path"));
            Map<String, Object> role = path.startsWith("/Roles/") ? store.get(ROLES, path.substring(7)) : null;
            int code = 204;
            String description = "No Content";
            if (!"PATCH".equals(op.get("method")) || role == null) {
                code = 404;
                description = "Requested role information not found for " + path;
            } else {
                Map<String, Object> data = (Map<String, Object>) op.getOrDefault("data", Map.of());
                for (Object m : (List<Object>) data.getOrDefault("members", List.of())) {
                    Map<String, Object> member = (Map<String, Object>) m;
                    Map<String, Object> user = store.get(USERS, String.valueOf(member.get("value")));
                    if (user == null) {
                        code = 404;
                        description = "Requested user information not found for global user ID " + member.get("value");
                        continue;
                    }
                    List<Map<String, Object>> roles = new ArrayList<>((List<Map<String, Object>>) user.get("roles"));
                    roles.removeIf(r -> role.get("id").equals(r.get("id")));
                    if (!"REMOVE".equals(member.get("operation")))
                        roles.add(new LinkedHashMap<>(Map.of("id", role.get("id"), "value", role.get("id"),
                                "displayName", role.get("displayName"))));
                    user.put("roles", roles);
                    store.put(USERS, (String) user.get("id"), user);
                }
            }
            Map<String, Object> answer = new LinkedHashMap<>();
            answer.put("method", op.get("method"));
            answer.put("bulkId", op.get("bulkId"));
            answer.put("location", path);
            answer.put("status", Map.of("code", code, "description", description));
            answers.add(answer);
        }
        return Reply.json(200, Map.of("schemas", List.of("urn:scim:api:messages:2.0:BulkResponse"), "Operations", answers));
    }

    /** A SCIM filter: clauses (path op "value", or path pr) joined by and/or, read left to right. */
    static Predicate<Map<String, Object>> filter(String text) {
        if (text == null || text.isBlank())
            return r -> true;
        List<String> tokens = new ArrayList<>();
        StringBuilder t = new StringBuilder();
        boolean quoted = false;
        for (char c : text.trim().toCharArray()) {
            if (c == '"')
                quoted = !quoted;
            if (c == ' ' && !quoted) {
                if (t.length() > 0)
                    tokens.add(t.toString());
                t.setLength(0);
            } else
                t.append(c);
        }
        if (quoted)
            throw new IllegalArgumentException("unclosed string in " + text);
        tokens.add(t.toString());
        Predicate<Map<String, Object>> result = null;
        String join = null;
        for (int i = 0; i < tokens.size();) {
            if (result != null) {
                join = tokens.get(i++).toLowerCase(Locale.ROOT);
                if (!join.equals("and") && !join.equals("or"))
                    throw new IllegalArgumentException("expected and/or, not " + join);
            }
            if (i + 1 >= tokens.size())
                throw new IllegalArgumentException("the filter ends too early");
            String path = tokens.get(i), op = tokens.get(i + 1).toLowerCase(Locale.ROOT);
            Predicate<Map<String, Object>> clause;
            if (op.equals("pr")) {
                clause = r -> !values(r, path).isEmpty();
                i += 2;
            } else {
                if (i + 2 >= tokens.size())
                    throw new IllegalArgumentException("no value after " + op);
                String raw = tokens.get(i + 2);
                String value = raw.startsWith("\"") ? raw.substring(1, raw.length() - 1) : raw;
                clause = clause(path, op, value);
                i += 3;
            }
            // Clauses combine strictly left to right, so "a and b or c and d" is read as ((a and
            // b) or c) and d. In SCIM filters, "and" binds tighter than "or", and parentheses and
            // "not" group clauses; this parser handles none of these.
            result = result == null ? clause : "and".equals(join) ? result.and(clause) : result.or(clause);
        }
        return result;
    }

    static Predicate<Map<String, Object>> clause(String path, String op, String value) {
        String v = value.toLowerCase(Locale.ROOT);
        Predicate<String> test;
        switch (op) {
        case "eq": test = s -> s.equals(v); break;
        case "ne": test = s -> !s.equals(v); break;
        case "co": test = s -> s.contains(v); break;
        case "sw": test = s -> s.startsWith(v); break;
        case "ew": test = s -> s.endsWith(v); break;
        case "gt": test = s -> s.compareTo(v) > 0; break;
        case "ge": test = s -> s.compareTo(v) >= 0; break;
        case "lt": test = s -> s.compareTo(v) < 0; break;
        case "le": test = s -> s.compareTo(v) <= 0; break;
        default: throw new IllegalArgumentException("unknown operator " + op);
        }
        return r -> values(r, path).stream().anyMatch(s -> test.test(s.toLowerCase(Locale.ROOT)));
    }

    /** The values at a dotted path; a list gives the values of each of its elements. */
    @SuppressWarnings("unchecked")
    static List<String> values(Object node, String path) {
        List<String> out = new ArrayList<>();
        if (node instanceof List) {
            for (Object o : (List<Object>) node)
                out.addAll(values(o, path));
            return out;
        }
        if (path.isEmpty()) {
            if (node instanceof Map && ((Map<String, Object>) node).containsKey("value"))
                return values(((Map<String, Object>) node).get("value"), "");
            if (node != null)
                out.add(String.valueOf(node));
            return out;
        }
        if (!(node instanceof Map))
            return out;
        int dot = path.indexOf('.');
        String head = dot < 0 ? path : path.substring(0, dot);
        Object child = null;
        for (Map.Entry<String, Object> e : ((Map<String, Object>) node).entrySet())
            if (e.getKey().equalsIgnoreCase(head))
                child = e.getValue();
        return values(child, dot < 0 ? "" : path.substring(dot + 1));
    }

    // ---- data access assignments

    @SuppressWarnings("unchecked")
    Reply dataSecurities(Call call) {
        List<String> seg = call.segments(DATA_PATH);
        if (seg.isEmpty() && "GET".equals(call.method))
            return findAssignments(call);
        if (seg.isEmpty() && "POST".equals(call.method))
            return createAssignment((Map<String, Object>) call.json());
        if (seg.size() == 1 && "PATCH".equals(call.method)) {
            Map<String, Object> item = store.get(DATA, seg.get(0));
            if (item == null)
                return error(404, "No data access assignment " + seg.get(0));
            Map<String, Object> body = (Map<String, Object>) call.json();
            if (body.containsKey("ActiveFlag"))
                item.put("ActiveFlag", Boolean.valueOf(String.valueOf(body.get("ActiveFlag"))));
            store.put(DATA, seg.get(0), item);
            return Reply.json(200, item);
        }
        return error(405, "Method not allowed");
    }

    Reply findAssignments(Call call) {
        List<String[]> clauses = new ArrayList<>();
        try {
            if (call.query.get("q") != null)
                clauses.addAll(clauses(call.query.get("q")));
            String finder = call.query.get("finder");
            if (finder != null && finder.indexOf(';') > 0)
                clauses.addAll(clauses(finder.substring(finder.indexOf(';') + 1)));
        } catch (IllegalArgumentException e) {
            return error(400, "Your browser sent a request that this server could not understand: " + e.getMessage());
        }
        List<Map<String, Object>> all = new ArrayList<>();
        for (Map<String, Object> item : store.list(DATA)) {
            boolean match = true;
            for (String[] c : clauses) {
                String have = String.valueOf(item.get(c[0]));
                boolean in = false;
                for (int k = 1; k < c.length; k++)
                    in |= c[k].equalsIgnoreCase(have);
                match &= in;
            }
            if (match)
                all.add(item);
        }
        int offset = Math.max(0, parse(call.query.get("offset"), 0));
        int limit = Math.max(1, parse(call.query.get("limit"), 25));
        List<Map<String, Object>> page = offset >= all.size() ? List.of()
                : all.subList(offset, Math.min(all.size(), offset + limit));
        Map<String, Object> body = new LinkedHashMap<>();
        body.put("items", page);
        body.put("count", page.size());
        body.put("hasMore", offset + page.size() < all.size());
        body.put("limit", limit);
        body.put("offset", offset);
        return Reply.json(200, body);
    }

    /** Field=value, Field="value" or Field in ('a','b'), joined by " and " or ";": {field, allowed values...}. */
    static List<String[]> clauses(String q) {
        List<String[]> out = new ArrayList<>();
        for (String part : q.split("(?i) and |;")) {
            part = part.trim();
            if (part.isEmpty())
                continue;
            String field, rest;
            int in = part.toLowerCase(Locale.ROOT).indexOf(" in ");
            int eq = part.indexOf('=');
            List<String> values = new ArrayList<>();
            if (in > 0 && (eq < 0 || in < eq)) {
                field = part.substring(0, in).trim();
                rest = part.substring(in + 4).trim();
                if (!rest.startsWith("(") || !rest.endsWith(")"))
                    throw new IllegalArgumentException("bad list in " + part);
                for (String v : rest.substring(1, rest.length() - 1).split(","))
                    values.add(unquote(v.trim()));
            } else if (eq > 0) {
                field = part.substring(0, eq).trim();
                values.add(unquote(part.substring(eq + 1).trim()));
            } else
                throw new IllegalArgumentException("bad clause " + part);
            field = "Userrf".equals(field) ? "UserName" : "Rolerf".equals(field) ? "RoleNameCr" : field;
            values.add(0, field);
            out.add(values.toArray(new String[0]));
        }
        return out;
    }

    static String unquote(String v) {
        return v.length() >= 2 && (v.startsWith("'") && v.endsWith("'") || v.startsWith("\"") && v.endsWith("\""))
                ? v.substring(1, v.length() - 1) : v;
    }

    @SuppressWarnings("unchecked")
    Reply createAssignment(Map<String, Object> body) {
        Map<String, Object> user = null;
        for (Map<String, Object> u : store.list(USERS))
            if (String.valueOf(body.get("UserName")).equalsIgnoreCase((String) u.get("userName")))
                user = u;
        if (user == null)
            return error(400, "The user " + body.get("UserName") + " doesn't exist");
        boolean hasRole = false;
        for (Map<String, Object> r : (List<Map<String, Object>>) user.get("roles"))
            hasRole |= String.valueOf(body.get("RoleNameCr")).equals(r.get("displayName"));
        if (!hasRole || body.get("SecurityContext") == null || body.get("SecurityContextValue") == null)
            return error(400, "The role " + body.get("RoleNameCr") + " of the user " + body.get("UserName")
                    + " can't take this data access");
        Map<String, Object> item = new LinkedHashMap<>();
        item.put("UserRoleDataAssignmentId", nextAssignmentId++);
        for (String f : new String[] { "UserName", "RoleNameCr", "SecurityContext", "SecurityContextValue",
                "SecurityContextValue2", "SecurityContextValue3" })
            item.put(f, body.get(f));
        item.put("ActiveFlag", true);
        store.put(DATA, String.valueOf(item.get("UserRoleDataAssignmentId")), item);
        return Reply.json(201, item);
    }
}
