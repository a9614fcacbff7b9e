/*
 * Runs YammerConnector's test, iterate and get jobs through Runner against one HTTPS REST server
 * that all tests share, checking paging, account and group aggregation, single reads and error
 * messages. start() binds the server once before all tests and stop() ends it after them. setUp
 * rereads the app definition before each test, so attribute edits made through attributes(app)
 * last for one test only. Because the server outlives each test, tests that add store rows undo
 * them in finally blocks, and the one that replaces a route restarts the server.
 */
package eldevan.connector;

import static host.Jobs.attributes;
import static host.Jobs.line;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.net.BindException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import eldevan.ConnectorConfig;
import eldevan.ConnectorException;
import eldevan.Filter;
import eldevan.ObjectNotFoundException;
import host.Runner;
import targets.rest.RestStandIn;
import targets.rest.yammer.YammerRoutes;

/**
 * YammerConnector's jobs, run as the host runs them from stubs/apps/yammer.json. The connector fixes
 * https://www.yammer.com, so the REST stand-in serves Yammer's routes over TLS on port 443, and this
 * JVM maps the name to 127.0.0.1 and trusts the stand-in (pom: surefire execution over-tls). The
 * connector only reads, so one stand-in serves every test.
 */
class YammerConnectorOverTlsTest {

    static RestStandIn server;
    /**
     * Parsed app definition; tests change its attributes map in place.
     */
    Map<String, Object> app;

    @BeforeAll
    static void start() throws Exception {
        // port 443 is the code's; another run may hold it for a moment
        for (int i = 0; server == null; i++) {
            try {
                server = RestStandIn.startHttps(443, new YammerRoutes());
            } catch (BindException e) {
                if (i == 120)
                    throw e;
                Thread.sleep(500);
            }
        }
    }

    @AfterAll
    static void stop() {
        server.stop();
    }

    @BeforeEach
    void setUp() throws Exception {
        // Reread for each test so that a changed token, delay or getConnection value from one test
        // cannot reach the next.
        app = Runner.readJson("stubs/apps/yammer.json");
    }

    @Test
    void checksTheConnection() throws Exception {
        assertEquals(List.of("test: ok"), Runner.run(app, "test"));
        // The same app map is reused, so the second run differs from the first only by the token.
        attributes(app).put("token", "wrong");
        ConnectorException e = assertThrows(ConnectorException.class, () -> Runner.run(app, "test"));
        assertTrue(e.getMessage().contains("Invalid Access Token"));
    }

    @Test
    void aggregatesAccountsOverPagesWithTheirGroups() throws Exception {
        // 52 users in pages of 50; the deleted dora is left out
        List<String> accounts = Runner.run(app, "iterate", "account");
        assertEquals(52, accounts.size());
        assertFalse(String.join("", accounts).contains("\"UserName\":\"dora\""));
        String carla = line(accounts, "\"UserName\":\"carla\"");
        // The account's line is expected to carry the ids of three groups, which are the ids of
        // the groups in the server's store.
        assertTrue(carla.contains("3100001") && carla.contains("3100002") && carla.contains("3100003"));
        assertTrue(carla.contains("\"Email\":\"carla@acme.example\"") && carla.contains("\"NetworkDomain\":\"acme.example\""));
        // Accounts carry "*disabled*" as an explicit true or false value.
        assertTrue(line(accounts, "\"UserName\":\"ben\"").contains("\"*disabled*\":true"));
        assertTrue(line(accounts, "\"UserName\":\"anna\"").contains("\"*disabled*\":false"));
    }

    @Test
    void aggregatesGroupsWithTheirMembers() throws Exception {
        List<String> groups = Runner.run(app, "iterate", "group");
        assertEquals(3, groups.size());
        // All Staff's members come in two pages
        String allStaff = line(groups, "All Staff");
        // Takes the text after "GroupMembers":[ up to the first "]" and splits it on commas, so 52
        // member names give 52 parts; this count holds only while no member name contains a comma
        // or a bracket.
        assertEquals(52, allStaff.split("\"GroupMembers\":\\[")[1].split("]")[0].split(",").length);
        assertTrue(line(groups, "\"GroupName\":\"design\"").contains("\"GroupMembers\":[\"carla\",\"daria.berg\"]"));
    }

    @Test
    void iteratesAgainOnTheSameInstance() throws Exception {
        YammerConnector conn = new YammerConnector();
        // Configures the connector directly rather than through Runner, on a copy of the app's
        // attributes, so the same instance can be iterated twice.
        conn.configure(new ConnectorConfig("yammer", new HashMap<>(attributes(app)), new ArrayList<>()), null);
        conn.setObjectType("group");
        // Both passes must find all three groups, so a second iterate on one instance must not
        // carry over state from the exhausted first pass.
        for (int run = 0; run < 2; run++) {
            int n = 0;
            for (Iterator<Map<String, Object>> it = conn.iterate((Filter) null); it.hasNext(); it.next())
                n++;
            assertEquals(3, n);
        }
    }

    @Test
    void aMemberPageYammerRefusesFailsTheJob() throws Exception {
        // a fourth group whose members' page 2 is refused (rate limited) after a full page 1
        server.store().put("groups", "3100004", Map.of("id", 3100004, "name", "sales", "member_ids", List.of()));
        // Page 1 returns a full 50 users so the connector asks for page 2, and every other page
        // answers 429.
        server.route("GET", "/api/v1/users/in_group/3100004", c -> "1".equals(c.query.get("page"))
                ? RestStandIn.Reply.json(200, Map.of("users", Collections.nCopies(50, Map.of("name", "anna"))))
                : RestStandIn.Reply.json(429, Map.of("response", Map.of("message", "Rate limited"))));
        try {
            // The account and group jobs are both expected to fail on the refused member page, and
            // the message must carry the 429 status.
            for (String type : new String[] { "account", "group" }) {
                ConnectorException e = assertThrows(ConnectorException.class, () -> Runner.run(app, "iterate", type));
                assertTrue(e.getMessage().contains("url connection error 429"));
            }
        } finally {
            // Removing the extra group returns the shared store to three groups for the other
            // tests.
            server.store().remove("groups", "3100004");
        }
    }

    @Test
    void leavesADeletedAccountOutOfItsPage() throws Exception {
        Map<String, Object> eve = Map.of("name", "eve", "id", 1520098, "state", "active",
                "network_domains", List.of(), "contact", Map.of("email_addresses", List.of()));
        Map<String, Object> gus = new HashMap<>(eve);
        gus.putAll(Map.of("name", "gus", "id", 1520099, "state", "deleted"));
        // Replaces the users route with one page of two users, one of them with state "deleted".
        server.route("GET", "/api/v1/users.json", c -> RestStandIn.Reply.json(200, List.of(eve, gus)));
        try {
            List<String> accounts = Runner.run(app, "iterate", "account");
            assertEquals(1, accounts.size());
            assertTrue(accounts.get(0).contains("\"UserName\":\"eve\""));
        } finally {
            // The replaced route stays on the shared server, so it is stopped and started again.
            // server is set to null first because start() loops only while server is null, and
            // without that it would return at once.
            stop();
            server = null;
            start();
        }
    }

    @Test
    void readsOneAccountAndOneGroup() throws Exception {
        String carla = Runner.run(app, "get", "account", "1520003").get(0);
        assertTrue(carla.contains("\"FullName\":\"Carla Diaz\"") && carla.contains("3100003"));
        // With getConnection set to "N", the account read is expected to come back without group
        // data.
        attributes(app).put("getConnection", "N");
        assertFalse(Runner.run(app, "get", "account", "1520003").get(0).contains("Groups"));
        // The two unknown ids fail differently: one as not found, the other as a
        // ConnectorException carrying the message from the server.
        assertThrows(ObjectNotFoundException.class, () -> Runner.run(app, "get", "account", "1520004"));
        ConnectorException e = assertThrows(ConnectorException.class, () -> Runner.run(app, "get", "account", "1529999"));
        assertTrue(e.getMessage().contains("User not found"));
        assertTrue(Runner.run(app, "get", "group", "3100003").get(0).contains("\"GroupPrivacy\":\"private\""));
    }

    @Test
    void theDelayMustBeANumber() throws Exception {
        // A setDelay value that isn't numeric makes the iterate job fail with "not a number".
        attributes(app).put("setDelay", "soon");
        ConnectorException e = assertThrows(ConnectorException.class, () -> Runner.run(app, "iterate", "group"));
        assertTrue(e.getMessage().contains("not a number"));
    }
}
