package eldevan.connector.oracleerp;

import static host.Jobs.attributes;
import static host.Jobs.definition;
import static host.Jobs.parse;
import static host.Jobs.someRequests;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import eldevan.ConnectorException;
import eldevan.InvalidConfigurationException;
import eldevan.ObjectNotFoundException;
import host.Jobs;
import host.Runner;
import targets.rest.RestStandIn;
import targets.rest.oracleerp.OracleErpRoutes;

/**
 * OracleERPCloudConnector's jobs, run as the host runs them from stubs/apps/oracle-erp.json (pages of 2,
 * Data Access in the account schema, deletes allowed) against the Oracle ERP Cloud routes of the REST
 * stand-in (stubs/data/oracle-erp) on a free port.
 */
class OracleERPCloudConnectorTest {

    static final String AARON = "5E2B7C9A1D3F4A6B8C0D1E2F3A4B0001", BEA = "5E2B7C9A1D3F4A6B8C0D1E2F3A4B0002",
            CARL = "5E2B7C9A1D3F4A6B8C0D1E2F3A4B0003", DORA = "5E2B7C9A1D3F4A6B8C0D1E2F3A4B0004",
            EVA = "5E2B7C9A1D3F4A6B8C0D1E2F3A4B0005";
    /**
     * Role ids, again in the order the group aggregation is expected to return them.
     */
    static final String AP_MANAGER = "9F1A0C3B5D7E4F60A1B2C3D4E5F60001", AP_SPECIALIST = "9F1A0C3B5D7E4F60A1B2C3D4E5F60002",
            ACCOUNTANT = "9F1A0C3B5D7E4F60A1B2C3D4E5F60003", BUYER = "9F1A0C3B5D7E4F60A1B2C3D4E5F60004",
            EMPLOYEE = "9F1A0C3B5D7E4F60A1B2C3D4E5F60005";

    /**
     * Started in setUp and stopped in tearDown, so each test talks to its own server instance.
     */
    RestStandIn server;
    /**
     * Parsed app definition; tests change connector settings by putting into or removing from
     * attributes(app).
     */
    Map<String, Object> app;

    /**
     * JUnit supplies a fresh directory per test, which Jobs.provision receives along with each
     * plan.
     */
    @TempDir
    Path tmp;

    @BeforeEach
    void setUp() throws Exception {
        server = RestStandIn.start(0, new OracleErpRoutes());
        app = definition("stubs/apps/oracle-erp.json", "url", server.url());
    }

    @AfterEach
    void tearDown() {
        server.stop();
    }

    /**
     * Keys each parsed result line by its "ID" attribute, so tests can look accounts and roles up
     * by id.
     */
    static Map<String, Map<String, Object>> byId(List<String> lines) {
        return Jobs.byId(lines, "ID");
    }

    /**
     * Runs a single get and parses its first line; an unknown id surfaces as
     * ObjectNotFoundException, as readsOneAccountAndOneRole checks.
     */
    Map<String, Object> account(String id) throws Exception {
        return parse(Runner.run(app, "get", "account", id).get(0));
    }

    Map<String, Object> stored(String id) {
        return server.store().get(OracleErpRoutes.USERS, id);
    }

    /** The role ids the stand-in holds for a user. */
    @SuppressWarnings("unchecked")
    List<Object> storedRoles(String id) {
        // Collects only each role's "id", so results compare directly with the role constants.
        List<Object> ids = new ArrayList<>();
        for (Map<String, Object> r : (List<Map<String, Object>>) stored(id).get("roles"))
            ids.add(r.get("id"));
        return ids;
    }

    /** "user/role/value: active" for each assignment the stand-in holds. */
    List<String> assignments() {
        List<String> out = new ArrayList<>();
        // Lists every DATA row, inactive ones included, so a revoked assignment shows up with
        // ActiveFlag false rather than disappearing.
        for (Map<String, Object> a : server.store().list(OracleErpRoutes.DATA))
            out.add(a.get("UserName") + "/" + a.get("RoleNameCr") + "/" + a.get("SecurityContextValue") + ": " + a.get("ActiveFlag"));
        return out;
    }

    /** Runs the given requests of stubs/plans/oracle-erp.json (by index) as one plan; the result lines. */
    List<String> planned(int... indexes) throws Exception {
        // Only the chosen indexes are sent, all in one plan, so requests 1 and 2 can run together
        // while others are skipped.
        return provision(someRequests("stubs/plans/oracle-erp.json", indexes));
    }

    List<String> provision(String plan) throws Exception {
        return Jobs.provision(app, tmp, plan);
    }

    List<String> request(String request) throws Exception {
        // Wraps a single request's JSON as {"requests": [request]} so ad hoc requests go through
        // the same provision path.
        return provision("{\"requests\": [" + request + "]}");
    }

    @Test
    void checksTheConnectionAndTheFilters() throws Exception {
        assertEquals(List.of("test: ok"), Runner.run(app, "test"));
        attributes(app).put("accounts_filter", "userName xx \"A\"");
        ConnectorException badFilter = assertThrows(ConnectorException.class, () -> Runner.run(app, "test"));
        assertTrue(badFilter.getMessage().contains("Invalid filter"));
        // The bad filter is removed before the password is changed, so the next failure comes only
        // from the credentials.
        attributes(app).remove("accounts_filter");
        attributes(app).put("password", "wrong");
        InvalidConfigurationException e = assertThrows(InvalidConfigurationException.class, () -> Runner.run(app, "test"));
        assertEquals("err_msg_oracle_erp_invalid_url_username_password", e.getMessage());
    }

    @Test
    void aggregatesAccountsWithTheirDataAccessOverSeveralPagesAndRoles() throws Exception {
        Map<String, Map<String, Object>> accounts = byId(Runner.run(app, "iterate", "account"));
        assertEquals(List.of(AARON, BEA, CARL, DORA, EVA), new ArrayList<>(accounts.keySet()));
        Map<String, Object> aaron = accounts.get(AARON);
        assertEquals("AARON.AP", aaron.get("User Name"));
        assertEquals("Vision Operations", aaron.get("Business Unit"));
        // Roles are ids, while Data Access entries are "role name$context type$value" strings.
        assertEquals(List.of(AP_MANAGER, EMPLOYEE), aaron.get("Roles"));
        assertEquals(List.of("Accounts Payable Manager$Business unit$Vision Operations",
                "Accounts Payable Manager$Business unit$Vision Services"), aaron.get("Data Access"));
        // only active assignments: carl's UK ledger is inactive
        assertEquals(List.of("General Accountant$Data access set$US Primary Ledger"), accounts.get(CARL).get("Data Access"));
        assertEquals(true, accounts.get(DORA).get("*disabled*"));
        assertEquals(false, aaron.get("*disabled*"));

        Map<String, Map<String, Object>> roles = byId(Runner.run(app, "iterate", "group"));
        assertEquals(List.of(AP_MANAGER, AP_SPECIALIST, ACCOUNTANT, BUYER, EMPLOYEE), new ArrayList<>(roles.keySet()));
        assertEquals("XX_PO_BUYER_JOB", roles.get(BUYER).get("Name"));
        assertEquals("ABSTRACT", roles.get(EMPLOYEE).get("Category"));
    }

    @Test
    void aggregatesWhatTheFiltersLetThrough() throws Exception {
        // "sw" matches AARON.AP and "active eq false" adds Dora, giving exactly those two.
        attributes(app).put("accounts_filter", "userName sw \"A\" or active eq false");
        assertEquals(List.of(AARON, DORA), new ArrayList<>(byId(Runner.run(app, "iterate", "account")).keySet()));
        attributes(app).put("roles_filter", "category eq \"ABSTRACT\"");
        assertEquals(List.of(EMPLOYEE), new ArrayList<>(byId(Runner.run(app, "iterate", "group")).keySet()));
    }

    @Test
    void readsOneAccountAndOneRole() throws Exception {
        Map<String, Object> bea = account(BEA);
        assertEquals("bea.buyer@erp.example.com", bea.get("Email"));
        assertEquals(List.of("Buyer$Procurement BU$Vision Operations"), bea.get("Data Access"));
        assertEquals("General Accountant", parse(Runner.run(app, "get", "group", ACCOUNTANT).get(0)).get("Display Name"));
        assertThrows(ObjectNotFoundException.class, () -> account("NO-SUCH-USER"));
    }

    @Test
    @SuppressWarnings("unchecked")
    void createsAUserWithARoleAndItsDataAccess() throws Exception {
        Map<String, Object> result = parse(planned(0).get(0));
        assertEquals("Committed", result.get("status"));
        Map<String, Object> fay = (Map<String, Object>) result.get("object");
        String id = (String) fay.get("ID");
        assertEquals("Fay Fink", fay.get("Display Name"));
        assertEquals(List.of(ACCOUNTANT), fay.get("Roles"));
        assertEquals(List.of("General Accountant$Data access set$US Primary Ledger"), fay.get("Data Access"));
        // The password is kept in a separate PASSWORDS table under the new user's id.
        assertEquals("Fay-pass-1", server.store().get(OracleErpRoutes.PASSWORDS, id).get("password"));
    }

    @Test
    void modifiesAUserAddingAndRemovingRolesAndDataAccess() throws Exception {
        // Requests 1 and 2 change Eva and Aaron in one plan.
        planned(1, 2);
        Map<String, Object> eva = account(EVA);
        assertEquals("Ekberg", eva.get("Last Name"));
        assertEquals("eva.ekberg@erp.example.com", eva.get("Email"));
        // Read from the store to check list order: Eva's existing EMPLOYEE stays first and BUYER
        // is appended.
        assertEquals(List.of(EMPLOYEE, BUYER), storedRoles(EVA));
        assertEquals(List.of("Buyer$Procurement BU$Vision Services"), eva.get("Data Access"));
        assertEquals(List.of(AP_MANAGER), storedRoles(AARON));
        // a revoked assignment stays, inactive
        assertTrue(assignments().contains("AARON.AP/Accounts Payable Manager/Vision Services: false"));
        // The connector's read returns only active assignments, so the revoked Vision Services
        // entry drops out here.
        assertEquals(List.of("Accounts Payable Manager$Business unit$Vision Operations"), account(AARON).get("Data Access"));
    }

    @Test
    void setsAPassword() throws Exception {
        planned(3);
        assertEquals("Bea-pass-2", server.store().get(OracleErpRoutes.PASSWORDS, BEA).get("password"));
    }

    @Test
    void disablesEnablesAndDeletes() throws Exception {
        // Request 4 disables Carl and 5 enables Dora, who starts out inactive.
        planned(4, 5);
        assertEquals(false, stored(CARL).get("active"));
        assertEquals(true, account(CARL).get("*disabled*"));
        assertEquals(true, stored(DORA).get("active"));
        planned(6);
        assertNull(stored(DORA));
        // with deletes not allowed the request fails and the user stays
        attributes(app).put("enableDeleteUserAccount", false);
        Map<String, Object> refused = parse(request("{\"nativeIdentity\": \"" + EVA + "\", \"op\": \"Delete\"}").get(0));
        assertEquals("Failed", refused.get("status"));
        assertNotNull(stored(EVA));
    }

    @Test
    void reactivatesAnInactiveAssignmentAndRefusesOneForARoleTheUserLacks() throws Exception {
        // Carl already holds an inactive UK Primary Ledger row; adding it again should turn that
        // same row active.
        request("{\"nativeIdentity\": \"" + CARL + "\", \"attributes\": [{\"name\": \"Data Access\", \"op\": \"Add\", "
                + "\"value\": [\"General Accountant$Data access set$UK Primary Ledger\"]}]}");
        assertTrue(assignments().contains("CARL.GL/General Accountant/UK Primary Ledger: true"));
        // The count is kept so the next request can be shown to add no assignment row.
        int before = assignments().size();
        // bea is no General Accountant: nothing is sent for this data access
        request("{\"nativeIdentity\": \"" + BEA + "\", \"attributes\": [{\"name\": \"Data Access\", \"op\": \"Add\", "
                + "\"value\": [\"General Accountant$Data access set$UK Primary Ledger\"]}]}");
        assertEquals(before, assignments().size());
        // a role Set is not supported: the role list stays
        request("{\"nativeIdentity\": \"" + BEA + "\", \"attributes\": [{\"name\": \"Roles\", \"value\": [\"" + ACCOUNTANT + "\"]}]}");
        assertEquals(List.of(BUYER, EMPLOYEE), storedRoles(BEA));
    }

    @Test
    void aChangeWithReadOnlyCredentialsFails() throws Exception {
        // The read-only account signs in but may not change anything, so the disable in request 4
        // must fail.
        attributes(app).put("username", "erp.readonly");
        attributes(app).put("password", "ERP-standin-pass-2");
        Map<String, Object> result = parse(planned(4).get(0));
        assertEquals("Failed", result.get("status"));
        assertTrue(result.get("messages").toString().contains("err_msg_oracle_erp_operation_forbidden"));
        // Carl remaining active confirms the refused change wrote nothing to the store.
        assertEquals(true, stored(CARL).get("active"));
    }
}
