package eldevan.connector;

import static host.Jobs.attributes;
import static host.Jobs.byId;
import static host.Jobs.definition;
import static host.Jobs.parse;
import static host.Jobs.someRequests;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import eldevan.ConnectorException;
import eldevan.ObjectNotFoundException;
import host.Jobs;
import host.Runner;
import targets.rest.RestStandIn;
import targets.rest.dropbox.DropboxRoutes;

/**
 * DropBoxConnector's jobs, run as the host runs them from stubs/apps/dropbox.json (pages of 2 members and 2
 * groups) against the Dropbox team routes of the REST stand-in (stubs/data/dropbox) on a free port.
 */
class DropBoxConnectorTest {

    /**
     * Member ids in the order the aggregation returns them; FRANK cannot be read with get.
     */
    static final String ADMIN = "dbmid:AAadmin00000000000000000000000001", ALICE = "dbmid:AAalice00000000000000000000000002",
            BOB = "dbmid:AAbob0000000000000000000000000003", CAROL = "dbmid:AAcarol00000000000000000000000004",
            DAVE = "dbmid:AAdave000000000000000000000000005", ERIN = "dbmid:AAerin000000000000000000000000006",
            FRANK = "dbmid:AAfrank00000000000000000000000007";
    /**
     * Group ids in aggregation order; after requests 5 to 7 of the plan, the group names omit
     * LEGACY's and include Marketing.
     */
    static final String SALES = "g:1sales0000000000000000000000001", ENG = "g:2eng00000000000000000000000000002",
            SUPPORT = "g:3support000000000000000000000003", EVERYONE = "g:4everyone0000000000000000000004",
            LEGACY = "g:5legacy00000000000000000000000005";

    RestStandIn server;
    Map<String, Object> app;

    @TempDir
    Path tmp;

    @BeforeEach
    void setUp() throws Exception {
        server = RestStandIn.start(0, new DropboxRoutes());
        app = definition("stubs/apps/dropbox.json", "host", server.url());
    }

    @AfterEach
    void tearDown() {
        server.stop();
    }

    /**
     * Reads the first line of the get job only.
     */
    Map<String, Object> account(String id) throws Exception {
        return parse(Runner.run(app, "get", "account", id).get(0));
    }

    Map<String, Object> group(String id) throws Exception {
        return parse(Runner.run(app, "get", "group", id).get(0));
    }

    Map<String, Object> stored(String id) {
        return server.store().get("dropbox/members", id);
    }

    /**
     * The indexes pick requests of the shared plan file by their position in it.
     */
    List<String> planned(int... indexes) throws Exception {
        return provision(someRequests("stubs/plans/dropbox.json", indexes));
    }

    List<String> provision(String plan) throws Exception {
        return Jobs.provision(app, tmp, plan);
    }

    /**
     * The argument may hold several request objects joined by commas, as lifecycleRules does.
     */
    List<String> request(String request) throws Exception {
        return provision("{\"requests\": [" + request + "]}");
    }

    static void assertFailed(String line, String message) {
        // Status and message key must appear in the same line.
        assertTrue(line.contains("\"status\":\"Failed\"") && line.contains(message), line);
    }

    @Test
    void checksTheConnectionWithTheTeamToken() throws Exception {
        // lists one member and writes its given name back
        assertEquals(List.of("test: ok"), Runner.run(app, "test"));
        // A wrong token must surface the error code invalid_access_token in the exception message.
        attributes(app).put("accesstoken", "sl.wrong");
        ConnectorException e = assertThrows(ConnectorException.class, () -> Runner.run(app, "test"));
        assertTrue(e.getMessage().contains("invalid_access_token"));
    }

    @Test
    void aggregatesMembersAndGroupsOverSeveralPages() throws Exception {
        // 6 members on the team in pages of 2 (the removed one only with include_removed); groups in pages of 2,
        // their members read with groups/get_info
        Map<String, Map<String, Object>> accounts = byId(Runner.run(app, "iterate", "account"), "team_member_id");
        // The keys are compared as a list, so the members must come back in this order.
        assertEquals(List.of(ADMIN, ALICE, BOB, CAROL, DAVE, ERIN), new ArrayList<>(accounts.keySet()));
        Map<String, Object> bob = accounts.get(BOB);
        assertEquals(List.of(ENG, SUPPORT, EVERYONE), bob.get("groups"));
        assertEquals("user_management_admin", bob.get("role"));
        assertEquals("Bob Baker", bob.get("display_name"));
        // A suspended member comes back with "*disabled*" true, and an invited one keeps the
        // invited status.
        assertEquals(true, accounts.get(DAVE).get("*disabled*"));
        assertEquals("invited", accounts.get(ERIN).get("status"));
        // Including removed members adds one line, 7 in all.
        assertEquals(7, Runner.run(app, "iterate", "account", "--include_removed=true").size());

        Map<String, Map<String, Object>> groups = byId(Runner.run(app, "iterate", "group"), "group_id");
        assertEquals(List.of(SALES, ENG, SUPPORT, EVERYONE, LEGACY), new ArrayList<>(groups.keySet()));
        // Owners are listed apart from the plain members, so ENG's owner is not in its members
        // list.
        assertEquals(List.of("carol@dropbox.example.com"), groups.get(ENG).get("group owners"));
        assertEquals(List.of("bob@dropbox.example.com", "dave@dropbox.example.com"), groups.get(ENG).get("members"));
    }

    @Test
    void readsOneMemberAndOneGroup() throws Exception {
        assertEquals("alice@dropbox.example.com", account(ALICE).get("email"));
        assertEquals("Engineering", group(ENG).get("group_name"));
        assertThrows(ObjectNotFoundException.class, () -> account(FRANK));
        assertThrows(ObjectNotFoundException.class, () -> group("g:nobody"));
    }

    @Test
    @SuppressWarnings("unchecked")
    void createsAMemberWithItsRoleAndGroup() throws Exception {
        // The first result line's "object" holds the created member as the connector returned it.
        Map<String, Object> henry = (Map<String, Object>) parse(planned(0).get(0)).get("object");
        assertEquals("invited", henry.get("status"));
        assertEquals("support_admin", henry.get("role"));
        assertEquals(List.of(SALES), henry.get("groups"));
        // The external id is stored under the team member id the create was given.
        assertEquals("E008", stored((String) henry.get("team_member_id")).get("external_id"));
    }

    @Test
    void modifiesAMemberItsRoleAndGroups() throws Exception {
        // Request 1 of the plan modifies ALICE.
        planned(1);
        Map<String, Object> alice = account(ALICE);
        assertEquals("Archer-Smith", alice.get("surname"));
        assertEquals("user_management_admin", alice.get("role"));
        assertEquals(List.of(ENG, EVERYONE), alice.get("groups"));
    }

    @Test
    void suspendsAndUnsuspends() throws Exception {
        // Requests 2 and 3 suspend CAROL and unsuspend DAVE.
        planned(2, 3);
        assertEquals("suspended", stored(CAROL).get("status"));
        assertEquals("active", stored(DAVE).get("status"));
    }

    @Test
    void removesAMemberTransferringItsFiles() throws Exception {
        // Request 4 removes BOB, after which get no longer finds him and he leaves ENG's member
        // list.
        planned(4);
        assertEquals("removed", stored(BOB).get("status"));
        assertThrows(ObjectNotFoundException.class, () -> account(BOB));
        assertEquals(List.of("carol@dropbox.example.com"), group(ENG).get("group owners"));
        assertEquals(List.of("dave@dropbox.example.com"), group(ENG).get("members"));
    }

    @Test
    @SuppressWarnings("unchecked")
    void createsModifiesAndDeletesGroups() throws Exception {
        // Requests 5 to 7 change groups; the first result line is the group create.
        List<String> out = planned(5, 6, 7);
        assertEquals("Marketing", ((Map<String, Object>) parse(out.get(0)).get("object")).get("group_name"));
        Map<String, Object> support = group(SUPPORT);
        assertEquals(List.of("dave@dropbox.example.com"), support.get("members"));
        assertEquals(List.of("alice@dropbox.example.com"), support.get("group owners"));
        assertEquals(Set.of("Sales", "Engineering", "Support", "Everyone at Example", "Marketing"),
                Set.copyOf(byId(Runner.run(app, "iterate", "group"), "group_name").keySet()));
    }

    @Test
    void groupOwnerRules() throws Exception {
        // an owner who isn't listed any more goes back to a plain member; a new owner must be a member already
        List<String> out = request("{\"objectType\": \"group\", \"op\": \"Modify\", \"nativeIdentity\": \"" + ENG + "\","
                + " \"attributes\": [{\"name\": \"group owners\", \"value\": [\"bob@dropbox.example.com\"]}]}");
        assertTrue(out.get(0).contains("\"status\":\"Committed\""), out.get(0));
        assertEquals(List.of("bob@dropbox.example.com"), group(ENG).get("group owners"));
        // The former owner now appears among the plain members.
        assertEquals(List.of("carol@dropbox.example.com", "dave@dropbox.example.com"), group(ENG).get("members"));
        out = request("{\"objectType\": \"group\", \"op\": \"Modify\", \"nativeIdentity\": \"" + ENG + "\","
                + " \"attributes\": [{\"name\": \"group_owners_picker\", \"value\": \"erin@dropbox.example.com\"}]}");
        // The owner picker names someone outside the group, so the request is refused.
        assertFailed(out.get(0), "err_msg_dropbox_add_group_owner_member_not_exist");
        // members given with the picker are only added
        request("{\"objectType\": \"group\", \"op\": \"Modify\", \"nativeIdentity\": \"" + SUPPORT + "\","
                + " \"attributes\": [{\"name\": \"group_members_picker\", \"value\": [\"erin@dropbox.example.com\"]}]}");
        assertEquals(List.of("bob@dropbox.example.com", "erin@dropbox.example.com"), group(SUPPORT).get("members"));
    }

    @Test
    void roleRules() throws Exception {
        // one role per member: a second role item of the same request is refused; removing a role leaves
        // member_only; the last team admin keeps the role
        request("{\"op\": \"Modify\", \"nativeIdentity\": \"" + CAROL + "\", \"attributes\": ["
                + "{\"name\": \"role\", \"value\": \"support_admin\"}, {\"name\": \"role\", \"value\": \"team_admin\"}]}");
        // Only the first role item of the request is applied.
        assertEquals("support_admin", stored(CAROL).get("role"));
        request("{\"op\": \"Modify\", \"nativeIdentity\": \"" + BOB + "\", \"attributes\": ["
                + "{\"name\": \"role\", \"op\": \"Remove\", \"value\": \"user_management_admin\"}]}");
        // Removing the role leaves member_only.
        assertEquals("member_only", stored(BOB).get("role"));
        request("{\"op\": \"Modify\", \"nativeIdentity\": \"" + ADMIN + "\", \"attributes\": ["
                + "{\"name\": \"role\", \"value\": \"member_only\"}]}");
        // The sole team admin keeps team_admin despite the request.
        assertEquals("team_admin", stored(ADMIN).get("role"));
    }

    @Test
    void lifecycleRules() throws Exception {
        // Six requests in one plan; their result lines come back in request order, each failing
        // with its own error key.
        List<String> out = request("{\"op\": \"Disable\", \"nativeIdentity\": \"" + ERIN + "\"},"
                + "{\"op\": \"Enable\", \"nativeIdentity\": \"" + ALICE + "\"},"
                + "{\"op\": \"Delete\", \"nativeIdentity\": \"" + ADMIN + "\"},"
                + "{\"op\": \"Delete\", \"nativeIdentity\": \"" + ALICE + "\", \"arguments\": {"
                + "\"transfer_dest_email_id\": \"alice@dropbox.example.com\"}},"
                + "{\"op\": \"Create\", \"attributes\": [{\"name\": \"email\", \"value\": \"bob@dropbox.example.com\"}]},"
                + "{\"op\": \"Create\", \"attributes\": [{\"name\": \"groups\", \"value\": \"" + SALES + "\"}]}");
        assertFailed(out.get(0), "err_msg_dropbox_suspend_inactive_user");
        assertFailed(out.get(1), "err_msg_dropbox_unsuspend_non_suspended_member");
        assertFailed(out.get(2), "err_msg_dropbox_remove_last_admin");
        assertFailed(out.get(3), "err_msg_dropbox_removed_and_transfer_dest_should_differ");
        assertFailed(out.get(4), "err_msg_dropbox_member_add_exception_409");
        assertFailed(out.get(5), "err_msg_dropbox_mandatory_flds_add_user");
        // The refused delete and enable left both members active.
        assertEquals("active", stored(ADMIN).get("status"));
        assertEquals("active", stored(ALICE).get("status"));
    }
}
