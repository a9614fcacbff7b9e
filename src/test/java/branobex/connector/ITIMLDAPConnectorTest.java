/*
 * Runs ITIMLDAPConnector's jobs through host.Runner against a local LDAP server. The server is
 * started from the seeded data before each test and stopped after it, and the definition is
 * re-read each time and pointed at the server's port. The account tests check how person entries
 * are turned into accounts: role DNs become role names, the parent DN becomes its unit's name, and
 * a status sets the inactive and IIQDisabled flags. The last test calls createAccountApplications
 * directly on a hand-built Application, then iterates the accounts of the derived application with
 * a second connector and drain.
 */
package branobex.connector;

import static host.Jobs.definition;
import static host.Jobs.drain;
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

import branobex.object.Application;
import branobex.object.Attributes;
import branobex.object.ResourceObject;
import branobex.object.Schema;
import host.Runner;
import targets.ldap.LdapServer;

/** ITIMLDAPConnector's jobs, run as the host runs them from stubs/apps/itimLDAP.json, on the seeded directory. */
class ITIMLDAPConnectorTest {

    /**
     * The tenant's base DN; person() and the role DNs below are built under it, so expected DNs
     * match the seeded entries.
     */
    static final String TENANT = "erglobalid=00000000000000000000,ou=acme,dc=itim";

    /**
     * Replaced in startDirectory and stopped in stopDirectory, so no server outlives its test.
     */
    private LdapServer ldap;

    @BeforeEach
    void startDirectory() throws Exception {
        ldap = LdapServer.start(0, LdapServer.DEFAULT_DATA_DIR);
    }

    @AfterEach
    void stopDirectory() {
        ldap.stop();
    }

    private Map<String, Object> app() throws Exception {
        // A new definition map on each call, with port set to the started server's.
        return definition("stubs/apps/itimLDAP.json", "port", String.valueOf(ldap.getPort()));
    }

    private static String person(String id) {
        // For example, person("3001") gives erglobalid=3001,ou=people followed by the tenant DN.
        return "erglobalid=" + id + ",ou=people," + TENANT;
    }

    @Test
    void testsTheConnection() throws Exception {
        assertEquals(List.of("test: ok"), Runner.run(app(), "test"));
    }

    /**
     * Only the people whose parent is the tenant or one of its org chart units; role DNs become role names (a
     * role that no longer exists is left out), the parent DN its unit's name, status 1 inactive and disabled.
     */
    @Test
    void aggregatesPeopleWithRoleAndUnitNamesAndRolesAsGroups() throws Exception {
        List<String> people = Runner.run(app(), "iterate", "account");
        assertEquals(2, people.size(), people.toString());
        String nina = identityLine(people, person("3001"));
        assertTrue(nina.contains("\"ITIM roles\":[\"Auditor\"]"), nina);
        assertTrue(nina.contains("\"ITIM org unit\":\"Finance\""), nina);
        // An active person has inactive false and no IIQDisabled key at all, not a false one.
        assertTrue(nina.contains("\"inactive\":false") && !nina.contains("IIQDisabled"), nina);
        String omar = identityLine(people, person("3002"));
        // This person's parent is the tenant entry itself, so the unit name is the tenant's.
        assertTrue(omar.contains("\"ITIM org unit\":\"Acme\""), omar);
        assertTrue(omar.contains("\"inactive\":true") && omar.contains("\"IIQDisabled\":true"), omar);

        List<String> roles = Runner.run(app(), "iterate", "group");
        assertEquals(2, roles.size());
        // Roles are the groups, and each role's displayName is its name.
        assertTrue(identityLine(roles, "erglobalid=2002,ou=roles," + TENANT).contains("\"displayName\":\"Approver\""));
    }

    @Test
    void aggregationAppliesTheFilter() throws Exception {
        List<String> out = Runner.run(app(), "iterate", "account", "mail == \"omar.haddad@acme.example\"");
        assertEquals(1, out.size());
        assertTrue(out.get(0).contains("\"identity\":\"" + person("3002") + "\""));
    }

    @Test
    void getsOnePerson() throws Exception {
        String obj = Runner.run(app(), "get", "account", person("3001")).get(0);
        assertTrue(obj.contains("\"displayName\":\"Nina Patel\""), obj);
        assertTrue(obj.contains("\"ITIM roles\":[\"Auditor\"]"), obj);
    }

    @Test
    void provisionsThePlanIntoTheDirectory() throws Exception {
        List<String> out = Runner.run(app(), "provision", "stubs/plans/itimLDAP.json");
        // Four plan results must be committed; the second already reports the changed role by
        // name, not DN.
        assertEquals(4, out.stream().filter(l -> l.contains("\"status\":\"committed\"")).count(), out.toString());
        assertTrue(out.get(1).contains("\"ITIM roles\":[\"Approver\"]"), out.get(1));

        // The directory itself is checked next: person 3004 created, 3001's role changed from 2001
        // to 2002 and its mail changed, and 3003 deleted.
        assertTrue(ldap.getServer().getEntry(person("3004")).hasObjectClass("erPersonItem"));
        Entry nina = ldap.getServer().getEntry(person("3001"));
        assertTrue(nina.hasAttributeValue("erroles", "erglobalid=2002,ou=roles," + TENANT));
        assertFalse(nina.hasAttributeValue("erroles", "erglobalid=2001,ou=roles," + TENANT));
        assertEquals("n.patel@acme.example", nina.getAttributeValue("mail"));
        assertNull(ldap.getServer().getEntry(person("3003")));
        // The new password for the changed person works through authenticate, so provisioning
        // wrote it.
        assertTrue(Runner.run(app(), "authenticate", "ohaddad", "oh-new-pw").get(0).contains("Omar Haddad"));
    }

    @Test
    void authenticatesWithTheRightPasswordOnly() throws Exception {
        // The login here is the person's mail value, while the provisioning test logs in with a
        // uid.
        assertTrue(Runner.run(app(), "authenticate", "nina.patel@acme.example", "np-pw").get(0).contains("Nina Patel"));
        assertThrows(AuthenticationFailedException.class,
                () -> Runner.run(app(), "authenticate", "nina.patel@acme.example", "wrong"));
    }

    /**
     * One application per valid service (a service whose class no profile names is left out), reading the service's
     * accounts below ou=accounts with a schema from the directory's schema; an inactive account is disabled.
     */
    @Test
    @SuppressWarnings("unchecked")
    void derivesAnApplicationPerServiceThatAggregatesItsAccounts() throws Exception {
        // A hand-built application: the definition's connection attributes, an account schema on
        // erPersonItem identified by dn and shown by cn, and a group schema on erRole.
        Application itim = new Application();
        itim.setName("ITIM");
        Attributes<String, Object> attrs = new Attributes<String, Object>();
        attrs.putAll((Map<String, Object>) app().get("attributes"));
        itim.setAttributes(attrs);
        Schema people = new Schema("account", "erPersonItem");
        people.setIdentityAttribute("dn");
        people.setDisplayAttribute("cn");
        itim.addSchema(people);
        itim.addSchema(new Schema("group", "erRole"));

        // The first argument is null; as the expected name shows, the two strings become the
        // prefix and suffix of each derived name.
        List<Application> apps = new ITIMLDAPConnector(itim).createAccountApplications(null, "ITIM", "Accounts");
        assertEquals(1, apps.size());
        Application linux = apps.get(0);
        assertEquals("ITIM Linux Hosts Accounts", linux.getName());
        // The derived application searches the tenant's ou=accounts, filtered on the service's
        // account class.
        assertEquals("ou=accounts," + TENANT, linux.getStringAttributeValue("searchDN"));
        assertEquals("(objectClass=erPosixLinuxAccount)", linux.getStringAttributeValue("iterateSearchFilter"));
        assertEquals(1, linux.getSchemas().size());
        Schema accounts = linux.getSchema("account");
        // The schema's attributes and their multi-valued flags come from the directory's schema.
        for (String name : List.of("dn", "cn", "eruid", "erPosixHome", "erPosixGroups", "erAccountStatus", "erglobalid"))
            assertTrue(accounts.getAttributeDefinition(name) != null, name);
        assertTrue(accounts.getAttributeDefinition("erPosixGroups").isMultiValued());
        assertFalse(accounts.getAttributeDefinition("cn").isMultiValued());
        // These three features must be present; others may be present too.
        assertTrue(linux.getFeatures().containsAll(List.of(Application.Feature.ENABLE, Application.Feature.PASSWORD,
                Application.Feature.PROVISIONING)));

        // The second and third arguments are null, and drain collects the iterated objects into a
        // list.
        List<ResourceObject> objs = drain(new ITIMLDAPConnector(linux).iterateObjects("account", null, null));
        assertEquals(2, objs.size());
        for (ResourceObject obj : objs) {
            boolean omar = "ohaddad".equals(obj.getAttributes().get("eruid"));
            // Only the inactive account gets IIQDisabled true, and the others lack the key; no
            // derived account carries an inactive attribute.
            assertEquals(omar ? Boolean.TRUE : null, obj.getAttributes().get("IIQDisabled"), obj.getIdentity());
            assertNull(obj.getAttributes().get("inactive"));
        }
    }
}
