/*
 * Runs SMConnector's jobs through host.Runner against an SmAgent started per test on a free port
 * and closed after it. The agent is seeded from a properties file and given a key file and a
 * character set name. Each test reloads sm.json and changes it with set before running: encryption
 * mode, password, user scope prefixes, user admin map and key file. Results are read from the JSON
 * lines Runner returns and from agent.users, the agent's user table keyed by user id.
 */
package branobex.connector.sm;

import static host.Jobs.set;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTimeoutPreemptively;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.time.Duration;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import branobex.object.ResourceObject;
import branobex.tools.CloseableIterator;
import host.Runner;
import targets.sm.SmAgent;

/** SMConnector's jobs, run as the host runs them from stubs/apps/sm.json, on the SM agent stand-in. */
class SMConnectorTest {

    static final String SEED = "stubs/data/sm/store.properties";
    static final String KEYS = "stubs/data/sm/deskeys.txt";

    SmAgent agent;
    Map<String, Object> app;

    @BeforeEach
    void setUp() throws Exception {
        // Port 0 lets the agent pick a free port, which getPort returns and the next line writes
        // into the app's port attribute.
        agent = new SmAgent(0, SEED, KEYS, "IBM1047");
        app = Runner.readJson("stubs/apps/sm.json");
        set(app, "port", String.valueOf(agent.getPort()));
    }

    @AfterEach
    void tearDown() throws Exception {
        agent.close();
    }

    @Test
    void checksTheConnection() throws Exception {
        assertEquals("test: ok", Runner.run(app, "test").get(0));
    }

    @Test
    void checksTheConnectionWithTripleDesAndWithoutEncryption() throws Exception {
        set(app, "Encryption", "T");
        assertEquals("test: ok", Runner.run(app, "test").get(0));
        set(app, "Encryption", "-");
        assertEquals("test: ok", Runner.run(app, "test").get(0));
    }

    @Test
    void refusesAWrongPassword() {
        set(app, "password", "wrong-pw");
        Exception e = assertThrows(Exception.class, () -> Runner.run(app, "test"));
        // The agent's refusal text must reach the exception message.
        assertTrue(e.getMessage().contains("password is not valid"), e.getMessage());
    }

    @Test
    void getsOneAccountWithItsGroupsAndState() throws Exception {
        // One user has two groups and is enabled, another is disabled. An unknown id must raise
        // ObjectNotFoundException rather than give an empty result.
        String alice = Runner.run(app, "get", "account", "ALICE").get(0);
        assertTrue(alice.contains("\"identity\":\"ALICE\""), alice);
        assertTrue(alice.contains("\"groups\":[\"STAFF\",\"ADMINS\"]"), alice);
        assertTrue(alice.contains("\"IIQDisabled\":false"), alice);
        String carol = Runner.run(app, "get", "account", "CAROL").get(0);
        assertTrue(carol.contains("\"IIQDisabled\":true"), carol);
        assertThrows(branobex.connector.ObjectNotFoundException.class, () -> Runner.run(app, "get", "account", "NOBODY"));
    }

    @Test
    void getsOneGroup() throws Exception {
        String admins = Runner.run(app, "get", "group", "ADMINS").get(0);
        assertTrue(admins.contains("\"identity\":\"ADMINS\"") && admins.contains("\"DESCRIPTION\":\"Security administrators\""), admins);
        assertThrows(branobex.connector.ObjectNotFoundException.class, () -> Runner.run(app, "get", "group", "NOGROUP"));
    }

    @Test
    void provisionsCreateDisableEnableModifyPasswordGroupsAndDelete() throws Exception {
        java.util.List<String> out = Runner.run(app, "provision", "stubs/plans/sm.json");
        assertEquals(12, out.size());
        for (String line : out.subList(1, 12))
            assertTrue(line.contains("\"status\":\"committed\""), line);
        assertEquals("Dave Dunn", agent.users.get("DAVE")[0]);
        assertEquals("dave-pw", agent.users.get("DAVE")[4]);
        // Index 2 of a user's array holds the state: "1" for the user the later get reports as
        // disabled, "0" for the re-enabled one.
        assertEquals("1", agent.users.get("ALICE")[2]);
        assertEquals("0", agent.users.get("CAROL")[2]);
        assertEquals("Carol Cole", agent.users.get("CAROL")[0]);
        assertEquals("alice-new-pw", agent.users.get("ALICE")[4]);
        assertEquals("ADMINS", agent.users.get("ALICE")[3]);
        // The eighth output line must show the group list as it stood at that step of the plan.
        assertTrue(out.get(7).contains("\"groups\":[\"STAFF\",\"ADMINS\"]"), out.get(7));
        assertTrue(!agent.users.containsKey("BOB"));
        assertTrue(Runner.run(app, "get", "account", "ALICE").get(0).contains("\"IIQDisabled\":true"));
        // DAVE exists and BOB is gone: creating and deleting again fail with the agent's messages
        out = Runner.run(app, "provision", "stubs/plans/sm.json");
        assertTrue(out.get(1).contains("\"status\":\"failed\"") && out.get(1).contains("User DAVE already exists"), out.get(1));
        assertTrue(out.get(out.size() - 1).contains("User BOB not found"), String.join("\n", out));
    }

    @Test
    void readsAUserAdminCodeThatTheUserAdminMapLacks() throws Exception {
        set(app, "UserAdminMap", new HashMap<>(Map.of("5", "Administrator")));
        assertTrue(Runner.run(app, "get", "account", "ALICE").get(0).contains("\"identity\":\"ALICE\""));
        assertEquals(5, Runner.run(app, "iterate", "account").size());
    }

    @Test
    void aggregatesAccountsInBlocks() throws Exception {
        // 5 users: a block of two packets of two, then a block of one
        List<String> out = Runner.run(app, "iterate", "account");
        // Results keep the agent's order: the first and third lines are checked by id, and the
        // fifth user has an empty group list.
        assertEquals(5, out.size(), String.join("\n", out));
        assertTrue(out.get(0).contains("\"identity\":\"ALICE\"") && out.get(0).contains("\"groups\":[\"STAFF\",\"ADMINS\"]"), out.get(0));
        assertTrue(out.get(2).contains("\"identity\":\"CAROL\"") && out.get(2).contains("\"IIQDisabled\":true"), out.get(2));
        assertTrue(out.get(4).contains("\"identity\":\"FRANK\"") && out.get(4).contains("\"groups\":[]"), out.get(4));
    }

    @Test
    void aggregatesGroupsWithTripleDes() throws Exception {
        set(app, "Encryption", "T");
        List<String> out = Runner.run(app, "iterate", "group");
        assertEquals(3, out.size(), String.join("\n", out));
        assertTrue(out.get(0).contains("\"identity\":\"ADMINS\"") && out.get(0).contains("\"DESCRIPTION\":\"Security administrators\""), out.get(0));
    }

    @Test
    void aggregatesWithinTheUserScopeAndByFilter() throws Exception {
        set(app, "accountStartsWithFilter", new java.util.ArrayList<>(List.of("c", "al", "")));
        List<String> out = Runner.run(app, "iterate", "account");
        assertEquals(2, out.size(), String.join("\n", out));
        assertTrue(out.get(0).contains("\"identity\":\"ALICE\"") && out.get(1).contains("\"identity\":\"CAROL\""), String.join("\n", out));
        // a filter reads the one user and its connections (IC)
        out = Runner.run(app, "iterate", "account", "USER_ID == \"ERIN\" && USER_NAME == \"Erin Evans\"");
        assertEquals(1, out.size(), String.join("\n", out));
        assertTrue(out.get(0).contains("\"groups\":[\"AUDIT\",\"STAFF\"]"), out.get(0));
        // A filter matching no user gives an empty result, not an error.
        assertEquals(0, Runner.run(app, "iterate", "account", "USER_ID == \"NOBODY\" && USER_NAME == \"x\"").size());
    }

    @Test
    void showsThePlansChangesInTheNextAggregation() throws Exception {
        Runner.run(app, "provision", "stubs/plans/sm.json");
        // The fragments fix both the values after the plan and the order of keys the connector
        // writes, so a change in key order also fails these checks.
        String out = String.join("\n", Runner.run(app, "iterate", "account"));
        assertTrue(!out.contains("\"identity\":\"BOB\""), out);
        assertTrue(out.contains("\"USER_ID\":\"DAVE\",\"groups\":[\"STAFF\"],\"USER_NAME\":\"Dave Dunn\""), out);
        assertTrue(out.contains("\"User_STA\":\"1\",\"IIQDisabled\":true,\"UG_DEF\":\"STAFF\",\"USER_ID\":\"ALICE\",\"groups\":[\"ADMINS\"]"), out);
        assertTrue(out.contains("\"IIQDisabled\":false,\"UG_DEF\":\"STAFF\",\"USER_ID\":\"CAROL\",\"groups\":[\"STAFF\"],\"USER_NAME\":\"Carol Cole\""), out);
    }

    @Test
    void endsTheDownloadOnAnEarlyCloseAndOnARefusedScope() throws Exception {
        // closing after the first account: the connector reads to the block's end, asks for the end (PF) and gets it
        CloseableIterator<ResourceObject> it = Runner.connector(app).iterateObjects("account", null, new HashMap<>());
        assertTrue(it.hasNext());
        assertEquals("ALICE", it.next().getIdentity());
        // The close must finish within ten seconds. The full iterate after it returning five shows
        // the agent accepts a new download.
        assertTimeoutPreemptively(Duration.ofSeconds(10), it::close);
        assertEquals(5, Runner.run(app, "iterate", "account").size());
        set(app, "accountStartsWithFilter", new java.util.ArrayList<>(List.of("AL", "LONGPREFIX")));
        Exception e = assertThrows(RuntimeException.class, () -> Runner.run(app, "iterate", "account"));
        assertTrue(e.getMessage().contains("User scope LONGPREFIX is longer than a user id (8)"), e.getMessage());
    }

    @Test
    void failsWhenTheKeyFileIsMissing() {
        set(app, "EncryptionKeyFileName", "stubs/data/sm/none.txt");
        Exception e = assertThrows(Exception.class, () -> Runner.run(app, "test"));
        assertTrue(e.getMessage().contains("does not exists"), e.getMessage());
    }
}
