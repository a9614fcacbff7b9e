// Stand-in for the host's SCIM library (not in this repo, no registry serves it): a complex SCIM value,
// its sub-attributes by name (also the attributes of one schema within a resource).
package branobex.scim.common;

import java.util.LinkedHashMap;
import java.util.Map;

public class ComplexValue extends SCIMValue {

    public ComplexValue() {
        super(new LinkedHashMap<String, SCIMValue>());
    }

    @SuppressWarnings("unchecked")
    Map<String, SCIMValue> values() {
        return (Map<String, SCIMValue>) getValue();
    }

    public void setValue(String name, SCIMValue value) {
        values().put(name, value);
    }

    /** The value of a sub-attribute, or null. */
    public SCIMValue getValue(String name) {
        return values().get(name);
    }
}
