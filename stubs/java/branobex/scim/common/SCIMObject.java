// Stand-in for the host's SCIM library (not in this repo, no registry serves it): what JSONReader
// fills from a SCIM 2.0 document (resources, list responses, schemas, resource types, the service
// provider's configuration).
package branobex.scim.common;

import java.lang.reflect.Type;

import org.json.JSONException;
import org.json.JSONObject;

public abstract class SCIMObject {

    /**
     * Takes its content from the document. type is the declared type of the object (for a list, the
     * kind of its resources); resourceType is the document's resource type where known.
     */
    abstract void read(JSONObject json, JSONReader reader, Type type, ResourceType resourceType)
            throws SCIMException, JSONException;
}
