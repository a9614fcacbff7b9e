/*
 * Runs this connector's jobs through Runner against a RestStandIn server that is started fresh for
 * each test, so each test gets its own port and store. setUp loads two application definitions:
 * the users' definition and the devices' definition, whose "proxy" entry carries its own
 * connection attributes. It points both config_host values at the server's URL, and tearDown stops
 * the server. Tests call Runner.run with a job name and its arguments and check the returned
 * lines. They also read the server's store directly through device to see what provisioning
 * changed.
 */
package branobex.connector;

import static host.Jobs.attributes;
import static host.Jobs.attributesByIdentity;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import host.Runner;
import targets.rest.RestStandIn;
import targets.rest.airwatch.AirwatchRoutes;

/**
 * AirwatchConnector's jobs, run as the host runs them: stubs/apps/airwatch.json (the console's users, pages of 2)
 * and stubs/apps/airwatch-devices.json (the device application it proxies: devices, their profiles and apps),
 * against the AirWatch routes of the REST stand-in (stubs/data/airwatch) on a free port.
 */
class AirwatchConnectorTest {

    RestStandIn server;
    /**
     * Both definitions are read again from JSON before every test, so attributes that one test
     * changes do not carry into the next.
     */
    Map<String, Object> users, devices;

    @TempDir
    Path tmp;

    @BeforeEach
    @SuppressWarnings("unchecked")
    void setUp() throws Exception {
        // Port 0 lets the server take a free port, and server.url() then gives the address that
        // both definitions must use.
        server = RestStandIn.start(0, new AirwatchRoutes());
        users = Runner.readJson("stubs/apps/airwatch.json");
        devices = Runner.readJson("stubs/apps/airwatch-devices.json");
        attributes(users).put("config_host", server.url());
        // The devices definition keeps its connection settings under "proxy", so its host must be
        // set there and not on its top-level attributes.
        attributes((Map<String, Object>) devices.get("proxy")).put("config_host", server.url());
    }

    @AfterEach
    void tearDown() {
        server.stop();
    }

    /**
     * Reads a device from the server's store under "airwatch/devices" without going through the
     * connector, so a test sees what provisioning did. A null result means the device is no longer
     * stored.
     */
    Map<String, Object> device(String id) {
        return server.store().get("airwatch/devices", id);
    }

    @Test
    void checksTheConnectionWithAdminAndTenantCode() throws Exception {
        assertEquals(List.of("test: ok"), Runner.run(users, "test"));
        // Only the apikey changes, so the same admin's credentials no longer match, and the test
        // job must throw instead of returning a failed line.
        attributes(users).put("apikey", "OTHER-TENANT");
        ConnectorException e = assertThrows(ConnectorException.class, () -> Runner.run(users, "test"));
        assertEquals("Authentication credentials are missing or wrong", e.getMessage());
    }

    @Test
    void aggregatesUsersOverSeveralPages() throws Exception {
        Map<String, Map<String, Object>> all = attributesByIdentity(Runner.run(users, "iterate", "account"));
        // Five users at two per page take three pages, so this set shows that paging continues
        // past the first page up to the last, partial page.
        assertEquals(Set.of("101", "102", "103", "104", "105"), all.keySet());
        assertEquals("jdoe", all.get("101").get("UserName"));
        assertEquals("true", all.get("103").get("IIQDisabled"));
        // Disabled users carry the string "true". Enabled users have no IIQDisabled attribute at
        // all, not a "false" value.
        assertNull(all.get("101").get("IIQDisabled"));
    }

    @Test
    void aPageTheConsoleFailsEndsTheAggregationWithAnError() throws Exception {
        // a user the console can't render: the third page (105 and this one) answers 500
        server.store().put("airwatch/users", "x106", Map.of("Id", "x106", "UserName", "zed"));
        // The failing page makes the whole iteration throw instead of returning part of the users,
        // and the message must keep the HTTP status.
        RuntimeException e = assertThrows(RuntimeException.class, () -> Runner.run(users, "iterate", "account"));
        assertTrue(e.getMessage().contains("500"), e.getMessage());
    }

    @Test
    void aDeviceApplicationTheHostCannotSaveFailsEachAggregation() throws Exception {
        // the host keeps its applications in a state file it can't write here, under a plain file
        Files.writeString(tmp.resolve("file"), "");
        // A plain file sits at tmp/file, so the state path file/airwatch.json has a file as its
        // parent and cannot be created or written.
        users.put("state", tmp.resolve("file/airwatch.json").toString());
        AbstractConnector conn = Runner.connector(users);
        // Two runs on one connector instance show that the failure is reported on each
        // aggregation, not only on the first one.
        for (int i = 0; i < 2; i++) {
            ConnectorException e = assertThrows(ConnectorException.class, () -> conn.iterateObjects("account", null, new HashMap<>()));
            assertTrue(e.getMessage().contains("Cannot write the state file"), e.getMessage());
        }
    }

    @Test
    void getsOneUserOrDevice() throws Exception {
        assertEquals("bwayne", attributesByIdentity(Runner.run(users, "get", "account", "103")).get("103").get("UserName"));
        Map<String, Object> phone = attributesByIdentity(Runner.run(devices, "get", "account", "501")).get("501");
        // Profiles and Applications are read together with the device. Device 501 holds profiles 7
        // and 8 before any provisioning.
        assertEquals(List.of("7", "8"), phone.get("Profiles"));
        assertEquals(List.of("Mail", "Slack"), phone.get("Applications"));
        ObjectNotFoundException e = assertThrows(ObjectNotFoundException.class, () -> Runner.run(users, "get", "account", "999"));
        assertTrue(e.getMessage().contains("User not found"), e.getMessage());
    }

    @Test
    void aggregatesDevicesWithTheirProfilesAndTheProfilesAsGroups() throws Exception {
        Map<String, Map<String, Object>> all = attributesByIdentity(Runner.run(devices, "iterate", "account"));
        assertEquals(Set.of("501", "502", "503"), all.keySet());
        assertEquals(List.of("9"), all.get("502").get("Profiles"));
        assertEquals("true", all.get("503").get("IIQDisabled"));
        // The group identities are the profile ids that appear in the devices' Profiles lists.
        assertEquals(Set.of("7", "8", "9"), attributesByIdentity(Runner.run(devices, "iterate", "group")).keySet());
    }

    @Test
    void provisionsProfilesUnlockAndWipeOnDevices() throws Exception {
        List<String> out = Runner.run(devices, "provision", "stubs/plans/airwatch-devices.json");
        // The first output line is "{}", and one result line per request follows. Device 501
        // appears twice, both times labelled Profiles.
        assertEquals(List.of("{}", "501 Profiles: {\"status\":\"committed\",\"errors\":null,\"warnings\":null}",
                "501 Profiles: {\"status\":\"committed\",\"errors\":null,\"warnings\":null}",
                "502: {\"status\":\"committed\",\"errors\":null,\"warnings\":null}",
                "503: {\"status\":\"committed\",\"errors\":null,\"warnings\":null}"), out);
        // After the plan, 501 holds profiles 7 and 9, 502 reports PasscodePresent false, and 503
        // is gone from the store.
        assertEquals(List.of("7", "9"), device("501").get("profiles"));
        assertEquals(false, device("502").get("PasscodePresent"));
        assertNull(device("503"));
    }

    @Test
    void refusesProvisioningOnTheUsersApplicationAndUnknownProfiles() throws Exception {
        Path plan = tmp.resolve("plan.json");
        Files.writeString(plan, "{\"requests\": [{\"objectType\": \"account\", \"op\": \"Unlock\", \"nativeIdentity\": \"101\","
                + " \"application\": \"Airwatch\"}]}");
        List<String> out = Runner.run(devices, "provision", plan.toString());
        assertTrue(out.get(1).contains("Provisioning operations are not supported for user"), out.get(1));
        // run on the users' application itself, which the host's services hold and its requests name
        Files.writeString(plan, "{\"requests\": [{\"objectType\": \"account\", \"op\": \"Unlock\", \"nativeIdentity\": \"101\"}]}");
        out = Runner.run(users, "provision", plan.toString());
        assertTrue(out.get(1).contains("Provisioning operations are not supported for user"), out.get(1));
        Files.writeString(plan, "{\"requests\": [{\"objectType\": \"account\", \"nativeIdentity\": \"502\","
                + " \"application\": \"Airwatch - Devices\", \"attributes\": [{\"name\": \"Profiles\", \"op\": \"Add\", \"value\": \"77\"}]}]}");
        Runner.run(devices, "provision", plan.toString());
        // Only the store is checked here: profile 77 is not one of the known profiles, and 502
        // keeps the profile list it had.
        assertEquals(List.of("9"), device("502").get("profiles"));
    }
}
