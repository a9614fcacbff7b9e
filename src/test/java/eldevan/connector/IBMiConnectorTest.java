/*
 * Runs IBMiConnector's jobs (test, iterate, get, authenticate, provision) through host.Runner,
 * using the definition read from stubs/apps/ibmi.json, and checks the output lines and, once,
 * IBMiSystem's state directly. Before each test, start points the ibmi.state system property at
 * profiles.json in that test's temporary directory, calls IBMiSystem.reset, and rereads the
 * definition. The tests can therefore change the definition or the profiles without affecting the
 * next test. iterate and get parse the runner's JSON lines into maps. provision returns the raw
 * lines, which tests pass to failure to read the error text.
 */
package eldevan.connector;

import static host.Jobs.failure;
import static host.Jobs.json;
import static host.Jobs.message;
import static host.Jobs.set;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Path;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import eldevan.AuthenticationFailedException;
import eldevan.ConnectorException;
import eldevan.ObjectNotFoundException;
import host.Jobs;
import host.Runner;
import targets.ibmi.IBMiSystem;

/**
 * IBMiConnector's jobs, run as the host runs them from stubs/apps/ibmi.json, against the IBM i
 * stand-in (targets.ibmi.IBMiSystem, seeded anew from stubs/data/ibmi for each test) through the
 * jt400 face in stubs/java/com/ibm/as400/access.
 */
class IBMiConnectorTest {

    /**
     * JUnit fills this with a new directory for each test. It holds the profile state file and the
     * request files that provision writes.
     */
    @TempDir
    Path dir;
    /**
     * The parsed definition. Tests change it in place through set or by adding to its schemas, so
     * it must be reread for every test.
     */
    Map<String, Object> app;

    @BeforeEach
    void start() throws Exception {
        // The property is set before IBMiSystem.reset and before any job runs, so the state file
        // for this test lives under this test's own directory.
        System.setProperty("ibmi.state", dir.resolve("profiles.json").toString());
        IBMiSystem.reset();
        // Rereading the file undoes any change an earlier test made to the map, such as a wrong
        // password or an added schema attribute.
        app = Runner.readJson("stubs/apps/ibmi.json");
    }

    /**
     * Keys each returned object by its USRPRF value. LinkedHashMap keeps the order the lines came
     * in, which the tests assert on. A repeated USRPRF would keep its first position but hold the
     * later object.
     */
    Map<String, Map<String, Object>> iterate(String type) throws Exception {
        Map<String, Map<String, Object>> out = new LinkedHashMap<>();
        for (String line : Runner.run(app, "iterate", type)) {
            Map<String, Object> o = json(line);
            out.put((String) o.get("USRPRF"), o);
        }
        return out;
    }

    Map<String, Object> get(String type, String id) throws Exception {
        // Only the first output line is read, so this helper suits jobs that return one object.
        return json(Runner.run(app, "get", type, id).get(0));
    }

    /** Runs a plan of the given requests (JSON) through the runner. */
    List<String> provision(String requests) throws Exception {
        // Jobs.requestsFile writes the request text to a file under dir, and that file is passed
        // as the job's argument.
        return Runner.run(app, "provision", Jobs.requestsFile(dir, requests));
    }

    @Test
    void testsTheConnectionAndRefusesAWrongPassword() throws Exception {
        assertEquals(List.of("test: ok"), Runner.run(app, "test"));
        set(app, "password", "wrong");
        ConnectorException e = assertThrows(ConnectorException.class, () -> Runner.run(app, "test"));
        // The thrown error must carry the system's own message text, checked here through
        // message(e).
        assertTrue(message(e).contains("CPF22E2 Password not correct for user profile QSECOFR"), message(e));
    }

    @Test
    void aggregatesUserProfilesWithoutGroups() throws Exception {
        Map<String, Map<String, Object>> accounts = iterate("account");
        // Group profiles such as PAYROLL and SALES don't show up among the accounts. The order is
        // the order the runner returned them.
        assertEquals(List.of("QSECOFR", "JSMITH", "MJONES", "TBROWN", "KWHITE"), new ArrayList<>(accounts.keySet()));
        assertEquals("PAYROLL", accounts.get("JSMITH").get("GRPPRF"));
        assertEquals(List.of("SALES"), accounts.get("JSMITH").get("SUPGRPPRF"));
        assertEquals(List.of("*ALLOBJ", "*SECADM"), accounts.get("QSECOFR").get("SPCAUT"));
        // A disabled profile carries "*disabled*" set to true. An enabled one, like JSMITH below,
        // has no such key at all rather than a false value.
        assertEquals(true, accounts.get("TBROWN").get("*disabled*"));
        assertNull(accounts.get("JSMITH").get("*disabled*"));
    }

    @Test
    void aggregatesGroupProfiles() throws Exception {
        Map<String, Map<String, Object>> groups = iterate("group");
        assertEquals(List.of("PAYROLL", "SALES", "AUDIT"), new ArrayList<>(groups.keySet()));
        assertEquals("Sales group", groups.get("SALES").get("TEXT"));
        assertEquals("201", groups.get("SALES").get("GID"));
    }

    @Test
    void getsOneProfileAndReportsAMissingOne() throws Exception {
        // The lower-case id still finds JSMITH, so get accepts either case here.
        Map<String, Object> jsmith = get("account", "jsmith");
        assertEquals("John Smith", jsmith.get("TEXT"));
        assertEquals("*ENABLED", jsmith.get("STATUS"));
        assertEquals("QSECOFR", jsmith.get("CTRBYUSER"));
        // A missing profile must give ObjectNotFoundException, not a general ConnectorException.
        assertThrows(ObjectNotFoundException.class, () -> Runner.run(app, "get", "account", "NOBODY"));
    }

    @Test
    void aggregatesTheMembersOfOneGroupOnly() throws Exception {
        set(app, "groupInfo", "SALES");
        // With groupInfo set to SALES, only the members of SALES come back. JSMITH counts as a
        // member through SUPGRPPRF alone, since its GRPPRF is PAYROLL.
        assertEquals(List.of("JSMITH", "MJONES"), new ArrayList<>(iterate("account").keySet()));
    }

    @Test
    void authenticatesAndRefusesAWrongPassword() throws Exception {
        assertEquals("JSMITH", json(Runner.run(app, "authenticate", "JSMITH", "Smith-1").get(0)).get("USRPRF"));
        assertThrows(AuthenticationFailedException.class, () -> Runner.run(app, "authenticate", "JSMITH", "wrong"));
    }

    @Test
    void createsAGroupAndAnAccountInIt() throws Exception {
        // The group comes first in the plan, so the account's SUPGRPPRF can name it. The group is
        // created as "finance" and later read back as FINANCE.
        provision("{\"objectType\": \"group\", \"op\": \"Create\", \"nativeIdentity\": \"finance\", \"attributes\": ["
                + "{\"name\": \"TEXT\", \"value\": \"Finance group\"}, {\"name\": \"GID\", \"value\": \"*GEN\"}]},"
                + "{\"objectType\": \"account\", \"op\": \"Create\", \"nativeIdentity\": \"DLEE\", \"attributes\": ["
                + "{\"name\": \"PASSWORD\", \"value\": \"Dlee-pass1\"}, {\"name\": \"SUPGRPPRF\", \"value\": [\"FINANCE\"]}]}");
        assertTrue(iterate("group").containsKey("FINANCE"));
        assertEquals(List.of("FINANCE"), get("account", "DLEE").get("SUPGRPPRF"));
        assertEquals("DLEE", json(Runner.run(app, "authenticate", "DLEE", "Dlee-pass1").get(0)).get("USRPRF"));
    }

    @Test
    void addsAndRemovesSupplementalGroupsKeepingTheOthers() throws Exception {
        provision("{\"objectType\": \"account\", \"op\": \"Modify\", \"nativeIdentity\": \"JSMITH\", \"attributes\": ["
                + "{\"name\": \"SUPGRPPRF\", \"op\": \"Add\", \"value\": [\"AUDIT\", \"PAYROLL\"]}]}");
        // Add appends the new groups after the SALES group already held, in the order they were
        // given.
        assertEquals(List.of("SALES", "AUDIT", "PAYROLL"), get("account", "JSMITH").get("SUPGRPPRF"));
        provision("{\"objectType\": \"account\", \"op\": \"Modify\", \"nativeIdentity\": \"JSMITH\", \"attributes\": ["
                + "{\"name\": \"SUPGRPPRF\", \"op\": \"Remove\", \"value\": [\"SALES\"]},"
                + "{\"name\": \"TEXT\", \"value\": \"John Smith, payroll\"}]}");
        Map<String, Object> jsmith = get("account", "JSMITH");
        assertEquals(List.of("AUDIT", "PAYROLL"), jsmith.get("SUPGRPPRF"));
        // The TEXT value comes back in upper case, unlike the mixed-case value that was sent.
        assertEquals("JOHN SMITH, PAYROLL", jsmith.get("TEXT"));
    }

    @Test
    void removingAGroupKeepsOneWhoseNameIsPartOfIt() throws Exception {
        provision("{\"objectType\": \"group\", \"op\": \"Create\", \"nativeIdentity\": \"AUD\", \"attributes\": ["
                + "{\"name\": \"GID\", \"value\": \"*GEN\"}]},"
                + "{\"objectType\": \"account\", \"op\": \"Modify\", \"nativeIdentity\": \"JSMITH\", \"attributes\": ["
                + "{\"name\": \"SUPGRPPRF\", \"op\": \"Add\", \"value\": [\"AUD\", \"AUDIT\"]}]},"
                + "{\"objectType\": \"account\", \"op\": \"Modify\", \"nativeIdentity\": \"JSMITH\", \"attributes\": ["
                + "{\"name\": \"SUPGRPPRF\", \"op\": \"Remove\", \"value\": [\"AUDIT\"]}]}");
        // AUD is a prefix of AUDIT. Removing AUDIT must leave AUD in place, so the result is SALES
        // then AUD.
        assertEquals(List.of("SALES", "AUD"), get("account", "JSMITH").get("SUPGRPPRF"));
    }

    @Test
    @SuppressWarnings("unchecked")
    void addingToAGroupsMultiValuedAttributeKeepsItsValues() throws Exception {
        // The change is made only in memory and is undone by start for the next test.
        List<Map<String, Object>> schemas = (List<Map<String, Object>>) app.get("schemas");
        ((List<Object>) schemas.get(1).get("attributes")).add(Map.of("name", "SPCAUT", "multi", true));
        provision("{\"objectType\": \"group\", \"op\": \"Modify\", \"nativeIdentity\": \"SALES\", \"attributes\": ["
                + "{\"name\": \"SPCAUT\", \"value\": [\"*JOBCTL\"]}]},"
                + "{\"objectType\": \"group\", \"op\": \"Modify\", \"nativeIdentity\": \"SALES\", \"attributes\": ["
                + "{\"name\": \"SPCAUT\", \"op\": \"Add\", \"value\": [\"*SPLCTL\"]}]}");
        // The first Modify has no op and sets *JOBCTL. The second Modify's Add keeps it and
        // appends *SPLCTL.
        assertEquals(List.of("*JOBCTL", "*SPLCTL"), get("group", "SALES").get("SPCAUT"));
    }

    @Test
    void disablesEnablesAndSetsAPassword() throws Exception {
        // One plan with three requests. TBROWN was disabled in the seed, so it is enabled before
        // its password is changed.
        provision("{\"objectType\": \"account\", \"op\": \"Disable\", \"nativeIdentity\": \"JSMITH\"},"
                + "{\"objectType\": \"account\", \"op\": \"Enable\", \"nativeIdentity\": \"TBROWN\"},"
                + "{\"objectType\": \"account\", \"op\": \"Modify\", \"nativeIdentity\": \"TBROWN\", \"attributes\": ["
                + "{\"name\": \"password\", \"value\": \"Brown-2\"}]}");
        assertEquals("*DISABLED", get("account", "JSMITH").get("STATUS"));
        // JSMITH's seeded password works in authenticatesAndRefusesAWrongPassword, so this refusal
        // comes from the disabled status alone.
        assertThrows(AuthenticationFailedException.class, () -> Runner.run(app, "authenticate", "JSMITH", "Smith-1"));
        assertEquals("TBROWN", json(Runner.run(app, "authenticate", "TBROWN", "Brown-2").get(0)).get("USRPRF"));
    }

    @Test
    void deletesAProfile() throws Exception {
        provision("{\"objectType\": \"account\", \"op\": \"Delete\", \"nativeIdentity\": \"KWHITE\"}");
        // A deleted profile no longer appears among the iterated accounts.
        assertFalse(iterate("account").containsKey("KWHITE"));
    }

    @Test
    void refusedCommandsReportTheSystemMessagesWithThePasswordMasked() throws Exception {
        String e = failure(provision(
                "{\"objectType\": \"account\", \"op\": \"Create\", \"nativeIdentity\": \"JSMITH\"}").get(0));
        // Creating a profile that already exists fails with the system's message.
        assertTrue(e.contains("User profile JSMITH already exists"), e);
        // a group that does not exist leaves the profile as it was
        e = failure(provision(
                "{\"objectType\": \"account\", \"op\": \"Modify\", \"nativeIdentity\": \"MJONES\", \"attributes\": ["
                + "{\"name\": \"GRPPRF\", \"value\": \"NOSUCH\"}, {\"name\": \"TEXT\", \"value\": \"x\"}]}").get(0));
        assertTrue(e.contains("User profile NOSUCH not found"), e);
        // The TEXT change in the same refused request is not applied either, so MJONES keeps its
        // seeded text.
        assertEquals("Mary Jones", get("account", "MJONES").get("TEXT"));
        e = failure(provision(
                "{\"objectType\": \"account\", \"op\": \"Modify\", \"nativeIdentity\": \"NOBODY\", \"attributes\": ["
                + "{\"name\": \"password\", \"value\": \"Secret-9\"}]}").get(0));
        // The password in the reported command is shown as ten asterisks.
        assertTrue(e.contains("PASSWORD(**********)"), e);
        // The password value itself must not appear anywhere in the error text.
        assertFalse(e.contains("Secret-9"), e);
        e = failure(provision(
                "{\"objectType\": \"account\", \"op\": \"Modify\", \"nativeIdentity\": \"NOBODY\", \"attributes\": ["
                + "{\"name\": \"password\", \"value\": \"Sec)ret-9\"}]}").get(0));
        // A ')' inside the password must not end the mask early and expose the rest of the value.
        assertFalse(e.contains("ret-9"), e);
        // a group profile with members is not deleted
        e = failure(provision(
                "{\"objectType\": \"group\", \"op\": \"Delete\", \"nativeIdentity\": \"SALES\"}").get(0));
        // Deleting a group that still has members fails with the system's message.
        assertTrue(e.contains("SALES is a group profile with members"), e);
    }

    @Test
    void aValueThatWouldCloseTheParameterIsRefusedBeforeAnyCommandRuns() throws Exception {
        String e = failure(provision(
                "{\"objectType\": \"account\", \"op\": \"Modify\", \"nativeIdentity\": \"MJONES\", \"attributes\": ["
                + "{\"name\": \"INLMNU\", \"value\": \"MAIN) SPCAUT(*ALLOBJ\"}]}").get(0));
        // The value contains ')' and would close INLMNU and open SPCAUT, so the request is refused
        // with "Invalid parameter value".
        assertTrue(e.contains("Invalid parameter value"), e);
        // The check reads IBMiSystem directly, not through the connector. MJONES's SPCAUT is still
        // empty, which shows no command ran.
        assertEquals(List.of(), IBMiSystem.get().find("MJONES").list("SPCAUT"));
    }
}
