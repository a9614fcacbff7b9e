// Stand-in for the host's SCIM library (not in this repo, no registry serves it): reads SCIM 2.0 JSON
// documents into SCIM objects.
package branobex.scim.common;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.Type;
import java.nio.charset.StandardCharsets;

import org.json.JSONException;
import org.json.JSONObject;

public class JSONReader {

    private final SCIMContext context;

    public JSONReader(SCIMContext context) {
        this.context = context;
    }

    /** Fills the object from the document and returns it. */
    public <T extends SCIMObject> T fromString(String text, T scimObj) throws SCIMException {
        return innerFromInputStream(new ByteArrayInputStream(text.getBytes(StandardCharsets.UTF_8)), scimObj,
                scimObj.getClass().getGenericSuperclass(), null);
    }

    /**
     * The resource type is the one named, else (for a resource) the one its "meta" names.
     */
    protected <T extends SCIMObject> T innerFromInputStream(InputStream is, T scimObj, Type type, String resourceTypeName)
            throws SCIMException {
        JSONObject json = convertToJSON(is);
        ResourceType resourceType = (resourceTypeName != null) ? getResourceType(resourceTypeName)
                : (scimObj instanceof Resource) ? resourceTypeOf(json) : null;
        return innerFromInputStream(json, scimObj, type, resourceType);
    }

    protected <T extends SCIMObject> T innerFromInputStream(JSONObject json, T scimObj, Type type, ResourceType resourceType)
            throws SCIMException {
        try {
            scimObj.read(json, this, type, resourceType);
        } catch (JSONException e) {
            throw new SCIMException(e);
        }
        return scimObj;
    }

    protected JSONObject convertToJSON(InputStream is) throws SCIMException {
        try {
            return new JSONObject(new String(is.readAllBytes(), StandardCharsets.UTF_8));
        } catch (IOException | JSONException e) {
            throw new SCIMException(e);
        }
    }

    protected ResourceType getResourceType(String name) throws SCIMException {
        return context.getResourceType(name);
    }

    /** The resource type that a document's meta.resourceType names, or null. */
    ResourceType resourceTypeOf(JSONObject json) throws SCIMException {
        JSONObject meta = json.optJSONObject("meta");
        String name = (meta == null) ? null : meta.optString("resourceType", null);
        return (name == null) ? null : getResourceType(name);
    }
}
