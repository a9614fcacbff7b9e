// Stand-in for the host's SCIM library (not in this repo, no registry serves it): a SCIM 2.0 service
// provider's configuration (RFC 7643 section 5), of which the connectors read what it supports.
package branobex.scim.common;

import java.lang.reflect.Type;

import org.json.JSONObject;

public class ServiceProviderConfig extends SCIMObject {

    private JSONObject config = new JSONObject();

    /** Whether the provider takes PATCH ("patch": {"supported": true}). */
    public boolean isPatchSupported() {
        JSONObject patch = config.optJSONObject("patch");
        return patch != null && patch.optBoolean("supported");
    }

    @Override
    void read(JSONObject json, JSONReader reader, Type type, ResourceType resourceType) {
        config = json;
    }
}
