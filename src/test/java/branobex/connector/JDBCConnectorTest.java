/*
 * Runs JDBCConnector's test, iterate, get and provision jobs through the host Runner against a
 * PostgreSQL database, and checks both the JSON lines each job prints and, where provisioning
 * matters, the table rows read back with direct SQL. Each test loads a connector definition from a
 * JSON file under stubs/apps. Some tests then edit its attributes or per-schema config in memory
 * before running a job. Helpers pull identities out of printed lines and write throwaway plan
 * files for requests built inline.
 */
package branobex.connector;

import static host.Jobs.attributes;
import static host.Jobs.config;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import host.Jobs;
import host.Runner;

/**
 * JDBCConnector's jobs, run as the host runs them from stubs/apps/jdbc.json and stubs/apps/sqlloader.json,
 * against the PostgreSQL server of stubs/db/postgres.sh (127.0.0.1:55432); each test reseeds stubs/db/jdbc.sql.
 */
class JDBCConnectorTest {

    /**
     * Shared by the reseed step and by rows(), so the seed script and the checks reach the same
     * database with the same credentials.
     */
    static final String URL = "jdbc:postgresql://127.0.0.1:55432/security";

    /**
     * The whole script goes to one Statement.execute call. Try-with-resources closes the statement
     * and connection even if the script fails, and such a failure fails the test before its body
     * runs.
     */
    @BeforeEach
    void reseed() throws Exception {
        // Decoded as UTF-8 explicitly, so reading the script does not depend on the platform's
        // default charset.
        String sql = new String(Files.readAllBytes(Paths.get("stubs/db/jdbc.sql")), StandardCharsets.UTF_8);
        try (Connection c = DriverManager.getConnection(URL, "security", "security"); Statement s = c.createStatement()) {
            s.execute(sql);
        }
    }

    /** The rows of a query, each as its columns joined with "|". */
    static List<String> rows(String sql) throws Exception {
        return Jobs.rows(URL, "security", "security", sql);
    }

    /**
     * Reads the definition file again on each call. Tests that edit the definition keep the edited
     * map in a local and pass that same map to each Runner.run.
     */
    static Map<String, Object> app(String name) throws Exception {
        return Runner.readJson("stubs/apps/" + name + ".json");
    }

    /**
     * Takes identity values out of printed JSON lines with a regex instead of parsing them. The
     * greedy leading .* makes the last "identity":"..." pair on a line win. A line with no such
     * pair matches nothing and is added whole, unchanged. For example,
     * {"identity":"bob","groups":["developers"]} gives bob.
     */
    static List<String> identities(List<String> lines) {
        List<String> ids = new ArrayList<>();
        for (String l : lines)
            ids.add(l.replaceAll(".*\"identity\":\"([^\"]*)\".*", "$1"));
        return ids;
    }

    /**
     * Expects the test job to print exactly one line, test: ok.
     */
    @Test
    void testConfiguration() throws Exception {
        assertEquals(List.of("test: ok"), Runner.run(app("jdbc"), "test"));
    }

    /**
     * Account identities come back ordered by username, one line per account, with the groups of
     * all joined membership rows merged into one list. The first account shows two groups and the
     * fourth a disabled status. Groups iterate as their own schema, also ordered by name.
     */
    @Test
    void aggregatesAccountsWithTheGroupsOfTheirJoinedRowsMergedAndGroups() throws Exception {
        List<String> accounts = Runner.run(app("jdbc"), "iterate", "account");
        assertEquals(List.of("alice", "bob", "carol", "erin", "frank"), identities(accounts));
        assertTrue(accounts.get(0).contains("\"groups\":[\"admins\",\"sales\"]"), accounts.get(0));
        assertTrue(accounts.get(3).contains("\"status\":\"disabled\""), accounts.get(3));
        List<String> groups = Runner.run(app("jdbc"), "iterate", "group");
        assertEquals(List.of("admins", "auditors", "developers", "finance", "sales"), identities(groups));
        assertTrue(groups.get(0).contains("\"displayName\":\"Administrators\""), groups.get(0));
    }

    /**
     * The filter becomes a condition on the statement's columns, so only rows that match both
     * department and status come back. The second account's line shows that the merged groups
     * still arrive with a filtered row. The lowercase value in the last check matches no row.
     */
    @Test
    void aggregationAppliesTheFilterToTheColumnsOfTheStatement() throws Exception {
        List<String> sales = Runner.run(app("jdbc"), "iterate", "account", "department == \"Sales\" && status == \"active\"");
        assertEquals(List.of("alice", "carol"), identities(sales));
        assertTrue(sales.get(1).contains("\"groups\":[\"auditors\",\"sales\"]"), sales.get(1));
        // a filter that does not ignore case compares as it is written
        assertEquals(List.of(), Runner.run(app("jdbc"), "iterate", "account", "department == \"sales\""));
    }

    /**
     * department.in with two values returns the accounts of either department, which needs each
     * value handled as its own literal.
     */
    @Test
    void anInFilterQuotesEachValue() throws Exception {
        assertEquals(List.of("alice", "carol", "erin"),
                identities(Runner.run(app("jdbc"), "iterate", "account", "department.in({\"Sales\",\"Finance\"})")));
    }

    /**
     * Provisions jdbc-svc.json first so that a username with an underscore exists. In a SQL LIKE
     * pattern an unescaped underscore matches any one character. The startsWith case therefore
     * checks that the prefix is escaped, and the equality case checks that a plain comparison
     * keeps the underscore as written.
     */
    @Test
    void onlyALikeFilterEscapesWildcards() throws Exception {
        Runner.run(app("jdbc"), "provision", "stubs/plans/jdbc-svc.json");
        assertEquals(List.of("svc_bot"), identities(Runner.run(app("jdbc"), "iterate", "account", "username == \"svc_bot\"")));
        assertEquals(List.of("svc_bot"), identities(Runner.run(app("jdbc"), "iterate", "account", "username.startsWith(\"svc_\")")));
    }

    /**
     * With delta aggregation on, exactly two lines come out: bob with his current groups, and gina
     * flagged as deleted. Afterwards user_changes holds no rows, so the job removes the change
     * rows it read.
     */
    @Test
    void deltaAggregationReturnsTheChangedAccountsAndConsumesTheChangeRows() throws Exception {
        List<String> out = Runner.run(app("jdbc"), "iterate", "account", "--deltaAggregation=true");
        assertEquals(2, out.size(), out.toString());
        assertTrue(out.stream().anyMatch(l -> l.contains("\"identity\":\"bob\"") && l.contains("\"groups\":[\"developers\"]")), out.toString());
        // gina is gone from jdbc.users: she comes back with her identity alone
        assertTrue(out.stream().anyMatch(l -> l.contains("\"identity\":\"gina\"") && l.contains("\"delete\":true")), out.toString());
        assertEquals(List.of(), rows("select * from jdbc.user_changes"));
    }

    /**
     * get prints one line for the object. For an account it holds the merged groups and plain
     * columns such as last_name, and for a group its description. An unknown username raises
     * ObjectNotFoundException instead of printing nothing.
     */
    @Test
    void getsOneAccountOrGroupAndRejectsAnUnknownOne() throws Exception {
        String carol = Runner.run(app("jdbc"), "get", "account", "carol").get(0);
        assertTrue(carol.contains("\"groups\":[\"auditors\",\"sales\"]") && carol.contains("\"last_name\":\"Cruz\""), carol);
        assertTrue(Runner.run(app("jdbc"), "get", "group", "finance").get(0).contains("\"description\":\"Finance staff\""));
        assertThrows(ObjectNotFoundException.class, () -> Runner.run(app("jdbc"), "get", "account", "nobody"));
    }

    /**
     * Runs the plan in jdbc.json through the provisioning rule and expects seven output lines,
     * each committed with no errors. The final query compares the whole users table with group
     * names aggregated, so any extra, missing or changed row fails. frank is gone from the result
     * and has no memberships left, so his delete cleared both tables.
     */
    @Test
    void provisionsThePlanThroughTheRuleIntoTheTables() throws Exception {
        List<String> out = Runner.run(app("jdbc"), "provision", "stubs/plans/jdbc.json");
        assertEquals(7, out.size(), out.toString());
        assertTrue(out.stream().allMatch(l -> l.contains("\"status\":\"committed\"") && l.contains("\"errors\":null")), out.toString());
        // each request but the delete carries the account as read back after it
        assertTrue(out.get(1).startsWith("dave: ") && out.get(1).contains("\"groups\":[\"auditors\",\"finance\"]"), out.get(1));
        // string_agg with order by gives a stable comma list per user. The left join keeps users
        // with no memberships, and group by 1, 2, 3, 4 groups on the four selected user columns.
        assertEquals(List.of("alice|Sales|active|alice-new-pw|admins,sales", "bob|Operations|active|bob-pw|admins",
                "carol|Sales|disabled|carol-pw|auditors,sales", "dave|Finance|active|dave-initial|auditors,finance",
                "erin|Finance|active|erin-pw|finance"),
                rows("select u.username, u.department, u.status, u.password, string_agg(m.group_name, ',' order by m.group_name)"
                        + " from jdbc.users u left join jdbc.memberships m on m.username = u.username group by 1, 2, 3, 4 order by 1"));
        assertEquals(List.of(), rows("select * from jdbc.memberships where username = 'frank'"));
    }

    /**
     * Three requests, each judged alone. Create of an existing username fails with the database's
     * duplicate key error and carries no object. Modify of a missing username gets the rule's
     * does-not-exist message. Disable still commits. The final query shows that the failed Create
     * left alice active and that bob's disable reached the table.
     */
    @Test
    void aFailingRuleIsReportedOnItsRequestAndTheOtherRequestsGoOn() throws Exception {
        String plan = writePlan("{\"requests\": ["
                + "{\"op\": \"Create\", \"nativeIdentity\": \"alice\"},"
                + "{\"op\": \"Modify\", \"nativeIdentity\": \"nobody\", \"attributes\": [{\"name\": \"email\", \"value\": \"x@corp.example\"}]},"
                + "{\"op\": \"Disable\", \"nativeIdentity\": \"bob\"}]}");
        List<String> out = Runner.run(app("jdbc"), "provision", plan);
        assertTrue(out.get(1).startsWith("alice: ") && out.get(1).contains("duplicate key") && !out.get(1).contains("\"object\""), out.get(1));
        assertTrue(out.get(2).startsWith("nobody: ") && out.get(2).contains("Account 'nobody' does not exist"), out.get(2));
        assertTrue(out.get(3).startsWith("bob: ") && out.get(3).contains("\"status\":\"disabled\""), out.get(3));
        assertEquals(List.of("active", "disabled"), rows("select status from jdbc.users where username in ('alice', 'bob') order by username"));
    }

    /**
     * Switches from the single provisioning rule to per-operation rules in which only Disable
     * names a rule. bob's Disable commits, while frank's Delete returns a null status and no
     * errors, and the table confirms frank is still active. The second half reuses the same map,
     * so jdbcProvisionRule stays removed when the type becomes globalRule.
     */
    @Test
    void theRuleTypeDecidesWhichRuleRuns() throws Exception {
        String plan = writePlan("{\"requests\": [{\"op\": \"Disable\", \"nativeIdentity\": \"bob\"},"
                + "{\"op\": \"Delete\", \"nativeIdentity\": \"frank\"}]}");
        // operation rules: only the operation that names a rule is provisioned
        Map<String, Object> app = app("jdbc");
        attributes(app).remove("jdbcProvisionRule");
        attributes(app).put("provisionRule", "operationRule");
        attributes(app).put("jdbcDisableProvisioningRule", "JDBC Provisioning");
        List<String> out = Runner.run(app, "provision", plan);
        assertTrue(out.get(1).startsWith("bob: ") && out.get(1).contains("\"status\":\"committed\""), out.get(1));
        assertTrue(out.get(2).startsWith("frank: ") && out.get(2).contains("\"status\":null") && out.get(2).contains("\"errors\":null"), out.get(2));
        assertEquals(List.of("bob|disabled", "frank|active"), rows("select username, status from jdbc.users where username in ('bob', 'frank') order by 1"));
        // the global rule type without a rule provisions nothing
        attributes(app).put("provisionRule", "globalRule");
        // The whole output is the single line {}, so no request line is printed at all.
        assertEquals(List.of("{}"), Runner.run(app, "provision", plan));
        assertEquals(List.of("frank"), rows("select username from jdbc.users where username = 'frank'"));
    }

    /**
     * Writes the JSON to a new temporary file and returns its path as the provision job's plan
     * argument. The file is deleted when the JVM exits, not after the test.
     */
    static String writePlan(String json) throws Exception {
        java.nio.file.Path p = Files.createTempFile("jdbc-plan", ".json");
        p.toFile().deleteOnExit();
        Files.write(p, json.getBytes(StandardCharsets.UTF_8));
        return p.toString();
    }

    /**
     * Reversing the SQL's order makes rows arrive descending, so iterate fails with the
     * ascending-merge error key in the exception's cause. Setting sortedDescending on the same map
     * accepts those rows and returns the identities in reverse order. Removing indexColumns from
     * the account config then fails with its own message, because merging joined rows needs those
     * columns.
     */
    @Test
    void mergedRowsMustComeInTheConfiguredOrderAndNeedIndexColumns() throws Exception {
        Map<String, Object> app = app("jdbc");
        // Edits only the ORDER BY text of config 0's SQL. If the configured SQL stops containing
        // that exact text, the replace does nothing and the first assertThrows fails.
        config(app, 0).put("SQL", ((String) config(app, 0).get("SQL")).replace("order by u.username", "order by u.username desc"));
        RuntimeException e = assertThrows(RuntimeException.class, () -> Runner.run(app, "iterate", "account"));
        assertTrue(String.valueOf(e.getCause()).contains("con_iterate_conf_jdbc_data_ascending_merge_exception_error"), String.valueOf(e.getCause()));
        attributes(app).put("sortedDescending", true);
        assertEquals(List.of("frank", "erin", "carol", "bob", "alice"), identities(Runner.run(app, "iterate", "account")));

        config(app, 0).remove("indexColumns");
        e = assertThrows(RuntimeException.class, () -> Runner.run(app, "iterate", "account"));
        assertTrue(String.valueOf(e.getCause()).contains("indexColumns were null"), String.valueOf(e.getCause()));
    }

    /**
     * Each failure case runs on its own freshly read definition, so the edits of one case don't
     * reach the next. With jdbcExceptionBucketing on, the same bad password comes back classified
     * under a default error key instead of the raw driver message.
     */
    @Test
    void aWrongPasswordAMissingTableAndAShortDeltaTableFail() throws Exception {
        Map<String, Object> app = app("jdbc");
        attributes(app).put("password", "wrong");
        ConnectorException e = assertThrows(ConnectorException.class, () -> Runner.run(app, "test"));
        assertTrue(e.getMessage().contains("password authentication failed"), e.getMessage());
        // with exception bucketing the handler classifies it
        attributes(app).put("jdbcExceptionBucketing", true);
        e = assertThrows(ConnectorException.class, () -> Runner.run(app, "test"));
        assertEquals("con_jdbc_exception_default_error", e.getDetailedError().getKey());

        Map<String, Object> missing = app("jdbc");
        // Index 1 is the config that the group iterate reads, since that is the job that fails.
        config(missing, 1).put("SQL", "select name, description from jdbc.no_such_table");
        e = assertThrows(ConnectorException.class, () -> Runner.run(missing, "iterate", "group"));
        assertTrue(e.getMessage().contains("relation \"jdbc.no_such_table\" does not exist"), e.getMessage());

        Map<String, Object> delta = app("jdbc");
        // A derived table that selects only username gives the delta table a single column, one
        // short of the required minimum.
        config(delta, 0).put("deltaTable", "(select username from jdbc.user_changes) d");
        e = assertThrows(ConnectorException.class, () -> Runner.run(delta, "iterate", "account", "--deltaAggregation=true"));
        assertTrue(e.getMessage().contains("should have atleast minimum two columns"), e.getMessage());
        config(delta, 0).remove("deltaTable");
        e = assertThrows(ConnectorException.class, () -> Runner.run(delta, "iterate", "account", "--deltaAggregation=true"));
        // The missing-delta-table case comes wrapped: a ConnectorException whose cause is the
        // InvalidConfigurationException and whose message carries the configuration key.
        assertTrue(e.getCause() instanceof InvalidConfigurationException, String.valueOf(e.getCause()));
        assertTrue(e.getMessage().contains("con_jdbc_invalidconfig_exception_missing_delta_table_error"), e.getMessage());
    }

    /**
     * The SQL loader definition reads the same seeded data. An account's group list arrives split
     * into separate values, the department filter returns two usernames, and group iterate yields
     * five objects.
     */
    @Test
    void sqlLoaderAggregatesAccountsSplittingTheirGroupLists() throws Exception {
        assertEquals(List.of("test: ok"), Runner.run(app("sqlloader"), "test"));
        List<String> accounts = Runner.run(app("sqlloader"), "iterate", "account", "department == \"Engineering\"");
        assertEquals(List.of("bob", "frank"), identities(accounts));
        String alice = Runner.run(app("sqlloader"), "get", "account", "alice").get(0);
        assertTrue(alice.contains("\"groups\":[\"admins\",\"sales\"]"), alice);
        assertEquals(5, Runner.run(app("sqlloader"), "iterate", "group").size());
    }

    /**
     * A driver class that cannot be loaded fails the test job with a message starting Driver is
     * not valid. Iterate raises InvalidConfigurationException with a class-not-found suggestion
     * key; assigning it to the ConnectorException variable compiles only because it is a subclass.
     * A missing table instead gives the default error key, and the final assert checks that it is
     * not classed as a configuration problem.
     */
    @Test
    void sqlLoaderReportsAWrongDriverAndAMissingTable() throws Exception {
        Map<String, Object> app = app("sqlloader");
        attributes(app).put("driverClass", "org.example.NoSuchDriver");
        ConnectorException e = assertThrows(ConnectorException.class, () -> Runner.run(app, "test"));
        assertTrue(e.getMessage().startsWith("Driver is not valid"), e.getMessage());
        e = assertThrows(InvalidConfigurationException.class, () -> Runner.run(app, "iterate", "account"));
        assertEquals("con_iterate_conf_sqlloader_invalidconfig_classnotfoundexception_suggestion", e.getPossibleSuggestion().getKey());

        Map<String, Object> missing = app("sqlloader");
        config(missing, 1).put("SQL", "select name from jdbc.no_such_table");
        e = assertThrows(ConnectorException.class, () -> Runner.run(missing, "iterate", "group"));
        assertEquals("con_conf_sqlloader_exception_default_error", e.getDetailedError().getKey());
        assertFalse(e instanceof InvalidConfigurationException);
    }
}
