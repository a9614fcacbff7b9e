// Stand-in for the GoToMeeting admin API (the target of the GoToMeeting connector, a SaaS not reachable
// here): the routes of the REST stand-in under /admin/rest/v1/accounts/<accountKey> that the connector
// calls (the account, its users and groups, group assignment) and the OAuth token endpoint, over tables
// in its in-memory Store seeded from stubs/data/gotomeeting/<table>.json.
package targets.rest.gotomeeting;

import java.nio.file.Path;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import targets.rest.RestStandIn;
import targets.rest.RestStandIn.Call;
import targets.rest.RestStandIn.Reply;
import targets.rest.Store;

/**
 * Calls carry a Bearer token from /oauth/v2/token (refresh-token grant of a client in oauth_clients),
 * good for that client's account only: no token or a wrong one gets 401, another account 403. Lists
 * page by pageSize and offset ({"results": [...], "total": n}). Every user is in one group (groupKey);
 * a group's memberCount is counted from its users. Admin roles must be ones the API knows.
 */
public class GoToMeetingRoutes implements RestStandIn.Routes {

    static final String API = "/admin/rest/v1/accounts/";
    static final List<String> ADMIN_ROLES = List.of("SUPER_USER", "MANAGE_USERS", "MANAGE_SEATS",
            "MANAGE_SETTINGS", "MANAGE_GROUPS", "RUN_REPORTS", "MANAGE_DEVICE_GROUPS");
    /** The fields of a user that a create or change may set. */
    static final List<String> USER_FIELDS = List.of("email", "firstName", "lastName", "locale", "adminRoles",
            "licenseKeys", "managedGroupKeys");

    private RestStandIn server;
    private Store store;
    private final Map<String, String> tokenAccounts = new ConcurrentHashMap<>();
    private long lastKey = 7300000000000100L;

    @Override
    public void register(RestStandIn server) throws Exception {
        this.server = server;
        this.store = server.store();
        Path dir = Store.dataDir().resolve("gotomeeting");
        store.load("accounts", dir.resolve("accounts.json"), "key");
        store.load("users", dir.resolve("users.json"), "key");
        store.load("groups", dir.resolve("groups.json"), "key");
        store.load("oauth_clients", dir.resolve("oauth_clients.json"), "client_id");
        server.route("*", API, this::api);
        server.route("POST", "/oauth/v2/token", this::token);
    }

    static Reply error(int status, String code, String message) {
        Map<String, Object> body = new LinkedHashMap<>();
        body.put("errorCode", code);
        body.put("message", message);
        return Reply.json(status, body);
    }

    /** grant_type refresh_token: client id, secret and refresh token must match a client. */
    Reply token(Call call) {
        Map<String, String> form = call.form();
        Map<String, Object> client = store.get("oauth_clients", String.valueOf(form.get("client_id")));
        if (!"refresh_token".equals(form.get("grant_type")) || client == null
                || !client.get("client_secret").equals(form.get("client_secret"))
                || !client.get("refresh_token").equals(form.get("refresh_token")))
            return Reply.json(400, Map.of("error", "invalid_grant", "error_description", "Invalid client or refresh token"));
        String token = server.issueToken();
        tokenAccounts.put(token, (String) client.get("account_key"));
        Map<String, Object> body = new LinkedHashMap<>();
        body.put("access_token", token);
        body.put("token_type", "Bearer");
        body.put("expires_in", 3600);
        body.put("refresh_token", client.get("refresh_token"));
        body.put("account_key", client.get("account_key"));
        return Reply.json(200, body);
    }

    /** /admin/rest/v1/accounts/<account>[/users[/<user>[/groups]] | /groups[/<group>/users/<user>]] */
    Reply api(Call call) {
        String account = call.bearer() == null ? null : tokenAccounts.get(call.bearer());
        if (account == null)
            return error(401, "AUTHN_INVALID_TOKEN", "The access token is invalid or has expired");
        List<String> p = call.segments(API);
        if (p.isEmpty() || store.get("accounts", p.get(0)) == null)
            return error(404, "account.not.found", "No account with key " + (p.isEmpty() ? "" : p.get(0)));
        if (!account.equals(p.get(0)))
            return error(403, "AUTHZ_INSUFFICIENT_SCOPE", "The token is not valid for account " + p.get(0));
        String m = call.method;
        if (p.size() == 1)
            return m.equals("GET") ? Reply.json(200, store.get("accounts", account)) : notAllowed();
        if (p.get(1).equals("users")) {
            if (p.size() == 2)
                return m.equals("GET") ? page(call, users(account)) : m.equals("POST") ? create(account, call) : notAllowed();
            Map<String, Object> user = store.get("users", p.get(2));
            if (user == null || !account.equals(user.get("accountKey")))
                return error(404, "user.not.found", "No user with key " + p.get(2));
            if (p.size() == 3)
                return m.equals("GET") ? Reply.json(200, user) : m.equals("PUT") ? update(user, call)
                        : m.equals("DELETE") ? delete(user) : notAllowed();
            if (p.size() == 4 && p.get(3).equals("groups") && m.equals("DELETE")) {
                user.put("groupKey", null);
                store.put("users", p.get(2), user);
                return Reply.empty(204);
            }
        } else if (p.get(1).equals("groups")) {
            if (p.size() == 2 && m.equals("GET")) {
                List<Map<String, Object>> groups = new ArrayList<>();
                for (Map<String, Object> g : store.list("groups"))
                    if (account.equals(g.get("accountKey"))) {
                        long members = users(account).stream().filter(u -> g.get("key").equals(u.get("groupKey"))).count();
                        g.put("memberCount", members);
                        groups.add(g);
                    }
                return page(call, groups);
            }
            if (p.size() == 5 && p.get(3).equals("users") && m.equals("PUT")) {
                Map<String, Object> group = store.get("groups", p.get(2));
                Map<String, Object> user = store.get("users", p.get(4));
                if (group == null || !account.equals(group.get("accountKey")))
                    return error(404, "group.not.found", "No group with key " + p.get(2));
                if (user == null || !account.equals(user.get("accountKey")))
                    return error(404, "user.not.found", "No user with key " + p.get(4));
                user.put("groupKey", group.get("key"));
                store.put("users", p.get(4), user);
                return Reply.empty(204);
            }
        }
        return notAllowed();
    }

    static Reply notAllowed() {
        return error(404, "resource.not.found", "No such resource");
    }

    List<Map<String, Object>> users(String account) {
        List<Map<String, Object>> out = new ArrayList<>();
        for (Map<String, Object> u : store.list("users"))
            if (account.equals(u.get("accountKey")))
                out.add(u);
        return out;
    }

    /** pageSize records from offset, as {"results": [...], "total": n}. */
    static Reply page(Call call, List<Map<String, Object>> all) {
        int size = Integer.parseInt(call.query.getOrDefault("pageSize", "50"));
        int offset = Integer.parseInt(call.query.getOrDefault("offset", "0"));
        if (size < 1 || offset < 0)
            return error(400, "invalid.paging", "pageSize must be positive and offset not negative");
        List<Map<String, Object>> results = all.subList(Math.min(offset, all.size()), Math.min(all.size(), offset + size));
        Map<String, Object> body = new LinkedHashMap<>();
        body.put("results", results);
        body.put("total", all.size());
        return Reply.json(200, body);
    }

    /** {"users": [{...}], "groupKey", "adminRoles", "licenseKeys", "managedGroupKeys"}: answers the new users' keys. */
    @SuppressWarnings("unchecked")
    Reply create(String account, Call call) {
        Map<String, Object> body = call.json() instanceof Map ? (Map<String, Object>) call.json() : Map.of();
        List<Object> entries = body.get("users") instanceof List ? (List<Object>) body.get("users") : List.of();
        Object groupKey = body.get("groupKey");
        if (groupKey != null && store.get("groups", groupKey.toString()) == null)
            return error(404, "group.not.found", "No group with key " + groupKey);
        if (entries.isEmpty())
            return error(400, "invalid.request", "users is required");
        Reply bad = roles(body.get("adminRoles"));
        if (bad != null)
            return bad;
        List<Map<String, Object>> created = new ArrayList<>();
        for (Object o : entries) {
            Map<String, Object> fields = (Map<String, Object>) o;
            Object email = fields.get("email");
            if (email == null || email.toString().isBlank())
                return error(400, "invalid.request", "email is required");
            for (Map<String, Object> u : store.list("users"))
                if (email.toString().equalsIgnoreCase(String.valueOf(u.get("email"))))
                    return error(409, "user.already.exists", "A user with email " + email + " exists");
            Map<String, Object> user = new LinkedHashMap<>();
            synchronized (this) {
                user.put("key", String.valueOf(++lastKey));
            }
            user.put("accountKey", account);
            for (String f : USER_FIELDS)
                if (fields.get(f) != null)
                    user.put(f, fields.get(f));
            user.put("status", "ACTIVE");
            user.put("groupKey", groupKey == null ? rootGroup(account) : groupKey);
            user.put("adminRoles", body.getOrDefault("adminRoles", new ArrayList<>()));
            user.put("licenseKeys", body.getOrDefault("licenseKeys", new ArrayList<>()));
            if (body.get("managedGroupKeys") != null)
                user.put("managedGroupKeys", body.get("managedGroupKeys"));
            store.put("users", (String) user.get("key"), user);
            created.add(Map.of("key", user.get("key"), "email", email));
        }
        return Reply.json(201, created);
    }

    @SuppressWarnings("unchecked")
    Reply update(Map<String, Object> user, Call call) {
        Map<String, Object> body = call.json() instanceof Map ? (Map<String, Object>) call.json() : Map.of();
        Reply bad = roles(body.get("adminRoles"));
        if (bad != null)
            return bad;
        for (String f : USER_FIELDS)
            if (body.containsKey(f) && !f.equals("email"))
                user.put(f, body.get(f));
        store.put("users", (String) user.get("key"), user);
        return Reply.empty(204);
    }

    Reply delete(Map<String, Object> user) {
        store.remove("users", (String) user.get("key"));
        return Reply.empty(204);
    }

    /** 400 when a role isn't one of the API's admin roles, else null. */
    static Reply roles(Object roles) {
        if (roles instanceof List)
            for (Object r : (List<?>) roles)
                if (!ADMIN_ROLES.contains(String.valueOf(r)))
                    return error(400, "invalid.admin.role", "Unknown admin role " + r);
        return null;
    }

    /** The account's top group (the one without a parent), where new users go by default. */
    String rootGroup(String account) {
        for (Map<String, Object> g : store.list("groups"))
            if (account.equals(g.get("accountKey")) && g.get("parentKey") == null)
                return (String) g.get("key");
        return null;
    }
}
