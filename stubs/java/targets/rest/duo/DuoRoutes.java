// Stand-in for a Duo account's Admin API (the target of DuoConnector, a cloud service not reachable here): the
// routes under /admin/v1 that the connector calls, on the REST stand-in, over users, groups, phones and
// administrators kept in its in-memory Store and seeded from stubs/data/duo. Every call is signed with an
// integration's key and secret (integrations.json); the signature is checked as Duo checks it.
package targets.rest.duo;

import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.Base64;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

import targets.rest.RestStandIn;
import targets.rest.RestStandIn.Call;
import targets.rest.RestStandIn.Reply;
import targets.rest.Store;

/**
 * Answers are Duo's: {stat: OK, response, metadata} or {stat: FAIL, code, message, message_detail}. Lists page
 * by offset and limit (metadata total_objects, next_offset while more follow). Users carry their groups and
 * phones as objects; a user's status is active, bypass or disabled (any case; locked out and pending deletion
 * are only seeded). DELETE of a user removes it at once. An administrator's status is Active or Disabled.
 */
public class DuoRoutes implements RestStandIn.Routes {

    static final String API = "/admin/v1/";
    static final String USERS = "duo/users", GROUPS = "duo/groups", PHONES = "duo/phones", ADMINS = "duo/admins",
            INTEGRATIONS = "duo/integrations", ENROLLMENTS = "duo/enrollments";
    static final Set<String> USER_FIELDS = Set.of("username", "realname", "firstname", "lastname", "email", "notes",
            "status", "alias1", "alias2", "alias3", "alias4");
    static final Set<String> USER_STATUS = Set.of("active", "bypass", "disabled");
    static final Set<String> ADMIN_ROLES = Set.of("Owner", "Administrator", "Application Manager", "User Manager",
            "Help Desk", "Billing", "Read-only");
    static final Set<String> PHONE_TYPES = Set.of("unknown", "mobile", "landline");
    static final Set<String> PHONE_PLATFORMS = Set.of("unknown", "google android", "apple ios", "windows phone",
            "rim blackberry", "java j2me", "palm webos", "symbian os", "windows mobile", "generic smartphone");

    private Store store;

    /** A refusal, answered as Duo's FAIL body. */
    static class DuoError extends Exception {
        private static final long serialVersionUID = 1L;
        final int status;
        final int code;
        final String detail;

        DuoError(int status, int code, String message, String detail) {
            super(message);
            this.status = status;
            this.code = code;
            this.detail = detail;
        }
    }

    static DuoError notFound() {
        return new DuoError(404, 40401, "Resource not found", null);
    }

    static DuoError invalid(String param) {
        return new DuoError(400, 40002, "Invalid request parameters", param);
    }

    @Override
    public void register(RestStandIn server) throws Exception {
        store = server.store();
        Path dir = Store.dataDir().resolve("duo");
        store.load(INTEGRATIONS, dir.resolve("integrations.json"), "ikey");
        store.load(USERS, dir.resolve("users.json"), "user_id");
        store.load(GROUPS, dir.resolve("groups.json"), "group_id");
        store.load(PHONES, dir.resolve("phones.json"), "phone_id");
        store.load(ADMINS, dir.resolve("admins.json"), "admin_id");
        server.route("*", API, this::api);
    }

    Reply api(Call call) {
        try {
            Map<String, String> params = params(call);
            authorize(call, params);
            List<String> seg = call.segments(API);
            switch (seg.isEmpty() ? "" : seg.get(0)) {
            case "users":
                return users(call, seg, params);
            case "groups":
                // Only the list of groups is served here; a group by id, or any change to groups,
                // gives 404 in this stub, unlike Duo, which also serves single groups and lets
                // them be created, changed and deleted.
                if (seg.size() == 1 && call.method.equals("GET"))
                    return page(store.list(GROUPS), params, 100);
                throw notFound();
            case "phones":
                return phones(call, seg, params);
            case "admins":
                return admins(call, seg, params);
            default:
                throw notFound();
            }
        } catch (DuoError e) {
            Map<String, Object> body = new LinkedHashMap<>();
            body.put("stat", "FAIL");
            body.put("code", e.code);
            body.put("message", e.getMessage());
            if (e.detail != null)
                body.put("message_detail", e.detail);
            return Reply.json(e.status, body);
        }
    }

    /** The signed parameters: the query of a GET or DELETE, the form body of a POST. */
    static Map<String, String> params(Call call) {
        String raw = call.method.equals("POST") || call.method.equals("PUT") ? call.body : call.rawQuery();
        Map<String, String> m = new TreeMap<>();
        for (String pair : raw == null || raw.isEmpty() ? new String[0] : raw.split("&")) {
            int eq = pair.indexOf('=');
            m.put(URLDecoder.decode(eq < 0 ? pair : pair.substring(0, eq), StandardCharsets.UTF_8),
                    eq < 0 ? "" : URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8));
        }
        return m;
    }

    /**
     * Authorization: Basic ikey:hex(HMAC-SHA1(skey, date\nMETHOD\nhost\npath\nparams)), with the Date header it
     * covers and the parameters sorted and URL-encoded.
     */
    void authorize(Call call, Map<String, String> params) throws DuoError {
        String[] basic = call.basic();
        if (basic == null)
            throw new DuoError(401, 40101, "Missing request credentials", null);
        Map<String, Object> integration = store.get(INTEGRATIONS, basic[0]);
        if (integration == null)
            throw new DuoError(401, 40102, "Invalid integration key in request credentials", null);
        String date = call.header("Date");
        if (date == null)
            throw new DuoError(401, 40104, "Missing required Date header", null);
        StringBuilder canon = new StringBuilder();
        canon.append(date).append('\n').append(call.method.toUpperCase(Locale.ROOT)).append('\n')
                .append(String.valueOf(call.header("Host")).toLowerCase(Locale.ROOT)).append('\n').append(call.path).append('\n');
        List<String> pairs = new ArrayList<>();
        for (Map.Entry<String, String> e : params.entrySet())
            pairs.add(encode(e.getKey()) + "=" + encode(e.getValue()));
        canon.append(String.join("&", pairs));
        try {
            Mac mac = Mac.getInstance("HmacSHA1");
            mac.init(new SecretKeySpec(((String) integration.get("skey")).getBytes(StandardCharsets.UTF_8), "HmacSHA1"));
            StringBuilder hex = new StringBuilder();
            for (byte b : mac.doFinal(canon.toString().getBytes(StandardCharsets.UTF_8)))
                hex.append(String.format("%02x", b));
            if (!MessageDigest.isEqual(hex.toString().getBytes(StandardCharsets.US_ASCII), basic[1].getBytes(StandardCharsets.US_ASCII)))
                throw new DuoError(401, 40103, "Invalid signature in request credentials", null);
        } catch (DuoError e) {
            throw e;
        } catch (Exception e) {
            throw new DuoError(401, 40103, "Invalid signature in request credentials", null);
        }
    }

    static String encode(String s) {
        try {
            return URLEncoder.encode(s, "UTF-8").replace("+", "%20").replace("*", "%2A").replace("%7E", "~");
        } catch (UnsupportedEncodingException e) {
            throw new IllegalStateException(e);
        }
    }

    static Reply ok(Object response) {
        Map<String, Object> body = new LinkedHashMap<>();
        body.put("stat", "OK");
        body.put("response", response);
        return Reply.json(200, body);
    }

    /** One page of records: offset (default 0) and limit (default and most: max). */
    static Reply page(List<Map<String, Object>> all, Map<String, String> params, int max) throws DuoError {
        int offset = number(params, "offset", 0);
        int limit = Math.min(number(params, "limit", max), max);
        if (offset < 0)
            throw invalid("offset");
        if (limit < 1)
            throw invalid("limit");
        List<Map<String, Object>> page = all.subList(Math.min(offset, all.size()), Math.min(offset + limit, all.size()));
        Map<String, Object> metadata = new LinkedHashMap<>();
        metadata.put("total_objects", all.size());
        if (offset + limit < all.size())
            metadata.put("next_offset", offset + limit);
        if (offset > 0)
            metadata.put("prev_offset", Math.max(0, offset - limit));
        Map<String, Object> body = new LinkedHashMap<>();
        body.put("stat", "OK");
        body.put("response", new ArrayList<>(page));
        body.put("metadata", metadata);
        return Reply.json(200, body);
    }

    static int number(Map<String, String> params, String name, int dflt) throws DuoError {
        String v = params.get(name);
        if (v == null)
            return dflt;
        try {
            return Integer.parseInt(v.trim());
        } catch (NumberFormatException e) {
            throw invalid(name);
        }
    }

    // ---- users

    Reply users(Call call, List<String> seg, Map<String, String> params) throws DuoError {
        if (seg.size() == 1) {
            if (call.method.equals("GET")) {
                List<Map<String, Object>> all = new ArrayList<>();
                for (Map<String, Object> u : store.list(USERS))
                    all.add(view(u));
                return page(all, params, 300);
            }
            if (call.method.equals("POST"))
                return ok(view(createUser(params)));
            throw notFound();
        }
        if (seg.get(1).equals("enroll") && seg.size() == 2 && call.method.equals("POST"))
            return enroll(params);
        Map<String, Object> user = store.get(USERS, seg.get(1));
        if (seg.size() == 2 && call.method.equals("DELETE")) {
            // the API removes a user at once (no Trash), and answers OK when there is none
            store.remove(USERS, seg.get(1));
            return ok("");
        }
        if (user == null)
            throw notFound();
        String id = (String) user.get("user_id");
        if (seg.size() == 2) {
            if (call.method.equals("GET"))
                return ok(view(user));
            if (call.method.equals("POST")) {
                set(user, params);
                store.put(USERS, id, user);
                return ok(view(user));
            }
            throw notFound();
        }
        String table = seg.get(2).equals("groups") ? GROUPS : seg.get(2).equals("phones") ? PHONES : null;
        if (table == null)
            throw notFound();
        String field = table.equals(GROUPS) ? "group_id" : "phone_id";
        List<Object> ids = ids(user.get(seg.get(2)));
        if (seg.size() == 3 && call.method.equals("GET")) {
            List<Map<String, Object>> all = new ArrayList<>();
            for (Object o : ids)
                if (store.get(table, (String) o) != null)
                    all.add(table.equals(GROUPS) ? store.get(table, (String) o) : phoneView(store.get(table, (String) o)));
            return page(all, params, 500);
        }
        if (seg.size() == 3 && call.method.equals("POST")) {
            String other = params.get(field);
            if (other == null || other.isEmpty())
                throw new DuoError(400, 40001, "Missing required request parameters", field);
            if (store.get(table, other) == null)
                throw invalid(field);
            if (!ids.contains(other))
                ids.add(other);
            user.put(seg.get(2), ids);
            store.put(USERS, id, user);
            return ok("");
        }
        if (seg.size() == 4 && call.method.equals("DELETE")) {
            ids.remove(seg.get(3));
            user.put(seg.get(2), ids);
            store.put(USERS, id, user);
            return ok("");
        }
        throw notFound();
    }

    Map<String, Object> createUser(Map<String, String> params) throws DuoError {
        String username = params.get("username");
        if (username == null || username.isEmpty())
            throw new DuoError(400, 40001, "Missing required request parameters", "username");
        if (userByName(username) != null)
            throw new DuoError(400, 40003, "Duplicate resource", "username");
        Map<String, Object> user = new LinkedHashMap<>();
        user.put("user_id", "DU" + Store.newId().substring(0, 18).toUpperCase(Locale.ROOT));
        user.put("username", username);
        user.put("status", "active");
        user.put("created", System.currentTimeMillis() / 1000);
        user.put("last_login", null);
        user.put("is_enrolled", false);
        user.put("groups", new ArrayList<>());
        user.put("phones", new ArrayList<>());
        set(user, params);
        store.put(USERS, (String) user.get("user_id"), user);
        return user;
    }

    /** Sets the user fields among the parameters (others are not the user's and are passed over). */
    void set(Map<String, Object> user, Map<String, String> params) throws DuoError {
        for (Map.Entry<String, String> e : params.entrySet()) {
            if (!USER_FIELDS.contains(e.getKey()))
                continue;
            String value = e.getValue();
            if (e.getKey().equals("status")) {
                value = value.toLowerCase(Locale.ROOT);
                if (!USER_STATUS.contains(value))
                    throw invalid("status");
            }
            if (e.getKey().equals("username")) {
                Map<String, Object> other = userByName(value);
                if (other != null && !other.get("user_id").equals(user.get("user_id")))
                    throw new DuoError(400, 40003, "Duplicate resource", "username");
            }
            user.put(e.getKey(), value);
        }
    }

    /** Sends an enrollment email to a user by name and address (a new user when there is none); the code. */
    Reply enroll(Map<String, String> params) throws DuoError {
        String username = params.get("username"), email = params.get("email");
        if (username == null || username.isEmpty() || email == null || email.isEmpty())
            throw new DuoError(400, 40001, "Missing required request parameters", username == null || username.isEmpty() ? "username" : "email");
        if (userByName(username) == null) {
            Map<String, String> create = new TreeMap<>();
            create.put("username", username);
            create.put("email", email);
            createUser(create);
        }
        // No email is sent in this stub: the enrollment is only recorded under a new code, and
        // that code is returned, unlike Duo, which emails the enrollment to the address.
        String code = Store.newId().substring(0, 16);
        Map<String, Object> enrollment = new LinkedHashMap<>();
        enrollment.put("code", code);
        enrollment.put("username", username);
        enrollment.put("email", email);
        store.put(ENROLLMENTS, code, enrollment);
        return ok(code);
    }

    Map<String, Object> userByName(String username) {
        for (Map<String, Object> u : store.list(USERS))
            if (username.equals(u.get("username")))
                return u;
        return null;
    }

    /** A user as Duo shows it: its groups and phones as objects. */
    Map<String, Object> view(Map<String, Object> user) {
        Map<String, Object> v = new LinkedHashMap<>(user);
        List<Object> groups = new ArrayList<>(), phones = new ArrayList<>();
        for (Object id : ids(user.get("groups")))
            if (store.get(GROUPS, (String) id) != null)
                groups.add(store.get(GROUPS, (String) id));
        for (Object id : ids(user.get("phones")))
            if (store.get(PHONES, (String) id) != null)
                phones.add(phoneView(store.get(PHONES, (String) id)));
        v.put("groups", groups);
        v.put("phones", phones);
        return v;
    }

    @SuppressWarnings("unchecked")
    static List<Object> ids(Object value) {
        return value instanceof List ? new ArrayList<>((List<Object>) value) : new ArrayList<>();
    }

    // ---- phones

    Reply phones(Call call, List<String> seg, Map<String, String> params) throws DuoError {
        if (seg.size() == 1 && call.method.equals("GET")) {
            List<Map<String, Object>> all = new ArrayList<>();
            for (Map<String, Object> p : store.list(PHONES))
                if (params.get("number") == null || params.get("number").equals(p.get("number")))
                    all.add(phoneView(p));
            return page(all, params, 500);
        }
        if (seg.size() == 1 && call.method.equals("POST")) {
            String number = params.get("number");
            if (number != null && !number.isEmpty())
                for (Map<String, Object> p : store.list(PHONES))
                    if (number.equals(p.get("number")))
                        throw new DuoError(400, 40003, "Duplicate resource", "number");
            Map<String, Object> phone = new LinkedHashMap<>();
            phone.put("phone_id", "DP" + Store.newId().substring(0, 18).toUpperCase(Locale.ROOT));
            phone.put("number", number == null ? "" : number);
            phone.put("extension", params.getOrDefault("extension", ""));
            phone.put("name", params.getOrDefault("name", ""));
            phone.put("type", label(params.getOrDefault("type", "unknown"), PHONE_TYPES, "type"));
            phone.put("platform", label(params.getOrDefault("platform", "unknown"), PHONE_PLATFORMS, "platform"));
            phone.put("activated", false);
            store.put(PHONES, (String) phone.get("phone_id"), phone);
            return ok(phoneView(phone));
        }
        // Phones are only listed and created here; a phone by id, or a change or deletion of one,
        // gives 404 in this stub, unlike Duo, which offers those routes.
        throw notFound();
    }

    /** One of the allowed values (any case), written as Duo writes it: each word capitalised. */
    static String label(String value, Set<String> allowed, String param) throws DuoError {
        String v = value.toLowerCase(Locale.ROOT);
        if (!allowed.contains(v))
            throw invalid(param);
        StringBuilder out = new StringBuilder();
        for (String w : v.split(" "))
            out.append(out.length() == 0 ? "" : " ").append(Character.toUpperCase(w.charAt(0))).append(w.substring(1));
        return out.toString().replace("Ios", "iOS");
    }

    /** A phone with the users it is attached to (user_id, username). */
    Map<String, Object> phoneView(Map<String, Object> phone) {
        Map<String, Object> v = new LinkedHashMap<>(phone);
        List<Object> users = new ArrayList<>();
        for (Map<String, Object> u : store.list(USERS))
            if (ids(u.get("phones")).contains(phone.get("phone_id")))
                users.add(Map.of("user_id", u.get("user_id"), "username", u.get("username")));
        v.put("users", users);
        return v;
    }

    // ---- administrators

    Reply admins(Call call, List<String> seg, Map<String, String> params) throws DuoError {
        if (seg.size() == 1) {
            if (call.method.equals("GET")) {
                List<Map<String, Object>> all = new ArrayList<>();
                for (Map<String, Object> a : store.list(ADMINS))
                    all.add(adminView(a));
                return page(all, params, 100);
            }
            if (call.method.equals("POST")) {
                for (String required : new String[] { "email", "name" })
                    if (params.get(required) == null || params.get(required).isEmpty())
                        throw new DuoError(400, 40001, "Missing required request parameters", required);
                Map<String, Object> admin = new LinkedHashMap<>();
                admin.put("admin_id", "DE" + Store.newId().substring(0, 18).toUpperCase(Locale.ROOT));
                admin.put("name", null);
                admin.put("email", null);
                admin.put("phone", null);
                admin.put("role", "Owner");
                admin.put("status", "Active");
                admin.put("created", System.currentTimeMillis() / 1000);
                admin.put("last_login", null);
                setAdmin(admin, params);
                store.put(ADMINS, (String) admin.get("admin_id"), admin);
                return ok(adminView(admin));
            }
            throw notFound();
        }
        Map<String, Object> admin = store.get(ADMINS, seg.get(1));
        if (admin == null || seg.size() > 2)
            throw notFound();
        switch (call.method) {
        case "GET":
            return ok(adminView(admin));
        case "POST":
            setAdmin(admin, params);
            store.put(ADMINS, seg.get(1), admin);
            return ok(adminView(admin));
        case "DELETE":
            store.remove(ADMINS, seg.get(1));
            return ok("");
        default:
            throw notFound();
        }
    }

    /** name, email (a valid one, no other administrator's), phone, role, status (Active, Disabled), password. */
    void setAdmin(Map<String, Object> admin, Map<String, String> params) throws DuoError {
        for (Map.Entry<String, String> e : params.entrySet()) {
            String value = e.getValue();
            switch (e.getKey()) {
            case "email":
                if (!value.matches("[^@\\s]+@[^@\\s]+\\.[^@\\s]+"))
                    throw invalid("email");
                for (Map<String, Object> other : store.list(ADMINS))
                    if (value.equalsIgnoreCase((String) other.get("email")) && !other.get("admin_id").equals(admin.get("admin_id")))
                        throw invalid("email");
                admin.put("email", value);
                break;
            case "role":
                if (!ADMIN_ROLES.contains(value))
                    throw invalid("role");
                admin.put("role", value);
                break;
            case "status":
                if (!value.equalsIgnoreCase("Active") && !value.equalsIgnoreCase("Disabled"))
                    throw invalid("status");
                admin.put("status", value.equalsIgnoreCase("Active") ? "Active" : "Disabled");
                break;
            case "name":
            case "phone":
            case "password":
                admin.put(e.getKey(), value);
                break;
            default:
                break;
            }
        }
    }

    /** An administrator as Duo shows it (the password is never shown). */
    static Map<String, Object> adminView(Map<String, Object> admin) {
        Map<String, Object> v = new LinkedHashMap<>(admin);
        v.remove("password");
        return v;
    }
}
