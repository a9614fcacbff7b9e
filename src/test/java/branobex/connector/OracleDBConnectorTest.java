/*
 * Runs OracleDBConnector's jobs (test, iterate, get, provision and authenticate) through the
 * host's Runner and checks two things: the lines Runner returns, and rows read straight from the
 * dictionary tables over the H2 URL, without going through the connector. Each test gets a freshly
 * seeded database and a registered driver in startDatabase, and the database is stopped
 * afterwards. Tests therefore depend only on the seed's users, roles and grants, never on what
 * another test provisioned. Provision plans come either from the shipped plan file or from request
 * objects written into the per-test temporary directory.
 */
package branobex.connector;

import static host.Jobs.definition;
import static host.Jobs.identities;
import static host.Jobs.identityLine;
import static host.Jobs.result;
import static host.Jobs.set;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Path;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.Statement;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import branobex.connector.util.JDBCUtil;
import host.Jobs;
import host.Runner;
import targets.oracle.OracleDatabase;

/**
 * OracleDBConnector's jobs, run as the host runs them from stubs/apps/oracle.json, on the stand-in
 * Oracle dictionary (seeded anew for each test).
 */
class OracleDBConnectorTest {

    /**
     * Replaced before every test and stopped after it, so no provisioning carries over between
     * tests.
     */
    private OracleDatabase db;

    /**
     * JUnit creates this directory anew for each test; plan writes its request files here.
     */
    @TempDir
    Path dir;

    @BeforeEach
    void startDatabase() throws Exception {
        db = OracleDatabase.start(0, OracleDatabase.DEFAULT_SEED_DIR);
        // Loading the class runs its static initialiser, the usual way a JDBC driver registers
        // with DriverManager, so the getConnection calls in readsTheVersionAndTimeZoneForTheLog
        // can resolve db.getUrl().
        Class.forName("targets.oracle.OracleDriver");
    }

    @AfterEach
    void stopDatabase() {
        // Runs after every test, whether it passed or failed.
        db.stop();
    }

    /**
     * Points the definition's url at this test's database and then applies overrides given as
     * alternating names and values, such as app("password", "wrong") or app("deleteUserOnCascade",
     * false). The Object varargs let booleans pass as they are.
     */
    private Map<String, Object> app(Object... settings) throws Exception {
        return set(definition("stubs/apps/oracle.json", "url", db.getUrl()), settings);
    }

    /**
     * Takes request objects joined by commas, without enclosing brackets, and returns what the
     * provision job accepts in place of a plan path.
     */
    private String plan(String requests) throws Exception {
        return Jobs.requestsFile(dir, requests);
    }

    /**
     * Reads with the H2 credentials rather than through the connector, so checks see what was
     * actually written. As the expected values show, each row comes back as its columns joined by
     * '|'.
     */
    private List<String> rows(String sql) throws Exception {
        return Jobs.rows(db.getH2Url(), OracleDatabase.H2_USER, OracleDatabase.H2_PASSWORD, sql);
    }

    @Test
    void testsTheConnectionAndRefusesAWrongPassword() throws Exception {
        // A good configuration yields exactly the line "test: ok". A wrong password must raise
        // InvalidConfigurationException specifically and keep the database's own message.
        assertEquals(List.of("test: ok"), Runner.run(app(), "test"));
        ConnectorException e = assertThrows(InvalidConfigurationException.class,
                () -> Runner.run(app("password", "wrong"), "test"));
        // The second argument makes a failing assertion print the actual text; the assertions
        // below follow the same pattern.
        assertTrue(e.getMessage().contains("ORA-01017: invalid username/password"), e.getMessage());
    }

    @Test
    void aggregatesUsersAndRolesPageByPage() throws Exception {
        // chunkToFetch 3: the nine users come in three pages
        List<String> accounts = Runner.run(app(), "iterate", "account");
        // The comparison is made on a set, so it ignores the order in which the pages arrive and
        // only checks that the pages together name all nine users.
        assertEquals(Set.of("ALICE", "BOB", "CAROL", "DAVE", "FRANK", "HR", "OPS$GRACE", "SYS", "SYSTEM"),
                identities(accounts));
        // One user's line holds its roles, its system privileges with their admin option written
        // into each entry, and its object grants as directPermissions.
        String alice = identityLine(accounts, "ALICE");
        assertTrue(alice.contains("\"ROLES\":[\"DEVELOPER\"]") && alice.contains(
                "\"SYSTEM_PRIVILEGES\":[\"CREATE SESSION (ADMIN_OPTION ='NO')\",\"CREATE TABLE (ADMIN_OPTION ='YES')\"]"),
                alice);
        // SELECT on HR.EMPLOYEES comes from two grantors and is listed once
        assertTrue(alice.contains("\"directPermissions\":[{\"_rights\":\"SELECT\",\"_target\":\"HR.EMPLOYEES\",\"_annotation\":null},"
                + "{\"_rights\":\"UPDATE\",\"_target\":\"HR.EMPLOYEES\",\"_annotation\":null},"
                + "{\"_rights\":\"SELECT\",\"_target\":\"HR.DEPARTMENTS\",\"_annotation\":null}]"), alice);
        // the fraction of LAST_LOGIN is the .125 stored, not 125000000 milliseconds
        assertTrue(alice.matches(".*\"LAST_LOGIN\":\"04/30/2024 \\d\\d:05:09\\.125 [AP]M .*"), alice);
        // CAROL and DAVE are in two different account states, which map to two different flags.
        // SYS's list ends with both administrative privileges.
        assertTrue(identityLine(accounts, "CAROL").contains("\"IIQDisabled\":true"), identityLine(accounts, "CAROL"));
        assertTrue(identityLine(accounts, "DAVE").contains("\"IIQLocked\":true"), identityLine(accounts, "DAVE"));
        assertTrue(identityLine(accounts, "SYS").contains("\"SYSDBA\",\"SYSOPER\"]"), identityLine(accounts, "SYS"));

        // Roles are aggregated the same way. DEVELOPER itself holds RESOURCE, so grants of roles
        // to roles are read as well.
        List<String> groups = Runner.run(app(), "iterate", "group");
        assertEquals(Set.of("ANALYST", "AUDITOR", "CONNECT", "CONTRACTOR", "DBA", "DEVELOPER", "RESOURCE"),
                identities(groups));
        assertTrue(identityLine(groups, "DEVELOPER").contains("\"ROLES\":[\"RESOURCE\"]"), identityLine(groups, "DEVELOPER"));
    }

    @Test
    void getsOneAccount() throws Exception {
        // BOB's line includes a grant on a table that another user owns. An unknown name raises
        // ObjectNotFoundException rather than returning an empty result.
        String bob = Runner.run(app(), "get", "account", "BOB").get(0);
        assertTrue(bob.contains("\"ROLES\":[\"ANALYST\",\"CONNECT\"]") && bob.contains("\"_target\":\"FRANK.NOTES\""), bob);
        assertThrows(ObjectNotFoundException.class, () -> Runner.run(app(), "get", "account", "NOBODY"));
    }

    @Test
    void provisionsThePlanIntoTheDictionary() throws Exception {
        // The shipped plan gives eleven result lines, and each one must be committed with no
        // errors before the dictionary is read.
        List<String> out = Runner.run(app(), "provision", "stubs/plans/oracle.json");
        assertEquals(11, out.size());
        for (String l : out)
            assertTrue(l.contains("\"status\":\"committed\"") && l.contains("\"errors\":null"), l);

        // EVE has to appear in the dictionary as created by the plan, with its status, tablespace,
        // profile and authentication type, and with a quota on APPDATA.
        assertEquals(List.of("EVE|OPEN|APPDATA|APP_USERS|PASSWORD"), rows("SELECT USERNAME, ACCOUNT_STATUS,"
                + " DEFAULT_TABLESPACE, PROFILE, AUTHENTICATION_TYPE FROM SYS.DBA_USERS WHERE USERNAME = 'EVE'"));
        assertEquals(List.of("APPDATA|10485760"), rows("SELECT TABLESPACE_NAME, MAX_BYTES FROM SYS.DBA_TS_QUOTAS WHERE USERNAME = 'EVE'"));
        // ORDER BY 1, 2 keeps the expected order stable. ALICE holds CREATE SESSION without the
        // admin option, while EVE's CREATE VIEW has it.
        assertEquals(List.of("ALICE|CREATE SESSION|NO", "EVE|CREATE SESSION|NO", "EVE|CREATE VIEW|YES"), rows(
                "SELECT GRANTEE, PRIVILEGE, ADMIN_OPTION FROM SYS.DBA_SYS_PRIVS WHERE GRANTEE IN ('EVE', 'ALICE') ORDER BY 1, 2"));
        assertEquals(List.of("ALICE|ANALYST", "EVE|DEVELOPER"), rows(
                "SELECT GRANTEE, GRANTED_ROLE FROM SYS.DBA_ROLE_PRIVS WHERE GRANTEE IN ('EVE', 'ALICE') ORDER BY 1, 2"));
        // The two grantors leave two EMPLOYEES SELECT rows in the table, which the aggregation
        // test sees as a single permission.
        assertEquals(List.of("DEPARTMENTS|SELECT", "EMPLOYEES|SELECT", "EMPLOYEES|SELECT"), rows(
                "SELECT TABLE_NAME, PRIVILEGE FROM SYS.DBA_TAB_PRIVS WHERE GRANTEE = 'ALICE' ORDER BY 1, 2"));
        // After the plan, ALICE's profile is DEFAULT, only BOB is locked, and FRANK is missing
        // from the result because he was dropped.
        assertEquals(List.of("ALICE|DEFAULT"), rows("SELECT USERNAME, PROFILE FROM SYS.DBA_USERS WHERE USERNAME = 'ALICE'"));
        assertEquals(List.of("BOB|LOCKED", "CAROL|OPEN", "DAVE|OPEN"), rows("SELECT USERNAME, ACCOUNT_STATUS"
                + " FROM SYS.DBA_USERS WHERE USERNAME IN ('BOB', 'CAROL', 'DAVE', 'FRANK') ORDER BY 1"));
        // FRANK went with his table and the grant on it; CONTRACTOR with its grant to CAROL
        assertEquals(List.of(), rows("SELECT OWNER FROM SYS.DBA_OBJECTS WHERE OWNER = 'FRANK' UNION ALL"
                + " SELECT GRANTEE FROM SYS.DBA_TAB_PRIVS WHERE OWNER = 'FRANK' UNION ALL"
                + " SELECT ROLE FROM SYS.DBA_ROLES WHERE ROLE = 'CONTRACTOR' UNION ALL"
                + " SELECT GRANTEE FROM SYS.DBA_ROLE_PRIVS WHERE GRANTED_ROLE = 'CONTRACTOR'"));
        // ORDER BY 2, 1 sorts by role or privilege first. The union reads role grants and system
        // privileges together, so both kinds given to ANALYST and REPORTING are checked in one
        // list.
        assertEquals(List.of("ANALYST|CONNECT", "REPORTING|CONNECT", "ANALYST|CREATE VIEW", "ANALYST|SELECT ANY TABLE",
                "REPORTING|SELECT ANY TABLE"), rows("SELECT GRANTEE, GRANTED_ROLE FROM SYS.DBA_ROLE_PRIVS"
                + " WHERE GRANTEE IN ('ANALYST', 'REPORTING') UNION ALL SELECT GRANTEE, PRIVILEGE FROM SYS.DBA_SYS_PRIVS"
                + " WHERE GRANTEE IN ('ANALYST', 'REPORTING') ORDER BY 2, 1"));

        // the new and the changed passwords sign in
        assertTrue(Runner.run(app(), "authenticate", "eve", "eve-Pass1").get(0).contains("\"USERNAME\":\"eve\""));
        // USERNAME echoes the name as it was typed, so the lower-case eve comes back in lower
        // case.
        assertTrue(Runner.run(app(), "authenticate", "DAVE", "dave-New2").get(0).contains("\"USERNAME\":\"DAVE\""));
    }

    @Test
    void authenticationFollowsTheAccountStatus() throws Exception {
        // The lower-case name signs in, while the password is matched exactly: Alice1 fails where
        // alice1 succeeds.
        assertTrue(Runner.run(app(), "authenticate", "alice", "alice1").get(0).contains("\"identity\":\"alice\""));
        ConnectorException e = assertThrows(AuthenticationFailedException.class,
                () -> Runner.run(app(), "authenticate", "ALICE", "Alice1"));
        assertTrue(e.getMessage().contains("ORA-01017"), e.getMessage());
        // CAROL's refusal comes with a different code than a wrong password, so the refusal
        // follows the account's state and not the password.
        e = assertThrows(AuthenticationFailedException.class, () -> Runner.run(app(), "authenticate", "CAROL", "carol1"));
        assertTrue(e.getMessage().contains("ORA-28000"), e.getMessage());
        // an expired password is told apart, with the account
        ExpiredPasswordException expired = assertThrows(ExpiredPasswordException.class,
                () -> Runner.run(app(), "authenticate", "DAVE", "dave1"));
        // Expiry raises its own exception type, and the message names the account so the caller
        // knows whose password expired.
        assertTrue(expired.getMessage().contains("DAVE"), expired.getMessage());
        // A name enclosed in double quotes is refused with its own message instead of being passed
        // on to sign in.
        e = assertThrows(AuthenticationFailedException.class, () -> Runner.run(app(), "authenticate", "\"ALICE\"", "alice1"));
        assertTrue(e.getMessage().contains("must not be enclosed"), e.getMessage());
    }

    @Test
    void requestsTheDatabaseRefusesFailAloneAndChangeNothing() throws Exception {
        // deleteUserOnCascade is off so that dropping FRANK fails. Each request in this plan fails
        // for its own reason, and every one of them still gets a result.
        List<String> out = Runner.run(app("deleteUserOnCascade", false), "provision", plan(
                "{\"op\": \"Create\", \"nativeIdentity\": \"ALICE\", \"attributes\": [{\"name\": \"password\", \"value\": \"x1\"}]},"
                + "{\"op\": \"Modify\", \"nativeIdentity\": \"NOBODY\", \"attributes\": [{\"name\": \"ROLES\", \"op\": \"Add\", \"value\": \"ANALYST\"}]},"
                + "{\"op\": \"Unlock\", \"nativeIdentity\": \"CAROL\"},"
                + "{\"op\": \"Create\", \"nativeIdentity\": \"IVY\", \"attributes\": [{\"name\": \"password\", \"value\": \"x1\"},"
                + " {\"name\": \"DEFAULT_TABLESPACE\", \"value\": \"NOSPACE\"}]},"
                + "{\"op\": \"Modify\", \"nativeIdentity\": \"ALICE\", \"permissions\": [{\"target\": \"HR.EMPLOYEES\", \"op\": \"Remove\", \"rights\": \"DELETE\"}]},"
                + "{\"op\": \"Delete\", \"nativeIdentity\": \"FRANK\"},"
                + "{\"op\": \"Modify\", \"nativeIdentity\": \"HR\", \"attributes\": [{\"name\": \"ROLES\", \"op\": \"Add\", \"value\": [\"NOROLE\", \"ANALYST\"]}]}"));
        // Creating an existing user fails with the database's code. Modifying a user who does not
        // exist fails with the connector's own message key.
        assertTrue(result(out, "ALICE").contains("ORA-01920"), result(out, "ALICE"));
        assertTrue(result(out, "NOBODY").contains("con_create_oracle_native_identity_not_exist_error"), result(out, "NOBODY"));
        // CAROL cannot be unlocked, and IVY's unknown tablespace is reported under a message key
        // rather than a raw database error.
        assertTrue(result(out, "CAROL").contains("can not be unlocked"), result(out, "CAROL"));
        assertTrue(result(out, "IVY").contains("con_create_oracle_wrong_table_space_provided_error"), result(out, "IVY"));
        // ALICE has two requests in this plan, so the permission failure is looked for among every
        // line that starts with ALICE.
        assertTrue(out.stream().anyMatch(l -> l.startsWith("ALICE: ") && l.contains("con_create_oracle_invalid_permission_message")),
                out.toString());
        // FRANK owns a table: without deleteUserOnCascade Oracle refuses to drop him
        assertTrue(result(out, "FRANK").contains("ORA-01922"), result(out, "FRANK"));
        // one role missing: none of the roles is granted
        assertTrue(result(out, "HR").contains("\"status\":\"failed\"") && result(out, "HR").contains("Role NOROLE does not exist"),
                result(out, "HR"));

        // Nothing the failed requests touched has changed: ALICE and FRANK still exist, and
        // neither IVY nor NOBODY was created.
        assertEquals(List.of("ALICE", "FRANK"), rows("SELECT USERNAME FROM SYS.DBA_USERS WHERE USERNAME IN"
                + " ('ALICE', 'FRANK', 'IVY', 'NOBODY') ORDER BY 1"));
        // CAROL stays locked. HR keeps only RESOURCE because ANALYST is not granted alongside the
        // missing role. ALICE still has all three EMPLOYEES grants after the failed revoke of
        // DELETE.
        assertEquals(List.of("CAROL|LOCKED"), rows("SELECT USERNAME, ACCOUNT_STATUS FROM SYS.DBA_USERS WHERE USERNAME = 'CAROL'"));
        assertEquals(List.of("RESOURCE"), rows("SELECT GRANTED_ROLE FROM SYS.DBA_ROLE_PRIVS WHERE GRANTEE = 'HR'"));
        assertEquals(3, rows("SELECT 1 FROM SYS.DBA_TAB_PRIVS WHERE GRANTEE = 'ALICE' AND TABLE_NAME = 'EMPLOYEES'").size());
    }

    @Test
    void aRequestIsNotHeldToWhatAnEarlierOneLeft() throws Exception {
        // Four unrelated requests in one plan: the first fails and the second disables a user. The
        // checks below make sure neither the failure nor the disable spills into ALICE's or
        // REPORTING's requests.
        List<String> out = Runner.run(app(), "provision", plan(
                "{\"op\": \"Modify\", \"nativeIdentity\": \"HR\", \"attributes\": [{\"name\": \"ROLES\", \"op\": \"Add\", \"value\": \"NOROLE\"}]},"
                + "{\"op\": \"Disable\", \"nativeIdentity\": \"BOB\"},"
                + "{\"op\": \"Modify\", \"nativeIdentity\": \"ALICE\", \"attributes\": [{\"name\": \"ROLES\", \"op\": \"Add\", \"value\": \"ANALYST\"}],"
                + " \"permissions\": [{\"target\": \"HR.EMPLOYEES\", \"op\": \"Remove\", \"rights\": \"UPDATE\"}]},"
                + "{\"objectType\": \"group\", \"op\": \"Create\", \"nativeIdentity\": \"REPORTING\"}"));
        assertTrue(result(out, "HR").contains("Role NOROLE does not exist"), result(out, "HR"));
        // the role is granted beside the permission's revoke, and ALICE is neither failed with HR's
        // error nor locked as BOB was
        assertTrue(result(out, "ALICE").contains("\"status\":\"committed\",\"errors\":null"), result(out, "ALICE"));
        // The join checks in one row that ALICE is still OPEN and now holds ANALYST.
        assertEquals(List.of("ALICE|OPEN|ANALYST"), rows("SELECT USERNAME, ACCOUNT_STATUS, GRANTED_ROLE FROM SYS.DBA_USERS"
                + " JOIN SYS.DBA_ROLE_PRIVS ON GRANTEE = USERNAME WHERE USERNAME = 'ALICE' AND GRANTED_ROLE = 'ANALYST'"));
        // a role is created from its name alone
        assertTrue(result(out, "REPORTING").contains("\"status\":\"committed\""), result(out, "REPORTING"));
        // The role exists in DBA_ROLES even though its request had no attributes.
        assertEquals(List.of("REPORTING"), rows("SELECT ROLE FROM SYS.DBA_ROLES WHERE ROLE = 'REPORTING'"));
    }

    @Test
    void readsTheVersionAndTimeZoneForTheLog() throws Exception {
        // The util methods are called directly on a raw connection made with system credentials,
        // and the exact log text is compared.
        try (Connection c = DriverManager.getConnection(db.getUrl(), "system", "manager")) {
            assertEquals("Application [Oracle DB] of type [Oracle] connected to Oracle database version: "
                    + "Oracle Database 19c Enterprise Edition Release 19.0.0.0.0 - Production",
                    JDBCUtil.getOracleDBVersionDetails(c, "Oracle DB", "Oracle"));
            assertTrue(JDBCUtil.getOracleDBTimeZoneDetails(c, "Oracle DB", "Oracle").contains("database time zone +00:00"));
        }
        // a user who may not read the views gets no details, and the test of the connection goes on
        try (Connection c = DriverManager.getConnection(db.getH2Url(), OracleDatabase.H2_USER, OracleDatabase.H2_PASSWORD);
                Statement s = c.createStatement()) {
            // Dropping the view's table through H2 makes the version query fail for the next
            // connection.
            s.execute("DROP TABLE SYS.\"V$VERSION\"");
        }
        try (Connection c = DriverManager.getConnection(db.getUrl(), "system", "manager")) {
            // The version lookup then returns null instead of throwing, and the test job below
            // still reports ok.
            assertNull(JDBCUtil.getOracleDBVersionDetails(c, "Oracle DB", "Oracle"));
        }
        assertEquals(List.of("test: ok"), Runner.run(app(), "test"));
    }
}
