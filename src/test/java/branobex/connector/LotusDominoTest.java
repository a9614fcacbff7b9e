/*
 * Drives LotusDomino's test, iterate, get, authenticate and provision jobs through the host
 * Runner. Each test starts its own directory server over REST and its own IQService with the
 * Domino service registered, both on free ports and stopped after it. setUp builds the definition
 * with those ports and a state file in the test's temporary directory, so saved state stays within
 * one test. Checks read the JSON lines the jobs print and the notes and ID files the server holds,
 * looked up directly in its store.
 */
package branobex.connector;

import static host.Jobs.attributes;
import static host.Jobs.definition;
import static host.Jobs.line;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Path;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import branobex.object.Attributes;
import branobex.object.ProvisioningPlan;
import branobex.object.ProvisioningPlan.AccountRequest;
import branobex.object.ProvisioningPlan.AttributeRequest;
import branobex.object.ProvisioningResult;
import host.Jobs;
import host.Runner;
import targets.iqservice.DominoService;
import targets.iqservice.IQService;
import targets.rest.RestStandIn;
import targets.rest.domino.DominoRoutes;

/**
 * LotusDomino's jobs, run as the host runs them from stubs/apps/domino.json, against the Domino
 * server stand-in (seeded from stubs/data/domino) and IQService with its Domino service, each on a
 * free port. Seeded note IDs: 8f6 Domino Admin, 8fa Ada Lovelace, 8fe Alan Turing, 902 Charles
 * Babbage (denied access in Terminated, locked).
 */
class LotusDominoTest {

    /**
     * Replaced in setUp for every test and stopped in tearDown. app is edited freely by tests.
     */
    RestStandIn domino;
    IQService iqservice;
    Map<String, Object> app;

    @TempDir
    Path tmp;

    @BeforeEach
    void setUp() throws Exception {
        // Port 0 picks any free port, which then goes into hostName.
        domino = RestStandIn.start(0, new DominoRoutes());
        iqservice = IQService.start(0, IQService.DEFAULT_SEED_DIR);
        // Registered before the definition is built, so every job in the test can reach the Domino
        // service through IQService.
        iqservice.addService("LotusDominoConnector", new DominoService());
        app = definition("stubs/apps/domino.json", "hostName", "127.0.0.1:" + domino.port(),
                "IQServicePort", String.valueOf(iqservice.getPort()));
        app.put("state", tmp.resolve("state.json").toString()); // the test's own state file
    }

    @AfterEach
    void tearDown() {
        domino.stop();
        iqservice.close();
    }

    /**
     * Writes the inline requests into a plan file under tmp and runs it. The tests read the
     * result's first line.
     */
    List<String> provision(String requests) throws Exception {
        return Runner.run(app, "provision", Jobs.requestsFile(tmp, requests));
    }

    /** The items of a document of names.nsf as the server holds it (null when there is none). */
    @SuppressWarnings("unchecked")
    Map<String, Object> items(String noteId) {
        // Notes of names.nsf are keyed by note ID in the server's store, so a deleted document
        // gives null here.
        Map<String, Object> note = domino.store().get(DominoRoutes.notes("names.nsf"), noteId);
        return note == null ? null : (Map<String, Object>) note.get("items");
    }

    /**
     * Scans every note and matches ListName equal to a one-element list, because item values are
     * stored as lists. It returns the items of the first match, or null when no group has that
     * name.
     */
    @SuppressWarnings("unchecked")
    Map<String, Object> group(String name) {
        for (Map<String, Object> note : domino.store().list(DominoRoutes.notes("names.nsf"))) {
            Map<String, Object> items = (Map<String, Object>) note.get("items");
            if (List.of(name).equals(items.get("ListName")))
                return items;
        }
        return null;
    }

    /**
     * A wrong password and a missing database each fail the test job with the server's own
     * message. The password is restored before the database check, so only one thing is wrong at a
     * time.
     */
    @Test
    void checksTheConnectionAndRefusesAWrongPasswordOrDatabase() throws Exception {
        assertEquals(List.of("test: ok"), Runner.run(app, "test"));
        attributes(app).put("password", "wrong");
        assertTrue(assertThrows(ConnectorException.class, () -> Runner.run(app, "test")).getMessage()
                .contains("Invalid user name or password"));
        attributes(app).put("password", "Admin-pw-1");
        attributes(app).put("dbName", "missing.nsf");
        assertTrue(assertThrows(ConnectorException.class, () -> Runner.run(app, "test")).getMessage()
                .contains("Could not open database"));
    }

    /**
     * Four person documents come back. 902 carries IIQDisabled and IIQLocked, while 8fe has no IIQ
     * flag at all, so the flags are absent rather than false.
     */
    @Test
    void aggregatesAccountsPageByPage() throws Exception {
        // pageSize 2: two pages of person documents
        List<String> accounts = Runner.run(app, "iterate", "account");
        assertEquals(4, accounts.size());
        assertTrue(line(accounts, "\"identity\":\"8fa\"").contains("\"Groups\":[\"Engineering\",\"Sales\"]"));
        assertTrue(line(accounts, "\"identity\":\"8fa\"").contains("\"FullName\":\"Ada Lovelace/Acme\""));
        String charles = line(accounts, "\"identity\":\"902\"");
        assertTrue(charles.contains("\"IIQDisabled\":true") && charles.contains("\"IIQLocked\":true"), charles);
        assertFalse(line(accounts, "\"identity\":\"8fe\"").contains("IIQ"));
    }

    /**
     * GroupType comes back as text, and Members keeps the canonical CN=/O= form of each name.
     */
    @Test
    void aggregatesGroups() throws Exception {
        List<String> groups = Runner.run(app, "iterate", "group");
        assertEquals(4, groups.size());
        assertTrue(line(groups, "\"identity\":\"Terminated\"").contains("\"GroupType\":\"Deny List only\""));
        assertTrue(line(groups, "\"identity\":\"Sales\"").contains("\"GroupType\":\"Mail only\""));
        assertTrue(line(groups, "\"identity\":\"Engineering\"")
                .contains("\"Members\":[\"CN=Ada Lovelace/O=Acme\",\"CN=Alan Turing/OU=Eng/O=Acme\"]"));
    }

    /**
     * indxDb Y switches lookups to full-text search, which must return the same four accounts with
     * the same groups and flags and find a group by name.
     */
    @Test
    void fullTextSearchesFindTheSameAccountsAndGroups() throws Exception {
        attributes(app).put("indxDb", "Y");
        List<String> accounts = Runner.run(app, "iterate", "account");
        assertEquals(4, accounts.size());
        assertTrue(line(accounts, "\"identity\":\"8fe\"").contains("\"Groups\":[\"Engineering\"]"));
        assertTrue(line(accounts, "\"identity\":\"902\"").contains("\"IIQDisabled\":true"));
        assertTrue(Runner.run(app, "get", "group", "Sales").get(0).contains("\"NOTEID\":\"90e\""));
    }

    /**
     * get accepts a note ID or a name. ffc is shaped like a note ID but belongs to no note, so it
     * fails as not found like an unknown name.
     */
    @Test
    void readsOneAccountByNoteIdOrNameAndOneGroup() throws Exception {
        assertTrue(Runner.run(app, "get", "account", "8fe").get(0).contains("\"Department\":\"Engineering\""));
        // a name is no note ID: looked up by name
        assertTrue(Runner.run(app, "get", "account", "Ada Lovelace/Acme").get(0).contains("\"identity\":\"8fa\""));
        assertThrows(ObjectNotFoundException.class, () -> Runner.run(app, "get", "account", "Nobody/Acme"));
        assertThrows(ObjectNotFoundException.class, () -> Runner.run(app, "get", "account", "ffc"));
        assertTrue(Runner.run(app, "get", "group", "Engineering").get(0).contains("\"ListDescription\":\"Engineers\""));
        assertThrows(ObjectNotFoundException.class, () -> Runner.run(app, "get", "group", "Nobody"));
    }

    /**
     * The plan creates note 916. Its FullName is stored as three values, the user joins
     * Engineering, and an ID file is written with the plan's password. authenticate then accepts
     * that password.
     */
    @Test
    void createsAUserWithGroupsAndFollowUpAttributes() throws Exception {
        List<String> out = Runner.run(app, "provision", "stubs/plans/domino.json");
        assertTrue(out.get(0).contains("\"status\":\"committed\",\"errors\":null"), out.get(0));
        assertTrue(out.get(0).contains("\"FullName\":\"Grace Hopper/Acme\""), out.get(0));
        Map<String, Object> grace = items("916");
        assertEquals(List.of("CN=Grace Hopper/O=Acme", "Grace Hopper", "ghopper"), grace.get("FullName"));
        assertEquals(List.of("Research"), grace.get("Department"));
        assertTrue(((List<?>) group("Engineering").get("Members")).contains("CN=Grace Hopper/O=Acme"));
        assertEquals("Grace-pw-1", domino.store().get(DominoRoutes.IDFILES, "c:\\domino\\data\\ids\\ghopper.id").get("password"));
        // the internet password is the ID file's (SynchInternetPassword)
        assertTrue(Runner.run(app, "authenticate", "ghopper", "Grace-pw-1").get(0).contains("\"identity\":\"916\""));
    }

    /**
     * One request adds Sales and changes Department on 8fe, and another removes Engineering from
     * 8fa. The group notes show the membership changes, and the person note shows the new
     * Department.
     */
    @Test
    void addsAndRemovesGroupsAndChangesAnAttribute() throws Exception {
        List<String> out = provision("{\"op\": \"Modify\", \"nativeIdentity\": \"8fe\", \"attributes\": ["
                + "{\"name\": \"Groups\", \"op\": \"Add\", \"value\": \"Sales\"}, {\"name\": \"Department\", \"value\": \"Cryptanalysis\"}]},"
                + "{\"op\": \"Modify\", \"nativeIdentity\": \"8fa\", \"attributes\": [{\"name\": \"Groups\", \"op\": \"Remove\", \"value\": \"Engineering\"}]}");
        assertTrue(out.get(0).contains("\"errors\":null"), out.get(0));
        assertEquals(List.of("CN=Ada Lovelace/O=Acme", "CN=Alan Turing/OU=Eng/O=Acme"), group("Sales").get("Members"));
        assertEquals(List.of("CN=Alan Turing/OU=Eng/O=Acme"), group("Engineering").get("Members"));
        assertEquals(List.of("Cryptanalysis"), items("8fe").get("Department"));
    }

    /**
     * Creates the group R&D and adds 8fa, then removes 8fa with full-text search on. The removal
     * still has to find the group despite the ampersand, leaving an empty member list.
     */
    @Test
    void removesAGroupWhoseNameHoldsAnAmpersandOnAnIndexedDirectory() throws Exception {
        provision("{\"objectType\": \"group\", \"op\": \"Create\", \"nativeIdentity\": \"R&D\","
                + " \"attributes\": [{\"name\": \"ListName\", \"value\": \"R&D\"}]}");
        String groups = "{\"op\": \"Modify\", \"nativeIdentity\": \"8fa\", \"attributes\": [{\"name\": \"Groups\", \"op\": \"%s\", \"value\": \"R&D\"}]}";
        provision(String.format(groups, "Add"));
        assertEquals(List.of("CN=Ada Lovelace/O=Acme"), group("R&D").get("Members"));
        attributes(app).put("indxDb", "Y");
        assertTrue(provision(String.format(groups, "Remove")).get(0).contains("\"errors\":null"));
        assertEquals(List.of(), group("R&D").get("Members"));
    }

    /**
     * After Set, get shows only LocalDomainAdmins, and 8fa's name is gone from Engineering's
     * members.
     */
    @Test
    void setsTheGroupsOfAnAccount() throws Exception {
        // Set: the account ends in exactly the group named
        List<String> out = provision("{\"op\": \"Modify\", \"nativeIdentity\": \"8fa\", \"attributes\": ["
                + "{\"name\": \"Groups\", \"op\": \"Set\", \"value\": \"LocalDomainAdmins\"}]}");
        assertTrue(out.get(0).contains("\"errors\":null"), out.get(0));
        assertTrue(Runner.run(app, "get", "account", "8fa").get(0).contains("\"Groups\":[\"LocalDomainAdmins\"]"));
        assertFalse(((List<?>) group("Engineering").get("Members")).contains("CN=Ada Lovelace/O=Acme"));
    }

    /**
     * With groupMembersSize set to 60, adding 8f6 to Engineering fails as too large, and a missing
     * group fails by name. Engineering keeps its two members. The same limit still allows Sales.
     */
    @Test
    void refusesAGroupWhoseMembersWouldOutgrowTheLimitOrIsMissing() throws Exception {
        attributes(app).put("groupMembersSize", "60");
        String add = "{\"op\": \"Modify\", \"nativeIdentity\": \"8f6\", \"attributes\": [{\"name\": \"Groups\", \"op\": \"Add\", \"value\": \"%s\"}]}";
        assertTrue(provision(String.format(add, "Engineering")).get(0).contains("group size too large"));
        assertTrue(provision(String.format(add, "Nobody")).get(0).contains("Group Nobody not found"));
        assertEquals(2, ((List<?>) group("Engineering").get("Members")).size());
        // within the limit
        assertTrue(provision(String.format(add, "Sales")).get(0).contains("\"errors\":null"));
        assertTrue(((List<?>) group("Sales").get("Members")).contains("CN=Domino Admin/O=Acme"));
    }

    /**
     * Disable puts 8fa into the deny group Terminated, and Enable takes 902 out. get then shows
     * IIQDisabled only for 8fa, and authenticate refuses 8fa's otherwise correct password.
     */
    @Test
    void disablesThroughADenyGroupAndEnables() throws Exception {
        assertTrue(provision("{\"op\": \"Disable\", \"nativeIdentity\": \"8fa\"}, {\"op\": \"Enable\", \"nativeIdentity\": \"902\"}")
                .get(0).contains("\"errors\":null"));
        assertEquals(List.of("CN=Ada Lovelace/O=Acme"), group("Terminated").get("Members"));
        assertTrue(Runner.run(app, "get", "account", "8fa").get(0).contains("\"IIQDisabled\":true"));
        assertFalse(Runner.run(app, "get", "account", "902").get(0).contains("IIQDisabled"));
        // a disabled user can't sign in even with the right password
        assertThrows(AuthenticationFailedException.class, () -> Runner.run(app, "authenticate", "alovelace", "Ada-pw-1"));
    }

    /**
     * Deleting the Terminated group first leaves Disable no deny group to add the user to.
     */
    @Test
    void disableFailsWithoutADenyGroup() throws Exception {
        provision("{\"objectType\": \"group\", \"op\": \"Delete\", \"nativeIdentity\": \"Terminated\"}");
        assertTrue(provision("{\"op\": \"Disable\", \"nativeIdentity\": \"8fa\"}").get(0).contains("Disable failed!"));
    }

    /**
     * The new password works for authenticate and the old one fails. Unlock leaves 902's
     * CheckPassword item as the single value 1.
     */
    @Test
    void setsThePasswordAndUnlocks() throws Exception {
        assertTrue(provision("{\"op\": \"Modify\", \"nativeIdentity\": \"8fa\", \"attributes\": [{\"name\": \"password\", \"value\": \"Ada-new-1\"}]},"
                + "{\"op\": \"Unlock\", \"nativeIdentity\": \"902\"}").get(0).contains("\"errors\":null"));
        assertTrue(Runner.run(app, "authenticate", "alovelace", "Ada-new-1").get(0).contains("\"identity\":\"8fa\""));
        assertThrows(AuthenticationFailedException.class, () -> Runner.run(app, "authenticate", "alovelace", "Ada-pw-1"));
        assertEquals(List.of("1"), items("902").get("CheckPassword"));
    }

    /**
     * Builds the plan in Java so the password request can carry a currentPassword argument. A
     * wrong current password reports the server's error and leaves HTTPPassword unchanged. The
     * right one stores the new value.
     */
    @Test
    void changesTheInternetPasswordWithTheCurrentOne() throws Exception {
        AbstractConnector conn = Runner.connector(app);
        ProvisioningResult wrong = conn.provision(passwordPlan("Ada-wrong"));
        assertTrue(String.valueOf(wrong.getErrors()).contains("Invalid user name or password"), String.valueOf(wrong.getErrors()));
        assertEquals(List.of("Ada-pw-1"), items("8fa").get("HTTPPassword"));
        ProvisioningResult right = Runner.connector(app).provision(passwordPlan("Ada-pw-1"));
        assertNull(right.getErrors());
        assertEquals(List.of("Ada-new-2"), items("8fa").get("HTTPPassword"));
    }

    /**
     * One Modify request on 8fa with a single Set of password to a fixed new value. Only the
     * currentPassword argument varies between calls.
     */
    private static ProvisioningPlan passwordPlan(String current) {
        AttributeRequest password = new AttributeRequest("password", ProvisioningPlan.Operation.Set, "Ada-new-2");
        Attributes<String, Object> args = new Attributes<>();
        args.put("currentPassword", current);
        password.setArguments(args);
        AccountRequest req = new AccountRequest(AccountRequest.Operation.Modify, "Lotus Domino", "8fa");
        req.add(password);
        ProvisioningPlan plan = new ProvisioningPlan();
        plan.add(req);
        return plan;
    }

    /**
     * Deleting 902 removes its note and also its entry in Terminated's members. The group plan
     * creates Marketing, changes the descriptions and deletes Engineering, after which 8fe shows
     * no Groups item.
     */
    @Test
    void deletesAnAccountAndCreatesChangesAndDeletesGroups() throws Exception {
        assertTrue(Runner.run(app, "provision", "stubs/plans/domino-delete.json").get(0).contains("\"errors\":null"));
        assertNull(items("902"));
        assertEquals(List.of(), group("Terminated").get("Members"));
        assertTrue(Runner.run(app, "provision", "stubs/plans/domino-groups.json").get(0).contains("\"errors\":null"));
        assertEquals(List.of("1"), group("Marketing").get("GroupType"));
        assertEquals(List.of("Marketing mailing list"), group("Marketing").get("ListDescription"));
        assertEquals(List.of("Sales team"), group("Sales").get("ListDescription"));
        assertNull(group("Engineering"));
        assertFalse(Runner.run(app, "get", "account", "8fe").get(0).contains("\"Groups\""));
    }

    /**
     * The rename through AC_ attributes fails without a certifier ID file and password. With them,
     * FullName's first value carries the new last name and Sales membership follows the new name.
     */
    @Test
    void renamesAUserWithItsCertifier() throws Exception {
        String rename = "{\"op\": \"Modify\", \"nativeIdentity\": \"8fa\", \"attributes\": ["
                + "{\"name\": \"AC_Operation\", \"value\": \"Rename User\"}, {\"name\": \"AC_lastName\", \"value\": \"King\"}%s]}";
        assertTrue(provision(String.format(rename, "")).get(0).contains("Certifier ID File or Password not specified"));
        assertTrue(provision(String.format(rename, ", {\"name\": \"AC_certifierFilePath\", \"value\": \"C:\\\\Domino\\\\Data\\\\cert.id\"},"
                + " {\"name\": \"AC_certifierPassword\", \"value\": \"Acme-cert-1\"}")).get(0).contains("\"errors\":null"));
        assertEquals("CN=Ada King/O=Acme", ((List<?>) items("8fa").get("FullName")).get(0));
        assertTrue(((List<?>) group("Sales").get("Members")).contains("CN=Ada King/O=Acme"));
    }

    /**
     * Three modifications and one delete come back from delta iterate, each document once, with
     * the deleted one flagged delete. Group delta then includes Terminated, now with no members,
     * since its member 902 was deleted.
     */
    @Test
    void deltaAggregationSendsTheChangedAndDeletedDocumentsOnce() throws Exception {
        provision("{\"op\": \"Modify\", \"nativeIdentity\": \"8fa\", \"attributes\": [{\"name\": \"Department\", \"value\": \"Poetry\"}]},"
                + "{\"op\": \"Modify\", \"nativeIdentity\": \"8fe\", \"attributes\": [{\"name\": \"Department\", \"value\": \"Logic\"}]},"
                + "{\"op\": \"Modify\", \"nativeIdentity\": \"8f6\", \"attributes\": [{\"name\": \"Department\", \"value\": \"IT\"}]},"
                + "{\"op\": \"Delete\", \"nativeIdentity\": \"902\"}");
        // four changes, two a page: each once
        List<String> delta = Runner.run(app, "iterate", "account", "--deltaAggregation=true");
        assertEquals(4, delta.size(), delta.toString());
        assertTrue(line(delta, "\"identity\":\"8fa\"").contains("\"Department\":\"Poetry\""));
        assertTrue(line(delta, "\"identity\":\"902\"").contains("\"delete\":true"));
        // the groups whose members changed
        List<String> groups = Runner.run(app, "iterate", "group", "--deltaAggregation=true");
        assertTrue(line(groups, "\"identity\":\"Terminated\"").contains("\"Members\":[]"), groups.toString());
    }

    /**
     * Without the deltaAggregation attribute, delta iterate refuses because no full aggregation is
     * recorded. Once the attribute is set, closing IQService makes the same job fail as
     * unreachable, so delta aggregation goes through IQService.
     */
    @Test
    void deltaAggregationNeedsIQServiceAndAFullAggregationFirst() throws Exception {
        attributes(app).remove("deltaAggregation");
        assertTrue(assertThrows(ConnectorException.class, () -> Runner.run(app, "iterate", "account", "--deltaAggregation=true"))
                .getMessage().contains("Full aggregation has not been performed yet"));
        attributes(app).put("deltaAggregation", Map.of("accountDate", "20240101000000"));
        iqservice.close();
        assertTrue(assertThrows(ConnectorException.class, () -> Runner.run(app, "iterate", "account", "--deltaAggregation=true"))
                .getMessage().contains("Unable to reach IQService"));
    }

    /**
     * The IQService plan changes 8fe's HTTP password, gives 8fa's ID file a new password and
     * attaches it to a mail path. Running the same plan again fails, because its expected current
     * ID-file password no longer holds. With IQService closed, it fails as unreachable.
     */
    @Test
    void resetsPasswordsAndChangesIdFilesThroughIQService() throws Exception {
        List<String> out = Runner.run(app, "provision", "stubs/plans/domino-iqservice.json");
        assertTrue(out.get(0).contains("\"errors\":null"), out.get(0));
        assertEquals(List.of("Alan-new-1"), items("8fe").get("HTTPPassword"));
        Map<String, Object> id = domino.store().get(DominoRoutes.IDFILES, "c:\\domino\\data\\ids\\alovelace.id");
        assertEquals("Ada-id-2", id.get("password"));
        assertEquals("CN=Domino01/O=Acme!!mail\\alovelace", id.get("attachedTo"));
        // the ID file's current password is now Ada-id-2; and with IQService gone nothing changes
        assertTrue(Runner.run(app, "provision", "stubs/plans/domino-iqservice.json").get(0).contains("Wrong password for the ID file"));
        iqservice.close();
        assertTrue(Runner.run(app, "provision", "stubs/plans/domino-iqservice.json").get(0).contains("Unable to reach IQService"));
    }
}
