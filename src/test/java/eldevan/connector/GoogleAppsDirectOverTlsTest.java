package eldevan.connector;

import static host.Jobs.attributes;
import static host.Jobs.line;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.net.BindException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import eldevan.ConnectorConfig;
import eldevan.ConnectorException;
import eldevan.InvalidConfigurationException;
import eldevan.ObjectNotFoundException;
import eldevan.Schema;
import eldevan.connector.gcp.model.v1.IamRole;
import eldevan.connector.gsuite.common.GSuiteConstants;
import eldevan.connector.gsuite.http.GSuiteHttpExecutor;
import eldevan.connector.gsuite.http.GSuiteHttpRequest;
import eldevan.connector.gsuite.http.GSuiteHttpResponse;
import eldevan.connector.gsuite.token.AccessToken;
import host.Jobs;
import host.Runner;
import targets.rest.RestStandIn;
import targets.rest.google.GoogleRoutes;

/**
 * GoogleAppsDirect's jobs, run as the host runs them from stubs/apps/google.json (client
 * credentials: Workspace users, groups, admin roles) and stubs/apps/gcp.json (service account:
 * with GCP service accounts, domains, IAM roles, resource permissions, folders, projects) against
 * the Google stand-in on 127.0.0.1:443, which the connector reaches under Google's host names
 * (stubs/tls/hosts, the pom's over-tls execution).
 */
class GoogleAppsDirectOverTlsTest {

    /**
     * Ids in the seeded directory: ALICE, BOB and CAROL are users, ENG and SALES are groups, and
     * DEPLOYER is a service account's unique id.
     */
    static final String ALICE = "108915284061935402277";
    static final String BOB = "113870432156987654320";
    static final String CAROL = "117264390851726354811";
    static final String ENG = "01ci93xb3e8ygl5";
    static final String SALES = "03j2qqm32mt8ncr";
    static final String DEPLOYER = "104857362910384756201";

    RestStandIn server;
    /**
     * The two definitions are separate maps, so changing one's attributes leaves the other as it
     * was.
     */
    Map<String, Object> google;
    Map<String, Object> gcp;

    @TempDir
    Path tmp;

    @BeforeEach
    void setUp() throws Exception {
        // Waits for port 443 if another run still holds it; see start.
        server = start();
        google = Runner.readJson("stubs/apps/google.json");
        gcp = Runner.readJson("stubs/apps/gcp.json");
    }

    @AfterEach
    void tearDown() {
        server.stop();
    }

    /** The stand-in on port 443, which Google's fixed host names need; waits while another run holds it. */
    static RestStandIn start() throws Exception {
        // Tries to bind up to 61 times, one second apart, which is about a minute in all, before
        // the last BindException is thrown.
        for (int attempt = 0;; attempt++) {
            try {
                return RestStandIn.startHttps(443, new GoogleRoutes());
            } catch (BindException e) {
                if (attempt == 60)
                    throw e;
                // Only BindException is retried; any other failure to start reaches the test at
                // once.
                Thread.sleep(1000);
            }
        }
    }

    List<String> provision(Map<String, Object> app, String requests) throws Exception {
        // The request JSON is written to a file under tmp; the app argument chooses which
        // credentials make the calls.
        return Runner.run(app, "provision", Jobs.requestsFile(tmp, requests));
    }

    @Test
    void checksTheConnection() throws Exception {
        assertEquals(List.of("test: ok"), Runner.run(google, "test"));
        assertEquals(List.of("test: ok"), Runner.run(gcp, "test"));
        // the token endpoint's error names what is wrong: the client, or its refresh token
        attributes(google).put("clientSecret", "wrong");
        InvalidConfigurationException client = assertThrows(InvalidConfigurationException.class, () -> Runner.run(google, "test"));
        // The first argument of the detailed error is the error code the token endpoint returned.
        assertEquals("invalid_client", client.getDetailedError().getArgs()[0]);
        assertEquals("google_apps_direct_error_suggestion_test_connection_failed", client.getPossibleSuggestion().getKey());
        // Puts back the right secret, so only the refresh token is wrong in the next run.
        attributes(google).put("clientSecret", "GOCSPX-standin-secret");
        attributes(google).put("refreshToken", "wrong");
        InvalidConfigurationException grant = assertThrows(InvalidConfigurationException.class, () -> Runner.run(google, "test"));
        assertEquals("invalid_grant", grant.getDetailedError().getArgs()[0]);
        assertEquals("google_apps_direct_error_suggestion_invalid_refresh_token", grant.getPossibleSuggestion().getKey());
        // a key the service account doesn't have: the token endpoint refuses the signed assertion
        attributes(gcp).put("private_key", Files.readString(Path.of("stubs/data/google/wrong-key.pem")));
        assertThrows(InvalidConfigurationException.class, () -> Runner.run(gcp, "test"));
    }

    @Test
    void aggregatesWorkspaceAccounts() throws Exception {
        // pages of two users of example.com with their groups and admin roles; dave@example.org is left out
        List<String> users = Runner.run(google, "iterate", "account");
        // Four users, read in pages of two.
        assertEquals(4, users.size());
        // This holds only when line finds no line containing "dave@", since any such line would
        // contain "dave".
        assertFalse(line(users, "dave@").contains("dave"));
        assertTrue(line(users, "alice@").contains("\"Groups\":[\"" + ENG + "\"]"));
        assertTrue(line(users, "alice@").contains("\"orgUnitPath\":\"example.com/Engineering\""));
        // Roles hold admin role ids.
        assertTrue(line(users, "bob@").contains("\"Roles\":[\"91447453409034243\"]"));
        assertTrue(line(users, "carol@").contains("\"*disabled*\":true"));
    }

    @Test
    void aggregatesGroupsAndAdminRoles() throws Exception {
        List<String> groups = Runner.run(google, "iterate", "group");
        assertEquals(3, groups.size());
        // OWNERS lists email addresses, while MEMBERS lists user ids.
        assertTrue(line(groups, "sales@").contains("\"OWNERS\":[\"bob@example.com\"]"));
        assertTrue(line(groups, "eng@").contains("\"MEMBERS\":[\"" + ALICE + "\",\"" + BOB + "\"]"));
        assertTrue(line(groups, "eng@").contains("\"objectID\":\"" + ENG + "\""));
        List<String> roles = Runner.run(google, "iterate", "Role");
        assertEquals(3, roles.size());
        // Role lines use the role id as objectID.
        assertTrue(line(roles, "_SEED_ADMIN_ROLE").contains("\"objectID\":\"91447453409034241\""));
    }

    @Test
    void retriesAGroupsMembersRefusedWithARateLimitMessage() throws Exception {
        // A one-element array, so the lambda can count the calls.
        int[] calls = { 0 };
        // The first call to eng's members gets a 403 with a rate limit message, and every later
        // call gets 200 with only alice.
        server.route("GET", "/admin/directory/v1/groups/" + ENG + "/members", call -> ++calls[0] == 1
                ? RestStandIn.Reply.json(403, Map.of("error", Map.of("code", 403, "message", "Rate Limit Exceeded")))
                : RestStandIn.Reply.json(200, Map.of("members", List.of(Map.of("id", ALICE, "email", "alice@example.com", "role", "MEMBER")))));
        // Only alice appears, where the seeded group has alice and bob, so the result came from
        // the retried call and not from the first reply.
        assertTrue(line(Runner.run(google, "iterate", "group"), "eng@").contains("\"MEMBERS\":[\"" + ALICE + "\"]"));
    }

    @Test
    void failsAGroupAggregationWhenAGroupCannotBeLoaded() throws Exception {
        // the second of three listed groups has no email: its loader fails, and the aggregation with it
        server.route("GET", "/admin/directory/v1/groups/", call -> RestStandIn.Reply.json(200, Map.of("groups", List.of(
                Map.of("id", SALES, "email", "sales@example.com", "directMembersCount", "0"),
                Map.of("id", "04nomail00000000", "directMembersCount", "0"),
                Map.of("id", ENG, "email", "eng@example.com", "directMembersCount", "0")))));
        assertThrows(ConnectorException.class, () -> Runner.run(google, "iterate", "group"));
    }

    @Test
    void aggregatesGroupsAgainAfterAccountsOnTheSameConnector() throws Exception {
        // the account aggregation loads the memberships first, with the connector's group loaders;
        // the groups on one page
        attributes(google).put("groupPageSize", "10");
        Schema account = new Schema("account");
        account.addAttribute("Groups", Schema.Type.STRING, true);
        GoogleAppsDirect conn = new GoogleAppsDirect();
        // Builds the connector directly, with an account schema that has a Groups attribute and a
        // group schema, so both iterations run on one instance.
        conn.configure(new ConnectorConfig("google", new HashMap<>(attributes(google)), List.of(account, new Schema("group"))), null);
        conn.setObjectType("account");
        // Reads the account iteration to its end and discards it; only its effect on the shared
        // group loaders matters here.
        conn.iterate((eldevan.Filter) null).forEachRemaining(a -> { });
        conn.setObjectType("group");
        List<Object> groups = new ArrayList<>();
        conn.iterate((eldevan.Filter) null).forEachRemaining(groups::add);
        // The group iteration that follows on the same connector still returns all three groups.
        assertEquals(3, groups.size());
        // and the group loaders end with the connector
        java.util.concurrent.ThreadPoolExecutor pool = conn.threadPool;
        conn.close();
        assertTrue(pool.isShutdown());
    }

    @Test
    void aggregatesGcpAccountsWithTheirResourcePermissions() throws Exception {
        List<String> accounts = Runner.run(gcp, "iterate", "account");
        // Ten lines in all; the asset inventory run below finds four service accounts among them.
        assertEquals(4 + 4 + 2, accounts.size());
        String alice = line(accounts, "alice@");
        // A resource permission is written as the resource, a colon and the role.
        assertTrue(alice.contains("\"folders/301:roles/resourcemanager.folderViewer\""));
        assertTrue(alice.contains("\"projects/web-app-prod/serviceAccounts/" + DEPLOYER + ":roles/iam.serviceAccountUser\""));
        String deployer = line(accounts, "deployer@");
        // Service account ids get the serviceAccount: prefix, and domains get the domain: prefix.
        assertTrue(deployer.contains("\"objectID\":\"serviceAccount:" + DEPLOYER + "\""));
        assertTrue(deployer.contains("\"resourcePermissions\":[\"projects/200000000002:roles/editor\"]"));
        assertTrue(line(accounts, "old-batch@").contains("\"*disabled*\":true"));
        assertTrue(line(accounts, "\"domain:example.com\"").contains("\"resourcePermissions\":[\"organizations/123456789012:roles/viewer\"]"));
        assertTrue(line(accounts, "\"domain:example.org\"").contains("\"domainAliasName\":\"example.net\""));
        // looked up account by account instead of preloaded: the same permissions
        attributes(gcp).put("preLoadIamPolicy", "false");
        // The whole line must be identical when the permissions are looked up per account.
        assertEquals(alice, line(Runner.run(gcp, "iterate", "account"), "alice@"));
        // service accounts through Cloud Asset Inventory: the same accounts, without their disabled flag
        attributes(gcp).put("gcpAccountTypes", List.of("serviceAccount"));
        attributes(gcp).put("serviceAccountAggWithAssetInventory", "true");
        List<String> viaAssets = Runner.run(gcp, "iterate", "account");
        // Only service accounts are aggregated now, and all four come through the asset inventory.
        assertEquals(4, viaAssets.size());
        assertTrue(line(viaAssets, "deployer@").contains("\"serviceAccountId\":\"deployer\""));
        assertTrue(line(viaAssets, "deployer@").contains("\"projectId\":\"web-app-prod\""));
        assertFalse(line(viaAssets, "old-batch@").contains("*disabled*"));
    }

    @Test
    void aggregatesGcpGroupsRolesPermissionsFoldersAndProjects() throws Exception {
        List<String> groups = Runner.run(gcp, "iterate", "group");
        assertTrue(line(groups, "eng@").contains("\"projects/200000000002:projects/web-app-prod/roles/deployer\""));
        // predefined roles, then the organization's and the projects' custom roles; deleted ones are not listed
        List<String> roles = Runner.run(gcp, "iterate", "iamRole");
        // Eleven roles, with deleted custom roles left out.
        assertEquals(11, roles.size());
        assertTrue(line(roles, "\"organizations/123456789012/roles/auditReader\"").contains("\"title\":\"Audit Reader\""));
        // As with dave@ above, this holds only when no line contains legacyLoader.
        assertFalse(line(roles, "legacyLoader").contains("legacyLoader"));
        attributes(gcp).put("aggregateGARolesOnly", "true");
        attributes(gcp).put("fetchCustomIamRolesOnly", "true");
        // With both filters set, exactly one role is left.
        assertEquals(1, Runner.run(gcp, "iterate", "iamRole").size());
        // each grantable role on each resource of the organization
        List<String> permissions = Runner.run(gcp, "iterate", "iamResourcePermission");
        // The display name joins the role title, "(on)", the resource name and its kind in
        // brackets.
        assertTrue(line(permissions, "\"folders/302:roles/viewer\"").contains("\"displayName\":\"Viewer (on) Shared Data [Folder]\""));
        // Two folders and three projects.
        assertEquals(2, Runner.run(gcp, "iterate", "folder").size());
        List<String> projects = Runner.run(gcp, "iterate", "project");
        assertEquals(3, projects.size());
        assertTrue(line(projects, "Web App Prod").contains("\"objectID\":\"projects/200000000002\""));
    }

    @Test
    void readsOneObject() throws Exception {
        assertTrue(Runner.run(google, "get", "account", CAROL).get(0).contains("\"primaryEmail\":\"carol@example.com\""));
        assertTrue(Runner.run(google, "get", "group", ENG).get(0).contains("\"OWNERS\":[\"alice@example.com\"]"));
        // A service account is read by its prefixed id.
        String deployer = Runner.run(gcp, "get", "account", "serviceAccount:" + DEPLOYER).get(0);
        assertTrue(deployer.contains("\"primaryEmail\":\"deployer@web-app-prod.iam.gserviceaccount.com\""));
        assertTrue(deployer.contains("\"resourcePermissions\":[\"projects/200000000002:roles/editor\"]"));
        assertTrue(Runner.run(gcp, "get", "account", "domain:example.org").get(0).contains("\"isPrimary\":false"));
        assertTrue(Runner.run(gcp, "get", "iamRole", "roles/viewer").get(0).contains("\"title\":\"Viewer\""));
        assertTrue(Runner.run(gcp, "get", "project", "projects/200000000002").get(0).contains("\"displayName\":\"Web App Prod\""));
        // Unknown service account and unknown user both give ObjectNotFoundException.
        assertThrows(ObjectNotFoundException.class, () -> Runner.run(gcp, "get", "account", "serviceAccount:999"));
        assertThrows(ObjectNotFoundException.class, () -> Runner.run(google, "get", "account", "nobody@example.com"));
        // a permission of a deleted custom role is not found
        assertThrows(ObjectNotFoundException.class, () -> Runner.run(gcp, "get", "iamResourcePermission",
                "projects/data-lake:projects/data-lake/roles/legacyLoader"));
    }

    @Test
    void readsAGroupByEmailWithoutGroupDetails() throws Exception {
        // gcp.json reads no group details (groupDetails N): the group comes from the directory
        String eng = Runner.run(gcp, "get", "group", "eng@example.com").get(0);
        // The group is read by email, and the email also serves as its objectID.
        assertTrue(eng.contains("\"name\":\"Engineering\"") && eng.contains("\"objectID\":\"eng@example.com\""), eng);
        // Members are still listed by user id, as in the Workspace aggregation.
        assertTrue(eng.contains("\"MEMBERS\":[\"" + ALICE + "\",\"" + BOB + "\"]"), eng);
    }

    @Test
    void provisionsWorkspaceAccountsGroupsAndRoles() throws Exception {
        List<String> results = Runner.run(google, "provision", "stubs/plans/google.json");
        // Twelve requests, and every one must be Committed.
        assertEquals(12, results.size());
        results.forEach(r -> assertTrue(r.contains("\"status\":\"Committed\""), r));
        List<String> users = Runner.run(google, "iterate", "account");
        assertTrue(line(users, "erin@").contains("\"Groups\":[\"" + SALES + "\"]"));
        assertTrue(line(users, "alice@").contains("\"familyName\":\"Anderson\""));
        assertTrue(line(users, "alice@").contains("\"Groups\":[\"" + SALES + "\"]"));
        assertTrue(line(users, "carol@").contains("\"Roles\":[\"91447453409035734\"]"));
        // carol ends up enabled with the new role, while bob is disabled with no roles left.
        assertTrue(line(users, "carol@").contains("\"*disabled*\":false"));
        assertTrue(line(users, "bob@").contains("\"*disabled*\":true"));
        assertFalse(line(users, "bob@").contains("Roles"));
        List<String> groups = Runner.run(google, "iterate", "group");
        assertTrue(line(groups, "ops@").contains("\"name\":\"Operations\""));
        assertTrue(line(groups, "sales@").contains("\"description\":\"Sales and presales\""));
        // all@ no longer appears, so the plan deleted that group.
        assertFalse(line(groups, "all@").contains("all@"));
        assertTrue(line(Runner.run(google, "iterate", "Role"), "Group Admin").contains("GROUPS_ALL"));
    }

    @Test
    void addsAGroupTheAccountAlreadyHasWithAWarning() throws Exception {
        String result = provision(google, "{\"objectType\": \"account\", \"op\": \"Modify\", \"nativeIdentity\": \"" + ALICE + "\", \"attributes\": ["
                + "{\"name\": \"Groups\", \"op\": \"Add\", \"value\": [\"" + ENG + "\"]}]}").get(0);
        // Adding a group the account already has still commits, but the line carries an "already
        // present" warning.
        assertTrue(result.contains("\"status\":\"Committed\"") && result.contains("already present"), result);
    }

    @Test
    void failsADelegateTheServerRefuses() throws Exception {
        // with a service account, Gmail refuses as a delegate an address that is no user of the domain
        String result = provision(gcp, "{\"objectType\": \"account\", \"op\": \"Modify\", \"nativeIdentity\": \"" + ALICE + "\", \"attributes\": ["
                + "{\"name\": \"delegatedAdmins\", \"op\": \"Add\", \"value\": [\"nobody@example.com\"]}]}").get(0);
        // The whole item fails, and the line carries Gmail's message.
        assertTrue(result.contains("\"status\":\"Failed\"") && result.contains("Invalid delegate"), result);
    }

    @Test
    void addsADelegateGivenWithItsStatus() throws Exception {
        // with client credentials, a delegate as aggregation gives it, with its status
        String result = provision(google, "{\"objectType\": \"account\", \"op\": \"Modify\", \"nativeIdentity\": \"" + BOB + "\", \"attributes\": ["
                + "{\"name\": \"delegatedAdmins\", \"op\": \"Add\", \"value\": [\"alice@example.com (accepted)\"]}]}").get(0);
        // The status in parentheses is accepted as part of the value.
        assertTrue(result.contains("\"status\":\"Committed\""), result);
    }

    @Test
    void provisionsGcpAccountsPermissionsAndRoles() throws Exception {
        List<String> results = Runner.run(gcp, "provision", "stubs/plans/gcp.json");
        // Twenty requests, and every one must be Committed.
        assertEquals(20, results.size());
        results.forEach(r -> assertTrue(r.contains("\"status\":\"Committed\""), r));
        List<String> accounts = Runner.run(gcp, "iterate", "account");
        assertTrue(line(accounts, "reporter@").contains("\"resourcePermissions\":[\"projects/200000000002:roles/viewer\"]"));
        String deployer = line(accounts, "deployer@");
        assertTrue(deployer.contains("\"displayName\":\"Web deployer\"") && deployer.contains("\"*disabled*\":true"));
        // With all its permissions removed, deployer's resourcePermissions is null and not an
        // empty list.
        assertTrue(deployer.contains("\"resourcePermissions\":null"));
        assertTrue(line(accounts, "old-batch@").contains("\"*disabled*\":false"));
        // etl-runner and the example.org domain no longer appear, so both were deleted.
        assertFalse(line(accounts, "etl-runner@").contains("etl-runner"));
        assertTrue(line(accounts, "alice@").contains("\"folders/302:roles/viewer\""));
        assertFalse(line(accounts, "alice@").contains("roles/editor"));
        assertTrue(line(accounts, "\"domain:example.io\"").contains("organizations/123456789012:roles/viewer"));
        assertFalse(line(accounts, "\"domain:example.org\"").contains("example.org"));
        assertTrue(line(Runner.run(gcp, "iterate", "group"), "sales@").contains("\"projects/300000000003:roles/bigquery.dataViewer\""));
        // the new service account is a member of the group the plan named
        Matcher id = Pattern.compile("\"uniqueId\":\"(\\d+)\"").matcher(results.get(0));
        assertTrue(id.find());
        // The new account is read back by its prefixed id and must be a member of ENG.
        assertTrue(Runner.run(gcp, "get", "account", "serviceAccount:" + id.group(1)).get(0).contains("\"Groups\":[\"" + ENG + "\"]"));
        List<String> roles = Runner.run(gcp, "iterate", "iamRole");
        assertTrue(line(roles, "reportReader").contains("\"includedPermissions\":[\"storage.objects.get\",\"storage.objects.list\"]"));
        assertTrue(line(roles, "auditReader").contains("\"iam.roles.list\""));
        // As above, this holds only when no role line contains this custom role's name.
        assertFalse(line(roles, "web-app-prod/roles/deployer").contains("deployer"));
    }

    @Test
    void refusesBadRequests() throws Exception {
        // The Failed status as it appears in a result line.
        String failed = "\"status\":\"Failed\"";
        // a service account needs its project; a custom role needs a custom role's name
        assertTrue(provision(gcp, "{\"objectType\": \"account\", \"op\": \"Create\", \"nativeIdentity\": \"x\", \"attributes\": ["
                + "{\"name\": \"objectType\", \"value\": \"serviceAccount\"}, {\"name\": \"serviceAccountId\", \"value\": \"x\"}]}")
                .get(0).contains("Mandatory attributes are missing"));
        assertTrue(provision(gcp, "{\"objectType\": \"iamRole\", \"op\": \"Create\", \"nativeIdentity\": \"roles/mine\", \"attributes\": ["
                + "{\"name\": \"name\", \"value\": \"roles/mine\"}]}").get(0).contains("Invalid custom role name"));
        assertTrue(provision(gcp, "{\"objectType\": \"iamRole\", \"op\": \"Delete\", \"nativeIdentity\": \"roles/viewer\"}")
                .get(0).contains("Predfined roles can not be modifed or deleted"));
        // Google's error comes back as the status line and its message
        String inUse = provision(gcp, "{\"objectType\": \"account\", \"op\": \"Delete\", \"nativeIdentity\": \"domain:example.org\"}").get(0);
        // Google's status line and message are carried over into the failure.
        assertTrue(inUse.contains(failed) && inUse.contains("400 Bad Request : Domain is in use by users."), inUse);
        // a permission on a resource that doesn't exist fails that item only
        List<String> result = provision(gcp, "{\"objectType\": \"account\", \"op\": \"Modify\", \"nativeIdentity\": \"" + BOB + "\", \"attributes\": ["
                + "{\"name\": \"resourcePermissions\", \"op\": \"Add\", \"value\": [\"folders/999:roles/viewer\"]},"
                + "{\"name\": \"familyName\", \"value\": \"Browne\"}]}");
        // The item with the unknown folder fails on its own, and the request still commits.
        assertTrue(result.get(0).contains("\"status\":\"Committed\""), result.get(0));
        // The familyName change went through, checked with the google app.
        assertTrue(Runner.run(google, "get", "account", BOB).get(0).contains("\"familyName\":\"Browne\""));
    }

    @Test
    void reusesTheSavedTokenAndSignsAgainAfterA401() throws Exception {
        GoogleAppsDirect conn = new GoogleAppsDirect();
        conn.configure(new ConnectorConfig("google", new HashMap<>(attributes(google)), new ArrayList<>()), null);
        // Without forcing, a second call returns the same saved token, while a forced call returns
        // a new one.
        AccessToken token = conn.generateAccessToken(false, null);
        assertEquals(token.getToken(), conn.generateAccessToken(false, null).getToken());
        assertNotEquals(token.getToken(), conn.generateAccessToken(true, null).getToken());
        GSuiteHttpExecutor executor = new GSuiteHttpExecutor(conn);
        GSuiteHttpRequest<IamRole> get = new GSuiteHttpRequest<>(GSuiteConstants.HttpMethod.GET, "https://iam.googleapis.com/v1/roles/viewer");
        // executeWithRetry gets the role through the saved token.
        assertEquals("Viewer", executor.executeWithRetry(get, IamRole.class).getResponse().getTitle());
        // a new stand-in knows none of the tokens it gave before: a 401, a new token, the call again
        server.stop();
        server = start();
        // executeWithRetry gets a new token after the 401 and repeats the call, so the caller sees
        // 200.
        GSuiteHttpResponse<IamRole> again = executor.executeWithRetry(get, IamRole.class);
        assertEquals(200, again.getResponseCode());
        // execute does not retry, and the status it reports here is the 401.
        assertEquals(401, new GSuiteHttpExecutor(conn).execute(get, IamRole.class).getResponseCode());
    }
}
