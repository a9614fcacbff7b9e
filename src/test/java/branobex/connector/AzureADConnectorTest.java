/*
 * Runs the Azure AD connector's jobs through Runner against a RestStandIn server started for each
 * test, with the definition's Graph resource base and token base both pointed at that server.
 * Helpers wrap the frequent calls. iterate maps an aggregation's lines by identity, and get parses
 * the single line of a get job. planned and provision run a plan through Jobs.provision with the
 * temporary directory, and result picks one request's line out of a plan's output. Seeded objects
 * are named by fixed object-id constants, so assertions can follow the same accounts and groups
 * through aggregation, provisioning and delta runs.
 */
package branobex.connector;

import static host.Jobs.attributes;
import static host.Jobs.byId;
import static host.Jobs.definition;
import static host.Jobs.drain;
import static host.Jobs.parse;
import static host.Jobs.someRequests;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Path;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import branobex.object.ProvisioningPlan;
import branobex.object.ResourceObject;
import host.Jobs;
import host.Runner;
import targets.iqservice.IQService;
import targets.rest.RestStandIn;
import targets.rest.azure.AzureRoutes;

/**
 * AzureADConnector's jobs, run as the host runs them from stubs/apps/azure.json (Microsoft Graph with a
 * client secret) against Azure AD's sign-in service and Graph on the REST stand-in (seeded from
 * stubs/data/azure) on a free port.
 */
class AzureADConnectorTest {

    /**
     * Object ids of seeded accounts. Identities, manager links and group lookups are all compared
     * against these values.
     */
    static final String AMY = "0195af9d-9a0d-4ef2-a6dd-7d27d1976250", BEN = "37d7dfc0-09cf-450c-80ce-44942de1a6c4",
            CARLA = "97035f44-79c3-47c4-8def-018aa3e4c298", DAN = "20ebbbb3-b1da-43a7-9fc5-12cedd6c12a0",
            EVA = "c0d4a2c2-3e64-4e26-a399-5bd112534012", FRANK = "2526955d-0ab1-4cb9-9545-ee9aa465bf71";
    /**
     * Object ids of seeded groups. ALL_COMPANY and MARKETING_NEWS only appear in results when the
     * group settings tested near the end are switched on.
     */
    static final String FINANCE = "bef528e4-1f23-4293-ae62-0e902b06fcb7", ENGINEERING = "0fd601f9-b68a-4f40-9583-f0b51e92209e",
            ALL_COMPANY = "25e8a5af-115a-436e-bfa0-d1f2acd99095", VPN = "6e38039c-56e3-4f98-bc59-6fdf4eca10c6",
            CONTRACTORS = "562c16df-6ef5-49d8-927d-05e87cbeabff", MARKETING_NEWS = "238f30d1-7522-4a7b-bde0-330bf060aaba";

    RestStandIn server;
    Map<String, Object> app;

    @TempDir
    Path tmp;

    @BeforeEach
    void setUp() throws Exception {
        server = RestStandIn.start(0, new AzureRoutes());
        // The definition gets the same server URL for both the sign-in and the Graph base, so
        // token requests and directory calls reach one server.
        app = definition("stubs/apps/azure.json", "msGraphResourceBase", server.url(), "msGraphTokenBase", server.url());
    }

    @AfterEach
    void tearDown() {
        server.stop();
    }

    /** The objects of an aggregation by identity. */
    Map<String, Map<String, Object>> iterate(String... args) throws Exception {
        // byId keys the parsed lines by their "identity" field, so one account can be looked up by
        // its object id.
        return byId(Runner.run(app, "iterate", args), "identity");
    }

    Map<String, Object> get(String type, String id) throws Exception {
        // Only the first line of the get job is parsed, and only its attributes are returned. A
        // test that needs the id reads it from an attribute such as objectId.
        return attributes(parse(Runner.run(app, "get", type, id).get(0)));
    }

    static Set<Object> set(Object list) {
        // Compares multi-valued attributes without regard to order. A missing attribute counts as
        // an empty set, so assertEquals(Set.of(), set(null)) holds.
        return list == null ? Set.of() : new HashSet<>((List<?>) list);
    }

    /** Runs the given requests of stubs/plans/azure.json (by index) as one plan; the result lines. */
    List<String> planned(int... indexes) throws Exception {
        // Builds one plan from only the chosen requests of the plan file, so a test can apply part
        // of it and leave the rest untouched.
        return provision(someRequests("stubs/plans/azure.json", indexes));
    }

    List<String> provision(String plan) throws Exception {
        // Runs a plan given as JSON text, using this test's temporary directory.
        return Jobs.provision(app, tmp, plan);
    }

    /** The result of the request for that identity in a plan's result lines. */
    static Map<String, Object> result(List<String> lines, String identity) {
        // A result line starts with the request's identity followed by ": ". The first match is
        // returned, and if none matches the test fails with every line shown.
        for (String l : lines)
            if (l.startsWith(identity + ": "))
                return parse(l);
        throw new AssertionError("no result for " + identity + " in " + lines);
    }

    @Test
    void checksTheConnectionWithTheClientSecret() throws Exception {
        assertEquals(List.of("test: ok"), Runner.run(app, "test"));
        // With a wrong client secret the token request fails, and the error code from the sign-in
        // service must survive into the exception's message.
        attributes(app).put("clientSecret", "not-the-secret");
        ConnectorException e = assertThrows(ConnectorException.class, () -> Runner.run(app, "test"));
        assertTrue(e.getMessage().contains("invalid_client: AADSTS7000215"), e.getMessage());
    }

    @Test
    void checksIQServiceTooWhenTheDefinitionNamesOne() throws Exception {
        // IQService listens on a free port and is named in the definition by host and port, so the
        // test job also checks that service.
        IQService iq = IQService.start(0, IQService.DEFAULT_SEED_DIR);
        attributes(app).put("IQServiceHost", "127.0.0.1");
        attributes(app).put("IQServicePort", iq.getPort());
        try {
            assertEquals(List.of("test: ok"), Runner.run(app, "test"));
        } finally {
            iq.close();
        }
        // After the service is closed, the same definition still names it, so the test job must
        // now fail on it.
        ConnectorException e = assertThrows(ConnectorException.class, () -> Runner.run(app, "test"));
        assertTrue(e.getMessage().contains("Error occurred while validating IQService details"), e.getMessage());
    }

    @Test
    void aggregatesAccountsWithTheirGroupsRolesLicencesAndManager() throws Exception {
        Map<String, Map<String, Object>> accounts = iterate("account");
        // Seven accounts are aggregated, one more than the named constants, so this count also
        // covers a seeded account that no other check here uses.
        assertEquals(7, accounts.size());
        Map<String, Object> amy = attributes(accounts.get(AMY));
        assertEquals("amy.albers@contoso.com", amy.get("userPrincipalName"));
        // memberOf: the Unified group (All Company) is left out unless O365 groups are managed
        assertEquals(List.of(VPN), amy.get("groups"));
        assertEquals(List.of("Global Administrator"), amy.get("roles"));
        assertEquals(Set.of("ENTERPRISEPACK", "EMS"), set(amy.get("assignedLicenses")));
        assertEquals("+1 206 555 0101", amy.get("telephoneNumber"));
        Map<String, Object> ben = attributes(accounts.get(BEN));
        // The manager is given as the manager's userPrincipalName, not as an object id.
        assertEquals("amy.albers@contoso.com", ben.get("manager"));
        // a plan disabled in the licence is not an assigned plan
        assertEquals(Set.of("ENTERPRISEPACK : EXCHANGE_S_ENTERPRISE", "ENTERPRISEPACK : SHAREPOINTENTERPRISE",
                "ENTERPRISEPACK : TEAMS1"), set(ben.get("assignedPlans")));
        // IIQDisabled is a Boolean here, so the comparison is with true, not with the string
        // "true".
        assertEquals(true, attributes(accounts.get(DAN)).get("IIQDisabled"));
    }

    @Test
    void aggregatesSecurityGroupsPageByPage() throws Exception {
        // pages of 3; the Unified group and the distribution list are no security groups
        Map<String, Map<String, Object>> groups = iterate("group");
        assertEquals(Set.of(FINANCE, ENGINEERING, VPN, CONTRACTORS), groups.keySet());
        // Owners are listed by userPrincipalName, the same form used for manager.
        assertEquals(List.of("amy.albers@contoso.com"), attributes(groups.get(FINANCE)).get("owners"));
        assertEquals("Finance", groups.get(FINANCE).get("displayName"));
    }

    @Test
    void aggregatesTheAccountsTheFilterAsksFor() throws Exception {
        // The argument is a filter in the host's own syntax. The second check instead sets
        // userFilters in Graph's eq syntax and passes no filter argument.
        assertEquals(Set.of(BEN, CARLA), iterate("account", "department == \"Finance\"").keySet());
        attributes(app).put("userFilters", "department eq 'Engineering' AND accountEnabled eq true");
        assertEquals(Set.of(EVA, FRANK), iterate("account").keySet());
    }

    @Test
    void readsOneAccountByIdOrPrincipalName() throws Exception {
        Map<String, Object> carla = get("account", CARLA);
        assertEquals("Carla Diaz", carla.get("displayName"));
        assertEquals(List.of(FINANCE), carla.get("groups"));
        assertEquals("ben.brook@contoso.com", carla.get("manager"));
        // A userPrincipalName is also accepted as the identity for get, and objectId gives back
        // the object id.
        assertEquals(CARLA, get("account", "carla.diaz@contoso.com").get("objectId"));
        assertEquals(List.of("amy.albers@contoso.com"), get("group", FINANCE).get("owners"));
        assertThrows(ObjectNotFoundException.class, () -> Runner.run(app, "get", "account", "nobody@contoso.com"));
    }

    @Test
    void deltaAggregationReturnsWhatChangedSinceTheLastAggregation() throws Exception {
        // Removing both tokens makes the first aggregation a full one, whatever the definition
        // file holds.
        attributes(app).remove("accountDeltaToken");
        attributes(app).remove("groupMembershipDeltaToken");
        // One connector is kept for the whole test, so the tokens each aggregation writes to its
        // application are what the next one starts from.
        AbstractConnector conn = Runner.connector(app);
        // the full aggregation leaves the delta tokens on the application
        drain(conn.iterateObjects("account", null, new LinkedHashMap<>()));
        assertNotNull(conn.getApplication().getStringAttributeValue("accountDeltaToken"));
        assertNotNull(conn.getApplication().getStringAttributeValue("groupMembershipDeltaToken"));
        drain(conn.iterateObjects("group", null, new LinkedHashMap<>()));
        assertNotNull(conn.getApplication().getStringAttributeValue("groupDeltaToken"));

        // amy modified (and her groups), eva disabled, frank deleted; Sales created, Contractors deleted
        List<String> lines = planned(1, 3, 6, 7, 9);
        // Sales only exists once the plan has run, so its new object id can only be taken from the
        // create's result object.
        String sales = (String) ((Map<?, ?>) result(lines, "Sales").get("object")).get("objectId");
        // The options are wrapped in a LinkedHashMap instead of passing Map.of directly, so the
        // map handed to the connector is mutable.
        Map<String, Object> options = new LinkedHashMap<>(Map.of("deltaAggregation", true));
        List<ResourceObject> delta = drain(conn.iterateObjects("account", null, options));
        // The map gives whether each object is deleted. The modified and disabled accounts come
        // back as false and the deleted one as true.
        assertEquals(Map.of(AMY, false, EVA, false, FRANK, true), changes(delta));
        assertEquals(Map.of(ENGINEERING, false, VPN, false, sales, false, CONTRACTORS, true),
                changes(drain(conn.iterateObjects("group", null, options))));
        // The delta object carries the new jobTitle set by the plan, not just the changed
        // identity.
        assertEquals("Chief Information Officer", delta.stream().filter(o -> o != null && AMY.equals(o.getIdentity()))
                .findFirst().get().getAttribute("jobTitle"));

        // the next delta starts where this one ended
        List<ResourceObject> again = drain(conn.iterateObjects("account", null, options));
        // Nothing changed since the previous delta, so every object must be null or have an
        // identity starting with "0000000-", the kind that changes drops.
        assertTrue(again.stream().allMatch(o -> o == null || o.getIdentity().startsWith("0000000-")), again.toString());
    }

    @Test
    void provisionsThePlan() throws Exception {
        // Runs the whole plan file. The checks below read the results back through get and
        // authenticate jobs, not from the plan's lines.
        List<String> lines = Runner.run(app, "provision", "stubs/plans/azure.json");
        Map<String, Object> henry = get("account", "henry.irwin@contoso.com");
        assertEquals("Henry Irwin", henry.get("displayName"));
        assertEquals(List.of(FINANCE), henry.get("groups"));
        // the create's result carries the new account, read back by its new id
        assertEquals("henry.irwin@contoso.com",
                ((Map<?, ?>) result(lines, (String) henry.get("objectId")).get("object")).get("userPrincipalName"));

        Map<String, Object> amy = get("account", AMY);
        assertEquals("Chief Information Officer", amy.get("jobTitle"));
        assertEquals(List.of(ENGINEERING), amy.get("groups"));
        assertEquals(Set.of("Global Administrator", "Helpdesk Administrator"), set(amy.get("roles")));
        Map<String, Object> dan = get("account", DAN);
        assertEquals(List.of("EMS"), dan.get("assignedLicenses"));
        assertEquals(true, dan.get("accountEnabled"));
        assertEquals(false, get("account", EVA).get("accountEnabled"));
        // Carla's password is changed by the plan, so signing in with the new password returns her
        // identity.
        assertEquals(CARLA, parse(Runner.run(app, "authenticate", "carla.diaz@contoso.com", "Carla-New-Pass-2025!").get(0))
                .get("identity"));
        assertThrows(ObjectNotFoundException.class, () -> Runner.run(app, "get", "account", FRANK));

        String sales = (String) ((Map<?, ?>) result(lines, "Sales").get("object")).get("objectId");
        Map<String, Object> group = get("group", sales);
        assertEquals("Sales", group.get("displayName"));
        assertEquals(List.of("ben.brook@contoso.com"), group.get("owners"));
        assertEquals("Finance and accounting", get("group", FINANCE).get("description"));
        assertThrows(ObjectNotFoundException.class, () -> Runner.run(app, "get", "group", CONTRACTORS));
        // Every line, including the first, must report committed with no errors and no warnings.
        for (String l : lines)
            assertTrue(l.contains("\"status\":\"committed\",\"errors\":null,\"warnings\":null"), l);
    }

    @Test
    void aRequestWithoutAnOperationIsAModify() throws Exception {
        // The request has no operation set, so provision must treat it as a modify of EVA's
        // jobTitle.
        ProvisioningPlan.AccountRequest req = new ProvisioningPlan.AccountRequest(null, "Azure AD", EVA);
        req.setType("account");
        req.add(new ProvisioningPlan.AttributeRequest("jobTitle", ProvisioningPlan.Operation.Set, "Site Lead"));
        ProvisioningPlan plan = new ProvisioningPlan();
        plan.add(req);
        Runner.connector(app).provision(plan);
        // The result is read from the same request object after provision, so the connector
        // records results on the plan it is given. The errors are passed as the failure message.
        assertEquals("committed", req.getResult().getStatus(), String.valueOf(req.getResult().getErrors()));
        assertEquals("Site Lead", get("account", EVA).get("jobTitle"));
    }

    @Test
    void reportsWhatTheDirectoryRefuses() throws Exception {
        // an existing userPrincipalName, a licence for a user without usage location, an unknown account,
        // a mail to remove from a user without otherMails
        List<String> lines = provision("{\"requests\": ["
                + "{\"op\": \"Create\", \"nativeIdentity\": \"amy\", \"attributes\": ["
                + "{\"name\": \"userPrincipalName\", \"value\": \"amy.albers@contoso.com\"},"
                + "{\"name\": \"displayName\", \"value\": \"Amy Again\"}, {\"name\": \"mailNickname\", \"value\": \"amy2\"},"
                + "{\"name\": \"password\", \"value\": \"Amy-Again-2025!\"}]},"
                + "{\"op\": \"Modify\", \"nativeIdentity\": \"" + EVA + "\", \"attributes\": ["
                + "{\"name\": \"assignedLicenses\", \"op\": \"Add\", \"value\": \"EMS\"}]},"
                + "{\"op\": \"Disable\", \"nativeIdentity\": \"00000000-0000-0000-0000-000000000404\"},"
                + "{\"op\": \"Modify\", \"nativeIdentity\": \"" + BEN + "\", \"attributes\": ["
                + "{\"name\": \"otherMails\", \"op\": \"Remove\", \"value\": \"ben@brook.example\"}]},"
                + "{\"op\": \"Create\", \"nativeIdentity\": \"sam\", \"attributes\": ["
                + "{\"name\": \"accountType\", \"value\": \"SocialUserB2C\"}, {\"name\": \"identityIssuer\", \"value\": \"facebook.com\"},"
                + "{\"name\": \"identityIssuerUserId\", \"value\": \"5551234\"}, {\"name\": \"socialAccountDisplayName\", \"value\": \"Sam\"}]}]}");
        assertTrue(lines.get(1).startsWith("amy: "), lines.get(1));
        assertTrue(lines.get(1).contains("Another object with the same value for property userPrincipalName already exists"));
        assertTrue(lines.get(2).contains("invalid usage location"), lines.get(2));
        assertTrue(lines.get(4).contains("ObjectNotFoundException"), lines.get(4));
        // The refused licence leaves EVA with an empty licence list.
        assertEquals(List.of(), get("account", EVA).get("assignedLicenses"));
        assertTrue(lines.get(5).contains("otherMails is not set"), lines.get(5));
        // Removing a mail Ben never had fails, and his otherMails stays empty.
        assertEquals(Set.of(), set(get("account", BEN).get("otherMails")));
        // a social B2C account reaches the directory (Graph knows no userIdentities, so it refuses it)
        assertTrue(lines.get(6).startsWith("sam: ") && lines.get(6).contains("HTTP not ended OK"), lines.get(6));
    }

    @Test
    void signsUsersInWithTheirPasswords() throws Exception {
        assertEquals(BEN, parse(Runner.run(app, "authenticate", "ben.brook@contoso.com", "Ben-Pass-2024!").get(0)).get("identity"));
        assertThrows(AuthenticationFailedException.class,
                () -> Runner.run(app, "authenticate", "ben.brook@contoso.com", "wrong"));
        // frank must change his password at next sign-in
        ExpiredPasswordException e = assertThrows(ExpiredPasswordException.class,
                () -> Runner.run(app, "authenticate", "frank.green@contoso.com", "Frank-Pass-2024!"));
        // The expired-password error carries the account found, so its identity is FRANK even
        // though the sign-in failed.
        assertEquals(FRANK, e.getResourceObject().getIdentity());
    }

    @Test
    void theGroupSettingsChooseWhichGroupsAreRead() throws Exception {
        // Each iterate call runs a new job on the current definition, so settings changed between
        // calls apply straight away.
        attributes(app).put("manageO365Groups", true);
        assertTrue(iterate("group").containsKey(ALL_COMPANY));
        assertTrue(attributes(iterate("account").get(AMY)).get("groups").toString().contains(ALL_COMPANY));
        attributes(app).put("skipMailEnabledGroup", true);
        assertFalse(iterate("group").containsKey(VPN));
        // skipMailEnabledGroup is removed before aggregateAllGroups is set, so the count of 6
        // includes the VPN group again.
        attributes(app).remove("skipMailEnabledGroup");
        attributes(app).put("aggregateAllGroups", true);
        assertEquals(6, iterate("group").size());
        assertTrue(iterate("group").containsKey(MARKETING_NEWS));
    }

    /** The identities of a delta aggregation's objects, whether each is deleted; without the blank ones. */
    static Map<String, Boolean> changes(List<ResourceObject> delta) {
        // A LinkedHashMap keeps the delta's order, but the Map.of comparisons above ignore order.
        // A repeated identity keeps its last deletion flag.
        Map<String, Boolean> changed = new LinkedHashMap<>();
        for (ResourceObject o : delta)
            if (o != null && !o.getIdentity().startsWith("0000000-"))
                changed.put(o.getIdentity(), o.isDelete());
        return changed;
    }
}
