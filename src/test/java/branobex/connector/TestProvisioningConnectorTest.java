/*
 * Runs TestProvisioningConnector's jobs through host.Runner on an application definition that is
 * read fresh for each test. Settings such as simulatedError or generateAccountIds are changed with
 * set on that map just before a run. The connector keeps plans and aggregated objects in static
 * state, which setUp clears first. Tests then read that state back through getProvisions.
 */
package branobex.connector;

import static host.Jobs.set;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import branobex.object.ProvisioningPlan;
import host.Runner;

/** TestProvisioningConnector's jobs, run as the host runs them from stubs/apps/testprovisioning.json. */
class TestProvisioningConnectorTest {

    /**
     * A plan file shared by the provisioning tests; its recorded copy holds four account requests.
     */
    static final String PLAN = "stubs/plans/accounts.json";

    Map<String, Object> app;

    @BeforeEach
    void setUp() throws Exception {
        // The connector's static state outlives a test, so it is cleared first. The plan counts
        // asserted below (one, then three) hold only when each test starts empty.
        TestProvisioningConnector.reset();
        TestProvisioningConnector.clearAggregationObjects();
        app = Runner.readJson("stubs/apps/testprovisioning.json");
    }

    @Test
    void aggregatesByTypeThenGetsWhatWasAggregated() throws Exception {
        assertEquals("test: ok", Runner.run(app, "test").get(0));
        // identities sorts the names, so the order in which the connector emits objects is not
        // part of the check.
        assertEquals(List.of("alice", "bob"), identities(Runner.run(app, "iterate", "account")));
        assertEquals(List.of("staff"), identities(Runner.run(app, "iterate", "group")));
        // Accounts are aggregated again after the groups, so the gets below follow an account
        // aggregation.
        Runner.run(app, "iterate", "account");
        assertTrue(Runner.run(app, "get", "account", "bob").get(0).contains("bob@corp.example"));
        // An identity that was never aggregated makes get throw rather than return an empty
        // object.
        assertThrows(ObjectNotFoundException.class, () -> Runner.run(app, "get", "account", "zed"));
    }

    @Test
    void iterationErrorFailsAggregation() {
        set(app, "iterationError", "target down");
        // With iterationError set, the iteration throws a ConnectorException whose message is
        // exactly the configured text.
        ConnectorException e = assertThrows(ConnectorException.class, () -> Runner.run(app, "iterate", "account"));
        assertEquals("target down", e.getMessage());
    }

    @Test
    void provisionsEveryRequestWithTheConfiguredStatus() throws Exception {
        List<String> out = Runner.run(app, "provision", PLAN);
        // The first output line is the plan's result as JSON, with errors and warnings serialized
        // as null when there are none.
        assertEquals("{\"status\":\"committed\",\"errors\":null,\"warnings\":null}", out.get(0));
        // Five lines come out for a plan whose recorded copy has four account requests.
        assertEquals(5, out.size());
        List<ProvisioningPlan> plans = TestProvisioningConnector.getProvisions();
        assertEquals(1, plans.size());
        assertEquals(4, plans.get(0).getAccountRequests().size());
    }

    @Test
    void provisioningErrorsAndChecks() throws Exception {
        set(app, "simulatedError", "no room");
        String out = Runner.run(app, "provision", PLAN).get(0);
        // simulatedError does not throw; the plan's result reports status failed and carries the
        // configured text.
        assertTrue(out.startsWith("{\"status\":\"failed\"") && out.contains("no room"), out);

        set(app, "simulatedError", null);
        set(app, "assertPassword", "other");
        // With assertPassword set to a value the plan does not carry, provisioning throws
        // IllegalArgumentException.
        assertThrows(IllegalArgumentException.class, () -> Runner.run(app, "provision", PLAN));

        set(app, "simulatedThrow", "boom");
        // assertPassword is still set here, yet the run throws ConnectorException, not
        // IllegalArgumentException.
        assertThrows(ConnectorException.class, () -> Runner.run(app, "provision", PLAN));
        // the thrown plans are recorded too
        assertEquals(3, TestProvisioningConnector.getProvisions().size());
    }

    @Test
    void generatesIdsForRequestsWithoutOne() throws Exception {
        set(app, "generateAccountIds", true);
        // The plan is read as a plain map so a request can be edited before it is written out
        // again.
        Map<String, Object> plan = Runner.readJson(PLAN);
        ((List<Map<String, Object>>) plan.get("requests")).get(0).remove("nativeIdentity");
        // Runner.run takes a path, so the edited plan goes to a temporary file.
        java.nio.file.Path file = java.nio.file.Files.createTempFile("plan", ".json");
        java.nio.file.Files.writeString(file, new com.google.gson.Gson().toJson(plan));
        Runner.run(app, "provision", file.toString());
        // The first request no longer has a native identity, and generateAccountIds gives it
        // generatedId1.
        assertEquals("generatedId1",
                TestProvisioningConnector.getProvisions().get(0).getAccountRequests().get(0).getNativeIdentity());
    }

    @Test
    void authenticationSentinels() throws Exception {
        // The password picks the outcome: any other word succeeds for a known identity, while
        // "expired", "invalid" and "notfound" each force their exception.
        assertTrue(Runner.run(app, "authenticate", "alice", "any").get(0).contains("\"identity\":\"alice\""));
        // The expired sentinel wins even for the unknown identity zed, and the exception's message
        // names that identity.
        ExpiredPasswordException expired = assertThrows(ExpiredPasswordException.class,
                () -> Runner.run(app, "authenticate", "zed", "expired"));
        assertTrue(expired.getMessage().contains("zed"));
        assertThrows(AuthenticationFailedException.class, () -> Runner.run(app, "authenticate", "alice", "invalid"));
        assertThrows(ObjectNotFoundException.class, () -> Runner.run(app, "authenticate", "alice", "notfound"));
        // Without a sentinel, an unknown identity fails as not found.
        assertThrows(ObjectNotFoundException.class, () -> Runner.run(app, "authenticate", "zed", "any"));
    }

    /**
     * Pulls the identity value out of each output line with a regex and sorts the results. For
     * example, {"identity":"bob",...} gives bob. A line with no identity field does not match, so
     * it is kept whole.
     */
    static List<String> identities(List<String> lines) {
        return lines.stream().map(l -> l.replaceAll(".*\"identity\":\"([^\"]*)\".*", "$1")).sorted().toList();
    }
}
