/*
 * Runs the HRMS connector's jobs against an OracleDatabase that is started on a free port and
 * seeded with the HR tables before each test and stopped after it, so provisioning in one test
 * never reaches another. app builds the definition with the database URL and any extra settings.
 * Tests then either run jobs through Runner or build a one-request plan and call the connector's
 * provision directly, which lets them read the result of the request and of each attribute
 * request. identities pulls identities out of printed JSON. errors flattens request and attribute
 * errors into one string that tests compare or search.
 */
package branobex.connector;

import static host.Jobs.definition;
import static host.Jobs.identityLine;
import static host.Jobs.set;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Path;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import branobex.object.ProvisioningPlan;
import branobex.object.ProvisioningPlan.AccountRequest;
import branobex.object.ProvisioningPlan.AttributeRequest;
import host.Jobs;
import host.Runner;
import targets.oracle.OracleDatabase;

/**
 * OracleAppsHRMSConnector's jobs, run as the host runs them from stubs/apps/oracle-hrms.json, on the
 * stand-in Oracle database with the HR tables of stubs/db/oracle-hrms (seeded anew for each test).
 */
class OracleAppsHRMSConnectorTest {

    /**
     * Set in startDatabase and stopped in stopDatabase, so each test gets its own seeded database.
     */
    private OracleDatabase db;

    @TempDir
    Path tmp;

    @BeforeEach
    void startDatabase() throws Exception {
        // Port 0 lets the system pick a free port, and getUrl later gives the address to connect
        // to.
        db = OracleDatabase.start(0, OracleDatabase.DEFAULT_SEED_DIR, "stubs/db/oracle-hrms");
    }

    @AfterEach
    void stopDatabase() {
        db.stop();
    }

    /**
     * Settings are name, value pairs laid over the definition, whose url has already been
     * replaced. For example, app("useEnhancedAggregation", true) turns on enhanced aggregation for
     * one run.
     */
    private Map<String, Object> app(Object... settings) throws Exception {
        return set(definition("stubs/apps/oracle-hrms.json", "url", db.getUrl()), settings);
    }

    private static List<String> identities(List<String> lines) {
        List<String> ids = new ArrayList<>();
        for (String l : lines) {
            // Takes the first identity in each line and skips lines without one, so the list holds
            // only the printed objects, in print order.
            Matcher m = Pattern.compile("\"identity\":\"([^\"]+)\"").matcher(l);
            if (m.find())
                ids.add(m.group(1));
        }
        return ids;
    }

    /** A plan of one account request with Set attribute requests (name, value, ...), provisioned. */
    private static ProvisioningPlan provision(Map<String, Object> app, String op, String identity, Object... attributes)
            throws Exception {
        ProvisioningPlan plan = new ProvisioningPlan();
        // The application name is null. For Create the identity is null too, and the native
        // identity the connector gives the new person is read back from this request.
        AccountRequest req = new AccountRequest(AccountRequest.Operation.valueOf(op), null, identity);
        req.setType("account");
        for (int i = 0; i < attributes.length; i += 2)
            req.add(new AttributeRequest((String) attributes[i], ProvisioningPlan.Operation.Set, attributes[i + 1]));
        plan.add(req);
        ((OracleAppsHRMSConnector) Runner.connector(app)).provision(plan);
        return plan;
    }

    private static AccountRequest request(ProvisioningPlan plan) {
        return plan.getAccountRequests().get(0);
    }

    /** The errors of the request, then those of each attribute request. */
    private static String errors(ProvisioningPlan plan) {
        // String.valueOf turns null errors into "null", which tests replace with []. An attribute
        // without a result adds only its name. So a Modify whose request and two attributes all
        // have null results reads "null EMAIL_ADDRESS WORK_TELEPHONE".
        StringBuilder errors = new StringBuilder(String.valueOf(request(plan).getResult().getErrors()));
        // A request with no attribute requests, such as a Disable, has a null list, which is read
        // here as empty.
        for (AttributeRequest a : request(plan).getAttributeRequests() == null ? List.<AttributeRequest>of()
                : request(plan).getAttributeRequests())
            errors.append(' ').append(a.getName()).append(a.getResult() == null ? "" : ": " + a.getResult().getErrors());
        return errors.toString();
    }

    @Test
    void testsTheConnectionAndRefusesAWrongPasswordOrProxyUser() throws Exception {
        assertEquals(List.of("test: ok"), Runner.run(app(), "test"));
        // A wrong password surfaces as InvalidConfigurationException, and the refusal's code stays
        // in the message.
        ConnectorException e = assertThrows(InvalidConfigurationException.class,
                () -> Runner.run(app("password", "wrong"), "test"));
        assertTrue(e.getMessage().contains("ORA-01017"), e.getMessage());
        // A proxy user that does not exist fails the connection test with the connector's message
        // key.
        e = assertThrows(ConnectorException.class, () -> Runner.run(app("sptProxyHRMSEBSUser", "nosuch"), "test"));
        assertTrue(e.getMessage().contains("con_oraclehrms_proxyuser_doesnot_exist"), e.getMessage());
    }

    @Test
    void aggregatesTheCurrentPeople() throws Exception {
        List<String> people = Runner.run(app(), "iterate", "account");
        // 1005 left in 2023
        assertEquals(List.of("1001", "1002", "1003", "1004", "1006"), identities(people));
        String john = identityLine(people, "1002");
        for (String part : new String[] {"\"SUPERVISOR\":\"Smith, Jane\"", "\"POSITION\":\"Finance Manager\"",
                "\"JOB\":\"Manager.Finance\"", "\"ORGANIZATION\":\"Vision Finance\"", "\"PERSON_TYPE\":\"Employee\"",
                "\"START_DATE\":\"15-Jun-2015\"", "\"DATE_OF_BIRTH\":\"29-Feb-1980\"", "\"WORK_TELEPHONE\":\"+1 650 555 0102\""})
            assertTrue(john.contains(part), part + " in " + john);
        // the row in effect today
        assertTrue(identityLine(people, "1003").contains("\"LAST_NAME\":\"Major\""), identityLine(people, "1003"));
        // Contingent workers are aggregated along with employees.
        assertTrue(identityLine(people, "1004").contains("\"PERSON_TYPE\":\"Contingent Worker\""), identityLine(people, "1004"));
        // no supervisor (1001) or no job (1006): the personal record alone
        assertFalse(identityLine(people, "1001").contains("ORGANIZATION"), identityLine(people, "1001"));
        assertTrue(identityLine(people, "1006").contains("\"WORK_TELEPHONE\":\"+1 650 555 0106\""), identityLine(people, "1006"));
    }

    @Test
    void enhancedAggregationStartsWithTheProxyUsersPeople() throws Exception {
        List<String> people = Runner.run(app("useEnhancedAggregation", true), "iterate", "account");
        // 1006, made by the proxy user, first and with the virtual role; then employees and contingent
        // workers with a supervisor in batches of two
        List<String> ids = identities(people);
        // Only the first position is fixed. The rest are compared as a set, and the size check
        // rules out duplicates; 1001 is missing in this mode.
        assertEquals("1006", ids.get(0));
        assertEquals(Set.of("1002", "1003", "1004", "1006"), new HashSet<>(ids));
        assertEquals(4, ids.size());
        assertTrue(identityLine(people, "1006").contains("\"ROLE_NAME\":\"BranoBex_Proxy_Virtual\""),
                identityLine(people, "1006"));
        assertFalse(identityLine(people, "1002").contains("ROLE_NAME"), identityLine(people, "1002"));

        // In enhanced mode, group aggregation returns only the virtual role.
        assertEquals(List.of("BranoBex_Proxy_Virtual"),
                identities(Runner.run(app("useEnhancedAggregation", true), "iterate", "group")));
        // Without enhanced aggregation, iterating groups throws, and the message carries the
        // connector's key.
        RuntimeException e = assertThrows(RuntimeException.class, () -> Runner.run(app(), "iterate", "group"));
        assertTrue(e.getMessage().contains("con_oracle_hrms_not_groupagg_without_useenhanced"), e.getMessage());
    }

    @Test
    void getsOnePerson() throws Exception {
        assertTrue(Runner.run(app(), "get", "account", "1002").get(0).contains("\"SUPERVISOR\":\"Smith, Jane\""));
        // a leaver has only the personal record; with organisation data only, that marks him disabled
        String lee = Runner.run(app(), "get", "account", "1005").get(0);
        // With the default settings, the leaver's end date is read but he is not marked disabled.
        assertTrue(lee.contains("\"END_DATE\":\"31-Aug-2023\"") && !lee.contains("IIQDisabled"), lee);
        // Both settings together make the same leaver read back as disabled.
        lee = Runner.run(app("useEnhancedAggregation", true, "aggregateOnlyOrganisationData", true),
                "get", "account", "1005").get(0);
        assertTrue(lee.contains("\"IIQDisabled\":true"), lee);
        // In enhanced mode, an identity with no person still raises ObjectNotFoundException.
        assertThrows(ObjectNotFoundException.class,
                () -> Runner.run(app("useEnhancedAggregation", true), "get", "account", "9999"));
    }

    @Test
    void aUserWithoutTheHrTablesLacksPermission() throws Exception {
        // alice cannot read the HR tables, so the database's refusal becomes
        // InsufficientPermissionException with the code kept in its message.
        InsufficientPermissionException e = assertThrows(InsufficientPermissionException.class,
                () -> Runner.run(app("user", "alice", "password", "alice1"), "iterate", "account"));
        assertTrue(e.getMessage().contains("ORA-00942"), e.getMessage());
    }

    @Test
    void createsAnEmployee() throws Exception {
        // Creating needs enhanced aggregation, as refusesWhatItDoesNotProvision shows.
        Map<String, Object> app = app("useEnhancedAggregation", true);
        ProvisioningPlan plan = provision(app, "Create", null, "LAST_NAME", "Newhire", "FIRST_NAME", "Nora", "GENDER", "F",
                "PERSON_TYPE", "Employee", "START_DATE", "02-Jan-2024", "JOB", "Professional.Accountant");
        assertEquals("committed", request(plan).getResult().getStatus(), errors(plan));
        // The seed holds 1001 to 1006, and the connector writes the new person's number, 1007,
        // back onto the request.
        assertEquals("1007", request(plan).getNativeIdentity());
        // hired in the proxy user's session, in the business group of its responsibility, then given the job
        String nora = identityLine(Runner.run(app, "iterate", "account"), "1007");
        for (String part : new String[] {"\"ROLE_NAME\":\"BranoBex_Proxy_Virtual\"", "\"FULL_NAME\":\"Newhire, Nora\"",
                "\"START_DATE\":\"02-Jan-2024\"", "\"ORGANIZATION\":\"Vision Corporation\"",
                "\"JOB\":\"Professional.Accountant\"", "\"ASSIGNMENT_STATUS\":\"Active Assignment\""})
            assertTrue(nora.contains(part), part + " in " + nora);
    }

    @Test
    void changesTheEmailAndWorkTelephone() throws Exception {
        ProvisioningPlan plan = provision(app(), "Modify", "1001", "EMAIL_ADDRESS", "jane.smith@corp.example",
                "WORK_TELEPHONE", "+1 650 555 0101");
        // Both attributes and the request have null results, so each attribute name appears with
        // no error after it.
        assertEquals("[] EMAIL_ADDRESS WORK_TELEPHONE", errors(plan).replace("null", "[]"));
        String jane = Runner.run(app(), "get", "account", "1001").get(0);
        assertTrue(jane.contains("\"EMAIL_ADDRESS\":\"jane.smith@corp.example\"")
                && jane.contains("\"WORK_TELEPHONE\":\"+1 650 555 0101\""), jane);
        // a work telephone that is there is changed
        plan = provision(app(), "Modify", "1002", "WORK_TELEPHONE", "+1 650 555 0199");
        // 1002 already has a work telephone, and the change replaces it rather than failing.
        assertEquals("[] WORK_TELEPHONE", errors(plan).replace("null", "[]"));
        assertTrue(Runner.run(app(), "get", "account", "1002").get(0).contains("\"WORK_TELEPHONE\":\"+1 650 555 0199\""));
    }

    @Test
    void disablesAnEmployee() throws Exception {
        ProvisioningPlan plan = provision(app(), "Disable", "1003");
        // Passing errors(plan) as the message prints every error if the status is not committed.
        assertEquals("committed", request(plan).getResult().getStatus(), errors(plan));
        // terminated today: no longer aggregated, and with organisation data only read back as disabled
        assertEquals(List.of("1001", "1002", "1004", "1006"), identities(Runner.run(app(), "iterate", "account")));
        // Read with organisation data only, 1003 now shows as disabled.
        String mary = Runner.run(app("aggregateOnlyOrganisationData", true), "get", "account", "1003").get(0);
        assertTrue(mary.contains("\"IIQDisabled\":true"), mary);
    }

    @Test
    void thePlansRequestsShareOneConnection() throws Exception {
        // create, two modifies and a disable (stubs/plans/oracle-hrms.json), each after the one before
        List<String> out = Runner.run(app("useEnhancedAggregation", true), "provision", "stubs/plans/oracle-hrms.json");
        // Every printed line has to hold a committed result with null errors.
        assertEquals(5, out.size());
        for (String line : out)
            assertTrue(line.contains("{\"status\":\"committed\",\"errors\":null"), line);
        // 1007 present and 1003 gone, read with default settings, show that both the create and
        // the disable reached the database.
        assertEquals(List.of("1001", "1002", "1004", "1006", "1007"), identities(Runner.run(app(), "iterate", "account")));
    }

    @Test
    void eachRequestOfThePlanHasItsOwnResult() throws Exception {
        // Jobs.provision writes this plan to tmp and runs it. The second request gives no op.
        List<String> out = Jobs.provision(app(), tmp, "{\"requests\": [{\"op\": \"Disable\", \"nativeIdentity\": \"1004\"},"
                + " {\"nativeIdentity\": \"1001\", \"attributes\": [{\"name\": \"EMAIL_ADDRESS\", \"value\": \"jane@x.example\"}]}]}");
        // Jobs.result picks each request's line by identity. The Disable of contingent worker 1004
        // fails, while the change for 1001 in the same plan still commits.
        String failed = Jobs.result(out, "1004");
        assertTrue(failed.contains("con_oraclehrms_disable_person_not_employee") && !failed.contains("committed"), failed);
        assertTrue(Jobs.result(out, "1001").contains("{\"status\":\"committed\",\"errors\":null"), Jobs.result(out, "1001"));
    }

    @Test
    void anEmailChangeKeepsToTheDateTrack() throws Exception {
        // the second change of a day corrects the row the first one began today
        provision(app(), "Modify", "1001", "EMAIL_ADDRESS", "jane@first.example");
        // The second email change on the same day must succeed with no error on the request or the
        // attribute.
        ProvisioningPlan plan = provision(app(), "Modify", "1001", "EMAIL_ADDRESS", "jane@second.example");
        assertEquals("[] EMAIL_ADDRESS", errors(plan).replace("null", "[]"));
        assertTrue(Runner.run(app(), "get", "account", "1001").get(0).contains("jane@second.example"));
        // a person with a change entered ahead gets a row put in before it
        plan = provision(app(), "Modify", "1002", "EMAIL_ADDRESS", "john.q.doe@vision.example");
        // 1002 has a change dated ahead, and the email change still succeeds without errors.
        assertEquals("[] EMAIL_ADDRESS", errors(plan).replace("null", "[]"));
        assertTrue(Runner.run(app(), "get", "account", "1002").get(0).contains("john.q.doe@vision.example"));
    }

    @Test
    void refusesWhatItDoesNotProvision() throws Exception {
        // creating needs enhanced aggregation, and an employee
        assertTrue(errors(provision(app(), "Create", null, "LAST_NAME", "Newhire", "PERSON_TYPE", "Employee"))
                .contains("con_oraclehrms_create_user_without_proxyhrmsuser"));
        // Even with enhanced aggregation, creating a contingent worker is refused.
        assertTrue(errors(provision(app("useEnhancedAggregation", true), "Create", null, "LAST_NAME", "Newhire",
                "FIRST_NAME", "Nora", "PERSON_TYPE", "Contingent Worker")).contains("con_oraclehrms_create_account_non_employee"));
        // Enable is not a supported operation, and the refusal arrives as a request error rather
        // than an exception.
        assertTrue(errors(provision(app(), "Enable", "1003")).contains("Cannot determine operation Enable"));
        // a contingent worker has no period of service to end
        assertTrue(errors(provision(app(), "Disable", "1004")).contains("con_oraclehrms_disable_person_not_employee"));
        // modify takes the email and work telephone of someone current only, each failing on its own
        String errors = errors(provision(app(), "Modify", "1005", "EMAIL_ADDRESS", "lee@x.example", "JOB", "Manager.Finance"));
        // Each attribute fails with its own message: EMAIL_ADDRESS because 1005 is not current,
        // and JOB because it cannot be provisioned. One failure does not hide the other.
        assertTrue(errors.contains("EMAIL_ADDRESS: [ Identity 1005 does not exists ]")
                && errors.contains("JOB: [ Provisioning is not supported for JOB field ]"), errors);
        // without the proxy user nothing is provisioned
        ConnectorException e = assertThrows(ConnectorException.class,
                () -> provision(app("sptProxyHRMSEBSUser", "nosuch"), "Disable", "1002"));
        // A missing proxy user throws out of provision for the whole plan, rather than recording
        // an error on the request.
        assertTrue(e.getMessage().contains("con_oraclehrms_proxyuser_doesnot_exist"), e.getMessage());
    }

    @Test
    void printsARefusedAttributesResultBesideItsRequest() throws Exception {
        List<String> out = Jobs.provision(app(), tmp, "{\"requests\": [{\"nativeIdentity\": \"1001\", \"attributes\": ["
                + "{\"name\": \"EMAIL_ADDRESS\", \"value\": \"jane@x.example\"}, {\"name\": \"FULL_NAME\", \"value\": \"X\"}]}]}");
        // Jobs.result with "1001 FULL_NAME" finds the refused attribute's result line, printed
        // next to the line for its request.
        assertTrue(Jobs.result(out, "1001 FULL_NAME").contains("Provisioning is not supported for FULL_NAME field"), out.toString());
    }
}
