/*
 * Drives the SAP connector's test, iterate, get, provision and authenticate jobs through
 * host.Runner, against SapSystem as reached through the JCo classes under stubs. Before each test
 * the sap.state system property points at a state file in the JUnit temporary directory and
 * SapSystem.reset reseeds it, so changes made by provisioning stay within one test. Most checks
 * use host.Jobs helpers that turn output lines into maps keyed by identity. Two tests instead call
 * the connector object from Runner.connector directly, to reach partitions and a plan built in
 * code.
 */
package branobex.connector;

import static host.Jobs.get;
import static host.Jobs.iterate;
import static host.Jobs.json;
import static host.Jobs.set;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Path;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import com.sap.conn.jco.JCoException;

import branobex.object.Attributes;
import branobex.object.Partition;
import branobex.object.ProvisioningPlan;
import branobex.object.ProvisioningPlan.AccountRequest;
import branobex.object.ProvisioningPlan.AttributeRequest;
import branobex.object.ProvisioningResult;
import branobex.object.ResourceObject;
import branobex.tools.CloseableIterator;
import host.Jobs;
import host.Runner;
import targets.sap.SapSystem;

/**
 * SAP direct (SAPConnector, which hands every call to SAPInternalConnector), run as the host runs it
 * from stubs/apps/sap.json, against the SAP stand-in (targets.sap.SapSystem, seeded anew from
 * stubs/data/sap for each test) through the JCo face in stubs/java/com/sap/conn/jco.
 */
class SapDirectTest {

    @TempDir
    Path dir;
    Map<String, Object> app;

    @BeforeEach
    void start() throws Exception {
        // Set before reset and before the app is read, so each test works on a state file in its
        // own fresh directory.
        System.setProperty("sap.state", dir.resolve("state.json").toString());
        SapSystem.reset();
        app = Runner.readJson("stubs/apps/sap.json");
    }

    /** Runs a plan of the given requests (JSON) through the runner; one result line per request. */
    List<String> provision(String requests) throws Exception {
        // requestsFile writes the requests into the temporary directory and returns its path; the
        // first output line precedes the per-request lines, so callers read results from index 1.
        return Runner.run(app, "provision", Jobs.requestsFile(dir, requests));
    }

    @Test
    void testConnection() throws Exception {
        assertEquals(List.of("test: ok"), Runner.run(app, "test"));
    }

    @Test
    void wrongPasswordIsRefusedByTheLogon() throws Exception {
        set(app, "password", "not-it");
        Exception e = assertThrows(ConnectorException.class, () -> Runner.run(app, "test"));
        Throwable t = e;
        // Walks the cause chain to the JCoException the logon raised; if none is found, t ends up
        // null and the cast below fails the test.
        while (t != null && !(t instanceof JCoException))
            t = t.getCause();
        assertEquals(JCoException.JCO_ERROR_LOGON_FAILURE, ((JCoException) t).getGroup());
        assertEquals("Name or password is incorrect (repeat logon)", t.getMessage());
    }

    @Test
    void aggregateAccounts() throws Exception {
        Map<String, Map<String, Object>> users = iterate(app, "account");
        // The expected list fixes the order in which the returned map yields the users.
        assertEquals(List.of("RFCADMIN", "ALICE", "BOB", "CAROL", "BATCH_FI"), List.copyOf(users.keySet()));
        Map<String, Object> alice = users.get("ALICE");
        assertEquals("Alice Archer", alice.get("FULLNAME"));
        assertEquals("Dialog", alice.get("USTYP"));
        assertEquals("2021-03-01", alice.get("GLTGV"));
        // GLTGV and TRDAT come back in two different date formats.
        assertEquals("01.12.2026", alice.get("TRDAT"));
        assertEquals(List.of("Z_FI_ACCOUNTANT"), alice.get("Roles"));
        // Each profile carries its text in parentheses after its name.
        assertEquals(List.of("Z_FI_DISP (Finance display)"), alice.get("Profiles"));
        assertEquals(List.of("AUDIT"), alice.get("User Groups"));
        // CAROL starts out disabled, which the Enable request in a later test reverses.
        assertEquals(true, users.get("CAROL").get("IIQDisabled"));
        assertEquals("System", users.get("BATCH_FI").get("USTYP"));
    }

    @Test
    void aggregateRolesAndProfiles() throws Exception {
        Map<String, Map<String, Object>> roles = iterate(app, "role");
        assertEquals(5, roles.size());
        Map<String, Object> accountant = roles.get("Z_FI_ACCOUNTANT");
        assertEquals("Finance accountant", accountant.get("Description"));
        // The long description keeps its trailing space.
        assertEquals("Posts and clears general ledger documents. ", accountant.get("Long Description"));
        assertEquals("T-NP510001", accountant.get("Generated Profile"));
        assertEquals(List.of("FB01", "FB03"), accountant.get("TCodes"));
        // the organisational level $BUKRS of the role's authorisation values is resolved from AGR_1252
        assertTrue(((String) accountant.get("Authorization Objects")).contains(
                "{\"AuthorizationObject\":\"F_BKPF_BUK\",\"FieldName\":\"BUKRS\",\"ValueFrom\":\"1000\""),
                "" + accountant.get("Authorization Objects"));
        // A composite role lists its child roles in the order shown.
        assertEquals("Composite", roles.get("Z_FI_ALL").get("Type"));
        assertEquals(List.of("Z_FI_ACCOUNTANT", "Z_FI_DISPLAY"), roles.get("Z_FI_ALL").get("Child Roles"));

        Map<String, Map<String, Object>> profiles = iterate(app, "profile");
        // generated profiles of roles (type G) are not listed
        assertEquals(Set("SAP_ALL", "Z_FI_HR", "Z_FI_DISP", "Z_HR_DISP"), profiles.keySet());
        assertEquals("Single", profiles.get("Z_FI_DISP").get("Type"));
        assertEquals(List.of("Z_FI_DISP (Finance display)", "Z_HR_DISP (HR display)"),
                profiles.get("Z_FI_HR").get("Child Profiles"));
    }

    /**
     * Unlike Set.of it accepts repeated names, and its HashSet equals any Set holding the same
     * elements.
     */
    static java.util.Set<String> Set(String... s) {
        return new java.util.HashSet<>(Arrays.asList(s));
    }

    @Test
    void getOneAccountAndAMissingOne() throws Exception {
        // The lower-case identity still finds BOB, so this lookup does not depend on case.
        Map<String, Object> bob = get(app, "account", "bob");
        assertEquals("German", bob.get("LANGU_P"));
        assertEquals("DD.MM.YYYY", bob.get("DATFM"));
        assertEquals(List.of("Z_HR_CLERK"), bob.get("Roles"));
        assertThrows(ObjectNotFoundException.class, () -> Runner.run(app, "get", "account", "NOBODY"));
        // A missing role fails the same way as a missing account.
        assertThrows(ObjectNotFoundException.class, () -> Runner.run(app, "get", "role", "Z_NONE"));
    }

    @SuppressWarnings("unchecked")
    @Test
    void partitionedAggregationReadsTheUsersOfItsRange() throws Exception {
        Map<String, Object> account = ((List<Map<String, Object>>) app.get("schemas")).get(0);
        // Replaces the account schema's config with partition mode on and two letter-range
        // statements.
        account.put("config", Map.of("partitionMode", true, "partitionStatements", List.of("A-C", "R-Z")));
        AbstractConnector conn = Runner.connector(app);
        // Asked for two partitions, the connector returns two.
        List<Partition> partitions = conn.getIteratorPartitions("account", 2, null, null);
        assertEquals(2, partitions.size());
        List<String> ids = new java.util.ArrayList<>();
        // Only the first partition, the A-C range, is iterated, and its iterator is closed by hand
        // afterwards.
        CloseableIterator<ResourceObject> it = conn.iterateObjects(partitions.get(0));
        while (it.hasNext())
            ids.add(it.next().getIdentity());
        it.close();
        // A-C selects USERNAME between A and D
        assertEquals(Set("ALICE", "BATCH_FI", "BOB", "CAROL"), new java.util.HashSet<>(ids));
    }

    @Test
    void createWithRolesProfilesAndAnInitialPassword() throws Exception {
        List<String> out = provision("{\"op\": \"Create\", \"nativeIdentity\": \"dlee\", \"attributes\": ["
                + "{\"name\": \"FIRSTNAME\", \"value\": \"Dana\"}, {\"name\": \"LASTNAME\", \"value\": \"Lee\"},"
                + "{\"name\": \"CLASS\", \"value\": \"FINANCE\"}, {\"name\": \"password\", \"value\": \"Dlee-Pass1\"},"
                + "{\"name\": \"Roles\", \"value\": [\"Z_FI_DISPLAY\"]}, {\"name\": \"Profiles\", \"value\": [\"Z_FI_DISP\"]}]}");
        // Index 1 is the create's own result, keyed by the upper-cased identity DLEE.
        assertTrue(out.get(1).startsWith("DLEE: {\"status\":\"committed\""), out.get(1));
        Map<String, Object> dlee = get(app, "account", "DLEE");
        // FULLNAME is built from the first and last names given.
        assertEquals("Dana Lee", dlee.get("FULLNAME"));
        assertEquals(List.of("Z_FI_DISPLAY"), dlee.get("Roles"));
        assertEquals(List.of("Z_FI_DISP (Finance display)"), dlee.get("Profiles"));
        // a new dialog user's password is initial: SAP refuses it for RFC, the connector says expired
        ExpiredPasswordException e = assertThrows(ExpiredPasswordException.class,
                () -> Runner.run(app, "authenticate", "DLEE", "Dlee-Pass1"));
        // The exception carries the resource object of the user whose password counts as expired.
        assertEquals("DLEE", e.getResourceObject().getIdentity());
    }

    @Test
    void modifyAttributesAndAddAndRemoveRoles() throws Exception {
        provision("{\"op\": \"Modify\", \"nativeIdentity\": \"ALICE\", \"attributes\": ["
                + "{\"name\": \"DEPARTMENT\", \"value\": \"Controlling\"},"
                + "{\"name\": \"Roles\", \"op\": \"Add\", \"value\": [\"Z_HR_CLERK\"]},"
                + "{\"name\": \"Roles\", \"op\": \"Remove\", \"value\": [\"Z_FI_ACCOUNTANT\"]},"
                + "{\"name\": \"Profiles\", \"op\": \"Add\", \"value\": [\"Z_HR_DISP\"]}]}");
        Map<String, Object> alice = get(app, "account", "ALICE");
        assertEquals("Controlling", alice.get("DEPARTMENT"));
        // LASTNAME was not in the request and keeps its value; the role Add and Remove apply
        // together and leave only the added role.
        assertEquals("Archer", alice.get("LASTNAME"));
        assertEquals(List.of("Z_HR_CLERK"), alice.get("Roles"));
        // Only containment is checked for Profiles, since profiles already held may remain.
        assertTrue(((List<?>) alice.get("Profiles")).contains("Z_HR_DISP (HR display)"), "" + alice.get("Profiles"));
    }

    @Test
    void disableEnableAndUnlockAfterWrongLogons() throws Exception {
        provision("{\"op\": \"Disable\", \"nativeIdentity\": \"BOB\"}, {\"op\": \"Enable\", \"nativeIdentity\": \"CAROL\"}");
        assertEquals(true, get(app, "account", "BOB").get("IIQDisabled"));
        // An enabled user has no IIQDisabled key at all rather than false.
        assertNull(get(app, "account", "CAROL").get("IIQDisabled"));
        // A disabled user cannot authenticate even with the seeded password.
        assertThrows(AuthenticationFailedException.class, () -> Runner.run(app, "authenticate", "BOB", "Bob-Pass1"));

        // After FAILS_TO_USER_LOCK wrong attempts ALICE is locked, and even her right password is
        // refused until the Unlock request.
        for (int i = 0; i < SapSystem.FAILS_TO_USER_LOCK; i++)
            assertThrows(AuthenticationFailedException.class, () -> Runner.run(app, "authenticate", "ALICE", "guess"));
        assertEquals(true, get(app, "account", "ALICE").get("IIQLocked"));
        assertThrows(AuthenticationFailedException.class, () -> Runner.run(app, "authenticate", "ALICE", "Alice-Pass1"));
        provision("{\"op\": \"Unlock\", \"nativeIdentity\": \"ALICE\"}");
        assertNull(get(app, "account", "ALICE").get("IIQLocked"));
        // After Unlock the right password works and the output's identity field names the user.
        assertEquals("ALICE", json(Runner.run(app, "authenticate", "ALICE", "Alice-Pass1").get(0)).get("identity"));
    }

    @Test
    void setPasswordAndDelete() throws Exception {
        // Both requests run in one plan; the password change and the delete are then checked
        // separately.
        provision("{\"op\": \"Modify\", \"nativeIdentity\": \"BOB\", \"attributes\": [{\"name\": \"password\", \"value\": \"Bob-New2\"}]},"
                + "{\"op\": \"Delete\", \"nativeIdentity\": \"BATCH_FI\"}");
        assertEquals("BOB", json(Runner.run(app, "authenticate", "BOB", "Bob-New2").get(0)).get("identity"));
        assertThrows(AuthenticationFailedException.class, () -> Runner.run(app, "authenticate", "BOB", "Bob-Pass1"));
        // BATCH_FI no longer shows up in aggregation.
        assertFalse(iterate(app, "account").containsKey("BATCH_FI"));
    }

    @Test
    void sapErrorsFailTheirRequestWithSapsMessage() throws Exception {
        List<String> out = provision("{\"op\": \"Create\", \"nativeIdentity\": \"ALICE\", \"attributes\": ["
                + "{\"name\": \"LASTNAME\", \"value\": \"Again\"}, {\"name\": \"password\", \"value\": \"Pw-12345\"}]},"
                + "{\"op\": \"Modify\", \"nativeIdentity\": \"BOB\", \"attributes\": ["
                + "{\"name\": \"Roles\", \"op\": \"Add\", \"value\": [\"Z_NO_SUCH_ROLE\"]}]},"
                + "{\"objectType\": \"role\", \"op\": \"Create\", \"nativeIdentity\": \"Z_NEW\"}");
        // Each SAP error fails only its own request, and SAP's text is kept in that request's
        // errors.
        assertTrue(out.get(1).contains("\"status\":\"failed\"") && out.get(1).contains("User ALICE already exists"), out.get(1));
        assertTrue(out.get(2).contains("\"status\":\"failed\"") && out.get(2).contains("Role Z_NO_SUCH_ROLE does not exist"), out.get(2));
        // The role Create fails as well; its message is not checked.
        assertTrue(out.get(3).contains("\"status\":\"failed\""), out.get(3));
        // BOB's roles are unchanged, so the failed Add left nothing behind.
        assertEquals(List.of("Z_HR_CLERK"), get(app, "account", "BOB").get("Roles"));
    }

    @Test
    void aRoleDateSapCannotTakeIsAnInvalidRequest() throws Exception {
        // Built in code rather than JSON so that the role's startDate can travel as an argument of
        // the attribute request.
        AccountRequest req = new AccountRequest(AccountRequest.Operation.Modify, null, "BOB");
        AttributeRequest role = new AttributeRequest("Roles", ProvisioningPlan.Operation.Add, List.of("Z_FI_DISPLAY"));
        Attributes<String, Object> dates = new Attributes<>();
        // A day that does not exist in the calendar, which SAP cannot take.
        dates.put("startDate", "2027-02-30");
        role.setArguments(dates);
        req.add(role);
        ProvisioningPlan plan = new ProvisioningPlan();
        plan.add(req);
        // provision records the failure in the request's result rather than throwing.
        Runner.connector(app).provision(plan);
        ProvisioningResult result = req.getResult();
        assertEquals(ProvisioningResult.STATUS_FAILED, result.getStatus());
        assertTrue(result.getErrors().toString().contains("DATE"), result.getErrors().toString());
        assertEquals(List.of("Z_HR_CLERK"), get(app, "account", "BOB").get("Roles"));
    }

    @Test
    void aServiceUserWithoutTableAuthorityLacksPermission() throws Exception {
        set(app, "user", "BATCH_FI");
        set(app, "password", "Batch-Fi1");
        // BATCH_FI can log on but may not read the user table, so the get fails.
        Exception e = assertThrows(ConnectorException.class, () -> Runner.run(app, "get", "account", "ALICE"));
        // Compares the exact class, so a subclass of InsufficientPermissionException would not
        // pass.
        assertEquals(InsufficientPermissionException.class, e.getClass());
        assertTrue(e.getMessage().contains("USR02"), e.getMessage());
    }

    @Test
    void onlyTheLocalHostAnswers() throws Exception {
        set(app, "host", "sap.example.com");
        // Pointing host away from the local machine makes the test job fail with a
        // ConnectorException.
        Exception e = assertThrows(ConnectorException.class, () -> Runner.run(app, "test"));
        assertTrue(e.getMessage().contains("Server is DOWN"), e.getMessage());
    }
}
