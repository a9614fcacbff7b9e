// Stand-in for the host's open-connector SPI (not in this repo): one slice of an aggregation that can run on its own (name, object type, connector-defined attributes).
package eldevan;

import java.util.HashMap;
import java.util.Map;

public class Partition {

    private String name;
    private String objectType;
    private int size;
    private Map<String, Object> attributes = new HashMap<String, Object>();

    public Partition() {
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getObjectType() {
        return objectType;
    }

    public void setObjectType(String objectType) {
        this.objectType = objectType;
    }

    public void setSize(int size) {
        this.size = size;
    }

    public Object get(String name) {
        return getAttribute(name);
    }

    public Object getAttribute(String name) {
        return attributes.get(name);
    }

    public void setAttribute(String name, Object value) {
        attributes.put(name, value);
    }

    @Override
    public String toString() {
        return "Partition[" + name + ", " + objectType + ", " + attributes + "]";
    }
}
