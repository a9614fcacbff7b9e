/*
 * Builds a new map with the same keys as the given resource map, HTML-unescaping each String value
 * and copying every other value unchanged.
 */
package eldevan.connector.scim2;

import java.util.HashMap;
import java.util.Map;

import org.apache.commons.lang.StringEscapeUtils;

public class SCIM2ConnectorUtility {

    public SCIM2ConnectorUtility() {

    }

    /**
     * The input map is only read; callers get a fresh HashMap.
     */
    public static Map<String, Object> unescapeRO(Map<String, Object> resourceMap) {
        Map<String, Object> unescapedRO = new HashMap<>();

        for (Map.Entry<String, Object> attr : resourceMap.entrySet()) {
            Object value = attr.getValue();
            if (value instanceof String) {
                unescapedRO.put(attr.getKey(), StringEscapeUtils.unescapeHtml((String) value));
            } else {
                // Non-strings, including nested maps and null, go in as the same reference.
                unescapedRO.put(attr.getKey(), value);
            }
        }
        return unescapedRO;
    }
}
