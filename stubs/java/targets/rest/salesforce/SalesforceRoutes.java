// Stand-in for a Salesforce org (the target of ForceConnector, a cloud service not reachable here): the
// partner SOAP API (login, query/queryMore with SOQL, describeSObject, retrieve, create, update, delete,
// setPassword, resetPassword) and the OAuth2 token endpoint, on the REST stand-in, over the org's records
// (User, Profile, UserRole, Group, GroupMember, PermissionSet, PermissionSetAssignment, ...) kept in its
// in-memory Store and seeded from stubs/data/salesforce/org.json.
package targets.rest.salesforce;

import java.io.StringReader;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.InputSource;

import targets.rest.Json;
import targets.rest.RestStandIn;
import targets.rest.RestStandIn.Call;
import targets.rest.RestStandIn.Reply;
import targets.rest.Store;

/**
 * SOAP: POST {@code /services/Soap/u/<version>}. login checks a User's Username and Password (and that the
 * user is active) and answers a session id and the server URL (the same path on this server); every other
 * call must carry a live session id in its SessionHeader (INVALID_SESSION_ID fault otherwise). query runs a
 * SOQL SELECT (see {@link Soql}) and pages by the QueryOptions batchSize (500 when absent); queryMore
 * reads the next page of a query locator. create checks the User's required fields and a unique Username;
 * update changes fields, clears fieldsToNull; delete removes; each record answers id, success or errors.
 * <p>
 * OAuth2: POST {@code /services/oauth2/token} with grant_type password (client_id, client_secret,
 * username, password) or refresh_token answers an access token (a session id) and the instance URL.
 */
public class SalesforceRoutes implements RestStandIn.Routes {

    public static final String SOAP_PATH = "/services/Soap/u/";
    public static final String TOKEN_PATH = "/services/oauth2/token";
    static final String PARTNER = "urn:partner.soap.sforce.com", SOBJECT = "urn:sobject.partner.soap.sforce.com";
    static final String XSI = "http://www.w3.org/2001/XMLSchema-instance";
    /** Id prefixes by object type, as the org gives them. */
    static final Map<String, String> PREFIX = Map.of("User", "005", "Group", "00G", "GroupMember", "011",
            "PermissionSetAssignment", "0Pa", "UserPackageLicense", "051", "PermissionSetLicenseAssign", "2LA",
            "UserRole", "00E", "PermissionSet", "0PS", "Profile", "00e");

    Store store;
    private RestStandIn server;
    private final Set<String> sessions = ConcurrentHashMap.newKeySet();
    /** query locator: the rows still to send, and the page size. */
    private final Map<String, Object[]> cursors = new ConcurrentHashMap<>();
    /**
     * Ids and query locators share this counter. An id is a type prefix plus fifteen digits, 18
     * characters in all. Unlike a real 18-character Salesforce id, its last three characters are
     * not a case-check suffix.
     */
    private int next = 100;
    private Map<String, Object> oauth;

    static class Fault extends Exception {
        private static final long serialVersionUID = 1L;
        final String code;

        Fault(String code, String message) {
            super(code + ": " + message);
            this.code = code;
        }
    }

    @Override
    @SuppressWarnings("unchecked")
    public void register(RestStandIn server) throws Exception {
        this.server = server;
        store = server.store();
        Map<String, Object> org = (Map<String, Object>) Json.parse(
                Files.readString(Store.dataDir().resolve("salesforce").resolve("org.json")));
        oauth = (Map<String, Object>) org.remove("_oauth");
        for (Map.Entry<String, Object> t : org.entrySet())
            for (Object o : (List<Object>) t.getValue()) {
                Map<String, Object> r = new LinkedHashMap<>((Map<String, Object>) o);
                store.put(t.getKey(), (String) r.get("Id"), r);
            }
        server.route("POST", SOAP_PATH, this::soap);
        server.route("POST", TOKEN_PATH, this::token);
    }

    String table(String name) {
        for (String t : List.of("User", "Profile", "UserRole", "Group", "GroupMember", "PermissionSet",
                "PermissionSetAssignment", "PermissionSetGroup", "UserLogin", "UserPackageLicense", "PackageLicense",
                "PermissionSetLicense", "PermissionSetLicenseAssign", "UserLicense"))
            if (t.equalsIgnoreCase(name))
                return t;
        return name;
    }

    List<Map<String, Object>> rows(String table) {
        String t = table(table);
        return store.hasTable(t) ? store.list(t) : new ArrayList<>();
    }

    Map<String, Object> byId(String table, String id) {
        return id == null || !store.hasTable(table(table)) ? null : store.get(table(table), id);
    }

    Map<String, Object> findUser(String username) {
        for (Map<String, Object> u : rows("User"))
            if (username != null && username.equalsIgnoreCase((String) u.get("Username")))
                return u;
        return null;
    }

    Reply token(Call call) {
        Map<String, String> form = new LinkedHashMap<>();
        for (String pair : call.body.split("&"))
            if (pair.contains("="))
                form.put(URLDecoder.decode(pair.substring(0, pair.indexOf('=')), StandardCharsets.UTF_8),
                        URLDecoder.decode(pair.substring(pair.indexOf('=') + 1), StandardCharsets.UTF_8));
        if (oauth == null || !String.valueOf(oauth.get("client_id")).equals(form.get("client_id"))
                || !String.valueOf(oauth.get("client_secret")).equals(form.get("client_secret")))
            return Reply.json(400, Map.of("error", "invalid_client", "error_description", "invalid client credentials"));
        String grant = form.get("grant_type");
        boolean ok = "refresh_token".equals(grant) ? String.valueOf(oauth.get("refresh_token")).equals(form.get("refresh_token"))
                : "password".equals(grant) && login(form.get("username"), form.get("password")) != null;
        if (!ok)
            return Reply.json(400, Map.of("error", "invalid_grant", "error_description", "authentication failure"));
        String session = newSession();
        // The token reply carries only access_token, instance_url and token_type, while Salesforce
        // also returns fields such as id, issued_at and signature.
        return Reply.json(200, Map.of("access_token", session, "instance_url", server.url(), "token_type", "Bearer"));
    }

    Map<String, Object> login(String username, String password) {
        Map<String, Object> u = findUser(username);
        // Sign-in here compares the stored plain Password field alone. Salesforce exposes no
        // readable Password field and can require the security token appended to the password.
        return u != null && password != null && password.equals(u.get("Password")) && !"false".equals(String.valueOf(u.get("IsActive")))
                ? u : null;
    }

    String newSession() {
        String s = "00D000000000001!" + UUID.randomUUID().toString().replace("-", "");
        sessions.add(s);
        return s;
    }

    Reply soap(Call call) {
        String version = call.path.substring(SOAP_PATH.length()).replaceAll("/.*", "");
        try {
            Document doc = DocumentBuilderFactory.newDefaultNSInstance().newDocumentBuilder()
                    .parse(new InputSource(new StringReader(call.body)));
            Element body = child(doc.getDocumentElement(), "Body");
            Element op = firstElement(body);
            String name = op.getLocalName();
            if (name.equals("login")) {
                Map<String, Object> u = login(text(op, "username"), text(op, "password"));
                if (u == null)
                    throw new Fault("INVALID_LOGIN", "Invalid username, password, security token; or user locked out.");
                // This login result has no userInfo element, which the Salesforce login response
                // includes.
                return ok("<loginResponse><result><metadataServerUrl>" + server.url() + "/services/Soap/m/" + version
                        + "</metadataServerUrl><passwordExpired>false</passwordExpired><sandbox>false</sandbox><serverUrl>"
                        + server.url() + SOAP_PATH + version + "</serverUrl><sessionId>" + newSession() + "</sessionId><userId>"
                        + u.get("Id") + "</userId></result></loginResponse>");
            }
            Element header = child(doc.getDocumentElement(), "Header");
            String session = header == null ? null : text(header, "sessionId");
            if (session == null || !sessions.contains(session))
                throw new Fault("INVALID_SESSION_ID", "Invalid Session ID found in SessionHeader: Illegal Session");
            int batch = 500;
            String size = header == null ? null : text(header, "batchSize");
            if (size != null)
                batch = Integer.parseInt(size);
            switch (name) {
            case "query":
                return ok("<queryResponse>" + page(new Soql(this).run(text(op, "queryString")), batch) + "</queryResponse>");
            case "queryMore": {
                Object[] c = cursors.remove(String.valueOf(text(op, "queryLocator")));
                if (c == null)
                    throw new Fault("INVALID_QUERY_LOCATOR", "invalid query locator");
                return ok("<queryMoreResponse>" + page((List<String>) c[0], (Integer) c[1]) + "</queryMoreResponse>");
            }
            case "describeSObject":
                return ok("<describeSObjectResponse>" + describe(text(op, "sObjectType")) + "</describeSObjectResponse>");
            case "retrieve":
                return ok("<retrieveResponse>" + retrieve(op) + "</retrieveResponse>");
            case "create":
            case "update": {
                StringBuilder out = new StringBuilder();
                for (Element so : children(op, "sObjects"))
                    out.append(name.equals("create") ? create(so) : update(so));
                return ok("<" + name + "Response>" + out + "</" + name + "Response>");
            }
            case "delete": {
                StringBuilder out = new StringBuilder();
                for (Element id : children(op, "ids"))
                    out.append(delete(id.getTextContent()));
                return ok("<deleteResponse>" + out + "</deleteResponse>");
            }
            case "setPassword": {
                Map<String, Object> u = byId("User", text(op, "userId"));
                if (u == null)
                    throw new Fault("INVALID_CROSS_REFERENCE_KEY", "invalid cross reference id");
                // The password is stored without any password policy check, which Salesforce
                // enforces on setPassword.
                u.put("Password", text(op, "password"));
                store.put("User", (String) u.get("Id"), u);
                return ok("<setPasswordResponse><result/></setPasswordResponse>");
            }
            case "resetPassword": {
                Map<String, Object> u = byId("User", text(op, "userId"));
                if (u == null)
                    throw new Fault("INVALID_CROSS_REFERENCE_KEY", "invalid cross reference id");
                String pw = "Rs" + UUID.randomUUID().toString().substring(0, 8);
                u.put("Password", pw);
                store.put("User", (String) u.get("Id"), u);
                return ok("<resetPasswordResponse><result><password>" + pw + "</password></result></resetPasswordResponse>");
            }
            default:
                throw new Fault("UNKNOWN_EXCEPTION", "unsupported call " + name);
            }
        } catch (Fault f) {
            return envelope(500, "<soapenv:Fault><faultcode>sf:" + f.code + "</faultcode><faultstring>" + esc(f.getMessage())
                    + "</faultstring></soapenv:Fault>");
        } catch (Exception e) {
            // Any other exception, such as unparsable XML or a non-numeric batchSize, becomes
            // MALFORMED_QUERY, where Salesforce answers with more specific fault codes.
            return envelope(500, "<soapenv:Fault><faultcode>sf:MALFORMED_QUERY</faultcode><faultstring>" + esc(String.valueOf(e.getMessage()))
                    + "</faultstring></soapenv:Fault>");
        }
    }

    String page(List<String> records, int batch) {
        List<String> now = records.size() > batch ? records.subList(0, batch) : records;
        String locator = null;
        if (records.size() > batch) {
            locator = "01g" + (next++) + "-" + batch;
            cursors.put(locator, new Object[] { new ArrayList<>(records.subList(batch, records.size())), batch });
        }
        return "<result xsi:type=\"QueryResult\"><done>" + (locator == null) + "</done>"
                + (locator == null ? "<queryLocator xsi:nil=\"true\"/>" : "<queryLocator>" + locator + "</queryLocator>")
                + String.join("", now) + "<size>" + now.size() + "</size></result>";
    }

    String describe(String type) throws Fault {
        List<Map<String, Object>> rows = rows(type);
        if (rows.isEmpty())
            throw new Fault("INVALID_TYPE", "sObject type '" + type + "' is not supported.");
        // Only the keys of the first stored record are listed, with no type or length metadata,
        // and an object with no records gives INVALID_TYPE. Salesforce describes every field of a
        // supported object whatever data it holds.
        StringBuilder out = new StringBuilder("<result><name>" + table(type) + "</name>");
        for (String f : rows.get(0).keySet())
            out.append("<fields><name>").append(f).append("</name></fields>");
        return out.append("</result>").toString();
    }

    String retrieve(Element op) {
        String type = text(op, "sObjectType");
        List<String> fields = List.of(String.valueOf(text(op, "fieldList")).split("\\s*,\\s*"));
        StringBuilder out = new StringBuilder();
        for (Element id : children(op, "ids")) {
            Map<String, Object> r = byId(type, id.getTextContent());
            out.append(r == null ? "<result xsi:nil=\"true\"/>" : Soql.record(this, table(type), r, fields, "result"));
        }
        return out.toString();
    }

    /** The fields a create or update sets, under the field names the object's records use (names are case-insensitive). */
    Map<String, Object> fields(Element so, String type) {
        Map<String, Object> f = new LinkedHashMap<>();
        for (Node n = so.getFirstChild(); n != null; n = n.getNextSibling())
            if (n instanceof Element && !List.of("type", "fieldsToNull", "Id").contains(n.getLocalName())) {
                String name = n.getLocalName();
                for (Map<String, Object> r : rows(type))
                    for (String k : r.keySet())
                        if (k.equalsIgnoreCase(name))
                            name = k;
                f.put(name, n.getTextContent());
            }
        return f;
    }

    String create(Element so) {
        String type = table(text(so, "type"));
        Map<String, Object> f = fields(so, type);
        if (type.equals("User")) {
            // Only these five fields are checked, while Salesforce also requires TimeZoneSidKey,
            // LocaleSidKey, EmailEncodingKey and LanguageLocaleKey on a new User.
            for (String req : List.of("Username", "LastName", "Email", "Alias", "ProfileId"))
                if (f.get(req) == null || f.get(req).toString().isEmpty())
                    return failed(req, "Required fields are missing: [" + req + "]", "REQUIRED_FIELD_MISSING");
            if (findUser((String) f.get("Username")) != null)
                return failed("Username", "Duplicate Username.The username already exists in this or another Salesforce organization.",
                        "DUPLICATE_USERNAME");
            f.putIfAbsent("IsActive", "true");
        }
        for (Map.Entry<String, Object> e : f.entrySet())
            if (e.getKey().endsWith("Id") && e.getValue() != null && !e.getValue().toString().isEmpty()
                    && lookupAny(e.getValue().toString()) == null)
                return failed(e.getKey(), "invalid cross reference id", "INVALID_CROSS_REFERENCE_KEY");
        String id = PREFIX.getOrDefault(type, "a00") + String.format("%015d", next++);
        f.put("Id", id);
        store.put(type, id, f);
        return "<result><id>" + id + "</id><success>true</success></result>";
    }

    String update(Element so) {
        String id = text(so, "Id");
        String type = table(text(so, "type"));
        Map<String, Object> r = byId(type, id);
        if (r == null)
            return failed(null, "entity is deleted", "ENTITY_IS_DELETED");
        r.putAll(fields(so, type));
        for (Element n : children(so, "fieldsToNull"))
            r.remove(n.getTextContent());
        store.put(type, id, r);
        return "<result><id>" + id + "</id><success>true</success></result>";
    }

    String delete(String id) {
        // Only records in these six tables can be deleted here; an id of any other object answers
        // ENTITY_IS_DELETED.
        for (String t : List.of("User", "Group", "GroupMember", "PermissionSetAssignment", "UserPackageLicense",
                "PermissionSetLicenseAssign"))
            if (store.hasTable(t) && store.remove(t, id) != null)
                return "<result><id>" + id + "</id><success>true</success></result>";
        return failed(null, "entity is deleted", "ENTITY_IS_DELETED");
    }

    Map<String, Object> lookupAny(String id) {
        for (String t : PREFIX.keySet())
            if (byId(t, id) != null)
                return byId(t, id);
        return byId("PackageLicense", id) != null ? byId("PackageLicense", id)
                : byId("PermissionSetGroup", id) != null ? byId("PermissionSetGroup", id) : byId("PermissionSetLicense", id);
    }

    static String failed(String field, String message, String code) {
        return "<result><errors>" + (field == null ? "" : "<fields>" + field + "</fields>") + "<message>" + esc(message)
                + "</message><statusCode>" + code + "</statusCode></errors><id xsi:nil=\"true\"/><success>false</success></result>";
    }

    static Reply ok(String body) {
        return envelope(200, body);
    }

    static Reply envelope(int status, String body) {
        Reply r = new Reply(status, "<?xml version=\"1.0\" encoding=\"UTF-8\"?><soapenv:Envelope xmlns:soapenv=\"http://schemas.xmlsoap.org/soap/envelope/\""
                + " xmlns=\"" + PARTNER + "\" xmlns:sf=\"" + SOBJECT + "\" xmlns:xsi=\"" + XSI + "\"><soapenv:Body>" + body
                + "</soapenv:Body></soapenv:Envelope>");
        r.contentType = "text/xml;charset=UTF-8";
        return r;
    }

    static String esc(String s) {
        return s == null ? "" : s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;");
    }

    static Element child(Element e, String local) {
        for (Node n = e.getFirstChild(); n != null; n = n.getNextSibling())
            if (n instanceof Element && local.equals(n.getLocalName()))
                return (Element) n;
        return null;
    }

    static List<Element> children(Element e, String local) {
        List<Element> out = new ArrayList<>();
        for (Node n = e.getFirstChild(); n != null; n = n.getNextSibling())
            if (n instanceof Element && local.equals(n.getLocalName()))
                out.add((Element) n);
        return out;
    }

    static Element firstElement(Element e) {
        for (Node n = e.getFirstChild(); n != null; n = n.getNextSibling())
            if (n instanceof Element)
                return (Element) n;
        return null;
    }

    static String text(Element e, String local) {
        NodeList l = e.getElementsByTagNameNS("*", local);
        return l.getLength() == 0 ? null : l.item(0).getTextContent();
    }
}
