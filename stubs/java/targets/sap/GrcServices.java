// Stand-in for the SOAP web services of an SAP GRC Access Control system (none can run here): the
// services its ICF serves under /sap/bc/srt/rfc/sap/ that SAPGRCConnector calls, on the REST stand-in
// (RestStandIn 8150 targets.sap.GrcServices), over the GRC tables of the SAP stand-in SapSystem (seeded
// from stubs/data/sap/grc.json, kept in its state file): user access requests (grac_user_acces_ws),
// request details (grac_request_details_ws), audit logs (grac_audit_logs_ws), risk analysis
// (grac_risk_analysis_wout_no_ws), role search (grac_search_roles_ws) and role details
// (grac_role_details_ws). Calls sign on with Basic credentials of an SAP user, checked as a logon
// (401 when refused). A user access request gets the next request number and is provisioned at once,
// item by item (SYS: 001 create, 002 change, 004 lock, 005 unlock; ROL and PRF: 006 assign, 009
// remove); its status is OK, PARTIAL_OK or FAILED, and its audit log records each step.
package targets.sap;

import java.io.ByteArrayInputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Element;
import org.w3c.dom.Node;

import com.sap.conn.jco.JCoException;

import targets.rest.RestStandIn;
import targets.rest.RestStandIn.Call;
import targets.rest.RestStandIn.Reply;

public class GrcServices implements RestStandIn.Routes {

    static final String PATH = "/sap/bc/srt/rfc/sap/";
    static final String NS = "urn:sap-com:document:sap:soap:functions:mc-style";

    /** Each operation and the service that offers it. */
    static final Map<String, String> SERVICES = Map.of("GracIdmUsrAccsReqServices", "grac_user_acces_ws",
            "GracIdmReqDetailsServices", "grac_request_details_ws", "GracIdmInboundAuditLogs", "grac_audit_logs_ws",
            "GracIdmRiskWoutNoServices", "grac_risk_analysis_wout_no_ws", "GracIdmRoleSearchServices",
            "grac_search_roles_ws", "GracIdmRoleDetails", "grac_role_details_ws");

    @Override
    public void register(RestStandIn server) {
        server.route("POST", PATH, this::serve);
    }

    Reply serve(Call call) throws Exception {
        String[] basic = call.basic();
        SapSystem sys = SapSystem.get();
        String user;
        try {
            if (basic == null)
                throw new JCoException(JCoException.JCO_ERROR_LOGON_FAILURE, "JCO_ERROR_LOGON_FAILURE", "No logon data");
            String client = call.query.getOrDefault("sap-client", sys.client());
            user = sys.logon(client, basic[0], basic[1], "EN").user;
        } catch (JCoException e) {
            return new Reply(401, "<html><body>Logon failed: " + esc(e.getMessage()) + "</body></html>")
                    .header("WWW-Authenticate", "Basic realm=\"SAP NetWeaver Application Server [" + sys.systemId() + "]\"");
        }
        Element op;
        try {
            DocumentBuilderFactory f = DocumentBuilderFactory.newInstance();
            f.setNamespaceAware(true);
            Element body = child(f.newDocumentBuilder().parse(new ByteArrayInputStream(call.body.getBytes(StandardCharsets.UTF_8)))
                    .getDocumentElement(), "Body");
            op = body == null ? null : first(body);
        } catch (Exception e) {
            return fault("Client", "Request is not a SOAP message: " + e.getMessage());
        }
        String name = op == null ? "" : op.getLocalName();
        String service = SERVICES.get(name);
        if (service == null || !call.path.toLowerCase().startsWith(PATH + service))
            return fault("Client", "Web service operation " + name + " does not exist in " + call.path);
        StringBuilder out = new StringBuilder();
        synchronized (sys) {
            switch (name) {
            case "GracIdmUsrAccsReqServices":
                userAccess(sys, user, op, out);
                break;
            case "GracIdmReqDetailsServices":
                requestDetails(sys, text(op, "RequestNumber"), out);
                break;
            case "GracIdmInboundAuditLogs":
                auditLogs(sys, text(op, "RequestNumber"), out);
                break;
            case "GracIdmRiskWoutNoServices":
                riskAnalysis(sys, user, op, out);
                break;
            case "GracIdmRoleSearchServices":
                roleSearch(sys, op, out);
                break;
            default:
                roleDetails(sys, text(op, "Landscape"), text(op, "ObjectName"), out);
            }
        }
        return soap("<n0:" + name + "Response xmlns:n0=\"" + NS + "\">" + out + "</n0:" + name + "Response>", 200);
    }

    // ---- user access requests ----

    private void userAccess(SapSystem sys, String caller, Element op, StringBuilder out) {
        Element hdr = child(op, "RequestHeaderData");
        String type = text(hdr, "Reqtype"), init = text(hdr, "ReqInitSystem");
        Map<String, String> user = fields(first(child(op, "UserInfo")));
        List<Map<String, String>> items = new ArrayList<>();
        for (Element item : children(child(op, "RequestedLineItem")))
            if (!text(item, "ItemName").isEmpty() || !text(item, "Connector").isEmpty())
                items.add(fields(item));
        String error = null;
        if (!List.of("001", "002", "004", "005").contains(type))
            error = "Invalid request type " + type;
        else if (sys.first("GRACCONNECTOR", "CONNECTOR", init) == null)
            error = "Invalid request initiation system " + init;
        else if (text(hdr, "Requestorid").isEmpty() || text(hdr, "Email").isEmpty())
            error = "Requestor ID and email are mandatory";
        else if (user.getOrDefault("Userid", "").isEmpty())
            error = "User ID is mandatory";
        else if (items.isEmpty())
            error = "No line items in the request";
        if (error != null) {
            message(out, "4", "ERROR", error);
            return;
        }
        String userId = user.get("Userid").toUpperCase();
        long last = 9000000000L;
        for (Map<String, String> r : sys.table("GRACREQ"))
            last = Math.max(last, Long.parseLong(r.get("REQ_NO")));
        String reqNo = String.valueOf(last + 1);
        log(sys, reqNo, caller, "Request " + reqNo + " submitted by " + text(hdr, "Requestorid") + ": " + text(hdr, "RequestReason"));
        int ok = 0;
        // Each line item is carried out as soon as the request is submitted, and the request is
        // closed with its final status in the same call. SAP GRC Access Control instead routes a
        // submitted access request through its approval workflow, so provisioning normally follows
        // approval rather than submission.
        for (Map<String, String> item : items) {
            String failure = provision(sys, userId, user, item);
            String status = failure == null ? "OK" : "FAILED";
            if (failure == null)
                ok++;
            sys.table("GRACREQITEM").add(SapSystem.row("REQ_NO", reqNo, "ITEM_NAME", item.getOrDefault("ItemName", ""),
                    "CONNECTOR", item.getOrDefault("Connector", ""), "PROV_ITEM_TYPE", item.getOrDefault("ProvItemType", ""),
                    "PROV_ACTION", item.getOrDefault("ProvAction", ""), "ROLE_TYPE", item.getOrDefault("RoleType", ""),
                    "VALID_FROM", item.getOrDefault("ValidFrom", ""), "VALID_TO", item.getOrDefault("ValidTo", ""), "STATUS", status));
            log(sys, reqNo, "WF-BATCH", "Line item " + item.getOrDefault("ProvItemType", "") + " " + item.getOrDefault("ItemName", "")
                    + " on " + item.getOrDefault("Connector", "") + ": " + (failure == null ? "provisioned" : failure));
        }
        String status = ok == items.size() ? "OK" : ok == 0 ? "FAILED" : "PARTIAL_OK";
        sys.table("GRACREQ").add(SapSystem.row("REQ_NO", reqNo, "REQTYPE", type, "PRIORITY", text(hdr, "Priority"),
                "STATUS", status, "USER_ID", userId, "REQUESTOR", text(hdr, "Requestorid"), "EMAIL", text(hdr, "Email"),
                "REASON", text(hdr, "RequestReason"), "INIT_SYSTEM", init, "CREATED_ON", SapSystem.today()));
        log(sys, reqNo, "WF-BATCH", "Request " + reqNo + " closed: " + status);
        sys.save();
        message(out, "0", "SUCCESS", "Request " + reqNo + " Created");
        out.append("<RequestNo>").append(reqNo).append("</RequestNo>");
    }

    /** Carries out one line item; null when done, else why it failed. */
    private String provision(SapSystem sys, String userId, Map<String, String> user, Map<String, String> item) {
        String conn = item.getOrDefault("Connector", ""), name = item.getOrDefault("ItemName", "");
        String action = item.getOrDefault("ProvAction", ""), kind = item.getOrDefault("ProvItemType", "");
        Map<String, String> access = null;
        for (Map<String, String> r : sys.select("GRACUSERCONN", r -> userId.equals(r.get("USER_ID")) && conn.equals(r.get("CONNECTOR"))))
            access = r;
        if ("SYS".equals(kind)) {
            if (sys.first("GRACCONNECTOR", "CONNECTOR", conn) == null)
                return "System " + conn + " does not exist";
            if ("001".equals(action) && access == null) {
                access = SapSystem.row("USER_ID", userId, "CONNECTOR", conn, "USER_GROUP", "", "USER_TYPE", "A",
                        "VALID_FROM", "", "INACTIVE", "", "VALID_TO", "");
                sys.table("GRACUSERCONN").add(access);
            } else if (access == null) {
                return "User " + userId + " does not exist in system " + conn;
            }
            if ("004".equals(action) || "005".equals(action)) {
                access.put("INACTIVE", "004".equals(action) ? "X" : "");
                return null;
            }
            if (!"001".equals(action) && !"002".equals(action))
                return "Invalid provisioning action " + action;
            putIfGiven(access, "VALID_FROM", item.get("ValidFrom"));
            putIfGiven(access, "VALID_TO", item.get("ValidTo"));
            putIfGiven(access, "USER_GROUP", user.get("UserGroup"));
            putIfGiven(access, "USER_TYPE", user.get("UserType"));
            Map<String, String> master = sys.first("GRACUSER", "USER_ID", userId);
            if (master == null) {
                master = SapSystem.row("USER_ID", userId, "CONNECTOR", conn, "FIRST_NAME", "", "LAST_NAME", "", "EMAIL", "",
                        "PHONE", "", "MANAGER_ID", "", "DEPARTMENT", "");
                sys.table("GRACUSER").add(master);
            }
            String[][] userFields = { { "Fname", "FIRST_NAME" }, { "Lname", "LAST_NAME" }, { "Email", "EMAIL" },
                    { "Telnumber", "PHONE" }, { "Manager", "MANAGER_ID" }, { "Department", "DEPARTMENT" } };
            for (String[] f : userFields)
                putIfGiven(master, f[1], user.get(f[0]));
            return null;
        }
        if (!"006".equals(action) && !"009".equals(action))
            return "Invalid provisioning action " + action;
        boolean assign = "006".equals(action);
        if ("BUS".equals(item.get("RoleType"))) {
            Map<String, String> bus = null;
            for (Map<String, String> r : sys.select("GRACROLE", r -> name.equals(r.get("ROLE_NAME")) && "BUS".equals(r.get("ROLE_TYPE"))))
                bus = r;
            if (bus == null)
                return "Role " + name + " does not exist";
            String busId = bus.get("ROLEID");
            sys.delete("GRACUSERROLE", r -> userId.equals(r.get("USER_ID")) && busId.equals(r.get("BUS_ROLEID")));
            if (assign)
                for (Map<String, String> rel : sys.select("GRACROLERELAT", r -> busId.equals(r.get("ROLEID1"))))
                    for (Map<String, String> tech : sys.select("GRACRLCONN", r -> rel.get("ROLEID2").equals(r.get("AC_REF_ROLE_ID"))))
                        assignRole(sys, userId, tech, busId, item);
            return null;
        }
        if (access == null)
            return "User " + userId + " does not exist in system " + conn;
        if ("PRF".equals(kind)) {
            sys.delete("GRACUSERPROFILE", r -> userId.equals(r.get("USER_ID")) && conn.equals(r.get("CONNECTOR")) && name.equals(r.get("PROFILE")));
            if (assign)
                sys.table("GRACUSERPROFILE").add(SapSystem.row("USER_ID", userId, "CONNECTOR", conn, "PROFILE", name));
            return null;
        }
        Map<String, String> tech = null;
        for (Map<String, String> r : sys.select("GRACRLCONN", r -> conn.equals(r.get("CONNECTOR")) && name.equals(r.get("ROLE_NAME"))))
            tech = r;
        if (tech == null)
            return "Role " + name + " does not exist in system " + conn;
        // a composite role comes with its single roles
        List<Map<String, String>> roles = new ArrayList<>(List.of(tech));
        for (Map<String, String> rel : sys.select("GRACRLCOMPRL", r -> r.get("COMP_ROLEID").equals(roles.get(0).get("ROLE_ID"))))
            roles.addAll(sys.select("GRACRLCONN", r -> rel.get("CHILD_ROLEID").equals(r.get("ROLE_ID"))));
        for (Map<String, String> role : roles) {
            sys.delete("GRACUSERROLE", r -> userId.equals(r.get("USER_ID")) && role.get("ROLE_ID").equals(r.get("ROLE_ID"))
                    && r.get("BUS_ROLEID").isEmpty());
            if (assign)
                assignRole(sys, userId, role, "", item);
        }
        return null;
    }

    private static void assignRole(SapSystem sys, String userId, Map<String, String> tech, String busId, Map<String, String> item) {
        String from = item.getOrDefault("ValidFrom", ""), to = item.getOrDefault("ValidTo", "");
        sys.table("GRACUSERROLE").add(SapSystem.row("USER_ID", userId, "CONNECTOR", tech.get("CONNECTOR"), "ROLE_ID",
                tech.get("ROLE_ID"), "BUS_ROLEID", busId, "VALID_FROM", (from.isEmpty() ? SapSystem.today() : from) + "000000",
                "VALID_TO", (to.isEmpty() ? "99991231" : to) + "235959"));
    }

    private static void putIfGiven(Map<String, String> row, String field, String value) {
        if (value != null && !value.isEmpty())
            row.put(field, value);
    }

    private static void log(SapSystem sys, String reqNo, String user, String text) {
        int seq = sys.select("GRACAUDITLOG", r -> reqNo.equals(r.get("REQ_NO"))).size() + 1;
        sys.table("GRACAUDITLOG").add(SapSystem.row("REQ_NO", reqNo, "SEQ", String.valueOf(seq), "LOG_DATE",
                SapSystem.today(), "LOG_TIME", SapSystem.now(), "USER_ID", user, "DESCRIPTION", text));
    }

    // ---- request details and audit logs ----

    private void requestDetails(SapSystem sys, String reqNo, StringBuilder out) {
        Map<String, String> req = sys.first("GRACREQ", "REQ_NO", reqNo);
        if (req == null) {
            message(out, "4", "ERROR", "Request " + reqNo + " does not exist");
            return;
        }
        message(out, "0", "SUCCESS", "Request details of " + reqNo);
        Map<String, String> user = sys.first("GRACUSER", "USER_ID", req.get("USER_ID"));
        out.append("<RequestDetails><RequestNumber>").append(reqNo).append("</RequestNumber><Reqtype>")
                .append(req.get("REQTYPE")).append("</Reqtype><Priority>").append(req.get("PRIORITY"))
                .append("</Priority><RequestStatus>").append(esc(req.get("STATUS"))).append("</RequestStatus><Requestorid>")
                .append(esc(req.get("REQUESTOR"))).append("</Requestorid><UserInfo><item><Userid>").append(esc(req.get("USER_ID")))
                .append("</Userid><Fname>").append(esc(user == null ? "" : user.get("FIRST_NAME"))).append("</Fname><Lname>")
                .append(esc(user == null ? "" : user.get("LAST_NAME"))).append("</Lname></item></UserInfo><RequestedItems>");
        for (Map<String, String> item : sys.select("GRACREQITEM", r -> reqNo.equals(r.get("REQ_NO"))))
            out.append("<item><ItemName>").append(esc(item.get("ITEM_NAME"))).append("</ItemName><ItemDesc>")
                    .append(esc(item.get("ITEM_NAME"))).append("</ItemDesc><Connector>").append(esc(item.get("CONNECTOR")))
                    .append("</Connector><ProvItemType>").append(item.get("PROV_ITEM_TYPE")).append("</ProvItemType><ProvAction>")
                    .append(item.get("PROV_ACTION")).append("</ProvAction><Status>").append(item.get("STATUS"))
                    .append("</Status></item>");
        out.append("</RequestedItems></RequestDetails>");
    }

    private void auditLogs(SapSystem sys, String reqNo, StringBuilder out) {
        Map<String, String> req = sys.first("GRACREQ", "REQ_NO", reqNo);
        if (req == null) {
            message(out, "4", "ERROR", "Request " + reqNo + " does not exist");
            return;
        }
        message(out, "0", "SUCCESS", "Audit log of request " + reqNo);
        out.append("<AuditLogs><item><RequestNumber>").append(reqNo).append("</RequestNumber><Status>")
                .append(esc(req.get("STATUS"))).append("</Status><AuditLogData>");
        for (Map<String, String> log : sys.select("GRACAUDITLOG", r -> reqNo.equals(r.get("REQ_NO"))))
            out.append("<item><Id>").append(log.get("SEQ")).append("</Id><CreateDate>").append(log.get("LOG_DATE"))
                    .append("</CreateDate><CreateTime>").append(log.get("LOG_TIME")).append("</CreateTime><UserId>")
                    .append(esc(log.get("USER_ID"))).append("</UserId><Description>").append(esc(log.get("DESCRIPTION")))
                    .append("</Description></item>");
        out.append("</AuditLogData></item></AuditLogs>");
    }

    // ---- risk analysis ----

    private void riskAnalysis(SapSystem sys, String caller, Element op, StringBuilder out) {
        // Permission here rests only on the caller holding the SAP_ALL profile in UST04. An SAP
        // system grants access by the authorization objects in a user's roles and profiles, so a
        // caller with suitable authorizations but without SAP_ALL gets the error reply in this
        // stub alone.
        if (sys.select("UST04", r -> caller.equals(r.get("BNAME")) && "SAP_ALL".equals(r.get("PROFILE"))).isEmpty()) {
            message(out, "4", "ERROR", "No authorization for access risk analysis");
            return;
        }
        // the role names of each user analysed (ObjectType USR), with the simulated roles added
        Map<String, Set<String>> held = new LinkedHashMap<>();
        String now = SapSystem.today() + SapSystem.now();
        for (Element id : children(child(op, "ObjectId"))) {
            String userId = text(id, "Objid").toUpperCase();
            // Only user objects are analysed. When the request's ObjectType is anything but USR,
            // every id is skipped and the reply reports 0 violations. GRC access risk analysis, by
            // contrast, also accepts other object types such as roles and profiles.
            if (userId.isEmpty() || !"USR".equals(text(op, "ObjectType")))
                continue;
            Set<String> roles = held.computeIfAbsent(userId, k -> new LinkedHashSet<>());
            for (Map<String, String> ur : sys.select("GRACUSERROLE", r -> userId.equals(r.get("USER_ID"))
                    && r.get("VALID_FROM").compareTo(now) <= 0 && r.get("VALID_TO").compareTo(now) >= 0))
                for (Map<String, String> tech : sys.select("GRACRLCONN", r -> ur.get("ROLE_ID").equals(r.get("ROLE_ID"))))
                    roles.add(tech.get("ROLE_NAME"));
            for (Element sim : children(child(op, "Simulation")))
                if ("ROL".equals(text(sim, "Simuobtype")))
                    for (Element obj : children(child(sim, "SimuobjidLst")))
                        roles.add(text(obj, "Simuobjid"));
        }
        Map<String, List<Map<String, String>>> risks = new LinkedHashMap<>();
        for (Map<String, String> r : sys.table("GRACSODRISK"))
            risks.computeIfAbsent(r.get("RISK_ID"), k -> new ArrayList<>()).add(r);
        StringBuilder result = new StringBuilder();
        int violations = 0;
        for (Map.Entry<String, Set<String>> u : held.entrySet())
            for (List<Map<String, String>> risk : risks.values())
                if (risk.stream().allMatch(r -> u.getValue().contains(r.get("ROLE_NAME")))) {
                    violations++;
                    result.append("<item><ObjectId>").append(esc(u.getKey())).append("</ObjectId><RiskId>")
                            .append(risk.get(0).get("RISK_ID")).append("</RiskId><RiskLevel>").append(risk.get(0).get("RISK_LEVEL"))
                            .append("</RiskLevel><RiskDesc>").append(esc(risk.get(0).get("DESCRIPTION"))).append("</RiskDesc></item>");
                }
        message(out, "0", "SUCCESS", violations + " risk violation(s) found");
        out.append("<RiskAnalysisResult>").append(result).append("</RiskAnalysisResult>");
    }

    // ---- roles ----

    private void roleSearch(SapSystem sys, Element op, StringBuilder out) {
        String type = text(op, "RoleType"), name = text(op, "RoleName"), system = text(op, "System");
        StringBuilder list = new StringBuilder();
        for (Map<String, String> role : sys.table("GRACROLE")) {
            if ((!type.isEmpty() && !type.equals(role.get("ROLE_TYPE"))) || (!name.isEmpty() && !name.equals(role.get("ROLE_NAME"))))
                continue;
            // a role is listed once per system it has there (a profile from GRACPROFILE); a business role has none
            List<String> systems = new ArrayList<>();
            for (Map<String, String> r : sys.table("PRF".equals(role.get("ROLE_TYPE")) ? "GRACPROFILE" : "GRACRLCONN"))
                if (role.get("ROLEID").equals(r.get("AC_REF_ROLE_ID")))
                    systems.add(r.get("CONNECTOR"));
            if (systems.isEmpty())
                systems.add("");
            for (String s : systems)
                if (system.isEmpty() || system.equals(s))
                    list.append("<item><RoleName>").append(esc(role.get("ROLE_NAME"))).append("</RoleName><System>").append(esc(s))
                            .append("</System><RoleType>").append(role.get("ROLE_TYPE")).append("</RoleType><RoleTypeDesc>")
                            .append(TYPES.getOrDefault(role.get("ROLE_TYPE"), "")).append("</RoleTypeDesc><RoleDesc>")
                            .append(esc(role.get("ROLE_DESC"))).append("</RoleDesc><Landscape>").append(esc(role.get("CONNECTOR_GRP")))
                            .append("</Landscape><RoleOwner>").append(esc(role.get("ROLE_OWNER"))).append("</RoleOwner></item>");
        }
        message(out, "0", "SUCCESS", "Role search completed");
        out.append("<RolesList>").append(list).append("</RolesList>");
    }

    static final Map<String, String> TYPES = Map.of("SIN", "Single", "COM", "Composite", "BUS", "Business",
            "PRF", "Profile", "DER", "Derived");

    private void roleDetails(SapSystem sys, String landscape, String name, StringBuilder out) {
        Map<String, String> role = null;
        for (Map<String, String> r : sys.select("GRACROLE", r -> name.equals(r.get("ROLE_NAME")) && landscape.equals(r.get("CONNECTOR_GRP"))))
            role = r;
        if (role == null) {
            message(out, "4", "ERROR", "Role " + name + " does not exist in landscape " + landscape);
            return;
        }
        message(out, "0", "SUCCESS", "Role details of " + name);
        out.append("<ObjectAttributes><ObjectName>").append(esc(name)).append("</ObjectName><BusinessProcess>")
                .append(esc(role.get("BPROC"))).append("</BusinessProcess><SubProcess>").append(esc(role.get("BSUBPROC")))
                .append("</SubProcess><ObjectStatus>").append(esc(role.get("ROLE_STATUS"))).append("</ObjectStatus></ObjectAttributes>");
    }

    // ---- SOAP ----

    private static void message(StringBuilder out, String no, String type, String statement) {
        out.append("<MsgReturn><MsgNo>").append(no).append("</MsgNo><MsgType>").append(type).append("</MsgType><MsgStatement>")
                .append(esc(statement)).append("</MsgStatement></MsgReturn>");
    }

    private static Reply soap(String body, int status) {
        Reply r = new Reply(status, "<soap-env:Envelope xmlns:soap-env=\"http://schemas.xmlsoap.org/soap/envelope/\">"
                + "<soap-env:Header/><soap-env:Body>" + body + "</soap-env:Body></soap-env:Envelope>");
        r.contentType = "text/xml; charset=utf-8";
        return r;
    }

    private static Reply fault(String code, String text) {
        return soap("<soap-env:Fault><faultcode>soap-env:" + code + "</faultcode><faultstring xml:lang=\"en\">" + esc(text)
                + "</faultstring></soap-env:Fault>", 500);
    }

    static String esc(String s) {
        return s == null ? "" : s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;");
    }

    static Element first(Node parent) {
        if (parent != null)
            for (Node n = parent.getFirstChild(); n != null; n = n.getNextSibling())
                if (n instanceof Element)
                    return (Element) n;
        return null;
    }

    static List<Element> children(Node parent) {
        List<Element> out = new ArrayList<>();
        if (parent != null)
            for (Node n = parent.getFirstChild(); n != null; n = n.getNextSibling())
                if (n instanceof Element)
                    out.add((Element) n);
        return out;
    }

    static Element child(Node parent, String name) {
        for (Element e : children(parent))
            if (name.equals(e.getLocalName()))
                return e;
        return null;
    }

    static String text(Node parent, String name) {
        Element e = child(parent, name);
        return e == null ? "" : e.getTextContent().trim();
    }

    /** The simple child elements of an element, by name. */
    static Map<String, String> fields(Element e) {
        Map<String, String> m = new LinkedHashMap<>();
        for (Element c : children(e))
            m.put(c.getLocalName(), c.getTextContent().trim());
        return m;
    }
}
