/*
 * Runs the SCIM connector's jobs through the host Runner against a SCIM 1.1 REST server started
 * fresh for each test, and checks both the job output and the server's own store. setUp starts the
 * server on a free port and builds the app definition with the server URL plus /scim/v1 under the
 * host key; tearDown stops the server, so every test starts from the seeded data. The helpers
 * stored, user and memberIds read records straight from the store, which lets tests confirm what
 * provisioning wrote, such as passwords and member lists. One test builds the connector class
 * directly to check schema discovery.
 */
package eldevan.connector;

import static host.Jobs.attributes;
import static host.Jobs.definition;
import static host.Jobs.failure;
import static host.Jobs.line;
import static host.Jobs.requestsFile;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Path;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import eldevan.ConnectorConfig;
import eldevan.ConnectorException;
import eldevan.ObjectNotFoundException;
import eldevan.Schema;
import host.Runner;
import targets.rest.RestStandIn;
import targets.rest.scim.Scim11Routes;

/**
 * SCIMConnector's jobs, run as the host runs them from stubs/apps/scim.json against the SCIM 1.1
 * provider stand-in (seeded from stubs/data/scim) on a free port.
 */
class SCIMConnectorTest {

    /**
     * Restarted for every test; its store holds the records that the helper methods read.
     */
    RestStandIn server;
    /**
     * Definition whose attributes map tests change in place; the change lasts for one test only.
     */
    Map<String, Object> app;

    @TempDir
    Path tmp;

    @BeforeEach
    void setUp() throws Exception {
        server = RestStandIn.start(0, new Scim11Routes());
        // The base URL is only known once the server has started, so the definition is built after
        // start.
        app = definition("stubs/apps/scim.json", "host", server.url() + "/scim/v1");
    }

    @AfterEach
    void tearDown() {
        server.stop();
    }

    /**
     * Store collections are named scim. followed by the kind, such as scim.Users; the delete
     * checks rely on it giving null for an id that is not there.
     */
    Map<String, Object> stored(String kind, String id) {
        return server.store().get("scim." + kind, id);
    }

    /**
     * Used for records whose id the server assigns, such as a newly created user; gives null when
     * no userName matches.
     */
    Map<String, Object> user(String userName) {
        return server.store().list("scim.Users").stream().filter(u -> userName.equals(u.get("userName"))).findFirst().orElse(null);
    }

    /**
     * Group members are stored as maps, and only each member's value, its id, is returned, in
     * stored order.
     */
    @SuppressWarnings("unchecked")
    List<Object> memberIds(String groupId) {
        return ((List<Map<String, Object>>) stored("Groups", groupId).get("members")).stream().map(m -> m.get("value"))
                .collect(Collectors.toList());
    }

    List<String> provision(String requests) throws Exception {
        return Runner.run(app, "provision", requestsFile(tmp, requests));
    }

    @Test
    void checksTheConnection() throws Exception {
        assertEquals(List.of("test: ok"), Runner.run(app, "test"));
        attributes(app).put("password", "wrong");
        // Basic credentials with a wrong password are refused with this message.
        assertTrue(assertThrows(ConnectorException.class, () -> Runner.run(app, "test")).getMessage().contains("Invalid credentials"));
        // a Bearer token instead of Basic credentials
        attributes(app).put("authType", "apiToken");
        attributes(app).put("apiToken", "scim-token-4f2a9c");
        // The token alone is enough: the wrong password left in the attributes does not block the
        // check.
        assertEquals(List.of("test: ok"), Runner.run(app, "test"));
    }

    @Test
    void aggregatesAccountsOverPages() throws Exception {
        // pages of 2: three queries for five users
        List<String> users = Runner.run(app, "iterate", "account");
        assertEquals(5, users.size());
        // only direct groups: All Staff holds alice through Engineering
        assertTrue(line(users, "\"alice\"").contains("\"groups\":[\"g01\"]"));
        assertTrue(line(users, "\"alice\"").contains("\"department\":\"Engineering\""));
        assertTrue(line(users, "\"alice\"").contains("\"givenName\":\"Alice\""));
        // Multi-valued emails are reduced to their plain values.
        assertTrue(line(users, "\"bob\"").contains("\"emails\":[\"bob@example.com\",\"bob@home.example\"]"));
        assertTrue(line(users, "\"carol\"").contains("\"*disabled*\":true"));
        assertTrue(line(users, "\"dave\"").contains("\"groups\":[\"g03\",\"g04\"]"));
    }

    @Test
    void aggregatesGroups() throws Exception {
        List<String> groups = Runner.run(app, "iterate", "group");
        assertEquals(5, groups.size());
        // memberGroups lists only the member groups, while members mixes group and user ids.
        assertTrue(line(groups, "All Staff").contains("\"memberGroups\":[\"g01\",\"g02\"]"));
        assertTrue(line(groups, "All Staff").contains("\"members\":[\"g01\",\"g02\",\"u1004\"]"));
        // A group with no member groups gets no memberGroups key at all.
        assertFalse(line(groups, "Engineering").contains("memberGroups"));
    }

    @Test
    void readsOneAccount() throws Exception {
        String bob = Runner.run(app, "get", "account", "u1002").get(0);
        assertTrue(bob.contains("\"userName\":\"bob\"") && bob.contains("\"familyName\":\"Baker\""));
        assertTrue(Runner.run(app, "get", "group", "g04").get(0).contains("\"members\":[\"u1004\",\"u1005\"]"));
        assertThrows(ObjectNotFoundException.class, () -> Runner.run(app, "get", "account", "u9999"));
    }

    @Test
    void aggregatesWithTheConfiguredFilter() throws Exception {
        // The filter is given as a job option in SCIM filter syntax; two users match it.
        List<String> engineers = Runner.run(app, "iterate", "account", "--accountFilterString=title eq \"Engineer\" and active eq true");
        assertEquals(2, engineers.size());
        assertTrue(line(engineers, "\"alice\"").length() > 0 && line(engineers, "\"bob\"").length() > 0);
        // Exactly one group's displayName matches the sw prefix filter.
        assertEquals(1, Runner.run(app, "iterate", "group", "--groupFilterString=displayName sw \"fin\"").size());
        // the connector takes no filter of its own
        assertTrue(assertThrows(ConnectorException.class, () -> Runner.run(app, "iterate", "account", "title EQ Engineer"))
                .getMessage().contains("Filtering currently not supported"));
    }

    @Test
    @SuppressWarnings("unchecked")
    void provisionsThePlan() throws Exception {
        // Twelve result lines from the plan file; the checks that follow read the server's store,
        // not the job output.
        List<String> out = Runner.run(app, "provision", "stubs/plans/scim.json");
        assertEquals(12, out.size());
        assertTrue(out.stream().allMatch(l -> l.contains("\"status\":\"Committed\"")), out.toString());
        // create, with a group and a password
        Map<String, Object> frank = user("frank");
        assertEquals("Frank-pass-1", frank.get("password"));
        assertEquals("Fisher", ((Map<String, Object>) frank.get("name")).get("familyName"));
        // frank's id is assigned by the server, so it is taken from the stored record before the
        // membership check.
        assertTrue(memberIds("g02").contains(frank.get("id")));
        // modify: title, a group added and one removed
        assertEquals("Lead Engineer", stored("Users", "u1001").get("title"));
        assertTrue(memberIds("g04").contains("u1001"));
        assertFalse(memberIds("g01").contains("u1001"));
        // password, disable, enable, delete
        assertEquals("Bob-pass-2", stored("Users", "u1002").get("password"));
        // Disable and Enable are stored as the boolean active attribute.
        assertEquals(false, stored("Users", "u1002").get("active"));
        assertEquals(true, stored("Users", "u1003").get("active"));
        assertNull(stored("Users", "u1005"));
        // Deleting the user also drops it from the member list of the group that held it.
        assertFalse(memberIds("g04").contains("u1005"));
        // groups: created with a member, renamed, deleted
        Map<String, Object> auditors = server.store().list("scim.Groups").stream()
                .filter(g -> "Auditors".equals(g.get("displayName"))).findFirst().get();
        assertEquals(List.of("u1003"), memberIds((String) auditors.get("id")));
        assertEquals("Customer Support", stored("Groups", "g04").get("displayName"));
        assertNull(stored("Groups", "g05"));
    }

    @Test
    void updatesByPutWhenThePatchIsNotSupported() throws Exception {
        // the provider is asked once; a stored answer is kept in the configuration
        attributes(app).put("HttpPatchSupport", "false");
        List<String> out = provision(
                "{\"objectType\": \"account\", \"op\": \"Modify\", \"nativeIdentity\": \"u1002\","
                        + " \"attributes\": [{\"name\": \"title\", \"value\": \"Architect\"},"
                        + " {\"name\": \"groups\", \"op\": \"Set\", \"value\": [\"g02\", \"g04\"]}]},"
                        + "{\"objectType\": \"group\", \"op\": \"Modify\", \"nativeIdentity\": \"g02\","
                        + " \"attributes\": [{\"name\": \"members\", \"op\": \"Remove\", \"value\": [\"u1003\"]}]}");
        // Passing out as the message shows every result when the check fails.
        assertTrue(out.get(0).contains("\"title\":\"Architect\""), out.toString());
        // the PUT keeps what was not changed
        assertEquals("bob@example.com", ((List<Map<String, Object>>) (List<?>) stored("Users", "u1002").get("emails")).get(0).get("value"));
        // The stored password stays as it was after the PUT.
        assertEquals("Bob-pass-1", stored("Users", "u1002").get("password"));
        // Set: g01 left, g02 and g04 joined; the group's Remove took carol out
        assertFalse(memberIds("g01").contains("u1002"));
        // g02 ends holding only u1002: joined by the account's Set while u1003 was removed by the
        // group request.
        assertEquals(List.of("u1002"), memberIds("g02"));
        assertTrue(memberIds("g04").contains("u1002"));
    }

    @Test
    @SuppressWarnings("unchecked")
    void writesTheTypesOfAMultiValuedAttributeByPut() throws Exception {
        // the values read keep their types, and a new one gets the attribute's default
        attributes(app).put("HttpPatchSupport", "false");
        provision("{\"objectType\": \"account\", \"op\": \"Modify\", \"nativeIdentity\": \"u1002\","
                + " \"attributes\": [{\"name\": \"emails\", \"op\": \"Add\", \"value\": [\"bob@new.example\"]}]}");
        // The two read values keep work and home, and the added address gets work, the attribute's
        // default.
        assertEquals(List.of("work", "home", "work"), ((List<Map<String, Object>>) stored("Users", "u1002").get("emails")).stream()
                .map(m -> m.get("type")).collect(Collectors.toList()));
    }

    @Test
    void discoversTheSchemaFromTheProvider() throws Exception {
        // configure takes the definition's attributes, and setObjectType must come before each
        // discoverSchema call, since the result depends on the object type.
        SCIMConnector conn = new SCIMConnector();
        conn.configure(new ConnectorConfig("scim", attributes(app), null), null);
        conn.setObjectType("account");
        Schema schema = conn.discoverSchema();
        Map<String, Schema.Attribute> byName = schema.getAttributes().stream()
                .collect(Collectors.toMap(Schema.Attribute::getName, a -> a));
        assertEquals(Schema.Type.BOOLEAN, byName.get("active").getType());
        // complex attributes are carried as strings
        assertEquals(Schema.Type.STRING, byName.get("name").getType());
        assertTrue(byName.get("emails").isMulti());
        conn.setObjectType("group");
        // After switching the type to group, the discovered schema has a multi-valued members
        // attribute.
        assertTrue(conn.discoverSchema().getAttributes().stream().anyMatch(a -> a.getName().equals("members") && a.isMulti()));
    }

    @Test
    void refusesWhatTheProviderRefuses() throws Exception {
        // a taken userName: 409
        assertTrue(failure(provision(
                "{\"objectType\": \"account\", \"op\": \"Create\", \"nativeIdentity\": \"bob\","
                        + " \"attributes\": [{\"name\": \"userName\", \"value\": \"BOB\"}]}").get(0)).contains("already taken"));
        // Deleting an unknown user fails; only the word Exception is required in the failure text.
        assertTrue(failure(provision(
                "{\"objectType\": \"account\", \"op\": \"Delete\", \"nativeIdentity\": \"u9999\"}").get(0)).contains("Exception"));
        // a group that doesn't exist: the member can't be added
        assertTrue(failure(provision(
                "{\"objectType\": \"account\", \"op\": \"Modify\", \"nativeIdentity\": \"u1001\","
                        + " \"attributes\": [{\"name\": \"groups\", \"op\": \"Add\", \"value\": [\"g99\"]}]}").get(0)).contains("modifyGroups"));
    }

    @Test
    void replacesAStaleOAuthTokenOnce() throws Exception {
        Map<String, Object> a = attributes(app);
        a.put("authType", "oauth2");
        a.put("grant_type", "CLIENT_CREDENTIALS");
        a.put("token_url", server.url() + "/scim/v1/oauth/token");
        a.put("client_id", "scim-client");
        a.put("client_secret", "Client-secret-1");
        // An expired stored token: the connection check only passes if the connector gets a new
        // token with the client credentials and tries again.
        a.put("oauthTokenInfo", "{\"access_token\": \"expired-token\"}");
        assertEquals(List.of("test: ok"), Runner.run(app, "test"));
        // a client the provider doesn't know gets no token
        a.put("client_secret", "wrong");
        // With a wrong client secret the new token can't be obtained, and the error says token
        // generation failed.
        assertTrue(assertThrows(ConnectorException.class, () -> Runner.run(app, "test")).getMessage().contains("Token generation failed"));
    }
}
