/*
 * Runs AtlassianConnector's test, iterate, get and provisioning jobs through Runner and Jobs
 * against the Jira Cloud routes of a local REST server. setUp starts a new server on a free port
 * for each test and writes its URL into the app definition as siteURL, and tearDown stops it, so
 * writes from provisioning never reach another test. Results are checked in two ways: from the
 * job's JSON output, through byId and parse, and directly in the server's store, through stored.
 * One test builds the permissions and roles helpers by hand, and the last one counts the
 * "Connection evictor" threads left alive after an aggregation.
 */
package eldevan.connector.atlassian;

import static host.Jobs.attributes;
import static host.Jobs.byId;
import static host.Jobs.definition;
import static host.Jobs.line;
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
import java.util.stream.Collectors;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import eldevan.InvalidConfigurationException;
import eldevan.ObjectNotFoundException;
import host.Jobs;
import host.Runner;
import targets.rest.RestStandIn;
import targets.rest.atlassian.AtlassianCloudRoutes;

/**
 * AtlassianConnector's jobs, run as the host runs them from stubs/apps/atlassian.json (pages of 2, inactive
 * users aggregated too) against the Jira Cloud routes of the REST stand-in (stubs/data/atlassian) on a free port.
 */
class AtlassianConnectorTest {

    /**
     * Account ids in the order the account aggregation is expected to return them.
     */
    static final String ADMIN = "acc-0001-admin", ALICE = "acc-0002-alice", BOB = "acc-0003-bob",
            CAROL = "acc-0004-carol", DAVE = "acc-0006-dave", ERIN = "acc-0007-erin";

    /**
     * A new server per test, so each test sees the same store whatever the tests before it
     * provisioned.
     */
    RestStandIn server;
    Map<String, Object> app;

    @TempDir
    Path tmp;

    @BeforeEach
    void setUp() throws Exception {
        // Port 0 lets the system pick a free port; server.url() carries the port that was chosen.
        server = RestStandIn.start(0, new AtlassianCloudRoutes());
        app = definition("stubs/apps/atlassian.json", "siteURL", server.url());
    }

    @AfterEach
    void tearDown() {
        server.stop();
    }

    /**
     * Reads one account through the get job and parses its single output line into a map.
     */
    Map<String, Object> account(String id) throws Exception {
        return parse(Runner.run(app, "get", "account", id).get(0));
    }

    /**
     * Store tables are prefixed with "atlassian/", for example "atlassian/users".
     */
    Map<String, Object> stored(String table, String id) {
        return server.store().get("atlassian/" + table, id);
    }

    /**
     * Builds a plan from the requests at the given indexes of the plan file and provisions it in a
     * single run.
     */
    List<String> planned(int... indexes) throws Exception {
        return provision(someRequests("stubs/plans/atlassian.json", indexes));
    }

    /**
     * The tmp directory is handed to Jobs.provision for each run.
     */
    List<String> provision(String plan) throws Exception {
        return Jobs.provision(app, tmp, plan);
    }

    @Test
    void checksTheConnectionWithTheApiToken() throws Exception {
        assertEquals(List.of("test: ok"), Runner.run(app, "test"));
        // The token is wrong for both checks that follow, so the second check shows that a wrong
        // email address is reported in place of the token error.
        attributes(app).put("apiToken", "jira-standin-api-token-9876543210");
        assertEquals("err_msg_atlassian_invalid_api_token",
                assertThrows(InvalidConfigurationException.class, () -> Runner.run(app, "test")).getMessage());
        attributes(app).put("emailAddress", "nobody@jira.example.com");
        assertEquals("err_msg_atlassian_invalid_email",
                assertThrows(InvalidConfigurationException.class, () -> Runner.run(app, "test")).getMessage());
    }

    @Test
    void aggregatesAccountsOverSeveralPagesWithGroupsRolesAndPermissions() throws Exception {
        // 7 accounts in pages of 2; the app account is left out, inactive ones are marked disabled
        Map<String, Map<String, Object>> accounts = byId(Runner.run(app, "iterate", "account"), "accountId");
        // Compared as lists, so both the membership and the order of the accounts are checked.
        assertEquals(List.of(ADMIN, ALICE, BOB, CAROL, DAVE, ERIN), new ArrayList<>(accounts.keySet()));
        Map<String, Object> alice = accounts.get(ALICE);
        assertEquals(List.of("jira-software-users", "confluence-users"), alice.get("groups"));
        // Project roles read as "projectId/roleId".
        assertEquals(List.of("10000/10003", "10001/10002"), alice.get("projectRoles"));
        assertEquals("[{target=Default Permission Scheme/BROWSE_PROJECTS (10000), rights=Allow, annotation=10000/10101}, "
                + "{target=Website Scheme/ADMINISTER_PROJECTS (10001), rights=Allow, annotation=10001/10103}]",
                alice.get("*permissions*").toString());
        // An active account has no "*disabled*" key at all, rather than false.
        assertNull(alice.get("*disabled*"));
        assertEquals(true, accounts.get(CAROL).get("*disabled*"));
        // An account may have no "*permissions*" key.
        assertNull(accounts.get(ADMIN).get("*permissions*"));

        // Switched off on the same app, the next aggregation is expected to leave out CAROL and
        // ERIN.
        attributes(app).put("aggregateInactiveUsers", false);
        assertEquals(List.of(ADMIN, ALICE, BOB, DAVE),
                new ArrayList<>(byId(Runner.run(app, "iterate", "account"), "accountId").keySet()));
    }

    @Test
    void aggregatesGroupsAndProjectRoles() throws Exception {
        Map<String, Map<String, Object>> groups = byId(Runner.run(app, "iterate", "group"), "name");
        assertEquals(List.of("jira-administrators", "jira-software-users", "confluence-users", "payroll-team", "contractors"),
                new ArrayList<>(groups.keySet()));
        assertEquals(List.of("SINGLE (Users of this group may use Confluence)"), groups.get("confluence-users").get("labels"));
        // three projects, in two pages, with two roles each
        Map<String, Map<String, Object>> roles = byId(Runner.run(app, "iterate", "ProjectRole"), "projectRoleId");
        // Six ids: three projects with roles 10002 and 10003 each, ordered by project and then by
        // role.
        assertEquals(List.of("10000/10002", "10000/10003", "10001/10002", "10001/10003", "10002/10002", "10002/10003"),
                new ArrayList<>(roles.keySet()));
        assertEquals("Operations/Developers", roles.get("10002/10003").get("displayName"));
    }

    @Test
    void readsOneAccountAndOneGroup() throws Exception {
        Map<String, Object> bob = account(BOB);
        assertEquals("bob@jira.example.com", bob.get("emailAddress"));
        assertEquals(List.of("jira-software-users", "payroll-team"), bob.get("groups"));
        assertEquals(List.of("10000/10003", "10002/10003"), bob.get("projectRoles"));
        // Groups are read by name and return their own groupId.
        assertEquals("g-0004-payroll", parse(Runner.run(app, "get", "group", "payroll-team").get(0)).get("groupId"));
        assertThrows(ObjectNotFoundException.class, () -> account("acc-9999"));
        assertThrows(ObjectNotFoundException.class, () -> Runner.run(app, "get", "group", "payroll"));
        // an inactive account is not found unless inactive ones are aggregated
        assertEquals(true, account(CAROL).get("*disabled*"));
        attributes(app).put("aggregateInactiveUsers", false);
        // The same account, once found, is not found after the switch, so get follows
        // aggregateInactiveUsers too.
        assertThrows(ObjectNotFoundException.class, () -> account(CAROL));
    }

    @Test
    void filtersAccountsByTheStartOfTheirNameOrEmail() throws Exception {
        // active ones from the user search; with inactive ones, those of the full list that match too
        attributes(app).put("accountFilterQuery", "a");
        attributes(app).put("aggregateInactiveUsers", false);
        assertEquals(List.of(ADMIN, ALICE), new ArrayList<>(byId(Runner.run(app, "iterate", "account"), "accountId").keySet()));
        attributes(app).put("accountFilterQuery", "B;c;Erin@");
        attributes(app).put("aggregateInactiveUsers", true);
        assertEquals(List.of(CAROL, ERIN), new ArrayList<>(byId(Runner.run(app, "iterate", "account"), "accountId").keySet()));
    }

    @Test
    @SuppressWarnings("unchecked")
    void createsAnAccountWithItsGroupAndRole() throws Exception {
        // The "object" field of the first output line holds the account as created, including the
        // id the server gave it.
        Map<String, Object> frank = (Map<String, Object>) parse(planned(0).get(0)).get("object");
        String id = (String) frank.get("accountId");
        assertEquals("Frank Fisher", stored("users", id).get("displayName"));
        assertEquals(List.of("jira-software-users"), frank.get("groups"));
        assertEquals(List.of("10002/10003"), frank.get("projectRoles"));
        // The new id must also appear in the group's stored member list, not only on the account.
        assertTrue(stored("groups", "jira-software-users").get("members").toString().contains(id));
    }

    @Test
    void modifiesGroupsRolesAndPermissions() throws Exception {
        assertTrue(planned(1).get(0).contains("\"status\":\"Committed\""));
        Map<String, Object> alice = account(ALICE);
        assertEquals(List.of("jira-software-users", "payroll-team"), alice.get("groups"));
        assertEquals(List.of("10001/10002", "10002/10002"), alice.get("projectRoles"));
        // The regex cuts each "{target=..., rights=..., annotation=...}" entry down to its target,
        // so "{target=Website Scheme/ADMINISTER_PROJECTS (10001), rights=Allow, ...}" becomes
        // "Website Scheme/ADMINISTER_PROJECTS (10001)".
        assertEquals("[Default Permission Scheme/BROWSE_PROJECTS (10000), Default Permission Scheme/CREATE_ISSUES (10000)]",
                alice.get("*permissions*").toString().replaceAll("\\{target=([^,]*),[^}]*\\}", "$1"));
    }

    @Test
    void deletesAnAccountAndCreatesAndDeletesGroups() throws Exception {
        // Three plan requests run in one provisioning job.
        planned(2, 3, 4);
        assertNull(stored("users", DAVE));
        assertThrows(ObjectNotFoundException.class, () -> account(DAVE));
        // A deleted account must also be gone from the stored actors of project 10001.
        assertFalse(stored("projects", "10001").get("actors").toString().contains(DAVE));
        // The newly created group is stored with an empty member list.
        assertEquals(List.of(), stored("groups", "release-managers").get("members"));
        assertNull(stored("groups", "contractors"));
    }

    @Test
    void provisioningRules() throws Exception {
        // adding a group the user is already in only warns; a role not in "project/role" form fails the
        // request; a create whose email is taken fails
        List<String> out = provision("{\"requests\": ["
                + "{\"objectType\": \"account\", \"op\": \"Modify\", \"nativeIdentity\": \"" + BOB + "\", \"attributes\": ["
                + "{\"name\": \"groups\", \"op\": \"Add\", \"value\": [\"payroll-team\", \"confluence-users\"]}]},"
                + "{\"objectType\": \"account\", \"op\": \"Modify\", \"nativeIdentity\": \"" + BOB + "\", \"attributes\": ["
                + "{\"name\": \"projectRoles\", \"op\": \"Add\", \"value\": \"10002\"}]},"
                + "{\"objectType\": \"account\", \"op\": \"Create\", \"nativeIdentity\": \"x\", \"attributes\": ["
                + "{\"name\": \"emailAddress\", \"value\": \"alice@jira.example.com\"}]}]}");
        // Four output lines are read for three requests, so the output indexes are not the request
        // indexes.
        assertTrue(out.get(0).contains("\"status\":\"Committed\""));
        assertEquals(List.of("jira-software-users", "confluence-users", "payroll-team"), account(BOB).get("groups"));
        assertTrue(out.get(2).contains("\"status\":\"Failed\""));
        assertTrue(out.get(3).contains("\"status\":\"Failed\"") && out.get(3).contains("already exists"));
    }

    @Test
    void aGroupThatFailsStaysFailedWhenALaterGroupIsGiven() throws Exception {
        // Asks for an unknown group before an existing one in one attribute request.
        List<String> out = provision("{\"requests\": [{\"objectType\": \"account\", \"op\": \"Modify\", \"nativeIdentity\": \"" + BOB
                + "\", \"attributes\": [{\"name\": \"groups\", \"op\": \"Add\", \"value\": [\"no-such-group\", \"confluence-users\"]}]}]}");
        assertTrue(line(out, BOB + " groups:").contains("\"status\":\"Failed\""), out.toString());
        // The group after the failed one is still given to the account.
        assertTrue(account(BOB).get("groups").toString().contains("confluence-users"));
    }

    @Test
    void createsReadsAndGivesAGroupWhoseNameHasASpace() throws Exception {
        List<String> out = provision("{\"requests\": ["
                + "{\"objectType\": \"group\", \"op\": \"Create\", \"nativeIdentity\": \"payroll admins\", \"attributes\": ["
                + "{\"name\": \"name\", \"value\": \"payroll admins\"}]},"
                + "{\"objectType\": \"account\", \"op\": \"Modify\", \"nativeIdentity\": \"" + BOB + "\", \"attributes\": ["
                + "{\"name\": \"groups\", \"op\": \"Add\", \"value\": [\"payroll admins\"]}]}]}");
        // The create's output carries the new group's object, which starts with its groupId.
        assertTrue(out.get(0).contains("\"object\":{\"groupId\""), out.toString());
        assertTrue(line(out, BOB + " groups:").contains("\"status\":\"Committed\""), out.toString());
        // The name with a space reads back the same through the get job.
        assertEquals("payroll admins", parse(Runner.run(app, "get", "group", "payroll admins").get(0)).get("name"));
    }

    @Test
    void aPermissionsOrRolesHelperMadeWithoutAThreadCountStillGathers() throws Exception {
        // A configuration built by hand with base URL, credentials, API version "2" and page size
        // 2, and no thread count set.
        AtlassianConfigurations c = new AtlassianConfigurations();
        c.setBaseURL(server.url());
        c.setUsername((String) attributes(app).get("emailAddress"));
        c.setPassword((String) attributes(app).get("apiToken"));
        c.setApiVersion("2");
        c.setPageSize(2);
        AtlassianPermissions permissions = new AtlassianPermissions(true);
        permissions.preparePermissionsCache(c);
        // The cache built by the helper holds two permissions for ALICE, the same two that the
        // aggregation reports.
        assertEquals(2, ((List<?>) permissions.getPermissionCache().get(ALICE)).size());
        AtlassianRoles roles = new AtlassianRoles(true);
        roles.prepareProjectRoleCache(c, null);
        // The roles cache keeps its "Project/Role (projectId/roleId)" entries for ALICE in project
        // order; the second argument is passed as null.
        assertEquals("[Payroll/Developers (10000/10003), Website/Administrators (10001/10002)]", String.valueOf(roles.getProjectRoleCache().get(ALICE)));
    }

    static Set<Thread> evictors() {
        // Collects the live threads whose names start with "Connection evictor".
        return Thread.getAllStackTraces().keySet().stream()
                .filter(t -> t.isAlive() && t.getName().startsWith("Connection evictor")).collect(Collectors.toSet());
    }

    @Test
    void anAggregationLeavesNoHttpClientOpen() throws Exception {
        // each closed client's evictor thread ends; one left running is a client that was never closed
        Set<Thread> before = evictors();
        // Six accounts, as in the default aggregation with inactive users included.
        assertEquals(6, Runner.run(app, "iterate", "account").size());
        Set<Thread> left = evictors();
        left.removeAll(before);
        for (Thread t : left)
            t.join(2000);
        assertEquals(0, left.stream().filter(Thread::isAlive).count());
    }
}
