package eldevan.connector.servicenow;

import static host.Jobs.attributes;
import static host.Jobs.definition;
import static host.Jobs.failure;
import static host.Jobs.line;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.net.URI;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import eldevan.ConnectorException;
import eldevan.InvalidConfigurationException;
import eldevan.ObjectAlreadyExistsException;
import eldevan.ObjectNotFoundException;
import host.Jobs;
import host.Runner;
import targets.rest.RestStandIn;
import targets.rest.servicenow.ServiceNowRoutes;

/**
 * ServiceNowConnector's jobs, run as the host runs them from stubs/apps/servicenow.json against the
 * REST stand-in (seeded from stubs/data/servicenow) on a free port.
 */
class ServiceNowConnectorTest {

    /**
     * The sys_ids of seeded users and groups. LEGACY_OPS is the group that the active=true filter
     * leaves out.
     */
    static final String CHARLIE = "aa000000000000000000000000000004";
    static final String BETH = "aa000000000000000000000000000003";
    static final String SERVICE_DESK = "bb000000000000000000000000000001";
    static final String NETWORK = "bb000000000000000000000000000002";
    static final String LEGACY_OPS = "bb000000000000000000000000000003";

    RestStandIn server;
    Map<String, Object> app;

    @TempDir
    Path tmp;

    @BeforeEach
    void setUp() throws Exception {
        server = RestStandIn.start(0, new ServiceNowRoutes());
        app = definition("stubs/apps/servicenow.json", "url", server.url());
    }

    @AfterEach
    void tearDown() {
        server.stop();
    }

    List<String> provision(String requests) throws Exception {
        // The argument is the text of one or more comma-separated request objects, which
        // Jobs.requestsFile writes into a plan file under tmp.
        return Runner.run(app, "provision", Jobs.requestsFile(tmp, requests));
    }

    @Test
    void checksTheConnection() throws Exception {
        assertEquals(List.of("test: ok"), Runner.run(app, "test"));
        attributes(app).put("password", "wrong");
        // A 401 from the target is raised as InvalidConfigurationException, not as a plain
        // ConnectorException.
        ConnectorException e = assertThrows(InvalidConfigurationException.class, () -> Runner.run(app, "test"));
        assertTrue(e.getMessage().contains("Status: 401"));
    }

    @Test
    void aggregatesAccountsGroupsAndRolesPageByPage() throws Exception {
        // six users in pages of two, with their direct roles (not the inherited ones) and groups
        List<String> accounts = Runner.run(app, "iterate", "account");
        assertEquals(6, accounts.size());
        String beth = line(accounts, "beth.anglin");
        assertTrue(beth.contains("\"groups\":[\"" + SERVICE_DESK + "\",\"" + NETWORK + "\"]"));
        assertTrue(beth.contains("\"roles\":[\"cc000000000000000000000000000004\"]"));
        // A user without direct roles has no roles key at all, and the manager is written as a
        // display name rather than a sys_id.
        assertFalse(line(accounts, "abel.tuter").contains("roles"));
        assertTrue(line(accounts, "abel.tuter").contains("\"manager\":\"Beth Anglin\""));
        assertTrue(line(accounts, "david.loo").contains("\"*disabled*\":true"));
        assertTrue(line(accounts, "eva.seahorn").contains("\"*locked*\":true"));
        // the group filter active=true leaves out Legacy Ops
        List<String> groups = Runner.run(app, "iterate", "group");
        // Of three groups, two pass the active=true filter, and each carries the roles held
        // directly by the group.
        assertEquals(2, groups.size());
        assertTrue(line(groups, "Service Desk").contains("\"roles\":[\"cc000000000000000000000000000002\"]"));
        List<String> roles = Runner.run(app, "iterate", "role");
        assertEquals(4, roles.size());
        assertTrue(line(roles, "itil_admin").contains("\"roles\":[\"cc000000000000000000000000000002\"]"));
    }

    @Test
    void readsOneAccountBySysIdOrUserName() throws Exception {
        String bySysId = Runner.run(app, "get", "account", CHARLIE).get(0);
        assertTrue(bySysId.contains("\"user_name\":\"charlie.white\"") && bySysId.contains("\"groups\":[\"" + NETWORK + "\"]"));
        // Reading by sys_id and by user_name gives the same line, and an unknown name gives
        // ObjectNotFoundException.
        assertEquals(bySysId, Runner.run(app, "get", "account", "charlie.white").get(0));
        assertThrows(ObjectNotFoundException.class, () -> Runner.run(app, "get", "account", "nobody"));
    }

    @Test
    void readsAGroupByNameWithItsRoles() throws Exception {
        assertTrue(Runner.run(app, "get", "group", "Network").get(0).contains("\"roles\":[\"cc000000000000000000000000000004\"]"));
    }

    @Test
    void removesAndSetsAGroupsOwnRoles() throws Exception {
        // Three group changes in one plan: Remove the Network group's only role, Set the Service
        // Desk roles to one role, and Set an empty list on Legacy Ops.
        List<String> out = provision("{\"objectType\": \"group\", \"op\": \"Modify\", \"nativeIdentity\": \"" + NETWORK + "\", \"attributes\": ["
                + "{\"name\": \"roles\", \"op\": \"Remove\", \"value\": [\"cc000000000000000000000000000004\"]}]},"
                + "{\"objectType\": \"group\", \"op\": \"Modify\", \"nativeIdentity\": \"" + SERVICE_DESK + "\", \"attributes\": ["
                + "{\"name\": \"roles\", \"op\": \"Set\", \"value\": [\"cc000000000000000000000000000003\"]}]},"
                + "{\"objectType\": \"group\", \"op\": \"Modify\", \"nativeIdentity\": \"" + LEGACY_OPS + "\", \"attributes\": ["
                + "{\"name\": \"roles\", \"op\": \"Set\", \"value\": []}]}");
        // Removing the only role leaves the line with no roles key, and Set replaces the previous
        // list with the one given.
        assertFalse(out.get(0).contains("roles"));
        assertTrue(out.get(1).contains("\"roles\":[\"cc000000000000000000000000000003\"]"));
        // an empty list on a group without roles changes nothing
        assertTrue(out.get(2).contains("\"status\":\"Committed\""));
    }

    @Test
    void provisionsThePlanAndASecondReadShowsTheChanges() throws Exception {
        List<String> out = Runner.run(app, "provision", "stubs/plans/servicenow.json");
        // The plan gives ten result lines. After it runs, one seeded user is gone and another has
        // been created, so the count stays at six.
        assertEquals(10, out.size());
        assertTrue(out.stream().allMatch(l -> l.contains("\"status\":\"Committed\"")));

        List<String> accounts = Runner.run(app, "iterate", "account");
        assertEquals(6, accounts.size());
        // No aggregated line mentions that user name after the plan.
        assertEquals("", line(accounts, "abel.tuter"));
        String fred = line(accounts, "fred.luddy");
        assertTrue(fred.contains("\"groups\":[\"" + NETWORK + "\"]") && fred.contains("\"roles\":[\"cc000000000000000000000000000002\"]"));
        String charlie = line(accounts, "charlie.white");
        assertTrue(charlie.contains("\"title\":\"Senior Network Engineer\"") && charlie.contains("\"*disabled*\":true"));
        assertTrue(charlie.contains("\"groups\":[\"" + SERVICE_DESK + "\"]") && charlie.contains("\"roles\":[\"cc000000000000000000000000000004\"]"));
        assertFalse(line(accounts, "david.loo").contains("*disabled*"));
        assertFalse(line(accounts, "eva.seahorn").contains("*locked*"));

        List<String> groups = Runner.run(app, "iterate", "group");
        assertTrue(line(groups, "\"Database\"").contains("\"roles\":[\"cc000000000000000000000000000002\"]"));
        // The role the group already held comes first, and the added role follows it.
        assertTrue(line(groups, "\"Network\"").contains("\"roles\":[\"cc000000000000000000000000000004\",\"cc000000000000000000000000000002\"]"));
        // Without groupFilterAttribute the inactive group is aggregated as well, which makes three
        // groups.
        attributes(app).remove("groupFilterAttribute");
        assertEquals(3, Runner.run(app, "iterate", "group").size());
    }

    @Test
    void authenticatesWithTheUsersOwnPassword() throws Exception {
        // Authentication checks the user's own password: the right one returns the account, a
        // wrong one fails, and an unknown user gives ObjectNotFoundException.
        assertTrue(Runner.run(app, "authenticate", "aa000000000000000000000000000002", "Abel-pass-1").get(0).contains("abel.tuter"));
        assertThrows(ConnectorException.class, () -> Runner.run(app, "authenticate", "aa000000000000000000000000000002", "wrong"));
        assertThrows(ObjectNotFoundException.class, () -> Runner.run(app, "authenticate", "nobody", "x"));
    }

    @Test
    void authenticatesWithTheUsersOwnPasswordUnderOAuth2() throws Exception {
        // The same checks pass when the connector itself signs in with OAuth2 rather than Basic
        // credentials.
        Jobs.set(app, "authtype", "OAuth2", "clientId", "snow-client", "clientSecret", "snow-client-secret", "refreshToken", "snow-refresh-token");
        assertTrue(Runner.run(app, "authenticate", "aa000000000000000000000000000002", "Abel-pass-1").get(0).contains("abel.tuter"));
        assertThrows(ConnectorException.class, () -> Runner.run(app, "authenticate", "aa000000000000000000000000000002", "wrong"));
    }

    @Test
    void groupAndRoleRules() throws Exception {
        // Add adds to the groups held and Set gives the full list (missing groups are removed); Remove of a
        // role not held is a warning; an unknown group is rejected by the target without failing the request
        List<String> out = provision("{\"op\": \"Modify\", \"nativeIdentity\": \"" + BETH + "\", \"attributes\": ["
                + "{\"name\": \"groups\", \"op\": \"Add\", \"value\": [\"" + LEGACY_OPS + "\", \"bb0000000000000000000000000000ff\"]},"
                + "{\"name\": \"roles\", \"op\": \"Remove\", \"value\": [\"cc000000000000000000000000000001\"]}]},"
                + "{\"op\": \"Modify\", \"nativeIdentity\": \"" + CHARLIE + "\", \"attributes\": ["
                + "{\"name\": \"groups\", \"op\": \"Set\", \"value\": [\"" + SERVICE_DESK + "\"]}]}");
        // The first request stays Committed even though its role removal only produced a warning
        // and the target rejected the unknown group bb…ff. The groups list keeps the two groups
        // already held and appends LEGACY_OPS.
        assertTrue(out.get(0).contains("\"status\":\"Committed\""));
        assertTrue(out.get(0).contains("The Role 'cc000000000000000000000000000001' was not found in the ServiceNow instance."));
        assertTrue(out.get(0).contains("\"groups\":[\"" + SERVICE_DESK + "\",\"" + NETWORK + "\",\"" + LEGACY_OPS + "\"]"));
        // After Set, the second user holds exactly the one group that was given, and any other
        // groups were removed.
        assertTrue(out.get(2).contains("\"groups\":[\"" + SERVICE_DESK + "\"]"));
    }

    @Test
    void provisioningErrors() throws Exception {
        // Creating with an existing user_name is mapped to ObjectAlreadyExistsException.
        assertTrue(failure(provision("{\"op\": \"Create\", \"nativeIdentity\": \"x\", "
                + "\"attributes\": [{\"name\": \"user_name\", \"value\": \"beth.anglin\"}]}").get(0)).contains("ObjectAlreadyExistsException"));
        // a new user_name rejected for another reason keeps the target's error
        assertTrue(failure(provision("{\"op\": \"Create\", \"nativeIdentity\": \"x\", \"attributes\": [{\"name\": \"user_name\", \"value\": \"new.user\"}, "
                + "{\"name\": \"manager\", \"value\": \"aa0000000000000000000000000000ff\"}]}").get(0)).contains("ConnectorException: Request execution failed"));
        // Disabling an identity the target does not hold fails with ObjectNotFoundException.
        assertTrue(failure(provision("{\"op\": \"Disable\", \"nativeIdentity\": \"nobody\"}").get(0)).contains("ObjectNotFoundException"));
    }

    @Test
    void aFailedRoleReadFailsTheAccountRead() throws Exception {
        // Only the role table answers 503, yet the whole account read fails instead of returning
        // the account without its roles.
        server.route("GET", "/api/now/v2/table/sys_user_has_role", call -> RestStandIn.Reply.json(503, Map.of("error", Map.of("message", "Service Unavailable"))));
        assertThrows(ConnectorException.class, () -> Runner.run(app, "get", "account", BETH));
    }

    @Test
    void readsThroughASessionCookieWithoutAttributes() throws Exception {
        // A role reply that sets a cookie and lists no roles still lets the account read succeed.
        server.route("GET", "/api/now/v2/table/sys_user_has_role",
                call -> RestStandIn.Reply.json(200, Map.of("result", List.of())).header("Set-Cookie", "BIGipServerpool_snow=1.2.0000"));
        assertTrue(Runner.run(app, "get", "account", BETH).get(0).contains("beth.anglin"));
    }

    @Test
    void aCallWokenOnItsLastWaitTakesTheReleasedSession() throws Exception {
        // The pool is built with one session, which is taken right away, so the client's next
        // request has to wait for it.
        ServiceNowSessionPool pool = ServiceNowSessionPool.getInstance("session-wait-test", 1, 1);
        ArrayList<String> held = pool.getSession();
        ServiceNowRestClient client = new ServiceNowRestClient(URI.create(server.url()), null, null, null, null, null);
        client.sessionPool = pool;
        String[] got = new String[1];
        // got[0] stays null unless doGet returns before the join below times out.
        Thread waiting = new Thread(() -> got[0] = client.doGet(server.url() + "/none"));
        waiting.start();
        // The loop polls every 10 ms until the thread is in its timed wait, so the release happens
        // only after the thread has started waiting. It also stops if the thread dies.
        while (waiting.isAlive() && waiting.getState() != Thread.State.TIMED_WAITING)
            Thread.sleep(10);
        pool.releaseSession(held);
        waiting.join(10000);
        assertTrue(got[0] != null && got[0].contains("No route"));
    }

    @Test
    void deletesThroughTheImportSetWhenConfigured() throws Exception {
        // In one run, a group removal for one user and a delete of another are both applied: five
        // accounts remain, and the first user keeps only NETWORK.
        attributes(app).put("useImportSetApiInDelete", true);
        provision("{\"op\": \"Modify\", \"nativeIdentity\": \"" + BETH + "\", \"attributes\": ["
                + "{\"name\": \"groups\", \"op\": \"Remove\", \"value\": [\"" + SERVICE_DESK + "\"]}]},"
                + "{\"op\": \"Delete\", \"nativeIdentity\": \"" + CHARLIE + "\"}");
        List<String> accounts = Runner.run(app, "iterate", "account");
        assertEquals(5, accounts.size());
        assertTrue(line(accounts, "beth.anglin").contains("\"groups\":[\"" + NETWORK + "\"]"));
    }

    @Test
    void deltaAggregationReadsChangedAndUnlinkedUsersOnly() throws Exception {
        // the runner's options go into the connector's configuration
        String[] delta = {"account", "--deltaAggregation=true", "--lastAggrgationDateTime=2024-06-01 00:00:00"};
        // The first delta returns nothing because no user has changed since the given time.
        assertEquals(List.of(), Runner.run(app, "iterate", delta));
        provision("{\"op\": \"Modify\", \"nativeIdentity\": \"" + BETH + "\", \"attributes\": ["
                + "{\"name\": \"groups\", \"op\": \"Remove\", \"value\": [\"" + SERVICE_DESK + "\"]}]}");
        // the membership was deleted: beth comes back as an incomplete final update with her groups
        List<String> changed = Runner.run(app, "iterate", delta);
        assertEquals(1, changed.size());
        // The membership removal brings exactly one user back, marked incomplete and carrying the
        // groups that are left.
        assertTrue(changed.get(0).contains("\"incomplete\":true") && changed.get(0).contains("\"groups\":[\"" + NETWORK + "\"]"));
    }

    @Test
    void oauth2GetsATokenThatLaterCallsCarry() throws Exception {
        attributes(app).put("authtype", "OAuth2");
        attributes(app).put("clientId", "snow-client");
        attributes(app).put("clientSecret", "snow-client-secret");
        attributes(app).put("refreshToken", "snow-refresh-token");
        // All four roles are read with the access token obtained from the refresh token.
        assertEquals(4, Runner.run(app, "iterate", "role").size());
        attributes(app).put("clientSecret", "wrong");
        assertThrows(InvalidConfigurationException.class, () -> Runner.run(app, "test"));
    }

    @Test
    void rejectsBadConfiguration() {
        // A page size of 0 is refused as soon as the connection is tested.
        attributes(app).put("pageSize", 0);
        assertThrows(InvalidConfigurationException.class, () -> Runner.run(app, "test"));
        attributes(app).put("pageSize", 2);
        // With the page size valid again, an authtype of "basic" is refused on its own.
        attributes(app).put("authtype", "basic");
        assertThrows(InvalidConfigurationException.class, () -> Runner.run(app, "test"));
    }
}
