package eldevan.connector.oraclefusionhcm;

import static host.Jobs.attributes;
import static host.Jobs.definition;
import static host.Jobs.failure;
import static host.Jobs.parse;
import static host.Jobs.someRequests;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;
import java.text.SimpleDateFormat;
import java.time.LocalDate;
import java.time.ZoneOffset;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.TimeZone;
import java.util.TreeSet;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import eldevan.ConnectorException;
import eldevan.ObjectNotFoundException;
import host.Jobs;
import host.Runner;
import targets.rest.RestStandIn;
import targets.rest.oraclehcm.OracleHcmRoutes;

/**
 * OracleFusionHCMConnector's jobs, run as the host runs them from stubs/apps/oracle-fusion-hcm.json (the
 * emps resource, pages of 2) against the Oracle Fusion HCM routes of the REST stand-in on a free port,
 * whose workers' dates are relative to today (stubs/data/oracle-fusion-hcm).
 */
class OracleFusionHCMConnectorTest {

    RestStandIn server;
    Map<String, Object> app;

    @TempDir
    Path tmp;

    @BeforeEach
    void setUp() throws Exception {
        server = RestStandIn.start(0, new OracleHcmRoutes());
        app = definition("stubs/apps/oracle-fusion-hcm.json", "url", server.url());
    }

    @AfterEach
    void tearDown() {
        server.stop();
    }

    List<Map<String, Object>> iterate(String... options) throws Exception {
        List<String> args = new ArrayList<>(List.of("account"));
        args.addAll(List.of(options));
        List<Map<String, Object>> out = new ArrayList<>();
        for (String line : Runner.run(app, "iterate", args.toArray(new String[0])))
            out.add(parse(line));
        return out;
    }

    static List<Object> numbers(List<Map<String, Object>> workers) {
        List<Object> out = new ArrayList<>();
        for (Map<String, Object> w : workers)
            out.add(w.get("PERSON_NUMBER"));
        return out;
    }

    static Map<String, Object> worker(List<Map<String, Object>> workers, String number) {
        for (Map<String, Object> w : workers)
            if (number.equals(w.get("PERSON_NUMBER")))
                return w;
        return null;
    }

    Map<String, Object> read(String number) throws Exception {
        return parse(Runner.run(app, "get", "account", number).get(0));
    }

    static String day(int offset) {
        return LocalDate.now(ZoneOffset.UTC).plusDays(offset).toString();
    }

    /** A last aggregation time as the host keeps it (Date.toString in English). */
    static String lastAggregation(Date when) {
        SimpleDateFormat f = new SimpleDateFormat("EEE MMM dd kk:mm:ss z yyyy", Locale.ENGLISH);
        f.setTimeZone(TimeZone.getTimeZone("UTC"));
        return f.format(when);
    }

    @SuppressWarnings("unchecked")
    Map<String, Object> stored(long personId) {
        return server.store().get(OracleHcmRoutes.EMPS, String.valueOf(personId));
    }

    /** Runs the given requests of stubs/plans/oracle-fusion-hcm.json (by index) as one plan. */
    List<String> planned(int... indexes) throws Exception {
        return Jobs.provision(app, tmp, someRequests("stubs/plans/oracle-fusion-hcm.json", indexes));
    }

    @Test
    void checksTheConnection() throws Exception {
        assertEquals(List.of("test: ok"), Runner.run(app, "test"));
        attributes(app).put("password", "wrong");
        ConnectorException e = assertThrows(ConnectorException.class, () -> Runner.run(app, "test"));
        assertEquals("err_msg_oracle_fusion_hcm_invalid_url_username_password", e.getMessage());
    }

    @Test
    void aggregatesActiveWorkersOverSeveralPages() throws Exception {
        // employees and contingent workers not terminated before today, in pages of 2
        List<Map<String, Object>> workers = iterate();
        assertEquals(List.of("1001", "1002", "1003", "1007"), numbers(workers));
        Map<String, Object> ivan = worker(workers, "1002");
        // of two assignments, the active one
        assertEquals("E1002", ivan.get("ASSIGNMENT_NAME"));
        assertEquals(300000010003L, ivan.get("ASSIGNMENT_DEPARTMENT_ID"));
        Map<String, Object> hanna = worker(workers, "1001");
        assertEquals("Hall-Berg", hanna.get("LAST_NAME"));
        assertEquals("CC-100", hanna.get("costCenter__c"));
        // a mapping of the definition whose quotes are written as &#39;
        assertEquals("FR", hanna.get("ASSIGNMENT_CATEGORY"));
        assertEquals(day(5), worker(workers, "1007").get("TERMINATION_DATE"));
    }

    @Test
    void aggregatesPastPendingAndFutureWorkersWhenAsked() throws Exception {
        List<Map<String, Object>> workers = iterate("--aggregatedTerminatedWorkers=true",
                "--aggregatePendingAndNonWorkers=true", "--effectiveDateOffset=30");
        assertEquals(List.of("1001", "1002", "1003", "1007", "1008", "1006", "1004"), numbers(workers));
        Map<String, Object> nora = worker(workers, "1007");
        assertEquals("TERMINATION", nora.get("FUTURE_ACTION"));
        assertEquals(day(5), nora.get("FUTURE_DATE"));
        Map<String, Object> mika = worker(workers, "1006");
        assertEquals("HIRE", mika.get("FUTURE_ACTION"));
        assertEquals(day(10), mika.get("FUTURE_DATE"));
        // terminated 20 days ago: inside the default window of 60 days; lena (200 days) is not
        Map<String, Object> karl = worker(workers, "1004");
        assertEquals(true, karl.get("*disabled*"));
        assertEquals("INACTIVE", karl.get("ASSIGNMENT_STATUS"));
        // a window of 10 days leaves karl out, one of 300 days takes lena in
        assertFalse(numbers(iterate("--aggregatedTerminatedWorkers=true", "--pastTerminationOffset=10")).contains("1004"));
        assertTrue(numbers(iterate("--aggregatedTerminatedWorkers=true", "--pastTerminationOffset=300")).contains("1005"));
    }

    @Test
    void readsOneWorker() throws Exception {
        Map<String, Object> nora = read("1007");
        assertEquals("Nora Noll", nora.get("DISPLAY_NAME"));
        assertEquals("TERMINATION", nora.get("FUTURE_ACTION"));
        assertEquals("false", nora.get("*disabled*"));
        assertThrows(ObjectNotFoundException.class, () -> read("9999"));
        // a future hire doesn't exist yet as of today
        assertThrows(ObjectNotFoundException.class, () -> read("1006"));
    }

    @Test
    @SuppressWarnings("unchecked")
    void updatesStandardAndCustomAttributes() throws Exception {
        List<String> results = planned(0, 1);
        assertTrue(results.get(0).contains("\"status\":\"Committed\""));
        Map<String, Object> ivan = stored(300000000002L);
        assertEquals("ivan.ide@corp.example.com", ivan.get("WorkEmail"));
        assertEquals("+1 512 555 0102", ivan.get("WorkPhoneNumber"));
        assertEquals("IVAN.IDE2", ivan.get("UserName"));
        assertEquals("CC-300", ((List<Map<String, Object>>) stored(300000000003L).get("personDFF")).get(0).get("costCenter"));
        assertEquals("IVAN.IDE2", read("1002").get("USER_NAME"));
        // a worker the system doesn't hold
        assertTrue(failure(Runner.run(app, "provision", writePlan(
                "{\"requests\": [{\"nativeIdentity\": \"9999\", \"attributes\": [{\"name\": \"WORK_EMAIL\", \"value\": \"x@y\"}]}]}")).get(0)).contains("Exception"));
    }

    String writePlan(String plan) throws Exception {
        Path file = tmp.resolve("other-plan.json");
        Files.writeString(file, plan);
        return file.toString();
    }

    @Test
    void deltaAggregationReadsTheFeedsSinceTheLastAggregation() throws Exception {
        attributes(app).put("pageSize", "50");
        attributes(app).put("deltaAggregation", true);
        attributes(app).put("lastAggregationDate", lastAggregation(new Date(System.currentTimeMillis() - 30L * 86400000)));
        List<Map<String, Object>> changes = iterate();
        // the entries of the last 30 days, read again by the day's first delta (published and updated)
        assertEquals(Set.of("1001", "1002", "1003", "1004"), new TreeSet<>(numbers(changes)));
        Map<String, Object> hanna = worker(changes, "1001");
        assertEquals("Hall-Berg", hanna.get("LAST_NAME"));
        assertEquals(true, hanna.get("incomplete"));
        // a new hire is read whole
        Map<String, Object> jana = worker(changes, "1003");
        assertEquals(day(-1), jana.get("HIRE_DATE"));
        assertNull(jana.get("incomplete"));
        assertEquals(true, worker(changes, "1004").get("*disabled*"));
        // the address that a delete event removed comes back empty
        boolean addressDeleted = false;
        for (Map<String, Object> c : changes)
            addressDeleted |= "1002".equals(c.get("PERSON_NUMBER")) && c.containsKey("ADDRESS_LINE_1") && c.get("ADDRESS_LINE_1") == null;
        assertTrue(addressDeleted);

        // the changes a plan makes are in the next delta of the same day, once
        Date before = new Date(System.currentTimeMillis() - 1000);
        attributes(app).remove("deltaAggregation");
        planned(0);
        attributes(app).put("deltaAggregation", true);
        attributes(app).put("lastAggregationDate", lastAggregation(before));
        List<Map<String, Object>> next = iterate();
        // the connector sends one PATCH with the three items, and today's effective pass is done already
        assertEquals(List.of("1002"), numbers(next));
        assertEquals("ivan.ide@corp.example.com", next.get(0).get("WORK_EMAIL"));
        assertEquals("IVAN.IDE2", next.get(0).get("USER_NAME"));
    }

    @Test
    void deltaAggregationReadsEveryPageOfAFeed() throws Exception {
        // eleven changes of today: a full first page of 10 entries, the eleventh on the second
        Date before = new Date(System.currentTimeMillis() - 1000);
        StringBuilder plan = new StringBuilder("{\"requests\": [");
        for (int i = 10; i <= 20; i++)
            plan.append(i == 10 ? "" : ",").append("{\"op\": \"Modify\", \"nativeIdentity\": \"1001\", \"attributes\": ["
                    + "{\"name\": \"WORK_TELEPHONE\", \"value\": \"+1 512 555 01" + i + "\"}]}");
        Runner.run(app, "provision", writePlan(plan.append("]}").toString()));
        attributes(app).put("pageSize", "10");
        attributes(app).put("deltaAggregation", true);
        attributes(app).put("lastAggregationDate", lastAggregation(before));
        List<Map<String, Object>> changes = iterate();
        assertEquals(11, changes.size());
        assertEquals("+1 512 555 0120", changes.get(10).get("WORK_TELEPHONE"));
        // over 30 days, both passes read 13 updates on two pages and each child feed's entry once
        attributes(app).put("lastAggregationDate", lastAggregation(new Date(System.currentTimeMillis() - 30L * 86400000)));
        assertEquals(2 * (13 + 3), iterate().size());
    }
}
