// Stand-in for the host's API (not in this repo): the host's system configuration object.
package branobex.object;

public class Configuration extends BranoBexObject {

    private static final Configuration SYSTEM_CONFIG = new Configuration();

    static {
        SYSTEM_CONFIG.setName("SystemConfiguration");
    }

    private final Attributes<String, Object> _attributes = new Attributes<String, Object>();

    /** The host's system configuration (one per host). */
    public static Configuration getSystemConfig() {
        return SYSTEM_CONFIG;
    }

    public Object get(String name) {
        return _attributes.get(name);
    }

    public void put(String name, Object value) {
        _attributes.put(name, value);
    }
}
