// Stand-in for the host's SCIM library (not in this repo, no registry serves it): one attribute value
// of a SCIM resource: a simple value (string, boolean, number, date), a complex one (ComplexValue) or
// a multi-valued one (a list of values).
package branobex.scim.common;

import java.util.ArrayList;
import java.util.Date;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class SCIMValue {

    private final Object value;

    public SCIMValue(Object value) {
        this.value = value;
    }

    /** The simple value, the list of a multi-valued one, or the map of a complex one. */
    public Object getValue() {
        return value;
    }

    /**
     * Equal to a value holding an equal object, and to that object itself, so that equals(null) tells
     * a value that holds nothing.
     */
    @Override
    public boolean equals(Object other) {
        return Objects.equals(value, (other instanceof SCIMValue) ? ((SCIMValue) other).value : other);
    }

    @Override
    public int hashCode() {
        return Objects.hashCode(value);
    }

    @Override
    public String toString() {
        return String.valueOf(value);
    }

    /** A plain Java value as a SCIM value: a map becomes complex, a list multi-valued; null stays null. */
    @SuppressWarnings("unchecked")
    public static SCIMValue of(Object o) {
        if (o == null || o instanceof SCIMValue)
            return (SCIMValue) o;
        if (o instanceof Map) {
            ComplexValue complex = new ComplexValue();
            for (Map.Entry<String, Object> e : ((Map<String, Object>) o).entrySet())
                complex.setValue(e.getKey(), of(e.getValue()));
            return complex;
        }
        if (o instanceof List) {
            List<SCIMValue> values = new ArrayList<>();
            for (Object x : (List<Object>) o)
                if (x != null)
                    values.add(of(x));
            return new SCIMValue(values);
        }
        return new SCIMValue(o);
    }

    /** Back to plain Java values: maps, lists, and the simple values; entries holding nothing are left out. */
    @SuppressWarnings("unchecked")
    public Object toJava() {
        if (this instanceof ComplexValue) {
            Map<String, Object> m = new LinkedHashMap<>();
            for (Map.Entry<String, SCIMValue> e : ((Map<String, SCIMValue>) value).entrySet())
                if (e.getValue() != null && e.getValue().toJava() != null)
                    m.put(e.getKey(), e.getValue().toJava());
            return m;
        }
        if (value instanceof List) {
            List<Object> l = new ArrayList<>();
            for (SCIMValue v : (List<SCIMValue>) value)
                l.add(v.toJava());
            return l;
        }
        return value;
    }

    /** A JSON value of a document as a SCIM value (JSON null: null). */
    static SCIMValue fromJSON(Object json) throws JSONException {
        if (json == null || json == JSONObject.NULL)
            return null;
        if (json instanceof JSONObject) {
            JSONObject o = (JSONObject) json;
            ComplexValue complex = new ComplexValue();
            for (Iterator<String> keys = o.keys(); keys.hasNext();) {
                String key = keys.next();
                complex.setValue(key, fromJSON(o.get(key)));
            }
            return complex;
        }
        if (json instanceof JSONArray) {
            List<SCIMValue> values = new ArrayList<>();
            for (int i = 0; i < ((JSONArray) json).length(); i++)
                if (((JSONArray) json).opt(i) != JSONObject.NULL)
                    values.add(fromJSON(((JSONArray) json).opt(i)));
            return new SCIMValue(values);
        }
        return new SCIMValue(json);
    }

    /** The value as JSON for a document; dates in SCIM's dateTime form. Null when it holds nothing. */
    @SuppressWarnings("unchecked")
    Object toJSON() throws JSONException {
        if (this instanceof ComplexValue) {
            JSONObject o = new JSONObject();
            for (Map.Entry<String, SCIMValue> e : ((Map<String, SCIMValue>) value).entrySet())
                if (e.getValue() != null)
                    o.put(e.getKey(), e.getValue().toJSON());
            return o;
        }
        if (value instanceof List) {
            JSONArray a = new JSONArray();
            for (SCIMValue v : (List<SCIMValue>) value)
                if (v != null && v.toJSON() != null)
                    a.put(v.toJSON());
            return a;
        }
        return (value instanceof Date) ? SCIMTypeConverter.formatDate((Date) value) : value;
    }
}
