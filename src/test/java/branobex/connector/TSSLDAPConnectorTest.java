/*
 * Runs TSSLDAPConnector's jobs through host.Runner against an LDAP server that TssDirectory seeds
 * with Top Secret entries. A new server starts on a free port before each test and stops after it.
 * ACIDs sit under ACIDS and profiles under PROFILES, and acid and profile build their DNs. Profile
 * lists, facilities and dataset permissions sit below each ACID as tssacidgrp sub-entries. Tests
 * run jobs from stubs/apps/tssLDAP.json with the port swapped in, then read entries straight from
 * the server through entry(...) to check what provisioning changed.
 */
package branobex.connector;

import static host.Jobs.attributes;
import static host.Jobs.definition;
import static host.Jobs.identityLine;
import static host.Jobs.requestsFile;
import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import com.unboundid.ldap.sdk.Entry;

import host.Runner;
import targets.ldap.LdapServer;
import targets.tss.TssDirectory;

/** TSSLDAPConnector's jobs, run as the host runs them from stubs/apps/tssLDAP.json, on the seeded Top Secret directory. */
class TSSLDAPConnectorTest {

    /**
     * Parent DNs for ACID and profile entries; every DN built by these tests ends in one of them.
     */
    static final String ACIDS = "tssadmingrp=acids,o=tss";
    static final String PROFILES = "tssadmingrp=profiles,o=tss";

    private LdapServer ldap;

    @TempDir
    Path tmp;

    @BeforeEach
    void startDirectory() throws Exception {
        // Port 0 picks a free port; getPort() later gives the bound port to the app definition.
        ldap = TssDirectory.start(0, LdapServer.DEFAULT_DATA_DIR);
    }

    @AfterEach
    void stopDirectory() {
        ldap.stop();
    }

    private Map<String, Object> app() throws Exception {
        // The port is passed as a string setting.
        return definition("stubs/apps/tssLDAP.json", "port", String.valueOf(ldap.getPort()));
    }

    private static String acid(String id) {
        return "tssacid=" + id + "," + ACIDS;
    }

    private static String profile(String id) {
        return "tssprofile=" + id + "," + PROFILES;
    }

    private Entry entry(String dn) throws Exception {
        // Tests read a null result as the entry being absent, as the assertNull checks do.
        return ldap.getServer().getEntry(dn);
    }

    /** Runs a plan of the requests (JSON objects) and returns the result line of each request. */
    private List<String> provision(String... requests) throws Exception {
        // The provision job writes one line before the per-request lines, so the first line is
        // dropped and index 0 is the first request.
        List<String> out = Runner.run(app(), "provision", requestsFile(tmp, String.join(",", requests)));
        return out.subList(1, out.size());
    }

    private static String modify(String id, String name, String op, String value) {
        // Builds a Modify with one attribute request; the values go in unescaped, so they must
        // hold no quotes.
        return "{\"op\": \"Modify\", \"nativeIdentity\": \"" + acid(id) + "\", \"attributes\": [{\"name\": \"" + name
                + "\", \"op\": \"" + op + "\", \"value\": \"" + value + "\"}]}";
    }

    @Test
    void testsTheConnection() throws Exception {
        assertEquals(List.of("test: ok"), Runner.run(app(), "test"));
    }

    /** ACIDs with their profiles, dataset permissions, facilities and admin rights; a suspended one is disabled. */
    @Test
    void aggregatesAcidsWithTheirResourcesAndProfilesAsGroups() throws Exception {
        // The seed holds three ACIDs.
        List<String> acids = Runner.run(app(), "iterate", "account");
        assertEquals(3, acids.size());
        String jane = identityLine(acids, acid("USER01"));
        // An ACID's profiles are listed as full profile DNs under groups.
        assertTrue(jane.contains("\"groups\":[\"" + profile("PAYROLL") + "\"]"), jane);
        // Dataset permissions appear as ACCESS-DATASET strings, for example UPDATE-PAY.MASTER.
        assertTrue(jane.contains("\"UPDATE-PAY.MASTER\"") && jane.contains("\"READ-SYS1.PARMLIB\""), jane);
        assertTrue(jane.contains("\"Facilities\":[\"CICS\",\"TSO\"]"), jane);
        assertTrue(jane.contains("\"IIQDisabled\":false"), jane);
        String john = identityLine(acids, acid("USER02"));
        // USER02 is suspended, so it shows as disabled; it also holds an admin right on TSO.
        assertTrue(john.contains("\"IIQDisabled\":true") && john.contains("\"AdminFacility\":[\"TSO\"]"), john);

        List<String> profiles = Runner.run(app(), "iterate", "group");
        assertEquals(3, profiles.size());
        // A profile lists its members in tssacids as ACID DNs.
        assertTrue(identityLine(profiles, profile("AUDIT")).contains("\"tssacids\":[\"" + acid("USER02") + "\"]"));
    }

    @Test
    void aggregationAppliesTheFilter() throws Exception {
        // The fourth argument is a filter; only USER02 has tssdept AUDIT.
        List<String> out = Runner.run(app(), "iterate", "account", "tssdept == \"AUDIT\"");
        assertEquals(1, out.size());
        assertTrue(out.get(0).contains("\"identity\":\"" + acid("USER02") + "\""));
    }

    /** A group schema without searchDNs keeps the filter too, joined with its object class. */
    @Test
    void groupAggregationAppliesTheFilter() throws Exception {
        // Only the AUDIT profile is named AUDITORS.
        List<String> out = Runner.run(app(), "iterate", "group", "tssname == \"AUDITORS\"");
        assertEquals(1, out.size(), out.toString());
        assertTrue(out.get(0).contains("\"identity\":\"" + profile("AUDIT") + "\""));
    }

    @Test
    void getsOneAcid() throws Exception {
        // A single read by the full ACID DN; USER03 is not suspended.
        String obj = Runner.run(app(), "get", "account", acid("USER03")).get(0);
        assertTrue(obj.contains("\"displayName\":\"ANN LEE\"") && obj.contains("\"IIQDisabled\":false"), obj);
    }

    @Test
    void provisionsThePlanIntoTheDirectory() throws Exception {
        List<String> out = Runner.run(app(), "provision", "stubs/plans/tssLDAP.json");
        // Five committed lines are counted, not the output size, since the output also holds the
        // leading line.
        assertEquals(5, out.stream().filter(l -> l.contains("\"status\":\"committed\"")).count(), out.toString());

        // USER04 is created with the OPS profile, the TSO facility and READ on SYS1.PROCLIB.
        String max = acid("USER04");
        assertTrue(entry(max).hasObjectClass("tssacid"));
        assertTrue(entry(profile("OPS")).hasAttributeValue("tssacids", max));
        assertTrue(entry("tssfacility=TSO,tssacidgrp=Facilities," + max) != null);
        Entry proclib = entry("tssresname=SYS1.PROCLIB,tssresclass=DATASET,tssacidgrp=permissions," + max);
        assertEquals("READ", proclib.getAttributeValue("tssaccess"));

        // USER01 moves from PAYROLL to AUDIT, and its ProfList sub-entry for PAYROLL is removed.
        String jane = acid("USER01");
        assertTrue(entry(profile("AUDIT")).hasAttributeValue("tssacids", jane));
        assertFalse(entry(profile("PAYROLL")).hasAttributeValue("tssacids", jane));
        assertNull(entry("tssproflist=PAYROLL,tssacidgrp=ProfList," + jane));
        // ALTER is added beside the seeded UPDATE, in that order.
        assertArrayEquals(new String[] { "UPDATE", "ALTER" },
                entry("tssresname=PAY.MASTER,tssresclass=DATASET,tssacidgrp=permissions," + jane).getAttributeValues("tssaccess"));
        // The CICS facility entry is gone, and the department is now TREASURY.
        assertNull(entry("tssfacility=CICS,tssacidgrp=Facilities," + jane));
        assertEquals("TREASURY", entry(jane).getAttributeValue("tssdept"));

        // USER02 is enabled with tsssuspend N, and USER03 is deleted.
        assertEquals("N", entry(acid("USER02")).getAttributeValue("tsssuspend"));
        assertNull(entry(acid("USER03")));
        // USER02 signs on with the password the plan set.
        assertTrue(Runner.run(app(), "authenticate", "USER02", "newpw02").get(0).contains("JOHN ROE"));
    }

    @Test
    void authenticatesWithTheRightPasswordOnly() throws Exception {
        assertTrue(Runner.run(app(), "authenticate", "USER01", "pw01").get(0).contains("\"displayName\":\"JANE DOE\""));
        // A wrong password gives AuthenticationFailedException rather than a general failure.
        assertThrows(AuthenticationFailedException.class, () -> Runner.run(app(), "authenticate", "USER01", "wrong"));
    }

    /** A container the server reports with TSS0314E is skipped, and the other containers are still read. */
    @Test
    void skipsAContainerTopSecretReportsAsNotDefined() throws Exception {
        Map<String, Object> app = app();
        // The closed container comes first; all three ACIDs must still be read from o=tss after
        // it.
        attributes(app).put("searchDNs", List.of("ou=closed,o=tss", "o=tss"));
        assertEquals(3, Runner.run(app, "iterate", "account").size());
    }

    /** Up to 8 characters a password goes to userPassword with ExpireNow, longer to PassPhrase with ExpirePassPhraseNow. */
    @Test
    void setsAPasswordOrAPassphraseByItsLength() throws Exception {
        // abcd1234 has 8 characters and goes to userPassword; abcd12345 has 9 and goes to
        // PassPhrase.
        List<String> out = provision(modify("USER03", "password", "Set", "abcd1234"), modify("USER01", "password", "Set", "abcd12345"));
        assertTrue(out.stream().allMatch(l -> l.contains("\"committed\"")), out.toString());
        Entry ann = entry(acid("USER03"));
        assertEquals("abcd1234", ann.getAttributeValue("userPassword"));
        assertEquals("N", ann.getAttributeValue("ExpireNow"));
        Entry jane = entry(acid("USER01"));
        // The passphrase leaves USER01's existing userPassword unchanged.
        assertEquals("pw01", jane.getAttributeValue("userPassword"));
        assertEquals("abcd12345", jane.getAttributeValue("PassPhrase"));
        assertEquals("N", jane.getAttributeValue("ExpirePassPhraseNow"));
    }

    /** Enable restores the revoke attributes holding Y; an ACID that holds none, or no revoke attributes configured, fails. */
    @Test
    @SuppressWarnings("unchecked")
    void enablesOnlyASuspendedAcid() throws Exception {
        // USER03 is not suspended, so the Enable fails.
        String enable = "{\"op\": \"Enable\", \"nativeIdentity\": \"" + acid("USER03") + "\"}";
        String out = provision(enable).get(0);
        assertTrue(out.contains("\"failed\"") && out.contains("Account already enabled"), out);

        Map<String, Object> app = app();
        ((Map<String, Object>) app.get("attributes")).remove("revokedAttrs");
        // The plan is written by hand because provision() builds its own app() and would bring
        // revokedAttrs back.
        Path plan = tmp.resolve("enable.json");
        Files.writeString(plan, "{\"requests\": [{\"op\": \"Enable\", \"nativeIdentity\": \"" + acid("USER02") + "\"}]}");
        // Index 1 is the Enable's line, after the leading line.
        out = Runner.run(app, "provision", plan.toString()).get(1);
        assertTrue(out.contains("\"failed\"") && out.contains("No revokedAttrs"), out);
        // The failed Enable leaves USER02 suspended.
        assertEquals("Y", entry(acid("USER02")).getAttributeValue("tsssuspend"));
    }

    /** Attaching a profile that does not exist leaves the ACID as it was; a Set replaces the ACID's profiles. */
    @Test
    void attachesAndDetachesProfiles() throws Exception {
        // The missing profile leaves USER03 with no ProfList container at all.
        provision(modify("USER03", "groups", "Add", profile("NOSUCH")));
        assertNull(entry("tssacidgrp=ProfList," + acid("USER03")));

        // A Set attaches OPS and detaches PAYROLL, the one profile USER01 held.
        List<String> out = provision(modify("USER01", "groups", "Set", profile("OPS")));
        assertTrue(out.get(0).contains("\"committed\""), out.get(0));
        String jane = acid("USER01");
        assertTrue(entry(profile("OPS")).hasAttributeValue("tssacids", jane));
        assertFalse(entry(profile("PAYROLL")).hasAttributeValue("tssacids", jane));
        assertNull(entry("tssproflist=PAYROLL,tssacidgrp=ProfList," + jane));
    }

    /**
     * A dataset permission is "ACCESS-DATASET": adding NONE wipes the other accesses and adding another drops NONE;
     * removing an access the entry does not hold leaves it alone; a Set leaves the one access.
     */
    @Test
    void changesDatasetPermissions() throws Exception {
        String payMaster = "tssresname=PAY.MASTER,tssresclass=DATASET,tssacidgrp=permissions," + acid("USER01");
        String parmlib = "tssresname=SYS1.PARMLIB,tssresclass=DATASET,tssacidgrp=permissions," + acid("USER01");
        // Adding NONE leaves NONE as the only access on PAY.MASTER.
        provision(modify("USER01", "Datasets", "Add", "NONE-PAY.MASTER"));
        assertArrayEquals(new String[] { "NONE" }, entry(payMaster).getAttributeValues("tssaccess"));
        // READ replaces NONE. Removing ALTER from SYS1.PARMLIB, which holds only the seeded READ,
        // leaves READ.
        provision(modify("USER01", "Datasets", "Add", "READ-PAY.MASTER"), modify("USER01", "Datasets", "Remove", "ALTER-SYS1.PARMLIB"));
        assertArrayEquals(new String[] { "READ" }, entry(payMaster).getAttributeValues("tssaccess"));
        assertArrayEquals(new String[] { "READ" }, entry(parmlib).getAttributeValues("tssaccess"));
        // A Set leaves CONTROL as the only access on SYS1.PARMLIB.
        provision(modify("USER01", "Datasets", "Set", "CONTROL-SYS1.PARMLIB"));
        assertArrayEquals(new String[] { "CONTROL" }, entry(parmlib).getAttributeValues("tssaccess"));
    }
}
