package branobex.connector;

import static host.Jobs.get;
import static host.Jobs.iterate;
import static host.Jobs.json;
import static host.Jobs.requestsFile;
import static host.Jobs.set;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Path;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import host.Runner;
import targets.sap.SapSystem;

/**
 * SAPHRConnector's jobs, run as the host runs them from stubs/apps/saphr.json, against the SAP
 * stand-in (targets.sap.SapSystem, seeded anew from stubs/data/sap for each test) through the JCo
 * face: employees read from the HR infotypes, the communication infotype written by the
 * definition's provisioning rule.
 */
class SapHrTest {

    @TempDir
    Path dir;
    Map<String, Object> app;

    @BeforeEach
    void start() throws Exception {
        System.setProperty("sap.state", dir.resolve("state.json").toString());
        SapSystem.reset();
        app = Runner.readJson("stubs/apps/saphr.json");
        // Keeps application state between runs of the same test; the delta aggregation test
        // depends on it surviving from one iterate to the next.
        app.put("state", dir.resolve("application.json").toString());
    }

    /**
     * Writes the one request into a plan file under dir and returns the first output line, the
     * result of that request, parsed as JSON.
     */
    Map<String, Object> provision(String requests) throws Exception {
        return json(Runner.run(app, "provision", requestsFile(dir, requests)).get(0));
    }

    @Test
    void testConnection() throws Exception {
        assertEquals(List.of("test: ok"), Runner.run(app, "test"));
    }

    @Test
    void wrongPasswordIsRefusedAtLogon() {
        set(app, "password", "Not-the-password");
        // the logon failure's "(103)" is read by the HR exception handler as a permission error
        Exception e = assertThrows(InsufficientPermissionException.class, () -> Runner.run(app, "test"));
        assertTrue(e.getMessage().contains("JCO_ERROR_LOGON_FAILURE"), e.getMessage());
        // The permission exception wraps the connection failure, so both the message and the cause
        // are checked.
        assertTrue(e.getCause() instanceof ConnectionFailedException);
    }

    @Test
    void aggregateEmployees() throws Exception {
        Map<String, Map<String, Object>> all = iterate(app, "account");
        // the withdrawn employee is left out while terminated employees aren't included; with no
        // futureOffset every future hire is in (00001005, hired in 2035)
        assertEquals(List.of("00001001", "00001002", "00001003", "00001005"), all.keySet().stream().sorted().toList());
        // A future hire still comes through, but with the Inactive status.
        assertEquals("Inactive", all.get("00001005").get("STAT2_Current"));
        assertEquals("Payroll Trainee", all.get("00001005").get("Position Description"));
        Map<String, Object> john = all.get("00001002");
        assertEquals("John Miller", john.get("Name"));
        assertEquals("Miller", john.get("LastName"));
        assertEquals("john.miller@example.com", john.get("Email"));
        assertEquals("JMILLER", john.get("System user name (SY-UNAME)"));
        assertEquals("Example Corp Germany", john.get("Company Name"));
        assertEquals("HR Specialist", john.get("Position Description"));
        assertEquals("Heidelberg", john.get("City"));
        assertEquals("00001001", john.get("Supervisor"));
        assertEquals("Active", john.get("STAT2_Current"));
        // no reporting line from the payroll clerk's position: no supervisor in the SS model
        assertNull(all.get("00001003").get("Supervisor"));
    }

    @Test
    @SuppressWarnings("unchecked")
    void effectiveDatesWithoutASupervisorAreWholeJson() throws Exception {
        // The first schema's attribute list is edited in place, so the next job reads the changed
        // schema: Supervisor is removed and Effective Dates is requested.
        Map<String, Object> schema = ((List<Map<String, Object>>) app.get("schemas")).get(0);
        List<Map<String, Object>> attributes = (List<Map<String, Object>>) schema.get("attributes");
        attributes.removeIf(a -> "Supervisor".equals(a.get("name")));
        attributes.add(Map.of("name", "Effective Dates"));
        // Effective Dates comes back as one JSON string; parsed, its LastNameChanges list starts
        // with the current last name.
        Map<String, Object> dates = json(get(app, "account", "00001002").get("Effective Dates").toString());
        assertEquals("Miller", ((List<Map<String, Object>>) dates.get("LastNameChanges")).get(0).get("LastName"));
    }

    @Test
    void terminatedAndFutureEmployeesByTheirOffsets() throws Exception {
        set(app, "includeTerminatedEmployees", true);
        set(app, "futureOffset", "30");
        // With terminated employees included and a future offset of 30, the terminated 00001004
        // joins the result and the hire in 2035, 00001005, falls outside the offset and drops out.
        Map<String, Map<String, Object>> all = iterate(app, "account");
        assertEquals(List.of("00001001", "00001002", "00001003", "00001004"), all.keySet().stream().sorted().toList());
        assertEquals("Inactive", all.get("00001004").get("STAT2_Current"));
    }

    @Test
    void getOneEmployee() throws Exception {
        Map<String, Object> peter = get(app, "account", "00001004");
        // Reading one terminated employee works without includeTerminatedEmployees being set.
        assertEquals("Inactive", peter.get("STAT2_Current"));
        assertEquals("50000100", peter.get("Org Unit"));
        assertEquals("Novak", peter.get("LastName"));
        // An unknown personnel number throws on get, while provisioning the same number reports a
        // failed result instead.
        assertThrows(ObjectNotFoundException.class, () -> Runner.run(app, "get", "account", "00009999"));
    }

    @Test
    void filteredAggregationThroughTheFilterFunction() throws Exception {
        // The filtered definition replaces the whole map, so none of the settings made in start()
        // for the application apply here.
        app = Runner.readJson("stubs/apps/saphr-filtered.json");
        assertEquals(List.of("00001001", "00001002"), iterate(app, "account").keySet().stream().sorted().toList());
    }

    @Test
    void provisionCommunicationData() throws Exception {
        // The first output line is the result of the stub plan, which updates John's email and
        // telephone and Tanaka's user name.
        Map<String, Object> result = json(Runner.run(app, "provision", "stubs/plans/saphr.json").get(0));
        assertEquals("committed", result.get("status"));
        Map<String, Object> john = get(app, "account", "00001002");
        assertEquals("john.miller@hr.example.com", john.get("Email"));
        assertEquals("+49 6221 555 20", john.get("Telephone"));
        assertEquals("ATANAKA", get(app, "account", "00001003").get("System user name (SY-UNAME)"));
    }

    @Test
    void deltaAggregationReadsTheEmployeesChangedSinceTheLastOne() throws Exception {
        iterate(app, "account");
        // Right after a full aggregation the delta finds nothing; after provisioning it returns
        // exactly the two employees the plan wrote.
        assertTrue(Runner.run(app, "iterate", "account", "--deltaAggregation=true").isEmpty());
        Runner.run(app, "provision", "stubs/plans/saphr.json");
        List<String> changed = Runner.run(app, "iterate", "account", "--deltaAggregation=true");
        assertEquals(List.of("00001002", "00001003"),
                changed.stream().map(l -> (String) json(l).get("identity")).sorted().toList());
    }

    @Test
    void provisioningFailures() throws Exception {
        Map<String, Object> result = provision("{\"objectType\": \"account\", \"op\": \"Modify\", "
                + "\"nativeIdentity\": \"00009999\", \"attributes\": [{\"name\": \"Email\", \"value\": \"x@example.com\"}]}");
        // A missing employee is reported in the result's errors rather than thrown.
        assertEquals("failed", result.get("status"));
        assertTrue(result.get("errors").toString().contains("00009999 does not exist"), result.toString());
        // without a provisioning rule nothing is written
        set(app, "saphrProvisionRule", null);
        result = provision("{\"objectType\": \"account\", \"op\": \"Modify\", \"nativeIdentity\": \"00001002\", "
                + "\"attributes\": [{\"name\": \"Email\", \"value\": \"x@example.com\"}]}");
        // With the rule cleared the request fails, and the unchanged email below confirms nothing
        // reached the infotype.
        assertEquals("failed", result.get("status"));
        assertEquals("john.miller@example.com", get(app, "account", "00001002").get("Email"));
    }

    @Test
    void clientNumberMustHaveThreeCharacters() {
        set(app, "clientNumber", "01");
        // "01" has two characters, so the job fails before any employee is read, with the message
        // key itself as the exception message.
        Exception e = assertThrows(ConnectorException.class, () -> Runner.run(app, "iterate", "account"));
        assertEquals("test_connection_saphr_invalid_clientID_error", e.getMessage());
    }

    @Test
    void unknownFilterFunctionIsAConfigurationError() throws Exception {
        app = Runner.readJson("stubs/apps/saphr-filtered.json");
        set(app, "aggregateFilterBAPI", "ZHR_NO_SUCH_FILTER");
        // The unknown filter function surfaces as a configuration error that names the function.
        InvalidConfigurationException e = assertThrows(InvalidConfigurationException.class,
                () -> Runner.run(app, "iterate", "account"));
        assertTrue(e.getMessage().contains("ZHR_NO_SUCH_FILTER"), e.getMessage());
    }

    @Test
    @SuppressWarnings("unchecked")
    void ospModelFindsTheChiefOfTheParentOrganization() throws Exception {
        Map<String, Object> schema = ((List<Map<String, Object>>) app.get("schemas")).get(0);
        // Switching the manager model in the schema config changes how Supervisor is resolved:
        // from the chief of the parent organization rather than the position's reporting line, so
        // 00001003 now gets 00001001.
        schema.put("config", Map.of("managerRelationshipModel", "OOSP"));
        Map<String, Map<String, Object>> all = iterate(app, "account");
        assertEquals("00001001", all.get("00001003").get("Supervisor"));
        assertEquals("00001001", all.get("00001002").get("Supervisor"));
        // The chief at the top has no one above, so the attribute is absent rather than null.
        assertFalse(all.get("00001001").containsKey("Supervisor"));
    }
}
