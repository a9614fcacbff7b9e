package connector.sdk.webservices.paging;

import connector.common.Util;
import connector.sdk.webservices.EndpointConfig;
import connector.sdk.webservices.exception.WebServicesSdkException;

/**
 * Paging factory for instantiating paging components.
 */
public class PagingFactory {

	/**
     * Returns {@link PagingConstants.PaginatorType} for the {@code responseType} provided. If there is a mismatch, the return type defaults to
     * json.
     *
     * @param responseType content type of response
     * @return {@link PagingConstants.PaginatorType}
     */
    public static final PagingConstants.PaginatorType getPaginatorType(String responseType) {

        // Null, empty or any type mentioning json maps to JSON. json is checked before xml, so a
        // type naming both is JSON, and unrecognised types also default to JSON.
        if (Util.isNullOrEmpty(responseType) || responseType.toLowerCase().contains("json")) {
            return PagingConstants.PaginatorType.JSON;

        } else if (responseType.toLowerCase().contains("xml")) {
            return PagingConstants.PaginatorType.XML;
        }
        return PagingConstants.PaginatorType.JSON;
    }

    /**
     * Factory method to build the variable modifier based on the {@code PaginatorType} provided.
     *
     * @param type {@code PaginatorType}
     * @param endpointConfig {@link EndpointConfig} for the partition
     * @return {@link WebServicesJsonVariableModifier} or {@link WebServicesXmlVariableModifier} instance.
     */
    public static final VariableModifier getVariableModifier(PagingConstants.PaginatorType type, EndpointConfig endpointConfig) {

        // A null type throws NullPointerException from the switch. The exception below is reached
        // only by an enum constant without a case here.
        switch (type) {
            case JSON :
                return new WebServicesJsonVariableModifier(endpointConfig);

            case XML :
                return new WebServicesXmlVariableModifier(endpointConfig);
        }
        throw new WebServicesSdkException(new StringBuilder("Unsupported paging type: ")
                .append(type)
                .toString());
    }

    /**
     * Factory method to return a variable resolver with the given parameters.
     *
     * @param type paging type - <i>json</i> or <i>xml</i>
     * @param endpointConfig {@link EndpointConfig} object
     * @return {@link VariableResolver} instance
     */
    public static final VariableResolver getVariableResolver(PagingConstants.PaginatorType type, EndpointConfig endpointConfig) {

        // Same mapping as getVariableModifier; the two switches must stay in step so a modifier
        // and a resolver agree on the type.
        switch (type) {
            case JSON :
                return new WebServicesJsonVariableResolver(endpointConfig);

            case XML :
                return new WebServicesXmlVariableResolver(endpointConfig);
        }
        throw new WebServicesSdkException(new StringBuilder("Unsupported paging type: ")
                .append(type)
                .toString());
    }
}
