/*
 * Runs LDIFConnector's test, iterate and get jobs through the host Runner over LDIF files,
 * checking how records are parsed. The checks cover folded continuation lines, base64 values,
 * repeated attributes, group membership taken from the group file, and the schema filter. A fresh
 * definition is read before each test. Some tests point the account schema's file at a temporary
 * LDIF written from inline lines.
 */
package branobex.connector;

import static host.Jobs.attributes;
import static host.Jobs.config;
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

import host.Jobs;
import host.Runner;

/** LDIFConnector's jobs, run as the host runs them from stubs/apps/ldif.json over stubs/data/ldif. */
class LDIFConnectorTest {

    /**
     * Accounts are identified by their full DN, so get and the identity checks use this form.
     */
    static final String BOB = "uid=bob,ou=people,dc=corp,dc=example";

    Map<String, Object> app;

    /**
     * JUnit gives each test an empty directory and removes it afterwards.
     */
    @TempDir
    Path dir;

    @BeforeEach
    void setUp() throws Exception {
        app = Runner.readJson("stubs/apps/ldif.json");
    }

    /** Points the account schema at a file of these lines. */
    void accountLines(String... lines) throws Exception {
        Path file = dir.resolve("people.ldif");
        // Joins with newlines and adds a final one, so the last record ends like the others. The
        // lines are plain ASCII, so the default charset of getBytes leaves them unchanged.
        Files.write(file, (String.join("\n", lines) + "\n").getBytes());
        // Files.write truncates an existing file, so a second call in the same test replaces the
        // records of the first.
        config(app, 0).put("file", file.toString());
    }

    /**
     * Sorts the identities so that the checks do not depend on the order in which records are
     * read.
     */
    static List<String> sortedIds(List<String> lines) {
        return lines.stream().map(l -> object(l).get("identity").getAsString()).sorted().toList();
    }

    @Test
    void checksTheConnection() throws Exception {
        assertEquals(List.of("test: ok"), Runner.run(app, "test"));
    }

    /**
     * Three accounts come back. alice's description, written over folded lines, comes back as one
     * string, carLicense given twice becomes a two-element array, and displayName appears at the
     * top level of the object.
     */
    @Test
    void aggregatesAccountsWithFoldedEncodedAndRepeatedValues() throws Exception {
        List<String> accounts = Runner.run(app, "iterate", "account");
        assertEquals(List.of("uid=alice,ou=people,dc=corp,dc=example", BOB, "uid=renee,ou=people,dc=corp,dc=example"),
                sortedIds(accounts));
        JsonObject alice = accounts.stream().map(Jobs::object)
                .filter(o -> o.get("identity").getAsString().startsWith("uid=alice")).findFirst().get();
        JsonObject attrs = alice.getAsJsonObject("attributes");
        assertEquals("Leads the sales team of the north region", attrs.get("description").getAsString());
        assertEquals("[\"ABC-123\",\"XYZ-789\"]", attrs.get("carLicense").toString());
        assertEquals("Alice Archer", alice.get("displayName").getAsString());
    }

    /**
     * staff's uniqueMember holds three values, so every repeated member line of the group record
     * is kept.
     */
    @Test
    void aggregatesGroupsWithAllTheirMembers() throws Exception {
        List<String> groups = Runner.run(app, "iterate", "group");
        assertEquals(List.of("cn=admins,ou=groups,dc=corp,dc=example", "cn=staff,ou=groups,dc=corp,dc=example"),
                sortedIds(groups));
        JsonObject staff = object(groups.stream().filter(l -> l.contains("\"cn\":\"staff\"")).findFirst().get());
        assertEquals(3, staff.getAsJsonObject("attributes").getAsJsonArray("uniqueMember").size());
    }

    /**
     * With the schema's filterString set to uid == "bob", bob is the account left out. This filter
     * drops the records it matches instead of selecting them.
     */
    @Test
    void aggregatesWithTheSchemasFilter() throws Exception {
        config(app, 0).put("filterString", "uid == \"bob\"");
        assertEquals(List.of("uid=alice,ou=people,dc=corp,dc=example", "uid=renee,ou=people,dc=corp,dc=example"),
                sortedIds(Runner.run(app, "iterate", "account")));
    }

    /**
     * bob's groups come from the group file as uniqueMember, holding both group DNs. A DN that
     * differs only in the case of its uid raises ObjectNotFoundException, so get compares DNs
     * case-sensitively.
     */
    @Test
    void getsOneAccountWithItsGroupsFromTheGroupFile() throws Exception {
        JsonObject bob = object(Runner.run(app, "get", "account", BOB).get(0)).getAsJsonObject("attributes");
        // base64 value; the line without a separator after it is ignored
        assertEquals("System Administrator", bob.get("title").getAsString());
        assertEquals("bob@corp.example", bob.get("mail").getAsString());
        assertEquals(List.of("cn=admins,ou=groups,dc=corp,dc=example", "cn=staff,ou=groups,dc=corp,dc=example"),
                bob.getAsJsonArray("uniqueMember").asList().stream().map(e -> e.getAsString()).sorted().toList());
        assertThrows(ObjectNotFoundException.class, () -> Runner.run(app, "get", "account", "uid=BOB,ou=people,dc=corp,dc=example"));
    }

    /**
     * A continuation line is joined to the one before it with only its leading space removed, so
     * any further spaces stay in the value.
     */
    @Test
    void aFoldedLineLosesOnlyItsFirstSpace() throws Exception {
        JsonObject bob = object(Runner.run(app, "get", "account", BOB).get(0)).getAsJsonObject("attributes");
        assertEquals("Keeps every order running", bob.get("description").getAsString());
    }

    /**
     * The top-level file now points at a missing path, yet accounts still aggregate with their
     * groups. So the account schema reads its own file and the groups come from the group schema's
     * file.
     */
    @Test
    void aggregatesAccountsWithTheirGroupsFromTheGroupSchemasFile() throws Exception {
        attributes(app).put("file", dir.resolve("missing.ldif").toString());
        JsonObject alice = Runner.run(app, "iterate", "account").stream().map(Jobs::object)
                .filter(o -> o.get("identity").getAsString().startsWith("uid=alice")).findFirst().get();
        assertEquals("[\"cn=staff,ou=groups,dc=corp,dc=example\"]", alice.getAsJsonObject("attributes").get("uniqueMember").toString());
    }

    /**
     * A base64 value continues over the following lines that have no separator, and the pieces are
     * joined before decoding. In the second file the extra line is not valid base64, and the whole
     * iterate fails with the decoder's error.
     */
    @Test
    void anEncodedValueRunsOnOverLinesWithoutASeparator() throws Exception {
        // "U3lz" + "dGVt" is "System"; "dXNlcg==" is "user"
        accountLines("dn: uid=a,dc=x", "uid: a", "title:: U3lz", "dGVt", "sn: A", "dn: uid=c,dc=x", "uid: c");
        JsonObject a = object(Runner.run(app, "get", "account", "uid=a,dc=x").get(0)).getAsJsonObject("attributes");
        assertEquals("System", a.get("title").getAsString());
        assertEquals("A", a.get("sn").getAsString());
        // a bad value fails the parse, so the records after it are not silently left out
        accountLines("dn: uid=a,dc=x", "uid: a",
                "dn: uid=b,dc=x", "uid: b", "title:: dXNlcg==", "this line is no base64", "sn: B",
                "dn: uid=c,dc=x", "uid: c");
        RuntimeException e = assertThrows(RuntimeException.class, () -> Runner.run(app, "iterate", "account"));
        assertTrue(e.getMessage().contains("Input byte array has incorrect ending byte"), e.getMessage());
    }
}
