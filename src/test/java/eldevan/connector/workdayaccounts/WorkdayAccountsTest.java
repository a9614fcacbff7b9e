/*
 * Runs WorkdayAccountsConnector's jobs against a REST server with WorkdayRoutes and checks both
 * the returned lines and the tenant's stored worker accounts. setUp resets WorkdayTenant, starts a
 * new server on a free port and builds the definition with its url aimed at that server's
 * Human_Resources path; tearDown stops the server. The helpers wrap Runner: iterate keys the
 * iteration output by one attribute, account parses a single get, planned and provision run plans,
 * and stored reads the tenant directly for values the connector output does not give, such as
 * passwords. One test builds the XML data types by hand and checks their serialized text.
 */
package eldevan.connector.workdayaccounts;

import static host.Jobs.attributes;
import static host.Jobs.byId;
import static host.Jobs.definition;
import static host.Jobs.failure;
import static host.Jobs.parse;
import static host.Jobs.someRequests;
import static org.junit.jupiter.api.Assertions.assertEquals;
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

import eldevan.InvalidConfigurationException;
import eldevan.ObjectNotFoundException;
import eldevan.connector.workdayaccounts.xml.LocaleObjectIDType;
import eldevan.connector.workdayaccounts.xml.LocaleObjectType;
import eldevan.connector.workdayaccounts.xml.LocaleReferenceEnumeration;
import eldevan.connector.workdayaccounts.xml.Workday_Account_for_Worker_DataType;
import host.Jobs;
import host.Runner;
import targets.rest.RestStandIn;
import targets.rest.workday.WorkdayRoutes;
import targets.workday.WorkdayTenant;

/**
 * WorkdayAccountsConnector's jobs, run as the host runs them from stubs/apps/workdayaccounts.json (pages of
 * 2 workers, terminations of the past 365 days) against the Workday routes of the REST stand-in on a free
 * port, over the acme tenant seeded from stubs/data/workday.
 */
class WorkdayAccountsTest {

    /**
     * A new server per test; its url() goes into the definition.
     */
    RestStandIn server;
    /**
     * Rebuilt before each test, so settings a test puts into it do not carry over.
     */
    Map<String, Object> app;

    @TempDir
    Path tmp;

    @BeforeEach
    void setUp() throws Exception {
        // The tenant is reset before the server starts, because provisioning in an earlier test
        // changes it.
        WorkdayTenant.reset();
        server = RestStandIn.start(0, new WorkdayRoutes());
        // The url setting points the connector at the acme tenant's Human_Resources path on this
        // server.
        app = definition("stubs/apps/workdayaccounts.json", "url", server.url() + "/ccx/service/acme/Human_Resources");
    }

    @AfterEach
    void tearDown() {
        server.stop();
    }

    /**
     * Tests read keySet order as the order of aggregation, as in the check that 21003 comes fifth.
     */
    Map<String, Map<String, Object>> iterate(String type, String key) throws Exception {
        return byId(Runner.run(app, "iterate", type), key);
    }

    /**
     * Only the first line of the get output is parsed.
     */
    Map<String, Object> account(String id) throws Exception {
        return parse(Runner.run(app, "get", "account", id).get(0));
    }

    /** The account as the tenant holds it. */
    static targets.workday.Obj stored(String type, String id) {
        // Looks the worker up by ID type and ID and returns its account object, bypassing the
        // connector.
        return WorkdayTenant.get().worker(type, id).getObj("account");
    }

    /** Runs the given requests of stubs/plans/workdayaccounts.json (by index) as one plan; the result lines. */
    List<String> planned(int... indexes) throws Exception {
        return provision(someRequests("stubs/plans/workdayaccounts.json", indexes));
    }

    List<String> provision(String plan) throws Exception {
        // tmp gives each test its own directory for the plan.
        return Jobs.provision(app, tmp, plan);
    }

    @Test
    void testsTheConnectionAndRefusesAWrongPassword() throws Exception {
        assertEquals(List.of("test: ok"), Runner.run(app, "test"));
        attributes(app).put("password", "Isu#Wrong");
        // A wrong password comes back as InvalidConfigurationException with this exact message,
        // not as an authentication error.
        InvalidConfigurationException e = assertThrows(InvalidConfigurationException.class, () -> Runner.run(app, "test"));
        assertEquals("invalid username or password", e.getMessage());
    }

    @Test
    void aggregatesTheAccountsOfActiveThenTerminatedWorkers() throws Exception {
        Map<String, Map<String, Object>> all = iterate("account", "FILENUMBER");
        // active workers over pages of 2 (21005 is not hired yet, 21006 has no account), then 21003
        assertEquals(Set.of("21001", "21002", "21004", "C0001"), Set.copyOf(List.copyOf(all.keySet()).subList(0, 4)));
        assertEquals(List.of("21003"), List.copyOf(all.keySet()).subList(4, 5));
        Map<String, Object> logan = all.get("21001");
        assertEquals("lmcneil", logan.get("USERID"));
        assertEquals("Employee", logan.get("WORKER_TYPE"));
        // Two groups come back as a list in this order.
        assertEquals(List.of("HR_Administrator", "Security_Administrator"), logan.get("USER_BASED_SECURITY_GROUPS"));
        assertEquals(false, logan.get("ACCOUNT_DISABLED"));
        assertEquals("Contingent_Worker", all.get("C0001").get("WORKER_TYPE"));
        // The contingent worker's account asks for a new password at the next sign-in.
        assertEquals(true, all.get("C0001").get("REQUIRE_NEW_PASSWORD_AT_NEXT_SIGN_IN"));
        assertEquals(true, all.get("21003").get("ACCOUNT_DISABLED"));
        // A terminated worker's account is flagged both by ACCOUNT_DISABLED and by the *disabled*
        // attribute.
        assertEquals(true, all.get("21003").get("*disabled*"));

        // without terminated workers the active ones only
        attributes(app).put("aggregateTerminatedWorkersAccount", "false");
        // With the setting off, the keys are exactly the four active workers.
        assertEquals(Set.of("21001", "21002", "21004", "C0001"), iterate("account", "FILENUMBER").keySet());
    }

    @Test
    void aggregatesAndReadsSecurityGroups() throws Exception {
        // The group IDs are compared in the order they are aggregated.
        assertEquals(List.of("HR_Administrator", "Security_Administrator", "Manager_Self_Service", "Payroll_Auditor"),
                List.copyOf(iterate("group", "ID").keySet()));
        assertEquals("Payroll_Auditor", parse(Runner.run(app, "get", "group", "Payroll_Auditor").get(0)).get("ID"));
    }

    @Test
    void readsOneAccountOfAnEmployeeOrAContingentWorker() throws Exception {
        Map<String, Object> steve = account("21002");
        assertEquals("smorgan", steve.get("USERID"));
        // A single group comes back as a plain string, not a one-element list.
        assertEquals("Manager_Self_Service", steve.get("USER_BASED_SECURITY_GROUPS"));
        assertEquals("30", steve.get("SESSION_TIMEOUT_MINUTES"));
        // not an Employee_ID: looked up again as a contingent worker
        assertEquals("mcardoza", account("C0001").get("USERID"));
        // a worker without an account, and no worker at all
        assertThrows(ObjectNotFoundException.class, () -> account("21006"));
        // An unknown worker ID also gives ObjectNotFoundException.
        assertThrows(ObjectNotFoundException.class, () -> account("99999"));
    }

    @Test
    void updatesAnAccountAndRenamesItsUser() throws Exception {
        // Requests 0 and 6 of the plan file change 21002's session settings and rename C0001.
        planned(0, 6);
        Map<String, Object> steve = account("21002");
        assertEquals("45", steve.get("SESSION_TIMEOUT_MINUTES"));
        assertEquals(true, steve.get("REQUIRE_NEW_PASSWORD_AT_NEXT_SIGN_IN"));
        assertEquals("maria.cardoza", account("C0001").get("USERID"));
        // The tenant stores the new user name, matching what get returns.
        assertEquals("maria.cardoza", stored("Contingent_Worker_ID", "C0001").getString("userName"));
    }

    @Test
    void assignsAndRemovesSecurityGroups() throws Exception {
        // Requests 1 and 2 add Payroll_Auditor to 21002 and take Security_Administrator from
        // 21001.
        planned(1, 2);
        assertEquals(List.of("Manager_Self_Service", "Payroll_Auditor"), account("21002").get("USER_BASED_SECURITY_GROUPS"));
        assertEquals("HR_Administrator", account("21001").get("USER_BASED_SECURITY_GROUPS"));
    }

    @Test
    void disablesEnablesAndSetsThePassword() throws Exception {
        // Each result line is the native identity, a colon and the status JSON.
        assertEquals(List.of("21004: {\"status\":\"Committed\",\"messages\":null}",
                "21003: {\"status\":\"Committed\",\"messages\":null}"), planned(3, 4));
        assertEquals(true, account("21004").get("ACCOUNT_DISABLED"));
        assertEquals(false, account("21003").get("ACCOUNT_DISABLED"));
        // enabling an enabled account sends nothing and says so
        assertEquals(List.of("21003: {\"status\":\"Committed\",\"messages\":[\"Workday Account is already Enabled\"]}"), planned(4));

        // Request 5 sets 21001's password, which is read from the tenant.
        planned(5);
        assertEquals("Changed#11", stored("Employee_ID", "21001").getString("password"));
        // a password request leaves the disabled account disabled
        provision("{\"requests\": [{\"op\": \"Modify\", \"nativeIdentity\": \"21004\", \"attributes\": ["
                + "{\"name\": \"password\", \"value\": \"Changed#44\"}]}]}");
        // The password is stored even though the account is disabled.
        assertEquals("Changed#44", stored("Employee_ID", "21004").getString("password"));
        assertEquals(true, account("21004").get("ACCOUNT_DISABLED"));
    }

    @Test
    void createsAnAccountWithItsGroups() throws Exception {
        // The result line starts with the new account's worker ID.
        List<String> result = planned(7);
        assertTrue(result.get(0).startsWith("21006: "), result.toString());
        Map<String, Object> chris = account("21006");
        assertEquals("cdunn", chris.get("USERID"));
        assertEquals("Manager_Self_Service", chris.get("USER_BASED_SECURITY_GROUPS"));
        // The password given in the create is stored on the worker.
        assertEquals("Welcome#66", stored("Employee_ID", "21006").getString("password"));
    }

    @Test
    void createsAnAccountWithAnAmpersandInItsNameAndPassword() throws Exception {
        // The ampersand in the user name and password must survive the XML request and be stored
        // as given.
        provision("{\"requests\": [{\"op\": \"Create\", \"nativeIdentity\": \"21006\", \"attributes\": ["
                + "{\"name\": \"USERID\", \"value\": \"c&dunn\"}, {\"name\": \"WORKER_TYPE\", \"value\": \"Employee\"},"
                + "{\"name\": \"PASSWORD\", \"value\": \"Salt&Pepper6\"},"
                + "{\"name\": \"USER_BASED_SECURITY_GROUPS\", \"op\": \"Add\", \"value\": [\"Manager_Self_Service\"]}]}]}");
        assertEquals("c&dunn", stored("Employee_ID", "21006").getString("userName"));
        assertEquals("Salt&Pepper6", stored("Employee_ID", "21006").getString("password"));
        assertEquals("Manager_Self_Service", account("21006").get("USER_BASED_SECURITY_GROUPS"));
    }

    @Test
    void writesTheLocaleGivenToAnAccount() {
        // One locale ID of type Locale_ID with the value fr_FR.
        LocaleReferenceEnumeration type = new LocaleReferenceEnumeration();
        type.setLocaleReferenceEnumeration("Locale_ID");
        LocaleObjectIDType id = new LocaleObjectIDType();
        id.setType(type);
        id.setString("fr_FR");
        LocaleObjectType locale = new LocaleObjectType();
        locale.addID(id);
        Workday_Account_for_Worker_DataType data = new Workday_Account_for_Worker_DataType();
        data.setLocale_Reference(locale);
        // toXML writes bsvc-prefixed elements with CRLF line ends, and the expected text must
        // match character for character.
        assertTrue(data.toXML().contains("<bsvc:Locale_Reference>\r\n<bsvc:ID bsvc:type=\"Locale_ID\">fr_FR</bsvc:ID>\r\n</bsvc:Locale_Reference>\r\n"));
    }

    @Test
    void assignsAndRemovesOrganizationRoles() throws Exception {
        // Each value joins a role and an organization with ##.
        assertEquals(List.of("Manager##SUP_EXEC", "Manager##SUP_HR"), account("21001").get("ORG_ROLE##ORG_NAME"));
        // Requests 8 and 9 give 21002 roles and take SUP_HR's role from 21001.
        planned(8, 9);
        // a role alone is assigned in the worker's supervisory organization
        Map<String, Object> steve = account("21002");
        assertEquals(List.of("Manager", "HR_Partner"), steve.get("ORGANIZATION_ROLES"));
        assertEquals(List.of("Manager##SUP_ENG", "HR_Partner##SUP_ENG"), steve.get("ORG_ROLE##ORG_NAME"));
        assertEquals(List.of("Manager##SUP_EXEC"), account("21001").get("ORG_ROLE##ORG_NAME"));
        // so is a role without an organization given as ORG_ROLE##ORG_NAME
        provision("{\"requests\": [{\"op\": \"Modify\", \"nativeIdentity\": \"21004\", \"attributes\": ["
                + "{\"name\": \"ORG_ROLE##ORG_NAME\", \"op\": \"Add\", \"value\": [\"HR_Partner\"]}]}]}");
        // A value without ## gets the worker's supervisory organization, SUP_ENG.
        assertEquals(List.of("HR_Partner##SUP_ENG"), account("21004").get("ORG_ROLE##ORG_NAME"));
    }

    @Test
    void refusesChangesItCannotMake() throws Exception {
        // the worker ID can't change: a failed result, after the user name of the same request was changed
        List<String> result = provision("{\"requests\": [{\"op\": \"Modify\", \"nativeIdentity\": \"21002\", \"attributes\": ["
                + "{\"name\": \"USERID\", \"value\": \"steve\"}, {\"name\": \"FILENUMBER\", \"value\": \"3\"}]}]}");
        // The whole request fails with this exact message, yet the USERID change in the same
        // request is kept.
        assertEquals("21002: {\"status\":\"Failed\",\"messages\":[\"Update operation cannot be performed on FILENUMBER/WORKER_TYPE\"]}",
                result.get(0));
        assertEquals("steve", account("21002").get("USERID"));

        // an account only for an employee or a contingent worker, and only once
        assertTrue(provision("{\"requests\": [{\"op\": \"Create\", \"nativeIdentity\": \"21006\", \"attributes\": ["
                + "{\"name\": \"USERID\", \"value\": \"cdunn\"}, {\"name\": \"WORKER_TYPE\", \"value\": \"Intern\"}]}]}")
                .get(0).contains("\"status\":\"Failed\""));
        // The failed create for an Intern leaves 21006 without an account.
        assertThrows(ObjectNotFoundException.class, () -> account("21006"));
        // A second create for 21001, who already has an account, fails and keeps the old user
        // name.
        assertTrue(provision("{\"requests\": [{\"op\": \"Create\", \"nativeIdentity\": \"21001\", \"attributes\": ["
                + "{\"name\": \"USERID\", \"value\": \"logan\"}, {\"name\": \"WORKER_TYPE\", \"value\": \"Employee\"}]}]}")
                .get(0).contains("\"status\":\"Failed\""));
        assertEquals("lmcneil", account("21001").get("USERID"));

        // no such worker
        assertTrue(failure(provision("{\"requests\": [{\"op\": \"Disable\", \"nativeIdentity\": \"99999\"}]}").get(0)).contains("ObjectNotFoundException"));
    }
}
