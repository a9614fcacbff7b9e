/*
 * Sends HTTP calls to a ServiceNow instance on top of RestApi, turning typed requests into GET,
 * POST and DELETE calls and wrapping the returned text in response objects. Every call goes
 * through doRequest, which adds the configured headers, attaches cookies captured from earlier
 * responses when a session pool is set, executes the call and maps network exceptions to connector
 * exceptions. parseResponse then turns the status code into either the body text or a typed
 * exception, using parseResponseMessage to pull error text out of JSON bodies. Cookie values live
 * in instance fields, so one instance carries its session from each response to the next request,
 * and the pool session is taken once and kept.
 */
package eldevan.connector.servicenow;

import connector.common.JsonUtil;
import connector.common.Util;
import connector.common.logging.ConnectorLogger;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.ConnectException;
import java.net.NoRouteToHostException;
import java.net.SocketException;
import java.net.SocketTimeoutException;
import java.net.URI;
import java.net.UnknownHostException;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import eldevan.ConnectionFailedException;
import eldevan.ConnectorException;
import eldevan.InsufficientPermissionException;
import eldevan.InvalidConfigurationException;
import eldevan.InvalidRequestException;
import eldevan.InvalidResponseException;
import eldevan.TimeoutException;
import eldevan.connector.servicenow.request.GetRecordsRequest;
import eldevan.connector.servicenow.response.GetRecordsResponse;
import eldevan.rest.RestApi;
import eldevan.rest.request.CreateRequest;
import eldevan.rest.request.DeleteRequest;
import eldevan.rest.request.GetRequest;
import eldevan.rest.response.CreateResponse;
import eldevan.rest.response.DeleteResponse;
import eldevan.rest.response.GetResponse;

import org.apache.http.Header;
import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.NameValuePair;
import org.apache.http.ParseException;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpDelete;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.methods.HttpRequestBase;
import org.apache.http.client.utils.URLEncodedUtils;
import org.apache.http.entity.StringEntity;
import org.apache.http.util.EntityUtils;

/**
 * This class provide features to send rest call to the ServiceNow
 */
public class ServiceNowRestClient extends RestApi {

    /**
     * Assigned once in the static block at the end of the class, so it is ready before any
     * instance logs.
     */
    private static ConnectorLogger log;

    /**
     * Session cookies that need to be used in each ServiceNow request
     */
    private static final String BIGIP_SERVER_POOL = "BIGipServerpool";
    /**
     * Cookie names are found by substring search in response header values; see
     * setSessionCookieCache for why the order they are checked in matters.
     */
    private static final String GLIDE_USER_ROUTE = "glide_user_route";
    private static final String GLIDE_SESSION_STORE = "glide_session_store";
    private static final String GLIDE_USER_SESSION = "glide_user_session";
    private static final String GLIDE_USER = "glide_user";
    private static final String JSESSIONID = "JSESSIONID";
    /**
     * Keys read from ServiceNow JSON error bodies in parseResponseMessage; "status" equal to
     * "failure" selects the nested error shape.
     */
    private static final String RESPONSE_STATUS = "status";
    private static final String FAILURE = "failure";
    private static final String MESSAGE = "message";
    private static final String ERROR = "error";
    private static final String ERROR_DESC = "error_description";
    private static final String DETAIL = "detail";
    private static final String ERROR_MSG_UNAUTHORIZED = "HTTP/1.1 401 Unauthorized";
    /**
     * Substrings searched for in a 400 response's parsed error text; any match turns the failure
     * into a configuration error instead of a request error.
     */
    private static final String ERROR_MSG_INVALLID_TABLE = "Invalid table";
    private static final String ERROR_MSG_INVALID_RESOURCE = "Requested URI does not represent any resource";
    private static final String ERROR_MSG_INVALID_TABLE =  "Invalid staging table";
    private static final String ERROR_MSG_USER_AUTHORIZED =  "User Not Authorized";

    /**
     * HTTP Response codes
     */
    private static final int HTTP_OK = 200;
    private static final int HTTP_CREATED = 201;
    private static final int HTTP_ACCEPTED = 202;
    private static final int HTTP_NO_CONTENT = 204;
    private static final int HTTP_BAD_REQUEST = 400;
    private static final int HTTP_UNAUTHORIZED = 401;
    private static final int HTTP_FORBIDDEDN = 403;
    /**
     * Grouped with the success codes in parseResponse, so a 404 body is returned to the caller as
     * long as its content type is JSON.
     */
    public static final int HTTP_NOT_FOUND = 404;
    /**
     * Mapped to a configuration error whose output is the raw body, which is not parsed as JSON.
     */
    public static final int HTTP_PROXY_AUTH_REQUIRED = 407;

    /**
     * Index with values 1
     */
    private static final int INDEX_ONE = 1;

    /**
     * Semicolon as String
     */
    private static final String SEMICOLON = ";";

    /**
     * Session pool that contains all the session information.
     */
    public ServiceNowSessionPool sessionPool;

    /**
     * Session instance obtained from the pool
     */
    public ArrayList<String> session;

    /**
     * Session Cookies values
     */
    private String glideUser;
    /**
     * Each holds a full "name=value" pair as cut by getCookieValue, is replaced whenever a later
     * response carries the same cookie, and is read by getSessionCookies for the next request.
     */
    private String glideUserSession;
    private String jSessionId;
    private String glideUserRoute;
    private String glideSessionStore;
    private String bigServerPool;


    /**
     * Overloaded Constructor invokes super class constructor
     * @param server
     * @param userName
     * @param password
     * @param apiVersion
     * @param contextURL
     * @param headers
     */
    public ServiceNowRestClient(URI server, String userName, String password,
                                String apiVersion, String contextURL, List<Header> headers) {

        // Session and cookies start empty, so the first request goes out without a Cookie header
        // and values are filled in from responses.
        super(server, userName, password, apiVersion, contextURL, headers);
        // Initalize the session and cookies
        session = null;
        glideUser = null;
        glideUserSession = null;
        jSessionId = null;
        glideUserRoute = null;
        glideSessionStore = null;
        bigServerPool = null;

    }

    /**
     * Auth call to ServiceNow. It always send httpPost call
     * @param url: URL for OAuth call
     * @return String: Auth Response
     */
    public String doPostOAuth(String url, CreateRequest request){
        // Parameters go in a form-encoded body; with null or no parameters the POST is sent
        // without a body. An encoding failure becomes an InvalidRequestException.
        HttpPost httpPost = new HttpPost(url);
        List<NameValuePair> params = request.getParams();
        if (params != null && !params.isEmpty()){
            try {
                httpPost.setEntity(new UrlEncodedFormEntity(params));
            } catch(UnsupportedEncodingException uee) {
                throw new InvalidRequestException(uee.getMessage(), null, uee);
            }
        }
        return doRequest(httpPost);
    }

    /**
     * Query the ServiceNow for given table.
     * @param request
     * @param rootEle
     * @return
     */
    public GetRecordsResponse query(GetRecordsRequest request, String rootEle) {
        // Unlike get, request parameters are not appended here; the URL is the WSAPI base plus
        // whatever request.toUrl() yields.
        return new GetRecordsResponse(doGet(buildWsapiUrl() + request.toUrl()), rootEle);
    }

    /**
     * Encodes the given parameters as a URL query string.
     * @param params
     * @return
     */
    protected String getUrlParam(List<NameValuePair> params){
        String parameter = "";
        if (params != null && !params.isEmpty()) {
            // Joins pairs with "&" and percent-encodes them in UTF-8, e.g. name="a b" and limit=10
            // give "name=a+b&limit=10"; null or empty input yields an empty string.
            parameter = URLEncodedUtils.format(params, "utf-8");
        }
        return parameter;
    }

    /**
     * Sends an OAuth request and wraps the response
     * @param request
     * @param responseRootEle
     * @return
     */
    public CreateResponse createOAuthRequest(CreateRequest request, String responseRootEle){
        // The URL is the bare server URI plus request.toUrl(), not the WSAPI base used by the
        // other calls; the request supplies both the path and the form parameters.
        return new CreateResponse(doPostOAuth(buildOAuthUrl() + request.toUrl(), request), responseRootEle);
    }


    /**
     * Builds the URL string for OAuth calls. Should provide the full command
     * including the protocol, host, port, and url path, and any additional
     * parameters (e.g. command parameters)
     * @return String: URL for OAuth call
     */
    public String buildOAuthUrl(){
        // Returns the configured server URI unchanged, so any path must come from the request.
        return server.toString();
    }


    /**
     * Perform a get operation
     * @param request
     * @param rootElement
     * @return
     */
    @Override
    public GetResponse get(GetRequest request, String rootElement) {
        // Construct URL with the URL param
        StringBuffer param = new StringBuffer();
        // The "?" is added only when there is at least one parameter, e.g. path "/table/incident"
        // with sysparm_limit=5 becomes ".../table/incident?sysparm_limit=5".
        if (request.getParams() != null && !request.getParams().isEmpty()){
            param.append("?");
            param.append(getUrlParam(request.getParams()));
        }
        String returnData = doGet(buildWsapiUrl() + request.toUrl() + param);
        GetResponse response = new GetResponse(returnData, rootElement);
        return response;
    }

    @Override
    protected String doGet(String url) {
        HttpGet httpGet = new HttpGet(url);
        return doRequest(httpGet);
    }

    public CreateResponse post(CreateRequest request, String rootElement) {
        String returnMsg = doPost(buildWsapiUrl() + request.toUrl(),
                request.getBody());
        CreateResponse response = new CreateResponse(returnMsg, rootElement);
        return response;
    }

    @Override
    public DeleteResponse delete(DeleteRequest request, String rootElement) {
        // rootElement serves both as the last path segment, naming the record to delete, and as
        // the root passed to DeleteResponse.
        String returnData = doDelete(buildWsapiUrl() + request.toUrl() + "/" + rootElement);
        DeleteResponse response = null;
        // A 204 reply makes parseResponse return an empty string, so a delete with no content
        // returns null instead of a response object.
        if(Util.isNotNullOrEmpty(returnData)) {
            response = new DeleteResponse(returnData, rootElement);
        }
        return response;
    }

    @Override
    public String doDelete(String url) {
        HttpDelete httpDelete = new HttpDelete(url);
        return doRequest(httpDelete);
    }

    @Override
    public String doPost(String url, String body) {
        HttpPost httpPost = new HttpPost(url);
        // The body string is encoded as UTF-8.
        httpPost.setEntity(new StringEntity(body, "UTF-8"));
        return doRequest(httpPost);
    }

    @Override
    protected String doRequest(HttpRequestBase request) {

        // Add headers if there is any
        if(headers != null) {
            // Headers are added, not set, so every entry in the list is sent, duplicates included.
            for(Header header: headers) {
                request.addHeader(header);
            }
        }

        // Set the session cookies if available
        if (sessionPool != null) {
            // Obtain session information
            if (session == null) {
                // The session is taken from the pool only on the first request made with a pool
                // and then kept in the field for every later request on this instance;
                // getSessionInfo may block until one is free.
                session = getSessionInfo();
            }
            if (session != null) {
                // Cookie text comes from earlier responses; on the first call it is empty and no
                // Cookie header is set.
                final String cookieHeader = getSessionCookies();
                if (Util.isNotNullOrEmpty(cookieHeader)) {
                    request.setHeader("Cookie", cookieHeader);
                    log.diag(() -> "Request Header Cookie set.");
                }
            }
        }

        // Find if any HTTP proxy is available
        checkForProxy(request);

        HttpResponse response = null;
        try {
            log.debug(() -> "Executing request " + request.getMethod() + " " + request.getURI());
            if(httpClient == null){
                // The client is built from the inherited builder on first use and reused
                // afterwards.
                httpClient = builder.build();
            }
            // Catch order matters: ConnectException and NoRouteToHostException are subclasses of
            // SocketException, so they must be caught before it; SocketTimeoutException is not a
            // SocketException and needs its own clause; IOException last takes every remaining I/O
            // failure.
            response = httpClient.execute(request);
        } catch(UnknownHostException uhe) {
            // A host name that does not resolve points at the configured URL, so it is reported as
            // a configuration error.
            InvalidConfigurationException ite = new InvalidConfigurationException(uhe);
            ite.setDetailedError("Unknown host. " + uhe.getMessage());
            ite.setPossibleSuggestion("a) Furnish the correct ServiceNow URL in the application configuration. "
                    + "b) Make sure ServiceNow instance is reachable.");
            throw ite;
        } catch (NoRouteToHostException nre) {
            InvalidConfigurationException ite = new InvalidConfigurationException(nre);
            ite.setDetailedError("No route to host. " + nre.getMessage());
            ite.setPossibleSuggestion("a) Make sure ServiceNow instance is up and running. "
                    + "b) Make sure there is a smooth connectivity between Identity Server and ServiceNow instance.");
            throw ite;
        } catch(ConnectException ce) {
            ConnectionFailedException cfe = new ConnectionFailedException(ce);
            cfe.setDetailedError("Failed to connect to the ServiceNow instance. " + ce.getMessage());
            cfe.setPossibleSuggestion("a) Make sure ServiceNow instance is reachable. "
                    + "b) Make sure there is a smooth connectivity between Identity Server and ServiceNow instance.");
            throw cfe;
        } catch(SocketException se) {
            // Other socket failures, such as a reset connection, are reported as timeouts.
            TimeoutException te = new TimeoutException(se);
            te.setDetailedError("Timeout occurred. " + se.getMessage());
            te.setPossibleSuggestion("a) Make sure ServiceNow instance is up and running. "
                    + "b) Make sure there is a smooth connectivity between Identity Server and ServiceNow instance.");
            throw te;
        } catch(SocketTimeoutException ste) {
            TimeoutException te = new TimeoutException(ste);
            te.setDetailedError("Timeout occurred. " + ste.getMessage());
            te.setPossibleSuggestion("a) Make sure ServiceNow instance is up and running. "
                    + "b) Make sure there is a smooth connectivity between Identity Server and ServiceNow instance.");
            throw te;
        } catch(IOException ie) {
            ConnectionFailedException cfe = new ConnectionFailedException(ie);
            cfe.setDetailedError("Request execution failed. " + ie.getMessage());
            cfe.setPossibleSuggestion("a) Make sure ServiceNow instance is up and running. "
                    + "b) Make sure there is a smooth connectivity between Identity Server and ServiceNow instance.");
            throw cfe;
        }

        // Keep a cache to add new cookies to session cache
        setSessionCookieCache(response);

        // Cookies are cached just above, before parsing, so they are kept even when parseResponse
        // throws for an error status. The URI path only feeds the suggestion text of a 400 error.
        String snowResponse = parseResponse(response, request.getURI().getPath());

        return snowResponse;
    }

    /**
     * Sets the cookie to cache.
     * @param response
     */
    private void setSessionCookieCache(HttpResponse response) {
        // Every header is scanned, not only Set-Cookie, and each header value adds at most one
        // cookie: the first name in this chain that it contains. glide_user is checked after
        // glide_user_session and glide_user_route because it is a prefix of both; checked first, a
        // value such as "glide_user_session=abc" would land in glideUser.
        Header[] headerArray = response.getAllHeaders();
        if (headerArray != null && headerArray.length > 0) {
            for (Header header : headerArray) {
                if (header != null) {
                    String headerValue = header.getValue();
                    if (headerValue != null) {
                        if (headerValue.indexOf(JSESSIONID) > -1) {
                            jSessionId = getCookieValue(headerValue, JSESSIONID);
                        } else if (headerValue.indexOf(GLIDE_USER_SESSION) > -1) {
                            glideUserSession = getCookieValue(headerValue, GLIDE_USER_SESSION);
                        } else if (headerValue.indexOf(GLIDE_USER_ROUTE) > -1) {
                            glideUserRoute = getCookieValue(headerValue, GLIDE_USER_ROUTE);
                        } else if (headerValue.indexOf(GLIDE_SESSION_STORE) > -1) {
                            glideSessionStore = getCookieValue(headerValue, GLIDE_SESSION_STORE);
                        } else if (headerValue.indexOf(GLIDE_USER) > -1) {
                            glideUser = getCookieValue(headerValue, GLIDE_USER);
                        } else if (headerValue.indexOf(BIGIP_SERVER_POOL) > -1) {
                            bigServerPool = getCookieValue(headerValue, BIGIP_SERVER_POOL);
                        }
                    }
                }
            }
        }
    }

    /**
     * Gets the corresponding cookie key and value
     * @param headerValue
     * @param key
     * @return
     */
    private String getCookieValue(String headerValue, String key) {
        // Returns "name=value" up to the first semicolon after the name, e.g. "JSESSIONID=ab12;
        // Path=/" gives "JSESSIONID=ab12". Without a semicolon after the name, the rest of the
        // value is returned.
        int first = headerValue.indexOf(key);
        // The search for ";" starts at the cookie name, so semicolons before it don't cut it
        // short; callers only pass keys already found in the value, so first is never -1.
        int last = headerValue.indexOf(SEMICOLON, first);
        if (last == -1) {
            last = headerValue.length();
        }
        return headerValue.substring(first, last);
    }

    /**
     * Builds the Cookie header value from the cached session cookies
     * @return cookie header value
     */
    private String getSessionCookies() {
       // Joins cached cookies with ";" in a fixed order, skipping empty ones; e.g.
       // "JSESSIONID=ab12" and "glide_user=u9" give "JSESSIONID=ab12;glide_user=u9". Only
       // JSESSIONID is written without a leading separator, so without it the text starts with
       // ";". With nothing cached the result is an empty string.
       StringBuilder cookie = new StringBuilder();

        if (Util.isNotNullOrEmpty(jSessionId)) {
            cookie.append(jSessionId);
        }
        if (Util.isNotNullOrEmpty(glideUser)) {
            cookie.append(SEMICOLON);
            cookie.append(glideUser);
        }
        if (Util.isNotNullOrEmpty(glideUserSession)) {
            cookie.append(SEMICOLON);
            cookie.append(glideUserSession);
        }
        if (Util.isNotNullOrEmpty(glideUserRoute)) {
            cookie.append(SEMICOLON);
            cookie.append(glideUserRoute);
        }
        if (Util.isNotNullOrEmpty(glideSessionStore)) {
            cookie.append(SEMICOLON);
            cookie.append(glideSessionStore);
        }
        if (Util.isNotNullOrEmpty(bigServerPool)) {
            cookie.append(SEMICOLON);
            cookie.append(bigServerPool);
        }
        return cookie.toString();
    }

    /**
     * Method takes in as an input the HTTP response and parses/transform the same to JSON.
     * @param response
     *            The response to be parsed/transformed to JSON
     * @param requestedURL
     *            The URL specified in the request for which the response was received
     * @return The JSON response after parsing/transforming the input response
     */
    private String parseResponse(HttpResponse response, String requestedURL) {
        String responseMessage = null;
        String finalResponse = null;
        String errorMessage = null;
        // A 204 returns an empty string without reading any entity; every other code needs a body,
        // and a missing entity throws before the status is examined.
        int responseCode = response.getStatusLine().getStatusCode();
        // For NO Content
        if (responseCode == HTTP_NO_CONTENT) {
            finalResponse = "";
        } else {
            HttpEntity entity = response.getEntity();
            if (entity == null) {
                throw new InvalidResponseException("Empty response received from ServiceNow instance.", null, null);
            } else {
                try {
                    // The body is read fully as UTF-8; the same text serves as the success result
                    // and as the source of error text.
                    responseMessage = EntityUtils.toString(entity, "UTF-8");
                } catch (ParseException pe) {
                    throw new InvalidResponseException("Response transformation failed. " + pe.getMessage(), null, pe);
                } catch (IOException ie) {
                    throw new InvalidResponseException("Response transformation failed. " + ie.getMessage(), null, ie);
                }
            }
            final String effectiveFinalResponse = responseMessage;
            log.diag(() -> "Response received from ServiceNow." + "Status code " + responseCode +
                    " Response: " + effectiveFinalResponse);
            switch (responseCode) {
                case HTTP_OK:
                case HTTP_CREATED:
                case HTTP_ACCEPTED:
                // 404 is returned like the success codes. The JSON check runs only when a
                // Content-Type header is present, and any value without "json" in it, such as an
                // HTML page, is rejected.
                case HTTP_NOT_FOUND:
                    Header header = response.getFirstHeader("Content-Type");
                    if (header != null) {
                        String contentType = header.getValue();
                        if (contentType == null || contentType.indexOf("json") == -1) {
                            throw new InvalidResponseException(
                                    "Invalid Content type received from ServiceNow instance. " + contentType,
                                    "a) Make sure ServiceNow instance is up and running. "
                                            + "b) Make sure there is a smooth connectivity between Identity Server "
                                            + "and ServiceNow instance.", null);
                        }
                    }
                    finalResponse = responseMessage;
                    break;
                case HTTP_BAD_REQUEST:
                    // A 400 whose error text names an invalid table, an invalid staging table or
                    // an unknown resource is treated as a configuration problem; any other 400 is
                    // treated as a bad request.
                    errorMessage = parseResponseMessage(responseMessage);
                    if (errorMessage.contains(ERROR_MSG_INVALLID_TABLE) ||
                            errorMessage.contains(ERROR_MSG_INVALID_RESOURCE) ||
                            errorMessage.contains(ERROR_MSG_INVALID_TABLE)){
                        InvalidConfigurationException ice = new InvalidConfigurationException();
                        ice.setDetailedError("Invalid response received from ServiceNow instance." + " Status: " + responseCode
                                + " , Output: " + errorMessage);
                        ice.setPossibleSuggestion("Make sure resource mentioned in the URL is available on the " +
                                "ServiceNow instance. The URL resource is " + requestedURL);
                        throw ice;
                    }
                    else {
                        throw new InvalidRequestException("Invalid response received from ServiceNow instance."
                                + " Status: " + responseCode + " , Output: " + errorMessage, null, null);
                    }

                case HTTP_UNAUTHORIZED:
                    // A 401 means credentials or user state are at fault, so it becomes a
                    // configuration error.
                    errorMessage = parseResponseMessage(responseMessage);
                    InvalidConfigurationException ice = new InvalidConfigurationException();
                    ice.setDetailedError("Authentication failed." + " Status: " + responseCode
                            + " , Output: " + errorMessage);
                    ice.setPossibleSuggestion("a) Make sure the configuration details are correct. "
                            + "b) Make sure the user is active on the ServiceNow instance.");
                    throw ice;
                case HTTP_FORBIDDEDN:
                    errorMessage = parseResponseMessage(responseMessage);
                    InsufficientPermissionException ipe = new InsufficientPermissionException();
                    ipe.setDetailedError("Insufficient privileges detected." + " Status: " + responseCode
                            + " , Output: " + errorMessage);
                    ipe.setPossibleSuggestion("Furnish appropriate permissions to the user. ");
                    throw ipe;
                case HTTP_PROXY_AUTH_REQUIRED:
                    // The raw body goes into the message here, without JSON parsing.
                    InvalidConfigurationException ez = new InvalidConfigurationException();
                    ez.setDetailedError("Authentication failed." + " Status: " + responseCode
                            + " , Output: " + responseMessage);
                    ez.setPossibleSuggestion("Provide right credentials to submit to the proxy server "
                            + "for authentication.");
                    throw ez;
                default:
                    // Any other status, e.g. 500, becomes a generic ConnectorException carrying
                    // the parsed error text.
                    errorMessage = parseResponseMessage(responseMessage);
                    throw new ConnectorException("Invalid response received from ServiceNow instance." +
                            " Status: " + responseCode + " , Output: " + errorMessage, null, null);

            }
        }
        return finalResponse;
    }

    /**
     * Method takes in as an input the HTTP response message and parses it.
     *
     * @param response
     *            The response message
     * @return The parsed error information
     */
    private String parseResponseMessage(String response) {
        String errorMessage = null;
        String detail = null;
        Map<String, Object> resultObj = null;
        try {
            // If parsing throws, the raw body is logged and the same exception propagates,
            // replacing the status-based exception the caller would otherwise have raised.
            resultObj = JsonUtil.toMap(response);
        } catch(Exception e){
            log.error(() -> e.getMessage() + ". Response: " + response);
            throw e;
        }

        if (resultObj != null) {
            Object statusType = resultObj.get(RESPONSE_STATUS);
            // Two body shapes are read. {"status":"failure","error":{"message":"Invalid
            // table","detail":"x"}} gives "Invalid table, Detail: x, Status: failure"; otherwise
            // top-level fields are used, e.g. {"error":"invalid_grant","error_description":"bad"}
            // gives "bad, Detail: invalid_grant".
            if (statusType != null && statusType.toString().equals(FAILURE)) {
                if(resultObj.get(ERROR) != null) {
                    Map<String, Object> errorObj = Util.otom(resultObj.get(ERROR));
                    if (errorObj != null) {
                        if (errorObj.get(MESSAGE) != null) {
                            errorMessage = errorObj.get(MESSAGE).toString();
                        }
                        if (errorObj.get(DETAIL) != null) {
                            detail = errorObj.get(DETAIL).toString() + ", "
                                    + "Status" + ": " +   statusType.toString();
                        }
                    }
                }
            }
            else {
                if (resultObj.get(ERROR_DESC) != null) {
                    errorMessage = resultObj.get(ERROR_DESC).toString();
                }
                if (resultObj.get(ERROR) != null) {
                    detail = resultObj.get(ERROR).toString();
                }
            }
        }
        // Missing parts print as "null", so the result is never null and callers can call contains
        // on it directly.
        return errorMessage + ", "
                + "Detail" + ": " +  detail;
    }

    /**
     *  Get session information form the Session pool.
     *  @return ArrayList
     */
    private ArrayList<String> getSessionInfo() {
        // Loops until the pool hands out a session. When the pool is empty it checks again while
        // holding the pool's LOCK, then waits on LOCK for up to 600000 ms or until notified,
        // counting each wait.
        ArrayList<String> sessionInfo = null;
        int count = 0;
        while ((sessionInfo == null)) {
            sessionInfo = sessionPool.getSession();
            final List<String> effectiveFinalSession = sessionInfo;
            // Wait for session to get free if no session available
            if (sessionInfo == null) {
                synchronized (sessionPool.LOCK) {
                    sessionInfo = sessionPool.getSession();
                    if (sessionInfo == null) {
                        while ((count <= sessionPool.getSessionRetryCounter())) {
                            try {
                                sessionPool.LOCK.wait(600000);
                            } catch (InterruptedException ie) {
                                throw new ConnectorException(ie.getMessage(), null, ie);
                            }
                            count = count + INDEX_ONE;

                            final int effectiveFinalCount = count;
                            log.diag(() -> "Thread ID :: " + Thread.currentThread().getId() + " count :: "
                                    + effectiveFinalCount + " session info :: " + effectiveFinalSession);

                            // Leave the wait loop to try the pool again
                            if (sessionInfo == null) {
                                // sessionInfo is not reassigned inside this loop, so it leaves
                                // after a single wait and the pool is tried again by the outer
                                // loop.
                                break;
                            }
                        }
                    }
                    // Once the wait count reaches the pool's retry counter, one last getSession
                    // call is made and an empty pool throws. E.g. with a counter of 3 the thread
                    // waits three times, checking the pool between waits, then fails; with a
                    // counter of 0 it fails after one wait.
                    if (sessionInfo == null && count >= sessionPool.getSessionRetryCounter()
                            && (sessionInfo = sessionPool.getSession()) == null){
                        final int effectiveFinalCount = count;
                        log.error(() -> "Thread ID :: " + Thread.currentThread().getId() + " count :: "
                                + effectiveFinalCount + " session info :: " + effectiveFinalSession);
                        throw new ConnectorException("No session information available.",
                                "Tune the application configuration attribute 'sessionPoolSize'.", null);

                    }
                }
            }
        }
        return sessionInfo;
    }

    static {
        log = ConnectorLogger.getLogger(ServiceNowRestClient.class);
    }
}
