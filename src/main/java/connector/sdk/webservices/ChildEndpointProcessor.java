package connector.sdk.webservices;

import connector.sdk.webservices.exception.WebServicesSdkException;
import connector.sdk.webservices.resource.Resource;

import java.util.List;

/**
 * Processes the child endpoints of an endpoint with the resources of the parent.
 */
public interface ChildEndpointProcessor {

    List<Resource> process(List<Resource> parentEndpointResources, Partition partition)
            throws WebServicesSdkException, CloneNotSupportedException;

    List<Resource> process(List<Resource> parentEndpointResources)
            throws WebServicesSdkException, CloneNotSupportedException;
}
