package eldevan.connector.mongodb;

import static host.Jobs.attributes;
import static host.Jobs.byId;
import static host.Jobs.definition;
import static host.Jobs.parse;
import static host.Jobs.someRequests;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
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
import targets.rest.mongodb.MongoDBCloudRoutes;

/**
 * MongoDBCloudConnector's jobs, run as the host runs them from stubs/apps/mongodb-cloud.json (project
 * Production, pages of 2 users) against the database-user routes of the REST stand-in
 * (stubs/data/mongodb-cloud, Digest sign-in) on a free port.
 */
class MongoDBCloudConnectorTest {

    /**
     * The project id, which is the first part of every store key that stored builds.
     */
    static final String PROD = "61b1000000000000000000b1";

    RestStandIn server;
    Map<String, Object> app;

    @TempDir
    Path tmp;

    @BeforeEach
    void setUp() throws Exception {
        server = RestStandIn.start(0, new MongoDBCloudRoutes());
        app = definition("stubs/apps/mongodb-cloud.json", "url", server.url() + "/api/atlas/v1.0/");
    }

    @AfterEach
    void tearDown() {
        server.stop();
    }

    Map<String, Object> account(String id) throws Exception {
        return parse(Runner.run(app, "get", "account", id).get(0));
    }

    Map<String, Object> stored(String db, String user) {
        // The key is project id, database, user, joined by slashes; for example, stored("admin",
        // "etl-loader") reads PROD/admin/etl-loader, and it is null once that user is deleted.
        return server.store().get("mongodb-cloud/dbusers", PROD + "/" + db + "/" + user);
    }

    List<String> planned(int... indexes) throws Exception {
        return provision(someRequests("stubs/plans/mongodb-cloud.json", indexes));
    }

    List<String> provision(String plan) throws Exception {
        return Jobs.provision(app, tmp, plan);
    }

    @Test
    void checksTheConnectionAndTheProject() throws Exception {
        assertEquals(List.of("test: ok"), Runner.run(app, "test"));
        // The project name is matched with its case, so production in lower case is not the
        // configured project.
        attributes(app).put("projectName", "production");
        assertEquals("err_msg_mongo_invalid_project_name_error",
                assertThrows(InvalidConfigurationException.class, () -> Runner.run(app, "test")).getMessage());
        attributes(app).put("privateKey", "7d2f4b90-1c3a-4e6f-8b21-cloud0000009");
        // projectName is still wrong at this point, yet the 401 is what gets reported, so the
        // sign-in fails before the project is checked.
        assertTrue(assertThrows(ConnectorException.class, () -> Runner.run(app, "test")).getMessage().contains("\"error\":401"));
    }

    @Test
    void aggregatesTheProjectsDatabaseUsersOverSeveralPages() throws Exception {
        Map<String, Map<String, Object>> users = byId(Runner.run(app, "iterate", "account"), "Username");
        // Users of the admin and $external databases come back in one list keyed by Username, and
        // the key order is compared.
        assertEquals(List.of("app-reporting", "etl-loader", "CN=analyst,O=Example", "ops-team", "temp-user"), new ArrayList<>(users.keySet()));
        Map<String, Object> reporting = users.get("app-reporting");
        // A role id is the role name, @, then the database in dollar signs, with .$collection$
        // added when the role is scoped to a collection.
        assertEquals(List.of("read@$sales$", "readWrite@$reports$.$daily$"), reporting.get("Roles"));
        // Labels come back as a JSON string, not a list.
        assertEquals("[{\"key\":\"team\",\"value\":\"bi\"}]", reporting.get("Labels"));
        assertEquals("GROUP", users.get("ops-team").get("LDAP Auth Type"));
        assertEquals("2030-01-01T00:00:00Z", users.get("temp-user").get("Delete After Date"));
    }

    @Test
    void aggregatesCustomRolesThenTheBuiltInRolesUsersHold() throws Exception {
        Map<String, Map<String, Object>> roles = byId(Runner.run(app, "iterate", "role"), "Native Identity");
        // Custom roles come first, then the built-in roles that users hold, and the order is
        // checked.
        assertEquals(List.of("auditor@$admin$", "salesReader@$admin$", "read@$sales$", "readWrite@$reports$.$daily$",
                "readWrite@$sales$", "clusterMonitor@$admin$"), new ArrayList<>(roles.keySet()));
        assertEquals("[{\"db\":\"sales\",\"role\":\"read\"},{\"db\":\"reports\",\"role\":\"read\"}]",
                roles.get("salesReader@$admin$").get("Inherited Roles"));
        assertEquals("readWrite", roles.get("readWrite@$sales$").get("Role Name"));
    }

    @Test
    void readsUsersOfEitherDatabaseAndCustomRoles() throws Exception {
        // The certificate user's distinguished name works as an identity, and the user lives in
        // the $external database.
        assertEquals("$external", account("CN=analyst,O=Example").get("Database Name"));
        // Roles keep the order stored for the user (readWrite before auditor), not a sorted order.
        assertEquals(List.of("readWrite@$sales$", "auditor@$admin$"), account("etl-loader").get("Roles"));
        // An unknown user and an unknown custom role both end in ObjectNotFoundException.
        assertThrows(ObjectNotFoundException.class, () -> account("stage-app"));
        assertEquals("[{\"action\":\"FIND\",\"resources\":[{\"db\":\"sales\",\"collection\":\"\"}]}]",
                parse(Runner.run(app, "get", "role", "auditor@$admin$").get(0)).get("Actions"));
        assertThrows(ObjectNotFoundException.class, () -> Runner.run(app, "get", "role", "stageRole@$admin$"));
    }

    @Test
    @SuppressWarnings("unchecked")
    void createsAUserWithRolesLabelsAndPassword() throws Exception {
        // The result line's object field holds the created user as the connector returns it.
        Map<String, Object> billing = (Map<String, Object>) parse(planned(0).get(0)).get("object");
        assertEquals(List.of("read@$sales$", "readWrite@$billing$.$invoices$"), billing.get("Roles"));
        Map<String, Object> stored = stored("admin", "svc-billing");
        // The password reaches the store even though the tests never read it through the get job.
        assertEquals("billing-pass-1", stored.get("password"));
        // Labels are stored as a list of maps, compared through its toString form.
        assertEquals("[{key=team, value=finance}]", stored.get("labels").toString());
    }

    @Test
    void modifiesRolesLabelsAndExpiry() throws Exception {
        assertTrue(planned(1).get(0).contains("\"status\":\"Committed\""));
        Map<String, Object> reporting = account("app-reporting");
        assertEquals(List.of("read@$sales$", "readWrite@$sales$"), reporting.get("Roles"));
        assertEquals("[{\"key\":\"team\",\"value\":\"analytics\"}]", reporting.get("Labels"));
        // The plan changes the roles, the labels and the expiry in one request.
        assertEquals("2031-06-30T00:00:00Z", reporting.get("Delete After Date"));
    }

    @Test
    void setsAPasswordAndDeletes() throws Exception {
        // Request 2 sets a new password and request 3 deletes the user, which is checked in the
        // store and through get.
        planned(2, 3);
        assertEquals("loader-pass-2", stored("admin", "etl-loader").get("password"));
        assertNull(stored("admin", "temp-user"));
        assertThrows(ObjectNotFoundException.class, () -> account("temp-user"));
    }

    @Test
    void provisioningRules() throws Exception {
        // only roles, labels, expiry and password may change; an empty expiry clears it; a user that is
        // there already, or a password the target refuses, fails
        List<String> out = provision("{\"requests\": ["
                + "{\"op\": \"Modify\", \"nativeIdentity\": \"temp-user\", \"attributes\": [{\"name\": \"X509 Type\", \"value\": \"MANAGED\"}]},"
                + "{\"op\": \"Modify\", \"nativeIdentity\": \"temp-user\", \"attributes\": [{\"name\": \"Delete After Date\", \"value\": \"\"}]},"
                + "{\"op\": \"Create\", \"nativeIdentity\": \"etl-loader\", \"attributes\": [{\"name\": \"Database Name\", \"value\": \"admin\"},"
                + "{\"name\": \"Password\", \"value\": \"another-pass-1\"}]},"
                + "{\"op\": \"Modify\", \"nativeIdentity\": \"etl-loader\", \"attributes\": [{\"name\": \"password\", \"value\": \"short\"}]}]}");
        // X509 Type is not one of the attributes that may change, so that request fails with this
        // message key.
        assertTrue(out.get(0).contains("\"status\":\"Failed\"") && out.get(0).contains("err_msg_mongo_unsupported_attribute"), out.get(0));
        assertTrue(out.get(1).contains("\"status\":\"Committed\""), out.get(1));
        // An empty Delete After Date removes the field from the stored user.
        assertNull(stored("admin", "temp-user").get("deleteAfterDate"));
        // A Create for a user that already exists fails.
        assertTrue(out.get(2).contains("\"status\":\"Failed\""), out.get(2));
        // The lower-case attribute name password is still passed on as the password, and the
        // target's PASSWORD_TOO_SHORT error fails the request.
        assertTrue(out.get(3).contains("\"status\":\"Failed\"") && out.get(3).contains("PASSWORD_TOO_SHORT"), out.get(3));
        // Neither the failed Create nor the refused Modify changed the stored password.
        assertEquals("loader-pass-1", stored("admin", "etl-loader").get("password"));
    }
}
