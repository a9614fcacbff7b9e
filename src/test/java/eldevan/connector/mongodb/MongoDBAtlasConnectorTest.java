/*
 * Runs the MongoDB Atlas connector's test, iterate, get and provision jobs through Runner against
 * a RestStandIn that serves MongoDBAtlasRoutes on a free port. setUp points the definition's url
 * attribute at that server's Atlas API path. The helpers either key the iterate output by an id
 * field or pull the Roles list out of a single get. Tests change app's attributes in place between
 * runs, and each test starts with a new server and a freshly read definition.
 */
package eldevan.connector.mongodb;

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

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import eldevan.ConnectorException;
import eldevan.InvalidConfigurationException;
import eldevan.ObjectNotFoundException;
import host.Jobs;
import host.Runner;
import targets.rest.RestStandIn;
import targets.rest.mongodb.MongoDBAtlasRoutes;

/**
 * MongoDBAtlasConnector's jobs, run as the host runs them from stubs/apps/mongodb-atlas.json (pages of 2
 * users) against the Atlas routes of the REST stand-in (stubs/data/mongodb-atlas, Digest sign-in) on a free port.
 */
class MongoDBAtlasConnectorTest {

    /**
     * Object ids of the fixture users; ZED holds no role in the key's organization, so it is left
     * out of aggregation and get reports it as not found.
     */
    static final String ADMIN = "60c1000000000000000c0001", ALICE = "60c1000000000000000c0002", BOB = "60c1000000000000000c0003",
            CAROL = "60c1000000000000000c0004", DAVE = "60c1000000000000000c0005", ZED = "60c1000000000000000c0006";
    /**
     * Project ids; a project role is written as the role name, a dollar sign, then one of these
     * ids.
     */
    static final String PROD = "60b1000000000000000000b1", STAGING = "60b1000000000000000000b2", ANALYTICS = "60b1000000000000000000b3";

    RestStandIn server;
    Map<String, Object> app;

    @TempDir
    Path tmp;

    @BeforeEach
    void setUp() throws Exception {
        server = RestStandIn.start(0, new MongoDBAtlasRoutes());
        app = definition("stubs/apps/mongodb-atlas.json", "url", server.url() + "/api/atlas/v1.0/");
    }

    @AfterEach
    void tearDown() {
        server.stop();
    }

    Map<String, Map<String, Object>> accounts() throws Exception {
        // aggregatesTheOrganizationsUsersOverSeveralPages compares the keys as a list, so that
        // check depends on byId keeping the order in which iterate printed the users.
        return byId(Runner.run(app, "iterate", "account"), "Id");
    }

    Object roles(String id) throws Exception {
        // Reads one user by id and returns only its Roles value.
        return parse(Runner.run(app, "get", "account", id).get(0)).get("Roles");
    }

    List<String> planned(int... indexes) throws Exception {
        // Picks the requests at the given indexes from the stored plan and provisions just those.
        return provision(someRequests("stubs/plans/mongodb-atlas.json", indexes));
    }

    List<String> provision(String plan) throws Exception {
        return Jobs.provision(app, tmp, plan);
    }

    @Test
    void checksTheConnectionWithDigestSignIn() throws Exception {
        assertEquals(List.of("test: ok"), Runner.run(app, "test"));
        // A wrong private key makes the Digest sign-in fail, and the 401 from the response shows
        // up in the exception message.
        attributes(app).put("privateKey", "3c1e8c1a-6d0e-4b8e-9a55-atlas0000009");
        ConnectorException e = assertThrows(ConnectorException.class, () -> Runner.run(app, "test"));
        assertTrue(e.getMessage().contains("\"error\":401"), e.getMessage());
    }

    @Test
    void aggregatesTheOrganizationsUsersOverSeveralPages() throws Exception {
        // 5 of the 6 users hold roles in the key's organization; roles read ORG_... or GROUP_...$project
        Map<String, Map<String, Object>> accounts = accounts();
        assertEquals(List.of(ADMIN, ALICE, BOB, CAROL, DAVE), new ArrayList<>(accounts.keySet()));
        Map<String, Object> alice = accounts.get(ALICE);
        // The roles come back sorted, project roles before ORG_MEMBER, and the list is compared in
        // that order.
        assertEquals(List.of("GROUP_DATA_ACCESS_READ_WRITE$" + STAGING, "GROUP_READ_ONLY$" + PROD, "ORG_MEMBER"), alice.get("Roles"));
        assertEquals("alice@db.example.com", alice.get("Display Name"));
        assertEquals("Archer", alice.get("Last Name"));
    }

    @Test
    void includedOrExcludedProjectsChooseTheProjectRolesShown() throws Exception {
        // A name with padding and its duplicate still select just Production, so names are trimmed
        // and a repeated name does no harm.
        attributes(app).put("includeProjectList", List.of(" Production ", "Production"));
        assertEquals(List.of("GROUP_READ_ONLY$" + PROD, "ORG_MEMBER"), accounts().get(ALICE).get("Roles"));
        attributes(app).remove("includeProjectList");
        attributes(app).put("excludeProjectList", List.of("Production"));
        // Excluding Production drops only its project role; organization roles always stay.
        assertEquals(List.of("GROUP_DATA_ACCESS_READ_WRITE$" + STAGING, "ORG_MEMBER"), roles(ALICE));
        // both lists at once, or a project the organization doesn't have, is a configuration error
        attributes(app).put("includeProjectList", List.of("Staging"));
        // Include and exclude lists set together fail the connection test with this message key.
        assertEquals("err_msg_mongo_invalid_configuration",
                assertThrows(InvalidConfigurationException.class, () -> Runner.run(app, "test")).getMessage());
        attributes(app).remove("excludeProjectList");
        attributes(app).put("includeProjectList", List.of("Staging", "Elsewhere"));
        // An included project the organization doesn't have gives a different message key from the
        // both-lists case.
        assertEquals("err_msg_mongo_invalid_include_project_names",
                assertThrows(InvalidConfigurationException.class, () -> Runner.run(app, "test")).getMessage());
    }

    @Test
    void aggregatesRolesFromTheConfiguredMaps() throws Exception {
        // each project role in each project, then the organization roles
        Map<String, Map<String, Object>> roles = byId(Runner.run(app, "iterate", "role"), "Native Identity");
        assertEquals(16, roles.size());
        // The native identity uses the project id, but the display name uses the project name,
        // here Project Owner$Analytics.
        assertEquals("Project Owner$Analytics", roles.get("GROUP_OWNER$" + ANALYTICS).get("Display Name"));
        assertEquals("Organization Member", roles.get("ORG_MEMBER").get("Role Name"));
        attributes(app).remove("MongoProjectRoles");
        // Without the MongoProjectRoles map, role aggregation throws instead of returning only
        // organization roles.
        assertThrows(ConnectorException.class, () -> Runner.run(app, "iterate", "role"));
    }

    @Test
    void readsOneUser() throws Exception {
        assertEquals(List.of("GROUP_CLUSTER_MANAGER$" + STAGING, "ORG_BILLING_ADMIN", "ORG_MEMBER"), roles(BOB));
        assertThrows(ObjectNotFoundException.class, () -> roles(ZED));
    }

    @Test
    void addsAndRemovesRoles() throws Exception {
        // Runs the plan's first three requests; every result line must be Committed.
        List<String> out = planned(0, 1, 2);
        out.forEach(l -> assertTrue(l.contains("\"status\":\"Committed\""), l));
        // alice's last Production role goes with her membership of the project
        assertEquals(List.of("GROUP_DATA_ACCESS_READ_WRITE$" + STAGING, "GROUP_OWNER$" + STAGING, "ORG_MEMBER"), roles(ALICE));
        assertEquals(List.of("GROUP_READ_ONLY$" + PROD, "ORG_MEMBER"), roles(BOB));
        // After the plan the user holds a project role in Analytics and a second organization
        // role.
        assertEquals(List.of("GROUP_DATA_ACCESS_READ_WRITE$" + ANALYTICS, "ORG_MEMBER", "ORG_READ_ONLY"), roles(DAVE));
    }

    @Test
    void updateRules() throws Exception {
        // a user keeps an organization role; a role the stand-in refuses fails the request
        List<String> out = provision("{\"requests\": ["
                + "{\"op\": \"Modify\", \"nativeIdentity\": \"" + DAVE + "\", \"attributes\": [{\"name\": \"Roles\", \"op\": \"Remove\", \"value\": \"ORG_MEMBER\"}]},"
                + "{\"op\": \"Modify\", \"nativeIdentity\": \"" + DAVE + "\", \"attributes\": [{\"name\": \"Roles\", \"op\": \"Add\", \"value\": \"GROUP_OWNER$nope\"}]}]}");
        // DAVE's only role is ORG_MEMBER, so removing it would leave no role, and the request
        // fails.
        assertTrue(out.get(0).contains("\"status\":\"Failed\"") && out.get(0).contains("Cannot remove all roles"), out.get(0));
        assertTrue(out.get(1).contains("\"status\":\"Failed\"") && out.get(1).contains("GROUP_NOT_FOUND"), out.get(1));
        // Neither failed request changed the user's roles.
        assertEquals(List.of("ORG_MEMBER"), roles(DAVE));
    }

    @Test
    void setReplacesTheRoles() throws Exception {
        String out = provision("{\"requests\": [{\"op\": \"Modify\", \"nativeIdentity\": \"" + DAVE
                + "\", \"attributes\": [{\"name\": \"Roles\", \"op\": \"Set\", \"value\": [\"ORG_READ_ONLY\"]}]}]}").get(0);
        // Set replaces the whole role list, so ORG_MEMBER goes and only ORG_READ_ONLY remains.
        assertTrue(out.contains("\"status\":\"Committed\""), out);
        assertEquals(List.of("ORG_READ_ONLY"), roles(DAVE));
    }
}
