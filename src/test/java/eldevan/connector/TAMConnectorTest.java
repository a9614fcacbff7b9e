/*
 * Runs TAMConnector jobs through host.Runner against a RestStandIn serving TamRoutes on a free
 * port, and checks the connector's reads as well as the server's stored state through
 * server.store(). Each test writes a PD.properties file naming that port into a fresh temporary
 * directory and passes its path as config_url, so the connector finds the server only through that
 * file. The JAAS login configuration is a JVM-wide system property, so it is set once before all
 * tests and restored after them, and each time the cached Configuration is reset so the change
 * takes effect. Provisioning goes either through a plan file or through a single request that
 * provision() writes to a temporary file.
 */
package eldevan.connector;

import static host.Jobs.attributes;
import static host.Jobs.definition;
import static host.Jobs.failure;
import static host.Jobs.line;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.Map;

import javax.security.auth.login.Configuration;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import eldevan.AuthenticationFailedException;
import eldevan.ConnectorException;
import eldevan.ObjectNotFoundException;
import host.Jobs;
import host.Runner;
import targets.rest.RestStandIn;
import targets.rest.tam.TamRoutes;

/**
 * TAMConnector's jobs, run as the host runs them from stubs/apps/tam.json, against the policy server
 * stand-in (seeded from stubs/data/tam) on a free port, which a configuration file in a temporary
 * directory names. The host JVM's JAAS configuration is stubs/data/tam/jaas.conf.
 */
class TAMConnectorTest {

    static final String JAAS = "java.security.auth.login.config";
    /**
     * The property's value before these tests, null when it was unset; jaasBack restores it.
     */
    static String jaasBefore;

    RestStandIn server;
    Map<String, Object> app;

    @TempDir
    Path tmp;

    @BeforeAll
    static void jaas() {
        jaasBefore = System.getProperty(JAAS);
        System.setProperty(JAAS, "stubs/data/tam/jaas.conf");
        // Clearing the cached Configuration makes the next JAAS login load the file the property
        // now names.
        Configuration.setConfiguration(null);
    }

    @AfterAll
    static void jaasBack() {
        // The property is cleared rather than set back to null, because System.setProperty rejects
        // a null value.
        if (jaasBefore == null)
            System.clearProperty(JAAS);
        else
            System.setProperty(JAAS, jaasBefore);
        Configuration.setConfiguration(null);
    }

    @BeforeEach
    void setUp() throws Exception {
        server = RestStandIn.start(0, new TamRoutes());
        Path config = tmp.resolve("PD.properties");
        // The file is rewritten for each test because each new server gets a different port.
        Files.writeString(config, "policy-server-host=127.0.0.1\npolicy-server-port=" + server.port() + "\n");
        // The definition is read with config_url set to the absolute path of this test's file.
        app = definition("stubs/apps/tam.json", "config_url", config.toAbsolutePath().toString());
    }

    @AfterEach
    void tearDown() {
        server.stop();
    }

    List<String> provision(String requests) throws Exception {
        // Writes the request JSON to a file in the temporary directory and runs a provision job on
        // it.
        return Runner.run(app, "provision", Jobs.requestsFile(tmp, requests));
    }

    @SuppressWarnings("unchecked")
    Map<String, Object> acl(String id, String kind) {
        // Looks up an ACL in the server's tam/acls store and returns its users or groups map,
        // which maps a name to a rights string.
        return (Map<String, Object>) server.store().get("tam/acls", id).get(kind);
    }

    @Test
    void checksTheConnectionAndRefusesAWrongPassword() throws Exception {
        assertEquals(List.of("test: ok"), Runner.run(app, "test"));
        attributes(app).put("admin_password", "wrong");
        // A wrong admin password fails the connection test with an authentication error.
        assertTrue(assertThrows(ConnectorException.class, () -> Runner.run(app, "test")).getMessage().contains("Authentication failed"));
        // a valid user who is not in iv-admin can't administer the domain
        attributes(app).put("admin_name", "alice");
        attributes(app).put("admin_password", "Alice-pw-1");
        // Valid credentials are not enough: this user signs in but is refused as not authorized.
        assertTrue(assertThrows(ConnectorException.class, () -> Runner.run(app, "test")).getMessage().contains("not authorized"));
    }

    @Test
    void aggregatesAccounts() throws Exception {
        List<String> users = Runner.run(app, "iterate", "account");
        // Five seeded users, each on one JSON line.
        assertEquals(5, users.size());
        assertTrue(line(users, "\"carol\"").contains("\"*disabled*\":true"));
        assertTrue(line(users, "\"bob\"").contains("\"groups\":[\"webseal-users\",\"finance\"]"));
        assertTrue(line(users, "\"bob\"").contains("\"gsoGroupCreds\":[\"mainframes:BOB\"]"));
        assertTrue(line(users, "\"alice\"").contains("\"gsoWebCreds\":[\"payroll:alice01\"]"));
        assertTrue(line(users, "\"alice\"").contains("\"registryUID\":\"cn=alice,ou=people,o=example,c=us\""));
        // passwordvalid false for dave matches the expired-password refusal in
        // authenticatesThroughTheLoginModule.
        assertTrue(line(users, "\"dave\"").contains("\"passwordvalid\":false"));
    }

    @Test
    void aggregatesGroups() throws Exception {
        List<String> groups = Runner.run(app, "iterate", "group");
        assertEquals(4, groups.size());
        assertTrue(line(groups, "\"finance\"").contains("\"registryUID\":\"cn=finance,ou=groups,o=example,c=us\""));
    }

    @Test
    void readsOneAccountOrGroup() throws Exception {
        assertTrue(Runner.run(app, "get", "account", "alice").get(0).contains("\"description\":\"Payroll clerk\""));
        assertTrue(Runner.run(app, "get", "group", "finance").get(0).contains("\"description\":\"Finance\""));
        assertThrows(ObjectNotFoundException.class, () -> Runner.run(app, "get", "account", "nobody"));
        assertThrows(ObjectNotFoundException.class, () -> Runner.run(app, "get", "group", "nobody"));
    }

    @Test
    void filtersTheAggregation() throws Exception {
        // The extra argument is a filter on the groups attribute; bob and carol are the two
        // finance members.
        List<String> finance = Runner.run(app, "iterate", "account", "groups EQ finance");
        assertEquals(2, finance.size());
        assertTrue(line(finance, "\"bob\"").length() > 0 && line(finance, "\"carol\"").length() > 0);
    }

    @Test
    void provisionsThePlanAndTheReadsShowIt() throws Exception {
        List<String> out = Runner.run(app, "provision", "stubs/plans/tam.json");
        assertEquals(10, out.size());
        // The whole output is the failure message, so any non-committed request shows up in the
        // report.
        assertTrue(out.stream().allMatch(l -> l.contains("\"status\":\"Committed\"")), out.toString());
        List<String> users = Runner.run(app, "iterate", "account");
        // Six users: the five seeded, less deleted dave, plus the created dan and erin.
        assertEquals(6, users.size());
        assertTrue(line(users, "\"dan\"").contains("\"groups\":[\"webseal-users\",\"finance\"]"));
        assertTrue(line(users, "\"dan\"").contains("\"gsoWebCreds\":[\"intranet:dan01\"]"));
        assertTrue(line(users, "\"erin\"").contains("\"last_name\":\"Young\""));
        assertTrue(line(users, "\"alice\"").contains("\"groups\":[\"finance\"]"));
        assertTrue(line(users, "\"alice\"").contains("\"gsoWebCreds\":[\"payroll:alice01\",\"intranet:alice02\"]"));
        assertTrue(line(users, "\"alice\"").contains("\"description\":\"Payroll lead\""));
        assertTrue(line(users, "\"bob\"").contains("\"*disabled*\":true"));
        assertTrue(line(users, "\"carol\"").contains("\"*disabled*\":false"));
        // An empty string means no line mentions dave.
        assertEquals("", line(users, "\"dave\""));
        List<String> groups = Runner.run(app, "iterate", "group");
        // The plan created auditors and removed contractors.
        assertTrue(line(groups, "\"auditors\"").length() > 0 && line(groups, "\"contractors\"").isEmpty());
        assertTrue(line(groups, "\"finance\"").contains("Finance and payroll"));
        // the permissions left: bob's "Trx" less "x", finance's "Trxl" less "l"
        assertEquals("Tr", acl("portal-acl", "users").get("bob"));
        assertEquals("Trx", acl("finance-acl", "groups").get("finance"));
        // dave's registry entry stays (DeleteFromRegistry false); the new password signs alice on
        assertNotNull(server.store().get("tam/registry", "cn=dave,ou=people,o=example,c=us"));
        assertTrue(Runner.run(app, "authenticate", "alice", "Alice-pw-2").get(0).contains("\"userid\":\"alice\""));
    }

    @Test
    void removesAMemberFromAGroup() throws Exception {
        assertTrue(provision("{\"objectType\": \"group\", \"op\": \"Modify\", \"nativeIdentity\": \"finance\", \"attributes\": ["
                + "{\"name\": \"members\", \"op\": \"Remove\", \"value\": [\"bob\"]}]}").get(0).contains("Committed"));
        // Removing bob through the group's members shows up in the account's own groups list.
        assertTrue(Runner.run(app, "get", "account", "bob").get(0).contains("\"groups\":[\"webseal-users\"]"));
    }

    @Test
    void authenticatesThroughTheLoginModule() throws Exception {
        assertTrue(Runner.run(app, "authenticate", "bob", "Bob-pw-1").get(0).contains("\"userid\":\"bob\""));
        assertThrows(AuthenticationFailedException.class, () -> Runner.run(app, "authenticate", "bob", "wrong"));
        // an account that is not valid, and a password that is not
        assertTrue(assertThrows(AuthenticationFailedException.class, () -> Runner.run(app, "authenticate", "carol", "Carol-pw-1"))
                .getMessage().contains("account of carol is not valid"));
        assertTrue(assertThrows(AuthenticationFailedException.class, () -> Runner.run(app, "authenticate", "dave", "Dave-pw-1"))
                .getMessage().contains("expired"));
        // An unknown user raises not found rather than an authentication failure.
        assertThrows(ObjectNotFoundException.class, () -> Runner.run(app, "authenticate", "nobody", "x"));
    }

    @Test
    void createsUnderThePasswordPolicyAndTheRegistryRules() throws Exception {
        // The request is left unclosed so each use can append attributes before closing the array
        // and the object.
        String weak = "{\"op\": \"Create\", \"nativeIdentity\": \"fay\", \"attributes\": ["
                + "{\"name\": \"registryUID\", \"value\": \"cn=fay,ou=people,o=example,c=us\"}, {\"name\": \"*password*\", \"value\": \"short\"}";
        // "short" breaks the password policy, so the create fails.
        assertTrue(failure(provision(weak + "]}").get(0)).contains("password policy"));
        // noPwdPolicy true lifts the policy, and the same weak password is accepted.
        assertTrue(provision(weak + ", {\"name\": \"noPwdPolicy\", \"value\": \"true\"}]}").get(0).contains("Committed"));
        // the same id, and a registry entry that is already there
        assertTrue(failure(provision(weak + ", {\"name\": \"noPwdPolicy\", \"value\": \"true\"}]}").get(0)).contains("already exists"));
        // A new id fails too when its registryUID points at an entry that is already there.
        assertTrue(failure(provision("{\"op\": \"Create\", \"nativeIdentity\": \"fay2\", \"attributes\": ["
                + "{\"name\": \"registryUID\", \"value\": \"cn=fay,ou=people,o=example,c=us\"}, {\"name\": \"*password*\", \"value\": \"Fay-pw-12\"}]}").get(0)).contains("registry entry already exists"));
        assertTrue(failure(provision("{\"objectType\": \"group\", \"op\": \"Create\", \"nativeIdentity\": \"finance\","
                + " \"attributes\": [{\"name\": \"registryUID\", \"value\": \"cn=fin2,o=example,c=us\"}]}").get(0)).contains("already exists"));
        // a user deleted with its registry entry can't be imported again; without it, it can
        String importDave = "{\"op\": \"Create\", \"nativeIdentity\": \"dave\", \"attributes\": ["
                + "{\"name\": \"registryUID\", \"value\": \"cn=dave,ou=people,o=example,c=us\"}, {\"name\": \"importFromRegistry\", \"value\": \"true\"}]}";
        // Without DeleteFromRegistry the delete leaves dave's registry entry in place, so
        // importing from it brings back his first name.
        provision("{\"op\": \"Delete\", \"nativeIdentity\": \"dave\"}");
        assertTrue(provision(importDave).get(0).contains("\"first_name\":\"Dave\""));
        attributes(app).put("DeleteFromRegistry", true);
        // With DeleteFromRegistry true, the delete also removes the registry entry.
        provision("{\"op\": \"Delete\", \"nativeIdentity\": \"dave\"}");
        // The import then finds no user entry and fails, and the store confirms the entry is gone.
        assertTrue(failure(provision(importDave).get(0)).contains("no user entry"));
        assertNull(server.store().get("tam/registry", "cn=dave,ou=people,o=example,c=us"));
    }

    @Test
    void changesSingleSignOnCredentialsByResource() throws Exception {
        // Set replaces every web credential; Remove goes by the resource name before the separator
        provision("{\"op\": \"Modify\", \"nativeIdentity\": \"alice\", \"attributes\": ["
                + "{\"name\": \"gsoWebCreds\", \"op\": \"Set\", \"value\": [\"intranet:al:Pw-1234\"]}]}");
        // The Set value has the form resource:user:password, but the read shows only intranet:al,
        // without the password.
        assertTrue(Runner.run(app, "get", "account", "alice").get(0).contains("\"gsoWebCreds\":[\"intranet:al\"]"));
        provision("{\"op\": \"Modify\", \"nativeIdentity\": \"alice\", \"attributes\": ["
                + "{\"name\": \"gsoWebCreds\", \"op\": \"Remove\", \"value\": [\"intranet:al\"]}]}");
        // Removing the last web credential leaves the attribute out of the read altogether.
        assertFalse(Runner.run(app, "get", "account", "alice").get(0).contains("gsoWebCreds"));
        // an Add for a resource held replaces that credential; an unknown resource is refused
        provision("{\"op\": \"Modify\", \"nativeIdentity\": \"bob\", \"attributes\": ["
                + "{\"name\": \"gsoGroupCreds\", \"op\": \"Add\", \"value\": [\"mainframes:BOB2:Mf-pw-2\"]}]}");
        // bob already held a credential for mainframes, so the Add replaced BOB with BOB2 instead
        // of adding a second entry.
        assertTrue(Runner.run(app, "get", "account", "bob").get(0).contains("\"gsoGroupCreds\":[\"mainframes:BOB2\"]"));
        // An Add for a resource the server doesn't know fails the request.
        assertTrue(failure(provision("{\"op\": \"Modify\", \"nativeIdentity\": \"bob\", \"attributes\": ["
                + "{\"name\": \"gsoWebCreds\", \"op\": \"Add\", \"value\": [\"nowhere:b:Pw-12345\"]}]}").get(0)).contains("Exception"));
    }

    @Test
    void removesPermissionsOnlyAsOneRun() throws Exception {
        // The rights to remove are filled in through %s.
        String remove = "{\"op\": \"Modify\", \"nativeIdentity\": \"bob\", \"permissions\": [{\"target\": \"portal-acl\", \"op\": \"Remove\", \"rights\": \"%s\"}]}";
        provision(String.format(remove, "Tx"));
        // Tx is not one unbroken run within bob's Trx, so his rights stay Trx.
        assertEquals("Trx", acl("portal-acl", "users").get("bob"));
        provision(String.format(remove, "Trx"));
        // Trx is the whole rights string, so bob's entry is dropped from the users map.
        assertFalse(acl("portal-acl", "users").containsKey("bob"));
        // Naming an ACL that doesn't exist fails the request.
        assertTrue(failure(provision(String.format(remove.replace("portal-acl", "no-acl"), "T")).get(0)).contains("Exception"));
    }

    @Test
    void aServerThatCantBeReachedGivesRetry() throws Exception {
        server.stop();
        // With the server stopped, the connection test fails with a cannot-be-contacted message.
        assertTrue(assertThrows(ConnectorException.class, () -> Runner.run(app, "test")).getMessage().contains("cannot be contacted"));
        // Provisioning against the stopped server reports Retry rather than Failed.
        assertTrue(provision("{\"op\": \"Disable\", \"nativeIdentity\": \"bob\"}").get(0).contains("\"status\":\"Retry\""));
        // A fresh server is started so that tearDown has a running server to stop.
        server = RestStandIn.start(0, new TamRoutes());
    }
}
