// Stand-in for SharePoint Online (the target of O365SharepointOnlineConnector, a cloud service not reachable
// here): the tenant's site collections with their users and site groups, the REST calls of the connector on
// them, the search that lists the site collections, and the tenant's token issuer (the access control service
// at accounts.accesscontrol.windows.net) with the tenant discovery of /_vti_bin/client.svc. In memory, seeded
// from stubs/data/sharepoint. The connector fixes the host names, so this is served over TLS on port 443.
package targets.rest.sharepoint;

import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;
import java.util.UUID;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import targets.rest.Json;
import targets.rest.RestStandIn;
import targets.rest.RestStandIn.Call;
import targets.rest.RestStandIn.Reply;
import targets.rest.Store;

/**
 * Token: GET /_vti_bin/client.svc/ answers 401 with the tenant's realm in WWW-Authenticate; POST
 * /{realm}/tokens/OAuth/2 takes the client-credentials grant of an app of tenant.json (client_id
 * "{clientId}@{realm}", client_secret, resource "00000003-0000-0ff1-ce00-000000000000/{domain}@{realm}") and
 * issues the Bearer token that every /_api/ call must carry (else 401). Under a site collection
 * ({site}/_api/web/...): siteusers ($filter on PrincipalType, $top, $skip, ordered by LoginName), siteusers(@v)
 * (one user by login name), sitegroups ($expand=Users, $top, $skip; POST creates one), SiteGroups/GetById(n),
 * sitegroups(n) (POST with X-HTTP-Method MERGE changes it), sitegroups(n)/users (POST adds a user, or an Azure
 * AD group, of the tenant's people), sitegroups(n)/users/removeByLoginName, sitegroups/removebyid(n). Under the
 * domain: /_api/search/query (querytext 'contentclass:STS_site' and other property:value terms, startrow from 0,
 * rowlimit). Errors are SharePoint's odata.error, e.g. 500 "User cannot be found.".
 */
@SuppressWarnings("unchecked")
public class SharePointRoutes implements RestStandIn.Routes {

    static final String SHAREPOINT_PRINCIPAL = "00000003-0000-0ff1-ce00-000000000000";
    static final Set<String> GROUP_PROPERTIES = Set.of("Title", "Description", "OwnerTitle", "AllowMembersEditMembership",
            "OnlyAllowMembersViewMembership", "AllowRequestToJoinLeave", "AutoAcceptRequestToJoinLeave",
            "RequestToJoinLeaveEmailSetting");
    static final Set<String> GROUP_FLAGS = Set.of("AllowMembersEditMembership", "OnlyAllowMembersViewMembership",
            "AllowRequestToJoinLeave", "AutoAcceptRequestToJoinLeave");

    private RestStandIn server;
    private String domain;
    private String realm;
    private final Map<String, String> appSecrets = new LinkedHashMap<>();
    /** The tenant's people and Azure AD groups by lower-case login name. */
    private final Map<String, Map<String, Object>> people = new LinkedHashMap<>();
    /** Site collections by lower-case path, e.g. /sites/hr. */
    private final Map<String, Site> sites = new LinkedHashMap<>();

    /** One site collection: its users and groups by id (one id space). */
    static class Site {
        String url;
        String path;
        String title;
        int nextId;
        final Map<Integer, Map<String, Object>> users = new LinkedHashMap<>();
        final Map<Integer, Map<String, Object>> groups = new LinkedHashMap<>();
    }

    /** A refusal, answered as SharePoint's odata.error. */
    static class SpError extends Exception {
        private static final long serialVersionUID = 1L;
        final int status;
        final String code;

        SpError(int status, String code, String message) {
            super(message);
            this.status = status;
            this.code = code;
        }
    }

    @Override
    public void register(RestStandIn server) throws Exception {
        this.server = server;
        Path dir = Store.dataDir().resolve("sharepoint");
        Map<String, Object> tenant = (Map<String, Object>) Json.parse(Files.readString(dir.resolve("tenant.json")));
        domain = (String) tenant.get("domain");
        realm = (String) tenant.get("realm");
        for (Map<String, Object> app : (List<Map<String, Object>>) tenant.get("apps"))
            appSecrets.put(((String) app.get("clientId")).toLowerCase(), (String) app.get("clientSecret"));
        for (Map<String, Object> p : (List<Map<String, Object>>) tenant.get("people"))
            people.put(((String) p.get("LoginName")).toLowerCase(), p);
        for (Map<String, Object> s : (List<Map<String, Object>>) Json.parse(Files.readString(dir.resolve("sites.json")))) {
            Site site = new Site();
            site.url = (String) s.get("url");
            site.path = site.url.substring(site.url.indexOf('/', "https://".length())).toLowerCase();
            site.title = (String) s.get("title");
            for (Map<String, Object> u : (List<Map<String, Object>>) s.get("users")) {
                Map<String, Object> user = new LinkedHashMap<>();
                Map<String, Object> person = people.getOrDefault(((String) u.get("LoginName")).toLowerCase(), Map.of());
                user.put("Id", intValue(u.get("Id")));
                user.put("LoginName", u.get("LoginName"));
                user.put("Title", u.getOrDefault("Title", person.get("Title")));
                user.put("Email", u.getOrDefault("Email", person.get("Email")));
                user.put("PrincipalType", intValue(u.getOrDefault("PrincipalType", person.getOrDefault("PrincipalType", 1))));
                user.put("IsSiteAdmin", Boolean.TRUE.equals(u.get("IsSiteAdmin")));
                site.users.put(intValue(u.get("Id")), user);
            }
            for (Map<String, Object> g : (List<Map<String, Object>>) s.get("groups")) {
                Map<String, Object> group = new LinkedHashMap<>();
                group.put("Id", intValue(g.get("Id")));
                group.put("Title", g.get("Title"));
                group.put("LoginName", g.get("Title"));
                for (String p : GROUP_PROPERTIES)
                    if (!p.equals("Title"))
                        group.put(p, g.containsKey(p) ? g.get(p) : GROUP_FLAGS.contains(p) ? Boolean.FALSE : null);
                List<Integer> members = new ArrayList<>();
                for (Object m : (List<Object>) g.get("members"))
                    members.add(intValue(m));
                group.put("members", members);
                site.groups.put(intValue(g.get("Id")), group);
            }
            for (Integer id : site.users.keySet())
                site.nextId = Math.max(site.nextId, id + 1);
            for (Integer id : site.groups.keySet())
                site.nextId = Math.max(site.nextId, id + 1);
            sites.put(site.path, site);
        }
        server.route("GET", "/_vti_bin/client.svc", this::clientSvc);
        server.route("POST", "/" + realm + "/tokens/OAuth/2", this::token);
        server.route("GET", "/_api/search/query", this::search);
        server.route("*", "/sites/", this::site);
    }

    // ----- sign-in -----

    /** Tenant discovery: an unauthenticated call is told the realm and SharePoint's principal id. */
    Reply clientSvc(Call call) {
        return Reply.empty(401).header("WWW-Authenticate", "Bearer realm=\"" + realm + "\",client_id=\"" + SHAREPOINT_PRINCIPAL
                + "\",trusted_issuers=\"00000001-0000-0000-c000-000000000000@*\",authorization_uri=\"https://login.windows.net/common/oauth2/authorize\"");
    }

    /** The access control service's token endpoint: the client-credentials grant of an app of the tenant. */
    synchronized Reply token(Call call) {
        Map<String, String> form = call.form();
        String clientId = form.get("client_id");
        String secret = form.get("client_secret");
        String[] basic = call.basic();
        if ((clientId == null || secret == null) && basic != null) {
            clientId = basic[0];
            secret = basic[1];
        }
        if (!"client_credentials".equals(form.get("grant_type")))
            return tokenError(400, "unsupported_grant_type", 70003, "The app requested an unsupported grant type '" + form.get("grant_type") + "'.");
        String app = clientId == null ? "" : clientId.toLowerCase();
        if (!app.endsWith("@" + realm))
            return tokenError(400, "invalid_request", 90002, "Tenant '" + app.substring(app.indexOf('@') + 1) + "' not found.");
        app = app.substring(0, app.length() - realm.length() - 1);
        if (!appSecrets.containsKey(app))
            return tokenError(400, "unauthorized_client", 700016, "Application with identifier '" + app
                    + "' was not found in the directory '" + realm + "'.");
        if (!appSecrets.get(app).equals(secret))
            return tokenError(401, "invalid_client", 7000215, "Invalid client secret is provided.");
        String resource = form.get("resource");
        if (!(SHAREPOINT_PRINCIPAL + "/" + domain + "@" + realm).equalsIgnoreCase(resource))
            return tokenError(400, "invalid_resource", 500011, "The resource principal named " + resource + " was not found in the tenant.");
        long now = System.currentTimeMillis() / 1000;
        Map<String, Object> reply = new LinkedHashMap<>();
        reply.put("token_type", "Bearer");
        reply.put("expires_in", "3599");
        reply.put("not_before", String.valueOf(now));
        reply.put("expires_on", String.valueOf(now + 3599));
        reply.put("resource", resource);
        reply.put("access_token", server.issueToken());
        return Reply.json(200, reply);
    }

    private static Reply tokenError(int status, String error, int code, String text) {
        Map<String, Object> body = new LinkedHashMap<>();
        body.put("error", error);
        body.put("error_description", "AADSTS" + code + ": " + text + "\r\nTrace ID: " + UUID.randomUUID()
                + "\r\nCorrelation ID: " + UUID.randomUUID());
        body.put("error_codes", List.of(code));
        return Reply.json(status, body);
    }

    // ----- search -----

    /** The site collections that match every property:value term of the query text, a page from startrow. */
    synchronized Reply search(Call call) {
        try {
            authorize(call);
            String text = call.query.getOrDefault("querytext", "").trim();
            if (text.startsWith("'") && text.endsWith("'") && text.length() > 1)
                text = text.substring(1, text.length() - 1);
            List<Site> hits = new ArrayList<>();
            for (Site site : sites.values())
                if (matches(site, text))
                    hits.add(site);
            int start = intValue(call.query.getOrDefault("startrow", "0"));
            int limit = intValue(call.query.getOrDefault("rowlimit", "10"));
            List<Object> rows = new ArrayList<>();
            for (int i = start; i < hits.size() && rows.size() < limit; i++) {
                List<Object> cells = new ArrayList<>();
                // Rank is just the number of hits from this one to the end of the list: with 3
                // hits, the first gets 3 and the last gets 1. SharePoint search reports a computed
                // relevance score instead.
                cells.add(cell("Rank", String.valueOf(hits.size() - i), "Edm.Double"));
                cells.add(cell("Title", hits.get(i).title, "Edm.String"));
                cells.add(cell("Path", hits.get(i).url, "Edm.String"));
                cells.add(cell("contentclass", "STS_Site", "Edm.String"));
                rows.add(Map.of("Cells", cells));
            }
            Map<String, Object> relevant = new LinkedHashMap<>();
            relevant.put("RowCount", rows.size());
            relevant.put("TotalRows", hits.size());
            relevant.put("TotalRowsIncludingDuplicates", hits.size());
            relevant.put("Table", Map.of("Rows", rows));
            Map<String, Object> reply = new LinkedHashMap<>();
            // ElapsedTime is always 12 in this stub, whereas SharePoint reports how long the query
            // actually took.
            reply.put("ElapsedTime", 12);
            reply.put("PrimaryQueryResult", Map.of("RelevantResults", relevant));
            return Reply.json(200, reply);
        } catch (SpError e) {
            return error(e);
        }
    }

    private static boolean matches(Site site, String text) {
        // Only contentclass, path and title are read as properties. Any other term, with or
        // without a colon, must appear literally inside the title, so "dept:hr" only matches a
        // title containing "dept:hr". SharePoint search matches free text against its full-text
        // index and property terms against the named managed properties.
        for (String term : text.split("\\s+")) {
            if (term.isEmpty())
                continue;
            int colon = term.indexOf(':');
            String key = colon < 0 ? "" : term.substring(0, colon).toLowerCase();
            String value = term.substring(colon + 1).toLowerCase();
            boolean ok;
            switch (key) {
            case "contentclass":
                ok = value.equals("sts_site");
                break;
            case "path":
                ok = value.endsWith("*") ? site.url.toLowerCase().startsWith(value.substring(0, value.length() - 1))
                        : site.url.equalsIgnoreCase(value);
                break;
            case "title":
                ok = site.title.toLowerCase().contains(value);
                break;
            default:
                ok = site.title.toLowerCase().contains(term.toLowerCase());
            }
            if (!ok)
                return false;
        }
        return true;
    }

    private static Map<String, Object> cell(String key, String value, String type) {
        Map<String, Object> c = new LinkedHashMap<>();
        c.put("Key", key);
        c.put("Value", value);
        c.put("ValueType", type);
        return c;
    }

    // ----- a site collection's REST API -----

    static final Pattern GROUP_BY_ID = Pattern.compile("web/sitegroups/getbyid\\((\\d+)\\)");
    static final Pattern GROUP = Pattern.compile("web/sitegroups\\((\\d+)\\)(/users(/removebyloginname)?)?");
    static final Pattern REMOVE_GROUP = Pattern.compile("web/sitegroups/removebyid\\((\\d+)\\)");

    synchronized Reply site(Call call) {
        try {
            authorize(call);
            String path = URLDecoder.decode(call.path.replace("+", "%2B"), StandardCharsets.UTF_8);
            int api = path.toLowerCase().indexOf("/_api/");
            Site site = api < 0 ? null : sites.get(path.substring(0, api).replaceAll("/+$", "").toLowerCase());
            if (site == null)
                throw new SpError(404, "-2147024894, System.IO.FileNotFoundException", "File Not Found.");
            String rest = path.substring(api + "/_api/".length()).replaceAll("/+$", "");
            String lower = rest.toLowerCase();
            Matcher m;
            if (call.method.equals("GET") && lower.equals("web/siteusers"))
                return Reply.json(200, Map.of("value", listUsers(site, call)));
            if (call.method.equals("GET") && lower.equals("web/siteusers(@v)"))
                return Reply.json(200, userView(site, user(site, unquote(call.query.get("@v")))));
            if (call.method.equals("GET") && lower.equals("web/sitegroups"))
                return Reply.json(200, Map.of("value", listGroups(site, call)));
            if (call.method.equals("POST") && lower.equals("web/sitegroups"))
                return Reply.json(201, groupView(site, createGroup(site, (Map<String, Object>) call.json()), true));
            if (call.method.equals("GET") && (m = GROUP_BY_ID.matcher(lower)).matches())
                return Reply.json(200, groupView(site, group(site, m.group(1)), expand(call, "Users")));
            if (call.method.equals("POST") && (m = REMOVE_GROUP.matcher(lower)).matches()) {
                site.groups.remove(group(site, m.group(1)).get("Id"));
                return Reply.json(200, Map.of("odata.null", true));
            }
            if (call.method.equals("POST") && (m = GROUP.matcher(lower)).matches()) {
                Map<String, Object> group = group(site, m.group(1));
                Map<String, Object> body = call.json() == null ? Map.of() : (Map<String, Object>) call.json();
                if (m.group(2) == null) {
                    if (!"MERGE".equalsIgnoreCase(call.header("X-HTTP-Method")))
                        throw new SpError(400, "-1, Microsoft.SharePoint.Client.InvalidClientQueryException",
                                "The HTTP method 'POST' cannot be used to change the entity; use MERGE.");
                    setGroupProperties(group, body);
                    return Reply.empty(204);
                }
                if (m.group(3) == null)
                    return Reply.json(201, userView(site, addMember(site, group, (String) body.get("LoginName"))));
                removeMember(site, group, (String) body.get("loginName"));
                return Reply.json(200, Map.of("odata.null", true));
            }
            throw new SpError(404, "-1, Microsoft.SharePoint.Client.InvalidClientQueryException",
                    "The expression \"" + rest + "\" is not valid.");
        } catch (SpError e) {
            return error(e);
        }
    }

    private List<Object> listUsers(Site site, Call call) {
        Set<Integer> types = new TreeSet<>();
        // Only "PrincipalType eq n" clauses are read from $filter, and several of them are treated
        // as alternatives whatever joins them. For example, "PrincipalType eq 1 and PrincipalType
        // eq 4" keeps both types. Any other filter is ignored, and $select is not applied, whereas
        // SharePoint evaluates the whole OData query.
        Matcher m = Pattern.compile("(?i)PrincipalType\\s+eq\\s+(\\d+)").matcher(call.query.getOrDefault("$filter", ""));
        while (m.find())
            types.add(Integer.parseInt(m.group(1)));
        List<Map<String, Object>> all = new ArrayList<>();
        for (Map<String, Object> u : site.users.values())
            if (types.isEmpty() || types.contains(u.get("PrincipalType")))
                all.add(u);
        all.sort((a, b) -> String.CASE_INSENSITIVE_ORDER.compare((String) a.get("LoginName"), (String) b.get("LoginName")));
        List<Object> page = new ArrayList<>();
        for (Map<String, Object> u : page(all, call))
            page.add(userView(site, u));
        return page;
    }

    private List<Object> listGroups(Site site, Call call) {
        List<Object> page = new ArrayList<>();
        // Groups take no $filter, $select or $orderby here and always come in the order they were
        // loaded or created; SharePoint applies these OData options to site groups too.
        for (Map<String, Object> g : page(new ArrayList<>(site.groups.values()), call))
            page.add(groupView(site, g, expand(call, "Users")));
        return page;
    }

    private static List<Map<String, Object>> page(List<Map<String, Object>> all, Call call) {
        int skip = intValue(call.query.getOrDefault("$skip", "0"));
        int top = intValue(call.query.getOrDefault("$top", "100"));
        return all.subList(Math.min(skip, all.size()), Math.min(skip + top, all.size()));
    }

    private static boolean expand(Call call, String what) {
        return call.query.getOrDefault("$expand", "").toLowerCase().contains(what.toLowerCase());
    }

    private static String groupUrl(Site site, Object id) {
        return site.url + "/_api/Web/SiteGroups/GetById(" + id + ")";
    }

    private Map<String, Object> userView(Site site, Map<String, Object> u) {
        Map<String, Object> v = new LinkedHashMap<>();
        v.put("odata.type", "SP.User");
        v.put("odata.id", site.url + "/_api/Web/GetUserById(" + u.get("Id") + ")");
        v.putAll(u);
        List<Object> groups = new ArrayList<>();
        for (Map<String, Object> g : site.groups.values())
            if (((List<Integer>) g.get("members")).contains(u.get("Id"))) {
                Map<String, Object> gv = new LinkedHashMap<>();
                gv.put("odata.type", "SP.Group");
                gv.put("odata.id", groupUrl(site, g.get("Id")));
                gv.put("Id", g.get("Id"));
                gv.put("Title", g.get("Title"));
                groups.add(gv);
            }
        v.put("Groups", groups);
        return v;
    }

    private Map<String, Object> groupView(Site site, Map<String, Object> g, boolean withUsers) {
        Map<String, Object> v = new LinkedHashMap<>();
        v.put("odata.type", "SP.Group");
        v.put("odata.id", groupUrl(site, g.get("Id")));
        for (Map.Entry<String, Object> e : g.entrySet())
            if (!e.getKey().equals("members"))
                v.put(e.getKey(), e.getValue());
        if (withUsers) {
            // Each expanded user carries only LoginName, PrincipalType and Title, and members with
            // no site user are skipped. SharePoint's $expand=Users returns full SP.User entities
            // with Id, Email, IsSiteAdmin and the rest.
            List<Object> users = new ArrayList<>();
            for (Integer id : (List<Integer>) g.get("members")) {
                Map<String, Object> u = site.users.get(id);
                if (u != null) {
                    Map<String, Object> uv = new LinkedHashMap<>();
                    uv.put("LoginName", u.get("LoginName"));
                    uv.put("PrincipalType", u.get("PrincipalType"));
                    uv.put("Title", u.get("Title"));
                    users.add(uv);
                }
            }
            v.put("Users", users);
        }
        return v;
    }

    private static Map<String, Object> user(Site site, String login) throws SpError {
        Map<String, Object> u = findUser(site, login);
        if (u == null)
            throw new SpError(500, "-2146232832, Microsoft.SharePoint.SPException", "User cannot be found.");
        return u;
    }

    private static Map<String, Object> findUser(Site site, String login) {
        for (Map<String, Object> u : site.users.values())
            if (((String) u.get("LoginName")).equalsIgnoreCase(login))
                return u;
        return null;
    }

    private static Map<String, Object> group(Site site, String id) throws SpError {
        Map<String, Object> g = site.groups.get(Integer.valueOf(id));
        if (g == null)
            throw new SpError(500, "-2146232832, Microsoft.SharePoint.SPException", "Group cannot be found.");
        return g;
    }

    private Map<String, Object> createGroup(Site site, Map<String, Object> body) throws SpError {
        String title = body == null ? null : (String) body.get("Title");
        if (title == null || title.isBlank())
            throw new SpError(400, "-2147024809, System.ArgumentException", "Value cannot be null.\r\nParameter name: name");
        for (Map<String, Object> g : site.groups.values())
            if (((String) g.get("Title")).equalsIgnoreCase(title))
                throw new SpError(400, "-2130575293, Microsoft.SharePoint.SPException", "The specified name is already in use.");
        Map<String, Object> g = new LinkedHashMap<>();
        int id = site.nextId++;
        g.put("Id", id);
        g.put("Title", title);
        g.put("LoginName", title);
        for (String p : GROUP_PROPERTIES)
            if (!p.equals("Title"))
                g.put(p, GROUP_FLAGS.contains(p) ? Boolean.FALSE : null);
        g.put("OwnerTitle", title);
        g.put("members", new ArrayList<Integer>());
        setGroupProperties(g, body);
        site.groups.put(id, g);
        return g;
    }

    /** The group's properties from a request body; booleans may come as "true"/"false". */
    private static void setGroupProperties(Map<String, Object> g, Map<String, Object> body) throws SpError {
        for (Map.Entry<String, Object> e : body.entrySet()) {
            String name = e.getKey();
            if (name.startsWith("odata.") || name.startsWith("__"))
                continue;
            if (!GROUP_PROPERTIES.contains(name) || name.equals("OwnerTitle"))
                throw new SpError(400, "-1, Microsoft.SharePoint.Client.InvalidClientQueryException", "The property '" + name
                        + "' does not exist on type 'SP.Group'. Make sure to only use property names that are defined by the type.");
            Object value = e.getValue();
            if (GROUP_FLAGS.contains(name))
                value = Boolean.valueOf(String.valueOf(value));
            if (name.equals("Title")) {
                if (value == null || value.toString().isBlank())
                    throw new SpError(400, "-2147024809, System.ArgumentException", "Value cannot be null.\r\nParameter name: name");
                g.put("LoginName", value);
            }
            g.put(name, value);
        }
    }

    /** Adds a person or Azure AD group of the tenant to the group, making them a user of the site first. */
    private Map<String, Object> addMember(Site site, Map<String, Object> group, String login) throws SpError {
        Map<String, Object> u = login == null ? null : findUser(site, login);
        if (u == null) {
            Map<String, Object> person = login == null ? null : people.get(login.toLowerCase());
            if (person == null)
                throw new SpError(500, "-2146232832, Microsoft.SharePoint.SPException", "The user does not exist or is not unique.");
            u = new LinkedHashMap<>();
            int id = site.nextId++;
            u.put("Id", id);
            u.put("LoginName", person.get("LoginName"));
            u.put("Title", person.get("Title"));
            u.put("Email", person.get("Email"));
            u.put("PrincipalType", intValue(person.get("PrincipalType")));
            u.put("IsSiteAdmin", false);
            site.users.put(id, u);
        }
        List<Integer> members = (List<Integer>) group.get("members");
        if (!members.contains(u.get("Id")))
            members.add((Integer) u.get("Id"));
        return u;
    }

    private static void removeMember(Site site, Map<String, Object> group, String login) throws SpError {
        Map<String, Object> u = login == null ? null : findUser(site, login);
        if (u == null || !((List<Integer>) group.get("members")).remove(u.get("Id")))
            throw new SpError(500, "-2146232832, Microsoft.SharePoint.SPException", "User cannot be found.");
    }

    // ----- common -----

    private void authorize(Call call) throws SpError {
        if (!server.validToken(call.bearer()))
            throw new SpError(401, "-2147024891, System.UnauthorizedAccessException", "Invalid issuer or signature.");
    }

    private static Reply error(SpError e) {
        if (e.status == 401)
            return Reply.json(401, Map.of("error_description", e.getMessage()));
        Map<String, Object> message = new LinkedHashMap<>();
        message.put("lang", "en-US");
        message.put("value", e.getMessage());
        Map<String, Object> error = new LinkedHashMap<>();
        error.put("code", e.code);
        error.put("message", message);
        return Reply.json(e.status, Map.of("odata.error", error));
    }

    /** An OData string literal ('it''s') as its text. */
    private static String unquote(String literal) {
        if (literal == null)
            return null;
        String s = literal.trim();
        if (s.length() > 1 && s.startsWith("'") && s.endsWith("'"))
            s = s.substring(1, s.length() - 1).replace("''", "'");
        return s;
    }

    private static int intValue(Object o) {
        return (o instanceof Number) ? ((Number) o).intValue() : Integer.parseInt(String.valueOf(o).trim());
    }
}
