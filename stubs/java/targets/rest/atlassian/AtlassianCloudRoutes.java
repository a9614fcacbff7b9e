// Stand-in for a Jira Cloud site (the target of AtlassianConnector, a cloud service not reachable here): the
// REST API v2 routes the connector calls, on the REST stand-in, over the users, groups, projects, project roles
// and permission schemes of stubs/data/atlassian, kept in memory. Calls carry an account's email and API token.
package targets.rest.atlassian;

import java.nio.file.Path;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import targets.rest.RestStandIn.Call;
import targets.rest.RestStandIn.Reply;
import targets.rest.Store;

/**
 * Basic credentials are an email and the API token tokens.json gives it. An email without a token gets 401
 * "error.no-permission", a wrong token 401 "Basic authentication with passwords is deprecated ...". Users
 * are named by accountId: GET users lists every account (inactive and app accounts too) by startAt and
 * maxResults; GET user/search lists the active ones whose display name or email starts with query (any
 * case; no value: all). POST user makes an active "atlassian" account from emailAddress (required, unique)
 * and displayName. Projects come from GET project/search in pages (startAt, maxResults; nextPage while
 * more follow). A user holder of a grant, and a role actor, show the user as {accountId}.
 */
public class AtlassianCloudRoutes extends AtlassianRoutes {

    static final String DEPRECATED = "Basic authentication with passwords is deprecated.  For more information, see: "
            + "https://developer.atlassian.com/cloud/jira/platform/deprecation-notice-basic-auth/";

    public AtlassianCloudRoutes() {
        super("atlassian");
    }

    @Override
    String key() {
        return "accountId";
    }

    @Override
    void loadOwn(Path dir) throws Exception {
        store.load(data + "/tokens", dir.resolve("tokens.json"), "email");
    }

    @Override
    void authorize(Call call, List<String> seg) throws JiraError {
        String[] basic = call.basic();
        Map<String, Object> token = basic == null ? null : store.get(data + "/tokens", basic[0]);
        if (token == null)
            throw new JiraError(new Reply(401, "{\"errorMessages\":[\"error.no-permission\"],\"errors\":{}}"));
        if (!token.get("token").equals(basic[1])) {
            Reply r = new Reply(401, DEPRECATED);
            r.contentType = "text/plain;charset=UTF-8";
            throw new JiraError(r);
        }
    }

    @Override
    Reply own(Call call, List<String> seg) throws JiraError {
        if (!call.method.equals("GET"))
            return null;
        if (seg.size() == 1 && seg.get(0).equals("users")) {
            List<Object> all = new ArrayList<>();
            for (Map<String, Object> u : store.list(users))
                all.add(view(u, base(call)));
            return Reply.json(200, page(all, call));
        }
        if (seg.size() == 2 && seg.get(0).equals("user") && seg.get(1).equals("search")) {
            String q = call.query.getOrDefault("query", "").toLowerCase();
            List<Object> found = new ArrayList<>();
            for (Map<String, Object> u : store.list(users))
                if (active(u) && (String.valueOf(u.get("displayName")).toLowerCase().startsWith(q)
                        || String.valueOf(u.get("emailAddress")).toLowerCase().startsWith(q)))
                    found.add(view(u, base(call)));
            return Reply.json(200, page(found, call));
        }
        if (seg.size() == 2 && seg.get(0).equals("project") && seg.get(1).equals("search"))
            return projectSearch(call);
        return null;
    }

    @Override
    Map<String, Object> view(Map<String, Object> u, String base) {
        Map<String, Object> v = new LinkedHashMap<>();
        v.put("self", base + "user?accountId=" + u.get("accountId"));
        v.put("accountId", u.get("accountId"));
        v.put("accountType", u.getOrDefault("accountType", "atlassian"));
        if (u.get("emailAddress") != null)
            v.put("emailAddress", u.get("emailAddress"));
        v.put("displayName", u.get("displayName"));
        v.put("active", active(u));
        v.put("timeZone", u.get("timeZone"));
        v.put("locale", u.get("locale"));
        return v;
    }

    @Override
    Map<String, Object> newUser(Map<String, Object> body) throws JiraError {
        Object email = body.get("emailAddress");
        if (!(email instanceof String) || !((String) email).contains("@"))
            throw new JiraError(400, "An email address is required to create a user.");
        for (Map<String, Object> u : store.list(users))
            if (((String) email).equalsIgnoreCase((String) u.get("emailAddress")))
                throw new JiraError(400, "A user with email address '" + email + "' already exists.");
        Map<String, Object> u = new LinkedHashMap<>();
        u.put("accountId", "712020:" + Store.newId().substring(0, 24));
        u.put("accountType", "atlassian");
        u.put("emailAddress", email);
        u.put("displayName", body.get("displayName") != null ? body.get("displayName") : ((String) email).split("@")[0]);
        u.put("active", true);
        u.put("timeZone", "UTC");
        u.put("locale", "en_US");
        return u;
    }

    @Override
    Map<String, Object> userRef(String id, String base) {
        Map<String, Object> u = store.get(users, id);
        Map<String, Object> ref = new LinkedHashMap<>();
        ref.put("self", base + "user?accountId=" + id);
        ref.put("accountId", id);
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
        a.put("actorUser", Map.of("accountId", id));
        return a;
    }

    @Override
    Reply projects(Call call) throws JiraError {
        throw new JiraError(404, "No resource at " + call.path);
    }

    /** GET project/search: a page of projects, with nextPage while more follow. */
    Reply projectSearch(Call call) {
        String base = base(call);
        List<Object> all = new ArrayList<>();
        for (Map<String, Object> p : store.list(projects))
            all.add(projectView(p, base));
        int start = Math.max(0, number(call.query.get("startAt"), 0));
        int max = number(call.query.get("maxResults"), 50);
        List<Object> values = page(all, call);
        Map<String, Object> out = new LinkedHashMap<>();
        out.put("self", base + "project/search?startAt=" + start + "&maxResults=" + max);
        if (start + values.size() < all.size())
            out.put("nextPage", base + "project/search?startAt=" + (start + values.size()) + "&maxResults=" + max);
        out.put("maxResults", max);
        out.put("startAt", start);
        out.put("total", all.size());
        out.put("isLast", start + values.size() >= all.size());
        out.put("values", values);
        return Reply.json(200, out);
    }
}
