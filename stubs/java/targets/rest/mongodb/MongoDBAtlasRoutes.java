// Stand-in for a MongoDB Atlas organization (the target of MongoDBAtlasConnector, a cloud service not reachable
// here): the routes of the Atlas administration API that the connector calls, on the REST stand-in, over the
// organization's users and their organization and project roles, seeded from stubs/data/mongodb-atlas.
package targets.rest.mongodb;

import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Set;

import targets.rest.RestStandIn.Call;
import targets.rest.RestStandIn.Reply;

/**
 * Besides what {@link MongoDBRoutes} serves: GET orgs/{orgId}/users lists, paged, the users holding a role
 * in that organization or one of its projects; GET users/{id} reads one (404 INVALID_USER_ID); PATCH
 * users/{id} with {roles} replaces the user's roles (organization roles ORG_*, of the key's organization;
 * project roles GROUP_*, of its projects; at least one organization role stays, else 400
 * INVALID_ORG_ROLES); DELETE groups/{projectId}/users/{id} takes the user out of the project, that is its
 * roles there (404 USER_NOT_IN_GROUP when it has none).
 */
public class MongoDBAtlasRoutes extends MongoDBRoutes {

    static final Set<String> ORG_ROLES = Set.of("ORG_OWNER", "ORG_MEMBER", "ORG_GROUP_CREATOR", "ORG_BILLING_ADMIN",
            "ORG_READ_ONLY");
    static final Set<String> PROJECT_ROLES = Set.of("GROUP_OWNER", "GROUP_CLUSTER_MANAGER", "GROUP_READ_ONLY",
            "GROUP_DATA_ACCESS_ADMIN", "GROUP_DATA_ACCESS_READ_WRITE", "GROUP_DATA_ACCESS_READ_ONLY");

    final String users;

    public MongoDBAtlasRoutes() {
        super("mongodb-atlas");
        users = data + "/users";
    }

    @Override
    void loadOwn(Path dir) throws Exception {
        store.load(users, dir.resolve("users.json"), "id");
    }

    @Override
    Reply users(Call call, List<String> seg, Map<String, Object> key) throws AtlasError {
        String org = (String) key.get("orgId");
        if (seg.size() == 3 && seg.get(0).equals("orgs") && seg.get(2).equals("users") && call.method.equals("GET")) {
            if (!org.equals(seg.get(1)))
                throw new AtlasError(404, "ORG_NOT_FOUND", "No organization with ID " + seg.get(1) + " exists.");
            List<Object> members = new ArrayList<>();
            for (Map<String, Object> u : store.list(users))
                if (inOrg(u, org))
                    members.add(u);
            return Reply.json(200, page(call, members, API + "orgs/" + org + "/users"));
        }
        if (seg.size() == 2 && seg.get(0).equals("users")) {
            Map<String, Object> u = store.get(users, seg.get(1));
            if (u == null || !inOrg(u, org))
                throw new AtlasError(404, "INVALID_USER_ID", "An invalid user ID " + seg.get(1) + " was specified.");
            if (call.method.equals("GET"))
                return Reply.json(200, u);
            if (call.method.equals("PATCH")) {
                List<Object> roles = list(body(call).get("roles"));
                boolean orgRole = false;
                for (Object o : roles) {
                    Map<String, Object> r = map(o);
                    String name = String.valueOf(r.get("roleName"));
                    if (r.get("orgId") != null && org.equals(r.get("orgId")) && ORG_ROLES.contains(name))
                        orgRole = true;
                    else if (r.get("groupId") == null || !PROJECT_ROLES.contains(name))
                        throw new AtlasError(400, "INVALID_ROLE", "The role " + name + " is not valid for " + r + ".");
                    else
                        project(key, (String) r.get("groupId"));
                }
                if (!orgRole)
                    throw new AtlasError(400, "INVALID_ORG_ROLES", "A user must keep at least one organization role.");
                u.put("roles", roles);
                store.put(users, seg.get(1), u);
                return Reply.json(200, u);
            }
        }
        if (seg.size() == 4 && seg.get(0).equals("groups") && seg.get(2).equals("users") && call.method.equals("DELETE")) {
            project(key, seg.get(1));
            Map<String, Object> u = store.get(users, seg.get(3));
            if (u == null)
                throw new AtlasError(404, "INVALID_USER_ID", "An invalid user ID " + seg.get(3) + " was specified.");
            List<Object> roles = list(u.get("roles"));
            if (!roles.removeIf(o -> seg.get(1).equals(map(o).get("groupId"))))
                throw new AtlasError(404, "USER_NOT_IN_GROUP", "The specified user " + seg.get(3) + " is not in project " + seg.get(1) + ".");
            u.put("roles", roles);
            store.put(users, seg.get(3), u);
            return Reply.empty(204);
        }
        return null;
    }

    /** Whether the user has a role in the organization or one of its projects. */
    boolean inOrg(Map<String, Object> u, String org) {
        for (Object o : list(u.get("roles"))) {
            Map<String, Object> r = map(o);
            Map<String, Object> g = r.get("groupId") == null ? null : store.get(groups, (String) r.get("groupId"));
            if (org.equals(r.get("orgId")) || (g != null && org.equals(g.get("orgId"))))
                return true;
        }
        return false;
    }
}
