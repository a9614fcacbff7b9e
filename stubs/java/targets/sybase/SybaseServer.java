// Stand-in for a Sybase server (SAP's database server, which can't run here): an H2 in-memory database in
// MSSQLServer mode served by H2's TCP server on 127.0.0.1, holding the master tables and the per-database
// tables that SybaseDirectConnector reads (each Sybase database is an H2 schema: master, sales, hr),
// seeded from stubs/db/sybase/*.sql. Connectors reach it through the stand-in driver SybaseDriver with a
// Sybase URL (jdbc:sybase:Tds:127.0.0.1:<port>); its logins are the rows of master.syslogins.
package targets.sybase;

import java.io.File;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.Statement;
import java.util.List;

import org.h2.tools.Server;

import targets.SeededH2Server;

/**
 * Usage: {@code SybaseServer [port [seedDir]]}; port 0 or none takes a free one. The server's
 * administrator is the login sa (password {@link #SA_PASSWORD}); the data lives while the server runs
 * and is seeded anew at each start.
 */
public class SybaseServer {

    public static final String SA = "sa";
    public static final String SA_PASSWORD = "Sybase-sa-1";
    public static final String DEFAULT_SEED_DIR = "stubs/db/sybase";

    /** The H2 database behind the server and its own account, which only the driver stand-in uses. */
    static final String H2_DATABASE = "sybase";
    static final String H2_USER = "h2server";
    static final String H2_PASSWORD = "h2server1";
    static final String H2_SETTINGS = ";MODE=MSSQLServer;DATABASE_TO_UPPER=FALSE;CASE_INSENSITIVE_IDENTIFIERS=TRUE";

    private final Server server;

    private SybaseServer(Server server) {
        this.server = server;
    }

    /** The H2 URL of the server at host:port. */
    static String h2Url(String hostPort) {
        return "jdbc:h2:tcp://" + hostPort + "/mem:" + H2_DATABASE + H2_SETTINGS;
    }

    /**
     * Starts the server on 127.0.0.1 (port 0: a free one), runs the seed scripts in name order and
     * declares the server's functions SUSER_NAME and USER_NAME.
     */
    public static SybaseServer start(int port, String seedDir) throws Exception {
        List<File> scripts = SeededH2Server.scripts(seedDir);
        Server server = SeededH2Server.start(port);
        SybaseServer sybase = new SybaseServer(server);
        SeededH2Server.seed(server, h2Url("127.0.0.1:" + sybase.getPort()), H2_USER, H2_PASSWORD, c -> {
            SeededH2Server.run(c, scripts);
            try (Statement s = c.createStatement()) {
                s.execute("CREATE ALIAS PUBLIC.SUSER_NAME FOR '" + SybaseProcedures.class.getName() + ".suserName'");
                s.execute("CREATE ALIAS PUBLIC.USER_NAME FOR '" + SybaseProcedures.class.getName() + ".userName'");
            }
        });
        return sybase;
    }

    public int getPort() {
        return server.getPort();
    }

    /** The URL the connector uses (jConnect's form, read by SybaseDriver). */
    public String getUrl() {
        return SybaseDriver.PREFIX + "127.0.0.1:" + getPort();
    }

    /** A plain H2 connection to the server's tables, for looking at them (the driver is not involved). */
    public Connection openH2() throws Exception {
        return DriverManager.getConnection(h2Url("127.0.0.1:" + getPort()), H2_USER, H2_PASSWORD);
    }

    /** Drops the data and stops the server. */
    public void stop() {
        SeededH2Server.stop(server, h2Url("127.0.0.1:" + getPort()), H2_USER, H2_PASSWORD);
    }

    public static void main(String[] args) throws Exception {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 0;
        SybaseServer sybase = start(port, args.length > 1 ? args[1] : DEFAULT_SEED_DIR);
        System.out.println("Sybase server: " + sybase.getUrl() + " (login " + SA + "; H2 tables: "
                + h2Url("127.0.0.1:" + sybase.getPort()) + ", user " + H2_USER + " / " + H2_PASSWORD + ")");
        Thread.currentThread().join();
    }
}
