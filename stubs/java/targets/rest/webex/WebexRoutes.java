// Stand-in for a Webex site's XML API (the target of the Webex connector, a cloud service not reachable here):
// the XML service that the connector posts its serv:message requests to, on the REST stand-in, over the site's
// users (with their privileges and meeting types) and meeting types kept in its in-memory Store and seeded from
// stubs/data/webex. Each request carries the caller's Webex ID and password in its security context.
package targets.rest.webex;

import java.io.StringReader;
import java.nio.file.Files;
import java.nio.file.Path;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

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
 * POST {@code /WBXService/XMLService} with a {@code serv:message}: its header's securityContext names the site
 * (siteName) and the caller (webExID, password), and its bodyContent's xsi:type the request (GetUser,
 * LstsummaryUser, CreateUser, SetUser, DelUser, LstMeetingType). The reply is a serv:message whose
 * serv:result is SUCCESS, with the body, or FAILURE with serv:reason and serv:exceptionID, always with HTTP 200
 * as Webex answers. A caller must be an activated, unlocked user of the site with its password; any user may
 * read itself, reading others and listing takes a site admin (or a read-only one), changing a site admin.
 * Users are listed ordered by UID from startFrom (counting from 1), at most maximumNum of them.
 */
public class WebexRoutes implements RestStandIn.Routes {

    public static final String PATH = "/WBXService/XMLService";
    static final String USERS = "webex/users", TYPES = "webex/meetingTypes";
    /** The user fields written with the use: prefix (the address ones with com:, under use:address). */
    static final List<String> FIELDS = List.of("webExId", "firstName", "lastName", "title", "email", "company", "description",
            "categoryId", "registrationDate", "timeZoneID", "timeZone", "timeZoneWithDST", "personalUrl", "expirationDate",
            "language", "locale", "languageID", "visitCount", "userId", "passwordExpires", "passwordDaysLeft", "pager",
            "active");
    static final List<String> ADDRESS = List.of("addressType", "country", "phone", "mobilePhone", "fax");
    static final List<String> PRIVILEGES = List.of("host", "siteAdmin", "roSiteAdmin", "labAdmin", "attendeeOnly", "voiceOverIp",
            "teleConfCallOut", "teleConfCallOutInternational", "teleConfCallIn", "teleConfTollFreeCallIn", "otherTelephony",
            "teleConfCallInInternational", "recordingEditor", "meetingAssist");
    /** Fields a SetUser or CreateUser may give besides the structured ones. */
    static final Set<String> SETTABLE = Set.of("firstName", "lastName", "title", "email", "company", "description", "categoryId",
            "timeZoneID", "timeZone", "timeZoneWithDST", "personalUrl", "expirationDate", "language", "locale", "languageID", "pager");

    private Store store;
    private Map<String, Object> site;

    /** A refusal: serv:reason and serv:exceptionID. */
    static class WebexError extends Exception {
        private static final long serialVersionUID = 1L;
        final String id;

        WebexError(String id, String reason) {
            super(reason);
            this.id = id;
        }
    }

    @Override
    @SuppressWarnings("unchecked")
    public void register(RestStandIn server) throws Exception {
        store = server.store();
        Path dir = Store.dataDir().resolve("webex");
        site = (Map<String, Object>) Json.parse(Files.readString(dir.resolve("site.json")));
        store.load(USERS, dir.resolve("users.json"), "webExId");
        store.load(TYPES, dir.resolve("meeting_types.json"), "meetingTypeID");
        server.route("POST", PATH, this::service);
    }

    Reply service(Call call) {
        StringBuilder out = new StringBuilder();
        String result;
        try {
            Document doc;
            try {
                DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
                dbf.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
                doc = dbf.newDocumentBuilder().parse(new InputSource(new StringReader(call.body.trim())));
            } catch (Exception e) {
                throw new WebexError("000015", "Invalid XML request: " + e.getMessage());
            }
            Element body = first(doc.getDocumentElement(), "bodyContent");
            String type = body == null ? "" : body.getAttribute("xsi:type");
            String op = type.substring(type.lastIndexOf('.') + 1);
            Map<String, Object> caller = signIn(first(doc.getDocumentElement(), "securityContext"));
            result = op;
            switch (op) {
            case "GetUser":
                String id = text(body, "webExId");
                if (!id.equals(caller.get("webExId")))
                    mayRead(caller);
                out.append("<serv:bodyContent xsi:type=\"use:getUserResponse\">").append(user(find(id)))
                        .append("</serv:bodyContent>");
                break;
            case "LstsummaryUser":
                mayRead(caller);
                out.append(listUsers(body));
                break;
            case "LstMeetingType":
                mayRead(caller);
                out.append(listTypes(body));
                break;
            case "CreateUser":
                mayChange(caller);
                Map<String, Object> created = create(body);
                out.append("<serv:bodyContent xsi:type=\"use:createUserResponse\"><use:userId>").append(created.get("userId"))
                        .append("</use:userId></serv:bodyContent>");
                break;
            case "SetUser":
                mayChange(caller);
                Map<String, Object> changed = find(text(body, "webExId"));
                set(changed, body);
                store.put(USERS, (String) changed.get("webExId"), changed);
                out.append("<serv:bodyContent xsi:type=\"use:setUserResponse\"/>");
                break;
            case "DelUser":
                mayChange(caller);
                Map<String, Object> gone = find(text(body, "webExId"));
                if (gone.get("webExId").equals(caller.get("webExId")))
                    throw new WebexError("030011", "Cannot delete the user who is signed in");
                store.remove(USERS, (String) gone.get("webExId"));
                out.append("<serv:bodyContent xsi:type=\"use:delUserResponse\"/>");
                break;
            // Only six request types are answered here: the user calls and LstMeetingType. Any
            // other request type, including the meeting services a Webex site offers, falls
            // through to a FAILURE with exceptionID 000015.
            default:
                throw new WebexError("000015", "Unsupported request type: " + type);
            }
            return reply("<serv:result>SUCCESS</serv:result><serv:gsbStatus>PRIMARY</serv:gsbStatus>", out.toString());
        } catch (WebexError e) {
            return reply("<serv:result>FAILURE</serv:result><serv:reason>" + esc(e.getMessage())
                    + "</serv:reason><serv:gsbStatus>PRIMARY</serv:gsbStatus><serv:exceptionID>" + e.id + "</serv:exceptionID>", "");
        }
    }

    static Reply reply(String response, String body) {
        String xml = "<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n"
                + "<serv:message xmlns:serv=\"http://www.webex.com/schemas/2002/06/service\""
                + " xmlns:com=\"http://www.webex.com/schemas/2002/06/common\""
                + " xmlns:use=\"http://www.webex.com/schemas/2002/06/service/user\""
                + " xmlns:mtgtype=\"http://www.webex.com/schemas/2002/06/service/meetingtype\""
                + " xmlns:xsi=\"http://www.w3.org/2001/XMLSchema-instance\">\n"
                + "<serv:header><serv:response>" + response + "</serv:response></serv:header>\n"
                + "<serv:body>" + body + "</serv:body>\n</serv:message>\n";
        Reply r = new Reply(200, xml);
        r.contentType = "text/xml;charset=UTF-8";
        return r;
    }

    // ---- security

    Map<String, Object> signIn(Element context) throws WebexError {
        if (context == null || !String.valueOf(site.get("siteName")).equalsIgnoreCase(text(context, "siteName")))
            throw new WebexError("000001", "Invalid site name");
        Map<String, Object> caller = store.get(USERS, text(context, "webExID"));
        if (caller == null || !String.valueOf(caller.get("password")).equals(text(context, "password")))
            throw new WebexError("030002", "Incorrect user or password");
        if (!"ACTIVATED".equals(caller.get("active")))
            throw new WebexError("030001", "Inactive account");
        if ("true".equals(caller.get("lockAccount")))
            throw new WebexError("030008", "Account locked");
        return caller;
    }

    @SuppressWarnings("unchecked")
    static boolean privilege(Map<String, Object> user, String name) {
        return "true".equals(((Map<String, Object>) user.getOrDefault("privilege", Map.of())).get(name));
    }

    static void mayRead(Map<String, Object> caller) throws WebexError {
        if (!privilege(caller, "siteAdmin") && !privilege(caller, "roSiteAdmin"))
            throw new WebexError("000002", "Access denied, additional privilege is required");
    }

    static void mayChange(Map<String, Object> caller) throws WebexError {
        if (!privilege(caller, "siteAdmin"))
            throw new WebexError("000002", "Access denied, additional privilege is required");
    }

    Map<String, Object> find(String webExId) throws WebexError {
        Map<String, Object> u = webExId == null ? null : store.get(USERS, webExId);
        if (u == null)
            throw new WebexError("030001", "Corresponding User not found");
        return u;
    }

    // ---- users

    /** A user as GetUser shows it. */
    @SuppressWarnings("unchecked")
    String user(Map<String, Object> u) {
        StringBuilder b = new StringBuilder();
        for (String f : FIELDS)
            if (u.get(f) != null)
                b.append(el("use:" + f, u.get(f)));
        Map<String, Object> address = (Map<String, Object>) u.getOrDefault("address", Map.of());
        b.append("<use:address>");
        for (String f : ADDRESS)
            if (address.get(f) != null)
                b.append(el("com:" + f, address.get(f)));
        b.append("</use:address>");
        Map<String, Object> privilege = (Map<String, Object>) u.getOrDefault("privilege", Map.of());
        b.append("<use:privilege>");
        for (String f : PRIVILEGES)
            b.append(el("use:" + f, privilege.getOrDefault(f, "false")));
        b.append("</use:privilege>");
        b.append("<use:security>").append(el("use:lockAccount", u.getOrDefault("lockAccount", "false")))
                .append(el("use:forceChangePassword", u.getOrDefault("forceChangePassword", "false"))).append("</use:security>");
        b.append("<use:meetingTypes>");
        for (Object t : (List<Object>) u.getOrDefault("meetingTypes", List.of()))
            b.append(el("use:meetingType", t));
        b.append("</use:meetingTypes>");
        return b.toString();
    }

    String listUsers(Element body) throws WebexError {
        String active = text(body, "use:active");
        List<Map<String, Object>> all = new ArrayList<>();
        for (Map<String, Object> u : store.list(USERS))
            if (active == null || active.equals(u.get("active")))
                all.add(u);
        all.sort((a, b) -> Long.compare(((Number) a.get("userId")).longValue(), ((Number) b.get("userId")).longValue()));
        int start = number(text(body, "serv:startFrom"), 1), max = number(text(body, "serv:maximumNum"), 50);
        if (start < 1 || max < 1)
            throw new WebexError("000015", "Invalid listControl");
        if (start > all.size())
            throw new WebexError("000015", "Sorry, no record found");
        List<Map<String, Object>> page = all.subList(start - 1, Math.min(all.size(), start - 1 + max));
        StringBuilder b = new StringBuilder("<serv:bodyContent xsi:type=\"use:lstsummaryUserResponse\">");
        for (Map<String, Object> u : page) {
            b.append("<use:user>");
            for (String f : List.of("webExId", "firstName", "lastName", "email", "registrationDate", "active"))
                if (u.get(f) != null)
                    b.append(el("use:" + f, u.get(f)));
            b.append("</use:user>");
        }
        b.append("<use:matchingRecords>").append(el("serv:total", all.size())).append(el("serv:returned", page.size()))
                .append(el("serv:startFrom", start)).append("</use:matchingRecords></serv:bodyContent>");
        return b.toString();
    }

    String listTypes(Element body) throws WebexError {
        List<Map<String, Object>> all = store.list(TYPES);
        int start = number(text(body, "startFrom"), 1), max = number(text(body, "maximumNum"), 50);
        if (start > all.size())
            throw new WebexError("000015", "Sorry, no record found");
        List<Map<String, Object>> page = all.subList(start - 1, Math.min(all.size(), start - 1 + max));
        StringBuilder b = new StringBuilder("<serv:bodyContent xsi:type=\"mtgtype:lstMeetingTypeResponse\">");
        b.append("<mtgtype:matchingRecords>").append(el("serv:total", all.size())).append(el("serv:returned", page.size()))
                .append(el("serv:startFrom", start)).append("</mtgtype:matchingRecords>");
        for (Map<String, Object> t : page) {
            b.append("<mtgtype:meetingType>");
            for (String f : List.of("productCodePrefix", "active", "name", "displayName", "primaryTollCallInNumber",
                    "primaryTollFreeCallInNumber", "meetingTypeID", "serviceType"))
                b.append(el("mtgtype:" + f, t.get(f)));
            b.append("</mtgtype:meetingType>");
        }
        return b.append("</serv:bodyContent>").toString();
    }

    @SuppressWarnings("unchecked")
    Map<String, Object> create(Element body) throws WebexError {
        String id = text(body, "webExId");
        if (id == null || id.isBlank())
            throw new WebexError("030003", "webExId is required");
        if (store.get(USERS, id) != null)
            throw new WebexError("030004", "User already exists");
        Map<String, Object> u = new LinkedHashMap<>();
        u.put("userId", store.list(USERS).stream().mapToLong(x -> ((Number) x.get("userId")).longValue()).max().orElse(1000) + 1);
        u.put("webExId", id);
        u.put("active", "ACTIVATED");
        u.put("lockAccount", "false");
        u.put("registrationDate", new SimpleDateFormat("MM/dd/yyyy HH:mm:ss").format(new Date()));
        u.put("privilege", new LinkedHashMap<>(Map.of("host", "true")));
        u.put("meetingTypes", new ArrayList<>());
        set(u, body);
        if (u.get("email") == null || !u.get("email").toString().contains("@"))
            throw new WebexError("030005", "Email address is required");
        if (u.get("password") == null)
            throw new WebexError("030006", "Password is required");
        store.put(USERS, id, u);
        return u;
    }

    /** Applies the fields a CreateUser or SetUser gives (blank privilege flags leave the flag as it is). */
    @SuppressWarnings("unchecked")
    void set(Map<String, Object> u, Element body) throws WebexError {
        for (Node n = body.getFirstChild(); n != null; n = n.getNextSibling()) {
            if (!(n instanceof Element))
                continue;
            Element e = (Element) n;
            String name = e.getTagName(), value = e.getTextContent().trim();
            if (SETTABLE.contains(name)) {
                if (name.equals("email") && (!value.contains("@") || store.list(USERS).stream()
                        .anyMatch(x -> value.equalsIgnoreCase((String) x.get("email")) && !x.get("webExId").equals(u.get("webExId")))))
                    throw new WebexError("030005", value.contains("@") ? "Email address already in use" : "Invalid email address");
                u.put(name, value);
            } else if (name.equals("password")) {
                if (value.length() < ((Number) site.get("minPasswordLength")).intValue() || !value.matches(".*[A-Za-z].*")
                        || !value.matches(".*[0-9].*"))
                    throw new WebexError("030006", "Password does not meet the site's password criteria");
                u.put("password", value);
            } else if (name.equals("active")) {
                if (!value.equals("ACTIVATED") && !value.equals("DEACTIVATED"))
                    throw new WebexError("000015", "Invalid value of active: " + value);
                u.put("active", value);
            } else if (name.equals("privilege")) {
                Map<String, Object> p = new LinkedHashMap<>((Map<String, Object>) u.getOrDefault("privilege", Map.of()));
                for (Node c = e.getFirstChild(); c != null; c = c.getNextSibling())
                    if (c instanceof Element && PRIVILEGES.contains(((Element) c).getTagName())) {
                        String v = c.getTextContent().trim();
                        if (v.equals("true") || v.equals("false"))
                            p.put(((Element) c).getTagName(), v);
                    }
                u.put("privilege", p);
            } else if (name.equals("security")) {
                for (String f : List.of("lockAccount", "forceChangePassword"))
                    if (text(e, f) != null)
                        u.put(f, text(e, f));
            } else if (name.equals("meetingTypes")) {
                List<Object> types = new ArrayList<>();
                NodeList list = e.getElementsByTagName("meetingType");
                for (int i = 0; i < list.getLength(); i++) {
                    String t = list.item(i).getTextContent().trim();
                    if (t.isEmpty())
                        continue;
                    if (store.get(TYPES, t) == null)
                        throw new WebexError("110001", "Invalid meeting type: " + t);
                    if (!types.contains(t))
                        types.add(t);
                }
                u.put("meetingTypes", types);
            } else if (name.equals("personalMeetingRoom")) {
                if (text(e, "welcomeMessage") != null)
                    u.put("welcomeMessage", text(e, "welcomeMessage"));
            } else if (!name.equals("webExId")) {
                throw new WebexError("000015", "Unknown element: " + name);
            }
        }
    }

    // ---- XML

    static Element first(Element parent, String tag) {
        NodeList l = parent.getElementsByTagName(tag);
        return l.getLength() == 0 ? null : (Element) l.item(0);
    }

    static String text(Element parent, String tag) {
        Element e = parent == null ? null : first(parent, tag);
        return e == null ? null : e.getTextContent().trim();
    }

    static int number(String s, int otherwise) throws WebexError {
        try {
            return s == null || s.isEmpty() ? otherwise : Integer.parseInt(s);
        } catch (NumberFormatException e) {
            throw new WebexError("000015", "Invalid number: " + s);
        }
    }

    static String el(String tag, Object value) {
        return "<" + tag + ">" + esc(String.valueOf(value)) + "</" + tag + ">";
    }

    static String esc(String s) {
        return s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;");
    }
}
