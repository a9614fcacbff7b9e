/*
 * Runs CIBConnector's jobs through host.Runner while RestStandIn serves CIBRoutes on a free port.
 * The server is started before each test and stopped after it. setUp reads the definition and
 * points its proxy's port at the live server. Provisioning requests are written to a temporary
 * file first. Results are checked from the jobs' output, and also from the server's store, which
 * shows what the bridge actually saved.
 */
package branobex.connector.cib;

import static host.Jobs.attributesByIdentity;
import static host.Jobs.parse;
import static host.Jobs.requestsFile;
import static org.junit.jupiter.api.Assertions.assertEquals;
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

import branobex.connector.AuthenticationFailedException;
import branobex.connector.ConnectorException;
import branobex.connector.ObjectNotFoundException;
import host.Runner;
import targets.rest.Json;
import targets.rest.RestStandIn;
import targets.rest.cib.CIBRoutes;

/**
 * CIBConnector's jobs, run as the host runs them from stubs/apps/cib.json (the proxied application HRDirectory,
 * its proxy the bridge, blocks of 2) against the bridge's routes on the REST stand-in (stubs/data/cib) on a free port.
 */
class CIBConnectorTest {

    RestStandIn server;
    Map<String, Object> app;

    /**
     * JUnit creates this directory per test; provision writes its request files here.
     */
    @TempDir
    Path tmp;

    @BeforeEach
    void setUp() throws Exception {
        server = RestStandIn.start(0, new CIBRoutes());
        app = Runner.readJson("stubs/apps/cib.json");
        // The port sits in the proxy's attributes, not in the application's own, so that is where
        // the live port must go.
        bridge().put("port", String.valueOf(server.port()));
    }

    @AfterEach
    void tearDown() {
        server.stop();
    }

    @SuppressWarnings("unchecked")
    Map<String, Object> bridge() {
        // Assumes the definition holds a proxy map with an attributes map; changes to the returned
        // map change the definition that the next run uses.
        return (Map<String, Object>) ((Map<String, Object>) app.get("proxy")).get("attributes");
    }

    Map<String, Object> stored(String id) {
        // Reads the saved user straight from the server's store, bypassing the connector; an
        // absent user gives null.
        return server.store().get("cib/HRDirectory/users", id);
    }

    List<String> provision(String requests) throws Exception {
        // Takes the request objects as comma-separated JSON without enclosing brackets, which is
        // why the plan test strips them.
        return Runner.run(app, "provision", requestsFile(tmp, requests));
    }

    @Test
    void checksTheConnectionWithTheBridgeAdmin() throws Exception {
        assertEquals(List.of("test: ok"), Runner.run(app, "test"));
        // Changing the bridge password on the same map makes the next test job fail.
        bridge().put("password", "wrong");
        ConnectorException e = assertThrows(ConnectorException.class, () -> Runner.run(app, "test"));
        // The bridge's own refusal text becomes the exception's message.
        assertEquals("User name or password is not correct.", e.getMessage());
    }

    @Test
    void aggregatesAccountsOverSeveralPagesAndGroups() throws Exception {
        Map<String, Map<String, Object>> accounts = attributesByIdentity(Runner.run(app, "iterate", "account"));
        // Five accounts arrive over several pages. With blocks of 2 that is pages of 2, 2 and 1.
        assertEquals(List.of("alice", "bob", "carol", "dave", "erin"), new ArrayList<>(accounts.keySet()));
        assertEquals(List.of("hr-admins", "all-staff"), accounts.get("alice").get("groups"));
        // A disabled flag comes back as a boolean.
        assertEquals(true, accounts.get("erin").get("IIQDisabled"));
        // Passwords are not returned by aggregation.
        assertNull(accounts.get("alice").get("password"));
        assertEquals(List.of("all-staff", "hr-admins", "it-ops", "payroll"),
                new ArrayList<>(attributesByIdentity(Runner.run(app, "iterate", "group")).keySet()));
    }

    @Test
    void keepsTheFilterOnEveryPageOfTheAggregation() throws Exception {
        // later pages carry only the aggregation's cookie; with blocks of 1 each match is its own page
        bridge().put("blockSize", "1");
        // Two HR matches with blocks of 1 make two pages; both match only if the filter also
        // applies to the second page.
        assertEquals(List.of("alice", "carol"),
                new ArrayList<>(attributesByIdentity(Runner.run(app, "iterate", "account", "department==\"HR\"")).keySet()));
        // Two negated comparisons joined with && exclude both departments.
        assertEquals(List.of("dave", "erin"),
                new ArrayList<>(attributesByIdentity(
                        Runner.run(app, "iterate", "account", "department!=\"HR\" && department!=\"Finance\"")).keySet()));
    }

    @Test
    void aNotFilterMatchesTheOtherAccounts() throws Exception {
        // Negating the comparison returns exactly the accounts the plain HR filter leaves out.
        assertEquals(List.of("bob", "dave", "erin"),
                new ArrayList<>(attributesByIdentity(Runner.run(app, "iterate", "account", "!(department==\"HR\")")).keySet()));
    }

    @Test
    void getsOneAccountOrGroup() throws Exception {
        assertEquals("Finance", attributesByIdentity(Runner.run(app, "get", "account", "bob")).get("bob").get("department"));
        assertEquals("IT Operations", parse(Runner.run(app, "get", "group", "it-ops").get(0)).get("displayName"));
        ObjectNotFoundException e = assertThrows(ObjectNotFoundException.class, () -> Runner.run(app, "get", "account", "nobody"));
        // The message names the identity that was asked for.
        assertEquals("Object nobody not found", e.getMessage());
    }

    @Test
    @SuppressWarnings("unchecked")
    void provisionsThePlanOnTheProxiedApplication() throws Exception {
        List<Object> requests = (List<Object>) Runner.readJson("stubs/plans/cib.json").get("requests");
        // The request array is serialized, then the leading [ and trailing ] are cut off with
        // anchored patterns to fit provision's input.
        List<String> out = provision(Json.write(requests).replaceAll("^\\[|\\]$", ""));
        // Seven output lines, each reporting committed.
        assertEquals(7, out.size());
        for (String line : out)
            assertTrue(line.contains("\"status\":\"committed\""), line);
        assertEquals(List.of("all-staff", "payroll"), stored("frank").get("groups"));
        assertEquals("Frank-pass-1", stored("frank").get("password"));
        assertEquals("People", stored("alice").get("department"));
        assertEquals(List.of("all-staff", "payroll"), stored("alice").get("groups"));
        assertEquals("Bob-pass-2", stored("bob").get("password"));
        assertEquals(true, stored("carol").get("IIQDisabled"));
        assertEquals(false, stored("erin").get("IIQDisabled"));
        // The plan's delete removed this user from the store.
        assertNull(stored("dave"));
    }

    @Test
    void deletingAGroupTakesItFromItsMembers() throws Exception {
        // Deleting a group also removes it from the accounts that held it.
        provision("{\"objectType\": \"group\", \"op\": \"Delete\", \"nativeIdentity\": \"hr-admins\"}");
        assertEquals(List.of("all-staff"), attributesByIdentity(Runner.run(app, "iterate", "account")).get("alice").get("groups"));
    }

    @Test
    void reportsEachRequestThatTheBridgeRefuses() throws Exception {
        List<String> out = provision("{\"op\": \"Create\", \"nativeIdentity\": \"bob\"},"
                + "{\"nativeIdentity\": \"carol\", \"attributes\": [{\"name\": \"groups\", \"op\": \"Add\", \"value\": [\"nosuch\"]}]},"
                + "{\"op\": \"Delete\", \"nativeIdentity\": \"nobody\"}");
        // The first line is the plan's result, failed overall. Each refused request then gets its
        // own line carrying the bridge's message, the first prefixed by its identity.
        assertTrue(out.get(0).contains("\"status\":\"failed\""), out.get(0));
        assertTrue(out.get(1).startsWith("bob: ") && out.get(1).contains("Object bob already exists"), out.get(1));
        assertTrue(out.get(2).contains("Group nosuch not found"), out.get(2));
        assertTrue(out.get(3).contains("Object nobody not found"), out.get(3));
        // The refused add left the existing groups as they were.
        assertEquals(List.of("all-staff"), stored("carol").get("groups"));
    }

    @Test
    void authenticatesWithThePasswordThePlanSet() throws Exception {
        // The plan sets a new password; afterwards only that one is accepted, and the old one
        // fails with a message naming the user.
        provision("{\"nativeIdentity\": \"bob\", \"attributes\": [{\"name\": \"password\", \"value\": \"Bob-pass-2\"}]}");
        assertEquals("bob", parse(Runner.run(app, "authenticate", "bob", "Bob-pass-2").get(0)).get("identity"));
        AuthenticationFailedException e = assertThrows(AuthenticationFailedException.class,
                () -> Runner.run(app, "authenticate", "bob", "Start-bob-1"));
        assertEquals("Wrong password for bob", e.getMessage());
    }
}
