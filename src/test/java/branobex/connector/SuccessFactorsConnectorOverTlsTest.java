package branobex.connector;

import static host.Jobs.requestsFile;
import static host.Jobs.set;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTimeoutPreemptively;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.net.URI;
import java.nio.file.Path;
import java.time.Duration;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import branobex.connector.successfactors.CodeNameEnum;
import branobex.connector.successfactors.SFMasterData;
import branobex.connector.successfactors.batch.SuccessFactorsBatchResponseParser;
import branobex.connector.successfactors.odata.SuccessFactorsRestApi;
import branobex.object.Application;
import host.Runner;
import targets.rest.RestStandIn;
import targets.rest.successfactors.SuccessFactorsRoutes;

/**
 * SuccessFactorsConnector's jobs, run as the host runs them from stubs/apps/successfactors.json,
 * against the SuccessFactors stand-in over TLS on a free port (the connector accepts only an https
 * base URL): OData sign-in and reads, SFAPI through the SOAP client stand-in.
 */
class SuccessFactorsConnectorOverTlsTest {

    /**
     * Replaced before each test, so no test sees users changed by another.
     */
    RestStandIn server;
    Map<String, Object> app;

    @BeforeEach
    void setUp() throws Exception {
        server = RestStandIn.startHttps(0, new SuccessFactorsRoutes());
        app = Runner.readJson("stubs/apps/successfactors.json");
        String url = "https://localhost:" + URI.create(server.url()).getPort();
        set(app, "baseUrl", url, "apiServerUrl", url);
    }

    @AfterEach
    void tearDown() {
        // Frees the port and drops the users this test changed.
        server.stop();
    }

    @Test
    void checksTheConnection() throws Exception {
        // With the credentials from the app file both sign-ins succeed, and the job prints a
        // single line.
        assertEquals(List.of("test: ok"), Runner.run(app, "test"));
        // the SFAPI login refuses a wrong password, the OData sign-in an unknown client id
        set(app, "password", "wrong");
        // The refused login must surface as a ConnectorException whose message carries the
        // INVALID_CREDENTIAL code.
        ConnectorException login = assertThrows(ConnectorException.class, () -> Runner.run(app, "test"));
        assertTrue(login.getMessage().contains("INVALID_CREDENTIAL"), login.getMessage());
        set(app, "password", "SF-standin-pass-1");
        set(app, "clientID", "OTHER");
        // The password is restored first, so this failure can only come from the OAuth step with
        // the unknown client id.
        ConnectorException oauth = assertThrows(ConnectorException.class, () -> Runner.run(app, "test"));
        assertTrue(oauth.getMessage().contains("unknown client_id"), oauth.getMessage());
        // only an https base URL is accepted
        set(app, "baseUrl", "http://localhost:1");
        // Only the exception type is checked here; an http URL to port 1 must fail before any
        // message matters.
        assertThrows(ConnectorException.class, () -> Runner.run(app, "test"));
    }

    @Test
    void aggregatesAccounts() throws Exception {
        // the OData users, each with the employment data of its CompoundEmployee record, codes as labels
        List<String> accounts = Runner.run(app, "iterate", "account");
        assertEquals(3, accounts.size());
        assertTrue(accounts.get(2).contains("\"identity\":\"asmith\""), accounts.get(2));
        // Employment data from the CompoundEmployee record appears as the label Engineering rather
        // than a code.
        assertTrue(accounts.get(2).contains("\"Department\":\"Engineering\""), accounts.get(2));
        assertTrue(accounts.get(2).contains("\"User.Email\":\"asmith@example.com\""), accounts.get(2));
    }

    @Test
    void getsOneAccount() throws Exception {
        String jdoe = Runner.run(app, "get", "account", "jdoe").get(0);
        // The substring requires Department to be followed directly by Company in the serialized
        // line.
        assertTrue(jdoe.contains("\"Department\":\"Finance\",\"Company\":\"Example Co\""), jdoe);
        // An unknown user must give the ObjectNotFoundException subtype, not a plain
        // ConnectorException.
        assertThrows(ObjectNotFoundException.class, () -> Runner.run(app, "get", "account", "nobody"));
    }

    @Test
    void aggregatesNoAccountsWhenNoUserIsActive(@TempDir Path tmp) throws Exception {
        // Template for one Disable request; it is formatted once for each of the three seeded
        // users and comma-joined into one plan file.
        String request = "{\"objectType\": \"account\", \"op\": \"Disable\", \"nativeIdentity\": \"%s\"}";
        Runner.run(app, "provision", requestsFile(tmp, String.format(request, "sfadmin") + "," + String.format(request, "jdoe")
                + "," + String.format(request, "asmith")));
        // Once all three users are disabled, the iteration returns an empty list, so inactive
        // users are left out.
        assertEquals(List.of(), Runner.run(app, "iterate", "account"));
    }

    @Test
    void endsTheReferenceDataAtALaterPageWithoutABody() {
        // the first page links a second one, which comes back as no body
        SuccessFactorsRestApi api = new SuccessFactorsRestApi(Map.of()) {
            // Counts the calls; the first call returns a page linking __next, and every later call
            // returns null.
            int pages;
            @Override
            public String executeGetRequest(String url, Map<String, String> requestProperties) {
                // The post-increment compares the old value: the first call sees 0 and gets the
                // JSON, the second sees 1 and gets null.
                return pages++ == 0 ? "{\"d\":{\"results\":[{\"externalCode\":\"FIN\",\"name_defaultValue\":\"Finance\"}],\"__next\":\"page2\"}}" : null;
            }
        };
        // The 10-second preemptive timeout fails the test if the paging loop never ends on the
        // null page. The one result maps externalCode FIN to name_defaultValue Finance.
        assertEquals(Map.of("FIN", "Finance"), assertTimeoutPreemptively(Duration.ofSeconds(10), () -> new SFMasterData(new Application())
                .generateReferanceData("page1", CodeNameEnum.DEPARTMENT, "externalCode", "name_defaultValue", api)));
    }

    @Test
    void readsABatchTwiceWithTheRootPathBesideTheMappings() {
        // A mutable map holds rootPath next to the real userId mapping. The same map is passed to
        // both parses, and both must give the same second row.
        Map<String, String> mappings = new HashMap<>(Map.of("rootPath", "$.d.results", "userId", "$.userId"));
        // One multipart part with boundary b wraps an HTTP 200 response whose JSON lists jdoe and
        // then asmith under d.results.
        String batch = "--b\r\nContent-Type: application/http\r\n\r\nHTTP/1.1 200 OK\r\nContent-Type: application/json;charset=utf-8\r\n\r\n"
                + "{\"d\":{\"results\":[{\"userId\":\"jdoe\"},{\"userId\":\"asmith\"}]}}\r\n--b--";
        SuccessFactorsBatchResponseParser parser = new SuccessFactorsBatchResponseParser();
        // The boundary b used in the batch text is the one named in this Content-Type header, set
        // before parsing.
        parser.setHeaders(Map.of("Content-Type", "multipart/mixed;boundary=b"));
        // Row 1 is the second result, asmith; the second argument is passed as null.
        assertEquals("asmith", parser.parseResources(batch, null, mappings).get(1).get("userId"));
        assertEquals("asmith", parser.parseResources(batch, null, mappings).get(1).get("userId"));
    }

    @Test
    void readsAChangeSetWithANoContentPart() {
        // a 204 part has no Content-Type line; the other part has one without a parameter
        String batch = "--b\r\nContent-Type: multipart/mixed; boundary=cs\r\n\r\n--cs\r\nContent-Type: application/http\r\n\r\n"
                + "HTTP/1.1 204 No Content\r\n\r\n\r\n--cs\r\nContent-Type: application/http\r\n\r\nHTTP/1.1 200 OK\r\n"
                + "Content-Type: application/json\r\n\r\n{\"d\":[{\"key\":\"jdoe\"}]}\r\n--cs--\r\n\r\n--b--";
        // The outer boundary b comes from the header; the inner changeset boundary cs comes from
        // the part's own Content-Type line.
        SuccessFactorsBatchResponseParser parser = new SuccessFactorsBatchResponseParser();
        parser.setHeaders(Map.of("Content-Type", "multipart/mixed;boundary=b"));
        // Only one row is expected: the 204 part adds none, and the 200 part maps $.d[*].key to a
        // list holding jdoe.
        assertEquals(List.of(Map.of("UserKey", List.of("jdoe"))), parser.parseResources(batch, null, Map.of("UserKey", "$.d[*].key")));
    }

    @Test
    void aggregatesGroupsAndRoles() throws Exception {
        List<String> groups = Runner.run(app, "iterate", "group");
        assertEquals(2, groups.size());
        // The first group's identity 1001 must be followed directly by its displayName.
        assertTrue(groups.get(0).contains("\"identity\":\"1001\",\"displayName\":\"HR Admins\""), groups.get(0));
        List<String> roles = Runner.run(app, "iterate", "role");
        assertEquals(2, roles.size());
        // a role's groups are the access groups of its active rules
        assertTrue(roles.get(0).contains("\"Groups\":[\"1001\"]"), roles.get(0));
    }

    @Test
    void getsOneGroupOrRole() throws Exception {
        // Single reads of group 1002 and role 12 by their ids.
        assertTrue(Runner.run(app, "get", "group", "1002").get(0).contains("\"GroupName\":\"Managers\""));
        assertTrue(Runner.run(app, "get", "role", "12").get(0).contains("\"RoleName\":\"Employee Self Service\""));
        // A missing group gives a plain ConnectorException carrying the COE0018 code, unlike the
        // ObjectNotFoundException of a missing account.
        ConnectorException missing = assertThrows(ConnectorException.class, () -> Runner.run(app, "get", "group", "9999"));
        assertTrue(missing.getMessage().contains("COE0018"), missing.getMessage());
    }

    @Test
    void provisionsThroughBatchUpserts() throws Exception {
        // create, modify and disable go as $batch upserts of User; the stand-in applies them to its users
        String result = Runner.run(app, "provision", "stubs/plans/successfactors.json").get(0);
        // The first output line is the plan's result.
        assertTrue(result.contains("\"status\":\"committed\""), result);
        // Each check covers one operation of the plan: bwayne was created, jdoe's email modified
        // and asmith disabled.
        assertTrue(Runner.run(app, "get", "account", "bwayne").get(0).contains("\"User.FirstName\":\"Bruce\""));
        assertTrue(Runner.run(app, "get", "account", "jdoe").get(0).contains("\"User.Email\":\"john.doe@example.com\""));
        assertTrue(Runner.run(app, "get", "account", "asmith").get(0).contains("\"User.Status\":\"inactive\""));
    }

    @Test
    void disablesAndEnablesWithoutAttributes(@TempDir Path tmp) throws Exception {
        // the host sends a plain Disable or Enable with no attribute requests
        String request = "{\"objectType\": \"account\", \"op\": \"%s\", \"nativeIdentity\": \"jdoe\"}";
        // The Disable is committed even though it carries no attribute requests.
        assertTrue(Runner.run(app, "provision", requestsFile(tmp, String.format(request, "Disable"))).get(0).contains("\"status\":\"committed\""));
        assertTrue(Runner.run(app, "get", "account", "jdoe").get(0).contains("\"User.Status\":\"inactive\""));
        // The Enable's result line is not checked; the status read back afterwards is.
        Runner.run(app, "provision", requestsFile(tmp, String.format(request, "Enable")));
        assertTrue(Runner.run(app, "get", "account", "jdoe").get(0).contains("\"User.Status\":\"active\""));
    }
}
