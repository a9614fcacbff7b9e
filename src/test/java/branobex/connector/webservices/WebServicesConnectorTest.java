package branobex.connector.webservices;

import static host.Jobs.attributes;
import static host.Jobs.definition;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTimeoutPreemptively;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Path;
import java.time.Duration;
import java.time.Instant;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import branobex.connector.ConnectorException;
import host.Runner;
import targets.rest.RestStandIn;
import targets.rest.RestStandIn.Reply;
import targets.rest.Store;
import targets.rest.webservices.WebServicesRoutes;

/**
 * WebServicesConnector's jobs, run as the host runs them from stubs/apps/webservices.json (V1
 * facade) and webservices-v2.json (V2 facade) against the JSON API on the REST stand-in (seeded
 * from stubs/data/webservices) on a free port.
 */
class WebServicesConnectorTest {

    RestStandIn server;
    Store store;

    @BeforeEach
    void setUp() throws Exception {
        // Port 0 lets the system choose a free port; server.url() then carries the real port,
        // which is why app() reads it on every call rather than once.
        server = RestStandIn.start(0, new WebServicesRoutes());
        store = server.store();
    }

    @AfterEach
    void tearDown() {
        server.stop();
    }

    Map<String, Object> app(String file) throws Exception {
        return definition("stubs/apps/" + file, "genericWebServiceBaseUrl", server.url());
    }

    @SuppressWarnings("unchecked")
    static List<Map<String, Object>> endpoints(Map<String, Object> app) {
        // The list is treated as the endpoint maps themselves: tests edit entries and insert new
        // ones here, and the next Runner.run of the same app sees those changes.
        return (List<Map<String, Object>>) attributes(app).get("connectionParameters");
    }

    @Test
    void testConnectionBothFacades() throws Exception {
        // Each facade must answer the test job with exactly one line, "test: ok".
        assertEquals(List.of("test: ok"), Runner.run(app("webservices.json"), "test"));
        assertEquals(List.of("test: ok"), Runner.run(app("webservices-v2.json"), "test"));
    }

    @SuppressWarnings("unchecked")
    @Test
    void wrongSecretFailsWith401() throws Exception {
        for (String file : new String[] { "webservices.json", "webservices-v2.json" }) {
            Map<String, Object> app = app(file);
            ((Map<String, Object>) app.get("attributes")).put("password", "wrong");
            // The lambda captures the edited app map, so the run uses the wrong password.
            ConnectorException e = assertThrows(ConnectorException.class, () -> Runner.run(app, "test"));
            assertTrue(e.getMessage().contains("401"), e.getMessage());
        }
    }

    @Test
    void aggregateAccountsOverOffsetPages() throws Exception {
        for (String file : new String[] { "webservices.json", "webservices-v2.json" }) {
            // The seed holds 5 accounts spread over several offset pages, so 5 lines means every
            // page was read and none twice.
            List<String> lines = Runner.run(app(file), "iterate", "account");
            assertEquals(5, lines.size(), file + ": " + lines);
            assertTrue(lines.get(0).contains("\"groups\":[\"g01\",\"g02\"]"), lines.get(0));
            assertTrue(lines.get(4).contains("\"identity\":\"u1005\""), lines.get(4));
        }
    }

    @SuppressWarnings("unchecked")
    @Test
    void oauth2ClientCredentialsTokenCarriesTheCalls() throws Exception {
        Map<String, Object> app = app("webservices-oauth2.json");
        Map<String, Object> attrs = (Map<String, Object>) app.get("attributes");
        attrs.put("token_url", server.url() + "/oauth/token");
        assertEquals(5, Runner.run(app, "iterate", "account").size());
        // The same app map is reused: once the secret is wrong the token request fails, and the
        // OAuth error code invalid_client must reach the exception message.
        attrs.put("client_secret", "wrong");
        ConnectorException e = assertThrows(ConnectorException.class, () -> Runner.run(app, "test"));
        assertTrue(e.getMessage().contains("invalid_client"), e.getMessage());
    }

    @Test
    void xmlApiAggregatesAndCreates() throws Exception {
        Map<String, Object> app = app("webservices-xml.json");
        List<String> lines = Runner.run(app, "iterate", "account");
        assertEquals(5, lines.size(), lines.toString());
        assertTrue(lines.get(0).contains("\"groups\":[\"g01\",\"g02\"]"), lines.get(0));
        // The plan file is passed to the provision job as a relative path string; the first result
        // line must report the request as committed.
        lines = Runner.run(app, "provision", Path.of("stubs/plans/webservices-xml.json").toString());
        assertTrue(lines.get(0).contains("\"status\":\"committed\""), lines.toString());
        assertTrue(store.list("wsusers").stream().anyMatch(u -> "frank@example.com".equals(u.get("email"))));
    }

    @Test
    void aggregateGroupsOverLinkPages() throws Exception {
        // Groups page by following links rather than offsets; 5 lines with auditors last means the
        // link chain was followed to its end.
        List<String> lines = Runner.run(app("webservices.json"), "iterate", "group");
        assertEquals(5, lines.size(), lines.toString());
        assertTrue(lines.get(4).contains("\"displayName\":\"auditors\""), lines.get(4));
    }

    @Test
    void getOneAccount() throws Exception {
        // A get job for native id u1002 yields one line holding that record.
        List<String> lines = Runner.run(app("webservices.json"), "get", "account", "u1002");
        assertEquals(1, lines.size());
        assertTrue(lines.get(0).contains("\"displayName\":\"bob\""), lines.get(0));
    }

    @Test
    void provisionPlanBothFacades() throws Exception {
        for (String file : new String[] { "webservices.json", "webservices-v2.json" }) {
            // Restarting gives each facade the same seeded store; setUp also reassigns store, so
            // the assertions below read the fresh one.
            server.stop();
            setUp();
            List<String> lines = Runner.run(app(file), "provision", Path.of("stubs/plans/webservices.json").toString());
            // Any line containing "failed" means some request of the plan did not go through.
            assertTrue(lines.stream().noneMatch(l -> l.contains("failed")), file + ": " + lines);
            assertTrue(store.list("wsusers").stream().anyMatch(u -> "frank".equals(u.get("userName"))), file);
            assertEquals("robert@example.com", store.get("wsusers", "u1002").get("email"), file);
            // The member list is compared as an ordered list, so g02 must hold exactly u1001 then
            // u1004 after the plan's changes.
            assertEquals(List.of("u1001", "u1004"), store.get("wsgroups", "g02").get("members"), file);
            assertTrue(((List<?>) store.get("wsgroups", "g05").get("members")).contains("u1002"), file);
            assertEquals(false, store.get("wsusers", "u1004").get("active"), file);
            assertEquals(true, store.get("wsusers", "u1003").get("active"), file);
            // A deleted user is absent from the store, so store.get returns null for u1005.
            assertEquals(null, store.get("wsusers", "u1005"), file);
        }
    }

    /** A paging step that never terminates stops when a page repeats the one before (its data hash). */
    @Test
    void pagingStopsOnRepeatedPage() throws Exception {
        // The step sets the URL to itself, so every page request repeats the first one; without
        // the repeat check the loop never ends, and assertTimeoutPreemptively aborts the run after
        // 20 seconds.
        Map<String, Object> app = app("webservices.json");
        for (Map<String, Object> ep : endpoints(app))
            if ("Account Aggregation".equals(ep.get("operationType")))
                ep.put("paginationSteps", "$endpoint.fullUrl$ = $endpoint.fullUrl$");
        List<String> lines = assertTimeoutPreemptively(Duration.ofSeconds(20), () -> Runner.run(app, "iterate", "account"));
        // Only the first page's records are kept: the repeated second page adds nothing, so the
        // fifth account never appears and 4 lines come back.
        assertEquals(4, lines.size(), lines.toString());
    }

    /** A 429 naming a remaining count and a reset but no limit is waited out, and the call is made again. */
    @Test
    void throttledCallIsRetried() throws Exception {
        Map<String, Object> app = app("webservices-v2.json");
        // Throttling is handled only when this attribute is on.
        attributes(app).put("throttleEnabled", true);
        // A one-element array lets the route lambda change the count.
        int[] calls = { 0 };
        // The first call gets a 429 whose reset is the current epoch second, so the wait is short;
        // every later call gets 200.
        server.route("GET", "/api/me", call -> ++calls[0] > 1 ? Reply.json(200, Map.of("id", "ws-admin"))
                : Reply.json(429, Map.of("error", "Too many requests")).header("X-Rate-Limit-Remaining", "1")
                        .header("X-Rate-Limit-Reset", String.valueOf(Instant.now().getEpochSecond())));
        assertEquals(List.of("test: ok"), Runner.run(app, "test"));
        // Exactly two calls prove one retry after the 429 and no more.
        assertEquals(2, calls[0]);
    }

    /** A paging condition with a sum compared to a number: the sum is taken before the comparison. */
    @Test
    void pagingConditionAddsBeforeComparing() throws Exception {
        Map<String, Object> app = app("webservices.json");
        for (Map<String, Object> ep : endpoints(app))
            if ("Account Aggregation".equals(ep.get("operationType")))
                ep.put("paginationSteps", ((String) ep.get("paginationSteps"))
                        .replace("TERMINATE_IF $RECORDS_COUNT$ < $limit$", "TERMINATE_IF $offset$ + $limit$ >= 5"));
        assertEquals(5, Runner.run(app, "iterate", "account").size());
    }

    /** An XML endpoint without a root path reads its mappings from the document element. */
    @Test
    void xmlGetWithoutRootPath() throws Exception {
        // With rootPath removed from the Get Object endpoint, the attribute mappings must resolve
        // against the XML document element itself.
        Map<String, Object> app = app("webservices-xml.json");
        for (Map<String, Object> ep : endpoints(app))
            if ("Get Object".equals(ep.get("operationType")))
                ep.remove("rootPath");
        List<String> lines = Runner.run(app, "get", "account", "u1002");
        assertEquals(1, lines.size());
        assertTrue(lines.get(0).contains("\"userName\":\"bob\""), lines.get(0));
    }

    /** An XML answer with a DOCTYPE is refused: no entity is read from the local file it names. */
    @Test
    void xmlAnswerWithDoctypeIsRefused() throws Exception {
        // A temp file with known text lets the test show that its contents never reach the result
        // or the message.
        Path note = java.nio.file.Files.createTempFile("ws-note", ".txt");
        java.nio.file.Files.writeString(note, "text of a local file");
        // This route replaces the seeded one for u1002 and answers with a DOCTYPE that declares an
        // external entity pointing at the temp file, used inside firstName.
        server.route("GET", "/xml/users/u1002", call -> {
            Reply r = new Reply(200, "<?xml version=\"1.0\"?><!DOCTYPE user [<!ENTITY note SYSTEM \"" + note.toUri()
                    + "\">]><user><id>u1002</id><userName>bob</userName><firstName>&note;</firstName></user>");
            // The content type marks the reply as XML, so the connector parses it as XML.
            r.contentType = "application/xml";
            return r;
        });
        ConnectorException e = assertThrows(ConnectorException.class,
                () -> Runner.run(app("webservices-xml.json"), "get", "account", "u1002"));
        // The message must name the DOCTYPE and must not contain the file's text, so the entity
        // was never expanded.
        assertTrue(e.getMessage().contains("DOCTYPE") && !e.getMessage().contains("text of a local file"), e.getMessage());
    }

    /** Two end points of one operation listed with sequences 13 then 1 run in sequence order. */
    @Test
    void endpointsRunBySequence() throws Exception {
        Map<String, Object> app = app("webservices.json");
        // A copy of the first endpoint, so the original map keeps its own values; the copy gets a
        // new path and sequence 13 and is inserted ahead of it in the list.
        Map<String, Object> ping = new HashMap<>(endpoints(app).get(0));
        ping.put("contextUrl", "/api/ping");
        ping.put("sequenceNumberForEndpoint", "13");
        endpoints(app).add(0, ping);
        List<String> calls = new ArrayList<>();
        // Both routes append to one list, which records the order in which the calls arrive.
        server.route("GET", "/api/me", call -> { calls.add("me"); return Reply.json(200, Map.of("id", "ws-admin")); });
        server.route("GET", "/api/ping", call -> { calls.add("ping"); return Reply.json(200, Map.of("id", "ws-admin")); });
        assertEquals(List.of("test: ok"), Runner.run(app, "test"));
        // The calls arrive in sequence-number order, not in the order of the list.
        assertEquals(List.of("me", "ping"), calls);
    }

    /** A query value holding an encoded "&" and "+" reaches the API as that one value, in both facades. */
    @Test
    void encodedQueryValueKeepsItsMeaning() throws Exception {
        for (String file : new String[] { "webservices.json", "webservices-v2.json" }) {
            Map<String, Object> app = app(file);
            // %26 and %2B are an encoded "&" and "+" inside one query value.
            endpoints(app).get(0).put("contextUrl", "/api/me?department=R%26D%2BQA");
            List<String> seen = new ArrayList<>();
            // The route and the list are replaced on each pass, so each facade is checked on its
            // own calls.
            server.route("GET", "/api/me", call -> { seen.add(call.query.toString()); return Reply.json(200, Map.of("id", "ws-admin")); });
            assertEquals(List.of("test: ok"), Runner.run(app, "test"), file);
            // One key, department, with the value R&D+QA: had the value been decoded before
            // sending, the "&" would split it into two parameters.
            assertEquals(List.of("{department=R&D+QA}"), seen, file);
        }
    }

    /** A fractional number in a V2 response keeps all its digits. */
    @Test
    void v2GetKeepsDigitsOfFraction() throws Exception {
        // The stored record is changed before the run, so the V2 get reads a double value for
        // lastName.
        Map<String, Object> bob = store.get("wsusers", "u1002");
        bob.put("lastName", 3.14159265);
        store.put("wsusers", "u1002", bob);
        List<String> lines = Runner.run(app("webservices-v2.json"), "get", "account", "u1002");
        // The value comes back as a string with every digit of 3.14159265.
        assertTrue(lines.get(0).contains("\"lastName\":\"3.14159265\""), lines.toString());
    }

    /** A V2 create, then a V1 create, whose value holds a double quote sends it inside the JSON string. */
    @Test
    void v2CreateValueWithDoubleQuote() throws Exception {
        java.nio.file.Path plan = java.nio.file.Files.createTempFile("ws-plan", ".json");
        // In the Java literal, \\\" becomes \" in the plan's JSON, which decodes to a plain double
        // quote inside firstName.
        java.nio.file.Files.writeString(plan, "{\"requests\": [{\"objectType\": \"account\", \"op\": \"Create\", \"attributes\": ["
                + "{\"name\": \"userName\", \"value\": \"gina\"}, {\"name\": \"firstName\", \"value\": \"Gina \\\"Gigi\\\"\"}]}]}");
        List<String> lines = Runner.run(app("webservices-v2.json"), "provision", plan.toString());
        assertTrue(store.list("wsusers").stream().anyMatch(u -> "Gina \"Gigi\"".equals(u.get("firstName"))), lines.toString());
        server.stop();
        setUp();
        lines = Runner.run(app("webservices.json"), "provision", plan.toString());
        assertTrue(store.list("wsusers").stream().anyMatch(u -> "Gina \"Gigi\"".equals(u.get("firstName"))), "V1: " + lines);
    }

    /** A failing call of a plan marks the result failed with the URL and status; the other requests still run. */
    @Test
    void failedRequestIsReported() throws Exception {
        java.nio.file.Path plan = java.nio.file.Files.createTempFile("ws-plan", ".json");
        // The first request deletes an id the seed does not hold; the second disables an existing
        // user.
        java.nio.file.Files.writeString(plan, "{\"requests\": ["
                + "{\"objectType\": \"account\", \"op\": \"Delete\", \"nativeIdentity\": \"u9999\"},"
                + "{\"objectType\": \"account\", \"op\": \"Disable\", \"nativeIdentity\": \"u1001\"}]}");
        List<String> lines = Runner.run(app("webservices.json"), "provision", plan.toString());
        // The failure line names the missing id and the 404 status.
        assertTrue(String.join("\n", lines).contains("u9999 and the exception is : 404"), lines.toString());
        // The later request still ran after the failure, so u1001 is disabled.
        assertEquals(false, store.get("wsusers", "u1001").get("active"));
    }
}
