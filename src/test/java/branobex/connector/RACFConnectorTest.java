/*
 * Exercises the RACF connector's test, iterate and get jobs through host.Runner, which runs the
 * app definition loaded before each test and returns its output as lines of text. The checks use
 * host.Jobs helpers that pull identities and attribute objects out of those lines. Tests that need
 * other input write an unload file into a JUnit temporary directory and point the app's file
 * setting at it with Jobs.set. One test also widens the first schema's attribute list in place.
 */
package branobex.connector;

import static host.Jobs.attributesObject;
import static host.Jobs.identityList;
import static host.Jobs.set;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import com.google.gson.JsonObject;

import host.Runner;

/** RACFConnector's jobs, run as the host runs them from stubs/apps/racf.json over stubs/data/racf. */
class RACFConnectorTest {

    /**
     * Reloaded before every test, so a setting changed with set or a schema list edited in place
     * does not carry over to the next test.
     */
    Map<String, Object> app;

    @BeforeEach
    void setUp() throws Exception {
        // readJson yields plain maps and lists, which the tests below edit directly.
        app = Runner.readJson("stubs/apps/racf.json");
    }

    @Test
    void checksAggregatesAndGetsOne() throws Exception {
        assertEquals("test: ok", Runner.run(app, "test").get(0));
        // The expected lists follow the order of the records, not sorted order, so a change in
        // read order breaks them.
        assertEquals(List.of("ALICE", "BOB", "IBMUSER"), identityList(Runner.run(app, "iterate", "account")));
        assertEquals(List.of("SYS1", "PAYROLL", "ADMINS"), identityList(Runner.run(app, "iterate", "group")));
        assertEquals("BOB BAKER", 
                attributesObject(Runner.run(app, "get", "account", "BOB").get(0)).get("PROGRAMMER").getAsString());
        // A name absent from the data fails with ObjectNotFoundException rather than returning an
        // empty result.
        assertThrows(ObjectNotFoundException.class, () -> Runner.run(app, "get", "account", "ZED"));
    }

    @Test
    void mergesTheLinesOfOneNameWithFlagsAndLists() throws Exception {
        JsonObject alice = attributesObject(Runner.run(app, "get", "account", "ALICE").get(0));
        // ALICE's several lines are merged into one object, and GROUPS keeps both group names as a
        // JSON array in the order they were read.
        assertEquals("[\"PAYROLL\",\"ADMINS\"]", alice.get("GROUPS").toString());
        assertEquals("ACCT0001", alice.get("TSO_ACCOUNT_NAME").getAsString());
        assertEquals("IKJACCNT", alice.get("TSO_LOGIN_PROC").getAsString());
        // YES is true; NO is not stored
        assertTrue(alice.get("SPECIAL").getAsBoolean());
        assertFalse(alice.has("REVOKE"));
        JsonObject sys1 = attributesObject(Runner.run(app, "get", "group", "SYS1").get(0));
        assertEquals("[\"PAYROLL\",\"ADMINS\"]", sys1.get("SUBGROUPNAME").toString());
        assertEquals("[\"IBMUSER\"]", sys1.get("MEMBERS").toString());
    }

    @Test
    void accessRecordsBecomePermissionsOfTheirUserOrGroup() throws Exception {
        JsonObject alice = attributesObject(Runner.run(app, "get", "account", "ALICE").get(0));
        // Compared as raw JSON text, so the key order _rights, _target, _annotation and the
        // trailing space in each annotation must stay as shown; only the second record carries a
        // Class part.
        assertEquals("[{\"_rights\":\"ALTER\",\"_target\":\"PAYROLL.MASTER.DATA\",\"_annotation\":\"Access Count '00012' \"},"
                + "{\"_rights\":\"READ\",\"_target\":\"BPX.SUPERUSER\",\"_annotation\":\"Access Count '00001' Class 'FACILITY' \"}]",
                alice.get("directPermissions").toString());
        // BOB's access to SYS1.PARMLIB has no access level and is passed over
        JsonObject bob = attributesObject(Runner.run(app, "get", "account", "BOB").get(0));
        assertEquals(1, bob.getAsJsonArray("directPermissions").size());
        JsonObject payroll = attributesObject(Runner.run(app, "get", "group", "PAYROLL").get(0));
        assertEquals("PAYROLL.REPORTS",
                payroll.getAsJsonArray("directPermissions").get(0).getAsJsonObject().get("_target").getAsString());
        // A user with no access records gets no directPermissions key at all, not an empty array.
        assertFalse(attributesObject(Runner.run(app, "get", "account", "IBMUSER").get(0)).has("directPermissions"));
    }

    @Test
    void filterStringLeavesOutTheRecordsItMatches() throws Exception {
        set(app, "filterString", "DEFGRP_ID == \"PAYROLL\"");
        // Only IBMUSER remains, so ALICE and BOB both matched DEFGRP_ID PAYROLL and were left out.
        assertEquals(List.of("IBMUSER"), identityList(Runner.run(app, "iterate", "account")));
    }

    @Test
    void eachKerberosEncryptionFlagReadsItsOwnColumn(@TempDir Path dir) throws Exception {
        // 02D0: DES at 271, DES3 276, DESD 281, A128 286, A256 291
        String kerb = String.format("%-270s%s", "02D0 ALICE    ALICE@REALM", "YES  NO   NO   YES  NO  ");
        Path file = dir.resolve("racf.unload");
        Files.writeString(file, "0200 ALICE    2019-03-04 ADMINS\n" + kerb + "\n");
        set(app, "file", file.toString());
        ((List<Map<String, Object>>) ((List<Map<String, Object>>) app.get("schemas")).get(0).get("attributes")).addAll(List.of(
                Map.of("name", "KERB_ENCRYPT_DES", "type", "boolean"), Map.of("name", "KERB_ENCRYPT_DES3", "type", "boolean"),
                Map.of("name", "KERB_ENCRYPT_A128", "type", "boolean")));
        // Reads back the three Kerberos flags added to the first schema just above; DES3 holds NO,
        // so its key is absent, as REVOKE was for ALICE earlier.
        JsonObject alice = attributesObject(Runner.run(app, "get", "account", "ALICE").get(0));
        assertTrue(alice.get("KERB_ENCRYPT_DES").getAsBoolean());
        assertFalse(alice.has("KERB_ENCRYPT_DES3"));
        assertTrue(alice.get("KERB_ENCRYPT_A128").getAsBoolean());
    }

    @Test
    void aRecordWithoutANameFailsAggregation(@TempDir Path dir) throws Exception {
        Path file = dir.resolve("racf.unload");
        // The second record has blanks where the name belongs, which the connector cannot parse.
        Files.writeString(file, "0200 ALICE    2019-03-04 ADMINS\n0200          2020-07-15 PAYROLL\n");
        set(app, "file", file.toString());
        RuntimeException e = assertThrows(RuntimeException.class, () -> Runner.run(app, "iterate", "account"));
        // During iteration the ConnectorException arrives wrapped in a RuntimeException, so the
        // assertions look at the cause.
        assertInstanceOf(ConnectorException.class, e.getCause());
        assertTrue(e.getCause().getMessage().startsWith("Invalid line found could not parse record id"));

        set(app, "file", dir.resolve("missing.unload").toString());
        // A file that does not exist fails with ConnectorException itself, not wrapped like the
        // bad record above.
        assertThrows(ConnectorException.class, () -> Runner.run(app, "iterate", "account"));
    }
}
