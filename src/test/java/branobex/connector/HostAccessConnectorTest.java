/*
 * Runs HostAccessConnector's jobs through host.Runner and the host.Jobs helpers, then checks the
 * account maps those jobs produce and the messages of the failures they raise. Before each test a
 * system property points the host's state at a file in a JUnit temporary directory, and
 * MainframeHost.reset() is called, so each test begins with the same user records. Tests break the
 * password, host, rule names, more prompt or timeout by editing the loaded definition with set,
 * then check the error text that message(e) returns.
 */
package branobex.connector;

import static host.Jobs.attributes;
import static host.Jobs.iterate;
import static host.Jobs.json;
import static host.Jobs.message;
import static host.Jobs.set;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import host.Runner;
import targets.hostaccess.MainframeHost;

/**
 * HostAccessConnector's jobs (test, aggregate and get accounts; it reads nothing else and
 * provisions nothing), run as the host runs them from stubs/apps/hostaccess.json: the definition's
 * rules sign on to TSO and turn RACF LISTUSER screens into accounts, through the Host Access Class
 * Library face (com.ibm.eNetwork.ECL) over the mainframe stand-in (targets.hostaccess, seeded anew
 * from stubs/data/hostaccess for each test).
 */
class HostAccessConnectorTest {

    /**
     * Holds this test's host state file, so no state crosses tests.
     */
    @TempDir
    Path dir;
    Map<String, Object> app;

    @BeforeEach
    void start() throws Exception {
        // Set first, so reset() and every job after it see this test's path.
        System.setProperty("hostaccess.state", dir.resolve("racf.json").toString());
        MainframeHost.reset();
        app = Runner.readJson("stubs/apps/hostaccess.json");
    }

    @Test
    void testsTheConnectionAndIsRefusedAWrongPasswordOrHost() throws Exception {
        assertEquals(List.of("test: ok"), Runner.run(app, "test"));
        set(app, "password", "WRONG");
        ConnectorException e = assertThrows(ConnectorException.class, () -> Runner.run(app, "test"));
        // A wrong password brings the host's logon refusal text into the ConnectorException
        // message.
        assertTrue(message(e).contains("TSO logon refused: IKJ56421I PASSWORD NOT AUTHORIZED FOR USERID IBMUSER"), message(e));
        set(app, "host", "mainframe.example.com");
        e = assertThrows(ConnectorException.class, () -> Runner.run(app, "test"));
        assertTrue(message(e).contains("Comm was not started...: ECL0126 Unable to connect to host mainframe.example.com"), message(e));
    }

    @Test
    void aggregatesTheAccountsOfAListingOverSeveralScreens() throws Exception {
        Map<String, Map<String, Object>> accounts = iterate(app, "account");
        // The keys come back in listing order, and the assertion checks that order.
        assertEquals(List.of("IBMUSER", "ALICE", "BOB", "CAROL"), new ArrayList<>(accounts.keySet()));
        Map<String, Object> alice = accounts.get("ALICE");
        assertEquals("ALICE ARCHER", alice.get("NAME"));
        assertEquals("PAYROLL", alice.get("DEFAULT-GROUP"));
        assertEquals("ADMINS", alice.get("OWNER"));
        assertEquals("SYSHIGH", alice.get("SECURITY-LABEL"));
        // Multi-valued fields come back as lists in the order the screens show them.
        assertEquals(List.of("PAYROLL", "ADMINS"), alice.get("GROUP"));
        assertEquals(List.of("SPECIAL", "OPERATIONS"), accounts.get("IBMUSER").get("ATTRIBUTES"));
        // An account with no attributes gets an empty list, while a missing single field is absent
        // (null).
        assertEquals(List.of(), accounts.get("BOB").get("ATTRIBUTES"));
        assertNull(accounts.get("BOB").get("SECURITY-LABEL"));
        assertEquals(List.of("REVOKED"), accounts.get("CAROL").get("ATTRIBUTES"));
    }

    @Test
    void getsOneAccountAndReportsAMissingOne() throws Exception {
        Map<String, Object> carol = attributes(Runner.run(app, "get", "account", "CAROL").get(0));
        assertEquals("CAROL CRANE", carol.get("NAME"));
        assertEquals(List.of("ADMINS", "PAYROLL"), carol.get("GROUP"));
        ObjectNotFoundException e = assertThrows(ObjectNotFoundException.class, () -> Runner.run(app, "get", "account", "NOBODY"));
        assertEquals("Object named [NOBODY] was not found.", e.getMessage());
    }

    @Test
    @SuppressWarnings("unchecked")
    void readsNoGroups() throws Exception {
        ((List<Object>) app.get("schemas")).add(Map.of("objectType", "group", "identityAttribute", "GROUP", "attributes", List.of()));
        // Only accounts are read: once a group schema is added, iterating groups fails.
        ConnectorException e = assertThrows(ConnectorException.class, () -> Runner.run(app, "iterate", "group"));
        assertTrue(message(e).contains("Unsuported objectType"), message(e));
    }

    @Test
    void failsOnRulesItCannotFindAndPromptsTheScreensDoNotShow() throws Exception {
        set(app, "userTransformRule", "No Such Rule");
        // Any exception type is accepted for the missing transform rule; only the message is
        // checked.
        Exception e = assertThrows(Exception.class, () -> Runner.run(app, "iterate", "account"));
        assertTrue(message(e).contains("Rule: No Such Rule not found."), message(e));
        set(app, "logonRule", "No Logon");
        // The transform rule is still wrong, yet the missing logon rule is the failure reported
        // for a get.
        e = assertThrows(ConnectorException.class, () -> Runner.run(app, "get", "account", "ALICE"));
        assertTrue(message(e).contains("Could Not find rule named 'No Logon'"), message(e));
        // ALICE's listing fills more than one screen: without its more prompt the command never ends
        app = Runner.readJson("stubs/apps/hostaccess.json");
        set(app, "morePrompt", "MORE...");
        set(app, "defaultTimeout", 1000);
        // With a prompt the screens never show, the command waits until the timeout, set to 1000,
        // ends it.
        e = assertThrows(ConnectorException.class, () -> Runner.run(app, "get", "account", "ALICE"));
        assertTrue(message(e).contains("Command Timedout'LISTUSER ALICE[enter]'"), message(e));
    }
}
