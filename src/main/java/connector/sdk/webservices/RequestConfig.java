/*
 * Holds the settings for one HTTP request: method, URL, headers, body, SSL options and the builder
 * used to produce the request. clone copies the header and SSL maps into new HashMaps but shares
 * the URL, body and builder. toString masks the body and lists only header and SSL option keys.
 */
package connector.sdk.webservices;

import connector.common.Util;
import connector.sdk.webservices.WebServicesSdkConstants.HTTP_METHOD;
import connector.sdk.webservices.request.HttpRequestBuilder;

import java.net.URL;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;

public class RequestConfig implements Cloneable {

    private URL url;
    /**
     * Fixed at construction; there is no setter.
     */
    private HTTP_METHOD httpMethod;
    private HttpRequestBuilder requestBuilder;
    private Map<String, String> headers = new HashMap<>();
    private Object body;
    private Map<String, Object> sslOptions = new HashMap<>();

    public RequestConfig(HTTP_METHOD httpMethod) {
        this.httpMethod = httpMethod;
    }

    public URL getUrl() {
        return url;
    }

    public void setUrl(URL url) {
        this.url = url;
    }

    public HTTP_METHOD getHttpMethod() {
        return httpMethod;
    }

    public Map<String, String> getHeaders() {
        return headers;
    }

    /**
     * A null or empty argument clears the current map in place, so headers stays non-null;
     * otherwise the given map is kept by reference and later changes to it show here.
     */
    public void setHeaders(Map<String, String> headers) {
        if (Util.isEmpty(headers)) {
            this.headers.clear();
        }
        else {
            this.headers = headers;
        }
    }

    public Object getBody() {
        return body;
    }

    public void setBody(Object body) {
        this.body = body;
    }

    public Map<String, Object> getSslOptions() {
        return sslOptions;
    }

    /**
     * Same rule as setHeaders: null or empty clears in place, anything else is kept by reference.
     */
    public void setSslOptions(Map<String, Object> sslOptions) {
        if (Util.isEmpty(sslOptions)) {
            this.sslOptions.clear();
        }
        else {
            this.sslOptions = sslOptions;
        }
    }

    public HttpRequestBuilder getRequestBuilder() {
        return requestBuilder;
    }
    public void setRequestBuilder(HttpRequestBuilder requestBuilder) {
        this.requestBuilder = requestBuilder;
    }

    @Override
    public Object clone() throws CloneNotSupportedException {
        RequestConfig cloned = new RequestConfig(this.httpMethod);
        cloned.url = this.url;
        cloned.body = this.body;
        // New map object, but keys and values are the same references.
        cloned.headers = headers != null ? new HashMap<String, String>(this.headers) : headers;
        cloned.sslOptions = sslOptions != null ? new HashMap<String, Object>(this.sslOptions) : sslOptions;
        cloned.requestBuilder = this.requestBuilder;
        return cloned;
    }

    @Override
    public String toString() {
        // Only whether a body is present is shown, so its contents never reach logs.
        Object bodyToLog = body != null ? "*****" : null;
        Set<String> headerKeys = headers != null ? headers.keySet() : Collections.<String> emptySet();
        Set<String> sslOptionKeys = sslOptions != null ? sslOptions.keySet() : Collections.<String> emptySet();

        return new StringBuilder().append("RequestConfig [url=").append(this.url).append(", httpMethod=")
                .append(this.httpMethod).append(", requestBuilder=")
                .append(this.requestBuilder).append(", headers=").append(headerKeys)
                .append(", body=").append(bodyToLog)
                .append(", sslOptions=").append(sslOptionKeys).append("]").toString();
    }
}
