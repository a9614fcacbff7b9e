// Stand-in for SAP SuccessFactors (the target of SuccessFactorsConnector, a SaaS not reachable here): the
// routes of the REST stand-in that the connector calls. The sign-in of the OData API (/oauth/idp gives a
// SAML assertion for a known client id and user, /oauth/token trades it for a Bearer token), the OData v2
// reads (User, DynamicGroup, RBPRole, their $count, reference data and picklists of refdata.json) and the SFAPI operations that the SFAPI client
// stand-in (com.successfactors.sfapi.server.SFAPIServiceStub) posts to /sfapi/v1/soap/<operation>: login
// (company id, user name and password of stubs/data/successfactors/credentials.json), isValidSession,
// logout, query (CompoundEmployee: one person element per user, optionally for a user_id IN(...) list,
// at most maxRows), and the OData $batch of User upserts (each part's fields set on the user of its
// __metadata uri User('id'), a new user when unknown), answered part by part in a multipart changeset;
// updateStaticGroup adds a user to or removes it from a group's users. Users, groups and roles are seeded from stubs/data/successfactors.
package targets.rest.successfactors;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Base64;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import targets.rest.Json;
import targets.rest.RestStandIn;
import targets.rest.RestStandIn.Call;
import targets.rest.RestStandIn.Reply;
import targets.rest.Store;

public class SuccessFactorsRoutes implements RestStandIn.Routes {

    public static final String USERS = "sf.users", GROUPS = "sf.groups", ROLES = "sf.roles", CREDENTIALS = "sf.credentials";
    static final String ODATA = "/odata/v2/", SFAPI = "/sfapi/v1/soap/";

    private Store store;
    /** Reference data (foundation objects, countries, picklist options) by entity, read only. */
    private Map<String, Object> refdata;
    private final Set<String> tokens = new LinkedHashSet<>();
    private final Set<String> sessions = new LinkedHashSet<>();

    @Override
    @SuppressWarnings("unchecked")
    public void register(RestStandIn server) throws Exception {
        store = server.store();
        store.load(USERS, Store.dataDir().resolve("successfactors/users.json"), "userId");
        store.load(GROUPS, Store.dataDir().resolve("successfactors/groups.json"), "groupID");
        store.load(ROLES, Store.dataDir().resolve("successfactors/roles.json"), "roleId");
        store.load(CREDENTIALS, Store.dataDir().resolve("successfactors/credentials.json"), "username");
        refdata = (Map<String, Object>) Json.parse(java.nio.file.Files.readString(Store.dataDir().resolve("successfactors/refdata.json")));
        server.route("POST", "/oauth/idp", this::idp);
        server.route("POST", "/oauth/token", this::token);
        server.route("GET", ODATA, this::odata);
        server.route("POST", SFAPI, this::sfapi);
        server.route("POST", ODATA + "$batch", this::batch);
    }

    /** A SAML assertion (here: base64 of client id and user) for a known client id and user. */
    private Reply idp(Call call) {
        Map<String, String> form = call.form();
        String user = form.get("user_id");
        for (Map<String, Object> c : store.list(CREDENTIALS)) {
            // The private_key is only required to be present and is never used, whereas the real
            // /oauth/idp uses that key to sign the SAML assertion it returns.
            if (c.get("clientId").equals(form.get("client_id")) && store.get(USERS, user) != null && form.get("private_key") != null)
                return new Reply(200, Base64.getEncoder().encodeToString((form.get("client_id") + ":" + user).getBytes(StandardCharsets.UTF_8)));
        }
        return new Reply(400, "Unable to generate SAML assertion: unknown client_id or user_id");
    }

    private Reply token(Call call) {
        String assertion = call.form().get("assertion");
        // Any non-null assertion is accepted here, not only one that idp gave, and company_id and
        // client_id are not read, whereas the real /oauth/token validates the assertion before it
        // issues a token.
        if (assertion == null || !"urn:ietf:params:oauth:grant-type:saml2-bearer".equals(call.form().get("grant_type")))
            return Reply.json(400, Map.of("errorMessage", "invalid assertion"));
        String token = Store.newId();
        tokens.add(token);
        return Reply.json(200, Map.of("access_token", token, "token_type", "Bearer", "expires_in", 86400));
    }

    private Reply odata(Call call) {
        String bearer = call.bearer();
        if (bearer == null || !tokens.contains(bearer))
            return Reply.json(401, error("LGN0022", "Invalid or expired token"));
        String path = java.net.URLDecoder.decode(call.path.substring(ODATA.length()), StandardCharsets.UTF_8);
        if (path.startsWith("/"))
            path = path.substring(1);
        if (path.startsWith("updateStaticGroup"))
            return updateStaticGroup(call);
        String reference = path.replaceAll("/picklistOptions$", "");
        if (refdata.containsKey(reference))
            return Reply.json(200, Map.of("d", Map.of("results", refdata.get(reference))));
        if (path.startsWith("FO") || path.startsWith("Picklist(") || path.startsWith("Country"))
            return Reply.json(404, error("COE_ENTITY_NOT_FOUND", "No data for " + path));
        Matcher m = Pattern.compile("(\\w+)(?:\\(('?)([^')]*)\\2\\))?(/\\$count)?").matcher(path);
        if (!m.matches())
            return Reply.json(404, error("COE0001", "Resource not found: " + path));
        String entity = m.group(1), key = m.group(3);
        String table = "User".equals(entity) ? USERS : "DynamicGroup".equals(entity) ? GROUPS : "RBPRole".equals(entity) ? ROLES : null;
        if (table == null)
            return Reply.json(404, error("COE0001", "Entity not found: " + entity));
        if (m.group(4) != null)
            return new Reply(200, String.valueOf(store.list(table).size())).header("Content-Type", "text/plain");
        if (key != null) {
            Map<String, Object> r = store.get(table, key);
            return r == null ? Reply.json(404, error("COE0018", entity + " " + key + " not found"))
                    : Reply.json(200, Map.of("d", view(table, r)));
        }
        List<Map<String, Object>> rows = new ArrayList<>();
        String filter = call.query.get("$filter");
        // Only an eq on userId or personKeyNav/personId and a status in list are read from
        // $filter, and $select, $expand and $orderby are not read at all; the real OData API
        // applies any other filter clause and these options, which are silently ignored here.
        Matcher eq = Pattern.compile("(personKeyNav/personId|userId)\\s+eq\\s+'([^']*)'").matcher(filter == null ? "" : filter);
        String field = eq.find() ? eq.group(1) : null;
        // users of the statuses the filter names ("status in 't','f'"), else the active ones only
        Matcher in = Pattern.compile("status\\s+in\\s+((?:'[^']*'\\s*,?\\s*)+)").matcher(filter == null ? "" : filter);
        String statuses = in.find() ? in.group(1) : "'t'";
        for (Map<String, Object> r : store.list(table)) {
            if (field != null && !eq.group(2).equals(field.equals("userId") ? r.get("userId") : r.get("personIdExternal")))
                continue;
            if (USERS.equals(table) && !statuses.contains("'" + r.get("status") + "'"))
                continue;
            rows.add(view(table, r));
        }
        int skip = intParam(call.query.get("$skip"), 0), top = intParam(call.query.get("$top"), rows.size());
        rows = rows.subList(Math.min(skip, rows.size()), Math.min(rows.size(), skip + top));
        return Reply.json(200, Map.of("d", Map.of("results", rows)));
    }

    /** The upserts of a $batch changeset, applied in order; one response part each. */
    @SuppressWarnings("unchecked")
    private Reply batch(Call call) {
        String bearer = call.bearer();
        if (bearer == null || !tokens.contains(bearer))
            return Reply.json(401, error("LGN0022", "Invalid or expired token"));
        String boundary = "batchresponse_" + Store.newId(), changeset = "changesetresponse_" + Store.newId();
        StringBuilder out = new StringBuilder("--" + boundary + "\r\nContent-Type: multipart/mixed; boundary=" + changeset + "\r\n\r\n");
        Matcher part = Pattern.compile("POST upsert[^\n]*\n(?:[^\n]+\n)*\n(\\{.*?\\})\\s*(?=\n--)", Pattern.DOTALL).matcher(call.body);
        while (part.find()) {
            Map<String, Object> entry = (Map<String, Object>) Json.parse(part.group(1));
            Object meta = entry.remove("__metadata");
            Matcher uri = Pattern.compile("(\\w+)\\('([^']*)'\\)").matcher(meta instanceof Map ? String.valueOf(((Map<?, ?>) meta).get("uri")) : "");
            String status, body;
            // Only upserts of User are served here and any other entity gets a 400 part, whereas
            // the real $batch upsert also takes other entities.
            if (!uri.find() || !"User".equals(uri.group(1))) {
                status = "400 Bad Request";
                body = Json.write(error("COE0001", "Upsert not served for " + meta));
            } else {
                Map<String, Object> user = store.get(USERS, uri.group(2));
                user = user == null ? new LinkedHashMap<>(Map.of("userId", uri.group(2), "personIdExternal", uri.group(2))) : new LinkedHashMap<>(user);
                entry.remove("password");
                user.putAll(entry);
                if (entry.get("status") != null) // written as active/inactive, read as t/f
                    user.put("status", "active".equalsIgnoreCase(String.valueOf(entry.get("status"))) ? "t" : "inactive".equalsIgnoreCase(String.valueOf(entry.get("status"))) ? "f" : entry.get("status"));
                store.put(USERS, uri.group(2), user);
                status = "200 OK";
                body = Json.write(Map.of("d", List.of(Map.of("key", "User/userId=" + uri.group(2), "status", "OK", "editStatus", "UPSERTED",
                        "message", "", "httpCode", 200))));
            }
            out.append("--").append(changeset).append("\r\nContent-Type: application/http\r\nContent-Transfer-Encoding: binary\r\n\r\nHTTP/1.1 ")
                    .append(status).append("\r\nContent-Type: application/json;charset=utf-8\r\n\r\n").append(body).append("\r\n");
        }
        out.append("--").append(changeset).append("--\r\n\r\n--").append(boundary).append("--\r\n");
        return new Reply(202, out.toString()).header("Content-Type", "multipart/mixed;boundary=" + boundary);
    }

    /** Adds the user (by personIdExternal) to a group's users, or removes it; the count of groups changed. */
    @SuppressWarnings("unchecked")
    private Reply updateStaticGroup(Call call) {
        String groupId = String.valueOf(call.query.get("groupId")).replaceAll("L$", "");
        String action = String.valueOf(call.query.get("action")).replace("'", ""), user = String.valueOf(call.query.get("userIds")).replace("'", "");
        Map<String, Object> group = store.get(GROUPS, groupId);
        if (group == null)
            return Reply.json(404, error("COE0018", "DynamicGroup " + groupId + " not found"));
        group = new LinkedHashMap<>(group);
        List<Object> users = new ArrayList<>((List<Object>) group.getOrDefault("users", List.of()));
        boolean changed = "add".equalsIgnoreCase(action) ? !users.contains(user) && users.add(user) : users.remove(user);
        group.put("users", users);
        store.put(GROUPS, groupId, group);
        return Reply.json(200, Map.of("d", Map.of("updateStaticGroup", changed ? 1 : 0)));
    }

    /** A record as OData gives it; a role with its rules' access groups. */
    private Map<String, Object> view(String table, Map<String, Object> r) {
        Map<String, Object> v = new LinkedHashMap<>(r);
        if (ROLES.equals(table)) {
            List<Map<String, Object>> groups = new ArrayList<>();
            for (Object g : (List<?>) r.getOrDefault("groups", List.of()))
                groups.add(Map.of("groupID", g));
            v.put("rules", Map.of("results", List.of(Map.of("status", 1, "accessGroups", Map.of("results", groups)))));
        }
        if (USERS.equals(table))
            v.put("personKeyNav", Map.of("personId", r.get("personIdExternal"), "personIdExternal", r.get("personIdExternal")));
        v.remove("users");
        return v;
    }

    private Reply sfapi(Call call) {
        String op = call.path.substring(SFAPI.length());
        Map<?, ?> body = (Map<?, ?>) call.json();
        if ("login".equals(op)) {
            Map<String, Object> c = store.get(CREDENTIALS, String.valueOf(body.get("username")));
            if (c == null || !c.get("companyId").equals(body.get("companyId")) || !c.get("password").equals(body.get("password")))
                return Reply.json(200, Map.of("error", Map.of("errorCode", "INVALID_CREDENTIAL", "errorMessage", "Invalid login credentials")));
            String session = Store.newId();
            sessions.add(session);
            return Reply.json(200, Map.of("sessionId", session));
        }
        String cookie = call.header("Cookie");
        String session = cookie == null ? null : cookie.replaceAll(".*JSESSIONID=([^;]*).*", "$1");
        boolean valid = session != null && sessions.contains(session);
        switch (op) {
        case "isValidSession":
            return Reply.json(200, Map.of("result", valid));
        case "logout":
            sessions.remove(session);
            return Reply.json(200, Map.of());
        case "query":
            if (!valid)
                return Reply.json(500, fault("INVALID_SESSION", "The session is not valid"));
            return query(String.valueOf(body.get("queryString")), (Map<?, ?>) body.get("param"));
        default:
            return Reply.json(500, fault("UNSUPPORTED_OPERATION", "Not served: " + op));
        }
    }

    /** CompoundEmployee rows: a person element per user (of the user_id IN list, if any), up to maxRows. */
    private Reply query(String sfql, Map<?, ?> param) {
        if (!sfql.toLowerCase().contains("from compoundemployee"))
            return Reply.json(500, fault("INVALID_QUERY", "Unknown entity in: " + sfql));
        Set<String> ids = null;
        Matcher in = Pattern.compile("user_id\\s+IN\\s*\\(([^)]*)\\)", Pattern.CASE_INSENSITIVE).matcher(sfql);
        if (in.find()) {
            ids = new LinkedHashSet<>();
            for (String s : in.group(1).split(","))
                ids.add(s.trim().replace("'", ""));
        }
        int max = intParam(param == null ? null : (String) param.get("maxRows"), Integer.MAX_VALUE);
        List<Object> rows = new ArrayList<>();
        for (Map<String, Object> u : store.list(USERS)) {
            if ((ids != null && !ids.contains(u.get("userId"))) || rows.size() >= max)
                continue;
            rows.add(Map.of("id", u.get("personIdExternal"), "elements", List.of(person(u))));
        }
        // hasMore is always false and maxRows only cuts the list, so the SFAPI queryMore paging is
        // never exercised here, unlike the real service; the select list and any condition but
        // user_id IN are ignored as well.
        return Reply.json(200, Map.of("numResults", rows.size(), "hasMore", false, "querySessionId", Store.newId(), "sfobject", rows));
    }

    /** A person with one current employment and its job (status A: active) since 2020-01-01. */
    private static String person(Map<String, Object> u) {
        // Every person gets the same fixed dates and an active job status here whatever the user's
        // own status, whereas the real CompoundEmployee reports each employee's own records and
        // history.
        return "<person><person_id>" + u.get("personIdExternal") + "</person_id><person_id_external>" + u.get("personIdExternal")
                + "</person_id_external><personal_information><start_date>2020-01-01</start_date><end_date>9999-12-31</end_date><first_name>"
                + u.get("firstName") + "</first_name><last_name>" + u.get("lastName") + "</last_name></personal_information>"
                + "<employment_information><user_id>" + u.get("userId") + "</user_id><start_date>2020-01-01</start_date>"
                + "<job_information><start_date>2020-01-01</start_date><end_date>9999-12-31</end_date><emplStatus>A</emplStatus>"
                + "<department>" + u.getOrDefault("department", "") + "</department><company>" + u.getOrDefault("company", "")
                + "</company></job_information></employment_information></person>";
    }

    private static int intParam(String s, int dflt) {
        try {
            return s == null ? dflt : Integer.parseInt(s);
        } catch (NumberFormatException e) {
            return dflt;
        }
    }

    private static Map<String, Object> error(String code, String message) {
        return Map.of("error", Map.of("code", code, "message", Map.of("lang", "en-US", "value", message)));
    }

    private static Map<String, Object> fault(String code, String message) {
        return Map.of("fault", Map.of("errorCode", code, "errorMessage", message));
    }
}
