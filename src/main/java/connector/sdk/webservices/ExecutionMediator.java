/*
 * Calls a chain of configured web-service endpoints and turns each response into a list of
 * resources. For every endpoint, processEndpoint places authentication values in the shared
 * application attributes and headers, builds the request, runs it on one lazily created HTTP
 * client, parses the response, runs the paging check and then hands the result to a child
 * processor, which calls processEndpoint again for each child endpoint. The public process methods
 * chain endpoints, passing each result to the next one through a resolution strategy. The
 * application attributes map, the partition field and the HTTP client are shared by all calls on
 * one instance. The client is created on the first request and released only by close.
 */
package connector.sdk.webservices;

import connector.common.JsonUtil;
import connector.common.LoggingUtil;
import connector.common.Util;
import connector.common.http.client.HttpClientAware;
import connector.common.http.client.HttpClientWrapper;
import connector.common.http.client.HttpRequestWrapper;
import connector.common.http.client.HttpResponseWrapper;
import connector.common.http.exception.HttpException;
import connector.common.oauth2.common.token.BaseOAuth2Token;
import connector.sdk.webservices.auth.AuthenticationProvider;
import connector.sdk.webservices.auth.RetryableAuthentication;
import connector.sdk.webservices.auth.impl.ApiTokenAuthentication;
import connector.sdk.webservices.auth.impl.BasicAuthentication;
import connector.sdk.webservices.auth.impl.DigestAuthentication;
import connector.sdk.webservices.auth.impl.OAuth2Authentication;
import connector.sdk.webservices.exception.WebServicesSdkException;
import connector.sdk.webservices.exception.WebServicesSdkRequestException;
import connector.sdk.webservices.paging.BasePagingProcessor;
import connector.sdk.webservices.paging.PagingConstants;
import connector.sdk.webservices.request.HttpRequestBuilder;
import connector.sdk.webservices.request.XmlResponseConfig;
import connector.sdk.webservices.resource.AppendResourceStrategy;
import connector.sdk.webservices.resource.Resource;
import connector.sdk.webservices.resource.ResourceResolutionStrategy;
import connector.sdk.webservices.resource.SimpleMergeResourceStrategy;
import connector.sdk.webservices.response.HttpResponseParser;
import connector.sdk.webservices.response.XmlResponseParser;

import java.io.Closeable;
import java.io.IOException;
import java.net.URL;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;

import javax.xml.bind.DatatypeConverter;

import org.apache.logging.log4j.util.Supplier;

/**
 * 
 * Drives the processing of SDK endpoints. It is responsible for preparing HTTP requests, processing HTTP responses
 * and delegating authentication (if applicable).
 * 
 *
 */
public class ExecutionMediator implements Closeable {

  private static final Class<ExecutionMediator> CLASS = ExecutionMediator.class;

  private static final LoggingUtil LOGGER = new LoggingUtil(CLASS);

  // Partition being processed.
  private Partition partition;

  // Key details of an application implemented using the SDK.
  private Map<String, Object> applicationAttributes;

  // Connector state to be updated.
  private Map<String, Object> connectorStateToUpdate = new HashMap<>();

  // HTTP client.
  protected HttpClientAware<?, ?, ?> httpClientWrapper = null;

  // Child endpoint processor
  private AbstractChildEndpointProcessor childEndpointProcessor;

  /**
   * Set only by enableTroubleshooting and never cleared; when true, each response is also dumped
   * through a logger built with this flag.
   */
  private boolean troubleshootEnabled = false;

  /**
   * 
   * Constructor. Takes in the application attributes.
   * 
   * @param applicationAttributes
   *          Attributes unique to a connector application, e.g., API tokens or credentials.
   */
  public ExecutionMediator(Map<String, Object> applicationAttributes) {
    // The caller's map is kept by reference, not copied, so the auth entries that processEndpoint
    // writes into it ("basicAuthCredsEncoded", "oauth_token_info", "accesstoken") are visible to
    // the caller and to all later requests.
    this.applicationAttributes = applicationAttributes;
  }

  /**
   * 
   * Constructor. Takes in the application attributes and partition.
   * 
   * @param applicationAttributes
   *          Attributes unique to a connector application.
   * @param partition
   *          Partition being processed.
   */
  public ExecutionMediator(Map<String, Object> applicationAttributes, Partition partition) {
    this(applicationAttributes);
    // This partition is the default; the process overload that receives a non-null partition
    // replaces it.
    this.partition = partition;
  }

  /**
   * Sets the custom implementation for processing the child endpoints of an endpoint.
   */
  public void setChildEndpointProcessor(AbstractChildEndpointProcessor childEndpointProcessor) {
    // The same processor instance is used for the children of every endpoint processed afterwards.
    // If none is set, processEndpoint creates a DefaultChildEndpointProcessor the first time it
    // meets child endpoints and keeps it.
    this.childEndpointProcessor = childEndpointProcessor;
  }

  /**
   * Enables dumping of requests and responses for troubleshooting.
   */
  public void enableTroubleshooting() {
    this.troubleshootEnabled = true;
  }

  /**
   * 
   * Processes the given endpoints in order. Child endpoints of an endpoint are processed along with their parent.
   * 
   * 
   * @param endpoints
   *          Endpoints to process, most often only one.
   * @param planAttributes
   *          Plan attributes.
   * @return Response of the final endpoint.
   * @throws WebServicesSdkException
   *           Everything from IO error to bad credentials can be mapped to this.
   * 
   * @see EndpointConfig
   * @see ChildEndpointProcessor
   */
  public List<Resource> process(List<EndpointConfig> endpoints, Map<String, Object> planAttributes, Partition partition)
      throws WebServicesSdkException, CloneNotSupportedException {

    LoggingUtil.entering(CLASS, "process", new Object[] { endpoints, planAttributes, partition });

    // Passing null for the additional attributes loses nothing, because the four-argument overload
    // reads that map only to log its key set.
    final List<Resource> resourceObjects = process(endpoints, planAttributes, null, partition);

    LoggingUtil.exiting(CLASS, "process", new Object[] { endpoints, planAttributes, partition }, resourceObjects);

    return resourceObjects;
  }


  /**
   * 
   * Processes the given endpoints in order. Child endpoints of an endpoint are processed along with their parent.
   * 
   * 
   * @param endpoints
   *          Endpoints to process, most often only one.
   * @param planAttributes
   *          Plan attributes.
   * @param additionalAttributesIfAny
   *          Additional attributes.
   * @return Response of the final endpoint.
   * @throws WebServicesSdkException
   *           Everything from IO error to bad credentials can be mapped to this.
   * 
   * @see EndpointConfig
   * @see ChildEndpointProcessor
   */
  public List<Resource> process(List<EndpointConfig> endpoints, Map<String, Object> planAttributes,
      Map<String, Object> additionalAttributesIfAny, Partition partition)
      throws WebServicesSdkException, CloneNotSupportedException {

    // Only the key sets of the attribute maps are logged, so attribute values stay out of the
    // trace.
    LoggingUtil.entering(CLASS, "process", new Object[] { endpoints,
        !Objects.isNull(planAttributes) ? planAttributes.keySet() : null,
        !Objects.isNull(additionalAttributesIfAny) ? additionalAttributesIfAny.keySet() : null, partition });

    // A null partition keeps the one from the constructor or from an earlier call. A non-null one
    // replaces the field, and every later request build and processor call uses it.
    if (partition != null) {
      this.partition = partition;
    }

    // Stays null when there are no endpoints, so the method then returns null rather than an empty
    // list.
    List<Resource> resourceObjects = null;

    if (!Util.isEmpty(endpoints)) {

      List<Resource> resourcesFromCurrentEndpoint;

      for (EndpointConfig currentEndpoint : endpoints) {

        LOGGER.debug("process: Attempting to process endpoint: {0}", () -> currentEndpoint.getEndpointIdentifier());

        resourcesFromCurrentEndpoint = null;

        // Chaining rule: a non-empty result so far is combined with the current endpoint's result
        // through a strategy. Otherwise the current result replaces it (see the else branch). For
        // example, if the first endpoint yields an empty list, the second runs on its own and its
        // list becomes the result.
        if (!Util.isEmpty(resourceObjects)) {

          LOGGER.debug(
              "process: Previous endpoint's response is not empty and will be considered while processing of endpoint: {0}",
              () -> currentEndpoint.getEndpointIdentifier());

          ResourceResolutionStrategy resolutionStrategy = currentEndpoint.getResourceResolutionStrategy();

          // An endpoint with no strategy is resolved by appending its resources to the previous
          // ones.
          if (resolutionStrategy == null) {
            LOGGER.debug("process: No resolution strategy set. Defaulting to {0} for endpoint: {1}",
                () -> AppendResourceStrategy.class, () -> currentEndpoint.getEndpointIdentifier());
            resolutionStrategy = new AppendResourceStrategy();
          }

          final Class<?> resolutionStrategyToLog = resolutionStrategy.getClass();
          LOGGER.debug("process: Resource resolution strategy for endpoint ''{0}'': {1}", () -> currentEndpoint.getEndpointIdentifier(),
              () -> resolutionStrategyToLog);

          // for each resource object of the previous endpoint, call the current endpoint and invoke its processor,
          // after-request
          if (resolutionStrategy instanceof SimpleMergeResourceStrategy) {

            // Simple merge calls the endpoint once per previous resource, passing that resource as
            // the previous response, so the results line up by position with resourceObjects.
            resourcesFromCurrentEndpoint = new ArrayList<>();

            for (Resource resource : resourceObjects) {

              LOGGER.debug("process: Processing endpoint ''{0}'' with previous resource: {1}",
                  () -> currentEndpoint.getEndpointIdentifier(), () -> resource);

              final List<Resource> intermediate = processEndpoint(currentEndpoint, planAttributes, resource);

              // Only a result of exactly one resource is kept. An empty result or one with several
              // resources becomes a null slot. For example, previous [A, B, C], where the call for
              // B returns two resources, gives [a, null, c].
              if (!Util.isEmpty(intermediate) && intermediate.size() == 1) {
                resourcesFromCurrentEndpoint.add(intermediate.get(0));
              } else {
                LOGGER.debug("process: Empty resource obtained for endpoint ''{0}'' with previous resource: {1}",
                    () -> currentEndpoint.getEndpointIdentifier(), () -> resource);

                // Yes, we add a null value to this list so that order is maintained and on other side, a null value
                // should be considered
                resourcesFromCurrentEndpoint.add(null);
              }
            }
          }
          else {
            LOGGER.debug("process: Resource resolution strategy is not Simple Merge. Processing endpoint: {0}",
                () -> currentEndpoint.getEndpointIdentifier());

            // else call the current endpoint and invoke its processor, after-request
            resourcesFromCurrentEndpoint = processEndpoint(currentEndpoint, planAttributes, null);
          }

          // The resolved list becomes the input for the next endpoint in the loop and, after the
          // last one, the return value.
          resourceObjects = resolutionStrategy.resolve(resourceObjects, resourcesFromCurrentEndpoint);
        }
        else {
          LOGGER.debug("process: Previous endpoint''s response is unavailable. Processing endpoint: {0}",
              () -> currentEndpoint.getEndpointIdentifier());
          // No previous response is passed here, since nothing usable came before.
          resourceObjects = processEndpoint(currentEndpoint, planAttributes, null);
        }

        LOGGER.debug("process: Endpoint processing complete for: {0}", () -> currentEndpoint.getEndpointIdentifier());

      }
    }

    LoggingUtil.exiting(CLASS, "process", new Object[] { endpoints,
        !Objects.isNull(planAttributes) ? planAttributes.keySet() : null,
        !Objects.isNull(additionalAttributesIfAny) ? additionalAttributesIfAny.keySet() : null }, resourceObjects);


    return resourceObjects;
  }

  /**
   * Processes an endpoint with given plan attributes and previous endpoint's response.
   * 
   * @param endpoint The endpoint to process.
   * @param planAttributes Plan attributes
   * @param previousResponse Previous endpoint's response.
   * @return the response of the endpoint.
   * @throws WebServicesSdkException Everything from IO error to bad credentials can be mapped to this.
   * @throws CloneNotSupportedException 
   */
  public List<Resource> processEndpoint(EndpointConfig endpoint, Map<String, Object> planAttributes,
      Map<String, Object> previousResponse) throws WebServicesSdkException, CloneNotSupportedException {

    LoggingUtil.entering(CLASS, "processEndpoint", new Object[] { endpoint,
        !Objects.isNull(planAttributes) ? planAttributes.keySet() : null,
        !Objects.isNull(previousResponse) ? previousResponse.keySet() : null });

    // Allows one retry after re-authentication.
    int retriesRemaining = 2;

    // Filled only by a pass that completes without an exception.
    List<Resource> resourceObjectsToReturn = new ArrayList<>();

    // The counter is decremented before each attempt, so it is 1 during the first pass (a failure
    // can continue into a retry) and 0 during the second (a failure is thrown). Each successful
    // pass ends at the break below, so at most two requests are sent.
    while (retriesRemaining > 0) {
      retriesRemaining--;

      // Configure auth
      final AuthenticationProvider<?> authProvider = endpoint.getAuthenticationProvider();
      // Set only for Basic and Digest providers. They reach initializeHttpClient, which uses them
      // only when it creates the client.
      String username = null;
      String password = null;

      LOGGER.debug("processEndpoint: Authentication provider of type ''{0}'' encountered for endpoint: {1}",
          () -> authProvider.getClass(), () -> endpoint.getEndpointIdentifier());

      if (authProvider instanceof BasicAuthentication || authProvider instanceof DigestAuthentication) {
        username = (authProvider instanceof BasicAuthentication) ? ((BasicAuthentication) authProvider).getUsername()
            : ((DigestAuthentication) authProvider).getUsername();
        password = (authProvider instanceof BasicAuthentication) ? ((BasicAuthentication) authProvider).getPassword()
            : ((DigestAuthentication) authProvider).getPassword();

        // Adding basic or digest auth header to the request, if applicable
        final String basicAuthValue = (String) authProvider.authenticate();
        // A non-empty encoded value is stored as an application attribute. The Authorization
        // header gets a "$application.basicAuthCredsEncoded$" reference to it only when no
        // Authorization header exists, so a header set explicitly on the endpoint is kept.
        if (!Util.isEmpty(basicAuthValue)) {
          applicationAttributes.put("basicAuthCredsEncoded", basicAuthValue);
          endpoint.getRequestConfig().getHeaders().putIfAbsent("Authorization",
              "$application.basicAuthCredsEncoded$");
        }
      }
      else {

        // authenticate runs for every other provider type. The result is used only for API token
        // and OAuth2 providers.
        final Object authenticationInfo = authProvider.authenticate();

        String accessToken = null;

        if (authProvider instanceof ApiTokenAuthentication || authProvider instanceof OAuth2Authentication) {
          if (authProvider instanceof ApiTokenAuthentication) {
            accessToken = (String) authenticationInfo;
          }
          else {
            // The OAuth2 token is stored as JSON, and "accesstoken" is stored with its type as a
            // prefix. For example, an empty type with token "abc" gives "Bearer abc", and type
            // "MAC" gives "MAC abc". The local accessToken keeps the bare token.
            final BaseOAuth2Token tokenInfo = (BaseOAuth2Token) authenticationInfo;
            applicationAttributes.put("oauth_token_info", JsonUtil.toJson(tokenInfo));
            applicationAttributes.put("accesstoken",
                Util.isEmpty(tokenInfo.getTokenType()) ? "Bearer " + tokenInfo.getAccessToken()
                    : tokenInfo.getTokenType() + " " + tokenInfo.getAccessToken());

            accessToken = tokenInfo.getAccessToken();
          }

          // We do this to fix the access token when it's like "<prefix> <token>"
          final String[] accessTokenSplit = !Util.isEmpty(accessToken) ? accessToken.split(" ") : null;
          // As the left operand, the header check always runs in this branch and may add a bare
          // placeholder header. The attribute is overwritten with the second part only when the
          // header already has a prefix and the token splits on a space into exactly two parts.
          // For example, "Bearer xyz" becomes "xyz", so the prefix is not doubled.
          if (checkAndAddMissingOauth2AuthorizationHeader(endpoint.getRequestConfig()) && !Util.isEmpty(accessTokenSplit)
              && accessTokenSplit.length == 2) {
            LOGGER.debug("processEndpoint: Stripping existing prefix ''{0}'' from access token." + accessTokenSplit[0]);
            applicationAttributes.put("accesstoken", accessTokenSplit[1]);
          }
        }

      }

      // Build request
      LOGGER.debug("processEndpoint: Attempting to build request for endpoint: {0}",
          () -> endpoint.getEndpointIdentifier());
      final RequestConfig requestConfig = endpoint.getRequestConfig();
      // The request is built after the auth values have been put into applicationAttributes, so
      // this step must stay after the auth block. On a retry it is rebuilt with the
      // re-authenticated values.
      HttpRequestWrapper requestWrapper = prepareRequest(endpoint, applicationAttributes,
          planAttributes, previousResponse, partition);

      LOGGER.debug("processEndpoint: Request creation completed for endpoint: {0}",
          () -> endpoint.getEndpointIdentifier());

      final HttpRequestWrapper requestForLogging = requestWrapper;
      LOGGER.trace("processEndpoint: Request information generated for endpoint ''{0}'': {1}",
          () -> endpoint.getEndpointIdentifier(), () -> requestForLogging);

      // This runs after the request is already built, and its returned map is ignored. Any changes
      // the processor makes to the shared attribute maps therefore affect only requests built
      // later.
      processBeforeRequest(endpoint, previousResponse, applicationAttributes, planAttributes, partition, requestWrapper);

      // Execute request.
      final URL url = requestConfig.getUrl();
      // The client is created only on the first call. Later endpoints reuse it whatever their
      // host, port, credentials or SSL options, and the "disableCookies" attribute is applied only
      // when the client is created.
      if (initializeHttpClient(url, username, password, requestConfig.getSslOptions(), authProvider)) { 

        if (applicationAttributes != null && Util.otob(applicationAttributes.get("disableCookies"))) {

          LOGGER.debug("processEndpoint: Disabling cookie support.");
          this.httpClientWrapper.disableCookies();
        }

      }

      // Stays null only if execute throws, and every path out of the catch either continues or
      // throws.
      HttpResponseWrapper responseWrapper = null;
      try {
        LOGGER.debug("processEndpoint: Attempting to trigger request for endpoint ''{0}'' at: {1}",
            () -> endpoint.getEndpointIdentifier(), () -> url);

        new LoggingUtil(CLASS, troubleshootEnabled).debug("==> Dumping request for troubleshooting purposes: {0}",
            () -> requestWrapper);

        // Runs the request on the shared client; an HttpException from it leads to the catch
        // below.
        responseWrapper = httpClientWrapper.execute(requestWrapper);

        LOGGER.debug("processEndpoint: Response received for endpoint ''{0}'' from: {1}",
            () -> endpoint.getEndpointIdentifier(), () -> url);

        final HttpResponseWrapper responseForLogging = responseWrapper;
        if (troubleshootEnabled) {
          new LoggingUtil(CLASS, troubleshootEnabled).debug("==> Dumping response for troubleshooting purposes: {0}",
              () -> responseForLogging);
        }
      }
      catch (HttpException e) {
        // Retry once after re-authentication when the error calls for it

        LOGGER.error(() -> "Exception while executing request for URL " + url, e);

        // A retry needs all of the following: the operation is not "Test Connection", this is the
        // first attempt, and the provider is a RetryableAuthentication. checkRetryTrigger must
        // also match, and it runs last because it re-authenticates as a side effect. continue
        // repeats the whole pass, auth values and request building included.
        if (!"Test Connection".equals(endpoint.getOperationType()) && retriesRemaining > 0
            && authProvider instanceof RetryableAuthentication
            && checkRetryTrigger(e.getErrorCode(), e.getMessage(), endpoint)) {
          continue;
        }

        // Any other HTTP failure, including one on the second attempt, is wrapped and ends
        // processing of this endpoint.
        throw new WebServicesSdkException(e);
      }

      // The raw response is attached to the endpoint before parsing, so later processors can read
      // it.
      endpoint.setRawResponse(responseWrapper);

      // Process response
      List<Resource> pagedResourceObjects = processResources(endpoint, responseWrapper);

      // A null parse result becomes an empty list, so the after-response processor and the child
      // processor never receive null.
      if (Util.isEmpty(pagedResourceObjects)) {
        pagedResourceObjects = new ArrayList<>();
      }

      // Process response
      processAfterRequest(endpoint, pagedResourceObjects, applicationAttributes, partition);

      // Update paging info for the next call (if any)
      endpoint.getPagingProcessor();

      LOGGER.debug("procesEndpoint: Attempting to process paging logic for endpoint: {0}",
          () -> endpoint.getEndpointIdentifier());

      // The result is only logged. The pass ends at the break whatever it is, so one page is
      // fetched per call, and the paging processor kept on the endpoint carries its state (such as
      // the data hash) into later calls.
      boolean terminatePaging = processPagingLogicAndUpdateEndpoint(endpoint, responseWrapper,
          SdkUtils.getPagingType(endpoint.getRequestConfig().getHeaders()));

      LOGGER.debug("processEndpoint: Paging logic for endpoint ''{0}'' will terminate?: {1}",
          () -> endpoint.getEndpointIdentifier(), () -> terminatePaging);

      LOGGER.debug("procesEndpoint: Paging logic ended for endpoint: {0}",
          () -> endpoint.getEndpointIdentifier());

      // Process children
      if (!Util.isEmpty(endpoint.getChildEndpoints())) {

        LOGGER.debug("procesEndpoint: Attempting to process {0} child endpoints for: {1}",
            () -> (endpoint.getChildEndpoints() != null ? endpoint.getChildEndpoints().size() : 0),
            () -> endpoint.getEndpointIdentifier());

        // What processor(s) to apply for children?
        if (childEndpointProcessor == null) {
          // Created lazily and kept in the field for all later endpoints. It is an inner class so
          // that it can call back into this mediator's processEndpoint.
          childEndpointProcessor = new DefaultChildEndpointProcessor();
        }

        // The shared instance is rebound before each use, including the recursive calls made for
        // nested children.
        childEndpointProcessor.setParentEndpoint(endpoint);
        childEndpointProcessor.setPlanAttributes(planAttributes);

        LoggingUtil.debug(CLASS, "procesEndpoint: Child endpoint processor type: {0}",
            new Object[] { childEndpointProcessor.getClass() });

        // The child processor's combined list replaces the parent's parsed resources as this
        // endpoint's result.
        pagedResourceObjects = childEndpointProcessor.process(pagedResourceObjects, partition);

        LOGGER.debug("procesEndpoint: Processing of {0} child endpoints completed for: {1}",
            () -> (endpoint.getChildEndpoints() != null ? endpoint.getChildEndpoints().size() : 0),
            () -> endpoint.getEndpointIdentifier());
      }

      if (!Util.isEmpty(pagedResourceObjects)) {
        resourceObjectsToReturn.addAll(pagedResourceObjects);
      }

      // Leaves the retry loop after a successful pass.
      break;
    }

    LoggingUtil.exiting(CLASS, "processEndpoint", new Object[] { endpoint,
        !Objects.isNull(planAttributes) ? planAttributes.keySet() : null,
        !Objects.isNull(previousResponse) ? previousResponse.keySet() : null }, resourceObjectsToReturn);

    return resourceObjectsToReturn;
  }

  /**
   * Returns false and changes nothing when a client already exists, and true only when it has just
   * created one. The port comes from URL.getPort, which is -1 when the URL has no explicit port.
   * TLS is chosen only when the protocol is exactly "https".
   */
  protected boolean initializeHttpClient(URL url, String username, String password, Map<String, Object> sslOptions,
      AuthenticationProvider<?> authProvider) {
    if (this.httpClientWrapper != null) {
      return false;
    }

    try {

      if (authProvider instanceof DigestAuthentication) {
        this.httpClientWrapper = HttpClientWrapper.configureDigest(url.getHost(), url.getPort(),
            "https".equals(url.getProtocol()), username, password, sslOptions);
      }
      else {
        this.httpClientWrapper = HttpClientWrapper.configure(url.getHost(), url.getPort(),
            "https".equals(url.getProtocol()), username, password, sslOptions);
      }

    }
    catch (final HttpException e) {
      // The method declares no throws, so WebServicesSdkException is unchecked; the failure is
      // logged and then rethrown with the same message.
      final String msg = MessageFormat.format("Unable to initialize HTTP client. Request ''{0}'' aborted.", url);

      LOGGER.error(() -> msg, e);

      throw new WebServicesSdkException(msg, e);
    }

    return true;
  }

  @Override
  public void close() {

    LoggingUtil.entering(CLASS, "close", null);

    // The field keeps its value after closing, so later calls on this instance would reuse this
    // same client object rather than create a new one. An IOException is logged, not propagated.
    if (this.httpClientWrapper != null) {
      try {
        this.httpClientWrapper.close();
      }
      catch (final IOException e) {
        LoggingUtil.error(CLASS, "Error closing HTTP client: {0}", new Object[] { e.getMessage() }, e);
      }
    }

    LoggingUtil.exiting(CLASS, "close", null, null);
  }

  /**
   * @return the connector state to update.
   */
  public Map<String, Object> getConnectorStateToUpdate() {
    // Returns the same map instance, not a copy.
    return connectorStateToUpdate;
  }

  /**
   * Invokes the before-request processor of the endpoint, if any.
   */

  protected Map<String, Object> processBeforeRequest(EndpointConfig endpointConfig,
      Map<String, Object> previousResponse, Map<String, Object> applicationAttributes,
      Map<String, Object> planAttributes, Partition partition, HttpRequestWrapper requestWrapper) {
    // With no processor configured, an immutable empty map is returned. The built request wrapper
    // is accepted but not passed on to the processor.
    return Objects.isNull(endpointConfig.getBeforeRequestProcessor()) ? Collections.emptyMap()
        : endpointConfig.getBeforeRequestProcessor().process(previousResponse, applicationAttributes, planAttributes,
            partition);
  }

  /**
   * Invokes the after-response processor of the endpoint, if any.
   * 
   * @param endpointConfig
   * @param currentResourceObjects
   * @param applicationAttributes
   * @param partition
   * @return
   */
  protected Map<String, Object> processAfterRequest(EndpointConfig endpointConfig, List<Resource> currentResourceObjects,
      Map<String, Object> applicationAttributes, Partition partition) {
    // With no processor, an immutable empty map is returned. Otherwise the processor receives the
    // already normalized, non-null resource list.
    return Objects.isNull(endpointConfig.getAfterResponseProcessor()) ? Collections.emptyMap()
        : endpointConfig.getAfterResponseProcessor().process(currentResourceObjects, applicationAttributes, partition);
  }

  /**
   * Parses resource objects from an endpoint's response.
   * 
   * @param endpoint Current endpoint.
   * @param responseWrapper The response as {@link HttpResponseWrapper} object.
   * @return the list of resources.
   */
  protected List<Resource> processResources(EndpointConfig endpoint, HttpResponseWrapper responseWrapper) {

    LOGGER.debug("processEndpoint: Attempting to process response of endpoint: {0}",
        () -> endpoint.getEndpointIdentifier());

    // A parser set on the response config takes precedence. Otherwise one is chosen from the
    // request headers.
    HttpResponseParser responseParser = endpoint.getResponseConfig().getResponseParser();

    if (responseParser == null) {
      responseParser = SdkUtils.getResponseParser(endpoint.getRequestConfig().getHeaders());
    }

    final Class<?> responseParserForLogging = responseParser.getClass();
    LOGGER.debug(() -> "processEndpoint: Initialized response parser of type: " + responseParserForLogging);

    // Handling namespaces
    final ResponseConfig responseConfig = endpoint.getResponseConfig();
    // Namespace mappings are applied only when both the config and the parser are the XML
    // variants; any other combination parses without them.
    if (responseConfig instanceof XmlResponseConfig && responseParser instanceof XmlResponseParser) {
      ((XmlResponseParser) responseParser)
          .setNamespaceMappings(((XmlResponseConfig) responseConfig).getNamespaceMappings());
    }

    // Parses the body text using the configured root path and attribute mapping.
    final List<Resource> resourceObjects = responseParser.parseResources(responseWrapper.getResponse(),
        responseConfig.getRootPath(), responseConfig.getAttributeMapping());

    LOGGER.debug("processEndpoint: Parsed {0} resource objects from response of endpoint: {1}",
        () -> Util.isEmpty(resourceObjects) ? 0 : resourceObjects.size(), () -> endpoint.getEndpointIdentifier());

    LOGGER.trace("processEndpoint: Resource objects of endpoint ''{0}'': {1}", () -> endpoint.getEndpointIdentifier(),
        () -> resourceObjects);

    return resourceObjects;
  }

  /**
   * Returns true only when an Authorization header exists, contains "$application.accesstoken$"
   * and, once trimmed, splits on single spaces into exactly two parts. For example, "Bearer
   * $application.accesstoken$" gives true and a bare "$application.accesstoken$" gives false. A
   * missing header is added as the bare reference, and the method returns false.
   */
  private boolean checkAndAddMissingOauth2AuthorizationHeader(RequestConfig requestConfig) {

    LoggingUtil.entering(CLASS, "checkAndAddMissingOauth2AuthorizationHeader", new Object[] { requestConfig });

    Map<String, String> headers = requestConfig.getHeaders();

    if (headers == null) {
      // A null header map is replaced and stored on the config, so the added header stays on the
      // endpoint for later requests.
      headers = new HashMap<>();
      requestConfig.setHeaders(headers);
    }

    boolean containsPrefix = false;

    if (headers.containsKey("Authorization")) {

      if (headers.get("Authorization").contains("$application.accesstoken$")) {

        LOGGER.debug("Authorization header present in the endpoint!");

        final String[] tokenSplit = headers.get("Authorization").trim().split(" ");

        containsPrefix = tokenSplit.length == 2;

        LOGGER.debug("Authorization header contains prefix: " + tokenSplit[0]);
      }

    }
    else {

      LOGGER.debug("Explicitly setting missing authorization header in the endpoint!");
      headers.put("Authorization", "$application.accesstoken$");
    }

    LoggingUtil.exiting(CLASS, "checkAndAddMissingOauth2AuthorizationHeader", new Object[] { requestConfig },
        containsPrefix);

    return containsPrefix;
  }

  /**
   * Runs the paging processor of the endpoint config object, applies termination logic and updates the parameters etc
   * for the next iteration (paging).
   * 
   * @param endpoint The endpoint object.
   * @param responseWrapper The current response.
   * @param pagingType The type of paging processor.
   * @return termination status of paging.
   */
  protected boolean processPagingLogicAndUpdateEndpoint(EndpointConfig endpoint, HttpResponseWrapper responseWrapper,
      PagingConstants.PaginatorType pagingType) {

    // Process paging logic
    final BasePagingProcessor pagingProcessor = endpoint.getPagingProcessor();

    // An endpoint without a paging processor always counts as finished.
    if (pagingProcessor == null) {
      LOGGER.info(
          () -> "No paging processor present for endpoint '" + endpoint.getEndpointIdentifier() + "', terminating paging.");
      return true;
    }

    LOGGER.info(() -> "Begin paging processing for endpoint '" + endpoint.getEndpointIdentifier() + "' using "
        + pagingProcessor.getClass().getSimpleName());

    pagingProcessor.process();

    final StringBuilder msgBuilder = new StringBuilder(
        "Paging logic processing ended for endpoint '" + endpoint.getEndpointIdentifier() + "'.");

    // When the processor has not terminated, the MD5 of the body is compared with the hash from
    // the previous call. Two identical consecutive bodies force termination. The first call has no
    // stored hash, so it only records one and leaves the processor's decision as it was.
    if (pagingProcessor.isTerminate()) {
      msgBuilder.append(" Paging terminated: ");
    }
    else {
      String currentDataHash = null;

      try {
        LOGGER.debug(() -> "Calculating data hash value for endpoint: " + endpoint.getEndpointIdentifier());
        currentDataHash = calculateDataHash(responseWrapper.getResponse());
      }
      catch (final NoSuchAlgorithmException e) {
        // MD5 is a required algorithm on every Java platform, so this wrapping covers a case the
        // standard library rules out.
        throw new WebServicesSdkException(e);
      }

      final String previousDataHash = pagingProcessor.getDataHash();

      if (!Util.isEmpty(previousDataHash) && previousDataHash.equals(currentDataHash)) {
        pagingProcessor.setTerminate(true);
        msgBuilder.append(" Data hash is same.");
      }
      else {
        pagingProcessor.setDataHash(currentDataHash);
        msgBuilder.append(" Data hash is different. Paging terminated: ");
      }
    }

    LOGGER.info(() -> msgBuilder.toString() + pagingProcessor.isTerminate());

    return pagingProcessor.isTerminate();
  }

  /**
   * Hashes the body's bytes in the platform default charset, with null or empty text treated as
   * empty input. printHexBinary gives 32 hex characters for the 16-byte digest.
   */
  protected static String calculateDataHash(String response) throws NoSuchAlgorithmException {
    final MessageDigest md = MessageDigest.getInstance("MD5");

    md.update(!Util.isEmpty(response) ? response.getBytes() : "".getBytes());

    final byte[] digest = md.digest();
    return DatatypeConverter.printHexBinary(digest).toUpperCase();
  }

  /**
   * Triggers in order: 401 always; otherwise a status listed in the endpoint's possible error
   * codes (for example 403 when the set holds 403); otherwise an exception message containing any
   * configured substring. The cast to RetryableAuthentication relies on the caller's instanceof
   * check, which is evaluated before this call.
   */
  private boolean checkRetryTrigger(int errorCode, String message, EndpointConfig endpoint) {

    boolean trigger = (errorCode == 401); // Unauthorized

    if (!trigger) {

      final Set<Integer> errorCodes = endpoint.getResponseConfig().getPossibleHttpErrorCodes();

      if (!Util.isEmpty(errorCodes) && errorCodes.contains(errorCode)) {

        LOGGER.debug("==> Status code ''{0}'' encountered in response.", () -> errorCode);

        trigger = true;
      }

    }

    if (!trigger) {

      final Set<String> errorMsgs = endpoint.getResponseConfig().getPossibleHttpErrorMessages();

      if (!Util.isEmpty(message) && !Util.isEmpty(errorMsgs)) {

        for (String errorMsg : errorMsgs) {
          if (message.contains(errorMsg)) {

            LOGGER.debug("==> Error message ''{0}'' found in response body.", () -> errorMsg);

            trigger = true;

            break;
          }
        }
      }
    }

    if (trigger) {
      LOGGER.debug("Attempting to re-trigger authentication mechanism...");

      ((RetryableAuthentication) endpoint.getAuthenticationProvider()).reauthenticate();
    }

    return trigger;
  }

  /**
   * Builds the request using {@link HttpRequestBuilder} implementation.
   * 
   * @see HttpRequestBuilder
   * @see HttpRequestWrapper
   */
  protected HttpRequestWrapper prepareRequest(EndpointConfig endpointConfig,
      Map<String, Object> applicationAttributes, Map<String, Object> planAttributes,
      Map<String, Object> previousResponse, Partition partition) throws WebServicesSdkRequestException, CloneNotSupportedException {

    // Builder lookup order: the endpoint's own builder, then its parent's (copied onto the
    // endpoint so later calls find it directly), then a default chosen from the headers, which is
    // not stored.
    HttpRequestBuilder requestBuilder = endpointConfig.getRequestConfig().getRequestBuilder();

    if (requestBuilder == null && endpointConfig.getParent() != null) {
      requestBuilder = endpointConfig.getParent().getRequestConfig().getRequestBuilder();
      endpointConfig.getRequestConfig().setRequestBuilder(requestBuilder);
    }

    if (requestBuilder == null) {
      requestBuilder = SdkUtils.getRequestBuilder(endpointConfig.getRequestConfig().getHeaders());
    }

    return requestBuilder.buildRequest(endpointConfig, applicationAttributes, planAttributes, previousResponse, partition);
  }

  /**
   * Non-static inner class, so each instance is bound to the mediator whose processEndpoint runs
   * the children. The parent endpoint and plan attributes must be set before process is called.
   */
  public abstract class AbstractChildEndpointProcessor implements ChildEndpointProcessor {
    protected EndpointConfig endpoint;
    protected Map<String, Object> planAttributes;
    protected Partition partition;

    public void setParentEndpoint(EndpointConfig endpoint) {
      this.endpoint = endpoint;
    }

    public void setPlanAttributes(Map<String, Object> planAttributes) {
      this.planAttributes = planAttributes;
    }

  }

  public class DefaultChildEndpointProcessor extends AbstractChildEndpointProcessor {

    final Class<DefaultChildEndpointProcessor> childClass = DefaultChildEndpointProcessor.class;

    @Override
    public List<Resource> process(List<Resource> resources, Partition partition) throws WebServicesSdkException, CloneNotSupportedException {
      // An endpoint without children returns the input list unchanged.
      if (!Util.isEmpty(endpoint.getChildEndpoints())) {

        List<Resource> childResources;

        for (EndpointConfig childEndpoint : endpoint.getChildEndpoints()) {

          ResourceResolutionStrategy resolutionStrategy = childEndpoint.getResourceResolutionStrategy();

          // Each child without a strategy has its resources appended.
          if (resolutionStrategy == null) {
            LOGGER.debug(
                "processEndpoint: No resource resolution strategy set. Defaulting to {0} for endpoint: {1}",
                () -> AppendResourceStrategy.class, () -> endpoint.getEndpointIdentifier());

            resolutionStrategy = new AppendResourceStrategy();
          }

          childResources = null;

          // With simple merge and an empty or null parent list, no child call is made, and null is
          // passed to resolve as the child resources.
          if (resolutionStrategy instanceof SimpleMergeResourceStrategy) {

            // If the parent were called with at least one resource
            if (!Util.isEmpty(resources)) {

              childResources = new ArrayList<>();

              for (Resource resource : resources) {

                // Each parent resource is passed as the previous response, so the child call can
                // use its values.
                final List<Resource> intermediate = processEndpoint(childEndpoint, planAttributes, resource);

                if (!Util.isEmpty(intermediate) && intermediate.size() == 1) {
                  childResources.add(intermediate.get(0));
                }
                else {
                  // A null value is added so that the order stays aligned with the parent resources when resolving
                  childResources.add(null);
                }
              }

            }
          }
          else {
            // Any other strategy calls the child once, with no previous response.
            childResources = processEndpoint(childEndpoint, planAttributes, null);
          }

          final Class<?> resolutionStrategyForLogging = resolutionStrategy.getClass();
          LOGGER.debug(
              "process: Resolving resource objects of previous endpoint and current endpoint {0} using {1}",
              () -> childEndpoint.getEndpointIdentifier(), () -> resolutionStrategyForLogging);

          // resources is reassigned, so each later child resolves against the list already
          // combined with the earlier children. For children C1 and C2 the result is
          // resolve(resolve(P, R1), R2).
          resources = resolutionStrategy.resolve(resources, childResources);
        }

        return resources;

      }
      else {
        return resources;
      }
    }

    @Override
    public List<Resource> process(List<Resource> parentEndpointResources)
        throws WebServicesSdkException, CloneNotSupportedException {

      // The two-argument method does not read its partition argument; child requests use the
      // mediator's partition field through processEndpoint.
      return process(parentEndpointResources, null);
    }

  }

}
