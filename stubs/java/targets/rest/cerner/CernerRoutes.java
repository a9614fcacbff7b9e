// Stand-in for a Cerner Millennium security provisioning service (the target of the Cerner connector, a
// hospital system not reachable here): the SPML requests that the connector posts in a SOAP body, on the REST
// stand-in, over the target's personnel and reference data kept in its in-memory Store and seeded from
// stubs/data/cerner.
package targets.rest.cerner;

import static targets.rest.Dom.*;

import java.io.StringReader;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.LocalDateTime;
import java.time.OffsetDateTime;
import java.time.ZoneId;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Stream;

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
 * POST {@code /cerner/provisioning} with a {@code soapenv:Body} holding one request: statusSearchRequest,
 * lookupRequest, retrieveReferenceDataRequest, addRequest, modifyRequest, suspendRequest, resumeRequest,
 * activateRequest or deleteRequest. Each names the target (targetID); another target gets "Authentication
 * Error". Every answer is HTTP 200 with status="success", or status="failure" and an errorMessage.
 * <ul>
 * <li>A status search matches the personnel whose first and last names start with the query's (a "*" matches
 * anything), of the status asked for (active: active or suspended; inactive; ignoreStatus: all). returnData
 * nothing, identifier (psoID only), data or everything. A search for data that matches more than
 * maxSearchResults personnel times out, and one that reaches a personnel whose secure emails can't be read
 * fails, as on the server.</li>
 * <li>Reference data: the ids and display values of each data type asked for.</li>
 * <li>Add and modify: the personnel's data (name, account, birthdate, gender, position, physician indicator,
 * effective dates) and its capabilities: relationships (phone, address, credential, personnelAlias; each
 * gets an id, and is removed by it) and references (organization with a confidentiality level,
 * organizationGroup, personnelGroup). A username is unique; gender, position and references must be known.
 * A delete modification of the account takes the username and password away.</li>
 * <li>Suspend ends the personnel's effective time now, resume restores it (only for personnel that are
 * active); delete inactivates (ends now), activate makes active again without end.</li>
 * </ul>
 * Dates are written in this machine's time zone, as the connector reads them.
 */
public class CernerRoutes implements RestStandIn.Routes {

    public static final String PATH = "/cerner/provisioning";
    static final String PERSONNEL = "cerner/personnel";
    static final String SPML = "urn:oasis:names:tc:SPML:2:0", MLNM = "urn:cerner:xmlns:security-provisioning";
    static final String REL = "urn:cerner:xmlns:security-provisioning:relationship", REF = "urn:oasis:names:tc:SPML:2:0:reference";
    static final String OPEN_END = "2100-12-31T23:59:59";
    static final List<String> NAME = List.of("firstName", "middleName", "lastName", "fullName", "namePrefix", "nameSuffix");
    static final List<String> MISC = List.of("birthdate", "gender", "physicianInd", "position", "beginEffectiveDateTime",
            "endEffectiveDateTime");
    static final List<String> RELATIONSHIPS = List.of("phone", "address", "credential", "personnelAlias");
    static final List<String> REFERENCES = List.of("organization", "organizationGroup", "personnelGroup");
    static final DateTimeFormatter LOCAL = DateTimeFormatter.ofPattern("yyyy-MM-dd'T'HH:mm:ss");
    static final DateTimeFormatter XML = DateTimeFormatter.ofPattern("yyyy-MM-dd'T'HH:mm:ssXXX");

    private Store store;
    private Map<String, Object> target;
    private Map<String, Object> referenceData;
    private int nextId = 20000, nextRelationship = 78000;

    /** A refused request: its errorMessage. */
    static class Failure extends Exception {
        private static final long serialVersionUID = 1L;

        Failure(String message) {
            super(message);
        }
    }

    @Override
    @SuppressWarnings("unchecked")
    public void register(RestStandIn server) throws Exception {
        store = server.store();
        Path dir = Store.dataDir().resolve("cerner");
        target = (Map<String, Object>) Json.parse(Files.readString(dir.resolve("target.json")));
        referenceData = (Map<String, Object>) Json.parse(Files.readString(dir.resolve("reference_data.json")));
        store.load(PERSONNEL, dir.resolve("personnel.json"), "id");
        server.route("POST", PATH, this::service);
    }

    synchronized Reply service(Call call) {
        Element request;
        try {
            DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
            dbf.setNamespaceAware(true);
            dbf.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
            Document doc = dbf.newDocumentBuilder().parse(new InputSource(new StringReader(call.body.trim())));
            Element root = doc.getDocumentElement();
            request = local(root).equals("Body") ? firstElement(root) : firstElement(child(root, "Body"));
        } catch (Exception e) {
            return failure("errorResponse", SPML, "Invalid request: " + e.getMessage());
        }
        String op = request == null ? "" : local(request);
        String response = op.replace("Request", "Response");
        String ns = request == null ? SPML : request.getNamespaceURI() == null ? SPML : request.getNamespaceURI();
        try {
            signIn(request);
            switch (op) {
            case "statusSearchRequest":
                return reply(response, ns, search(request));
            case "lookupRequest":
                return reply(response, ns, pso(find(request), null, true));
            case "retrieveReferenceDataRequest":
                return reply(response, ns, referenceData(request));
            case "addRequest":
                return reply(response, ns, psoId((String) add(request).get("id")));
            case "modifyRequest":
                return reply(response, ns, psoId((String) modify(request).get("id")));
            case "suspendRequest":
            case "resumeRequest":
            case "activateRequest":
            case "deleteRequest":
                state(op, find(request));
                return reply(response, ns, "");
            default:
                throw new Failure("Unsupported request: " + op);
            }
        } catch (Failure f) {
            return failure(response, ns, f.getMessage());
        }
    }

    static Reply failure(String response, String ns, String message) {
        return answer(response, ns, "failure", "<errorMessage>" + esc(message) + "</errorMessage>");
    }

    static Reply reply(String response, String ns, String content) {
        return answer(response, ns, "success", content);
    }

    /** The answer: the response element (in the request's namespace) with its status and content. */
    static Reply answer(String response, String ns, String status, String content) {
        String open = "<" + response + " xmlns=\"" + ns + "\" status=\"" + status + "\">";
        Reply r = new Reply(200, "<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n<soapenv:Envelope xmlns:soapenv=\"http://schemas.xmlsoap.org/soap/envelope/\">"
                + "<soapenv:Body>" + open + content + "</" + response + "></soapenv:Body></soapenv:Envelope>");
        r.contentType = "text/xml;charset=UTF-8";
        return r;
    }

    String psoId(String id) {
        return "<pso><psoID ID=\"" + id + "\" targetID=\"" + target.get("targetID") + "\"/></pso>";
    }

    /** The request (or its query or psoID) must name this target. */
    void signIn(Element request) throws Failure {
        String targetId = request == null ? "" : request.getAttribute("targetID");
        for (String part : List.of("query", "psoID")) {
            Element e = request == null ? null : child(request, part);
            if (targetId.isEmpty() && e != null)
                targetId = e.getAttribute("targetID");
        }
        if (!String.valueOf(target.get("targetID")).equals(targetId))
            throw new Failure("Authentication Error: unknown target ID '" + targetId + "'");
    }

    Map<String, Object> find(Element request) throws Failure {
        Element psoId = child(request, "psoID");
        Map<String, Object> p = psoId == null ? null : store.get(PERSONNEL, psoId.getAttribute("ID"));
        if (p == null)
            throw new Failure("No personnel found with ID " + (psoId == null ? "" : psoId.getAttribute("ID")) + ".");
        return p;
    }

    // ---- searches and reads

    @SuppressWarnings("unchecked")
    String search(Element request) throws Failure {
        Element query = child(request, "query");
        String status = query.getAttribute("status");
        String first = text(query, "firstname").replace("*", "").toLowerCase();
        String last = text(query, "lastname").replace("*", "").toLowerCase();
        String returnData = request.getAttribute("returnData");
        List<String> capabilities = new ArrayList<>();
        for (Element c : children(request, "includeDataForCapability"))
            capabilities.add(c.getTextContent().trim());
        List<Map<String, Object>> found = new ArrayList<>();
        for (Map<String, Object> p : store.list(PERSONNEL)) {
            boolean statusMatches = status.equals("ignoreStatus") || (status.equals("inactive") ? "inactive".equals(p.get("status"))
                    : status.equals("active") && !"inactive".equals(p.get("status")));
            if (statusMatches && String.valueOf(p.get("firstName")).toLowerCase().startsWith(first)
                    && String.valueOf(p.get("lastName")).toLowerCase().startsWith(last))
                found.add(p);
        }
        if (returnData.equals("nothing"))
            return "";
        boolean data = returnData.equals("data") || returnData.equals("everything");
        if (data && found.size() > ((Number) target.get("maxSearchResults")).intValue())
            throw new Failure("The status search timed out after matching more than " + target.get("maxSearchResults")
                    + " personnel: narrow the name filter.");
        StringBuilder out = new StringBuilder();
        for (Map<String, Object> p : found) {
            if (data && Boolean.TRUE.equals(p.get("secureEmailsError")))
                throw new Failure("An error has occurred retrieving secureEmails for personnel " + p.get("id") + ".");
            out.append(data ? pso(p, returnData.equals("everything") ? null : capabilities, true) : pso(p, null, false));
        }
        return out.toString();
    }

    /**
     * A personnel as a pso: its psoID and, with data, its personnel data and the capabilities asked for
     * (null: all). Each part declares the namespaces it uses, so a pso can be read on its own.
     */
    @SuppressWarnings("unchecked")
    String pso(Map<String, Object> p, List<String> capabilities, boolean data) throws Failure {
        if (data && capabilities == null && Boolean.TRUE.equals(p.get("secureEmailsError")))
            throw new Failure("An error has occurred retrieving secureEmails for personnel " + p.get("id") + ".");
        StringBuilder s = new StringBuilder("<pso>").append("<psoID ID=\"").append(p.get("id")).append("\" targetID=\"")
                .append(target.get("targetID")).append("\"/>");
        if (!data)
            return s.append("</pso>").toString();
        s.append("<data><mlnm:personnel version=\"1.0\" xmlns:mlnm=\"").append(MLNM).append("\">");
        for (String f : List.of("birthdate", "gender"))
            element(s, f, p.get(f));
        if (p.get("username") != null) {
            s.append("<mlnm:account>");
            element(s, "username", p.get("username"));
            for (Map.Entry<String, Object> r : ((Map<String, Object>) p.getOrDefault("restrictions", Map.of())).entrySet())
                s.append("<mlnm:restriction name=\"").append(esc(r.getKey())).append("\" assigned=\"").append(r.getValue()).append("\"/>");
            s.append("</mlnm:account>");
        }
        s.append("<mlnm:personnelName>");
        for (String f : NAME)
            element(s, f, p.get(f));
        s.append("</mlnm:personnelName>");
        for (String f : List.of("physicianInd", "position", "beginEffectiveDateTime", "endEffectiveDateTime"))
            element(s, f, p.get(f));
        for (Object o : (List<Object>) p.getOrDefault("privileges", List.of())) {
            Map<String, Object> priv = (Map<String, Object>) o;
            s.append("<mlnm:privilege name=\"").append(esc((String) priv.get("name"))).append("\" assigned=\"").append(priv.get("assigned"))
                    .append("\"/>");
        }
        s.append("</mlnm:personnel></data><capabilityData mustUnderstand=\"true\">");
        for (Object o : (List<Object>) p.getOrDefault("relationships", List.of())) {
            Map<String, Object> r = (Map<String, Object>) o;
            if (capabilities != null && !capabilities.contains(r.get("type")))
                continue;
            s.append("<spmlrel:relationship typeOfRelationship=\"").append(r.get("type")).append("\" xmlns:spmlrel=\"").append(REL)
                    .append("\"><spmlrel:toPsoID ID=\"").append(r.get("id")).append("\" targetID=\"").append(target.get("targetID"))
                    .append("\"/><spmlrel:data><spmlrel:").append(r.get("type")).append(" xmlns:spmlrel=\"").append(MLNM).append("\">");
            for (Map.Entry<String, Object> f : ((Map<String, Object>) r.get("fields")).entrySet())
                s.append("<spmlrel:").append(f.getKey()).append(">").append(esc(xmlDate(f.getKey(), String.valueOf(f.getValue()))))
                        .append("</spmlrel:").append(f.getKey()).append(">");
            s.append("</spmlrel:").append(r.get("type")).append("></spmlrel:data></spmlrel:relationship>");
        }
        for (Object o : (List<Object>) p.getOrDefault("references", List.of())) {
            Map<String, Object> r = (Map<String, Object>) o;
            if (capabilities != null && !capabilities.contains(r.get("type")))
                continue;
            s.append("<spmlref:reference typeOfReference=\"").append(r.get("type")).append("\" xmlns:spmlref=\"").append(REF)
                    .append("\"><spmlref:toPsoID ID=\"").append(r.get("id")).append("\" targetID=\"").append(target.get("targetID")).append("\"/>");
            if (r.get("confidentialityLevel") != null) {
                String relationship = "organization".equals(r.get("type")) ? "organizationRelationship" : "organizationGroupRelationship";
                s.append("<spmlref:referenceData><mlnm:").append(relationship).append(" xmlns:mlnm=\"").append(MLNM)
                        .append("\"><mlnm:confidentialityLevel>").append(r.get("confidentialityLevel")).append("</mlnm:confidentialityLevel></mlnm:")
                        .append(relationship).append("></spmlref:referenceData>");
            }
            s.append("</spmlref:reference>");
        }
        return s.append("</capabilityData></pso>").toString();
    }

    static void element(StringBuilder s, String name, Object value) {
        if (value != null)
            s.append("<mlnm:").append(name).append(">").append(esc(xmlDate(name, String.valueOf(value)))).append("</mlnm:").append(name)
                    .append(">");
    }

    /** A stored date (local yyyy-MM-ddTHH:mm:ss) written as an xsd:dateTime with this machine's offset. */
    static String xmlDate(String name, String value) {
        if (!(name.endsWith("DateTime") || name.endsWith("Date") || name.equals("birthdate")) || !value.matches("\\d{4}-\\d\\d-\\d\\dT\\d\\d:\\d\\d:\\d\\d"))
            return value;
        return LocalDateTime.parse(value, LOCAL).atZone(ZoneId.systemDefault()).format(XML);
    }

    /** A date of a request (an xsd:dateTime) as stored: local time of this machine. */
    static String storedDate(String value) throws Failure {
        try {
            return OffsetDateTime.parse(value.trim(), XML).atZoneSameInstant(ZoneId.systemDefault()).toLocalDateTime().format(LOCAL);
        } catch (Exception e) {
            throw new Failure("Invalid date: " + value);
        }
    }

    @SuppressWarnings("unchecked")
    String referenceData(Element request) {
        StringBuilder s = new StringBuilder();
        for (Element refData : children(request, "refData")) {
            String type = text(refData, "dataType").trim();
            s.append("<refData><dataType>").append(esc(type)).append("</dataType>");
            for (Map.Entry<String, Object> e : referenceData.entrySet())
                if (e.getKey().equalsIgnoreCase(type))
                    for (Object o : (List<Object>) e.getValue()) {
                        Map<String, Object> v = (Map<String, Object>) o;
                        s.append("<value ID=\"").append(v.get("ID")).append("\" display=\"").append(esc((String) v.get("display"))).append("\"/>");
                    }
            s.append("</refData>");
        }
        return s.toString();
    }

    /** Whether the reference data of a type holds the id. */
    @SuppressWarnings("unchecked")
    boolean known(String type, String id) {
        for (Object o : (List<Object>) referenceData.getOrDefault(type, List.of()))
            if (((Map<String, Object>) o).get("ID").equals(id))
                return true;
        return false;
    }

    // ---- changes

    Map<String, Object> add(Element request) throws Failure {
        Element personnel = child(child(request, "data"), "personnel");
        if (personnel == null)
            throw new Failure("The add request has no personnel data.");
        Map<String, Object> p = new LinkedHashMap<>();
        nextId = Math.max(nextId, highest(store.list(PERSONNEL).stream().map(q -> q.get("id"))));
        p.put("id", String.valueOf(++nextId));
        p.put("status", "active");
        p.put("beginEffectiveDateTime", LocalDateTime.now().withNano(0).format(LOCAL));
        p.put("endEffectiveDateTime", OPEN_END);
        p.put("restrictions", new LinkedHashMap<String, Object>(Map.of("NoPasswordExpire", false)));
        p.put("relationships", new ArrayList<Object>());
        p.put("references", new ArrayList<Object>());
        applyData(p, personnel, "replace");
        if (p.get("lastName") == null || p.get("firstName") == null)
            throw new Failure("A personnel needs a first and a last name.");
        if (p.get("fullName") == null)
            p.put("fullName", p.get("lastName") + ", " + p.get("firstName"));
        applyCapabilities(p, child(request, "capabilityData"), true);
        store.put(PERSONNEL, (String) p.get("id"), p);
        return p;
    }

    Map<String, Object> modify(Element request) throws Failure {
        Map<String, Object> p = find(request);
        for (Element m : children(request, "modification")) {
            String mode = m.getAttribute("modificationMode");
            Element data = child(m, "data");
            if (data != null)
                applyData(p, child(data, "personnel"), mode);
            if (child(m, "capabilityData") != null)
                applyCapabilities(p, child(m, "capabilityData"), !mode.equals("delete"));
        }
        store.put(PERSONNEL, (String) p.get("id"), p);
        return p;
    }

    /** Personnel data of an add (mode replace) or a modification: replace, add (a username) or delete (the account). */
    @SuppressWarnings("unchecked")
    void applyData(Map<String, Object> p, Element personnel, String mode) throws Failure {
        if (personnel == null)
            throw new Failure("The modification has no personnel data.");
        for (Element f : elements(personnel)) {
            String name = local(f), value = f.getTextContent().trim();
            if (name.equals("account")) {
                if (mode.equals("delete")) {
                    p.remove("username");
                    p.remove("password");
                    continue;
                }
                for (Element a : elements(f)) {
                    String an = local(a);
                    if (an.equals("username")) {
                        String username = a.getTextContent().trim();
                        if (mode.equals("add") && p.get("username") != null)
                            throw new Failure("Personnel " + p.get("id") + " already has the username " + p.get("username") + ".");
                        for (Map<String, Object> other : store.list(PERSONNEL))
                            if (!other.get("id").equals(p.get("id")) && username.equalsIgnoreCase(String.valueOf(other.get("username"))))
                                throw new Failure("The username " + username + " is already in use.");
                        p.put("username", username);
                    } else if (an.equals("password")) {
                        p.put("password", a.getTextContent());
                    } else if (an.equals("restriction")) {
                        ((Map<String, Object>) p.computeIfAbsent("restrictions", k -> new LinkedHashMap<>()))
                                .put(a.getAttribute("name"), Boolean.parseBoolean(a.getAttribute("assigned")));
                    } else
                        throw new Failure("Unknown account field: " + an);
                }
                if (p.get("password") != null && p.get("username") == null)
                    throw new Failure("A password needs a username.");
            } else if (name.equals("personnelName")) {
                for (Element n : elements(f))
                    if (NAME.contains(local(n)))
                        p.put(local(n), n.getTextContent().trim());
                    else
                        throw new Failure("Unknown name field: " + local(n));
            } else if (MISC.contains(name)) {
                if (value.isEmpty()) {
                    p.remove(name);
                    continue;
                }
                if ((name.equals("gender") || name.equals("position")) && !known(name, value))
                    throw new Failure("Unknown " + name + ": " + value);
                p.put(name, name.equals("gender") || name.equals("position") || name.equals("physicianInd") ? value : storedDate(value));
            } else
                throw new Failure("Unknown personnel field: " + name);
        }
    }

    /** The highest of the given ids (numbers), or 0. */
    static int highest(Stream<Object> ids) {
        return ids.mapToInt(id -> Integer.parseInt((String) id)).max().orElse(0);
    }

    /** Relationships and references to add, or (by their toPsoID) to remove. */
    @SuppressWarnings("unchecked")
    void applyCapabilities(Map<String, Object> p, Element capabilities, boolean add) throws Failure {
        if (capabilities == null)
            return;
        List<Object> relationships = (List<Object>) p.get("relationships"), references = (List<Object>) p.get("references");
        for (Element c : elements(capabilities)) {
            if (local(c).equals("relationship")) {
                String type = c.getAttribute("typeOfRelationship");
                if (!RELATIONSHIPS.contains(type))
                    throw new Failure("Unknown relationship: " + type);
                if (!add) {
                    String id = child(c, "toPsoID") == null ? "" : child(c, "toPsoID").getAttribute("ID");
                    if (!relationships.removeIf(o -> ((Map<String, Object>) o).get("id").equals(id)))
                        throw new Failure("Personnel " + p.get("id") + " has no " + type + " with ID " + id + ".");
                    continue;
                }
                Map<String, Object> fields = new LinkedHashMap<>();
                Element entity = child(child(c, "data"), type);
                for (Element f : entity == null ? List.<Element>of() : elements(entity)) {
                    String value = f.getTextContent().trim();
                    fields.put(local(f), value.matches("\\d{4}-\\d\\d-\\d\\dT.*") ? storedDate(value) : value);
                }
                Map<String, Object> r = new LinkedHashMap<>();
                nextRelationship = Math.max(nextRelationship, highest(store.list(PERSONNEL).stream()
                        .flatMap(q -> ((List<Map<String, Object>>) q.getOrDefault("relationships", List.of())).stream()).map(q -> q.get("id"))));
                r.put("id", String.valueOf(++nextRelationship));
                r.put("type", type);
                r.put("fields", fields);
                relationships.add(r);
            } else if (local(c).equals("reference")) {
                String type = c.getAttribute("typeOfReference");
                Element to = child(c, "toPsoID");
                String id = to == null ? "" : to.getAttribute("ID");
                if (!REFERENCES.contains(type) || !known(type, id))
                    throw new Failure("Unknown " + type + ": " + id);
                references.removeIf(o -> ((Map<String, Object>) o).get("type").equals(type) && ((Map<String, Object>) o).get("id").equals(id));
                if (!add)
                    continue;
                Map<String, Object> r = new LinkedHashMap<>();
                r.put("type", type);
                r.put("id", id);
                Element level = child(firstElement(child(c, "referenceData")), "confidentialityLevel");
                if (level != null) {
                    if (!known("confidentialityLevel", level.getTextContent().trim()))
                        throw new Failure("Unknown confidentiality level: " + level.getTextContent().trim());
                    r.put("confidentialityLevel", level.getTextContent().trim());
                }
                references.add(r);
            } else
                throw new Failure("Unknown capability: " + local(c));
        }
    }

    /** suspend, resume, activate, delete. */
    void state(String op, Map<String, Object> p) throws Failure {
        String now = LocalDateTime.now().minusSeconds(1).withNano(0).format(LOCAL);
        switch (op) {
        case "suspendRequest":
            if (!"active".equals(p.get("status")))
                throw new Failure("Personnel " + p.get("id") + " is not currently active.");
            p.put("suspendedEnd", p.get("endEffectiveDateTime"));
            p.put("endEffectiveDateTime", now);
            p.put("status", "suspended");
            break;
        case "resumeRequest":
            if ("inactive".equals(p.get("status")))
                throw new Failure("Personnel " + p.get("id") + " is not currently active.");
            if ("suspended".equals(p.get("status")))
                p.put("endEffectiveDateTime", p.remove("suspendedEnd"));
            p.put("status", "active");
            break;
        case "activateRequest":
            p.remove("suspendedEnd");
            p.put("endEffectiveDateTime", OPEN_END);
            p.put("status", "active");
            break;
        default: // deleteRequest: personnel are inactivated, not removed
            p.remove("suspendedEnd");
            p.put("endEffectiveDateTime", now);
            p.put("status", "inactive");
        }
        store.put(PERSONNEL, (String) p.get("id"), p);
    }

    // ---- XML helpers (the others in targets.rest.Dom)

    static String text(Element parent, String name) {
        Element c = child(parent, name);
        return c == null ? "" : c.getTextContent();
    }
}
