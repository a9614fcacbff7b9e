/*
 * Runs AtlassianServerConnector's test, iterate, get and provisioning jobs through Runner and Jobs
 * against the Jira Server routes of a local REST server. For each test, setUp starts a new server
 * on a free port and writes its URL into the app definition as baseURL, and tearDown stops it, so
 * provisioned changes stay inside one test. Accounts here are keyed by name, and project roles
 * read as "Project/Role (ids)". Results are checked in the job output and in the server's store,
 * which also shows passwords and active flags.
 */
package eldevan.connector.atlassian;

import static host.Jobs.attributes;
import static host.Jobs.byId;
import static host.Jobs.definition;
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

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import eldevan.InvalidConfigurationException;
import eldevan.ObjectNotFoundException;
import host.Jobs;
import host.Runner;
import targets.rest.RestStandIn;
import targets.rest.atlassian.AtlassianServerRoutes;

/**
 * AtlassianServerConnector's jobs, run as the host runs them from stubs/apps/atlassian-server.json (pages of
 * 2, inactive users aggregated too) against the Jira Server routes of the REST stand-in
 * (stubs/data/atlassian-server) on a free port.
 */
class AtlassianServerConnectorTest {

    RestStandIn server;
    Map<String, Object> app;

    @TempDir
    Path tmp;

    @BeforeEach
    void setUp() throws Exception {
        // A new server per test on a port the system picks.
        server = RestStandIn.start(0, new AtlassianServerRoutes());
        app = definition("stubs/apps/atlassian-server.json", "baseURL", server.url());
    }

    @AfterEach
    void tearDown() {
        server.stop();
    }

    /**
     * Sets the filter text and the inactive switch on the app, then returns the names in the order
     * the aggregation gives them.
     */
    List<String> names(String filter, boolean inactive) throws Exception {
        attributes(app).put("accountFilterQuery", filter);
        attributes(app).put("aggregateInactiveUsers", inactive);
        return new ArrayList<>(byId(Runner.run(app, "iterate", "account"), "name").keySet());
    }

    Map<String, Object> account(String id) throws Exception {
        return parse(Runner.run(app, "get", "account", id).get(0));
    }

    /**
     * Store tables are prefixed with "atlassian-server/".
     */
    Map<String, Object> stored(String table, String id) {
        return server.store().get("atlassian-server/" + table, id);
    }

    List<String> planned(int... indexes) throws Exception {
        return provision(someRequests("stubs/plans/atlassian-server.json", indexes));
    }

    List<String> provision(String plan) throws Exception {
        return Jobs.provision(app, tmp, plan);
    }

    @Test
    void checksTheConnectionAsAnAdministrator() throws Exception {
        assertEquals(List.of("test: ok"), Runner.run(app, "test"));
        // A wrong password gives the invalid-credentials key.
        attributes(app).put("password", "wrong");
        assertEquals("err_msg_atlassian_invalid_credentials",
                assertThrows(InvalidConfigurationException.class, () -> Runner.run(app, "test")).getMessage());
        attributes(app).put("username", "alice");
        attributes(app).put("password", "alice-pass-1");
        // Valid credentials of a user that is not an administrator give the forbidden-user key.
        assertEquals("err_msg_atlassian_forbidden_user",
                assertThrows(InvalidConfigurationException.class, () -> Runner.run(app, "test")).getMessage());
    }

    @Test
    void aggregatesAccountsOverSeveralPagesAndGroups() throws Exception {
        Map<String, Map<String, Object>> accounts = byId(Runner.run(app, "iterate", "account"), "name");
        // Seven accounts, including those that are disabled.
        assertEquals(List.of("admin", "alice", "bob", "carol", "dave", "erin", "svc-build"), new ArrayList<>(accounts.keySet()));
        Map<String, Object> alice = accounts.get("alice");
        assertEquals(List.of("jira-software-users", "jira-developers"), alice.get("groups"));
        // without a ProjectRole schema, roles read "project/role (ids)"
        assertEquals(List.of("Payroll/Developers (10000/10003)", "Website/Administrators (10001/10002)"), alice.get("projectRoles"));
        assertTrue(alice.get("*permissions*").toString().contains("Website Scheme/ADMINISTER_PROJECTS (10001)"));
        // Disabled accounts carry "*disabled*" set to true.
        assertEquals(true, accounts.get("erin").get("*disabled*"));
        assertEquals(List.of("jira-administrators", "jira-software-users", "jira-developers", "payroll-team", "contractors"),
                new ArrayList<>(byId(Runner.run(app, "iterate", "group"), "name").keySet()));
    }

    @Test
    void readsOneAccount() throws Exception {
        Map<String, Object> bob = account("bob");
        // An account is fetched by name and carries its own separate key.
        assertEquals("JIRAUSER10002", bob.get("key"));
        assertEquals(List.of("jira-software-users", "payroll-team"), bob.get("groups"));
        assertThrows(ObjectNotFoundException.class, () -> account("nobody"));
    }

    @Test
    void filtersAccountsWithAListOfTexts() throws Exception {
        // each text in turn, a text that finds nobody included; the later texts' users keep their roles
        List<String> lines = Runner.run(app, "iterate", "account", "--accountFilterQuery=Al;x;@jira", "--aggregateInactiveUsers=false");
        // Traced: "Al" yields alice, "x" yields nobody, and "@jira" yields admin, alice, bob and
        // dave, so alice comes twice because neither text starts the other.
        assertEquals(List.of("alice", "admin", "alice", "bob", "dave"), new ArrayList<>(lines.stream().map(l -> (String) parse(l).get("name")).toList()));
        assertEquals(List.of("Website/Developers (10001/10003)"), parse(lines.get(4)).get("projectRoles"));
        assertEquals(List.of("carol", "erin"), names("c;E", true));
        // a text is left out when a later one starts it
        assertEquals(List.of("bob", "svc-build"), names("bob;b", false));
        // or an earlier one, so no account comes twice
        assertEquals(List.of("bob", "svc-build"), Runner.run(app, "iterate", "account", "--accountFilterQuery=b;bob", "--aggregateInactiveUsers=false")
                .stream().map(l -> (String) parse(l).get("name")).toList());
    }

    @Test
    @SuppressWarnings("unchecked")
    void createsAnAccountWithItsPasswordGroupAndRole() throws Exception {
        Map<String, Object> frank = (Map<String, Object>) parse(planned(0).get(0)).get("object");
        assertEquals(List.of("jira-software-users"), frank.get("groups"));
        assertEquals(List.of("Operations/Developers (10002/10003)"), frank.get("projectRoles"));
        // The store holds the password given in the create request.
        assertEquals("frank-pass-1", stored("users", "frank").get("password"));
    }

    @Test
    void modifiesAttributesGroupsRolesAndPermissions() throws Exception {
        assertTrue(planned(1).get(0).contains("\"status\":\"Committed\""));
        Map<String, Object> alice = account("alice");
        assertEquals("Alice Archer-Smith", alice.get("displayName"));
        assertEquals("alice.smith@jira.example.org", alice.get("emailAddress"));
        assertEquals(List.of("jira-software-users", "payroll-team"), alice.get("groups"));
        assertEquals(List.of("Website/Administrators (10001/10002)", "Operations/Administrators (10002/10002)"), alice.get("projectRoles"));
        String permissions = alice.get("*permissions*").toString();
        assertTrue(permissions.contains("CREATE_ISSUES (10000)") && !permissions.contains("Website Scheme/ADMINISTER_PROJECTS"));
    }

    @Test
    void setsPasswords() throws Exception {
        // Request 2 sets a password for bob.
        planned(2);
        assertEquals("bob-pass-2", stored("users", "bob").get("password"));
        // with the current password, the user changes its own; a wrong current one fails
        String request = "{\"requests\": [{\"op\": \"Modify\", \"nativeIdentity\": \"dave\", \"arguments\": {\"currentPassword\": \"%s\"},"
                + " \"attributes\": [{\"name\": \"password\", \"value\": \"dave-pass-2\"}]}]}";
        assertTrue(provision(String.format(request, "wrong")).get(0).contains("\"status\":\"Failed\""));
        // The right current password commits, where the wrong one just failed.
        assertTrue(provision(String.format(request, "dave-pass-1")).get(0).contains("\"status\":\"Committed\""));
        assertEquals("dave-pass-2", stored("users", "dave").get("password"));
    }

    @Test
    void disablesEnablesAndDeletes() throws Exception {
        // Three requests in one run: disable, enable and delete.
        planned(3, 4, 5);
        assertEquals(false, stored("users", "dave").get("active"));
        // Disabling writes active false to the store, and a read shows it as "*disabled*" true.
        assertEquals(true, account("dave").get("*disabled*"));
        // erin, aggregated as disabled before, is active again.
        assertEquals(true, stored("users", "erin").get("active"));
        assertNull(stored("users", "svc-build"));
        // Deleting an account also removes it from its groups' stored members.
        assertFalse(stored("groups", "jira-software-users").get("members").toString().contains("svc-build"));
    }

    @Test
    void createsAndDeletesGroups() throws Exception {
        planned(6, 7);
        assertEquals("release-managers", stored("groups", "release-managers").get("name"));
        assertNull(stored("groups", "contractors"));
        // a group that is there already is refused
        assertTrue(planned(6).get(0).contains("\"status\":\"Failed\""));
    }
}
