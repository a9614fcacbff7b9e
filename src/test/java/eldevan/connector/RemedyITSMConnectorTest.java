/*
 * Runs the Remedy connector's test, iterate, get, authenticate and provision jobs through the host
 * Runner, using two app definitions: one for the User and Group forms and one for CTM:People and
 * support groups. setUp starts a REST server with the Remedy routes on a free port and writes that
 * port into both definitions. tearDown stops the server, so every test begins from the seeded data
 * and no test sees another's changes. Tests that change data check it with a second iterate, get
 * or authenticate job, and inline provision requests are written to a file under the JUnit
 * temporary directory first.
 */
package eldevan.connector;

import static host.Jobs.attributes;
import static host.Jobs.failure;
import static host.Jobs.line;
import static host.Jobs.requestsFile;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Path;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import eldevan.ConnectorException;
import eldevan.ExpiredPasswordException;
import eldevan.ObjectNotFoundException;
import host.Runner;
import targets.rest.RestStandIn;
import targets.rest.remedy.RemedyRoutes;

/**
 * RemedyITSMConnector's jobs, run as the host runs them from stubs/apps/remedy.json (User and Group
 * forms) and stubs/apps/remedy-itsm.json (CTM:People and support groups) against the Remedy stand-in
 * (seeded from stubs/data/remedy) on a free port.
 */
class RemedyITSMConnectorTest {

    /**
     * Started in setUp and stopped in tearDown, so provisioning in one test can't leak into the
     * next.
     */
    RestStandIn server;
    /**
     * Definition for the User and Group forms; tests change its attributes map in place, which
     * lasts only for that test because setUp reads the JSON file again.
     */
    Map<String, Object> remedy;
    /**
     * Definition for CTM:People and support groups, reloaded before each test in the same way.
     */
    Map<String, Object> itsm;

    /**
     * A fresh directory for each test, where provision writes its requests file, so tests never
     * share request files.
     */
    @TempDir
    Path tmp;

    @BeforeEach
    void setUp() throws Exception {
        // Port 0 lets the operating system pick a free port; the port actually bound is read back
        // with port() below.
        server = RestStandIn.start(0, new RemedyRoutes());
        remedy = Runner.readJson("stubs/apps/remedy.json");
        itsm = Runner.readJson("stubs/apps/remedy-itsm.json");
        // Both definitions must name this run's port, otherwise their jobs would go to whatever
        // port the JSON files hold.
        for (Map<String, Object> app : List.of(remedy, itsm))
            attributes(app).put("port", String.valueOf(server.port()));
    }

    @AfterEach
    void tearDown() {
        server.stop();
    }

    /**
     * Writes the given request objects to a file under tmp and runs the provision job on that
     * file; tests read one result line per request by index, in the order the requests were given.
     */
    List<String> provision(Map<String, Object> app, String requests) throws Exception {
        return Runner.run(app, "provision", requestsFile(tmp, requests));
    }

    /**
     * Covers one good connection check and two kinds of refusal on the same definition, each made
     * by editing an attribute before the next run.
     */
    @Test
    void checksTheConnection() throws Exception {
        // A good connection check gives exactly one output line.
        assertEquals(List.of("test: ok"), Runner.run(remedy, "test"));
        attributes(remedy).put("password", "wrong");
        // A wrong password makes the job throw, and the message carries the server's code in
        // parentheses.
        assertTrue(assertThrows(ConnectorException.class, () -> Runner.run(remedy, "test")).getMessage().contains("(623)"));
        // an unknown user is let in as a guest (warning 59), which the connector refuses
        attributes(remedy).put("admin", "nobody");
        assertTrue(assertThrows(ConnectorException.class, () -> Runner.run(remedy, "test")).getMessage().contains("No such user exists"));
    }

    @Test
    void aggregatesAccountsPageByPage() throws Exception {
        // User form, pages of two by offset: group ids in field 104 become the groups' entry ids
        List<String> users = Runner.run(remedy, "iterate", "account");
        // Five users in pages of two takes three page reads, so a lost or repeated offset step
        // would change this count.
        assertEquals(5, users.size());
        // Multi-valued field 104 comes out as a JSON array of the groups' entry ids, not of group
        // names.
        assertTrue(line(users, "\"allen\"").contains("\"104\":[\"000000000000002\",\"000000000000003\"]"));
        // A disabled user is marked by the *disabled* key set to true.
        assertTrue(line(users, "\"carla\"").contains("\"*disabled*\":true"));
        assertTrue(line(users, "\"dora\"").contains("\"124\":\"Yes\""));
        assertTrue(line(users, "\"bob\"").contains("\"109\":\"Floating\""));
        // CTM:People, pages of two by entry-id range: every id, also those at a range's upper bound
        List<String> people = Runner.run(itsm, "iterate", "account");
        // Four people in pages of two; a person whose id lies on a range bound would be dropped or
        // counted twice if the bound were handled wrongly, so the exact count is the check.
        assertEquals(4, people.size());
        assertTrue(line(people, "\"hannah\"").contains("\"Groups\":[\"SGP000000000001\",\"SGP000000000002\"]"));
        assertTrue(line(people, "\"ivan\"").contains("\"1000000022\":\"Contractor\""));
        // Status Obsolete comes with the disabled flag on the same line.
        assertTrue(line(people, "\"judy\"").contains("\"*disabled*\":true") && line(people, "\"judy\"").contains("\"7\":\"Obsolete\""));
        assertTrue(line(people, "\"kim\"").contains("\"7\":\"Proposed\""));
        // For an enabled person the flag is left out, not written as false.
        assertFalse(line(people, "\"hannah\"").contains("*disabled*"));
    }

    @Test
    void anEmptyIdRangeDoesNotEndTheAggregation() throws Exception {
        // With one record per page, deleting the second person leaves an id range with no entries;
        // the iteration must go past it, giving people one, three and four.
        attributes(itsm).put("pageSize", "1");
        provision(itsm, "{\"op\": \"Delete\", \"nativeIdentity\": \"PPL000000000002\"}");
        List<String> people = Runner.run(itsm, "iterate", "account");
        assertEquals(3, people.size());
        // Reaching the fourth entry id shows the empty range did not stop the paging early.
        assertTrue(line(people, "\"kim\"").contains("PPL000000000004"));
    }

    @Test
    void aggregatesGroups() throws Exception {
        List<String> groups = Runner.run(remedy, "iterate", "group");
        // Four groups come from the Group form; the support-group count below comes from the other
        // definition.
        assertEquals(4, groups.size());
        assertTrue(line(groups, "Problem Viewer").contains("\"107\":\"View\""));
        assertTrue(line(groups, "Asset Admin").contains("\"120\":\"Dynamic\""));
        List<String> support = Runner.run(itsm, "iterate", "group");
        assertEquals(3, support.size());
        assertTrue(line(support, "Network Ops").contains("\"1000000902\":\"Yes\""));
        assertTrue(line(support, "Vendor Desk").contains("\"1000003745\":\"Yes\""));
    }

    @Test
    void readsOneAccountByLoginNameOrEntryId() throws Exception {
        // The read by login name is compared whole with the read by entry id, so both lookups must
        // give the same text.
        String allen = Runner.run(remedy, "get", "account", "allen").get(0);
        assertTrue(allen.contains("\"1\":\"000000000000002\""));
        assertEquals(allen, Runner.run(remedy, "get", "account", "000000000000002").get(0));
        assertTrue(Runner.run(itsm, "get", "account", "hannah").get(0).contains("\"Groups\":[\"SGP000000000001\",\"SGP000000000002\"]"));
        assertTrue(Runner.run(remedy, "get", "group", "000000000000003").get(0).contains("\"105\":\"Problem Viewer\""));
        // An unknown login name throws ObjectNotFoundException instead of returning an empty
        // result.
        assertThrows(ObjectNotFoundException.class, () -> Runner.run(remedy, "get", "account", "nobody"));
        // a quote in the name stays inside the qualification's text
        assertThrows(ObjectNotFoundException.class, () -> Runner.run(remedy, "get", "account", "nobody\" OR '101' = \"bob"));
    }

    @Test
    void filtersWithTheConfiguredQualifiers() throws Exception {
        // The qualifier is given as a job option; two users match it.
        List<String> fixed = Runner.run(remedy, "iterate", "account", "--customAccountQualifier='109' = 1");
        assertEquals(2, fixed.size());
        // line gives back empty text when no output line holds the marker, so a length above zero
        // means that user is in the output.
        assertTrue(line(fixed, "\"allen\"").length() > 0 && line(fixed, "\"Demo\"").length() > 0);
        // the group qualifier is read under its own name; the account qualifier doesn't touch groups
        List<String> vendors = Runner.run(itsm, "iterate", "group", "--useGrpIDBasedQualifier=false",
                "--customGroupQualifier='1000003745' = 0", "--customAccountQualifier='4' = \"kim\"");
        // Group-id qualifying is turned off so the custom group qualifier applies, and only one
        // support group matches; the account qualifier given in the same run leaves the group
        // result alone.
        assertEquals(1, vendors.size());
        assertTrue(vendors.get(0).contains("Vendor Desk"));
        List<String> staff = Runner.run(itsm, "iterate", "account", "--useAccIDBasedQualifier=false",
                "--customAccountQualifier='1000000025' = 0 OR '7' = 0");
        // Two people match the OR qualifier once id-based qualifying is off.
        assertEquals(2, staff.size());
    }

    @Test
    void provisionsTheRemedyPlanAndASecondReadShowsTheChanges() throws Exception {
        // Runs a stored plan file instead of inline requests; it yields nine result lines.
        List<String> out = Runner.run(remedy, "provision", "stubs/plans/remedy.json");
        assertEquals(9, out.size());
        // Passing out as the message prints every result when any request did not commit.
        assertTrue(out.stream().allMatch(l -> l.contains("\"status\":\"Committed\"")), out.toString());

        List<String> users = Runner.run(remedy, "iterate", "account");
        assertEquals(5, users.size());
        // The count stays at five because one user is created and one deleted; the deleted user's
        // line is now empty.
        assertEquals("", line(users, "\"dora\""));
        assertTrue(line(users, "\"erin\"").contains("\"104\":[\"000000000000002\"]"));
        String allen = line(users, "\"allen\"");
        // The plan changes the full name and adds group 000000000000004 beside 000000000000002.
        assertTrue(allen.contains("Allen A. Allbrook") && allen.contains("\"104\":[\"000000000000002\",\"000000000000004\"]"));
        assertTrue(allen.contains("\"*disabled*\":true"));
        assertTrue(line(users, "\"bob\"").contains("\"104\":[\"000000000000002\",\"000000000000004\"]"));
        assertFalse(line(users, "\"carla\"").contains("*disabled*"));
        // passwords: created, set, and reset by enable
        assertTrue(Runner.run(remedy, "authenticate", "erin", "Erin-pass-1").get(0).contains("\"erin\""));
        assertTrue(Runner.run(remedy, "authenticate", "bob", "Bob-pass-2").get(0).contains("\"bob\""));
        assertTrue(Runner.run(remedy, "authenticate", "carla", "Carla-pass-2").get(0).contains("\"carla\""));

        // The deleted Problem Viewer group is gone while the count stays at four, and fields 106
        // and 8 of two other groups show their new values.
        List<String> groups = Runner.run(remedy, "iterate", "group");
        assertEquals(4, groups.size());
        assertEquals("", line(groups, "Problem Viewer"));
        assertTrue(line(groups, "Change Approver").contains("\"106\":\"1000004\""));
        assertTrue(line(groups, "Asset Admin").contains("\"8\":\"Asset management\""));
    }

    @Test
    void provisionsTheItsmPlanAndASecondReadShowsTheChanges() throws Exception {
        List<String> out = Runner.run(itsm, "provision", "stubs/plans/remedy-itsm.json");
        // Ten requests in this plan, each of which must commit.
        assertEquals(10, out.size());
        assertTrue(out.stream().allMatch(l -> l.contains("\"status\":\"Committed\"")), out.toString());

        List<String> people = Runner.run(itsm, "iterate", "account");
        assertEquals(4, people.size());
        // One person deleted and one created keep the count at four.
        assertEquals("", line(people, "\"kim\""));
        String lena = line(people, "\"lena\"");
        assertTrue(lena.contains("\"Groups\":[\"SGP000000000001\"]") && lena.contains("\"1000000025\":\"Yes\""));
        // Set adds the new group and removes the one left out
        String hannah = line(people, "\"hannah\"");
        assertTrue(hannah.contains("\"Groups\":[\"SGP000000000001\",\"SGP000000000003\"]"));
        assertTrue(hannah.contains("hannah.hill@example.com") && hannah.contains("\"*disabled*\":true"));
        assertTrue(line(people, "\"ivan\"").contains("\"Groups\":[\"SGP000000000001\"]"));
        assertTrue(line(people, "\"judy\"").contains("\"7\":\"Enabled\""));
        assertTrue(Runner.run(itsm, "authenticate", "ivan", "Ivan-pass-2").get(0).contains("\"ivan\""));
        assertTrue(Runner.run(itsm, "authenticate", "lena", "Lena-pass-1").get(0).contains("\"lena\""));

        List<String> groups = Runner.run(itsm, "iterate", "group");
        assertEquals(3, groups.size());
        // Network Ops is deleted and Database Admins is created as SGP000000000004, keeping three
        // groups.
        assertEquals("", line(groups, "Network Ops"));
        assertTrue(line(groups, "Database Admins").contains("\"1\":\"SGP000000000004\""));
        assertTrue(line(groups, "Vendor Desk").contains("Vendor Support"));
    }

    @Test
    void authenticationRules() throws Exception {
        // A wrong password for an existing, enabled user fails with a ConnectorException.
        assertThrows(ConnectorException.class, () -> Runner.run(remedy, "authenticate", "allen", "wrong"));
        // field 124 set: the password must be changed; a disabled account can't sign in
        assertThrows(ExpiredPasswordException.class, () -> Runner.run(remedy, "authenticate", "dora", "Dora-pass-1"));
        // Both definitions must give exactly this message for a disabled account.
        assertEquals("Disabled Account", assertThrows(ConnectorException.class,
                () -> Runner.run(remedy, "authenticate", "carla", "Carla-pass-1")).getMessage());
        assertEquals("Disabled Account", assertThrows(ConnectorException.class,
                () -> Runner.run(itsm, "authenticate", "judy", "Judy-pass-1")).getMessage());
        // An unknown user fails at sign-in with the same text the connection check reports for an
        // unknown admin.
        assertEquals("No such user exists", assertThrows(ConnectorException.class,
                () -> Runner.run(remedy, "authenticate", "nobody", "x")).getMessage());
    }

    @Test
    void passwordRules() throws Exception {
        // a current password is checked by signing on with it; preExpire marks the password for change
        assertTrue(failure(provision(remedy,
                "{\"op\": \"Modify\", \"nativeIdentity\": \"000000000000003\", \"arguments\": {\"currentPassword\": \"wrong\"}, "
                + "\"attributes\": [{\"name\": \"password\", \"value\": \"Bob-pass-2\"}]}").get(0)).contains("Incorrect current password"));
        // The change that failed above left the old password in place.
        assertTrue(Runner.run(remedy, "authenticate", "bob", "Bob-pass-1").get(0).contains("\"bob\""));
        // With the right current password the change goes through, and preExpire makes the new
        // password need changing before sign-in.
        provision(remedy, "{\"op\": \"Modify\", \"nativeIdentity\": \"000000000000003\", "
                + "\"arguments\": {\"currentPassword\": \"Bob-pass-1\", \"preExpire\": true}, "
                + "\"attributes\": [{\"name\": \"password\", \"value\": \"Bob-pass-2\"}]}");
        assertThrows(ExpiredPasswordException.class, () -> Runner.run(remedy, "authenticate", "bob", "Bob-pass-2"));
        // disable and enable need the password to reset
        assertTrue(failure(provision(remedy,
                "{\"op\": \"Disable\", \"nativeIdentity\": \"000000000000002\"}").get(0)).contains("Password to be reset not provided"));
        // an empty one leaves the password as it is, and the status still changes
        provision(remedy, "{\"op\": \"Disable\", \"nativeIdentity\": \"000000000000002\", \"arguments\": {\"ResetPassword\": \"\"}},"
                + "{\"op\": \"Enable\", \"nativeIdentity\": \"000000000000004\", \"arguments\": {\"ResetPassword\": \"\"}}");
        // After the empty ResetPassword requests, entry 000000000000002 is disabled and entry
        // 000000000000004 is enabled.
        List<String> users = Runner.run(remedy, "iterate", "account");
        assertTrue(line(users, "\"allen\"").contains("\"*disabled*\":true"));
        assertFalse(line(users, "\"carla\"").contains("*disabled*"));
    }

    @Test
    void groupListRules() throws Exception {
        // Set with an unknown group fails and puts the old list back; Remove of a group not held changes nothing
        List<String> out = provision(remedy, "{\"op\": \"Modify\", \"nativeIdentity\": \"000000000000002\", \"attributes\": ["
                + "{\"name\": \"104\", \"op\": \"Set\", \"value\": [\"000000000000004\", \"000000000000099\"]}]},"
                + "{\"op\": \"Modify\", \"nativeIdentity\": \"000000000000003\", \"attributes\": ["
                + "{\"name\": \"104\", \"op\": \"Remove\", \"value\": [\"000000000000002\"]}]}");
        // The failed Set result shows the list as it stood before, 002 and 003, not the 004 it
        // asked for.
        assertTrue(out.get(0).contains("\"status\":\"Failed\"") && out.get(0).contains("\"104\":[\"000000000000002\",\"000000000000003\"]"));
        // The second request commits on its own even though the first one in the same file failed.
        assertTrue(out.get(1).contains("\"status\":\"Committed\"") && out.get(1).contains("\"104\":[\"000000000000003\"]"));
        // support groups: Remove of one association keeps the others
        List<String> itsmOut = provision(itsm, "{\"op\": \"Modify\", \"nativeIdentity\": \"PPL000000000001\", \"attributes\": ["
                + "{\"name\": \"Groups\", \"op\": \"Remove\", \"value\": [\"SGP000000000001\"]}]}");
        // The person held SGP000000000001 and SGP000000000002; removing the first leaves only the
        // second.
        assertTrue(itsmOut.get(0).contains("\"Groups\":[\"SGP000000000002\"]"));
    }

    @Test
    void provisioningErrors() throws Exception {
        // the login name is a unique field: nothing is created
        assertTrue(failure(provision(remedy, "{\"op\": \"Create\", \"nativeIdentity\": \"allen\", "
                + "\"attributes\": [{\"name\": \"101\", \"value\": \"allen\"}, {\"name\": \"8\", \"value\": \"Second Allen\"}]}").get(0)).contains("Exception"));
        // Still five users, which shows the duplicate Create left no partial record behind.
        assertEquals(5, Runner.run(remedy, "iterate", "account").size());
        // Deleting an unknown entry id fails with ObjectNotFoundException on the User form and on
        // CTM:People alike.
        assertTrue(failure(provision(remedy, "{\"op\": \"Delete\", \"nativeIdentity\": \"000000000000099\"}").get(0)).contains("ObjectNotFoundException"));
        assertTrue(failure(provision(itsm, "{\"op\": \"Delete\", \"nativeIdentity\": \"PPL000000000099\"}").get(0)).contains("ObjectNotFoundException"));
        // a field the form doesn't have
        assertTrue(failure(provision(remedy, "{\"op\": \"Modify\", \"nativeIdentity\": \"000000000000002\", "
                + "\"attributes\": [{\"name\": \"999\", \"value\": \"x\"}]}").get(0)).contains("(314)"));
    }
}
