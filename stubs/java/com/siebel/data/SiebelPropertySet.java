// Stand-in for Siebel's Java Data Bean (not served by any registry): a property set, names to
// text values in the order they were set.
package com.siebel.data;

import java.util.LinkedHashMap;
import java.util.Map;

public class SiebelPropertySet {

    private final Map<String, String> properties = new LinkedHashMap<>();

    public void setProperty(String name, String value) {
        properties.put(name, value);
    }

    /** The value, or null where no property has the name. */
    public String getProperty(String name) {
        return properties.get(name);
    }

    Iterable<String> names() {
        return properties.keySet();
    }
}
