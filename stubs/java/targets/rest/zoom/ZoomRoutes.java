// Stand-in for a Zoom account (the target of ZoomConnector, a cloud service not reachable here): the routes of
// Zoom's API v2 that the connector calls, on the REST stand-in, over users, groups, group members and passwords
// kept in its in-memory Store and seeded from stubs/data/zoom. Calls carry a JWT signed with an app's secret.
package targets.rest.zoom;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.MessageDigest;
import java.time.Instant;
import java.util.ArrayList;
import java.util.Base64;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

import targets.rest.Json;
import targets.rest.RestStandIn;
import targets.rest.RestStandIn.Call;
import targets.rest.RestStandIn.Reply;
import targets.rest.Store;

/**
 * Every call carries {@code Authorization: Bearer <JWT>}, HS256-signed with the api_secret of an app of apps.json
 * whose api_key is the token's iss, and not past its exp; else 401 code 124 ("Invalid access token." or "Access
 * token is expired."). Users are listed by status (active unless status=pending or inactive) in pages of
 * page_size (at most 300) numbered from 1 by page_number, with page_count, page_number and total_records. A user
 * is read by id or email; a user's group_ids come from the groups' members. Errors are {code, message}.
 */
public class ZoomRoutes implements RestStandIn.Routes {

    static final String API = "/v2/";
    static final String USERS = "zoom/users", GROUPS = "zoom/groups", APPS = "zoom/apps", PASSWORDS = "zoom/passwords";
    static final Set<String> PATCHABLE = Set.of("first_name", "last_name", "type", "dept", "timezone", "language",
            "job_title", "company", "location", "phone_number");

    private Store store;

    /** A refusal, answered as Zoom's {code, message}. */
    static class ZoomError extends Exception {
        private static final long serialVersionUID = 1L;
        final int status;
        final int code;

        ZoomError(int status, int code, String message) {
            super(message);
            this.status = status;
            this.code = code;
        }
    }

    @Override
    @SuppressWarnings("unchecked")
    public void register(RestStandIn server) throws Exception {
        store = server.store();
        Path dir = Store.dataDir().resolve("zoom");
        store.load(USERS, dir.resolve("users.json"), "id");
        store.load(GROUPS, dir.resolve("groups.json"), "id");
        for (Object o : (List<Object>) Json.parse(Files.readString(dir.resolve("apps.json")))) {
            Map<String, Object> app = (Map<String, Object>) o;
            store.put(APPS, (String) app.get("api_key"), app);
        }
        server.route("*", API, this::api);
    }

    Reply api(Call call) {
        try {
            // No rate limiting is applied here, while Zoom answers 429 once an app exceeds its
            // request quota.
            authorize(call.bearer());
            List<String> seg = call.segments(API);
            switch (seg.isEmpty() ? "" : seg.get(0)) {
            case "users":
                return users(call, seg);
            case "groups":
                return groups(call, seg);
            default:
                throw new ZoomError(404, 404, "Page not found - Zoom");
            }
        } catch (ZoomError e) {
            Map<String, Object> body = new LinkedHashMap<>();
            body.put("code", e.code);
            body.put("message", e.getMessage());
            return Reply.json(e.status, body);
        }
    }

    /** Checks the JWT: signature by the secret of the app named in iss, and exp. */
    @SuppressWarnings("unchecked")
    void authorize(String jwt) throws ZoomError {
        ZoomError invalid = new ZoomError(401, 124, "Invalid access token.");
        String[] parts = jwt == null ? new String[0] : jwt.split("\\.");
        if (parts.length != 3)
            throw invalid;
        Map<String, Object> claims;
        try {
            claims = (Map<String, Object>) Json.parse(new String(Base64.getUrlDecoder().decode(parts[1]), StandardCharsets.UTF_8));
        } catch (RuntimeException e) {
            throw invalid;
        }
        Map<String, Object> app = claims.get("iss") == null ? null : store.get(APPS, claims.get("iss").toString());
        if (app == null)
            throw invalid;
        try {
            Mac mac = Mac.getInstance("HmacSHA256");
            mac.init(new SecretKeySpec(((String) app.get("api_secret")).getBytes(StandardCharsets.UTF_8), "HmacSHA256"));
            byte[] expected = mac.doFinal((parts[0] + "." + parts[1]).getBytes(StandardCharsets.US_ASCII));
            if (!MessageDigest.isEqual(expected, Base64.getUrlDecoder().decode(parts[2])))
                throw invalid;
        } catch (ZoomError e) {
            throw e;
        } catch (Exception e) {
            throw invalid;
        }
        if (!(claims.get("exp") instanceof Number) || ((Number) claims.get("exp")).longValue() <= Instant.now().getEpochSecond())
            throw new ZoomError(401, 124, "Access token is expired.");
    }

    // ---- users

    @SuppressWarnings("unchecked")
    Reply users(Call call, List<String> seg) throws ZoomError {
        if (seg.size() == 1) {
            if (call.method.equals("GET"))
                return listUsers(call);
            if (call.method.equals("POST"))
                return Reply.json(201, createUser((Map<String, Object>) call.json()));
            throw new ZoomError(405, 405, "Method not allowed");
        }
        Map<String, Object> user = user(seg.get(1));
        String id = (String) user.get("id");
        Map<String, Object> body = (Map<String, Object>) call.json();
        if (seg.size() == 2) {
            switch (call.method) {
            case "GET":
                return Reply.json(200, view(user));
            case "PATCH":
                for (Map.Entry<String, Object> e : (body == null ? Map.<String, Object>of() : body).entrySet()) {
                    if (!PATCHABLE.contains(e.getKey()))
                        throw new ZoomError(400, 300, "Invalid field: " + e.getKey() + ".");
                    user.put(e.getKey(), e.getKey().equals("type") ? type(e.getValue()) : e.getValue());
                }
                store.put(USERS, id, user);
                return Reply.empty(204);
            case "DELETE":
                return deleteUser(call, user);
            default:
                throw new ZoomError(405, 405, "Method not allowed");
            }
        }
        if (seg.size() == 3 && call.method.equals("PUT")) {
            switch (seg.get(2)) {
            case "status":
                return status(user, body == null ? null : (String) body.get("action"));
            case "password":
                String password = body == null ? null : (String) body.get("password");
                if (password == null || password.length() < 8 || password.length() > 32 || !password.matches(".*[A-Za-z].*")
                        || !password.matches(".*[0-9].*"))
                    throw new ZoomError(400, 300, "Password must be 8 to 32 characters long and contain letters and numbers.");
                store.put(PASSWORDS, id, Map.of("password", password));
                return Reply.empty(204);
            case "email":
                String email = body == null ? null : (String) body.get("email");
                if (email == null || !email.contains("@"))
                    throw new ZoomError(400, 300, "Validation Failed. Invalid field: email.");
                checkEmailFree(email, id);
                user.put("email", email);
                store.put(USERS, id, user);
                return Reply.empty(204);
            default:
            }
        }
        throw new ZoomError(404, 404, "Page not found - Zoom");
    }

    Reply listUsers(Call call) throws ZoomError {
        String status = call.query.getOrDefault("status", "active");
        if (!Set.of("active", "inactive", "pending").contains(status))
            throw new ZoomError(400, 300, "Invalid field: status.");
        int size = number(call.query.get("page_size"), 30);
        if (size < 1 || size > 300)
            throw new ZoomError(400, 300, "Invalid field: page_size.");
        int pageNumber = Math.max(1, number(call.query.get("page_number"), 1));
        List<Map<String, Object>> all = new ArrayList<>();
        for (Map<String, Object> u : store.list(USERS))
            if (status.equals(u.get("status")))
                all.add(view(u));
        int pageCount = (all.size() + size - 1) / size;
        // The page has no next_page_token, which Zoom's user list also returns, so only
        // page_number paging works against this stub.
        Map<String, Object> page = new LinkedHashMap<>();
        page.put("page_count", pageCount);
        page.put("page_number", pageNumber);
        page.put("page_size", size);
        page.put("total_records", all.size());
        int from = Math.min(all.size(), (pageNumber - 1) * size);
        page.put("users", all.subList(from, Math.min(all.size(), from + size)));
        return Reply.json(200, page);
    }

    static int number(String s, int otherwise) throws ZoomError {
        try {
            return s == null || s.isEmpty() ? otherwise : Integer.parseInt(s);
        } catch (NumberFormatException e) {
            throw new ZoomError(400, 300, "Invalid field: " + s + ".");
        }
    }

    /** A user as the API shows it: the stored fields and the ids of the groups it is in. */
    @SuppressWarnings("unchecked")
    Map<String, Object> view(Map<String, Object> user) {
        Map<String, Object> v = new LinkedHashMap<>(user);
        List<String> groupIds = new ArrayList<>();
        for (Map<String, Object> g : store.list(GROUPS))
            if (((List<Object>) g.get("members")).contains(user.get("id")))
                groupIds.add((String) g.get("id"));
        v.put("group_ids", groupIds);
        return v;
    }

    /** A user by id or email. */
    Map<String, Object> user(String idOrEmail) throws ZoomError {
        Map<String, Object> u = store.get(USERS, idOrEmail);
        if (u == null)
            for (Map<String, Object> x : store.list(USERS))
                if (idOrEmail.equalsIgnoreCase(String.valueOf(x.get("email"))))
                    u = x;
        if (u == null)
            throw new ZoomError(404, 1001, "User does not exist: " + idOrEmail + ".");
        return u;
    }

    void checkEmailFree(String email, String exceptId) throws ZoomError {
        for (Map<String, Object> x : store.list(USERS))
            if (email.equalsIgnoreCase(String.valueOf(x.get("email"))) && !x.get("id").equals(exceptId))
                throw new ZoomError(409, 1005, "This user already exists in the account: " + email + ".");
    }

    /** 1 Basic, 2 Licensed, 3 On-prem, given as a number or its text. */
    static long type(Object value) throws ZoomError {
        try {
            long t = Long.parseLong(String.valueOf(value));
            if (t >= 1 && t <= 3)
                return t;
        } catch (NumberFormatException e) {
            // refused below
        }
        throw new ZoomError(400, 300, "Invalid field: type.");
    }

    @SuppressWarnings("unchecked")
    Map<String, Object> createUser(Map<String, Object> body) throws ZoomError {
        String action = body == null ? null : (String) body.get("action");
        if (!Set.of("create", "autoCreate", "custCreate", "ssoCreate").contains(action))
            throw new ZoomError(400, 300, "Invalid field: action.");
        if (action.equals("ssoCreate"))
            throw new ZoomError(400, 3412,
                    "The ssoCreate option is only available for SSO partners that have enabled the pre-provision option.");
        Map<String, Object> info = (Map<String, Object>) body.get("user_info");
        String email = info == null ? null : (String) info.get("email");
        if (email == null || !email.contains("@"))
            throw new ZoomError(400, 300, "Validation Failed. Invalid field: user_info.email.");
        checkEmailFree(email, null);
        Map<String, Object> user = new LinkedHashMap<>();
        String id = "zU" + Store.newId().substring(0, 20);
        user.put("id", id);
        user.put("email", email);
        user.put("first_name", info.getOrDefault("first_name", ""));
        user.put("last_name", info.getOrDefault("last_name", ""));
        user.put("type", type(info.get("type")));
        // "create" invites the user, who stays pending until the invitation is accepted
        user.put("status", action.equals("create") ? "pending" : "active");
        user.put("verified", action.equals("create") ? 0 : 1);
        for (String f : List.of("dept", "timezone", "language", "job_title", "company", "location", "phone_number"))
            if (info.get(f) != null)
                user.put(f, info.get(f));
        user.put("created_at", Instant.now().toString());
        store.put(USERS, id, user);
        if (info.get("password") != null)
            store.put(PASSWORDS, id, Map.of("password", info.get("password")));
        Map<String, Object> reply = new LinkedHashMap<>();
        for (String f : List.of("id", "first_name", "last_name", "email", "type"))
            reply.put(f, user.get(f));
        return reply;
    }

    Reply status(Map<String, Object> user, String action) throws ZoomError {
        if (!"activate".equals(action) && !"deactivate".equals(action))
            throw new ZoomError(400, 300, "Invalid field: action.");
        if ("pending".equals(user.get("status")))
            throw new ZoomError(400, 1001, "User does not exist: " + user.get("email") + ".");
        user.put("status", action.equals("activate") ? "active" : "inactive");
        store.put(USERS, (String) user.get("id"), user);
        return Reply.empty(204);
    }

    /** action=delete (active or inactive users) or disassociate (the default); transfer_email when given. */
    @SuppressWarnings("unchecked")
    Reply deleteUser(Call call, Map<String, Object> user) throws ZoomError {
        String id = (String) user.get("id");
        String action = call.query.getOrDefault("action", "disassociate");
        if (!action.equals("delete") && !action.equals("disassociate"))
            throw new ZoomError(400, 300, "Invalid field: action.");
        String transfer = call.query.get("transfer_email");
        if (transfer != null) {
            if (transfer.equalsIgnoreCase((String) user.get("email")))
                throw new ZoomError(400, 1120,
                        "The transfer-to email address cannot be the same as the unlinked or deleted user's email address.");
            // Only checks that the transfer_email user exists and moves nothing to it; Zoom
            // transfers the user's meetings, webinars and recordings there when transfer_meeting,
            // transfer_webinar or transfer_recording ask for it, and this stub ignores those
            // flags.
            user(transfer);
        }
        store.remove(USERS, id);
        store.remove(PASSWORDS, id);
        for (Map<String, Object> g : store.list(GROUPS))
            if (((List<Object>) g.get("members")).remove(id))
                store.put(GROUPS, (String) g.get("id"), g);
        return Reply.empty(204);
    }

    // ---- groups

    @SuppressWarnings("unchecked")
    Reply groups(Call call, List<String> seg) throws ZoomError {
        if (seg.size() == 1 && call.method.equals("GET")) {
            List<Map<String, Object>> groups = new ArrayList<>();
            for (Map<String, Object> g : store.list(GROUPS))
                groups.add(groupView(g));
            Map<String, Object> reply = new LinkedHashMap<>();
            reply.put("total_records", groups.size());
            reply.put("groups", groups);
            return Reply.json(200, reply);
        }
        if (seg.size() < 2)
            throw new ZoomError(404, 404, "Page not found - Zoom");
        Map<String, Object> group = store.get(GROUPS, seg.get(1));
        if (group == null)
            throw new ZoomError(404, 4130, "Group does not exist: " + seg.get(1) + ".");
        List<Object> members = (List<Object>) group.get("members");
        if (seg.size() == 2 && call.method.equals("GET"))
            return Reply.json(200, groupView(group));
        if (seg.size() == 3 && seg.get(2).equals("members") && call.method.equals("POST")) {
            Map<String, Object> body = (Map<String, Object>) call.json();
            List<String> ids = new ArrayList<>();
            // Any number of members is accepted in one call here, while Zoom takes at most 30
            // members per request.
            for (Object o : (List<Object>) (body == null ? List.of() : body.getOrDefault("members", List.of()))) {
                Map<String, Object> m = (Map<String, Object>) o;
                Map<String, Object> u = user((String) (m.get("id") != null ? m.get("id") : m.get("email")));
                ids.add((String) u.get("id"));
            }
            if (ids.isEmpty())
                throw new ZoomError(400, 300, "Validation Failed. Invalid field: members.");
            for (String uid : ids)
                if (!members.contains(uid))
                    members.add(uid);
            store.put(GROUPS, (String) group.get("id"), group);
            Map<String, Object> reply = new LinkedHashMap<>();
            reply.put("ids", String.join(",", ids));
            reply.put("added_at", Instant.now().toString());
            return Reply.json(201, reply);
        }
        if (seg.size() == 4 && seg.get(2).equals("members") && call.method.equals("DELETE")) {
            String uid = (String) user(seg.get(3)).get("id");
            if (!members.remove(uid))
                throw new ZoomError(400, 4132, "User " + seg.get(3) + " is not a member of the group.");
            store.put(GROUPS, (String) group.get("id"), group);
            return Reply.empty(204);
        }
        throw new ZoomError(404, 404, "Page not found - Zoom");
    }

    @SuppressWarnings("unchecked")
    static Map<String, Object> groupView(Map<String, Object> g) {
        Map<String, Object> v = new LinkedHashMap<>();
        v.put("id", g.get("id"));
        v.put("name", g.get("name"));
        v.put("total_members", ((List<Object>) g.get("members")).size());
        return v;
    }
}
