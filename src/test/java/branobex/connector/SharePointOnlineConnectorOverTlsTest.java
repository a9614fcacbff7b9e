/*
 * Runs the connector's test, iterate, get and provision jobs against a REST server that is started
 * again for every test, so a route a test replaces with server.route lasts only for that test. The
 * app definition is reread from JSON in start, so changes made through attributes(app) stay within
 * one test. Runner.run returns the printed lines, which the tests search with identityLine, and
 * Runner.connector returns a connector for direct calls such as getObject, iterateObjects and
 * provision. The tests check counts, merged attribute values, error texts, and where each
 * provisioning result is recorded.
 */
package branobex.connector;

import static host.Jobs.attributes;
import static host.Jobs.drain;
import static host.Jobs.identityLine;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTimeoutPreemptively;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.net.BindException;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.stream.Collectors;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import branobex.object.Partition;
import branobex.object.ProvisioningPlan;
import branobex.object.ProvisioningPlan.AccountRequest;
import branobex.object.ProvisioningPlan.AttributeRequest;
import branobex.object.ProvisioningPlan.ObjectRequest;
import branobex.object.ProvisioningPlan.Operation;
import branobex.object.ProvisioningResult;
import branobex.object.ResourceObject;
import branobex.object.Rule;
import eldevan.HostServices;
import host.Runner;
import targets.iqservice.IQService;
import targets.rest.RestStandIn;
import targets.rest.sharepoint.SharePointRoutes;

/**
 * O365SharepointOnlineConnector's jobs, run from stubs/apps/sharepoint-online.json. The connector fixes the
 * host names (https://contoso.sharepoint.com, https://accounts.accesscontrol.windows.net), so the REST stand-in
 * serves SharePoint Online's routes over TLS on port 443, and this JVM maps the names to 127.0.0.1 and trusts
 * the stand-in (pom: surefire execution over-tls). A fresh tenant for each test.
 */
class SharePointOnlineConnectorOverTlsTest {

    /**
     * Site URLs serve both as expected attribute values and as the prefix of every group identity.
     */
    static final String HR = "https://contoso.sharepoint.com/sites/hr";
    static final String FINANCE = "https://contoso.sharepoint.com/sites/finance";
    /**
     * A group identity is its site URL plus the REST path of the group's numeric id. HR_VISITORS
     * and FINANCE_VISITORS both use id 5, so the site prefix is what tells them apart.
     */
    static final String HR_MEMBERS = HR + "/_api/Web/SiteGroups/GetById(4)";
    static final String HR_VISITORS = HR + "/_api/Web/SiteGroups/GetById(5)";
    static final String FINANCE_VISITORS = FINANCE + "/_api/Web/SiteGroups/GetById(5)";
    /**
     * Accounts are identified by their claim-style login name, and that is the key the aggregation
     * merges on.
     */
    static final String BOB = "i:0#.f|membership|bob@contoso.com";
    static final String CAROL = "i:0#.f|membership|carol@contoso.com";

    /**
     * Set by start and stopped by stop. Because JUnit makes a new instance for each test, it is
     * null when start begins, and that null is what the retry loop tests.
     */
    RestStandIn server;
    Map<String, Object> app;

    @BeforeEach
    void start() throws Exception {
        // port 443 is the code's; another run may hold it for a moment
        for (int i = 0; server == null; i++) {
            // The loop ends as soon as startHttps returns a server.
            try {
                server = RestStandIn.startHttps(443, new SharePointRoutes());
            } catch (BindException e) {
                // After 120 failed binds (121 attempts with a 500 ms sleep between them, about a
                // minute) the BindException is thrown out of the test setup.
                if (i == 120)
                    throw e;
                Thread.sleep(500);
            }
        }
        // A fresh definition for every test, because several tests change its attributes in place.
        app = Runner.readJson("stubs/apps/sharepoint-online.json");
    }

    @AfterEach
    void stop() {
        // Stopping frees port 443 so that the next test's start can bind it.
        server.stop();
    }

    /**
     * Iteration output can contain lines that are the bare text null. Dropping them makes a size
     * check count object lines only.
     */
    static List<String> objects(List<String> lines) {
        return lines.stream().filter(l -> !l.equals("null")).collect(Collectors.toList());
    }

    @Test
    void testsTheConnectionWithTheAppsToken() throws Exception {
        // The definition's own credentials pass first. A wrong secret is then expected to give the
        // token service's error text, and with both the id and the secret wrong the expected text
        // becomes unauthorized_client.
        assertEquals(List.of("test: ok"), Runner.run(app, "test"));
        attributes(app).put("client_Secret", "wrong");
        ConnectorException e = assertThrows(ConnectorException.class, () -> Runner.run(app, "test"));
        assertTrue(e.getMessage().contains("Invalid client secret is provided"), e.getMessage());
        attributes(app).put("client_Id", "0000000d-3b4f-4e8a-9c6d-1f2e3d4c5b6a");
        e = assertThrows(ConnectorException.class, () -> Runner.run(app, "test"));
        assertTrue(e.getMessage().contains("unauthorized_client"), e.getMessage());
    }

    @Test
    void aggregatesTheUsersOfEverySiteMergedByLoginName() throws Exception {
        // pages of 2; the system account and the SharePoint app are left out by the default exclusion list
        List<String> accounts = Runner.run(app, "iterate", "account");
        // Four accounts remain after the exclusions, with each login name printed once even though
        // bob is on both sites.
        assertEquals(4, accounts.size(), accounts.toString());
        String bob = identityLine(accounts, BOB);
        assertTrue(bob.contains(HR) && bob.contains(FINANCE), bob);
        // Bob is a member of both sites but an admin only of finance, so AdminOfSites holds that
        // one site.
        assertTrue(bob.contains("\"AdminOfSites\":[\"" + FINANCE + "\"]"), bob);
        assertTrue(identityLine(accounts, "i:0#.f|membership|alice@contoso.com").contains("\"FirstName\":\"Alice\""));
        assertFalse(String.join("", accounts).contains("System Account"));
        // The connector refuses delta aggregation with UnsupportedOperationException rather than
        // running a full read.
        assertThrows(UnsupportedOperationException.class,
                () -> Runner.run(app, "iterate", "account", "--deltaAggregation=true"));
    }

    @Test
    void aRefusedSiteSearchFailsTheAggregation() throws Exception {
        // The site search gets an empty 403. The preemptive 30-second limit turns a hang or
        // endless retrying into a test failure, and the error must carry the response code.
        server.route("GET", "/_api/search/query", call -> RestStandIn.Reply.empty(403));
        ConnectorException e = assertTimeoutPreemptively(Duration.ofSeconds(30),
                () -> assertThrows(ConnectorException.class, () -> Runner.run(app, "iterate", "account")));
        assertTrue(e.getMessage().contains("Response code : 403"), e.getMessage());
    }

    @Test
    void aSiteThatStillAnswers401WithANewTokenFailsTheAggregation() throws Exception {
        // a 401 without a body, as for an app without rights on the site: one new token and one retry each
        AtomicInteger calls = new AtomicInteger();
        // One handler shared by both finance routes, so calls counts requests to either of them.
        RestStandIn.Handler refused = call -> {
            calls.incrementAndGet();
            return RestStandIn.Reply.empty(401);
        };
        server.route("GET", "/sites/finance/_api/web/siteusers", refused);
        server.route("GET", "/sites/finance/_api/web/sitegroups", refused);
        // Any exception type is accepted here, because only the message text is checked for both
        // object types.
        for (String type : List.of("account", "group")) {
            Exception e = assertTimeoutPreemptively(Duration.ofSeconds(30),
                    () -> assertThrows(Exception.class, () -> Runner.run(app, "iterate", type)));
            assertTrue(e.getMessage().contains("Response code : 401"), e.getMessage());
        }
        // 4 is two iterations times two requests each: the first call, then one retry with a new
        // token. Any extra retry would raise the count.
        assertEquals(4, calls.get());
    }

    @Test
    void aRefusedNextPageOfUsersFailsTheAggregation() throws Exception {
        // HR's first page of two users comes, its next page is refused
        Map<String, Object> alice = Map.of("Id", 7, "LoginName", "i:0#.f|membership|alice@contoso.com", "Title", "Alice Archer",
                "PrincipalType", 1, "Groups", List.of());
        Map<String, Object> bob = Map.of("Id", 8, "LoginName", BOB, "Title", "Bob Baker", "PrincipalType", 1, "Groups", List.of());
        // A $skip of 0 gets a first page of two users. Any later page gets a 403 whose odata error
        // carries Access denied., and that text must reach the thrown message.
        server.route("GET", "/sites/hr/_api/web/siteusers", call -> "0".equals(call.query.get("$skip"))
                ? RestStandIn.Reply.json(200, Map.of("value", List.of(alice, bob)))
                : RestStandIn.Reply.json(403, Map.of("odata.error", Map.of("code", "-2147024891, System.UnauthorizedAccessException",
                        "message", Map.of("lang", "en-US", "value", "Access denied.")))));
        // RuntimeException is the broadest type the assertion accepts, so the check rests on the
        // message.
        RuntimeException e = assertThrows(RuntimeException.class, () -> Runner.run(app, "iterate", "account"));
        assertTrue(e.getMessage().contains("Access denied."), e.getMessage());
    }

    @Test
    void aPartitionWithoutTheSitesLooksThemUpAgain() throws Exception {
        // partitioning could not list the sites, so the partition carries none
        Partition partition = new Partition();
        partition.setObjectType("account");
        partition.setAttribute("value", "B");
        // drain collects every object the iterator yields. The filter below skips null entries
        // before looking for bob.
        List<ResourceObject> accounts = drain(Runner.connector(app).iterateObjects(partition));
        ResourceObject bob = accounts.stream().filter(o -> o != null && BOB.equals(o.getIdentity())).findFirst().get();
        // Two site collections show that both sites were found again and merged for bob.
        assertEquals(2, ((List<?>) bob.getAttribute("SiteCollections")).size());
    }

    @Test
    void aggregatesTheSiteGroupsOfEverySite() throws Exception {
        // Six group lines across the two sites, once the null lines are dropped.
        List<String> groups = objects(Runner.run(app, "iterate", "group"));
        assertEquals(6, groups.size(), groups.toString());
        String members = identityLine(groups, HR_MEMBERS);
        // displayName is the group title followed by its site URL in brackets.
        assertTrue(members.contains("\"displayName\":\"HR Members [" + HR + "]\""), members);
        // The attribute lists a domain group member as its title followed by its claim in
        // brackets.
        assertTrue(members.contains("\"Azure AD Groups\":[\"HR Team [c:0t.c|tenant|7f3d2a10-5b9e-4c21-8d4f-2e6a1b0c9d33]\"]"), members);
        // Membership settings come out as text values such as Group Members, not as booleans.
        assertTrue(members.contains("\"AllowMembersEditMembership\":\"Group Members\""), members);
        assertTrue(identityLine(groups, HR_VISITORS).contains("\"OnlyAllowMembersViewMembership\":\"Group Members\""));
    }

    @Test
    void getsOneAccountFromEverySiteAndReportsAMissingOne() throws Exception {
        // The null options argument still reads bob from every site.
        ResourceObject bob = Runner.connector(app).getObject("account", BOB, null);
        assertEquals(2, ((List<?>) bob.getAttribute("SiteCollections")).size());
        // admin of the second site only: kept whichever site the merge meets first
        assertEquals(List.of(FINANCE), bob.getAttribute("AdminOfSites"));
        // Only group 3 of finance is listed for bob, by its full identity.
        assertEquals(List.of(FINANCE + "/_api/Web/SiteGroups/GetById(3)"), bob.getAttribute("Groups"));
        // A login name no site knows, and a group id missing on its site, both end in
        // ObjectNotFoundException, not in a null object.
        assertThrows(ObjectNotFoundException.class,
                () -> Runner.run(app, "get", "account", "i:0#.f|membership|nobody@contoso.com"));
        assertThrows(ObjectNotFoundException.class, () -> Runner.run(app, "get", "group", HR + "/_api/Web/SiteGroups/GetById(99)"));
    }

    @Test
    void provisionsThePlanIntoTheSites() throws Exception {
        // Six of the plan's requests are expected to commit, judged by the status text in the
        // output lines.
        List<String> out = Runner.run(app, "provision", "stubs/plans/sharepoint-online.json");
        assertEquals(6, out.stream().filter(l -> l.contains("\"status\":\"committed\"")).count(), out.toString());
        // Erin is made by the plan and expected to belong to HR members afterwards.
        String erin = Runner.run(app, "get", "account", "i:0#.f|membership|erin@contoso.com").get(0);
        assertTrue(erin.contains("\"Groups\":[\"" + HR_MEMBERS + "\"]"), erin);
        // Each provisioning output line starts with the request's identity and a colon, followed
        // by the result.
        assertTrue(out.stream().anyMatch(l -> l.startsWith("i:0#.f|membership|erin@contoso.com: ") && l.contains("Erin Evans")), out.toString());
        String carol = Runner.run(app, "get", "account", CAROL).get(0);
        assertTrue(carol.contains("\"Groups\":[\"" + FINANCE_VISITORS + "\"]"), carol);
        // A group created by the plan is named by its title plus its site in brackets, and its
        // join-leave setting reads Yes.
        assertTrue(out.stream().anyMatch(l -> l.contains("\"Name\":\"Finance Auditors [" + FINANCE + "]\"")
                && l.contains("\"AllowRequestToJoinLeave\":\"Yes\"")), out.toString());
        // The HR visitors group is modified by the plan: its description and view setting change,
        // while its domain group member stays.
        String visitors = Runner.run(app, "get", "group", HR_VISITORS).get(0);
        assertTrue(visitors.contains("Read the HR site (staff only)") && visitors.contains("\"OnlyAllowMembersViewMembership\":\"Everyone\""), visitors);
        assertTrue(visitors.contains("\"Azure AD Groups\":[\"HR Team [c:0t.c|tenant|7f3d2a10-5b9e-4c21-8d4f-2e6a1b0c9d33]\"]"), visitors);
        // Finance group 3 is expected to be removed by the plan, so getting it fails.
        assertThrows(ObjectNotFoundException.class, () -> Runner.run(app, "get", "group", FINANCE + "/_api/Web/SiteGroups/GetById(3)"));
    }

    @Test
    void theConfiguredSitesAndExclusionsDecideWhoIsRead() throws Exception {
        // With allSites false, only the inclusion list is read. The list also holds the text null,
        // which must not break the read.
        attributes(app).put("allSites", false);
        attributes(app).put("siteInclusionList", new ArrayList<>(List.of(FINANCE, "null")));
        // With domain groups no longer skipped, a tenant group principal is expected as an account
        // carrying IsDomainGroup true.
        attributes(app).put("skipDomainGroups", false);
        // Entries of the exclusion list are comma-separated in one string.
        attributes(app).put("userExclusionList", "SHAREPOINT\\system,dave@");
        List<String> accounts = Runner.run(app, "iterate", "account");
        // Two accounts: bob, with finance as his only site, and the tenant group, as checked
        // below.
        assertEquals(2, accounts.size(), accounts.toString());
        assertTrue(identityLine(accounts, BOB).contains("\"SiteCollections\":[\"" + FINANCE + "\"]"));
        String team = identityLine(accounts, "c:0t.c|tenant|b41e9c02-7a6d-4f3e-9b18-5c2d0e7f1a44");
        assertTrue(team.contains("\"IsDomainGroup\":true"), accounts.toString());
    }

    /**
     * Builds a plan whose requests are added in the order given.
     */
    private static ProvisioningPlan plan(ProvisioningPlan.AbstractRequest... requests) {
        ProvisioningPlan plan = new ProvisioningPlan();
        for (ProvisioningPlan.AbstractRequest r : requests)
            plan.add(r);
        return plan;
    }

    /**
     * Builds an account request for the application named SharePoint Online. With no attribute
     * requests, as for the delete below, it carries no changes.
     */
    private static AccountRequest account(AccountRequest.Operation op, String id, AttributeRequest... attrs) {
        AccountRequest req = new AccountRequest(op, "SharePoint Online", id);
        for (AttributeRequest a : attrs)
            req.add(a);
        return req;
    }

    @Test
    void aFailedMembershipIsTheAttributesAndTheRestGoOn() throws Exception {
        AbstractConnector conn = Runner.connector(app);
        // One Groups request holds two values: a group id that is missing on HR, and the finance
        // visitors group.
        AttributeRequest groups = new AttributeRequest("Groups", Operation.Add,
                new ArrayList<>(List.of(HR + "/_api/Web/SiteGroups/GetById(77)", FINANCE_VISITORS)));
        // A value that is not a GetById URL, so it cannot be turned into a group id.
        AttributeRequest nameless = new AttributeRequest("Groups", Operation.Add, "https://contoso.sharepoint.com/sites/hr/members");
        // A group create whose only attribute is the site collection. The absence of a title is
        // what it is meant to fail on.
        ObjectRequest untitled = new ObjectRequest();
        untitled.setOp(ProvisioningPlan.ObjectOperation.Create);
        untitled.add(new AttributeRequest("SiteCollection", Operation.Set, HR));
        // The account request comes before the object request, so the group create runs after the
        // membership failures.
        ProvisioningPlan plan = plan(account(AccountRequest.Operation.Modify, CAROL, groups, nameless), untitled);
        conn.provision(plan);
        // The account request commits, even though its attribute requests fail; those failures are
        // kept on each attribute request's own result.
        assertEquals(ProvisioningResult.STATUS_COMMITTED, plan.getAccountRequests().get(0).getResult().getStatus());
        assertEquals(ProvisioningResult.STATUS_FAILED, groups.getResult().getStatus());
        assertTrue(groups.getResult().getErrors().get(0).toString().contains("Group cannot be found"), groups.getResult().getErrors().toString());
        assertTrue(nameless.getResult().getErrors().get(0).toString().contains("GetById string expected"));
        // The finance visitors add still went through, beside the failed values of the same
        // attribute request.
        assertTrue(((List<?>) conn.getObject("account", CAROL, null).getAttribute("Groups")).contains(FINANCE_VISITORS));
        ProvisioningResult group = untitled.getResult();
        assertEquals(ProvisioningResult.STATUS_FAILED, group.getStatus());
        // The failure is reported as the bare key error_required_attribute_missing rather than a
        // sentence.
        assertEquals("error_required_attribute_missing", group.getErrors().get(0).toString());
    }

    @Test
    void anAccountDeleteIsRefusedAndEndsThePlan() throws Exception {
        // A delete with no attributes, placed before a modify, to show that the refusal ends the
        // whole plan.
        AccountRequest delete = account(AccountRequest.Operation.Delete, BOB);
        AccountRequest later = account(AccountRequest.Operation.Modify, CAROL,
                new AttributeRequest("Groups", Operation.Add, FINANCE_VISITORS));
        ConnectorException e = assertThrows(ConnectorException.class, () -> Runner.connector(app).provision(plan(delete, later)));
        assertTrue(e.getMessage().contains("Delete operation is not supported"), e.getMessage());
        // The later request was never reached, so it has no result at all.
        assertNull(later.getResult());
        // Carol's groups are unchanged at one, so the finance add in the later request was not
        // applied.
        assertEquals(1, ((List<?>) Runner.connector(app).getObject("account", CAROL, null).getAttribute("Groups")).size());
    }

    @Test
    void aNativeBeforeRuleRunsThroughIQServiceAndItsRequestIsProvisioned() throws Exception {
        // Port 0 lets the system pick a free port, which getPort reads back for the definition.
        IQService iq = IQService.start(0, IQService.DEFAULT_SEED_DIR);
        try {
            // The port goes into the definition as a string.
            attributes(app).put("IQServicePort", String.valueOf(iq.getPort()));
            // Only rules named in nativeRules are sent to IQService to be run.
            attributes(app).put("nativeRules", new ArrayList<>(List.of("Visitors too")));
            AbstractConnector conn = Runner.connector(app);
            HostServices services = new HostServices();
            Rule rule = new Rule();
            rule.setName("Visitors too");
            // BeforeModify matches the Modify request below. The source adds a Groups request for
            // HR visitors to the request it receives.
            rule.setType(Rule.Type.BeforeModify);
            rule.setSource("import branobex.object.ProvisioningPlan;"
                    + "Request.add(new ProvisioningPlan.AttributeRequest(\"Groups\", ProvisioningPlan.Operation.Add, \""
                    + HR_VISITORS + "\"));");
            services.addRule(rule);
            // The connector finds the named rule through these services.
            conn.setConnectorServices(services);
            AccountRequest req = account(AccountRequest.Operation.Modify, CAROL, new AttributeRequest("Groups", Operation.Add, FINANCE_VISITORS));
            ProvisioningPlan plan = plan(req);
            conn.provision(plan);
            // the request the rule returned takes the place of the plan's
            AccountRequest updated = plan.getAccountRequests().get(0);
            // Two attribute requests: the plan's finance add plus the HR add that the rule
            // appended.
            assertEquals(2, updated.getAttributeRequests().size());
            assertEquals(ProvisioningResult.STATUS_COMMITTED, updated.getResult().getStatus());
            List<?> groups = (List<?>) conn.getObject("account", CAROL, null).getAttribute("Groups");
            assertTrue(groups.containsAll(List.of(FINANCE_VISITORS, HR_VISITORS)), Objects.toString(groups));
        } finally {
            // Closed in finally, so the port is released even when an assertion fails.
            iq.close();
        }
    }
}
