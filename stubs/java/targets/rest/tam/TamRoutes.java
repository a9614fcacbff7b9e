// Stand-in for an Access Manager policy server and its user registry (they can't run here): the
// users, groups, ACLs, single sign-on resources and credentials that the admin API stand-in
// (com.tivoli.pd.jadmin, .jutil, .jazn) reads and changes, kept in the REST stand-in's store and
// seeded from stubs/data/tam/policy.json.
package targets.rest.tam;

import java.nio.file.Files;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Pattern;

import targets.rest.Json;
import targets.rest.RestStandIn;
import targets.rest.RestStandIn.Call;
import targets.rest.RestStandIn.Reply;
import targets.rest.Store;

/**
 * Each call is POST /pd/&lt;op&gt; with a JSON body; all but login and authenticate carry the session
 * token that login gives (Bearer). A refusal is a non-200 reply with {"messages": [{code, text}]}.
 * A user is a registry entry (dn, cn, sn, password) and the policy server's record of it (id,
 * description, ssoUser, accountValid, passwordValid); deleting a user without its registry entry
 * leaves the entry, which can be imported again. An admin signs on to the domain as a valid user
 * of the admin group.
 */
public class TamRoutes implements RestStandIn.Routes {

    /** Codes that the connector tells apart. */
    public static final int USER_NOT_FOUND = 348132082, GROUP_NOT_FOUND = 348132396, GROUP_EXISTS = 348132088;
    /** The stand-in's own codes. */
    public static final int AUTH_FAILED = 900101, NOT_ADMIN = 900102, NO_SESSION = 900103, NO_DOMAIN = 900104,
            USER_EXISTS = 900201, RGY_EXISTS = 900202, RGY_NOT_FOUND = 900203, PASSWORD_POLICY = 900204,
            ACCOUNT_INVALID = 900205, PASSWORD_INVALID = 900206, BAD_NAME = 900207,
            ACL_NOT_FOUND = 900301, RESOURCE_NOT_FOUND = 900401, CRED_EXISTS = 900402, CRED_NOT_FOUND = 900403;

    static final String REGISTRY = "tam/registry", USERS = "tam/users", GROUPS = "tam/groups", ACLS = "tam/acls",
            RESOURCES = "tam/resources", CREDS = "tam/creds";

    private RestStandIn server;
    private String domain;
    private String adminGroup;
    private int minLength;
    private int minNonAlpha;

    /** Thrown to refuse a call with one message. */
    static class Refusal extends Exception {
        private static final long serialVersionUID = 1L;
        final int http;
        final int code;

        Refusal(int http, int code, String text) {
            super(text);
            this.http = http;
            this.code = code;
        }
    }

    private interface Op {
        Object run(Map<String, Object> body) throws Refusal;
    }

    private final Map<String, Op> ops = new LinkedHashMap<>();

    @Override
    @SuppressWarnings("unchecked")
    public void register(RestStandIn server) throws Exception {
        this.server = server;
        Store store = server.store();
        Map<String, Object> seed = (Map<String, Object>) Json.parse(Files.readString(Store.dataDir().resolve("tam/policy.json")));
        domain = (String) seed.get("domain");
        adminGroup = (String) seed.get("adminGroup");
        Map<String, Object> policy = (Map<String, Object>) seed.get("passwordPolicy");
        minLength = ((Number) policy.get("minLength")).intValue();
        minNonAlpha = ((Number) policy.get("minNonAlpha")).intValue();
        for (Map<String, Object> r : list(seed.get("registry")))
            store.put(REGISTRY, key((String) r.get("dn")), r);
        for (Map<String, Object> u : list(seed.get("users"))) {
            store.put(REGISTRY, key((String) u.get("dn")), entry("user", (String) u.get("dn"), u.get("cn"), u.get("sn"), u.get("password")));
            store.put(USERS, (String) u.get("id"), user((String) u.get("id"), (String) u.get("dn"), u.get("description"),
                    !Boolean.FALSE.equals(u.get("ssoUser")), !Boolean.FALSE.equals(u.get("accountValid")),
                    !Boolean.FALSE.equals(u.get("passwordValid"))));
        }
        for (Map<String, Object> g : list(seed.get("groups"))) {
            store.put(REGISTRY, key((String) g.get("dn")), entry("group", (String) g.get("dn"), g.get("id"), null, null));
            store.put(GROUPS, (String) g.get("id"), g);
        }
        for (Map<String, Object> a : list(seed.get("acls")))
            store.put(ACLS, (String) a.get("id"), a);
        for (Map<String, Object> r : list(seed.get("resources")))
            store.put(RESOURCES, (String) r.get("name"), r);
        for (Map<String, Object> c : list(seed.get("creds")))
            store.put(CREDS, credKey((String) c.get("user"), (String) c.get("type"), (String) c.get("resource")), c);

        ops.put("login", this::login);
        ops.put("authenticate", this::authenticate);
        ops.put("user.list", b -> names(USERS, b));
        ops.put("user.get", b -> showUser(user(b)));
        ops.put("user.create", this::createUser);
        ops.put("user.import", this::importUser);
        ops.put("user.set", this::setUser);
        ops.put("user.delete", this::deleteUser);
        ops.put("group.list", b -> names(GROUPS, b));
        ops.put("group.get", b -> group((String) b.get("id")));
        ops.put("group.create", this::createGroup);
        ops.put("group.set", this::setGroup);
        ops.put("group.members", this::setMembers);
        ops.put("group.delete", this::deleteGroup);
        ops.put("acl.get", this::acl);
        ops.put("acl.setEntry", this::setAclEntry);
        ops.put("acl.removeEntry", this::removeAclEntry);
        ops.put("sso.list", this::creds);
        ops.put("sso.create", this::createCred);
        ops.put("sso.set", this::setCred);
        ops.put("sso.delete", this::deleteCred);
        server.route("POST", "/pd/", this::serve);
    }

    @SuppressWarnings("unchecked")
    private Reply serve(Call call) {
        String name = call.path.substring("/pd/".length());
        try {
            Op op = ops.get(name);
            if (op == null)
                throw new Refusal(404, BAD_NAME, "Unknown operation: " + name);
            if (!name.equals("login") && !name.equals("authenticate") && !server.validToken(call.bearer()))
                throw new Refusal(401, NO_SESSION, "No administration session; sign on first");
            Object body = call.json();
            synchronized (this) {
                Map<String, Object> out = new LinkedHashMap<>();
                out.put("result", op.run(body instanceof Map ? (Map<String, Object>) body : Map.of()));
                return Reply.json(200, out);
            }
        } catch (Refusal r) {
            return Reply.json(r.http, Map.of("messages", List.of(Map.of("code", r.code, "text", r.getMessage()))));
        }
    }

    // ------------------------------------------------------------------ sign-on

    private Object login(Map<String, Object> b) throws Refusal {
        if (!domain.equals(b.get("domain")))
            throw new Refusal(401, NO_DOMAIN, "The domain does not exist: " + b.get("domain"));
        Map<String, Object> user = checkPassword(b);
        if (!memberIds(get(GROUPS, adminGroup)).contains(user.get("id")))
            throw new Refusal(403, NOT_ADMIN, "The user is not authorized to administer the domain: " + user.get("id"));
        return server.issueToken();
    }

    private Object authenticate(Map<String, Object> b) throws Refusal {
        Map<String, Object> user = checkPassword(b);
        return user.get("id");
    }

    /** The user of a sign-on whose password matches and whose account and password are valid. */
    private Map<String, Object> checkPassword(Map<String, Object> b) throws Refusal {
        Map<String, Object> user = b.get("user") == null ? null : get(USERS, (String) b.get("user"));
        Map<String, Object> rgy = user == null ? null : get(REGISTRY, key((String) user.get("dn")));
        if (rgy == null || rgy.get("password") == null || !rgy.get("password").equals(b.get("password")))
            throw new Refusal(401, AUTH_FAILED, "Authentication failed. The user name or password is not valid.");
        if (Boolean.FALSE.equals(user.get("accountValid")))
            throw new Refusal(401, ACCOUNT_INVALID, "The account of " + user.get("id") + " is not valid");
        if (Boolean.FALSE.equals(user.get("passwordValid")))
            throw new Refusal(401, PASSWORD_INVALID, "The password of " + user.get("id") + " has expired");
        return user;
    }

    // ------------------------------------------------------------------ users

    private Map<String, Object> user(Map<String, Object> b) throws Refusal {
        Map<String, Object> u = b.get("id") == null ? null : get(USERS, (String) b.get("id"));
        if (u == null)
            throw new Refusal(404, USER_NOT_FOUND, "The user does not exist: " + b.get("id"));
        return u;
    }

    /** A user as the API shows it: its record, its registry names and the groups that hold it. */
    private Map<String, Object> showUser(Map<String, Object> u) {
        Map<String, Object> out = new LinkedHashMap<>(u);
        Map<String, Object> rgy = get(REGISTRY, key((String) u.get("dn")));
        out.put("cn", rgy == null ? null : rgy.get("cn"));
        out.put("sn", rgy == null ? null : rgy.get("sn"));
        List<String> groups = new ArrayList<>();
        for (Map<String, Object> g : server.store().list(GROUPS))
            if (memberIds(g).contains(u.get("id")))
                groups.add((String) g.get("id"));
        out.put("groups", groups);
        return out;
    }

    private Object createUser(Map<String, Object> b) throws Refusal {
        String id = newId(USERS, b, USER_EXISTS, "The user already exists: ");
        String dn = dn(b);
        if (get(REGISTRY, key(dn)) != null)
            throw new Refusal(409, RGY_EXISTS, "The registry entry already exists: " + dn);
        String password = (String) b.get("password");
        if (password == null || !Boolean.TRUE.equals(b.get("noPolicy")))
            policy(password);
        server.store().put(REGISTRY, key(dn), entry("user", dn, b.get("cn"), b.get("sn"), password));
        return addUser(id, dn, b);
    }

    private Object importUser(Map<String, Object> b) throws Refusal {
        String id = newId(USERS, b, USER_EXISTS, "The user already exists: ");
        String dn = dn(b);
        Map<String, Object> rgy = get(REGISTRY, key(dn));
        if (rgy == null || !"user".equals(rgy.get("kind")))
            throw new Refusal(404, RGY_NOT_FOUND, "The registry has no user entry " + dn);
        for (Map<String, Object> u : server.store().list(USERS))
            if (key(dn).equals(key((String) u.get("dn"))))
                throw new Refusal(409, USER_EXISTS, "The registry entry is already the user " + u.get("id"));
        return addUser(id, dn, b);
    }

    private Object addUser(String id, String dn, Map<String, Object> b) throws Refusal {
        for (String g : strings(b.get("groups")))
            group(g);
        server.store().put(USERS, id, user(id, dn, b.get("description"), Boolean.TRUE.equals(b.get("ssoUser")), true, true));
        for (String g : strings(b.get("groups")))
            changeMembers(g, List.of(id), true);
        return id;
    }

    /** Sets the fields given: description, ssoUser, accountValid, passwordValid, password. */
    private Object setUser(Map<String, Object> b) throws Refusal {
        Map<String, Object> u = user(b);
        for (String f : List.of("description", "ssoUser", "accountValid", "passwordValid"))
            if (b.containsKey(f))
                u.put(f, b.get(f));
        if (b.containsKey("password")) {
            policy((String) b.get("password"));
            Map<String, Object> rgy = get(REGISTRY, key((String) u.get("dn")));
            rgy.put("password", b.get("password"));
            server.store().put(REGISTRY, key((String) u.get("dn")), rgy);
        }
        server.store().put(USERS, (String) u.get("id"), u);
        return null;
    }

    /** Removes the user with its memberships, ACL entries and credentials; the registry entry too if asked. */
    private Object deleteUser(Map<String, Object> b) throws Refusal {
        Map<String, Object> u = user(b);
        String id = (String) u.get("id");
        for (Map<String, Object> g : server.store().list(GROUPS))
            if (memberIds(g).contains(id))
                changeMembers((String) g.get("id"), List.of(id), false);
        dropAclEntries("users", id);
        for (Map<String, Object> c : server.store().list(CREDS))
            if (id.equals(c.get("user")))
                server.store().remove(CREDS, credKey(id, (String) c.get("type"), (String) c.get("resource")));
        server.store().remove(USERS, id);
        if (Boolean.TRUE.equals(b.get("registry")))
            server.store().remove(REGISTRY, key((String) u.get("dn")));
        return null;
    }

    private void policy(String password) throws Refusal {
        int nonAlpha = 0;
        for (char c : (password == null ? "" : password).toCharArray())
            if (!Character.isLetter(c))
                nonAlpha++;
        // Only length and the count of non-letters are checked here, whereas the Access Manager
        // password policy also has rules such as a minimum of letters, a maximum of repeated
        // characters and whether spaces are allowed.
        if (password == null || password.length() < minLength || nonAlpha < minNonAlpha)
            throw new Refusal(400, PASSWORD_POLICY, "The password does not meet the password policy: at least "
                    + minLength + " characters, " + minNonAlpha + " of them not letters");
    }

    // ------------------------------------------------------------------ groups

    private Map<String, Object> group(String id) throws Refusal {
        Map<String, Object> g = id == null ? null : get(GROUPS, id);
        if (g == null)
            throw new Refusal(404, GROUP_NOT_FOUND, "An invalid group identification or DN was specified: " + id);
        return g;
    }

    private Object createGroup(Map<String, Object> b) throws Refusal {
        String id = newId(GROUPS, b, GROUP_EXISTS, "The group name already exists in the registry: ");
        String dn = dn(b);
        if (get(REGISTRY, key(dn)) != null)
            throw new Refusal(409, GROUP_EXISTS, "The group name already exists in the registry: " + dn);
        server.store().put(REGISTRY, key(dn), entry("group", dn, id, null, null));
        Map<String, Object> g = new LinkedHashMap<>();
        g.put("id", id);
        g.put("dn", dn);
        g.put("description", b.get("description"));
        g.put("container", b.get("container"));
        g.put("members", new ArrayList<>());
        server.store().put(GROUPS, id, g);
        return id;
    }

    private Object setGroup(Map<String, Object> b) throws Refusal {
        Map<String, Object> g = group((String) b.get("id"));
        g.put("description", b.get("description"));
        server.store().put(GROUPS, (String) g.get("id"), g);
        return null;
    }

    /** Adds ("add": true) or removes the users named in "users"; each must be a user. */
    private Object setMembers(Map<String, Object> b) throws Refusal {
        List<String> users = new ArrayList<>();
        for (String u : strings(b.get("users")))
            users.add((String) user(Map.of("id", u)).get("id"));
        changeMembers((String) b.get("id"), users, Boolean.TRUE.equals(b.get("add")));
        return null;
    }

    private void changeMembers(String groupId, List<String> users, boolean add) throws Refusal {
        Map<String, Object> g = group(groupId);
        List<String> members = memberIds(g);
        for (String u : users)
            if (add && !members.contains(u))
                members.add(u);
            else if (!add)
                members.remove(u);
        g.put("members", members);
        server.store().put(GROUPS, groupId, g);
    }

    private Object deleteGroup(Map<String, Object> b) throws Refusal {
        Map<String, Object> g = group((String) b.get("id"));
        dropAclEntries("groups", (String) g.get("id"));
        server.store().remove(GROUPS, (String) g.get("id"));
        if (Boolean.TRUE.equals(b.get("registry")))
            server.store().remove(REGISTRY, key((String) g.get("dn")));
        return null;
    }

    // ------------------------------------------------------------------ ACLs

    private Map<String, Object> acl(Map<String, Object> b) throws Refusal {
        Map<String, Object> a = b.get("id") == null ? null : get(ACLS, (String) b.get("id"));
        if (a == null)
            throw new Refusal(404, ACL_NOT_FOUND, "The ACL does not exist: " + b.get("id"));
        // Only user and group entries are kept in an ACL here, whereas an Access Manager ACL can
        // also hold any-other and unauthenticated entries.
        a.putIfAbsent("users", new LinkedHashMap<>());
        a.putIfAbsent("groups", new LinkedHashMap<>());
        return a;
    }

    /** Sets the permissions of a user ("kind": "users") or group ("groups") entry; the user or group must exist. */
    @SuppressWarnings("unchecked")
    private Object setAclEntry(Map<String, Object> b) throws Refusal {
        Map<String, Object> a = acl(b);
        String kind = "groups".equals(b.get("kind")) ? "groups" : "users";
        String entry = (String) b.get("entry");
        if (kind.equals("users"))
            user(Map.of("id", String.valueOf(entry)));
        else
            group(entry);
        ((Map<String, Object>) a.get(kind)).put(entry, b.get("permission"));
        server.store().put(ACLS, (String) a.get("id"), a);
        return null;
    }

    @SuppressWarnings("unchecked")
    private Object removeAclEntry(Map<String, Object> b) throws Refusal {
        Map<String, Object> a = acl(b);
        String kind = "groups".equals(b.get("kind")) ? "groups" : "users";
        if (((Map<String, Object>) a.get(kind)).remove(b.get("entry")) == null)
            throw new Refusal(404, kind.equals("users") ? USER_NOT_FOUND : GROUP_NOT_FOUND,
                    "The ACL " + a.get("id") + " has no entry for " + b.get("entry"));
        server.store().put(ACLS, (String) a.get("id"), a);
        return null;
    }

    @SuppressWarnings("unchecked")
    private void dropAclEntries(String kind, String id) {
        for (Map<String, Object> a : server.store().list(ACLS))
            if (a.get(kind) != null && ((Map<String, Object>) a.get(kind)).remove(id) != null)
                server.store().put(ACLS, (String) a.get("id"), a);
    }

    // ------------------------------------------------------------------ single sign-on credentials

    /** The user's credentials: resource, type and resource user (the passwords stay here). */
    private Object creds(Map<String, Object> b) throws Refusal {
        String id = (String) user(b).get("id");
        List<Object> out = new ArrayList<>();
        for (Map<String, Object> c : server.store().list(CREDS))
            if (id.equals(c.get("user")))
                out.add(Map.of("resource", c.get("resource"), "type", c.get("type"), "resourceUser", c.get("resourceUser")));
        return out;
    }

    private Map<String, Object> cred(Map<String, Object> b, boolean mustExist) throws Refusal {
        String id = (String) user(b).get("id");
        Map<String, Object> r = b.get("resource") == null ? null : get(RESOURCES, (String) b.get("resource"));
        if (r == null || !String.valueOf(r.get("type")).equalsIgnoreCase(String.valueOf(b.get("type"))))
            throw new Refusal(404, RESOURCE_NOT_FOUND, "There is no " + b.get("type") + " named " + b.get("resource"));
        Map<String, Object> c = get(CREDS, credKey(id, (String) r.get("type"), (String) r.get("name")));
        if (mustExist && c == null)
            throw new Refusal(404, CRED_NOT_FOUND, id + " has no credential for " + b.get("resource"));
        if (!mustExist && c != null)
            throw new Refusal(409, CRED_EXISTS, id + " already has a credential for " + b.get("resource"));
        c = new LinkedHashMap<>();
        c.put("user", id);
        c.put("resource", r.get("name"));
        c.put("type", r.get("type"));
        return c;
    }

    private Object createCred(Map<String, Object> b) throws Refusal {
        return putCred(cred(b, false), b);
    }

    private Object setCred(Map<String, Object> b) throws Refusal {
        return putCred(cred(b, true), b);
    }

    private Object putCred(Map<String, Object> c, Map<String, Object> b) {
        c.put("resourceUser", b.get("resourceUser"));
        c.put("password", b.get("password"));
        server.store().put(CREDS, credKey((String) c.get("user"), (String) c.get("type"), (String) c.get("resource")), c);
        return null;
    }

    private Object deleteCred(Map<String, Object> b) throws Refusal {
        Map<String, Object> c = cred(b, true);
        server.store().remove(CREDS, credKey((String) c.get("user"), (String) c.get("type"), (String) c.get("resource")));
        return null;
    }

    // ------------------------------------------------------------------ helpers

    /** The ids of a table that match the pattern ("*" any run of characters), or their DNs with "byDn"; at most "max" (0: all). */
    private Object names(String table, Map<String, Object> b) {
        String pattern = b.get("pattern") == null ? "*" : (String) b.get("pattern");
        Pattern p = Pattern.compile(("\\Q" + pattern + "\\E").replace("*", "\\E.*\\Q"), Pattern.CASE_INSENSITIVE);
        int max = b.get("max") == null ? 0 : ((Number) b.get("max")).intValue();
        boolean byDn = Boolean.TRUE.equals(b.get("byDn"));
        List<String> out = new ArrayList<>();
        for (Map<String, Object> r : server.store().list(table))
            if (p.matcher((String) r.get(byDn ? "dn" : "id")).matches() && (max <= 0 || out.size() < max))
                out.add((String) r.get(byDn ? "dn" : "id"));
        return out;
    }

    private String newId(String table, Map<String, Object> b, int exists, String text) throws Refusal {
        String id = (String) b.get("id");
        if (id == null || id.isEmpty())
            throw new Refusal(400, BAD_NAME, "A name is required");
        if (get(table, id) != null)
            throw new Refusal(409, exists, text + id);
        return id;
    }

    private static String dn(Map<String, Object> b) throws Refusal {
        String dn = (String) b.get("dn");
        if (dn == null || !dn.contains("="))
            throw new Refusal(400, BAD_NAME, "A registry name (DN) is required: " + dn);
        return dn;
    }

    @SuppressWarnings("unchecked")
    private static List<String> memberIds(Map<String, Object> g) {
        return g == null ? new ArrayList<>() : new ArrayList<>((List<String>) g.getOrDefault("members", List.of()));
    }

    private Map<String, Object> get(String table, String id) {
        return server.store().get(table, id);
    }

    /** DNs compare without regard to case or blanks after commas. */
    static String key(String dn) {
        return dn == null ? "" : dn.replaceAll(",\\s+", ",").toLowerCase();
    }

    static String credKey(String user, String type, String resource) {
        return user + "|" + type + "|" + resource;
    }

    private static Map<String, Object> entry(String kind, String dn, Object cn, Object sn, Object password) {
        Map<String, Object> e = new LinkedHashMap<>();
        e.put("dn", dn);
        e.put("kind", kind);
        e.put("cn", cn);
        e.put("sn", sn);
        e.put("password", password);
        return e;
    }

    private static Map<String, Object> user(String id, String dn, Object description, boolean sso, boolean accountValid,
            boolean passwordValid) {
        Map<String, Object> u = new LinkedHashMap<>();
        u.put("id", id);
        u.put("dn", dn);
        u.put("description", description);
        u.put("ssoUser", sso);
        u.put("accountValid", accountValid);
        u.put("passwordValid", passwordValid);
        return u;
    }

    private static List<String> strings(Object o) {
        List<String> out = new ArrayList<>();
        for (Object v : o == null ? List.of() : (List<?>) o)
            out.add(String.valueOf(v));
        return out;
    }

    @SuppressWarnings("unchecked")
    private static List<Map<String, Object>> list(Object o) {
        return o == null ? List.of() : (List<Map<String, Object>>) o;
    }
}
