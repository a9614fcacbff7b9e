/*
 * Runs each ADLDAPConnector job through host.Runner against an AdDirectory LDAP server and an
 * IQService server, both started on free ports before every test and stopped after it, then
 * asserts on the output lines the runner returns. Every run rebuilds the application from
 * stubs/apps/ad.json and points it at those ports and at a state file in the test's temporary
 * directory, so cookies saved in one test never reach another. Provisioning goes through a
 * requests file built from JSON strings. Later iterate, get and authenticate runs check what the
 * provisioning left in the directory.
 */
package branobex.connector;

import static host.Jobs.drain;
import static host.Jobs.identityLine;
import static host.Jobs.requestsFile;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.net.ServerSocket;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import eldevan.HostServices;
import host.Runner;
import targets.ad.AdDirectory;
import targets.iqservice.IQService;
import targets.ldap.LdapServer;

/**
 * ADLDAPConnector's jobs, run as the host runs them from stubs/apps/ad.json, on the Active
 * Directory stand-in (and IQService for mailboxes and home directories), then the rules they
 * rest on.
 */
class ADLDAPConnectorTest {

    /**
     * Each DN constant is built on this domain, so the assertions compare whole DNs as the
     * directory returns them.
     */
    static final String DOMAIN = "DC=corp,DC=example,DC=com";
    static final String ALICE = "CN=Alice Archer,OU=Staff," + DOMAIN;
    static final String BOB = "CN=Bob Baker,OU=Staff," + DOMAIN;
    static final String CAROL = "CN=Carol Clark,OU=Staff," + DOMAIN;
    static final String DAVE = "CN=Dave Dunn,OU=Staff," + DOMAIN;
    static final String SALES = "CN=Sales,OU=Groups," + DOMAIN;
    static final String ENGINEERING = "CN=Engineering,OU=Groups," + DOMAIN;

    private LdapServer ldap;
    private IQService iqservice;

    @TempDir
    Path tmp;

    @BeforeEach
    void start() throws Exception {
        // Port 0 lets each server pick a free port; app() reads the chosen ports back so the
        // configuration always matches the running servers.
        ldap = AdDirectory.start(0, AdDirectory.DEFAULT_DATA_DIR);
        iqservice = IQService.start(0, "stubs/data/iqservice");
    }

    @AfterEach
    void stop() {
        // JUnit runs this after a failing test too, so the servers do not outlive the test.
        ldap.stop();
        iqservice.close();
    }

    @SuppressWarnings("unchecked")
    private Map<String, Object> app() throws Exception {
        // The JSON is read anew on every call, so a test may change the returned maps without
        // touching other runs or other tests.
        Map<String, Object> app = Runner.readJson("stubs/apps/ad.json");
        Map<String, Object> attrs = (Map<String, Object>) app.get("attributes");
        ((List<Map<String, Object>>) attrs.get("domainSettings")).get(0).put("port", String.valueOf(ldap.getPort()));
        attrs.put("IQServicePort", String.valueOf(iqservice.getPort()));
        // The state file keeps what a run saves, such as the users_cookie checked in the delta
        // test, and it sits in the per-test temporary directory.
        app.put("state", tmp.resolve("ad-state.json").toString());
        return app;
    }

    private List<String> run(String command, String... args) throws Exception {
        return Runner.run(app(), command, args);
    }

    /**
     * Pulls the identity value out of each JSON line, so a line holding "identity":"X" gives X. A
     * line with no identity field does not match the pattern and comes back whole.
     */
    private static List<String> identities(List<String> lines) {
        return lines.stream().map(l -> l.replaceAll("^.*?\"identity\":\"([^\"]*)\".*$", "$1")).collect(Collectors.toList());
    }

    /** Runs a plan of the requests (JSON objects) and returns the result line of each request. */
    private List<String> provision(String... requests) throws Exception {
        // The first output line of a provision run is not a request result and is skipped; the
        // remaining lines line up one per request, in order.
        List<String> out = run("provision", requestsFile(tmp, String.join(",", requests)));
        return out.subList(1, out.size());
    }

    /**
     * The DN and the attributes go into the JSON text as they are, so they must already be valid
     * JSON content.
     */
    private static String modify(String dn, String attributes) {
        return "{\"op\": \"Modify\", \"nativeIdentity\": \"" + dn + "\", \"attributes\": [" + attributes + "]}";
    }

    private static String attr(String name, String op, String value) {
        return "{\"name\": \"" + name + "\", \"op\": \"" + op + "\", \"value\": \"" + value + "\"}";
    }

    // ---------------------------------------------------------------- the jobs

    @Test
    void testConnection() throws Exception {
        // A working connection prints exactly this one line.
        assertEquals(List.of("test: ok"), run("test"));
    }

    @Test
    @SuppressWarnings("unchecked")
    void testConnectionWithAWrongPasswordFailsWithTheDirectorysReason() throws Exception {
        Map<String, Object> app = app();
        Map<String, Object> attrs = (Map<String, Object>) app.get("attributes");
        ((List<Map<String, Object>>) attrs.get("domainSettings")).get(0).put("password", "wrong");
        // Only the first domain's password is changed. The test needs the directory's own reason
        // text in the message and its mapping to a suggestion key.
        InvalidConfigurationException e = assertThrows(InvalidConfigurationException.class, () -> Runner.run(app, "test"));
        assertTrue(e.getMessage().contains("data 52e"), e.getMessage());
        assertEquals("adldap_suggestion_52e_forest", e.getPossibleSuggestion().getKey());
    }

    @Test
    void aggregateAccounts() throws Exception {
        List<String> lines = run("iterate", "account");
        // Accounts come back in this order: the Staff entries first and the built-in Administrator
        // under CN=Users last. No group appears among them.
        assertEquals(List.of(ALICE, BOB, CAROL, DAVE, "CN=Administrator,CN=Users," + DOMAIN), identities(lines));
        String alice = identityLine(lines, ALICE);
        assertTrue(alice.contains("\"memberOf\":[\"" + SALES + "\"]"), alice);
        // objectSid is written in its S-1-5-21 text form, and objectguid as lowercase hex in
        // braces with 8-4-4-4-12 digits.
        assertTrue(alice.contains("\"objectSid\":\"S-1-5-21-1004336348-1177238915-682003330-1104\""), alice);
        assertTrue(alice.matches(".*\"objectguid\":\"\\{[0-9a-f]{8}-[0-9a-f]{4}-[0-9a-f]{4}-[0-9a-f]{4}-[0-9a-f]{12}\\}\".*"), alice);
        // The IIQDisabled and IIQLocked flags are left out of an account that is neither, and are
        // set to true on CAROL and DAVE respectively.
        assertFalse(alice.contains("IIQDisabled") || alice.contains("IIQLocked"), alice);
        assertTrue(identityLine(lines, CAROL).contains("\"IIQDisabled\":true"));
        assertTrue(identityLine(lines, DAVE).contains("\"IIQLocked\":true"));
    }

    @Test
    void aggregateGroups() throws Exception {
        List<String> lines = run("iterate", "group");
        // There are five group lines in all. SALES lists its members in the order ALICE, BOB, and
        // its own parent group under memberOf.
        assertEquals(5, lines.size());
        String sales = identityLine(lines, SALES);
        assertTrue(sales.contains("\"member\":[\"" + ALICE + "\",\"" + BOB + "\"]"), sales);
        assertTrue(sales.contains("\"memberOf\":[\"CN=All Staff,OU=Groups," + DOMAIN + "\"]"), sales);
    }

    @Test
    void filteredAggregation() throws Exception {
        // The third argument is a filter, and only CAROL and DAVE have department Engineering.
        assertEquals(List.of(CAROL, DAVE), identities(run("iterate", "account", "department == \"Engineering\"")));
    }

    @Test
    void getAccount() throws Exception {
        String bob = run("get", "account", BOB).get(0);
        assertTrue(bob.contains("\"manager\":\"" + ALICE + "\""), bob);
        // An unknown DN raises ObjectNotFoundException instead of giving an empty result.
        assertThrows(ObjectNotFoundException.class, () -> run("get", "account", "CN=Nobody,OU=Staff," + DOMAIN));
    }

    @Test
    void deltaAggregationAfterAChange() throws Exception {
        // The full run must save a users_cookie in the state file before a delta run can pick up
        // changes.
        run("iterate", "account");
        assertTrue(Files.readString(tmp.resolve("ad-state.json")).contains("users_cookie"));
        provision(modify(CAROL, attr("title", "Set", "Architect")), "{\"op\": \"Delete\", \"nativeIdentity\": \"" + BOB + "\"}");
        // The delta returns the changed account and then the deleted one. A second delta straight
        // after returns nothing, which shows the first delta moved the cookie on.
        List<String> delta = run("iterate", "account", "--deltaAggregation=true");
        assertEquals(List.of(CAROL, BOB), identities(delta));
        assertTrue(identityLine(delta, CAROL).contains("\"title\":\"Architect\""));
        assertTrue(identityLine(delta, BOB).contains("\"delete\":true"));
        assertEquals(List.of(), run("iterate", "account", "--deltaAggregation=true"));
    }

    @Test
    void provisionThePlan() throws Exception {
        // Each result line after the leading one must be committed.
        List<String> out = run("provision", "stubs/plans/ad.json");
        assertEquals(8, out.size());
        for (String result : out.subList(1, out.size()))
            assertTrue(result.contains("\"status\":\"committed\""), result);
        // The four backslashes in the Java string match the two in the JSON text, which encodes
        // the single backslash of the home directory path.
        assertTrue(out.get(1).contains("enabled on DB01") && out.get(1).contains("home\\\\erin created"), out.get(1));

        // A fresh aggregation shows the plan's effects: the new account with its group, ALICE's
        // new title and groups, CAROL enabled, DAVE moved to Leavers and disabled but unlocked,
        // and BOB gone.
        List<String> accounts = run("iterate", "account");
        String erin = identityLine(accounts, "CN=Erin Evans,OU=Staff," + DOMAIN);
        assertTrue(erin.contains("\"memberOf\":[\"" + ENGINEERING + "\"]") && !erin.contains("IIQDisabled"), erin);
        String alice = identityLine(accounts, ALICE);
        assertTrue(alice.contains("\"title\":\"Sales Manager\"") && alice.contains("\"memberOf\":[\"" + ENGINEERING + "\"]"), alice);
        assertFalse(identityLine(accounts, CAROL).contains("IIQDisabled"));
        String dave = identityLine(accounts, "CN=Dave Dunn,OU=Leavers," + DOMAIN);
        assertTrue(dave.contains("\"IIQDisabled\":true") && !dave.contains("IIQLocked"), dave);
        // The assertion relies on identityLine giving an empty string when no line carries that
        // identity.
        assertEquals("", identityLine(accounts, BOB));

        // The plan changed ALICE's password, so the new one succeeds and the old one fails.
        assertTrue(run("authenticate", "alice", "Alice456!").get(0).contains(ALICE));
        assertThrows(AuthenticationFailedException.class, () -> run("authenticate", "alice", "Alice123!"));
    }

    @Test
    void authenticate() throws Exception {
        assertTrue(run("authenticate", "alice@corp.example.com", "Alice123!").get(0).contains(ALICE));
        assertTrue(run("authenticate", "CORP\\bob", "Bob123!").get(0).contains(BOB));
        assertThrows(AuthenticationFailedException.class, () -> run("authenticate", "alice", "nope"));
        assertThrows(ObjectNotFoundException.class, () -> run("authenticate", "nobody", "x"));
    }

    @Test
    void sharedMailboxesComeFromIQService() throws Exception {
        // These entries are listed by IQService rather than the directory, which is why their DNs
        // end in DC=corp,DC=example.
        List<String> lines = run("iterate", "sharedMailbox");
        assertEquals(List.of("CN=Sales Desk,OU=Shared,DC=corp,DC=example", "CN=Help Desk,OU=Shared,DC=corp,DC=example"),
                identities(lines));
    }

    // ---------------------------------------------------------------- rules and error paths

    @Test
    void aLockedExpiredOrDisabledAccountIsToldApartFromAWrongPassword() throws Exception {
        // DAVE and CAROL are given their correct passwords, so each failure message must come from
        // the locked or disabled state. After ALICE's pwdLastSet is set to 0, the right password
        // gives ExpiredPasswordException instead.
        AuthenticationFailedException locked = assertThrows(AuthenticationFailedException.class,
                () -> run("authenticate", "dave", "Dave123!"));
        assertTrue(locked.getMessage().contains("is locked"), locked.getMessage());
        AuthenticationFailedException disabled = assertThrows(AuthenticationFailedException.class,
                () -> run("authenticate", "carol", "Carol123!"));
        assertTrue(disabled.getMessage().contains("is disabled"), disabled.getMessage());
        provision(modify(ALICE, attr("pwdLastSet", "Set", "0")));
        assertThrows(ExpiredPasswordException.class, () -> run("authenticate", "alice", "Alice123!"));
    }

    @Test
    void aSetOfGroupsReplacesTheMemberships() throws Exception {
        // The value is a JSON array, so attr() cannot build it. ALICE starts in SALES, and the Set
        // leaves ENGINEERING as the only membership.
        provision(modify(ALICE, "{\"name\": \"memberOf\", \"op\": \"Set\", \"value\": [\"" + ENGINEERING + "\"]}"));
        assertTrue(run("get", "account", ALICE).get(0).contains("\"memberOf\":[\"" + ENGINEERING + "\"]"));
    }

    @Test
    void anAccountCreatedWithoutAPasswordIsDisabled() throws Exception {
        String dn = "CN=Fay Ford,OU=Staff," + DOMAIN;
        // Only sAMAccountName is given, with no password attribute. The create still commits, but
        // the account comes back disabled.
        List<String> out = provision("{\"op\": \"Create\", \"nativeIdentity\": \"" + dn + "\", \"attributes\": ["
                + attr("sAMAccountName", "Set", "fay") + "]}");
        assertTrue(out.get(0).contains("\"status\":\"committed\""), out.get(0));
        assertTrue(run("get", "account", dn).get(0).contains("\"IIQDisabled\":true"));
    }

    @Test
    void aPasswordChangeWithTheCurrentPasswordChecksIt() throws Exception {
        // The %s takes the current password. The failed attempt leaves Bob123! in place, so the
        // second request still presents the right one.
        String change = "{\"op\": \"Modify\", \"nativeIdentity\": \"" + BOB + "\", \"arguments\": {\"currentPassword\": \"%s\"},"
                + " \"attributes\": [" + attr("password", "Set", "Bob456!") + "]}";
        assertTrue(provision(String.format(change, "wrong")).get(0).contains("\"status\":\"failed\""));
        assertTrue(provision(String.format(change, "Bob123!")).get(0).contains("\"status\":\"committed\""));
        assertTrue(run("authenticate", "bob", "Bob456!").get(0).contains(BOB));
    }

    @Test
    void aMoveToAMissingContainerFailsWithTheMoveSuggestion() throws Exception {
        // AC_NewParent asks for a move to an OU the directory does not hold. The result must fail
        // and carry both the move message and its suggestion key.
        String result = provision(modify(ALICE, attr("AC_NewParent", "Set", "OU=Nowhere," + DOMAIN))).get(0);
        assertTrue(result.contains("\"status\":\"failed\"") && result.contains("Move operation failed")
                && result.contains("adldap_suggestion_move_user"), result);
    }

    @Test
    @SuppressWarnings("unchecked")
    void aSearchDNOutsideTheConfiguredDomainsIsRefused() throws Exception {
        Map<String, Object> app = app();
        Map<String, Object> attrs = (Map<String, Object>) app.get("attributes");
        ((List<Map<String, Object>>) attrs.get("searchDNs")).get(0).put("searchDN", "OU=Staff,DC=other,DC=com");
        // A searchDN under DC=other,DC=com matches no entry of domainSettings, and the test job
        // already refuses it.
        ConnectorException e = assertThrows(ConnectorException.class, () -> Runner.run(app, "test"));
        assertTrue(e.getMessage().contains("No domain is defined for searchDN"), e.getMessage());
    }

    @Test
    void aGroupAggregationKeepsTheUsersCookieAnotherInstanceSaved() throws Exception {
        // The two connector instances come from separate app() maps but share the same state file
        // path in tmp.
        AbstractConnector accounts = Runner.connector(app());
        AbstractConnector groups = Runner.connector(app());
        // the host holds the application as the account aggregation saved it
        ((HostServices) groups.getConnectorServices()).addApplication(accounts.getApplication());
        drain(accounts.iterateObjects("account", null, null));
        drain(groups.iterateObjects("group", null, null));
        provision(modify(CAROL, attr("title", "Set", "Architect")));
        // The delta yielding CAROL alone shows that the users cookie saved by the account run
        // survived the later group run.
        assertEquals(List.of(CAROL), identities(run("iterate", "account", "--deltaAggregation=true")));
    }

    @Test
    void aGroupDeltaUsesTheGroupsCookie() throws Exception {
        // The full group run saves the groups cookie that the group delta reads. Adding ALICE to
        // ENGINEERING then shows up only as that group, not as ALICE.
        run("iterate", "group");
        provision(modify(ALICE, attr("memberOf", "Add", ENGINEERING)));
        assertEquals(List.of(ENGINEERING), identities(run("iterate", "group", "--deltaAggregation=true")));
    }

    /**
     * A second forest's domain: a group whose member is Alice as a foreign security principal.
     * With two forests and the cache on, a full aggregation preloads the local memberships below
     * the membership search DNs and the foreign ones by SID, and takes the accounts' groups from
     * the cache.
     */
    private static final String PARTNER_LDIF = String.join("\n",
            "dn: DC=partner,DC=example,DC=com", "objectClass: top", "objectClass: domain", "objectClass: domainDNS",
            "dc: partner", "objectSid: S-1-5-21-2000000001-2000000002-2000000003", "",
            "dn: CN=Users,DC=partner,DC=example,DC=com", "objectClass: top", "objectClass: container", "cn: Users", "",
            "dn: CN=Administrator,CN=Users,DC=partner,DC=example,DC=com", "objectClass: top", "objectClass: person",
            "objectClass: organizationalPerson", "objectClass: user", "cn: Administrator", "sAMAccountName: Administrator",
            "objectSid: S-1-5-21-2000000001-2000000002-2000000003-500", "userAccountControl: 512", "unicodePwd: \"Partner1!\"", "",
            "dn: CN=ForeignSecurityPrincipals,DC=partner,DC=example,DC=com", "objectClass: top", "objectClass: container",
            "cn: ForeignSecurityPrincipals", "",
            "dn: CN=S-1-5-21-1004336348-1177238915-682003330-1104,CN=ForeignSecurityPrincipals,DC=partner,DC=example,DC=com",
            "objectClass: top", "objectClass: foreignSecurityPrincipal", "cn: S-1-5-21-1004336348-1177238915-682003330-1104",
            "objectSid: S-1-5-21-1004336348-1177238915-682003330-1104", "",
            "dn: OU=Groups,DC=partner,DC=example,DC=com", "objectClass: top", "objectClass: organizationalUnit", "ou: Groups", "",
            "dn: CN=Partner Portal,OU=Groups,DC=partner,DC=example,DC=com", "objectClass: top", "objectClass: group",
            "cn: Partner Portal", "sAMAccountName: PartnerPortal", "groupType: -2147483644",
            "member: CN=S-1-5-21-1004336348-1177238915-682003330-1104,CN=ForeignSecurityPrincipals,DC=partner,DC=example,DC=com",
            "");

    @Test
    @SuppressWarnings("unchecked")
    void twoForestsPreloadTheMembershipsIntoTheCache() throws Exception {
        // The partner directory reuses the default AD schema and adds its own entries from
        // PARTNER_LDIF.
        Path partnerDir = tmp.resolve("partner");
        Files.createDirectories(partnerDir.resolve("schema"));
        Files.copy(Path.of(AdDirectory.DEFAULT_DATA_DIR, "schema", "ad.ldif"), partnerDir.resolve("schema/ad.ldif"));
        Files.writeString(partnerDir.resolve("partner.ldif"), PARTNER_LDIF);
        LdapServer partner = AdDirectory.start(0, partnerDir.toString());
        int cachePort;
        // Opening and closing a server socket on port 0 finds a free port for cacheRmiPort. The
        // socket is closed before the connector binds that port.
        try (ServerSocket free = new ServerSocket(0)) {
            cachePort = free.getLocalPort();
        }
        try {
            Map<String, Object> app = app();
            Map<String, Object> attrs = (Map<String, Object>) app.get("attributes");
            // The partner domain is appended after the configured one, with the partner server's
            // port and the administrator credentials from PARTNER_LDIF.
            Map<String, Object> domain = new LinkedHashMap<>();
            domain.put("domainDN", "DC=partner,DC=example,DC=com");
            domain.put("forestName", "partner.example.com");
            domain.put("servers", List.of("127.0.0.1"));
            domain.put("port", String.valueOf(partner.getPort()));
            domain.put("user", "CN=Administrator,CN=Users,DC=partner,DC=example,DC=com");
            domain.put("password", "Partner1!");
            List<Map<String, Object>> domains = new ArrayList<>((List<Map<String, Object>>) attrs.get("domainSettings"));
            domains.add(domain);
            attrs.put("domainSettings", domains);
            // The forest entry copies the domain's servers, port and credentials; only domainDN is
            // removed.
            Map<String, Object> forest = new LinkedHashMap<>(domain);
            forest.remove("domainDN");
            List<Map<String, Object>> forests = new ArrayList<>((List<Map<String, Object>>) attrs.get("forestSettings"));
            forests.add(forest);
            attrs.put("forestSettings", forests);
            // Every searchDN gets both Groups OUs, separated by a semicolon, as the places to
            // preload memberships from.
            for (Map<String, Object> searchDN : (List<Map<String, Object>>) attrs.get("searchDNs"))
                searchDN.put("groupMembershipSearchDN", "OU=Groups," + DOMAIN + ";OU=Groups,DC=partner,DC=example,DC=com");
            attrs.put("enableCache", "true");
            attrs.put("cacheRmiPort", String.valueOf(cachePort));

            List<String> lines = Runner.run(app, "iterate", "account");
            String alice = identityLine(lines, ALICE);
            // The partner's foreign security principal carries the same SID that aggregateAccounts
            // expects as ALICE's objectSid. So ALICE's memberOf lists SALES followed by Partner
            // Portal.
            assertTrue(alice.contains("\"memberOf\":[\"" + SALES + "\",\"CN=Partner Portal,OU=Groups,DC=partner,DC=example,DC=com\"]"), alice);
            // the cache holds the groups below the membership search DNs only
            assertFalse(identityLine(lines, "CN=Administrator,CN=Users," + DOMAIN).contains("memberOf"));
        } finally {
            // Stopped in finally because @AfterEach stops only the main directory and IQService.
            partner.stop();
        }
    }
}
