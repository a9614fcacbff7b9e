package eldevan.connector.scim2;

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
import java.util.Date;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import eldevan.ConnectorException;
import eldevan.Filter;
import eldevan.ObjectNotFoundException;
import host.Runner;
import targets.rest.RestStandIn;
import targets.rest.scim2.Scim2Routes;

/**
 * SCIM2Connector's jobs, run as the host runs them from stubs/apps/scim2.json against the SCIM 2.0
 * stand-in (seeded from stubs/data/scim2) on a free port.
 */
class SCIM2ConnectorTest {

    /**
     * Schema URN of the enterprise user extension. Extension attributes such as department are
     * stored as a nested map under this key and are filtered by their full name.
     */
    static final String ENTERPRISE = "urn:ietf:params:scim:schemas:extension:enterprise:2.0:User";

    RestStandIn server;
    Map<String, Object> app;

    @TempDir
    Path tmp;

    @BeforeEach
    void setUp() throws Exception {
        server = RestStandIn.start(0, new Scim2Routes());
        // The base path is appended so the connector's requests reach the SCIM routes.
        app = definition("stubs/apps/scim2.json", "host", server.url() + Scim2Routes.BASE);
    }

    @AfterEach
    void tearDown() {
        server.stop();
    }

    List<String> provision(String requests) throws Exception {
        // requestsFile writes the comma-separated request objects to a file under tmp. The job
        // returns one line per request, in request order.
        return Runner.run(app, "provision", requestsFile(tmp, requests));
    }

    Map<String, Object> user(String id) {
        // Returns null when the id is absent, which deletesAnAccount relies on.
        return server.store().get("scim2_Users", id);
    }

    @SuppressWarnings("unchecked")
    List<String> members(String groupId) {
        return ((List<Map<String, Object>>) server.store().get("scim2_Groups", groupId).get("members")).stream()
                .map(m -> (String) m.get("value")).toList();
    }

    @Test
    void checksTheConnection() throws Exception {
        assertEquals(List.of("test: ok"), Runner.run(app, "test"));
        attributes(app).put("oauthBearerToken", "not-the-token");
        ConnectorException e = assertThrows(ConnectorException.class, () -> Runner.run(app, "test"));
        // A wrong bearer token surfaces as a ConnectorException whose message carries both the
        // HTTP status and the provider's error key.
        assertTrue(e.getMessage().contains("401") && e.getMessage().contains("err_scim_msg_incorrect_oauth2token"), e.getMessage());
    }

    @Test
    void aggregatesAccountsOverSeveralPages() throws Exception {
        // pages of 3: seven users in three requests
        List<String> users = Runner.run(app, "iterate", "account");
        assertEquals(7, users.size());
        // line picks the output line containing the quoted userName. Email keys are flattened as
        // emails.type.primary-or-secondary.value, so bjensen's work email is primary and her home
        // email is secondary.
        String babs = line(users, "\"bjensen\"");
        assertTrue(babs.contains("\"groups\":[\"g2001\",\"g2004\"]"), babs);
        assertTrue(babs.contains("\"emails.work.primary.value\":\"bjensen@example.com\""), babs);
        assertTrue(babs.contains("\"emails.home.secondary.value\":\"babs@jensen.org\""), babs);
        // department, stored under the enterprise extension, is reported under its short name
        // beside the core attributes.
        assertTrue(babs.contains("\"name.givenName\":\"Barbara\"") && babs.contains("\"department\":\"Sales\""), babs);
        // manager keeps its object form, holding only the value.
        assertTrue(line(users, "\"jsmith\"").contains("\"manager\":{\"value\":\"u1001\"}"));
        assertTrue(line(users, "\"rkumar\"").contains("\"*disabled*\":true"));
        // Neither the password nor the name's formatted sub-attribute reaches the output.
        assertFalse(babs.contains("password") || babs.contains("formatted"), babs);
    }

    @Test
    void aggregatesGroups() throws Exception {
        List<String> groups = Runner.run(app, "iterate", "group");
        assertEquals(5, groups.size());
        // Members are reported as user ids, and an empty group gives an empty list rather than a
        // missing key.
        assertTrue(line(groups, "Engineering").contains("\"members\":[\"u1002\",\"u1004\",\"u1007\"]"));
        assertTrue(line(groups, "Auditors").contains("\"members\":[]"));
    }

    @Test
    void readsOneAccount() throws Exception {
        String john = Runner.run(app, "get", "account", "u1002").get(0);
        assertTrue(john.contains("\"userName\":\"jsmith\"") && john.contains("\"groups\":[\"g2002\",\"g2004\"]"), john);
        assertThrows(ObjectNotFoundException.class, () -> Runner.run(app, "get", "account", "u9999"));
    }

    @Test
    void aggregatesWithAFilter() throws Exception {
        // Filter strings use the connector's operator names, such as EQ and STARTS_WITH, not
        // SCIM's.
        List<String> engineers = Runner.run(app, "iterate", "account", "title EQ Engineer");
        assertEquals(2, engineers.size());
        assertTrue(line(engineers, "jsmith").length() > 0 && line(engineers, "rkumar").length() > 0);
        // an extension's attribute goes by its full name
        assertEquals(2, Runner.run(app, "iterate", "account", ENTERPRISE + ":department EQ Finance").size());
        // A filter that matches nothing yields no lines rather than an error.
        assertEquals(List.of(), Runner.run(app, "iterate", "account", "userName STARTS_WITH zz"));
    }

    @Test
    @SuppressWarnings("unchecked")
    void createsAnAccountWithAGroup() throws Exception {
        String out = provision("{\"op\": \"Create\", \"nativeIdentity\": \"kdoe\", \"attributes\": ["
                + "{\"name\": \"userName\", \"value\": \"kdoe\"}, {\"name\": \"name.familyName\", \"value\": \"Doe\"},"
                + "{\"name\": \"emails.work.primary.value\", \"value\": \"kdoe@example.com\"},"
                + "{\"name\": \"department\", \"value\": \"Audit\"}, {\"name\": \"password\", \"value\": \"Kim-pass-1\"},"
                + "{\"name\": \"groups\", \"value\": [\"g2005\"]}]}").get(0);
        assertTrue(out.contains("\"status\":\"Committed\"") && out.contains("\"groups\":[\"g2005\"]"), out);
        Map<String, Object> kim = server.store().list("scim2_Users").stream().filter(u -> "kdoe".equals(u.get("userName"))).findFirst().get();
        assertEquals("Kim-pass-1", kim.get("password"));
        assertEquals("Audit", ((Map<String, Object>) kim.get(ENTERPRISE)).get("department"));
        assertEquals("Doe", ((Map<String, Object>) kim.get("name")).get("familyName"));
        // emails.work.primary.value becomes one email entry with type work and primary true.
        assertEquals(List.of(Map.of("value", "kdoe@example.com", "type", "work", "primary", true)), kim.get("emails"));
        assertEquals(List.of(kim.get("id")), members("g2005"));
    }

    @Test
    @SuppressWarnings("unchecked")
    void modifiesAnAccountAndItsGroups() throws Exception {
        String out = provision("{\"op\": \"Modify\", \"nativeIdentity\": \"u1002\", \"attributes\": ["
                + "{\"name\": \"title\", \"value\": \"Senior Engineer\"}, {\"name\": \"name.givenName\", \"value\": \"Johnny\"},"
                + "{\"name\": \"groups\", \"op\": \"Add\", \"value\": [\"g2003\"]},"
                + "{\"name\": \"groups\", \"op\": \"Remove\", \"value\": [\"g2002\"]}]}").get(0);
        // The reported groups show g2003 added beside the untouched g2004, with g2002 gone.
        assertTrue(out.contains("\"groups\":[\"g2003\",\"g2004\"]"), out);
        assertEquals("Senior Engineer", user("u1002").get("title"));
        // a complex attribute's other sub-attributes stay
        assertEquals(Map.of("formatted", "John Smith", "familyName", "Smith", "givenName", "Johnny"), user("u1002").get("name"));
        assertTrue(members("g2003").contains("u1002"));
        assertFalse(members("g2002").contains("u1002"));
    }

    @Test
    void modifiesTwoValuesOfAMultiValuedAttribute() throws Exception {
        String out = provision("{\"op\": \"Modify\", \"nativeIdentity\": \"u1002\", \"attributes\": ["
                + "{\"name\": \"emails.work.primary.value\", \"value\": \"john@work.example\"},"
                + "{\"name\": \"emails.home.secondary.value\", \"value\": \"john@home.example\"}]}").get(0);
        assertTrue(out.contains("\"status\":\"Committed\""), out);
        // Each dotted name changes its own entry: the work entry becomes primary true and the home
        // entry primary false, each with its new value.
        assertEquals(List.of(Map.of("type", "work", "value", "john@work.example", "primary", true),
                Map.of("type", "home", "value", "john@home.example", "primary", false)), user("u1002").get("emails"));
    }

    @Test
    void setsAnAccountsGroupsAndKeepsTheirOtherMembers() throws Exception {
        // a Set of groups puts the user in exactly those groups and keeps their other members (PATCH, then PUT)
        provision("{\"op\": \"Modify\", \"nativeIdentity\": \"u1002\", \"attributes\": [{\"name\": \"groups\", \"value\": [\"g2003\", \"g2004\"]}]}");
        // Switching to PUT for the Create shows that groups are set the same way under both
        // settings.
        attributes(app).put("usePatch", "false");
        provision("{\"op\": \"Create\", \"nativeIdentity\": \"kdoe\", \"attributes\": ["
                + "{\"name\": \"userName\", \"value\": \"kdoe\"}, {\"name\": \"groups\", \"value\": [\"g2001\"]}]}");
        Object kimId = server.store().list("scim2_Users").stream().filter(u -> "kdoe".equals(u.get("userName"))).findFirst().get().get("id");
        // u1002 is appended after the group's existing members.
        assertEquals(List.of("u1003", "u1006", "u1002"), members("g2003"));
        // The Set dropped u1002 from g2002, which the Set did not list, and the group's other
        // members stayed.
        assertEquals(List.of("u1004", "u1007"), members("g2002"));
        // g2004 keeps all seven members, u1002 among them, because the Set listed it.
        assertEquals(7, members("g2004").size());
        // The new user is appended after g2001's seeded members.
        assertEquals(List.of("u1001", "u1005", kimId), members("g2001"));
    }

    @Test
    void disablesAndEnables() throws Exception {
        // Disable and Enable become the stored boolean active on each user.
        provision("{\"op\": \"Disable\", \"nativeIdentity\": \"u1005\"}, {\"op\": \"Enable\", \"nativeIdentity\": \"u1004\"}");
        assertEquals(false, user("u1005").get("active"));
        assertEquals(true, user("u1004").get("active"));
    }

    @Test
    void setsAPassword() throws Exception {
        String out = provision("{\"op\": \"Modify\", \"nativeIdentity\": \"u1003\", \"attributes\": [{\"name\": \"password\", \"value\": \"Mei-pass-2\"}]}").get(0);
        // The result line does not echo the password value.
        assertTrue(out.contains("\"status\":\"Committed\"") && !out.contains("Mei-pass-2"), out);
        assertEquals("Mei-pass-2", user("u1003").get("password"));
    }

    @Test
    void deletesAnAccount() throws Exception {
        assertTrue(provision("{\"op\": \"Delete\", \"nativeIdentity\": \"u1007\"}").get(0).contains("Committed"));
        assertNull(user("u1007"));
        // Deleting a user also removes it from the members of its groups.
        assertFalse(members("g2002").contains("u1007"));
        // A second Delete of the same id reports ObjectNotFoundException in its result line
        // instead of throwing.
        assertTrue(failure(provision("{\"op\": \"Delete\", \"nativeIdentity\": \"u1007\"}").get(0)).contains("ObjectNotFoundException"));
    }

    @Test
    void createsAndDeletesGroups() throws Exception {
        // The file holds two group requests, and the first output line is the Create's result.
        String out = provision("{\"objectType\": \"group\", \"op\": \"Create\", \"nativeIdentity\": \"Contractors\", \"attributes\": ["
                + "{\"name\": \"displayName\", \"value\": \"Contractors\"}, {\"name\": \"members\", \"value\": [\"u1006\"]}]},"
                + "{\"objectType\": \"group\", \"op\": \"Delete\", \"nativeIdentity\": \"g2001\"}").get(0);
        assertTrue(out.contains("\"displayName\":\"Contractors\",\"members\":[\"u1006\"]"), out);
        assertTrue(server.store().list("scim2_Groups").stream().anyMatch(g -> "Contractors".equals(g.get("displayName"))));
        assertNull(server.store().get("scim2_Groups", "g2001"));
        // Deleting g2001 also removes it from u1001's groups.
        assertFalse(Runner.run(app, "get", "account", "u1001").get(0).contains("g2001"));
    }

    // ---- rules and error paths

    @Test
    @SuppressWarnings("unchecked")
    void updatesWithPutWhereThePatchIsNotUsed() throws Exception {
        // usePatch false: the account is read, changed and sent whole; groups still go by PATCH of the group
        attributes(app).put("usePatch", "false");
        String out = provision("{\"op\": \"Modify\", \"nativeIdentity\": \"u1001\", \"attributes\": ["
                + "{\"name\": \"title\", \"value\": \"Head Guide\"}, {\"name\": \"department\", \"value\": \"Tours\"},"
                + "{\"name\": \"groups\", \"op\": \"Remove\", \"value\": [\"g2004\"]}]}").get(0);
        // Groups still drop g2004 while usePatch is false.
        assertTrue(out.contains("\"title\":\"Head Guide\"") && out.contains("\"groups\":[\"g2001\"]"), out);
        Map<String, Object> babs = user("u1001");
        assertEquals("Tours", ((Map<String, Object>) babs.get(ENTERPRISE)).get("department"));
        // Extension values that are not in the request, and both emails, survive the full PUT.
        assertEquals("701984", ((Map<String, Object>) babs.get(ENTERPRISE)).get("employeeNumber"));
        assertEquals(2, ((List<Object>) babs.get("emails")).size());
        // the password is never read back, so a PUT leaves it as it was
        assertEquals("Init-bjensen-1", babs.get("password"));
    }

    @Test
    void reportsWhatTheProviderRefuses() throws Exception {
        // a userName in use: 409 uniqueness
        String dup = provision("{\"op\": \"Create\", \"nativeIdentity\": \"x\", \"attributes\": [{\"name\": \"userName\", \"value\": \"BJensen\"}]}").get(0);
        // BJensen differs from the seeded bjensen only in case, yet it is still refused.
        assertTrue(dup.contains("\"status\":\"Failed\"") && dup.contains("uniqueness"), dup);
        // a group that does not exist: the membership fails and so does the request
        String noGroup = provision("{\"op\": \"Modify\", \"nativeIdentity\": \"u1003\", \"attributes\": ["
                + "{\"name\": \"groups\", \"op\": \"Add\", \"value\": [\"g9999\"]}]}").get(0);
        // A failed membership change fails the whole request, with the 404 in its result.
        assertTrue(noGroup.contains("\"status\":\"Failed\"") && noGroup.contains("404"), noGroup);
        // an expired token mid-way: the aggregation stops with the provider's 401
        attributes(app).put("oauthBearerToken", "not-the-token");
        // Unlike provisioning, iteration throws instead of returning a failed line.
        assertTrue(assertThrows(ConnectorException.class, () -> Runner.run(app, "iterate", "account")).getMessage().contains("401"));
    }

    @Test
    void aggregatesWhatChangedSinceTheLastRun() throws Exception {
        // delta: meta.lastModified after the date of the last run (u1005 to u1007 in the seed)
        List<String> changed = Runner.run(app, "iterate", "account", "--deltaAggregation=true",
                "--lastAggregationDate_account=2024-03-06T00:00:00Z");
        assertEquals(3, changed.size());
        assertTrue(line(changed, "agarcia").length() > 0 && line(changed, "lwalker").length() > 0);
        // The Modify updates u1001's lastModified, so the same delta query then yields four users.
        provision("{\"op\": \"Modify\", \"nativeIdentity\": \"u1001\", \"attributes\": [{\"name\": \"title\", \"value\": \"Lead\"}]}");
        assertEquals(4, Runner.run(app, "iterate", "account", "--deltaAggregation=true",
                "--lastAggregationDate_account=2024-03-06T00:00:00Z").size());
    }

    @Test
    void buildsScimFilters() {
        Filter and = new Filter(Filter.Conjunct.AND);
        // An AND filter joins its parts in parentheses. A fourth argument of true negates the
        // operator, so the active condition becomes ne.
        and.add("title", Filter.Operator.EQ, "Engineer");
        and.add("active", Filter.Operator.EQ, true, true);
        assertEquals("(title eq \"Engineer\" and active ne true)", SCIM2FilterBuilder.buildFilter(and));
        // SUBSTRING maps to co, and an embedded double quote is escaped with a backslash.
        assertEquals("userName co \"a\\\"b\"", SCIM2FilterBuilder.buildFilter(new Filter("userName", Filter.Operator.SUBSTRING, "a\"b")));
        // Negated NULL becomes pr. Plain NULL and negated GT have no form here and throw
        // ConnectorException.
        assertEquals("email pr", SCIM2FilterBuilder.buildFilter(new Filter("email", Filter.Operator.NULL, null, true)));
        // A Date is written in UTC to the second: new Date(0) gives 1970-01-01T00:00:00Z.
        assertEquals("meta.lastModified gt \"1970-01-01T00:00:00Z\"",
                SCIM2FilterBuilder.buildFilter(new Filter("meta.lastModified", Filter.Operator.GT, new Date(0))));
        assertThrows(ConnectorException.class, () -> SCIM2FilterBuilder.buildFilter(new Filter("email", Filter.Operator.NULL, null)));
        assertThrows(ConnectorException.class, () -> SCIM2FilterBuilder.buildFilter(new Filter("title", Filter.Operator.GT, "x", true)));
    }
}
