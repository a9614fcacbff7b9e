/*
 * Runs ForceConnector's test, iterate, get and provision jobs through host.Runner against a
 * RestStandIn serving SalesforceRoutes. A new server is started on a free port before each test
 * and stopped after it. The app definition is loaded per test with its url set to that server's
 * SOAP path. Tests change its attributes map in place, so every later Runner.run in the same test
 * sees the change. The server's Store holds the org's records: tests read it to check what
 * provisioning wrote and write it to change a password before signing in. Results are checked as
 * fragments of the JSON lines Runner returns.
 */
package branobex.connector.salesforce;

import static host.Jobs.attributes;
import static host.Jobs.definition;
import static host.Jobs.line;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import branobex.connector.AuthenticationFailedException;
import branobex.connector.ConnectorException;
import host.Jobs;
import host.Runner;
import targets.rest.RestStandIn;
import targets.rest.Store;
import targets.rest.salesforce.SalesforceRoutes;

/**
 * ForceConnector's jobs, run as the host runs them from stubs/apps/salesforce.json against the
 * Salesforce org on the REST stand-in (seeded from stubs/data/salesforce) on a free port.
 */
class ForceConnectorTest {

    RestStandIn server;
    Store store;
    Map<String, Object> app;

    /**
     * JUnit gives each test its own directory, used for requests files and for the local file in
     * the DOCTYPE test.
     */
    @TempDir
    Path tmp;

    @BeforeEach
    void setUp() throws Exception {
        // Port 0 asks for any free port, read back through server.url(). With a new server per
        // test, writes to the store never carry over to another test.
        server = RestStandIn.start(0, new SalesforceRoutes());
        store = server.store();
        app = definition("stubs/apps/salesforce.json", "url", server.url() + "/services/Soap/u/48.0");
    }

    @AfterEach
    void tearDown() {
        server.stop();
    }

    List<String> provision(String requests) throws Exception {
        // Jobs.requestsFile writes the given request objects, comma-separated JSON, into a file
        // under tmp; that file is what the provision job reads.
        return Runner.run(app, "provision", Jobs.requestsFile(tmp, requests));
    }

    @Test
    void checksTheConnection() throws Exception {
        // A good sign-in yields the single line "test: ok". After the password attribute is
        // changed, the org's INVALID_LOGIN fault must surface as AuthenticationFailedException
        // with that code in its message.
        assertEquals(List.of("test: ok"), Runner.run(app, "test"));
        attributes(app).put("password", "wrong");
        AuthenticationFailedException e = assertThrows(AuthenticationFailedException.class, () -> Runner.run(app, "test"));
        assertTrue(e.getMessage().contains("INVALID_LOGIN"));
    }

    @Test
    void signsInWithAPasswordHoldingXmlMarkup() throws Exception {
        // The password is changed both in the stored user and in the app. It holds & and <, which
        // must be escaped inside the XML login request for the org to see the same value.
        Map<String, Object> ada = store.get("User", "005000000000001");
        ada.put("Password", "Sf&<admin>-1");
        store.put("User", "005000000000001", ada);
        attributes(app).put("password", "Sf&<admin>-1");
        assertEquals(List.of("test: ok"), Runner.run(app, "test"));
    }

    /** A login answer with a DOCTYPE is refused: no entity is read from the local file it names. */
    @Test
    void refusesALoginAnswerWithADoctype() throws Exception {
        Path note = Files.writeString(tmp.resolve("note.txt"), "text of a local file");
        // The route answers status 500 with a DOCTYPE declaring an external entity that refers to
        // the file written above; the fault string is that entity.
        server.route("POST", "/doctype/", call -> {
            RestStandIn.Reply r = new RestStandIn.Reply(500, "<?xml version=\"1.0\"?><!DOCTYPE Envelope [<!ENTITY note SYSTEM \""
                    + note.toUri() + "\">]><Envelope><Body><Fault><faultstring>&note;</faultstring></Fault></Body></Envelope>");
            r.contentType = "text/xml";
            return r;
        });
        // Pointing url at /doctype/ sends the login POST to the route above instead of the
        // SalesforceRoutes login.
        attributes(app).put("url", server.url() + "/doctype/48.0");
        ConnectorException e = assertThrows(ConnectorException.class, () -> Runner.run(app, "test"));
        assertTrue(e.getMessage().contains("Unreadable login answer") && !e.getMessage().contains("text of a local file"),
                e.getMessage());
    }

    @Test
    void aggregatesAccountsWithTheirEntitlements() throws Exception {
        // Four users are seeded. line returns the output line containing the given text, so each
        // check reads one account's JSON.
        List<String> accounts = Runner.run(app, "iterate", "account");
        assertEquals(4, accounts.size());
        String ben = line(accounts, "ben@example.com");
        assertTrue(ben.contains("\"ProfileName\":\"Standard User\"") && ben.contains("\"UserRoleName\":\"Sales Manager\""));
        // the profile's own permission set is left out; groups and queues are told apart
        assertTrue(ben.contains("\"PermissionSet\":[\"Marketing_User\"]") && ben.contains("\"PublicGroups\":[\"Sales Team\"]")
                && ben.contains("\"QueueNames\":[\"Case Queue\"]"));
        assertTrue(line(accounts, "dan@example.com").contains("\"IsActive\":false"));
    }

    @Test
    void aggregatesProfilesPermissionSetsGroupsAndRoles() throws Exception {
        // Counts of seeded profiles, permission sets, groups and roles. The profile's own
        // permission set and the queue must not appear in the PermissionSet and PublicGroup lists.
        assertEquals(3, Runner.run(app, "iterate", "Profile").size());
        List<String> sets = Runner.run(app, "iterate", "PermissionSet");
        assertEquals(2, sets.size());
        assertFalse(String.join("", sets).contains("Standard User profile"));
        List<String> groups = Runner.run(app, "iterate", "PublicGroup");
        assertEquals(2, groups.size());
        assertFalse(String.join("", groups).contains("Case Queue"));
        assertEquals(2, Runner.run(app, "iterate", "Role").size());
    }

    @Test
    void readsOneAccount() throws Exception {
        String ada = Runner.run(app, "get", "account", "005000000000001").get(0);
        assertTrue(ada.contains("\"Username\":\"ada@example.com\"") && ada.contains("\"PermissionSet\":[\"Report_Builder\"]"));
    }

    @Test
    void aggregatesTheFilteredAndTheSearchedAccounts() throws Exception {
        // The host's filter syntax selects one user by Username, and the result carries that
        // user's id.
        List<String> cleo = Runner.run(app, "iterate", "account", "Username == \"cleo@example.com\"");
        assertEquals(1, cleo.size());
        assertTrue(cleo.get(0).contains("005000000000003"));
        // With this where clause set in SearchStringForUser, two of the four users come back.
        attributes(app).put("SearchStringForUser", "where Department = 'Sales'");
        assertEquals(2, Runner.run(app, "iterate", "account").size());
        // Clearing the clause and setting isActive leaves three users, the ones not marked
        // inactive.
        attributes(app).put("SearchStringForUser", "");
        attributes(app).put("isActive", true);
        assertEquals(3, Runner.run(app, "iterate", "account").size());
    }

    @Test
    void provisionsThePlan() throws Exception {
        List<String> out = Runner.run(app, "provision", "stubs/plans/salesforce.json");
        // Every output line after the first must report committed. The checks below then read the
        // store and a fresh aggregation: a created active user with a permission set and group, a
        // modified user whose group was removed, a disabled user whose permission sets were
        // removed, and a re-enabled user.
        assertTrue(out.stream().skip(1).allMatch(l -> l.contains("\"status\":\"committed\"")), out.toString());
        String fay = store.list("User").stream().map(String::valueOf).filter(u -> u.contains("fay@example.com")).findFirst().orElse("");
        assertTrue(fay.contains("Fisher") && fay.contains("IsActive=true"));
        List<String> accounts = Runner.run(app, "iterate", "account");
        assertTrue(line(accounts, "fay@example.com").contains("\"PermissionSet\":[\"Marketing_User\"]")
                && line(accounts, "fay@example.com").contains("\"PublicGroups\":[\"Support Team\"]"));
        String cleo = line(accounts, "cleo@example.com");
        assertTrue(cleo.contains("\"Department\":\"Support\"") && cleo.contains("\"PermissionSet\":[\"Report_Builder\"]")
                && !cleo.contains("PublicGroups"));
        String ben = line(accounts, "ben@example.com");
        assertTrue(ben.contains("\"IsActive\":false") && !ben.contains("PermissionSet"));
        assertTrue(line(accounts, "dan@example.com").contains("\"IsActive\":true"));
        // the new password signs Cleo in
        attributes(app).put("user", "cleo@example.com");
        attributes(app).put("password", "Cleo-new-pass-2");
        assertEquals(List.of("test: ok"), Runner.run(app, "test"));
    }

    @Test
    void reportsTheOrgsRefusalOfACreate() throws Exception {
        // a username already in use, and a user without the required LastName
        List<String> out = provision("{\"objectType\": \"account\", \"op\": \"Create\", \"nativeIdentity\": \"ben@example.com\","
                + " \"attributes\": [{\"name\": \"Username\", \"value\": \"ben@example.com\"}, {\"name\": \"LastName\", \"value\": \"B\"},"
                + " {\"name\": \"Email\", \"value\": \"b@example.com\"}, {\"name\": \"Alias\", \"value\": \"b\"},"
                + " {\"name\": \"ProfileId\", \"value\": \"00e000000000002\"}]},"
                + "{\"objectType\": \"account\", \"op\": \"Create\", \"nativeIdentity\": \"gus@example.com\","
                + " \"attributes\": [{\"name\": \"Username\", \"value\": \"gus@example.com\"}, {\"name\": \"Email\", \"value\": \"gus@example.com\"},"
                + " {\"name\": \"Alias\", \"value\": \"gus\"}, {\"name\": \"ProfileId\", \"value\": \"00e000000000002\"}]}");
        // Each refusal is reported on its request's line, which starts with the native identity,
        // and carries the org's message. The store still holds only the four seeded users, so
        // neither create wrote anything.
        assertTrue(line(out, "ben@example.com:").contains("Duplicate Username"), out.toString());
        assertTrue(line(out, "gus@example.com:").contains("Required fields are missing: [LastName]"), out.toString());
        assertEquals(4, store.list("User").size());
    }

    @Test
    void signsInWithOAuth2() throws Exception {
        // With OAuth2 enabled, sign-in goes to the token URL using the client and refresh values.
        // The iterate succeeds with correct values, and a wrong client secret must fail the test
        // job with AuthenticationFailedException.
        attributes(app).put("isOAuth2ConfigEnabled", true);
        attributes(app).put("OAuth2TokenURL", server.url() + SalesforceRoutes.TOKEN_PATH);
        attributes(app).put("client_id", "3MVG9sfConnectedApp");
        attributes(app).put("client_secret", "sf-secret-1");
        attributes(app).put("refresh_token", "5Aep861sfRefresh");
        assertEquals(4, Runner.run(app, "iterate", "account").size());
        attributes(app).put("client_secret", "wrong");
        assertThrows(AuthenticationFailedException.class, () -> Runner.run(app, "test"));
    }

    @Test
    void signsInAgainWhenTheKeptSessionHasExpired() throws Exception {
        // The run starts from a kept session id and server URL that the org rejects. The iterate
        // still returns all four users, so the connector must sign in again and carry on.
        attributes(app).put("sessionId", "00D000000000001!expired");
        attributes(app).put("serverUrl", server.url() + SalesforceRoutes.SOAP_PATH + "48.0");
        assertEquals(4, Runner.run(app, "iterate", "account").size());
    }
}
