package eldevan.connector;

import static host.Jobs.attributes;
import static host.Jobs.definition;
import static host.Jobs.failure;
import static host.Jobs.parse;
import static host.Jobs.values;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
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
import eldevan.InvalidConfigurationException;
import eldevan.InvalidRequestException;
import host.Jobs;
import host.Runner;
import targets.rest.Json;
import targets.rest.RestStandIn;
import targets.rest.cerner.CernerRoutes;

/**
 * CernerConnector's jobs, run as the host runs them from stubs/apps/cerner.json against the Cerner
 * provisioning routes of the REST stand-in (stubs/data/cerner) on a free port.
 */
class CernerConnectorTest {

    /**
     * Store collection name shared by personnel() and the store listing in provisionsThePlan.
     */
    static final String PERSONNEL = "cerner/personnel";

    RestStandIn server;
    Map<String, Object> app;

    /**
     * JUnit provides a new directory for each test, passed to Jobs.provision with each plan.
     */
    @TempDir
    Path tmp;

    @BeforeEach
    void setUp() throws Exception {
        server = RestStandIn.start(0, new CernerRoutes());
        // The url attribute carries the routes' path; checksTheConnection changes it to another
        // path to provoke a failure.
        app = definition("stubs/apps/cerner.json", "url", server.url() + CernerRoutes.PATH);
    }

    @AfterEach
    void tearDown() {
        server.stop();
    }

    /**
     * Reads the stored record directly, bypassing the connector, so the tests see the exact values
     * that were sent, such as codes in place of display names.
     */
    Map<String, Object> personnel(String id) {
        return server.store().get(PERSONNEL, id);
    }

    List<String> provision(String json) throws Exception {
        return Jobs.provision(app, tmp, json);
    }

    @Test
    void checksTheConnection() throws Exception {
        assertEquals(List.of("test: ok"), Runner.run(app, "test"));
        attributes(app).put("targetID", "MILLENNIUM-TEST");
        // A wrong target ID fails the test job with a suggestion naming the target ID.
        InvalidConfigurationException e = assertThrows(InvalidConfigurationException.class, () -> Runner.run(app, "test"));
        assertTrue(e.getPossibleSuggestion().toString().contains("Target ID is incorrect"));
        // The target ID is set back first, so only the URL is wrong in the next run and the
        // suggestion must name the URL.
        attributes(app).put("targetID", "MILLENNIUM-PROD");
        attributes(app).put("url", server.url() + "/cerner/elsewhere");
        e = assertThrows(InvalidConfigurationException.class, () -> Runner.run(app, "test"));
        assertTrue(e.getPossibleSuggestion().toString().contains("URL is incorrect"));
    }

    @Test
    void aggregatesPersonnelFilterByFilter() throws Exception {
        // one status search per letter; "M" matches 5 (more than the 4 a search may return), so it is
        // narrowed to MA..MZ, and Morgan, whose secure emails can't be read, leaves the rest of "M" to be
        // read one by one; the inactive Okafor is not asked for
        List<String> accounts = Runner.run(app, "iterate", "account");
        // The aggregation returns 11 last names; the inactive record with id 10012 is not among
        // them.
        assertEquals(Set.of("Adams", "Baker", "Chen", "Diaz", "Edwards", "Martin", "Miller", "Moore", "Murphy", "Nguyen", "Walsh"),
                values(accounts, "lastName"));
        // Multi-valued attributes come back as lists of strings made of key=value parts joined by
        // "#~#".
        Map<String, Object> adams = parse(accounts.stream().filter(l -> l.contains("\"Adams\"")).findFirst().get());
        assertEquals("Female", adams.get("gender"));
        assertEquals("441", adams.get("position"));
        // The aggregated birthdate uses slashes, while provisionsThePlan expects the stored form
        // to be an ISO date-time, so the connector converts in both directions.
        assertEquals("1980/01/15", adams.get("birthdate"));
        assertEquals(List.of("type=Business#~#number=816-555-0101"), adams.get("phone"));
        assertEquals(List.of("type=MD#~#state=Missouri#~#number=MO-44120#~#beginDate=2015/07/01"), adams.get("credential"));
        assertEquals(List.of("Baseline Medical Center (589723)"), adams.get("organization"));
        assertEquals(List.of("Routine Clinical, OrganizationRelationship #~#Baseline Medical Center"), adams.get("confidentialityLevel"));
        assertEquals(List.of("Nursing Staff"), adams.get("personnelGroup"));
        // The active record has "*disabled*" set to false.
        assertEquals(false, adams.get("*disabled*"));
        // suspended (ended in the past) and future-dated personnel are disabled
        assertEquals(true, parse(accounts.stream().filter(l -> l.contains("\"Diaz\"")).findFirst().get()).get("*disabled*"));
        assertEquals(true, parse(accounts.stream().filter(l -> l.contains("\"Nguyen\"")).findFirst().get()).get("*disabled*"));
    }

    @Test
    void aggregatesWithTheStatusAndCharacterSettings() throws Exception {
        // ignoreStatus with the letters N and O returns both the disabled record and the inactive
        // one; inactive alone returns only the latter.
        assertEquals(Set.of("Nguyen", "Okafor"), values(Runner.run(app, "iterate", "account", "--userStatus=ignoreStatus", "--customCharSet=N,O"), "lastName"));
        assertEquals(Set.of("Okafor"), values(Runner.run(app, "iterate", "account", "--userStatus=inactive"), "lastName"));
        // a first name and last name pair
        assertEquals(Set.of("Miller"), values(Runner.run(app, "iterate", "account", "--customCharSet=K=M"), "lastName"));
        // A status setting outside the known values fails the whole iterate job.
        assertThrows(ConnectorException.class, () -> Runner.run(app, "iterate", "account", "--userStatus=retired"));
    }

    @Test
    void aggregatesPositionsAndOrganizationGroups() throws Exception {
        List<String> positions = Runner.run(app, "iterate", "group");
        // Positions are aggregated as groups keyed by their numeric codes, 441 to 446.
        assertEquals(Set.of("441", "442", "443", "444", "445", "446"), values(positions, "ID"));
        assertTrue(values(positions, "display").contains("Registered Nurse"));
        // Organization groups are read by their Display attribute.
        assertEquals(Set.of("Kansas City Region", "Rural Clinics"), values(Runner.run(app, "iterate", "organizationGroup"), "Display"));
    }

    @Test
    void readsOnePersonnel() throws Exception {
        Map<String, Object> chen = parse(Runner.run(app, "get", "account", "10003").get(0));
        assertEquals("CHENL", chen.get("username"));
        assertEquals(List.of("Pharmacy Staff"), chen.get("personnelGroup"));
        // An unknown id raises InvalidRequestException rather than returning an empty result.
        InvalidRequestException e = assertThrows(InvalidRequestException.class, () -> Runner.run(app, "get", "account", "99999"));
        assertTrue(e.getMessage().contains("No personnel found"));
        assertThrows(InvalidRequestException.class, () -> Runner.run(app, "get", "account", "10009"));
    }

    @Test
    @SuppressWarnings("unchecked")
    void provisionsThePlan() throws Exception {
        // The plan yields 10 result lines, and none may carry a Failed status.
        List<String> out = Runner.run(app, "provision", "stubs/plans/cerner.json");
        assertEquals(10, out.size());
        for (String line : out)
            assertFalse(line.contains("\"Failed\""), line);

        Map<String, Object> quinn = server.store().list(PERSONNEL).stream().filter(p -> "QUINNN".equals(p.get("username"))).findFirst().get();
        // Stored values are codes and ISO date-times rather than the display values of the plan.
        assertEquals("362", quinn.get("gender"));
        assertEquals("443", quinn.get("position"));
        assertEquals("Nora-Pass-1", quinn.get("password"));
        assertEquals("1990-05-12T00:00:00", quinn.get("birthdate"));
        List<Map<String, Object>> refs = (List<Map<String, Object>>) quinn.get("references");
        // Organization and personnel-group links are stored as references; the organization one
        // carries a confidentiality-level code.
        assertTrue(refs.contains(Map.of("type", "organization", "id", "589724", "confidentialityLevel", "4")));
        assertTrue(refs.contains(Map.of("type", "personnelGroup", "id", "7002")));

        Map<String, Object> baker = personnel("10002");
        assertEquals("J", baker.get("middleName"));
        assertEquals("446", baker.get("position"));
        // Phones are stored as relationships with a type code in their fields; after the plan,
        // 10002 holds exactly one.
        List<Map<String, Object>> phones = (List<Map<String, Object>>) baker.get("relationships");
        assertEquals(1, phones.size());
        assertEquals(Map.of("type", "170", "number", "913-555-0177"), phones.get(0).get("fields"));
        assertEquals(List.of(Map.of("type", "organization", "id", "589723")), baker.get("references"));
        // A cleared position or username leaves no value in the stored record.
        assertNull(personnel("10008").get("position"));
        assertEquals("EDWARDSE", personnel("10005").get("username"));
        assertEquals("Lin-New-Pass-2", personnel("10003").get("password"));
        assertEquals(Map.of("NoPasswordExpire", true), personnel("10003").get("restrictions"));
        assertNull(personnel("10013").get("username"));
        assertEquals("suspended", personnel("10007").get("status"));
        assertEquals("active", personnel("10004").get("status"));
        // Enabling 10004 sets its status to active and moves its end date out to
        // 2100-12-31T23:59:59.
        assertEquals("2100-12-31T23:59:59", personnel("10004").get("endEffectiveDateTime"));
        // A begin date of today is stored as today's date at midnight.
        assertEquals(java.time.LocalDate.now() + "T00:00:00", personnel("10011").get("beginEffectiveDateTime"));
        assertEquals("inactive", personnel("10010").get("status"));

        // the aggregation shows it: Murphy is no longer active, Miller disabled, Diaz and Nguyen enabled
        List<String> accounts = Runner.run(app, "iterate", "account");
        assertFalse(values(accounts, "lastName").contains("Murphy"));
        assertTrue(values(accounts, "lastName").contains("Quinn"));
        for (String l : accounts) {
            Map<String, Object> p = parse(l);
            // "*disabled*" must be true exactly on the Miller row and false on every other.
            assertEquals(p.get("lastName").equals("Miller"), p.get("*disabled*"), l);
        }
    }

    @Test
    void givesNewIdsNoneThatTheStoreHolds() throws Exception {
        // a personnel 20001 with a phone 78001: a Create and an added phone get other ids
        Map<String, Object> held = personnel("10002");
        // The planted record reuses 10002's fields under id 20001, with one phone relationship
        // whose id is 78001.
        held.put("id", "20001");
        held.put("relationships", Json.parse("[{\"id\": \"78001\", \"type\": \"phone\", \"fields\": {\"type\": \"171\", \"number\": \"913-555-0102\"}}]"));
        server.store().put(PERSONNEL, "20001", held);
        // Three requests: a create, a phone added to 20001, and 20001's existing phone removed by
        // its value.
        provision("{\"requests\": [{\"op\": \"Create\", \"attributes\": [{\"name\": \"firstName\", \"value\": \"Gus\"}, {\"name\": \"lastName\", \"value\": \"Hale\"}]},"
                + " {\"op\": \"Modify\", \"nativeIdentity\": \"20001\", \"attributes\": [{\"name\": \"phone\", \"op\": \"Add\", \"value\": [\"type=Home#~#number=913-555-0177\"]}]},"
                + " {\"op\": \"Modify\", \"nativeIdentity\": \"20001\", \"attributes\": [{\"name\": \"phone\", \"op\": \"Remove\", \"value\": [\"type=Mobile#~#number=913-555-0102\"]}]}]}");
        Map<String, Object> kept = parse(Runner.run(app, "get", "account", "20001").get(0));
        assertEquals("Baker", kept.get("lastName"));
        // Only the added phone remains, so the removal found the right relationship even though
        // the new phone's id had to avoid 78001.
        assertEquals(List.of("type=Home#~#number=913-555-0177"), kept.get("phone"));
        // The create lands on 20002, not on the planted 20001, so the planted record keeps its
        // last name.
        assertEquals("Hale", parse(Runner.run(app, "get", "account", "20002").get(0)).get("lastName"));
    }

    @Test
    void setsThePasswordInEitherModeAndOnlyForAnEnabledUser() throws Exception {
        // The preExpire argument set to true leaves NoPasswordExpire false in the stored
        // restrictions.
        provision("{\"requests\": [{\"op\": \"Modify\", \"nativeIdentity\": \"10006\", \"arguments\": {\"preExpire\": true},"
                + " \"attributes\": [{\"name\": \"password\", \"value\": \"Paul-New-2\"}]}]}");
        assertEquals("Paul-New-2", personnel("10006").get("password"));
        assertEquals(Map.of("NoPasswordExpire", false), personnel("10006").get("restrictions"));
        // no username, or disabled: refused before anything is sent
        assertTrue(failure(provision("{\"requests\": [{\"op\": \"Modify\", \"nativeIdentity\": \"10005\","
                + " \"attributes\": [{\"name\": \"password\", \"value\": \"x-Pass-1\"}]}]}").get(0)).contains("InvalidRequestException"));
        // 10004 is disabled, so the password change is refused with a message saying so.
        String disabled = failure(provision("{\"requests\": [{\"op\": \"Modify\","
                + " \"nativeIdentity\": \"10004\", \"attributes\": [{\"name\": \"password\", \"value\": \"x-Pass-1\"}]}]}").get(0));
        assertTrue(disabled.contains("disabled"));
        // The refused password was never written to the store.
        assertFalse("x-Pass-1".equals(personnel("10004").get("password")));
    }

    @Test
    void enablesAnInactivePersonnelByActivatingIt() throws Exception {
        // Okafor is inactive: the resume request is refused, so the connector activates instead
        provision("{\"requests\": [{\"op\": \"Enable\", \"nativeIdentity\": \"10012\"}]}");
        // Activation sets the status to active and the end date to 2100-12-31T23:59:59.
        assertEquals("active", personnel("10012").get("status"));
        assertEquals("2100-12-31T23:59:59", personnel("10012").get("endEffectiveDateTime"));
    }

    @Test
    @SuppressWarnings("unchecked")
    void setsAReferenceAttribute() throws Exception {
        // The group is given by its display name and stored as a reference with id 7003.
        provision("{\"requests\": [{\"op\": \"Modify\", \"nativeIdentity\": \"10006\","
                + " \"attributes\": [{\"name\": \"personnelGroup\", \"op\": \"Set\", \"value\": [\"Front Desk\"]}]}]}");
        assertTrue(((List<Map<String, Object>>) personnel("10006").get("references")).contains(Map.of("type", "personnelGroup", "id", "7003")));
    }

    @Test
    void refusesWhatTheTargetOrTheRequestRulesReject() throws Exception {
        // A create whose username is already held fails with "already in use".
        String taken = failure(provision("{\"requests\": [{\"op\": \"Create\","
                + " \"attributes\": [{\"name\": \"firstName\", \"value\": \"Al\"}, {\"name\": \"lastName\", \"value\": \"Adams\"},"
                + " {\"name\": \"username\", \"value\": \"ADAMSJ\"}]}]}").get(0));
        assertTrue(taken.contains("already in use"));
        // Two position adds in one request are refused, since a record holds one position.
        String positions = failure(provision("{\"requests\": [{\"op\": \"Modify\","
                + " \"nativeIdentity\": \"10002\", \"attributes\": [{\"name\": \"position\", \"op\": \"Add\", \"value\": \"441\"},"
                + " {\"name\": \"position\", \"op\": \"Add\", \"value\": \"442\"}]}]}").get(0));
        assertTrue(positions.contains("only one position"));
        // a relationship is removed by the id the last read found for it
        String phone = failure(provision("{\"requests\": [{\"op\": \"Modify\","
                + " \"nativeIdentity\": \"10002\", \"attributes\": [{\"name\": \"phone\", \"op\": \"Remove\", \"value\": [\"type=Home#~#number=1\"]}]}]}").get(0));
        // The removal names a phone that 10002 does not hold, so no relationship id is found and
        // the request fails.
        assertTrue(phone.contains("Id for the attribute phone not found"));
        // The refused requests left 10002's stored position unchanged.
        assertEquals("442", personnel("10002").get("position"));
    }
}
