/*
 * Declares the single step that turns an endpoint's configuration, two attribute maps, the
 * previous response and a partition into one wrapped HTTP request.
 */
package connector.sdk.webservices.request;

import connector.common.http.client.HttpRequestWrapper;
import connector.sdk.webservices.EndpointConfig;
import connector.sdk.webservices.Partition;
import connector.sdk.webservices.exception.WebServicesSdkRequestException;

import java.util.Map;

/**
 * Builds the HTTP request of an endpoint, resolving its placeholders.
 */
public interface HttpRequestBuilder {

    /**
     * Request problems surface as the checked WebServicesSdkRequestException, not as a null
     * return.
     */
    HttpRequestWrapper buildRequest(EndpointConfig endpointConfig, Map<String, Object> applicationAttributes,
            Map<String, Object> planAttributes, Map<String, Object> previousResponse, Partition partition)
            throws WebServicesSdkRequestException;
}
