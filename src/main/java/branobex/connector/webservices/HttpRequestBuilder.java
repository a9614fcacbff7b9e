package branobex.connector.webservices;

import java.util.Map;

import branobex.connector.ConnectorException;

/**
 * Builds the request of an end point (JSON or XML body, see RequestFactory): a copy of the
 * configured end point with its placeholders resolved from the request options. The SDK's
 * connector.sdk.webservices.request.HttpRequestBuilder builds from its own endpoint type, so this
 * V1 form is kept apart.
 */
public interface HttpRequestBuilder {

    EndPoint buildRequest(Map<String, Object> parameters) throws ConnectorException;
}
