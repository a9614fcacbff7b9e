/*
 * Exercises LDAPConnector's test, iterate, get, provision and authenticate jobs through the host
 * Runner. Each test gets its own LDAP server, started on a free port from the default data
 * directory and stopped afterwards. setUp loads the connector definition and points its port at
 * that server, so every test starts from the same directory and provisioning does not carry over.
 * Results are checked two ways: from the JSON lines a job prints, parsed with Gson, and from the
 * server's entries read back directly with the UnboundID SDK.
 */
package branobex.connector;

import static host.Jobs.attributes;
import static host.Jobs.set;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import com.google.gson.Gson;
import com.unboundid.ldap.sdk.Entry;

import host.Runner;
import targets.ldap.LdapServer;

/** LDAPConnector's jobs, run as the host runs them from stubs/apps/ldap.json, on the LDAP stand-in. */
class LDAPConnectorTest {

    /**
     * Accounts and groups are identified by their full DN, so these constants are what identity
     * values and member lists are compared against.
     */
    static final String PEOPLE = "ou=people,dc=example,dc=com";
    static final String ALICE = "uid=alice," + PEOPLE;
    static final String BOB = "uid=bob," + PEOPLE;
    static final String STAFF = "cn=staff,ou=groups,dc=example,dc=com";
    static final String ADMINS = "cn=admins,ou=groups,dc=example,dc=com";

    /**
     * Both are replaced in setUp before every test, so a test can edit app freely.
     */
    LdapServer server;
    Map<String, Object> app;

    @BeforeEach
    void setUp() throws Exception {
        // Port 0 lets the server take any free port. The next steps copy that port into the
        // definition.
        server = LdapServer.start(0, LdapServer.DEFAULT_DATA_DIR);
        app = Runner.readJson("stubs/apps/ldap.json");
        set(app, "port", String.valueOf(server.getPort()));
    }

    @AfterEach
    void tearDown() {
        server.stop();
    }

    /**
     * Parses each line into a raw Map. Gson turns JSON arrays into Lists and strings into Strings,
     * which is why attribute values compare equal to List.of(...).
     */
    @SuppressWarnings("unchecked")
    static List<Map<String, Object>> objects(List<String> lines) {
        List<Map<String, Object>> out = new ArrayList<>();
        for (String line : lines)
            out.add(new Gson().fromJson(line, Map.class));
        return out;
    }

    /**
     * Casts each identity to String, so a line without an identity adds null to the list.
     */
    static List<String> identities(List<String> lines) {
        List<String> ids = new ArrayList<>();
        for (Map<String, Object> o : objects(lines))
            ids.add((String) o.get("identity"));
        return ids;
    }

    static Object attr(String line, String name) {
        return attributes(line).get(name);
    }

    /**
     * Writes the plan to a temporary file for this one run, and the finally block deletes it even
     * when the job throws.
     */
    List<String> provision(String plan) throws Exception {
        Path file = Files.createTempFile("ldap-plan", ".json");
        try {
            Files.writeString(file, plan);
            return Runner.run(app, "provision", file.toString());
        } finally {
            Files.delete(file);
        }
    }

    /**
     * Reads the entry straight from the server instead of through the connector, so checks see
     * what provisioning actually wrote. It returns null for a DN that has no entry, which the
     * assertNull checks rely on.
     */
    Entry entry(String dn) throws Exception {
        return server.getServer().getEntry(dn);
    }

    @Test
    void checksTheConnection() throws Exception {
        assertEquals("test: ok", Runner.run(app, "test").get(0));
    }

    /**
     * Accounts arrive in the listed order with their groups taken from group membership. The third
     * account belongs to no group, so groups is absent (null) rather than an empty list. Groups
     * carry their uniqueMember DNs.
     */
    @Test
    void aggregatesAccountsWithTheirGroupsAndGroupsOverPages() throws Exception {
        List<String> accounts = Runner.run(app, "iterate", "account");
        assertEquals(List.of(ALICE, BOB, "uid=carol," + PEOPLE, "uid=eve," + PEOPLE), identities(accounts));
        assertEquals(List.of(ADMINS, STAFF), attr(accounts.get(0), "groups"));
        assertEquals("Alice Archer", objects(accounts).get(0).get("displayName"));
        assertNull(attr(accounts.get(2), "groups"));

        List<String> groups = Runner.run(app, "iterate", "group");
        assertEquals(List.of(ADMINS, STAFF), identities(groups));
        assertEquals(List.of(ALICE, BOB), attr(groups.get(1), "uniqueMember"));
    }

    /**
     * Filter expressions become LDAP filters. The startsWith OR equality expression returns the
     * two matching people, the cn check with an asterisk returns nothing, and in with two uids
     * returns both accounts.
     */
    @Test
    void aggregatesWithAFilter() throws Exception {
        assertEquals(List.of(BOB, "uid=carol," + PEOPLE),
                identities(Runner.run(app, "iterate", "account", "sn.startsWith(\"B\") || mail == \"carol@example.com\"")));
        // values are escaped: a '*' is no wildcard
        assertEquals(List.of(), Runner.run(app, "iterate", "account", "cn == \"*\""));
        assertEquals(List.of(ALICE, "uid=eve," + PEOPLE),
                identities(Runner.run(app, "iterate", "account", "uid.in({\"alice\",\"eve\"})")));
    }

    /**
     * get takes a DN. Both a DN with no entry and the DN of a group entry raise
     * ObjectNotFoundException, so get also checks that the entry is of the account type.
     */
    @Test
    void getsOneAccountAndOnlyOfItsType() throws Exception {
        String bob = Runner.run(app, "get", "account", BOB).get(0);
        assertEquals("bob@example.com", attr(bob, "mail"));
        assertEquals(List.of(STAFF), attr(bob, "groups"));
        assertThrows(ObjectNotFoundException.class, () -> Runner.run(app, "get", "account", "uid=zed," + PEOPLE));
        assertThrows(ObjectNotFoundException.class, () -> Runner.run(app, "get", "account", STAFF));
    }

    /**
     * Skips the first output line and requires every later one to be committed. The directory then
     * shows the created entry with its password and uid, and bob moved from staff to admins with a
     * new phone number and password. carol's entry has moved from people to alumni with its cn
     * kept, and eve's entry is gone.
     */
    @Test
    void provisionsThePlanIntoTheDirectory() throws Exception {
        List<String> out = Runner.run(app, "provision", "stubs/plans/ldap.json");
        for (String line : out.subList(1, out.size()))
            assertTrue(line.contains("\"status\":\"committed\""), line);
        assertTrue(out.get(1).contains("\"groups\":[\"" + STAFF + "\"]"), out.get(1));

        Entry dave = entry("uid=dave," + PEOPLE);
        assertEquals("dave-pw", dave.getAttributeValue("userPassword"));
        assertEquals("dave", dave.getAttributeValue("uid"));
        assertTrue(entry(STAFF).hasAttributeValue("uniqueMember", "uid=dave," + PEOPLE));
        assertFalse(entry(STAFF).hasAttributeValue("uniqueMember", BOB));
        assertTrue(entry(ADMINS).hasAttributeValue("uniqueMember", BOB));
        assertEquals("+1 555 0202", entry(BOB).getAttributeValue("telephoneNumber"));
        assertEquals("bob-new-pw", entry(BOB).getAttributeValue("userPassword"));
        assertNull(entry("uid=carol," + PEOPLE));
        assertEquals("Carol Cole", entry("uid=carol,ou=alumni,dc=example,dc=com").getAttributeValue("cn"));
        assertNull(entry("uid=eve," + PEOPLE));
    }

    /**
     * The short name bob authenticates and the returned identity is the full DN. A wrong password
     * raises AuthenticationFailedException.
     */
    @Test
    void authenticatesWithTheRightPasswordOnly() throws Exception {
        assertEquals(BOB, identities(Runner.run(app, "authenticate", "bob", "bob-pw")).get(0));
        assertThrows(AuthenticationFailedException.class, () -> Runner.run(app, "authenticate", "bob", "wrong"));
    }

    /**
     * An unknown name raises ObjectNotFoundException, not an authentication failure. With
     * authSearchAttributes set to objectClass, the value inetOrgPerson matches several person
     * entries, so it fails even with a valid password.
     */
    @Test
    void authenticationRules() throws Exception {
        // an empty password would be an anonymous bind, which the server accepts
        assertThrows(AuthenticationFailedException.class, () -> Runner.run(app, "authenticate", "bob", ""));
        assertThrows(ObjectNotFoundException.class, () -> Runner.run(app, "authenticate", "zed", "x"));
        // the display attribute is searched too; a name more than one account holds is refused
        assertEquals(ALICE, identities(Runner.run(app, "authenticate", "Alice Archer", "alice-pw")).get(0));
        set(app, "authSearchAttributes", List.of("objectClass"));
        assertThrows(AuthenticationFailedException.class, () -> Runner.run(app, "authenticate", "inetOrgPerson", "alice-pw"));
    }

    /**
     * Each of the three cases raises ConnectionFailedException: a wrong bind password, a searchDN
     * that does not exist, and a port with no server.
     */
    @Test
    void connectionErrors() throws Exception {
        set(app, "password", "wrong");
        assertThrows(ConnectionFailedException.class, () -> Runner.run(app, "test"));
        set(app, "password", LdapServer.ADMIN_PASSWORD);
        set(app, "searchDN", "ou=missing,dc=example,dc=com");
        assertThrows(ConnectionFailedException.class, () -> Runner.run(app, "test"));
        // Opens a socket on a free local port only to learn its number. Once the socket is closed,
        // nothing this test started listens there.
        try (java.net.ServerSocket free = new java.net.ServerSocket(0, 1, java.net.InetAddress.getByName("127.0.0.1"))) {
            set(app, "port", String.valueOf(free.getLocalPort()));
        }
        assertThrows(ConnectionFailedException.class, () -> Runner.run(app, "iterate", "account"));
    }

    /**
     * Provisions first so that carol exists under alumni and eve is deleted. Two search bases are
     * then configured: alumni with the default filter, and people with a filter that selects eve
     * or bob. Results follow the list order, alumni first, and only bob remains from the second
     * base.
     */
    @Test
    void searchDNsListIsSearchedInOrderWithEachFilter() throws Exception {
        set(app, "searchDNs", List.of(Map.of("searchDN", "ou=alumni,dc=example,dc=com"),
                Map.of("searchDN", PEOPLE, "iterateSearchFilter", "(|(uid=eve)(uid=bob))")));
        Runner.run(app, "provision", "stubs/plans/ldap.json");
        assertEquals(List.of("uid=carol,ou=alumni,dc=example,dc=com", BOB),
                identities(Runner.run(app, "iterate", "account")));
    }

    /**
     * Set on alice's groups replaces her memberships with staff alone, so she leaves admins even
     * though she already held staff. bob's Add of a group he already holds and his Remove in the
     * same request both commit.
     */
    @Test
    void groupSetReplacesMembershipsAndRepeatsAreHarmless() throws Exception {
        String plan = "{\"requests\":[{\"op\":\"Modify\",\"nativeIdentity\":\"" + ALICE + "\",\"attributes\":["
                + "{\"name\":\"groups\",\"op\":\"Set\",\"value\":[\"" + STAFF + "\"]}]},"
                + "{\"op\":\"Modify\",\"nativeIdentity\":\"" + BOB + "\",\"attributes\":["
                + "{\"name\":\"groups\",\"op\":\"Add\",\"value\":\"" + STAFF + "\"},"
                + "{\"name\":\"groups\",\"op\":\"Remove\",\"value\":\"" + ADMINS + "\"}]}]}";
        List<String> out = provision(plan);
        assertTrue(out.get(1).contains("committed") && out.get(2).contains("committed"), out.toString());
        assertFalse(entry(ADMINS).hasAttributeValue("uniqueMember", ALICE));
        assertTrue(entry(STAFF).hasAttributeValue("uniqueMember", ALICE));
        assertTrue(entry(STAFF).hasAttributeValue("uniqueMember", BOB));
    }

    /**
     * Five requests, each judged alone. Create of an existing DN fails as already existing, Modify
     * of a missing DN fails as not found, and Disable fails as not supported. Delete of a missing
     * DN commits. The last Modify still runs and removes bob's mail value.
     */
    @Test
    void provisioningErrorsFailTheirRequestOnly() throws Exception {
        String plan = "{\"requests\":["
                + "{\"op\":\"Create\",\"nativeIdentity\":\"" + BOB + "\",\"attributes\":[{\"name\":\"sn\",\"value\":\"B\"}]},"
                + "{\"op\":\"Modify\",\"nativeIdentity\":\"uid=zed," + PEOPLE + "\",\"attributes\":[{\"name\":\"sn\",\"value\":\"Z\"}]},"
                + "{\"op\":\"Disable\",\"nativeIdentity\":\"" + BOB + "\"},"
                + "{\"op\":\"Delete\",\"nativeIdentity\":\"uid=zed," + PEOPLE + "\"},"
                + "{\"op\":\"Modify\",\"nativeIdentity\":\"" + BOB + "\",\"attributes\":[{\"name\":\"mail\",\"op\":\"Remove\",\"value\":\"bob@example.com\"}]}]}";
        List<String> out = provision(plan);
        assertTrue(out.get(1).contains("failed") && out.get(1).contains("already exists"), out.get(1));
        assertTrue(out.get(2).contains("failed") && out.get(2).contains("not found"), out.get(2));
        assertTrue(out.get(3).contains("failed") && out.get(3).contains("not supported"), out.get(3));
        // a delete of an entry already gone is done (JNDI's destroySubcontext is idempotent)
        assertTrue(out.get(4).contains("committed"), out.get(4));
        assertTrue(out.get(5).contains("committed"), out.get(5));
        assertNull(entry(BOB).getAttributeValue("mail"));
    }
}
