package connector.sdk.webservices.paging;

import connector.common.LoggingUtil;
import connector.common.Util;
import connector.sdk.webservices.EndpointConfig;
import connector.sdk.webservices.exception.WebServicesSdkException;

import java.net.MalformedURLException;
import java.net.URL;
import java.util.HashMap;
import java.util.Map;

import org.apache.logging.log4j.util.Supplier;

/**
 * Provides definition for variable modifier methods. Updating the {@code requestBody} being
 * underlying datatype-specific - is left to concrete implementations.
 *
 * <p><i>Note:</i> Updating or removing application attributes and removing from the endpoint are not supported;
 * such calls only log a debug message.
 *
 * @see WebServicesJsonVariableModifier
 * @see WebServicesXmlVariableModifier
 */
public abstract class VariableModifier {

    private static final Class<VariableModifier> CLASS = VariableModifier.class;
    private static final LoggingUtil LOGGER = new LoggingUtil(CLASS);

    /**
     * Shared with the caller; the update and remove methods change its request config in place.
     */
    protected EndpointConfig endpointConfig;

    /**
     * Constructor.
     *
     * @param endpointConfig {@link EndpointConfig} for the partition
     */
    public VariableModifier(EndpointConfig endpointConfig) {
        this.endpointConfig = endpointConfig;
    }

    /*
     * Update methods
     */

    /**
     * Updates the {@code value} provided into the underlying request body.
     *
     * @param variableElements keys that make up the variable
     * @param value to update
     */
    public abstract void updateRequestBody(String[] variableElements, Object value);

    /**
     * Updates the {@code value} provided into the endpoint request configuration (currently only the URL).
     *
     * @param variableElements keys that make up the variable
     * @param value to update
     */
    public void updateEndpoint(String[] variableElements, Object value) {

        // The first element must be endpoint in any case, as in {"endpoint", "url"}; otherwise the
        // call only logs.
        if (Util.isEmpty(variableElements) || (!"endpoint".equalsIgnoreCase(variableElements[0]))) {

            LOGGER.debug("updateEndpoint: Variable key does not begin with keyword ''{0}'': {1}",
                    new Supplier[]{() -> "endpoint", () -> variableElements[0]});
            return;
        }
        // Every later element is handled, and any repeated endpoint element is skipped too. Names
        // such as url are matched case-sensitively, unlike the prefix.
        for (String variableElement : variableElements) {

            // Skip the prefix - as it is already verified
            if ("endpoint".equalsIgnoreCase(variableElement)) {
                continue;
            }
            switch (variableElement) {
            case "url":
                try {
                    // The value must be a String; anything else throws ClassCastException. A
                    // malformed URL is rethrown as WebServicesSdkException with the cause.
                    endpointConfig.getRequestConfig().setUrl(new URL((String) value));

                } catch (MalformedURLException exc) {
                    throw new WebServicesSdkException(new StringBuilder("Unable to update endpoint URL: ")
                            .append(exc.getMessage())
                            .toString(), exc);
                }
                break;
            default:
                LOGGER.debug("updateEndpoint: Unknown endpoint element: {0}", new Supplier[]{() -> variableElement});
                break;
            }
        }
    }

    /**
     * Updates the header named by {@code variableElements} with the {@code value} provided in the request headers.
     *
     * @param variableElements keys that make up the variable
     * @param value to update
     */
    public void updateRequestHeaders(String[] variableElements, String value) {

        if (Util.isEmpty(variableElements) || (!"requestHeaders".equalsIgnoreCase(variableElements[0]))) {
            LOGGER.debug("updateRequestHeaders: Variable key does not begin with keyword ''{0}'': {1}",
                    new Supplier[]{() -> "requestHeaders",
                    () -> variableElements[0]});
            return;
        }

        Map<String, String> headers = endpointConfig.getRequestConfig().getHeaders();

        // A missing header map is created and attached before the length check. Even a call that
        // updates nothing therefore leaves an empty map on the request config.
        if (headers == null) {
            headers = new HashMap<>();
            endpointConfig.getRequestConfig().setHeaders(headers);
        }

        // Only requestHeaders.<name> is accepted, as in {"requestHeaders", "Authorization"};
        // deeper or bare paths are ignored.
        if (variableElements.length != 2) {
            LOGGER.debug("updateRequestHeaders: Nothing to update in headers!");
            return;
        }

        LOGGER.debug("updateRequestHeaders: Updating ''{0}'' in request headers.", new Supplier[]{() -> variableElements[1]});
        // Replaces any existing value for the header.
        headers.put(variableElements[1], value);
    }

    /**
     * Updates the application attributes; not supported.
     *
     * @param variableElements keys that make up the variable
     * @param value to update
     */
    public void updateApplication(String[] variableElements, Object value) {
        LOGGER.debug("updateApplication: Updating application is not supported.");
    }

    /*
     * Delete methods
     */

    /**
     * De-Reference the path from the request body.
     *
     * @param variableElements keys that make up the variable value
     */
    public abstract void removeFromRequestBody(String[] variableElements);

    /**
     * De-Reference the path from the endpoint; not supported.
     *
     * @param variableElements keys that make up the variable value
     */
    public void removeFromEndpoint(String[] variableElements) {
        LOGGER.debug("removeFromEndpoint: Removing from endpoint is not supported.");
    }

    /**
     * Removes the header named by {@code variableElements} from the request headers.
     *
     * @param variableElements keys that make up the variable
     */
    public void removeFromRequestHeaders(String[] variableElements) {

        if (Util.isEmpty(variableElements) || (!"requestHeaders".equalsIgnoreCase(variableElements[0]))) {

            LOGGER.debug("removeFromRequestHeaders: Variable key does not begin with keyword ''{0}'': {1}", 
                    new Supplier[]{() -> "requestHeaders",
                    () -> variableElements[0]});
            return;
        }

        Map<String, String> headers = endpointConfig.getRequestConfig().getHeaders();

        // Unlike the update, no map is created here. A missing or empty map, a wrong path length
        // or an absent header leaves the headers unchanged.
        if (Util.isEmpty(headers) || variableElements.length != 2) {

            LOGGER.debug("removeFromRequestHeaders: Nothing to remove from headers!");
            return;
        }

        LOGGER.debug("removeFromRequestHeaders: Removing ''{0}'' from request headers.", new Supplier[]{() -> variableElements[1]});
        headers.remove(variableElements[1]);
    }

    /**
     * De-Reference the path from the application attributes; not supported.
     *
     * @param variableElements keys that make up the variable value
     */
    public void removeFromApplication(String[] variableElements) {
        LOGGER.debug("removeFromApplication: Removing from application is not supported.");
    }
}
