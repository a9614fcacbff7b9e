// Stand-in for the host's open-connector SPI (not in this repo): small null/empty checks.
package eldevan;

import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class Util {

    private Util() {
    }

    public static boolean isNullOrEmpty(String s) {
        return s == null || s.trim().length() == 0;
    }

    public static boolean isNotNullOrEmpty(String s) {
        return !isNullOrEmpty(s);
    }

    public static boolean isEmpty(String s) {
        return s == null || s.length() == 0;
    }

    public static boolean isEmpty(Collection<?> c) {
        return c == null || c.isEmpty();
    }

    public static boolean isEmpty(Map<?, ?> m) {
        return m == null || m.isEmpty();
    }

    /** The items as a map of attribute name to value (a later item of the same name wins). */
    public static Map<String, Object> getMapFromItemsList(List<Item> items) {
        Map<String, Object> map = new LinkedHashMap<>();
        if (items != null)
            for (Item item : items)
                map.put(item.getName(), item.getValue());
        return map;
    }
}
