// Stand-in for SAP S/4HANA Cloud (the target of SAPS4HANACloudConnector, a SaaS not reachable here): the
// two SOAP services of the REST stand-in that the connector calls, the business user query
// (/sap/bc/srt/scs/sap/querybusinessuserin) and the business user maintenance
// (/sap/bc/srt/scs/sap/managebusinessuserin), over business users kept in its in-memory Store, seeded
// from stubs/data/s4hana/business-users.json. Its business roles are the ones listed in
// stubs/data/s4hana/business-roles.csv, and its communication users (Basic sign-in) those in
// communication-users.json.
package targets.rest.s4hana;

import java.io.ByteArrayInputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.Predicate;

import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

import targets.rest.Json;
import targets.rest.RestStandIn;
import targets.rest.RestStandIn.Call;
import targets.rest.RestStandIn.Reply;
import targets.rest.Store;

/**
 * A business user is kept as the nested map its XML is written from (PersonID, PersonalInformation,
 * User with LockedIndicator and its Role list, WorkplaceInformation, ValidityPeriod). The query takes a
 * PersonIDInterval (IntervalBoundaryTypeCode 1: equal to, 8: greater than; on LowerBoundaryPersonID or
 * LowerBoundaryPersonExtID), an optional BusinessPartnerRoleCodeInterval (code 1) and
 * QueryHitsMaximumNumberValue; the hits come sorted by PersonID. The maintenance request changes an
 * existing user (actionCode 02): its roles (Role actionCode 01 adds, 03 removes; with
 * roleListCompleteTransmissionIndicator true the list given replaces the user's roles) and its lock
 * (LockedIndicator X locks, empty unlocks). An unknown person or role, or a request it can't read, gets
 * a SOAP fault (HTTP 500); calls without the Basic credentials of a communication user get 401.
 */
public class S4HanaRoutes implements RestStandIn.Routes {

    public static final String USERS = "s4hana.users";
    static final String QUERY = "/sap/bc/srt/scs/sap/querybusinessuserin";
    static final String MANAGE = "/sap/bc/srt/scs/sap/managebusinessuserin";

    private Store store;
    private final Map<String, String> passwords = new LinkedHashMap<>();
    private final Set<String> roles = new LinkedHashSet<>();

    @Override
    @SuppressWarnings("unchecked")
    public void register(RestStandIn server) throws Exception {
        store = server.store();
        Path dir = Store.dataDir().resolve("s4hana");
        store.load(USERS, dir.resolve("business-users.json"), "PersonID");
        for (Object o : (List<Object>) Json.parse(Files.readString(dir.resolve("communication-users.json")))) {
            Map<String, Object> u = (Map<String, Object>) o;
            passwords.put((String) u.get("UserName"), (String) u.get("Password"));
        }
        List<String> lines = Files.readAllLines(dir.resolve("business-roles.csv"));
        for (String line : lines.subList(1, lines.size()))
            if (!line.isBlank())
                roles.add(line.split(",")[0].trim());
        server.route("POST", QUERY, call -> signedIn(call) ? query(call) : unauthorized());
        server.route("POST", MANAGE, call -> signedIn(call) ? manage(call) : unauthorized());
    }

    boolean signedIn(Call call) {
        String[] basic = call.basic();
        return basic != null && basic[1].equals(passwords.get(basic[0]));
    }

    static Reply unauthorized() {
        return new Reply(401, null).header("WWW-Authenticate", "Basic realm=\"SAP NetWeaver Application Server\"");
    }

    /** BusinessUserSimpleByElementsQuery_sync: the matching users, sorted by PersonID, at most the hits asked. */
    Reply query(Call call) throws Exception {
        Document doc = parse(call.body);
        if (doc == null)
            return fault("Request could not be parsed");
        Predicate<Map<String, Object>> match = u -> true;
        Element interval = first(doc, "PersonIDInterval");
        if (interval != null) {
            String code = text(interval, "IntervalBoundaryTypeCode");
            boolean ext = first(interval, "LowerBoundaryPersonExtID") != null;
            String field = ext ? "PersonExternalID" : "PersonID";
            String bound = text(interval, ext ? "LowerBoundaryPersonExtID" : "LowerBoundaryPersonID");
            if ("1".equals(code))
                match = u -> bound.equals(u.get(field));
            else if ("8".equals(code))
                match = u -> String.valueOf(u.get(field)).compareTo(bound) > 0;
            else
                return fault("IntervalBoundaryTypeCode " + code + " is not supported");
        }
        Element roleCode = first(doc, "BusinessPartnerRoleCodeInterval");
        if (roleCode != null) {
            String code = text(roleCode, "LowerBoundaryBusinessPartnerRoleCode");
            match = match.and(u -> code.equals(u.get("BusinessPartnerRoleCode")));
        }
        String max = text(doc.getDocumentElement(), "QueryHitsMaximumNumberValue");
        boolean unlimited = "true".equals(text(doc.getDocumentElement(), "QueryHitsUnlimitedIndicator"));
        int limit = unlimited || max == null || max.isBlank() ? Integer.MAX_VALUE : Integer.parseInt(max.trim());
        List<Map<String, Object>> hits = new ArrayList<>();
        for (Map<String, Object> u : store.list(USERS))
            if (match.test(u))
                hits.add(u);
        hits.sort(Comparator.comparing(u -> String.valueOf(u.get("PersonID"))));
        StringBuilder xml = new StringBuilder("<n0:BusinessUserSimpleByElementsResponse_sync xmlns:n0=\"http://sap.com/xi/ABA\">");
        for (Map<String, Object> u : hits.subList(0, Math.min(limit, hits.size())))
            element(xml, "BusinessUser", u);
        xml.append("<ProcessingConditions><ReturnedQueryHitsNumberValue>").append(Math.min(limit, hits.size()))
                .append("</ReturnedQueryHitsNumberValue><MoreHitsAvailableIndicator>").append(hits.size() > limit)
                .append("</MoreHitsAvailableIndicator></ProcessingConditions>")
                .append("<Log><MaximumLogItemSeverityCode>1</MaximumLogItemSeverityCode></Log>")
                .append("</n0:BusinessUserSimpleByElementsResponse_sync>");
        return envelope(200, xml.toString());
    }

    /** BusinessUserBundleMaintainRequest_sync: a change of an existing user's roles or lock. */
    @SuppressWarnings("unchecked")
    Reply manage(Call call) throws Exception {
        Document doc = parse(call.body);
        Element bu = doc == null ? null : first(doc, "BusinessUser");
        if (bu == null)
            return fault("Request could not be parsed");
        if (!"02".equals(bu.getAttribute("actionCode")))
            return fault("actionCode " + bu.getAttribute("actionCode") + " is not supported");
        String personId = text(bu, "PersonID");
        Map<String, Object> person = store.get(USERS, personId);
        if (person == null)
            return fault("Business user with person ID " + personId + " does not exist");
        Map<String, Object> user = (Map<String, Object>) person.get("User");
        Element userElement = first(bu, "User");
        if (userElement != null) {
            List<Map<String, Object>> current = new ArrayList<>((List<Map<String, Object>>) user.getOrDefault("Role", List.of()));
            if ("true".equals(userElement.getAttribute("roleListCompleteTransmissionIndicator")))
                current.clear();
            NodeList roleElements = userElement.getElementsByTagName("Role");
            for (int i = 0; i < roleElements.getLength(); i++) {
                Element r = (Element) roleElements.item(i);
                String name = text(r, "RoleName");
                if (!roles.contains(name))
                    return fault("Business role " + name + " does not exist");
                current.removeIf(m -> name.equals(m.get("RoleName")));
                if (!"03".equals(r.getAttribute("actionCode")))
                    current.add(new LinkedHashMap<>(Map.of("RoleName", name)));
            }
            user.put("Role", current);
            if (first(userElement, "LockedIndicator") != null)
                user.put("LockedIndicator", String.valueOf("X".equals(text(userElement, "LockedIndicator"))));
        }
        store.put(USERS, personId, person);
        return envelope(200, "<n0:BusinessUserBundleMaintainConfirmation_sync xmlns:n0=\"http://sap.com/xi/ABA\">"
                + "<BusinessUserResponse><PersonID>" + esc(personId) + "</PersonID><PersonUUID>"
                + esc(String.valueOf(person.get("PersonUUID"))) + "</PersonUUID></BusinessUserResponse>"
                + "<Log><MaximumLogItemSeverityCode>1</MaximumLogItemSeverityCode></Log>"
                + "</n0:BusinessUserBundleMaintainConfirmation_sync>");
    }

    /** Writes a value as XML: a map as child elements, a list as repeated elements, else text. */
    @SuppressWarnings("unchecked")
    static void element(StringBuilder xml, String name, Object value) {
        if (value instanceof List) {
            for (Object v : (List<Object>) value)
                element(xml, name, v);
            return;
        }
        xml.append('<').append(name).append('>');
        if (value instanceof Map)
            for (Map.Entry<String, Object> e : ((Map<String, Object>) value).entrySet())
                element(xml, e.getKey(), e.getValue());
        else if (value != null)
            xml.append(esc(String.valueOf(value)));
        xml.append("</").append(name).append('>');
    }

    static Reply envelope(int status, String body) {
        Reply r = new Reply(status, "<soap-env:Envelope xmlns:soap-env=\"http://schemas.xmlsoap.org/soap/envelope/\">"
                + "<soap-env:Header/><soap-env:Body>" + body + "</soap-env:Body></soap-env:Envelope>");
        r.contentType = "text/xml;charset=utf-8";
        return r;
    }

    static Reply fault(String message) {
        return envelope(500, "<soap-env:Fault><faultcode>soap-env:Client</faultcode><faultstring xml:lang=\"en\">"
                + esc(message) + "</faultstring></soap-env:Fault>");
    }

    static Document parse(String body) {
        try {
            return DocumentBuilderFactory.newInstance().newDocumentBuilder()
                    .parse(new ByteArrayInputStream(body.getBytes(StandardCharsets.UTF_8)));
        } catch (Exception e) {
            return null;
        }
    }

    static Element first(Document doc, String name) {
        return first(doc.getDocumentElement(), name);
    }

    static Element first(Element parent, String name) {
        NodeList l = parent.getElementsByTagName(name);
        return l.getLength() == 0 ? null : (Element) l.item(0);
    }

    static String text(Element parent, String name) {
        Element e = first(parent, name);
        return e == null ? null : e.getTextContent().trim();
    }

    static String esc(String s) {
        return s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;");
    }
}
