/*
 * Runs the Okta connector's jobs through Runner against a RestStandIn serving OktaRoutes on a free
 * port, reading results as parsed JSON lines, often keyed by id with byId. setUp starts a new
 * server for each test and reads the definition with its host set to that server's URL, so store
 * changes and attribute edits stay within one test. Plans come from chosen request indexes of
 * stubs/plans/okta.json through planned, or from inline request objects through request; both end
 * in Jobs.provision with the test's temporary directory. One test configures OktaConnector itself
 * to exercise partitioning without the runner.
 */
package eldevan.connector.okta;

import static host.Jobs.attributes;
import static host.Jobs.byId;
import static host.Jobs.definition;
import static host.Jobs.failure;
import static host.Jobs.parse;
import static host.Jobs.someRequests;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Path;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import eldevan.AuthenticationFailedException;
import eldevan.ConnectorConfig;
import eldevan.ConnectorException;
import eldevan.ExpiredPasswordException;
import eldevan.InvalidConfigurationException;
import eldevan.InvalidRequestException;
import eldevan.ObjectNotFoundException;
import eldevan.Partition;
import eldevan.Schema;
import host.Jobs;
import host.Runner;
import targets.rest.RestStandIn;
import targets.rest.okta.OktaRoutes;

/**
 * OktaConnector's jobs, run as the host runs them from stubs/apps/okta.json (pages of 3 users, 2 groups,
 * 2 apps) against the Okta routes of the REST stand-in (seeded from stubs/data/okta) on a free port.
 */
class OktaConnectorTest {

    /**
     * Ids of seeded users, used as nativeIdentity values in requests and as keys of byId maps.
     */
    static final String ALICE = "00u1alice00000000002", BOB = "00u1bob0000000000003", CAROL = "00u1carol00000000004",
            DAVE = "00u1dave000000000005", ERIN = "00u1erin000000000006", FRANK = "00u1frank00000000007",
            GRACE = "00u1grace00000000008";
    /**
     * Ids of seeded groups and applications, compared against the groups and applications lists
     * that accounts and groups carry.
     */
    static final String SALES = "00g1sales00000000001", ENG = "00g1eng0000000000002", SUPPORT = "00g1support000000003",
            SLACK_USERS = "00g1slackusers000005";
    static final String SLACK = "0oa1slack00000000001", GITHUB = "0oa1github0000000002";

    RestStandIn server;
    Map<String, Object> app;

    @TempDir
    Path tmp;

    @BeforeEach
    void setUp() throws Exception {
        // Port 0 takes any free port; definition sets the host attribute to the server's URL so
        // the connector calls this server.
        server = RestStandIn.start(0, new OktaRoutes());
        app = definition("stubs/apps/okta.json", "host", server.url());
    }

    @AfterEach
    void tearDown() {
        // Stops the server started for this test.
        server.stop();
    }

    Map<String, Object> account(String id) throws Exception {
        // Reads one user with get and parses its only line; an unknown id throws
        // ObjectNotFoundException from the run.
        return parse(Runner.run(app, "get", "account", id).get(0));
    }

    static Set<Object> set(Object list) {
        // Turns a list attribute into a set for order-free comparison; a missing attribute counts
        // as empty.
        return list == null ? Set.of() : new HashSet<>((List<?>) list);
    }

    /** Runs the given requests of stubs/plans/okta.json (by index) as one plan; the result lines. */
    List<String> planned(int... indexes) throws Exception {
        // someRequests builds one plan from the listed indexes, in the order given.
        return provision(someRequests("stubs/plans/okta.json", indexes));
    }

    List<String> provision(String plan) throws Exception {
        return Jobs.provision(app, tmp, plan);
    }

    List<String> request(String request) throws Exception {
        // Wraps one or more comma-separated request objects in a requests array; here result lines
        // start at index 0, one per request, in order.
        return provision("{\"requests\": [" + request + "]}");
    }

    @Test
    void checksTheConnectionWithTheApiToken() throws Exception {
        assertEquals(List.of("test: ok"), Runner.run(app, "test"));
        attributes(app).put("apiToken", "wrong-token");
        // A wrong token fails the test job with InvalidConfigurationException whose message
        // carries the target's error code.
        ConnectorException e = assertThrows(InvalidConfigurationException.class, () -> Runner.run(app, "test"));
        assertTrue(e.getMessage().contains("E0000011"));
    }

    @Test
    void aggregatesAccountsGroupsAndApplicationsOverSeveralPages() throws Exception {
        // 8 users in pages of 3; memberships from groups in pages of 2 and their members in pages of 2
        // (alice is the third member of Support); apps directly and through a group
        Map<String, Map<String, Object>> accounts = byId(Runner.run(app, "iterate", "account"), "id");
        // Eight users take three pages of 3, 3 and 2.
        assertEquals(8, accounts.size());
        Map<String, Object> alice = accounts.get(ALICE);
        // Memberships are gathered from group member pages, so order depends on paging and the
        // groups are compared as a set.
        assertEquals(Set.of(SALES, SUPPORT, SLACK_USERS), set(alice.get("groups")));
        assertEquals(List.of(SLACK), alice.get("applications"));
        assertEquals("Account Executive", alice.get("title"));
        assertEquals(List.of(GITHUB), accounts.get(BOB).get("applications"));
        assertEquals(List.of("READ_ONLY_ADMIN"), accounts.get(BOB).get("roles"));
        // CAROL is seeded suspended and DAVE locked out, shown by the *disabled* and *locked*
        // flags.
        assertEquals(true, accounts.get(CAROL).get("*disabled*"));
        assertEquals(true, accounts.get(DAVE).get("*locked*"));
        assertEquals("FEDERATION", accounts.get(GRACE).get("providerType"));

        Map<String, Map<String, Object>> groups = byId(Runner.run(app, "iterate", "group"), "groupId");
        // Six groups in all, and three applications below.
        assertEquals(6, groups.size());
        assertEquals("Engineering", groups.get(ENG).get("name"));
        assertEquals(List.of(GITHUB), groups.get(ENG).get("applications"));
        assertEquals(3, Runner.run(app, "iterate", "application").size());
    }

    @Test
    void partitionsTheAccountsOrFails() throws Exception {
        OktaConnector conn = new OktaConnector();
        // Configures the connector directly, with only the account schema, and sets the object
        // type before asking for partitions.
        conn.configure(new ConnectorConfig("okta", attributes(app), List.of(new Schema("account"))), null);
        conn.setObjectType("account");
        List<Partition> partitions = conn.getIteratorPartitions(3, null, null);
        // Asks for 3 partitions; the sizes of their userList lists add up to the 8 users.
        assertEquals(8, partitions.stream().mapToInt(p -> ((List<?>) p.getAttribute("userList")).size()).sum());
        // the user ids can't be read: the partitioning fails instead of giving no partition
        attributes(app).put("apiToken", "wrong-token");
        // The same connector object is configured again with the wrong token and no schema list.
        conn.configure(new ConnectorConfig("okta", attributes(app), null), null);
        assertTrue(assertThrows(InvalidConfigurationException.class, () -> conn.getIteratorPartitions(3, null, null)).getMessage().contains("E0000011"));
    }

    @Test
    void readsOneAccountGroupAndApplication() throws Exception {
        Map<String, Object> bob = account(BOB);
        assertEquals("bob@example.com", bob.get("login"));
        // A single get carries the same groups and applications lists as the full iteration.
        assertEquals(List.of(ENG), bob.get("groups"));
        assertEquals(List.of(GITHUB), bob.get("applications"));
        assertEquals("Support", parse(Runner.run(app, "get", "group", SUPPORT).get(0)).get("name"));
        assertEquals("GitHub", parse(Runner.run(app, "get", "application", GITHUB).get(0)).get("label"));
        // An unknown user id throws rather than returning an empty result.
        assertThrows(ObjectNotFoundException.class, () -> Runner.run(app, "get", "account", "00u1nobody0000000000"));
    }

    @Test
    void aggregatesWithTheConfiguredFilters() throws Exception {
        // The status filter keeps the three active users.
        assertEquals(Set.of("00u1admin00000000001", ALICE, BOB),
                byId(Runner.run(app, "iterate", "account", "--accountAggFilter=status eq \"ACTIVE\""), "id").keySet());
        // profile attributes other than the four basic ones need the search parameter
        String sales = "--accountAggFilter=profile.department eq \"Sales\"";
        ConnectorException e = assertThrows(InvalidConfigurationException.class, () -> Runner.run(app, "iterate", "account", sales));
        // Without ListUsersWithSearch the department filter is refused with E0000031; with it the
        // same filter returns three users.
        assertTrue(e.getMessage().contains("E0000031"));
        assertEquals(Set.of(ALICE, CAROL, ERIN),
                byId(Runner.run(app, "iterate", "account", "--ListUsersWithSearch=true", sales), "id").keySet());
        // the group filter also narrows the groups an account shows
        String okta = "--groupAggFilter=type eq \"OKTA_GROUP\"";
        assertEquals(5, Runner.run(app, "iterate", "group", okta).size());
        // ALICE loses SLACK_USERS under the OKTA_GROUP filter, so that group is of another type.
        assertEquals(Set.of(SALES, SUPPORT), set(byId(Runner.run(app, "iterate", "account", okta), "id").get(ALICE).get("groups")));
        // The application filter keeps two of the three applications.
        assertEquals(2, Runner.run(app, "iterate", "application", "--applicationAggFilter=status eq \"ACTIVE\"").size());
    }

    @Test
    void createsAnAccountWithItsGroupsAndApplications() throws Exception {
        // Request 0 creates a user; the result line's object carries the new id used to read the
        // user back.
        Map<String, Object> henry = parse(planned(0).get(0));
        assertEquals("Committed", henry.get("status"));
        Map<String, Object> created = account((String) ((Map<?, ?>) henry.get("object")).get("id"));
        assertEquals("ACTIVE", created.get("status"));
        assertEquals(List.of(SALES), created.get("groups"));
        assertEquals(List.of(SLACK), created.get("applications"));
        // The plan's password signs the new user in, so the create both set a password and
        // activated the user.
        assertTrue(Runner.run(app, "authenticate", "henry@example.com", "Henry-pass-1").get(0).contains("\"login\":\"henry@example.com\""));
    }

    @Test
    void modifiesAnAccountAddingAndRemovingGroupsApplicationsAndRoles() throws Exception {
        // Request 1 modifies ALICE: a new title, group and application changes, and a role.
        planned(1);
        Map<String, Object> alice = account(ALICE);
        assertEquals("Senior Account Executive", alice.get("title"));
        assertEquals(Set.of(SALES, ENG, SLACK_USERS), set(alice.get("groups")));
        // Slack's direct assignment is gone; GitHub comes with Engineering
        assertEquals(List.of(GITHUB), alice.get("applications"));
        assertEquals(List.of("HELP_DESK_ADMIN"), alice.get("roles"));
    }

    @Test
    void setsAPasswordAsAdminAndAsTheUser() throws Exception {
        // Request 2 sets ALICE's password as an admin; request 3 is GRACE's own change with her
        // expired password.
        planned(2, 3);
        assertTrue(Runner.run(app, "authenticate", "alice@example.com", "Alice-pass-2").get(0).contains(ALICE));
        // The old password now fails with AuthenticationFailedException.
        assertThrows(AuthenticationFailedException.class, () -> Runner.run(app, "authenticate", "alice@example.com", "Alice-pass-1"));
        // grace's own change with her expired password makes her active again
        assertEquals("ACTIVE", account(GRACE).get("status"));
    }

    @Test
    void disablesEnablesAndUnlocks() throws Exception {
        // Requests 4 to 7 disable BOB, enable CAROL and ERIN, and unlock DAVE.
        planned(4, 5, 6, 7);
        assertEquals("SUSPENDED", account(BOB).get("status"));
        assertEquals("ACTIVE", account(CAROL).get("status"));
        // erin had no password: activated without email, she waits for her activation
        assertEquals("PROVISIONED", account(ERIN).get("status"));
        // DAVE is unlocked back to ACTIVE.
        assertEquals("ACTIVE", account(DAVE).get("status"));
    }

    @Test
    void deletesAnAccount() throws Exception {
        // frank is deprovisioned: one delete removes him; bob is active: the first delete deactivates
        request("{\"op\": \"Delete\", \"nativeIdentity\": \"" + FRANK + "\"}, {\"op\": \"Delete\", \"nativeIdentity\": \"" + BOB + "\"}");
        // Both deletes end with the user gone, whatever the user's status was before.
        assertThrows(ObjectNotFoundException.class, () -> account(FRANK));
        assertThrows(ObjectNotFoundException.class, () -> account(BOB));
        // Six of the eight seeded users remain.
        assertEquals(6, Runner.run(app, "iterate", "account").size());
    }

    @Test
    @SuppressWarnings("unchecked")
    void createsModifiesAndDeletesGroups() throws Exception {
        // Requests 9 to 11: the first creates Marketing, and its result object already lists the
        // assigned application.
        List<String> out = planned(9, 10, 11);
        Map<String, Object> marketing = (Map<String, Object>) parse(out.get(0)).get("object");
        assertEquals(List.of(SLACK), marketing.get("applications"));
        Map<String, Map<String, Object>> groups = byId(Runner.run(app, "iterate", "group"), "groupId");
        // Exactly these six names remain, Marketing among them, though six groups were seeded.
        assertEquals(Set.of("Sales", "Engineering", "Support", "Okta Admins", "Slack Users", "Marketing"),
                groups.values().stream().map(g -> g.get("name")).collect(java.util.stream.Collectors.toSet()));
        assertEquals("Support desk, all shifts", groups.get(SUPPORT).get("description"));
        // SUPPORT's description and GITHUB assignment come from the modify in the plan.
        assertEquals(List.of(GITHUB), groups.get(SUPPORT).get("applications"));
        // Set leaves a group the listed applications only
        request("{\"objectType\": \"group\", \"op\": \"Modify\", \"nativeIdentity\": \"" + SUPPORT + "\", \"attributes\": ["
                + "{\"name\": \"applications\", \"op\": \"Set\", \"value\": [\"" + SLACK + "\"]}]}");
        // Set swapped SUPPORT's GITHUB for SLACK.
        assertEquals(List.of(SLACK), parse(Runner.run(app, "get", "group", SUPPORT).get(0)).get("applications"));
    }

    @Test
    void lifecycleRules() throws Exception {
        // suspending a suspended user (E0000001) and unlocking an unlocked one (E0000032) are no failures;
        // enabling an active user sends nothing
        List<String> out = request("{\"op\": \"Disable\", \"nativeIdentity\": \"" + CAROL + "\"},"
                + "{\"op\": \"Unlock\", \"nativeIdentity\": \"" + ALICE + "\"},"
                + "{\"op\": \"Enable\", \"nativeIdentity\": \"" + ALICE + "\"}");
        // Every result line is Committed, the no-op cases included.
        assertTrue(out.stream().allMatch(l -> l.contains("\"status\":\"Committed\"")));
        assertEquals("SUSPENDED", account(CAROL).get("status"));
        // the Deprovision status deactivates; enable then activates again
        request("{\"op\": \"Disable\", \"nativeIdentity\": \"" + BOB + "\", \"arguments\": {\"status\": \"Deprovision\"}}");
        assertEquals("DEPROVISIONED", account(BOB).get("status"));
        request("{\"op\": \"Enable\", \"nativeIdentity\": \"" + BOB + "\"}");
        // Enable after Deprovision brings BOB back to ACTIVE.
        assertEquals("ACTIVE", account(BOB).get("status"));
        // An unknown id doesn't throw from provisioning; failure pulls the failed result's error,
        // which names ObjectNotFoundException.
        assertTrue(failure(request("{\"op\": \"Disable\", \"nativeIdentity\": \"00u1nobody0000000000\"}").get(0)).contains("ObjectNotFoundException"));
    }

    @Test
    void createRules() throws Exception {
        // not activated: staged; activated with a password that isn't permanent: changed at next login
        String henry = "{\"name\": \"login\", \"value\": \"%1$s\"}, {\"name\": \"email\", \"value\": \"%1$s\"},"
                + "{\"name\": \"firstName\", \"value\": \"H\"}, {\"name\": \"lastName\", \"value\": \"Hill\"}";
        List<String> out = request("{\"op\": \"Create\", \"attributes\": [" + String.format(henry, "h1@example.com")
                + ", {\"name\": \"activate\", \"value\": false}]},"
                + "{\"op\": \"Create\", \"attributes\": [" + String.format(henry, "h2@example.com")
                + ", {\"name\": \"activate\", \"value\": true}, {\"name\": \"*password*\", \"value\": \"Henry-pass-1\"}]}");
        assertEquals("STAGED", ((Map<?, ?>) parse(out.get(0)).get("object")).get("status"));
        // An activated create with a password comes back PASSWORD_EXPIRED, so the user must change
        // it at next login.
        assertEquals("PASSWORD_EXPIRED", ((Map<?, ?>) parse(out.get(1)).get("object")).get("status"));
        String e = failure(request("{\"op\": \"Create\", \"attributes\": ["
                + String.format(henry, "alice@example.com") + "]}").get(0));
        // Creating with a login already in use fails in the result with E0000001.
        assertTrue(e.contains("E0000001") && e.contains("already exists"));
    }

    @Test
    void passwordRules() throws Exception {
        // preExpire sets the password and expires it; an expired password fails sign-in before it is sent
        request("{\"op\": \"Modify\", \"nativeIdentity\": \"" + ALICE + "\", \"arguments\": {\"preExpire\": true},"
                + " \"attributes\": [{\"name\": \"password\", \"value\": \"Alice-pass-3\"}]}");
        // preExpire leaves ALICE in PASSWORD_EXPIRED.
        assertEquals("PASSWORD_EXPIRED", account(ALICE).get("status"));
        // The expired password gives ExpiredPasswordException, not the wrong-password failure.
        assertThrows(ExpiredPasswordException.class, () -> Runner.run(app, "authenticate", "alice@example.com", "Alice-pass-3"));
        // dave is locked out: his right password answers LOCKED_OUT, not SUCCESS
        assertThrows(AuthenticationFailedException.class, () -> Runner.run(app, "authenticate", "dave@example.com", "Dave-pass-12"));
        // A currentPassword argument makes this the user's own change; a wrong current password
        // fails with E0000014.
        String wrongCurrent = failure(request("{\"op\": \"Modify\", \"nativeIdentity\": \""
                + BOB + "\", \"arguments\": {\"currentPassword\": \"wrong\"}, \"attributes\": [{\"name\": \"password\", \"value\": \"Bob-pass-99\"}]}").get(0));
        assertTrue(wrongCurrent.contains("E0000014"));
        // A too-short password is reported in the result as InvalidRequestException.
        assertTrue(failure(request("{\"op\": \"Modify\", \"nativeIdentity\": \"" + BOB
                + "\", \"attributes\": [{\"name\": \"password\", \"value\": \"short\"}]}").get(0)).contains("InvalidRequestException"));
    }

    @Test
    void entitlementRules() throws Exception {
        // Set gives the full list of groups; removing an application the user doesn't hold directly
        // (AppUser not found) and a role not held are no failures
        List<String> out = request("{\"op\": \"Modify\", \"nativeIdentity\": \"" + ALICE + "\", \"attributes\": ["
                + "{\"name\": \"groups\", \"op\": \"Set\", \"value\": [\"" + ENG + "\", \"" + SALES + "\"]},"
                + "{\"name\": \"applications\", \"op\": \"Remove\", \"value\": [\"" + GITHUB + "\"]},"
                + "{\"name\": \"roles\", \"op\": \"Remove\", \"value\": [\"SUPER_ADMIN\"]}]}");
        // The single request is Committed despite the Remove calls that find nothing to remove.
        assertTrue(out.get(0).contains("\"status\":\"Committed\""));
        Map<String, Object> alice = account(ALICE);
        assertEquals(Set.of(ENG, SALES), set(alice.get("groups")));
        // GITHUB stays because ENG, now one of ALICE's groups, assigns it; SLACK stays as her
        // direct assignment.
        assertEquals(Set.of(SLACK, GITHUB), set(alice.get("applications")));
        request("{\"op\": \"Modify\", \"nativeIdentity\": \"" + BOB + "\", \"attributes\": ["
                + "{\"name\": \"roles\", \"op\": \"Remove\", \"value\": [\"READ_ONLY_ADMIN\"]}]}");
        // Removing BOB's only role leaves an empty roles list rather than a missing attribute.
        assertEquals(List.of(), account(BOB).get("roles"));
    }
}
