/*
 * Runs the DB2 connector's jobs through Runner against a DB2Database that is started on a free
 * port and seeded from DB2Database.DEFAULT_SEED_DIR before each test, then stopped after it, so
 * every test starts from the same catalog. app builds the definition with the database URL plus
 * any overriding settings, and plan writes requests to a file in the temporary directory. rows
 * queries the catalog directly with the database's own user, so checks on provisioning do not
 * depend on the connector reading its own changes. Result lines are found by identity through
 * Jobs.result.
 */
package branobex.connector;

import static host.Jobs.definition;
import static host.Jobs.identities;
import static host.Jobs.identityLine;
import static host.Jobs.result;
import static host.Jobs.set;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Path;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import host.Jobs;
import host.Runner;
import targets.db2.DB2Database;

/**
 * DB2WindowsServerConnector's jobs, run as the host runs them from stubs/apps/db2.json, on the stand-in
 * DB2 catalog (seeded anew for each test).
 */
class DB2WindowsServerConnectorTest {

    private DB2Database db;

    @TempDir
    Path dir;

    @BeforeEach
    void startDatabase() throws Exception {
        db = DB2Database.start(0, DB2Database.DEFAULT_SEED_DIR);
    }

    @AfterEach
    void stopDatabase() {
        db.stop();
    }

    private Map<String, Object> app(String... settings) throws Exception {
        // Settings are passed as name/value pairs. A null value leaves the attribute without a
        // value, as the missing-password test shows.
        return set(definition("stubs/apps/db2.json", "url", db.getUrl()), settings);
    }

    private String plan(String requests) throws Exception {
        return Jobs.requestsFile(dir, requests);
    }

    private List<String> rows(String sql) throws Exception {
        // Each row comes back as its columns joined by "|", for example "EVE|Y|Y|N" for GRANTEE,
        // CONNECTAUTH, CREATETABAUTH, LOADAUTH.
        return Jobs.rows(db.getUrl(), DB2Database.USER, DB2Database.PASSWORD, sql);
    }

    @Test
    void testsTheConnection() throws Exception {
        assertEquals(List.of("test: ok"), Runner.run(app(), "test"));
    }

    @Test
    void aWrongOrMissingPasswordFailsTheTest() throws Exception {
        ConnectorException e = assertThrows(ConnectorException.class, () -> Runner.run(app("password", "wrong"), "test"));
        assertTrue(e.getMessage().contains("Wrong user name or password"), e.getMessage());
        // With no password at all, the test job fails with a message that names the required
        // attribute, not with the login error above.
        e = assertThrows(ConnectorException.class, () -> Runner.run(app("password", null), "test"));
        assertTrue(e.getMessage().contains("Attribute [password] is required"), e.getMessage());
    }

    @Test
    void aggregatesUsersWithRolesAndPermissionsAndTheRoles() throws Exception {
        List<String> accounts = Runner.run(app(), "iterate", "account");
        // the Windows group DB2USERS and the role AUDITOR hold grants too, but are no accounts
        assertEquals(Set.of("ALICE", "BOB", "CAROL", "DAVE", "DB2ADMIN"), identities(accounts));
        String alice = identityLine(accounts, "ALICE");
        // Roles and database authorities such as CREATETABAUTH appear as attributes on the account
        // line.
        assertTrue(alice.contains("\"roles\":[\"DEVELOPER\"]") && alice.contains("\"CREATETABAUTH\":\"Y\""), alice);
        // Table privileges appear as entries with _rights and _target. DAVE's entry reads GRANT
        // where ALICE's reads YES, so the two values must stay distinct.
        assertTrue(alice.contains("{\"_rights\":\"SELECT : YES \",\"_target\":\"TABLE HR.EMPLOYEE\""), alice);
        assertTrue(identityLine(accounts, "DAVE").contains("\"_rights\":\"SELECT : GRANT \""), identityLine(accounts, "DAVE"));

        List<String> groups = Runner.run(app(), "iterate", "group");
        assertEquals(Set.of("ANALYST", "AUDITOR", "CONTRACTOR", "DEVELOPER"), identities(groups));
        // The role listed under AUDITOR's HierarchicalRoles is ANALYST.
        assertTrue(identityLine(groups, "AUDITOR").contains("\"HierarchicalRoles\":[\"ANALYST\"]"),
                identityLine(groups, "AUDITOR"));
    }

    @Test
    void getsOneAccount() throws Exception {
        // The identity is given with spaces around it and still finds CAROL, whose roles come back
        // in name order.
        String carol = Runner.run(app(), "get", "account", " CAROL ").get(0);
        assertTrue(carol.contains("\"roles\":[\"AUDITOR\",\"CONTRACTOR\"]"), carol);
        assertThrows(ObjectNotFoundException.class, () -> Runner.run(app(), "get", "account", "NOBODY"));
    }

    @Test
    void provisionsGrantsAndRevokesInTheCatalog() throws Exception {
        List<String> out = Runner.run(app(), "provision", "stubs/plans/db2.json");
        // Eight output lines, each reporting committed with no errors.
        assertEquals(8, out.size());
        for (String l : out)
            assertTrue(l.contains("\"status\":\"committed\"") && l.contains("\"errors\":null"), l);

        // ORDER BY GRANTEE DESC puts EVE before ALICE, so the expected list is in that order.
        assertEquals(List.of("EVE|Y|Y|N", "ALICE|Y|N|Y"), rows("SELECT GRANTEE, CONNECTAUTH, CREATETABAUTH, LOADAUTH"
                + " FROM SYSCAT.DBAUTH WHERE GRANTEE IN ('EVE', 'ALICE') ORDER BY GRANTEE DESC"));
        assertEquals(List.of("ALICE|ANALYST|N", "EVE|ANALYST|N", "EVE|DEVELOPER|N"), rows("SELECT GRANTEE, ROLENAME, ADMIN"
                + " FROM SYSCAT.ROLEAUTH WHERE GRANTEE IN ('EVE', 'ALICE') ORDER BY 1, 2"));
        // DAVE's grants are all revoked, the role CONTRACTOR is dropped with its grant to CAROL
        assertEquals(List.of(), rows("SELECT GRANTEE FROM SYSCAT.DBAUTH WHERE GRANTEE = 'DAVE' UNION ALL"
                + " SELECT GRANTEE FROM SYSCAT.TABAUTH WHERE GRANTEE = 'DAVE' UNION ALL"
                + " SELECT GRANTEE FROM SYSCAT.SCHEMAAUTH WHERE GRANTEE = 'DAVE' UNION ALL"
                + " SELECT GRANTEE FROM SYSCAT.ROUTINEAUTH WHERE GRANTEE = 'DAVE'"));
        // Dropping CONTRACTOR also removes its grant to CAROL, which leaves her with AUDITOR only.
        assertEquals(List.of("AUDITOR"), rows("SELECT ROLENAME FROM SYSCAT.ROLEAUTH WHERE GRANTEE = 'CAROL'"));
        assertEquals(List.of(), rows("SELECT ROLENAME FROM SYSCAT.ROLES WHERE ROLENAME = 'CONTRACTOR'"));
    }

    @Test
    void aCreatedLowerCaseNameIsReadBackAndThePlanGoesOn() throws Exception {
        List<String> out = Runner.run(app(), "provision", "stubs/plans/db2-names.json");
        // The account created as lowdev is read back as LOWDEV, and the BOB request after it still
        // runs.
        assertTrue(result(out, "lowdev").contains("\"GRANTEE\":\"LOWDEV\""), result(out, "lowdev"));
        assertTrue(result(out, "BOB").contains("\"roles\":[\"ANALYST\",\"DEVELOPER\"]"), result(out, "BOB"));
    }

    @Test
    void aLowerCaseIdentityNamesTheUpperCaseAccount() throws Exception {
        // The plan names bob in lower case. The result is keyed by that spelling, but the change
        // lands on BOB.
        List<String> out = Runner.run(app(), "provision", plan("{\"op\": \"Modify\", \"nativeIdentity\": \"bob\", \"attributes\": "
                + "[{\"name\": \"LOADAUTH\", \"op\": \"Add\", \"value\": \"Y\"}]}"));
        assertTrue(result(out, "bob").contains("\"status\":\"committed\""), result(out, "bob"));
        assertEquals(List.of("BOB|Y"), rows("SELECT GRANTEE, LOADAUTH FROM SYSCAT.DBAUTH WHERE GRANTEE = 'BOB'"));
    }

    @Test
    void aDeletedUserLosesItsRoles() throws Exception {
        // Deleting the account also removes its role grants in ROLEAUTH.
        Runner.run(app(), "provision", plan("{\"op\": \"Delete\", \"nativeIdentity\": \"CAROL\"}"));
        assertEquals(Set.of("ALICE", "BOB", "DAVE", "DB2ADMIN"), identities(Runner.run(app(), "iterate", "account")));
        assertEquals(List.of(), rows("SELECT ROLENAME FROM SYSCAT.ROLEAUTH WHERE GRANTEE = 'CAROL'"));
    }

    @Test
    void setRolesReplacesTheUsersRolesWithAllListed() throws Exception {
        Runner.run(app(), "provision", plan("{\"op\": \"Modify\", \"nativeIdentity\": \"CAROL\", \"attributes\": "
                + "[{\"name\": \"roles\", \"op\": \"Set\", \"value\": [\"ANALYST\", \"DEVELOPER\"]}]}"));
        // Set replaces CAROL's roles, AUDITOR and CONTRACTOR before, with exactly the two listed.
        assertEquals(List.of("ANALYST", "DEVELOPER"), rows("SELECT ROLENAME FROM SYSCAT.ROLEAUTH WHERE GRANTEE = 'CAROL' ORDER BY 1"));
    }

    @Test
    void aRequestTheConnectorRefusesFailsAloneAndChangesNothing() throws Exception {
        // One plan holds four requests that are refused in whole or in part, and each gets its own
        // result line.
        List<String> out = Runner.run(app(), "provision", plan(
                "{\"op\": \"Modify\", \"nativeIdentity\": \"NOBODY\", \"attributes\": [{\"name\": \"roles\", \"op\": \"Add\", \"value\": \"ANALYST\"}]},"
                + "{\"op\": \"Create\", \"nativeIdentity\": \"ALICE\", \"attributes\": [{\"name\": \"LOADAUTH\", \"value\": \"Y\"}]},"
                + "{\"objectType\": \"group\", \"op\": \"Create\", \"nativeIdentity\": \"NEWROLE\", \"attributes\": [{\"name\": \"REMARKS\", \"value\": \"x\"}]},"
                + "{\"op\": \"Modify\", \"nativeIdentity\": \"BOB\", \"attributes\": [{\"name\": \"roles\", \"op\": \"Add\", \"value\": \"NOROLE\"},"
                + " {\"name\": \"roles\", \"op\": \"Add\", \"value\": \"DEVELOPER\"}]}"));
        assertTrue(result(out, "NOBODY").contains("con_db2_account_does_not_exist"), result(out, "NOBODY"));
        assertTrue(result(out, "ALICE").contains("\"status\":\"failed\"")
                && result(out, "ALICE").contains("already exist on server"), result(out, "ALICE"));
        assertTrue(result(out, "NEWROLE").contains("Role Create operation is not supported"), result(out, "NEWROLE"));
        // a role that does not exist is passed over, the next one is granted
        assertTrue(result(out, "BOB").contains("\"status\":\"committed\""), result(out, "BOB"));
        // Ordering by role name gives ANALYST then DEVELOPER, and no row exists for NOBODY.
        assertEquals(List.of("BOB|ANALYST", "BOB|DEVELOPER"),
                rows("SELECT GRANTEE, ROLENAME FROM SYSCAT.ROLEAUTH WHERE GRANTEE IN ('NOBODY', 'BOB') ORDER BY 2"));
        // ALICE's LOADAUTH is still N, so the refused create wrote nothing.
        assertEquals(List.of("ALICE|N"), rows("SELECT GRANTEE, LOADAUTH FROM SYSCAT.DBAUTH WHERE GRANTEE = 'ALICE'"));
    }

    @Test
    void deletesOnlyWhatTheDefinitionAllows() throws Exception {
        // DeleteDatabaseUserBYdefault is left without a value and DeleteRoleBYdefault is set to N,
        // and both deletes are refused with their own error keys.
        List<String> out = Runner.run(app("DeleteDatabaseUserBYdefault", null, "DeleteRoleBYdefault", "N"), "provision",
                plan("{\"op\": \"Delete\", \"nativeIdentity\": \"DAVE\"},"
                        + "{\"objectType\": \"group\", \"op\": \"Delete\", \"nativeIdentity\": \"CONTRACTOR\"}"));
        assertTrue(result(out, "DAVE").contains("con_db2_delete_database_user_error"), result(out, "DAVE"));
        assertTrue(result(out, "CONTRACTOR").contains("con_db2_delete_role_error"), result(out, "CONTRACTOR"));
        // DAVE keeps CONNECTAUTH and the CONTRACTOR role still exists, so the refusals changed
        // nothing in the catalog.
        assertEquals(List.of("DAVE|Y"), rows("SELECT GRANTEE, CONNECTAUTH FROM SYSCAT.DBAUTH WHERE GRANTEE = 'DAVE'"));
        assertEquals(List.of("CONTRACTOR"), rows("SELECT ROLENAME FROM SYSCAT.ROLES WHERE ROLENAME = 'CONTRACTOR'"));
    }
}
