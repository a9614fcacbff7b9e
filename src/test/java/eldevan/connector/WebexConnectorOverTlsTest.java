/*
 * Runs the connector's test, iterate, get, provision and authenticate jobs through Runner against
 * an HTTPS REST server that is started for each test and stopped after it. The job output lines
 * are checked, and so is the server's user store. setUp loads the application definition that
 * every job call receives, and some tests edit its attributes. Provisioning goes through
 * Jobs.provision with the test's temporary directory. A plan is built either from chosen requests
 * of a plan file or from request objects wrapped in a requests array. Results are read back
 * through a get job, or straight from the store when a field is not part of the account.
 */
package eldevan.connector;

import static host.Jobs.attributes;
import static host.Jobs.failure;
import static host.Jobs.parse;
import static host.Jobs.someRequests;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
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

import eldevan.ConnectorException;
import eldevan.InvalidRequestException;
import eldevan.ObjectNotFoundException;
import host.Jobs;
import host.Runner;
import targets.rest.RestStandIn;
import targets.rest.webex.WebexRoutes;

/**
 * The Webex connector's jobs, run as the host runs them from stubs/apps/webex.json (pages of 2 users) against the
 * Webex XML service of the REST stand-in (stubs/data/webex). The connector fixes the address
 * https://&lt;siteName&gt;.webex.com/, so the stand-in serves TLS on 443 and the pom's over-tls run maps
 * examplecorp.webex.com to 127.0.0.1 and trusts the stand-in's certificate.
 */
class WebexConnectorOverTlsTest {

    /**
     * The server whose store() the stored helper reads; tearDown stops it after each test.
     */
    RestStandIn server;
    Map<String, Object> app;

    @TempDir
    Path tmp;

    @BeforeEach
    void setUp() throws Exception {
        server = RestStandIn.startHttps(443, new WebexRoutes());
        // Re-read in setUp before each test, so the password or webexID that some tests put into
        // its attributes starts from the file's values again.
        app = Runner.readJson("stubs/apps/webex.json");
    }

    @AfterEach
    void tearDown() {
        server.stop();
    }

    /**
     * Collects the WebexID of each output line. The tests compare the result with Set.of, so order
     * does not matter to them. A line without a WebexID adds null.
     */
    Set<String> ids(List<String> lines) {
        Set<String> out = new java.util.LinkedHashSet<>();
        for (String l : lines)
            out.add((String) parse(l).get("WebexID"));
        return out;
    }

    /**
     * Runs a get job and parses its first output line. A missing user comes out as the
     * ObjectNotFoundException thrown by Runner.run, as readsOneUser and deletesAUser expect.
     */
    Map<String, Object> account(String id) throws Exception {
        return parse(Runner.run(app, "get", "account", id).get(0));
    }

    /**
     * Reads the record under webex/users from the server itself, not through the connector, so
     * tests can check fields such as password and forceChangePassword. Returns null for an id that
     * is not stored, which deletesAUser relies on.
     */
    Map<String, Object> stored(String id) {
        return server.store().get("webex/users", id);
    }

    /**
     * Casts the user's privilege entry to a map. A flag that was never set gives null, and a user
     * without a privilege map throws NullPointerException.
     */
    @SuppressWarnings("unchecked")
    static Object privilege(Map<String, Object> user, String name) {
        return ((Map<String, Object>) user.get("privilege")).get(name);
    }

    List<String> planned(int... indexes) throws Exception {
        return provision(someRequests("stubs/plans/webex.json", indexes));
    }

    List<String> provision(String plan) throws Exception {
        return Jobs.provision(app, tmp, plan);
    }

    /**
     * Takes one or more request objects, joined by commas as createRules does, and places them in
     * a plan's requests array.
     */
    List<String> request(String request) throws Exception {
        return provision("{\"requests\": [" + request + "]}");
    }

    @Test
    void checksTheConnectionWithTheSiteAdminsPassword() throws Exception {
        // The first run uses the credentials from the definition. With only the password changed,
        // the same job throws.
        assertEquals(List.of("test: ok"), Runner.run(app, "test"));
        attributes(app).put("password", "wrong-pass-1");
        ConnectorException e = assertThrows(ConnectorException.class, () -> Runner.run(app, "test"));
        assertTrue(e.getMessage().contains("Incorrect user or password"));
    }

    @Test
    void aggregatesUsersOverSeveralPagesAndMeetingTypes() throws Exception {
        // 5 activated users in pages of 2: the last page holds frank alone
        assertEquals(Set.of("admin", "alice", "bob", "carol", "frank"), ids(Runner.run(app, "iterate", "account")));
        // --disabled=true adds dave and erin to the five users that the plain iteration returns.
        List<String> all = Runner.run(app, "iterate", "account", "--disabled=true");
        assertEquals(Set.of("admin", "alice", "bob", "carol", "dave", "erin", "frank"), ids(all));
        Map<String, Object> dave = all.stream().map(Jobs::parse).filter(o -> "dave".equals(o.get("WebexID")))
                .findFirst().get();
        // *disabled* comes back as a boolean, while *locked* in readsOneUser comes back as the
        // string "true".
        assertEquals(true, dave.get("*disabled*"));
        List<String> types = Runner.run(app, "iterate", "group");
        // The meeting types are listed as groups, and one of them is matched by both its id and
        // its display name.
        assertEquals(4, types.size());
        assertTrue(types.stream().anyMatch(t -> t.contains("\"MeetingTypeID\":\"9\"") && t.contains("\"DisplayName\":\"Online Support\"")));
    }

    @Test
    void readsOneUser() throws Exception {
        Map<String, Object> bob = account("bob");
        assertEquals("bob@webex.example.com", bob.get("Email"));
        assertEquals(List.of("3", "9"), bob.get("MeetingType"));
        assertEquals("442055500103", bob.get("Phone"));
        assertEquals("true", bob.get("SiteAdminwithViewOnly"));
        assertEquals("true", account("frank").get("*locked*"));
        assertEquals("true", account("frank").get("Locked"));
        assertThrows(ObjectNotFoundException.class, () -> account("nobody"));
        // A single group cannot be read by get; that is refused as an invalid request, while
        // iterate lists the groups.
        assertThrows(InvalidRequestException.class, () -> Runner.run(app, "get", "group", "3"));
    }

    @Test
    @SuppressWarnings("unchecked")
    void createsAUserWithItsMeetingTypes() throws Exception {
        // The first result line's object entry holds the created account as the provision result
        // reports it.
        Map<String, Object> henry = (Map<String, Object>) parse(planned(0).get(0)).get("object");
        assertEquals(List.of("3", "9"), henry.get("MeetingType"));
        assertEquals("Account Manager", henry.get("title"));
        Map<String, Object> stored = stored("henry");
        // The password and the privilege flags are checked in the store, not in the job output.
        assertEquals("Henry-pass-1", stored.get("password"));
        assertEquals("true", privilege(stored, "host"));
        assertEquals("true", privilege(stored, "voiceOverIp"));
    }

    @Test
    void modifiesAUserAndItsMeetingTypes() throws Exception {
        planned(1);
        Map<String, Object> alice = account("alice");
        assertEquals("Senior Account Executive", alice.get("title"));
        assertEquals("Example Corp EMEA", alice.get("Company"));
        assertEquals(List.of("13"), alice.get("MeetingType"));
    }

    @Test
    void setsAPasswordToBeChanged() throws Exception {
        planned(2);
        assertEquals("Bob-pass-2", stored("bob").get("password"));
        // The store holds forceChangePassword as the string "true", not as a boolean.
        assertEquals("true", stored("bob").get("forceChangePassword"));
    }

    @Test
    void disablesEnablesAndUnlocks() throws Exception {
        // The three requests run as one plan, and the assertions check only the final state after
        // all of them.
        planned(3, 4, 5);
        assertEquals(true, account("carol").get("*disabled*"));
        // A re-enabled account is checked through Active being ACTIVATED, not through *disabled*.
        assertEquals("ACTIVATED", account("dave").get("Active"));
        assertEquals("false", account("frank").get("*locked*"));
    }

    @Test
    void deletesAUser() throws Exception {
        planned(6);
        // The user must be gone from the store, and the connector must also report it as not
        // found.
        assertNull(stored("erin"));
        assertThrows(ObjectNotFoundException.class, () -> account("erin"));
    }

    @Test
    void authenticatesAUserWithItsOwnPassword() throws Exception {
        // A successful authentication yields one line that holds only the identity attribute.
        assertEquals(List.of("{\"WebexID\":\"alice\"}"), Runner.run(app, "authenticate", "alice", "Alice-pass-1"));
        ConnectorException wrong = assertThrows(ConnectorException.class, () -> Runner.run(app, "authenticate", "alice", "nope"));
        assertTrue(wrong.getMessage().contains("Incorrect user or password"));
        // frank gives the right password but is refused because the account is locked.
        ConnectorException locked = assertThrows(ConnectorException.class, () -> Runner.run(app, "authenticate", "frank", "Frank-pass-1"));
        assertTrue(locked.getMessage().contains("Account locked"));
    }

    @Test
    void meetingTypeRules() throws Exception {
        // Set replaces the list; an empty Set clears it; a meeting type the site lacks fails the update
        request("{\"op\": \"Modify\", \"nativeIdentity\": \"bob\", \"attributes\": [{\"name\": \"MeetingType\", \"value\": [\"13\"]}]}");
        assertEquals(List.of("13"), account("bob").get("MeetingType"));
        request("{\"op\": \"Modify\", \"nativeIdentity\": \"bob\", \"attributes\": [{\"name\": \"MeetingType\", \"value\": []}]}");
        // The empty Set is checked in the store under meetingTypes, the server's own field name.
        assertEquals(List.of(), stored("bob").get("meetingTypes"));
        // The rejected Add does not throw out of provision; failure takes the error text from the
        // first result line.
        String e = failure(request("{\"op\": \"Modify\", \"nativeIdentity\": \"bob\","
                + " \"attributes\": [{\"name\": \"MeetingType\", \"op\": \"Add\", \"value\": \"99\"}]}").get(0));
        assertTrue(e.contains("Invalid meeting type: 99"));
    }

    @Test
    void createRules() throws Exception {
        // the account type gives one role flag; an attendee gets no lab admin flag; a taken id or no password fails
        String ivy = "{\"op\": \"Create\", \"nativeIdentity\": \"%s\", \"attributes\": [{\"name\": \"Email\", \"value\": \"%s@webex.example.com\"},"
                + " {\"name\": \"*password*\", \"value\": \"Ivy-pass-1\"}, {\"name\": \"AccountType\", \"value\": \"%s\"},"
                + " {\"name\": \"LabAdmin\", \"value\": \"true\"}]}";
        // Both creates go in one plan. format fills in the id, the email's local part and the
        // account type, and both requests ask for LabAdmin.
        request(String.format(ivy, "ivy", "ivy", "SiteAdminWithViewOnly") + "," + String.format(ivy, "jo", "jo", "AttendeeOnly"));
        assertEquals("true", privilege(stored("ivy"), "roSiteAdmin"));
        assertEquals("true", privilege(stored("ivy"), "labAdmin"));
        assertEquals("true", privilege(stored("jo"), "attendeeOnly"));
        // jo asked for LabAdmin too, but as AttendeeOnly gets no labAdmin flag at all, so the
        // lookup gives null.
        assertNull(privilege(stored("jo"), "labAdmin"));
        // The id alice is already taken, so the create fails even though its email differs.
        String taken = failure(request(String.format(ivy, "alice", "al", "Host")).get(0));
        assertTrue(taken.contains("User already exists"));
        // The create has no *password* attribute, and the failure message speaks of password
        // criteria.
        String noPassword = failure(request(
                "{\"op\": \"Create\", \"nativeIdentity\": \"kim\", \"attributes\": [{\"name\": \"Email\", \"value\": \"kim@webex.example.com\"}]}").get(0));
        assertTrue(noPassword.contains("password criteria"));
    }

    @Test
    void aReadOnlyAdminReadsButChangesNothing() throws Exception {
        // The jobs now sign in as bob, whose account readsOneUser shows as a view-only site admin.
        attributes(app).put("webexID", "bob");
        attributes(app).put("password", "Bob-pass-1");
        assertEquals(5, Runner.run(app, "iterate", "account").size());
        String e = failure(request("{\"op\": \"Disable\", \"nativeIdentity\": \"alice\"}").get(0));
        assertTrue(e.contains("Access denied"));
        // The refused disable leaves alice activated in the store.
        assertEquals("ACTIVATED", stored("alice").get("active"));
    }
}
