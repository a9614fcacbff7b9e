// Stand-in for the SQL Server JDBC driver and for the part of a SQL Server that H2 has no form of
// (Microsoft's server can't run here): takes SQL Server URLs (jdbc:sqlserver://host:port;databaseName=db)
// and opens the H2 catalog of MSSQLDatabase at that address, signing the login in against
// "master.sys".sql_logins. A query runs on H2 after three rewrites of T-SQL that H2 can't parse:
// [db.]sys.<view> names become the H2 schema of that database (the server's views: master's),
// @@SERVERNAME becomes the name of server 0 in sys.servers, "collate database_default" goes, and a
// parameter standing alone in a select list ("? AS name") gets the type SQL Server gives it (text),
// which H2 can't infer in a UNION.
// The statements that H2 can't parse at all - USE, CREATE/ALTER/DROP LOGIN, CREATE/ALTER/DROP USER,
// CREATE/DROP [APPLICATION] ROLE, the system procedures the connectors call (sp_addrolemember,
// sp_droprolemember, sp_addsrvrolemember, sp_dropsrvrolemember, sp_helplogins, sp_helpsrvrole,
// sp_helpdbfixedrole) and the batch that lists a login's users through sp_executesql - are carried out
// here on those tables with parameterised SQL, with SQL Server's error numbers and texts.
package targets.mssql;

import java.lang.reflect.InvocationHandler;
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
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.UUID;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import targets.ProxyDriver;

/**
 * The served driver (mssql-jdbc) takes the same URLs: on loading, this driver takes its place in
 * DriverManager and hands it a URL when no stand-in listens at that address, so the served driver
 * still serves real servers (and a failed sign-in here is not tried again there).
 */
public class MSSQLDriver extends ProxyDriver {

    public static final String PREFIX = "jdbc:sqlserver://";
    /** H2's error code when nothing listens at the address. */
    private static final int H2_CONNECTION_BROKEN = 90067;
    /** The drivers this one took the place of. */
    private static final List<Driver> SERVED = new ArrayList<>();

    static {
        try {
            for (Driver served : Collections.list(DriverManager.getDrivers())) {
                if (served.acceptsURL(PREFIX)) {
                    DriverManager.deregisterDriver(served);
                    SERVED.add(served);
                }
            }
            DriverManager.registerDriver(new MSSQLDriver());
        } catch (SQLException e) {
            throw new ExceptionInInitializerError(e);
        }
    }

    public MSSQLDriver() {
        super(PREFIX, 1);
    }

    /** The H2 URL of the stand-in at "host:port" (string columns compare ignoring case, as in SQL Server). */
    static String h2Url(String hostPort) {
        return "jdbc:h2:tcp://" + hostPort + "/mem:" + MSSQLDatabase.H2_DATABASE + ";MODE=MSSQLServer;IGNORECASE=TRUE";
    }

    static String quote(String name) {
        return "\"" + name.replace("\"", "\"\"") + "\"";
    }

    @Override
    public Connection connect(String url, Properties info) throws SQLException {
        if (!acceptsURL(url))
            return null;
        String[] parts = url.substring(PREFIX.length()).split(";");
        String hostPort = parts[0];
        // A named instance keeps only its host and any port written after the backslash part, with
        // 1433 when there is none; mssql-jdbc instead asks the SQL Server Browser service for the
        // port of a named instance.
        if (hostPort.indexOf('\\') >= 0) // host\instance[:port]
            hostPort = hostPort.substring(0, hostPort.indexOf('\\'))
                    + (hostPort.indexOf(':') >= 0 ? hostPort.substring(hostPort.indexOf(':')) : "");
        if (hostPort.indexOf(':') < 0)
            hostPort += ":1433";
        Properties props = new Properties();
        if (info != null)
            props.putAll(info);
        for (int i = 1; i < parts.length; i++) {
            int eq = parts[i].indexOf('=');
            if (eq > 0)
                props.setProperty(parts[i].substring(0, eq).trim().toLowerCase(), parts[i].substring(eq + 1).trim());
        }
        Properties h2Info = new Properties();
        h2Info.setProperty("user", MSSQLDatabase.H2_USER);
        h2Info.setProperty("password", MSSQLDatabase.H2_PASSWORD);
        Connection h2;
        try {
            h2 = org.h2.Driver.load().connect(h2Url(hostPort), h2Info);
        } catch (SQLException e) {
            if (e.getErrorCode() == H2_CONNECTION_BROKEN && !SERVED.isEmpty())
                return SERVED.get(0).connect(url, info); // no stand-in here: the served driver's turn
            throw e;
        }
        try {
            Session session = new Session(h2, signIn(h2, props.getProperty("user"), props.getProperty("password")));
            String database = props.getProperty("databasename", props.getProperty("database"));
            if (database == null)
                database = session.defaultDatabase;
            // A database named in the URL, or a login's default database, that sys.databases lacks
            // fails here with error 911 from database(), whereas SQL Server refuses such a login
            // with 4060 (cannot open the requested database) or 4064 (cannot open the user's
            // default database).
            session.currentDatabase = session.database(database, true);
            return (Connection) proxy(Connection.class, session);
        } catch (SQLException e) {
            h2.close();
            throw e;
        }
    }

    /** Checks a SQL login's password and state; returns its default database. */
    static String signIn(Connection h2, String user, String password) throws SQLException {
        try (PreparedStatement ps = h2.prepareStatement("SELECT p.is_disabled, p.default_database_name, "
                + "l.password_hash = HASH('SHA-256', CAST(? AS VARBINARY)) FROM \"master.sys\".server_principals p "
                + "JOIN \"master.sys\".sql_logins l ON l.principal_id = p.principal_id WHERE p.name = ?")) {
            ps.setString(1, password == null ? "" : password);
            ps.setString(2, user);
            try (ResultSet rs = ps.executeQuery()) {
                if (!rs.next() || !rs.getBoolean(3))
                    throw error(18456, "S0001", "Login failed for user '" + user + "'.");
                if (rs.getInt(1) == 1)
                    throw error(18470, "S0001", "Login failed for user '" + user + "'. Reason: The account is disabled.");
                return rs.getString(2) == null ? "master" : rs.getString(2);
            }
        }
    }

    static SQLException error(int number, String state, String message) {
        return new SQLException(message, state, number);
    }

    // ---- the proxies ----

    /** One connection: the H2 connection, the login, the current database. */
    static class Session implements InvocationHandler {
        final Connection h2;
        final String defaultDatabase;
        String currentDatabase;

        Session(Connection h2, String defaultDatabase) {
            this.h2 = h2;
            this.defaultDatabase = defaultDatabase;
        }

        @Override
        public Object invoke(Object p, Method m, Object[] a) throws Throwable {
            String name = m.getName();
            if ((name.equals("prepareStatement") || name.equals("prepareCall")) && a[0] instanceof String) {
                String sql = (String) a[0];
                if (TSql.special(sql))
                    return proxy(m.getReturnType(), new Prepared(this, sql));
                Object[] args = a.clone();
                args[0] = translate(sql);
                return call(h2, m, args);
            }
            if (name.equals("createStatement"))
                return proxy(Statement.class, new Plain(this, (Statement) call(h2, m, a)));
            if (name.equals("getCatalog"))
                return currentDatabase;
            if (name.equals("setCatalog")) {
                currentDatabase = database((String) a[0], true);
                return null;
            }
            return call(h2, m, a);
        }

        /** The database's name as sys.databases holds it; null, or SQL Server's error 911, when unknown. */
        String database(String name, boolean required) throws SQLException {
            try (PreparedStatement ps = h2.prepareStatement("SELECT name FROM \"master.sys\".databases WHERE name = ?")) {
                ps.setString(1, name);
                try (ResultSet rs = ps.executeQuery()) {
                    if (rs.next())
                        return rs.getString(1);
                }
            }
            if (required)
                throw error(911, "S0001",
                        "Database '" + name + "' does not exist. Make sure that the name is entered correctly.");
            return null;
        }

        static final Pattern SYS_NAME = Pattern.compile("(?i)(?:(\\[(?:[^\\]]|\\]\\])*\\]|\\w+)\\s*\\.\\s*)?\\bsys\\s*\\.\\s*(\\w+)");
        static final Pattern SERVER_NAME = Pattern.compile("(?i)@@servername\\b");
        static final Pattern COLLATE = Pattern.compile("(?i)\\s+collate\\s+database_default\\b");
        /** A parameter standing alone in a select list: typed as SQL Server types it (nvarchar). */
        static final Pattern SELECTED_PARAMETER = Pattern.compile("(?i)(\\bSELECT|,)\\s*\\?\\s+AS\\b");
        /** The views that belong to the server (master), whatever database names them. */
        static final List<String> SERVER_VIEWS = List.of("servers", "databases", "server_principals", "sql_logins",
                "server_role_members");

        /** T-SQL's names and functions that H2 can't parse, in H2's form. */
        String translate(String sql) throws SQLException {
            sql = COLLATE.matcher(sql).replaceAll("");
            sql = SELECTED_PARAMETER.matcher(sql).replaceAll("$1 CAST(? AS VARCHAR(4000)) AS");
            sql = SERVER_NAME.matcher(sql).replaceAll(
                    Matcher.quoteReplacement("(SELECT name FROM \"master.sys\".servers WHERE server_id = 0)"));
            Matcher m = SYS_NAME.matcher(sql);
            StringBuilder out = new StringBuilder();
            while (m.find()) {
                String view = m.group(2).toLowerCase();
                String database = SERVER_VIEWS.contains(view) ? "master"
                        : m.group(1) == null ? currentDatabase : database(TSql.name(m.group(1)), true);
                m.appendReplacement(out, Matcher.quoteReplacement(quote(database + ".sys") + "." + view));
            }
            m.appendTail(out);
            return out.toString();
        }
    }

    /** A statement of createStatement(): a T-SQL statement given to execute runs here. */
    static class Plain implements InvocationHandler {
        final Session session;
        final Statement statement;
        Object special; // the result of the last statement run here, until the next execute

        Plain(Session session, Statement statement) {
            this.session = session;
            this.statement = statement;
        }

        @Override
        public Object invoke(Object p, Method m, Object[] a) throws Throwable {
            String name = m.getName();
            if (name.startsWith("execute") && a != null && a[0] instanceof String) {
                String sql = (String) a[0];
                special = null;
                if (TSql.special(sql)) {
                    special = TSql.run(session, sql, Collections.emptyList());
                    return result(name, special);
                }
                Object[] args = a.clone();
                args[0] = session.translate(sql);
                return call(statement, m, args);
            }
            if (special != null) {
                switch (name) {
                case "getResultSet":
                    return special instanceof ResultSet ? special : null;
                case "getUpdateCount":
                    return special instanceof Integer ? special : -1;
                case "getMoreResults":
                    special = -1;
                    return false;
                default:
                }
            }
            return call(statement, m, a);
        }
    }

    /** What execute, executeQuery or executeUpdate answers for a result. */
    static Object result(String method, Object result) throws SQLException {
        if (method.equals("executeQuery")) {
            if (!(result instanceof ResultSet))
                throw error(0, "S0001", "The statement did not return a result set.");
            return result;
        }
        if (method.equals("executeUpdate"))
            return result instanceof Integer ? result : 0;
        return result instanceof ResultSet;
    }

    /** A prepared T-SQL statement that runs here at execute, with its parameters. */
    static class Prepared implements InvocationHandler {
        final Session session;
        final String sql;
        final Map<Integer, Object> parameters = new HashMap<>();
        Object result; // a ResultSet or an update count; -1 when no more results
        Statement resultStatement; // the H2 statement of that result set
        boolean closed;

        Prepared(Session session, String sql) {
            this.session = session;
            this.sql = sql;
        }

        @Override
        public Object invoke(Object p, Method m, Object[] a) throws Throwable {
            String name = m.getName();
            if (name.startsWith("set") && a != null && a.length >= 2 && a[0] instanceof Integer
                    && !name.equals("setFetchSize") && !name.equals("setMaxRows")) {
                parameters.put((Integer) a[0], name.equals("setNull") ? null : a[1]);
                return null;
            }
            switch (name) {
            case "execute":
            case "executeQuery":
            case "executeUpdate":
                closeResult();
                List<Object> values = new ArrayList<>();
                for (int i = 1; i <= parameters.size(); i++)
                    values.add(parameters.get(i));
                result = TSql.run(session, sql, values);
                if (result instanceof ResultSet)
                    resultStatement = ((ResultSet) result).getStatement();
                return MSSQLDriver.result(name, result);
            case "getResultSet":
                return result instanceof ResultSet ? result : null;
            case "getUpdateCount":
                return result instanceof Integer ? result : -1;
            // This always reports that no further result exists, so the second result set that SQL
            // Server sends for sp_helplogins (each login's users and roles per database) never
            // appears.
            case "getMoreResults":
                closeResult();
                result = -1;
                return false;
            case "clearParameters":
                parameters.clear();
                return null;
            // These calls are accepted and do nothing: no fetch size, row limit or timeout is
            // applied, and getWarnings always gives null, whereas mssql-jdbc cancels a statement
            // that runs past its query timeout.
            case "setFetchSize":
            case "setMaxRows":
            case "setQueryTimeout":
            case "setEscapeProcessing":
            case "clearWarnings":
            case "getWarnings":
                return null;
            case "close":
                closeResult();
                closed = true;
                return null;
            case "isClosed":
                return closed;
            case "getConnection":
                // This gives the H2 connection itself rather than the proxied SQL Server
                // connection the statement came from, which JDBC's getConnection would return.
                return session.h2;
            case "toString":
                return sql;
            default:
                // Any other call throws SQLFeatureNotSupportedException, where mssql-jdbc supports
                // it; examples are getMetaData, addBatch, and registerOutParameter on a statement
                // from prepareCall.
                throw new SQLFeatureNotSupportedException(name + " on " + sql);
            }
        }

        void closeResult() throws SQLException {
            if (result instanceof ResultSet) {
                ((ResultSet) result).close();
                resultStatement.close();
            }
        }
    }

    // ---- the T-SQL statements that H2 can't parse, carried out on the catalog ----

    static class TSql {
        static final int FLAGS = Pattern.CASE_INSENSITIVE | Pattern.DOTALL;
        static final String ID = "(\\[(?:[^\\]]|\\]\\])*\\]|\"(?:[^\"]|\"\")*\"|[^\\s\\[\\]\",;=]+)";
        static final String STRING = "N?'((?:[^']|'')*)'";

        static final Pattern USE = Pattern.compile("USE\\s+" + ID + "\\s*;?", FLAGS);
        static final Pattern PROCEDURE = Pattern.compile(
                "(?:EXEC(?:UTE)?\\s+)?(?:(?:\\[?master\\]?\\.)?\\[?(?:sys|dbo)\\]?\\.)?(sp_\\w+)(?:\\s+(.*?))?\\s*;?", FLAGS);
        static final Pattern LOGIN_USERS_BATCH = Pattern.compile(
                "DECLARE\\s+@name\\s+SYSNAME\\s*=\\s*\\?\\s*;.*sp_executesql.*", FLAGS);
        static final Pattern CREATE_LOGIN = Pattern.compile(
                "CREATE\\s+LOGIN\\s+" + ID + "\\s+(?:(FROM\\s+WINDOWS)|WITH\\s+PASSWORD\\s*=\\s*" + STRING + ")(.*)", FLAGS);
        static final Pattern ALTER_LOGIN = Pattern.compile("ALTER\\s+LOGIN\\s+" + ID
                + "\\s+(?:(ENABLE|DISABLE)|WITH\\s+PASSWORD\\s*=\\s*" + STRING + "(.*)|WITH\\s+NAME\\s*=\\s*" + ID + ")\\s*;?", FLAGS);
        static final Pattern DROP_LOGIN = Pattern.compile("DROP\\s+LOGIN\\s+" + ID + "\\s*;?", FLAGS);
        static final Pattern CREATE_USER = Pattern.compile("CREATE\\s+USER\\s+" + ID
                + "(?:\\s+(?:FOR|FROM)\\s+LOGIN\\s+" + ID + "|\\s+(WITHOUT)\\s+LOGIN)?"
                + "(?:\\s+WITH\\s+DEFAULT_SCHEMA\\s*=\\s*" + ID + ")?\\s*;?", FLAGS);
        static final Pattern ALTER_USER = Pattern.compile("ALTER\\s+USER\\s+" + ID + "\\s+WITH\\s+NAME\\s*=\\s*" + ID + "\\s*;?", FLAGS);
        static final Pattern DROP_USER = Pattern.compile("DROP\\s+USER\\s+" + ID + "\\s*;?", FLAGS);
        static final Pattern CREATE_ROLE = Pattern.compile("CREATE\\s+(APPLICATION\\s+)?ROLE\\s+" + ID
                + "(?:\\s*WITH\\s+PASSWORD\\s*=\\s*" + STRING + ".*|\\s+AUTHORIZATION\\s+" + ID + ")?\\s*;?", FLAGS);
        static final Pattern DROP_ROLE = Pattern.compile("DROP\\s+(APPLICATION\\s+)?ROLE\\s+" + ID + "\\s*;?", FLAGS);
        static final Pattern[] ALL = {USE, PROCEDURE, LOGIN_USERS_BATCH, CREATE_LOGIN, ALTER_LOGIN, DROP_LOGIN,
                CREATE_USER, ALTER_USER, DROP_USER, CREATE_ROLE, DROP_ROLE};

        static boolean special(String sql) {
            return match(sql) != null;
        }

        static Matcher match(String sql) {
            for (Pattern p : ALL) {
                Matcher m = p.matcher(sql.trim());
                if (m.matches())
                    return m;
            }
            return null;
        }

        /** A name as written: [x], "x" or x. */
        static String name(String id) {
            if (id == null)
                return null;
            if (id.startsWith("["))
                return id.substring(1, id.length() - 1).replace("]]", "]");
            if (id.startsWith("\""))
                return id.substring(1, id.length() - 1).replace("\"\"", "\"");
            return id;
        }

        static String literal(String s) {
            return s == null ? null : s.replace("''", "'");
        }

        /** Runs the statement; returns a ResultSet or an update count. */
        static Object run(Session s, String sql, List<Object> parameters) throws SQLException {
            Matcher m = match(sql);
            Pattern p = m.pattern();
            Connection c = s.h2;
            String master = quote("master.sys"), db = quote(s.currentDatabase + ".sys");
            if (p == USE) {
                s.currentDatabase = s.database(name(m.group(1)), true);
                return 0;
            }
            if (p == PROCEDURE)
                return procedure(s, m.group(1).toLowerCase(), arguments(m.group(2), parameters));
            if (p == LOGIN_USERS_BATCH) {
                // the batch: the database users (DBName, UserName) of the login @name in each online database
                List<String> databases = databases(c, " WHERE state = 0");
                StringBuilder union = new StringBuilder();
                List<Object> args = new ArrayList<>();
                for (String database : databases) {
                    union.append(union.length() == 0 ? "" : " UNION ALL ").append("SELECT CAST(? AS VARCHAR(128)) AS DBName, dp.name AS UserName FROM ")
                            .append(master).append(".server_principals sp JOIN ").append(quote(database + ".sys"))
                            .append(".database_principals dp ON sp.sid = dp.sid WHERE sp.name = ?");
                    args.add(database);
                    args.add(parameters.get(0));
                }
                return query(c, union.toString(), args.toArray());
            }
            if (p == CREATE_LOGIN) {
                String login = name(m.group(1));
                if (count(c, "SELECT COUNT(*) FROM " + master + ".server_principals WHERE name = ?", login) > 0)
                    throw error(15025, "S0001", "The server principal '" + login + "' already exists.");
                boolean windows = m.group(2) != null;
                int id = Math.max(256, count(c, "SELECT COALESCE(MAX(principal_id), 0) FROM " + master + ".server_principals") + 1);
                // Of the WITH options after the password, only DEFAULT_DATABASE is read, and only
                // when a comma precedes it. The default language is always us_english, and
                // CHECK_POLICY, CHECK_EXPIRATION and SID are ignored, so no password policy is
                // applied as SQL Server would. After FROM WINDOWS the option follows WITH rather
                // than a comma, so it is not found and master is stored.
                update(c, "INSERT INTO " + master + ".server_principals (name, principal_id, sid, type, type_desc, is_disabled, "
                        + "create_date, modify_date, default_database_name, default_language_name, is_fixed_role) "
                        + "VALUES (?, ?, ?, ?, ?, 0, CURRENT_TIMESTAMP, CURRENT_TIMESTAMP, ?, 'us_english', 0)",
                        login, id, newSid(), windows ? "U" : "S", windows ? "WINDOWS_LOGIN" : "SQL_LOGIN",
                        option(m.group(4), "DEFAULT_DATABASE", "master"));
                if (!windows)
                    update(c, "INSERT INTO " + master + ".sql_logins VALUES (?, ?, HASH('SHA-256', CAST(? AS VARBINARY)))",
                            login, id, literal(m.group(3)));
                return 0;
            }
            if (p == ALTER_LOGIN) {
                String login = name(m.group(1));
                int id = count(c, "SELECT COALESCE(MAX(principal_id), -1) FROM " + master
                        + ".server_principals WHERE name = ? AND type <> 'R'", login);
                if (id < 0)
                    throw error(15151, "S0001", "Cannot alter the login '" + login
                            + "', because it does not exist or you do not have permission.");
                // Options written after a new password, such as OLD_PASSWORD, CHECK_POLICY,
                // CHECK_EXPIRATION and UNLOCK, are matched but never applied. SQL Server checks
                // OLD_PASSWORD when it is given.
                if (m.group(2) != null)
                    update(c, "UPDATE " + master + ".server_principals SET is_disabled = ?, modify_date = CURRENT_TIMESTAMP "
                            + "WHERE principal_id = ?", m.group(2).equalsIgnoreCase("DISABLE") ? 1 : 0, id);
                else if (m.group(5) != null) {
                    update(c, "UPDATE " + master + ".server_principals SET name = ?, modify_date = CURRENT_TIMESTAMP "
                            + "WHERE principal_id = ?", name(m.group(5)), id);
                    update(c, "UPDATE " + master + ".sql_logins SET name = ? WHERE principal_id = ?", name(m.group(5)), id);
                } else if (update(c, "UPDATE " + master + ".sql_logins SET password_hash = HASH('SHA-256', CAST(? AS VARBINARY)) "
                        + "WHERE principal_id = ?", literal(m.group(3)), id) == 0)
                    throw error(15151, "S0001", "Cannot alter the login '" + login
                            + "', because it does not exist or you do not have permission.");
                else
                    update(c, "UPDATE " + master + ".server_principals SET modify_date = CURRENT_TIMESTAMP WHERE principal_id = ?", id);
                return 0;
            }
            if (p == DROP_LOGIN) {
                String login = name(m.group(1));
                // Only the server_principals row is removed; the login's rows in sql_logins and
                // server_role_members stay. In SQL Server, the login's password and role
                // memberships go with it.
                if (update(c, "DELETE FROM " + master + ".server_principals WHERE name = ? AND type <> 'R'", login) == 0)
                    throw error(15151, "S0001", "Cannot drop the login '" + login
                            + "', because it does not exist or you do not have permission.");
                return 0;
            }
            if (p == CREATE_USER) {
                String user = name(m.group(1));
                if (count(c, "SELECT COUNT(*) FROM " + db + ".database_principals WHERE name = ?", user) > 0)
                    throw error(15023, "S0001", "User, group, or role '" + user + "' already exists in the current database.");
                byte[] sid = null;
                String type = "S";
                if (m.group(3) == null) { // FOR LOGIN x, or a login of the user's name
                    String login = m.group(2) != null ? name(m.group(2)) : user;
                    try (PreparedStatement ps = c.prepareStatement("SELECT sid, type FROM " + master
                            + ".server_principals WHERE name = ? AND type <> 'R'")) {
                        ps.setString(1, login);
                        try (ResultSet rs = ps.executeQuery()) {
                            if (!rs.next())
                                throw error(15007, "S0001", "'" + login + "' is not a valid login or you do not have permission.");
                            sid = rs.getBytes(1);
                            type = rs.getString(2);
                        }
                    }
                    if (count(c, "SELECT COUNT(*) FROM " + db + ".database_principals WHERE sid = ?", sid) > 0)
                        throw error(15063, "S0001", "The login already has an account under a different user name.");
                }
                update(c, "INSERT INTO " + db + ".database_principals (name, principal_id, type, type_desc, default_schema_name, "
                        + "create_date, modify_date, sid, is_fixed_role, authentication_type_desc) VALUES (?, ?, ?, ?, ?, "
                        + "CURRENT_TIMESTAMP, CURRENT_TIMESTAMP, ?, 0, ?)", user, nextDatabasePrincipal(c, db),
                        type.equals("S") ? "S" : "U", type.equals("S") ? "SQL_USER" : "WINDOWS_USER",
                        m.group(4) != null ? name(m.group(4)) : "dbo", sid,
                        sid == null ? "NONE" : type.equals("S") ? "INSTANCE" : "WINDOWS");
                return 0;
            }
            if (p == ALTER_USER) {
                String user = name(m.group(1));
                if (update(c, "UPDATE " + db + ".database_principals SET name = ?, modify_date = CURRENT_TIMESTAMP "
                        + "WHERE name = ? AND type IN ('S', 'U', 'G')", name(m.group(2)), user) == 0)
                    throw error(15151, "S0001", "Cannot alter the user '" + user
                            + "', because it does not exist or you do not have permission.");
                return 0;
            }
            if (p == DROP_USER) {
                String user = name(m.group(1));
                // The user's rows in database_role_members stay, and a user that owns a schema is
                // dropped too. SQL Server removes the memberships and refuses to drop a schema
                // owner with error 15138.
                if (update(c, "DELETE FROM " + db + ".database_principals WHERE name = ? AND type IN ('S', 'U', 'G')", user) == 0)
                    throw error(15151, "S0001", "Cannot drop the user '" + user
                            + "', because it does not exist or you do not have permission.");
                return 0;
            }
            boolean application = m.group(1) != null;
            String role = name(m.group(2));
            if (p == CREATE_ROLE) {
                if (count(c, "SELECT COUNT(*) FROM " + db + ".database_principals WHERE name = ?", role) > 0)
                    throw error(15023, "S0001", "User, group, or role '" + role + "' already exists in the current database.");
                // The owner is always principal 1 (dbo), so an AUTHORIZATION owner is ignored, and
                // an application role's password is not stored. SQL Server records the named owner
                // and keeps the password for sp_setapprole.
                update(c, "INSERT INTO " + db + ".database_principals (name, principal_id, type, type_desc, create_date, "
                        + "modify_date, owning_principal_id, sid, is_fixed_role, authentication_type_desc) VALUES (?, ?, ?, ?, "
                        + "CURRENT_TIMESTAMP, CURRENT_TIMESTAMP, 1, ?, 0, ?)", role, nextDatabasePrincipal(c, db),
                        application ? "A" : "R", application ? "APPLICATION_ROLE" : "DATABASE_ROLE", newSid(),
                        application ? "DATABASE" : "NONE");
                return 0;
            }
            // DROP [APPLICATION] ROLE
            int id = count(c, "SELECT COALESCE(MAX(principal_id), -1) FROM " + db + ".database_principals WHERE name = ? AND type = ?",
                    role, application ? "A" : "R");
            if (id < 0)
                throw error(15151, "S0001", "Cannot drop the " + (application ? "application role" : "role") + " '" + role
                        + "', because it does not exist or you do not have permission.");
            if (count(c, "SELECT COUNT(*) FROM " + db + ".database_role_members WHERE role_principal_id = ?", id) > 0)
                throw error(15144, "S0001", "The role has members. It must be empty before it can be dropped.");
            update(c, "DELETE FROM " + db + ".database_principals WHERE principal_id = ?", id);
            return 0;
        }

        /** The procedures' parameter names, in their order. */
        static final Map<String, List<String>> PROCEDURES = Map.of(
                "sp_addsrvrolemember", List.of("@loginame", "@rolename"),
                "sp_dropsrvrolemember", List.of("@loginame", "@rolename"),
                "sp_addrolemember", List.of("@rolename", "@membername"),
                "sp_droprolemember", List.of("@rolename", "@membername"),
                "sp_helplogins", List.of("@loginnamepattern"),
                "sp_helpsrvrole", List.of("@srvrolename"),
                "sp_helpdbfixedrole", List.of("@rolename"));

        static final Pattern ARGUMENT = Pattern.compile("\\s*(?:(@\\w+)\\s*=\\s*)?(\\?|" + STRING + "|[^,\\s]+)\\s*(?:,|$)", FLAGS);

        /** The arguments by parameter name (positional ones take the names in order). */
        static Map<String, Object> arguments(String text, List<Object> parameters) {
            Map<String, Object> values = new HashMap<>();
            if (text == null)
                return values;
            Matcher a = ARGUMENT.matcher(text);
            int position = 0, parameter = 0;
            while (a.find() && a.end() > a.start()) {
                Object value = a.group(2).equals("?") ? parameters.get(parameter++)
                        : a.group(3) != null ? literal(a.group(3)) : a.group(2);
                values.put(a.group(1) != null ? a.group(1).toLowerCase() : "#" + position, value);
                position++;
            }
            return values;
        }

        static Object procedure(Session s, String procedure, Map<String, Object> arguments) throws SQLException {
            List<String> names = PROCEDURES.get(procedure);
            if (names == null)
                throw error(2812, "S0001", "Could not find stored procedure '" + procedure + "'.");
            String[] args = new String[names.size()];
            for (int i = 0; i < args.length; i++) {
                Object v = arguments.containsKey(names.get(i)) ? arguments.get(names.get(i)) : arguments.get("#" + i);
                args[i] = v == null ? null : v.toString();
            }
            Connection c = s.h2;
            String master = quote("master.sys"), db = quote(s.currentDatabase + ".sys");
            switch (procedure) {
            case "sp_addsrvrolemember":
            case "sp_dropsrvrolemember": {
                int role = count(c, "SELECT COALESCE(MAX(principal_id), -1) FROM " + master
                        + ".server_principals WHERE name = ? AND type = 'R'", args[1]);
                if (role < 0)
                    throw error(15402, "S0001", "'" + args[1] + "' is not a fixed server role.");
                int login = count(c, "SELECT COALESCE(MAX(principal_id), -1) FROM " + master
                        + ".server_principals WHERE name = ? AND type <> 'R'", args[0]);
                if (login < 0)
                    throw error(15007, "S0001", "'" + args[0] + "' is not a valid login or you do not have permission.");
                if (procedure.equals("sp_dropsrvrolemember"))
                    update(c, "DELETE FROM " + master + ".server_role_members WHERE role_principal_id = ? AND member_principal_id = ?",
                            role, login);
                else if (count(c, "SELECT COUNT(*) FROM " + master + ".server_role_members WHERE role_principal_id = ? "
                        + "AND member_principal_id = ?", role, login) == 0)
                    update(c, "INSERT INTO " + master + ".server_role_members VALUES (?, ?)", role, login);
                return 0;
            }
            case "sp_addrolemember":
            case "sp_droprolemember": {
                int role = count(c, "SELECT COALESCE(MAX(principal_id), -1) FROM " + db
                        + ".database_principals WHERE name = ? AND type = 'R'", args[0]);
                if (role < 0)
                    throw error(15410, "S0001", "User or role '" + args[0] + "' does not exist in this database.");
                int member = count(c, "SELECT COALESCE(MAX(principal_id), -1) FROM " + db
                        + ".database_principals WHERE name = ? AND type IN ('S', 'U', 'G', 'R')", args[1]);
                if (member < 0)
                    throw error(15410, "S0001", "User or role '" + args[1] + "' does not exist in this database.");
                if (procedure.equals("sp_droprolemember"))
                    update(c, "DELETE FROM " + db + ".database_role_members WHERE role_principal_id = ? AND member_principal_id = ?",
                            role, member);
                else if (count(c, "SELECT COUNT(*) FROM " + db + ".database_role_members WHERE role_principal_id = ? "
                        + "AND member_principal_id = ?", role, member) == 0)
                    update(c, "INSERT INTO " + db + ".database_role_members VALUES (?, ?)", role, member);
                return 0;
            }
            case "sp_helplogins": {
                // the first of its result sets: one row a login, AUser 'yes' when it has a user in some database
                List<String> databases = databases(c, "");
                StringBuilder users = new StringBuilder("SELECT sid FROM ").append(master).append(".server_principals WHERE 1 = 0");
                for (String database : databases)
                    users.append(" UNION ALL SELECT sid FROM ").append(quote(database + ".sys")).append(".database_principals");
                return query(c, "SELECT p.name AS LoginName, p.sid AS SID, p.default_database_name AS DefDBName, "
                        + "p.default_language_name AS DefLangName, CASE WHEN p.sid IN (" + users + ") THEN 'yes' ELSE 'NO' END "
                        + "AS AUser, 'no' AS ARemote FROM " + master + ".server_principals p WHERE p.type <> 'R' "
                        + "AND p.name LIKE COALESCE(?, '%') ORDER BY p.name", args[0]);
            }
            case "sp_helpsrvrole":
                // Description repeats the role's name, where SQL Server gives a text such as
                // System Administrators.
                return query(c, "SELECT name AS ServerRole, name AS Description FROM " + master + ".server_principals "
                        + "WHERE type = 'R' AND is_fixed_role = 1 AND name = COALESCE(?, name) ORDER BY principal_id", args[0]);
            default: // sp_helpdbfixedrole
                // As for server roles, Description repeats the name instead of SQL Server's text
                // such as DB Owners.
                return query(c, "SELECT name AS DbFixedRole, name AS Description FROM " + db + ".database_principals "
                        + "WHERE type = 'R' AND is_fixed_role = 1 AND name = COALESCE(?, name) ORDER BY principal_id", args[0]);
            }
        }

        /** The names of the databases of sys.databases (that meet the condition). */
        static List<String> databases(Connection c, String where) throws SQLException {
            List<String> databases = new ArrayList<>();
            try (Statement st = c.createStatement();
                    ResultSet rs = st.executeQuery("SELECT name FROM \"master.sys\".databases" + where + " ORDER BY database_id")) {
                while (rs.next())
                    databases.add(rs.getString(1));
            }
            return databases;
        }

        static String option(String options, String name, String otherwise) {
            Matcher m = Pattern.compile(",\\s*" + name + "\\s*=\\s*" + ID, FLAGS).matcher(options == null ? "" : options);
            return m.find() ? name(m.group(1)) : otherwise;
        }

        static byte[] newSid() {
            UUID u = UUID.randomUUID();
            byte[] sid = new byte[16];
            for (int i = 0; i < 8; i++) {
                sid[i] = (byte) (u.getMostSignificantBits() >>> (56 - 8 * i));
                sid[8 + i] = (byte) (u.getLeastSignificantBits() >>> (56 - 8 * i));
            }
            return sid;
        }

        /** A user's or role's new principal_id: the next one below the fixed roles' (16384 up). */
        static int nextDatabasePrincipal(Connection c, String db) throws SQLException {
            return Math.max(5, count(c, "SELECT COALESCE(MAX(principal_id), 0) FROM " + db
                    + ".database_principals WHERE principal_id < 16384") + 1);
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

        /** The query's result set; closing the result set's statement closes it. */
        static ResultSet query(Connection c, String sql, Object... args) throws SQLException {
            PreparedStatement ps = c.prepareStatement(sql);
            for (int i = 0; i < args.length; i++)
                ps.setObject(i + 1, args[i]);
            return ps.executeQuery();
        }
    }
}
