/*
 * Drives the SAP HANA connector's test, iterate, get and provision jobs through host.Runner
 * against a HANADatabase that is started before each test and stopped after it, so each test sees
 * freshly seeded catalog data. app builds the definition from the running database's URL plus
 * per-test overrides. plan writes provision requests to a file in the temporary directory, and
 * rows reads the resulting catalog state straight through the H2 URL. names and line pick accounts
 * and roles out of the runner's JSON output by displayName, so the checks do not depend on output
 * order.
 */
package branobex.connector;

import static host.Jobs.definition;
import static host.Jobs.set;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.net.ServerSocket;
import java.nio.file.Path;
import java.sql.Connection;
import java.sql.DriverManager;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import host.Jobs;
import host.Runner;
import targets.hana.HANADatabase;

/**
 * SAPHANAConnector's jobs, run as the host runs them from stubs/apps/hana.json, on the stand-in HANA
 * catalog (seeded anew for each test).
 */
class SAPHANAConnectorTest {

    /**
     * Set anew in startDatabase; getUrl serves the connector, getH2Url the direct row checks.
     */
    private HANADatabase db;

    @TempDir
    Path dir;

    @BeforeEach
    void startDatabase() throws Exception {
        db = HANADatabase.start(0, HANADatabase.DEFAULT_SEED_DIR);
    }

    @AfterEach
    void stopDatabase() {
        // Stopping after each test keeps one test's provisioning out of the next test's data.
        db.stop();
    }

    private Map<String, Object> app(Object... settings) throws Exception {
        // settings are name-value pairs passed to Jobs.set, so app("password", "wrong") changes
        // only the password; url points at the running database unless settings override it, as
        // the port test does.
        return set(definition("stubs/apps/hana.json", "url", db.getUrl()), settings);
    }

    private String plan(String requests) throws Exception {
        // Returns the path of the written requests file, which the provision job then reads.
        return Jobs.requestsFile(dir, requests);
    }

    private List<String> rows(String sql) throws Exception {
        // Queries the catalog directly rather than through the connector, so the assertions see
        // stored state; the expected strings show each row joined with '|'.
        return Jobs.rows(db.getH2Url(), HANADatabase.H2_USER, HANADatabase.H2_PASSWORD, sql);
    }

    private static Set<String> names(List<String> lines) {
        Set<String> names = new TreeSet<>();
        for (String l : lines) {
            // Takes the first displayName in each line and skips lines without one; the TreeSet
            // drops repeats and sorts.
            Matcher m = Pattern.compile("\"displayName\":\"([^\"]+)\"").matcher(l);
            if (m.find())
                names.add(m.group(1));
        }
        return names;
    }

    private static String line(List<String> lines, String name) {
        // Gives an empty string when no line matches, so a missing account fails the contains
        // check that follows instead of throwing.
        return lines.stream().filter(l -> l.contains("\"displayName\":\"" + name + "\"")).findFirst().orElse("");
    }

    @Test
    void testsTheConnection() throws Exception {
        assertEquals(List.of("test: ok"), Runner.run(app(), "test"));
        // A wrong password surfaces as AuthenticationFailedException, and its message keeps HANA's
        // bracketed error code.
        ConnectorException e = assertThrows(AuthenticationFailedException.class,
                () -> Runner.run(app("password", "wrong"), "test"));
        assertTrue(e.getMessage().contains("[10]: authentication failed"), e.getMessage());
    }

    @Test
    void connectionFailuresAreToldApart() throws Exception {
        // A driver class that cannot be loaded is treated as bad configuration, kept apart from
        // connection failures.
        assertThrows(InvalidConfigurationException.class,
                () -> Runner.run(app("driverClass", "com.example.NoSuchDriver"), "test"));
        // a free port holding "10": the handler reads HANA's "[10]:" code, not any "10"
        int port = 10000;
        while (true) {
            // Binding succeeds only on a free port, and try-with-resources closes the socket at
            // once, so nothing is left listening there; a busy port throws and the next one is
            // tried.
            try (ServerSocket s = new ServerSocket(port)) {
                break;
            } catch (java.io.IOException busy) {
                port++;
            }
        }
        String url = "jdbc:sap://127.0.0.1:" + port + "/?databaseName=HXE";
        // With nothing listening, the failure must be ConnectionFailedException even though the
        // port number contains 10.
        ConnectorException e = assertThrows(ConnectionFailedException.class, () -> Runner.run(app("url", url), "test"));
        assertTrue(e.getMessage().contains("-813"), e.getMessage());
    }

    @Test
    void aggregatesTheAccountsInTheirValidityWithStatusRolesAndPrivileges() throws Exception {
        // three to a chunk: the iterator pages on USER_ID; FRANK's validity has ended
        List<String> accounts = Runner.run(app(), "iterate", "account");
        // FRANK is absent and SYSTEM is present; comparing as a set ignores the order across
        // chunks.
        assertEquals(Set.of("ALICE", "BOB", "CAROL", "DAVE", "ERIN", "SYSTEM"), names(accounts));
        String alice = line(accounts, "ALICE");
        // Role and privilege lists are JSON arrays gathered for each user, catalog roles as IDs
        // and privileges as names.
        assertTrue(alice.contains("\"CATALOG_ROLES\":[\"133\",\"134\"]") && alice.contains("\"REPOSITORY_ROLES\":[\"150401\"]")
                && alice.contains("\"SYSTEM_PRIVILEGES\":[\"CATALOG READ\"]")
                && alice.contains("\"APPLICATION_PRIVILEGES\":[\"sap.hana.xs.admin::JobAdministrator\"]")
                && alice.contains("\"EMAIL_ADDRESS\":\"alice@corp.example\"") && alice.contains("\"VALID_FROM\":\"2024-02-01\""),
                alice);
        // Lock and deactivation show as the IIQLocked and IIQDisabled flags, while IS_RESTRICTED
        // stays the string TRUE.
        assertTrue(line(accounts, "CAROL").contains("\"IIQLocked\":true"), line(accounts, "CAROL"));
        assertTrue(line(accounts, "DAVE").contains("\"IIQDisabled\":true"), line(accounts, "DAVE"));
        assertTrue(line(accounts, "ERIN").contains("\"IS_RESTRICTED\":\"TRUE\""), line(accounts, "ERIN"));
    }

    @Test
    void aggregatesCatalogAndRepositoryRoles() throws Exception {
        List<String> catalog = Runner.run(app(), "iterate", "catalog_role");
        assertEquals(Set.of("HR.AUDITING", "MODELING", "MONITORING", "PUBLIC", "REPORTING"), names(catalog));
        // GRANTED_ROLES on a role lists, by name, the roles granted to it.
        assertTrue(line(catalog, "REPORTING").contains("\"GRANTED_ROLES\":[\"MONITORING\"]"), line(catalog, "REPORTING"));
        List<String> repository = Runner.run(app(), "iterate", "repository_role");
        assertEquals(Set.of("sap.hana.admin.roles::Monitoring", "sap.hana.xs.ide.roles::Developer"), names(repository));
    }

    @Test
    void getsOneAccount() throws Exception {
        // get takes the numeric USER_ID as the native identity, not the user name.
        String bob = Runner.run(app(), "get", "account", "150102").get(0);
        assertTrue(bob.contains("\"USER_NAME\":\"BOB\"") && bob.contains("\"CATALOG_ROLES\":[\"133\",\"150301\"]"), bob);
        assertThrows(ObjectNotFoundException.class, () -> Runner.run(app(), "get", "account", "999999"));
    }

    @Test
    void provisionsUsersRolesAndPrivileges() throws Exception {
        List<String> out = Runner.run(app(), "provision", "stubs/plans/hana.json");
        // All eight output lines must show a committed status with null errors.
        assertEquals(8, out.size());
        for (String l : out)
            assertTrue(l.contains("\"status\":\"committed\"") && l.contains("\"errors\":null"), l);

        // The created user has SYSTEM as creator and no forced password change, unlike HENRY in a
        // later test.
        assertEquals(List.of("GRACE|150200|SYSTEM|FALSE"), rows("SELECT USER_NAME, USER_ID, CREATOR, PASSWORD_CHANGE_NEEDED"
                + " FROM SYS.USERS WHERE USER_NAME = 'GRACE'"));
        // Roles granted by the plan carry SYSTEM as grantor and the repository role _SYS_REPO,
        // while PUBLIC keeps SYS as grantor.
        assertEquals(List.of("ALICE|MODELING|SYSTEM", "ALICE|PUBLIC|SYS", "GRACE|PUBLIC|SYS", "GRACE|REPORTING|SYSTEM",
                "GRACE|sap.hana.xs.ide.roles::Developer|_SYS_REPO"), rows("SELECT GRANTEE, ROLE_NAME, GRANTOR"
                + " FROM SYS.GRANTED_ROLES WHERE GRANTEE IN ('ALICE', 'GRACE') ORDER BY 1, 2"));
        assertEquals(List.of("ALICE|APPLICATIONPRIVILEGE|sap.hana.xs.admin::JobAdministrator",
                "ALICE|APPLICATIONPRIVILEGE|sap.hana.xs.ide::Developer", "GRACE|SYSTEMPRIVILEGE|CATALOG READ"),
                rows("SELECT GRANTEE, OBJECT_TYPE, PRIVILEGE FROM SYS.GRANTED_PRIVILEGES"
                        + " WHERE GRANTEE IN ('ALICE', 'GRACE') AND OBJECT_TYPE <> 'SCHEMA' ORDER BY 1, 3"));
        // AND binds tighter than OR, so the filter reads (listed user AND not TIME ZONE) OR GRACE,
        // which is why only GRACE's time zone appears.
        assertEquals(List.of("ALICE|EMAIL ADDRESS|alice.smith@corp.example", "GRACE|EMAIL ADDRESS|grace@corp.example",
                "GRACE|TIME ZONE|Europe/Paris"), rows("SELECT USER_NAME, PARAMETER, VALUE FROM SYS.USER_PARAMETERS"
                + " WHERE USER_NAME IN ('ALICE', 'GRACE') AND PARAMETER <> 'TIME ZONE' OR USER_NAME = 'GRACE' ORDER BY 1, 2"));
        // ERIN is in the filter but has no row, so after the plan no user of that name is left.
        assertEquals(List.of("BOB|TRUE|0", "CAROL|FALSE|0", "DAVE|FALSE|0"), rows("SELECT USER_NAME, USER_DEACTIVATED,"
                + " INVALID_CONNECT_ATTEMPTS FROM SYS.USERS WHERE USER_NAME IN ('BOB', 'CAROL', 'DAVE', 'ERIN') ORDER BY 1"));
        // CAROL signs in with her new password
        try (Connection c = DriverManager.getConnection(db.getUrl(), "CAROL", "Carol-new-1")) {
            // Logging in through the connector's URL shows the plan's password change reached the
            // database.
            assertTrue(c.isValid(1));
        }
    }

    @Test
    void aCreateAfterAnotherRequestCreatesTheUser() throws Exception {
        List<String> out = Runner.run(app(), "provision", plan(
                "{\"op\": \"Modify\", \"nativeIdentity\": \"150102\", \"attributes\": [{\"name\": \"TIME_ZONE\", \"value\": \"UTC\"}]},"
                + "{\"op\": \"Create\", \"nativeIdentity\": \"HENRY\", \"attributes\": [{\"name\": \"USER_NAME\", \"value\": \"henry\"},"
                + " {\"name\": \"password\", \"value\": \"Henry-pw1\"}]}"));
        // Only the first line is checked; the Create placed after a Modify in the same plan still
        // creates the user, upper-cased from the given name.
        assertTrue(out.get(0).contains("\"errors\":null"), out.get(0));
        assertEquals(List.of("HENRY|TRUE"), rows("SELECT USER_NAME, PASSWORD_CHANGE_NEEDED FROM SYS.USERS WHERE USER_NAME = 'HENRY'"));
    }

    @Test
    void aCreateWithADottedNameSetsItsCatalogRoles() throws Exception {
        List<String> out = Runner.run(app(), "provision", plan(
                "{\"op\": \"Create\", \"nativeIdentity\": \"IVY.LEE\", \"attributes\": [{\"name\": \"USER_NAME\", \"value\": \"ivy.lee\"},"
                + " {\"name\": \"password\", \"value\": \"Ivy-pw1\"}, {\"name\": \"CATALOG_ROLES\", \"op\": \"Set\", \"value\": [\"135\"]}]}"));
        assertTrue(out.get(0).contains("\"errors\":null"), out.get(0));
        // The dotted name keeps its dot and is upper-cased, and the Set value grants MODELING.
        assertEquals(List.of("IVY.LEE|MODELING"), rows("SELECT GRANTEE, ROLE_NAME FROM SYS.GRANTED_ROLES"
                + " WHERE GRANTEE = 'IVY.LEE' AND ROLE_NAME <> 'PUBLIC'"));
    }

    @Test
    void setReplacesTheCatalogRolesAndARoleGrantedByAnotherStays() throws Exception {
        // BOB holds PUBLIC (granted by SYS) and REPORTING (by SYSTEM); CAROL's PUBLIC is SYS's
        Runner.run(app(), "provision", plan(
                "{\"op\": \"Modify\", \"nativeIdentity\": \"150102\", \"attributes\": [{\"name\": \"CATALOG_ROLES\", \"op\": \"Set\","
                + " \"value\": [\"133\", \"135\"]}]},"
                + "{\"op\": \"Modify\", \"nativeIdentity\": \"150103\", \"attributes\": [{\"name\": \"CATALOG_ROLES\", \"op\": \"Remove\","
                + " \"value\": \"133\"}, {\"name\": \"CATALOG_ROLES\", \"op\": \"Add\", \"value\": \"999\"}]}"));
        // BOB's Set leaves MODELING and PUBLIC, so REPORTING is gone; CAROL's Add of an ID with no
        // role adds nothing, and her PUBLIC stays.
        assertEquals(List.of("BOB|MODELING", "BOB|PUBLIC", "CAROL|AUDITING", "CAROL|PUBLIC"), rows("SELECT GRANTEE, ROLE_NAME"
                + " FROM SYS.GRANTED_ROLES WHERE GRANTEE IN ('BOB', 'CAROL') ORDER BY 1, 2"));
    }

    @Test
    void validityRulesForTerminatedAccountsAndDelete() throws Exception {
        // With terminated accounts managed and an effective date in the slashed form, FRANK, whose
        // validity has ended, comes back disabled instead of left out.
        List<String> accounts = Runner.run(app("manageTerminatedAccounts", true,
                "effectiveDateForTerminatedAccounts", "01/01/2025"), "iterate", "account");
        assertTrue(line(accounts, "FRANK").contains("\"IIQDisabled\":true"), line(accounts, "FRANK"));
        // The same date in dashed form is rejected as bad configuration, with the message key for
        // the date-format error.
        ConnectorException e = assertThrows(InvalidConfigurationException.class, () -> Runner.run(app(
                "manageTerminatedAccounts", true, "effectiveDateForTerminatedAccounts", "2025-01-01"), "iterate", "account"));
        assertTrue(e.getMessage().contains("con_saphana_invalid_date_format_error"), e.getMessage());

        // without endDateOnDelete set, a delete ends the user's validity instead of dropping the user
        Runner.run(app("endDateOnDelete", null), "provision", plan("{\"op\": \"Delete\", \"nativeIdentity\": \"150105\"}"));
        // VALID_UNTIL must lie between now and one minute from now, which shows the delete ended
        // ERIN's validity at once and kept her row.
        assertEquals(List.of("ERIN|TRUE"), rows("SELECT USER_NAME, VALID_UNTIL > CURRENT_TIMESTAMP"
                + " AND VALID_UNTIL < DATEADD(MINUTE, 1, CURRENT_TIMESTAMP) FROM SYS.USERS WHERE USER_NAME = 'ERIN'"));
    }

    @Test
    void provisioningRolesOrUnknownUsersFails() throws Exception {
        List<String> out = Runner.run(app(), "provision", plan(
                "{\"objectType\": \"catalog_role\", \"op\": \"Delete\", \"nativeIdentity\": \"150301\"},"
                + "{\"op\": \"Disable\", \"nativeIdentity\": \"999999\"}"));
        // The first output line carries both errors: the role delete refused and the unknown user
        // ID reported.
        assertTrue(out.get(0).contains("Group Provisioning operations are not supported")
                && out.get(0).contains("user ID 999999 is either inactive, end-dated or does not exist"), out.get(0));
        // The role's row still exists, so the refused delete changed nothing.
        assertEquals(List.of("150301"), rows("SELECT ROLE_ID FROM SYS.ROLES WHERE ROLE_ID = 150301"));
    }

    @Test
    void aFailedRequestStaysFailedBesideACommittedOne() throws Exception {
        List<String> out = Runner.run(app(), "provision", plan(
                "{\"op\": \"Disable\", \"nativeIdentity\": \"999999\"},"
                + "{\"op\": \"Modify\", \"nativeIdentity\": \"150102\", \"attributes\": [{\"name\": \"TIME_ZONE\", \"value\": \"UTC\"}]}"));
        // the requests' own results, each beside its native identity
        assertTrue(out.get(1).startsWith("999999: {\"status\":\"failed\""), out.get(1));
        // The failed Disable does not stop the Modify after it; the per-request results start at
        // index 1.
        assertTrue(out.get(2).startsWith("150102: {\"status\":\"committed\",\"errors\":null"), out.get(2));
    }
}
