/*
 * Runs PeopleSoftConnector's jobs through host.Runner, using the definition read from
 * stubs/apps/peoplesoft-ci.json, and checks both the job output and the rows left in the
 * PeopleSoftDatabase tables. Each test starts its own PeopleSoftDatabase from the default seed
 * directory, writes that database's port into the definition's attributes, and stops it
 * afterwards. rows and execute reach the same database over JDBC with the database's fixed user
 * and password, to check or add data without going through the connector. Some tests need a Filter
 * object that the runner can't pass. For those, connector builds and configures a
 * PeopleSoftConnector from the same definition, and the test calls iterate on it directly.
 */
package eldevan.connector;

import static host.Jobs.attributes;
import static host.Jobs.failure;
import static host.Jobs.line;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.lang.reflect.Proxy;
import java.nio.file.Path;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import eldevan.ConnectorConfig;
import eldevan.ConnectorException;
import eldevan.Filter;
import eldevan.InsufficientPermissionException;
import eldevan.InvalidConfigurationException;
import eldevan.Log;
import eldevan.ObjectAlreadyExistsException;
import eldevan.ObjectNotFoundException;
import eldevan.Schema;
import host.Jobs;
import host.Runner;
import targets.peoplesoft.PeopleSoftDatabase;

/**
 * PeopleSoftConnector's jobs, run as the host runs them from stubs/apps/peoplesoft-ci.json, through
 * the component interface stand-in on the stand-in database (seeded anew for each test).
 */
class PeopleSoftConnectorTest {

    /**
     * Set up in startDatabase and stopped in stopDatabase, once per test.
     */
    private PeopleSoftDatabase db;
    /**
     * Reread for every test, so a changed user, password, port or component interface setting
     * doesn't carry over to the next test.
     */
    private Map<String, Object> app;

    /**
     * JUnit's per-test directory, where provision writes its request files.
     */
    @TempDir
    Path tmp;

    @BeforeEach
    void startDatabase() throws Exception {
        // Started with port 0. The port the database actually listens on is read back with getPort
        // below.
        db = PeopleSoftDatabase.start(0, PeopleSoftDatabase.DEFAULT_SEED_DIR);
        app = Runner.readJson("stubs/apps/peoplesoft-ci.json");
        // The port is stored as a String, like the other connection attributes in the map.
        attributes(app).put("port", String.valueOf(db.getPort()));
    }

    @AfterEach
    void stopDatabase() {
        db.stop();
    }

    private List<String> rows(String sql) throws Exception {
        // Each row comes back as one string with its columns joined by '|'. For example, four
        // columns give "AWHITE|Ann White|white123|0".
        return Jobs.rows(db.getUrl(), PeopleSoftDatabase.USER, PeopleSoftDatabase.PASSWORD, sql);
    }

    private void execute(String sql) throws Exception {
        // The statement and the connection are both closed when the block ends, even if the
        // statement fails.
        try (Connection c = DriverManager.getConnection(db.getUrl(), PeopleSoftDatabase.USER, PeopleSoftDatabase.PASSWORD);
                Statement s = c.createStatement()) {
            s.execute(sql);
        }
    }

    private List<String> provision(String requests) throws Exception {
        return Runner.run(app, "provision", Jobs.requestsFile(tmp, requests));
    }

    /** The connector built from the definition as the runner builds it, for a filter the runner can't give. */
    @SuppressWarnings("unchecked")
    private PeopleSoftConnector connector(String objectType) {
        // Only objectType and identityAttribute are copied into each Schema. The connector gets
        // nothing else from the definition's schemas here.
        List<Schema> schemas = new ArrayList<>();
        for (Map<String, Object> s : (List<Map<String, Object>>) app.get("schemas")) {
            Schema schema = new Schema((String) s.get("objectType"));
            schema.setIdentityAttribute((String) s.get("identityAttribute"));
            schemas.add(schema);
        }
        // A Log whose methods return false where they return boolean and null otherwise, so the
        // connector's log calls lead nowhere.
        Log quiet = (Log) Proxy.newProxyInstance(Log.class.getClassLoader(), new Class<?>[] { Log.class },
                (p, m, a) -> m.getReturnType() == boolean.class ? false : null);
        PeopleSoftConnector conn = new PeopleSoftConnector();
        // Uses the same attribute map as the runner, including the port set in startDatabase and
        // any changes the test has made.
        conn.configure(new ConnectorConfig("PeopleSoft", attributes(app), schemas), quiet);
        // Selects which of the schemas the connector reads from.
        conn.setObjectType(objectType);
        return conn;
    }

    /**
     * Drains the iterator and collects each object's identity value in the order returned. An
     * object without that attribute adds null.
     */
    private static List<Object> ids(Iterator<Map<String, Object>> it, String identity) {
        List<Object> ids = new ArrayList<>();
        while (it.hasNext())
            ids.add(it.next().get(identity));
        return ids;
    }

    @Test
    void testsTheConnectionAndFailsWithAWrongPassword() throws Exception {
        assertEquals(List.of("test: ok"), Runner.run(app, "test"));
        attributes(app).put("password", "wrong");
        ConnectorException e = assertThrows(ConnectorException.class, () -> Runner.run(app, "test"));
        // The server's sign-on error text is passed on in the exception message.
        assertTrue(e.getMessage().contains("ERROR (1,1) : Invalid user ID or password for signon: PSADMIN"), e.getMessage());
    }

    @Test
    void aggregatesUserProfilesWithTheirRolesAndRouteControls() throws Exception {
        List<String> accounts = Runner.run(app, "iterate", "account");
        // All five seeded profiles come back.
        assertEquals(5, accounts.size());
        // A role held under a route control appears in roleNames as the role name, "::", then the
        // route control.
        assertTrue(line(accounts, "\"UserID\":\"MJONES\"").contains("\"roleNames\":[\"Employee\",\"Manager::RC_EXPENSES\"]"));
        String jsmith = line(accounts, "\"UserID\":\"JSMITH\"");
        assertTrue(jsmith.contains("\"PrimaryEmailAddress\":\"john.smith@example.com\""), jsmith);
        // IDTypes is a list of objects. Each object holds an IDType and its own list of name/value
        // attributes.
        assertTrue(jsmith.contains("\"IDTypes\":[{\"Attributes\":[{\"AttributeValue\":\"E1001\",\"AttributeName\":\"EmplID\"}],\"IDType\":\"EMP\"}]"), jsmith);
        assertTrue(line(accounts, "\"UserID\":\"KLEE\"").contains("\"IIQDisabled\":true"));
        // A profile with no ID types has no IDTypes key at all, rather than an empty list.
        assertFalse(line(accounts, "\"UserID\":\"PSADMIN\"").contains("IDTypes"));
        // No password attribute is sent out with the account.
        assertFalse(jsmith.contains("Password"));
    }

    @Test
    void aggregatesRolesAndEachRoleWithEachRouteControl() throws Exception {
        List<String> groups = Runner.run(app, "iterate", "group");
        // four roles, and each of them with each of the two route controls
        assertEquals(12, groups.size());
        String manager = line(groups, "\"ROLENAME\":\"Manager\"");
        // Manager's grant list and permission list arrive as lists in the same object.
        assertTrue(manager.contains("\"Roles that can be granted\":[\"Employee\"]") && manager.contains("\"RolePermissionLists\":[\"HCCPMSS\"]"), manager);
        assertTrue(line(groups, "\"ROLENAME\":\"Employee\"").contains("\"Roles that can grant\":[\"Manager\",\"Security Administrator\"]"));
        // A pair object also carries the description of its route control.
        assertTrue(line(groups, "\"ROLENAME\":\"Manager::RC_PURCHASING\"").contains("\"RouteControlDescription\":\"Purchase order approvals\""));
    }

    @Test
    void getsOneUserProfileAndOneRoleWithARouteControl() throws Exception {
        String jsmith = Runner.run(app, "get", "account", "JSMITH").get(0);
        assertTrue(jsmith.contains("\"UserDescription\":\"John Smith\"") && jsmith.contains("\"roleNames\":[\"Employee\",\"PeopleSoft User\"]"), jsmith);
        String group = Runner.run(app, "get", "group", "Manager::RC_EXPENSES").get(0);
        // A pair read by get carries both the route control name and the role's own DESCR.
        assertTrue(group.contains("\"RouteControl\":\"RC_EXPENSES\"") && group.contains("\"DESCR\":\"Manager self service\""), group);
        assertThrows(ObjectNotFoundException.class, () -> Runner.run(app, "get", "account", "NOBODY"));
    }

    @Test
    void aReadThatFailsIsAnErrorAndNotAMissingObject() throws Exception {
        // a role with a route control, read without the route control component interface
        attributes(app).remove("Roles_RouteControls.componentInterface");
        // Without the route control component interface the pair can't be read. That failure must
        // surface as an error, not as if the object were missing.
        ConnectorException e = assertThrows(ConnectorException.class, () -> Runner.run(app, "get", "group", "Manager::RC_EXPENSES"));
        assertFalse(e instanceof ObjectNotFoundException, e.toString());
    }

    @Test
    void aggregationAppliesTheFilter() throws Exception {
        // The fourth argument is the filter text. Through the runner it returns only KLEE, the one
        // locked profile. Passed straight to the connector in
        // aHostFilterSetsTheFindKeysAndOnlyAndFiltersOnFindKeysAreTaken, the same condition fails.
        List<String> out = Runner.run(app, "iterate", "account", "AccountLocked EQ 1");
        assertEquals(1, out.size());
        assertTrue(out.get(0).contains("\"UserID\":\"KLEE\""));
    }

    @Test
    void createsAUserProfileWithRolesEmailIdTypeAndPassword() throws Exception {
        List<String> out = provision("{\"op\": \"Create\", \"nativeIdentity\": \"AWHITE\", \"attributes\": ["
                + "{\"name\": \"UserDescription\", \"value\": \"Ann White\"}, {\"name\": \"password\", \"value\": \"white123\"},"
                + "{\"name\": \"EmailAddresses_BUSN_primary\", \"value\": \"ann.white@example.com\"},"
                + "{\"name\": \"IDTypes_EMP_EmplID\", \"value\": \"E1004\"},"
                + "{\"name\": \"roleNames\", \"op\": \"Add\", \"value\": [\"PeopleSoft User\", \"Manager::RC_PURCHASING\"]}]}");
        // The output line starts with the identity and a Committed status, and it carries the
        // roles now held.
        assertTrue(out.get(0).startsWith("AWHITE: {\"status\":\"Committed\"") && out.get(0).contains("\"roleNames\":[\"PeopleSoft User\",\"Manager::RC_PURCHASING\"]"), out.get(0));
        // The new profile is stored unlocked (ACCTLOCK 0) with the password as given.
        assertEquals(List.of("AWHITE|Ann White|white123|0"), rows("SELECT OPRID, OPRDEFNDESC, OPERPSWD, ACCTLOCK FROM PSOPRDEFN WHERE OPRID = 'AWHITE'"));
        // "Manager::RC_PURCHASING" yields a plain Manager row in PSROLEUSER, next to PeopleSoft
        // User.
        assertEquals(List.of("Manager", "PeopleSoft User"), rows("SELECT ROLENAME FROM PSROLEUSER WHERE ROLEUSER = 'AWHITE' ORDER BY 1"));
        // The route control half of the same value goes to PS_RTE_CNTL_RUSER, paired with Manager.
        assertEquals(List.of("Manager|RC_PURCHASING"), rows("SELECT ROLENAME, RTE_CNTL_PROFILE FROM PS_RTE_CNTL_RUSER WHERE ROLEUSER = 'AWHITE'"));
        // The attribute name carries the email type (BUSN), and its "primary" suffix sets
        // PRIMARY_EMAIL to Y.
        assertEquals(List.of("BUSN|ann.white@example.com|Y"), rows("SELECT EMAILTYPE, EMAILID, PRIMARY_EMAIL FROM PSUSEREMAIL WHERE OPRID = 'AWHITE'"));
        // The attribute name IDTypes_EMP_EmplID splits into the alias type EMP and the attribute
        // name EmplID.
        assertEquals(List.of("EMP|EmplID|E1004"), rows("SELECT OPRALIASTYPE, ATTRNAME, ATTRVALUE FROM PSOPRALIASATTR WHERE OPRID = 'AWHITE'"));
    }

    @Test
    void modifiesAUserProfileAddingAndRemovingRoles() throws Exception {
        // Each role value here is a single string, not a list.
        List<String> out = provision("{\"op\": \"Modify\", \"nativeIdentity\": \"JSMITH\", \"attributes\": ["
                + "{\"name\": \"roleNames\", \"op\": \"Add\", \"value\": \"Manager::RC_EXPENSES\"},"
                + "{\"name\": \"roleNames\", \"op\": \"Remove\", \"value\": \"Employee\"},"
                + "{\"name\": \"UserDescription\", \"value\": \"John A. Smith\"},"
                + "{\"name\": \"EmailAddresses_HOME\", \"value\": \"john@example.net\"}]}");
        // Employee is gone and the route-controlled Manager follows the remaining role.
        assertTrue(out.get(0).contains("\"roleNames\":[\"PeopleSoft User\",\"Manager::RC_EXPENSES\"]"), out.get(0));
        assertEquals(List.of("Manager", "PeopleSoft User"), rows("SELECT ROLENAME FROM PSROLEUSER WHERE ROLEUSER = 'JSMITH' ORDER BY 1"));
        assertEquals(List.of("Manager|RC_EXPENSES"), rows("SELECT ROLENAME, RTE_CNTL_PROFILE FROM PS_RTE_CNTL_RUSER WHERE ROLEUSER = 'JSMITH'"));
        assertEquals(List.of("John A. Smith"), rows("SELECT OPRDEFNDESC FROM PSOPRDEFN WHERE OPRID = 'JSMITH'"));
        // Setting a HOME address adds a row and leaves the existing BUSN row in place.
        assertEquals(List.of("BUSN|john.smith@example.com", "HOME|john@example.net"),
                rows("SELECT EMAILTYPE, EMAILID FROM PSUSEREMAIL WHERE OPRID = 'JSMITH' ORDER BY 1"));
    }

    @Test
    void removingARolesLastRouteControlRemovesTheRoleWhileAnotherRoleIsModified() throws Exception {
        // MJONES holds Employee and Manager::RC_EXPENSES. Adding a route control to Employee while
        // removing Manager's only route control must still commit.
        List<String> out = provision("{\"op\": \"Modify\", \"nativeIdentity\": \"MJONES\", \"attributes\": ["
                + "{\"name\": \"roleNames\", \"op\": \"Add\", \"value\": \"Employee::RC_PURCHASING\"},"
                + "{\"name\": \"roleNames\", \"op\": \"Remove\", \"value\": \"Manager::RC_EXPENSES\"}]}");
        assertTrue(out.get(0).contains("\"status\":\"Committed\""), out.get(0));
        // Manager had no other route control, so its PSROLEUSER row is removed as well, leaving
        // only Employee.
        assertEquals(List.of("Employee"), rows("SELECT ROLENAME FROM PSROLEUSER WHERE ROLEUSER = 'MJONES'"));
    }

    @Test
    void disablesAndEnablesAUserProfile() throws Exception {
        List<String> out = provision("{\"op\": \"Disable\", \"nativeIdentity\": \"MJONES\"}, {\"op\": \"Enable\", \"nativeIdentity\": \"KLEE\"}");
        // Each request gives one output line: the identity, then its status and messages.
        assertEquals(List.of("MJONES: {\"status\":\"Committed\",\"messages\":null}", "KLEE: {\"status\":\"Committed\",\"messages\":null}"), out);
        // Disable sets ACCTLOCK to 1 for MJONES, and Enable sets it back to 0 for KLEE, which was
        // locked in the seed.
        assertEquals(List.of("KLEE|0", "MJONES|1"), rows("SELECT OPRID, ACCTLOCK FROM PSOPRDEFN WHERE OPRID IN ('KLEE', 'MJONES') ORDER BY 1"));
    }

    @Test
    void setsAPasswordThatTheUserThenSignsOnWith() throws Exception {
        provision("{\"op\": \"Modify\", \"nativeIdentity\": \"JSMITH\", \"attributes\": [{\"name\": \"password\", \"value\": \"smith-new1\"}]}");
        attributes(app).put("user", "JSMITH");
        attributes(app).put("password", "smith-new1");
        // A successful test job signed on as JSMITH proves the new password was stored in a usable
        // form.
        assertEquals(List.of("test: ok"), Runner.run(app, "test"));
    }

    @Test
    void deletesAUserProfileWithEverythingUnderIt() throws Exception {
        assertEquals(List.of("MJONES: {\"status\":\"Committed\",\"messages\":null}"),
                provision("{\"op\": \"Delete\", \"nativeIdentity\": \"MJONES\"}"));
        // Each entry names both the table and its key column, so the query ends as "... WHERE
        // OPRID = 'MJONES'" or "... WHERE ROLEUSER = 'MJONES'".
        for (String table : List.of("PSOPRDEFN WHERE OPRID", "PSROLEUSER WHERE ROLEUSER", "PS_RTE_CNTL_RUSER WHERE ROLEUSER",
                "PSUSEREMAIL WHERE OPRID", "PSOPRALIAS WHERE OPRID", "PSOPRALIASATTR WHERE OPRID"))
            assertEquals(List.of(), rows("SELECT * FROM " + table + " = 'MJONES'"), table);
    }

    @Test
    void aHostFilterSetsTheFindKeysAndOnlyAndFiltersOnFindKeysAreTaken() throws Exception {
        // one profile found: the identifier of the first one found sets the get keys
        Filter f = new Filter().add("UserID", Filter.Operator.EQ, "MJONES");
        // An EQ on UserID finds just that profile.
        assertEquals(List.of("MJONES"), ids(connector("account").iterate(f), "UserID"));
        f = new Filter().add("UserDescription", Filter.Operator.SUBSTRING, "o");
        // A SUBSTRING filter on UserDescription returns each matching profile, in the order the
        // connector yields them.
        assertEquals(List.of("JSMITH", "MJONES", "PSADMIN", "TEMPCONS"), ids(connector("account").iterate(f), "UserID"));

        ConnectorException e = assertThrows(ConnectorException.class,
                () -> connector("account").iterate(new Filter().add("AccountLocked", Filter.Operator.EQ, 1)));
        // AccountLocked is not a find key, so the connector refuses the filter and names that key.
        assertTrue(e.getMessage().contains("KEY : AccountLocked"), e.getMessage());
        Filter or = new Filter(Filter.Conjunct.OR).add("UserID", Filter.Operator.EQ, "KLEE");
        e = assertThrows(ConnectorException.class, () -> connector("account").iterate(or));
        // An OR filter is refused whatever field it uses.
        assertTrue(e.getMessage().contains("PeopleSoft only supports AND queries"), e.getMessage());
    }

    @Test
    void aFullFindIsSearchedAgainByIdentifierPrefixes() throws Exception {
        // 310 more profiles: a find returns at most 300, so the connector searches by first character
        execute("INSERT INTO PSOPRDEFN (OPRID, OPRDEFNDESC, OPERPSWD, ACCTLOCK) SELECT CASEWHEN(X <= 150, 'A', 'B') || LPAD(X, 4, '0'),"
                + " 'Bulk ' || X, 'bulk1234', 0 FROM SYSTEM_RANGE(1, 310)");
        // The cast picks the Filter overload of iterate with no filter at all.
        List<Object> ids = ids(connector("account").iterate((Filter) null), "UserID");
        // The five seeded profiles plus the 310 inserted ones give 315.
        assertEquals(315, ids.size());
        assertTrue(ids.contains("A0001") && ids.contains("B0310") && ids.contains("TEMPCONS"));
    }

    @Test
    void aUserWithoutTheFindPermissionCannotAggregate() throws Exception {
        attributes(app).put("user", "MJONES");
        attributes(app).put("password", "jones123");
        // MJONES can sign on but lacks the find permission, so aggregation fails with the
        // permission exception.
        ConnectorException e = assertThrows(InsufficientPermissionException.class, () -> Runner.run(app, "iterate", "account"));
        // The message is the exact key con_error_component_interface_perm_missing, with no other
        // text.
        assertEquals("con_error_component_interface_perm_missing", e.getMessage());
    }

    @Test
    void theServersMessagesForAnExistingOrMissingProfileNameIt() throws Exception {
        // the connector's error handler hands them on inside a ConnectorException
        String e = failure(provision(
                "{\"op\": \"Create\", \"nativeIdentity\": \"JSMITH\", \"attributes\": [{\"name\": \"UserDescription\", \"value\": \"Again\"}]}").get(0));
        // The server's message is turned into the matching exception type, named together with the
        // identity.
        assertTrue(e.contains("ObjectAlreadyExistsException: JSMITH"), e);
        e = failure(provision("{\"op\": \"Disable\", \"nativeIdentity\": \"NOBODY\"}").get(0));
        assertTrue(e.contains("ObjectNotFoundException: NOBODY"), e);
        e = failure(provision("{\"op\": \"Delete\", \"nativeIdentity\": \"NOBODY\"}").get(0));
        assertTrue(e.contains("ObjectNotFoundException: NOBODY"), e);
        // The refused Create did not change JSMITH's description.
        assertEquals(List.of("John Smith"), rows("SELECT OPRDEFNDESC FROM PSOPRDEFN WHERE OPRID = 'JSMITH'"));
    }

    @Test
    void roleRequestsAreCheckedAgainstTheRolesHeld() throws Exception {
        // a role held already, a role not held, a role with and without a route control, an unknown role
        for (String[] c : new String[][] {
                { "Add", "Employee", "already assigned to user" },
                { "Remove", "Manager", "not assigned to user" },
                { "Add", "[\"Manager\", \"Manager::RC_EXPENSES\"]", "Duplicate assignments" },
                { "Add", "Auditor", "ERROR (1,10) : Invalid value for RoleName_1: Auditor" } }) {
            // A value starting with '[' is already a JSON list. Any other value is quoted as a
            // JSON string.
            String value = c[1].startsWith("[") ? c[1] : "\"" + c[1] + "\"";
            // Each request also changes UserDescription. The checks after the loop show that a
            // refused role change leaves the description untouched as well.
            String e = failure(provision("{\"op\": \"Modify\", \"nativeIdentity\": \"JSMITH\","
                    + " \"attributes\": [{\"name\": \"UserDescription\", \"value\": \"Changed\"}, {\"name\": \"roleNames\", \"op\": \"" + c[0]
                    + "\", \"value\": " + value + "}]}").get(0));
            // Each case must be refused with its expected text.
            assertTrue(e.contains(c[2]), e);
        }
        // After all four refused requests JSMITH still holds exactly its seeded roles.
        assertEquals(List.of("Employee", "PeopleSoft User"), rows("SELECT ROLENAME FROM PSROLEUSER WHERE ROLEUSER = 'JSMITH' ORDER BY 1"));
        assertEquals(List.of("John Smith"), rows("SELECT OPRDEFNDESC FROM PSOPRDEFN WHERE OPRID = 'JSMITH'"));

        // Set replaces the roles held
        provision("{\"op\": \"Modify\", \"nativeIdentity\": \"MJONES\", \"attributes\": [{\"name\": \"roleNames\", \"op\": \"Set\", \"value\": [\"PeopleSoft User\"]}]}");
        // Set replaces both of MJONES's roles with the one given.
        assertEquals(List.of("PeopleSoft User"), rows("SELECT ROLENAME FROM PSROLEUSER WHERE ROLEUSER = 'MJONES'"));
        // The route control row for the replaced Manager role goes as well.
        assertEquals(List.of(), rows("SELECT * FROM PS_RTE_CNTL_RUSER WHERE ROLEUSER = 'MJONES'"));
    }

    @Test
    void theConfigurationIsChecked() throws Exception {
        attributes(app).remove("group.componentInterface");
        ConnectorException e = assertThrows(ConnectorException.class, () -> Runner.run(app, "test"));
        // A missing group component interface stops the test job with this exact message.
        assertEquals("Group Component Interface is mandatory", e.getMessage());
        attributes(app).put("group.componentInterface", "ROLE_MAINT");
        attributes(app).put("domainPassMode", "true");
        // domainPassMode set without domainConnPassword is refused as a configuration error.
        assertThrows(InvalidConfigurationException.class, () -> Runner.run(app, "test"));
        attributes(app).put("domainConnPassword", "notthedomain");
        e = assertThrows(ConnectorException.class, () -> Runner.run(app, "test"));
        // A domain password that doesn't match is refused with the server's message.
        assertTrue(e.getMessage().contains("Invalid domain connection password"), e.getMessage());
        attributes(app).put("domainConnPassword", "psdomain1");
        // With the matching domain password the test job succeeds again.
        assertEquals(List.of("test: ok"), Runner.run(app, "test"));
        attributes(app).put("account.componentInterface", "NO_SUCH_CI");
        e = assertThrows(ConnectorException.class, () -> Runner.run(app, "test"));
        // An account component interface name the server doesn't know is reported by name.
        assertTrue(e.getMessage().contains("Component interface NO_SUCH_CI does not exist"), e.getMessage());
    }
}
