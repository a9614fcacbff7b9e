// Stand-in for Workday's SOAP web services (a SaaS, not reachable here) on the REST stand-in: POST
// /ccx/service/<tenant>/<service>[/<version>] (services Human_Resources, Integrations, Staffing), answered
// from the tenant in targets.workday.WorkdayTenant. The connectors reach it through the workday.com axis2
// stubs and through plain HTTP posts of their own request XML.
package targets.rest.workday;

import java.io.StringReader;
import java.time.Instant;
import java.time.LocalDate;
import java.time.OffsetDateTime;
import java.time.ZoneOffset;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.xml.sax.InputSource;

import targets.rest.RestStandIn;
import targets.rest.RestStandIn.Call;
import targets.rest.RestStandIn.Reply;
import targets.workday.Obj;
import targets.workday.Obj.Arr;
import targets.workday.WorkdayTenant;

/**
 * Each call carries the credentials of an integration system user of the tenant: a WS-Security
 * UsernameToken (user "name@tenant", password text) in the SOAP header, or HTTP Basic; else Workday's
 * authentication fault (faultcode SOAP-ENV:Client.authenticationError, "invalid username or password",
 * HTTP 500). The body's request element names the operation:
 * <ul>
 * <li>Get_Workers: the workers that exist as of Response_Filter/As_Of_Effective_Date (today when absent),
 * filtered by Request_References (unknown IDs: validation fault), Request_Criteria (Transaction_Log_Criteria_Data:
 * a log entry entered in Updated_From..Through, effective in Effective_From..Through, of one of the
 * Transaction_Type_References; Organization_Reference; Exclude_Inactive_Workers, Exclude_Employees,
 * Exclude_Contingent_Workers; Field_And_Parameter_Criteria_Data's integration system, which must exist),
 * paged by Response_Filter Page and Count (Response_Results: Total_Results, Total_Pages, Page_Results,
 * Page), with the sections its Response_Group asks for;</li>
 * <li>Get_Organizations (by reference or Organization_Type_Reference, paged), Get_References (the reference
 * IDs of a Reference_ID_Type), Get_Server_Timestamp;</li>
 * <li>Change_Work_Contact_Information, Change_Home_Contact_Information, Maintain_Contact_Information_for_Person_Event:
 * add, change, delete or replace the worker's phones and e-mail addresses and log the event;</li>
 * <li>Get_Workday_Account, Workday_Account_for_Worker_Update, Workday_Account_for_Worker_Add;</li>
 * <li>Get_Assign_User-Based_Security_Group (the groups), Get_Assign_User-Based_Security_Groups and
 * Put_Assign_User-Based_Security_Groups (an account's groups, the put replacing them), Assign_Roles.</li>
 * </ul>
 * A request naming what the tenant lacks gets a validation fault (SOAP-ENV:Client.validationError with a
 * wd:Validation_Fault detail), as Workday answers.
 */
public class WorkdayRoutes implements RestStandIn.Routes {

    static final String NS = "urn:com.workday/bsvc";
    static final String ENV = "http://schemas.xmlsoap.org/soap/envelope/";

    @Override
    public void register(RestStandIn server) {
        WorkdayTenant.get();
        server.route("POST", "/ccx/service/", this::soap);
    }

    /** A SOAP fault that a handler raises. */
    static class Fault extends Exception {
        private static final long serialVersionUID = 1L;
        final String code, detail;

        Fault(String code, String message, String detail) {
            super(message);
            this.code = code;
            this.detail = detail;
        }

        static Fault validation(String message) {
            return new Fault("SOAP-ENV:Client.validationError", "Validation error occurred. " + message,
                    "<wd:Validation_Fault xmlns:wd=\"" + NS + "\"><wd:Validation_Error><wd:Message>" + esc(message)
                            + "</wd:Message><wd:Detail_Message>" + esc(message) + "</wd:Detail_Message></wd:Validation_Error></wd:Validation_Fault>");
        }

        static Fault invalidId(String type, String id) {
            return validation("Invalid ID value. '" + id + "' is not a valid ID value for type = '" + type + "'");
        }
    }

    Reply soap(Call call) throws Exception {
        List<String> path = call.segments("/ccx/service/");
        Element envelope;
        try {
            DocumentBuilderFactory f = DocumentBuilderFactory.newInstance();
            f.setNamespaceAware(true);
            f.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
            Document doc = f.newDocumentBuilder().parse(new InputSource(new StringReader(call.body)));
            envelope = doc.getDocumentElement();
        } catch (Exception e) {
            return fault(new Fault("SOAP-ENV:Client", "Invalid request: " + e.getMessage(), null));
        }
        WorkdayTenant tenant = WorkdayTenant.get();
        String user = text(first(envelope, "Header", "Security", "UsernameToken", "Username"));
        String password = text(first(envelope, "Header", "Security", "UsernameToken", "Password"));
        if (user == null && call.basic() != null) {
            user = call.basic()[0];
            password = call.basic()[1];
        }
        if (path.size() < 2 || !path.get(0).equals(tenant.name()) || !tenant.signOn(user, password))
            return fault(new Fault("SOAP-ENV:Client.authenticationError", "invalid username or password", null));
        Element request = first(envelope, "Body");
        request = request == null ? null : firstChild(request);
        if (request == null)
            return fault(new Fault("SOAP-ENV:Client", "Invalid request", null));
        try {
            String body;
            synchronized (tenant) {
                body = handle(tenant, path.get(1), request);
            }
            Reply reply = new Reply(200, "<env:Envelope xmlns:env=\"" + ENV + "\"><env:Body>" + body + "</env:Body></env:Envelope>");
            reply.contentType = "text/xml; charset=utf-8";
            return reply;
        } catch (Fault f) {
            return fault(f);
        }
    }

    private String handle(WorkdayTenant t, String service, Element r) throws Fault {
        String op = r.getLocalName();
        switch (service + "/" + op) {
        case "Human_Resources/Get_Workers_Request":
            return getWorkers(t, r);
        case "Human_Resources/Get_Organizations_Request":
            return getOrganizations(t, r);
        case "Human_Resources/Change_Work_Contact_Information_Request":
            return changeContact(t, r, "WORK");
        case "Human_Resources/Change_Home_Contact_Information_Request":
            return changeContact(t, r, "HOME");
        case "Human_Resources/Maintain_Contact_Information_for_Person_Event_Request":
            return maintainContact(t, r);
        case "Human_Resources/Get_Workday_Account_Request":
            return getAccounts(t, r);
        case "Human_Resources/Workday_Account_for_Worker_Update":
            return updateAccount(t, r, false);
        case "Human_Resources/Workday_Account_for_Worker_Add":
            return updateAccount(t, r, true);
        case "Human_Resources/Get_Assign_User-Based_Security_Groups_Request":
            return getAccountGroups(t, r);
        case "Human_Resources/Put_Assign_User-Based_Security_Groups_Request":
            return putAccountGroups(t, r);
        case "Human_Resources/Get_Assign_User-Based_Security_Group_Request":
            return getGroups(t, r);
        case "Staffing/Assign_Roles_Request":
            return assignRoles(t, r);
        case "Integrations/Get_References_Request":
            return getReferences(t, r);
        case "Integrations/Get_Server_Timestamp_Request":
            return "<wd:Get_Server_Timestamp_Response xmlns:wd=\"" + NS + "\"" + version(r) + "><wd:Server_Timestamp_Data>"
                    + OffsetDateTime.now(ZoneOffset.UTC) + "</wd:Server_Timestamp_Data></wd:Get_Server_Timestamp_Response>";
        default:
            throw new Fault("SOAP-ENV:Client", "The web service or version is invalid for the requested operation", null);
        }
    }

    // ---- Get_Workers

    private String getWorkers(WorkdayTenant t, Element r) throws Fault {
        Element filter = first(r, "Response_Filter");
        LocalDate asOf = date(text(first(filter, "As_Of_Effective_Date")), WorkdayTenant.today());
        List<Obj> selected = new ArrayList<>();
        List<Element> refs = children(first(r, "Request_References"), "Worker_Reference");
        if (!refs.isEmpty()) {
            for (Element ref : refs) {
                Obj w = worker(t, ref, true);
                if (!WorkdayTenant.hiredBy(w, asOf))
                    throw Fault.invalidId(WorkdayTenant.idType(w), w.getString("id"));
                selected.add(w);
            }
        } else {
            selected.addAll(t.workers());
        }
        Element criteria = first(r, "Request_Criteria");
        List<Element> logCriteria = children(criteria, "Transaction_Log_Criteria_Data");
        for (Element c : logCriteria) {
            String through = text(first(c, "Transaction_Date_Range_Data", "Updated_Through"));
            if (through != null && moment(through).isAfter(Instant.now().plusSeconds(60)))
                throw Fault.validation("Updated Through must be less than or equal to Current Moment");
        }
        Set<String> orgs = new HashSet<>();
        for (Element o : children(criteria, "Organization_Reference"))
            for (String[] id : ids(o)) {
                if (t.organization(id[1]) == null)
                    throw Fault.invalidId(id[0], id[1]);
                orgs.add(id[1]);
            }
        boolean integration = false;
        for (Element p : children(first(criteria, "Field_And_Parameter_Criteria_Data"), "Provider_Reference"))
            for (String[] id : ids(p)) {
                if (!t.integrationSystem(id[1]))
                    throw Fault.invalidId(id[0], id[1]);
                integration = true;
            }
        boolean excludeInactive = flag(first(criteria, "Exclude_Inactive_Workers"), false);
        boolean excludeEmployees = flag(first(criteria, "Exclude_Employees"), false);
        boolean excludeContingent = flag(first(criteria, "Exclude_Contingent_Workers"), false);

        List<Obj> found = new ArrayList<>();
        for (Obj w : selected) {
            boolean contingent = "Contingent_Worker".equals(w.getString("type"));
            if (!WorkdayTenant.hiredBy(w, asOf) || (excludeEmployees && !contingent) || (excludeContingent && contingent)
                    || (excludeInactive && !WorkdayTenant.activeOn(w, asOf)))
                continue;
            if (!orgs.isEmpty() && Collections.disjoint(orgs, strings(w.optArr("organizations"))))
                continue;
            if (!logCriteria.isEmpty() && matching(t, w, logCriteria).isEmpty())
                continue;
            found.add(w);
        }
        if (refs.isEmpty())
            found.sort((a, b) -> a.getString("id").compareTo(b.getString("id")));

        Element group = first(r, "Response_Group");
        Page page = new Page(filter, found.size());
        X x = new X();
        x.open("wd:Get_Workers_Response", "xmlns:wd", NS, "wd:version", attr(r, "version"));
        page.filter(x, asOf);
        page.results(x);
        x.open("wd:Response_Data");
        for (Obj w : page.of(found))
            worker(x, t, w, group, asOf, logCriteria, integration);
        x.close("wd:Response_Data");
        return x.close("wd:Get_Workers_Response").toString();
    }

    /** The log entries of a worker that one of the criteria selects (all of them without criteria). */
    private static List<Obj> matching(WorkdayTenant t, Obj w, List<Element> criteria) {
        List<Obj> out = new ArrayList<>();
        for (Obj e : t.transactions(w)) {
            if (criteria.isEmpty()) {
                out.add(e);
                continue;
            }
            for (Element c : criteria) {
                Element range = first(c, "Transaction_Date_Range_Data");
                Instant entered = WorkdayTenant.entered(e);
                LocalDate effective = WorkdayTenant.effectiveDate(e);
                String uf = text(first(range, "Updated_From")), ut = text(first(range, "Updated_Through"));
                String ef = text(first(range, "Effective_From")), et = text(first(range, "Effective_Through"));
                if (uf != null && entered.isBefore(moment(uf)) || ut != null && entered.isAfter(moment(ut)))
                    continue;
                if (ef != null && effective.isBefore(date(ef, null)) || et != null && effective.isAfter(date(et, null)))
                    continue;
                List<String> types = new ArrayList<>();
                for (Element ref : children(first(c, "Transaction_Type_References"), "Transaction_Type_Reference"))
                    for (String[] id : ids(ref))
                        types.add(id[1]);
                if (!types.isEmpty() && !types.contains(e.getString("type")))
                    continue;
                out.add(e);
                break;
            }
        }
        return out;
    }

    private void worker(X x, WorkdayTenant t, Obj w, Element group, LocalDate asOf, List<Element> logCriteria,
            boolean integration) {
        boolean all = group == null;
        x.open("wd:Worker");
        if (all || flag(first(group, "Include_Reference"), true))
            workerReference(x, "wd:Worker_Reference", w);
        x.open("wd:Worker_Data");
        x.text("wd:Worker_ID", w.getString("id"));
        x.text("wd:User_ID", w.has("account") ? w.getObj("account").getString("userName") : null);
        if (all || flag(first(group, "Include_Personal_Information"), false))
            personal(x, w);
        if (all || flag(first(group, "Include_Employment_Information"), false))
            employment(x, w, asOf);
        if (all || flag(first(group, "Include_Organizations"), false)) {
            x.open("wd:Organization_Data");
            for (String id : strings(w.optArr("organizations"))) {
                Obj o = t.organization(id);
                x.open("wd:Worker_Organization_Data");
                x.open("wd:Organization_Reference");
                x.id("WID", o.optString("wid", WorkdayTenant.newWid())).id("Organization_Reference_ID", id);
                x.close("wd:Organization_Reference");
                x.open("wd:Organization_Data");
                x.text("wd:Organization_Reference_ID", id);
                x.text("wd:Organization_Name", o.getString("name"));
                x.open("wd:Organization_Type_Reference", "wd:Descriptor", o.getString("typeName"));
                x.id("Organization_Type_ID", o.getString("type"));
                x.close("wd:Organization_Type_Reference");
                x.close("wd:Organization_Data");
                x.close("wd:Worker_Organization_Data");
            }
            x.close("wd:Organization_Data");
        }
        if (!all && flag(first(group, "Include_Roles"), false)) {
            x.open("wd:Role_Data");
            x.open("wd:Organization_Role_Data");
            for (Obj role : objects(w.optArr("roles"))) {
                x.open("wd:Organization_Role");
                x.open("wd:Organization_Role_Reference", "wd:Descriptor", role.getString("role"));
                x.id("Organization_Role_ID", role.getString("role"));
                x.close("wd:Organization_Role_Reference");
                x.open("wd:Organization_Role_Data");
                x.open("wd:Role_Assigner_Reference");
                x.id("Organization_Reference_ID", role.getString("org"));
                x.close("wd:Role_Assigner_Reference");
                x.close("wd:Organization_Role_Data");
                x.close("wd:Organization_Role");
            }
            x.close("wd:Organization_Role_Data");
            x.close("wd:Role_Data");
        }
        if (!all && flag(first(group, "Include_Management_Chain_Data"), false)) {
            List<Obj> chain = new ArrayList<>();
            for (Obj m = t.worker("Employee_ID", w.optString("manager", "")); m != null && chain.size() < 10;
                    m = t.worker("Employee_ID", m.optString("manager", "")))
                chain.add(0, m);
            x.open("wd:Management_Chain_Data");
            x.open("wd:Worker_Supervisory_Management_Chain_Data");
            for (Obj m : chain) {
                x.open("wd:Management_Chain_Data");
                workerReference(x, "wd:Manager_Reference", m);
                x.close("wd:Management_Chain_Data");
            }
            x.close("wd:Worker_Supervisory_Management_Chain_Data");
            x.close("wd:Management_Chain_Data");
        }
        if (!all && flag(first(group, "Include_Transaction_Log_Data"), false)) {
            x.open("wd:Transaction_Log_Entry_Data");
            for (Obj e : matching(t, w, logCriteria)) {
                x.open("wd:Transaction_Log_Entry");
                x.open("wd:Transaction_Log_Reference", "wd:Descriptor", e.getString("description"));
                x.id("WID", e.getString("wid"));
                x.close("wd:Transaction_Log_Reference");
                x.open("wd:Transaction_Log_Data");
                x.text("wd:Transaction_Log_Description", e.getString("description"));
                x.text("wd:Transaction_Effective_Moment", WorkdayTenant.effectiveDate(e) + "T00:00:00.000Z");
                x.text("wd:Transaction_Entry_Moment", WorkdayTenant.entered(e).toString());
                x.open("wd:Transaction_Log_Type_Reference", "wd:Descriptor", e.getString("type"));
                x.id("Business_Process_Type", e.getString("type"));
                x.close("wd:Transaction_Log_Type_Reference");
                workerReference(x, "wd:Transaction_Target_Reference", w);
                // This stub always reports 0 for both flags, while Workday reports whether the log
                // entry was rescinded or corrected; the stub's log keeps no rescinds or
                // corrections to report.
                x.text("wd:Is_Rescind_Or_Rescinded", "0");
                x.text("wd:Is_Correction_Or_Corrected", "0");
                x.close("wd:Transaction_Log_Data");
                x.close("wd:Transaction_Log_Entry");
            }
            x.close("wd:Transaction_Log_Entry_Data");
        }
        if (integration) {
            Obj fields = w.optObj("integrationFields");
            for (String name : fields == null ? new ArrayList<String>() : new ArrayList<>(fields.keySet())) {
                x.open("wd:Integration_Field_Override_Data");
                x.open("wd:Field_Reference");
                x.id("Integration_Document_Field_Name", name);
                x.close("wd:Field_Reference");
                x.text("wd:Value", fields.get(name).toString());
                x.close("wd:Integration_Field_Override_Data");
            }
        }
        Obj account = w.optObj("account");
        if (account != null && !all && flag(first(group, "Include_User_Account"), false)) {
            x.open("wd:User_Account_Data");
            x.text("wd:User_Name", account.getString("userName"));
            x.text("wd:Account_Disabled", bit(account.optBoolean("disabled")));
            x.text("wd:Session_Timeout_Minutes", String.valueOf(account.optInt("sessionTimeout", 30)));
            x.close("wd:User_Account_Data");
        }
        x.close("wd:Worker_Data");
        x.close("wd:Worker");
    }

    private static void workerReference(X x, String element, Obj w) {
        x.open(element, "wd:Descriptor", w.getString("firstName") + " " + w.getString("lastName"));
        x.id("WID", w.getString("wid")).id(WorkdayTenant.idType(w), w.getString("id"));
        x.close(element);
    }

    private static void personal(X x, Obj w) {
        String formatted = w.getString("firstName") + " " + w.getString("lastName");
        x.open("wd:Personal_Data");
        x.open("wd:Name_Data");
        for (String kind : new String[] { "wd:Legal_Name_Data", "wd:Preferred_Name_Data" }) {
            x.open(kind);
            x.open("wd:Name_Detail_Data", "wd:Formatted_Name", formatted, "wd:Reporting_Name",
                    w.getString("lastName") + ", " + w.getString("firstName"));
            x.text("wd:First_Name", w.getString("firstName"));
            x.text("wd:Middle_Name", w.optString("middleName", "").isEmpty() ? null : w.getString("middleName"));
            x.text("wd:Last_Name", w.getString("lastName"));
            x.close("wd:Name_Detail_Data");
            x.close(kind);
        }
        x.close("wd:Name_Data");
        x.open("wd:Contact_Data");
        for (Obj a : objects(w.optArr("addresses"))) {
            String line = a.getString("line") + ", " + a.getString("municipality") + ", " + a.optString("region", "") + " "
                    + a.getString("postalCode");
            x.open("wd:Address_Data", "wd:Formatted_Address", line, "wd:Address_Format_Type", "Basic");
            x.open("wd:Country_Reference");
            x.id("ISO_3166-1_Alpha-3_Code", a.getString("country"));
            x.close("wd:Country_Reference");
            x.text("wd:Address_Line_Data", a.getString("line"));
            x.text("wd:Municipality", a.getString("municipality"));
            x.text("wd:Postal_Code", a.getString("postalCode"));
            usage(x, a);
            x.close("wd:Address_Data");
        }
        for (Obj p : objects(w.optArr("phones"))) {
            String number = "+" + p.getString("countryCode") + " " + p.getString("number")
                    + (p.optString("extension", "").isEmpty() ? "" : " x" + p.getString("extension"));
            x.open("wd:Phone_Data", "wd:Formatted_Phone", number, "wd:Workday_Traditional_Formatted_Phone", number);
            x.text("wd:Country_ISO_Code", p.optString("country", null));
            x.text("wd:International_Phone_Code", p.getString("countryCode"));
            x.text("wd:Phone_Number", p.getString("number"));
            x.text("wd:Phone_Extension", p.optString("extension", "").isEmpty() ? null : p.getString("extension"));
            x.open("wd:Phone_Device_Type_Reference", "wd:Descriptor", p.getString("device"));
            x.id("Phone_Device_Type_ID", p.getString("device"));
            x.close("wd:Phone_Device_Type_Reference");
            usage(x, p);
            x.open("wd:Phone_Reference");
            x.id("WID", p.getString("wid"));
            x.close("wd:Phone_Reference");
            x.close("wd:Phone_Data");
        }
        for (Obj e : objects(w.optArr("emails"))) {
            x.open("wd:Email_Address_Data");
            x.text("wd:Email_Address", e.getString("address"));
            usage(x, e);
            x.open("wd:Email_Reference");
            x.id("WID", e.getString("wid"));
            x.close("wd:Email_Reference");
            x.close("wd:Email_Address_Data");
        }
        x.close("wd:Contact_Data");
        x.close("wd:Personal_Data");
    }

    private static void usage(X x, Obj item) {
        x.open("wd:Usage_Data", "wd:Public", String.valueOf(item.optBoolean("public", true)));
        x.open("wd:Type_Data", "wd:Primary", String.valueOf(item.optBoolean("primary", true)));
        String usage = item.getString("usage");
        x.open("wd:Type_Reference", "wd:Descriptor", usage.equals("HOME") ? "Home" : "Work");
        x.id("Communication_Usage_Type_ID", usage);
        x.close("wd:Type_Reference");
        x.close("wd:Type_Data");
        x.close("wd:Usage_Data");
    }

    private static void employment(X x, Obj w, LocalDate asOf) {
        boolean contingent = "Contingent_Worker".equals(w.getString("type"));
        x.open("wd:Employment_Data");
        x.open("wd:Position_Data", "wd:Effective_Date", w.getString("hireDate"));
        x.text("wd:Position_Title", w.optString("positionTitle", null));
        x.text("wd:Business_Title", w.optString("positionTitle", null));
        x.open("wd:Worker_Type_Reference", "wd:Descriptor", w.getString("workerType"));
        x.id(contingent ? "Contingent_Worker_Type_ID" : "Employee_Type_ID", w.getString("workerType"));
        x.close("wd:Worker_Type_Reference");
        x.open("wd:Position_Time_Type_Reference", "wd:Descriptor", w.getString("timeType").replace('_', ' '));
        x.id("Position_Time_Type_ID", w.getString("timeType"));
        x.close("wd:Position_Time_Type_Reference");
        x.open("wd:Business_Site_Summary_Data");
        x.text("wd:Name", w.optString("locationName", null));
        x.open("wd:Location_Reference");
        x.id("Location_ID", w.optString("location", ""));
        x.close("wd:Location_Reference");
        x.close("wd:Business_Site_Summary_Data");
        x.close("wd:Position_Data");
        if (contingent && w.has("contractEndDate")) {
            x.open("wd:Worker_Contract_Data");
            x.text("wd:Contract_End_Date", w.getString("contractEndDate"));
            x.close("wd:Worker_Contract_Data");
        }
        boolean terminated = WorkdayTenant.terminatedBy(w, asOf);
        x.open("wd:Worker_Status_Data");
        x.text("wd:Active", bit(!terminated));
        x.text("wd:Hire_Date", w.getString("hireDate"));
        x.text("wd:Original_Hire_Date", w.getString("hireDate"));
        x.text("wd:Terminated", bit(terminated));
        if (terminated) {
            x.text("wd:Termination_Date", w.getString("terminationDate"));
            x.open("wd:Primary_Termination_Reason_Reference", "wd:Descriptor", w.optString("terminationReason", "Other"));
            x.close("wd:Primary_Termination_Reason_Reference");
            x.text("wd:Termination_Last_Day_of_Work", w.getString("terminationDate"));
        }
        x.text("wd:Retired", bit(w.optBoolean("retired")));
        x.close("wd:Worker_Status_Data");
        x.close("wd:Employment_Data");
    }

    // ---- Get_Organizations, Get_References

    private String getOrganizations(WorkdayTenant t, Element r) throws Fault {
        List<Obj> found = new ArrayList<>();
        List<Element> refs = children(first(r, "Request_References"), "Organization_Reference");
        for (Element ref : refs)
            for (String[] id : ids(ref)) {
                Obj o = t.organization(id[1]);
                if (o == null)
                    throw Fault.invalidId(id[0], id[1]);
                found.add(o);
            }
        if (refs.isEmpty()) {
            Set<String> types = new HashSet<>();
            for (Element ref : children(first(r, "Request_Criteria"), "Organization_Type_Reference"))
                for (String[] id : ids(ref))
                    types.add(id[1]);
            for (Obj o : t.organizations())
                if (types.isEmpty() || types.contains(o.getString("type")))
                    found.add(o);
        }
        Page page = new Page(first(r, "Response_Filter"), found.size());
        X x = new X();
        x.open("wd:Get_Organizations_Response", "xmlns:wd", NS, "wd:version", attr(r, "version"));
        page.results(x);
        x.open("wd:Response_Data");
        for (Obj o : page.of(found)) {
            x.open("wd:Organization");
            x.open("wd:Organization_Reference", "wd:Descriptor", o.getString("name"));
            x.id("Organization_Reference_ID", o.getString("id"));
            x.close("wd:Organization_Reference");
            x.open("wd:Organization_Data");
            x.text("wd:Reference_ID", o.getString("id"));
            x.text("wd:Name", o.getString("name"));
            x.open("wd:Organization_Type_Reference", "wd:Descriptor", o.getString("typeName"));
            x.id("Organization_Type_ID", o.getString("type"));
            x.close("wd:Organization_Type_Reference");
            x.close("wd:Organization_Data");
            x.close("wd:Organization");
        }
        x.close("wd:Response_Data");
        return x.close("wd:Get_Organizations_Response").toString();
    }

    private String getReferences(WorkdayTenant t, Element r) throws Fault {
        String type = text(first(r, "Request_Criteria", "Reference_ID_Type"));
        List<Obj> refs = type == null ? null : t.references(type);
        if (refs == null)
            throw Fault.validation("Invalid Reference ID Type: " + type);
        Page page = new Page(first(r, "Response_Filter"), refs.size());
        X x = new X();
        x.open("wd:Get_References_Response", "xmlns:wd", NS, "wd:version", attr(r, "version"));
        page.results(x);
        x.open("wd:Response_Data");
        for (Obj ref : page.of(refs)) {
            x.open("wd:Reference_ID");
            x.open("wd:Reference_ID_Reference", "wd:Descriptor", ref.getString("name"));
            x.id(type, ref.getString("id"));
            x.close("wd:Reference_ID_Reference");
            x.open("wd:Reference_ID_Data");
            x.text("wd:ID", ref.getString("id"));
            x.text("wd:Reference_ID_Type", type);
            x.text("wd:Referenced_Object_Descriptor", ref.getString("name"));
            x.close("wd:Reference_ID_Data");
            x.close("wd:Reference_ID");
        }
        x.close("wd:Response_Data");
        return x.close("wd:Get_References_Response").toString();
    }

    // ---- contact information

    private String changeContact(WorkdayTenant t, Element r, String usage) throws Fault {
        String kind = usage.equals("WORK") ? "Work" : "Home";
        Element data = first(r, "Change_" + kind + "_Contact_Information_Data");
        Obj w = worker(t, first(data, "Person_Reference"), true);
        LocalDate effective = date(text(first(data, "Event_Effective_Date")), WorkdayTenant.today());
        Element info = first(data, "Person_Contact_Information_Data");
        Element phones = first(info, "Person_Phone_Information_Data");
        if (phones != null) {
            Arr list = w.getArr("phones");
            if (flag(phones, "Replace_All"))
                removeUsage(list, usage);
            for (Element p : children(phones, "Phone_Information_Data")) {
                Element core = first(p, "Phone_Data");
                Obj item = new Obj().put("usage", usage);
                if (core != null) {
                    item.put("device", id(first(core, "Device_Type_Reference"), "Phone_Device_Type_ID"));
                    String cc = id(first(core, "Country_Code_Reference"), "Country_Phone_Code_ID");
                    if (cc != null && cc.contains("_")) {
                        item.put("country", cc.substring(0, cc.indexOf('_')));
                        item.put("countryCode", cc.substring(cc.indexOf('_') + 1));
                    }
                    item.put("number", text(first(core, "Complete_Phone_Number")));
                    item.put("extension", text(first(core, "Extension")));
                }
                usageFrom(item, first(p, "Usage_Data"));
                apply(list, first(p, "Phone_Reference"), flag(p, "Delete"), item, "Phone_ID");
            }
        }
        Element emails = first(info, "Person_Email_Information_Data");
        if (emails != null) {
            Arr list = w.getArr("emails");
            if (flag(emails, "Replace_All"))
                removeUsage(list, usage);
            for (Element e : children(emails, "Email_Information_Data")) {
                Obj item = new Obj().put("usage", usage);
                item.put("address", text(first(e, "Email_Data", "Email_Address")));
                usageFrom(item, first(e, "Usage_Data"));
                apply(list, first(e, "Email_Reference"), flag(e, "Delete"), item, "Email_ID");
            }
        }
        Obj event = t.log(w, "Change " + kind + " Contact Information", "Change " + kind + " Contact Information: " + w.getString("firstName") + " "
                + w.getString("lastName"), effective);
        t.save();
        X x = new X();
        String name = "wd:Change_" + kind + "_Contact_Information_Response";
        x.open(name, "xmlns:wd", NS, "wd:version", attr(r, "version"));
        workerReference(x, "wd:Person_Reference", w);
        x.open("wd:Event_Reference");
        x.id("WID", event.getString("wid"));
        x.close("wd:Event_Reference");
        return x.close(name).toString();
    }

    /** Adds an item, or changes or deletes the one its reference names. */
    private static void apply(Arr list, Element reference, boolean delete, Obj item, String idType) throws Fault {
        String wid = reference == null ? null : id(reference, "WID");
        if (reference != null && wid == null)
            wid = id(reference, idType);
        if (wid != null) {
            int i = indexOf(list, wid);
            if (i < 0)
                throw Fault.invalidId(reference == null ? "WID" : ids(reference).get(0)[0], wid);
            if (delete) {
                list.remove(i);
                return;
            }
            Obj old = list.getObj(i);
            for (String k : item.keySet())
                if (!item.isNull(k))
                    old.put(k, item.get(k));
            primary(list, old);
            return;
        }
        if (delete)
            return;
        item.put("wid", WorkdayTenant.newWid());
        if (!item.has("primary"))
            item.put("primary", !hasUsage(list, item.getString("usage")));
        if (!item.has("public"))
            item.put("public", true);
        if (item.has("number") && !item.has("countryCode")) {
            item.put("countryCode", "1");
            item.put("country", "USA");
        }
        list.put(item);
        primary(list, item);
    }

    /** A primary item makes the others of its usage additional ones. */
    private static void primary(Arr list, Obj item) {
        if (!item.optBoolean("primary"))
            return;
        for (Obj o : objects(list))
            if (!o.same(item) && o.getString("usage").equals(item.getString("usage")))
                o.put("primary", false);
    }

    private static void usageFrom(Obj item, Element usage) {
        if (usage == null)
            return;
        if (!attr(usage, "Public").isEmpty())
            item.put("public", flag(usage, "Public"));
        Element type = first(usage, "Type_Data");
        if (type != null && !attr(type, "Primary").isEmpty())
            item.put("primary", flag(type, "Primary"));
        String u = id(first(type, "Type_Reference"), "Communication_Usage_Type_ID");
        if (u != null)
            item.put("usage", u.toUpperCase());
    }

    private String maintainContact(WorkdayTenant t, Element r) throws Fault {
        boolean addOnly = flag(r, "Add_Only");
        Element data = first(r, "Maintain_Contact_Information_Data");
        Obj w = worker(t, first(data, "Worker_Reference"), true);
        LocalDate effective = date(text(first(data, "Effective_Date")), WorkdayTenant.today());
        Element info = first(data, "Worker_Contact_Information_Data");
        Set<String> replaced = new HashSet<>();
        for (Element p : children(info, "Phone_Data")) {
            Obj item = new Obj();
            item.put("country", text(first(p, "Country_ISO_Code")));
            item.put("countryCode", text(first(p, "International_Phone_Code")));
            item.put("number", text(first(p, "Phone_Number")));
            item.put("extension", text(first(p, "Phone_Extension")));
            item.put("device", id(first(p, "Phone_Device_Type_Reference"), "Phone_Device_Type_ID"));
            maintain(w.getArr("phones"), item, first(p, "Usage_Data"), addOnly || flag(p, "Do_Not_Replace_All"), "phones", replaced);
        }
        for (Element e : children(info, "Email_Address_Data")) {
            Obj item = new Obj().put("address", text(first(e, "Email_Address")));
            maintain(w.getArr("emails"), item, first(e, "Usage_Data"), addOnly || flag(e, "Do_Not_Replace_All"), "emails", replaced);
        }
        Obj event = t.log(w, "Maintain Contact Information", "Maintain Contact Information: " + w.getString("firstName") + " " + w.getString("lastName"), effective);
        t.save();
        X x = new X();
        x.open("wd:Maintain_Contact_Information_for_Person_Event_Response", "xmlns:wd", NS, "wd:version", attr(r, "version"));
        x.open("wd:Personal_Information_Change_Event_Reference");
        x.id("WID", event.getString("wid"));
        x.close("wd:Personal_Information_Change_Event_Reference");
        workerReference(x, "wd:Worker_Reference", w);
        return x.close("wd:Maintain_Contact_Information_for_Person_Event_Response").toString();
    }

    /**
     * Without Add_Only or Do_Not_Replace_All the items of the usage are replaced by those the request gives;
     * with one of them a primary item takes the place of the usage's primary one (its data as a whole, the
     * reference kept) and others are added.
     */
    private static void maintain(Arr list, Obj item, Element usage, boolean keep, String kind, Set<String> replaced) {
        usageFrom(item, usage);
        if (!item.has("usage"))
            item.put("usage", "WORK");
        String u = item.getString("usage");
        if (!keep && replaced.add(kind + "/" + u))
            removeUsage(list, u);
        if (keep && item.optBoolean("primary"))
            for (Obj o : objects(list))
                if (o.getString("usage").equals(u) && o.optBoolean("primary")) {
                    for (String k : item.keySet()) // what the request leaves out (an extension) is not kept
                        o.put(k, item.get(k));
                    return;
                }
        if (!item.has("primary"))
            item.put("primary", !hasUsage(list, u));
        if (!item.has("public"))
            item.put("public", true);
        item.put("wid", WorkdayTenant.newWid());
        list.put(item);
        primary(list, item);
    }

    private static void removeUsage(Arr list, String usage) {
        for (int i = list.length() - 1; i >= 0; i--)
            if (list.getObj(i).getString("usage").equals(usage))
                list.remove(i);
    }

    private static boolean hasUsage(Arr list, String usage) {
        for (Obj o : objects(list))
            if (o.getString("usage").equals(usage))
                return true;
        return false;
    }

    private static int indexOf(Arr list, String wid) {
        for (int i = 0; i < list.length(); i++)
            if (list.getObj(i).getString("wid").equals(wid))
                return i;
        return -1;
    }

    // ---- Workday accounts

    private String getAccounts(WorkdayTenant t, Element r) throws Fault {
        List<Obj> found = new ArrayList<>();
        List<Element> refs = children(first(r, "Request_References"), "Workday_Account_Reference");
        for (Element ref : refs) {
            Obj w = worker(t, ref, true);
            if (w.has("account")) // a worker without an account is left out of the answer
                found.add(w);
        }
        if (refs.isEmpty())
            for (Obj w : t.workers())
                if (w.has("account"))
                    found.add(w);
        Page page = new Page(first(r, "Response_Filter"), found.size());
        X x = new X();
        x.open("wd:Get_Workday_Account_Response", "xmlns:wd", NS, "wd:version", attr(r, "version"));
        page.results(x);
        x.open("wd:Response_Data");
        for (Obj w : page.of(found)) {
            Obj a = w.getObj("account");
            x.open("wd:Workday_Account_Response_Data");
            accountReference(x, w);
            x.open("wd:Workday_Account_for_Worker_Data");
            x.text("wd:User_Name", a.getString("userName"));
            x.text("wd:Account_Disabled", bit(a.optBoolean("disabled")));
            x.text("wd:Require_New_Password_at_Next_Sign_In", bit(a.optBoolean("requireNewPassword")));
            x.text("wd:Session_Timeout_Minutes", String.valueOf(a.optInt("sessionTimeout", 30)));
            x.text("wd:Account_Expiration_Date", a.optString("expirationDate", null));
            x.close("wd:Workday_Account_for_Worker_Data");
            x.close("wd:Workday_Account_Response_Data");
        }
        x.close("wd:Response_Data");
        return x.close("wd:Get_Workday_Account_Response").toString();
    }

    private static void accountReference(X x, Obj w) {
        x.open("wd:Workday_Account_Reference", "wd:Descriptor", w.getObj("account").getString("userName"));
        x.id("WID", w.getString("wid")).id(WorkdayTenant.idType(w), w.getString("id"))
                .id("WorkdayUserName", w.getObj("account").getString("userName"));
        x.close("wd:Workday_Account_Reference");
    }

    private String updateAccount(WorkdayTenant t, Element r, boolean add) throws Fault {
        Obj w = worker(t, first(r, "Worker_Reference"), true);
        if (add && w.has("account"))
            throw Fault.validation("The worker already has a Workday Account");
        if (!add && !w.has("account"))
            throw Fault.validation("No Workday Account found for referenced Worker");
        Obj a = add ? new Obj().put("groups", new Arr()) : w.getObj("account");
        Element data = first(r, "Workday_Account_for_Worker_Data");
        String user = text(first(data, "User_Name"));
        if (user != null) {
            Obj other = t.worker("WorkdayUserName", user);
            if (other != null && !other.same(w))
                throw Fault.validation("User Name '" + user + "' is already in use");
            a.put("userName", user);
        }
        if (!a.has("userName"))
            throw Fault.validation("User Name is required");
        String password = text(first(data, "Password"));
        if (password != null)
            a.put("password", password);
        if (flag(first(data, "Generate_Random_Password"), false))
            a.put("password", WorkdayTenant.newWid().substring(0, 12));
        Element e;
        if ((e = first(data, "Account_Disabled")) != null)
            a.put("disabled", flag(e, false));
        if ((e = first(data, "Require_New_Password_at_Next_Sign_In")) != null)
            a.put("requireNewPassword", flag(e, false));
        if ((e = first(data, "Session_Timeout_Minutes")) != null)
            a.put("sessionTimeout", Integer.parseInt(text(e).trim()));
        if ((e = first(data, "Account_Expiration_Date")) != null)
            a.put("expirationDate", text(e).trim().substring(0, 10));
        w.put("account", a);
        t.save();
        String name = add ? "wd:Workday_Account_for_Worker_Add_Response" : "wd:Workday_Account_for_Worker_Update_Response";
        X x = new X();
        x.open(name, "xmlns:wd", NS, "wd:version", attr(r, "version"));
        accountReference(x, w);
        return x.close(name).toString();
    }

    // ---- user-based security groups and roles

    private String getAccountGroups(WorkdayTenant t, Element r) throws Fault {
        List<Obj> found = new ArrayList<>();
        List<Element> refs = children(first(r, "Request_References"), "Workday_Account_Reference");
        for (Element ref : refs)
            found.add(account(t, ref));
        for (Element name : children(first(r, "Request_Criteria"), "Workday_Account_User_Name")) {
            Obj w = t.worker("WorkdayUserName", text(name));
            if (w == null)
                throw Fault.invalidId("WorkdayUserName", text(name));
            found.add(w);
        }
        if (found.isEmpty())
            for (Obj w : t.workers())
                if (w.has("account"))
                    found.add(w);
        Page page = new Page(first(r, "Response_Filter"), found.size());
        X x = new X();
        x.open("wd:Get_Assign_User-Based_Security_Groups_Response", "xmlns:wd", NS, "wd:version", attr(r, "version"));
        page.results(x);
        x.open("wd:Response_Data");
        for (Obj w : page.of(found)) {
            x.open("wd:Assign_User-Based_Security_Groups");
            accountReference(x, w);
            x.open("wd:Assign_User-Based_Security_Groups_Data");
            for (String g : strings(w.getObj("account").optArr("groups")))
                groupReference(x, t, g);
            x.close("wd:Assign_User-Based_Security_Groups_Data");
            x.close("wd:Assign_User-Based_Security_Groups");
        }
        x.close("wd:Response_Data");
        return x.close("wd:Get_Assign_User-Based_Security_Groups_Response").toString();
    }

    private String putAccountGroups(WorkdayTenant t, Element r) throws Fault {
        Element data = first(r, "Assign_User-Based_Security_Groups_Data");
        Obj w = account(t, first(data, "Workday_Account_Reference"));
        Arr groups = new Arr();
        for (Element ref : children(data, "User-Based_Security_Group_Reference"))
            for (String[] id : ids(ref)) {
                Obj g = t.securityGroup(id[1]);
                if (g == null)
                    throw Fault.invalidId(id[0], id[1]);
                if (!strings(groups).contains(id[1]))
                    groups.put(id[1]);
            }
        w.getObj("account").put("groups", groups);
        t.save();
        X x = new X();
        x.open("wd:Put_Assign_User-Based_Security_Groups_Response", "xmlns:wd", NS, "wd:version", attr(r, "version"));
        accountReference(x, w);
        return x.close("wd:Put_Assign_User-Based_Security_Groups_Response").toString();
    }

    private String getGroups(WorkdayTenant t, Element r) throws Fault {
        List<Obj> found = new ArrayList<>();
        Element refs = first(r, "Request_References");
        for (Element ref : children(refs, "User-Based_Security_Group_Reference"))
            for (String[] id : ids(ref)) {
                Obj g = t.securityGroup(id[1]);
                if (g == null)
                    throw Fault.invalidId(id[0], id[1]);
                found.add(g);
            }
        String name = text(first(r, "Request_Criteria", "User-Based_Security_Group_Name"));
        if (found.isEmpty())
            for (Obj g : t.securityGroups())
                if (name == null || g.getString("name").equals(name))
                    found.add(g);
        Page page = new Page(first(r, "Response_Filter"), found.size());
        X x = new X();
        x.open("wd:Get_Assign_User-Based_Security_Group_Response", "xmlns:wd", NS, "wd:version", attr(r, "version"));
        page.results(x);
        x.open("wd:Response_Data");
        for (Obj g : page.of(found)) {
            x.open("wd:Assign_User-Based_Security_Group");
            groupReference(x, t, g.getString("id"));
            x.open("wd:Assign_User-Based_Security_Group_Data");
            groupReference(x, t, g.getString("id"));
            x.text("wd:User-Based_Security_Group_Name", g.getString("name"));
            for (Obj w : t.workers())
                if (w.has("account") && strings(w.getObj("account").optArr("groups")).contains(g.getString("id")))
                    accountReference(x, w);
            x.close("wd:Assign_User-Based_Security_Group_Data");
            x.close("wd:Assign_User-Based_Security_Group");
        }
        x.close("wd:Response_Data");
        return x.close("wd:Get_Assign_User-Based_Security_Group_Response").toString();
    }

    private static void groupReference(X x, WorkdayTenant t, String id) {
        Obj g = t.securityGroup(id);
        x.open("wd:User-Based_Security_Group_Reference", "wd:Descriptor", g == null ? id : g.getString("name"));
        x.id("Tenant_Security_Group_ID", id);
        x.close("wd:User-Based_Security_Group_Reference");
    }

    private String assignRoles(WorkdayTenant t, Element r) throws Fault {
        Element event = first(r, "Assign_Roles_Event_Data");
        for (Element a : children(event, "Assign_Roles_Role_Assignment_Data")) {
            String org = ids(first(a, "Role_Assigner_Reference")).isEmpty() ? null : ids(first(a, "Role_Assigner_Reference")).get(0)[1];
            String role = ids(first(a, "Assignable_Role_Reference")).isEmpty() ? null : ids(first(a, "Assignable_Role_Reference")).get(0)[1];
            if (org == null || t.organization(org) == null)
                throw Fault.invalidId("Organization_Reference_ID", String.valueOf(org));
            if (role == null || t.references("Organization_Role_ID").stream().noneMatch(o -> o.getString("id").equals(role)))
                throw Fault.invalidId("Organization_Role_ID", String.valueOf(role));
            for (Element add : children(a, "Assignees_to_Add_Reference")) {
                Arr roles = worker(t, add, true).getArr("roles");
                if (objects(roles).stream().noneMatch(o -> o.getString("role").equals(role) && o.getString("org").equals(org)))
                    roles.put(new Obj().put("role", role).put("org", org));
            }
            for (Element remove : children(a, "Assignees_to_Remove_Reference")) {
                Arr roles = worker(t, remove, true).getArr("roles");
                for (int i = roles.length() - 1; i >= 0; i--)
                    if (roles.getObj(i).getString("role").equals(role) && roles.getObj(i).getString("org").equals(org))
                        roles.remove(i);
            }
        }
        t.save();
        X x = new X();
        x.open("wd:Assign_Roles_Response", "xmlns:wd", NS, "wd:version", attr(r, "version"));
        x.open("wd:Assign_Roles_Event_Reference");
        // In this stub the event reference is a fresh WID that is recorded nowhere: no log entry
        // is written here, unlike the contact changes, which call t.log. In Workday, the reference
        // names the Assign Roles event that was created.
        x.id("WID", WorkdayTenant.newWid());
        x.close("wd:Assign_Roles_Event_Reference");
        return x.close("wd:Assign_Roles_Response").toString();
    }

    /** The worker whose account a reference names (user name, System_User_ID, worker ID or WID). */
    private static Obj account(WorkdayTenant t, Element ref) throws Fault {
        Obj w = worker(t, ref, true);
        if (!w.has("account"))
            throw Fault.validation("No Workday Account found for referenced Worker");
        return w;
    }

    /**
     * The worker an element names by its first ID (an ID child, or one further down, e.g.
     * Employee_Reference/Integration_ID_Reference/ID); an ID without a type is an Employee_ID, or a
     * Contingent_Worker_ID under Contingent_Worker_Reference.
     */
    private static Obj worker(WorkdayTenant t, Element ref, boolean required) throws Fault {
        List<Element> idElements = descendants(ref, "ID");
        if (idElements.isEmpty()) {
            if (required)
                throw Fault.validation("A worker reference is required");
            return null;
        }
        Fault miss = null;
        for (Element id : idElements) {
            String type = attr(id, "type");
            if (type.isEmpty())
                type = ancestorNamed(id, "Contingent_Worker_Reference", ref) ? "Contingent_Worker_ID" : "Employee_ID";
            String value = text(id);
            Obj w = t.worker(type, value);
            if (w != null)
                return w;
            if (miss == null)
                miss = Fault.invalidId(type, value);
        }
        throw miss;
    }

    private static boolean ancestorNamed(Element e, String name, Element stop) {
        for (Node n = e.getParentNode(); n != null && n != stop; n = n.getParentNode())
            if (name.equals(n.getLocalName()))
                return true;
        return false;
    }

    // ---- paging

    static class Page {
        final int page, count, total, pages;

        Page(Element filter, int total) {
            String p = text(first(filter, "Page")), c = text(first(filter, "Count"));
            this.page = p == null ? 1 : Math.max(1, (int) Double.parseDouble(p.trim()));
            this.count = c == null ? 100 : Math.max(1, Math.min(999, (int) Double.parseDouble(c.trim())));
            this.total = total;
            this.pages = (total + count - 1) / count;
        }

        <T> List<T> of(List<T> all) {
            int from = Math.min(all.size(), (page - 1) * count);
            return all.subList(from, Math.min(all.size(), from + count));
        }

        void filter(X x, LocalDate asOf) {
            x.open("wd:Response_Filter");
            x.text("wd:As_Of_Effective_Date", asOf.toString());
            // In this stub, As_Of_Entry_DateTime is always the current moment and any value in the
            // request is ignored. Workday uses the requested entry moment to decide which data is
            // returned; here only As_Of_Effective_Date filters the workers.
            x.text("wd:As_Of_Entry_DateTime", OffsetDateTime.now(ZoneOffset.UTC).toString());
            x.text("wd:Page", String.valueOf(page));
            x.text("wd:Count", String.valueOf(count));
            x.close("wd:Response_Filter");
        }

        void results(X x) {
            x.open("wd:Response_Results");
            x.text("wd:Total_Results", String.valueOf(total));
            x.text("wd:Total_Pages", String.valueOf(pages));
            x.text("wd:Page_Results", String.valueOf(total == 0 ? 0 : Math.max(0, Math.min(count, total - (page - 1) * count))));
            x.text("wd:Page", String.valueOf(total == 0 ? 0 : page));
            x.close("wd:Response_Results");
        }
    }

    // ---- the answer's XML

    static class X {
        final StringBuilder sb = new StringBuilder();

        X open(String name, String... attrs) {
            sb.append('<').append(name);
            for (int i = 0; i + 1 < attrs.length; i += 2)
                if (attrs[i + 1] != null && !attrs[i + 1].isEmpty())
                    sb.append(' ').append(attrs[i]).append("=\"").append(esc(attrs[i + 1])).append('"');
            sb.append('>');
            return this;
        }

        X close(String name) {
            sb.append("</").append(name).append('>');
            return this;
        }

        /** An element with a text (none when the value is null). */
        X text(String name, String value) {
            if (value != null)
                open(name).sb.append(esc(value)).append("</").append(name).append('>');
            return this;
        }

        X id(String type, String value) {
            return open("wd:ID", "wd:type", type).sbText(value).close("wd:ID");
        }

        private X sbText(String value) {
            sb.append(esc(value));
            return this;
        }

        @Override
        public String toString() {
            return sb.toString();
        }
    }

    static String esc(String s) {
        if (s == null)
            return "";
        return s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
    }

    private static Reply fault(Fault f) {
        String body = "<env:Envelope xmlns:env=\"" + ENV + "\"><env:Body><env:Fault xmlns:SOAP-ENV=\"" + ENV + "\"><faultcode>"
                + f.code + "</faultcode><faultstring>" + esc(f.getMessage()) + "</faultstring>"
                + (f.detail == null ? "" : "<detail>" + f.detail + "</detail>") + "</env:Fault></env:Body></env:Envelope>";
        Reply reply = new Reply(500, body);
        reply.contentType = "text/xml; charset=utf-8";
        return reply;
    }

    // ---- reading the request (by local names, any namespace)

    static Element firstChild(Element e) {
        for (Node n = e.getFirstChild(); n != null; n = n.getNextSibling())
            if (n instanceof Element)
                return (Element) n;
        return null;
    }

    static List<Element> children(Element e, String name) {
        List<Element> out = new ArrayList<>();
        for (Node n = e == null ? null : e.getFirstChild(); n != null; n = n.getNextSibling())
            if (n instanceof Element && name.equals(n.getLocalName()))
                out.add((Element) n);
        return out;
    }

    /** The first element down a path of child names. */
    static Element first(Element e, String... path) {
        for (String name : path) {
            if (e == null)
                return null;
            List<Element> c = children(e, name);
            e = c.isEmpty() ? null : c.get(0);
        }
        return e;
    }

    static List<Element> descendants(Element e, String name) {
        List<Element> out = new ArrayList<>();
        for (Node n = e == null ? null : e.getFirstChild(); n != null; n = n.getNextSibling())
            if (n instanceof Element) {
                if (name.equals(n.getLocalName()))
                    out.add((Element) n);
                else
                    out.addAll(descendants((Element) n, name));
            }
        return out;
    }

    static String text(Element e) {
        return e == null ? null : e.getTextContent().trim();
    }

    /** An attribute by its local name, in any namespace ("" when absent). */
    static String attr(Element e, String name) {
        if (e == null)
            return "";
        for (int i = 0; i < e.getAttributes().getLength(); i++) {
            Node a = e.getAttributes().item(i);
            String local = a.getLocalName() == null ? a.getNodeName() : a.getLocalName();
            if (name.equals(local))
                return a.getNodeValue();
        }
        return "";
    }

    static boolean flag(Element e, String attribute) {
        String v = attr(e, attribute).trim();
        return v.equals("1") || v.equalsIgnoreCase("true");
    }

    /** The text of an element as a boolean, or the default when it is absent. */
    static boolean flag(Element e, boolean dflt) {
        String v = text(e);
        return v == null || v.isEmpty() ? dflt : v.equals("1") || v.equalsIgnoreCase("true");
    }

    /** The IDs of a reference: {type, value}. */
    static List<String[]> ids(Element ref) {
        List<String[]> out = new ArrayList<>();
        for (Element id : children(ref, "ID"))
            out.add(new String[] { attr(id, "type"), text(id) });
        return out;
    }

    /** The value of a reference's ID of a type (or of its only ID). */
    static String id(Element ref, String type) {
        List<String[]> ids = ids(ref);
        for (String[] id : ids)
            if (id[0].equals(type))
                return id[1];
        return ids.size() == 1 ? ids.get(0)[1] : null;
    }

    static String version(Element r) {
        String v = attr(r, "version");
        return v.isEmpty() ? "" : " wd:version=\"" + esc(v) + "\"";
    }

    static String bit(boolean b) {
        return b ? "1" : "0";
    }

    static LocalDate date(String s, LocalDate dflt) {
        if (s == null || s.isEmpty())
            return dflt;
        return LocalDate.parse(s.trim().substring(0, 10));
    }

    static Instant moment(String s) {
        s = s.trim();
        if (s.length() <= 10)
            return LocalDate.parse(s).atStartOfDay(ZoneOffset.UTC).toInstant();
        if (s.length() > 10 && s.length() <= 16 && !s.contains("T"))
            return LocalDate.parse(s.substring(0, 10)).atStartOfDay(ZoneOffset.UTC).toInstant();
        try {
            return OffsetDateTime.parse(s).toInstant();
        } catch (Exception e) {
            return java.time.LocalDateTime.parse(s).toInstant(ZoneOffset.UTC);
        }
    }

    static List<String> strings(Arr arr) {
        List<String> out = new ArrayList<>();
        for (int i = 0; arr != null && i < arr.length(); i++)
            out.add(arr.getString(i));
        return out;
    }

    static List<Obj> objects(Arr arr) {
        List<Obj> out = new ArrayList<>();
        for (int i = 0; arr != null && i < arr.length(); i++)
            out.add(arr.getObj(i));
        return out;
    }
}
