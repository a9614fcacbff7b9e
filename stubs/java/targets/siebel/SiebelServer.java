// Stand-in for a Siebel server's object manager and its database (not in this repo): an H2 in-memory
// database served by H2's TCP server on 127.0.0.1, seeded from stubs/data/siebel/*.sql. It holds the
// business components' tables (employees, positions, responsibilities and their intersection
// tables) and the repository tables that name them; the data bean stand-in in
// stubs/java/com/siebel/data logs in to it and reads and writes those tables.
package targets.siebel;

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
 * Usage: {@code SiebelServer [port [seedDir]]}; port 0 or none takes a free one. The database lives
 * while the server runs and is seeded anew at each start.
 */
public class SiebelServer {

    public static final String DATABASE = "mem:siebel";
    public static final String USER = "siebel";
    public static final String PASSWORD = "siebel-db";
    public static final String DEFAULT_SEED_DIR = "stubs/data/siebel";

    private final Server server;

    private SiebelServer(Server server) {
        this.server = server;
    }

    /** The JDBC URL of the database of the server at host:port. */
    public static String url(String hostPort) {
        return "jdbc:h2:tcp://" + hostPort + "/" + DATABASE;
    }

    /** Starts the server on 127.0.0.1 (port 0: a free one) and runs the seed scripts in name order. */
    public static SiebelServer start(int port, String seedDir) throws Exception {
        File[] scripts = new File(seedDir).listFiles((d, n) -> n.endsWith(".sql"));
        if (scripts == null)
            throw new IllegalArgumentException("No seed directory " + seedDir);
        Arrays.sort(scripts);
        System.setProperty("h2.bindAddress", "127.0.0.1");
        Server server = Server.createTcpServer("-tcpPort", String.valueOf(port), "-ifNotExists").start();
        SiebelServer s = new SiebelServer(server);
        try (Connection c = DriverManager.getConnection(s.getUrl() + ";DB_CLOSE_DELAY=-1", USER, PASSWORD)) {
            for (File f : scripts) {
                try (Reader r = new FileReader(f)) {
                    RunScript.execute(c, r);
                }
            }
        } catch (Exception e) {
            server.stop();
            throw e;
        }
        return s;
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
        SiebelServer s = start(port, args.length > 1 ? args[1] : DEFAULT_SEED_DIR);
        System.out.println("Siebel server: 127.0.0.1:" + s.getPort());
        Thread.currentThread().join();
    }
}
