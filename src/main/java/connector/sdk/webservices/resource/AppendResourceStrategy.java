/*
 * Concatenates two resource lists: every resource of the first list in order, followed by every
 * resource of the second. Nothing is merged or deduplicated. The result is null when both inputs
 * are null or empty, and otherwise a new list.
 */
package connector.sdk.webservices.resource;

import connector.common.LoggingUtil;
import connector.common.Util;

import java.util.ArrayList;
import java.util.List;

/**
 * Appends the resources of the second collection to the resources of the first collection.
 */
public class AppendResourceStrategy implements ResourceResolutionStrategy {

    private static final Class<AppendResourceStrategy> CLASS = AppendResourceStrategy.class;
    private static final LoggingUtil LOGGER = new LoggingUtil(AppendResourceStrategy.CLASS);

    @Override
    public List<Resource> resolve(List<Resource> resourceCollection1, List<Resource> resourceCollection2) {
        LoggingUtil.entering(CLASS, "resolve", resourceCollection1, resourceCollection2);
        // The result list is null only when both inputs are empty. Each addAll below runs only
        // when its input is non-empty, which guarantees the list was created.
        List<Resource> finalResources = Util.isEmpty(resourceCollection1) && Util.isEmpty(resourceCollection2) ? null : new ArrayList<>();
        if (!Util.isEmpty(resourceCollection1)) {
            LOGGER.debug("Resource list from first collection is not empty. Size = {0}", () -> resourceCollection1.size());
            LOGGER.trace("Contents of resource list from first collection: {0}", () -> resourceCollection1);
            // Resources are added by reference, so changes to a returned resource are visible
            // through the input lists.
            finalResources.addAll(resourceCollection1);
            LOGGER.debug("Added {0} resources to resolved list from first collection.", () -> resourceCollection1.size());
            LOGGER.trace("Contents of resolved list after adding resources from first collection: {0}", () -> finalResources);
        }
        // Append resources from second collection to resolved list
        if (!Util.isEmpty(resourceCollection2)) {
            LOGGER.debug("Resource list from second collection is not empty. Size = {0}", () -> resourceCollection2.size());
            LOGGER.trace("Contents of resource list from second collection {0}", () -> resourceCollection2);
            finalResources.addAll(resourceCollection2);
            LOGGER.debug("Added {0} resources to resolved list from second collection.", () -> resourceCollection2.size());
            LOGGER.trace("Contents of resolved list after adding resources from second collection: {0}", () -> finalResources);
        }
        // Guards against the null result returned when both inputs are empty.
        LOGGER.debug("Total {0} resources added to the resolved list.", () -> finalResources == null ? 0 : finalResources.size());
        LoggingUtil.exiting(CLASS, "resolve", new Object[]{resourceCollection1, resourceCollection2}, finalResources);
        return finalResources;
    }

}
