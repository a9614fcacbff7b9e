// Stand-in for a DB2 server (IBM's database, which can't run here): an H2 in-memory database in DB2
// mode served by H2's TCP server on 127.0.0.1, holding DB2's catalog tables (SYSCAT.*) that
// DB2WindowsServerConnector reads, seeded from stubs/db/db2/*.sql. Connectors reach it through the
// stand-in driver DB2Driver with a DB2 URL (jdbc:db2://127.0.0.1:<port>/SAMPLE).
package targets.db2;

import java.io.File;
import java.util.List;

import org.h2.tools.Server;

import targets.SeededH2Server;

/**
 * Usage: {@code DB2Database [port [seedDir]]}; port 0 or none takes a free one. The database is
 * SAMPLE, user USER (the administrator, owns every grant the connector makes), password PASSWORD;
 * it lives while the server runs and is seeded anew at each start.
 */
public class DB2Database {

    public static final String DATABASE = "SAMPLE";
    public static final String USER = "db2admin";
    public static final String PASSWORD = "db2admin1";
    public static final String DEFAULT_SEED_DIR = "stubs/db/db2";

    private final Server server;

    private DB2Database(Server server) {
        this.server = server;
    }

    /** Starts the server on 127.0.0.1 (port 0: a free one) and runs the seed scripts in name order. */
    public static DB2Database start(int port, String seedDir) throws Exception {
        List<File> scripts = SeededH2Server.scripts(seedDir);
        Server server = SeededH2Server.start(port);
        DB2Database db = new DB2Database(server);
        SeededH2Server.seed(server, DB2Driver.h2Url("127.0.0.1:" + db.getPort() + "/" + DATABASE), USER, PASSWORD,
                scripts);
        return db;
    }

    public int getPort() {
        return server.getPort();
    }

    /** The URL the connector uses (DB2's form, read by DB2Driver). */
    public String getUrl() {
        return DB2Driver.PREFIX + "127.0.0.1:" + getPort() + "/" + DATABASE;
    }

    /** Drops the database and stops the server. */
    public void stop() {
        SeededH2Server.stop(server, DB2Driver.h2Url("127.0.0.1:" + getPort() + "/" + DATABASE), USER, PASSWORD);
    }

    public static void main(String[] args) throws Exception {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 0;
        DB2Database db = start(port, args.length > 1 ? args[1] : DEFAULT_SEED_DIR);
        System.out.println("DB2 database: " + db.getUrl() + " (user " + USER + ")");
        Thread.currentThread().join();
    }
}
