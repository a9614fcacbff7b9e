/*
 * Runs SharePointRWConnector's jobs against an IQService started on a free port for every test.
 * app() builds each definition with that port plus optional setting pairs, and points its state
 * file into the test's temporary directory. As a result, delta tokens saved in one test never
 * reach another, while the app() calls within one test share a state file and so pick up each
 * other's saved tokens. The delta tests depend on that sharing to compare one run with the next.
 */
package branobex.connector;

import static host.Jobs.definition;
import static host.Jobs.drain;
import static host.Jobs.identityLine;
import static host.Jobs.line;
import static host.Jobs.set;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Path;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import branobex.object.ProvisioningPlan;
import branobex.object.ProvisioningPlan.AccountRequest;
import branobex.object.ProvisioningPlan.AttributeRequest;
import branobex.object.ProvisioningPlan.Operation;
import branobex.object.ProvisioningResult;
import branobex.object.ResourceObject;
import host.Runner;
import targets.iqservice.IQService;

/** SharePointRWConnector's jobs, run from stubs/apps/sharepoint-rw.json against the IQService stand-in (site /sites/hr). */
class SharePointRWConnectorTest {

    /**
     * Started in start and closed in stop, once for each test.
     */
    private IQService iq;

    @TempDir
    Path tmp;

    @BeforeEach
    void start() throws Exception {
        // Port 0 gives a free port, read back with getPort when the definition is built.
        iq = IQService.start(0, IQService.DEFAULT_SEED_DIR);
    }

    @AfterEach
    void stop() {
        iq.close();
    }

    /** The definition, with its state file in the test's own directory. */
    private Map<String, Object> app(Object... settings) throws Exception {
        // set applies the name-value pairs given as settings on top of the definition, after the
        // port is filled in.
        Map<String, Object> app = set(definition("stubs/apps/sharepoint-rw.json", "IQServicePort", String.valueOf(iq.getPort())), settings);
        // Every call within one test names the same file, so a token saved by one run is read by
        // the next.
        app.put("state", tmp.resolve("state.json").toString());
        return app;
    }

    @Test
    void testsTheConnection() throws Exception {
        assertEquals(List.of("test: ok"), Runner.run(app(), "test"));
    }

    @Test
    void aWrongPasswordOrNoIQServiceFailsTheTest() throws Exception {
        // A wrong password must fail the test job with the password message.
        ConnectorException bad = assertThrows(ConnectorException.class, () -> Runner.run(app("password", "wrong"), "test"));
        assertTrue(bad.getMessage().contains("password is invalid"), bad.getMessage());
        // The definition is built while the service is still up, so it carries the port that stops
        // answering once close runs.
        Map<String, Object> down = app();
        iq.close();
        ConnectorException e = assertThrows(ConnectorException.class, () -> Runner.run(down, "test"));
        assertTrue(e.getMessage().contains("Unable to reach IQService"), e.getMessage());
    }

    @Test
    void aggregatesTheSitesUsersAndGroupsWithTheirIds() throws Exception {
        List<String> accounts = Runner.run(app(), "iterate", "account");
        assertEquals(3, accounts.size(), accounts.toString());
        // In Java source the backslash is doubled, so the identity is CORP followed by one
        // backslash and alice.
        String alice = identityLine(accounts, "CORP\\alice");
        // Group names come in the order the site reports them, and the assertion depends on that
        // order.
        assertTrue(alice.contains("\"SharePointGroups\":[\"HR Owners\",\"HR Members\"]"), alice);
        // ID is printed as a string.
        assertTrue(alice.contains("\"ID\":\"1\""), alice);
        List<String> groups = Runner.run(app(), "iterate", "group");
        assertEquals(3, groups.size(), groups.toString());
        // JSON escapes the backslash again, so each member shows four backslashes in Java source.
        assertTrue(identityLine(groups, "HR Members").contains("\"Members\":[\"CORP\\\\alice\",\"CORP\\\\carol\"]"));
    }

    @Test
    void getsOneAccountWithItsIdAsUuidAndReportsAMissingOne() throws Exception {
        ResourceObject bob = Runner.connector(app()).getObject("account", "CORP\\bob", null);
        // The account's ID becomes its uuid, here 2 for bob.
        assertEquals("2", bob.getUuid());
        assertEquals(List.of("Read"), bob.getAttribute("SharePointRoles"));
        // An unknown group name raises ObjectNotFoundException.
        assertThrows(ObjectNotFoundException.class, () -> Runner.run(app(), "get", "group", "HR Nobody"));
    }

    @Test
    void provisionsThePlanIntoTheSite() throws Exception {
        List<String> out = Runner.run(app(), "provision", "stubs/plans/sharepoint-rw.json");
        // Six committed requests in the plan's output.
        assertEquals(6, out.stream().filter(l -> l.contains("\"status\":\"committed\"")).count(), out.toString());
        String frank = Runner.run(app(), "get", "account", "CORP\\frank").get(0);
        assertTrue(frank.contains("\"SharePointGroups\":[\"HR Members\"]"), frank);
        String bob = Runner.run(app(), "get", "account", "CORP\\bob").get(0);
        // After the plan, bob has no groups and no roles left, while his email and the Payroll
        // entry are still there.
        assertTrue(bob.contains("\"SharePointGroups\":[]") && bob.contains("\"SharePointRoles\":[]"), bob);
        assertTrue(bob.contains("bob.baker@corp.example") && bob.contains("http://sp01/sites/hr>>Payroll"), bob);
        String alice = Runner.run(app(), "get", "account", "CORP\\alice").get(0);
        assertTrue(alice.contains("\"SharePointGroups\":[\"HR Owners\"]"), alice);
        assertTrue(Runner.run(app(), "get", "group", "HR Interns").get(0).contains("View Only"));
        // The plan deletes the HR Visitors group and carol, so getting either fails.
        assertThrows(ObjectNotFoundException.class, () -> Runner.run(app(), "get", "group", "HR Visitors"));
        assertThrows(ObjectNotFoundException.class, () -> Runner.run(app(), "get", "account", "CORP\\carol"));
    }

    @Test
    void aFailedRequestKeepsItsErrorToItself() throws Exception {
        AbstractConnector conn = Runner.connector(app());
        ProvisioningPlan plan = new ProvisioningPlan();
        // Two modify requests in one plan, the second for a user the site does not have.
        for (String id : List.of("CORP\\bob", "CORP\\nobody")) {
            AccountRequest req = new AccountRequest(AccountRequest.Operation.Modify, "SharePoint RW", id);
            req.add(new AttributeRequest("Email", Operation.Set, "x@corp.example"));
            plan.add(req);
        }
        conn.provision(plan);
        ProvisioningResult bob = plan.getAccountRequests().get(0).getResult();
        ProvisioningResult nobody = plan.getAccountRequests().get(1).getResult();
        // Bob commits with an error list of null rather than an empty list, and the unknown user's
        // failure stays on its own result.
        assertEquals(ProvisioningResult.STATUS_COMMITTED, bob.getStatus());
        assertNull(bob.getErrors());
        assertTrue(nobody.getErrors().get(0).toString().contains("User cannot be found"), nobody.getErrors().toString());
    }

    @Test
    void deltaAggregationReadsTheChangesSinceTheSavedTokenAndSavesTheNewOne() throws Exception {
        AbstractConnector conn = Runner.connector(app());
        Map<String, Object> delta = new LinkedHashMap<>();
        delta.put("isDelta", true);
        ProvisioningPlan plan = new ProvisioningPlan();
        AccountRequest change = new AccountRequest(AccountRequest.Operation.Modify, "SharePoint RW", "CORP\\bob");
        change.add(new AttributeRequest("Email", Operation.Set, "bob@hr.example"));
        plan.add(change);
        plan.add(new AccountRequest(AccountRequest.Operation.Delete, "SharePoint RW", "CORP\\carol"));
        // a full run saves the token of the site as it stands
        Map<String, Object> options = new LinkedHashMap<>();
        options.put("deltaAggregation", true);
        // drain reads the whole iterator, which is what lets the run save its token.
        drain(conn.iterateObjects("account", null, options));
        String saved = (String) ((Map<?, ?>) conn.getApplication().getAttributeValue("deltaAggregation")).get("change_saved_for_users");
        conn.provision(plan);
        List<ResourceObject> changed = drain(conn.iterateObjects("account", null, options));
        // Two changes since the saved token: bob's email modify first, then carol's delete, and
        // the index checks rely on that order.
        assertEquals(2, changed.size(), changed.toString());
        assertEquals("bob@hr.example", changed.get(0).getAttribute("Email"));
        assertTrue(changed.get(1).isDelete());
        // The deleted account is reported by its uuid, 3 for carol.
        assertEquals("3", changed.get(1).getUuid());
        String now = (String) ((Map<?, ?>) conn.getApplication().getAttributeValue("deltaAggregation")).get("change_saved_for_users");
        // Tokens are compared as numbers: the new one must be greater than the saved one.
        assertTrue(Long.parseLong(now) > Long.parseLong(saved), saved + " -> " + now);
        // The group token stays 0 because only accounts were iterated.
        assertEquals("0", ((Map<?, ?>) conn.getApplication().getAttributeValue("deltaAggregation")).get("change_saved_for_groups"));
    }

    @Test
    void aDeltaRunGoesOnFromTheTokenTheRunBeforeKept() throws Exception {
        Runner.run(app(), "provision", "stubs/plans/sharepoint-rw.json");
        // Both runs share one state file. The first returns four lines and saves a token, and the
        // second, starting from that token, finds nothing new.
        assertEquals(4, Runner.run(app(), "iterate", "account", "--deltaAggregation=true").size());
        assertEquals(List.of(), Runner.run(app(), "iterate", "account", "--deltaAggregation=true"));
    }

    @Test
    void aDeletedObjectOfADeltaPrintsItsUuid() throws Exception {
        Runner.run(app(), "provision", "stubs/plans/sharepoint-rw.json");
        List<String> delta = Runner.run(app(), "iterate", "group", "--deltaAggregation=true");
        // A deleted group in the delta output is marked delete true and carries its uuid, 6.
        assertTrue(line(delta, "\"delete\":true").contains("\"uuid\":\"6\""), delta.toString());
    }
}
