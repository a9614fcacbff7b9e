// Stand-in for PeopleSoft's database (the tables the PeopleSoft connectors read, not in this repo): an
// H2 in-memory database served by H2's TCP server on 127.0.0.1, seeded from stubs/db/peoplesoft/*.sql.
// The same address also plays PeopleSoft's application server for the component interface stand-in
// in stubs/java/psft/pt8/joa, which reads and writes these tables.
package targets.peoplesoft;

import java.io.File;
import java.util.List;

import org.h2.tools.Server;

import targets.SeededH2Server;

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
        List<File> scripts = SeededH2Server.scripts(seedDir);
        Server server = SeededH2Server.start(port);
        PeopleSoftDatabase db = new PeopleSoftDatabase(server);
        SeededH2Server.seed(server, db.getUrl(), USER, PASSWORD, scripts);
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
        SeededH2Server.stop(server, getUrl(), USER, PASSWORD);
    }

    public static void main(String[] args) throws Exception {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 0;
        PeopleSoftDatabase db = start(port, args.length > 1 ? args[1] : DEFAULT_SEED_DIR);
        System.out.println("PeopleSoft database: " + db.getUrl() + " (user " + USER + ")");
        Thread.currentThread().join();
    }
}
