package eldevan.connector.servicenow;

import connector.common.Util;
import connector.common.logging.ConnectorLogger;
import java.net.URI;
import java.net.URISyntaxException;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import eldevan.AbstractConnector;
import eldevan.ConnectorConfig;
import eldevan.InvalidConfigurationException;

import org.apache.http.Header;
import org.apache.http.NameValuePair;
import org.apache.http.auth.UsernamePasswordCredentials;
import org.apache.http.impl.auth.BasicScheme;
import org.apache.http.message.BasicHeader;
import org.apache.http.message.BasicNameValuePair;

/**
 * An EldeVan for ServiceNow. Tables are reached through the REST table API, or through the
 * import-set API for x_ and u_ tables, using Basic or OAuth2 (refresh token) authentication.
 */
public class ServiceNowConnector extends AbstractConnector {

	private static ConnectorLogger log;

	private String  _url;
	private String  _username;
	private String  _password;
	private String  _authType;
	private String  _clientId;
	private String  _clientSecret;
	private ServiceNowRestClient snowClient;

	//Used to store User's roles (assignments)
	private Map<String, List<String>> userHasRoles;

	//Used to store User's groups (memberships)
	private Map<String, List<String>> userHasGroups;

	//Used to store Group's roles
	private Map<String, List<String>> groupHasRoles;

	//Used to store parent Role's child Roles
	private Map<String, List<String>> roleHasRoles;

	//Used to store User's modified data as part of the current connection.
	private Set<String> connectionModifiedUsers;

	//Used to store User's removed data as part of the current connection.
	private Set<String> connectionRemovedUsers;

	private boolean _manageRolesForGroups;
	private String  _accessToken;
	private String  _refreshToken;
	private String  _tokenType;
	private String  _accessTokenExpiresIn;
	private String  _accessTokenCreateTime;
	private Map<String, String> _restEndPointMap;
	private String 	_serviceNowTableAPIVersion;
	private String 	_serviceNowImportSetAPIVersion;
	private String 	_serviceNowContextUrl;
	private String 	_serviceNowTableApi;
	private Map<String, String> _requestParamMap;
	private String _sysparmDisplayValue;
	private String _sysparmFields;
	private String _sysparmView;
	private Integer _offset;
	private Integer _pageSize;
	private String _sysparmExcludeReferenceLink;
	private String _accountFilter;
	private String _groupFilter;
	private String _roleFilter;
    private boolean _manageInheritedRole;
   	private String aggregationStartTime;
    private boolean useImportSetApiInDelete;
    public static final Integer SERVICENOW_DEFAULT_PAGE_SIZE;
	public  int    sessionPoolSize;
	public  int    sessionRetryCount;
    protected boolean isCreateAccount;

	/**
	 * Construct an uninitialized ServiceNow connector
	 */
	public ServiceNowConnector()   {
		_url                    = null;
		_username               = null;
		_password               = null;
		_authType               = null;
		_clientId               = null;
		_clientSecret           = null;
		snowClient              = null;
		userHasRoles            = null;
		userHasGroups           = null;
		groupHasRoles           = null;
		roleHasRoles            = null;
		// These start empty rather than null, so users can be added without null checks.
		connectionModifiedUsers = new HashSet<String>();
		connectionRemovedUsers  = new HashSet<String>();
		_accessToken            = null;
		_refreshToken           = null;
		_tokenType              = null;
		_accessTokenExpiresIn   = null;
		_accessTokenCreateTime  = null;
		_restEndPointMap        = null;
		_serviceNowTableAPIVersion       = null;
		_serviceNowImportSetAPIVersion   = null;
		_serviceNowContextUrl            = null;
		_serviceNowTableApi              = null;
		_requestParamMap                 = null;
		_sysparmDisplayValue             = null;
		_sysparmFields                   = null;
		_sysparmView                     = null;
		_offset                          = null;
		_pageSize                        = null;
		_sysparmExcludeReferenceLink     = null;
		_accountFilter                   = null;
		_groupFilter                     = null;
		_roleFilter                      = null;
	    aggregationStartTime             = null;
	    useImportSetApiInDelete			 = false;
	    isCreateAccount                  = false;
	}

	/**
	 * Package-scoped constructor for a connector that already has a config and a REST client.
	 * @param config
	 * @param snowClient
	 */
	ServiceNowConnector(ConnectorConfig config, ServiceNowRestClient snowClient) {

		_url                    = null;
		_username               = null;
		_password               = null;
		_authType               = null;
		_clientId               = null;
		_clientSecret           = null;
		this.snowClient         = null;
		userHasRoles            = null;
		userHasGroups           = null;
		groupHasRoles           = null;
		roleHasRoles            = null;
		connectionModifiedUsers = new HashSet<String>();
		connectionRemovedUsers  = new HashSet<String>();
		_accessToken            = null;
		_refreshToken           = null;
		_tokenType              = null;
		_accessTokenExpiresIn   = null;
		_accessTokenCreateTime  = null;
		_restEndPointMap        = null;
		_serviceNowTableAPIVersion       = null;
		_serviceNowImportSetAPIVersion   = null;
		_serviceNowContextUrl            = null;
		_serviceNowTableApi              = null;
		_requestParamMap                 = null;
		_sysparmDisplayValue             = null;
		_sysparmFields                   = null;
		_sysparmView                     = null;
		_offset                          = null;
		_pageSize                        = null;
		_sysparmExcludeReferenceLink     = null;
		_accountFilter                   = null;
		_groupFilter                     = null;
		_roleFilter                      = null;
		aggregationStartTime             = null;
		useImportSetApiInDelete			 = false;
		isCreateAccount                  = false;
		this.config = config;
		// An injected client means getRestService builds no client for Basic auth. For OAuth2, it
		// is still replaced whenever the token changes.
		this.snowClient = snowClient;
	}

	/**
	 * Initialize the ServiceNow REST client object and connect to the ServiceNow server if not already connected.
	 */
	private void getRestService() {

		// Basic auth builds the client only once and reuses it, since its credentials never
		// change; OAuth2 is checked on every call because its token can expire.
		if ( snowClient == null && _authType.equals("Basic"))	{
			// Init ServiceNow Rest client
			snowClient = new ServiceNowRestClient(getUri(), _username, _password, (String) null, this._serviceNowContextUrl, createHeaders());
		} else if (_authType.equals("OAuth2"))	{
			boolean isTokenChangeDetected = false;

			//Check if OAuth is currently available (Granted/Valid) and get new if needed
			if (!performOAuthValidation()) {
				getAccessToken();
				// The access token is baked into the client's headers when the client is created,
				// so a new token means the existing client must be replaced.
				isTokenChangeDetected = true;
			}

			//Create new client if there is no currently available client or if we have a new token
			if ( snowClient == null || isTokenChangeDetected == true ) {
				// if there is already client present and token replaced, release that first
				releaseClient();

				// Init ServiceNow Rest client
				snowClient = new ServiceNowRestClient(getUri(), null, null, (String) null, this._serviceNowContextUrl, createHeaders());
			}
		}
	}

	/**
	 * Construct a URI from the ServiceNow URL from the parameters.
	 * @return the URI formed by the ServiceNow URL from the connector parameters.
	 */
	private URI getUri() {

		URI ServiceNowURI = null;

		try {
			ServiceNowURI = new URI(_url);

		} catch(URISyntaxException e) {
			// A malformed URL is reported as a configuration error, with the original cause
			// attached.
			throw new InvalidConfigurationException("The URL " + _url + " is faulty. " + e.getMessage(), "Make sure the ServiceNow URL is correct as per the URI (Uniform Resource Identifiers) standards.", e);
		}

		return ServiceNowURI;
	}

	/**
	 * Create Http Headers for API requests
	 * @return http headers for http request
	 */
	private List<Header> createHeaders() {
		List<Header> headers = new ArrayList<Header>();
		headers.add(new BasicHeader("Accept", "application/json"));
		headers.add(new BasicHeader("Content-Type", "application/json"));
		if (_authType != null) {
			if (_authType.equals("Basic")) {
				log.info( () -> {return "Creating headers for Basic Authentication.";} );
				if (_username != null && _password != null) {
					UsernamePasswordCredentials creds = new UsernamePasswordCredentials(_username, _password);
					// HttpClient builds the "Authorization: Basic ..." header from the Base64 of
					// username:password encoded as UTF-8; false means it is a server header, not a
					// proxy header.
					Header auth = BasicScheme.authenticate(creds, "UTF-8", false);
					headers.add(auth);
				}
			} else if (_authType.equals("OAuth2")) {
				String tokenType = getString("token_type");

				if ( Util.isNullOrEmpty(tokenType)) {
					tokenType = "Bearer";
				}
				// This reads _accessToken at call time, so for OAuth2 this must run after the
				// token has been obtained or refreshed. If no token type is configured, the header
				// becomes, for example, "Bearer abc123".
				headers.add(new BasicHeader("Authorization", tokenType + " " + _accessToken));
			}
		}
		return headers;
	}

	/**
	 * Create the refresh token request parameters when no access token is present.
	 * @return the post parameters, or null if no request is needed or possible
	 */
	private List<NameValuePair> createOAuthParams() {
		List<NameValuePair> postParameters = null;

		// Parameters are built only when there is no access token. The result is null when a token
		// is already present or no refresh token exists, so the caller must handle null.
		if (Util.isNullOrEmpty(_accessToken)) {
			if (!Util.isNullOrEmpty(_refreshToken)) {
				log.info( () -> {return "Access token is empty/expired. Creating request to get access token using Refresh Token.";} );
				postParameters = new ArrayList<NameValuePair>();
				postParameters.add(new BasicNameValuePair("grant_type", "refresh_token"));
				postParameters.add(new BasicNameValuePair("refresh_token", _refreshToken));
				postParameters.add(new BasicNameValuePair("client_id", _clientId));
				postParameters.add(new BasicNameValuePair("client_secret", _clientSecret));
			} else {
				log.warn( () -> {return "Refresh token is null/empty.";} );
			}
		}

		return postParameters;
	}

	/**
	 * Retrieve the config parameters from the config dictionary and check if the parameters are valid or not.
	 */
	private void getConfigParam()  {

		String ServiceNowUrl = getString("url");
		if (Util.isNullOrEmpty(ServiceNowUrl)) {
			throw new InvalidConfigurationException("ServiceNow URL is required.", null, null);
		}
		// Surrounding whitespace is removed so that URI parsing in getUri does not fail on it.
		_url = ServiceNowUrl.trim();

		_authType = getString("authtype");

		// The auth type must match "Basic" or "OAuth2" exactly, case included; anything else,
		// including empty, is rejected below.
		if (!Util.isNullOrEmpty(_authType) && _authType.equals("Basic")) {
			_username = getString("username");
			_password = getString("password");

			// Only the username is required here; the password is not checked.
			if (Util.isNullOrEmpty(_username)) {
				throw new InvalidConfigurationException("Username is required.", null, null);
			}
		} else if (!Util.isNullOrEmpty(_authType) && _authType.equals("OAuth2")){
			_refreshToken = getString("refreshToken");
			if (Util.isNullOrEmpty(_refreshToken)) {
				throw new InvalidConfigurationException("Refresh Token is required.", null, null);
			}
			_clientId = getString("clientId");
			if (Util.isNullOrEmpty(_clientId)) {
				throw new InvalidConfigurationException("Client ID is required.", null, null);
			}
			_clientSecret = getString("clientSecret");
			if (Util.isNullOrEmpty(_clientSecret)) {
				throw new InvalidConfigurationException("Client Secret is required.", null, null);
			}
		} else {
			throw new InvalidConfigurationException("Invalid authentication type is detected.", "Provide either OAuth2 or Basic as an authentication type.", null);
		}

		// look for a parameter indicating the page size used to get and process
		_pageSize = getInt("pageSize", SERVICENOW_DEFAULT_PAGE_SIZE);
		// A null page size passes; a set value must be from 1 to 10000, both inclusive.
		if ( _pageSize != null && (_pageSize < 1 || _pageSize > 10000)) {
			throw new InvalidConfigurationException("Invalid Page size " + _pageSize + ".","Page size must be in the range from 1 to 10,000.", null);
		}

		// read the optional parameter whether to manage roles for groups
		_manageRolesForGroups = getBoolean("ManageRolesforGroup");

		_accountFilter = getString("accountFilterAttribute");
		_groupFilter = getString("groupFilterAttribute");
		_roleFilter = getString("roleFilterAttribute");

        _manageInheritedRole = getBoolean("manageInheritedRole");

		// Read the session pool size and retry count
		int poolSize = getInt("sessionPoolSize", 10);
		int retryCount = getInt("sessionRetryCounter", 10);

		// Read servicenow endpoint versions, table api(rest) and api suffix url for servicenow - By default Servicenow table API is used.
		_serviceNowTableAPIVersion = getString("serviceNowTableAPIVersion");
		if (Util.isNullOrEmpty(_serviceNowTableAPIVersion)) {
			_serviceNowTableAPIVersion = "v2";
		}

		// Read servicenow import set version. Import set version is used for x_* and u_* tables.
		_serviceNowImportSetAPIVersion = getString("serviceNowImportSetAPIVersion");
		if (Util.isNullOrEmpty(_serviceNowImportSetAPIVersion)) {
			_serviceNowImportSetAPIVersion = "v1";
		}

		_serviceNowContextUrl = getString("serviceNowContextUrl");
		if (Util.isNullOrEmpty(_serviceNowContextUrl)) {
			_serviceNowContextUrl = "/api/now/";
		}

		// Read servicenow table API for processing
		_serviceNowTableApi = getString("serviceNowRestTableApi");
		if (Util.isNullOrEmpty(_serviceNowTableApi)) {
			_serviceNowTableApi = "/table/";
		}

		// Zero or negative values fall back to 10, the same as when the setting is absent.
		sessionPoolSize = (poolSize <= 0) ? 10 : poolSize;
		sessionRetryCount = (retryCount <= 0) ? 10 : retryCount;
		getRequestParam();

		useImportSetApiInDelete = getBoolean("useImportSetApiInDelete");
	}

	/**
	 * If rest endpoint map is not provided use endPointUrl as endpoint url, otherwise get url from map
	 * @param endPointUrl
	 * @return url
	 */
	private String getEndPointUrl(String endPointUrl) {
		String url = null;

		// Get Rest endpoint map if it not configured from the config (init/connect)
		if (Util.isEmpty(_restEndPointMap) && config != null) {
			// The map is loaded from config lazily and cached. If the config holds no map or an
			// empty one, it is looked up again on each call.
			_restEndPointMap = (Map<String, String>) config.getAttribute("restEndPointMap");
		}

		if (! Util.isEmpty(_restEndPointMap) && !Util.isNullOrEmpty(endPointUrl)) {
			url = _restEndPointMap.get(endPointUrl);
		}

		// When there is no mapping, the key itself is used as the table name.
		if (Util.isNullOrEmpty(url)) {
			url = endPointUrl;
		}

		// If x_ or u_ table is in endPointUrl use import set rest api
		_serviceNowTableApi = "/table/";
		String serviceNowRestApiVersion = _serviceNowTableAPIVersion;

		// The table check uses the caller's key, not the mapped URL, so a map entry cannot switch
		// an x_ or u_ table back to the table API. endPointUrl must not be null here. With the
		// defaults, "sys_user" gives "v2/table/sys_user" and "u_foo" gives "v1/import/u_foo".
		if (endPointUrl.startsWith("x_") || endPointUrl.startsWith("u_")) {
			// x_ and u_ tables use the import set api. Example : /import/<table_name>
			_serviceNowTableApi = "/import/";
			serviceNowRestApiVersion = _serviceNowImportSetAPIVersion;
		}

		url = serviceNowRestApiVersion + _serviceNowTableApi + url;

		return url;
	}

	/**
	 * Request Parameter map will consist of params like sysparms which needs to passed along with the request
	 */
	private void getRequestParam() {
		// Get request param map if it not configured from the config (init/connect)
		if (Util.isEmpty(_requestParamMap) && config != null) {
			_requestParamMap = (Map<String, String>) config.getAttribute("requestParamMap");
		}

		if (! Util.isEmpty(_requestParamMap)) {
			_sysparmDisplayValue = _requestParamMap.get("sysparm_display_value");
			_sysparmFields = _requestParamMap.get("sysparm_fields");
			_sysparmView = _requestParamMap.get("sysparm_view");
			_sysparmExcludeReferenceLink = _requestParamMap.get("sysparm_exclude_reference_link");
		}

		// Display values are requested by default, even when the param map sets this key to an
		// empty string.
		if (Util.isNullOrEmpty(_sysparmDisplayValue)) {
			_sysparmDisplayValue = "true";
		}
	}

	/**
	 * Method to perform initial validation against OAuth2 authentication type
	 * If access token can be fetched from the supplied config / populated variable and it is valid, that will be considered
	 * @return false if no valid access token is available
	 */
	private boolean performOAuthValidation() {
		boolean isTokenVaild = true;

		//Try to get the access token from supplied configuration
		if (Util.isNullOrEmpty(_accessToken)) {
			// A token from the configuration is used only when none is held yet; a held token
			// takes precedence.
			_accessToken = getString("access_token");
		}

		//Check if we have an access token in the connector variable
		if (!Util.isNullOrEmpty(_accessToken)) {
			//Check if access token is still valid
			if (!isValidAccessToken()) {
				_accessToken = null;
				log.info( () -> {return "Access token is expired. Creating a request to get fresh token.";} );
			} else {
				log.debug( () -> {return "Access token is valid.";} );
			}
		}

		//If everything else fail, mark as fail
		if (Util.isNullOrEmpty(_accessToken)) {
			isTokenVaild = false;
			// The create time is cleared together with the token, so a later token is never paired
			// with an old timestamp.
			_accessTokenCreateTime = null;
		}

		return isTokenVaild;
	}

}
