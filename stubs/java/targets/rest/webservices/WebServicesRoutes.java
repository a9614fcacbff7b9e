// Stand-in for a generic JSON REST API, the target of the Web Services connector (whose definition
// names every call): /api/users (offset paging, read, create, update, delete, enable, disable) and
// /api/groups (link paging, read, add and remove members), over tables in the REST stand-in's
// in-memory Store seeded from stubs/data/webservices. Calls need Basic credentials of a client in
// clients.json, or a Bearer token from POST /oauth/token (client credentials), else 401. The same
// users in XML under /xml/ (list, read, create).
package targets.rest.webservices;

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
 * GET /api/me (the calling client); GET /api/users?offset=&limit= gives {"users": [...], "offset",
 * "limit", "total"}; GET /api/users/<id>; POST /api/users; PUT /api/users/<id> (the fields given);
 * DELETE /api/users/<id>; POST /api/users/<id>/enable and /disable; GET /api/groups?page=&size= gives
 * {"groups": [...], "next": "<path of the next page>"} ("next" left out on the last page);
 * GET /api/groups/<id>; POST /api/groups/<id>/members {"userId": ...}; DELETE
 * /api/groups/<id>/members/<userId>. A user is shown with "groups": the ids of the groups it is in.
 */
public class WebServicesRoutes implements RestStandIn.Routes {

    static final String API = "/api/";

    private Store store;
    private RestStandIn server;

    @Override
    public void register(RestStandIn server) throws Exception {
        this.store = server.store();
        this.server = server;
        Path dir = Store.dataDir().resolve("webservices");
        store.load("wsusers", dir.resolve("users.json"), "id");
        store.load("wsgroups", dir.resolve("groups.json"), "id");
        store.load("wsclients", dir.resolve("clients.json"), "id");
        for (String method : new String[] { "GET", "POST", "PUT", "DELETE" })
            server.route(method, API, this::api);
        server.route("POST", "/oauth/token", this::token);
        server.route("GET", XML, this::xml);
        server.route("POST", XML, this::xml);
    }

    static final String XML = "/xml/";

    /**
     * GET /xml/me; GET /xml/users gives <users><user>...</user>...</users>, a user's groups as
     * <groups><group>id</group>...</groups>; GET /xml/users/<id>; POST /xml/users with
     * <user><userName/><firstName/><lastName/><email/></user> gives the new user (201).
     */
    Reply xml(Call call) throws Exception {
        Map<String, Object> client = client(call);
        if (client == null)
            return xmlReply(401, "<error><status>401</status><message>Invalid credentials</message></error>");
        List<String> p = call.segments(XML);
        if (p.size() == 1 && p.get(0).equals("me"))
            return xmlReply(200, "<client><id>" + client.get("id") + "</id></client>");
        if (p.isEmpty() || !p.get(0).equals("users") || p.size() > 2)
            return xmlReply(404, "<error><status>404</status><message>Not found</message></error>");
        if (p.size() == 2) {
            Map<String, Object> u = store.get("wsusers", p.get(1));
            return u == null ? xmlReply(404, "<error><status>404</status><message>User not found: " + p.get(1) + "</message></error>")
                    : xmlReply(200, xmlUser(user(u)));
        }
        if (call.method.equals("GET")) {
            StringBuilder out = new StringBuilder("<users>");
            for (Map<String, Object> u : store.list("wsusers"))
                out.append(xmlUser(user(u)));
            return xmlReply(200, out.append("</users>").toString());
        }
        org.w3c.dom.Element in = javax.xml.parsers.DocumentBuilderFactory.newInstance().newDocumentBuilder()
                .parse(new org.xml.sax.InputSource(new java.io.StringReader(call.body))).getDocumentElement();
        Map<String, Object> u = new LinkedHashMap<>();
        u.put("id", "u" + Store.newId().substring(0, 8));
        for (String f : new String[] { "userName", "firstName", "lastName", "email" }) {
            org.w3c.dom.NodeList n = in.getElementsByTagName(f);
            u.put(f, n.getLength() == 0 ? null : n.item(0).getTextContent());
        }
        if (u.get("userName") == null || "".equals(u.get("userName")))
            return xmlReply(400, "<error><status>400</status><message>userName is required</message></error>");
        for (Map<String, Object> o : store.list("wsusers"))
            if (u.get("userName").equals(o.get("userName")))
                return xmlReply(409, "<error><status>409</status><message>User already exists: " + u.get("userName") + "</message></error>");
        u.put("active", true);
        store.put("wsusers", (String) u.get("id"), u);
        return xmlReply(201, xmlUser(user(u)));
    }

    static Reply xmlReply(int status, String body) {
        Reply r = new Reply(status, "<?xml version=\"1.0\" encoding=\"UTF-8\"?>" + body);
        r.contentType = "application/xml;charset=UTF-8";
        return r;
    }

    static String xmlUser(Map<String, Object> u) {
        StringBuilder out = new StringBuilder("<user>");
        for (Map.Entry<String, Object> e : u.entrySet()) {
            if (e.getKey().equals("groups")) {
                out.append("<groups>");
                for (Object g : (List<?>) e.getValue())
                    out.append("<group>").append(g).append("</group>");
                out.append("</groups>");
            } else if (e.getValue() != null) {
                out.append('<').append(e.getKey()).append('>').append(e.getValue().toString().replace("&", "&amp;").replace("<", "&lt;"))
                        .append("</").append(e.getKey()).append('>');
            }
        }
        return out.append("</user>").toString();
    }

    /** grant_type client_credentials with client_id and client_secret of a client in clients.json. */
    Reply token(Call call) {
        // Client credentials are read only from the form body. An OAuth 2.0 authorization server
        // must also accept them in an HTTP Basic Authorization header, but here a request that
        // sends them only that way gets invalid_client.
        Map<String, String> form = call.form();
        Map<String, Object> client = form.get("client_id") == null ? null : store.get("wsclients", form.get("client_id"));
        // A wrong or missing grant_type is answered like a bad client, with 401 and
        // invalid_client. OAuth 2.0 instead specifies 400 with unsupported_grant_type (or
        // invalid_request when it is missing).
        if (!"client_credentials".equals(form.get("grant_type")) || client == null || !client.get("secret").equals(form.get("client_secret")))
            return Reply.json(401, Map.of("error", "invalid_client"));
        return Reply.json(200, Map.of("access_token", server.issueToken(), "token_type", "Bearer", "expires_in", 3600));
    }

    static Reply error(int status, String message) {
        return Reply.json(status, Map.of("error", message, "status", status));
    }

    /** The client the call's Basic credentials or Bearer token name, or null. */
    Map<String, Object> client(Call call) {
        String[] basic = call.basic();
        Map<String, Object> client = basic == null ? null : store.get("wsclients", basic[0]);
        if (server.validToken(call.bearer()))
            return Map.of("id", "oauth2-client", "secret", "");
        return client == null || !basic[1].equals(client.get("secret")) ? null : client;
    }

    Reply api(Call call) {
        Map<String, Object> client = client(call);
        if (client == null)
            return error(401, "Invalid credentials");
        List<String> p = call.segments(API);
        if (p.isEmpty())
            return error(404, "Not found");
        switch (p.get(0)) {
        case "me":
            return Reply.json(200, Map.of("id", client.get("id")));
        case "users":
            return users(call, p);
        case "groups":
            return groups(call, p);
        default:
            return error(404, "Not found");
        }
    }

    Reply users(Call call, List<String> p) {
        if (p.size() == 1 && call.method.equals("GET")) {
            int offset = Integer.parseInt(call.query.getOrDefault("offset", "0"));
            int limit = Integer.parseInt(call.query.getOrDefault("limit", "50"));
            List<Map<String, Object>> all = new ArrayList<>();
            for (Map<String, Object> u : store.list("wsusers"))
                all.add(user(u));
            Map<String, Object> body = new LinkedHashMap<>();
            body.put("users", new ArrayList<>(all.subList(Math.min(offset, all.size()), Math.min(offset + limit, all.size()))));
            body.put("offset", offset);
            body.put("limit", limit);
            body.put("total", all.size());
            return Reply.json(200, body);
        }
        if (p.size() == 1 && call.method.equals("POST")) {
            Map<String, Object> in = (Map<String, Object>) call.json();
            if (in == null || in.get("userName") == null)
                return error(400, "userName is required");
            for (Map<String, Object> u : store.list("wsusers"))
                if (in.get("userName").equals(u.get("userName")))
                    return error(409, "User already exists: " + in.get("userName"));
            Map<String, Object> u = new LinkedHashMap<>();
            u.put("id", "u" + Store.newId().substring(0, 8));
            for (String f : new String[] { "userName", "firstName", "lastName", "email" })
                u.put(f, in.get(f));
            u.put("active", true);
            store.put("wsusers", (String) u.get("id"), u);
            return Reply.json(201, user(u));
        }
        Map<String, Object> u = store.get("wsusers", p.get(1));
        if (u == null)
            return error(404, "User not found: " + p.get(1));
        if (p.size() == 3 && call.method.equals("POST") && (p.get(2).equals("enable") || p.get(2).equals("disable"))) {
            u.put("active", p.get(2).equals("enable"));
            store.put("wsusers", p.get(1), u);
            return Reply.json(200, user(u));
        }
        if (p.size() != 2)
            return error(404, "Not found");
        switch (call.method) {
        case "GET":
            return Reply.json(200, user(u));
        case "PUT":
            Map<String, Object> in = (Map<String, Object>) call.json();
            for (String f : new String[] { "firstName", "lastName", "email" })
                if (in != null && in.get(f) != null && !"".equals(in.get(f)))
                    u.put(f, in.get(f));
            store.put("wsusers", p.get(1), u);
            return Reply.json(200, user(u));
        case "DELETE":
            store.remove("wsusers", p.get(1));
            for (Map<String, Object> g : store.list("wsgroups")) {
                ((List<Object>) g.get("members")).remove(p.get(1));
                store.put("wsgroups", (String) g.get("id"), g);
            }
            return Reply.empty(204);
        default:
            return error(405, "Method not allowed");
        }
    }

    Reply groups(Call call, List<String> p) {
        if (p.size() == 1 && call.method.equals("GET")) {
            int page = Integer.parseInt(call.query.getOrDefault("page", "1"));
            int size = Integer.parseInt(call.query.getOrDefault("size", "50"));
            List<Map<String, Object>> all = store.list("wsgroups");
            int from = Math.min(all.size(), (page - 1) * size);
            List<Map<String, Object>> out = new ArrayList<>();
            for (Map<String, Object> g : all.subList(from, Math.min(all.size(), from + size)))
                out.add(group(g));
            Map<String, Object> body = new LinkedHashMap<>();
            body.put("groups", out);
            if (from + size < all.size())
                body.put("next", "/api/groups?page=" + (page + 1) + "&size=" + size);
            return Reply.json(200, body);
        }
        Map<String, Object> g = store.get("wsgroups", p.get(1));
        if (g == null)
            return error(404, "Group not found: " + p.get(1));
        List<Object> members = (List<Object>) g.get("members");
        if (p.size() == 2 && call.method.equals("GET"))
            return Reply.json(200, group(g));
        if (p.size() == 3 && p.get(2).equals("members") && call.method.equals("POST")) {
            Map<String, Object> in = (Map<String, Object>) call.json();
            Object userId = in == null ? null : in.get("userId");
            if (userId == null || store.get("wsusers", userId.toString()) == null)
                return error(404, "User not found: " + userId);
            if (!members.contains(userId))
                members.add(userId);
            store.put("wsgroups", p.get(1), g);
            return Reply.json(200, group(g));
        }
        if (p.size() == 4 && p.get(2).equals("members") && call.method.equals("DELETE")) {
            if (!members.remove(p.get(3)))
                return error(404, "Not a member: " + p.get(3));
            store.put("wsgroups", p.get(1), g);
            return Reply.empty(204);
        }
        return error(404, "Not found");
    }

    Map<String, Object> user(Map<String, Object> u) {
        Map<String, Object> out = new LinkedHashMap<>(u);
        List<Object> groups = new ArrayList<>();
        for (Map<String, Object> g : store.list("wsgroups"))
            if (((List<?>) g.get("members")).contains(u.get("id")))
                groups.add(g.get("id"));
        out.put("groups", groups);
        return out;
    }

    static Map<String, Object> group(Map<String, Object> g) {
        Map<String, Object> out = new LinkedHashMap<>(g);
        out.remove("members");
        return out;
    }
}
