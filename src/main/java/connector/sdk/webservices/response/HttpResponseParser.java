package connector.sdk.webservices.response;

import connector.sdk.webservices.exception.WebServicesSdkResponseException;
import connector.sdk.webservices.resource.Resource;

import java.util.List;
import java.util.Map;

/**
 * Parses the raw response of an endpoint into resources.
 */
public interface HttpResponseParser {

    /**
     * @param rawResponse the response body
     * @param resourceRootPath the path of the resource elements in the response
     * @param responseAttributeMappings attribute name to its path within one resource element
     * @return the resources found
     */
    List<Resource> parseResources(String rawResponse, String resourceRootPath,
            Map<String, String> responseAttributeMappings) throws WebServicesSdkResponseException;
}
