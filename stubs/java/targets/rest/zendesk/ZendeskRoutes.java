// Stand-in for a Zendesk Support account (the target of ZendeskConnector, a SaaS not reachable here): the
// routes of the REST stand-in under /api/v2 that the connector calls (users, groups, organizations, their
// memberships, custom agent roles, passwords, soft and permanent deletes) and the OAuth token endpoint,
// over tables in its in-memory Store seeded from stubs/data/zendesk/<table>.json.
package targets.rest.zendesk;

import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.time.Instant;
import java.time.temporal.ChronoUnit;
import java.util.ArrayList;
import java.util.Base64;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import targets.rest.RestStandIn;
import targets.rest.RestStandIn.Call;
import targets.rest.RestStandIn.Reply;
import targets.rest.Store;

/**
 * Calls carry Basic credentials (email and password) of an active, unsuspended admin, or a Bearer
 * token from /oauth/tokens (password grant of a client in oauth_clients); anything else gets 401,
 * and a user who isn't an admin gets 403. Lists page by cursor (page[size], page[after]; meta.has_more
 * and links.next), custom roles by page number (per_page, page; next_page). Users list only active
 * users and take role, role[] and external_id. A delete of a user deactivates it (active false, its
 * memberships go); /deleted_users removes a deactivated one for good. A deleted group is kept with
 * deleted true. The account record sets the rate limit (rate_limit calls in rate_limit_window_seconds).
 */
public class ZendeskRoutes implements RestStandIn.Routes {

    static final String API = "/api/v2/";
    static final String[] TABLES = { "account", "users", "groups", "group_memberships", "organizations",
            "organization_memberships", "custom_roles", "oauth_clients" };
    static final List<String> ROLES = List.of("end-user", "agent", "admin");

    private RestStandIn server;
    private Store store;
    private final Map<String, String> tokenUsers = new ConcurrentHashMap<>();
    private final Map<String, Long> lastIds = new ConcurrentHashMap<>();
    private long windowStart;
    private long calls;

    @Override
    public void register(RestStandIn server) throws Exception {
        this.server = server;
        this.store = server.store();
        Path dir = Store.dataDir().resolve("zendesk");
        for (String t : TABLES)
            store.load(t, dir.resolve(t + ".json"), "id");
        server.route("*", API, this::api);
        server.route("POST", "/oauth/tokens", this::token);
    }

    static Reply error(int status, String error, String description) {
        Map<String, Object> body = new LinkedHashMap<>();
        body.put("error", error);
        body.put("description", description);
        return Reply.json(status, body);
    }

    static Reply notFound() {
        return error(404, "RecordNotFound", "Not found");
    }

    static Reply invalid(String field, String description) {
        Map<String, Object> body = new LinkedHashMap<>();
        body.put("error", "RecordInvalid");
        body.put("description", "Record validation errors");
        body.put("details", Map.of(field, List.of(Map.of("description", description))));
        return Reply.json(422, body);
    }

    /** The signed-in user: Basic email and password, or a Bearer token; null if neither is valid. */
    Map<String, Object> caller(Call call) {
        // Basic credentials are checked here only as an email and a password. Zendesk also accepts
        // an email ending in "/token" with an API token in place of the password. This stub treats
        // that as a wrong password and answers 401.
        String[] basic = call.basic();
        if (basic != null)
            return signIn(basic[0], basic[1]);
        String userId = call.bearer() == null ? null : tokenUsers.get(call.bearer());
        Map<String, Object> u = userId == null ? null : store.get("users", userId);
        return u != null && Boolean.TRUE.equals(u.get("active")) && !Boolean.TRUE.equals(u.get("suspended")) ? u : null;
    }

    Map<String, Object> signIn(String email, String password) {
        for (Map<String, Object> u : store.list("users"))
            if (email != null && email.equalsIgnoreCase((String) u.get("email")) && password != null
                    && password.equals(u.get("password")) && Boolean.TRUE.equals(u.get("active"))
                    && !Boolean.TRUE.equals(u.get("suspended")))
                return u;
        return null;
    }

    /** Password grant: the client's identifier and secret, and an active user's email and password. */
    @SuppressWarnings("unchecked")
    Reply token(Call call) {
        String type = call.header("Content-Type");
        Map<String, Object> p = new LinkedHashMap<>();
        if (type != null && type.contains("json"))
            p.putAll((Map<String, Object>) call.json());
        else
            p.putAll(call.form());
        boolean client = false;
        for (Map<String, Object> c : store.list("oauth_clients"))
            client |= c.get("identifier").equals(p.get("client_id")) && c.get("secret").equals(p.get("client_secret"));
        Map<String, Object> user = "password".equals(p.get("grant_type")) ? signIn((String) p.get("username"), (String) p.get("password")) : null;
        if (!client || user == null)
            return Reply.json(401, Map.of("error", "invalid_grant", "error_description",
                    "The provided authorization grant is invalid, expired, or revoked"));
        String token = server.issueToken();
        tokenUsers.put(token, String.valueOf(user.get("id")));
        Map<String, Object> body = new LinkedHashMap<>();
        body.put("access_token", token);
        body.put("token_type", "bearer");
        body.put("scope", p.getOrDefault("scope", "read write"));
        body.put("expires_in", 7200);
        return Reply.json(200, body);
    }

    /** The account's rate limit (table account): rate_limit calls a window; past it 429 with Retry-After. */
    synchronized Reply throttle() {
        Map<String, Object> account = store.get("account", "1");
        long limit = ((Number) account.get("rate_limit")).longValue();
        long window = ((Number) account.get("rate_limit_window_seconds")).longValue() * 1000;
        long now = System.currentTimeMillis();
        if (now - windowStart >= window) {
            windowStart = now;
            calls = 0;
        }
        if (++calls <= limit)
            return null;
        long wait = (windowStart + window - now + 999) / 1000;
        return error(429, "TooManyRequests", "Rate limit for the account exceeded").header("Retry-After", String.valueOf(wait));
    }

    /** /api/v2/<resource>[/<id>[/<sub-resource>]].json */
    Reply api(Call call) {
        Reply throttled = throttle();
        if (throttled != null)
            return throttled;
        Map<String, Object> me = caller(call);
        if (me == null)
            return Reply.json(401, Map.of("error", "Couldn't authenticate you"));
        // Any role but admin gets 403 in this stub. Zendesk also lets agents call many of these
        // endpoints, such as listing and reading users and groups.
        if (!"admin".equals(me.get("role")))
            return error(403, "Forbidden", "You do not have access to this page. Please contact the account owner of this help desk for further help.");
        List<String> parts = call.segments(API);
        if (parts.isEmpty())
            return error(404, "InvalidEndpoint", "Not found");
        int last = parts.size() - 1;
        parts.set(last, parts.get(last).replaceFirst("\\.json$", ""));
        String id = parts.size() > 1 ? parts.get(1) : null;
        String sub = parts.size() > 2 ? parts.get(2) : null;
        switch (parts.get(0)) {
        case "users":
            return sub == null ? users(call, id) : userPart(call, id, sub);
        case "groups":
            return sub == null ? groups(call, id)
                    : "users".equals(sub) && call.method.equals("GET") && live("groups", id) != null
                            ? page(call, "users", members("group_memberships", "group_id", id)) : notFound();
        case "organizations":
            return sub == null ? organizations(call, id)
                    : "users".equals(sub) && call.method.equals("GET") && store.get("organizations", id) != null
                            ? page(call, "users", members("organization_memberships", "organization_id", id)) : notFound();
        case "group_memberships":
        case "organization_memberships":
            if (!call.method.equals("DELETE") || id == null || store.remove(parts.get(0), id) == null)
                return notFound();
            return Reply.empty(204);
        case "deleted_users":
            Map<String, Object> gone = id == null ? null : store.get("users", id);
            if (!call.method.equals("DELETE") || gone == null || !Boolean.FALSE.equals(gone.get("active")))
                return notFound();
            store.remove("users", id);
            return Reply.json(200, Map.of("deleted_user", render(gone)));
        case "custom_roles":
            return roles(call, id);
        default:
            return error(404, "InvalidEndpoint", "Not found");
        }
    }

    // ---- users

    @SuppressWarnings("unchecked")
    Reply users(Call call, String id) {
        if (id == null) {
            if (call.method.equals("POST"))
                return saveUser(null, body(call, "user"));
            if (!call.method.equals("GET"))
                return notFound();
            List<String> roles = values(call.rawQuery(), "role");
            roles.addAll(values(call.rawQuery(), "role[]"));
            String externalId = call.query.get("external_id");
            List<Map<String, Object>> out = new ArrayList<>();
            for (Map<String, Object> u : store.list("users"))
                if (Boolean.TRUE.equals(u.get("active")) && (roles.isEmpty() || roles.contains(u.get("role")))
                        && (externalId == null || externalId.equals(String.valueOf(u.get("external_id")))))
                    out.add(u);
            return page(call, "users", out);
        }
        Map<String, Object> user = store.get("users", id);
        if (user == null)
            return notFound();
        switch (call.method) {
        case "GET":
            return Reply.json(200, Map.of("user", render(user)));
        case "PUT":
            return saveUser(id, body(call, "user"));
        case "DELETE":
            user.put("active", false);
            user.put("updated_at", now());
            store.put("users", id, user);
            for (String t : new String[] { "group_memberships", "organization_memberships" })
                for (Map<String, Object> m : store.list(t))
                    if (id.equals(String.valueOf(m.get("user_id"))))
                        store.remove(t, String.valueOf(m.get("id")));
            return Reply.json(200, Map.of("user", render(user)));
        default:
            return notFound();
        }
    }

    /** Creates (id null) or changes a user: name needed, email unique, role one of end-user, agent, admin. */
    @SuppressWarnings("unchecked")
    Reply saveUser(String id, Map<String, Object> fields) {
        Map<String, Object> user = id == null ? new LinkedHashMap<>() : store.get("users", id);
        if (id == null) {
            user.put("id", nextId("users"));
            user.put("active", true);
            user.put("suspended", false);
            user.put("verified", false);
            user.put("role", "end-user");
            user.put("tags", new ArrayList<>());
            user.put("user_fields", new LinkedHashMap<>());
            user.put("created_at", now());
        }
        for (Map.Entry<String, Object> e : fields.entrySet()) {
            if (e.getKey().equals("user_fields") && e.getValue() instanceof Map) {
                Map<String, Object> uf = new LinkedHashMap<>((Map<String, Object>) user.getOrDefault("user_fields", Map.of()));
                uf.putAll((Map<String, Object>) e.getValue());
                user.put("user_fields", uf);
            } else if (!e.getKey().equals("id") && !e.getKey().equals("password")) {
                user.put(e.getKey(), e.getValue());
            }
        }
        if (user.get("name") == null || user.get("name").toString().isBlank())
            return invalid("name", "Name: cannot be blank");
        if (!ROLES.contains(user.get("role")))
            return invalid("role", "Role: is not included in the list");
        for (Map<String, Object> u : store.list("users"))
            if (user.get("email") != null && !u.get("id").equals(user.get("id"))
                    && user.get("email").toString().equalsIgnoreCase(String.valueOf(u.get("email"))))
                return invalid("email", "Email: " + user.get("email") + " is already being used by another user");
        user.put("updated_at", now());
        String key = String.valueOf(user.get("id"));
        store.put("users", key, user);
        Object org = user.get("organization_id");
        if (id == null && org != null && store.get("organizations", String.valueOf(org)) != null)
            addMembership("organization_memberships", key, "organization_id", String.valueOf(org));
        return Reply.json(id == null ? 201 : 200, Map.of("user", render(user)));
    }

    Reply userPart(Call call, String id, String sub) {
        Map<String, Object> user = store.get("users", id);
        if (user == null)
            return notFound();
        switch (sub) {
        case "groups":
            return call.method.equals("GET") ? page(call, "groups", entitlements("group_memberships", "group_id", "groups", id)) : notFound();
        case "organizations":
            return call.method.equals("GET") ? page(call, "organizations", entitlements("organization_memberships", "organization_id", "organizations", id)) : notFound();
        case "group_memberships":
            return membership(call, id, "group_memberships", "group_membership", "group_id", "groups");
        case "organization_memberships":
            return membership(call, id, "organization_memberships", "organization_membership", "organization_id", "organizations");
        case "password":
            return password(call, id, user);
        default:
            return notFound();
        }
    }

    /** GET lists a user's memberships; POST adds one (groups: agents and admins only, no duplicates). */
    Reply membership(Call call, String userId, String table, String key, String field, String target) {
        if (call.method.equals("GET")) {
            List<Map<String, Object>> out = new ArrayList<>();
            for (Map<String, Object> m : store.list(table))
                if (userId.equals(String.valueOf(m.get("user_id"))))
                    out.add(m);
            Map<String, Object> body = new LinkedHashMap<>();
            body.put(table, out);
            body.put("next_page", null);
            body.put("count", out.size());
            return Reply.json(200, body);
        }
        if (!call.method.equals("POST"))
            return notFound();
        Object targetId = body(call, key).get(field);
        Map<String, Object> t = targetId == null ? null : live(target, String.valueOf(targetId));
        if (t == null)
            return invalid(field, field + ": is invalid");
        if (table.equals("group_memberships") && "end-user".equals(store.get("users", userId).get("role")))
            return invalid("user_id", "User: is not an agent");
        for (Map<String, Object> m : store.list(table))
            if (userId.equals(String.valueOf(m.get("user_id"))) && String.valueOf(targetId).equals(String.valueOf(m.get(field))))
                return invalid(field, "DuplicateValue: " + field + " " + targetId + " is already taken");
        return Reply.json(201, Map.of(key, addMembership(table, userId, field, String.valueOf(targetId))));
    }

    Map<String, Object> addMembership(String table, String userId, String field, String targetId) {
        Map<String, Object> m = new LinkedHashMap<>();
        m.put("id", nextId(table));
        m.put("user_id", Long.valueOf(userId));
        m.put(field, Long.valueOf(targetId));
        m.put("default", false);
        m.put("created_at", now());
        return store.put(table, String.valueOf(m.get("id")), m);
    }

    /** POST sets a new password (at least 8 characters); PUT changes it and needs the previous one. */
    Reply password(Call call, String id, Map<String, Object> user) {
        Map<String, Object> b = body(call, null);
        if (!call.method.equals("POST") && !call.method.equals("PUT"))
            return notFound();
        if (call.method.equals("PUT") && !String.valueOf(b.get("previous_password")).equals(user.get("password")))
            return invalid("previous_password", "Previous password: is not correct");
        Object pw = b.get("password");
        if (pw == null || pw.toString().length() < 8)
            return invalid("password", "Password: must be at least 8 characters long");
        user.put("password", pw.toString());
        user.put("updated_at", now());
        store.put("users", id, user);
        return Reply.empty(200);
    }

    // ---- groups, organizations, roles

    Reply groups(Call call, String id) {
        if (id == null) {
            if (call.method.equals("POST"))
                return saveNamed("groups", "group", null, body(call, "group"));
            List<Map<String, Object>> out = new ArrayList<>();
            for (Map<String, Object> g : store.list("groups"))
                if (!Boolean.TRUE.equals(g.get("deleted")))
                    out.add(g);
            return call.method.equals("GET") ? page(call, "groups", out) : notFound();
        }
        Map<String, Object> group = store.get("groups", id);
        if (group == null)
            return notFound();
        switch (call.method) {
        case "GET":
            return Reply.json(200, Map.of("group", group));
        case "PUT":
            return Boolean.TRUE.equals(group.get("deleted")) ? notFound() : saveNamed("groups", "group", id, body(call, "group"));
        case "DELETE":
            if (Boolean.TRUE.equals(group.get("deleted")))
                return notFound();
            group.put("deleted", true);
            group.put("updated_at", now());
            store.put("groups", id, group);
            for (Map<String, Object> m : store.list("group_memberships"))
                if (id.equals(String.valueOf(m.get("group_id"))))
                    store.remove("group_memberships", String.valueOf(m.get("id")));
            return Reply.empty(204);
        default:
            return notFound();
        }
    }

    Reply organizations(Call call, String id) {
        if (id == null) {
            if (call.method.equals("POST"))
                return saveNamed("organizations", "organization", null, body(call, "organization"));
            return call.method.equals("GET") ? page(call, "organizations", store.list("organizations")) : notFound();
        }
        if (store.get("organizations", id) == null)
            return notFound();
        switch (call.method) {
        case "GET":
            return Reply.json(200, Map.of("organization", store.get("organizations", id)));
        case "PUT":
            return saveNamed("organizations", "organization", id, body(call, "organization"));
        case "DELETE":
            store.remove("organizations", id);
            for (Map<String, Object> m : store.list("organization_memberships"))
                if (id.equals(String.valueOf(m.get("organization_id"))))
                    store.remove("organization_memberships", String.valueOf(m.get("id")));
            for (Map<String, Object> u : store.list("users"))
                if (id.equals(String.valueOf(u.get("organization_id")))) {
                    u.put("organization_id", null);
                    store.put("users", String.valueOf(u.get("id")), u);
                }
            return Reply.empty(204);
        default:
            return notFound();
        }
    }

    Reply roles(Call call, String id) {
        if (id == null) {
            if (call.method.equals("POST"))
                return saveNamed("custom_roles", "custom_role", null, body(call, "custom_role"));
            if (!call.method.equals("GET"))
                return notFound();
            List<Map<String, Object>> all = store.list("custom_roles");
            int perPage = Math.min(100, Integer.parseInt(call.query.getOrDefault("per_page", "100")));
            int pageNo = Integer.parseInt(call.query.getOrDefault("page", "1"));
            int from = Math.min(all.size(), (pageNo - 1) * perPage);
            int to = Math.min(all.size(), from + perPage);
            String base = base(call) + call.path + "?per_page=" + perPage + "&page=";
            Map<String, Object> body = new LinkedHashMap<>();
            body.put("custom_roles", all.subList(from, to));
            body.put("next_page", to < all.size() ? base + (pageNo + 1) : null);
            body.put("previous_page", pageNo > 1 ? base + (pageNo - 1) : null);
            body.put("count", all.size());
            return Reply.json(200, body);
        }
        Map<String, Object> role = store.get("custom_roles", id);
        if (role == null)
            return notFound();
        switch (call.method) {
        case "GET":
            return Reply.json(200, Map.of("custom_role", role));
        case "PUT":
            return saveNamed("custom_roles", "custom_role", id, body(call, "custom_role"));
        case "DELETE":
            for (Map<String, Object> u : store.list("users"))
                if (id.equals(String.valueOf(u.get("custom_role_id"))))
                    return invalid("custom_role", "Custom role: is assigned to agents");
            store.remove("custom_roles", id);
            return Reply.empty(204);
        default:
            return notFound();
        }
    }

    /** Creates (id null) or changes a group, organization or role; the name is needed and unique. */
    Reply saveNamed(String table, String key, String id, Map<String, Object> fields) {
        Map<String, Object> record = id == null ? new LinkedHashMap<>() : store.get(table, id);
        if (id == null) {
            record.put("id", nextId(table));
            record.put("created_at", now());
            if (table.equals("groups")) {
                record.put("default", false);
                record.put("deleted", false);
            }
        }
        for (Map.Entry<String, Object> e : fields.entrySet())
            if (!e.getKey().equals("id"))
                record.put(e.getKey(), e.getValue());
        if (record.get("name") == null || record.get("name").toString().isBlank())
            return invalid("name", "Name: cannot be blank");
        for (Map<String, Object> r : store.list(table))
            if (!r.get("id").equals(record.get("id")) && !Boolean.TRUE.equals(r.get("deleted"))
                    && record.get("name").toString().equalsIgnoreCase(String.valueOf(r.get("name"))))
                return invalid("name", "Name: " + record.get("name") + " has already been taken");
        record.put("updated_at", now());
        store.put(table, String.valueOf(record.get("id")), record);
        return Reply.json(id == null ? 201 : 200, Map.of(key, record));
    }

    // ---- helpers

    /** A record that exists and (for groups) isn't deleted, or null. */
    Map<String, Object> live(String table, String id) {
        Map<String, Object> r = store.get(table, id);
        return r == null || Boolean.TRUE.equals(r.get("deleted")) ? null : r;
    }

    /** The active users that a group or organization holds. */
    List<Map<String, Object>> members(String table, String field, String id) {
        List<Map<String, Object>> out = new ArrayList<>();
        for (Map<String, Object> m : store.list(table))
            if (id.equals(String.valueOf(m.get(field)))) {
                Map<String, Object> u = store.get("users", String.valueOf(m.get("user_id")));
                if (u != null && Boolean.TRUE.equals(u.get("active")))
                    out.add(u);
            }
        return out;
    }

    /** The groups or organizations that a user belongs to. */
    List<Map<String, Object>> entitlements(String table, String field, String target, String userId) {
        List<Map<String, Object>> out = new ArrayList<>();
        for (Map<String, Object> m : store.list(table))
            if (userId.equals(String.valueOf(m.get("user_id")))) {
                Map<String, Object> t = live(target, String.valueOf(m.get(field)));
                if (t != null)
                    out.add(t);
            }
        return out;
    }

    /** One page of a cursor-paged list: page[size] (at most 100) records after the cursor page[after]. */
    Reply page(Call call, String key, List<Map<String, Object>> all) {
        int size = Math.min(100, Integer.parseInt(call.query.getOrDefault("page[size]", "100")));
        String after = call.query.get("page[after]");
        // The cursor here is only the list offset of the next record, Base64url-encoded, and it is
        // read against the list as it stands at the next call. In Zendesk the after cursor is an
        // opaque string.
        int from = after == null ? 0 : Integer.parseInt(new String(Base64.getUrlDecoder().decode(after), StandardCharsets.UTF_8));
        int to = Math.min(all.size(), from + size);
        List<Object> items = new ArrayList<>();
        for (Map<String, Object> r : all.subList(Math.min(from, all.size()), to))
            items.add(key.equals("users") ? render(r) : r);
        boolean more = to < all.size();
        String cursor = Base64.getUrlEncoder().withoutPadding().encodeToString(String.valueOf(to).getBytes(StandardCharsets.UTF_8));
        StringBuilder next = new StringBuilder(base(call)).append(call.path).append('?');
        if (call.rawQuery() != null)
            for (String p : call.rawQuery().split("&"))
                if (!URLDecoder.decode(p, StandardCharsets.UTF_8).startsWith("page[after]="))
                    next.append(p).append('&');
        next.append("page[after]=").append(cursor);
        Map<String, Object> meta = new LinkedHashMap<>();
        meta.put("has_more", more);
        meta.put("after_cursor", more ? cursor : null);
        Map<String, Object> links = new LinkedHashMap<>();
        links.put("next", more ? next.toString() : null);
        Map<String, Object> body = new LinkedHashMap<>();
        body.put(key, items);
        body.put("meta", meta);
        body.put("links", links);
        return Reply.json(200, body);
    }

    /** The values of a query parameter given once or more. */
    static List<String> values(String rawQuery, String name) {
        List<String> out = new ArrayList<>();
        if (rawQuery != null)
            for (String p : rawQuery.split("&")) {
                String d = URLDecoder.decode(p, StandardCharsets.UTF_8);
                if (d.startsWith(name + "="))
                    out.add(d.substring(name.length() + 1));
            }
        return out;
    }

    /** A user as the API shows it: without the password, with its URL. */
    Map<String, Object> render(Map<String, Object> user) {
        Map<String, Object> out = new LinkedHashMap<>(user);
        out.remove("password");
        out.put("url", server.url() + API + "users/" + user.get("id") + ".json");
        return out;
    }

    @SuppressWarnings("unchecked")
    static Map<String, Object> body(Call call, String key) {
        Object json = call.json();
        Map<String, Object> m = json instanceof Map ? (Map<String, Object>) json : new LinkedHashMap<>();
        if (key == null)
            return m;
        return m.get(key) instanceof Map ? (Map<String, Object>) m.get(key) : new LinkedHashMap<>();
    }

    String base(Call call) {
        // Next-page links are built with http and the request's Host header. Zendesk serves its
        // API and its next-page links over https.
        return call.header("Host") == null ? server.url() : "http://" + call.header("Host");
    }

    /** A new id, above every id the table holds or has held. */
    synchronized long nextId(String table) {
        long max = lastIds.getOrDefault(table, 0L);
        for (Map<String, Object> r : store.list(table))
            max = Math.max(max, Long.parseLong(String.valueOf(r.get("id"))));
        lastIds.put(table, max + 1);
        return max + 1;
    }

    static String now() {
        return Instant.now().truncatedTo(ChronoUnit.SECONDS).toString();
    }
}
