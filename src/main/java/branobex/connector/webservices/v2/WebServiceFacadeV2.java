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

public class WebServiceFacadeV2 extends WebServiceFacade {
	private static final ConnectorLogger LOGGER;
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
		// Set before any work, so a call that throws still leaves the flag set and later calls
		// return early without retrying.
		this.init = true;

		LOGGER.debug(() -> "Initializing orchestrator...");

		try {

			String baseUrl = connector.getStringAttribute("genericWebServiceBaseUrl");

			Map<String, EndPoint> v1EndpointsMap = new LinkedHashMap<>();

			List<EndPoint> endpoints = this.getSortedEndPointsForV2();
			if (!Util.isEmpty(endpoints)) {
				endpoints.stream().forEach(ep -> {

					String url = "Custom Authentication".equals(ep.getOperationType())
							? ep.getCustomAuthUrl()
							: new StringBuilder(String.valueOf(baseUrl)).append(ep.getContextUrl()).toString();

					ep.setFullUrl(url);
					// Insertion order follows the sorted list. An endpoint with a repeated unique
					// name replaces the earlier entry.
					v1EndpointsMap.put(ep.getUniqueNameForEndPoint(), ep);
				});
			}
			LOGGER.debug(() -> "Backward compatible endpoint names: " + v1EndpointsMap.keySet());

			this.applicationAttributes.putAll(connector.getAttributes());
			// The flag passed is true only for the SAML bearer assertion grant type.
			Map<String, Object> v2OauthAttributes = WebServiceConnectorUtil.decryptAttributesForOauth2(connector,
					GrantType.SAML_BEARER_ASSERTION.name()
							.equals(connector.getStringAttribute("grant_type")));

			// Stored as a boolean whatever type the attribute holds.
			v2OauthAttributes.put("oauth_force_authentication",
					Util.otob(this.applicationAttributes.get("oauth_force_authentication")));

			if (partition != null) {
				this.partitionInContext = true;
			}

			if (!connector.getBooleanAttribute("throttleEnabled")) {
				this.requestOrchestratorV2 = new RequestOrchestratorV2(connector, plan, this.applicationAttributes,
						v1EndpointsMap, partition);
			} else {
				// Throttling wraps the client only after the base initialization reports success.
				// When it returns false, the plain client stays in place.
				this.requestOrchestratorV2 = new RequestOrchestratorV2(connector, plan, this.applicationAttributes,
						v1EndpointsMap, partition) {
					@Override
					protected boolean initializeHttpClient(URL baseUrl, String username, String password,
							Map<String, Object> args, AuthenticationProvider<?> authenticationProvider) {

						boolean initDone = super.initializeHttpClient(baseUrl, username, password, args,
								authenticationProvider);
						if (initDone) {
							this.httpClientWrapper = new ThrottledHttpClient.Builder<>()
									.httpClient(this.httpClientWrapper).throttler(ResponseHeaderBasedThrottler.createDefault())
									.build();
						}
						return initDone;
					}
				};
			}

			LOGGER.debug(() -> "Orchestrator initialized for V2!");

			String applicationXml = connector.getApplication().toXml();
			this.endpoints = new WebServicesConfigBasedEndpointAdapter()
					.generate(applicationXml.substring(applicationXml.indexOf("<Application")));
			LOGGER.debug(() -> "V2 endpoints count: " + this.endpoints.size());

			this.endpoints.stream().forEach(ep -> {
				Map<String, String> headers = ep.getRequestConfig().getHeaders();
				String contentType = headers != null ? headers.get("Content-Type") : null;

				HttpRequestBuilder requestBuilder = null;

				// The checks run in order. An empty type or any type containing "json" gets JSON,
				// and any type containing "xml" gets XML. Form encoding needs an exact,
				// case-insensitive match, so "application/x-www-form-urlencoded; charset=UTF-8"
				// leaves the builder null.
				if (Util.isEmpty(contentType) || contentType.toLowerCase().contains("json")) {
					requestBuilder = new JsonRequestBuilder();
				} else if (contentType.toLowerCase().contains("xml")) {
					requestBuilder = new XmlRequestBuilder();
				} else if ("application/x-www-form-urlencoded".equalsIgnoreCase(contentType)) {
					requestBuilder = new UrlEncodedRequestBuilder();
				}

				ep.getRequestConfig().setRequestBuilder(requestBuilder);
			});

			// Stays as no authentication when the method attribute is missing or matches no case
			// below.
			AuthenticationProvider<?> authProvider = NoAuthentication.INSTANCE;
			String authenticationMethod = connector.getStringAttribute("authenticationMethod");

			// Copy for capture in the lambda, since authenticationMethod is not effectively final.
			final String authMethod = authenticationMethod;
			LOGGER.debug(() -> "Authentication method type found: " + authMethod);

			if (!Objects.isNull(authenticationMethod)) {

				switch (authenticationMethod) {
					case "OAuth2Login":
						// Placeholders are resolved only for the OAuth2 attributes.
						v2OauthAttributes = WebServiceConnectorUtil.replaceAttributesPlaceholders(v2OauthAttributes);
						String headersToBeExcluded = Util.otos(v2OauthAttributes.get("oauth_headers_to_exclude"));
						// Substring check, so any exclusion list that mentions "Authorization"
						// drops the auth header.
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

						authProvider = new BasicAuthentication(connector.getStringAttribute("username"),
								connector.getEncryptedAttribute("password")) {

									// A missing username or password is tolerated, other failures are rethrown
									@Override
									public String authenticate() throws WebServicesSdkAuthException {
										String authError = null;
										try {
											authError = super.authenticate();
										} catch (WebServicesSdkAuthException e) {
											// Only this exact message is swallowed, and
											// authenticate then returns null.
											if (!e.getMessage().contains("Missing username / password.")) {
												throw e;
											}
										}
										return authError;
									}
								};
						break;
					case "OAuthLogin":
						// The token provider reads "apiToken", so the stored access token is
						// copied under that key first.
						this.applicationAttributes.put("apiToken", this.applicationAttributes.get("accesstoken"));
						authProvider = new ApiTokenAuthentication(this.applicationAttributes, this.connectorStateToUpdate);
						break;
					case "No Auth":
						List<EndpointConfig> customAuthEndpoints = this
								.extractEndpoints("Custom Authentication", false);
						if (!Util.isEmpty(customAuthEndpoints)) {

							// Response parsers for custom authentication endpoints are set only
							// outside development mode.
							if (!connector.getAttributes().getBoolean("isDevelopmentMode")) {
								customAuthEndpoints.stream().forEach(ep -> {
									HttpResponseParser responseParser = WebServiceConnectorUtil
											.getResponseParser(
													ep.getRequestConfig().getHeaders());
									ep.getResponseConfig().setResponseParser(responseParser);
								});
							}
							// Needs the orchestrator built above, so the orchestrator must stay
							// ahead of the authentication setup.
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

			// Effectively final copy for the lambdas below.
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
			// Any failure leaves the facade marked initialized and reaches the caller as a
			// ConnectorException with the same message.
			throw new ConnectorException(e.getMessage(), e);
		}
	}

}
