package eldevan.connector;

import static host.Jobs.attributes;
import static host.Jobs.definition;
import static host.Jobs.failure;
import static host.Jobs.line;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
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

import eldevan.ConnectorException;
import eldevan.InvalidConfigurationException;
import eldevan.InvalidRequestException;
import eldevan.ObjectNotFoundException;
import host.Jobs;
import host.Runner;
import targets.rest.RestStandIn;
import targets.rest.Store;
import targets.rest.gotomeeting.GoToMeetingRoutes;

/**
 * The GoToMeeting connector's jobs, run as the host runs them from stubs/apps/gotomeeting.json against
 * the REST stand-in (seeded from stubs/data/gotomeeting) on a free port.
 */
class GoToMeetingTest {

    /**
     * Ids of seeded users and groups that the tests read and modify.
     */
    static final String BRUNO = "7300000000000002";
    static final String CHLOE = "7300000000000003";
    static final String SALES = "6100000000000002";
    static final String SUPPORT = "6100000000000003";

    RestStandIn server;
    Store store;
    Map<String, Object> app;

    @TempDir
    Path tmp;

    @BeforeEach
    void setUp() throws Exception {
        server = RestStandIn.start(0, new GoToMeetingRoutes());
        store = server.store();
        app = definition("stubs/apps/gotomeeting.json", "goToMeetingUrl", server.url() + "/admin/rest",
                "token_url", server.url() + "/oauth/v2/token");
    }

    @AfterEach
    void tearDown() {
        server.stop();
    }

    List<String> provision(String requests) throws Exception {
        // The request JSON is written to a file under tmp and the job's lines come back unchanged;
        // callers read get(0) for the single request.
        return Runner.run(app, "provision", Jobs.requestsFile(tmp, requests));
    }

    @Test
    void checksTheConnection() throws Exception {
        assertEquals(List.of("test: ok"), Runner.run(app, "test"));
        attributes(app).put("refresh_token", "wrong");
        ConnectorException e = assertThrows(InvalidConfigurationException.class, () -> Runner.run(app, "test"));
        assertTrue(e.getMessage().contains("generating access token"));
    }

    @Test
    void aggregatesAccountsAndGroupsOverPages() throws Exception {
        // pages of two by offset, until a page comes back empty
        List<String> accounts = Runner.run(app, "iterate", "account");
        // Five accounts in all, gathered across several pages.
        assertEquals(5, accounts.size());
        assertTrue(line(accounts, "alice@").contains("\"adminRoles\":[\"SUPER_USER\"]"));
        assertTrue(line(accounts, "dev@").contains("\"*disabled*\":true"));
        List<String> groups = Runner.run(app, "iterate", "group");
        assertEquals(3, groups.size());
        // Group lines carry a count of their organizers; Sales has two.
        assertTrue(line(groups, "Sales").contains("\"NumberOfOrganizers\":2"));
    }

    @Test
    void readsOneAccount() throws Exception {
        String bruno = Runner.run(app, "get", "account", BRUNO).get(0);
        // A single group comes back as a plain string value.
        assertTrue(bruno.contains("\"Email\":\"bruno@acme.example\"") && bruno.contains("\"Groups\":\"" + SALES + "\""));
        assertThrows(ObjectNotFoundException.class, () -> Runner.run(app, "get", "account", "7300000000000999"));
        // Reading a single group is refused as a configuration error, not as a not-found.
        assertThrows(InvalidConfigurationException.class, () -> Runner.run(app, "get", "group", SALES));
    }

    @Test
    void provisionsThePlan() throws Exception {
        // The plan file is passed by path, not through requestsFile.
        List<String> out = Runner.run(app, "provision", "stubs/plans/gotomeeting.json");
        // Four result lines, and all of them must be Committed.
        assertEquals(4, out.size());
        assertTrue(out.stream().allMatch(l -> l.contains("\"status\":\"Committed\"")));
        // The created user, read from the store under its expected id.
        Map<String, Object> fiona = store.get("users", "7300000000000101");
        assertEquals("fiona@acme.example", fiona.get("email"));
        assertEquals(SALES, fiona.get("groupKey"));
        assertEquals(List.of("RUN_REPORTS"), fiona.get("adminRoles"));
        Map<String, Object> bruno = store.get("users", BRUNO);
        assertEquals("pt_BR", bruno.get("locale"));
        assertEquals(List.of("MANAGE_USERS"), bruno.get("adminRoles"));
        assertEquals(SUPPORT, bruno.get("groupKey"));
        Map<String, Object> chloe = store.get("users", CHLOE);
        // After the plan, chloe holds no roles and no group.
        assertEquals(List.of(), chloe.get("adminRoles"));
        assertNull(chloe.get("groupKey"));
        // This user was deleted by the plan.
        assertNull(store.get("users", "7300000000000005"));
    }

    @Test
    void rolesAndGroupsFollowTheirOperations() throws Exception {
        // Set replaces the roles held; an unknown group fails only its item
        String out = provision("{\"op\": \"Modify\", \"nativeIdentity\": \"" + CHLOE + "\", \"attributes\": ["
                + "{\"name\": \"adminRoles\", \"op\": \"Set\", \"value\": [\"RUN_REPORTS\", \"MANAGE_SEATS\"]},"
                + "{\"name\": \"Groups\", \"op\": \"Add\", \"value\": \"6100000000000999\"}]}").get(0);
        // The item with the unknown group fails on its own, and the request as a whole still
        // commits.
        assertTrue(out.contains("\"status\":\"Committed\""));
        assertEquals(Set.of("RUN_REPORTS", "MANAGE_SEATS"), new HashSet<>((List<?>) store.get("users", CHLOE).get("adminRoles")));
        // The unknown group did not replace chloe's group, which is still SALES.
        assertEquals(SALES, store.get("users", CHLOE).get("groupKey"));
        // a role the API doesn't know is refused (400)
        assertTrue(failure(provision("{\"op\": \"Modify\", \"nativeIdentity\": \"" + CHLOE
                + "\", \"attributes\": [{\"name\": \"adminRoles\", \"op\": \"Add\", \"value\": \"OWNER\"}]}").get(0)).contains("InvalidRequestException"));
        // an email in use (409)
        assertTrue(failure(provision("{\"op\": \"Create\", \"nativeIdentity\": \"x\", \"attributes\": ["
                + "{\"name\": \"email\", \"value\": \"bruno@acme.example\"}]}").get(0)).contains("Exception"));
        // Still five users, so the create with an email already in use stored nothing.
        assertEquals(5, store.list("users").size());
    }

    @Test
    void refusesWhatItDoesNotHandleAndBadSettings() throws Exception {
        // Disable, Enable and deleting a group each fail their item with a configuration error,
        // not by throwing from the job.
        assertTrue(failure(provision("{\"op\": \"Disable\", \"nativeIdentity\": \"" + BRUNO + "\"}").get(0)).contains("InvalidConfigurationException"));
        assertTrue(failure(provision("{\"op\": \"Enable\", \"nativeIdentity\": \"" + BRUNO + "\"}").get(0)).contains("InvalidConfigurationException"));
        assertTrue(failure(provision("{\"objectType\": \"group\", \"op\": \"Delete\", \"nativeIdentity\": \"" + SALES + "\"}").get(0)).contains("InvalidConfigurationException"));
        // 121 is refused when the connection is tested.
        attributes(app).put("pageSize", 121);
        assertThrows(InvalidConfigurationException.class, () -> Runner.run(app, "test"));
        // Puts back a valid page size, so the next check fails only because account_id is missing.
        attributes(app).put("pageSize", 2);
        attributes(app).remove("account_id");
        assertThrows(InvalidConfigurationException.class, () -> Runner.run(app, "test"));
    }
}
