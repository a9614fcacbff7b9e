// Stand-in helper for the Jira sites that AtlassianConnector (Cloud) and AtlassianServerConnector (Server) call
// (services not reachable here): the REST API v2 routes both flavours share, over users, groups and their members,
// projects with their role actors, and permission schemes with their grants, kept in the stand-in's in-memory
// Store. AtlassianCloudRoutes and AtlassianServerRoutes add what differs (sign-in, how a user is named, listings).
package targets.rest.atlassian;

import java.nio.file.Path;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import targets.rest.RestStandIn;
import targets.rest.RestStandIn.Call;
import targets.rest.RestStandIn.Reply;
import targets.rest.Store;

/**
 * Calls go to /rest/api/{2|latest}/... . A user is named by its key field (accountId on Cloud, name on
 * Server), in query parameters (accountId=, username=, user=) and in bodies. Errors are Jira's
 * {"errorMessages": [...], "errors": {}}: 404 "... does not exist", 400 for duplicates and bad input.
 * Listings: users by startAt/maxResults (50 by default), groups/picker by query (a part of the name) up to
 * maxResults (20 by default) with the total of all matches, projects as {@link #projects}. Project roles
 * are global (roles.json); each project keeps the accounts of each role (actors) and may name groups
 * there too. A deleted user leaves its groups, role actors and permission grants.
 */
public abstract class AtlassianRoutes implements RestStandIn.Routes {

    protected Store store;
    protected final String data;
    protected final String users, groups, projects, roles, schemes;

    /** A refusal: status and body (JSON or a page), as Jira answers it. */
    static class JiraError extends Exception {
        private static final long serialVersionUID = 1L;
        final Reply reply;

        JiraError(int status, String message) {
            super(message);
            Map<String, Object> body = new LinkedHashMap<>();
            body.put("errorMessages", List.of(message));
            body.put("errors", Map.of());
            reply = Reply.json(status, body);
        }

        JiraError(Reply reply) {
            super(reply.body);
            this.reply = reply;
        }
    }

    protected AtlassianRoutes(String data) {
        this.data = data;
        users = data + "/users";
        groups = data + "/groups";
        projects = data + "/projects";
        roles = data + "/roles";
        schemes = data + "/permissionschemes";
    }

    /** accountId (Cloud) or name (Server). */
    abstract String key();

    /** Checks the caller's credentials; throws 401 (or 403) when they don't do for this call. */
    abstract void authorize(Call call, List<String> seg) throws JiraError;

    /** The routes only one flavour has; null when the call is not one of them. */
    abstract Reply own(Call call, List<String> seg) throws JiraError;

    /** A user as Jira shows it (without groups). */
    abstract Map<String, Object> view(Map<String, Object> user, String base);

    /** A new user from the body of POST /user. */
    abstract Map<String, Object> newUser(Map<String, Object> body) throws JiraError;

    /** A user holder or actor's user part: {accountId} on Cloud, {name, key} on Server. */
    abstract Map<String, Object> userRef(String id, String base);

    /** The role actor of a user. */
    abstract Map<String, Object> actor(String id, String base);

    /** The list of projects (GET project/search or project). */
    abstract Reply projects(Call call) throws JiraError;

    @Override
    public void register(RestStandIn server) throws Exception {
        store = server.store();
        Path dir = Store.dataDir().resolve(data);
        store.load(users, dir.resolve("users.json"), key());
        store.load(groups, dir.resolve("groups.json"), "name");
        store.load(projects, dir.resolve("projects.json"), "id");
        store.load(roles, dir.resolve("roles.json"), "id");
        store.load(schemes, dir.resolve("permissionschemes.json"), "id");
        loadOwn(dir);
        server.route("*", "/rest/api/", this::api);
    }

    /** Seeds a flavour's own tables (credentials). */
    abstract void loadOwn(Path dir) throws Exception;

    /**
     * Only API versions 2 and latest are served, so a call to /rest/api/3/..., which Jira Cloud
     * also answers, gets 404 in this stub.
     */
    Reply api(Call call) {
        try {
            List<String> seg = call.segments("/rest/api/");
            if (seg.size() < 2 || !(seg.get(0).equals("2") || seg.get(0).equals("latest")))
                throw new JiraError(404, "No resource at " + call.path);
            seg = seg.subList(1, seg.size());
            authorize(call, seg);
            Reply own = own(call, seg);
            if (own != null)
                return own;
            switch (seg.get(0)) {
            case "user":
                return seg.size() == 1 ? user(call) : null;
            case "group":
                return seg.size() == 1 ? group(call) : groupUser(call);
            case "groups":
                return picker(call);
            case "project":
                return seg.size() == 1 ? projects(call) : project(call, seg);
            case "permissionscheme":
                return scheme(call, seg);
            default:
                throw new JiraError(404, "No resource at " + call.path);
            }
        } catch (JiraError e) {
            return e.reply;
        }
    }

    /**
     * In this stub, self links are built from plain http and the request's Host header, while Jira
     * builds them from the site's configured base URL.
     */
    static String base(Call call) {
        return "http://" + call.header("Host") + "/rest/api/2/";
    }

    static int number(String value, int dflt) {
        try {
            return value == null || value.isEmpty() ? dflt : Integer.parseInt(value);
        } catch (NumberFormatException e) {
            return dflt;
        }
    }

    /** One page of a list by startAt and maxResults. */
    static <T> List<T> page(List<T> all, Call call) {
        int start = Math.max(0, number(call.query.get("startAt"), 0));
        int max = number(call.query.get("maxResults"), 50);
        return new ArrayList<>(all.subList(Math.min(start, all.size()), Math.min(all.size(), start + Math.max(0, max))));
    }

    static boolean active(Map<String, Object> user) {
        Object a = user.get("active");
        return a == null || Boolean.TRUE.equals(a) || "true".equals(a);
    }

    @SuppressWarnings("unchecked")
    static List<Object> list(Object o) {
        return o instanceof List ? new ArrayList<>((List<Object>) o) : new ArrayList<>();
    }

    @SuppressWarnings("unchecked")
    static Map<String, Object> body(Call call) throws JiraError {
        Object json;
        try {
            json = call.json();
        } catch (RuntimeException e) {
            throw new JiraError(400, "Unexpected character in the request body.");
        }
        if (!(json instanceof Map))
            throw new JiraError(400, "A JSON object is expected.");
        return (Map<String, Object>) json;
    }

    Map<String, Object> user(String id) throws JiraError {
        Map<String, Object> u = id == null ? null : store.get(users, id);
        if (u == null)
            throw new JiraError(404, "The user with " + key() + " '" + id + "' does not exist");
        return u;
    }

    Map<String, Object> groupNamed(String name) throws JiraError {
        Map<String, Object> g = name == null ? null : store.get(groups, name);
        if (g == null)
            throw new JiraError(404, "Group '" + name + "' does not exist.");
        return g;
    }

    /** The user's groups, {size, items: [{name, self}]}. */
    Map<String, Object> groupsOf(String id, String base) {
        List<Object> items = new ArrayList<>();
        for (Map<String, Object> g : store.list(groups))
            if (list(g.get("members")).contains(id))
                items.add(Map.of("name", g.get("name"), "self", base + "group?groupname=" + g.get("name")));
        Map<String, Object> out = new LinkedHashMap<>();
        out.put("size", items.size());
        out.put("items", items);
        return out;
    }

    /** The user named by the query's accountId or username. */
    String userParam(Call call) {
        String id = call.query.get("accountId");
        return id != null ? id : call.query.get("username");
    }

    // ---- users

    Reply user(Call call) throws JiraError {
        String base = base(call);
        switch (call.method) {
        case "GET": {
            Map<String, Object> u = user(userParam(call));
            Map<String, Object> out = view(u, base);
            String expand = call.query.get("expand");
            if (expand != null && expand.contains("groups"))
                out.put("groups", groupsOf((String) u.get(key()), base));
            return Reply.json(200, out);
        }
        case "POST": {
            Map<String, Object> u = newUser(body(call));
            store.put(users, (String) u.get(key()), u);
            return Reply.json(201, view(u, base));
        }
        case "PUT":
            return Reply.json(200, view(update(user(userParam(call)), body(call)), base));
        case "DELETE": {
            String id = (String) user(userParam(call)).get(key());
            store.remove(users, id);
            forget(id);
            return Reply.empty(204);
        }
        default:
            throw new JiraError(405, "Method not allowed");
        }
    }

    /** Changes a user's fields (Server's PUT /user); a new name moves the user. */
    Map<String, Object> update(Map<String, Object> u, Map<String, Object> body) throws JiraError {
        String id = (String) u.get(key());
        for (Map.Entry<String, Object> e : body.entrySet()) {
            switch (e.getKey()) {
            case "displayName":
            case "emailAddress":
                u.put(e.getKey(), e.getValue());
                break;
            case "active":
                u.put("active", Boolean.TRUE.equals(e.getValue()) || "true".equals(e.getValue()));
                break;
            case "name":
                if (!key().equals("name") || e.getValue() == null)
                    throw new JiraError(400, "The field 'name' can't be changed.");
                u.put("name", e.getValue());
                break;
            default:
                throw new JiraError(400, "Field '" + e.getKey() + "' cannot be set. It is not on the appropriate screen, or unknown.");
            }
        }
        String newId = (String) u.get(key());
        if (!newId.equals(id)) {
            if (store.get(users, newId) != null)
                throw new JiraError(400, "A user with that username already exists.");
            store.remove(users, id);
            rename(id, newId);
        }
        store.put(users, newId, u);
        return u;
    }

    /** Replaces a user's id in groups, role actors and grants (null: removes it). */
    void rename(String id, String to) {
        for (Map<String, Object> g : store.list(groups)) {
            List<Object> members = list(g.get("members"));
            if (members.remove(id)) {
                if (to != null)
                    members.add(to);
                g.put("members", members);
                store.put(groups, (String) g.get("name"), g);
            }
        }
        for (Map<String, Object> p : store.list(projects)) {
            Map<String, Object> actors = new LinkedHashMap<>(map(p.get("actors")));
            for (Map.Entry<String, Object> e : actors.entrySet()) {
                List<Object> ids = list(e.getValue());
                if (ids.remove(id) && to != null)
                    ids.add(to);
                e.setValue(ids);
            }
            p.put("actors", actors);
            store.put(projects, (String) p.get("id"), p);
        }
        for (Map<String, Object> s : store.list(schemes)) {
            List<Object> grants = new ArrayList<>();
            for (Object o : list(s.get("permissions"))) {
                Map<String, Object> grant = map(o);
                Map<String, Object> holder = map(grant.get("holder"));
                if ("user".equals(holder.get("type")) && id.equals(holder.get("parameter"))) {
                    if (to == null)
                        continue;
                    holder = new LinkedHashMap<>(holder);
                    holder.put("parameter", to);
                    grant = new LinkedHashMap<>(grant);
                    grant.put("holder", holder);
                }
                grants.add(grant);
            }
            s.put("permissions", grants);
            store.put(schemes, String.valueOf(s.get("id")), s);
        }
    }

    void forget(String id) {
        rename(id, null);
    }

    @SuppressWarnings("unchecked")
    static Map<String, Object> map(Object o) {
        return o instanceof Map ? (Map<String, Object>) o : new LinkedHashMap<>();
    }

    // ---- groups

    Reply group(Call call) throws JiraError {
        switch (call.method) {
        case "POST": {
            Object name = body(call).get("name");
            if (!(name instanceof String) || ((String) name).isBlank())
                throw new JiraError(400, "You must specify a group name.");
            if (store.get(groups, (String) name) != null)
                throw new JiraError(400, "A group with that name already exists.");
            Map<String, Object> g = new LinkedHashMap<>();
            g.put("name", name);
            g.put("groupId", Store.newId());
            g.put("labels", List.of());
            g.put("members", List.of());
            store.put(groups, (String) name, g);
            return Reply.json(201, Map.of("name", name, "self", base(call) + "group?groupname=" + name, "users", Map.of("size", 0)));
        }
        case "DELETE":
            store.remove(groups, (String) groupNamed(call.query.get("groupname")).get("name"));
            return Reply.empty(200);
        default:
            throw new JiraError(405, "Method not allowed");
        }
    }

    Reply groupUser(Call call) throws JiraError {
        Map<String, Object> g = groupNamed(call.query.get("groupname"));
        List<Object> members = list(g.get("members"));
        String id;
        if (call.method.equals("POST")) {
            Map<String, Object> body = body(call);
            id = (String) user((String) (body.get("accountId") != null ? body.get("accountId") : body.get("name"))).get(key());
            if (members.contains(id))
                throw new JiraError(400, "Cannot add user. User is already a member of '" + g.get("name") + "'");
            members.add(id);
        } else if (call.method.equals("DELETE")) {
            id = (String) user(userParam(call)).get(key());
            if (!members.remove(id))
                throw new JiraError(400, "Cannot remove user. User is not a member of '" + g.get("name") + "'");
        } else
            throw new JiraError(405, "Method not allowed");
        g.put("members", members);
        store.put(groups, (String) g.get("name"), g);
        return call.method.equals("POST") ? Reply.json(201, Map.of("name", g.get("name"))) : Reply.empty(200);
    }

    /** GET groups/picker: groups whose name holds the query (any case), up to maxResults, with the total. */
    Reply picker(Call call) throws JiraError {
        if (!call.method.equals("GET") || !call.path.endsWith("/picker"))
            throw new JiraError(404, "No resource at " + call.path);
        String q = call.query.getOrDefault("query", "").toLowerCase();
        List<Object> found = new ArrayList<>();
        for (Map<String, Object> g : store.list(groups))
            if (((String) g.get("name")).toLowerCase().contains(q)) {
                Map<String, Object> v = new LinkedHashMap<>();
                v.put("name", g.get("name"));
                v.put("html", g.get("name"));
                v.put("labels", g.getOrDefault("labels", List.of()));
                if (g.get("groupId") != null)
                    v.put("groupId", g.get("groupId"));
                found.add(v);
            }
        int max = number(call.query.get("maxResults"), 20);
        List<Object> shown = found.subList(0, Math.min(found.size(), Math.max(0, max)));
        Map<String, Object> out = new LinkedHashMap<>();
        out.put("header", "Showing " + shown.size() + " of " + found.size() + " matching groups");
        out.put("total", found.size());
        out.put("groups", shown);
        return Reply.json(200, out);
    }

    // ---- projects and roles

    Map<String, Object> projectView(Map<String, Object> p, String base) {
        Map<String, Object> v = new LinkedHashMap<>();
        v.put("self", base + "project/" + p.get("id"));
        v.put("id", p.get("id"));
        v.put("key", p.get("key"));
        v.put("name", p.get("name"));
        return v;
    }

    Reply project(Call call, List<String> seg) throws JiraError {
        Map<String, Object> p = store.get(projects, seg.get(1));
        if (p == null)
            throw new JiraError(404, "No project could be found with id '" + seg.get(1) + "'.");
        String base = base(call);
        if (seg.size() == 2 && call.method.equals("GET"))
            return Reply.json(200, projectView(p, base));
        if (seg.size() < 3 || !seg.get(2).equals("role"))
            throw new JiraError(404, "No resource at " + call.path);
        if (seg.size() == 3) {
            Map<String, Object> out = new LinkedHashMap<>();
            for (Map<String, Object> r : store.list(roles))
                out.put((String) r.get("name"), base + "project/" + p.get("id") + "/role/" + r.get("id"));
            return Reply.json(200, out);
        }
        Map<String, Object> role = store.get(roles, seg.get(3));
        if (role == null)
            throw new JiraError(404, "Can not retrieve a role actor for a null project role.");
        Map<String, Object> actors = new LinkedHashMap<>(map(p.get("actors")));
        String roleId = String.valueOf(role.get("id"));
        List<Object> ids = list(actors.get(roleId));
        // Only the body's "user" list is read in this stub, so group or groupId entries that
        // Jira's add-actors call also accepts are ignored here; role actors become users only.
        if (call.method.equals("POST")) {
            for (Object id : list(body(call).get("user"))) {
                String uid = (String) user((String) id).get(key());
                if (ids.contains(uid))
                    throw new JiraError(400, "'" + uid + "' is already a member of the project role.");
                ids.add(uid);
            }
        } else if (call.method.equals("DELETE")) {
            // Only the user query parameter is handled in this stub, while Jira's remove-actor
            // call also takes a group to remove a group actor.
            if (!ids.remove(call.query.get("user")))
                throw new JiraError(404, "The user '" + call.query.get("user") + "' is not an actor of the project role.");
        } else if (!call.method.equals("GET"))
            throw new JiraError(405, "Method not allowed");
        if (!call.method.equals("GET")) {
            actors.put(roleId, ids);
            p.put("actors", actors);
            store.put(projects, (String) p.get("id"), p);
            if (call.method.equals("DELETE"))
                return Reply.empty(204);
        }
        List<Object> shown = new ArrayList<>();
        for (Object id : ids)
            shown.add(actor((String) id, base));
        for (Object g : list(map(p.get("groupActors")).get(roleId))) {
            Map<String, Object> a = new LinkedHashMap<>();
            a.put("id", 20000 + shown.size());
            a.put("displayName", g);
            a.put("type", "atlassian-group-role-actor");
            a.put("name", g);
            a.put("actorGroup", Map.of("name", g, "displayName", g));
            shown.add(a);
        }
        Map<String, Object> out = new LinkedHashMap<>();
        out.put("self", base + "project/" + p.get("id") + "/role/" + roleId);
        out.put("name", role.get("name"));
        out.put("id", role.get("id"));
        out.put("description", role.get("description"));
        out.put("actors", shown);
        return Reply.json(200, out);
    }

    // ---- permission schemes

    Map<String, Object> schemeView(Map<String, Object> s, String base) {
        // Every grant is always included in this stub, while Jira lists a scheme's permissions
        // only when expand=permissions is requested.
        List<Object> grants = new ArrayList<>();
        for (Object o : list(s.get("permissions"))) {
            Map<String, Object> grant = new LinkedHashMap<>(map(o));
            Map<String, Object> holder = new LinkedHashMap<>(map(grant.get("holder")));
            if ("user".equals(holder.get("type")) && store.get(users, String.valueOf(holder.get("parameter"))) != null)
                holder.put("user", userRef((String) holder.get("parameter"), base));
            grant.put("holder", holder);
            grants.add(grant);
        }
        Map<String, Object> v = new LinkedHashMap<>();
        v.put("id", s.get("id"));
        v.put("self", base + "permissionscheme/" + s.get("id"));
        v.put("name", s.get("name"));
        v.put("description", s.get("description"));
        v.put("permissions", grants);
        return v;
    }

    Reply scheme(Call call, List<String> seg) throws JiraError {
        String base = base(call);
        if (seg.size() == 1 && call.method.equals("GET")) {
            List<Object> all = new ArrayList<>();
            for (Map<String, Object> s : store.list(schemes))
                all.add(schemeView(s, base));
            return Reply.json(200, Map.of("permissionSchemes", all));
        }
        Map<String, Object> s = seg.size() > 1 ? store.get(schemes, seg.get(1)) : null;
        if (s == null)
            throw new JiraError(404, "Permission scheme does not exist.");
        if (seg.size() == 2 && call.method.equals("GET"))
            return Reply.json(200, schemeView(s, base));
        if (seg.size() < 3 || !seg.get(2).equals("permission"))
            throw new JiraError(404, "No resource at " + call.path);
        List<Object> grants = list(s.get("permissions"));
        Reply reply;
        if (seg.size() == 3 && call.method.equals("POST")) {
            Map<String, Object> body = body(call);
            Map<String, Object> holder = map(body.get("holder"));
            if (!(body.get("permission") instanceof String) || holder.get("type") == null)
                throw new JiraError(400, "A permission and a holder are required.");
            if ("user".equals(holder.get("type")))
                user((String) holder.get("parameter"));
            for (Object o : grants)
                if (map(o).get("permission").equals(body.get("permission")) && map(o).get("holder").equals(holder))
                    throw new JiraError(400, "The permission grant already exists.");
            long id = 10100;
            for (Map<String, Object> x : store.list(schemes))
                for (Object o : list(x.get("permissions")))
                    id = Math.max(id, ((Number) map(o).get("id")).longValue() + 1);
            Map<String, Object> grant = new LinkedHashMap<>();
            grant.put("id", id);
            grant.put("holder", new LinkedHashMap<>(holder));
            grant.put("permission", body.get("permission"));
            grants.add(grant);
            reply = Reply.json(201, grant);
        } else if (seg.size() == 4 && call.method.equals("DELETE")) {
            if (!grants.removeIf(o -> String.valueOf(map(o).get("id")).equals(seg.get(3))))
                throw new JiraError(404, "Permission grant " + seg.get(3) + " does not exist.");
            reply = Reply.empty(204);
        } else
            throw new JiraError(405, "Method not allowed");
        s.put("permissions", grants);
        store.put(schemes, String.valueOf(s.get("id")), s);
        return reply;
    }
}
