package branobex.connector;

import static host.Jobs.definition;
import static host.Jobs.identities;
import static host.Jobs.identityLine;
import static host.Jobs.set;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Path;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import branobex.object.Attributes;
import branobex.object.ProvisioningPlan;
import branobex.object.ProvisioningPlan.AccountRequest;
import branobex.object.ProvisioningPlan.AttributeRequest;
import host.Jobs;
import host.Runner;
import targets.sybase.SybaseServer;

/**
 * SybaseDirectConnector's jobs, run as the host runs them from stubs/apps/sybase.json, on the stand-in
 * Sybase server (seeded anew for each test).
 */
class SybaseDirectConnectorTest {

    /**
     * Restarted for each test from the same seed, so changes made by one test never reach another.
     */
    private SybaseServer server;

    /**
     * Per-test directory holding the plan files written by plan(...).
     */
    @TempDir
    Path dir;

    @BeforeEach
    void startServer() throws Exception {
        // Port 0 picks a free port; getUrl() later gives the JDBC URL for that port.
        server = SybaseServer.start(0, SybaseServer.DEFAULT_SEED_DIR);
    }

    @AfterEach
    void stopServer() {
        server.stop();
    }

    /**
     * Settings are name, value pairs; for example, app("password", "wrong") overrides only the
     * password on top of the definition with url set to this server.
     */
    private Map<String, Object> app(Object... settings) throws Exception {
        return set(definition("stubs/apps/sybase.json", "url", server.getUrl()), settings);
    }

    /**
     * Writes the comma-joined JSON request objects into a file in dir and returns its path, which
     * the provision job reads.
     */
    private String plan(String requests) throws Exception {
        return Jobs.requestsFile(dir, requests);
    }

    /**
     * Each row comes back as one string with columns joined by "|", and a SQL NULL shows as null,
     * as in "sa|0|null|0".
     */
    private List<String> rows(String sql) throws Exception {
        return Jobs.rows(server.openH2(), sql);
    }

    @Test
    void testsTheConnection() throws Exception {
        assertEquals(List.of("test: ok"), Runner.run(app(), "test"));
    }

    @Test
    void aWrongPasswordFailsTheTest() throws Exception {
        // A wrong password is reported as a configuration error whose message carries the JZ00L
        // login failure.
        InvalidConfigurationException e = assertThrows(InvalidConfigurationException.class,
                () -> Runner.run(app("password", "wrong"), "test"));
        assertTrue(e.getMessage().contains("JZ00L: Login failed"), e.getMessage());
    }

    @Test
    void aggregatesLoginsWithTheirRolesDatabaseUsersAndAliases() throws Exception {
        // two logins a chunk (chunkToFetch), each chunk read after the last name of the one before
        List<String> accounts = Runner.run(app(), "iterate", "account");
        // identities is a set, so it would hide a login listed twice across chunks; the size check
        // of 6 catches that.
        assertEquals(Set.of("sa", "probe", "alice", "bob", "carol", "dave"), identities(accounts));
        assertEquals(6, accounts.size());
        String alice = identityLine(accounts, "alice");
        // Database users and groups are written as database.name, for example sales.alice.
        assertTrue(alice.contains("\"roles\":[\"app_reader\"]") && alice.contains("\"database_groups\":[\"sales.sales_staff\"]")
                && alice.contains("\"db_user_name_detail\":[\"sales.alice\"]"), alice);
        String bob = identityLine(accounts, "bob");
        // Besides the hr alias, bob is disabled, and his lock reason appears in the line.
        assertTrue(bob.contains("\"aliases\":[\"hr.dbo\"]") && bob.contains("\"IIQDisabled\":true")
                && bob.contains("Account locked by administrator"), bob);
        String dave = identityLine(accounts, "dave");
        // dave is locked; his groups from two databases come out with hr before sales.
        assertTrue(dave.contains("\"IIQLocked\":true") && dave.contains("\"database_groups\":[\"hr.public\",\"sales.sales_staff\"]"), dave);
    }

    @Test
    void aggregatesRolesAndDatabaseGroups() throws Exception {
        // Server roles are aggregated as the group type, with the roles granted to a role listed
        // as member_roles.
        List<String> roles = Runner.run(app(), "iterate", "group");
        assertEquals(Set.of("app_reader", "app_writer", "auditor", "legacy_role", "oper_role", "replication_role", "sa_role",
                "sso_role", "sybase_ts_role"), identities(roles));
        assertTrue(identityLine(roles, "app_writer").contains("\"member_roles\":[\"app_reader\"]"),
                identityLine(roles, "app_writer"));

        // Database groups include each database's public group, named database.public.
        List<String> groups = Runner.run(app(), "iterate", "database_group");
        assertEquals(Set.of("master.public", "sales.public", "sales.sales_staff", "sales.sales_mgr", "hr.public", "hr.hr_admins"),
                identities(groups));
    }

    @Test
    void getsOneLogin() throws Exception {
        String carol = Runner.run(app(), "get", "account", "carol").get(0);
        // Password expiry and default language come through as strings.
        assertTrue(carol.contains("\"roles\":[\"auditor\"]") && carol.contains("\"default_language\":\"french\"")
                && carol.contains("\"password_expiration_interval\":\"90\"") && carol.contains("\"password_expired\":\"YES\""), carol);
        // An unknown login gives the ObjectNotFoundException subtype.
        assertThrows(ObjectNotFoundException.class, () -> Runner.run(app(), "get", "account", "nobody"));
    }

    @Test
    void provisionsThePlanOnTheServersTables() throws Exception {
        // The sample plan gives 12 result lines, and each must be committed with null errors.
        List<String> out = Runner.run(app(), "provision", "stubs/plans/sybase.json");
        assertEquals(12, out.size());
        for (String l : out)
            assertTrue(l.contains("\"status\":\"committed\"") && l.contains("\"errors\":null"), l);

        // Ordered by suid, so erin, created by the plan, comes last; the row also checks carol's
        // status, full name and passwdexp after modification.
        assertEquals(List.of("sa|0|null|0", "probe|0|Monitoring probe|0", "alice|0|Alice A. Archer|0", "bob|0|Bob Baker|0",
                "carol|2|Carol Chen|30", "erin|0|Erin Evans|0"),
                rows("SELECT name, status, fullname, passwdexp FROM master.syslogins ORDER BY suid"));
        // Login-to-role pairs for every login except sa after the plan's role grants and revokes.
        assertEquals(List.of("alice|app_writer", "bob|app_writer", "carol|auditor", "erin|app_reader"), rows("SELECT l.name, r.name FROM "
                + "master.sysloginroles lr JOIN master.syslogins l ON l.suid = lr.suid JOIN master.syssrvroles r ON r.srid = lr.srid "
                + "WHERE l.name <> 'sa' ORDER BY 1, 2"));
        // uid <> gid drops the group rows themselves, and dbo is skipped, leaving each sales user
        // with its group.
        assertEquals(List.of("alice|sales_mgr", "bob|public", "erin|sales_staff"), rows("SELECT u.name, g.name FROM sales.sysusers u "
                + "JOIN sales.sysusers g ON g.uid = u.gid WHERE u.uid <> u.gid AND u.name <> 'dbo' ORDER BY 1"));
        assertEquals(List.of("alice|hr_admins"), rows("SELECT u.name, g.name FROM hr.sysusers u "
                + "JOIN hr.sysusers g ON g.uid = u.gid WHERE u.uid <> u.gid AND u.name <> 'dbo' ORDER BY 1"));
        // erin now has an alias to sa in hr.
        assertEquals(List.of("erin|sa"), rows("SELECT SUSER_NAME(suid), SUSER_NAME(altsuid) FROM hr.sysalternates"));
        // The auditor role now has app_writer granted to it.
        assertEquals(List.of("app_writer"), rows("SELECT r.name FROM master.sysrolegrants g JOIN master.syssrvroles o "
                + "ON o.srid = g.grantee_srid JOIN master.syssrvroles r ON r.srid = g.srid WHERE o.name = 'auditor'"));
        // app_admin was created and legacy_role dropped.
        assertEquals(List.of("app_admin"), rows("SELECT name FROM master.syssrvroles WHERE name IN ('app_admin', 'legacy_role')"));
        // the new login signs on with its password; carol (locked now) has her new one
        try (Connection c = DriverManager.getConnection(server.getUrl(), "erin", "Erin-pass-1")) {
            // Opening a JDBC connection as erin shows the server accepts the password the plan
            // gave her.
            assertTrue(c.isValid(1));
        }
        // carol cannot be checked by signing on, so her stored hash is compared with the SHA-256
        // of the UTF-8 new password.
        assertEquals(List.of("TRUE"), rows("SELECT password = HASH('SHA-256', STRINGTOUTF8('Carol-pass-2')) "
                + "FROM master.syslogins WHERE name = 'carol'"));
    }

    /** A plan of account requests, each of the name, op and attribute requests (name, op, value, arguments). */
    private ProvisioningPlan provision(Map<String, Object> app, String identity, String op, Object[]... attributes)
            throws Exception {
        // Each attribute array is {name, op, value}, or {name, op, value, argument name, argument
        // value} when the request needs an argument such as currentPassword.
        ProvisioningPlan plan = new ProvisioningPlan();
        // The operation name must match an AccountRequest.Operation constant exactly, for example
        // Create or Modify.
        AccountRequest req = new AccountRequest(AccountRequest.Operation.valueOf(op), null, identity);
        req.setType("account");
        for (Object[] a : attributes) {
            AttributeRequest ar = new AttributeRequest((String) a[0], ProvisioningPlan.Operation.valueOf((String) a[1]), a[2]);
            // Only one argument per attribute request can be passed this way.
            if (a.length > 3)
                ar.setArguments(new Attributes<String, Object>(Map.of((String) a[3], a[4])));
            req.add(ar);
        }
        plan.add(req);
        ((SybaseDirectConnector) Runner.connector(app)).provision(plan);
        return plan;
    }

    /** The errors of the plan's (first) account request. */
    private static String errors(ProvisioningPlan plan) {
        // String.valueOf turns a null error list into "null", which the tests compare against for
        // success.
        return String.valueOf(plan.getAccountRequests().get(0).getResult().getErrors());
    }

    private static String errors(ProvisioningPlan.GenericRequest req) {
        // Gives "" when no result was set on the request, and "null" when a result holds no
        // errors.
        return req.getResult() == null ? "" : String.valueOf(req.getResult().getErrors());
    }

    @Test
    void aLoginThatCantUseEachDatabaseFailsTheTestUnlessTheListsLeaveThemOut() throws Exception {
        // probe can sign on but not use sales and hr, and the test job lists both.
        ConnectorException e = assertThrows(ConnectorException.class,
                () -> Runner.run(app("user", "probe", "password", "Probe-pass-1"), "test"));
        assertTrue(e.getMessage().contains("sybase_test_connection_exception_message: [sales, hr]"), e.getMessage());
        // Aggregation fails too, with its own message naming the same databases.
        RuntimeException r = assertThrows(RuntimeException.class,
                () -> Runner.run(app("user", "probe", "password", "Probe-pass-1"), "iterate", "account"));
        assertTrue(r.getMessage().contains("user probe does not have access on the following databases [sales, hr]"), r.getMessage());
        // Limiting the check to master, or leaving sales and hr out, lets the same login pass.
        assertEquals(List.of("test: ok"), Runner.run(app("user", "probe", "password", "Probe-pass-1",
                "includeDatabases", "master"), "test"));
        assertEquals(List.of("test: ok"), Runner.run(app("user", "probe", "password", "Probe-pass-1",
                "excludeDatabases", "sales,hr"), "test"));
        // a database the server doesn't have is a configuration error
        e = assertThrows(InvalidConfigurationException.class, () -> Runner.run(app("excludeDatabases", "nosuch"), "test"));
        // A database the server does not have is reported as a configuration error, not skipped.
        assertTrue(e.getMessage().contains("invalid databases [nosuch]"), e.getMessage());
    }

    @Test
    void readsDatabaseUsersOnlyInTheDatabasesItMayUse() throws Exception {
        // Leaving hr out drops both hr groups, while master and sales keep all theirs.
        assertEquals(Set.of("master.public", "sales.public", "sales.sales_staff", "sales.sales_mgr"),
                identities(Runner.run(app("excludeDatabases", "hr"), "iterate", "database_group")));
        // dave's memberships are read only from sales.
        String dave = Runner.run(app("excludeDatabases", "hr"), "get", "account", "dave").get(0);
        assertTrue(dave.contains("\"database_groups\":[\"sales.sales_staff\"]") && dave.contains("\"db_user_name_detail\":[\"sales.dave\"]"), dave);
    }

    /** The database users, groups and aliases of the logins, each list sorted. */
    private List<String> databaseEntries(Map<String, Object> app, String... logins) throws Exception {
        // For each login and each of the three attributes, one entry such as dave
        // db_user_name_detail ["hr.dave", "sales.dave"]; the values keep their JSON quotes.
        List<String> entries = new ArrayList<>();
        for (String login : logins) {
            String line = Runner.run(app, "get", "account", login).get(0);
            for (String name : List.of("database_groups", "db_user_name_detail", "aliases")) {
                // Captures the raw text between the attribute's brackets in the JSON line.
                Matcher m = Pattern.compile("\"" + name + "\":\\[([^\\]]*)\\]").matcher(line);
                // An absent attribute gives an empty list; splitting on commas keeps each value
                // quoted.
                List<String> values = new ArrayList<>(List.of(m.find() ? m.group(1).split(",") : new String[0]));
                // Sorting makes the entries equal whatever order each query mode returns the
                // values in.
                values.sort(null);
                entries.add(login + " " + name + " " + values);
            }
        }
        return entries;
    }

    @Test
    void findsTheSameDatabaseUsersPerDatabaseAndInUnionChunks() throws Exception {
        // The default mode is the reference the other two modes must match.
        List<String> union = databaseEntries(app(), "bob", "dave");
        assertTrue(union.contains("bob aliases [\"hr.dbo\"]") && union.contains("dave db_user_name_detail [\"hr.dave\", \"sales.dave\"]"),
                union.toString());
        // a login without the permission to read every database at once reads them one by one
        assertEquals(union, databaseEntries(app("isMinimumPermissionUser", true), "bob", "dave"));
        // a server that opens two databases at a time gets two union queries
        try (Connection c = server.openH2(); Statement st = c.createStatement()) {
            // With the limit set to 2, the three databases have to be split across more than one
            // union query.
            st.execute("UPDATE master.sysmonitorconfig SET config_value = 2 WHERE option_name = 'number of open databases'");
        }
        // Splitting the union into two queries must not change any login's entries.
        assertEquals(union, databaseEntries(app(), "bob", "dave"));
    }

    @Test
    void findsTheDatabaseUsersOfAServerThatReportsNoOpenDatabaseLimit() throws Exception {
        try (Connection c = server.openH2(); Statement st = c.createStatement()) {
            // Deleting the config row leaves the connector with no open-database limit to read.
            st.execute("DELETE FROM master.sysmonitorconfig WHERE option_name = 'number of open databases'");
        }
        // Only dave's database users are compared; he must still be found in both hr and sales.
        assertEquals(List.of("dave db_user_name_detail [\"hr.dave\", \"sales.dave\"]"),
                databaseEntries(app(), "dave").stream().filter(e -> e.contains("db_user_name_detail")).toList());
    }

    @Test
    void deletesALoginThatIsStillADatabaseUserOnlyWhenToldTo() throws Exception {
        // With DeleteLoginBYdefault false, deleting a login that is still a database user is
        // refused, and the refusal names the login.
        List<String> out = Runner.run(app("DeleteLoginBYdefault", "false"), "provision",
                plan("{\"objectType\": \"account\", \"op\": \"Delete\", \"nativeIdentity\": \"dave\"}"));
        assertTrue(out.get(0).contains("sybase_delete_login_user_exception_message: dave"), out.get(0));
        // the login and its database users are all still there
        assertEquals(List.of("dave", "dave", "dave"), rows("SELECT name FROM master.syslogins WHERE name = 'dave' UNION ALL "
                + "SELECT name FROM sales.sysusers WHERE name = 'dave' UNION ALL SELECT name FROM hr.sysusers WHERE name = 'dave'"));
    }

    @Test
    void checksPasswordsAndChangesThemAsTheAdministratorOrAsTheLoginItself() throws Exception {
        // short has five characters, below the minimum of 6, so the login is not created.
        ProvisioningPlan plan = provision(app(), "frank", "Create", new Object[] {"password", "Set", "short"});
        assertTrue(errors(plan).contains("Password length is less then the minimum length required 6"), errors(plan));
        // A Modify reports the same rule with a different message than a Create.
        plan = provision(app(), "alice", "Modify", new Object[] {"password", "Set", "abc"});
        assertTrue(errors(plan).contains("Password length is less then the minimum 6"), errors(plan));
        // The refused Create left no login row behind.
        assertEquals(List.of(), rows("SELECT name FROM master.syslogins WHERE name = 'frank'"));

        // with her current password alice changes her own over her own connection
        plan = provision(app(), "alice", "Modify", new Object[] {"password", "Set", "Alice-pass-2", "currentPassword", "Alice-pass-1"});
        // "null" means the plan's first request has no errors.
        assertEquals("null", errors(plan));
        // The connection opens only if the new password was stored; close() is called at once.
        DriverManager.getConnection(server.getUrl(), "alice", "Alice-pass-2").close();
        // A wrong current password fails at alice's own sign-on, so the error is the server's
        // login failure.
        plan = provision(app(), "alice", "Modify", new Object[] {"password", "Set", "Alice-pass-3", "currentPassword", "wrong"});
        assertTrue(errors(plan).contains("JZ00L: Login failed"), errors(plan));
        // carol's password has expired: her sign-on sets the new one
        plan = provision(app(), "carol", "Modify", new Object[] {"password", "Set", "Carol-pass-2", "currentPassword", "Carol-pass-1"});
        // carol's sign-on succeeds with her old password even though it has expired.
        assertEquals("null", errors(plan));
        DriverManager.getConnection(server.getUrl(), "carol", "Carol-pass-2").close();
    }

    @Test
    void appliesTheRolesThatCanBeAppliedAndReportsTheOthers() throws Exception {
        // The Add names a missing role and an existing one; the Remove names a role alice does not
        // hold.
        ProvisioningPlan plan = provision(app(), "alice", "Modify", new Object[] {"roles", "Add", List.of("nosuch", "auditor")},
                new Object[] {"roles", "Remove", "app_writer"});
        // Attribute requests come back in the order they were added: the Add first, then the
        // Remove.
        List<ProvisioningPlan.GenericRequest> attrs = new ArrayList<>(plan.getAccountRequests().get(0).getAttributeRequests());
        // The missing role fails only on its own request, and auditor is still granted, as the
        // query below shows.
        assertTrue(errors(attrs.get(0)).contains("Cannot add  role nosuch, it does not exist"), errors(attrs.get(0)));
        assertTrue(errors(attrs.get(1)).contains("Role app_writer has not been granted to user alice"), errors(attrs.get(1)));
        // alice keeps her seeded app_reader and gains auditor.
        assertEquals(List.of("app_reader", "auditor"), rows("SELECT r.name FROM master.sysloginroles lr JOIN master.syssrvroles r "
                + "ON r.srid = lr.srid WHERE lr.suid = 3 ORDER BY 1"));
    }

    @Test
    void setsTheRolesAndRemovesADatabaseUserOfALogin() throws Exception {
        // A Set replaces alice's roles: app_reader goes, and only auditor remains.
        ProvisioningPlan plan = provision(app(), "alice", "Modify", new Object[] {"roles", "Set", List.of("auditor")});
        assertEquals("null", errors(plan));
        assertEquals(List.of("auditor"), rows("SELECT r.name FROM master.sysloginroles lr JOIN master.syssrvroles r "
                + "ON r.srid = lr.srid WHERE lr.suid = 3"));
        // Removing hr.dave drops only dave's user in hr.
        plan = provision(app(), "dave", "Modify", new Object[] {"db_user_name_detail", "Remove", "hr.dave"});
        assertEquals("null", errors(plan));
        // One row is left, from sales, showing dave is still a user there.
        assertEquals(List.of("sales"), rows("SELECT 'sales' FROM sales.sysusers WHERE name = 'dave' UNION ALL "
                + "SELECT 'hr' FROM hr.sysusers WHERE name = 'dave'"));
    }

    @Test
    void refusesAnAliasWhereTheLoginIsADatabaseUserAndTwoEntitlementsInOneDatabase() throws Exception {
        // alice is already a user in sales, so an alias to sales.dbo is refused.
        ProvisioningPlan plan = provision(app(), "alice", "Modify", new Object[] {"aliases", "Add", "sales.dbo"});
        String error = errors(plan.getAccountRequests().get(0).getAttributeRequests().get(0));
        assertTrue(error.contains("databse user 'sales.alice' is already exist"), error);
        // Asking for an alias and a group in the same database in one request is refused as a
        // conflict.
        plan = provision(app(), "carol", "Modify", new Object[] {"aliases", "Add", "sales.dbo"},
                new Object[] {"database_groups", "Add", "sales.sales_staff"});
        // The conflict is reported on the first attribute request, the alias.
        error = errors(plan.getAccountRequests().get(0).getAttributeRequests().get(0));
        assertTrue(error.contains("alias and database_group are assigned on same database"), error);
        // Neither the alias nor the group membership was written in sales.
        assertEquals(List.of(), rows("SELECT suid FROM sales.sysalternates UNION ALL SELECT suid FROM sales.sysusers WHERE suid = 5"));
    }

    @Test
    void refusesRequestsOnWhatIsThereOrNotAndWhatItDoesntProvision() throws Exception {
        // Seven requests in one plan, each hitting a different refusal; a request without
        // objectType is an account request.
        List<String> out = Runner.run(app(), "provision", plan(String.join(",",
                "{\"op\": \"Create\", \"nativeIdentity\": \"alice\", \"attributes\": [{\"name\": \"password\", \"value\": \"Alice-pass-9\"}]}",
                "{\"op\": \"Modify\", \"nativeIdentity\": \"nobody\", \"attributes\": [{\"name\": \"full_name\", \"value\": \"No One\"}]}",
                "{\"op\": \"Disable\", \"nativeIdentity\": \"nobody\"}",
                "{\"op\": \"Modify\", \"nativeIdentity\": \"sales.alice\"}",
                "{\"objectType\": \"group\", \"op\": \"Create\", \"nativeIdentity\": \"auditor\"}",
                "{\"objectType\": \"group\", \"op\": \"Delete\", \"nativeIdentity\": \"nosuch_role\"}",
                "{\"objectType\": \"database_group\", \"op\": \"Delete\", \"nativeIdentity\": \"sales.sales_mgr\"}")));
        // Every refusal message is checked against the first output line.
        for (String error : List.of("Login user alice already exist", "Login user nobody does not exist", "LoginUser does not exist",
                "Sybase Account is not valid", "Role auditor already exist", "Role nosuch_role not found",
                "database_group provisioning operation is not supported"))
            assertTrue(out.get(0).contains(error), error + " in " + out.get(0));
    }
}
