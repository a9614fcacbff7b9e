// Stand-in for a NetSuite account (the target of the NetSuite connector, a cloud service not reachable here):
// its SuiteTalk SOAP web services (getDataCenterUrls, login, getServerTime, getCustomizationId, getList,
// search, searchMoreWithId, get, add, update, delete on employees) and its SuiteQL REST query service, on the
// REST stand-in, over the account's employees, roles and entity custom fields kept in its in-memory Store and
// seeded from stubs/data/netsuite. The connector fixes the host names, so it is served over TLS (port 443).
package targets.rest.netsuite;

import static targets.rest.Dom.*;

import java.io.StringReader;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.Instant;
import java.util.ArrayList;
import java.util.Base64;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.concurrent.ConcurrentHashMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;
import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.xml.sax.InputSource;

import targets.rest.Json;
import targets.rest.RestStandIn;
import targets.rest.RestStandIn.Call;
import targets.rest.RestStandIn.Reply;
import targets.rest.Store;

/**
 * SOAP: POST {@code /services/NetSuitePort_<version>} (the version, e.g. _2019_1, names the namespaces of the
 * answer). getDataCenterUrls answers on any host with the account's web services domain
 * (https://&lt;account&gt;.suitetalk.api.netsuite.com); every other operation must be sent there and carries its
 * credentials: a passport (email, password, account, optional role; with the applicationInfo's application id)
 * in the SOAP header, or in the body of login; or a token passport whose signature is Base64(HMAC-SHA256 of
 * "ACCOUNT&amp;consumerKey&amp;token&amp;nonce&amp;timestamp" with "consumerSecret&amp;tokenSecret"), with a nonce not
 * used before and a timestamp within five minutes. Bad credentials get an InvalidCredentialsFault (HTTP 500);
 * a refused record operation a status with isSuccess="false" and its code and message. Searches page by the
 * searchPreferences' pageSize (5 to 1000, 1000 when absent), searchMoreWithId reads a page of an earlier
 * search (a pageSize it is given must be a number). An update's rolesList replaces the roles
 * (replaceAll="true") or adds to them; giveAccess false takes the access and its roles away; isInactive disables.
 * <p>
 * REST: POST {@code /services/rest/query/v1/suiteql} with "Prefer: transient" and an OAuth 1.0 header (realm =
 * account, HMAC-SHA256 over the method, the URL and the oauth_ and query parameters, key
 * "consumerSecret&amp;tokenSecret"; 401 otherwise) runs the two queries the connector sends: the distinct role
 * ids of the employees, and the ids and names of given roles; limit and offset page the items.
 */
public class NetSuiteRoutes implements RestStandIn.Routes {

    public static final String SOAP_PATH = "/services/NetSuitePort_";
    public static final String SUITEQL_PATH = "/services/rest/query/v1/suiteql";
    static final String EMPLOYEES = "netsuite/employees", ROLES = "netsuite/roles", FIELDS = "netsuite/customFields";
    static final String XSI = "http://www.w3.org/2001/XMLSchema-instance";
    /** Employee fields an add or update may set as plain text, and the body fields a record shows. */
    static final List<String> TEXT_FIELDS = List.of("entityId", "firstName", "lastName", "email", "initials", "title",
            "officePhone", "homePhone", "mobilePhone", "fax", "jobDescription", "socialSecurityNumber",
            "globalSubscriptionStatus", "birthDate", "hireDate");
    static final List<String> REF_FIELDS = List.of("employeeType", "employeeStatus", "department", "class", "supervisor",
            "timeApprover");
    static final long MAX_CLOCK_SKEW = 300;

    private Store store;
    private Map<String, Object> account;
    private final Set<String> usedNonces = ConcurrentHashMap.newKeySet();
    /** searchId: the internal ids a search found, and its page size. */
    private final Map<String, Object[]> searches = new ConcurrentHashMap<>();
    private int nextId = 1000;

    /** A SOAP fault: its fault type (e.g. InvalidCredentialsFault), code and message. */
    static class Fault extends Exception {
        private static final long serialVersionUID = 1L;
        final String type, code;

        Fault(String type, String code, String message) {
            super(message);
            this.type = type;
            this.code = code;
        }
    }

    /** A refused record operation: status isSuccess="false" with its code and message. */
    static class Refused extends Exception {
        private static final long serialVersionUID = 1L;
        final String code;

        Refused(String code, String message) {
            super(message);
            this.code = code;
        }
    }

    @Override
    @SuppressWarnings("unchecked")
    public void register(RestStandIn server) throws Exception {
        store = server.store();
        Path dir = Store.dataDir().resolve("netsuite");
        account = (Map<String, Object>) Json.parse(Files.readString(dir.resolve("account.json")));
        store.load(EMPLOYEES, dir.resolve("employees.json"), "internalId");
        store.load(ROLES, dir.resolve("roles.json"), "internalId");
        store.load(FIELDS, dir.resolve("custom_fields.json"), "internalId");
        for (Map<String, Object> e : store.list(EMPLOYEES))
            nextId = Math.max(nextId, Integer.parseInt((String) e.get("internalId")));
        server.route("POST", SOAP_PATH, this::soap);
        server.route("POST", SUITEQL_PATH, this::suiteQl);
    }

    String accountId() {
        return (String) account.get("accountId");
    }

    /** The account's web services domain, e.g. 1234567.suitetalk.api.netsuite.com (1234567_SB1: 1234567-sb1). */
    String dataCenterHost() {
        return accountId().toLowerCase().replace('_', '-') + ".suitetalk.api.netsuite.com";
    }

    static String host(Call call) {
        String host = call.header("Host");
        return host == null ? "" : host.replaceFirst(":443$", "").toLowerCase();
    }

    // ---- SOAP

    Reply soap(Call call) {
        String version = call.path.substring(call.path.lastIndexOf("NetSuitePort") + "NetSuitePort".length());
        Ns ns = new Ns(version);
        try {
            Document doc;
            try {
                DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
                dbf.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
                doc = dbf.newDocumentBuilder().parse(new InputSource(new StringReader(call.body.trim())));
            } catch (Exception e) {
                throw new Fault("InvalidXmlFault", "INVALID_XML", "Invalid XML request: " + e.getMessage());
            }
            Element header = child(doc.getDocumentElement(), "Header");
            Element body = child(doc.getDocumentElement(), "Body");
            Element request = body == null ? null : firstElement(body);
            String op = request == null ? "" : local(request);
            if (op.equals("getDataCenterUrls"))
                return ok(ns, dataCenterUrls(ns, text(request, "account")));
            if (!host(call).equals(dataCenterHost()))
                throw new Fault("InvalidCredentialsFault", "USER_ERROR",
                        "Use the data center URL of account " + accountId() + ": https://" + dataCenterHost());
            if (op.equals("login"))
                return ok(ns, login(ns, header, child(request, "passport")));
            Map<String, Object> caller = signIn(header, null);
            // The SuiteTalk port serves many more operations, such as logout, upsert, getAll and
            // addList. This stub answers only the cases below, and any other operation gets an
            // InvalidXmlFault.
            switch (op) {
            case "getServerTime":
                return ok(ns, "<getServerTimeResponse xmlns=\"" + ns.messages + "\"><platformCore:getServerTimeResult xmlns:platformCore=\""
                        + ns.core + "\"><platformCore:status isSuccess=\"true\"/><platformCore:serverTime>" + Instant.now()
                        + "</platformCore:serverTime></platformCore:getServerTimeResult></getServerTimeResponse>");
            case "getCustomizationId":
                return ok(ns, customizationIds(ns, request));
            case "getList":
                return ok(ns, getList(ns, request));
            case "search":
                return ok(ns, search(ns, header, request));
            case "searchMoreWithId":
                return ok(ns, searchMore(ns, header, request));
            case "get":
                return ok(ns, get(ns, request));
            case "add":
                return ok(ns, write(ns, "addResponse", () -> add(child(request, "record"))));
            case "update":
                return ok(ns, write(ns, "updateResponse", () -> update(child(request, "record"))));
            case "delete":
                return ok(ns, write(ns, "deleteResponse", () -> delete(child(request, "baseRef"), caller)));
            default:
                throw new Fault("InvalidXmlFault", "INVALID_REQUEST", "Unsupported operation: " + op);
            }
        } catch (Fault f) {
            String xml = "<soapenv:Fault><faultcode>soapenv:Server.userException</faultcode><faultstring>" + esc(f.getMessage())
                    + "</faultstring><detail><platformFaults:" + f.type + " xmlns:platformFaults=\"" + ns.faults + "\"><platformFaults:code>"
                    + f.code + "</platformFaults:code><platformFaults:message>" + esc(f.getMessage()) + "</platformFaults:message></platformFaults:"
                    + f.type + "></detail></soapenv:Fault>";
            return envelope(500, xml);
        }
    }

    /** The namespaces of one WSDL version. */
    static class Ns {
        final String messages, core, faults, employees, customization;

        Ns(String v) {
            messages = "urn:messages" + v + ".platform.webservices.netsuite.com";
            core = "urn:core" + v + ".platform.webservices.netsuite.com";
            faults = "urn:faults" + v + ".platform.webservices.netsuite.com";
            employees = "urn:employees" + v + ".lists.webservices.netsuite.com";
            customization = "urn:customization" + v + ".setup.webservices.netsuite.com";
        }
    }

    static Reply ok(Ns ns, String body) {
        return envelope(200, body);
    }

    static Reply envelope(int status, String body) {
        Reply r = new Reply(status, "<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n<soapenv:Envelope xmlns:soapenv=\"http://schemas.xmlsoap.org/soap/envelope/\""
                + " xmlns:xsd=\"http://www.w3.org/2001/XMLSchema\" xmlns:xsi=\"" + XSI + "\"><soapenv:Body>" + body
                + "</soapenv:Body></soapenv:Envelope>");
        r.contentType = "text/xml;charset=UTF-8";
        return r;
    }

    static String status(Ns ns, boolean success, String code, String message) {
        if (success)
            return "<platformCore:status isSuccess=\"true\" xmlns:platformCore=\"" + ns.core + "\"/>";
        return "<platformCore:status isSuccess=\"false\" xmlns:platformCore=\"" + ns.core + "\"><platformCore:statusDetail type=\"ERROR\">"
                + "<platformCore:code>" + code + "</platformCore:code><platformCore:message>" + esc(message)
                + "</platformCore:message></platformCore:statusDetail></platformCore:status>";
    }

    String dataCenterUrls(Ns ns, String accountId) {
        String result;
        if (accountId() .equalsIgnoreCase(accountId == null ? "" : accountId.trim()))
            result = "<platformCore:status isSuccess=\"true\"/><platformCore:dataCenterUrls><platformCore:restDomain>https://"
                    + dataCenterHost().replace(".suitetalk.", ".restlets.") + "</platformCore:restDomain><platformCore:webservicesDomain>https://"
                    + dataCenterHost() + "</platformCore:webservicesDomain><platformCore:systemDomain>https://"
                    + dataCenterHost().replace(".suitetalk.api.", ".app.") + "</platformCore:systemDomain></platformCore:dataCenterUrls>";
        else
            result = "<platformCore:status isSuccess=\"false\"><platformCore:statusDetail type=\"ERROR\"><platformCore:code>USER_ERROR</platformCore:code>"
                    + "<platformCore:message>Company Id is invalid: " + esc(accountId) + "</platformCore:message></platformCore:statusDetail></platformCore:status>";
        return "<getDataCenterUrlsResponse xmlns=\"" + ns.messages + "\"><platformCore:getDataCenterUrlsResult xmlns:platformCore=\"" + ns.core + "\">"
                + result + "</platformCore:getDataCenterUrlsResult></getDataCenterUrlsResponse>";
    }

    // ---- credentials

    /** login: the body's passport signs in; answers the session with the user and role. */
    String login(Ns ns, Element header, Element passport) throws Fault {
        Map<String, Object> user = signIn(header, passport);
        return "<loginResponse xmlns=\"" + ns.messages + "\"><sessionResponse>" + status(ns, true, null, null)
                + "<platformCore:userId internalId=\"" + user.get("internalId") + "\" xmlns:platformCore=\"" + ns.core + "\"><platformCore:name>"
                + esc((String) user.get("entityId")) + "</platformCore:name></platformCore:userId></sessionResponse></loginResponse>";
    }

    /** The employee a request acts as, from the passport given (login) or the header's passport or token passport. */
    @SuppressWarnings("unchecked")
    Map<String, Object> signIn(Element header, Element passport) throws Fault {
        Element token = header == null ? null : child(header, "tokenPassport");
        if (passport == null && header != null)
            passport = child(header, "passport");
        if (passport == null && token == null)
            throw new Fault("InvalidCredentialsFault", "USER_ERROR", "Missing passport or token passport.");
        if (passport != null) {
            Element appInfo = header == null ? null : child(header, "applicationInfo");
            String appId = appInfo == null ? null : text(appInfo, "applicationId");
            if (appId == null || !((List<Object>) account.get("applicationIds")).contains(appId.trim()))
                throw new Fault("InvalidCredentialsFault", "USER_ERROR", "Invalid application id: " + appId);
            if (!accountId().equalsIgnoreCase(text(passport, "account")))
                throw new Fault("InvalidCredentialsFault", "USER_ERROR", "Company Id is invalid: " + text(passport, "account"));
            Map<String, Object> user = null;
            for (Map<String, Object> e : store.list(EMPLOYEES))
                if (String.valueOf(e.get("email")).equalsIgnoreCase(text(passport, "email")))
                    user = e;
            if (user == null || !Boolean.TRUE.equals(user.get("giveAccess")) || !String.valueOf(user.get("password")).equals(text(passport, "password")))
                throw new Fault("InvalidCredentialsFault", "INVALID_LOGIN_CREDENTIALS",
                        "You have entered an invalid email address or password. Please try again.");
            if (Boolean.TRUE.equals(user.get("isInactive")))
                throw new Fault("InvalidCredentialsFault", "LOGIN_DISABLED", "Your login has been disabled.");
            Element role = child(passport, "role");
            String roleId = role == null ? "" : role.getAttribute("internalId").trim();
            if (!roleId.isEmpty() && !((List<Object>) user.get("roles")).contains(roleId))
                throw new Fault("InvalidCredentialsFault", "INVALID_ROLE", "You do not have access to role " + roleId + ".");
            return user;
        }
        // token passport
        String consumerKey = text(token, "consumerKey"), tokenId = text(token, "token"), nonce = text(token, "nonce");
        String timestamp = text(token, "timestamp");
        Map<String, Object> integration = integration(consumerKey);
        Map<String, Object> tok = tokenOf(consumerKey, tokenId);
        String base = accountId().toUpperCase() + "&" + consumerKey + "&" + tokenId + "&" + nonce + "&" + timestamp;
        boolean fresh = timestamp != null && timestamp.matches("\\d+")
                && Math.abs(Instant.now().getEpochSecond() - Long.parseLong(timestamp)) <= MAX_CLOCK_SKEW;
        if (!accountId().equalsIgnoreCase(text(token, "account")) || integration == null || tok == null || !fresh || nonce == null
                || !hmac(integration.get("consumerSecret") + "&" + tok.get("tokenSecret"), base).equals(text(token, "signature"))
                || !usedNonces.add(consumerKey + "/" + nonce))
            throw new Fault("InvalidCredentialsFault", "INVALID_LOGIN_ATTEMPT", "Invalid login attempt.");
        Map<String, Object> user = store.get(EMPLOYEES, (String) tok.get("employee"));
        if (user == null || Boolean.TRUE.equals(user.get("isInactive")) || !Boolean.TRUE.equals(user.get("giveAccess")))
            throw new Fault("InvalidCredentialsFault", "INVALID_LOGIN_ATTEMPT", "Invalid login attempt.");
        return user;
    }

    @SuppressWarnings("unchecked")
    Map<String, Object> integration(String consumerKey) {
        for (Object o : (List<Object>) account.get("integrations"))
            if (((Map<String, Object>) o).get("consumerKey").equals(consumerKey))
                return (Map<String, Object>) o;
        return null;
    }

    @SuppressWarnings("unchecked")
    Map<String, Object> tokenOf(String consumerKey, String tokenId) {
        for (Object o : (List<Object>) account.get("tokens")) {
            Map<String, Object> t = (Map<String, Object>) o;
            if (t.get("tokenId").equals(tokenId) && t.get("consumerKey").equals(consumerKey))
                return t;
        }
        return null;
    }

    static String hmac(String key, String data) {
        try {
            Mac mac = Mac.getInstance("HmacSHA256");
            mac.init(new SecretKeySpec(key.getBytes(StandardCharsets.UTF_8), "HmacSHA256"));
            return Base64.getEncoder().encodeToString(mac.doFinal(data.getBytes(StandardCharsets.UTF_8)));
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    // ---- customization

    String customizationIds(Ns ns, Element request) {
        Element type = child(request, "customizationType");
        boolean inactives = "true".equals(text(request, "includeInactives"));
        StringBuilder refs = new StringBuilder();
        int count = 0;
        // NetSuite lists fields of other customization types, such as crmCustomField,
        // itemCustomField or customRecordType. This stub lists only entityCustomField, and any
        // other type gets a successful answer with totalRecords 0.
        if (type != null && "entityCustomField".equals(type.getAttribute("getCustomizationType")))
            for (Map<String, Object> f : store.list(FIELDS))
                if (inactives || !Boolean.TRUE.equals(f.get("isInactive"))) {
                    count++;
                    refs.append("<platformCore:customizationRef internalId=\"").append(f.get("internalId")).append("\" scriptId=\"")
                            .append(f.get("scriptId")).append("\" type=\"entityCustomField\"><platformCore:name>").append(esc((String) f.get("label")))
                            .append("</platformCore:name></platformCore:customizationRef>");
                }
        return "<getCustomizationIdResponse xmlns=\"" + ns.messages + "\"><platformCore:getCustomizationIdResult xmlns:platformCore=\"" + ns.core
                + "\"><platformCore:status isSuccess=\"true\"/><platformCore:totalRecords>" + count + "</platformCore:totalRecords>"
                + "<platformCore:customizationRefList>" + refs + "</platformCore:customizationRefList></platformCore:getCustomizationIdResult>"
                + "</getCustomizationIdResponse>";
    }

    String getList(Ns ns, Element request) {
        StringBuilder out = new StringBuilder();
        for (Element ref : children(request, "baseRef")) {
            // NetSuite's getList reads records of many types. This stub reads only
            // entityCustomField references, so any other type, employee included, gets
            // RCRD_DSNT_EXIST.
            Map<String, Object> f = "entityCustomField".equals(ref.getAttribute("type")) ? store.get(FIELDS, ref.getAttribute("internalId")) : null;
            out.append("<platformMsgs:readResponse>");
            if (f == null) {
                out.append(status(ns, false, "RCRD_DSNT_EXIST", "That record does not exist. internalId " + ref.getAttribute("internalId")));
            } else {
                out.append(status(ns, true, null, null)).append("<platformMsgs:record internalId=\"").append(f.get("internalId"))
                        .append("\" xsi:type=\"setupCustom:EntityCustomField\" xmlns:setupCustom=\"").append(ns.customization).append("\">")
                        .append("<setupCustom:label>").append(esc((String) f.get("label"))).append("</setupCustom:label>")
                        .append("<setupCustom:scriptId>").append(f.get("scriptId")).append("</setupCustom:scriptId>")
                        .append("<setupCustom:fieldType>").append(f.get("fieldType")).append("</setupCustom:fieldType>")
                        .append("<setupCustom:appliesToEmployee>").append(f.get("appliesToEmployee")).append("</setupCustom:appliesToEmployee>")
                        .append("<setupCustom:isInactive>").append(f.get("isInactive")).append("</setupCustom:isInactive>")
                        .append("</platformMsgs:record>");
            }
            out.append("</platformMsgs:readResponse>");
        }
        return "<getListResponse xmlns=\"" + ns.messages + "\"><platformMsgs:readResponseList xmlns:platformMsgs=\"" + ns.messages + "\">"
                + status(ns, true, null, null) + out + "</platformMsgs:readResponseList></getListResponse>";
    }

    // ---- search

    String search(Ns ns, Element header, Element request) {
        Element prefs = header == null ? null : child(header, "searchPreferences");
        String size = prefs == null ? null : text(prefs, "pageSize");
        int pageSize = 1000;
        if (size != null) {
            pageSize = size.trim().matches("\\d+") ? Integer.parseInt(size.trim()) : -1;
            if (pageSize < 5 || pageSize > 1000)
                return searchResponse(ns, "searchResponse", status(ns, false, "INVALID_SEARCH_PAGE_SIZE",
                        "The page size must be between 5 and 1000: " + size), "");
        }
        Element record = child(request, "searchRecord");
        String type = record == null ? "" : record.getAttribute("xsi:type");
        // NetSuite searches many record types, such as customers, contacts and transactions. This
        // stub runs only EmployeeSearch and answers any other search record with INVALID_SEARCH.
        if (!type.endsWith("EmployeeSearch"))
            return searchResponse(ns, "searchResponse", status(ns, false, "INVALID_SEARCH", "Unsupported search: " + type), "");
        Element basic = child(record, "basic");
        List<String> found = new ArrayList<>();
        for (Map<String, Object> e : store.list(EMPLOYEES))
            if (matches(e, basic))
                found.add((String) e.get("internalId"));
        String searchId = "WEBSERVICES_" + accountId() + "_" + Store.newId();
        searches.put(searchId, new Object[] { found, pageSize });
        return page(ns, "searchResponse", searchId, 1);
    }

    /** Every field condition of the basic search holds: operators is, isNot, contains, startsWith. */
    static boolean matches(Map<String, Object> e, Element basic) {
        for (Element field : basic == null ? List.<Element>of() : elements(basic)) {
            String value = String.valueOf(e.getOrDefault(local(field), "")).toLowerCase();
            String wanted = String.valueOf(text(field, "searchValue")).trim().toLowerCase();
            boolean holds;
            switch (field.getAttribute("operator")) {
            case "is": holds = value.equals(wanted); break;
            case "isNot": holds = !value.equals(wanted); break;
            case "contains": holds = value.contains(wanted); break;
            case "startsWith": holds = value.startsWith(wanted); break;
            // NetSuite's search operators also include doesNotContain, doesNotStartWith, empty,
            // notEmpty and anyOf. Here any operator outside the four above makes the condition
            // false, so the employee is left out.
            default: holds = false;
            }
            if (!holds)
                return false;
        }
        return true;
    }

    String searchMore(Ns ns, Element header, Element request) {
        Element prefs = header == null ? null : child(header, "searchPreferences");
        String size = prefs == null ? null : text(prefs, "pageSize");
        if (size != null && !size.trim().matches("\\d+"))
            return searchResponse(ns, "searchMoreWithIdResponse", status(ns, false, "INVALID_SEARCH_PAGE_SIZE",
                    "The page size must be between 5 and 1000: " + size), "");
        String searchId = text(request, "searchId");
        String index = String.valueOf(text(request, "pageIndex")).trim();
        Object[] search = searchId == null ? null : searches.get(searchId.trim());
        if (search == null)
            return searchResponse(ns, "searchMoreWithIdResponse", status(ns, false, "INVALID_SEARCH", "Invalid search id: " + searchId), "");
        if (!index.matches("\\d+"))
            return searchResponse(ns, "searchMoreWithIdResponse", status(ns, false, "INVALID_PAGE_INDEX", "Invalid page index: " + index), "");
        return page(ns, "searchMoreWithIdResponse", searchId.trim(), Integer.parseInt(index));
    }

    @SuppressWarnings("unchecked")
    String page(Ns ns, String response, String searchId, int index) {
        Object[] search = searches.get(searchId);
        List<String> ids = (List<String>) search[0];
        int pageSize = (Integer) search[1];
        int pages = (ids.size() + pageSize - 1) / pageSize;
        if (index < 1 || (index > pages && !(index == 1 && pages == 0)))
            return searchResponse(ns, response, status(ns, false, "INVALID_PAGE_INDEX", "Invalid page index: " + index), "");
        StringBuilder records = new StringBuilder();
        for (String id : ids.subList(Math.min(ids.size(), (index - 1) * pageSize), Math.min(ids.size(), index * pageSize))) {
            Map<String, Object> e = store.get(EMPLOYEES, id);
            if (e != null)
                records.append(record(ns, e, "platformCore:record"));
        }
        return searchResponse(ns, response, status(ns, true, null, null), "<platformCore:totalRecords>" + ids.size()
                + "</platformCore:totalRecords><platformCore:pageSize>" + pageSize + "</platformCore:pageSize><platformCore:totalPages>" + pages
                + "</platformCore:totalPages><platformCore:pageIndex>" + index + "</platformCore:pageIndex><platformCore:searchId>" + searchId
                + "</platformCore:searchId><platformCore:recordList>" + records + "</platformCore:recordList>");
    }

    static String searchResponse(Ns ns, String response, String status, String rest) {
        return "<" + response + " xmlns=\"" + ns.messages + "\"><platformCore:searchResult xmlns:platformCore=\"" + ns.core + "\" xmlns:listEmp=\"" + ns.employees + "\">"
                + status.replace(" xmlns:platformCore=\"" + ns.core + "\"", "") + rest + "</platformCore:searchResult></" + response + ">";
    }

    /** An employee record: body fields, references, roles with their names, custom fields. */
    @SuppressWarnings("unchecked")
    String record(Ns ns, Map<String, Object> e, String tag) {
        StringBuilder r = new StringBuilder("<").append(tag).append(" internalId=\"").append(e.get("internalId"))
                .append("\" xsi:type=\"listEmp:Employee\" xmlns:listEmp=\"").append(ns.employees).append("\" xmlns:platformCore=\"")
                .append(ns.core).append("\">");
        for (String f : TEXT_FIELDS)
            if (e.get(f) != null)
                r.append("<listEmp:").append(f).append(">").append(esc(String.valueOf(e.get(f)))).append("</listEmp:").append(f).append(">");
        for (String f : REF_FIELDS)
            if (e.get(f) instanceof Map) {
                Map<String, Object> ref = (Map<String, Object>) e.get(f);
                r.append("<listEmp:").append(f).append(" internalId=\"").append(ref.get("internalId")).append("\"><platformCore:name>")
                        .append(esc(String.valueOf(ref.get("name")))).append("</platformCore:name></listEmp:").append(f).append(">");
            }
        r.append("<listEmp:isInactive>").append(Boolean.TRUE.equals(e.get("isInactive"))).append("</listEmp:isInactive>");
        r.append("<listEmp:giveAccess>").append(Boolean.TRUE.equals(e.get("giveAccess"))).append("</listEmp:giveAccess>");
        List<Object> roles = (List<Object>) e.getOrDefault("roles", List.of());
        if (!roles.isEmpty()) {
            r.append("<listEmp:rolesList>");
            for (Object id : roles) {
                Map<String, Object> role = store.get(ROLES, (String) id);
                r.append("<listEmp:roles><listEmp:selectedRole internalId=\"").append(id).append("\"><platformCore:name>")
                        .append(esc(role == null ? "" : (String) role.get("name"))).append("</platformCore:name></listEmp:selectedRole></listEmp:roles>");
            }
            r.append("</listEmp:rolesList>");
        }
        Map<String, Object> custom = (Map<String, Object>) e.getOrDefault("customFields", Map.of());
        if (!custom.isEmpty()) {
            r.append("<listEmp:customFieldList>");
            for (Map.Entry<String, Object> c : custom.entrySet()) {
                Map<String, Object> f = store.get(FIELDS, c.getKey());
                String type = f != null && "_checkBox".equals(f.get("fieldType")) ? "BooleanCustomFieldRef" : "StringCustomFieldRef";
                r.append("<platformCore:customField internalId=\"").append(c.getKey()).append("\" scriptId=\"")
                        .append(f == null ? "" : f.get("scriptId")).append("\" xsi:type=\"platformCore:").append(type)
                        .append("\"><platformCore:value>").append(esc(String.valueOf(c.getValue()))).append("</platformCore:value></platformCore:customField>");
            }
            r.append("</listEmp:customFieldList>");
        }
        return r.append("</").append(tag).append(">").toString();
    }

    // ---- get, add, update, delete

    String get(Ns ns, Element request) {
        Element ref = child(request, "baseRef");
        // NetSuite's get reads any supported record type. This stub finds only baseRefs of type
        // employee, and any other type gets RCRD_DSNT_EXIST.
        Map<String, Object> e = ref == null || !"employee".equals(ref.getAttribute("type")) ? null : store.get(EMPLOYEES, ref.getAttribute("internalId"));
        String read = e == null
                ? status(ns, false, "RCRD_DSNT_EXIST", "That record does not exist. internalId " + (ref == null ? "" : ref.getAttribute("internalId")))
                : status(ns, true, null, null) + record(ns, e, "record");
        return "<getResponse xmlns=\"" + ns.messages + "\"><readResponse xmlns:listEmp=\"" + ns.employees + "\">" + read + "</readResponse></getResponse>";
    }

    interface Write {
        String run() throws Refused;
    }

    /** A write's response: status, and the employee's reference when it succeeded. */
    static String write(Ns ns, String response, Write write) {
        String body;
        try {
            String id = write.run();
            body = status(ns, true, null, null) + "<platformMsgs:baseRef internalId=\"" + id
                    + "\" type=\"employee\" xsi:type=\"platformCore:RecordRef\" xmlns:platformCore=\"" + ns.core + "\"/>";
        } catch (Refused r) {
            body = status(ns, false, r.code, r.getMessage());
        }
        return "<" + response + " xmlns=\"" + ns.messages + "\"><platformMsgs:writeResponse xmlns:platformMsgs=\"" + ns.messages + "\">" + body
                + "</platformMsgs:writeResponse></" + response + ">";
    }

    synchronized String add(Element record) throws Refused {
        if (record == null || !record.getAttribute("xsi:type").endsWith("Employee"))
            throw new Refused("INVALID_RCRD_TYPE", "The record type is not supported.");
        Map<String, Object> e = new LinkedHashMap<>();
        e.put("internalId", String.valueOf(++nextId));
        e.put("giveAccess", false);
        e.put("isInactive", false);
        e.put("roles", new ArrayList<Object>());
        e.put("customFields", new LinkedHashMap<String, Object>());
        apply(e, record);
        store.put(EMPLOYEES, (String) e.get("internalId"), e);
        return (String) e.get("internalId");
    }

    String update(Element record) throws Refused {
        Map<String, Object> e = record == null ? null : store.get(EMPLOYEES, record.getAttribute("internalId"));
        if (e == null)
            throw new Refused("RCRD_DSNT_EXIST", "That record does not exist. internalId " + (record == null ? "" : record.getAttribute("internalId")));
        apply(e, record);
        store.put(EMPLOYEES, (String) e.get("internalId"), e);
        return (String) e.get("internalId");
    }

    String delete(Element ref, Map<String, Object> caller) throws Refused {
        String id = ref == null ? "" : ref.getAttribute("internalId");
        if (ref == null || !"employee".equals(ref.getAttribute("type")) || store.get(EMPLOYEES, id) == null)
            throw new Refused("RCRD_DSNT_EXIST", "That record does not exist. internalId " + id);
        if (id.equals(caller.get("internalId")))
            throw new Refused("USER_ERROR", "You cannot delete the employee you are signed in as.");
        store.remove(EMPLOYEES, id);
        return id;
    }

    /** Applies the fields of an add's or update's record to an employee (a copy, stored by the caller). */
    @SuppressWarnings("unchecked")
    void apply(Map<String, Object> e, Element record) throws Refused {
        String password = null, password2 = null;
        boolean accessTaken = false, rolesGiven = false;
        // NetSuite's Employee record also takes fields such as subsidiary, location, department
        // and supervisor on add and update. This stub accepts only TEXT_FIELDS and a few named
        // elements, and refuses any other field with INVALID_FLD. That includes the REF_FIELDS
        // references, which it shows in records but cannot set.
        for (Element f : elements(record)) {
            String name = local(f), value = f.getTextContent().trim();
            if (TEXT_FIELDS.contains(name))
                e.put(name, value);
            else if (name.equals("password"))
                password = f.getTextContent();
            else if (name.equals("password2"))
                password2 = f.getTextContent();
            else if (name.equals("giveAccess")) {
                e.put("giveAccess", Boolean.parseBoolean(value));
                accessTaken = !Boolean.parseBoolean(value);
            }
            else if (name.equals("isInactive"))
                e.put("isInactive", Boolean.parseBoolean(value));
            else if (name.equals("rolesList")) {
                Set<Object> roles = new LinkedHashSet<>();
                if (!"true".equals(f.getAttribute("replaceAll")))
                    roles.addAll((List<Object>) e.get("roles"));
                for (Element r : elements(f)) {
                    Element selected = child(r, "selectedRole");
                    String id = selected == null ? "" : selected.getAttribute("internalId");
                    if (store.get(ROLES, id) == null)
                        throw new Refused("INVALID_KEY_OR_REF", "Invalid selectedrole reference key " + id + ".");
                    roles.add(id);
                    rolesGiven = true;
                }
                e.put("roles", new ArrayList<>(roles));
            } else if (name.equals("customFieldList")) {
                Map<String, Object> custom = (Map<String, Object>) e.get("customFields");
                for (Element c : elements(f)) {
                    Map<String, Object> field = store.get(FIELDS, c.getAttribute("internalId"));
                    if (field == null || Boolean.TRUE.equals(field.get("isInactive")) || !Boolean.TRUE.equals(field.get("appliesToEmployee")))
                        throw new Refused("INVALID_KEY_OR_REF", "Invalid custom field reference key " + c.getAttribute("internalId") + ".");
                    custom.put(c.getAttribute("internalId"), text(c, "value").trim());
                }
            } else
                throw new Refused("INVALID_FLD", "The field " + name + " is not valid for an employee.");
        }
        if (password != null || password2 != null) {
            if (password == null || !password.equals(password2))
                throw new Refused("PASSWORD_MISMATCH", "The passwords you entered do not match.");
            e.put("password", password);
        }
        if (e.get("entityId") == null || String.valueOf(e.get("entityId")).isEmpty())
            throw new Refused("USER_ERROR", "Please enter value(s) for: Employee ID");
        for (Map<String, Object> other : store.list(EMPLOYEES))
            if (!other.get("internalId").equals(e.get("internalId")) && String.valueOf(other.get("entityId")).equalsIgnoreCase((String) e.get("entityId")))
                throw new Refused("DUP_EMPL_ENTITY_NAME", "An employee record with this ID already exists. You must enter a unique employee ID for each record you create.");
        if (Boolean.TRUE.equals(e.get("giveAccess"))) {
            if (e.get("email") == null || e.get("password") == null)
                throw new Refused("USER_ERROR", "An employee given access needs an email and a password.");
        } else if (accessTaken) {
            // access taken away: no login, and no roles to log in with
            e.put("roles", new ArrayList<Object>());
        } else if (rolesGiven) {
            throw new Refused("USER_ERROR", "Roles can only be given to an employee with access.");
        }
    }

    // ---- SuiteQL

    static final Pattern ROLE_IDS = Pattern.compile("(?is)\\s*select\\s+rolesforsearch\\s+as\\s+(\\w+)\\s+from\\s+employee\\s+group\\s+by\\s+rolesforsearch\\s*");
    static final Pattern ROLES_BY_ID = Pattern.compile("(?is)\\s*select\\s+id\\s*,\\s*name\\s+from\\s+role\\s+where\\s+id\\s+in\\s*\\(([^)]*)\\)\\s*");

    @SuppressWarnings("unchecked")
    Reply suiteQl(Call call) {
        if (!host(call).equals(dataCenterHost()))
            return restError(404, "NONEXISTENT_ID", "Use https://" + dataCenterHost() + " for account " + accountId());
        if (!signedOAuth1(call))
            return restError(401, "INVALID_LOGIN", "Invalid login attempt. For more details, see the Login Audit Trail in the NetSuite UI.");
        if (!"transient".equalsIgnoreCase(String.valueOf(call.header("Prefer"))))
            return restError(400, "INVALID_HEADER", "The request must carry the header Prefer: transient.");
        Object json = call.json();
        String q = json instanceof Map ? String.valueOf(((Map<String, Object>) json).get("q")) : "";
        List<Map<String, Object>> rows = new ArrayList<>();
        Matcher m;
        // NetSuite's SuiteQL service runs arbitrary SELECT queries over its records. This stub
        // recognizes only these two query shapes and answers any other query with 400
        // INVALID_PARAMETER.
        if ((m = ROLE_IDS.matcher(q)).matches()) {
            Set<Object> ids = new LinkedHashSet<>();
            for (Map<String, Object> e : store.list(EMPLOYEES))
                ids.addAll((List<Object>) e.get("roles"));
            for (Object id : ids)
                rows.add(row("roleids", id));
        } else if ((m = ROLES_BY_ID.matcher(q)).matches()) {
            for (String id : m.group(1).split(",")) {
                Map<String, Object> role = store.get(ROLES, id.trim());
                if (role != null) {
                    Map<String, Object> r = row("id", role.get("internalId"));
                    r.put("name", role.get("name"));
                    rows.add(r);
                }
            }
        } else
            return restError(400, "INVALID_PARAMETER", "Invalid search query: " + q);
        int limit = call.query.containsKey("limit") ? Integer.parseInt(call.query.get("limit")) : 1000;
        int offset = call.query.containsKey("offset") ? Integer.parseInt(call.query.get("offset")) : 0;
        List<Map<String, Object>> items = rows.subList(Math.min(offset, rows.size()), Math.min(rows.size(), offset + limit));
        Map<String, Object> out = new LinkedHashMap<>();
        out.put("links", List.of());
        out.put("count", items.size());
        out.put("hasMore", offset + limit < rows.size());
        out.put("items", items);
        out.put("offset", offset);
        out.put("totalResults", rows.size());
        return Reply.json(200, out);
    }

    static Map<String, Object> row(String key, Object value) {
        Map<String, Object> r = new LinkedHashMap<>();
        r.put("links", List.of());
        r.put(key, value);
        return r;
    }

    static Reply restError(int status, String code, String detail) {
        Map<String, Object> err = new LinkedHashMap<>();
        err.put("type", "https://www.rfc-editor.org/rfc/rfc9110.html#section-15");
        err.put("title", status == 401 ? "Unauthorized" : status == 404 ? "Not Found" : "Bad Request");
        err.put("status", status);
        err.put("o:errorDetails", List.of(Map.of("detail", detail, "o:errorCode", code)));
        return Reply.json(status, err);
    }

    /** Checks the OAuth 1.0 Authorization header (HMAC-SHA256) of a call to the account's REST host. */
    boolean signedOAuth1(Call call) {
        String auth = call.header("Authorization");
        if (auth == null || !auth.startsWith("OAuth "))
            return false;
        Map<String, String> p = new TreeMap<>();
        Matcher m = Pattern.compile("(\\w+)=\"([^\"]*)\"").matcher(auth.substring(6));
        while (m.find())
            p.put(m.group(1), URLDecoder.decode(m.group(2), StandardCharsets.UTF_8));
        String signature = p.remove("oauth_signature");
        String realm = p.remove("realm");
        Map<String, Object> integration = integration(p.get("oauth_consumer_key"));
        Map<String, Object> tok = tokenOf(p.get("oauth_consumer_key"), p.get("oauth_token"));
        String ts = p.getOrDefault("oauth_timestamp", "");
        if (signature == null || !accountId().equalsIgnoreCase(realm) || integration == null || tok == null
                || !"HMAC-SHA256".equals(p.get("oauth_signature_method")) || !ts.matches("\\d+")
                || Math.abs(Instant.now().getEpochSecond() - Long.parseLong(ts)) > MAX_CLOCK_SKEW)
            return false;
        Map<String, String> params = new TreeMap<>(p);
        params.putAll(call.query);
        StringBuilder norm = new StringBuilder();
        for (Map.Entry<String, String> e : params.entrySet())
            norm.append(norm.length() == 0 ? "" : "&").append(enc(e.getKey())).append('=').append(enc(e.getValue()));
        String base = call.method + "&" + enc("https://" + host(call) + call.path) + "&" + enc(norm.toString());
        String key = enc((String) integration.get("consumerSecret")) + "&" + enc((String) tok.get("tokenSecret"));
        return hmac(key, base).equals(signature) && usedNonces.add(p.get("oauth_consumer_key") + "/" + p.get("oauth_nonce"));
    }

    /** RFC 3986 percent-encoding, as OAuth 1.0 asks. */
    static String enc(String s) {
        return URLEncoder.encode(s == null ? "" : s, StandardCharsets.UTF_8).replace("+", "%20").replace("*", "%2A").replace("%7E", "~");
    }

    // ---- XML helpers (the others in targets.rest.Dom)

    /** The text of a child element, or null. */
    static String text(Element parent, String name) {
        Element c = child(parent, name);
        return c == null ? null : c.getTextContent();
    }
}
