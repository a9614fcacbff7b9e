/*
 * Requests an OAuth2 access token over HTTP and keeps the result in the client instance. A
 * subclass of the nested builder creates the concrete client in build(). init() then loads a
 * RequestFormatter with the collected URL, headers, parameters, credentials and exclusion sets,
 * initializes it, and hands it to the client with the ResponseProcessor and HTTP options.
 * generateToken() takes the method, URL, headers and body from the formatter, sends the request
 * and passes the response to the processor. It turns the resulting attribute map into a
 * BaseOAuth2Token stored in tokenInfo, and needsRefresh() decides from that stored token and
 * forceRefresh whether a new one is needed.
 */
package connector.common.oauth2;

import connector.common.LoggingUtil;
import connector.common.Util;
import connector.common.http.client.HttpClientWrapper;
import connector.common.http.client.HttpRequestWrapper;
import connector.common.http.client.HttpResponseWrapper;
import connector.common.http.exception.HttpException;
import connector.common.oauth2.common.OAuthConstants;
import connector.common.oauth2.common.credentials.Credentials;
import connector.common.oauth2.common.token.BaseOAuth2Token;
import connector.common.oauth2.request.RequestFormatter;
import connector.common.oauth2.request.RequestFormatterFactory;
import connector.common.oauth2.response.ResponseProcessor;
import connector.common.oauth2.response.ResponseProcessorFactory;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.Base64;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;

/**
 * requestFormatter and responseProcessor must both be set, normally by
 * OAuth2TokenClientBuilder.init(), before generateToken() runs; otherwise it throws
 * NullPointerException when it first uses them.
 */
public abstract class BaseTokenClient implements TokenGenerator<BaseOAuth2Token> {

    private static final Class<BaseTokenClient> CLASS = BaseTokenClient.class;

    protected RequestFormatter requestFormatter;

    protected ResponseProcessor responseProcessor;

    /**
     * Holds the last token from generateToken() or setToken(); it stays null until then, which
     * makes needsRefresh() return true.
     */
    protected BaseOAuth2Token tokenInfo;

    protected Map<String, Object> httpOptions;

    /**
     * When true, needsRefresh() returns true even while a valid token is held, so every check asks
     * for a new token.
     */
    protected boolean forceRefresh = false;

    protected BaseTokenClient(boolean forceRefresh) {
        this.forceRefresh = forceRefresh;
    }

    public void setRequestFormatter(RequestFormatter requestFormatter) {
        this.requestFormatter = requestFormatter;
    }

    public void setResponseProcessor(ResponseProcessor responseProcessor) {
        this.responseProcessor = responseProcessor;
    }

    public void setToken(BaseOAuth2Token tokenInfo) {
        this.tokenInfo = tokenInfo;
    }

    public BaseOAuth2Token getToken() {
        LoggingUtil.entering(CLASS, "getTokenInfo", null);
        LoggingUtil.exiting(CLASS, "getTokenInfo", null, this.tokenInfo);
        return this.tokenInfo;
    }

    @Override
    public boolean needsRefresh() {
        LoggingUtil.entering(CLASS, "needsRefresh", null);
        // The null test comes before isValid(), so a missing token does not throw. Example:
        // forceRefresh false with a held token whose isValid() is false gives true; with a valid
        // token it gives false.
        boolean needsRefresh = this.forceRefresh || this.tokenInfo == null || !this.tokenInfo.isValid();
        LoggingUtil.exiting(CLASS, "needsRefresh", null, needsRefresh);
        return needsRefresh;
    }

    @Override
    public BaseOAuth2Token generateToken() throws OAuth2Exception {
        LoggingUtil.entering(CLASS, "generateToken", null);
        // The formatter's method value is matched by name to the wrapper's Type enum, and valueOf
        // throws IllegalArgumentException when no constant has that name.
        HttpRequestWrapper request = new HttpRequestWrapper(
                HttpRequestWrapper.Type.valueOf(this.requestFormatter.getHttpMethod().getValue()),
                this.requestFormatter.getUrl(),
                this.requestFormatter.getHeaders(),
                this.requestFormatter.getBody(),
                null);
        URL tokenUrl = null;
        try {
            // The URL is parsed only to get the host, port and protocol for the connection; a
            // malformed URL is rethrown as an OAuth2Exception.
            tokenUrl = new URL(this.requestFormatter.getUrl());
        } catch (MalformedURLException ex) {
            throw new OAuth2Exception("Unable to generate access token. Response returned: " + ex.getMessage(), ex);
        }
        HttpResponseWrapper response = null;
        // getPort() returns -1 when the URL has no explicit port, and that value is passed on
        // unchanged. The secure flag is true only for the https protocol. try-with-resources
        // closes the client once execute returns or throws.
        try (HttpClientWrapper client = HttpClientWrapper.configure(tokenUrl.getHost(), tokenUrl.getPort(), "https".equals(tokenUrl.getProtocol()), null, null, this.httpOptions)) {
            LoggingUtil.debug(CLASS, "Attempting to generate token using token URL {0}...", this.requestFormatter.getUrl());
            response = client.execute(request);
        } catch (HttpException | IOException ex) {
            // An HttpException with an empty message reports its error code instead, while an
            // IOException always reports its message.
            throw new OAuth2Exception("Unable to generate access token. Response returned: " + (ex instanceof HttpException ? (Util.isEmpty(ex.getMessage()) ? ((HttpException) ex).getErrorCode() : ex.getMessage()) : ex.getMessage()), ex);
        }
        LoggingUtil.debug(CLASS, "Token response received from {0}. Extracting info...", this.requestFormatter.getUrl());
        // The processor turns the response content into a map keyed by the OAuth2 field names that
        // are read below.
        Map<String, Object> returnAttrs = this.responseProcessor.process(response.getResponse());

        // Process expires_in
        Object expiresInObject = returnAttrs.get("expires_in");
        // expires_in is parsed through Double, so "3600" and "3600.0" both give 3600 and "3599.9"
        // truncates to 3599. A missing or empty value gives 0, and non-numeric text throws
        // NumberFormatException.
        Long expiresIn = expiresInObject != null && !expiresInObject.toString().isEmpty() ? Double.valueOf(expiresInObject.toString()).longValue() : 0L;
        // Process token_type
        Object objectTokenType = returnAttrs.get("token_type");
        String tokenType = null;
        if (objectTokenType == null) {
            // If token_type is not found, default to Bearer.
            tokenType = "Bearer";
        } else {
            // The lowercase form of the type is looked up in AUTHZ_TYPE_MAP; when no mapping is
            // found, the text is kept exactly as the server sent it.
            String tt = OAuthConstants.AUTHZ_TYPE_MAP.get(objectTokenType.toString().toLowerCase());
            tokenType = Util.isNullOrEmpty(tt) ? objectTokenType.toString() : tt;
        }
        // Process access_token
        Object value = returnAttrs.get("access_token");
        // access_token, refresh_token and scope become null when the response omits them, and
        // those nulls are passed into the token unchanged.
        String accessToken = value != null ? value.toString() : null;
        // Process refresh_token
        value = returnAttrs.get("refresh_token");
        String refreshToken = value != null ? value.toString() : null;
        // Process scope
        value = returnAttrs.get("scope");
        String scope = value != null ? value.toString() : null;

        // The new token replaces the stored one, so later getToken() and needsRefresh() calls see
        // it.
        this.tokenInfo = new BaseOAuth2Token(accessToken, tokenType, expiresIn, refreshToken, scope);
        LoggingUtil.debug(CLASS, "Token generated: {0}", tokenInfo);
        LoggingUtil.exiting(CLASS, "generateToken", null, this.tokenInfo);

        return this.tokenInfo;
    }

    /**
     * Collects the token request settings. A subclass implements build() to create and assign
     * client, and init() then completes the wiring.
     */
    public static abstract class OAuth2TokenClientBuilder {

        protected Map<String, String> headers = new HashMap<>();
        protected Map<String, Object> requestParams = new HashMap<>();
        protected boolean forceRefresh = false;
        protected String tokenUrl;
        protected Credentials credentials;
        protected RequestFormatter requestFormatter = null;
        protected ResponseProcessor responseProcessor = null;
        protected BaseTokenClient client;

        /**
         * Both sets start as the immutable empty set, so nothing is excluded; they must be
         * replaced through their setters rather than added to.
         */
        protected Set<String> bodyAttrsToExclude = Collections.emptySet();
        protected Set<String> headersToExclude = Collections.emptySet();
        protected Map<String, Object> httpOptions = new HashMap<>();

        protected OAuth2TokenClientBuilder(boolean forceRefresh) {
            this.forceRefresh = forceRefresh;
        }

        public OAuth2TokenClientBuilder setTokenUrl(String tokenUrl) {
            this.tokenUrl = tokenUrl;
            return this;
        }

        public OAuth2TokenClientBuilder addHeader(String type, String value) {
            // A second call with the same name overwrites the first, so the Basic and Bearer
            // helpers replace each other's Authorization header.
            this.headers.put(type, value);
            return this;
        }

        public OAuth2TokenClientBuilder addBasicAuthorizationHeader(String user, String password) throws Exception {
            // String.valueOf turns a null user into "null", and concatenation does the same for a
            // null password. Example: user "a" and password "b" give "a:b", which encodes to
            // "Basic YTpi".
            String value = String.valueOf(user) + ':' + password;
            try {
                addHeader("Authorization", "Basic " + Base64.getEncoder().encodeToString(value.getBytes("UTF-8")));
            } catch (UnsupportedEncodingException ex) {
                throw new Exception(ex.getMessage(), ex);
            }

            return this;
        }

        public OAuth2TokenClientBuilder addBearerAuthorizationHeader(String authzValue) {
            addHeader("Authorization", "Bearer " + authzValue);
            return this;
        }

        public OAuth2TokenClientBuilder setOAuthCredentials(Credentials credentials) {
            this.credentials = credentials;
            return this;
        }

        public OAuth2TokenClientBuilder addRequestParameter(String paramKey, String paramValue) {
            this.requestParams.put(paramKey, paramValue);
            return this;
        }

        public OAuth2TokenClientBuilder setRequestProcessor(RequestFormatter requestProcessor) {
            this.requestFormatter = requestProcessor;
            return this;
        }

        public OAuth2TokenClientBuilder setResponseProcessor(ResponseProcessor responseProcessor) {
            this.responseProcessor = responseProcessor;
            return this;
        }

        public void setBodyAttrsToExclude(Set<String> bodyAttrsToExclude) {
            this.bodyAttrsToExclude = bodyAttrsToExclude;
        }

        public void setHeadersToExclude(Set<String> headersToExclude) {
            this.headersToExclude = headersToExclude;
        }

        public void addHttpOption(String optionKey, Object optionValue) {
            this.httpOptions.put(optionKey, optionValue);
        }

        public final BaseTokenClient init() throws Exception {
            // validate() runs before build(), so a subclass can reject its settings before any
            // client exists. build() must assign client, or the setter calls below throw
            // NullPointerException.
            validate();
            build();
            // Defaults are applied only after build(), so build() may install its own processor or
            // formatter, and the factories fill in only what is still null.
            if (this.responseProcessor == null) {
                this.responseProcessor = ResponseProcessorFactory.getDefaultProcessor();
            }
            if (this.requestFormatter == null) {
                this.requestFormatter = RequestFormatterFactory.getDefaultFormatter();
            }
            // Every collected setting is pushed into the formatter first, so that init(), called
            // last, runs with all of them in place.
            this.requestFormatter.setCredentials(this.credentials);
            this.requestFormatter.setHeaders(this.headers);
            this.requestFormatter.setRequestParams(this.requestParams);
            this.requestFormatter.setUrl(this.tokenUrl);
            this.requestFormatter.setBodyAttrsToExclude(this.bodyAttrsToExclude);
            this.requestFormatter.setHeadersToExclude(this.headersToExclude);
            this.requestFormatter.init();

            this.client.setResponseProcessor(responseProcessor);
            this.client.setRequestFormatter(requestFormatter);
            // The builder's option map is handed over by reference, so addHttpOption calls made
            // after init() also reach the client.
            this.client.httpOptions = this.httpOptions;

            return client;
        }

        /**
         * Does nothing by default; subclasses override it to check required settings and throw
         * when they are missing.
         */
        protected void validate() throws Exception {
        }

        /**
         * Must create the concrete client and store it in client before init() continues.
         */
        protected abstract void build() throws Exception;

    }
}
