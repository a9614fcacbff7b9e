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

import eldevan.ConnectionFailedException;
import eldevan.ConnectorException;
import eldevan.InvalidConfigurationException;
import host.Runner;
import targets.rest.RestStandIn;
import targets.rest.servicenow.ServiceDeskRoutes;
import targets.rest.servicenow.ServiceNowRoutes;

/** ServiceDeskConnector's jobs, run as the host runs them from stubs/apps/servicedesk.json against the REST stand-in. */
class ServiceDeskConnectorTest {

    static final String PLAN = "stubs/plans/servicedesk.json";

    RestStandIn server;
    Map<String, Object> app;

    @TempDir
    Path tmp;

    @BeforeEach
    void setUp() throws Exception {
        // Both route sets are served on one server.
        server = RestStandIn.start(0, new ServiceNowRoutes(), new ServiceDeskRoutes());
        app = definition("stubs/apps/servicedesk.json", "url", server.url());
    }

    @AfterEach
    void tearDown() {
        server.stop();
    }

    @SuppressWarnings("unchecked")
    Map<String, Object> checkStatus() {
        // Returns the live nested map under incident.checkStatus, so put and remove on it change
        // what the next status job reads.
        return (Map<String, Object>) ((Map<String, Object>) attributes(app).get("incident")).get("checkStatus");
    }

    /** What the fulfiller does on the target: sets fields of the incident. */
    void updateIncident(String number, Map<String, Object> fields) {
        for (Map<String, Object> r : server.store().list("incident"))
            if (number.equals(r.get("number"))) {
                // Merges the fields into every incident with that number and writes each one back
                // under its sys_id. This way the change holds whether or not list returns the
                // stored maps themselves.
                r.putAll(fields);
                server.store().put("incident", (String) r.get("sys_id"), r);
            }
    }

    String status(String ticket) throws Exception {
        // A status job prints one line: the ticket's JSON status.
        return Runner.run(app, "status", ticket).get(0);
    }

    @Test
    void createsOneTicketForThePlanAndReadsItsStatus() throws Exception {
        List<String> out = Runner.run(app, "provision", PLAN);
        // Both requests report the same ticket number, so the plan yields a single incident.
        assertEquals("jane.doe: {\"status\":\"Queued\",\"messages\":null,\"token\":\"INC0010001\"}", out.get(1));
        assertEquals("jdoe: {\"status\":\"Queued\",\"messages\":null,\"token\":\"INC0010001\"}", out.get(2));
        Map<String, Object> incident = server.store().list("incident").get(0);
        assertEquals("Access request for Jane Doe", incident.get("short_description"));
        // The description has one sentence per request, and each sentence ends with a space,
        // including the last.
        assertEquals("Create jane.doe on HR Portal: role Add Payroll Clerk. Update jdoe on Expense Tool: groups Add approvers. ",
                incident.get("description"));

        assertEquals("{\"status\":\"Queued\",\"messages\":null,\"token\":\"INC0010001\"}", status("INC0010001"));
        // State 6 maps to Committed through the configured statusMap.
        updateIncident("INC0010001", Map.of("state", "6"));
        assertTrue(status("INC0010001").startsWith("{\"status\":\"Committed\""));
        // a closure code is looked up in its own map and wins over the state
        updateIncident("INC0010001", Map.of("state", "7", "close_code", "Not Solved (Not Reproducible)"));
        // A Failed result here, with state 7, shows the closure code decided the status.
        assertTrue(status("INC0010001").startsWith("{\"status\":\"Failed\""));
    }

    @Test
    void keepsQuotesAndBackslashesOfRenderedValues() throws Exception {
        // The JSON gives the name quotes around JJ and gives requested_for one literal backslash
        // before nancy.
        Runner.run(app, "provision", planFile(tmp, "{\"arguments\": {\"identityName\": \"Jane \\\"JJ\\\" Doe\", "
                + "\"requested_for\": \"CORP\\\\nancy\"}, \"requests\": "
                + "[{\"objectType\": \"HR Portal\", \"op\": \"Create\", \"nativeIdentity\": \"jdoe\"}]}"));
        Map<String, Object> incident = server.store().list("incident").get(0);
        assertEquals("Access request for Jane \"JJ\" Doe", incident.get("short_description"));
        // Rendering keeps that backslash; it is not read as a newline escape.
        assertEquals("CORP\\nancy", incident.get("caller_id"));
    }

    @Test
    void wrongPasswordIsAnAuthenticationFailure() {
        attributes(app).put("password", "wrong");
        InvalidConfigurationException e = assertThrows(InvalidConfigurationException.class,
                () -> Runner.run(app, "provision", PLAN));
        // The message carries the 401 status.
        assertTrue(e.getMessage().contains("Status: 401"), e.getMessage());
        // Rejected authentication leaves no incident stored.
        assertTrue(server.store().list("incident").isEmpty());
    }

    @Test
    void apiTokenIsSentAsBearerToken() throws Exception {
        attributes(app).put("authenticationType", "API Token");
        attributes(app).put("apiToken", server.issueToken());
        assertTrue(Runner.run(app, "provision", PLAN).get(1).contains("\"token\":\"INC0010001\""));
        assertTrue(status("INC0010001").startsWith("{\"status\":\"Queued\""));

        attributes(app).put("apiToken", "Bearer not-issued");
        // An unissued token fails the status check as a configuration error.
        assertThrows(InvalidConfigurationException.class, () -> status("INC0010001"));
    }

    @Test
    void oauth2RefreshTokenGrantFetchesATokenFirst() throws Exception {
        // With the password removed, the connector has to fetch an access token from token_url
        // with the refresh token before it calls the ticket API.
        attributes(app).remove("password");
        attributes(app).putAll(Map.of("authenticationType", "OAuth2", "grant_type", "REFRESH_TOKEN",
                "refresh_token", "snow-refresh-token", "client_id", "snow-client", "client_secret", "snow-client-secret",
                "token_url", server.url() + "/oauth_token.do"));
        assertTrue(Runner.run(app, "provision", PLAN).get(1).contains("\"token\":\"INC0010001\""));

        attributes(app).put("refresh_token", "revoked");
        // A revoked refresh token makes the second provision throw, and the incident count stays
        // at the one from the first run.
        assertThrows(ConnectorException.class, () -> Runner.run(app, "provision", PLAN));
        assertEquals(1, server.store().list("incident").size());
    }

    @Test
    void statusMappingRules() throws Exception {
        Runner.run(app, "provision", PLAN);
        // an empty status keeps the ticket queued
        updateIncident("INC0010001", Map.of("state", ""));
        assertTrue(status("INC0010001").startsWith("{\"status\":\"Queued\""));
        // a status the map lacks, or a mapped value that is no provisioning status, is a configuration error
        updateIncident("INC0010001", Map.of("state", "4"));
        // State 4 has no entry in the configured map.
        assertThrows(InvalidConfigurationException.class, () -> status("INC0010001"));
        updateIncident("INC0010001", Map.of("state", "6"));
        // 6 now maps to Done, which is no provisioning status.
        checkStatus().put("statusMap", Map.of("6", "Done"));
        assertThrows(InvalidConfigurationException.class, () -> status("INC0010001"));
        // a resource with its own query is used as it is, with the ticket id put in
        checkStatus().put("statusMap", Map.of("6", "Committed"));
        checkStatus().put("resource", "/api/now/table/incident?sysparm_query=number=$ticketId");
        // The query param names a different number, so a Committed result shows that the
        // resource's own query decided which incident was read.
        checkStatus().put("checkStatusQueryParam", Map.of("sysparm_query", "number=INC0000000"));
        assertTrue(status("INC0010001").startsWith("{\"status\":\"Committed\""));
    }

    @Test
    void configurationErrors() {
        // An unknown authenticationType is refused as a configuration error.
        attributes(app).put("authenticationType", "Digest");
        assertThrows(InvalidConfigurationException.class, () -> Runner.run(app, "provision", PLAN));
        attributes(app).put("authenticationType", "Basic");
        attributes(app).put("ticketType", "change_request");
        InvalidConfigurationException e = assertThrows(InvalidConfigurationException.class,
                () -> Runner.run(app, "provision", PLAN));
        // A ticket type that the configuration lacks is named in the message.
        assertTrue(e.getMessage().contains("'change_request' is absent"), e.getMessage());
        attributes(app).put("ticketType", "incident");
        checkStatus().remove("statusMap");
        // Without a statusMap, no status can be derived.
        assertThrows(InvalidConfigurationException.class, () -> status("INC0010001"));
    }

    @Test
    void unreachableTargetIsRetriedWhenConfiguredSo() throws Exception {
        server.stop();
        // With the server stopped, the connection failure throws.
        assertThrows(ConnectionFailedException.class, () -> Runner.run(app, "provision", PLAN));
        attributes(app).put("retryableErrors", List.of("Failed to connect"));
        // Once retryableErrors lists Failed to connect, each request reports Retry instead, with
        // no token.
        List<String> out = Runner.run(app, "provision", PLAN);
        assertEquals("jane.doe: {\"status\":\"Retry\",\"messages\":null}", out.get(1));
        assertEquals("jdoe: {\"status\":\"Retry\",\"messages\":null}", out.get(2));
    }
}
