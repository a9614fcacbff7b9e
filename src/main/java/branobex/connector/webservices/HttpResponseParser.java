package branobex.connector.webservices;

import java.util.List;
import java.util.Map;

import branobex.connector.ConnectorException;
import branobex.tools.GeneralException;

/**
 * Parses the response of an end point (JSON or XML, see ResponseFactory) into its record elements
 * and maps each element to the attributes of a resource object. The SDK's
 * connector.sdk.webservices.response.HttpResponseParser works on its own endpoint type and
 * resources, so this V1 form is kept apart.
 */
public interface HttpResponseParser {

    Object parseResponse(Object response, EndPoint endPoint) throws GeneralException;

    List<Map<String, Object>> getResourceObject(Map<String, String> xpathMap, Object elements) throws ConnectorException;
}
