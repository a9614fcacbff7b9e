/*
 * Runs the rule-file connector's jobs through host.Runner against a definition reloaded before
 * each test, in which a BeanShell parse rule turns the data file into account and group records.
 * parseRule replaces that rule with source written into the JUnit temporary directory by putting
 * its path under the rules map's "Badge Record Parser" entry. A test can then see what the
 * connector hands the rule: a reader, and a state map that lasts from one call to the next. Other
 * tests edit the first schema's config or remove the parseRule attribute to reach the filter and
 * failure paths.
 */
package branobex.connector;

import static host.Jobs.attributes;
import static host.Jobs.identityList;
import static host.Jobs.object;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import host.Runner;

/**
 * RuleFileConnector's jobs, run as the host runs them from stubs/apps/rulefile.json: the rule
 * stubs/data/rulefile/badge-record.bsh reads each record of stubs/data/rulefile.
 */
class RuleFileConnectorTest {

    /**
     * Reloaded in setUp, so each test's edits to rules, schemas or attributes start again from the
     * file.
     */
    Map<String, Object> app;

    @TempDir
    Path dir;

    @BeforeEach
    void setUp() throws Exception {
        app = Runner.readJson("stubs/apps/rulefile.json");
    }

    /** Makes the parse rule the given BeanShell source. */
    @SuppressWarnings("unchecked")
    void parseRule(String source) throws Exception {
        Path file = dir.resolve("rule.bsh");
        // getBytes uses the platform's default charset; the file's path then takes the place of
        // the rule's entry in the rules map.
        Files.write(file, source.getBytes());
        ((Map<String, Object>) app.get("rules")).put("Badge Record Parser", file.toString());
    }

    @Test
    void checksTheConnection() throws Exception {
        assertEquals(List.of("test: ok"), Runner.run(app, "test"));
    }

    @Test
    void aggregatesAccountsAsTheRuleReadsThem() throws Exception {
        List<String> accounts = Runner.run(app, "iterate", "account");
        assertEquals(List.of("u2001", "u2002", "u2003"), identityList(accounts));
        // Multi-valued fields come back as JSON arrays in the order the rule read them.
        assertEquals("[\"staff\",\"badge-admins\"]", object(accounts.get(0)).getAsJsonObject("attributes").get("group").toString());
        // the line without "key: value" in Frank's record is skipped by the rule
        assertEquals(object("{\"group\":[\"staff\"],\"id\":\"u2002\",\"dept\":\"Facilities\",\"name\":\"Frank Fisher\"}"),
                object(accounts.get(1)).getAsJsonObject("attributes"));
    }

    @Test
    void aggregatesGroups() throws Exception {
        List<String> groups = Runner.run(app, "iterate", "group");
        assertEquals(List.of("staff", "badge-admins"), identityList(groups));
        // The second group's owner is the first account's id, as the rule reads it from the group
        // records.
        assertEquals("u2001", object(groups.get(1)).getAsJsonObject("attributes").get("owner").getAsString());
    }

    @Test
    @SuppressWarnings("unchecked")
    void leavesOutTheRecordsTheSchemasFilterMatches() throws Exception {
        ((Map<String, Object>) ((List<Map<String, Object>>) app.get("schemas")).get(0).get("config"))
                .put("filterString", "dept == \"Facilities\"");
        // u2002 is the only account in Facilities, so the filter drops just that one.
        assertEquals(List.of("u2001", "u2003"), identityList(Runner.run(app, "iterate", "account")));
    }

    @Test
    void getsOneAccount() throws Exception {
        // displayName is read from the top level of the output object, not from its attributes.
        assertEquals("Grace Green", object(Runner.run(app, "get", "account", "u2003").get(0)).get("displayName").getAsString());
        assertThrows(ObjectNotFoundException.class, () -> Runner.run(app, "get", "account", "u2999"));
    }

    @Test
    void theRuleGetsTheReaderPastTheSkippedLinesAndKeepsItsState() throws Exception {
        // The rule counts its calls in state and returns each raw line as the id, so the ids show
        // exactly which lines reach the rule and that state survives between calls.
        parseRule("String line = reader.readLine();\n"
                + "if (line == null) return null;\n"
                + "Integer n = state.get(\"n\");\n"
                + "n = (n == null) ? 1 : n + 1;\n"
                + "state.put(\"n\", n);\n"
                + "Map m = new HashMap(); m.put(\"id\", n + \":\" + line); return m;\n");
        List<String> ids = identityList(Runner.run(app, "iterate", "group"));
        // The first three calls get the group file's lines in order, indented line and END
        // included; seven ids means seven calls returned a map before readLine gave null and the
        // rule returned null.
        assertEquals(List.of("1:GROUP staff", "2:  description: Every badge holder", "3:END"), ids.subList(0, 3));
        assertEquals(7, ids.size());
    }

    @Test
    void aRuleThatReturnsNoMapOrIsMissingFailsTheAggregation() throws Exception {
        parseRule("return reader.readLine();");
        // Returning the String from readLine instead of a Map fails the whole run with the
        // connector's message.
        RuntimeException notMap = assertThrows(RuntimeException.class, () -> Runner.run(app, "iterate", "account"));
        assertTrue(notMap.getMessage().contains("Parsing rule must return a MAP"), notMap.getMessage());
        attributes(app).remove("parseRule");
        // With parseRule removed from the app's attributes, the connector refuses to run and names
        // the missing setting.
        ConnectorException unset = assertThrows(ConnectorException.class, () -> Runner.run(app, "iterate", "account"));
        assertTrue(unset.getMessage().contains("parseRule"), unset.getMessage());
    }
}
