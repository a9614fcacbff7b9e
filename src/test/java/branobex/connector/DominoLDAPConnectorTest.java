/*
 * Runs DominoLDAPConnector's test, iterate, get, provision and authenticate jobs through
 * host.Runner against a local LDAP server. The server is started from the seeded data before each
 * test and stopped after it, so every test, including the one that provisions, begins with the
 * same directory. Each test loads the definition afresh with its port set to the running server's,
 * then checks the printed JSON lines or reads entries straight from the server. Accounts carry a
 * groups list of group DNs, and groups carry a GroupType text.
 */
package branobex.connector;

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

/** DominoLDAPConnector's jobs, run as the host runs them from stubs/apps/dominoLDAP.json, on the seeded directory. */
class DominoLDAPConnectorTest {

    /**
     * Replaced in startDirectory and stopped in stopDirectory, so no server outlives its test.
     */
    private LdapServer ldap;

    @BeforeEach
    void startDirectory() throws Exception {
        // Port 0 is passed and the real port is read back with getPort in app(), so no test
        // depends on a fixed port.
        ldap = LdapServer.start(0, LdapServer.DEFAULT_DATA_DIR);
    }

    @AfterEach
    void stopDirectory() {
        ldap.stop();
    }

    private Map<String, Object> app() throws Exception {
        // Built anew on each call, with the port given as text, so one test's edits never reach
        // another.
        return definition("stubs/apps/dominoLDAP.json", "port", String.valueOf(ldap.getPort()));
    }

    @Test
    void testsTheConnection() throws Exception {
        assertEquals(List.of("test: ok"), Runner.run(app(), "test"));
    }

    @Test
    void aggregatesPeopleWithTheirGroupsAndGroupsWithTheirTypeAsText() throws Exception {
        List<String> accounts = Runner.run(app(), "iterate", "account");
        // Three seeded people; the one with no memberships gets no groups attribute at all, not an
        // empty list.
        assertEquals(3, accounts.size());
        assertTrue(identityLine(accounts, "cn=Ada Lovelace,o=domino")
                .contains("\"groups\":[\"cn=Engineering,o=domino\",\"cn=Newsletter,o=domino\"]"));
        assertFalse(identityLine(accounts, "cn=Alan Turing,o=domino").contains("\"groups\""));

        List<String> groups = Runner.run(app(), "iterate", "group");
        // Four groups, each seeded with a different type, so every GroupType text, including the
        // Unknown/Other fallback, is checked.
        assertEquals(4, groups.size());
        assertTrue(identityLine(groups, "cn=Engineering,o=domino").contains("\"GroupType\":\"Multi-purpose\""));
        assertTrue(identityLine(groups, "cn=Newsletter,o=domino").contains("\"GroupType\":\"Mail only\""));
        assertTrue(identityLine(groups, "cn=Deny Access,o=domino").contains("\"GroupType\":\"Deny List only\""));
        assertTrue(identityLine(groups, "cn=Legacy,o=domino").contains("\"GroupType\":\"Unknown/Other\""));
    }

    @Test
    void aggregationAppliesTheFilter() throws Exception {
        // The fourth argument is a filter expression on the FirstName attribute; only the matching
        // person comes back.
        List<String> out = Runner.run(app(), "iterate", "account", "FirstName == \"Grace\"");
        assertEquals(1, out.size());
        assertTrue(out.get(0).contains("\"identity\":\"cn=Grace Hopper,o=domino\""));
    }

    @Test
    void getsOneObjectAndRejectsAnUnknownDN() throws Exception {
        String group = Runner.run(app(), "get", "group", "cn=Newsletter,o=domino").get(0);
        assertTrue(group.contains("\"GroupType\":\"Mail only\""), group);
        assertTrue(group.contains("\"displayName\":\"Newsletter\""), group);
        // An unknown DN raises ObjectNotFoundException instead of giving an empty result.
        assertThrows(ObjectNotFoundException.class, () -> Runner.run(app(), "get", "account", "cn=Nobody,o=domino"));
    }

    @Test
    void provisionsThePlanIntoTheDirectory() throws Exception {
        List<String> out = Runner.run(app(), "provision", "stubs/plans/dominoLDAP.json");
        // Four plan results must report committed; the whole output is shown if the count is off.
        assertEquals(4, out.stream().filter(l -> l.contains("\"status\":\"committed\"")).count(), out.toString());

        // The changes are read straight from the server, not through the connector: a new person,
        // membership changes on two groups, a changed InternetAddress and a deleted entry.
        Entry katherine = ldap.getServer().getEntry("cn=Katherine Johnson,o=domino");
        assertTrue(katherine.hasObjectClass("dominoPerson"));
        Entry engineering = ldap.getServer().getEntry("cn=Engineering,o=domino");
        assertTrue(engineering.hasAttributeValue("member", "cn=Katherine Johnson,o=domino"));
        assertFalse(engineering.hasAttributeValue("member", "cn=Ada Lovelace,o=domino"));
        assertTrue(ldap.getServer().getEntry("cn=Newsletter,o=domino").hasAttributeValue("member", "cn=Alan Turing,o=domino"));
        assertEquals("a.turing@domino.example",
                ldap.getServer().getEntry("cn=Alan Turing,o=domino").getAttributeValue("InternetAddress"));
        assertNull(ldap.getServer().getEntry("cn=Grace Hopper,o=domino"));
        // The new password only works if provisioning wrote it, so this checks the password change
        // through the authenticate job.
        assertTrue(Runner.run(app(), "authenticate", "alovelace", "ada-new-pw").get(0).contains("Ada Lovelace"));
    }

    @Test
    void authenticatesWithTheRightPasswordOnly() throws Exception {
        assertTrue(Runner.run(app(), "authenticate", "ghopper", "grace-pw").get(0)
                .contains("\"identity\":\"cn=Grace Hopper,o=domino\""));
        assertThrows(AuthenticationFailedException.class, () -> Runner.run(app(), "authenticate", "ghopper", "wrong"));
    }

    /** A base DN of RootDSE, in any case, searches the whole directory: accounts, groups and memberships. */
    @Test
    @SuppressWarnings("unchecked")
    void searchesFromTheRootWhenTheBaseIsRootDSE() throws Exception {
        Map<String, Object> app = app();
        Map<String, Object> attrs = (Map<String, Object>) app.get("attributes");
        attrs.put("searchDN", "RootDSE");
        attrs.put("groupMemberSearchDN", "rootdse");
        ((Map<String, Object>) ((List<Map<String, Object>>) app.get("schemas")).get(1).get("config")).put("searchDN", "ROOTDSE");

        List<String> accounts = Runner.run(app, "iterate", "account");
        assertEquals(3, accounts.size());
        // Memberships are found through the root-based member search as well, so the group DN
        // still shows.
        assertTrue(identityLine(accounts, "cn=Grace Hopper,o=domino").contains("\"groups\":[\"cn=Engineering,o=domino\"]"));
        assertEquals(4, Runner.run(app, "iterate", "group").size());
    }
}
