package connector.sdk.webservices;

import java.util.HashMap;

/**
 * The partition being processed: its name, size and attributes.
 */
public class Partition extends HashMap<String, Object> {

    private static final long serialVersionUID = 1L;

    public String getName() {
        return (String) get("name");
    }

    /** The named value as text, or null. */
    public String getString(String key) {
        Object value = get(key);
        return (value != null) ? value.toString() : null;
    }
}
