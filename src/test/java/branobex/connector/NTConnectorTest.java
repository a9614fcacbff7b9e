/*
 * Runs the NT connector's jobs through Runner against an IQService that setUp starts before each
 * test on a port the system chooses, and checks both the printed results and what the machine
 * holds afterwards. setUp loads the application definition with IQServicePort set to that port,
 * and tearDown closes the service, so every test begins from the seed data. Most tests pass a job
 * name to Runner.run. The two provision helpers either write request JSON to a temporary file for
 * the runner or build a plan and call the connector directly when attribute arguments are needed.
 * Assertions match substrings of the printed JSON lines, where each backslash in an identity
 * appears doubled by JSON escaping.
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
import java.util.HashMap;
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
import branobex.object.Rule;
import eldevan.HostServices;
import host.Jobs;
import host.Runner;
import targets.iqservice.IQService;

/**
 * NTConnector's jobs, run as the host runs them from stubs/apps/nt.json, against IQService's
 * NTConnector service (machine WKS01 seeded from stubs/data/iqservice/nt.json) on a free port.
 */
class NTConnectorTest {

    /**
     * Replaced in every setUp, so accounts a test changes on the service never reach the next
     * test.
     */
    IQService iqservice;
    /**
     * Tests change attributes in this map in place; because setUp reloads it, a changed setting
     * lasts for one test only.
     */
    Map<String, Object> app;

    /**
     * JUnit gives each test an empty directory, which holds the request files the string provision
     * helper writes.
     */
    @TempDir
    Path tmp;

    @BeforeEach
    void setUp() throws Exception {
        // Port 0 lets the system pick a free port. getPort then returns the port in use, and it
        // has to be in the definition before any job runs.
        iqservice = IQService.start(0, IQService.DEFAULT_SEED_DIR);
        app = definition("stubs/apps/nt.json", "IQServicePort", String.valueOf(iqservice.getPort()));
    }

    @AfterEach
    void tearDown() {
        iqservice.close();
    }

    /**
     * Returns the first printed line of a get job for the account WKS01\name. A missing account
     * makes the job throw ObjectNotFoundException rather than return a line.
     */
    String account(String name) throws Exception {
        return Runner.run(app, "get", "account", "WKS01\\" + name).get(0);
    }

    /**
     * Writes the request JSON to a file under tmp and runs the provision job on it. Tests read the
     * first request's result at index 1 of the returned lines.
     */
    List<String> provision(String requests) throws Exception {
        return Runner.run(app, "provision", Jobs.requestsFile(tmp, requests));
    }

    /** One account request through the connector itself, for attribute arguments the runner's plans don't carry. */
    ProvisioningResult provision(NTConnector conn, AccountRequest.Operation op, String name, AttributeRequest... attrs)
            throws Exception {
        // The application name "Windows Local" and the WKS01 prefix are fixed here, so this helper
        // only reaches accounts on that one machine.
        AccountRequest req = new AccountRequest(op, "Windows Local", "WKS01\\" + name);
        for (AttributeRequest a : attrs)
            req.add(a);
        ProvisioningPlan plan = new ProvisioningPlan();
        plan.add(req);
        // The outcome is read from the request after provision returns, so callers check getStatus
        // or getErrors instead of catching an exception.
        conn.provision(plan);
        return req.getResult();
    }

    /**
     * Builds a Set request for password whose arguments come from args as name, value pairs. For
     * example, password("x", "currentPassword", "old", "preExpire", "true") carries two arguments.
     * With no args the arguments map is empty rather than null, and an odd count throws on the
     * last name.
     */
    static AttributeRequest password(String value, String... args) {
        AttributeRequest a = new AttributeRequest("password", ProvisioningPlan.Operation.Set, value);
        Attributes<String, Object> arguments = new Attributes<>();
        for (int i = 0; i < args.length; i += 2)
            arguments.put(args[i], args[i + 1]);
        a.setArguments(arguments);
        return a;
    }

    @Test
    void testsTheConnectionAndFailsOnAWrongAdminOrWithoutIQService() throws Exception {
        // The first run succeeds on the definition as loaded, so the later failures can only come
        // from the values changed after it.
        assertEquals(List.of("test: ok"), Runner.run(app, "test"));
        attributes(app).put("password", "wrong");
        assertTrue(assertThrows(ConnectorException.class, () -> Runner.run(app, "test")).getMessage()
                .contains("Logon failure"));
        // Puts the working password back, so the last failure can only come from the unreachable
        // port.
        attributes(app).put("password", "Adm1n!Pass");
        // port 1: nothing listens there (a freed free port can be taken again, or connect to itself)
        attributes(app).put("IQServicePort", "1");
        assertTrue(assertThrows(ConnectorException.class, () -> Runner.run(app, "test")).getMessage()
                .contains("Unable to reach IQService"));
    }

    @Test
    void aggregatesAccountsPageByPage() throws Exception {
        // pageSize 4: six users on two pages
        List<String> accounts = Runner.run(app, "iterate", "account");
        // Six users on pages of four need a second page, so a count of six shows that no page was
        // lost.
        assertEquals(6, accounts.size());
        assertTrue(line(accounts, "\"identity\":\"WKS01\\\\alice\"")
                .contains("\"groups\":[\"WKS01\\\\Users\",\"WKS01\\\\Accounting\"]"));
        assertTrue(line(accounts, "\"identity\":\"WKS01\\\\carol\"").contains("\"IIQDisabled\":true"));
        // An account that is neither disabled nor locked carries no IIQ attribute at all, rather
        // than one set to false.
        assertFalse(line(accounts, "\"identity\":\"WKS01\\\\bob\"").contains("IIQ"));
        // asking twice whether more follow skips none
        var it = Runner.connector(app).iterateObjects("account", null, new HashMap<>());
        int n = 0;
        while (it.hasNext() && it.hasNext()) {
            it.next();
            n++;
        }
        it.close();
        assertEquals(6, n);
    }

    @Test
    void aggregatesGroupsWithoutQualifyingWhenAsked() throws Exception {
        List<String> groups = Runner.run(app, "iterate", "group");
        assertEquals(6, groups.size());
        // CORP\dave keeps his own domain among the WKS01 members, so membership can span domains.
        assertTrue(line(groups, "\"identity\":\"WKS01\\\\Accounting\"")
                .contains("\"members\":[\"WKS01\\\\alice\",\"CORP\\\\dave\"]"));
        // With the flag set, local names lose the WKS01 prefix, and so does the group's own
        // identity. The CORP member keeps its domain, so only objects of this machine are
        // affected.
        attributes(app).put("disableQualifyingLocalObjects", "true");
        assertTrue(line(Runner.run(app, "iterate", "group"), "\"identity\":\"Accounting\"")
                .contains("\"members\":[\"alice\",\"CORP\\\\dave\"]"));
    }

    @Test
    void getsOneAccountAndReportsAMissingOneAsNotFound() throws Exception {
        assertTrue(account("bob").contains("\"LoginScript\":\"logon.bat\""));
        assertThrows(ObjectNotFoundException.class, () -> account("nobody"));
    }

    @Test
    void provisionsThePlanAndTheMachineShowsIt() throws Exception {
        List<String> out = Runner.run(app, "provision", "stubs/plans/nt.json");
        // Passing out as the failure message prints every result line when the count of committed
        // ones is off.
        assertEquals(6, out.stream().filter(l -> l.contains("\"status\":\"committed\"")).count(), out.toString());
        // The result of a created account carries the objectSid that the machine assigned to it.
        assertTrue(line(out, "WKS01\\erin:").contains("\"objectSid\":\"S-1-5-21-"));
        String alice = account("alice");
        assertTrue(alice.contains("\"Description\":\"Finance\"")
                && alice.contains("\"groups\":[\"WKS01\\\\Users\",\"WKS01\\\\Remote Desktop Users\"]"), alice);
        assertTrue(account("erin").contains("\"groups\":[\"WKS01\\\\Users\"]"));
        assertFalse(account("carol").contains("IIQDisabled"));
        assertTrue(account("bob").contains("\"IIQDisabled\":true"));
        // The plan deletes svc_backup, so reading it now fails.
        assertThrows(ObjectNotFoundException.class, () -> account("svc_backup"));
        // A successful authenticate prints "null" because the connector returns no object. The old
        // password then fails, which shows the plan changed it.
        assertEquals(List.of("null"), Runner.run(app, "authenticate", "WKS01\\alice", "Alice#2025"));
        assertThrows(ConnectorException.class, () -> Runner.run(app, "authenticate", "WKS01\\alice", "Alice#2024"));
    }

    @Test
    void threeBadPasswordsLockAndUnlockFreesTheAccount() throws Exception {
        // Three wrong attempts in a row reach the lockout, after which the account shows
        // IIQLocked.
        for (int i = 0; i < 3; i++)
            assertThrows(ConnectorException.class, () -> Runner.run(app, "authenticate", "WKS01\\bob", "wrong"));
        assertTrue(account("bob").contains("\"IIQLocked\":true"));
        // Index 1 holds the Unlock request's result line.
        assertTrue(provision("{\"op\": \"Unlock\", \"nativeIdentity\": \"WKS01\\\\bob\"}").get(1).contains("committed"));
        assertFalse(account("bob").contains("IIQLocked"));
        // Bob's seeded password still works after the unlock, so neither the lockout nor the
        // unlock changed it.
        assertEquals(List.of("null"), Runner.run(app, "authenticate", "WKS01\\bob", "Bob#2024!"));
    }

    @Test
    void setGroupsLeavesTheAccountInExactlyThoseGroups() throws Exception {
        // Set replaces the membership. alice starts in Users and Accounting and must end in
        // exactly Users and Remote Desktop Users, so one group has to be removed and another
        // added.
        provision("{\"op\": \"Modify\", \"nativeIdentity\": \"WKS01\\\\alice\", \"attributes\": [{\"name\": \"groups\","
                + " \"op\": \"Set\", \"value\": [\"WKS01\\\\Users\", \"WKS01\\\\Remote Desktop Users\"]}]}");
        assertTrue(account("alice").contains("\"groups\":[\"WKS01\\\\Users\",\"WKS01\\\\Remote Desktop Users\"]"), account("alice"));
    }

    @Test
    void createsAndChangesGroupsAndDeletesThem() throws Exception {
        // Members given without a machine prefix are read back qualified with WKS01.
        provision("{\"objectType\": \"group\", \"op\": \"Create\", \"nativeIdentity\": \"WKS01\\\\Printers\","
                + " \"attributes\": [{\"name\": \"Description\", \"value\": \"Print operators\"},"
                + " {\"name\": \"members\", \"op\": \"Add\", \"value\": [\"alice\", \"bob\"]}]}");
        assertTrue(Runner.run(app, "get", "group", "WKS01\\Printers").get(0)
                .contains("\"members\":[\"WKS01\\\\alice\",\"WKS01\\\\bob\"]"));
        provision("{\"objectType\": \"group\", \"op\": \"Modify\", \"nativeIdentity\": \"WKS01\\\\Printers\","
                + " \"attributes\": [{\"name\": \"members\", \"op\": \"Remove\", \"value\": \"WKS01\\\\alice\"}]}");
        // Removing alice from the group shows on her account as well: her groups are back to the
        // two she was seeded with.
        assertTrue(account("alice").contains("\"groups\":[\"WKS01\\\\Users\",\"WKS01\\\\Accounting\"]"));
        // bob, who was not removed, keeps the group.
        assertTrue(account("bob").contains("\"WKS01\\\\Printers\""));
        provision("{\"objectType\": \"group\", \"op\": \"Delete\", \"nativeIdentity\": \"WKS01\\\\Printers\"}");
        assertThrows(ObjectNotFoundException.class, () -> Runner.run(app, "get", "group", "WKS01\\Printers"));
    }

    @Test
    void passwordsTravelEncodedWithTheCurrentPasswordAndPreExpire() throws Exception {
        // The cast gives access to provision with attribute arguments and to authenticate, neither
        // of which the runner's plans can express.
        NTConnector conn = (NTConnector) Runner.connector(app);
        ProvisioningResult wrong = provision(conn, AccountRequest.Operation.Modify, "alice",
                password("Alice#2025", "currentPassword", "nope"));
        // A wrong currentPassword fails the request with the service's message in getErrors; it
        // does not throw.
        assertTrue(wrong.getErrors().get(0).toString().contains("network password is not correct"), wrong.getErrors().toString());
        ProvisioningResult ok = provision(conn, AccountRequest.Operation.Modify, "alice",
                password("Alice#2025", "currentPassword", "Alice#2024", "preExpire", "true"));
        assertEquals("committed", ok.getStatus());
        // preExpire: the new password has to be changed at the next sign-in
        assertTrue(assertThrows(ConnectorException.class, () -> conn.authenticate("WKS01\\alice", "Alice#2025"))
                .getMessage().contains("password has expired"));
        // SkipPreExpire drops preExpire from the request
        conn.getApplication().setAttribute("SkipPreExpire", "true");
        // With the flag set, the same preExpire argument no longer forces a change, so
        // authenticate with the new password returns null.
        provision(conn, AccountRequest.Operation.Modify, "alice", password("Alice#2026", "preExpire", "true"));
        assertNull(conn.authenticate("WKS01\\alice", "Alice#2026"));
        // a null password fails the request before anything is sent
        ProvisioningResult none = provision(conn, AccountRequest.Operation.Modify, "alice", password(null));
        // The request fails with an error on its result, and the helper still returns normally.
        assertTrue(none.getErrors().get(0).toString().contains("Null value for attribute password"));
    }

    @Test
    void aFailedRequestKeepsItsErrorToItself() throws Exception {
        // The file holds two requests: bob exists and ghost does not. Results print in request
        // order, so bob's line is at index 1 and ghost's is at index 2.
        List<String> out = provision(
                "{\"op\": \"Modify\", \"nativeIdentity\": \"WKS01\\\\bob\", \"attributes\": [{\"name\": \"Description\", \"value\": \"Ops\"}]},"
                + "{\"op\": \"Modify\", \"nativeIdentity\": \"WKS01\\\\ghost\", \"attributes\": [{\"name\": \"Description\", \"value\": \"x\"}]}");
        // This exact line shows the printed form: the identity, a colon, then the result JSON with
        // null errors and warnings.
        assertEquals("WKS01\\bob: {\"status\":\"committed\",\"errors\":null,\"warnings\":null}", out.get(1));
        // ghost's error stays on its own line, and bob's committed result above is untouched by
        // it.
        assertTrue(out.get(2).contains("could not be found: ghost") && !out.get(2).contains("committed"), out.get(2));
    }

    @Test
    void theNativeRulesOfTheOperationRunOnIQService() throws Exception {
        // Only rules named in nativeRules are run for an operation, and both rules here are
        // listed.
        attributes(app).put("nativeRules", List.of("NT before create", "NT after modify"));
        NTConnector conn = (NTConnector) Runner.connector(app);
        Rule before = new Rule();
        before.setName("NT before create");
        before.setType(Rule.Type.BeforeCreate);
        before.setAttribute("password", "Rule#Pass1");
        // The rule source adds a Description request to the Request it receives. Reading
        // Description back after the Create shows that the before-create rule ran and that its
        // change was applied.
        before.setSource("import branobex.object.ProvisioningPlan;"
                + " Request.add(new ProvisioningPlan.AttributeRequest(\"Description\", ProvisioningPlan.Operation.Set, \"set by rule\"));");
        Rule after = new Rule();
        after.setName("NT after modify");
        after.setType(Rule.Type.AfterModify);
        // Throwing makes the rule's run visible as an error on the request.
        after.setSource("throw new Exception(\"the after-modify rule ran\");");
        ((HostServices) conn.getConnectorServices()).addRule(before);
        ((HostServices) conn.getConnectorServices()).addRule(after);
        // The Create carries no attribute requests of its own, so the status alone shows the rule
        // did not block it.
        assertEquals("committed", provision(conn, AccountRequest.Operation.Create, "frank").getStatus());
        assertEquals("set by rule", conn.getObject("account", "WKS01\\frank", null).get("Description"));
        // Disable runs the modify rules
        assertTrue(provision(conn, AccountRequest.Operation.Disable, "frank").getErrors().toString()
                .contains("the after-modify rule ran"));
    }
}
