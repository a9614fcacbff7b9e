// Part of the Workday tenant stand-in (stubs/java/targets/workday): a JSON object of the tenant's data
// (a map read with the REST stand-in's Json), with the few accessors the stand-in uses.
package targets.workday;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import targets.rest.Json;

/**
 * Wraps a map parsed by Json and reads its keys, treating a null value like a missing key. put
 * unwraps Obj and Arr, so the map holds only maps, lists and plain values. optObj, optArr and
 * Arr.getObj wrap these without copying, so edits through them change the parent. getArr stores an
 * empty list under a missing key.
 */
public class Obj {

    final Map<String, Object> m;

    public Obj() {
        this(new LinkedHashMap<>());
    }

    @SuppressWarnings("unchecked")
    public Obj(String json) {
        this((Map<String, Object>) Json.parse(json));
    }

    Obj(Map<String, Object> m) {
        this.m = m;
    }

    /** The same object (not a copy). */
    public boolean same(Obj o) {
        return o != null && o.m == m;
    }

    public boolean has(String k) {
        return m.get(k) != null;
    }

    public boolean isNull(String k) {
        return m.get(k) == null;
    }

    public Set<String> keySet() {
        return m.keySet();
    }

    public Object get(String k) {
        return m.get(k);
    }

    public String getString(String k) {
        Object v = m.get(k);
        if (v == null)
            throw new IllegalArgumentException("no " + k);
        return v.toString();
    }

    public String optString(String k, String dflt) {
        Object v = m.get(k);
        return v == null ? dflt : v.toString();
    }

    public boolean optBoolean(String k) {
        return optBoolean(k, false);
    }

    public boolean optBoolean(String k, boolean dflt) {
        Object v = m.get(k);
        return v == null ? dflt : Boolean.parseBoolean(v.toString());
    }

    public int optInt(String k, int dflt) {
        Object v = m.get(k);
        return v instanceof Number ? ((Number) v).intValue() : v == null ? dflt : Integer.parseInt(v.toString());
    }

    public Obj put(String k, Object v) {
        m.put(k, v instanceof Obj ? ((Obj) v).m : v instanceof Arr ? ((Arr) v).l : v);
        return this;
    }

    @SuppressWarnings("unchecked")
    public Obj optObj(String k) {
        Object v = m.get(k);
        return v instanceof Map ? new Obj((Map<String, Object>) v) : null;
    }

    public Obj getObj(String k) {
        Obj o = optObj(k);
        if (o == null)
            throw new IllegalArgumentException("no " + k);
        return o;
    }

    @SuppressWarnings("unchecked")
    public Arr optArr(String k) {
        Object v = m.get(k);
        return v instanceof List ? new Arr((List<Object>) v) : null;
    }

    public Arr getArr(String k) {
        Arr a = optArr(k);
        if (a == null) {
            a = new Arr();
            put(k, a);
        }
        return a;
    }

    @Override
    public String toString() {
        return Json.write(m);
    }

    /** A JSON array of the tenant's data. */
    public static class Arr {
        final List<Object> l;

        public Arr() {
            this(new ArrayList<>());
        }

        Arr(List<Object> l) {
            this.l = l;
        }

        public int length() {
            return l.size();
        }

        @SuppressWarnings("unchecked")
        public Obj getObj(int i) {
            return new Obj((Map<String, Object>) l.get(i));
        }

        public String getString(int i) {
            return String.valueOf(l.get(i));
        }

        public Arr put(Object v) {
            l.add(v instanceof Obj ? ((Obj) v).m : v instanceof Arr ? ((Arr) v).l : v);
            return this;
        }

        public void remove(int i) {
            l.remove(i);
        }
    }
}
