package eldevan.connector;

import static host.Jobs.attributes;
import static host.Jobs.byId;
import static host.Jobs.definition;
import static host.Jobs.failure;
import static host.Jobs.parse;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;
import java.time.Instant;
import java.time.LocalDate;
import java.time.ZoneOffset;
import java.time.temporal.ChronoUnit;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.xml.namespace.QName;

import org.apache.axiom.om.OMAbstractFactory;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import eldevan.InvalidConfigurationException;
import eldevan.ObjectNotFoundException;
import eldevan.connector.workday.WorkdayTransactionLogCriteria;
import host.Jobs;
import host.Runner;
import targets.rest.RestStandIn;
import targets.rest.workday.WorkdayRoutes;
import targets.workday.WorkdayTenant;

/**
 * WorkDay's jobs, run as the host runs them from stubs/apps/workday.json (pages of 2 workers, future
 * records 30 days ahead, terminations of the past 365 days) against the Workday routes of the REST
 * stand-in on a free port, over the acme tenant seeded from stubs/data/workday.
 */
class WorkDayTest {

    RestStandIn server;
    Map<String, Object> app;

    @TempDir
    Path tmp;

    @BeforeEach
    void setUp() throws Exception {
        WorkdayTenant.reset();
        // the connector writes to the URL with every "24" made "32" (its read version to its write
        // version), so the stand-in's port must not hold "24"
        server = RestStandIn.start(0, new WorkdayRoutes());
        while (server.url().contains("24")) {
            server.stop();
            server = RestStandIn.start(0, new WorkdayRoutes());
        }
        app = definition("stubs/apps/workday.json", "url", server.url() + "/ccx/service/acme/Human_Resources");
    }

    @AfterEach
    void tearDown() {
        server.stop();
    }

    Map<String, Map<String, Object>> workers(String... options) throws Exception {
        String[] args = new String[options.length + 1];
        args[0] = "account";
        System.arraycopy(options, 0, args, 1, options.length);
        return byId(Runner.run(app, "iterate", args), "FILENUMBER");
    }

    Map<String, Object> worker(String id) throws Exception {
        return parse(Runner.run(app, "get", "account", id).get(0));
    }

    List<String> provision(String plan) throws Exception {
        return Jobs.provision(app, tmp, plan);
    }

    static String inDays(int days) {
        return LocalDate.now(ZoneOffset.UTC).plusDays(days).toString();
    }

    @Test
    void testsTheConnectionAndRefusesAWrongPassword() throws Exception {
        assertEquals(List.of("test: ok"), Runner.run(app, "test"));
        attributes(app).put("password", "Isu#Wrong");
        InvalidConfigurationException e = assertThrows(InvalidConfigurationException.class, () -> Runner.run(app, "test"));
        assertEquals("invalid username or password", e.getMessage());
    }

    @Test
    void aggregatesActiveThenFutureThenTerminatedWorkers() throws Exception {
        Map<String, Map<String, Object>> all = workers();
        // the active workers (pages of 2), then the future hire, then the worker terminated this year
        assertEquals(Set.of("21001", "21002", "21004", "21006", "C0001"), Set.copyOf(List.copyOf(all.keySet()).subList(0, 5)));
        assertEquals(List.of("21005", "21003"), List.copyOf(all.keySet()).subList(5, 7));

        Map<String, Object> logan = all.get("21001");
        assertEquals("Logan McNeil", logan.get("WORKER_NAME"));
        assertEquals("+1 415-555-0101(landline)", logan.get("PHONE_WORK"));
        assertEquals("logan@mcneil.example", logan.get("EMAIL_ADDRESS_HOME"));
        assertEquals("Active", logan.get("WORKER_STATUS"));
        assertEquals("Chief Executive Officer", logan.get("JOBTITLE"));
        assertEquals("San Francisco", logan.get("LOCATION"));
        assertEquals("Contractor", all.get("C0001").get("EMPLOYEE_TYPE"));
        // helper attributes asked only to work out others are not handed over
        assertFalse(logan.containsKey("IS_ACTIVE") || logan.containsKey("PHONE_WORK_DESCRIPTOR"));

        Map<String, Object> joy = all.get("21004");
        assertEquals("Terminate Employee", joy.get("FUTURE_ACTION"));
        assertEquals(inDays(20), joy.get("TERMINATION_DATE"));
        Map<String, Object> oliver = all.get("21005");
        assertEquals("Hire Employee", oliver.get("FUTURE_ACTION"));
        assertEquals(inDays(25), oliver.get("HIREDATE"));
        assertEquals("Terminated", all.get("21003").get("WORKER_STATUS"));
    }

    @Test
    void futureAndPastWindowsComeFromTheOffsets() throws Exception {
        // no future records without an effective date offset; a termination older than the past
        // termination offset is not read
        Map<String, Map<String, Object>> all = workers("--EffectiveDateOffset=0", "--Past_Termination_Offset=30");
        assertEquals(Set.of("21001", "21002", "21004", "21006", "C0001"), all.keySet());
        assertNull(all.get("21004").get("FUTURE_ACTION"));
        // a future hire 25 days ahead is outside a window of 10 days
        assertFalse(workers("--EffectiveDateOffset=10").containsKey("21005"));
    }

    @Test
    void readsTerminatedWorkersWithoutAFutureWindow() throws Exception {
        assertTrue(workers("--EffectiveDateOffset=0").containsKey("21003"));
    }

    @Test
    void aSplitPastTerminationWindowReadsEachTerminationOnce() throws Exception {
        // Teresa's termination (2026-06-30) falls in the newer part of the split window
        long ago = ChronoUnit.DAYS.between(LocalDate.parse("2026-06-30"), LocalDate.now(ZoneOffset.UTC));
        List<String> lines = Runner.run(app, "iterate", "account", "--splitPastTerminationOffsetBy=" + (ago + 30));
        assertEquals(1, lines.stream().filter(l -> l.contains("\"21003\"")).count());
    }

    @Test
    void signsInWithANonAsciiPassword() throws Exception {
        Path seed = tmp.resolve("tenant.json");
        Files.writeString(seed, Files.readString(Path.of("stubs/data/workday/tenant.json")).replace("Isu#Read1", "Isu#R\u00e9ad1"));
        System.setProperty("workday.data", seed.toString());
        try {
            WorkdayTenant.reset();
            attributes(app).put("password", "Isu#R\u00e9ad1");
            assertEquals("Logan McNeil", worker("21001").get("WORKER_NAME"));
        } finally {
            System.clearProperty("workday.data");
            WorkdayTenant.reset();
        }
    }

    @Test
    void readsOnlyTheConfiguredOrganizations() throws Exception {
        // Engineering: Steve, Joy, Maria and the future hire Oliver (Teresa, terminated, was in People)
        Map<String, Map<String, Object>> engineering = workers("--Organization_Reference_ID=SUP_ENG");
        assertEquals(Set.of("21002", "21004", "C0001", "21005"), engineering.keySet());
        assertEquals("SUP_ENG", engineering.get("21002").get("Organization_Reference_ID"));
    }

    /**
     * The lines of a delta of People (SUP_HR) in pages of one worker, over the seed where Logan
     * (Executive), Steve (Engineering) and Chris (People) also leave on the day effective, their
     * terminations entered on the day entered.
     */
    List<String> peopleDeltaWithTerminations(String entered, String effective, int daysSinceLastAggregation) throws Exception {
        String seed = Files.readString(Path.of("stubs/data/workday/tenant.json")), terminations = "";
        for (String[] w : new String[][] { { "21001", "2015-03-02" }, { "21002", "2016-06-13" }, { "21006", "2020-04-01" } }) {
            seed = seed.replace("\"hireDate\": \"" + w[1] + "\",", "\"hireDate\": \"" + w[1] + "\", \"terminationDate\": \"" + effective + "\",");
            terminations += "{\"wid\": \"f00000000000000000000000000" + w[0] + "\", \"worker\": \"" + w[0] + "\", \"type\": \"Terminate Employee\","
                    + " \"description\": \"Termination\", \"effective\": \"" + effective + "\", \"entered\": \"" + entered + "T10:00:00Z\"},";
        }
        Files.writeString(tmp.resolve("tenant.json"), seed.replace("\"transactions\": [", "\"transactions\": [" + terminations));
        System.setProperty("workday.data", tmp.resolve("tenant.json").toString());
        try {
            WorkdayTenant.reset();
            attributes(app).put("ChunkSize", "1");
            return Runner.run(app, "iterate", "account", "--Organization_Reference_ID=SUP_HR", "--deltaAggregation=true",
                    "--lastAggregationDate=" + Instant.now().minus(daysSinceLastAggregation, ChronoUnit.DAYS));
        } finally {
            System.clearProperty("workday.data");
            WorkdayTenant.reset();
        }
    }

    @Test
    void aFilteredDeltaReadsTheOrganizationsTerminationsBehindOtherOnes() throws Exception {
        // Logan's, Steve's and Joy's terminations are not asked for: the two pages they filled,
        // emptied by the filter, ended a termination pass before Chris's. Entered since the last
        // aggregation, Chris's future termination is found by the future non-effective pass;
        // entered before, but effective in the window that has moved since, by the future
        // effective pass.
        assertEquals(Set.of("21006"), byId(peopleDeltaWithTerminations("today-1", "today+10", 5), "FILENUMBER").keySet());
        assertEquals(Set.of("21006"), byId(peopleDeltaWithTerminations("today-20", "today+28", 15), "FILENUMBER").keySet());
        // a termination of yesterday: read by both delta passes and both past termination passes
        assertEquals(4, peopleDeltaWithTerminations("today-1", "today-1", 5).stream().filter(l -> l.contains("\"21006\"")).count());
    }

    @Test
    void theTransactionLogCriteriaNameEachBusinessProcessOnce() throws Exception {
        String xml = new WorkdayTransactionLogCriteria().getTransactionLogCriteria(List.of())
                .getOMElement(new QName("urn:com.workday/bsvc", "Transaction_Type_References"), OMAbstractFactory.getOMFactory()).toString();
        assertEquals(1, xml.split(">Change Business Title<", -1).length - 1, xml);
        assertTrue(xml.contains(">Add Additional Job<"), xml);
    }

    @Test
    void readsAWorkerWithPagesOfAThousand() throws Exception {
        // the page size goes out as a plain integer, not as "1,000"
        attributes(app).put("ChunkSize", "1000");
        assertEquals("Logan McNeil", worker("21001").get("WORKER_NAME"));
    }

    @Test
    void readsOneWorkerAndReportsAnUnknownOne() throws Exception {
        Map<String, Object> maria = worker("C0001");
        assertEquals("Maria Cardoza", maria.get("WORKER_NAME"));
        assertEquals("+44 7700 900123(mobile)", maria.get("PHONE_WORK"));
        assertEquals("Contractor", maria.get("EMPLOYEE_TYPE"));
        // a future hire is read as of its hire
        assertEquals("Hire Employee", worker("21005").get("FUTURE_ACTION"));
        assertThrows(ObjectNotFoundException.class, () -> worker("99999"));
    }

    @Test
    void provisionsContactChangesThatALaterReadAndDeltaShow() throws Exception {
        String started = Instant.now().minus(1, ChronoUnit.MINUTES).toString();
        List<String> results = provision(Files.readString(Path.of("stubs/plans/workday.json")));
        assertEquals(2, results.size());
        for (String r : results)
            assertTrue(r.contains("\"messages\":null"), r);

        Map<String, Object> steve = worker("21002");
        assertEquals("steve.morgan@acme-corp.example", steve.get("EMAIL_ADDRESS_WORK"));
        // the new number takes the primary work phone's place as a whole: its old extension (x12) is not kept
        assertEquals("+1 (415) 5550199(landline)", steve.get("PHONE_WORK"));
        assertEquals("maria.cardoza@home.example", worker("C0001").get("EMAIL_ADDRESS_HOME"));

        // a delta since just before the plan reads the two changed workers only
        Map<String, Map<String, Object>> delta = workers("--deltaAggregation=true", "--lastAggregationDate=" + started);
        assertEquals(Set.of("21002", "C0001"), delta.keySet());
        assertEquals("steve.morgan@acme-corp.example", delta.get("21002").get("EMAIL_ADDRESS_WORK"));
    }

    @Test
    void deltaReadsTheChangesEnteredSinceTheLastAggregation() throws Exception {
        String fiveDaysAgo = Instant.now().minus(5, ChronoUnit.DAYS).toString();
        Map<String, Map<String, Object>> delta = workers("--deltaAggregation=true", "--lastAggregationDate=" + fiveDaysAgo);
        // Joy's termination was entered 2 days ago, Oliver's hire 3 days ago, Steve's work contact
        // change yesterday; nothing else changed
        assertEquals(Set.of("21002", "21004", "21005"), delta.keySet());
        assertEquals("Terminate Employee", delta.get("21004").get("FUTURE_ACTION"));
    }

    @Test
    void aRenamedAccountIsTheWorkersUserId() throws Exception {
        provision("{\"requests\": [{\"objectType\": \"account\", \"op\": \"Modify\", \"nativeIdentity\": \"21002\","
                + " \"attributes\": [{\"name\": \"USERID\", \"value\": \"gus.hale\"}]}]}");
        assertEquals("gus.hale", worker("21002").get("USERID"));
    }

    @Test
    void anUnknownAttributeFailsItsItemAndTheRestIsWritten() throws Exception {
        List<String> results = provision("{\"requests\": [{\"objectType\": \"account\", \"op\": \"Modify\", \"nativeIdentity\": \"21006\","
                + " \"attributes\": [{\"name\": \"JOBTITLE\", \"value\": \"Chief\"},"
                + " {\"name\": \"EMAIL_ADDRESS_WORK\", \"value\": \"chris@acme-corp.example\"}]}]}");
        // the attribute that is no contact data fails on its own item only; the request goes on
        assertEquals(List.of("21006: {\"status\":null,\"messages\":null}",
                "21006 JOBTITLE: {\"status\":\"Failed\",\"messages\":[\"err_workday_invalid_schema_update_attr JOBTITLE\"]}"), results);
        assertEquals("chris@acme-corp.example", worker("21006").get("EMAIL_ADDRESS_WORK"));
        // a plan for a worker the tenant lacks is refused as not found
        assertTrue(failure(provision("{\"requests\": [{\"objectType\": \"account\","
                + " \"op\": \"Modify\", \"nativeIdentity\": \"99999\", \"attributes\": [{\"name\": \"EMAIL_ADDRESS_WORK\","
                + " \"value\": \"x@acme.example\"}]}]}").get(0)).contains("ObjectNotFoundException"));
    }
}
