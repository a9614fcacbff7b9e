// Stand-in for Yammer's REST API v1 (the target of YammerConnector, a SaaS not reachable here): the routes
// of the REST stand-in under /api/v1 that the connector reads (users, groups, a group's members), over
// tables in its in-memory Store seeded from stubs/data/yammer/<table>.json. The connector fixes the host
// www.yammer.com, so this runs over TLS on port 443 (RestStandIn --https).
package targets.rest.yammer;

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
 * Calls carry a Bearer token from the tokens table (else 401). Lists give 50 entries a page
 * (page=1, 2, …): /users.json and /groups.json as JSON arrays, /users/in_group/<id>.json as
 * {"users": [...], "more_available": …}. Deleted users are left out of lists but can be read by id.
 * Users are shown with their network's name and domains and their email as a contact address.
 */
public class YammerRoutes implements RestStandIn.Routes {

    static final String API = "/api/v1/";
    static final String SITE = "https://www.yammer.com";
    static final int PAGE = 50;

    private Store store;

    @Override
    public void register(RestStandIn server) throws Exception {
        this.store = server.store();
        Path dir = Store.dataDir().resolve("yammer");
        store.load("network", dir.resolve("network.json"), "id");
        store.load("users", dir.resolve("users.json"), "id");
        store.load("groups", dir.resolve("groups.json"), "id");
        store.load("tokens", dir.resolve("tokens.json"), "token");
        server.route("GET", API, this::api);
    }

    static Reply error(int status, String message) {
        return Reply.json(status, Map.of("response", Map.of("message", message, "code", status, "stat", "fail")));
    }

    /** users.json, users/<id>.json, users/in_group/<id>.json, groups.json, groups/<id>.json */
    Reply api(Call call) {
        String token = call.bearer();
        if (token == null || store.get("tokens", token) == null)
            return error(401, "Token not found.");
        List<String> p = call.segments(API);
        if (p.isEmpty())
            return error(404, "Not found");
        p.set(p.size() - 1, p.get(p.size() - 1).replaceFirst("\\.json$", ""));
        int page = Integer.parseInt(call.query.getOrDefault("page", "1"));
        if (p.get(0).equals("users")) {
            if (p.size() == 1)
                return Reply.json(200, page(users(null), page));
            if (p.size() == 3 && p.get(1).equals("in_group")) {
                if (store.get("groups", p.get(2)) == null)
                    return error(404, "Group not found");
                List<Map<String, Object>> members = users(p.get(2));
                Map<String, Object> body = new LinkedHashMap<>();
                body.put("users", page(members, page));
                body.put("more_available", page * PAGE < members.size());
                return Reply.json(200, body);
            }
            Map<String, Object> u = p.size() == 2 ? store.get("users", p.get(1)) : null;
            return u == null ? error(404, "User not found") : Reply.json(200, user(u));
        }
        if (p.get(0).equals("groups")) {
            if (p.size() == 1) {
                List<Map<String, Object>> groups = new ArrayList<>();
                for (Map<String, Object> g : store.list("groups"))
                    groups.add(group(g));
                return Reply.json(200, page(groups, page));
            }
            Map<String, Object> g = p.size() == 2 ? store.get("groups", p.get(1)) : null;
            return g == null ? error(404, "Group not found") : Reply.json(200, group(g));
        }
        return error(404, "Not found");
    }

    /** The users that aren't deleted, all of them or a group's members, as the API shows them. */
    List<Map<String, Object>> users(String groupId) {
        List<?> members = groupId == null ? null : (List<?>) store.get("groups", groupId).get("member_ids");
        List<Map<String, Object>> out = new ArrayList<>();
        for (Map<String, Object> u : store.list("users"))
            if (!"deleted".equals(u.get("state")) && (members == null || members.contains(u.get("id"))))
                out.add(user(u));
        return out;
    }

    static <T> List<T> page(List<T> all, int page) {
        int from = Math.min(all.size(), Math.max(0, (page - 1) * PAGE));
        return new ArrayList<>(all.subList(from, Math.min(all.size(), from + PAGE)));
    }

    Map<String, Object> user(Map<String, Object> u) {
        Map<String, Object> network = store.list("network").get(0);
        Map<String, Object> out = new LinkedHashMap<>();
        out.put("type", "user");
        out.put("id", u.get("id"));
        out.put("name", u.get("name"));
        out.put("full_name", u.get("full_name"));
        out.put("state", u.get("state"));
        out.put("admin", u.get("admin"));
        out.put("job_title", u.get("job_title"));
        out.put("department", u.get("department"));
        out.put("location", u.get("location"));
        out.put("summary", u.get("summary"));
        out.put("network_id", network.get("id"));
        out.put("network_name", network.get("name"));
        out.put("network_domains", network.get("domains"));
        out.put("url", SITE + API + "users/" + u.get("id"));
        out.put("web_url", SITE + "/" + network.get("permalink") + "/users/" + u.get("name"));
        out.put("contact", Map.of("email_addresses", List.of(Map.of("type", "primary", "address", u.get("email"))),
                "phone_numbers", List.of()));
        return out;
    }

    Map<String, Object> group(Map<String, Object> g) {
        Map<String, Object> network = store.list("network").get(0);
        Map<String, Object> out = new LinkedHashMap<>(g);
        out.remove("member_ids");
        out.put("type", "group");
        out.put("network_id", network.get("id"));
        out.put("url", SITE + API + "groups/" + g.get("id"));
        out.put("web_url", SITE + "/" + network.get("permalink") + "/#/threads/inGroup?type=in_group&feedId=" + g.get("id"));
        out.put("stats", Map.of("members", users(String.valueOf(g.get("id"))).size()));
        return out;
    }
}
