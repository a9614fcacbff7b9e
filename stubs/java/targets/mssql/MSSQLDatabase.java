// Stand-in for a Microsoft SQL Server (which can't run here): an H2 in-memory database in MSSQLServer
// mode served by H2's TCP server on 127.0.0.1, holding the catalog views that the SQL Server connectors
// read, as tables: master's sys views (servers, databases, server_principals, sql_logins,
// server_role_members) in the H2 schema "master.sys", and each database's (database_principals,
// database_role_members, sysusers) in "<database>.sys", seeded from stubs/db/mssql. Connectors reach it
// through the driver stand-in MSSQLDriver with a SQL Server URL (jdbc:sqlserver://127.0.0.1:<port>).
package targets.mssql;

import java.io.File;
import java.sql.ResultSet;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.List;

import org.h2.tools.Server;

import targets.SeededH2Server;

/**
 * Usage: {@code MSSQLDatabase [port [seedDir]]}; port 0 or none takes a free one. Runs
 * {@code server.sql}, then for each database of "master.sys".databases {@code database.sql} and
 * {@code db-<database>.sql} in the schema "<database>.sys". The catalog lives while the server runs
 * and is seeded anew at each start; the logins sign in with their passwords of sql_logins.
 */
public class MSSQLDatabase {

    public static final String DEFAULT_SEED_DIR = "stubs/db/mssql";
    /** The H2 database and its own user (the driver stand-in's, not a SQL Server login). */
    static final String H2_DATABASE = "mssql";
    static final String H2_USER = "h2";
    static final String H2_PASSWORD = "h2-standin";

    private final Server server;

    private MSSQLDatabase(Server server) {
        this.server = server;
    }

    /** Starts the server on 127.0.0.1 (port 0: a free one) and seeds the catalog. */
    public static MSSQLDatabase start(int port, String seedDir) throws Exception {
        File dir = new File(seedDir);
        if (!new File(dir, "server.sql").isFile())
            throw new IllegalArgumentException("No seed directory " + seedDir);
        Server server = SeededH2Server.start(port);
        MSSQLDatabase db = new MSSQLDatabase(server);
        SeededH2Server.seed(server, MSSQLDriver.h2Url("127.0.0.1:" + db.getPort()), H2_USER, H2_PASSWORD, c -> {
            SeededH2Server.run(c, new File(dir, "server.sql"));
            List<String> databases = new ArrayList<>();
            try (Statement s = c.createStatement();
                    ResultSet rs = s.executeQuery("SELECT name FROM \"master.sys\".databases ORDER BY database_id")) {
                while (rs.next())
                    databases.add(rs.getString(1));
            }
            for (String database : databases) {
                try (Statement s = c.createStatement()) {
                    s.execute("CREATE SCHEMA IF NOT EXISTS " + MSSQLDriver.quote(database + ".sys"));
                    s.execute("SET SCHEMA " + MSSQLDriver.quote(database + ".sys"));
                }
                SeededH2Server.run(c, new File(dir, "database.sql"));
                File rows = new File(dir, "db-" + database + ".sql");
                if (rows.isFile())
                    SeededH2Server.run(c, rows);
            }
        });
        return db;
    }

    public int getPort() {
        return server.getPort();
    }

    /** The URL the connectors use (SQL Server's form, read by MSSQLDriver). */
    public String getUrl() {
        return MSSQLDriver.PREFIX + "127.0.0.1:" + getPort() + ";databaseName=master";
    }

    /** Drops the catalog and stops the server. */
    public void stop() {
        SeededH2Server.stop(server, MSSQLDriver.h2Url("127.0.0.1:" + getPort()), H2_USER, H2_PASSWORD);
    }

    public static void main(String[] args) throws Exception {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 0;
        MSSQLDatabase db = start(port, args.length > 1 ? args[1] : DEFAULT_SEED_DIR);
        System.out.println("SQL Server stand-in: " + db.getUrl());
        Thread.currentThread().join();
    }
}
