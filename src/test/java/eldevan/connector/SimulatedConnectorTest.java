/*
 * Runs SimulatedConnector jobs through host.Runner from the simulated app definition, steering the
 * connector only through definition attributes such as iterationError, provisioningError,
 * provisioningException and resultStatus. setUp rereads the definition before each test, so a
 * change made through attributes(app) lasts only for that test. The last test configures a
 * connector directly and checks the delta-aggregation state that closing it leaves in its config.
 */
package eldevan.connector;

import static host.Jobs.attributes;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import eldevan.ConnectorConfig;
import eldevan.ConnectorException;
import host.Runner;

/** SimulatedConnector's jobs, run as the host runs them from stubs/apps/simulated.json. */
class SimulatedConnectorTest {

    static final String PLAN = "stubs/plans/accounts.json";

    Map<String, Object> app;

    @BeforeEach
    void setUp() throws Exception {
        app = Runner.readJson("stubs/apps/simulated.json");
    }

    @Test
    void testsAggregatesAndReads() throws Exception {
        assertEquals("test: ok", Runner.run(app, "test").get(0));
        List<String> accounts = Runner.run(app, "iterate", "account");
        assertEquals(2, accounts.size());
        // The second account's groups list keeps the order it2 then admins, as stored.
        assertTrue(accounts.get(1).contains("\"groups\":[\"it\",\"admins\"]"));
        // Reading an account that isn't in the data prints the literal null instead of throwing.
        assertEquals("null", Runner.run(app, "get", "account", "carol").get(0));
        // Setting iterationError makes the next iterate job throw.
        attributes(app).put("iterationError", "no target");
        assertThrows(ConnectorException.class, () -> Runner.run(app, "iterate", "account"));
    }

    @Test
    void provisionsThePlanWithStatusesFromConfigAndRequests() throws Exception {
        List<String> out = Runner.run(app, "provision", PLAN);
        // The first line is the plan-level result and the next the per-request result, prefixed
        // with the request's identity.
        assertEquals("{\"status\":\"Committed\",\"messages\":null}", out.get(0));
        assertEquals("erin: {\"status\":\"Committed\",\"messages\":null}", out.get(1));

        attributes(app).remove("resultStatus");
        out = Runner.run(app, "provision", PLAN);
        // no status anywhere: the plan is queued and its requests get no result
        assertEquals(List.of("{\"status\":\"Queued\",\"messages\":null}"), out);
    }

    @Test
    void provisioningErrors() throws Exception {
        attributes(app).put("provisioningError", "quota");
        // provisioningError turns the plan result into Failed, with the error text as its only
        // message.
        assertEquals("{\"status\":\"Failed\",\"messages\":[\"quota\"]}", Runner.run(app, "provision", PLAN).get(0));
        attributes(app).put("provisioningException", "down");
        // provisioningException makes the provision job throw instead of reporting a result.
        assertThrows(ConnectorException.class, () -> Runner.run(app, "provision", PLAN));
    }

    @Test
    void closeAdvancesTheDeltaWatermark() {
        SimulatedConnector conn = new SimulatedConnector();
        // A mutable HashMap is used because configure and close keep state in the config's
        // attributes, and a Map.of map can't be changed.
        ConnectorConfig config = new ConnectorConfig("Simulated", new java.util.HashMap<>(Map.of("simulateDeltaAggregation", true)), null);
        conn.configure(config, null);
        conn.close();
        conn.close();
        // After two closes, the watermark inside deltaAggregationState reads 2.
        assertEquals("2", ((Map<?, ?>) config.getAttribute("deltaAggregationState")).get("watermark"));
        // The watermark is kept only inside deltaAggregationState, never as an attribute of its
        // own.
        assertNull(config.getAttribute("watermark"));
    }
}
