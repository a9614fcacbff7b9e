// Stand-in for the host's SCIM library (not in this repo, no registry serves it): a SCIM 2.0 schema
// (RFC 7643 section 7): its id (a URN), name and attributes.
package branobex.scim.common;

import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class Schema extends SCIMObject {

    private String id;
    private String name;
    private final List<SchemaAttribute> attributes = new ArrayList<>();

    public String getId() {
        return id;
    }

    public String getName() {
        return name;
    }

    public List<SchemaAttribute> getAttributes() {
        return attributes;
    }

    /** The attribute of this name, or null. */
    public SchemaAttribute getAttribute(String name) {
        for (SchemaAttribute attribute : attributes)
            if (attribute.getName() != null && attribute.getName().equals(name))
                return attribute;
        return null;
    }

    public void addAttribute(SchemaAttribute attribute) {
        attributes.add(attribute);
    }

    @Override
    void read(JSONObject json, JSONReader reader, Type type, ResourceType resourceType) throws JSONException {
        id = json.optString("id", null);
        name = json.optString("name", null);
        attributes.clear();
        JSONArray list = json.optJSONArray("attributes");
        if (list != null)
            for (int i = 0; i < list.length(); i++)
                attributes.add(SchemaAttribute.fromJSON(list.getJSONObject(i)));
    }

    @Override
    public String toString() {
        return "Schema[" + id + ", " + attributes + "]";
    }
}
