/*
 * Runs the NetSuite connector's jobs through Runner against a RestStandIn serving NetSuiteRoutes
 * over HTTPS on port 443, then checks both the returned JSON lines and the records left in
 * server.store(). setUp gives each test a new server and a freshly read copy of
 * stubs/apps/netsuite.json, and tearDown stops the server, so store changes and attribute edits
 * never carry from one test to the next. Tests change settings by writing into attributes(app)
 * before a run, and read employees either by parsing runner output or through employee. answer
 * replaces the SOAP route with scripted replies built by soap to drive the connector's retry and
 * error paths.
 */
package eldevan.connector.netsuite;

import static host.Jobs.attributes;
import static host.Jobs.parse;
import static host.Jobs.values;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTimeoutPreemptively;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.net.BindException;
import java.nio.file.Path;
import java.time.Duration;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Deque;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TimeZone;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import eldevan.ConnectorException;
import eldevan.InvalidConfigurationException;
import eldevan.InvalidRequestException;
import eldevan.ObjectNotFoundException;
import host.Jobs;
import host.Runner;
import targets.rest.RestStandIn;
import targets.rest.RestStandIn.Reply;
import targets.rest.netsuite.NetSuiteRoutes;

/**
 * NetsuiteConnector's jobs, run as the host runs them from stubs/apps/netsuite.json (token-based
 * authentication, pages of 5 employees) against the NetSuite routes of the REST stand-in
 * (stubs/data/netsuite). The connector fixes webservices.netsuite.com and the account's
 * suitetalk.api.netsuite.com host, so the stand-in serves TLS on 443 and the pom's over-tls run maps
 * the names to 127.0.0.1 and trusts the stand-in's certificate.
 */
class NetsuiteConnectorOverTlsTest {

    /**
     * Store collection that holds employees keyed by internal id; employee, the thousand-page test
     * and provisionsThePlan read and write records under it.
     */
    static final String EMPLOYEES = "netsuite/employees";

    /**
     * Null until setUp binds the port, and the bind loop in setUp runs until it is set; stopped in
     * tearDown.
     */
    RestStandIn server;
    /**
     * The parsed definition; attributes(app) is the map the tests edit before each Runner call,
     * and every later run in the same test sees those edits.
     */
    Map<String, Object> app;

    @TempDir
    Path tmp;

    @BeforeEach
    void setUp() throws Exception {
        // port 443 is the code's; another run may hold it for a moment
        for (int i = 0; server == null; i++) {
            try {
                server = RestStandIn.startHttps(443, new NetSuiteRoutes());
            } catch (BindException e) {
                // Rethrows on the 121st failed bind, after 120 waits of 500 ms, which is about 60
                // seconds; the test then fails with the bind error itself.
                if (i == 120)
                    throw e;
                Thread.sleep(500);
            }
        }
        // Read only after the server is up, and read anew for each test, so attributes one test
        // changes cannot leak into another.
        app = Runner.readJson("stubs/apps/netsuite.json");
    }

    @AfterEach
    void tearDown() {
        // Frees port 443 so the next test's setUp can bind it without waiting in its retry loop.
        server.stop();
    }

    /** The definition signing in with the integration user's email and password instead. */
    void userCredentials() {
        // Only authType picks the sign-in mode; the other four attributes supply what password
        // sign-in needs, and roleID is the role the session asks for, which checksTheSettings
        // later swaps for one the user lacks.
        attributes(app).put("authType", "userCredentials");
        attributes(app).put("email", "ig.integration@acme.example");
        attributes(app).put("password", "Integr8tion!Pass");
        attributes(app).put("applicationId", "4A1E3C9B-7D2F-4E8A-9B6C-1F0D2E3A4B5C");
        attributes(app).put("roleID", "3");
    }

    Map<String, Object> employee(String id) {
        // Returns the store's record for an internal id; tests that change a record put it back
        // with store().put, and the assertNull checks rely on a deleted id giving null.
        return server.store().get(EMPLOYEES, id);
    }

    List<String> provision(String json) throws Exception {
        // The first line returned is not a request result: results start at index 1, as
        // provisionsThePlan and deletesOnlyWhenAllowed read them.
        return Jobs.provision(app, tmp, json);
    }

    @Test
    void checksTheConnectionWithATokenOrAPassword() throws Exception {
        assertEquals(List.of("test: ok"), Runner.run(app, "test"));
        // Puts "00" in place of the token secret's first two characters; the test expects the
        // signature made with it to be refused, and the target's text arrives as the exception's
        // cause.
        attributes(app).put("tokenSecret", "00" + ((String) attributes(app).get("tokenSecret")).substring(2));
        InvalidConfigurationException e = assertThrows(InvalidConfigurationException.class, () -> Runner.run(app, "test"));
        assertTrue(e.getCause().getMessage().contains("Invalid login attempt"));

        // The same test job succeeds with password sign-in, and a wrong password gives a different
        // target code from the bad token.
        userCredentials();
        assertEquals(List.of("test: ok"), Runner.run(app, "test"));
        attributes(app).put("password", "wrong");
        e = assertThrows(InvalidConfigurationException.class, () -> Runner.run(app, "test"));
        assertTrue(e.getCause().getMessage().contains("INVALID_LOGIN_CREDENTIALS"));
    }

    @Test
    void aggregatesEmployeesOverPages() throws Exception {
        // 12 employees in pages of 5: the search and two searchMoreWithId pages
        List<String> accounts = Runner.run(app, "iterate", "account");
        // values gives a set, so 12 distinct InternalID values over 12 lines show that no employee
        // is repeated across the three pages.
        assertEquals(12, accounts.size());
        assertEquals(12, values(accounts, "InternalID").size());
        Map<String, Object> alice = parse(accounts.stream().filter(l -> l.contains("\"Alice Moreau\"")).findFirst().get());
        // An employee holding several roles shows Groups as a list of role ids; a single role
        // comes back as a plain string (see readsOneEmployeeOrAFilteredAggregation).
        assertEquals(List.of("1001", "15"), alice.get("Groups"));
        assertEquals("B-1002", alice.get("Badge Number"));
        assertEquals(true, alice.get("Remote Worker"));
        assertEquals("Sales", alice.get("Department"));
        // Custom fields appear under their labels, and the birth date comes back formatted as
        // month/day/year.
        assertEquals("06/20/1985", alice.get("DateOfBirth"));
        // An inactive employee is marked with *disabled* set to true.
        assertEquals(true, parse(accounts.stream().filter(l -> l.contains("\"Dmitri Volkov\"")).findFirst().get()).get("*disabled*"));
    }

    @Test
    void aggregatesPagesOfAThousand() throws Exception {
        // Clones employee 104 under ids 5000 to 5999 with distinct names, so 1000 more employees
        // join the 12 seeded ones.
        for (int i = 0; i < 1000; i++) {
            Map<String, Object> e = employee("104");
            e.put("internalId", String.valueOf(5000 + i));
            e.put("entityId", "Clerk " + i);
            server.store().put(EMPLOYEES, String.valueOf(5000 + i), e);
        }
        // PageSize is a string attribute; 1000 is the top of the range checksTheSettings enforces.
        attributes(app).put("PageSize", "1000");
        // 1012 employees: the search's page of 1000 and a searchMoreWithId page
        assertEquals(1012, values(Runner.run(app, "iterate", "account"), "InternalID").size());
    }

    @Test
    void signsInWithAPasswordHoldingXmlCharacters() throws Exception {
        Map<String, Object> integration = employee("101");
        // The store's integration employee gets a password holding &, < and >, and the definition
        // uses the same one, so sign-in only matches if those characters reach the SOAP passport
        // intact.
        integration.put("password", "Integr8&<tion>");
        server.store().put(EMPLOYEES, "101", integration);
        userCredentials();
        attributes(app).put("password", "Integr8&<tion>");
        assertEquals(12, Runner.run(app, "iterate", "account").size());
        // EmpID carries the employee's name, read back here by a single get after the sign-in.
        assertEquals("Alice Moreau", parse(Runner.run(app, "get", "account", "102").get(0)).get("EmpID"));
    }

    @Test
    void aggregatesRolesFromTheEmployeesPagesOrThroughSuiteQL() throws Exception {
        // The same six role ids must come both from the roles listed on employee pages and from
        // SuiteQL.
        Set<String> roles = Set.of("3", "15", "1001", "1002", "1003", "1004");
        List<String> groups = Runner.run(app, "iterate", "group");
        assertEquals(6, groups.size());
        assertEquals(roles, values(groups, "GroupInternalID"));
        assertTrue(values(groups, "GroupName").contains("Warehouse Clerk"));

        // isSuiteQLEnable is a string flag, set on the same definition, so the second iteration
        // runs under token sign-in with SuiteQL on.
        attributes(app).put("isSuiteQLEnable", "true");
        groups = Runner.run(app, "iterate", "group");
        assertEquals(roles, values(groups, "GroupInternalID"));
        assertTrue(values(groups, "GroupName").contains("Auditor"));
        // the SuiteQL call is signed with OAuth 1.0: a wrong token secret gets 401
        attributes(app).put("tokenSecret", "00" + ((String) attributes(app).get("tokenSecret")).substring(2));
        InvalidConfigurationException e = assertThrows(InvalidConfigurationException.class, () -> Runner.run(app, "iterate", "group"));
        // The cause's message carries the HTTP status as a JSON field, unlike the SOAP failures,
        // which carry the target's text.
        assertTrue(e.getCause().getMessage().contains("\"status\":401"));
    }

    @Test
    void readsOneEmployeeOrAFilteredAggregation() throws Exception {
        Map<String, Object> farid = parse(Runner.run(app, "get", "account", "107").get(0));
        // EmpID holds the name and Groups a single role as a string; Remote Worker reads as a real
        // boolean false.
        assertEquals("Farid Haddad", farid.get("EmpID"));
        assertEquals("15", farid.get("Groups"));
        assertEquals(false, farid.get("Remote Worker"));
        // An unknown id throws ObjectNotFoundException from the run rather than giving an empty
        // result.
        assertThrows(ObjectNotFoundException.class, () -> Runner.run(app, "get", "account", "999"));

        // a filter on the identity attribute reads that employee; another filter finds nothing
        List<String> one = Runner.run(app, "iterate", "account", "AND InternalID EQ 109");
        // The filter syntax is AND, then attribute, EQ and value; an InternalID filter returns
        // just that one employee.
        assertEquals(Set.of("109"), values(one, "InternalID"));
        assertEquals(List.of(), Runner.run(app, "iterate", "account", "AND Email EQ hugo.laurent@acme.example"));
    }

    @Test
    void provisionsThePlan() throws Exception {
        List<String> out = Runner.run(app, "provision", "stubs/plans/netsuite.json");
        // Eight lines: the first is not a request result, and each of the other seven must be
        // Committed.
        assertEquals(8, out.size());
        for (String line : out.subList(1, out.size()))
            assertTrue(line.contains("\"status\":\"Committed\""), line);

        // A created employee's id is not known ahead, so it is found by entityId in the full store
        // list.
        Map<String, Object> lena = server.store().list(EMPLOYEES).stream().filter(e -> "Lena Fischer".equals(e.get("entityId")))
                .findFirst().get();
        assertEquals(List.of("1003"), lena.get("roles"));
        assertEquals(true, lena.get("giveAccess"));
        assertEquals("Lena!2024pw", lena.get("password"));
        // customFields maps the custom field's internal id to the stored value.
        assertEquals(Map.of("701", "B-1013"), lena.get("customFields"));
        Map<String, Object> alice = employee("102");
        assertEquals("Head of Sales", alice.get("title"));
        // Role order after adds and removes isn't fixed, so the roles are compared as a set.
        assertEquals(Set.of("1001", "1004"), Set.copyOf((List<?>) alice.get("roles")));
        // Kira's only role removed: no role and no access left
        assertEquals(List.of(), employee("112").get("roles"));
        assertEquals(false, employee("112").get("giveAccess"));
        assertEquals("Farid!2025pw", employee("107").get("password"));
        // Employee 103 was disabled and 105 enabled, through isInactive; employee 108 was deleted
        // outright.
        assertEquals(true, employee("103").get("isInactive"));
        assertEquals(false, employee("105").get("isInactive"));
        assertNull(employee("108"));

        // the new password signs Farid in
        Map<String, Object> signedIn = parse(Runner.run(app, "authenticate", "farid.haddad@acme.example", "Farid!2025pw").get(0));
        // Signing in with email and the newly provisioned password identifies employee 107.
        assertEquals("107", signedIn.get("InternalID"));
        // a new password with XML's special characters arrives as given
        provision("{\"requests\": [{\"op\": \"Modify\", \"nativeIdentity\": \"107\","
                + " \"attributes\": [{\"name\": \"password\", \"value\": \"F&<rid>2025\"}]}]}");
        // The stored password equals the given string, so the escaping is undone on the target
        // side.
        assertEquals("F&<rid>2025", employee("107").get("password"));
    }

    /** An active employee custom field of the given NetSuite field type, added to the definition's custom attributes. */
    @SuppressWarnings("unchecked")
    void customField(String id, String label, String fieldType) {
        // Registers an active employee custom field whose scriptId is custentity_ plus the id,
        // then appends its label to customAttribute as a new list put back into the definition,
        // leaving the list read from the file unchanged.
        server.store().put("netsuite/customFields", id, Map.of("internalId", id, "scriptId", "custentity_" + id, "label", label,
                "fieldType", fieldType, "appliesToEmployee", true, "isInactive", false));
        List<String> custom = new ArrayList<>((List<String>) attributes(app).get("customAttribute"));
        custom.add(label);
        attributes(app).put("customAttribute", custom);
    }

    @Test
    void provisionsATimeOfDayCustomField() throws Exception {
        // A _timeOfDay field is stored as a time on 1970-01-01 in UTC; 09:30 AM Pacific standard
        // time (UTC-8) becomes 17:30Z.
        customField("705", "Shift Start", "_timeOfDay");
        provision("{\"requests\": [{\"op\": \"Modify\", \"nativeIdentity\": \"104\","
                + " \"attributes\": [{\"name\": \"Shift Start\", \"value\": \"09:30 AM\"}]}]}");
        // 09:30 in Pacific time
        assertEquals("1970-01-01T17:30:00.000Z", ((Map<?, ?>) employee("104").get("customFields")).get("705"));
    }

    @Test
    void provisionsDateCustomFieldsInUtcOnAnyHost() throws Exception {
        customField("706", "Start Date", "_date");
        customField("707", "Last Review", "_datetime");
        // Sets the JVM default zone to Pacific/Honolulu only while provisioning and restores it in
        // finally, so the expected UTC values show the conversion uses Pacific time and not the
        // host's zone.
        TimeZone host = TimeZone.getDefault();
        TimeZone.setDefault(TimeZone.getTimeZone("Pacific/Honolulu"));
        try {
            provision("{\"requests\": [{\"op\": \"Modify\", \"nativeIdentity\": \"104\", \"attributes\": ["
                    + "{\"name\": \"Start Date\", \"value\": \"03/05/2024\"}, {\"name\": \"Last Review\", \"value\": \"03/05/2024 10:15:00 AM\"}]}]}");
        } finally {
            TimeZone.setDefault(host);
        }
        Map<?, ?> custom = (Map<?, ?>) employee("104").get("customFields");
        // A _date field becomes midnight Pacific: on 2024-03-05 Pacific time is UTC-8, giving
        // 08:00Z.
        assertEquals("2024-03-05T08:00:00.000Z", custom.get("706"));
        // 10:15 in Pacific time
        assertEquals("2024-03-05T18:15:00.000Z", custom.get("707"));
    }

    @Test
    void updatesAnEmployeeWithoutAccessWithoutAPassword() throws Exception {
        // Elena has no access, and no role is given: a phone number needs no password
        provision("{\"requests\": [{\"op\": \"Modify\", \"nativeIdentity\": \"106\","
                + " \"attributes\": [{\"name\": \"OfficePhoneNumber\", \"value\": \"+1 555 0199\"}]}]}");
        // The phone lands in officePhone and giveAccess stays false, so a Modify without roles
        // doesn't switch access on.
        assertEquals("+1 555 0199", employee("106").get("officePhone"));
        assertEquals(false, employee("106").get("giveAccess"));
    }

    @Test
    void authenticatesAnEmployee() throws Exception {
        Map<String, Object> alice = parse(Runner.run(app, "authenticate", "alice.moreau@acme.example", "Alice!2024pw").get(0));
        // Authentication returns exactly these three attributes and nothing else.
        assertEquals(Map.of("InternalID", "102", "EmpID", "Alice Moreau", "Email", "alice.moreau@acme.example"), alice);
        // A wrong password surfaces as InvalidConfigurationException, the same type the
        // access-less employee gets.
        assertThrows(InvalidConfigurationException.class,
                () -> Runner.run(app, "authenticate", "alice.moreau@acme.example", "wrong"));
        // an employee without access cannot sign in
        assertThrows(InvalidConfigurationException.class,
                () -> Runner.run(app, "authenticate", "elena.garcia@acme.example", "anything"));
    }

    @Test
    void refusesWhatTheTargetOrTheConnectorRejects() throws Exception {
        // an employee id already taken
        ObjectNotFoundException dup = assertThrows(ObjectNotFoundException.class, () -> provision("{\"requests\": [{\"op\": \"Create\","
                + " \"attributes\": [{\"name\": \"EmpID\", \"value\": \"Bruno Keller\"}]}]}"));
        // The duplicate is reported as ObjectNotFoundException whose message is a message key, not
        // text.
        assertEquals("con_netsuite_user_exist_error", dup.getMessage());
        // a first role needs an email and a password (Elena has no access yet)
        ConnectorException noAccess = assertThrows(ConnectorException.class, () -> provision("{\"requests\": [{\"op\": \"Modify\","
                + " \"nativeIdentity\": \"106\", \"attributes\": [{\"name\": \"Groups\", \"op\": \"Add\", \"value\": [\"15\"]}]}]}"));
        assertTrue(noAccess.getCause().getMessage().contains("Email and Password should be set"));
        // The refused request left the roles empty, so no part of it was applied.
        assertEquals(List.of(), employee("106").get("roles"));
        // with a password it gets access and the role
        provision("{\"requests\": [{\"op\": \"Modify\", \"nativeIdentity\": \"106\", \"attributes\": ["
                + "{\"name\": \"Groups\", \"op\": \"Add\", \"value\": [\"15\"]}, {\"name\": \"password\", \"value\": \"Elena!2024pw\"}]}]}");
        assertEquals(List.of("15"), employee("106").get("roles"));
        // Adding the first role together with a password also turns giveAccess on.
        assertEquals(true, employee("106").get("giveAccess"));
        // a password with an XML special character is refused before anything is sent
        ConnectorException amp = assertThrows(ConnectorException.class, () -> provision("{\"requests\": [{\"op\": \"Create\","
                + " \"attributes\": [{\"name\": \"EmpID\", \"value\": \"Max Amp\"}, {\"name\": \"Email\", \"value\": \"max@acme.example\"},"
                + " {\"name\": \"password\", \"value\": \"a&b\"}]}]}"));
        assertTrue(amp.getCause().getMessage().contains("disallowed character"));
        // Still the 12 seeded employees, so the refused create never reached the store.
        assertEquals(12, server.store().list(EMPLOYEES).size());
        // an unknown role
        assertThrows(InvalidConfigurationException.class, () -> provision("{\"requests\": [{\"op\": \"Modify\","
                + " \"nativeIdentity\": \"104\", \"attributes\": [{\"name\": \"Groups\", \"op\": \"Add\", \"value\": [\"9999\"]}]}]}"));
    }

    @Test
    void deletesOnlyWhenAllowed() throws Exception {
        String delete = "{\"requests\": [{\"op\": \"Delete\", \"nativeIdentity\": \"111\"}]}";
        // isDeleteEnable is a real boolean here, unlike the string flags; false makes the
        // connector refuse with an InvalidRequestException cause and leave employee 111 in place.
        attributes(app).put("isDeleteEnable", false);
        ConnectorException off = assertThrows(ConnectorException.class, () -> provision(delete));
        assertTrue(off.getCause() instanceof InvalidRequestException);
        assertTrue(employee("111") != null);
        attributes(app).put("isDeleteEnable", true);
        // Index 1 is the delete's own result line.
        assertTrue(provision(delete).get(1).contains("Committed"));
        assertNull(employee("111"));
        // A second delete of the same id fails, and the cause's message names that id.
        ConnectorException gone = assertThrows(ConnectorException.class, () -> provision(delete));
        assertTrue(gone.getCause().getMessage().contains("111"));
    }

    @Test
    void checksTheSettings() throws Exception {
        // NetSuite pages hold 5 to 1000 records
        attributes(app).put("PageSize", "3");
        InvalidConfigurationException page = assertThrows(InvalidConfigurationException.class, () -> Runner.run(app, "iterate", "account"));
        // A PageSize below the range fails the iteration with a message key as its message.
        assertEquals("con_netsuite_invalid_page_configuration_error", page.getMessage());
        // an unknown account has no data center
        attributes(app).put("accountId", "7654321");
        // The lookup for an unknown account fails the test job, with the target's text in the
        // cause.
        InvalidConfigurationException account = assertThrows(InvalidConfigurationException.class, () -> Runner.run(app, "test"));
        assertTrue(account.getCause().getMessage().contains("Company Id is invalid"));
        // SuiteQL takes token-based authentication only
        attributes(app).put("accountId", "1234567");
        attributes(app).put("isSuiteQLEnable", "true");
        // Password sign-in with SuiteQL on makes the group iteration fail with ConnectorException.
        userCredentials();
        assertThrows(ConnectorException.class, () -> Runner.run(app, "iterate", "group"));
        // a passport naming a role the user lacks
        attributes(app).put("roleID", "1001");
        // The test job is refused when roleID names a role the signing-in user doesn't hold.
        assertThrows(InvalidConfigurationException.class, () -> Runner.run(app, "test"));
    }

    /** The SOAP service answers these replies in turn, the last one to every later call. */
    void answer(Reply... replies) {
        Deque<Reply> left = new ArrayDeque<>(List.of(replies));
        // While more than one reply is left, each call polls the next; the last is only peeked and
        // so answers every later call. With replies A, B, C the calls get A, B, C, C, and so on.
        server.route("POST", NetSuiteRoutes.SOAP_PATH, call -> left.size() > 1 ? left.poll() : left.peek());
    }

    /**
     * With an op, result is wrapped in that op's Response and platformCore Result elements; with a
     * null op, result is placed in the Body as given, which is how a SOAP fault is sent.
     */
    static Reply soap(int status, String op, String result) {
        Reply r = new Reply(status, "<soapenv:Envelope xmlns:soapenv=\"http://schemas.xmlsoap.org/soap/envelope/\"><soapenv:Body>"
                + (op == null ? result : "<" + op + "Response xmlns=\"urn:messages_2019_1.platform.webservices.netsuite.com\"><platformCore:" + op
                        + "Result xmlns:platformCore=\"urn:core_2019_1.platform.webservices.netsuite.com\">" + result + "</platformCore:" + op
                        + "Result></" + op + "Response>")
                + "</soapenv:Body></soapenv:Envelope>");
        // Marks the reply as XML in UTF-8, whatever the status.
        r.contentType = "text/xml;charset=UTF-8";
        return r;
    }

    @Test
    void endsTheRetriesOfAnUnexpectedError() throws Exception {
        // A failed status carrying the UNEXPECTED_ERROR code, the answer these tests expect the
        // connector to retry.
        String unexpected = "<platformCore:status isSuccess=\"false\"><platformCore:statusDetail type=\"ERROR\">"
                + "<platformCore:code>UNEXPECTED_ERROR</platformCore:code></platformCore:statusDetail></platformCore:status>";
        // the data center lookup is retried, and the next answer is empty: the lookup ends without a domain
        answer(soap(200, "getDataCenterUrls", unexpected), new Reply(200, ""));
        // The 60-second bound makes a retry loop that never ends fail the test instead of hanging
        // it.
        assertTimeoutPreemptively(Duration.ofSeconds(60), () -> assertThrows(ConnectorException.class, () -> Runner.run(app, "test")));
        // a call is retried, and the next attempts fail otherwise: that failure ends the job
        answer(soap(200, "getDataCenterUrls", "<platformCore:status isSuccess=\"true\"/><platformCore:dataCenterUrls><platformCore:webservicesDomain>"
                + "https://1234567.suitetalk.api.netsuite.com</platformCore:webservicesDomain></platformCore:dataCenterUrls>"),
                soap(200, "getCustomizationId", unexpected), soap(500, null, "<soapenv:Fault><faultcode>soapenv:Server.userException</faultcode>"
                        + "<faultstring>Invalid login attempt.</faultstring></soapenv:Fault>"));
        // The 500 fault is the last reply, so it answers every retry after the unexpected error;
        // the get must end with ConnectorException inside the time bound.
        assertTimeoutPreemptively(Duration.ofSeconds(60), () -> assertThrows(ConnectorException.class, () -> Runner.run(app, "get", "account", "102")));
    }
}
