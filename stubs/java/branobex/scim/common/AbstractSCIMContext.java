// Stand-in for the host's SCIM library (not in this repo, no registry serves it): a SCIMContext that
// keeps the schemas and resource types it has loaded, by id and by name. Subclasses load those of
// their server.
package branobex.scim.common;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;

public abstract class AbstractSCIMContext implements SCIMContext {

    private Map<String, Schema> schemaMap;
    private Map<String, ResourceType> resourceTypeMap;

    /** The schemas, loaded on first use: the fixed ones (getJSONArrayOfSchema), then initSchemaMap's. */
    protected Map<String, Schema> getSchemaMap() throws SCIMException {
        if (schemaMap == null) {
            schemaMap = new HashMap<>();
            try {
                initSchemaMap(getJSONArrayOfSchema());
            } catch (JSONException | IOException e) {
                schemaMap = null;
                throw new SCIMException(e);
            }
        }
        return schemaMap;
    }

    /** The schemas that every SCIM 2.0 server has (its configuration's, RFC 7643 sections 5 to 7). */
    protected abstract JSONArray getJSONArrayOfSchema() throws JSONException, IOException;

    /** Adds the schemas of the array, by id. */
    protected void initSchemaMap(JSONArray array) throws JSONException {
        for (int i = 0; i < array.length(); i++) {
            Schema schema = new Schema();
            schema.read(array.getJSONObject(i), null, Schema.class, null);
            schemaMap.put(schema.getId(), schema);
        }
    }

    protected Map<String, ResourceType> getResourceTypeMap() throws SCIMException {
        if (resourceTypeMap == null)
            initResourceTypeMap();
        return resourceTypeMap;
    }

    /** Starts the map with the resource types of the server's configuration, which /ResourceTypes doesn't list. */
    protected void initResourceTypeMap() throws SCIMException {
        resourceTypeMap = new HashMap<>();
        String core = "urn:ietf:params:scim:schemas:core:2.0:";
        for (ResourceType type : new ResourceType[] {
                new ResourceType("ServiceProviderConfig", "/ServiceProviderConfig", core + "ServiceProviderConfig"),
                new ResourceType("ResourceType", "/ResourceTypes", core + "ResourceType"),
                new ResourceType("Schema", "/Schemas", core + "Schema") })
            resourceTypeMap.put(type.getName(), type);
    }

    @Override
    public Schema getSchema(String schemaId) throws SCIMException {
        return (schemaId == null) ? null : getSchemaMap().get(schemaId);
    }

    @Override
    public ResourceType getResourceType(String resourceTypeIdOrName) throws SCIMException {
        ResourceType type = getResourceTypeMap().get(resourceTypeIdOrName);
        if (type == null)
            for (ResourceType t : getResourceTypeMap().values())
                if (t.getId() != null && t.getId().equals(resourceTypeIdOrName))
                    type = t;
        return type;
    }

    /** Adds to each schema of the list the common attributes (RFC 7643 section 3.1) it lacks. */
    protected void appendCommonAttributes(ListResponse<Schema> schemas) {
        for (Schema schema : schemas.getResources())
            appendCommonAttributes(schema);
    }

    /** None here; a context whose server leaves them out of its schemas adds them. */
    protected void appendCommonAttributes(Schema schema) {
    }
}
