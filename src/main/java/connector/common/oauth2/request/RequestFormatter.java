package connector.common.oauth2.request;

import connector.common.oauth2.common.OAuthConstants;
import connector.common.oauth2.common.credentials.Credentials;

import java.util.Map;
import java.util.Set;

/**
 * Builds the token request: the builder hands over URL, headers, parameters and exclusions, then
 * init() shapes the headers and the body for the request's format.
 */
public abstract class RequestFormatter {

    protected String url;
    protected Credentials credentials;
    protected Map<String, String> headers;
    protected Map<String, Object> requestParams;
    protected Set<String> bodyAttrsToExclude;
    protected Set<String> headersToExclude;
    /** the request body, set by init() or by the formatter's own setter */
    protected String body;

    /**
     * Prepares headers and body from the settings given.
     */
    public abstract void init();

    /** Token requests are sent with POST. */
    public OAuthConstants.HttpMethod getHttpMethod() {
        return OAuthConstants.HttpMethod.POST;
    }

    public String getUrl() {
        return url;
    }

    public void setUrl(String url) {
        this.url = url;
    }

    public void setCredentials(Credentials credentials) {
        this.credentials = credentials;
    }

    public Map<String, String> getHeaders() {
        return headers;
    }

    public void setHeaders(Map<String, String> headers) {
        this.headers = headers;
    }

    public void setRequestParams(Map<String, Object> requestParams) {
        this.requestParams = requestParams;
    }

    public void setBodyAttrsToExclude(Set<String> bodyAttrsToExclude) {
        this.bodyAttrsToExclude = bodyAttrsToExclude;
    }

    public void setHeadersToExclude(Set<String> headersToExclude) {
        this.headersToExclude = headersToExclude;
    }

    public String getBody() {
        return body;
    }
}
