// Stand-in for a Jira Server (the target of AtlassianServerConnector, an on-premises product not installed
// here): the REST API routes the connector calls, on the REST stand-in, over the users (with passwords),
// groups, projects, project roles and permission schemes of stubs/data/atlassian-server, kept in memory.
package targets.rest.atlassian;

import java.nio.file.Path;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import targets.rest.RestStandIn.Call;
import targets.rest.RestStandIn.Reply;

/**
 * Basic credentials are an active user's name and password; others get Jira's "Unauthorized (401)" page.
 * A user outside the group jira-administrators may only change its own password (PUT myself/password with
 * its currentPassword); anything else gets the "Forbidden (403)" page. Users are named by name: GET
 * user/search?username= lists, by startAt and maxResults, the users (active ones unless includeInactive is
 * true) whose name, display name or email starts with the text, or whose email's domain part ("@...")
 * does. POST user makes an active user from name (required, unique), password, emailAddress and
 * displayName; PUT user changes displayName, emailAddress, name or active ("true"/"false" too); PUT
 * user/password sets a password. GET project lists every project at once. A user holder of a grant, and a
 * role actor, show the user by name.
 */
public class AtlassianServerRoutes extends AtlassianRoutes {

    static final String ADMINS = "jira-administrators";

    public AtlassianServerRoutes() {
        super("atlassian-server");
    }

    @Override
    String key() {
        return "name";
    }

    @Override
    void loadOwn(Path dir) {
    }

    static JiraError htmlError(int status, String title) {
        Reply r = new Reply(status, "<html><head><title>" + title + "</title></head><body><h1>" + title
                + "</h1><p>Encountered a \"" + title + "\" error while loading this page.</p></body></html>");
        r.contentType = "text/html;charset=UTF-8";
        return new JiraError(r);
    }

    /** The signed-in user, or null. */
    Map<String, Object> caller(Call call) {
        String[] basic = call.basic();
        Map<String, Object> u = basic == null ? null : store.get(users, basic[0]);
        return u != null && active(u) && basic[1].equals(u.get("password")) ? u : null;
    }

    @Override
    void authorize(Call call, List<String> seg) throws JiraError {
        Map<String, Object> u = caller(call);
        if (u == null)
            throw htmlError(401, "Unauthorized (401)");
        boolean own = seg.size() == 2 && seg.get(0).equals("myself") && seg.get(1).equals("password");
        if (!own && !list(map(store.get(groups, ADMINS)).get("members")).contains(u.get("name")))
            throw htmlError(403, "Forbidden (403)");
    }

    @Override
    @SuppressWarnings("unchecked")
    Reply own(Call call, List<String> seg) throws JiraError {
        String path = String.join("/", seg);
        if (path.equals("user/search") && call.method.equals("GET")) {
            String q = call.query.getOrDefault("username", "").toLowerCase();
            boolean inactive = "true".equals(call.query.get("includeInactive"));
            List<Object> found = new ArrayList<>();
            for (Map<String, Object> u : store.list(users)) {
                String email = String.valueOf(u.get("emailAddress")).toLowerCase();
                if ((inactive || active(u)) && !q.isEmpty() && (((String) u.get("name")).toLowerCase().startsWith(q)
                        || String.valueOf(u.get("displayName")).toLowerCase().startsWith(q) || email.startsWith(q)
                        || (email.contains("@") && email.substring(email.indexOf('@')).startsWith(q))))
                    found.add(view(u, base(call)));
            }
            return Reply.json(200, page(found, call));
        }
        if (path.equals("user/password") && call.method.equals("PUT")) {
            Map<String, Object> u = user(call.query.get("username"));
            u.put("password", password(body(call).get("password")));
            store.put(users, (String) u.get("name"), u);
            return Reply.empty(204);
        }
        if (path.equals("myself/password") && call.method.equals("PUT")) {
            Map<String, Object> body = body(call);
            Map<String, Object> u = caller(call);
            if (!u.get("password").equals(body.get("currentPassword")))
                throw new JiraError(403, "The current password is not correct.");
            u.put("password", password(body.get("password")));
            store.put(users, (String) u.get("name"), u);
            return Reply.empty(204);
        }
        return null;
    }

    static String password(Object p) throws JiraError {
        if (!(p instanceof String) || ((String) p).length() < 4)
            throw new JiraError(400, "The password must have at least 4 characters.");
        return (String) p;
    }

    @Override
    Map<String, Object> view(Map<String, Object> u, String base) {
        Map<String, Object> v = new LinkedHashMap<>();
        v.put("self", base + "user?username=" + u.get("name"));
        v.put("key", u.get("key"));
        v.put("name", u.get("name"));
        v.put("emailAddress", u.get("emailAddress"));
        v.put("displayName", u.get("displayName"));
        v.put("active", active(u));
        v.put("deleted", false);
        v.put("timeZone", u.get("timeZone"));
        v.put("locale", u.get("locale"));
        return v;
    }

    @Override
    Map<String, Object> newUser(Map<String, Object> body) throws JiraError {
        Object name = body.get("name");
        if (!(name instanceof String) || ((String) name).isBlank())
            throw new JiraError(400, "You must specify a username.");
        if (store.get(users, (String) name) != null)
            throw new JiraError(400, "A user with that username already exists.");
        Map<String, Object> u = new LinkedHashMap<>();
        u.put("name", name);
        int last = 10000;
        for (Map<String, Object> x : store.list(users))
            last = Math.max(last, Integer.parseInt(((String) x.get("key")).replaceAll("\\D", "")));
        u.put("key", "JIRAUSER" + (last + 1));
        u.put("emailAddress", body.get("emailAddress"));
        u.put("displayName", body.get("displayName") != null ? body.get("displayName") : name);
        u.put("active", true);
        u.put("password", body.get("password") == null ? null : password(body.get("password")));
        u.put("timeZone", "UTC");
        u.put("locale", "en_US");
        return u;
    }

    @Override
    Map<String, Object> userRef(String id, String base) {
        Map<String, Object> u = store.get(users, id);
        Map<String, Object> ref = new LinkedHashMap<>();
        ref.put("self", base + "user?username=" + id);
        ref.put("key", u.get("key"));
        ref.put("name", id);
        ref.put("displayName", u.get("displayName"));
        ref.put("active", active(u));
        return ref;
    }

    @Override
    Map<String, Object> actor(String id, String base) {
        Map<String, Object> u = store.get(users, id);
        Map<String, Object> a = new LinkedHashMap<>();
        a.put("id", 10000 + Math.abs(id.hashCode() % 10000));
        a.put("displayName", u == null ? id : u.get("displayName"));
        a.put("type", "atlassian-user-role-actor");
        a.put("name", id);
        return a;
    }

    @Override
    Reply projects(Call call) throws JiraError {
        if (!call.method.equals("GET"))
            throw new JiraError(405, "Method not allowed");
        List<Object> all = new ArrayList<>();
        for (Map<String, Object> p : store.list(projects))
            all.add(projectView(p, base(call)));
        return Reply.json(200, all);
    }
}
