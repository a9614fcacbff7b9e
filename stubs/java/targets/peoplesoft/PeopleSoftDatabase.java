// Stand-in for PeopleSoft's database (the tables the PeopleSoft connectors read, not in this repo): an
// H2 in-memory database served by H2's TCP server on 127.0.0.1, seeded from stubs/db/peoplesoft/*.sql.
// The same address also plays PeopleSoft's application server for the component interface stand-in
// in stubs/java/psft/pt8/joa, which reads and writes these tables.
package targets.peoplesoft;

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
 * Usage: {@code PeopleSoftDatabase [port [seedDir]]}; port 0 or none takes a free one. The database
 * is {@code jdbc:h2:tcp://127.0.0.1:<port>/mem:peoplesoft}, user USER, password PASSWORD; it lives
 * while the server runs and is seeded anew at each start.
 */
public class PeopleSoftDatabase {

    public static final String DATABASE = "mem:peoplesoft";
    public static final String USER = "sysadm";
    public static final String PASSWORD = "sysadm1";
    public static final String DEFAULT_SEED_DIR = "stubs/db/peoplesoft";

    private final Server server;

    private PeopleSoftDatabase(Server server) {
        this.server = server;
    }

    /** The JDBC URL of the database served at host:port. */
    public static String url(String hostPort) {
        return "jdbc:h2:tcp://" + hostPort + "/" + DATABASE;
    }

    /** Starts the server on 127.0.0.1 (port 0: a free one) and runs the seed scripts in name order. */
    public static PeopleSoftDatabase start(int port, String seedDir) throws Exception {
        File[] scripts = new File(seedDir).listFiles((d, n) -> n.endsWith(".sql"));
        if (scripts == null)
            throw new IllegalArgumentException("No seed directory " + seedDir);
        Arrays.sort(scripts);
        // Read by H2 when its classes load; where they are loaded already, H2 still refuses
        // connections from other hosts (no -tcpAllowOthers).
        System.setProperty("h2.bindAddress", "127.0.0.1");
        Server server = Server.createTcpServer("-tcpPort", String.valueOf(port), "-ifNotExists").start();
        PeopleSoftDatabase db = new PeopleSoftDatabase(server);
        try (Connection c = DriverManager.getConnection(db.getUrl() + ";DB_CLOSE_DELAY=-1", USER, PASSWORD)) {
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

    public String getUrl() {
        return url("127.0.0.1:" + getPort());
    }

    /** Drops the database and stops the server. */
    public void stop() {
        try (Connection c = DriverManager.getConnection(getUrl(), USER, PASSWORD);
                Statement s = c.createStatement()) {
            s.execute("SHUTDOWN");
        } catch (Exception e) {
            // the server goes down below all the same
        }
        server.stop();
    }

    public static void main(String[] args) throws Exception {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 0;
        PeopleSoftDatabase db = start(port, args.length > 1 ? args[1] : DEFAULT_SEED_DIR);
        System.out.println("PeopleSoft database: " + db.getUrl() + " (user " + USER + ")");
        Thread.currentThread().join();
    }
}
