/*
 * Combines two resource lists by position. If only one list is non-empty, a copy of it is
 * returned. If both are, the resources at the same index are combined into new resources, and any
 * extra resources of a longer second list are appended. The result is null when both lists are
 * null or empty.
 */
package connector.sdk.webservices.resource;

import connector.common.LoggingUtil;
import connector.common.Util;

import java.util.ArrayList;
import java.util.List;

public class SimpleMergeResourceStrategy implements ResourceResolutionStrategy {

    private static final Class<SimpleMergeResourceStrategy> CLASS = SimpleMergeResourceStrategy.class;
    private static final LoggingUtil LOGGER = new LoggingUtil(SimpleMergeResourceStrategy.CLASS);

    @Override
    public List<Resource> resolve(List<Resource> resourceCollection1, List<Resource> resourceCollection2) {
        LoggingUtil.entering(CLASS, "resolve", resourceCollection1, resourceCollection2);
        // The list is null only when both inputs are empty. The single-list branches below replace
        // it with a copy.
        List<Resource> resolvedResources = Util.isEmpty(resourceCollection1)  && Util.isEmpty(resourceCollection2)? null : new ArrayList<>();
        LOGGER.debug("First collection size = {0} and second collection size = {1}.",
                () -> resourceCollection1 != null ? resourceCollection1.size() : null,
                () -> resourceCollection2 != null ? resourceCollection2.size() : null);
        // The copy is a new list, but the resources in it are the same objects as in the input.
        if (!Util.isEmpty(resourceCollection1) && Util.isEmpty(resourceCollection2)) {
            LOGGER.debug("Adding resources from first collection to resolved list...");
            resolvedResources = new ArrayList<>(resourceCollection1);
            LOGGER.debug("Added {0} resources to resolved list from first collection.", () -> resourceCollection1.size());
        }
        else if (Util.isEmpty(resourceCollection1) && !Util.isEmpty(resourceCollection2)) {
            LOGGER.debug("Adding resources from second collection to resolved list...");
            resolvedResources = new ArrayList<>(resourceCollection2);
            LOGGER.debug("Added {0} resources to resolved list from second collection.", () -> resourceCollection2.size());
        }
        else if (!Util.isEmpty(resourceCollection1) && !Util.isEmpty(resourceCollection2)) {
            // Merge resources pairwise by position
            int index = 0;
            int secondCollectionSize = resourceCollection2.size();
            for (Resource resource1: resourceCollection1) {
                // When the first list is longer, its extra resources are not added. With sizes 3
                // and 2 the result has only 2 merged resources.
                if (index >= secondCollectionSize) {
                    LOGGER.debug("First collection is greater than second collection. First collection size: {0}, second collection size: {1}",
                            () -> resourceCollection1.size(), () -> resourceCollection2.size());
                    break;
                }
                Resource resolvedResource = null;
                Resource resource2 = resourceCollection2.get(index);
                LOGGER.debug("Resolving resources: {0} and {1}", () -> resource1, () -> resource2);
                // A fresh Resource is built so neither input resource is modified. A null element
                // on either side contributes nothing.
                resolvedResource = new Resource();
                if (resource1 != null) {
                    resolvedResource.putAll(resource1);
                }
                if (resource2 != null) {
                    // The second resource is applied last, so it wins on shared keys: {a:1,b:2}
                    // with {b:3} gives {a:1,b:3}.
                    resolvedResource.putAll(resource2);
                }
                Resource resourceForLogging = resolvedResource;
                LOGGER.debug("Resolved resource: {0}", () -> resourceForLogging);
                resolvedResources.add(resolvedResource);
                index++;
            }
            // Copied because index keeps changing and the lambda needs an effectively final value.
            final int indexForLogging = index;
            LOGGER.debug("Adding remaining {0} resources from second collection to resolved list.", () -> secondCollectionSize - indexForLogging);
            // Appends, by reference, the second-list resources that had no partner. With sizes 2
            // and 4, this gives 2 merged plus 2 appended, 4 in all.
            while (index < secondCollectionSize) {
                resolvedResources.add(resourceCollection2.get(index++));
            }
        }
        final List<Resource> resourcesForLogging = resolvedResources;
        LOGGER.debug("Total {0} resources added to the resolved list.", () -> resourcesForLogging == null ? 0 : resourcesForLogging.size());
        LoggingUtil.exiting(CLASS, "resolve", new Object[]{resourceCollection1, resourceCollection2}, resolvedResources);
        return resolvedResources;
    }

}
