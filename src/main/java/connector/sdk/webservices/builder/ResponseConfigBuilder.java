package connector.sdk.webservices.builder;

import connector.sdk.webservices.ResponseConfig;
import connector.sdk.webservices.response.HttpResponseParser;

import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;
import java.util.stream.Stream;

/**
 * Common configuration for both JSON and XML responses.<br>
 * A custom {@link HttpResponseParser} can be set using
 * {@link #responseParser(HttpResponseParser)} method.
 * This class also acts as the base class that {@link XmlResponseConfigBuilder}
 * extends to support additional XML specific configuration.
 *
 */
public class ResponseConfigBuilder {

    /**
     * Protected so that XmlResponseConfigBuilder can carry these values into its XML
     * configuration.
     */
    protected String rootPath;
    protected Map<String, String> attributeMapping;
    protected Set<Integer> possibleHttpErrorCodes;
    protected Set<String> possibleHttpErrorMessages;
    protected Set<String> successCodes;
    private HttpResponseParser responseParser;

    /**
     * Relative or complete root path. If <code>null</code>, then defaults
     * to entire/root response.
     * @param rootPath
     */
    public ResponseConfigBuilder rootPath(String rootPath) {
        this.rootPath = rootPath;
        return this;
    }

    /**
     * Attribute mapping from LHS (internal) to RHS (external)
     * @param attributeMapping
     */
    public ResponseConfigBuilder attributeMapping(Map<String, String> attributeMapping) {
        this.attributeMapping = attributeMapping;
        return this;
    }

    /**
     * HTTP error codes that can mark the response as a failure.
     *
     * @param possibleHttpErrorCodes
     */
    public ResponseConfigBuilder possibleHttpErrorCodes(Set<Integer> possibleHttpErrorCodes) {
        this.possibleHttpErrorCodes = possibleHttpErrorCodes;
        return this;
    }

    /**
     * HTTP error messages that can mark the response as a failure.
     *
     * @param possibleHttpErrorMessages
     */
    public ResponseConfigBuilder possibleHttpErrorMessages(Set<String> possibleHttpErrorMessages) {
        this.possibleHttpErrorMessages = possibleHttpErrorMessages;
        return this;
    }

    /**
     * HTTP success codes of the API, converted to strings.<br>
     * If null or empty is passed to this parameter, the current success codes are kept.
     * @param successCodes
     * @deprecated - Use {@link #successCodes(String[])}
     */
    @Deprecated
    public ResponseConfigBuilder successCodes(final Set<Integer> successCodes) {
        // Unlike the String[] variant, null or empty keeps the current codes instead of clearing
        // them. For example, {200, 201} becomes {"200","201"}.
        return (successCodes != null && !successCodes.isEmpty()) ?
                successCodes(
                        successCodes
                        .stream()
                        .map(i -> String.valueOf(i))
                        .toArray(String[]::new)) : this;
    }

    /**
     * HTTP success codes of the API.<br>
     * If null or empty is passed to this parameter, the success codes are cleared.
     *
     * @param successCodes
     */
    public ResponseConfigBuilder successCodes(final String[] successCodes) {
        // Collecting to a set drops duplicates and does not keep the given order. For example,
        // {"200","200","201"} holds two codes.
        this.successCodes = (successCodes != null && successCodes.length != 0) ? Stream.of(successCodes).collect(Collectors.toSet()) : null;
        return this;
    }

    /**
     * Set a custom response parser.
     *
     * @param responseParser
     */
    public ResponseConfigBuilder responseParser(HttpResponseParser responseParser) {
        this.responseParser = responseParser;
        return this;
    }

    /**
     * Build using the set properties.
     *
     * @return configured instance of {@link ResponseConfig}
     */
    public ResponseConfig build() {
        // Each call creates a new ResponseConfig. The builder's maps and sets are passed as held,
        // with no copy made here.
        ResponseConfig responseConfig = new ResponseConfig();

        responseConfig.setRootPath(rootPath);
        responseConfig.setAttributeMapping(attributeMapping);
        responseConfig.setPossibleHttpErrorCodes(possibleHttpErrorCodes);
        responseConfig.setPossibleHttpErrorMessages(possibleHttpErrorMessages);
        responseConfig.setSuccessCodes(successCodes);
        responseConfig.setResponseParser(responseParser);

        return responseConfig;
    }
}
