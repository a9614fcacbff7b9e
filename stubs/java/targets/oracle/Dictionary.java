// Part of the Oracle stand-in (see OracleDriver): Oracle's statements on users, roles and grants, which H2
// can't parse, carried out on the dictionary tables of OracleDatabase (stubs/db/oracle) with Oracle's
// checks and errors: CREATE/ALTER/DROP USER, CREATE/ALTER/DROP ROLE, GRANT and REVOKE of system
// privileges, roles and SYSDBA/SYSOPER/SYSASM, REVOKE of object privileges. Every check runs before the
// first change, so a statement that fails changes nothing.
package targets.oracle;

import java.sql.Connection;
import java.sql.Date;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

class Dictionary {

    /** The administrative privileges, kept in V$PWFILE_USERS under a column of their name. */
    static final List<String> PWFILE = List.of("SYSDBA", "SYSOPER", "SYSASM");

    final Connection c;
    final String sessionUser;
    List<String> t;
    int pos;

    Dictionary(Connection c, String sessionUser) {
        this.c = c;
        this.sessionUser = sessionUser;
    }

    /** Whether the statement is one of those carried out here. */
    static boolean handles(String sql) {
        List<String> t = OracleDriver.tokens(sql);
        if (t.isEmpty())
            return false;
        String first = t.get(0);
        if (isWord(first, "GRANT") || isWord(first, "REVOKE"))
            return true;
        return t.size() > 1 && (isWord(first, "CREATE") || isWord(first, "ALTER") || isWord(first, "DROP"))
                && (isWord(t.get(1), "USER") || isWord(t.get(1), "ROLE"));
    }

    /**
     * Every statement here runs without checking that the session user holds the privilege it
     * needs. Oracle requires, for example, CREATE USER to create a user, and the privilege or role
     * with ADMIN OPTION (or an ANY privilege) to grant it.
     */
    void run(String sql) throws SQLException {
        t = OracleDriver.tokens(sql);
        while (!t.isEmpty() && t.get(t.size() - 1).equals(";"))
            t.remove(t.size() - 1);
        pos = 0;
        String verb = next().toUpperCase();
        switch (verb) {
        case "CREATE":
            if (accept("USER"))
                createUser();
            else if (accept("ROLE"))
                createRole();
            break;
        case "ALTER":
            if (accept("USER"))
                alterUser();
            else if (accept("ROLE"))
                alterRole();
            break;
        case "DROP":
            if (accept("USER"))
                dropUser();
            else if (accept("ROLE"))
                dropRole();
            break;
        case "GRANT":
            grant();
            break;
        default:
            revoke();
        }
        if (peek() != null)
            throw ora(922, "missing or invalid option");
    }

    // ---- users ----

    /** The clauses of CREATE USER and ALTER USER. */
    static class UserClauses {
        String auth, password, externalName, defaultTablespace, temporaryTablespace, profile;
        boolean expire;
        Boolean lock;
        Map<String, Long> quotas = new LinkedHashMap<>();
    }

    UserClauses userClauses() throws SQLException {
        UserClauses u = new UserClauses();
        while (peek() != null) {
            if (accept("IDENTIFIED")) {
                if (accept("BY")) {
                    u.auth = "PASSWORD";
                    u.password = unquote(next(), '"');
                } else if (accept("EXTERNALLY") || accept("GLOBALLY")) {
                    u.auth = isWord(t.get(pos - 1), "EXTERNALLY") ? "EXTERNAL" : "GLOBAL";
                    if (accept("AS"))
                        u.externalName = unquote(next(), '\'');
                } else
                    throw ora(922, "missing or invalid option");
            } else if (accept("DEFAULT")) {
                expect("TABLESPACE");
                u.defaultTablespace = name(next());
            } else if (accept("TEMPORARY")) {
                expect("TABLESPACE");
                u.temporaryTablespace = name(next());
            } else if (accept("QUOTA")) {
                String size = next();
                if (size.matches("\\d+") && peek() != null && peek().matches("(?i)[KMGTPE]"))
                    size += next();
                expect("ON");
                u.quotas.put(name(next()), bytes(size));
            } else if (accept("PROFILE")) {
                u.profile = name(next());
            } else if (accept("PASSWORD")) {
                expect("EXPIRE");
                u.expire = true;
            } else if (accept("ACCOUNT")) {
                if (accept("LOCK"))
                    u.lock = true;
                else {
                    expect("UNLOCK");
                    u.lock = false;
                }
            } else
                throw ora(922, "missing or invalid option");
        }
        return u;
    }

    static long bytes(String size) throws SQLException {
        if (size.equalsIgnoreCase("UNLIMITED"))
            return -1;
        Matcher m = Pattern.compile("(\\d+)([KMGTPE]?)", Pattern.CASE_INSENSITIVE).matcher(size);
        if (!m.matches())
            throw ora(2187, "invalid quota specification");
        long n = Long.parseLong(m.group(1));
        return m.group(2).isEmpty() ? n : n << (10 * ("KMGTPE".indexOf(m.group(2).toUpperCase()) + 1));
    }

    void checkUserClauses(UserClauses u) throws SQLException {
        for (String ts : new String[] {u.defaultTablespace, u.temporaryTablespace})
            checkTablespace(ts);
        for (String ts : u.quotas.keySet())
            checkTablespace(ts);
        if (u.profile != null && count("SELECT COUNT(*) FROM SYS.DBA_PROFILES WHERE PROFILE = ?", u.profile) == 0)
            throw ora(2380, "profile " + u.profile + " does not exist");
    }

    void checkTablespace(String ts) throws SQLException {
        if (ts != null && count("SELECT COUNT(*) FROM SYS.DBA_TABLESPACES WHERE TABLESPACE_NAME = ?", ts) == 0)
            throw ora(959, "tablespace '" + ts + "' does not exist");
    }

    void createUser() throws SQLException {
        String user = name(next());
        UserClauses u = userClauses();
        if (isUser(user) || isRole(user))
            throw ora(1920, "user name '" + user + "' conflicts with another user or role name");
        checkUserClauses(u);
        boolean locked = Boolean.TRUE.equals(u.lock);
        Date today = new Date(System.currentTimeMillis());
        int id = count("SELECT COALESCE(MAX(USER_ID), 100) + 1 FROM SYS.DBA_USERS");
        update("INSERT INTO SYS.DBA_USERS (USERNAME, USER_ID, ACCOUNT_STATUS, LOCK_DATE, EXPIRY_DATE, DEFAULT_TABLESPACE,"
                + " TEMPORARY_TABLESPACE, CREATED, PROFILE, AUTHENTICATION_TYPE, EXTERNAL_NAME)"
                + " VALUES (?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?)", user, id, status(u.expire, locked), locked ? today : null,
                u.expire ? today : null, u.defaultTablespace != null ? u.defaultTablespace : "USERS",
                u.temporaryTablespace != null ? u.temporaryTablespace : "TEMP", today,
                u.profile != null ? u.profile : "DEFAULT", u.auth != null ? u.auth : "NONE", u.externalName);
        setPassword(user, u.password);
        setQuotas(user, u.quotas);
    }

    void alterUser() throws SQLException {
        String user = name(next());
        UserClauses u = userClauses();
        String status;
        Date lockDate, expiryDate;
        try (PreparedStatement s = prepare("SELECT ACCOUNT_STATUS, LOCK_DATE, EXPIRY_DATE FROM SYS.DBA_USERS"
                + " WHERE USERNAME = ?", user); ResultSet r = s.executeQuery()) {
            if (!r.next())
                throw ora(1918, "user '" + user + "' does not exist");
            status = r.getString(1);
            lockDate = r.getDate(2);
            expiryDate = r.getDate(3);
        }
        checkUserClauses(u);
        Date today = new Date(System.currentTimeMillis());
        boolean expired = status.contains("EXPIRED"), locked = status.contains("LOCKED");
        if (u.auth != null) {
            // a new password opens an expired account
            if (u.auth.equals("PASSWORD")) {
                expired = false;
                expiryDate = null;
            }
            update("UPDATE SYS.DBA_USERS SET AUTHENTICATION_TYPE = ?, EXTERNAL_NAME = ? WHERE USERNAME = ?", u.auth,
                    u.externalName, user);
            setPassword(user, u.password);
        }
        if (u.expire && !expired) {
            expired = true;
            expiryDate = today;
        }
        if (u.lock != null) {
            lockDate = u.lock ? (locked ? lockDate : today) : null;
            locked = u.lock;
        }
        update("UPDATE SYS.DBA_USERS SET ACCOUNT_STATUS = ?, LOCK_DATE = ?, EXPIRY_DATE = ?,"
                + " DEFAULT_TABLESPACE = COALESCE(?, DEFAULT_TABLESPACE),"
                + " TEMPORARY_TABLESPACE = COALESCE(?, TEMPORARY_TABLESPACE), PROFILE = COALESCE(?, PROFILE)"
                + " WHERE USERNAME = ?", status(expired, locked), lockDate, expiryDate, u.defaultTablespace,
                u.temporaryTablespace, u.profile, user);
        setQuotas(user, u.quotas);
    }

    static String status(boolean expired, boolean locked) {
        return expired && locked ? "EXPIRED & LOCKED" : expired ? "EXPIRED" : locked ? "LOCKED" : "OPEN";
    }

    void setPassword(String user, String password) throws SQLException {
        if (password == null)
            update("MERGE INTO SYS.\"USER$\" (NAME, PASSWORD) KEY (NAME) VALUES (?, NULL)", user);
        else
            update("MERGE INTO SYS.\"USER$\" (NAME, PASSWORD) KEY (NAME) VALUES (?, RAWTOHEX(HASH('SHA-256', ?)))",
                    user, password);
    }

    void setQuotas(String user, Map<String, Long> quotas) throws SQLException {
        for (Map.Entry<String, Long> q : quotas.entrySet())
            update("MERGE INTO SYS.DBA_TS_QUOTAS (TABLESPACE_NAME, USERNAME, MAX_BYTES) KEY (TABLESPACE_NAME, USERNAME)"
                    + " VALUES (?, ?, ?)", q.getKey(), user, q.getValue());
    }

    /**
     * Oracle refuses to drop a user who is currently connected, with ORA-01940. This stub makes no
     * such check and drops the user regardless of open sessions.
     */
    void dropUser() throws SQLException {
        String user = name(next());
        boolean cascade = accept("CASCADE");
        if (!isUser(user))
            throw ora(1918, "user '" + user + "' does not exist");
        if (!cascade && count("SELECT COUNT(*) FROM SYS.DBA_OBJECTS WHERE OWNER = ?", user) > 0)
            throw ora(1922, "CASCADE must be specified to drop '" + user + "'");
        // the user's objects take the grants on them along
        update("DELETE FROM SYS.DBA_OBJECTS WHERE OWNER = ?", user);
        dropGrantsOf(user);
        update("DELETE FROM SYS.\"V$PWFILE_USERS\" WHERE USERNAME = ?", user);
        update("DELETE FROM SYS.DBA_USERS WHERE USERNAME = ?", user);
    }

    void dropGrantsOf(String grantee) throws SQLException {
        update("DELETE FROM SYS.DBA_TAB_PRIVS WHERE GRANTEE = ?", grantee);
        update("DELETE FROM SYS.DBA_SYS_PRIVS WHERE GRANTEE = ?", grantee);
        update("DELETE FROM SYS.DBA_ROLE_PRIVS WHERE GRANTEE = ?", grantee);
    }

    // ---- roles ----

    /** PASSWORD_REQUIRED and AUTHENTICATION_TYPE of the role's IDENTIFIED clause; null without one. */
    String[] roleAuthentication() throws SQLException {
        if (accept("NOT")) {
            expect("IDENTIFIED");
            return new String[] {"NO", "NONE"};
        }
        if (!accept("IDENTIFIED"))
            return null;
        if (accept("BY")) {
            // The role's password is read and discarded, and nothing stores it. Oracle keeps it so
            // that SET ROLE can require it.
            next();
            return new String[] {"YES", "PASSWORD"};
        }
        if (accept("EXTERNALLY"))
            return new String[] {"EXTERNAL", "EXTERNAL"};
        expect("GLOBALLY");
        return new String[] {"GLOBAL", "GLOBAL"};
    }

    void createRole() throws SQLException {
        String role = name(next());
        String[] auth = roleAuthentication();
        if (isUser(role) || isRole(role))
            throw ora(1921, "role name '" + role + "' conflicts with another user or role name");
        if (auth == null)
            auth = new String[] {"NO", "NONE"};
        int id = count("SELECT COALESCE(MAX(ROLE_ID), 100) + 1 FROM SYS.DBA_ROLES");
        update("INSERT INTO SYS.DBA_ROLES (ROLE, ROLE_ID, PASSWORD_REQUIRED, AUTHENTICATION_TYPE) VALUES (?, ?, ?, ?)",
                role, id, auth[0], auth[1]);
    }

    void alterRole() throws SQLException {
        String role = name(next());
        String[] auth = roleAuthentication();
        if (auth == null)
            throw ora(922, "missing or invalid option");
        if (!isRole(role))
            throw ora(1919, "role '" + role + "' does not exist");
        update("UPDATE SYS.DBA_ROLES SET PASSWORD_REQUIRED = ?, AUTHENTICATION_TYPE = ? WHERE ROLE = ?", auth[0],
                auth[1], role);
    }

    void dropRole() throws SQLException {
        String role = name(next());
        if (!isRole(role))
            throw ora(1919, "role '" + role + "' does not exist");
        dropGrantsOf(role);
        // its grants to users and roles go with it (ON DELETE CASCADE)
        update("DELETE FROM SYS.DBA_ROLES WHERE ROLE = ?", role);
    }

    // ---- grants ----

    /** A privilege or role of a GRANT or REVOKE: kind PWFILE, SYSPRIV or ROLE, and its name. */
    static class Grantable {
        final String kind, name;

        Grantable(String kind, String name) {
            this.kind = kind;
            this.name = name;
        }
    }

    /** The comma-separated items up to one of the words; each a quoted name or words joined by one space. */
    List<String> items(String... until) throws SQLException {
        List<String> items = new ArrayList<>();
        StringBuilder item = new StringBuilder();
        while (true) {
            String tok = peek();
            boolean end = tok == null;
            for (String u : until)
                end |= isWord(tok, u);
            if (end || tok.equals(",")) {
                if (item.length() == 0)
                    throw ora(990, "missing or invalid privilege");
                items.add(item.toString());
                item.setLength(0);
                if (end)
                    return items;
                pos++;
                continue;
            }
            pos++;
            if (item.length() > 0)
                item.append(' ');
            item.append(tok.startsWith("\"") ? tok : tok.toUpperCase());
        }
    }

    List<String> grantees() throws SQLException {
        List<String> grantees = new ArrayList<>();
        do {
            String g = name(next());
            if (!isUser(g) && !isRole(g))
                throw ora(1917, "user or role '" + g + "' does not exist");
            grantees.add(g);
        } while (accept(","));
        return grantees;
    }

    Grantable resolve(String item) throws SQLException {
        if (!item.startsWith("\"")) {
            if (PWFILE.contains(item))
                return new Grantable("PWFILE", item);
            if (count("SELECT COUNT(*) FROM SYS.SYSTEM_PRIVILEGE_MAP WHERE NAME = ?", item) > 0)
                return new Grantable("SYSPRIV", item);
            if (item.indexOf(' ') >= 0)
                throw ora(990, "missing or invalid privilege");
        }
        String role = name(item);
        if (!isRole(role))
            throw ora(1919, "role '" + role + "' does not exist");
        return new Grantable("ROLE", role);
    }

    void grant() throws SQLException {
        List<String> items = items("TO", "ON");
        if (accept("ON"))
            throw new SQLException("The Oracle stand-in grants no object privileges", "0A000");
        expect("TO");
        List<String> grantees = grantees();
        boolean admin = false;
        if (accept("WITH")) {
            expect("ADMIN");
            expect("OPTION");
            admin = true;
        }
        List<Grantable> grants = new ArrayList<>();
        for (String item : items) {
            Grantable g = resolve(item);
            // This only catches a role granted directly to itself, such as GRANT R TO R. Oracle
            // also reports ORA-01934 for indirect cycles, for example granting A to B after B was
            // granted to A; this stub accepts those.
            if (g.kind.equals("ROLE") && grantees.contains(g.name))
                throw ora(1934, "circular role grant detected");
            grants.add(g);
        }
        for (String grantee : grantees) {
            for (Grantable g : grants) {
                switch (g.kind) {
                case "PWFILE":
                    update("MERGE INTO SYS.\"V$PWFILE_USERS\" (USERNAME, " + g.name + ") KEY (USERNAME) VALUES (?, 'TRUE')",
                            grantee);
                    break;
                case "SYSPRIV":
                    grant("SYS.DBA_SYS_PRIVS", "PRIVILEGE", grantee, g.name, admin);
                    break;
                default:
                    grant("SYS.DBA_ROLE_PRIVS", "GRANTED_ROLE", grantee, g.name, admin);
                }
            }
        }
    }

    /** A grant held already keeps its admin option; WITH ADMIN OPTION adds it. */
    void grant(String table, String column, String grantee, String name, boolean admin) throws SQLException {
        if (count("SELECT COUNT(*) FROM " + table + " WHERE GRANTEE = ? AND " + column + " = ?", grantee, name) > 0) {
            if (admin)
                update("UPDATE " + table + " SET ADMIN_OPTION = 'YES' WHERE GRANTEE = ? AND " + column + " = ?", grantee,
                        name);
        } else
            update("INSERT INTO " + table + " (GRANTEE, " + column + ", ADMIN_OPTION) VALUES (?, ?, ?)", grantee, name,
                    admin ? "YES" : "NO");
    }

    void revoke() throws SQLException {
        List<String> items = items("FROM", "ON");
        if (accept("ON")) {
            revokeObjectPrivileges(items);
            return;
        }
        expect("FROM");
        List<String> grantees = grantees();
        List<Grantable> grants = new ArrayList<>();
        for (String item : items)
            grants.add(resolve(item));
        for (String grantee : grantees) {
            for (Grantable g : grants) {
                boolean held = g.kind.equals("PWFILE")
                        ? count("SELECT COUNT(*) FROM SYS.\"V$PWFILE_USERS\" WHERE USERNAME = ? AND " + g.name + " = 'TRUE'",
                                grantee) > 0
                        : g.kind.equals("SYSPRIV")
                                ? count("SELECT COUNT(*) FROM SYS.DBA_SYS_PRIVS WHERE GRANTEE = ? AND PRIVILEGE = ?",
                                        grantee, g.name) > 0
                                : count("SELECT COUNT(*) FROM SYS.DBA_ROLE_PRIVS WHERE GRANTEE = ? AND GRANTED_ROLE = ?",
                                        grantee, g.name) > 0;
                if (!held && g.kind.equals("ROLE"))
                    throw ora(1951, "ROLE '" + g.name + "' not granted to '" + grantee + "'");
                if (!held)
                    throw ora(1952, "system privileges not granted to '" + grantee + "'");
            }
        }
        for (String grantee : grantees) {
            for (Grantable g : grants) {
                switch (g.kind) {
                case "PWFILE":
                    update("UPDATE SYS.\"V$PWFILE_USERS\" SET " + g.name + " = 'FALSE' WHERE USERNAME = ?", grantee);
                    update("DELETE FROM SYS.\"V$PWFILE_USERS\" WHERE USERNAME = ? AND SYSDBA = 'FALSE'"
                            + " AND SYSOPER = 'FALSE' AND SYSASM = 'FALSE'", grantee);
                    break;
                case "SYSPRIV":
                    update("DELETE FROM SYS.DBA_SYS_PRIVS WHERE GRANTEE = ? AND PRIVILEGE = ?", grantee, g.name);
                    break;
                default:
                    update("DELETE FROM SYS.DBA_ROLE_PRIVS WHERE GRANTEE = ? AND GRANTED_ROLE = ?", grantee, g.name);
                }
            }
        }
    }

    /** REVOKE privileges ON [owner.]object FROM grantees: the grant of every grantor goes. */
    void revokeObjectPrivileges(List<String> privileges) throws SQLException {
        String first = next(), owner, object;
        if (!first.startsWith("\"") && first.indexOf('.') > 0) {
            owner = name(first.substring(0, first.indexOf('.')));
            object = name(first.substring(first.indexOf('.') + 1));
        } else if (peek() != null && peek().startsWith(".")) {
            owner = name(first);
            String rest = next();
            object = name(rest.equals(".") ? next() : rest.substring(1));
        } else {
            owner = sessionUser;
            object = name(first);
        }
        expect("FROM");
        List<String> grantees = grantees();
        if (count("SELECT COUNT(*) FROM SYS.DBA_OBJECTS WHERE OWNER = ? AND OBJECT_NAME = ?", owner, object) == 0)
            throw ora(942, "table or view does not exist");
        boolean all = privileges.size() == 1 && privileges.get(0).matches("ALL( PRIVILEGES)?");
        String where = " FROM SYS.DBA_TAB_PRIVS WHERE GRANTEE = ? AND OWNER = ? AND TABLE_NAME = ?"
                + (all ? "" : " AND PRIVILEGE = ?");
        for (String grantee : grantees)
            for (String p : privileges)
                if (count("SELECT COUNT(*)" + where, all ? new Object[] {grantee, owner, object}
                        : new Object[] {grantee, owner, object, p}) == 0)
                    throw ora(1927, "cannot REVOKE privileges you did not grant");
        for (String grantee : grantees)
            for (String p : privileges)
                update("DELETE" + where, all ? new Object[] {grantee, owner, object} : new Object[] {grantee, owner, object, p});
    }

    // ---- the tables ----

    boolean isUser(String name) throws SQLException {
        return count("SELECT COUNT(*) FROM SYS.DBA_USERS WHERE USERNAME = ?", name) > 0;
    }

    boolean isRole(String name) throws SQLException {
        return count("SELECT COUNT(*) FROM SYS.DBA_ROLES WHERE ROLE = ?", name) > 0;
    }

    PreparedStatement prepare(String sql, Object... args) throws SQLException {
        PreparedStatement s = c.prepareStatement(sql);
        for (int i = 0; i < args.length; i++)
            s.setObject(i + 1, args[i]);
        return s;
    }

    int count(String sql, Object... args) throws SQLException {
        try (PreparedStatement s = prepare(sql, args); ResultSet r = s.executeQuery()) {
            r.next();
            return r.getInt(1);
        }
    }

    int update(String sql, Object... args) throws SQLException {
        try (PreparedStatement s = prepare(sql, args)) {
            return s.executeUpdate();
        }
    }

    // ---- the words ----

    static SQLException ora(int code, String text) {
        return new SQLException(String.format("ORA-%05d: %s", code, text), "42000", code);
    }

    static boolean isWord(String token, String word) {
        return token != null && !token.startsWith("\"") && token.equalsIgnoreCase(word);
    }

    /** An Oracle name: a quoted one as written, an unquoted one in capitals. */
    static String name(String token) {
        return token.startsWith("\"") ? unquote(token, '"') : token.toUpperCase();
    }

    /** Quotes a name for SQL of the stand-in's own. */
    static String quote(String name) {
        return "\"" + name.replace("\"", "\"\"") + "\"";
    }

    /** A quoted token without its quotes (doubled quotes made single); any other token as it is. */
    static String unquote(String token, char quote) {
        if (token.length() > 1 && token.charAt(0) == quote && token.charAt(token.length() - 1) == quote)
            return token.substring(1, token.length() - 1).replace("" + quote + quote, "" + quote);
        return token;
    }

    String peek() {
        return pos < t.size() ? t.get(pos) : null;
    }

    String next() throws SQLException {
        if (pos >= t.size())
            throw ora(922, "missing or invalid option");
        return t.get(pos++);
    }

    boolean accept(String word) {
        if (isWord(peek(), word) || (word.equals(",") && ",".equals(peek()))) {
            pos++;
            return true;
        }
        return false;
    }

    void expect(String word) throws SQLException {
        if (!accept(word))
            throw ora(922, "missing or invalid option");
    }
}
