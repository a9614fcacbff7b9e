/*
 * Runs PeopleSoftDirectConnector's jobs through the host's Runner on a freshly seeded database
 * that also answers sign-ons to the application server. The definition is pointed at this
 * database's url and port. Tests cover the connection test with its optional session check and the
 * domain connection password, aggregation of user profiles and roles with a filter, single gets,
 * and provisioning. Provisioning results are checked by reading the profile and role-member tables
 * directly.
 */
package branobex.connector;

import static host.Jobs.definition;
import static host.Jobs.identityLine;
import static host.Jobs.set;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import host.Jobs;
import host.Runner;
import targets.peoplesoft.PeopleSoftDatabase;

/**
 * PeopleSoftDirectConnector's jobs, run as the host runs them from stubs/apps/peoplesoft-direct.json,
 * on the stand-in database (seeded anew for each test), which also plays the application server.
 */
class PeopleSoftDirectConnectorTest {

    /**
     * Replaced before every test and stopped after it, so each test sees the untouched seed.
     */
    private PeopleSoftDatabase db;

    @BeforeEach
    void startDatabase() throws Exception {
        db = PeopleSoftDatabase.start(0, PeopleSoftDatabase.DEFAULT_SEED_DIR);
    }

    @AfterEach
    void stopDatabase() {
        db.stop();
    }

    /**
     * Overrides come as alternating names and values, and a null value blanks a setting. The port
     * is written into the definition as text.
     */
    private Map<String, Object> app(String... settings) throws Exception {
        return set(definition("stubs/apps/peoplesoft-direct.json", "url", db.getUrl(), "port", String.valueOf(db.getPort())),
                settings);
    }

    /**
     * Uses the same URL as the connector but the database's own user, so assertions read the
     * tables directly, with columns joined by '|'.
     */
    private List<String> rows(String sql) throws Exception {
        return Jobs.rows(db.getUrl(), PeopleSoftDatabase.USER, PeopleSoftDatabase.PASSWORD, sql);
    }

    @Test
    void testsTheDatabaseAndSignsOnToTheApplicationServer() throws Exception {
        // With every setting present, the test job checks both the database and the sign-on.
        assertEquals(List.of("test: ok"), Runner.run(app(), "test"));
    }

    @Test
    void aWrongPeopleSoftPasswordFailsWithTheSessionsMessage() throws Exception {
        ConnectorException e = assertThrows(ConnectorException.class,
                () -> Runner.run(app("pspassword", "wrong"), "test"));
        // The application server's sign-on error text reaches the exception message unchanged.
        assertTrue(e.getMessage().contains("ERROR (1,1) : Invalid user ID or password for signon: PSADMIN"), e.getMessage());
    }

    @Test
    void theSessionIsTestedOnlyWhenAPeopleSoftSettingIsGiven() throws Exception {
        // no PeopleSoft setting: the database alone is tested
        assertEquals(List.of("test: ok"), Runner.run(app("host", null, "port", null, "psuser", null, "pspassword", null), "test"));
        // one given: the blank ones are rejected
        ConnectorException e = assertThrows(ConnectorException.class,
                () -> Runner.run(app("host", null, "port", null, "pspassword", null), "test"));
        // Here psuser is still set, so the PeopleSoft check runs and reports the blank host and
        // port.
        assertTrue(e.getMessage().contains("error_message_blank_hostport_for_peoplesoft_test_configuration"), e.getMessage());
        // Only pspassword is blanked: host and port are present, so the error concerns user and
        // password instead.
        e = assertThrows(ConnectorException.class, () -> Runner.run(app("pspassword", null), "test"));
        assertTrue(e.getMessage().contains("error_message_blank_userpass_for_peoplesoft_test_configuration"), e.getMessage());
    }

    @Test
    void theDomainConnectionPasswordIsCheckedAndSent() throws Exception {
        ConnectorException e = assertThrows(ConnectorException.class,
                () -> Runner.run(app("domainPassMode", "true", "domainConnPassword", "short"), "test"));
        // "short" has too few characters and is refused with the length message.
        assertTrue(e.getMessage().contains("should between 8 and 30 characters"), e.getMessage());
        e = assertThrows(ConnectorException.class,
                () -> Runner.run(app("domainPassMode", "true", "domainConnPassword", "notthedomain"), "test"));
        // A password of valid length that the domain does not accept fails with the server's
        // message, and the right one passes.
        assertTrue(e.getMessage().contains("Invalid domain connection password"), e.getMessage());
        assertEquals(List.of("test: ok"),
                Runner.run(app("domainPassMode", "true", "domainConnPassword", "psdomain1"), "test"));
    }

    @Test
    void aWrongDatabasePasswordFailsTheTest() throws Exception {
        ConnectorException e = assertThrows(ConnectorException.class, () -> Runner.run(app("password", "wrong"), "test"));
        // A wrong database password fails the JDBC connection and produces the connection-failure
        // key, not the sign-on message.
        assertTrue(e.getMessage().contains("con_jdbc_connection_failure_error"), e.getMessage());
    }

    @Test
    void aggregatesUserProfilesWithTheirRolesAndTheRoles() throws Exception {
        List<String> accounts = Runner.run(app(), "iterate", "account");
        // Five profiles each become one line. MJONES's two roles come as a list, and KLEE's
        // ACCTLOCK arrives as the string "1".
        assertEquals(5, accounts.size());
        assertTrue(identityLine(accounts, "MJONES").contains("\"ROLES\":[\"Employee\",\"Manager\"]"),
                identityLine(accounts, "MJONES"));
        assertTrue(identityLine(accounts, "KLEE").contains("\"ACCTLOCK\":\"1\""));

        // The four roles are aggregated as groups, and the role's description becomes its
        // displayName.
        List<String> groups = Runner.run(app(), "iterate", "group");
        assertEquals(4, groups.size());
        assertTrue(identityLine(groups, "Security Administrator").contains("\"displayName\":\"Maintains user security\""));
    }

    @Test
    void aggregationAppliesTheFilter() throws Exception {
        // The filter is applied to the aggregated attributes; in the seed only KLEE has ACCTLOCK
        // 1.
        List<String> out = Runner.run(app(), "iterate", "account", "ACCTLOCK == 1");
        assertEquals(1, out.size());
        assertTrue(out.get(0).contains("\"identity\":\"KLEE\""));
    }

    @Test
    void getsOneUserProfileAndOneRole() throws Exception {
        // A get returns the profile with its roles and EMPLID. A role is fetched by its name, and
        // an unknown user raises ConnectorException.
        String account = Runner.run(app(), "get", "account", "JSMITH").get(0);
        assertTrue(account.contains("\"ROLES\":[\"Employee\",\"PeopleSoft User\"]"), account);
        assertTrue(account.contains("\"EMPLID\":\"E1001\""), account);
        assertTrue(Runner.run(app(), "get", "group", "Manager").get(0).contains("\"DESCR\":\"Manager self service\""));
        assertThrows(ConnectorException.class, () -> Runner.run(app(), "get", "account", "NOBODY"));
    }

    @Test
    void provisionsUserProfilesAndRoleMembersInTheTables() throws Exception {
        // Every request in the shipped plan must commit. The tables are then read to see what each
        // request wrote.
        List<String> out = Runner.run(app(), "provision", "stubs/plans/peoplesoft-direct.json");
        for (String l : out)
            assertTrue(l.contains("\"status\":\"committed\"") && l.contains("\"errors\":null"), l);

        // AWHITE is created unlocked with its description, e-mail and password, and gets two role
        // rows.
        assertEquals(List.of("AWHITE|Ann White|ann.white@example.com|white123|0"),
                rows("SELECT OPRID, OPRDEFNDESC, EMAILID, OPERPSWD, ACCTLOCK FROM PSOPRDEFN WHERE OPRID = 'AWHITE'"));
        assertEquals(List.of("AWHITE|Employee", "AWHITE|PeopleSoft User", "JSMITH|Manager", "JSMITH|PeopleSoft User"),
                rows("SELECT ROLEUSER, ROLENAME FROM PSROLEUSER WHERE ROLEUSER IN ('AWHITE', 'JSMITH') ORDER BY 1, 2"));
        // JSMITH's e-mail changes, KLEE is unlocked (ACCTLOCK 0) and MJONES is locked. TEMPCONS is
        // removed from both the profile and the role-member tables.
        assertEquals(List.of("JSMITH|j.smith@example.com|0", "KLEE|kim.lee@example.com|0", "MJONES|mary.jones@example.com|1"),
                rows("SELECT OPRID, EMAILID, ACCTLOCK FROM PSOPRDEFN WHERE OPRID IN ('JSMITH', 'KLEE', 'MJONES') ORDER BY 1"));
        assertEquals(List.of(), rows("SELECT OPRID FROM PSOPRDEFN WHERE OPRID = 'TEMPCONS'"));
        assertEquals(List.of(), rows("SELECT ROLEUSER FROM PSROLEUSER WHERE ROLEUSER = 'TEMPCONS'"));
        // the enabled profile signs on with its new password
        assertEquals(List.of("test: ok"), Runner.run(app("psuser", "KLEE", "pspassword", "kimlee-new1"), "test"));
    }
}
