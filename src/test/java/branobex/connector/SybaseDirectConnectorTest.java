package branobex.connector;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import branobex.object.Attributes;
import branobex.object.ProvisioningPlan;
import branobex.object.ProvisioningPlan.AccountRequest;
import branobex.object.ProvisioningPlan.AttributeRequest;
import host.Runner;
import targets.sybase.SybaseServer;

/**
 * SybaseDirectConnector's jobs, run as the host runs them from stubs/apps/sybase.json, on the stand-in
 * Sybase server (seeded anew for each test).
 */
class SybaseDirectConnectorTest {

    private SybaseServer server;

    @TempDir
    Path dir;

    @BeforeEach
    void startServer() throws Exception {
        server = SybaseServer.start(0, SybaseServer.DEFAULT_SEED_DIR);
    }

    @AfterEach
    void stopServer() {
        server.stop();
    }

    @SuppressWarnings("unchecked")
    private Map<String, Object> app(Object... settings) throws Exception {
        Map<String, Object> app = Runner.readJson("stubs/apps/sybase.json");
        Map<String, Object> attrs = (Map<String, Object>) app.get("attributes");
        attrs.put("url", server.getUrl());
        for (int i = 0; i < settings.length; i += 2)
            attrs.put((String) settings[i], settings[i + 1]);
        return app;
    }

    private String plan(String requests) throws Exception {
        Path plan = dir.resolve("plan.json");
        Files.writeString(plan, "{\"requests\": [" + requests + "]}");
        return plan.toString();
    }

    private List<String> rows(String sql) throws Exception {
        List<String> rows = new ArrayList<>();
        try (Connection c = server.openH2(); Statement s = c.createStatement(); ResultSet rs = s.executeQuery(sql)) {
            int n = rs.getMetaData().getColumnCount();
            while (rs.next()) {
                StringBuilder sb = new StringBuilder();
                for (int i = 1; i <= n; i++)
                    sb.append(i > 1 ? "|" : "").append(rs.getString(i));
                rows.add(sb.toString());
            }
        }
        return rows;
    }

    private static Set<String> identities(List<String> lines) {
        Set<String> ids = new TreeSet<>();
        for (String l : lines) {
            Matcher m = Pattern.compile("\"identity\":\"([^\"]+)\"").matcher(l);
            if (m.find())
                ids.add(m.group(1));
        }
        return ids;
    }

    private static String line(List<String> lines, String identity) {
        return lines.stream().filter(l -> l.contains("\"identity\":\"" + identity + "\"")).findFirst().orElse("");
    }

    @Test
    void testsTheConnection() throws Exception {
        assertEquals(List.of("test: ok"), Runner.run(app(), "test"));
    }

    @Test
    void aWrongPasswordFailsTheTest() throws Exception {
        InvalidConfigurationException e = assertThrows(InvalidConfigurationException.class,
                () -> Runner.run(app("password", "wrong"), "test"));
        assertTrue(e.getMessage().contains("JZ00L: Login failed"), e.getMessage());
    }

    @Test
    void aggregatesLoginsWithTheirRolesDatabaseUsersAndAliases() throws Exception {
        // two logins a chunk (chunkToFetch), each chunk read after the last name of the one before
        List<String> accounts = Runner.run(app(), "iterate", "account");
        assertEquals(Set.of("sa", "probe", "alice", "bob", "carol", "dave"), identities(accounts));
        assertEquals(6, accounts.size());
        String alice = line(accounts, "alice");
        assertTrue(alice.contains("\"roles\":[\"app_reader\"]") && alice.contains("\"database_groups\":[\"sales.sales_staff\"]")
                && alice.contains("\"db_user_name_detail\":[\"sales.alice\"]"), alice);
        String bob = line(accounts, "bob");
        assertTrue(bob.contains("\"aliases\":[\"hr.dbo\"]") && bob.contains("\"IIQDisabled\":true")
                && bob.contains("Account locked by administrator"), bob);
        String dave = line(accounts, "dave");
        assertTrue(dave.contains("\"IIQLocked\":true") && dave.contains("\"database_groups\":[\"hr.public\",\"sales.sales_staff\"]"), dave);
    }

    @Test
    void aggregatesRolesAndDatabaseGroups() throws Exception {
        List<String> roles = Runner.run(app(), "iterate", "group");
        assertEquals(Set.of("app_reader", "app_writer", "auditor", "legacy_role", "oper_role", "replication_role", "sa_role",
                "sso_role", "sybase_ts_role"), identities(roles));
        assertTrue(line(roles, "app_writer").contains("\"member_roles\":[\"app_reader\"]"), line(roles, "app_writer"));

        List<String> groups = Runner.run(app(), "iterate", "database_group");
        assertEquals(Set.of("master.public", "sales.public", "sales.sales_staff", "sales.sales_mgr", "hr.public", "hr.hr_admins"),
                identities(groups));
    }

    @Test
    void getsOneLogin() throws Exception {
        String carol = Runner.run(app(), "get", "account", "carol").get(0);
        assertTrue(carol.contains("\"roles\":[\"auditor\"]") && carol.contains("\"default_language\":\"french\"")
                && carol.contains("\"password_expiration_interval\":\"90\"") && carol.contains("\"password_expired\":\"YES\""), carol);
        assertThrows(ObjectNotFoundException.class, () -> Runner.run(app(), "get", "account", "nobody"));
    }

    @Test
    void provisionsThePlanOnTheServersTables() throws Exception {
        List<String> out = Runner.run(app(), "provision", "stubs/plans/sybase.json");
        assertEquals(12, out.size());
        for (String l : out)
            assertTrue(l.contains("\"status\":\"committed\"") && l.contains("\"errors\":null"), l);

        assertEquals(List.of("sa|0|null|0", "probe|0|Monitoring probe|0", "alice|0|Alice A. Archer|0", "bob|0|Bob Baker|0",
                "carol|2|Carol Chen|30", "erin|0|Erin Evans|0"),
                rows("SELECT name, status, fullname, passwdexp FROM master.syslogins ORDER BY suid"));
        assertEquals(List.of("alice|app_writer", "bob|app_writer", "carol|auditor", "erin|app_reader"), rows("SELECT l.name, r.name FROM "
                + "master.sysloginroles lr JOIN master.syslogins l ON l.suid = lr.suid JOIN master.syssrvroles r ON r.srid = lr.srid "
                + "WHERE l.name <> 'sa' ORDER BY 1, 2"));
        assertEquals(List.of("alice|sales_mgr", "bob|public", "erin|sales_staff"), rows("SELECT u.name, g.name FROM sales.sysusers u "
                + "JOIN sales.sysusers g ON g.uid = u.gid WHERE u.uid <> u.gid AND u.name <> 'dbo' ORDER BY 1"));
        assertEquals(List.of("alice|hr_admins"), rows("SELECT u.name, g.name FROM hr.sysusers u "
                + "JOIN hr.sysusers g ON g.uid = u.gid WHERE u.uid <> u.gid AND u.name <> 'dbo' ORDER BY 1"));
        assertEquals(List.of("erin|sa"), rows("SELECT SUSER_NAME(suid), SUSER_NAME(altsuid) FROM hr.sysalternates"));
        assertEquals(List.of("app_writer"), rows("SELECT r.name FROM master.sysrolegrants g JOIN master.syssrvroles o "
                + "ON o.srid = g.grantee_srid JOIN master.syssrvroles r ON r.srid = g.srid WHERE o.name = 'auditor'"));
        assertEquals(List.of("app_admin"), rows("SELECT name FROM master.syssrvroles WHERE name IN ('app_admin', 'legacy_role')"));
        // the new login signs on with its password; carol (locked now) has her new one
        try (Connection c = DriverManager.getConnection(server.getUrl(), "erin", "Erin-pass-1")) {
            assertTrue(c.isValid(1));
        }
        assertEquals(List.of("TRUE"), rows("SELECT password = HASH('SHA-256', STRINGTOUTF8('Carol-pass-2')) "
                + "FROM master.syslogins WHERE name = 'carol'"));
    }
}
