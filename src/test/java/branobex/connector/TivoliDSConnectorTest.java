/*
 * Runs TivoliDSConnector's jobs through host.Runner against an in-memory LDAP directory seeded
 * from LdapServer's default data. A new directory is started before each test and stopped after
 * it. app() points the definition at that directory's port. Tests check the jobs' output lines,
 * and after provisioning they read entries straight from the directory's server to see what
 * changed.
 */
package branobex.connector;

import static host.Jobs.attributes;
import static host.Jobs.definition;
import static host.Jobs.identityLine;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import com.unboundid.ldap.sdk.Entry;

import host.Runner;
import targets.ldap.LdapServer;

/** TivoliDSConnector's jobs, run as the host runs them from stubs/apps/tivoliDS.json, on the seeded directory. */
class TivoliDSConnectorTest {

    /**
     * One directory per test, so entries added, changed or deleted by provisioning do not reach
     * other tests.
     */
    private LdapServer ldap;

    @BeforeEach
    void startDirectory() throws Exception {
        // Port 0 lets the system choose a free port; getPort reports the port actually bound.
        ldap = LdapServer.start(0, LdapServer.DEFAULT_DATA_DIR);
    }

    @AfterEach
    void stopDirectory() {
        ldap.stop();
    }

    private Map<String, Object> app() throws Exception {
        // Reads the definition anew on each call, with its port setting replaced by the
        // directory's port. A map changed in one place does not affect later calls.
        return definition("stubs/apps/tivoliDS.json", "port", String.valueOf(ldap.getPort()));
    }

    @Test
    void testsTheConnection() throws Exception {
        assertEquals(List.of("test: ok"), Runner.run(app(), "test"));
    }

    @Test
    void aggregatesAccountsWithTheirGroupsAndGroupsWithTheirMembers() throws Exception {
        List<String> accounts = Runner.run(app(), "iterate", "account");
        // The seeded directory holds three accounts under the people branch.
        assertEquals(3, accounts.size());
        // Group memberships come back as full DNs, in the order shown.
        assertTrue(identityLine(accounts, "uid=jsmith,ou=people,o=tivoli")
                .contains("\"groups\":[\"cn=admins,ou=groups,o=tivoli\",\"cn=operators,ou=groups,o=tivoli\"]"));
        List<String> groups = Runner.run(app(), "iterate", "group");
        assertEquals(2, groups.size());
        assertTrue(identityLine(groups, "cn=operators,ou=groups,o=tivoli")
                .contains("\"member\":[\"uid=jsmith,ou=people,o=tivoli\",\"uid=pchan,ou=people,o=tivoli\"]"));
    }

    @Test
    void aggregationAppliesTheFilter() throws Exception {
        // The fourth argument is a filter expression; only the account with that title passes it.
        List<String> out = Runner.run(app(), "iterate", "account", "title == \"Administrator\"");
        assertEquals(1, out.size());
        assertTrue(out.get(0).contains("\"identity\":\"uid=mjones,ou=people,o=tivoli\""));
    }

    @Test
    void getsOneAccount() throws Exception {
        String obj = Runner.run(app(), "get", "account", "uid=pchan,ou=people,o=tivoli").get(0);
        assertTrue(obj.contains("\"displayName\":\"Peter Chan\""), obj);
        assertTrue(obj.contains("\"groups\":[\"cn=operators,ou=groups,o=tivoli\"]"), obj);
    }

    @Test
    void provisionsThePlanIntoTheDirectory() throws Exception {
        List<String> out = Runner.run(app(), "provision", "stubs/plans/tivoliDS.json");
        // Only the committed lines are counted, four of them; the whole output is the failure
        // message.
        assertEquals(4, out.stream().filter(l -> l.contains("\"status\":\"committed\"")).count(), out.toString());

        // The entry created by the plan carries the organizationalPerson object class.
        assertTrue(ldap.getServer().getEntry("uid=lwong,ou=people,o=tivoli").hasObjectClass("organizationalPerson"));
        Entry operators = ldap.getServer().getEntry("cn=operators,ou=groups,o=tivoli");
        assertTrue(operators.hasAttributeValue("member", "uid=lwong,ou=people,o=tivoli"));
        Entry admins = ldap.getServer().getEntry("cn=admins,ou=groups,o=tivoli");
        // Group changes are written as member values on the group entries: one account is added to
        // operators, one is removed from admins and another is added to it.
        assertFalse(admins.hasAttributeValue("member", "uid=jsmith,ou=people,o=tivoli"));
        assertTrue(admins.hasAttributeValue("member", "uid=pchan,ou=people,o=tivoli"));
        assertEquals("Senior Operator", ldap.getServer().getEntry("uid=jsmith,ou=people,o=tivoli").getAttributeValue("title"));
        // The plan's delete removed this entry outright.
        assertNull(ldap.getServer().getEntry("uid=mjones,ou=people,o=tivoli"));
        // The password set by the plan is accepted afterwards, with the short uid as the login
        // name.
        assertTrue(Runner.run(app(), "authenticate", "pchan", "pc-new-pw").get(0).contains("Peter Chan"));
    }

    @Test
    void authenticatesWithTheRightPasswordOnly() throws Exception {
        assertTrue(Runner.run(app(), "authenticate", "jsmith", "js-pw").get(0).contains("\"displayName\":\"John Smith\""));
        // A known user with a wrong password fails authentication rather than being reported as
        // not found.
        assertThrows(AuthenticationFailedException.class, () -> Runner.run(app(), "authenticate", "jsmith", "wrong"));
    }

    /** Without authSearchAttributes a login name is looked up in the display attribute, cn, uid and mail; with them, there only. */
    @Test
    void looksTheLoginNameUpInTheAuthSearchAttributes() throws Exception {
        // With no authSearchAttributes, a mail address is enough to find the account.
        assertTrue(Runner.run(app(), "authenticate", "mary.jones@tivoli.example", "mj-pw").get(0).contains("Mary Jones"));

        Map<String, Object> app = app();
        // attributes returns this copy's own settings map, so the restriction applies only to this
        // map.
        attributes(app).put("authSearchAttributes", List.of("uid"));
        assertTrue(Runner.run(app, "authenticate", "mjones", "mj-pw").get(0).contains("Mary Jones"));
        // With the lookup limited to uid, the mail address matches nothing, and the result is not
        // found rather than failed authentication.
        assertThrows(ObjectNotFoundException.class, () -> Runner.run(app, "authenticate", "mary.jones@tivoli.example", "mj-pw"));
    }
}
