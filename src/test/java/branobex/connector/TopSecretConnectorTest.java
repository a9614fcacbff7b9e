/*
 * Runs TopSecretConnector's jobs through host.Runner on a definition re-read before each test. The
 * tests check how the listing's records turn into accounts and groups. Records of one ACID are
 * merged, flag slots become booleans, and access records take their rights from the lines after
 * them. Blank lines are skipped. set changes the type lists and the filter to show what each
 * schema returns.
 */
package branobex.connector;

import static host.Jobs.attributesObject;
import static host.Jobs.identityList;
import static host.Jobs.set;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import com.google.gson.JsonObject;

import host.Runner;

/** TopSecretConnector's jobs, run as the host runs them from stubs/apps/topsecret.json over stubs/data/topsecret. */
class TopSecretConnectorTest {

    Map<String, Object> app;

    @BeforeEach
    void setUp() throws Exception {
        // A fresh map per test, so the settings changed with set do not carry over.
        app = Runner.readJson("stubs/apps/topsecret.json");
    }

    @Test
    void checksAggregatesAndGetsOne() throws Exception {
        assertEquals("test: ok", Runner.run(app, "test").get(0));
        // identityList keeps the connector's output order; the group list below is not
        // alphabetical.
        assertEquals(List.of("ALICE", "BOB"), identityList(Runner.run(app, "iterate", "account")));
        // profiles and groups; the department is of neither type
        assertEquals(List.of("PAYPROF", "AUDPROF", "STAFF"), identityList(Runner.run(app, "iterate", "group")));
        assertEquals("BOB BAKER", attributesObject(Runner.run(app, "get", "account", "BOB").get(0)).get("NAME").getAsString());
        // An identity of a group type is not found as an account.
        assertThrows(ObjectNotFoundException.class, () -> Runner.run(app, "get", "account", "PAYPROF"));
    }

    @Test
    void mergesTheRecordsOfOneAcid() throws Exception {
        JsonObject alice = attributesObject(Runner.run(app, "get", "account", "ALICE").get(0));
        // Values repeated across one ACID's records are gathered into an array in file order.
        assertEquals("[\"PAYPROF\",\"AUDPROF\"]", alice.get("PROFILE ACID").toString());
        assertEquals("[\"STAFF\"]", alice.get("GROUP ACID").toString());
        assertEquals("PAYROLL DEPARTMENT", alice.get("DEPT NAME").getAsString());
        // a flag slot with any text is true; a blank one is not stored
        assertTrue(alice.get("NOADSP").getAsBoolean());
        assertTrue(alice.get("AUDIT").getAsBoolean());
        assertFalse(alice.has("MULTIPW"));
        // Facility names collect the same way across the merged records.
        assertEquals("[\"TSO\",\"BATCH\"]", alice.get("FACILITY NAME").toString());
    }

    @Test
    void accessRecordsTakeTheirRightsAndFacilityFromTheLinesAfter() throws Exception {
        JsonObject alice = attributesObject(Runner.run(app, "get", "account", "ALICE").get(0));
        // Each access record becomes an object with its target and comma-joined rights;
        // _annotation is written as null when absent.
        assertEquals("[{\"_rights\":\"READ,UPDATE\",\"_target\":\"PAYROLL.MASTER.** BATCH\",\"_annotation\":null},"
                + "{\"_rights\":\"READ\",\"_target\":\"PAYROLL.REPORTS.**\",\"_annotation\":null}]",
                alice.get("directPermissions").toString());
        // BOB's 2005 record has no rights line after it: no permission, and the line after it is
        // read as a record of its own
        JsonObject bob = attributesObject(Runner.run(app, "get", "account", "BOB").get(0));
        // Only one permission remains for this account, because its other access record has no
        // rights line.
        assertEquals(1, bob.getAsJsonArray("directPermissions").size());
        assertEquals("07/31/24", bob.get("PASSWORD EXPIRES DATE").getAsString());
    }

    @Test
    void readsTheLastRightOfALineWithoutTrailingBlanks() throws Exception {
        // PAYPROF's rights line ends at "WRITE"
        JsonObject payprof = attributesObject(Runner.run(app, "get", "group", "PAYPROF").get(0));
        // The last right is read even though no blanks follow it on the line.
        assertEquals("[{\"_rights\":\"READ,WRITE\",\"_target\":\"PAYROLL.SHARED.**\",\"_annotation\":null}]",
                payprof.get("directPermissions").toString());
    }

    @Test
    void skipsABlankLineAfterAnAccessRecordOrItsRights() throws Exception {
        // a blank line follows PAYPROF's rights line and AUDPROF's 2002 record, which so gets no rights
        List<String> groups = Runner.run(app, "iterate", "group");
        // Blank lines neither drop an identity nor add one.
        assertEquals(List.of("PAYPROF", "AUDPROF", "STAFF"), identityList(groups));
        // The second group here has no directPermissions key at all, not an empty array.
        assertFalse(attributesObject(groups.get(1)).has("directPermissions"));
    }

    @Test
    void typesAndFilterDecideWhatEachSchemaReturns() throws Exception {
        set(app, "groupTypes", List.of("GROUP"));
        // Listing only GROUP leaves out the profiles.
        assertEquals(List.of("STAFF"), identityList(Runner.run(app, "iterate", "group")));
        set(app, "filterString", "SUSPENDED == \"05/01/24\"");
        // The groupTypes setting from above is still in place; the filter then narrows the
        // accounts to one.
        assertEquals(List.of("ALICE"), identityList(Runner.run(app, "iterate", "account")));
        set(app, "accountTypes", null);
        // With accountTypes cleared, account iteration throws ConnectorException instead of
        // returning nothing.
        assertThrows(ConnectorException.class, () -> Runner.run(app, "iterate", "account"));
    }
}
