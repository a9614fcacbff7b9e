// Stand-in for a Siebel server's object manager and its database (not in this repo): an H2 in-memory
// database served by H2's TCP server on 127.0.0.1, seeded from stubs/data/siebel/*.sql. It holds the
// business components' tables (employees, positions, responsibilities and their intersection
// tables) and the repository tables that name them; the data bean stand-in in
// stubs/java/com/siebel/data logs in to it and reads and writes those tables.
package targets.siebel;

import java.io.File;
import java.util.List;

import org.h2.tools.Server;

import targets.SeededH2Server;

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
        List<File> scripts = SeededH2Server.scripts(seedDir);
        Server server = SeededH2Server.start(port);
        SiebelServer s = new SiebelServer(server);
        SeededH2Server.seed(server, s.getUrl(), USER, PASSWORD, scripts);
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
        SeededH2Server.stop(server, getUrl(), USER, PASSWORD);
    }

    public static void main(String[] args) throws Exception {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 0;
        SiebelServer s = start(port, args.length > 1 ? args[1] : DEFAULT_SEED_DIR);
        System.out.println("Siebel server: 127.0.0.1:" + s.getPort());
        Thread.currentThread().join();
    }
}
