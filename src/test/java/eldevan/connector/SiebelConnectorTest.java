/*
 * Runs SiebelConnector jobs end to end through host.Runner against a freshly seeded SiebelServer
 * on a free port. Results are checked two ways: through the connector's own reads, and directly
 * with SQL on the server's tables. Each test starts its own server and rereads the app definition,
 * so changes made with set() or by provisioning never carry into another test. Most tests go
 * through Runner.run with a job name. A few build a SiebelConnector with connector() to call
 * create, update, delete, enable and disable, and then inspect the Result or internalID.
 */
package eldevan.connector;

import static host.Jobs.json;
import static host.Jobs.message;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.sql.Connection;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import eldevan.AuthenticationFailedException;
import eldevan.ConnectorConfig;
import eldevan.ConnectorException;
import eldevan.Item;
import eldevan.ObjectNotFoundException;
import eldevan.Result;
import eldevan.Schema;
import host.Jobs;
import host.Runner;
import targets.siebel.SiebelServer;

/**
 * SiebelConnector's jobs, run as the host runs them from stubs/apps/siebel.json, against the Siebel
 * server stand-in (seeded anew from stubs/data/siebel for each test) through the data bean stand-in.
 */
class SiebelConnectorTest {

    /**
     * The plan used by provisionsThePlan, which expects seven output lines, the second through
     * seventh being per-request results.
     */
    static final String PLAN = "stubs/plans/siebel.json";

    SiebelServer server;
    Map<String, Object> app;

    @BeforeEach
    void start() throws Exception {
        // Port 0 lets the server choose a free port; start() then writes that port into the
        // definition as scbport so every run reaches this instance.
        server = SiebelServer.start(0, SiebelServer.DEFAULT_SEED_DIR);
        // Read anew before each test because tests change its attributes map in place.
        app = Runner.readJson("stubs/apps/siebel.json");
        set("scbport", String.valueOf(server.getPort()));
    }

    @AfterEach
    void stop() {
        // Runs after every test, failed ones included, so the next test's server starts again from
        // the seed data.
        server.stop();
    }

    @SuppressWarnings("unchecked")
    void set(String name, Object value) {
        // This is the definition's own map, so a change here reaches every later Runner.run and
        // connector() call in the same test; a null value removes the setting so a test can run
        // with it absent.
        Map<String, Object> attrs = (Map<String, Object>) app.get("attributes");
        if (value == null)
            attrs.remove(name);
        else
            attrs.put(name, value);
    }

    /** The objects of an iterate run by their identity attribute. */
    Map<String, Map<String, Object>> iterate(String type) throws Exception {
        // A LinkedHashMap keeps the order in which the iterate job emitted objects, which tests
        // compare as a key list; a repeated key keeps its first position but holds the last
        // object.
        Map<String, Map<String, Object>> out = new LinkedHashMap<>();
        for (String line : Runner.run(app, "iterate", type)) {
            Map<String, Object> o = json(line);
            // Accounts are keyed by Login Name and every other type by Id, the values the tests
            // look objects up by.
            out.put((String) o.get("account".equals(type) ? "Login Name" : "Id"), o);
        }
        return out;
    }

    List<String> rows(String sql) throws Exception {
        // Runs raw SQL with the server's own credentials, bypassing the connector, so a test can
        // confirm what was really stored; as the assertions show, each row comes back as one
        // string with its columns joined by a vertical bar.
        return Jobs.rows(server.getUrl(), SiebelServer.USER, SiebelServer.PASSWORD, sql);
    }

    /** The connector built from the definition as the host builds it, for the given object type. */
    @SuppressWarnings("unchecked")
    SiebelConnector connector(String objectType) {
        // Rebuilds the schemas from the definition's schemas list, one per object type with its
        // identity attribute.
        List<Schema> schemas = new ArrayList<>();
        for (Map<String, Object> s : (List<Map<String, Object>>) app.get("schemas")) {
            Schema schema = new Schema((String) s.get("objectType"));
            schema.setIdentityAttribute((String) s.get("identityAttribute"));
            // Every attribute is typed STRING and only the multi flag is carried over; a missing
            // flag counts as single-valued, because Boolean.TRUE.equals(null) is false.
            for (Map<String, Object> a : (List<Map<String, Object>>) s.get("attributes"))
                schema.addAttribute(new Schema.Attribute((String) a.get("name"), Schema.Type.STRING, Boolean.TRUE.equals(a.get("multi"))));
            schemas.add(schema);
        }
        SiebelConnector conn = new SiebelConnector();
        // The attributes map is copied here, so a set() made after this call does not change a
        // connector already built.
        conn.configure(new ConnectorConfig("Siebel", new LinkedHashMap<>((Map<String, Object>) app.get("attributes")), schemas), null);
        conn.setObjectType(objectType);
        return conn;
    }

    @Test
    void testsTheConnectionAndRefusesAWrongPassword() throws Exception {
        // A correct password yields exactly one line, test: ok.
        assertEquals(List.of("test: ok"), Runner.run(app, "test"));
        set("passwd", "wrong");
        ConnectorException e = assertThrows(ConnectorException.class, () -> Runner.run(app, "test"));
        // The server's own login error text has to come through in the exception's message.
        assertTrue(message(e).contains("The user ID or password that you entered is incorrect."), message(e));
    }

    @Test
    void aggregatesEmployeesWithTheirPositionsAndResponsibilities() throws Exception {
        Map<String, Map<String, Object>> accounts = iterate("account");
        // Login names appear in the order the iterate job emitted them.
        assertEquals(List.of("SADMIN", "JSMITH", "BJONES", "CWHITE"), new ArrayList<>(accounts.keySet()));
        Map<String, Object> jane = accounts.get("JSMITH");
        // Multi-valued attributes come back as JSON lists: position ids for Position and names for
        // Responsibility.
        assertEquals(List.of("1-P2", "1-P4"), jane.get("Position"));
        assertEquals(List.of("Sales Rep", "Universal"), jane.get("Responsibility"));
        assertEquals("jane.smith@example.com", jane.get("EMail Addr"));
        // *disabled* is a boolean; readsOneAccountAndOneGroup shows that BJONES, reported disabled
        // here, has the status On Leave.
        assertEquals(false, jane.get("*disabled*"));
        // only Active is enabled; an employee without positions has empty lists
        assertEquals(true, accounts.get("BJONES").get("*disabled*"));
        assertEquals(List.of(), accounts.get("CWHITE").get("Position"));
        assertEquals(List.of(), accounts.get("CWHITE").get("Responsibility"));
    }

    @Test
    void aggregatesPositionsAsGroups() throws Exception {
        Map<String, Map<String, Object>> groups = iterate("group");
        // Positions are keyed by their Id rather than by name.
        assertEquals(List.of("1-P1", "1-P2", "1-P3", "1-P4", "1-P5"), new ArrayList<>(groups.keySet()));
        assertEquals("Sales Manager", groups.get("1-P3").get("Name"));
        assertEquals("Sales", groups.get("1-P3").get("Division"));
    }

    @Test
    void readsOneAccountAndOneGroup() throws Exception {
        // get prints one JSON line per object, so the first line is the account itself.
        Map<String, Object> bob = json(Runner.run(app, "get", "account", "BJONES").get(0));
        assertEquals(List.of("1-P3"), bob.get("Position"));
        assertEquals("On Leave", bob.get("Employment Status"));
        assertEquals("Field Service Lead", json(Runner.run(app, "get", "group", "1-P5").get(0)).get("Name"));
        // An unknown login raises ObjectNotFoundException rather than printing an empty result.
        assertThrows(ObjectNotFoundException.class, () -> Runner.run(app, "get", "account", "NOBODY"));
    }

    @Test
    void provisionsThePlan() throws Exception {
        List<String> out = Runner.run(app, "provision", PLAN);
        // The whole output is passed as the failure message, so a wrong count shows every line.
        assertEquals(7, out.size(), out.toString());
        for (String line : out.subList(1, 7))
            assertTrue(line.contains("\"status\":\"Committed\""), line);
        // create: the new employee with a position, responsibilities and password
        assertTrue(out.get(1).startsWith("DLEE: ") && out.get(1).contains("\"Position\":[\"1-P5\"]"), out.get(1));
        // Read back with a fresh iterate, so the checks below test what the server stored rather
        // than what provision reported.
        Map<String, Map<String, Object>> accounts = iterate("account");
        assertEquals(List.of("Universal", "Service Agent"), accounts.get("DLEE").get("Responsibility"));
        // modify: a field set, a position added and one removed, a responsibility removed; then disabled
        Map<String, Object> jane = accounts.get("JSMITH");
        assertEquals("Sales Manager", jane.get("Job Title"));
        // The seed holds 1-P2 and 1-P4; after 1-P4 is removed and 1-P3 added, the list is 1-P2 and
        // 1-P3.
        assertEquals(List.of("1-P2", "1-P3"), jane.get("Position"));
        assertEquals(List.of("Sales Rep"), jane.get("Responsibility"));
        // No disableStatus is set in this test, so disabling writes Terminated.
        assertEquals("Terminated", jane.get("Employment Status"));
        // enabled, with a new password
        assertEquals("Active", accounts.get("BJONES").get("Employment Status"));
        assertEquals(false, accounts.get("BJONES").get("*disabled*"));
        assertEquals("Bjones-2", accounts.get("BJONES").get("Password"));
        // deleted, with the links of the employee
        assertFalse(accounts.containsKey("CWHITE"));
        // Four rows remain: the four seeded employees, plus DLEE, less CWHITE.
        assertEquals(List.of("4"), rows("SELECT COUNT(*) FROM S_EMPLOYEE"));
    }

    @Test
    void authenticatesWithTheEmployeesPassword() throws Exception {
        // A successful authenticate prints the account as JSON.
        assertEquals("JSMITH", json(Runner.run(app, "authenticate", "JSMITH", "Jsmith-1").get(0)).get("Login Name"));
        assertThrows(AuthenticationFailedException.class, () -> Runner.run(app, "authenticate", "JSMITH", "wrong"));
        // A wrong password and an unknown login fail with different exception types.
        assertThrows(ObjectNotFoundException.class, () -> Runner.run(app, "authenticate", "NOBODY", "x"));
    }

    @Test
    void createsChangesAndDeletesAPosition() throws Exception {
        // Object type group makes this connector work on position records in S_POSTN.
        SiebelConnector conn = connector("group");
        Result created = conn.create(null, List.of(new Item("Name", "Solutions Architect"), new Item("Division", "Services")));
        assertEquals(Result.Status.Committed, created.getStatus());
        // internalID holds the Id the server assigned to the record just created; positions are
        // addressed by that Id, not by name.
        String id = conn.internalID;
        assertEquals(List.of(id + "|Solutions Architect|Services"), rows("SELECT \"Id\", \"Name\", \"Division\" FROM S_POSTN WHERE \"Name\" = 'Solutions Architect'"));
        conn.update(id, List.of(new Item("Division", "Presales")));
        assertEquals("Presales", conn.read(id).get("Division"));
        // 1-P2 is a seeded position still held by employees, and the delete is committed anyway.
        assertEquals(Result.Status.Committed, conn.delete("1-P2", new LinkedHashMap<>()).getStatus());
        assertEquals(List.of(), rows("SELECT * FROM S_POSTN WHERE \"Id\" = '1-P2'"));
        // A second delete of the same Id raises not found instead of reporting success.
        assertThrows(ObjectNotFoundException.class, () -> conn.delete("1-P2", new LinkedHashMap<>()));
    }

    @Test
    void connectionSettingsAreCheckedAndAWholeUrlWins() throws Exception {
        set("adminuser", null);
        // With adminuser removed, the test job fails with the missing-mandatory-parameters
        // message.
        assertTrue(message(assertThrows(ConnectorException.class, () -> Runner.run(app, "test"))).contains("Specify mandatory parameters"));
        set("adminuser", "SADMIN");
        // without a whole URL the server's host is needed
        set("SiebelServerHost", null);
        // With neither a host nor a whole URL, no connection string can be built.
        assertTrue(message(assertThrows(ConnectorException.class, () -> Runner.run(app, "test"))).contains("Siebel server Connection String is null"));
        set("siebelURL", "Siebel://127.0.0.1:" + server.getPort() + "/siebel/EAIObjMgr_ENU");
        // The whole URL is enough even though SiebelServerHost is still absent.
        assertEquals(List.of("test: ok"), Runner.run(app, "test"));
    }

    @Test
    void theActiveStatusListEnablesMoreStatuses() throws Exception {
        set("activeStatusList", new ArrayList<>(List.of("On Leave")));
        // The list adds On Leave as a status that counts as enabled.
        Map<String, Map<String, Object>> accounts = iterate("account");
        // BJONES, whose status is On Leave, is now enabled; SADMIN stays enabled and CWHITE stays
        // disabled.
        assertEquals(false, accounts.get("BJONES").get("*disabled*"));
        assertEquals(false, accounts.get("SADMIN").get("*disabled*"));
        assertEquals(true, accounts.get("CWHITE").get("*disabled*"));
    }

    @Test
    void anEmptyMultiValueGroupFailsTheReadUnlessItsCodeIsListed() throws Exception {
        // the listed codes (here without the stand-in's "no current record") mark a missing record
        set("ERR_CODE_INVALID_RECORD", new ArrayList<>(List.of("7667927")));
        // CWHITE has no positions, and the error the server gives for its empty position group is
        // not among the listed codes, so the whole get fails.
        ConnectorException e = assertThrows(ConnectorException.class, () -> Runner.run(app, "get", "account", "CWHITE"));
        assertTrue(message(e).contains("There is no current record"), message(e));
        // An employee who holds a position still reads normally under the same setting.
        assertEquals(List.of("1-P3"), json(Runner.run(app, "get", "account", "BJONES").get(0)).get("Position"));
    }

    @Test
    void removingThePrimaryPositionFailsTheWholeRequest() throws Exception {
        SiebelConnector conn = connector("account");
        Result result = conn.update("JSMITH", List.of(new Item("Job Title", "Clerk"),
                new Item("Position", Item.Operation.Remove, new ArrayList<>(List.of("1-P2")))));
        // A refused primary-position removal comes back as a Failed Result rather than an
        // exception.
        assertEquals(Result.Status.Failed, result.getStatus());
        // The second message shows that the whole request was abandoned, not just the Position
        // change.
        assertEquals(List.of("Can not remove primary Position 1-P2 from User Account JSMITH", "Aborting task operation"), result.getMessages());
        // The Job Title change from the same request was not written, and the primary position is
        // unchanged.
        assertEquals(List.of("Sales Representative|1-P2"), rows("SELECT \"Job Title\", \"Primary Position Id\" FROM S_EMPLOYEE WHERE \"Login Name\" = 'JSMITH'"));
        // Employee 1-E1 still has both position links.
        assertEquals(List.of("2"), rows("SELECT COUNT(*) FROM S_EMP_POSTN WHERE \"Parent Id\" = '1-E1'"));
    }

    @Test
    void failedChangesAreReportedAndLeaveTheEmployeesAsTheyWere() throws Exception {
        SiebelConnector conn = connector("account");
        // a position that does not exist
        ConnectorException e = assertThrows(ConnectorException.class,
                () -> conn.update("BJONES", List.of(new Item("Position", Item.Operation.Add, new ArrayList<>(List.of("1-NONE"))))));
        // Adding a nonexistent position throws; the message starts with the update-failure text.
        assertTrue(message(e).startsWith("Update operation failed"), message(e));
        // Employee 1-E2 keeps only its one existing link, so the failed add left nothing behind.
        assertEquals(List.of("1-E2|1-P3"), rows("SELECT * FROM S_EMP_POSTN WHERE \"Parent Id\" = '1-E2'"));
        // an existing login name, a missing last name
        e = assertThrows(ConnectorException.class, () -> conn.create("JSMITH", List.of(new Item("Last Name", "Other"))));
        // Creating an account under a login that already exists is refused with the server's
        // duplicate-record text.
        assertTrue(message(e).contains("a record with the same values already exists"), message(e));
        e = assertThrows(ConnectorException.class, () -> conn.create("NEWBIE", List.of(new Item("First Name", "New"))));
        // A create without a Last Name fails, and the message names the login.
        assertTrue(message(e).startsWith("Failed to create the account NEWBIE"), message(e));
        // Neither failed create added a row.
        assertEquals(List.of("4"), rows("SELECT COUNT(*) FROM S_EMPLOYEE"));
        // Enabling an unknown login raises not found.
        assertThrows(ObjectNotFoundException.class, () -> conn.enable("NOBODY", new LinkedHashMap<>()));
    }

    @Test
    void statusesComeFromTheRequestThenTheSettingsThenTheDefaults() throws Exception {
        set("disableStatus", "Inactive");
        SiebelConnector conn = connector("account");
        // With no status in the request, disable falls back to the disableStatus setting,
        // Inactive.
        conn.disable("JSMITH", new LinkedHashMap<>());
        // A status given in the request wins, and the surrounding spaces are trimmed before it is
        // stored: " On Leave " becomes On Leave.
        conn.enable("CWHITE", new LinkedHashMap<>(Map.of("Employment Status", " On Leave ")));
        // With neither a request status nor a setting, enable writes the default Active.
        conn.enable("BJONES", new LinkedHashMap<>());
        assertEquals(List.of("BJONES|Active", "CWHITE|On Leave", "JSMITH|Inactive"),
                rows("SELECT \"Login Name\", \"Employment Status\" FROM S_EMPLOYEE WHERE \"Id\" <> '0-1' ORDER BY 1"));
    }

    @Test
    void aCustomMultiValueAttributeIsReadByItsOwnSearchKey() throws Exception {
        // field:MVG field:business object:business component:search key
        set("customMVGAttr", new ArrayList<>(List.of("Responsibility:Responsibility:Responsibility:Responsibility:Id")));
        // Responsibility now lists responsibility ids instead of the names seen in the aggregation
        // test.
        assertEquals(List.of("1-R2", "1-R4"), iterate("account").get("JSMITH").get("Responsibility"));
    }
}
