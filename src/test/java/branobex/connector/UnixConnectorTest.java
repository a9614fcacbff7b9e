/*
 * Runs UnixConnector's jobs through host.Runner on a definition re-read before each test. The
 * tests cover reading accounts and groups and joining memberships from two sources. They also
 * cover how a short line is handled and what the filter does. values turns a JSON array attribute
 * into a set, so membership checks ignore order.
 */
package branobex.connector;

import static host.Jobs.attributesObject;
import static host.Jobs.identityList;
import static host.Jobs.set;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import host.Runner;

/** UnixConnector's jobs, run as the host runs them from stubs/apps/unixfiles.json over stubs/data/unix. */
class UnixConnectorTest {

    Map<String, Object> app;

    @BeforeEach
    void setUp() throws Exception {
        app = Runner.readJson("stubs/apps/unixfiles.json");
    }

    /**
     * Collects the string values of an array attribute into a set. The attribute must be present
     * as an array, because getAsJsonArray gives null for a missing member and the loop would then
     * fail.
     */
    static Set<String> values(JsonObject attrs, String name) {
        Set<String> set = new HashSet<>();
        for (JsonElement e : attrs.getAsJsonArray(name))
            set.add(e.getAsString());
        return set;
    }

    @Test
    void checksAggregatesAndGetsOne() throws Exception {
        assertEquals("test: ok", Runner.run(app, "test").get(0));
        // the comment line is passed over
        assertEquals(List.of("root", "daemon", "alice", "bob", "carol"), identityList(Runner.run(app, "iterate", "account")));
        // Groups come back in file order.
        assertEquals(List.of("root", "daemon", "staff", "payroll", "wheel"), identityList(Runner.run(app, "iterate", "group")));
        assertEquals("/home/bob", 
                attributesObject(Runner.run(app, "get", "account", "bob").get(0)).get("homeDirectory").getAsString());
        // A group name absent from the data raises not found.
        assertThrows(ObjectNotFoundException.class, () -> Runner.run(app, "get", "group", "nobody"));
    }

    @Test
    void membershipJoinsMemberListsAndPrimaryGroups() throws Exception {
        // The same checks run with both file-reading settings off, then on; the memberships must
        // come out the same either way.
        for (boolean fromFiles : new boolean[] { false, true }) {
            set(app, "readUsersGroupsFromFile", fromFiles);
            set(app, "readGroupPrimaryMembersFromFile", fromFiles);
            JsonObject alice = attributesObject(Runner.run(app, "get", "account", "alice").get(0));
            // The account's groups include its primary group alongside the groups that list it as
            // a member.
            assertEquals(Set.of("staff", "payroll", "wheel"), values(alice, "groups"));
            assertEquals("staff", alice.get("primaryGroupName").getAsString());
            JsonObject staff = attributesObject(Runner.run(app, "get", "group", "staff").get(0));
            // The members of a group combine the names it lists with the accounts whose primary
            // group it is.
            assertEquals(Set.of("carol", "alice", "bob"), values(staff, "members"));
        }
    }

    @Test
    void aShortLineIsToleratedUnlessTheColumnsAreStrict() throws Exception {
        JsonObject carol = attributesObject(Runner.run(app, "get", "account", "carol").get(0));
        // This account's line is short a column: the fields that are there are read, and the
        // missing shell is simply left out.
        assertEquals("/home/carol", carol.get("homeDirectory").getAsString());
        assertFalse(carol.has("shell"));
        set(app, "stopIfLineHasWrongColumnLength", true);
        // With strict columns the same line stops the iteration, and the error message names the
        // account.
        RuntimeException e = assertThrows(RuntimeException.class, () -> Runner.run(app, "iterate", "account"));
        assertTrue(e.getMessage().contains("carol"), e.getMessage());
    }

    @Test
    void filterStringLeavesOutTheRecordsItMatches() throws Exception {
        set(app, "filterString", "primaryGroupId == \"100\"");
        // Accounts whose primary group id is 100 are dropped; the other three remain in file
        // order.
        assertEquals(List.of("root", "daemon", "carol"), identityList(Runner.run(app, "iterate", "account")));
    }
}
