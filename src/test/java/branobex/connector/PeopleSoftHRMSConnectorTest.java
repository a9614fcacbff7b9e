/*
 * Runs PeopleSoftHRMSConnector's jobs through the host's Runner on a freshly seeded database that
 * also serves the component-interface calls used for provisioning. Several tests take the
 * definition's attributes map and rewrite its SQL or getSubSQL text before running. This injects a
 * missing table or a division by zero for chosen employees, so the tests can check how the test
 * job and the aggregation handle failures of the main and per-person queries. Other tests check
 * which job row is in effect, date formats and chunked paging. Provisioning through plan files is
 * checked by reading the PS_ tables directly.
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
import java.time.LocalDate;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import host.Jobs;
import host.Runner;
import targets.peoplesoft.PeopleSoftDatabase;

/**
 * PeopleSoftHRMSConnector's jobs, run as the host runs them from stubs/apps/peoplesoft-hrms.json, on
 * the stand-in database (seeded anew for each test), which also plays the application server.
 */
class PeopleSoftHRMSConnectorTest {

    /**
     * Replaced before every test and stopped after it, so provisioning in one test never reaches
     * another.
     */
    private PeopleSoftDatabase db;

    /**
     * Per-test directory where plan writes its plan files.
     */
    @TempDir
    Path tmp;

    @BeforeEach
    void startDatabase() throws Exception {
        db = PeopleSoftDatabase.start(0, PeopleSoftDatabase.DEFAULT_SEED_DIR);
    }

    @AfterEach
    void stopDatabase() {
        db.stop();
    }

    /**
     * The Object varargs let numbers through as they are, as in app("chunkToFetch", 1).
     */
    private Map<String, Object> app(Object... settings) throws Exception {
        return set(definition("stubs/apps/peoplesoft-hrms.json", "url", db.getUrl(), "port", String.valueOf(db.getPort())),
                settings);
    }

    private List<String> rows(String sql) throws Exception {
        return Jobs.rows(db.getUrl(), PeopleSoftDatabase.USER, PeopleSoftDatabase.PASSWORD, sql);
    }

    /**
     * Takes a whole plan object with its requests array and returns what provision accepts as a
     * plan path.
     */
    private String plan(String json) throws Exception {
        return Jobs.planFile(tmp, json);
    }

    @Test
    void testsTheConnectionTheSessionAndTheQueries() throws Exception {
        // The test job also runs the definition's queries, so a broken query fails it, as the next
        // test shows.
        assertEquals(List.of("test: ok"), Runner.run(app(), "test"));
    }

    @Test
    void aMissingTableFailsTheTestAndTheAggregationBeforeAnyRow() throws Exception {
        // Both runs below use this same map, so the edited getSubSQL applies to the test job and
        // to the aggregation alike.
        Map<String, Object> app = app();
        @SuppressWarnings("unchecked")
        Map<String, Object> attrs = (Map<String, Object>) app.get("attributes");
        // The replacement depends on the definition containing exactly "FROM PS_JOB Job ", which
        // points the job query at a table that does not exist.
        attrs.put("getSubSQL", ((String) attrs.get("getSubSQL")).replace("FROM PS_JOB Job ", "FROM PS_JOB_MISSING Job "));
        ConnectorException e = assertThrows(ConnectorException.class, () -> Runner.run(app, "test"));
        // The failure carries the subquery_error prefix followed by the database's message, which
        // names the table.
        assertTrue(e.getMessage().startsWith("subquery_error : "), e.getMessage());
        assertTrue(e.getMessage().contains("PS_JOB_MISSING"), e.getMessage());
        // The aggregation fails in the same way before returning any line.
        e = assertThrows(ConnectorException.class, () -> Runner.run(app, "iterate", "account"));
        assertTrue(e.getMessage().startsWith("subquery_error : "), e.getMessage());
    }

    @Test
    void aggregatesEachPersonWithTheJobInEffect() throws Exception {
        // Each of the three people becomes exactly one line, keyed by EMPLID.
        List<String> people = Runner.run(app(), "iterate", "account");
        assertEquals(3, people.size());
        String smith = identityLine(people, "E1001");
        // the later of two job rows, dates as MM/dd/yyyy, the business e-mail and phone
        assertTrue(smith.contains("\"DEPTID\":\"10200\"") && smith.contains("\"EFFDT\":\"07/01/2020\""), smith);
        assertTrue(smith.contains("\"BIRTHDATE\":\"05/17/1980\"") && smith.contains("\"EMAIL_ADDR\":\"john.smith@example.com\""), smith);
        assertTrue(smith.contains("\"PHONE\":\"512-555-0101\""), smith);
        // not the row dated in the future; of two rows on one date the higher EFFSEQ
        assertTrue(identityLine(people, "E1002").contains("\"DEPTID\":\"10300\""), identityLine(people, "E1002"));
        // HR status I: disabled; a person without a business e-mail gets no business phone either
        String lee = identityLine(people, "E1003");
        assertTrue(lee.contains("\"IIQDisabled\":true") && lee.contains("\"TERMINATION_DT\":\"06/30/2023\""), lee);
        assertFalse(lee.contains("\"EMAIL_ADDR\"") || lee.contains("\"PHONE\""), lee);
        assertFalse(smith.contains("IIQDisabled"), smith);
    }

    @Test
    void aggregationGoesOnAfterFullChunksAndStopsAtAnEmptyOne() throws Exception {
        // the definition's chunks of 2 end on a short chunk; chunks of 1 are all full
        List<String> people = Runner.run(app("chunkToFetch", 1), "iterate", "account");
        // With chunks of 1, each chunk asks for EMPLIDs greater than the last one read. Three full
        // chunks are followed by an empty fourth, which ends the paging, and the people come in
        // EMPLID order.
        assertEquals(3, people.size());
        assertTrue(people.get(0).contains("\"identity\":\"E1001\"") && people.get(2).contains("\"identity\":\"E1003\""));
    }

    @Test
    void aPersonWhoseJobCannotBeReadIsLeftOutAndTheOthersFollowOnce() throws Exception {
        Map<String, Object> app = app();
        @SuppressWarnings("unchecked")
        Map<String, Object> attrs = (Map<String, Object>) app.get("attributes");
        // The appended condition divides by zero only for E1002, so only that person's job query
        // fails. The other two are each returned once, still in order.
        attrs.put("getSubSQL", attrs.get("getSubSQL") + " AND 1 / (CASE WHEN Job.EMPLID = 'E1002' THEN 0 ELSE 1 END) = 1");
        List<String> people = Runner.run(app, "iterate", "account");
        assertEquals(2, people.size(), people.toString());
        assertTrue(people.get(0).contains("\"identity\":\"E1001\"") && people.get(1).contains("\"identity\":\"E1003\""), people.toString());
    }

    @Test
    void aChunkThatCannotBeFetchedFailsTheAggregation() throws Exception {
        Map<String, Object> app = app();
        @SuppressWarnings("unchecked")
        Map<String, Object> attrs = (Map<String, Object>) app.get("attributes");
        // the query of the chunk after E1002 fails
        attrs.put("SQL", ((String) attrs.get("SQL")).replace("WHERE Person.EMPLID>?", "CROSS JOIN (SELECT CAST(? AS VARCHAR(20)) K) Rk"
                + " WHERE Person.EMPLID>Rk.K AND 1 / (CASE WHEN Rk.K = 'E1002' THEN 0 ELSE 1 END) = 1"));
        RuntimeException e = assertThrows(RuntimeException.class, () -> Runner.run(app, "iterate", "account"));
        // The whole aggregation stops with the database's message rather than skipping the chunk.
        assertTrue(e.getMessage().contains("Division by zero"), e.getMessage());
    }

    @Test
    void getsOnePersonAndNothingForAnUnknownOne() throws Exception {
        String jones = Runner.run(app(), "get", "account", "E1002").get(0);
        assertTrue(jones.contains("\"NAME\":\"Jones,Mary\"") && jones.contains("\"JOBCODE\":\"MGR1\""), jones);
        // An unknown EMPLID is not an error here: get yields the single line "null".
        assertEquals(List.of("null"), Runner.run(app(), "get", "account", "E9999"));
    }

    @Test
    void createsAPersonThroughTheComponentInterface() throws Exception {
        List<String> out = Runner.run(app(), "provision", "stubs/plans/peoplesoft-hrms-create.json");
        // E1004's result is the second output line. The rows below show that the component
        // interface wrote personal data, a BUSN e-mail and a hire job row.
        assertTrue(out.get(1).startsWith("E1004: {\"status\":\"committed\",\"errors\":null"), out.toString());
        assertEquals(List.of("White,Ann|Seattle|1988-04-12"), rows("SELECT NAME, CITY, BIRTHDATE FROM PS_PERSONAL_DATA WHERE EMPLID = 'E1004'"));
        assertEquals(List.of("BUSN|ann.white@example.com"), rows("SELECT E_ADDR_TYPE, EMAIL_ADDR FROM PS_EMAIL_ADDRESSES WHERE EMPLID = 'E1004'"));
        assertEquals(List.of("10300|ANL1|A|HIR"), rows("SELECT DEPTID, JOBCODE, HR_STATUS, ACTION FROM PS_JOB WHERE EMPLID = 'E1004'"));
        // The phone is read back through get, because the direct checks above only cover the
        // personal, e-mail and job tables.
        String ann = Runner.run(app(), "get", "account", "E1004").get(0);
        assertTrue(ann.contains("\"PHONE\":\"206-555-0104\""), ann);
    }

    @Test
    void eachRequestOfAPlanRunsOnTheOneSessionWithAResultOfItsOwn() throws Exception {
        List<String> out = Runner.run(app(), "provision", "stubs/plans/peoplesoft-hrms.json");
        // In one plan, the identity with a quote commits, E9999 fails with the session's message,
        // and E1003 still commits after that failure.
        assertTrue(out.get(1).startsWith("E20'06: {\"status\":\"committed\",\"errors\":null"), out.toString());
        assertTrue(out.get(2).startsWith("E9999: ") && out.get(2).contains("No rows exist for EMPLID = E9999"), out.toString());
        assertTrue(out.get(3).startsWith("E1003: {\"status\":\"committed\",\"errors\":null"), out.toString());
        // E1003's modification really reached the table.
        assertEquals(List.of("Cambridge"), rows("SELECT CITY FROM PS_PERSONAL_DATA WHERE EMPLID = 'E1003'"));
    }

    @Test
    void anIdentityWithAQuoteIsFoundWithItsJob() throws Exception {
        // Once the plan has created E20'06, both get and iterate find its name and job, so the
        // quote does not break either query.
        Runner.run(app(), "provision", "stubs/plans/peoplesoft-hrms.json");
        String pat = Runner.run(app(), "get", "account", "E20'06").get(0);
        assertTrue(pat.contains("\"NAME\":\"O'Neil,Pat\"") && pat.contains("\"JOBCODE\":\"DEV1\""), pat);
        assertTrue(identityLine(Runner.run(app(), "iterate", "account"), "E20'06").contains("\"DEPTID\":\"10200\""));
    }

    @Test
    void modifiesPlainFieldsAndUpdatesOrInsertsTypedCollectionItems() throws Exception {
        Runner.run(app(), "provision", "stubs/plans/peoplesoft-hrms-modify.json");
        // E1003 had only a HOME address: the business one is added beside it
        assertEquals(List.of("BUSN|kim.lee@example.com", "HOME|kim@example.net"),
                rows("SELECT E_ADDR_TYPE, EMAIL_ADDR FROM PS_EMAIL_ADDRESSES WHERE EMPLID = 'E1003' ORDER BY 1"));
        // The same modify plan also sets E1003's CITY.
        assertEquals(List.of("Cambridge"), rows("SELECT CITY FROM PS_PERSONAL_DATA WHERE EMPLID = 'E1003'"));

        // E1001 has a business address: it is changed in place
        Runner.run(app(), "provision", plan("{\"requests\": [{\"op\": \"Modify\", \"nativeIdentity\": \"E1001\","
                + " \"attributes\": [{\"name\": \"EMAIL_ADDR\", \"value\": \"jsmith@example.com\"}]}]}"));
        assertEquals(List.of("BUSN|jsmith@example.com", "HOME|jack@example.net"),
                rows("SELECT E_ADDR_TYPE, EMAIL_ADDR FROM PS_EMAIL_ADDRESSES WHERE EMPLID = 'E1001' ORDER BY 1"));
    }

    @Test
    void disablesAndEnablesWithAJobRowEffectiveToday() throws Exception {
        // Java's local date is compared with the database's CURRENT_DATE, which assumes both see
        // the same day.
        String today = LocalDate.now().toString();
        Runner.run(app(), "provision", "stubs/plans/peoplesoft-hrms-disable.json");
        assertEquals(List.of(today + "|I|TER|10200"),
                rows("SELECT EFFDT, HR_STATUS, ACTION, DEPTID FROM PS_JOB WHERE EMPLID = 'E1001' AND EFFDT = CURRENT_DATE"));
        assertTrue(Runner.run(app(), "get", "account", "E1001").get(0).contains("\"IIQDisabled\":true"));

        // Enabling adds E1003's row for today with EFFSEQ 0, status A and action REH, and the
        // disabled flag disappears.
        Runner.run(app(), "provision", "stubs/plans/peoplesoft-hrms-enable.json");
        assertEquals(List.of(today + "|0|A|REH"),
                rows("SELECT EFFDT, EFFSEQ, HR_STATUS, ACTION FROM PS_JOB WHERE EMPLID = 'E1003' AND EFFDT = CURRENT_DATE"));
        assertFalse(Runner.run(app(), "get", "account", "E1003").get(0).contains("IIQDisabled"));
    }

    @Test
    void anOperationWithoutARuleFailsAndChangesNothing() throws Exception {
        // The definition has no rule for Delete, so the request fails with the configuration key
        // and E1002 is still there.
        List<String> out = Runner.run(app(), "provision",
                plan("{\"requests\": [{\"op\": \"Delete\", \"nativeIdentity\": \"E1002\"}]}"));
        assertTrue(out.get(0).contains("\"status\":\"failed\"") && out.get(0).contains("error_message_custom_provisioning_configuration"),
                out.toString());
        assertEquals(List.of("E1002"), rows("SELECT EMPLID FROM PS_PERSONAL_DATA WHERE EMPLID = 'E1002'"));
    }

    @Test
    void aWrongPeopleSoftPasswordFailsProvisioningBeforeTheRule() throws Exception {
        // The sign-on fails first, so the plan's change of E1003's CITY is never applied and
        // Boston remains.
        List<String> out = Runner.run(app("pspassword", "wrong"), "provision", "stubs/plans/peoplesoft-hrms-modify.json");
        assertTrue(out.get(0).contains("Invalid user ID or password for signon: PSADMIN"), out.toString());
        assertEquals(List.of("Boston"), rows("SELECT CITY FROM PS_PERSONAL_DATA WHERE EMPLID = 'E1003'"));
    }

    @Test
    void aFailedComponentInterfaceCallReachesTheResultWithTheSessionsMessage() throws Exception {
        // Modifying an EMPLID that does not exist fails inside the component interface. Its error
        // text, with the session's position code, reaches the result, and no row gets the new
        // CITY.
        List<String> out = Runner.run(app(), "provision",
                plan("{\"requests\": [{\"op\": \"Modify\", \"nativeIdentity\": \"E9999\","
                        + " \"attributes\": [{\"name\": \"CITY\", \"value\": \"Nowhere\"}]}]}"));
        assertTrue(out.get(0).contains("ERROR (91,50) : No rows exist for EMPLID = E9999"), out.toString());
        assertEquals(List.of(), rows("SELECT EMPLID FROM PS_PERSONAL_DATA WHERE CITY = 'Nowhere'"));
    }
}
