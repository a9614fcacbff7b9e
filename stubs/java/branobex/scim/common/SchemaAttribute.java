// Stand-in for the host's SCIM library (not in this repo, no registry serves it): one attribute of a
// SCIM 2.0 schema (RFC 7643 section 7), its characteristics kept by name as the schema gives them.
package branobex.scim.common;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class SchemaAttribute {

    /** The data types of values; a complex attribute's own type is STRING (its sub-attributes carry theirs). */
    public enum Type {
        STRING, BOOLEAN, DECIMAL, INTEGER, DATETIME, BINARY, REFERENCE, URI
    }

    public enum Mutability {
        readOnly, readWrite, immutable, writeOnly
    }

    public enum Returned {
        ALWAYS, NEVER, DEFAULT, REQUEST
    }

    private final Map<String, Object> characteristics = new LinkedHashMap<>();

    /** A characteristic by its name in the schema ("mutability", "returned", ...), or null. */
    public Object get(String name) {
        return characteristics.get(name);
    }

    public String getName() {
        return (String) get("name");
    }

    public void setName(String name) {
        characteristics.put("name", name);
    }

    /** STRING when the schema gives none or "complex"; IllegalArgumentException for an unknown type. */
    public Type getType() {
        Object type = get("type");
        if (type instanceof Type)
            return (Type) type;
        if (type == null || "complex".equalsIgnoreCase(type.toString()))
            return Type.STRING;
        return Type.valueOf(type.toString().toUpperCase());
    }

    public void setType(Type type) {
        characteristics.put("type", type);
    }

    public boolean isComplex() {
        return "complex".equalsIgnoreCase(String.valueOf(get("type")));
    }

    public boolean isMultiValued() {
        return Boolean.TRUE.equals(get("multiValued"));
    }

    public boolean isRequired() {
        return Boolean.TRUE.equals(get("required"));
    }

    public void setRequired(boolean required) {
        characteristics.put("required", required);
    }

    public void setCaseExact(boolean caseExact) {
        characteristics.put("caseExact", caseExact);
    }

    public String getDescription() {
        return (String) get("description");
    }

    /** IllegalArgumentException when the schema gives none or an unknown one. */
    public Mutability getMutability() {
        return Mutability.valueOf(String.valueOf(get("mutability")));
    }

    public void setMutability(Mutability mutability) {
        characteristics.put("mutability", mutability);
    }

    /** DEFAULT when the schema gives none. */
    public Returned getReturned() {
        Object returned = get("returned");
        if (returned instanceof Returned)
            return (Returned) returned;
        return (returned == null) ? Returned.DEFAULT : Returned.valueOf(returned.toString().toUpperCase());
    }

    public void setReturned(Returned returned) {
        characteristics.put("returned", returned);
    }

    @SuppressWarnings("unchecked")
    public List<String> getCanonicalValues() {
        return (List<String>) get("canonicalValues");
    }

    /** Empty for a simple attribute. */
    @SuppressWarnings("unchecked")
    public List<SchemaAttribute> getSubAttributes() {
        Object subs = get("subAttributes");
        return (subs == null) ? new ArrayList<SchemaAttribute>() : (List<SchemaAttribute>) subs;
    }

    public SchemaAttribute getSubAttribute(String name) {
        for (SchemaAttribute sub : getSubAttributes())
            if (sub.getName() != null && sub.getName().equals(name))
                return sub;
        return null;
    }

    /** An attribute as a schema document gives it. */
    static SchemaAttribute fromJSON(JSONObject json) throws JSONException {
        SchemaAttribute attribute = new SchemaAttribute();
        for (Iterator<String> keys = json.keys(); keys.hasNext();) {
            String key = keys.next();
            Object value = json.get(key);
            if (value instanceof JSONArray) {
                List<Object> list = new ArrayList<>();
                for (int i = 0; i < ((JSONArray) value).length(); i++) {
                    Object x = ((JSONArray) value).get(i);
                    list.add((x instanceof JSONObject) ? fromJSON((JSONObject) x) : x);
                }
                value = list;
            }
            if (value != JSONObject.NULL)
                attribute.characteristics.put(key, value);
        }
        return attribute;
    }

    @Override
    public String toString() {
        return String.valueOf(getName());
    }
}
