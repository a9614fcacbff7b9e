package eldevan.connector.slack;

import static host.Jobs.attributes;
import static host.Jobs.failure;
import static host.Jobs.line;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Path;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import eldevan.AuthenticationFailedException;
import eldevan.InvalidRequestException;
import eldevan.ObjectNotFoundException;
import host.Jobs;
import host.Runner;
import targets.rest.RestStandIn;
import targets.rest.slack.SlackRoutes;

/**
 * SlackConnector with channel management, run from stubs/apps/slack.json as it stands: the code fixes
 * the Web API's host (slack.com), so the Slack stand-in serves it over TLS on 127.0.0.1:443, with
 * stubs/tls/hosts mapping slack.com and api.slack.com there (the pom's over-tls run).
 */
class SlackConnectorOverTlsTest {

    RestStandIn server;
    Map<String, Object> app;

    @TempDir
    Path tmp;

    @BeforeEach
    void setUp() throws Exception {
        server = RestStandIn.startHttps(443, new SlackRoutes());
        app = Runner.readJson("stubs/apps/slack.json");
    }

    @AfterEach
    void tearDown() {
        server.stop();
    }

    @SuppressWarnings("unchecked")
    List<Object> members(String channel) {
        return (List<Object>) server.store().get("slack.channels", channel).get("members");
    }

    List<String> provision(String requests) throws Exception {
        return Runner.run(app, "provision", Jobs.requestsFile(tmp, requests));
    }

    @Test
    void checksTheConnectionWithChannels() throws Exception {
        assertEquals(List.of("test: ok"), Runner.run(app, "test"));
        attributes(app).put("apiToken", "xoxp-revoked");
        assertThrows(AuthenticationFailedException.class, () -> Runner.run(app, "test"));
    }

    @Test
    void aggregatesChannelsOverPages() throws Exception {
        // pages of 2 by cursor; the archived channel is left out
        List<String> channels = Runner.run(app, "iterate", "channel");
        assertEquals(5, channels.size());
        assertTrue(line(channels, "\"general\"").contains("\"created\":\"01/01/2024 00:00:00 AM UTC\""));
        assertTrue(line(channels, "\"dev\"").contains("\"num_members\":3"));
        assertFalse(channels.toString().contains("old-project"));
    }

    @Test
    void aggregatesAccountsWithTheirChannels() throws Exception {
        // the channels come from the cache built from each channel's members
        List<String> users = Runner.run(app, "iterate", "account");
        assertEquals(5, users.size());
        assertTrue(line(users, "\"ben\"").contains("\"channels\":[\"C0001\",\"C0002\"]"));
        assertTrue(line(users, "\"dan\"").contains("\"channels\":[\"C0001\",\"C0004\"]"));
        // without the cache each account's channels are read on their own
        assertEquals(users, Runner.run(app, "iterate", "account", "--disableChannelCaching=true"));
        assertTrue(Runner.run(app, "get", "account", "U0002").get(0).contains("\"channels\":[\"C0001\",\"C0002\",\"C0004\"]"));
    }

    @Test
    void readsOneChannel() throws Exception {
        assertTrue(Runner.run(app, "get", "channel", "C0003").get(0).contains("\"name\":\"design\""));
        assertThrows(ObjectNotFoundException.class, () -> Runner.run(app, "get", "channel", "C9999"));
    }

    @Test
    void provisionsThePlan() throws Exception {
        List<String> out = Runner.run(app, "provision", "stubs/plans/slack.json");
        assertEquals(16, out.size());
        assertTrue(out.stream().allMatch(l -> l.contains("\"status\":\"Committed\"")), out.toString());
        // eve is invited to dev and shows it
        String eve = (String) server.store().list("slack.Users").stream().filter(u -> "eve".equals(u.get("userName"))).findFirst().get().get("id");
        assertTrue(members("C0002").contains(eve));
        assertTrue(line(out, "eve:").contains("\"channels\":[\"C0002\"]"));
        // anna is invited and kicked; the token's owner joins and leaves
        assertTrue(members("C0003").contains("U0002") && !members("C0004").contains("U0002"));
        assertTrue(members("C0003").contains("U0001") && !members("C0002").contains("U0001"));
        assertEquals(false, server.store().get("slack.Users", "U0005").get("active"));
        // channels: created (its creator left it), renamed, archived
        Map<String, Object> launch = server.store().list("slack.channels").stream().filter(c -> "launch".equals(c.get("name"))).findFirst().get();
        assertEquals(List.of(), launch.get("members"));
        assertEquals("watercooler", server.store().get("slack.channels", "C0004").get("name"));
        assertEquals(true, server.store().get("slack.channels", "C0006").get("is_archived"));
    }

    @Test
    void showsChannelsAfterAFailedCreate() throws Exception {
        // the failed create must not leave the channel lookup off for the next request of the plan
        List<String> out = provision("{\"objectType\": \"account\", \"op\": \"Create\", \"nativeIdentity\": \"anna\", \"attributes\": ["
                + "{\"name\": \"userName\", \"value\": \"anna\"}, {\"name\": \"emails.work.value\", \"value\": \"a2@example.com\"}]},"
                + "{\"objectType\": \"account\", \"op\": \"Modify\", \"nativeIdentity\": \"U0002\", \"attributes\": ["
                + "{\"name\": \"channels\", \"op\": \"Add\", \"value\": [\"C0003\"]}]}");
        assertTrue(failure(out.get(0)).contains("InvalidRequestException"));
        assertTrue(line(out, "U0002:").contains("\"channels\":[\"C0001\",\"C0002\",\"C0003\",\"C0004\"]"), out.toString());
    }

    @Test
    void reportsWhatSlackRefuses() throws Exception {
        assertTrue(failure(provision(
                "{\"objectType\": \"channel\", \"op\": \"Modify\", \"nativeIdentity\": \"C0004\", \"attributes\": [{\"name\": \"name\", \"value\": \"dev\"}]}").get(0)).contains("name_taken"));
        assertTrue(failure(provision(
                "{\"objectType\": \"channel\", \"op\": \"Delete\", \"nativeIdentity\": \"C0005\"}").get(0)).contains("InvalidRequestException"));
        // a channel that can't be joined fails on its own; the others are still changed
        List<String> out = provision("{\"objectType\": \"account\", \"op\": \"Modify\", \"nativeIdentity\": \"U0005\", \"attributes\": ["
                + "{\"name\": \"channels\", \"op\": \"Add\", \"value\": [\"C0005\", \"C0003\"]}]}");
        assertTrue(out.get(0).contains("Committed"));
        assertTrue(members("C0003").contains("U0005") && !members("C0005").contains("U0005"));
    }
}
