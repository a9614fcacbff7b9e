/*
 * Runs the Zendesk connector end to end through Runner's test, iterate, get and provision jobs.
 * Each test first starts a RestStandIn with ZendeskRoutes on a free port and loads the app
 * definition with its host pointed at that server. Assertions check either the lines the runner
 * prints or the server's Store directly, so provisioning effects are verified on the stored rows
 * and not only on what the connector echoes back. Server, store and definition are rebuilt before
 * every test, so attribute edits, seeded rows and replaced routes in one test don't carry into
 * another.
 */
package eldevan.connector.zendesk;

import static host.Jobs.attributes;
import static host.Jobs.definition;
import static host.Jobs.failure;
import static host.Jobs.line;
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

import eldevan.ConnectorException;
import eldevan.InsufficientPermissionException;
import eldevan.InvalidConfigurationException;
import eldevan.InvalidRequestException;
import eldevan.ObjectNotFoundException;
import host.Jobs;
import host.Runner;
import targets.rest.RestStandIn;
import targets.rest.Store;
import targets.rest.zendesk.ZendeskRoutes;

/**
 * ZendeskConnector's jobs, run as the host runs them from stubs/apps/zendesk.json against the REST
 * stand-in (seeded from stubs/data/zendesk) on a free port.
 */
class ZendeskConnectorTest {

    /**
     * Replaced in setUp before each test and stopped in tearDown; tests may swap its routes with
     * server.route.
     */
    RestStandIn server;
    /**
     * The server's tables, which tests read to check provisioning and write to seed settings such
     * as the rate limit.
     */
    Store store;
    /**
     * The definition map the runner reads on every call, so an attributes(app).put takes effect on
     * the next Runner.run in the same test.
     */
    Map<String, Object> app;

    /**
     * JUnit's per-test directory; provision writes plan.json here, and each call overwrites the
     * previous plan.
     */
    @TempDir
    Path tmp;

    @BeforeEach
    void setUp() throws Exception {
        // Port 0 lets the system pick a free port, and server.url() then carries that real port
        // into the definition.
        server = RestStandIn.start(0, new ZendeskRoutes());
        store = server.store();
        // Overrides the definition's host attribute so every connector call reaches this server.
        app = definition("stubs/apps/zendesk.json", "host", server.url());
    }

    @AfterEach
    void tearDown() {
        // Stopping here frees the port and the server before the next test starts its own.
        server.stop();
    }

    /**
     * Wraps the comma-separated request objects into {"requests": [...]} in tmp/plan.json; the
     * result has one line per request, in request order.
     */
    List<String> provision(String requests) throws Exception {
        return Runner.run(app, "provision", Jobs.requestsFile(tmp, requests));
    }

    /** The ids of the groups (or organizations) a user belongs to, as the stand-in holds them. */
    List<String> memberships(String table, String field, String userId) {
        // Scans the whole table and compares user_id through String.valueOf, so numeric and string
        // ids both match; the order follows store.list.
        List<String> out = new ArrayList<>();
        for (Map<String, Object> m : store.list(table))
            if (userId.equals(String.valueOf(m.get("user_id"))))
                out.add(String.valueOf(m.get(field)));
        return out;
    }

    @Test
    void checksTheConnection() throws Exception {
        // With the right credentials the test job prints exactly "test: ok"; a wrong password
        // draws a 401, which surfaces as InvalidConfigurationException.
        assertEquals(List.of("test: ok"), Runner.run(app, "test"));
        attributes(app).put("password", "wrong");
        ConnectorException e = assertThrows(InvalidConfigurationException.class, () -> Runner.run(app, "test"));
        assertTrue(e.getMessage().contains("returned 401"));
    }

    @Test
    void aggregatesAccountsGroupsOrganizationsAndRolesOverPages() throws Exception {
        // pages of two; Gus (deactivated) and the deleted group Old Team are left out
        List<String> accounts = Runner.run(app, "iterate", "account");
        assertEquals(5, accounts.size());
        // line returns "" when no line holds the text, so this asserts that no Gus line was
        // printed at all.
        assertFalse(line(accounts, "Gus").contains("Gus"));
        String ben = line(accounts, "Ben Agent");
        // Group memberships come out as a list of id strings, and the custom role id is a string
        // as well.
        assertTrue(ben.contains("\"groups\":[\"2001\",\"2002\"]") && ben.contains("\"custom_role_id\":\"4001\""));
        assertTrue(line(accounts, "Ada Admin").contains("\"organizations\":[\"3001\"]"));
        assertTrue(line(accounts, "Ada Admin").contains("\"user_fields_department\":\"IT\""));
        // An account the connector reports as disabled carries the "*disabled*" attribute set to
        // true.
        assertTrue(line(accounts, "Cleo Agent").contains("\"*disabled*\":true"));
        List<String> groups = Runner.run(app, "iterate", "group");
        assertEquals(3, groups.size());
        assertFalse(String.join("", groups).contains("Old Team"));
        List<String> organizations = Runner.run(app, "iterate", "organization");
        assertEquals(3, organizations.size());
        assertTrue(line(organizations, "Acme").contains("\"organization_fields_region\":\"EMEA\""));
        assertEquals(3, Runner.run(app, "iterate", "customAgentRole").size());
    }

    @Test
    void readsOneAccount() throws Exception {
        String ben = Runner.run(app, "get", "account", "1002").get(0);
        assertTrue(ben.contains("\"email\":\"ben@example.com\"") && ben.contains("\"groups\":[\"2001\",\"2002\"]"));
        // Each of these ids must fail with ObjectNotFoundException rather than produce an empty
        // result.
        assertThrows(ObjectNotFoundException.class, () -> Runner.run(app, "get", "account", "1006"));
        assertThrows(ObjectNotFoundException.class, () -> Runner.run(app, "get", "account", "999"));
        assertThrows(ObjectNotFoundException.class, () -> Runner.run(app, "get", "group", "2004"));
    }

    @Test
    void aggregatesTheAccountsOfTheConfiguredFilter() throws Exception {
        // The filter goes in as a runner argument holding a role[] query; only the three admins
        // and agents come back, and no end-user line appears.
        List<String> staff = Runner.run(app, "iterate", "account", "--accountFilterAttribute=role[]=admin&role[]=agent");
        assertEquals(3, staff.size());
        assertFalse(String.join("", staff).contains("end-user"));
    }

    @Test
    void provisionsThePlan() throws Exception {
        // Runs the whole plan file: 14 result lines, all Committed. The first one is Fay's create,
        // whose new id 1007 is checked through the memberships below.
        List<String> out = Runner.run(app, "provision", "stubs/plans/zendesk.json");
        assertEquals(14, out.size());
        assertTrue(out.stream().allMatch(l -> l.contains("\"status\":\"Committed\"")));
        assertTrue(out.get(0).contains("\"name\":\"Fay Agent\"") && out.get(0).contains("\"groups\":[\"2002\"]"));
        assertEquals(List.of("2002"), memberships("group_memberships", "group_id", "1007"));
        assertEquals(List.of("3002"), memberships("organization_memberships", "organization_id", "1007"));
        // Ben's row is read after the plan to confirm that the modified fields reached the store.
        Map<String, Object> ben = store.get("users", "1002");
        assertEquals(List.of("2002", "2003"), memberships("group_memberships", "group_id", "1002"));
        assertEquals("Dublin", ben.get("time_zone"));
        assertEquals("4002", ben.get("custom_role_id"));
        assertEquals("Ben-pass-22", ben.get("password"));
        assertEquals(true, store.get("users", "1004").get("suspended"));
        assertEquals(false, store.get("users", "1003").get("suspended"));
        // A deleted user leaves no row, while the deleted group 2001 below stays in the store
        // flagged deleted.
        assertNull(store.get("users", "1005"));
        assertEquals(true, store.get("groups", "2001").get("deleted"));
        assertEquals("New hires", store.get("groups", "2005").get("description"));
        // Ada (1001) ends the plan with no group memberships left.
        assertEquals(List.of(), memberships("group_memberships", "group_id", "1001"));
        assertEquals("Renewed", store.get("organizations", "3002").get("notes"));
        assertNull(store.get("organizations", "3003"));
        assertEquals("Umbrella", store.get("organizations", "3004").get("name"));
        assertEquals("Auditor", store.get("custom_roles", "4004").get("name"));
        assertNull(store.get("custom_roles", "4003"));
        // an update that only clears an attribute clears it
        assertTrue(provision("{\"objectType\": \"group\", \"nativeIdentity\": \"2002\", \"attributes\": ["
                + "{\"name\": \"description\", \"value\": null}]}").get(0).contains("\"status\":\"Committed\""));
        // The null value reached the stored group, so its description reads back as null.
        assertNull(store.get("groups", "2002").get("description"));
    }

    @Test
    void setOfGroupsKeepsHeldOnesAndRemovesTheRest() throws Exception {
        // Ben holds 2001 and 2002: 2001 goes, 2002 stays, 2003 is added
        String out = provision("{\"op\": \"Modify\", \"nativeIdentity\": \"1002\", \"attributes\": ["
                + "{\"name\": \"groups\", \"op\": \"Set\", \"value\": [\"2002\", \"2003\"]}]}").get(0);
        // The result line lists the final set in order, and the stored memberships agree with it.
        assertTrue(out.contains("\"groups\":[\"2002\",\"2003\"]"));
        assertEquals(List.of("2002", "2003"), memberships("group_memberships", "group_id", "1002"));
        // a soft delete only deactivates; the service returns the now inactive user, and the delete is committed
        assertTrue(provision("{\"op\": \"Delete\", \"nativeIdentity\": \"1004\"}").get(0).contains("\"status\":\"Committed\""));
        assertEquals(false, store.get("users", "1004").get("active"));
    }

    @Test
    void signsInWithOAuth2() throws Exception {
        // Switches to an OAuth2 password grant whose token endpoint is on the same server, so the
        // get below signs in through it.
        attributes(app).put("authenticationType", "OAuth2");
        attributes(app).put("grant_type", "PASSWORD");
        attributes(app).put("token_url", server.url() + "/oauth/tokens");
        attributes(app).put("client_id", "governance");
        attributes(app).put("client_secret", "Zd-client-secret");
        assertTrue(Runner.run(app, "get", "account", "1001").get(0).contains("Ada Admin"));
        attributes(app).put("client_secret", "wrong");
        // A wrong client secret fails the token request, and the test job reports it as
        // InvalidConfigurationException.
        assertThrows(InvalidConfigurationException.class, () -> Runner.run(app, "test"));
    }

    @Test
    void refusalsBecomeTheirExceptions() throws Exception {
        // 422: an email in use, a short password
        assertTrue(failure(provision("{\"op\": \"Create\", \"nativeIdentity\": \"x\", \"attributes\": ["
                + "{\"name\": \"name\", \"value\": \"Ben Again\"}, {\"name\": \"email\", \"value\": \"ben@example.com\"}]}").get(0)).contains("InvalidRequestException"));
        // A 422 on one request fails only that line: failure returns its messages because the
        // status is Failed, and nothing is thrown.
        assertTrue(failure(provision("{\"op\": \"Modify\", \"nativeIdentity\": \"1002\", \"attributes\": ["
                + "{\"name\": \"password\", \"value\": \"short\"}]}").get(0)).contains("InvalidRequestException"));
        // 403: an agent may sign in but not administer
        attributes(app).put("username", "ben@example.com");
        // Signs in as the agent Ben, whose calls the server answers with 403.
        attributes(app).put("password", "Ben-pass-1");
        assertThrows(InsufficientPermissionException.class, () -> Runner.run(app, "test"));
        // the settings are checked before any call
        attributes(app).put("authenticationType", "OAuth2");
        // No token_url or client settings were set in this test, so OAuth2 is refused before any
        // request is sent.
        assertThrows(InvalidConfigurationException.class, () -> Runner.run(app, "test"));
        // An unknown authentication type is refused the same way.
        attributes(app).put("authenticationType", "Digest");
        assertThrows(InvalidConfigurationException.class, () -> Runner.run(app, "test"));
        attributes(app).remove("host");
        assertThrows(InvalidConfigurationException.class, () -> Runner.run(app, "test"));
    }

    @Test
    void waitsOutTheRateLimitThenGivesUp() throws Exception {
        // two calls a second: the third call of a read (user, groups, organizations) waits and goes through
        store.put("account", "1", Map.of("id", 1, "rate_limit", 2, "rate_limit_window_seconds", 1));
        assertTrue(Runner.run(app, "get", "account", "1002").get(0).contains("Ben Agent"));
        // with one attempt allowed, a limited call fails at once
        attributes(app).put("rateLimitMaxRetryCount", 1);
        ConnectorException e = assertThrows(InvalidRequestException.class, () -> Runner.run(app, "get", "account", "1002"));
        assertTrue(e.getMessage().contains("err_msg_zendesk_transaction_reach"));
        // a 503 without Retry-After waits the configured time and tries again
        server.route("GET", "/api/v2/users/1002", call -> RestStandIn.Reply.json(503, Map.of("error", "Unavailable")));
        attributes(app).put("rateLimitMaxRetryCount", 2);
        attributes(app).put("rateLimitRetryAfterSeconds", 0);
        e = assertThrows(InvalidRequestException.class, () -> Runner.run(app, "get", "account", "1002"));
        assertTrue(e.getMessage().contains("err_msg_zendesk_transaction_reach"));
    }
}
