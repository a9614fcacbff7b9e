/*
 * Runs VMSConnector's jobs through host.Runner on a definition re-read before each test. The tests
 * check how an AUTHORIZE listing's labelled lines become attributes, and how a bad listing, a
 * missing file or a file with no records fails. set points the file setting at other listings,
 * including files written to a temporary directory.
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

/** VMSConnector's jobs, run as the host runs them from stubs/apps/vms.json over stubs/data/vms. */
class VMSConnectorTest {

    Map<String, Object> app;

    @BeforeEach
    void setUp() throws Exception {
        app = Runner.readJson("stubs/apps/vms.json");
    }

    @Test
    void checksAggregatesAndGetsOne() throws Exception {
        assertEquals("test: ok", Runner.run(app, "test").get(0));
        List<String> accounts = Runner.run(app, "iterate", "account");
        // Accounts come back in the listing's order.
        assertEquals(List.of("SYSTEM", "ALICE", "BOB"), identityList(accounts));
        assertEquals("BOB BAKER", attributesObject(Runner.run(app, "get", "account", "BOB").get(0)).get("Owner").getAsString());
        // Lookup is case-sensitive: the lowercase name matches no record.
        assertThrows(ObjectNotFoundException.class, () -> Runner.run(app, "get", "account", "bob"));
    }

    @Test
    void parsesLabelsAccessHoursPrivilegesAndIdentifiers() throws Exception {
        JsonObject alice = attributesObject(Runner.run(app, "get", "account", "ALICE").get(0));
        // two labels on one line; a value with a colon of its own
        assertEquals("ALICE", alice.get("Username").getAsString());
        assertEquals("ALICE ARCHER", alice.get("Owner").getAsString());
        // A value with a colon of its own is kept whole instead of being split at it.
        assertEquals("DISK1:[USERS.ALICE]", alice.get("Default").getAsString());
        // 24 columns of primary hours, then the secondary ones
        assertEquals("##### Full access ######", alice.get("Network Primary").getAsString());
        assertEquals("-----  No access  ------", alice.get("Network Secondary").getAsString());
        // privileges: each list, and both together without repeats
        assertEquals("[\"NETMBX\",\"TMPMBX\",\"OPER\"]", alice.get("Authorized Privileges").toString());
        assertEquals("[\"NETMBX\",\"TMPMBX\"]", alice.get("Default Privileges").toString());
        assertEquals("[\"NETMBX\",\"TMPMBX\",\"OPER\"]", alice.get("Privileges").toString());
        // the first word of each line under the identifier table
        assertEquals("[\"PAYROLL_STAFF\",\"AUDITORS\"]", alice.get("Identifier").toString());
        // an empty label is left out
        JsonObject system = attributesObject(Runner.run(app, "get", "account", "SYSTEM").get(0));
        // Several flags on one line become separate array entries.
        assertEquals("[\"DisForce_Pwd_Change\",\"DisPwdHis\"]", system.get("Flags").toString());
        assertFalse(system.has("Network Primary"));
    }

    @Test
    void aSecondMarkerBeforeABlankLineFailsTheRecord() {
        set(app, "file", "stubs/data/vms/SYSUAF-two-markers.LIS");
        // The error arrives wrapped in a RuntimeException, with the ConnectorException as its
        // cause.
        RuntimeException e = assertThrows(RuntimeException.class, () -> Runner.run(app, "iterate", "account"));
        assertInstanceOf(ConnectorException.class, e.getCause());
        assertTrue(e.getCause().getMessage().startsWith("Multiple begin markers"));
    }

    @Test
    void aMissingFileFailsWithAConnectorError(@TempDir Path dir) {
        set(app, "file", dir.resolve("SYSUAF.LIS").toString());
        // A missing file surfaces directly as ConnectorException, with the path in the message.
        ConnectorException e = assertThrows(ConnectorException.class, () -> Runner.run(app, "iterate", "account"));
        assertTrue(e.getMessage().contains("SYSUAF.LIS"), e.getMessage());
    }

    @Test
    void aFileWithoutRecordsFailsTheCheck(@TempDir Path dir) throws Exception {
        Path file = dir.resolve("SYSUAF.LIS");
        // The text holds no record start; an indented Username label is not read as one.
        Files.writeString(file, "AUTHORIZE listing, no records\n   Username: indented, not a record\n");
        set(app, "file", file.toString());
        // With no records, the test job reports a failed connection rather than success.
        assertThrows(ConnectionFailedException.class, () -> Runner.run(app, "test"));
    }
}
