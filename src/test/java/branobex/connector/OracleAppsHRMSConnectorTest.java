package branobex.connector;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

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

import host.Runner;
import targets.oracle.OracleDatabase;

/**
 * OracleAppsHRMSConnector's jobs, run as the host runs them from stubs/apps/oracle-hrms.json, on the
 * stand-in Oracle database with the HR tables of stubs/db/oracle-hrms (seeded anew for each test).
 */
class OracleAppsHRMSConnectorTest {

    private OracleDatabase db;

    @BeforeEach
    void startDatabase() throws Exception {
        db = OracleDatabase.start(0, OracleDatabase.DEFAULT_SEED_DIR, "stubs/db/oracle-hrms");
    }

    @AfterEach
    void stopDatabase() {
        db.stop();
    }

    @SuppressWarnings("unchecked")
    private Map<String, Object> app(Object... settings) throws Exception {
        Map<String, Object> app = Runner.readJson("stubs/apps/oracle-hrms.json");
        Map<String, Object> attrs = (Map<String, Object>) app.get("attributes");
        attrs.put("url", db.getUrl());
        for (int i = 0; i < settings.length; i += 2)
            attrs.put((String) settings[i], settings[i + 1]);
        return app;
    }

    private static List<String> identities(List<String> lines) {
        List<String> ids = new ArrayList<>();
        for (String l : lines) {
            Matcher m = Pattern.compile("\"identity\":\"([^\"]+)\"").matcher(l);
            if (m.find())
                ids.add(m.group(1));
        }
        return ids;
    }

    private static String line(List<String> lines, String identity) {
        return lines.stream().filter(l -> l.contains("\"identity\":\"" + identity + "\"")).findFirst().orElse("");
    }

    @Test
    void testsTheConnectionAndRefusesAWrongPasswordOrProxyUser() throws Exception {
        assertEquals(List.of("test: ok"), Runner.run(app(), "test"));
        ConnectorException e = assertThrows(InvalidConfigurationException.class,
                () -> Runner.run(app("password", "wrong"), "test"));
        assertTrue(e.getMessage().contains("ORA-01017"), e.getMessage());
        e = assertThrows(ConnectorException.class, () -> Runner.run(app("sptProxyHRMSEBSUser", "nosuch"), "test"));
        assertTrue(e.getMessage().contains("con_oraclehrms_proxyuser_doesnot_exist"), e.getMessage());
    }

    @Test
    void aggregatesTheCurrentPeople() throws Exception {
        List<String> people = Runner.run(app(), "iterate", "account");
        // 1005 left in 2023
        assertEquals(List.of("1001", "1002", "1003", "1004", "1006"), identities(people));
        String john = line(people, "1002");
        for (String part : new String[] {"\"SUPERVISOR\":\"Smith, Jane\"", "\"POSITION\":\"Finance Manager\"",
                "\"JOB\":\"Manager.Finance\"", "\"ORGANIZATION\":\"Vision Finance\"", "\"PERSON_TYPE\":\"Employee\"",
                "\"START_DATE\":\"15-Jun-2015\"", "\"DATE_OF_BIRTH\":\"29-Feb-1980\"", "\"WORK_TELEPHONE\":\"+1 650 555 0102\""})
            assertTrue(john.contains(part), part + " in " + john);
        // the row in effect today
        assertTrue(line(people, "1003").contains("\"LAST_NAME\":\"Major\""), line(people, "1003"));
        assertTrue(line(people, "1004").contains("\"PERSON_TYPE\":\"Contingent Worker\""), line(people, "1004"));
        // no supervisor (1001) or no job (1006): the personal record alone
        assertFalse(line(people, "1001").contains("ORGANIZATION"), line(people, "1001"));
        assertTrue(line(people, "1006").contains("\"WORK_TELEPHONE\":\"+1 650 555 0106\""), line(people, "1006"));
    }

    @Test
    void enhancedAggregationStartsWithTheProxyUsersPeople() throws Exception {
        List<String> people = Runner.run(app("useEnhancedAggregation", true), "iterate", "account");
        // 1006, made by the proxy user, first and with the virtual role; then employees and contingent
        // workers with a supervisor in batches of two
        List<String> ids = identities(people);
        assertEquals("1006", ids.get(0));
        assertEquals(Set.of("1002", "1003", "1004", "1006"), new HashSet<>(ids));
        assertEquals(4, ids.size());
        assertTrue(line(people, "1006").contains("\"ROLE_NAME\":\"BranoBex_Proxy_Virtual\""), line(people, "1006"));
        assertFalse(line(people, "1002").contains("ROLE_NAME"), line(people, "1002"));

        assertEquals(List.of("BranoBex_Proxy_Virtual"),
                identities(Runner.run(app("useEnhancedAggregation", true), "iterate", "group")));
        RuntimeException e = assertThrows(RuntimeException.class, () -> Runner.run(app(), "iterate", "group"));
        assertTrue(e.getMessage().contains("con_oracle_hrms_not_groupagg_without_useenhanced"), e.getMessage());
    }

    @Test
    void getsOnePerson() throws Exception {
        assertTrue(Runner.run(app(), "get", "account", "1002").get(0).contains("\"SUPERVISOR\":\"Smith, Jane\""));
        // a leaver has only the personal record; with organisation data only, that marks him disabled
        String lee = Runner.run(app(), "get", "account", "1005").get(0);
        assertTrue(lee.contains("\"END_DATE\":\"31-Aug-2023\"") && !lee.contains("IIQDisabled"), lee);
        lee = Runner.run(app("useEnhancedAggregation", true, "aggregateOnlyOrganisationData", true),
                "get", "account", "1005").get(0);
        assertTrue(lee.contains("\"IIQDisabled\":true"), lee);
        assertThrows(ObjectNotFoundException.class,
                () -> Runner.run(app("useEnhancedAggregation", true), "get", "account", "9999"));
    }

    @Test
    void aUserWithoutTheHrTablesLacksPermission() throws Exception {
        InsufficientPermissionException e = assertThrows(InsufficientPermissionException.class,
                () -> Runner.run(app("user", "alice", "password", "alice1"), "iterate", "account"));
        assertTrue(e.getMessage().contains("ORA-00942"), e.getMessage());
    }
}
