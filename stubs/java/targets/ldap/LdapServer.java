// Stand-in for an LDAP directory server (the target of the LDAP connectors, not in this repo): the
// UnboundID in-memory directory server on 127.0.0.1, seeded from the LDIF files in stubs/data/ldap.
package targets.ldap;

import java.io.File;
import java.net.InetAddress;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;
import java.util.function.Consumer;

import com.unboundid.ldap.listener.InMemoryDirectoryServer;
import com.unboundid.ldap.listener.InMemoryDirectoryServerConfig;
import com.unboundid.ldap.listener.InMemoryListenerConfig;
import com.unboundid.ldap.listener.interceptor.InMemoryOperationInterceptor;
import com.unboundid.ldap.sdk.DN;
import com.unboundid.ldap.sdk.Entry;
import com.unboundid.ldap.sdk.schema.Schema;
import com.unboundid.ldif.LDIFReader;

/**
 * Serves the entries of every stubs/data/ldap/*.ldif file, each top entry (one whose parent is
 * in no file) as a base DN, under the standard schema plus the object classes and attributes
 * of stubs/data/ldap/schema/*.ldif. Binds as ADMIN_DN with ADMIN_PASSWORD, or as any entry with
 * its userPassword. Usage: {@code LdapServer [port [dataDir]]}; port 0 or none takes a free one.
 */
public class LdapServer {

    public static final String ADMIN_DN = "cn=Directory Manager";
    public static final String ADMIN_PASSWORD = "secret";
    public static final String DEFAULT_DATA_DIR = "stubs/data/ldap";

    private final InMemoryDirectoryServer server;

    private LdapServer(InMemoryDirectoryServer server) {
        this.server = server;
    }

    /** Starts a server on 127.0.0.1 (port 0: a free one) with the data of the directory. */
    public static LdapServer start(int port, String dataDir) throws Exception {
        return start(port, dataDir, new InMemoryOperationInterceptor[0]);
    }

    /** The same, with interceptors that add a target's own behaviour (e.g. targets.tss.TssDirectory). */
    public static LdapServer start(int port, String dataDir, InMemoryOperationInterceptor... interceptors) throws Exception {
        return start(port, dataDir, config -> { }, interceptors);
    }

    /** The same, with settings of a target's own (e.g. targets.ad.AdDirectory's password attribute). */
    public static LdapServer start(int port, String dataDir, Consumer<InMemoryDirectoryServerConfig> settings,
            InMemoryOperationInterceptor... interceptors) throws Exception {
        File[] ldifs = new File(dataDir).listFiles((d, n) -> n.endsWith(".ldif"));
        if (ldifs == null)
            throw new IllegalArgumentException("No data directory " + dataDir);
        Arrays.sort(ldifs);
        List<Entry> entries = new ArrayList<>();
        for (File f : ldifs) {
            try (LDIFReader reader = new LDIFReader(f)) {
                for (Entry e = reader.readEntry(); e != null; e = reader.readEntry())
                    entries.add(e);
            }
        }
        Set<DN> dns = new LinkedHashSet<>();
        for (Entry e : entries)
            dns.add(e.getParsedDN());
        List<String> bases = new ArrayList<>();
        for (Entry e : entries) {
            DN parent = e.getParsedDN().getParent();
            if (parent == null || !dns.contains(parent))
                bases.add(e.getDN());
        }
        InMemoryDirectoryServerConfig config = new InMemoryDirectoryServerConfig(bases.toArray(new String[0]));
        config.addAdditionalBindCredentials(ADMIN_DN, ADMIN_PASSWORD);
        config.setListenerConfigs(InMemoryListenerConfig.createLDAPConfig("ldap",
                InetAddress.getByName("127.0.0.1"), port, null));
        File[] schemas = new File(dataDir, "schema").listFiles((d, n) -> n.endsWith(".ldif"));
        if (schemas != null && schemas.length > 0)
            config.setSchema(Schema.mergeSchemas(Schema.getDefaultStandardSchema(), Schema.getSchema(schemas)));
        for (InMemoryOperationInterceptor interceptor : interceptors)
            config.addInMemoryOperationInterceptor(interceptor);
        settings.accept(config);
        InMemoryDirectoryServer server = new InMemoryDirectoryServer(config);
        for (Entry e : entries)
            server.add(e);
        server.startListening();
        return new LdapServer(server);
    }

    public int getPort() {
        return server.getListenPort();
    }

    /** The server, for reading its entries. */
    public InMemoryDirectoryServer getServer() {
        return server;
    }

    public void stop() {
        server.shutDown(true);
    }

    public static void main(String[] args) throws Exception {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 0;
        LdapServer ldap = start(port, args.length > 1 ? args[1] : DEFAULT_DATA_DIR);
        System.out.println("LDAP server listening on 127.0.0.1:" + ldap.getPort());
        Runtime.getRuntime().addShutdownHook(new Thread(ldap::stop));
        Thread.currentThread().join();
    }
}
