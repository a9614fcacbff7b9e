/*
 * Merges two resource lists by the value of the configured identifier attribute. Each list is
 * indexed into a map by that value. For every second-list resource whose key is also in the first
 * map, its attributes are copied onto the matching first-list resource, which is modified in
 * place. Second-list resources with no match are dropped. The result holds the first map's values,
 * and is an empty list when the first input is empty.
 */
package connector.sdk.webservices.resource;

import connector.common.LoggingUtil;
import connector.common.Util;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

/**
 * Merges attributes of resources from the second collection into resources of the first collection
 * that have the same identifier value.
 */
public class MergeResourceByIdStrategy implements ResourceResolutionStrategy {

    private static final Class<MergeResourceByIdStrategy> CLASS = MergeResourceByIdStrategy.class;
    private static final LoggingUtil LOGGER = new LoggingUtil(MergeResourceByIdStrategy.CLASS);
    
    // Name of the attribute used to identify resources for merging
    private String resourceMatchIdentifier;
    
    public MergeResourceByIdStrategy(String resourceMatchIdentifier) {
        super();
        this.resourceMatchIdentifier = resourceMatchIdentifier;
    }
    
    @Override
    public List<Resource> resolve(List<Resource> resourceCollection1, List<Resource> resourceCollection2) {
        LoggingUtil.entering(CLASS, "resolve", resourceCollection1, resourceCollection2);
        Map<Object, Resource> idToResourceMap1 = null;
        if (!Util.isEmpty(resourceCollection1)) {
            // Collectors.toMap throws IllegalStateException if two resources in one list share an
            // identifier value. It does not promise any map type, so the output order need not
            // follow the input order.
            idToResourceMap1 = resourceCollection1.stream()
                                    .collect(Collectors.toMap(r -> r.get(this.resourceMatchIdentifier) , r -> r));
            Set<Object> setForLogging = idToResourceMap1.keySet();
            LOGGER.debug("Keys filtered for attribute name ''{0}'' from first collection: {1}", () -> resourceMatchIdentifier, () -> setForLogging);
        }
        Map<Object, Resource> idToResourceMap2 = null;
        if (!Util.isEmpty(resourceCollection2)) {
            idToResourceMap2 = resourceCollection2.stream()
                    .collect(Collectors.toMap(r -> r.get(this.resourceMatchIdentifier) , r -> r));
            Set<Object> setForLogging = idToResourceMap2.keySet();
            LOGGER.debug("Keys filtered for attribute name ''{0}'' from second collection: {1}", () -> resourceMatchIdentifier, () -> setForLogging);
        }
        if (idToResourceMap1 == null) {
            // An empty map here makes the method return an empty list, not null, when the first
            // collection is empty.
            idToResourceMap1 = new HashMap<>();
        }
        if (!Util.isEmpty(idToResourceMap2)) {
            for (Map.Entry<Object, Resource> entry: idToResourceMap2.entrySet()) {
                LOGGER.debug("Attempting to merge resource with identifier value ''{0}''...", () -> entry.getKey());
                // computeIfPresent runs only for keys in the first map, and putAll lets the second
                // resource's values overwrite attributes of the same name. {id:1,name:a} merged
                // with {id:1,mail:m} gives {id:1,name:a,mail:m}. An unmatched key returns null and
                // adds nothing.
                Resource mergedResource = idToResourceMap1.computeIfPresent(entry.getKey(), (k, v) -> {
                    v.putAll(entry.getValue());
                    return v;
                });
                if (mergedResource == null) {
                    LOGGER.debug("Resource with identifier value ''{0}'' after merging is null.", () -> entry.getKey());
                } else {
                    LOGGER.debug("Resource with identifier value ''{0}'' is merged successfully.", () -> entry.getKey());
                }
            }
        }
        // The result is a new list over the first map's resources, including those with no match
        // in the second list.
        List<Resource> finalResources = new ArrayList<>(idToResourceMap1.values());
        LOGGER.debug("Total {0} resources added to the resolved list.", () -> finalResources.size());
        LoggingUtil.exiting(CLASS, "resolve", new Object[]{resourceCollection1, resourceCollection2}, finalResources);
        return finalResources;
    }
    
}
