// Stand-in for the part of a Sybase server that H2 has no form of: the login check, "use <database>", the
// system procedures SybaseDirectConnector calls (sp_addlogin, sp_modifylogin, sp_password, sp_displaylogin,
// sp_locklogin, sp_adduser, sp_dropuser, sp_addalias, sp_dropalias, sp_changegroup, sp_helpgroup,
// sp_displayroles, sp_passwordpolicy, sp_monitorconfig), GRANT/REVOKE ROLE, CREATE/DROP ROLE and DROP LOGIN,
// each carried out with parameterised SQL on the tables of SybaseServer (stubs/db/sybase), and the server's
// functions SUSER_NAME and USER_NAME. Each Sybase database is an H2 schema; "use" makes it the current one.
package targets.sybase;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.SQLWarning;
import java.sql.Statement;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.regex.Pattern;

public class SybaseProcedures {

    /** A signed-on login and its connection to the server's tables. */
    static class Session {
        final Connection h2;
        final int suid;
        final String name;

        Session(Connection h2, int suid, String name) {
            this.h2 = h2;
            this.suid = suid;
            this.name = name;
        }
    }

    /** What a server statement gave back: a result set (with its statement) and the messages it printed. */
    static class Outcome {
        ResultSet result;
        PreparedStatement statement;
        SQLWarning messages;

        void print(String line) {
            SQLWarning w = new SQLWarning(line, "01000");
            if (messages == null)
                messages = w;
            else
                messages.setNextWarning(w);
        }

        void close() throws SQLException {
            if (result != null)
                result.close();
            if (statement != null)
                statement.close();
            result = null;
            statement = null;
        }
    }

    static final Pattern SERVER_STATEMENT = Pattern.compile(
            "^\\s*(use\\b|sp_\\w+|(grant|revoke)\\s+role\\b|create\\s+role\\b|drop\\s+(role|login)\\b).*",
            Pattern.CASE_INSENSITIVE | Pattern.DOTALL);

    static boolean isServerStatement(String sql) {
        return SERVER_STATEMENT.matcher(sql).matches();
    }

    // ---- signing on ----

    /**
     * Signs the login on: its password must match and the login must not be locked. A login whose
     * password has expired and that gives a new one (jConnect's NEWPASSWORD) gets it set. The session
     * starts in the given database, else in the login's default one (master when that can't be used).
     */
    static Session login(Connection h2, String user, String password, String newPassword, String database)
            throws SQLException {
        Object[] row = row(h2, "SELECT suid, status, dbname, password = HASH('SHA-256', STRINGTOUTF8(?)) "
                + "FROM master.syslogins WHERE name = ?", password, user);
        if (row == null || !Boolean.TRUE.equals(row[3]) || (((Number) row[1]).intValue() & 2) != 0) {
            SQLException e = new SQLException("JZ00L: Login failed.  Examine the SQLWarnings chained to this "
                    + "exception for the reason(s).", "JZ00L");
            e.setNextException(new SQLWarning(row == null || !Boolean.TRUE.equals(row[3])
                    ? "Login failed: wrong login name or password." : "Login failed: the login is locked.", "01000"));
            throw e;
        }
        try (Statement s = h2.createStatement()) {
            s.execute("SET SCHEMA_SEARCH_PATH PUBLIC");
        }
        Session session = new Session(h2, ((Number) row[0]).intValue(), user);
        if (newPassword != null && expired(h2, user))
            setPassword(h2, user, newPassword);
        try {
            use(session, database != null ? database : (String) row[2]);
        } catch (SQLException e) {
            if (database != null)
                throw e;
            use(session, "master");
        }
        return session;
    }

    // ---- server statements ----

    static Outcome run(Session s, String sql, Map<Integer, Object> params) throws SQLException {
        List<Object[]> t = tokens(sql, params);
        String command = word(t, 0), kind = word(t, 1);
        Outcome out = new Outcome();
        if (command.equals("use")) {
            use(s, arg(t, 1));
        } else if (command.startsWith("sp_")) {
            procedure(s, command, args(t, 1, t.size()), out);
        } else if ((command.equals("grant") || command.equals("revoke")) && kind.equals("role")) {
            int to = 2;
            while (to < t.size() && !word(t, to).equals(command.equals("grant") ? "to" : "from"))
                to++;
            grantRole(s, command.equals("grant"), args(t, 2, to), arg(t, to + 1));
        } else if (command.equals("create") && kind.equals("role")) {
            createRole(s, arg(t, 2), word(t, 3).equals("with") && word(t, 4).equals("passwd") ? arg(t, 5) : null);
        } else if (command.equals("drop") && kind.equals("role")) {
            dropRole(s, arg(t, 2));
        } else if (command.equals("drop") && kind.equals("login")) {
            dropLogin(s, arg(t, 2), word(t, 3).equals("with") && word(t, 4).equals("override"));
        } else {
            throw error("Incorrect syntax near '" + command + "'.", 102);
        }
        return out;
    }

    static void procedure(Session s, String name, List<String> a, Outcome out) throws SQLException {
        Connection c = s.h2;
        switch (name) {
        case "sp_addlogin": {
            String login = need(a, 0, "login name"), db = a.size() > 2 && a.get(2) != null ? a.get(2) : "master";
            if (suid(c, login) != null)
                throw error("A login named '" + login + "' already exists.", 17260);
            checkPassword(c, a.size() > 1 ? a.get(1) : null);
            checkDatabase(c, db);
            checkLanguage(c, a.size() > 3 ? a.get(3) : null);
            update(c, "INSERT INTO master.syslogins (suid, dbname, name, password, language, pwdate, fullname, crdate) "
                    + "SELECT COALESCE(MAX(suid), 0) + 1, ?, ?, HASH('SHA-256', STRINGTOUTF8(?)), ?, CURRENT_TIMESTAMP, ?, "
                    + "CURRENT_TIMESTAMP FROM master.syslogins", db, login, a.get(1), a.size() > 3 ? a.get(3) : null,
                    a.size() > 4 ? a.get(4) : null);
            out.print("New login created.");
            return;
        }
        case "sp_modifylogin": {
            String login = login(c, need(a, 0, "login name")), option = need(a, 1, "option"), value = a.size() > 2 ? a.get(2) : null;
            switch (option.toLowerCase()) {
            case "defdb":
                checkDatabase(c, value);
                update(c, "UPDATE master.syslogins SET dbname = ? WHERE name = ?", value, login);
                break;
            case "deflanguage":
                checkLanguage(c, value);
                update(c, "UPDATE master.syslogins SET language = ? WHERE name = ?", value, login);
                break;
            case "fullname":
                update(c, "UPDATE master.syslogins SET fullname = ? WHERE name = ?", value, login);
                break;
            case "passwd expiration":
                int days;
                try {
                    days = Integer.parseInt(value);
                } catch (NumberFormatException e) {
                    days = -1;
                }
                if (days < 0 || days > 32767)
                    throw error("The password expiration interval must be 0 to 32767 days.", 17261);
                update(c, "UPDATE master.syslogins SET passwdexp = ? WHERE name = ?", days, login);
                break;
            // Only defdb, deflanguage, fullname and passwd expiration are taken here; other
            // options that Adaptive Server's sp_modifylogin accepts, such as add default role,
            // fail in this stub with error 17262.
            default:
                throw error("Unknown option '" + option + "' of sp_modifylogin.", 17262);
            }
            out.print("Option changed.");
            return;
        }
        case "sp_password": {
            Object[] caller = row(c, "SELECT password = HASH('SHA-256', STRINGTOUTF8(?)) FROM master.syslogins WHERE suid = ?",
                    a.size() > 0 ? a.get(0) : null, s.suid);
            if (caller == null || !Boolean.TRUE.equals(caller[0]))
                throw error("The caller's password is wrong; the password is left unchanged.", 10316);
            String login = a.size() > 2 && a.get(2) != null ? login(c, a.get(2)) : s.name;
            if (!login.equals(s.name) && !hasRole(c, s.suid, "sso_role"))
                throw error("Only a login with sso_role can change the password of another login.", 10353);
            checkPassword(c, a.size() > 1 ? a.get(1) : null);
            setPassword(c, login, a.get(1));
            out.print("Password correctly set.");
            return;
        }
        case "sp_displaylogin":
            displayLogin(c, a.isEmpty() || a.get(0) == null ? s.name : a.get(0), out);
            return;
        case "sp_locklogin": {
            // Both the login name and the action are required in this stub, and a missing one
            // fails with error 201; Adaptive Server's sp_locklogin called with no arguments lists
            // the locked logins instead.
            String login = login(c, need(a, 0, "login name")), action = need(a, 1, "action").toLowerCase();
            if (action.equals("lock"))
                update(c, "UPDATE master.syslogins SET status = BITOR(status, 2), lockreason = 0, locksuid = ?, "
                        + "lockdate = CURRENT_TIMESTAMP WHERE name = ?", s.suid, login);
            else if (action.equals("unlock"))
                update(c, "UPDATE master.syslogins SET status = BITAND(status, -3), lockreason = NULL, locksuid = NULL, "
                        + "lockdate = NULL WHERE name = ?", login);
            else
                throw error("sp_locklogin takes 'lock' or 'unlock'.", 17263);
            out.print(action.equals("lock") ? "Account locked." : "Account unlocked.");
            return;
        }
        case "sp_adduser": {
            String login = login(c, need(a, 0, "login name"));
            String user = a.size() > 1 && a.get(1) != null ? a.get(1) : login, db = currentDatabase(c);
            int suid = suid(c, login);
            if (count(c, "SELECT COUNT(*) FROM sysusers WHERE suid = ?", suid) > 0)
                throw error("The login '" + login + "' is already a user of database '" + db + "'.", 17330);
            if (count(c, "SELECT COUNT(*) FROM sysalternates WHERE suid = ?", suid) > 0)
                throw error("The login '" + login + "' has an alias in database '" + db + "'.", 17331);
            if (count(c, "SELECT COUNT(*) FROM sysusers WHERE name = ?", user) > 0)
                throw error("A user or group named '" + user + "' already exists in database '" + db + "'.", 17332);
            int gid = a.size() > 2 && a.get(2) != null ? group(c, a.get(2)) : 0;
            update(c, "INSERT INTO sysusers (suid, uid, gid, name) SELECT ?, COALESCE(MAX(uid), 2) + 1, ?, ? "
                    + "FROM sysusers WHERE uid BETWEEN 3 AND 16383", suid, gid, user);
            out.print("New user added.");
            return;
        }
        case "sp_dropuser": {
            String user = need(a, 0, "user name");
            if (user.equals("dbo"))
                throw error("The database owner can't be dropped.", 17333);
            if (update(c, "DELETE FROM sysusers WHERE name = ? AND uid <> gid", user) == 0)
                throw error("No user named '" + user + "' in database '" + currentDatabase(c) + "'.", 17334);
            out.print("User has been dropped from current database.");
            return;
        }
        case "sp_addalias": {
            String login = login(c, need(a, 0, "login name")), user = need(a, 1, "user name"), db = currentDatabase(c);
            int suid = suid(c, login);
            Object[] target = row(c, "SELECT suid FROM sysusers WHERE name = ? AND uid <> gid", user);
            if (target == null)
                throw error("No user named '" + user + "' in database '" + db + "'.", 17334);
            if (count(c, "SELECT COUNT(*) FROM sysusers WHERE suid = ?", suid) > 0)
                throw error("The login '" + login + "' is already a user of database '" + db + "'.", 17330);
            if (count(c, "SELECT COUNT(*) FROM sysalternates WHERE suid = ?", suid) > 0)
                throw error("The login '" + login + "' has an alias in database '" + db + "'.", 17331);
            update(c, "INSERT INTO sysalternates (suid, altsuid) VALUES (?, ?)", suid, target[0]);
            out.print("Alias user added.");
            return;
        }
        case "sp_dropalias": {
            String login = login(c, need(a, 0, "login name"));
            if (update(c, "DELETE FROM sysalternates WHERE suid = ?", suid(c, login)) == 0)
                throw error("The login '" + login + "' has no alias in database '" + currentDatabase(c) + "'.", 17335);
            out.print("Alias user dropped.");
            return;
        }
        case "sp_changegroup": {
            int gid = group(c, need(a, 0, "group name"));
            String user = need(a, 1, "user name");
            if (update(c, "UPDATE sysusers SET gid = ? WHERE name = ? AND uid <> gid", gid, user) == 0)
                throw error("No user named '" + user + "' in database '" + currentDatabase(c) + "'.", 17334);
            out.print("Group changed.");
            return;
        }
        case "sp_helpgroup":
            query(c, out, "SELECT name AS Group_name, uid AS Group_id FROM sysusers G WHERE uid = gid "
                    + "AND (uid = 0 OR uid BETWEEN 16384 AND 1048576) AND NOT EXISTS (SELECT * FROM sysroles R "
                    + "WHERE G.uid = R.lrid)" + (a.isEmpty() || a.get(0) == null ? "" : " AND name = ?") + " ORDER BY name",
                    a.isEmpty() || a.get(0) == null ? new Object[0] : new Object[] {a.get(0)});
            return;
        case "sp_displayroles": {
            String grantee = a.isEmpty() || a.get(0) == null ? s.name : a.get(0);
            if (role(c, grantee) == null && suid(c, grantee) == null)
                throw error("No login or role named '" + grantee + "'.", 17336);
            query(c, out, "SELECT r.name AS \"Role Name\" FROM master.sysrolegrants g JOIN master.syssrvroles r "
                    + "ON r.srid = g.srid JOIN master.syssrvroles o ON o.srid = g.grantee_srid WHERE o.name = ? "
                    + "UNION ALL SELECT r.name FROM master.sysloginroles lr JOIN master.syssrvroles r ON r.srid = lr.srid "
                    + "JOIN master.syslogins l ON l.suid = lr.suid WHERE l.name = ? ORDER BY 1", grantee, grantee);
            return;
        }
        case "sp_passwordpolicy":
            // Only the list action runs in this stub; any other action, such as the set or clear
            // that Adaptive Server's sp_passwordpolicy carries out, is rejected with error 17264.
            if (!"list".equalsIgnoreCase(need(a, 0, "action")))
                throw error("The stand-in's sp_passwordpolicy only lists the policy.", 17264);
            query(c, out, "SELECT policy_option AS Policy_option, curr_value AS Curr_value FROM master.syspasswordpolicy"
                    + (a.size() > 1 ? " WHERE policy_option = ?" : "") + " ORDER BY 1",
                    a.size() > 1 ? new Object[] {a.get(1)} : new Object[0]);
            return;
        case "sp_monitorconfig":
            query(c, out, "SELECT option_name, config_value, num_free AS Num_free, num_active AS Num_active "
                    + "FROM master.sysmonitorconfig WHERE ? = 'all' OR option_name LIKE ? ORDER BY 1",
                    need(a, 0, "name"), "%" + a.get(0) + "%");
            return;
        default:
            throw error("Stored procedure '" + name + "' not found.", 2812);
        }
    }

    /** Makes the database the session's current one: it must exist, and the login must be a user there. */
    static void use(Session s, String database) throws SQLException {
        if (database == null || count(s.h2, "SELECT COUNT(*) FROM master.sysdatabases WHERE name = ?", database) == 0)
            throw error("Database '" + database + "' does not exist.", 911);
        String db = quote(database);
        if (!hasRole(s.h2, s.suid, "sa_role")
                && count(s.h2, "SELECT COUNT(*) FROM " + db + ".sysusers WHERE suid = ? OR name = 'guest'", s.suid) == 0
                && count(s.h2, "SELECT COUNT(*) FROM " + db + ".sysalternates WHERE suid = ?", s.suid) == 0)
            throw error("Server user id " + s.suid + " is not a valid user in database '" + database + "'", 10351);
        try (Statement st = s.h2.createStatement()) {
            st.execute("SET SCHEMA " + db);
        }
    }

    /** The login's details, one printed line each, as the connector reads them from the warnings. */
    static void displayLogin(Connection c, String pattern, Outcome out) throws SQLException {
        StringBuilder like = new StringBuilder();
        for (int i = 0; i < pattern.length(); i++) {
            char ch = pattern.charAt(i);
            if (ch == '[' && i + 2 < pattern.length() && pattern.charAt(i + 2) == ']') {
                like.append('\\').append(pattern.charAt(i + 1));
                i += 2;
            } else {
                like.append(ch == '\\' ? "\\\\" : String.valueOf(ch));
            }
        }
        boolean found = false;
        try (PreparedStatement ps = prepare(c, "SELECT suid, name, fullname, dbname, language, status, pwdate, passwdexp "
                + "FROM master.syslogins WHERE name LIKE ? ESCAPE '\\' ORDER BY name", like.toString());
                ResultSet rs = ps.executeQuery()) {
            while (rs.next()) {
                found = true;
                List<String> roles = new ArrayList<>();
                try (PreparedStatement r = prepare(c, "SELECT r.name FROM master.sysloginroles lr JOIN master.syssrvroles r "
                        + "ON r.srid = lr.srid WHERE lr.suid = ? ORDER BY r.name", rs.getInt(1)); ResultSet rr = r.executeQuery()) {
                    // Every role the login holds is printed as default ON, and no per-login
                    // default setting is read; Adaptive Server's sp_displaylogin shows default ON
                    // or default OFF for each role.
                    while (rr.next())
                        roles.add(rr.getString(1) + " (default ON)");
                }
                out.print("Suid: " + rs.getInt(1));
                out.print("Loginame: " + rs.getString(2));
                out.print("Fullname: " + nz(rs.getString(3)));
                out.print("Default Database: " + rs.getString(4));
                out.print("Default Language: " + nz(rs.getString(5)));
                out.print("Configured Authorization: " + String.join(", ", roles));
                out.print("Locked: " + ((rs.getInt(6) & 2) != 0 ? "YES" : "NO"));
                out.print("Date of Last Password Change: " + nz(rs.getTimestamp(7)));
                out.print("Password expiration interval: " + rs.getInt(8));
                out.print("Password expired: " + (expired(rs.getInt(6), rs.getTimestamp(7), rs.getInt(8)) ? "YES" : "NO"));
                out.print("Minimum password length: " + minimumPasswordLength(c));
            }
        }
        if (!found)
            throw error("No login with the specified name exists.", 17231);
    }

    static void grantRole(Session s, boolean grant, List<String> roles, String grantee) throws SQLException {
        Connection c = s.h2;
        Integer login = grantee == null ? null : suid(c, grantee), granteeRole = grantee == null ? null : role(c, grantee);
        if (login == null && granteeRole == null)
            throw error("No login or role named '" + grantee + "'.", 17336);
        for (String name : roles) {
            Integer srid = role(c, name);
            if (srid == null)
                throw error("Role '" + name + "' does not exist.", 17337);
            String table = login != null ? "master.sysloginroles WHERE suid = ?" : "master.sysrolegrants WHERE grantee_srid = ?";
            Object who = login != null ? login : granteeRole;
            boolean held = count(c, "SELECT COUNT(*) FROM " + table + " AND srid = ?", who, srid) > 0;
            if (grant && !held && login != null)
                update(c, "INSERT INTO master.sysloginroles (suid, srid) VALUES (?, ?)", login, srid);
            else if (grant && !held) {
                if (srid.equals(granteeRole))
                    throw error("A role can't be granted to itself.", 17338);
                update(c, "INSERT INTO master.sysrolegrants (grantee_srid, srid) VALUES (?, ?)", granteeRole, srid);
            } else if (!grant && !held)
                throw error("Role '" + name + "' has not been granted to '" + grantee + "'.", 17339);
            else if (!grant)
                update(c, "DELETE FROM " + table + " AND srid = ?", who, srid);
        }
    }

    static void createRole(Session s, String name, String password) throws SQLException {
        if (name == null || role(s.h2, name) != null)
            throw error("A role named '" + name + "' already exists.", 17340);
        Object[] max = row(s.h2, "SELECT COALESCE(MAX(srid), 0) FROM master.syssrvroles");
        update(s.h2, "INSERT INTO master.syssrvroles (srid, name, password, pwdate) VALUES (?, ?, HASH('SHA-256', "
                + "STRINGTOUTF8(?)), CURRENT_TIMESTAMP)", Math.max(((Number) max[0]).intValue(), 31) + 1, name, password);
    }

    /** Drops a role that is not one of the system's (srid below 32), with its grants. */
    static void dropRole(Session s, String name) throws SQLException {
        Integer srid = role(s.h2, name);
        if (srid == null)
            throw error("Role '" + name + "' does not exist.", 17337);
        if (srid < 32)
            throw error("The system role '" + name + "' can't be dropped.", 17341);
        update(s.h2, "DELETE FROM master.syssrvroles WHERE srid = ?", srid);
    }

    /**
     * Drops a login that is no user and has no alias in any database; "with override" drops those
     * users and aliases with it.
     */
    static void dropLogin(Session s, String name, boolean override) throws SQLException {
        Connection c = s.h2;
        String login = login(c, name);
        if (login.equals(s.name))
            throw error("A login can't drop itself.", 17342);
        int suid = suid(c, login);
        List<String> databases = new ArrayList<>();
        try (PreparedStatement ps = prepare(c, "SELECT name FROM master.sysdatabases ORDER BY dbid"); ResultSet rs = ps.executeQuery()) {
            while (rs.next())
                databases.add(rs.getString(1));
        }
        for (String db : databases) {
            String q = quote(db);
            if (count(c, "SELECT COUNT(*) FROM " + q + ".sysusers WHERE suid = ?", suid)
                    + count(c, "SELECT COUNT(*) FROM " + q + ".sysalternates WHERE suid = ?", suid) == 0)
                continue;
            if (!override)
                throw error("The login '" + login + "' is a user or has an alias in database '" + db
                        + "'; drop it there first, or drop the login with override.", 17343);
            update(c, "DELETE FROM " + q + ".sysusers WHERE suid = ?", suid);
            update(c, "DELETE FROM " + q + ".sysalternates WHERE suid = ?", suid);
        }
        update(c, "DELETE FROM master.syslogins WHERE suid = ?", suid);
    }

    // ---- the server's functions (declared as H2 aliases by SybaseServer) ----

    /** SUSER_NAME(suid): the name of the login. */
    public static String suserName(Connection c, Integer suid) throws SQLException {
        Object[] row = row(c, "SELECT name FROM master.syslogins WHERE suid = ?", suid);
        return row == null ? null : (String) row[0];
    }

    /** USER_NAME(uid): the name of the user or group of the current database. */
    public static String userName(Connection c, Integer uid) throws SQLException {
        Object[] row = row(c, "SELECT name FROM sysusers WHERE uid = ?", uid);
        return row == null ? null : (String) row[0];
    }

    // ---- rules and look-ups ----

    static boolean expired(Connection c, String login) throws SQLException {
        Object[] row = row(c, "SELECT status, pwdate, passwdexp FROM master.syslogins WHERE name = ?", login);
        return row != null && expired(((Number) row[0]).intValue(), (Timestamp) row[1], ((Number) row[2]).intValue());
    }

    /** Expired: marked so (status 4), or older than the login's password expiration interval. */
    static boolean expired(int status, Timestamp pwdate, int days) {
        return (status & 4) != 0
                || (days > 0 && pwdate != null && pwdate.getTime() + days * 86_400_000L < System.currentTimeMillis());
    }

    static void setPassword(Connection c, String login, String password) throws SQLException {
        update(c, "UPDATE master.syslogins SET password = HASH('SHA-256', STRINGTOUTF8(?)), pwdate = CURRENT_TIMESTAMP, "
                + "status = BITAND(status, -5) WHERE name = ?", password, login);
    }

    static int minimumPasswordLength(Connection c) throws SQLException {
        Object[] row = row(c, "SELECT curr_value FROM master.syspasswordpolicy WHERE policy_option = 'minimum password length'");
        return row == null ? 0 : ((Number) row[0]).intValue();
    }

    static void checkPassword(Connection c, String password) throws SQLException {
        int min = minimumPasswordLength(c);
        if (password == null || password.length() < min)
            throw error("The password must be at least " + min + " characters long.", 10314);
    }

    static void checkDatabase(Connection c, String db) throws SQLException {
        if (count(c, "SELECT COUNT(*) FROM master.sysdatabases WHERE name = ?", db) == 0)
            throw error("Database '" + db + "' does not exist.", 911);
    }

    /** us_english is the server's own language; others must be installed (master.syslanguages). */
    static void checkLanguage(Connection c, String language) throws SQLException {
        if (language != null && !language.equals("us_english")
                && count(c, "SELECT COUNT(*) FROM master.syslanguages WHERE name = ?", language) == 0)
            throw error("Language '" + language + "' is not installed.", 17344);
    }

    static boolean hasRole(Connection c, int suid, String role) throws SQLException {
        return count(c, "SELECT COUNT(*) FROM master.sysloginroles lr JOIN master.syssrvroles r ON r.srid = lr.srid "
                + "WHERE lr.suid = ? AND r.name = ?", suid, role) > 0;
    }

    static Integer suid(Connection c, String login) throws SQLException {
        Object[] row = row(c, "SELECT suid FROM master.syslogins WHERE name = ?", login);
        return row == null ? null : ((Number) row[0]).intValue();
    }

    /** The login's name, which must exist. */
    static String login(Connection c, String login) throws SQLException {
        if (suid(c, login) == null)
            throw error("No login with the specified name '" + login + "' exists.", 17231);
        return login;
    }

    static Integer role(Connection c, String name) throws SQLException {
        Object[] row = row(c, "SELECT srid FROM master.syssrvroles WHERE name = ?", name);
        return row == null ? null : ((Number) row[0]).intValue();
    }

    /** The id of a group of the current database (public is 0, others from 16384). */
    static int group(Connection c, String name) throws SQLException {
        Object[] row = row(c, "SELECT uid FROM sysusers WHERE name = ? AND uid = gid AND (uid = 0 OR uid BETWEEN 16384 AND 1048576)", name);
        if (row == null)
            throw error("No group named '" + name + "' in database '" + currentDatabase(c) + "'.", 17345);
        return ((Number) row[0]).intValue();
    }

    static String currentDatabase(Connection c) throws SQLException {
        return (String) row(c, "SELECT SCHEMA()")[0];
    }

    // ---- parsing a server statement ----

    /** Tokens: {"word", text}, {"value", value} for a parameter or a quoted text, {",", null}. */
    static List<Object[]> tokens(String sql, Map<Integer, Object> params) throws SQLException {
        List<Object[]> t = new ArrayList<>();
        int n = 0;
        for (int i = 0; i < sql.length();) {
            char ch = sql.charAt(i);
            if (Character.isWhitespace(ch)) {
                i++;
            } else if (ch == ',') {
                t.add(new Object[] {",", null});
                i++;
            } else if (ch == '?') {
                t.add(new Object[] {"value", params.get(++n)});
                i++;
            } else if (ch == '\'' || ch == '"') {
                StringBuilder v = new StringBuilder();
                int j = i + 1;
                for (; j < sql.length(); j++) {
                    if (sql.charAt(j) == ch && j + 1 < sql.length() && sql.charAt(j + 1) == ch)
                        v.append(sql.charAt(j++));
                    else if (sql.charAt(j) == ch)
                        break;
                    else
                        v.append(sql.charAt(j));
                }
                if (j >= sql.length())
                    throw error("Unclosed quote in " + sql, 105);
                t.add(new Object[] {"value", v.toString()});
                i = j + 1;
            } else {
                int j = i;
                while (j < sql.length() && !Character.isWhitespace(sql.charAt(j)) && ",?'\"".indexOf(sql.charAt(j)) < 0)
                    j++;
                t.add(new Object[] {"word", sql.substring(i, j)});
                i = j;
            }
        }
        return t;
    }

    /** The keyword at the index, lower-cased ("" when there is none or it is no keyword). */
    static String word(List<Object[]> t, int i) {
        return i < t.size() && t.get(i)[0].equals("word") ? ((String) t.get(i)[1]).toLowerCase() : "";
    }

    /** The argument at the index: a value, or a bare word as written (NULL is null). */
    static String arg(List<Object[]> t, int i) {
        if (i >= t.size() || t.get(i)[0].equals(","))
            return null;
        Object v = t.get(i)[1];
        return v == null || (t.get(i)[0].equals("word") && "null".equalsIgnoreCase((String) v)) ? null : v.toString();
    }

    /** The comma-separated arguments from index from to index to. */
    static List<String> args(List<Object[]> t, int from, int to) {
        List<String> a = new ArrayList<>();
        boolean open = true;
        for (int i = from; i < to; i++) {
            if (t.get(i)[0].equals(",")) {
                if (open)
                    a.add(null);
                open = true;
            } else if (open) {
                a.add(arg(t, i));
                open = false;
            }
        }
        return a;
    }

    static String need(List<String> a, int i, String what) throws SQLException {
        if (i >= a.size() || a.get(i) == null)
            throw error("The " + what + " is missing.", 201);
        return a.get(i);
    }

    // ---- SQL helpers ----

    static SQLException error(String message, int number) {
        return new SQLException(message, "ZZZZZ", number);
    }

    static String quote(String identifier) {
        return "\"" + identifier.replace("\"", "\"\"") + "\"";
    }

    static String nz(Object o) {
        return o == null ? "" : o.toString();
    }

    static PreparedStatement prepare(Connection c, String sql, Object... args) throws SQLException {
        PreparedStatement ps = c.prepareStatement(sql);
        for (int i = 0; i < args.length; i++)
            ps.setObject(i + 1, args[i]);
        return ps;
    }

    static int update(Connection c, String sql, Object... args) throws SQLException {
        try (PreparedStatement ps = prepare(c, sql, args)) {
            return ps.executeUpdate();
        }
    }

    static int count(Connection c, String sql, Object... args) throws SQLException {
        return ((Number) row(c, sql, args)[0]).intValue();
    }

    static Object[] row(Connection c, String sql, Object... args) throws SQLException {
        try (PreparedStatement ps = prepare(c, sql, args); ResultSet rs = ps.executeQuery()) {
            if (!rs.next())
                return null;
            Object[] row = new Object[rs.getMetaData().getColumnCount()];
            for (int i = 0; i < row.length; i++)
                row[i] = rs.getObject(i + 1);
            return row;
        }
    }

    /** The procedure's result set, left open for the caller (closed with the call). */
    static void query(Connection c, Outcome out, String sql, Object... args) throws SQLException {
        out.statement = prepare(c, sql, args);
        out.result = out.statement.executeQuery();
    }
}
