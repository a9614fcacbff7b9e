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
import connector.common.logging.ConnectorTracingAspect;
import java.util.Arrays;
import java.util.HashSet;
import java.util.stream.Collectors;
import org.aspectj.lang.JoinPoint;
import org.aspectj.runtime.reflect.Factory;
import branobex.object.Application;
import branobex.tools.Util;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import branobex.connector.azuread.AzureUtils;
import branobex.connector.azuread.request.EndpointProvider;
import branobex.connector.azuread.request.RequestDetails;
import branobex.object.RpcRequest;
import branobex.object.Schema;
import java.util.Collections;
import branobex.object.Link;
import connector.common.cache.DistributedCache;
import branobex.connector.azuread.CachedObjectIdIterator;
import branobex.connector.azuread.DeltaObjectCache;
import branobex.connector.azuread.LocalObjectsCache;
import branobex.object.Partition;
import branobex.tools.CloseableIterator;
import branobex.object.Filter;
import java.io.IOException;
import connector.common.JsonUtil;
import branobex.connector.microsoft.rest.objects.v1.AccessToken;
import java.util.Random;
import org.aspectj.runtime.internal.Conversions;
import java.net.SocketTimeoutException;
import connector.common.http.exception.HttpException;
import java.net.URL;
import branobex.connector.azuread.response.Response;
import branobex.connector.azuread.response.ResponseProcessor;
import connector.common.http.client.HttpRequestWrapper;
import branobex.object.ProvisioningPlan;
import branobex.object.ProvisioningResult;
import branobex.object.RpcResponse;
import branobex.tools.GeneralException;
import branobex.tools.Message;
import java.net.HttpURLConnection;
import java.util.UUID;
import org.apache.commons.codec.binary.Base64;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.net.MalformedURLException;
import java.nio.charset.StandardCharsets;
import branobex.object.Rule;
import connector.common.logging.LogContext;
import java.nio.ByteBuffer;
import branobex.object.ResourceObject;


public class AzureADConnector extends AbstractIQserviceConnector {
    /**
     * This is fixed at 999 and kept apart from the configurable _pageSize and from
     * DEFAULT_PAGE_SIZE (500). Changing either of those leaves this value as it is.
     */
    private static final int _defaultMemberOfPageSize = 999;
    private String _skipToken;
    private HttpResponseWrapper httpResponse;
    private HttpClientWrapper _httpClient;
    /**
     * The raw Map type is why the rawtypes warning is suppressed here. Entries are read without
     * generic type checks.
     */
    private @SuppressWarnings("rawtypes")
    Map _jsonObject;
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

	private ConfigurationDetails configDetails;
	private AccessTokenManager tokenManager;

	
	/**
	 * These are static, so one pair of maps is shared by all connector instances.
	 */
	private static Map<String, String> accNewToOldAttributeMapping;
	private static Map<String, String> accOldToNewAttributeMapping;

	private int _currentPartitionPhase = 0;
	private int returnNullROAfter = 50;
	private int _pageSize = DEFAULT_PAGE_SIZE;
	private int _maxReadRetryCount = 5; 	
	private int _createAccountTimelag = 20;
	private	int defaultCreateGroupTimelag = 5;
	private String _host = "";
	private int _port = 0;
	private boolean _partitionedAggregation = false;
	private boolean _isFirstPartition = false;
	private boolean _isAccessTokenCall = false;
	List<Server> _taskServers = null;
	
	private static String DEFAULT_API_VERSION = "1.6";
	private static String  DEFAULT_MSGRAPH_VERSION = "v1.0";
	private static String  DEFAULT_MS_VERSION = "/v1.0/";
	private static String DEFAULT_GROUP_FILTER = "securityEnabled eq true";
	private static String MAILENABLED_GROUP_FILTER = "mailEnabled eq false";
	private static String O365_GROUP_FILTER = "groupTypes/any(c:c eq 'Unified')";
	public static String CHANGED_OBJECT_ID = "changedObjectIDs";
	public static String DELETED_OBJECT_ID = "deletedObjectIDs";


	private List<CacheHost> _cacheHosts = null;

	private int _maxReadTimeout = 180;
	
	private String _immutableID = null;
	private Iterator<branobex.object.ResourceObject> _iteratorObject = null;
	private String _filter = null;
	boolean _stop = false;
	boolean _first = true;
	boolean _accountEnabled = true;
	boolean _forceChangePwdNextLogOn = true;
	boolean _isFederatedDomain = false;
	boolean _fetchLatestObject = false;
	boolean _deltaAggregation = false;
	boolean _fetchDeltaKey = false;
	boolean _isParseException = false;
	private String _objectType = "account";
	private ArrayList<String> _schemaAttributes = new ArrayList<>();
	private ArrayList<String> b2cSchemaAttributes = new ArrayList<>();
	private HashMap<String, String> b2cSchemaAttributesMap = new HashMap<>();
	private List<Map<String, Object>> _licenseList = new ArrayList<>();
	private List<String> _retryableErrorsOnAgg = null;
    private ArrayList<String> excludeAttributeList = new ArrayList<>();

	private String responseErrorMsg = null; 	
	private String originalPostFix = "_C";
	boolean _removeMailEnabledSecurityGroup = true;

	// this is default HTTP error code for Too Many Requests (429)
	private int HTTP_TOO_MANY_REQUESTS = 429;
	// this is header key for retry after 
	private String HEADER_RETRY_AFTER = "Retry-After";

	Map<String, Set> membershipData = null;
	Map<String, Map> mailboxAttrData = null;
	List<String> exoAttrList = null;
	boolean isSharedMailboxAttrPresent = false;
	String iqserviceRequestID = null;
	private Map<String, branobex.object.ResourceObject> _objects = new HashMap<>();
	/**
	 * HTTP_TOO_MANY_REQUESTS is declared above this set, so it already holds 429 when the set is
	 * built. Instance fields are initialized in the order they are written. If that constant moved
	 * below this line, the set would get 0 instead of 429.
	 */
	private Set<Integer> RETRYABLE_RESPONSE_CODE = new HashSet<>(Arrays.asList(503, 408, 502, 504, 500, 403, HTTP_TOO_MANY_REQUESTS));

	// default success codes list
	private String[] successCodes = new String[] {"200", "204", "201",
		String.valueOf(503), String.valueOf(408), String.valueOf(502), String.valueOf(504), String.valueOf(500), String.valueOf(403),
		String.valueOf(HTTP_TOO_MANY_REQUESTS) };

	// list of retryable error messages for owner requests
	private Set<String> RETRYABLE_ERROR_WITH_ID_FOR_OWNERS = new HashSet<>(Arrays.asList("Write requests are only supported on contained entities", "does not exist or one of its queried reference-property objects are not present", "Unsupported referenced-object resource identifier"));
	private Set<String> DELTA_SUPPORTED_OBJECTS = new HashSet<>(Arrays.asList("account", "group"));
	private Map<String, Object> spnAppRoles = new HashMap<>();
	private Map<String, Map<String, Object>> riskyUsersMap = new HashMap<>();

	private String operation = null;
	private ExchangeOnlineRequestHandler exoRequestHandler = null;

	private static transient ConnectorTracingAspect ajc$connector_common_logging_ConnectorTracingAspect$ptwAspectInstance;
	private static JoinPoint.StaticPart ajc$tjp_0;
	private static JoinPoint.StaticPart ajc$tjp_1;
	private static JoinPoint.StaticPart ajc$tjp_2;
	private static JoinPoint.StaticPart ajc$tjp_3;
	private static JoinPoint.StaticPart ajc$tjp_4;
	private static JoinPoint.StaticPart ajc$tjp_5;
	private static JoinPoint.StaticPart ajc$tjp_6;
	private static JoinPoint.StaticPart ajc$tjp_7;
	private static JoinPoint.StaticPart ajc$tjp_146;
	private static JoinPoint.StaticPart ajc$tjp_147;
	private static JoinPoint.StaticPart ajc$tjp_148;
	private static JoinPoint.StaticPart ajc$tjp_149;
	private static JoinPoint.StaticPart ajc$tjp_150;
	private static JoinPoint.StaticPart ajc$tjp_151;
	private static JoinPoint.StaticPart ajc$tjp_152;
	private static JoinPoint.StaticPart ajc$tjp_153;
	private static JoinPoint.StaticPart ajc$tjp_154;

	static {
		// This runs before the mappings are built, and their key and value functions hand
		// ajc$tjp_146 to ajc$tjp_149 to Factory.makeJP.
		ajc$preClinit();
		ajc$connector_common_logging_ConnectorTracingAspect$ptwAspectInstance = ConnectorTracingAspect.ajc$createAspectInstance("branobex.connector.AzureADConnector");
		try {
			 // Collectors.toMap throws IllegalStateException on a duplicate key, so each new-style
			 // name may appear only once here. The value for "identities" is the single
			 // comma-joined string "signinNames,userIdentities".
			 accNewToOldAttributeMapping = Arrays.stream(new String[][]{
		            {"id", "objectId"}, {"mobilePhone", "mobile"}, {"faxNumber", "facsimileTelephoneNumber"},
		            {"onPremisesSyncEnabled", "dirSyncEnabled"}, {"onPremisesLastSyncDateTime", "lastDirSyncTime"},
					{"deletedDateTime", "deletedTimestamp"}, {"signinSessionsValidFromDateTime", "refreshTokensValidFromDateTime"},
					{"businessPhones", "telephoneNumber"}, {"identities", "signinNames,userIdentities"}, {"officeLocation", "physicalDeliveryOfficeName"},
					{"onPremisesImmutableId", "immutableId"}, {"externalUserState", "userState"}

		        }).collect(Collectors.toMap(data -> {
					// The key and value functions are traced once per table row, so building each
					// map records entry and exit events for every pair.
					JoinPoint innerPoint = Factory.makeJP(ajc$tjp_146, (Object)null, (Object)null, (Object)data);
					try {
						ajc$connector_common_logging_ConnectorTracingAspect$localAspectOf().traceMethodEntry(innerPoint);
						String result = data[0];
						ajc$connector_common_logging_ConnectorTracingAspect$localAspectOf().traceMethodExit(innerPoint, result);
						return result;
					} catch(Throwable innerError) {
						ajc$connector_common_logging_ConnectorTracingAspect$localAspectOf().traceMethodThrow(innerPoint, innerError);
						throw innerError;
					}
				}, data -> {
					JoinPoint innerPoint = Factory.makeJP(ajc$tjp_147, (Object)null, (Object)null, (Object)data);
					try {
						ajc$connector_common_logging_ConnectorTracingAspect$localAspectOf().traceMethodEntry(innerPoint);
						String result = data[1];
						ajc$connector_common_logging_ConnectorTracingAspect$localAspectOf().traceMethodExit(innerPoint, result);
						return result;
					} catch(Throwable innerError) {
						ajc$connector_common_logging_ConnectorTracingAspect$localAspectOf().traceMethodThrow(innerPoint, innerError);
						throw innerError;
					}
				}));
			// This map is not the exact inverse of the one above. Both "signinNames" and
			// "userIdentities" map to "identities", giving 13 entries against 12. Duplicate values
			// are allowed, but a repeated old-style key would make toMap throw.
			accOldToNewAttributeMapping = Arrays.stream(new String[][]{
				{"objectId", "id"}, {"mobile", "mobilePhone"}, {"facsimileTelephoneNumber", "faxNumber"},
					{"dirSyncEnabled", "onPremisesSyncEnabled"}, {"lastDirSyncTime", "onPremisesLastSyncDateTime"},
					{"deletedTimestamp", "deletedDateTime"}, {"refreshTokensValidFromDateTime", "signinSessionsValidFromDateTime"},
					{"telephoneNumber", "businessPhones"}, {"signinNames", "identities"}, {"userIdentities", "identities"},
					{"physicalDeliveryOfficeName", "officeLocation"}, {"immutableId", "onPremisesImmutableId"}, {"userState", "externalUserState"}

				}).collect(Collectors.toMap(data -> {
					JoinPoint innerPoint = Factory.makeJP(ajc$tjp_148, (Object)null, (Object)null, (Object)data);
					try {
						ajc$connector_common_logging_ConnectorTracingAspect$localAspectOf().traceMethodEntry(innerPoint);
						String result = data[0];
						ajc$connector_common_logging_ConnectorTracingAspect$localAspectOf().traceMethodExit(innerPoint, result);
						return result;
					} catch(Throwable innerError) {
						ajc$connector_common_logging_ConnectorTracingAspect$localAspectOf().traceMethodThrow(innerPoint, innerError);
						throw innerError;
					}
				}, data -> {
					JoinPoint innerPoint = Factory.makeJP(ajc$tjp_149, (Object)null, (Object)null, (Object)data);
					try {
						ajc$connector_common_logging_ConnectorTracingAspect$localAspectOf().traceMethodEntry(innerPoint);
						String result = data[1];
						ajc$connector_common_logging_ConnectorTracingAspect$localAspectOf().traceMethodExit(innerPoint, result);
						return result;
					} catch(Throwable innerError) {
						ajc$connector_common_logging_ConnectorTracingAspect$localAspectOf().traceMethodThrow(innerPoint, innerError);
						throw innerError;
					}
				}));
			// The logger is assigned only after both maps are built. If building a map throws,
			// logger stays null.
			logger = ConnectorLogger.getLogger(AzureADConnector.class);
		} catch(Throwable initError) {
			// An ExceptionInInitializerError is rethrown as it is, without the initLogger call.
			// Every other failure runs initLogger first and is then rethrown unchanged.
			if (initError instanceof ExceptionInInitializerError) {
				throw (ExceptionInInitializerError) initError;
			}
			ajc$connector_common_logging_ConnectorTracingAspect$localAspectOf().initLogger(ajc$tjp_0);
			throw initError;
		}
		ajc$connector_common_logging_ConnectorTracingAspect$localAspectOf().initLogger(ajc$tjp_0);
	}

	public static ConnectorTracingAspect ajc$connector_common_logging_ConnectorTracingAspect$localAspectOf() {
		return ajc$connector_common_logging_ConnectorTracingAspect$ptwAspectInstance;
	}

	private static /* synthetic */ void ajc$preClinit() {
		Factory factory = new Factory("AzureADConnector.java", AzureADConnector.class);
		ajc$tjp_0 = factory.makeSJP("staticinitialization", factory.makeInitializerSig("8", "branobex.connector.AzureADConnector"), 1);
		ajc$tjp_1 = factory.makeSJP("method-execution", factory.makeMethodSig("2", "getOperation", "branobex.connector.AzureADConnector", "", "", "", "java.lang.String"), 466);
		ajc$tjp_2 = factory.makeSJP("method-execution", factory.makeMethodSig("2", "setOperation", "branobex.connector.AzureADConnector", "java.lang.String", "operation", "", "void"), 486);
		ajc$tjp_3 = factory.makeSJP("method-execution", factory.makeMethodSig("9", "getAttributeMapping", "branobex.connector.AzureADConnector", "java.lang.String:java.lang.String", "objectType:type", "", "java.util.Map"), 498);
		ajc$tjp_4 = factory.makeSJP("constructor-execution", factory.makeConstructorSig("1", "branobex.connector.AzureADConnector", "branobex.object.Application", "application", ""), 514);
		ajc$tjp_5 = factory.makeSJP("method-execution", factory.makeMethodSig("1", "close", "branobex.connector.AzureADConnector", "", "", "", "void"), 534);
		ajc$tjp_6 = factory.makeSJP("method-execution", factory.makeMethodSig("2", "closeHTTPConnection", "branobex.connector.AzureADConnector", "", "", "", "void"), 556);
		ajc$tjp_7 = factory.makeSJP("method-execution", factory.makeMethodSig("1", "testConfiguration", "branobex.connector.AzureADConnector", "", "", "branobex.connector.ConnectorException", "void"), 608);
		ajc$tjp_47 = factory.makeSJP("method-execution", factory.makeMethodSig("2", "buildGroupObject", "branobex.connector.AzureADConnector", "java.util.Map", "map", "", "java.util.Map"), 2746);
		ajc$tjp_48 = factory.makeSJP("method-execution", factory.makeMethodSig("2", "processReadRequest", "branobex.connector.AzureADConnector", "java.lang.String", "urlString", "java.io.IOException:branobex.connector.ConnectorException", "void"), 2896);
		ajc$tjp_146 = factory.makeSJP("method-execution", factory.makeMethodSig("100a", "lambda$static$0", "branobex.connector.AzureADConnector", "java.lang.String[]", "data", "", "java.lang.Object"), 395);
		ajc$tjp_147 = factory.makeSJP("method-execution", factory.makeMethodSig("100a", "lambda$static$1", "branobex.connector.AzureADConnector", "java.lang.String[]", "data", "", "java.lang.Object"), 406);
		ajc$tjp_148 = factory.makeSJP("method-execution", factory.makeMethodSig("100a", "lambda$static$2", "branobex.connector.AzureADConnector", "java.lang.String[]", "data", "", "java.lang.Object"), 428);
		ajc$tjp_149 = factory.makeSJP("method-execution", factory.makeMethodSig("100a", "lambda$static$3", "branobex.connector.AzureADConnector", "java.lang.String[]", "data", "", "java.lang.Object"), 439);
		ajc$tjp_150 = factory.makeSJP("method-execution", factory.makeMethodSig("100a", "lambda$closeHTTPConnection$0", "branobex.connector.AzureADConnector", "", "", "", "java.lang.Object"), 562);
		ajc$tjp_151 = factory.makeSJP("method-execution", factory.makeMethodSig("1002", "lambda$closeHTTPConnection$1", "branobex.connector.AzureADConnector", "java.lang.Exception", "ex", "", "java.lang.Object"), 580);
		ajc$tjp_152 = factory.makeSJP("method-execution", factory.makeMethodSig("100a", "lambda$testConfiguration$0", "branobex.connector.AzureADConnector", "", "", "", "java.lang.Object"), 615);
		ajc$tjp_153 = factory.makeSJP("method-execution", factory.makeMethodSig("100a", "lambda$testConfiguration$1", "branobex.connector.AzureADConnector", "java.lang.String", "exceptionMessage", "", "java.lang.Object"), 659);
		ajc$tjp_154 = factory.makeSJP("method-execution", factory.makeMethodSig("100a", "lambda$testConfiguration$2", "branobex.connector.AzureADConnector", "", "", "", "java.lang.Object"), 679);
		ajc$tjp_234 = factory.makeSJP("method-execution", factory.makeMethodSig("100a", "lambda$buildGroupObject$0", "branobex.connector.AzureADConnector", "", "", "", "java.lang.Object"), 2751);
		ajc$tjp_235 = factory.makeSJP("method-execution", factory.makeMethodSig("100a", "lambda$buildGroupObject$1", "branobex.connector.AzureADConnector", "", "", "", "java.lang.Object"), 2871);
		ajc$tjp_236 = factory.makeSJP("method-execution", factory.makeMethodSig("100a", "lambda$processReadRequest$0", "branobex.connector.AzureADConnector", "", "", "", "java.lang.Object"), 2906);
		ajc$tjp_237 = factory.makeSJP("method-execution", factory.makeMethodSig("100a", "lambda$processReadRequest$1", "branobex.connector.AzureADConnector", "int", "tempCount", "", "java.lang.Object"), 2932);
		ajc$tjp_238 = factory.makeSJP("method-execution", factory.makeMethodSig("100a", "lambda$processReadRequest$2", "branobex.connector.AzureADConnector", "int", "sleepTime", "", "java.lang.Object"), 2957);
		ajc$tjp_239 = factory.makeSJP("method-execution", factory.makeMethodSig("100a", "lambda$processReadRequest$3", "branobex.connector.AzureADConnector", "", "", "", "java.lang.Object"), 2973);
		ajc$tjp_240 = factory.makeSJP("method-execution", factory.makeMethodSig("100a", "lambda$processReadRequest$4", "branobex.connector.AzureADConnector", "", "", "", "java.lang.Object"), 2996);
		ajc$tjp_241 = factory.makeSJP("method-execution", factory.makeMethodSig("100a", "lambda$processReadRequest$5", "branobex.connector.AzureADConnector", "", "", "", "java.lang.Object"), 3010);
		ajc$tjp_242 = factory.makeSJP("method-execution", factory.makeMethodSig("100a", "lambda$processReadRequest$6", "branobex.connector.AzureADConnector", "", "", "", "java.lang.Object"), 3025);
	}

	
	private String getOperation() {
		// Each method body is wrapped in trace entry, exit and throw calls. The catch rethrows the
		// same Throwable, so callers see the original exception type.
		JoinPoint point = Factory.makeJP(ajc$tjp_1, this, this);
		try {
			ajc$connector_common_logging_ConnectorTracingAspect$localAspectOf().traceMethodEntry(point);
			String result = operation;
			ajc$connector_common_logging_ConnectorTracingAspect$localAspectOf().traceMethodExit(point, result);
			return result;
		} catch(Throwable e) {
			ajc$connector_common_logging_ConnectorTracingAspect$localAspectOf().traceMethodThrow(point, e);
			throw e;
		}
	}
	

	/**
	 * This only stores the value; it does not check it. Null is accepted and leaves no operation
	 * recorded.
	 */
	private void setOperation(String operation) {
		JoinPoint point = Factory.makeJP(ajc$tjp_2, this, this, operation);
		try {
			ajc$connector_common_logging_ConnectorTracingAspect$localAspectOf().traceMethodEntry(point);
			this.operation = operation;
			ajc$connector_common_logging_ConnectorTracingAspect$localAspectOf().traceMethodExit(point, (Object)null);
		} catch(Throwable e) {
			ajc$connector_common_logging_ConnectorTracingAspect$localAspectOf().traceMethodThrow(point, e);
			throw e;
		}
	}

	public static Map<String, String> getAttributeMapping(String objectType, String type) {
		JoinPoint point = Factory.makeJP(ajc$tjp_3, null, null, objectType, type);
		try {
			ajc$connector_common_logging_ConnectorTracingAspect$localAspectOf().traceMethodEntry(point);
			// objectType is ignored. Any type other than exactly "OldToNew", including null,
			// returns the new-to-old map. Both results are the shared static instances, so every
			// caller and every connector sees the same map.
			Map<String, String> result = "OldToNew".equals(type) ? accOldToNewAttributeMapping : accNewToOldAttributeMapping;
			ajc$connector_common_logging_ConnectorTracingAspect$localAspectOf().traceMethodExit(point, result);
			return result;
		} catch(Throwable e) {
			ajc$connector_common_logging_ConnectorTracingAspect$localAspectOf().traceMethodThrow(point, e);
			throw e;
		}
	}

	public AzureADConnector(Application application) {
		super(application);
		JoinPoint point = Factory.makeJP(ajc$tjp_4, this, this, application);
		try {
			ajc$connector_common_logging_ConnectorTracingAspect$localAspectOf().traceConstructorEntry(point);
			// tokenManager is not assigned here. testConfiguration dereferences it immediately
			// after initialize(), so initialize() has to run before any token call.
			this.configDetails = new ConfigurationDetails();
			ajc$connector_common_logging_ConnectorTracingAspect$localAspectOf().traceConstructorExit(point);
		} catch(Throwable e) {
			ajc$connector_common_logging_ConnectorTracingAspect$localAspectOf().traceConstructorThrow(point, e);
			throw e;
		}
	}

	/**
	 * Each step either checks for null or simply assigns null, so calling close() more than once
	 * is harmless. It drops cached response, mailbox and membership data along with the HTTP
	 * client.
	 */
	public void close() {
		JoinPoint point = Factory.makeJP(ajc$tjp_5, this, this);
		try {
			ajc$connector_common_logging_ConnectorTracingAspect$localAspectOf().traceMethodEntry(point);
			if (this._jsonObject != null)
			{
				this._jsonObject.clear();
				this._jsonObject = null;
			}
			this.responseErrorMsg = null;
			this.httpResponse = null;
			this.mailboxAttrData = null;
			this.membershipData = null;
			this.exoRequestHandler = null;
			this.closeHTTPConnection();
			ajc$connector_common_logging_ConnectorTracingAspect$localAspectOf().traceMethodExit(point, (Object)null);
		} catch(Throwable e) {
			ajc$connector_common_logging_ConnectorTracingAspect$localAspectOf().traceMethodThrow(point, e);
			throw e;
		}
	}

	private void closeHTTPConnection() {
		JoinPoint point = Factory.makeJP(ajc$tjp_6, this, this);
		try {
			ajc$connector_common_logging_ConnectorTracingAspect$localAspectOf().traceMethodEntry(point);
			if (_httpClient != null) {
				logger.debug(() -> {
					JoinPoint innerPoint = Factory.makeJP(ajc$tjp_150, (Object)null, (Object)null);
					try {
						ajc$connector_common_logging_ConnectorTracingAspect$localAspectOf().traceMethodEntry(innerPoint);
						String message = "Closing http client";
						ajc$connector_common_logging_ConnectorTracingAspect$localAspectOf().traceMethodExit(innerPoint, message);
						return message;
					} catch(Throwable innerError) {
						ajc$connector_common_logging_ConnectorTracingAspect$localAspectOf().traceMethodThrow(innerPoint, innerError);
						throw innerError;
					}
				});
				// A failure to close is logged only at debug level and is not rethrown. Line 319
				// still clears _httpClient, so the close is never retried and a later call does
				// nothing.
				try {
					_httpClient.close();
				} catch (Exception ex) {
					logger.debug(() -> {
						JoinPoint innerPoint = Factory.makeJP(ajc$tjp_151, (Object)this, (Object)this, (Object)ex);
						try {
							ajc$connector_common_logging_ConnectorTracingAspect$localAspectOf().traceMethodEntry(innerPoint);
							String message = "Error while closing HTTP client " + this.getExceptionMessage(ex);
							ajc$connector_common_logging_ConnectorTracingAspect$localAspectOf().traceMethodExit(innerPoint, message);
							return message;
						} catch(Throwable innerError) {
							ajc$connector_common_logging_ConnectorTracingAspect$localAspectOf().traceMethodThrow(innerPoint, innerError);
							throw innerError;
						}
					});
				}
				_httpClient = null;
			}
			ajc$connector_common_logging_ConnectorTracingAspect$localAspectOf().traceMethodExit(point, (Object)null);
		} catch(Throwable e) {
			ajc$connector_common_logging_ConnectorTracingAspect$localAspectOf().traceMethodThrow(point, e);
			throw e;
		}
    }

	/**
	 * This method makes a test call to Azure AD and verifies that we can successfully
	 * connect and authenticate.
	 *
	 * @throws ConnectorException
	 */
	@Override
	public void testConfiguration() throws ConnectorException
	{
		JoinPoint point = Factory.makeJP(ajc$tjp_7, this, this);
		try {
			ajc$connector_common_logging_ConnectorTracingAspect$localAspectOf().traceMethodEntry(point);
			{
				logger.debug(() -> {
					JoinPoint innerPoint = Factory.makeJP(ajc$tjp_152, (Object)null, (Object)null);
					try {
						ajc$connector_common_logging_ConnectorTracingAspect$localAspectOf().traceMethodEntry(innerPoint);
						String message = "Enter testConnection";
						ajc$connector_common_logging_ConnectorTracingAspect$localAspectOf().traceMethodExit(innerPoint, message);
						return message;
					} catch(Throwable innerError) {
						ajc$connector_common_logging_ConnectorTracingAspect$localAspectOf().traceMethodThrow(innerPoint, innerError);
						throw innerError;
					}
				});
				try
				{
					initialize();

					// The resource API and the test-connection flag are set before
					// getAccessToken(), so the token request uses this configuration.
					tokenManager.setResourceAPI(configDetails.isEnableAzureManagement() ? "managementAPI" : "msGraph");
					tokenManager.setTestConnection(true);
					tokenManager.getAccessToken();
		
					// The IQService check is skipped entirely when the host is null or empty.
					if(Util.isNotNullOrEmpty(configDetails.getIqserviceHost())) {
						// The Exchange Online handler is used only when Exchange Online is managed
						// and no iqserviceRequestID is held. With a request ID already present,
						// the plain IQService check runs instead.
						if(configDetails.isManageExchangeOnline() && !Util.isNotNullOrEmpty(iqserviceRequestID)) {
							ExchangeOnlineRequestHandler exoRHandler = this.getExchangeOnlineRequestHandler(false);
							exoRHandler.testConfiguration();
							// The request ID from the handler is stored under "IQServiceRequestId"
							// and saved at once, so it outlives this test call.
							setConnectorState("IQServiceRequestId", exoRHandler.getIqserviceRequestID());
							this.saveConnectorState();
						}
						else
							testIQServiceConnection();
					}

				} 
				catch (Exception exception) {
					// The message is computed once and held in an effectively final local, because
					// the lazy log lambda below captures it.
					String exceptionMessage = getExceptionMessage(exception);
					logger.error(() -> {
						JoinPoint innerPoint = Factory.makeJP(ajc$tjp_153, (Object)null, (Object)null, (Object)exceptionMessage);
						try {
							ajc$connector_common_logging_ConnectorTracingAspect$localAspectOf().traceMethodEntry(innerPoint);
							String message = "Exception occurred.  " + exceptionMessage;
							ajc$connector_common_logging_ConnectorTracingAspect$localAspectOf().traceMethodExit(innerPoint, message);
							return message;
						} catch(Throwable innerError) {
							ajc$connector_common_logging_ConnectorTracingAspect$localAspectOf().traceMethodThrow(innerPoint, innerError);
							throw innerError;
						}
					}, exception);
					// The original exception is not chained. Callers receive only its message as
					// text; the stack trace appears only in the error log above.
					throw new ConnectorException("Test Connection failed with exception.  " + "Error message - " + exceptionMessage);
				} finally {
					// close() runs on both success and failure, before the exception leaves this
					// method and before the exit debug message.
					this.close();
				}
				logger.debug(() -> {
					JoinPoint innerPoint = Factory.makeJP(ajc$tjp_154, (Object)null, (Object)null);
					try {
						ajc$connector_common_logging_ConnectorTracingAspect$localAspectOf().traceMethodEntry(innerPoint);
						String message = "Exit testConnection";
						ajc$connector_common_logging_ConnectorTracingAspect$localAspectOf().traceMethodExit(innerPoint, message);
						return message;
					} catch(Throwable innerError) {
						ajc$connector_common_logging_ConnectorTracingAspect$localAspectOf().traceMethodThrow(innerPoint, innerError);
						throw innerError;
					}
				});
				ajc$connector_common_logging_ConnectorTracingAspect$localAspectOf().traceMethodExit(point, (Object)null);
			}
		} catch(Throwable e) {
			ajc$connector_common_logging_ConnectorTracingAspect$localAspectOf().traceMethodThrow(point, e);
			throw e;
		}
	}
	private static ConnectorLogger logger;

	/*
	 * This method validates the connection to IQService by calling the
	 * 'testConfiguration' script.
	 */
	@LogEntryExitTrace
	private void testIQServiceConnection() throws Exception {
		try {
			logger.debug("Validating IQService connection");
			Map Data = new HashMap<>();
			Data.put("Application", EncodePasswords());
			RPCService service = getService();
			RpcRequest request = new RpcRequest("ScriptExecutor", "testConfiguration", Data);
			service.execute(request);
		} catch (Exception e) {
			logger.error("Error occurred while validating IQService details", e);
			throw new Exception(
					"Error occurred while validating IQService details." + getExceptionMessage(e));
		}
	}

	/*
	 * This method initializes the connector instance using configuration parameters
	 * and gets a token from AccessTokenManager.
	 */
	@LogEntryExitTrace
	private void init() throws Exception {
		logger.debug("Enter init");
		initialize();
		AccessTokenManager tm = AccessTokenManager.getTokenManager(this, configDetails);
		tm.setResourceAPI("msGraph");
		// Fetching the token here makes bad credentials fail during init rather than on the first
		// request.
		tm.getAccessToken();
		logger.debug("Exit init");
	}

	/*
	 * This method filters the _C attributes from the IIQ schema to support
	 * custom attributes for Microsoft B2C
	 */
	@LogEntryExitTrace
	private void populateAttributeList(Schema schema) throws SchemaNotDefinedException {
		// get all the attributes for the schema
		_schemaAttributes = (ArrayList<String>) schema.getAttributeNames();

		for (String attrOrignal : _schemaAttributes) {
			if (attrOrignal.toUpperCase().endsWith("_C")) {
				// Drops the two-character suffix whatever its case, so "loyaltyId_C" and
				// "loyaltyId_c" both give "loyaltyId". The map keeps the schema's original
				// spelling for translating back.
				String attrName = attrOrignal.substring(0, attrOrignal.length() - "_C".length());
				b2cSchemaAttributes.add(attrName);
				b2cSchemaAttributesMap.put(attrName, attrOrignal);
			}
		}
	}

	/*
	 * This method builds a comma separated list of the standard schema attributes
	 * of the given object type, using their new names where a mapping exists
	 */
	@LogEntryExitTrace
	private String getCSVOfStandardSchemaAttributesForGetAPI(String objectType) {
		StringBuilder attributes = new StringBuilder();
		List<String> nonStandardAttr = Arrays.asList("groups", "servicePrincipals", "manager");
		try {
			// create attributes csv for select part of get request
			List<String> attrNamesList = getSchema(objectType).getAttributeNames();
			Map<String, String> attrMapping = getAttributeMapping(objectType, "OldToNew");
			for (String attrName : attrNamesList) {
				// Skips groups, servicePrincipals, manager and any EXO_ name. Mapped names are
				// written under their new name, so ["displayName", "manager", "EXO_x"] gives
				// "displayName".
				if (!nonStandardAttr.contains(attrName) && !attrName.startsWith("EXO_")) {
					if (attributes.length() > 0) {
						attributes.append(",")
								.append(attrMapping.containsKey(attrName) ? attrMapping.get(attrName) : attrName);
					} else {
						attributes.append(attrMapping.containsKey(attrName) ? attrMapping.get(attrName) : attrName);
					}
				}
			}
		} catch (Exception e) {
			// On failure the list built so far is returned, which may be empty, and the request
			// still goes out.
			logger.warn("Error occurred while creating csv list of attributes for " + objectType + ": "
					+ e.getMessage());
		}

		return attributes.toString();
	}

	/*
	 * This method initializes the endpoint with actual values for the
	 * requestName passed as parameter
	 */
	@LogEntryExitTrace
	private RequestDetails getRequestDetails(String operation, String identity) {
		String endpoint = null;
		List<String> alreadyMigratedOps = Arrays.asList("groupAggregation", "groupMembership","getGroupObject","deleteGroup", "updateGroup", "getGroupOwners",
				"activateTeams");
		List<String> filterSupportedOps = Arrays.asList("accountAggregation", "groupAggregation");
		List<String> caseSensitiveOps = Arrays.asList("authenticate", "getObject");
		// Migrated operations always go to msGraph. When Graph is not enabled, the configured
		// version may belong to another API, so v1.0 is forced.
		String api = alreadyMigratedOps.contains(operation) ? "msGraph" : configDetails.getAPI();
		String apiVersion = configDetails.getApiVersion();
		if (alreadyMigratedOps.contains(operation) && !configDetails.getUseMSGraphAPI()) {
			apiVersion = "v1.0";
		}

		RequestDetails req = EndpointProvider.getRequestDetails(api, apiVersion, operation);

		// An application attribute named api + "ResourceBase", such as "msGraphResourceBase",
		// overrides the provider's base URL.
		if (Util.isNotNullOrEmpty(getStringAttribute(api + "ResourceBase"))) {
			req.setBaseUrl(getStringAttribute(api + "ResourceBase"));
		}

		endpoint = req.getBaseUrl() + req.getEndpoint();
		
		if (req.getVariables() != null) {
			List<String> variables = Util.csvToList(req.getVariables());
			for (String variable : variables) {
				// Placeholders are written as <Name>. Unlisted variables are left unreplaced in
				// the URL.
				switch (variable) {
				case "Domain":
					endpoint = endpoint.replace("<" + variable + ">", configDetails.getDomain());
					break;
				case "schemaAttributes":
					endpoint = endpoint.replace("<schemaAttributes>", getCSVOfStandardSchemaAttributesForGetAPI(_objectType));
					break;
				case "Identity":
					endpoint = endpoint.replace("<Identity>", identity);
					break;
				case "PageSize":
					endpoint = endpoint.replace("<" + variable + ">", String.valueOf(configDetails.getPageSize()));
					break;
				default:
					break;
				}
			}
			
		}

		// added for extensibility purpose, any user who wishes to expand additional
		// attributes for the object can mention those in schema and this block will
		// unfold it and expand for the object
		if (Util.isNotNullOrEmpty(req.getExpandAPI()) && _schemaAttributes.contains(req.getExpandAPI())) {
			// Only the getGroupObject endpoint carries no query string yet, so "?" starts it.
			// Every other endpoint gets "&" appended.
			if (operation.equalsIgnoreCase("getGroupObject")) {
				endpoint += "?$expand=" + req.getExpandAPI();
			}else {
				endpoint += "&$expand=" + req.getExpandAPI();
			}
		}

		// handles the case of GuestUser
		if (Util.isNotNullOrEmpty(identity)	&& identity.contains("#EXT#") && !operation.equalsIgnoreCase("groupMembership") && !"update".equals(getOperation())) {
			// For a guest name like "a_b.com#EXT#@c.onmicrosoft.com", only "a_b.com" is kept and
			// matched by prefix. Group membership and update requests use the full identity.
			identity = identity.substring(0, identity.indexOf("#EXT#"));
			// single quotes are doubled to keep the OData string literal intact
			String filter = "$filter=startswith(userPrincipalName,'" + identity.replace("'", "''") + "')";
			endpoint += "&" + filter;
		}
		
		// append the configured filter to endpoint
		if (Util.isNotNullOrEmpty(_filter) && filterSupportedOps.contains(operation)) {
			logger.debug("_filter is not null");
			try {
				// Attribute names in the filter are translated only for msGraph. The result is
				// URL-encoded as UTF-8.
				String tempfilter = URLEncoder.encode("msGraph".equals(api) ? AzureUtils.perfromAttributeReplacementForFilter(_filter,_objectType) : _filter,"UTF-8");
				endpoint += "&$filter=" + tempfilter;
			} catch (UnsupportedEncodingException e) {
				// If encoding fails, the filter is left out and the request runs unfiltered.
				logger.warn("Filter encoding failed with error" + e.getMessage());
			}
		}

		req.setEndpoint(endpoint);
		return req;
	}

    /** Service method to get information about one object
     */
    @Override
    public branobex.object.ResourceObject getObject(String objectType, String id, Map<String, Object> options) throws ConnectorException {
        logger.debug(() -> "Enter getObject");
        setOperation("getObject");
        branobex.object.ResourceObject ret = null;
        boolean userFound = false;
        boolean isB2BUserAuth = false;
        String errMsgIfUserFound = "Access Denied";
        if (Util.isNullOrEmpty(id)) {
            logger.error(() -> "Object ID is null");
            throw new ConnectorException("Get object failed, object id is null or empty");
        }
        if (Util.isNotNullOrEmpty(objectType)) {
            this._objectType = objectType;
        } else {
            logger.warn(() -> "Object type is null. Assuming 'account' object type");
            this._objectType = "account";
        }
        if (!Util.isEmpty(options)) {
            String operation = options.get("operation") != null ? (String) options.get("operation") : null;
            if (operation != null) {
                switch (operation) {
                    case "b2bPta":
                        isB2BUserAuth = true;
                        break;
                    // Only the message differs for create: an account that was just created but
                    // falls outside the filter scope is reported as created yet unreadable.
                    case "create":
                        errMsgIfUserFound = "created successfully, Unable to fetch using defined scope";
                        break;
                    case "pta":
                        break;
                    default:
                        break;
                }
            }
        }
        Schema schema = getSchema(objectType);
        populateAttributeList(schema);
        String filterType = "userFilters";
        Map objectMap = null;
        try {
            init();

            // Any object type other than account, in any case, uses the group filter.
            if (!_objectType.equalsIgnoreCase("account")) {
                filterType = "groupFilters";
            }

            String baseUrl = getBaseUrl(id, isB2BUserAuth);
            // Defining the expandable URL for getting Its Owners.
            if (_schemaAttributes.contains("owners") // Check whether the attribute is present in the schema
                    && _objectType.equalsIgnoreCase("account"))   // Check whether it is an account object
            {
                baseUrl = baseUrl + "?$expand=owners";
            }
            String filterName = (String) getAttribute(filterType);

            // With a filter configured, the object is read by id first and then searched again by
            // its unique name, so it is returned only when it also falls inside the configured
            // filter scope.
            if (Util.isNotNullOrEmpty(filterName)) {
                logger.debug(() -> "filterName is not null, applying filters for get object operation.");
                processReadRequest(baseUrl);
                Map tempObjectMap = new HashMap(_jsonObject);
                if (isB2BUserAuth) {
                    // For b2bPta the response wraps the object in a "value" list, and only its
                    // first entry is used.
                    tempObjectMap = (Map) ((List) tempObjectMap.get("value")).get(0);
                }
                if (tempObjectMap != null && tempObjectMap.size() >= 1) {
                    userFound = true;
                    String userPrincipalName = null;
                    String userId = null;
                    String uniqueAttributeName = null;
                    if (_objectType.equalsIgnoreCase("account")) {
                        userPrincipalName = (String) tempObjectMap.get("userPrincipalName");
                        uniqueAttributeName = "userPrincipalName";
                        userId = (String) tempObjectMap.get("objectId");
                    } else {
                        userPrincipalName = (String) tempObjectMap.get("displayName");
                        uniqueAttributeName = "displayName";

                    }

                    if (_objectType.equalsIgnoreCase("account") && Util.isNotNullOrEmpty(userId) && isRiskyUserAttributesAddedInAccountSchema()) {
                        populateRiskyUsersDetails(null, userId);
                    }

                    // The object exists in the directory, so a miss in the filtered search below
                    // ends as a ConnectorException carrying errMsgIfUserFound, not as
                    // ObjectNotFoundException.
                    if (Util.isNotNullOrEmpty(userPrincipalName)) {
                        constructGetObjectFilter(uniqueAttributeName, userPrincipalName);
                        // The by-id response is cleared so the filtered search starts from an
                        // empty result.
                        _jsonObject.clear();
                        getMap();
                        if (!Util.isEmpty(_objects)) {
                            Iterator<branobex.object.ResourceObject> objectsIterator = _objects.values().iterator();
                            if (objectsIterator != null && objectsIterator.hasNext()) {
                                //Picking only one user assuming that only one user will be returned against the given search criteria.
                                if (_objectType.equalsIgnoreCase("group")) {
                                    // A displayName search can match several groups, so the one
                                    // whose objectId equals the requested id (ignoring case) is
                                    // chosen; if none does, objectMap stays null and the call ends
                                    // as not found.
                                    while (objectsIterator.hasNext()) {
                                        branobex.object.ResourceObject resourceObject = objectsIterator.next();
                                        objectMap = resourceObject.getAttributes();
                                        if (!Util.isEmpty(objectMap)) {
                                            String objectId = (String) objectMap.get("objectId");
                                            if (id.equalsIgnoreCase(objectId)) {
                                                ret = resourceObject;
                                                return ret;
                                            } else {
                                                //If objectId of the group did not match with search criteria objectId
                                                objectMap = null;
                                            }
                                        }
                                    }
                                } else {
                                    // Accounts are searched by userPrincipalName, so the first
                                    // result is taken as the match.
                                    ret = objectsIterator.next();
                                    return ret;
                                }

                            }
                        }
                    }
                } else {
                    logger.debug(() -> "Object " + id + " not found");
                    throw new ObjectNotFoundException();
                }

            } else {
                processReadRequest(baseUrl);
                Map objectMapWithAllAttrs = new HashMap(_jsonObject);
                if (isB2BUserAuth) {
                    objectMapWithAllAttrs = (Map) ((List) objectMapWithAllAttrs.get("value")).get(0);
                }
                exoAttrList = getListOfEXOAttributeFromSchema(true);
                if (configDetails.isManageExchangeOnline()) {
                    if (!Util.isEmpty(exoAttrList) || isSharedMailboxAttrPresent) {
                            String userPrincipalName;
                            if (id.indexOf("@") > -1) {
                                userPrincipalName = (String) objectMapWithAllAttrs.get("objectId");
                            }
                            // Exchange attributes come either from a live Exchange Online query or
                            // from the attributes already stored on the Link, as configured.
                            if (configDetails.isPerformGetObjectForEXOAttributes()) {
                                perfromGetObjectForExchangeAttribute(objectMapWithAllAttrs, id);
                            } else {
                                getExchangeAttributesFromDatabase(objectMapWithAllAttrs, id);
                            }
                        }
                }
                if ("account".equals(_objectType)) {
                    if (isRiskyUserAttributesAddedInAccountSchema()) {
                        populateRiskyUsersDetails(null, (String) objectMapWithAllAttrs.get("objectId"));
                    }
                    objectMapWithAllAttrs = buildUserObject(objectMapWithAllAttrs);
                } else {
                    objectMapWithAllAttrs = buildGroupObject(objectMapWithAllAttrs);
                }
                if (!Util.isEmpty(objectMapWithAllAttrs)) {
                    objectMap = objectMapWithAllAttrs;
                }
            }

            // Both branches leave objectMap null or empty when nothing usable was found.
            if (Util.isEmpty(objectMap)) {
                throw new ObjectNotFoundException();
            }

            // When the schema names no display or identity attribute, displayName and objectId are
            // used instead.
            String displayAttribute = schema.getDisplayAttribute();
            String idAttribute = schema.getIdentityAttribute();
            String displayNameResourceObj = null;
            String nativeId = null;
            if (Util.isNotNullOrEmpty(displayAttribute)) {
                displayNameResourceObj = (String) objectMap.get(displayAttribute);
            } else {
                displayNameResourceObj = (String) objectMap.get("displayName");
            }
            if (Util.isNotNullOrEmpty(idAttribute)) {
                nativeId = (String) objectMap.get(idAttribute);
            } else {
                nativeId = (String) objectMap.get("objectId");
            }
            logger.debug(() -> "Exit getObject");

            ret = new branobex.object.ResourceObject(nativeId, displayNameResourceObj, _objectType, objectMap);
        } catch (ObjectNotFoundException e) {
            logger.error(() -> "ObjectNotFoundException Exception occurred in get object. ", e);
            if (userFound)
                throw new ConnectorException(_objectType + " " + errMsgIfUserFound);
            else
                throw new ObjectNotFoundException();
        } catch (Exception e) {
            logger.error(() -> "Exception occurred in Get Object ", e);
            throw new ConnectorException(e);
        } finally {
            close();
            _objects.clear();
            this.isSharedMailboxAttrPresent = false;
            this.exoAttrList = null;
            riskyUsersMap.clear();
        }
        return ret;
    }

    /**
     * Adds Exchange Online mailbox attributes and shared mailbox membership, both keyed by
     * userPrincipalName, to the object map.
     */
    private void perfromGetObjectForExchangeAttribute(Map<String, Object> objectMapWithAllAttrs, String id) throws Exception {
        exoAttrList = getListOfEXOAttributeFromSchema(true);
        if (!Util.isEmpty(exoAttrList) || isSharedMailboxAttrPresent) {
            String userPrincipalName = (String) objectMapWithAllAttrs.get("userPrincipalName");
            Map responseDataMap = null;
            // Exchange Online is queried only when no mailbox data is already held and the
            // operation is not an update; otherwise the data in mailboxAttrData is used.
            if (Util.isEmpty(mailboxAttrData) && !"update".equals(getOperation())) {
                ExchangeOnlineRequestHandler exchangeOnlineRequestHandler = getExchangeOnlineRequestHandler(false);
                responseDataMap = exchangeOnlineRequestHandler.getObject(id);
            }
            Map mailboxAttributes = responseDataMap != null ? (HashMap) responseDataMap.get("mailBoxAttributesMap") : mailboxAttrData;
            if (!Util.isEmpty(mailboxAttributes)) {
                if (mailboxAttributes.containsKey(userPrincipalName)) {
                    objectMapWithAllAttrs.putAll((Map) mailboxAttributes.get(userPrincipalName));
                }
            }
            // Outside updates, membershipData is replaced by the membership returned with this
            // query; during an update the data already held is kept.
            if (!"update".equals(getOperation()) && responseDataMap != null) {
                membershipData = (Map) responseDataMap.get("membershipData");
            }
            if (membershipData != null && membershipData.containsKey(userPrincipalName)) {
                objectMapWithAllAttrs.put("sharedMailbox", membershipData.get(userPrincipalName));
            }
        }
    }

    /**
     * Copies the Exchange attributes stored on this application's Link for the given native
     * identity into the object map. Failures are only logged, so getObject still returns the Graph
     * attributes.
     */
    private void getExchangeAttributesFromDatabase(Map<String, Object> objectMapWithAllAttrs, String id) {
        try {
            List attributeNamesList = getListOfEXOAttributeFromSchema(false);
            // sharedMailbox is requested from the stored Link only when the schema asks for it.
            if (isSharedMailboxAttrPresent) {
                if (attributeNamesList != null) {
                    attributeNamesList.add("sharedMailbox");
                } else {
                    attributeNamesList = new ArrayList<>();
                    attributeNamesList.add("sharedMailbox");
                }
            }
            if (attributeNamesList != null && attributeNamesList.size() > 0) {
                Map attributeMap = Collections.EMPTY_MAP;
                Map filterMap = new HashMap();
                filterMap.put("nativeIdentity", id);
                filterMap.put("application", this.getApplication());
                attributeMap = getConnectorServices()
                        .getAttributes(Link.class, filterMap, attributeNamesList);
                if (!Util.isEmpty(attributeMap)) {
                    objectMapWithAllAttrs.putAll(attributeMap);
                }
            }
        } catch (SchemaNotDefinedException e) {
            logger.error(() -> "Schema for object type account not found");
        } catch (Exception ex) {
            // UnsupportedOperationException is logged with its own message only, while other
            // failures get a prefix.
            if (ex instanceof UnsupportedOperationException) {
                logger.info(() -> ex.getMessage());
            } else {
                logger.info(() -> " Exception occurred while fetching Exchange Attributes using ConnectorServices" + ex.getMessage());
            }

        }
        logger.info(() -> "EXO Attributes populated from Database");
    }

    public GenericCache getCache() {
        return _cache;
    }

    public boolean isDeltaSearchPartition(Partition partition) {
        return "DeltaSync".equals(partition.getName());
    }

    public boolean isDeltaCacheCleanUpPartition(Partition partition) {
        return "cacheCleanUp".equals(partition.getName());
    }
    
    public boolean isDeltaObjectPartition(Partition partition) {
        // Unlike the two checks above, this matches any partition name containing the marker, not
        // an exact name.
        return partition.getName().contains("DeltaROProcessor");
    }

    public void insertServerInfoInPartitions(List<Partition> partitions, Map<String, Object> partitionOps) {
    	if(partitionOps != null  && partitionOps.get("SERVER_INFO") != null){
				 
	    	for(Partition p: Util.safeIterable(partitions)) {
	    		// Only partitions that already carry a partitionOps map receive the server list.
	    		// Each one gets its own shallow ArrayList copy. SERVER_INFO must hold an ArrayList
	    		// or the cast fails.
	    		if(p.getAttribute("partitionOps") != null)
	    			((Map)p.getAttribute("partitionOps")).put("SERVER_INFO", ((ArrayList) partitionOps.get("SERVER_INFO")).clone());
	    	}
    	}
    }
    
    public void waitForGroupMembershipStoreReady(DistributedCache membershipStore, Map<String, Object> options) throws ConnectorException {
    	waitForGroupMembershipStoreReady(membershipStore, true, options);
    }

	private void waitForGroupMembershipStoreReady(DistributedCache membershipStore, boolean allowRebootstrap, Map<String, Object> options) throws ConnectorException {
        logger.info(() -> { return "Waiting for group membership store to replicate"; });
        final int pollTaskMS = 100;
		int MAX_WAIT_MILLIS = 1000 * 60 * 5;
        String maxWaitInMin = getStringAttribute("cacheReplicationTimeout");
 		if(Util.isNotNullOrEmpty(maxWaitInMin)) {
 			// The timeout attribute is in minutes, so "2" gives 2*60*1000 = 120000 ms. Without the
 			// attribute the wait is five minutes (300000 ms).
 			MAX_WAIT_MILLIS = Integer.parseInt(maxWaitInMin)*60*1000;
 		}
        
        long waitTimeMillis = 0L;
        boolean timedOut = false;
        
        
        if(!Util.isEmpty(options))
        	options.put("printInfoLogs", true);
        
        // Polls every 100 ms. Status is logged on the first check, then suppressed except when the
        // elapsed time is a multiple of 500 ms, which is every fifth poll.
        while(!timedOut && !isCacheReady(membershipStore, options)) {
        	if(options != null)
        		options.put("printInfoLogs", false);
            if (waitTimeMillis >= MAX_WAIT_MILLIS) {
                timedOut = true;
            } else {
                try {
                    Thread.sleep(pollTaskMS);
                    waitTimeMillis += pollTaskMS;
                    
                    if(waitTimeMillis % 500L == 0L && options != null)
                    	options.put("printInfoLogs", true);                    
                } catch (final InterruptedException e) {
                    // Interruption during the wait is reported as a ConnectorException rather than
                    // swallowed.
                    throw new ConnectorException(e);
                }
            }            
        }
        
        // rebootstrap
        if(timedOut) {
             
            
            // Rebootstrap happens at most once: the recursive call passes false, so a second
            // timeout throws. It is skipped when there are no remote cache hosts.
            if (allowRebootstrap && membershipStore.getRemoteCacheHosts().size() > 0) {  
                
                logger.debug(() -> {
                    return "Timed out waiting for cache to replicate, but rebootstrapping";
                });
                
                try      	
                { 
                    membershipStore.replicate();
                }
                catch (Exception e){
                    throw new ConnectorException(e);         
                }
                waitForGroupMembershipStoreReady(membershipStore, false, options);
            }
            else {
                throw new ConnectorException("Timed out waiting for group membership store to become ready after " + waitTimeMillis + " ms");
            }
        }
        
        logger.info(() -> { return "Cache is ready on " + Util.getHostName() + " : " + membershipStore; });
        return;
    }

    private boolean isCacheReady(DistributedCache membershipStore, Map<String, Object> options) {
        boolean isCacheReady = membershipStore.isReplicated();
        boolean printInfoLogs = true;
        if(!Util.isEmpty(options) && options.get("printInfoLogs") != null)
        	printInfoLogs = Util.getBoolean(options, "printInfoLogs");
        
        if(printInfoLogs) {
        	String cacheStatus = isCacheReady?"ready":"not ready";
        	logger.info(() -> {return " Cache is " + cacheStatus;});
        }
        
        return isCacheReady;
    }
        
    @Override
    public CloseableIterator<branobex.object.ResourceObject> iterateObjects(Partition partition) throws ConnectorException {

        String objectType = partition.getObjectType();
        Schema schema = getApplication().getSchema(objectType);
        Map<String, Object> partitionOps = (Map<String, Object>)partition.get("partitionOps");
        
		initialize();
        setOperation("iterate");
        logger.debug(()->{ return "Inside iterate(Partition)";});
        
        if(!Util.isEmpty(partitionOps)) {
        	if(partitionOps.get("SERVER_INFO") != null) {
    				_taskServers = (List<Server>)partitionOps.get("SERVER_INFO");
    			}
        	
        	_deltaAggregation = Util.getBoolean(partitionOps, "deltaAggregation");
        }
        
        try{
        	// Object types outside DELTA_SUPPORTED_OBJECTS return an empty iterator whether or not
        	// delta aggregation is set.
        	if(!DELTA_SUPPORTED_OBJECTS.contains(objectType) ) {
        		logger.warn(() -> {return "Delta Aggregation is not applicable for '" + objectType + "' object type";});
        		return new EmtpyCloseableIterator<>();
        	}
        	if(_deltaAggregation && isDeltaSearchPartition(partition)) {

				DeltaSyncIterator itr = new DeltaSyncIterator(schema);
				
				itr.setPartitionedAggregation(true);
				itr.performDeltaSearch();
				
	    		// This partition yields no objects. Its only output is the new delta cookie,
	    		// stored in the connector state.
	    		if (itr._cookieUpdated)
	    			setConnectorState(itr._deltaAttribute, itr._cookie);
	    		saveConnectorState();
	    		
	    		return new EmtpyCloseableIterator<>();
	    	}
        	else if(_deltaAggregation && isDeltaObjectPartition(partition)) {
				
				if(Util.isNotNullOrEmpty((String)getAttribute("cacheRmiPort"))) {
        			//Initialize Cache
            		_cache = DeltaObjectCache.existingInstance(-1, encodeCacheName(getApplication().getName()), getCacheHosts(), getCachePort(), getRemoteObjectPort());
            		// The distributed cache must be replicated before CachedObjectIdIterator reads
            		// object ids from it. If it is not ready after the rebootstrap, this throws.
            		waitForGroupMembershipStoreReady((DistributedCache)_cache, partitionOps);
        		}
				else {
        			_cache = LocalObjectsCache.getExistingInstance(getApplication().getName());
        		}	
        		
				return new CachedObjectIdIterator(getSchema("account"), partitionOps, this, partition, getDeltaLinkAttribute(_objectType));
        	} 
        	else if(_deltaAggregation && isDeltaCacheCleanUpPartition(partition)) {		 
        		_cache = LocalObjectsCache.getExistingInstance(getApplication().getName());
				if(_cache != null)
					destroyCache();
        		return new EmtpyCloseableIterator<>();
        	}
        }
        catch(Exception e){
        	if(_deltaAggregation){
				// On failure during delta handling, the cookie saved before this run is written
				// back. The next delta run then starts from the earlier point.
				setConnectorState(getDeltaLinkAttribute(objectType), Util.getString(partitionOps, "prevDeltaCookie"));
	    		saveConnectorState();
	    		logger.error(()->{ return "Restored previous delta cookie";});
        	}
        	throw new ConnectorException(e);
        }

		// Resets iteration state that an earlier partition on this instance may have left behind.
		_partitionedAggregation = true;
        _stop = false;
        _skipToken = null;
        _objects.clear();
        
        
        String partitionName = partition.getName();
         
        if(Util.isNullOrEmpty(objectType))
            throw new ConnectorException("No objectType found for partition:" + partitionName );

        final String partitionString = (String)partition.getAttribute("value");
        
        // Any non-null value, even false, marks the first partition.
        _isFirstPartition = partition.getAttribute("isFirstPatition")!=null;
        
        Object partitionFilter = partition.get("partitionFilter");
        Map<String, Object> ops = null;
        
        partitionOps = (Map<String, Object>)partition.get("partitionOps");
        if(partitionOps != null) {
        	// ops is the partition's own map, so partitionString below is written into the
        	// partition's options. The map must be a HashMap for this cast.
        	ops = (HashMap<String, Object>)partitionOps;
        } else 
        	ops = new HashMap<>();
        
        ops.put("partitionString", partitionString);
        
        logger.debug(()->{ return  "Exiting iterate(Partition)";});
        return iterateObjects(objectType, null,  ops);
    }

    /**
     * List all the ResourceObjects for object type account and group
     *
     * @param objectType The type of account or object requested
     * @return CloseableIterator
     * @throws ConnectorException if we cannot get all ResourceObject
     */

    @Override
    public CloseableIterator<branobex.object.ResourceObject> iterateObjects(final String objectType, final Filter filter,
                                                            final Map<String, Object> options) throws ConnectorException {

        logger.debug(() -> "Inside iterateObjects");
        setOperation("iterate");
        final Schema schema = this.getSchema(objectType);
        this.populateAttributeList(schema);
        this._objectType = objectType;
		_deltaAggregation = Util.getBoolean(options, "deltaAggregation");
        this.initialize();

        // Only a full, non-partitioned aggregation may write the refreshed token back to the
        // application.
        if (!_deltaAggregation && !_partitionedAggregation)
            this.tokenManager.setUpdateRefreshTokenInApp(true);

        if (_deltaAggregation) {
            logger.info(() -> "Initiating Delta Aggregation");
            if (!DELTA_SUPPORTED_OBJECTS.contains(objectType)) {
                logger.warn(() -> "Delta Aggregation is not applicable for  '" + objectType + "' object type ");
				// Object types without delta support end the delta run with no objects rather than
				// falling back to a full read.
				return new EmtpyCloseableIterator();
			}

            final String deltaCookie = this.getDeltaLinkAttribute(objectType);

            final String deltaLink = getStringAttribute(deltaCookie);

            // With no stored delta link, the flag is cleared so the rest of this method runs a
            // full aggregation, including the risky-user load.
            if (deltaLink != null) {
                return new DeltaSyncIterator(schema);
            } else {
                this._deltaAggregation = false;
                logger.info(() -> "No delta cookie found.Initiating full " + objectType + " aggregation");
            }
        }

        // Use the partition string, if any, as the account filter.
        if (objectType.equals("account")) {
            logger.debug(() -> "Populate filter variable for object type account ");
            if (!Util.isEmpty(options) && options.get("partitionString") != null) {
                this._filter = (String) options.get("partitionString");
                logger.debug(() -> "Filter = " + this._filter);
            }
        }

        // Get generic filter
        String genericFilter = this.getFilterStrings();

        // Without partitions, a non-empty generic filter replaces any earlier value. With
        // partitions, it is appended to the partition string with " and ".
        if (!_partitionedAggregation) {

            if (objectType.equals("group")) {
                genericFilter = prepareGroupFilter(genericFilter);
            }

            // set filter string
            if (Util.isNotNullOrEmpty(genericFilter)) {
                this._filter = genericFilter;
            }

        } else {
            if (this._filter != null) {
                if (genericFilter != null)
                    this._filter += " and " + genericFilter;
            } else {
                this._filter = genericFilter;
            }
        }

        // Get filter string, if any.
        if (null != filter && Util.isNotNullOrEmpty(filter.toString())) {
            // A caller's filter overrides every filter built above. Double quotes become single
            // quotes and "==" becomes "eq", so name=="x" turns into name eq 'x'.
            this._filter = filter.toString().replace("\"", "'").replace("==", "eq");

        }

        if (objectType.equals("account")) {
            if (filter == null) {
                // get license details
                try {
                    // License details are loaded once per partitioned run, on the first partition,
                    // or on every non-partitioned run. A failure is only logged.
                    if ((_partitionedAggregation && _isFirstPartition) || !_partitionedAggregation) {
                        populateLicenseDetail();
                        if (_isFirstPartition) {
                            this._isFirstPartition = false;
                        }
                    }
                } catch (final Exception e) {
                    logger.error(() -> "Exception occurred while getting license details. ", e);
                }
            }
        }

        // Unlike license details, a failure here aborts the whole iteration.
        if (!_deltaAggregation && objectType.equals("account")
                && isRiskyUserAttributesAddedInAccountSchema()) {
            try {
                populateRiskyUsersDetails(null, null);
            } catch (final Exception e) {
                final String message = getExceptionMessage(e);
                logger.error(() -> "Exception occurred in Iterate Objects - " + "populateRiskyUsersDetails - " + message,
                        e);
                throw new ConnectorException("Exception occurred in Iterate Objects - " +
                        "populateRiskyUsersDetails.  Error message - " + message);
            }
        }
        try {
            this._first = true;

            // The map's values are copied into a list, so the iterator does not walk the map
            // itself.
            this._iteratorObject = new ArrayList<>(getObjectsMap().values()).iterator();
        } catch (final Exception e) {
            final String message = getExceptionMessage(e);
            logger.error(() -> "Exception occurred in Iterate Objects" + message, e);
            throw new ConnectorException("Exception occurred in Iterate Objects.  Error message - " + message);
        }
        logger.debug(() -> "Exiting iterate(Filter)");
        return new AzureADIterator(schema);
    }

    /**
     * Method to get the risky users details
     *
     * @param riskyUsersURL - risky users url
     * @param userId        - azure user ids
     * @throws Exception
     */
    private void populateRiskyUsersDetails(final String riskyUsersURL, final String userId) throws Exception {

        if (Util.isNotNullOrEmpty(riskyUsersURL)) {
            this.processReadRequest(riskyUsersURL);
        } else {
            final StringBuilder riskyUserBase = new StringBuilder(configDetails.getResourceBase("msGraph"));
            riskyUserBase.append(AzureADConnector.DEFAULT_MS_VERSION);
            if(Util.isNotNullOrEmpty(userId)) {
                // Single quotes are doubled to keep the id inside the OData string literal
                riskyUserBase.append("identityProtection/riskyUsers").append("?$filter=id eq '")
                        .append(userId.replace("'", "''")).append("'");
            }else {
                // Without a user id, every risky user that is not deleted is requested.
                riskyUserBase.append("identityProtection/riskyUsers").append("?$filter=isDeleted eq false");
            }
            this.processReadRequest(riskyUserBase.toString());

        }

        // The page is copied and the shared map is cleared before the recursive call for the next
        // page, so pages do not mix.
        final Map objectMap = new HashMap(this._jsonObject);
        this._jsonObject.clear();
        if (!Util.isEmpty(objectMap)) {
            List objectList = null;
            objectList = (List) objectMap.get("value");
            if (!Util.isEmpty(objectList)) {
                for (final Object obj : objectList) {
                    final Map riskyUserObj = (Map) obj;
                    updateRiskyUsersMap(riskyUserObj);
                }
            }

            final String nextPage = (String) objectMap.get("@odata.nextLink");

            // Pages are followed recursively until a response has no @odata.nextLink, so the call
            // depth grows with the page count.
            if (Util.isNotNullOrEmpty(nextPage)) {
                this.populateRiskyUsersDetails(nextPage, null);
            }
        }
    }

    private void updateRiskyUsersMap(final Map<String, Object> riskyUserObj) {
        // The map is also replaced when it exists but is empty.
        if (Util.isEmpty(this.riskyUsersMap)) {
            this.riskyUsersMap = new HashMap<>();
        }
        final Map detailsMap = new HashMap();
        final String userPrincipalName = (String) riskyUserObj.get("userPrincipalName");
        // Entries without a userPrincipalName are skipped. A later entry with the same name
        // replaces the earlier one. The identity fields are removed so only risk attributes stay
        // under the name key.
        if (!Util.isNullOrEmpty(userPrincipalName)) {
            detailsMap.putAll(riskyUserObj);
            detailsMap.remove("id");
            detailsMap.remove("userDisplayName");
            detailsMap.remove("userPrincipalName");
            this.riskyUsersMap.put(userPrincipalName, detailsMap);
            logger.debug(() -> "Risk data added for user : " + userPrincipalName);
        }
    }

    /**
     * The attribute name depends on whether the Microsoft Graph API is used. Types other than
     * account and group give null.
     */
    public String getDeltaLinkAttribute(final String objectType) {
        String deltaLink = null;
        switch (objectType) {
            case "account":
                deltaLink = (configDetails.getUseMSGraphAPI()) ? "accountDeltaToken"
                        : "accountDeltaLink";
                break;

            case "group":
                deltaLink = (configDetails.getUseMSGraphAPI()) ? "groupDeltaToken"
                        : "groupDeltaLink";
                break;

            default:
                break;
        }

        return deltaLink;
    }
    // =========================================== Variables =========================================== 

    private static final String GROUP_RESOURCE_URI = "groups?api-version=1.6" ;
    private static final String AAD_DELTA_LINK = "aad.deltaLink";
    private static final String DIRECTORY_OBJECTS_RESOURCE_URI = "directoryObjects?api-version=1.6";
    private static final String GRAPH_USERS = "account";
    private static final String AND = " and ";
    private static final String DELTA_AGGREGATION = "deltaAggregation";
    private static final String MANAGE_EXCHANGE_ONLINE = "manageExchangeOnline";
 
    @Override
    public List<Partition> getIteratorPartitions(String objectType, int suggestedPartitionCount, Filter filter,
            Map<String, Object> ops) throws ConnectorException {
        
        logger.debug(() -> "Inside getIteratorPartitions");
        final String deltaAttribute = getDeltaLinkAttribute(objectType);
        
        // A saved delta link is required for delta partitioning, so the first delta run falls
        // through to full partitioning.
        if (Util.getBoolean(ops, DELTA_AGGREGATION) && getStringAttribute(deltaAttribute) != null)
        {
            return getDeltaIteratorPartitions(objectType, suggestedPartitionCount, filter, ops);
        }
        
        exoAttrList=getListOfEXOAttributeFromSchema(true);
        // When Exchange Online is managed and EXO schema attributes or the shared mailbox
        // attribute are present, no partitions are built and null is returned.
        if (!getBooleanAttribute(MANAGE_EXCHANGE_ONLINE) || (Util.isEmpty(exoAttrList) && !this.isSharedMailboxAttrPresent)) 
        {
            List<Partition> partitions = new ArrayList<>();
            List<String> partitionsObject = new ArrayList<>();
            // Only accounts read the configured partition values. Any other object type ends with
            // no partitions.
            if (objectType.equals(GRAPH_USERS))
            {
                partitionsObject = getListAttribute(USER_PARTITIONS);
                logger.debug(() -> "Initiated partitioning for accounts");
            }
            if (!Util.isEmpty(partitionsObject)) 
            {
                final int total = partitionsObject.size();
                logger.debug(() -> "total partitions - " + total);
                for (int i = 0; i < partitionsObject.size(); i++) 
                {
                    Partition partition = new Partition();
                    partition.setName(getPartitionName(objectType, i, total, partitionsObject.get(i)));
                    partition.setObjectType(objectType);
                    partition.setAttribute("partitionFilter", filter);
                    partition.setAttribute("value", partitionsObject.get(i));
                    
                    // Only the first partition carries this flag.
                    if (i == 0) {
                        partition.setAttribute("isFirstPatition", true);
                    }
                    
                    partitions.add(partition);
                }
                logger.debug(() -> "partitionsObject - "+ getListAttribute(USER_PARTITIONS));
            } else {
                logger.debug(() -> "No partitions defined for " +objectType);
            }
                 
            logger.debug(() -> "Exiting getIteratorPartitions");
            
            // An empty list is returned as null.
            return (partitions.size() > 0) ? partitions  : null;
        }

        return null;
    }
    
    private Map<String, branobex.object.ResourceObject> getObjectsMap() throws Exception 
    {
        logger.debug(() -> "Inside getObjectsMap");
        // The map is emptied on every call, so callers get only the objects from this fetch.
        _objects.clear();
        
        if (_first) 
        {
            getMap();
            _first = false;
        } 
        else 
        {
            logger.debug(() -> "_first=false");
            getMap();
            logger.debug(() -> "Exiting getObjectsMap");
        }
        
        return _objects;
    }

    private String prepareGroupFilter(String configuredFilter)
    {
        logger.debug(() -> "Inside prepareGroupFilter");
        boolean isFilterConfigured = Util.isNotNullOrEmpty(configuredFilter);

        // Each later assignment overrides the earlier ones, so FETCHALL wins over every other
        // case. Skipping mail-enabled groups with no configured filter and O365 off falls through
        // to the default filter.
        String s = "DEFUALT";
        s = this.configDetails.isManageO365Groups() ? "O365ENALBED" : s;
        s = (this.configDetails.isSkipMailEnabledGroup() && !isFilterConfigured && this.configDetails.isManageO365Groups()) ? "SKIPMAILENABLEDWITHO365" : s;
        s = (this.configDetails.isSkipMailEnabledGroup() && isFilterConfigured && !this.configDetails.isManageO365Groups()) ? "SKIPMAILENABLED" : s;
        s = this.configDetails.isAggregateAllGroups() ? "FETCHALL" : s;

        final String finalFilter;
        switch (s)
        {
        case "O365ENALBED":
            // Example: with O365 groups managed and configured filter "x", this gives "( D or O )
            // and ( x ) ", where D and O are the default and O365 filters.
            finalFilter = "( " + DEFAULT_GROUP_FILTER + " or " + O365_GROUP_FILTER + " ) " + (isFilterConfigured ? " and ( "+configuredFilter+" ) ": "");
            break;
        case "SKIPMAILENABLED":
            finalFilter = "( " + MAILENABLED_GROUP_FILTER + AND + DEFAULT_GROUP_FILTER + " ) and ( "+configuredFilter+" )";
            _removeMailEnabledSecurityGroup=false;
            break;
        case "SKIPMAILENABLEDWITHO365":
            finalFilter = O365_GROUP_FILTER + " or ( " + DEFAULT_GROUP_FILTER + AND + MAILENABLED_GROUP_FILTER + " )";
            _removeMailEnabledSecurityGroup=false;
            break;
        case "FETCHALL":
            // With no configured filter this is an empty string.
            finalFilter = isFilterConfigured ? configuredFilter : "";
            break;
        default:
            finalFilter =  DEFAULT_GROUP_FILTER + (isFilterConfigured ? " and (" + configuredFilter + ")" : "");
            break;
        }
      
        logger.debug(() -> "Exiting prepareGroupFilter filter :" + finalFilter);
        return finalFilter;
    }
    
    private void updateDeltaLink() throws Exception
    {
        logger.debug(() -> "Inside updateDeltaLink");
        StringBuffer urlBuffer = new StringBuffer("");
        final String deltaAttribute = getDeltaLinkAttribute(_objectType);
        
        urlBuffer.append(this.configDetails.getResourceBase("azureADGraph") + "/");
        urlBuffer.append(this.configDetails.getDomain() + "/");
        if (GRAPH_USERS.equalsIgnoreCase(_objectType))
            urlBuffer.append(DIRECTORY_OBJECTS_RESOURCE_URI+"&deltaLink=");
        else
            urlBuffer.append(GROUP_RESOURCE_URI+"&deltaLink=");
        // The deltaLink parameter is sent empty, so the request starts a new delta sequence and
        // asks for the token only.
        urlBuffer.append("&ocp-aad-dq-include-only-delta-token=true");
        try
        {
            // Set only for this read and always cleared in the finally block, so later reads
            // through processReadRequest run with it false.
            _fetchDeltaKey = true;
            processReadRequest(urlBuffer.toString());
            // Reads the response from a copy of _jsonObject.
            Map objectMap = new HashMap(_jsonObject);
            String deltaLink = (String)objectMap.get(AAD_DELTA_LINK);
            // Keeps only the text after the first "deltaLink=", so the stored connector state
            // holds just the token and not the full link.
            deltaLink = deltaLink.substring(deltaLink.indexOf("deltaLink=") + "deltaLink=".length());
            setConnectorState(deltaAttribute, deltaLink);
            saveConnectorState();
        }
        catch (ConnectorException | IOException e)
        {
            logger.warn(() -> "Excpetion occured while fetching delta link for " + _objectType + " : "+ e);
        }
        finally 
        {
            _fetchDeltaKey = false;
        }
        

        logger.debug(() -> "Exiting updateDeltaLink");
    }

	private void updateDeltaLinkForMSGraphAPI(){
		// Update Delta links
		logger.debug(() -> "Inside update delta link for MSGraph");
		RequestDetails reqDetails = null;
		try {
			switch(_objectType) {

				case "group":
					reqDetails = getRequestDetails("fetchGroupDeltaLink", null);
					String deltaLink = (String) performReadAndGetProperty(reqDetails.getEndpoint(), "@odata.deltaLink");
					if(Util.isNotNullOrEmpty(deltaLink)) {
						// Only the text after "deltatoken=" is kept, so a link ending in
						// "?$deltatoken=abc" stores "abc".
						setConnectorState("groupDeltaToken", deltaLink.substring(deltaLink.indexOf("deltatoken=")+"deltatoken=".length()));
					}
					break;

				case "account":
					reqDetails = getRequestDetails("fetchAccountDeltaLink", null);
					String accDeltaLink = (String) performReadAndGetProperty(reqDetails.getEndpoint(), "@odata.deltaLink");
					if(Util.isNotNullOrEmpty(accDeltaLink)) {
						setConnectorState("accountDeltaToken", accDeltaLink.substring(accDeltaLink.indexOf("deltatoken=")
								+"deltatoken=".length()));
					}
					// Account delta also records a group-membership delta token, so membership
					// changes can be read in the same delta pass.
					reqDetails = getRequestDetails("fetchGroupMembershipDeltaLink", null);
					String membershipDeltaLink = (String) performReadAndGetProperty(reqDetails.getEndpoint(), "@odata.deltaLink");
					if(Util.isNotNullOrEmpty(membershipDeltaLink)) {
						setConnectorState("groupMembershipDeltaToken", membershipDeltaLink.substring(membershipDeltaLink.indexOf("deltatoken=")+"deltatoken=".length()));
					}
					break;

				default :
					logger.info(() -> "Delta Aggregation is not supported by object type :"+ _objectType);
			}
			// This runs after the switch, so state is saved for unsupported types too. Any
			// exception skips the save and is only logged, so the caller never fails here.
			saveConnectorState();
		} catch (Exception e) {
			logger.warn(() -> "Excpetion occured while fetching delta link for "+ _objectType +" : "+ e);
		}
	}

	private Object performReadAndGetProperty(String url, String propertyName) throws ConnectorException, IOException {
		Object property = null;
		// The shared response map is emptied before each read, so keys from an earlier response
		// cannot leak into this result.
		if(_jsonObject != null)
			this._jsonObject.clear();
		processReadRequest(url);
		// The entries are copied so the value read below does not depend on later changes to the
		// shared map.
		Map objectMap = new HashMap(this._jsonObject);
		property = objectMap.get(propertyName);

		return property;
	}

	private void getMap() throws Exception {
		logger.debug(() -> "Inside getMap");
		Map objectMap = new HashMap();
		String nativeID = "";
		StringBuffer urlBuffer = new StringBuffer("");
		String nextLinkTag = "odata.nextLink";
		RequestDetails rs = null;
		Map<String, Map> mailboxAttributes = null;
		switch (_objectType) {
			case "account":
				rs = getRequestDetails("accountAggregation", null);
				break;
			case "servicePrincipal":
				rs = getRequestDetails("servicePrincipalAggregation", null);
				break;

			case "role": {
				// directory roles are read from the MS Graph base URL directly
				urlBuffer.append(this.configDetails.getResourceBase("msGraph")).append(DEFAULT_MS_VERSION).append("directoryRoles");
				nextLinkTag = "@odata.nextLink";
				break;
			}
			default:
				rs = getRequestDetails("groupAggregation", null);
				nextLinkTag = "@odata.nextLink";
				break;
		}

		if (rs != null) {
			urlBuffer.append(rs.getEndpoint());
			// For configured requests the paging key depends on the endpoint: MS Graph URLs use
			// "@odata.nextLink" and others use "odata.nextLink". This replaces the value chosen in
			// the switch.
			nextLinkTag = (rs.getEndpoint().contains(this.configDetails.getResourceBase("msGraph"))) ? "@odata.nextLink":"odata.nextLink";
		}
		if(Util.isNotNullOrEmpty(_skipToken)) {
			urlBuffer.append("&");
			// The skip token is appended with "&", so it joins a query string already on the URL.
			urlBuffer.append("$skiptoken="+_skipToken);
			logger.debug(() -> "skipToken is not null. Retrieving next page");
		}
		if( _jsonObject != null)
			this._jsonObject.clear();
		processReadRequest(urlBuffer.toString());

		objectMap = new HashMap(this._jsonObject);

		if(objectMap.containsKey(nextLinkTag) &&(objectMap.get(nextLinkTag).toString() != null)) {
			// A non-null token means another page follows. When none is found, line 203 sets _stop
			// to end paging.
			_skipToken = getSkipToken(objectMap.get(nextLinkTag).toString());
		}
		else {
			_skipToken = null;
			logger.debug(() -> "skipToken is null");
		}
		List<Map<String, Object>> objectList = null;
		objectList = (List<Map<String, Object>>) objectMap.get("value");
		if (!Util.isEmpty(objectList) && "account".equalsIgnoreCase(_objectType) && this.configDetails.isManageExchangeOnline()){
			// Mailbox attributes are fetched once per page, only for accounts when Exchange Online
			// is managed.
			mailboxAttributes = performEXODataAggregation(objectList);
		}
		if (!Util.isEmpty(objectList)) {
			for (Map m : objectList) {
				Schema schema = getSchema(_objectType);
				String displayAttr = schema.getDisplayAttribute();
				String identityAttr = schema.getIdentityAttribute();
				String displayName = null;
				String userPrincipalName = (String)m.get("userPrincipalName");

				// Mailbox and shared-mailbox data are keyed by userPrincipalName and merged before
				// the build step, so the build step sees them.
				if (mailboxAttributes != null && mailboxAttributes.containsKey(userPrincipalName)) {
					m.putAll(mailboxAttributes.get(userPrincipalName));
				}

				if (this.membershipData != null && this.membershipData.containsKey(userPrincipalName)) {
					m.put("sharedMailbox", membershipData.get(userPrincipalName));
				}

				if (Util.isNotNullOrEmpty(displayAttr))
					displayName = (String) m.get(displayAttr);
				else
					displayName = (String) m.get("displayName");

				if (Util.isNotNullOrEmpty(identityAttr))
					nativeID = (String) m.get(identityAttr);
				// If no identity value is found, fall back to "id" for groups and roles and to
				// "objectId" for others.
				if (Util.isNullOrEmpty(nativeID))
					if (_objectType.equalsIgnoreCase("group") || _objectType.equalsIgnoreCase("role"))
						nativeID = (String) m.get("id");
					else
						nativeID = (String) m.get("objectId");

				try {
					if (_objectType.equalsIgnoreCase("account")){
						m = buildUserObject(m);
					}
					else if(_objectType.equalsIgnoreCase("group") && configDetails.isSkipMailEnabledGroup() && _removeMailEnabledSecurityGroup &&
							((Boolean)m.get("securityEnabled") && (Boolean)m.get("mailEnabled"))){
						continue;
					}
					else {
						m = buildGroupObject(m);
					}
				}catch(ObjectNotFoundException onfex){
					String objectDisplayName = m.containsKey("displayName")? (String) m.get("displayName"):null;
					logger.warn(()->"ObjectNotFound error occurred while building object for :"+objectDisplayName);
				}catch(Exception ex){
					String objectDisplayName = m.containsKey("displayName")? (String) m.get("displayName"):null;
					logger.error(()->"Error occurred while building object: "+objectDisplayName, ex);
					if(configDetails.isContinueOnError()){
						logger.info(()-> "continueOnError  is set to true, skipping object build for: "+objectDisplayName);
						continue;
					}
					else{
						// Without continueOnError, one bad object aborts the whole page.
						throw new Exception("Error occurred while building object: "+objectDisplayName+ " Error: "+ex.getMessage());
					}
				}
				branobex.object.ResourceObject obj = new branobex.object.ResourceObject(nativeID, displayName, _objectType, m);
				// A repeated nativeID replaces the earlier object.
				this._objects.put(nativeID, obj);

			}
		}
		else{
			logger.debug(() -> "objectList is null");
		}
		if (Util.isNullOrEmpty(_skipToken)) {
			logger.debug(() -> "Before _stop=true");
			_stop = true;
		}
		logger.debug(() -> "Exiting getMap");
		return;
	}

	private ExchangeOnlineRequestHandler getExchangeOnlineRequestHandler(boolean reloadConfig)
			throws Exception {
		// The handler is created once and reused. With reloadConfig, its settings are refreshed
		// from the current state.
		if (this.exoRequestHandler == null)
			this.exoRequestHandler = new ExchangeOnlineRequestHandler(getSchema(this._objectType),
					this._objectType, getService(), EncodePasswords(), this.exoAttrList,
					this.isSharedMailboxAttrPresent,this.configDetails.getExchangeEnvironmentName());
		if (reloadConfig && this.exoRequestHandler != null) {
			this.exoRequestHandler.setApp(EncodePasswords());
			this.exoRequestHandler.setObjectType(_objectType);
			this.exoRequestHandler.setService(getService());
			this.exoRequestHandler.setSchema(getSchema(_objectType));
			this.exoRequestHandler.setExoAttributes(this.exoAttrList);
			this.exoRequestHandler.setSharedMailboxAttrPresent(this.isSharedMailboxAttrPresent);
			this.exoRequestHandler.setExchangeEnvName(configDetails.getExchangeEnvironmentName());
		}
		// This flag is reapplied on every call, even without a reload.
		this.exoRequestHandler.setDisposePSSessions(getBooleanAttribute("disposePSSessions"));
		return this.exoRequestHandler;
	}

	/**
	 * Fetches the Exchange Online attributes for the given user objects and
	 * returns the mailbox attributes.
	 */
	private Map<String, Map> performEXODataAggregation(List<Map<String, Object>> objectList) throws Exception {
			List userObjectIDList = new ArrayList();
			Map mailboxAttributes = new HashMap();

			// The account schema is read only on the first call. Later pages reuse the cached
			// list, which is null when the schema has no EXO_ attributes.
			if (this._first) {
				this.exoAttrList = getListOfEXOAttributeFromSchema(true);
			}

			// Even with no EXO_ attributes, the first call still goes to Exchange when the schema
			// has sharedMailbox.
			if ((!Util.isEmpty(this.exoAttrList)) || ((this.isSharedMailboxAttrPresent) && (this._first))) {
				for (Map userMap : objectList) {
					String objectId = (String) userMap.get("objectId");
					userObjectIDList.add(objectId);
				}

				ExchangeOnlineRequestHandler handler = null;
				Map responseDataMap = null;
				handler = getExchangeOnlineRequestHandler(false);
				if (this.iqserviceRequestID != null) {
					handler.setIqserviceRequestID(this.iqserviceRequestID);
				}

				if ("iterate".equals(getOperation())) {
					// The third argument is true while a skip token is held, meaning more pages of
					// users follow.
					responseDataMap = handler.iterate(userObjectIDList, this._first, this._skipToken != null);
				} else if (("getObject".equals(getOperation())) && (!Util.isEmpty(objectList))) {
					if (this.configDetails.isPerformGetObjectForEXOAttributes()) {
						perfromGetObjectForExchangeAttribute(objectList.get(0), (String) objectList.get(0).get("objectId"));
					} else {
						getExchangeAttributesFromDatabase(objectList.get(0), (String) objectList.get(0).get("objectId"));
					}
				}

				// The getObject branch never sets responseDataMap, so that path returns whatever
				// the mailboxAttrData field holds.
				mailboxAttributes = responseDataMap != null ? (HashMap) responseDataMap.get("mailBoxAttributesMap") : this.mailboxAttrData;

				// Membership data is replaced only on the first call. Later pages keep the map
				// from the first response.
				if (this._first) {
					this.membershipData = (responseDataMap != null ? (HashMap) responseDataMap
							.get("membershipData") : this.membershipData);
				}

			}

			return mailboxAttributes;
	}

	private List<String> getListOfEXOAttributeFromSchema(boolean filterPrefix) {

			List representableExchangeOnlineAttributes = new ArrayList();
			try {
				List<String> attributeNames = getSchema("account").getAttributeNames();
				// This flag is set as a side effect. If the account schema is missing, it keeps
				// its previous value.
				this.isSharedMailboxAttrPresent = attributeNames.contains("sharedMailbox");
				for (String attrName : attributeNames) {
					if (attrName.startsWith("EXO_")) {
						// With filterPrefix, "EXO_Alias" becomes "Alias". Without it, the full
						// name is kept.
						attrName = filterPrefix ? attrName.substring("EXO_".length()) : attrName;
						representableExchangeOnlineAttributes.add(attrName);
					}
				}
			} catch (SchemaNotDefinedException snde) {
				this.logger.error(() -> "Schema for object type account not found");
			}
			// Returns null rather than an empty list when no EXO_ attributes exist.
			List attrList = representableExchangeOnlineAttributes.size() > 0 ? representableExchangeOnlineAttributes
					: null;
			return attrList;
	}

	/**
	 * Method used in aggregation and GetObject Creates a user object with uniformly
	 * formatted values/object(s) to be used by IIQ Parameters: Map with the user
	 * data User object
	 *
	 * Returns: Map containing the user data in an Object with attributes in
	 * Object(s)
	 */
	private Map<String, Object> buildUserObject(Map<String, Object> userMap) throws Exception {

		this.logger.debug(() -> "Enter buildUserObject");

		// Check if the customer requested the AssignedPlans and license
		if ((this._schemaAttributes.contains("assignedPlans")) || (this._schemaAttributes.contains("assignedLicenses")))
			userMap = getLicense(userMap, false);

		// Check if the group membership and role is requested for the user
		if (((this._schemaAttributes.contains("groups")) || (this._schemaAttributes.contains("roles"))
				|| (this._schemaAttributes.contains("servicePrincipals"))) && (!this.configDetails.isSkipMemberships())) {
			// License, membership and risk data are merged before the schema filter below, so they
			// are kept only if the schema asks for them.
			userMap = processGroupMembership(userMap);
		}

		if ((isRiskyUserAttributesAddedInAccountSchema()) && (!Util.isEmpty(this.riskyUsersMap))) {
			if ((userMap.get("userPrincipalName") != null)
					&& (this.riskyUsersMap.get(userMap.get("userPrincipalName")) != null)) {
				// Risk data is keyed by userPrincipalName. A user with no principal name or no
				// entry gets nothing added.
				userMap.putAll(this.riskyUsersMap.get(userMap.get("userPrincipalName")));
			}
		}

		// The keys are copied so that entries can be removed while looping.
		List<String> userKeys = new ArrayList(userMap.keySet());
		for (String key : userKeys) {
			// Drops any key that is in neither the account schema nor the B2C attribute list, and
			// any key whose value is null.
			if ((!this._schemaAttributes.contains(key)) && (!this.b2cSchemaAttributes.contains(key))) {
				userMap.remove(key);
			} else if (userMap.get(key) == null) {
				userMap.remove(key);
			}
		}

		// B2C attributes are renamed to their mapped names after filtering, so the new names need
		// not be in the schema.
		for (String b2cAttribute : this.b2cSchemaAttributes)
			if (userMap.containsKey(b2cAttribute)) {
				Object attributeValue = userMap.get(b2cAttribute);
				userMap.remove(b2cAttribute);
				userMap.put(this.b2cSchemaAttributesMap.get(b2cAttribute), attributeValue);
			}

		// The manager arrives as a map. It is replaced by its userPrincipalName, or removed when
		// that is empty.
		if (userMap.containsKey("manager")) {
			Map managerValue = (Map) userMap.get("manager");
			String managers = (String) managerValue.get("userPrincipalName");

			if (Util.isNotNullOrEmpty(managers))
				userMap.put("manager", managers);
			else {
				userMap.remove("manager");
			}
		}

		if (userMap.containsKey("accountEnabled")) {
			// Null values were removed above, so the unboxing never sees null here. IIQDisabled is
			// set only when accountEnabled is a schema attribute.
			userMap.put("IIQDisabled", !(Boolean) userMap.get("accountEnabled"));
		}

		this.logger.debug(() -> "Exit buildUserObject");
		return userMap;
	}

	/**
	 * Method: isRiskyUserAttributesAddedInAccountSchema Validates if the Risky User
	 * attributes are defined in the Account Schema
	 *
	 * Returns: true if Risky User Attributes present in the Schema otherwise false
	 */
	private boolean isRiskyUserAttributesAddedInAccountSchema() {
		boolean riskyUserAttributes = false;
		if ((this._schemaAttributes.contains("riskLevel")) || (this._schemaAttributes.contains("riskState"))
				|| (this._schemaAttributes.contains("riskDetail"))
				|| (this._schemaAttributes.contains("riskLastUpdatedDateTime"))) {
			riskyUserAttributes = true;
		}
		return riskyUserAttributes;
	}

	public AccessToken generateAccessToken(String resourceAPI, boolean forceRegenrate) throws Exception {
		new AccessToken();
		// Configuration is re-read from the attributes on every token request.
		initialize();
		this.tokenManager.setResourceAPI(resourceAPI);
		this.tokenManager.regenerateToken(forceRegenrate);
		return this.tokenManager.getAccessToken();
	}

	private void initialize() throws ConnectorException {
		this.logger.debug(() -> "Enter init");
		this.configDetails.setClientID(getStringAttribute("clientID"));
		this.configDetails.setClientSecret(getStringAttribute("clientSecret"));
		this.configDetails.setDomain(getStringAttribute("domainName"));
		this.configDetails.setAuthURL(getStringAttribute("authURL"));
		this.configDetails.setSamlRequestBody(getStringAttribute("samlRequestBody"));
		this.configDetails.setUsername(getStringAttribute("username"));
		this.configDetails.setPassword(getStringAttribute("password"));
		this.configDetails.setCertificate(getStringAttribute("clientCertificate"));
		this.configDetails.setPrivatekey(getStringAttribute("private_key"));
		this.configDetails.setPrivatekeyPassword(getStringAttribute("privateKeyPassword"));
		this.configDetails.setRefreshToken(getStringAttribute("refresh_token"));

		Map tokenURLs = new HashMap();

		String tokenURL = getStringAttribute("msgraphTokenURL");
		if (Util.isNotNullOrEmpty(tokenURL)) {
			tokenURLs.put("msGraph", tokenURL);
		}

		tokenURL = getStringAttribute("azureadTokenURL");
		if (Util.isNotNullOrEmpty(tokenURL)) {
			tokenURLs.put("azureADGraph", tokenURL);
		}

		String pageSize = getStringAttribute("pageSize");
		// A value of "100" gives 100. An empty or absent value keeps the current field value.
		// Non-numeric text throws NumberFormatException.
		this._pageSize = (Util.isNotNullOrEmpty(pageSize) ? Integer.parseInt(pageSize) : this._pageSize);
		this.configDetails.setPageSize(this._pageSize);

		this.configDetails.setUseMSGraphAPI(getBooleanAttribute("useMSGraphAPI"));

		String apiVersion = getStringAttribute("api-version");

		// With MS Graph enabled, the api-version read above is discarded in favour of
		// msgraph-api-version.
		if (this.configDetails.getUseMSGraphAPI()) {
			apiVersion = getStringAttribute("msgraph-api-version");
			apiVersion = Util.isNotNullOrEmpty(apiVersion) ? apiVersion : DEFAULT_MSGRAPH_VERSION;
			this.configDetails.setAPI("msGraph");
		} else {
			apiVersion = Util.isNotNullOrEmpty(apiVersion) ? apiVersion : DEFAULT_API_VERSION;
		}

		this.configDetails.setApiVersion(apiVersion);

		String createAccountTimelag = getStringAttribute("createAccountTimelag");
		// Same rule as pageSize: when the attribute is empty or absent, the field keeps its
		// current value.
		this._createAccountTimelag = (Util.isNotNullOrEmpty(createAccountTimelag)
				? Integer.parseInt(createAccountTimelag)
				: this._createAccountTimelag);
		this.configDetails.setCreateAccountTimelag(this._createAccountTimelag);

		String createGroupTimelag = getStringAttribute("createGroupTimelag");
		this.configDetails.setCreateGroupTimelag(
				Util.isNotNullOrEmpty(createGroupTimelag) ? Integer.parseInt(createGroupTimelag)
						: this.defaultCreateGroupTimelag);

		// When the attribute is absent, the previously held list is passed on unchanged.
		if (getListAttribute("retryableErrorsOnAgg") != null) {
			this._retryableErrorsOnAgg = getListAttribute("retryableErrorsOnAgg");
		}

		this.configDetails.setRetryableErrorsOnAgg(this._retryableErrorsOnAgg);

		if (getListAttribute("provisioningRetryErrors") != null) {
			this.configDetails.setProvisioingRetryErrors(getListAttribute("provisioningRetryErrors"));
		}

		String maxRetryCont = getStringAttribute("maxRetryCount");
		this._maxReadRetryCount = (Util.isNotNullOrEmpty(maxRetryCont) ? Integer.parseInt(maxRetryCont)
				: this._maxReadRetryCount);
		this.configDetails.setMaxRetryCount(this._maxReadRetryCount);

		// Max read timeout
		String strMaxReadTimeout = getStringAttribute("maxReadTimeout");
		this._maxReadTimeout = (Util.isNotNullOrEmpty(strMaxReadTimeout) ? Integer.parseInt(strMaxReadTimeout)
				: this._maxReadTimeout);
		this.configDetails.setMaxReadTimeout(this._maxReadTimeout);

		String strReturnNullROAfter = getStringAttribute("returnNullROAfter");
		this.returnNullROAfter = (Util.isNotNullOrEmpty(strReturnNullROAfter) ? Integer.parseInt(strReturnNullROAfter)
				: this.returnNullROAfter);
		this.configDetails.setReturnNullROAfter(this.returnNullROAfter);

		String teamsConf = getStringAttribute("teamsConfiguration");
		if (Util.isNotNullOrEmpty(teamsConf)) {
			this.configDetails.setTeamsConfiguration(teamsConf);
		}
		AbstractIQserviceConnector.IQServiceInfo iqservice = getIQServiceInfoInstance();

		this.configDetails.setIqserviceHost(iqservice.getIQServiceHost());
		this.configDetails.setIqservicePort(iqservice.getIQServicePort());

		this.configDetails.setContinueOnError(getBooleanAttribute("continueOnError"));

		this.configDetails.setAggregateAllGroups(getBooleanAttribute("aggregateAllGroups"));

		this.configDetails.setManageO365Groups(getBooleanAttribute("manageO365Groups"));

		this.configDetails.setSkipMailEnabledGroup(getBooleanAttribute("skipMailEnabledGroup"));

		this.configDetails.setB2CTenant(getBooleanAttribute("isB2CTenant"));

		this.configDetails.setManageExchangeOnline(getBooleanAttribute("manageExchangeOnline"));

		boolean fetchB2CMembership = getBooleanAttribute("fetchB2CMemberships");
		// Memberships are skipped only for a B2C tenant that has not asked to fetch them. Non-B2C
		// tenants always fetch memberships.
		boolean skipMemberships = (!fetchB2CMembership) && (this.configDetails.isB2CTenant());
		this.configDetails.setSkipMemberships(skipMemberships);

		String grantType = getStringAttribute("grantType");
		this.logger.info(() -> new StringBuilder().append("Selected Grant Type : ").append(grantType).toString());
		if (Util.isNotNullOrEmpty(grantType)) {
			this.configDetails.setGrantType(grantType);
		}

		// Saved token info brings its own hash from tokenHash. Otherwise the hash is taken from
		// the configuration as filled so far.
		String tokenInfo = getStringAttribute("oauth_token_info");
		if (Util.isNotNullOrEmpty(tokenInfo)) {
			try {
				this.configDetails.setTokenInfo((Map) JsonUtil.parse(tokenInfo));
				this.configDetails.setConfigHash(getIntAttribute("tokenHash"));
			} catch (Exception e) {
				this.logger.info(() -> "OAuth Token Info Object parsing failed.");
			}
		} else {
			this.configDetails.setConfigHash(this.configDetails.hashCode());
		}

		this.iqserviceRequestID = getStringAttribute("IQServiceRequestId");

		this.configDetails.setEnableTokenReutilization(getBooleanAttribute("enableTokenReuse"));

		this.configDetails.setMakeOneRequestPerExchangeAttr(getBooleanAttribute("makeOneRequestPerExchangeAttr"));

		this.configDetails
				.setPerformGetObjectForEXOAttributes(getBooleanAttribute("performGetObjectForEXOAttributes"));

		this.configDetails.setEnableAzureManagement(getBooleanAttribute("enableAzureManagement"));

		String exchangeEnvName = getStringAttribute("ExchangeEnvironmentName");
		if (Util.isNotNullOrEmpty(exchangeEnvName)) {
			this.configDetails.setExchangeEnvironmentName(exchangeEnvName);
		}
		// Resource details and the token manager come last, after every configuration value is in
		// place.
		populateResourceDetails();
		this.tokenManager = AccessTokenManager.getTokenManager(this, this.configDetails);
	}

	/**
	 * Each endpoint falls back to the public cloud default when its attribute is null or empty.
	 * Scopes are the resource base plus "/.default".
	 */
	private void populateResourceDetails() {
		Map resourceMap = new HashMap();
		String azureADGraphResourceBase = getStringAttribute("azureADGraphResourceBase");
		String azureADGraphResource = Util.isNotNullOrEmpty(azureADGraphResourceBase) ? azureADGraphResourceBase : "https://graph.windows.net";
		azureADGraphResourceBase = Util.isNotNullOrEmpty(azureADGraphResourceBase) ? azureADGraphResourceBase : "https://graph.windows.net";
		resourceMap.put("azureADGraphResourceBase", azureADGraphResourceBase);
		resourceMap.put("azureADGraphResource", azureADGraphResource);
		resourceMap.put("azureADGraphScope", azureADGraphResource + "/.default");
		String msGraphResourceBase = getStringAttribute("msGraphResourceBase");
		String msGraphScope = Util.isNotNullOrEmpty(msGraphResourceBase) ? msGraphResourceBase + "/.default" : "https://graph.microsoft.com/.default";
		msGraphResourceBase = Util.isNotNullOrEmpty(msGraphResourceBase) ? msGraphResourceBase : "https://graph.microsoft.com";
		resourceMap.put("msGraphResourceBase",msGraphResourceBase);
		resourceMap.put("msGraphScope", msGraphScope);
		String azureADGraphTokenBase = getStringAttribute("azureADGraphTokenBase");
		azureADGraphTokenBase = Util.isNotNullOrEmpty(azureADGraphTokenBase) ? azureADGraphTokenBase + "/" : "https://login.windows.net/";
		resourceMap.put("azureADGraphTokenBase", azureADGraphTokenBase);
		String msGraphTokenBase = getStringAttribute("msGraphTokenBase");
		msGraphTokenBase = Util.isNotNullOrEmpty(msGraphTokenBase) ?  msGraphTokenBase + "/" : "https://login.microsoftonline.com/";
		resourceMap.put("msGraphTokenBase", msGraphTokenBase);
		String managementAPIResourceBase = getStringAttribute("managementAPIResourceBase");
		managementAPIResourceBase = (Util.isNotNullOrEmpty(managementAPIResourceBase) ? managementAPIResourceBase : "https://management.azure.com");
		String managementAPIScope = managementAPIResourceBase + "/.default";
		resourceMap.put("managementAPIScope", managementAPIScope);
		resourceMap.put("managementAPIResourceBase", managementAPIResourceBase);
		// Management API tokens come from the same token base as Microsoft Graph.
		resourceMap.put("managementAPITokenBase", msGraphTokenBase);
		configDetails.setResourceMap(resourceMap);
	}

	/**
	 * To fetch Assigned License and Assigned Plans
	 * @param groupsMap attributes of the object, updated in place
	 * @param useSkuId whether licenses and plans are reported by id instead of name
	 * @return the updated attribute map
	 */
	private Map<String, Object> getLicense(Map<String, Object> groupsMap, boolean useSkuId) {

		logger.debug(() -> {
			return "Enter getLicense";
		});

		List<String> licenseList = new ArrayList<String>();
		List<String> assignedPlansByName = new ArrayList<String>();
		Map<String, String> assignedLicenseId = new HashMap<String, String>();
		List<Map<String, Object>> planId = null;
		Map<String, String> planObjectIdToNameMap = new HashMap<String,String>();
		Map<String, String> disabledLicenseWithSplan = new HashMap<String, String>();

		if(groupsMap.containsKey("assignedLicenses"))
		{

			planId = (List<Map<String, Object>>) groupsMap.get("assignedLicenses");
			List<String> disabledAssignedLicenses = new ArrayList<String>();
			List<String> skuId = new ArrayList<String>();
			List<String> skuIdWithSplan = new ArrayList<String>();
			Map<String, List<String>> disabledLicensePlansByLicenseName = new HashMap<String, List<String>>();
			if(!Util.isEmpty(planId))
			{

			for (Map<String, Object> licenseObjectMap : planId) {

				// Only SKUs with a resolvable name are recorded for the later plan lookups.
				String skuIdTemp = (String) licenseObjectMap.get("skuId");
				String license = getSkuName(skuIdTemp);
				if (Util.isNotNullOrEmpty(license))
				{
					assignedLicenseId.put(skuIdTemp, license);
				}

				// report the SKU id instead of the name
				if(useSkuId) {
					license = skuIdTemp;
				}

				licenseList.add(license);

				if (licenseObjectMap.get("disabledPlans") != null) {

					List<String> temp = (ArrayList<String>) licenseObjectMap.get("disabledPlans");
					disabledLicensePlansByLicenseName.put(license, temp);
					if (temp.size() > 0) {

						for (String s : temp) {

							if (Util.isNotNullOrEmpty(s)) {
								skuId = getPlanName(assignedLicenseId, s, skuIdTemp, null);

								if(!Util.isEmpty(skuId)) {
									if(useSkuId) {
										for(int i=0;i<skuId.size();i++) {
											planObjectIdToNameMap.put(skuId.get(i), s);
											skuIdWithSplan.add(s);
										}
										disabledAssignedLicenses.addAll(skuIdWithSplan);
									}else {
										disabledAssignedLicenses.addAll(skuId);
									}
								}

								if(Util.isNotNullOrEmpty(skuIdTemp))
								{
									// Maps disabled plan id to SKU id. A plan disabled under
									// several licenses keeps the last SKU seen.
									disabledLicenseWithSplan.put(s, skuIdTemp);
								}
							}
						}
					}
				}
			}
			// Left untouched when the list was null or empty. Otherwise removed when absent from
			// the schema or when nothing was collected.
			if (_schemaAttributes.contains("assignedLicenses") && licenseList.size()>0) groupsMap.put("assignedLicenses", licenseList);
			else groupsMap.remove("assignedLicenses");

			if (_schemaAttributes.contains("disabledPlans") && disabledAssignedLicenses.size()>0) {
				groupsMap.put("disabledPlans", disabledAssignedLicenses);

				groupsMap.put("disabledLicensePlanMap", disabledLicensePlansByLicenseName);
			}
			}
		}

		// The assigned-plans pass below resolves names through assignedLicenseId and
		// disabledLicenseWithSplan, so it must run after the assignedLicenses pass has filled
		// them.
		planId = null;
		if(groupsMap.containsKey("assignedPlans"))
		{
			List<String> skuId = new ArrayList<String>();

			planId = (List<Map<String, Object>>) groupsMap.get("assignedPlans");
			List<String> assignedPlans = new ArrayList<String>();
			if(!Util.isEmpty(planId))
			{
				for (Map<String, Object> licenseObjectMap : planId) {
					String servicePlanId = (String) licenseObjectMap.get("servicePlanId");
					skuId = getPlanName(assignedLicenseId, servicePlanId, null, disabledLicenseWithSplan);

					// Names are copied before the SKU-id branch so both forms are available below.
					List<String> skuNames = new ArrayList<String>(skuId);
					List<String> skuIdBy4 = new ArrayList<String>();

					if(!Util.isEmpty(skuId)&& Util.isNotNullOrEmpty(servicePlanId)) {
						if(useSkuId) {
							for(int i=0;i<skuId.size();i++) {
								planObjectIdToNameMap.put(skuId.get(i), servicePlanId);
								skuIdBy4.add(servicePlanId);
							}
						}


					// Only plans whose capabilityStatus is "Enabled" are kept, compared
					// case-insensitively. assignedPlanByName always gets names, even when SKU ids
					// are reported.
					if (licenseObjectMap.containsKey("capabilityStatus")
							&& licenseObjectMap.get("capabilityStatus").toString().equalsIgnoreCase("Enabled")) {
						if(useSkuId) {
							assignedPlans.addAll(skuIdBy4);
						}else {
							assignedPlans.addAll(skuNames);
						}

						assignedPlansByName.addAll(skuNames);
					}
					}
				}
				// An empty or missing plan list leaves the key as returned.
				if (_schemaAttributes.contains("assignedPlans") && assignedPlans.size()>0) groupsMap.put("assignedPlans", assignedPlans);
				else groupsMap.remove("assignedPlans");
			}
		}

		// provisionedPlans is always dropped from the result.
		if(groupsMap.containsKey("provisionedPlans")){
			groupsMap.remove("provisionedPlans");
		}

		if(!Util.isEmpty(assignedPlansByName)) {
			groupsMap.put("assignedPlanByName", assignedPlansByName);
			logger.debug(() -> {
				return "ASSINGED_PLANS_BYNAME added to map";
			});
		}
		// Put even when empty, whenever SKU ids are reported.
		if(useSkuId) {
			groupsMap.put("planIdToNameMap",planObjectIdToNameMap);
		}

		logger.debug(() -> {
			return "Exit getLicense";
		});

		return groupsMap;
	}

	private Map<String, Object> processGroupMembership(Map<String, Object> groupDetailsMap) throws Exception {

		logger.debug(() -> {
			return "Enter processGroupMembership";
		});

		String groupMembershipSkipToken = null;
		ArrayList entitlementAttributesValue = new ArrayList<>();
		ArrayList roleAttributeValue = new ArrayList<>();
		ArrayList spnAttributeValue = new ArrayList<>();
		boolean spnMembershipFetched = false;
		// The accumulators live outside the loop, so values from every page are merged. The loop
		// ends when a response has no nextLink.
		do {
			String userId = (String) groupDetailsMap.get("objectId");
			RequestDetails apiRequest = getRequestDetails("groupMembership", userId);
			String requestEndpoint = apiRequest.getEndpoint();

			if (Util.isNotNullOrEmpty(groupMembershipSkipToken)) {

				logger.debug(() -> {
					return "Skip token is not null, fetching next page";
				});

				// The skip token is appended with "&", so the endpoint must already hold a query
				// string.
				requestEndpoint += "&" + "$skiptoken=" + groupMembershipSkipToken;
			}

			// With no objectId no request is made, the skip token stays null, and the loop runs
			// only once.
			if (Util.isNotNullOrEmpty(userId)) {

				try {
					String id = null;
					String type = null;

					processReadRequest(requestEndpoint);

					// The response is copied out of _jsonObject because the service principal read
					// below replaces it.
					Map<String, Object> membershipMap = new HashMap<String, Object>(_jsonObject);

					List<Map<String, String>> membershipList = null;

					//Processing memberOf group Membership

					membershipList = (List<Map<String, String>>) membershipMap.get("value");
					if (!Util.isEmpty(membershipList)) {

						Map<String, String> groupsMap;
						for (Iterator iterator = membershipList.iterator(); iterator.hasNext(); ) {
							groupsMap = (Map<String, String>) iterator.next();
							id = groupsMap.get("id");
							type = groupsMap.get("@odata.type");

							// To fetch only group obj attribute and not Role
							if (_schemaAttributes.contains("groups") && type.equalsIgnoreCase("#microsoft.graph.group") && isValidGroup(groupsMap)) {
								entitlementAttributesValue.add(id);
							}
							// To fetch only Role object attribute and not group
							if (_schemaAttributes.contains("roles") && type.equalsIgnoreCase("#microsoft.graph.directoryRole")) {
								roleAttributeValue.add(groupsMap.get("displayName"));
							}
						}
					}

					//to get nextlink/skiptoken
					if (membershipMap.containsKey("@odata.nextLink") && membershipMap.get("@odata.nextLink").toString() != null) {
						groupMembershipSkipToken = getSkipToken(membershipMap.get("@odata.nextLink").toString());
					} else {
						groupMembershipSkipToken = null;
					}

					if (!Util.isEmpty(entitlementAttributesValue)) {
						logger.debug(() -> {
							return "Number of group membership fetched so far:" + entitlementAttributesValue.size();
						});
					}

					// Fetch service principal memberships

					if (_schemaAttributes.contains("servicePrincipals") && !spnMembershipFetched)
					{
						// This read is not paged, so it runs only on the first membership page.
						spnMembershipFetched = true;
						RequestDetails apiRequestForSPN = getRequestDetails("servicePrincipalMembership", userId);

						processReadRequest(apiRequestForSPN.getEndpoint());

						membershipMap = new HashMap<String, Object>(_jsonObject);
						membershipList = (List<Map<String, String>>) membershipMap.get("value");

						if (!Util.isEmpty(membershipList)) {

							Map<String, String> groupsMap;
							for (Iterator iterator = membershipList.iterator(); iterator.hasNext(); ) {
								groupsMap = (Map<String, String>) iterator.next();
								spnAttributeValue.add(groupsMap.get("resourceId"));
							}
						}
					}
				} catch (IOException ioe) {
					logger.error(() -> {
						return "Error occurred while processing groupMembership";
					}, ioe);
				} catch (Exception e) {
					// Flagged parse errors are logged and the flag is reset so the next read
					// starts clear. Every other exception propagates.
					if (_isParseException) {
						logger.error(() -> {
							return "Error occurred while processing groupMembership";
						}, e);
						_isParseException = false;
					} else {
						throw e;
					}
				}
			}
		} while (Util.isNotNullOrEmpty(groupMembershipSkipToken));

		// Attributes are set only when non-empty, so existing values are otherwise left as they
		// were.
		if (entitlementAttributesValue.size() > 0) groupDetailsMap.put("groups", entitlementAttributesValue);
		if (roleAttributeValue.size() > 0) groupDetailsMap.put("roles", roleAttributeValue);
		if (spnAttributeValue.size() > 0) groupDetailsMap.put("servicePrincipals", spnAttributeValue);

		logger.debug(() -> {
			return "Exit processGroupMembership";
		});

		return groupDetailsMap;
	}

	private boolean isValidGroup(Map groupsMap) {

		boolean include = false;

		// Both flags are unboxed, so each group entry must carry mailEnabled and securityEnabled
		// or this throws.
		boolean	mailEnabled = (Boolean) groupsMap.get("mailEnabled");
		boolean	securityEnabled = (Boolean) groupsMap.get("securityEnabled");
		List<String> groupTypes = (List<String>) groupsMap.get("groupTypes");

		// Aggregate-all overrides every other rule. Otherwise pure security groups are always
		// kept, mail-enabled security groups are kept unless skipped by config, and "Unified"
		// groups are kept only when O365 groups are managed. A group with mailEnabled=true and
		// securityEnabled=false that is not Unified is dropped.
		if (configDetails.isAggregateAllGroups()) {
			include = true;
		} else if ((!configDetails.isSkipMailEnabledGroup()
				&& mailEnabled && securityEnabled)
				|| (configDetails.isManageO365Groups() && !Util.isEmpty(groupTypes)
				&& groupTypes.contains("Unified"))
				|| (!mailEnabled && securityEnabled)) {

			include = true;
		}
		return include;
	}

   private static JoinPoint.StaticPart ajc$tjp_47;
   private static JoinPoint.StaticPart ajc$tjp_48;
   private static JoinPoint.StaticPart ajc$tjp_234;
   private static JoinPoint.StaticPart ajc$tjp_235;
   private static JoinPoint.StaticPart ajc$tjp_236;
   private static JoinPoint.StaticPart ajc$tjp_237;
   private static JoinPoint.StaticPart ajc$tjp_238;
   private static JoinPoint.StaticPart ajc$tjp_239;
   private static JoinPoint.StaticPart ajc$tjp_240;
   private static JoinPoint.StaticPart ajc$tjp_241;
   private static JoinPoint.StaticPart ajc$tjp_242;

   /**
    * Reshapes one group record in place and returns the same map. It renames several attributes,
    * derives teamsEnabled and appRoles, then keeps only the non-null attributes named in
    * _schemaAttributes. As a side effect it records the group's first app role id in spnAppRoles.
    */
   private Map<String, Object> buildGroupObject(Map<String, Object> map) {
      JoinPoint point = Factory.makeJP(ajc$tjp_47, this, this, map);
      try {
         ajc$connector_common_logging_ConnectorTracingAspect$localAspectOf().traceMethodEntry(point);
         logger.debug(() -> {
            JoinPoint lambdaPoint = Factory.makeJP(ajc$tjp_234, null, null);
            try {
               ajc$connector_common_logging_ConnectorTracingAspect$localAspectOf().traceMethodEntry(lambdaPoint);
               String message = "Enter buildGroupObject";
               ajc$connector_common_logging_ConnectorTracingAspect$localAspectOf().traceMethodExit(lambdaPoint, message);
               return message;
            } catch (Throwable e) {
               ajc$connector_common_logging_ConnectorTracingAspect$localAspectOf().traceMethodThrow(lambdaPoint, e);
               throw e;
            }
         });
         // The renames run before the schema filter below, so the schema must list the new names
         // (objectId, dirSyncEnabled, lastDirSyncTime) for these values to survive. A key present
         // with a null value is not renamed and is dropped later.
         if (map.get("id") != null) {
            String nativeID = (String)map.get("id");
            map.remove("id");
            map.put("objectId", nativeID);
         }

         if (map.get("onPremisesSyncEnabled") != null) {
            Boolean dirSyncEnabled = (Boolean)map.get("onPremisesSyncEnabled");
            map.remove("onPremisesSyncEnabled");
            map.put("dirSyncEnabled", dirSyncEnabled);
         }

         if (map.get("onPremisesLastSyncDateTime") != null) {
            String lastDirSyncTime = (String)map.get("onPremisesLastSyncDateTime");
            map.remove("onPremisesLastSyncDateTime");
            map.put("lastDirSyncTime", lastDirSyncTime);
         }

         // teamsEnabled is always set, and is true only when the options list contains exactly
         // "Team". The schema filter below removes it again if the schema lacks it.
         if (map.get("resourceProvisioningOptions") != null) {
            List resourceProvisioningOptions = (List)map.get("resourceProvisioningOptions");
            if (resourceProvisioningOptions.contains("Team")) {
               map.put("teamsEnabled", true);
            } else {
               map.put("teamsEnabled", false);
            }
         } else {
            map.put("teamsEnabled", false);
         }

         List appRoleList = (List)map.get("appRoles");
         List appRoles = null;
         // When appRoles is not a schema attribute, the raw list stays in map until the filter
         // removes it, but spnAppRoles is still filled.
         boolean appRolesisSchemaAttr = this._schemaAttributes.contains("appRoles");
         if (appRolesisSchemaAttr) {
            appRoles = new ArrayList();
         }

         if (!Util.isEmpty(appRoleList)) {
            Iterator appRoleIterator = appRoleList.iterator();
            // Only the first app role of the group is remembered for the service principal
            boolean firstRole = true;

            while(appRoleIterator.hasNext()) {
               Map appRoleMap = (Map)appRoleIterator.next();
               if (firstRole) {
                  // The key is objectId, so the id rename above must happen first. A group without
                  // an id is keyed by whatever objectId the input already held, possibly null.
                  this.spnAppRoles.put((String)map.get("objectId"), (String)appRoleMap.get("id"));
                  firstRole = false;
               }

               if (appRolesisSchemaAttr) {
                  // A role with displayName "Reader" and id "abc" becomes "Reader : abc".
                  appRoles.add(appRoleMap.get("displayName") + " : " + (String)appRoleMap.get("id"));
               }
            }
         } else if (appRolesisSchemaAttr) {
            appRoles.add("Default : 00000000-0000-0000-0000-000000000000");
         }

         if (appRolesisSchemaAttr) {
            map.put("appRoles", appRoles);
         }

         // Drop attributes that are not in the schema or have no value
         ArrayList keySet = new ArrayList(map.keySet());
         // Iterating a copy of the keys lets entries be removed from map without a
         // ConcurrentModificationException.
         Iterator keyIterator = keySet.iterator();

         while(keyIterator.hasNext()) {
            String attributeName = (String)keyIterator.next();
            if (!this._schemaAttributes.contains(attributeName)) {
               map.remove(attributeName);
               continue;
            }

            if (map.get(attributeName) == null) {
               map.remove(attributeName);
               continue;
            }

            // Owner records are reduced to their userPrincipalName strings. Owners without one are
            // skipped, and an empty owner list stays as an empty list rather than being removed.
            if (attributeName.equalsIgnoreCase("owners")) {
               List ownersList = (List)map.get(attributeName);
               List owners = new ArrayList();
               if (!Util.isEmpty(ownersList)) {
                  Iterator ownerIterator = ownersList.iterator();

                  while(ownerIterator.hasNext()) {
                     Map ownerMap = (Map)ownerIterator.next();
                     if (ownerMap.get("userPrincipalName") != null) {
                        owners.add((String)ownerMap.get("userPrincipalName"));
                     }
                  }
               }

               map.put("owners", owners);
            }
         }

         logger.debug(() -> {
            JoinPoint lambdaPoint = Factory.makeJP(ajc$tjp_235, null, null);
            try {
               ajc$connector_common_logging_ConnectorTracingAspect$localAspectOf().traceMethodEntry(lambdaPoint);
               String message = "Exit buildGroupObject";
               ajc$connector_common_logging_ConnectorTracingAspect$localAspectOf().traceMethodExit(lambdaPoint, message);
               return message;
            } catch (Throwable e) {
               ajc$connector_common_logging_ConnectorTracingAspect$localAspectOf().traceMethodThrow(lambdaPoint, e);
               throw e;
            }
         });
         Map result = map;
         ajc$connector_common_logging_ConnectorTracingAspect$localAspectOf().traceMethodExit(point, map);
         return result;
      } catch (Throwable e1) {
         ajc$connector_common_logging_ConnectorTracingAspect$localAspectOf().traceMethodThrow(point, e1);
         throw e1;
      }
   }

   /**
    * Calls processRead until it returns false, retrying at most _maxReadRetryCount times after the
    * first call. Exhausted retries and any other exception except ObjectNotFoundException are
    * rethrown as ConnectorException. ObjectNotFoundException passes through unchanged.
    */
   private void processReadRequest(String urlString) throws IOException, ConnectorException {
      JoinPoint point = Factory.makeJP(ajc$tjp_48, this, this, urlString);
      try {
         ajc$connector_common_logging_ConnectorTracingAspect$localAspectOf().traceMethodEntry(point);
         boolean bRetry = false;
         int nRetryCount = 1;
         Map responseHeader = new HashMap();

         try {
            logger.debug(() -> {
               JoinPoint lambdaPoint = Factory.makeJP(ajc$tjp_236, null, null);
               try {
                  ajc$connector_common_logging_ConnectorTracingAspect$localAspectOf().traceMethodEntry(lambdaPoint);
                  String message = "Enter Process Read Request";
                  ajc$connector_common_logging_ConnectorTracingAspect$localAspectOf().traceMethodExit(lambdaPoint, message);
                  return message;
               } catch (Throwable e2) {
                  ajc$connector_common_logging_ConnectorTracingAspect$localAspectOf().traceMethodThrow(lambdaPoint, e2);
                  throw e2;
               }
            });

            // With _maxReadRetryCount of 3, processRead runs up to four times. With 0 it runs
            // once, and a true result goes straight to the exception below.
            for(bRetry = this.processRead(urlString); bRetry && nRetryCount <= this._maxReadRetryCount; bRetry = this.processRead(urlString)) {
               // When no response is present, the headers from the previous attempt are reused.
               if (this.httpResponse != null) {
                  responseHeader = this.httpResponse.getHeaders();
               }

               int sleepInterval;
               Random randomGenerator = new Random();
               // These copies are needed because the logging lambdas may only capture effectively
               // final locals, and nRetryCount and sleepInterval change on each pass.
               int tempCount = nRetryCount;
               logger.debug(() -> {
                  JoinPoint lambdaPoint = Factory.makeJP(ajc$tjp_237, (Object)null, (Object)null, (Object)Conversions.intObject(tempCount));
                  try {
                     ajc$connector_common_logging_ConnectorTracingAspect$localAspectOf().traceMethodEntry(lambdaPoint);
                     String message = "Applying retry mechanism : Retry count : " + tempCount;
                     ajc$connector_common_logging_ConnectorTracingAspect$localAspectOf().traceMethodExit(lambdaPoint, message);
                     return message;
                  } catch (Throwable e2) {
                     ajc$connector_common_logging_ConnectorTracingAspect$localAspectOf().traceMethodThrow(lambdaPoint, e2);
                     throw e2;
                  }
               });
               // Honour the server's retry-after seconds, otherwise back off exponentially with jitter
               if (responseHeader.containsKey(HEADER_RETRY_AFTER)) {
                  // The header holds seconds, possibly fractional: "1.5" gives 1500 ms. A
                  // non-numeric value throws NumberFormatException, which ends the retries through
                  // the generic catch below.
                  sleepInterval = (int)(Double.parseDouble((String)responseHeader.get(HEADER_RETRY_AFTER)) * 1000.0D);
               } else {
                  // Retry 1 sleeps 2000 to 3000 ms, retry 2 sleeps 4000 to 5000 ms, and retry 3
                  // sleeps 8000 to 9000 ms. The int result stays in range only up to retry 21.
                  sleepInterval = (1 << nRetryCount) * 1000 + randomGenerator.nextInt(1001);
               }

               int sleepTime = sleepInterval;
               logger.debug(() -> {
                  JoinPoint lambdaPoint = Factory.makeJP(ajc$tjp_238, (Object)null, (Object)null, (Object)Conversions.intObject(sleepTime));
                  try {
                     ajc$connector_common_logging_ConnectorTracingAspect$localAspectOf().traceMethodEntry(lambdaPoint);
                     String message = "Sleep Interval in milli seconds : " + sleepTime;
                     ajc$connector_common_logging_ConnectorTracingAspect$localAspectOf().traceMethodExit(lambdaPoint, message);
                     return message;
                  } catch (Throwable e2) {
                     ajc$connector_common_logging_ConnectorTracingAspect$localAspectOf().traceMethodThrow(lambdaPoint, e2);
                     throw e2;
                  }
               });

               try {
                  Thread.sleep((long)sleepInterval);
               } catch (InterruptedException interruptedException) {
                  logger.error(() -> {
                     JoinPoint lambdaPoint = Factory.makeJP(ajc$tjp_239, null, null);
                     try {
                        ajc$connector_common_logging_ConnectorTracingAspect$localAspectOf().traceMethodEntry(lambdaPoint);
                        String message = "Inside the catch block of while loop..";
                        ajc$connector_common_logging_ConnectorTracingAspect$localAspectOf().traceMethodExit(lambdaPoint, message);
                        return message;
                     } catch (Throwable e2) {
                        ajc$connector_common_logging_ConnectorTracingAspect$localAspectOf().traceMethodThrow(lambdaPoint, e2);
                        throw e2;
                     }
                  }, interruptedException);
               }

               ++nRetryCount;
            }

            // This is raised inside the try, so the generic catch wraps it into a
            // ConnectorException carrying this message.
            if (bRetry && nRetryCount > this._maxReadRetryCount) {
               throw new Exception("Exception occurred while trying to receive data from Server. Number of retries exceeded." + this.retrieveErrorMessage());
            }
         } catch (ObjectNotFoundException objectNotFoundException) {
            logger.error(() -> {
               JoinPoint lambdaPoint = Factory.makeJP(ajc$tjp_240, null, null);
               try {
                  ajc$connector_common_logging_ConnectorTracingAspect$localAspectOf().traceMethodEntry(lambdaPoint);
                  String message = "ObjectNotFoundException Exception occurred.  ";
                  ajc$connector_common_logging_ConnectorTracingAspect$localAspectOf().traceMethodExit(lambdaPoint, message);
                  return message;
               } catch (Throwable e2) {
                  ajc$connector_common_logging_ConnectorTracingAspect$localAspectOf().traceMethodThrow(lambdaPoint, e2);
                  throw e2;
               }
            }, objectNotFoundException);
            throw objectNotFoundException;
         } catch (Exception exception) {
            logger.error(() -> {
               JoinPoint lambdaPoint = Factory.makeJP(ajc$tjp_241, null, null);
               try {
                  ajc$connector_common_logging_ConnectorTracingAspect$localAspectOf().traceMethodEntry(lambdaPoint);
                  String message = "Exception occurred in processReadRequest.  ";
                  ajc$connector_common_logging_ConnectorTracingAspect$localAspectOf().traceMethodExit(lambdaPoint, message);
                  return message;
               } catch (Throwable e2) {
                  ajc$connector_common_logging_ConnectorTracingAspect$localAspectOf().traceMethodThrow(lambdaPoint, e2);
                  throw e2;
               }
            }, exception);
            throw new ConnectorException("Exception occurred in processReadRequest.  Error - " + this.getExceptionMessage(exception));
         }

         logger.debug(() -> {
            JoinPoint lambdaPoint = Factory.makeJP(ajc$tjp_242, null, null);
            try {
               ajc$connector_common_logging_ConnectorTracingAspect$localAspectOf().traceMethodEntry(lambdaPoint);
               String message = "Exit Process Read Request";
               ajc$connector_common_logging_ConnectorTracingAspect$localAspectOf().traceMethodExit(lambdaPoint, message);
               return message;
            } catch (Throwable e2) {
               ajc$connector_common_logging_ConnectorTracingAspect$localAspectOf().traceMethodThrow(lambdaPoint, e2);
               throw e2;
            }
         });
         ajc$connector_common_logging_ConnectorTracingAspect$localAspectOf().traceMethodExit(point, (Object)null);
      } catch (Throwable e1) {
         ajc$connector_common_logging_ConnectorTracingAspect$localAspectOf().traceMethodThrow(point, e1);
         throw e1;
      }
   }
	
	/**
	 * Performs a single GET request and decides whether it has to be retried.
	 *
	 * @param urlString Service URL
	 * @return		  true when the request should be retried.
	 */

	private boolean processRead( String urlString ) throws IOException, Exception {
		logger.debug( () -> "Enter processRead" );

		boolean bRetryRequest = false;

		try {

			// Process read
			int responseCode = processRequest(urlString, "GET", null, false);

			logger.debug(() -> "responseCode - " + responseCode);
			
			if ( responseCode == HttpURLConnection.HTTP_OK ) {
				bRetryRequest = false;
			} else if ( responseCode == HttpURLConnection.HTTP_UNAUTHORIZED ) {
				logger.debug(() -> "HTTP_UNAUTHORIZED occurred getOAuthToken again");

				// The token is regenerated before returning true, so the retried request uses the
				// new token.
				tokenManager.regenerateToken(true);

				logger.debug(() -> "After getOAuthToken ..");
			
				bRetryRequest = true;
			} else if ( RETRYABLE_RESPONSE_CODE.contains( responseCode ) ) {
				logger.debug(() -> "Received response code " + responseCode + ". Retrying...");
				bRetryRequest = true;
			}  else if ( responseCode == HttpURLConnection.HTTP_NOT_FOUND ) {
				logger.error( () -> "Object was not found" );
				throw new ObjectNotFoundException( );
			} else {
				
				if(httpResponse != null){
					responseErrorMsg = httpResponse.getResponse();
				}
				
				final String errorMsg = "Response Code - " + responseCode + " Error - " + responseCode + " " + retrieveErrorMessage();
				logger.error( () -> errorMsg );
				if(_objectType.equalsIgnoreCase("account") && errorMsg.contains("Invalid object identifier"))
					throw new ObjectNotFoundException();
				else
					throw new ConnectorException( errorMsg );
				
			}
		} catch ( ObjectNotFoundException objectNotFoundExp ) {
			logger.error( () -> "Object was not found", objectNotFoundExp );
			// Rethrown here so the general handler below cannot wrap it or turn it into a retry.
			throw objectNotFoundExp;
		} catch ( SocketTimeoutException ex ) {
			logger.error( () -> "Exception in reading " + urlString, ex );
			// Timeouts are always retried.
			bRetryRequest = true;
		} catch ( Exception e ) {
			if(_isParseException){
				logger.error( () -> "Parse exception occurred in reading. Retrying.. " + urlString, e );
				bRetryRequest = true;
				// Cleared so that a later, unrelated failure is not treated as a parse error.
				_isParseException = false;
			}else{
				logger.error( () -> "General exception in reading " + urlString, e );
			}
			// When a retry list is configured it alone decides: a message not in the list throws,
			// even after a parse exception was marked for retry.
			if ( !Util.isEmpty( _retryableErrorsOnAgg ) ) {
				if ( e.getMessage( ) != null && _retryableErrorsOnAgg.contains( e.getMessage( ) ) ) {
					bRetryRequest = true;
					logger.debug(  () -> "Retrying for " + e.getMessage( ) );
				} else {
					logger.debug( () -> "Non retryable error " + e.getMessage( ) );
					throw new ConnectorException( getExceptionMessage( e ) );
				}
			} else if ( !bRetryRequest ) {
				logger.error( () -> "Exception occured in processRead " + e.getMessage( ) );
				throw new ConnectorException( getExceptionMessage( e ) );
			}
		}

		logger.debug( () -> "Exit processRead" );
		return bRetryRequest;
	}

	/**
	 * Sends an update request and returns its response code.
	 * @param urlString Service URL
	 * @param requestType Request Type - e.g. GET/POST.
	 * @param paramBuffer Parameters for Post.
	 * @param isEncoded flag passed on to processRequest
	 *
	 * @return			 HTTP response code.
	 */
	private int processUpdateRequest( String urlString, String requestType, StringBuffer paramBuffer, boolean isEncoded ) throws Exception {
		logger.debug( () -> "Enter processUpdateRequest" );
		
		int responseCode = BAD_REQUEST_RESPONSE_CODE;

		responseCode = processRequest(urlString, requestType, paramBuffer, isEncoded);
		// Cleared after every update request, whatever the response code.
		_isAccessTokenCall = false;

		logger.debug( () -> "Exit processUpdateRequest" );
		return responseCode;
	}

    // Returns the HTTP status, or 0 with an exception raised; an HttpException that carries a
    // nonzero code is kept in responseErrorMsg and returned instead of thrown.
    private int processRequest(String urlString, String requestType, StringBuffer paramBuffer, boolean hasCredentials) throws Exception {
        logger.debug(()->"Enter processRequest");
        URL url = new URL(urlString);
        int responseCode = 0;
        HttpClientWrapper httpClientForToken = null;
        try {
        try {
            // Cleared first so that retrieveErrorMessage and the retry checks only see the outcome
            // of this call.
            httpResponse = null;
            this._jsonObject = null;
            responseErrorMsg = null;

            Map<String, Object> options = new HashMap<>();

            // Setting socket read timeout for GET requests
            if ("GET".equalsIgnoreCase(requestType)) {
                // _maxReadTimeout is in seconds, so 30 becomes 30000 ms; other request types keep
                // the client's default read timeout.
                options.put("http.socket.timeout", 1000 * _maxReadTimeout); //Time in milliseconds
            }
            if (hasCredentials) {
                // Credentialed requests get their own client for this call only, and it is closed
                // after the response is read.
                httpClientForToken = HttpClientWrapper.configure(url.getHost(), url.getPort(), false, null, null, options);
                httpResponse = httpClientForToken.execute(createRequest(urlString, requestType, paramBuffer, hasCredentials));

            } else {
                // The shared client is tied to one host and port, so a request to a different
                // endpoint closes the current connection first.
                if (!this._host.equalsIgnoreCase(url.getHost()) || this._port != url.getPort()) {
                    this._host = url.getHost();
                    this._port = url.getPort();

                    closeHTTPConnection();
                }

                if (_httpClient == null)
                    _httpClient = HttpClientWrapper.configure(url.getHost(), url.getPort(), false, null, null, options);

                httpResponse = _httpClient.execute(createRequest(urlString, requestType, paramBuffer, hasCredentials));
            }
        } catch (Exception e) {
            if (e instanceof HttpException) {
                responseErrorMsg = e.getMessage();
                responseCode = ((HttpException) e).getErrorCode();
                logger.info(()->"Response Code : " + ((HttpException) e).getErrorCode());
            }
            httpResponse = null;
            // A code of 0 means no HTTP status was obtained, so the failure cannot be retried by
            // status and is passed on.
            if (responseCode == 0) {
                logger.error(()->"Exception occurred while processing request ", e);
                throw e;
            }
        }

        Response res = null;
        if (httpResponse != null) {
            // The second argument tells the processor whether the URL points at the msGraph
            // resource base.
            res = ResponseProcessor.processResponse(httpResponse, urlString.contains(configDetails.getResourceBase("msGraph")), getSchema(_objectType).getAttributeNames(), _objectType);
            responseCode = httpResponse.getStatus();
            int code = responseCode;
            logger.debug(()->"responseCode - " + code);

        }

        // Only 200 and 201 bodies are kept as the parsed JSON result; any other status leaves
        // _jsonObject null.
        if (responseCode == HttpURLConnection.HTTP_OK || responseCode == HttpURLConnection.HTTP_CREATED) {
            Object _object = res.getResponse();
            if (_object != null) {
                _jsonObject = (Map)_object;
            }
        }
        } finally {
        if(httpClientForToken != null) {
            logger.debug(()->"Closing http Client For Token ");
            try {
                httpClientForToken.close();
            } catch (Exception e) {
                logger.error(()->new StringBuilder("Error while closing HTTP client for token ").append(getExceptionMessage(e)).toString());
            }
            httpClientForToken = null;
        }
        }

        logger.debug(()->"Exit processRequest");
        return responseCode;
    }


    /*
     * This method checks whether retry is required
     */
    private boolean shouldConnectorRetry(int responseCode,String errorMsg){
        boolean retryFlag = false;
        // Retries on any listed status code, or else when the error text contains one of the
        // configured retry phrases.
        if(RETRYABLE_RESPONSE_CODE.contains(responseCode)){
            retryFlag = true;
        }
        else if(errorMsg != null && configDetails.getProvisioingRetryErrors() != null){
            for(String retryError : configDetails.getProvisioingRetryErrors()){
                if(errorMsg.contains(retryError)){
                    retryFlag = true;
                    break;
                }
            }
        }
        return retryFlag;
    }

    public String retrieveErrorMessage() {
        logger.debug(()->"Entered retrieveErrorMessage");

        String errorMsg = null;
        Map errorObj = null;
        try {
            // A body captured from an HttpException takes priority over the body of a normal
            // response.
            if (responseErrorMsg != null) {
                errorObj = (Map)JsonUtil.parseJson(responseErrorMsg);
            } else if (httpResponse != null && httpResponse.getResponse() != null){
                errorObj = (Map) JsonUtil.parseJson(httpResponse.getResponse());
            }

            if (errorObj != null) {
                Object objErr = errorObj.get("error");
                Map msgObj = null;
                // "error" may be a plain string or an object; when it is neither, "odata.error" is
                // tried instead.
                if (objErr instanceof String) {
                    errorMsg = (String)objErr;
                } else {
                    msgObj = (Map)objErr;
                }

                if (msgObj == null)
                    msgObj = (Map)errorObj.get("odata.error");

                if (msgObj != null) {
                    Object obj = msgObj.get("message");
                    // "message" may be a plain string or an object whose text is under "value".
                    if (obj instanceof Map)
                        errorMsg = (String)((Map)obj).get("value");
                    else
                        errorMsg = (String)obj;
                }
            }
            logger.debug(()->"Exit retrieveErrorMessage");
        } catch(Exception e) {
            logger.error(()->new StringBuilder("Error occured while parsing response error object").append(" , error object:").append(this.responseErrorMsg).toString(),
                    e);
            errorMsg = responseErrorMsg;
        }
        // When the body has no recognizable message, the raw error body is returned as is.
        if (errorMsg == null && responseErrorMsg != null) {
            errorMsg = responseErrorMsg;
        }
        return errorMsg;
    }

    private int executeProvisioningRequest(String urlString, String requestType, StringBuffer paramBuffer, boolean encoded) throws Exception {
        int responseCode = BAD_REQUEST_RESPONSE_CODE;

        int retryCount = 0;

        //Request Processing Block
        responseCode = processRequest(urlString, requestType, paramBuffer, encoded);

        // Makes at most getMaxRetryCount() retries, so at most that many plus one requests in
        // total.
        while(shouldConnectorRetry(responseCode,responseErrorMsg) && retryCount < configDetails.getMaxRetryCount()){
            try{
                Thread.sleep(getRetryInterval(retryCount));
            }catch(InterruptedException e){
                logger.error(()->"Inside the catch block of while loop..",e);
            }
            responseCode = processRequest(urlString, requestType, paramBuffer, encoded);
            retryCount++;
        }
        //Retry Logic Ends
        return responseCode;
    }


    /*
     * Computes the wait before the next retry: the fixed interval if configured, otherwise
     * the Retry-After header or an exponential backoff with random jitter
     */
    private int getRetryInterval(int retryCount) {

        int sleepInterval = 0;
        Random randomGenerator = new Random();
        if(configDetails.isUseFixedRetryInterval()){
            sleepInterval = configDetails.getFixedRetryInterval();
        }
        else{
            // With no response, the empty map leaves no Retry-After header, so the exponential
            // backoff is used.
            Map responseHeader = new HashMap<>();
            if (httpResponse != null){
                responseHeader = httpResponse.getHeaders();
            }

            logger.debug(()->"Applying retry mechanism : Retry count : "+retryCount);
            if(responseHeader.containsKey(HEADER_RETRY_AFTER)){
                // Retry-After is given in seconds
                sleepInterval = (int) (Double.parseDouble((String)responseHeader.get(HEADER_RETRY_AFTER)) * 1000);
            }
            else{
                // Doubles per attempt with up to 1000 ms of jitter, for example 1000-2000 ms for
                // retry 0 and 4000-5000 ms for retry 2.
                sleepInterval = (1 << retryCount) * 1000 + randomGenerator.nextInt(1000 + 1);
            }
        }
        String logMsg = new StringBuilder("Sleep Interval : ").append(sleepInterval).toString();
        logger.debug(()->logMsg);
        return sleepInterval;
    }
	
	
	/**
	 * Method to prepare request for Azure AD. It sets the request headers and,
	 * for an access token call, appends the credential details from
	 * @configDetails to the request parameters
	 * 
	 * @param urlString -
	 *            URL String for API request
	 * @param requestType -
	 *            String name of the request type
	 * @param paramBuffer -
	 *            String parameter buffer to store API parameters
	 * @param hasCredentials -
	 *            Boolean value for is accessToken call
	 * @return httpUriRequest -
	 *         request wrapper holding the URL, headers and parameters
	 */
	private HttpRequestWrapper createRequest(String urlString, String requestType, StringBuffer paramBuffer,
			boolean hasCredentials) throws Exception {

		logger.debug(() -> "Entering createRequest");
		StringBuilder logMsg = new StringBuilder("url: ");
		logMsg.append(urlString).append(" requestType: ").append(requestType).append(" params: ")
				.append(checkOfSecretAttribute(paramBuffer));
		logger.debug(() -> logMsg.toString());

		URL url = new URL(urlString);


		HashMap<String, String> headers = new HashMap<String, String>();

		// This aliases the caller's buffer, so the credential fields appended below also end up in
		// the caller's paramBuffer.
		StringBuffer endpointBuffer = paramBuffer; 

		if (paramBuffer == null) {
			endpointBuffer = new StringBuffer();
		}

		headers.put("Accept", "application/json");
		if (hasCredentials) {
			headers.put("Content-Type", "application/x-www-form-urlencoded");
			if (_isAccessTokenCall) {
				// A token URL containing the msGraph token base gets a scope parameter; any other
				// token URL gets a resource parameter for azureADGraph.
				if(urlString.contains(this.configDetails.getTokenBase("msGraph"))){
					endpointBuffer.append("scope="+this.configDetails.getScope("msGraph"));
				}
				else{
					endpointBuffer.append("resource="+ this.configDetails.getResourceBase("azureADGraph"));
				}
				endpointBuffer.append("&client_id="+ this.configDetails.getClientID());
				endpointBuffer.append("&client_secret="+ this.configDetails.getClientSecret());
				endpointBuffer.append("&grant_type=client_credentials");
			}
		} else {
			// The order matters: msGraph is checked first, then managementAPI, and any other URL
			// falls back to azureADGraph. The resource API is set before getAccessToken is called.
			if(urlString.contains(this.configDetails.getResourceBase("msGraph"))){
				this.tokenManager.setResourceAPI("msGraph");
			}
			else if(urlString.contains(this.configDetails.getResourceBase("managementAPI"))){
				this.tokenManager.setResourceAPI("managementAPI");
			}
			else{
				this.tokenManager.setResourceAPI("azureADGraph");
			}
			headers.put("Authorization",
					"Bearer " + this.tokenManager.getAccessToken().getToken());
			headers.put("Content-Type", "application/json");
			// The changed-properties header is sent only for account delta aggregation. The
			// delta-token header below depends only on _fetchDeltaKey.
			if (_deltaAggregation && "account".equals(this._objectType)) {
				headers.put("ocp-aad-dq-include-only-changed-properties", "true");
			}
			if(_fetchDeltaKey){
				headers.put("ocp-aad-dq-include-only-delta-token", "true");
			}
		}

		// requestType must match a HttpRequestWrapper.Type constant name exactly, or valueOf
		// throws IllegalArgumentException.
		HttpRequestWrapper httpUriRequest = new HttpRequestWrapper(HttpRequestWrapper.Type.valueOf(requestType), url.toString() ,headers,endpointBuffer.toString(), this.successCodes);

		logger.debug(() -> "Exiting createRequest");

		return httpUriRequest;
	}


	/*
	 * While Doing Trace logging, check if attribute is Secret or password and mask the information
	 * 
	 */
	private String checkOfSecretAttribute(StringBuffer paramBuffer) {
			
		String paramVal = null;
		
		if(paramBuffer != null) {
			paramVal = paramBuffer.toString();
			String staticEncryptedAttr = this.getStringAttribute("encrypted");
			String[] encryptedAttr = staticEncryptedAttr.split(",");
			boolean SecretAttrExists= false;
			// Matching is by substring and covers only these two spellings of password, plus the
			// names listed in the "encrypted" attribute.
			if(paramVal.contains("password") || paramVal.contains("Password"))
				SecretAttrExists= true;
			else
				for(String attr : encryptedAttr){
					if (paramVal.contains(attr)) {
						SecretAttrExists= true;
						break;
					}
				}
						
			if(SecretAttrExists) {
				// One match masks the whole parameter string, not just the secret value.
				paramVal = "******";
			}
		}
			
		return paramVal;
	}
	
	
	
	
	/**
	 * Method to read the subscribed licenses and store them in the connector state.
	 */
	
	public void populateLicenseDetail() throws Exception {

		logger.debug(() -> "Enter populateLicenseDetail");
		
		RequestDetails apiRequest = getRequestDetails("populateLicense", null);
		this.processReadRequest(apiRequest.getEndpoint());
		Map objectMap = new HashMap(this._jsonObject);
		
		if(!Util.isEmpty(objectMap)) {
			
			List objectList = null;
			objectList = (List) objectMap.get("value");
			
			if (!Util.isEmpty(objectList)) {
				
				for (Object object : objectList) {
					Map licenseObject = (Map) object;
					this._licenseList.add(licenseObject);
				}
				
			}
		}
		
		
		// The state is set only when licenses were found, but it is saved either way.
		if(!Util.isEmpty(this._licenseList))
			this.setConnectorState("subscribedSkus", this._licenseList);
		this.saveConnectorState();
		
		logger.debug(() -> "Exit populateLicenseDetail");
		
	}

	
	/*
	 * Get Role Object ID for Role Assignment
	 * 
	 */
	
	public String getRoleId(String roleDisplayName) throws Exception {
		
		logger.debug(() -> "Enter getRoleId");
		String roleObjectId = null;
		RequestDetails req=this.getRequestDetails("getRole", null);
		this.processReadRequest(req.getEndpoint());
		Map objectMap = new HashMap(this._jsonObject);
		
		
		if (!Util.isEmpty(objectMap)) {
			List objectList = null;
			List<String> roleIdList = new ArrayList();
			objectList = (List) objectMap.get("value");
			
			if (!Util.isEmpty(objectList)) {
				
				for (Object object : objectList) {
					Map roleObject = (Map) object;
					String displayName= (String) roleObject.get("displayName");
					// The name match ignores case, and the first matching role wins. Returning
					// early skips the exit log. If no role matches, the method returns null.
					if(Util.isNotNullOrEmpty(displayName) && displayName.equalsIgnoreCase(roleDisplayName))
					{
						// MS Graph responses carry the key in "id"; otherwise it is read from
						// "objectId".
						if(this.configDetails.getUseMSGraphAPI())
							roleObjectId = (String) roleObject.get("id");
						else
							roleObjectId = (String) roleObject.get("objectId");
						return roleObjectId;
					}
						
					}

				}
			}

		
		
		
		logger.debug(() -> "Exit getRoleId");
		
		return roleObjectId;
	}
	
	 /**
     * Call backs to a provisioning plan.
     * Each request is evaluated and the appropriate action is taken.
     * 
     * @param plan A provisioning plan
     * 
     * @return Provisioning results
     * @throws ConnectorException
     */
	@Override
	public ProvisioningResult provision(ProvisioningPlan plan) throws ConnectorException, GeneralException {
		
	    logger.debug(() -> "Enter provision");
		initialize();
		ProvisioningResult connectionResult = new ProvisioningResult();
		
		if (plan != null)
        {
		    // Attempt to mask any attributes in the plan that is marked as secret
		    try
            {
                // The plan is logged through getLoggingPlan so secret attributes are masked; a
                // serialization failure is only logged and provisioning continues.
                final String LogPlan = getLoggingPlan(plan).toXml();                
                logger.info(() -> "provisioning plan: \n" + LogPlan);
            }
            catch (Throwable t)
            {
                logger.error(() -> "Unable to serialize plan");
            }

			
		    List requests = plan.getAllRequests();		 
			List<ProvisioningPlan.AccountRequest> tempAccRequest = new ArrayList<>();
		    boolean isPreScriptConfigured=false;
		    List<ProvisioningPlan.AttributeRequest> attrRequests;
				    
		  //Get Exclude Attributes List From Application Template Configuration	
		    List lstExcludeAttribute = (ArrayList)getListAttribute("excludeAttributesFromProvisioning");	
		    // Configured names are appended to whatever excludeAttributeList already holds, so
		    // repeated calls on the same instance add them again.
		    if(!Util.isEmpty(lstExcludeAttribute)){
			    for(String str : (List<String>)lstExcludeAttribute){
			    	excludeAttributeList.add(str);
			    }
		    }
		    			    		  
		    if ( requests != null ) {
		        for (Iterator requestIterator = requests.iterator(); requestIterator.hasNext(); ) {
		    
		            ProvisioningPlan.AbstractRequest req = (ProvisioningPlan.AbstractRequest)requestIterator.next();
		                      
		            ProvisioningResult result = null;
		            
		            try {				
							final String nativeID = req.getNativeIdentity();
							logger.info(() -> "Handling provisioning request for id:" + nativeID);
							
		        	    ProvisioningPlan.ObjectOperation op = req.getOp();
		        	    Map Data = new HashMap();
		        		
		                //Call Pre-Script
						//If PreScript is configured for the requested operation
		        	    IncludeRules(op != null ? op.toString() : ProvisioningPlan.ObjectOperation.Modify.toString(), Data);
		        	   
		        	    if(Data.containsKey("preScript"))
		        	    {
		        	            logger.debug(() -> "Application has PreScript configured for the requested operation");
		        	            
		        	            // The cleartext password is taken out and masked before the
		        	            // pre-script sees the request, then written back once the script
		        	            // returns.
		        	            String newPassword = getAndMaskPassword(req);
		        	    		Data.put("Request", req);
		        	    		RpcResponse iqserviceResponse = callIQService(Data, "runBeforeScript");
		        	    		
		        	    		if(iqserviceResponse!=null)
		        	    		{
		        	    		    Map responseAttrbutes = iqserviceResponse.getResultAttributes(); 
		        	    		          	    		    
		        	    		    if(!Util.isEmpty(responseAttrbutes) && responseAttrbutes.get("updated_request")!=null)
		        	    		    {
		        	    		    	// The pre-script may hand back a replacement request; only
		        	    		    	// an AccountRequest replacement sets the flag that
		        	    		    	// rewrites the plan at the end.
		        	    		    	req = (ProvisioningPlan.AbstractRequest)responseAttrbutes.get("updated_request");
		        	    		    	
		        	    		        if(req!=null && req instanceof ProvisioningPlan.AccountRequest)
		        	    		        {
		        	    		        	isPreScriptConfigured=true;
		        	    		        }
		        	    		    }
		        	    		    
		        	    		}
		        	    		
		        	    		// The password is restored on whichever request is now current,
		        	    		// which may be the pre-script's replacement.
		        	    		if(Util.isNotNullOrEmpty(newPassword))
		        	    		{
		        	    		    req.getAttributeRequest("password").setValue(newPassword);
		        	    		}
		        	    }	        	    
		            	            
		    		    // Schema and object type come from the possibly replaced request, not the
		    		    // one in the plan.
		    		    Schema schema = getSchema(req);
	        		    _objectType = schema.getObjectType();        
		        	    populateAttributeList(schema);     
		        	    
		        	    attrRequests = req.getAttributeRequests();
		        	    
		        	    if (op == ProvisioningPlan.ObjectOperation.Create) {
		        		    //Create Operation
		        	        result = create(req, attrRequests);
		        	    }
		        	    else if (op == null || op == ProvisioningPlan.ObjectOperation.Modify) {
		        	    	//Update Operation
		        				        	    	
		        	        result = update(req, attrRequests);
		        	    }
		        	    else if (op == ProvisioningPlan.ObjectOperation.Enable) {
		        	    	//Enbale Operation
		        	        result = enable(req);
		        	    }
		        	    else if (op == ProvisioningPlan.ObjectOperation.Disable) {
		        	    	//Disable Operation
		        	        result = disable(req);
		        	    }
		        	    else if (op == ProvisioningPlan.ObjectOperation.Delete) {
		        	    	//Delete Operation
		        	        result = delete(req);
		        	    }
		        	    else {
		        	        throw new ConnectorException("Cannot determine action for object request");
		        	    }
					    
					    // On failure, errors are checked in order and the loop stops at the first
					    // one shouldRetry accepts. No exception is passed, only the message text.
					    if(result!=null && result.getStatus()=="failed") {
							List errors = result.getErrors();
							// Retry if Error meets certain conditions
							for (Iterator errorIterator = errors.iterator(); errorIterator.hasNext();) {
								Message msg = (Message) errorIterator.next();
								if (shouldRetry(null, msg.getMessage(), result))
									break;
							}
						}
							    			    					    
					    req.setResult(result);
					    
				        //Call Post-Script
					    // If PostScript is configured for the requested operation
				        if(Data.containsKey("postScript"))
						{
						    logger.debug(() -> "Application has PostScript configured for the requested operation");
						    // The password is masked again before the request is handed to the
						    // post-script.
						    if(req.getAttributeRequest("password")!= null)
						    {
						    	req.getAttributeRequest("password").setValue("********");
						    }
						    
						    Data.put("Request", req);
						    RpcResponse iqserviceResponse = callIQService(Data, "runAfterScript");
						  
						    if(iqserviceResponse!=null)
						    {
							    Map responseAttrbutes = iqserviceResponse.getResultAttributes(); 
							    if(!Util.isEmpty(responseAttrbutes) && responseAttrbutes.get("updated_request")!=null)
							    {
							    	// A post-script replacement is what the finally block
							    	// collects, so it reaches the plan only when the pre-script
							    	// flag is set.
							    	req = (ProvisioningPlan.AbstractRequest)responseAttrbutes.get("updated_request");
							    }
							    
							    if(iqserviceResponse.hasMessages())
							    {
								    List resultMessages = iqserviceResponse.getMessages();
								    for (Iterator resultIterator = resultMessages.iterator(); resultIterator.hasNext();){
								        // Each non-empty post-script message becomes a warning on
								        // this request's result.
								        String warn = (String)resultIterator.next();
								        if (Util.isNotNullOrEmpty(warn)) {
								        	result.addWarning(warn);
								        }
								    }
							    }
						    }
					    }
				        
				        // Each request overwrites this, so the method returns only the last
				        // request's result. Every request also carries its own result through
				        // setResult.
				        connectionResult = result;      
				    
	            }
		        catch (Throwable t) {		            		            
		            // Any failure, including the unknown-operation exception, becomes a failed
		            // result on that request, and the loop goes on with the next request.
		            result = new ProvisioningResult();
		            result.addError(t);
		            shouldRetry(null, t.getMessage(), result);		            
		            req.setResult(result);
		            connectionResult = result;
		        }
				finally {					
					// Collect account requests so they can be set back on the plan
					if (req != null && req instanceof ProvisioningPlan.AccountRequest) {
						tempAccRequest.add((ProvisioningPlan.AccountRequest) req);
					}
			        // The connection is closed after every request. For a create, close also runs
			        // earlier in create's own finally.
			        close();
				}
		    }
		    
			// Replace the plan's account requests with the ones possibly updated by the pre-script
			if (isPreScriptConfigured) {
				plan.setAccountRequests(tempAccRequest);
				isPreScriptConfigured = false;
			}
		    
		}
		else {
		    logger.error(() -> "ProvisioningPlan dose not contain request object");
		    throw new ConnectorException("ProvisioningPlan dose not contain request object");        
		}
    }
    else{
	    logger.error(() -> "ProvisioningPlan is null");
	    throw new ConnectorException("ProvisioningPlan is null");
	}
	logger.debug(() -> "Exit provision");    
    return connectionResult;
	}
	
	
	/**
	 * Masks the password attribute in place and returns its previous value, or null when the
	 * request has no password attribute.
	 */
	private String getAndMaskPassword(ProvisioningPlan.AbstractRequest req)
	{
	    ProvisioningPlan.AttributeRequest pwdReq = req.getAttributeRequest("password");
	    String newPassword = null;
	    if (pwdReq != null)
	    {
    		newPassword = (String) pwdReq.getValue();
    		pwdReq.setValue("********");
	    }
	    return newPassword;
	}
	
    /**
     * Creates a new object with the attributes provided by the
     * list of AttributeRequest objects. 
     * 
     * @param req The request of the object to create.
     * @param attrRequests List of AttributeRequests.  
     * @return A ProvisioningResult
     * @throws ObjectAlreadyExistsException
     * @throws UnsupportedOperationException
     * @throws ConnectorException
     * 
     * ConnectorException is thrown for general errors.
     */
    public ProvisioningResult create(ProvisioningPlan.AbstractRequest req, List<ProvisioningPlan.AttributeRequest> attrRequests) throws ConnectorException, ObjectAlreadyExistsException, UnsupportedOperationException
    {
        ProvisioningResult result = new ProvisioningResult();
        try {
            logger.debug(() -> "Enter create");
            Schema schema = getSchema(req);
            _objectType = schema.getObjectType();  
            
            setOperation("create");
            
            String objectID ="";
            
			// Object types other than account and group leave an empty result. It has no object,
			// so the create ends with the null-object warning below.
			if(_objectType.equalsIgnoreCase("account"))
			{
			    //create account
				result =   createAccount(req,attrRequests);
			}
			else if(_objectType.equalsIgnoreCase("group"))
			{
			    //create group
				result =   createGroup(req,attrRequests);
			}
            
            // Get object id to set 
            branobex.object.ResourceObject object = result.getObject();
            
            if(object!=null){
            	//Get Identity attribute after successful create operation
            	objectID = object.getIdentity();
            	
        		if(Util.isNotNullOrEmpty(objectID)) 
            	{
            		//Set Id on Request if Account Request
        			if(_objectType.equalsIgnoreCase("account")) 
        				req.setNativeIdentity(objectID);
            		
                	// Log the created object
    				final String objectData = object.toMap().toString();
    				logger.debug(() -> objectData);
    			}
            	else
            	{
            		logger.debug(() -> "Identity attribute is null or empty for newly created object");	
            	}
            }
            else{
            	logger.debug(() -> "Get operation after create, returned null");
            	result.addWarning("Get operation after create, returned null");
            }
            
        }

        catch (ObjectAlreadyExistsException exp) 
        {
            logger.error(() -> "Object alredy exists.", exp);
            // Rethrown unchanged, and provision then records it as a failed result on the request.
            throw exp; 
        }
        catch (Exception e) {
        	final String message = getExceptionMessage(e);
        	logger.error(() -> "Exception occurred.  " + message, e);

        	//Retry if Error meets certain conditions
        	if(shouldRetry(e, message, result)) {
				req.setResult(result);        		
				return result;
        	}
        	else {
        		throw new ConnectorException("Exception occurred.  Error message - " + message);
        	}
        }
        finally
        {
            close();
        }       
        logger.debug(() -> "Exit create" );
        return result;
    }

	
	/**
	 *  Method to prepare parameter data from requestor
	 * 
	 * @param List
	 *            items
	 * @param boolean
	 *            isCreateRequest
	 * @return Map
	 * @throws Exception
	 */
	@SuppressWarnings("unused")
	public Map prepareParamDataForAccount(List<ProvisioningPlan.AttributeRequest> items, boolean isCreateRequest) throws Exception {
		logger.debug(()->"Entering prepareParamDataForAccount" );
		Map guestUserJsonRequest = new HashMap();
		String keyword = null;
		String servicePrincipalRoleId = "";
		Map jsonReqObject = new HashMap();
		HashMap paramData = new HashMap();
		boolean groups = false;
		boolean roles = false;
		boolean servicePrincipals = false;
		boolean assignedLicenses = false;
		boolean assignedPlans = false;
		boolean otherMails = false;
		boolean password = false;
		boolean nonPwdAttribute = false;
		boolean createB2BUser = false;
		boolean usageLocation = false;
		Map b2cUserJsonRequest = new HashMap();
		Map    localUserJsonRequest = new HashMap();
		Map    socialUserJsonRequest = new HashMap();
		boolean updateB2BUser = false;
		boolean createB2CUser = false;
		boolean manager = false;
		List<ProvisioningPlan.AttributeRequest> groupList = new ArrayList();
		List<ProvisioningPlan.AttributeRequest> roleList = new ArrayList();
		List<ProvisioningPlan.AttributeRequest> assignedPlansList = new ArrayList();
		List<ProvisioningPlan.AttributeRequest> assignedLicensesList = new ArrayList();
		List<ProvisioningPlan.AttributeRequest> servicePrincipalList = new ArrayList();
		ProvisioningPlan.AttributeRequest otherMailsAttr = null;
		ProvisioningPlan.AttributeRequest passwordAttr = null;
		ProvisioningPlan.AttributeRequest managerAttr = null;
		List<ProvisioningPlan.AttributeRequest> exoAttributes = new ArrayList();
		boolean sharedMailboxAttr = false;
		boolean exoAttr = false;
		String acctType = "User";
		// An "accountType" entry is never sent as an attribute. All whitespace is stripped from
		// it, so "Guest User B2B" becomes "GuestUserB2B" before the type checks below.
		for (ProvisioningPlan.AttributeRequest item : items ) {
			String name = item.getName();
			Object value = item.getValue();

			if ("accountType".equals(name)) {
				acctType = ((String) value).trim().replaceAll("\\s","");
				continue;
			}
			// Wrapping the name in pipes makes this an exact-name match against the list, so a
			// name that is only a fragment of a listed name does not match. Entries with a null
			// value are not routed here and fall through to the later branches.
			if (("|invitedUserEmailAddress|inviteRedirectUrl|invitedUserDisplayName|invitedUserType|invitedUserMessageInfo|sendInvitationMessage|".contains("|" + name+"|")) && item.getValue() != null) {
				guestUserJsonRequest.put(name,item.getValue());
				continue;
			}
			if (("|enableLocalAccount|creationType|localAccountDisplayName|b2cPassword|b2cForceChangePasswordNextLogin|signInNameType|signInNameValue|".contains("|" + name+"|")) && item.getValue() != null) {
				localUserJsonRequest.put(name,item.getValue());
				continue;
			}
			// Names starting with EXO_ (any case) and sharedMailbox are collected for separate
			// handling. A sharedMailbox entry also marks the request as an entitlement request.
			if((name.toUpperCase().startsWith("EXO_") || name.equalsIgnoreCase("sharedMailbox")) && item.getValue() != null) {
				if (name.equalsIgnoreCase("sharedMailbox")) {
					sharedMailboxAttr = true;
				}
				exoAttributes.add(item);
				exoAttr = true;
				continue;
			}
			// A name ending in _C (any case) loses the suffix, and the item itself is renamed, so
			// the caller's request changes too; for example "department_C" becomes "department".
			// Reserved names are upper-cased so they reach the multi-valued branches below. On
			// create, all other names go only to the B2C payload. On update they continue as
			// ordinary attributes.
			if (name.toUpperCase().endsWith("_C") && item.getValue() != null) {
				keyword = name.substring(0,name.length()-"_C".length());
				name = keyword;
				item.setName(name);
				String b2cAttr = name.toUpperCase();
				if("|GROUPS|ROLES|ASSIGNEDLICENSES|OTHERMAILS|PASSWORD|".contains("|"+b2cAttr+"|")) {
					name=b2cAttr;
				} else if (isCreateRequest) {
					b2cUserJsonRequest.put(name,item.getValue());
					continue;
				}
			}
			if (("|identityIssuer|socialAccountDisplayName|identityIssuerUserId|enableSocialAccount|".contains("|" + name+"|")) && item.getValue() != null) {
				socialUserJsonRequest.put(name,item.getValue());
				continue;
			}
			if (name.equalsIgnoreCase("manager")) {
				managerAttr = item;
				manager = true;
			}
			else if ("invitedUserUsageLocation".equals(name)) {
				if (Util.isNotNullOrEmpty((String)value)) {
					String  usageLoc = value.toString();
					// Only the text after the first semicolon is sent; for example "A;B" sends
					// "B". A value without a semicolon is sent unchanged.
					if (usageLoc.contains(";")) {
						 int semicolonIndex = usageLoc.indexOf(";");
                         // Extract substring after the semicolon
                         value = usageLoc.substring(semicolonIndex + 1);
					}
					jsonReqObject.put("usageLocation", value);
					usageLocation = true;
				}
			}
			else if (name.equalsIgnoreCase("servicePrincipalRoleId")) {
				servicePrincipalRoleId = (String)item.getValue();
			}
			else {
				if (!name.equalsIgnoreCase("groups") && !name.equalsIgnoreCase("roles") && !name.equalsIgnoreCase("servicePrincipals")
						&& !name.equalsIgnoreCase("assignedLicenses") && !name.equalsIgnoreCase("assignedPlans") 
						&& !name.equalsIgnoreCase("otherMails") && !name.equalsIgnoreCase("password")) {
					jsonReqObject = handleGenericAttribute(item, jsonReqObject);
					nonPwdAttribute = true;
				}
				else if (name.equalsIgnoreCase("groups")) {
					groupList.add(item);
					groups = true;
				}
				else if (name.equalsIgnoreCase("password")) {

					// On create through Graph, a non-null password goes into the creation payload.
					// On update it is applied as a separate step. A null password is treated as a
					// generic attribute.
					if (isCreateRequest && configDetails.getUseMSGraphAPI() && value!=null) {
						jsonReqObject.put(name,value);
					} else if (!isCreateRequest && value!=null) {					
						passwordAttr = item;
						password = true;
					} else {
						jsonReqObject = handleGenericAttribute(item, jsonReqObject);
					}
				}
				else if (name.equalsIgnoreCase("roles")) {
					roleList.add(item);
					roles = true;
				}
				else if (name.equalsIgnoreCase("servicePrincipals")) {
					servicePrincipalList.add(item);
					servicePrincipals = true;
				}
				else if (name.equalsIgnoreCase("assignedLicenses")) {
					assignedLicensesList.add(item);
					assignedLicenses = true;
				}
				else if (name.equalsIgnoreCase("assignedPlans")) {
					assignedPlansList.add(item);
					assignedPlans = true;
				}
				else if (name.equalsIgnoreCase("otherMails")) {
					if (value!=null) {
						otherMailsAttr = item;
						otherMails = true;
					}
				}
			}
		}

		if ("GuestUserB2B".equalsIgnoreCase(acctType)) {
			createB2BUser = true;
		}

		if ("|LOCALUSERB2C|SOCIALUSERB2C|".contains("|"+acctType.toUpperCase()+"|")) {
			createB2CUser = true;
		}


		// The member-user payload is added only for plain users. Guest creation sets primaryData
		// itself further down.
		if (nonPwdAttribute && !createB2BUser && !createB2CUser) {
			paramData.put("primaryData", jsonReqObject);
		}
		if (groups==true) {
			paramData.put("groups", groupList);
		}
		if (roles==true) {
			
			paramData.put("roles", roleList);
		}
		if(servicePrincipals==true) {
			paramData.put("servicePrincipals", servicePrincipalList);
			paramData.put("servicePrincipalRoleId", servicePrincipalRoleId);
		}
		if (assignedLicenses==true) {
			paramData.put("assignedLicenses", assignedLicensesList);
		}
		if (assignedPlans==true) {
			paramData.put("assignedPlans", assignedPlansList);
		}
		if (otherMails==true) {
			paramData.put("otherMails", otherMailsAttr);
		}
		if (password==true) {
			paramData.put("password", passwordAttr);
		}
		if (manager==true) {
			paramData.put("manager", managerAttr);
		}
		if (exoAttr==true) {
			paramData.put("exoAttributeData",exoAttributes);
		}
		// A guest still needs an update pass after the invitation if a usage location or any other
		// ordinary attribute was given.
		if((createB2BUser ==true) && (usageLocation || !jsonReqObject.isEmpty()) ){
			updateB2BUser = true;
		}
		if (groups==true || roles==true || assignedLicenses==true || assignedPlans==true || otherMails==true
				|| password==true || updateB2BUser==true || manager==true ) {
			paramData.put("updateAttribute",true);
		}
		paramData.put("isEntitlementReq", (sharedMailboxAttr|| groups==true || roles==true || assignedLicenses==true || assignedPlans==true) );
		// Only User, GuestUserB2B, LocalUserB2C and SocialUserB2C are accepted, compared without
		// regard to case; a blank type is a plain user.
		if (acctType != null && !acctType.isEmpty() && !"GuestUserB2B".equalsIgnoreCase(acctType) && !"User".equalsIgnoreCase(acctType) && !"|LOCALUSERB2C|SOCIALUSERB2C|".contains("|" + acctType.toUpperCase() + "|")) {
			throw new ConnectorException("Unkown Account Type provided in request");
		}
		else {
			if (createB2BUser) {
				paramData.put("GuestUserData",guestUserJsonRequest);
				paramData.put("primaryData",jsonReqObject);
				// B2B and B2C accounts are not created under a federated domain, so any immutable
				// ID left from earlier processing is cleared.
				_isFederatedDomain = false;
				_immutableID = null;
			} 
			if (createB2CUser) {
				// A local B2C account takes the local sign-in fields, and any other B2C type takes
				// the social identity fields.
				if("LocalUserB2C".equalsIgnoreCase(acctType)) {
					b2cUserJsonRequest.putAll(localUserJsonRequest);
					}else {
					b2cUserJsonRequest.putAll(socialUserJsonRequest);
				}
				paramData.put("B2CUserData",b2cUserJsonRequest);
				paramData.put("accountType", acctType);
				_isFederatedDomain = false;
				_immutableID = null;
			}
			
		}
		logger.debug(()->"Exiting prepareParamDataForAccount");
		return paramData;
	}
	
	
	/**
	 *  Method to create accounts
	 * 
	 * @param AbstractRequest
	 *            request
	 * @param List
	 *            items
	 * @return ProvisioningResult
	 * @throws Exception
	 */
	@SuppressWarnings("unused")
	public ProvisioningResult createAccount(ProvisioningPlan.AbstractRequest request, List<ProvisioningPlan.AttributeRequest> items) throws Exception{

		logger.debug(()->"Enter createAccount" );
		ProvisioningResult result = new ProvisioningResult();
		result.setStatus("committed");
		String userId = null;
		boolean createMemberUser = true;
		boolean isCreateRequest = true;
		this.initialize();
		List<ProvisioningPlan.AttributeRequest> attrRequest= new ArrayList();
		Map paramData = new HashMap();
		paramData = prepareParamDataForAccount(items, isCreateRequest);
		// Only HTTP 201 counts as success. Any other code, including this starting value, ends in
		// an exception.
		int returnCode = BAD_REQUEST_RESPONSE_CODE;

		if (paramData.containsKey("GuestUserData")) {
			returnCode = sendInvitation((Map) paramData.get("GuestUserData"));
			createMemberUser=false;
		} else if (paramData.containsKey("B2CUserData")) {
			returnCode = createB2CUser((Map) paramData.get("B2CUserData"), (String) paramData.get("accountType"));
			createMemberUser=false;
		} else {
			returnCode = createUser((Map) paramData.get("primaryData"));
		}
		if (returnCode != HttpURLConnection.HTTP_CREATED) {
			String status = retrieveErrorMessage();
			String errorMessage = "HTTP not ended OK.  Response Code - " + returnCode + " Error - " + status;
			logger.error(()->errorMessage );
			String objectAlreadyExist1 = "Another object with the same value for property userPrincipalName already exists";
			String objectAlreadyExist2 = "Another object with the same value for property immutableId already exists";
			// A duplicate userPrincipalName or immutableId, matched without regard to case, is
			// reported as an existing object instead of a general failure.
			if (Util.isNotNullOrEmpty(status) && (status.toLowerCase().contains(objectAlreadyExist1.toLowerCase()) || status.toLowerCase().contains(objectAlreadyExist2.toLowerCase()))) {
				throw new ObjectAlreadyExistsException(status, null);
			}
			else {
				throw new ConnectorException(errorMessage);
			}
		}

		// This holds the body of the last response. Created users carry objectId, while an
		// invitation carries the new user's id under invitedUser.
		Map responseBody = _jsonObject;

		if (!Util.isEmpty(responseBody)) {
			if (createMemberUser==true || paramData.containsKey("B2CUserData")) {
				userId = (String) responseBody.get("objectId");
			}else {
				userId = (String) ((Map)responseBody.get("invitedUser")).get("id");
			}
		}
		// The creation payload is cleared so the update pass does not send the creation attributes
		// again.
		if (createMemberUser==true) {
			paramData.put("primaryData",null);
			_isFederatedDomain = false;
			_immutableID = null;
		}
		if (!(paramData.containsKey("updateAttribute"))) {}
		else {	
				
			try {
				// The wait is configured in seconds; for example, 5 gives 5000 ms, so the new
				// object can be found before it is updated. An interruption is only logged, and
				// the update still proceeds.
				Thread.sleep(_createAccountTimelag * 1000);
			} catch (InterruptedException e) {
				logger.debug(()-> e);
			}
			result = performAttributeUpdateForAccount(paramData,userId,result);
		}
		
		branobex.object.ResourceObject accountObj = new branobex.object.ResourceObject();
		Map methodOptions = new HashMap();
		methodOptions.put("operation", "create");
		try {
			// A second wait of the same length comes before the account is read back for the
			// result.
			Thread.sleep(_createAccountTimelag * 1000);
		} catch (InterruptedException e) {
			logger.debug(()-> e);
		}

		accountObj = this.getObject("account",userId,methodOptions);
		result.setObject(accountObj);
		logger.debug(()->"Exit createAccount");
		return result;
	}

	
	/**
	 *  Send invitation of guest users
	 * 
	 * @param Map
	 *            jsonReqObject
	 * @return int
	 * @throws Exception
	 */
	@SuppressWarnings("unused")
	private int sendInvitation(Map jsonReqObject) throws Exception {
		logger.debug(()->"Enter sendInvitation" );

		// A null or empty invitation map is rejected. The invited email and redirect URL are both
		// required.
		if (jsonReqObject != null && !Util.isEmpty(jsonReqObject)) {
			int returnCode;
			StringBuffer paramBuffer = new StringBuffer();
			StringBuffer sharedKeyBuffer =  new StringBuffer("");
			String invitedUserEmail= jsonReqObject.get("invitedUserEmailAddress") != null ?(String) jsonReqObject.get("invitedUserEmailAddress"):null;
			String redirectUrl = jsonReqObject.get("inviteRedirectUrl") != null?(String) jsonReqObject.get("inviteRedirectUrl"):null;
			if (Util.isNullOrEmpty(invitedUserEmail)) {
				throw new ConnectorException("Invited User Email can't be empty");
			}
			if (Util.isNullOrEmpty(redirectUrl)) {
				throw new ConnectorException("Invited Redirect URL can't be empty");
			}
			// The invited user type defaults to Guest when it is not given.
			if (jsonReqObject.get("invitedUserType") == null) {
				jsonReqObject.put("invitedUserType","Guest");
			}
			sharedKeyBuffer.append(configDetails.getResourceBase("msGraph") + DEFAULT_MS_VERSION);
			sharedKeyBuffer.append("invitations");

			if (!jsonReqObject.isEmpty()) {
				paramBuffer.append(JsonUtil.toJson(jsonReqObject));
			}

			// An existing B2B user for this email is checked before the invitation is posted.
			this.checkIfB2BUserExist(invitedUserEmail);
			returnCode = this.processUpdateRequest(sharedKeyBuffer.toString(), "POST", paramBuffer, false);
			logger.debug(()->"Exiting sendInvitation" );
			return returnCode;

		} else {
			throw new ConnectorException("Please provide required fields");
		}
	}


	private void checkIfB2BUserExist(String mail) throws ConnectorException, IOException {
		String id = null;
		boolean errorOccured = false;
		try {
			id = getUserProperty(mail, "id", true);
		} catch (Exception e) {
			errorOccured = true;
			if (e instanceof ObjectNotFoundException) {
				logger.info(() -> "User with email " + mail + " does not exist , moving ahead with user creation");
			}else {
				logger.warn(() -> "Error occurred while checking if B2B user already exist , moving ahead with user creation");
			}
		}
		// Only a lookup that succeeded and returned an id counts as an existing user. Any lookup
		// failure lets creation go ahead.
		if (id != null && !errorOccured) {
			throw new ObjectAlreadyExistsException("B2B user with mail '" + mail + "' already exist");
		}
	}
	
    private int createUser(Map jsonReqObject) throws Exception {
		logger.debug(() -> "Entering createUser");
		StringBuffer params = new StringBuffer();
		int responseCode;
		if (jsonReqObject == null || jsonReqObject.isEmpty()) {
			throw new ConnectorException("Please provide all required fields");
		}
		// Federated domains: add the immutable id to the request
		if (_isFederatedDomain) {
			getImmutableIdForUser();
			jsonReqObject.put("immutableId", _immutableID);
			// The immutable id and the federated flag are cleared right after use, so the next
			// create on this instance does not reuse them unless they are set again.
			_immutableID = null;
			_isFederatedDomain = false;
		}
		// A value the caller supplied for accountEnabled takes precedence over the instance
		// default.
		if(!jsonReqObject.containsKey("accountEnabled")){
			jsonReqObject.put("accountEnabled", _accountEnabled);
		}
		RequestDetails reqDetails = getRequestDetails("createMemberUser", null);
		// This reshapes the map in place, so it must run before the map is serialized below.
		if (configDetails.getUseMSGraphAPI()) {
			createRequestBody(jsonReqObject,reqDetails.getRequestMapping());
		}

		params.append(JsonUtil.toJson(jsonReqObject));
		responseCode = processUpdateRequest(reqDetails.getEndpoint(), "POST", params, false);
		logger.debug(() -> "Exiting createUser with response code : " + responseCode);
		return responseCode;
	}
	
    private void createRequestBody(Map<String,Object> jsonReqObject, Map<String,Object> requestMapping) throws ConnectorException{
    	Map keyMappings = requestMapping.get("keyMappings") != null ? (Map<String, String>) requestMapping.get("keyMappings") : null;
		Map defaultValues = requestMapping.get("defaultValues") != null ? (Map<String, String>) requestMapping.get("defaultValues") : Collections.EMPTY_MAP;
    	List mandatoryAttributes = requestMapping.get("mandatoryAttributes") != null ? (List<String>) requestMapping.get("mandatoryAttributes") : null;
		List arrayAttributes = Arrays.asList("businessPhones");
		StringBuilder missingAttributes = new StringBuilder();
		if (mandatoryAttributes != null) {
			for (String attrName : (List<String>) mandatoryAttributes) {
				// The mandatory check uses the caller's key names, because it runs before the key
				// renaming below.
				if (!jsonReqObject.containsKey(attrName)) {
					missingAttributes.append(attrName).append(",");
				}
			}
		}
		if (missingAttributes.length() > 0) {
			throw new ConnectorException(missingAttributes.toString() + " attributes can not be empty/null");
		}
		if (keyMappings != null) {
			Set keys = keyMappings.keySet();
			for (String key : (Set<String>) keys) {
				if (jsonReqObject.containsKey(key)) {
					// The value is copied under the mapped name first, then the source key is
					// removed.
					jsonReqObject.put((String) keyMappings.get(key), jsonReqObject.get(key));
					jsonReqObject.remove(key);
				}
			}
		}
    	 // Fill the <variable> placeholders of each complex attribute template
    	 List complexAttributes = (List) requestMapping.get("complexAttributes");
    	 if (complexAttributes != null){
			 // An exception stops the remaining templates and fails the request, so a half-built
			 // body is never sent.
			 try {
				 List<String> attrNotFound = new ArrayList<>();
				 for (Map attrMap : (List<Map>) complexAttributes) {
					 // The missing-variable list is per template and is reset for each one.
					 attrNotFound.clear();
					 List<String> variables = Util.csvToList((String) attrMap.get("variables"));
					 String attributeName = (String) attrMap.get("name");
					 // A template is applied only when the caller did not supply the attribute
					 // directly.
					 if (!jsonReqObject.containsKey(attributeName)) {
						 String reqObj = (String) attrMap.get("attrObj");
						 for (String var : variables) {
							 if ("Domain".equalsIgnoreCase(var)) {
								 reqObj = reqObj.replace("<" + var + ">", configDetails.getDomain());
							 } else {
								 if (jsonReqObject.containsKey(var)) {
									 if (jsonReqObject.get(var) instanceof String) {
										 reqObj = reqObj.replace("<" + var + ">", (String) jsonReqObject.get(var));
									 } else {
										 // Non-string values are inserted as text, so 5 becomes
										 // "5" and true becomes "true".
										 reqObj = reqObj.replace("<" + var + ">", "" + jsonReqObject.get(var));
									 }
								 } else {
									 attrNotFound.add(var);
								 }
								 // Each consumed variable is removed from the request, even when
								 // it was absent, so it is not also sent as a top-level field. The
								 // "Domain" variable is filled from configuration and never
								 // consumed.
								 jsonReqObject.remove(var);
							 }
						 }
						 Map parsedRequest = (Map) JsonUtil.parseJson(reqObj);
						 // A placeholder with no value stays as "<var>" in the parsed template. It
						 // is then either replaced by a configured default or dropped: from the
						 // nested object, or as the whole attribute when the attribute is not an
						 // object.
						 for (String attrName : attrNotFound) {
							 if (!defaultValues.containsKey(attrName)) {
								 if (parsedRequest.get(attributeName) instanceof Map) {
									 ((Map) parsedRequest.get(attributeName)).remove(attrName);
								 } else {
									 parsedRequest.remove(attributeName);
								 }
							 } else {
								 if (parsedRequest.get(attributeName) instanceof Map) {
									 ((Map) parsedRequest.get(attributeName)).put(attrName, defaultValues.get(attrName));
								 } else {
									 parsedRequest.put(attributeName, defaultValues.get(attrName));
								 }
							 }
						 }
						 jsonReqObject.put(attributeName, parsedRequest.get(attributeName));
					 }

				 }
			 } catch (Exception e) {
				 logger.error(() -> "Error Occurred while creating request body : " + e.getMessage(), e);
				 throw new ConnectorException("Error Occurred while creating request body : " + e.getMessage());
			 }
		 }
    }
    
    private int createB2CUser(Map jsonReqObject, String b2cAccountType) throws Exception {
		logger.debug(() -> "Entering createUser");
		StringBuffer params = new StringBuffer();
		int responseCode;
		RequestDetails reqDetails = null;
		if (jsonReqObject.isEmpty()) {
			throw new ConnectorException("Please provide all required fields");
		}
		// Only "LocalUserB2C", in any letter case, selects a local account. Any other value builds
		// a social-account body.
		boolean isLocal = "LocalUserB2C".equalsIgnoreCase(b2cAccountType);
		if (isLocal) {
			reqDetails = getRequestDetails("createLocalUser", null);

			if (configDetails.getUseMSGraphAPI()) {
				createRequestBody(jsonReqObject,reqDetails.getRequestMapping());
			} else {
				createLocalAccountRequestBody(jsonReqObject);
			}

		} else {
			reqDetails = getRequestDetails("createLocalUser", null);
			createSocialAccountRequestBody(jsonReqObject);
		}
		

		params.append(JsonUtil.toJson(jsonReqObject));
		responseCode = processUpdateRequest(reqDetails.getEndpoint(), "POST", params, false);
		logger.debug(() -> "Exiting createUser with response code : " + responseCode);
		return responseCode;
	}

	private void createSocialAccountRequestBody(Map jsonReqObject)throws ConnectorException {

		String displayName = (String) jsonReqObject.get("socialAccountDisplayName");
		String identityIssuer = (String) jsonReqObject.get("identityIssuer");
		String identityIssuerId = (String) jsonReqObject.get("identityIssuerUserId");
		// The account is enabled when enableSocialAccount is absent.
		boolean enableAccount = jsonReqObject.get("enableSocialAccount") != null ? (Boolean) jsonReqObject.get("enableSocialAccount") : true;
		if(Util.isNullOrEmpty(displayName)){
			throw new ConnectorException("displayName can't be empty");
		}
		if(Util.isNullOrEmpty(identityIssuer)){
			throw new ConnectorException("identityIssuer can't be empty");
		}
		if(Util.isNullOrEmpty(identityIssuerId)){
			throw new ConnectorException("identityIssuerId can't be empty");
		}

		List userIdentities = new ArrayList();
		Map userIdentity = new HashMap();
		userIdentity.put("issuer",identityIssuer);
		userIdentity.put("issuerUserId",identityIssuerId);
		userIdentities.add(userIdentity);
		jsonReqObject.put("userIdentities",userIdentities);
		jsonReqObject.put("displayName",displayName);
		jsonReqObject.put("accountEnabled",enableAccount);
		// The connector-only input keys are removed so they do not appear in the request body.
		jsonReqObject.remove("identityIssuer");
		jsonReqObject.remove("identityIssuerUserId");
		jsonReqObject.remove("socialAccountDisplayName");
		jsonReqObject.remove("enableSocialAccount");
	}

	private void createLocalAccountRequestBody(Map jsonReqObject) throws ConnectorException {

		// The defaults are creationType "LocalAccount", forceChangePasswordNextLogin false and
		// accountEnabled true.
		String creationType = jsonReqObject.get("creationType") != null ? (String) jsonReqObject.get("creationType") : "LocalAccount";

		String signInNameType = (String) jsonReqObject.get("signInNameType");
		String signInNameValue = (String) jsonReqObject.get("signInNameValue");
		String b2cPassword = (String) jsonReqObject.get("b2cPassword");
		boolean forceChangePassword = jsonReqObject.get("b2cForceChangePasswordNextLogin") != null ? (Boolean) jsonReqObject.get("b2cForceChangePasswordNextLogin") : false;
		String displayName = (String) jsonReqObject.get("localAccountDisplayName");
		boolean enableAccount = jsonReqObject.get("enableLocalAccount") != null ? (Boolean) jsonReqObject.get("enableLocalAccount") : true;

		// All checks run before the map is changed, so a rejected request leaves it untouched.
		if(Util.isNullOrEmpty(signInNameType)){
			throw new ConnectorException("signInNameType can't be empty");
		}
		if(Util.isNullOrEmpty(signInNameValue)){
			throw new ConnectorException("signInNameValue can't be empty");
	    }
		if(Util.isNullOrEmpty(b2cPassword)){
			throw new ConnectorException("b2cPassword can't be empty");
		}

		List signInNames = new ArrayList();
		Map signInName = new HashMap();
		signInName.put("type",signInNameType);
		signInName.put("value",signInNameValue);
		signInNames.add(signInName);

		Map passwordObject = new HashMap();
		passwordObject.put("password",b2cPassword);
		passwordObject.put("forceChangePasswordNextLogin",forceChangePassword);

		jsonReqObject.remove("signInNameType");
		jsonReqObject.remove("signInNameValue");
		jsonReqObject.remove("b2cPassword");
		jsonReqObject.remove("b2cForceChangePasswordNextLogin");
		jsonReqObject.remove("localAccountDisplayName");
		jsonReqObject.remove("enableLocalAccount");

		jsonReqObject.put("signInNames",signInNames);
		jsonReqObject.put("passwordProfile",passwordObject);
		jsonReqObject.put("accountEnabled",enableAccount);
		jsonReqObject.put("creationType",creationType);
		// An empty localAccountDisplayName leaves any displayName already in the map as it is.
		if(Util.isNotNullOrEmpty(displayName)) {
			jsonReqObject.put("displayName", displayName);
		}
	}

	/**
	 * Create group provisioning request details 
	 * Used to create Office365 or security group
	 * Supports Teams creation  and owner assignment
	 */
	public ProvisioningResult createGroup(ProvisioningPlan.AbstractRequest req, List<ProvisioningPlan.AttributeRequest> items) throws Exception {
		logger.debug(()->"Enter createGroup");

		ProvisioningResult result = new ProvisioningResult();
		result.setStatus(ProvisioningResult.STATUS_COMMITTED);
		StringBuffer params = new StringBuffer();
		Object attrValue = null;
		String attrName = null;
		Map groupCreateReqest = new HashMap();
		StringBuffer endpoint = new StringBuffer("");
		boolean isSecurityGroupType = true, createTeams = false, addOwnerAsMember = false;
		List<ProvisioningPlan.AttributeRequest> owners = new ArrayList<ProvisioningPlan.AttributeRequest>();
		ProvisioningPlan.AttributeRequest enableTeamsRequest = null;
		initialize();
		for (ProvisioningPlan.AttributeRequest item : items) {
			attrValue = item.getValue();
			attrName = item.getName();
			if (attrName.equalsIgnoreCase("displayName")) {
				// Any non-String value fails this cast and aborts the create.
				if (Util.isNotNullOrEmpty((String) attrValue)) {
					groupCreateReqest.put(item.getName(), attrValue.toString().trim());
				}else { 
					logger.error(()->"Display name can not be empty or null");
					throw new ConnectorException("Display name can not be empty or null"); 
				}
			} else if (attrName.equalsIgnoreCase("mailNickname")) {
				if (Util.isNotNullOrEmpty((String) attrValue)) {
					groupCreateReqest.put(item.getName(), attrValue.toString().trim());
				}else { logger.error(()->"Mail nickname can not be empty or null"); throw new ConnectorException("Mail nickname can not be empty or null"); }
			} else if (("groupTypes".equalsIgnoreCase(attrName))) {
					if (Util.isNotNullOrEmpty((String) attrValue)) {
						if ("Security".equalsIgnoreCase((String) attrValue)) 
							isSecurityGroupType = true;
						else if ("Office365".equalsIgnoreCase((String) attrValue)) 
							isSecurityGroupType = false;
						 else 
							throw new ConnectorException("Invalid group type.Create operation not applicable for provided group type");
					}
				} else if ("teamsEnabled".equalsIgnoreCase(attrName)) {
					// The value must be a Boolean. A null or any other type fails the cast or
					// unboxing and aborts the create.
					createTeams = (boolean) attrValue;
					enableTeamsRequest = item;
				} else if ("addOwnerAsMember".equalsIgnoreCase(attrName)) {
					addOwnerAsMember = (boolean) attrValue;
				} else if ("owners".equalsIgnoreCase(attrName) && attrValue != null) {
					owners.add(item);
			   } else {
				// Null values and attributes in excludeAttributeList are left out of the request
				// body. String values are trimmed.
				if (attrValue != null 
						&& !excludeAttributeList.contains(attrName)) {
					if (attrValue instanceof java.lang.String)
						attrValue = attrValue.toString().trim();
					groupCreateReqest.put(item.getName(), attrValue);
				}
			}
		}

		// isSecurityGroupType starts true, so a missing or empty groupTypes creates a security
		// group.
		if (isSecurityGroupType) {
			groupCreateReqest.put("mailEnabled", false);
			groupCreateReqest.put("securityEnabled", true);
			groupCreateReqest.remove("groupTypes");
		} else {
			// An Office 365 group with Teams needs at least one owner, so this fails before any
			// request is sent.
			if(createTeams && Util.isEmpty(owners))
				throw new ConnectorException("Atleast one owner is required to create O365 Group with Teams");
			groupCreateReqest.put("mailEnabled", true);
			groupCreateReqest.put("securityEnabled", false);
			List<String> grpTypes = new ArrayList<String>();
			grpTypes.add("Unified");
			groupCreateReqest.put("groupTypes", grpTypes);
		}

		if (!groupCreateReqest.isEmpty()) {
			params.append(JsonUtil.toJson(groupCreateReqest));
			endpoint.append(configDetails.getResourceBase("msGraph") + DEFAULT_MS_VERSION);
			endpoint.append("groups");
			int createGroupResponseCode = processUpdateRequest(endpoint.toString(), "POST", params, false);

			// Only 201 counts as a created group. Any other code aborts before owners or Teams are
			// handled.
			if ( createGroupResponseCode != HttpURLConnection.HTTP_CREATED) {
				if (httpResponse != null)
					responseErrorMsg = httpResponse.getResponse();
				String errorMessage = ("HTTP not ended OK.  Response Code - " + createGroupResponseCode + " Error - " + ". "+retrieveErrorMessage());
				logger.error(()-> errorMessage);
				throw new ConnectorException(errorMessage);
			}

			// Process owner additions
			String groupId = null;
			Map jsonResponse = _jsonObject;
			// If no response map is present, groupId stays null. Owner, member and Teams calls
			// then receive a null id, and the read-back is skipped.
			if (!Util.isEmpty(jsonResponse)) {
				groupId = (String) jsonResponse.get("id");
			}
			if (!Util.isEmpty(owners)) {
				Object ids = null;
				List groupOwnerList = new ArrayList();
				for (ProvisioningPlan.AttributeRequest item : owners) {
					ids = item.getValue();
					if (ids instanceof java.util.List && !Util.isEmpty((List) ids))
						groupOwnerList.addAll((List) ids);
					else if (Util.isNotNullOrEmpty((String) ids))
						groupOwnerList.add((String) ids);
					// Owner failures do not undo the group. The create stays committed, and a
					// warning is added to the overall result.
					ProvisioningResult ownerResult = addRemoveGroupOwner(groupId, groupOwnerList, "POST", "owners");
					item.setResult(ownerResult);
					if (!ProvisioningResult.STATUS_COMMITTED.equals(ownerResult.getStatus()))
						result.addWarning(" Group '" + jsonResponse.get("displayName")
								+ "' is created but Owner assignment failed");
					if (addOwnerAsMember)
						addGroupMember(item, groupId, ownerResult);

				}
			}

			if(createTeams && !isSecurityGroupType) {
				  ProvisioningResult  teamResponse = createTeamForO365Group(groupId,new StringBuffer(configDetails.getTeamsConfiguration()));
				  enableTeamsRequest.setResult(teamResponse);
					if (!ProvisioningResult.STATUS_COMMITTED.equals(teamResponse.getStatus()))
						result.addWarning("Group '" + jsonResponse.get("displayName")
								+ "' is created  but Teams activation failed failed ");
			} else if(createTeams && isSecurityGroupType) {
				  ProvisioningResult  noTeamActivationResult = new ProvisioningResult();
				  noTeamActivationResult.setStatus(ProvisioningResult.STATUS_FAILED);
				  noTeamActivationResult.addError("Enabling Teams is only supported for Office 365 group type");
				  enableTeamsRequest.setResult(noTeamActivationResult);
			}
			
			// Return newly created group
			branobex.object.ResourceObject newObjectFromTarget = new branobex.object.ResourceObject();
			if (Util.isNotNullOrEmpty(groupId)){
				try {
					// adding time lag between group creation and searching the group post creation
					Thread.sleep(configDetails.getCreateGroupTimelag()*1000 );
				} catch(InterruptedException ex) {
					// An interrupt only cuts the wait short. The read-back still runs.
					logger.debug(()->ex);
				}
				  newObjectFromTarget = getObject("group", groupId, null);
				// teamsEnabled is reported only when activation succeeded. enableTeamsRequest is
				// non-null here because createTeams can only be true after that item was seen.
				if(createTeams && !isSecurityGroupType
						&& ProvisioningResult.STATUS_COMMITTED.equals( enableTeamsRequest.getResult().getStatus()))
					newObjectFromTarget.setAttribute("teamsEnabled", true);
				result.setObject(newObjectFromTarget);
			}
		} else {
			throw new ConnectorException("Please provide all required fields");
		}
		logger.debug(()-> "Exiting createGroup");
		return result;
	}
	
	 /** 
	  * Activates Teams for the given Office 365 group. While the request runs, a 404
	  * response is treated as retryable and a fixed retry interval is used.
	  * @param groupId 
	  * @return @ProvisioningResult
	  */
	 public ProvisioningResult createTeamForO365Group(String groupId, StringBuffer params) {
		ProvisioningResult result = new ProvisioningResult();
		result.setStatus(ProvisioningResult.STATUS_COMMITTED);
		// Stays 201 unless the PUT returns another code. Exceptions are caught and reported as a
		// failed result instead of being thrown.
		int createGroupResponseCode = HttpURLConnection.HTTP_CREATED;
		try {
			String endpoint = getRequestDetails("activateTeams", groupId).getEndpoint();
			// These changes affect every request that shares this connector's retry settings.
			// During Teams activation, a 404 is retried at a fixed 10000 ms interval, and the
			// finally block turns both off again.
			RETRYABLE_RESPONSE_CODE.add(HttpURLConnection.HTTP_NOT_FOUND);
			configDetails.setUseFixedRetryInterval(true);
			configDetails.setFixedRetryInterval(10000);
			createGroupResponseCode = executeProvisioningRequest(endpoint, "PUT", params, false);
			if(createGroupResponseCode != HttpURLConnection.HTTP_CREATED)
				throw new ConnectorException(retrieveErrorMessage());
		}catch(Exception ex){
			logger.error(()->"Team activation for group failed : " + ex.getMessage());
			result.addError("Team activation for group failed : " + ex.getMessage());
			result.setStatus(ProvisioningResult.STATUS_FAILED);
		}finally{
			RETRYABLE_RESPONSE_CODE.remove(HttpURLConnection.HTTP_NOT_FOUND);
			configDetails.setUseFixedRetryInterval(false);
			configDetails.setFixedRetryInterval(0);
		}
		return result;
	 }

	 /**
	  * Resolves the immutable id of a user. When the value is a GUID (optionally
	  * wrapped in braces) it is converted to its base64 encoded byte form,
	  * otherwise the trimmed value is kept.
	  * 
	  * @throws Exception
	  */
	
	private void getImmutableIdForUser() throws Exception {
		logger.debug(()->"Entering getImmutableIdForUser");
		
			// A value is generated only when none is set yet.
			if(Util.isNullOrEmpty( _immutableID)) {
				generateImmutableID();
			}
			
			if (Util.isNotNullOrEmpty(_immutableID)) {
				try {
					String tempImmutableID = _immutableID.trim();
					// The braces test runs on the untrimmed value, so " {guid}" with a leading
					// space keeps its braces and falls into the non-GUID path.
					if (_immutableID.startsWith("{") && _immutableID.endsWith("}"))
						tempImmutableID = tempImmutableID.replace("{", "").replace("}", "");
					UUID uuid = UUID.fromString(tempImmutableID.trim());
					// A UUID is 16 bytes, so the encoded id is always 24 Base64 characters ending
					// in "==".
					byte[] base64EncodedValue = Base64.encodeBase64(UuidToGuidByteArray(uuid));
					_immutableID = new String(base64EncodedValue, "UTF-8");
					if (Util.isNullOrEmpty(_immutableID))
						throw new ConnectorException("immutableId is null or empty");
					logger.debug(()->"immutableId:" + _immutableID);
				} catch (IllegalArgumentException ex) {
					// Only parse failures whose message contains "invalid uuid string" mean a
					// non-GUID id, which is kept as trimmed text. Any other
					// IllegalArgumentException aborts with a ConnectorException.
					if (ex.getMessage().toLowerCase().contains("invalid uuid string")) {
						logger.debug(()->"immutableId is a non GUID string");
						_immutableID = _immutableID.trim();
					} else {
						logger.error(()->"Failed to convert to GUID format. ",ex);
						throw new ConnectorException("Failed to convert to GUID format. " + getExceptionMessage(ex));
					}
				} catch (Exception ex) {
					String errorMsg = "Exception occurred, while base64 encoding immutableId value";
					logger.error(()->errorMsg, ex);
					throw new ConnectorException(errorMsg + " " +getExceptionMessage(ex)  );
				}
			}
		
		logger.debug(()->"Exiting getImmutableIdForUser");
	}

	/**
	 * Add and remove owners or members of a group
	 * 
	 * @param groupId
	 * @param items
	 * @param reqType
	 * @param userRelation
	 * @return
	 */
	private ProvisioningResult addRemoveGroupOwner(String groupId, List<String> items, String reqType,
			String userRelation) {
		ProvisioningResult result = new ProvisioningResult();
		// The status starts as committed and becomes failed on any failing user. Errors from every
		// failing user are collected, and a later success does not reset the status.
		result.setStatus(ProvisioningResult.STATUS_COMMITTED);

		StringBuilder urlBuffer = null;

		urlBuffer = new StringBuilder(
				configDetails.getResourceBase("msGraph") + DEFAULT_MS_VERSION + "groups" + "/");
		urlBuffer.append(groupId);
		urlBuffer.append("/" + userRelation + "/");
		String errorMsg = null;
		// An exception thrown for one user ends the loop, so the users after it are not processed.
		try {
			for (String userId : items) {
				errorMsg = perfromOwnerOps(userId, reqType, urlBuffer.toString());
				boolean retryWithID = false;
				String UUIDPattern = "^[0-9a-zA-Z]{8}-[0-9a-zA-Z]{4}-[0-9a-zA-Z]{4}-[0-9a-zA-Z]{4}-[0-9a-zA-Z]{12}$";
				// A failed call is retried once only when the user value is not in the 8-4-4-4-12
				// id form and the error text contains one of the
				// RETRYABLE_ERROR_WITH_ID_FOR_OWNERS fragments. The retry resolves the user's
				// id first (Graph names it "id", the Azure AD Graph "objectId"), and a failed
				// lookup leaves the first error in place.
				if (errorMsg != null && !Pattern.matches(UUIDPattern, userId)) {
					for (String err : RETRYABLE_ERROR_WITH_ID_FOR_OWNERS) {
						if (errorMsg.contains(err))
							retryWithID = true;
					}
				}
				if (retryWithID) {
					String id = null;
					try {
						id = getUserProperty(userId, configDetails.getUseMSGraphAPI() ? "id" : "objectId", true);
					} catch (Exception e) {
					}
					if (id != null)
						errorMsg = perfromOwnerOps(id, reqType, urlBuffer.toString());
				}
				// An "already exist" response is not counted as a failure, so adding an existing
				// owner or member still leaves the result committed.
				if (errorMsg != null && !errorMsg
						.contains("One or more added object references already exist for the following modified properties")) {
					final String logMsg = "Add/Remove " + userRelation + " failed for group id" + groupId + " : "
							+ errorMsg;
					logger.error(() -> logMsg);
					result.addError("Add/Remove " + userRelation + " failed for group id :" + groupId + errorMsg);
					result.setStatus(ProvisioningResult.STATUS_FAILED);
				}
			}
		} catch (Exception e) {
			// do not fail for this scenario
			if (!e.getMessage().contains(
					"One or more added object references already exist for the following modified properties")) {
				logger.error(() -> "Add/Remove " + userRelation + " failed for group id" + groupId + " : "
						+ e.getMessage());
				result.addError("Add/Remove " + userRelation + " failed for group id" + groupId + " : " + e.getMessage());
				result.setStatus(ProvisioningResult.STATUS_FAILED);
			}
		}

		return result;
	}

	/**
	 * Adds or removes a single owner or member through the given group URL.
	 * 
	 * @param userId
	 * @param reqType
	 * @param groupURL
	 * @return the error message, or null if the request succeeded
	 * @throws Exception
	 */
	private String perfromOwnerOps(String userId, String reqType, String groupURL) throws Exception {

		String erroMsg = null;
		String ownerUrl = null;
		StringBuffer paramBuffer = null;
		int responseCode = HttpURLConnection.HTTP_CREATED;

		String UUIDPattern = "^[0-9a-zA-Z]{8}-[0-9a-zA-Z]{4}-[0-9a-zA-Z]{4}-[0-9a-zA-Z]{4}-[0-9a-zA-Z]{12}$";
		if (!Pattern.matches(UUIDPattern, userId) && userId.contains("#EXT#")) {
			try {
				getUserProperty(userId, "objectId", true);
			} catch (Exception e) {
			}
		}

		ownerUrl = configDetails.getResourceBase("msGraph") + DEFAULT_MS_VERSION + "users" + "/" + userId;

		String append = null;

		if (reqType.equalsIgnoreCase("POST")) {
			append = "$ref";
			Map jsonObject = new HashMap();
			jsonObject.put("@odata.id", ownerUrl);
			paramBuffer = new StringBuffer(JsonUtil.toJson(jsonObject));

		} else if (reqType.equalsIgnoreCase("DELETE")) {
			// DELETE targets groups/{groupId}/{relation}/{userId}/$ref. POST targets
			// groups/{groupId}/{relation}/$ref and sends the user URL as "@odata.id" in the body.
			append = userId + "/" + "$ref";
		}

		responseCode = executeProvisioningRequest(groupURL + append, reqType, paramBuffer, false);

		// Only 201 and 204 count as success. Any other code yields a non-null message, which the
		// caller treats as a failure.
		if (responseCode != HttpURLConnection.HTTP_NO_CONTENT
				&& responseCode != HttpURLConnection.HTTP_CREATED) {
			if (httpResponse != null)
				responseErrorMsg = httpResponse.getResponse();
			erroMsg = "Response Code - " + responseCode + " Error - " + " " + retrieveErrorMessage();
			final String logMsg = erroMsg;
			logger.debug(() -> logMsg);
		}

		return erroMsg;

	}

	/**
	 * Adds the members in the request to the group and sets the result on the
	 * request.
	 * 
	 * @param item
	 * @param groupId
	 * @param result
	 */
	public void addGroupMember(ProvisioningPlan.AttributeRequest item, String groupId, ProvisioningResult result) {
		List ownerReceived = new ArrayList();
		Object value = item.getValue();
		// The value may be a List or a single String. Any other non-null type fails on the String
		// cast.
		if (value instanceof List && !Util.isEmpty((List<String>) value))
			ownerReceived.addAll((List) value);
		else if (Util.isNotNullOrEmpty((String) value))
			ownerReceived.add((String) value);
		ProvisioningResult memberResult = addRemoveGroupOwner(groupId, ownerReceived, "POST", "members");
		item.setResult(memberResult);

	}

	/**
	 * Method used to manage group owners
	 * 
	 * @param item
	 * @param groupId
	 * @return
	 * @throws ConnectorException
	 * @throws IOException
	 */
	private ProvisioningResult manageGroupOwners(ProvisioningPlan.AttributeRequest item, String groupId)
throws ConnectorException,
			IOException {
		ProvisioningResult itemResult = new ProvisioningResult();
		itemResult.setStatus(ProvisioningResult.STATUS_FAILED);
		List<String> ownerReceived = new ArrayList<String>();
		final String POST = "POST";
		final String DELETE = "DELETE";
		String reqType = POST;

		Object value = item.getValue();
		// A null or empty value is accepted only for Set, where it means every current owner is
		// removed.
		if (value == null || (value instanceof List && Util.isEmpty((List<String>) value))) {
			// set can be empty
			if (item.getOperation().equals(ProvisioningPlan.Operation.Set))
				;
			else
				throw new ConnectorException("Invalid value/operation for owner");
		}

		if (value instanceof List && !Util.isEmpty((List<String>) value))
			ownerReceived.addAll((List) value);
		else if (Util.isNotNullOrEmpty((String) value))
			ownerReceived.add((String) value);

		if (item.getOperation().equals(ProvisioningPlan.Operation.Add)) {
			reqType = POST;
			itemResult = addRemoveGroupOwner(groupId, ownerReceived, reqType, "owners");

		} else if (item.getOperation().equals(ProvisioningPlan.Operation.Remove)) {
			reqType = DELETE;
			Map existingOwnersMap = getOwnersOfGroup(groupId);
			List toRemove = new ArrayList();
			for (String owner : ownerReceived) {
				// Remove values are looked up as user principal names, and the DELETE is sent with
				// the owner's object id from the group's current owners.
				toRemove.add((String) existingOwnersMap.get(owner));
			}
			itemResult = addRemoveGroupOwner(groupId, toRemove, reqType, "owners");
			item.setResult(itemResult);
			return itemResult;
		} else if (item.getOperation().equals(ProvisioningPlan.Operation.Set)) {
			final String UPNregex = "^(.+)@(.+)$";
			Map existingOwnersMap = getOwnersOfGroup(groupId);
			Set ownersPresent = existingOwnersMap.keySet();
			List ownersPresentObjectIdList = new ArrayList();
			ownersPresentObjectIdList.addAll(existingOwnersMap.values());
			Set ownersPresentObjectId = new HashSet(ownersPresentObjectIdList);
			List toAdd = new ArrayList();
			List toRemove = new ArrayList();
			boolean upnOwnerPresent = false;
			Pattern pattern = Pattern.compile(UPNregex);
			Matcher matcher = null;
			// Values of the form x@y are compared against the current owners' principal names, and
			// all other values against their object ids.
			for (String owner : ownerReceived) {
				matcher = pattern.matcher(owner);
				if (matcher.matches()) {
					upnOwnerPresent = true;
					if (!ownersPresent.contains(owner))
						toAdd.add(owner);
				} else {
					if (!ownersPresentObjectId.contains(owner))
						toAdd.add(owner);
				}
			}
			if (!Util.isEmpty(toAdd)) {
				reqType = POST;
				itemResult = addRemoveGroupOwner(groupId, toAdd, reqType, "owners");
				item.setResult(itemResult);
			}
			// Remove ops
			if (upnOwnerPresent) {
				Iterator itr = ownersPresent.iterator();
				String temp = null;
				while (itr.hasNext()) {
					temp = (String) itr.next();
					if (!ownerReceived.contains(temp))
						toRemove.add((String) existingOwnersMap.get(temp));
				}
			} else {
				Iterator itr = ownersPresentObjectId.iterator();
				String temp = null;
				while (itr.hasNext()) {
					temp = (String) itr.next();
					if (!ownerReceived.contains(temp))
						toRemove.add(temp);
				}
			}

			if (!Util.isEmpty(toRemove)) {
				reqType = DELETE;
				itemResult = addRemoveGroupOwner(groupId, toRemove, reqType, "owners");
				// The removal result replaces the item's result only when its status differs from
				// the add result's status. With no add result the comparison is against "", so the
				// removal result is always set.
				String previousResult = item.getResult() != null ? item.getResult().getStatus()
						: null;
				if (!itemResult.getStatus().equalsIgnoreCase(previousResult != null ? previousResult : ""))
					item.setResult(itemResult);
			}
		}

		return itemResult;

	}

	/**
	 * 
	 * @param groupId
	 * @return Map ownerUserPrincipalName to OwnerObjectId
	 * @throws ConnectorException
	 * @throws IOException
	 */
	private Map<String, String> getOwnersOfGroup(String groupId) throws ConnectorException, IOException {
		String url = getRequestDetails("getGroupOwners", groupId).getEndpoint();
		processReadRequest(url);
		// Returns principal name → object id. If two owners share a principal name, the later one
		// wins.
		Map objectMap = new HashMap(_jsonObject);
		List objectList = (List) objectMap.get("value");
		Map userAttributes;
		Map owners = new HashMap();
		if (!Util.isEmpty(objectList)) {
			for (Object attr : objectList) {
				userAttributes = (Map) attr;
				owners.put((String) userAttributes.get("userPrincipalName"),
						(String) userAttributes.get("id"));

			}
		}
		return owners;
	}


    /**
     * Returns null on success and a message otherwise. Exceptions are caught and folded into the
     * message, so callers must check the returned text.
     */
    public String addRemoveEntitlement(final Map updateAttributes, final String nativeID, final ProvisioningPlan.AttributeRequest item,
            final String objectType) throws Exception {
        ProvisioningResult result = new ProvisioningResult();
        result.setStatus("committed");

        String returnMsg = null;
        int responseCode = BAD_REQUEST_RESPONSE_CODE;

        logger.debug(() -> "Enter addRemoveEntitlement");
        
        String userUrl = null;
        String spnRoleId = "";
        try{
            final ProvisioningPlan.Operation op = item.getOperation();
            String reqType = "POST";
            if (op.equals(ProvisioningPlan.Operation.Remove)) {
                reqType = "DELETE";
            }
            String entitlementID = (String) item.getValue();
            final String objectName = entitlementID;
            StringBuffer urlBuffer = new StringBuffer(configDetails.getResourceBase("azureADGraph") + "/" + configDetails.getDomain() + "/" + "directoryRoles" + "/");
            StringBuffer paramBuffer = null;
            if (objectType.equalsIgnoreCase("role")) {
                HashMap jsonObject;
                RequestDetails req = getRequestDetails("addRole", null);
                final String UUIDPattern = "^[0-9a-zA-Z]{8}-[0-9a-zA-Z]{4}-[0-9a-zA-Z]{4}-[0-9a-zA-Z]{4}-[0-9a-zA-Z]{12}$";
                // The pattern accepts any letters, not just hex digits. Any 8-4-4-4-12
                // alphanumeric string is used as a role id as is, and everything else is looked up
                // by display name.
                if (!Pattern.matches(UUIDPattern, entitlementID)) {
                    // Not an id: resolve the role display name to its id
                    entitlementID = getRoleId(entitlementID);
                }
                String endpoint = req.getEndpoint();
                endpoint = endpoint.replace("<RoleId>", entitlementID);
                urlBuffer = new StringBuffer(endpoint);
                if (reqType.equalsIgnoreCase("POST")) {
                    jsonObject = new HashMap();
                    if (Util.isNotNullOrEmpty(nativeID)) {
                        req = getRequestDetails("addRoleReqBody", nativeID);
                        userUrl = req.getEndpoint();
                    }
                    // The member reference key depends on the API in use: "@odata.id" for MS
                    // Graph, "url" otherwise. userUrl stays null when nativeID is empty.
                    if (configDetails.getUseMSGraphAPI()) {
                        jsonObject.put("@odata.id", userUrl);
                    }
                    else {
                        jsonObject.put("url", userUrl);
                    }
                    paramBuffer = new StringBuffer(JsonUtil.toJson(jsonObject));
                }
                else if (reqType.equalsIgnoreCase("DELETE")) {
                    req = getRequestDetails("removeRole", nativeID);
                    endpoint = req.getEndpoint();
                    endpoint = endpoint.replace("<RoleId>", entitlementID);
                    urlBuffer = new StringBuffer(endpoint);
                }
                
            }
            else if (objectType.equalsIgnoreCase("servicePrincipal")) {
                if (Util.isNotNullOrEmpty(nativeID)) {
                    if (!Util.isEmpty(updateAttributes)) {
                        spnRoleId = (String) updateAttributes.get("servicePrincipalRoleId");
                    }
                    RequestDetails req = getRequestDetails("addServicePrincipal", nativeID);
                    urlBuffer = new StringBuffer(req.getEndpoint());
                    if (reqType.equalsIgnoreCase("POST")) {
                        final Map jsonObject = new HashMap();
                        jsonObject.put("principalId", nativeID);
                        jsonObject.put("resourceId", entitlementID);
                        if (Util.isNotNullOrEmpty(spnRoleId)) {
                            // MS Graph expects "appRoleId" and the other API expects "id". A role
                            // id passed in updateAttributes takes priority over the appRoles
                            // attribute lookup.
                            jsonObject.put(configDetails.getUseMSGraphAPI() ? "appRoleId" : "id", spnRoleId);
                        }
                        else {
                            jsonObject.put(configDetails.getUseMSGraphAPI() ? "appRoleId" : "id", getDefaultRoleId(entitlementID));
                        }
                        paramBuffer = new StringBuffer(JsonUtil.toJson(jsonObject));
                    }
                    else if (reqType.equalsIgnoreCase("DELETE")) {
                        // The assignment id must be resolved first, because the DELETE endpoint is
                        // addressed by assignment rather than by principal and resource.
                        final String appRoleAssignmentId = fetchAppRoleAssignmentId(nativeID, entitlementID);
                        if (Util.isNullOrEmpty(appRoleAssignmentId)) {
                            throw new ConnectorException("Revoked object references do not exist for the following modified properties: " + nativeID);
                        }
                        req = getRequestDetails("removeServicePrincipal", nativeID);
                        String endpoint = req.getEndpoint();
                        endpoint = endpoint.replace("<RoleAssignmentId>", appRoleAssignmentId);
                        urlBuffer = new StringBuffer(endpoint);
                    }
                }
            }
            else {
                if (Util.isNotNullOrEmpty(nativeID)) {
                    // DEFAULT_MS_VERSION is joined without separators, so any slashes around it
                    // must come from the resource base or the version value itself.
                    userUrl = configDetails.getResourceBase("msGraph") + AzureADConnector.DEFAULT_MS_VERSION + "directoryObjects/" + nativeID;
                }
                urlBuffer = new StringBuffer(configDetails.getResourceBase("msGraph") + AzureADConnector.DEFAULT_MS_VERSION + "groups" + "/");
                urlBuffer.append(entitlementID);
                urlBuffer.append("/members/");
                if (reqType.equalsIgnoreCase("POST")) {
                    // POST targets ".../groups/{entitlementID}/members/$ref". DELETE below targets
                    // ".../members/{nativeID}/$ref".
                    urlBuffer.append("$ref");
                    final Map jsonObject = new HashMap();
                    jsonObject.put("@odata.id", userUrl);
                    paramBuffer = new StringBuffer(JsonUtil.toJson(jsonObject));
                }
                else if (reqType.equalsIgnoreCase("DELETE")) {
                    urlBuffer.append(nativeID);
                    urlBuffer.append("/$ref");
                }
            }
            responseCode = this.processUpdateRequest(urlBuffer.toString(), reqType, paramBuffer, false);
            // Retry with the first app role defined on the service principal when the default role is rejected
            if (responseCode == BAD_REQUEST_RESPONSE_CODE && objectType.equalsIgnoreCase("servicePrincipal") && Util.isNullOrEmpty(spnRoleId) && reqType.equalsIgnoreCase("POST")) {
                final String errorMessage = this.retrieveErrorMessage();
                if (errorMessage.contains("Permission being assigned was not found on application")) {
                    final Map jsonObject = new HashMap();
                    jsonObject.put("principalId", nativeID);
                    jsonObject.put("resourceId", entitlementID);
                    jsonObject.put(configDetails.getUseMSGraphAPI() ? "appRoleId" : "id", getDefaultRoleIdFromManagedSystem(entitlementID));
                    paramBuffer = new StringBuffer(JsonUtil.toJson(jsonObject));
                    responseCode = this.processUpdateRequest(urlBuffer.toString(), reqType, paramBuffer, false);
                }
            }
            // Only 201 and 204 count as success. Any other code, including 200, produces a failure
            // message.
            if (responseCode != HttpURLConnection.HTTP_NO_CONTENT && responseCode != HttpURLConnection.HTTP_CREATED) {
                if (httpResponse != null) {
                    responseErrorMsg = httpResponse.getResponse();
                }
                returnMsg = "Provisioning failed for " + nativeID + ". Entitlement ID: " + objectName + " .Response Code - " + responseCode + " Error - " + " " + retrieveErrorMessage();
                final String logMsg = returnMsg;
                logger.debug(() -> logMsg);
                // The prefix marks a missing object in the returned text, so a 404 can be told
                // apart from other failures.
                if (responseCode == HttpURLConnection.HTTP_NOT_FOUND) {
                    returnMsg = "ObjectNotFoundException " + returnMsg;
                }
            }
        } catch (Exception e) {
            returnMsg = "Exception occurred while processing group provisioning request. " + getExceptionMessage(e);
            logger.error(() -> "Exception occurred while processing group provisioning request. ", e);
        }
        
        logger.debug(() -> "Exiting addRemoveEntitlement");
        return returnMsg;
    }



    private String getDefaultRoleIdFromManagedSystem(final String entitlementID) throws ConnectorException, IOException {
        RequestDetails req = getRequestDetails("getAppRolesServicePrincipal", null);
        String endpoint = req.getEndpoint();
        endpoint = endpoint.replace("<ServicePrincipalId>", entitlementID);
        StringBuffer urlBuffer = new StringBuffer(endpoint);
        String defaultRoleId = "00000000-0000-0000-0000-000000000000";
        HashMap<String, Object> objectMap = null;
        // _jsonObject is cleared before the read and again after copying, so this method never
        // sees an earlier response and leaves none behind.
        this._jsonObject = null;
        processReadRequest(urlBuffer.toString());
        objectMap = new HashMap<String, Object>(this._jsonObject);
        this._jsonObject = null;
        if (!Util.isEmpty(objectMap)) {
            // Keys are matched case-insensitively. If several keys match, the last one with a
            // non-empty list decides.
            ArrayList<String> keySet = new ArrayList<String>(objectMap.keySet());
            for (final String attributeName : keySet) {
                if (attributeName.equalsIgnoreCase("appRoles")) {
                    final List appRoleList = (List) objectMap.get(attributeName);
                    if (Util.isEmpty(appRoleList)) {
                        continue;
                    }
                    final Iterator it = appRoleList.iterator();
                    if (!it.hasNext()) {
                        continue;
                    }
                    // Only the first app role in the list is used. If no list has an entry, the
                    // all-zero fallback is returned unchanged.
                    final Map appRoleMap = (Map)it.next();
                    defaultRoleId = (String) appRoleMap.get("id");
                }
            }
        }
        return defaultRoleId;
    }
    
    /**
     * The appRoles attribute maps an entitlement id to a role id. A missing map or entry gives the
     * fallback id.
     */
    private String getDefaultRoleId(final String entitlementID) throws ConnectorException, IOException {
        String defaultRoleId = "00000000-0000-0000-0000-000000000000";
        if (getAttribute("appRoles") != null) {
            final Map spnRolesMap = (Map) getAttribute("appRoles");
            final String roleId = (String)spnRolesMap.get(entitlementID);
            if (Util.isNotNullOrEmpty(roleId)) {
                defaultRoleId = roleId;
            }
        }
        return defaultRoleId;
    }

    /**
     * Returns the first assignment whose resourceId matches entitlementID ignoring case, or "" if
     * none matches. The id field is "id" under MS Graph and "objectId" otherwise.
     */
    private String fetchAppRoleAssignmentId(final String nativeID, final String entitlementID) throws Exception {
        String appRoleAssignmentId = "";
        final RequestDetails req = getRequestDetails("appRoleAssignments", nativeID);
        StringBuffer urlBuffer = new StringBuffer(req.getEndpoint());
        processReadRequest(urlBuffer.toString());
        final HashMap<String, Object> objectMap = new HashMap<String, Object>(this._jsonObject);
        if (!Util.isEmpty(objectMap)) {
            List objectList = null;
            objectList = (List) objectMap.get("value");
            if (!Util.isEmpty(objectList)) {
                final Iterator iterator = objectList.iterator();
                while (iterator.hasNext()) {
                    final Map appAssignment = (Map) iterator.next();
                    final String resourceID = (String) appAssignment.get("resourceId");
                    if (Util.isNotNullOrEmpty(resourceID) && resourceID.equalsIgnoreCase(entitlementID)) {
                        if (configDetails.getUseMSGraphAPI()) {
                            appRoleAssignmentId = (String) appAssignment.get("id");
                            break;
                        }
                        appRoleAssignmentId = (String)appAssignment.get("objectId");
                        break;
                    }
                }
            }
        }
        return appRoleAssignmentId;
    }

    /**
     * Returns null on success, or the concatenated error text. An operation other than Add or
     * Remove does nothing and returns null.
     */
    public String addRemoveLicensePlan(final String nativeId, final ProvisioningPlan.AttributeRequest item)
            throws ObjectNotFoundException, Exception {
        ProvisioningResult result = new ProvisioningResult();
        result.setStatus("committed");

        String returnMsg = null;

        logger.debug(() -> "Enter addRemoveLicensePlan");
        try {
            List assignedPlans = new ArrayList();
            List disabledPlans = new ArrayList();
            List assignedLicenses = new ArrayList();
            List assignedPlanByName = new ArrayList();
            Map planObjectIdToNameMap = new HashMap();
            Map disabledLicenseMap = new HashMap();
            // All lists and maps come from getCurrentLicenseStatus. planIdToNameMap is looked up
            // by license name and yields the plan id.
            final Map map = getCurrentLicenseStatus(nativeId);
            assignedPlans = (List) map.get("assignedPlans");
            disabledPlans = (List) map.get("disabledPlans");
            assignedLicenses = (List) map.get("assignedLicenses");
            planObjectIdToNameMap = (Map) map.get("planIdToNameMap");
            assignedPlanByName = (List) map.get("assignedPlanByName");
            disabledLicenseMap = (Map) map.get("disabledLicensePlanMap");
            final ProvisioningPlan.Operation op = item.getOperation();
            final String licenseName = (String) item.getValue();
            String licenseID = null;
            if (!Util.isEmpty(planObjectIdToNameMap) && planObjectIdToNameMap.containsKey(licenseName)) {
                licenseID = (String) planObjectIdToNameMap.get(licenseName);
            }
            if (op.equals(ProvisioningPlan.Operation.Add)) {
                // Add is refused only when the plan id is assigned and the license name is also in
                // the assigned-by-name list. Either alone still leads to the Add.
                if (Util.isNotNullOrEmpty(licenseID) && assignedPlans.contains(licenseID)
                        && assignedPlanByName.contains(licenseName)) {
                    throw new ConnectorException(licenseName + " is already assigned to user");
                }
                result = this.manageLicensePlan(nativeId, licenseName, assignedLicenses, assignedPlanByName,
                        disabledLicenseMap, "Add");
            } else if (op.equals(ProvisioningPlan.Operation.Remove)) {
                // Remove needs a resolvable plan id. It is refused when the plan is disabled and
                // not assigned by name.
                if (!Util.isNotNullOrEmpty(licenseID)) {
                    throw new ConnectorException("Invalid operation, user dont have any license plan assigned");
                }
                if (disabledPlans.contains(licenseID) && !assignedPlanByName.contains(licenseName)) {
                    throw new ConnectorException(licenseName + " is not assigned to user");
                }
                result = this.manageLicensePlan(nativeId, licenseName, assignedLicenses, assignedPlanByName,
                        disabledLicenseMap, "Remove");
            }
            if (!Util.isEmpty(result.getErrors())) {
                final List<Message> errors = result.getErrors();
                for (final Message error : errors) {
                    if (!Util.isNullOrEmpty(returnMsg)) {
                        // Each error message is followed by a tab, so the result ends with a
                        // trailing tab.
                        returnMsg = String.valueOf(returnMsg) + error.toString() + "\t";
                    } else {
                        returnMsg = String.valueOf(error.toString()) + "\t";
                    }
                }
            }
        } catch (final ObjectNotFoundException objexp) {
            // ObjectNotFoundException is reported with its own prefix and is not logged at error
            // level, unlike other exceptions.
            returnMsg = "ObjectNotFoundException " + getExceptionMessage(objexp);
        } catch (final Exception e) {
            returnMsg = "Exception occurred while processing license plan provisioning request "
                    + getExceptionMessage(e);
            logger.error(() -> "Exception occurred while processing license plan provisioning request "
                    + getExceptionMessage(e), e);
        }
        
        logger.debug(() -> "Exit addRemoveLicensePlan");
        return returnMsg;
    }

    /**
     * provision licence to user.
     */
    public String addRemoveSku(final String nativeId, final ProvisioningPlan.AttributeRequest item) throws Exception {
        ProvisioningResult result = new ProvisioningResult();
        result.setStatus("committed");
        logger.debug(() -> "Enter addRemoveSku" );
        String errorMsg = null;
        StringBuffer paramBuffer = new StringBuffer();
        StringBuffer endPoint = new StringBuffer();
        RequestDetails requestDetails = getRequestDetails("assignLicense", nativeId);
        try {
            JsonUtil.JsonParser parser = JsonUtil.JsonParserBuilder.custom().serializeNulls().disableHtmlEscaping().create();
            ProvisioningPlan.Operation op = item.getOperation();
            String skuName = (String) item.getValue();
            ArrayList emptyArray = new ArrayList();
            Map addLicensesJson = null;
            // Add builds {"addLicenses":[{"skuId":id,"disabledPlans":[]}],"removeLicenses":[]}.
            // Any operation other than Add or Remove leaves paramBuffer empty, and that empty body
            // is still posted.
            if (op.equals(ProvisioningPlan.Operation.Add)) {
                addLicensesJson = new HashMap();
                Map sku = new HashMap();
                List arrayObj = new ArrayList();
                String skuId = getSkuId(skuName);
                sku.put("skuId", skuId);
                sku.put("disabledPlans", emptyArray);
                arrayObj.add(sku);
                addLicensesJson.put("addLicenses", arrayObj);
                addLicensesJson.put("removeLicenses", emptyArray);
                paramBuffer.append(parser.toJson(addLicensesJson));
            } else if (op.equals(ProvisioningPlan.Operation.Remove)) {
                addLicensesJson = new HashMap();
                List removeLicList = new ArrayList();
                String skuId = getSkuId(skuName);
                removeLicList.add(skuId);
                addLicensesJson.put("addLicenses", emptyArray);
                addLicensesJson.put("removeLicenses", removeLicList);
                paramBuffer.append(parser.toJson(addLicensesJson));
            }
            int responseCode = processUpdateRequest(requestDetails.getEndpoint(), "POST", paramBuffer, false);
            // if the result code is not 200 then report the error message
            if (responseCode != HttpURLConnection.HTTP_OK) {
                if (httpResponse != null) {
                    responseErrorMsg = httpResponse.getResponse();
                }
                // The sku name prefixes the message, for example "E3: <error>". A 404 adds a
                // further "ObjectNotFoundException " prefix ahead of it.
                errorMsg = skuName + ": " + retrieveErrorMessage();
                logger.error(() -> "Provisioing sku failed for " + nativeId + ". Sku name: " + skuName);
                if (responseCode == HttpURLConnection.HTTP_NOT_FOUND) {
                    errorMsg = "ObjectNotFoundException " + errorMsg;
                }
            }
        } catch (final Exception ex) {
            errorMsg = "Exception occurred while processing license provisioning request " + getExceptionMessage(ex);
            logger.error(() -> "Exception occurred while processing license provisioning request " + getExceptionMessage(ex), ex);
        }
        logger.debug(() -> "Exit addRemoveSku" );
        return errorMsg;
    }

    /**
     * authenticate the user for the credential
     */
    @Override
    public branobex.object.ResourceObject authenticate(final String identity, final String password)
            throws ConnectorException, AuthenticationFailedException, ExpiredPasswordException, ObjectNotFoundException {
        logger.debug(() -> "Enter authenticate() method" );
        this.setOperation("authenticate");
        int responseCode  ;
        branobex.object.ResourceObject resourceObject = new branobex.object.ResourceObject();
        // Any login failure propagates as its exception before the account lookup. The identity is
        // trimmed for both the login and the lookup.
        responseCode = this.login(identity.trim(), password);
        Map options = new HashMap();
        // Identities containing "#EXT#" are looked up with the "b2bPta" operation, all others with
        // "pta".
        if (identity.contains("#EXT#")) {
            options.put("operation", "b2bPta");
        } else {
            options.put("operation", "pta");
        }
        resourceObject = this.getObject("account", identity.trim(), options);
        logger.debug(() ->"Returned ResponseCode = " + responseCode + "" + " Exiting authenticate() method" );
        return resourceObject;
    }

    /**
     * Get the access token for the provide user credentials.
     */
    public int login(final String userName, final String password) throws AuthenticationFailedException, ExpiredPasswordException, ObjectNotFoundException, ConnectorException  {
        logger.debug(() -> "Enter login");
        // Every non-200 response throws below, so a normal return always yields HTTP_OK. This
        // default is only seen if no request completes.
        int responseCode = HttpURLConnection.HTTP_BAD_REQUEST;
        StringBuffer paramBuffer = new StringBuffer();
        try {
            this.initialize();
            String tokenUrlString = "";
            // The MS Graph path posts a scope to tokenBase + domain + "/oauth2/v2.0/token". The
            // other path posts a resource to tokenBase + domain + "/oauth2/token?api-version=1.5".
            if (this.configDetails.getUseMSGraphAPI()) {
                paramBuffer.append("scope=" + URLEncoder.encode(configDetails.getScope("msGraph"),
                        StandardCharsets.UTF_8.name()));
                tokenUrlString = this.configDetails.getTokenBase("msGraph")
                        + configDetails.getDomain() + "/oauth2/v2.0/token";
            } else {
                paramBuffer.append("resource=" + URLEncoder.encode(
                        this.configDetails.getResourceBase("azureADGraph"), StandardCharsets.UTF_8.name()));
                tokenUrlString = this.configDetails.getTokenBase("azureADGraph")
                        + this.configDetails.getDomain() + "/oauth2/token?api-version=" + "1.5";
             }
            // Each value is URL-encoded in UTF-8 because the body is sent as form parameters.
            paramBuffer.append("&client_id="
                    + URLEncoder.encode(this.configDetails.getClientID(), StandardCharsets.UTF_8.name()));
            paramBuffer.append("&client_secret="
                    + URLEncoder.encode(this.configDetails.getClientSecret(), StandardCharsets.UTF_8.name()));
            // Password grant: the user's own credentials are sent together with the client id and
            // secret.
            paramBuffer.append("&grant_type=" + "password");
            paramBuffer.append("&username=" + URLEncoder.encode(userName, StandardCharsets.UTF_8.name()));
            paramBuffer.append("&password=" + URLEncoder.encode(password, StandardCharsets.UTF_8.name()));
            responseCode = this.processUpdateRequest(tokenUrlString, "POST", paramBuffer, true);
            // if the result code is not 200 then throw the matching exception
            if (responseCode != HttpURLConnection.HTTP_OK) {
                // When httpResponse is null, responseErrorMsg keeps whatever value an earlier call
                // left in the field.
                if (httpResponse != null) {
                    responseErrorMsg = httpResponse.getResponse();
                }
                final String errorMessage = this.retrieveErrorMessage();

                // Only a 401 whose message or raw body carries an expired-password marker becomes
                // ExpiredPasswordException. A 401 without a marker falls through to the generic
                // ConnectorException branch.
                if ((responseCode == HttpURLConnection.HTTP_UNAUTHORIZED)
                        && ((errorMessage.contains("user_password_expired"))
                                || (errorMessage.contains("AADSTS50055: Password is expired"))
                                || ((responseErrorMsg != null)
                                        && (responseErrorMsg.contains("user_password_expired"))))) {
                    throw new ExpiredPasswordException(userName);
                }
                // check for authentication failure HTTP status 400 BAD_REQUEST
                else if (responseCode == HttpURLConnection.HTTP_BAD_REQUEST) {
                    throw new AuthenticationFailedException(
                            "The UserName/Password is not correct." + "Error Message :" + errorMessage);
                }
                else if (responseCode == HttpURLConnection.HTTP_NOT_FOUND) {
                    logger.debug(() ->"Required Object Not Found");
                    throw new ObjectNotFoundException("ObjectNotFound " + userName + "error :" + errorMessage);
                } else {
                    // Handle any other HTTP status codes as Connector Exception.
                    StringBuilder message = new StringBuilder("Exception occurred for");
                    message.append(userName).append("Response code : " + responseCode).append("errorMessage "
                            + errorMessage);
                    throw new ConnectorException(message.toString());
                }
            }

        } catch (final ExpiredPasswordException e) {
            final String message = getExceptionMessage(e);
            logger.error(() ->"Password Expired.  " + message, e);
            Map options = new HashMap();
            if (userName.contains("#EXT#")) {
                options.put("operation", "b2bPta");
            } else {
                options.put("operation", "pta");
            }
            ExpiredPasswordException exp = new ExpiredPasswordException(userName, e);
            exp.setResourceObject(getObject("account", userName, options));
            throw exp;
        } catch (final AuthenticationFailedException e) {
            final String message = getExceptionMessage(e);
            logger.error(() ->"Authentication failed Exception occurred.  " + message, e);
            throw e;
        } catch (final ObjectNotFoundException e) {
            final String message = getExceptionMessage(e);
            logger.error(() ->"ObjectNotFoundException  occurred.  " + message, e);
            throw e;
        } catch (final MalformedURLException e) {
            final String message = getExceptionMessage(e);
            logger.error(() ->"MalFormedURLException occurred.  " + message, e);
            throw new ConnectorException("MalformedException occurred.  " + "Error message - " + message, e);
        } catch (final IOException e) {
            final String message = getExceptionMessage(e);
            logger.error(() ->"IOException occurred.  " + message, e);
            throw new ConnectorException("IOException occurred.  " + "Error message - " + message, e);
        } catch (final Exception e) {
            final String message = getExceptionMessage(e);
            logger.error(() ->"Exception occurred.  " + message, e);
            throw new ConnectorException("Exception occurred.  " + "Error message - " + message, e);
        } finally {
            // Runs on every path, including each rethrow above.
            this.close();
        }
        logger.debug(() ->"Exiting the login" );
        return responseCode;
    }

    /**
     * Method to get the account license details on the basis of account Id.
     * 
     * @param nativeIdentifier
     *            Account ID
     * 
     * @return Map of license details
     * @throws Exception
     */
    @SuppressWarnings({ "unchecked", "rawtypes" })
    public Map<String, Object> getCurrentLicenseStatus(String nativeIdentifier) throws ObjectNotFoundException, Exception {

        logger.debug(()->"Enter getCurrentLicenseStatus");
        Map<String, Object> userLicenseMap = new HashMap<String, Object>();
        List<String> assignedPlans = new ArrayList<String>();
        List<String> disabledPlans = new ArrayList<String>();
        List<String> assignedLicenses = new ArrayList<String>();
        List<String> assignedPlanByName = new ArrayList<String>();
        Map<String, Object> disabledLicensePlanMap = new HashMap<String, Object>();

        String objectURL = null;

        objectURL = getBaseUrl(nativeIdentifier, false);

        processReadRequest(objectURL);
        // Works on a copy of the map just read, so the license lookup below leaves _jsonObject
        // untouched.
        Map<String, Object> objectMap = new HashMap<String, Object>(_jsonObject);
        if ("account".equalsIgnoreCase(_objectType)) {
            objectMap = getLicense(objectMap, true);
        }

        // An empty map after the read, or after the license lookup for accounts, is reported as a
        // missing object rather than as an account with no licenses.
        if(Util.isEmpty(objectMap)) {
            throw new ObjectNotFoundException();
        }
        // The other keys are read only when assignedPlans is present. Without it, all five entries
        // are still returned as empty lists or an empty map.
        if (objectMap.containsKey("assignedPlans")) {
            if (objectMap.get("assignedPlans") != null) {
                assignedPlans = (List<String>) objectMap.get("assignedPlans");
            }
            if (objectMap.get("disabledPlans") != null) {
                disabledPlans = (List<String>) objectMap.get("disabledPlans");
            }
            if (objectMap.get("assignedLicenses") != null) {
                assignedLicenses = (List<String>) objectMap.get("assignedLicenses");
            }
            if (objectMap.get("planIdToNameMap") != null) {
                userLicenseMap.put("planIdToNameMap", objectMap.get("planIdToNameMap"));
            }
            if (objectMap.get("assignedPlanByName") != null) {
                assignedPlanByName = (List<String>) objectMap.get("assignedPlanByName");
            }

            if (objectMap.get("disabledLicensePlanMap") != null) {
                disabledLicensePlanMap = (Map<String, Object>) objectMap.get("disabledLicensePlanMap");
            }

        }
        userLicenseMap.put("assignedPlans", assignedPlans);
        userLicenseMap.put("disabledPlans", disabledPlans);
        userLicenseMap.put("assignedLicenses", assignedLicenses);
        userLicenseMap.put("assignedPlanByName", assignedPlanByName);
        userLicenseMap.put("disabledLicensePlanMap", disabledLicensePlanMap);
        logger.debug(()-> "Exit getCurrentLicenseStatus");
        return userLicenseMap;
    }

    /**
     * Method to assign and remove the license plan account.
     * 
     * @param nativeIdentifier
     *            Account ID
     * @param compositePlanName
     *            License Plan Name
     * @param assignedLicense
     *            Assigned License on user
     * @param assignedPlanByName
     *            Assigned plans by name
     * @param disabledPlanMap
     *            Disabled license plan map
     * @param requestType
     *            Request Type
     * @return Provisioning result
     * 
     * @throws Exception
     */
    @SuppressWarnings({ "unchecked", "rawtypes" })
    public ProvisioningResult manageLicensePlan(String nativeIdentifier, String compositePlanName, List<String> assignedLicense, List<String> assignedPlanByName,
            Map<String, Object> disabledPlanMap, String requestType) throws Exception {

        logger.debug(()->"Enter manageLicensePlan");
        ProvisioningResult result = new ProvisioningResult();
        result.setStatus(ProvisioningResult.STATUS_COMMITTED);

        StringBuffer paramBuffer = null;

        String objectUrl = null;
        String licenseName = null;
        String planName = null;
        String planId = null;
        String skuName = null;
        int responseCode;
        String skuId = null;
        paramBuffer = new StringBuffer();
        List assignPlans = null;
        List<String> disabledPlans = new ArrayList<String>();

        RequestDetails apiRequest = getRequestDetails("assignLicense", nativeIdentifier);
        objectUrl = apiRequest.getEndpoint();
        // Expects the form "LICENSE : PLAN". For example, "LICENSE_A : PLAN_X" gives licenseName
        // "LICENSE_A" and planName "PLAN_X".
        String[] removeCompName = compositePlanName.split(":");
        if (!Util.isEmpty(removeCompName)) {
            licenseName = removeCompName[0].trim();
            planName = removeCompName[1].trim();
        }
        List<Map> skuList = new ArrayList<Map>();
        skuList = (List) getSubscribedSku();
        if (skuList.size() > 0) {

            // Finds the subscribed SKU whose skuPartNumber matches licenseName, ignoring case. If
            // several match, the skuId of the last one is kept.
            for (Map single : skuList) {
                skuName = (String) single.get("skuPartNumber");
                if (Util.isNotNullOrEmpty(skuName)) {
                    if (skuName.equalsIgnoreCase(licenseName)) {
                        skuId = single.get("skuId").toString();
                        // Starts from the plans already disabled for this SKU, keyed by skuId. A
                        // missing entry becomes a new empty list.
                        disabledPlans = (List<String>) disabledPlanMap.get(skuId);
                        List<Map> servicePlanList = new ArrayList<Map>();
                        servicePlanList = (List) single.get("servicePlans");
                        if (Util.isEmpty(disabledPlans)) {
                            disabledPlans = new ArrayList<String>();
                        }
                        if (Util.isEmpty(assignPlans)) {
                            assignPlans = new ArrayList();
                        }
                        for (Map planArr : servicePlanList) {
                            String servicePlanId = ((String) planArr.get("servicePlanId")).toString();
                            if (((String) planArr.get("servicePlanName")).toString().equalsIgnoreCase(planName)) {
                                planId = servicePlanId;
                            }
                            // If the account does not hold this SKU yet, every service plan starts
                            // out disabled, so an Add enables only the requested plan.
                            if (!assignedLicense.contains(skuId)) {
                                disabledPlans.add(servicePlanId);
                            }
                            // Builds "SKU : PLAN" with spaces around the colon, the same form used
                            // in assignedPlanByName. assignPlans thus collects the plans the
                            // account holds under this SKU.
                            String skunamePlanName = skuName + " : "
                                    + ((String) planArr.get("servicePlanName")).toString();
                            if (assignedPlanByName.contains(skunamePlanName)) {
                                assignPlans.add(servicePlanId);
                            }
                        }
                    }
                }

            }
        }
        Map<Object, Object> addLicensesJson = new HashMap<Object, Object>();
        Map<Object, Object> sku = new HashMap<Object, Object>();
        List arrayObj = new ArrayList();
        boolean rmLicense = false;
        sku.put("skuId", skuId);
        if (requestType.equalsIgnoreCase("Add")) {

            // Add enables the plan by taking it out of the disabled list sent back for the SKU.
            if (disabledPlans.contains(planId)) {
                disabledPlans.remove(planId);
            }
        } else if (requestType.equalsIgnoreCase("Remove")) {
            // Remove disables the plan. When it is the account's only assigned plan in this SKU,
            // the whole license is removed by a second request below.
            disabledPlans.add(planId);
            if (assignPlans.size() == 1) {
                rmLicense = true;
            }
        }
        // Sends the SKU again with its full disabledPlans list, as
        // {"addLicenses":[{"skuId":...,"disabledPlans":[...]}],"removeLicenses":[]}. This sets the
        // plans that are off for that SKU.
        sku.put("disabledPlans", disabledPlans);
        arrayObj.add(sku);
        addLicensesJson.put("addLicenses", arrayObj);
        ArrayList emptyArray = new ArrayList();
        addLicensesJson.put("removeLicenses", emptyArray);
        paramBuffer.append(JsonUtil.toJson(addLicensesJson));

        responseCode = processUpdateRequest(objectUrl, "POST", paramBuffer, false);
        // Only a 404 is thrown, as ObjectNotFoundException. Any other failure is added to the
        // result as an error and processing continues.
        if (responseCode != HttpURLConnection.HTTP_OK) {
            if (httpResponse != null) {
                responseErrorMsg = httpResponse.getResponse();
            }

            String errormsg = retrieveErrorMessage();
            result.addError(compositePlanName + ": " + errormsg);
            logger.error(()-> "Provisioning license plan failed for " + nativeIdentifier + ". Plan name: " + compositePlanName);
            if (responseCode == HttpURLConnection.HTTP_NOT_FOUND) {
                throw new ObjectNotFoundException(errormsg);
            }

        }
        // Uses a new buffer so the second request body is not appended to the first one.
        paramBuffer = new StringBuffer();
        // This second request removes the SKU itself and adds nothing.
        if (rmLicense) {
            Map<Object, Object> removeLicensesJson = new HashMap<Object, Object>();
            ArrayList removeJsonArr = new ArrayList();
            removeJsonArr.add(skuId);
            removeLicensesJson.put("addLicenses", emptyArray);
            removeLicensesJson.put("removeLicenses", removeJsonArr);
            paramBuffer.append(JsonUtil.toJson(removeLicensesJson));

            responseCode = processUpdateRequest(objectUrl, "POST", paramBuffer, false);
            if (responseCode != HttpURLConnection.HTTP_OK) {
                if (httpResponse != null) {
                    responseErrorMsg = httpResponse.getResponse();
                }

                String errormsg = retrieveErrorMessage();
                result.addError(compositePlanName + ": " + errormsg);
                logger.error(()-> "Provisioning license failed for " + nativeIdentifier + ". Plan name: " + compositePlanName + " with error " + errormsg);
                if (responseCode == HttpURLConnection.HTTP_NOT_FOUND) {
                    throw new ObjectNotFoundException(errormsg);
                }

            }
        }
        logger.debug(()-> "Exit manageLicensePlan");
        return result;
    }

    /**
     * Method to update an account or a group.
     * 
     * @param req
     *            abstract request
     * @param items
     *            list of attribute request
     * 
     * @return result that contains provisioning request status and other information
     * 
     * @throws Exception
     */
    public ProvisioningResult update(ProvisioningPlan.AbstractRequest req, List<ProvisioningPlan.AttributeRequest> items) throws Exception   {

        logger.debug(()-> "Enter update");
        ProvisioningResult result = new ProvisioningResult();
        initialize();
        String nativeIdentifier = req.getNativeIdentity();
        setOperation("update");

        // Only account and group are handled. Any other object type returns an empty result.
        // close() runs only on the group path.
        if (_objectType.equalsIgnoreCase("account")) {
            result = updateAccount(nativeIdentifier, items, false);
        } else if (_objectType.equalsIgnoreCase("group")) {
            try {
            result = updateGroup(nativeIdentifier, items);
            } catch(IOException e) {
               result.setStatus(ProvisioningResult.STATUS_FAILED);
               result.addError(e.getMessage());
            } catch (ObjectNotFoundException objExp) {
                throw objExp;
             }  catch (Exception e) {
                result.setStatus(ProvisioningResult.STATUS_FAILED);
                result.addError(e.getMessage());
            } finally {
                close();
            }
        }
        logger.debug(()-> "Exit update");
        return result;
    }

    /**
     * Method to update the provisioning attributes of an account on the basis of account Id.
     * 
     * @param nativeIdentifier
     *            Account ID
     * @param items
     *            List of attributes for provision
     * @param isCreate
     *            Operation that either is create or update
     * 
     * @return Provisioning result with provisioning status
     */
    @SuppressWarnings("unchecked")
    public ProvisioningResult updateAccount(String nativeIdentifier, List<ProvisioningPlan.AttributeRequest> items, boolean isCreate) throws Exception {

        logger.debug(()->"Enter updateAccount");
        ProvisioningResult result = new ProvisioningResult();
        result.setStatus(ProvisioningResult.STATUS_COMMITTED);

        try {
            if (Util.isNullOrEmpty(nativeIdentifier)) {
                throw new ConnectorException("Update operation failed. Native identity is empty or null");
            }

            Map<String, Object> paramData = new HashMap<String, Object>();
            boolean isEntitlementReq = false;
            _fetchLatestObject = getBooleanAttribute("fetchLatestObject");
            paramData = prepareParamDataForAccount(items, false);
            // If isEntitlementReq is absent, unboxing it throws, and the generic catch below
            // reports that as a failed update.
            isEntitlementReq=(Boolean)paramData.get("isEntitlementReq");
            // performing update operation
            result = performAttributeUpdateForAccount(paramData, nativeIdentifier, result);
        } catch (ObjectNotFoundException objexp) {
            logger.error(()->"Object was not found",objexp);
            throw objexp;
        } catch (Exception e) {
            String errorMsg = "Update operation failed for " + nativeIdentifier + ", Error: " + getExceptionMessage(e);
            result.setStatus(ProvisioningResult.STATUS_FAILED);
            result.addError(errorMsg);
        }

        // Any error already in the result marks it failed, including errors added by
        // performAttributeUpdateForAccount without throwing.
        if (!Util.isEmpty(result.getErrors()))
            result.setStatus(ProvisioningResult.STATUS_FAILED);
        else {
            // After a create, or when fetchLatestObject is set, waits _createAccountTimelag
            // seconds before reading the account back. For example, 5 gives 5000 ms. An interrupt
            // is only logged, and the read still happens.
            if (isCreate || _fetchLatestObject) {
                branobex.object.ResourceObject object = new branobex.object.ResourceObject();
                try {
                    Thread.sleep(_createAccountTimelag * 1000);
                } catch (InterruptedException e) {
                    logger.error(()->e);
                }
                object = getObject("account", nativeIdentifier, null);
                result.setObject(object);
            }
        }
        logger.debug(()->"Exit updateAccount");
        return result;
    }
	
	/**
	 * Applies the primary attribute changes and the entitlement, password, other mail,
	 * manager and Exchange Online attribute requests to an existing account.
	 * @param nativeIdentifier user id
	 */
	public ProvisioningResult performAttributeUpdateForAccount(
			Map updateAttributes, String nativeIdentifier,
			ProvisioningResult result) throws Exception {
		List<ProvisioningPlan.AttributeRequest> failedPlans = null;

		List<ProvisioningPlan.AttributeRequest> licensePlans = (List<ProvisioningPlan.AttributeRequest>) updateAttributes
				.get("assignedPlans");
		List<ProvisioningPlan.AttributeRequest> skuList = (List<ProvisioningPlan.AttributeRequest>) updateAttributes
				.get("assignedLicenses");
		List<ProvisioningPlan.AttributeRequest> groups = (List<ProvisioningPlan.AttributeRequest>) updateAttributes
				.get("groups");
		List<ProvisioningPlan.AttributeRequest> roleList = (List<ProvisioningPlan.AttributeRequest>) updateAttributes
				.get("roles");
		List<ProvisioningPlan.AttributeRequest> servicePrincipalList = (List<ProvisioningPlan.AttributeRequest>) updateAttributes
				.get("servicePrincipals");
		List<ProvisioningPlan.AttributeRequest> exoAttributes = (List<ProvisioningPlan.AttributeRequest>) updateAttributes
				.get("exoAttributeData");

		String apiURL;
		int responseCode;
		Map jsonReqObject = new HashMap<>();
		StringBuffer params = new StringBuffer();
		ProvisioningPlan.AttributeRequest otherMails = (ProvisioningPlan.AttributeRequest) updateAttributes
				.get("otherMails");
		ProvisioningPlan.AttributeRequest passwordReq = (ProvisioningPlan.AttributeRequest) updateAttributes
				.get("password");
		ProvisioningPlan.AttributeRequest managerAttributeRequest = (ProvisioningPlan.AttributeRequest) updateAttributes
				.get("manager");

		RequestDetails reqDetails = getRequestDetails("updateAccount",nativeIdentifier);
		apiURL = reqDetails.getEndpoint();
		jsonReqObject = (Map) updateAttributes.get("primaryData");
		if (jsonReqObject == null)
			jsonReqObject = new HashMap<>();
		
		// For federated domains the immutableId is generated only when none is cached yet. It is
		// sent only if generation produced a value, so even an otherwise empty update can trigger
		// a PATCH.
		if(_isFederatedDomain){
			if(Util.isNullOrEmpty(_immutableID)){
				generateImmutableID();
			}
			
			if(Util.isNotNullOrEmpty(_immutableID)){
				jsonReqObject.put("immutableId",_immutableID);
			}
		}

		// The PATCH is sent only when there are primary attribute changes or an immutableId. Only
		// 204 counts as success: 404 becomes ObjectNotFoundException and any other code a
		// ConnectorException, both stopping every later step.
		if (!jsonReqObject.isEmpty()) {
			if (configDetails.getUseMSGraphAPI()) {
				jsonReqObject = AzureUtils.performAttributeReplacement(
						jsonReqObject, "account");
			}
			params.append(JsonUtil.toJson(jsonReqObject));
			responseCode = processUpdateRequest(apiURL, "PATCH",
					params, false);
			if (responseCode != HttpURLConnection.HTTP_NO_CONTENT) {
				if (responseCode == HttpURLConnection.HTTP_NOT_FOUND) {
					// The response body is copied into responseErrorMsg first so that
					// retrieveErrorMessage can report it.
					if (httpResponse != null) {
						responseErrorMsg = httpResponse.getResponse();
					}
					throw new ObjectNotFoundException(retrieveErrorMessage());
				} else {
					throw new ConnectorException(retrieveErrorMessage());
				}
			}
		}

		// Steps run in a fixed order: groups, password, roles, service principals, plans,
		// licenses, other mails, manager, then Exchange Online attributes.
		if (!Util.isEmpty(groups)) {
			for (ProvisioningPlan.AttributeRequest item : groups) {
				handleEntitlementReq(updateAttributes, nativeIdentifier, item,
						result, "groups");
			}
		}

		if (passwordReq != null) {
			setPassword(nativeIdentifier, passwordReq);
		}

		if (!Util.isEmpty(roleList)) {
			for (ProvisioningPlan.AttributeRequest item : roleList) {
				handleEntitlementReq(updateAttributes, nativeIdentifier, item,
						result, "roles");
			}
		}

		if (!Util.isEmpty(servicePrincipalList)) {
			for (ProvisioningPlan.AttributeRequest item : servicePrincipalList) {
				handleEntitlementReq(updateAttributes, nativeIdentifier, item,
						result, "servicePrincipals");
			}
		}
		if (!Util.isEmpty(licensePlans)) {
			List<ProvisioningPlan.AttributeRequest> itemList = null;
			for (ProvisioningPlan.AttributeRequest item : licensePlans) {
				// A list value is expanded into one request per value, so each plan gets its own
				// result and can be retried on its own.
				if (item.getValue() instanceof List) {
					List<String> valueList = (List<String>) item.getValue();
					itemList = handleListValue(valueList, item.getName(),
							item.getOperation());
				} else {
					itemList = new ArrayList<>();
					itemList.add(item);
				}
				for (ProvisioningPlan.AttributeRequest singleitem : itemList) {
					handleEntitlementReq(updateAttributes, nativeIdentifier,
							singleitem, result, "assignedPlans");
					// A dependency failure is recognised only by the text of the first error on
					// the item's result; other failures are not retried.
					if (!Util.isEmpty(singleitem.getResult().getErrors())
							&& ((Message) singleitem.getResult().getErrors().get(0))
									.getMessage()
									.contains("depends on the service plan")) {
						if (Util.isEmpty(failedPlans)) {
							failedPlans = new ArrayList<>();
						}
						failedPlans.add(singleitem);
					}
				}
			}
			// Plans that depend on another service plan are retried, at most once per failed plan
			if (!Util.isEmpty(failedPlans)) {
				// The retry passes are capped at the number of initially failed plans, and each
				// pass keeps only the plans still failing. For example, 3 failed plans allow at
				// most 3 passes, stopping early once the list is empty.
				int retryCount = failedPlans.size();
				while (!Util.isEmpty(failedPlans) && retryCount > 0) {
					failedPlans = executeFailedPlans(nativeIdentifier, result,
							failedPlans);
					retryCount = retryCount - 1;
				}
			}
		}
		
		// Licenses are assigned only after all plan requests and retries have finished.
		if (!Util.isEmpty(skuList)) {
			for (ProvisioningPlan.AttributeRequest item : skuList) {
				handleEntitlementReq(updateAttributes, nativeIdentifier, item,
						result, "assignedLicenses");
			}
		}
		
		if (otherMails != null) {
			setOtherMail(nativeIdentifier, otherMails, true, result);
		}

		if(managerAttributeRequest != null){
			handlingManagerAttribute(managerAttributeRequest, result, nativeIdentifier);
		}
		
		if(exoAttributes!=null){
			// During create, Exchange attributes are not sent. Every request receives the same
			// failed result object, and the error is also added to the overall result.
			if("create".equals(getOperation())){
				
				String errMsg="Exchange Attribute / Shared Mailbox provisioning is only applicable during Update ";
				ProvisioningResult itemResult = new ProvisioningResult();
				itemResult.setStatus("failed");
				itemResult.addError(errMsg);
				result.addError(errMsg);
				
				for(ProvisioningPlan.AttributeRequest req : exoAttributes){
					req.setResult(itemResult);
				}
				
			}else{
				
				//Call EXO handler here
				updateEXOAttributes(exoAttributes, nativeIdentifier, result);
			}
		}
		return result;
	}
	
	
	public void updateEXOAttributes(List<ProvisioningPlan.AttributeRequest> exoAttributeRequests, String nativeIdentity,
			ProvisioningResult result) {

		// Any exception is logged and added to the result rather than thrown, so the account
		// update still returns normally.
		try {

			exoAttrList = getListOfEXOAttributeFromSchema(true);
			ExchangeOnlineRequestHandler exoReqHandler = getExchangeOnlineRequestHandler(false);
			if (iqserviceRequestID != null) {
				exoReqHandler.setIqserviceRequestID(iqserviceRequestID);
			}
			exoReqHandler.setMakeOneRequestPerExchangeAttr(configDetails.isMakeOneRequestPerExchangeAttr());
			Map overallReqResultMap = exoReqHandler.perfromUpdate(exoAttributeRequests, nativeIdentity, result);
			// These fields are overwritten with whatever the handler returned for this update.
			membershipData = (Map) overallReqResultMap.get("membershipData");
			mailboxAttrData = (Map) overallReqResultMap.get("mailBoxAttributesMap");

		} catch (Exception e) {

			logger.error(() -> "Error Occurred in updateEXOAttributes :" + e.getMessage());
			result.addError(e.getMessage());
		}

	}
	
    /**
     * Assigns the Manager for the User In AzureAd portal
     * @param managerID id of the user to be set as Manager
     * @param nativeIdentifier  user id
     * @param operation operation; Remove deletes the manager, anything else sets it
     * @param result Provisioning Result
     * @throws Exception on failure
     */
    public void updateManager(String managerID, String nativeIdentifier, String operation, ProvisioningResult result) throws Exception {
    	logger.debug(() -> "Assigning Manager to the user");
    	int responseCode = BAD_REQUEST_RESPONSE_CODE;
    	String requestType = "PUT";
    	boolean isB2BUser = false;
    	String manager = managerID;
    	// The status starts as failed and only becomes committed on a 204 or after a successful
    	// retry.
    	result.setStatus("failed");
    	if(operation!=null && operation.equalsIgnoreCase("Remove")) {
    		requestType = "DELETE";
    	}
    	// A guest manager ID containing "#EXT#" is replaced by its objectId before building the
    	// reference URL.
    	if(managerID.contains("#EXT#")) {
    		isB2BUser = true;
    		manager = getUserProperty(managerID ,"objectId" , isB2BUser);
    	}
    	

    	RequestDetails apiRequest = getRequestDetails("updateManager",nativeIdentifier);
        StringBuffer paramBuffer = new StringBuffer();
        Map jsonReqObject = new HashMap<>();
        RequestDetails apiPostRequest = getRequestDetails("updateManagerRequestURL",manager);
        // Graph expects the reference under "@odata.id"; the other API expects "url".
        if (configDetails.getUseMSGraphAPI()) {
        	jsonReqObject.put("@odata.id", apiPostRequest.getEndpoint());
        } else {
            jsonReqObject.put("url", apiPostRequest.getEndpoint());
        }
        try {
	        if(!jsonReqObject.isEmpty()) {
	        	paramBuffer.append(JsonUtil.toJson(jsonReqObject));
	        	responseCode = processUpdateRequest(apiRequest.getEndpoint(), requestType, paramBuffer, false);
	        }
        } catch (Exception e) {
        	logger.error(() -> "Exception While Assigning Manager " + e.getMessage());
        	result.addError("Operation Failed :  " + e.getMessage());
        }
        // If the request threw, responseCode stays 400 and the error path below also records a
        // message.
        if(responseCode == HttpURLConnection.HTTP_NO_CONTENT ) {
        	logger.debug(() -> "Manager Attribute Assignment for user : " + nativeIdentifier + "completed");
            result.setStatus("committed");
        } else if(responseCode == HttpURLConnection.HTTP_NOT_FOUND) {
        	// When the referenced manager is not found, the objectId is looked up and the
        	// assignment is tried again through a recursive call.
        	if (retrieveErrorMessage().contains("does not exist or one of its queried reference-property objects are not present")) {
        		managerID = getUserProperty(manager,"objectId" , true);
        		if (result.getStatus()=="failed") {
        			try {
        				updateManager(managerID, nativeIdentifier, operation, result);
        				result.setStatus("committed");
        				} catch(Exception e) {
        					String errMsg = retrieveErrorMessage();
        					logger.error(() -> errMsg);
        					throw new Exception(errMsg);
        				}
        			}
        		} 

        } else {
        	if (httpResponse != null) {
        		responseErrorMsg = httpResponse.getResponse();
        	}
        	String errorMsg = "Error occurred while setting 'Manager' value. ResponseCode: " + responseCode + " " + retrieveErrorMessage();
        	logger.error(() -> errorMsg);
        	result.addError(errorMsg);
        }

    }
    
    public void handlingManagerAttribute(ProvisioningPlan.AttributeRequest ManagerAttributeRequest,ProvisioningResult result, String nativeIdentifier) throws Exception {
    	
          if(ManagerAttributeRequest !=null){
    		 
    		 String op = ManagerAttributeRequest.getOperation().name();
    		 String  managerID = (String)ManagerAttributeRequest.getValue();
    		 // The request proceeds when the value is a real ID, or when the operation is neither
    		 // Add nor Remove. An empty value with Add or Remove is rejected.
    		 if((!Util.isNullOrEmpty(managerID) && !managerID.equalsIgnoreCase("null")) || (!op.equalsIgnoreCase("Add") && !op.equalsIgnoreCase("Remove"))) {
 	        	// An empty value with Set or Modify clears the current manager; if there is none,
 	        	// nothing is sent and the result is committed.
 	        	if(Util.isNullOrEmpty(managerID) && ((op.equalsIgnoreCase("Set") || op.equalsIgnoreCase("Modify")))) {
 	        	    String manager = getUserProperty(nativeIdentifier ,"manager" , false);
 	        	    if (manager!=null) {
 	        	    	updateManager(manager, nativeIdentifier, "Remove" , result);	
 	        	    }else {
 	        	    	result.setStatus("committed");
 	        	    	}
 	        	}
 	        	else {
 	        		updateManager(managerID, nativeIdentifier, op , result);
 	        	}
 	        }
 	        else {
 	            result.addError("Operation failed. Ensure that the Manager attribute and the User Object ID have valid values");
 	        }
         }
    }


    /**
     * Returns one property of a user, or null when the user has it not. Any failure, including
     * not-found, reaches the caller as a plain Exception, since the catch below wraps everything.
     */
    public String getUserProperty(String nativeIdentifier, final String property, final boolean isB2BUser) throws Exception {

        String ret = null;
        String endPoint = null;

        if (isB2BUser) {
            String filter = "mail";
            // external users are looked up by userPrincipalName without the #EXT# suffix
            if (nativeIdentifier.contains("#EXT#")) {
                // For example, "a_b.com#EXT#@x.onmicrosoft.com" becomes "a_b.com" and is matched
                // on userPrincipalName. Without "#EXT#" the whole identifier is matched on mail.
                nativeIdentifier = nativeIdentifier.substring(0, nativeIdentifier.indexOf("#EXT#"));
                filter = "userPrincipalName";
            }
            RequestDetails requestDetails = getRequestDetails("getUserWithFilter", nativeIdentifier);

            // The filter field fills the "<Filter>" placeholder of the configured endpoint.
            endPoint = requestDetails.getEndpoint().replace("<Filter>", filter);


        } else {
            endPoint = getBaseUrl(nativeIdentifier, false);
        }


        Map jsonObject;

        try {

            //retrieve the full object for the user
            processReadRequest(endPoint);

            // Copies the map that processReadRequest fills. A null map throws here and is wrapped
            // like any other failure.
            jsonObject = new HashMap(_jsonObject);
            if (jsonObject == null || jsonObject.size() < 1) {

                String errorMsg = "Object " + nativeIdentifier + " not found";
                logger.error(() -> errorMsg);
                throw new ObjectNotFoundException();
            }

            if (isB2BUser) {
                // A filter query answers with a "value" list; only its first match is used.
                List resultList = (List) jsonObject.get("value");
                if (Util.isEmpty(resultList)) {
                    throw new ObjectNotFoundException();
                }
                jsonObject = (Map) resultList.get(0);
            }
            if (jsonObject.containsKey(property)) {
                if ("manager".equalsIgnoreCase(property)) {
                    Map managerObject = (Map) jsonObject.get(property);
                    // Manager is a nested object, so its objectId is returned rather than the
                    // object.
                    ret = (String) managerObject.get("objectId");
                    } else {
                    ret = (String) jsonObject.get(property);
                }
            }
        } catch (Exception e) {
            logger.error(() -> "Exception while fetching object " + e.getMessage());
            throw new Exception(" Exception while fetching object  " + e.getMessage());
        }


        return ret;
    }


    /**
     * Reruns service-plan assignments, last to first. Returns the requests whose first error is
     * still a service-plan dependency, or null when there are none.
     */
    public List<ProvisioningPlan.AttributeRequest> executeFailedPlans(final String nativeIdentifier, final ProvisioningResult result, List<ProvisioningPlan.AttributeRequest> rerunPlan) throws Exception {


        logger.debug(() -> "Enter executeFailedPlans");

        List<ProvisioningPlan.AttributeRequest> appendPlansList = null;


        for (int i = rerunPlan.size() - 1; i >= 0; i--) {

            ProvisioningResult provisioningResult = new ProvisioningResult();
            provisioningResult.setStatus("committed");

            ProvisioningPlan.AttributeRequest attributeRequest = rerunPlan.get(i);

            // The request must carry a non-null result afterwards, because it is read directly
            // below.
            handleEntitlementReq(null, nativeIdentifier, attributeRequest, provisioningResult, "assignedPlans");

            //collect plans that failed because they depend on another service plan

            if ((!Util.isEmpty(attributeRequest.getResult().getErrors()))
                    && (((Message) attributeRequest.getResult().getErrors().get(0)).getMessage().contains("depends on the service plan"))) {

                if (Util.isEmpty(appendPlansList)) {
                    appendPlansList = new ArrayList<>();
                }
                appendPlansList.add(attributeRequest);
            }

            // When this run raised no error, the overall result's errors are rebuilt without the
            // dependency errors that name this request's value.
            if (provisioningResult.getErrors() == null || provisioningResult.getErrors().isEmpty()) {
                List<Message> provErrors = new ArrayList<>();
                provErrors = result.getErrors();
                result.setErrors(null);
                if (provErrors != null) {
                    for (Message message : provErrors) {
                        String msg = message.toString();

                        if (msg.contains(attributeRequest.getValue().toString()) && msg.contains("depends on the service plan")) {

                        } else {
                            result.addError(msg);
                        }
                    }
                }
            }
        }

        logger.debug(() -> "Exit executeFailedPlans");

        return appendPlansList;
    }


    /**
     * Applies attribute changes to a group in order: one PATCH for plain attributes, then owners,
     * then Teams. A refreshed group object is returned only when owners changed.
     */
    public ProvisioningResult updateGroup(String nativeIdentifier, List<ProvisioningPlan.AttributeRequest> updatedAttributes) throws IOException, Exception {

        logger.debug(() -> "Enter updateGroup");

        if (Util.isNullOrEmpty(nativeIdentifier)) {
            throw new ConnectorException("Operation failed. Native identity is empty or null");
        }
        ProvisioningResult result = new ProvisioningResult();
        result.setStatus("committed");


        // create endpoint URL

        RequestDetails requestDetails = getRequestDetails("updateGroup", nativeIdentifier);
        String endPoint = requestDetails.getEndpoint();
        StringBuffer strBuffParam = new StringBuffer();

        //create request object

        Map jsonReqObject = new HashMap<>();

        List<ProvisioningPlan.AttributeRequest> ownerAttributeReq = new ArrayList<>();
        List<ProvisioningPlan.AttributeRequest> basicAttributeReq = new ArrayList<>();
        boolean isAnyOwner = false;
        ProvisioningPlan.AttributeRequest teamAttributeRequest = null;
        boolean isCreateTeamRequest = false;
        boolean isAddAsOwnerRequest = false;


        for (ProvisioningPlan.AttributeRequest attributeRequest : updatedAttributes) {
            Object value = attributeRequest.getValue();

            if ("owners".equalsIgnoreCase(attributeRequest.getName())) {
                
                ownerAttributeReq.add(attributeRequest);
                isAnyOwner = true;
                continue;
            } else if ("teamsEnabled".equalsIgnoreCase(attributeRequest.getName()))
               {
                teamAttributeRequest = attributeRequest;
                // Unboxing: a null value here throws.
                isCreateTeamRequest = (boolean) value;
                continue;
            } else if ("addOwnerAsMember".equalsIgnoreCase(attributeRequest.getName())) {
                isAddAsOwnerRequest = (boolean) value;
                continue;
            } else if (value != null && !excludeAttributeList.contains(attributeRequest.getName())) {
                jsonReqObject.put(attributeRequest.getName(), value);
                basicAttributeReq.add(attributeRequest);
            }
        }

        if (!jsonReqObject.isEmpty()) {
            String jsonString = JsonUtil.toJson(jsonReqObject);
            strBuffParam.append(jsonString);

            int responseCode = processRequest(endPoint, "PATCH", strBuffParam, false);
            // Only 204 counts as success. Other failures mark just the plain attributes and carry
            // on, unless the group is not found.
            if (responseCode != HttpURLConnection.HTTP_NO_CONTENT) {

                ProvisioningResult provisioningResult = new ProvisioningResult();

                String errorMsg = "Response Code - " + responseCode + " Error - " + retrieveErrorMessage();
                provisioningResult.setStatus("failed");
                provisioningResult.addError(errorMsg);

                for (ProvisioningPlan.AttributeRequest attributeRequest : basicAttributeReq) {
                    attributeRequest.setResult(provisioningResult);
                }

                logger.error(() -> errorMsg);

                if (errorMsg.contains("Invalid object identifier")) {
                    throw new ObjectNotFoundException();
                } else if (responseCode == HttpURLConnection.HTTP_NOT_FOUND) {
                    throw new ObjectNotFoundException(errorMsg);
                }

            }

        }

        if (isAnyOwner) {
            List<ProvisioningPlan.AttributeRequest> ownerIdentities = new ArrayList<>();

            for (ProvisioningPlan.AttributeRequest owner : ownerAttributeReq) {
                try {
                    ProvisioningResult ret = manageGroupOwners(owner, nativeIdentifier);
                    owner.setResult(ret);

                   // Owners are added as members only after a committed add, never on Remove.
                   if (isAddAsOwnerRequest && "committed".equalsIgnoreCase(ret.getStatus()) && !owner.getOperation().equals(ProvisioningPlan.Operation.Remove)){
                        addGroupMember(owner, nativeIdentifier, ret);
                    }

                } catch (Exception ex)
                {              	
                    ProvisioningResult ret = new ProvisioningResult();
                    ret.addError("Add/Remove owner failed : " + ex.getMessage());
                    owner.setResult(ret);
                }
            }
        }

        if (isCreateTeamRequest) {
            //wait after owner changes before creating the team
           if(isAnyOwner) {
        	  // Waits 15 s after owner changes before creating the team. The owner-not-found error
        	  // is registered as retryable.
        	  Thread.sleep(15000);
        	  configDetails.addProvisioningRetryError("Team owner not found");
           }
            ProvisioningResult assignment = createTeamForO365Group(nativeIdentifier, new StringBuffer(configDetails.getTeamsConfiguration()));
            teamAttributeRequest.setResult(assignment);

        } else if ((teamAttributeRequest != null)) {
            ProvisioningResult ret = new ProvisioningResult();
            ret.setStatus("failed");
            ret.addError("Teams can not be deactivated . To deactivate Teams delete Office 365 group. ");
            teamAttributeRequest.setResult(ret);
        }

        if (isAnyOwner) {
            //return the refreshed group object
            branobex.object.ResourceObject resourceObject = new branobex.object.ResourceObject();
            Map options = new HashMap<>();
            // The "create" option is passed when re-reading the group after owner changes.
            options.put("operation", "create");
            resourceObject = getObject("group", nativeIdentifier, options);
            result.setObject(resourceObject);
        }
        logger.debug(() -> "Exit updateGroup");

        return result;
    }

    public ProvisioningResult delete(ProvisioningPlan.AbstractRequest req) throws ConnectorException, ObjectNotFoundException,
            UnsupportedOperationException {

        logger.debug(()->"Inside delete");

        //1- Get the Native Identity
        String nativeIdentifier = req.getNativeIdentity();

        if (Util.isNullOrEmpty(nativeIdentifier)) {
            logger.error(() -> "Native identity is empty or null");
            throw new ConnectorException("Operation failed. Native identity is empty or null");
        }

        //2- Create the request result:
        ProvisioningResult result = new ProvisioningResult();

        // Stays committed unless an error path returns or throws first.
        result.setStatus(ProvisioningResult.STATUS_COMMITTED);

        try {
            RequestDetails requestDetails = null;

            //Delete Account
            if (this._objectType.equalsIgnoreCase("account")) {
                requestDetails = this.getRequestDetails("deleteAccount",
                        nativeIdentifier);
            } else if (this._objectType.equalsIgnoreCase("group")) {
                requestDetails = this.getRequestDetails("deleteGroup",
                        nativeIdentifier);
            }

            // Only "account" and "group" set request details; any other object type leaves them
            // null, and the call below then fails into the generic handler.
            int responseCode = this.processUpdateRequest(requestDetails.getEndpoint(),"DELETE", null,false);

            // Any result code other than 204 No Content means the delete did not succeed
            if (responseCode == HttpURLConnection.HTTP_NOT_FOUND) {
                //Stop processing and throw an Exception if object has not been found.
                throw new ObjectNotFoundException();

                //Stop processing and throw an Exception if result does not
                //equal to 204 No Content.
            } else if (responseCode != HttpURLConnection.HTTP_NO_CONTENT) {
                // For example, code 500 gives "HTTP not ended OK.  Response Code - 500 Error - . "
                // followed by the retrieved error text.
                String errorMsg = "HTTP not ended OK." + "  Response Code - " + responseCode + " Error - " + ". "
                                + this.retrieveErrorMessage();
                logger.error(() -> errorMsg);

                throw new ConnectorException(errorMsg);
            }
        } catch (ObjectNotFoundException e){
            // This catch has to stay ahead of the generic one, so a missing object reaches the
            // caller unchanged instead of being wrapped in a ConnectorException or returned for
            // retry.
            logger.error(() -> "Object was not found",e);
            throw e;
        }catch (Exception e) {
            String errorMessage = this.getExceptionMessage(e);

            logger.error(()->{
                return "Exception occurred.  "+errorMessage;
            },e);

            // Return the result for a retry if the error allows it, otherwise fail
            if(this.shouldRetry(e, errorMessage, result)) {
                // shouldRetry receives the result, so on a retryable error that result is attached
                // to the request and returned instead of throwing.
                req.setResult(result);
                return result;
            } else {
                throw new ConnectorException("Exception occurred.  Error message - " + errorMessage);
            }
        } finally {
            //Always close the connection.
            this.close();
        }

        logger.debug(()->"Exiting delete");

        return result;
    }

    @Override
    public ProvisioningResult enable(ProvisioningPlan.AbstractRequest req) throws Exception {

        logger.debug(()->"Enter enable");

        //Create the request result:
        ProvisioningResult result = new ProvisioningResult();

        result.setStatus(ProvisioningResult.STATUS_COMMITTED);

        //Get the Native Identity
        String nativeIdentifier = req.getNativeIdentity();

        // true selects enable; disable passes false to the same method.
        result = this.enableDisable(req, nativeIdentifier, true);

        logger.debug(()->"Exit enable");

        return result;

    }

    @Override
    public ProvisioningResult disable(ProvisioningPlan.AbstractRequest req) throws Exception {

        logger.debug(()->"Enter disable");

        //Create the request result:
        ProvisioningResult result = new ProvisioningResult();
        result.setStatus(ProvisioningResult.STATUS_COMMITTED);

        //Get the Native Identity
        String nativeIdentifier = req.getNativeIdentity();

        result = this.enableDisable(req, nativeIdentifier, false);

        logger.debug(()->"Exit disable");
        return result;

    }

    /**
     * status true enables and false disables; only accounts have their status changed, groups only
     * pass on attribute requests.
     */
    public ProvisioningResult enableDisable(ProvisioningPlan.AbstractRequest req, String nativeIdentifier, boolean status)
                    throws Exception {

        logger.debug(()->"Enter enableDisable");

        //Validate the Native ID is there exists.
        if (Util.isNullOrEmpty(nativeIdentifier)) {
            logger.error(()-> "Native identity is empty or null");
            throw new ConnectorException("Operation failed. Native identity is empty or null");
        }

        //Initialize the connector
        this.initialize();

        //Create the request result:
        ProvisioningResult result = new ProvisioningResult();

        result.setStatus(ProvisioningResult.STATUS_COMMITTED);

        //Call the RestAPI to obtain the object
        try {
            RequestDetails requestDetails = this.getRequestDetails("enableDisable",
                            nativeIdentifier);

            //Try to obtain the target resource
            this.processReadRequest(requestDetails.getEndpoint());

            //Clone the jsonObject so that we don't mess with what we receive
            //from the Read operation
            Map fetchedObjectMap = new HashMap(_jsonObject);

            /*
                Change the enabled status when the object type is an Account
            */
            if ("account".equals(this._objectType)) {
                Boolean currentStatus = null;
                // The API is called only when the stored flag differs from the wanted one, so
                // enabling an already enabled account sends no change request.
                currentStatus = (Boolean) fetchedObjectMap.get("accountEnabled");
                //If the status is NOT equal to the current status, then call the API and enable/disable
                if (status != currentStatus) {
                    this.changeStatus(nativeIdentifier, status);
                }
            }

            /*
                Pass any attribute requests on to the "Update" method,
                which does the work.
            */
            List attributeReq = req.getAttributeRequests();
            if (!Util.isEmpty(attributeReq)) {
                // Attribute changes go through update, whose result replaces the committed one
                // built here.
                result = update(req, attributeReq);
            }
        } catch (IOException e) {
            // Without a response there is no body, and the previously stored error message is
            // reused.
            if(this.httpResponse != null) {
                // save response body as the error message
                responseErrorMsg = httpResponse.getResponse();
            }

            //Get the error raised
            String errorMessage = this.retrieveErrorMessage();

            logger.error(()-> "Exception occurred.  "+ errorMessage,e);

            // Same retry-or-fail rule as the generic handler, but the message comes from the
            // stored response body rather than the exception.
            if(this.shouldRetry(e, errorMessage, result)) {
                req.setResult(result);
                return result;
            } else {
                throw new ConnectorException("Exception occurred.  Error message - " + errorMessage);
            }

        }catch (ObjectNotFoundException e){
            logger.error(() -> "Object was not found",e);
            throw e;

        } catch (Exception e) {

            String errorMessage = this.getExceptionMessage(e);

            logger.error(() -> "Exception occurred.  "+ errorMessage,e);

            if(this.shouldRetry(e, errorMessage, result)) {
                    req.setResult(result);
                    return result;
                } else {
                    throw new ConnectorException("Exception occurred.  Error message - " + errorMessage);
                }
        } finally {
            //Always close the connection.
            this.close();
        }

        logger.debug(()->"Exit enableDisable");

        return result;

    }
		
	/**
	 * Sets accountEnabled to the given status, for example {"accountEnabled":false}. 404 becomes
	 * ObjectNotFoundException and any code other than 204 becomes ConnectorException.
	 */
	void changeStatus(String nativeIdentifier, boolean status)
			throws IOException, Exception {
		logger.debug(() -> {
			return "Enter changeStatus";
		});
		
		initialize();
		String apiOperation = null;
		apiOperation = "enableDisable";

		RequestDetails apiRequest = getRequestDetails(apiOperation, nativeIdentifier);
		StringBuffer paramBuffer = new StringBuffer();
		Map reqObject = new HashMap();

		reqObject.put("accountEnabled", status);
		paramBuffer.append(JsonUtil.toJson(reqObject));

		int responseCode = processUpdateRequest(apiRequest.getEndpoint(), "PATCH", paramBuffer, false);

		if ( responseCode == HttpURLConnection.HTTP_NOT_FOUND ) {
			throw new ObjectNotFoundException();
		}
		else if( responseCode != HttpURLConnection.HTTP_NO_CONTENT ) {
			if( this.httpResponse != null ) {
				this.responseErrorMsg = this.httpResponse.getResponse();
			}

			String errorMsg = "HTTP not ended OK.  Response Code - " + responseCode + " Error - " + retrieveErrorMessage();
			logger.error(() -> {
				return errorMsg;
			});

			throw new ConnectorException(errorMsg);
		}
				
		logger.debug(() -> {
			return "Exit changeStatus";
		});
	}

	/**
	 * An empty native identity throws. An empty password attaches a failed result to the item and
	 * returns null. Otherwise the password is sent as a passwordProfile PATCH.
	 */
	public ProvisioningResult setPassword(String nativeIdentifier, ProvisioningPlan.AttributeRequest item)
			throws ConnectorException, ObjectNotFoundException, UnsupportedOperationException {
		logger.debug(() -> {
			return "Enter setPassword";
		});

		ProvisioningResult result = new ProvisioningResult();
		result.setStatus("committed");

		if (Util.isNullOrEmpty(nativeIdentifier)) {
			logger.error(() -> {
				return "Native identity is empty or null";
			});
			throw new ConnectorException("Operation failed. Native identity is empty or null");
		} else if (Util.isNullOrEmpty((String) item.getValue())) {
			String errormsg = "Password cannot be null or empty";
			logger.error(() -> {
				return errormsg;
			});
			result.addError(errormsg);
			result.setStatus("failed");
			item.setResult(result);
			result = null;
		} else {
			try {
				initialize();
				
				boolean forceChangePassword = false;
				
				// preExpire makes the user change the password at the next sign-in.
				if (item.getBoolean("preExpire")) {
					forceChangePassword = true;
				}
				
				RequestDetails req = getRequestDetails("changePassword", nativeIdentifier);		
				
				String objectURL = req.getEndpoint();
				StringBuffer paramBuffer = new StringBuffer();

				Map passwordProfileObject = new HashMap();
				Map reqObject = new HashMap();
				reqObject.put("password", item.getValue());

				// The property name depends on the API in use: Graph takes
				// forceChangePasswordNextSignIn, the other API forceChangePasswordNextLogin.
				if (configDetails.getUseMSGraphAPI()) {
					reqObject.put("forceChangePasswordNextSignIn",forceChangePassword);
				} else {
					reqObject.put("forceChangePasswordNextLogin",forceChangePassword);
				}
								
				// Payload shape:
				// {"passwordProfile":{"password":...,"forceChangePassword...":true}}.
				passwordProfileObject.put("passwordProfile", reqObject);
				paramBuffer.append(JsonUtil.toJson(passwordProfileObject));				
				int responseCode = processUpdateRequest(objectURL, "PATCH", paramBuffer, false);
				
				if (responseCode == HttpURLConnection.HTTP_NOT_FOUND) {
					throw new ObjectNotFoundException();
				} else if (responseCode != HttpURLConnection.HTTP_NO_CONTENT) {
					if (this.httpResponse != null) {
						this.responseErrorMsg = this.httpResponse.getResponse();
					}

					String errorMsg = "HTTP not ended OK.  Response Code - " + responseCode + " Error - "
							+ retrieveErrorMessage();
					logger.error(() -> {
						return errorMsg;
					});

					// This ConnectorException is caught by the Exception handler below, so non-204
					// failures also go through shouldRetry.
					throw new ConnectorException(errorMsg);
				}
			} catch (IOException e) {
				if (this.httpResponse != null) {
					this.responseErrorMsg = this.httpResponse.getResponse();
				}

				String message = retrieveErrorMessage();
				logger.error(() -> {
					return "IOException occurred.  " + message;
				}, e);

				if (shouldRetry(e, message, result)) {
					return result;
				} else {
					throw new ConnectorException("IOException occurred.  Error message - " + message);
				}
			} catch (ObjectNotFoundException e) {
				logger.error(() -> {
					return "Object was not found";
				}, e);

				throw e;
			} catch (Exception e) {
				String message = getExceptionMessage(e);
				logger.error(() -> {
					return "Exception occurred.  " + message;
				}, e);

				if (shouldRetry(e, message, result)) {
					return result;
				} else {
					throw new ConnectorException("Exception occurred.  Error message - " + message);
				}
			}
			logger.debug(() -> {
				return "Exit setPassword";
			});
		}

		return result;		
	}
		
	/**
	 * Only runs when nativeRules is configured. enable, disable and unlock use the modify rule
	 * types. A later matching rule replaces an earlier one in the same slot.
	 */
	private void IncludeRules(String operation, Map<String, Object> Data) throws Exception {
	    	    	    	    
		if(getAttributes().containsKey("nativeRules"))
	    {
			 String strOperation = "";
			 if(operation.equalsIgnoreCase("disable") || operation.equalsIgnoreCase("enable") || operation.equalsIgnoreCase("unlock") )
			 {
				 strOperation = "modify";
			 }
			 else {
				 strOperation = operation;
			 }

			 String strPreScriptType = "rule_type_before_" + strOperation;
			 String strPostScriptType = "rule_type_after_" + strOperation;					

			 for (Object strRuleName : (ArrayList)getAttributes().get("nativeRules")) {

				 Rule ruleObj = (Rule)getConnectorServices().getObject(Rule.class, (String)strRuleName);
				 if (ruleObj != null)
				 {
					
					 // The copy receives the decrypted and encoded password, so the object
					 // returned by getObject keeps its stored value.
					 Rule rule = (Rule)getConnectorServices().deepCopy(ruleObj);
					 Rule.Type ruleType = rule.getType();
												 
					// Decrypt the rule's password and encode it for the IQService request.
					String password = (String)rule.getAttributeValue("password");						
					if(password != null)
					{
						rule.setAttribute("password",RPCService.encode(getConnectorServices().decrypt(password)));							
					}
					

					 if (ruleType.getMessageKey().equalsIgnoreCase(strPreScriptType)) {
						 Data.put("preScript", rule);
					 }
					 else if (ruleType.getMessageKey().equalsIgnoreCase(strPostScriptType)) {
						 Data.put("postScript", rule);
					 }
				 }
			 }					
			 
			 Map app = new HashMap();	
	         app = EncodePasswords();
	         Data.put("Application", app);
	    }
	}
	
	/**
	 * Returns the text after "$skiptoken=" up to the first "&$filter=" or "&$top=". For example
	 * "...?$skiptoken=abc&$top=100" gives "abc".
	 */
	private static String getSkipToken(String skipToken){
		int index = skipToken.indexOf("$skiptoken=") + new String("$skiptoken=").length();
		skipToken = skipToken.substring(index);
		
		if(skipToken.contains("&$filter="))	
			skipToken = skipToken.substring(0,skipToken.indexOf("&$filter="));
		
		if(skipToken.contains("&$top="))	
			skipToken = skipToken.substring(0,skipToken.indexOf("&$top="));
	
		return skipToken;
	}
	
	private String getPartitionName(String type, int currentPartition, int total, String filter){

		logger.debug(() -> {
			return "Inside getPartitionName";
		});
		
		// currentPartition is zero-based: 0 of 4 prints "partition 1 of 4".
		return capitalize(type) + " partition " + (currentPartition + 1) + " of " + total + ". Filter = " + filter;
	}
	
	/**
	 * Returns null for an empty id, or when no filter is used and the object type is neither
	 * account nor group.
	 */
	private String getBaseUrl(String id, boolean useUSPFilter) throws ConnectorException {
		String url = null;
		
		// An empty domain is taken to mean the configuration is not loaded yet.
		if(Util.isNullOrEmpty(configDetails.getDomain())) {
			initialize();
		}
			
		if(Util.isNotNullOrEmpty(id)) {					
			if(useUSPFilter) {				
				if (id.contains("#EXT#")) {
					// Keeps only the text before "#EXT#", so "a_b.com#EXT#@t.onmicrosoft.com"
					// becomes "a_b.com".
					id = id.substring(0, id.indexOf("#EXT#"));
				}
				
				RequestDetails apiRequest = getRequestDetails("getUserWithFilter", id);	
				url = apiRequest.getEndpoint().replace("<Filter>", "userPrincipalName");
			}
			
			if (!useUSPFilter && _objectType.equalsIgnoreCase("account")) {
				RequestDetails req = getRequestDetails("getAccount", id);
				url = req.getEndpoint();
			} else if (!useUSPFilter && _objectType.equalsIgnoreCase("group")) {
				RequestDetails req = getRequestDetails("getGroupObject", id);
				url = req.getEndpoint();
			}
		}				
		
		return url;
	}
	
	private String checkSpecialCharacter(String id, String specialChar) {
		if(id.contains(specialChar)) {
			logger.info(() -> {
				return id + " has special character " + specialChar + " in the name. Adding escape character.";
			});
				
			// Doubles the character, for example "O'Neil" with "'" becomes "O''Neil".
			return id.replace(specialChar, specialChar + specialChar);
		}
		
		return id;
	}
	
	private void constructGetObjectFilter(String searchAttribute, String searchValue) {
		logger.debug(() -> "Enter constructGetObjectFilter");
		String filter = null;

		searchValue = checkSpecialCharacter(searchValue, "'");

		// group objects get a parenthesised filter passed through the group filter preparation
		if (_objectType.equalsIgnoreCase("group")) {
			filter = "( " + searchAttribute + " eq " + "'" + searchValue + "'" + " )";
			filter = prepareGroupFilter(filter);
		} else {
			filter = searchAttribute + " eq " + "'" + searchValue + "'";
		}
		String filterStrings = getFilterStrings();
		if (Util.isNotNullOrEmpty(filterStrings)) {
			// Configured filters are ANDed and wrapped in parentheses so their own or-terms stay
			// grouped, e.g. "mail eq 'a' and ( x eq 1 or y eq 2 )".
			filter += " and " + "( " + filterStrings + " )";
		}
		if (Util.isNotNullOrEmpty(filter)) {
			_filter = filter;
		}
		logger.debug(() -> "Exit constructGetObjectFilter");
	}

	
	private String getFilterStrings() {
		logger.debug(() -> "Enter appendFilterStrings");
		String filterString = null;
		String attribute = "userFilters";
		// Every object type except "account" reads groupFilters.
		if (!_objectType.equalsIgnoreCase("account")) {
			attribute = "groupFilters";
		}
		if (getAttribute(attribute) != null) {

			filterString = (String) getAttribute(attribute);
			// lower-case the AND/OR operators of the configured filter
			filterString = filterString.replaceAll(" AND ", " and ");
			filterString = filterString.replaceAll(" OR ", " or ");

			logger.debug(() -> "Exit appendFilterStrings");
		}

		return filterString;
	}

	/**
	 * Precondition: str must be non-null and non-empty, or charAt(0) throws.
	 */
	private String capitalize(String str) {
		return Character.toUpperCase(str.charAt(0)) + str.substring(1);
	}

	public RpcResponse callIQService(Map<String, Object> Data, String ruleType) throws Exception
	{
		logger.debug(() -> "Enter callIQService");
		RPCService service = this.getService();
		RpcRequest request = new RpcRequest("ScriptExecutor", ruleType, Data);
		RpcResponse rpcResponse = service.execute(request);
		logger.debug(() -> "Exit callIQService");
		return rpcResponse;
	}
	
	public String getSkuName(String skuId) {
		logger.debug(() -> "Enter getSkuName");
		String skuName = null;
		List<Map<String, Object>> allLicenses = new ArrayList<>();
		allLicenses = getSubscribedSku();
		// The first SKU whose id matches, ignoring case, wins; null is returned when none match.
		if (allLicenses.size() > 0) {
			for (Map<String, Object> singlePack : allLicenses) {
				if (singlePack.get("skuId").toString().equalsIgnoreCase(skuId)) {
					skuName = (String) singlePack.get("skuPartNumber");
					return skuName;
				}
			}
		}
		logger.debug(() -> "Exit getSkuName");
		return skuName;

	}

	public String getSkuId(String skuName) {
		logger.debug(() -> "Enter getSkuId");
		String skuId = null;
		List<Map<String, Object>> allLicenses = new ArrayList<>();
		allLicenses = getSubscribedSku();
		if (allLicenses.size() > 0) {
			for (Map<String, Object> singlePack : allLicenses) {
				if (singlePack.get("skuPartNumber").toString().equalsIgnoreCase(skuName)) {
					skuId = (String) singlePack.get("skuId");
					return skuId;
				}
			}
		}
		logger.debug(() -> "Exit getSkuId");
		return skuId;
	}

	public ArrayList<String> getPlanName(Map<String, String> tempList, String servicePlanId, String assignedLicenseId,
			Map<String, String> disabledLicenseWithSku) {
		logger.debug(() -> "Enter getPlanName");
		String planName = null;
		List<Map<String, Object>> allLicenses = new ArrayList<>();
		ArrayList<String> returnPlanNameData = new ArrayList<>();
		allLicenses = getSubscribedSku();
		if (allLicenses.size() > 0) {
			for (Map<String, Object> singlePack : allLicenses) {
				String skuId = singlePack.get("skuId").toString();
				// An empty assignedLicenseId matches any SKU listed in tempList; otherwise only
				// that SKU, compared case-insensitively.
				if (tempList.containsKey(skuId)
						&& (!Util.isNotNullOrEmpty(assignedLicenseId) || assignedLicenseId.equalsIgnoreCase(skuId))) {
					List<Map<String, Object>> servicePlanList = new ArrayList<>();
					servicePlanList = (List<Map<String, Object>>) singlePack.get("servicePlans");
					for (Map<String, Object> planObj : servicePlanList) {
						String internalPlanId = ((String) planObj.get("servicePlanId")).toString();
						String internalPlanName = ((String) planObj.get("servicePlanName")).toString();
						// A plan is dropped only when the disabled map ties that plan id to this
						// same SKU, so the same plan under another SKU still counts.
						if (internalPlanId.equalsIgnoreCase(servicePlanId)
								&& ((Util.isEmpty(disabledLicenseWithSku) || !disabledLicenseWithSku.containsKey(internalPlanId) || !disabledLicenseWithSku.get(internalPlanId).equals(skuId)))) {
							// Label is the tempList value plus the plan name, e.g. "E3" and
							// "EXCHANGE" give "E3 : EXCHANGE".
							planName = tempList.get(skuId) + " : " + internalPlanName;
							returnPlanNameData.add(planName);
						}
					}
				}
			}
		}
		logger.debug(() -> "Exit getPlanName");
		return returnPlanNameData;
	}

	public List<Map<String, Object>> getSubscribedSku() {
		logger.debug(() -> "Enter getSubscribedSku");
		List<Map<String, Object>> subscribedSku = new ArrayList<>();
		// Source order: cached list, then the subscribedSkus attribute, then
		// populateLicenseDetail. If that call throws, the error is only logged and an empty list
		// is returned.
		if(!Util.isEmpty(_licenseList)) {
			subscribedSku = _licenseList;
		}else if (getAttribute("subscribedSkus") != null) {
			subscribedSku = (List<Map<String, Object>>) getAttribute("subscribedSkus");
		} else {
			try { 
				populateLicenseDetail();
				subscribedSku = _licenseList;
			} catch (Exception ex) {
				logger.error(() -> "Exception occurred while getting license details. ", ex);
			}
		}
		logger.debug(() -> "Exit getSubscribedSku");
		return subscribedSku;
	}

	/**
	 * Method to handle generic attribute
	 * @param item
	 * @param jsonReqObject
	 * @return
	 * @throws ConnectorException
	 */
	public Map handleGenericAttribute(ProvisioningPlan.AttributeRequest item,Map jsonReqObject) throws ConnectorException {
		// Element 1 of the stack trace is this method, so its name is used for the entry and exit
		// logs.
		String methodName = Thread.currentThread().getStackTrace()[1].getMethodName();
		logger.debug (()-> "Enter " + methodName );
		
		try{
			Map passwordObject=null;
			
			String name=item.getName();
			Object itemValue=item.getValue();
			
			// A request without a name leaves the map unchanged.
			if(Util.isNullOrEmpty(name)){
				logger.info(()->"AttributeRequest name is null or emtpy");
				return jsonReqObject;
			}
			else if(name.equalsIgnoreCase("password")){
				if(Util.isNotNullOrEmpty(((String)itemValue))){
					passwordObject=new HashMap();
					passwordObject.put("password",itemValue);
				}else {
					String errMsg="Password can not be empty or null";
					logger.error(()->errMsg);
					throw new ConnectorException(errMsg);
				}
			}else if(name.equalsIgnoreCase("displayName")){
				if (Util.isNotNullOrEmpty(((String)itemValue))) {
					jsonReqObject.put(name,itemValue);
				}else {
					String errMsg="Display name can not be empty or null" ;
					logger.error(()->errMsg);
					throw new ConnectorException(errMsg);
				}
			}else if(name.equalsIgnoreCase("mailNickname")){
				if (Util.isNotNullOrEmpty((String)itemValue)) {
					jsonReqObject.put(name,itemValue);
				} else {
					String errMsg="Mail nickname can not be empty or null" ;
					logger.error(()->errMsg);
					throw new ConnectorException( errMsg);
				}
			}else if(name.equalsIgnoreCase("userPrincipalName")){
				if (Util.isNotNullOrEmpty((String)itemValue)) {
					jsonReqObject.put(name,itemValue);
				}else {
					String errMsg="UserPrincipalName can not be empty or null" ;
					logger.error(()->errMsg);
					throw new ConnectorException(errMsg);
				}
			}else if(name.equalsIgnoreCase("accountEnabled")){
				_accountEnabled=(Boolean)itemValue;
				jsonReqObject.put(name,_accountEnabled);
			}else if(name.equalsIgnoreCase("forceChangePasswordNextLogin")){
				// Unlike accountEnabled, a null value here counts as false. The flag is kept in a
				// field so the password branch can use it if the password request comes later in
				// the plan.
				_forceChangePwdNextLogOn=(Boolean)itemValue!=null?((Boolean)itemValue).booleanValue():false;
				// Only an existing passwordProfile is updated here. If the password request comes
				// after this one, the block at the end of the method applies the stored flag
				// instead.
				if(jsonReqObject.containsKey("passwordProfile")){
					Map pwdObject=(Map)jsonReqObject.get("passwordProfile");
					if(pwdObject!=null){
						pwdObject.put("forceChangePasswordNextLogin", _forceChangePwdNextLogOn);
						jsonReqObject.put("passwordProfile",pwdObject);
					}
				}
			}else if(name.equalsIgnoreCase("usageLocation")){
				if(Util.isNotNullOrEmpty((String)itemValue)){
					String stringVal=itemValue.toString();
					// Only the text after the first semicolon is sent, so "X;US" becomes "US".
					if(stringVal.contains(";")){
						int index = stringVal.indexOf(";")+1;
						itemValue= stringVal.substring(index);
					}
					jsonReqObject.put("usageLocation",itemValue);
				}
			}else if(name.equalsIgnoreCase("immutableId") || name.equalsIgnoreCase(accOldToNewAttributeMapping.get("immutableId")) ){
				if(itemValue!=null){
					String val = itemValue.toString();
					if(Util.isNotNullOrEmpty(val)){
						_immutableID=(String)itemValue;
					}
				}
			}else if(name.equalsIgnoreCase("isFederatedDomain")){
				_isFederatedDomain = (Boolean)itemValue;
			}else if(configDetails.getUseMSGraphAPI() && (name.equalsIgnoreCase(accOldToNewAttributeMapping.get("telephoneNumber")) || name.equalsIgnoreCase("telephoneNumber")) ){
				if(itemValue instanceof String) {
					List<String> phoneList = new ArrayList<String>();
					phoneList.add((String)itemValue);
					jsonReqObject.put(name,phoneList);
				}
				
			}else{

				if(itemValue!=null){
					// Attributes in the exclude list are never copied into the request.
					if(!excludeAttributeList.contains(name)){
						
						// Text that parses as JSON is sent as the parsed structure, not as a
						// string.
						if(isComplexAttribute(itemValue.toString())){
							if(itemValue instanceof String) {
								jsonReqObject.put(name,AzureUtils.parseJsonString((String)itemValue));
							}
						}else {
							jsonReqObject.put(name,itemValue);
						}
						
					}
				}
			}

			// Every new passwordProfile carries the current force-change flag, so the result is
			// the same whichever of the two requests comes first.
			if(passwordObject!=null){
				passwordObject.put("forceChangePasswordNextLogin", _forceChangePwdNextLogOn);
				jsonReqObject.put("passwordProfile",passwordObject);
			}
		}catch(Exception expObj){
			throw expObj;
		}

		logger.debug (()-> "Exit " +methodName);
		return jsonReqObject;
	}
	
	/**
	 * Returns true exactly when the value parses as JSON. Any parse failure means false.
	 */
	private boolean isComplexAttribute(String itemValue) {
		try {
			AzureUtils.parseJsonString(itemValue);
			return true;
		} catch (Exception e) {
			return false;
		}
		
	}
	
	/**
	 * Method for generating immuatbleid using java API
	 * @throws Exception
	 */
	private void generateImmutableID() throws Exception{
		try{
			String id = UUID.randomUUID().toString();
			if(Util.isNotNullOrEmpty(id)){
				_immutableID=id;
			} 
		}catch(Exception expObj){
			logger.error(()->"Error occurred while genrating immutableId",expObj);
			throw new ConnectorException("Error occurred while genrating immutableId. "+getExceptionMessage(expObj));
		}
	}
	

	/**
	 * Method to handle groups, roles etc
	 * @param updateAttributes
	 * @param nativeIdentifier
	 * @param item
	 * @param result
	 * @param attributeName
	 */
	private void handleEntitlementReq(Map updateAttributes,String nativeIdentifier,ProvisioningPlan.AttributeRequest item,ProvisioningResult result,String attributeName) throws Exception{
		String methodName = Thread.currentThread().getStackTrace()[1].getMethodName();
		logger.debug (()-> "Enter " + methodName );
		
		try{
			ProvisioningResult pr = new ProvisioningResult();
			// Every request in the list shares one result, so errors from all values build up on
			// it and it is set on the original item.
			pr.setStatus("committed");

			String errorMessage=null; 

			List<ProvisioningPlan.AttributeRequest> aReqList=null;

			// A list value is split into one request per value, so each entitlement is added or
			// removed separately.
			if(item.getValue() instanceof List){
				List l = (List)item.getValue();
				aReqList=handleListValue(l, item.getName(), item.getOperation());
			}else{
				aReqList = new ArrayList<ProvisioningPlan.AttributeRequest>();
				aReqList.add(item);
			}
			
			for(ProvisioningPlan.AttributeRequest aReq:aReqList){
				if(attributeName.equalsIgnoreCase("groups")){
					errorMessage=addRemoveEntitlement(updateAttributes,nativeIdentifier,aReq,"group");
				}else if(attributeName.equalsIgnoreCase("roles")){
					errorMessage=addRemoveEntitlement(updateAttributes,nativeIdentifier,aReq,"role");
				}else if(attributeName.equalsIgnoreCase("servicePrincipals")){
					errorMessage=addRemoveEntitlement(updateAttributes,nativeIdentifier,aReq,"servicePrincipal");
				}else if(attributeName.equalsIgnoreCase("assignedLicenses")){
					errorMessage=addRemoveSku(nativeIdentifier,aReq);
				}else if(attributeName.equalsIgnoreCase("assignedPlans")){
					errorMessage=addRemoveLicensePlan(nativeIdentifier,aReq);
				}
				
				if(Util.isNotNullOrEmpty(errorMessage)){
					pr.addError(errorMessage);
					shouldRetry(null, errorMessage, pr);
				}
				item.setResult(pr);
				result.addError(errorMessage);
			}

		} catch(Exception expObj){
			throw expObj;
		}

		logger.debug (()-> "Exit " +methodName);
	}

	private void setOtherMail(String nativeIdentifier, ProvisioningPlan.AttributeRequest itemObject, boolean isModify,
			ProvisioningResult result) {

		logger.debug(() -> "Enter " + "setOtherMail");

		Object itemValue = itemObject.getValue();
		ProvisioningPlan.Operation op = itemObject.getOperation();

		List existingValue = null;

		List otherMails = new ArrayList();
		StringBuffer paramBuffer = new StringBuffer();

		try {
			String objectURL = getBaseUrl(nativeIdentifier, false);

			if (itemValue != null && itemValue instanceof String && Util.isNotNullOrEmpty(itemValue.toString())) {
				String _strOtherMail = itemValue.toString();

				// A single string may carry several addresses separated by ';'.
				if (_strOtherMail.contains(";")) {
					String[] strOtherMails = _strOtherMail.split(";");
					otherMails.addAll(Arrays.asList(strOtherMails));
				} else {
					otherMails.add(_strOtherMail);
				}
			} else {
				otherMails = (List) itemValue;
			}

			// Add or remove other mail
			if (isModify) {
				// Fetch the existing user information
				processReadRequest(objectURL);

				// The copy is shallow, so the otherMails list read from it is the same list held
				// by _jsonObject, and the removals below change that list too.
				Map fetchedObjectMap = new HashMap(_jsonObject);

				if (!Util.isEmpty(fetchedObjectMap)) {

					if (fetchedObjectMap.containsKey("otherMails")) {
						existingValue = (List) fetchedObjectMap.get("otherMails");
					}
				}
			}

			// Without a modify read, existingValue stays null, so Add sends only the requested
			// mails and Remove reports an error.
			if (op.equals(ProvisioningPlan.Operation.Add)) {
				if (!Util.isEmpty(existingValue)) {
					otherMails.addAll(existingValue);
				}

			} else if (op.equals(ProvisioningPlan.Operation.Remove)) {
				if (!Util.isEmpty(existingValue)) {
					Iterator itr = otherMails.iterator();
					while (itr.hasNext()) {
						String mail = (String) itr.next();
						// check to mail exist in existing mail list
						boolean removeMail = false;
						Iterator itrExistingValue = existingValue.iterator();
						while (itrExistingValue.hasNext()) {
							String strMail = (String) itrExistingValue.next();
							// Matching ignores case and removes only the first matching existing
							// entry for each requested mail.
							if (strMail.equalsIgnoreCase(mail)) {
								// Remove the existing entry, whatever its case
								itrExistingValue.remove();
								removeMail = true;
								break;
							}
						}

						if (!removeMail) {
							result.addError("Existing otherMail list doesn't contain " + mail);
						}
					}

					// The PATCH body replaces the whole otherMails array, so Remove sends the
					// existing list minus the matched entries. Mails that were not found are
					// reported as errors but do not stop the update.
					otherMails = existingValue;
				} else {
					result.addError("Invalid operation, otherMails is not set for the user " + nativeIdentifier);
					return;
				}
			}

			Map jsonObject = new HashMap();
			jsonObject.put("otherMails", otherMails);

			paramBuffer.append(JsonUtil.toJson(jsonObject));

			// Get Request details for Update Account API
			RequestDetails apiRequest = getRequestDetails("updateAccount", nativeIdentifier);

			int responseCode = processUpdateRequest(apiRequest.getEndpoint(), "PATCH", paramBuffer, false);

			// Check for response code to be 204 (success)
			if (responseCode != HttpURLConnection.HTTP_NO_CONTENT) {
				if (httpResponse != null) {
					// responseErrorMsg is set before retrieveErrorMessage builds the error text.
					responseErrorMsg = httpResponse.getResponse();
				}
				String errorMsg = "Error occurred while setting 'otherMails' value. ResponseCode: " + responseCode + " "
						+ retrieveErrorMessage();
				logger.error(() -> errorMsg);
				result.addError(errorMsg);
			}

		} catch (Exception exp) {
			logger.error(() -> "Error occurred while setting 'otherMails'. ", exp);
			result.addError("Error occurred while setting 'otherMails. " + getExceptionMessage(exp));
		}

		logger.debug(() -> "Exit " + "setOtherMail");
	}

	private List<ProvisioningPlan.AttributeRequest> handleListValue(List<String> objectList, String name,
			ProvisioningPlan.Operation op) {
		logger.debug(() -> "Enter " + "handleListValue");

		List<ProvisioningPlan.AttributeRequest> listOfItem = new ArrayList<ProvisioningPlan.AttributeRequest>();
		for (String objValue : objectList) {

			// Null or empty values are skipped, and an empty name yields an empty list.
			if (Util.isNotNullOrEmpty(objValue) && Util.isNotNullOrEmpty(name)) {
				ProvisioningPlan.AttributeRequest item = new ProvisioningPlan.AttributeRequest(name, op,
						objValue);
				listOfItem.add(item);
			}
		}
		logger.debug(() -> "Exit " + "handleListValue");

		return listOfItem;
	}

	/**
	 * Convert an UUID to a byte[] using Microsoft format (for the first three
	 * elements)
	 *
	 * @param uuid The Guid to convert
	 * @return A byte[] that contains the Guid in Microsoft format
	 */

	private byte[] UuidToGuidByteArray(UUID uuid) {

		logger.debug(() -> "Enter " + "UuidToGuidByteArray");

		ByteBuffer bytebuffObj = ByteBuffer.wrap(new byte[16]);

		bytebuffObj.putLong(uuid.getMostSignificantBits());
		bytebuffObj.putLong(uuid.getLeastSignificantBits());

		byte[] guidFormatObj = bytebuffObj.array();
		byte swap;

		// Swap bytes (it's little endian in .NET)
		swap = guidFormatObj[0];
		// The swaps turn the big-endian UUID into the GUID byte layout: bytes 0-3, 4-5 and 6-7 are
		// each reversed and bytes 8-15 stay as they are. For example,
		// 00112233-4455-6677-8899-aabbccddeeff gives 33 22 11 00 55 44 77 66 88 99 aa bb cc dd ee
		// ff.
		guidFormatObj[0] = guidFormatObj[3];
		guidFormatObj[3] = swap;
		swap = guidFormatObj[1];
		guidFormatObj[1] = guidFormatObj[2];
		guidFormatObj[2] = swap;
		swap = guidFormatObj[4];
		guidFormatObj[4] = guidFormatObj[5];
		guidFormatObj[5] = swap;
		swap = guidFormatObj[6];
		guidFormatObj[6] = guidFormatObj[7];
		guidFormatObj[7] = swap;

		logger.debug(() -> "Exit " + "UuidToGuidByteArray");

		return guidFormatObj;
	}

	/**
	 * Composing the scheme since it is different for accounts and group
	 *
	 * @param req the account or group request
	 * @return Schema
	 */

	private Schema getSchema(ProvisioningPlan.AbstractRequest req) {
		// Any request that is not an AccountRequest uses the group schema.
		return ((req instanceof ProvisioningPlan.AccountRequest) ? this.getApplication().getSchema("account")
				: this.getApplication().getSchema("group"));
	}

	private Map<String, Object> EncodePasswords() throws Exception {
		Map app = new HashMap();
		String encodedValue;

		// Work on a deep copy so the encoded values never replace the attributes of the live
		// application.
		Application appObj = (Application) getConnectorServices().deepCopy(getApplication());
		List<String> encryptedAttrs = appObj.getEncrpytedConfigAttributes();
		Set<String> passwordAttr = new HashSet<String>();
		passwordAttr.add("exchangeUserPassword");

		app = appObj.getAttributes();
		// Encode the encrypted attributes for the RPC service; the IQService
		// password is only marked as sensitive
		for (String attr : encryptedAttrs) {
			if (!"IQServicePassword".equalsIgnoreCase(attr)) {
				if (passwordAttr.contains(attr)) {
					// Only exchangeUserPassword is decrypted before encoding; the other encrypted
					// attributes are encoded as stored. A missing attribute becomes the text
					// "null".
					encodedValue = RPCService.encode(getDecryptedAttributeValue(String.valueOf(app.get(attr))));
				} else {
					encodedValue = RPCService.encode(String.valueOf(app.get(attr)));
				}

				app.put(attr, encodedValue);
				LogContext.addSensitiveValue(encodedValue);
			} else {
				// The IQService password is passed on unencoded but is still masked in logs.
				LogContext.addSensitiveValue(app.get(attr));
			}
		}
		return app;
	}

	/**
	 * Sets correct error message and status in the response object.
	 * 
	 * @param errorMSg
	 * @param result
	 */
	public void setErrorMessage(String errorMSg, ProvisioningResult result) {

		result.addError(errorMSg);
		result.setStatus("failed");
		logger.error(() -> errorMSg);
	}

	public String getExceptionMessage(Exception expObj) {

		String message = null;

		// A cause is preferred and is rendered with its class name; the result is never null.
		if (expObj.getCause() != null) {
			message = expObj.getCause().toString();
		} else if (expObj.getMessage() != null) {
			message = expObj.getMessage();
		} else {
			message = expObj.toString();
		}

		return message;
	}

	/**
	 * @param objectType
	 * @param suggestedPartitionCount
	 * @param filter
	 * @param ops
	 * @throws ConnectorException
	 */

	public List<Partition> getDeltaIteratorPartitions(String objectType, int suggestedPartitionCount, Filter filter,
			Map<String, Object> ops) throws ConnectorException {

		List<Partition> partitionsList = new ArrayList<Partition>();

		this.getApplication().getAttributeValue("deltaAggregation");
		
		this._currentPartitionPhase = 0;

		_taskServers = (List<Server>) ops.get("SERVER_INFO");
		suggestedPartitionCount = getSuggestedPartitionCount(suggestedPartitionCount);
		// The preload partition is built first, as phase 0, and gets the count before a value of
		// zero or less is replaced by 5.
		Partition deltaChangePreloadParition = getCacheBuilderPartition(objectType, ops, suggestedPartitionCount,
				this._currentPartitionPhase);
		partitionsList.add(deltaChangePreloadParition);

		// Increment the currentPartitionPhase counter.
		this._currentPartitionPhase++;

		if (suggestedPartitionCount <= 0) {
			suggestedPartitionCount = 5;
		}

		ops.put("NumberOfPartitionThread", suggestedPartitionCount);

		for (int prtitionIndex = 0; prtitionIndex < suggestedPartitionCount; prtitionIndex++) {
			ops.put("partitionIndex", prtitionIndex);
			// Each partition needs its own copy of ops because partitionIndex is overwritten on
			// every pass. The cast requires ops to be a HashMap.
			Map partitionMap = (Map) ((HashMap) ops).clone();

			Partition partition = createChangedObjectsPartitions(objectType, prtitionIndex, filter, partitionMap);
			partitionsList.add(partition);

		}
		
		// The cleanup partition is added only when more than one task server is listed and
		// cacheRmiPort is empty.
		if(!Util.isEmpty(_taskServers) && _taskServers.size() >1 ){
		if(Util.isNullOrEmpty((String)getAttribute("cacheRmiPort"))){
			Partition partition = getCacheCleanUpPartition(objectType, ops);
			partitionsList.add(partition);
		}
		}
		
		logger.debug(() -> "Task Servers " + (ArrayList) ops.get("SERVER_INFO"));
		insertServerInfoInPartitions(partitionsList, ops);

		return (partitionsList.isEmpty() ? null : partitionsList);

	}

    private boolean isCacheEnabled() {
        return true;
    }

    /** Calculate suggested partitions based on the max request threads of this host or the # of active task servers **/
    private int getSuggestedPartitionCount( int suggestedPartitionCount ) {
        int retPartitionCount = suggestedPartitionCount;
        boolean applyManualCountOnList = false;
        // Partition counts are tuned only for a multi-server cluster without a distributed cache
        // port; otherwise the suggested count is returned unchanged.
        if ( !Util.isEmpty( _taskServers ) && _taskServers.size() > 1 &&
                Util.isNullOrEmpty( (String) this.getAttribute("cacheRmiPort") )) {
            int activeServerCount = 0;
            String host = Util.getHostName();
            if( Util.isNotNullOrEmpty( (String)this.getAttribute( "partitionHost" ))) {
                host = (String) this.getAttribute( "partitionHost" );
            }
            for ( Server s : _taskServers ) {
                // Inactive servers are skipped and do not count toward the divisor.
                if ( s.isInactive() ) continue;
                activeServerCount++;
                if ( host.equals( s.getName() )) {
                    // A positive maxRequestThreads on this host replaces the suggested count
                    // instead of dividing it.
                    if ( s.getInt( "maxRequestThreads" ) > 0 ) {
                        retPartitionCount = s.getInt( "maxRequestThreads" );
                        applyManualCountOnList = true;
                        break;
                    }
                }
            }
            if ( !applyManualCountOnList && activeServerCount > 0 ) {
                // Integer division spreads the count across active servers, e.g. 12 over 3 gives
                // 4, 10 over 4 gives 2, and 2 over 3 gives 0.
                retPartitionCount = suggestedPartitionCount / activeServerCount;
            }
        }
        return retPartitionCount;
    }

    private Partition createChangedObjectsPartitions(String objectType, int prtitionIndex,
                                                     Filter filter, Map<String, Object> ops) {
        // These writes change the caller's ops map, which is also stored on the partition below.
        ops.put( "PHASE", "ROProcessing" );
        ops.put( "phaseName", "RO" );
        Partition partition = new Partition();
        partition.setName("DeltaROProcessor:" + prtitionIndex );
        partition.setObjectType( objectType );
        partition.setAttribute( "partitionIndex", ops.get("partitionIndex") );
        partition.setAttribute( "partitionCtx", ops.get("partitionIndex") );
        partition.setAttribute( "partitionFilter", filter );
        partition.setAttribute( "partitionOps", ops );
        partition.setAttribute( "PHASE" , _currentPartitionPhase);
        partition.setAttribute( "deltaAggregation" , true );
        // Without cacheRmiPort the cache is local to this JVM, so with several task servers the
        // partition is pinned to the host holding it.
        if ( !Util.isEmpty( _taskServers ) && _taskServers.size() > 1 &&
                Util.isNullOrEmpty( (String) this.getAttribute("cacheRmiPort") )) {
            String host = Util.getHostName();
            if( Util.isNotNullOrEmpty( (String)this.getAttribute( "partitionHost" ))) {
                host = (String) this.getAttribute( "partitionHost" );
            }
            partition.setAttribute( "hostAffinity", host );
        }
        return partition;
    }

    /**
     * Creates the additional partition that loads the cache before delta aggregation.
     *
     * @param objectType                          Name of the managed system object type defined in the Application configuration
     * @param ops                                 Partition options; receives the suggested partition count when not null
     * @param suggestedPartitionCount             A hint at how many partitions are suggested.
     * @param currentPartitionPhase               The phase stored on the created partition.
     * @return the cache builder partition
     * @throws ConnectorException
     */
    @Override
    public Partition getCacheBuilderPartition( String objectType, Map<String, Object> ops, int suggestedPartitionCount,
                                               int currentPartitionPhase ) throws ConnectorException {
        Partition partition = new Partition();
        partition.setName("DeltaSync");
        partition.setAttribute( "partitionCtx", "DeltaSync" );
        partition.setObjectType( objectType );
        if ( !Util.isEmpty( _taskServers ) && _taskServers.size() > 1 &&
                Util.isNullOrEmpty( (String) this.getAttribute("cacheRmiPort") )) {
            String host = Util.getHostName();
            if( Util.isNotNullOrEmpty( (String)this.getAttribute( "partitionHost" ))) {
                host = (String) this.getAttribute( "partitionHost" );
            }
            partition.setAttribute( "hostAffinity", host );

        }
        // A null ops stays null on the partition and receives no suggested count.
        if ( ops != null ) {
            ops.put( "suggestedPartitionCount", suggestedPartitionCount );
        }
        partition.setAttribute( "partitionOps", ops );
        partition.setAttribute( "PHASE" , currentPartitionPhase++);
        return partition;
    }

    @Override
    public Partition getCacheCleanUpPartition(String objectType, Map<String, Object> ops ) throws ConnectorException {
        Partition partition = new Partition();
        partition.setName("cacheCleanUp" );
        partition.setAttribute( "partitionCtx", "cacheCleanUp" );
        partition.setObjectType( objectType );
        // Cleanup is always pinned to a host, whatever the server count, so it runs where the
        // cache was built.
        String host = Util.getHostName();
        if( Util.isNotNullOrEmpty( (String)this.getAttribute( "partitionHost" ))) {
            host = (String) this.getAttribute( "partitionHost" );
        }
        partition.setAttribute( "hostAffinity", host );
        partition.setAttribute( "partitionOps", ops );
        // Post-increment stores the current phase and advances the field for the next partition.
        partition.setAttribute( "PHASE" , _currentPartitionPhase++);
        return partition;
    }

    @Override
    public boolean supportsPartitionedDeltaAggregation() {
        return true;
    }


    private <ReturnType> ReturnType getAttribute( Map<String, Object> attributes, String key, Class<ReturnType> type ) {
        ReturnType response = null;
        // Returns null for a null or empty map or a missing key; a value of another type fails the
        // cast with ClassCastException.
        if ( !Util.isEmpty( attributes ) && attributes.containsKey( key )) {
            response = type.cast( attributes.get( key ));
        }
        return response;
    }


    /**
     * Concatenates the given input string elements into a string split by a coma symbol.
     * E.g.: given an input of String[] {"a", "b", "c"}, the output will be "a, b, c"
     * Invokes the overloaded <code>concatenateStrings(char separatorSymbol, String... strings)</code> method with passed parameters.
     *
     * @param  strings                                        String elements
     *
     * @return concatenatedStrings                            Single string containing concatenated elements of the input array
     * */
    public String concatenateStrings(String... strings ) {
        return concatenateStrings(',',strings);
    }

    /**
     * Concatenates the given input string elements into a string split by the specified symbol.
     * E.g.: given an input of String[] {"a", "b", "c"} and a separator symbol of '/', the output will be "a/ b/ c"
     *
     * @param  separatorSymbol                                Specifies the custom separator symbol of String elements in the output
     * @param  strings                                        String other elements
     *
     * @return concatenatedStrings                            Single string containing concatenated elements of the input array
     * */
    public String concatenateStrings(char separatorSymbol, String... strings ) {

        StringBuilder stringConcatenator = new StringBuilder();
        // Each element gets the separator and a space, and the last two characters are trimmed,
        // e.g. {"a", "b"} gives "a, b"; an empty array makes the substring end -2 and throws.
        for (String aString : strings) {
            stringConcatenator.append(aString);
            stringConcatenator.append(separatorSymbol);
            stringConcatenator.append(" ");
        }
        return stringConcatenator.substring(0, stringConcatenator.length() - 2);


    }

    /**
     * Destroys the cache related resources when the aggregation finishes or is terminated
     * */
    public void destroy(Map<String, Object> attributes) throws ConnectorException {

        String aggregationType = getAttribute(attributes,  "aggregationType", String.class );
        String phaseName = getAttribute (attributes, "phaseName", String.class);
        // These three flags are unboxed into primitives, so each key must hold a Boolean; a
        // missing one gives null and fails on unboxing.
        boolean isTerminate = getAttribute(attributes, "isTerminate", Boolean.class);
        boolean deltaAggregation = getAttribute(attributes, "deltaAggregation", Boolean.class);
        boolean isPartitioned = getAttribute(attributes, "isPartitioned", Boolean.class);
        logger.info( () -> " Trying to destroy connector resources on " +  Util.getHostName());
        logger.info( ()-> concatenateStrings(
                        " Flags: aggregationType = " + aggregationType,
                        "phaseName = " + phaseName,
                        "isTerminate = " + isTerminate,
                        "deltaAggregation = " + deltaAggregation,
                        "isPartitioned = " + isPartitioned)
        );

        // Resources are released only when aggregationType is absent and the run is finishing, is
        // unpartitioned with an empty phase name, or is being terminated.
        if (aggregationType == null &&  ("finish".equals(phaseName) || ("".equals(phaseName) && !isPartitioned) || isTerminate )) {
            destroyCache();
            logger.info( () -> " Connector resources destroyed successfully on " +  Util.getHostName());

        } else {
            logger.info( ()-> " Ignoring call to destroy ");
        }
    }

    public void destroyCache() throws ConnectorException {
        try {
            logger.debug( ()-> " Trying to destroy group membership store");
            // A configured cacheRmiPort means the distributed instance named after the encoded
            // application name is destroyed; otherwise only a local cache is.
            if ( Util.isNotNullOrEmpty( (String)this.getAttribute( "cacheRmiPort" ) )) {
                DistributedCache.destroyInstance( encodeCacheName( getApplication().getName() ));
            } else if ( _cache != null && _cache instanceof LocalObjectsCache ) {
                _cache.destroy();
            }
            // Reached only if no exception occurs; a failure is logged at debug level and
            // swallowed, leaving _cache set.
            _cache = null;
            logger.debug( ()-> " Group membership store destroyed successfully on " +  Util.getHostName());

        } catch ( Exception exe ) {
            logger.debug( ()-> " Failed to destroy group membership store on " +  Util.getHostName() + ". Reason " + exe);
        }
    }

    /**
     * Returns group membership cache rmi port
     *
     * @return the rmi port, or -1 when none is configured
     * @throws ConnectorException
     */
    public int getCachePort() throws ConnectorException {
        int port = - 1;
        // The first cache host's port takes precedence over the cacheRmiPort attribute.
        if (!Util.isEmpty(getCacheHosts())) {
            port = getCacheHosts().get(0).getRmiPort();
        } else if (isNumeric( (String) this.getAttribute("cacheRmiPort"))) {
            // A numeric but non-positive port leaves the result at -1; a non-numeric value throws.
            if (getIntAttribute("cacheRmiPort") > 0) {
               port = getIntAttribute("cacheRmiPort");
            }
        } else {
            throw new ConnectorException("Invalid Cache Configuration: cacheRmiPort provided is not valid");
        }
        return port;
    }



    private static final String CACHE_HOSTS = "cacheHosts";

    private static final String CACHE_RMI_PORT = "cacheRmiPort";

    private static final String CACHE_REMOTE_OBJECT_PORT = "cacheRemoteObjectPort";

    private static final String VALIDATE_CACHE_CONFIG = "Invalid Cache Configuration: ";

    public List<CacheHost> getCacheHosts()
        throws ConnectorException {
        // Built once and cached, but left null when neither source yields hosts, so each later
        // call re-reads the configuration.
        if (_cacheHosts == null) {
            List<Map<String, String>> hostsFromAppConfig =
                getListAttribute(CACHE_HOSTS);
            // Hosts listed on the application take precedence; task servers are used only when
            // that list is empty.
            if (!Util.isEmpty(hostsFromAppConfig)) {
                logger.debug(() -> "Cache hosts are defined in application : "
                    + Arrays.toString(hostsFromAppConfig.toArray()));
                this._cacheHosts = new ArrayList<>();
                for (Map<String, String> cacheHostMap : hostsFromAppConfig) {
                    try {
                        this._cacheHosts.add(new CacheHost((Map) cacheHostMap));
                    } catch (Exception e) {
                        throw new ConnectorException(e);
                    }
                }
            } else {
                if (!Util.isEmpty(_taskServers)) {
                    String rmiPort = (String) getAttribute(CACHE_RMI_PORT);
                    // A missing port passes this check because isNumeric treats null as numeric.
                    if (!isNumeric(rmiPort)) {
                        throw new ConnectorException(
                            VALIDATE_CACHE_CONFIG + "cacheRmiPort is not valid");
                    }
                    logger.debug(() -> "Reading from task Servers  : "
                        + Arrays.toString(this._taskServers.toArray()));
                    int cacheRmiPort = getIntAttribute(CACHE_RMI_PORT);
                    int cacheRemoteObjectPort =
                        getIntAttribute(CACHE_REMOTE_OBJECT_PORT);
                    // With a non-positive RMI port no hosts are built and the method returns null.
                    if (cacheRmiPort > 0) {
                        this._cacheHosts = new ArrayList<>();
                        // a remote object port of -1 means it is not set
                        for (Server server : this._taskServers) {
                            this._cacheHosts
                                .add(new CacheHost(server.getName(),
                                        cacheRmiPort,
                                        cacheRemoteObjectPort == -1 ? null
                                            : cacheRemoteObjectPort));
                        }
                    }
                }
            }
        }
        return _cacheHosts;
    }

    public int getRemoteObjectPort()
        throws ConnectorException {
        String remoteObjectPort = (String) getAttribute(CACHE_REMOTE_OBJECT_PORT);
        int rop = -1;
        // Validation runs before the cache hosts are consulted, so a non-numeric setting throws
        // even when hosts would supply the port.
        if (isNumeric(remoteObjectPort)) {
            rop = getIntAttribute(CACHE_REMOTE_OBJECT_PORT);
        } else {
            throw new ConnectorException(VALIDATE_CACHE_CONFIG
                + "cacheRemoteObjectPort provided is not valid");
        }
        // The first cache host's remote object port replaces the configured value, and a null port
        // there becomes -1.
        if (!Util.isEmpty(getCacheHosts())) {
            Integer cacheRemoteObjectPort =
                getCacheHosts().get(0).getRemoteObjectPort();
            rop = cacheRemoteObjectPort == null ? -1
                : getCacheHosts().get(0).getRemoteObjectPort();
        }
        return rop;
    }

    public String encodeCacheName(String namespace)
            throws ConnectorException {
        // URLEncoder turns spaces into '+', so "my cache" becomes "my+cache".
        try {
            namespace = URLEncoder.encode(namespace, "UTF-8");
        } catch (UnsupportedEncodingException e) {
            throw new ConnectorException(e);
        }
        return namespace;
    }


    // A missing value counts as numeric; otherwise it has to parse as an int.
    public static boolean isNumeric(String stringToParse) {
        if (stringToParse == null) {
            return true;
        }
        try {
            Integer.parseInt(stringToParse);
            return true;
        } catch (Exception e) {
            return false;
        }
    }

	private class AzureADIterator extends AbstractObjectIterator<branobex.object.ResourceObject> {

		branobex.object.ResourceObject obj = null;

		public AzureADIterator(Schema schema) {
			super(schema);
		}

		/**
		 * Advances the page iterator and keeps the found object in obj, which next() returns. So
		 * call hasNext() once before each next(): a second call skips an object.
		 */
		@Override
		public boolean hasNext() {
			boolean hasNext = false;
			try {
				if (_iteratorObject != null) {
					hasNext = _iteratorObject.hasNext();
					if (!hasNext) {
						/** Current page is exhausted, fetch the next one **/
						_iteratorObject = IterateNextPage(null);
						hasNext = _iteratorObject.hasNext();
					}

					while (hasNext) {
						obj = _iteratorObject.next();
						// Drops the entry from the current page as soon as it is read.
						remove();

						if (obj != null) {

							// Objects with a null or empty objectId are logged and skipped, never
							// returned.
							String objectID = (String) obj.get("objectId");
							if (!Util.isNullOrEmpty(objectID)) {
								break;
							} else {
								logger.error(() -> "objectID is Null or Empty.");
								hasNext = _iteratorObject.hasNext();
							}
						}

						else {
							hasNext = _iteratorObject.hasNext();
						}
						// Fetches the next page mid-loop, so skipped objects at the end of a page
						// do not end the aggregation early.
						if (!hasNext) {
							_iteratorObject = IterateNextPage(null);
							hasNext = _iteratorObject.hasNext();
						}
					}
				}

			} catch (Exception e) {
				// Releases the HTTP connection and cached data before rethrowing. hasNext() cannot
				// throw a checked exception, so the error is wrapped unchecked.
				this.close();
				logger.error(() -> "Exception occurred in hasNext.  ", e);
				throw new RuntimeException(new StringBuilder("Failed to Aggregate ").append(e.getMessage()).toString());
			}

			finally {
				// Closes only once the last page has been consumed, not on every empty page.
				if (!hasNext && _stop)
					this.close();
			}
			return hasNext;
		}

		@Override
		public branobex.object.ResourceObject next() {
			return obj;
		}

		public void remove() {
			_iteratorObject.remove();
		}

		public Iterator<branobex.object.ResourceObject> IterateNextPage(Filter filter) throws ConnectorException {

			logger.debug(() -> "Inside IterateNextPage");
			try {
				// Once _stop is set, returns the already exhausted iterator, so hasNext() ends
				// with false. The delta link and service principal app roles are saved on this
				// final call only.
				if (_stop == true) {
					_first = true;
					// For "account", _stop stays true, so every later call also ends paging.
					if (!_objectType.equalsIgnoreCase("account"))
						_stop = false;/** Set below line to false to get the next page. **/
					if (!configDetails.isB2CTenant() && DELTA_SUPPORTED_OBJECTS.contains(_objectType)) {
						if (!configDetails.getUseMSGraphAPI())
							updateDeltaLink();
						else
							updateDeltaLinkForMSGraphAPI();
					}
					if (_objectType.equalsIgnoreCase("servicePrincipal") && !Util.isEmpty(spnAppRoles)) {
						AzureADConnector.this.setConnectorState("appRoles", spnAppRoles);
						AzureADConnector.this.saveConnectorState();
					}
					return _iteratorObject;
				} else {
					logger.debug(() -> "IterateNextPage - Before getObjectsMap().values()");
					_iteratorObject = getObjectsMap().values().iterator();
					logger.debug(() -> "IterateNextPage - After getObjectsMap().values()");
				}
			} catch (Exception e) {
				logger.error(() -> "Exception occurred.  ", e);
				throw new ConnectorException(getExceptionMessage(e));
			}

			return _iteratorObject;
		}

		@Override
		public void close() {
			if (_iteratorObject != null) {
				_iteratorObject = null;
			}

			if (_jsonObject != null) {
				_jsonObject.clear();
				_jsonObject = null;
			}
			closeHTTPConnection();
			riskyUsersMap.clear();
		}

	}

	/**
	 * Inner (non-static) iterator that reads configDetails and _jsonObject from the enclosing
	 * connector. Its own _objectType hides the outer field of the same name.
	 */
	public class DeltaSyncIterator extends AbstractObjectIterator<branobex.object.ResourceObject> {
		Schema _schema;
		String _objectType;
		String _cookie;
		String _prevCookie;
		String _nextLink;
		Set _changedObjectID;
		Set _deletedObjectID;
		Set _processedObjectID;
		Set _processedDelObjectID;
		boolean _isPartitionedAgg;
		boolean _cookieUpdated;
		String _deltaAttribute;
		String _deltaLinkPrefix;
		String _deltaObjectType;

		public DeltaSyncIterator(Schema schema) {
			super(schema);
			_schema = null;
			_objectType = null;
			_cookie = null;
			_prevCookie = null;
			_nextLink = null;
			_changedObjectID = null;
			_deletedObjectID = new HashSet<>();
			_processedObjectID = new HashSet<>();
			_processedDelObjectID = new HashSet<>();
			_isPartitionedAgg = false;
			_cookieUpdated = false;
			_deltaAttribute = "accountDeltaLink";
			_deltaLinkPrefix = "/directoryObjects?deltaLink=";
			_deltaObjectType = "User";
			nullROCount = 0;
			firstHasNext = true;
			_schema = schema;
			_objectType = getObjectType();
			_deltaAttribute = getDeltaLinkAttribute(_objectType);
			// Any object type other than "account" is treated as a group.
			_deltaLinkPrefix = "account".equals(_objectType) ? "/directoryObjects?deltaLink=" : "/groups?deltaLink=";
			_deltaObjectType = "account".equals(_objectType) ? "User" : "Group";
		}

		public void setPartitionedAggregation(boolean isPartitionedAgg) {
			_isPartitionedAgg = isPartitionedAgg;
		}

		@Override
		public boolean hasNext() {
			boolean hasNext = false;
			// The delta search runs only after the first call and only while no change set is
			// loaded.
			if (_changedObjectID == null && !firstHasNext) {
				try {
					performDeltaSearch();
				} catch (ConnectorException e) {
					logger.error(() -> "Error occurred in has next " + e);
					throw new RuntimeException(
							new StringBuilder("Failed to perfrom delta aggregation ").append(e).toString());
				}
			}
			hasNext = !Util.isEmpty(_changedObjectID) || !Util.isEmpty(_deletedObjectID);
			// The first call always reports true, without searching.
			if (firstHasNext) {
				hasNext = true;
			}
			if (!hasNext && _cookieUpdated && _cookie != null) {
				/*
				 * Save the deltaLink and reset
				 */
				saveAndReset();
			} else if (!hasNext && !_isPartitionedAgg && !_cookieUpdated && _nextLink != null) {
				// Keep reading pages until changes are found or no next page is left
				try {
					do {
						logger.info(() -> "Iterating next page");
						invokeDeltaQuery(_nextLink);

						logger.debug(() -> "Processed Object : " + _processedObjectID);
						logger.debug(() -> "Changed Object : " + _changedObjectID);
						logger.debug(() -> "Deleted Object : " + _deletedObjectID);
						// Removes IDs already returned, so an object repeated across pages is
						// returned once.
						_changedObjectID.removeAll(_processedObjectID);
						_deletedObjectID.removeAll(_processedDelObjectID);
						hasNext = !Util.isEmpty(_changedObjectID) || !Util.isEmpty(_deletedObjectID);
					} while (!hasNext && !Util.isNullOrEmpty(_nextLink));
					if (!hasNext && _cookieUpdated && _cookie != null) {
						/*
						 * Save the deltaLink and reset
						 */
						saveAndReset();
					}
				} catch (ConnectorException e) {
					logger.error(() -> "Error occurred in has next " + e);
					throw new RuntimeException(
							new StringBuilder("Failed to perfrom delta aggregation ").append(e).toString());
				}
			}

			return hasNext;
		}

		public void saveAndReset() {
			logger.info(() -> "Saving deltaLink in application");
			// Persists the delta link only after all pages are drained, so the next delta run
			// starts from here.
			setConnectorState(_deltaAttribute, _cookie);
			saveConnectorState();
			_changedObjectID = null;
			_deletedObjectID = null;
			_processedObjectID = null;
			_processedDelObjectID = null;
			_cookie = null;
			_nextLink = null;
			_cookieUpdated = false;
		}

		/**
		 * Starts a fresh changed set on each call. The cookie is read from the delta attribute
		 * only when none is held yet. An empty cookie stops delta with an exception, since a full
		 * aggregation must have run first.
		 */
		private void performDeltaSearch() throws ConnectorException {

			_changedObjectID = new HashSet();

			if (_cookie == null)
				_cookie = getStringAttribute(_deltaAttribute);

			if (!Util.isEmpty(_cookie)) {
				_prevCookie = _cookie;
				logger.info(() -> "Found cookie for " + _objectType + " : " + _cookie);
				invokeDeltaQuery(_cookie);

				// In partitioned aggregation, follow every next link before caching the result
				while (_isPartitionedAgg && _nextLink != null) {
					invokeDeltaQuery(_nextLink);
				}
				if (!Util.isEmpty(_changedObjectID)
						&& !Util.isEmpty(_deletedObjectID)) {
					_changedObjectID.removeAll(_deletedObjectID);
				}

				// Only partitioned aggregation publishes the collected IDs and the previous cookie
				// to the cache.
				if (_isPartitionedAgg) { 
					populateCache();
				}
			} else {

				logger.error(() ->"No delta cookie found ," + _objectType + " delta aggregation can't continue");
				throw new ConnectorException(
					"At least one full aggregation must be performed to execute delta");
			}
		}

		public void populateCache() throws ConnectorException {

			if (Util.isNotNullOrEmpty((String) getAttribute("cacheRmiPort"))) {
				_cache = DeltaObjectCache.newInstance(-1,
										encodeCacheName(getApplication().getName()),
										getCacheHosts(), getCachePort(),
										getRemoteObjectPort(), -1);

			} else {
				_cache = LocalObjectsCache.getNewInstance(getApplication().getName());
			}
			_cache.put(CHANGED_OBJECT_ID, _changedObjectID);
			_cache.put(DELETED_OBJECT_ID, _deletedObjectID);
			_cache.put("prevDeltaCookie", _prevCookie);
			// Counts every ID in both sets plus 2. For example, 5 changed and 3 deleted IDs record
			// 10.
			_cache.put("Cache.TotalSizeKey", _changedObjectID.size() + _deletedObjectID.size() + 2);

		}

		@SuppressWarnings("deprecation")
		private void collectDeltaDataUsingMSGraph(String deltaToken)
				throws ConnectorException, IOException {

			RequestDetails req = null;
			String url = null;
			boolean updatedDeltaVars = false;

			// A full link is used as it is; a bare token is put into the delta endpoint
			if(deltaToken.contains("deltatoken=") || deltaToken.contains("skiptoken=")) {
				url = deltaToken;
			} else {
				switch (_objectType) {
				case "group" : 
					req = getRequestDetails("groupDelta", null);
					url = req.getEndpoint();
					url = url.replace("<groupDeltaToken>", deltaToken); 
					break;
				case "account" :
					req = getRequestDetails("accountDelta", null);
					url = req.getEndpoint();
					url = url.replace("<accountDeltaToken>", deltaToken);
					break;
				}
			}

			if (_jsonObject != null) {
				_jsonObject.clear();
			}
			processReadRequest(url);
			
			// This is a copy, so it keeps this page's data even after _jsonObject is cleared on
			// the next request.
			Map objectMap = new HashMap(_jsonObject);

			// A nextLink means more pages follow and wins over a deltaLink. Only the last page
			// carries the deltaLink.
			if (objectMap.containsKey("@odata.nextLink")
					&& objectMap.get("@odata.nextLink") != null) {

				_nextLink = objectMap.get("@odata.nextLink").toString();
				logger.info(() -> "NextLink Found : " + _nextLink);

			} else if (objectMap.containsKey("@odata.deltaLink")
					&& objectMap.get("@odata.deltaLink") != null) {

				// Find whether Users had been Sync or Group Members
				if ("User".equals(_deltaObjectType)) {
					updatedDeltaVars = true;
				} else {
					// Clearing nextLink ends the paging loop. The new cookie is the text after
					// "deltatoken=", e.g. "...?$deltatoken=abc" gives "abc".
					_nextLink = null;
					String deltaCookieLink = objectMap.get("@odata.deltaLink")
							.toString();
					logger.info(() -> "deltaLink Found : " + deltaCookieLink);
					if (Util.isNotNullOrEmpty(deltaCookieLink)) {
						_cookieUpdated = true;
						_cookie = deltaCookieLink.substring(deltaCookieLink
								.indexOf("deltatoken=")
								+ "deltatoken=".length());
					}
				}
			}

			List objectList = null;
			objectList = (List) objectMap.get("value");
			if (!Util.isEmpty(objectList)) {
				for (java.util.Iterator iterator = objectList.iterator(); iterator.hasNext();) {

					Map map = (Map) iterator.next();

					// Prefers objectId and falls back to id.
					String objectId = map.get("objectId") != null ? map.get("objectId").toString() : map.get("id").toString();

					switch (_deltaObjectType) {
					case "Group" :

						if ("group".equalsIgnoreCase(_objectType)) {

							if (map.get("@removed") != null) {

								if (Util.isEmpty(_deletedObjectID)) {
									_deletedObjectID = new HashSet();
								}

								String logMsg = "deleted group objectID : " + objectId;
								logger.debug(() -> logMsg);
								 
								// The "DEL:" prefix keeps deleted IDs apart from bare changed IDs.
								_deletedObjectID.add("DEL:" + objectId);
 
							} else {

								String logMsg = "Created/modified group objectID : " + objectId;
								logger.debug(() -> logMsg);
								 
								_changedObjectID.add(objectId);
							}
						}
						break;
					case "GroupMembership" :

						if (map.get("members@delta") != null) {
							populateUserIdFromMembersDelta(map.get("members@delta"));
						}

						break;
					case "User" :

						if (map.get("@removed") != null) {

							if (_deletedObjectID == null) {
								_deletedObjectID = new HashSet();
							}

							String logMsg = "deleted user objectID : " + objectId;
							logger.debug(() -> logMsg);
							_deletedObjectID.add("DEL:" + objectId);
							
						} else {

							String logMsg = "Created/modified user objectID : " + objectId;
							logger.debug(() -> logMsg);
							
							// A user already removed earlier in this run is not also reported as
							// changed.
							if (!_deletedObjectID.contains("DEL:" + objectId)) {
								_changedObjectID.add(objectId);
							}
						}

						break;
					default :
						String recievedObjectType = _deltaObjectType;
						logger.info(() -> "Ignoring Change in unknown object type"+ recievedObjectType);
						break;
					}
				}
			}

			// Setting nextLink keeps the paging loop going with the group membership delta, built
			// from the stored membership token. From then on, pages are handled as
			// GroupMembership.
			if (updatedDeltaVars) {
				_deltaObjectType = "GroupMembership";
				url = getRequestDetails("groupMembershipDelta", null).getEndpoint();
				
				// Read Group membership details from different attribute
				_nextLink = url.replace("<groupMembershipDeltaToken>", getStringAttribute("groupMembershipDeltaToken"));
				
				String deltaTokenLink = objectMap.get("@odata.deltaLink")
						.toString();
				// The token from this user deltaLink is saved in connector state under the account
				// delta attribute; the membership token replaces the cookie when its pages end.
				setConnectorState(_deltaAttribute, deltaTokenLink
						.substring(deltaTokenLink.indexOf("deltatoken=")
								+ "deltatoken=".length()));
				_deltaAttribute = "groupMembershipDeltaToken";
			}
		}

		/**
		 * members@delta may be a list of member maps or a single map. Both shapes add member IDs
		 * to the changed set unless they are already marked deleted.
		 */
		private void populateUserIdFromMembersDelta(Object membersDeltaData) {

			if (membersDeltaData instanceof List) {
				List objectIdList = new ArrayList();
				List membersCollection = (List) membersDeltaData;

				for (java.util.Iterator iterator = membersCollection.iterator(); iterator.hasNext();) {
					Map membersMap = (Map) iterator.next();
					
					String objectID = membersMap.get("id").toString();
					
					if (Util.isNotNullOrEmpty(objectID) && !_deletedObjectID.contains("DEL:" + objectID)) {
						
						objectIdList.add(objectID);
						String logMsg = "Membership change for user objectID : " + objectID;
						logger.debug(() -> logMsg);
					}
				}

				if (objectIdList.size() > 0) {
					_changedObjectID.addAll(objectIdList);
				}
			}

			if (membersDeltaData instanceof Map) {
				
				Map membersMap = ((Map) membersDeltaData);
				String objectID = membersMap.get("id").toString();

				if (Util.isNotNullOrEmpty(objectID) && !_deletedObjectID.contains("DEL:" + objectID)) {
					
					_changedObjectID.add(objectID);
					String logMsg = "Membership change for user objectID : " + objectID;
					logger.debug(() -> logMsg);
				}
			}

		}

        /**
         * This method collects delta changes using  graph API from host system using delta Link or cookie.
         *
         * @param deltaLink
         * @throws ConnectorException
         * @throws IOException
         */
        private void collectDeltaDataUsingAzureADGraphAPI(String deltaLink) throws ConnectorException, IOException {
            // Prepare url necessary for delta aggregation request including api version and call processReadRequest() to get response.
            StringBuilder urlBuilder = new StringBuilder();

            // Without "deltaLink=" the argument is only a cookie, so it goes into the
            // "<deltaLink>" slot of the configured endpoint. A full delta link is used as is, with
            // the configured api-version added.
            if (!deltaLink.contains("deltaLink=")) {
                RequestDetails req = null;
                if ("account".equals(_objectType)) {
                    req = getRequestDetails("accountDelta", null);
                } else {
                    req = getRequestDetails("groupDelta", null);
                }
                urlBuilder.append(req.getEndpoint().replace("<deltaLink>", deltaLink));
            } else {
                urlBuilder.append(deltaLink);
                urlBuilder.append("&api-version=" + configDetails.getApiVersion());
            }
            logger.info(() -> "URL for delta sync query" + urlBuilder.toString());

            // Cleared before the request so no keys from the previous page survive.
            if (_jsonObject != null) {
                _jsonObject.clear();
            }
            processReadRequest(urlBuilder.toString());

            // The copy needs _jsonObject to be non-null after the request; new HashMap(null)
            // throws NullPointerException.
            Map objectMap = new HashMap(_jsonObject);
            // A next link takes precedence over a delta link. While more pages remain, the cookie
            // is left unchanged.
            if ((objectMap.containsKey("aad.nextLink")) && objectMap.get("aad.nextLink") != null) {
                _nextLink = objectMap.get("aad.nextLink").toString();
                logger.info(() -> {
                    return "NextLink Found : " + _nextLink;
                });

            } else  if ((objectMap.containsKey("aad.deltaLink")) && objectMap.get("aad.deltaLink") != null) {
                // No next link means the last page has been read, so no further page is pending.
                _nextLink = null;
                String deltaCookieLink = objectMap.get("aad.deltaLink").toString();
                logger.info(() -> {
                    return "deltaLink Found : " + deltaCookieLink;
                });
                if (Util.isNotNullOrEmpty(deltaCookieLink)) {
                    _cookieUpdated = true;
                    // The cookie keeps only the text after "deltaLink=". For example,
                    // "...?deltaLink=abc123" gives "abc123".
                    _cookie = deltaCookieLink.substring(deltaCookieLink.indexOf("deltaLink=") + "deltaLink=".length());
                }
            }
            List<Map<String, String>> objectList = null;
            objectList = (List<Map<String, String>>)objectMap.get("value");
            if (!Util.isEmpty(objectList)) {
                for (Map map : objectList) {
                    // Every entry must carry objectType and objectId; calling toString on a
                    // missing key throws NullPointerException.
                    String interceptionDataType = map.get("objectType").toString();
                    String objectId = map.get("objectId").toString();

                    switch (interceptionDataType) {

                        case "Group" :
                            // Group entries are recorded only while groups are iterated. User and
                            // link entries are recorded for either object type.
                            if ("group".equalsIgnoreCase(_objectType)) {
                                // An entry counts as deleted when either the hard or the soft
                                // delete flag is true. The flags must be Boolean values for the
                                // cast to work.
                                if (((map.get("aad.isDeleted") != null) && (Boolean) (map.get("aad.isDeleted")))
                                        || ((map.get("aad.isSoftDeleted") != null) && (Boolean) (map.get("aad.isSoftDeleted")))) {

                                    if (Util.isEmpty(_deletedObjectID)) {
                                        _deletedObjectID = new HashSet();
                                    }
                                    String logMsg = "deleted group objectID : " + objectId;
                                    logger.debug(() -> {
                                        return logMsg;
                                    });
                                    // Deleted IDs carry a "DEL:" prefix so they sit in their own
                                    // set under a different key from changed IDs.
                                    _deletedObjectID.add("DEL:" + objectId);
                                } else {
                                    final String logMsg = "Created/modified group objectID : " + objectId;
                                        logger.debug(() -> {
                                            return logMsg;
                                        });
                                    // _changedObjectID is not created in this method and must
                                    // already exist.
                                    _changedObjectID.add(objectId);
                                }
                            }
                            break;

                        case "User" :
                            if (((map.get("aad.isDeleted") != null) && (Boolean) (map.get("aad.isDeleted")))
                                    || ((map.get("aad.isSoftDeleted") != null) && (Boolean) (map.get("aad.isSoftDeleted")))) {
                                if (_deletedObjectID == null) {
                                    _deletedObjectID = new HashSet();
                                }
                                String logMsg = "deleted user objectID : " + objectId;
                                    logger.debug(() -> {
                                        return logMsg;
                                    });
                                _deletedObjectID.add("DEL:" + objectId);
                            } else {
                                String logMsg = "Created/modified user objectID : " + objectId;
                                    logger.debug(() -> {
                                        return logMsg;
                                    });
                                // Only deletions seen earlier in this or a previous page stop a
                                // user from being recorded as changed. A later deletion does not
                                // remove an earlier change.
                                if (!_deletedObjectID.contains("DEL:" + objectId)) {
                                    _changedObjectID.add(objectId);
                                }
                            }
                            break;

                        case "DirectoryLinkChange" :
                            // A link change records the target object, not the link entry's own
                            // objectId.
                            objectId = map.get("targetObjectId").toString();
                            if (!_deletedObjectID.contains("DEL:" + objectId)) {
                                _changedObjectID.add(objectId);
                            }
                            String logMsg = "Link change for user objectID : " + objectId;
                                logger.debug(() -> {
                                    return logMsg;
                                });
                            break;

                        default:
                            logger.info(() -> {
                                return "Ignoring Change in unknown object type" + interceptionDataType;
                            });
                    }
                }
            }
        }

        /**
         * Method to collect delta changes for an group or user from AzureAD system
         * @param deltaLink
         * @throws ConnectorException
         */
        private void invokeDeltaQuery(String deltaLink) throws ConnectorException {
            try {
                // init() runs before every query, including each followed page.
                init();
                // If a failure occurs processing the next link and continueOnError is not set,
                // the next link is cleared to finish the delta aggregation.
                if (configDetails.getUseMSGraphAPI()) {
                    collectDeltaDataUsingMSGraph(deltaLink);
                } else {
                    collectDeltaDataUsingAzureADGraphAPI(deltaLink);
                }
            } catch(ConnectorException | IOException e) {
                // A version mismatch is rethrown whatever continueOnError says, because the stored
                // delta link only becomes valid again after a full aggregation.
                if (e.getMessage().contains("API version mismatch")) {
                    throw new ConnectorException(
                            e.getMessage() + ". To synchronize the delta link with current API Version, "
                                    + " full aggregation must be executed before running delta aggregation");
                }
                // Without continueOnError, clearing _nextLink stops paging and the error is
                // rethrown. With it, the error is only logged and _nextLink is also cleared,
                // so paging ends.
                if (!configDetails.isContinueOnError()) {
                    _nextLink = null;
                    logger.error(() -> {
                        return "Failed to follow next link, stopping delta agg";
                    }, e);
                    throw new ConnectorException("Error occurred in delta aggregation" + e);
                }
                logger.error(() -> {
                    return "Error occurred in delta aggregation" + e;
                });
                logger.error(() -> {
                    return "continueOnError  is set to true , continuing with next link ";
                });
                _nextLink = null;

            } catch(Exception e) {
                String message = getExceptionMessage(e);
                logger.error(() -> {
                    return "Exception occurred.  " + message;
                } , e);
                throw new ConnectorException("Delta query failed with exception.  Error message - " + message);
            } finally {
                // These counts are logged even after a failure. They cover all pages so far, since
                // the sets are never cleared here.
                if (!Util.isEmpty(_changedObjectID)) {
                        logger.info(() -> {
                            return "Total change count :" + _changedObjectID.size();
                        });
                }

                if (!Util.isEmpty(_deletedObjectID)) {
                        logger.info(() -> {
                            return "Total deleted count :" + _deletedObjectID.size();
                        });
                }

            }
        }
    // count of skipped objects; a blank delete RO is sent every returnNullROAfter of them
    int nullROCount = 0;

    boolean firstHasNext = true;

    @Override
    public branobex.object.ResourceObject next() {
      branobex.object.ResourceObject ro = null;
      branobex.object.ResourceObject temp = null;
      boolean userOutOfFilter = false;
      // The first call always returns a blank delete RO with a fixed placeholder identity, before
      // any changed object is handled.
      if (this.firstHasNext) {
        logger.info(() -> "Sending blank delete RO ");
        this.firstHasNext = false;
        ro = new branobex.object.ResourceObject();
        ro.setIdentity("0000000-0000-0000-0000-00000000");
        ro.setObjectType(_objectType);
        ro.setDelete(true);
        return ro;
      }

      // Takes any element, so the order follows the Set's own iteration order.
      if (!_changedObjectID.isEmpty()) {
        String objectID = _changedObjectID.iterator().next().toString();

        try {
          // build the RO with object ID fetched by the iterator
          logger.debug(() -> new StringBuilder("building full RO for :").append(objectID).toString());
          temp = AzureADConnector.this.getObject(_objectType, objectID, null);

          // When not all groups are aggregated, a group is kept if it is a Unified group and O365
          // groups are managed, or if it is security-enabled. A mail-enabled security group is
          // dropped only when skipping is on and no Unified match already set ro.
          if ("group".equalsIgnoreCase(_objectType)
              && !configDetails.isAggregateAllGroups()) {
            if ((configDetails).isManageO365Groups()
                && temp.getAttributes().getList("groupTypes") != null
                && temp.getAttributes().getList("groupTypes").contains("Unified")) {
              ro = temp;
              logger.debug(() -> new StringBuilder("Returning RO for O365 group: ").append(objectID).toString());
            }

            if (temp.getAttributes().getBoolean("securityEnabled")) {
              if (( configDetails).isSkipMailEnabledGroup() &&
                  temp.getAttributes().getBoolean("mailEnabled")) {
                logger.debug(() -> new StringBuilder("Returning RO as NULL for  Mail-Enabled Security group: ").append(objectID).toString());
              } else {
                ro = temp;
                logger.debug(() -> new StringBuilder("Returning RO for Security-Enabled group: ").append(objectID).toString());
              }
            }
          } else {
            ro = temp;
          }
        } catch (ObjectNotFoundException e) {
          logger.info(() -> new StringBuilder("Object not found exception occurred for ").append(objectID).append(" , creating deleted account RO").toString());
          // set ro delete
          ro = new branobex.object.ResourceObject();
          ro.setObjectType(this._objectType);
          ro.setIdentity(objectID);
          ro.setDelete(true);
        } catch (ConnectorException e) {
          // Only "Access Denied" errors count as an out-of-scope skip. Any other connector error
          // ends the aggregation.
          if (Util.isNotNullOrEmpty(e.getMessage()) && e.getMessage().contains("Access Denied")) {
            userOutOfFilter = true;
            this.nullROCount++;
            logger.info(() -> new StringBuilder("User out of defined scope error occured while building RO for ").append(objectID).append(" ,Skipping account from delta").toString());
            logger.debug(() -> new StringBuilder("null RO count : ").append(this.nullROCount).toString());
          } else {
            logger.error(() -> new StringBuilder("Error occured while building RO for ").append(objectID).append("Error:").append(e).toString());
            throw new RuntimeException(new StringBuilder("Failed to perfrom delta aggregaton ").append(e).toString());
          }
        }

        //remove the object from the set once ro is fetched so that next time next objectID can be fetched
        _changedObjectID.remove(objectID);
        //save the current processed accountID
        _processedObjectID.add(objectID);
        _processedDelObjectID.add(new StringBuilder("DEL:").append(objectID).toString());

      }

      // when no more changed users are left in list, get deleted RO. If getting out of filter user in aggregating changed users, delete that user
      // (a call that built the last changed RO returns it; the deleted ones follow on the next calls)
      if ((ro == null && _changedObjectID.isEmpty() && !_deletedObjectID.isEmpty()) || (!_deletedObjectID.isEmpty() && userOutOfFilter)) {
        //get first deleted object
        String deletedObjectID = _deletedObjectID.iterator().next().toString();

        // get the actual identity to create the ro
        deletedObjectID = deletedObjectID.substring("DEL:".length());

        String actualID = deletedObjectID;
        // build ro for deleted users
        logger.debug(() -> new StringBuilder("sending delete RO for :").append(actualID).toString());

        ro = new branobex.object.ResourceObject();
        ro.setIdentity(deletedObjectID);
        ro.setObjectType(_objectType);
        ro.setDelete(true);

        // remove the deleted users from deleted set
        _deletedObjectID.remove(new StringBuilder("DEL:").append(deletedObjectID).toString());

        // add the identity to processed object list to track for delta
        _processedObjectID.add(deletedObjectID);
        _processedDelObjectID.add(new StringBuilder("DEL:").append(deletedObjectID).toString());
        userOutOfFilter = false;
      }

      // reset the counter when ro is returned
      if (ro != null && nullROCount > 0) {
        nullROCount = 0;
        logger.debug(() -> new StringBuilder("null RO count : ").append(this.nullROCount).toString());
      }

      // Returns a blank delete RO instead of null when the skip count is a multiple of
      // returnNullROAfter. With returnNullROAfter 5, skips 1 to 4 return null and the 5th returns
      // a blank RO. A null result with no counted skip, such as a filtered-out group, also gives 0
      // and so sends one.
      if (ro == null && nullROCount % AzureADConnector.this.returnNullROAfter == 0) {
        logger.info(() -> "Sending blank delete RO ");
        ro = new branobex.object.ResourceObject();
        ro.setIdentity("0000000-0000-0000-0000-00000000");
        ro.setObjectType(_objectType);
        ro.setDelete(true);
        this.nullROCount = 0;
      }
      return ro;
    }

    /**
     * Processed and deleted sets are not cleared. This also closes the connector's HTTP
     * connection.
     */
    @Override
    public void close() {
      this._schema = null;
      this._objectType = null;
      this._cookie = null;
      this._nextLink = null;
      this._changedObjectID = null;
      AzureADConnector.this.closeHTTPConnection();
    }

	}

}
