// Stand-in for SAP HANA's built-in SQL functions and the _SYS_REPO procedures that SAPHANAConnector's SQL
// calls (HANA can't run here): static methods that stubs/db/hana/1-catalog.sql makes H2 aliases of.
package targets.hana;

import java.security.SecureRandom;
import java.sql.Connection;
import java.sql.Date;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.text.ParseException;
import java.text.SimpleDateFormat;

public class HANAFunctions {

    private static final SecureRandom RANDOM = new SecureRandom();

    /** HANA's date format (YYYY, MM, DD, any case) as a SimpleDateFormat. */
    static SimpleDateFormat format(String hanaFormat) {
        return new SimpleDateFormat(hanaFormat.toUpperCase().replace("YYYY", "yyyy").replace("DD", "dd"));
    }

    /** TO_DATE(timestamp): its date. */
    public static Date toDate(Timestamp t) {
        return t == null ? null : Date.valueOf(t.toLocalDateTime().toLocalDate());
    }

    /** TO_DATE(text, format). */
    public static Date toDate(String text, String hanaFormat) throws ParseException {
        return text == null ? null : new Date(format(hanaFormat).parse(text).getTime());
    }

    /** TO_TIMESTAMP(date): midnight of the date. */
    public static Timestamp toTimestamp(Timestamp t) {
        return t;
    }

    /** TO_VARCHAR(date, format). */
    public static String toVarchar(Date d, String hanaFormat) {
        return d == null ? null : format(hanaFormat).format(d);
    }

    public static Timestamp addSeconds(Timestamp t, long seconds) {
        return t == null ? null : new Timestamp(t.getTime() + seconds * 1000L);
    }

    /** Whole seconds from the first to the second timestamp. */
    public static Long secondsBetween(Timestamp from, Timestamp to) {
        return from == null || to == null ? null : (to.getTime() - from.getTime()) / 1000L;
    }

    public static String escapeDoubleQuotes(String s) {
        return s == null ? null : s.replace("\"", "\"\"");
    }

    public static String escapeSingleQuotes(String s) {
        return s == null ? null : s.replace("'", "''");
    }

    /**
     * 1 when the text holds no quote, statement end or comment and at most maxTokens words (runs of
     * letters and digits), else 0.
     */
    public static int isSqlInjectionSafe(String s, int maxTokens) {
        if (s == null)
            return 1;
        if (s.matches("(?s).*(['\";]|--|/\\*).*"))
            return 0;
        String words = s.replaceAll("[^A-Za-z0-9_]+", " ").trim();
        return words.isEmpty() || words.split(" ").length <= maxTokens ? 1 : 0;
    }

    /** A password of the length with upper and lower case letters and digits. */
    public static String generatePassword(int length) {
        String[] sets = {"ABCDEFGHJKLMNPQRSTUVWXYZ", "abcdefghijkmnopqrstuvwxyz", "23456789"};
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < Math.max(length, 3); i++) {
            String set = sets[i < 3 ? i : RANDOM.nextInt(3)];
            sb.insert(RANDOM.nextInt(sb.length() + 1), set.charAt(RANDOM.nextInt(set.length())));
        }
        return sb.toString();
    }

    // ---- _SYS_REPO's procedures: repository roles and application privileges, granted by _SYS_REPO ----

    public static void grantActivatedRole(Connection c, String role, String grantee) throws SQLException {
        repositoryRole(c, role);
        HANADriver.grantRole(c, HANADriver.SYS_REPO, null, role, grantee);
    }

    public static void revokeActivatedRole(Connection c, String role, String grantee) throws SQLException {
        repositoryRole(c, role);
        HANADriver.revokeRole(c, HANADriver.SYS_REPO, null, role, grantee);
    }

    public static void grantApplicationPrivilege(Connection c, String privilege, String grantee) throws SQLException {
        HANADriver.grantPrivilege(c, HANADriver.SYS_REPO, "APPLICATIONPRIVILEGE", unquote(privilege), grantee);
    }

    public static void revokeApplicationPrivilege(Connection c, String privilege, String grantee) throws SQLException {
        HANADriver.revokePrivilege(c, HANADriver.SYS_REPO, "APPLICATIONPRIVILEGE", unquote(privilege), grantee);
    }

    /** HANA's invalid role error unless _SYS_REPO created the role. */
    static void repositoryRole(Connection c, String role) throws SQLException {
        Long id = HANADriver.roleId(c, null, role);
        if (id == null || !HANADriver.SYS_REPO.equals(HANADriver.first(c,
                "SELECT CREATOR FROM SYS.ROLES WHERE ROLE_ID = ?", id)))
            throw HANADriver.error(389, "invalid role name: " + role);
    }

    /** A name in double quotes, as the connector passes application privileges, without them. */
    static String unquote(String name) {
        return name != null && name.length() > 1 && name.startsWith("\"") && name.endsWith("\"")
                ? name.substring(1, name.length() - 1).replace("\"\"", "\"") : name;
    }
}
