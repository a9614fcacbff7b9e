/*
 * Deserializes SCIM 2 JSON responses into SCIM objects. For service provider configuration and
 * resource type objects, it looks up the resource type by a fixed name instead of reading it from
 * metadata. The single override branches on the target object's class, and every other object goes
 * to the parent reader with the caller's resource type name.
 */
package eldevan.connector.scim2;

import connector.common.logging.ConnectorLogger;

import java.io.InputStream;
import java.lang.reflect.Type;

import org.json.JSONObject;

import branobex.scim.common.JSONReader;
import branobex.scim.common.ResourceType;
import branobex.scim.common.SCIMContext;
import branobex.scim.common.SCIMException;
import branobex.scim.common.SCIMObject;
import branobex.scim.common.ServiceProviderConfig;

public class SCIM2JsonReader extends JSONReader {
    private static final ConnectorLogger LOGGER = ConnectorLogger.getLogger(SCIM2JsonReader.class);

    public SCIM2JsonReader(SCIMContext context) {
        super(context);
    }

    @Override
    protected <T extends SCIMObject> T innerFromInputStream(InputStream is, T scimObj, Type type, String resourceTypeName) throws SCIMException {
        // The stream is parsed into JSON only for the two fixed-name cases; for any other object
        // it stays unread so the parent reader can consume it.
        JSONObject jsonObj = (scimObj instanceof ServiceProviderConfig || scimObj instanceof ResourceType) ? convertToJSON(is) : null;
        SCIMObject result;
        if (scimObj instanceof ServiceProviderConfig) {
        	String typeName = "ServiceProviderConfig";
        	LOGGER.debug(()-> "SCIM2 endpoint object is type of ServiceProviderConfig, Resource type name is-" + typeName);
            ResourceType resType = getResourceType(typeName);
            // The caller's resourceTypeName is not used here: the type comes from the fixed name,
            // and the parsed JSON goes to the JSON-based overload.
            result = innerFromInputStream(jsonObj, scimObj, type, resType);
        } else if (scimObj instanceof ResourceType) {
         	String typeName = "ResourceType";
         	LOGGER.debug(()-> "SCIM2 endpoint object is type of ResourceType, Resource type name is-" + typeName);
            ResourceType resType = getResourceType(typeName);
            result = innerFromInputStream(jsonObj, scimObj, type, resType);
         } else {
        	 LOGGER.debug(()-> "Fetching resource type name from Metadata");
             result = super.innerFromInputStream(is, scimObj, type, resourceTypeName);
         }
         return (T)result;
    }
    
}
