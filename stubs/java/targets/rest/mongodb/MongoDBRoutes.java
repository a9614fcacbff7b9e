// Stand-in helper for the MongoDB Atlas administration API that MongoDBAtlasConnector and MongoDBCloudConnector
// call (a cloud service not reachable here): HTTP Digest sign-in with an API key pair, the organizations and
// projects (groups) the key belongs to, and paged lists, over the stand-in's in-memory Store.
// MongoDBAtlasRoutes and MongoDBCloudRoutes add the users of each connector.
package targets.rest.mongodb;

import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import targets.rest.RestStandIn;
import targets.rest.RestStandIn.Call;
import targets.rest.RestStandIn.Reply;
import targets.rest.Store;

/**
 * Calls go to /api/atlas/v1.0/... . A call without a valid Digest Authorization (RFC 7616, MD5, qop auth) gets
 * 401 with a WWW-Authenticate challenge: realm "MMS Public API" and a fresh nonce. The answer must name a
 * nonce the stand-in gave out and the URI called; its username is the public key of apikeys.json, and the
 * response is checked with that key's private key. A key sees its own organization and that
 * organization's projects (GET orgs, GET groups). Lists are {results, links, totalCount}, paged by
 * itemsPerPage (100 by default, at most 500) and pageNum (from 1), with a link of rel "next" while more
 * follow. Errors are {detail, error, errorCode, reason}.
 */
public abstract class MongoDBRoutes implements RestStandIn.Routes {

    static final String API = "/api/atlas/v1.0/";
    static final String REALM = "MMS Public API";

    protected Store store;
    protected final String data;
    protected final String orgs, groups, keys;
    private final Set<String> nonces = ConcurrentHashMap.newKeySet();

    /** A refusal, answered as Atlas's error document. */
    static class AtlasError extends Exception {
        private static final long serialVersionUID = 1L;
        final int status;
        final String code;

        AtlasError(int status, String code, String detail) {
            super(detail);
            this.status = status;
            this.code = code;
        }
    }

    protected MongoDBRoutes(String data) {
        this.data = data;
        orgs = data + "/orgs";
        groups = data + "/groups";
        keys = data + "/apikeys";
    }

    /** The calls of one connector's users; null when the call is not one of them. */
    abstract Reply users(Call call, List<String> seg, Map<String, Object> key) throws AtlasError;

    /** Seeds the flavour's own tables. */
    abstract void loadOwn(Path dir) throws Exception;

    @Override
    public void register(RestStandIn server) throws Exception {
        store = server.store();
        Path dir = Store.dataDir().resolve(data);
        store.load(orgs, dir.resolve("orgs.json"), "id");
        store.load(groups, dir.resolve("groups.json"), "id");
        store.load(keys, dir.resolve("apikeys.json"), "publicKey");
        loadOwn(dir);
        server.route("*", API, this::api);
    }

    Reply api(Call call) {
        try {
            Map<String, Object> key = authorize(call);
            if (key == null)
                return challenge(error(401, "UNAUTHORIZED", "You are not authorized for this resource."));
            List<String> seg = call.segments(API);
            if (seg.size() == 1 && seg.get(0).equals("orgs") && call.method.equals("GET"))
                return Reply.json(200, page(call, List.of(view(store.get(orgs, (String) key.get("orgId")), "name")), API + "orgs"));
            if (seg.size() == 1 && seg.get(0).equals("groups") && call.method.equals("GET"))
                return Reply.json(200, page(call, projectsOf(key), API + "groups"));
            Reply r = users(call, seg, key);
            if (r == null)
                throw new AtlasError(404, "RESOURCE_NOT_FOUND", "Cannot find resource " + call.path + ".");
            return r;
        } catch (AtlasError e) {
            return error(e.status, e.code, e.getMessage());
        }
    }

    static Reply error(int status, String code, String detail) {
        Map<String, Object> body = new LinkedHashMap<>();
        body.put("detail", detail);
        body.put("error", status);
        body.put("errorCode", code);
        body.put("parameters", List.of());
        body.put("reason", status == 401 ? "Unauthorized" : status == 404 ? "Not Found" : status == 409 ? "Conflict" : "Bad Request");
        return Reply.json(status, body);
    }

    Reply challenge(Reply reply) {
        String nonce = UUID.randomUUID().toString().replace("-", "");
        nonces.add(nonce);
        return reply.header("WWW-Authenticate", "Digest realm=\"" + REALM + "\", domain=\"\", nonce=\"" + nonce
                + "\", algorithm=MD5, qop=\"auth\", stale=false");
    }

    /** The API key whose Digest answer is right, or null. */
    Map<String, Object> authorize(Call call) {
        String auth = call.header("Authorization");
        if (auth == null || !auth.regionMatches(true, 0, "Digest ", 0, 7))
            return null;
        Map<String, String> p = new LinkedHashMap<>();
        Matcher m = Pattern.compile("(\\w+)=(?:\"([^\"]*)\"|([^,\\s]*))").matcher(auth.substring(7));
        while (m.find())
            p.put(m.group(1), m.group(2) != null ? m.group(2) : m.group(3));
        Map<String, Object> key = p.get("username") == null ? null : store.get(keys, p.get("username"));
        String uri = p.getOrDefault("uri", "");
        String called = call.path + (call.rawQuery() == null ? "" : "?" + call.rawQuery());
        if (key == null || !REALM.equals(p.get("realm")) || !nonces.contains(p.get("nonce"))
                || !(uri.equals(called) || uri.endsWith("//" + call.header("Host") + called)))
            return null;
        String ha1 = md5(p.get("username") + ":" + REALM + ":" + key.get("privateKey"));
        String ha2 = md5(call.method + ":" + uri);
        String expected = p.get("qop") == null ? md5(ha1 + ":" + p.get("nonce") + ":" + ha2)
                : md5(ha1 + ":" + p.get("nonce") + ":" + p.get("nc") + ":" + p.get("cnonce") + ":" + p.get("qop") + ":" + ha2);
        return expected.equals(p.get("response")) ? key : null;
    }

    static String md5(String text) {
        try {
            StringBuilder hex = new StringBuilder();
            for (byte b : MessageDigest.getInstance("MD5").digest(text.getBytes(StandardCharsets.UTF_8)))
                hex.append(String.format("%02x", b));
            return hex.toString();
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    /** The projects of the key's organization. */
    List<Object> projectsOf(Map<String, Object> key) {
        List<Object> out = new ArrayList<>();
        for (Map<String, Object> g : store.list(groups))
            if (key.get("orgId").equals(g.get("orgId")))
                out.add(view(g, "name", "orgId", "clusterCount", "created"));
        return out;
    }

    /** A project of the key's organization, or 404. */
    Map<String, Object> project(Map<String, Object> key, String id) throws AtlasError {
        Map<String, Object> g = store.get(groups, id);
        if (g == null || !key.get("orgId").equals(g.get("orgId")))
            throw new AtlasError(404, "GROUP_NOT_FOUND", "No group with ID " + id + " exists.");
        return g;
    }

    /** A copy with id and the named fields (those present). */
    static Map<String, Object> view(Map<String, Object> record, String... fields) {
        Map<String, Object> v = new LinkedHashMap<>();
        v.put("id", record.get("id"));
        for (String f : fields)
            if (record.containsKey(f))
                v.put(f, record.get(f));
        return v;
    }

    static int number(String value, int dflt) {
        try {
            return value == null || value.isEmpty() ? dflt : Integer.parseInt(value);
        } catch (NumberFormatException e) {
            return dflt;
        }
    }

    /** One page of a list: {links, results, totalCount}. */
    static Map<String, Object> page(Call call, List<Object> all, String path) throws AtlasError {
        int per = number(call.query.get("itemsPerPage"), 100);
        int num = number(call.query.get("pageNum"), 1);
        if (per < 1 || per > 500 || num < 1)
            throw new AtlasError(400, "INVALID_QUERY_PARAMETER", "Invalid itemsPerPage or pageNum.");
        String base = "http://" + call.header("Host") + path + "?itemsPerPage=" + per + "&pageNum=";
        List<Object> links = new ArrayList<>();
        links.add(Map.of("href", base + num, "rel", "self"));
        if ((long) per * num < all.size())
            links.add(Map.of("href", base + (num + 1), "rel", "next"));
        if (num > 1)
            links.add(Map.of("href", base + (num - 1), "rel", "previous"));
        int from = Math.min(all.size(), per * (num - 1));
        Map<String, Object> out = new LinkedHashMap<>();
        out.put("links", links);
        out.put("results", new ArrayList<>(all.subList(from, Math.min(all.size(), from + per))));
        out.put("totalCount", all.size());
        return out;
    }

    @SuppressWarnings("unchecked")
    static Map<String, Object> body(Call call) throws AtlasError {
        Object json;
        try {
            json = call.json();
        } catch (RuntimeException e) {
            throw new AtlasError(400, "INVALID_JSON", "Received JSON is malformed.");
        }
        if (!(json instanceof Map))
            throw new AtlasError(400, "INVALID_JSON", "Received JSON does not match expected format.");
        return (Map<String, Object>) json;
    }

    @SuppressWarnings("unchecked")
    static List<Object> list(Object o) {
        return o instanceof List ? new ArrayList<>((List<Object>) o) : new ArrayList<>();
    }

    @SuppressWarnings("unchecked")
    static Map<String, Object> map(Object o) {
        return o instanceof Map ? (Map<String, Object>) o : new LinkedHashMap<>();
    }
}
