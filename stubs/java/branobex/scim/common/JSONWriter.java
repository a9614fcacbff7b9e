// Stand-in for the host's SCIM library (not in this repo, no registry serves it): writes a SCIM 2.0
// resource as JSON.
package branobex.scim.common;

import java.util.Iterator;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class JSONWriter {

    private final SCIMContext context;

    public JSONWriter(SCIMContext context) {
        this.context = context;
    }

    /**
     * The core schema's attributes (that of the named resource type) at the top, each extension that
     * holds a value under its id, all of them in "schemas", and "meta" when it holds a value.
     */
    public String toString(Resource resource, String resourceTypeName) throws SCIMException {
        try {
            return write(resource, context.getResourceType(resourceTypeName));
        } catch (JSONException e) {
            throw new SCIMException(e);
        }
    }

    private String write(Resource resource, ResourceType resourceType) throws JSONException {
        String core = (resourceType != null) ? resourceType.getSchema() : null;
        JSONObject json = new JSONObject();
        JSONArray schemas = new JSONArray();
        for (Map.Entry<String, ComplexValue> e : resource.getValues().entrySet()) {
            JSONObject value = (e.getValue() == null) ? new JSONObject() : (JSONObject) e.getValue().toJSON();
            if (e.getKey() != null && (e.getKey().equals(core) || core == null && schemas.length() == 0)) {
                schemas.put(e.getKey());
                for (Iterator<String> names = value.keys(); names.hasNext();) {
                    String name = names.next();
                    json.put(name, value.get(name));
                }
            } else if (e.getKey() != null && value.length() > 0) {
                schemas.put(e.getKey());
                json.put(e.getKey(), value);
            }
        }
        json.put("schemas", schemas);
        if (resource.getMeta() != null && !resource.getMeta().values().isEmpty())
            json.put("meta", resource.getMeta().toJSON());
        return json.toString();
    }
}
