// Stand-in for an Oracle database server (which can't run here): an H2 in-memory database in Oracle mode
// served by H2's TCP server on 127.0.0.1, holding the data dictionary tables (DBA_USERS, DBA_ROLES, ...)
// that the Oracle connectors read, seeded from stubs/db/oracle/*.sql. Connectors reach it through the
// stand-in driver OracleDriver with an Oracle thin URL (jdbc:oracle:thin:@127.0.0.1:<port>:ORCL).
package targets.oracle;

import java.io.File;
import java.util.Arrays;
import java.util.List;

import org.h2.tools.Server;

import targets.SeededH2Server;

/**
 * Usage: {@code OracleDatabase [port [seedDir ...]]}; port 0 or none takes a free one. The database
 * is ORCL; it lives while the server runs and is seeded anew at each start. Oracle users sign in as
 * the dictionary has them (SYSTEM / manager); the H2 database itself belongs to SYS.
 */
public class OracleDatabase {

    public static final String DATABASE = "ORCL";
    /** The owner of the H2 database, which the driver opens for every Oracle session. */
    public static final String H2_USER = "SYS";
    public static final String H2_PASSWORD = "change_on_install";
    public static final String DEFAULT_SEED_DIR = "stubs/db/oracle";

    private final Server server;

    private OracleDatabase(Server server) {
        this.server = server;
    }

    /** Starts the server on 127.0.0.1 (port 0: a free one) and runs the seed scripts of each directory in name order. */
    public static OracleDatabase start(int port, String... seedDirs) throws Exception {
        List<File> scripts = SeededH2Server.scripts(seedDirs);
        Server server = SeededH2Server.start(port);
        OracleDatabase db = new OracleDatabase(server);
        SeededH2Server.seed(server, db.getH2Url(), H2_USER, H2_PASSWORD, scripts);
        return db;
    }

    public int getPort() {
        return server.getPort();
    }

    /** The URL the connectors use (Oracle's thin form, read by OracleDriver). */
    public String getUrl() {
        return OracleDriver.PREFIX + "127.0.0.1:" + getPort() + ":" + DATABASE;
    }

    /** The database as H2 serves it, for a look at the tables (user H2_USER). */
    public String getH2Url() {
        return OracleDriver.h2Url("127.0.0.1:" + getPort() + ":" + DATABASE);
    }

    /** Drops the database and stops the server. */
    public void stop() {
        SeededH2Server.stop(server, getH2Url(), H2_USER, H2_PASSWORD);
    }

    public static void main(String[] args) throws Exception {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 0;
        String[] seedDirs = args.length > 1 ? Arrays.copyOfRange(args, 1, args.length) : new String[] {DEFAULT_SEED_DIR};
        OracleDatabase db = start(port, seedDirs);
        System.out.println("Oracle database: " + db.getUrl() + " (H2: " + db.getH2Url() + ", user " + H2_USER + ")");
        Thread.currentThread().join();
    }
}
