// Stand-in for the host's open-connector SPI (not in this repo): a connector's configuration (name, attribute map, one schema per object type).
package eldevan;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class ConnectorConfig {

    private String name;
    private Map<String, Object> config;
    private List<Schema> schemas;

    public ConnectorConfig() {
        this(null, null, null);
    }

    public ConnectorConfig(String name, Map<String, Object> config, List<Schema> schemas) {
        this.name = name;
        this.config = (config != null) ? config : new HashMap<String, Object>();
        this.schemas = (schemas != null) ? schemas : new ArrayList<Schema>();
    }

    public String getName() {
        return name;
    }

    /**
     * The attribute map itself; changes to it are changes to the configuration.
     */
    public Map<String, Object> getConfig() {
        return config;
    }

    public Object getAttribute(String name) {
        return config.get(name);
    }

    public void setAttribute(String name, Object value) {
        config.put(name, value);
    }

    public String getString(String name) {
        Object o = config.get(name);
        return (o == null) ? null : o.toString();
    }

    /**
     * The attribute set for one object type, kept under "objectType.name" (e.g.
     * "account.componentInterface").
     */
    public String getTypedAttribute(String name, String objectType) {
        return getString(objectType + "." + name);
    }

    /**
     * True for Boolean.TRUE and for the text "true" in any case; false otherwise, also when unset.
     */
    public boolean getBoolean(String name) {
        Object o = config.get(name);
        if (o instanceof Boolean)
            return (Boolean) o;
        return (o != null) && Boolean.parseBoolean(o.toString().trim());
    }

    public List<Schema> getSchemas() {
        return schemas;
    }

    /**
     * The schema of this object type, or null when none is defined.
     */
    public Schema getSchema(String objectType) {
        for (Schema s : schemas)
            if (s.getObjectType() != null && s.getObjectType().equals(objectType))
                return s;
        return null;
    }

    @Override
    public String toString() {
        return "ConnectorConfig[" + name + "]";
    }
}
