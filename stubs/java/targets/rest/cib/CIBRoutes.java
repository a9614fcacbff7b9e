// Stand-in for the Cloud Identity Bridge (the gateway that CIBConnector talks to, a service not reachable here):
// its REST face under /CloudGateway/rest/ on the REST stand-in. It keeps the accounts and groups of each proxied
// application (target system) in the in-memory Store, seeded from stubs/data/cib/<target>/, and carries out the
// plans that the connector forwards. Query strings are read with the project's own bridge-side request object.
package targets.rest.cib;

import java.io.File;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import branobex.connector.cib.request.IIQRequestObject;
import branobex.object.Filter;
import branobex.search.MapMatcher;
import targets.rest.Json;
import targets.rest.RestStandIn;
import targets.rest.RestStandIn.Call;
import targets.rest.RestStandIn.Reply;
import targets.rest.Store;

/**
 * Calls carry Basic credentials of the bridge's admin (bridge.json), else 401. Under Targets/&lt;target&gt;/:
 * Ping; Users and Groups (GET: a page, startIndex the page number from 0 and count its size, an optional
 * SCIM-style filter; stopAggregation=true ends it; POST: a plan in map form, carried out request by request);
 * GetUserObject and GetGroupObject (the id in the nativeId header); Authenticate (POST userName, password). Failures are a Java exception in the form
 * {ExceptionType=..., LocalizedMessage=..., StackTrace=[...]} as a JSON string.
 */
public class CIBRoutes implements RestStandIn.Routes {

    static final String BASE = "/CloudGateway/rest/";

    private Store store;
    private Map<String, Object> admin;

    static String users(String target) {
        return "cib/" + target + "/users";
    }

    static String groups(String target) {
        return "cib/" + target + "/groups";
    }

    @Override
    @SuppressWarnings("unchecked")
    public void register(RestStandIn server) throws Exception {
        store = server.store();
        Path dir = Store.dataDir().resolve("cib");
        admin = (Map<String, Object>) Json.parse(Files.readString(dir.resolve("bridge.json")));
        for (File t : dir.toFile().listFiles(File::isDirectory)) {
            store.load(users(t.getName()), t.toPath().resolve("users.json"), "id");
            store.load(groups(t.getName()), t.toPath().resolve("groups.json"), "id");
        }
        server.route("GET", BASE, this::handle);
        server.route("POST", BASE, this::handle);
    }

    /** A failure as the bridge reports it: the exception's class, message and where it was raised. */
    static Reply failure(int status, String exceptionType, String message) {
        return Reply.json(status, "{ExceptionType=" + exceptionType + ", LocalizedMessage=" + message
                + ", StackTrace=[CIBRoutes.handle(CIBRoutes.java:1)]}");
    }

    @SuppressWarnings("unchecked")
    Reply handle(Call call) throws Exception {
        String[] cred = call.basic();
        if (cred == null || !cred[0].equals(admin.get("userID")) || !cred[1].equals(admin.get("password")))
            return Reply.empty(401);
        List<String> seg = call.segments(BASE);
        if (seg.size() == 1 && "Ping".equals(seg.get(0)))
            return Reply.json(200, Map.of("result", Map.of("data", "Ping successful")));
        if (seg.size() < 3 || !"Targets".equals(seg.get(0)))
            return failure(404, "branobex.connector.ConnectorException", "Unknown resource " + call.path);
        String target = seg.get(1), resource = seg.get(2);
        if (!store.hasTable(users(target)))
            return failure(404, "branobex.connector.ConnectorException", "Target " + target + " is not defined");
        String table = resource.contains("User") ? users(target) : groups(target);
        switch (resource) {
        case "Ping":
            return Reply.json(200, Map.of("result", Map.of("data", "Ping successful")));
        case "GetUserObject":
        case "GetGroupObject":
            String id = call.header("nativeId");
            while (id != null && id.contains("%"))
                id = URLDecoder.decode(id, StandardCharsets.UTF_8);
            Map<String, Object> rec = id == null ? null : store.get(table, id);
            if (rec == null)
                return failure(404, "branobex.connector.ObjectNotFoundException", "Object " + id + " not found");
            return Reply.json(200, Map.of("data", toObject(rec, table)));
        case "Authenticate":
            Map<String, Object> auth = (Map<String, Object>) call.json();
            Map<String, Object> user = store.get(users(target), String.valueOf(auth.get("userName")));
            if (user == null)
                return failure(404, "branobex.connector.ObjectNotFoundException", "Account " + auth.get("userName") + " not found");
            if (!String.valueOf(user.get("password")).equals(auth.get("password")))
                return failure(401, "branobex.connector.AuthenticationFailedException", "Wrong password for " + auth.get("userName"));
            return Reply.json(200, toObject(user, users(target)));
        case "Users":
        case "Groups":
            return "GET".equals(call.method) ? page(call, table) : provision(call, target);
        default:
            return failure(501, "java.lang.UnsupportedOperationException", resource + " is not supported");
        }
    }

    /** One page of objects; the query is read the way the bridge reads it (decoded once, then split). */
    Reply page(Call call, String table) throws Exception {
        IIQRequestObject req = new IIQRequestObject();
        req.setQueryParam(call.rawQuery() == null ? null : URLDecoder.decode(call.rawQuery(), StandardCharsets.UTF_8));
        Map<String, Object> options = req.getOptions();
        String token = cookie(call, "aggCookie");
        if ("true".equals(options.get("stopAggregation"))) {
            if (token != null)
                aggregations.remove(token);
            return Reply.json(200, Map.of("result", "stopped"));
        }
        int pageNo = req.getPageNo(options), count = req.getBlockSize(options);
        Filter filter = req.getFilter(options);
        // later pages carry only the aggregation's cookie: its filter is the one the first page named
        if (filter == null && token != null && aggregations.containsKey(token + table))
            filter = aggregations.get(token + table).orElse(null);
        else {
            token = Store.newId();
            aggregations.put(token + table, java.util.Optional.ofNullable(filter));
        }
        List<Map<String, Object>> matching = new ArrayList<>();
        for (Map<String, Object> rec : store.list(table))
            if (new MapMatcher(filter).matches(rec))
                matching.add(toObject(rec, table));
        int from = Math.min(pageNo * count, matching.size()), to = Math.min(from + count, matching.size());
        return Reply.json(200, Map.of("data", matching.subList(from, to))).header("Set-Cookie", "aggCookie=" + token + "; Path=/");
    }

    /** The aggregations going on: their cookie (and table) and their filter. */
    private final Map<String, java.util.Optional<Filter>> aggregations = new java.util.concurrent.ConcurrentHashMap<>();

    static String cookie(Call call, String name) {
        for (String header : call.headers("Cookie"))
            for (String c : header.split(";"))
                if (c.trim().startsWith(name + "="))
                    return c.trim().substring(name.length() + 1);
        return null;
    }

    /** A record in the map form of a ResourceObject; the password is not given out. */
    static Map<String, Object> toObject(Map<String, Object> rec, String table) {
        Map<String, Object> attrs = new LinkedHashMap<>(rec);
        attrs.remove("password");
        Map<String, Object> obj = new LinkedHashMap<>();
        obj.put("identity", rec.get("id"));
        obj.put("displayName", rec.containsKey("name") ? rec.get("name") : rec.get("email"));
        obj.put("objectType", table.endsWith("/users") ? "account" : "group");
        obj.put("attributes", attrs);
        return obj;
    }

    /** Carries out each request of the plan and answers with the plan, each request with its result. */
    @SuppressWarnings("unchecked")
    Reply provision(Call call, String target) {
        Map<String, Object> plan = (Map<String, Object>) call.json();
        boolean failed = false;
        for (String key : new String[] { "accounts", "objectRequests" }) {
            if (!(plan.get(key) instanceof List))
                continue;
            for (Object o : (List<Object>) plan.get(key)) {
                Map<String, Object> req = (Map<String, Object>) o;
                String error = apply(req, "accounts".equals(key) ? users(target) : groups(target), target);
                Map<String, Object> result = new LinkedHashMap<>();
                result.put("status", error == null ? "committed" : "failed");
                if (error != null) {
                    result.put("errors", List.of(Map.of("error_msg", error, "error_type", "Error")));
                    failed = true;
                }
                req.put("result", result);
            }
        }
        Map<String, Object> out = new LinkedHashMap<>();
        out.put("ProvisioningResult", Map.of("status", failed ? "failed" : "committed"));
        out.put("ProvisioningPlan", plan);
        return Reply.json(200, out);
    }

    /** One request on one account or group; null when done, else why not. */
    @SuppressWarnings("unchecked")
    String apply(Map<String, Object> req, String table, String target) {
        String id = (String) req.get("nativeIdentity");
        String op = req.get("op") == null ? "Modify" : (String) req.get("op");
        Map<String, Object> rec = id == null ? null : store.get(table, id);
        if ("Create".equals(op)) {
            if (rec != null)
                return "Object " + id + " already exists";
            rec = new LinkedHashMap<>();
            rec.put("id", id);
        } else if (rec == null) {
            return "Object " + id + " not found";
        }
        switch (op) {
        case "Delete":
            store.remove(table, id);
            // a deleted group leaves every user's groups
            for (Map<String, Object> u : table.equals(groups(target)) ? store.list(users(target)) : List.<Map<String, Object>>of()) {
                Object held = u.get("groups");
                List<Object> left = new ArrayList<>(held instanceof List ? (List<Object>) held : java.util.Collections.singletonList(held));
                if (left.remove(id)) {
                    u.put("groups", left);
                    store.put(users(target), String.valueOf(u.get("id")), u);
                }
            }
            return null;
        case "Disable":
        case "Enable":
            rec.put("IIQDisabled", "Disable".equals(op));
            break;
        case "Unlock":
            rec.put("IIQLocked", false);
            break;
        default:
        }
        for (Object o : req.get("attributes") instanceof List ? (List<Object>) req.get("attributes") : List.of()) {
            Map<String, Object> a = (Map<String, Object>) o;
            String name = (String) a.get("name"), aop = a.get("op") == null ? "Set" : (String) a.get("op");
            Object value = a.get("value");
            if ("groups".equals(name))
                for (Object g : value instanceof List ? (List<Object>) value : List.of(value))
                    if (store.get(groups(target), String.valueOf(g)) == null)
                        return "Group " + g + " not found";
            if ("Set".equals(aop)) {
                rec.put(name, value);
                continue;
            }
            List<Object> values = new ArrayList<>();
            if (rec.get(name) instanceof List)
                values.addAll((List<Object>) rec.get(name));
            else if (rec.get(name) != null)
                values.add(rec.get(name));
            for (Object v : value instanceof List ? (List<Object>) value : List.of(value))
                if ("Add".equals(aop) && !values.contains(v))
                    values.add(v);
                else if (!"Add".equals(aop))
                    values.remove(v);
            rec.put(name, values);
        }
        store.put(table, id, rec);
        return null;
    }
}
