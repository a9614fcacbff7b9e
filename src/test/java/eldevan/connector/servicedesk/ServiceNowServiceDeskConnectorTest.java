package eldevan.connector.servicedesk;

import static host.Jobs.attributes;
import static host.Jobs.definition;
import static host.Jobs.planFile;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Path;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import eldevan.ConnectorException;
import eldevan.InvalidConfigurationException;
import host.Runner;
import targets.rest.RestStandIn;
import targets.rest.servicenow.ServiceDeskRoutes;
import targets.rest.servicenow.ServiceNowRoutes;

/** ServiceNowServiceDeskConnector's jobs, run as the host runs them from stubs/apps/servicenow-servicedesk.json. */
class ServiceNowServiceDeskConnectorTest {

    /**
     * The shared plan has requests for two resources, HR Portal and Expense Tool, which the
     * ordering tests rely on.
     */
    static final String PLAN = "stubs/plans/servicedesk.json";

    RestStandIn server;
    Map<String, Object> app;

    @TempDir
    Path tmp;

    @BeforeEach
    void setUp() throws Exception {
        server = RestStandIn.start(0, new ServiceNowRoutes(), new ServiceDeskRoutes());
        app = definition("stubs/apps/servicenow-servicedesk.json", "url", server.url());
    }

    @AfterEach
    void tearDown() {
        // Each test has its own server, so changes made to the store never carry over into the
        // next test.
        server.stop();
    }

    /** What the fulfiller does on the target: sets the state of the request. */
    void setRequestState(String number, String state) {
        // Every sc_request row whose number matches is changed, and a number with no match changes
        // nothing. Each row is written back with put under its sys_id so the store keeps the new
        // state.
        for (Map<String, Object> r : server.store().list("sc_request"))
            if (number.equals(r.get("number"))) {
                r.put("request_state", state);
                server.store().put("sc_request", (String) r.get("sys_id"), r);
            }
    }

    String status(String ticket) throws Exception {
        // The first output line is the JSON of status, messages and token.
        return Runner.run(app, "status", ticket).get(0);
    }

    /**
     * With username and password removed, only the OAuth2 settings are left for the connector to
     * authenticate with.
     */
    void useOAuth2(String clientSecret) {
        attributes(app).remove("username");
        attributes(app).remove("password");
        attributes(app).putAll(Map.of("authType", "OAuth2", "refreshToken", "snow-refresh-token",
                "clientId", "snow-client", "clientSecret", clientSecret));
    }

    @Test
    void testsTheConnection() throws Exception {
        assertEquals(List.of("test: ok"), Runner.run(app, "test"));
        // The wrong password comes back from the target as a 401, which the connector reports as a
        // configuration error.
        attributes(app).put("password", "wrong");
        InvalidConfigurationException e = assertThrows(InvalidConfigurationException.class, () -> Runner.run(app, "test"));
        assertTrue(e.getMessage().contains("Status: 401"), e.getMessage());
    }

    @Test
    @SuppressWarnings("unchecked")
    void ordersOneRequestForThePlanAndReadsItsStatus() throws Exception {
        ((Map<String, Object>) attributes(app).get("request")).put("requested_for", "abel.tuter");
        List<String> out = Runner.run(app, "provision", PLAN);
        assertEquals("jane.doe: {\"status\":\"Queued\",\"messages\":null,\"token\":\"REQ0010001\"}", out.get(1));
        assertEquals("jdoe: {\"status\":\"Queued\",\"messages\":null,\"token\":\"REQ0010001\"}", out.get(2));

        Map<String, Object> request = server.store().list("sc_request").get(0);
        assertEquals("Create jane.doe on HR Portal: role Add Payroll Clerk. Ordered by the identity platform.",
                request.get("description"));
        // the plan's requested_for argument wins over the configured one
        assertEquals("jane.doe", request.get("requested_for"));
        // There is one item per plan request, and the second item belongs to the Expense Tool
        // request.
        List<Map<String, Object>> items = server.store().list("sc_req_item");
        assertEquals(2, items.size());
        assertEquals("ca000000000000000000000000000002", items.get(1).get("cat_item"));
        assertTrue(items.get(1).get("variables").toString().contains("Update jdoe on Expense Tool: groups Add approvers."));

        // Seen in order: a new request is Queued, closed_complete maps to Committed, and
        // closed_rejected maps to Failed.
        assertEquals("{\"status\":\"Queued\",\"messages\":null,\"token\":\"REQ0010001\"}", status("REQ0010001"));
        setRequestState("REQ0010001", "closed_complete");
        assertTrue(status("REQ0010001").startsWith("{\"status\":\"Committed\""));
        setRequestState("REQ0010001", "closed_rejected");
        assertTrue(status("REQ0010001").startsWith("{\"status\":\"Failed\""));
    }

    @Test
    @SuppressWarnings("unchecked")
    void keepsQuotesAndBackslashesOfTheRequest() throws Exception {
        // a quote in the configured request and a backslash in a value of the plan; the plan's
        // opened_by is taken as it is, not as a template
        ((Map<String, Object>) attributes(app).get("request")).put("short_description", "Access \"request\" for $plan.arguments.identityName");
        // The Java literal CORP\\\\nancy becomes CORP\\nancy in the JSON, which decodes to CORP,
        // then a backslash, then nancy. The stored description must keep that single backslash and
        // not turn it into a newline.
        Runner.run(app, "provision", planFile(tmp, "{\"arguments\": {\"identityName\": \"CORP\\\\nancy\", "
                + "\"opened_by\": \"$plan.arguments.identityName\"}, \"requests\": "
                + "[{\"objectType\": \"HR Portal\", \"op\": \"Create\", \"nativeIdentity\": \"jdoe\"}]}"));
        assertEquals("Access \"request\" for CORP\\nancy", server.store().list("sc_request").get(0).get("short_description"));
        assertEquals("$plan.arguments.identityName", server.store().list("sc_request").get(0).get("opened_by"));
    }

    @Test
    void oauth2GetsAnAccessTokenWithTheRefreshToken() throws Exception {
        // With the correct client secret, the test, provision and status jobs all succeed through
        // the token flow.
        useOAuth2("snow-client-secret");
        assertEquals(List.of("test: ok"), Runner.run(app, "test"));
        assertTrue(Runner.run(app, "provision", PLAN).get(1).contains("\"token\":\"REQ0010001\""));
        assertTrue(status("REQ0010001").startsWith("{\"status\":\"Queued\""));

        // A wrong client secret makes the token request fail, and that failure is reported as a
        // configuration error.
        useOAuth2("wrong");
        assertThrows(InvalidConfigurationException.class, () -> Runner.run(app, "test"));
    }

    @Test
    void orderingErrors() throws Exception {
        // no catalog item for a resource of the plan: nothing is ordered
        attributes(app).put("catalogItem", Map.of("HR Portal", "ca000000000000000000000000000001"));
        // The error names the resource that has no catalog item.
        ConnectorException e = assertThrows(ConnectorException.class, () -> Runner.run(app, "provision", PLAN));
        assertTrue(e.getMessage().contains("Expense Tool"), e.getMessage());
        // a catalog item the target does not have is refused there
        attributes(app).put("catalogItem", Map.of("HR Portal", "ca000000000000000000000000000001", "Expense Tool", "nope"));
        e = assertThrows(ConnectorException.class, () -> Runner.run(app, "provision", PLAN));
        assertTrue(e.getMessage().contains("Status: 400") && e.getMessage().contains("Catalog item not found: nope"), e.getMessage());
        // Neither failed run leaves an sc_request behind, so a refused item means no request is
        // ordered at all.
        assertTrue(server.store().list("sc_request").isEmpty());
        // An authType other than the ones these tests use is refused when the connection is
        // tested.
        attributes(app).put("authType", "Digest");
        assertThrows(ConnectorException.class, () -> Runner.run(app, "test"));
    }

    @Test
    void statusMappingRules() throws Exception {
        Runner.run(app, "provision", PLAN);
        // an empty state reads as "requested"
        setRequestState("REQ0010001", "");
        assertTrue(status("REQ0010001").startsWith("{\"status\":\"Queued\""));
        // a state the map lacks, or a mapped value that is no provisioning status, is an error
        setRequestState("REQ0010001", "on_hold");
        assertThrows(ConnectorException.class, () -> status("REQ0010001"));
        attributes(app).put("statusMap", Map.of("on_hold", "committed"));
        assertThrows(ConnectorException.class, () -> status("REQ0010001"));
        attributes(app).put("statusMap", Map.of("on_hold", "Retry"));
        assertTrue(status("REQ0010001").startsWith("{\"status\":\"Retry\""));
    }
}
