// Stand-in for the host's API (not in this repo): a map of named values with typed getters.
package branobex.object;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import branobex.tools.Util;

public class Attributes<K, V> extends HashMap<K, V> {

    public Attributes() {
        super();
    }

    public Attributes(Map<? extends K, ? extends V> map) {
        super();
        if (map != null)
            putAll(map);
    }

    public String getString(K key) {
        return Util.otos(get(key));
    }

    public boolean getBoolean(K key) {
        return Util.otob(get(key));
    }

    /** The default when the key has no value. */
    public boolean getBoolean(K key, boolean defaultValue) {
        Object value = get(key);
        return (value == null) ? defaultValue : Util.otob(value);
    }

    public int getInt(K key) {
        return Util.otoi(get(key));
    }

    /** The default when the key has no value. */
    public int getInt(K key, int defaultValue) {
        Object value = get(key);
        return (value == null) ? defaultValue : Util.otoi(value);
    }

    /** The names, in a list of their own (the map may be changed while it is walked). */
    public List<K> getKeys() {
        return new ArrayList<K>(keySet());
    }

    /** The value as a list: a list as it is, a comma-separated string split, anything else wrapped. */
    @SuppressWarnings("unchecked")
    public List getList(K key) {
        Object value = get(key);
        if (value instanceof String)
            return Util.csvToList((String) value);
        return Util.asList(value);
    }

    /** The map itself. */
    public Map<K, V> getMap() {
        return this;
    }
}
