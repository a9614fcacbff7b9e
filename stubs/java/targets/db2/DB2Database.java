// Stand-in for a DB2 server (IBM's database, which can't run here): an H2 in-memory database in DB2
// mode served by H2's TCP server on 127.0.0.1, holding DB2's catalog tables (SYSCAT.*) that
// DB2WindowsServerConnector reads, seeded from stubs/db/db2/*.sql. Connectors reach it through the
// stand-in driver DB2Driver with a DB2 URL (jdbc:db2://127.0.0.1:<port>/SAMPLE).
package targets.db2;

import java.io.File;
import java.io.FileReader;
import java.io.Reader;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.Statement;
import java.util.Arrays;

import org.h2.tools.RunScript;
import org.h2.tools.Server;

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
        File[] scripts = new File(seedDir).listFiles((d, n) -> n.endsWith(".sql"));
        if (scripts == null)
            throw new IllegalArgumentException("No seed directory " + seedDir);
        Arrays.sort(scripts);
        System.setProperty("h2.bindAddress", "127.0.0.1");
        Server server = Server.createTcpServer("-tcpPort", String.valueOf(port), "-ifNotExists").start();
        DB2Database db = new DB2Database(server);
        try (Connection c = DriverManager.getConnection(DB2Driver.h2Url("127.0.0.1:" + db.getPort() + "/" + DATABASE)
                + ";DB_CLOSE_DELAY=-1", USER, PASSWORD)) {
            for (File f : scripts) {
                try (Reader r = new FileReader(f)) {
                    RunScript.execute(c, r);
                }
            }
        } catch (Exception e) {
            server.stop();
            throw e;
        }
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
        try (Connection c = DriverManager.getConnection(DB2Driver.h2Url("127.0.0.1:" + getPort() + "/" + DATABASE),
                USER, PASSWORD); Statement s = c.createStatement()) {
            s.execute("SHUTDOWN");
        } catch (Exception e) {
            // the server goes down below all the same
        }
        server.stop();
    }

    public static void main(String[] args) throws Exception {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 0;
        DB2Database db = start(port, args.length > 1 ? args[1] : DEFAULT_SEED_DIR);
        System.out.println("DB2 database: " + db.getUrl() + " (user " + USER + ")");
        Thread.currentThread().join();
    }
}
