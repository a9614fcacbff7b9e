package eldevan.connector.saps4hanacloud;

import connector.common.LoggingUtil;
import connector.common.Util;
import connector.sdk.webservices.resource.Resource;
import connector.sdk.webservices.resource.ResourceResolutionStrategy;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

public class ResourceResolutionStrategyForS4HANACloud implements ResourceResolutionStrategy {

    private final static Class CLASS = ResourceResolutionStrategyForS4HANACloud.class;

    private String resourceMatchIdentifierForSOAP;

    private String resourceMatchIdentifierForREST;

    /**
     * The constructor takes the REST attribute name first and the SOAP one second, the reverse of
     * the argument order in resolve.
     */
    public ResourceResolutionStrategyForS4HANACloud(final String resourceMatchIdentifierForREST,
        final String resourceMatchIdentifierForSOAP) {
        this.resourceMatchIdentifierForSOAP = resourceMatchIdentifierForSOAP;
        this.resourceMatchIdentifierForREST = resourceMatchIdentifierForREST;
    }

    /**
     * Resolves resources based on their identifier attribute values
     * and merges resources if the identifier values match.
     */
    @Override
    public List<Resource> resolve(final List<Resource> resourcesFromSoapResp, final List<Resource> resourcesFromRestResp) {
        LoggingUtil.entering(CLASS, "resolve", resourcesFromSoapResp, resourcesFromRestResp);
        /*
         * Map <key, value> = <identifier attribute value, resource containing
         * identifier attribute value and other details>. Each resource is keyed by
         * the value of its identifier attribute.
         */

        Map<Object, Resource> resourcesFromSoapRespById = null;
        if (!Util.isEmpty(resourcesFromSoapResp)) {
            // Collectors.toMap throws IllegalStateException if two SOAP resources share an
            // identifier value, so identifiers must be unique within each list.
            resourcesFromSoapRespById = resourcesFromSoapResp.stream()
                .collect(Collectors.toMap(r -> r.get(resourceMatchIdentifierForSOAP), r -> r));

            LoggingUtil.debug(CLASS, "Keys filtered for attribute name ''{0}'' from first collection: {1}",
                resourceMatchIdentifierForSOAP, resourcesFromSoapRespById.keySet());
        }

        Map<Object, Resource> resourcesFromRestRespById = null;
        if (!Util.isEmpty(resourcesFromRestResp)) {
            resourcesFromRestRespById = resourcesFromRestResp.stream()
                .collect(Collectors.toMap(r -> r.get(resourceMatchIdentifierForREST), r -> r));

            LoggingUtil.debug(CLASS, "Keys filtered for attribute name ''{0}'' from second collection: {1}",
                resourceMatchIdentifierForREST, resourcesFromRestRespById.keySet());
        }
        // With no SOAP resources the result is empty, even when REST resources exist.
        if (resourcesFromSoapRespById == null) {
            resourcesFromSoapRespById = new HashMap<>();
        }

        if (!Util.isEmpty(resourcesFromRestRespById)) {
            for (Map.Entry<Object, Resource> entry : resourcesFromRestRespById.entrySet()) {
                // Log some debug data
                LoggingUtil.debug(CLASS, "Attempting to merge resource with identifier value ''{0}''...",
                    entry.getKey());
                /*
                 * Invoke the Map api to put (key, value) -> if key is present, return value
                 * (after merging) else null
                 */

                Resource resourceFromSoapRespAfterMerging = resourcesFromSoapRespById.computeIfPresent(entry.getKey(),
                    (k, v) -> {
                    // Merge the two resources (merge the content of second into first)
                    v.putAll(entry.getValue());
                    return v;
                });
                // Log some debug data
                if (resourceFromSoapRespAfterMerging == null) {
                    // A null result here means no SOAP resource had this key.
                    LoggingUtil.debug(CLASS, "Resource with identifier value ''{0}'' after merging is null.",
                        entry.getKey());
                } else {
                    LoggingUtil.debug(CLASS, "Resource with identifier value ''{0}'' is merged successfully.",
                        entry.getKey());
                }
            }
        }

        // Log some debug data
        List<Resource> resolvedResources = new ArrayList<>(resourcesFromSoapRespById.values());
        LoggingUtil.debug(CLASS, "Total {0} resources added to the resolved list.", resolvedResources.size());
        LoggingUtil.exiting(CLASS, "resolve", new Object[] { resourcesFromSoapResp, resourcesFromRestResp },
            resolvedResources);
        return resolvedResources;
    }
}
