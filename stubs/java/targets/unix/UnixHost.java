// Stand-in for a Unix host (Linux, AIX or Solaris, which can't be had here): an SSH server (Apache
// MINA sshd) on 127.0.0.1 whose shell carries out the commands that the UNIX connectors send, on
// in-memory copies of passwd, group, shadow and the other files it is seeded with from
// stubs/data/unix-hosts/<flavour>; SCP reads the files that commands write. Nothing here reads or
// changes this machine's own files.
package targets.unix;

import java.io.File;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.stream.Stream;

import org.apache.commons.codec.digest.Crypt;
import org.apache.sshd.core.CoreModuleProperties;
import org.apache.sshd.server.SshServer;
import org.apache.sshd.server.keyprovider.SimpleGeneratorHostKeyProvider;

/**
 * Usage: {@code UnixHost <linux|aix|solaris> [port [seedDir]]}; port 0 or none takes a free one.
 * Users sign in with the password of their shadow entry (AIX: /etc/security/passwd); a locked
 * or disabled entry can't sign in. The files live in memory while the server runs.
 */
public class UnixHost {

    public static final String DEFAULT_SEED_DIR = "stubs/data/unix-hosts";

    final String flavour;
    final String hostName;
    /** Path to content, e.g. "/etc/passwd"; also the files that commands write in home directories. */
    final Map<String, String> files = new ConcurrentHashMap<>();
    private SshServer server;

    UnixHost(String flavour) {
        this.flavour = flavour;
        this.hostName = flavour + "1";
    }

    public static void main(String[] args) throws Exception {
        UnixHost host = start(args[0], args.length > 1 ? Integer.parseInt(args[1]) : 0,
                args.length > 2 ? args[2] : DEFAULT_SEED_DIR);
        System.out.println(host.flavour + " host listening on 127.0.0.1:" + host.getPort());
        Thread.currentThread().join();
    }

    /** Seeds the files from seedDir/flavour and starts the SSH server on 127.0.0.1. */
    public static UnixHost start(String flavour, int port, String seedDir) throws IOException {
        UnixHost host = new UnixHost(flavour);
        Path root = Paths.get(seedDir, flavour);
        if (!Files.isDirectory(root))
            throw new IllegalArgumentException("No seed directory " + root);
        try (Stream<Path> paths = Files.walk(root)) {
            for (Path p : (Iterable<Path>) paths::iterator)
                if (Files.isRegularFile(p))
                    host.files.put("/" + root.relativize(p).toString().replace(File.separatorChar, '/'),
                            new String(Files.readAllBytes(p), StandardCharsets.UTF_8));
        }
        SshServer server = SshServer.setUpDefaultServer();
        server.setHost("127.0.0.1");
        server.setPort(port);
        SimpleGeneratorHostKeyProvider keys = new SimpleGeneratorHostKeyProvider();
        keys.setAlgorithm("EC");
        server.setKeyPairProvider(keys);
        CoreModuleProperties.TCP_NODELAY.set(server, true);
        server.setPasswordAuthenticator((user, password, session) -> host.canSignIn(user, password));
        server.setShellFactory(channel -> new UnixShell(host, null));
        server.setCommandFactory((channel, command) -> new UnixShell(host, command));
        server.start();
        host.server = server;
        return host;
    }

    public int getPort() {
        return ((InetSocketAddress) server.getBoundAddresses().iterator().next()).getPort();
    }

    public void stop() throws IOException {
        server.stop(true);
    }

    /** The content of a file, or null. */
    public String file(String path) {
        return files.get(path);
    }

    boolean isAix() {
        return "aix".equals(flavour);
    }

    boolean isSolaris() {
        return "solaris".equals(flavour);
    }

    // ---- colon-separated tables: passwd, group, shadow, user_attr ----

    List<String[]> rows(String path) {
        List<String[]> rows = new ArrayList<>();
        String text = files.get(path);
        if (text != null)
            for (String line : text.split("\n"))
                if (!line.isEmpty())
                    rows.add(line.split(":", -1));
        return rows;
    }

    void writeRows(String path, List<String[]> rows) {
        StringBuilder sb = new StringBuilder();
        for (String[] r : rows)
            sb.append(String.join(":", r)).append('\n');
        files.put(path, sb.toString());
    }

    /** The row whose first field is the name; comment and NIS (+/-) lines never match. */
    String[] row(String path, String name) {
        for (String[] r : rows(path))
            if (r[0].equals(name))
                return r;
        return null;
    }

    String[] user(String name) {
        return row("/etc/passwd", name);
    }

    String[] group(String name) {
        return row("/etc/group", name);
    }

    String[] groupById(String gid) {
        for (String[] r : rows("/etc/group"))
            if (r.length > 2 && r[2].equals(gid))
                return r;
        return null;
    }

    String home(String user) {
        String[] u = user(user);
        return u != null && u.length > 5 ? u[5] : "/";
    }

    /** The primary group's name, then the groups that list the user, in file order. */
    List<String> groupsOf(String user) {
        List<String> names = new ArrayList<>();
        String[] u = user(user);
        if (u != null && u.length > 3) {
            String[] g = groupById(u[3]);
            if (g != null)
                names.add(g[0]);
        }
        for (String[] g : rows("/etc/group"))
            if (g.length > 3 && members(g).contains(user) && !names.contains(g[0]))
                names.add(g[0]);
        return names;
    }

    static List<String> members(String[] group) {
        List<String> m = new ArrayList<>();
        if (group.length > 3)
            for (String s : group[3].split(","))
                if (!s.isEmpty())
                    m.add(s);
        return m;
    }

    // ---- passwords ----

    private static final SecureRandom RANDOM = new SecureRandom();

    static String hash(String password) {
        StringBuilder salt = new StringBuilder("$6$");
        String chars = "abcdefghijklmnopqrstuvwxyzABCDEFGHIJKLMNOPQRSTUVWXYZ0123456789./";
        for (int i = 0; i < 16; i++)
            salt.append(chars.charAt(RANDOM.nextInt(chars.length())));
        return Crypt.crypt(password, salt.toString());
    }

    static boolean matches(String stored, String password) {
        return stored != null && stored.startsWith("$") && Crypt.crypt(password, stored).equals(stored);
    }

    /** The stored hash: shadow's second field, on AIX the password of /etc/security/passwd. */
    String passwordHash(String user) {
        if (isAix())
            return stanza("/etc/security/passwd", user).get("password");
        String[] s = row("/etc/shadow", user);
        return s != null && s.length > 1 ? s[1] : null;
    }

    boolean canSignIn(String user, String password) {
        if (user(user) == null)
            return false;
        if (isAix()) {
            Map<String, String> sec = securityUser(user);
            if ("true".equals(sec.get("account_locked")) || "false".equals(sec.get("login")))
                return false;
        }
        return matches(passwordHash(user), password);
    }

    static long today() {
        return System.currentTimeMillis() / 86400000L;
    }

    // ---- AIX stanza files: "name:" then "\tattribute = value" lines ----

    Map<String, Map<String, String>> stanzas(String path) {
        Map<String, Map<String, String>> all = new LinkedHashMap<>();
        Map<String, String> current = null;
        String text = files.get(path);
        if (text != null)
            for (String line : text.split("\n")) {
                if (line.trim().isEmpty() || line.trim().startsWith("*"))
                    continue;
                if (!Character.isWhitespace(line.charAt(0)) && line.trim().endsWith(":")) {
                    current = new LinkedHashMap<>();
                    all.put(line.trim().substring(0, line.trim().length() - 1), current);
                } else if (current != null && line.contains("=")) {
                    int eq = line.indexOf('=');
                    current.put(line.substring(0, eq).trim(), line.substring(eq + 1).trim());
                }
            }
        return all;
    }

    Map<String, String> stanza(String path, String name) {
        Map<String, String> s = stanzas(path).get(name);
        return s == null ? new LinkedHashMap<>() : s;
    }

    void writeStanza(String path, String name, Map<String, String> values) {
        Map<String, Map<String, String>> all = stanzas(path);
        if (values == null)
            all.remove(name);
        else
            all.put(name, values);
        StringBuilder sb = new StringBuilder();
        for (Map.Entry<String, Map<String, String>> e : all.entrySet()) {
            sb.append(e.getKey()).append(":\n");
            for (Map.Entry<String, String> a : e.getValue().entrySet())
                sb.append("\t").append(a.getKey()).append(" = ").append(a.getValue()).append('\n');
            sb.append('\n');
        }
        files.put(path, sb.toString());
    }

    /** The user's /etc/security/user attributes over the "default" stanza. */
    Map<String, String> securityUser(String user) {
        Map<String, String> values = new LinkedHashMap<>(stanza("/etc/security/user", "default"));
        values.putAll(stanza("/etc/security/user", user));
        return values;
    }
}
