/*
 * Runs SharePointServerConnector's jobs against an IQService started on a free port for every
 * test. app(settings) builds a fresh definition with that port plus optional setting pairs, so
 * each call can change settings without affecting the others. Group identities are the site URL,
 * two greater-than signs, then the group name. Several tests call the connector directly to check
 * where the results of a provisioning request and of its single attribute requests are recorded,
 * and how native rules named in the definition run.
 */
package branobex.connector;

import static host.Jobs.definition;
import static host.Jobs.identityLine;
import static host.Jobs.set;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import branobex.object.ProvisioningPlan;
import branobex.object.ProvisioningPlan.AccountRequest;
import branobex.object.ProvisioningPlan.AttributeRequest;
import branobex.object.ProvisioningPlan.Operation;
import branobex.object.ProvisioningResult;
import branobex.object.ResourceObject;
import branobex.object.Rule;
import eldevan.HostServices;
import host.Runner;
import targets.iqservice.IQService;

/** SharePointServerConnector's jobs, run from stubs/apps/sharepoint-server.json against the IQService stand-in. */
class SharePointServerConnectorTest {

    /**
     * Started in start and closed in stop, once for each test.
     */
    private IQService iq;

    @BeforeEach
    void start() throws Exception {
        iq = IQService.start(0, IQService.DEFAULT_SEED_DIR);
    }

    @AfterEach
    void stop() {
        iq.close();
    }

    private Map<String, Object> app(Object... settings) throws Exception {
        // Each call reads the definition again, fills in the current port and applies the setting
        // pairs given.
        return set(definition("stubs/apps/sharepoint-server.json", "IQServicePort", String.valueOf(iq.getPort())), settings);
    }

    @Test
    void testsTheConnection() throws Exception {
        assertEquals(List.of("test: ok"), Runner.run(app(), "test"));
    }

    @Test
    void aWrongPasswordOrNoIQServiceFailsTheTest() throws Exception {
        // Here a wrong password is reported as InvalidConfigurationException, whose message must
        // name the invalid password.
        InvalidConfigurationException bad = assertThrows(InvalidConfigurationException.class,
                () -> Runner.run(app("password", "wrong"), "test"));
        assertTrue(bad.getMessage().contains("password is invalid"), bad.getMessage());
        // Built before close, so the definition points at a port that no longer answers.
        Map<String, Object> down = app();
        iq.close();
        ConnectorException e = assertThrows(ConnectorException.class, () -> Runner.run(down, "test"));
        assertTrue(e.getMessage().contains("Unable to reach IQService"), e.getMessage());
    }

    @Test
    void aggregatesTheFarmsUsersPageByPageAndItsSiteGroups() throws Exception {
        List<String> accounts = Runner.run(app(), "iterate", "account");
        // Four accounts from the whole farm, with each user merged across sites.
        assertEquals(4, accounts.size(), accounts.toString());
        String bob = identityLine(accounts, "CORP\\bob");
        // SiteCollections lists every site bob is on, in the order the assertion gives.
        assertTrue(bob.contains("\"SiteCollections\":[\"http://sp01/sites/hr\",\"http://sp01/sites/finance\"]"), bob);
        assertTrue(bob.contains("\"groups\":[\"http://sp01/sites/finance>>Finance Owners\"]"), bob);
        List<String> groups = Runner.run(app(), "iterate", "group");
        // Six groups in all, each named by its site and group name.
        assertEquals(6, groups.size(), groups.toString());
        assertTrue(identityLine(groups, "http://sp01/sites/hr>>HR Members")
                .contains("\"Members\":[\"CORP\\\\alice\",\"CORP\\\\carol\"]"));
    }

    @Test
    void aggregationHonoursTheSiteCollectionLists() throws Exception {
        // An inclusion list holding only finance limits the read to that site's two accounts.
        List<String> accounts = Runner.run(app("includeSiteCollections", new ArrayList<>(List.of("http://sp01/sites/finance"))),
                "iterate", "account");
        assertEquals(2, accounts.size(), accounts.toString());
        assertTrue(identityLine(accounts, "CORP\\dave").contains("Dave Dunn"));
    }

    @Test
    void getsOneAccountAndReportsAMissingOne() throws Exception {
        String alice = Runner.run(app(), "get", "account", "CORP\\alice").get(0);
        // SiteAdmin lists the sites where alice is an admin.
        assertTrue(alice.contains("\"SiteAdmin\":[\"http://sp01/sites/hr\"]"), alice);
        // An unknown account gives ObjectNotFoundException.
        assertThrows(ObjectNotFoundException.class, () -> Runner.run(app(), "get", "account", "CORP\\nobody"));
    }

    @Test
    void provisionsThePlanIntoTheFarm() throws Exception {
        List<String> out = Runner.run(app(), "provision", "stubs/plans/sharepoint-server.json");
        // Each output line starts with the account and a colon.
        assertTrue(out.stream().anyMatch(l -> l.startsWith("CORP\\erin: {\"status\":\"committed\"")), out.toString());
        // Dave's delete is reported on his own line as not supported, and the run goes on with the
        // other requests.
        assertTrue(out.stream().anyMatch(l -> l.startsWith("CORP\\dave: ") && l.contains("Delete is not supported")), out.toString());

        String erin = Runner.run(app(), "get", "account", "CORP\\erin").get(0);
        assertTrue(erin.contains("\"groups\":[\"http://sp01/sites/finance>>Finance Members\"]"), erin);
        assertTrue(erin.contains("\"DisplayName\":\"Erin Evans\""), erin);
        String carol = Runner.run(app(), "get", "account", "CORP\\carol").get(0);
        // Carol's groups keep the order of HR first, then finance.
        assertTrue(carol.contains("\"groups\":[\"http://sp01/sites/hr>>HR Visitors\",\"http://sp01/sites/finance>>Finance Visitors\"]"), carol);
        assertTrue(carol.contains("carol.clark@corp.example"), carol);
        String auditors = Runner.run(app(), "get", "group", "http://sp01/sites/hr>>HR Auditors").get(0);
        assertTrue(auditors.contains("\"Roles\":[\"Read\"]"), auditors);
        // Dave still exists after the refused delete.
        assertTrue(Runner.run(app(), "get", "account", "CORP\\dave").get(0).contains("Dave Dunn"));
    }

    /**
     * Wraps one Modify request for the given identity in a new plan.
     */
    private static ProvisioningPlan plan(String identity, AttributeRequest... attrs) {
        AccountRequest req = new AccountRequest(AccountRequest.Operation.Modify, "SharePoint Server", identity);
        for (AttributeRequest a : attrs)
            req.add(a);
        ProvisioningPlan plan = new ProvisioningPlan();
        plan.add(req);
        return plan;
    }

    @Test
    void eachAttributeGetsItsOwnResultAndGroupListsAreSplit() throws Exception {
        AbstractConnector conn = Runner.connector(app());
        // One groups request with two values, one of which is a group the site lacks, then a
        // Manager request.
        ProvisioningPlan plan = plan("CORP\\dave",
                new AttributeRequest("groups", Operation.Add, new ArrayList<>(List.of("http://sp01/sites/finance>>Finance Owners",
                        "http://sp01/sites/hr>>Nobody"))),
                new AttributeRequest("Manager", Operation.Set, "CORP\\bob"));
        conn.provision(plan);
        AccountRequest req = plan.getAccountRequests().get(0);
        // The request commits even though two of its attribute requests fail, because each failure
        // is kept on its own attribute request.
        assertEquals(ProvisioningResult.STATUS_COMMITTED, req.getResult().getStatus());
        List<AttributeRequest> attrs = req.getAttributeRequests();
        // Three attribute requests: the list was split into one request per value. Manager comes
        // first, and the split groups follow it.
        assertEquals(3, attrs.size());
        assertEquals("Manager", attrs.get(0).getName());
        assertEquals(ProvisioningResult.STATUS_FAILED, attrs.get(0).getResult().getStatus());
        assertEquals("http://sp01/sites/finance>>Finance Owners", attrs.get(1).getValue());
        // Each split group request carries an assignment key set to the text true.
        assertEquals("true", attrs.get(1).get("assignment"));
        assertEquals(ProvisioningResult.STATUS_COMMITTED, attrs.get(1).getResult().getStatus());
        assertEquals(ProvisioningResult.STATUS_FAILED, attrs.get(2).getResult().getStatus());
        // The failed group's error names the missing group.
        assertTrue(attrs.get(2).getResult().getErrors().get(0).toString().contains("Nobody"));
        ResourceObject dave = conn.getObject("account", "CORP\\dave", null);
        assertTrue(((List<?>) dave.getAttribute("groups")).contains("http://sp01/sites/finance>>Finance Owners"));
    }

    @Test
    void withoutAttributeLevelResultsTheFirstFailureFailsTheRequest() throws Exception {
        // With attribute-level results off, a failure is recorded on the request itself: its
        // status stays null and its error list holds the message.
        AbstractConnector conn = Runner.connector(app("setAttributeLevelResult", "false"));
        ProvisioningPlan plan = plan("CORP\\dave", new AttributeRequest("Manager", Operation.Set, "CORP\\bob"));
        conn.provision(plan);
        ProvisioningResult result = plan.getAccountRequests().get(0).getResult();
        assertNull(result.getStatus());
        assertTrue(result.getErrors().get(0).toString().contains("Manager can't be set"), result.getErrors().toString());
    }

    @Test
    void aNativeBeforeRuleOfTheOperationRunsOnTheRequest() throws Exception {
        // Both rules are named in nativeRules, but only a rule whose type matches the request's
        // operation is expected to run.
        AbstractConnector conn = Runner.connector(app("nativeRules", new ArrayList<>(List.of("Name with department", "After create"))));
        HostServices services = new HostServices();
        Rule before = new Rule();
        before.setName("Name with department");
        before.setType(Rule.Type.BeforeModify);
        // A password attribute on the rule, checked at the end to be unchanged on the host's copy.
        before.setAttribute("password", "Scr1pt!");
        before.setSource("Request.getAttributeRequest(\"DisplayName\").setValue(\"David Dunn (Finance)\");");
        services.addRule(before);
        Rule after = new Rule();
        after.setName("After create");
        after.setType(Rule.Type.AfterCreate);
        // AfterCreate throws if it runs, so a committed modify shows that it was skipped.
        after.setSource("throw new Exception(\"must not run on a modify\");");
        services.addRule(after);
        conn.setConnectorServices(services);
        ProvisioningPlan plan = plan("CORP\\dave", new AttributeRequest("DisplayName", Operation.Set, "David Dunn"));
        conn.provision(plan);
        assertEquals(ProvisioningResult.STATUS_COMMITTED, plan.getAccountRequests().get(0).getResult().getStatus());
        // The value the rule set replaces the one the request carried.
        assertEquals("David Dunn (Finance)", conn.getObject("account", "CORP\\dave", null).getAttribute("DisplayName"));
        // the rule sent is a copy with the password encoded; the host's rule keeps its own
        assertEquals("Scr1pt!", before.getAttributeValue("password"));
    }

    @Test
    void aMessageOfIQServiceIsAWarningOfTheResultOnce() throws Exception {
        AbstractConnector conn = Runner.connector(app("nativeRules", new ArrayList<>(List.of("Note"))));
        HostServices services = new HostServices();
        Rule note = new Rule();
        note.setName("Note");
        note.setType(Rule.Type.AfterModify);
        // An AfterModify rule whose source is a string. The text IQService sends back must appear
        // once among the result's warnings.
        note.setSource("\"Profile synced.\"");
        services.addRule(note);
        conn.setConnectorServices(services);
        ProvisioningPlan plan = plan("CORP\\dave", new AttributeRequest("DisplayName", Operation.Set, "David Dunn"));
        conn.provision(plan);
        assertEquals("[Profile synced.]", plan.getAccountRequests().get(0).getResult().getWarnings().toString());
    }
}
