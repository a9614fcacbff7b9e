package branobex.connector.sm;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Map;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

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
        agent = new SmAgent(0, SEED, KEYS, "IBM1047");
        app = Runner.readJson("stubs/apps/sm.json");
        set("port", String.valueOf(agent.getPort()));
    }

    @AfterEach
    void tearDown() throws Exception {
        agent.close();
    }

    @SuppressWarnings("unchecked")
    void set(String name, Object value) {
        ((Map<String, Object>) app.get("attributes")).put(name, value);
    }

    @Test
    void checksTheConnection() throws Exception {
        assertEquals("test: ok", Runner.run(app, "test").get(0));
    }

    @Test
    void checksTheConnectionWithTripleDesAndWithoutEncryption() throws Exception {
        set("Encryption", "T");
        assertEquals("test: ok", Runner.run(app, "test").get(0));
        set("Encryption", "-");
        assertEquals("test: ok", Runner.run(app, "test").get(0));
    }

    @Test
    void refusesAWrongPassword() {
        set("password", "wrong-pw");
        Exception e = assertThrows(Exception.class, () -> Runner.run(app, "test"));
        assertTrue(e.getMessage().contains("password is not valid"), e.getMessage());
    }

    @Test
    void getsOneAccountWithItsGroupsAndState() throws Exception {
        String alice = Runner.run(app, "get", "account", "ALICE").get(0);
        assertTrue(alice.contains("\"identity\":\"ALICE\""), alice);
        assertTrue(alice.contains("\"groups\":[\"STAFF\",\"ADMINS\"]"), alice);
        assertTrue(alice.contains("\"IIQDisabled\":false"), alice);
        String carol = Runner.run(app, "get", "account", "CAROL").get(0);
        assertTrue(carol.contains("\"IIQDisabled\":true"), carol);
        assertThrows(branobex.connector.ObjectNotFoundException.class, () -> Runner.run(app, "get", "account", "NOBODY"));
    }

    @Test
    void provisionsCreateDisableEnableModifyPasswordGroupsAndDelete() throws Exception {
        java.util.List<String> out = Runner.run(app, "provision", "stubs/plans/sm.json");
        assertEquals(9, out.size());
        for (String line : out.subList(1, 9))
            assertTrue(line.contains("\"status\":\"committed\""), line);
        assertEquals("Dave Dunn", agent.users.get("DAVE")[0]);
        assertEquals("dave-pw", agent.users.get("DAVE")[4]);
        assertEquals("1", agent.users.get("ALICE")[2]);
        assertEquals("0", agent.users.get("CAROL")[2]);
        assertEquals("Carol Cole", agent.users.get("CAROL")[0]);
        assertEquals("alice-new-pw", agent.users.get("ALICE")[4]);
        assertEquals("ADMINS", agent.users.get("ALICE")[3]);
        assertTrue(out.get(6).contains("\"groups\":[\"STAFF\",\"ADMINS\"]"), out.get(6));
        assertTrue(!agent.users.containsKey("BOB"));
        assertTrue(Runner.run(app, "get", "account", "ALICE").get(0).contains("\"IIQDisabled\":true"));
        // DAVE exists and BOB is gone: creating and deleting again fail with the agent's messages
        out = Runner.run(app, "provision", "stubs/plans/sm.json");
        assertTrue(out.get(1).contains("\"status\":\"failed\"") && out.get(1).contains("User DAVE already exists"), out.get(1));
        assertTrue(out.get(out.size() - 1).contains("User BOB not found"), String.join("\n", out));
    }

    @Test
    void failsWhenTheKeyFileIsMissing() {
        set("EncryptionKeyFileName", "stubs/data/sm/none.txt");
        Exception e = assertThrows(Exception.class, () -> Runner.run(app, "test"));
        assertTrue(e.getMessage().contains("does not exists"), e.getMessage());
    }
}
