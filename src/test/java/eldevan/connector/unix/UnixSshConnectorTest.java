/*
 * Runs the Linux, Solaris and AIX connectors end to end and checks both the JSON lines that
 * Runner.run returns and the files left on the host. Each call to app() starts a fresh UnixHost on
 * a free port, points the flavour's definition at it and records the host so stopHosts can stop it
 * after the test. The field host always holds the most recently started one, and row() and
 * host.file read from that host. A few tests skip the host and build commands with CommandBuilder
 * over a connector's default command table, checking the exact command strings.
 */
package eldevan.connector.unix;

import static host.Jobs.attributes;
import static host.Jobs.failure;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.lang.reflect.Constructor;
import java.lang.reflect.Method;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import eldevan.AuthenticationFailedException;
import eldevan.ConnectorConfig;
import eldevan.InvalidConfigurationException;
import eldevan.InvalidResponseException;
import eldevan.Item;
import eldevan.ObjectNotFoundException;
import host.Runner;
import targets.unix.UnixHost;

/**
 * The Linux, Solaris and AIX connectors' jobs, run as the host runs them from
 * stubs/apps/unix-*.json, against the Unix host stand-in (seeded anew for each test).
 */
class UnixSshConnectorTest {

    /**
     * Every host started during one test, so a test that calls app() more than once, in a loop
     * over flavours or for a second flavour, has all of its hosts stopped afterwards.
     */
    private final List<UnixHost> hosts = new ArrayList<>();
    /**
     * Only the latest host; after a second app() call, row() and host.file read the new host's
     * files, not the earlier one's.
     */
    private UnixHost host;

    /**
     * JUnit gives each test its own temporary directory; plan() writes its request files there.
     */
    @TempDir
    Path dir;

    @AfterEach
    void stopHosts() throws Exception {
        // Runs after each test, whether the test passed or failed.
        for (UnixHost h : hosts)
            h.stop();
    }

    /** The flavour's definition, pointed at a new stand-in host on a free port. */
    private Map<String, Object> app(String flavour) throws Exception {
        // Port 0 lets the host take any free port, read back with getPort(), and DEFAULT_SEED_DIR
        // gives every new host the same starting accounts and groups.
        host = UnixHost.start(flavour, 0, UnixHost.DEFAULT_SEED_DIR);
        hosts.add(host);
        Map<String, Object> app = Runner.readJson("stubs/apps/unix-" + flavour + ".json");
        // The definition's attribute map is changed in place, so later puts by a test, such as a
        // wrong password or IsSudoUser, apply to the next run of the same map.
        attributes(app).put("SshPort", String.valueOf(host.getPort()));
        attributes(app).put("sshWaitTime", "50");
        return app;
    }

    private String plan(String requests) throws Exception {
        // System.nanoTime in the file name keeps two plans written in one test from overwriting
        // each other.
        Path p = dir.resolve("plan" + System.nanoTime() + ".json");
        // The caller passes one or more request objects separated by commas, and they are wrapped
        // as the requests array; for example "{a},{b}" becomes {"requests": [{a},{b}]}.
        Files.write(p, ("{\"requests\": [" + requests + "]}").getBytes());
        return p.toString();
    }

    /**
     * Matches the id as any quoted JSON string on the line, so "bob" also matches a line where bob
     * is only a group member; returns the first match in output order, or null if none.
     */
    private static String line(List<String> lines, String id) {
        for (String l : lines)
            if (l.contains("\"" + id + "\""))
                return l;
        return null;
    }

    /**
     * Matches the first colon-separated field exactly, so "bob" does not match a row for "bobby";
     * null when no row matches, which the tests use to prove a deletion.
     */
    private String row(String path, String name) {
        for (String l : host.file(path).split("\n"))
            if (l.startsWith(name + ":"))
                return l;
        return null;
    }

    @Test
    void testsTheConnectionAndRefusesAWrongPassword() throws Exception {
        Map<String, Object> app = app("linux");
        // A good connection gives exactly one line, "test: ok"; the same map with a wrong
        // SudoUserPassword must then fail with AuthenticationFailedException, not a generic error.
        assertEquals(List.of("test: ok"), Runner.run(app, "test"));
        attributes(app).put("SudoUserPassword", "wrong");
        assertThrows(AuthenticationFailedException.class, () -> Runner.run(app, "test"));
    }

    @Test
    void linuxAggregatesAccountsAndGroups() throws Exception {
        Map<String, Object> app = app("linux");
        List<String> accounts = Runner.run(app, "iterate", "account");
        // the NIS line (+@netusers) is left out
        assertEquals(7, accounts.size());
        String bob = line(accounts, "bob");
        // The iterate output lists bob's groups as developers, users while get lists them as
        // users, developers (see linuxGetsAnAccount), and both orders are asserted exactly;
        // passing bob as the message prints the whole line on failure.
        assertTrue(bob.contains("\"groups\":[\"developers\",\"users\"]") && bob.contains("\"*locked*\":true"), bob);
        assertTrue(line(accounts, "carol").contains("\"*disabled*\":true"));
        // The sudo commands are compared as an exact array, order included.
        assertTrue(line(accounts, "alice").contains("\"sudoCommands\":[\"/usr/bin/systemctl\",\"/sbin/route\",\"/sbin/ip\"]"));
        List<String> groups = Runner.run(app, "iterate", "group");
        // Nine Linux groups; aggregatesWithOnlyOneSchema expects the same count when the group
        // schema is the only one.
        assertEquals(9, groups.size());
        assertTrue(line(groups, "wheel").contains("\"sudoCommands\":[\"ALL\"]"));
    }

    @Test
    void linuxGetsAnAccount() throws Exception {
        String bob = Runner.run(app("linux"), "get", "account", "bob").get(0);
        assertTrue(bob.contains("\"groups\":[\"users\",\"developers\"]") && bob.contains("\"shell\":\"/bin/bash\"")
                && bob.contains("\"*locked*\":true"), bob);
    }

    @Test
    void linuxProvisionsThePlanAndAuthenticates() throws Exception {
        Map<String, Object> app = app("linux");
        // The plan file holds ten requests, and each result must be Committed with null messages
        // before the row checks read what they wrote to passwd, shadow, group and tallylog.
        List<String> out = Runner.run(app, "provision", "stubs/plans/unix-linux.json");
        assertEquals(10, out.size());
        assertTrue(out.stream().allMatch(l -> l.contains("\"status\":\"Committed\",\"messages\":null")), out.toString());
        assertTrue(row("/etc/passwd", "dave").contains(":Dave Dunn:/home/dave:/bin/bash"));
        // A shadow row is name:hash:last-change:min:max:..., so this expects a $6$ hash, a numeric
        // last-change day, a minimum of 0 and a maximum of 60.
        assertTrue(row("/etc/shadow", "dave").matches("dave:\\$6\\$[^:]+:\\d+:0:60:.*"));
        assertTrue(row("/etc/group", "developers").endsWith(":alice,dave"));
        assertTrue(row("/etc/group", "auditors").endsWith(":carol,bob"));
        assertTrue(row("/etc/passwd", "bob").contains(":Robert Brown:"));
        assertTrue(row("/etc/shadow", "bob").matches("bob:[^:]+:\\d+:0:45:.*"));
        // A leading "!" before the hash marks alice's password as locked, while carol's row
        // starting with a bare $6$ shows hers unlocked again.
        assertTrue(row("/etc/shadow", "alice").startsWith("alice:!$6$"));
        assertTrue(row("/etc/shadow", "carol").startsWith("carol:$6$"));
        // No tallylog entry for bob means his failed-login count was reset.
        assertFalse(host.file("/var/log/tallylog").contains("bob"));
        assertEquals(null, row("/etc/passwd", "erin"));
        assertTrue(row("/etc/group", "devops").equals("devops:x:3001:dave"));
        assertEquals(null, row("/etc/group", "legacy"));
        // Authenticating with the new password returns the account with the renamed comment, and
        // the old password is then refused.
        assertTrue(Runner.run(app, "authenticate", "bob", "Bob-pw2").get(0).contains("\"comment\":\"Robert Brown\""));
        assertThrows(AuthenticationFailedException.class, () -> Runner.run(app, "authenticate", "bob", "Bob-pw1"));
    }

    @Test
    void solarisAggregatesAndGets() throws Exception {
        Map<String, Object> app = app("solaris");
        List<String> accounts = Runner.run(app, "iterate", "account");
        assertEquals(7, accounts.size());
        // three failed logins with RETRIES=3 and LOCK_AFTER_RETRIES=YES lock bob; *LK* disables carol
        assertTrue(line(accounts, "bob").contains("\"*locked*\":true"));
        assertTrue(line(accounts, "carol").contains("\"*disabled*\":true"));
        // The profiles array is compared in the order the host lists them.
        assertTrue(line(accounts, "alice").contains("\"profiles\":[\"Software Installation\",\"Printer Management\"]"));
        assertEquals(7, Runner.run(app, "iterate", "group").size());
        String alice = Runner.run(app, "get", "account", "alice").get(0);
        // pwdmaxage comes back as the string "90", not a number.
        assertTrue(alice.contains("\"groups\":[\"staff\",\"developers\"]") && alice.contains("\"roles\":[\"operator\"]")
                && alice.contains("\"pwdmaxage\":\"90\""), alice);
    }

    @Test
    void solarisProvisionsThePlan() throws Exception {
        Map<String, Object> app = app("solaris");
        List<String> out = Runner.run(app, "provision", "stubs/plans/unix-solaris.json");
        assertTrue(out.stream().allMatch(l -> l.contains("\"status\":\"Committed\",\"messages\":null")), out.toString());
        assertTrue(row("/etc/passwd", "dave").contains(":105:10:Dave Dunn:"));
        // Unlike Linux's :0:60, Solaris leaves the minimum field empty and sets only the maximum
        // of 60.
        assertTrue(row("/etc/shadow", "dave").matches("dave:\\$6\\$[^:]+:\\d+::60:.*"));
        assertTrue(row("/etc/user_attr", "dave").endsWith("profiles=Basic Solaris User"));
        assertTrue(row("/etc/user_attr", "bob").endsWith("roles=operator"));
        assertTrue(row("/etc/group", "auditors").endsWith(":carol,bob"));
        // *LK* in front of the hash is the Solaris lock marker; carol's row without it shows her
        // account enabled again.
        assertTrue(row("/etc/shadow", "alice").startsWith("alice:*LK*$6$"));
        assertTrue(row("/etc/shadow", "carol").startsWith("carol:$6$"));
        assertTrue(row("/etc/shadow", "bob").endsWith(":"), "the failed logins are cleared");
        assertEquals(null, row("/etc/passwd", "erin"));
        // The password field of a group row differs by flavour: empty here, x on Linux and ! on
        // AIX.
        assertEquals("devops::3001:dave", row("/etc/group", "devops"));
        assertEquals(null, row("/etc/group", "legacy"));
    }

    @Test
    void aixAggregatesAndGets() throws Exception {
        Map<String, Object> app = app("aix");
        List<String> accounts = Runner.run(app, "iterate", "account");
        assertEquals(7, accounts.size());
        assertTrue(line(accounts, "bob").contains("\"*locked*\":true"));
        assertTrue(line(accounts, "carol").contains("\"*disabled*\":true"));
        // The expected value is built with java.util.Date.toString, which uses the JVM's default
        // time zone, so the check holds in any zone.
        assertTrue(line(accounts, "alice").contains("\"lastPasswordUpdated\":\"" + new java.util.Date(1700000000000L) + "\""));
        List<String> groups = Runner.run(app, "iterate", "group");
        assertEquals(6, groups.size());
        // adms is a single string here, not a list.
        assertTrue(line(groups, "security").contains("\"adms\":\"root\""));
        String alice = Runner.run(app, "get", "account", "alice").get(0);
        assertTrue(alice.contains("\"groups\":[\"staff\",\"security\",\"developers\"]") && alice.contains("\"gecos\":\"Alice Adams\""), alice);
        // A group get returns its members as an array in the host's order.
        assertTrue(Runner.run(app, "get", "group", "developers").get(0).contains("\"users\":[\"alice\",\"bob\"]"));
    }

    @Test
    void aixProvisionsThePlan() throws Exception {
        Map<String, Object> app = app("aix");
        List<String> out = Runner.run(app, "provision", "stubs/plans/unix-aix.json");
        assertTrue(out.stream().allMatch(l -> l.contains("\"status\":\"Committed\",\"messages\":null")), out.toString());
        assertTrue(row("/etc/passwd", "dave").contains(":205:1:Dave Dunn:/home/dave:"));
        // AIX security files are stanzas, a name line followed by tab-indented "attribute = value"
        // lines, so the check searches the raw file text.
        assertTrue(host.file("/etc/security/user").contains("dave:\n\tloginretries = 5"));
        assertTrue(row("/etc/group", "auditors").endsWith(":carol,bob"));
        // Bob must be gone from developers while he is added to auditors.
        assertFalse(row("/etc/group", "developers").contains("bob"));
        assertTrue(host.file("/etc/security/user").contains("alice:\n\taccount_locked = true"));
        assertTrue(host.file("/etc/security/user").contains("carol:\n\taccount_locked = false"));
        // This checks only that some lastlog stanza has a count of 0, not which account it belongs
        // to.
        assertTrue(host.file("/etc/security/lastlog").contains("unsuccessful_login_count = 0"));
        // an administrator's reset leaves ADMCHG, which setPasswordPermanentMode clears again
        assertTrue(host.file("/etc/security/passwd").matches("(?s).*bob:\n\tpassword = \\$6\\$[^\n]+\n\tlastupdate = \\d+\n\tflags = \n.*"));
        // Erin's account and the legacy group are deleted by the plan.
        assertEquals(null, row("/etc/passwd", "erin"));
        assertEquals("devops:!:3001:dave", row("/etc/group", "devops"));
        assertEquals(null, row("/etc/group", "legacy"));
    }

    @Test
    void unknownObjectsAreNotFound() throws Exception {
        // each flavour tells it in its own way: no output (Linux), grep's status 1 (Solaris), status 2 (AIX)
        for (String flavour : new String[] { "linux", "solaris", "aix" }) {
            // A new host for each flavour, all kept in hosts and stopped after the loop's test.
            Map<String, Object> app = app(flavour);
            // The flavour is the failure message, so a broken case names its flavour.
            assertThrows(ObjectNotFoundException.class, () -> Runner.run(app, "get", "account", "ghost"), flavour);
            // groups: getent's status 2 (Linux and Solaris) or lsgroup's
            if (!flavour.equals("solaris"))
                assertThrows(ObjectNotFoundException.class, () -> Runner.run(app, "get", "group", "ghost"), flavour);
        }
    }

    @Test
    void passwordsWithShellCharactersAndPreExpiry() throws Exception {
        Map<String, Object> app = app("linux");
        // the non-interactive path escapes each special character for the shell
        String password = "P@ss word$1;'\"|";
        // Inside the JSON the double quote is written as \", so the value read from the plan
        // equals password exactly; preExpire is passed in arguments, not as an attribute.
        List<String> out = Runner.run(app, "provision", plan("{\"op\": \"Modify\", \"nativeIdentity\": \"alice\", "
                + "\"arguments\": {\"preExpire\": true}, \"attributes\": [{\"name\": \"password\", \"value\": \"P@ss word$1;'\\\"|\"}]}"));
        assertTrue(out.get(0).contains("Committed"), out.toString());
        // Logging in with the exact string proves the escaping reached passwd unchanged.
        assertTrue(Runner.run(app, "authenticate", "alice", password).get(0).contains("alice"));
        // preExpire puts the password in reset mode (chage -d 0)
        assertTrue(row("/etc/shadow", "alice").matches("alice:[^:]+:0:.*"));
    }

    @Test
    void interactivePasswordChangeAnswersThePromptsAndMapsErrors() throws Exception {
        // Solaris changes passwords through the interactive passwd prompts.
        Map<String, Object> app = app("solaris");
        // the account changes its own password: current, new and again
        Runner.run(app, "provision", plan("{\"op\": \"Modify\", \"nativeIdentity\": \"alice\", "
                + "\"arguments\": {\"currentPassword\": \"Alice-pw1\"}, \"attributes\": [{\"name\": \"password\", \"value\": \"Alice-pw2\"}]}"));
        // The new password works and the old one is refused.
        assertTrue(Runner.run(app, "authenticate", "alice", "Alice-pw2").get(0).contains("alice"));
        assertThrows(AuthenticationFailedException.class, () -> Runner.run(app, "authenticate", "alice", "Alice-pw1"));
        // sudo's prompt before passwd's is answered through PasswdPrompts (SshUserPassword); on the
        // next change sudo no longer asks and PasswdBasicErrors turns passwd's output into its message
        String e = failure(Runner.run(app, "provision", plan(
                "{\"op\": \"Modify\", \"nativeIdentity\": \"bob\", \"attributes\": [{\"name\": \"password\", \"value\": \"Bob-pw2\"}]},"
                + "{\"op\": \"Modify\", \"nativeIdentity\": \"ghost\", \"attributes\": [{\"name\": \"password\", \"value\": \"x\"}]}")).get(1));
        // get(1) is the second request's result, for ghost; the first request in the same plan,
        // bob's change, still commits, as the next line shows.
        assertTrue(e.contains("Command failed. Output: The account does not exist on the host."), e);
        assertTrue(Runner.run(app, "authenticate", "bob", "Bob-pw2").get(0).contains("bob"));
        // an unexpected answer to a prompt fails the change
        attributes(app).put("PasswdPrompts", Map.of("1", Map.of("[sudo] password for", "SshUserPassword"), "2", Map.of("New Password:", "Token")));
        // PasswdPrompts maps an order key to a prompt text and the parameter that answers it; here
        // "New Password:" is answered by Token, which the connector reports as an unexpected
        // parameter.
        e = failure(Runner.run(app, "provision",
                plan("{\"op\": \"Modify\", \"nativeIdentity\": \"bob\", \"attributes\": [{\"name\": \"password\", \"value\": \"x\"}]}")).get(0));
        assertTrue(e.contains("Unexpected input parameter Token found on the prompt."), e);
    }

    @Test
    void commandFailuresReportTheStatus() throws Exception {
        Map<String, Object> app = app("linux");
        // Creating bob, who already exists, makes useradd exit with status 9, and the message
        // carries both the status and useradd's output.
        String e = failure(Runner.run(app, "provision",
                plan("{\"op\": \"Create\", \"nativeIdentity\": \"bob\", \"attributes\": []}")).get(0));
        assertTrue(e.contains("Command failed. Status: 9 , Output: useradd: user 'bob' already exists"), e);
        // without sudo the service account may not read shadow nor change accounts
        attributes(app).put("IsSudoUser", "false");
        // Without sudo, iteration fails as a whole with InvalidResponseException carrying cat's
        // error, while a failed provisioning request comes back as a result line read through
        // failure().
        e = assertThrows(InvalidResponseException.class, () -> Runner.run(app, "iterate", "account")).getMessage();
        assertTrue(e.contains("cat: /etc/shadow: Permission denied"), e);
        e = failure(Runner.run(app, "provision",
                plan("{\"op\": \"Disable\", \"nativeIdentity\": \"bob\"}")).get(0));
        // The Disable command exits with status 1 without sudo.
        assertTrue(e.contains("Status: 1"), e);
    }

    @Test
    void buildsCommandsFromTheDefaultsAndTheConfiguration() {
        // No host is needed; only the connector's default command table m_defaultCommandInfo is
        // used.
        LinuxConnector linux = new LinuxConnector();
        Map<String, Object> settings = new HashMap<>();
        ConnectorConfig config = new ConnectorConfig("linux", settings, null);
        // create.account turns comment into -c, crthomedir true into -m and groups into -G a,b;
        // dupuid false, title and *password* add nothing to the command.
        List<Item> items = List.of(new Item("comment", "Dave O'Dunn"), new Item("crthomedir", "true"),
                new Item("dupuid", "false"), new Item("groups", List.of("a", "b")), new Item("title", "x"),
                new Item("*password*", "secret"));
        // The apostrophe is quoted the shell way, by closing the quote, adding an escaped quote
        // and reopening: 'Dave O'\''Dunn'.
        assertEquals("useradd -c 'Dave O'\\''Dunn' -m -G a,b dave",
                new CommandBuilder("create.account", config, linux.m_defaultCommandInfo).buildCommand("dave", items).getCommandString());
        // None of these items gives change.password an option, so noOptAdded is set.
        Command none = new CommandBuilder("change.password", config, linux.m_defaultCommandInfo).buildCommand("dave", items);
        assertTrue(none.noOptAdded);
        // buildCommand also takes a Map of options; removeHome true adds -r.
        assertEquals("userdel -r dave", new CommandBuilder("delete.account", config, linux.m_defaultCommandInfo)
                .buildCommand("dave", Map.of("removeHome", true)).getCommandString());
        // AIX commands take attribute=value, and a setting named after the operation replaces the command
        AIXConnector aix = new AIXConnector();
        settings.put("modify.account", "/usr/bin/chuser");
        assertEquals("/usr/bin/chuser gecos='Dave Dunn' dave", new CommandBuilder("modify.account", config, aix.m_defaultCommandInfo)
                .buildCommand("dave", List.of(new Item("gecos", "Dave Dunn"))).getCommandString());
        assertThrows(InvalidConfigurationException.class,
                () -> new CommandBuilder("get.loginsyslimit", config, aix.m_defaultCommandInfo).buildCommand());
        CommandBuilder noninteractive = new CommandBuilder("change.password.noninteractive", config, linux.m_defaultCommandInfo);
        assertThrows(InvalidConfigurationException.class,
                () -> noninteractive.validateCommand("echo; id", "echo; id", "printf \"%s\\n\"", null));
    }

    @Test
    void aixAggregatesAgainOnTheSameConnector() throws Exception {
        Map<String, Object> app = app("aix");
        // openConnector is a private static method of Runner, so it is called through reflection
        // with a null receiver to keep one open AIX connector across several iterations.
        Method open = Runner.class.getDeclaredMethod("openConnector", Constructor.class, Map.class, String.class);
        open.setAccessible(true);
        eldevan.AbstractConnector conn = (eldevan.AbstractConnector) open.invoke(null, AIXConnector.class.getConstructor(), app, null);
        List<Integer> sizes = new ArrayList<>();
        for (String type : new String[] { "account", "group", "account" }) {
            // The object type changes on the same connector; sizes of 7, 6 and 7 show the group
            // run leaves the second account run unaffected.
            conn.setObjectType(type);
            List<Object> objects = new ArrayList<>();
            // A null filter iterates everything; forEachRemaining drains the iterator into the
            // list.
            conn.iterate((eldevan.Filter) null).forEachRemaining(objects::add);
            sizes.add(objects.size());
        }
        conn.close();
        assertEquals(List.of(7, 6, 7), sizes);
    }

    @Test
    @SuppressWarnings("unchecked")
    void aggregatesWithOnlyOneSchema() throws Exception {
        // Map.of has no fixed iteration order, so the flavours may run in any order, each against
        // its own new host.
        Map<String, Integer> groups = Map.of("linux", 9, "solaris", 7, "aix", 6);
        for (String flavour : groups.keySet()) {
            Map<String, Object> app = app(flavour);
            // The definition's schemas list is edited in place: remove(1) drops the group schema,
            // leaving only accounts, then set(0, group) puts the group schema in the only slot.
            List<Object> schemas = (List<Object>) app.get("schemas");
            Object group = schemas.remove(1);
            assertEquals(7, Runner.run(app, "iterate", "account").size(), flavour);
            schemas.set(0, group);
            assertEquals(groups.get(flavour), Runner.run(app, "iterate", "group").size(), flavour);
        }
    }

    @Test
    void linuxFindsTheLoginLimitAfterABareDenyOption() throws Exception {
        Map<String, Object> app = app("linux");
        // The echoed limit line has the bare option even_deny_root before deny=3; bob still
        // showing as locked proves deny=3 is found after an option without a value.
        attributes(app).put("get.loginsyslimit", "echo 'auth required pam_tally2.so even_deny_root deny=3'");
        assertTrue(Runner.run(app, "get", "account", "bob").get(0).contains("\"*locked*\":true"));
    }

    @Test
    void solarisLocksOnlyAccountsPastTheirExpiryDate() throws Exception {
        Map<String, Object> app = app("solaris");
        // Alice's expiry date is in the past and erin's far in the future, so only alice should
        // come back locked.
        Runner.run(app, "provision", plan("{\"op\": \"Modify\", \"nativeIdentity\": \"alice\", \"attributes\": [{\"name\": \"expire\", \"value\": \"2000-01-01\"}]},"
                + "{\"op\": \"Modify\", \"nativeIdentity\": \"erin\", \"attributes\": [{\"name\": \"expire\", \"value\": \"2999-01-01\"}]}"));
        List<String> accounts = Runner.run(app, "iterate", "account");
        assertTrue(line(accounts, "alice").contains("\"*locked*\":true"));
        assertTrue(line(accounts, "erin").contains("\"*locked*\":false"));
    }

    @Test
    void createKeepsTheAccountWhenThePasswordFailsAndLaterUpdatesReportFailures() throws Exception {
        Map<String, Object> app = app("solaris");
        // the password step fails on an unexpected prompt answer; the account exists, so the
        // create is committed with a message and its aging attributes are still set
        attributes(app).put("PasswdPrompts", Map.of("1", Map.of("[sudo] password for", "SshUserPassword"), "2", Map.of("New Password:", "Token")));
        // With the PasswdPrompts mapping that answers with Token, the password step of this create
        // fails.
        String out = Runner.run(app, "provision", plan("{\"op\": \"Create\", \"nativeIdentity\": \"dave\", \"attributes\": ["
                + "{\"name\": \"pwdmaxage\", \"value\": \"60\"}, {\"name\": \"*password*\", \"value\": \"Dave-pw1\"}]}")).get(0);
        // The create still commits, with a message saying the password failed.
        assertTrue(out.contains("\"status\":\"Committed\"") && out.contains("failed to set the password"), out);
        // The maximum of 60 in the shadow row shows the aging attribute was set despite the failed
        // password.
        assertTrue(row("/etc/shadow", "dave").matches("dave:[^:]*:[^:]*::60:.*"), row("/etc/shadow", "dave"));
        // after a create, a failing aging command of an update fails that update
        List<String> results = Runner.run(app("linux"), "provision", plan(
                "{\"op\": \"Create\", \"nativeIdentity\": \"dave\", \"attributes\": [{\"name\": \"pwdmax\", \"value\": \"60\"}]},"
                + "{\"op\": \"Modify\", \"nativeIdentity\": \"ghost\", \"attributes\": [{\"name\": \"pwdmax\", \"value\": \"45\"}]}"));
        // app("linux") starts a second host and makes host point to it. The create of dave
        // commits, and the second request's aging command fails for ghost with status 1.
        assertTrue(results.get(0).contains("Committed"), results.toString());
        assertTrue(failure(results.get(1)).contains("Command failed. Status: 1"), results.toString());
    }

    @Test
    void permissionRemovalTakesTheRightsOffTheTarget() {
        // A Remove item whose name is the target path and whose value lists the rights; the
        // *permissions* scope marks it as a permission rather than an attribute.
        Item rights = new Item("/srv/reports", Item.Operation.Remove, "read,write");
        rights.setScope("*permissions*");
        // read,write becomes u-rw on the path; with a null config only the Linux defaults are
        // used.
        assertEquals("chmod u-rw /srv/reports", new CommandBuilder("remove.account.permission", null,
                new LinuxConnector().m_defaultCommandInfo).buildCommand("bob", List.of(rights)).getCommandString());
    }
}
