// Stand-in for the host's SCIM library (not in this repo, no registry serves it): a SCIM 2.0 resource
// type (RFC 7643 section 6): its name, endpoint, core schema and schema extensions.
package branobex.scim.common;

import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ResourceType extends SCIMObject {

    public static class SchemaExtension {

        private final String schema;
        private final boolean required;

        SchemaExtension(String schema, boolean required) {
            this.schema = schema;
            this.required = required;
        }

        public String getSchema() {
            return schema;
        }

        public boolean isRequired() {
            return required;
        }
    }

    private String id;
    private String name;
    private String endpoint;
    private String schema;
    private final List<SchemaExtension> schemaExtensions = new ArrayList<>();

    public ResourceType() {
    }

    ResourceType(String name, String endpoint, String schema) {
        this.id = name;
        this.name = name;
        this.endpoint = endpoint;
        this.schema = schema;
    }

    public String getId() {
        return id;
    }

    public String getName() {
        return name;
    }

    public String getEndpoint() {
        return endpoint;
    }

    /** The core schema's id. */
    public String getSchema() {
        return schema;
    }

    public List<SchemaExtension> getSchemaExtensions() {
        return schemaExtensions;
    }

    @Override
    void read(JSONObject json, JSONReader reader, Type type, ResourceType resourceType) throws JSONException {
        id = json.optString("id", null);
        name = json.optString("name", null);
        endpoint = json.optString("endpoint", null);
        schema = json.optString("schema", null);
        schemaExtensions.clear();
        JSONArray extensions = json.optJSONArray("schemaExtensions");
        if (extensions != null)
            for (int i = 0; i < extensions.length(); i++) {
                JSONObject e = extensions.getJSONObject(i);
                schemaExtensions.add(new SchemaExtension(e.optString("schema", null), e.optBoolean("required")));
            }
    }

    @Override
    public String toString() {
        return "ResourceType[" + name + ", " + endpoint + ", " + schema + "]";
    }
}
