// Stand-in helper (part of the Azure AD stand-in on the REST stand-in; Azure AD and Microsoft Graph are
// cloud services not reachable here): the tenant's directory kept in the REST stand-in's Store, seeded
// once per server from stubs/data/azure, shared by the sign-in routes (LoginRoutes) and the Graph routes
// (GraphRoutes). Fields whose names begin with "_" are the stand-in's own (passwords, members, owners,
// manager, change numbers) and never leave it.
package targets.rest.azure;

import java.nio.file.Files;
import java.nio.file.Path;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.TimeZone;
import java.util.UUID;

import targets.rest.Json;
import targets.rest.RestStandIn.Reply;
import targets.rest.Store;

@SuppressWarnings("unchecked")
class Directory {

    static final String USERS = "azure/users", GROUPS = "azure/groups", ROLES = "azure/directoryRoles",
            SKUS = "azure/subscribedSkus", SPNS = "azure/servicePrincipals", ASSIGNMENTS = "azure/appRoleAssignments",
            APPS = "azure/apps", TENANT = "azure/tenant", DELETED = "azure/deleted", MEMBER_LOG = "azure/memberLog",
            RISKY = "azure/riskyUsers", REFRESH = "azure/refreshTokens", META = "azure/meta";

    static final String GUID = "[0-9a-fA-F]{8}-[0-9a-fA-F]{4}-[0-9a-fA-F]{4}-[0-9a-fA-F]{4}-[0-9a-fA-F]{12}";

    final Store store;

    Directory(Store store) {
        this.store = store;
    }

    /** Reads stubs/data/azure into the store, once per server (both route classes call it). */
    void seed() throws Exception {
        synchronized (store) {
            if (store.hasTable(TENANT))
                return;
            Path dir = Store.dataDir().resolve("azure");
            Map<String, Object> tenant = (Map<String, Object>) Json.parse(Files.readString(dir.resolve("tenant.json")));
            for (Map<String, Object> u : read(dir.resolve("users.json"))) {
                Object password = u.remove("password");
                if (password != null)
                    u.put("_password", password);
                Object profile = u.remove("passwordProfile");
                if (profile != null)
                    u.put("_passwordProfile", profile);
                Object manager = u.remove("manager");
                if (manager != null)
                    u.put("_manager", manager);
                u.putIfAbsent("createdDateTime", now());
                u.putIfAbsent("userType", "Member");
                u.put("_seq", 0L);
                store.put(USERS, (String) u.get("id"), u);
            }
            for (Map<String, Object> g : read(dir.resolve("groups.json"))) {
                g.put("_members", g.remove("members"));
                g.put("_owners", g.remove("owners"));
                g.putIfAbsent("createdDateTime", now());
                g.put("_seq", 0L);
                store.put(GROUPS, (String) g.get("id"), g);
            }
            for (Map<String, Object> r : read(dir.resolve("directoryRoles.json"))) {
                r.put("_members", r.remove("members"));
                store.put(ROLES, (String) r.get("id"), r);
            }
            for (Map<String, Object> s : read(dir.resolve("subscribedSkus.json")))
                store.put(SKUS, (String) s.get("skuId"), s);
            for (Map<String, Object> s : read(dir.resolve("servicePrincipals.json"))) {
                s.put("_owners", s.remove("owners"));
                store.put(SPNS, (String) s.get("id"), s);
            }
            for (Map<String, Object> a : read(dir.resolve("appRoleAssignments.json")))
                store.put(ASSIGNMENTS, (String) a.get("id"), a);
            for (Map<String, Object> r : read(dir.resolve("riskyUsers.json")))
                store.put(RISKY, (String) r.get("id"), r);
            for (Map<String, Object> a : read(dir.resolve("apps.json"))) {
                for (Object t : (List<Object>) a.getOrDefault("refreshTokens", List.of()))
                    store.put(REFRESH, (String) t, Map.of("token", t, "appId", a.get("appId")));
                store.put(APPS, (String) a.get("appId"), a);
            }
            // the users' licences and plans follow from their licence assignments (assignedLicenses)
            for (Map<String, Object> u : store.list(USERS))
                if (u.get("assignedLicenses") != null)
                    store.put(USERS, (String) u.get("id"), withPlans(u));
            store.put(META, "seq", Map.of("value", 0L));
            store.put(TENANT, "tenant", tenant);
        }
    }

    static List<Map<String, Object>> read(Path file) throws Exception {
        return Files.exists(file) ? (List<Map<String, Object>>) Json.parse(Files.readString(file)) : List.of();
    }

    Map<String, Object> tenant() {
        return store.get(TENANT, "tenant");
    }

    /** The tenant's verified domain names and its id, by which it can be named in a sign-in URL. */
    List<String> tenantNames() {
        List<String> names = new ArrayList<>((List<String>) tenant().get("domains"));
        names.add((String) tenant().get("id"));
        return names;
    }

    /** The next change number: every change of a user or a group or of a membership takes one. */
    long nextSeq() {
        synchronized (store) {
            long n = ((Number) store.get(META, "seq").get("value")).longValue() + 1;
            store.put(META, "seq", Map.of("value", n));
            return n;
        }
    }

    long seq() {
        return ((Number) store.get(META, "seq").get("value")).longValue();
    }

    /** A user by id or by user principal name (without regard to case), or null. */
    Map<String, Object> user(String key) {
        if (key == null)
            return null;
        Map<String, Object> u = store.get(USERS, key.toLowerCase());
        if (u != null)
            return u;
        for (Map<String, Object> x : store.list(USERS))
            if (key.equalsIgnoreCase((String) x.get("id")) || key.equalsIgnoreCase((String) x.get("userPrincipalName")))
                return x;
        return null;
    }

    /** Any directory object by id (user, group, directory role, service principal), or null. */
    Map<String, Object> object(String id) {
        if (id == null)
            return null;
        for (String table : List.of(USERS, GROUPS, ROLES, SPNS)) {
            Map<String, Object> o = store.get(table, id.toLowerCase());
            if (o != null) {
                o.put("_type", table.equals(USERS) ? "user" : table.equals(GROUPS) ? "group"
                        : table.equals(ROLES) ? "directoryRole" : "servicePrincipal");
                return o;
            }
        }
        return null;
    }

    /** A user with assignedPlans made from its assignedLicenses and the plans of each SKU. */
    Map<String, Object> withPlans(Map<String, Object> user) {
        Map<Object, Object> since = new LinkedHashMap<>();
        for (Map<String, Object> p : (List<Map<String, Object>>) user.getOrDefault("assignedPlans", List.of()))
            since.put(p.get("servicePlanId"), p.get("assignedDateTime"));
        List<Map<String, Object>> plans = new ArrayList<>();
        for (Map<String, Object> lic : (List<Map<String, Object>>) user.getOrDefault("assignedLicenses", List.of())) {
            Map<String, Object> sku = store.get(SKUS, (String) lic.get("skuId"));
            if (sku == null)
                continue;
            List<Object> disabled = (List<Object>) lic.getOrDefault("disabledPlans", List.of());
            for (Map<String, Object> plan : (List<Map<String, Object>>) sku.get("servicePlans")) {
                Map<String, Object> p = new LinkedHashMap<>();
                p.put("assignedDateTime", since.getOrDefault(plan.get("servicePlanId"), now()));
                p.put("capabilityStatus", disabled.contains(plan.get("servicePlanId")) ? "Deleted" : "Enabled");
                p.put("service", plan.get("servicePlanName"));
                p.put("servicePlanId", plan.get("servicePlanId"));
                plans.add(p);
            }
        }
        user.put("assignedPlans", plans);
        return user;
    }

    static boolean isGuid(String s) {
        return s != null && s.matches(GUID);
    }

    static String newGuid() {
        return UUID.randomUUID().toString();
    }

    static String now() {
        SimpleDateFormat f = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss'Z'");
        f.setTimeZone(TimeZone.getTimeZone("UTC"));
        return f.format(new Date());
    }

    /** A copy without the stand-in's own fields (those beginning with "_"). */
    static Map<String, Object> visible(Map<String, Object> record) {
        Map<String, Object> out = new LinkedHashMap<>();
        for (Map.Entry<String, Object> e : record.entrySet())
            if (!e.getKey().startsWith("_"))
                out.put(e.getKey(), e.getValue());
        return out;
    }

    static List<String> ids(Object list) {
        return list == null ? new ArrayList<>() : new ArrayList<>((List<String>) list);
    }

    /** Graph's error reply: {"error":{"code","message","innerError":{date, request-id, client-request-id}}}. */
    static Reply graphError(int status, String code, String message) {
        Map<String, Object> inner = new LinkedHashMap<>();
        inner.put("date", now());
        inner.put("request-id", newGuid());
        inner.put("client-request-id", newGuid());
        Map<String, Object> error = new LinkedHashMap<>();
        error.put("code", code);
        error.put("message", message);
        error.put("innerError", inner);
        return Reply.json(status, Map.of("error", error));
    }

    /** A refusal that a Graph handler throws; answered with {@link #graphError}. */
    static class GraphError extends RuntimeException {
        private static final long serialVersionUID = 1L;
        final int status;
        final String code;

        GraphError(int status, String code, String message) {
            super(message);
            this.status = status;
            this.code = code;
        }
    }

    static GraphError notFound(String key) {
        return new GraphError(404, "Request_ResourceNotFound",
                "Resource '" + key + "' does not exist or one of its queried reference-property objects are not present.");
    }

    static GraphError badRequest(String message) {
        return new GraphError(400, "Request_BadRequest", message);
    }
}
