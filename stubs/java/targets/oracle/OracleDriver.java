// Stand-in for Oracle's JDBC thin driver and for the part of an Oracle server that H2 has no form of
// (Oracle's database can't run here): takes Oracle thin URLs (jdbc:oracle:thin:@host:port:SID or
// @//host:port/service) and opens the H2 database of OracleDatabase at that address. The session signs in
// as Oracle does, against the dictionary (DBA_USERS, USER$, CREATE SESSION), with Oracle's errors. SQL runs
// on H2 as it is, except the statements H2 can't parse for Oracle's dictionary (CREATE/ALTER/DROP USER and
// ROLE, GRANT and REVOKE of system privileges, roles and SYSDBA/SYSOPER, REVOKE of object privileges):
// those are carried out here on the dictionary tables, with parameterised SQL; so are anonymous PL/SQL blocks and
// {call} escapes (PlSql, with the procedures of HrApi). H2's errors for a missing table or column, or an
// unreachable server, come out as Oracle's (ORA-00942, ORA-00904, IO Error).
package targets.oracle;

import java.lang.reflect.InvocationHandler;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.sql.Connection;
import java.sql.Driver;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.SQLFeatureNotSupportedException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Properties;

import targets.ProxyDriver;

public class OracleDriver extends ProxyDriver {

    public static final String PREFIX = "jdbc:oracle:thin:@";

    static {
        try {
            // ojdbc8 stays in the build for its OracleConnection type, and registers Oracle's own
            // driver for these URLs; that one would speak Oracle's wire protocol to the stand-in, so
            // it steps aside for this one.
            for (Driver d : Collections.list(DriverManager.getDrivers()))
                if (!(d instanceof OracleDriver) && d.acceptsURL(PREFIX + "//127.0.0.1:1521/ORCL"))
                    DriverManager.deregisterDriver(d);
            DriverManager.registerDriver(new OracleDriver());
        } catch (SQLException e) {
            throw new ExceptionInInitializerError(e);
        }
    }

    public OracleDriver() {
        super(PREFIX, 19);
    }

    /**
     * The H2 URL of what follows "@" in an Oracle thin URL: "host:port:SID", "host:port/service" or
     * "//host:port/service".
     */
    static String h2Url(String address) {
        String a = address.startsWith("//") ? address.substring(2) : address;
        int colon = a.indexOf(':');
        int end = colon + 1;
        while (end < a.length() && Character.isDigit(a.charAt(end)))
            end++;
        return "jdbc:h2:tcp://" + a.substring(0, end) + "/mem:" + a.substring(end + 1) + ";MODE=Oracle";
    }

    @Override
    public Connection connect(String url, Properties info) throws SQLException {
        if (!acceptsURL(url))
            return null;
        Properties h2Info = new Properties();
        h2Info.put("user", OracleDatabase.H2_USER);
        h2Info.put("password", OracleDatabase.H2_PASSWORD);
        Connection h2;
        try {
            h2 = org.h2.Driver.load().connect(h2Url(url.substring(PREFIX.length())), h2Info);
        } catch (SQLException e) {
            throw oracleError(e);
        }
        String user;
        try {
            user = signIn(h2, info.getProperty("user"), info.getProperty("password"));
        } catch (SQLException e) {
            h2.close();
            throw e;
        }
        Session session = new Session(h2, user);
        Class<?> face = oracleConnection();
        return (Connection) proxy(face, (p, m, a) -> {
            String name = m.getName();
            if ((name.equals("prepareStatement") || name.equals("prepareCall")) && a[0] instanceof String
                    && PlSql.handles((String) a[0]))
                return proxy(m.getReturnType(), new PlSql(session, (String) a[0]));
            if ((name.equals("prepareStatement") || name.equals("prepareCall")) && a[0] instanceof String
                    && Dictionary.handles((String) a[0]))
                return proxy(m.getReturnType(), new Prepared(session, (String) a[0]));
            if (name.equals("createStatement"))
                return proxy(Statement.class, new Plain(session, (Statement) call(h2, m, a)));
            if (name.equals("unwrap") && ((Class<?>) a[0]).isInstance(p))
                return p;
            if (name.equals("isWrapperFor") && ((Class<?>) a[0]).isInstance(p))
                return true;
            if (m.getDeclaringClass() == Object.class)
                return call(h2, m, a);
            Method jdbc = jdbcMethod(m);
            if (jdbc != null)
                return call(h2, jdbc, a);
            // the members of Oracle's connection that the connectors call
            switch (name) {
            case "setImplicitCachingEnabled":
                session.implicitCaching = (Boolean) a[0];
                return null;
            case "getImplicitCachingEnabled":
                return session.implicitCaching;
            case "setStatementCacheSize":
                session.statementCacheSize = (Integer) a[0];
                return null;
            case "getStatementCacheSize":
                return session.statementCacheSize;
            default:
                throw new SQLFeatureNotSupportedException(name + " is not supported by the Oracle stand-in");
            }
        });
    }

    /** The member of java.sql.Connection that m is, or null for one of Oracle's own. */
    static Method jdbcMethod(Method m) {
        try {
            return Connection.class.getMethod(m.getName(), m.getParameterTypes());
        } catch (NoSuchMethodException e) {
            return null;
        }
    }

    /** oracle.jdbc.OracleConnection where ojdbc8 is there (a connector casts to it), else Connection. */
    static Class<?> oracleConnection() {
        try {
            return Class.forName("oracle.jdbc.OracleConnection");
        } catch (ClassNotFoundException e) {
            return Connection.class;
        }
    }

    /**
     * Oracle's sign-in: an unquoted name is upper-cased, a quoted one (and a quoted password) taken as
     * written. Returns the user's name.
     */
    static String signIn(Connection h2, String user, String password) throws SQLException {
        String name = user == null ? "" : user.startsWith("\"") && user.endsWith("\"") && user.length() > 1
                ? user.substring(1, user.length() - 1) : user.toUpperCase();
        String pw = password != null && password.startsWith("\"") && password.endsWith("\"") && password.length() > 1
                ? password.substring(1, password.length() - 1) : password;
        String status;
        try (PreparedStatement s = h2.prepareStatement("SELECT u.ACCOUNT_STATUS FROM SYS.DBA_USERS u JOIN SYS.\"USER$\" p"
                + " ON p.NAME = u.USERNAME WHERE u.USERNAME = ? AND u.AUTHENTICATION_TYPE = 'PASSWORD'"
                + " AND p.PASSWORD = RAWTOHEX(HASH('SHA-256', ?))")) {
            s.setString(1, name);
            s.setString(2, pw == null ? "" : pw);
            try (ResultSet r = s.executeQuery()) {
                if (!r.next())
                    throw new SQLException("ORA-01017: invalid username/password; logon denied", "72000", 1017);
                status = r.getString(1);
            }
        }
        if (status.contains("LOCKED"))
            throw new SQLException("ORA-28000: The account is locked.", "99999", 28000);
        if (status.contains("EXPIRED"))
            throw new SQLException("ORA-28001: the password has expired", "99999", 28001);
        try (PreparedStatement s = h2.prepareStatement("WITH RECURSIVE G(NAME) AS (SELECT CAST(? AS VARCHAR(128))"
                + " UNION ALL SELECT r.GRANTED_ROLE FROM SYS.DBA_ROLE_PRIVS r JOIN G ON r.GRANTEE = G.NAME)"
                + " SELECT COUNT(*) FROM SYS.DBA_SYS_PRIVS s JOIN G ON s.GRANTEE = G.NAME"
                + " WHERE s.PRIVILEGE = 'CREATE SESSION'")) {
            s.setString(1, name);
            try (ResultSet r = s.executeQuery()) {
                r.next();
                if (r.getInt(1) == 0)
                    throw new SQLException("ORA-01045: user " + name + " lacks CREATE SESSION privilege; logon denied",
                            "99999", 1045);
            }
        }
        // unqualified names: the user's own schema where H2 has one, else and after it the dictionary
        boolean ownSchema;
        try (PreparedStatement s = h2.prepareStatement(
                "SELECT COUNT(*) FROM INFORMATION_SCHEMA.SCHEMATA WHERE SCHEMA_NAME = ?")) {
            s.setString(1, name);
            try (ResultSet r = s.executeQuery()) {
                r.next();
                ownSchema = r.getInt(1) > 0;
            }
        }
        try (Statement s = h2.createStatement()) {
            s.execute("SET SCHEMA " + (ownSchema ? Dictionary.quote(name) : "SYS"));
            s.execute("SET SCHEMA_SEARCH_PATH SYS");
        }
        return name;
    }

    /** H2's errors that the connectors read as Oracle's. */
    static SQLException oracleError(SQLException e) {
        switch (e.getErrorCode()) {
        case 42102: // table or view not found
        case 42104:
        case 90079: // schema not found
            return new SQLException("ORA-00942: table or view does not exist", "42000", 942, e);
        case 42122: // column not found
            return new SQLException("ORA-00904: invalid identifier: " + e.getMessage(), "42000", 904, e);
        case 90067: // connection broken
        case 90028: // IO exception
            return new SQLException("IO Error: The Network Adapter could not establish the connection", "08006",
                    17002, e);
        default:
            return e;
        }
    }

    // ---- the proxies ----

    /** One Oracle session: the H2 connection, the signed-in user, Oracle's statement cache settings. */
    static class Session {
        final Connection h2;
        final String user;
        boolean implicitCaching;
        int statementCacheSize;
        /** The Applications context of FND_GLOBAL.APPS_INITIALIZE (-1: none, as FND_GLOBAL has it). */
        long appsUserId = -1, appsRespId = -1, appsRespApplId = -1;

        Session(Connection h2, String user) {
            this.h2 = h2;
            this.user = user;
        }

        /** Carries out a dictionary statement; like Oracle's DDL it commits. */
        void run(String sql) throws SQLException {
            new Dictionary(h2, user).run(sql);
            if (!h2.getAutoCommit())
                h2.commit();
        }
    }

    /** ProxyDriver's call, with H2's SQL errors given as Oracle's. */
    protected static Object call(Object target, Method m, Object[] a) throws Throwable {
        try {
            return m.invoke(target, a);
        } catch (InvocationTargetException e) {
            Throwable cause = e.getCause();
            throw cause instanceof SQLException ? oracleError((SQLException) cause) : cause;
        }
    }

    /** A statement of createStatement(): a dictionary statement given to execute runs here. */
    static class Plain implements InvocationHandler {
        final Session session;
        final Statement statement;

        Plain(Session session, Statement statement) {
            this.session = session;
            this.statement = statement;
        }

        @Override
        public Object invoke(Object p, Method m, Object[] a) throws Throwable {
            if ((m.getName().equals("execute") || m.getName().equals("executeUpdate")) && a != null
                    && a[0] instanceof String && Dictionary.handles((String) a[0])) {
                session.run((String) a[0]);
                return m.getName().equals("execute") ? (Object) Boolean.FALSE : (Object) 0;
            }
            return call(statement, m, a);
        }
    }

    /** A prepared dictionary statement: runs at execute, gives no result set and one update count 0. */
    static class Prepared implements InvocationHandler {
        final Session session;
        final String sql;
        int updateCount = -1;
        boolean closed;

        Prepared(Session session, String sql) {
            this.session = session;
            this.sql = sql;
        }

        @Override
        public Object invoke(Object p, Method m, Object[] a) throws Throwable {
            switch (m.getName()) {
            case "execute":
            case "executeUpdate":
                session.run(sql);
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
                return null;
            case "setMaxRows":
            case "setQueryTimeout":
            case "setFetchSize":
                return null;
            case "close":
                closed = true;
                return null;
            case "isClosed":
                return closed;
            case "getConnection":
                return session.h2;
            case "toString":
                return sql;
            default:
                throw new SQLFeatureNotSupportedException(m.getName() + " on " + sql);
            }
        }
    }

    /** The words of a statement: "quoted" names and 'literals' whole, punctuation alone, the rest by spaces. */
    static List<String> tokens(String sql) {
        List<String> tokens = new ArrayList<>();
        int i = 0, n = sql.length();
        while (i < n) {
            char c = sql.charAt(i);
            if (Character.isWhitespace(c)) {
                i++;
            } else if (c == '"' || c == '\'') {
                int j = i + 1;
                while (j < n) {
                    if (sql.charAt(j) == c && j + 1 < n && sql.charAt(j + 1) == c)
                        j += 2;
                    else if (sql.charAt(j) == c)
                        break;
                    else
                        j++;
                }
                tokens.add(sql.substring(i, Math.min(j + 1, n)));
                i = j + 1;
            } else if (c == ',' || c == '(' || c == ')' || c == ';') {
                tokens.add(String.valueOf(c));
                i++;
            } else {
                int j = i;
                while (j < n && !Character.isWhitespace(sql.charAt(j)) && ",();\"'".indexOf(sql.charAt(j)) < 0)
                    j++;
                tokens.add(sql.substring(i, j));
                i = j;
            }
        }
        return tokens;
    }
}
