/*
 * Collects the parts of an endpoint request through chained setters and turns them into a
 * RequestConfig in build, where the URL text is parsed first. Every part left unset stays null in
 * the built config.
 */
package connector.sdk.webservices.builder;

import connector.sdk.webservices.RequestConfig;
import connector.sdk.webservices.WebServicesSdkConstants;
import connector.sdk.webservices.exception.WebServicesSdkException;
import connector.sdk.webservices.request.HttpRequestBuilder;

import java.net.MalformedURLException;
import java.net.URL;
import java.util.Map;

/**
 * Fluent builder of the {@link RequestConfig} of an endpoint.
 */
public class RequestConfigBuilder {

    private String url;
    /**
     * Passed to the RequestConfig constructor, so it is null there when httpMethod was never
     * called.
     */
    private WebServicesSdkConstants.HTTP_METHOD httpMethod;
    private Map<String, String> headers;
    private Object body;
    private Map<String, Object> sslOptions;
    private HttpRequestBuilder requestBuilder;

    /**
     * @param url the API url; it may hold placeholders such as {@code $application.token$},
     *            which are resolved when the request is built
     */
    public RequestConfigBuilder url(final String url) {
        this.url = url;
        return this;
    }

    public RequestConfigBuilder httpMethod(final WebServicesSdkConstants.HTTP_METHOD httpMethod) {
        this.httpMethod = httpMethod;
        return this;
    }

    public RequestConfigBuilder headers(final Map<String, String> headers) {
        this.headers = headers;
        return this;
    }

    public RequestConfigBuilder body(final Object body) {
        this.body = body;
        return this;
    }

    public RequestConfigBuilder sslOptions(final Map<String, Object> sslOptions) {
        this.sslOptions = sslOptions;
        return this;
    }

    public RequestConfigBuilder requestBuilder(final HttpRequestBuilder requestBuilder) {
        this.requestBuilder = requestBuilder;
        return this;
    }

    /**
     * @throws WebServicesSdkException when the url is not a valid URL
     */
    public RequestConfig build() {
        RequestConfig requestConfig = new RequestConfig(httpMethod);
        // Without a url the config is built with no URL set, and no error is raised.
        if (url != null) {
            try {
                requestConfig.setUrl(new URL(url));
            } catch (MalformedURLException e) {
                // build declares no throws, so this exception is unchecked and reaches the caller
                // of build, with the parse error kept as its cause.
                throw new WebServicesSdkException("Invalid endpoint URL: " + url, e);
            }
        }
        requestConfig.setHeaders(headers);
        requestConfig.setBody(body);
        requestConfig.setSslOptions(sslOptions);
        requestConfig.setRequestBuilder(requestBuilder);
        return requestConfig;
    }
}
