package connector.sdk.webservices.builder;

import connector.common.Util;
import connector.sdk.webservices.EndpointConfig;
import connector.sdk.webservices.WebServicesSdkConstants;
import connector.sdk.webservices.auth.AuthenticationProvider;
import connector.sdk.webservices.paging.BasePagingProcessor;
import connector.sdk.webservices.paging.impl.GenericExpressionPagingProcessor;
import connector.sdk.webservices.request.HttpRequestBuilder;
import connector.sdk.webservices.resource.AppendResourceStrategy;
import connector.sdk.webservices.resource.ResourceResolutionStrategy;
import connector.sdk.webservices.response.HttpResponseParser;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;

/**
 * A sequential fluent builder class to create {@link EndpointConfig} instances.
 *
 */
public class EndpointConfigBuilder {

	private String endpointIdentifier;
    private String operationType;
    private AuthenticationProvider<?> authenticationProvider;
    private ResourceResolutionStrategy resourceResolutionStrategy;
    private List<EndpointConfigBuilder> childEndpointBuilders = new ArrayList<>();
    private RequestConfigBuilder requestConfigBuilder = new RequestConfigBuilder();
    private ResponseConfigBuilder responseConfigBuilder = new ResponseConfigBuilder();
    private int pageInitialOffset;
    private int pageSize;
    private List<String> paginationSteps;
    private BasePagingProcessor pagingProcessor;

    public EndpointConfigBuilder(String endpointIdentifier, String operationType) {
        // The identifier is required. The operation type is trimmed, so " read " becomes "read",
        // and a blank value is turned into null and rejected the same way as null.
        this.endpointIdentifier = Objects.requireNonNull(endpointIdentifier, "Endpoint identifier is required.");

        operationType = (operationType != null && !operationType.trim().isEmpty()) ? operationType.trim() : null;
        this.operationType = Objects.requireNonNull(operationType, "Operation type is required.");
    }

    /**
     * Provide a valid {@link AuthenticationProvider} instance
     * that will be used for the entire execution of the API call.
     *
     * @param authenticationProvider
     */
    public EndpointConfigBuilder authenticationProvider(final AuthenticationProvider<?> authenticationProvider) {
        this.authenticationProvider = authenticationProvider;
        return this;
    }

    /**
     * Provide an instance of {@link ResourceResolutionStrategy} that will be used to
     * resolve resource IDs - if required.<br>
     * By default, the SDK uses {@link AppendResourceStrategy}.
     *
     * @param resourceResolutionStrategy
     */
    public EndpointConfigBuilder resourceResolutionStrategy(final ResourceResolutionStrategy resourceResolutionStrategy) {
        this.resourceResolutionStrategy = resourceResolutionStrategy;
        return this;
    }

    /**
     * Delegate method to {@link RequestConfigBuilder#url(String)} method
     * to provide an API url.
     *
     * @param url
     * @see {@link RequestConfigBuilder#url(String)}
     */
    public EndpointConfigBuilder url(final String url) {
        requestConfigBuilder.url(url);
        return this;
    }

    /**
     * Delegate method to {@link RequestConfigBuilder#httpMethod(WebServicesSdkConstants.HTTP_METHOD)} method
     * to provide a HTTP method for the API.
     *
     * @param httpMethod
     * @see {@link RequestConfigBuilder#httpMethod(WebServicesSdkConstants.HTTP_METHOD)}
     */
    public EndpointConfigBuilder httpMethod(final WebServicesSdkConstants.HTTP_METHOD httpMethod) {
        requestConfigBuilder.httpMethod(httpMethod);
        return this;
    }

    /**
     * Delegate method to {@link RequestConfigBuilder#headers(Map)} method
     * to provide custom HTTP headers for the API.
     *
     * @param headers
     * @see {@link RequestConfigBuilder#headers(Map)}
     */
    public EndpointConfigBuilder headers(final Map<String, String> headers) {
        requestConfigBuilder.headers(headers);
        return this;
    }

    /**
     * Delegate method to {@link RequestConfigBuilder#body(Object)} method
     * to provide the body for the API.
     *
     * @param body
     * @see {@link RequestConfigBuilder#body(Object)}
     */
    public EndpointConfigBuilder body(final Object body) {
        requestConfigBuilder.body(body);
        return this;
    }

    /**
     * Delegate method to {@link RequestConfigBuilder#sslOptions(Map)} method
     * to provide SSL options for connecting to the API.
     *
     * @param sslOptions
     * @see {@link RequestConfigBuilder#sslOptions(Map)}
     */
    public EndpointConfigBuilder sslOptions(final Map<String, Object> sslOptions) {
        requestConfigBuilder.sslOptions(sslOptions);
        return this;
    }


    /**
     * Delegate method to {@link ResponseConfigBuilder#successCodes(Set)} method
     * to provide HTTP success codes for the API.
     *
     * @param successCodes HTTP success codes supported by the API
     * @see {@link ResponseConfigBuilder#successCodes(Set)}
     */
    @Deprecated
    public EndpointConfigBuilder successCodes(final Set<Integer> successCodes) {
        responseConfigBuilder.successCodes(successCodes);
        return this;
    }

    /**
     * Delegate method to {@link ResponseConfigBuilder#successCodes(String[])} method
     * to provide HTTP success codes for the API.
     *
     * @param successCodes The codes supported by the API
     */
    public EndpointConfigBuilder successCodes(final String[] successCodes) {
        responseConfigBuilder.successCodes(successCodes);
        return this;
    }

    /**
     * Delegate method to {@link ResponseConfigBuilder#rootPath(String)} method
     * to provide the root path in the response from where the attributes can be mapped.
     *
     * @param rootPath relative or complete. If <code>null</code>, then defaults to entire/root response
     * @see {@link ResponseConfigBuilder#rootPath(String)}
     */
    public EndpointConfigBuilder rootPath(final String rootPath) {
        responseConfigBuilder.rootPath(rootPath);
        return this;
    }

    /**
     * Delegate method to {@link ResponseConfigBuilder#attributeMapping(Map)} method
     * to provide the attribute mapping required for processing of the API's response.
     *
     * @param attributeMapping internal to external mapping
     * @see {@link ResponseConfigBuilder#attributeMapping(Map)}
     */
    public EndpointConfigBuilder attributeMapping(final Map<String, String> attributeMapping) {
        responseConfigBuilder.attributeMapping(attributeMapping);
        return this;
    }

    /**
     * Provide namespace prefix mappings for XML responses.<br>
     * When any are given, the response configuration is switched to a {@link XmlResponseConfigBuilder}.
     *
     * @param xpathNamespaces prefix mappings
     */
    public EndpointConfigBuilder namespaceMappings(final Map<String, String> xpathNamespaces) {
        if(!Util.isEmpty(xpathNamespaces)) {
            // Only non-empty mappings switch the builder. The current builder is passed to the XML
            // builder, and response setters called after this go to the new builder.
            responseConfigBuilder = new XmlResponseConfigBuilder(responseConfigBuilder)
                    .namespaceMappings(xpathNamespaces);
        }
        return this;
    }

    /**
     * Delegate method to {@link ResponseConfigBuilder#possibleHttpErrorCodes(Set)} method
     * to provide any and all HTTP Error codes.
     *
     * @param possibleHttpErrorCodes
     * @see {@link ResponseConfigBuilder#possibleHttpErrorCodes(Set)}
     */
    public EndpointConfigBuilder possibleHttpErrorCodes(final Set<Integer> possibleHttpErrorCodes) {
        responseConfigBuilder.possibleHttpErrorCodes(possibleHttpErrorCodes);
        return this;
    }

    /**
     * Delegate method to {@link ResponseConfigBuilder#possibleHttpErrorMessages(Set)} method
     * to provide any and all HTTP Error messages.
     *
     * @param possibleHttpErrorMessages
     * @see {@link ResponseConfigBuilder#possibleHttpErrorMessages(Set)}
     */
    public EndpointConfigBuilder possibleHttpErrorMessages(final Set<String> possibleHttpErrorMessages) {
        responseConfigBuilder.possibleHttpErrorMessages(possibleHttpErrorMessages);
        return this;
    }


    /**
     * Delegate method to {@link ResponseConfigBuilder#responseParser(HttpResponseParser)} method.
     *
     * @param responseParser
     * @see {@link ResponseConfigBuilder#responseParser(HttpResponseParser)}
     */
    public EndpointConfigBuilder responseParser(HttpResponseParser responseParser) {
        responseConfigBuilder.responseParser(responseParser);
        return this;
    }

    /**
     * Delegate method to
     * {@link RequestConfigBuilder#requestBuilder(HttpRequestBuilder)} method.
     *
     * @param requestBuilder
     * @see {@link RequestConfigBuilder#requestBuilder(HttpRequestBuilder)}
     */
    public EndpointConfigBuilder requestBuilder(HttpRequestBuilder requestBuilder) {
        requestConfigBuilder.requestBuilder(requestBuilder);
        return this;
    }

    /**
     * Add a child endpoint builder; <code>null</code> is ignored.<br>
     * Child endpoints are built with this endpoint as their parent.
     *
     * @param childEndpointBuilder builder of the child endpoint
     */
    public EndpointConfigBuilder addChildEndpoint(EndpointConfigBuilder childEndpointBuilder) {
        // Children are kept in insertion order and built in that order.
        if(!Objects.isNull(childEndpointBuilder)) {
            this.childEndpointBuilders.add(childEndpointBuilder);
        }
        return this;
    }


    /**
     * Set the initial offset value - if pagination is supported
     *
     * @param pageInitialOffset
     */
    public EndpointConfigBuilder pageInitialOffset(int pageInitialOffset) {
        this.pageInitialOffset = pageInitialOffset;
        return this;
    }

    /**
     * Set the page size - if pagination is supported
     *
     * @param pageSize
     */
    public EndpointConfigBuilder pageSize(int pageSize) {
        this.pageSize = pageSize;
        return this;
    }

    /**
     * Set the pagination steps used by the default
     * {@link GenericExpressionPagingProcessor} when no paging processor is set.
     *
     * @param paginationSteps
     */
    public EndpointConfigBuilder paginationSteps(List<String> paginationSteps) {
        this.paginationSteps = paginationSteps;
        return this;
    }

    /**
     * Provide a paging processor for this endpoint.<br>
     * When none is set, a {@link GenericExpressionPagingProcessor} is built
     * from the pagination steps, initial offset and page size.
     *
     * @param pagingProcessor
     */
    public EndpointConfigBuilder pagingProcessor(BasePagingProcessor pagingProcessor) {
        this.pagingProcessor = pagingProcessor;
        return this;
    }

    /**
     * Build using defaults:
     * <ul>
     *  <li>Uses a default instance of {@link AppendResourceStrategy} if none is present.</li>
     *  <li>A default {@link GenericExpressionPagingProcessor}
     *  if none was set using {@link #pagingProcessor(BasePagingProcessor)}.</li>
     * </ul>
     *
     * @return A configured instance of {@link EndpointConfig}
     * @see {@link AppendResourceStrategy}
     * @see {@link #pagingProcessor(BasePagingProcessor)}
     * @see {@link GenericExpressionPagingProcessor}
     */
    public EndpointConfig build() {
        return build(null);
    }

    /**
     * A null parent builds a root config from the identifier and operation type. A child is
     * created through parent.createChildEndpoint, which receives only the identifier, so a child's
     * own operation type is not used here.
     */
    private EndpointConfig build(EndpointConfig parent) {
        EndpointConfig epConfig = Objects.isNull(parent) ?
                new EndpointConfig(endpointIdentifier, operationType) :
                    parent.createChildEndpoint(endpointIdentifier);

        // Only set the authentication provider when it differs from the parent's
        if (!Objects.isNull(authenticationProvider) &&
                (Objects.isNull(parent) || !authenticationProvider.equals(parent.getAuthenticationProvider()))) {
            epConfig.setAuthenticationProvider(authenticationProvider);
        }
        if (!Objects.isNull(resourceResolutionStrategy)) {
            epConfig.setResourceResolutionStrategy(resourceResolutionStrategy);
        } else {
            // Add default configuration for resource resolution strategy
            epConfig.setResourceResolutionStrategy(new AppendResourceStrategy());
        }
        // Request and response configs are set before the default paging processor is built,
        // because that processor is given epConfig.
        epConfig.setRequestConfig(requestConfigBuilder.build());
        epConfig.setResponseConfig(responseConfigBuilder.build());

        /*
         * Assign the paging processor before building any child endpoints
         * */
        BasePagingProcessor processor = pagingProcessor;
        if(processor == null) {
            // The default is kept local, so each build() creates a processor bound to its own
            // EndpointConfig. An unset offset and page size are
            // passed as 0.
            processor = GenericExpressionPagingProcessor.builder()
                .pagingSteps(paginationSteps)
                .endpointConfig(epConfig)
                .pageInitialOffset(pageInitialOffset)
                .pageSize(pageSize)
                .build();
        }
        epConfig.setPagingProcessor(processor);

        // Each child is built recursively with epConfig as its parent, so grandchildren attach to
        // the child's config.
        childEndpointBuilders.stream().forEach(childEpBuilder -> buildChildEndpoint(epConfig, childEpBuilder));

        // Child builds return the parent rather than the new child config. Only a root build
        // returns its own config.
        return Objects.isNull(parent) ? epConfig : parent;
    }

    /**
     * The return value is the parent config, and forEach above discards it.
     */
    private static EndpointConfig buildChildEndpoint(EndpointConfig epConfig, EndpointConfigBuilder childEpBuilder) {
        return childEpBuilder.build(epConfig);
    }

}
