// Stand-in for Sybase's JDBC driver (jConnect, which no registry serves) and for the part of a Sybase
// server H2 has no form of: takes jConnect URLs (jdbc:sybase:Tds:host:port[/database]), signs the login on
// against master.syslogins of the SybaseServer at that address and hands out a connection to its H2
// tables. Queries run on H2 once Sybase's own notation is put in H2's (db..table and db.dbo.table,
// @@mingroupid/@@maxgroupid, the & operator, "select alias = column"). The server's statements that H2
// can't parse (use, the sp_ procedures, GRANT/REVOKE ROLE, CREATE/DROP ROLE, DROP LOGIN) are carried out
// by SybaseProcedures on the server's tables.
package targets.sybase;

import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;
import java.sql.CallableStatement;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.SQLFeatureNotSupportedException;
import java.sql.SQLWarning;
import java.util.HashMap;
import java.util.Map;
import java.util.Properties;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import targets.ProxyDriver;

public class SybaseDriver extends ProxyDriver {

    public static final String PREFIX = "jdbc:sybase:Tds:";

    static {
        try {
            DriverManager.registerDriver(new SybaseDriver());
        } catch (SQLException e) {
            throw new ExceptionInInitializerError(e);
        }
    }

    public SybaseDriver() {
        super(PREFIX, 1);
    }

    @Override
    public Connection connect(String url, Properties info) throws SQLException {
        if (!acceptsURL(url))
            return null;
        String rest = url.substring(PREFIX.length());
        if (rest.indexOf('?') >= 0)
            rest = rest.substring(0, rest.indexOf('?'));
        String database = null;
        if (rest.indexOf('/') >= 0) {
            database = rest.substring(rest.indexOf('/') + 1);
            rest = rest.substring(0, rest.indexOf('/'));
        }
        Properties h2Info = new Properties();
        h2Info.put("user", SybaseServer.H2_USER);
        h2Info.put("password", SybaseServer.H2_PASSWORD);
        Connection h2;
        try {
            h2 = org.h2.Driver.load().connect(SybaseServer.h2Url(rest), h2Info);
        } catch (SQLException e) {
            throw new SQLException("JZ006: Caught IOException: " + e.getMessage(), "JZ006", e);
        }
        SybaseProcedures.Session session;
        try {
            session = SybaseProcedures.login(h2, info.getProperty("user"), info.getProperty("password"),
                    info.getProperty("NEWPASSWORD"), database);
        } catch (SQLException e) {
            h2.close();
            throw e;
        }
        Connection[] self = new Connection[1];
        self[0] = (Connection) proxy(Connection.class, (p, m, a) -> {
            String name = m.getName();
            if ((name.equals("prepareStatement") || name.equals("prepareCall")) && a[0] instanceof String) {
                String sql = (String) a[0];
                if (SybaseProcedures.isServerStatement(sql))
                    return proxy(CallableStatement.class, new Call(session, self[0], sql));
                a = a.clone();
                a[0] = dialect(sql);
            }
            return call(h2, m, a);
        });
        return self[0];
    }

    // ---- Sybase's notation in H2's ----

    static final Pattern OWNER = Pattern.compile("\\b(\\w+)\\.(?:dbo)?\\.(\\w+)", Pattern.CASE_INSENSITIVE);
    static final Pattern BIT_AND = Pattern.compile("([\\w.]+)\\s*&\\s*(\\d+)");
    static final Pattern SELECT_LIST = Pattern.compile("^(\\s*select\\s+)(.*?)(\\s+from\\s.*)$",
            Pattern.CASE_INSENSITIVE | Pattern.DOTALL);
    static final Pattern ASSIGNED_ALIAS = Pattern.compile("\\s*(\\w+)\\s*=\\s*([\\w.]+)\\s*");

    /**
     * The query in H2's notation: a table of another database (db..table, db.dbo.table) is the
     * table of that database's schema; the group id bounds are the server's; "a & n" is BITAND;
     * a select list of "alias = column" items becomes "column AS alias". Text in quotes is kept.
     */
    static String dialect(String sql) {
        StringBuilder out = new StringBuilder();
        int i = 0;
        while (i < sql.length()) {
            int quote = sql.indexOf('\'', i);
            String plain = sql.substring(i, quote < 0 ? sql.length() : quote);
            plain = OWNER.matcher(plain).replaceAll("$1.$2");
            plain = plain.replaceAll("(?i)@@mingroupid", "16384").replaceAll("(?i)@@maxgroupid", "1048576");
            out.append(BIT_AND.matcher(plain).replaceAll("BITAND($1, $2)"));
            if (quote < 0)
                break;
            int end = quote + 1;
            while (end < sql.length() && (sql.charAt(end) != '\'' || (end + 1 < sql.length() && sql.charAt(end + 1) == '\'')))
                end += sql.charAt(end) == '\'' ? 2 : 1;
            out.append(sql, quote, Math.min(end + 1, sql.length()));
            i = end + 1;
        }
        Matcher m = SELECT_LIST.matcher(out);
        if (m.matches()) {
            StringBuilder list = new StringBuilder();
            for (String item : m.group(2).split(",")) {
                Matcher a = ASSIGNED_ALIAS.matcher(item);
                if (!a.matches())
                    return out.toString();
                list.append(list.length() > 0 ? ", " : "").append(a.group(2)).append(" AS ").append(a.group(1));
            }
            return m.group(1) + list + m.group(3);
        }
        return out.toString();
    }

    // ---- the proxies ----

    /**
     * A server statement (procedure call, use, role and login statements): takes its parameters, runs
     * at execute and gives the procedure's result set, if it has one, and the messages it printed as
     * warnings.
     */
    static class Call implements InvocationHandler {
        final SybaseProcedures.Session session;
        final Connection connection;
        final String sql;
        final Map<Integer, Object> params = new HashMap<>();
        final int placeholders;
        SybaseProcedures.Outcome outcome;
        int updateCount = -1;
        SQLWarning warnings;
        boolean closed;

        Call(SybaseProcedures.Session session, Connection connection, String sql) {
            this.session = session;
            this.connection = connection;
            this.sql = sql;
            this.placeholders = sql.replaceAll("'(?:[^']|'')*'", "").replaceAll("[^?]", "").length();
        }

        @Override
        public Object invoke(Object p, Method m, Object[] a) throws Throwable {
            String name = m.getName();
            if (name.startsWith("set") && a != null && a.length >= 2 && a[0] instanceof Integer) {
                if ((Integer) a[0] < 1 || (Integer) a[0] > placeholders)
                    throw new SQLException("JZ0SB: Parameter index out of range: " + a[0] + ".", "JZ0SB");
                params.put((Integer) a[0], name.equals("setNull") ? null : a[1]);
                return null;
            }
            switch (name) {
            case "execute":
                run();
                return outcome.result != null;
            case "executeQuery":
                run();
                if (outcome.result == null)
                    throw new SQLException("The statement " + sql + " returned no result set.", "JZ0R2");
                return outcome.result;
            case "executeUpdate":
                run();
                return 0;
            case "getResultSet":
                return outcome == null ? null : outcome.result;
            case "getUpdateCount":
                return updateCount;
            case "getMoreResults":
                closeResult();
                updateCount = -1;
                return false;
            case "getWarnings":
                return warnings;
            case "clearWarnings":
                warnings = null;
                return null;
            case "clearParameters":
                params.clear();
                return null;
            case "setMaxRows":
            case "setQueryTimeout":
            case "setFetchSize":
            case "setEscapeProcessing":
            case "setPoolable":
                return null;
            case "getMaxRows":
            case "getQueryTimeout":
            case "getFetchSize":
                return 0;
            case "close":
                closeResult();
                closed = true;
                return null;
            case "isClosed":
                return closed;
            case "getConnection":
                return connection;
            case "toString":
                return sql;
            default:
                throw new SQLFeatureNotSupportedException(name + " on " + sql);
            }
        }

        void run() throws SQLException {
            closeResult();
            outcome = SybaseProcedures.run(session, sql, params);
            warnings = outcome.messages;
            updateCount = outcome.result == null ? 0 : -1;
        }

        void closeResult() throws SQLException {
            if (outcome != null)
                outcome.close();
        }
    }
}
