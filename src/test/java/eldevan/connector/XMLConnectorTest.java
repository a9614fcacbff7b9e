/*
 * Drives XMLConnector through Runner with the definition from stubs/apps/xml.json, re-read before
 * each test, and checks the job output lines and the errors thrown. Tests edit the definition's
 * attributes to reach error paths: the file list, the validation switch, the element names and the
 * schema file. configurationErrors calls setUp again between its cases to restore the definition.
 * For schema discovery the connector helper builds the connector directly from the same
 * attributes. The DTD test writes its own schema and data files into the temporary directory.
 */
package eldevan.connector;

import static host.Jobs.attributes;
import static host.Jobs.message;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import eldevan.ConnectorConfig;
import eldevan.ConnectorException;
import eldevan.ObjectNotFoundException;
import eldevan.Schema;
import host.Runner;

/** XMLConnector's jobs, run as the host runs them from stubs/apps/xml.json over stubs/data/xml. */
class XMLConnectorTest {

    /**
     * A relative path prefix that file names are joined onto; the missing-file message in
     * configurationErrors must show the joined path exactly as configured.
     */
    static final String DATA = "stubs/data/xml/";

    Map<String, Object> app;

    @TempDir
    Path tmp;

    @BeforeEach
    void setUp() throws Exception {
        app = Runner.readJson("stubs/apps/xml.json");
    }

    @Test
    void testsTheConnection() throws Exception {
        assertEquals(List.of("test: ok"), Runner.run(app, "test"));
    }

    @Test
    void aggregatesAccountsWithTheSchemaAttributesOnly() throws Exception {
        List<String> accounts = Runner.run(app, "iterate", "account");
        // Accounts come out in file order: index 1 has two memberOf elements and a badge, and
        // index 2 is cleo.
        assertEquals(3, accounts.size());
        // repeated elements of a multi attribute gather in a list; badge is not in the schema
        assertTrue(accounts.get(1).contains("\"memberOf\":[\"it\",\"admins\"]"));
        assertFalse(accounts.get(1).contains("badge"));
        // an empty element gives no value
        assertTrue(accounts.get(2).contains("\"id\":\"cleo\"") && !accounts.get(2).contains("memberOf"));
        // the connector does not apply the filter
        assertEquals(accounts, Runner.run(app, "iterate", "account", "department EQ Sales"));
    }

    @Test
    void aggregatesGroups() throws Exception {
        List<String> groups = Runner.run(app, "iterate", "group");
        assertEquals(3, groups.size());
        // The third group is admins, and its line holds the description text.
        assertTrue(groups.get(2).contains("\"id\":\"admins\"") && groups.get(2).contains("Administrators"));
    }

    @Test
    void getAndAuthenticateFindNoObject() throws Exception {
        // An unknown account is printed as the line null instead of throwing, while authenticate
        // on the next line throws not found.
        assertEquals(List.of("null"), Runner.run(app, "get", "account", "ann"));
        assertThrows(ObjectNotFoundException.class, () -> Runner.run(app, "authenticate", "ann", "x"));
    }

    @Test
    void provisionsThePlan() throws Exception {
        // Runner reads the plan from the given path. ben and cleo each get two result lines, and
        // ann and cleo's second line get an empty result object.
        List<String> out = Runner.run(app, "provision", "stubs/plans/xml.json");
        String committed = "{\"status\":\"Committed\",\"messages\":null}";
        assertEquals(List.of("dan: " + committed, "ann: {}", "ben: " + committed, "ben: " + committed,
                "cleo: " + committed, "cleo: {}"), out);
    }

    @Test
    void readsEachFileInTurnAndFailsOnARecordWithoutIdentity() throws Exception {
        // Validation is off so that broken.xml gets parsed and reaches the identity check instead
        // of failing schema validation first.
        attributes(app).put("xmlValidation", "false");
        // Files are separated by semicolons, with spaces around the separator allowed. Listing
        // directory.xml twice reads its three accounts twice, giving six.
        attributes(app).put("file", DATA + "directory.xml ; " + DATA + "directory.xml");
        assertEquals(6, Runner.run(app, "iterate", "account").size());
        attributes(app).put("file", DATA + "directory.xml;" + DATA + "broken.xml");
        // directory.xml reads without error, then the record without an id in broken.xml fails the
        // whole iteration.
        ConnectorException e = assertThrows(ConnectorException.class, () -> Runner.run(app, "iterate", "account"));
        assertTrue(e.getMessage().contains("Identity Attribute [id] not found"), e.getMessage());
    }

    @Test
    void validatesTheFilesAgainstTheXsdWhenAsked() throws Exception {
        attributes(app).put("file", DATA + "broken.xml");
        ConnectorException e = assertThrows(ConnectorException.class, () -> Runner.run(app, "test"));
        // With xmlValidation on, both test and iterate fail in schema validation of broken.xml.
        assertTrue(message(e).contains("XML Schema validation failed"), message(e));
        e = assertThrows(ConnectorException.class, () -> Runner.run(app, "iterate", "account"));
        assertTrue(message(e).contains("XML Schema validation failed"), message(e));
        attributes(app).put("xmlValidation", "false");
        assertEquals(List.of("test: ok"), Runner.run(app, "test"));
        // without a schema file there is nothing to validate against
        attributes(app).put("xmlValidation", "true");
        // Validation stays on but has no schema file, so test passes even though broken.xml is
        // still configured.
        attributes(app).remove("attrDefinition");
        assertEquals(List.of("test: ok"), Runner.run(app, "test"));
    }

    @Test
    void configurationErrors() throws Exception {
        attributes(app).put("file", DATA + "directory.xml;" + DATA + "missing.xml");
        ConnectorException e = assertThrows(ConnectorException.class, () -> Runner.run(app, "test"));
        assertTrue(e.getMessage().contains("File does not exist: " + DATA + "missing.xml"), e.getMessage());
        // The missing file is still listed, yet the transport error comes back, so the transport
        // setting is checked before the files.
        attributes(app).remove("filetransport");
        e = assertThrows(ConnectorException.class, () -> Runner.run(app, "test"));
        assertEquals("Specify File Transport.", e.getMessage());

        // setUp re-reads the definition to undo the edits above before the next case.
        setUp();
        attributes(app).remove("accountElement");
        e = assertThrows(ConnectorException.class, () -> Runner.run(app, "iterate", "account"));
        assertTrue(message(e).contains("XML ELEMENT for Account is not set"), message(e));

        setUp();
        @SuppressWarnings("unchecked")
        Map<String, Object> account = ((List<Map<String, Object>>) app.get("schemas")).get(0);
        account.put("identityAttribute", "uid");
        e = assertThrows(ConnectorException.class, () -> Runner.run(app, "iterate", "account"));
        assertTrue(message(e).contains("Invalid identiy attribute"), message(e));
    }

    /**
     * Configures from the test's current attributes, so edits made before the call, such as
     * accountElement, take effect.
     */
    XMLConnector connector(String objectType) {
        XMLConnector conn = new XMLConnector();
        conn.configure(new ConnectorConfig("XML", attributes(app), null), null);
        conn.setObjectType(objectType);
        return conn;
    }

    @Test
    void discoversTheSchemaFromTheXsd() {
        Schema schema = connector("account").discoverSchema();
        // Discovery from the XSD lists badge, although aggregation leaves it out of the output.
        assertEquals(List.of("id", "name", "email", "department", "memberOf", "badge"), schema.getAttributeNames());
        // maxOccurs="unbounded" makes an attribute multi-valued, the default of 1 does not
        assertTrue(schema.getAttribute("memberOf").isMulti());
        assertFalse(schema.getAttribute("id").isMulti());
        assertEquals(List.of("id", "description"), connector("group").discoverSchema().getAttributeNames());

        // An element named users fails with the ComplexType error, and person fails because no
        // such object type is found.
        attributes(app).put("accountElement", "users");
        ConnectorException e = assertThrows(ConnectorException.class, () -> connector("account").discoverSchema());
        assertTrue(e.getMessage().contains("defined as ComplexType"), e.getMessage());
        attributes(app).put("accountElement", "person");
        e = assertThrows(ConnectorException.class, () -> connector("account").discoverSchema());
        assertTrue(e.getMessage().contains("nativeObjectType not found"), e.getMessage());
    }

    @Test
    void aDtdGivesTheSchemaValidatesAndDrivesAggregation() throws Exception {
        // The DTD allows one optional name and any number of memberOf elements, which discovery
        // turns into a single-valued and a multi-valued attribute.
        Path dtd = Files.writeString(tmp.resolve("dir.dtd"), "<!ELEMENT directory (user*)>\n"
                + "<!ELEMENT user (id,name?,memberOf*)>\n<!ELEMENT id (#PCDATA)>\n"
                + "<!ELEMENT name (#PCDATA)>\n<!ELEMENT memberOf (#PCDATA)>\n");
        // The DOCTYPE names dir.dtd as a relative system id, which resolves against the data file,
        // so both files are written to the same directory.
        String head = "<?xml version=\"1.0\"?>\n<!DOCTYPE directory SYSTEM \"dir.dtd\">\n<directory>\n";
        Path xml = Files.writeString(tmp.resolve("dir.xml"),
                head + "<user><id>eve</id><memberOf>it</memberOf><memberOf>hr</memberOf></user>\n</directory>\n");
        // attrDefinition now points at the DTD instead of the XSD.
        attributes(app).put("attrDefinition", dtd.toString());
        attributes(app).put("file", xml.toString());

        assertEquals(List.of("test: ok"), Runner.run(app, "test"));
        List<String> accounts = Runner.run(app, "iterate", "account");
        assertEquals(1, accounts.size());
        assertTrue(accounts.get(0).contains("\"memberOf\":[\"it\",\"hr\"]"), accounts.get(0));
        Schema schema = connector("account").discoverSchema();
        assertEquals(List.of("id", "name", "memberOf"), schema.getAttributeNames());
        assertTrue(schema.getAttribute("memberOf").isMulti());
        assertFalse(schema.getAttribute("name").isMulti());

        // A user without an id breaks the DTD's content model, so test now fails in DTD
        // validation.
        Files.writeString(xml, head + "<user><name>Nobody</name></user>\n</directory>\n");
        ConnectorException e = assertThrows(ConnectorException.class, () -> Runner.run(app, "test"));
        assertTrue(e.getMessage().contains("during DTD validation"), e.getMessage());
    }
}
