package branobex.connector;

import static host.Jobs.attributes;
import static host.Jobs.attributesByIdentity;
import static host.Jobs.parse;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import host.Runner;
import targets.rest.RestStandIn;
import targets.sap.GrcServices;
import targets.sap.SapSystem;

/**
 * SAPGRCConnector's jobs, run as the host runs them from stubs/apps/sapgrc.json (access management:
 * accounts and roles read over JCo from the GRC tables of the SAP stand-in, roles searched and access
 * requests submitted through the GRC web services) and stubs/apps/sapgrc-risk.json (risk management:
 * the web services tested through the axis2 stubs), against targets.sap.GrcServices on the REST
 * stand-in on a free port, over the SAP stand-in seeded anew for each test.
 */
class SapGrcTest {

    @TempDir
    Path dir;
    RestStandIn server;
    Map<String, Object> app, risk;

    @BeforeEach
    void start() throws Exception {
        System.setProperty("sap.state", dir.resolve("state.json").toString());
        SapSystem.reset();
        server = RestStandIn.start(0, new GrcServices());
        app = pointed("stubs/apps/sapgrc.json");
        risk = pointed("stubs/apps/sapgrc-risk.json");
    }

    @AfterEach
    void stop() {
        server.stop();
    }

    Map<String, Object> pointed(String file) throws Exception {
        Map<String, Object> def = Runner.readJson(file);
        attributes(def).replaceAll((k, v) -> v instanceof String ? ((String) v).replace("http://127.0.0.1:8150", server.url()) : v);
        return def;
    }

    @SuppressWarnings("unchecked")
    static Map<String, Object> attrs(String line) {
        return (Map<String, Object>) parse(line).get("attributes");
    }

    @Test
    void checksTheConnectionInBothModes() throws Exception {
        assertEquals(List.of("test: ok"), Runner.run(app, "test"));
        assertEquals(List.of("test: ok"), Runner.run(risk, "test"));
    }

    @Test
    void refusesAWrongPasswordAndAUserWithoutRiskAnalysis() throws Exception {
        attributes(app).put("grc_password", "wrong");
        Exception e = assertThrows(ConnectorException.class, () -> Runner.run(app, "test"));
        assertTrue(e.getMessage().contains("Name or password is incorrect"), e.getMessage());
        attributes(risk).put("grc_password", "wrong");
        e = assertThrows(ConnectorException.class, () -> Runner.run(risk, "test"));
        assertEquals("Test Connection failed. Please provide correct authentication credentials.", e.getMessage());
        // ALICE signs on, but may not run risk analyses (message number 4)
        attributes(risk).put("grc_user_id", "ALICE");
        attributes(risk).put("grc_password", "Alice-Pass1");
        e = assertThrows(ConnectorException.class, () -> Runner.run(risk, "test"));
        assertTrue(e.getMessage().startsWith("Connection to one or more web service URL is failed."), e.getMessage());
        // and she has no authorization to read tables over RFC
        attributes(app).put("grc_user_id", "ALICE");
        attributes(app).put("grc_password", "Alice-Pass1");
        assertThrows(ConnectorException.class, () -> Runner.run(app, "iterate", "account"));
    }

    @Test
    void aggregatesAccountsWithTheirCurrentRoles() throws Exception {
        Map<String, Map<String, Object>> accounts = attributesByIdentity(Runner.run(app, "iterate", "account"));
        assertEquals(List.of("DAVE", "BOB", "ALICE", "CAROL"), List.copyOf(accounts.keySet()));
        // the composite role hides its single roles; a role without an access control role is skipped
        assertEquals(List.of("ERP_100/R104", "CRM_200/R201"), accounts.get("ALICE").get("Roles"));
        assertEquals(List.of("ERP_100/FINANCE", "CRM_200/SALES"), accounts.get("ALICE").get("User Group"));
        // an expired assignment is left out; a business role shows by its id; profiles follow the roles
        assertEquals(List.of("ERP_100/R102", "AC06", "ERP_100/Z_FI_PROFILE"), accounts.get("BOB").get("Roles"));
        // locked in the master system: disabled; a T_ profile is filtered out
        assertEquals(true, accounts.get("DAVE").get("IIQDisabled"));
        assertEquals(List.of("ERP_100/Inactive"), accounts.get("DAVE").get("Status"));
        assertEquals(List.of("ERP_100/R103"), accounts.get("DAVE").get("Roles"));
    }

    @Test
    void aCompositeRoleHidesOnlyItsOwnChildren() throws Exception {
        // a child id that is part of another role's id: R20 of the composite doesn't hide CRM_200/R201
        SapSystem.get().insert("GRACRLCOMPRL", SapSystem.row("COMP_ROLEID", "R104", "CHILD_ROLEID", "R20"));
        SapSystem.get().save();
        assertEquals(List.of("ERP_100/R104", "CRM_200/R201"), attrs(Runner.run(app, "get", "account", "ALICE").get(0)).get("Roles"));
    }

    @Test
    void aggregatesRoles() throws Exception {
        Map<String, Map<String, Object>> roles = attributesByIdentity(Runner.run(app, "iterate", "group"));
        assertEquals(List.of("ERP_100/R101", "ERP_100/R102", "ERP_100/R103", "ERP_100/R104", "CRM_200/R201", "AC06",
                "ERP_100/Z_FI_PROFILE", "ERP_100/R108"), List.copyOf(roles.keySet()));
        assertEquals(List.of("ERP_100/Z_FI_AP_CLERK", "ERP_100/Z_FI_DISPLAY"), roles.get("ERP_100/R104").get("Associated Child Roles"));
        assertEquals("RETIRED", roles.get("ERP_100/R108").get("Role Status"));
        assertEquals("AP", roles.get("ERP_100/R101").get("Sub Process"));
    }

    @Test
    void filtersByRoleType() throws Exception {
        attributes(app).put("roleTypeFilter", "COM");
        assertEquals(List.of("ERP_100/R104"), List.copyOf(attributesByIdentity(Runner.run(app, "iterate", "group")).keySet()));
        Map<String, Map<String, Object>> accounts = attributesByIdentity(Runner.run(app, "iterate", "account"));
        assertEquals(List.of("ERP_100/R104"), accounts.get("ALICE").get("Roles"));
        assertEquals(List.of(), accounts.get("BOB").get("Roles"));
        // reading one account ignores the filter
        assertEquals(List.of("ERP_100/R102", "AC06", "ERP_100/Z_FI_PROFILE"), attrs(Runner.run(app, "get", "account", "bob").get(0)).get("Roles"));
    }

    @Test
    void getsOneAccountOrRole() throws Exception {
        assertEquals("CAROL", parse(Runner.run(app, "get", "account", "carol").get(0)).get("identity"));
        assertEquals("Z_BR_FINANCE", parse(Runner.run(app, "get", "group", "AC06").get(0)).get("displayName"));
        assertThrows(ObjectNotFoundException.class, () -> Runner.run(app, "get", "account", "NOBODY"));
        assertThrows(ObjectNotFoundException.class, () -> Runner.run(app, "get", "group", "ERP_100/NOPE"));
    }

    @Test
    void submitsAccessRequestsAndReadsTheirStatus() throws Exception {
        List<String> out = Runner.run(app, "provision", "stubs/plans/sapgrc.json");
        assertEquals("queued", parse(out.get(1)).get("status"));
        assertEquals("9000000002", parse(out.get(1)).get("requestID"));
        Map<String, Object> done = parse(Runner.run(app, "status", "9000000002").get(0));
        assertEquals("committed", done.get("status"));
        assertEquals(List.of("ERP_100/R103"), ((Map<?, ?>) done.get("object")).get("Roles"));
        Map<String, Map<String, Object>> accounts = attributesByIdentity(Runner.run(app, "iterate", "account"));
        assertEquals("Erin", accounts.get("ERIN").get("First Name"));
        assertEquals(List.of("AC06", "ERP_100/R101", "ERP_100/Z_FI_PROFILE"), accounts.get("BOB").get("Roles"));
        assertEquals(true, accounts.get("CAROL").get("IIQDisabled"));
        Runner.run(app, "provision", "stubs/plans/sapgrc-enable.json");
        assertEquals(List.of("CRM_200/Active"), attrs(Runner.run(app, "get", "account", "CAROL").get(0)).get("Status"));
        // a request still awaiting approval stays queued; an unknown one has failed
        assertEquals("queued", parse(Runner.run(app, "status", "9000000001").get(0)).get("status"));
        Map<String, Object> unknown = parse(Runner.run(app, "status", "9000000099").get(0));
        assertEquals("failed", unknown.get("status"));
        assertTrue(unknown.get("errors").toString().contains("Request 9000000099 does not exist"));
    }

    @Test
    void readsTheStatusOfEachRoleOfARequest(@TempDir Path plans) throws Exception {
        // CAROL has no access to ERP_100, so GRC provisions only the CRM role: PARTIAL_OK
        Path plan = Files.writeString(plans.resolve("plan.json"), "{\"requests\": [{\"objectType\": \"account\", \"op\": \"Modify\","
                + " \"nativeIdentity\": \"CAROL\", \"attributes\": [{\"name\": \"Roles\", \"op\": \"Add\", \"value\": [\"ERP_100/R103\", \"CRM_200/R201\"]}]}]}");
        assertEquals("9000000002", parse(Runner.run(app, "provision", plan.toString()).get(1)).get("requestID"));
        assertEquals("committed", parse(Runner.run(app, "status", "9000000002").get(0)).get("status"));
        Map<String, Object> rejected = parse(Runner.run(app, "status", "{\"roleName\":\"Z_FI_DISPLAY\",\"roleSystem\":\"ERP_100\",\"requestId\":\"9000000002\"}").get(0));
        assertEquals("failed", rejected.get("status"));
        assertTrue(rejected.get("warnings").toString().contains("Role Z_FI_DISPLAY is rejected by SAP GRC Admin."));
        assertEquals("committed", parse(Runner.run(app, "status", "{\"roleName\":\"Z_CRM_SALES\",\"roleSystem\":\"CRM_200\",\"requestId\":\"9000000002\"}").get(0)).get("status"));
    }

    @Test
    void eachCreateOfAPlanSendsOnlyItsOwnSystems(@TempDir Path plans) throws Exception {
        // FRANK's dates on ERP_100 must not reach GINA's request, which a multi-valued Status doesn't stop
        Path plan = Files.writeString(plans.resolve("plan.json"), "{\"requests\": ["
                + "{\"objectType\": \"account\", \"op\": \"Create\", \"nativeIdentity\": \"FRANK\", \"attributes\": [{\"name\": \"System\","
                + " \"value\": \"ERP_100\"}, {\"name\": \"Valid From\", \"value\": [\"ERP_100/20250101\"]}]},"
                + "{\"objectType\": \"account\", \"op\": \"Create\", \"nativeIdentity\": \"GINA\", \"attributes\": [{\"name\": \"System\","
                + " \"value\": \"CRM_200\"}, {\"name\": \"Valid To\", \"value\": [\"CRM_200/20301231\"]},"
                + " {\"name\": \"Status\", \"value\": [\"CRM_200/Active\"]}]}]}");
        List<String> out = Runner.run(app, "provision", plan.toString());
        assertEquals("9000000003", parse(out.get(2)).get("requestID"));
        assertEquals(List.of("CRM_200"), SapSystem.get().table("GRACREQITEM").stream()
                .filter(r -> "9000000003".equals(r.get("REQ_NO"))).map(r -> r.get("CONNECTOR")).toList());
    }

    @Test
    void eachRoleOfARequestGetsItsOwnResult(@TempDir Path plans) throws Exception {
        // a role that can't be set and one that doesn't exist fail; the request still goes out with the third
        Path plan = Files.writeString(plans.resolve("plan.json"), "{\"requests\": [{\"objectType\": \"account\", \"op\": \"Modify\","
                + " \"nativeIdentity\": \"CAROL\", \"attributes\": [{\"name\": \"Roles\", \"op\": \"Set\", \"value\": [\"CRM_200/R201\"]},"
                + " {\"name\": \"Roles\", \"op\": \"Add\", \"value\": [\"ERP_100/NOPE\", \"ERP_100/R103\"]}]}]}");
        List<String> out = Runner.run(app, "provision", plan.toString());
        assertEquals(List.of("failed", "failed", "queued"), out.stream().filter(l -> l.startsWith("CAROL Roles: "))
                .map(l -> parse(l).get("status")).toList());
    }

    @Test
    void rejectsWhatItCannotRequest(@TempDir Path plans) throws Exception {
        Path plan = plans.resolve("plan.json");
        // a system GRC doesn't know as request initiation system: the request is refused
        Files.writeString(plan, "{\"requests\": [{\"objectType\": \"account\", \"op\": \"Create\", \"nativeIdentity\": \"FRANK\","
                + " \"attributes\": [{\"name\": \"System\", \"value\": \"XYZ_999\"}]}]}");
        Map<String, Object> result = parse(Runner.run(app, "provision", plan.toString()).get(1));
        assertEquals("failed", result.get("status"));
        // no requester: nothing is sent
        attributes(app).remove("requesterId");
        Files.writeString(plan, "{\"requests\": [{\"objectType\": \"account\", \"op\": \"Disable\", \"nativeIdentity\": \"BOB\"}]}");
        result = parse(Runner.run(app, "provision", plan.toString()).get(1));
        assertEquals("failed", result.get("status"));
        assertTrue(result.get("errors").toString().contains("User ID and Email of Requester is mandatory."));
        // an attribute GRC has no field for, and an operation it has no request type for
        Files.writeString(plan, "{\"requests\": [{\"objectType\": \"account\", \"op\": \"Modify\", \"nativeIdentity\": \"BOB\","
                + " \"attributes\": [{\"name\": \"Nickname\", \"value\": \"Bobby\"}]}]}");
        assertThrows(InvalidConfigurationException.class, () -> Runner.run(app, "provision", plan.toString()));
        Files.writeString(plan, "{\"requests\": [{\"objectType\": \"account\", \"op\": \"Delete\", \"nativeIdentity\": \"BOB\"}]}");
        assertThrows(UnsupportedOperationException.class, () -> Runner.run(app, "provision", plan.toString()));
        assertEquals(List.of("9000000001"), SapSystem.get().table("GRACREQ").stream().map(r -> r.get("REQ_NO")).toList());
    }
}
