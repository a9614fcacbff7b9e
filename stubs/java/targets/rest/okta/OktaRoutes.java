// Stand-in for an Okta org (the target of OktaConnector, a cloud service not reachable here): the routes
// of Okta's management API that the connector calls, on the REST stand-in, over users, groups, apps,
// group members, app assignments, admin roles, passwords and API tokens kept in its in-memory Store and
// seeded from stubs/data/okta.
package targets.rest.okta;

import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TimeZone;

import targets.rest.Json;
import targets.rest.RestStandIn;
import targets.rest.RestStandIn.Call;
import targets.rest.RestStandIn.Reply;
import targets.rest.Store;

/**
 * Every call but /api/v1/authn carries {@code Authorization: SSWS <token>} with a token of tokens.json;
 * else 401 E0000011. Errors are Okta's error objects (errorCode, errorSummary, errorLink, errorId,
 * errorCauses). Lists take limit and after (the id of the last record of the page before); a page
 * that has more after it carries {@code Link: <url>; rel="next"}, the last one {@code rel="self"}.
 * Users are listed with filter (status, lastUpdated, id, profile.login, profile.email,
 * profile.firstName, profile.lastName; eq, gt, ge, lt, le) or search (any attribute and operator);
 * without either, DEPROVISIONED users are left out. Statuses move as Okta moves them: create
 * (STAGED, PROVISIONED, ACTIVE or PASSWORD_EXPIRED), activate, deactivate, suspend, unsuspend,
 * unlock, expire_password, delete (deactivates first, removes when DEPROVISIONED).
 */
public class OktaRoutes implements RestStandIn.Routes {

    static final String API = "/api/v1/";
    static final String USERS = "okta/users", GROUPS = "okta/groups", APPS = "okta/apps", MEMBERS = "okta/groupMembers",
            APP_USERS = "okta/appUsers", APP_GROUPS = "okta/appGroups", ROLES = "okta/roles", PASSWORDS = "okta/passwords",
            TOKENS = "okta/tokens";
    static final Set<String> USER_FILTER = Set.of("status", "lastUpdated", "id", "profile.login", "profile.email",
            "profile.firstName", "profile.lastName");
    static final Set<String> COMPARE = Set.of("eq", "gt", "ge", "lt", "le");
    static final Set<String> ROLE_TYPES = Set.of("SUPER_ADMIN", "ORG_ADMIN", "APP_ADMIN", "USER_ADMIN",
            "HELP_DESK_ADMIN", "READ_ONLY_ADMIN", "MOBILE_ADMIN", "API_ACCESS_MANAGEMENT_ADMIN", "REPORT_ADMIN",
            "GROUP_MEMBERSHIP_ADMIN");

    private Store store;

    /** A refusal, answered as Okta's error object. */
    static class OktaError extends Exception {
        private static final long serialVersionUID = 1L;
        final int status;
        final String code;
        final List<String> causes;

        OktaError(int status, String code, String summary, String... causes) {
            super(summary);
            this.status = status;
            this.code = code;
            this.causes = List.of(causes);
        }
    }

    @Override
    @SuppressWarnings("unchecked")
    public void register(RestStandIn server) throws Exception {
        store = server.store();
        Path dir = Store.dataDir().resolve("okta");
        for (Map<String, Object> u : read(dir.resolve("users.json"))) {
            Object password = u.remove("password");
            if (password != null)
                store.put(PASSWORDS, (String) u.get("id"), Map.of("value", password));
            store.put(USERS, (String) u.get("id"), u);
        }
        for (Map<String, Object> g : read(dir.resolve("groups.json"))) {
            for (Object uid : (List<Object>) g.remove("members"))
                link(MEMBERS, (String) g.get("id"), (String) uid);
            store.put(GROUPS, (String) g.get("id"), g);
        }
        for (Map<String, Object> a : read(dir.resolve("apps.json"))) {
            for (Object uid : (List<Object>) a.remove("users"))
                link(APP_USERS, (String) a.get("id"), (String) uid);
            for (Object gid : (List<Object>) a.remove("groups"))
                link(APP_GROUPS, (String) a.get("id"), (String) gid);
            store.put(APPS, (String) a.get("id"), a);
        }
        for (Map<String, Object> r : read(dir.resolve("roles.json")))
            store.put(ROLES, (String) r.get("id"), r);
        for (Map<String, Object> t : read(dir.resolve("tokens.json")))
            store.put(TOKENS, (String) t.get("token"), t);
        server.route("*", API, this::api);
    }

    @SuppressWarnings("unchecked")
    static List<Map<String, Object>> read(Path file) throws Exception {
        return (List<Map<String, Object>>) Json.parse(Files.readString(file));
    }

    Reply api(Call call) {
        try {
            List<String> seg = call.segments(API);
            if (seg.equals(List.of("authn")) && call.method.equals("POST"))
                return authn(call);
            String auth = call.header("Authorization");
            Map<String, Object> token = auth != null && auth.startsWith("SSWS ") ? store.get(TOKENS, auth.substring(5).trim()) : null;
            if (token == null)
                throw new OktaError(401, "E0000011", "Invalid token provided");
            switch (seg.isEmpty() ? "" : seg.get(0)) {
            case "users":
                return users(call, seg, (String) token.get("userId"));
            case "groups":
                return groups(call, seg);
            case "apps":
                return apps(call, seg);
            default:
                throw new OktaError(404, "E0000022", "The endpoint does not support the provided HTTP method");
            }
        } catch (OktaError e) {
            Map<String, Object> body = new LinkedHashMap<>();
            body.put("errorCode", e.code);
            body.put("errorSummary", e.getMessage());
            body.put("errorLink", e.code);
            body.put("errorId", "oae" + Store.newId().substring(0, 19));
            List<Map<String, Object>> causes = new ArrayList<>();
            for (String c : e.causes)
                causes.add(Map.of("errorSummary", c));
            body.put("errorCauses", causes);
            return Reply.json(e.status, body);
        }
    }

    static OktaError notFound(String id, String type) {
        return new OktaError(404, "E0000007", "Not found: Resource not found: " + id + " (" + type + ")");
    }

    static OktaError invalid(String field, String cause) {
        return new OktaError(400, "E0000001", "Api validation failed: " + field, field + ": " + cause);
    }

    static OktaError unsupported() {
        return new OktaError(405, "E0000022", "The endpoint does not support the provided HTTP method");
    }

    // ---- users

    @SuppressWarnings("unchecked")
    Reply users(Call call, List<String> seg, String owner) throws OktaError {
        String m = call.method;
        if (seg.size() == 1) {
            if (m.equals("GET"))
                return listUsers(call);
            if (m.equals("POST"))
                return Reply.json(200, createUser(call));
            throw unsupported();
        }
        Map<String, Object> user = user(seg.get(1).equals("me") ? owner : seg.get(1));
        String id = (String) user.get("id");
        if (seg.size() == 2) {
            switch (m) {
            case "GET":
                return Reply.json(200, user);
            case "POST":
                return Reply.json(200, updateUser(user, (Map<String, Object>) call.json()));
            case "DELETE":
                if ("DEPROVISIONED".equals(user.get("status"))) {
                    store.remove(USERS, id);
                    store.remove(PASSWORDS, id);
                    unlinkAll(MEMBERS, 1, id);
                    unlinkAll(APP_USERS, 1, id);
                    for (Map<String, Object> r : store.list(ROLES))
                        if (id.equals(r.get("userId")))
                            store.remove(ROLES, (String) r.get("id"));
                } else {
                    status(user, "DEPROVISIONED");
                }
                return Reply.empty(204);
            default:
                throw unsupported();
            }
        }
        String sub = seg.get(2);
        if (sub.equals("lifecycle") && seg.size() == 4 && m.equals("POST"))
            return lifecycle(call, user, seg.get(3));
        if (sub.equals("credentials") && seg.size() == 4 && seg.get(3).equals("change_password") && m.equals("POST"))
            return changePassword(user, (Map<String, Object>) call.json());
        if (sub.equals("groups") && seg.size() == 3 && m.equals("GET")) {
            List<Map<String, Object>> groups = new ArrayList<>();
            for (String gid : linked(MEMBERS, 1, id))
                groups.add(store.get(GROUPS, gid));
            return page(call, groups, 10000);
        }
        if (sub.equals("roles"))
            return roles(call, seg, id);
        throw notFound(call.path, "Resource");
    }

    Map<String, Object> user(String idOrLogin) throws OktaError {
        Map<String, Object> u = store.get(USERS, idOrLogin);
        if (u != null)
            return u;
        for (Map<String, Object> x : store.list(USERS))
            if (idOrLogin.equalsIgnoreCase(String.valueOf(profile(x).get("login"))))
                return x;
        throw notFound(idOrLogin, "User");
    }

    @SuppressWarnings("unchecked")
    static Map<String, Object> profile(Map<String, Object> record) {
        return (Map<String, Object>) record.get("profile");
    }

    Reply listUsers(Call call) throws OktaError {
        String filter = call.query.get("filter"), search = call.query.get("search");
        OktaFilter f;
        try {
            f = filter != null ? new OktaFilter(filter, USER_FILTER, COMPARE)
                    : search != null ? new OktaFilter(search, null, null) : null;
        } catch (IllegalArgumentException e) {
            throw new OktaError(400, "E0000031", "Invalid search criteria.", e.getMessage());
        }
        List<Map<String, Object>> users = new ArrayList<>();
        for (Map<String, Object> u : store.list(USERS))
            if (f != null ? f.matches(attr -> path(u, attr)) : !"DEPROVISIONED".equals(u.get("status")))
                users.add(u);
        return page(call, users, 200);
    }

    /** The value at a dotted path, e.g. profile.login. */
    @SuppressWarnings("unchecked")
    static Object path(Map<String, Object> record, String path) {
        Object v = record;
        for (String part : path.split("\\."))
            v = v instanceof Map ? ((Map<String, Object>) v).get(part) : null;
        return v;
    }

    @SuppressWarnings("unchecked")
    Map<String, Object> createUser(Call call) throws OktaError {
        Map<String, Object> body = (Map<String, Object>) call.json();
        Map<String, Object> profile = new LinkedHashMap<>((Map<String, Object>) body.getOrDefault("profile", Map.of()));
        for (String field : List.of("login", "email", "firstName", "lastName"))
            if (profile.get(field) == null || "".equals(profile.get(field)))
                throw invalid(field, "The field cannot be left blank");
        checkLogin(null, profile.get("login"));
        List<String> groupIds = (List<String>) body.getOrDefault("groupIds", List.of());
        for (String gid : groupIds)
            if (store.get(GROUPS, gid) == null)
                throw invalid("groupIds", "Group " + gid + " does not exist");
        Map<String, Object> creds = (Map<String, Object>) body.getOrDefault("credentials", Map.of());
        String password = password(creds);
        String now = now();
        // User records built here carry no _links object, unlike Okta, which returns _links with
        // each user.
        Map<String, Object> user = new LinkedHashMap<>();
        String id = "00u" + Store.newId().substring(0, 17);
        user.put("id", id);
        boolean activate = !"false".equals(call.query.get("activate"));
        String status = !activate ? "STAGED" : password == null ? "PROVISIONED"
                : "changePassword".equals(call.query.get("nextLogin")) ? "PASSWORD_EXPIRED" : "ACTIVE";
        user.put("status", status);
        user.put("created", now);
        user.put("activated", activate ? now : null);
        user.put("statusChanged", activate ? now : null);
        user.put("lastLogin", null);
        user.put("lastUpdated", now);
        user.put("passwordChanged", password != null ? now : null);
        user.put("type", body.getOrDefault("type", Map.of("id", "oty1default000000001")));
        user.put("profile", profile);
        user.put("credentials", credentials(creds, Map.of("type", "OKTA", "name", "OKTA")));
        if (password != null)
            store.put(PASSWORDS, id, Map.of("value", password));
        store.put(USERS, id, user);
        for (String gid : groupIds)
            link(MEMBERS, gid, id);
        return user;
    }

    void checkLogin(String self, Object login) throws OktaError {
        for (Map<String, Object> x : store.list(USERS))
            if (!x.get("id").equals(self) && String.valueOf(login).equalsIgnoreCase(String.valueOf(profile(x).get("login"))))
                throw invalid("login", "An object with this field already exists in the current organization");
    }

    /** The new password of a credentials object, checked against the password policy; null when none. */
    @SuppressWarnings("unchecked")
    static String password(Map<String, Object> creds) throws OktaError {
        Object p = creds == null ? null : creds.get("password");
        Object value = p instanceof Map ? ((Map<String, Object>) p).get("value") : null;
        if (value == null)
            return null;
        // The password policy here only requires at least 8 characters, while Okta applies the
        // policy configured for the org, which can also require other kinds of characters.
        if (value.toString().length() < 8)
            throw invalid("password", "Password requirements were not met. Password requirements: at least 8 characters.");
        return value.toString();
    }

    /** The credentials object Okta shows: the password's presence, the recovery question, the provider. */
    @SuppressWarnings("unchecked")
    static Map<String, Object> credentials(Map<String, Object> given, Map<String, Object> provider) {
        Map<String, Object> c = new LinkedHashMap<>();
        if (given.get("password") != null)
            c.put("password", Map.of());
        Object rq = given.get("recovery_question");
        if (rq instanceof Map)
            c.put("recovery_question", Map.of("question", String.valueOf(((Map<String, Object>) rq).get("question"))));
        c.put("provider", given.get("provider") instanceof Map ? given.get("provider") : provider);
        return c;
    }

    @SuppressWarnings("unchecked")
    Map<String, Object> updateUser(Map<String, Object> user, Map<String, Object> body) throws OktaError {
        String id = (String) user.get("id");
        String now = now();
        Map<String, Object> changes = body == null ? Map.of() : body;
        if (changes.get("profile") instanceof Map) {
            Map<String, Object> profile = new LinkedHashMap<>(profile(user));
            profile.putAll((Map<String, Object>) changes.get("profile"));
            if (!String.valueOf(profile.get("login")).equalsIgnoreCase(String.valueOf(profile(user).get("login"))))
                checkLogin(id, profile.get("login"));
            user.put("profile", profile);
        }
        if (changes.get("credentials") instanceof Map) {
            Map<String, Object> creds = (Map<String, Object>) changes.get("credentials");
            String password = password(creds);
            Map<String, Object> old = (Map<String, Object>) user.get("credentials");
            Map<String, Object> merged = credentials(creds, (Map<String, Object>) old.get("provider"));
            if (password != null || old.containsKey("password"))
                merged.put("password", Map.of());
            if (!merged.containsKey("recovery_question") && old.containsKey("recovery_question"))
                merged.put("recovery_question", old.get("recovery_question"));
            user.put("credentials", merged);
            if (password != null) {
                store.put(PASSWORDS, id, Map.of("value", password));
                user.put("passwordChanged", now);
            }
        }
        user.put("lastUpdated", now);
        store.put(USERS, id, user);
        return user;
    }

    void status(Map<String, Object> user, String status) {
        String now = now();
        user.put("status", status);
        user.put("statusChanged", now);
        user.put("lastUpdated", now);
        if (status.equals("ACTIVE") && user.get("activated") == null)
            user.put("activated", now);
        store.put(USERS, (String) user.get("id"), user);
    }

    Reply lifecycle(Call call, Map<String, Object> user, String op) throws OktaError {
        String status = (String) user.get("status");
        String id = (String) user.get("id");
        switch (op) {
        case "activate":
            if (!status.equals("STAGED") && !status.equals("DEPROVISIONED"))
                throw new OktaError(403, "E0000016", "Activation failed because the user is already active");
            status(user, store.get(PASSWORDS, id) != null ? "ACTIVE" : "PROVISIONED");
            if ("false".equals(call.query.get("sendEmail"))) {
                String token = Store.newId().substring(0, 20);
                return Reply.json(200, Map.of("activationUrl", "/welcome/" + token, "activationToken", token));
            }
            return Reply.json(200, Map.of());
        case "deactivate":
            if (status.equals("DEPROVISIONED"))
                throw invalid("status", "The user is already deactivated");
            status(user, "DEPROVISIONED");
            return Reply.json(200, Map.of());
        case "suspend":
            if (!status.equals("ACTIVE"))
                throw invalid("status", "Cannot suspend a user that is not active");
            status(user, "SUSPENDED");
            return Reply.json(200, Map.of());
        case "unsuspend":
            if (!status.equals("SUSPENDED"))
                throw invalid("status", "Cannot unsuspend a user that is not suspended");
            status(user, "ACTIVE");
            return Reply.json(200, Map.of());
        case "unlock":
            if (!status.equals("LOCKED_OUT"))
                throw new OktaError(403, "E0000032", "Unlock is not allowed for this user.");
            status(user, "ACTIVE");
            return Reply.json(200, Map.of());
        case "expire_password":
            status(user, "PASSWORD_EXPIRED");
            return Reply.json(200, user);
        default:
            throw notFound(call.path, "Resource");
        }
    }

    @SuppressWarnings("unchecked")
    Reply changePassword(Map<String, Object> user, Map<String, Object> body) throws OktaError {
        String id = (String) user.get("id");
        Map<String, Object> stored = store.get(PASSWORDS, id);
        Map<String, Object> old = (Map<String, Object>) body.get("oldPassword");
        if (stored == null || old == null || !stored.get("value").equals(old.get("value")))
            throw new OktaError(403, "E0000014", "Update of credentials failed",
                    "oldPassword: The credentials provided were incorrect.");
        String password = password(Map.of("password", body.getOrDefault("newPassword", Map.of())));
        if (password == null)
            throw invalid("newPassword", "The field cannot be left blank");
        store.put(PASSWORDS, id, Map.of("value", password));
        user.put("passwordChanged", now());
        store.put(USERS, id, user);
        if ("PASSWORD_EXPIRED".equals(user.get("status")))
            status(user, "ACTIVE");
        return Reply.json(200, user.get("credentials"));
    }

    @SuppressWarnings("unchecked")
    Reply roles(Call call, List<String> seg, String userId) throws OktaError {
        if (seg.size() == 3 && call.method.equals("GET")) {
            List<Map<String, Object>> roles = new ArrayList<>();
            for (Map<String, Object> r : store.list(ROLES))
                if (userId.equals(r.get("userId")))
                    roles.add(role(r));
            return page(call, roles, 200);
        }
        if (seg.size() == 3 && call.method.equals("POST")) {
            Object type = ((Map<String, Object>) call.json()).get("type");
            if (!ROLE_TYPES.contains(type))
                throw invalid("type", "Invalid role type " + type);
            for (Map<String, Object> r : store.list(ROLES))
                if (userId.equals(r.get("userId")) && type.equals(r.get("type")))
                    throw new OktaError(409, "E0000090", "Duplicate role assignment exception.");
            Map<String, Object> r = new LinkedHashMap<>();
            r.put("id", "ra1" + Store.newId().substring(0, 17));
            r.put("userId", userId);
            r.put("type", type);
            r.put("created", now());
            store.put(ROLES, (String) r.get("id"), r);
            return Reply.json(201, role(r));
        }
        if (seg.size() == 4 && call.method.equals("DELETE")) {
            Map<String, Object> r = store.get(ROLES, seg.get(3));
            if (r == null || !userId.equals(r.get("userId")))
                throw notFound(seg.get(3), "Role");
            store.remove(ROLES, seg.get(3));
            return Reply.empty(204);
        }
        throw unsupported();
    }

    static Map<String, Object> role(Map<String, Object> r) {
        Map<String, Object> role = new LinkedHashMap<>();
        role.put("id", r.get("id"));
        // The label repeats the role type here, while Okta gives each role a descriptive label of
        // its own.
        role.put("label", r.get("type"));
        role.put("type", r.get("type"));
        role.put("status", "ACTIVE");
        role.put("created", r.get("created"));
        role.put("lastUpdated", r.get("created"));
        role.put("assignmentType", "USER");
        return role;
    }

    // ---- groups

    @SuppressWarnings("unchecked")
    Reply groups(Call call, List<String> seg) throws OktaError {
        String m = call.method;
        if (seg.size() == 1) {
            if (m.equals("GET")) {
                OktaFilter f = filter(call, Set.of("type", "id", "lastUpdated", "lastMembershipUpdated"), COMPARE);
                List<Map<String, Object>> groups = new ArrayList<>();
                for (Map<String, Object> g : store.list(GROUPS))
                    if (f == null || f.matches(attr -> path(g, attr)))
                        groups.add(g);
                return page(call, groups, 10000);
            }
            if (m.equals("POST")) {
                Map<String, Object> profile = groupProfile(null, (Map<String, Object>) call.json());
                String now = now();
                Map<String, Object> g = new LinkedHashMap<>();
                g.put("id", "00g" + Store.newId().substring(0, 17));
                g.put("created", now);
                g.put("lastUpdated", now);
                g.put("lastMembershipUpdated", now);
                g.put("objectClass", List.of("okta:user_group"));
                g.put("type", "OKTA_GROUP");
                g.put("profile", profile);
                store.put(GROUPS, (String) g.get("id"), g);
                return Reply.json(200, g);
            }
            throw unsupported();
        }
        String gid = seg.get(1);
        Map<String, Object> group = store.get(GROUPS, gid);
        if (group == null)
            throw notFound(gid, "UserGroup");
        if (seg.size() == 2) {
            switch (m) {
            case "GET":
                return Reply.json(200, group);
            case "PUT":
                group.put("profile", groupProfile(gid, (Map<String, Object>) call.json()));
                group.put("lastUpdated", now());
                store.put(GROUPS, gid, group);
                return Reply.json(200, group);
            case "DELETE":
                store.remove(GROUPS, gid);
                unlinkAll(MEMBERS, 0, gid);
                unlinkAll(APP_GROUPS, 1, gid);
                return Reply.empty(204);
            default:
                throw unsupported();
            }
        }
        String sub = seg.get(2);
        // skinny_users returns the same full user records as users here, while Okta's skinny_users
        // answer holds only a subset of each user's properties.
        if ((sub.equals("users") || sub.equals("skinny_users")) && seg.size() == 3 && m.equals("GET")) {
            List<Map<String, Object>> users = new ArrayList<>();
            for (String uid : linked(MEMBERS, 0, gid))
                users.add(store.get(USERS, uid));
            return page(call, users, 1000);
        }
        if (sub.equals("users") && seg.size() == 4 && (m.equals("PUT") || m.equals("DELETE"))) {
            String uid = (String) user(seg.get(3)).get("id");
            if (m.equals("PUT"))
                link(MEMBERS, gid, uid);
            else
                store.remove(MEMBERS, gid + "/" + uid);
            group.put("lastMembershipUpdated", now());
            store.put(GROUPS, gid, group);
            return Reply.empty(204);
        }
        if (sub.equals("apps") && seg.size() == 3 && m.equals("GET")) {
            List<Map<String, Object>> apps = new ArrayList<>();
            for (String aid : linked(APP_GROUPS, 1, gid))
                apps.add(store.get(APPS, aid));
            return page(call, apps, 20);
        }
        throw notFound(call.path, "Resource");
    }

    @SuppressWarnings("unchecked")
    Map<String, Object> groupProfile(String self, Map<String, Object> body) throws OktaError {
        Map<String, Object> profile = new LinkedHashMap<>((Map<String, Object>) (body == null ? Map.of() : body).getOrDefault("profile", Map.of()));
        if (profile.get("name") == null || "".equals(profile.get("name")))
            throw invalid("name", "The field cannot be left blank");
        for (Map<String, Object> g : store.list(GROUPS))
            if (!g.get("id").equals(self) && "OKTA_GROUP".equals(g.get("type")) && profile.get("name").equals(profile(g).get("name")))
                throw invalid("name", "An object with this field already exists in the current organization");
        return profile;
    }

    // ---- apps

    Reply apps(Call call, List<String> seg) throws OktaError {
        String m = call.method;
        if (seg.size() == 1 && m.equals("GET")) {
            OktaFilter f = filter(call, Set.of("status", "name", "user.id", "group.id"), Set.of("eq"));
            List<Map<String, Object>> apps = new ArrayList<>();
            for (Map<String, Object> a : store.list(APPS)) {
                String aid = (String) a.get("id");
                if (f == null || f.matches(attr -> attr.equals("user.id") ? appUsers(aid).keySet()
                        : attr.equals("group.id") ? linked(APP_GROUPS, 0, aid) : path(a, attr)))
                    apps.add(a);
            }
            return page(call, apps, 20);
        }
        if (seg.size() == 1)
            throw unsupported();
        String aid = seg.get(1);
        Map<String, Object> app = store.get(APPS, aid);
        if (app == null)
            throw notFound(aid, "AppInstance");
        if (seg.size() == 2 && m.equals("GET"))
            return Reply.json(200, app);
        String sub = seg.get(2);
        // skinny_users returns the same records as users here, while Okta's skinny_users answer
        // holds fewer properties for each assignment.
        if ((sub.equals("users") || sub.equals("skinny_users")) && seg.size() == 3 && m.equals("GET")) {
            List<Map<String, Object>> users = new ArrayList<>();
            for (Map.Entry<String, String> e : appUsers(aid).entrySet())
                users.add(appUser(e.getKey(), e.getValue()));
            return page(call, users, 50);
        }
        if (sub.equals("users") && seg.size() == 3 && m.equals("POST")) {
            Object body = call.json();
            String uid = (String) user(String.valueOf(body instanceof Map ? ((Map<?, ?>) body).get("id") : null)).get("id");
            link(APP_USERS, aid, uid);
            return Reply.json(200, appUser(uid, "USER"));
        }
        if (sub.equals("users") && seg.size() == 4 && m.equals("DELETE")) {
            if (store.remove(APP_USERS, aid + "/" + seg.get(3)) == null)
                throw notFound(seg.get(3), "AppUser");
            return Reply.empty(204);
        }
        if (sub.equals("groups") && seg.size() == 4 && (m.equals("PUT") || m.equals("DELETE"))) {
            String gid = seg.get(3);
            if (store.get(GROUPS, gid) == null)
                throw notFound(gid, "UserGroup");
            if (m.equals("DELETE")) {
                if (store.remove(APP_GROUPS, aid + "/" + gid) == null)
                    throw notFound(gid, "AppGroup");
                return Reply.empty(204);
            }
            link(APP_GROUPS, aid, gid);
            return Reply.json(200, Map.of("id", gid, "lastUpdated", now(), "priority", 0, "profile", Map.of()));
        }
        throw notFound(call.path, "Resource");
    }

    /** The users an app is assigned to: user id to scope, USER (directly) before GROUP (through a group). */
    Map<String, String> appUsers(String aid) {
        Map<String, String> users = new LinkedHashMap<>();
        for (String uid : linked(APP_USERS, 0, aid))
            users.put(uid, "USER");
        for (String gid : linked(APP_GROUPS, 0, aid))
            for (String uid : linked(MEMBERS, 0, gid))
                users.putIfAbsent(uid, "GROUP");
        return users;
    }

    Map<String, Object> appUser(String uid, String scope) {
        Map<String, Object> u = store.get(USERS, uid);
        Map<String, Object> au = new LinkedHashMap<>();
        au.put("id", uid);
        au.put("scope", scope);
        // The assignment status here is always PROVISIONED, while Okta reports each assignment's
        // own provisioning status.
        au.put("status", "PROVISIONED");
        au.put("credentials", Map.of("userName", u == null ? uid : String.valueOf(profile(u).get("login"))));
        au.put("profile", Map.of());
        return au;
    }

    // ---- sign-in

    @SuppressWarnings("unchecked")
    Reply authn(Call call) throws OktaError {
        Map<String, Object> body = (Map<String, Object>) call.json();
        Map<String, Object> user;
        try {
            user = user(String.valueOf(body.get("username")));
        } catch (OktaError e) {
            user = null;
        }
        Map<String, Object> stored = user == null ? null : store.get(PASSWORDS, (String) user.get("id"));
        String status = user == null ? null : (String) user.get("status");
        if (stored == null || !stored.get("value").equals(body.get("password"))
                || !List.of("ACTIVE", "PASSWORD_EXPIRED", "LOCKED_OUT").contains(status))
            throw new OktaError(401, "E0000004", "Authentication failed");
        Map<String, Object> reply = new LinkedHashMap<>();
        // A PASSWORD_EXPIRED answer carries no stateToken here, and no answer carries expiresAt or
        // _links, unlike Okta's authentication transactions.
        reply.put("status", status.equals("ACTIVE") ? "SUCCESS" : status);
        if (status.equals("ACTIVE"))
            reply.put("sessionToken", Store.newId());
        reply.put("_embedded", Map.of("user", Map.of("id", user.get("id"), "profile", profile(user))));
        return Reply.json(200, reply);
    }

    // ---- helpers

    static OktaFilter filter(Call call, Set<String> attributes, Set<String> operators) throws OktaError {
        String filter = call.query.get("filter");
        try {
            return filter == null ? null : new OktaFilter(filter, attributes, operators);
        } catch (IllegalArgumentException e) {
            throw new OktaError(400, "E0000031", "Invalid search criteria.", e.getMessage());
        }
    }

    /** One page of records: limit (else the default) after the record whose id is "after"; Link to the next. */
    static Reply page(Call call, List<Map<String, Object>> records, int defaultLimit) throws OktaError {
        int limit = defaultLimit;
        try {
            if (call.query.get("limit") != null)
                limit = Integer.parseInt(call.query.get("limit"));
        } catch (NumberFormatException e) {
            throw invalid("limit", "Not a number");
        }
        int start = 0;
        String after = call.query.get("after");
        if (after != null)
            for (int i = 0; i < records.size(); i++)
                if (after.equals(records.get(i).get("id")))
                    start = i + 1;
        int end = Math.min(records.size(), start + Math.max(limit, 1));
        Reply reply = Reply.json(200, new ArrayList<>(records.subList(Math.min(start, end), end)));
        Map<String, String> query = new LinkedHashMap<>(call.query);
        String rel = "self";
        if (end < records.size()) {
            query.put("after", String.valueOf(records.get(end - 1).get("id")));
            rel = "next";
        }
        StringBuilder url = new StringBuilder("http://").append(call.header("Host")).append(call.path);
        String sep = "?";
        for (Map.Entry<String, String> e : query.entrySet()) {
            url.append(sep).append(URLEncoder.encode(e.getKey(), StandardCharsets.UTF_8)).append('=')
                    .append(URLEncoder.encode(e.getValue(), StandardCharsets.UTF_8));
            sep = "&";
        }
        // This stub sends a single Link header, rel="next" when more records follow, while Okta
        // sends rel="self" on every page and adds rel="next" beside it.
        return reply.header("Link", "<" + url + ">; rel=\"" + rel + "\"");
    }

    /** A link record between two ids (group and user, app and user, app and group). */
    void link(String table, String a, String b) {
        store.put(table, a + "/" + b, Map.of("id", a + "/" + b));
    }

    /** The other ends of the links whose end "side" (0 first, 1 second) is id, in the order they were made. */
    Set<String> linked(String table, int side, String id) {
        Set<String> out = new LinkedHashSet<>();
        for (Map<String, Object> l : store.list(table)) {
            String[] ends = ((String) l.get("id")).split("/");
            if (ends[side].equals(id))
                out.add(ends[1 - side]);
        }
        return out;
    }

    void unlinkAll(String table, int side, String id) {
        for (String other : linked(table, side, id))
            store.remove(table, side == 0 ? id + "/" + other : other + "/" + id);
    }

    static String now() {
        SimpleDateFormat f = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'");
        f.setTimeZone(TimeZone.getTimeZone("UTC"));
        return f.format(new Date());
    }
}
