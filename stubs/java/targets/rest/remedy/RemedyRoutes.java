// Stand-in for a BMC Remedy AR System server (it can't run here): the forms that the Remedy connector
// reads and writes (User, Group, CTM:People, CTM:Support Group, CTM:Support Group Association), their
// entries kept in the REST stand-in's store and seeded from stubs/data/remedy/forms.json, and the
// calls of the API stand-in com.bmc.arsys.api.ARServerUser: login, parse a qualification, list
// (qualification, first, max, fields) or get entries, create, set and delete an entry.
package targets.rest.remedy;

import java.nio.file.Files;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import targets.rest.Json;
import targets.rest.RestStandIn;
import targets.rest.RestStandIn.Call;
import targets.rest.RestStandIn.Reply;
import targets.rest.Store;

/**
 * Each call is POST /arsys/&lt;op&gt; with a JSON body; all but login carry the session token that login
 * gives (Bearer). A refusal is a non-200 reply with {"status": [{type, number, text, appended}]}.
 * Message numbers: 59 (warning: unknown user, let in as a guest without a session), 302 (no such entry),
 * 303 (no such form), 314 (no such field), 382 (a unique field's value is taken), 623 (authentication
 * failed or no session), 1587 (syntax error in a qualification). Sign-on checks a User entry (field 101
 * login name, 102 password) or else a CTM:People entry (4 login id, 1000005507 password). An empty
 * value is no value; entry ids are the form's prefix and a number, 15 characters together.
 */
public class RemedyRoutes implements RestStandIn.Routes {

    static final int WARNING = 1, ERROR = 2;

    /** A form: its entry-id prefix, field ids, default values and unique fields. */
    static class Form {
        String prefix;
        Set<String> fields = new HashSet<>();
        Map<String, Object> defaults = new LinkedHashMap<>();
        List<String> unique = new ArrayList<>();
    }

    private final Map<String, Form> forms = new LinkedHashMap<>();
    private RestStandIn server;

    /** Thrown to refuse a call with one message. */
    static class Refusal extends Exception {
        private static final long serialVersionUID = 1L;
        final int http;
        final long number;
        final String appended;

        Refusal(int http, long number, String text, String appended) {
            super(text);
            this.http = http;
            this.number = number;
            this.appended = appended;
        }
    }

    private interface Op {
        Map<String, Object> run(Map<String, Object> body) throws Refusal;
    }

    @Override
    @SuppressWarnings("unchecked")
    public void register(RestStandIn server) throws Exception {
        this.server = server;
        Store store = server.store();
        for (Object o : (List<Object>) Json.parse(Files.readString(Store.dataDir().resolve("remedy/forms.json")))) {
            Map<String, Object> f = (Map<String, Object>) o;
            Form form = new Form();
            form.prefix = (String) f.get("prefix");
            for (Object id : (List<Object>) f.get("fields"))
                form.fields.add(id.toString());
            form.defaults.putAll((Map<String, Object>) f.getOrDefault("defaults", Map.of()));
            form.unique.addAll((List<String>) f.getOrDefault("unique", List.of()));
            String name = (String) f.get("form");
            forms.put(name, form);
            for (Object e : (List<Object>) f.getOrDefault("entries", List.of())) {
                Map<String, Object> entry = new LinkedHashMap<>(form.defaults);
                entry.putAll((Map<String, Object>) e);
                store.put(table(name), (String) entry.get("1"), entry);
            }
        }
        server.route("POST", "/arsys/login", call -> reply(call, false, this::login));
        server.route("POST", "/arsys/qualification", call -> reply(call, true, this::qualification));
        server.route("POST", "/arsys/list", call -> reply(call, true, this::list));
        server.route("POST", "/arsys/listById", call -> reply(call, true, this::listById));
        server.route("POST", "/arsys/get", call -> reply(call, true, this::get));
        server.route("POST", "/arsys/create", call -> reply(call, true, this::create));
        server.route("POST", "/arsys/set", call -> reply(call, true, this::set));
        server.route("POST", "/arsys/delete", call -> reply(call, true, this::delete));
    }

    static String table(String form) {
        return "remedy/" + form;
    }

    @SuppressWarnings("unchecked")
    private Reply reply(Call call, boolean session, Op op) {
        try {
            if (session && !server.validToken(call.bearer()))
                throw new Refusal(401, 623, "Authentication failed", "no session; log in first");
            Object body = call.json();
            return Reply.json(200, op.run(body instanceof Map ? (Map<String, Object>) body : Map.of()));
        } catch (Refusal r) {
            return Reply.json(r.http, Map.of("status", List.of(status(ERROR, r.number, r.getMessage(), r.appended))));
        }
    }

    static Map<String, Object> status(int type, long number, String text, String appended) {
        Map<String, Object> s = new LinkedHashMap<>();
        s.put("type", type);
        s.put("number", number);
        s.put("text", text);
        s.put("appended", appended);
        return s;
    }

    private Map<String, Object> login(Map<String, Object> body) throws Refusal {
        String user = (String) body.get("user");
        Object password = body.get("password");
        Map<String, Object> account = find("User", "101", user);
        Object stored = account == null ? null : account.get("102");
        if (account == null) {
            account = find("CTM:People", "4", user);
            stored = account == null ? null : account.get("1000005507");
        }
        Map<String, Object> out = new LinkedHashMap<>();
        if (account == null) {
            out.put("status", List.of(status(WARNING, 59, "User name is not known; logged in as a guest user", user)));
            return out;
        }
        if (stored == null || !stored.equals(password))
            throw new Refusal(401, 623, "Authentication failed", user);
        out.put("token", server.issueToken());
        out.put("status", List.of());
        return out;
    }

    private Map<String, Object> find(String form, String field, String value) {
        for (Map<String, Object> e : server.store().list(table(form)))
            if (value != null && value.equals(e.get(field)))
                return e;
        return null;
    }

    private Form form(Map<String, Object> body) throws Refusal {
        Form form = forms.get((String) body.get("form"));
        if (form == null)
            throw new Refusal(404, 303, "Form does not exist on server", (String) body.get("form"));
        return form;
    }

    private Qualification parse(Form form, Object text) throws Refusal {
        try {
            return new Qualification((String) text, form.fields);
        } catch (Qualification.Invalid e) {
            throw new Refusal(400, e.unknownField ? 314 : 1587,
                    e.unknownField ? "Field does not exist on current form" : "Syntax error in qualification", e.getMessage());
        }
    }

    private Map<String, Object> qualification(Map<String, Object> body) throws Refusal {
        parse(form(body), body.get("qualification"));
        return Map.of();
    }

    private Map<String, Object> list(Map<String, Object> body) throws Refusal {
        Form form = form(body);
        Qualification q = parse(form, body.get("qualification"));
        List<String> fields = fields(form, body.get("fields"));
        int first = ((Number) body.getOrDefault("first", 0)).intValue();
        int max = ((Number) body.getOrDefault("max", 0)).intValue();
        List<Map<String, Object>> matches = new ArrayList<>();
        for (Map<String, Object> e : entries(body))
            if (q.matches(e))
                matches.add(e);
        List<Object> page = new ArrayList<>();
        for (int i = Math.max(first, 0); i < matches.size() && (max <= 0 || page.size() < max); i++)
            page.add(project(matches.get(i), fields));
        Map<String, Object> out = new LinkedHashMap<>();
        out.put("matches", matches.size());
        out.put("entries", page);
        return out;
    }

    private Map<String, Object> listById(Map<String, Object> body) throws Refusal {
        Form form = form(body);
        List<String> fields = fields(form, body.get("fields"));
        List<Object> out = new ArrayList<>();
        for (Object id : (List<?>) body.getOrDefault("ids", List.of()))
            out.add(project(entry(body, String.valueOf(id)), fields));
        return Map.of("entries", out);
    }

    private Map<String, Object> get(Map<String, Object> body) throws Refusal {
        Form form = form(body);
        return Map.of("entry", project(entry(body, (String) body.get("id")), fields(form, body.get("fields"))));
    }

    private Map<String, Object> create(Map<String, Object> body) throws Refusal {
        Form form = form(body);
        String name = (String) body.get("form");
        Map<String, Object> entry = new LinkedHashMap<>(form.defaults);
        // No required field is checked here; an AR System server refuses a create that leaves a
        // required field without a value (message 326).
        apply(form, entry, body.get("values"));
        long last = 0;
        for (Map<String, Object> e : entries(body))
            last = Math.max(last, Long.parseLong(e.get("1").toString().substring(form.prefix.length())));
        String id = form.prefix + String.format("%0" + (15 - form.prefix.length()) + "d", last + 1);
        // Field 1 is the only value this stub fills in on create, and set changes no field by
        // itself; an AR System server also stamps core fields such as Create Date (3) and Modified
        // Date (6).
        entry.put("1", id);
        unique(form, name, entry);
        server.store().put(table(name), id, entry);
        return Map.of("id", id);
    }

    private Map<String, Object> set(Map<String, Object> body) throws Refusal {
        Form form = form(body);
        String name = (String) body.get("form");
        Map<String, Object> entry = entry(body, (String) body.get("id"));
        apply(form, entry, body.get("values"));
        unique(form, name, entry);
        server.store().put(table(name), (String) body.get("id"), entry);
        return Map.of();
    }

    private Map<String, Object> delete(Map<String, Object> body) throws Refusal {
        entry(body, (String) body.get("id"));
        server.store().remove(table((String) body.get("form")), (String) body.get("id"));
        return Map.of();
    }

    private List<Map<String, Object>> entries(Map<String, Object> body) {
        List<Map<String, Object>> all = server.store().list(table((String) body.get("form")));
        all.sort((a, b) -> a.get("1").toString().compareTo(b.get("1").toString()));
        return all;
    }

    private Map<String, Object> entry(Map<String, Object> body, String id) throws Refusal {
        Map<String, Object> e = id == null ? null : server.store().get(table((String) body.get("form")), id);
        if (e == null)
            throw new Refusal(404, 302, "Entry does not exist in database", id);
        return e;
    }

    /** The requested field ids (all of the form's when none are named); each must be on the form. */
    private static List<String> fields(Form form, Object requested) throws Refusal {
        List<String> out = new ArrayList<>();
        if (requested == null) {
            out.addAll(form.fields);
            out.sort((a, b) -> Long.compare(Long.parseLong(a), Long.parseLong(b)));
            return out;
        }
        for (Object id : (List<?>) requested) {
            String f = String.valueOf(((Number) id).longValue());
            if (!form.fields.contains(f))
                throw new Refusal(400, 314, "Field does not exist on current form", f);
            out.add(f);
        }
        return out;
    }

    private static Map<String, Object> project(Map<String, Object> entry, List<String> fields) {
        Map<String, Object> out = new LinkedHashMap<>();
        for (String f : fields)
            out.put(f, entry.get(f));
        return out;
    }

    /** Writes the values into the entry; an empty value clears the field. Field 1 is the server's. */
    @SuppressWarnings("unchecked")
    private static void apply(Form form, Map<String, Object> entry, Object values) throws Refusal {
        for (Map.Entry<String, Object> v : ((Map<String, Object>) (values == null ? Map.of() : values)).entrySet()) {
            if (!form.fields.contains(v.getKey()))
                throw new Refusal(400, 314, "Field does not exist on current form", v.getKey());
            if (v.getKey().equals("1"))
                continue;
            if (v.getValue() == null || v.getValue().toString().isEmpty())
                entry.remove(v.getKey());
            else
                entry.put(v.getKey(), v.getValue().toString());
        }
    }

    private void unique(Form form, String name, Map<String, Object> entry) throws Refusal {
        for (String f : form.unique)
            for (Map<String, Object> other : server.store().list(table(name)))
                if (entry.get(f) != null && entry.get(f).equals(other.get(f)) && !other.get("1").equals(entry.get("1")))
                    throw new Refusal(409, 382, "The value(s) for this entry violate a unique index that has been defined for this form", f + " = " + entry.get(f));
    }
}
