package branobex.connector.webservices.v2;

import connector.common.JsonUtil;
import connector.common.Util;
import connector.common.http.client.HttpRequestWrapper;
import connector.common.http.client.HttpResponseWrapper;
import connector.common.logging.ConnectorLogger;
import connector.common.logging.Untraced;
import connector.sdk.webservices.EndpointConfig;
import connector.sdk.webservices.ExecutionMediator;
import connector.sdk.webservices.Partition;
import connector.sdk.webservices.exception.WebServicesSdkException;
import connector.sdk.webservices.exception.WebServicesSdkRequestException;
import connector.sdk.webservices.paging.BasePagingProcessor;
import connector.sdk.webservices.paging.PagingConstants;
import connector.sdk.webservices.paging.impl.GenericExpressionPagingProcessor;
import connector.sdk.webservices.resource.MergeResourceByIdStrategy;
import connector.sdk.webservices.resource.Resource;
import connector.sdk.webservices.resource.ResourceResolutionStrategy;

import java.net.MalformedURLException;
import java.net.URL;
import java.security.NoSuchAlgorithmException;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

import branobex.connector.webservices.EndPoint;
import branobex.connector.webservices.WebServiceConnectorUtil;
import branobex.connector.webservices.WebServicesClient;
import branobex.connector.webservices.WebServicesConnector;
import branobex.connector.webservices.paging.PaginationInfo;
import branobex.connector.webservices.paging.WebServicesPaginator;
import branobex.object.Application;
import branobex.object.Attributes;
import branobex.object.ProvisioningPlan;
import branobex.tools.GeneralException;
import branobex.tools.xml.XMLObjectFactory;

/**
 * This is a derivative version of RequestOrchestrator that has been updated to use paging related structures and information fetched from V1. 
 * It also allows for customizing the child endpoint processor in order to modify how aggregation endpoints are handled.
 */
public class RequestOrchestratorV2 extends ExecutionMediator {

    private static final ConnectorLogger LOGGER = ConnectorLogger.getLogger(RequestOrchestratorV2.class);
    private WebServicesConnector webServicesConnector;
    private ProvisioningPlan provisioningPlan;
    private Partition partition;
    private WebServicesClient webServiceClient;
    /**
     * Keyed by endpoint identifier. processBeforeRequest replaces the entry for each request.
     */
    private Map<String, EndPoint> v1EndpointCache;
    private Map<String, PaginationInfo> v1PagingInfoCache;

    public RequestOrchestratorV2(WebServicesConnector webServicesConnector, Map<String, Object> decryptedAppAttrs,
            Map<String, EndPoint> v1EndpointCache) throws Exception {
        this(webServicesConnector, null, decryptedAppAttrs, v1EndpointCache, null);
    }

    public RequestOrchestratorV2(WebServicesConnector webServicesConnector, ProvisioningPlan provisioningPlan,
            Map<String, Object> decryptedAppAttrs, Map<String, EndPoint> v1EndpointCache, Partition partition)
            throws Exception {
        super(decryptedAppAttrs, partition);
        this.v1PagingInfoCache = new HashMap<String, PaginationInfo>();
        this.partition = partition;
        this.webServicesConnector = webServicesConnector;
        this.provisioningPlan = provisioningPlan;
        this.webServiceClient = prepareClient(webServicesConnector);
        this.v1EndpointCache = v1EndpointCache;
        // Replaces the default child processor so that child endpoints with an evaluation pattern
        // are run once per chunk of parent resources.
        this.setChildEndpointProcessor(new CustomChildEndpointProcessor());

        if (webServicesConnector.getAttributes().getBoolean("isDevelopmentMode")) {
            enableTroubleshooting();
        }
    }

    private WebServicesClient prepareClient(final WebServicesConnector webServicesConnector) throws Exception {
        final Attributes configAttrs = webServicesConnector.getAttributes();
        final Map<String, Object> config = new HashMap<>();
        final String authtype = (String) configAttrs.get("authenticationMethod");
        // Credentials are added only for "BasicLogin", and only when both username and password
        // are non-empty.
        if (Util.isNotNullOrEmpty(authtype) && authtype.equals("BasicLogin")) {
            final String username = (String) configAttrs.get("username");
            final String password = (String) configAttrs.get("password");
            if (Util.isNotNullOrEmpty(username) && Util.isNotNullOrEmpty(password)) {
                config.put("username", username);
                config.put("password", password);
            }
        }

        // These values are copied as they are, nulls included, and the client reads them under the
        // same keys.
        config.put("clientCertificate", (String) configAttrs.get("clientCertificate"));
        config.put("clientKeySpec", (String) configAttrs.get("clientKeySpec"));
        config.put("trustAllCerts", (String) configAttrs.get("trustAllCerts"));
        config.put("allowAllHosts", (String) configAttrs.get("allowAllHosts"));
        config.put("httpCookieSpecsStandard", (String) configAttrs.get("httpCookieSpecsStandard"));

        final String timeoutInSeconds = (String) configAttrs.get("timeoutInSeconds");
        if (Util.isNotNullOrEmpty(timeoutInSeconds)) {
            // The timeout is trimmed, and it is left out when empty so the client falls back to
            // its own default.
            config.put("timeoutInSeconds", timeoutInSeconds.trim());
        }

        final Boolean isDevelopmentMode = configAttrs.getBoolean("isDevelopmentMode");
        config.put("isDevelopmentMode", isDevelopmentMode.toString());

        final Boolean disableCookies = configAttrs.getBoolean("disableCookies");
        config.put("disableCookies", disableCookies.toString());

        final String url = configAttrs.getString("genericWebServiceBaseUrl");
        if(Util.isNotNullOrEmpty(url)) {
            config.put("url", url);
        }

        final WebServicesClient webServiceClient = new WebServicesClient();
        webServiceClient.configure(config);

        return webServiceClient;
    }

    @Override
    protected HttpRequestWrapper prepareRequest(EndpointConfig endpointConfig,
                                                Map<String, Object> applicationAttributes, Map<String, Object> planAttributes,
                                                Map<String, Object> previousResponse, Partition partition) throws WebServicesSdkRequestException,
            CloneNotSupportedException {
        HttpRequestWrapper requestWrapper = super.prepareRequest(endpointConfig, applicationAttributes, planAttributes, previousResponse, partition);

        // Paging info exists only after processPagingLogicAndUpdateEndpoint has stored an entry,
        // so requests with no entry under this identifier go out exactly as the SDK built them.
        PaginationInfo v1Pagingnation = this.v1PagingInfoCache.get(endpointConfig.getEndpointIdentifier());
        if (v1Pagingnation == null) {
            LOGGER.debug(() -> "Request without updating V1 endpoint related paging information: " + requestWrapper);
            return requestWrapper;
        }

        EndPoint v1Endpoint = (EndPoint) v1Pagingnation.getEndpoint();
        // Later pages use the URL and body of the V1 endpoint, as updated by the paging steps,
        // instead of the SDK's own values.
        requestWrapper.setUrl(v1Endpoint.getFullUrl());

        Object body = null;
        Map bodyData = v1Endpoint.getBody();
        if (!Util.isEmpty(bodyData)) {
            body = "formData".equals(bodyData.get("bodyFormat")) ?
                    bodyData.get("bodyFormData"):
                    bodyData.get("jsonBody");
        }
        requestWrapper.setPayload(body);

        Map v1Headers = v1Endpoint.getHeader();
        if (!Util.isEmpty(v1Headers)) {
            GenericExpressionPagingProcessor pagingProcessor = (GenericExpressionPagingProcessor) endpointConfig.getPagingProcessor();
            for (Object key : v1Headers.keySet()) {
                Object value = v1Headers.get(key);
                // Null header values and the Authorization header are never copied from the V1
                // endpoint, so the authorization header stays as the SDK set it.
                if (value == null || "Authorization".equals(key)) {
                    continue;
                }

                // only headers referenced by a paging step are carried over
                boolean containsHeaderPlaceholder = !pagingProcessor.getPagingSteps().stream()
                    .noneMatch(s -> s.trim().startsWith("$requestHeaders." + key + "$"));

                // For example, a step starting with "$requestHeaders.X-Offset$" carries the
                // X-Offset header over. Headers whose value is blank after trimming are still
                // skipped.
                if (containsHeaderPlaceholder) {
                    String headerValue = value instanceof String ? (String)value : String.valueOf(value);
                    if (!headerValue.trim().isEmpty()) {
                        requestWrapper.getHeaders().put((String)key, headerValue);
                    }
                }
            }
        }

        LOGGER.debug(() -> "Request after updating V1 endpoint related paging information: " + requestWrapper);

        return requestWrapper;
    }

    @Override
    protected boolean processPagingLogicAndUpdateEndpoint(EndpointConfig endpoint,
                                                          HttpResponseWrapper responseWrapper, PagingConstants.PaginatorType paginatorType) {
        EndPoint v1Endpoint = this.v1EndpointCache.get(endpoint.getEndpointIdentifier());
        // An endpoint with no paging steps ends paging after its first response, and the method
        // returns true.
        if (Util.isEmpty(v1Endpoint.getPaginationSteps())) {
            LOGGER.debug(() -> "No paging steps defined for endpoint ''"
                    + v1Endpoint.getUniqueNameForEndPoint() + "'', terminating paging...");
            endpoint.getPagingProcessor().setTerminate(true);
            return true;
        }
        String previousDataHash;
        PaginationInfo v1EndpointPagingInfo = this.v1PagingInfoCache.get(v1Endpoint.getUniqueNameForEndPoint());
        // Paging info for each endpoint is created on the first response and reused for later
        // pages, keyed by the endpoint's unique name.
        if (v1EndpointPagingInfo == null) {
            v1EndpointPagingInfo = new PaginationInfo();
            v1EndpointPagingInfo.setApplication(this.webServicesConnector.getApplication());
            v1EndpointPagingInfo.setEndpoint(v1Endpoint);
            v1PagingInfoCache.put(v1Endpoint.getUniqueNameForEndPoint(), v1EndpointPagingInfo);
        }
        v1EndpointPagingInfo.setResponseBody(responseWrapper.getResponse());
        v1EndpointPagingInfo.setResponseHeaders(responseWrapper.getHeaders());

        previousDataHash = v1EndpointPagingInfo.getDataHash();
        LOGGER.debug(() -> "==> Begin processing paging logic for endpoint: " + endpoint.getEndpointIdentifier());
        WebServicesPaginator paginator = new WebServicesPaginator(branobex.connector.webservices.paging.PagingConstants.PaginatorType
                .valueOf(paginatorType.toString()), v1EndpointPagingInfo);

        // The regex "\\\n" is an escaped newline, so the steps text is split into one paging step
        // per line and the steps are evaluated in that order.
        paginator.evaluate(v1Endpoint.getPaginationSteps().split("\\\n"));

        if (v1EndpointPagingInfo.isTerminate()) {
            LOGGER.debug(() -> "==> Paging will be terminated for endpoint: " + endpoint.getEndpointIdentifier());
        } else {

            String currentDataHash;
            try {
                LOGGER.debug(() -> "==> Calculating data hash value for endpoint: " + endpoint.getEndpointIdentifier());
                currentDataHash = calculateDataHash(responseWrapper.getResponse());
            } catch (NoSuchAlgorithmException e) {
                throw new WebServicesSdkException(e);
            }

            // An empty previous hash means this is the first page, so the hash check can only stop
            // paging from the second page on. If a page hashes the same as the one before it,
            // paging stops here even if the steps asked to continue, so a server that keeps
            // returning the same page cannot cause an endless loop.
            if (!Util.isEmpty(previousDataHash) && previousDataHash.equals(currentDataHash)) {
                v1EndpointPagingInfo.setTerminate(true);
                LOGGER.debug(() -> "==> Data hash is same. Paging will be terminated for endpoint: "
                        + endpoint.getEndpointIdentifier());
            } else {
                try {
                    // Stores the hash of this page in the paging info, so the next call compares
                    // against it through getDataHash.
                    v1EndpointPagingInfo.calculateDataHash();
                } catch (NoSuchAlgorithmException e) {
                    throw new WebServicesSdkException(e.getMessage(), e);
                }
                LOGGER.debug(() -> "==> Paging will continue for endpoint: " + endpoint.getEndpointIdentifier());
            }
        }

        // The result of the V1 paginator is copied onto the SDK paging processor: its hash, its
        // terminate flag and its variables. The next request is built from these values, and the
        // returned flag is the processor's terminate flag.
        BasePagingProcessor pagingProcessor = endpoint.getPagingProcessor();
        pagingProcessor.setDataHash(v1EndpointPagingInfo.getDataHash());
        pagingProcessor.setTerminate(v1EndpointPagingInfo.isTerminate());
        pagingProcessor.getVariableMap().putAll(v1EndpointPagingInfo.getVariableMap());

        LOGGER.debug(() -> "==> Paging logic processing ended for endpoint ''"
                + endpoint.getEndpointIdentifier() + "''. Paging terminated: " + pagingProcessor.isTerminate());

        return pagingProcessor.isTerminate();
    }

    @Override
    protected Map<String, Object> processBeforeRequest(EndpointConfig endpointConfig,
                                                       Map<String, Object> previousResponse, Map<String, Object> applicationAttributes,
                                                       Map<String, Object> planAttributes, Partition partition, HttpRequestWrapper httpRequestWrapper) {

        // update the v1 endpoint related info with the request info, then run
        // the before rule
        EndPoint v1Endpoint;
        try {
            // The clone is filled with this request's URL, headers and body and then given to the
            // before rule. It replaces the cache entry at the end of this method, so later calls
            // for this endpoint see the state of the latest request.
            v1Endpoint = (EndPoint) this.v1EndpointCache.get(endpointConfig.getEndpointIdentifier()).clone();
        } catch (CloneNotSupportedException e) {
            LOGGER.error(() -> "Unable to clone configuration for endpoint: " + endpointConfig.getEndpointIdentifier());
            throw new WebServicesSdkException(e);
        }

        String baseUrl = (String) applicationAttributes.get("genericWebServiceBaseUrl");

        String fullUrl = httpRequestWrapper.getUrl();
        v1Endpoint.setFullUrl(fullUrl);
        // Context URL is the full URL with the base URL removed. For example, base "B" and full
        // URL "B/users?offset=50" give "/users?offset=50".
        v1Endpoint.setContextUrl(fullUrl.replace(baseUrl, ""));
        v1Endpoint.setHeader(httpRequestWrapper.getHeaders());

        Object bodyObject = httpRequestWrapper.getPayload();

        Map v1EpBody = v1Endpoint.getBody();
        // The payload is stored under the same key that prepareRequest and the block below read it
        // from: "bodyFormData" for form data, "jsonBody" for everything else.
        if ("formData".equals(v1EpBody.get("bodyFormat"))) {
            v1EpBody.put("bodyFormData", bodyObject);
        } else {
            v1EpBody.put("jsonBody", bodyObject);
        }

        String beforeOpRule = v1Endpoint.getBeforeRule();
        if (Util.isNotNullOrEmpty(beforeOpRule)) {
            try {
                EndPoint updatedV1Endpoint = handleBeforeOperationRule(beforeOpRule, v1Endpoint, previousResponse,
                        this.webServiceClient, partition);
                if (updatedV1Endpoint != null) {
                    v1Endpoint = updatedV1Endpoint;
                }

                // The rule's HTTP method name is upper-cased to match the enum constant. A name
                // that is not a constant makes valueOf throw IllegalArgumentException.
                httpRequestWrapper
                        .setType(HttpRequestWrapper.Type.valueOf(v1Endpoint.getHttpMethodType().toUpperCase()));
                httpRequestWrapper.setUrl(v1Endpoint.getFullUrl());

                final Map updatedHeaders = v1Endpoint.getHeader();
                // Headers from the endpoint overwrite request headers that have the same name, and
                // request headers missing from the map are kept. Every value is cast to String.
                if (!Util.isEmpty(updatedHeaders)) {
                    updatedHeaders.keySet().stream()
                            .forEach(key -> httpRequestWrapper.getHeaders().put((String) key, (String) updatedHeaders.get(key)));
                }

                Map bodyMap = v1Endpoint.getBody();
                if (!Util.isEmpty(bodyMap)) {
                    Object body = "formData".equals(bodyMap.get("bodyFormat")) ?
                            bodyMap.get("bodyFormData") :
                            bodyMap.get("jsonBody");
                    // Map bodies are passed on unchanged. Any other non-null body is sent as its
                    // toString value.
                    httpRequestWrapper.setPayload(body != null && !(body instanceof Map) ? body.toString() : body);
                }

            } catch (GeneralException e) {
                String errMsg = MessageFormat.format("Error executing before operation rule for endpoint ''{0}'': {1}", v1Endpoint.getUniqueNameForEndPoint(), e.getMessage());
                LOGGER.error(()->errMsg, e);
                // The checked rule exception is wrapped in a RuntimeException because this
                // override declares none, and the same message is used for the log and the
                // exception.
                throw new RuntimeException(errMsg, e);
            }
        }

        // Stored even when no before rule ran, so the cache always holds the latest request
        // details.
        v1EndpointCache.put(endpointConfig.getEndpointIdentifier(), v1Endpoint);

        return Collections.emptyMap();
    }

    @Override
    protected Map<String, Object> processAfterRequest(EndpointConfig endpointConfig,
                                                      List<Resource> currentResourceObjects, Map<String, Object> applicationAttributes,
                                                      Partition partition) {

        List<Map<String, Object>> convertedResources = new ArrayList<>();
        if (currentResourceObjects != null) {
            currentResourceObjects.stream().forEach(resource -> convertedResources.add(resource));
        }

        EndPoint v1Endpoint = this.v1EndpointCache.get(endpointConfig.getEndpointIdentifier());
        // The client's response headers are replaced with those of this response, so the after
        // rule's restClient sees only the current response's headers.
        this.webServiceClient.getResponseHeaders().clear();
        this.webServiceClient.getResponseHeaders().putAll(endpointConfig.getRawResponse().getHeaders());
        String afterOpRule = v1Endpoint.getAfterRule();
        if (Util.isNotNullOrEmpty(afterOpRule)) {
            try {
                Map afterRuleResponse = handleAfterOperationRule(afterOpRule, v1Endpoint, convertedResources,
                        endpointConfig.getRawResponse().getResponse(), this.webServiceClient);

                boolean roListUpdated = false;
                if (!Util.isEmpty(afterRuleResponse)) {
                    @SuppressWarnings("unchecked")
                    List<Map<String, Object>> updatedResources = (List<Map<String, Object>>) afterRuleResponse
                            .get("data");
                    if (!Util.isEmpty(updatedResources)) {
                        // When the rule returns a non-empty "data" list, that list replaces the
                        // resource objects. Otherwise they are rebuilt as Resource copies of
                        // convertedResources, which holds the same map objects the rule received,
                        // so any changes the rule made to them are kept.
                        currentResourceObjects.clear();
                        updatedResources.stream().forEach(updatedResource -> {
                            Resource r = new Resource();
                            r.putAll(updatedResource);
                            currentResourceObjects.add(r);
                        });
                        roListUpdated = true;
                    }
                }

                if (!roListUpdated) {
                    currentResourceObjects.clear();
                    convertedResources.stream().forEach(resource -> {
                        Resource r = new Resource();
                        r.putAll(resource);
                        currentResourceObjects.add(r);

                    });
                }
            } catch (GeneralException e) {
                LOGGER.error(() -> "Error executing after operation rule for endpoint ''" +
                        v1Endpoint.getUniqueNameForEndPoint() + "'': " + e.getMessage(), e);
                throw new RuntimeException(e.getMessage(), e);
            }
        }
        // Returns null on every path. The resource objects are changed in place instead.
        return null;
    }

    @Override
    @Untraced
    protected List<Resource> processResources(EndpointConfig endpoint, HttpResponseWrapper responseWrapper) {
        // Values are normalized after the parent has parsed the resources. Maps become JSON
        // strings, list elements that are maps become JSON strings, other non-null values become
        // strings (for example Integer 5 becomes "5"), and nulls are left as they are.
        List<Resource> resources = super.processResources(endpoint, responseWrapper);
        // convert map-like values to json
        if (!Util.isEmpty(resources)) {
            for (Resource resource : resources) {
                // setValue on an entry is not a structural change, so updating values while
                // iterating is allowed here.
                for (Map.Entry<String, Object> entry : resource.entrySet()) {
                    Object value = entry.getValue();
                    if (value instanceof Map) {
                        entry.setValue(JsonUtil.toJson(value));
                    } else if (value instanceof List) {
                        List<Object> convertedValues = new ArrayList<>();
                        ((List) value).stream().forEach(v -> {
                            if (v instanceof Map) {
                                convertedValues.add(JsonUtil.toJson(v));
                            } else {
                                convertedValues.add(v);
                            }
                        });
                        entry.setValue(convertedValues);
                    } else if (value != null) {
                        entry.setValue(String.valueOf(value));
                    }
                }

                // If configured at application level, add the lock status
                // information to the resource object
                WebServiceConnectorUtil.enableLockResourceObject(webServicesConnector.getApplication(), resource);
            }
        }

        return resources;

    }

    /**
     * Calls the associated after operation rule for the specified endpoint.
     *
     * @param ruleType
     *            the string identifier for the after operation rule.
     * @param endPoint
     *            the endpoint that will be processed.
     * @param parsedResponse
     *            the parsed json response from executing the endpoint.
     * @param rawResponse
     *            the raw json response retrieved from executing the endpoint.
     * @param webserviceClient
     *            the web services client that executed the REST request(s).
     * @return the map returned by the rule, or null if the rule did not
     *         return a map.
     * @throws GeneralException
     *             if the rule fails and the application is configured to
     *             throw on rule errors.
     */
    private Map<String, Object> handleAfterOperationRule(String ruleType, EndPoint endPoint, List<Map<String, Object>> parsedResponse,
                                                         String rawResponse, WebServicesClient webserviceClient) throws GeneralException {
        final Application app = this.webServicesConnector.getApplication();
        final Map<String, Object> ruleContext = new HashMap<>();
        Map<String, Object> updatedInfoMap = null;
        ruleContext.put("application", app);
        ruleContext.put("requestEndPoint", endPoint);
        ruleContext.put("processedResponseObject", parsedResponse);
        ruleContext.put("rawResponseObject", rawResponse);
        ruleContext.put("restClient", webserviceClient);
        Logger log = LogManager.getLogger(RequestOrchestratorV2.class);
        ruleContext.put("log", log);
        try {
            //Disable verbose rule logging for rule call
            webServiceClient.setRuleLogDisabled(true);
            // Rule logging is turned off only while the rule runs. The finally block turns it back
            // on even when the rule throws.
            Object obj = this.webServicesConnector.runRule(ruleType, ruleContext);
            if (obj instanceof Map) {
                updatedInfoMap = (Map<String, Object>) obj;
                Map maskedInfoMap = WebServiceConnectorUtil.maskEncryptedData(webServicesConnector.getStringListAttribute("encrypted"), updatedInfoMap);
                LOGGER.debug(() -> "Updated info map after operation rule post-processing: " + maskedInfoMap);
                // if there are any state variables, update connector's state. This
                // is usually used to maintain counter for paging around an endpoint
                Map<String, Object> connectorStateMap = (Map<String, Object>) updatedInfoMap
                        .remove("connectorStateMap");
                if (!Util.isEmpty(this.webServicesConnector.getApplication().getId()) && !Util.isEmpty(connectorStateMap)) {
                    connectorStateMap.forEach((key, val) -> {
                        this.webServicesConnector.setConnectorState(key, val);
                    });
                    this.webServicesConnector.saveConnectorState();
                    LOGGER.debug(() -> "Connector state map has been updated via after operation rule");
                }
            } else {
                LOGGER.warn(() -> "After operation rule returned invalid information for endpoint: " + endPoint.getUniqueNameForEndPoint());
            }
        }
        // catch and log exception if occurs while running the after rule
        catch (Exception e) {
            String loggableParsedResponse = Util.isEmpty(parsedResponse) ? "-" : parsedResponse.toString();
            LOGGER.error(() -> "Exception encountered while executing after rule.\n" +
                    "Endpoint: " + endPoint.getUniqueNameForEndPoint() + "\n" +
                    "Raw Response: " + rawResponse + "\n" +
                    "Parsed Response:" + loggableParsedResponse + "\n" +
                    "Exception Message: " + e.getMessage(), e);
            //If config is setup to throw exception on validation, throw exception from here to fail account aggregation
            if ((app.getBooleanAttributeValue("throwBeforeAfterRuleException") && WebServiceConnectorUtil.isAggregationOp(endPoint.getOperationType())) ||
                    (app.getBooleanAttributeValue("throwProvAfterRuleException") && !WebServiceConnectorUtil.isAggregationOp(endPoint.getOperationType())) ) {
                throw new GeneralException(e);
            }
        } finally {
            webServiceClient.setRuleLogDisabled(false);
        }
        return updatedInfoMap;
    }

    @SuppressWarnings("unchecked")
    private EndPoint handleBeforeOperationRule(String ruleType, EndPoint endPoint, Map<String, Object> preResponseMap,
                                               WebServicesClient webserviceClient, Partition partition) throws GeneralException {
        final Application app = this.webServicesConnector.getApplication();
        final Map<String, Object> ruleContext = new HashMap<>();
        EndPoint updatedEndPt = null;
        ruleContext.put("application", app);
        ruleContext.put("requestEndPoint", endPoint);
        ruleContext.put("oldResponseMap", preResponseMap);
        ruleContext.put("restClient", webserviceClient);
        ruleContext.put("partition", partition);
        XMLObjectFactory xf = XMLObjectFactory.getInstance();
        // The rule gets a clone of the plan made by XMLObjectFactory, not the connector's own plan
        // object.
        ProvisioningPlan cloneprovPlan = (ProvisioningPlan) xf.clone(this.provisioningPlan, null);
        ruleContext.put("provisioningPlan", cloneprovPlan);
        Logger log = LogManager.getLogger(RequestOrchestratorV2.class);
        ruleContext.put("log", log);
        // Computed before the lambda because a lambda can only capture effectively final locals.
        String loggablePreResponseMap = preResponseMap != null ? preResponseMap.toString() : null;
        LOGGER.debug(() -> "BEFORE OPERATION RULE ARGUMENTS:\nRequest Endpoint: " + endPoint + "\nResponse: " + loggablePreResponseMap);
        try {
            //Disable verbose rule logging for rule call
            webServiceClient.setRuleLogDisabled(true);
            Object obj = this.webServicesConnector.runRule(ruleType, ruleContext);
            // The rule may return either an EndPoint directly or a map that holds one under
            // "updatedEndPoint". With any other result, or a map without that key, null is
            // returned and the caller keeps its own endpoint.
            if (obj instanceof EndPoint) {
                updatedEndPt = (EndPoint) obj;
                EndPoint loggableUpdatedEndPt = updatedEndPt;
                LOGGER.debug(()->"Updated endpoint before operation rule post-processing: " + loggableUpdatedEndPt);
            } else if (obj instanceof Map) {
                Map<String, Object> updatedInfoMap = (Map<String, Object>) obj;
                Map filteredInfoMap = WebServiceConnectorUtil.maskEncryptedData(webServicesConnector.getStringListAttribute("encrypted"), updatedInfoMap);
                LOGGER.debug(() -> "Updated info map before operation rule post-processing: " + filteredInfoMap);
                // the rule may return the updated endpoint inside the map
                updatedEndPt = (EndPoint) ((Map) obj).get("updatedEndPoint");
                // if there are any state variables, update connector's state.
                // This
                // is usually used to maintain counter for paging around an
                // endpoint
                Map<String, Object> connectorStateMap = (Map<String, Object>) ((Map) obj).remove("connectorStateMap");
                if (!Util.isEmpty(this.webServicesConnector.getApplication().getId()) && !Util.isEmpty(connectorStateMap)) {
                    connectorStateMap.forEach((key, val) -> {
                        this.webServicesConnector.setConnectorState(key, val);
                    });
                    this.webServicesConnector.saveConnectorState();
                    LOGGER.debug(() -> "Connector state map has been updated via before operation rule");
                }
            } else {
                LOGGER.warn(() -> "Before operation rule returned invalid information for endpoint: "
                        + endPoint.getUniqueNameForEndPoint());
            }
        } catch (Exception e) {
            LOGGER.error(() -> "Exception encountered while executing before rule.\n" +
                    "Endpoint: " + endPoint.getUniqueNameForEndPoint() + "\n" +
                    "Exception Message: " + e.getMessage(), e);
            //If config is setup to throw exception on validation, throw exception from here to fail operation execution
            if ((app.getBooleanAttributeValue("throwBeforeAfterRuleException") && WebServiceConnectorUtil.isAggregationOp(endPoint.getOperationType())) ||
                    (app.getBooleanAttributeValue("throwProvBeforeRuleException") && !WebServiceConnectorUtil.isAggregationOp(endPoint.getOperationType())) ) {
                throw new GeneralException(e);
            }
        } finally {
            webServiceClient.setRuleLogDisabled(false);
        }

        return updatedEndPt;
    }

    /**
     * Use this mechanism when the endpoint includes aggregation evaluation patterns (e.g. evaluation pattern calculations on the url or body of the request)
     * similar to aggregation in the V1 version of this connector. These perform scripted evaluation of the endpoint context (body or url) based on the previous response and merge
     * the results with the parent endpoint resource object(s)
     *
     */
    private class CustomChildEndpointProcessor extends ExecutionMediator.DefaultChildEndpointProcessor {

        /**
         * Process the child endpoint extracting the entity data
         * and merge it back into the entity data of the parent.
         * @param parentEndPointResources - The parent end point entities
         * @param partition - The partition being processed, may be null
         * @return Updated the parent end point entities.
         * @throws CloneNotSupportedException - If an endpoint configuration cannot be cloned.
         */
        @Override
        @SuppressWarnings("unchecked")
        public List<Resource> process(List<Resource> parentEndPointResources, final Partition partition) throws CloneNotSupportedException {
            if( !Util.isEmpty(endpoint.getChildEndpoints()) ){
                for( EndpointConfig childEndpoint : endpoint.getChildEndpoints() ) {
                    // Endpoints without an evaluation pattern are handled by the default processing.
                    EvaluationPattern evalPattern = findEvaluationPattern(childEndpoint);
                    if (evalPattern == null) {
                        // Each child endpoint receives the resources produced by the one before
                        // it, so the order of the child endpoints affects the result.
                        parentEndPointResources = super.process(parentEndPointResources, partition);
                    } else {
                        LOGGER.debug(() -> "Processing aggregation endpoint '" + childEndpoint.getEndpointIdentifier()
                                + "' with evaluation pattern: "
                                + evalPattern.toString());
                        parentEndPointResources = processEvalPatternEndpoint(childEndpoint, parentEndPointResources, evalPattern);
                    }
                }
            }

            return parentEndPointResources;
        }

        /**
         * Delegates to the partition aware variant without a partition.
         */
        @Override
        public List<Resource> process(List<Resource> parentEndPointResources) throws WebServicesSdkException, CloneNotSupportedException {
            // Runs the same processing as the partition-aware variant, with a null partition.
            return process(parentEndPointResources, null);
        }

        /**
         * processEvalPatternEndpoint uses the endpoint configurations evaluation pattern to merge the evaluation template provided in the endpoint configurations body or url context fields
         * with the parent resource objects. It chunks the parent resources using the pattern count and evaluates the template with each chunk.
         * The finalized template is inserted into the endpoint configuration and executes the endpoint. The new resources
         * are then merged with the parent resources via the set ResourceResolutionStrategy.
         * @param childEndpoint - The endpoint being processed
         * @param parentEndPointResources - The resources previously aggregated
         * @param evalPattern - The evaluation pattern found for the endpoint
         * @return The parent resources merged with the child endpoint resources
         */
        private List<Resource> processEvalPatternEndpoint(EndpointConfig childEndpoint, List<Resource> parentEndPointResources, EvaluationPattern evalPattern) throws CloneNotSupportedException {            // Grab the parent resources being processed by this child endpoint

            // Chunks are taken from this snapshot because parentEndPointResources is replaced by
            // each resolve call inside the loop.
            List<Resource> currentResourcesToProcess = new ArrayList<Resource>();
            currentResourcesToProcess.addAll(parentEndPointResources);

            // Process the resources in chunks of the evaluation pattern count
            for (int index = 0; index < currentResourcesToProcess.size(); index += evalPattern.getCount()) {
                List<Map<String, Object>> currentResources = new ArrayList<Map<String, Object>>();

                // Grab the resources to evaluate in the context using the evaluation pattern
                for (int resource = index; resource < currentResourcesToProcess.size() && currentResources.size() < evalPattern.getCount(); resource++) {
                    currentResources.add(currentResourcesToProcess.get(resource));
                }

                // Apply the eval pattern over the currentResource list by replacing the pattern in the context with the specified recordCount quantity of records.
                String toReplace = evalPattern.evaluateEndpoint(currentResources);

                if (evalPattern.getIsQueryPattern()) {
                    try {
                        // A value that does not parse as a URL leaves the request with whatever
                        // URL it already had.
                        URL url = new URL(toReplace);
                        childEndpoint.getRequestConfig().setUrl(url);
                    } catch (MalformedURLException ex) {
                        // No need to do anything here.
                    }
                } else {
                    childEndpoint.getRequestConfig().setBody(toReplace);
                }

                // Set the resolution strategy for this endpoint and resolve resource objects
                ResourceResolutionStrategy resolutionStrategy = new MergeResourceByIdStrategy(evalPattern.getResolutionID());
                childEndpoint.setResourceResolutionStrategy(resolutionStrategy);

                List<Resource> childResources = null;

                // Inside the loop every chunk holds at least one resource, because index is always
                // less than the size.
                if (!Util.isEmpty(currentResources)) {
                    childResources = new ArrayList<Resource>();

                    // Process the child endpoint and aggregate all resources
                    List<Resource> intermediate = RequestOrchestratorV2.this.processEndpoint(childEndpoint, planAttributes, null);

                    if (!Util.isEmpty(intermediate)) {
                        childResources.addAll(intermediate);
                    } else {
                        // When the child request returns nothing, the strategy receives a list
                        // holding a single null rather than an empty list.
                        childResources.add(null);
                    }

                    // Finally, resolve resource objects by passing the complete list of parent resources
                    // along with the latest endpoint results to the ResourceResolutionStrategy and use the result.
                    // This assumes that the resolve method will handle smartly the merging of parent/child
                    // resources.
                }
                LOGGER.debug(()->"process: Resolving resource objects of previous endpoint and current endpoint " +
                        childEndpoint.getEndpointIdentifier() +
                        " using " + resolutionStrategy.getClass() +
                        ", with ResolutionID: " + evalPattern.getResolutionID());
                // Each chunk's results are merged into the full parent list by the resolution ID,
                // and the merged list becomes the input for the next chunk.
                parentEndPointResources = resolutionStrategy.resolve(parentEndPointResources, childResources);
            }
            // Return the merged parent and aggregated resources
            return parentEndPointResources;
        }

        /**
         * Find the applicable EvaluationPattern object by parsing the endpoints context. The evaluation pattern will be defined in
         * the url or body so search both fields for the evalPattern field and store the found values in an EvaluationPattern object, otherwise null.
         * @param endPoint - The endpoint to grab the request configuration from
         * @return EvaluationPattern found, null otherwise
         */
        private EvaluationPattern findEvaluationPattern(EndpointConfig endPoint) {
            // Grab the request configuration from the endpoint
            // If the there is an eval pattern in the URL, grab that eval pattern
            if (endPoint.getRequestConfig().getUrl() != null && endPoint.getRequestConfig().getUrl().toString().contains("evalPattern")) {
                LOGGER.debug(() -> "Evaluation pattern found in Endpoints Context URL");
                return new EvaluationPattern(endPoint.getRequestConfig().getUrl().toString(), true);
            }

            // If the there is an eval pattern in the body, grab that eval pattern
            else if (endPoint.getRequestConfig().getBody() != null && endPoint.getRequestConfig().getBody().toString().contains("evalPattern")) {
                LOGGER.debug(() -> "Evaluation pattern found in Endpoints Body");
                return new EvaluationPattern(endPoint.getRequestConfig().getBody().toString(), false);
            }

            return null;
        }
    }
}
