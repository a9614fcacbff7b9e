// Stand-in for the host's SCIM library (not in this repo, no registry serves it): a SCIM 2.0 resource
// (a User, a Group, ...): the attributes of its core schema and of each schema extension, by schema
// id, its "schemas" and its "meta".
package branobex.scim.common;

import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class Resource extends SCIMObject {

    private final List<String> schemas = new ArrayList<>();
    private final Map<String, ComplexValue> values = new LinkedHashMap<>();
    private Metadata meta;

    public Metadata getMeta() {
        return meta;
    }

    public void setMeta(Metadata meta) {
        this.meta = meta;
    }

    public List<String> getSchemas() {
        return schemas;
    }

    /** Sets the attributes of one schema; with addSchema the schema's id joins "schemas". */
    public void addValue(String schemaId, ComplexValue value, boolean addSchema) {
        values.put(schemaId, value);
        if (addSchema && !schemas.contains(schemaId))
            schemas.add(schemaId);
    }

    /** The attributes of one schema, or null. */
    public ComplexValue getValue(String schemaId) {
        return values.get(schemaId);
    }

    /** The schemas' attributes in the order they were added. */
    public Map<String, ComplexValue> getValues() {
        return values;
    }

    /**
     * An extension's attributes sit under its id; all other members but "schemas" and "meta" belong
     * to the core schema (the resource type's, else the first of "schemas" with no member of its own).
     */
    @Override
    void read(JSONObject json, JSONReader reader, Type type, ResourceType resourceType) throws JSONException {
        schemas.clear();
        values.clear();
        JSONArray list = json.optJSONArray("schemas");
        if (list != null)
            for (int i = 0; i < list.length(); i++)
                schemas.add(list.getString(i));
        String core = (resourceType != null) ? resourceType.getSchema() : null;
        for (String s : schemas)
            if (core == null && !json.has(s))
                core = s;
        meta = new Metadata();
        ComplexValue coreValue = new ComplexValue();
        values.put(core, coreValue);
        for (Iterator<String> keys = json.keys(); keys.hasNext();) {
            String key = keys.next();
            SCIMValue value = SCIMValue.fromJSON(json.get(key));
            if (key.equals("meta") && value instanceof ComplexValue)
                meta.values().putAll(((ComplexValue) value).values());
            else if (!key.equals("schemas") && schemas.contains(key) && value instanceof ComplexValue)
                values.put(key, (ComplexValue) value);
            else if (!key.equals("schemas"))
                coreValue.setValue(key, value);
        }
    }
}
