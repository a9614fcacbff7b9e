package eldevan.connector.servicedesk;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import connector.common.velocity.InternalVelocityContext;

import java.io.IOException;
import java.io.StringWriter;
import java.net.URI;
import java.net.URISyntaxException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Properties;

import eldevan.AbstractConnector;
import eldevan.ConnectorException;
import eldevan.Filter;
import eldevan.ObjectNotFoundException;
import eldevan.Plan;
import eldevan.Request;
import eldevan.Result;
import eldevan.Util;
import eldevan.connector.servicenow.ServiceNowRestClient;
import eldevan.connector.servicenow.ServiceNowSessionPool;
import eldevan.connector.servicenow.request.GetRecordsRequest;
import eldevan.connector.servicenow.response.GetRecordsResponse;
import eldevan.rest.request.CreateRequest;
import eldevan.rest.request.GetRequest;
import eldevan.rest.response.CreateResponse;

import org.apache.commons.lang.StringEscapeUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.apache.http.Header;
import org.apache.http.NameValuePair;
import org.apache.http.auth.UsernamePasswordCredentials;
import org.apache.http.impl.auth.BasicScheme;
import org.apache.http.message.BasicHeader;
import org.apache.http.message.BasicNameValuePair;
import org.apache.velocity.app.VelocityEngine;
import org.apache.velocity.exception.VelocityException;

/**
 * 
 * The IIQ connector for ServiceNow Service Desk application with BranoBex Service Catalog.
 * 
 */

public class ServiceNowServiceDeskConnector extends AbstractConnector
{
	/**
	 * The logger.
	 */
	private static Log log = LogFactory.getLog(ServiceNowServiceDeskConnector.class);

	/**
	 * The base URL of the ServiceNow instance to connect. The value of this parameter is configured in the application
	 * configuration.
	 */
	private String _url;

	/**
	 * ServiceNow's user name which will be used to connect in case of Basic Authentication. The value of this parameter
	 * is configured in the application configuration.
	 */
	private String _username;

	/**
	 * ServiceNow's user password which will be used to connect in case of Basic Authentication. The value of this
	 * parameter is configured in the application configuration.
	 */
	private String _password;

	/**
	 * The Client ID required for OAuth 2.0 authentication. The value of this parameter is configured in the application
	 * configuration.
	 */
	private String _clientId;

	/**
	 * The Client Secret required for OAuth 2.0 authentication. The value of this parameter is configured in the
	 * application configuration.
	 */
	private String _clientSecret;

	/**
	 * The Access Token required for OAuth 2.0 authentication. The value of this parameter is configured in the
	 * application configuration and will be generated using Refresh Token if not provided.
	 */
	private String _accessToken;

	/**
	 * The Refresh Token required for OAuth 2.0 authentication. The value of this parameter is configured in the
	 * application configuration and required if Access Token is not provided.
	 */
	private String _refreshToken;

	/**
	 * The Type of the Access Token required for OAuth 2.0 authentication, as received from ServiceNow.
	 */
	private String _tokenType;

	/**
	 * The duration (in seconds) for which Access Token will be valid.
	 */
	private String _accessTokenExpiresIn;

	/**
	 * The EPOC time in milliseconds at which the access token is created.
	 */
	private String _accessTokenCreateTime;

	/**
	 * The Rest client used to connect to ServiceNow.
	 */
	private ServiceNowRestClient _snowClient;

	/**
	 * The authentication type used to connect the ServiceNow. The value of this parameter is configured in the
	 * application configuration. The possible values of this parameter are 'Basic' and 'OAuth2'.
	 */
	private String _authType;

	/**
	 * The internal velocity context used for token replacement.
	 */
	private InternalVelocityContext _velocityContext;

	/**
	 * The velocity engine used for token replacement.
	 */
	private VelocityEngine _velocityEngine;

	/**
	 * The ServiceNow REST API version that will be used to connect to ServiceNow. A value configured in the
	 * 'serviceNowRestAPIVersion' parameter overrides this default.
	 */
	private String _serviceNowAPIVersion = "v1";

	/**
	 * The context url for service now endpoint
	 */
	private String _serviceNowContextUrl = "/api/now/";

	/**
	 * The context url for branobex endpoint
	 */
	private String _branoBexContextUrl = "/api/sap/";

	/**
	 * The service now table API
	 */
	private String _serviceNowTableApi = "/table/";

	/**
	 * The branobex catalog API
	 */
	private String _branoBexCatalogApi = "/branobex_catalog_api/";

	/**
	 * The create ticket endpoint
	 */
	private String _createTicketEndpoint = "create_ticket";

	/**
	 * The status endpoint
	 */
	private String _checkStatusEndpoint = "sc_request";

	/**
	 * The status response field
	 */
	private String _checkStatusResponseField = "request_state";

	/**
	 * Is logged in debug level
	 */
	private boolean _isDebugEnabled;

	/**
	 * Is logged in error level
	 */
	private boolean _isErrorEnabled;

	/**
	 * Is logged in warn level
	 */
	private boolean _isWarnEnabled;

	/**
	 * The property name from where Provisioning Request ID will be taken.
	 */
	private String _provisionResponseField;

	/**
	 * Is test connection operation
	 */
	private boolean _isTestConnection;

	// Connection pooling params

	public int sessionPoolSize;
	/**
	 * This value and sessionPoolSize are set in getConfigParam and passed to
	 * ServiceNowSessionPool.getInstance.
	 */
	public int sessionRetryCount;

	private static final String SERVICENOW_URL = "url";
	private static final String SERVICENOW_USER = "username";
	private static final String SERVICENOW_PASSWORD = "password";
	private static final String AUTH_BASIC = "Basic";
	public static final String AUTH_OAUTH2 = "OAuth2";
	private static final String SERVICENOW_AUTH_TYPE = "authType";

	public static final String OAUTH_GRANT_TYPE = "grant_type";
	public static final String OAUTH_GRANT_TYPE_PASS = "password";
	public static final String OAUTH_CLIENT_ID = "client_id";
	public static final String OAUTH_CLIENT_SECRET = "client_secret";
	public static final String OAUTH_ACCESS_TOKEN = "access_token";
	public static final String OAUTH_REFRESH_TOKEN = "refresh_token";
	public static final String OAUTH_TOKEN_TYPE = "token_type";
	public static final String OAUTH_ACCESS_TOKEN_CREATE_TIME = "access_token_create_time";
	public static final String OAUTH_ACCESS_TOKEN_EXPIRE_TIME = "expires_in";

	public static final String SERVICENOW_REFRESH_TOKEN = "refreshToken";
	public static final String SERVICENOW_CLIENT_ID = "clientId";
	public static final String SERVICENOW_CLIENT_SECRET = "clientSecret";

	private static final String URL_SYSPARM_QUERY = "sysparm_query";
	private static final String URL_SYSPARM_FIELDS = "sysparm_fields";
	private static final String URL_NUMBER = "number";
	private static final String SERVICENOW_REST_API_VERSION = "serviceNowRestAPIVersion";
	private static final String SERVICENOW_CONTEXT_URL = "serviceNowContextUrl";
	private static final String BRANOBEX_CONTEXT_URL = "branoBexContextUrl";
	private static final String SERVICENOW_TABLE_API = "serviceNowTableApi";
	private static final String BRANOBEX_CATALOG_API = "branoBexCatalogApi";
	private static final String CATALOGITEM_SYS_ID = "sys_id";
	private static final String REQ_VARIABLES = "variables";

	public static final String ATTR_USER_NAME = "user_name";
	public static final String ATTR_MESSAGE = "message";

	private static final String REQUEST_HEADER_ACCEPT = "Accept";
	private static final String REQUEST_HEADER_CONTENT_TYPE = "Content-Type";
	private static final String HEADER_VALUE_ACCEPT = "application/json";
	public static final String HEADER_VALUE_AUTHORIZATION = "Bearer";
	public static final String REQUEST_HEADER_AUTHORIZATION = "Authorization";
	private static final String CREATE_TICKET_ENDPOINT = "createTicketEndPoint";
	private static final String GET_STATUS_ENDPOINT = "getStatus";

	public static final String OAUTH_ENDPOINT = "oauth_token";
	public static final String DEFAULT_OAUTH_ENDPOINT = "/oauth_token.do";
	public static final String SYS_USER_ENDPOINT = "sys_user";

	private static final String MAP_CATALOG_ITEM = "catalogItem";
	private static final String MAP_CATALOG_VAR = "catalogVariable";
	private static final String ADV_DESCRIPTION = "advanceDescription";
	private static final String DESCRIPTION = "description";

	private static final String PROV_RESP_FIELD = "provResponseField";
	private static final String CHECK_STATUS_RESP_FIELD = "checkStatusResponseField";
	private static final String SERVICENOW_POOL_SIZE = "sessionPoolSize";
	private static final String SERVICENOW_SESSION_RETRY_COUNTER = "sessionRetryCounter";
	private static final String PROVISION = "provision";
	private static final String STATUS_MAP = "statusMap";
	private static final String OPENED_BY = "opened_by";
	private static final String REQUESTED_FOR = "requested_for";

	private static final String SYS_ID = "{sys_id}";

	private static final String PLAN = "plan";
	private static final String REQUEST = "request";
	private static final String RESULT = "result";
	private static final String UTF8 = "UTF-8";
	private static final String EQUAL = "=";
	public static final String SPACE = " ";

	/**
	 * Constructs the ServiceNow connector.
	 */
	public ServiceNowServiceDeskConnector()
	{
		_url = null;
		_username = null;
		_password = null;
		_clientId = null;
		_clientSecret = null;
		_accessToken = null;
		_refreshToken = null;
		_tokenType = null;
		_accessTokenExpiresIn = null;
		_accessTokenCreateTime = null;
		_snowClient = null;
		_authType = null;

		_serviceNowAPIVersion = "v1";

		_serviceNowContextUrl = "/api/now/";

		_branoBexContextUrl = "/api/sap/";

		_serviceNowTableApi = "/table/";

		_branoBexCatalogApi = "/branobex_catalog_api/";

		_createTicketEndpoint = "create_ticket";

		_checkStatusEndpoint = "sc_request";

		_checkStatusResponseField = "request_state";

		// This default exists only here and has no field initializer.
		_provisionResponseField = "request_number";

		getLoggingInfo();
	}

	/**
	 * Collects the logging info like, debug/error/warn level set for this class.
	 */
	private void getLoggingInfo()
	{
		// Levels are captured once, at construction. Checks that use these flags do not see later
		// level changes, while the sites that call log.isWarnEnabled directly do.
		if (log.isDebugEnabled())
			_isDebugEnabled = true;

		if (log.isErrorEnabled())
			_isErrorEnabled = true;

		if (log.isWarnEnabled())
			_isWarnEnabled = true;
	}

	/**
	 * Reading an object is not supported.
	 */
	public Map<String, Object> read(String id) throws ConnectorException, ObjectNotFoundException,
			UnsupportedOperationException
	{
		throwUnsupported("read(String)");
		return null;
	}

	/**
	 * Iterating objects is not supported.
	 */
	public Iterator<Map<String, Object>> iterate(Filter filter) throws ConnectorException,
			UnsupportedOperationException
	{
		throwUnsupported("iterate(Filter)");
		return null;
	}

	/**
	 * Retrieve configuration parameters from application configuration and validate them.
	 */
	private void getConfigParam()
	{
		if (_isDebugEnabled)
			log.debug("Entering getConfigParam()...");

		// Get the required ServiceNow url
		String url = this.getString(SERVICENOW_URL);
		if (Util.isNullOrEmpty(url))
			throw new ConnectorException("URL required to " + "connect to ServiceNow is not entered correctly.");

		// The trimmed value is what getUri parses and what keys the session pool.
		_url = url.trim();
		if (_isDebugEnabled)
			log.debug("ServiceNow URL used is " + _url);

		// Get the authentication type
		_authType = this.getRequiredString(SERVICENOW_AUTH_TYPE);
		if (_isDebugEnabled)
			log.debug("Authentication type is " + _authType);

		// The comparison is case sensitive, so only exactly "Basic" or "OAuth2" is accepted.
		if (_authType.equals(AUTH_BASIC))
		{
			// Get the required username and password.
			_username = this.getString(SERVICENOW_USER);
			_password = this.getString(SERVICENOW_PASSWORD);
			if (Util.isNullOrEmpty(_username) || Util.isNullOrEmpty(_password))
				throw new ConnectorException("Username/Password required to "
						+ "connect to ServiceNow is not entered correctly.");
		}
		else if (_authType.equals(AUTH_OAUTH2))
		{
			_refreshToken = this.getString(SERVICENOW_REFRESH_TOKEN);
			if (Util.isNullOrEmpty(_refreshToken))
				throw new ConnectorException("Refresh Token required to "
						+ "connect to ServiceNow is not entered correctly.");

			_clientId = this.getString(SERVICENOW_CLIENT_ID);
			if (Util.isNullOrEmpty(_clientId))
				throw new ConnectorException("Client ID required to "
						+ "connect to ServiceNow is not entered correctly.");

			_clientSecret = this.getString(SERVICENOW_CLIENT_SECRET);
			if (Util.isNullOrEmpty(_clientSecret))
				throw new ConnectorException("Client Secret required to "
						+ "connect to ServiceNow is not entered correctly.");
		}
		else
			throw new ConnectorException("Invalid authentication type is detected.");

		// Each optional path setting replaces its default only when it is non-empty.
		String apiVersion = this.getString(SERVICENOW_REST_API_VERSION);
		if (Util.isNotNullOrEmpty(apiVersion))
			_serviceNowAPIVersion = apiVersion;

		String serviceNowUrl = this.getString(SERVICENOW_CONTEXT_URL);
		if (Util.isNotNullOrEmpty(serviceNowUrl))
			_serviceNowContextUrl = serviceNowUrl;

		String branoBexUrl = this.getString(BRANOBEX_CONTEXT_URL);
		if (Util.isNotNullOrEmpty(branoBexUrl))
			_branoBexContextUrl = branoBexUrl;

		String tableApi = this.getString(SERVICENOW_TABLE_API);
		if (Util.isNotNullOrEmpty(tableApi))
			_serviceNowTableApi = tableApi;

		String catalogApi = this.getString(BRANOBEX_CATALOG_API);
		if (Util.isNotNullOrEmpty(catalogApi))
			_branoBexCatalogApi = catalogApi;

		// Session pool size
		String poolSizeparam = this.getString(SERVICENOW_POOL_SIZE);
		String sessionRetryCounterParam = this.getString(SERVICENOW_SESSION_RETRY_COUNTER);

		// Missing or non-positive values fall back to 10, so "0" gives 10 and "25" gives 25. A
		// non-numeric or empty value throws NumberFormatException, which the public callers wrap
		// in ConnectorException.
		if (poolSizeparam != null)
			sessionPoolSize = (Integer.parseInt(poolSizeparam) <= 0) ? 10 : Integer.parseInt(poolSizeparam);
		else
			sessionPoolSize = 10;

		// The same rule as the pool size applies here: missing or non-positive gives 10.
		if (sessionRetryCounterParam != null)
			sessionRetryCount = (Integer.parseInt(sessionRetryCounterParam) <= 0) ? 10 : Integer
					.parseInt(sessionRetryCounterParam);
		else
			sessionRetryCount = 10;

		if (_isDebugEnabled)
			log.debug("Session pool size is ' " + sessionPoolSize + " '. Session Retry Count is ' " + sessionRetryCount
					+ " '.");

		if (_isDebugEnabled)
			log.debug("Exiting getConfigParam()...");
	}

	/**
	 * Creates the ServiceNow Rest client using the configuration parameters.
	 * 
	 * @throws ConnectorException
	 *             If getting REST Service fails due to incorrect configuration.
	 */
	private void getRestService(String contextUrl)
	{
		if (_isDebugEnabled)
			log.debug("Entering getRestService()...");

		// Create a new Rest Client if it not yet created for basic auth
		if (_snowClient == null && this._authType.equals(AUTH_BASIC))

		{
			_snowClient = new ServiceNowRestClient(getUri(), _username.trim(), _password.trim(), _serviceNowAPIVersion,
					contextUrl, createHeaders());
		}
		// Handle OAuth 2.0 authentication if selected
		else if (_authType.equals(AUTH_OAUTH2))
		{
			boolean isTokenChanged = false;

			// Perform OAuth 2 validation
			if (!performOAuthValidation())
			{
				getAccessToken();
				isTokenChanged = true;
			}

			// The Authorization header is fixed when the client is built, so a client made before
			// a token change would keep sending the old token. releaseClient returns the session
			// and closes the old client before the new one is made.
			if (_snowClient == null || isTokenChanged)

			{
				// Release the session and Close client if already in use
				releaseClient();

				// To recreate client with most recent access token
				_snowClient = new ServiceNowRestClient(getUri(), null, null, _serviceNowAPIVersion, contextUrl,
						createHeaders());
			}
		}

		if (_isDebugEnabled)
			log.debug("Exiting getRestService()...");
	}

	/**
	 * Returns ServiceNow URL using the respective configuration parameters.
	 * 
	 * @throws ConnectorException
	 *             If creating URL fails due to incorrect configuration.
	 */
	private URI getUri()
	{
		if (_isDebugEnabled)
			log.debug("Entering getUri()...");

		URI uri = null;

		try
		{
			uri = new URI(_url);
		}
		catch (URISyntaxException e)
		{
			throw new ConnectorException("The URL is faulty. " + e.getMessage(), e);
		}

		if (_isDebugEnabled)
			log.debug("Exiting getUri()...");

		return uri;
	}

	/**
	 * Creates the request headers for the configured authentication type.
	 * 
	 * @return The list of request headers.
	 */
	private List<Header> createHeaders()
	{
		if (_isDebugEnabled)
			log.debug("Entering createHeaders()...");

		List<org.apache.http.Header> headers = new ArrayList<Header>();
		headers.add(new BasicHeader(REQUEST_HEADER_ACCEPT, HEADER_VALUE_ACCEPT));
		headers.add(new BasicHeader(REQUEST_HEADER_CONTENT_TYPE, HEADER_VALUE_ACCEPT));
		if (_authType != null)
		{
			if (_authType.equals(AUTH_BASIC))
			{
				if (_isDebugEnabled)
					log.debug("Creating headers for Basic Authentication.");

				if (_username != null && _password != null)
				{
					// Create credentials
					UsernamePasswordCredentials creds = new UsernamePasswordCredentials(_username, _password);
					// This builds a Basic Authorization header from UTF-8 encoded credentials. The
					// false argument marks it as a server header, not a proxy header.
					org.apache.http.Header auth = BasicScheme.authenticate(creds, UTF8, false);
					headers.add(auth);
				}
			}
			else if (_authType.equals(AUTH_OAUTH2))
			{
				// The token type is read from the connector state that getAccessToken saves, not
				// from _tokenType. When it is unset, "Bearer" is used, giving "Bearer <token>".
				String tokenType = this.getString(OAUTH_TOKEN_TYPE);
				if (Util.isNullOrEmpty(tokenType))
					tokenType = HEADER_VALUE_AUTHORIZATION;

				headers.add(new BasicHeader(REQUEST_HEADER_AUTHORIZATION, tokenType + SPACE + _accessToken));
			}
		}

		if (_isDebugEnabled)
			log.debug("Exiting createHeaders()...");

		return headers;
	}

	/**
	 * Checks whether a usable, unexpired access token is available.
	 * 
	 * @return True if the access token is valid.
	 */
	private boolean performOAuthValidation()
	{
		if (_isDebugEnabled)
			log.debug("Entering performOAuthValidation()...");

		boolean isValidToken = true;

		// The in-memory token takes precedence, and the stored one is used only when the in-memory
		// one is empty.
		if (Util.isNullOrEmpty(_accessToken))
			_accessToken = this.getString(OAUTH_ACCESS_TOKEN);

		if (Util.isNotNullOrEmpty(_accessToken))
		{
			if (!isValidAccessToken(_accessToken))
			{
				// Expired access token, reset it to create again using refresh token
				_accessToken = null;

				if (_isDebugEnabled)
					log.debug("Access token is expired. Creating a request to get " + "fresh token.");
			}
			else
			{
				if (_isDebugEnabled)
					log.debug("Access token is valid.");
			}
		}

		// A false result makes getRestService fetch a new token through the refresh grant.
		if (Util.isNullOrEmpty(_accessToken))
		{
			_accessTokenCreateTime = null;
			isValidToken = false;
		}

		if (_isDebugEnabled)
			log.debug("Exiting performOAuthValidation()...");

		return isValidToken;
	}

	/**
	 * Get access token expire time from app config. Use token create time and check whether the access token has
	 * expired.
	 * 
	 * @return True if the saved access token has not expired.
	 */
	public boolean isValidAccessToken(String accessToken)
	{
		if (_isDebugEnabled)
			log.debug("Checking Access Token Validity...");

		_accessTokenCreateTime = this.getString(OAUTH_ACCESS_TOKEN_CREATE_TIME);
		_accessTokenExpiresIn = this.getString(OAUTH_ACCESS_TOKEN_EXPIRE_TIME);

		boolean isValidToken = false;

		if (Util.isNotNullOrEmpty(_accessTokenCreateTime) && Util.isNotNullOrEmpty(_accessTokenExpiresIn))
		{
			int tokenExpire = Integer.parseInt(_accessTokenExpiresIn);
			long tokenCreateMilli = Long.parseLong(_accessTokenCreateTime);
			// The long literal widens the product before multiplying, so a large expires_in cannot
			// overflow int. With expires_in 1800 and a create time T, the token counts as valid
			// until T + 1,800,000 ms.
			long tokenExpireMilli = tokenExpire * 1000L;

			long curMilli = System.currentTimeMillis();

			// The comparison is strict, so at exactly create time plus expiry the token already
			// counts as expired. A missing create time or expiry also yields false, which forces a
			// new token.
			if (curMilli < (tokenCreateMilli + tokenExpireMilli))
				isValidToken = true;
		}

		return isValidToken;
	}

	/**
	 * This method calls ServiceNow to create Access Token.
	 * 
	 * @throws ConnectorException
	 *             If fails to connect ServiceNow for generating Access token or saving the generated Access Token.
	 */
	private void getAccessToken()
	{
		if (_isDebugEnabled)
			log.debug("Entering getAccessToken()...");

		CreateResponse response = null;
		ServiceNowRestClient snowClient = null;
		String oauthEndPoint = this.getString(OAUTH_ENDPOINT);
		if (Util.isNullOrEmpty(oauthEndPoint))
			oauthEndPoint = DEFAULT_OAUTH_ENDPOINT;

		// The time is taken before the request is sent, so the stored window starts no later than
		// the token call itself.
		_accessTokenCreateTime = Long.toString(System.currentTimeMillis());

		// Create connection object
		snowClient = new ServiceNowRestClient(getUri(), null, null, null, null, null);
		// Assign session pool object if not testConnection calls
		if (snowClient.sessionPool == null && !_isTestConnection)
			snowClient.sessionPool = ServiceNowSessionPool.getInstance(_url, sessionPoolSize, sessionRetryCount);

		// getRestService calls this only after performOAuthValidation has cleared _accessToken, so
		// the parameters carry grant_type=refresh_token together with the refresh token, client id
		// and secret.
		CreateRequest createReq = new CreateRequest(oauthEndPoint, null);

		List<NameValuePair> postParams = createOAuthParams();
		createReq.setParams(postParams);

		try
		{
			response = snowClient.createOAuthRequest(createReq, "");
		}
		finally
		{
			if (snowClient != null)
			{
				// Release the session back to the pool if pooling enabled
				if (snowClient.session != null && !_isTestConnection)
					snowClient.sessionPool.releaseSession(snowClient.session);

				try
				{
					snowClient.close();
					snowClient = null;
				}
				catch (IOException e)
				{
					if (log.isWarnEnabled())
						log.warn("Failed to release the connection held by ServiceNow "
								+ "REST client to recreate access token. " + e.getMessage(), e);
				}
			}
		}

		if (response != null)
		{
			@SuppressWarnings("unchecked")
			Map<String, Object> responseMap = (Map<String, Object>) response.getObjectFromRoot();

			_tokenType = responseMap.get(OAUTH_TOKEN_TYPE).toString();
			_accessToken = responseMap.get(OAUTH_ACCESS_TOKEN).toString();
			_accessTokenExpiresIn = responseMap.get(OAUTH_ACCESS_TOKEN_EXPIRE_TIME).toString();

			// A token fetched during a test connection stays only in this instance and is never
			// written to the application configuration.
			if (!_isTestConnection)
			{
				// Save OAuth 2 Params in application configuration
				setConnectorState(OAUTH_TOKEN_TYPE, _tokenType);
				setConnectorState(OAUTH_ACCESS_TOKEN, _accessToken);
				setConnectorState(OAUTH_ACCESS_TOKEN_EXPIRE_TIME, _accessTokenExpiresIn);
				setConnectorState(OAUTH_ACCESS_TOKEN_CREATE_TIME, _accessTokenCreateTime);
				saveConnectorState();

				log.info("Saved new Access token and Access Token expiration time = " + _accessTokenExpiresIn
						+ " into app config. Token Creation Time = " + _accessTokenCreateTime);
			}
		}

		if (_isDebugEnabled)
			log.debug("Exiting getAccessToken()...");
	}

	/**
	 * This Method is used to create the request parameters for obtaining an OAuth2 access token.
	 * 
	 * @return List of 'NameValuePair' pair which are to be supplied as request parameter
	 */
	private List<NameValuePair> createOAuthParams()
	{
		if (_isDebugEnabled)
			log.debug("Entering createOAuthParams()...");

		List<NameValuePair> postParams = null;

		if (Util.isNullOrEmpty(_accessToken))
		{
			if (Util.isNotNullOrEmpty(_refreshToken))
			{
				if (_isDebugEnabled)
					log.debug("Access token is empty/expired. Creating request to get" + " access token using Refresh Token.");

				postParams = new ArrayList<NameValuePair>();
				postParams.add(new BasicNameValuePair(OAUTH_GRANT_TYPE, OAUTH_REFRESH_TOKEN));
				postParams.add(new BasicNameValuePair(OAUTH_REFRESH_TOKEN, _refreshToken));
				postParams.add(new BasicNameValuePair(OAUTH_CLIENT_ID, _clientId));
				postParams.add(new BasicNameValuePair(OAUTH_CLIENT_SECRET, _clientSecret));
			}
			else
			{
				if (_isErrorEnabled)
					log.error("Refresh token is null/empty.");
			}
		}

		if (_isDebugEnabled)
			log.debug("Exiting createOAuthParams()...");

		return postParams;
	}

	/**
	 * Connects to ServiceNow to verify the configuration; throws on failure.
	 */

	@Override
	public void testConnection()
	{
		if (_isDebugEnabled)
			log.debug("Entering testConnection()...");

		// The flag is never cleared, so any later call on this same instance also skips pooling in
		// getAccessToken and skips saving tokens.
		_isTestConnection = true;

		try
		{
			getConfigParam();

			getRestService(_serviceNowContextUrl);

			// Only Basic sends a probe query. For OAuth2 the check is that getRestService
			// validated or fetched a token, and no request is sent at all when the stored token is
			// still valid.
			if (_authType.equals(AUTH_BASIC))
			{
				GetRequest getRequest = null;
				String endPoint = _serviceNowTableApi + SYS_USER_ENDPOINT;
				getRequest = new GetRequest(endPoint);
				getRequest.addParam(URL_SYSPARM_QUERY, ATTR_USER_NAME + EQUAL + this._username);
				_snowClient.get(getRequest, "");
			}
		}
		catch (ConnectorException e)
		{
			if (_isErrorEnabled)
				log.error("Test connection failed. " + e.getMessage(), e);

			throw e;
		}
		catch (Exception e)
		{
			ConnectorException connEx = new ConnectorException("Test connection failed. " + e.getMessage(), e);
			if (_isErrorEnabled)
				log.error(connEx.getMessage(), connEx);

			throw connEx;
		}

		if (_isDebugEnabled)
			log.debug("Exiting testConnection()...");
	}

	/**
	 * Creates the ticket in ServiceNow and sets the results of the plan's requests.
	 * 
	 * @param plan
	 *            The plan
	 */
	@Override
	public void provision(Plan plan)
	{
		if (_isDebugEnabled)
			log.debug("Entering provision() for Plan : " + plan.toJson());

		try
		{
			getConfigParam();

			// Create cart and return an array which will have all the variables
			JsonArray itemJArray = prepareCartPayload(plan);

			// Preparing item Item which will be sent to service now
			JsonObject itemJObject = new JsonObject();
			// The body has the form {"items":[{"sys_id":..., "variables":{...}}, ...]}, with one
			// entry per plan request in plan order.
			itemJObject.add("items", itemJArray);

			// Calls Service now and get the response
			CreateResponse response = createTicket(itemJObject);

			if (response != null)
			{
				// The field is read at the time of the response. Without a configured value,
				// "request_number" is used.
				String responseField = config.getString(PROV_RESP_FIELD);

				if (Util.isNotNullOrEmpty(responseField))
					_provisionResponseField = responseField;

				// Sets the Provisioning response field value in plan.
				setProvisioningResult(plan, response, _provisionResponseField);
			}
		}
		catch (ConnectorException e)
		{
			if (_isErrorEnabled)
				log.error("Ticket creation failed. " + e.getMessage(), e);

			throw e;
		}
		catch (Exception e)
		{
			ConnectorException connEx = new ConnectorException("Ticket creation failed. " + e.getMessage(), e);
			if (_isErrorEnabled)
				log.error(connEx.getMessage(), connEx);

			throw connEx;
		}

		if (_isDebugEnabled)
			log.debug("Exiting provision(). Updated plan with result : " + plan.toJson());
	}

	/**
	 * It prepares cart by replacing variables in the provisioned template with their values.
	 * 
	 * @param plan
	 *            The input plan
	 * @return It returns an Array having {@code JsonObject}
	 */
	private JsonArray prepareCartPayload(Plan plan)
	{
		if (_isDebugEnabled)
			log.debug("Entering prepareCartPayload()...");

		// Get the application identity to catalog item map from application
		// configuration
		@SuppressWarnings("unchecked")
		Map<String, String> catalogItemMap = (Map<String, String>) config.getAttribute(MAP_CATALOG_ITEM);
		if (Util.isEmpty(catalogItemMap))
			throw new ConnectorException("The ' " + MAP_CATALOG_ITEM + " ' is not configured correctly in "
					+ "the application configuration.");

		// Get the required attributes from application configuration
		@SuppressWarnings("unchecked")
		Map<String, String> requestMap = (Map<String, String>) config.getAttribute(REQUEST);
		if (Util.isEmpty(requestMap))
			throw new ConnectorException("Request Properties are not configured correctly in the "
					+ "application configuration.");

		// Get the advance description
		String advDescription = config.getString(ADV_DESCRIPTION);

		// Get the Description
		String description = requestMap.get(DESCRIPTION);

		// The description is placed before the advanced description with no separator between
		// them, so "A" and "B" become "AB".
		if (Util.isNotNullOrEmpty(description))
		{
			// Append the description and advance description
			advDescription = description + (advDescription == null ? "" : advDescription);
		}
		requestMap.put(DESCRIPTION, advDescription);

		Object argOpenedBy = plan.getArgument(OPENED_BY);

		// Only String arguments override the configured value, and any other type is ignored. The
		// instanceof test already excludes null. Each # and $ of the argument goes in as a literal
		// block, so its text is inserted as given and not evaluated as a template.
		if (argOpenedBy != null && argOpenedBy instanceof String)
			requestMap.put(OPENED_BY, argOpenedBy.toString().replace("#", "#[[#]]#").replace("$", "#[[$]]#"));

		Object argRequestedFor = plan.getArgument(REQUESTED_FOR);

		if (argRequestedFor != null && argRequestedFor instanceof String)
			requestMap.put(REQUESTED_FOR, argRequestedFor.toString().replace("#", "#[[#]]#").replace("$", "#[[$]]#"));

		// Get catalog variable map
		@SuppressWarnings("unchecked")
		Map<String, String> variableMap = (Map<String, String>) config.getAttribute(MAP_CATALOG_VAR);

		// Catalog variables are added last, so they overwrite any entry with the same key,
		// including description, opened_by and requested_for.
		if (!Util.isEmpty(variableMap))
			requestMap.putAll(variableMap);

		// Using Google's GSON library to create the Json
		GsonBuilder builder = new GsonBuilder();

		// Done to prevent escaping of special symbols
		builder.disableHtmlEscaping();
		Gson gson = builder.create();

		// The request map is serialized once and used as a Velocity template for every request in
		// the plan. Configured values may therefore reference $plan, $request and $provision.
		String strPayloadInitial = gson.toJson(requestMap);
		JsonArray itemJArray = new JsonArray();

		// Getting all the requests to be processed for the
		// plan and for each creating the request JSON
		List<Request> reqs = plan.getRequests();
		for (Request req : reqs)
		{
			// Getting the Service now catalog item for the
			// corresponding resource mentioned in the request
			String catalogItemValue = catalogItemMap.get(req.getResource());
			if (Util.isNullOrEmpty(catalogItemValue))
				throw new ConnectorException("Catalog Item is not configured "
						+ "correctly for the resource application " + req.getResource() + ".");

			// The engine and context are rebuilt for each request, so nothing put into the context
			// while rendering one request is present for the next.
			initializeVelocity();

			// Objects made available to the velocity template
			Map<String, Object> transientVarMap = new HashMap<String, Object>();

			transientVarMap.put(PLAN, plan);

			transientVarMap.put(REQUEST, req);

			transientVarMap.put(PROVISION, requestMap);

			// Variables are pushed just before rendering and removed right after, so the context
			// holds them only during evaluate.
			manageContext(transientVarMap, true);
			StringWriter strWr = new StringWriter();

			try
			{
				_velocityEngine.evaluate(_velocityContext, strWr, getClass().getName(), strPayloadInitial);
			}
			catch (VelocityException e)
			{
				throw new ConnectorException("Velocity engine failed while replacing tokens. " + e.getMessage(), e);
			}

			manageContext(transientVarMap, false);

			String strPayload = strWr.toString();

			// Each run of escaped line breaks written by Gson collapses to one escaped \n. Escaped
			// quotes and backslashes stay escaped, so the JSON remains valid. A backslash that
			// starts no JSON escape is kept as a backslash.
			strPayload = strPayload.replaceAll("(?<!\\\\)((?:\\\\\\\\)*)(?:\\\\[rn])+", "$1\\\\n");
			strPayload = strPayload.replaceAll("(?<!\\\\)((?:\\\\\\\\)*)\\\\(?![\"\\\\/bfnrt]|u[0-9a-fA-F]{4})", "$1\\\\\\\\");

			// Each run of CR and LF characters collapses to one LF. For example, "a\r\n\r\nb"
			// becomes "a\nb".
			strPayload = strPayload.replaceAll("[\r\n]+", "\n");

			JsonObject requestObject = prepareJSONRequest(strPayload, catalogItemValue);

			// Add to Json Array
			itemJArray.add(requestObject);
		}

		if (_isDebugEnabled)
			log.debug("Exiting prepareCartPayload()...");

		return itemJArray;
	}

	/**
	 * This method calls the ServiceNow Rest APIs to create the ticket in ServiceNow.
	 * 
	 * @param itemJObject
	 *            It is the Json to be sent to ServiceNow.
	 * @return The response from ServiceNow
	 * @throws ConnectorException
	 *             If Provisioning request fails to create the ServiceNow ticket.
	 */
	public CreateResponse createTicket(JsonObject itemJObject)
	{
		if (_isDebugEnabled)
			log.debug("Entering createTicket()...");

		String createTicketEndpoint = config.getString(CREATE_TICKET_ENDPOINT);

		if (Util.isNotNullOrEmpty(createTicketEndpoint))
			_createTicketEndpoint = createTicketEndpoint;

		// With the defaults this becomes "/branobex_catalog_api/create_ticket", sent through a
		// client built for the "/api/sap/" context.
		String endPoint = _branoBexCatalogApi + _createTicketEndpoint;

		CreateRequest createRequest = new CreateRequest(endPoint, itemJObject);

		getRestService(_branoBexContextUrl);

		// The pool is attached after getRestService, because that call may have replaced the
		// client.
		if (_snowClient.sessionPool == null)
			_snowClient.sessionPool = ServiceNowSessionPool.getInstance(_url, sessionPoolSize, sessionRetryCount);

		CreateResponse response = null;

		try
		{
			// Both IOException and any other failure become a ConnectorException with the cause
			// kept.
			response = _snowClient.create(createRequest, "");
		}
		catch (IOException e)
		{
			throw new ConnectorException("Create ticket failed. " + e.getMessage(), e);
		}
		catch (Exception e)
		{
			ConnectorException connEx = new ConnectorException("Create ticket failed. " + e.getMessage(), e);
			throw connEx;
		}

		if (_isDebugEnabled)
			log.debug("Exiting createTicket()...");

		return response;
	}

	/**
	 * It prepares the JSON object which will be send to ServiceNow from the Json string supplied as parameter.
	 * 
	 * @param data
	 *            The Json string with the catalog variables.
	 * @param catalogItemSysId
	 *            It will have the {@code sys_id} of the catalog.
	 * @return It returns {@code JsonObject}
	 */
	private JsonObject prepareJSONRequest(String data, String catalogItemSysId)
	{
		if (_isDebugEnabled)
			log.debug("Entering prepareJSONRequest()...");

		JsonElement jsonElement = new JsonParser().parse(data);
		JsonObject varObject = null;
		if (jsonElement != null)
			varObject = jsonElement.getAsJsonObject();

		// Adding catalog item id to Json to be sent to service now
		JsonObject requestObject = new JsonObject();
		// Each item has the form {"sys_id": <catalog item from catalogItem map>, "variables":
		// <rendered request map>}.
		requestObject.addProperty(CATALOGITEM_SYS_ID, catalogItemSysId);
		requestObject.add(REQ_VARIABLES, varObject);

		if (_isDebugEnabled)
			log.debug("Exiting prepareJSONRequest()...");

		return requestObject;
	}

	/**
	 * Set the result as Queued and set the provisioning response field value in {@code plan}.
	 * 
	 * @param plan
	 *            The plan object, which is to be updated for provisioning request response field.
	 * @param response
	 *            The response returned from ServiceNow
	 * @param strResponseField
	 *            The value of response field which is to be retrieved
	 * @throws ConnectorException
	 *             If ServiceNow returns an error message or an empty response.
	 */
	private void setProvisioningResult(Plan plan, CreateResponse response, String strResponseField)
	{
		if (_isDebugEnabled)
			log.debug("Entering setProvisioningResult()...");

		// Provisioning request number
		String provResRequestNo = null;

		// If the response object is not null
		if (response != null)
		{
			// Super type response object
			@SuppressWarnings("unchecked")
			Map<String, Object> superRespObj = (Map<String, Object>) response.getError();

			if (superRespObj != null)
			{
				// An error message in the response aborts before the result is read, and its text
				// becomes the exception message.
				Object elementMessage = superRespObj.get(ATTR_MESSAGE);

				if (elementMessage != null)
				{
					// Throw exception so that it can be handled accordingly
					throw new ConnectorException(elementMessage.toString());
				}
			}

			@SuppressWarnings("unchecked")
			Map<String, Object> respObj = (Map<String, Object>) response.getObjectFromRoot();

			if (respObj == null)
				throw new ConnectorException("Empty response from ServiceNow.");
			else if (respObj != null)
			{
				// Get result element which will have all the required field
				@SuppressWarnings("unchecked")
				Map<String, Object> resultObject = (Map<String, Object>) respObj.get(RESULT);

				if (resultObject != null)
				{
					Object elementReqNo = resultObject.get(strResponseField);

					if (elementReqNo != null)
					{
						// Get provisioning request number
						provResRequestNo = elementReqNo.toString();

						if (Util.isNullOrEmpty(provResRequestNo) && _isWarnEnabled)
							log.warn("Prvosioning Request ID received from ServiceNow is empty.");
					}
				}
			}
		}

		// Get the array of requests from the plan
		List<Request> reqs = plan.getRequests();

		if (!Util.isEmpty(reqs))
		{
			for (Request req : reqs)
			{
				// Create result object and set the values
				Result result = new Result();
				// Every request in the plan gets the same token, the single ticket number, along
				// with Queued status. The token is null when the response lacks the field.
				result.setToken(provResRequestNo);
				result.setStatus(Result.Status.Queued);

				// Add this result to request
				req.setResult(result);
			}
		}

		if (_isDebugEnabled)
			log.debug("Exiting setProvisioningResult()...");
	}

	/**
	 * This method takes the ticket Id and check for it's status in ServiceNow.
	 * 
	 * @param ticketId
	 *            ID of the SNOW ticket.
	 * @return Result The result object with required status.
	 * @throws ConnectorException
	 *             If the status check fails.
	 */
	@Override
	public Result checkStatus(String ticketId)
	{
		if (_isDebugEnabled)
			log.debug("Entering checkStatus() for ticketId : " + ticketId);

		Result result = null;

		try
		{
			result = new Result();
			result.setToken(ticketId);

			getConfigParam();

			getRestService(_serviceNowContextUrl);

			String getStatusEndPoint = config.getString(GET_STATUS_ENDPOINT);

			if (Util.isNotNullOrEmpty(getStatusEndPoint))
				_checkStatusEndpoint = getStatusEndPoint;

			// With the defaults this becomes "/table/sc_request". The query is number=<ticketId>,
			// and sysparm_fields limits each record to the status field.
			String endPoint = _serviceNowTableApi + _checkStatusEndpoint;

			String strResponseField = config.getString(CHECK_STATUS_RESP_FIELD);

			if (Util.isNotNullOrEmpty(strResponseField))
				_checkStatusResponseField = strResponseField;

			GetRecordsRequest getRequest = new GetRecordsRequest(endPoint);
			String fields = URL_NUMBER + EQUAL + ticketId;
			getRequest.addParam(URL_SYSPARM_QUERY, fields);
			getRequest.addParam(URL_SYSPARM_FIELDS, _checkStatusResponseField);

			// The pool is attached after getRestService, because that call may have replaced the
			// client.
			if (_snowClient.sessionPool == null)
				_snowClient.sessionPool = ServiceNowSessionPool.getInstance(_url, sessionPoolSize, sessionRetryCount);

			GetRecordsResponse response = null;

			response = _snowClient.query(getRequest, "");

			if (response != null)
			{
				Object statusObject = response.getStatus();
				if (statusObject != null)
				{
					String strStatus = statusObject.toString();

					// Only a "failure" status that carries a detail throws here. Any other
					// response goes on to status mapping.
					if (strStatus != null && strStatus.equals("failure"))
					{
						@SuppressWarnings("unchecked")
						Map<String, Object> superRespObj = (Map<String, Object>) response.getError();

						if (superRespObj != null)
						{
							Object elementDetail = superRespObj.get("detail");

							if (elementDetail != null)
							{
								// Throw exception so that it can be handled accordingly
								throw new ConnectorException(elementDetail.toString());
							}
						}
					}
				}

				// Get status description of ticket when found in the search
				String status = getTicketStatus(response, _checkStatusResponseField);

				// Update ticket status in Branobex result
				updateTicketStatus(result, status);
			}
		}
		catch (ConnectorException e)
		{
			if (_isErrorEnabled)
				log.error("Check status failed. " + e.getMessage(), e);

			throw e;
		}
		catch (Exception e)
		{
			ConnectorException connEx = new ConnectorException("Check status failed. " + e.getMessage(), e);

			if (_isErrorEnabled)
				log.error(connEx.getMessage(), connEx);

			throw connEx;
		}

		if (_isDebugEnabled)
			log.debug("Exiting checkStatus(). TicketId : " + ticketId + " , Status : " + result.getStatus().toString());

		return result;
	}

	/**
	 * Retrive the required response object from the response returned by ServiceNow when checking the status of ticket.
	 * 
	 * @param response
	 *            It will be of the type {@code GetRecordsResponse}
	 * @param strResponseField
	 *            It will have the name of the field which is to be fetched from response data.
	 * @return It returns {@code String} having required status
	 */
	@SuppressWarnings("unchecked")
	private String getTicketStatus(GetRecordsResponse response, String strResponseField)
	{
		if (_isDebugEnabled)
			log.debug("Entering getTicketStatus()...");

		String ticketStatus = null;

		List<Object> results = (List<Object>) response.getResults();
		if (results != null && !results.isEmpty())
		{
			// Get 1st ticket from the result
			Object oElement = results.get(0);

			if (oElement != null)
			{
				Map<String, Object> jsonObject = (Map<String, Object>) oElement;

				if (jsonObject != null)
				{
					// Get the status of ticket
					ticketStatus = (String) jsonObject.get(strResponseField);
				}
			}
		}

		// "requested" must itself be a key in the status map, otherwise updateTicketStatus throws
		// for it.
		if (Util.isNullOrEmpty(ticketStatus))
		{
			if (_isWarnEnabled)
				log.warn("Ticket status received from ServiceNow is empty.");

			// Default status to be set in result if status is not found, to keep
			// the token for further status check calls.
			ticketStatus = "requested";
		}
		else
		{
			if (_isDebugEnabled)
				log.debug("Exiting getTicketStatus()...");
		}

		return ticketStatus;
	}

	/**
	 * Retrive the corresponding Branobex status defined as application configuration attribute for the status value
	 * from ServiceNow response.
	 * 
	 * @param result
	 *            The result of the BranoBex to be updated
	 * @param ticketStatus
	 *            The value of field received from ServiceNow
	 * @throws ConnectorException
	 *             If no Branobex status is defined for the ServiceNow status.
	 */
	private void updateTicketStatus(Result result, String ticketStatus)
	{
		if (_isDebugEnabled)
			log.debug("Entering updateTicketStatus()...");

		// Get status map configured
		@SuppressWarnings("unchecked")
		Map<String, String> statusMap = (Map<String, String>) config.getAttribute(STATUS_MAP);

		// Throw error if NO status map is configured
		if (Util.isEmpty(statusMap))
			throw new ConnectorException("The status map '" + STATUS_MAP + "' is not configured.");

		// Get the status defined in config for the "ticketStatus"
		String branobexStatus = statusMap.get(ticketStatus);

		if (Util.isNullOrEmpty(branobexStatus))
			throw new ConnectorException("No status defined in the '" + STATUS_MAP + "' for the ServiceNow status '"
					+ ticketStatus + "'");

		// Map values must equal the toString of Committed, Failed, Retry or Queued. Any other
		// value, including a different case, throws.
		if (Result.Status.Committed.toString().equals(branobexStatus))
			result.setStatus(Result.Status.Committed);
		else if (Result.Status.Failed.toString().equals(branobexStatus))
			result.setStatus(Result.Status.Failed);
		else if (Result.Status.Retry.toString().equals(branobexStatus))
			result.setStatus(Result.Status.Retry);
		else if (Result.Status.Queued.toString().equals(branobexStatus))
			result.setStatus(Result.Status.Queued);
		else
			throw new ConnectorException("The status '" + branobexStatus + "' does not matches with the "
					+ "BranoBex provisioning status.");

		if (_isDebugEnabled)
			log.debug("Exiting updateTicketStatus()...");
	}

	/**
	 * Release session and rest client resources.
	 */
	@Override
	public void close()
	{
		if (_isDebugEnabled)
			log.debug("Entering close()...");

		// Close service now client and release session pool
		releaseClient();

		if (_isDebugEnabled)
			log.debug("Exiting close()...");
	}

	/**
	 * Release session resources.
	 */
	private void releseSession()
	{
		if (_isDebugEnabled)
			log.debug("Entering releseSession()...");

		if (_snowClient != null)
		{
			if (_snowClient.session != null)
			{
				// The session goes back to the pool it was taken from.
				_snowClient.sessionPool.releaseSession(_snowClient.session);
				if (_isDebugEnabled)
					log.debug("Session released successfully...");
			}
		}

		if (_isDebugEnabled)
			log.debug("Exiting releseSession()...");
	}

	/**
	 * Release all pool resources including session and rest client resources.
	 */
	private void releaseClient()
	{
		if (_isDebugEnabled)
			log.debug("Entering releaseClient()...");

		if (_snowClient != null)
		{
			try
			{
				// Release session if any
				releseSession();

				// Close rest client if any
				_snowClient.close();

				// A null client makes the next getRestService call build a fresh one.
				_snowClient = null;

				if (_isDebugEnabled)
					log.debug("Client released successfully...");
			}
			catch (IOException e)
			{
				if (log.isWarnEnabled())
					log.warn("Failed to release the connection held by ServiceNow REST client. " + e.getMessage(), e);
			}
		}

		if (_isDebugEnabled)
			log.debug("Exiting releaseClient()...");
	}

	/**
	 * Loads the given variables into the velocity context, or removes them from it when {@code push} is false.
	 */
	protected void manageContext(Map<String, Object> transientVariables, boolean push)
	{
		String simpleDateFormatPattern = null;

		// Set time stamp format or use default format
		if (simpleDateFormatPattern == null)
			simpleDateFormatPattern = "EEE, d MMM yyyy HH:mm:ss z";

		// A new timestamp is put on every call, so templates see the time of rendering.
		_velocityContext.put("timestamp", new java.util.Date());
		// The class is exposed so templates can call its static escape methods.
		_velocityContext.put("StringEscapeUtils", org.apache.commons.lang.StringEscapeUtils.class);

		for (String key : transientVariables.keySet())
			if (push)
				_velocityContext.put(key, transientVariables.get(key));
			else
				_velocityContext.remove(key);
	}

	/**
	 * This function is used to initialize the objects of VelocityEngine and VelocityContext
	 */
	private void initializeVelocity()
	{
		// Escape XML special characters in inserted references
		Properties props = new Properties();
		// EscapeXmlReference escapes XML special characters in every value a reference inserts, so
		// an & in a value is rendered as &amp; and a < as &lt;. EscapeJavaScriptReference then
		// escapes it for the JSON string it lands in, so a backslash becomes \\.
		props.put("eventhandler.referenceinsertion.class", "org.apache.velocity.app.event.implement.EscapeXmlReference,"
				+ "org.apache.velocity.app.event.implement.EscapeJavaScriptReference");

		_velocityContext = new InternalVelocityContext();

		_velocityEngine = new VelocityEngine();

		try
		{
			_velocityEngine.init(props);
		}
		catch (Exception e)
		{
			throw new ConnectorException("Velocity engine initialization failed. " + e.getMessage(), e);
		}
	}
}
