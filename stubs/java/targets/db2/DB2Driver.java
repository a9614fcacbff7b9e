// Stand-in for DB2's JDBC driver and for the part of a DB2 server H2 has no form of (IBM's database can't
// run here): takes DB2 URLs (jdbc:db2://host:port/database) and opens the H2 database of DB2Database at
// that address in DB2 mode. SQL runs on H2 as it is, except DB2's authorization statements on the
// catalog (GRANT/REVOKE ... ON DATABASE, GRANT/REVOKE ROLE, REVOKE on objects, DROP ROLE), which H2 can't
// parse: those are carried out here on the SYSCAT tables, with parameterised SQL. The table function
// SYSPROC.AUTH_LIST_ROLES_FOR_AUTHID(authid, type) is read from SYSCAT.ROLEAUTH: the roles granted to that
// authorization ID itself (the stand-in knows no group membership and lists no role held through a role).
package targets.db2;

import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.SQLFeatureNotSupportedException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import targets.ProxyDriver;

public class DB2Driver extends ProxyDriver {

    public static final String PREFIX = "jdbc:db2://";

    static {
        try {
            DriverManager.registerDriver(new DB2Driver());
        } catch (SQLException e) {
            throw new ExceptionInInitializerError(e);
        }
    }

    public DB2Driver() {
        super(PREFIX, 1);
    }

    /**
     * The H2 URL of "host:port/database" (DB2 properties after the name, ":name=value;", are
     * dropped). SELECT is no keyword there, as in DB2, where it may name a column.
     */
    static String h2Url(String hostPortDatabase) {
        int slash = hostPortDatabase.indexOf('/');
        String database = hostPortDatabase.substring(slash + 1);
        if (database.indexOf(':') >= 0)
            database = database.substring(0, database.indexOf(':'));
        return "jdbc:h2:tcp://" + hostPortDatabase.substring(0, slash) + "/mem:" + database
                + ";MODE=DB2;NON_KEYWORDS=SELECT";
    }

    @Override
    public Connection connect(String url, Properties info) throws SQLException {
        if (!acceptsURL(url))
            return null;
        // Opens the H2 database at the URL's host and port through H2's own driver; the real DB2
        // driver talks to a DB2 server and applies the properties written in the URL, which take
        // no effect here.
        Connection h2 = org.h2.Driver.load().connect(h2Url(url.substring(PREFIX.length())), info);
        return (Connection) proxy(Connection.class, (p, m, a) -> {
            String name = m.getName();
            if ((name.equals("prepareStatement") || name.equals("prepareCall")) && a[0] instanceof String
                    && authorization((String) a[0]) != null)
                return proxy(m.getReturnType(), new Prepared(h2, (String) a[0]));
            // Only a query of exactly this shape is answered from SYSCAT.ROLEAUTH; DB2 evaluates
            // the table function in any query, and other forms of it go to H2 as written here.
            if (name.equals("prepareStatement") && a[0] instanceof String
                    && ROLES_FOR_AUTHID.matcher(((String) a[0]).trim()).matches())
                return h2.prepareStatement("SELECT ROLENAME FROM SYSCAT.ROLEAUTH WHERE GRANTEE = ? AND GRANTEETYPE = ?"
                        + " ORDER BY ROLENAME");
            Object result = call(h2, m, a);
            if (name.equals("createStatement"))
                return proxy(Statement.class, new Plain(h2, (Statement) result));
            return result;
        });
    }

    // ---- the proxies ----

    /** A statement of createStatement(): an authorization statement given to execute runs here. */
    static class Plain implements InvocationHandler {
        final Connection h2;
        final Statement statement;

        Plain(Connection h2, Statement statement) {
            this.h2 = h2;
            this.statement = statement;
        }

        @Override
        public Object invoke(Object p, Method m, Object[] a) throws Throwable {
            if ((m.getName().equals("execute") || m.getName().equals("executeUpdate")) && a != null
                    && a[0] instanceof String && authorization((String) a[0]) != null) {
                run(h2, (String) a[0]);
                return m.getName().equals("execute") ? (Object) Boolean.FALSE : (Object) 0;
            }
            return call(statement, m, a);
        }
    }

    /** A prepared authorization statement: runs at execute, gives no result set and one update count 0. */
    static class Prepared implements InvocationHandler {
        final Connection h2;
        final String sql;
        int updateCount = -1;
        boolean closed;

        Prepared(Connection h2, String sql) {
            this.h2 = h2;
            this.sql = sql;
        }

        @Override
        public Object invoke(Object p, Method m, Object[] a) throws Throwable {
            switch (m.getName()) {
            case "execute":
            case "executeUpdate":
                run(h2, sql);
                updateCount = 0;
                return m.getName().equals("execute") ? (Object) Boolean.FALSE : (Object) 0;
            case "getUpdateCount":
                return updateCount;
            case "getMoreResults":
                updateCount = -1;
                return false;
            case "getResultSet":
            case "getWarnings":
                return null;
            case "clearWarnings":
            case "clearParameters":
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
                // Calls outside this list, such as setQueryTimeout, setMaxRows or unwrap, throw
                // here, though a DB2 prepared statement takes them.
                throw new SQLFeatureNotSupportedException(m.getName() + " on " + sql);
            }
        }
    }

    // ---- DB2's authorization statements on the catalog ----

    static final String ID = "\"(?:[^\"]|\"\")*\"|[^\\s\"]+";
    static final int FLAGS = Pattern.CASE_INSENSITIVE | Pattern.DOTALL;
    /**
     * Each grantee must be written with the USER keyword, which DB2 leaves optional; GROUP, ROLE
     * and PUBLIC grantees match none of these patterns and go to H2 unchanged.
     */
    static final Pattern DATABASE = Pattern.compile(
            "(GRANT|REVOKE)\\s+(.+?)\\s+ON\\s+DATABASE\\s+(?:TO|FROM)\\s+USER\\s+(" + ID + ")", FLAGS);
    static final Pattern ROLE = Pattern.compile("(GRANT|REVOKE)\\s+ROLE\\s+(" + ID + ")\\s+(?:TO|FROM)\\s+USER\\s+("
            + ID + ")(\\s+WITH\\s+ADMIN\\s+OPTION|\\s+BY\\s+ALL)?", FLAGS);
    static final Pattern OBJECT = Pattern.compile("(REVOKE)\\s+(.+?)\\s+(?:ON|OF)\\s+(?:SPECIFIC\\s+)?"
            + "(TABLE|SCHEMA|INDEX|TABLESPACE|FUNCTION|PROCEDURE|METHOD|PACKAGE)\\s+(\\S+)\\s+FROM\\s+USER\\s+(" + ID
            + ")(\\s+RESTRICT)?", FLAGS);
    static final Pattern DROP_ROLE = Pattern.compile("DROP\\s+ROLE\\s+(" + ID + ")", FLAGS);
    static final Pattern ROLES_FOR_AUTHID = Pattern.compile("SELECT\\s+ROLENAME\\s+FROM\\s+TABLE\\s*\\(\\s*"
            + "SYSPROC\\.AUTH_LIST_ROLES_FOR_AUTHID\\s*\\(\\s*\\?\\s*,\\s*\\?\\s*\\)\\s*\\)\\s*AS\\s+\\w+", FLAGS);

    /** DB2's database authorities and their SYSCAT.DBAUTH columns. */
    static final Map<String, String> DB_AUTHORITIES = new LinkedHashMap<>();
    static {
        String[] pairs = {"BINDADD", "BINDADDAUTH", "CONNECT", "CONNECTAUTH", "CREATETAB", "CREATETABAUTH",
                "DBADM", "DBADMAUTH", "CREATE_EXTERNAL_ROUTINE", "EXTERNALROUTINEAUTH", "IMPLICIT_SCHEMA",
                "IMPLSCHEMAAUTH", "LOAD", "LOADAUTH", "CREATE_NOT_FENCED_ROUTINE", "NOFENCEAUTH", "QUIESCE_CONNECT",
                "QUIESCECONNECTAUTH", "LIBRARYADM", "LIBRARYADMAUTH", "SECADM", "SECURITYADMAUTH", "SQLADM",
                "SQLADMAUTH", "WLMADM", "WLMADMAUTH", "EXPLAIN", "EXPLAINAUTH", "DATAACCESS", "DATAACCESSAUTH",
                "ACCESSCTRL", "ACCESSCTRLAUTH", "CREATESECURE", "CREATESECUREAUTH"};
        for (int i = 0; i < pairs.length; i += 2)
            DB_AUTHORITIES.put(pairs[i], pairs[i + 1]);
    }

    /** Object type: catalog table, the columns naming the object, the privilege columns. */
    static final Map<String, String[][]> OBJECTS = new LinkedHashMap<>();
    static {
        OBJECTS.put("TABLE", new String[][] {{"SYSCAT.TABAUTH"}, {"TABSCHEMA", "TABNAME"},
                {"CONTROLAUTH", "ALTERAUTH", "DELETEAUTH", "INDEXAUTH", "INSERTAUTH", "REFAUTH", "SELECTAUTH", "UPDATEAUTH"}});
        OBJECTS.put("SCHEMA", new String[][] {{"SYSCAT.SCHEMAAUTH"}, {"SCHEMANAME"},
                {"ALTERINAUTH", "CREATEINAUTH", "DROPINAUTH"}});
        OBJECTS.put("INDEX", new String[][] {{"SYSCAT.INDEXAUTH"}, {"INDSCHEMA", "INDNAME"}, {"CONTROLAUTH"}});
        OBJECTS.put("TABLESPACE", new String[][] {{"SYSCAT.TBSPACEAUTH"}, {"TBSPACE"}, {"USEAUTH"}});
        OBJECTS.put("PACKAGE", new String[][] {{"SYSCAT.PACKAGEAUTH"}, {"PKGSCHEMA", "PKGNAME"},
                {"CONTROLAUTH", "BINDAUTH", "EXECUTEAUTH"}});
        for (String routine : new String[] {"FUNCTION", "PROCEDURE", "METHOD"})
            OBJECTS.put(routine, new String[][] {{"SYSCAT.ROUTINEAUTH"}, {"SCHEMA", "SPECIFICNAME"}, {"EXECUTEAUTH"}});
    }

    static Matcher authorization(String sql) {
        for (Pattern p : new Pattern[] {DATABASE, ROLE, OBJECT, DROP_ROLE}) {
            Matcher m = p.matcher(sql.trim());
            if (m.matches())
                return m;
        }
        return null;
    }

    /** A delimited identifier as written, an ordinary one upper-cased. */
    static String name(String id) {
        return id.startsWith("\"") ? id.substring(1, id.length() - 1).replace("\"\"", "\"") : id.toUpperCase();
    }

    static void run(Connection c, String sql) throws SQLException {
        Matcher m = authorization(sql);
        if (m.pattern() == DROP_ROLE) {
            // the role's grants go with it (ON DELETE CASCADE)
            if (update(c, "DELETE FROM SYSCAT.ROLES WHERE ROLENAME = ?", name(m.group(1))) == 0)
                throw new SQLException("SQL0204N \"" + name(m.group(1)) + "\" is an undefined name.", "42704", -204);
            return;
        }
        boolean grant = m.group(1).equalsIgnoreCase("GRANT");
        if (m.pattern() == ROLE) {
            String role = name(m.group(2)), user = name(m.group(3));
            if (grant)
                update(c, "MERGE INTO SYSCAT.ROLEAUTH (GRANTOR, GRANTORTYPE, GRANTEE, GRANTEETYPE, ROLENAME, ADMIN) "
                        + "KEY (GRANTEE, GRANTEETYPE, ROLENAME) VALUES (?, 'U', ?, 'U', ?, ?)",
                        grantor(c), user, role, m.group(4) != null ? "Y" : "N");
            else if (update(c, "DELETE FROM SYSCAT.ROLEAUTH WHERE GRANTEE = ? AND GRANTEETYPE = 'U' AND ROLENAME = ?",
                    user, role) == 0)
                throw notHeld(user);
            return;
        }
        String table;
        List<String> keys = new ArrayList<>(), keyValues = new ArrayList<>(), columns = new ArrayList<>(), all;
        String user;
        if (m.pattern() == DATABASE) {
            table = "SYSCAT.DBAUTH";
            all = new ArrayList<>(DB_AUTHORITIES.values());
            for (String authority : m.group(2).split(","))
                columns.add(column(DB_AUTHORITIES.get(authority.trim().toUpperCase()), all, authority));
            user = name(m.group(3));
        } else {
            String[][] object = OBJECTS.get(m.group(3).toUpperCase());
            table = object[0][0];
            all = Arrays.asList(object[2]);
            keys.addAll(Arrays.asList(object[1]));
            String target = m.group(4);
            keyValues.addAll(keys.size() == 1 ? Arrays.asList(target)
                    : Arrays.asList(target.substring(0, target.indexOf('.')), target.substring(target.indexOf('.') + 1)));
            for (int i = 0; i < keyValues.size(); i++)
                keyValues.set(i, name(keyValues.get(i)));
            if (table.equals("SYSCAT.ROUTINEAUTH")) {
                keys.add("ROUTINETYPE");
                keyValues.add(m.group(3).substring(0, 1).toUpperCase());
            }
            for (String privilege : m.group(2).split(",")) {
                String p = privilege.trim().toUpperCase();
                columns.add(column(p.equals("REFERENCES") ? "REFAUTH" : p + "AUTH", all, privilege));
            }
            user = name(m.group(5));
        }
        StringBuilder where = new StringBuilder(" WHERE GRANTEE = ? AND GRANTEETYPE = 'U'");
        for (String k : keys)
            where.append(" AND ").append(k).append(" = ?");
        List<Object> args = new ArrayList<>();
        args.add(user);
        args.addAll(keyValues);
        if (grant && count(c, "SELECT COUNT(*) FROM " + table + where, args.toArray()) == 0)
            update(c, "INSERT INTO " + table + " (GRANTOR, GRANTORTYPE, GRANTEE, GRANTEETYPE) VALUES (?, 'U', ?, 'U')",
                    grantor(c), user);
        String set = String.join(" = ?, ", columns) + " = ?";
        List<Object> setArgs = new ArrayList<>();
        for (int i = 0; i < columns.size(); i++)
            setArgs.add(grant ? "Y" : "N");
        setArgs.addAll(args);
        if (update(c, "UPDATE " + table + " SET " + set + where, setArgs.toArray()) == 0)
            throw notHeld(user);
        if (!grant)
            // a row that holds nothing more is gone, as in DB2's catalog
            update(c, "DELETE FROM " + table + where + " AND " + String.join(" = 'N' AND ", all) + " = 'N'",
                    args.toArray());
    }

    static String column(String column, List<String> known, String written) throws SQLException {
        if (column == null || !known.contains(column))
            throw new SQLException("SQL0104N An unexpected token \"" + written.trim() + "\" was found.", "42601", -104);
        return column;
    }

    static SQLException notHeld(String user) {
        return new SQLException("SQL0556N An attempt to revoke a privilege or role from \"" + user
                + "\" was denied because \"" + user + "\" does not hold this privilege or role.", "42504", -556);
    }

    static String grantor(Connection c) throws SQLException {
        return c.getMetaData().getUserName();
    }

    static int update(Connection c, String sql, Object... args) throws SQLException {
        try (PreparedStatement ps = c.prepareStatement(sql)) {
            for (int i = 0; i < args.length; i++)
                ps.setObject(i + 1, args[i]);
            return ps.executeUpdate();
        }
    }

    static int count(Connection c, String sql, Object... args) throws SQLException {
        try (PreparedStatement ps = c.prepareStatement(sql)) {
            for (int i = 0; i < args.length; i++)
                ps.setObject(i + 1, args[i]);
            try (ResultSet rs = ps.executeQuery()) {
                rs.next();
                return rs.getInt(1);
            }
        }
    }
}
