package connector.sdk.webservices.resource;

import java.util.List;

/**
 * Combines the resources of a previous endpoint (or parent) with those of the current one.
 */
public interface ResourceResolutionStrategy {

    List<Resource> resolve(List<Resource> resourceCollection1, List<Resource> resourceCollection2);
}
