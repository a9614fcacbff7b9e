package branobex.connector;
import connector.common.cache.CacheHost;
import connector.common.cache.GenericCache;
import connector.common.http.client.HttpClientWrapper;
import connector.common.http.client.HttpResponseWrapper;
import connector.common.logging.ConnectorLogger;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import branobex.connector.azuread.AccessTokenManager;
import branobex.connector.azuread.ConfigurationDetails;
import branobex.connector.azuread.ExchangeOnlineRequestHandler;
import branobex.object.Server;

public class AzureADConnector extends AbstractIQserviceConnector {
    /**
     * Like the other int fields, this starts at 0 and the booleans start at false until they are
     * assigned.
     */
    private int _currentPartitionPhase;
    private int returnNullROAfter;
    private int _pageSize;
    /**
     * This is fixed at 999 and kept apart from the configurable _pageSize and from
     * DEFAULT_PAGE_SIZE (500). Changing either of those leaves this value as it is.
     */
    private static final int _defaultMemberOfPageSize = 999;
    private String _skipToken;
    private int _maxReadRetryCount;
    private int _createAccountTimelag;
    private int defaultCreateGroupTimelag;
    private HttpResponseWrapper httpResponse;
    private String _host;
    private int _port;
    private HttpClientWrapper _httpClient;
    /**
     * The raw Map type is why the rawtypes warning is suppressed here. Entries are read without
     * generic type checks.
     */
    private @SuppressWarnings("rawtypes")
    Map _jsonObject;

    private boolean _partitionedAggregation;
    private boolean _isFirstPartition;
    private boolean _isAccessTokenCall;
    /**
     * Each name is wrapped in pipes on both sides, so searching for "|GROUPS|" matches only the
     * whole entry and never a fragment such as "ROUPS". Entries are upper case, so a
     * case-sensitive lookup has to upper-case the name first.
     */
    private static final String updateAttributes = "|GROUPS|ROLES|ASSIGNEDLICENSES|OTHERMAILS|PASSWORD|";

    
    private static final String ATTR_GROUPS = "groups";
    private static final String ATTR_USERS = "users";
    private static final String ATTR_ROLES = "roles";
    private static final String ATTR_SERVICE_PRINCIPALS = "servicePrincipals";
    private static final String ATTR_DIRECTORY_ROLES = "directoryRoles";
    private static final String ATTR_SUBSCRIBED_SKUS = "subscribedSkus";
    private static final String ATTR_GROUP = "group";
    private static final String ATTR_ROLE = "role";
    private static final String ATTR_SERVICE_PRINCIPAL = "servicePrincipal";
    private static final String ATTR_OBJECTID = "objectId";
    private static final String ATTR_OBJECT_TYPE = "objectType";
    private static final String ATTR_DISPLAYNAME = "displayName";
    private static final String ATTR_USER_PRINCIPAL_NAME = "userPrincipalName";
    private static final String ATTR_RESOURCE_ID = "resourceId";
    private static final String ATTR_PRINCIPAL_ID = "principalId";
    private static final String ATTR_DIRECTORY_OBJECT = "directoryObjects";
    private static final String ATTR_SHAREDMAILBOX = "sharedMailbox";

    /**
     * The path already carries a query string, so any further parameter added to it must start
     * with "&", not "?".
     */
    private static final String TOKEN_URL = "/oauth2/token?api-version=1.5";
    private static final String AUTHORIZATION = "Authorization";
    private static final String PARTITION_FILTER = "partitionFilter";
    private static final String HEADER_ACCEPT = "Accept";
    private static final String CONTENT_TYPE = "Content-Type";
    private static final String CONTENT_LENGTH = "Content-Length";
    /**
     * JSON bodies use CONTENT_TYPE_JSON, while form-encoded bodies such as a token request body
     * use CONTENT_TYPE_ENCODED.
     */
    private static final String CONTENT_TYPE_JSON = "application/json";
    private static final String CONTENT_TYPE_ENCODED = "application/x-www-form-urlencoded";
    private static final String API_VERSION = "api-version";
    // partition values config
    private static final String USER_PARTITIONS = "userPartitions";
    private static final String GROUP_PARTITIONS = "groupPartitions";
    private static final String USER_FILTERS = "userFilters";
    private static final String GROUP_FILTERS = "groupFilters";
    // Request Types
    private static final String REQUEST_TYPE_POST = "POST";
    private static final String REQUEST_TYPE_PATCH = "PATCH";
    private static final String REQUEST_TYPE_GET = "GET";
    private static final String REQUEST_TYPE_DELETE = "DELETE";
    private static final String REQUEST_TYPE_PUT = "PUT";
    private static final String HTTP_METHOD_OVERRIDE = "X-HTTP-Method-Override";
    // Configuration attributes
    
    private static final String CLIENT_ID = "clientID";
    private static final String CLIENT_SECRET = "clientSecret";
    private static final String DOMAIN_NAME = "domainName";
    private static final String PAGE_SIZE = "pageSize";
    private static final String RETRYABLE_ERRORS_ON_AGG = "retryableErrorsOnAgg";
    private static final String MAX_RETRY_COUNT = "maxRetryCount";
    private static final String MAX_READ_TIMEOUT = "maxReadTimeout";
    private static final String CREATE_ACCOUNT_TIMElAG = "createAccountTimelag";

    private static final String ACCESS_TOKEN = "access_token";
    private static final String TOKEN_TYPE = "token_type";
    /**
     * The "=" is part of the constant, so the count is appended directly. For example, ATTR_TOP +
     * 500 gives "$top=500".
     */
    private static final String ATTR_TOP = "$top=";
    private static final String ATTR_EXPAND = "$expand=";
    private static final String ATTR_MANAGER = "manager";
    private static final String ATTR_MEMBEROF = "memberOf";
    private static final String ATTR_OWNERS = "owners";
    private static final String ATTR_APP_ROLES = "appRoles";
    private static final String ATTR_SERVICE_PRINCIPAL_ROLE_ID = "servicePrincipalRoleId";
    /**
     * As with ATTR_TOP, the token value goes straight after the "=" with no separator.
     */
    private static final String ATTR_SKIPTOKEN = "$skiptoken=";
    private static final String ATTR_URL = "url";
    private static final String ATTR_ASSIGNED_PLANS = "assignedPlans";
    private static final String ATTR_DISABLED_PLANS = "disabledPlans";
    private static final String ATTR_ADD_LICENSES = "addLicenses";
    private static final String ATTR_REMOVE_LICENSES = "removeLicenses";
    private static final String ATTR_ASSIGNED_LICENSES = "assignedLicenses";
    private static final String ATTR_USAGE_LOCATION = "usageLocation";
    private static final String ATTR_OTHER_MAILS = "otherMails";
    private static final String ATTR_IMMUTABLE_ID = "immutableId";
    private static final String ATTR_TELEPHONE_NUMBER = "telephoneNumber";
    private static final String ATTR_IS_FEDERATED_DOMAIN = "isFederatedDomain";
    private static final String ATTR_PROVISIONED_PLANS = "provisionedPlans";
    private static final String ATTR_CAPABILITY_STATUS = "capabilityStatus";
    private static final String ATTR_PLAN_ID_MAP = "planIdToNameMap";
    private static final String ATTR_ACCOUNT_ENABLED = "accountEnabled";
    private static final String ATTR_FORCE_CHANGE_PASSWORD_NEXTLOGIN = "forceChangePasswordNextLogin";
    private static final String ATTR_FORCE_CHANGE_PASSWORD_NEXTSIGNIN = "forceChangePasswordNextSignIn";
    private static final String ATTR_FORCE_CHANGE_PASSWORD_NEXTSIGNIN_WITH_MFA = "forceChangePasswordNextSignInWithMfa";
    private static final String ATTR_PASSWORD = "password";
    private static final String ATTR_PASSWRD_PROFILE = "passwordProfile";
    private static final String ATTR_PRE_EXPIRE = "preExpire";
    private static final String ATTR_MAIL_ENABLED = "mailEnabled";
    private static final String ATTR_MAIL_NICKNAME = "mailNickname";
    private static final String ATTR_SKUID = "skuId";
    private static final String ATTR_SECURITY_ENABLED = "securityEnabled";
	private static final String ATTR_SKU_PARTNUMBER = "skuPartNumber";
	private static final String ATTR_SERVICE_PLANS = "servicePlans";
	private static final String ATTR_SERVICE_PLAN_ID = "servicePlanId";
	private static final String ATTR_SERVICE_PLAN_NAME = "servicePlanName";
	private static final String ATTR_PRE_SCRIPT = "preScript";
	private static final String ATTR_POST_SCRIPT = "postScript";
	private static final String ATTR_REQ = "Request";
	private static final String ATTR_RUN_BEFORE_SCRIPT = "runBeforeScript";
	private static final String ATTR_RUN_AFTER_SCRIPT = "runAfterScript";
	private static final String ATTR_UPDATED_REQ = "updated_request";
	private static final String ATTR_TEST_CONFIGURATION = "testConfiguration";

	private static final String ATTR_NATIVE_RULES = "nativeRules";
	private static final String ATTR_GROUP_TYPES = "groupTypes";
	private static final String AZURE_RPC_SERVICE = "ScriptExecutor";
	private static final String CONTINUE_ON_ERROR = "continueOnError";
	private static final String ATTR_IS_FIRST_PARTITION = "isFirstPatition";


	private static final String ASSINGED_PLANS_BYNAME = "assignedPlanByName";
	private static final String DISABLED_LICENSE_PLAN_MAP = "disabledLicensePlanMap";
	
	//delta aggregation
	private static final String DELTA_LINK = "deltaLink";
	/**
	 * These are request header names for delta queries, written in the service's own casing.
	 */
	private static final String ATTR_INCLUDE_DELTA_TOKEN_ONLY = "ocp-aad-dq-include-only-delta-token";
	private static final String ATTR_INCLUDE_CHANGED_PROPERTIES_ONLY = "ocp-aad-dq-include-only-changed-properties";
	private static final String AAD_IS_DELETED = "aad.isDeleted";
	private static final String AAD_IS_SOFT_DELETED = "aad.isSoftDeleted";
	private static final String ATTR_ID = "id";
	private static final String PARAM_ID = "@odata.id";
	private static final String ATTR_APP_ROLE_ID = "appRoleId";
	private static final String AGGREGATE_ALL_GROUPS = "aggregateAllGroups";
	private static final String AGGREGATE_O365_GROUPS = "manageO365Groups";
	private static final String ENABLED = "Enabled";
	
	/**
	 * These are keys read from response bodies, not query parameters. The "odata." and "aad."
	 * prefixes are part of each key.
	 */
	private static final String TAG_ODATA_NEXTLINK = "odata.nextLink";
	private static final String TAG_AAD_DELTALINK = "aad.deltaLink";
	private static final String TAG_AAD_NEXTLINK = "aad.nextLink";

	private static final String VALUE_TAG = "value";
	private static final String TAG_ODATA_ERROR = "odata.error";
	private static final String TAG_ERROR_DESCRIPTION = "error_description";
	private static final String TAG_ERROR = "error";
	private static final String TAG_MESSAGE = "message";

	/**
	 * These six fields are static but not final, so a value set through one connector instance is
	 * seen by every other instance in the same class loader. Until one is assigned, each reads as
	 * null.
	 */
	private static String DEFAULT_API_VERSION;
	private static String DEFAULT_MSGRAPH_VERSION;
	private static String DEFAULT_MS_VERSION;
	private static String DEFAULT_GROUP_FILTER;
	private static String MAILENABLED_GROUP_FILTER;
	private static String O365_GROUP_FILTER;

	/**
	 * This is the fallback page size when none is configured. It is separate from the memberOf
	 * page size above.
	 */
	private static final int DEFAULT_PAGE_SIZE = 500;
	private static final int BAD_REQUEST_RESPONSE_CODE = 400;
	private static final String PARTITION_STRING = "partitionString";
	private static final String UTF8_TAG = "UTF-8";
	private static final String Exclude_Attributes = "excludeAttributesFromProvisioning";
	private static final String FETCH_LATEST_OBJECT = "fetchLatestObject";
	private static final String DEPENDENCY_ERROR ="depends on the service plan";
	private static final String ASSIGN_MANAGER_URL ="/$links/manager";
	private static final String O365_GROUPE_TYPE ="Unified";
	private static final String SKIP_MAILENABLED_FILTER = "skipMailEnabledGroup";
	private static final String IS_B2C_TENANT = "isB2CTenant";
	private static final String FETCH_B2C_MEMBERSHIPS = "fetchB2CMemberships";
	private static final String RETURN_NULL_RO_AFTER = "returnNullROAfter";
	public GenericCache _cache;
	/**
	 * These are public static and not final, so any code can replace them, and every instance
	 * shares the current value.
	 */
	public static String CHANGED_OBJECT_ID;
	public static String DELETED_OBJECT_ID;
	private List<CacheHost> _cacheHosts;
	private int _maxReadTimeout;
	private String _immutableID;

	private Iterator<branobex.object.ResourceObject> _iteratorObject;
	private String _filter;
	boolean _stop;
	boolean _first;
	boolean _accountEnabled;
	boolean _forceChangePwdNextLogOn;
	boolean _isFederatedDomain;
	boolean _fetchLatestObject;
	boolean _deltaAggregation;
	boolean _fetchDeltaKey;
	boolean _isParseException;
	private String _objectType;
	private ArrayList<String> _schemaAttributes;
	private ArrayList<String> b2cSchemaAttributes;
	private HashMap<String,String> b2cSchemaAttributesMap;
	private List<Map<String, Object>> _licenseList;
	private List<String> _retryableErrorsOnAgg;
	private ArrayList<String> excludeAttributeList;
	private String responseErrorMsg;
	private String originalPostFix;
	boolean _removeMailEnabledSecurityGroup;

	private ConfigurationDetails configDetails;
	private AccessTokenManager tokenManager;

	/**
	 * This is an instance field with no initializer, so it holds 0 until it is assigned. A
	 * comparison with a real HTTP status code cannot match before then.
	 */
	private int HTTP_TOO_MANY_REQUESTS;
	/**
	 * This stays null until it is assigned, the same as the status code field above.
	 */
	private String HEADER_RETRY_AFTER;
	Map<String, Set> membershipData;
    Map<String, Map> mailboxAttrData;
	List<String> exoAttrList;
	boolean isSharedMailboxAttrPresent;

    String iqserviceRequestID;

	private Map<String, branobex.object.ResourceObject> _objects;


    /**
     * The sets below are instance fields with no initializer, so each is null until it is filled
     * in.
     */
    private Set<Integer> RETRYABLE_RESPONSE_CODE;

	private String[] successCodes;

	private Set<String> RETRYABLE_ERROR_WITH_ID_FOR_OWNERS;

	private Set<String> DELTA_SUPPORTED_OBJECTS;

	List<Server> _taskServers;
	private Map<String, Object> spnAppRoles;
	private Map<String, Map<String, Object>> riskyUsersMap;

	
	/**
	 * These are static, so one pair of maps is shared by all connector instances.
	 */
	private static Map<String, String> accNewToOldAttributeMapping;
	private static Map<String, String> accOldToNewAttributeMapping;

	private static ConnectorLogger logger;

	private String operation;
	private ExchangeOnlineRequestHandler exoRequestHandler;

}
