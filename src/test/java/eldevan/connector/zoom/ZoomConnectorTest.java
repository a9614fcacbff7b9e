/*
 * Runs the Zoom connector through Runner's test, iterate, get and provision jobs, each test
 * against a fresh RestStandIn with ZoomRoutes whose url ends in "/v2/". Provisioning tests either
 * replay chosen requests of stubs/plans/zoom.json by index or send inline requests. The helpers
 * chain as request, then provision, then Jobs.provision: each wraps the requests into a plan,
 * writes it to tmp/plan.json and runs the job. Results are checked both on the runner's lines and
 * on the server's zoom/users and zoom/passwords tables. setUp and tearDown give every test its own
 * server, so stored rows and attribute edits don't leak between tests.
 */
package eldevan.connector.zoom;

import static host.Jobs.attributes;
import static host.Jobs.definition;
import static host.Jobs.failure;
import static host.Jobs.parse;
import static host.Jobs.someRequests;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.Timeout;
import org.junit.jupiter.api.io.TempDir;

import eldevan.ConnectorException;
import eldevan.InvalidConfigurationException;
import eldevan.ObjectNotFoundException;
import host.Jobs;
import host.Runner;
import targets.rest.RestStandIn;
import targets.rest.zoom.ZoomRoutes;

/**
 * ZoomConnector's jobs, run as the host runs them from stubs/apps/zoom.json (pages of 2 users, pending and
 * inactive users aggregated too) against the Zoom routes of the REST stand-in (stubs/data/zoom) on a free port.
 */
class ZoomConnectorTest {

    /**
     * Ids of the seeded users, compared against what the jobs return and used to look up stored
     * rows.
     */
    static final String ADMIN = "zU01admin0000000000001", ALICE = "zU02alice0000000000002", BOB = "zU03bob00000000000003",
            CAROL = "zU04carol000000000004", DAVE = "zU05dave0000000000005", ERIN = "zU06erin0000000000006",
            FRANK = "zU07frank000000000007";
    /**
     * Ids of the seeded groups, in the same role.
     */
    static final String SALES = "zG01sales0000000000001", ENG = "zG02eng000000000000002", SUPPORT = "zG03support00000000003";

    RestStandIn server;
    Map<String, Object> app;

    @TempDir
    Path tmp;

    @BeforeEach
    void setUp() throws Exception {
        server = RestStandIn.start(0, new ZoomRoutes());
        // The url attribute keeps its trailing slash after "/v2".
        app = definition("stubs/apps/zoom.json", "url", server.url() + "/v2/");
    }

    @AfterEach
    void tearDown() {
        server.stop();
    }

    /**
     * Keys each parsed line by its "id" in a LinkedHashMap, so keySet keeps the order in which the
     * job printed the lines.
     */
    static Map<String, Map<String, Object>> byId(List<String> lines) {
        return Jobs.byId(lines, "id");
    }

    /**
     * Parses the get job's first line from its first '{'; a missing id throws from Runner.run
     * before any parsing.
     */
    Map<String, Object> account(String id) throws Exception {
        return parse(Runner.run(app, "get", "account", id).get(0));
    }

    /** A user as the stand-in holds it. */
    Map<String, Object> stored(String id) {
        // Reads the server's own row, so a deleted user gives null here.
        return server.store().get("zoom/users", id);
    }

    /** Runs the given requests of stubs/plans/zoom.json (by index) as one plan; the result lines. */
    List<String> planned(int... indexes) throws Exception {
        return provision(someRequests("stubs/plans/zoom.json", indexes));
    }

    List<String> provision(String plan) throws Exception {
        return Jobs.provision(app, tmp, plan);
    }

    /**
     * Takes one or more request objects, comma-separated.
     */
    List<String> request(String request) throws Exception {
        return provision("{\"requests\": [" + request + "]}");
    }

    @Test
    void checksTheConnectionWithTheSignedToken() throws Exception {
        assertEquals(List.of("test: ok"), Runner.run(app, "test"));
        // A different secret signs the token differently, so the server rejects it and the message
        // is exactly the invalid-token key.
        attributes(app).put("apiSecret", "zoom-standin-api-secret-9876543210");
        InvalidConfigurationException e = assertThrows(InvalidConfigurationException.class, () -> Runner.run(app, "test"));
        assertEquals("err_msg_zoom_invalid_access_token", e.getMessage());
    }

    @Test
    void aggregatesAccountsOverSeveralPagesAndGroups() throws Exception {
        // 5 active users in pages of 2, then the pending and the inactive one
        Map<String, Map<String, Object>> accounts = byId(Runner.run(app, "iterate", "account"));
        // Compared as a List, so the order itself is checked: the active users in page order, then
        // FRANK, then ERIN.
        assertEquals(List.of(ADMIN, ALICE, BOB, CAROL, DAVE, FRANK, ERIN), new ArrayList<>(accounts.keySet()));
        Map<String, Object> alice = accounts.get(ALICE);
        assertEquals(List.of(SALES, SUPPORT), alice.get("group_ids"));
        assertEquals("Licensed", alice.get("type"));
        assertEquals("Alice Archer", alice.get("full_name"));
        // An active user has no "*disabled*" key at all, rather than one set to false.
        assertNull(alice.get("*disabled*"));
        assertEquals(true, accounts.get(FRANK).get("*disabled*"));
        assertEquals("On-prem", accounts.get(ERIN).get("type"));
        assertEquals(true, accounts.get(ERIN).get("*disabled*"));

        Map<String, Map<String, Object>> groups = byId(Runner.run(app, "iterate", "group"));
        assertEquals(Set.of(SALES, ENG, SUPPORT), groups.keySet());
        // Json.parse reads whole numbers as Long, hence 2L.
        assertEquals(2L, groups.get(ENG).get("total_members"));
    }

    @Test
    void aggregatesOnlyActiveUsersUnlessAsked() throws Exception {
        // With both flags off only the five active users remain; turning on the inactive flag adds
        // ERIN alone, so FRANK is the pending user.
        attributes(app).put("aggregatePendingUsers", false);
        attributes(app).put("aggregateInactiveUser", false);
        assertEquals(Set.of(ADMIN, ALICE, BOB, CAROL, DAVE), byId(Runner.run(app, "iterate", "account")).keySet());
        attributes(app).put("aggregateInactiveUser", true);
        assertEquals(Set.of(ADMIN, ALICE, BOB, CAROL, DAVE, ERIN), byId(Runner.run(app, "iterate", "account")).keySet());
    }

    @Test
    void readsOneAccountAndOneGroup() throws Exception {
        Map<String, Object> bob = account(BOB);
        assertEquals("bob@zoom.example.com", bob.get("email"));
        assertEquals("Basic", bob.get("type"));
        assertEquals(List.of(SUPPORT), bob.get("group_ids"));
        assertEquals("Engineering", parse(Runner.run(app, "get", "group", ENG).get(0)).get("name"));
        assertThrows(ObjectNotFoundException.class, () -> account("nobody"));
    }

    @Test
    @SuppressWarnings("unchecked")
    void createsAnAccountWithItsGroup() throws Exception {
        // The result line's "object" holds the created user, including the id the server assigned.
        Map<String, Object> henry = (Map<String, Object>) parse(planned(0).get(0)).get("object");
        String id = (String) henry.get("id");
        assertEquals("active", henry.get("status"));
        assertEquals(List.of(SALES), henry.get("group_ids"));
        // The store keeps the numeric type the connector sent, while reads show a name such as
        // "Basic".
        assertEquals(2L, stored(id).get("type"));
        // Passwords are held in their own table, keyed by the user id.
        assertEquals("Henry-pass-1", server.store().get("zoom/passwords", id).get("password"));
    }

    @Test
    void modifiesAnAccountAddingAndRemovingGroups() throws Exception {
        // Plan request 1 changes Alice's dept, type and email, adds ENG and removes SUPPORT,
        // leaving SALES and ENG.
        assertTrue(planned(1).get(0).contains("\"status\":\"Committed\""));
        Map<String, Object> alice = account(ALICE);
        assertEquals("Marketing", alice.get("dept"));
        assertEquals("Basic", alice.get("type"));
        assertEquals("alice.archer@zoom.example.com", alice.get("email"));
        assertEquals(List.of(SALES, ENG), alice.get("group_ids"));
    }

    @Test
    void setsAPassword() throws Exception {
        // Plan request 2 sets Bob's password, checked in the password table.
        planned(2);
        assertEquals("Bob-pass-2", server.store().get("zoom/passwords", BOB).get("password"));
    }

    @Test
    void disablesAndEnables() throws Exception {
        // Request 3 disables CAROL and request 4 enables the inactive ERIN; both run in one plan.
        planned(3, 4);
        assertEquals("inactive", stored(CAROL).get("status"));
        assertEquals(true, account(CAROL).get("*disabled*"));
        assertEquals("active", stored(ERIN).get("status"));
    }

    @Test
    void deletesAnAccount() throws Exception {
        planned(5);
        assertNull(stored(DAVE));
        assertThrows(ObjectNotFoundException.class, () -> account(DAVE));
        assertFalse(account(CAROL).get("group_ids").toString().contains(DAVE));
    }

    /**
     * The timeout bounds the retry loop, so a connector that keeps retrying fails this test
     * instead of hanging it.
     */
    @Test
    @Timeout(30)
    void anExpiredTokenIsRetriedThreeTimesThenRefused() throws Exception {
        // a token that is born expired: the connector signs a new one three times, then gives up
        attributes(app).put("tokenExpirationTime", "-1");
        InvalidConfigurationException e = assertThrows(InvalidConfigurationException.class, () -> Runner.run(app, "test"));
        assertEquals("err_msg_zoom_expired_access_token", e.getMessage());
    }

    @Test
    @SuppressWarnings("unchecked")
    void createRules() throws Exception {
        // action "create" invites: the user stays pending, and the fields of the create reply (type as a
        // number, no status) overwrite those of the read, which marked the user disabled
        List<String> out = request("{\"op\": \"Create\", \"attributes\": [{\"name\": \"email\", \"value\": \"ivy@zoom.example.com\"},"
                + "{\"name\": \"first_name\", \"value\": \"Ivy\"}, {\"name\": \"action\", \"value\": \"create\"}]},"
                + "{\"op\": \"Create\", \"attributes\": [{\"name\": \"email\", \"value\": \"bob@zoom.example.com\"}]},"
                + "{\"op\": \"Create\", \"attributes\": [{\"name\": \"email\", \"value\": \"sso@zoom.example.com\"},"
                + "{\"name\": \"action\", \"value\": \"ssoCreate\"}]}");
        // The first result belongs to Ivy's invite, since results come back in request order.
        Map<String, Object> ivy = (Map<String, Object>) parse(out.get(0)).get("object");
        assertEquals(true, ivy.get("*disabled*"));
        assertEquals(1L, ivy.get("type"));
        assertNull(ivy.get("status"));
        assertEquals("pending", stored((String) ivy.get("id")).get("status"));
        // The duplicate email and the unavailable SSO create each fail their own line, with their
        // own message keys.
        assertTrue(out.get(1).contains("\"status\":\"Failed\"") && out.get(1).contains("err_msg_zoom_user_already_exist"));
        assertTrue(out.get(2).contains("\"status\":\"Failed\"") && out.get(2).contains("err_msg_zoom_sso_not_available"));
    }

    @Test
    void updateRules() throws Exception {
        // Set on group_ids adds without removing; a type that isn't positive and a refused field fail
        // their own items only; removing a group the user isn't in fails that item only
        List<String> out = request("{\"op\": \"Modify\", \"nativeIdentity\": \"" + BOB + "\", \"attributes\": ["
                + "{\"name\": \"group_ids\", \"op\": \"Set\", \"value\": [\"" + ENG + "\"]},"
                + "{\"name\": \"type\", \"value\": \"0\"}, {\"name\": \"pmi\", \"value\": \"123\"},"
                + "{\"name\": \"group_ids\", \"op\": \"Remove\", \"value\": \"" + SALES + "\"},"
                + "{\"name\": \"dept\", \"value\": \"Help Desk\"}]}");
        // The request as a whole is still Committed even though some of its items fail.
        assertTrue(out.get(0).contains("\"status\":\"Committed\""));
        Map<String, Object> bob = account(BOB);
        // ENG was added while SUPPORT stayed, the refused type "0" left "Basic" in place, and the
        // removal of SALES, which Bob doesn't hold, failed on its own.
        assertEquals(List.of(ENG, SUPPORT), bob.get("group_ids"));
        assertEquals("Basic", bob.get("type"));
        assertEquals("Help Desk", bob.get("dept"));
        // a missing account is not found before any change is sent
        assertTrue(failure(request("{\"op\": \"Delete\", \"nativeIdentity\": \"nobody\"}").get(0)).contains("ObjectNotFoundException"));
    }

    @Test
    void deleteRules() throws Exception {
        // a pending user is disassociated; the transfer options go only with transfer_data, and a transfer to
        // the user's own address is refused
        request("{\"op\": \"Delete\", \"nativeIdentity\": \"" + FRANK + "\"}");
        // Deleting the pending FRANK removes his row entirely.
        assertNull(stored(FRANK));
        // transfer_data set to true with Bob's own address is refused, and the line carries the
        // same-email key.
        List<String> out = request("{\"op\": \"Delete\", \"nativeIdentity\": \"" + BOB + "\", \"arguments\": {"
                + "\"transfer_data\": true, \"transfer_email\": \"bob@zoom.example.com\"}}");
        assertTrue(out.get(0).contains("\"status\":\"Failed\"") && out.get(0).contains("err_msg_zoom_email_can_not_be_same"));
        // Without transfer_data the transfer_email is not sent, so the same delete goes through.
        request("{\"op\": \"Delete\", \"nativeIdentity\": \"" + BOB + "\", \"arguments\": {\"transfer_email\": \"bob@zoom.example.com\"}}");
        assertNull(stored(BOB));
    }

    @Test
    void mapsAnErrorWithoutAMessage() {
        // new RuntimeException() has a null message; the test asserts that the handler still
        // throws a ConnectorException.
        assertThrows(ConnectorException.class, () -> ZoomExceptionHandler.exceptionBucketing(new RuntimeException()));
    }
}
