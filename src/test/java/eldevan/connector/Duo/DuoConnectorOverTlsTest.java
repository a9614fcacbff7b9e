package eldevan.connector.Duo;

import static host.Jobs.attributes;
import static host.Jobs.byId;
import static host.Jobs.definition;
import static host.Jobs.parse;
import static host.Jobs.someRequests;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Path;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import eldevan.ConnectorException;
import eldevan.InvalidConfigurationException;
import eldevan.InvalidRequestException;
import eldevan.ObjectNotFoundException;
import host.Jobs;
import host.Runner;
import targets.rest.RestStandIn;
import targets.rest.duo.DuoRoutes;

/**
 * DuoConnector's jobs, run as the host runs them from stubs/apps/duo.json (pages of 2 users and groups, 1
 * administrator, administrators managed) against the Duo Admin API routes of the REST stand-in (stubs/data/duo).
 * Duo's client always speaks HTTPS, so the stand-in serves TLS on a free port and the pom's over-tls run trusts
 * its certificate.
 */
class DuoConnectorOverTlsTest {

    /**
     * Native ids in the seeded data; the aggregation test expects exactly these eight, with OLIVIA
     * and HANK coming back as administrators and the other six as users.
     */
    static final String ALICE = "DUALICE0000000000001", BOB = "DUBOB000000000000002", CAROL = "DUCAROL0000000000003",
            DAVE = "DUDAVE00000000000004", ERIN = "DUERIN00000000000005", FRANK = "DUFRANK0000000000006",
            OLIVIA = "DEOLIVIA000000000001", HANK = "DEHANK00000000000002";
    /**
     * The four group ids that the group aggregation must return.
     */
    static final String SALES = "DGSALES0000000000001", ENG = "DGENGINEERING0000002", SUPPORT = "DGSUPPORT00000000003",
            CONTRACTORS = "DGCONTRACTORS0000004";

    RestStandIn server;
    /**
     * The app definition that every job runs from; tests change its attributes between runs within
     * a test, and setUp builds it again for each test.
     */
    Map<String, Object> app;

    @TempDir
    Path tmp;

    @BeforeEach
    void setUp() throws Exception {
        // Port 0 asks for any free port, which server.port() reads back on the next line.
        server = RestStandIn.startHttps(0, new DuoRoutes());
        app = definition("stubs/apps/duo.json", "host", "127.0.0.1:" + server.port());
    }

    @AfterEach
    void tearDown() {
        // Stops the server so the next test can start its own.
        server.stop();
    }

    /**
     * The get job returns result lines, and the account is the first one, parsed into a map; an
     * unknown id throws from Runner.run instead.
     */
    Map<String, Object> account(String id) throws Exception {
        return parse(Runner.run(app, "get", "account", id).get(0));
    }

    Map<String, Object> stored(String table, String id) {
        return server.store().get("duo/" + table, id);
    }

    /** Runs the given requests of stubs/plans/duo.json (by index) as one plan; their result lines. */
    List<String> planned(int... indexes) throws Exception {
        // For example, planned(1, 2) runs the second and third requests of the plan file, in that
        // order, as one plan.
        return provision(someRequests("stubs/plans/duo.json", indexes));
    }

    /** The result line of each request (after the plan's own). */
    List<String> provision(String plan) throws Exception {
        List<String> out = Jobs.provision(app, tmp, plan);
        return out.subList(1, out.size());
    }

    List<String> request(String request) throws Exception {
        // Wraps a single request object into a plan whose requests array holds only that request.
        return provision("{\"requests\": [" + request + "]}");
    }

    static void assertStatus(String status, String line) {
        // A substring check on the raw JSON line, which also serves as the failure message.
        assertTrue(line.contains("\"status\":\"" + status + "\""), line);
    }

    @Test
    void checksTheConnectionWithASignedRequest() throws Exception {
        assertEquals(List.of("test: ok"), Runner.run(app, "test"));
        // Swaps in a different secret, so the signature on the next request no longer matches and
        // the job throws.
        attributes(app).put("password", "duo-standin-admin-secret-0123456789abcdee");
        ConnectorException e = assertThrows(ConnectorException.class, () -> Runner.run(app, "test"));
        assertTrue(e.getMessage().contains("40103"), e.getMessage());
    }

    @Test
    void aggregatesUsersAndThenAdministratorsOverSeveralPages() throws Exception {
        // byId keys each parsed line by its user_id, so users and administrators come back in one
        // map.
        Map<String, Map<String, Object>> accounts = byId(Runner.run(app, "iterate", "account"), "user_id");
        assertEquals(Set.of(ALICE, BOB, CAROL, DAVE, ERIN, FRANK, OLIVIA, HANK), accounts.keySet());
        Map<String, Object> alice = accounts.get(ALICE);
        assertEquals(List.of(SALES, SUPPORT), alice.get("groups"));
        // With one phone the value is a plain string; bob, who has two, gets a list
        // (readsAUserOrElseAnAdministrator).
        assertEquals("+15555550101", alice.get("phones"));
        assertEquals("User", alice.get("user_type"));
        // CAROL and FRANK map to the disabled flag, and ERIN to the locked flag.
        assertEquals(true, accounts.get(CAROL).get("*disabled*"));
        assertEquals(true, accounts.get(FRANK).get("*disabled*"));
        assertEquals(true, accounts.get(ERIN).get("*locked*"));
        Map<String, Object> olivia = accounts.get(OLIVIA);
        assertEquals("Administrator", olivia.get("user_type"));
        assertEquals("Olivia Owens", olivia.get("username"));
        assertEquals("+15555550201", olivia.get("phones"));
        // administrators are left out unless managed
        attributes(app).put("manageAdministratorUser", false);
        // Six, which is the eight accounts without OLIVIA and HANK.
        assertEquals(6, Runner.run(app, "iterate", "account").size());
    }

    @Test
    void aggregatesGroupsOverSeveralPages() throws Exception {
        Map<String, Map<String, Object>> groups = byId(Runner.run(app, "iterate", "group"), "group_id");
        assertEquals(Set.of(SALES, ENG, SUPPORT, CONTRACTORS), groups.keySet());
        assertEquals("Engineering", groups.get(ENG).get("name"));
    }

    @Test
    void readsAUserOrElseAnAdministrator() throws Exception {
        // BOB is found among the users; HANK is not a user, so the read falls back to the
        // administrators.
        Map<String, Object> bob = account(BOB);
        assertEquals(List.of("+15555550102", "+15555550199"), bob.get("phones"));
        // A single group also comes back as a plain string instead of a one-element list.
        assertEquals(ENG, bob.get("groups"));
        Map<String, Object> hank = account(HANK);
        assertEquals("Help Desk", hank.get("role"));
        assertEquals("Administrator", hank.get("user_type"));
        assertThrows(ObjectNotFoundException.class, () -> account("DUNOBODY000000000000"));
        // Reading a single group is refused outright, which differs from the not-found case above.
        assertThrows(InvalidRequestException.class, () -> Runner.run(app, "get", "group", SALES));
    }

    @Test
    @SuppressWarnings("unchecked")
    void createsAUserWithGroupPhoneAndEnrollment() throws Exception {
        // Request 0 of the plan creates henry with a group, a phone and an enrollment.
        List<String> out = planned(0);
        assertStatus("Committed", out.get(0));
        Map<String, Object> henry = (Map<String, Object>) parse(out.get(0)).get("object");
        Map<String, Object> stored = stored("users", (String) henry.get("user_id"));
        assertEquals("henry", stored.get("username"));
        assertEquals("Henry Hill", stored.get("realname"));
        assertEquals(List.of(SALES), stored.get("groups"));
        // The user record holds phone ids, so the number and platform have to be read from the
        // phones table.
        String phone = (String) ((List<Object>) stored.get("phones")).get(0);
        assertEquals("+15555550123", stored("phones", phone).get("number"));
        assertEquals("Generic Smartphone", stored("phones", phone).get("platform"));
        // This takes the first enrollment record and expects it to be henry's.
        assertEquals("henry@duo.example.com", server.store().list("duo/enrollments").get(0).get("email"));
    }

    @Test
    void modifiesAttributesGroupsAndPhones() throws Exception {
        // Request 1 modifies alice and request 2 modifies bob.
        List<String> out = planned(1, 2);
        // the number alice adds is a phone already there: it is shared
        assertTrue(out.get(0).contains("Shared phone : This phone +15555550150"), out.get(0));
        Map<String, Object> alice = stored("users", ALICE);
        assertEquals("Alice Archer-Smith", alice.get("realname"));
        assertEquals(List.of(SALES, ENG), alice.get("groups"));
        // The second id is the phone that already existed, now shared with alice and not copied.
        assertEquals(List.of("DPALICE0000000000001", "DPSHARED000000000004"), alice.get("phones"));
        // Set replaces bob's groups; the number removed is detached
        Map<String, Object> bob = stored("users", BOB);
        assertEquals(List.of(SALES), bob.get("groups"));
        assertEquals(List.of("DPBOB000000000000002"), bob.get("phones"));
    }

    @Test
    void disablesEnablesAndUnlocks() throws Exception {
        // Requests 3, 4 and 5 disable DAVE, enable CAROL and unlock ERIN; every line must be
        // Committed.
        for (String line : planned(3, 4, 5))
            assertStatus("Committed", line);
        assertEquals("disabled", stored("users", DAVE).get("status"));
        // The store status and the flag that get reports have to agree.
        assertEquals(true, account(DAVE).get("*disabled*"));
        assertEquals("active", stored("users", CAROL).get("status"));
        assertEquals("active", stored("users", ERIN).get("status"));
    }

    @Test
    @SuppressWarnings("unchecked")
    void createsAnAdministratorAndSetsAPassword() throws Exception {
        // Request 6 creates an administrator and request 7 sets HANK's password.
        List<String> out = planned(6, 7);
        assertStatus("Committed", out.get(0));
        String id = (String) ((Map<String, Object>) parse(out.get(0)).get("object")).get("user_id");
        // the request takes the new administrator's id
        assertTrue(out.get(0).startsWith(id + ": "), out.get(0));
        Map<String, Object> ivy = stored("admins", id);
        assertEquals("User Manager", ivy.get("role"));
        assertEquals("+15555550209", ivy.get("phone"));
        assertEquals("Ivy-Admin-pass-1", ivy.get("password"));
        assertStatus("Committed", out.get(1));
        assertEquals("Hank-New-pass-3", stored("admins", HANK).get("password"));
    }

    @Test
    void deletesAnAccount() throws Exception {
        // Request 8 deletes FRANK.
        assertStatus("Committed", planned(8).get(0));
        assertNull(stored("users", FRANK));
        // an account already gone counts as deleted
        assertStatus("Committed", planned(8).get(0));
    }

    @Test
    void refusesWhatDuoDoesNotDo() throws Exception {
        // a password only for administrators, and only when they are managed
        assertTrue(request("{\"op\": \"Modify\", \"nativeIdentity\": \"" + BOB + "\", \"attributes\": ["
                + "{\"name\": \"password\", \"value\": \"Bob-pass-1\"}]}").get(0).contains("Operation not supported for User"));
        // no change to a user pending deletion
        String out = request("{\"op\": \"Modify\", \"nativeIdentity\": \"" + FRANK + "\", \"attributes\": ["
                + "{\"name\": \"notes\", \"value\": \"back\"}]}").get(0);
        // FRANK's record must keep its old notes value, which the next line checks.
        assertStatus("Failed", out);
        assertEquals("left", stored("users", FRANK).get("notes"));
        // an administrator can't be set to bypass
        assertStatus("Failed", request("{\"op\": \"Modify\", \"nativeIdentity\": \"" + HANK + "\", \"attributes\": ["
                + "{\"name\": \"status\", \"value\": \"bypass\"}]}").get(0));
        // Administrators store their status capitalized, unlike the users' "disabled" and
        // "active".
        assertEquals("Active", stored("admins", HANK).get("status"));
        // a phone type needs its platform
        assertTrue(request("{\"op\": \"Modify\", \"nativeIdentity\": \"" + DAVE + "\", \"attributes\": ["
                + "{\"name\": \"phones\", \"op\": \"Add\", \"value\": [\"+15555550177\"]},"
                + "{\"name\": \"phone_type\", \"value\": \"mobile\"}]}").get(0)
                .contains("Both attributes 'phone_type' and 'phone_platform' are required."));
        // administrators are created only when they are managed
        attributes(app).put("manageAdministratorUser", false);
        // This create would make an administrator while manageAdministratorUser is false.
        assertTrue(request("{\"op\": \"Create\", \"attributes\": [{\"name\": \"user_type\", \"value\": \"Administrator\"},"
                + "{\"name\": \"name\", \"value\": \"Jo\"}, {\"name\": \"email\", \"value\": \"jo@duo.example.com\"}]}").get(0)
                .contains("Operation not supported"));
        // Still only OLIVIA and HANK, so the refused create stored nothing.
        assertEquals(2, server.store().list("duo/admins").size());
    }

    @Test
    void pageSizesBelowOneAreRefused() {
        // A page size of "0" is refused when the iteration starts, and the message names the
        // setting.
        attributes(app).put("groupPageSize", "0");
        InvalidConfigurationException e = assertThrows(InvalidConfigurationException.class,
                () -> Runner.run(app, "iterate", "group"));
        assertTrue(e.getMessage().contains("groupPageSize"), e.getMessage());
    }
}
