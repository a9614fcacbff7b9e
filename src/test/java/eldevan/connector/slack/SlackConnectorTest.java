package eldevan.connector.slack;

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
import java.util.stream.Collectors;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import eldevan.AuthenticationFailedException;
import eldevan.ConnectorConfig;
import eldevan.InvalidConfigurationException;
import eldevan.InvalidRequestException;
import eldevan.Item;
import eldevan.Result;
import eldevan.Schema;
import host.Jobs;
import host.Runner;
import targets.rest.RestStandIn;
import targets.rest.slack.SlackRoutes;

/**
 * SlackConnector's SCIM jobs, run as the host runs them from stubs/apps/slack.json against the Slack
 * stand-in (seeded from stubs/data/slack) on a free port, without channel management: the channel
 * calls go to Slack's fixed host, which SlackConnectorOverTlsTest serves.
 */
class SlackConnectorTest {

    RestStandIn server;
    Map<String, Object> app;

    @TempDir
    Path tmp;

    @BeforeEach
    void setUp() throws Exception {
        server = RestStandIn.start(0, new SlackRoutes());
        app = definition("stubs/apps/slack.json", "host", server.url() + "/scim/v1", "manageChannels", false);
    }

    @AfterEach
    void tearDown() {
        server.stop();
    }

    @SuppressWarnings("unchecked")
    static List<Object> memberIds(RestStandIn server, String groupId) {
        return ((List<Map<String, Object>>) server.store().get("slack.Groups", groupId).get("members")).stream()
                .map(m -> m.get("value")).collect(Collectors.toList());
    }

    List<String> provision(String requests) throws Exception {
        return Runner.run(app, "provision", Jobs.requestsFile(tmp, requests));
    }

    /** The connector as the runner makes it: configured with the definition's schemas. */
    @SuppressWarnings("unchecked")
    SlackConnector connector(String objectType) {
        List<Schema> schemas = new ArrayList<>();
        for (Map<String, Object> s : (List<Map<String, Object>>) app.get("schemas")) {
            Schema schema = new Schema((String) s.get("objectType"));
            for (Map<String, Object> a : (List<Map<String, Object>>) s.get("attributes"))
                schema.addAttribute(new Schema.Attribute((String) a.get("name"),
                        Schema.Type.valueOf(String.valueOf(a.getOrDefault("type", "string")).toUpperCase()), Boolean.TRUE.equals(a.get("multi"))));
            schemas.add(schema);
        }
        SlackConnector conn = new SlackConnector();
        conn.configure(new ConnectorConfig("slack", attributes(app), schemas), null);
        conn.setObjectType(objectType);
        return conn;
    }

    @Test
    void checksTheConnection() throws Exception {
        assertEquals(List.of("test: ok"), Runner.run(app, "test"));
        attributes(app).put("apiToken", "xoxp-revoked");
        assertThrows(AuthenticationFailedException.class, () -> Runner.run(app, "test"));
        attributes(app).remove("apiToken");
        assertTrue(assertThrows(InvalidConfigurationException.class, () -> Runner.run(app, "test")).getMessage().contains("API Token is required"));
        attributes(app).put("apiToken", "xoxp-0001-admin-token");
        attributes(app).put("pageSize", 1001);
        assertThrows(InvalidConfigurationException.class, () -> Runner.run(app, "test"));
    }

    @Test
    void aggregatesAccountsOverPages() throws Exception {
        List<String> users = Runner.run(app, "iterate", "account");
        assertEquals(5, users.size());
        assertTrue(line(users, "\"ben\"").contains("\"groups\":[\"S0001\",\"S0003\"]"));
        assertTrue(line(users, "\"cleo\"").contains("\"*disabled*\":true"));
        assertFalse(line(users, "\"anna\"").contains("channels"));
    }

    @Test
    void aggregatesGroups() throws Exception {
        List<String> groups = Runner.run(app, "iterate", "group");
        assertEquals(3, groups.size());
        assertTrue(line(groups, "Developers").contains("\"members\":[\"U0002\",\"U0003\"]"));
        // without channel management there are no channels to read
        assertEquals(List.of(), Runner.run(app, "iterate", "channel"));
    }

    @Test
    void readsOneAccount() throws Exception {
        assertTrue(Runner.run(app, "get", "account", "U0002").get(0).contains("\"userName\":\"anna\""));
        assertThrows(InvalidConfigurationException.class, () -> Runner.run(app, "get", "channel", "C0001"));
    }

    @Test
    void aggregatesWithTheConfiguredFilter() throws Exception {
        List<String> developers = Runner.run(app, "iterate", "account", "--accountFilterString=title eq \"Developer\"");
        assertEquals(2, developers.size());
        assertTrue(line(developers, "\"anna\"").length() > 0 && line(developers, "\"ben\"").length() > 0);
    }

    @Test
    @SuppressWarnings("unchecked")
    void provisionsAccountsAndGroups() throws Exception {
        List<String> out = provision(
                "{\"objectType\": \"account\", \"op\": \"Create\", \"nativeIdentity\": \"eve\", \"attributes\": ["
                        + "{\"name\": \"userName\", \"value\": \"eve\"}, {\"name\": \"emails.work.value\", \"value\": \"eve@example.com\"},"
                        + "{\"name\": \"givenName\", \"value\": \"Eve\"}, {\"name\": \"groups\", \"op\": \"Add\", \"value\": [\"S0002\"]}]},"
                        + "{\"objectType\": \"account\", \"op\": \"Modify\", \"nativeIdentity\": \"U0002\", \"attributes\": ["
                        + "{\"name\": \"title\", \"value\": \"Lead\"}, {\"name\": \"groups\", \"op\": \"Remove\", \"value\": [\"S0001\"]},"
                        + "{\"name\": \"password\", \"value\": \"Anna-pass-2\"}]},"
                        + "{\"objectType\": \"account\", \"op\": \"Disable\", \"nativeIdentity\": \"U0003\"},"
                        + "{\"objectType\": \"account\", \"op\": \"Enable\", \"nativeIdentity\": \"U0004\"},"
                        + "{\"objectType\": \"account\", \"op\": \"Delete\", \"nativeIdentity\": \"U0005\"},"
                        + "{\"objectType\": \"group\", \"op\": \"Create\", \"nativeIdentity\": \"QA\", \"attributes\": ["
                        + "{\"name\": \"displayName\", \"value\": \"QA\"}]},"
                        + "{\"objectType\": \"group\", \"op\": \"Modify\", \"nativeIdentity\": \"S0003\", \"attributes\": ["
                        + "{\"name\": \"displayName\", \"value\": \"On-call\"}]},"
                        + "{\"objectType\": \"group\", \"op\": \"Delete\", \"nativeIdentity\": \"S0002\"}");
        assertTrue(out.stream().allMatch(l -> l.contains("\"status\":\"Committed\"")), out.toString());
        Map<String, Object> eve = server.store().list("slack.Users").stream().filter(u -> "eve".equals(u.get("userName"))).findFirst().get();
        assertEquals("eve@example.com", ((List<Map<String, Object>>) eve.get("emails")).get(0).get("value"));
        assertTrue(((String) eve.get("id")).startsWith("U"));
        Map<String, Object> anna = server.store().get("slack.Users", "U0002");
        assertEquals("Lead", anna.get("title"));
        assertEquals("Anna-pass-2", anna.get("password"));
        assertEquals(List.of("U0003"), memberIds(server, "S0001"));
        assertEquals(false, server.store().get("slack.Users", "U0003").get("active"));
        assertEquals(true, server.store().get("slack.Users", "U0004").get("active"));
        // Slack deactivates a deleted user
        assertEquals(false, server.store().get("slack.Users", "U0005").get("active"));
        assertTrue(server.store().list("slack.Groups").stream().anyMatch(g -> "QA".equals(g.get("displayName"))));
        assertEquals("On-call", server.store().get("slack.Groups", "S0003").get("displayName"));
        // eve was added to S0002 before it went
        assertNull(server.store().get("slack.Groups", "S0002"));
    }

    @Test
    void checksTheAttributesOfACreate() throws Exception {
        assertTrue(failure(provision(
                "{\"objectType\": \"account\", \"op\": \"Create\", \"nativeIdentity\": \"x\", \"attributes\": ["
                        + "{\"name\": \"userName\", \"value\": \"a-name-of-twenty-two-c\"}, {\"name\": \"emails.work.value\", \"value\": \"x@example.com\"}]}").get(0)).contains("maximum length of 21"));
        assertTrue(failure(provision(
                "{\"objectType\": \"account\", \"op\": \"Create\", \"nativeIdentity\": \"x\", \"attributes\": ["
                        + "{\"name\": \"userName\", \"value\": \"xavier\"}, {\"name\": \"emails\", \"value\": \"x@example.com\"}]}").get(0)).contains("Work Email"));
        assertTrue(failure(provision(
                "{\"objectType\": \"group\", \"op\": \"Create\", \"nativeIdentity\": \"x\", \"attributes\": []}").get(0)).contains("InvalidRequestException"));
        // a taken userName is a conflict, shown as an invalid request
        assertTrue(failure(provision(
                "{\"objectType\": \"account\", \"op\": \"Create\", \"nativeIdentity\": \"anna\", \"attributes\": ["
                        + "{\"name\": \"userName\", \"value\": \"anna\"}, {\"name\": \"emails.work.value\", \"value\": \"a2@example.com\"}]}").get(0)).contains("InvalidRequestException"));
        assertEquals(5, server.store().list("slack.Users").size());
    }

    @Test
    void failsTheChannelItemsWithoutChannelManagement() throws Exception {
        SlackConnector conn = connector("account");
        Item channels = new Item("channels", Item.Operation.Add, "C0003");
        List<Item> items = new ArrayList<>(List.of(new Item("title", Item.Operation.Set, "Lead"), channels));
        Result result = conn.update("U0002", items);
        assertEquals(Result.Status.Committed, result.getStatus());
        assertEquals("Lead", server.store().get("slack.Users", "U0002").get("title"));
        assertEquals(Result.Status.Failed, channels.getResult().getStatus());
        assertTrue(channels.getResult().getMessages().get(0).contains("Manage Channels"));
    }
}
