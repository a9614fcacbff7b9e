// Stand-in for SAP HANA's JDBC driver and for the part of a HANA server H2 has no form of (HANA can't run
// here; its served driver can't reach H2): takes HANA URLs (jdbc:sap://host:port/?databaseName=DB), signs
// the HANA user in against SYS.USERS and the stand-in's password store, and opens the H2 database of
// HANADatabase at that address. SQL runs on H2 as it is, with two rewrites of what H2 reads otherwise: the
// table alias USER (H2 takes user.x for its USER function) and the column labels of HANA's functions
// (H2 prefixes its aliases' schema: SYS.TO_DATE(VALID_FROM) is read as TO_DATE(VALID_FROM)). HANA's user
// statements, which H2 can't parse (CREATE [RESTRICTED] USER, ALTER USER, DROP USER, GRANT, REVOKE), are
// carried out here on the catalog tables, with parameterised SQL.
package targets.hana;

import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.sql.SQLFeatureNotSupportedException;
import java.sql.Statement;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.List;
import java.util.Properties;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.h2.api.ErrorCode;

import targets.ProxyDriver;

public class HANADriver extends ProxyDriver {

    public static final String PREFIX = "jdbc:sap://";
    static final String SYS_REPO = "_SYS_REPO";

    static {
        try {
            DriverManager.registerDriver(new HANADriver());
        } catch (SQLException e) {
            throw new ExceptionInInitializerError(e);
        }
    }

    public HANADriver() {
        super(PREFIX, 2);
    }

    /** H2's URL of a HANA URL: its host:port, the database named by databaseName (HXE when none). */
    static String h2Url(String url) {
        String rest = url.substring(PREFIX.length());
        Matcher end = Pattern.compile("[/?;]").matcher(rest);
        String hostPort = end.find() ? rest.substring(0, end.start()) : rest;
        Matcher db = Pattern.compile("[?&;]databaseName=([^&;]+)").matcher(rest);
        return "jdbc:h2:tcp://" + hostPort + "/mem:" + (db.find() ? db.group(1) : HANADatabase.DATABASE)
                + ";NON_KEYWORDS=USER,VALUE";
    }

    @Override
    public Connection connect(String url, Properties info) throws SQLException {
        if (!acceptsURL(url))
            return null;
        Properties admin = new Properties();
        admin.put("user", HANADatabase.H2_USER);
        admin.put("password", HANADatabase.H2_PASSWORD);
        Connection h2;
        try {
            h2 = org.h2.Driver.load().connect(h2Url(url) + ";SCHEMA=SYS", admin);
        } catch (SQLException e) {
            if (e.getErrorCode() == ErrorCode.CONNECTION_BROKEN_1)
                throw new SQLException("SAP DBTech JDBC: [-813]: Cannot connect to host [Connection refused: connect]",
                        "08S01", -813, e);
            throw e;
        }
        String user = identifier(info.getProperty("user", ""));
        // Only the password hash, deactivation and enabled password logon are checked; HANA also
        // refuses a user outside VALID_FROM/VALID_UNTIL, with client connect disabled or locked
        // after too many failed attempts, and it counts failed attempts, none of which happens
        // here.
        if (first(h2, "SELECT U.USER_NAME FROM SYS.USERS U JOIN SYS.P_USER_PASSWORD_ P ON P.USER_NAME = U.USER_NAME"
                + " WHERE U.USER_NAME = ? AND P.PASSWORD_HASH = HASH('SHA-256', ?) AND U.USER_DEACTIVATED = 'FALSE'"
                + " AND U.IS_PASSWORD_ENABLED = 'TRUE'", user, info.getProperty("password", "")) == null) {
            h2.close();
            throw new SQLException("SAP DBTech JDBC: [10]: authentication failed", "28000", 10);
        }
        return (Connection) proxy(Connection.class, (p, m, a) -> {
            String name = m.getName();
            if ((name.equals("prepareStatement") || name.equals("prepareCall")) && a[0] instanceof String) {
                if (isUserStatement((String) a[0]))
                    return proxy(m.getReturnType(), new Prepared(h2, user, (String) a[0]));
                a[0] = rewrite((String) a[0]);
            }
            Object result = call(h2, m, a);
            return result instanceof Statement ? proxy(m.getReturnType(), new Wrapped(h2, user, result)) : result;
        });
    }

    // ---- the proxies ----

    /** The table alias user as H2 reads it ("USER"), outside literals and quoted names. */
    static String rewrite(String sql) {
        StringBuilder sb = new StringBuilder();
        char quote = 0;
        for (int i = 0; i < sql.length(); i++) {
            char ch = sql.charAt(i);
            if (quote != 0) {
                if (ch == quote)
                    quote = 0;
            } else if (ch == '\'' || ch == '"') {
                quote = ch;
            } else if (sql.regionMatches(true, i, "user.", 0, 5)
                    && (i == 0 || !Character.isLetterOrDigit(sql.charAt(i - 1)) && sql.charAt(i - 1) != '_')) {
                sb.append("\"USER\".");
                i += 4;
                continue;
            }
            sb.append(ch);
        }
        return sb.toString();
    }

    /** A statement of H2: a user statement given to execute runs here; result sets read HANA's labels. */
    static class Wrapped implements InvocationHandler {
        final Connection h2;
        final String user;
        final Object statement;

        Wrapped(Connection h2, String user, Object statement) {
            this.h2 = h2;
            this.user = user;
            this.statement = statement;
        }

        @Override
        public Object invoke(Object p, Method m, Object[] a) throws Throwable {
            if (m.getName().startsWith("execute") && a != null && a[0] instanceof String) {
                if (isUserStatement((String) a[0])) {
                    run(h2, user, (String) a[0]);
                    return m.getReturnType() == boolean.class ? (Object) Boolean.FALSE
                            : m.getReturnType() == long.class ? (Object) 0L : m.getReturnType() == int.class ? (Object) 0 : null;
                }
                a[0] = rewrite((String) a[0]);
            }
            Object result = call(statement, m, a);
            return result instanceof ResultSet ? results((ResultSet) result) : result;
        }
    }

    /** A prepared user statement: runs at execute, gives no result set and one update count 0. */
    static class Prepared implements InvocationHandler {
        final Connection h2;
        final String user;
        final String sql;
        int updateCount = -1;
        boolean closed;

        Prepared(Connection h2, String user, String sql) {
            this.h2 = h2;
            this.user = user;
            this.sql = sql;
        }

        @Override
        public Object invoke(Object p, Method m, Object[] a) throws Throwable {
            switch (m.getName()) {
            case "execute":
            case "executeUpdate":
                run(h2, user, sql);
                updateCount = 0;
                return m.getName().equals("execute") ? (Object) Boolean.FALSE : (Object) 0;
            case "getUpdateCount":
                return updateCount;
            case "getMoreResults":
                updateCount = -1;
                return false;
            case "getResultSet":
            case "getWarnings":
            case "clearWarnings":
            case "clearParameters":
            // setMaxRows is ignored here, and calls outside this list, such as setQueryTimeout or
            // unwrap, throw, where a HANA statement takes them.
            case "setMaxRows":
                return null;
            case "close":
                closed = true;
                return null;
            case "isClosed":
                return closed;
            case "getConnection":
                // Gives the bare H2 connection, not the proxy the statement was prepared on,
                // whereas JDBC's getConnection returns the connection that made the statement.
                return h2;
            case "toString":
                return sql;
            default:
                throw new SQLFeatureNotSupportedException(m.getName() + " on " + sql);
            }
        }
    }

    /** A result set whose labels of function columns drop the schema H2 gives them. */
    static ResultSet results(ResultSet rs) {
        return (ResultSet) proxy(ResultSet.class, (p, m, a) -> {
            if (m.getName().equals("getMetaData")) {
                ResultSetMetaData md = rs.getMetaData();
                return proxy(ResultSetMetaData.class, (p2, m2, a2) -> m2.getName().equals("getColumnLabel")
                        || m2.getName().equals("getColumnName") ? label((String) call(md, m2, a2)) : call(md, m2, a2));
            }
            if (a != null && a[0] instanceof String && m.getParameterTypes()[0] == String.class) {
                int index = column(rs, (String) a[0]);
                if (m.getName().equals("findColumn"))
                    return index;
                Class<?>[] types = m.getParameterTypes().clone();
                types[0] = int.class;
                Object[] args = a.clone();
                args[0] = index;
                return call(rs, ResultSet.class.getMethod(m.getName(), types), args);
            }
            return call(rs, m, a);
        });
    }

    static String label(String label) {
        return label == null ? null : label.replaceFirst("^SYS\\.(?=\\w+\\()", "");
    }

    static int column(ResultSet rs, String label) throws SQLException {
        ResultSetMetaData md = rs.getMetaData();
        for (int i = 1; i <= md.getColumnCount(); i++)
            if (label(md.getColumnLabel(i)).equalsIgnoreCase(label))
                return i;
        return rs.findColumn(label);
    }

    // ---- HANA's user statements on the catalog tables ----

    static final Pattern USER_STATEMENT = Pattern.compile(
            "\\s*(CREATE\\s+(RESTRICTED\\s+)?USER|ALTER\\s+USER|DROP\\s+USER|GRANT|REVOKE)\\s.*",
            Pattern.CASE_INSENSITIVE | Pattern.DOTALL);
    static final Pattern TOKEN = Pattern.compile("\\s*(\"(?:[^\"]|\"\")*\"|'(?:[^']|'')*'|[A-Za-z0-9_#$]+|[.,=;()])");

    static boolean isUserStatement(String sql) {
        return USER_STATEMENT.matcher(sql).matches();
    }

    /** The words, quoted names, literals and signs of a statement. */
    static class Tokens {
        final List<String> tokens = new ArrayList<>();
        int next;

        Tokens(String sql) throws SQLException {
            Matcher m = TOKEN.matcher(sql);
            int pos = 0;
            while (pos < sql.length() && m.region(pos, sql.length()).lookingAt()) {
                tokens.add(m.group(1));
                pos = m.end();
            }
            if (!sql.substring(pos).trim().isEmpty())
                throw syntax(sql.substring(pos).trim());
            while (!tokens.isEmpty() && tokens.get(tokens.size() - 1).equals(";"))
                tokens.remove(tokens.size() - 1);
        }

        boolean atEnd() {
            return next >= tokens.size();
        }

        String peek() {
            return atEnd() ? "end of statement" : tokens.get(next);
        }

        /** Takes the words if they come next (any case). */
        boolean accept(String... words) {
            for (int i = 0; i < words.length; i++)
                if (next + i >= tokens.size() || !tokens.get(next + i).equalsIgnoreCase(words[i]))
                    return false;
            next += words.length;
            return true;
        }

        void expect(String... words) throws SQLException {
            if (!accept(words))
                throw syntax(peek());
        }

        String take() throws SQLException {
            if (atEnd())
                throw syntax(peek());
            return tokens.get(next++);
        }

        /** A name: a quoted one as written, an ordinary one upper-cased. */
        String name() throws SQLException {
            String t = take();
            if (t.startsWith("'") || !t.matches("\"[\\s\\S]*|[A-Za-z0-9_#$]+"))
                throw syntax(t);
            return identifier(t);
        }

        /** A password: a quoted one as written, an ordinary one as it stands. */
        String password() throws SQLException {
            String t = take();
            return t.startsWith("\"") ? identifier(t) : t;
        }

        String literal() throws SQLException {
            String t = take();
            if (!t.startsWith("'"))
                throw syntax(t);
            return t.substring(1, t.length() - 1).replace("''", "'");
        }

        /** NOW, FOREVER (none) or a timestamp or date literal. */
        Timestamp time() throws SQLException {
            if (accept("NOW"))
                return new Timestamp(System.currentTimeMillis());
            if (accept("FOREVER"))
                return null;
            String t = literal().trim();
            try {
                return Timestamp.valueOf(t.length() == 10 ? t + " 00:00:00" : t);
            } catch (IllegalArgumentException e) {
                throw error(303, "invalid DATE, TIME or TIMESTAMP value: " + t);
            }
        }
    }

    static String identifier(String t) {
        return t.startsWith("\"") ? t.substring(1, t.length() - 1).replace("\"\"", "\"") : t.toUpperCase();
    }

    static SQLException error(int code, String text) {
        return new SQLException("SAP DBTech JDBC: [" + code + "]: " + text, "HY000", code);
    }

    static SQLException syntax(String near) {
        return new SQLException("SAP DBTech JDBC: [257]: sql syntax error: incorrect syntax near \"" + near + "\"",
                "42000", 257);
    }

    /** Carries out a user statement as the user signed in. */
    static void run(Connection c, String user, String sql) throws SQLException {
        Tokens t = new Tokens(sql);
        if (t.accept("CREATE")) {
            boolean restricted = t.accept("RESTRICTED");
            t.expect("USER");
            String name = t.name();
            if (first(c, "SELECT USER_NAME FROM SYS.USERS WHERE USER_NAME = ?", name) != null)
                throw error(331, "user name already exists: " + name);
            update(c, "INSERT INTO SYS.USERS (USER_NAME, USER_ID, CREATOR, CREATE_TIME, VALID_FROM, IS_PASSWORD_ENABLED,"
                    + " IS_RESTRICTED, IS_CLIENT_CONNECT_ENABLED) VALUES (?, NEXT VALUE FOR SYS.USER_ID_SEQ, ?,"
                    + " CURRENT_TIMESTAMP, CURRENT_TIMESTAMP, 'FALSE', ?, ?)", name, user, flag(restricted), flag(!restricted));
            if (!restricted) {
                grantRole(c, "SYS", null, "PUBLIC", name);
                ownSchema(c, name, true);
            }
            alter(c, name, t);
        } else if (t.accept("ALTER", "USER")) {
            String name = existingUser(c, t.name());
            if (t.atEnd())
                throw syntax(t.peek());
            alter(c, name, t);
        } else if (t.accept("DROP", "USER")) {
            String name = existingUser(c, t.name());
            // CASCADE and RESTRICT are treated the same way here, and the user's objects and
            // schema are neither checked nor dropped; in HANA, RESTRICT, the default, refuses a
            // user who owns objects, and CASCADE drops them.
            if (!t.accept("CASCADE"))
                t.accept("RESTRICT");
            end(t);
            update(c, "DELETE FROM SYS.GRANTED_ROLES WHERE GRANTEE = ? AND GRANTEE_TYPE = 'USER'", name);
            update(c, "DELETE FROM SYS.GRANTED_PRIVILEGES WHERE GRANTEE = ? AND GRANTEE_TYPE = 'USER'", name);
            update(c, "DELETE FROM SYS.USERS WHERE USER_NAME = ?", name);
        } else {
            boolean grant = t.accept("GRANT");
            if (!grant)
                t.expect("REVOKE");
            // Only one role or system privilege per statement is parsed; HANA also takes
            // comma-separated lists and object privileges ON a schema or object, and these fail
            // here with a syntax error.
            String schema = null, role = t.name();
            if (t.accept(".")) {
                schema = role;
                role = t.name();
            }
            t.expect(grant ? "TO" : "FROM");
            String grantee = t.name();
            // The admin or grant option is read but not stored, and the signed-in user's right to
            // grant is not checked; HANA records the option and refuses a grantor who lacks the
            // needed admin rights.
            if (grant && !t.accept("WITH", "ADMIN", "OPTION"))
                t.accept("WITH", "GRANT", "OPTION");
            end(t);
            boolean isRole = roleId(c, schema, role) != null || schema != null;
            if (grant && isRole)
                grantRole(c, user, schema, role, grantee);
            else if (grant)
                grantPrivilege(c, user, "SYSTEMPRIVILEGE", role, grantee);
            else if (isRole)
                revokeRole(c, user, schema, role, grantee);
            else
                revokePrivilege(c, user, "SYSTEMPRIVILEGE", role, grantee);
        }
    }

    /** The clauses of ALTER USER (and those CREATE USER takes after the name). */
    static void alter(Connection c, String name, Tokens t) throws SQLException {
        while (!t.atEnd()) {
            if (t.accept("ACTIVATE")) {
                t.accept("USER", "NOW");
                set(c, name, "USER_DEACTIVATED = 'FALSE', DEACTIVATION_TIME = NULL");
            } else if (t.accept("DEACTIVATE")) {
                t.accept("USER", "NOW");
                set(c, name, "USER_DEACTIVATED = 'TRUE', DEACTIVATION_TIME = CURRENT_TIMESTAMP");
            } else if (t.accept("RESET", "CONNECT", "ATTEMPTS")) {
                set(c, name, "INVALID_CONNECT_ATTEMPTS = 0");
            } else if (t.accept("VALID", "FROM")) {
                set(c, name, "VALID_FROM = ?", t.time());
                if (t.accept("UNTIL"))
                    set(c, name, "VALID_UNTIL = ?", t.time());
            } else if (t.accept("VALID", "UNTIL")) {
                set(c, name, "VALID_UNTIL = ?", t.time());
            } else if (t.accept("PASSWORD")) {
                // No password policy (length, character classes, reuse) is checked here, unlike
                // HANA, which checks any new password against it.
                String password = t.password();
                boolean force = !t.accept("NO", "FORCE_FIRST_PASSWORD_CHANGE") && "true".equalsIgnoreCase((String) first(c,
                        "SELECT VALUE FROM SYS.M_PASSWORD_POLICY WHERE PROPERTY = 'force_first_password_change'"));
                update(c, "MERGE INTO SYS.P_USER_PASSWORD_ (USER_NAME, PASSWORD_HASH) KEY (USER_NAME)"
                        + " VALUES (?, HASH('SHA-256', ?))", name, password);
                set(c, name, "LAST_PASSWORD_CHANGE_TIME = CURRENT_TIMESTAMP, PASSWORD_CHANGE_NEEDED = ?,"
                        + " IS_PASSWORD_ENABLED = 'TRUE'", flag(force));
            } else if (t.accept("FORCE", "PASSWORD", "CHANGE")) {
                set(c, name, "PASSWORD_CHANGE_NEEDED = 'TRUE'");
            } else if (t.accept("ENABLE", "PASSWORD")) {
                set(c, name, "IS_PASSWORD_ENABLED = 'TRUE'");
            } else if (t.accept("DISABLE", "PASSWORD")) {
                set(c, name, "IS_PASSWORD_ENABLED = 'FALSE'");
            } else if (t.accept("ENABLE", "CLIENT", "CONNECT")) {
                set(c, name, "IS_CLIENT_CONNECT_ENABLED = 'TRUE'");
            } else if (t.accept("DISABLE", "CLIENT", "CONNECT")) {
                set(c, name, "IS_CLIENT_CONNECT_ENABLED = 'FALSE'");
            } else if (t.accept("GRANT", "ROLE", "PUBLIC")) {
                grantRole(c, "SYS", null, "PUBLIC", name);
                set(c, name, "IS_RESTRICTED = 'FALSE'");
            } else if (t.accept("REVOKE", "ROLE", "PUBLIC")) {
                update(c, "DELETE FROM SYS.GRANTED_ROLES WHERE GRANTEE = ? AND ROLE_NAME = 'PUBLIC'"
                        + " AND ROLE_SCHEMA_NAME IS NULL", name);
                set(c, name, "IS_RESTRICTED = 'TRUE'");
            } else if (t.accept("GRANT", "CREATE", "ANY", "ON", "OWN", "SCHEMA")) {
                ownSchema(c, name, true);
            } else if (t.accept("REVOKE", "CREATE", "ANY", "ON", "OWN", "SCHEMA")) {
                ownSchema(c, name, false);
            } else if (t.accept("SET", "PARAMETER")) {
                do {
                    String parameter = t.literal();
                    t.expect("=");
                    update(c, "MERGE INTO SYS.USER_PARAMETERS (USER_NAME, PARAMETER, VALUE) KEY (USER_NAME, PARAMETER)"
                            + " VALUES (?, ?, ?)", name, parameter.toUpperCase(), t.literal());
                } while (t.accept(","));
            } else {
                throw syntax(t.peek());
            }
        }
    }

    static void end(Tokens t) throws SQLException {
        if (!t.atEnd())
            throw syntax(t.peek());
    }

    static String flag(boolean b) {
        return b ? "TRUE" : "FALSE";
    }

    static String existingUser(Connection c, String name) throws SQLException {
        if (first(c, "SELECT USER_NAME FROM SYS.USERS WHERE USER_NAME = ?", name) == null)
            throw error(332, "invalid user name: " + name);
        return name;
    }

    static void set(Connection c, String name, String assignments, Object... args) throws SQLException {
        Object[] all = new Object[args.length + 1];
        System.arraycopy(args, 0, all, 0, args.length);
        all[args.length] = name;
        update(c, "UPDATE SYS.USERS SET " + assignments + " WHERE USER_NAME = ?", all);
    }

    /** CREATE ANY on the user's own schema, granted by SYS. */
    static void ownSchema(Connection c, String name, boolean grant) throws SQLException {
        update(c, "DELETE FROM SYS.GRANTED_PRIVILEGES WHERE GRANTEE = ? AND OBJECT_TYPE = 'SCHEMA' AND SCHEMA_NAME = ?"
                + " AND PRIVILEGE = 'CREATE ANY'", name, name);
        if (grant)
            update(c, "INSERT INTO SYS.GRANTED_PRIVILEGES (GRANTEE, GRANTEE_TYPE, GRANTOR, OBJECT_TYPE, SCHEMA_NAME,"
                    + " PRIVILEGE) VALUES (?, 'USER', 'SYS', 'SCHEMA', ?, 'CREATE ANY')", name, name);
    }

    static Long roleId(Connection c, String schema, String role) throws SQLException {
        Object id = first(c, "SELECT ROLE_ID FROM SYS.ROLES WHERE ROLE_SCHEMA_NAME IS NOT DISTINCT FROM ? AND ROLE_NAME = ?",
                schema, role);
        return id == null ? null : ((Number) id).longValue();
    }

    /** USER or ROLE; HANA's invalid user error for neither. */
    static String granteeType(Connection c, String grantee) throws SQLException {
        if (first(c, "SELECT USER_NAME FROM SYS.USERS WHERE USER_NAME = ?", grantee) != null)
            return "USER";
        if (first(c, "SELECT ROLE_NAME FROM SYS.ROLES WHERE ROLE_NAME = ?", grantee) != null)
            return "ROLE";
        throw error(332, "invalid user name: " + grantee);
    }

    static void grantRole(Connection c, String grantor, String schema, String role, String grantee) throws SQLException {
        if (roleId(c, schema, role) == null)
            throw error(389, "invalid role name: " + role);
        String type = granteeType(c, grantee);
        if (first(c, "SELECT ROLE_NAME FROM SYS.GRANTED_ROLES WHERE GRANTEE = ? AND ROLE_SCHEMA_NAME IS NOT DISTINCT FROM ?"
                + " AND ROLE_NAME = ?", grantee, schema, role) == null)
            update(c, "INSERT INTO SYS.GRANTED_ROLES (GRANTEE, GRANTEE_TYPE, ROLE_SCHEMA_NAME, ROLE_NAME, GRANTOR)"
                    + " VALUES (?, ?, ?, ?, ?)", grantee, type, schema, role, grantor);
    }

    /** Only the grantor can revoke a grant. */
    static void revokeRole(Connection c, String grantor, String schema, String role, String grantee) throws SQLException {
        if (roleId(c, schema, role) == null)
            throw error(389, "invalid role name: " + role);
        granteeType(c, grantee);
        if (update(c, "DELETE FROM SYS.GRANTED_ROLES WHERE GRANTEE = ? AND ROLE_SCHEMA_NAME IS NOT DISTINCT FROM ?"
                + " AND ROLE_NAME = ? AND GRANTOR = ?", grantee, schema, role, grantor) == 0)
            throw error(258, "insufficient privilege: Not authorized");
    }

    static void grantPrivilege(Connection c, String grantor, String type, String privilege, String grantee)
            throws SQLException {
        if (first(c, "SELECT NAME FROM SYS.PRIVILEGES WHERE NAME = ? AND TYPE = ?", privilege, type) == null)
            throw error(389, "invalid role name: " + privilege);
        String granteeType = granteeType(c, grantee);
        if (first(c, "SELECT PRIVILEGE FROM SYS.GRANTED_PRIVILEGES WHERE GRANTEE = ? AND OBJECT_TYPE = ? AND PRIVILEGE = ?",
                grantee, type, privilege) == null)
            update(c, "INSERT INTO SYS.GRANTED_PRIVILEGES (GRANTEE, GRANTEE_TYPE, GRANTOR, OBJECT_TYPE, PRIVILEGE)"
                    + " VALUES (?, ?, ?, ?, ?)", grantee, granteeType, grantor, type, privilege);
    }

    static void revokePrivilege(Connection c, String grantor, String type, String privilege, String grantee)
            throws SQLException {
        if (first(c, "SELECT NAME FROM SYS.PRIVILEGES WHERE NAME = ? AND TYPE = ?", privilege, type) == null)
            throw error(389, "invalid role name: " + privilege);
        granteeType(c, grantee);
        if (update(c, "DELETE FROM SYS.GRANTED_PRIVILEGES WHERE GRANTEE = ? AND OBJECT_TYPE = ? AND PRIVILEGE = ?"
                + " AND GRANTOR = ?", grantee, type, privilege, grantor) == 0)
            throw error(258, "insufficient privilege: Not authorized");
    }

    static int update(Connection c, String sql, Object... args) throws SQLException {
        try (PreparedStatement ps = c.prepareStatement(sql)) {
            for (int i = 0; i < args.length; i++)
                ps.setObject(i + 1, args[i]);
            return ps.executeUpdate();
        }
    }

    /** The first column of the first row, or null. */
    static Object first(Connection c, String sql, Object... args) throws SQLException {
        try (PreparedStatement ps = c.prepareStatement(sql)) {
            for (int i = 0; i < args.length; i++)
                ps.setObject(i + 1, args[i]);
            try (ResultSet rs = ps.executeQuery()) {
                return rs.next() ? rs.getObject(1) : null;
            }
        }
    }
}
