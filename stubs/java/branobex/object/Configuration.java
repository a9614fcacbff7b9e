// Stand-in for the host's API (not in this repo): the host's system configuration object.
package branobex.object;

public class Configuration extends BranoBexObject {

    private static final Configuration SYSTEM_CONFIG = new Configuration();

    static {
        SYSTEM_CONFIG.setName("SystemConfiguration");
    }

    /** The host's one system configuration. */
    public static Configuration getSystemConfig() {
        return SYSTEM_CONFIG;
    }
}
