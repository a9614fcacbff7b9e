// Stand-in for a SAP HANA server (which can't run here): an H2 in-memory database served by H2's TCP
// server on 127.0.0.1, holding the catalog views that SAPHANAConnector reads (SYS.USERS, ROLES,
// GRANTED_ROLES, GRANTED_PRIVILEGES, ...) as tables, seeded from stubs/db/hana/*.sql. Connectors reach it
// through the stand-in driver HANADriver with a HANA URL (jdbc:sap://127.0.0.1:<port>/?databaseName=HXE)
// and a HANA user of SYS.USERS (the service account is SYSTEM, password Manager1).
package targets.hana;

import java.io.File;
import java.util.List;

import org.h2.tools.Server;

import targets.SeededH2Server;

/**
 * Usage: {@code HANADatabase [port [seedDir]]}; port 0 or none takes a free one. The database HXE lives
 * while the server runs and is seeded anew at each start. H2's own account (H2_USER) is the stand-in's
 * internal one: HANA users sign in through HANADriver.
 */
public class HANADatabase {

    public static final String DATABASE = "HXE";
    public static final String H2_USER = "hxe_standin";
    public static final String H2_PASSWORD = "hxe-standin-1";
    public static final String DEFAULT_SEED_DIR = "stubs/db/hana";

    private final Server server;

    private HANADatabase(Server server) {
        this.server = server;
    }

    /** Starts the server on 127.0.0.1 (port 0: a free one) and runs the seed scripts in name order. */
    public static HANADatabase start(int port, String seedDir) throws Exception {
        List<File> scripts = SeededH2Server.scripts(seedDir);
        Server server = SeededH2Server.start(port);
        HANADatabase db = new HANADatabase(server);
        SeededH2Server.seed(server, db.getH2Url(), H2_USER, H2_PASSWORD, scripts);
        return db;
    }

    public int getPort() {
        return server.getPort();
    }

    /** The URL the connector uses (HANA's form, read by HANADriver). */
    public String getUrl() {
        return HANADriver.PREFIX + "127.0.0.1:" + getPort() + "/?databaseName=" + DATABASE;
    }

    /** H2's URL of the database, for H2's own tools (user H2_USER). */
    public String getH2Url() {
        return HANADriver.h2Url(getUrl());
    }

    /** Drops the database and stops the server. */
    public void stop() {
        SeededH2Server.stop(server, getH2Url(), H2_USER, H2_PASSWORD);
    }

    public static void main(String[] args) throws Exception {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 0;
        HANADatabase db = start(port, args.length > 1 ? args[1] : DEFAULT_SEED_DIR);
        System.out.println("SAP HANA database: " + db.getUrl() + " (H2: " + db.getH2Url() + ", user " + H2_USER + ")");
        Thread.currentThread().join();
    }
}
