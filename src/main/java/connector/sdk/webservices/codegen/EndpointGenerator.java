package connector.sdk.webservices.codegen;

import connector.sdk.webservices.EndpointConfig;

import java.util.List;

/**
 * Generates the endpoint configs of an application from a description of them.
 *
 * @param <T> the form of the description
 */
public interface EndpointGenerator<T> {

    List<EndpointConfig> generate(T endpointsDescription);
}
