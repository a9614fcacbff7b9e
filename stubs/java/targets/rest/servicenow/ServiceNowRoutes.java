// Stand-in for a ServiceNow instance (the target of the ServiceNow connectors, not reachable here): the
// routes of the REST stand-in that those connectors call, over tables in its in-memory Store seeded from
// stubs/data/servicenow/<table>.json: the table API, the import sets of the connector's scoped app
// (x_sapo_iiq_connect_*), and the OAuth token endpoint.
package targets.rest.servicenow;

import java.nio.file.DirectoryStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.TimeZone;
import java.util.concurrent.atomic.AtomicInteger;

import targets.rest.RestStandIn;
import targets.rest.RestStandIn.Call;
import targets.rest.RestStandIn.Reply;
import targets.rest.Store;

/**
 * Calls carry Basic credentials of an active sys_user (user_name, user_password) or a Bearer token
 * from /oauth_token.do. Lists take sysparm_query (terms joined by "^", each "field=value" or
 * "field>=value", fields may be dot-walked, "=null" matches an empty field), sysparm_offset,
 * sysparm_limit, sysparm_fields, sysparm_display_value (true, false, all) and
 * sysparm_exclude_reference_link.
 */
public class ServiceNowRoutes implements RestStandIn.Routes {

    static final String API = "/api/now/";

    /** Reference fields: table -> field -> referenced table. */
    static final Map<String, Map<String, String>> REFS = Map.of(
            "sys_user", Map.of("manager", "sys_user"),
            "sys_user_grmember", Map.of("user", "sys_user", "group", "sys_user_group"),
            "sys_user_has_role", Map.of("user", "sys_user", "role", "sys_user_role", "granted_by", "sys_user_group"),
            "sys_group_has_role", Map.of("group", "sys_user_group", "role", "sys_user_role", "granted_by", "sys_user_group"),
            "sys_user_role_contains", Map.of("role", "sys_user_role", "contains", "sys_user_role"));

    /** Link records deleted with the record they point to: table -> fields. */
    static final Map<String, List<String>> CASCADE = Map.of(
            "sys_user_grmember", List.of("user", "group"),
            "sys_user_has_role", List.of("user", "role"),
            "sys_group_has_role", List.of("group", "role"),
            "sys_user_role_contains", List.of("role", "contains"));

    /** Import sets of the connector's app: staging table -> target table, the field with the target sys_id. */
    static final Map<String, String[]> IMPORTS = Map.of(
            "x_sapo_iiq_connect_sysuser", new String[] { "sys_user", "user_sys_id" },
            "x_sapo_iiq_connect_sysusergroup", new String[] { "sys_user_group", "group_sys_id" },
            "x_sapo_iiq_connect_sysusergrmember", new String[] { "sys_user_grmember", null },
            "x_sapo_iiq_connect_sysuserhasrole", new String[] { "sys_user_has_role", null },
            "x_sapo_iiq_connect_sysgrouphasrole", new String[] { "sys_group_has_role", null },
            "x_sapo_iiq_connect_sysuser_d", new String[] { "sys_user", "user_sys_id" },
            "x_sapo_iiq_connect_sysusergroup_d", new String[] { "sys_user_group", "group_sys_id" },
            "x_sapo_iiq_connect_sysusergrmember_d", new String[] { "sys_user_grmember", "sys_id" },
            "x_sapo_iiq_connect_sysuserhasrole_d", new String[] { "sys_user_has_role", "sys_id" },
            "x_sapo_iiq_connect_sysgrouphasrole_d", new String[] { "sys_group_has_role", "sys_id" });

    /** Values that a new record of a table gets unless the call sets them. */
    static final Map<String, Map<String, String>> DEFAULTS = Map.of(
            "sys_user", Map.of("active", "true", "locked_out", "false"),
            "sys_user_group", Map.of("active", "true"),
            "sys_user_has_role", Map.of("inherited", "false", "granted_by", ""),
            "sys_group_has_role", Map.of("granted_by", ""));

    static final List<String> HIDDEN = List.of("user_password");

    private RestStandIn server;
    private Store store;
    private final AtomicInteger importSets = new AtomicInteger();

    @Override
    public void register(RestStandIn server) throws Exception {
        this.server = server;
        this.store = server.store();
        Path dir = Store.dataDir().resolve("servicenow");
        try (DirectoryStream<Path> files = Files.newDirectoryStream(dir, "*.json")) {
            for (Path f : files)
                store.load(f.getFileName().toString().replaceFirst("\\.json$", ""), f, "sys_id");
        }
        server.route("*", API, this::api);
        server.route("POST", "/oauth_token.do", this::token);
    }

    /** The 401 reply that ServiceNow gives, or null when the call carries valid credentials. */
    public static Reply deny(RestStandIn server, Call call) {
        // Basic credentials are compared in clear against the user_password field of the seeded
        // sys_user records, and a user counts as active unless that field is exactly "false";
        // ServiceNow itself keeps user passwords one-way encrypted rather than as readable text.
        String[] basic = call.basic();
        if (basic != null) {
            for (Map<String, Object> u : server.store().list("sys_user"))
                if (basic[0].equals(u.get("user_name")) && basic[1].equals(u.get("user_password"))
                        && !"false".equals(u.get("active")))
                    return null;
        } else if (server.validToken(call.bearer())) {
            return null;
        }
        return failure(401, "User Not Authenticated", "Required to provide Auth information");
    }

    static Reply failure(int status, String message, String detail) {
        Map<String, Object> error = new LinkedHashMap<>();
        error.put("message", message);
        error.put("detail", detail);
        Map<String, Object> body = new LinkedHashMap<>();
        body.put("error", error);
        body.put("status", "failure");
        return Reply.json(status, body);
    }

    static Reply result(int status, Object result) {
        return Reply.json(status, Map.of("result", result));
    }

    /** grant_type refresh_token: client and refresh token must match a record of oauth_entity. */
    Reply token(Call call) {
        // Only the refresh_token grant is accepted, and the reply hands back the same stored
        // refresh token; ServiceNow's /oauth_token.do also takes the password grant, which this
        // stub refuses with 401.
        Map<String, String> form = call.form();
        for (Map<String, Object> client : store.list("oauth_entity"))
            if ("refresh_token".equals(form.get("grant_type")) && client.get("client_id").equals(form.get("client_id"))
                    && client.get("client_secret").equals(form.get("client_secret"))
                    && client.get("refresh_token").equals(form.get("refresh_token"))) {
                Map<String, Object> token = new LinkedHashMap<>();
                token.put("access_token", server.issueToken());
                token.put("refresh_token", client.get("refresh_token"));
                token.put("scope", "useraccount");
                token.put("token_type", "Bearer");
                token.put("expires_in", 1799);
                return Reply.json(200, token);
            }
        return Reply.json(401, Map.of("error", "server_error", "error_description", "access_denied"));
    }

    /** /api/now/[v1/|v2/](table|import)/<table>[/<sys_id>] */
    Reply api(Call call) {
        Reply denied = deny(server, call);
        if (denied != null)
            return denied;
        List<String> parts = call.segments(API);
        if (!parts.isEmpty() && parts.get(0).matches("v\\d+"))
            parts.remove(0);
        if (parts.size() < 2 || !(parts.get(0).equals("table") || parts.get(0).equals("import")))
            return failure(400, "Requested URI does not represent any resource", call.path);
        String table = parts.get(1);
        String id = parts.size() > 2 ? parts.get(2) : null;
        if (parts.get(0).equals("import"))
            return IMPORTS.containsKey(table) && call.method.equals("POST") ? importSet(table, call)
                    : failure(400, "Invalid staging table " + table, null);
        if (!store.hasTable(table))
            return failure(400, "Invalid table " + table, null);
        Map<String, Object> record = id == null ? null : store.get(table, id);
        if (id != null && record == null)
            return failure(404, "No Record found", "Record doesn't exist or ACL restricts the record retrieval");
        switch (call.method) {
        case "GET":
            return id != null ? result(200, render(table, record, call.query)) : result(200, list(table, call.query));
        case "POST":
            return id != null ? failure(405, "Method not Supported", null) : write(table, null, call);
        case "PUT":
        case "PATCH":
            return id == null ? failure(405, "Method not Supported", null) : write(table, id, call);
        case "DELETE":
            if (id == null)
                return failure(405, "Method not Supported", null);
            delete(table, id);
            return Reply.empty(204);
        default:
            return failure(405, "Method not Supported", null);
        }
    }

    @SuppressWarnings("unchecked")
    Reply write(String table, String id, Call call) {
        Map<String, Object> body = (Map<String, Object>) call.json();
        try {
            String saved = save(table, id, body == null ? Map.of() : body);
            return result(id == null ? 201 : 200, render(table, store.get(table, saved), call.query));
        } catch (IllegalArgumentException e) {
            return failure(403, "Operation Failed", e.getMessage());
        }
    }

    /** Inserts (id null) or updates a record and returns its sys_id; IllegalArgumentException: rejected. */
    String save(String table, String id, Map<String, Object> fields) {
        Map<String, Object> record = id == null ? new LinkedHashMap<>(DEFAULTS.getOrDefault(table, Map.of())) : store.get(table, id);
        for (Map.Entry<String, Object> e : fields.entrySet())
            if (!e.getKey().equals("sys_id"))
                record.put(e.getKey(), text(e.getValue()));
        for (Map.Entry<String, String> ref : REFS.getOrDefault(table, Map.of()).entrySet()) {
            Object v = record.get(ref.getKey());
            if (v != null && !"".equals(v) && store.get(ref.getValue(), v.toString()) == null)
                throw new IllegalArgumentException("Reference field value for " + table + "." + ref.getKey() + " rejected: " + v);
        }
        if (table.equals("sys_user"))
            for (Map<String, Object> u : store.list(table))
                if (!u.get("sys_id").equals(id) && u.get("user_name") != null && u.get("user_name").equals(record.get("user_name")))
                    throw new IllegalArgumentException("Unique Key violation detected by database ((conn=0) Duplicate entry '"
                            + u.get("user_name") + "' for key 'user_name')");
        String now = now();
        if (id == null) {
            id = Store.newId();
            record.put("sys_id", id);
            record.put("sys_created_on", now);
        }
        record.put("sys_updated_on", now);
        store.put(table, id, record);
        return id;
    }

    /** Deletes a record, its link records, and keeps it in sys_audit_delete. */
    void delete(String table, String id) {
        Map<String, Object> record = store.remove(table, id);
        if (record == null)
            return;
        StringBuilder xml = new StringBuilder("<?xml version=\"1.0\" encoding=\"UTF-8\"?><").append(table).append('>');
        for (Map.Entry<String, Object> e : record.entrySet()) {
            String ref = REFS.getOrDefault(table, Map.of()).get(e.getKey());
            xml.append('<').append(e.getKey());
            if (ref != null)
                xml.append(" display_value=\"").append(xmlText(displayOf(ref, text(e.getValue())))).append('"');
            xml.append('>').append(xmlText(text(e.getValue()))).append("</").append(e.getKey()).append('>');
        }
        xml.append("</").append(table).append('>');
        Map<String, Object> audit = new LinkedHashMap<>();
        audit.put("tablename", table);
        audit.put("documentkey", id);
        audit.put("payload", xml.toString());
        save("sys_audit_delete", null, audit);
        for (Map.Entry<String, List<String>> link : CASCADE.entrySet())
            for (Map<String, Object> r : store.list(link.getKey()))
                for (String f : link.getValue())
                    if (REFS.get(link.getKey()).get(f).equals(table) && id.equals(text(r.get(f))))
                        delete(link.getKey(), (String) r.get("sys_id"));
    }

    /** The transform of an import set row into its target table, answered as ServiceNow does. */
    @SuppressWarnings("unchecked")
    Reply importSet(String staging, Call call) {
        String[] map = IMPORTS.get(staging);
        String table = map[0];
        Map<String, Object> row = call.json() == null ? new LinkedHashMap<>() : (Map<String, Object>) call.json();
        String id = map[1] == null ? null : (String) row.get(map[1]);
        Map<String, Object> out = new LinkedHashMap<>();
        out.put("transform_map", staging);
        out.put("table", table);
        if (staging.endsWith("_d")) {
            if (id == null || store.get(table, id) == null) {
                out.put("status", "error");
                out.put("status_message", "No record found in " + table + " for sys_id " + id);
            } else {
                delete(table, id);
                out.put("status", "deleted");
                out.put("sys_id", id);
            }
        } else {
            Map<String, Object> fields = new LinkedHashMap<>();
            for (Map.Entry<String, Object> e : row.entrySet())
                if (!e.getKey().equals(map[1]))
                    fields.put(e.getKey().equals("password") ? "user_password" : e.getKey(), e.getValue());
            boolean update = id != null && store.get(table, id) != null;
            try {
                out.put("sys_id", save(table, update ? id : null, fields));
                out.put("status", update ? "updated" : "inserted");
            } catch (IllegalArgumentException e) {
                out.put("status", "error");
                out.put("error_message", e.getMessage());
            }
        }
        Map<String, Object> body = new LinkedHashMap<>();
        body.put("import_set", "ISET" + (10000 + importSets.incrementAndGet()));
        body.put("staging_table", staging);
        body.put("result", List.of(out));
        return Reply.json(201, body);
    }

    List<Map<String, Object>> list(String table, Map<String, String> query) {
        List<String[]> terms = new ArrayList<>();
        // Only "=" and ">=" terms joined by "^" are understood. ServiceNow's encoded queries also
        // have ^OR, LIKE, STARTSWITH, ORDERBY and many other operators, and this stub does not
        // parse any of them.
        String q = query.get("sysparm_query");
        if (q != null && !q.isEmpty())
            for (String term : q.split("\\^")) {
                int op = term.indexOf(">=");
                terms.add(op > 0 ? new String[] { term.substring(0, op), ">=", term.substring(op + 2) }
                        : new String[] { term.substring(0, term.indexOf('=')), "=", term.substring(term.indexOf('=') + 1) });
            }
        int offset = query.containsKey("sysparm_offset") ? Integer.parseInt(query.get("sysparm_offset")) : 0;
        int limit = query.containsKey("sysparm_limit") ? Integer.parseInt(query.get("sysparm_limit")) : 10000;
        List<Map<String, Object>> out = new ArrayList<>();
        int seen = 0;
        for (Map<String, Object> r : store.list(table)) {
            if (!matches(table, r, terms))
                continue;
            if (seen++ >= offset && out.size() < limit)
                out.add(render(table, r, query));
        }
        return out;
    }

    boolean matches(String table, Map<String, Object> record, List<String[]> terms) {
        for (String[] t : terms) {
            String v = walk(table, record, t[0]);
            // ">=" compares the values as text, whatever the field's type. For example, "9" >=
            // "10" holds because '9' sorts after '1'. ServiceNow compares numbers and dates by
            // their type instead.
            boolean ok = t[1].equals(">=") ? v != null && v.compareTo(t[2]) >= 0
                    : t[2].equalsIgnoreCase("null") ? v == null || v.isEmpty() : t[2].equals(v);
            if (!ok)
                return false;
        }
        return true;
    }

    /** A field's value, following references for dot-walked names such as "user.active". */
    String walk(String table, Map<String, Object> record, String path) {
        int dot = path.indexOf('.');
        if (dot < 0)
            return record == null || HIDDEN.contains(path) || record.get(path) == null ? null : text(record.get(path));
        String field = path.substring(0, dot);
        String ref = REFS.getOrDefault(table, Map.of()).get(field);
        String id = record == null || record.get(field) == null ? null : text(record.get(field));
        if (ref == null || id == null)
            return null;
        if (path.substring(dot + 1).equals("sys_id"))
            return id;
        return walk(ref, store.get(ref, id), path.substring(dot + 1));
    }

    /** A record as the table API shows it, for the fields and display mode asked for. */
    Map<String, Object> render(String table, Map<String, Object> record, Map<String, String> query) {
        String display = query.getOrDefault("sysparm_display_value", "false");
        boolean noLink = "true".equals(query.get("sysparm_exclude_reference_link"));
        List<String> fields = new ArrayList<>();
        String f = query.get("sysparm_fields");
        if (f != null && !f.isEmpty())
            for (String name : f.split(","))
                fields.add(name.trim());
        else
            fields.addAll(record.keySet());
        Map<String, Object> out = new LinkedHashMap<>();
        for (String name : fields) {
            String value = walk(table, record, name);
            if (value == null)
                continue;
            String ref = REFS.getOrDefault(table, Map.of()).get(name);
            if (ref != null && !value.isEmpty()) {
                Map<String, Object> v = new LinkedHashMap<>();
                if (!display.equals("false"))
                    v.put("display_value", displayOf(ref, value));
                if (!noLink)
                    v.put("link", server.url() + API + "table/" + ref + "/" + value);
                if (!display.equals("true"))
                    v.put("value", value);
                out.put(name, v.size() == 1 ? v.values().iterator().next() : v);
            } else if (display.equals("all")) {
                out.put(name, Map.of("display_value", value, "value", value));
            } else {
                out.put(name, value);
            }
        }
        return out;
    }

    /** The display value of a referenced record: its name, else its sys_id. */
    String displayOf(String table, String id) {
        Map<String, Object> r = store.get(table, id);
        // The display value here is always the record's name field, else its sys_id. ServiceNow
        // instead uses whichever field the referenced table marks as its display field.
        return r != null && r.get("name") != null ? text(r.get("name")) : id;
    }

    static String text(Object value) {
        if (value instanceof List) {
            List<String> parts = new ArrayList<>();
            for (Object o : (List<?>) value)
                parts.add(String.valueOf(o));
            return String.join(",", parts);
        }
        if (value instanceof Double && (Double) value == Math.rint((Double) value))
            return String.valueOf(((Double) value).longValue());
        return value == null ? "" : String.valueOf(value);
    }

    static String xmlText(String s) {
        return s == null ? "" : s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
    }

    static String now() {
        SimpleDateFormat f = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        f.setTimeZone(TimeZone.getTimeZone("UTC"));
        return f.format(new Date());
    }
}
