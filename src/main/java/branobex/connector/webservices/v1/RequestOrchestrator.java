/*
 * Runs the HTTP endpoints configured for one connector operation and turns their responses into
 * lists of attribute maps. executeAllRequests walks the endpoints in the map's iteration order.
 * For aggregation it runs only the first one, and parseResourceObject then runs each further
 * endpoint once per returned object; for other operations each endpoint's first result is merged
 * into one map, which is also passed to the next request. Each request goes through token
 * preparation, request building, the optional before rule, client setup, execution, parsing, the
 * optional after rule and paging. Paging state lives in the facade's paginationInfo and is read
 * and replaced on each call, while session cookies and the OAuth 2 token generator stay on this
 * instance across requests.
 */
package branobex.connector.webservices.v1;

import com.google.gson.Gson;

import connector.common.Util;
import connector.common.http.client.HttpResponseWrapper;
import connector.common.oauth2.BaseTokenClient;
import connector.common.oauth2.TokenGenerator;
import connector.common.oauth2.TokenGeneratorFactory;
import connector.common.oauth2.common.GrantType;
import connector.common.oauth2.common.TokenType;
import connector.common.oauth2.common.token.BaseOAuth2Token;
import connector.common.oauth2.common.token.OAuthToken;
import connector.common.oauth2.common.token.SamlAssertionOAuth2Token;

import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import lombok.Getter;
import lombok.Setter;

import org.apache.commons.lang.StringEscapeUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.apache.http.cookie.Cookie;

import branobex.connector.ConnectorException;
import branobex.connector.InvalidConfigurationException;
import branobex.connector.webservices.EndPoint;
import branobex.connector.webservices.HttpRequestBuilder;
import branobex.connector.webservices.HttpResponseParser;
import branobex.connector.webservices.RequestFactory;
import branobex.connector.webservices.ResponseFactory;
import branobex.connector.webservices.RestRequestExecutor;
import branobex.connector.webservices.WebServiceConnectorUtil;
import branobex.connector.webservices.WebServicesClient;
import branobex.connector.webservices.WebServicesConnector;
import branobex.connector.webservices.paging.PaginationInfo;
import branobex.connector.webservices.paging.PagingConstants;
import branobex.connector.webservices.paging.WebServicesPaginator;
import branobex.object.Application;
import branobex.object.Attributes;
import branobex.object.ProvisioningPlan;
import branobex.tools.GeneralException;
import branobex.tools.xml.XMLObjectFactory;

public class RequestOrchestrator {

    private static Log log                = LogFactory.getLog(RequestOrchestrator.class);
    /**
     * Read once when the class loads, so changing the log level later does not change the checks
     * guarded by this flag; other checks in this class call log directly.
     */
    private static boolean isDebugEnabled = log.isDebugEnabled();
    // Facade holding the shared paging state
    WebServiceFacadeV1 webServiceFacadeV1;
    // WebServicesConnector object
    WebServicesConnector connectorObject  = null;
    // Application object
    Application webServiceApp             = null;
    // Type of operation
    String operationType                  = null;
    //Grant Type configured
    String grantType;
    // Does the application use the SAML Bearer Assertions flow?
    boolean isSamlBearerAssertionGrantType;
    /**
     * Cookies from the last response that carried any. They are added to each later request made
     * through executeRequest by this instance, and are replaced only when a response returns a
     * non-empty set.
     */
    private List<Cookie> cookieList       = new ArrayList<>();
    //Provisioning Plan
    @Getter
    @Setter
    ProvisioningPlan provisioningPlan    = null;

    /**
     * Compared for exact equality with an exception's message to detect a rejected access token,
     * so a message with any other text around it is not treated as unauthorized.
     */
    private static final String OAUTH2_401_UNAUTHORIZED = "401 : Unauthorized";

    /**
     * Set only when the application's authenticationMethod is OAuth2Login, matched
     * case-insensitively in the constructor; otherwise it stays null. It is used to refresh tokens
     * before requests and to regenerate one after a 401.
     */
    private TokenGenerator tokenGenerator;

    /**
     * @param:webServiceFacadeV1
     * @param:application
     * @param:plan
     * @purpose: creates the orchestrator for the connector of the given facade
     */

    public RequestOrchestrator(WebServiceFacadeV1 webServiceFacadeV1,Application application,ProvisioningPlan plan) throws InvalidConfigurationException{
        // The connector-only constructor runs first, and the facade is set after it;
        // executeRequest reads and writes the paging state through the facade.
        this(webServiceFacadeV1.getConnector(), application, plan);
        this.webServiceFacadeV1= webServiceFacadeV1;
    }

    public RequestOrchestrator(WebServiceFacadeV1 webServiceFacadeV1,Application application,ProvisioningPlan plan, String operationPtaAuthentication) throws InvalidConfigurationException{
        this(webServiceFacadeV1.getConnector(), application, plan);
        // Stores the operation name on the field; executeAllRequests and executeRequest use their
        // own operationType parameter instead.
        this.operationType=operationPtaAuthentication;
        this.webServiceFacadeV1= webServiceFacadeV1;
    }


    public RequestOrchestrator(WebServicesConnector connector, Application app, ProvisioningPlan plan) throws InvalidConfigurationException {
        this.connectorObject = connector;
        this.webServiceApp = app;
        this.provisioningPlan = plan;
        // Determine which grant type the application is using for OAuth 2
        grantType = app.getStringAttributeValue("grant_type");
        // Compared case-sensitively with the enum constant's name; a missing grant_type gives
        // false.
        isSamlBearerAssertionGrantType = GrantType.SAML_BEARER_ASSERTION.name().equals(grantType);
        // Initialize the token generator
        if ("OAuth2Login".equalsIgnoreCase(app.getStringAttributeValue("authenticationMethod"))) {
            // The decrypted attributes go through placeholder replacement before the factory picks
            // a generator from them, so the generator receives final values.
            Map config = WebServiceConnectorUtil.decryptAttributesForOauth2(connectorObject, isSamlBearerAssertionGrantType);
            config = WebServiceConnectorUtil.replaceAttributesPlaceholders(config);
            try {
                this.tokenGenerator = TokenGeneratorFactory.getTokenGenerator(config);
            } catch (Exception e) {
                // Any failure while building the generator, checked or not, is reported as a
                // configuration error, so construction fails rather than leaving a partly set up
                // object.
                throw new InvalidConfigurationException(e.getMessage(), e);
            }
        }
    }

    /**
     * @param:sortedEndPtByOperation
     * @param:operationType
     * @param:datamap
     * @return: the response of the executed endpoints
     * @purpose: executes the endpoints of the operation in order and merges their responses
     */

    public Object executeAllRequests(Map<Integer, EndPoint> sortedEndPtByOperation,
                                     String operationType, Map<String, Object> datamap) throws ConnectorException {
        // Accumulates the first result of each endpoint. It is also passed as the
        // previous-response map to the next endpoint, so later endpoints can use earlier values.
        Map<String, Object> finalResponseMap = null;
        Object finalResponse = null;
        try {
            for (Map.Entry<Integer, EndPoint> entry : sortedEndPtByOperation.entrySet()) {
                EndPoint endPoint = entry.getValue();
                // For aggregation only the first endpoint in iteration order is run here, with no
                // previous response. The parser then runs the remaining endpoints for every
                // returned object, and the whole list is returned rather than a merged map.
                if (WebServiceConnectorUtil.isAggregationOp(operationType)) {
                    finalResponse = executeRequest(endPoint, null, true, operationType, sortedEndPtByOperation, datamap);
                    return finalResponse;
                }
                // Pass-through authentication has no OAuth 2 token handling, cookie reuse, retry
                // or paging, and it takes its credentials from datamap instead of from the
                // application.
                if(operationType.equals("Pass-through Authentication")){
                    finalResponse=executePTARequest(endPoint, finalResponseMap, true, operationType, sortedEndPtByOperation,
                    datamap);
                }else{
                finalResponse = executeRequest(endPoint, finalResponseMap, true, operationType, sortedEndPtByOperation,
                datamap);
                }
                // Only the first element of each response is merged, and later keys overwrite
                // earlier ones. Example: endpoint 1 gives [{id=1, name=a}] and endpoint 2 gives
                // [{name=b, mail=m}], so the result is {id=1, name=b, mail=m}. The first map is
                // kept by reference, so later merges change that map itself.
                List<Map<String, Object>> objectResponse = (List<Map<String, Object>>) finalResponse;
                if (objectResponse != null && !objectResponse.isEmpty()) {
                    if (finalResponseMap == null) {
                        finalResponseMap = objectResponse.get(0);
                } else {
                        finalResponseMap.putAll((Map<String, ? extends Object>) objectResponse.get(0));
                    }
                }
            }
        } catch (Exception e) {
            if (log.isErrorEnabled()) {
                log.error("Request failed for operation : " + operationType + ". SortedMap : " + sortedEndPtByOperation
                        + "\n Exception: " + e.getMessage(), e);
            }
            // Every failure, including casts of unexpected response types, leaves this method as a
            // ConnectorException that carries the original message.
            throw new ConnectorException(e.getMessage(), e);
        }
        // Null when no endpoint returned a non-empty list.
        return finalResponseMap;
    }

    /**
     * @param:endPoint
     * @param:preResponseMap
     * @param:isFirst
     * @param:operationType
     * @param:sortedEndPointlist
     * @param:datamap
     * @return: the parsed response
     * @purpose:executeRequest method executes the request and parses the response, retrying once with a
     *             regenerated token when allowed
     */
    public Object executeRequest(EndPoint endPoint, Map<String, Object> preResponseMap, boolean isFirst,
                                 String operationType, Map<Integer, EndPoint> sortedEndPointlist, Map<String, Object> datamap)
            throws Exception {

        Object finalResponse = null;
        String url = null;
        // Allows one retry. The counter starts at 1 and regenerateToken lowers it to 0 once a new
        // token is obtained, so a second failure is thrown.
        int retry = 1;
        // Starts as an empty endpoint so the error log in the catch block has an object to print
        // even when building the request failed.
        EndPoint requestEndpoint = new EndPoint();

        // Each pass rebuilds the request from the configured endpoint, starting with token
        // preparation, so a retry does not reuse the failed request.
        for (; retry >= 0; ) {
            try {
                url = endPoint.getContextUrl();
                /* Prepare mapVariables for endpoint mapping */
                HttpRequestBuilder reqBuilder = prepareRequestBuilder(endPoint);

                // Must run before the request is built. It adds an Authorization placeholder
                // header to the endpoint and puts the access token into the application attributes
                // that the builder receives.
                prepareOAuth2AccessToken(endPoint);

                Attributes appAttributes = connectorObject.getAttributes();

                Map<String, Object> requestOptions = setRequestOptionMap(endPoint, preResponseMap, datamap, url,
                        appAttributes);

                // Paging state shared through the facade. It may belong to another endpoint, which
                // is why each use below compares pagination steps.
                PaginationInfo paginationInfo = this.webServiceFacadeV1.paginationInfo;
                if (reqBuilder != null) {
                    // When no builder matches the endpoint's Content-Type, the request endpoint
                    // stays the empty object created above.
                    requestEndpoint = reqBuilder.buildRequest(requestOptions);
                    List<String> encryptedAttrs = connectorObject.getStringListAttribute("encrypted");
                    WebServiceConnectorUtil.setValuesForMasking(requestEndpoint, datamap, connectorObject.getAttributes(), encryptedAttrs);
                    // Perform the paging logic here if applicable
                    if (paginationInfo != null && paginationInfo.getEndpoint() != null &&
                            ((EndPoint) paginationInfo.getEndpoint()).getPaginationSteps().equals(requestEndpoint.getPaginationSteps())) {
                        log.trace("==> Found a pagination info object. Setting it for placeholder replacement: " + requestEndpoint);
                        requestOptions.put("paginationInfo", paginationInfo);
                        requestEndpoint = reqBuilder.buildRequest(requestOptions);
                        WebServiceConnectorUtil.setValuesForMasking(requestEndpoint, datamap, connectorObject.getAttributes(), encryptedAttrs);
                    }
                }
                /* Get the client to execute the requests */
                WebServicesClient webServiceClient = getRestService(requestEndpoint);
                // Perform the before rule and see if any change in endpoint happens!!
                requestEndpoint = executeBeforeRule(preResponseMap, requestEndpoint, webServiceClient);
                // Checked again after the before rule, because the rule may return a different
                // endpoint. The full URL and body stored on the paging endpoint then replace
                // whatever the build or the rule produced.
                if (paginationInfo != null && paginationInfo.getEndpoint() != null &&
                        ((EndPoint) paginationInfo.getEndpoint()).getPaginationSteps().equals(requestEndpoint.getPaginationSteps())) {
                    EndPoint pagedEndpoint = (EndPoint) paginationInfo.getEndpoint();
                    log.debug("Updating full URL and body using endpoint info from paging: " + pagedEndpoint);
                    requestEndpoint.setFullUrl(pagedEndpoint.getFullUrl());
                    requestEndpoint.setBody(pagedEndpoint.getBody());
                }

                /* Get the client to execute the requests */
                webServiceClient = getRestService(requestEndpoint);
                // The client was created a second time just above because the before rule and
                // paging can change the URL and body it is configured with. The URL kept here is
                // the one error messages report.
                url = requestEndpoint.getFullUrl();
                if (isDebugEnabled) {
                    log.debug("Sending request on URL : " + requestEndpoint.getLoggingUrl() + "\n Operation data : "
                            + requestEndpoint);
                }

                // Cookies from an earlier response are sent with this request.
                if (!Util.isEmpty(cookieList)) {
                    log.debug("Setting cookies in the request prior to execution");
                    webServiceClient.addCookies(cookieList);
                }

                /* Execute the request and get the response. */
                RestRequestExecutor restReqExecutor = new RestRequestExecutor();

                HttpResponseWrapper responseWrapper = restReqExecutor
                        .executeHttpRequestWrapResponse(webServiceClient, requestEndpoint);

                // Cookies are replaced only when the client reports some, so a response without
                // cookies keeps the earlier list.
                if (!Util.isEmpty(webServiceClient.getCookies())) {
                    log.debug("Extracting cookies from response");
                    cookieList = webServiceClient.getCookies();
                }

                List<Map<String, Object>> operationResponse = null;
                /* map of response parsed and mapped using object mapper */

                Map<String, String> headerMap = requestEndpoint.getHeader();
                String responseType = null;
                // When present, Accept chooses the parser and the paginator type even if
                // Content-Type differs; otherwise Content-Type is used.
                if (headerMap.containsKey("Accept")) {
                    responseType = headerMap.get("Accept");
                } else {
                    responseType = headerMap.get("Content-Type");
                }

                HttpResponseParser respParserObj = ResponseFactory.getResponseParser(responseType);

                // When no parser matches the type, operationResponse stays null and only an after
                // rule can supply a result.
                if (respParserObj != null) {

                    Object elements = respParserObj.parseResponse(responseWrapper.getResponse(), requestEndpoint);
                    Map<String, String> xpathMap = requestEndpoint.getResMappingObj();
                    // Unescapes the response mapping values in place, so the endpoint's own
                    // mapping changes; e.g. "&amp;" becomes "&".
                    for(String key:xpathMap.keySet()) {
                        xpathMap.put(key, StringEscapeUtils.unescapeXml(xpathMap.get(key)));
                    }
                    // isFirst is true on the top-level call, which makes parseResourceObject run
                    // the other endpoints for each object. Child calls pass false, so they do not
                    // recurse.
                    operationResponse = parseResourceObject(respParserObj, elements, xpathMap, isFirst, operationType,
                            sortedEndPointlist, datamap);
                    finalResponse = operationResponse;
                }

                Map<String, Object> updatedResponseMap = executeAfterRule(requestEndpoint, webServiceClient, responseWrapper,
                        operationResponse);
                // An after rule can replace the parsed result by returning a map whose data entry
                // is a non-empty list; an empty or missing list keeps the parsed result.
                if (!Util.isEmpty(updatedResponseMap)) {
                    List<Map<String, Object>> accountMapList = (List<Map<String, Object>>) updatedResponseMap
                            .get("data");
                    if (!Util.isEmpty(accountMapList)) {
                        finalResponse = accountMapList;
                    }
                }

                // Start of Paging logic
                if (paginationInfo != null && (paginationInfo.getEndpoint() == null ||
                        !((EndPoint)paginationInfo.getEndpoint()).getPaginationSteps().equals(requestEndpoint.getPaginationSteps()))) {
                    // Paging is in progress for a different endpoint; leave it untouched
                } else {
                    // Builds fresh paging state from this response and carries over the previous
                    // variables. The result is null when the endpoint has no paging steps.
                    PaginationInfo tempPaginationInfo = processPaginationLogic(connectorObject.getApplication(), requestEndpoint,
                            responseWrapper, ResponseFactory.getPaginatorType(responseType), paginationInfo);
                    // If this page's data hash equals the previous page's, the same data came back
                    // twice, and paging is forced to stop.
                    if (paginationInfo != null && paginationInfo.getDataHash().equals(tempPaginationInfo.getDataHash())) {
                        tempPaginationInfo.setTerminate(Boolean.TRUE);
                    }
                    // Stored even when null, so the next call starts without paging state.
                    this.webServiceFacadeV1.paginationInfo = tempPaginationInfo;
                }
                // End of Paging logic

                // break out of the loop
                break;
            } catch (Exception e) {
                // Checked case-sensitively here, while the constructor accepts OAuth2Login in any
                // case.
                String authtype = (String) connectorObject.getAttributes().get("authenticationMethod");
                boolean unauthorized = OAUTH2_401_UNAUTHORIZED.equals(e.getMessage());
                // Only the first 401 under OAuth2Login is logged as a warning; other failures are
                // logged as errors before the retry decision.
                if (unauthorized && retry == 1 && "OAuth2Login".equals(authtype)) {
                    log.warn("Request failed due to invalid access token: " + e.getMessage());
                } else {
                    log.error("Exception:", e);
                    log.error("Current EndPoint object details :" + requestEndpoint);
                }
                // A failure that matches a configured error code or message can also be retried.
                boolean customErrors = checkForCustomError(e);
                // The failure is thrown when a 401 has already been retried, when it is neither a
                // 401 nor a configured custom error, or when a custom error has already been
                // retried. Example: a first 401 with retry 1 goes to regenerateToken and runs
                // again; a second 401, now with retry 0, is thrown.
                if ((unauthorized && retry < 1) || (!unauthorized && (!customErrors || (customErrors && retry < 1)))) {
                    log.error("Exception:", e);
                    log.error("Current EndPoint object details :" + requestEndpoint);
                    throw new ConnectorException("Exception occurred while getting response for url: " + url
                            + " and the exception is : " + e.getMessage(), e);
                }
                // Custom errors also reach this call, so they too retry after the token is
                // regenerated. The URL is used only in the error message when no generator exists.
                retry = regenerateToken(url, retry, e);
            }
        }
        return finalResponse;
    }

    /**
     * Generates a new access token after a failed request and returns the retry counter, lowered
     * by one only when a token was produced. The token is written as JSON to the application
     * attributes and, when the application has an id, to the persisted connector state together
     * with its refresh token. With no generator, or when generation fails, a ConnectorException
     * ends the retry loop.
     */
    private int regenerateToken(String url, int retry, Exception e) throws ConnectorException {
        int retryCtr = retry;
        log.warn("Request failed due to invalid access token: " + e.getMessage());
        log.debug("Attempting to regenerate access token...");
        OAuthToken tokenInfo = null;
        if (tokenGenerator == null) {
            log.debug("Token generator not available. Aborting...");
            // Without a token generator the request cannot be retried
            throw new ConnectorException("Exception occurred while getting response for url: " + url
                    + " and the exception is : " + e.getMessage(), e);
        }
        try {
            tokenInfo = tokenGenerator.generateToken();
            if (isDebugEnabled) {
                log.debug(new StringBuilder("Token generated successfully for application '")
                        .append(webServiceApp.getName())
                        .append("' and token details: ")
                        .append(tokenInfo).toString());
            }
        } catch (Exception oauthEx) {
            log.error("Exception occurred while generating access token: " + oauthEx);
            throw new ConnectorException("Exception occurred while generating access token: " + oauthEx.getMessage(), oauthEx);
        }
        // A null token leaves the counter unchanged.
        if (tokenInfo != null) {
            connectorObject.getAttributes().put("oauth_token_info", new Gson().toJson(tokenInfo));
            retryCtr--;

            // Connector state is saved only for an application that has an id.
            if (!Util.isEmpty(connectorObject.getApplication().getId())) {
                connectorObject.setConnectorState("oauth_token_info", new Gson().toJson(tokenInfo));

                // The refresh token is stored only when the new token has one, so an earlier
                // refresh token is not overwritten with an empty value.
                if (Util.isNotNullOrEmpty(tokenInfo.getRefreshToken())) {
                    connectorObject.setConnectorState("refresh_token", tokenInfo.getRefreshToken());
                    connectorObject.getAttributes().put("refresh_token", tokenInfo.getRefreshToken());
                }

                connectorObject.saveConnectorState();
            }
        }
        return retryCtr;
    }

    /**
     * Decides whether a failure is listed in the possibleHttpErrors attribute. Entries in
     * errorCodes are matched as a prefix of the exception message, and entries in errorMessages as
     * a substring. Example: errorCodes [429] matches the message "429 : Too Many Requests", and
     * errorMessages ["rate limit"] matches any message containing that text. A null message never
     * matches.
     */
    private boolean checkForCustomError(Exception e) {
        boolean customErrors = false;
        Map<String, Object> possibleHttpErrors = (Map<String, Object>) connectorObject.getAttributes().get("possibleHttpErrors");
        if (!Util.isEmpty(possibleHttpErrors)) {
            List<Integer> errorCodes = (List<Integer>) possibleHttpErrors.get("errorCodes");
            if (!Util.isEmpty(errorCodes)) {
                for (int errorCode : errorCodes) {
                    customErrors = e.getMessage() != null && e.getMessage().startsWith(String.valueOf(errorCode));
                    if (customErrors) {
                        log.debug("==> Status code " + errorCode + " encountered in error: " + e.getMessage());
                        break;
                    }
                }
            }
            List<String> errorMsgs = (List<String>) possibleHttpErrors.get("errorMessages");
            // Messages are tried only when no code matched.
            if (!customErrors && !Util.isEmpty(errorMsgs)) {
                for (String errorMsg : errorMsgs) {
                    customErrors = e.getMessage() != null && e.getMessage().contains(errorMsg);
                    if (customErrors) {
                        log.debug("==> Error message '" + errorMsg + "' found in body.");
                        break;
                    }
                }
            }
        }
        return customErrors;
    }

    /**
     * @function: executePTARequest method executes the pass-through authentication request
     * @purpose: executePTARequest method executes the request and parses its response
     */
    private Object executePTARequest(EndPoint endPoint, Map<String, Object> preResponseMap, boolean isFirst,
                                     String operationType, Map<Integer, EndPoint> sortedEndPointlist, Map<String, Object> datamap)
            throws ConnectorException {
        // Builds a fresh client configured with the credentials in datamap rather than the
        // application's, and then runs the before rule and the request once.
        Object finalResponse = null;
        String url = null;
        EndPoint requestEndpoint = null;
        try {
            WebServicesClient webServiceClient = new WebServicesClient();
            url = endPoint.getContextUrl();
            HttpRequestBuilder reqBuilder = prepareRequestBuilder(endPoint);
            Attributes appAttributes = connectorObject.getAttributes();
            // Prepare request options
            Map<String, Object> requestOptions = setRequestOptionMap(endPoint, preResponseMap, datamap, url, appAttributes);
            requestEndpoint = reqBuilder.buildRequest(requestOptions);
            List<String> encryptedAttrs = connectorObject.getStringListAttribute("encrypted");
            WebServiceConnectorUtil.setValuesForMasking(requestEndpoint, datamap, connectorObject.getAttributes(), encryptedAttrs);

            // The client is configured before the before rule so the rule receives a ready client;
            // getResponseForPTArequest configures it again using the endpoint the rule returned.
            prepareBasicWebserviceClient(datamap, webServiceClient, requestEndpoint);

            // Perform the before rule and see if any change in endpoint happens!!
            requestEndpoint = executeBeforeRule(preResponseMap, requestEndpoint, webServiceClient);

            log.debug("Sending request on URL : " + requestEndpoint.getLoggingUrl() + "\n Operation data : "
                    + requestEndpoint);
            finalResponse=getResponseForPTArequest(isFirst, operationType, sortedEndPointlist, datamap, requestEndpoint, webServiceClient);
        } catch (Exception e) {
            log.error("Exception:", e);
            log.error("Current EndPoint object details :" + requestEndpoint);
            // The message prefers the built endpoint's logging URL and falls back to the raw
            // context URL only when building failed.
            throw new ConnectorException(
                    "Exception occurred while getting response for url: "
                            + (requestEndpoint != null ? requestEndpoint.getLoggingUrl() : url)
                            + " and the exception is : " + e.getMessage(),
                    e);
        }
        return finalResponse;
    }

    private Object getResponseForPTArequest(boolean isFirst, String operationType,
            Map<Integer, EndPoint> sortedEndPointlist, Map<String, Object> datamap, EndPoint requestEndpoint,
            WebServicesClient webServiceClient) throws Exception, ConnectorException, GeneralException {
        Object finalResponse = null;
        // Configured again here because the before rule may have replaced the endpoint and its
        // URL.
        prepareBasicWebserviceClient(datamap, webServiceClient, requestEndpoint);
        /* Execute the request and get the response. */
        RestRequestExecutor restReqExecutor = new RestRequestExecutor();
        HttpResponseWrapper responseWrapper = restReqExecutor.executeHttpRequestWrapResponse(webServiceClient, requestEndpoint);

        List<Map<String, Object>> operationResponse = null;
        // Same parser choice as executeRequest: Accept wins over Content-Type.
        Map<String, String> headerMap = requestEndpoint.getHeader();
        String responseType = null;
        if (headerMap.containsKey("Accept")) {
            responseType = headerMap.get("Accept");
        } else {
            responseType = headerMap.get("Content-Type");
        }
        HttpResponseParser respParserObj = ResponseFactory.getResponseParser(responseType);
        if (respParserObj != null) {
            Object elements = respParserObj.parseResponse(responseWrapper.getResponse(), requestEndpoint);
            // Unlike executeRequest, this passes the mapping values to the parser without XML
            // unescaping.
            Map<String, String> xpathMap = requestEndpoint.getResMappingObj();
            operationResponse = parseResourceObject(respParserObj, elements, xpathMap, isFirst, operationType, sortedEndPointlist, datamap);
            finalResponse = operationResponse;
        }
        Map<String, Object> updatedResponseMap = executeAfterRule(requestEndpoint, webServiceClient, responseWrapper, operationResponse);
        if (!Util.isEmpty(updatedResponseMap)) {
            List<Map<String, Object>> accountMapList = (List<Map<String, Object>>) updatedResponseMap.get("data");
            if (!Util.isEmpty(accountMapList)) {
                finalResponse = accountMapList;
            }
        }
        return finalResponse;
    }

    /**
     * @param:datamap
     * @param:webServiceClient
     * @param:requestEndpoint
     * @return:none
     * @function: prepareBasicWebserviceClient method prepares basic operations of webservice client
     * @purpose:prepareBasicWebserviceClient method prepares basic operations of webservice client
     */
    private void prepareBasicWebserviceClient(Map<String, Object> datamap, WebServicesClient webServiceClient,
            EndPoint requestEndpoint) throws Exception {
        // Credentials come from datamap and are added only when both username and password are
        // non-empty; otherwise the client is configured without them.
        Map<String, String> config = new HashMap<String, String>();
        String username = (String) datamap.get("username");
        String password = (String) datamap.get("password");

        if (Util.isNotNullOrEmpty(username) && Util.isNotNullOrEmpty(password)) {
            config.put("username", username);
            config.put("password", password);
        }
        Attributes configAttrs = connectorObject.getAttributes();
        prepareWebServiceClient(webServiceClient, config, configAttrs, requestEndpoint);
    }

    /**
     * @function: prepareRequestBuilder
     * @purpose: prepare the respective Request builder object (json/xml) based on Content Type
     * @return: the request builder for the content type
     */

    private HttpRequestBuilder prepareRequestBuilder(EndPoint endPoint) {
        String conType = null;

        if (endPoint.getHeader() != null) {
            conType = endPoint.getHeader().get("Content-Type");
        }

        // An endpoint without headers passes a null type to the factory.
        return RequestFactory.getRequestObject(conType);
    }

    /**
     * @function: executeAfterRule execute after operation rule.
     * @purpose: executes the after operation rule of the endpoint, if any
     *
     * @return:updatedResponseMap  Map<String, Object>
     */

    @SuppressWarnings("unchecked")
    private Map<String,Object> executeAfterRule(EndPoint requestEndpoint, WebServicesClient webServiceClient,
                                                HttpResponseWrapper responseWrapper, List<Map<String, Object>> operationResponse) throws GeneralException {
        Map<String, Object> updatedResponseMap = null;
        // Rule logging on the client is switched off while the rule runs and switched back on
        // after a normal return.
        webServiceClient.setRuleLogDisabled(true);
        String afterOpRule = requestEndpoint.getAfterRule();
        // With no after rule the result is null, which executeRequest treats as keeping the parsed
        // response.
        if (Util.isNotNullOrEmpty(afterOpRule)) {
            updatedResponseMap = handleAfterOperationRule(afterOpRule, requestEndpoint, operationResponse,
                    responseWrapper.getResponse(), webServiceClient);
        }
        webServiceClient.setRuleLogDisabled(false);
        return updatedResponseMap;
    }

    /**
     * @param:previousResponseMap
     * @param:requestEndpoint
     * @param:webServiceClient
     * @return:EndPoint(requestEndpoint)
     * @function: to update the endpoint before executing rule
     * @purpose:to update the endpoint before executing rule
     */

    private EndPoint executeBeforeRule(Map<String, Object> preResponseMap, EndPoint requestEndpoint,
                                       WebServicesClient webServiceClient) throws GeneralException {
        EndPoint updatedEndPoint = null;
        webServiceClient.setRuleLogDisabled(true);
        String beforeOpRule = requestEndpoint.getBeforeRule();
        if (Util.isNotNullOrEmpty(beforeOpRule)) {
            updatedEndPoint = handleBeforeOperationRule(beforeOpRule, requestEndpoint, preResponseMap,
                    webServiceClient);
            // A rule that returns nothing usable keeps the endpoint built before it.
            if (updatedEndPoint != null) {
                requestEndpoint = updatedEndPoint;
            }
        }
        webServiceClient.setRuleLogDisabled(false);
        return requestEndpoint;
    }

    /**
     * Processes the paging logic for the current endpoint to be executed and returns the PaginationInfo
     * for the endpoint
     *
     * @param application The Application object
     * @param requestEndpoint The endpoint being requested
     * @param responseWrapper The response wrapper
     * @param paginatorType The type of paginator to use
     * @param existingPaginationInfo The paging state of the previous page, if any
     * @return PaginationInfo object, or null if the endpoint has no paging steps
     */
    private static PaginationInfo processPaginationLogic(Application application, EndPoint requestEndpoint,
                                                         HttpResponseWrapper responseWrapper, PagingConstants.PaginatorType paginatorType,
                                                         PaginationInfo existingPaginationInfo) {
        // Each page gets a new PaginationInfo that holds this response's body and headers, and the
        // previous page's variables are copied in so values set by earlier steps carry forward.
        PaginationInfo paginationInfo = null;
        String pagingSteps = requestEndpoint.getPaginationSteps();
        if (Util.isNotNullOrEmpty(pagingSteps)) {
            log.debug("==> Begin processing paging logic for endpoint with URL: " + requestEndpoint.getLoggingUrl());
            paginationInfo = new PaginationInfo();
            paginationInfo.setApplication(application);
            paginationInfo.setEndpoint(requestEndpoint);
            paginationInfo.setResponseBody(responseWrapper.getResponse());
            paginationInfo.setResponseHeaders(responseWrapper.getHeaders());
            if (existingPaginationInfo != null) {
                paginationInfo.getVariableMap().putAll(existingPaginationInfo.getVariableMap());
            }
            WebServicesPaginator paginator = new WebServicesPaginator(paginatorType, paginationInfo);
            // Steps are one per line because the pattern matches a newline; for example "a\nb"
            // gives the two steps a and b.
            paginator.evaluate(pagingSteps.split("\\\n"));
            // Evaluating the steps decides termination by setting it on paginationInfo;
            // executeRequest can also force termination when a page repeats.
            if (paginationInfo.isTerminate()) {
                log.debug("==> Paging needs to be terminated for: " + paginationInfo);
            } else {
                log.debug("==> Paging will continue for: " + paginationInfo);
            }
            log.debug("==> Paging logic processing ended for endpoint with URL: " + requestEndpoint.getLoggingUrl());
        } else {
            log.debug("==> No pagination configured for endpoint with URL: " + requestEndpoint.getLoggingUrl());
        }
        return paginationInfo;
    }

    /**
     * @function:- setRequestOptionMap
     * @purpose:- request options to be passed
     * @return:- requestOptions
     */
    protected Map<String, Object> setRequestOptionMap(EndPoint endPoint, Map<String, Object> preResponseMap,
                                                      Map<String, Object> datamap, String url, Attributes<String, Object> appAttributes) {

        // The builder receives these request_ keys. A null previous-response map, as on the first
        // endpoint, is stored as null.
        Map<String, Object> requestOptions = new HashMap<String, Object>();

        /// context URL and endpoint
        requestOptions.put("request_contextURL", url);
        requestOptions.put("request_endPoint", endPoint);

        /// request oldResponseMap
        requestOptions.put("request_preResponseMap", preResponseMap);

        /// application attributes
        requestOptions.put("request_appAttributes", appAttributes);

        /// datamap
        requestOptions.put("request_dataMap", datamap);

        return requestOptions;
    }

    /**
     * @param:endPoint
     * @return:none
     * @function: This operation loads or generates the access token of the Application
     * @purpose: provide the access token to the endpoint and the application attributes
     */

    private void prepareOAuth2AccessToken(EndPoint endPoint) throws Exception {
        // Handles two methods. OAuth2Login loads the stored token JSON, refreshes it through the
        // generator when needed and persists it. OAuthLogin reads a fixed token string. Any other
        // method leaves tokenInfo null and the attributes untouched.
        OAuthToken tokenInfo = null;
        Attributes appAttributes = connectorObject.getAttributes();
        String authtype = (String) appAttributes.get("authenticationMethod");
        if ("OAuth2Login".equals(authtype)) {
            log.debug("Attempting to deserialize access token info...");
            String serializedAccessToken = connectorObject.getEncryptedAttribute("oauth_token_info");
            if (!Util.isEmpty(serializedAccessToken)) {
                // The JSON is read into the SAML token class for the SAML bearer grant and into
                // the base token class otherwise.
                tokenInfo = (OAuthToken) new Gson().fromJson(serializedAccessToken,
                        (Type) (isSamlBearerAssertionGrantType ? SamlAssertionOAuth2Token.class : BaseOAuth2Token.class));
            }
            // For Test Connection the stored token is discarded and not given to the generator, so
            // whether a token is generated rests only on the generator's needsRefresh.
            if ("Test Connection".equalsIgnoreCase(endPoint.getOperationType())) {
                log.debug("Operation is test connection. Setting access token info to NULL to reverify config parameters...");
                tokenInfo = null;
            } else {
                // Initialize token generator
                log.debug("Initializing token generator with existing access token: " + tokenInfo);
                ((BaseTokenClient) tokenGenerator).setToken((BaseOAuth2Token) tokenInfo);
            }
            // Regenerate access token if necessary
            if (tokenGenerator != null && tokenGenerator.needsRefresh()) {
                log.debug("Access token info missing or expired. Generating access token...");
                // A token is generated only when the generator reports that one is needed.
                tokenInfo = tokenGenerator.generateToken();
            }
            log.debug("Access token information is: " + tokenInfo);
            // Provide the access token via the specified placeholder
            Map<String, String> headers = endPoint.getHeader();
            if (headers == null) {
                headers = new HashMap<String, String>();
                endPoint.setHeader(headers);
            }
            // An Authorization header without a $ placeholder is replaced with the access-token
            // placeholder. This changes the endpoint's own header map, so the change stays for
            // later calls with the same endpoint. Example: "Bearer abc" has no $ and is replaced,
            // while "$application.accesstoken$" is left alone.
            if (!headers.containsKey("Authorization") || !headers.get("Authorization").contains("$")) {
                log.debug("Explicitly setting missing authorization header in the endpoint!");
                headers.put("Authorization", "$application.accesstoken$");
            }
            // Also save the OAuth2 token in the config
            if (!Util.isEmpty(connectorObject.getApplication().getId())) {
                log.debug("Saving access token info in application...");
                // Saved even when tokenInfo is null, in which case Gson writes the text null.
                connectorObject.setConnectorState("oauth_token_info", new Gson().toJson(tokenInfo));
                if (tokenInfo != null && !Util.isEmpty(tokenInfo.getRefreshToken())) {
                    connectorObject.setConnectorState("refresh_token", tokenInfo.getRefreshToken());
                    appAttributes.put("refresh_token", tokenInfo.getRefreshToken());
                }
                connectorObject.saveConnectorState();
            }
        } else if ("OAuthLogin".equals(authtype)) {
            log.debug("Attempting to deserialize API token info...");
            String serializedAccessToken = connectorObject.getEncryptedAttribute("accesstoken");
            if (!Util.isEmpty(serializedAccessToken)) {
                // A value with exactly one space is read as type then token; for example "Bearer
                // abc" gives type Bearer and token abc. Any other number of parts uses the first
                // part as the token with the bearer type, so "abc" gives token abc.
                String[] tokenSplit = serializedAccessToken.split(" ");
                tokenInfo = tokenSplit.length == 2 ?
                        new BaseOAuth2Token(tokenSplit[1], tokenSplit[0]) :
                        new BaseOAuth2Token(tokenSplit[0], TokenType.BEARER.toString());
            }
            log.debug("API Token info: " + tokenInfo);
        }
        // Provide the token data in the application attributes
        if (tokenInfo != null) {
            // Stored as type, a space, then token, for example Bearer abc, together with the JSON
            // form of the token.
            appAttributes.put("accesstoken", tokenInfo.getTokenType() + " " + tokenInfo.getAccessToken());
            appAttributes.put("oauth_token_info", new Gson().toJson(tokenInfo));
        }
    }

    /**
     * @function: rule method
     * @purpose:execute the beforeRule
     */

    private EndPoint handleBeforeOperationRule(String ruleType, EndPoint endPoint,
                                               Map<String, Object> preResponseMap, WebServicesClient webserviceClient)
            throws GeneralException {
        XMLObjectFactory xf = XMLObjectFactory.getInstance();
        // The rule receives a clone made by XMLObjectFactory, while the plan logged after the rule
        // is this instance's own field.
        ProvisioningPlan cloneprovPlan = (ProvisioningPlan) xf.clone(provisioningPlan, null);
        Application app = connectorObject.getApplication();
        Map<String, Object> ruleContext = new HashMap<String, Object>();
        EndPoint updatedEndPt = null;
        ruleContext.put("application", app);
        ruleContext.put("requestEndPoint", endPoint);
        ruleContext.put("oldResponseMap", preResponseMap);
        ruleContext.put("restClient", webserviceClient);
        ruleContext.put("provisioningPlan", cloneprovPlan);
        ruleContext.put("log", log);
        if (log.isDebugEnabled()) {
            log.debug("Before Operation Rule Arguments :requestEndPoint : " + endPoint);
            if (preResponseMap != null) {
                log.debug("oldResponseMap" + preResponseMap.toString());
            }
            if (cloneprovPlan != null) {
                log.debug("provisioningPlan" + ProvisioningPlan.getLoggingPlan(cloneprovPlan).toXml());
            }
        }
        try {
            // The rule may return an EndPoint, or a Map with an updatedEndPoint entry and an
            // optional connectorStateMap; any other result leaves the endpoint unchanged.
            Object obj = connectorObject.runRule(ruleType, ruleContext);
            if (provisioningPlan != null) {
                log.debug("provisioningPlanAfter the beforeOperationRule execution"+ProvisioningPlan.getLoggingPlan(provisioningPlan).toXml());
            }
            if (obj instanceof EndPoint) {
                updatedEndPt = (EndPoint) obj;
                log.debug("Updated Endpoint Before Operation Rule:" + updatedEndPt);
            } else if (obj instanceof Map) {
                Map<String, Object> updatedInfoMap = (Map<String, Object>) obj;
                if (log.isTraceEnabled()) {
                    Map<String, Object> filteredInfoMap = WebServiceConnectorUtil.maskEncryptedData(connectorObject.getStringListAttribute("encrypted"), updatedInfoMap);
                    log.debug("Before Operation Rule updatedInfoMap : " +filteredInfoMap);
                }
                updatedEndPt = (EndPoint) ((Map) obj).get("updatedEndPoint");
                // connectorStateMap is removed from the returned map. For an application with an
                // id, each of its entries is written to connector state and saved once.
                Map connectorStateMap = (Map) ((Map) obj).remove("connectorStateMap");
                if (!Util.isEmpty(connectorObject.getApplication().getId()) && !Util.isEmpty(connectorStateMap)) {
                	connectorStateMap.forEach((key, val) -> {
                		connectorObject.setConnectorState((String) key, val);
                	});
                    connectorObject.saveConnectorState();
                    log.debug("Updated connectorStateMap in Before Operation Rule");
                }
            } else {
                log.debug("Before Operation Rule returned invalid information.");
            }

        }catch (Exception e) {
            if (log.isErrorEnabled()) {
                log.error("Exception in the Before Rule: " + e.getMessage(), e);
                log.error("EndPoint: " + endPoint);
            }
            // Rule failures are logged and null is returned unless the matching flag is set:
            // throwBeforeAfterRuleException for aggregation operations, and
            // throwProvBeforeRuleException for all others.
            if (app.getBooleanAttributeValue("throwBeforeAfterRuleException")
                    && WebServiceConnectorUtil.isAggregationOp(endPoint.getOperationType())) {
                throw new GeneralException(e);
            } else if (app.getBooleanAttributeValue("throwProvBeforeRuleException")
                    && !WebServiceConnectorUtil.isAggregationOp(endPoint.getOperationType())) {
                throw new GeneralException(e);
            }
        }
        return updatedEndPt;
    }

    /**
     * @function: method
     * @purpose:method is used for masking the encypted values
     */

    private Map<String, Object> filterEncryptedData(Map<String, Object> updatedInfoMap) {
        /// Filtered Info Map
        Map<String, Object> filteredInfoMap = new HashMap<String, Object>();

        // Keys named in the encrypted attribute, plus password, have non-null values replaced by
        // five asterisks; null values under those keys are left out rather than copied.
        List<String> encryptedAttrs = connectorObject.getStringListAttribute("encrypted");
        encryptedAttrs.add("password");

        updatedInfoMap.forEach((key, val) -> {
            if (!encryptedAttrs.contains(key)) {
                filteredInfoMap.put(key, val);
            } else {
                if(val!=null) {
                    filteredInfoMap.put(key, "*****");
                }
            }
        });

        return filteredInfoMap;
    }

    /**
     * @function: handleAfterOperationRule
     * @purpose:handleAfterOperationRule is used for passing the parsed and raw responses to the after operation rule
     */

    private Map<String, Object> handleAfterOperationRule(String ruleType, EndPoint endPoint,
                                                         List<Map<String, Object>> parsedResponse, String rawResponse, WebServicesClient webserviceClient)
            throws GeneralException {

        Application app = connectorObject.getApplication();
        Map<String, Object> ruleContext = new HashMap<String, Object>();
        Map<String, Object> updatedInfoMap = null;
        ruleContext.put("application", app);
        ruleContext.put("requestEndPoint", endPoint);
        ruleContext.put("processedResponseObject", parsedResponse);
        ruleContext.put("rawResponseObject", rawResponse);
        ruleContext.put("restClient", webserviceClient);
        ruleContext.put("log", log);
        try {
            // Only a Map result is used. Its connectorStateMap entry is removed and persisted as
            // in the before rule, and the rest is returned to the caller, which reads its data
            // entry.
            Object obj = connectorObject.runRule(ruleType, ruleContext);
            if (obj instanceof Map) {
                updatedInfoMap = (Map<String, Object>) obj;
                if (log.isTraceEnabled()) {
                    Map<String, Object> filteredInfoMap = WebServiceConnectorUtil.maskEncryptedData(connectorObject.getStringListAttribute("encrypted"), updatedInfoMap);
                    log.trace("After Operation Rule updatedInfoMap : " + filteredInfoMap);
                }
                Map connectorStateMap = (Map) ((Map) obj).remove("connectorStateMap");
                if (!Util.isEmpty(connectorObject.getApplication().getId()) && !Util.isEmpty(connectorStateMap)) {
                	connectorStateMap.forEach((key, val) -> {
                		connectorObject.setConnectorState((String) key, val);
                	});
                	
                    connectorObject.saveConnectorState();
                    log.debug("Updated connectorStateMap in After Operation Rule");
                }
            } else {
                log.debug("After Operation Rule returned invalid information.");
            }
        } catch (Exception e) {
            if (log.isErrorEnabled()) {
                log.error(new StringBuilder("Exception in the After Rule").append(e.getMessage()).toString(), e);
                log.error(new StringBuilder("EndPoint : ").append(endPoint).toString());
                log.error(new StringBuilder("Raw response : ").append(rawResponse).toString());
                if (parsedResponse != null) {
                    log.error(new StringBuilder("Parsed response : ").append(parsedResponse.toString()).toString());
                }
            }
            // throwBeforeAfterRuleException governs aggregation, and throwProvAfterRuleException
            // governs all other operations.
            if ((app.getBooleanAttributeValue("throwBeforeAfterRuleException")
                    && WebServiceConnectorUtil.isAggregationOp(endPoint.getOperationType()))
                    || (app.getBooleanAttributeValue("throwProvAfterRuleException")
                    && !WebServiceConnectorUtil.isAggregationOp(endPoint.getOperationType()))) {
                throw new GeneralException(e);
            }
        }
        // Null when the rule returned no map, or when it failed and the throw flags were off.
        return updatedInfoMap;
    }

    /**
     * @function: parseResourceObject method
     * @purpose:parseResourceObject method is used for extracting the resource objects
     */
    private List<Map<String, Object>> parseResourceObject(HttpResponseParser connObj, Object elementList,
                                                          Map<String, String> xpathMap, boolean isFirst, String operationType, Map<Integer, EndPoint> sortedEndPointlist,
                                                          Map<String, Object> dataMap) throws ConnectorException {

        // Each returned object is kept even when a child endpoint fails for it, so aggregation can
        // yield partial objects; only a failure of the parser itself aborts the whole list.
        List<Map<String, Object>> roList = new ArrayList<Map<String, Object>>();
        try {
            roList = connObj.getResourceObject(xpathMap, elementList);
            if (!Util.isEmpty(roList)) {
                boolean addResourceObject = true;
                for (Map<String, Object> ro : roList) {
                    int index = 0;
                    addResourceObject = true;
                    // Child endpoints run only on the top-level call. The index skips the first
                    // entry in the map's order, which is the endpoint that produced these objects.
                    // For n endpoints and m objects this makes m times (n-1) extra requests.
                    if (isFirst) {
                        for (Map.Entry<Integer, EndPoint> entry : sortedEndPointlist.entrySet()) {
                            EndPoint endPoint = entry.getValue();
                            if (index >= 1) {
                                try {
                                    // Does nothing for non-aggregation operations, so for them
                                    // this loop makes no requests.
                                    executeAggregationEndPoint(operationType, endPoint, ro, sortedEndPointlist, dataMap);
                                } catch (Exception e) {
                                    addResourceObject = false;
                                    if (log.isErrorEnabled()) {
                                        log.error(operationType + " Failed for child Url " + endPoint.getContextUrl()
                                                + operationType + " request Details : " + endPoint);
                                    }
                                }
                            }
                            index++;
                        }
                    }
                    if (!addResourceObject) {
                        // Debug log for partial resource objects
                        log.debug("Adding Partial resource object as exception occurred : " + ro);
                    }

                    // Applied to every object, partial ones included.
                    WebServiceConnectorUtil.enableLockResourceObject(this.webServiceApp, ro);
                }
            }
        } catch (Exception e) {
            log.error("Exception occurred in parseResourceObject : " + e.getMessage());
            throw new ConnectorException(e.getMessage(), e);
        }
        return roList;
    }

    /**
     * @function: executeAggregationEndPoint
     * @purpose:execute the aggregation operations from first endpoint
     */

    private void executeAggregationEndPoint(String operationType, EndPoint endPoint,
                                            Map<String, Object> resourceObjMap, Map<Integer, EndPoint> sortedEndPointlist, Map<String, Object> dataMap)
            throws Exception {
        // Runs the child request with the parent object as its previous-response map and isFirst
        // false. The first element of the child's result is then merged into the parent,
        // overwriting keys that are equal.
        if (WebServiceConnectorUtil.isAggregationOp(operationType)) {
            Object responseObject = executeRequest(endPoint, resourceObjMap, false, operationType, sortedEndPointlist,
                    dataMap);
            List<Map<String, Object>> responseObjectList = (List<Map<String, Object>>) responseObject;
            if (responseObjectList != null && !responseObjectList.isEmpty()) {
                resourceObjMap.putAll((Map<String, ? extends Object>) responseObjectList.get(0));
            }
        }
    }

    /**
     * @function: getRestService method
     * @purpose:used for initializing the REST Client
     */

    private WebServicesClient getRestService(EndPoint requestEndpoint) throws Exception {
        /* used for getting trust, keyspec store values */
        if (isDebugEnabled) {
            log.debug("Base URL + Context URL is: " + requestEndpoint.getLoggingUrl());
        }

        // A new client on each call; executeRequest calls this twice per pass so that the client
        // matches the final endpoint.
        WebServicesClient webServiceClient = new WebServicesClient();

        Map<String, String> config = new HashMap<String, String>();
        Attributes configAttrs = connectorObject.getAttributes();
        
        String authtype = (String) configAttrs.get("authenticationMethod");
        log.debug("Auth login method type :: " + authtype);
        // Only BasicLogin takes username and password from the application attributes, and only
        // when both are non-empty.
        if (Util.isNotNullOrEmpty(authtype) && authtype.equals("BasicLogin")) {
            String username = (String) configAttrs.get("username");
            String password = (String) configAttrs.get("password");

            if (Util.isNotNullOrEmpty(username) && Util.isNotNullOrEmpty(password)) {
                config.put("username", username);
                config.put("password", password);
            }
        }
        
        prepareWebServiceClient(webServiceClient, config, configAttrs, requestEndpoint);
        return webServiceClient;
    }
    
    private void prepareWebServiceClient(WebServicesClient webServiceClient, Map<String, String> config,
                                       Attributes<String, Object> configAttrs, EndPoint requestEndPoint) throws Exception {

        // Certificate, host, cookie and mode settings are copied as strings, and absent values are
        // put as null.
        config.put("clientCertificate", (String) configAttrs.get("clientCertificate"));
        config.put("clientKeySpec", (String) configAttrs.get("clientKeySpec"));

        config.put("trustAllCerts", (String) configAttrs.get("trustAllCerts"));
        config.put("allowAllHosts", (String) configAttrs.get("allowAllHosts"));
        config.put("httpCookieSpecsStandard", (String) configAttrs.get("httpCookieSpecsStandard"));
        String timeoutInSeconds = (String) configAttrs.get("timeoutInSeconds");
        // Trimmed, so " 30 " becomes "30"; an empty value is left out.
        if (Util.isNotNullOrEmpty(timeoutInSeconds)) {
            config.put("timeoutInSeconds", timeoutInSeconds.trim());
        }
        Boolean isDevelopmentMode = configAttrs.getBoolean("isDevelopmentMode");
        // The Boolean is stored as the text true or false in the client config.
        config.put("isDevelopmentMode", isDevelopmentMode.toString());
        
        Boolean disableCookies = configAttrs.getBoolean("disableCookies");
        config.put("disableCookies", disableCookies.toString());

        config.put("encryptedValues", Util.otos(requestEndPoint.getEncryptedAttrValues()));
        config.put("operationType", requestEndPoint.getOperationType());
        // configure runs only when the endpoint has a full URL; without one the client is returned
        // without this configuration.
        if (Util.isNotNullOrEmpty(requestEndPoint.getFullUrl())) {
            config.put("url", requestEndPoint.getFullUrl());
            webServiceClient.configure(config);
        }
    }

}
