package connector.common.http.client.impl;

import connector.common.LoggingUtil;
import connector.common.Util;
import connector.common.http.HttpUtils;
import connector.common.http.client.AbstractHttpClient;
import connector.common.http.client.HttpRequestWrapper;
import connector.common.http.client.HttpResponseWrapper;
import connector.common.http.exception.HttpException;

import java.io.IOException;
import java.io.StringReader;
import java.io.UnsupportedEncodingException;
import java.net.MalformedURLException;
import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.security.KeyManagementException;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.PrivateKey;
import java.security.SecureRandom;
import java.security.UnrecoverableKeyException;
import java.security.cert.Certificate;
import java.security.cert.CertificateException;
import java.text.MessageFormat;
import java.time.Duration;
import java.time.Instant;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.TreeMap;
import java.util.concurrent.TimeUnit;
import java.util.stream.Collectors;

import javax.net.ssl.HostnameVerifier;
import javax.net.ssl.SSLSocketFactory;

import org.apache.commons.lang.RandomStringUtils;
import org.apache.http.Header;
import org.apache.http.HttpEntity;
import org.apache.http.HttpHost;
import org.apache.http.auth.AuthScope;
import org.apache.http.auth.AuthenticationException;
import org.apache.http.auth.MalformedChallengeException;
import org.apache.http.auth.UsernamePasswordCredentials;
import org.apache.http.client.CookieStore;
import org.apache.http.client.CredentialsProvider;
import org.apache.http.client.config.CookieSpecs;
import org.apache.http.client.config.RequestConfig;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.CloseableHttpResponse;
import org.apache.http.client.methods.Configurable;
import org.apache.http.client.methods.HttpEntityEnclosingRequestBase;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPatch;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.methods.HttpPut;
import org.apache.http.client.methods.HttpRequestBase;
import org.apache.http.client.protocol.HttpClientContext;
import org.apache.http.config.Registry;
import org.apache.http.config.RegistryBuilder;
import org.apache.http.conn.socket.ConnectionSocketFactory;
import org.apache.http.conn.socket.PlainConnectionSocketFactory;
import org.apache.http.conn.ssl.DefaultHostnameVerifier;
import org.apache.http.conn.ssl.NoopHostnameVerifier;
import org.apache.http.conn.ssl.SSLConnectionSocketFactory;
import org.apache.http.conn.ssl.TrustSelfSignedStrategy;
import org.apache.http.cookie.Cookie;
import org.apache.http.entity.StringEntity;
import org.apache.http.impl.auth.DigestScheme;
import org.apache.http.impl.client.BasicCookieStore;
import org.apache.http.impl.client.BasicCredentialsProvider;
import org.apache.http.impl.client.CloseableHttpClient;
import org.apache.http.impl.client.HttpClientBuilder;
import org.apache.http.impl.client.HttpClients;
import org.apache.http.impl.conn.PoolingHttpClientConnectionManager;
import org.apache.http.message.BasicHeader;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.ssl.SSLContextBuilder;
import org.apache.http.ssl.SSLContexts;
import org.apache.http.util.EntityUtils;
import org.bouncycastle.asn1.pkcs.PrivateKeyInfo;
import org.bouncycastle.cert.X509CertificateHolder;
import org.bouncycastle.cert.jcajce.JcaX509CertificateConverter;
import org.bouncycastle.openssl.PEMKeyPair;
import org.bouncycastle.openssl.PEMParser;
import org.bouncycastle.openssl.jcajce.JcaPEMKeyConverter;

public class ApacheHttpClientWrapper
        extends AbstractHttpClient<Header, Cookie, HttpRequestBase> {
    private static final Class<ApacheHttpClientWrapper> CLASS =
            ApacheHttpClientWrapper.class;
    private static final LoggingUtil LOGGER = new LoggingUtil(CLASS);
    protected HttpClientContext httpClientContext =
            HttpClientContext.create();
    protected HttpClientBuilder httpClientBuilder;
    protected CloseableHttpClient httpClient;
    /**
     * Creates credentials provider which will be set on HttpClientBuilder when building
     * HttpClient.
     */
    protected CredentialsProvider credsProvider;

    protected ApacheHttpClientWrapper() {
        this.httpClient = null;
        this.credsProvider = new BasicCredentialsProvider();
        // create http client builder which is configured before the HttpClient is built.
        this.httpClientBuilder = HttpClients
                                         .custom()
                                         .useSystemProperties()
                                         .evictExpiredConnections();
        this.httpClientBuilder.setDefaultCredentialsProvider(this.credsProvider);
    }

    /**
     * Creates ApacheHttpClientWrapper for BASIC Authentication Scheme based authentication method.
     *
     * @param host             target host
     * @param port             target port
     * @param configureHttps   use HTTPS protocol
     * @param username         username value to be added to the client credentials provider
     * @param password         password value to be added to the client credentials provider
     * @param optionalSettings client optional settings
     * @return the AbstractHttpClient object
     * @throws HttpException HttpException
     */
    public static AbstractHttpClient<Header, Cookie, HttpRequestBase>
           configure(final String host, final Integer port, final boolean configureHttps,
                     final String username, final String password,
                     final Map<String, Object> optionalSettings)
            throws HttpException {
        LoggingUtil.entering(CLASS, "configure",
                new Object[] {host, port, configureHttps,
                              Util.isEmpty(optionalSettings) ? null : optionalSettings.keySet()});
        final ApacheHttpClientWrapper clientWrapper =
                configureInternal(host, port, configureHttps, optionalSettings);
        clientWrapper.setAuthentication(host, port == null ? AuthScope.ANY_PORT : port,
                username, password);
        clientWrapper.httpClient = clientWrapper.httpClientBuilder.build();
        LoggingUtil.exiting(CLASS, "configure",
                new Object[] {host, port, configureHttps,
                              Util.isEmpty(optionalSettings) ? null : optionalSettings.keySet()},
                "Http client configured!");
        return clientWrapper;
    }

    /**
     * Builds http client wrapper for DIGEST Authentication Scheme based authentication method.
     *
     * @param host             target host
     * @param port             target port
     * @param configureHttps   use HTTPS protocol
     * @param username         username
     * @param password         password
     * @param optionalSettings client optional settings
     * @return ApacheHttpClientWrapper instance
     * @throws HttpException HttpException
     */
    public static AbstractHttpClient<Header, Cookie, HttpRequestBase>
           configureDigest(final String host, final Integer port, final boolean configureHttps,
                           final String username, final String password,
                           final Map<String, Object> optionalSettings)
            throws HttpException {
        LoggingUtil.entering(CLASS, "configureDigest",
                new Object[] {host, port, configureHttps,
                              Util.isEmpty(optionalSettings) ? null : optionalSettings.keySet()});
        if (Util.isEmpty(username) || Util.isEmpty(password)) {
            throw new HttpException("Unable to configure DIGEST authentication scheme: "
                                            + "Username / password missing.");
        }
        final ApacheHttpClientWrapper clientWrapper =
                configureInternal(host, port, configureHttps, optionalSettings);
        clientWrapper.isDigest = true;
        clientWrapper.username = username;
        clientWrapper.password = password;
        clientWrapper.httpClient = clientWrapper.httpClientBuilder.build();
        LoggingUtil.exiting(CLASS, "configureDigest",
                new Object[] {host, port, configureHttps,
                              Util.isEmpty(optionalSettings) ? null : optionalSettings.keySet()},
                "Http client configured for Digest Authentication!");
        return clientWrapper;
    }

    /**
     * This method initializes the http client parameters and its properties.
     *
     * @param host             target host
     * @param port             target port
     * @param configureHttps   use HTTPS protocol
     * @param optionalSettings client optional settings
     * @return ApacheHttpClientWrapper instance
     * @throws HttpException HttpException
     */
    private static ApacheHttpClientWrapper
            configureInternal(final String host, Integer port, final boolean configureHttps,
                              final Map<String, Object> optionalSettings)
            throws HttpException {
        LoggingUtil.entering(CLASS, "configureInternal",
                new Object[] {host, port, configureHttps,
                              Util.isEmpty(optionalSettings) ? null : optionalSettings.keySet()});
        final ApacheHttpClientWrapper clientWrapper = new ApacheHttpClientWrapper();
        // Check and set the port for the client
        if (port == null || port < 0) {
            // Default port
            port = configureHttps ? 443 : 80;
        }
        // Set proxy
        try {
            clientWrapper.checkProxy(host);
        } catch (MalformedURLException e) {
            LOGGER.error(() -> "Error while configuring proxy settings: " + e.getMessage(), e);
            throw new HttpException(e);
        }
        if (configureHttps) {
            try {
                clientWrapper.setUpHttpsProtocol(optionalSettings);
            } catch (NoSuchAlgorithmException | KeyStoreException | KeyManagementException
                    | UnrecoverableKeyException | CertificateException | IOException e) {
                LOGGER.error(() -> "Error while configuring HTTPS properties: " + e.getMessage(),
                        e);
                throw new HttpException(e);
            }
        }
        // Optional parameters
        clientWrapper.setupOptionalParameters(optionalSettings);
        LoggingUtil.exiting(CLASS, "configureInternal",
                new Object[] {host, port, configureHttps,
                              Util.isEmpty(optionalSettings) ? null : optionalSettings.keySet()},
                "Http client properties initialized!");
        return clientWrapper;
    }

    /**
     * Returns the http response along with its result, status code
     *
     * @param request HttpRequestWrapper
     * @return HttpResponseWrapper
     * @throws HttpException HttpException
     */
    @Override
    public HttpResponseWrapper execute(HttpRequestWrapper request) throws HttpException {
        LoggingUtil.entering(CLASS, "execute", new Object[] {request.getUrl()});
        HttpResponseWrapper response = null;
        try {
            String encodedUrl = HttpUtils.encodeUrl(request.getUrl());
            final HttpRequestBase httpRequest;
            // Build Request based on the HTTP Method
            switch (request.getType()) {
                case GET:
                    httpRequest = new HttpGet(encodedUrl);
                    break;
                case POST:
                    httpRequest = new HttpPost(encodedUrl);
                    break;
                case PUT:
                    httpRequest = new HttpPut(encodedUrl);
                    break;
                case DELETE:
                    httpRequest = new HttpDeleteWithBody(encodedUrl);
                    break;
                case PATCH:
                    httpRequest = new HttpPatch(encodedUrl);
                    break;
                default:
                    throw new HttpException("Unsupported request type: " + request.getType());
            }
            this.preparePayload(request, httpRequest);
            httpRequest.setHeaders(this.prepareHeaders(request.getHeaders()));
            // Setup cookies
            this.setupCookies(httpRequest);
            LOGGER.debug(
                    () -> new StringBuilder("Sending request to URL ")
                                  .append(request.getUrl())
                                  .append(" using headers ")
                                  .append(request.getHeaders().keySet())
                                  .append(".")
                                  .toString());
            // Also store request body in logs if troubleshooting is enabled
            if (this.troubleshootEnabled) {
                LOGGER.debug(() -> "Request body is: " + request.getPayload());
            }
            final Instant start = Instant.now();
            response = this.sendRequest(httpRequest);
            final Instant finish = Instant.now();
            final long timeElapsed = Duration.between(start, finish).toMillis();
            final int status = response.getStatus();
            final String responseBody = response.getResponse();
            long size =
                    responseBody != null && !responseBody.trim().isEmpty()
                            ? responseBody
                                      .getBytes(StandardCharsets.UTF_8).length
                            : 0;
            LOGGER.info(
                    () -> new StringBuilder("Response received for URL ")
                                  .append(request.getUrl())
                                  .append(" in ")
                                  .append(timeElapsed)
                                  .append(" millis, status code ")
                                  .append(status)
                                  .append(", Response size ")
                                  .append(size)
                                  .append(" bytes.")
                                  .toString());
            if (this.troubleshootEnabled) {
                LOGGER.debug(() -> new StringBuilder("Response body: ")
                                           .append(responseBody).toString());
            }
            LOGGER.debug(
                    () -> "Attempting to handle response for failure and returning the outcome...");
            response = this.handleFailedRequest(request, response);
            LoggingUtil.exiting(CLASS, "execute", new Object[] {request.getUrl()},
                    MessageFormat.format("Response status {0}", response.getStatus()));
            return response;
        } catch (Exception e) {
            if (!(e instanceof HttpException)) {
                throw new HttpException(request.getUrl(), e);
            }
            throw (HttpException) e;
        }
    }

    /**
     * Prepares the body for the {@link HttpEntityEnclosingRequestBase} object.
     *
     * @param requestWrapper {@link HttpRequestWrapper} request wrapper object
     * @param httpRequest    {@link HttpRequestBase} request base object
     */
    private void preparePayload(final HttpRequestWrapper requestWrapper,
                                final HttpRequestBase httpRequest)
            throws UnsupportedEncodingException {
        Object payload = requestWrapper.getPayload();
        if (payload == null || !(httpRequest instanceof HttpEntityEnclosingRequestBase)) {
            return;
        }
        if (payload instanceof String) {
            ((HttpEntityEnclosingRequestBase) httpRequest).setEntity(
                    new StringEntity(payload.toString().trim(), "UTF-8"));
        } else if (payload instanceof Map) {
            if (!Util.isEmpty((Map<?, ?>) payload)) {
                // Condition: Body is x-www-form-urlencoded
                List<BasicNameValuePair> parametersBody = new ArrayList<>();
                ((Map<String, ?>) payload).entrySet().stream()
                        .forEach(entry -> parametersBody.add(
                                new BasicNameValuePair(entry.getKey(),
                                        String.valueOf(entry.getValue()))));
                String contentCharset = requestWrapper.getHeaders().get("Content-Charset");
                // Set default charset for content
                contentCharset = Util.isEmpty(contentCharset) ? "UTF-8" : contentCharset;
                ((HttpEntityEnclosingRequestBase) httpRequest).setEntity(
                        new UrlEncodedFormEntity(parametersBody, contentCharset));
            }
        }
    }

    /**
     * Closes the CloseableHttpClient.
     */
    @Override
    public void close() throws IOException {
        LoggingUtil.entering(CLASS, "close", null);
        if (this.httpClient != null) {
            this.httpClient.close();
        }
        LoggingUtil.exiting(CLASS, "close", null, null);
    }

    /**
     * Adds proxy properties to the http client builder
     */
    @Override
    public void setProxy() {
        LoggingUtil.entering(CLASS, "setProxy", null);
        String httpsHost = System.getProperty("https.proxyHost");
        String httpsPort = System.getProperty("https.proxyPort");
        String httphost = System.getProperty("http.proxyHost");
        String httpPort = System.getProperty("http.proxyPort");
        HttpHost proxy = null;
        String proxyUser = null;
        String proxyPassword = null;
        if (!Util.isNullOrEmpty(httpsHost) && !Util.isNullOrEmpty(httpsPort)) {
            // https properties will take precedence over http in case both are set
            proxyUser = System.getProperty("https.proxyUser");
            proxyPassword = System.getProperty("https.proxyPassword");
            proxy = new HttpHost(httpsHost, Integer.parseInt(httpsPort));
        } else if (!Util.isNullOrEmpty(httphost) && !Util.isNullOrEmpty(httpPort)) {
            proxyUser = System.getProperty("http.proxyUser");
            proxyPassword = System.getProperty("http.proxyPassword");
            proxy = new HttpHost(httphost, Integer.parseInt(httpPort));
        }
        // Only if proxy host and port properties are set should we be using proxy
        if (proxy != null) {
            this.httpClientBuilder.setProxy(proxy);
            // Now also set the proxy auth
            if (!Util.isNullOrEmpty(proxyUser)
                        && !Util.isNullOrEmpty(proxyPassword)) {
                // Doesn't make sense for proxy user if password is empty
                this.credsProvider.setCredentials(
                        new AuthScope(proxy.getHostName(), proxy.getPort()),
                        new UsernamePasswordCredentials(proxyUser, proxyPassword));
            }
        }
        LoggingUtil.exiting(CLASS, "setProxy", null, null);
    }

    /**
     * This method add the optional parameters to the http client builder
     *
     * @param options client optional settings
     */
    @Override
    protected void setupOptionalParameters(Map<String, Object> options) {
        if (options == null) {
            return;
        }
        // build default request config
        RequestConfig.Builder requestConfig = RequestConfig.custom();
        if ("true".equalsIgnoreCase((String) options
                                             .get("httpCookieSpecsStandard"))) {
            // Set cookie spec to be standard
            requestConfig.setCookieSpec(CookieSpecs.STANDARD);
        }
        if (options.containsKey("http.socket.timeout")) {
            requestConfig.setSocketTimeout((Integer) options.get("http.socket.timeout"));
        }
        if (options.containsKey("http.connection.timeout")) {
            requestConfig.setConnectTimeout((Integer) options.get("http.connection.timeout"));
        }
        // set request defaults
        this.httpClientBuilder.setDefaultRequestConfig(requestConfig.build());
        if (options.containsKey("http.idle.connection.timeout")) {
            this.httpClientBuilder.evictIdleConnections(
                    (Integer) options.get("http.idle.connection.timeout"), TimeUnit.SECONDS);
        }
    }

    /**
     * Handle Failed Request
     *
     * @param request  HttpRequestWrapper
     * @param response HttpResponseWrapper
     * @return the response, if it is not considered failed
     * @throws HttpException HttpException
     */
    @Override
    protected HttpResponseWrapper handleFailedRequest(HttpRequestWrapper request,
                                                      HttpResponseWrapper response)
            throws HttpException {
        LoggingUtil.entering(CLASS, "handleFailedRequest", null);
        boolean success = false;
        int responseStatus = response.getStatus();
        for (String successCode : request.getAllowedSuccessCodes()) {
            int starIndex = successCode.indexOf("*");
            if (starIndex != -1) {
                String startingSequence = successCode.substring(0, starIndex);
                if (String.valueOf(responseStatus).startsWith(startingSequence)) {
                    success = true;
                }
            } else if (String.valueOf(responseStatus).equals(successCode)) {
                success = true;
            }
            if (success) {
                break;
            }
        }
        // If requests does not match at least one of the allowed success codes then throw new
        // HttpException
        // Allowed success codes can be a range, e.g. {'1**', '200', '400', '4**', '5**'}
        if (!success) {
            throw new HttpException(request.getUrl(), response.getStatus(), response.getResponse(),
                    null, response.getHeaders());
        }
        // If request matches allowed success codes but there are possible error codes defined then
        // check that as
        // well.
        // NOTE: if a request is not explicitly allowed to be successful using allowed success
        // codes, then it
        // must fail regardless of the body of the response or any potential error codes / messages
        // defined.
        if ((success && !Util.isEmpty(request.getPossibleHttpErrorCodes()))
                    || !Util.isEmpty(request.getPossibleHttpErrorMessages())) {
            // First check for error codes in the response status
            Set<Integer> errorCodes = request.getPossibleHttpErrorCodes();
            if (!Util.isEmpty(errorCodes) && errorCodes.contains(responseStatus)) {
                LOGGER.debug(
                        new StringBuilder("Status code ")
                                .append("\"").append(responseStatus).append("\"")
                                .append(" encountered in error code list: ")
                                .append(errorCodes).toString());
                throw new HttpException(request.getUrl(), responseStatus, response.getResponse(),
                        null);
            }
            // Now check if any of the error messages contains the response
            Set<String> errorMessages = request.getPossibleHttpErrorMessages();
            String body = response.getResponse();
            if (!Util.isEmpty(errorMessages) && Util.isNotNullOrEmpty(body)) {
                for (String errorMessage : errorMessages) {
                    if (body.contains(errorMessage)) {
                        LOGGER.debug(() -> new StringBuilder("Error message \"")
                                                   .append(errorMessage).append("\" found in body.")
                                                   .toString());
                        throw new HttpException(request.getUrl(), responseStatus,
                                response.getResponse(), null);
                    }
                }
            }
        }
        LoggingUtil.exiting(CLASS, "handleFailedRequest", null, null);
        return response;
    }

    /**
     * Get cookies of active HTTP session.
     *
     * @return list of cookies
     */
    @Override
    public List<Cookie> getCookies() {
        LoggingUtil.entering(CLASS, "getCookies", null);
        List<Cookie> cookies = Collections.emptyList();
        CookieStore cookieStore = this.httpClientContext.getCookieStore();
        if (cookieStore != null && !Util.isEmpty(cookieStore.getCookies())) {
            if (this.disableCookies) {
                LOGGER.debug("Cookies are disabled. Clearing HTTP context...");
                cookieStore.clear();
            } else {
                // Copy the list
                cookies = cookieStore.getCookies().stream().filter(Objects::nonNull)
                                  .collect(Collectors.toList());
            }
        }
        final List<Cookie> finalCookies = cookies;
        LoggingUtil.exiting(CLASS, "getCookies", null,
                MessageFormat.format("Cookie size {0}", finalCookies.size()));
        return cookies;
    }

    /**
     * Add cookies to http context.
     *
     * @param cookies to be added to the active HTTP session
     */
    @Override
    public void addCookies(final List<Cookie> cookies) {
        LoggingUtil.entering(CLASS, "addCookies", null);
        if (!this.disableCookies) {
            LOGGER.debug("Adding cookies...");
            final BasicCookieStore basicCookieStore = new BasicCookieStore();
            if (!Util.isEmpty(cookies)) {
                // There is a possibility of receiving a list of empty cookies, so the check for null
                // is embedded.
                cookies.stream().filter(Objects::nonNull).forEach(basicCookieStore::addCookie);
            }
            this.httpClientContext.setCookieStore(basicCookieStore);
        }
        LoggingUtil.exiting(CLASS, "addCookies", null, null);
    }

    @Override
    public void setupCookies(final HttpRequestBase httpRequest) {
        LoggingUtil.entering(CLASS, "setupCookies", null);
        final List<Cookie> cookies = this.getCookies();
        if (!this.disableCookies && !cookies.isEmpty()) {
            RequestConfig baseConfig = this.httpClient instanceof Configurable
                    ? ((Configurable) this.httpClient).getConfig() : null;
            RequestConfig localConfig = RequestConfig.copy(
                    baseConfig == null ? RequestConfig.DEFAULT : baseConfig)
                                                .setCookieSpec(CookieSpecs.DEFAULT).build();
            httpRequest.setConfig(localConfig);
            // Indicate to the server what cookies are being passed to it
            httpRequest.setHeader("Cookie", cookies.stream().filter(Objects::nonNull)
                    .map(cookie -> cookie.getName() + "=" + cookie.getValue())
                    .collect(Collectors.joining("; ")));
        }
        LoggingUtil.exiting(CLASS, "setupCookies", null, null);
    }

    /**
     * Adds headers to http request.
     *
     * @param headerMap HashMap<String, String> containing headers
     * @return the Header[] for the HttpRequestBase object
     */
    @Override
    public Header[] prepareHeaders(final Map<String, String> headerMap) {
        LoggingUtil.entering(CLASS, "prepareHeaders", null);
        Header[] headers = new Header[0];
        if (!Util.isEmpty(headerMap)) {
            final List<Header> headerList = new ArrayList<>(headerMap.size());
            for (Map.Entry<String, String> header : headerMap.entrySet()) {
                // headers with null values are not allowed
                if (!Util.isEmpty(header.getValue())) {
                    headerList.add(new BasicHeader(header.getKey(), header.getValue()));
                }
            }
            headers = headerList.toArray(headers);
        }
        LoggingUtil.exiting(CLASS, "prepareHeaders", null, headerMap.keySet());
        return headers;
    }

    /**
     * Executes the received request. If the DIGEST Authentication Scheme is set, then the
     * complete request is re-executed with the necessary header.
     *
     * @param httpRequest request to execute
     * @return HttpResponseWrapper
     * @throws HttpException HttpException
     */
    protected HttpResponseWrapper sendRequest(final HttpRequestBase httpRequest)
            throws HttpException {
        LoggingUtil.entering(CLASS, "sendRequest", null);
        String responseEntity = null;
        int statusCode = org.apache.http.HttpStatus.SC_NOT_FOUND;
        // header names are matched whatever their case, as HTTP defines them (e.g. Retry-After)
        Map<String, String> responseHeaders = new TreeMap<>(String.CASE_INSENSITIVE_ORDER);
        try {
            try (CloseableHttpResponse response = this.httpClient.execute(httpRequest,
                    this.httpClientContext)) {
                HttpEntity entity = response.getEntity();
                // Add all headers of HTTP response to the map
                Arrays.stream(response.getAllHeaders())
                        .forEach(head -> responseHeaders.put(head.getName(), head.getValue()));
                responseEntity = entity == null ? null : EntityUtils.toString(entity, "UTF-8");
                statusCode = response.getStatusLine().getStatusCode();
                EntityUtils.consume(entity);
            }
        } catch (IOException e) {
            LOGGER.error(() -> "Error while request handling: " + e.getMessage());
            throw new HttpException(e);
        }
        // when digest scheme is set, then re-execute the complete request with
        // necessary header
        if (this.isDigest && statusCode == org.apache.http.HttpStatus.SC_UNAUTHORIZED) {
            // filtering the HTTP header WWW-Authenticate from map
            String authHeader = responseHeaders.entrySet().stream()
                                        .filter(headerKeys -> "WWW-Authenticate"
                                                                      .equalsIgnoreCase(
                                                                              headerKeys.getKey()))
                                        .map(Map.Entry::getValue)
                                        .collect(Collectors.joining());
            // If this filtered header is not empty, then adding the new header and re-executing
            // the request
            if (!Util.isEmpty(authHeader)) {
                LOGGER.debug(
                        () -> "Attempting to re-execute the request using DIGEST authentication...");
                final DigestScheme digestScheme = new DigestScheme();
                try {
                    digestScheme.processChallenge(new BasicHeader("WWW-Authenticate", authHeader));
                    final UsernamePasswordCredentials creds =
                            new UsernamePasswordCredentials(this.username, this.password);
                    // Call the Authenticate function and add new header in request
                    httpRequest.addHeader(digestScheme
                                                  .authenticate(creds, httpRequest,
                                                          this.httpClientContext));
                } catch (MalformedChallengeException | AuthenticationException e) {
                    LOGGER.error(
                            () -> "Error adding DIGEST scheme authentication header: "
                                          + e.getMessage());
                    throw new HttpException(e);
                }
                try (CloseableHttpResponse response = this.httpClient.execute(httpRequest,
                        this.httpClientContext)) {
                    HttpEntity entity = response.getEntity();
                    // Add all headers of HTTP response to the map
                    Arrays.stream(response.getAllHeaders())
                            .forEach(head -> responseHeaders.put(head.getName(), head.getValue()));
                    responseEntity = entity == null ? null : EntityUtils.toString(entity, "UTF-8");
                    statusCode = response.getStatusLine().getStatusCode();
                    EntityUtils.consume(entity);
                } catch (IOException e) {
                    LOGGER.error(() -> "Error while DIGEST scheme request handling: "
                                               + e.getMessage());
                    throw new HttpException(e);
                }
            }
        }
        final int finalStatusCode = statusCode;
        LoggingUtil.exiting(CLASS, "sendRequest", null,
                MessageFormat.format("Response status {0}", finalStatusCode));
        return new HttpResponseWrapper(statusCode, responseEntity, responseHeaders);
    }

    /**
     * Sets authentication based on credentials
     *
     * @param host     target host
     * @param port     target port
     * @param username username
     * @param password password
     */
    private void setAuthentication(final String host, final int port,
                                   final String username, final String password) {
        LoggingUtil.entering(CLASS, "setAuthentication",
                new Object[] {host, port, username, Util.isEmpty(password) ? null : "*****"});
        if (!Util.isEmpty(username) && !Util.isEmpty(password)) {
            this.credsProvider.setCredentials(new AuthScope(host, port),
                    new UsernamePasswordCredentials(username, password));
        }
        LoggingUtil.exiting(CLASS, "setAuthentication",
                new Object[] {host, port, username, Util.isEmpty(password) ? null : "*****"}, null);
    }

    /**
     * Sets up the http client with SSL properties
     *
     * @param options client optional settings
     * @throws NoSuchAlgorithmException NoSuchAlgorithmException
     * @throws KeyStoreException        KeyStoreException
     * @throws KeyManagementException   KeyManagementException
     * @throws UnrecoverableKeyException UnrecoverableKeyException
     * @throws CertificateException     CertificateException
     * @throws IOException              IOException
     */
    private void setUpHttpsProtocol(final Map<String, Object> options)
            throws NoSuchAlgorithmException, KeyStoreException,
            KeyManagementException, UnrecoverableKeyException,
            CertificateException, IOException {
        LoggingUtil.entering(CLASS, "setUpHttpsProtocol", null);
        boolean trustAllCerts = false;
        boolean allowAllHosts = false;
        String clientCert = null;
        if (!Util.isEmpty(options)) {
            trustAllCerts = Util.otob(options.get("trustAllCerts"));
            allowAllHosts = Util.otob(options.get("allowAllHosts"));
            clientCert = Util.otos(options.get("clientCertificate"));
        }
        LoggingUtil.debug(CLASS, "Trust all certificates = {0}", new Object[] {trustAllCerts});
        LoggingUtil.debug(CLASS, "Allow all hosts = {0}", new Object[] {allowAllHosts});
        // Build hostname verifier based on SSL properties provided
        HostnameVerifier verifier =
                // Default verifier
                !allowAllHosts ? new DefaultHostnameVerifier() : new NoopHostnameVerifier();
        SSLConnectionSocketFactory secureFactory =
                new SSLConnectionSocketFactory(
                        (SSLSocketFactory) SSLSocketFactory.getDefault(),
                        null, null, verifier);
        if (trustAllCerts || clientCert != null) {
            final SSLContextBuilder sslContextBuilder = SSLContexts.custom();
            prepareKeyManager(sslContextBuilder, options);
            // trustAllCerts option using TrustStrategy
            if (trustAllCerts) {
                sslContextBuilder.loadTrustMaterial(null, TrustSelfSignedStrategy.INSTANCE);
            }
            // Create ssl socket factory
            secureFactory =
                    new SSLConnectionSocketFactory(
                            sslContextBuilder.build(), null, null, verifier);
        }
        Registry<ConnectionSocketFactory> registry = RegistryBuilder
                                                             .<ConnectionSocketFactory>create()
                                                             .register("http",
                                                                     PlainConnectionSocketFactory
                                                                             .getSocketFactory())
                                                             .register("https", secureFactory)
                                                             .build();
        PoolingHttpClientConnectionManager cm =
                new PoolingHttpClientConnectionManager(registry);
        // Maximum total connections
        cm.setMaxTotal(200);
        // Maximum concurrent requests to a route
        cm.setDefaultMaxPerRoute(20);
        // Set the connection manager
        this.httpClientBuilder.setConnectionManager(cm);
        LoggingUtil.exiting(CLASS, "setUpHttpsProtocol", null, null);
    }

    /**
     * Prepares the key manager to client certificate
     *
     * @param sslContextBuilder SSLContextBuilder object
     * @param options           HashMap<String, Object> containing client options
     * @throws KeyStoreException        KeyStoreException
     * @throws NoSuchAlgorithmException NoSuchAlgorithmException
     * @throws CertificateException     CertificateException
     * @throws IOException              IOException
     * @throws UnrecoverableKeyException UnrecoverableKeyException
     */
    protected void prepareKeyManager(final SSLContextBuilder sslContextBuilder,
                                     final Map<String, Object> options)
            throws KeyStoreException, NoSuchAlgorithmException, CertificateException, IOException,
                    UnrecoverableKeyException {
        LoggingUtil.entering(CLASS, "prepareKeyManager", null);
        if (Util.isEmpty(options)) {
            return;
        }
        final String publicKey = (String) options.get("clientCertificate");
        final String keySpec = (String) options.get("clientKeySpec");
        final boolean certAbsent = Util.isNullOrEmpty(publicKey);
        final boolean keyAbsent = Util.isNullOrEmpty(keySpec);
        if (certAbsent && !keyAbsent) {
            throw new IllegalArgumentException("Client certificate cannot be empty.");
        }
        if (!certAbsent && keyAbsent) {
            throw new IllegalArgumentException("Certificate key cannot be empty.");
        }
        if (certAbsent && keyAbsent) {
            LoggingUtil
                    .debug(CLASS,
                            "Client certificate or private key is empty. "
                                    + "Skipping client certificate loading.",
                            null);
            return;
        }
        final KeyStore clientKeyStore = KeyStore.getInstance("JKS");
        clientKeyStore.load(null, null);
        final PEMParser keyReader = new PEMParser(new StringReader(keySpec));
        final Object keyPair = keyReader.readObject();
        keyReader.close();
        if (keyPair == null) {
            throw new IllegalArgumentException("Unable to process the certificate private key.");
        }
        final PrivateKeyInfo privateKeySpec = keyPair instanceof PEMKeyPair
                ? ((PEMKeyPair) keyPair).getPrivateKeyInfo() : (PrivateKeyInfo) keyPair;
        final PrivateKey privateKey = new JcaPEMKeyConverter().getPrivateKey(privateKeySpec);
        final PEMParser certReader = new PEMParser(new StringReader(publicKey));
        X509CertificateHolder certHolder = (X509CertificateHolder) certReader.readObject();
        certReader.close();
        if (certHolder == null) {
            throw new IllegalArgumentException("Unable to process the certificate.");
        }
        Certificate cert = new JcaX509CertificateConverter().getCertificate(certHolder);
        Certificate[] chain = {cert};
        final SecureRandom secureRandom = new SecureRandom();
        int secureInt = secureRandom.nextInt(32);
        // Get length from the generated secure int, which cannot be 0.
        while (secureInt == 0) {
            secureInt = secureRandom.nextInt(32);
        }
        char[] keyStorePassword = RandomStringUtils
                .random(secureInt, 0, 0, true, true, null, secureRandom).toCharArray();
        clientKeyStore.setKeyEntry("TestEntry", privateKey, keyStorePassword, chain);
        sslContextBuilder.loadKeyMaterial(clientKeyStore, keyStorePassword);
        LoggingUtil.exiting(CLASS, "prepareKeyManager", null, "Client Certificate Loaded!");
    }

    /**
     * Class for HTTP Delete with Body
     */
    class HttpDeleteWithBody extends HttpEntityEnclosingRequestBase {
        private static final String METHOD_NAME = "DELETE";

        HttpDeleteWithBody() {
            super();
        }

        HttpDeleteWithBody(final String uri) {
            super();
            setURI(URI.create(uri));
        }

        HttpDeleteWithBody(final URI uri) {
            super();
            setURI(uri);
        }

        @Override
        public String getMethod() {
            return METHOD_NAME;
        }
    }
}
