/*
 * Provisions, reads, authenticates and aggregates ServiceNow users, groups and roles over the
 * ServiceNow REST API for a connector framework, reading through the Table API and writing through
 * import-set tables. Each public operation calls getConfigParam, then getRestService, then usually
 * holdSession, in that order, because each step reads fields the one before set and the later ones
 * dereference the shared snowClient. Request paths come from getEndPointUrl, which routes names
 * starting with x_ or u_ to the import-set API and all other names to the table API. Aggregation
 * runs through iterate and PagedIterator, which share the _offset cursor, the membership caches
 * built by createCaches and, for delta account runs, the set of users whose memberships changed
 * since the saved last aggregation time. OAuth2 tokens and the aggregation start time are written
 * back with setConnectorState so later instances can reuse them.
 */
package eldevan.connector.servicenow;
import connector.common.logging.ConnectorLogger;
import java.util.List;
import java.util.Map;
import java.util.Set;
import eldevan.AbstractConnector;
import connector.common.Util;
import java.net.URI;
import java.net.URISyntaxException;
import java.util.ArrayList;
import java.util.HashSet;
import eldevan.ConnectorConfig;
import eldevan.InvalidConfigurationException;
import org.apache.http.Header;
import org.apache.http.NameValuePair;
import org.apache.http.auth.UsernamePasswordCredentials;
import org.apache.http.impl.auth.BasicScheme;
import org.apache.http.message.BasicHeader;
import org.apache.http.message.BasicNameValuePair;
import java.io.IOException;
import java.util.Date;
import java.util.HashMap;
import eldevan.ConnectorException;
import eldevan.InvalidResponseException;
import eldevan.Result;
import eldevan.rest.request.CreateRequest;
import eldevan.rest.request.GetRequest;
import eldevan.rest.response.CreateResponse;
import eldevan.InvalidRequestException;
import eldevan.ObjectNotFoundException;
import eldevan.connector.servicenow.request.GetRecordsRequest;
import eldevan.connector.servicenow.response.GetRecordsResponse;
import java.util.Arrays;
import eldevan.AuthenticationFailedException;
import eldevan.Item;
import eldevan.ObjectAlreadyExistsException;
import eldevan.rest.request.DeleteRequest;
import eldevan.rest.response.DeleteResponse;
import java.text.SimpleDateFormat;
import java.util.Iterator;
import java.util.TimeZone;
import eldevan.Filter;
import eldevan.InsufficientPermissionException;
import eldevan.Schema;
import org.json.JSONException;
import org.json.JSONObject;
import org.json.XML;


public class ServiceNowConnector extends AbstractConnector {

    private static ConnectorLogger log = ConnectorLogger.getLogger(ServiceNowConnector.class);

    /**
     * Connection settings copied from the configuration by getConfigParam at the start of every
     * operation. Only the fields for the configured auth type are read: username and password for
     * Basic, refresh token, client id and secret for OAuth2; the others keep their earlier values.
     * authenticate overwrites _username and _password with the user whose password it checks.
     */
    private String _url;
    private String _username;
    private String _password;
    private String _authType;
    private String _clientId;
    private String _clientSecret;

    /**
     * The REST client that all request helpers share. getRestService creates it and releaseClient
     * returns its session and closes it. Most helpers dereference it without a null check, so they
     * must run after getRestService.
     */
    private ServiceNowRestClient snowClient;
    /**
     * Aggregation caches filled by initializeCache: user sys_id to role sys_ids, user sys_id to
     * group sys_ids, group sys_id to role sys_ids, and role sys_id to the sys_ids of the roles it
     * contains. createCaches fills each one only while it is null, so within one connector
     * instance a cache is built once and then reused by later iterate calls.
     */
    private Map<String, List<String>> userHasRoles;
    private Map<String, List<String>> userHasGroups;
    private Map<String, List<String>> groupHasRoles;
    private Map<String, List<String>> roleHasRoles;

    /**
     * sys_ids of users whose group or role links were added or deleted since the last aggregation,
     * gathered by createCaches in delta account runs. getNextBlock removes users that come back in
     * a normal page, and getConnectionModifiedUsers emits and removes the rest, so each user is
     * returned at most once per run.
     */
    private Set<String> connectionModifiedUsers;
    /**
     * User sys_ids taken from deleted link records in sys_audit_delete. createCaches drops the
     * ones that fail the account filter and then copies the rest into connectionModifiedUsers.
     */
    private Set<String> connectionRemovedUsers;

    /**
     * Set by testConnection. While it is true, getAccessToken neither takes a session from the
     * shared pool nor saves the new token as connector state. In the shown code only
     * testConnection assigns it.
     */
    private boolean isTestConnection;
    /**
     * When false, group roles are not read, cached, linked or changed, and role aggregation does
     * not attach contained roles.
     */
    private boolean _manageRolesForGroups;
    /**
     * OAuth2 token state, all held as strings. The creation time is milliseconds since the epoch
     * and the lifetime is in seconds, which is how isValidAccessToken parses them. Any value
     * missing here is read from the saved connector state before it is used.
     */
    private String _accessToken;
    private String _refreshToken;
    private String _tokenType;
    private String _accessTokenExpiresIn;
    private String _accessTokenCreateTime;
    /**
     * Optional map from a logical table name to the path used in its place. It is loaded from the
     * restEndPointMap configuration attribute the first time it is needed and is kept after that.
     */
    private Map<String, String> _restEndPointMap;
    private String _serviceNowTableAPIVersion;
    private String _serviceNowImportSetAPIVersion;
    private String _serviceNowContextUrl;
    private String _serviceNowTableApi;
    /**
     * Optional sysparm values from the requestParamMap configuration attribute. getRequestParam
     * copies the display value, field list, view and reference-link settings out of it.
     */
    private Map<String, String> _requestParamMap;
    /**
     * Decides which form of a field parseJsonToMap keeps: "false" keeps value, "true" keeps
     * display_value, and "all" chooses per attribute. getRequestParam uses "true" when nothing is
     * configured.
     */
    private String _sysparmDisplayValue;
    private String _sysparmFields;
    private String _sysparmView;
    /**
     * Paging cursor shared by createQueryRequest, getNextBlock and PagedIterator. It holds the
     * number of records fetched so far, or null once getOffset reports no further page. It starts
     * as null, which createQueryRequest sends as offset 0.
     */
    private Integer _offset;
    /**
     * Records per request: pageSize from the configuration, 1000 by default, allowed from 1 to
     * 10,000. It also caps how many delta-only users getConnectionModifiedUsers adds to a block.
     */
    private Integer _pageSize;
    private String _sysparmExcludeReferenceLink;
    /**
     * Encoded ServiceNow queries added to the aggregation request of each object type. The account
     * filter is also rewritten for the delta queries on link tables and combined with a sys_id
     * condition in checkFilterCriteria.
     */
    private String _accountFilter;
    private String _groupFilter;
    private String _roleFilter;
    /**
     * When false, every role query adds inherited=false, so only directly assigned roles are read,
     * cached or matched.
     */
    private boolean _manageInheritedRole;

    /**
     * UTC time, formatted as yyyy-MM-dd HH:mm:ss, taken at the start of iterate. It is saved as
     * lastAggrgationDateTime when an account aggregation finishes, and the next delta run starts
     * from it.
     */
    private String aggregationStartTime;
    /**
     * Outcome flag of the latest executeRequest call. Each call clears it first and sets it when
     * the server rejects a group or role reference on a user link. Callers read it right after
     * their own call, before the next request clears it.
     */
    private boolean isAddGroupRoleFailed;
    /**
     * When set, removals post a sys_id to an import-set delete table: the link's sys_id, or the
     * user's or group's sys_id for delete. Otherwise they send a Table API DELETE for that sys_id.
     */
    private boolean useImportSetApiInDelete;

    // Constants
    public static final String SERVICENOW_URL = "url";
    public static final String SERVICENOW_USER = "username";
    public static final String SERVICENOW_PASSWORD = "password";

    public static final String SERVICENOW_TABLE_API_VERSION = "serviceNowTableAPIVersion";

    public static final String SERVICENOW_IMPORT_SET_API_VERSION = "serviceNowImportSetAPIVersion";
    public static final String SERVICENOW_DEFAULT_IMPORT_SET_API_VERSION = "v1";
    public static final String SERVICENOW_DEFAULT_TABLE_API_VERSION = "v2";

    public static final String SERVICENOW_TABLE = "serviceNowRestTableApi";
    public static final String SERVICENOW_DEFAULT_TABLE_API = "/table/";
    public static final String SERVICENOW_DEFAULT_IMPORT_API = "/import/";

    public static final String SERVICENOW_CONTEXT_URL = "serviceNowContextUrl";
    public static final String SERVICENOW_DEFAULT_CONTEXT_URL = "/api/now/";

    public static final String SERVICENOW_PAGE_SIZE = "pageSize";
    /**
     * Used when pageSize is not configured. getConfigParam rejects configured values outside
     * MIN_PAGE_SIZE to MAX_PAGE_SIZE.
     */
    public static final Integer SERVICENOW_DEFAULT_PAGE_SIZE = 1000;

    public static final String SERVICENOW_AUTH_TYPE = "authtype";
    public static final String SERVICENOW_REFRESH_TOKEN = "refreshToken";
    public static final String SERVICENOW_CLIENT_ID = "clientId";
    public static final String SERVICENOW_CLIENT_SECRET = "clientSecret";
    public static final String SERVICENOW_MANAGE_ROLES_FOR_GROUPS = "ManageRolesforGroup";
    public static final String SERVICENOW_MANAGE_INHERITED_ROLE = "manageInheritedRole";
    public static final String SERVICENOW_VERSION = "serviceNowVersion";

    /**
     * Configuration keys for the shared session pool. getConfigParam replaces a missing, zero or
     * negative value with 10.
     */
    public static final String SESSION_POOL_SIZE = "sessionPoolSize";
    public static final String SESSION_RETRY_COUNTER = "sessionRetryCounter";

    public static final String SERVICENOW_ACCOUNT_FILTER = "accountFilterAttribute";
    public static final String SERVICENOW_GROUP_FILTER = "groupFilterAttribute";
    public static final String SERVICENOW_ROLE_FILTER = "roleFilterAttribute";

    public static final int MIN_PAGE_SIZE = 1;
    public static final int MAX_PAGE_SIZE = 10000;

    public static final int MIN_SESSION_POOL_SIZE = 10;
    public static final int MIN_SESSION_RETRY_COUNTER = 10;

    public static final String USE_SYS_ID_REFERENCE = "useSysIdReference";

    public static final String OBJECT_TYPE_ROLE = "role";

    /**
     * Pool size and retry count passed to ServiceNowSessionPool.getInstance by holdSession and
     * getAccessToken. Any positive configured value is kept as it is, so 5 stays 5.
     */
    public int sessionPoolSize;
    public int sessionRetryCount;

    /**
     * Set by create before its requests, so that executeRequest reports an error as
     * ObjectAlreadyExistsException when the body's user_name already exists. Only the constructors
     * set it to false.
     */
    protected boolean isCreateAccount;

    public static final String AUTH_BASIC = "Basic";
    public static final String AUTH_OAUTH2 = "OAuth2";
    public static final String OAUTH_GRANT_TYPE = "grant_type";
    public static final String OAUTH_GRANT_TYPE_PASS = "password";
    public static final String OAUTH_CLIENT_ID = "client_id";
    public static final String OAUTH_CLIENT_SECRET = "client_secret";
    public static final String OAUTH_ACCESS_TOKEN = "access_token";
    public static final String OAUTH_REFRESH_TOKEN = "refresh_token";
    public static final String OAUTH_TOKEN_TYPE = "token_type";
    public static final String OAUTH_ACCESS_TOKEN_CREATE_TIME = "access_token_create_time";
    public static final String OAUTH_ACCESS_TOKEN_EXPIRE_TIME = "expires_in";

    // End point names
    public static final String ENDPOINT_MAP = "restEndPointMap";
    public static final String ENDPOINT_SYS_USER = "sys_user";
    public static final String ENDPOINT_SYS_USER_GROUP = "sys_user_group";
    public static final String ENDPOINT_SYS_USER_HAS_GROUP = "sys_user_grmember";
    public static final String ENDPOINT_SYS_USER_ROLE = "sys_user_role";
    public static final String ENDPOINT_SYS_USER_HAS_ROLE = "sys_user_has_role";
    public static final String ENDPOINT_SYS_USER_ROLE_CONTAINS = "sys_user_role_contains";
    public static final String ENDPOINT_SYS_GROUP_HAS_ROLE = "sys_group_has_role";
    public static final String ENDPOINT_SYS_AUDIT_DELETE = "sys_audit_delete";

    /**
     * Import-set targets used for writes. Their names start with x_, so getEndPointUrl routes them
     * to the import-set API with the import-set version. The names ending in _d are the delete
     * targets used when useImportSetApiInDelete is set.
     */
    public static final String ENDPOINT_IMPORTSET_SYS_USER = "x_sapo_iiq_connect_sysuser";
    public static final String ENDPOINT_IMPORTSET_SYS_USER_HAS_GROUP = "x_sapo_iiq_connect_sysusergrmember";
    public static final String ENDPOINT_IMPORTSET_SYS_USER_HAS_ROLE = "x_sapo_iiq_connect_sysuserhasrole";
    public static final String ENDPOINT_IMPORTSET_SYS_USER_HAS_GROUP_D = "x_sapo_iiq_connect_sysusergrmember_d";
    public static final String ENDPOINT_IMPORTSET_SYS_USER_HAS_ROLE_D = "x_sapo_iiq_connect_sysuserhasrole_d";
    public static final String ENDPOINT_IMPORTSET_SYSUSERGROUP_D = "x_sapo_iiq_connect_sysusergroup_d";
    public static final String ENDPOINT_IMPORTSET_SYSUSER_D = "x_sapo_iiq_connect_sysuser_d";

    public static final String ENDPOINT_IMPORTSET_SYS_USER_GROUP = "x_sapo_iiq_connect_sysusergroup";
    public static final String ENDPOINT_IMPORTSET_SYS_GROUP_HAS_ROLE = "x_sapo_iiq_connect_sysgrouphasrole";
    public static final String ENDPOINT_IMPORTSET_SYS_GROUP_HAS_ROLE_DELETE = "x_sapo_iiq_connect_sysgrouphasrole_d";

    /**
     * Key looked up in the endpoint map for the token request, and the path used when the map has
     * no entry for it.
     */
    public static final String ENDPOINT_OAUTH = "oauth_token";
    public static final String ENDPOINT_DEFAULT_OAUTH = "/oauth_token.do";

    // constants
    public static final String SPACE = " ";
    public static final String SLASH = "/";
    public static final String COMMA = ",";
    public static final String FALSE = "false";
    public static final String TRUE = "true";
    public static final String UTF8 = "UTF-8";
    private static final String DATE_FORMAT = "yyyy-MM-dd";
    private static final String TIME_FORMAT = "HH:mm:ss";
    public static final String DOT = ".";

    // Query Parameters
    public static final String AND = "^";
    /**
     * Encoded query operators: the caret joins conditions with AND, ^OR adds an OR condition and
     * ^NQ starts a new query. cacheUsersForAddedEntitlement looks for these in front of field
     * names when it prefixes the account filter.
     */
    public static final String OR = "^OR";
    public static final String OR_FILTER = "^NQ";
    public static final String EQUAL = "=";
    public static final String GREATER = ">";

    // ServiceNow request param names
    public static final String URL_REQUEST_PARAM_MAP = "requestParamMap";
    /**
     * Request parameter names of the ServiceNow Table API that the builders below add to requests.
     */
    public static final String URL_SYSPARAM_QUERY = "sysparm_query";
    public static final String URL_SYSPARAM_DISPLAY_VALUE = "sysparm_display_value";
    public static final String URL_SYSPARAM_EXCLUDE_REF_LINK = "sysparm_exclude_reference_link";
    public static final String URL_SYSPARAM_FIELDS = "sysparm_fields";
    public static final String URL_SYSPARAM_LIMIT = "sysparm_limit";
    public static final String URL_SYSPARAM_VIEW = "sysparm_view";
    public static final String URL_SYSPARAM_OFFSET = "sysparm_offset";
    public static final String URL_SYSPARAM_UPDATED_ON = "sys_updated_on";
    public static final String URL_SYSPARM_SUPPRESS_PAGINATION_HEADER = "sysparm_suppress_pagination_header";
    public static final String URL_TABLENAME = "tablename";

    // Rest API related constants
    public static final String REQUEST_HEADER_ACCEPT = "Accept";
    public static final String REQUEST_HEADER_CONTENT_TYPE = "Content-Type";
    public static final String HEADER_VALUE_ACCEPT = "application/json";
    public static final String REQUEST_HEADER_AUTHORIZATION = "Authorization";
    public static final String HEADER_VALUE_AUTHORIZATION = "Bearer";

    // ServiceNow entity attributes
    public static final String ATTR_USER_NAME = "user_name";
    public static final String ATTR_NAME = "name";
    public static final String ATTR_ACTIVE = "active";
    public static final String ATTR_LOCKED_OUT = "locked_out";
    public static final String ATTR_SYS_ID = "sys_id";
    public static final String ATTR_GROUPS = "groups";
    public static final String ATTR_ROLES = "roles";
    public static final String ATTR_RESULT = "result";
    /**
     * Dot-walked field names. Asking for role.sys_id in sysparm_fields returns the referenced
     * role's sys_id under that same key, and getUserRole, getUserGroup, getGroupRole and
     * initializeCache read the records under these keys.
     */
    public static final String ATTR_ROLE_NAME = "role.name";
    public static final String ATTR_USER_SYS_ID = "user.sys_id";
    public static final String ATTR_ROLE_SYS_ID = "role.sys_id";
    public static final String ATTR_GROUP_SYS_ID = "group.sys_id";
    public static final String ATTR_INHERITED = "inherited";
    public static final String ATTR_GRANTED_BY = "granted_by";
    public static final String ATTR_CONTAINS_SYS_ID = "contains.sys_id";
    public static final String ATTR_ERROR = "error";
    public static final String ATTR_ERROR_MESSAGE = "error_message";
    public static final String ATTR_STATUS_MESSAGE = "status_message";
    public static final String ATTR_USER_SYS_UID = "user_sys_id";
    public static final String ATTR_SYS_UID_VALUE = "11111";
    public static final String ATTR_STATUS = "status";
    public static final String ATTR_INSERTED = "inserted";
    public static final String ATTR_UPDATED = "updated";
    private static final String ATTR_GROUP_SYS_UID = "group_sys_id";
    public static final String ATTR_MESSAGE = "message";
    public static final String ATTR_RECORD_NOT_FOUND = "No Record found";
    /**
     * Item name that create and update turn into the password key of the import-set payload.
     */
    public static final String ATTR_USER_PASSWORD = "*password*";
    public static final String ATTR_PREEXPIRE = "preExpire";
    public static final String ATTR_PASSWORD_NEED_RESET = "password_needs_reset";

    public static final String ATTR_IGNORE = "ignored";

    //json attribute
    public static final String JSON_ATTR_VALUE = "value";
    public static final String JSON_ATTR_DISPLAY_VALUE = "display_value";
    public static final String JSON_ATTR_ALL = "all";
    public static final String JSON_ATTR_USER = "user";
    public static final String JSON_ATTR_GROUP = "group";
    public static final String JSON_ATTR_ROLE = "role";
    public static final String JSON_ATTR_CONTENT = "content";
    private static final String DETAIL = "detail";
    /**
     * An error with the No Record found message and this detail marks an empty result.
     * getNextBlock and initializeCache compare both texts, ignoring case.
     */
    private static final String DETAIL_MESSAGE = "Records matching query not found. Check query parameter or offset parameter";
    private static final String NO_RECORD_FOUND = "No Record found";

    // Delta Aggregation
    public static final String CONFIG_DELTA_AGGREGATION = "deltaAggregation";
    /**
     * Configuration key of the saved aggregation start time. PagedIterator writes the new start
     * time back under this key when an account aggregation ends.
     */
    public static final String CONFIG_LAST_AGGREGATION_DATE_TIME = "lastAggrgationDateTime";

    //Use Import Set API to Delete
    public static final String USE_IMPORT_SET_API_IN_DELETE = "useImportSetApiInDelete";

    public static final String XML_PAYLOAD = "payload";

    /**
     * Flags set on the entries added by getConnectionModifiedUsers, which carry only sys_id,
     * groups and roles.
     */
    private static final String INCOMPLETE = "incomplete";
    private static final String FINAL_UPDATE = "finalUpdate";
    private static final String UNIVERSAL_TIME_COORDINATED = "UTC";

	/**
	 * Construct an uninitialized ServiceNow connector
	 */
	public ServiceNowConnector()   {
		// Fields start empty; getConfigParam fills the configuration values and getRestService the
		// client before any request is made. The two connection sets are created here so the delta
		// code can add to them from the first aggregation.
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

		// Same starting state as the public constructor, then the given config and client are
		// kept. With an injected client, getRestService builds none for Basic auth, but for OAuth2
		// it releases and replaces the client whenever the token is renewed.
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
		this.snowClient = snowClient;
	}

	/**
	 * Initialize the ServiceNow REST client object and connect to the ServiceNow server if not already connected.
	 */
	private void getRestService() {

		// For Basic auth the client is built once and reused, with the credentials fixed in its
		// headers by createHeaders, so new values in _username or _password take effect only after
		// releaseClient clears it. The OAuth2 branch runs on every call, so the token is checked
		// before each use.
		if ( snowClient == null && _authType.equals("Basic"))	{
			// Init ServiceNow Rest client
			snowClient = new ServiceNowRestClient(getUri(), _username, _password, (String) null, this._serviceNowContextUrl, createHeaders());
		} else if (_authType.equals("OAuth2"))	{
			// True when this call fetched a new token. The existing client is then stale because
			// its Authorization header holds the old token.
			boolean isTokenChangeDetected = false;

			//Check if OAuth is currently available (Granted/Valid) and get new if needed
			if (!performOAuthValidation()) {
				getAccessToken();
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
			// Parses the trimmed URL from getConfigParam. A value that is not a valid URI, such as
			// one containing a space, becomes an InvalidConfigurationException with a hint.
			ServiceNowURI = new URI(_url);

		} catch(URISyntaxException e) {
			throw new InvalidConfigurationException("The URL " + _url + " is faulty. " + e.getMessage(), "Make sure the ServiceNow URL is correct as per the URI (Uniform Resource Identifiers) standards.", e);
		}

		return ServiceNowURI;
	}

	/**
	 * Create Http Headers for API requests
	 * @return http headers for http request
	 */
	private List<Header> createHeaders() {
		// Every client sends and accepts JSON. Authorization is added per auth type: Basic
		// credentials when both username and password are set, or the OAuth2 token. With no auth
		// type only the two JSON headers are returned.
		List<Header> headers = new ArrayList<Header>();
		headers.add(new BasicHeader("Accept", "application/json"));
		headers.add(new BasicHeader("Content-Type", "application/json"));
		if (_authType != null) {
			if (_authType.equals("Basic")) {
				log.info( () -> {return "Creating headers for Basic Authentication.";} );
				if (_username != null && _password != null) {
					UsernamePasswordCredentials creds = new UsernamePasswordCredentials(_username, _password);
					// Builds an Authorization header with the Basic scheme from the credentials
					// encoded as UTF-8. The false argument marks it as a server header, not a
					// proxy header.
					Header auth = BasicScheme.authenticate(creds, "UTF-8", false);
					headers.add(auth);
				}
			} else if (_authType.equals("OAuth2")) {
				// The token type is read with getString under token_type, the key getAccessToken
				// saves it under, not from _tokenType. When none is found Bearer is used, so a
				// token abc gives the header value "Bearer abc".
				String tokenType = getString("token_type");

				if ( Util.isNullOrEmpty(tokenType)) {
					tokenType = "Bearer";
				}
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
		// Returns null when a token is already held or the refresh token is missing.
		// getAccessToken calls this only after performOAuthValidation has cleared the token, so
		// the result depends on the refresh token. The grant sends the refresh token together with
		// the client id and secret.
		List<NameValuePair> postParameters = null;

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

		// Runs at the start of every public operation and reads all settings again, so
		// configuration changes take effect on the next call. The URL is required and is trimmed.
		String ServiceNowUrl = getString("url");
		if (Util.isNullOrEmpty(ServiceNowUrl)) {
			throw new InvalidConfigurationException("ServiceNow URL is required.", null, null);
		}
		_url = ServiceNowUrl.trim();

		// The auth type is compared exactly. Only Basic and OAuth2 are accepted, so "basic" in
		// lower case or a missing value fails with InvalidConfigurationException.
		_authType = getString("authtype");

		if (!Util.isNullOrEmpty(_authType) && _authType.equals("Basic")) {
			_username = getString("username");
			// Only the username is required for Basic. The password is read but not checked here,
			// and createHeaders adds no Authorization header when it is null.
			_password = getString("password");

			if (Util.isNullOrEmpty(_username)) {
				throw new InvalidConfigurationException("Username is required.", null, null);
			}
		} else if (!Util.isNullOrEmpty(_authType) && _authType.equals("OAuth2")){
			// OAuth2 needs a refresh token, a client id and a client secret. The access token
			// itself is optional because getAccessToken can obtain one with the refresh token.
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
		// Checked only when a value is present: 0 or 20000 is rejected, while 1 and 10000 are
		// accepted.
		if ( _pageSize != null && (_pageSize < MIN_PAGE_SIZE || _pageSize > MAX_PAGE_SIZE)) {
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
		// The API versions default to v2 for the table API and v1 for import sets. getEndPointUrl
		// puts the matching version in front of every path it builds.
		if (Util.isNullOrEmpty(_serviceNowTableAPIVersion)) {
			_serviceNowTableAPIVersion = "v2";
		}

		// Read servicenow import set version. Import set version is used for x_* and u_* tables.
		_serviceNowImportSetAPIVersion = getString("serviceNowImportSetAPIVersion");
		if (Util.isNullOrEmpty(_serviceNowImportSetAPIVersion)) {
			_serviceNowImportSetAPIVersion = "v1";
		}

		// The context path defaults to /api/now/ and is handed to each ServiceNowRestClient that
		// getRestService builds.
		_serviceNowContextUrl = getString("serviceNowContextUrl");
		if (Util.isNullOrEmpty(_serviceNowContextUrl)) {
			_serviceNowContextUrl = "/api/now/";
		}

		// Read servicenow table API for processing
		_serviceNowTableApi = getString("serviceNowRestTableApi");
		// This default is overwritten by every getEndPointUrl call, which sets the table or import
		// segment of the table it resolves.
		if (Util.isNullOrEmpty(_serviceNowTableApi)) {
			_serviceNowTableApi = "/table/";
		}

		// Zero or negative pool sizes and retry counts are replaced by 10; any positive value is
		// kept.
		sessionPoolSize = (poolSize <= 0) ? 10 : poolSize;
		sessionRetryCount = (retryCount <= 0) ? 10 : retryCount;
		// Loads the optional sysparm settings used by read and createQueryRequest, with the
		// display value defaulting to true.
		getRequestParam();

		useImportSetApiInDelete = getBoolean("useImportSetApiInDelete");
	}

	/**
	 * If rest endpoint map is not provided use endPointUrl as endpoint url, otherwise get url from map
	 * @param endPointUrl
	 * @return url
	 */
	private String getEndPointUrl(String endPointUrl) {
		// Turns a logical table name into a path. The endpoint map may substitute a different
		// table path, then the API version and the table or import segment are put in front. With
		// the defaults, sys_user gives v2/table/sys_user, and x_sapo_iiq_connect_sysuser gives
		// v1/import/x_sapo_iiq_connect_sysuser.
		String url = null;

		// Get Rest endpoint map if it not configured from the config (init/connect)
		if (Util.isEmpty(_restEndPointMap) && config != null) {
			_restEndPointMap = (Map<String, String>) config.getAttribute("restEndPointMap");
		}

		if (! Util.isEmpty(_restEndPointMap) && !Util.isNullOrEmpty(endPointUrl)) {
			url = _restEndPointMap.get(endPointUrl);
		}

		// A name missing from the map, or any name when no map is configured, is used as it
		// stands.
		if (Util.isNullOrEmpty(url)) {
			url = endPointUrl;
		}

		// If x_ or u_ table is in endPointUrl use import set rest api
		_serviceNowTableApi = "/table/";
		// _serviceNowTableApi is a shared field, so after this call it holds the segment of the
		// table just resolved. initializeCache and cacheUsersForAddedEntitlement read it after
		// table-API lookups, when it holds /table/.
		String serviceNowRestApiVersion = _serviceNowTableAPIVersion;

		// The API is chosen from the logical name, not from the mapped path, so mapping a sys_
		// table to another path keeps it on the table API.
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
			// The map is read from the configuration only while the field is empty. An instance
			// that has already loaded it keeps using the loaded map.
			_requestParamMap = (Map<String, String>) config.getAttribute("requestParamMap");
		}

		if (! Util.isEmpty(_requestParamMap)) {
			_sysparmDisplayValue = _requestParamMap.get("sysparm_display_value");
			_sysparmFields = _requestParamMap.get("sysparm_fields");
			_sysparmView = _requestParamMap.get("sysparm_view");
			_sysparmExcludeReferenceLink = _requestParamMap.get("sysparm_exclude_reference_link");
		}

		// Default used when neither the map nor an earlier call supplied a display value.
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
		// Returns true only when a token is held and isValidAccessToken accepts its creation time
		// and lifetime. Otherwise the token and its creation time are cleared so getAccessToken
		// starts from a clean state.
		boolean isTokenVaild = true;

		//Try to get the access token from supplied configuration
		if (Util.isNullOrEmpty(_accessToken)) {
			// Picks up a token that an earlier instance saved as connector state under
			// access_token.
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
			_accessTokenCreateTime = null;
		}

		return isTokenVaild;
	}

	public boolean isValidAccessToken() {
		// Compares the current time with creation time plus lifetime. For a token created at
		// 1,000,000 ms with expires_in 1800, the limit is 1,000,000 + 1,800 × 1000 = 2,800,000 ms,
		// and the token is valid until then. When either value is missing the token counts as
		// invalid; a non-numeric value makes parseInt or parseLong throw NumberFormatException.
		boolean isValidToken = false;
		if (Util.isNullOrEmpty(_accessTokenCreateTime)) {
			_accessTokenCreateTime = getString("access_token_create_time");
		}
		if (Util.isNullOrEmpty(_accessTokenExpiresIn)) {
			_accessTokenExpiresIn = getString("expires_in");
		}
		if (!Util.isNullOrEmpty(_accessTokenCreateTime) && !Util.isNullOrEmpty(_accessTokenExpiresIn)) {
			int expireTime = Integer.parseInt(_accessTokenExpiresIn);
			long createTime = Long.parseLong(_accessTokenCreateTime);
			// The lifetime is in seconds. Multiplying by 1000L turns it into milliseconds in long
			// arithmetic, so large lifetimes do not overflow an int.
			long expireTimeLong = expireTime * 1000L;
			long currentTime = System.currentTimeMillis();
			if (currentTime < (createTime + expireTimeLong)) {
				isValidToken = true;
			} else {
				isValidToken = false;
			}
		}
		return isValidToken;
	}

	private void getAccessToken() {

		// The token path comes from the endpoint map under oauth_token, else /oauth_token.do. It
		// is used as given, without the version prefix that getEndPointUrl adds.
		String oAuthUrl = null;
		CreateResponse response = null;
		if (Util.isEmpty(_restEndPointMap) && config != null) {
			_restEndPointMap = (Map<String, String>) config.getAttribute("restEndPointMap");
		}
		if (!Util.isEmpty(_restEndPointMap)) {
			oAuthUrl = _restEndPointMap.get("oauth_token");
		}
		if (Util.isNullOrEmpty(oAuthUrl)) {
			oAuthUrl = "/oauth_token.do";
		}
		// The creation time is taken before the request is sent, so the lifetime is counted from a
		// moment before the server issued the token and the computed expiry falls early rather
		// than late.
		_accessTokenCreateTime = Long.toString(System.currentTimeMillis());

		ServiceNowRestClient snowClient = null;
		try {
			// A separate short-lived client without headers sends the token request, so the shared
			// snowClient and its old Authorization header are not touched.
			snowClient = new ServiceNowRestClient(getUri(), null, null, null, null, null);
			if (!isTestConnection) {
				// During testConnection the request runs without a session from the shared pool.
				snowClient.sessionPool = ServiceNowSessionPool.getInstance(_url, sessionPoolSize, sessionRetryCount);
			}
			CreateRequest request = new CreateRequest(oAuthUrl, null);
			// Refresh-token grant parameters. They are null when no refresh token is set.
			List oAuthParam = createOAuthParams();
			request.setParams(oAuthParam);
			response = snowClient.createOAuthRequest(request, "");
		} finally {
			// Runs whether or not the request succeeded: the pooled session is returned and the
			// temporary client is closed. A failure to close is only logged.
			if (snowClient != null) {
				if (snowClient.session != null && !isTestConnection) {
					snowClient.sessionPool.releaseSession(snowClient.session);
				}
				try {
					snowClient.close();
					snowClient = null;
				} catch (IOException e) {
					log.warn(() -> "Failed to release the connection held by ServiceNow REST client to recreate access token.", e);
				}
			}
		}

		// The token response root holds token_type, access_token and expires_in, which replace the
		// values held in the fields.
		if (response != null) {
			Map<String, Object> jsonObject = (Map<String, Object>) response.getObjectFromRoot();
			_tokenType = jsonObject.get("token_type").toString();
			_accessToken = jsonObject.get("access_token").toString();
			_accessTokenExpiresIn = jsonObject.get("expires_in").toString();
			// Outside testConnection the token, its type, lifetime and creation time are saved as
			// connector state under the keys that performOAuthValidation, isValidAccessToken and
			// createHeaders read. Later instances can then reuse the token until it expires.
			if (!isTestConnection) {
				setConnectorState("token_type", _tokenType);
				setConnectorState("access_token", _accessToken);
				setConnectorState("expires_in", _accessTokenExpiresIn);
				setConnectorState("access_token_create_time", _accessTokenCreateTime);
				saveConnectorState();

				log.info(() -> "Saved new Access token and Access Token expiration time = " + _accessTokenExpiresIn
						+ " into app config. Token Creation Time = " + _accessTokenCreateTime);

			}
		}
	}

	@Override
	public void testConnection() {
		// Marks this instance so getAccessToken skips the session pool and does not save token
		// state.
		isTestConnection = true;
		try {
			getConfigParam();
			getRestService();
			// For Basic auth, a sys_user query for the configured user name shows that the URL and
			// credentials work. For OAuth2 no query is sent here; getRestService requests a token
			// only when no valid one is held.
			if (_authType.equals("Basic")) {
				GetRequest request = null;
				String url = getEndPointUrl("sys_user");
				request = new GetRequest(url);
				request.addParam("sysparm_query", "user_name=" + _username);
				snowClient.get(request, "");
			}
		} catch (ConnectorException e) {
			// Connector exceptions pass through unchanged, and any other Exception is wrapped, so
			// callers get a ConnectorException either way.
			log.error(() -> "TestConnection failed.", e);
			throw e;
		} catch (Exception e) {
			ConnectorException ex = new ConnectorException("TestConnection failed.", null, e);
			log.error(() -> "TestConnection failed.", ex);
			throw ex;
		}
	}
	
	@Override
	public Result setPassword(String nativeIdentifier, String newPassword, String currentPassword, Date expiration,
			Map<String, Object> options) {
		log.debug(() -> "Set password for the account '" + nativeIdentifier + "'.");
		Result result = new Result(Result.Status.Committed);
		try {
			getConfigParam();
			getRestService();
			// make sure the REST client has a session pool
			holdSession();
			// Fails with ObjectNotFoundException before the password is sent when the sys_id does
			// not resolve to a record.
			checkIfAccountExist(nativeIdentifier);

			Map<String, String> jsonObj = new HashMap<String, String>();
			String endPoint = null;
			// The import-set row names the user by user_sys_id and carries the new password.
			jsonObj.put("user_sys_id", nativeIdentifier);
			jsonObj.put("password", newPassword);

			// preExpire true sends password_needs_reset "true" and false sends "false"; without
			// the option the flag is left out. An option value that is not a Boolean fails the
			// cast and is wrapped as a ConnectorException.
			if (options != null && options.containsKey("preExpire")) {
				if ((boolean) options.get("preExpire")) {
					jsonObj.put("password_needs_reset", "true");
				} else {
					jsonObj.put("password_needs_reset", "false");
				}
			}
			endPoint = getEndPointUrl("x_sapo_iiq_connect_sysuser");
			if (!Util.isNullOrEmpty(endPoint)) {
				CreateRequest createRequest = new CreateRequest(endPoint, jsonObj);

				// Posted directly rather than through executeRequest. A reply with status error
				// becomes an InvalidResponseException carrying its error_message, and
				// isAddGroupRoleFailed is left unchanged.
				CreateResponse createResponse = snowClient.post(createRequest, "");
				if (createResponse != null) {
					Map<String, Object> resultObj = getJsonObject(createResponse);
					if (resultObj != null) {
						String status = (String) resultObj.get("status");
						if (!Util.isNullOrEmpty(status) && status.equals("error")) {
							throw new InvalidResponseException("Request execution failed. Status: " + status + " , "
									+ "Output: " + resultObj.get("error_message"), null, null);
						}
					}
				}
			}
		} catch (ConnectorException e) {
			log.error(() -> "Failed to set the password for the account '" + nativeIdentifier + "'. ", e);
			throw e;
		} catch (Exception e) {
			ConnectorException ex = new ConnectorException(
					"Failed to set the password for the account '" + nativeIdentifier + "'. ", null, e);
			log.error(() -> "Failed to set the password for the account '" + nativeIdentifier + "'. ", ex);
			throw ex;
		}
		return result;
	}

	/**
	 * Attaches the pool for this URL when the client has none. It dereferences snowClient, so it
	 * must run after getRestService.
	 */
	private void holdSession() {
		if (snowClient.sessionPool == null) {
			snowClient.sessionPool = ServiceNowSessionPool.getInstance(_url, sessionPoolSize, sessionRetryCount);
		}
	}

	/**
	 * Returns the session and closes the client. Any exception is only logged, so callers never
	 * get one from here, and the client is cleared only when closing succeeded.
	 */
	private void releaseClient() {
		if (snowClient != null) {
			try {
				releseSession();
				snowClient.close();
				snowClient = null;
			} catch (ConnectorException e) {
				log.warn(() -> "Failed to release the connection held by ServiceNow REST client. " + e.getMessage());
			} catch (Exception e) {
				log.warn(() -> "Failed to release the connection held by ServiceNow REST client. " + e.getMessage());
			}
		}
	}

	private void releseSession() {
		// Only a client that holds a session returns it to its pool.
		if (snowClient != null && snowClient.session != null) {
			snowClient.sessionPool.releaseSession(snowClient.session);
		}
	}

	@Override
	public void close() {
		// Releases the shared client. iterate and PagedIterator also call this after an
		// aggregation error.
		releaseClient();
	}

    @Override
    @SuppressWarnings("unchecked")
    public Map<String, Object> read(String nativeIdentifier) {
        Map<String, Object> objectMap = null;

        Map<String, Object> jsonObject = null;

        // Copy for the log lambdas, because nativeIdentifier is reassigned below once the record's
        // sys_id is known.
        String effectiveFinalSysid = nativeIdentifier;
        try {
            // Validate native identifier.
            if (Util.isNullOrEmpty(nativeIdentifier)) {
                throw new InvalidRequestException("Native identifier cannot be empty");
            }

            this.getConfigParam();
            this.getRestService();
            this.holdSession();

            String url = null;

            // Used for get record with query
            String name = "user_name";
            // Accounts fall back to a user_name lookup and groups to a name lookup when the
            // identifier is not a sys_id.
            if ("account".equals(this.objectType)) {
                url = this.getEndPointUrl("sys_user");
            } else if ("group".equals(this.objectType)) {
                url = this.getEndPointUrl("sys_user_group");
                name = "name";
            }

            // Construct request object to get record.
            GetRecordsRequest request = new GetRecordsRequest(this
                    .buildResourcePath(url, nativeIdentifier));

            request.addParam("sysparm_display_value",
                    this._sysparmDisplayValue);
            request.addParam("sysparm_fields", this._sysparmFields);

            // First attempt: the identifier is used as a sys_id in the path, for example
            // v2/table/sys_user/<id>.
            GetRecordsResponse response = snowClient.query(request, "");

            // Throw exception if response object is null.
            if (response == null) {
                throw new InvalidResponseException(
                        "Empty response received from ServiceNow.", null, null);
            }

            // An error with No Record found means the identifier was not a sys_id, so the table is
            // queried again by name. Any other error ends the read.
            Map<String, Object> error = (Map<String, Object>) response.getError();
            if (error != null) {
                // If error occurred
                String message = (String) error.get("message");
                if (!Util.isNullOrEmpty(message)
                        && message.equals("No Record found")) {
                    String effectiveFinalName = name;
                    log.debug(() -> "The " + this.objectType + " with sys_id : " + effectiveFinalSysid  + " not found. Trying to search using " + effectiveFinalName + ".");
                    // Second attempt: a query such as user_name=<identifier> on the table path;
                    // the first matching record is used.
                    request = new GetRecordsRequest(url);

                    request.addParam("sysparm_display_value",
                            this._sysparmDisplayValue);
                    request.addParam("sysparm_query", name + "="
                            + nativeIdentifier);
                    request.addParam("sysparm_fields",
                            this._sysparmFields);

                    response = snowClient.query(request, "");
                    if (response == null) {
                        throw new InvalidResponseException(
                                "Empty response received from ServiceNow.",
                                null, null);
                    }

                    error = (Map<String, Object>) response.getError();
                    if (error != null) {
                        message = (String) error.get("message");
                        if (!Util.isNullOrEmpty(message)
                                && message.equals("No Record found")) {
                            throw new ObjectNotFoundException("The "
                                    + this.objectType + " '"
                                    + nativeIdentifier + "' "
                                    + "was not found in the ServiceNow instance.",
                                    null, null);
                        } else {
                            throw new InvalidResponseException("Cannot read "
                                    + this.objectType + " '" + nativeIdentifier
                                    + "'. " + message, null, null);
                        }
                    }

                    // An empty result list is also treated as not found.
                    List<?> jsonArray = (List<?>) response.getResults();
                    if ((jsonArray == null) || jsonArray.size() <= 0) {
                        throw new ObjectNotFoundException("The "
                                + this.objectType + " '"
                                + nativeIdentifier + "' "
                                + "was not found in the ServiceNow instance.",
                                null, null);
                    } else {
                        Object jsonElement = jsonArray.get(0);
                        if (jsonElement != null) {
                            jsonObject = (Map<String, Object>) jsonElement;
                        }
                    }

                } else {
                    throw new InvalidResponseException("Cannot read "
                            + this.objectType + " '" + nativeIdentifier + "'. "
                            + message, null, null);
                }
            } else {
				// The sys_id lookup succeeded and returned a single record object.
				jsonObject = (Map<String, Object>) response.
                        getResultObject();
            }

            if (jsonObject != null) {
                if ("account".equals(this.objectType)) {
                    // Convert JSON response object to Map.
                    objectMap = this.parseJsonToMap(jsonObject,
                            this.config.getSchema("account"));

                    // After a name lookup, the record's sys_id replaces the identifier, so the
                    // role and group queries below match on sys_id. For example, a read by user
                    // name queries roles with user=<that user's sys_id>.
                    Object sysIdObj = objectMap.get("sys_id");
                    if (sysIdObj != null) {
                        nativeIdentifier = objectMap.get("sys_id")
                                .toString();
                    }

                    // Get assigned roles of account. Multivalued.
                    List<String> roleList = this.getUserRole(nativeIdentifier);
                    // Get assigned groups of account. Multivalued.
                    List<String> groupList = this.getUserGroup(nativeIdentifier);

                    // roles and groups are set only when non-empty, so update treats a missing key
                    // as having no current memberships.
                    if (!Util.isEmpty(roleList)) {
                        objectMap.put("roles", roleList);
                    }

                    if (!Util.isEmpty(groupList)) {
                        objectMap.put("groups", groupList);
                    }
                } else if ("group".equals(this.objectType)) {
                    // Convert JSON response object to Map.
                    objectMap = this.parseJsonToMap(jsonObject,
                            this.config.getSchema("group"));

                    // Group roles are read only when _manageRolesForGroups is set. As for
                    // accounts, they are looked up by the record's sys_id, also when the group
                    // was found by name.
                    if (this._manageRolesForGroups) {
                        // Get assigned roles of group. Multivalued.
                        Object sysIdObj = objectMap.get("sys_id");
                        List<String> roleList = this.getGroupRole(sysIdObj != null ? sysIdObj.toString() : nativeIdentifier);

                        if (!Util.isEmpty(roleList)) {
                            objectMap.put("roles", roleList);
                        }
                    }
                }
            }
        } catch (ConnectorException e) {
            log.error(() -> "Failed to read the " + this.objectType + " '"
                    + effectiveFinalSysid + "'. ", e);
            throw e;
        } catch (Exception e) {
            ConnectorException ex = new ConnectorException("Failed to read "
                    + "the " + this.objectType + " '" + nativeIdentifier
                    + "'. ", null, e);

            // Effectively final copy for the lambda, because nativeIdentifier may have been
            // reassigned.
            String effectiveFinalnativeIdentifier = nativeIdentifier;
            log.error(() -> "Failed to read the " + this.objectType + " '"
                    + effectiveFinalnativeIdentifier + "'. ", ex);
            throw ex;
        }
        return objectMap;
    }

    /**
     * Get assigned role of account.
     *
     * @param id
     * @return role assigned to the given account id.
     */
    @SuppressWarnings("unchecked")
    private List<String> getUserRole(final String id) {

        // Reads the user's role sys_ids page by page from sys_user_has_role and returns them in
        // page order, or null when none were found.
        List<String> roles = null;
        try {
            String sysuserRoleUrl;
            GetRecordsRequest request;

            Integer offset = null;
            do {
                sysuserRoleUrl = this.getEndPointUrl("sys_user_has_role");
                request = new GetRecordsRequest(sysuserRoleUrl);
                request.addParam("sysparm_fields",
                        "role.sys_id");
                // With _manageInheritedRole the query is user=<id>, which includes inherited
                // roles; otherwise it is user=<id>^inherited=false.
                if (this._manageInheritedRole)
                    request.addParam("sysparm_query", "user"
                            + "=" + id);
                else
                    request.addParam("sysparm_query",
                            "user" + "=" + id + "^"
                                    + "inherited" + "="
                                    + this._manageInheritedRole);
                // _pageSize must be set. A null here throws inside the try, which ends the lookup
                // with an error.
                request.addParam("sysparm_limit",
                        this._pageSize.toString());
                request.addParam(
                        "sysparm_offset",
                        (offset != null ? offset.toString() : "0"));

                GetRecordsResponse response = snowClient.query(request, "");
                // The next offset is computed before the error check. getOffset throws on an error
                // reply unless delta aggregation is on and the message is No Record found, so a
                // user without roles usually reaches the catch below through that exception's
                // message.
                offset = this.getOffset(response, offset);

                if (response != null) {
                    Map<String, Object> error = (Map<String, Object>) response.getError();
                    if (error != null) {
                        // If error occurred
                        String message = (String) error.get("message");

                        if (!Util.isNullOrEmpty(message)
                                && message.equals("No Record found")) {
                            log.debug(() -> "No role is attached to the user '" + id + "'.");
                        }
                    } else {
                        // Extract role from JSON array
                        List<?> jsonArray = (List<?>) response.getResults();
                        if (jsonArray != null) {
                            for (Object result : jsonArray) {
                                if (result instanceof Map<?, ?>) {
                                    Map<String, Object> roleObj = (Map<String, Object>) result;

                                    if (!Util.isEmpty(roleObj)) {
                                        String roleId = (String) roleObj
                                                .get("role.sys_id");
                                        if (!Util.isNullOrEmpty(roleId)) {
                                            // The list is created on the first role found, so a
                                            // user with no roles gets null rather than an empty
                                            // list.
                                            if (roles == null) {
                                                roles = new ArrayList<>();
                                            }
                                            roles.add(roleId);
                                        }
                                    }
                                }
                            }
                        }
                    }
                }
            } while (offset != null);

        } catch (Exception e) {
            // Errors whose message contains "No Record found" or "404" mean the user has no roles,
            // and are logged only at debug level; roles gathered from earlier pages are still
            // returned. Any other error is thrown.
            if ((e.getMessage() != null)
                    && (e.getMessage().contains("No Record found") || e
                    .getMessage().contains(String.valueOf(ServiceNowRestClient.HTTP_NOT_FOUND)))) {
                log.debug(() -> "No role attached to the user '" + id + "'.");
            } else {
                throw new ConnectorException("Read roles failed for the user '" + id + "'. "
                        + e.getMessage(), null, e);
            }
        }

        List<String> effectiveFinalList = roles;
        log.debug(() -> "The user '" + id + "' has membership in these roles : " + effectiveFinalList);

        return roles;
    }

    /**
     * Get assigned group of account.
     *
     * @param id
     * @return group assigned to the given account id.
     */
    @SuppressWarnings("unchecked")
    private List<String> getUserGroup(final String id) {
        // Same paging and error handling as getUserRole, over sys_user_grmember with group.sys_id
        // as the only field and no inherited condition.
        List<String> groups = null;

        try {
            String sysUserGroupUrl;
            GetRecordsRequest request;

            Integer offset = null;
            do {

                sysUserGroupUrl = this.getEndPointUrl("sys_user_grmember");
                request = new GetRecordsRequest(sysUserGroupUrl);
                request.addParam("sysparm_fields",
                        "group.sys_id");
                request.addParam("sysparm_query", "user" + "="
                        + id);
                request.addParam("sysparm_limit",
                        this._pageSize.toString());
                request.addParam(
                        "sysparm_offset",
                        (offset != null ? offset.toString() : "0"));

                GetRecordsResponse response = snowClient.query(request, "");
                offset = this.getOffset(response, offset);

                if (response != null) {
                    Map<String, Object> error = (Map<String, Object>) response.getError();
                    if (error != null) {
                        // If error occurred
                        String message = (String) error.get("message");

                        if ((message != null)
                                && message.equals("No Record found")) {
                            log.debug(() -> "No group is attached to the user '"
                                    + id + "'.");
                        }
                    } else {
                        // Extract groups from JSON array
                        List<?> jsonArray = (List<?>) response.getResults();
                        if (jsonArray != null) {
                            for (Object result : jsonArray) {
                                if (result instanceof Map<?, ?>) {
                                    Map<String, Object> groupObj = (Map<String, Object>) result;

                                    if (!Util.isEmpty(groupObj)) {
                                        String groupId = (String) groupObj
                                                .get("group.sys_id");
                                        if (!Util.isNullOrEmpty(groupId)) {
                                            if (groups == null) {
                                                groups = new ArrayList<>();
                                            }
                                            groups.add(groupId);
                                        }
                                    }
                                }
                            }
                        }
                    }
                }
            } while (offset != null);

        } catch (Exception e) {
            // Same rule as for roles: "No Record found" or "404" means no groups, and the groups
            // gathered so far are returned. Any other error is thrown.
            if ((e.getMessage() != null)
                    && (e.getMessage().contains("No Record found") || e
                    .getMessage().contains(String.valueOf(ServiceNowRestClient.HTTP_NOT_FOUND)))) {
                log.debug(() -> "No group is attached to the user '" + id + "'.");
            } else {
                throw new ConnectorException("Read groups failed for the user '" + id + "'. "
                        + e.getMessage(), null, e);
            }
        }

        List<String> effectiveFinalList = groups;
        log.debug(() -> "The user '" + id + "' has membership in these groups : " + effectiveFinalList);
        return groups;
    }

	/**
	 * This method Returns the role ids of the provided group.
	 * 
	 * @param groupId The SysId of the group.
	 * @return The list of roleIds.
	 */
	private List<String> getGroupRole(String groupId) {
		// Collects the group's role sys_ids page by page from sys_group_has_role and returns null
		// when there are none.
		List<String> roleIds = null;
		try {
			Integer offset = null;
			do {
				String sysuserRoleUrl = getEndPointUrl("sys_group_has_role");
				GetRecordsRequest request = new GetRecordsRequest(sysuserRoleUrl);

				request.addParam("sysparm_fields", "role.sys_id");

				// add granted by in query
				String sysparmQuery = "group" + "=" + groupId
						+ "^" + "granted_by"
						+ "=" + null;

				// Concatenating the null literal puts the text null into the query, giving
				// group=<id>^granted_by=null. getSysID and initializeCache build the same
				// condition.
				request.addParam("sysparm_query", sysparmQuery);
				request.addParam("sysparm_limit", _pageSize.toString());
				request.addParam("sysparm_offset", offset != null ? String.valueOf(offset) : "0");

				// do service request here
				GetRecordsResponse response = snowClient.query(request, "");

				// calculate the new offset
				offset = getOffset(response, offset);

				if (response != null) {
					// check if response has error
					Map<String, String> error = (Map<String, String>) response.getError();
					if (error != null) {
						// build error message
						String message = error.get("message");

						if (!Util.isNullOrEmpty(message) && message.equals("No Record found")) {
							log.debug(() -> "No role is attached to the group '" + groupId + "'.");
						}
					} else {
						List<Object> jsonArray = (List<Object>) response.getResults();
						if (jsonArray != null) {
							for (Object obj : jsonArray) {
								if (obj instanceof Map) {

									Map<String, String> jsonObject = (Map<String, String>) obj;
									if (jsonObject != null) {
										String roleId = jsonObject.get("role.sys_id");
										if (!Util.isNullOrEmpty(roleId)) {
											if (roleIds == null) {
												roleIds = new ArrayList<>();
											}
											roleIds.add(roleId);
										}
									}
								}
							}
						}
					}
				}
			} while (offset != null);
		} catch (Exception e) {

			// Messages holding "No Record found" or "404" are treated as a group with no roles and
			// logged only at debug level; roles gathered from earlier pages are still returned. Any
			// other error is thrown.
			if (e.getMessage() != null && (e.getMessage().contains("No Record found")
					|| e.getMessage().contains(String.valueOf(ServiceNowRestClient.HTTP_NOT_FOUND)))) {
				log.debug(() -> "No role is attached to the group '" + groupId + "'.");
			} else {
				throw new ConnectorException("Read roles failed for the group '" + groupId + "'. " + e.getMessage(), null, e);
			}
		}
		List<String> effectiveFinalList = roleIds;
		log.debug(() -> "The group '" + groupId + "' has these role mebmbers : " + effectiveFinalList + "");

		return roleIds;
	}

	@Override
	public Map<String, Object> authenticate(String nativeIdentifier, String password) {
		// Checks a user's password in two steps. A sys_id lookup over the configured connection
		// gives the user_name; then a client built with that user_name and the given password as
		// Basic credentials queries sys_user. A successful query returns the account map.
		String userName = null;
		Map<String, Object> resultMap = null;
		GetRecordsRequest request;
		String url = null;
		GetRecordsResponse response = null;
		try {
			// Validate
			if (Util.isNullOrEmpty(nativeIdentifier) || Util.isNullOrEmpty(password)) {
				throw new InvalidConfigurationException("Provide right credentials.", null, null);
			}
			// Get the connector's configuration parameters
			getConfigParam();

			// Get the ServiceNow Rest Service
			getRestService();

			// Hold session when ServiceNowRestClient obj initiated
			holdSession();

			url = getEndPointUrl("sys_user");
			// The identifier must be a sys_id here; unlike read, there is no fallback lookup by
			// user_name.
			request = new GetRecordsRequest(buildResourcePath(url, nativeIdentifier));
			request.addParam("sysparm_fields", "user_name");
			response = snowClient.query(request, "");
			if (response != null) {
				Map<String, String> jsonObject = (Map<String, String>) response.getResultObject();
				if (jsonObject != null) {
					userName = jsonObject.get("user_name");
				}
			}

			if (Util.isNullOrEmpty(userName)) {
				throw new ObjectNotFoundException("The " + objectType + " '" + nativeIdentifier + "' "
						+ "was not found in the ServiceNow instance.", null, null);
			}

			// These fields now hold the user's credentials. For Basic auth, getConfigParam puts
			// the configured ones back at the start of the next operation.
			this._username = userName;
			this._password = password;
			// The client was built with the configured credentials, so the user's
			// password went unchecked; the query below now runs as the user.
			releaseClient();
			// The user's password is checked with Basic authentication, whatever type is configured.
			String authType = _authType;
			// getRestService builds a Basic client only for the Basic type, so the type is
			// switched for this call and restored in finally, even if building fails.
			_authType = "Basic";
			try {
				getRestService();
			} finally {
				_authType = authType;
			}
			holdSession();

			String sysUser = getEndPointUrl("sys_user");
			request = new GetRecordsRequest(sysUser);
			request.addParam("sysparm_query",
					"user_name" + "=" + this._username);
			request.addParam("sysparm_display_value", "true");

			// do service request here
			try {
				response = snowClient.query(request, "");
			} finally {
				// Under OAuth2 the user-credential client is dropped right after the query, so the
				// next getRestService builds an OAuth2 client again instead of reusing it.
				if ("OAuth2".equals(_authType)) {
					releaseClient();
				}
			}

			if (response != null) {
				// check if response has error
				Map<String, String> error = (Map<String, String>) response.getError();
				if (error != null) {
					// build error message
					String message = error.get("message");

					// An unknown user name ends as ObjectNotFoundException, and any other error as
					// a ConnectorException with the server message.
					if (!Util.isNullOrEmpty(message) && message.equals("No Record found")) {
						throw new ObjectNotFoundException("The " + objectType + " '" + nativeIdentifier + "' "
								+ "was not found in the ServiceNow instance.", null, null);
					}
					throw new ConnectorException(
							"Request execution failed. Output: " + message, null, null);
				}
				List<Object> jsonArray = (List<Object>) response.getResults();
				if (jsonArray != null) {
					// When several records match, the last one parsed is returned.
					for (Object obj : jsonArray) {
						Map<String, Object> jsonObject = (Map<String, Object>) obj;
						resultMap = parseJsonToMap(jsonObject, config.getSchema("account"));
					}
				}
			}

			// No record, or a record with none of the schema attributes, counts as a failed
			// authentication.
			if (Util.isEmpty(resultMap)) {
				throw new ConnectorException("Request execution failed.", null, null);
			}

		} catch (ConnectorException e) {
			log.error(() -> "Authentication failed for the account '" + nativeIdentifier + "'. ", e);
			throw e;
		} catch (Exception e) {
			// Failures that are not connector exceptions are reported as
			// AuthenticationFailedException.
			AuthenticationFailedException ex = new AuthenticationFailedException(
					"Authentication failed for the account '" + nativeIdentifier + "'. ", null, e);
			log.error(ex::getMessage, ex);
			throw ex;
		}
		return resultMap;
	}

	@Override
	public Result create(String nativeIdentifier, List<Item> items) {
		Result result = new Result(Result.Status.Committed);
		// Items are split up. The password item goes in under the password key; groups and roles
		// are kept for link requests made after the record exists; every other item with a value
		// becomes a field of the import-set row. Items with null values are dropped.
		Map<String, Object> attrMap = new HashMap<>();
		String response = "";
		// Turns on the already-exists check in executeRequest for the create request.
		isCreateAccount = true;
		try {
			// Get the connector's configuration parameters
			getConfigParam();

			// Get the ServiceNow Rest Service
			getRestService();

			// Hold session when ServiceNowRestClient obj initiated
			holdSession();
			List<Item> groupList = new ArrayList<>();
			List<Item> roleList = new ArrayList<>();
			for (Item item : items) {
				String name = item.getName();
				Object value = item.getValue();
				if (value != null) {
					if (name.equals("*password*")) {
						attrMap.put("password", value);
					} else if (name.equalsIgnoreCase("groups")) {
						groupList.add(item);
					} else if (name.equalsIgnoreCase("roles")) {
						roleList.add(item);
					} else {
						attrMap.put(name, value);
					}
				}
			}

			String endPoint = null;
			// a fixed dummy sys id is sent with the new record
			if ("account".equals(objectType)) {
				attrMap.put("user_sys_id", "11111");
				endPoint = getEndPointUrl("x_sapo_iiq_connect_sysuser");
			} else if ("group".equals(objectType)) {
				attrMap.put("group_sys_id", "11111");
				endPoint = getEndPointUrl("x_sapo_iiq_connect_sysusergroup");
			}

			// Object types other than account and group get no endpoint, so nothing is sent and
			// the final read receives an empty identifier.
			if (!Util.isNullOrEmpty(endPoint)) {
				// executeRequest returns the new record's sys_id when the import-set reply has
				// status inserted or updated. Links are created only when it returns one.
				response = this.executeRequest(endPoint, attrMap);
				if (!Util.isNullOrEmpty(response)) {
					if ("account".equals(objectType)) {
						if (!Util.isEmpty(groupList)) {
							for (Item groupItem : groupList) {
								Object groups = groupItem.getValue();

								// Util.otol turns each item's value into a list of ids, and each
								// id is linked to the new sys_id in its own request.
								List<String> lstGroups = Util.otol(groups);
								for (String groupId : lstGroups) {
									addGroupOnUser(response, groupId);
									// The flag is checked after each id. A rejected id marks the
									// whole item Failed, while the other ids of that item are
									// still linked.
									if (isAddGroupRoleFailed) {
										Result res = new Result(Result.Status.Failed);
										res.setMessages(new ArrayList<String>(Arrays.asList(
												"Group assignement failed because of group id " + groupId
														+ " is not present on the ServiceNow instance.")));
										groupItem.setResult(res);
									}
								}
							}
						}
						if (!Util.isEmpty(roleList)) {
							for (Item roleItem : roleList) {
								Object roles = roleItem.getValue();
								List<String> lstRoles = Util.otol(roles);
								for (String roleId : lstRoles) {
									addRoleOnUser(response, roleId);
									if (isAddGroupRoleFailed) {
										Result res = new Result(Result.Status.Failed);
										res.setMessages(new ArrayList<String>(Arrays.asList(
												"Role assignement failed because of role id " + roleId
														+ " is not present on the ServiceNow instance.")));
										roleItem.setResult(res);
									}
								}
							}
						}
					} else if ("group".equals(objectType) && _manageRolesForGroups) {
						// Group roles are linked only when role management for groups is on. A
						// rejected role on a group is not one of the two reference errors
						// executeRequest recognizes, so it throws and stops the create.
						if (!Util.isEmpty(roleList)) {
							for (Item roleItem : roleList) {
								Object roles = roleItem.getValue();
								List<String> lstlRoles = Util.otol(roles);
								for (String roleId : lstlRoles) {
									addRoleOnGroup(response, roleId);
								}
							}
						}
					}
				}
			}

		} catch (ConnectorException e) {
			log.error(() -> "Failed to create the " + objectType + ". " + e.getMessage(), e);
			throw e;
		} catch (Exception e) {
			ConnectorException ex = new ConnectorException("Failed to create the " + objectType + ". ", null, e);
			log.error(() -> "Failed to create the " + objectType + ". ", ex);
			throw ex;
		}
		// Reads the new sys_id outside the try, so a read failure is logged and raised by read
		// itself.
		Map<String, Object> resultMap = this.read(response);
		result.setObject(resultMap);
		return result;
	}

	private void addGroupOnUser(String sysId, String groupId) {
		log.info(() -> "Adding the group '" + groupId + "' to the user '" + sysId + "'.");
		// Posts a user and group pair to the import-set link table. A rejected group reference
		// sets isAddGroupRoleFailed instead of throwing, and the success message is logged only
		// when the flag is not set.
		Map<String, Object> jsonObj = new HashMap<>();
		String endPoint = null;
		endPoint = getEndPointUrl("x_sapo_iiq_connect_sysusergrmember");
		jsonObj.put("user", sysId);
		jsonObj.put("group", groupId);
		if (!Util.isNullOrEmpty(endPoint)) {
			this.executeRequest(endPoint, jsonObj);
			if (!isAddGroupRoleFailed) {
				log.info(() -> "The group '" + groupId + "' has been assigned successfully to the user '" + sysId
						+ "'.");
			}
		}
	}

	private void addRoleOnUser(String sysId, String roleId) {
		log.info(() -> "Adding the role '" + roleId + "' to the user '" + sysId + "'.");
		// Same as addGroupOnUser, for a user and role pair.
		Map<String, Object> jsonObj = new HashMap<>();
		String endPoint = null;
		endPoint = getEndPointUrl("x_sapo_iiq_connect_sysuserhasrole");
		jsonObj.put("user", sysId);
		jsonObj.put("role", roleId);
		if (!Util.isNullOrEmpty(endPoint)) {
			this.executeRequest(endPoint, jsonObj);
			if (!isAddGroupRoleFailed) {
				log.info(() -> "The role '" + roleId + "' has been assigned successfully to the user '" + sysId + "'.");
			}
		}
	}

	private void addRoleOnGroup(String groupId, String roleId) {
		log.info(() -> {
			return "Adding the role '" + roleId + "' to the group '" + groupId + "'.";
		});
		String endPoint = null;
		// Posts a group and role pair. executeRequest throws on errors it does not recognize here,
		// so the success message below is logged whenever no exception was raised.
		Map<String, Object> jsonObj = new HashMap<String, Object>();
		jsonObj.put("group", groupId);
		jsonObj.put("role", roleId);
		endPoint = this.getEndPointUrl("x_sapo_iiq_connect_sysgrouphasrole");
		if (!Util.isNullOrEmpty(endPoint)) {
			this.executeRequest(endPoint, jsonObj);
			log.info(() -> {
				return "The role '" + roleId + "' has been assigned successfully " 
						+ "to the group '" + groupId + "'.";
			});
		}
	}
	

	@Override
	public Result update(String nativeIdentifier, List<Item> items) {
		Result result = new Result(Result.Status.Committed);
		Map<String, Object> attrMap = new HashMap<>();
		List<String> warningMessages = new ArrayList<String>();
		try {
			this.getConfigParam();
			this.getRestService();
			this.holdSession();
			// The current record supplies the existing role and group sys_ids that each operation
			// compares against. For a group, roles are present only when role management for
			// groups is on.
			Map<String, Object> identifierMap = this.read(nativeIdentifier);
			List<String> existingRole = (List<String>) identifierMap.get("roles");
			List<String> existingGroup = (List<String>) identifierMap.get("groups");
			for (Item item : items) {
				String name = item.getName();
				Object value = item.getValue();
				Item.Operation op = item.getOperation();
				// Each item is handled according to its operation. Plain attributes are gathered
				// in attrMap and sent together after the loop, while links are added or removed at
				// once.
				switch (op) {
					case Set: {
						// A Set is ignored when objectType is neither "account" nor "group".
						if ("account".equals(objectType)) {
							if (!Util.isNullOrEmpty(name)) {
								if (name.equalsIgnoreCase("groups")) {
									// The given groups replace the current ones: missing ones are removed, new ones added
									if (value != null) {
										// Set replaces the group list: existing groups missing
										// from the new list are removed first, then new groups not
										// yet present are added. With existing A,B and new B,C, A
										// is removed and C is added.
										List<String> groupList = Util.otol(value);
										List<String> removeGroupItem = new ArrayList<String>();
										if (!Util.isEmpty(existingGroup)) {
											removeGroupItem.addAll(existingGroup);
											removeGroupItem.removeAll(groupList);
											for (String removableGroup : removeGroupItem) {
												if (!Util.isNullOrEmpty(removableGroup)) {
													this.removeGroupFromUser(nativeIdentifier, removableGroup);
												}
											}
										}
										for (String group : groupList) {
											if (!Util.isNullOrEmpty(group) && (Util.isEmpty(existingGroup)
												|| !existingGroup.contains(group))) {
												this.addGroupOnUser(nativeIdentifier, group);
												// A rejected group marks this item Failed, but the
												// remaining groups are still processed.
												if (this.isAddGroupRoleFailed) {
													Result itemResult = new Result(Result.Status.Failed);
													itemResult.setMessages(new ArrayList<String>(
														Arrays.asList(new String[] { "Group assignement failed because of group id "
														 + group + " is not present on the ServiceNow instance." })));
													item.setResult(itemResult);
												}
											}
										}
									} 
								} else if (name.equalsIgnoreCase("roles")) {
									if (value != null) {
										// Roles follow the same replace rule as groups: removals
										// first, then additions of roles not yet present.
										List<String> roleList = Util.otol(value);
										List<String> removeRoleItem = new ArrayList<String>();
										if (!Util.isEmpty(existingRole)) {
											removeRoleItem.addAll(existingRole);
											removeRoleItem.removeAll(roleList);
											for (String removableRole : removeRoleItem) {
												if (!Util.isNullOrEmpty(removableRole)) {
													this.removeRoleFromUser(nativeIdentifier, removableRole);
												}
											}
										}
										for (String role : roleList) {
											if (!Util.isNullOrEmpty(role) 
												&& (Util.isEmpty(existingRole) || !existingRole.contains(role))) {
												this.addRoleOnUser(nativeIdentifier, role);
												if (this.isAddGroupRoleFailed) {
													Result itemResult = new Result(Result.Status.Failed);
													itemResult.setMessages(new ArrayList<String>(
															Arrays.asList(new String[] { "Role assignement failed because of role id " + 
															 							 role + " is not present on the ServiceNow instance." })));
													item.setResult(itemResult);
												}
											}
										}
									}
								} else if (name.equals("*password*")) {
									if (value != null) {
										attrMap.put("password", value);
									}
								} else {
									// A null value under Set is sent as a single space, so the
									// attribute is still part of the update row.
									if (value != null) {
										attrMap.put(name, value);
									} else {
										attrMap.put(name, " ");
									}
								}
							}
						} else if ("group".equals(objectType)) {
							// Group roles are read fresh with getGroupRole rather than taken from
							// the record read above.
							if (name.equalsIgnoreCase("roles") && this._manageRolesForGroups) {
								List<String> grpRoles = this.getGroupRole(nativeIdentifier);
								// A null value clears all roles; clearing a group that has none
								// fails with ConnectorException.
								if (value == null && Util.isEmpty(grpRoles)) {
									throw new ConnectorException("No roles attached to the group '" + 
																			nativeIdentifier + "'.", null, null);
								}
								if (value == null && !Util.isEmpty(grpRoles)) {
									for (String role : grpRoles) {
										this.removeRoleFromGroup(nativeIdentifier, role);
									}
								} else {
									List<String> updateGrpRole = new ArrayList<String>();
									// A single string becomes a one-element list and a list is
									// used as it is; any other value type gives an empty target
									// list.
									if (value instanceof String) {
										String role = value.toString();
										if (!Util.isNullOrEmpty(role)) {
											updateGrpRole.add(role);
										}
									} else if (value instanceof List) {
										updateGrpRole = (List<String>) value;
									}
									// removeGrpRole holds current roles missing from the target,
									// and addGrpRole holds target roles not yet present. Each
									// stays null when its source list is empty.
									List<String> removeGrpRole = null;
									if (!Util.isEmpty(grpRoles)) {
										removeGrpRole = new ArrayList<String>(grpRoles);
										if (!Util.isEmpty(updateGrpRole)) {
											removeGrpRole.removeAll(updateGrpRole);
										}
									}
									List<String> addGrpRole = null;
									if (!Util.isEmpty(updateGrpRole)) {
										addGrpRole = new ArrayList<String>(updateGrpRole);
										if (!Util.isEmpty(grpRoles)) {
											addGrpRole.removeAll(grpRoles);
										}
									}
									// When neither difference has entries but the two lists are
									// not equal as lists, every target role is posted again. For
									// current A,B and target B,A, both differences are empty and
									// the lists differ in order, so B and A are each added.
									if (Util.isEmpty(removeGrpRole) && Util.isEmpty(addGrpRole) && !updateGrpRole.equals(grpRoles)) {
										for (String role : updateGrpRole) {
											if (!Util.isNullOrEmpty(role)) {
												this.addRoleOnGroup(nativeIdentifier, role);
											}
										}
									}
									if (!Util.isEmpty(removeGrpRole)) {
										for (String Role : removeGrpRole) {
											if (!Util.isNullOrEmpty(Role)) {
												this.removeRoleFromGroup(nativeIdentifier, Role);
											}
										}
									}
									if (!Util.isEmpty(addGrpRole)) {
										for (String Role : addGrpRole) {
											if (!Util.isNullOrEmpty(Role)) {
												this.addRoleOnGroup(nativeIdentifier, Role);
											}
										}
									}
								} 
							} else if (name != null) {
								if (value != null) {
									attrMap.put(name, value);
								} else {
									attrMap.put(name, " ");
								}
							} 
						} 
						break;
					}
					case Add: {
						// Unlike Set, Add on groups or roles only adds entries that are not yet
						// present and never removes any. A group's roles go to the group.
						if (value != null) {
							// Groups are linked only for objects that are not groups. A groups
							// item on a group skips the roles and password checks and lands in
							// attrMap as a plain field.
							if (name.equalsIgnoreCase("groups") && !"group".equals(objectType)) {
								if (value != null) {
									List<String> groupList = Util.otol(value);
									for (String group : groupList) {
										if (!Util.isNullOrEmpty(group) && (Util.isEmpty(existingGroup) || !existingGroup.contains(group))) {
											this.addGroupOnUser(nativeIdentifier, group);
											if (this.isAddGroupRoleFailed) {
												Result itemResult = new Result(Result.Status.Failed);
												itemResult.setMessages(
													  new ArrayList<String>(Arrays.asList(new String[] { "Group assignement failed because of group id " + 
													 												  group + " is not present on the ServiceNow instance." })));
												item.setResult(itemResult);
											}
										}
									}
								} 
							} else if (name.equalsIgnoreCase("roles")) {
								List<String> roleList = Util.otol(value);
								for (String role : roleList) {
									// Roles already on the record are skipped. For a group,
									// existingRole came from read, so it holds roles only when
									// role management for groups is on.
									if (!Util.isNullOrEmpty(role) && (Util.isEmpty(existingRole) || !existingRole.contains(role))) {
										if ("group".equals(objectType)) {
											this.addRoleOnGroup(nativeIdentifier, role);
										} else {
											this.addRoleOnUser(nativeIdentifier, role);
										}
										// Only user-link rejections set the flag; for a group, a
										// rejected role throws in executeRequest instead.
										if (this.isAddGroupRoleFailed) {
											Result itemResult = new Result(Result.Status.Failed);
											itemResult.setMessages(new ArrayList<String>(Arrays.asList(new String[] { "Role assignement failed because of role id " + 
																																	 role + " is not present on the ServiceNow instance." })));
											item.setResult(itemResult);
										}
									}
								}
							} else if (name.equals("*password*")) {
								attrMap.put("password", value);
							} else {
								attrMap.put(name, value);
							}
						} 
						break;
					}
					case Remove: {
						// Only links the record currently has are removed. Each id not found among
						// them adds a warning to the result, which stays Committed.
						if (value != null) {
							if (name.equalsIgnoreCase("groups")) {
								List<String> groupList = Util.otol(value);
								for (String group : groupList) {
									if (!Util.isNullOrEmpty(group)) {
										if (!Util.isEmpty(existingGroup) && existingGroup.contains(group)) {
											this.removeGroupFromUser(nativeIdentifier, group);
										} else {
											String groupNotFound = "The Group '" + group + "'" + 
																				  " " + "was not found in the ServiceNow instance.";
											log.warn(() -> {
												return groupNotFound;
											});
											warningMessages.add(groupNotFound);
											result.setMessages(warningMessages);
										}
									}
								}
							} else if (name.equalsIgnoreCase("roles")) {
								List<String> roleList = Util.otol(value);
								for (String role : roleList) {
									if (!Util.isNullOrEmpty(role)) {
										if (!Util.isEmpty(existingRole) && existingRole.contains(role)) {
											if ("group".equals(objectType)) {
												this.removeRoleFromGroup(nativeIdentifier, role);
											} else {
												this.removeRoleFromUser(nativeIdentifier, role);
											}
										} else {
											String roleNotFound = "The Role '" + role + "'" + 
																					" " + "was not found in the ServiceNow instance.";
											log.warn(() -> {
												return roleNotFound;
											});
											warningMessages.add(roleNotFound);
											result.setMessages(warningMessages);
										}
									}
								}
							} else {
								// Other attributes under Remove are sent with their value, the
								// same as under Set; they are not cleared.
								attrMap.put(name, value);
							}
						} 
						break;
					}
					default: {
						throw new InvalidRequestException("Unknown operation: " + op, 
														  "Ensure the provisioning plan is configured with correct operation code.", null);
					}
				}
			}
			// Plain attributes collected above are sent in one request
			if (!Util.isEmpty(attrMap)) {
				String endPoint = null;
				if ("account".equals(objectType)) {
					// The row carries the record's sys_id under user_sys_id or group_sys_id, the
					// same keys that create fills with its fixed value.
					attrMap.put("user_sys_id", nativeIdentifier);
					endPoint = this.getEndPointUrl("x_sapo_iiq_connect_sysuser");
				} else if ("group".equals(objectType)) {
					attrMap.put("group_sys_id", nativeIdentifier);
					endPoint = this.getEndPointUrl("x_sapo_iiq_connect_sysusergroup");
				}
				if (!Util.isNullOrEmpty(endPoint)) {
					final String response = this.executeRequest(endPoint, attrMap);
					log.diag(() -> {
						return "Update " + this.objectType + " provisioning operation is completed. " 
								+ "Response - " + response;
					});
				}
			}
		}catch (ConnectorException e) {
			log.error(() -> {
				return "Failed to update the " + this.objectType + ": " + nativeIdentifier + ".";
			}, e);
			throw e;
		} catch (Exception e) {
			final ConnectorException ex = new ConnectorException(
				"Failed to update the " + this.objectType + ": " + nativeIdentifier + ".", null, e);
			log.error(() -> {
				return ex.getMessage();
			}, ex);
			throw ex;
		}
		// The final read runs outside the try, so its errors are logged by read rather than here.
		if (!Util.isNullOrEmpty(nativeIdentifier)) {
			Map<String, Object> resultMap = this.read(nativeIdentifier);
			if (!Util.isEmpty(resultMap)) {
				result.setObject(resultMap);
			}
		}
		return result;
	}

	
	private void removeRoleFromGroup(final String groupId, final String roleId) {
		log.info(() -> {
			return "Removing the role '" + roleId + "' from the group '" + groupId + "'.";
		});
		// The link row is found with the same granted_by=null condition as getGroupRole. When none
		// is found, nothing is sent and nothing is logged.
		String sysId = this.getSysID(groupId, roleId, "sys_group_has_role",
									 "group", "role");
		if (!Util.isNullOrEmpty(sysId)) {
			String endPoint = null;
			// The removeItem overload is picked by argument type: the map is posted to the
			// import-set delete table, and the sys_id string is sent as a Table API DELETE.
			if (this.useImportSetApiInDelete) {
				Map<String, Object> jsonObj = new HashMap<String, Object>();
				jsonObj.put("sys_id", sysId);
				endPoint = this.getEndPointUrl("x_sapo_iiq_connect_sysgrouphasrole_d");
				if (!Util.isNullOrEmpty(endPoint)) {
					this.removeItem(endPoint, jsonObj);
				}
			} else {
				endPoint = this.getEndPointUrl("sys_group_has_role");
				if (!Util.isNullOrEmpty(endPoint)) {
					this.removeItem(endPoint, sysId);
				}
			}
			log.info(() -> {
				return "The role '" + roleId + "' has been removed successfully from the group '" 
						+ groupId + "'.";
			});
		}
	}

    /**
     * Looks up the sys_id of the record in the given table that links nativeId and id.
     *
     * @param nativeId      The value matched against nativeIdParam.
     * @param id            The value matched against idParam.
     * @param endPoint      The table to query.
     * @param nativeIdParam The column holding nativeId.
     * @param idParam       The column holding id.
     * @return The sys_id found, or null.
     */
    private String getSysID(String nativeId, String id, String endPoint, String nativeIdParam, String idParam) {
        String sysId = null;

        String endPointUrl = getEndPointUrl(endPoint);

        // Get the record from the given table based on nativeId and id
        if (!Util.isNullOrEmpty(endPointUrl)) {
            GetRecordsRequest getReq = new GetRecordsRequest(endPointUrl);

            // Query examples: for sys_user_grmember with user u1 and group g1 it is
            // user=u1^group=g1. sys_user_has_role adds ^inherited=false, so inherited links are
            // not matched, and sys_group_has_role adds ^granted_by=null.
            if (endPoint.equals("sys_user_has_role")) {
                getReq.addParam("sysparm_query", nativeIdParam + "=" + nativeId + "^" + idParam + "=" + id + "^" + "inherited" + "=" + "false");
            } else if (endPoint.equals("sys_group_has_role")) {
                getReq.addParam("sysparm_query", nativeIdParam + "=" + nativeId + "^" + idParam + "=" + id + "^" + "granted_by" + "=" + null);
            } else {
                getReq.addParam("sysparm_query", nativeIdParam + "=" + nativeId + "^" + idParam + "=" + id);
            }

            GetRecordsResponse getResp = snowClient.query(getReq, "");

            // When several rows match, the last non-empty sys_id wins; no match returns null.
            List<?> jsonArray = (List<?>) getResp.getResults();

            if (null != jsonArray) {
                for (Object result : jsonArray) {
                    if (result instanceof Map<?, ?>) {
                        Map<String, Object> jsonObject = (Map<String, Object>) result;

                        if (!Util.isEmpty(jsonObject)) {
                            String sysIdObj = (String) jsonObject.get("sys_id");

                            if (!Util.isNullOrEmpty(sysIdObj)) {
                                sysId = sysIdObj;
                            }
                        }
                    }
                }
            }
        }

        final String finalSysid = sysId;

        log.debug(() -> "Sys Id retrieved from serviceNow is '" + finalSysid + "'.");
        return sysId;
    }

    /**
     * Represents the Execute Request.
     *
     * @param url       The url.
     * @param jsonBody The payload.
     * @return String   The sys_id of the inserted or updated record, or null.
     */
    public String executeRequest(String url, Object jsonBody) {
        String sysID = null;
        // Cleared first, so the flag describes only this request.
        isAddGroupRoleFailed = false;

        CreateRequest createReq = new CreateRequest(url, jsonBody);
        // The body is posted to the import-set path, and getJsonObject picks the result row out of
        // the reply.
        CreateResponse createResp = snowClient.post(createReq, "");

        Map<String, Object> jsonObj = (Map<String, Object>) jsonBody;

        if (createResp != null) {
            Map<String, Object> resultObj = getJsonObject(createResp);

            if (!Util.isEmpty(resultObj)) {
                Object statusObj = resultObj.get("status");
                if (statusObj != null) {
                    String status = statusObj.toString();

                    // Error replies are sorted in this order. An existing user name during create
                    // becomes ObjectAlreadyExistsException. A rejected group or role reference on
                    // a user link only sets isAddGroupRoleFailed and logs a warning. Anything else
                    // throws ConnectorException with the server message.
                    if (status.equals("error")) {
                        String userName = jsonObj.get("user_name") != null ? (String) jsonObj.get("user_name") : null;
                        String userSysId = resultObj.get("sys_id") != null ? (String) resultObj.get("sys_id") : null;
                        String errorMessage = (String) resultObj.get("error_message");

                        // While isCreateAccount is set, an error on a body whose user_name is
                        // already present on the instance is reported as already existing.
                        if (isCreateAccount && !Util.isNullOrEmpty(userName) && userNameExists(userName)) {
                            throw new ObjectAlreadyExistsException("The " + objectType + " '" + userName + "' " + "already exists in the ServiceNow instance. " + errorMessage, null, null);
                        } else if (errorMessage.contains("Reference field value for sys_user_grmember.group rejected")) {
                            String groupId = jsonObj.get("group") != null ? (String) jsonObj.get("group") : null;
                            log.warn(() -> "Group assignement failed because group id " + groupId + " is not present on the ServiceNow instance. " + resultObj.get("error_message").toString());
                            isAddGroupRoleFailed = true;
                        } else if (errorMessage.contains("Reference field value for sys_user_has_role.role rejected")) {
                            String roleId = jsonObj.get("role") != null ? (String) jsonObj.get("role") : null;
                            log.warn(() -> "Role assignement failed because role id " + roleId + " is not present on the ServiceNow instance. " + resultObj.get("error_message").toString());
                            isAddGroupRoleFailed = true;
                        } else {
                            throw new ConnectorException("Request execution failed for the sys_id '" + userSysId + "'. " + errorMessage, null, null);
                        }
                    } else if (status.equals("inserted") || status.equals("updated")) {
                        // An inserted or updated reply returns the row's sys_id. A flagged
                        // rejection or any other status returns null, and create then skips its
                        // follow-up link requests.
                        String sysIdObj = (String) resultObj.get("sys_id");

                        if (!Util.isNullOrEmpty(sysIdObj)) {
                            sysID = sysIdObj;
                        }
                    }
                }
            }
        }

        return sysID;
    }

    private boolean userNameExists(String userName) {
        // Looks the name up in sys_user. A null reply or an error reply counts as not existing, so
        // the caller moves on to its other error cases.
        GetRecordsRequest request = new GetRecordsRequest(getEndPointUrl("sys_user"));
        request.addParam("sysparm_query", "user_name" + "=" + userName);
        request.addParam("sysparm_fields", "sys_id");
        GetRecordsResponse response = snowClient.query(request, "");
        if (response == null || response.getError() != null) {
            return false;
        }
        List<?> records = (List<?>) response.getResults();
        return records != null && !records.isEmpty();
    }

    /**
     * Represents the JSON object.
     *
     * @param createRspObj The CreateReponse object.
     * @return The last element of the list values in the response root, as a map.
     */
    private Map<String, Object> getJsonObject(CreateResponse createRspObj) {
        // Scans the root map and takes the last element of every list value; when the root has
        // several lists, the one visited last wins. For a reply shaped like {result: [row]} it
        // returns row, and a root without lists gives null.
        Object resultObj = null;
        Map<String, Object> jsonResponse = (Map<String, Object>) createRspObj.getObjectFromRoot();

        if (null != jsonResponse) {
            Set<Map.Entry<String, Object>> response = jsonResponse.entrySet();

            for (Map.Entry<String, Object> entry : response) {
                Object attValue = entry.getValue();

                if (null != attValue && attValue instanceof List<?>) {
                    List<Object> jsonArry = (List<Object>) attValue;

                    for (Object jsonElement : jsonArry) {
                        // True for every non-null element, so null entries in a list are skipped.
                        if (jsonElement instanceof Object) {
                            resultObj = jsonElement;
                        }
                    }
                }
            }
        }

        final Object finalResultObj = resultObj;

        log.debug(() -> "Result JSON Object - " + finalResultObj);

        return (Map<String, Object>) resultObj;
    }

    /**
     * Represents the Remove Group from User step.
     *
     * @param nativeIdentifier The nativeIdentifier.
     * @param group            The group.
     */
    private void removeGroupFromUser(String nativeIdentifier, String group) {

        log.info(() -> "Removing the group '" + group + "' from the user '" + nativeIdentifier + "'.");

        // The link row in sys_user_grmember is found with user=<id>^group=<group>. When none
        // exists, only a warning is logged.
        String connId = getSysID(nativeIdentifier, group, "sys_user_grmember", "user", "group");

        if (!Util.isNullOrEmpty(connId)) {
            String endPointUrl = null;
            if (useImportSetApiInDelete) {
                Map<String, String> jsonObj = new HashMap<String, String>();
                jsonObj.put("sys_id", connId);
                endPointUrl = getEndPointUrl("x_sapo_iiq_connect_sysusergrmember_d");

                if (!Util.isNullOrEmpty(endPointUrl)) {
                    removeItem(endPointUrl, jsonObj);
                }
            } else {
                endPointUrl = getEndPointUrl("sys_user_grmember");

                if (!Util.isNullOrEmpty(endPointUrl)) {
                    removeItem(endPointUrl, connId);
                }
            }

            log.info(() -> "The group '" + group + "' has been removed successfully from the user '" + nativeIdentifier + "'.");
        } else {
            log.warn(() -> "User [" + nativeIdentifier + "] to group [" + group + "] connection Id found null or empty.");
        }
    }

    /**
     * Represents the Remove Role from User step.
     *
     * @param nativeIdentifier The nativeIdentifier.
     * @param role             The role.
     */
    private void removeRoleFromUser(String nativeIdentifier, String role) {

        log.info(() -> "Removing the role '" + role + "' from the user '" + nativeIdentifier + "'.");

        // getSysID adds inherited=false for this table, so an inherited role has no matching row
        // here and only the warning below is logged.
        String connId = getSysID(nativeIdentifier, role, "sys_user_has_role", "user", "role");

        if (!Util.isNullOrEmpty(connId)) {
            String endPointUrl = null;
            if (useImportSetApiInDelete) {
                Map<String, String> jsonObj = new HashMap<String, String>();
                jsonObj.put("sys_id", connId);
                endPointUrl = getEndPointUrl("x_sapo_iiq_connect_sysuserhasrole_d");

                if (!Util.isNullOrEmpty(endPointUrl)) {
                    removeItem(endPointUrl, jsonObj);
                }
            } else {
                endPointUrl = getEndPointUrl("sys_user_has_role");

                if (!Util.isNullOrEmpty(endPointUrl)) {
                    removeItem(endPointUrl, connId);
                }
            }

            log.info(() -> "The role '" + role + "' has been removed successfully from the user '" + nativeIdentifier + "'.");
        } else {
            log.warn(() -> "User [" + nativeIdentifier + "] to role [" + role + "] connection Id found null or empty.");
        }
    }

    /**
     * Represents the Remove Item step.
     *
     * @param endPoint       The endPoint.
     * @param jsonObj The Json Body
     */
    private void removeItem(String endPoint, Object jsonObj) {
        // Import-set removal: the map is posted like a create, and an error status fails with its
        // status_message. Passing a Map selects this overload, while a String sys_id selects the
        // DELETE overload below.
        CreateResponse createRspObj = null;
        CreateRequest createReq = new CreateRequest(endPoint, jsonObj);
        createRspObj = snowClient.post(createReq, "");

        if (createRspObj != null) {
            Map<String, Object> resultObj = getJsonObject(createRspObj);

            if (resultObj != null) {
                Object statusObj = resultObj.get("status");
                if (statusObj != null) {
                    String status = statusObj.toString();

                    if (status.equals("error")) {
                        throw new InvalidResponseException("Remove request failed. " + "Status:" + status + ", " + "Output: " + resultObj.get("status_message").toString(), null, null);
                    }
                }
            }
        }
    }

    /**
     * Represents the Remove Item step.
     *
     * @param endPoint       The endPoint.
     * @param sysid       The sys_id of the record to delete.
     */
    private void removeItem(String endPoint, String sysid) {
        // Table API removal: the client sends a DELETE for the sys_id on the table path, and any
        // reported error fails the removal.
        DeleteResponse deleteRspObj = null;
        DeleteRequest deleteReq = new DeleteRequest(endPoint);
        deleteRspObj = snowClient.delete(deleteReq, sysid);

        if (deleteRspObj != null) {
            String[] errors = deleteRspObj.getErrors();
            if (errors.length > 0) {
                throw new InvalidResponseException("Remove request failed. " + "Output: " + Arrays.toString(errors), null, null);
            }
        }
    }

	/**
	 * 
	 * enables provided account
	 * 
	 * @param nativeIdentifier
	 * @param options
	 * @return
	 */
	@Override
	public Result enable(String nativeIdentifier, Map <String, Object> options)
	{
		log.info(() -> "Enable the account '" + nativeIdentifier + "'.");
		Result res = new Result(Result.Status.Committed);
		try
		{
			getConfigParam();
			getRestService();
			holdSession();
			checkIfAccountExist(nativeIdentifier);
			Map <String, Object> jsonObj = new HashMap<String, Object>();
			String endPoint = null;
			// Posts active=true for the sys_id to the user import-set table; executeRequest throws
			// on an unrecognized error reply.
			jsonObj.put("active", true);
			jsonObj.put("user_sys_id", nativeIdentifier);
			endPoint = getEndPointUrl("x_sapo_iiq_connect_sysuser");
			if (!Util.isNullOrEmpty(endPoint))
				executeRequest(endPoint, jsonObj);
		}
		catch (final ConnectorException e)
		{
			log.error(() -> "Failed to enable the account '" + nativeIdentifier + "'.", e);
			throw e;
		}
		catch (final Exception e)
		{
			final ConnectorException ex = new ConnectorException("Failed to enable the account '" + nativeIdentifier + "'.", null, e);

			log.error(() -> "Failed to enable the account '" + nativeIdentifier + "'.", ex);

			throw ex;
		}

		return res;
	}

	/**
	 * 
	 * disables provided account
	 * 
	 * @param nativeIdentifier
	 * @param options
	 * @return
	 */
	@Override
	public Result disable(String nativeIdentifier, Map <String, Object> options)
	{
		log.info(() -> "Disable the account '" + nativeIdentifier + "'.");
		Result res = new Result(Result.Status.Committed);
		try
		{
			getConfigParam();
			getRestService();
			holdSession();
			checkIfAccountExist(nativeIdentifier);
			Map <String, Object> jsonObj = new HashMap<String, Object>();
			String endPoint = null;
			// Posts active=false for the sys_id to the user import-set table, the reverse of
			// enable.
			jsonObj.put("active", false);
			jsonObj.put("user_sys_id", nativeIdentifier);
			endPoint = getEndPointUrl("x_sapo_iiq_connect_sysuser");
			if (!Util.isNullOrEmpty(endPoint))
				executeRequest(endPoint, jsonObj);
		}
		catch (final ConnectorException e)
		{
			log.error(() -> "Failed to disable the account '" + nativeIdentifier + "'.", e);
			throw e;
		}
		catch (final Exception e)
		{
			final ConnectorException ex = new ConnectorException("Failed to disable the account '" + nativeIdentifier + "'.", null, e);

			log.error(() -> "Failed to disable the account '" + nativeIdentifier + "'.", ex);

			throw ex;
		}

		return res;
	}

	/**
	 * 
	 * Unlocks the provided account
	 * 
	 * @param nativeIdentifier
	 * @param options
	 * @return
	 */
	@Override
	public Result unlock(String nativeIdentifier, Map <String, Object> options)
	{
		Result res = new Result(Result.Status.Committed);
		try
		{
			getConfigParam();
			getRestService();
			holdSession();
			checkIfAccountExist(nativeIdentifier);
			Map <String, Object> jsonObj = new HashMap<String, Object>();
			String endPoint = null;
			// Posts locked_out=false for the sys_id; the lock flag is not set to true anywhere in
			// this class.
			jsonObj.put("locked_out", false);
			jsonObj.put("user_sys_id", nativeIdentifier);
			endPoint = getEndPointUrl("x_sapo_iiq_connect_sysuser");
			if (!Util.isNullOrEmpty(endPoint))
				executeRequest(endPoint, jsonObj);
		}
		catch (final ConnectorException e)
		{
			log.error(() -> "Failed to unlock the account '" + nativeIdentifier + "'.", e);
			throw e;
		}
		catch (final Exception e)
		{
			final ConnectorException ex = new ConnectorException("Failed to unlock the account '" + nativeIdentifier + "'.", null, e);

			log.error(() -> "Failed to unlock the account '" + nativeIdentifier + "'.", ex);

			throw ex;
		}
		return res;
	}

	@Override
	public Result delete(String nativeIdentifier, Map <String, Object> options)
	{
		// Object types other than account and group send nothing and still return Committed.
		Result res = new Result(Result.Status.Committed);
		try
		{
			getConfigParam();
			getRestService();
			holdSession();
			// The record must exist by sys_id before anything is deleted; otherwise
			// ObjectNotFoundException is raised.
			checkIfAccountExist(nativeIdentifier);
			Map <String, Object> jsonObj = new HashMap<String, Object>();
			String endPoint = null;

			if ("account".equals(objectType))
			{
				// if in configuration user tries to perform delete using
				// import
				// set api
				if (this.useImportSetApiInDelete)
				{
					endPoint = getEndPointUrl("x_sapo_iiq_connect_sysuser_d");
					jsonObj.put("user_sys_id", nativeIdentifier);
					if (!Util.isNullOrEmpty(endPoint))
						removeItem(endPoint, jsonObj);
				}
				else
				{
					endPoint = getEndPointUrl("sys_user");
					if (!Util.isNullOrEmpty(endPoint))
						removeItem(endPoint, nativeIdentifier);
				}
			}
			else if ("group".equals(objectType))
			{
				// if in configuration user tries to perform delete using
				// import set api
				if (this.useImportSetApiInDelete)
				{
					endPoint = getEndPointUrl("x_sapo_iiq_connect_sysusergroup_d");
					jsonObj.put("group_sys_id", nativeIdentifier);
					if (!Util.isNullOrEmpty(endPoint))
						removeItem(endPoint, jsonObj);
				}
				else
				{
					endPoint = getEndPointUrl("sys_user_group");
					if (!Util.isNullOrEmpty(endPoint))
						removeItem(endPoint, nativeIdentifier);
				}
			}
		}
		catch (final ConnectorException e)
		{
			log.error(() -> new StringBuilder("Failed to delete the ").append(objectType).append(" '").append(nativeIdentifier)
					.append("'.").toString(), e);

			throw e;
		}
		catch (final Exception e)
		{
			final ConnectorException ex = new ConnectorException(new StringBuilder("Failed to delete the ").append(objectType)
					.append(" '").append(nativeIdentifier).append("'.").toString(), null, e);

			log.error(() -> ex.getMessage(), ex);

			throw ex;
		}
		return res;
	}

	private String buildResourcePath(String refObject, String nativeIdentifier)
	{
		// Appends the identifier as a path segment, for example v2/table/sys_user followed by
		// /<sys_id>. A null table path becomes the text null.
		return new StringBuilder(String.valueOf(refObject)).append("/").append(nativeIdentifier).toString();
	}

	/**
	 * 
	 * aggregates account and group objects
	 * 
	 * @param filter
	 * @return
	 */
	@Override
	public Iterator<Map<String, Object>> iterate(Filter filter)
	{
		List <Map <String, Object>> returnList;
		returnList = null;
		try
		{
			getConfigParam();
			getRestService();

			// The start time is taken before any data request, so changes made while this run
			// pages through the tables fall at or after it and match the next delta run's
			// sys_updated_on>= condition.
			Date date = new Date();
			SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
			sdf.setTimeZone(TimeZone.getTimeZone("UTC"));
			aggregationStartTime = sdf.format(date);

			// Memberships are cached before the first page so getNextBlock can attach them; in
			// delta mode this step also collects the changed users.
			createCaches();
			GetRecordsRequest request = createQueryRequest();
			// The first block uses offset 0 on a new instance. getNextBlock advances _offset for
			// PagedIterator.
			returnList = getNextBlock(request);

			// A short first page means paging is ending, so delta-only users fill it up to the
			// page size. With 1000 per page, 990 records and 25 pending users, 10 are added and 15
			// wait for PagedIterator.
			if (this.isDeltaEnabled() && (returnList.size() < _pageSize) && (!this.connectionModifiedUsers.isEmpty()))
			{
				returnList = getConnectionModifiedUsers(returnList);
			}
		}
		catch (final ConnectorException e)
		{
			log.error(() -> "Aggregation failed. Object type: " + getObjectType() + " .", e);
			// The client is released before rethrowing, because no PagedIterator will be handed
			// out.
			this.close();
			throw e;
		}
		catch (final Exception e)
		{
			final ConnectorException ex = new ConnectorException("Aggregation failed. Object type:  " + getObjectType() + " .", null, e);

			log.error(() -> ex.getMessage(), ex);
			this.close();
			throw ex;
		}
		return new PagedIterator(returnList.iterator());
	}

	public boolean isDeltaEnabled()
	{
		// Delta needs the deltaAggregation flag, a saved last aggregation time and the account
		// object type. The configuration is read again on each call.
		boolean isDelta = false;
		// supports only for account aggregation if delta enabled
		if (config.getBoolean("deltaAggregation") && !Util.isNullOrEmpty(config.getString("lastAggrgationDateTime")) && ("account".equals(objectType)))
		{
			isDelta = true;
		}
		return isDelta;
	}

	/**
	 * Adds the users whose connections were modified to the return list, up
	 * to the page size, as incomplete final updates carrying their cached
	 * groups and roles. Each added user is removed from the pending set.
	 * 
	 * @param returnList
	 */
	private List<Map<String, Object>> getConnectionModifiedUsers(List<Map<String, Object>> returnList)
	{
		Map <String, Object> objectMap = null;
		// Adds pending users until the list reaches _pageSize. Each entry carries the cached
		// groups and roles, or null when none are cached, plus the sys_id and the incomplete and
		// finalUpdate flags, and is removed from the set so it is emitted only once.
		for (Iterator<String> iter = this.connectionModifiedUsers.iterator(); iter.hasNext();)
		{
			objectMap = new HashMap<String, Object>();

			String userID = iter.next();

			// The user already taken from the iterator when the list fills up is not removed and
			// stays pending.
			if (returnList.size() == this._pageSize)
			{
				break;
			}
			// Empty ids are skipped and remain in the set.
			if (userID.isEmpty())
			{
				continue;
			}
			if ((this.userHasGroups != null) && (this.userHasGroups.get(userID) != null))
			{
				objectMap.put("groups", this.userHasGroups.get(userID));
			}
			else
			{
				objectMap.put("groups", null);
			}
			if ((this.userHasRoles != null) && (this.userHasRoles.get(userID) != null))
			{
				objectMap.put("roles", this.userHasRoles.get(userID));
			}
			else
			{
				objectMap.put("roles", null);
			}
			objectMap.put("sys_id", userID);
			objectMap.put("incomplete", true);
			objectMap.put("finalUpdate", true);
			returnList.add(objectMap);
			iter.remove();
		}
		return returnList;
	}
    private void createCaches() {
        // Builds only the caches the current object type and schema need, each once per instance.
        // Accounts get user groups and roles when the schema has those attributes; groups get
        // group roles, and roles get contained roles, only with role management for groups. Delta
        // account runs then collect the changed users.
        String objectType = this.getObjectType();
        java.util.List schemaAttributes = null;
        HashMap<String, List<String>> cache = null;
        String url = null;

        if ("account".equals(objectType)) {
        	// Sets the shared schema field, which the delta block below also reads.
        	schema = this.config.getSchema("account");
        	if(schema != null)
        		schemaAttributes = schema.getAttributeNames();

            if ((this.userHasGroups == null) && schemaAttributes != null && schemaAttributes.contains("groups"))
            {
                url = this.getEndPointUrl("sys_user_grmember");
                cache = this.initializeCache(url);
                this.userHasGroups = cache;
            }
            if ((this.userHasRoles == null) && schemaAttributes != null && schemaAttributes.contains("roles"))
            {
                url = this.getEndPointUrl("sys_user_has_role");
                cache = this.initializeCache(url);
                this.userHasRoles = cache;
            }
        }
        else if ("group".equals(objectType) && _manageRolesForGroups && this.groupHasRoles == null)
        {
			schema = this.config.getSchema("group");
			if(schema != null)
				schemaAttributes = schema.getAttributeNames();
        	
            // When the group schema lacks roles, the cache stays null, so this branch runs again
            // on the next aggregation.
            url = this.getEndPointUrl("sys_group_has_role");
            if(schemaAttributes != null && schemaAttributes.contains("roles"))
            	cache = this.initializeCache(url);
            this.groupHasRoles = cache;
        }
        else if ("role".equals(objectType) && _manageRolesForGroups && this.roleHasRoles == null)
        {
            url = this.getEndPointUrl("sys_user_role_contains");
            cache = this.initializeCache(url);
            this.roleHasRoles = cache;
        }

        if(isDeltaEnabled())
        {
        	// Uses the saved last aggregation time, the same value createQueryRequest puts into
        	// the account query.
        	String deltaDateTime = this.config.getString("lastAggrgationDateTime");
        	//Collect users whose entitlements were added or removed since the last aggregation
        	List<String> accountSchemaAttributes = this.schema.getAttributeNames();
        	// Added and deleted links are read for groups or roles only when the account schema
        	// has that attribute.
        	if(accountSchemaAttributes.contains("groups"))
        	{
        		this.cacheUsersForAddedEntitlement(this.snowClient, "sys_user_grmember", deltaDateTime);
        		this.cacheUsersForRemovedEntitlement(this.snowClient, "sys_user_grmember", deltaDateTime);
        	}
        	if(accountSchemaAttributes.contains("roles"))
        	{
        		this.cacheUsersForAddedEntitlement(this.snowClient, "sys_user_has_role", deltaDateTime);
        		this.cacheUsersForRemovedEntitlement(this.snowClient, "sys_user_has_role", deltaDateTime);
        	}
        	// With an account filter, each removed user is checked against it. A No Record found
        	// reply means the user fails the filter and is dropped.
        	if(!Util.isNullOrEmpty(_accountFilter))
        	{
        		Iterator<String> it = connectionRemovedUsers.iterator();
	        	while (it.hasNext()) {
	        	  String userSysId = it.next();
	        	  GetRecordsResponse response = checkFilterCriteria(snowClient, userSysId);
	        	  if(response != null)
	        	  {
	        		  Map<String, Object> responseError = (Map<String, Object>) response.getError();
	        		  if(responseError != null)
	        		  {
	        			  String message = (String) responseError.get("message");
	        			  if(message.equals("No Record found"))
	        			  {
	        				  log.debug(() -> new StringBuilder("The user '").append(userSysId).append("' does not satisfy the filter criteria, hence not considered in the connection removed list.").toString());
	        				  it.remove();
	        			  }
	        		  }
	        	  }
	        	  
	        	}
        	} 
        }
        
        // Removed users join the modified set, so they are emitted as delta-only entries unless a
        // normal page returns them first.
        if(!Util.isEmpty(connectionRemovedUsers))
			this.connectionModifiedUsers.addAll(connectionRemovedUsers);
	}

    /**
     * Queries the user table for the given user combined with the account filter.
     */
    private GetRecordsResponse checkFilterCriteria(ServiceNowRestClient api, String userSysId) {
    	String url = this.getEndPointUrl("sys_user");
    	GetRecordsRequest request = new GetRecordsRequest(url);
		// For example, filter active=true and user u1 give active=true^sys_id=u1.
		StringBuilder queryVal = new StringBuilder(String.valueOf(this._accountFilter)).append("^").append("sys_id").append("=").append(userSysId);
		request.addParam("sysparm_query", queryVal.toString());
		String method = "";
		GetRecordsResponse response = null;
		response = api.query(request, method);
		return response;
	}

	/**
     * This method is used to cache the group membership and role membership of the user/group/role.
     * <p>
     *    The records are fetched page by page until no further offset is returned,
     *    so that all the memberships are placed in the cache.
     * </p>
	 * @param endpoint service now role or group table rest api uri.
	 * @return {@link Map<String, List<String>> }
	 *         for example: {
	 *         	<key, value> = <id of user sys_id, List<id of role/group sys_id>
	 *         }
	 */
    private HashMap<String, List<String>> initializeCache(String endpoint)
    {

        // Pages through one link table and groups its rows by key: by user for role and group
        // links, by group for group roles, and by role for contained roles.
        HashMap<String, List<String>> cache = new HashMap<>();
        InvalidResponseException invalidResponseException = null;
        List<Map<String, Object>> jsonArray = null;
        Integer offset = null;
        do {
            GetRecordsRequest request = new GetRecordsRequest(endpoint);
            request.addParam("sysparm_limit", _pageSize.toString());
            request.addParam("sysparm_offset", offset !=null ? offset.toString(): "0");
            // The table is recognized by its name following the table segment in the path;
            // v2/table/sys_user_has_role contains /table/sys_user_has_role. A path without such
            // text gets no field list and caches no rows.
            if(endpoint.contains(_serviceNowTableApi + "sys_user_has_role"))
            {
                // Dot-walked reference fields
                request.addParam("sysparm_fields", "role.sys_id,user.sys_id");
                // inherited=false: ignore the inherited roles of the user that come attached with the assigned role.
                if(!_manageInheritedRole)
                {
                    // Without inherited role management the query is inherited=false.
                    request.addParam("sysparm_query", new StringBuilder("inherited").append("=").append(_manageInheritedRole).toString());
                }
            }
            else if(endpoint.contains(_serviceNowTableApi + "sys_user_grmember"))
            {
                // Dot-walked reference fields
                request.addParam("sysparm_fields", "group.sys_id,user.sys_id");
            }
            else if(endpoint.contains(_serviceNowTableApi + "sys_group_has_role"))
            {
                // Dot-walked reference fields
                request.addParam("sysparm_fields", "group.sys_id,role.sys_id");
                // The query is granted_by=null, the same condition getGroupRole and getSysID use.
                request.addParam("sysparm_query", new StringBuilder("granted_by").append("=").append((Object) null).toString());
            }
            else if(endpoint.contains(_serviceNowTableApi + "sys_user_role_contains"))
            {
                // Dot-walked reference fields
                request.addParam("sysparm_fields", "contains.sys_id,role.sys_id");
            }
            // For OAuth2 the token is checked before each page, so a long cache build renews an
            // expired token between pages.
            if(_authType.equals("OAuth2"))
                getRestService();
            // A session is taken for each page and returned in the finally block, even when the
            // reply is an error.
            holdSession();
            GetRecordsResponse response = null;
            try
            {
            	response = snowClient.query(request, "");
            	Map<String, Object> responseError = null;
            	
                if(response != null)
                {
                	responseError = (Map<String, Object>) response.getError();
                    if(responseError != null) {
                    	String errorMessage = (String) responseError.get("message");
                        String errorDetail = (String) responseError.get("detail");
                        
                        // Any error reply ends the cache build. Without both message and detail it
                        // is an InvalidResponseException; No Record found with the empty-result
                        // detail is reported as a configuration problem with the filter; anything
                        // else is an InvalidResponseException with both texts.
                        if(Util.isNullOrEmpty(errorMessage) || Util.isNullOrEmpty(errorDetail)) {
                        	invalidResponseException = new InvalidResponseException("Failed to initialize the group or role membership cache.", null, null);
	                    	  throw invalidResponseException;
                        }
                        if("No Record found".equalsIgnoreCase(errorMessage) && "Records matching query not found. Check query parameter or offset parameter".equalsIgnoreCase(errorDetail))
                        {
                      	  InvalidConfigurationException invalidConfigEx = new InvalidConfigurationException("Failed to initialize the group or role membership cache. Message: " + errorMessage + " , Detail: " + errorDetail, "Make sure aggregation filter condition for the group or role are correct.", null);
                      	  throw invalidConfigEx;
                        }
                        else
                        {
                      	  invalidResponseException = new InvalidResponseException("Failed to initialize the group or role membership cache. Message: " + errorMessage  + " , Detail: " + errorDetail, null, null);
                      	  throw invalidResponseException;
                        }
                    }
                }            
            }
            finally
            {
            	releseSession();
            }
            // Computed after the error check. Paging stops when a page comes back with no records
            // or with more than _pageSize.
            offset = getOffset(response, offset);
            
            jsonArray = (List<Map<String, Object>>) (response.getResults());
            // Traversing through the JsonArray
            
            String roleId;
            String groupId;
            String userId;
            String containsRoleId;
            Map<String, Object> jsonObject;
            List<String> memberOfRolesList = null;
            List<String> groupsList = null;
            Iterator<Map<String, Object>> iterator =  null;  
            if(jsonArray != null) {
            	iterator = jsonArray.iterator();
                while (iterator.hasNext()) {
                	jsonObject = iterator.next();
                    if (!Util.isEmpty(jsonObject)) {
                        // Rows are appended per key in page order. Rows (u1,r1), (u1,r2) and
                        // (u2,r1) give u1 to [r1, r2] and u2 to [r1]; rows missing either id are
                        // skipped.
                        if(endpoint.contains(_serviceNowTableApi + "sys_user_has_role"))
                        {
                            if( (! (jsonObject.get("role.sys_id") == null)) && (! (jsonObject.get("user.sys_id") == null)) )
                            {
                                roleId = (String) jsonObject.get("role.sys_id");
                                userId = (String) jsonObject.get("user.sys_id");
                                if(Util.isNullOrEmpty(userId) || Util.isNullOrEmpty(roleId))
                                    continue;
                                if(cache.get(userId) != null)
                                {
                                    memberOfRolesList = cache.get(userId);
                                    memberOfRolesList.add(roleId);
                                    cache.put(userId, memberOfRolesList);
                                }
                                else
                                {
                                    memberOfRolesList = new ArrayList<>();
                                    memberOfRolesList.add(roleId);
                                    cache.put(userId, memberOfRolesList);
                                }
                            }
                        }
                        else if(endpoint.contains(_serviceNowTableApi + "sys_user_grmember"))
                        {
                            if( (! (jsonObject.get("group.sys_id") == null)) && (! (jsonObject.get("user.sys_id") == null)) )
                            {
                                groupId = (String) jsonObject.get("group.sys_id");
                                userId = (String) jsonObject.get("user.sys_id");
                                if(Util.isNullOrEmpty(userId) || Util.isNullOrEmpty(groupId))
                                    continue;
                                if(cache.get(userId) != null)
                                {
                                    groupsList = cache.get(userId);
                                    groupsList.add(groupId);
                                    cache.put(userId, groupsList);
                                }
                                else
                                {
                                    groupsList = new ArrayList<>();
                                    groupsList.add(groupId);
                                    cache.put(userId, groupsList);
                                }
                            }
                        }
                        else if(endpoint.contains(_serviceNowTableApi + "sys_group_has_role"))
                        {
                            if( (! (jsonObject.get("group.sys_id") == null)) && (! (jsonObject.get("role.sys_id") == null)) )
                            {
                                groupId = (String) jsonObject.get("group.sys_id");
                                roleId = (String) jsonObject.get("role.sys_id");
                                if(Util.isNullOrEmpty(groupId) || Util.isNullOrEmpty(roleId))
                                    continue;
                                if(cache.get(groupId) != null)
                                {
                                    memberOfRolesList = cache.get(groupId);
                                    memberOfRolesList.add(roleId);
                                    cache.put(groupId, memberOfRolesList);
                                }
                                else
                                {
                                    memberOfRolesList = new ArrayList<>();
                                    memberOfRolesList.add(roleId);
                                    cache.put(groupId, memberOfRolesList);
                                }
                            }
                        }
                        else if(endpoint.contains(_serviceNowTableApi + "sys_user_role_contains"))
                        {
                            // For sys_user_role_contains the key is the role and the values are
                            // the roles it contains.
                            if( (! (jsonObject.get("contains.sys_id") == null)) && (! (jsonObject.get("role.sys_id") == null)) )
                            {
                                containsRoleId = (String) jsonObject.get("contains.sys_id");
                                roleId = (String) jsonObject.get("role.sys_id");
                                if(Util.isNullOrEmpty(containsRoleId) || Util.isNullOrEmpty(roleId))
                                    continue;
                                if(cache.get(roleId) != null)
                                {
                                    memberOfRolesList = cache.get(roleId);
                                    memberOfRolesList.add(containsRoleId);
                                    cache.put(roleId, memberOfRolesList);
                                }
                                else
                                {
                                    memberOfRolesList = new ArrayList<>();
                                    memberOfRolesList.add(containsRoleId);
                                    cache.put(roleId, memberOfRolesList);
                                }
                            }
                        }
                    }
                }
            }
        }while(offset != null);

        return cache;
    }

    /**
     * This method is used to create request to fetch all the object of objectType.
	 *
	 * @return {@link GetRecordsRequest} request
	 */
    private GetRecordsRequest createQueryRequest()
    {
    	
        // Builds the aggregation request for the current object type and sets the shared schema
        // that getNextBlock parses with. Any other object type fails with InvalidRequestException.
        GetRecordsRequest request = null;
        String compEndpoint = null;
        String requestParam = null;

        if("account".equals(getObjectType())) {
        	
            compEndpoint = this.getEndPointUrl("sys_user");
            request = new GetRecordsRequest(compEndpoint);

            // Delta account runs ask only for users updated since the saved time:
            // <filter>^sys_updated_on>=<last time>, or just the time condition when there is no
            // filter.
            if(isDeltaEnabled()) {
                String deltaDateTime = this.config.getString("lastAggrgationDateTime");
                if(!Util.isNullOrEmpty(_accountFilter))
                {
                     requestParam = _accountFilter + "^" + "sys_updated_on" + ">=" + deltaDateTime;
                }
                else
                {
                	 requestParam = new StringBuilder("sys_updated_on").append(">=").append(deltaDateTime).toString();
                }
            }
            else
            {
                if(!Util.isNullOrEmpty(_accountFilter))
                {
                    requestParam = _accountFilter;
                }
            }
            if(!Util.isNullOrEmpty(requestParam)) {
            	request.addParam("sysparm_query", requestParam);
            }
            schema = this.config.getSchema("account");
        }
        else if("group".equals(getObjectType()))
        {
            compEndpoint = this.getEndPointUrl("sys_user_group");
            request = new GetRecordsRequest(compEndpoint);
            if(!Util.isNullOrEmpty(_groupFilter))
            {
            	request.addParam("sysparm_query", _groupFilter);
            }
            schema = this.config.getSchema("group");
        }
        else if("role".equals(getObjectType()))
        {
        	compEndpoint = this.getEndPointUrl("sys_user_role");
            request = new GetRecordsRequest(compEndpoint);
            if(!Util.isNullOrEmpty(_roleFilter))
            {
            	request.addParam("sysparm_query", _roleFilter);
            }
            schema = this.config.getSchema("role");
        }
        else
        {
        	throw new InvalidRequestException("Invalid object type detected.", "Provide Account, Group or Role as an object type for the aggregation operation.", null);
        }
        request.addParam("sysparm_limit", _pageSize.toString());
        // Uses the shared cursor, so PagedIterator gets the next page by calling this again after
        // getNextBlock has moved _offset.
        request.addParam("sysparm_offset", _offset !=null ? _offset.toString(): "0");
        request.addParam("sysparm_display_value", _sysparmDisplayValue);
        if(!Util.isNullOrEmpty(_sysparmExcludeReferenceLink))
        {
            request.addParam("sysparm_exclude_reference_link", _sysparmExcludeReferenceLink);
        }
        // The field list is extended in the field itself, so sys_id and user_name are appended
        // once and kept for later pages; email becomes email,sys_id,user_name. The check is a
        // substring match, and user_name is added for every object type.
        if(!Util.isNullOrEmpty(_sysparmFields))
        {
            if(!_sysparmFields.contains("sys_id"))
            {
                _sysparmFields = new StringBuilder(_sysparmFields).append(",").append("sys_id").toString();
            }
            if(!_sysparmFields.contains("user_name"))
            {
                _sysparmFields = new StringBuilder(_sysparmFields).append(",").append("user_name").toString();
            }
            request.addParam("sysparm_fields", _sysparmFields);
            // Pagination headers are suppressed only when a field list is sent.
            request.addParam("sysparm_suppress_pagination_header", "true");
        }
        if(!Util.isNullOrEmpty(_sysparmView))
        {
            request.addParam("sysparm_view", _sysparmView);
        }
        return request;
    }


	/**
	 * This method will call service now server to retrieve the next block
	 * of records for the given request.
	 *
	 * @param request {@link GetRecordsRequest} request.
	 * @return {@link List<Map<String, Object>>} objects list.
	 */
    private List<Map<String, Object>> getNextBlock(GetRecordsRequest request)
    {
    	// Fetches one page, advances _offset, and turns each record into a schema map with the
    	// cached memberships attached.
    	Map<String, Object> objectMap = null;
    	List<Map<String, Object>> returnList = new ArrayList<Map<String, Object>>();
    	// For OAuth2 the token is checked before each page.
    	if(_authType.equals("OAuth2"))
            getRestService();
        holdSession();
        GetRecordsResponse response = null;
        try
        {
	        response = snowClient.query(request, "");
	        Map<String, Object> responseError = null;
	        InvalidResponseException invalidResponseException = null;
	        if(response != null)
	        {
	        	responseError = (Map<String, Object>) response.getError();
	            if(responseError != null) {
	            	String errorMessage = (String) responseError.get("message");
	                String errorDetail = (String) responseError.get("detail");
	                
	                if(Util.isNullOrEmpty(errorMessage) || Util.isNullOrEmpty(errorDetail)) {
	                	invalidResponseException = new InvalidResponseException(new StringBuilder("Failed to retrieve records for the ").append(getObjectType()).append(".").toString(), null, null);
	                	throw invalidResponseException;
	                }
	                // An empty result is normal in delta mode, where no user may have changed, and
	                // an error otherwise, because the filter matched nothing.
	                if("No Record found".equalsIgnoreCase(errorMessage) && "Records matching query not found. Check query parameter or offset parameter".equalsIgnoreCase(errorDetail))
	                {
	                	if(!isDeltaEnabled())
	                	{
	                		InvalidConfigurationException invalidConfigEx = new InvalidConfigurationException(new StringBuilder("Failed to retrieve records for the ").append(getObjectType()).append(". ").append("Message: ").append(errorMessage).append(" , Detail: ").append(errorDetail).toString(), new StringBuilder("Make sure aggregation filter condition for the ").append(getObjectType()).append(" is correct.").toString(), null);
	                		throw invalidConfigEx;
	                	}
	                }
	                else
	                {
	                	invalidResponseException = new InvalidResponseException(new StringBuilder("Failed to retrieve records for the ").append(getObjectType()).append(". ").append("Message: ").append(errorMessage).append(" , Detail: ").append(errorDetail).toString(), null, null);
	                	throw invalidResponseException;
	                }
	            }
	        }        	
        }
        finally
        {
        	releseSession();
        }        
        // After an empty delta reply getOffset returns null, which ends the paging.
        this._offset = getOffset(response, this._offset);
        if(response != null)
        {
            List<Map<String, Object>> jsonArray = null;
            jsonArray = (List<Map<String, Object>>) (response.getResults());
            // Traversing through the JsonArray
            if(jsonArray != null)
            {
            	for (Map<String, Object> _jsonObject : jsonArray)
	            {
	            	objectMap = parseJsonToMap(_jsonObject, this.schema);
	            	if (objectMap != null && "account".equals(getObjectType()))
	            	{
	            		if (objectMap.get("sys_id") != null)
	            		{
	                        String userSysId = objectMap.get("sys_id").toString();
	                        //Cleanup processed users from connectionModifiedUsers only for userHasGroups and userHasRoles cache
	                        if(isDeltaEnabled() && connectionModifiedUsers != null && (!Util.isNullOrEmpty(userSysId) && connectionModifiedUsers.contains(userSysId)))
	                        {
	                        	// A user returned in a normal page no longer needs a delta-only
	                        	// entry.
	                        	connectionModifiedUsers.remove(userSysId);
	                        }
	                        // Memberships come only from the caches; users absent from them get no
	                        // groups or roles key.
	                        if(userHasGroups != null && userHasGroups.get(userSysId) != null)
	                            objectMap.put("groups", this.userHasGroups.get(userSysId));
	                        if(userHasRoles != null && userHasRoles.get(userSysId) != null)
	                            objectMap.put("roles", this.userHasRoles.get(userSysId));
	                    }
	                    returnList.add(objectMap);          
	            		
	            	}
	            	else if(objectMap != null && "group".equals(getObjectType()))
	            	{
                        // sys_id is read for the cache lookup, and createQueryRequest adds it to
                        // any custom field list.
                        String groupSysId = objectMap.get("sys_id").toString();
                        if(_manageRolesForGroups && groupHasRoles != null && (groupHasRoles.get(groupSysId) != null))
                            objectMap.put("roles", this.groupHasRoles.get(groupSysId));
                        returnList.add(objectMap);
	            	}
	            	else if (objectMap != null && "role".equals(getObjectType()))
	            	{
	            		String roleSysId = objectMap.get("sys_id").toString();
                        if(_manageRolesForGroups && roleHasRoles != null && (roleHasRoles.get(roleSysId) != null))
                            objectMap.put("roles", this.roleHasRoles.get(roleSysId));
                        returnList.add(objectMap);
	            	}
	            }
            } 
        } 
        return returnList;
        
    }
	
    /** Gets cache of users for added entitlement and adds all the unique users in connectionModifiedUsers object
     * 
     * @param serviceNowClient - ServiceNowRestClient used to invoke ServiceNow API
     * @param entitlementType - entitlement type could be sys_user_has_role or sys_user_grmember depending on added/removed entitlement type 
     * @param lastAggDateTime - date and time of the last aggregation
     */
    private void cacheUsersForAddedEntitlement(ServiceNowRestClient serviceNowClient, String entitlementType, String lastAggDateTime) {
        Integer offset = null;
        //Do pagination and add all the users whose entitlements or roles were updated since the last aggregation to connectionModifiedUsers collection
		do {
			// The path is the table segment plus the table name, such as /table/sys_user_grmember.
			// It is built directly rather than through getEndPointUrl, so no version prefix or
			// endpoint mapping is applied.
			String serviceEndpoint = _serviceNowTableApi + entitlementType;
			GetRecordsRequest request = new GetRecordsRequest(serviceEndpoint);
			request.addParam("sysparm_limit", _pageSize.toString());
			request.addParam("sysparm_offset", offset != null ? offset.toString() : "0");
			String sysParmQuery = null;
			// Role links use sys_updated_on>=<last time>, plus ^inherited=false without inherited
			// role management; group links use only the time condition.
			if (serviceEndpoint.contains(_serviceNowTableApi + "sys_user_has_role")) {
				if(_manageInheritedRole) {
					//Include the inherited entitlements in delta aggregation
					sysParmQuery = "sys_updated_on>=" + lastAggDateTime;
				}else {
					//Exclude inherited entitlements in delta aggregation
					sysParmQuery = "sys_updated_on>=" + lastAggDateTime + "^" + "inherited" + "=" + _manageInheritedRole;
				}
				
			} else if (serviceEndpoint.contains(_serviceNowTableApi + "sys_user_grmember")) {
				//Include group membership modification in delta aggregation
				sysParmQuery = "sys_updated_on>=" + lastAggDateTime;
			}
			
			/* The account filter refers to user fields, which are reached through
			 * the "user." prefix of the entitlement record
			 */
			if (!Util.isNullOrEmpty(_accountFilter)) {
				// Prefix the columns of the user schema inside the filter with "user."
				schema = super.config.getSchema("account");
				List<String> userColumns = schema != null ? schema.getAttributeNames() : null;
				String[] delimiter = { "^", "^OR", "^NQ" };

				// A modifiable copy of String
	            String actFilter = _accountFilter;
	            // Each schema field that follows ^, ^OR or ^NQ gets a user. prefix, and the whole
	            // filter gets one in front for its first field. With schema fields active and
	            // department, active=true^department=IT becomes
	            // user.active=true^user.department=IT.
	            for (String field : userColumns) {
	               for (String op : delimiter) {
	                  if (actFilter.contains(op + field)) {
	                     actFilter = actFilter.replace((op + field), (op + "user" + "." + field));
	                  }
	               }
	            }
	            
				actFilter = "user" + "." + actFilter;
				sysParmQuery += "^" + actFilter;
			}

			request.addParam("sysparm_query", sysParmQuery);
			GetRecordsResponse response = null;
			response = serviceNowClient.query(request, "");

			// The next offset is taken before the rows are read; the loop ends when a page has no
			// records.
			offset = getOffset(response, offset);

	        // populate connectionModifiedUsers with the users of the returned records
	        if (response != null) {
	            List<?> jsonArray = (List<?>) response.getResults();
	            if (jsonArray != null) {
	            	Iterator<?> jsonRecordsItr = jsonArray.iterator();
	            	Map<String, Object> jsonResult = null;
                    while (jsonRecordsItr.hasNext()) {
                    	jsonResult = (Map<String, Object>) jsonRecordsItr.next();
                        if (!Util.isEmpty(jsonResult)) {
                            // The user reference is read as an object whose value entry holds the
                            // user's sys_id.
                            Map<String, Object> userJsonElement = (Map<String, Object>) jsonResult.get("user");
                            if (!Util.isEmpty(userJsonElement) && userJsonElement.get("value") != null) {
                                String uservalue = userJsonElement.get("value").toString();
                                if (!Util.isNullOrEmpty(uservalue)) {
                                    // populate connectionModifiedUsers object
                                    if (connectionModifiedUsers != null) {
                                        connectionModifiedUsers.add(uservalue);
                                    } else {
                                        connectionModifiedUsers = new HashSet<String>();
                                        connectionModifiedUsers.add(uservalue);
                                    }
                                }
                            }
                        }
                    }
                }
	        }
		}while (offset != null);
	}
	
	/**
	 * Adds the users whose entitlements of the given type were deleted since the last
	 * aggregation, read from the sys_audit_delete table, to connectionRemovedUsers
	 */
	private void cacheUsersForRemovedEntitlement(ServiceNowRestClient serviceNowClient, String entitlementType, String lastAggDateTime) {
		Integer offset = null;
		do {
			String serviceEndpoint = _serviceNowTableApi + "sys_audit_delete";
			GetRecordsRequest request = new GetRecordsRequest(serviceEndpoint);
			// Reads deleted link records for one table, for example sys_updated_on>=<last
			// time>^tablename=sys_user_grmember.
			String sysparam_query = "sys_updated_on>=" + lastAggDateTime + "^" + "tablename" + "=" + entitlementType;
			request.addParam("sysparm_query", sysparam_query);
			request.addParam("sysparm_limit", _pageSize.toString());
			request.addParam("sysparm_offset", offset != null ? offset.toString() : "0");
			GetRecordsResponse response = null;
			try {
				response = serviceNowClient.query(request, "");
			} catch (InsufficientPermissionException e) {
				log.warn(() -> e.getMessage());
			}
           
			offset = getOffset(response, offset);

			// populate connectionRemovedUsers for sys_audit_delete table data
			if (response != null) {
				List<?> jsonArray = (List<?>) response.getResults();
				if (jsonArray != null) {
					Map<String, Object> jsonResult;
					Iterator<?> jsonRecordsItr = jsonArray.iterator();
		            while (jsonRecordsItr.hasNext()) {
		            	jsonResult = (Map<String, Object>) jsonRecordsItr.next();
		                // payload holds the deleted record as XML. XML.toJSONObject from org.json
		                // turns its root element, named after the table, into an object. A user
		                // element with attributes keeps its text under content, which is read as
		                // the sys_id; one without attributes becomes a plain string, and the row
		                // is skipped.
		                String payloadString = (String) jsonResult.get("payload");
						if (!Util.isNullOrEmpty(payloadString)) {
							try {
								JSONObject jsonObject = null;
								JSONObject userJSONObject = null;
								JSONObject xmlJSONObject = XML.toJSONObject(payloadString);
								// Handling JSONException on getting
								// entitlement for service now api
								// input
								if (entitlementType.equals("sys_user_has_role")) {
									userJSONObject =
											xmlJSONObject != null && xmlJSONObject.optJSONObject("sys_user_has_role") != null
											? xmlJSONObject.getJSONObject("sys_user_has_role") : null;
								} else if (entitlementType.equals("sys_user_grmember")) {
									userJSONObject =
											xmlJSONObject != null && xmlJSONObject.optJSONObject("sys_user_grmember") != null
											? xmlJSONObject.getJSONObject("sys_user_grmember") : null;
								}
								if (userJSONObject != null && userJSONObject.optJSONObject("user") != null) {
									jsonObject = userJSONObject.getJSONObject("user");
									if (jsonObject != null && !jsonObject.isNull("content")) {
										String user_sys_id = jsonObject.get("content").toString();
										if (!Util.isNullOrEmpty(user_sys_id)) {
											// populate connectionRemovedUsers object
											if (connectionRemovedUsers != null) {
												connectionRemovedUsers.add(user_sys_id);
											} else {
												connectionRemovedUsers = new HashSet<String>();
												connectionRemovedUsers.add(user_sys_id);
											}
										}
									}
								}
							} catch (JSONException e) {
								// Malformed XML stops the delta collection with
								// InvalidResponseException.
								throw new InvalidResponseException("Failed to parse response. "
										+ "Failed to create users cache whose entitlements were removed after the last aggregation benchmark date. ",
										null, e);
							}
						}
		            }
				}
			}
		}while (offset != null);
	}
	
	/**
	 * Builds the map of the schema attributes from a ServiceNow record, with the
	 * disabled and locked flags derived from "active" and "locked_out"
	 */
	private Map<String, Object> parseJsonToMap(Map<String,Object> jsnMap, Schema schema) {
		// Copies only schema attributes with a non-empty value; attributes missing from the record
		// are left out.
		if (schema == null || Util.isEmpty(schema.getAttributes())) {
			throw new InvalidConfigurationException("Schema not defined for " + this.objectType + "."
					, "Furnish the " + this.objectType + " schema in the application configuration.", null); 
		}
		Map<String, Object> returnMap = new HashMap<String, Object>();
		for (Schema.Attribute att : schema.getAttributes()) {
			String attName = att.getName(); 
			Object attVal = jsnMap.get(attName);
			
			// A map value is a field returned with value and display_value entries;
			// _sysparmDisplayValue decides which of the two is kept.
			if (!Util.isNullOrEmpty(attName) && attVal!=null && attVal instanceof Map){
				Map<String,String> json = (Map<String,String>) attVal;
				String val = null;
				if(_sysparmDisplayValue.equalsIgnoreCase("false")) {
					val = json.get("value");
				}else if(_sysparmDisplayValue.equalsIgnoreCase("true")) {
					val = json.get("display_value");
				}else if(_sysparmDisplayValue.equalsIgnoreCase("all")) {
					//Check if attribute name is part of useSysIdReference then get sys id
					//else get display value
					List<String> sysidParamList = (List<String>) super.config.getAttribute("useSysIdReference");

					// In all mode, attributes listed in useSysIdReference keep the sys_id value
					// and the rest keep the display value; active and locked_out are judged on
					// their raw value.
					if(!Util.isEmpty(sysidParamList) && sysidParamList.contains(attName)) {

						val = json.get("value");
					}else{
						val = json.get("display_value");
					}
					if(attName.equals("active")) {
						String activeStateVal = json.get("value");
						// Any active value other than true, such as false, marks the object
						// disabled; only true in locked_out marks it locked.
						if(!Util.isNullOrEmpty(activeStateVal) && !activeStateVal.equals("true")) {
							returnMap.put("*disabled*",true);
						}
					}
					if (attName.equals("locked_out")) {
						String lockedStateVal = json.get("value");
						if (!Util.isNullOrEmpty(lockedStateVal) && lockedStateVal.equals("true")) {
							returnMap.put("*locked*", true);
						}
					}
				}
				if(!Util.isNullOrEmpty(val)) {
					returnMap.put(attName, val);
				}
			}else {
				// Plain string values are kept as they are, and the disabled and locked flags
				// follow the same rule.
				String val = (String)jsnMap.get(attName);
				if(!Util.isNullOrEmpty(val)) {
					returnMap.put(attName, val);
					if(attName.equals("active") && !val.equals("true")) {
						returnMap.put("*disabled*",true);
					}else if (attName.equals("locked_out") && val.equals("true")) {
						returnMap.put("*locked*",true);
					}
				}
				
			}
		}
		log.debug(() -> "User map is - " + returnMap);
		return returnMap;
	}
	
	/**
	 * Returns the offset of the next page, or null when there is no further page
	 */
	private Integer getOffset(GetRecordsResponse response, Integer offset) {
		// Only a reply without error and with a record count from 1 to _pageSize yields a next
		// offset; everything else ends paging. With 1000 per page: null and 1000 give 1000, 1000
		// and 250 give 1250, and a count of 0 gives null.
		Integer newOffset = null;
		Integer jsonArraySize = null;
		
		if (response != null) {
			Map<?, ?> error = (Map<?, ?>) response.getError();
			if (error != null) {
				String message = (String) error.get("message");
				String detail = (String) error.get("detail");

				// An error without both message and detail cannot be classified and throws.
				if (Util.isNullOrEmpty(message) || Util.isNullOrEmpty(detail)) {
					throw new InvalidResponseException("Failed to retrieve offset of the next page.", null, null);
				}

				// In delta mode an empty result just ends paging with a warning; otherwise any
				// error throws.
				if (isDeltaEnabled() && message.equals("No Record found")) {
					final String message1 = message;
					final String detail1 = detail;
					log.warn(() -> "Failed to retrieve offset of the next page. Message: " + message1 + " , Detail: "
							+ detail1);
				} else {
					throw new InvalidResponseException(
							"Failed to retrieve offset of the next page. Message: " + message + " , Detail: " + detail,
							null, null);
				}
			} else {
				jsonArraySize = response.getRecordsCount();
				if (jsonArraySize != null && jsonArraySize != 0 && jsonArraySize <= _pageSize) {
					if (offset == null) {
						newOffset = jsonArraySize;
					} else {
						newOffset = offset + jsonArraySize;
					}
				} else {
					newOffset = null;
				}
			}
		}
		return newOffset;
	}
	/**
	 * Throws ObjectNotFoundException when the account or group is not found in ServiceNow
	 */
	private void checkIfAccountExist(String nativeIdentifier) {
		// Looks the record up only by its sys_id path, so a user name is not accepted here. Any
		// error reply throws, with ObjectNotFoundException for No Record found.
		String objName = null;
		if ("account".equals(objectType)) {
			objName = getEndPointUrl("sys_user");
		} else if ("group".equals(objectType)) {
			objName = getEndPointUrl("sys_user_group");

		}
		GetRecordsRequest request = new GetRecordsRequest(buildResourcePath(objName, nativeIdentifier));
		GetRecordsResponse response = snowClient.query(request, "");
		if (response != null) {
			Map<?, ?> error = (Map<?, ?>) response.getError();
			if (error != null) {
				String message = (String) error.get("message");
				if (!Util.isNullOrEmpty(message) && message.equals("No Record found")) {
					throw new ObjectNotFoundException("The " + objectType + " '" + nativeIdentifier + "' "
							+ "was not found in the ServiceNow instance.", null, null);
				}
				throw new InvalidResponseException(
						"Cannot read " + this.objectType + " '" + nativeIdentifier + "'. " + message, null, null);
			}
		} else {
			throw new InvalidResponseException("Empty response received from ServiceNow.", null, null);
		}
	}// needed by pageddelta aggregation

	/*
	 * Iterates over the records block by block, fetching the next block once the
	 * current one is used up and saving the aggregation time when nothing is left.
	 */
	private class PagedIterator implements Iterator<Map<String, Object>> {

		/**
		 * The current block. It is set to null when aggregation ends, so later hasNext calls
		 * return false.
		 */
		private Iterator<Map<String, Object>> objectIterator;

		/**
		 * Last map returned by next.
		 */
		Map<String, Object> obj;

		public PagedIterator(Iterator<Map<String, Object>> objectIterator) {
			this.objectIterator = objectIterator;
		}

		@Override
		public boolean hasNext()
		{
			// A new block is fetched only when the current one is used up.
			if ( objectIterator != null && !objectIterator.hasNext() ) {
				GetRecordsRequest request = null;
				List<Map<String, Object>> _returnList = new ArrayList<>();
				try {
					// While the server has more pages, the next one is fetched. In delta mode a
					// short non-empty block is topped up with pending users, and when paging has
					// just ended with an empty block, the pending users form the block.
					if ( _offset != null ) {
						request = createQueryRequest();
						_returnList = getNextBlock(request);
						if ( isDeltaEnabled() ) {
							if ( !_returnList.isEmpty() && _returnList.size() < _pageSize ) {
								_returnList = getConnectionModifiedUsers(_returnList);
							}
							if ( _offset == null && !connectionModifiedUsers.isEmpty() && _returnList.isEmpty() ) {
								_returnList = getConnectionModifiedUsers(_returnList);
							}
						}
					} else if ( isDeltaEnabled() && _returnList.isEmpty() && !connectionModifiedUsers.isEmpty() ) {
						// _returnList was just created empty, so once paging is over in delta mode
						// this emits the next block of pending users.
						_returnList = getConnectionModifiedUsers(_returnList);
					}

					// End of aggregation: with nothing fetched and no pending users, account runs
					// save the start time as the new last aggregation time.
					if ( _returnList.isEmpty() && connectionModifiedUsers.isEmpty() ) {
						obj = null;
						objectIterator = null;
						if ( "account".equals(getObjectType()) ) {
							setConnectorState("lastAggrgationDateTime", aggregationStartTime);
							saveConnectorState();
							log.debug(() -> new StringBuilder("Saved last aggegation date and time in app. config").append(aggregationStartTime).toString());
						}
						return false;

					}
				} catch (ConnectorException e) {
					log.error(() -> "Aggregation failed.", e);
					close();
					throw e;
				} catch (Exception e) {
					ConnectorException e1 = new ConnectorException("Aggregation failed.", e);
					log.error(() -> "Aggregation failed.", e1);
					close();
					throw e1;
				}

				// The new block becomes current; hasNext is true when it has at least one record.
				objectIterator = _returnList.iterator();

				if ( objectIterator != null && objectIterator.hasNext() ) {
					return true;
				}
				return false;
			}
			if ( objectIterator != null && objectIterator.hasNext() ) {
				return true;
			}
			return false;

		}

		@Override
		public Map<String, Object> next()
		{
			// Each returned map is removed from its block list right away, so the list shrinks as
			// the iteration proceeds.
			obj = objectIterator.next();

			if ( obj != null ) {
				remove();
			}
			return obj;
		}

		@Override
		public void remove() {
			// Removes the last returned map from the current block's list.
			objectIterator.remove();
		}

	}

}
