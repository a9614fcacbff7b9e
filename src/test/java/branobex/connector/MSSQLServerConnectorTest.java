/*
 * Drives the SQL Server connector as the host does: Runner.run takes an application map and a
 * command (test, iterate, get or provision) and returns the output lines, which the tests then
 * check. Some tests also query the catalog directly to see what changed. Each test starts its own
 * database from the seed files and stops it afterwards, and gets a fresh temp dir for its request
 * plans. app builds the application definition from a JSON stub pointed at that database, and plan
 * writes ad hoc requests to a file. The top-level tests cover the factory's choice of
 * implementation and the masking of passwords in the log. The nested V1 and V2 classes run the
 * same kinds of scenarios against each implementation, because they report and provision accounts
 * differently.
 */
package branobex.connector;

import static host.Jobs.definition;
import static host.Jobs.drain;
import static host.Jobs.identities;
import static host.Jobs.identityLine;
import static host.Jobs.result;
import static host.Jobs.set;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.io.StringWriter;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardOpenOption;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.logging.log4j.Level;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.core.Appender;
import org.apache.logging.log4j.core.LoggerContext;
import org.apache.logging.log4j.core.appender.WriterAppender;
import org.apache.logging.log4j.core.config.Configurator;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Nested;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import branobex.connector.mssql.MSSQLConnectorFactory;
import branobex.connector.mssql.serviceimpl.MSSQLServerConnectorV1;
import branobex.connector.mssql.serviceimpl.MSSQLServerConnectorV2;
import branobex.object.Application;
import branobex.object.ResourceObject;
import host.Jobs;
import host.Runner;
import targets.mssql.MSSQLDatabase;

/**
 * MSSQLServerConnector's jobs with each implementation the factory picks (V1 and V2), run as the host
 * runs them from stubs/apps/mssql-v1.json and mssql-v2.json, on the SQL Server stand-in (seeded anew
 * for each test).
 */
class MSSQLServerConnectorTest {

    /**
     * Set anew before each test; one test stops it and reassigns it to a server started from
     * another seed, so stopServer always stops whichever instance the field holds at the end.
     */
    private MSSQLDatabase db;

    /**
     * JUnit gives each test a fresh directory; request plans from plan() and the copied seed files
     * are written here.
     */
    @TempDir
    Path dir;

    @BeforeEach
    void startServer() throws Exception {
        // A fresh start for every test keeps one test's provisioning from changing the rows
        // another test expects.
        db = MSSQLDatabase.start(0, MSSQLDatabase.DEFAULT_SEED_DIR);
    }

    @AfterEach
    void stopServer() {
        db.stop();
    }

    /**
     * Loads the stub definition with its url set to this test's database, then applies overrides
     * given as name, value pairs, as callers do with app("v1", "password", "wrong").
     */
    Map<String, Object> app(String version, String... settings) throws Exception {
        return set(definition("stubs/apps/mssql-" + version + ".json", "url", db.getUrl()), settings);
    }

    /**
     * Writes the comma-separated request objects to a file under dir and returns its path, which
     * provision takes in place of a stubs/plans file.
     */
    String plan(String requests) throws Exception {
        return Jobs.requestsFile(dir, requests);
    }

    /** The rows of a T-SQL query, run as sa through the driver stand-in. */
    List<String> rows(String sql) throws Exception {
        // Loading the driver class runs its static initializer, the usual JDBC way for a driver to
        // register itself before its URL is opened.
        Class.forName("targets.mssql.MSSQLDriver");
        // Each row comes back as one string, with columns joined by "|" as the expected values
        // such as "alice|securityadmin" show.
        return Jobs.rows(db.getUrl(), "sa", "Sa-pass-1", sql);
    }

    /** The members of each role of a database (user|role), users and roles of SQL Server's own left out. */
    List<String> members(String database) throws Exception {
        // The database name is spliced in brackets so the three-part names read that database's
        // own catalog views; ORDER BY 1, 2 gives a stable order for assertEquals.
        return rows("SELECT u.name, r.name FROM [" + database + "].sys.database_role_members m JOIN [" + database
                + "].sys.database_principals u ON u.principal_id = m.member_principal_id JOIN [" + database
                + "].sys.database_principals r ON r.principal_id = m.role_principal_id WHERE u.name <> 'dbo' ORDER BY 1, 2");
    }

    /**
     * Server role memberships as login|role, sorted, with sa's left out.
     */
    List<String> serverRoles() throws Exception {
        return rows("SELECT p.name, r.name FROM sys.server_role_members m JOIN sys.server_principals p"
                + " ON p.principal_id = m.member_principal_id JOIN sys.server_principals r ON r.principal_id = m.role_principal_id"
                + " WHERE p.name <> 'sa' ORDER BY 1, 2");
    }

    /**
     * The Java literal holds two backslash characters, unlike the single one in the catalog names
     * queried below, so it must match the identities as identities() returns them; V2 must report
     * exactly these six.
     */
    static final Set<String> LOGINS = Set.of("CORP\\\\carol@SQLSRV01", "alice@SQLSRV01", "bob@SQLSRV01", "dave@SQLSRV01",
            "sa@SQLSRV01", "svc_report@SQLSRV01");

    @Test
    void theFactoryPicksTheImplementationFromTheApplication() {
        Application application = new Application();
        application.setAttribute("mssqlConnectorVersion", "v1");
        // The lower-case "v1" attribute selects the first implementation.
        assertTrue(MSSQLConnectorFactory.getMSSQLConnectorImpl(application) instanceof MSSQLServerConnectorV1);
        // An upper-case "V2" still selects the second implementation.
        application.setAttribute("mssqlConnectorVersion", "V2");
        assertTrue(MSSQLConnectorFactory.getMSSQLConnectorImpl(application) instanceof MSSQLServerConnectorV2);
        // An application without the version attribute falls back to V2.
        assertTrue(MSSQLConnectorFactory.getMSSQLConnectorImpl(new Application()) instanceof MSSQLServerConnectorV2);
    }

    @Test
    void aNewPasswordWithAQuoteIsMaskedInTheDebugLog() throws Exception {
        StringWriter log = new StringWriter();
        // Every event sent to this appender lands in the StringWriter, which the final assertion
        // searches.
        Appender appender = WriterAppender.createAppender(null, null, log, "mssql-test", false, true);
        appender.start();
        LoggerContext context = (LoggerContext) LogManager.getContext(false);
        // DEBUG is needed because the assertion expects the statement with the password to appear
        // in the log at all.
        Configurator.setLevel("branobex.connector", Level.DEBUG);
        context.getConfiguration().getLoggerConfig("branobex.connector").addAppender(appender, Level.DEBUG, null);
        // Non-additive, so these events go only to this appender and not to the root logger's
        // appenders as well.
        context.getConfiguration().getLoggerConfig("branobex.connector").setAdditive(false);
        // Applies the edited configuration to loggers that already exist; without this the level
        // and appender changes would not take effect.
        context.updateLoggers();
        try {
            // Both implementations write to the same log, so the check after the loop covers both.
            for (String version : List.of("v1", "v2")) {
                // The new password holds an apostrophe, which a T-SQL literal doubles; an unmasked
                // statement would therefore show Alice''s-pass-2.
                List<String> out = Runner.run(app(version), "provision", plan("{\"op\": \"Modify\", \"nativeIdentity\": \"alice@SQLSRV01\","
                        + " \"attributes\": [{\"name\": \"password\", \"value\": \"Alice's-pass-2\"}]}"));
                assertTrue(result(out, "alice@SQLSRV01").contains("\"status\":\"committed\""), result(out, "alice@SQLSRV01"));
            }
        } finally {
            // Runs even when an assertion fails, so later tests do not keep logging at DEBUG into
            // this writer.
            context.getConfiguration().removeLogger("branobex.connector");
            context.updateLoggers();
        }
        // Needs both conditions: the masked literal is present and the escaped password is absent.
        assertTrue(log.toString().contains("WITH PASSWORD ='********'") && !log.toString().contains("Alice''s-pass-2"), log.toString());
    }

    @Nested
    class V1 {

        @Test
        void testsTheConnection() throws Exception {
            // With the default settings the test command succeeds. Overriding the password makes
            // it throw, and V1 passes the server's login-failed message through.
            assertEquals(List.of("test: ok"), Runner.run(app("v1"), "test"));
            ConnectorException e = assertThrows(ConnectorException.class, () -> Runner.run(app("v1", "password", "wrong"), "test"));
            assertTrue(e.getMessage().contains("Login failed for user 'sa'."), e.getMessage());
        }

        @Test
        void aggregatesLoginsWithTheirDatabaseUsersAndTheRoles() throws Exception {
            // One output line per object; identities() and identityLine() read the identity from
            // those lines.
            List<String> accounts = Runner.run(app("v1"), "iterate", "account");
            // logins, then the users of each login, then the users without a login
            Set<String> ids = identities(accounts);
            // V1 reports database users as accounts of their own, beside the logins, including a
            // user with no login such as report_reader@Payroll.
            assertTrue(ids.containsAll(LOGINS) && ids.containsAll(Set.of("alice@Payroll", "asmith@Sales", "report_reader@Payroll")), ids.toString());
            String alice = identityLine(accounts, "alice@SQLSRV01");
            // A login line lists its database users under DBUser and only server roles under
            // roles; the user's database roles sit on the user's own line.
            assertTrue(alice.contains("\"DBUser\":[\"alice@Payroll\",\"asmith@Sales\"]")
                    && alice.contains("\"roles\":[\"securityadmin@SQLSRV01\"]"), alice);
            assertTrue(identityLine(accounts, "alice@Payroll").contains(
                    "\"roles\":[\"db_datareader@Payroll\",\"payroll_clerk@Payroll\"]"));
            // A disabled login is flagged with IIQDisabled true.
            assertTrue(identityLine(accounts, "dave@SQLSRV01").contains("\"IIQDisabled\":true"));

            Set<String> groups = identities(Runner.run(app("v1"), "iterate", "group"));
            // V1's groups include the application role payroll_app, which V2 leaves out.
            assertTrue(groups.containsAll(Set.of("sysadmin@SQLSRV01", "payroll_clerk@Payroll", "payroll_app@Payroll", "sales_rep@Sales")),
                    groups.toString());
        }

        @Test
        void getsOneAccountOrGroup() throws Exception {
            String asmith = Runner.run(app("v1"), "get", "account", "asmith@Sales").get(0);
            // A database user may be named unlike its login: asmith in Sales belongs to the login
            // alice.
            assertTrue(asmith.contains("\"server_login\":\"alice\"") && asmith.contains("\"roles\":[\"db_datareader@Sales\"]"), asmith);
            // the group keeps its identity (the group flag is set for a group)
            String clerk = Runner.run(app("v1"), "get", "group", "payroll_clerk@Payroll").get(0);
            assertTrue(clerk.contains("\"identity\":\"payroll_clerk@Payroll\""), clerk);
            // Both an unknown login and an unknown database make get throw.
            assertThrows(ConnectorException.class, () -> Runner.run(app("v1"), "get", "account", "nobody@SQLSRV01"));
            assertThrows(ConnectorException.class, () -> Runner.run(app("v1"), "get", "account", "alice@NoSuchDb"));
        }

        @Test
        void aRoleReadByItsIdentityCarriesTheIdsItsPermissionsAreReadBy() throws Exception {
            String clerk = Runner.run(app("v1"), "get", "group", "payroll_clerk@Payroll").get(0);
            // Both ids come out as strings; for this role they are each 5.
            assertTrue(clerk.contains("\"principal_id\":\"5\"") && clerk.contains("\"database_id\":\"5\""), clerk);
            String sysadmin = Runner.run(app("v1"), "get", "group", "sysadmin@SQLSRV01").get(0);
            // A server role carries its principal_id too; no database_id is asserted for it.
            assertTrue(sysadmin.contains("\"principal_id\":\"3\""), sysadmin);
        }

        @Test
        void aggregatesOnlyTheIncludedDatabases() throws Exception {
            // includeDatabases limits aggregation to the listed databases.
            Set<String> ids = identities(Runner.run(app("v1", "includeDatabases", "Payroll"), "iterate", "account"));
            assertTrue(ids.contains("alice@Payroll") && !ids.contains("asmith@Sales"), ids.toString());
            // Naming a database the server lacks makes the test command fail and list the missing
            // name.
            ConnectorException e = assertThrows(ConnectorException.class,
                    () -> Runner.run(app("v1", "includeDatabases", "Payroll,Archive"), "test"));
            assertTrue(e.getMessage().contains("invalid databases [Archive]"), e.getMessage());
        }

        @Test
        void provisionsThePlanInTheCatalog() throws Exception {
            // Every output line of the stub plan must be committed and carry errors null.
            List<String> out = Runner.run(app("v1"), "provision", "stubs/plans/mssql-v1.json");
            for (String l : out)
                assertTrue(l.contains("\"status\":\"committed\"") && l.contains("\"errors\":null"), l);
            assertEquals(List.of("alice|securityadmin", "bob|securityadmin", "erin|dbcreator", "svc_report|auditors"), serverRoles());
            // erin's user in Payroll carries the requested role; bob's new user there has none (the
            // database roles of erin's create don't reach it)
            assertEquals(List.of("alice|db_datareader", "alice|payroll_clerk", "CORP\\carol|db_datareader", "erin|payroll_clerk"),
                    members("Payroll"));
            assertTrue(members("Sales").containsAll(List.of("bob|db_datareader", "bob|db_datawriter")) && !members("Sales").contains("bob|sales_rep"));
            // After the plan, bob, carol and erin have users in Payroll, and report_reader's user
            // is gone.
            assertEquals(List.of("bob", "CORP\\carol", "erin"), rows("SELECT name FROM [Payroll].sys.database_principals"
                    + " WHERE name IN ('bob', 'erin', 'CORP\\carol', 'report_reader') ORDER BY 1"));
            // Only two rows: dave is enabled, svc_report is disabled, and carol's login no longer
            // exists.
            assertEquals(List.of("dave|0", "svc_report|1"), rows("SELECT name, is_disabled FROM sys.server_principals"
                    + " WHERE name IN ('dave', 'svc_report', 'CORP\\carol') ORDER BY 1"));
            // The plan creates payroll_audit and drops the role payroll_app.
            assertEquals(List.of("payroll_audit"), rows("SELECT name FROM [Payroll].sys.database_principals"
                    + " WHERE name IN ('payroll_audit', 'payroll_app')"));
            // Logging in as alice with the password the plan set proves the change reached the
            // server.
            assertEquals(List.of("test: ok"), Runner.run(app("v1", "user", "alice", "password", "Alice-pass-2"), "test"));
        }

        @Test
        void createGivesEachDatabaseUserOnlyItsOwnRoles() throws Exception {
            // nina's roles span the server and two databases; olga is created with no roles at
            // all.
            List<String> out = Runner.run(app("v1"), "provision", plan("{\"op\": \"Create\", \"nativeIdentity\": \"nina@SQLSRV01\","
                    + " \"attributes\": [{\"name\": \"type_desc\", \"value\": \"SQL_LOGIN\"}, {\"name\": \"password\", \"value\": \"Nina-pw-3\"},"
                    + " {\"name\": \"roles\", \"op\": \"Add\", \"value\": [\"dbcreator@SQLSRV01\", \"payroll_clerk@Payroll\", \"sales_rep@Sales\"]}]},"
                    + "{\"op\": \"Create\", \"nativeIdentity\": \"olga@SQLSRV01\", \"attributes\": [{\"name\": \"type_desc\", \"value\": \"SQL_LOGIN\"},"
                    + " {\"name\": \"password\", \"value\": \"Olga-pw-3\"}]}"));
            // every line, the roles request's too (each database's user must get only its own database's roles of the list)
            for (String l : out)
                assertTrue(l.contains("\"status\":\"committed\"") && l.contains("\"errors\":null"), l);
            // Each target got the matching role: the server role on the login and each database
            // role on that database's user.
            assertTrue(serverRoles().contains("nina|dbcreator") && members("Payroll").contains("nina|payroll_clerk")
                    && members("Sales").contains("nina|sales_rep"));
            // olga's create has no roles, so none of nina's databases get a user for her
            assertEquals(List.of(), rows("SELECT name FROM [Payroll].sys.database_principals WHERE name = 'olga'"
                    + " UNION ALL SELECT name FROM [Sales].sys.database_principals WHERE name = 'olga'"));
        }

        @Test
        void anAccountAggregationAfterAGroupAggregationOnTheSameConnectorGivesTheAccounts() throws Exception {
            // One connector instance is reused so that any state left by the group iteration
            // affects the account iterations that follow.
            AbstractConnector conn = Runner.connector(app("v1"));
            drain(conn.iterateObjects("group", null, new HashMap<>()));
            List<String> ids = new ArrayList<>();
            for (ResourceObject account : drain(conn.iterateObjects("account", null, new HashMap<>())))
                ids.add(account.getIdentity());
            // Accounts come back, and no group identities leak into the list.
            assertTrue(ids.contains("alice@SQLSRV01") && ids.contains("asmith@Sales") && !ids.contains("sysadmin@SQLSRV01"), ids.toString());
            List<String> again = new ArrayList<>();
            for (ResourceObject account : drain(conn.iterateObjects("account", null, new HashMap<>())))
                again.add(account.getIdentity());
            // A repeat iteration on the same connector gives the same identities in the same
            // order.
            assertEquals(ids, again);
        }

        @Test
        void aLoginWithDatabaseUsersIsKeptUnlessTheDefinitionSaysDelete() throws Exception {
            // With DeleteLoginBYdefault set to N, bob's delete is refused while dave's login is
            // dropped, as the rows check shows.
            List<String> out = Runner.run(app("v1", "DeleteLoginBYdefault", "N"), "provision",
                    plan("{\"op\": \"Delete\", \"nativeIdentity\": \"bob@SQLSRV01\"}, {\"op\": \"Delete\", \"nativeIdentity\": \"dave@SQLSRV01\"}"));
            assertTrue(result(out, "bob@SQLSRV01").contains("having one or more database user"), result(out, "bob@SQLSRV01"));
            assertEquals(List.of("bob"), rows("SELECT name FROM sys.server_principals WHERE name IN ('bob', 'dave')"));
        }

        @Test
        void aDatabaseUserCanNotBeDisabledAndRolesNeedTheirDatabase() throws Exception {
            // A Disable on a database user is refused. The role "sysadmin" has no @ part, so it
            // names no database or server.
            List<String> out = Runner.run(app("v1"), "provision", plan("{\"op\": \"Disable\", \"nativeIdentity\": \"bob@Sales\"},"
                    + "{\"op\": \"Modify\", \"nativeIdentity\": \"bob@SQLSRV01\", \"attributes\": [{\"name\": \"roles\", \"op\": \"Add\", \"value\": \"sysadmin\"}]}"));
            assertTrue(result(out, "bob@Sales").contains("Disable functionality not supported for Database User"), result(out, "bob@Sales"));
            // bob keeps only his earlier dbcreator; the unqualified sysadmin was not granted.
            assertEquals(List.of("bob|dbcreator"), rows("SELECT p.name, r.name FROM sys.server_role_members m JOIN sys.server_principals p"
                    + " ON p.principal_id = m.member_principal_id JOIN sys.server_principals r ON r.principal_id = m.role_principal_id"
                    + " WHERE p.name = 'bob'"));
        }
    }

    @Nested
    class V2 {

        @Test
        void testsTheConnection() throws Exception {
            // V2 wraps the driver error under its default error code and keeps the server's
            // message inside.
            assertEquals(List.of("test: ok"), Runner.run(app("v2"), "test"));
            // the exception handler: the stand-in's driver error is no SQLServerException, so the default error
            ConnectorException e = assertThrows(ConnectorException.class, () -> Runner.run(app("v2", "password", "wrong"), "test"));
            assertTrue(e.getMessage().contains("mssql_default_error") && e.getMessage().contains("Login failed for user 'sa'."), e.getMessage());
        }

        @Test
        void aggregatesLoginsWithTheRolesOfTheirDatabaseUsersAndTheRoles() throws Exception {
            List<String> accounts = Runner.run(app("v2"), "iterate", "account");
            // Exact equality: V2 reports only logins as accounts, with no database users among
            // them.
            assertEquals(LOGINS, identities(accounts));
            String alice = identityLine(accounts, "alice@SQLSRV01");
            // V2 merges the database roles of the login's users into roles, together with its
            // server roles.
            assertTrue(alice.contains("\"DBUser\":[\"alice@Payroll\",\"asmith@Sales\"]") && alice.contains(
                    "\"roles\":[\"db_datareader@Payroll\",\"db_datareader@Sales\",\"payroll_clerk@Payroll\",\"securityadmin@SQLSRV01\"]"), alice);
            assertTrue(identityLine(accounts, "dave@SQLSRV01").contains("\"IIQDisabled\":true"));

            // no application roles, no public
            Set<String> groups = identities(Runner.run(app("v2"), "iterate", "group"));
            // V2's groups leave out the application role payroll_app and the role public.
            assertTrue(groups.containsAll(Set.of("sysadmin@SQLSRV01", "payroll_clerk@Payroll", "sales_rep@Sales"))
                    && !groups.contains("payroll_app@Payroll") && !groups.contains("public@SQLSRV01"), groups.toString());
        }

        @Test
        void getsOneAccountOrGroup() throws Exception {
            String bob = Runner.run(app("v2"), "get", "account", "bob@SQLSRV01").get(0);
            // The list order is asserted too: database roles come before the server role.
            assertTrue(bob.contains("\"roles\":[\"db_datawriter@Sales\",\"sales_rep@Sales\",\"dbcreator@SQLSRV01\"]"), bob);
            String clerk = Runner.run(app("v2"), "get", "group", "payroll_clerk@Payroll").get(0);
            assertTrue(clerk.contains("\"type_desc\":\"DATABASE_ROLE\""), clerk);
            // V2 throws the narrower ObjectNotFoundException for a missing login.
            assertThrows(ObjectNotFoundException.class, () -> Runner.run(app("v2"), "get", "account", "nobody@SQLSRV01"));
        }

        @Test
        void aggregatesOnlyTheIncludedDatabases() throws Exception {
            // Excluding Sales drops asmith@Sales from alice's DBUser list.
            String alice = identityLine(
                    Runner.run(app("v2", "excludeDatabases", "Sales"), "iterate", "account"), "alice@SQLSRV01");
            assertTrue(alice.contains("\"DBUser\":[\"alice@Payroll\"]"), alice);
        }

        @Test
        void provisionsThePlanInTheCatalog() throws Exception {
            List<String> out = Runner.run(app("v2"), "provision", "stubs/plans/mssql-v2.json");
            for (String l : out)
                assertTrue(l.contains("\"status\":\"committed\"") && l.contains("\"errors\":null"), l);
            // The stub plan gives frank dbcreator, and the other memberships stay as they were.
            assertEquals(List.of("alice|securityadmin", "bob|securityadmin", "frank|dbcreator", "svc_report|auditors"), serverRoles());
            // frank received sales_rep and bob did not.
            assertTrue(members("Sales").containsAll(List.of("bob|db_datareader", "frank|sales_rep")) && !members("Sales").contains("bob|sales_rep"));
            // carol's login goes with its database user
            assertEquals(List.of("bob"), rows("SELECT name FROM [Payroll].sys.database_principals WHERE name IN ('bob', 'CORP\\carol')"));
            assertEquals(List.of("dave|0", "svc_report|1"), rows("SELECT name, is_disabled FROM sys.server_principals"
                    + " WHERE name IN ('dave', 'svc_report', 'CORP\\carol') ORDER BY 1"));
            // The plan creates sales_audit and drops legacy_reports.
            assertEquals(List.of("sales_audit"), rows("SELECT name FROM [Sales].sys.database_principals"
                    + " WHERE name IN ('sales_audit', 'legacy_reports')"));
            assertEquals(List.of("test: ok"), Runner.run(app("v2", "user", "alice", "password", "Alice-pass-2"), "test"));
        }

        @Test
        void anAccountAggregationAfterAGroupAggregationOnTheSameConnectorKeepsTheAccountIdentities() throws Exception {
            // With appendHostName false, logins are identified without the @server suffix.
            AbstractConnector conn = Runner.connector(set(app("v2"), "appendHostName", false));
            drain(conn.iterateObjects("group", null, new HashMap<>()));
            List<String> ids = new ArrayList<>();
            for (ResourceObject account : drain(conn.iterateObjects("account", null, new HashMap<>())))
                ids.add(account.getIdentity());
            // That bare form must still hold after the group iteration on the same instance.
            assertTrue(ids.contains("alice") && !ids.contains("alice@SQLSRV01"), ids.toString());
        }

        @Test
        void aggregatesTheRolesOfADatabaseWhoseNameHoldsPublic() throws Exception {
            // one database more, public_hr with the role hr_staff
            Path seed = Files.createDirectories(dir.resolve("seed"));
            // Copies every default seed file, then appends one database to server.sql and writes a
            // seed file of its own for that database.
            for (File f : new File(MSSQLDatabase.DEFAULT_SEED_DIR).listFiles())
                Files.copy(f.toPath(), seed.resolve(f.getName()));
            Files.writeString(seed.resolve("server.sql"), "INSERT INTO databases VALUES ('public_hr', 7, X'01', NULL, 0, 'ONLINE');\n",
                    StandardOpenOption.APPEND);
            Files.writeString(seed.resolve("db-public_hr.sql"),
                    "INSERT INTO database_principals VALUES ('hr_staff', 5, 'R', 'DATABASE_ROLE', NULL, NULL, NULL, 1, X'0105', 0, 'NONE');\n");
            // The seed is read when the server starts, so the server is restarted on the new
            // directory; stopServer later stops this instance.
            db.stop();
            db = MSSQLDatabase.start(0, seed.toString());
            Set<String> groups = identities(Runner.run(app("v2"), "iterate", "group"));
            // A database whose name starts with "public" must not be filtered out the way the role
            // public is.
            assertTrue(groups.containsAll(Set.of("hr_staff@public_hr", "sales_rep@Sales")), groups.toString());
        }

        @Test
        void aRefusedPermissionRevokeGivesItsConnectionBack() throws Exception {
            // two connections at most: each request's own and the one its revoke check reads the account with
            String revoke = "{\"op\": \"Modify\", \"nativeIdentity\": \"bob@SQLSRV01\", \"permissions\":"
                    + " [{\"target\": \"bob@Sales:DATABASE\", \"op\": \"Remove\", \"rights\": \"GRANT CONNECT\"}]}";
            // The pool allows two active connections. A connection kept after the first refused
            // revoke would leave the second request waiting until maxWait ran out.
            List<String> out = Runner.run(set(app("v2"), "pool.maxActive", 2, "pool.maxWait", 2000), "provision", plan(revoke + "," + revoke));
            // bob holds no such permission, so both are refused alike (none waits for a connection that was kept)
            assertTrue(out.get(0).contains("mssql_invalid_permission_request_error") && !out.get(0).contains("Timeout"), out.get(0));
        }

        @Test
        void refusesWhatSqlServerOrTheConnectorDoesNotAllow() throws Exception {
            // Four requests run with Sales excluded, and the server or the connector should refuse
            // each one.
            List<String> out = Runner.run(app("v2", "excludeDatabases", "Sales"), "provision", plan(
                    "{\"op\": \"Delete\", \"nativeIdentity\": \"report_reader@Payroll\"},"
                    + "{\"op\": \"Delete\", \"nativeIdentity\": \"bob@SQLSRV01\"},"
                    + "{\"objectType\": \"group\", \"op\": \"Delete\", \"nativeIdentity\": \"payroll_clerk@Payroll\"},"
                    + "{\"objectType\": \"group\", \"op\": \"Create\", \"nativeIdentity\": \"ops@SQLSRV01\", \"attributes\": [{\"name\": \"type_desc\", \"value\": \"SERVER_ROLE\"}]}"));
            // Every refusal is looked for in the first output line.
            String errors = out.get(0);
            // only logins are deleted; a login with a user in an excluded database stays; a role with members stays
            assertTrue(errors.contains("Cannot drop the login 'report_reader'"), errors);
            // bob's login stays because his Sales user is in an excluded database.
            assertTrue(errors.contains("Server Login account bob@SQLSRV01 was not deleted"), errors);
            assertTrue(errors.contains("The role has members. It must be empty before it can be dropped."), errors);
            // Creating a server role as a group fails with this error code.
            assertTrue(errors.contains("con_MSSQL_create_server_role"), errors);
            // The catalog is unchanged: bob's login, the role and the user all remain.
            assertEquals(List.of("bob"), rows("SELECT name FROM sys.server_principals WHERE name = 'bob'"));
            assertEquals(List.of("payroll_clerk", "report_reader"), rows("SELECT name FROM [Payroll].sys.database_principals"
                    + " WHERE name IN ('payroll_clerk', 'report_reader') ORDER BY 1"));
        }
    }
}
