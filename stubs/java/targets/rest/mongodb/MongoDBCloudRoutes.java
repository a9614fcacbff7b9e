// Stand-in for the database users of MongoDB Atlas projects (the target of MongoDBCloudConnector, a cloud
// service not reachable here): the routes of the Atlas administration API that the connector calls, on the REST
// stand-in, over database users (with their passwords) and custom roles seeded from stubs/data/mongodb-cloud.
package targets.rest.mongodb;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import targets.rest.Json;
import targets.rest.RestStandIn.Call;
import targets.rest.RestStandIn.Reply;

/**
 * Besides what {@link MongoDBRoutes} serves, under groups/{projectId}/: databaseUsers lists a project's
 * users, paged, and POST makes one (username, databaseName admin or $external, password for an admin
 * user that is neither LDAP nor X.509, roles of {roleName, databaseName, collectionName}; 409
 * USER_ALREADY_EXISTS); databaseUsers/{databaseName}/{username} reads (404 USERNAME_NOT_FOUND), PATCHes
 * (roles, labels, deleteAfterDate, password; null clears) and deletes one. Labels are [{key, value}]; one
 * {key, value} object stands for a list of one. customDBRoles/roles lists the project's custom roles at
 * once (a plain array), and customDBRoles/roles/{roleName} reads one (404 ATLAS_CUSTOM_ROLE_NOT_FOUND).
 * Passwords are kept but never shown.
 */
public class MongoDBCloudRoutes extends MongoDBRoutes {

    final String users, roles;

    public MongoDBCloudRoutes() {
        super("mongodb-cloud");
        users = data + "/dbusers";
        roles = data + "/customroles";
    }

    @Override
    @SuppressWarnings("unchecked")
    void loadOwn(Path dir) throws Exception {
        for (Object o : (List<Object>) Json.parse(Files.readString(dir.resolve("dbusers.json")))) {
            Map<String, Object> u = (Map<String, Object>) o;
            store.put(users, u.get("groupId") + "/" + u.get("databaseName") + "/" + u.get("username"), u);
        }
        for (Object o : (List<Object>) Json.parse(Files.readString(dir.resolve("customroles.json")))) {
            Map<String, Object> r = (Map<String, Object>) o;
            store.put(roles, r.get("groupId") + "/" + r.get("roleName"), r);
        }
    }

    /** A user as the API shows it: without its password. */
    static Map<String, Object> view(Map<String, Object> u) {
        Map<String, Object> v = new LinkedHashMap<>(u);
        v.remove("password");
        return v;
    }

    @Override
    Reply users(Call call, List<String> seg, Map<String, Object> key) throws AtlasError {
        if (seg.size() < 3 || !seg.get(0).equals("groups"))
            return null;
        String gid = (String) project(key, seg.get(1)).get("id");
        String path = String.join("/", seg.subList(2, seg.size()));
        if (path.equals("databaseUsers")) {
            if (call.method.equals("GET")) {
                List<Object> all = new ArrayList<>();
                for (Map<String, Object> u : store.list(users))
                    if (gid.equals(u.get("groupId")))
                        all.add(view(u));
                return Reply.json(200, page(call, all, API + "groups/" + gid + "/databaseUsers"));
            }
            if (call.method.equals("POST"))
                return Reply.json(201, view(create(gid, body(call))));
        }
        if (seg.size() == 5 && seg.get(2).equals("databaseUsers")) {
            String id = gid + "/" + seg.get(3) + "/" + seg.get(4);
            Map<String, Object> u = store.get(users, id);
            if (u == null)
                throw new AtlasError(404, "USERNAME_NOT_FOUND", "No user with username " + seg.get(4) + " exists.");
            switch (call.method) {
            case "GET":
                return Reply.json(200, view(u));
            case "PATCH":
                for (Map.Entry<String, Object> e : body(call).entrySet())
                    set(u, e.getKey(), e.getValue());
                store.put(users, id, u);
                return Reply.json(200, view(u));
            case "DELETE":
                store.remove(users, id);
                return Reply.empty(204);
            default:
                return null;
            }
        }
        if (path.equals("customDBRoles/roles") && call.method.equals("GET")) {
            List<Object> all = new ArrayList<>();
            for (Map<String, Object> r : store.list(roles))
                if (gid.equals(r.get("groupId"))) {
                    r.remove("groupId");
                    all.add(r);
                }
            return Reply.json(200, all);
        }
        if (seg.size() == 5 && path.startsWith("customDBRoles/roles/") && call.method.equals("GET")) {
            Map<String, Object> r = store.get(roles, gid + "/" + seg.get(4));
            if (r == null)
                throw new AtlasError(404, "ATLAS_CUSTOM_ROLE_NOT_FOUND", "The specified custom role " + seg.get(4) + " does not exist.");
            r.remove("groupId");
            return Reply.json(200, r);
        }
        return null;
    }

    Map<String, Object> create(String gid, Map<String, Object> body) throws AtlasError {
        Map<String, Object> u = new LinkedHashMap<>();
        u.put("groupId", gid);
        u.put("databaseName", body.getOrDefault("databaseName", "admin"));
        u.put("username", body.get("username"));
        u.put("ldapAuthType", body.get("ldapAuthType") == null ? "NONE" : body.get("ldapAuthType"));
        u.put("x509Type", body.get("x509Type") == null ? "NONE" : body.get("x509Type"));
        u.put("labels", List.of());
        u.put("roles", List.of());
        if (!(u.get("username") instanceof String) || ((String) u.get("username")).isEmpty())
            throw new AtlasError(400, "MISSING_ATTRIBUTE", "The required attribute username was not specified.");
        boolean external = !"NONE".equals(u.get("ldapAuthType")) || !"NONE".equals(u.get("x509Type"));
        if (!u.get("databaseName").equals(external ? "$external" : "admin"))
            throw new AtlasError(400, "INVALID_DATABASE_NAME", "Users of this kind belong to the database " + (external ? "$external" : "admin") + ".");
        if (!external && body.get("password") == null)
            throw new AtlasError(400, "MISSING_ATTRIBUTE", "The required attribute password was not specified.");
        String id = gid + "/" + u.get("databaseName") + "/" + u.get("username");
        if (store.get(users, id) != null)
            throw new AtlasError(409, "USER_ALREADY_EXISTS", "The user " + u.get("username") + " already exists.");
        for (String f : new String[] { "roles", "labels", "deleteAfterDate", "password" })
            if (body.get(f) != null)
                set(u, f, body.get(f));
        store.put(users, id, u);
        return u;
    }

    /** Sets one changeable field of a user (null clears it). */
    static void set(Map<String, Object> u, String field, Object value) throws AtlasError {
        switch (field) {
        case "roles":
            List<Object> rs = new ArrayList<>();
            for (Object o : list(value)) {
                Map<String, Object> r = map(o);
                if (!(r.get("roleName") instanceof String) || !(r.get("databaseName") instanceof String))
                    throw new AtlasError(400, "INVALID_ROLE", "A role needs a roleName and a databaseName: " + o + ".");
                Map<String, Object> role = new LinkedHashMap<>();
                role.put("databaseName", r.get("databaseName"));
                if (r.get("collectionName") != null)
                    role.put("collectionName", r.get("collectionName"));
                role.put("roleName", r.get("roleName"));
                rs.add(role);
            }
            u.put("roles", rs);
            break;
        case "labels":
            List<Object> labels = value instanceof Map ? List.of(value) : list(value);
            for (Object l : labels)
                if (!(map(l).get("key") instanceof String))
                    throw new AtlasError(400, "INVALID_ATTRIBUTE", "A label needs a key and a value: " + l + ".");
            u.put("labels", labels);
            break;
        // Any value is stored as deleteAfterDate here, with no check of its format or that it lies
        // ahead, unlike Atlas, which rejects a date in the past.
        case "deleteAfterDate":
            if (value == null)
                u.remove("deleteAfterDate");
            else
                u.put("deleteAfterDate", value);
            break;
        case "password":
            if (!(value instanceof String) || ((String) value).length() < 8)
                throw new AtlasError(400, "DATABASE_USER_PASSWORD_TOO_SHORT", "The password must have at least 8 characters.");
            u.put("password", value);
            break;
        case "username":
        case "databaseName":
        case "groupId":
            break;
        default:
            throw new AtlasError(400, "INVALID_ATTRIBUTE", "Invalid attribute " + field + " specified.");
        }
    }
}
