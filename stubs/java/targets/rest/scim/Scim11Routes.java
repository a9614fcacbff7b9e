// Stand-in for a SCIM 1.1 service provider (a target that can't be had here), as routes on the REST
// stand-in: /Users, /Groups, /Schemas and /ServiceProviderConfigs below a base path, in SCIM 1.1's JSON.
// Users and groups live in the server's store, seeded from stubs/data/scim (users-1.1.json,
// groups-1.1.json, schemas-1.1.json, clients-1.1.json); lists are filtered and paged as asked
// (filter, startIndex, count, attributes); POST, PUT, PATCH and DELETE change them. A user's groups are
// worked out from the groups' members (direct, and indirect through a group that is a member).
package targets.rest.scim;

import java.time.Instant;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.Predicate;

import targets.rest.Json;
import targets.rest.RestStandIn;
import targets.rest.RestStandIn.Call;
import targets.rest.RestStandIn.Reply;
import targets.rest.Store;

/**
 * Each call must carry Basic credentials or a Bearer token of clients-1.1.json (or one that
 * {@code POST <base>/oauth/token} issued for a client there, client-credentials grant).
 * ServiceProviderConfigs says PATCH is supported.
 */
public class Scim11Routes implements RestStandIn.Routes {

    static final String CORE = "urn:scim:schemas:core:1.0";
    static final String ENTERPRISE = "urn:scim:schemas:extension:enterprise:1.0";

    protected final String base;
    protected final String dataDir;
    protected final String prefix;
    protected RestStandIn server;
    protected Map<String, Object> clients;

    public Scim11Routes() {
        this("/scim/v1", "scim", "scim.");
    }

    /** base: the path prefix; dataDir: the folder below stubs/data; prefix: of the store's tables. */
    protected Scim11Routes(String base, String dataDir, String prefix) {
        this.base = base;
        this.dataDir = dataDir;
        this.prefix = prefix;
    }

    @Override
    @SuppressWarnings("unchecked")
    public void register(RestStandIn server) throws Exception {
        this.server = server;
        Store store = server.store();
        store.load(prefix + "Users", Store.dataDir().resolve(dataDir).resolve("users-1.1.json"), "id");
        store.load(prefix + "Groups", Store.dataDir().resolve(dataDir).resolve("groups-1.1.json"), "id");
        java.nio.file.Path schemas = Store.dataDir().resolve(dataDir).resolve("schemas-1.1.json");
        if (java.nio.file.Files.exists(schemas))
            store.load(prefix + "Schemas", schemas, "name");
        java.nio.file.Path file = Store.dataDir().resolve(dataDir).resolve("clients-1.1.json");
        clients = java.nio.file.Files.exists(file) ? (Map<String, Object>) Json.parse(java.nio.file.Files.readString(file))
                : new LinkedHashMap<>();
        server.route("POST", base + "/oauth/token", this::token);
        server.route("*", base + "/", call -> {
            Reply denied = authorize(call);
            return denied != null ? denied : serve(call);
        });
    }

    /** A client-credentials grant for a client of clients-1.1.json ("oauth": id to secret). */
    Reply token(Call call) {
        Map<String, String> form = call.form();
        String id = form.get("client_id"), secret = form.get("client_secret");
        String[] basic = call.basic();
        if (basic != null) {
            id = basic[0];
            secret = basic[1];
        }
        Object known = map(clients.get("oauth")).get(id);
        if (!"client_credentials".equals(form.get("grant_type")) || known == null || !known.equals(secret))
            return Reply.json(401, Map.of("error", "invalid_client"));
        return Reply.json(200, Map.of("access_token", server.issueToken(), "token_type", "Bearer", "expires_in", 3600));
    }

    /** Null when the call's credentials are known, else the 401 reply. */
    protected Reply authorize(Call call) {
        String[] basic = call.basic();
        if (basic != null && basic[1].equals(map(clients.get("basic")).get(basic[0])))
            return null;
        String bearer = call.bearer();
        if (bearer != null && (list(clients.get("bearer")).contains(bearer) || server.validToken(bearer)))
            return null;
        return error(401, "Invalid credentials");
    }

    Reply serve(Call call) {
        List<String> seg = call.segments(base + "/");
        if (seg.isEmpty())
            return error(404, "No resource " + call.path);
        String kind = seg.get(0);
        String id = seg.size() > 1 ? seg.get(1) : null;
        if (kind.equals("ServiceProviderConfigs") && call.method.equals("GET"))
            return Reply.json(200, serviceProviderConfig());
        if (kind.equals("Schemas") && call.method.equals("GET"))
            return list(call, "Schemas");
        if (!kind.equals("Users") && !kind.equals("Groups"))
            return error(404, "No resource " + call.path);
        switch (call.method) {
        case "GET":
            if (id == null)
                return list(call, kind);
            Map<String, Object> r = server.store().get(prefix + kind, id);
            return r == null ? error(404, "Resource " + id + " not found") : Reply.json(200, select(out(kind, r), call));
        case "POST":
            return id == null ? create(kind, map(call.json()), call) : error(405, "POST to a resource");
        case "PUT":
        case "PATCH":
            Map<String, Object> old = id == null ? null : server.store().get(prefix + kind, id);
            if (old == null)
                return error(404, "Resource " + id + " not found");
            return call.method.equals("PUT") ? replace(kind, old, map(call.json()), call)
                    : patch(kind, old, map(call.json()), call);
        case "DELETE":
            if (id == null || server.store().get(prefix + kind, id) == null)
                return error(404, "Resource " + id + " not found");
            delete(kind, id);
            return Reply.empty(200);
        default:
            return error(405, "Method " + call.method + " not supported");
        }
    }

    protected Map<String, Object> serviceProviderConfig() {
        Map<String, Object> c = new LinkedHashMap<>();
        c.put("schemas", List.of(CORE));
        c.put("patch", Map.of("supported", true));
        c.put("bulk", Map.of("supported", false, "maxOperations", 0, "maxPayloadSize", 0));
        c.put("filter", Map.of("supported", true, "maxResults", 200));
        c.put("changePassword", Map.of("supported", true));
        c.put("sort", Map.of("supported", false));
        c.put("etag", Map.of("supported", false));
        c.put("xmlDataFormat", Map.of("supported", false));
        return c;
    }

    /** A query: filter, then the page from startIndex (1 first) of count (all when absent). */
    Reply list(Call call, String kind) {
        List<Map<String, Object>> all = new ArrayList<>();
        Predicate<Map<String, Object>> filter;
        try {
            filter = ScimFilter.parse(call.query.get("filter"));
        } catch (IllegalArgumentException e) {
            return error(400, "Invalid filter: " + e.getMessage());
        }
        for (Map<String, Object> r : server.store().list(prefix + kind)) {
            Map<String, Object> o = kind.equals("Schemas") ? r : out(kind, r);
            if (filter == null || filter.test(o))
                all.add(o);
        }
        int start = Math.max(1, number(call.query.get("startIndex"), 1));
        // The maxResults of 200 that serviceProviderConfig advertises is not applied, so without
        // count the page holds every match.
        int count = number(call.query.get("count"), all.size());
        List<Map<String, Object>> page = new ArrayList<>();
        for (int i = start - 1; i < all.size() && page.size() < count; i++)
            page.add(kind.equals("Schemas") ? all.get(i) : select(all.get(i), call));
        Map<String, Object> body = new LinkedHashMap<>();
        body.put("totalResults", all.size());
        body.put("itemsPerPage", page.size());
        body.put("startIndex", start);
        body.put("schemas", List.of(CORE));
        body.put("Resources", page);
        return Reply.json(200, body);
    }

    Reply create(String kind, Map<String, Object> body, Call call) {
        Map<String, Object> r = new LinkedHashMap<>();
        String invalid = accept(kind, null, body, r);
        if (invalid != null)
            return error(invalid.startsWith("409") ? 409 : 400, invalid);
        r.put("id", newId(kind));
        if (kind.equals("Users"))
            r.putIfAbsent("active", true);
        String now = Instant.now().toString();
        r.put("meta", new LinkedHashMap<>(Map.of("created", now, "lastModified", now)));
        server.store().put(prefix + kind, (String) r.get("id"), r);
        return Reply.json(201, select(out(kind, r), call));
    }

    Reply replace(String kind, Map<String, Object> old, Map<String, Object> body, Call call) {
        Map<String, Object> r = new LinkedHashMap<>();
        r.put("id", old.get("id"));
        if (old.containsKey("password"))
            r.put("password", old.get("password"));
        String invalid = accept(kind, old, body, r);
        if (invalid != null)
            return error(invalid.startsWith("409") ? 409 : 400, invalid);
        return save(kind, old, r, call);
    }

    /**
     * SCIM 1.1 PATCH: first the attributes named in meta.attributes go; then a simple attribute is
     * replaced, a complex one merged and a multi-valued one gets its values added, or taken away
     * where a value carries "operation": "delete".
     */
    @SuppressWarnings("unchecked")
    Reply patch(String kind, Map<String, Object> old, Map<String, Object> body, Call call) {
        Map<String, Object> r = new LinkedHashMap<>(old);
        for (Object name : list(map(body.get("meta")).get("attributes"))) {
            String n = String.valueOf(name);
            int dot = n.indexOf('.');
            if (dot > 0) {
                Map<String, Object> sub = new LinkedHashMap<>(map(r.get(n.substring(0, dot))));
                sub.remove(n.substring(dot + 1));
                r.put(n.substring(0, dot), sub);
            } else
                r.remove(n);
        }
        Map<String, Object> changes = new LinkedHashMap<>(body);
        changes.remove("meta");
        changes.remove("schemas");
        changes.remove("id");
        Map<String, Object> ext = map(changes.remove(ENTERPRISE));
        for (Map.Entry<String, Object> e : changes.entrySet()) {
            Object v = e.getValue();
            if (v instanceof List) {
                List<Object> values = new ArrayList<>(list(r.get(e.getKey())));
                for (Object o : (List<Object>) v) {
                    Map<String, Object> m = o instanceof Map ? new LinkedHashMap<>((Map<String, Object>) o) : null;
                    Object value = m != null ? m.get("value") : o;
                    if (m != null && "delete".equals(m.remove("operation"))) {
                        values.removeIf(x -> value != null && value.equals(x instanceof Map ? ((Map<String, Object>) x).get("value") : x));
                    } else {
                        values.removeIf(x -> value != null && value.equals(x instanceof Map ? ((Map<String, Object>) x).get("value") : x));
                        values.add(m != null ? m : o);
                    }
                }
                r.put(e.getKey(), values);
            } else if (v instanceof Map) {
                Map<String, Object> merged = new LinkedHashMap<>(map(r.get(e.getKey())));
                merged.putAll((Map<String, Object>) v);
                r.put(e.getKey(), merged);
            } else {
                r.put(e.getKey(), v);
            }
        }
        if (!ext.isEmpty()) {
            Map<String, Object> merged = new LinkedHashMap<>(map(r.get(ENTERPRISE)));
            merged.putAll(ext);
            r.put(ENTERPRISE, merged);
        }
        Map<String, Object> checked = new LinkedHashMap<>();
        checked.put("id", old.get("id"));
        if (r.containsKey("password"))
            checked.put("password", r.get("password"));
        String invalid = accept(kind, old, r, checked);
        if (invalid != null)
            return error(invalid.startsWith("409") ? 409 : 400, invalid);
        return save(kind, old, checked, call);
    }

    Reply save(String kind, Map<String, Object> old, Map<String, Object> r, Call call) {
        Map<String, Object> meta = new LinkedHashMap<>(map(old.get("meta")));
        meta.put("lastModified", Instant.now().toString());
        r.put("meta", meta);
        server.store().put(prefix + kind, (String) r.get("id"), r);
        return Reply.json(200, select(out(kind, r), call));
    }

    /** Removes the resource, and a removed user or group from the groups' members. */
    protected void delete(String kind, String id) {
        server.store().remove(prefix + kind, id);
        for (Map<String, Object> g : server.store().list(prefix + "Groups")) {
            List<Object> members = new ArrayList<>(list(g.get("members")));
            if (members.removeIf(m -> id.equals(map(m).get("value")))) {
                g.put("members", members);
                server.store().put(prefix + "Groups", (String) g.get("id"), g);
            }
        }
    }

    protected String newId(String kind) {
        return Store.newId();
    }

    /**
     * Copies a resource's writable attributes from body to r, checked: a user needs a userName that
     * no other user has (409), a group a displayName, and members that exist. A user's groups are
     * read-only and left out. Returns the error's text, or null.
     */
    @SuppressWarnings("unchecked")
    protected String accept(String kind, Map<String, Object> old, Map<String, Object> body, Map<String, Object> r) {
        for (Map.Entry<String, Object> e : body.entrySet())
            if (!Arrays.asList("id", "meta", "schemas", "groups").contains(e.getKey()) && e.getValue() != null)
                r.put(e.getKey(), e.getValue());
        if (kind.equals("Users")) {
            Object userName = r.get("userName");
            if (!(userName instanceof String) || ((String) userName).isEmpty())
                return "userName is required";
            for (Map<String, Object> u : server.store().list(prefix + "Users"))
                if (((String) userName).equalsIgnoreCase((String) u.get("userName")) && !u.get("id").equals(r.get("id")))
                    return "409 userName " + userName + " is already taken";
        } else {
            if (!(r.get("displayName") instanceof String))
                return "displayName is required";
            List<Object> members = new ArrayList<>();
            for (Object m : list(r.get("members"))) {
                Map<String, Object> member = m instanceof Map ? new LinkedHashMap<>((Map<String, Object>) m) : new LinkedHashMap<>(Map.of("value", m));
                member.remove("operation");
                String value = String.valueOf(member.get("value"));
                if (server.store().get(prefix + "Users", value) != null)
                    member.put("type", "User");
                else if (server.store().get(prefix + "Groups", value) != null)
                    member.put("type", "Group");
                else
                    return "No such member: " + value;
                if (members.stream().noneMatch(x -> value.equals(map(x).get("value"))))
                    members.add(member);
            }
            r.put("members", members);
        }
        return null;
    }

    /** A resource as the provider shows it: with schemas and its location, without its password. */
    protected Map<String, Object> out(String kind, Map<String, Object> r) {
        Map<String, Object> o = new LinkedHashMap<>();
        o.put("schemas", r.containsKey(ENTERPRISE) ? List.of(CORE, ENTERPRISE) : List.of(CORE));
        o.putAll(r);
        o.remove("password");
        Map<String, Object> meta = new LinkedHashMap<>(map(r.get("meta")));
        meta.put("location", server.url() + base + "/" + kind + "/" + r.get("id"));
        o.put("meta", meta);
        if (kind.equals("Users")) {
            List<Object> groups = groupsOf((String) r.get("id"));
            if (!groups.isEmpty())
                o.put("groups", groups);
        }
        return o;
    }

    /** The groups that list the user (direct) and the groups that list one of those (indirect). */
    List<Object> groupsOf(String userId) {
        List<Map<String, Object>> all = server.store().list(prefix + "Groups");
        Set<String> direct = new LinkedHashSet<>();
        for (Map<String, Object> g : all)
            if (list(g.get("members")).stream().anyMatch(m -> userId.equals(map(m).get("value"))))
                direct.add((String) g.get("id"));
        Set<String> seen = new LinkedHashSet<>(direct);
        List<Object> out = new ArrayList<>();
        for (String d : direct)
            out.add(entry(d, all, "direct"));
        for (boolean grew = true; grew;) {
            grew = false;
            for (Map<String, Object> g : all)
                if (!seen.contains(g.get("id")) && list(g.get("members")).stream().anyMatch(m -> seen.contains(map(m).get("value")))) {
                    seen.add((String) g.get("id"));
                    out.add(entry((String) g.get("id"), all, "indirect"));
                    grew = true;
                }
        }
        return out;
    }

    static Map<String, Object> entry(String id, List<Map<String, Object>> groups, String type) {
        Map<String, Object> e = new LinkedHashMap<>();
        e.put("value", id);
        groups.stream().filter(g -> id.equals(g.get("id"))).findFirst().ifPresent(g -> e.put("display", g.get("displayName")));
        e.put("type", type);
        return e;
    }

    /** Only the attributes asked for (the top-level part of each name), with id and schemas. */
    static Map<String, Object> select(Map<String, Object> o, Call call) {
        String attributes = call.query.get("attributes");
        if (attributes == null || attributes.isBlank())
            return o;
        Set<String> keep = new LinkedHashSet<>(List.of("id", "schemas"));
        for (String a : attributes.split(","))
            keep.add(a.trim().contains(".") && !a.trim().startsWith("urn:") ? a.trim().substring(0, a.trim().indexOf('.')) : a.trim());
        Map<String, Object> s = new LinkedHashMap<>();
        for (Map.Entry<String, Object> e : o.entrySet()) {
            if (keep.contains(e.getKey())) {
                s.put(e.getKey(), e.getValue());
            } else if (e.getKey().equals(ENTERPRISE)) {
                Map<String, Object> ext = new LinkedHashMap<>();
                map(e.getValue()).forEach((k, v) -> {
                    if (keep.contains(k) || keep.contains(ENTERPRISE + "." + k))
                        ext.put(k, v);
                });
                if (!ext.isEmpty())
                    s.put(ENTERPRISE, ext);
            }
        }
        return s;
    }

    /** SCIM 1.1's error body. */
    protected static Reply error(int status, String description) {
        String text = description.startsWith("409 ") ? description.substring(4) : description;
        return Reply.json(status, Map.of("Errors", List.of(Map.of("description", text, "code", String.valueOf(status)))));
    }

    protected static int number(String s, int def) {
        try {
            return s == null ? def : Integer.parseInt(s.trim());
        } catch (NumberFormatException e) {
            return def;
        }
    }

    @SuppressWarnings("unchecked")
    protected static Map<String, Object> map(Object o) {
        return o instanceof Map ? (Map<String, Object>) o : new LinkedHashMap<>();
    }

    @SuppressWarnings("unchecked")
    protected static List<Object> list(Object o) {
        return o instanceof List ? (List<Object>) o : new ArrayList<>();
    }
}
