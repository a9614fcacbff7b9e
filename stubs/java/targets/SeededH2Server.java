// The shared part of the database stand-ins (targets.db2, hana, mssql, oracle, peoplesoft, siebel,
// sybase): H2's TCP server on 127.0.0.1, an in-memory database on it seeded from .sql scripts at
// start, and the shutdown of both at stop. What differs (URL, mode, users, extra steps) stays in each.
package targets;

import java.io.File;
import java.io.FileReader;
import java.io.Reader;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.h2.tools.RunScript;
import org.h2.tools.Server;

public final class SeededH2Server {

    /** What a stand-in does on the connection to its new database. */
    public interface Seeding {
        void seed(Connection c) throws Exception;
    }

    private SeededH2Server() {
    }

    /** The .sql scripts of each directory in name order, one directory after the other. */
    public static List<File> scripts(String... seedDirs) {
        List<File> scripts = new ArrayList<>();
        for (String dir : seedDirs) {
            File[] files = new File(dir).listFiles((d, n) -> n.endsWith(".sql"));
            if (files == null)
                throw new IllegalArgumentException("No seed directory " + dir);
            Arrays.sort(files);
            scripts.addAll(Arrays.asList(files));
        }
        return scripts;
    }

    /** Starts H2's TCP server on 127.0.0.1 (port 0: a free one). */
    public static Server start(int port) throws Exception {
        // Read by H2 when its classes load; where they are loaded already, H2 still refuses
        // connections from other hosts (no -tcpAllowOthers).
        System.setProperty("h2.bindAddress", "127.0.0.1");
        return Server.createTcpServer("-tcpPort", String.valueOf(port), "-ifNotExists").start();
    }

    /** Runs the scripts in order on the database at url, which lives on while the server runs. */
    public static void seed(Server server, String url, String user, String password, List<File> scripts)
            throws Exception {
        seed(server, url, user, password, c -> run(c, scripts));
    }

    /** Seeds the database at url, which lives on while the server runs; stops the server if that fails. */
    public static void seed(Server server, String url, String user, String password, Seeding seeding)
            throws Exception {
        try (Connection c = DriverManager.getConnection(url + ";DB_CLOSE_DELAY=-1", user, password)) {
            seeding.seed(c);
        } catch (Exception e) {
            server.stop();
            throw e;
        }
    }

    public static void run(Connection c, List<File> scripts) throws Exception {
        for (File f : scripts)
            run(c, f);
    }

    public static void run(Connection c, File script) throws Exception {
        try (Reader r = new FileReader(script)) {
            RunScript.execute(c, r);
        }
    }

    /** Drops the database at url and stops the server. */
    public static void stop(Server server, String url, String user, String password) {
        try (Connection c = DriverManager.getConnection(url, user, password); Statement s = c.createStatement()) {
            s.execute("SHUTDOWN");
        } catch (Exception e) {
            // the server goes down below all the same
        }
        server.stop();
    }
}
