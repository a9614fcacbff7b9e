/*
 * Runs DelimitedFileConnector's test, iterate and get jobs through host.Runner on a definition map
 * that setUp re-reads before each test, and checks the JSON lines each job prints. Most tests read
 * the definition's own data files. The later tests first write a new accounts file into the JUnit
 * temporary directory with accountLines, or change config and attribute values in the loaded map,
 * so each change lasts only for that test. Failures are checked by exception type and by text or a
 * message key contained in the message.
 */
package branobex.connector;

import static host.Jobs.attributes;
import static host.Jobs.config;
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

import com.google.gson.JsonObject;

import host.Runner;

/** DelimitedFileConnector's jobs, run as the host runs them from stubs/apps/delimited.json over stubs/data/delimited. */
class DelimitedFileConnectorTest {

    /**
     * The parsed definition, changed in place by the tests; setUp replaces it, so no edit carries
     * into the next test.
     */
    Map<String, Object> app;

    /**
     * JUnit makes a new directory for each test, so each rewritten accounts file belongs to one
     * test only.
     */
    @TempDir
    Path dir;

    @BeforeEach
    void setUp() throws Exception {
        app = Runner.readJson("stubs/apps/delimited.json");
    }

    /** Points the account schema at a file of these lines (the definition's header first). */
    void accountLines(String... lines) throws Exception {
        Path file = dir.resolve("accounts.csv");
        // Lines are joined with newlines and a final newline is added; with no arguments the file
        // holds only the header row, which the empty-file check below relies on.
        Files.write(file, ("id,name,email,department,status,groups\n" + String.join("\n", lines) + "\n").getBytes());
        // Only the file path is replaced, so the schema's other config settings still apply to the
        // new file.
        config(app, 0).put("file", file.toString());
    }

    @Test
    void checksTheConnection() throws Exception {
        assertEquals(List.of("test: ok"), Runner.run(app, "test"));
    }

    @Test
    void aggregatesAccountsMergingTheirRowsAndSkippingFilteredOnes() throws Exception {
        List<String> accounts = Runner.run(app, "iterate", "account");
        // the comment, the empty line and the "service" row (the schema's filterString) are left out
        assertEquals(List.of("u1001", "u1002", "u1003", "u1004"), identityList(accounts));
        // u1001 spans more than one row, merged into one account whose groups list keeps the rows'
        // order.
        JsonObject alice = object(accounts.get(0)).getAsJsonObject("attributes");
        assertEquals("[\"staff\",\"sales-leads\"]", alice.get("groups").toString());
        // a quoted field holds the delimiter and a doubled quote
        assertEquals("Chen, Carol \"CJ\"", object(accounts.get(2)).get("displayName").getAsString());
        // the short last row keeps the columns it has
        assertEquals(object("{\"name\":\"Dan Diaz\",\"id\":\"u1004\",\"email\":\"dan@corp.example\"}"),
                object(accounts.get(3)).getAsJsonObject("attributes"));
    }

    @Test
    void aggregatesGroupsFromTheirOwnFile() throws Exception {
        List<String> groups = Runner.run(app, "iterate", "group");
        assertEquals(List.of("staff", "admins", "sales-leads"), identityList(groups));
        assertEquals("u1001", object(groups.get(2)).getAsJsonObject("attributes").get("owner").getAsString());
    }

    @Test
    void aSimpleSearchStringKeepsOnlyTheRowsWithThatFieldInAFileNotMerged() throws Exception {
        // Set as an application attribute, it also filters the group file; sales-leads is the one
        // group row holding the value u1001, as its owner shown above.
        attributes(app).put("simpleSearchString", "u1001");
        assertEquals(List.of("sales-leads"), identityList(Runner.run(app, "iterate", "group")));
    }

    @Test
    void getsOneAccount() throws Exception {
        JsonObject bob = object(Runner.run(app, "get", "account", "u1002").get(0));
        assertEquals("[\"staff\",\"admins\"]", bob.getAsJsonObject("attributes").get("groups").toString());
        // An identity with no row raises ObjectNotFoundException instead of giving an empty
        // result.
        assertThrows(ObjectNotFoundException.class, () -> Runner.run(app, "get", "account", "u9000"));
    }

    @Test
    void mergesOnlyAdjacentRowsUnlessTheFileIsMarkedUnsorted() throws Exception {
        // The two a1 rows are split by b2, so merging by default, which treats the file as sorted,
        // leaves them as separate accounts.
        accountLines("a1,Ann,,,,g1", "b2,Ben,,,,g2", "a1,Ann,,,,g3");
        assertEquals(List.of("a1", "b2", "a1"), identityList(Runner.run(app, "iterate", "account")));
        // Marked unsorted, rows with the same id merge wherever they sit: 2 accounts, and a1's
        // groups in file order, g1 then g3.
        config(app, 0).put("isSortedByIndexColumn", false);
        List<String> merged = Runner.run(app, "iterate", "account");
        assertEquals(2, merged.size());
        assertTrue(merged.stream().anyMatch(l -> l.contains("\"groups\":[\"g1\",\"g3\"]")), merged.toString());
    }

    @Test
    void aDelimiterWrittenAsAUnicodeEscapeIsHexadecimal() throws Exception {
        Path file = dir.resolve("accounts.txt");
        // The header and row use bars, and the name field holds a comma.
        Files.write(file, "id|name|email|department|status|groups\na1|Ann, A.|||||g1\n".getBytes());
        config(app, 0).put("file", file.toString());
        // The Java literal is a backslash followed by u007C, so the connector receives the escape
        // as text; the name comes back whole only if the decoded delimiter splits on the file's
        // bar.
        attributes(app).put("delimiter", "\\u007C");
        assertEquals("Ann, A.", object(Runner.run(app, "iterate", "account").get(0)).get("displayName").getAsString());
    }

    @Test
    void aRowWithTheWrongColumnCountStopsOnlyAStrictParse() throws Exception {
        // b2 has 2 of the header's 6 columns; by default the row is still read, so two accounts
        // come out.
        accountLines("a1,Ann,,,,g1", "b2,Ben");
        assertEquals(2, Runner.run(app, "iterate", "account").size());
        // With the strict flag the same short row aborts the iteration, and the message gives the
        // found and expected counts.
        attributes(app).put("stopIfLineHasWrongColumnLength", true);
        RuntimeException e = assertThrows(RuntimeException.class, () -> Runner.run(app, "iterate", "account"));
        assertTrue(e.getMessage().contains("Line has 2 columns, expected 6"), e.getMessage());
    }

    @Test
    void aRowWithoutItsIdentityStopsTheAggregation() throws Exception {
        accountLines("a1,Ann,,,,g1", ",Nobody,,,,g1");
        // With mergeRows removed, a row whose id column is empty aborts the whole iteration
        // instead of being skipped.
        config(app, 0).remove("mergeRows");
        RuntimeException e = assertThrows(RuntimeException.class, () -> Runner.run(app, "iterate", "account"));
        assertEquals("Identity attribute [id] was not found.", e.getMessage());
    }

    @Test
    void theCheckFailsOnAMissingOrEmptyFileAndWithoutColumns() throws Exception {
        // A path that does not exist fails the test job with the stream error key.
        config(app, 0).put("file", dir.resolve("missing.csv").toString());
        ConnectorException missing = assertThrows(ConnectorException.class, () -> Runner.run(app, "test"));
        assertTrue(missing.getMessage().contains("err_msg_delimited_retrieve_stream_error"), missing.getMessage());
        // A file holding only the header counts as empty.
        accountLines();
        ConnectorException empty = assertThrows(ConnectorException.class, () -> Runner.run(app, "test"));
        assertTrue(empty.getMessage().contains("err_msg_delimited_object_is_empty"), empty.getMessage());
        // Without a header the column names must come from the definition, which supplies none
        // here, so iteration fails.
        attributes(app).put("hasHeader", false);
        ConnectorException noColumns = assertThrows(ConnectorException.class, () -> Runner.run(app, "iterate", "account"));
        assertTrue(noColumns.getMessage().contains("err_msg_delimited_missing_attribute_columnnames"), noColumns.getMessage());
    }
}
