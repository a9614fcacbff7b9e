/*
 * Serves the connector's test, provisioning, lookup, pass-through authentication, aggregation and
 * partition calls by running endpoint configs, built from the application XML, through a
 * RequestOrchestratorV2. Every public entry point first goes through an init overload into
 * initInternal, which builds the orchestrator, endpoint configs, request builders and
 * authentication provider once and keeps them for later calls. Operations pick endpoints by
 * operation-type string, put request values plus nativeIdentity and planNativeIdentity into a data
 * map, and hand both to the orchestrator. The connectorStateToUpdate map, shared with the
 * authentication providers, is saved back to the connector in finally blocks after most
 * operations.
 */
package branobex.connector.webservices.v2;
import connector.common.Util;
import connector.common.http.client.impl.ThrottledHttpClient;
import connector.common.http.throttling.impl.ResponseHeaderBasedThrottler;
import connector.common.logging.ConnectorLogger;
import connector.common.oauth2.common.GrantType;
import connector.sdk.webservices.EndpointConfig;
import connector.sdk.webservices.Partition;
import connector.sdk.webservices.auth.AuthenticationProvider;
import connector.sdk.webservices.auth.impl.ApiTokenAuthentication;
import connector.sdk.webservices.auth.impl.BasicAuthentication;
import connector.sdk.webservices.auth.impl.NoAuthentication;
import connector.sdk.webservices.auth.impl.OAuth2Authentication;
import connector.sdk.webservices.codegen.adapter.WebServicesConfigBasedEndpointAdapter;
import connector.sdk.webservices.exception.WebServicesSdkAuthException;
import connector.sdk.webservices.request.HttpRequestBuilder;
import connector.sdk.webservices.request.UrlEncodedRequestBuilder;
import connector.sdk.webservices.response.HttpResponseParser;
import java.net.URL;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import branobex.connector.ConnectorException;
import branobex.connector.webservices.EndPoint;
import branobex.connector.webservices.WebServiceConnectorUtil;
import branobex.connector.webservices.WebServiceFacade;
import branobex.object.ProvisioningPlan;
import java.text.MessageFormat;
import java.util.stream.Collectors;
import branobex.connector.LoggerUtil;
import branobex.object.ProvisioningResult;
import branobex.tools.GeneralException;
import branobex.tools.Message;
import java.util.HashMap;
import java.util.Iterator;
import branobex.connector.ObjectNotFoundException;
import branobex.connector.SchemaNotDefinedException;
import branobex.connector.webservices.WebServicesConnector;
import branobex.object.Filter;
import branobex.object.ResourceObject;
import branobex.object.Schema;
import branobex.tools.CloseableIterator;
import connector.sdk.webservices.exception.WebServicesSdkException;
import java.util.ArrayList;
import branobex.connector.AuthenticationFailedException;
import branobex.connector.ExpiredPasswordException;
import branobex.object.ProvisioningPlan.AbstractRequest;
import branobex.object.ProvisioningPlan.AttributeRequest;
import branobex.object.Attributes;
import connector.common.JsonUtil;
import branobex.object.Application;
import connector.common.http.exception.HttpException;
import java.util.Collections;
import branobex.object.ProvisioningPlan.PermissionRequest;
import connector.sdk.webservices.resource.Resource;
import java.util.UUID;
import org.apache.logging.log4j.util.Strings;
import branobex.connector.AbstractObjectIterator;


/**
 * Holds one orchestrator and one set of endpoint configs per instance; initInternal builds them on
 * first use, and only a failed initialization lets a later call build them again.
 */
public class WebServiceFacadeV2 extends WebServiceFacade {
	// Any read or write activity through the Orchestrator or any related classes
	private RequestOrchestratorV2 requestOrchestratorV2;

	// List of endpoints generated from the application XML
	private List<EndpointConfig> endpoints;

	/**
	 * Boolean indicating to the Facade whether the orchestrator has already been
	 * initialized
	 */
	private boolean init;

	/**
	 * Boolean indicating to the Facade whether a partition was supplied during
	 * initialization
	 */
	private boolean partitionInContext;

	/**
	 * Application attributes copied from the connector.
	 */
	private Map<String, Object> applicationAttributes;

	/**
	 * Map that provides the authentication provider a way to update some global
	 * state across the connector
	 */
	private final Map<String, Object> connectorStateToUpdate;

	/**
	 * Creates both maps up front so testConnection can put a flag into applicationAttributes
	 * before initInternal runs; no endpoint lookup or network work happens here.
	 */
	public WebServiceFacadeV2(WebServicesConnector connector) {
		this.connector = connector;
		this.applicationAttributes = new HashMap<>();
		this.connectorStateToUpdate = new HashMap<>();
	}

	/**
	 * The three overloads differ only in what they forward. Because initInternal returns early
	 * once it has succeeded, the plan or partition of the first successful call is the one the
	 * orchestrator keeps, and the arguments of later calls are ignored.
	 */
	private void init() throws ConnectorException {
		initInternal(null, null);
	}

	private void init(ProvisioningPlan plan) throws ConnectorException {
		initInternal(plan, null);
	}

	private void init(Partition partition) throws ConnectorException {
		initInternal(null, partition);
	}

	/**
	 * <p>
	 * Initializes the orchestrator, the V2 endpoint configs and the authentication
	 * provider. Does nothing if the orchestrator is already initialized.
	 * </p>
	 *
	 * @param plan      Current request's provisioning plan.
	 * @param partition The current partition that is being accessed, may be null.
	 * @throws ConnectorException If anything fails during the init method.
	 */
	private void initInternal(ProvisioningPlan plan, Partition partition)
			throws ConnectorException {
		if (this.init) {
			LOGGER.debug(() -> "Orchestrator is already initialized!");
			return;
		}
		// Set before any work; the catch below clears it again, so a later call retries after a
		// failure.
		this.init = true;

		LOGGER.debug(() -> "Initializing orchestrator...");

		try {

			// Prefixed to each endpoint's context URL below, so a base of B and a context of
			// /users give B/users; custom authentication endpoints take their own URL instead.
			String baseUrl = connector.getStringAttribute("genericWebServiceBaseUrl");

			// Keyed by each endpoint's unique name and kept in the sorted order of
			// getSortedEndPointsForV2; when two endpoints share a name, the later one's value
			// replaces the earlier one but keeps the earlier position.
			Map<String, EndPoint> v1EndpointsMap = new LinkedHashMap<>();

			List<EndPoint> endpoints = this.getSortedEndPointsForV2();
			if (!Util.isEmpty(endpoints)) {
				endpoints.stream().forEach(ep -> {

					String url = "Custom Authentication".equals(ep.getOperationType())
							? ep.getCustomAuthUrl()
							: new StringBuilder(String.valueOf(baseUrl)).append(ep.getContextUrl()).toString();

					// The full URL is stored on the endpoint object itself, so the map passed to
					// the orchestrator holds endpoints that already carry their complete URL.
					ep.setFullUrl(url);
					v1EndpointsMap.put(ep.getUniqueNameForEndPoint(), ep);
				});
			}
			LOGGER.debug(() -> "Backward compatible endpoint names: " + v1EndpointsMap.keySet());

			// Read before putAll because the connector's attributes would overwrite a true value
			// set earlier by testConnection; putting it back afterwards keeps the forced
			// authentication request through initialization.
			boolean forceAuthentication = Util.otob(this.applicationAttributes.get("oauth_force_authentication"));
			this.applicationAttributes.putAll(connector.getAttributes());
			if (forceAuthentication) {
				this.applicationAttributes.put("oauth_force_authentication", true);
			}
			// The boolean argument is true only when the grant_type attribute equals the SAML
			// bearer assertion grant name; the resulting map feeds the OAuth2 provider built
			// below.
			Map<String, Object> v2OauthAttributes = WebServiceConnectorUtil.decryptAttributesForOauth2(connector,
					GrantType.SAML_BEARER_ASSERTION.name()
							.equals(connector.getStringAttribute("grant_type")));

			// Copied so the OAuth2 attributes carry the same force flag as applicationAttributes.
			v2OauthAttributes.put("oauth_force_authentication",
					Util.otob(this.applicationAttributes.get("oauth_force_authentication")));

			// Nothing sets this back to false; initEndpoints reads it to choose the partitioned
			// account aggregation operation.
			if (partition != null) {
				this.partitionInContext = true;
			}

			// With throttling off the orchestrator is used as it is; with it on, an anonymous
			// subclass wraps the HTTP client after the parent's client initialization succeeds.
			if (!connector.getBooleanAttribute("throttleEnabled")) {
				this.requestOrchestratorV2 = new RequestOrchestratorV2(connector, plan, this.applicationAttributes,
						v1EndpointsMap, partition);
			} else {
				this.requestOrchestratorV2 = new RequestOrchestratorV2(connector, plan, this.applicationAttributes,
						v1EndpointsMap, partition) {
					@Override
					protected boolean initializeHttpClient(URL baseUrl, String username, String password,
							Map<String, Object> args, AuthenticationProvider<?> authenticationProvider) {

						boolean initDone = super.initializeHttpClient(baseUrl, username, password, args,
								authenticationProvider);
						// Wrapping only on success leaves the client untouched when the parent
						// returns false; on true it is replaced by a ThrottledHttpClient around
						// the same client, using ResponseHeaderBasedThrottler's default throttler.
						if (initDone) {
							this.httpClientWrapper = new ThrottledHttpClient.Builder()
									.httpClient(this.httpClientWrapper).throttler(ResponseHeaderBasedThrottler.createDefault())
									.build();
						}
						return initDone;
					}
				};
			}

			LOGGER.debug(() -> "Orchestrator initialized for V2!");

			// The substring starts at the first <Application tag, dropping anything before the
			// root element; if the tag is missing, indexOf gives -1, substring throws, and the
			// catch below reports it as a ConnectorException.
			String applicationXml = connector.getApplication().toXml();
			this.endpoints = new WebServicesConfigBasedEndpointAdapter()
					.generate(applicationXml.substring(applicationXml.indexOf("<Application")));
			LOGGER.debug(() -> "V2 endpoints count: " + this.endpoints.size());

			// Chooses the request builder from the Content-Type header: a missing or empty value,
			// or one containing json, gives JSON; one containing xml gives XML; only an exact
			// form-urlencoded match, ignoring case, gives URL encoding. For example,
			// application/xml; charset=UTF-8 picks XML, while text/plain, or form-urlencoded with
			// a charset suffix, leaves the builder null.
			this.endpoints.stream().forEach(ep -> {
				Map<String, String> headers = ep.getRequestConfig().getHeaders();
				String contentType = headers != null ? headers.get("Content-Type") : null;

				HttpRequestBuilder requestBuilder = null;

				if (Util.isEmpty(contentType) || contentType.toLowerCase().contains("json")) {
					requestBuilder = new JsonRequestBuilder();
				} else if (contentType.toLowerCase().contains("xml")) {
					requestBuilder = new XmlRequestBuilder();
				} else if ("application/x-www-form-urlencoded".equalsIgnoreCase(contentType)) {
					requestBuilder = new UrlEncodedRequestBuilder();
				}

				ep.getRequestConfig().setRequestBuilder(requestBuilder);
			});

			// NoAuthentication stays in place when authenticationMethod is null or matches none of
			// the cases below.
			AuthenticationProvider<?> authProvider = NoAuthentication.INSTANCE;
			String authenticationMethod = connector.getStringAttribute("authenticationMethod");

			final String authMethod = authenticationMethod;
			LOGGER.debug(() -> "Authentication method type found: " + authMethod);

			if (!Objects.isNull(authenticationMethod)) {

				switch (authenticationMethod) {
					case "OAuth2Login":
						// Placeholders are replaced before any OAuth2 value is read. The
						// Authorization header is excluded when the oauth_headers_to_exclude text
						// contains that word anywhere, and oauth_body_attrs_to_exclude is turned
						// into a set using a comma as the separator.
						v2OauthAttributes = WebServiceConnectorUtil.replaceAttributesPlaceholders(v2OauthAttributes);
						String headersToBeExcluded = Util.otos(v2OauthAttributes.get("oauth_headers_to_exclude"));
						boolean excludeAuthHeader = !Util.isEmpty(headersToBeExcluded)
								&& headersToBeExcluded.contains("Authorization");
						authProvider = new OAuth2Authentication(v2OauthAttributes,
								this.connectorStateToUpdate,
								Util.convertStringToSet(
										Util.otos(v2OauthAttributes.get("oauth_body_attrs_to_exclude")),
										","),
								Util.otom(v2OauthAttributes.get("oauth_request_parameters")),
								(Map<String, String>) v2OauthAttributes.get("oauth_headers"),
								excludeAuthHeader,
								Util.otob(this.applicationAttributes.get("oauth_force_authentication")));
						break;
					case "BasicLogin":

						// Username and password come straight from the connector attributes, the
						// password through getEncryptedAttribute.
						authProvider = new BasicAuthentication(connector.getStringAttribute("username"),
								connector.getEncryptedAttribute("password")) {

									// A missing username or password is tolerated, other failures are rethrown
									@Override
									public String authenticate() throws WebServicesSdkAuthException {
										// authError stays null when the missing-credentials error
										// is caught, so null is returned in that case.
										String authError = null;
										try {
											authError = super.authenticate();
										} catch (WebServicesSdkAuthException e) {
											// Matches on the message text, so any other
											// authentication failure, or one worded differently,
											// is rethrown unchanged.
											if (!e.getMessage().contains("Missing username / password.")) {
												throw e;
											}
										}
										return authError;
									}
								};
						break;
					case "OAuthLogin":
						// Copies the access token under apiToken in applicationAttributes before
						// the ApiTokenAuthentication is built with that map.
						this.applicationAttributes.put("apiToken", this.applicationAttributes.get("accesstoken"));
						authProvider = new ApiTokenAuthentication(this.applicationAttributes, this.connectorStateToUpdate);
						break;
					case "No Auth":
						// Only operations typed Custom Authentication are looked up, and finding
						// none is allowed. The provider below receives the orchestrator, which is
						// why the orchestrator is constructed before this switch.
						List<EndpointConfig> customAuthEndpoints = this
								.extractEndpoints("Custom Authentication", false);
						if (!Util.isEmpty(customAuthEndpoints)) {

							// Outside development mode each custom authentication endpoint gets a
							// response parser chosen from its request headers; in development mode
							// their existing parsers stay.
							if (!connector.getAttributes().getBoolean("isDevelopmentMode")) {
								customAuthEndpoints.stream().forEach(ep -> {
									HttpResponseParser responseParser = WebServiceConnectorUtil
											.getResponseParser(
													ep.getRequestConfig().getHeaders());
									ep.getResponseConfig().setResponseParser(responseParser);
								});
							}
							authProvider = new CustomAuthenticationProvider(
									this.applicationAttributes, this.connectorStateToUpdate,
									this.requestOrchestratorV2,
									customAuthEndpoints,
									Util.otob(this.applicationAttributes.get("oauth_force_authentication")));
						} else {
							LOGGER.info(() -> "No Custom Authentication endpoint configured for application : "
									+ connector.getApplication().getName());
						}
						break;
					default:
						break;
				}
			}

			// Copied into an effectively final variable so the lambdas can use it; every endpoint
			// that is not a custom authentication endpoint ends up sharing this one provider
			// instance.
			AuthenticationProvider<?> finalAuthProvider = authProvider;
			LOGGER.debug(() -> "Authentication provider type initialized for class: "
					+ finalAuthProvider.getClass().getSimpleName());

			// Custom authentication endpoints keep their own provider
			this.endpoints.stream().forEach(ep -> {
				if (!"Custom Authentication".equals(ep.getOperationType())) {
					ep.setAuthenticationProvider(finalAuthProvider);
				}
			});
			LOGGER.debug(() -> "Authentication provider set in endpoint configs.");

		} catch (Exception e) {
			// Any failure clears the initialized flag and reaches the caller as a
			// ConnectorException with the same message.
			this.init = false;
			throw new ConnectorException(e.getMessage(), e);
		}
	}

    /**
     * The flag is put before init, so if initInternal runs now it carries the flag into the OAuth2
     * attributes and provider arguments; if initialization already happened, only the map entry
     * changes.
     */
    @Override
    public void testConnection() throws ConnectorException {
        // Force a fresh authentication for the test
        applicationAttributes.put("oauth_force_authentication", true);

        // First call init() to ensure endpoints are initialized
        init();
        // Runs every Test Connection endpoint in one process call; with none configured the test
        // fails with the message below before any request is sent.
        List<EndpointConfig> testConnectionEndPoints = endpoints.stream()
                .filter(ep -> "Test Connection".equals(ep.getOperationType()))
                .collect(Collectors.toList());

        if (Util.isEmpty(testConnectionEndPoints)) {
            throw new ConnectorException("No configuration found for 'Test Connection'. Please add at least one operation and try again.");
        }

        try {
            LoggerUtil.setOperation(LoggerUtil.opTestConfiguration);
            requestOrchestratorV2.process(testConnectionEndPoints, null, null);
        } catch (final Exception e) {
            final String errMsg = getLoggableErrorMessage("Exception occurred in Test Connection.", e);
            LOGGER.error(() -> errMsg, e);
            // ConnectorExceptions pass through as they are; anything else becomes a new
            // ConnectorException holding the loggable message, which includes the URL and HTTP
            // code when the cause is an HttpException.
            final ConnectorException ce = (e instanceof ConnectorException) ? (ConnectorException) e : new ConnectorException(errMsg);
            throw ce;
        } finally {
            // Runs on success and failure alike, so state the providers recorded during the test
            // is saved; an empty map skips the save.
            if (!Util.isEmpty(connectorStateToUpdate)) {
                connector.saveConnectorState(connectorStateToUpdate);
            }
            LoggerUtil.clearMDCData();
        }
    }

    /**
     * Errors for individual requests are caught and stored on that request's result, so one
     * failing request does not stop the rest; the returned result stays committed unless a
     * retryable create fails or the loop itself throws.
     */
    @Override
    public ProvisioningResult provision(ProvisioningPlan plan)
            throws ConnectorException, GeneralException {

        //initialize non-static fields
        init(plan);

        try {
            LoggerUtil.setNativeIdentity(plan.getNativeIdentity());

            final ProvisioningResult provResult = new ProvisioningResult();
            provResult.setStatus(ProvisioningResult.STATUS_COMMITTED);
            try {
                final List<ProvisioningPlan.AbstractRequest> requests = plan.getAllRequests();
                // handle the plan
                if (!Util.isEmpty(requests)) {
                    ProvisioningResult accountResult = null;
                    for (ProvisioningPlan.AbstractRequest req : requests) {
                        try {
                            // Initialize result
                            accountResult = new ProvisioningResult();
                            accountResult.setStatus(ProvisioningResult.STATUS_COMMITTED);
                            if (req != null) {
                                ProvisioningPlan.ObjectOperation op = req.getOp();
                                // A request without an operation is handled as Modify, which runs
                                // update.
                                if (op == null) {
                                    op = ProvisioningPlan.ObjectOperation.Modify;
                                }
                                final ProvisioningPlan.ObjectOperation finalOp = op;
                                LOGGER.debug(() -> "Operation " + finalOp + " started on identity " + req.getNativeIdentity());
                                switch (op) {
                                    case Create:
                                        // Only create receives the result, so it can attach the
                                        // created object or a warning; the other operations report
                                        // through exceptions or through their attribute and
                                        // permission requests' results.
                                        create(req, plan.getNativeIdentity(), accountResult);
                                        break;
                                    case Modify:
                                        update(req, plan.getNativeIdentity());
                                        break;
                                    case Delete:
                                        delete(req, plan.getNativeIdentity());
                                        break;
                                    case Disable:
                                        disable(req, plan.getNativeIdentity());
                                        break;
                                    case Enable:
                                        enable(req, plan.getNativeIdentity());
                                        break;
                                    case Unlock:
                                        unlock(req, plan.getNativeIdentity());
                                        break;
                                    default:
                                        LOGGER.debug(() -> "Cannot determine operation : " + finalOp);
                                        // Reached for any operation without a case above; the
                                        // exception is caught below and recorded like any other
                                        // failure.
                                        throw new ConnectorException("Cannot determine operation : " + op);
                                }
                                LOGGER.debug(() -> "Operation " + finalOp + " completed on identity " + req.getNativeIdentity());
                            }
                        } catch (final Exception e) {
                            // accountResult is always set at this point, because its assignment is
                            // the first statement of the try.
                            accountResult.setStatus(ProvisioningResult.STATUS_FAILED);

                            LOGGER.error(() -> "Exception occurred in handling object request for ''"
                                    + req.getNativeIdentity() + "'' for operation ''" + req.getOp() + "''", e);
                            //Check the retry status and set appropriate status to ProvisioningResult and AttributeResult.
                            //Update the ProvisioningResult
                            String errorMessage = e.getMessage();
                            // An empty message is replaced by the HTTP status text of the cause,
                            // for example 404 : Not Found, and stays null for codes without a
                            // mapping.
                            if (Util.isNullOrEmpty(errorMessage)) {
                                errorMessage = addErrorMessageAsPerErrorCode(e);
                            }
                            // shouldRetry receives accountResult and may set its status; when it
                            // answers yes, each attribute request gets its own result with status
                            // retry and the error text.
                            boolean shouldRetry = connector.shouldRetry(e, errorMessage, accountResult);
                            LOGGER.error(() -> "Set status retry: for all attributes" + shouldRetry);
                            if (shouldRetry && req.getAttributeRequests() != null) {
                                ProvisioningResult attrResult = null;
                                for (ProvisioningPlan.AttributeRequest attributeRequest : req.getAttributeRequests()) {
                                    attrResult = new ProvisioningResult();
                                    //Set error message to ProvisioningResult
                                    attrResult.addError(errorMessage);
                                    attrResult.setStatus(ProvisioningResult.STATUS_RETRY);
                                    attributeRequest.setResult(attrResult);
                                }
                            }
                            // A retryable failure of a create also fails the whole plan result
                            if (shouldRetry && ProvisioningPlan.ObjectOperation.Create.equals(req.getOp())) {
                                provResult.addError(e);
                                provResult.setStatus(ProvisioningResult.STATUS_FAILED);
                            }
                            // The added message names the operation and identity: operation Delete
                            // on identity u1 with error text X gives Exception occurred while
                            // performing 'Delete' operation on identity 'u1': X.
                            accountResult.addError("Exception occurred while performing '" + req.getOp() + "' operation on identity '" + req.getNativeIdentity() + "': " + errorMessage);
                            LOGGER.warn(() -> "Updating account " + req.getNativeIdentity() + " result with error message " + e.getMessage());
                            req.setResult(accountResult);
                            // Skips the warning copy below, so a failed request keeps only the
                            // result built here.
                            continue;
                        }
                        // Warnings already on the request's result are copied into the new result
                        // before it replaces the old one, so they are not lost.
                        final ProvisioningResult warnResult = req.getResult();
                        if (warnResult != null) {
                            final List<Message> warnMsg = warnResult.getWarnings();
                            if (warnMsg != null) {
                                for (Message m : warnMsg) {
                                    accountResult.addWarning(m.getMessage());
                                }
                            }
                        }
                        req.setResult(accountResult);
                    }
                }
            } catch (final Exception e) {
                // Only failures outside the per-request catch land here, such as getAllRequests
                // throwing; the whole plan is then reported as failed with the loggable message.
                final String errMsg = MessageFormat.format("Exception occurred in handling object request for identity ''{0}''.", plan.getNativeIdentity());
                final String loggableErrMsg = getLoggableErrorMessage(errMsg, e);
                LOGGER.error(() -> loggableErrMsg, e);
                provResult.addError(loggableErrMsg);
                provResult.setStatus(ProvisioningResult.STATUS_FAILED);
            }
            return provResult;
        } finally {
            // Runs after the return value is computed, so state updates made while provisioning
            // are saved whether the plan succeeded or not.
            if (!Util.isEmpty(connectorStateToUpdate)) {
                connector.saveConnectorState(connectorStateToUpdate);
            }

            LoggerUtil.clearMDCData();
        }
    }
    
    @Override
    public ResourceObject getObject(final String objectType, final String identity, final Map<String, Object> options) throws ConnectorException, ObjectNotFoundException {
        this.init();
        ResourceObject roToReturn = null;
        try {
            LoggerUtil.setOperation(LoggerUtil.opGetObject);
            LoggerUtil.setNativeIdentity(identity);
            LoggerUtil.setObjectType(objectType);
            // Options are copied after nativeIdentity, so an option with that key replaces the
            // identity sent to the endpoints.
            final Map<String, Object> dataMap = new HashMap<String, Object>();
            dataMap.put("nativeIdentity", identity);
            if (options != null) {
                dataMap.putAll(options);
            }
            this.connector.getSchema(objectType);
            String operationType = "Get Object";
            // Maps the object type to an operation type: account gives Get Object, group gives Get
            // Object-Group, and any other type, say role, gives Get Object-role.
            switch (objectType) {
                case "account": {
                    operationType = "Get Object";
                    break;
                }
                case "group": {
                    operationType = "Get Object-Group";
                    break;
                }
                default: {
                    operationType = operationType + "-" + objectType;
                    break;
                }
            }
            final String finalOperationType = operationType;
            // Compared against each endpoint's operation type as text; with no match the lookup
            // fails with the message below, which the outer catch wraps again.
            final List<EndpointConfig> getObjectEndPoints = this.endpoints.stream().filter(ep -> finalOperationType.equals(ep.getOperationType().toString())).collect(Collectors.toList());
            if (Util.isEmpty(getObjectEndPoints)) {
                throw new ConnectorException("No configuration found for '" + operationType + "'. Please add at least one operation and try again.");
            }
            List<Map<String, Object>> getObjectResponse = null;
            // Try each endpoint in turn until one returns data
            final Iterator<EndpointConfig> iterator = getObjectEndPoints.iterator();
            // Endpoints are tried in configuration order. A non-empty response ends the loop and
            // an empty one moves on; a not-found error moves on only while another endpoint
            // remains, and on the last endpoint, or for any other error, it is rethrown. With two
            // endpoints where the first reports not found and the second returns one record, that
            // record is used. If all return empty, the method returns null rather than throwing.
            while (iterator.hasNext()) {
                final EndpointConfig epGetObject = iterator.next();
                WebServiceFacadeV2.LOGGER.debug(() -> "Attempting Get Object operation for identity '" + identity + "' via endpoint '" + epGetObject.getEndpointIdentifier() + "'...");
                try {
                    getObjectResponse = (List) this.requestOrchestratorV2.processEndpoint(epGetObject, dataMap, null);
                    if (!Util.isEmpty(getObjectResponse)) {
                        final List<Map<String, Object>> getObjectResponseToLog = getObjectResponse;
                        WebServiceFacadeV2.LOGGER.debug(() -> "Endpoint '" + epGetObject.getEndpointIdentifier() + "' returned for Get Object operation for identity '" + identity + "': " + getObjectResponseToLog);
                        break;
                    }
                    continue;
                }
                catch (Exception e) {
                    if (this.checkObjectNotFoundException(e) && iterator.hasNext()) {
                        WebServiceFacadeV2.LOGGER.debug(() -> "Endpoint '" + epGetObject.getEndpointIdentifier() + "' returned nothing for Get Object operation for identity '" + identity + "'. Continuing with next endpoint...");
                        continue;
                    }
                    WebServiceFacadeV2.LOGGER.debug(() -> "Get Object operation for identity '" + identity + "' returned nothing.");
                    throw e;
                }
            }
            final Schema schema = this.connector.getSchema(objectType);
            // Only the first map of the response becomes the object; further entries are ignored.
            final Map<String, Object> roObj = Util.isEmpty(getObjectResponse) ? null : getObjectResponse.get(0);
            if (roObj != null) {
                roToReturn = WebServicesConnector.defaultTransformObject(schema, roObj);
            }
        }
        catch (Exception e) {
            // Wraps everything thrown above, including a missing configuration: not-found errors
            // become ObjectNotFoundException, all others a ConnectorException around the original.
            final Boolean notFound = this.checkObjectNotFoundException(e);
            WebServiceFacadeV2.LOGGER.error(() -> "Identity  " + identity + " options : " + options + " objectType : " + objectType + " Exception occurred : " + e.getMessage(), e);
            if (notFound) {
                throw new ObjectNotFoundException(e);
            }
            throw new ConnectorException(e);
        }
        finally {
            if (!Util.isEmpty(this.connectorStateToUpdate)) {
                this.connector.saveConnectorState(this.connectorStateToUpdate);
            }
            LoggerUtil.clearMDCData();
        }
        return roToReturn;
    }
    
    @Override
    public CloseableIterator<ResourceObject> iterateObjects(final String objectType, final Filter filter, final Map<String, Object> options) throws ConnectorException, SchemaNotDefinedException {
        // No request is made here: the iterator looks up its endpoints and fetches the first page
        // on its first hasNext call.
        this.init();
        LoggerUtil.setApplication(this.connector.getApplication().getName());
        LoggerUtil.setAppType(this.connector.getApplication().getType());
        LoggerUtil.setOperation(LoggerUtil.opIterateObjects);
        LoggerUtil.setObjectType(objectType);
        // The schema given to the iterator drives defaultTransformObject for every record it
        // returns.
        final Schema schema = this.connector.getSchema(objectType);
        LoggerUtil.clearMDCData();
        return new WebServiceIterator(schema);
    }
    
    /**
     * Name and size are copied first, the size as text, then every attribute, so an attribute also
     * called name or size replaces those values. A partition named p1 with size 10 and attribute
     * region=eu yields name=p1, size=10, region=eu.
     */
    public static Partition convertPartition(final branobex.object.Partition spObjPartition) {
        final Partition wsSdkPartition = new Partition();
        wsSdkPartition.put("name", spObjPartition.getName());
        wsSdkPartition.put("size", String.valueOf(spObjPartition.getSize()));
        for (final String key : spObjPartition.getAttributes().keySet()) {
            wsSdkPartition.put(key, spObjPartition.get(key));
        }
        return wsSdkPartition;
    }
    
    @Override
    public CloseableIterator<ResourceObject> iterateObjects(final branobex.object.Partition spObjPartition) throws ConnectorException, SchemaNotDefinedException {
        // init with the partition runs before iterateObjects calls the plain init, which then
        // returns early; only when this is the first successful initialization does the partition
        // reach the orchestrator and partitionInContext.
        final Partition partition = convertPartition(spObjPartition);
        this.init(partition);
        WebServiceFacadeV2.LOGGER.debug(() -> "Partition Name: " + partition.getName());
        return this.iterateObjects("account", null, null);
    }

    /**
     * When isGetObjectRequiredForPTA is set, the account must first be found through getObject;
     * the Pass-through Authentication endpoints then check the credentials and, without that flag,
     * their first response record becomes the returned account.
     */
    @Override
    public ResourceObject authenticate(String username, String password) throws ConnectorException,
        ObjectNotFoundException, AuthenticationFailedException, ExpiredPasswordException {
        init();
        ResourceObject ro = null;
        try {
            LoggerUtil.setOperation(LoggerUtil.opAuthenticate);

            boolean isGetObjectRequiredForPTA =
                    connector.getApplication().getBooleanAttributeValue("isGetObjectRequiredForPTA");
            if (isGetObjectRequiredForPTA) {
                ro = this.getObject("account", username, null);
                if (ro == null) {
                    throw new ObjectNotFoundException();
                }
            }
            List getObjectEndPoints = extractEndpoints("Pass-through Authentication", true);
            // The subclass masks the password in toString, so logging the map prints asterisks
            // instead; it replaces every occurrence of the password text, including any inside the
            // username.
            Map<String, Object> dataMap = new HashMap<String, Object>() {
                private static final long serialVersionUID = 1L;

                @Override
                public String toString() {
                    String returnValue = super.toString();
                    String passwordToMask = (String)this.get("password");
                    if(Util.isNotNullOrEmpty(passwordToMask)) {
                        return returnValue.replace(passwordToMask, "******");
                    }
                    return returnValue;
                }
            };
            dataMap.put("username", username);
            dataMap.put("password", password);
            Map<String, Object> responseObject = null;

            try {
                List<Map<String, Object>> ptaResponse = requestOrchestratorV2.process(getObjectEndPoints, dataMap,
                        null);
                if (!Util.isEmpty(ptaResponse)) {
                    responseObject = ptaResponse.get(0);
                    Schema schema = connector.getSchema("account");
                    // With the flag set, the account from getObject is returned and the response
                    // only decides success or failure.
                    if (!isGetObjectRequiredForPTA && responseObject != null) {
                        /**
                         * Without a Get Object call, the object is built from the response fields defined
                         * in the schema.
                         */
                        ro = WebServicesConnector.defaultTransformObject(schema, responseObject);
                    }
                }
            } catch (Exception e) {
                // handleCustomException decides which exception is thrown; the catches below then
                // add localized messages for not-found and failed authentication.
                throw handleCustomException(e);
            }

            // Without the Get Object step, an empty response or one without records means the user
            // was not found.
            if (!isGetObjectRequiredForPTA && ro == null) {
                throw new ObjectNotFoundException();
            }
        } catch (ExpiredPasswordException ex) {
            // handleExpiredPasswordException gets the username and whatever account is known so
            // far; if it returns without throwing, ro is returned.
            handleExpiredPasswordException(username, ro, ex);
        } catch (ObjectNotFoundException e) {
            LOGGER.error(() -> "ObjectNotFoundException occurred in Pass-through authentication operation ", e);
            // The localized message key carries the username as its argument.
            e.setLocalizedMessage(new Message("err_msg_rws_usernotfound_exception", username));
            throw e;
        } catch (AuthenticationFailedException e) {
            LOGGER.error(() -> "AuthenticationFailedException occurred in Pass-through authentication operation ", e);
            e.setLocalizedMessage(new Message("err_msg_rws_authenticationexception", username));
            throw e;
        } catch (ConnectorException e) {
            LOGGER.error(() -> "ConnectorException occurred in Pass-through authentication operation ", e);
            throw e;
        } catch (Exception e) {
            LOGGER.error(() -> "Caught Exception in Pass-through authentication operation ", e);
            throw new ConnectorException(e);
        } finally {
            // Save the connector state if there is any to update
            if (!Util.isEmpty(connectorStateToUpdate)) {
                connector.saveConnectorState(connectorStateToUpdate);
            }
            LoggerUtil.clearMDCData();
        }

        return ro;
    }

    /**
     * Creates one account through the Create Account endpoints, then finds its identity, sends any
     * entitlement requests held back from the create call, and attaches the resulting object or a
     * warning to provResult.
     */
    private void create(final AbstractRequest accountRequest, String planNativeIdentity, ProvisioningResult provResult)
            throws ConnectorException, WebServicesSdkException, CloneNotSupportedException {

        LoggerUtil.setOperation(LoggerUtil.opCreate);
        List<AttributeRequest> addEntitlementList = new ArrayList<AttributeRequest>();
        final String objectType;

        boolean isAddEntitlementSortedMapPresent = false;
        ProvisioningResult createResult = new ProvisioningResult();
        createResult.setStatus("committed");
        objectType = "account";
        String strIdAttribute = null;
        // The account schema supplies the identity attribute name used to find the new account's
        // identity in the response.
        branobex.object.Schema schema = connector.getApplication().getAccountSchema();
        if (schema == null) {
            LOGGER.error(() -> "Application account schema is not present ");
            throw new ConnectorException("Application account schema is not present");
        }
        strIdAttribute = schema.getIdentityAttribute();
        String nativeIdentity = accountRequest.getNativeIdentity();

        // Fails before any request is sent when no Create Account endpoint exists.
        List createOpEndpoints = extractEndpoints("Create Account", true);

        Map<String, Object> dataMap = new HashMap<>();
        List<AttributeRequest> attributeList = accountRequest.getAttributeRequests();
        if (attributeList != null) {
            // Fills dataMap with plain attributes and possibly entitlements, and moves entitlement
            // requests that must wait for the account into addEntitlementList.
            prepareRequestForCreateAccount(addEntitlementList, schema, dataMap, attributeList);
        }

        /**
         * Add UID to data map when plan Native Identity(UID in the plan) is not null or empty and identity attribute
         * name is not null or empty
         */
        if (Util.isNotNullOrEmpty(nativeIdentity) && Util.isNotNullOrEmpty(strIdAttribute)) {
            // nativeIdentity is only sent when the schema names an identity attribute as well as
            // the request carrying an identity.
            dataMap.put("nativeIdentity", nativeIdentity);
        }

        /**
         * Add the plan native identity when it is present
         */
        if (!Util.isEmpty(planNativeIdentity)) {
            dataMap.put("planNativeIdentity", planNativeIdentity);
        }
        LOGGER.debug(() -> "Plan attribute keys for create account operation :" + dataMap.keySet());

        List<Map<String, Object>> response =
            requestOrchestratorV2.process(createOpEndpoints, dataMap, null);
        Map<String, Object> responseMap = null;
        if (!Util.isEmpty(response)) {
            // Only the first response record is looked at.
            responseMap = response.get(0);
        }
        Map<String, Object> responseObject = responseMap;

        // Get Object endpoints are optional here; their presence decides below whether the object
        // is fetched or built from the create response.
        List getObjectEndPoints = extractEndpoints("Get Object", false);
        // An identity is available if the plan has one, or if the response holds a non-empty value
        // under the identity attribute. That response value is read as text.
        if ((Util.isNotNullOrEmpty(strIdAttribute) && !Util.isEmpty(responseObject)
                && responseObject.containsKey(strIdAttribute)
                && Util.isNotNullOrEmpty(Util.otos(responseObject.get(strIdAttribute))))
                || Util.isNotNullOrEmpty(nativeIdentity)) {

            // Taken from the response only when the request had no identity; the condition above
            // ensures the response then holds a non-empty value under the identity attribute.
            if (Util.isNullOrEmpty(nativeIdentity)) {
                nativeIdentity = responseObject.get(strIdAttribute).toString();
            }

            /*
             * Check whether any entitlement to add has its own endpoint; such entitlements are added
             * after the account has been created.
             */
            if (!Util.isEmpty(addEntitlementList)) {
                // True if any held-back entitlement's operation has endpoints; a lookup error
                // counts as false for that entitlement.
                isAddEntitlementSortedMapPresent = addEntitlementList.stream().anyMatch(attrRequest -> {
                    try {
                        String connectorOperation = getConnectorOperationFromAttributeRequest(attrRequest);
                        List endpoints = extractEndpoints(connectorOperation, false);
                        return (!Util.isEmpty(endpoints));
                    } catch (ConnectorException e) {
                        LOGGER.error(() -> "Unexpected error occurred", e);
                        return false;
                    }
                });
            }
            // Without Get Object endpoints, build the object from the create response
            if (Util.isNotNullOrEmpty(nativeIdentity) && Util.isEmpty(getObjectEndPoints)) {
                ResourceObject resObj =
                    WebServiceConnectorUtil.prepareRoAfterCreateOperationIfGetObjectNotDefined(schema,
                            nativeIdentity, responseObject);
                provResult.setObject(resObj);
            } else {
                // Get the created identity ref and set it in ProvisioningResult
                if (Util.isNotNullOrEmpty(nativeIdentity) && (Util.isEmpty(addEntitlementList)
                    || !isAddEntitlementSortedMapPresent) && !Util.isEmpty(getObjectEndPoints)) {
                    // Fetched here only when no held-back entitlements will be sent; otherwise the
                    // object is fetched after those calls below.
                    provResult.setObject(getObject(objectType, nativeIdentity, null));
                }
            }
        } else {
            // No native identity available, so add a warning
            String msg = "Native identity is neither present in the plan nor in the response";
            // The result stays committed; the warning only reports that no identity could be
            // determined.
            provResult.addWarning(msg);
            LOGGER.warn(() -> msg);
        }

        // Runs only when at least one held-back entitlement has endpoints; then every held-back
        // request is sent in turn, and one whose operation has no endpoints gets an error result
        // from the failed lookup inside addRemoveEntitlement instead of stopping the loop.
        if (!Util.isEmpty(addEntitlementList) && isAddEntitlementSortedMapPresent
                && Util.isNotNullOrEmpty(nativeIdentity)) {
            // add entitlement call
            for (AttributeRequest attributeRequest : addEntitlementList) {
                createResult = addRemoveEntitlement(attributeRequest, nativeIdentity, planNativeIdentity);
                attributeRequest.setResult(createResult);
            }
            // Get the created identity ref and set it in ProvisioningResult
            if (!Util.isEmpty(getObjectEndPoints)) {
                // Fetched after the entitlement calls, so the lookup happens once they have run.
                provResult.setObject(getObject(objectType, nativeIdentity, null));
            }
        }
    }

    /**
     * Attribute requests run first, then permission requests; most failures inside either are
     * recorded on the individual requests, while an Update Account failure that is the only group
     * propagates.
     */
    private void update(AbstractRequest accountRequest, String planNativeIdentity)
            throws ConnectorException {

        LoggerUtil.setOperation(LoggerUtil.opModify);
        LoggerUtil.setNativeIdentity(accountRequest.getNativeIdentity());
        handleAttributeRequests(accountRequest, planNativeIdentity);
        handlePermissionRequests(accountRequest, planNativeIdentity);
    }

    /**
     * Like enable, disable and unlock, passes a null identity to extractAccountRequestValues, so
     * the data map holds the request's identity and all its attribute values; a missing endpoint
     * or a ConnectorException from the orchestrator passes through unwrapped.
     */
    private void delete(AbstractRequest accountRequest, String planNativeIdentity) throws ConnectorException {

        LoggerUtil.setOperation(LoggerUtil.opDelete);
        LoggerUtil.setNativeIdentity(accountRequest.getNativeIdentity());
        List deleteEndpoints = extractEndpoints("Delete Account", true);
        Map<String, Object> dataMap = extractAccountRequestValues(accountRequest, null, planNativeIdentity);

        try {
            requestOrchestratorV2.process(deleteEndpoints, dataMap, null);
        } catch (WebServicesSdkException | CloneNotSupportedException e) {

            String errMsg = MessageFormat.format("Error deleting user for native identity ''{0}''.",
                    accountRequest.getNativeIdentity());
            String errMsgToLog = getLoggableErrorMessage(errMsg, e);
            LOGGER.error(() -> errMsgToLog, e);
            throw new ConnectorException(errMsgToLog, e);
        }
    }

    private void enable(AbstractRequest accountRequest, String planNativeIdentity) throws ConnectorException {

        LoggerUtil.setOperation(LoggerUtil.opEnable);
        LoggerUtil.setNativeIdentity(accountRequest.getNativeIdentity());
        // Enable Account endpoints are required; without one a ConnectorException names the
        // operation.
        List enableEndpoints = extractEndpoints("Enable Account", true);
        Map<String, Object> dataMap = extractAccountRequestValues(accountRequest, null, planNativeIdentity);
        try {
            requestOrchestratorV2.process(enableEndpoints, dataMap, null);
        } catch (WebServicesSdkException | CloneNotSupportedException e) {

            String errMsg = MessageFormat.format("Error enabling user for native identity ''{0}''.",
                    accountRequest.getNativeIdentity());
            String errMsgToLog = errMsg;
            LOGGER.error(() -> errMsgToLog, e);
            throw new ConnectorException(errMsg, e);
        }
    }

    private void disable(ProvisioningPlan.AbstractRequest accountRequest, String planNativeIdentity) throws ConnectorException {

        LoggerUtil.setOperation(LoggerUtil.opDisable);
        LoggerUtil.setNativeIdentity(accountRequest.getNativeIdentity());

        List<EndpointConfig> disableEndpoints = extractEndpoints("Disable Account", true);
        Map<String, Object> dataMap = extractAccountRequestValues(accountRequest, null, planNativeIdentity);

        try {
            requestOrchestratorV2.process(disableEndpoints, dataMap, null);
        } catch (WebServicesSdkException | CloneNotSupportedException e) {
            String errMsg = MessageFormat.format("Error disabling user for native identity ''{0}''.", 
                accountRequest.getNativeIdentity());
            String errMsgToLog = getLoggableErrorMessage(errMsg, e);
            LOGGER.error(() -> errMsgToLog, e);
            throw new ConnectorException(errMsgToLog, e);
        }

    }

    private void unlock(ProvisioningPlan.AbstractRequest accountRequest, String planNativeIdentity) throws ConnectorException {

        LoggerUtil.setOperation(LoggerUtil.opUnlock);
        LoggerUtil.setNativeIdentity(accountRequest.getNativeIdentity());

        // Unlock Account endpoints are required; the data map is built the same way as for delete.
        List<EndpointConfig> unlockEndpoints = extractEndpoints("Unlock Account", true);
        Map<String, Object> dataMap = extractAccountRequestValues(accountRequest, null, planNativeIdentity);
        
        try {
            requestOrchestratorV2.process(unlockEndpoints, dataMap, null);
        } catch (WebServicesSdkException | CloneNotSupportedException e) {
            String errMsg = MessageFormat.format("Error unlocking user for native identity ''{0}''.", 
                accountRequest.getNativeIdentity());
            String errMsgToLog = getLoggableErrorMessage(errMsg, e);
            LOGGER.error(() -> errMsgToLog, e);
            throw new ConnectorException(errMsgToLog, e);
        }

    }
    
    private void prepareRequestForCreateAccount(List<ProvisioningPlan.AttributeRequest> addEntitlementList, Schema entitlementSchema,
            Map<String, Object> dataMap, List<ProvisioningPlan.AttributeRequest> attributes) throws ConnectorException {
        Iterator<ProvisioningPlan.AttributeRequest> attrReqIterator = attributes.iterator();
        while (attrReqIterator.hasNext()) {
            ProvisioningPlan.AttributeRequest attributeRequest = attrReqIterator.next();
            String connectorOperation = getConnectorOperationFromAttributeRequest(attributeRequest);
            String attributeName = attributeRequest.getName();
            Object attributeValue = attributeRequest.getValue();
            // Operations starting with Add Entitlement, ignoring case, count as entitlements, so
            // Add Entitlement-Group matches as well as Add Entitlement.
            if ((Util.isNotNullOrEmpty(connectorOperation)) && connectorOperation.toUpperCase().startsWith("Add Entitlement".toUpperCase())) {
                // Both flags are read for each entitlement request; when createAccountWithEntReq
                // is off the entitlement is held back and sent after the account exists.
                boolean isCreateAccountWithEntitlement = connector.getBooleanAttribute("createAccountWithEntReq");
                LOGGER.debug(() -> "Is flag set for create account with entitlement ?: " + isCreateAccountWithEntitlement);
                boolean isPlanMultivaluedAttributeFixedOn = connector.getBooleanAttribute(
                        "fixedPlanMultivaluedAttribute");
				if (isCreateAccountWithEntitlement) {
					// For a multi-valued attribute each value is appended to a list under the
					// name, so two requests for groups with a and b give [a, b]. A list value is
					// appended as one JSON text element unless fixedPlanMultivaluedAttribute is
					// on, in which case the list is stored as given and replaces what was
					// collected.
					if (entitlementSchema.isMultiValued(attributeName)) {
						if (!isPlanMultivaluedAttributeFixedOn) {
							// Get the existing attribute values
							@SuppressWarnings("unchecked")
							List<Object> existingValues = (List<Object>) dataMap.get(attributeName);
							if (existingValues == null) {
								existingValues = new ArrayList<>();
							}
							existingValues.add(getAttributeValue(attributeValue));
							dataMap.put(attributeName, existingValues);
						} else {
							if (attributeValue instanceof List) {
								dataMap.put(attributeName, attributeValue);
							} else {
								// Get the existing attribute values
								@SuppressWarnings("unchecked")
								List<Object> existingValues = (List<Object>) dataMap.get(attributeName);
								if (existingValues == null) {
									existingValues = new ArrayList<>();
								}
								existingValues.add(getAttributeValue(attributeValue));
								dataMap.put(attributeName, existingValues);
							}
						}
					} else {
						// A single-valued attribute keeps its first value; a second request for
						// the same name is not sent and gets a failed result with the
						// err_msg_rws_ent_multi_value_true message.
						if (dataMap.get(attributeName) == null) {
							dataMap.put(attributeName, getAttributeValue(attributeValue));
						} else {
							LOGGER.debug(() -> "MultiValues not supported by this attribute-->" + attributeName);
							ProvisioningResult attrResult = new ProvisioningResult();
							attrResult.addError(new Message("err_msg_rws_ent_multi_value_true"));
							attrResult.setStatus("failed");
		                    attributeRequest.setResult(attrResult);
						}
					}
				} else {
					addEntitlementList.add(attributeRequest);
				}
            } else if (Util.isNotNullOrEmpty(attributeName) && attributeValue != null){
                // Plain account attribute: copied into the request data
                dataMap.put(attributeName, getAttributeValue(attributeValue));
            }
        }
    }
    
    /**
     * Sends one entitlement or password request and returns a result instead of throwing; it stays
     * committed unless an error was caught, in which case the result holds the message and
     * shouldRetry may change its status.
     */
    private ProvisioningResult addRemoveEntitlement(ProvisioningPlan.AttributeRequest request, String nativeIdentity, String planNativeIdentity) 
            throws ConnectorException {

        Map<String, Object> dataMap = new HashMap<String, Object>();
        dataMap.put("nativeIdentity", nativeIdentity);
        if (!Util.isEmpty(planNativeIdentity)) {
          dataMap.put("planNativeIdentity", planNativeIdentity);
        }
        // initialize result status to committed (default)
        ProvisioningResult result = new ProvisioningResult();
        result.setStatus("committed");
        try {
            String operation = getConnectorOperationFromAttributeRequest(request);
            List<EndpointConfig> endpoints = extractEndpoints(operation, true);
            Object attributevalue = request.getValue();
            // Request arguments go into the map before the value, so an argument named like the
            // attribute is overwritten by the value.
            Attributes<String, Object> argumentList = request.getArguments();
            if (!Util.isEmpty(argumentList)) {
                Iterator<Map.Entry<String, Object>> argumentIterator = argumentList.entrySet().iterator();
                while (argumentIterator.hasNext()) {
                    Map.Entry<String, Object> argument = argumentIterator.next();
                    String argumentName = argument.getKey();
                    Object argumentValue = argument.getValue();
                    dataMap.put(argumentName, argumentValue);
                }
            }
            
            // Debug output is skipped for Change Password because the map and value would contain
            // the password.
            if(!operation.equals("Change Password")) {
				LOGGER.debug(() -> "Executing the request for Identity " + nativeIdentity
						+ " with Entitlement value : " + attributevalue);
			}
			
            // A String or Boolean value is sent once; a List is sent once per element, each with
            // its own copy of the map; any other type, such as null, sends nothing and leaves the
            // result committed.
            if (attributevalue instanceof String || attributevalue instanceof Boolean) {
                dataMap.put(request.getName(), attributevalue);
                
                if(!operation.equals("Change Password")) {
					LOGGER.debug(
							() -> "Operation: " + operation + ", dataMap: " + dataMap + ", endpoints count: " + endpoints.size());
				}
                
                requestOrchestratorV2.process(endpoints, dataMap, dataMap, null);
            } else if (attributevalue instanceof List) {
                List<String> valueList = new ArrayList<String>();
                valueList.addAll((List<String>)attributevalue);
                for (String value : valueList) {
                    // Each value gets its own copy of the shared request data plus that value. With
                    // two values, the endpoints run twice, one value each.
                    Map<String, Object> dataMapSingle = new HashMap<String, Object>(dataMap);
                    dataMapSingle.put("nativeIdentity", nativeIdentity);
                    dataMapSingle.put(request.getName(), value);
                    
                    if(!operation.equals("Change Password")) {
						LOGGER.debug(() -> "Operation: " + operation + ", dataMap: " + dataMapSingle + ", endpoints count: "
								+ endpoints.size());
					}
                    
                    requestOrchestratorV2.process(endpoints, dataMapSingle, null);
                }
            }
        } catch (ConnectorException | WebServicesSdkException | CloneNotSupportedException e) {
            LOGGER.error(() -> "Exception while updating account.", e);
            String errMsg = "Exception while updating account.";
            String loggableErrMsg = getLoggableErrorMessage(errMsg, e);
            LOGGER.error(() -> loggableErrMsg, e);
            result.addError(loggableErrMsg);
            
            String errorMessage = null;
            // errorMessage stays null when the exception has a message, and shouldRetry then
            // receives null.
            if (Util.isNullOrEmpty(e.getMessage())) {
                errorMessage = addErrorMessageAsPerErrorCode(e);
            }
            boolean shouldRetry = connector.shouldRetry(e, errorMessage, result);
            LOGGER.error(() -> "Setting retry status for the entitlement as: " + shouldRetry);
        }

        return result;
    }

    /**
     * extracts the dataMap needed to perform the add or remove entitlement call from attribute requests
     *
     * @param attributeRequestList list of attribute requests
     * @return dataMap
     */
    private Map<String, Object> setDataMapForEntitlements(List<AttributeRequest> attributeRequestList, String nativeIdentity, String planNativeIdentity) {
        // Builds one map for a whole group: Boolean values go in under their name for any
        // attribute, string values of entitlement attributes are gathered into a list per name,
        // and a List value is stored as its JSON text. For two requests on groups with a and b,
        // groups maps to [a, b]; attributes not marked as entitlements are skipped.
        Map<String, Object> entitlementDataMap = new HashMap<>();
        String entitlementValue = null;
        entitlementDataMap.put("nativeIdentity", nativeIdentity);
        if (!Util.isEmpty(planNativeIdentity)) {
            entitlementDataMap.put("planNativeIdentity", planNativeIdentity);
        }
        Iterator<AttributeRequest> attributeRequestItr = attributeRequestList.iterator();
        Application app = connector.getApplication();
        final List<String> entitlementLst = app.getEntitlementAttributeNames();
        LOGGER.debug(() -> "List of attributes marked as entitlement=true -> " + entitlementLst.toString());
        while (attributeRequestItr.hasNext()) {
            boolean isListInstance = false;
            AttributeRequest attributeRequest = attributeRequestItr.next();
            String entitlementName = attributeRequest.getName();
            Object attributeValue = attributeRequest.getValue();
            if (attributeValue instanceof List<?>) {
                isListInstance = true;
                entitlementValue = JsonUtil.toJson(attributeValue);
            } else if (attributeValue instanceof Boolean) {
                Boolean booleanValue = (Boolean) attributeValue;
                entitlementDataMap.put(entitlementName, booleanValue);
                continue;
            } else {
                entitlementValue = (String) attributeValue;
            }
            if (entitlementLst.contains(entitlementName)) {
                if (!isListInstance) {
                    List<String> entValue = (List<String>) entitlementDataMap.get(entitlementName);
                    if (Util.isEmpty(entValue)) {
                        entValue = new ArrayList<>();
                        entitlementDataMap.put(entitlementName, entValue);
                    }
                    entValue.add(entitlementValue);
                } else {
                    entitlementDataMap.put(entitlementName, entitlementValue);
                }
            } else {
                LOGGER.debug(() -> "Skipping attribute :" + entitlementName + "as it has not been marked as entitlement=true on the application");
            }
        }
        return entitlementDataMap;
    }

    /**
     * performs the add or remove entitlement call for the given attribute requests
     *
     * @param attributeRequestList list of attribute requests
     * @return provisioning result of the call
     * @throws ConnectorException
     */
    private ProvisioningResult addRemoveEntitlement(List<AttributeRequest> attributeRequestList, String nativeIdentity, String planNativeIdentity) throws ConnectorException {
        // Sends all attribute requests of a group in one call: the operation and arguments come
        // from the first request only, the values from setDataMapForEntitlements. The list must
        // hold at least one request, since its first element is read; errors are caught and
        // recorded on the one result every request of the group receives.
        Object response = null;
        Map<String, Object> dataMap = new HashMap<>();
        ProvisioningResult result = new ProvisioningResult();
        try {
            result.setStatus("committed");
            String operation = getConnectorOperationFromAttributeRequest(attributeRequestList.get(0));
            // Endpoints are looked up before the map is built, so a missing configuration fails
            // before any value is read.
            List<EndpointConfig> endPoints = extractEndpoints(operation, true);
            dataMap = setDataMapForEntitlements(attributeRequestList, nativeIdentity, planNativeIdentity);
            Attributes<String, Object> attributes = attributeRequestList.get(0).getArguments();
            if (!Util.isEmpty(attributes)) {
                Iterator<Map.Entry<String, Object>> iter = attributes.entrySet().iterator();
                while (iter.hasNext()) {
                    Map.Entry<String, Object> attr = iter.next();
                    String attrName = attr.getKey();
                    Object attrValue = attr.getValue();
                    dataMap.put(attrName, attrValue);
                }
            }
            response = requestOrchestratorV2.process(endPoints, dataMap, dataMap, null);
            Object loggableResponse = response;
            LOGGER.debug(() -> "Update operation response : " + loggableResponse);
        } catch (ConnectorException | WebServicesSdkException | CloneNotSupportedException e) {
            String errMsg = "Exception while updating account.";
            String loggableErrMsg = getLoggableErrorMessage(errMsg, e);
            LOGGER.error(() -> loggableErrMsg, e);
            result.addError(loggableErrMsg);
            String errorCodeMessage = null;
            if (Util.isNullOrEmpty(e.getMessage())) {
                errorCodeMessage = addErrorMessageAsPerErrorCode(e);
            }
            boolean isRetry = connector.shouldRetry(e, errorCodeMessage, result);
            LOGGER.error(() -> "Setting retry status for the entitlement as: " + isRetry);
        }
        return result;
    }

    /**
     * Groups attribute requests by connector operation, then handles each group: Update Account as
     * one update call, Change Password through changePassword when updateAttrWithChangePassword is
     * on, and others as entitlement calls, one per group or one per request depending on
     * addRemoveEntInSingleReq. Groups are processed in HashMap order.
     */
    private void handleAttributeRequests(AbstractRequest request, String planNativeIdentity) throws ConnectorException {
        List<AttributeRequest> reqList = request.getAttributeRequests();
        boolean updateAttrWithChangePassword = connector.getBooleanAttribute(
                "updateAttrWithChangePassword");
        Map<String, List<AttributeRequest>> attrReqByOperationMap = new HashMap<>();
        if (!Util.isEmpty(reqList)) {
            // When a request is named password and updateAttrWithChangePassword is on, every
            // Update Account request is regrouped under Change Password. For an email request
            // under Update Account plus a password request whose operation is Change Password,
            // both land in one group and go out in one changePassword call.
            boolean containsChangePassword = reqList.stream().anyMatch(att -> att.getName().equals("password"));
            // group the attribute requests by connector operation
            for (AttributeRequest attributeRequest : reqList) {
                String connectorOperation = getConnectorOperationFromAttributeRequest(attributeRequest);
                if (containsChangePassword && updateAttrWithChangePassword && connectorOperation.equals
                        ("Update Account")) {
                    connectorOperation = "Change Password";
                }
                List<AttributeRequest> attributeRequestsByOperation = attrReqByOperationMap.get(connectorOperation);
                if (Util.isEmpty(attributeRequestsByOperation)) {
                    attributeRequestsByOperation = new ArrayList<>();
                    attributeRequestsByOperation.add(attributeRequest);
                } else {
                    attributeRequestsByOperation.add(attributeRequest);
                }
                attrReqByOperationMap.put(connectorOperation, attributeRequestsByOperation);
            }
            LOGGER.debug(() -> "Attribute requests by operation type: " + attrReqByOperationMap);
            String nativeIdentity = request.getNativeIdentity();
            LOGGER.debug(() -> "Updating native identity: " + nativeIdentity);
            if (attrReqByOperationMap.entrySet().size() > 0) {
                for (Map.Entry<String, List<AttributeRequest>> pair : attrReqByOperationMap.entrySet()) {
                    String connectorOperation = pair.getKey();
                    List<AttributeRequest> attributeRequests = pair.getValue();
                    if (Util.isNotNullOrEmpty(connectorOperation) && connectorOperation.equals("Update Account")) {
                        Map<String, Object> updateDataMap = new HashMap<>();
                        try {
                            List<EndpointConfig> updateAccountEndPoints = extractEndpoints("Update Account", true);
                            updateDataMap = extractAttributeRequestValues(attributeRequests, nativeIdentity, planNativeIdentity);
                            Map<String, Object> finalUpdateDataMap = updateDataMap;
                            LOGGER.debug(() -> "Operation: " + connectorOperation + ", dataMap: " + finalUpdateDataMap + ", endpoints count: " + endpoints.size());
                            List<?> updateResponse = requestOrchestratorV2.process(updateAccountEndPoints, updateDataMap, updateDataMap, null);
                            LOGGER.debug(() -> "Update operation response : " + updateResponse);
                        } catch (WebServicesSdkException | CloneNotSupportedException | ConnectorException e) {
                            LOGGER.error(() -> "Error performing update operation: " + e.getMessage());
                            // With Update Account as the only group the error is rethrown, so
                            // provision marks the whole request failed; with other groups present
                            // it is recorded on each of these requests and the remaining groups
                            // still run.
                            if (attrReqByOperationMap.size() == 1) {
                                throw (e instanceof ConnectorException) ? (ConnectorException) e : new ConnectorException(e.getMessage(), e);
                            }
                            String errMsg = null;
                            if (Util.isNullOrEmpty(e.getMessage())) {
                                errMsg = addErrorMessageAsPerErrorCode(e);
                            } else {
                                errMsg = e.getMessage();
                            }
                            ProvisioningResult resultTemp = null;
                            for (AttributeRequest attributeRequest : attributeRequests) {
                                resultTemp = new ProvisioningResult();
                                resultTemp.addError(errMsg);
                                connector.shouldRetry(e, errMsg, resultTemp);
                                attributeRequest.setResult(resultTemp);
                            }
                        }
                    } else if (!Util.isEmpty(attributeRequests)) {
                        if (connectorOperation.equals("Change Password") && updateAttrWithChangePassword) {
                            changePassword(attributeRequests, nativeIdentity, planNativeIdentity);
                        } else {
                            boolean addRemoveEntInSingleRequest = connector.getBooleanAttribute("addRemoveEntInSingleReq");
                            LOGGER.debug(() -> "Is flag set for add remove entitlement in single request?: " + addRemoveEntInSingleRequest);
                            // Change Password is excluded here, so without
                            // updateAttrWithChangePassword password requests are sent one by one
                            // through the single-request method.
                            if (addRemoveEntInSingleRequest && !connectorOperation.equals("Change Password")) {
                                ProvisioningResult result = addRemoveEntitlement(attributeRequests, nativeIdentity, planNativeIdentity);
                                for (AttributeRequest attributeRequest : attributeRequests) {
                                    attributeRequest.setResult(result);
                                }
                            } else {
                                for (AttributeRequest attributeRequest : attributeRequests) {
                                    ProvisioningResult result = addRemoveEntitlement(attributeRequest, nativeIdentity, planNativeIdentity);
                                    attributeRequest.setResult(result);
                                }
                            }
                        }
                    }
                }
            }
        }
    }


	private static final ConnectorLogger LOGGER = ConnectorLogger
			.getLogger(WebServiceFacadeV2.class);
	

	/**
	 * Builds an error message from the HTTP status code of the exception cause.
	 * 
	 * @param e
	 *            the exception whose cause may be an {@link HttpException}
	 * @return "status : description" for known status codes, otherwise null
	 */
	private String addErrorMessageAsPerErrorCode(Exception e) {
		String info = null;
		int responseStatus = 0;
		// Only the direct cause is checked; an HttpException deeper in the chain leaves the status
		// at 0, which maps to null. A 503 cause gives 503 : Service Unavailable, and a 500 gives
		// null.
		if (e.getCause() != null && e.getCause() instanceof HttpException) {
			responseStatus = ((HttpException) e.getCause()).getErrorCode();
		}
		if (responseStatus == 404) {
			info = "Not Found";
		} else if (responseStatus == 408) {
			info = "Request Timeout";
		} else if (responseStatus == 503) {
			info = "Service Unavailable";
		} else if (responseStatus == 403) {
			info = "Forbidden";
		} else if (responseStatus == 401) {
			info = "Unauthorized";
		} else if (responseStatus == 400) {
			info = "Bad Request";
		} else if (responseStatus == 201) {
			info = "Created";
		}
		return info != null ? responseStatus + " : " + info : null;
	}

	/**
	 * Sends the whole group in one Change Password call with values and arguments merged;
	 * failures, including a missing endpoint, are not rethrown but stored on each request with the
	 * error text, and shouldRetry may adjust that result.
	 */
	private void changePassword(final List<AttributeRequest> attributeRequests,
			final String nativeIdentity, final String planNativeIdentity ) throws ConnectorException {
		ProvisioningResult result = null;
		Map<String, Object> dataMap = new HashMap<String, Object>();
	    try {
	    	    	
	    	List<EndpointConfig> changePasswordEndPoints = extractEndpoints("Change Password", true);
	    	// Extract values from the attribute request.
			dataMap = extractAttributeRequestValues(attributeRequests, nativeIdentity, planNativeIdentity);
			LOGGER.debug(() -> "Operation: Change Password"
					+ ", endpoints count: " + endpoints.size());

			List<Map<String, Object>> response = (List) requestOrchestratorV2.process(changePasswordEndPoints, dataMap, dataMap, null);

			LOGGER.debug(() -> "Change password operation response : "
					+ response);

		} catch (WebServicesSdkException | CloneNotSupportedException | ConnectorException e) {
			LOGGER.error(() -> "Error performing change password operation: "
					+ e.getMessage());
			String errorMessage = null;
			if(Util.isNullOrEmpty(e.getMessage())) {
				errorMessage = addErrorMessageAsPerErrorCode(e);
			} else {
				errorMessage = e.getMessage();
			}
			for (AttributeRequest attributeRequest : attributeRequests) {
				result = new ProvisioningResult();
				result.addError(errorMessage);
				connector.shouldRetry(e, errorMessage,result);
				attributeRequest.setResult(result);
			}
		}
	}

	/**
	 * This method is to add permission request to the result object
	 * @param accountRequest
	 * @param planNativeIdentity
	 */
	private void handlePermissionRequests(final AbstractRequest accountRequest, final String planNativeIdentity) {
		List<PermissionRequest> permissionRequestList = accountRequest.getPermissionRequests();
		if(Util.isEmpty(permissionRequestList)) {
			return;
		}
		for(PermissionRequest permissionRequest : permissionRequestList) {
			Map<String, Object> dataMap = new HashMap<String, Object>();
			dataMap.put("nativeIdentity", accountRequest.getNativeIdentity());
	    	if (!Util.isEmpty(planNativeIdentity)) {
	    		dataMap.put("planNativeIdentity", planNativeIdentity);
	    	}
	    	// Each permission request gets its own map and result; its value goes in under the
	    	// request's target name.
	    	final String connectorOperation = getConnectorOperationFromPermissionRequest(permissionRequest);
	    	ProvisioningResult result = new ProvisioningResult();
			try {
				result.setStatus(ProvisioningResult.STATUS_COMMITTED);
				List<EndpointConfig> permissionEndPoints = extractEndpoints(connectorOperation, true);
				LOGGER.debug(() -> "Operation: "
						+ connectorOperation
						+ ", dataMap: " + dataMap + ", endpoints count: " + endpoints.size());
				final Object attributevalue = permissionRequest.getValue();
				LOGGER.debug(() -> "Attempting to execute request for permission value: " + attributevalue);
				try {
					// A String is sent once. For a List the same map is reused, so each element
					// overwrites the previous one under the target before its call: values r and w
					// give two calls, the first with r and the second with w. Other value types
					// send nothing.
					if(attributevalue instanceof String) {
						dataMap.put(permissionRequest.getTarget(), attributevalue);
						requestOrchestratorV2.process(permissionEndPoints, dataMap, dataMap, null);
					} else if (attributevalue instanceof List) {
						List<String> valueList = new ArrayList<String>();
						valueList.addAll((List)attributevalue);
						for(String value : valueList) {
							dataMap.put(permissionRequest.getTarget(), value);
							requestOrchestratorV2.process(permissionEndPoints, dataMap, dataMap, null);
						}
					}
				} catch (CloneNotSupportedException | WebServicesSdkException e) {
					// SDK and clone failures become a ConnectorException so the outer catch
					// records them like a missing endpoint.
					throw new ConnectorException(e.getMessage(), e);
				}
			} catch (ConnectorException e) {
				LOGGER.warn(
						() -> "Exception while updating permission(s) : " + e.getMessage(), e);
				String errorMessage = null;
				if(Util.isNullOrEmpty(e.getMessage())) {
					errorMessage = addErrorMessageAsPerErrorCode(e);
					result.addError(errorMessage);
				} else {
					result.addError(e.getMessage());
				}
				// errorMessage is only non-null when the exception had no message; in both cases
				// the text was added to the result before shouldRetry sees it.
				connector.shouldRetry(e,errorMessage,result);
			}
			permissionRequest.setResult(result);
		}
	}
	

	/**
	 * This method will extract the request attributes into a {@link Map}.
	 * 
	 * @param accountRequest
	 *            {@link AbstractRequest}
	 * @return {@link Map} of request attribute to Map of values
	 */
	private static Map<String, Object> extractAccountRequestValues(
			final AbstractRequest accountRequest, String nativeIdentity, final String planNativeIdentity) {
		final Map<String, Object> extractedAttributeRequestAttrs = new HashMap<String, Object>();

		// Setting the native identity and planNativeIdentifiy if available.
		List<AttributeRequest> attributeList = null;
		// Attributes are read only when no identity is passed; with a non-empty identity the map
		// holds just the identities. Every caller here passes null, so the request's own identity
		// and all its attribute values are used.
		if(!Util.isNotNullOrEmpty(nativeIdentity)) {
			attributeList = accountRequest.getAttributeRequests();
			nativeIdentity = accountRequest.getNativeIdentity();
		}
		extractedAttributeRequestAttrs.put("nativeIdentity",
				nativeIdentity);
		if (!Util.isEmpty(planNativeIdentity))
			extractedAttributeRequestAttrs.put("planNativeIdentity", planNativeIdentity
					);

		if (attributeList != null) {
			for (final AttributeRequest attribute : attributeList) {
				final String name = attribute.getName();
				final Object attributeValue = attribute.getValue();
				if (Util.isNotNullOrEmpty(name) && attributeValue != null) {
					extractedAttributeRequestAttrs.put(name,
							getAttributeValue(attributeValue));
				}
			}
		}

		return extractedAttributeRequestAttrs;
	}
	
	/**
	 * This method will extract the request attributes into a {@link Map}.
	 * 
	 * @param attributeRequests
	 *            {@link List<AttributeRequest>}
	 * @return {@link Map} of request attribute to Map of values
	 */
	private static Map<String, Object> extractAttributeRequestValues(
			final List<AttributeRequest> attributeRequests, final String nativeIdentity, final String planNativeIdentity) {
		final Map<String, Object> extractedAttributeRequestAttrs = new HashMap<String, Object>();

		// Setting the native identity and planNativeIdentifiy if available.
		extractedAttributeRequestAttrs.put("nativeIdentity",
				nativeIdentity);
		if (!Util.isEmpty(planNativeIdentity))
			extractedAttributeRequestAttrs.put("planNativeIdentity", planNativeIdentity
					);
		
		// Arguments of each request are put before its value, and later requests override earlier
		// ones with the same key, so a value named like an earlier argument replaces it.
		if (attributeRequests != null) {
			for (final AttributeRequest attribute : attributeRequests) {
				Attributes argumentList = attribute.getArguments();
				if (!Util.isEmpty(argumentList)) {
	
				   Iterator iter = argumentList.entrySet().iterator();
				   while (iter.hasNext()) {
					    Map.Entry arg = (Map.Entry)iter.next();
					    final String argumentName = (String) arg.getKey();
					    final Object argumentValue = arg.getValue();
					    extractedAttributeRequestAttrs.put(
					    		argumentName,
								argumentValue);
				   }
				}
				final String name = attribute.getName();
				final Object attributeValue = attribute.getValue();
				if (Util.isNotNullOrEmpty(name) && attributeValue != null) {
					extractedAttributeRequestAttrs.put(name,
							getAttributeValue(attributeValue));
				}
			}
		}

		return extractedAttributeRequestAttrs;
	}



	/**
	 * Booleans stay booleans, lists become their JSON text, and everything else its toString, so
	 * an Integer 5 becomes the text 5; null stays null.
	 */
	private static Object getAttributeValue(final Object attributeValue) {

		Object returnValue;

		if (attributeValue == null) {

			returnValue = null;

		} else if (attributeValue instanceof Boolean) {

			returnValue = (Boolean) attributeValue;

		} else if (attributeValue instanceof List<?>) {

			returnValue = JsonUtil.toJson(attributeValue);
			

		} else {

			returnValue = attributeValue.toString();

		}

		return returnValue;
	}

	/**
	 * Finds the endpoint(Operation configuration) for the required operation
	 * 
	 * @Param operationType Type of operation to be performed - create, delete
	 *        etc
	 */
	private List<EndpointConfig> extractEndpoints(String operationType, boolean failIfEmpty)
			throws ConnectorException {
		// A null operation yields an empty list; matching keeps the order of the generated
		// endpoint configs.
		List<EndpointConfig> getObjectEndPoints = operationType != null ?endpoints.stream()
				.filter(ep -> operationType.equals(ep.getOperationType()))
				.collect(Collectors.toList()) : Collections.emptyList();
		
		// With failIfEmpty false an empty list is returned, so callers such as create and
		// getIteratorPartitions can treat the operation as optional.
		if ( Util.isEmpty(getObjectEndPoints) && failIfEmpty )   {
			throw new ConnectorException("No configuration found for '"
					+ (operationType == null ? "null" : operationType.toString())
					+ "'. Please add at least one operation and try again.");
		}
		
		return getObjectEndPoints;
	}

	private static String getLoggableErrorMessage(String baseErrMsg,
			Exception e) {
		baseErrMsg = baseErrMsg != null ? baseErrMsg : "";
		// For an SDK exception caused by an HttpException, the URL, message and code are appended
		// right after the base text; the base text is also parsed as a MessageFormat pattern, so
		// single quotes in it act as quoting marks and are dropped. Otherwise Error: and the
		// exception message are appended.
		if (e instanceof WebServicesSdkException
				&& e.getCause() instanceof HttpException) {
			baseErrMsg = baseErrMsg + "Url: {0}, Message: {1},"
					+ " HTTP Error Code: {2}";
			HttpException hEx = (HttpException) e.getCause();
			baseErrMsg = MessageFormat.format(baseErrMsg, hEx.getUrl(),
					hEx.getMessage(), hEx.getErrorCode());
		} else {
			baseErrMsg = baseErrMsg + " Error: " + e.getMessage();
		}
		return baseErrMsg;
	}
	
	/**
	 * Clean up request orchestrator and other resources
	 */
	@Override
	public void cleanup() {
	
		// Only the orchestrator is closed; the init flag and endpoint configs are left as they
		// are.
		if(requestOrchestratorV2 != null) {
			requestOrchestratorV2.close();
		}
		
	}

    /**
     * Generate a {@link branobex.object.Partition} object from input map, <code>map</code>.
     *
     * @param map a {@link Map} containing the {@code name}, {@code size}, and {@code objectType}
     *            elements that are used to construct a new {@link branobex.object.Partition} record.  All
     *            elements in <code>map</code> are also added as attributes of the new record.
     * @return a {@link branobex.object.Partition} built from the <code>map</code>.  A missing name is replaced
     * by a random one and a missing object type by {@code account}.
     */
    private branobex.object.Partition getPartitionFromMap(Map<String, Object> map) {
        branobex.object.Partition dfltPartition = new branobex.object.Partition();
        String key = "name";
        if (map.containsKey(key) && map.get(key) != null) {
            dfltPartition.setName(map.get(key).toString());
        } else {
            // no name given: use a random one
            dfltPartition.setName(UUID.randomUUID().toString());
        }
        key = "size";
        if (map.containsKey(key) && map.get(key) != null) {
            // Size is used directly when it is an Integer and otherwise parsed from its text, so a
            // value such as ten throws NumberFormatException.
            if (map.get(key) instanceof Integer) {
                dfltPartition.setSize((Integer) map.get(key));
            } else {
                dfltPartition.setSize(Integer.valueOf(map.get(key).toString()));
            }
        }
        key = "objectType";
        if (map.containsKey(key) && map.get(key) != null) {
            dfltPartition.setObjectType(map.get(key).toString());
        } else {
            dfltPartition.setObjectType("account");
        }
        // Every entry, including name, size and objectType, is also stored as an attribute.
        for (String k : map.keySet()) dfltPartition.setAttribute(k, map.get(k));
        return dfltPartition;
    }

    /**
     * Generate a {@link List} of {@link branobex.object.Partition} objects from {@link Resource} <code>rsrc</code>
     * using {@link #getPartitionFromMap(Map)}.
     *
     * @param rsrc a source {@link Resource}.
     * @return a {@link List} containing the {@link branobex.object.Partition} record built from
     * {@link Resource} <code>rsrc</code>.  When <code>rsrc</code> is null, an empty {@link List} is returned.
     */
    private List<branobex.object.Partition> getResourcePartitionComponents(Resource rsrc) {
        List<branobex.object.Partition> partList = new ArrayList<>();
        if (null != rsrc)
            partList.add(getPartitionFromMap(rsrc));
        return partList;
    }

    /**
     * Retrieve the {@code partitions} attribute from the connnector. This attribute should contain a <code>List</code>
     * of static {@link branobex.object.Partition} objects.
     * If the attribute is not present an empty <code>List</code> is returned.
     *
     * @return List of static Partitions
     * @throws ConnectorException When partition attribute is not a valid List of Partition objects.
     */
    private List<branobex.object.Partition> getStaticPartitions() throws ConnectorException {
        List<branobex.object.Partition> rtn;
        final String att = "partitions";
        // An absent attribute gives an empty list, but a present empty list is rejected; only the
        // first element's type is checked before the whole list is cast.
        Object obj = connector.getAttribute(att);
        if (obj == null) {
            rtn = new ArrayList<>();
        } else if (!(obj instanceof List)) {
            String eMsg = String.format(
                    "Attribute %s must be a List of Partition records, got: %s",
                    att, obj.getClass().getName());
            throw new ConnectorException(eMsg);
        } else {
            if (((List) obj).isEmpty()) {
                String eMsg = String.format(
                        "Attribute %s must be a List of Partition records, found empty List",
                        att, obj.getClass().getName());
                throw new ConnectorException(eMsg);
            }
            Object elem = ((List) obj).get(0);
            if (!(elem instanceof branobex.object.Partition)) {
                String eMsg = String.format(
                        "Attribute %s must contain branobex.object.Partition records, found: %s",
                        att, elem.getClass().getName());
                throw new ConnectorException(eMsg);
            }
            rtn = (List<branobex.object.Partition>) obj;
        }
        return rtn;
    }

    /**
     * Process a <code>List</code> of <code>Resource</code> objects returned from Endpoints and merge all
     * {@link branobex.object.Partition} objects found.
     *
     * @param targetList     accumulates the resource list.
     * @param getPartsResponse new resources received from latest API call
     */
    private void mergePartitionsFromResponse(List<branobex.object.Partition> targetList,
                                             List<Resource> getPartsResponse) {
        List<branobex.object.Partition> rsrcPartnList;
        // Each resource becomes exactly one partition, so a page of three resources adds three.
        for (Resource rsrc : getPartsResponse) {
            LOGGER.debug(() -> new StringBuilder("Got getIteratorPartitions response: ").append(rsrc.toString()).toString());
            rsrcPartnList = getResourcePartitionComponents(rsrc);
            if (!rsrcPartnList.isEmpty())
                targetList.addAll(rsrcPartnList);
        }
    }

    /**
     * Extract and process {@link branobex.object.Partition} records from the {@link EndpointConfig}s provided in the
     * parameter <code>endPoints</code>. This is an iterative process. The paging processor of the first endpoint
     * determines if there are more pages after the first batch of records are retrieved.
     *
     * @param endPoints List of {@link EndpointConfig} objects from the Connector's parsed schemas to drive
     *                  request processing.
     * @return {@link List} of {@link branobex.object.Partition} objects determined from the <code>endPoints</code>.
     * The value returned is never null
     * @throws ConnectorException upon any processing error, including an empty first response.
     */
    private List<branobex.object.Partition> getDynamicPartitions(List<EndpointConfig> endPoints) throws ConnectorException {
        List<branobex.object.Partition> returnList = new ArrayList<>();
        Map<String, Object> dataMap = new HashMap<>();
        try {
            LoggerUtil.setOperation(LoggerUtil.opGetIteratorPartitions);
            List<Resource> getPartsResponse;

            try{
                // The first call must return something; further calls repeat with the same dataMap
                // until the first endpoint's paging processor reports termination, merging each
                // page into the result.
                getPartsResponse = requestOrchestratorV2.process(endPoints, null, dataMap, null);
                if (Util.isEmpty(getPartsResponse)) {
                    final String eMsg = "Empty responses List from 'Get Partition' EndPoint.";
                    LOGGER.error(() -> eMsg);
                    throw new ConnectorException(eMsg);
                }
                // Process the first response
                mergePartitionsFromResponse(returnList, getPartsResponse);

                // If any paging is defined process request batches until the response is signaling termination
                while (!endPoints.get(0).getPagingProcessor().isTerminate()) {
                    getPartsResponse = requestOrchestratorV2.process(endPoints, null, dataMap, null);
                    mergePartitionsFromResponse(returnList, getPartsResponse);
                }
            } catch (Exception e){
                // handleCustomException converts the failure; a ConnectorException is then
                // rethrown after logging, anything else wrapped, and the finally block saves
                // connector state either way.
                throw handleCustomException(e);
            }

        } catch (ConnectorException e) {
            LOGGER.error(() -> "ConnectorException in Get Partitions operation", e);
            throw e;
        } catch (Exception e) {
            LOGGER.error(() -> "Exception in Get Partitions operation", e);
            throw new ConnectorException(e);
        } finally {
            if (!Util.isEmpty(connectorStateToUpdate)) {
                connector.saveConnectorState(connectorStateToUpdate);
            }
            LoggerUtil.clearMDCData();
        }

        return returnList;
    }

    /**
     * Return the list of Partitions, each corresponding to a block of accounts that should be fetched by an individual
     * connector during account aggregation. Returns null when neither static partitions nor a 'Get Partitions'
     * operation are defined.
     */
    @Override
    public List<branobex.object.Partition> getIteratorPartitions(String objectType, int suggestedPartitionCount, Filter filter, Map<String, Object> ops) throws ConnectorException {

        // Setup all the class level variables for this operation
        init();
        // Static partitions come first in the list, followed by any returned from Get Partitions
        // endpoints.
        List<branobex.object.Partition> returnList = new ArrayList<>();
        // =====================================
        // Retrieve static Partition definitions
        // and add to returnList
        List<branobex.object.Partition> staticList = getStaticPartitions();
        returnList.addAll(staticList);
        LOGGER.debug(() -> String.format("Found %d static Partitons.", returnList.size()));

        // =====================================
        // retrieve and process dynamic 'Get Partition' endpoints
        final String opName = "Get Partitions";
        List<EndpointConfig> endPoints = extractEndpoints(opName, false);
        if (!endPoints.isEmpty()) {
            LOGGER.debug(() -> new StringBuilder("Found ").append(endPoints.size()).append(" 'Get Partition' endpoints.").toString());
            List<branobex.object.Partition> dynParts = getDynamicPartitions(endPoints);
            LOGGER.debug(() -> String.format("Found %d dynamic Partitons.", dynParts.size()));
            returnList.addAll(dynParts);
        }
        LOGGER.debug(() -> String.format("Found %d Partitons total.", returnList.size()));

        // =====================================
        // Handle the case when no partitions were found
        List<branobex.object.Partition> rtn = null;
        // Three outcomes: null with a warning when nothing is configured, an exception listing the
        // endpoint identifiers when endpoints exist but nothing was found, otherwise the combined
        // list.
        if (Util.isEmpty(returnList) && Util.isEmpty(endPoints)) {
            LOGGER.warn(() -> "No 'Get Partition' Connector Operation or static partitions defined.");
        } else if (returnList.size() == 0) {
            ArrayList<String> epNames = new ArrayList<>();
            for (EndpointConfig epc : endPoints)
                epNames.add(epc.getEndpointIdentifier());
            final String eMsg = String.format("No static partitions defined and no dynamic partitions returned " +
                            "from Connector Opeations [%s].  Fix the Connector Operations or add static partitions.",
                    Strings.join(epNames.iterator(), ','));
            throw new ConnectorException(eMsg);
        } else {
            rtn = returnList;
        }
        return rtn;
    }

    // Class to iterate through the responses.
    protected class WebServiceIterator extends AbstractObjectIterator<ResourceObject> {

        /**
         * Walks the current page's records; it is null until a page is fetched and is reset to
         * null each time hasNext needs another page.
         */
        private Iterator<Map<String, Object>> restIterator = null;
        private Map<String, Object> restobj = null;
        /**
         * Makes the first hasNext call look up the aggregation endpoints before anything is
         * fetched.
         */
        private boolean firstRun = true;
        private boolean enableHasMore;
        private List<EndpointConfig> endPoints;
        /**
         * epIterator moves on to the next endpoint once the paging processor of currentEp reports
         * termination.
         */
        private Iterator<EndpointConfig> epIterator;
        private EndpointConfig currentEp;

        public WebServiceIterator(Schema schema) {
            super(schema);
            this.enableHasMore = connector.getBooleanAttribute("enableHasMore");
        }

        /**
         * Fetches one page from the current endpoint, switching to the next endpoint once the
         * current one's paging processor is terminated. It returns null when no endpoint is left
         * or the fetched page is empty, because hasNext cleared restIterator before calling.
         */
        public Iterator<Map<String, Object>> getIterator() throws ConnectorException {
            if (currentEp == null && epIterator.hasNext()) {
                currentEp = epIterator.next();
            } else if (currentEp != null && currentEp.getPagingProcessor().isTerminate()) {
                currentEp = epIterator.hasNext() ? epIterator.next() : null;
            }
            if (currentEp == null) {
                // terminate loop all endpoints have been traversed.
                return null;
            }
            try {
                final List<Resource> resources =
                        requestOrchestratorV2.processEndpoint(currentEp, null, null);
                if (!Util.isEmpty(resources)) {
                    // The iterator of this new ArrayList supports the remove that next performs;
                    // the response list is then cleared.
                    List resourceList = new ArrayList<>();
                    resources.stream().forEach(resource -> resourceList.add(resource));
                    resources.clear();
                    restIterator = resourceList.iterator();
                }
            } catch (Exception e) {
                String msg = getLoggableErrorMessage(null, e);
                LOGGER.error(() -> "Exception occurred for " + getObjectType() + " aggregation: " + msg, e);
                throw new ConnectorException(msg, e);
            }
            return restIterator;
        }

        /**
         * Fetches a new page only when the current one is used up. With enableHasMore on it keeps
         * trying until a page has records or neither the first run, hasMore nor remaining
         * endpoints call for more; with it off it makes at most one attempt, so an empty page ends
         * iteration. When it answers false it closes the orchestrator.
         */
        public boolean hasNext() {
            // Return the same thing next() would give. 
            boolean hasNext = (restIterator != null) && (restIterator.hasNext());

            // If the list is exhausted, try to get another.
            if (!hasNext) {
                restIterator = null;
                Iterator<Map<String, Object>> newRestIterator = null;
                Boolean hasMore = false;
                try {
                    // If has more logic is enabled, keep calling until has more is false.
                    if (enableHasMore) {
                        // On the first call this runs before initEndpoints, when no endpoint is
                        // current, so only a hasMore transient value can make it true then.
                        hasMore = checkHasMore();
                        // Traverse all endpoints like normal endpoint logic.
                        while (firstRun || hasMore || epIterator.hasNext()) {
                            if (firstRun) {
                                firstRun = false;
                                initEndpoints();
                            }
                            newRestIterator = getIterator();
                            if (newRestIterator != null) {
                                break;
                            }
                            hasMore = checkHasMore();
                        }
                    } else {
                        hasMore = checkHasMore();
                        // Traverse all endpoints like normal endpoint logic.
                        if (firstRun || hasMore || epIterator.hasNext()) {
                            if (firstRun) {
                                firstRun = false;
                                initEndpoints();
                            }
                            newRestIterator = getIterator();
                        }
                    }
                    hasNext = (newRestIterator != null && newRestIterator.hasNext()) ? true : false;
                } catch (Exception e) {
                    hasNext = false;
                    // hasNext cannot throw checked exceptions, so a failure reaches the caller as
                    // a RuntimeException; the finally block still saves state and, with hasNext
                    // false, closes the orchestrator.
                    throw new RuntimeException(e);
                } finally {
                    if (!Util.isEmpty(connectorStateToUpdate)) {
                        connector.saveConnectorState(connectorStateToUpdate);
                    }
                    if (!hasNext) {
                        requestOrchestratorV2.close();
                    }
                }
            }
            return hasNext;
        }

        /**
         * A hasMore transient value on the application overrides paging: its negation is written
         * into the current endpoint's terminate flag, so false moves getIterator to the next
         * endpoint. Without it the answer is true while the current endpoint is not terminated. A
         * non-Boolean hasMore fails with a localized message.
         */
        private boolean checkHasMore() throws ConnectorException {
            boolean response = false;

            final Map<String, Object> transientValues =
                    (Map<String, Object>) connector.getApplication().getAttributeValue("transientValues");

            // If has more exists, use that to determine if should terminate logic.
            if (!Util.isEmpty(transientValues) && transientValues.containsKey("hasMore")) {
                try {
                    Boolean hasMore = (Boolean) transientValues.get("hasMore");
                    response = hasMore;

                    if (currentEp != null && hasMore != null) {
                        currentEp.getPagingProcessor().setTerminate(!hasMore);
                    }
                } catch (ClassCastException e) {
                    throw new ConnectorException(new Message("err_msg_rws_hasmore_boolean", new Object[0]).toString());
                }
            } else if (currentEp != null && !currentEp.getPagingProcessor().isTerminate()) {
                // Maintain terminate logic always return true if not set to terminate in paging processor.
                response = true;
            }
            return response;
        }

        public ResourceObject next() {
            // Relies on hasNext having returned true; the record is removed from the page list
            // once read.
            restobj = restIterator.next();

            // Remove this record now so it doesn't hang around in the case the
            // app is set to paginate and we fetch another page.
            if (null != restobj) {
                restIterator.remove();
            }
            ResourceObject r = null;

            try {
                // A record that fails to transform is logged and returned as null rather than
                // ending the iteration.
                r = WebServicesConnector.defaultTransformObject(getSchema(), restobj);
            } catch (RuntimeException e) {
                LOGGER.error(() -> "Error while RO transformation - " + e.getMessage() + ": " + restobj, e);
            }
            return r;
        }

        /**
         * Nothing is released here; hasNext closes the orchestrator when iteration ends.
         */
        public void close() {
            return;
        }

        /**
         * Maps the object type to an aggregation operation: group gives Group Aggregation, account
         * gives Account Aggregation or, when a partition was supplied, Partitioned Account
         * Aggregation, and another type such as role gives Group Aggregation-role. No match
         * throws, which hasNext wraps in a RuntimeException.
         */
        private void initEndpoints() throws ConnectorException {
            final String objectType = getObjectType();
            @SuppressWarnings("unused") final Schema schema =
                    connector.getSchema(objectType);
            String operationType = "";
            switch (objectType) {
                case "group":
                    operationType = "Group Aggregation";
                    break;
                case "account":
                    operationType = partitionInContext ? "Partitioned Account Aggregation" : "Account Aggregation";
                    break;
                default:
                    operationType = "Group Aggregation" + "-" + objectType;
            }
            final String finalOperationType = operationType;
            endPoints = endpoints.stream()
                    .filter(ep -> finalOperationType.equals(ep.getOperationType().toString()))
                    .collect(Collectors.toList());
            if (Util.isEmpty(endPoints)) {
                throw new ConnectorException("No configuration found for '" + operationType +
                        "'. Please add at least one operation and try again.");
            }
            epIterator = endPoints.iterator();
        }
    }

}
