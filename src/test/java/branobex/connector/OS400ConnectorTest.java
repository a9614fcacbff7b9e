/*
 * Runs the OS400 connector's read and authenticate jobs through Runner against IBMiSystem. Before
 * each test, start points the system's state file into a fresh temporary directory and resets it.
 * Tests load the definition from stubs/apps/os400.json, change settings with Jobs.set, and read
 * results through Jobs helpers that key objects by identity in aggregation order. One test adds a
 * default schema on the connector object. The last changes a profile directly on IBMiSystem,
 * turning a working password into an expired one.
 */
package branobex.connector;

import static host.Jobs.attributes;
import static host.Jobs.iterate;
import static host.Jobs.json;
import static host.Jobs.message;
import static host.Jobs.set;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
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
import targets.ibmi.IBMiSystem;

/**
 * OS400Connector's jobs (read and authenticate; it provisions nothing), run as the host runs them
 * from stubs/apps/os400.json, against the IBM i stand-in (targets.ibmi.IBMiSystem, seeded anew from
 * stubs/data/ibmi for each test) through the jt400 face in stubs/java/com/ibm/as400/access.
 */
class OS400ConnectorTest {

    @TempDir
    Path dir;
    Map<String, Object> app;

    @BeforeEach
    void start() throws Exception {
        // The property is set before reset, so the reset state and every later run in this test
        // use a file in this test's own directory.
        System.setProperty("ibmi.state", dir.resolve("profiles.json").toString());
        IBMiSystem.reset();
        // The map is read as is, and tests that need other settings change it in place.
        app = Runner.readJson("stubs/apps/os400.json");
    }

    @Test
    void testsTheConnectionAndRefusesAWrongPassword() throws Exception {
        assertEquals(List.of("test: ok"), Runner.run(app, "test"));
        set(app, "password", "wrong");
        ConnectorException e = assertThrows(ConnectorException.class, () -> Runner.run(app, "test"));
        // Passing the message as the failure text shows what came back if the code or wording
        // differs.
        assertTrue(message(e).contains("CPF22E2 Password not correct for user profile QSECOFR"), message(e));
    }

    @Test
    void aggregatesUserProfilesWithoutGroups() throws Exception {
        Map<String, Map<String, Object>> accounts = iterate(app, "account");
        // The expected value is a List, so the order aggregation returned is checked as well as
        // which profiles appear.
        assertEquals(List.of("QSECOFR", "JSMITH", "MJONES", "TBROWN", "KWHITE"), new ArrayList<>(accounts.keySet()));
        Map<String, Object> jsmith = accounts.get("JSMITH");
        assertEquals("PAYROLL", jsmith.get("groupProfileName"));
        // The group profile comes back as a single string, and supplemental groups come back as a
        // list.
        assertEquals(List.of("SALES"), jsmith.get("supplementalGroups"));
        assertEquals("1001", jsmith.get("userID"));
        assertEquals("*DISABLED", accounts.get("TBROWN").get("status"));
    }

    @Test
    void aggregatesGroupProfilesWithTheirMembers() throws Exception {
        Map<String, Map<String, Object>> groups = iterate(app, "group");
        assertEquals(List.of("PAYROLL", "SALES", "AUDIT"), new ArrayList<>(groups.keySet()));
        // JSMITH, whose supplemental group is SALES, is listed, so members include profiles that
        // hold the group only as a supplemental group.
        assertEquals(List.of("JSMITH", "MJONES"), groups.get("SALES").get("members"));
        assertEquals("201", groups.get("SALES").get("groupID"));
    }

    @Test
    void getsOneAccountOrGroupAndReportsAMissingOne() throws Exception {
        assertEquals("John Smith", attributes(Runner.run(app, "get", "account", "JSMITH").get(0)).get("description"));
        // a group is read as a UserGroup, whose getters are partly inherited from User
        Map<String, Object> payroll = attributes(Runner.run(app, "get", "group", "PAYROLL").get(0));
        assertEquals("Payroll group", payroll.get("description"));
        // JSMITH, whose group profile is PAYROLL, is the one member listed.
        assertEquals(List.of("JSMITH"), payroll.get("members"));
        assertThrows(ObjectNotFoundException.class, () -> Runner.run(app, "get", "account", "NOBODY"));
    }

    @Test
    void getsAGroupOfTheDefaultSchemaByTheIdentityItsAggregationGave() throws Exception {
        OS400Connector conn = (OS400Connector) Runner.connector(app);
        // Adds the second default schema to the application before a group is read through the
        // connector object.
        conn.getApplication().addSchema(conn.getDefaultSchemas().get(1));
        // Null filter and options. Only the first group's identity is used, and getObject has to
        // accept it back unchanged.
        String id = conn.iterateObjects("group", null, null).next().getIdentity();
        assertEquals("Payroll group", conn.getObject("group", id, null).getAttribute("Description"));
    }

    @Test
    void aggregatesTheMembersOfOneGroupOnly() throws Exception {
        set(app, "groupInfo", "SALES");
        // groupInfo limits account aggregation to the members of the named group, so SALES yields
        // its two members.
        assertEquals(List.of("JSMITH", "MJONES"), new ArrayList<>(iterate(app, "account").keySet()));
        set(app, "groupInfo", "NOGROUP");
        // NOGROUP yields two profiles rather than none, so it is not handled as a group name that
        // has no members.
        assertEquals(List.of("QSECOFR", "TBROWN"), new ArrayList<>(iterate(app, "account").keySet()));
    }

    @Test
    void authenticatesAndTellsAWrongPasswordFromAnExpiredOne() throws Exception {
        assertEquals("JSMITH", json(Runner.run(app, "authenticate", "JSMITH", "Smith-1").get(0)).get("identity"));
        assertThrows(AuthenticationFailedException.class, () -> Runner.run(app, "authenticate", "JSMITH", "wrong"));
        // The disabled TBROWN also fails with AuthenticationFailedException, not with an expiry.
        assertThrows(AuthenticationFailedException.class, () -> Runner.run(app, "authenticate", "TBROWN", "Brown-1"));
        assertThrows(ObjectNotFoundException.class, () -> Runner.run(app, "authenticate", "NOBODY", "x"));
        // The command is run as QSECOFR, and a reply that starts with CPF would be an error, like
        // the CPF22E2 message above. After expiry, the password that just worked raises
        // ExpiredPasswordException.
        assertFalse(IBMiSystem.get().run("QSECOFR", "CHGUSRPRF USRPRF(JSMITH) PWDEXP(*YES)").get(0).startsWith("CPF"));
        assertThrows(ExpiredPasswordException.class, () -> Runner.run(app, "authenticate", "JSMITH", "Smith-1"));
    }
}
