// Stand-in for Google Workspace's admin APIs (part of the Google stand-in GoogleRoutes, not reachable here):
// the Admin SDK Directory API (users, aliases, groups, members, admin roles and role assignments, domains),
// the Groups Settings API, Gmail's delegates, the older email settings feed for delegation (Atom), the
// Reports API's admin activities and the Data Transfer API, on www.googleapis.com and apps-apis.google.com,
// over the REST stand-in's store (tables google.*, seeded from stubs/data/google).
package targets.rest.google;

import java.io.StringReader;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;
import org.xml.sax.InputSource;

import targets.rest.RestStandIn;
import targets.rest.RestStandIn.Call;
import targets.rest.RestStandIn.Reply;
import targets.rest.Store;
import targets.rest.google.GoogleRoutes.ApiError;

/**
 * Keys in paths: a user by id, primary email or alias; a group likewise; a member by id or email; the
 * customer "my_customer" or its id. Users and groups list with customer or domain, maxResults and
 * pageToken (nextPageToken while more follow); users also with query (terms "field:value", a trailing *
 * matches a prefix), showDeleted and projection (full adds customSchemas). Updates patch: fields left out
 * stay, null clears. A deleted user moves to the deleted users (showDeleted=true). Each change of a user,
 * group, membership or role assignment is logged as an admin activity for the Reports API.
 */
class DirectoryApi {

    static final String T = GoogleRoutes.T;
    static final String DIR = "/admin/directory/v1/";
    static final List<String> USER_FIELDS = List.of("name", "primaryEmail", "password", "hashFunction", "suspended",
            "suspensionReason", "archived", "changePasswordAtNextLogin", "ipWhitelisted", "orgUnitPath",
            "includeInGlobalAddressList", "emails", "phones", "addresses", "organizations", "relations", "externalIds",
            "ims", "customSchemas", "languages", "locations", "keywords", "gender", "websites", "notes",
            "posixAccounts", "sshPublicKeys", "recoveryEmail", "recoveryPhone");
    static final List<String> READ_ONLY = List.of("kind", "id", "etag", "isAdmin", "isDelegatedAdmin", "lastLoginTime",
            "creationTime", "deletionTime", "agreedToTerms", "customerId", "isMailboxSetup", "isEnrolledIn2Sv",
            "isEnforcedIn2Sv", "aliases", "nonEditableAliases", "thumbnailPhotoUrl", "directMembersCount", "adminCreated");
    static final List<String> BOOLEANS = List.of("suspended", "archived", "changePasswordAtNextLogin", "ipWhitelisted",
            "includeInGlobalAddressList", "primary", "sourceIsStructured", "isSystemRole", "isSuperAdminRole");
    static final List<String> GROUP_SETTINGS = List.of("whoCanJoin", "whoCanViewMembership", "whoCanViewGroup",
            "whoCanInvite", "whoCanAdd", "allowExternalMembers", "whoCanPostMessage", "allowWebPosting",
            "primaryLanguage", "maxMessageBytes", "isArchived", "archiveOnly", "messageModerationLevel",
            "spamModerationLevel", "replyTo", "customReplyTo", "includeCustomFooter", "customFooterText",
            "sendMessageDenyNotification", "defaultMessageDenyNotificationText", "showInGroupDirectory",
            "allowGoogleCommunication", "membersCanPostAsTheGroup", "messageDisplayFont", "includeInGlobalAddressList",
            "whoCanLeaveGroup", "whoCanContactOwner", "whoCanModerateMembers", "whoCanModerateContent",
            "whoCanAssistContent", "whoCanDiscoverGroup", "enableCollaborativeInbox", "favoriteRepliesOnTop",
            "customRolesEnabledForSettingsToBeMerged", "defaultSender");

    private final GoogleRoutes g;
    private final Store store;

    DirectoryApi(GoogleRoutes g) {
        this.g = g;
        this.store = g.store;
    }

    void register(RestStandIn server) {
        server.route("*", DIR, call -> g.guarded(call, this::directory));
        server.route("*", "/groups/v1/groups/", call -> g.guarded(call, this::groupSettings));
        server.route("*", "/gmail/v1/users/", call -> g.guarded(call, this::gmailDelegates));
        server.route("*", "/a/feeds/emailsettings/2.0/", call -> g.guarded(call, this::delegationFeed));
        server.route("GET", "/admin/reports/v1/activity/users/all/applications/", call -> g.guarded(call, this::activities));
        server.route("*", "/admin/datatransfer/v1/", call -> g.guarded(call, this::dataTransfer));
    }

    // ---- lookups ----

    static Map<String, Object> findUser(Store store, String key) {
        Map<String, Object> u = store.get(T + "users", key);
        if (u != null)
            return u;
        for (Map<String, Object> r : store.list(T + "users"))
            if (key.equalsIgnoreCase((String) r.get("primaryEmail")) || has(r.get("aliases"), key))
                return r;
        return null;
    }

    Map<String, Object> findGroup(String key) {
        return findGroup(store, key);
    }

    static Map<String, Object> findGroup(Store store, String key) {
        Map<String, Object> gr = store.get(T + "groups", key);
        if (gr != null)
            return gr;
        for (Map<String, Object> r : store.list(T + "groups"))
            if (key.equalsIgnoreCase((String) r.get("email")) || has(r.get("aliases"), key))
                return r;
        return null;
    }

    /** A service account (of Google Cloud) by unique id or email: it may be a group's member. */
    Map<String, Object> findServiceAccount(String key) {
        for (Map<String, Object> sa : store.list(T + "serviceAccounts"))
            if (key.equals(sa.get("uniqueId")) || key.equalsIgnoreCase((String) sa.get("email")))
                return sa;
        return null;
    }

    static boolean has(Object list, String value) {
        if (list instanceof List)
            for (Object o : (List<?>) list)
                if (value.equalsIgnoreCase(String.valueOf(o)))
                    return true;
        return false;
    }

    Map<String, Object> user(String key) throws ApiError {
        Map<String, Object> u = findUser(store, key);
        if (u == null)
            throw new ApiError(404, "Resource Not Found: userKey");
        return u;
    }

    Map<String, Object> group(String key) throws ApiError {
        Map<String, Object> gr = findGroup(key);
        if (gr == null)
            throw new ApiError(404, "Resource Not Found: groupKey");
        return gr;
    }

    /** Whether an address is taken by a user, a group or an alias. */
    boolean taken(String email, String except) {
        Map<String, Object> u = findUser(store, email);
        Map<String, Object> gr = findGroup(email);
        return u != null && !u.get("id").equals(except) || gr != null && !gr.get("id").equals(except);
    }

    void checkDomain(String email) throws ApiError {
        int at = email == null ? -1 : email.indexOf('@');
        if (at < 1)
            throw new ApiError(400, "Invalid Input: email");
        String domain = email.substring(at + 1).toLowerCase();
        for (Map<String, Object> d : store.list(T + "domains")) {
            if (domain.equalsIgnoreCase((String) d.get("domainName")))
                return;
            for (Object a : list(d.get("domainAliases")))
                if (domain.equalsIgnoreCase((String) ((Map<?, ?>) a).get("domainAliasName")))
                    return;
        }
        throw new ApiError(400, "Domain not found.");
    }

    @SuppressWarnings("unchecked")
    static Map<String, Object> castMap(Object o) {
        return o instanceof Map ? (Map<String, Object>) o : Map.of();
    }

    static List<Object> list(Object o) {
        return o instanceof List ? new ArrayList<>((List<?>) o) : new ArrayList<>();
    }

    String customerId() {
        for (Map<String, Object> d : store.list(T + "domains"))
            if (Boolean.TRUE.equals(d.get("isPrimary")) && d.get("customerId") != null)
                return (String) d.get("customerId");
        // When no primary domain carries a customerId, every log entry, new user and customer
        // check here falls back to this one fixed id, whereas each real Google Workspace account
        // has its own customer id.
        return "C00000000";
    }

    void checkCustomer(String customer) throws ApiError {
        if (!customer.equals("my_customer") && !customer.equals(customerId()))
            throw new ApiError(404, "Resource Not Found: customer");
    }

    /** The token's user must be an administrator (a super admin or one with a role assignment). */
    void admin(Call call) throws ApiError {
        String subject = g.subject(call);
        Map<String, Object> u = subject == null ? null : findUser(store, subject);
        if (u != null && !Boolean.TRUE.equals(u.get("suspended"))) {
            if (Boolean.TRUE.equals(u.get("isAdmin")))
                return;
            // Any role assignment at all makes the user an administrator here, whatever privileges
            // the role holds, while the real Directory API checks that the assigned role grants
            // the privilege each call needs.
            for (Map<String, Object> a : store.list(T + "roleAssignments"))
                if (u.get("id").equals(a.get("assignedTo")))
                    return;
        }
        throw new ApiError(403, "Not Authorized to access this resource/api");
    }

    @SuppressWarnings("unchecked")
    static Map<String, Object> body(Call call) throws ApiError {
        Object o = call.json();
        if (o != null && !(o instanceof Map))
            throw new ApiError(400, "Invalid JSON payload received.");
        return o == null ? new LinkedHashMap<>() : (Map<String, Object>) o;
    }

    /** Turns "true"/"false" strings of boolean fields into booleans, at any depth. */
    @SuppressWarnings("unchecked")
    static Object coerce(String field, Object value) {
        if (value instanceof Map) {
            Map<String, Object> m = new LinkedHashMap<>();
            for (Map.Entry<String, Object> e : ((Map<String, Object>) value).entrySet())
                m.put(e.getKey(), coerce(e.getKey(), e.getValue()));
            return m;
        }
        if (value instanceof List) {
            List<Object> l = new ArrayList<>();
            for (Object o : (List<Object>) value)
                l.add(coerce(field, o));
            return l;
        }
        if (value instanceof String && BOOLEANS.contains(field)) {
            if (value.equals("true") || value.equals("false"))
                return Boolean.valueOf((String) value);
        }
        return value;
    }

    // ---- the Directory API ----

    Reply directory(Call call) throws Exception {
        admin(call);
        List<String> p = call.segments(DIR);
        if (!p.isEmpty() && p.get(0).equals("users"))
            return users(call, p);
        if (!p.isEmpty() && p.get(0).equals("groups"))
            return groups(call, p);
        if (p.size() >= 3 && p.get(0).equals("customer")) {
            checkCustomer(p.get(1));
            switch (p.get(2)) {
            case "roles":
                return roles(call, p);
            case "roleassignments":
                return roleAssignments(call, p);
            case "domains":
                return domains(call, p);
            default:
                break;
            }
        }
        throw new ApiError(404, "Not Found");
    }

    Map<String, Object> renderUser(Map<String, Object> u, String projection) {
        Map<String, Object> out = new LinkedHashMap<>();
        out.put("kind", "admin#directory#user");
        out.put("id", u.get("id"));
        out.put("etag", GoogleRoutes.etag(u));
        for (Map.Entry<String, Object> e : u.entrySet())
            if (!List.of("password", "hashFunction", "id").contains(e.getKey()))
                out.put(e.getKey(), e.getValue());
        // The custom projection keeps every custom schema here and customFieldMask is never read,
        // while the real Directory API returns only the schemas named in customFieldMask for that
        // projection.
        if (!"full".equals(projection) && !"custom".equals(projection))
            out.remove("customSchemas");
        return out;
    }

    Reply users(Call call, List<String> p) throws Exception {
        String m = call.method;
        if (p.size() == 1 && m.equals("GET"))
            return listUsers(call);
        if (p.size() == 1 && m.equals("POST"))
            return Reply.json(200, renderUser(insertUser(body(call), g.subject(call)), "full"));
        if (p.size() == 2 && m.equals("GET"))
            return Reply.json(200, renderUser(user(p.get(1)), call.query.get("projection")));
        if (p.size() == 2 && (m.equals("PUT") || m.equals("PATCH")))
            return Reply.json(200, renderUser(updateUser(user(p.get(1)), body(call), g.subject(call)), "full"));
        if (p.size() == 2 && m.equals("DELETE")) {
            deleteUser(user(p.get(1)), g.subject(call));
            return Reply.empty(204);
        }
        if (p.size() >= 3 && p.get(2).equals("aliases"))
            return aliases(call, user(p.get(1)), p);
        // Other user sub-resources and actions, such as makeAdmin, undelete or photos, end in 404
        // here, though the real Directory API offers them.
        throw new ApiError(404, "Not Found");
    }

    Reply listUsers(Call call) throws ApiError {
        Map<String, String> q = call.query;
        String domain = q.get("domain"), customer = q.get("customer");
        if (empty(domain) && empty(customer))
            throw new ApiError(400, "Bad Request");
        if (!empty(customer))
            checkCustomer(customer);
        List<String[]> terms = Query.terms(q.get("query"));
        boolean deleted = "true".equals(q.get("showDeleted"));
        List<Map<String, Object>> users = new ArrayList<>();
        for (Map<String, Object> u : store.list(T + (deleted ? "deletedUsers" : "users")))
            if ((empty(domain) || ((String) u.get("primaryEmail")).toLowerCase().endsWith("@" + domain.toLowerCase()))
                    && Query.matchesUser(u, terms))
                users.add(u);
        String order = q.get("orderBy");
        if (!empty(order)) {
            Comparator<Map<String, Object>> c = Comparator.comparing(u -> sortKey(u, order));
            users.sort("DESCENDING".equalsIgnoreCase(q.get("sortOrder")) ? c.reversed() : c);
        }
        Map<String, Object> reply = new LinkedHashMap<>();
        reply.put("kind", "admin#directory#users");
        List<Object> out = new ArrayList<>();
        for (Map<String, Object> u : GoogleRoutes.page(users, q.get("pageToken"), GoogleRoutes.size(q.get("maxResults"), 100, 500), reply))
            out.add(renderUser(u, q.get("projection")));
        if (!out.isEmpty())
            reply.put("users", out);
        reply.put("etag", "\"" + Integer.toHexString(out.hashCode()) + "\"");
        return Reply.json(200, reply);
    }

    static String sortKey(Map<String, Object> u, String order) {
        Map<?, ?> name = (Map<?, ?>) u.getOrDefault("name", Map.of());
        Object v = order.equals("email") ? u.get("primaryEmail") : name.get(order);
        return v == null ? "" : v.toString().toLowerCase(Locale.ROOT);
    }

    static boolean empty(String s) {
        return s == null || s.isEmpty();
    }

    /** Checks and applies the writable fields of a body to a user record. */
    @SuppressWarnings("unchecked")
    void applyUser(Map<String, Object> u, Map<String, Object> body) throws ApiError {
        for (Map.Entry<String, Object> e : body.entrySet()) {
            String f = e.getKey();
            Object v = coerce(f, e.getValue());
            if (READ_ONLY.contains(f))
                continue;
            if (!USER_FIELDS.contains(f))
                throw new ApiError(400, "Invalid JSON payload received. Unknown name \"" + f + "\" at 'user': Cannot find field.");
            if (v != null && BOOLEANS.contains(f) && !(v instanceof Boolean))
                throw new ApiError(400, "Invalid value for " + f + ": " + v);
            if (f.equals("name") && v instanceof Map) {
                Map<String, Object> name = new LinkedHashMap<>((Map<String, Object>) u.getOrDefault("name", Map.of()));
                name.putAll((Map<String, Object>) v);
                name.values().removeIf(x -> x == null);
                name.put("fullName", (name.getOrDefault("givenName", "") + " " + name.getOrDefault("familyName", "")).trim());
                u.put("name", name);
            } else if (f.equals("customSchemas") && v instanceof Map) {
                Map<String, Object> schemas = new LinkedHashMap<>((Map<String, Object>) u.getOrDefault("customSchemas", Map.of()));
                for (Map.Entry<String, Object> s : ((Map<String, Object>) v).entrySet()) {
                    Map<String, Object> fields = new LinkedHashMap<>((Map<String, Object>) schemas.getOrDefault(s.getKey(), Map.of()));
                    if (s.getValue() instanceof Map)
                        fields.putAll((Map<String, Object>) s.getValue());
                    fields.values().removeIf(x -> x == null);
                    schemas.put(s.getKey(), fields);
                }
                schemas.values().removeIf(x -> ((Map<?, ?>) x).isEmpty());
                u.put("customSchemas", schemas);
            } else if (f.equals("orgUnitPath")) {
                String path = v == null || v.toString().isEmpty() ? "/" : v.toString();
                if (store.get(T + "orgUnits", path) == null)
                    throw new ApiError(400, "Invalid Input: INVALID_OU_ID");
                u.put(f, path);
            } else if (v == null) {
                u.remove(f);
            } else {
                u.put(f, v);
            }
        }
    }

    @SuppressWarnings("unchecked")
    Map<String, Object> insertUser(Map<String, Object> body, String actor) throws ApiError {
        Map<String, Object> name = body.get("name") instanceof Map ? (Map<String, Object>) body.get("name") : Map.of();
        if (empty((String) name.get("givenName")))
            throw new ApiError(400, "Invalid Given/Family Name: GivenName");
        if (empty((String) name.get("familyName")))
            throw new ApiError(400, "Invalid Given/Family Name: FamilyName");
        String email = (String) body.get("primaryEmail");
        if (empty(email))
            throw new ApiError(400, "Invalid Input: primary_user_email");
        checkDomain(email);
        String password = (String) body.get("password");
        if (empty(password) || body.get("hashFunction") == null && password.length() < 8)
            throw new ApiError(400, "Invalid Password");
        if (taken(email, null))
            throw new ApiError(409, "Entity already exists.");
        Map<String, Object> u = new LinkedHashMap<>();
        u.put("id", g.numericId(21));
        u.put("primaryEmail", email);
        u.put("isAdmin", false);
        u.put("isDelegatedAdmin", false);
        u.put("lastLoginTime", "1970-01-01T00:00:00.000Z");
        u.put("creationTime", GoogleRoutes.now());
        u.put("agreedToTerms", false);
        u.put("suspended", false);
        u.put("archived", false);
        u.put("changePasswordAtNextLogin", false);
        u.put("ipWhitelisted", false);
        u.put("customerId", customerId());
        u.put("orgUnitPath", "/");
        u.put("isMailboxSetup", true);
        u.put("isEnrolledIn2Sv", false);
        u.put("isEnforcedIn2Sv", false);
        u.put("includeInGlobalAddressList", true);
        applyUser(u, body);
        List<Object> emails = list(u.get("emails"));
        if (emails.stream().noneMatch(e -> email.equalsIgnoreCase(String.valueOf(((Map<?, ?>) e).get("address")))))
            emails.add(0, new LinkedHashMap<>(Map.of("address", email, "primary", true)));
        u.put("emails", emails);
        store.put(T + "users", (String) u.get("id"), u);
        log(actor, "USER_SETTINGS", "CREATE_USER", "USER_EMAIL", email);
        return u;
    }

    Map<String, Object> updateUser(Map<String, Object> u, Map<String, Object> body, String actor) throws ApiError {
        String oldEmail = (String) u.get("primaryEmail");
        Object wasSuspended = u.get("suspended");
        Map<?, ?> oldName = (Map<?, ?>) u.getOrDefault("name", Map.of());
        String newEmail = (String) body.get("primaryEmail");
        if (!empty(newEmail) && !newEmail.equalsIgnoreCase(oldEmail)) {
            checkDomain(newEmail);
            if (taken(newEmail, (String) u.get("id")))
                throw new ApiError(409, "Entity already exists.");
        }
        applyUser(u, body);
        String email = (String) u.get("primaryEmail");
        if (!email.equalsIgnoreCase(oldEmail)) {
            // the old address stays the user's alias
            List<Object> aliases = list(u.get("aliases"));
            aliases.removeIf(a -> email.equalsIgnoreCase(String.valueOf(a)));
            aliases.add(oldEmail);
            u.put("aliases", aliases);
            List<Object> emails = new ArrayList<>();
            for (Object e : list(u.get("emails"))) {
                Map<String, Object> address = new LinkedHashMap<>(castMap(e));
                if (oldEmail.equalsIgnoreCase(String.valueOf(address.get("address"))))
                    address.put("address", email);
                emails.add(address);
            }
            u.put("emails", emails);
            for (Map<String, Object> m : store.list(T + "members"))
                if (u.get("id").equals(m.get("id"))) {
                    m.put("email", email);
                    store.put(T + "members", m.get("groupId") + "/" + m.get("id"), m);
                }
            log(actor, "USER_SETTINGS", "RENAME_USER", "USER_EMAIL", oldEmail, "NEW_VALUE", email);
        }
        if (!u.get("suspended").equals(wasSuspended)) {
            log(actor, "USER_SETTINGS", Boolean.TRUE.equals(u.get("suspended")) ? "SUSPEND_USER" : "UNSUSPEND_USER", "USER_EMAIL", email);
            for (Map<String, Object> m : store.list(T + "members"))
                if (u.get("id").equals(m.get("id"))) {
                    m.put("status", Boolean.TRUE.equals(u.get("suspended")) ? "SUSPENDED" : "ACTIVE");
                    store.put(T + "members", m.get("groupId") + "/" + m.get("id"), m);
                }
        }
        if (body.containsKey("password"))
            log(actor, "USER_SETTINGS", "CHANGE_PASSWORD", "USER_EMAIL", email);
        Map<?, ?> name = (Map<?, ?>) u.getOrDefault("name", Map.of());
        if (!String.valueOf(name.get("givenName")).equals(String.valueOf(oldName.get("givenName"))))
            log(actor, "USER_SETTINGS", "CHANGE_FIRST_NAME", "USER_EMAIL", email);
        if (!String.valueOf(name.get("familyName")).equals(String.valueOf(oldName.get("familyName"))))
            log(actor, "USER_SETTINGS", "CHANGE_LAST_NAME", "USER_EMAIL", email);
        if (body.containsKey("customSchemas"))
            log(actor, "USER_SETTINGS", "CHANGE_USER_CUSTOM_FIELD", "USER_EMAIL", email);
        if (body.containsKey("orgUnitPath"))
            log(actor, "USER_SETTINGS", "MOVE_USER_TO_ORG_UNIT", "USER_EMAIL", email);
        if (body.containsKey("relations"))
            log(actor, "USER_SETTINGS", "CHANGE_USER_RELATION", "USER_EMAIL", email);
        if (body.containsKey("organizations"))
            log(actor, "USER_SETTINGS", "CHANGE_USER_ORGANIZATION", "USER_EMAIL", email);
        store.put(T + "users", (String) u.get("id"), u);
        return u;
    }

    void deleteUser(Map<String, Object> u, String actor) {
        String id = (String) u.get("id");
        store.remove(T + "users", id);
        for (Map<String, Object> m : store.list(T + "members"))
            if (id.equals(m.get("id")))
                store.remove(T + "members", m.get("groupId") + "/" + id);
        for (Map<String, Object> a : store.list(T + "roleAssignments"))
            if (id.equals(a.get("assignedTo")))
                store.remove(T + "roleAssignments", (String) a.get("roleAssignmentId"));
        for (Map<String, Object> d : store.list(T + "delegates"))
            if (u.get("primaryEmail").equals(d.get("delegator")) || u.get("primaryEmail").equals(d.get("delegateEmail")))
                store.remove(T + "delegates", d.get("delegator") + "/" + d.get("delegateEmail"));
        u.put("deletionTime", GoogleRoutes.now());
        u.remove("aliases");
        store.put(T + "deletedUsers", id, u);
        log(actor, "USER_SETTINGS", "DELETE_USER", "USER_EMAIL", (String) u.get("primaryEmail"));
    }

    Reply aliases(Call call, Map<String, Object> u, List<String> p) throws ApiError {
        List<Object> aliases = list(u.get("aliases"));
        if (p.size() == 3 && call.method.equals("GET")) {
            List<Object> out = new ArrayList<>();
            for (Object a : aliases)
                out.add(alias(u, (String) a));
            Map<String, Object> reply = new LinkedHashMap<>();
            reply.put("kind", "admin#directory#aliases");
            reply.put("aliases", out);
            return Reply.json(200, reply);
        }
        if (p.size() == 3 && call.method.equals("POST")) {
            String alias = (String) body(call).get("alias");
            checkDomain(alias);
            if (taken(alias, null))
                throw new ApiError(409, "Entity already exists.");
            aliases.add(alias);
            u.put("aliases", aliases);
            store.put(T + "users", (String) u.get("id"), u);
            log(g.subject(call), "USER_SETTINGS", "ADD_NICKNAME", "USER_EMAIL", (String) u.get("primaryEmail"));
            return Reply.json(200, alias(u, alias));
        }
        if (p.size() == 4 && call.method.equals("DELETE")) {
            if (!aliases.removeIf(a -> p.get(3).equalsIgnoreCase(String.valueOf(a))))
                throw new ApiError(404, "Resource Not Found: aliasKey");
            u.put("aliases", aliases);
            if (aliases.isEmpty())
                u.remove("aliases");
            store.put(T + "users", (String) u.get("id"), u);
            log(g.subject(call), "USER_SETTINGS", "REMOVE_NICKNAME", "USER_EMAIL", (String) u.get("primaryEmail"));
            return Reply.empty(204);
        }
        throw new ApiError(404, "Not Found");
    }

    static Map<String, Object> alias(Map<String, Object> owner, String alias) {
        Map<String, Object> a = new LinkedHashMap<>();
        a.put("kind", "admin#directory#alias");
        a.put("id", owner.get("id"));
        a.put("etag", GoogleRoutes.etag(Map.of("alias", alias)));
        a.put("primaryEmail", owner.containsKey("primaryEmail") ? owner.get("primaryEmail") : owner.get("email"));
        a.put("alias", alias);
        return a;
    }

    // ---- groups and members ----

    Map<String, Object> renderGroup(Map<String, Object> gr) {
        Map<String, Object> out = new LinkedHashMap<>();
        out.put("kind", "admin#directory#group");
        out.put("id", gr.get("id"));
        out.put("etag", GoogleRoutes.etag(gr));
        for (Map.Entry<String, Object> e : gr.entrySet())
            if (!e.getKey().equals("id") && !e.getKey().equals("settings"))
                out.put(e.getKey(), e.getValue());
        out.put("directMembersCount", String.valueOf(members(gr).size()));
        return out;
    }

    List<Map<String, Object>> members(Map<String, Object> gr) {
        List<Map<String, Object>> out = new ArrayList<>();
        for (Map<String, Object> m : store.list(T + "members"))
            if (gr.get("id").equals(m.get("groupId")))
                out.add(m);
        return out;
    }

    Reply groups(Call call, List<String> p) throws Exception {
        String m = call.method;
        String actor = g.subject(call);
        if (p.size() == 1 && m.equals("GET"))
            return listGroups(call);
        if (p.size() == 1 && m.equals("POST"))
            return Reply.json(200, renderGroup(insertGroup(body(call), actor)));
        if (p.size() == 2 && m.equals("GET"))
            return Reply.json(200, renderGroup(group(p.get(1))));
        if (p.size() == 2 && (m.equals("PUT") || m.equals("PATCH")))
            return Reply.json(200, renderGroup(updateGroup(group(p.get(1)), body(call), actor)));
        if (p.size() == 2 && m.equals("DELETE")) {
            Map<String, Object> gr = group(p.get(1));
            store.remove(T + "groups", (String) gr.get("id"));
            for (Map<String, Object> x : store.list(T + "members"))
                if (gr.get("id").equals(x.get("groupId")) || gr.get("id").equals(x.get("id")))
                    store.remove(T + "members", x.get("groupId") + "/" + x.get("id"));
            log(actor, "GROUP_SETTINGS", "DELETE_GROUP", "GROUP_EMAIL", (String) gr.get("email"));
            return Reply.empty(204);
        }
        if (p.size() >= 3 && p.get(2).equals("members"))
            return memberCall(call, group(p.get(1)), p);
        throw new ApiError(404, "Not Found");
    }

    Reply listGroups(Call call) throws ApiError {
        Map<String, String> q = call.query;
        String domain = q.get("domain"), customer = q.get("customer"), userKey = q.get("userKey");
        if (empty(domain) && empty(customer) && empty(userKey))
            throw new ApiError(400, "Bad Request");
        if (!empty(customer))
            checkCustomer(customer);
        String memberId = null;
        if (!empty(userKey)) {
            Map<String, Object> who = findUser(store, userKey);
            if (who == null)
                who = findGroup(userKey);
            Map<String, Object> robot = who == null ? findServiceAccount(userKey) : null;
            if (who == null && robot == null)
                throw new ApiError(404, "Resource Not Found: userKey");
            memberId = (String) (who != null ? who.get("id") : robot.get("uniqueId"));
        }
        List<Map<String, Object>> groups = new ArrayList<>();
        for (Map<String, Object> gr : store.list(T + "groups")) {
            if (!empty(domain) && !((String) gr.get("email")).toLowerCase().endsWith("@" + domain.toLowerCase()))
                continue;
            if (memberId != null && store.get(T + "members", gr.get("id") + "/" + memberId) == null)
                continue;
            groups.add(gr);
        }
        Map<String, Object> reply = new LinkedHashMap<>();
        reply.put("kind", "admin#directory#groups");
        List<Object> out = new ArrayList<>();
        for (Map<String, Object> gr : GoogleRoutes.page(groups, q.get("pageToken"), GoogleRoutes.size(q.get("maxResults"), 200, 200), reply))
            out.add(renderGroup(gr));
        if (!out.isEmpty())
            reply.put("groups", out);
        reply.put("etag", "\"" + Integer.toHexString(out.hashCode()) + "\"");
        return Reply.json(200, reply);
    }

    Map<String, Object> insertGroup(Map<String, Object> body, String actor) throws ApiError {
        String email = (String) body.get("email");
        if (empty(email))
            throw new ApiError(400, "Missing required field: email");
        checkDomain(email);
        if (taken(email, null))
            throw new ApiError(409, "Entity already exists.");
        Map<String, Object> gr = new LinkedHashMap<>();
        gr.put("id", g.numericId(15) + "abcdef".charAt(email.length() % 6));
        gr.put("email", email);
        gr.put("name", empty((String) body.get("name")) ? email.substring(0, email.indexOf('@')) : body.get("name"));
        gr.put("description", body.getOrDefault("description", ""));
        gr.put("adminCreated", true);
        for (String f : body.keySet())
            if (!List.of("email", "name", "description").contains(f) && !READ_ONLY.contains(f))
                throw new ApiError(400, "Invalid JSON payload received. Unknown name \"" + f + "\" at 'group': Cannot find field.");
        store.put(T + "groups", (String) gr.get("id"), gr);
        log(actor, "GROUP_SETTINGS", "CREATE_GROUP", "GROUP_EMAIL", email);
        return gr;
    }

    Map<String, Object> updateGroup(Map<String, Object> gr, Map<String, Object> body, String actor) throws ApiError {
        String old = (String) gr.get("email");
        for (Map.Entry<String, Object> e : body.entrySet()) {
            String f = e.getKey();
            if (READ_ONLY.contains(f))
                continue;
            if (!List.of("email", "name", "description").contains(f))
                throw new ApiError(400, "Invalid JSON payload received. Unknown name \"" + f + "\" at 'group': Cannot find field.");
            if (f.equals("email") && !String.valueOf(e.getValue()).equalsIgnoreCase(old)) {
                String email = String.valueOf(e.getValue());
                checkDomain(email);
                if (taken(email, (String) gr.get("id")))
                    throw new ApiError(409, "Entity already exists.");
                List<Object> aliases = list(gr.get("aliases"));
                aliases.removeIf(a -> email.equalsIgnoreCase(String.valueOf(a)));
                aliases.add(old);
                gr.put("aliases", aliases);
                gr.put("email", email);
                log(actor, "GROUP_SETTINGS", "CHANGE_GROUP_EMAIL", "GROUP_EMAIL", old, "NEW_VALUE", email);
            } else if (!f.equals("email")) {
                gr.put(f, e.getValue() == null ? "" : e.getValue());
                log(actor, "GROUP_SETTINGS", f.equals("name") ? "CHANGE_GROUP_NAME" : "CHANGE_GROUP_DESCRIPTION",
                        "GROUP_EMAIL", (String) gr.get("email"));
            }
        }
        store.put(T + "groups", (String) gr.get("id"), gr);
        return gr;
    }

    Map<String, Object> renderMember(Map<String, Object> m) {
        Map<String, Object> out = new LinkedHashMap<>();
        out.put("kind", "admin#directory#member");
        out.put("etag", GoogleRoutes.etag(m));
        for (Map.Entry<String, Object> e : m.entrySet())
            if (!e.getKey().equals("groupId"))
                out.put(e.getKey(), e.getValue());
        return out;
    }

    Map<String, Object> member(Map<String, Object> gr, String key) throws ApiError {
        for (Map<String, Object> m : members(gr))
            if (key.equals(m.get("id")) || key.equalsIgnoreCase((String) m.get("email")))
                return m;
        Map<String, Object> u = findUser(store, key);
        Map<String, Object> m = u == null ? null : store.get(T + "members", gr.get("id") + "/" + u.get("id"));
        if (m == null)
            throw new ApiError(404, "Resource Not Found: memberKey");
        return m;
    }

    Reply memberCall(Call call, Map<String, Object> gr, List<String> p) throws ApiError {
        String m = call.method;
        String actor = g.subject(call);
        if (p.size() == 3 && m.equals("GET")) {
            Map<String, String> q = call.query;
            List<Map<String, Object>> members = members(gr);
            if (!empty(q.get("roles")))
                members.removeIf(x -> !List.of(q.get("roles").split(",")).contains(x.get("role")));
            Map<String, Object> reply = new LinkedHashMap<>();
            reply.put("kind", "admin#directory#members");
            List<Object> out = new ArrayList<>();
            for (Map<String, Object> x : GoogleRoutes.page(members, q.get("pageToken"), GoogleRoutes.size(q.get("maxResults"), 200, 200), reply))
                out.add(renderMember(x));
            if (!out.isEmpty())
                reply.put("members", out);
            reply.put("etag", "\"" + Integer.toHexString(out.hashCode()) + "\"");
            return Reply.json(200, reply);
        }
        if (p.size() == 3 && m.equals("POST")) {
            Map<String, Object> body = body(call);
            String key = body.get("id") != null ? (String) body.get("id") : (String) body.get("email");
            if (empty(key))
                throw new ApiError(400, "Missing required field: memberKey");
            String role = body.get("role") == null ? "MEMBER" : body.get("role").toString();
            checkRole(role);
            Map<String, Object> x = new LinkedHashMap<>();
            Map<String, Object> u = findUser(store, key);
            Map<String, Object> sub = u == null ? findGroup(key) : null;
            Map<String, Object> robot = u == null && sub == null ? findServiceAccount(key) : null;
            if (robot != null) {
                x.put("id", robot.get("uniqueId"));
                x.put("email", robot.get("email"));
                x.put("role", role);
                x.put("type", "USER");
                x.put("status", Boolean.TRUE.equals(robot.get("disabled")) ? "SUSPENDED" : "ACTIVE");
            } else if (u != null) {
                x.put("id", u.get("id"));
                x.put("email", u.get("primaryEmail"));
                x.put("role", role);
                x.put("type", "USER");
                x.put("status", Boolean.TRUE.equals(u.get("suspended")) ? "SUSPENDED" : "ACTIVE");
            } else if (sub != null) {
                if (sub.get("id").equals(gr.get("id")))
                    throw new ApiError(400, "Invalid Input: memberKey");
                x.put("id", sub.get("id"));
                x.put("email", sub.get("email"));
                x.put("role", role);
                x.put("type", "GROUP");
                x.put("status", "ACTIVE");
            } else {
                throw new ApiError(404, "Resource Not Found: memberKey");
            }
            x.put("groupId", gr.get("id"));
            if (store.get(T + "members", gr.get("id") + "/" + x.get("id")) != null)
                throw new ApiError(409, "Member already exists.");
            store.put(T + "members", gr.get("id") + "/" + x.get("id"), x);
            log(actor, "GROUP_SETTINGS", "ADD_GROUP_MEMBER", "USER_EMAIL", (String) x.get("email"), "GROUP_EMAIL", (String) gr.get("email"));
            return Reply.json(200, renderMember(x));
        }
        if (p.size() == 4) {
            Map<String, Object> x = member(gr, p.get(3));
            String key = gr.get("id") + "/" + x.get("id");
            if (m.equals("GET"))
                return Reply.json(200, renderMember(x));
            if (m.equals("PUT") || m.equals("PATCH")) {
                Object role = body(call).get("role");
                if (role != null) {
                    checkRole(role.toString());
                    x.put("role", role.toString());
                }
                store.put(T + "members", key, x);
                log(actor, "GROUP_SETTINGS", "UPDATE_GROUP_MEMBER", "USER_EMAIL", (String) x.get("email"), "GROUP_EMAIL", (String) gr.get("email"));
                return Reply.json(200, renderMember(x));
            }
            if (m.equals("DELETE")) {
                store.remove(T + "members", key);
                log(actor, "GROUP_SETTINGS", "REMOVE_GROUP_MEMBER", "USER_EMAIL", (String) x.get("email"), "GROUP_EMAIL", (String) gr.get("email"));
                return Reply.empty(204);
            }
        }
        throw new ApiError(404, "Not Found");
    }

    static void checkRole(String role) throws ApiError {
        if (!List.of("MEMBER", "MANAGER", "OWNER").contains(role))
            throw new ApiError(400, "Invalid Input: role");
    }

    // ---- admin roles, role assignments, domains ----

    Reply roles(Call call, List<String> p) throws ApiError {
        String m = call.method;
        if (p.size() == 3 && m.equals("GET")) {
            Map<String, Object> reply = new LinkedHashMap<>();
            reply.put("kind", "admin#directory#roles");
            List<Object> out = new ArrayList<>();
            for (Map<String, Object> r : GoogleRoutes.page(store.list(T + "roles"), call.query.get("pageToken"),
                    GoogleRoutes.size(call.query.get("maxResults"), 100, 100), reply))
                out.add(renderRole(r));
            reply.put("items", out);
            reply.put("etag", "\"" + Integer.toHexString(out.hashCode()) + "\"");
            return Reply.json(200, reply);
        }
        if (p.size() == 3 && m.equals("POST")) {
            Map<String, Object> body = body(call);
            if (empty((String) body.get("roleName")))
                throw new ApiError(400, "Invalid Input: roleName");
            for (Map<String, Object> r : store.list(T + "roles"))
                if (body.get("roleName").equals(r.get("roleName")))
                    throw new ApiError(409, "Entity already exists.");
            Map<String, Object> r = new LinkedHashMap<>();
            r.put("roleId", g.numericId(17));
            r.put("roleName", body.get("roleName"));
            r.put("roleDescription", body.getOrDefault("roleDescription", ""));
            r.put("rolePrivileges", privileges(body.get("rolePrivileges")));
            store.put(T + "roles", (String) r.get("roleId"), r);
            return Reply.json(200, renderRole(r));
        }
        if (p.size() == 4) {
            Map<String, Object> r = store.get(T + "roles", p.get(3));
            if (r == null)
                throw new ApiError(404, "Resource Not Found: roleId");
            if (m.equals("GET"))
                return Reply.json(200, renderRole(r));
            if (Boolean.TRUE.equals(r.get("isSystemRole")) && !m.equals("GET"))
                throw new ApiError(400, "Cannot modify or delete a system role.");
            if (m.equals("PUT") || m.equals("PATCH")) {
                Map<String, Object> body = body(call);
                if (body.containsKey("roleName"))
                    r.put("roleName", body.get("roleName"));
                if (body.containsKey("roleDescription"))
                    r.put("roleDescription", body.get("roleDescription"));
                if (body.containsKey("rolePrivileges"))
                    r.put("rolePrivileges", privileges(body.get("rolePrivileges")));
                store.put(T + "roles", (String) r.get("roleId"), r);
                return Reply.json(200, renderRole(r));
            }
            if (m.equals("DELETE")) {
                for (Map<String, Object> a : store.list(T + "roleAssignments"))
                    if (r.get("roleId").equals(a.get("roleId")))
                        throw new ApiError(400, "Cannot delete a role that is assigned to users.");
                store.remove(T + "roles", (String) r.get("roleId"));
                return Reply.empty(204);
            }
        }
        throw new ApiError(404, "Not Found");
    }

    /** Role privileges: each needs privilegeName and serviceId. */
    static List<Object> privileges(Object value) throws ApiError {
        List<Object> out = new ArrayList<>();
        for (Object o : list(value)) {
            if (!(o instanceof Map) || ((Map<?, ?>) o).get("privilegeName") == null || ((Map<?, ?>) o).get("serviceId") == null)
                throw new ApiError(400, "Invalid Input: rolePrivileges");
            out.add(o);
        }
        return out;
    }

    static Map<String, Object> renderRole(Map<String, Object> r) {
        Map<String, Object> out = new LinkedHashMap<>();
        out.put("kind", "admin#directory#role");
        out.put("etag", GoogleRoutes.etag(r));
        out.putAll(r);
        return out;
    }

    Reply roleAssignments(Call call, List<String> p) throws ApiError {
        String m = call.method;
        if (p.size() == 3 && m.equals("GET")) {
            Map<String, String> q = call.query;
            String userId = null;
            if (!empty(q.get("userKey")))
                userId = (String) user(q.get("userKey")).get("id");
            List<Map<String, Object>> items = new ArrayList<>();
            for (Map<String, Object> a : store.list(T + "roleAssignments"))
                if ((userId == null || userId.equals(a.get("assignedTo"))) && (empty(q.get("roleId")) || q.get("roleId").equals(a.get("roleId"))))
                    items.add(a);
            Map<String, Object> reply = new LinkedHashMap<>();
            reply.put("kind", "admin#directory#roleAssignments");
            List<Object> out = new ArrayList<>();
            for (Map<String, Object> a : GoogleRoutes.page(items, q.get("pageToken"), GoogleRoutes.size(q.get("maxResults"), 100, 200), reply))
                out.add(renderAssignment(a));
            reply.put("items", out);
            reply.put("etag", "\"" + Integer.toHexString(out.hashCode()) + "\"");
            return Reply.json(200, reply);
        }
        if (p.size() == 3 && m.equals("POST")) {
            Map<String, Object> body = body(call);
            // Only users can be assignees here: assignedTo must resolve to a user or the call
            // fails with 404, and assigneeType is always user, whereas the real Directory API also
            // lets a role be assigned to a group.
            Map<String, Object> u = user(String.valueOf(body.get("assignedTo")));
            Map<String, Object> r = store.get(T + "roles", String.valueOf(body.get("roleId")));
            if (r == null)
                throw new ApiError(404, "Resource Not Found: roleId");
            String scope = body.get("scopeType") == null ? "CUSTOMER" : body.get("scopeType").toString();
            if (!scope.equals("CUSTOMER") && !scope.equals("ORG_UNIT"))
                throw new ApiError(400, "Invalid Input: scopeType");
            for (Map<String, Object> a : store.list(T + "roleAssignments"))
                if (a.get("assignedTo").equals(u.get("id")) && a.get("roleId").equals(r.get("roleId")) && scope.equals(a.get("scopeType")))
                    throw new ApiError(409, "Role assignment already exists for the role");
            Map<String, Object> a = new LinkedHashMap<>();
            a.put("roleAssignmentId", g.numericId(17));
            a.put("roleId", r.get("roleId"));
            a.put("assignedTo", u.get("id"));
            a.put("assigneeType", "user");
            a.put("scopeType", scope);
            if (body.get("orgUnitId") != null)
                a.put("orgUnitId", body.get("orgUnitId"));
            store.put(T + "roleAssignments", (String) a.get("roleAssignmentId"), a);
            log(g.subject(call), "DELEGATED_ADMIN_SETTINGS", "ASSIGN_ROLE", "USER_EMAIL", (String) u.get("primaryEmail"),
                    "ROLE_NAME", (String) r.get("roleName"));
            return Reply.json(200, renderAssignment(a));
        }
        if (p.size() == 4) {
            Map<String, Object> a = store.get(T + "roleAssignments", p.get(3));
            if (a == null)
                throw new ApiError(404, "Resource Not Found: roleAssignmentId");
            if (m.equals("GET"))
                return Reply.json(200, renderAssignment(a));
            if (m.equals("DELETE")) {
                store.remove(T + "roleAssignments", p.get(3));
                Map<String, Object> u = store.get(T + "users", (String) a.get("assignedTo"));
                Map<String, Object> r = store.get(T + "roles", (String) a.get("roleId"));
                log(g.subject(call), "DELEGATED_ADMIN_SETTINGS", "UNASSIGN_ROLE", "USER_EMAIL",
                        u == null ? "" : (String) u.get("primaryEmail"), "ROLE_NAME", r == null ? "" : (String) r.get("roleName"));
                return Reply.empty(204);
            }
        }
        throw new ApiError(404, "Not Found");
    }

    static Map<String, Object> renderAssignment(Map<String, Object> a) {
        Map<String, Object> out = new LinkedHashMap<>();
        out.put("kind", "admin#directory#roleAssignment");
        out.put("etag", GoogleRoutes.etag(a));
        out.putAll(a);
        return out;
    }

    Reply domains(Call call, List<String> p) throws ApiError {
        String m = call.method;
        if (p.size() == 3 && m.equals("GET")) {
            List<Object> out = new ArrayList<>();
            for (Map<String, Object> d : store.list(T + "domains"))
                out.add(renderDomain(d));
            Map<String, Object> reply = new LinkedHashMap<>();
            reply.put("kind", "admin#directory#domains");
            reply.put("etag", "\"" + Integer.toHexString(out.hashCode()) + "\"");
            reply.put("domains", out);
            return Reply.json(200, reply);
        }
        if (p.size() == 3 && m.equals("POST")) {
            Map<String, Object> body = body(call);
            String name = (String) body.get("domainName");
            if (empty(name) || !name.matches("[A-Za-z0-9-]+(\\.[A-Za-z0-9-]+)+"))
                throw new ApiError(400, "Invalid Input: domainName");
            if (store.get(T + "domains", name.toLowerCase()) != null)
                throw new ApiError(409, "Entity already exists.");
            Map<String, Object> d = new LinkedHashMap<>();
            d.put("domainName", name.toLowerCase());
            d.put("isPrimary", false);
            d.put("verified", false);
            d.put("creationTime", System.currentTimeMillis());
            List<Object> aliases = new ArrayList<>();
            for (Object a : list(body.get("domainAliases"))) {
                Map<String, Object> alias = new LinkedHashMap<>();
                alias.put("domainAliasName", ((Map<?, ?>) a).get("domainAliasName"));
                alias.put("parentDomainName", name.toLowerCase());
                alias.put("verified", false);
                alias.put("creationTime", System.currentTimeMillis());
                aliases.add(alias);
            }
            if (!aliases.isEmpty())
                d.put("domainAliases", aliases);
            store.put(T + "domains", name.toLowerCase(), d);
            return Reply.json(200, renderDomain(d));
        }
        if (p.size() == 4) {
            Map<String, Object> d = store.get(T + "domains", p.get(3).toLowerCase());
            if (d == null)
                throw new ApiError(404, "Domain not found.");
            if (m.equals("GET"))
                return Reply.json(200, renderDomain(d));
            if (m.equals("DELETE")) {
                if (Boolean.TRUE.equals(d.get("isPrimary")))
                    throw new ApiError(400, "Cannot delete primary domain");
                for (Map<String, Object> u : store.list(T + "users"))
                    if (((String) u.get("primaryEmail")).toLowerCase().endsWith("@" + d.get("domainName")))
                        throw new ApiError(400, "Domain is in use by users.");
                store.remove(T + "domains", (String) d.get("domainName"));
                return Reply.empty(204);
            }
        }
        throw new ApiError(404, "Not Found");
    }

    static Map<String, Object> renderDomain(Map<String, Object> d) {
        Map<String, Object> out = new LinkedHashMap<>();
        out.put("kind", "admin#directory#domain");
        out.put("etag", GoogleRoutes.etag(d));
        for (Map.Entry<String, Object> e : d.entrySet())
            if (!e.getKey().equals("customerId"))
                out.put(e.getKey(), e.getValue());
        return out;
    }

    // ---- Groups Settings API ----

    Reply groupSettings(Call call) throws ApiError {
        admin(call);
        List<String> p = call.segments("/groups/v1/groups/");
        if (p.size() != 1)
            throw new ApiError(404, "Not Found");
        Map<String, Object> gr = group(p.get(0));
        @SuppressWarnings("unchecked")
        Map<String, Object> settings = gr.get("settings") instanceof Map ? (Map<String, Object>) gr.get("settings") : new LinkedHashMap<>();
        if (call.method.equals("PUT") || call.method.equals("PATCH")) {
            Map<String, Object> body = body(call);
            Map<String, Object> direct = new LinkedHashMap<>();
            for (Map.Entry<String, Object> e : body.entrySet()) {
                String f = e.getKey();
                if (f.equals("name") || f.equals("description"))
                    direct.put(f, e.getValue());
                else if (GROUP_SETTINGS.contains(f))
                    settings.put(f, e.getValue() == null ? null : String.valueOf(e.getValue()));
                else if (!List.of("kind", "email").contains(f))
                    throw new ApiError(400, "Invalid JSON payload received. Unknown name \"" + f + "\": Cannot find field.");
            }
            settings.values().removeIf(v -> v == null);
            gr.put("settings", settings);
            store.put(T + "groups", (String) gr.get("id"), gr);
            if (!direct.isEmpty())
                gr = updateGroup(gr, direct, g.subject(call));
            log(g.subject(call), "GROUP_SETTINGS", "CHANGE_GROUP_SETTING", "GROUP_EMAIL", (String) gr.get("email"));
        } else if (!call.method.equals("GET")) {
            throw new ApiError(404, "Not Found");
        }
        Map<String, Object> out = new LinkedHashMap<>();
        out.put("kind", "groupsSettings#groups");
        out.put("email", gr.get("email"));
        out.put("name", gr.get("name"));
        out.put("description", gr.get("description"));
        // Only these thirteen defaults plus settings that were set through this route are
        // returned, so a GET shows fewer fields than the real Groups Settings API, which returns
        // every setting of the group.
        Map<String, Object> defaults = new LinkedHashMap<>();
        defaults.put("whoCanJoin", "CAN_REQUEST_TO_JOIN");
        defaults.put("whoCanViewMembership", "ALL_MEMBERS_CAN_VIEW");
        defaults.put("whoCanViewGroup", "ALL_MEMBERS_CAN_VIEW");
        defaults.put("allowExternalMembers", "false");
        defaults.put("whoCanPostMessage", "ALL_MEMBERS_CAN_POST");
        defaults.put("allowWebPosting", "true");
        defaults.put("primaryLanguage", "en");
        defaults.put("isArchived", "false");
        defaults.put("archiveOnly", "false");
        defaults.put("messageModerationLevel", "MODERATE_NONE");
        defaults.put("includeInGlobalAddressList", "true");
        defaults.put("whoCanLeaveGroup", "ALL_MEMBERS_CAN_LEAVE");
        defaults.put("whoCanContactOwner", "ANYONE_CAN_CONTACT");
        defaults.putAll(settings);
        out.putAll(defaults);
        return Reply.json(200, out);
    }

    // ---- Gmail delegates and the email settings feed ----

    List<Map<String, Object>> delegates(String delegator) {
        List<Map<String, Object>> out = new ArrayList<>();
        for (Map<String, Object> d : store.list(T + "delegates"))
            if (delegator.equalsIgnoreCase((String) d.get("delegator")))
                out.add(d);
        return out;
    }

    /** Adds a delegate: the delegate must be another active user; returns the record. */
    Map<String, Object> addDelegate(Map<String, Object> owner, String email, String actor) throws ApiError {
        Map<String, Object> delegate = email == null ? null : findUser(store, email);
        if (delegate == null || delegate.get("id").equals(owner.get("id")) || Boolean.TRUE.equals(delegate.get("suspended")))
            throw new ApiError(400, "Invalid delegate");
        String key = owner.get("primaryEmail") + "/" + delegate.get("primaryEmail");
        if (store.get(T + "delegates", key) != null)
            throw new ApiError(409, "Delegate already exists.");
        Map<String, Object> d = new LinkedHashMap<>();
        d.put("delegator", owner.get("primaryEmail"));
        d.put("delegateEmail", delegate.get("primaryEmail"));
        d.put("verificationStatus", "accepted");
        store.put(T + "delegates", key, d);
        log(actor, "EMAIL_SETTINGS", "ADD_DELEGATE", "USER_EMAIL", (String) owner.get("primaryEmail"));
        return d;
    }

    void removeDelegate(Map<String, Object> owner, String email, String actor) throws ApiError {
        Map<String, Object> delegate = findUser(store, email);
        String key = owner.get("primaryEmail") + "/" + (delegate == null ? email : delegate.get("primaryEmail"));
        if (store.remove(T + "delegates", key) == null)
            throw new ApiError(404, "Delegate not found");
        log(actor, "EMAIL_SETTINGS", "REMOVE_DELEGATE", "USER_EMAIL", (String) owner.get("primaryEmail"));
    }

    /** /gmail/v1/users/{userId}/settings/delegates[/{email}]: the token must act for that user. */
    Reply gmailDelegates(Call call) throws ApiError {
        List<String> p = call.segments("/gmail/v1/users/");
        String subject = g.subject(call);
        if (p.size() < 3 || !p.get(1).equals("settings") || !p.get(2).equals("delegates"))
            throw new ApiError(404, "Not Found");
        Map<String, Object> owner = subject == null ? null : findUser(store, p.get(0).equals("me") ? subject : p.get(0));
        if (owner == null || !subject.equalsIgnoreCase((String) owner.get("primaryEmail")))
            throw new ApiError(403, "Delegation denied for " + subject);
        if (p.size() == 3 && call.method.equals("GET")) {
            List<Object> out = new ArrayList<>();
            for (Map<String, Object> d : delegates((String) owner.get("primaryEmail")))
                out.add(Map.of("delegateEmail", d.get("delegateEmail"), "verificationStatus", d.get("verificationStatus")));
            return Reply.json(200, out.isEmpty() ? Map.of() : Map.of("delegates", out));
        }
        if (p.size() == 3 && call.method.equals("POST")) {
            Map<String, Object> d = addDelegate(owner, (String) body(call).get("delegateEmail"), subject);
            return Reply.json(200, Map.of("delegateEmail", d.get("delegateEmail"), "verificationStatus", d.get("verificationStatus")));
        }
        if (p.size() == 4 && call.method.equals("DELETE")) {
            removeDelegate(owner, p.get(3), subject);
            return Reply.empty(204);
        }
        // A GET of a single delegate, with its email in the path, falls through to 404 here,
        // whereas the Gmail API's delegates.get returns that delegate.
        throw new ApiError(404, "Not Found");
    }

    /** /a/feeds/emailsettings/2.0/{domain}/{user}/delegation[/{email}]: Atom entries of apps:property. */
    Reply delegationFeed(Call call) throws Exception {
        admin(call);
        List<String> p = call.segments("/a/feeds/emailsettings/2.0/");
        if (p.size() < 3 || !p.get(2).equals("delegation"))
            throw new ApiError(404, "Not Found");
        Map<String, Object> owner = user(p.get(1) + "@" + p.get(0));
        String base = "https://apps-apis.google.com/a/feeds/emailsettings/2.0/" + p.get(0) + "/" + p.get(1) + "/delegation";
        Reply reply;
        if (p.size() == 3 && call.method.equals("GET")) {
            StringBuilder xml = new StringBuilder("<?xml version='1.0' encoding='UTF-8'?><feed xmlns='http://www.w3.org/2005/Atom'"
                    + " xmlns:apps='http://schemas.google.com/apps/2006'><id>" + base + "</id>");
            for (Map<String, Object> d : delegates((String) owner.get("primaryEmail")))
                xml.append(entry(base, d));
            reply = new Reply(200, xml.append("</feed>").toString());
        } else if (p.size() == 3 && call.method.equals("POST")) {
            String address = null;
            DocumentBuilderFactory f = DocumentBuilderFactory.newInstance();
            f.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
            Document doc;
            try {
                doc = f.newDocumentBuilder().parse(new InputSource(new StringReader(call.body)));
            } catch (Exception e) {
                throw new ApiError(400, "Invalid request: " + e.getMessage());
            }
            NodeList props = doc.getElementsByTagName("apps:property");
            for (int i = 0; i < props.getLength(); i++) {
                Element e = (Element) props.item(i);
                if ("address".equals(e.getAttribute("name")))
                    address = e.getAttribute("value");
            }
            Map<String, Object> d = addDelegate(owner, address, g.subject(call));
            reply = new Reply(201, "<?xml version='1.0' encoding='UTF-8'?>" + entry(base, d).replace("<entry>",
                    "<entry xmlns='http://www.w3.org/2005/Atom' xmlns:apps='http://schemas.google.com/apps/2006'>"));
        } else if (p.size() == 4 && call.method.equals("DELETE")) {
            removeDelegate(owner, p.get(3), g.subject(call));
            reply = new Reply(200, "");
        } else {
            throw new ApiError(404, "Not Found");
        }
        reply.contentType = "application/atom+xml; charset=UTF-8";
        return reply;
    }

    static String entry(String base, Map<String, Object> d) {
        String email = String.valueOf(d.get("delegateEmail")).replace("&", "&amp;").replace("'", "&apos;").replace("<", "&lt;");
        return "<entry><id>" + base + "/" + email + "</id><apps:property name='delegate' value='" + email.split("@")[0]
                + "'/><apps:property name='address' value='" + email + "'/><apps:property name='status' value='"
                + String.valueOf(d.get("verificationStatus")).toUpperCase() + "'/></entry>";
    }

    // ---- Reports API: admin activities ----

    /** Logs an admin activity: event name and its parameters as name, value pairs. */
    void log(String actor, String type, String event, String... params) {
        List<Object> parameters = new ArrayList<>();
        for (int i = 0; i + 1 < params.length; i += 2)
            parameters.add(Map.of("name", params[i], "value", params[i + 1] == null ? "" : params[i + 1]));
        Map<String, Object> id = new LinkedHashMap<>();
        id.put("time", GoogleRoutes.now());
        id.put("uniqueQualifier", g.numericId(19));
        id.put("applicationName", "admin");
        id.put("customerId", customerId());
        Map<String, Object> a = new LinkedHashMap<>();
        a.put("kind", "admin#reports#activity");
        a.put("id", id);
        a.put("actor", Map.of("email", actor == null ? "" : actor));
        a.put("events", List.of(Map.of("type", type, "name", event, "parameters", parameters)));
        a.put("name", id.get("time") + "/" + id.get("uniqueQualifier"));
        store.put(T + "activities", (String) a.get("name"), a);
    }

    /** Newest first; startTime and endTime (RFC 3339) bound them, eventName picks one event. */
    Reply activities(Call call) throws ApiError {
        admin(call);
        List<String> p = call.segments("/admin/reports/v1/activity/users/all/applications/");
        // Only the admin application is served, and the route takes only the all user key, so
        // login, drive or a single user's activities give 404 here, unlike the Reports API, which
        // reports them too.
        if (p.size() != 1 || !p.get(0).equals("admin"))
            throw new ApiError(404, "Not Found");
        Map<String, String> q = call.query;
        // a page token carries the startTime of the first page (digits after "_"), as the next pages come without it
        String token = q.get("pageToken"), start = empty(q.get("startTime")) ? null : normal(q.get("startTime"));
        if (token != null && token.matches("pg[0-9a-z]+_\\d{17}")) {
            String d = token.substring(token.indexOf('_') + 1);
            start = d.substring(0, 4) + "-" + d.substring(4, 6) + "-" + d.substring(6, 8) + "T" + d.substring(8, 10) + ":"
                    + d.substring(10, 12) + ":" + d.substring(12, 14) + "." + d.substring(14) + "Z";
            token = token.substring(0, token.indexOf('_'));
        }
        List<Map<String, Object>> items = new ArrayList<>();
        for (Map<String, Object> a : store.list(T + "activities")) {
            String time = (String) ((Map<?, ?>) a.get("id")).get("time");
            String event = (String) ((Map<?, ?>) ((List<?>) a.get("events")).get(0)).get("name");
            if ((start == null || time.compareTo(start) >= 0)
                    && (empty(q.get("endTime")) || time.compareTo(normal(q.get("endTime"))) <= 0)
                    && (empty(q.get("eventName")) || q.get("eventName").equals(event)))
                items.add(a);
        }
        items.sort(Comparator.comparing((Map<String, Object> a) -> (String) a.get("name")).reversed());
        Map<String, Object> reply = new LinkedHashMap<>();
        reply.put("kind", "admin#reports#activities");
        List<Object> out = new ArrayList<>();
        for (Map<String, Object> a : GoogleRoutes.page(items, token, GoogleRoutes.size(q.get("maxResults"), 1000, 1000), reply)) {
            Map<String, Object> x = new LinkedHashMap<>(a);
            x.remove("name");
            out.add(x);
        }
        if (reply.containsKey("nextPageToken") && start != null)
            reply.put("nextPageToken", reply.get("nextPageToken") + "_" + start.replaceAll("\\D", ""));
        if (!out.isEmpty())
            reply.put("items", out);
        return Reply.json(200, reply);
    }

    /** A time as the stand-in writes it (milliseconds, Z), for comparing. */
    static String normal(String time) throws ApiError {
        // Only UTC times ending in Z pass; a time with an offset such as +02:00 gets 400 here,
        // though RFC 3339, which the Reports API uses for startTime and endTime, allows offsets.
        if (!time.matches("\\d{4}-\\d\\d-\\d\\dT\\d\\d:\\d\\d:\\d\\d(\\.\\d{1,3})?Z"))
            throw new ApiError(400, "Bad Request: invalid time " + time);
        String base = time.substring(0, 19);
        String ms = time.length() > 20 ? time.substring(20, time.length() - 1) : "";
        return base + "." + (ms + "000").substring(0, 3) + "Z";
    }

    // ---- Data Transfer API ----

    Reply dataTransfer(Call call) throws ApiError {
        admin(call);
        List<String> p = call.segments("/admin/datatransfer/v1/");
        if (p.size() == 1 && p.get(0).equals("applications") && call.method.equals("GET")) {
            checkCustomer(call.query.getOrDefault("customerId", "my_customer"));
            List<Object> out = new ArrayList<>();
            for (Map<String, Object> a : store.list(T + "applications")) {
                Map<String, Object> x = new LinkedHashMap<>();
                x.put("kind", "admin#datatransfer#ApplicationResource");
                x.putAll(a);
                out.add(x);
            }
            return Reply.json(200, Map.of("kind", "admin#datatransfer#applicationsList", "applications", out));
        }
        if (p.size() == 1 && p.get(0).equals("transfers") && call.method.equals("POST")) {
            Map<String, Object> body = body(call);
            Map<String, Object> from = store.get(T + "users", String.valueOf(body.get("oldOwnerUserId")));
            Map<String, Object> to = store.get(T + "users", String.valueOf(body.get("newOwnerUserId")));
            if (from == null || to == null)
                throw new ApiError(400, "Invalid Input: " + (from == null ? "oldOwnerUserId" : "newOwnerUserId"));
            List<Object> apps = new ArrayList<>();
            for (Object o : list(body.get("applicationDataTransfers"))) {
                Object appId = ((Map<?, ?>) o).get("applicationId");
                if (store.get(T + "applications", String.valueOf(appId)) == null)
                    throw new ApiError(400, "Invalid Input: applicationId " + appId);
                apps.add(Map.of("applicationId", String.valueOf(appId), "applicationTransferStatus", "inProgress"));
            }
            if (apps.isEmpty())
                throw new ApiError(400, "Invalid Input: applicationDataTransfers");
            Map<String, Object> t = new LinkedHashMap<>();
            t.put("kind", "admin#datatransfer#DataTransfer");
            t.put("id", "AKrEtIb" + g.numericId(12));
            t.put("oldOwnerUserId", from.get("id"));
            t.put("newOwnerUserId", to.get("id"));
            t.put("applicationDataTransfers", apps);
            t.put("overallTransferStatusCode", "inProgress");
            t.put("requestTime", GoogleRoutes.now());
            store.put(T + "transfers", (String) t.get("id"), t);
            return Reply.json(200, t);
        }
        if (p.size() == 2 && p.get(0).equals("transfers") && call.method.equals("GET")) {
            Map<String, Object> t = store.get(T + "transfers", p.get(1));
            if (t == null)
                throw new ApiError(404, "Resource Not Found: dataTransferId");
            // the transfer has finished by the time it is first asked after
            if ("inProgress".equals(t.get("overallTransferStatusCode"))) {
                List<Object> apps = new ArrayList<>();
                for (Object o : list(t.get("applicationDataTransfers")))
                    apps.add(Map.of("applicationId", ((Map<?, ?>) o).get("applicationId"), "applicationTransferStatus", "completed"));
                t.put("applicationDataTransfers", apps);
                t.put("overallTransferStatusCode", "completed");
                store.put(T + "transfers", p.get(1), t);
            }
            return Reply.json(200, t);
        }
        throw new ApiError(404, "Not Found");
    }
}
