package eldevan.connector.saps4hanacloud;

import static host.Jobs.attributes;
import static host.Jobs.byId;
import static host.Jobs.definition;
import static host.Jobs.parse;
import static host.Jobs.someRequests;
import static org.junit.jupiter.api.Assertions.assertEquals;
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
import org.junit.jupiter.api.io.TempDir;

import eldevan.InvalidConfigurationException;
import eldevan.ObjectNotFoundException;
import host.Jobs;
import host.Runner;
import targets.rest.RestStandIn;
import targets.rest.s4hana.S4HanaRoutes;

/**
 * SAPS4HANACloudConnector's jobs, run as the host runs them from stubs/apps/s4hana-cloud.json (pages of 2,
 * business partner role BUP003, roles from stubs/data/s4hana/business-roles.csv) against the S/4HANA
 * Cloud SOAP services of the REST stand-in on a free port.
 */
class SAPS4HANACloudConnectorTest {

    /**
     * Person IDs of the seeded users. The default role aggregates them in this order without
     * DIETER, and BUP005 aggregates DIETER alone.
     */
    static final String ANNA = "9980000001", BERND = "9980000002", CLARA = "9980000003", DIETER = "9980000004",
            EMIL = "9980000005", FRIEDA = "9980000006";
    static final String AP = "2c9a0f1e-7d41-4b1e-9a31-01a000000001", AR = "2c9a0f1e-7d41-4b1e-9a31-01a000000002",
            PURCHASER = "2c9a0f1e-7d41-4b1e-9a31-01a000000003", SALES = "2c9a0f1e-7d41-4b1e-9a31-01a000000004";

    RestStandIn server;
    Map<String, Object> app;

    @TempDir
    Path tmp;

    @BeforeEach
    void setUp() throws Exception {
        server = RestStandIn.start(0, new S4HanaRoutes());
        // Sets the definition's host attribute to this server. The returned map is what every job
        // in the test runs against and what attributes(app) edits.
        app = definition("stubs/apps/s4hana-cloud.json", "host", server.url());
    }

    @AfterEach
    void tearDown() {
        // Runs after every test, failed or not, so each test gets its own server and store.
        server.stop();
    }

    Map<String, Object> account(String id) throws Exception {
        return parse(Runner.run(app, "get", "account", id).get(0));
    }

    /** The role names the stand-in holds for a person. */
    @SuppressWarnings("unchecked")
    List<Object> storedRoles(String personId) {
        List<Object> names = new ArrayList<>();
        Map<String, Object> user = (Map<String, Object>) server.store().get(S4HanaRoutes.USERS, personId).get("User");
        for (Map<String, Object> r : (List<Map<String, Object>>) user.get("Role"))
            names.add(r.get("RoleName"));
        return names;
    }

    @SuppressWarnings("unchecked")
    Map<String, Object> storedUser(String personId) {
        return (Map<String, Object>) server.store().get(S4HanaRoutes.USERS, personId).get("User");
    }

    /** Runs the given requests of stubs/plans/s4hana-cloud.json (by index) as one plan; the result lines. */
    List<String> planned(int... indexes) throws Exception {
        // someRequests picks requests of the shared plan file by index. For example, planned(2, 3)
        // sends the third and fourth requests together as one plan.
        return provision(someRequests("stubs/plans/s4hana-cloud.json", indexes));
    }

    List<String> provision(String plan) throws Exception {
        // Writes the plan under the per-test temp directory and returns one result line per
        // request, in request order.
        return Jobs.provision(app, tmp, plan);
    }

    List<String> request(String request) throws Exception {
        // Wraps one or more comma-separated request objects in a requests array. For example, two
        // objects give a plan of two requests.
        return provision("{\"requests\": [" + request + "]}");
    }

    @Test
    void checksTheConnectionWithTheCommunicationUser() throws Exception {
        // The right password gives the single line test: ok. After the password attribute is
        // changed, the same job throws with the connector's configuration message key.
        assertEquals(List.of("test: ok"), Runner.run(app, "test"));
        attributes(app).put("password", "wrong");
        InvalidConfigurationException e = assertThrows(InvalidConfigurationException.class, () -> Runner.run(app, "test"));
        assertEquals("s4hanacloud_invalid_configuration_error", e.getMessage());
    }

    @Test
    void aggregatesAccountsOverSeveralPagesAndRolesFromTheFile() throws Exception {
        // 5 BUP003 users in pages of 2; roles come back as the UUIDs of the role file
        Map<String, Map<String, Object>> accounts = byId(Runner.run(app, "iterate", "account"), "Person ID");
        // The list comparison also checks order, so it relies on byId keeping the order of the
        // output lines.
        assertEquals(List.of(ANNA, BERND, CLARA, EMIL, FRIEDA), new ArrayList<>(accounts.keySet()));
        Map<String, Object> anna = accounts.get(ANNA);
        // Z_BR_AUDITOR has no UUID in the file, so it is left out
        assertEquals(List.of(AP), anna.get("Business Roles"));
        assertEquals("ANNA.ALBERS", anna.get("User Name"));
        assertEquals("Finance", anna.get("Department name"));
        assertEquals(false, anna.get("*disabled*"));
        assertEquals(List.of(AR, SALES), accounts.get(EMIL).get("Business Roles"));
        // BERND's one role comes back as a bare UUID. ANNA's two roles, one of them dropped, still
        // give a one-element list.
        assertEquals(PURCHASER, accounts.get(BERND).get("Business Roles"));
        assertEquals(true, accounts.get(CLARA).get("*disabled*"));

        // the role file in pages of 2 rows; the row without a UUID is skipped
        Map<String, Map<String, Object>> groups = byId(Runner.run(app, "iterate", "group"), "Business Role UUID");
        // Four UUID rows survive, in file order.
        assertEquals(List.of(AP, AR, PURCHASER, SALES), new ArrayList<>(groups.keySet()));
        assertEquals("Z_BR_SALES_REP", groups.get(SALES).get("Business Role ID"));
    }

    @Test
    void aPageOfRoleRowsWithoutUuidDoesNotEndTheGroups() throws Exception {
        // pages of 1 row: the second page holds only the row without a UUID, the third a blank line
        Path roles = tmp.resolve("roles.csv");
        Files.writeString(roles, "Business Role ID,Business Role UUID,Business Role Description\n"
                + "Z_BR_AP_ACCOUNTANT," + AP + ",AP\nZ_BR_AUDITOR,,Auditor\n\nZ_BR_AR_ACCOUNTANT," + AR + ",AR\n");
        attributes(app).put("roleDetailsFile", roles.toString());
        attributes(app).put("pageSize", "1");
        // Reaching AR shows that pages which yield no group do not end the iteration.
        assertEquals(List.of(AP, AR), new ArrayList<>(byId(Runner.run(app, "iterate", "group"), "Business Role UUID").keySet()));
    }

    @Test
    void aggregatesTheBusinessPartnerRoleConfigured() throws Exception {
        // BUP005 selects a different set of users, and only DIETER holds it in the seed.
        attributes(app).put("businessPartnerRoleCode", "BUP005");
        assertEquals(List.of(DIETER), new ArrayList<>(byId(Runner.run(app, "iterate", "account"), "Person ID").keySet()));
        // a page size that fills the last page exactly still ends with the next, empty page
        attributes(app).remove("businessPartnerRoleCode");
        attributes(app).put("pageSize", "5");
        // With five BUP003 users, pageSize 5 gives one full page and then an empty page. Exactly 5
        // lines means no account is repeated or lost.
        assertEquals(5, Runner.run(app, "iterate", "account").size());
    }

    @Test
    void readsOneAccountAndOneRole() throws Exception {
        Map<String, Object> emil = account(EMIL);
        assertEquals("emil.engel@s4.example.com", emil.get("Email"));
        assertEquals(List.of(AR, SALES), emil.get("Business Roles"));
        // A group get takes the role UUID, not the Business Role ID, and returns that row's
        // fields.
        assertEquals("Purchaser", parse(Runner.run(app, "get", "group", PURCHASER).get(0)).get("Business Role Description"));
        // An id the store lacks throws for both object types instead of giving an empty result.
        assertThrows(ObjectNotFoundException.class, () -> account("9980000099"));
        assertThrows(ObjectNotFoundException.class, () -> Runner.run(app, "get", "group", "no-such-uuid"));
    }

    @Test
    void addsAndRemovesARole() throws Exception {
        Map<String, Object> result = parse(planned(0).get(0));
        assertEquals("Committed", result.get("status"));
        assertEquals(List.of("Z_BR_SALES_REP"), storedRoles(BERND));
        assertEquals(SALES, account(BERND).get("Business Roles"));
    }

    @Test
    void setReplacesTheRolesAndAnEmptySetRemovesThemAll() throws Exception {
        // Plan request 1 sets EMIL's roles, replacing AR and SALES with the AP role alone.
        planned(1);
        assertEquals(List.of("Z_BR_AP_ACCOUNTANT"), storedRoles(EMIL));
        // A Business Roles value that is an empty list, with no op, clears every role FRIEDA held.
        request("{\"nativeIdentity\": \"" + FRIEDA + "\", \"attributes\": [{\"name\": \"Business Roles\", \"value\": []}]}");
        assertEquals(List.of(), storedRoles(FRIEDA));
    }

    @Test
    void disablesAndEnables() throws Exception {
        // Requests 2 and 3 run in one plan: FRIEDA is disabled, and CLARA, disabled in the seed,
        // is enabled.
        planned(2, 3);
        // The stored string LockedIndicator and the reported boolean *disabled* must agree after
        // each change.
        assertEquals("true", storedUser(FRIEDA).get("LockedIndicator"));
        assertEquals(true, account(FRIEDA).get("*disabled*"));
        assertEquals("false", storedUser(CLARA).get("LockedIndicator"));
        assertEquals(false, account(CLARA).get("*disabled*"));
    }

    @Test
    void refusesWhatItDoesNotHandle() throws Exception {
        // a role UUID the file doesn't know: the request is refused before anything is sent
        Map<String, Object> unknownRole = parse(request("{\"nativeIdentity\": \"" + BERND + "\", \"attributes\": "
                + "[{\"name\": \"Business Roles\", \"op\": \"Add\", \"value\": [\"no-such-uuid\"]}]}").get(0));
        assertEquals("Failed", unknownRole.get("status"));
        assertTrue(unknownRole.get("messages").toString().contains("InvalidRequestException"));
        assertEquals(List.of("Z_BR_PURCHASER"), storedRoles(BERND));
        // the system refuses a person it doesn't hold
        Map<String, Object> unknownPerson = parse(request("{\"nativeIdentity\": \"9980000099\", \"op\": \"Disable\"}").get(0));
        assertEquals("Failed", unknownPerson.get("status"));
        // no create, delete or password change: each fails with its error, and the next request still runs
        List<String> out = request("{\"nativeIdentity\": \"x\", \"op\": \"Create\"}, {\"nativeIdentity\": \"" + ANNA
                + "\", \"op\": \"Delete\"}, {\"nativeIdentity\": \"" + ANNA + "\", \"attributes\": [{\"name\": \"password\", "
                + "\"value\": \"Secret-1\"}]}, {\"nativeIdentity\": \"" + FRIEDA + "\", \"op\": \"Disable\"}");
        // Each request gets its own result, in order. The three unsupported requests fail without
        // stopping the Disable of FRIEDA.
        assertEquals(List.of("Failed", "Failed", "Failed", "Committed"), out.stream().map(l -> parse(l).get("status")).toList());
        assertTrue(out.get(1).contains("s4hanacloud_delete_not_supported_error"), out.get(1));
        assertEquals("true", storedUser(FRIEDA).get("LockedIndicator"));
        // The failed Create left no record under the id x.
        assertNull(server.store().get(S4HanaRoutes.USERS, "x"));
    }

    @Test
    void aMissingRoleFileIsAConfigurationError() throws Exception {
        // A role file path that does not exist fails group iteration as a configuration error
        // carrying the connector's message key, not a file-system exception.
        attributes(app).put("roleDetailsFile", "stubs/data/s4hana/no-such-file.csv");
        InvalidConfigurationException e = assertThrows(InvalidConfigurationException.class,
                () -> Runner.run(app, "iterate", "group"));
        assertEquals("s4hanacloud_invalid_role_detail_file_path_error", e.getMessage());
    }
}
