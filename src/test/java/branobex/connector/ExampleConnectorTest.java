/*
 * Runs ExampleConnector's test, iterate, get and authenticate jobs through host.Runner on a
 * definition that app() reloads on every call, and checks the JSON lines printed. The tests cover
 * multi-valued lists split into arrays, a filter passed as the fourth argument, unknown objects
 * and object types, and a login whose password is the account's short id.
 */
package branobex.connector;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;

import host.Runner;

/** ExampleConnector's jobs, run as the host runs them from stubs/apps/example.json. */
class ExampleConnectorTest {

    /**
     * Read anew on each call, so the schema that one test adds reaches no other test.
     */
    static Map<String, Object> app() throws Exception {
        return Runner.readJson("stubs/apps/example.json");
    }

    @Test
    void testConfiguration() throws Exception {
        assertEquals(List.of("test: ok"), Runner.run(app(), "test"));
    }

    @Test
    void aggregatesAccountsAndGroupsSplittingMultiValuedLists() throws Exception {
        List<String> accounts = Runner.run(app(), "iterate", "account");
        // Six accounts in the source; their multi-valued lists come back as JSON arrays.
        assertEquals(6, accounts.size());
        assertTrue(accounts.stream().anyMatch(l -> l.contains("\"identity\":\"Tony.Romo@team.example\"")
                && l.contains("\"groups\":[\"offense\",\"specialteams\"]")));
        List<String> groups = Runner.run(app(), "iterate", "group");
        assertEquals(3, groups.size());
        assertTrue(groups.stream().anyMatch(l -> l.contains("\"members\":[\"mbarber\",\"mgramatica\",\"tromo\"]")));
    }

    @Test
    void aggregationAppliesTheFilter() throws Exception {
        List<String> out = Runner.run(app(), "iterate", "account", "college == \"Kansas State\"");
        assertEquals(2, out.size());
        assertTrue(out.stream().allMatch(l -> l.contains("Kansas State")));
    }

    @Test
    void getsOneObjectAndRejectsUnknownOnes() throws Exception {
        String obj = Runner.run(app(), "get", "group", "defense@team.example").get(0);
        assertTrue(obj.contains("\"members\":[\"tnewman\"]"), obj);
        assertThrows(ObjectNotFoundException.class, () -> Runner.run(app(), "get", "account", "nobody@team.example"));
        // only "account" and "group" have a source
        Map<String, Object> app = app();
        ((List<Map<String, Object>>) app.get("schemas")).add(Map.of("objectType", "role"));
        // A schema with no source behind it makes iteration fail with ConnectorException.
        assertThrows(ConnectorException.class, () -> Runner.run(app, "iterate", "role"));
    }

    @Test
    void authenticatesWithTheLoginIdAsPassword() throws Exception {
        assertTrue(Runner.run(app(), "authenticate", "Tony.Romo@team.example", "tromo").get(0).contains("\"tromo\""));
        assertThrows(AuthenticationFailedException.class,
                () -> Runner.run(app(), "authenticate", "Tony.Romo@team.example", "wrong"));
        // The login must be the account's identity; the short id, even with itself as password,
        // finds no account.
        assertThrows(ObjectNotFoundException.class, () -> Runner.run(app(), "authenticate", "tromo", "tromo"));
    }
}
