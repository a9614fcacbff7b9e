/*
 * Connects the connector framework to the Okta REST API for accounts, groups and applications. It
 * covers read, create, update, delete, enable, disable, unlock, authenticate and password changes,
 * and aggregates objects page by page, in partitions or as a delta since the last run. The public
 * operations start with getConfigParam, build URLs with getRequestURL and send them through
 * doRestRequest. Its inner OktaHttpClient turns HTTP and Okta error codes into connector
 * exceptions and stores each reply in responseBody and responseHeaders, which callers parse right
 * away because the next request overwrites them.
 */
package eldevan.connector.okta;
import connector.common.http.RateLimiter;
import connector.common.logging.ConnectorLogger;
import connector.common.logging.ConnectorTracingAspect;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import eldevan.AbstractConnector;
import org.apache.http.Header;
import org.apache.http.client.config.RequestConfig;
import org.apache.http.impl.client.CloseableHttpClient;
import org.apache.http.impl.client.HttpClientBuilder;
import org.aspectj.lang.JoinPoint;
import connector.common.JsonUtil;
import connector.common.Util;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.TimeZone;
import java.util.concurrent.ConcurrentHashMap;
import eldevan.ConnectorConfig;
import eldevan.ConnectorException;
import eldevan.Filter;
import eldevan.Schema;
import java.util.HashMap;
import java.util.HashSet;
import eldevan.InvalidRequestException;
import eldevan.Item;
import eldevan.Result;
import eldevan.AuthenticationFailedException;
import eldevan.ExpiredPasswordException;
import org.json.JSONObject;
import java.net.ConnectException;
import java.util.regex.Pattern;
import eldevan.Connector;
import eldevan.InvalidConfigurationException;
import eldevan.Partition;
import org.aspectj.runtime.internal.Conversions;
import org.aspectj.runtime.reflect.Factory;
import eldevan.ObjectNotFoundException;
import java.net.MalformedURLException;
import java.net.URL;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import org.apache.http.client.methods.HttpDelete;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.methods.HttpPut;
import org.apache.http.entity.StringEntity;
import java.io.IOException;
import java.net.NoRouteToHostException;
import java.net.SocketException;
import java.net.SocketTimeoutException;
import java.net.UnknownHostException;
import java.util.Collections;
import eldevan.ConnectionFailedException;
import eldevan.InsufficientPermissionException;
import eldevan.InvalidResponseException;
import eldevan.TimeoutException;
import org.apache.http.HttpEntity;
import org.apache.http.HttpHost;
import org.apache.http.HttpResponse;
import org.apache.http.ParseException;
import org.apache.http.client.methods.HttpRequestBase;
import org.apache.http.impl.client.BasicCredentialsProvider;
import org.apache.http.impl.client.HttpClients;
import org.apache.http.impl.conn.DefaultProxyRoutePlanner;
import org.apache.http.message.BasicHeader;
import org.apache.http.util.EntityUtils;
import java.util.regex.Matcher;
import org.apache.http.auth.AuthScope;
import org.apache.http.auth.UsernamePasswordCredentials;
import org.apache.http.client.CredentialsProvider;


/**
 * Most state below is held in instance fields that the methods share instead of passing values
 * around: the settings loaded by getConfigParam, the last HTTP reply, the paging cursor of an
 * aggregation, and the membership caches an aggregation builds before its first page. The
 * membership caches are emptied again by close or by prepareAccountRO as accounts are emitted.
 */
public class OktaConnector extends AbstractConnector {

    /**
     * Http client
     */
    private CloseableHttpClient httpClient;
    /**
     * The builder is kept as a field because getHttpClient creates it, and then checkForProxy,
     * setProxy and setProxyCredentails in OktaHttpClient add the proxy route and credentials to it
     * before build() is called. After httpClient exists the builder is not touched again until a
     * timeout retry drops the client.
     */
    private HttpClientBuilder builder;

    /**
     * Java system property names read by checkForProxy and setProxy. setProxy uses the https host
     * and port pair when both are set and falls back to the http pair otherwise; a user name and
     * password are only applied when both exist.
     */
    private static final String HTTPS_PROXYHOST = "https.proxyHost";
    private static final String HTTPS_PROXYPORT = "https.proxyPort";
    private static final String HTTP_PROXYHOST = "http.proxyHost";
    private static final String HTTP_PROXYPORT = "http.proxyPort";
    private static final String NO_PROXY_HOSTS ="http.nonProxyHosts";
    private static final String HTTPS_PROXYUSER = "https.proxyUser";
    private static final String HTTPS_PROXYPASSWORD = "https.proxyPassword";
    private static final String HTTP_PROXYUSER = "http.proxyUser";
    private static final String HTTP_PROXYPASSWORD = "http.proxyPassword";

    /*
     * HTTP method
     */
    private static final String HTTP_GET = "get";
    private static final String HTTP_PUT = "put";
    private static final String HTTP_POST = "post";
    private static final String HTTP_DELETE = "delete";

    /*
     * status code constants
     */
    private static final int HTTP_OK 		= 200;
    /**
     * These statuses label the switch in setResponseBody. The four 2xx values reset retryCount.
     * Every other status ends in an exception, a retry, or, for two 403 Okta codes, a logged
     * warning with no exception.
     */
    private static final int HTTP_CREATED 	= 201;
    private static final int HTTP_ACCEPTED	= 202;
    private static final int HTTP_NO_CONTENT= 204;
    
    private static final int HTTP_BAD_REQUEST	= 400;
    private static final int HTTP_UNAUTHORIZED 	= 401;
    private static final int HTTP_FORBIDDEDN  	= 403;
    private static final int HTTP_NOT_FOUND 	= 404;
    private static final int HTTP_METHOD_NOT_ALLOWED = 405;
    private static final int API_LIMIT_EXCEEDED = 429;
    private static final int INTERNAL_SERVER_ERROR	= 500;
    private static final int BAD_GATEWAY 			= 502;
    private static final int SERVICE_UNAVAILABLE 	= 503;
    private static final int GATEWAY_TIMEOUT 		= 504;

    /**
     * Okta error codes read from the errorCode field of an error body. setResponseBody switches on
     * the same literal values to choose the exception type, and disable compares against the value
     * held by API_VALIDATION_FAILED.
     */
    private static final String RECORD_NOT_FOUND_07 = "E0000007";
    private static final String RECORD_NOT_FOUND_48 = "E0000048";
    
    private static final String RESOURCE_NOT_FOUND_08 = "E0000008";
    private static final String RESOURCE_NOT_FOUND_26 = "E0000026";
    
    private static final String AUTHENTICATION_FAILED = "E0000004";
    private static final String EXPIRED_PASSWORD = "E0000064";
    private static final String INVALID_TOKEN = "E0000011";
    
    private static final String API_VALIDATION_FAILED = "E0000001";
    private static final String ACTIVATION_FAILED = "E0000016";
    private static final String UNLOCK_FAILED = "E0000032";
    
    private static final String INSUFFIENT_PERMISSION_ON_FEATURE = "E0000015";
    private static final String INSUFFIENT_PERMISSION_ON_ACTION = "E0000006";
    private static final String NO_CHANGE_PASSWORD_ALLOWED = "E0000035";
    
    private static final String OPERATION_NOT_ALLOWED = "E0000038";
    
    private static final String INVALID_FILTER = "E0000031";
    
    private static final String OKTA_INTERNAL_SERVER_ERROR = "E0000009";
    private static final String API_LIMIT_EXCEED_ERROR_CODE = "E0000047";
    
    /**
     * Account attribute names whose values come from separate membership endpoints instead of the
     * user profile. Items with these names are routed to the entitlement methods rather than the
     * profile payload.
     */
    private static final String ROLES = "roles";
    private static final String GROUPS = "groups";
    private static final String APPLICATIONS = "applications";
    
    private static final String OKTA_GROUP = "group";
    private static final String OKTA_APPLICATION = "application";

    /**
     * okta schema parsing related constants
     */
    private static final String DEFINITIONS = "definitions";
    /**
     * Keys walked by discoverSchema in the schema document: definitions, then base or custom, then
     * properties. Within a property, type and items describe array attributes.
     */
    private static final String BASE = "base";
    private static final String PROPERTIES = "properties";
    private static final String CUSTOM = "custom";
    private static final String TYPE = "type";
    private static final String ARRAY = "array";
    private static final String ITEMS = "items";
    private static final String USER = "user";
    private static final String OBJECT_TYPE = "objectType";
    private static final String LOGS_USER = "User";

    // Factors attribute in user
    private static final String ATTR_FACTORS = "factors";
    /**
     * getFactorId splits a factor string on the configured factorDelimeter value, or on "." when
     * none is set, to get a type and a provider.
     */
    private static final String FACTOR_TYPE = "factorType";
    private static final String FACTOR_PROVIDER = "provider";
    private static final String FACTOR_DELIMITER = "factorDelimeter";
    private static final String DEFAULT_FACTOR_DELIMITER = ".";
    // Okta status
    private static final String SUCCESS = "SUCCESS";
    private static final String PASSWORD_EXPIRED = "PASSWORD_EXPIRED";

    /**
     * configuration attribute keys
     */
    private static final String HOST = "host";
    /**
     * Configuration keys read by getConfigParam through getRequiredString, so a missing host or
     * token stops every operation before a request is built.
     */
    private static final String API_TOKEN = "apiToken";

    /**
     * Account agg
     */
    private static final String PAGE_SIZE = "pageSize";
    /**
     * Page size keys. getRequestURL falls back to 1000 for logs, 10000 for groups and 500 for
     * applications, and getConfigParam falls back to 200 for user pages.
     */
    private static final String GROUPS_PAGE_SIZE = "groupsPageSize";
    private static final String APPS_PAGE_SIZE = "appsPageSize";
    private static final String LOGS_PAGE_SIZE = "logsPageSize";

    /**
     * use this to overwrite rest endpoint with custom end point
     */
    private static final String REST_ENDPOINT_MAP = "restEndPointMap";

    /**
     * okta agg
     */
    private static final String ACCOUNT_AGG_FILTER = "accountAggFilter";

    /**
     * read only attributes config key
     */
    private static final String ATTR_ACCOUNT_READ_ONLY = "accountReadOnlyAttribute";
    /**
     * Lists stored under these configuration keys replace the default read-only attribute lists in
     * getReadOnlyAttributes.
     */
    private static final String ATTR_GROUP_READ_ONLY = "groupReadOnlyAttribute";

    /**
     * delta agg constants
     */
    public static final String DELTA_AGGREGATION = "deltaAggregation";
    /**
     * The last account aggregation time is saved by PagingIterator at the end of an account run
     * and read back as the lower bound of every delta filter. The key is written and read with
     * this exact spelling, so it must stay the same in both places.
     */
    public static final String LAST_ACCOUNT_AGGREGATION_DATE_TIME = "lastAccountAggrgationDateTime";
    public static final String LAST_GROUP_AGGREGATION_DATE_TIME = "lastGroupAggrgationDateTime";
    /**
     * Markers put on partial records: incomplete and finalUpdate go on delta records that carry
     * only memberships, and *deleted* goes on records of users removed since the last run.
     */
    private static final String INCOMPLETE = "incomplete";
    private static final String FINAL_UPDATE = "finalUpdate";
    private static final String DELETED = "*deleted*";

    /**
     * Char constants
     */
    private static final String AND = "&";
    private static final String QUESTION_MARK = "?";
    private static final String LIMIT = "limit";
    private static final String EQUALS = "=";
    private static final String FILTER = "filter";
    private static final String SEARCH = "search";
    private static final String SINCE = "since";
    private static final String OBJECT_TYPE_APPLICATION = "application";
    private static final String ID = "id";
    private static final String GROUP_ID = "groupId";
    private static final String APPLICATION_ID = "applicationId";

    // SMART SUSPEND CONSTANTS
    private static final String SUSPEND = "Suspend";
    /**
     * Values of the status option read by disable: Deprovision deactivates the user, and Suspend,
     * the default, suspends it.
     */
    private static final String DEPROVISION = "Deprovision";
    private static final String STATUS = "status";
    private static final String ACTIVATE = "activate";
    private static final String TRUE = "true";
    private static final String FALSE = "false";
    private static final String NEXT_LOGIN = "nextLogin";

    //Change Password
    private static final String CHANGE_PASSWORD = "changePassword";
    private static final String PASSWORD = "password";
    private static final String TARGET = "target";
    private static final String PROFILE = "profile";
    
    /**
     * group agg changes
     */
    private static final String GROUP_AGG_FILTER = "groupAggFilter";
    /**
     * Filter keys for groups and applications. When set, the matching ids are collected up front
     * and membership lists keep only those ids.
     */
    private static final String APPLICATION_AGG_FILTER = "applicationAggFilter";
    
    /**
     * When this flag is true, read skips building the filtered application and group sets before
     * it lists a user's memberships.
     */
    private static final String DISABLE_ENTITLEMENT_READ = "disableEntitlementCaching";

    /**
     * send Email
     */
    private static final String SENDEMAIL = "sendEmail";

    /**
     * Okta IGA Constants
     */
    private static final String DISPLAY_NAME = "displayName";
    /**
     * type_name and type_displayName are filled from userTypeCache, which stores a type id as the
     * list [name, displayName].
     */
    private static final String TYPE_DISPLAYNAME = "type_displayName";
    private static final String TYPE_NAME = "type_name";
    private static final String ATTR_PROVIDER_NAME = "providerName";
    private static final String ATTR_PROVIDER_TYPE = "providerType";
    private static final String CREDENTIALS = "credentials";
    private static final String TYPES = "type";
    private static final String PROVIDER = "provider";
    private static final String NAME = "name";
    private static final String RECOVERY_ANSWER = "recoveryAnswer";
    private static final String ATTR_RECOVERY_QUES = "recoveryQuestion";
    private static final String SET_PASSWORD_IN_PERMANENT_MODE = "setPasswordInPermanentMode";

    /** error constants **/
    private static final String ERROR_CODE = "errorCode";
    /**
     * Field names of an Okta error body, and the labels used when setResponseBody builds its error
     * message.
     */
    private static final String ERROR_SUMMARY = "errorSummary";
    private static final String ERROR_CAUSE = "errorCauses";
    private static final String HTTP_ERROR_CODE = "HTTP Error code";
    private static final String OKTA_ERROR_CODE = "Okta Error code";

    /**
     * Okta standard operations
     */
    public static final String LIST_USERS_WITH_SEARCH = "ListUsersWithSearch";
    /**
     * Retry settings read by fetchHttpResponse and setResponseBody, with fallbacks of 5 attempts
     * and 60000 milliseconds of wait.
     */
    private static final String MAX_RETRY_COUNT = "maxRetryCount";
    private static final String RETRY_WAIT_TIME = "retryWaitTime";

    /**
     * search filter constants
     */
    public static final String GROUP_SKINNY_USER = "groupSkinnyUsers";
    /**
     * When these flags are true, getRequestURL lists group or application members through the
     * skinny_users path instead of users.
     */
    public static final String APPLICATION_SKINNY_USER = "applicationSkinnyUsers";

	/* This is connector logger */
	private static ConnectorLogger log = ConnectorLogger.getLogger(OktaConnector.class);
	/**
	 * Static, so the parsed http.nonProxyHosts list is built once and shared by every instance in
	 * the JVM. checkForProxy fills it the first time the property is found.
	 */
	private static List<String> noProxyHostList = null;
	/**
	 * Headers and body of the latest reply. fetchHttpResponse clears both at the start of every
	 * request, callers parse the body right after doRestRequest, and getNextBlockLink reads the
	 * headers, so no other request may run in between.
	 */
	private Header[] responseHeaders = null;
	private String responseBody = null;
	/**
	 * UTC time taken by iterate(Filter) before any page is read, and saved as the last account
	 * aggregation time when the run ends.
	 */
	private String aggregationStartTime = null;
	/**
	 * Iterator over the first page, handed to PagingIterator, which replaces its own iterator as
	 * later pages arrive.
	 */
	private Iterator<Map<String, Object>> it = null;
	/**
	 * URL of the next page to read. It is empty before the first page and after the last one, and
	 * PagingIterator uses it to decide whether another page exists.
	 */
	private String aggregationUrl = null;
	private String host = null;
	private String apiToken = null;
	/**
	 * Limit sent with user page requests. It also caps the records returned per partition block
	 * and the number of delta records added to a page.
	 */
	private int pageSize = 200;
	private Map<String, String> restEndPointMap = null;
	/**
	 * Partial delta records still to be emitted, keyed by user id. getDeltaAggUsers drains it one
	 * page at a time.
	 */
	private Map<String, Map<String, Object>> deltaUsersMap = null;
	/**
	 * Keys of restEndPointMap and their default paths. A restEndPointMap in the configuration can
	 * replace any of these paths by key, and getRequestURL only ever reads the map.
	 */
	private String CURRENT_USER = "currentUser";
	private String SCHEMAS = "schemas";
	private String USERS = "users";
	private String APPS = "apps";
	private String LOGS = "logs";
	private String AUTH = "auth";
	private String CURRENT_USER_ENDPOINT = "/api/v1/users/me";
	private String USER_ENDPOINT = "/api/v1/users";
	private String GROUPS_ENDPOINT = "/api/v1/groups";
	private String APPS_ENDPOINT = "/api/v1/apps";
	private String SCHEMA_ENDPOINT = "/api/v1/meta/schemas/user/default";
	private String LOGS_ENDPOINT = "/api/v1/logs";
	private String AUTH_ENDPOINT = "/api/v1/authn";
	private String TYPE_ENDPOINT = "/api/v1/meta/types/user";
	/**
	 * Counter shared by timeout retries in fetchHttpResponse and 5xx retries in setResponseBody.
	 * Any 2xx reply sets it back to 0, so it counts failures since the last success across
	 * requests.
	 */
	int retryCount = 0;
	/**
	 * Attributes copied from the top level of the user JSON rather than from its profile. They are
	 * also added to the discovered schema as strings, and a configured list replaces this default
	 * entirely.
	 */
	private List<String> accountReadOnlySchemaAttributes = new ArrayList<String>(
			Arrays.asList("id", "activated", "created", "status", "lastLogin", "lastUpdated", "passwordChanged",
					"statusChanged"));
	/**
	 * Names that generateSchema skips, because handleNonProfileAttributes already adds them or
	 * they come from outside the profile.
	 */
	private List<String> accountNonProfileSchemaAttributes = Arrays.asList("id", "roles", "applications", "groups",
			"passwordChanged", "lastLogin", "lastUpdated", "statusChanged", "activated", "created", "status");
	/**
	 * Group attributes copied from the top level of the group JSON by prepareGroupRO, replaceable
	 * through groupReadOnlyAttribute.
	 */
	private List<String> groupReadOnlySchemaAttributes = new ArrayList<String>(
			Arrays.asList("groupId", "lastUpdated", "created", "lastMembershipUpdated", "type", "objectClass"));
	private List<String> specialSchemaAttributes = Arrays.asList("groups", "applications", "roles");
	/**
	 * Items with these names go into the credentials part of a create or update request or into
	 * the create URL query, never into the profile.
	 */
	private static final List<String> credentialsAttributes = Arrays.asList("activate", "*password*", "providerName",
			"providerType", "provider", "recoveryQuestion", "recoveryAnswer", "setPasswordInPermanentMode");
	/**
	 * Delta caches keyed by user id, listing the groups, applications or roles of users found in
	 * change logs. A null value records a user whose lookup returned no memberships.
	 */
	private Map<String, List<String>> usersConnectedTogroup = null;
	private Map<String, List<String>> usersConnectedToApplication = null;
	private Map<String, List<String>> usersConnectedToRoles = null;
	/**
	 * Group id to application ids, built from group-application assignment events for a group
	 * delta run.
	 */
	private Map<String, List<String>> groupsConnectedToApps = null;
	/**
	 * Id sets used as filters: users matching accountAggFilter, users deleted since the last run,
	 * and the groups and applications matching their filters.
	 */
	private Set<String> filteredUsers = null;
	private Set<String> deletedUsers = null;
	private Set<String> filteredGroups = null;
	private Set<String> filteredApps = null;
	/**
	 * Full-run caches keyed by user id, listing group ids and application ids. prepareAccountRO
	 * removes each entry once the account is emitted.
	 */
	private Map<String, List<String>> groupCache = null;
	private Map<String, List<String>> appCache = null;
	/**
	 * Type id to [name, displayName], filled by cacheUserTypes.
	 */
	private Map<String, List<String>> userTypeCache = null;
	/**
	 * Query parameter name used for account filters. getConfigParam switches it to search when
	 * ListUsersWithSearch is true.
	 */
	private String filterCriteria = "filter";
	/**
	 * Group ids admitted by the group filter, used when group caching is off.
	 * getFilteredGroups(String) keeps only ids found here.
	 */
	private Set<String> filteredGroupsNoCache = null;
	long duration = 0;
	/**
	 * Ids still to be read in partition mode. getNextPartitionBlock removes the ids of each block
	 * it reads.
	 */
	List<String> usersList = new ArrayList<>();
	/**
	 * Set by iterate(Partition), so PagingIterator asks getNextPartitionBlock for more records
	 * instead of following page links.
	 */
	boolean isPartition = false;
	int pageCount = 0;
	String partitonName = null;
	/**
	 * Timeouts built by getConfigParam and attached to every request by doRestRequest.
	 */
	RequestConfig requestConfig = null;
	
	/**
	 * Rebuilt by getConfigParam from the rateLimitMap configuration. It is told about every reply,
	 * and about a 429 reply before that request is sent again.
	 */
	private RateLimiter rateLimiter = null;
	
	public OktaConnector() {
	}
	
	/**
	 * Takes a ready client so getHttpClient does not build one. The configuration must still hold
	 * host and apiToken, because the operations call getConfigParam.
	 */
	OktaConnector(CloseableHttpClient httpClient, ConnectorConfig config) {
		this.httpClient = httpClient;
		this.config = config;
	}
	
	/**
	 * Sends a GET to the current-user endpoint with the configured token. A ConnectorException is
	 * logged and passed on as it is; any other exception is wrapped in one.
	 */
	public void testConnection() {
		try {
			getConfigParam();
			String requestUrl = getRequestURL("testConnection", null);
			doRestRequest(requestUrl, null, "get");
		} catch (ConnectorException c) {
			log.error(() -> "TestConnection failed. ", c);
			throw c;
		} catch (Exception e) {
			ConnectorException ex = new ConnectorException("TestConnection failed. " + e.getMessage(), null, e);
			log.error(() -> "TestConnection failed. ", ex);
			throw ex;
		}
	}
	
	/**
	 * This method is used to discover schema attributes for perticular organization
	 */
	public Schema discoverSchema() {
		// The schema is built in three layers: the fixed read-only, entitlement, provider and type
		// attributes from handleNonProfileAttributes, then the base profile properties, then the
		// custom ones.
		Schema accountSchema = new Schema();
		try {
			getConfigParam();
			// Only accounts have a discoverable schema, so other object types fail before any
			// request is sent.
			if (!"account".equals(objectType)) {
				throw new ConnectorException("Discover schema operation is not supported for " + getObjectType() + ".",
						null, null);
			}
			Map<String, Object> schemaJsonMap = null;
			Map<String, Object> tempObject = null;
			Map<String, Object> properties = null;

			handleNonProfileAttributes(accountSchema);

			String requestUrl = getRequestURL("discoverSchema", null);

			doRestRequest(requestUrl, null, "get");

			// Missing definitions, base or custom levels are passed over without error, which
			// leaves just the fixed attributes in the schema.
			schemaJsonMap = (Map<String, Object>) JsonUtil.parseJson(this.responseBody);
			if (!Util.isEmpty(schemaJsonMap)) {
				Map<String, Object> definitions = (Map<String, Object>) schemaJsonMap.get("definitions");
				if (!Util.isEmpty(definitions)) {
					tempObject = (Map<String, Object>) definitions.get("base");
					if (!Util.isEmpty(tempObject)) {
						properties = (Map<String, Object>) tempObject.get("properties");
						generateSchema(properties, accountSchema);
					}

					tempObject = (Map<String, Object>) definitions.get("custom");
					if (!Util.isEmpty(tempObject)) {
						properties = (Map<String, Object>) tempObject.get("properties");
						generateSchema(properties, accountSchema);
					}
				}
			}

		} catch (ConnectorException c) {
			log.error(() -> "Discover Schema failed for " + objectType + ". ", c);
			throw c;
		} catch (Exception e) {
			ConnectorException ex = new ConnectorException(
					"Discover Schema failed for " + objectType + ". " + e.getMessage(), null, e);
			log.error(() -> "Discover Schema failed for " + objectType + ". ", ex);
			throw ex;
		}
		// The native type is set only after the schema was built without error.
		accountSchema.setNativeObjectType("user");
		return accountSchema;
	}
	
	/**
	 * This method is used to take Aggregate data for specified application
	 */
	public Iterator<Map<String, Object>> iterate(Filter filter) {
		try {
			getConfigParam();
			
			// The start time is taken before any data is read and saved only when the run ends.
			// Changes made while pages are read therefore fall after the saved mark, and the next
			// delta picks them up. The format is UTC with milliseconds and a literal Z.
			Date aggregationstartTime = new Date();
			SimpleDateFormat simpleDateFormat = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'");
			simpleDateFormat.setTimeZone(TimeZone.getTimeZone("UTC"));
			aggregationStartTime = simpleDateFormat.format(aggregationstartTime);
			log.debug(() -> "aggregationStartTime " + aggregationStartTime);
			
			// Accounts need their membership caches before the first page, because
			// prepareAccountRO reads them for every account. A group run in delta mode needs the
			// group-to-application changes instead.
			if ("account".equals(getObjectType())) {
				createCache();
			} else if ("group".equals(getObjectType()) && isDeltaEnabled()) {
				groupsConnectedToApps = new ConcurrentHashMap<String, List<String>>();
				cacheAppsModifiedGroups();
			}
			
			// Only the first page is read here. PagingIterator reads the rest on demand through
			// aggregationUrl.
			Map<String, Map<String, Object>> map = getNextBlock();
			it = new ArrayList<>(map.values()).iterator();

		} catch (ConnectorException c) {
			log.error(() -> "Aggregation failed for " + objectType + ". ", c);
			// close drops the caches and releases the HTTP client, so a failed start leaves no
			// half-built state behind.
			close();
			throw c;
		} catch (Exception e) {
			ConnectorException ex = new ConnectorException(
					"Aggregation failed for " + objectType + ". " + e.getMessage(), null, e);
			log.error(() -> "Aggregation failed for " + objectType + ". ", ex);
			close();
			throw ex;
		}
		return new PagingIterator(it);
	}

    /**
     * Read an account, group or application using Okta API
     *
     * @param id
     *            Identifier of the object to read
     * @return Map of the object's attributes
     */
    @Override
    public Map<String, Object> read(String id) {
        Map<String, Object> resourceObject = new HashMap<>();

        try {
            // throw exception if the id is null or empty
            if (Util.isNullOrEmpty(id)) {
                throw new InvalidRequestException("For read, nativeIdentifier is mandatory", null, null);
            }

            getConfigParam();
            // Do a rest request on the read request URL with the method type 'get'
            doRestRequest(getRequestURL("read", id), null, "get");

            // extracts the response of the user in the type of map
            Map<String, Object> profileBody = (Map<String, Object>) JsonUtil.parseJson(responseBody);

            if (schema.getObjectType().equals("account")) {

                log.debug(() -> "Account Read " + responseBody);

                // Setting the profile information
                getProfileInfo(resourceObject, profileBody, config.getSchema("account"));

                // setIIQStatus reads status, which getProfileInfo copied from the read-only
                // attributes, so it must come after that call.
                setIIQStatus(resourceObject);
                schema = config.getSchema("account");
                List<String> accountSchemaAttributes = schema.getAttributeNames();

                //
                // Build applications cache and/or "filtered" groups cache
                // unless entitlement caching is disabled.
                //
                if (accountSchemaAttributes.contains("applications") &&
                    Util.isNotNullOrEmpty(getString("applicationAggFilter")) &&
                    !getBoolean("disableEntitlementCaching")) {
                    // The filtered sets must exist before generateAppList and getFilteredGroups
                    // run below. When a filter is configured and its set exists, those methods
                    // keep only ids found in the set; otherwise they keep every membership.
                    cacheFilteredApplications();
                }

                if (accountSchemaAttributes.contains("groups") &&
                    Util.isNotNullOrEmpty(getString("groupAggFilter"))  &&
                    !getBoolean("disableEntitlementCaching")) {
                    // A fresh set is needed here because getFilteredGroups() only adds ids to it
                    // and does not create it.
                    filteredGroupsNoCache = new HashSet<String>();
                    getFilteredGroups();
                }

                //
                // Generate entitlements if there are any
                //
                if (accountSchemaAttributes.contains("applications")) {
                    resourceObject.put("applications", generateAppList(id));
                }
                if (accountSchemaAttributes.contains("groups")) {
                    resourceObject.put("groups", getFilteredGroups(id));
                }

                // Setting the Factors information
                // if the account schema attributes contains the list of factors
                if (accountSchemaAttributes.contains("factors")) {
                    // Factors are looked up with the id in Okta's reply, not with the id that was
                    // passed in.
                    String userId = (String) profileBody.get("id");
                    populateFactorsData(resourceObject, userId);
                }

                // Setting the type information of the user
                if (accountSchemaAttributes.contains("type_name") ||
                    accountSchemaAttributes.contains("type_displayName")) {

                    // Build the user type cache
                    cacheUserTypes();

                    // Retrieve the userTypeMap from the returned profileBody object
                    Map<String, Object> userTypeMap = (Map<String, Object>) profileBody.get("type");

                    // Get the type data for the user. Stored as <id, [name, displayName]>
                    List<String> typeData = userTypeCache.get(userTypeMap.get("id"));

                    // Set the name and displayName in the return object
                    if (accountSchemaAttributes.contains("type_name")) {
                        // typeData is stored as [name, displayName], so index 0 gives the name and
                        // index 1 the display name.
                        resourceObject.put("type_name", typeData.get(0));
                    }

                    if (accountSchemaAttributes.contains("type_displayName")) {
                        resourceObject.put("type_displayName", typeData.get(1));
                    }
                }

            }
            else if (schema.getObjectType().equals("group")) {

                // prepareGroupRO may also cache the filtered applications and list the group's
                // applications with more requests.
                resourceObject = prepareGroupRO(profileBody, config.getSchema("group"));
            }
            else if (schema.getObjectType().equals("application")) {

                resourceObject = prepareAppRO(profileBody, config.getSchema("application"));
            }

        }
        catch (ConnectorException ce) {
            log.error(() -> "Failed to read the " + objectType + " '" + id + "'. ", ce);
            throw ce;
        }
        catch (Exception ex) {
            ConnectorException ce = new ConnectorException(
                "Failed to read the " + objectType + " '" + id + "'. " + ex.getMessage(), null, ex
            );
            log.error(() -> "Failed to read the " + objectType + " '" + id + "'. ", ce);
            throw ce;
        }

        return resourceObject;
    }

    /**
     * Create an account or group using Okta API
     *
     * @param id
     *            Identifier of the object to create
     * @param attributes
     *            Attributes of the object to create
     * @return Result of creating the object
     */
    @Override
    public Result create(String id, List<Item> attributes) {

        Result result = new Result();

        try {
            getConfigParam();

            // Object types other than account and group match neither branch and get back the
            // empty Result created above.
            if (schema.getObjectType().equals("account")) {

                result = createAccount(attributes);
            }
            else if (schema.getObjectType().equals("group")) {

                result = createGroup(attributes);
            }

        }
        catch (ConnectorException ce) {
            log.error(() -> "Failed to create the " + objectType + ". ", ce);
            throw ce;
        }
        catch (Exception ex) {
            ConnectorException ce = new ConnectorException(
                "Failed to create the " + objectType + ". " + ex.getMessage(), null, ex
            );
            log.error(() -> "Failed to create the " + objectType + ". ", ce);
            throw ce;
        }

        // no exception interrupted the flow, the object is created
        return result;
    }

    /**
     * Update an account or group using Okta API
     *
     * @param id
     *            Identifier of the object to update
     * @param attributes
     *            Attributes of the object to update
     * @return Result of updating the object
     */
    @Override
    public Result update(String id, List<Item> attributes) {
        // Create the result of updating the object
        Result result = new Result();

        try {
            getConfigParam();

            // As in create, application objects are not updated and get back the Result created
            // above.
            if (schema.getObjectType().equals("account")) {

                result = updateAccount(id, attributes);
            }
            else if (schema.getObjectType().equals("group")) {

                result = updateGroup(id, attributes);
            }

        }
        catch (ConnectorException ce) {
            log.error(() -> "Failed to update the " + objectType + ": " + id + ". ", ce);
            throw ce;
        }
        catch (Exception ex) {
            ConnectorException ce = new ConnectorException(
                "Failed to update the " + objectType + ": " + id + ". " + ex.getMessage(), null, ex
            );
            log.error(() -> "Failed to update the " + objectType + ": " + id + ". ", ce);
            throw ce;
        }

        // no exception interrupted the flow, the object is updated
        return result;

    }

    /**
     * Delete an account or group using Okta API
     *
     * @param id
     *            Identifier of the object to delete
     * @return Result of deleting the object
     */
    @Override
    public Result delete(String id, Map<String, Object> options) {
        // Create the result of deleting the object
        Result result = new Result(Result.Status.Committed);

        try {
            getConfigParam();

            // Both branches pass the read URL of the object, so the DELETE goes to the object's
            // own resource.
            if (schema.getObjectType().equals("account")) {

                return deleteAccount(getRequestURL("read", id), id, options);
            }
            else if (schema.getObjectType().equals("group")) {

                return deleteGroup(getRequestURL("read", id), id, options);
            }

        }
        catch (ConnectorException ce) {
            log.error(() -> "Failed to delete the " + objectType + " '" + id + "'. ", ce);
            throw ce;
        }
        catch (Exception ex) {
            ConnectorException ce = new ConnectorException(
                "Failed to delete the " + objectType + " '" + id + "'. " + ex.getMessage(), null, ex
            );
            log.error(() -> "Failed to delete the " + objectType + " '" + id + "'. ", ce);
            throw ce;
        }

        // other object types have nothing to delete
        return result;

    }

    /**
     * Enable an account using Okta API
     *
     * @param id
     *            Identifier of the account to enable
     * @return Result of enabling the account
     */
    @Override
    public Result enable(String id, Map<String, Object> options) {

        // Create the result of enabling the account
        Result result = new Result(Result.Status.Committed);

        try {
            getConfigParam();

            String url = null;
            // The current status decides the lifecycle call. DEPROVISIONED or STAGED users are
            // activated, SUSPENDED users are unsuspended, and any other status is treated as
            // already enabled and only logged.
            String responseJson = getObject(id);
            Map<String, Object> jsonMap = (Map<String, Object>) JsonUtil.parseJson(responseJson);
            String status = jsonMap.get("status").toString();
            if (status.equalsIgnoreCase("DEPROVISIONED") || status.equalsIgnoreCase("STAGED")) {
                if (options.containsKey("sendEmail")) {

                    log.debug(() -> "Performing accountActivate " +
                                    "with sendEmail Parameter as :" + Util.otob(options.get("sendEmail")));
                    // sendEmail true selects activate?sendEmail=true, false selects
                    // sendEmail=false, and a missing option falls to the branch below, which also
                    // sends the email.
                    url = Util.otob(options.get("sendEmail")) ? getRequestURL("accountActivate", id) :
                          getRequestURL("accountActivateWithoutEmail", id);

                }
                else {
                    url = getRequestURL("accountActivate", id);

                }

                doRestRequest(url, null, "post");
            }
            else {
                if (status.equalsIgnoreCase("SUSPENDED")) {
                    log.debug(() -> "Performing accountUnsuspend");
                    url = getRequestURL("accountUnsuspend", id);

                    doRestRequest(url, null, "post");
                }
                else {
                    log.warn(() -> "Account '" + id + "' is already enabled.");
                }
            }

        }

        catch (ConnectorException ce) {
            log.error(() -> "Failed to enable the account '" + id + "'. ", ce);
            throw ce;
        }
        catch (Exception ex) {
            ConnectorException ce = new ConnectorException(
                "Failed to enable the account '" + id + "'. " + ex.getMessage(), null, ex
            );
            log.error(() -> "Failed to enable the account '" + id + "'. ", ce);
            throw ce;
        }

        // no exception interrupted the flow, the account is enabled
        result.setStatus(Result.Status.Committed);

        return result;

    }
	  public Result disable(String id, Map<String, Object> options) {
	    Result res = new Result(Result.Status.Committed);
	    try
	    {
	      // Default status
	      String status = "Suspend";
	      String url = null;
	      if (!Util.isEmpty(options))
	      {
	        if (options.get("status") != null) {
	          status = (String)options.get("status");
	        }
	      }
	      getConfigParam();
	      // Deactivate the user if status is Deprovision
	      if (status.equalsIgnoreCase("Deprovision")) {
	        log.debug(() -> { return "Performing accountDeactivate"; });
	        if (Util.otob(options.get("sendEmail"))) {
	          log.debug(() -> { return "Performing accountDeprovisionig with sendEmail Parameter as : " + Util.otob(options.get("sendEmail")); });
	          url = getRequestURL("accountDeactivateWithEmail", id);
	        }
	        else {
	          url = getRequestURL("accountDeactivate", id);
	        }


	      } else {

	        log.debug(() -> { return "Performing accountSuspend"; });
	        // Suspend the user
	        url = getRequestURL("accountSuspend", id);
	      }
	      doRestRequest(url,null, "post");
	    } catch (ConnectorException ce) {
	      // A failed request leaves the Okta error body in responseBody. It is parsed here to tell
	      // an account that is already disabled, reported with the API_VALIDATION_FAILED code,
	      // apart from a real failure.
	      Map<String, Object> errMap = (Map<String, Object>) JsonUtil.parseJson(this.responseBody);
	      String oktaErrorCode = "";
	      String oktaErrorMessage = "";
	      List<String> oktaErrorCauses = new ArrayList();
	      if (!Util.isEmpty(errMap))
	      {
	        oktaErrorCode = errMap.get("errorCode") != null ? (String)errMap.get("errorCode") : oktaErrorCode;

	        oktaErrorMessage = errMap.get("errorSummary") != null ? (String)errMap.get("errorSummary") : oktaErrorMessage;
	        oktaErrorCauses = errMap.get("errorCauses") != null ? (List)errMap.get("errorCauses") : oktaErrorCauses;
	      }
	      //User is already disabled
	      if ("E0000001".equals(oktaErrorCode))
	      {
	        // The values are copied to new locals because the log lambda can capture only
	        // effectively final variables.
	        String finalOktaErrorCode = oktaErrorCode;
	        String finalOktaErrorMessage = oktaErrorMessage;
	        final List<String> finalOktaErrorCauses = new ArrayList(oktaErrorCauses);
	        log.warn(() -> { return "Account '" + id + "' is already disabled. Error Details : " + "Okta Error code" + " : " + finalOktaErrorCode + ", " + "errorSummary" + " : " + finalOktaErrorMessage + ", " + "errorCauses" + " : " + finalOktaErrorCauses + "."; });
	        // An account that is already disabled counts as success, so the Committed result is
	        // returned instead of the exception.
	        return res;
	      }

	      log.error(() -> { return "Failed to disable the account '" + id + "'. "; }, ce);
	      throw ce;
	    }
	    catch (Exception e) {
	      ConnectorException ce = new ConnectorException("Failed to disable the account '" + id + "'. " + e.getMessage(), null, e);

	      log.error(() -> { return "Failed to disable the account '" + id + "'. "; }, ce);
	      throw ce;
	    }
	    res.setStatus(Result.Status.Committed);
	    return res;
	  }
	  public Result unlock(String id, Map<String, Object> options) {
	    Result res = new Result(Result.Status.Committed);
	    try {
	      getConfigParam();
	      // A 403 reply with the unlock-failed code is logged as a warning by setResponseBody
	      // rather than thrown, so that case also returns Committed.
	      String url = getRequestURL("accountUnlock", id);
	      doRestRequest(url, null, "post");
	    } catch (ConnectorException ce) {
	      log.error(() -> { return "Failed to unlock the account '" + id + "'. "; }, ce);
	      throw ce;
	    }
	    catch (Exception e) {
	      ConnectorException ce = new ConnectorException("Failed to unlock the account '" + id + "'. " + e.getMessage(), null, e);

	      log.error(() -> { return "Failed to unlock the account '" + id + "'. "; }, ce);
	      throw ce;
	    }
	    res.setStatus(Result.Status.Committed);
	    return res;
	  }
	  public Map<String, Object> authenticate(String identity, String password) {
	    Map<String, Object> userInfo = new HashMap();
	    try {
	      Map<String, Object> dataObj = new HashMap();
	      getConfigParam();

	      //Find the user
	      String url = getRequestURL("read", identity);
	      // The user is read first, so an expired password is reported from the user status before
	      // the password is checked, and userInfo carries the account attributes returned on
	      // success.
	      doRestRequest(url, null, "get");
	      Map<String, Object> jsonString = (Map) JsonUtil.parseJson(this.responseBody);
	      getProfileInfo(userInfo, jsonString, this.config.getSchema("account"));
	      setIIQStatus(userInfo);
	      if (userInfo.get("status").toString().equalsIgnoreCase("PASSWORD_EXPIRED")) {
	        log.warn(() -> { return "Found password to be expired"; });
	        throw new ExpiredPasswordException("The password for '" + identity + "' has expired.", null, null);
	      }

	      // The authn body carries username, password and options. warnBeforePasswordExpired lets
	      // a password close to expiry come back as PASSWORD_WARN, which is accepted below.
	      dataObj.put("username", identity);
	      dataObj.put("password", password);
	      Map<String, Object> options = new HashMap();
	      options.put("multiOptionalFactorEnroll", Boolean.valueOf(true));
	      options.put("warnBeforePasswordExpired", Boolean.valueOf(true));
	      dataObj.put("options", options);
	      JSONObject data = new JSONObject(dataObj);
	      log.debug(() -> { return "Authenticating"; });
	      //Check the password
	      doRestRequest(getRequestURL("authenticate", null), data.toString(), "post");
	      Map<String, Object> authResponse = (Map) JsonUtil.parseJson(this.responseBody);
	      // A missing reply or status becomes an empty string, which matches none of the accepted
	      // statuses and so fails.
	      String authStatus = (authResponse != null && authResponse.get(STATUS) != null) ? authResponse.get(STATUS).toString() : "";
	      if (PASSWORD_EXPIRED.equalsIgnoreCase(authStatus)) {
	        throw new ExpiredPasswordException("The password for '" + identity + "' has expired.", null, null);
	      }
	      // multiOptionalFactorEnroll makes a right password give MFA_ENROLL with a skip link when optional factors are left to enroll.
	      Object authLinks = (authResponse != null) ? authResponse.get("_links") : null;
	      boolean optionalEnroll = "MFA_ENROLL".equalsIgnoreCase(authStatus) && authLinks instanceof Map && ((Map) authLinks).get("skip") != null;
	      // Three outcomes are accepted: SUCCESS, PASSWORD_WARN, or MFA_ENROLL with a skip link.
	      // Any other status, including one that asks for a further factor, raises
	      // AuthenticationFailedException.
	      if (!SUCCESS.equalsIgnoreCase(authStatus) && !"PASSWORD_WARN".equalsIgnoreCase(authStatus) && !optionalEnroll) {
	        throw new AuthenticationFailedException("Authentication failed for the account '" + identity + "'. Status: " + authStatus, null, null);
	      }
	    } catch (ConnectorException ce) {
	      log.error(() -> { return "Authentication failed for the account '" + identity + "'. "; }, ce);
	      throw ce;
	    }
	    catch (Exception e) {
	      // Exceptions that are not connector exceptions become AuthenticationFailedException here
	      // rather than the generic type used elsewhere.
	      AuthenticationFailedException ce = new AuthenticationFailedException("Authentication failed for the account '" + identity + "'. " + e.getMessage(), null, e);

	      log.error(() -> { return "Authentication failed for the account '" + identity + "'. "; }, ce);
	      throw ce;
	    }
	    return userInfo;
	  }
	  public Result setPassword(String id, String newPassword, String currentPassword, Date expiration, Map<String, Object> options) {
	    Result res = new Result(Result.Status.Committed);
	    try
	    {
	      getConfigParam();
	      String url = null;
	      // url starts as the user URL and is replaced by the branch chosen below. The final POST
	      // sends passwordParams to whichever URL is left.
	      url = getRequestURL("read", id);
	      Map<String, Object> passwordParams = new HashMap();
	      //Self Password update
	      if (currentPassword != null)
	      {
	        // A current password selects the self-service change_password call with oldPassword
	        // and newPassword values. This branch wins even when preExpire is set.
	        log.debug(() -> { return "Performing self change password operation"; });
	        url = getRequestURL("selfChangePass", id);

	        Map<String, Object> oldPassMap = new HashMap();
	        Map<String, Object> newPassMap = new HashMap();
	        oldPassMap.put("value", currentPassword);
	        newPassMap.put("value", newPassword);
	        passwordParams.put("oldPassword", oldPassMap);
	        passwordParams.put("newPassword", newPassMap);
	      }
	      else if ((options != null) && (options.get("preExpire") != null) && (((Boolean)options.get("preExpire")).booleanValue()))
	      {
	        // preExpire makes two calls: the new password is posted to the user first, then
	        // tempPassword true is posted to the expire_password endpoint, so the password is set
	        // and then marked expired.
	        log.debug(() -> { return "Performing admin change password with preexpire true"; });

	        Map<String, Object> password = new HashMap();
	        Map<String, Object> credential = new HashMap();
	        Map<String, Object> passMap = new HashMap();
	        passMap.put("value", newPassword);
	        password.put("password", passMap);
	        credential.put("credentials", password);
	        JSONObject data = new JSONObject(credential);
	        doRestRequest(getRequestURL("read", id), data.toString(), "post");
	        url = getRequestURL("adminPassExpire", id);
	        passwordParams.put("tempPassword", Boolean.valueOf(true));
	      }
	      else
	      {
	        // The admin change posts credentials.password.value to the user URL with no expiry
	        // step.
	        log.debug(() -> { return "Performing admin change password with preexpire false"; });

	        Map<String, Object> password = new HashMap();
	        Map<String, Object> passMap = new HashMap();
	        passMap.put("value", newPassword);
	        password.put("password", passMap);
	        passwordParams.put("credentials", password);
	      }
	      JSONObject data = new JSONObject(passwordParams);
	      doRestRequest(url, data.toString(), "post");
	    }
	    catch (ConnectorException ce) {
	      log.error(() -> { return "Failed to set the password for the account '" + id + "'. "; }, ce);
	      throw ce;
	    }
	    catch (Exception e) {
	      ConnectorException ce = new ConnectorException("Failed to set the password for the account '" + id + "'. " + e.getMessage(), null, e);

	      log.error(() -> { return "Failed to set the password for the account '" + id + "'. "; }, ce);
	      throw ce;
	    }
	    res.setStatus(Result.Status.Committed);
	    return res;
	  }

	/**
	 * This method returns the list of various features which can be available to
	 * Okta connector.
	 * 
	 *
	 * @return Returns list Connector features in supportedFeatures list.
	 */
	@Override
	public List<Feature> getSupportedFeatures(String objectType) {
		// The features are added to whatever list the base class already returns for this object
		// type.
		List<Feature> supportedFeatures = super.getSupportedFeatures(objectType);
		supportedFeatures.add(Connector.Feature.CREATE);
		supportedFeatures.add(Connector.Feature.GET);
		supportedFeatures.add(Connector.Feature.ITERATE);
		supportedFeatures.add(Connector.Feature.UPDATE);
		supportedFeatures.add(Connector.Feature.DELETE);
		supportedFeatures.add(Connector.Feature.ENABLE);
		supportedFeatures.add(Connector.Feature.SET_PASSWORD);
		supportedFeatures.add(Connector.Feature.DISCOVER_SCHEMA);
		return supportedFeatures;
	}

	/**
	 * This method returns the list of supported object types.
	 * 
	 *
	 * @return Returns list of supported object types for Okta connector.
	 */
	@Override
	public List<String> getSupportedObjectTypes() {
		List<String> supportedObjectTypes = super.getSupportedObjectTypes();
		// application is added to the base list so it can be aggregated and read, while create,
		// update and delete act only on accounts and groups.
		supportedObjectTypes.add("application");
		return supportedObjectTypes;
	}



	/**
	 * Splits the requested items by kind and sends one create request. It then applies what the
	 * create body does not carry: applications and roles, groups past the first twenty, and
	 * factors. Finally it reads the user back so the Result holds its full state.
	 */
	private Result createAccount(List<Item> items) {

		String createAccountUrl;
		Result connectorResult = new Result(Result.Status.Committed);
		JSONObject payLoad = null;
		List<Item> lstlAppsAndRoles = new ArrayList<>();
		List<String> lstlGroups = new ArrayList<>();
		Map<String, Object> profileMap = new HashMap<>();
		Map<String, Object> account = new HashMap<>();
		Map<String, Item> remainingGroupsMap = new HashMap<>();
		List<Item> credentialItems = new ArrayList<>();
		List<Item> factorsList = new ArrayList<>();
		List<Item> factorQueryParamList = new ArrayList<>();
		String userTypeName = null;
		List<Item> multiValuedItems = new ArrayList<>();

		// By default, we will include maximum of the 'n' number of groups in create
		// request as a first few groups, for the rest of the groups after 'n',
		// addGroupToUser API will be fired later
		int maxNumberOfGroups = 20;

		// iterating through the attributeList
		if (items != null) {
			for (Item item : items) {

				String name = item.getName();
				Object value = item.getValue();

				// checking whether the attribute value is not null
				if (value != null) {
					// Items with null values were skipped above. Credential names are checked
					// first, so activate and provider flags go to the credential list even though
					// they also shape the URL.
					if (credentialsAttributes.contains(name)) {
						credentialItems.add(item);
					}

					else if (name.equals("groups")) {
						//creating groupsList for group attribute value if attribute value is a String
						if (value instanceof String) {
							if (lstlGroups.size() < maxNumberOfGroups) {
								lstlGroups.add(value.toString());
							} else {
								// The map keeps the item each group came from, so a later failure
								// can be reported on that item. A single-string group is stored
								// the same way.
								remainingGroupsMap.put(value.toString(), item);
							}
						} 
						//creating groupsList for group attribute value 
						else {
							for (String gid : (List<String>) value) {
								if (lstlGroups.size() < maxNumberOfGroups) {
									lstlGroups.add(gid);
								} else {
									remainingGroupsMap.put(gid, item);
								}
							}
						}
					}

					// if attribute name representing application and roles
					else if (name.equals("applications") || name.equals("roles")) {
						lstlAppsAndRoles.add(item);
					}

					else if ("factors".equals(name)) {
						factorsList.add(item);
					} else if (name.startsWith("factor") && name.endsWith("queryParams")) {
						// Factor query parameter items are named
						// factor.<type>.<provider>.queryParams, the pattern getFactorsParam looks
						// for.
						factorQueryParamList.add(item);
					} else if (name.equals("type_name") && value != null) {
						userTypeName = value.toString();
					} else if (isMultiAttribute(name)) {
						// Multi-valued profile attributes are merged later by
						// handledMultiValuedAttributes instead of being copied as they are.
						multiValuedItems.add(item);
					} else {
						profileMap.put(name, value);
					}
				}
			}
		}
		//finding user type id if type_name is sent in request
		if (Util.isNotNullOrEmpty(userTypeName)) {
	
			boolean foundUserType = false;
			// getUserTypes maps type id to name. The first type whose name equals type_name wins,
			// and an unknown name fails before the user is created.
			Map<String, String> userTypeMap = getUserTypes();
			Map<String, String> userTypeIdMap = new HashMap<String, String>();
	
			for (Map.Entry<String, String> userType : userTypeMap.entrySet()) {
	
				if (userType.getValue().equals(userTypeName)) {
					// Only the id of the matching type is sent in the payload.
					userTypeIdMap.put("id", userType.getKey());
					foundUserType = true;
					break;
				}
			}
	
			if (!foundUserType) {
				InvalidRequestException ire = new InvalidRequestException();
				ire.setDetailedError("Provisioning of type_name '" + userTypeName
						+ "' fails due to invalid value of type_name.");
				ire.setPossibleSuggestion("Ensure that the provided type_name is correct.");
				throw ire;
			} 
			else {
				account.put("type", userTypeIdMap);
			}
		}
		// Credential attributes are sent in the root JSON object
		if (!Util.isEmpty(credentialItems)) {
			Map<String, Map<String, String>> credentialsMap = prepareCredentialMap(credentialItems);
			account.put("credentials", credentialsMap);
		}
		
		if (!Util.isEmpty(multiValuedItems)) {
			// An empty map is passed as the existing details because a new user has no values yet,
			// so Add and Set both produce just the requested values.
			handledMultiValuedAttributes(multiValuedItems, new HashMap<>(), profileMap);
		}

		// The URL query comes from credential items only: activate, nextLogin and provider.
		createAccountUrl = getCreateAccountUrl(credentialItems);

		if (account != null) {
			account.put("profile", profileMap);
			
			if (!Util.isEmpty(lstlGroups))
				account.put("groupIds", lstlGroups);
			
			payLoad = new JSONObject(account);
		}
		// The created user's Okta id, taken from the reply, is what the later entitlement, group
		// and factor calls use.
		doRestRequest(createAccountUrl, payLoad.toString(), "post");
		Map<String, Object> user = (Map<String, Object>) JsonUtil.parseJson(responseBody);
		String id = user.get("id").toString();
		log.debug(() -> "Okta ID created for the user : " + user.get("profile") + " as : " + id);

		if (lstlAppsAndRoles.size() > 0) {
			performGroupEntitlementOperations(id, lstlAppsAndRoles);
		}
		if (!remainingGroupsMap.isEmpty()) {
			addGroupToUser(id, remainingGroupsMap);
		}
		if (!Util.isEmpty(factorsList)) {
			provisionFactors(id, factorsList, factorQueryParamList);
		}
		// read(id) returns the stored state including memberships and factors. It replaces the
		// request-side map in account, and it may build filtered caches on the way.
		account = read(id);
		connectorResult.setObject(account);
		connectorResult.setStatus(Result.Status.Committed);
		
		return connectorResult;

	}
	
	/**
	 * Each account schema attribute name is used as a regular expression against the item name, so
	 * a name with regex characters can match several items. The method returns true as soon as a
	 * matching attribute is multi-valued; matching single-valued ones are passed over.
	 */
	public boolean isMultiAttribute(String attrbuteName) {

		boolean result = false;

		// getting Schema object using Schema Name
		Schema objSchema = config.getSchema("account");

		// fetching list of mapped attributes
		List<Schema.Attribute> mappedAttrs = objSchema.getAttributes();
		for (Schema.Attribute mappedAttr : mappedAttrs) {
			if (attrbuteName.matches(mappedAttr.getName())) {
				if (mappedAttr.isMulti()) {
					
					log.diag(() -> "Attribute: " + attrbuteName + " is MultiAttribute");
					result = true;
					break;
				}
			}
		}
		
		return result;
	}
	
	/**
	 * Applies factor items by operation. Add enrolls each factor JSON, Remove deletes factors
	 * found by type and provider, and Set deletes every enrolled factor before adding the
	 * requested ones. In a list, the first failing factor records a Failed result on its item and
	 * stops that list.
	 */
	private void provisionFactors(String userId, List<Item> factorsList, List<Item> factorQueryParamList) {
		for (Item item : factorsList) {
			Item.Operation operation = item.getOperation();
			Object value = item.getValue();
			// existingFactors is declared inside the loop, so the user's factors are fetched at
			// most once per item and only for Remove or Set.
			List<Map<String, Object>> existingFactors = null;
			
			switch (operation) {
			case Add: {
				if (value instanceof List) {
					for (String factor : (List<String>) value) {
						try {
							addFactorToUser(userId, factor, factorQueryParamList);
						} catch (Exception ex) {
							log.error(() -> "Provisioning of factor '" + factor + "' is failed. ", ex);
							Result itemResult = new Result(Result.Status.Failed);
							itemResult.add(ex.getMessage());
							itemResult.setMessages(new ArrayList<String>(Arrays.asList(ex.getMessage())));
							item.setResult(itemResult);
							break;
						}
					}
				} else {
					if (value instanceof String) {
						try {
							addFactorToUser(userId, (String) value, factorQueryParamList);
						} catch (Exception ex) {
							log.error(() -> "Provisioning of factor '" + value + "' is failed. ", ex);
							Result itemResult = new Result(Result.Status.Failed);
							itemResult.add(ex.getMessage());
							itemResult.setMessages(new ArrayList<String>(Arrays.asList(ex.getMessage())));
							item.setResult(itemResult);
						}
					}
				}
				break;
			}
			case Remove: {
				if (null == existingFactors) {
					existingFactors = getUserFactors(userId);
				}
				if (value instanceof List) {
					for (String factor : (List<String>) value) {
						try {
							removeFactorFromUser(userId, getFactorId(factor, existingFactors));
						} catch (Exception ex) {
							log.error(() -> "Provisioning of factor '" + factor + "' is failed. ", ex);
							Result itemResult = new Result(Result.Status.Failed);
							itemResult.add(ex.getMessage());
							itemResult.setMessages(new ArrayList<String>(Arrays.asList(ex.getMessage())));
							item.setResult(itemResult);
							break;
						}
					}
				} else {
					if (value instanceof String) {
						try {
							removeFactorFromUser(userId, getFactorId((String) value, existingFactors));
						} catch (Exception ex) {
							log.error(() -> "Provisioning of factor '" + value + "' is failed. ", ex);
							Result itemResult = new Result(Result.Status.Failed);
							itemResult.add(ex.getMessage());
							itemResult.setMessages(new ArrayList<String>(Arrays.asList(ex.getMessage())));
							item.setResult(itemResult);
						}
					}
				}
				break;
			}
			// Set replaces all existing factors of the user
			case Set: {
				if (null == existingFactors) {
					existingFactors = getUserFactors(userId);
				}
				// Errors while removing the existing factors are not caught here, so they end the
				// whole create or update with an exception.
				if (!Util.isEmpty(existingFactors)) {
					removeAllFactors(userId, existingFactors);
				}
				if (value instanceof List) {
					for (String factor : (List<String>) value) {
						try {
							addFactorToUser(userId, factor, factorQueryParamList);
						} catch (Exception ex) {
							log.error(() -> "Provisioning of factor '" + factor + "' is failed. ", ex);
							Result itemResult = new Result(Result.Status.Failed);
							itemResult.add(ex.getMessage());
							itemResult.setMessages(new ArrayList<String>(Arrays.asList(ex.getMessage())));
							item.setResult(itemResult);
							break;
						}
					}
				} else {
					if (value instanceof String) {
						try {
							addFactorToUser(userId, (String) value, factorQueryParamList);
						} catch (Exception ex) {
							log.error(() -> "Provisioning of factor '" + value + "' is failed. ", ex);
							Result itemResult = new Result(Result.Status.Failed);
							itemResult.add(ex.getMessage());
							itemResult.setMessages(new ArrayList<String>(Arrays.asList(ex.getMessage())));
							item.setResult(itemResult);
						}
					}
				}
				break;
			}
			default:
				break;
			}
		}
	}

	private void removeAllFactors(String userId, List<Map<String, Object>> existingFactors) {
		// Factors without an id are passed over, and every other enrolled factor gets its own
		// DELETE.
		for(Map<String, Object> factor: existingFactors) {
			if(factor.get("id") != null) {
				removeFactorFromUser(userId, (String) factor.get("id"));
			}
		}
	}

	private void removeFactorFromUser(String userId, String factorId) {
		// The three-argument URL builder places the user id and factor id as
		// users/{user}/factors/{factor}.
		String url = getRequestURL("getUserFactor", userId, factorId);
		doRestRequest(url, null, "delete");
		
	}

	private String getFactorId(String factor, List<Map<String, Object>> existingFactors) throws ConnectException {
		// Example: with no delimiter set, "sms.OKTA" splits into type "sms" and provider "OKTA".
		// Pattern.quote makes the delimiter literal, so "." does not act as a regex wildcard.
		String factorDelimeter = Util.isNotNullOrEmpty(this.config.getString("factorDelimeter")) ? this.config.getString("factorDelimeter") : ".";
		String[] factorArray = factor.split(Pattern.quote(factorDelimeter));
		String factorType = factorArray[0];
		String factorProvider = factorArray[1];
		if (Util.isNotNullOrEmpty(factorType) && Util.isNotNullOrEmpty(factorProvider)) {
			for (Map<String, Object> factorData : existingFactors) {
				if (factorType.equals(factorData.get("factorType"))
						&& factorProvider.equals(factorData.get("provider"))) {
					return (String) factorData.get("id");
				}
			}
		}
		// No match raises a ConnectException, which provisionFactors catches and records as a
		// failed result on the item.
		throw new ConnectException("No matching factor found with combination " + factor);
	}

    private void addFactorToUser(String userId, String factorBody, List<Item> factorQueryParamList) {
        String urlParam = getRequestURL("getFactors", userId);
        String factorParams = null;
        // The body must be JSON with factorType and provider, checked before any request. Without
        // them an InvalidRequestException with a suggestion is thrown.
        if (JsonUtil.get(factorBody, "factorType") != null && JsonUtil.get(factorBody, "provider") != null) {
            factorParams = getFactorsParam(factorBody, factorQueryParamList);
            if (Util.isNotNullOrEmpty(factorParams)) {
                // Query parameters configured for this factor type and provider are appended after
                // a question mark through encodeUrl.
                urlParam = urlParam + "?" + encodeUrl(factorParams);
            }
            doRestRequest(urlParam, factorBody, "post");
        } else {
            InvalidRequestException invalidReqExObj = new InvalidRequestException();
            invalidReqExObj.setDetailedError("Provisioning of factor \'" + factorBody + "\' is failed because of " +
                    "Invalid JSON body.");
            invalidReqExObj.setPossibleSuggestion("a) Ensure the provided Json body is well formed. " + "b) Ensure " +
                    "the provided Json body contains factorType and provider.");
            throw invalidReqExObj;
        }
    }

    private String getFactorsParam(String factorBody, List<Item> factorQueryParamList) {
        if (!Util.isEmpty(factorQueryParamList)) {
            Map<String, String> factorMap = (Map<String, String>) JsonUtil.parseJson(factorBody);
            if (!Util.isEmpty(factorMap)) {
                String factorType = factorMap.get("factorType");
                String factorProvider = factorMap.get("provider");
                if (Util.isNotNullOrEmpty(factorType) && Util.isNotNullOrEmpty(factorProvider)) {
                    // Query parameters are kept per factor type and provider
                    String key = "factor." + factorType + "." + factorProvider + ".queryParams";
                    Item item = findItemByName(key, factorQueryParamList);
                    return item != null ? (String) item.getValue() : null;
                }
            }
        }
        return null;
    }

    private Item findItemByName(String itemName, List<Item> factorQueryParamList) {
        // Returns the first item with exactly this name, or null when there is none.
        for (Item item : factorQueryParamList) {
            if (itemName.equals(item.getName())) {
                return item;
            }
        }
        return null;
    }

    private Map<String, Map<String, String>> prepareCredentialMap(List<Item> credentialItems) {
        // Builds the credentials object: password.value, a provider block of type and name when
        // providerType is present, and a recovery_question block. providerName alone adds nothing,
        // because it is read only while handling providerType.
        Map<String, Map<String, String>> creds = new HashMap<>();
        String recoveryQA_question = null;
        String recoveryQA_answer = null;
        for (Item item : credentialItems) {
            if ("*password*".equals(item.getName())) {
                if (item.getValue() != null) {
                    Map<String, String> password = new HashMap<>();
                    password.put("value", String.valueOf(item.getValue()));
                    creds.put("password", password);
                }
            } else if ("providerType".equals(item.getName())) {
                Map<String, String> provider = new HashMap<>();
                if (item.getValue() != null) {
                    provider.put("type", String.valueOf(item.getValue()));
                }
                Object name = getValue("providerName", credentialItems);
                if (name != null) {
                    provider.put("name", String.valueOf(name));
                }
                creds.put("provider", provider);
            } else if ("recoveryQuestion".equals(item.getName())) {
                if (item.getValue() != null) {
                    recoveryQA_question = String.valueOf(item.getValue());
                }
            } else if ("recoveryAnswer".equals(item.getName())) {
                if (item.getValue() != null) {
                    recoveryQA_answer = String.valueOf(item.getValue());
                }
            }
            // The recovery block is rebuilt after every item once either part is known. The last
            // put therefore holds both parts whatever their order in the list, and a missing part
            // is stored as null.
            if (recoveryQA_question != null || recoveryQA_answer != null) {
                Map<String, String> recoveryQuestion = new HashMap<>();
                recoveryQuestion.put("question", recoveryQA_question);
                recoveryQuestion.put("answer", recoveryQA_answer);
                creds.put("recovery_question", recoveryQuestion);
            }
        }
        return creds;
    }

    private void addGroupToUser(String uid, Map<String, Item> remainingGroupsMap) {
        for (Map.Entry<String, Item> group : remainingGroupsMap.entrySet()) {
            String gid = group.getKey();
            Item item = group.getValue();
            log.debug(() -> "Adding group " + gid + " to user " + uid);
            try {
                // Each group is added with a PUT to groups/{gid}/users/{uid}. Failures are
                // recorded on the item and do not stop the other groups.
                doRestRequest(getRequestURL("setGroup", uid, gid), null, "put");
            } catch (Exception e) {
                log.warn(() -> "Add group " + gid + " to user " + uid + " failed.", e);
                Result itemResult = new Result(Result.Status.Failed);
                itemResult.add(e.getMessage());
                itemResult.setMessages(new ArrayList<>(Arrays.asList(e.getMessage())));
                item.setResult(itemResult);
            }
        }
    }

    /**
     * Example: activate true, a password, setPasswordInPermanentMode not true and a providerType
     * with no provider item give "?activate=true&nextLogin=changePassword&provider=true".
     */
    private String getCreateAccountUrl(List<Item> items) {
        String query = "";
        Object activate = getValue("activate", items);
        boolean passwordInPermanent =
                Util.otob(getValue("setPasswordInPermanentMode", items));
        if (activate != null) {
            query = "?" + "activate" + "=" + Util.otob(activate);
        }
        boolean activateFlag = Util.otob(activate);
        Object password = getValue("*password*", items);
        // nextLogin=changePassword is added only when a password is given, activation is requested
        // and permanent mode is off, so the user must change the password at first login.
        if (password != null && activateFlag && !passwordInPermanent) {
            if (Util.isNotNullOrEmpty(query)) {
                query = query + "&" + "nextLogin" + "=" + "changePassword";
            } else {
                query = "?" + "nextLogin" + "=" + "changePassword";
            }
        }
        // The provider parameter appears only with a providerType. Its value comes from the
        // provider item when present and is true otherwise.
        if (getValue("providerType", items) != null) {
            Object provider = getValue("provider", items);
            boolean isProvider = true;
            if (provider != null) {
                isProvider = Util.otob(provider);
            }
            if (Util.isNotNullOrEmpty(query)) {
                query = query + "&" + "provider" + "=" + isProvider;
            } else {
                query = "?" + "provider" + "=" + isProvider;
            }
        }
        return getRequestURL("createAccount", null) + query;
    }

    /**
     * Reads the user first to get its current multi-valued values, and sorts items as
     * createAccount does. It posts only profile and credential changes, applies entitlement and
     * factor items separately, and reads the user again for the Result.
     */
    private Result updateAccount(String id, List<Item> items) {
        JSONObject jsonObject = null;
        Result result = new Result(Result.Status.Committed);
        List lstlGroupsAppsAndRoles = new ArrayList();
        Map profileMap = new HashMap();
        Map userAccount = new HashMap();
        List<Item> credentialItems = new ArrayList<>();
        Map<String, Map<String, String>> creds = null;
        List<Item> factorsList = new ArrayList<>();
        List<Item> factorQueryParamList = new ArrayList<>();
        List<Item> multiValuedItems = new ArrayList<>();
        Map<String, Object> userDetails = read(id);
        String url = getRequestURL("read", id);

        if (items != null) {
            for (Item item : items) {
                String itemName = item.getName();
                Object itemValue = item.getValue();
                if (itemValue != null) {
                    if (credentialsAttributes.contains(itemName)) {
                        credentialItems.add(item);
                    } else if (itemName.equals("groups") ||
                            itemName.equals("applications") ||
                            itemName.equals("roles")) {
                        lstlGroupsAppsAndRoles.add(item);
                    } else if ("factors".equals(itemName)) {
                        factorsList.add(item);
                    } else if (itemName.startsWith("factor") && itemName.endsWith("queryParams")) {
                        factorQueryParamList.add(item);
                    } else if (itemName.equals("status") || itemName.equals("sendEmail")) {
                        // status and sendEmail are skipped so they do not end up in the profile
                        // payload.
                        continue;
                    } else if (isMultiAttribute(itemName)) {
                        multiValuedItems.add(item);
                    } else {
                        profileMap.put(itemName, itemValue);
                    }
                }
            }
        }

        if (!Util.isEmpty(multiValuedItems)) {
            handledMultiValuedAttributes(multiValuedItems, userDetails, profileMap);
        }

        if (!Util.isEmpty(credentialItems)) {
            creds = prepareCredentialMap(credentialItems);
            userAccount.put("credentials", creds);
        }

        if (userAccount != null) {
            userAccount.put("profile", profileMap);
            jsonObject = new JSONObject(userAccount);
        }

        // No POST is sent when only entitlements or factors changed, because both maps are then
        // empty.
        if (!Util.isEmpty(creds) || !Util.isEmpty(profileMap)) {
            doRestRequest(url, jsonObject.toString(), "post");
            Map user = (Map) JsonUtil.parseJson(responseBody);
            log.diag(() -> "Okta account updated for the user for id : " + id + " . Profile :" + user.get("profile"));
        }

        if (!Util.isEmpty(lstlGroupsAppsAndRoles)) {
            // Groups, applications and roles share performGroupEntitlementOperations, which
            // handles Add, Remove and Set for each of them.
            performGroupEntitlementOperations(id, lstlGroupsAppsAndRoles);
        }

        if (!Util.isEmpty(factorsList)) {
            provisionFactors(id, factorsList, factorQueryParamList);

        }

        if (Util.isNotNullOrEmpty(id)) {
            Map resultMap = read(id);
            if (!Util.isEmpty(resultMap)) {
                result.setObject(resultMap);
            }
        }

        return result;
    }

    /**
     * Merges requested values into the current list of each attribute. Example: existing [a, b]
     * with Add c gives [a, b, c], Remove a gives [b], and Set [x, y] clears the list first and
     * gives [x, y].
     */
    private void handledMultiValuedAttributes(List<Item> multiValuedItems, Map<String, Object> userDetails,
                                              Map<String, Object> profileMap) {
        for (Item item : multiValuedItems) {
            String name = item.getName();
            Object value = item.getValue();
            log.diag(() -> "Multivalued attribute name " + name + " ,value " + value);
            if (value != null) {
                List lstlExistingDetails =
                        userDetails.get(name) != null ? (List) userDetails.get(name) : new ArrayList();
                if (item.getOperation().equals(Item.Operation.Set)) {
                    lstlExistingDetails.clear();
                }
                // A single string and each non-null list element go through the same helper, so
                // both forms follow the same operation rules.
                if (item.getValue() instanceof String) {
                    addRemoveSetMultiValuedAttribute(profileMap, lstlExistingDetails, name, value,
                            item.getOperation());
                } else if (item.getValue() instanceof List) {
                    List lstAttributeValues = (List) item.getValue();
                    for (Object attrVal : lstAttributeValues) {
                        if (attrVal != null) {
                            addRemoveSetMultiValuedAttribute(profileMap, lstlExistingDetails, name, attrVal,
                                    item.getOperation());
                        }
                    }
                }
            }
        }
    }

    private void addRemoveSetMultiValuedAttribute(Map<String, Object> profileMap, List<Object> lstlExistingDetails,
                                                  String name, Object value, Item.Operation operation) {
        // Once profileMap holds a list for this name, later values build on that list instead of
        // the existing details, so several values from one item add up.
        if (profileMap.containsKey(name)) {
            lstlExistingDetails = (List<Object>) profileMap.get(name);
        }
        // Add and Set both append, since Set already emptied the list. Remove drops the first
        // equal element only.
        if (operation.equals(Item.Operation.Add) || operation.equals(Item.Operation.Set)) {
            lstlExistingDetails.add(value);
        }
        if (operation.equals(Item.Operation.Remove)) {
            lstlExistingDetails.remove(value);
        }
        profileMap.put(name, lstlExistingDetails);
    }

    private Result createGroup(List<Item> items) {
        Result result = new Result(Result.Status.Committed);
        Map groupProfile = new HashMap();
        List<Item> appItems = new ArrayList<>();
        // Null values are skipped. Applications are held back because a group has to exist before
        // applications can be assigned to it.
        for (Item item : items) {
            String itemName = item.getName();
            Object itemValue = item.getValue();
            if (itemValue == null) {
                continue;
            }
            if (itemName.equals("applications"))
                appItems.add(item);
            else
                groupProfile.put(itemName, itemValue);
        }

        Map groupMap = new HashMap();
        groupMap.put("profile", groupProfile);
        JSONObject jsonObject = new JSONObject(groupMap);
        doRestRequest(getRequestURL("createGroup", null), jsonObject.toString(), "post");
        Map createdGroup = (Map) JsonUtil.parseJson(responseBody);
        String gid = createdGroup.get("id").toString();
        if (!Util.isEmpty(appItems))
            peformGroupApplicationOperation(gid, appItems);
        // prepareGroupRO lists the group's applications from Okta, so the Result includes the ones
        // just assigned.
        result.setObject(prepareGroupRO(createdGroup, config.getSchema("group")));
        result.setStatus(Result.Status.Committed);
        return result;
    }

	/**
	 * Updates a given Okta group object.
	 * @param identity The name of the object to update.
	 * @param items the changes to apply as a set of items with operations.
	 * @return The result holding the group object reflecting the requested changes.
	 */
	private Result updateGroup(final String identity, final List<Item> items) {
		// Reads the group, changes its profile in place, and PUTs the whole profile back, so
		// fields the items did not name keep their current values.
		final Result result = new Result(Result.Status.Committed);

		// Get the existing group information
		doRestRequest(getRequestURL("read",identity), null, "get");
		Map<String, Object> roMap = (Map<String, Object>) JsonUtil.parseJson(this.responseBody);
		Map<String, Object> profile = (Map<String, Object>)roMap.get("profile");

		// Apply requested changes
		List<Item> applicationItems = new ArrayList<Item>();
		for (Item item : items) {
			String name = item.getName();
			Object newValue = item.getValue();

			// Every item except "applications" is written into the profile as given, except that
			// Remove clears the field.
			if(!name.equals("applications")) {
				profile.put(name, Item.Operation.Remove.equals(item.getOperation()) ? null : newValue);
			}
			else {
				applicationItems.add(item);
			}
		}
		Map<String, Object> profileMap = new HashMap<String, Object>();
		profileMap.put("profile", profile);

		//create a json string object
		JSONObject obj = new JSONObject(profileMap);

		// Save changes back
		doRestRequest(getRequestURL("read",identity), obj.toString(), "put");

		// Perform any application set operation
		if (!Util.isEmpty(applicationItems)) {
			// Only application failures lower the status, and the profile change is not undone.
			// Profile failures throw earlier.
			if(!peformGroupApplicationOperation(identity, applicationItems)) {
				result.setStatus(Result.Status.Failed);
				result.setMessages(new ArrayList<>(Arrays.asList("Update of group '" + identity + "' failed.")));
			}
		}

		// Read the newly updated group object
		result.setObject(read(identity));
		return result;
	}

	/**
	 * Performs application operations against the Okta group. Add, Remove and Set are supported.
	 * @param identity The name of the Okta group.
	 * @param items The application operations to perform.
	 * @return true if all operations succeeded, false otherwise.
	 */
	private boolean peformGroupApplicationOperation(String identity, List<Item> items) {
		// Every item is processed even after a failure. The result is false if any item failed,
		// and the details are on the failed items.
		boolean summaryResultStatus = true;
		for(Item item : items) {
			if (item.getOperation().equals(Item.Operation.Add)) {
				if (!addApplicationToGroup(identity, item)) {
					summaryResultStatus = false;
				}
			}
			else if (item.getOperation().equals(Item.Operation.Remove)) {
				if (!removeApplicationFromGroup(identity, item)) {
					summaryResultStatus = false;
				}
			}
			else if (item.getOperation().equals(Item.Operation.Set)) {
				if (!setApplicationToGroup(identity, item)) {
					summaryResultStatus = false;
				}
			}
		}
		return summaryResultStatus;
	}

	/**
	 * Performs an application Set operation against the Okta group.
	 * @param identity The name of the Okta group.
	 * @param item The application operation to perform.
	 */
	private boolean setApplicationToGroup(String identity, Item item) {
		//First need to list all application associated with the group
		List<String> foundApps = getAppsConnectionsForGroup(identity);
		// Example: current [A, B] and requested [B, C] delete A, drop B from the request and add
		// C. Deletes here are not caught, so a failing delete ends the update with an exception.
		List<String> updateApps = new ArrayList<>();

		//extract a list of applications from item
		Object requestValue = item.getValue();
		if (requestValue instanceof String) {
			updateApps.add((String)requestValue);
		}
		else if (requestValue instanceof List<?>) {
			updateApps.addAll((List<String>)requestValue);
		}

		//remove any existing connections from delta list
		if (!Util.isEmpty(foundApps)) {
			for (String foundApp:foundApps) {
				if (!updateApps.contains(foundApp)) {
					//this app needs to be disconnected
					doRestRequest(getRequestURL("addAppsToGroups", foundApp, identity), null, "delete");
				}
				else {
					updateApps.remove(foundApp);
				}
			}
		}

		//push the left over to the Add method
		item.setValue(updateApps);
		return addApplicationToGroup(identity, item);
	}

	/**
	 * Performs an application Remove operation against the Okta group.This operation can only be performed on a single group at a time.
	 * @param identity The name of the Okta group.
	 * @param item The application operation to perform.
	 */
	private boolean removeApplicationFromGroup(String identity, Item item) {
		boolean isSuccess = true;
		Object requestValue = item.getValue();

		//Remove the app/list of them from group
		if (requestValue instanceof String) {
			//Simple remove from the group
			try {
				// Unlinks with a DELETE on apps/{app}/groups/{group}. In a list, the first failure
				// is recorded on the item and stops the rest.
				doRestRequest(getRequestURL("addAppsToGroups",(String)requestValue, identity), null, "delete");
			} catch (Exception e) {
				log.warn(() -> "Remove application " + requestValue + " for group " + identity + " failed.", e);
				Result itemResult = new Result(Result.Status.Failed);
				itemResult.add(e.getMessage());
				itemResult.setMessages(new ArrayList<>(Arrays.asList(e.getMessage())));
				item.setResult(itemResult);
				isSuccess = false;
			}
		}
		else if (requestValue instanceof List<?>) {
			//Simple remove multiple apps from group
			List<String> values = (List<String>)requestValue;
			for (String value : values) {
				try {
					doRestRequest(getRequestURL("addAppsToGroups",value, identity), null, "delete");
				} catch (Exception e) {
					log.warn(() -> "Remove application " + requestValue + " for group " + identity + " failed.", e);
					Result itemResult = new Result(Result.Status.Failed);
					itemResult.add(e.getMessage());
					itemResult.setMessages(new ArrayList<>(Arrays.asList(e.getMessage())));
					item.setResult(itemResult);
					isSuccess = false;
					break;
				}
			}
		}
		return isSuccess;
	}

	/**
	 * Performs an application Add operation against the Okta group.This operation can only be performed on a single group at a time.
	 * @param identity The name of the Okta group.
	 * @param item The application operation to perform.
	 */
	private boolean addApplicationToGroup(String identity, Item item) {
		boolean isSuccess = true;
		Object requestValue = item.getValue();

		//Add the app/list of them to group
		if (requestValue instanceof String) {
			//Simple add to the group
			try {
				// Links with a PUT on apps/{app}/groups/{group}. Failures are recorded on the item
				// instead of thrown.
				doRestRequest(getRequestURL("addAppsToGroups",(String)requestValue, identity), null, "put");
			} catch (Exception e) {
				log.warn(() -> "Add application " + requestValue + " for group " + identity + " failed.", e);
				Result itemResult = new Result(Result.Status.Failed);
				itemResult.add(e.getMessage());
				itemResult.setMessages(new ArrayList<>(Arrays.asList(e.getMessage())));
				item.setResult(itemResult);
				isSuccess = false;
			}
		}
		else if (requestValue instanceof List<?>) {
			//Simple add multiple apps to group
			List<String> values = (List<String>)requestValue;
			for (String value : values) {
				try {
					doRestRequest(getRequestURL("addAppsToGroups",value, identity), null, "put");
				} catch (Exception e) {
					log.warn(() -> "Add application " + requestValue + " for group " + identity + " failed.", e);
					Result itemResult = new Result(Result.Status.Failed);
					itemResult.add(e.getMessage());
					itemResult.setMessages(new ArrayList<>(Arrays.asList(e.getMessage())));
					item.setResult(itemResult);
					isSuccess = false;
					break;
				}
			}
		}	
		return isSuccess;
	}

	/**
	 * Executes the deletion of an account
	 * @param entitlement The URL of the account resource to delete.
	 * @param identity The native identifier of the account.
	 * @param options Map of account provider options.
	 */
	private Result deleteAccount(final String entitlement, final String identity, final Map<String, Object> options) {
		final Result result = new Result(Result.Status.Committed);

		//Get current state of the account
		String json = getObject(identity);
		Map<String, Object> roMap = (Map<String, Object>) JsonUtil.parseJson(json);
		// The status decides how many DELETE calls are needed. A deprovisioned user is removed
		// with one. Any other user gets a first DELETE that deprovisions it, as the log line
		// records, and a second that removes it.
		String userStatus = roMap.get("status").toString();

		//check if the user has been deprovisioned
		if (userStatus.equalsIgnoreCase("DEPROVISIONED")) {
			doRestRequest(entitlement, null, "delete");
		}
		else {
			doRestRequest(entitlement, null, "delete");
			log.debug(() -> "Deprovisioned. Proceeding with delete.");
			doRestRequest(entitlement, null, "delete");
		}
		return result;
	}

	/**
	 * Executes the deletion of group
	 * @param entitlement The URL of the group resource to delete.
	 * @param identity The native identifier of the group.
	 * @param options Map of group provider options.
	 */
	private Result deleteGroup(final String entitlement, final String identity, final Map<String, Object> options) {
		final Result result = new Result(Result.Status.Committed);

		// A group needs a single DELETE.
		doRestRequest(entitlement, null, "delete");
		result.setStatus(Result.Status.Committed);
		return result;
	}

	/**
	 * To fetch profile information
	 * @param roMap The map that receives the account attributes.
	 * @param acctMap The account as read from Okta.
	 * @param schema The account schema.
	 */
	private void getProfileInfo(final Map<String, Object> roMap, final Map<String, Object> acctMap, final Schema schema) {

		// Read-only attributes are copied from the top level even when null. Profile values are
		// copied only for names in the schema, and roles need one more request per user.
		List<String> accountSchemaAttributes = null;
		if (schema != null) {
			accountSchemaAttributes = schema.getAttributeNames();
		} 
		// handling read only user fields
		for (final String readOnlyAttr: accountReadOnlySchemaAttributes) {
			roMap.put(readOnlyAttr, acctMap.get(readOnlyAttr));
		}

		Map<String, Object> accoutProfileMap = (Map<String, Object>)acctMap.get("profile");
		for (final String _key : accoutProfileMap.keySet()) {
			if (accountSchemaAttributes.contains(_key)) {
				roMap.put(_key, accoutProfileMap.get(_key));
			}
		}
		//populate any attribute obtained from additional endpoints
		populateProviderData(accountSchemaAttributes, acctMap, roMap);
		//generate list of roles if requested
		if (accountSchemaAttributes.contains("roles")) {
			roMap.put("roles", generateRoleList((String)acctMap.get("id")));
		}
	}

	/**
	 * Custom logic to fetch a Okta object from the identifier
	 * @param identifier The identifier of the account to retrieve.
	 */
	private String getObject(final String identifier) {
		// Returns the raw body, which the caller parses, for example to read the current status.
		doRestRequest(getRequestURL("read", identifier), null, "get");
		return this.responseBody;
	}

	/**
	 * Maps the Okta status of an account to the IIQ locked and disabled flags.
	 * @param roMap The account map, updated with the *locked* and *disabled* values.
	 */
	private void setIIQStatus (Map<String, Object> roMap){
		// DEPROVISIONED, SUSPENDED and STAGED mean disabled, LOCKED_OUT means locked, and anything
		// else, ACTIVE or PASSWORD_EXPIRED for example, means neither. The status must already be
		// in roMap.
		String userStatus = roMap.get("status").toString();
		//userStatus will depend on the values being returned from the source application
		if(userStatus.equalsIgnoreCase("DEPROVISIONED") || userStatus.equalsIgnoreCase("SUSPENDED") || userStatus.equalsIgnoreCase("STAGED")) {
			//user has been disabled
			roMap.put("*disabled*", true);
			roMap.put("*locked*", false);
		}
		else if(userStatus.equalsIgnoreCase("LOCKED_OUT")) {
			//user has been locked-out
			roMap.put("*locked*", true);
			roMap.put("*disabled*", false);
		}
		else {
			//user has been enabled
			roMap.put("*disabled*", false);
			roMap.put("*locked*", false);
		}
	}

	/**
	 * Helper method to add nonProfile Attribute with multi variable as true
	 * If account has roles, groups, applications and factors configured in accountSchema, this method adds those attributes to Okta accountSchema
	 * We need to do separate list query to get the corresponding values of roles, factors and groups
	 * @param accountSchema
	 */
	private void handleNonProfileAttributes(Schema accountSchema) {
		// Adds the read-only attributes as strings. Then the entitlement attributes roles, groups
		// and applications, and the multi-valued factors, each only if the configured account
		// schema has them. providerType and providerName are always added.
		Schema.Attribute schemaAttr = null;

		for(String attr: accountReadOnlySchemaAttributes) {
			schemaAttr = new Schema.Attribute(attr, Schema.Type.STRING);
			accountSchema.addAttribute(schemaAttr);
		}

		Schema tempAccSchema = this.config.getSchema("account");
		List<String> accSchemaAttr = tempAccSchema.getAttributeNames();

		if (accSchemaAttr != null && accSchemaAttr.contains("roles")) {
			schemaAttr = new Schema.Attribute("roles", Schema.Type.STRING, null, true);
			schemaAttr.setEntitlement(true);
			schemaAttr.setManaged(true);
			accountSchema.addAttribute(schemaAttr);
		}
		if (accSchemaAttr != null && accSchemaAttr.contains("groups")){
			schemaAttr = new Schema.Attribute("groups", Schema.Type.STRING, null, true);
			schemaAttr.setEntitlement(true);
			schemaAttr.setManaged(true);
			// Linking groups and applications to their object types marks them as references to
			// those objects, next to the entitlement and managed flags.
			schemaAttr.setSchemaObjectType("group");
			accountSchema.addAttribute(schemaAttr);
		}
		if (accSchemaAttr != null && accSchemaAttr.contains("applications")) {
			schemaAttr = new Schema.Attribute("applications", Schema.Type.STRING, null, true);
			schemaAttr.setEntitlement(true);
			schemaAttr.setManaged(true);
			schemaAttr.setSchemaObjectType("application");
			accountSchema.addAttribute(schemaAttr);
		}
		if (accSchemaAttr != null && accSchemaAttr.contains("factors")){
			schemaAttr = new Schema.Attribute("factors", Schema.Type.STRING, null, true);
			accountSchema.addAttribute(schemaAttr);
		}

		schemaAttr = new Schema.Attribute("providerType", Schema.Type.STRING, null, false);
		accountSchema.addAttribute(schemaAttr);
		schemaAttr = new Schema.Attribute("providerName", Schema.Type.STRING, null, false);
		accountSchema.addAttribute(schemaAttr);

		// Adding Account Type attributes to Account schema
		if (accSchemaAttr != null && (accSchemaAttr.contains("type_name") || accSchemaAttr.contains("type_displayName"))) {
			List<Schema.Attribute> schemaAttrList = tempAccSchema.getAttributes();

			for (Schema.Attribute schemaAtt : schemaAttrList) {
				if (schemaAtt.getName().equals("type_name")) {
					schemaAttr = new Schema.Attribute("type_name", Schema.Type.STRING, null, false, null, schemaAtt.getDescription());
					accountSchema.addAttribute(schemaAttr);
				} else if (schemaAtt.getName().equals("type_displayName")) {
					schemaAttr = new Schema.Attribute("type_displayName", Schema.Type.STRING, null, false, null, schemaAtt.getDescription());
					accountSchema.addAttribute(schemaAttr);
				}
			}
		}

	}

	/**
	 * Helper method to generate schema object based on the Okta user schema properties
	 * @param map schema properties by attribute name
	 * @param accountSchema
	 */
	private void generateSchema(Map<String, Object> map, Schema accountSchema) {
		// Example: a property "emails" with type array and items of type string becomes a
		// multi-valued STRING attribute, and "age" with type integer becomes INT. A property
		// without a type is added with no type set.
		if (!Util.isEmpty(map)) {
			for (Map.Entry<String, Object> entry : map.entrySet()) {
				Schema.Attribute schemaAttr = new Schema.Attribute();
				String attrName = entry.getKey().trim();
				log.debug(() -> "Attribute Name " + attrName);
				if (accountNonProfileSchemaAttributes.contains(attrName)) {
					log.debug(() -> "Skipped attribute Name " + attrName);
					continue;
				}
				schemaAttr.setName(attrName);
				Map attributeMap = (Map) entry.getValue();
				if (attributeMap.containsKey("type")) {
					String attrType = (String) attributeMap.get("type");
					// The check ignores letter case. An array whose items have no type is still
					// marked multi-valued, just with no type set.
					if ("array".equalsIgnoreCase(attrType)) {
						Map items = (Map) attributeMap.get("items");
						if (!Util.isEmpty(items)) {
							String attrItemType = (String) items.get("type");
							if (Util.isNotNullOrEmpty(attrItemType)) {
								schemaAttr.setType(populateSchemaType(attrItemType));
							}
						}
						schemaAttr.setMulti(true);
					} else {
						if (Util.isNotNullOrEmpty(attrType)) {
							schemaAttr.setType(populateSchemaType(attrType));
						}
					}
				}
				accountSchema.addAttribute(schemaAttr);
			}
		}
	}

	/**
	 * Helper method to generate schema type for generateSchema method according to the attribute type from okta schema
	 * @param type
	 * @return
	 */
	private Schema.Type populateSchemaType(String type) {
		// The type is lowercased first. number maps to LONG, integer to INT, boolean to BOOLEAN,
		// and anything else, string included, to STRING.
		switch(type.toLowerCase()) {
			case "string" : return Schema.Type.STRING;
			case "integer" : return Schema.Type.INT;
			case "number" : return Schema.Type.LONG;
			case "boolean" : return Schema.Type.BOOLEAN;
			default : return Schema.Type.STRING;
		}
	}


	/**
	 * Helper method to get all the configuration parameters
	 */
	private void getConfigParam() {
		// Runs at the start of operations, so configuration changes between calls take effect.
		// Timeouts are in milliseconds with 50000 as the fallback, and the endpoint map, read-only
		// lists and rate limiter are rebuilt every time.
		int socketTimeout = getInt("socketTimeout", 50000);
		int connectionTimeOut = getInt("connectionTimeOut", 50000);
		int connectionRequestTimeout = getInt("connectionRequestTimeout", 50000);
		requestConfig = RequestConfig.custom().setSocketTimeout(socketTimeout).setConnectTimeout(connectionTimeOut).setConnectionRequestTimeout((connectionRequestTimeout)).build();
		host = getRequiredString("host");
		apiToken = getRequiredString("apiToken");
		pageSize = getInt("pageSize", 200);
		log.debug(()-> "Host " + this.host);
		log.debug(()-> "pageSize " + this.pageSize);
		Boolean listUsersWithSearch = getBoolean("ListUsersWithSearch");
		if(listUsersWithSearch)
			filterCriteria = "search";
		getEndPointMap();
		getReadOnlyAttributes();

		// The object type is checked after the settings are read, so an unsupported type fails
		// with a suggestion before any request is built.
		if(!("account".equals(objectType) || "group".equals(objectType) || "application".equals(objectType))) {
			InvalidRequestException ire = new InvalidRequestException();
			ire.setDetailedError("Unhandled object type - " + objectType);
			ire.setPossibleSuggestion("Provide a supported object type. Supported object types are "+"account, group and application");
			throw ire;
		}

		this.rateLimiter = RateLimiter.buildFromMap((Map)this.config.getConfig().get("rateLimitMap"));
	}

	private void getReadOnlyAttributes(){
		// A configured list replaces the default list wholesale; it is not merged with it.
		accountReadOnlySchemaAttributes = config.getAttribute("accountReadOnlyAttribute") !=null?(List<String>) config.getAttribute("accountReadOnlyAttribute"):accountReadOnlySchemaAttributes;
		groupReadOnlySchemaAttributes = config.getAttribute("groupReadOnlyAttribute") !=null?(List<String>) config.getAttribute("groupReadOnlyAttribute"):groupReadOnlySchemaAttributes;
	}

	/**
	 * Helper method to get user defined endPoint map
	 * Default endpoint map gets overwritten by that is provided in configuration
	 */

	private void getEndPointMap() {
		// The defaults are built first and the configured map overrides them by key. For example,
		// a configured logs entry of "/custom/logs" changes only the logs path.
		restEndPointMap = createDefaultEndPointmap();
		Map configEndPointMap = (Map) config.getAttribute("restEndPointMap");
		if (!Util.isEmpty(configEndPointMap)) {
			log.debug(() -> "Configuring endpoint map");
			restEndPointMap.putAll(configEndPointMap);
		}
		log.debug(() -> "Final Endpoint Map " + restEndPointMap.toString());
	}

	private Map<String, String> createDefaultEndPointmap() {
		Map<String, String> defaultEndPointMap = new HashMap();
		defaultEndPointMap.put(CURRENT_USER, CURRENT_USER_ENDPOINT);
		defaultEndPointMap.put(USERS, USER_ENDPOINT);
		// The literal "groups" is the same value GROUPS holds, which getRequestURL uses to look
		// this path up.
		defaultEndPointMap.put("groups", GROUPS_ENDPOINT);
		defaultEndPointMap.put(APPS, APPS_ENDPOINT);
		defaultEndPointMap.put(SCHEMAS, SCHEMA_ENDPOINT);
		defaultEndPointMap.put(LOGS, LOGS_ENDPOINT);
		defaultEndPointMap.put(AUTH, AUTH_ENDPOINT);
		defaultEndPointMap.put("type", TYPE_ENDPOINT);
		return defaultEndPointMap;
	}

	/** Join point static parts used for tracing. */
	private static JoinPoint.StaticPart ajc$tjp_50;
	/**
	 * Static parts describing traced methods and their log lambdas. ajc$preClinit fills them when
	 * the class initializes, and each traced method passes its part, with the call's arguments, to
	 * the aspect.
	 */
	private static JoinPoint.StaticPart ajc$tjp_51;
	private static JoinPoint.StaticPart ajc$tjp_52;
	private static JoinPoint.StaticPart ajc$tjp_53;
	private static JoinPoint.StaticPart ajc$tjp_54;
	private static JoinPoint.StaticPart ajc$tjp_168;
	private static JoinPoint.StaticPart ajc$tjp_169;
	private static JoinPoint.StaticPart ajc$tjp_170;
	private static JoinPoint.StaticPart ajc$tjp_171;
	private static JoinPoint.StaticPart ajc$tjp_172;
	private static JoinPoint.StaticPart ajc$tjp_173;
	private static JoinPoint.StaticPart ajc$tjp_174;
	private static JoinPoint.StaticPart ajc$tjp_175;
	private static JoinPoint.StaticPart ajc$tjp_176;
	private static JoinPoint.StaticPart ajc$tjp_177;
	private static JoinPoint.StaticPart ajc$tjp_178;
	private static JoinPoint.StaticPart ajc$tjp_179;
	private static JoinPoint.StaticPart ajc$tjp_180;
	/**
	 * One aspect instance is created for this class, and localAspectOf returns it to every traced
	 * call.
	 */
	private static transient ConnectorTracingAspect ajc$connector_common_logging_ConnectorTracingAspect$ptwAspectInstance = ConnectorTracingAspect.ajc$createAspectInstance("eldevan.connector.okta.OktaConnector");

	static {
		// The static parts must exist before any traced method runs, so they are filled while the
		// class initializes.
		ajc$preClinit();
	}

	public static ConnectorTracingAspect ajc$connector_common_logging_ConnectorTracingAspect$localAspectOf() {
		return ajc$connector_common_logging_ConnectorTracingAspect$ptwAspectInstance;
	}

	private static /* synthetic */ void ajc$preClinit() {
		Factory factory = new Factory("OktaConnector.java", OktaConnector.class);
		ajc$tjp_50 = factory.makeSJP("method-execution", factory.makeMethodSig("2", "createCache", "eldevan.connector.okta.OktaConnector", "", "", "", "void"), 2568);
		ajc$tjp_51 = factory.makeSJP("method-execution", factory.makeMethodSig("1", "getIteratorPartitions", "eldevan.connector.okta.OktaConnector", "int:eldevan.Filter:java.util.Map", "suggestedPartitionCount:filter:ops", "", "java.util.List"), 2410);
		ajc$tjp_52 = factory.makeSJP("method-execution", factory.makeMethodSig("2", "getAllUserIds", "eldevan.connector.okta.OktaConnector", "", "", "", "java.util.List"), 2720);
		ajc$tjp_53 = factory.makeSJP("method-execution", factory.makeMethodSig("2", "addCachestoPartition", "eldevan.connector.okta.OktaConnector", "eldevan.Partition:java.util.List", "partition:uList", "", "void"), 2764);
		ajc$tjp_54 = factory.makeSJP("method-execution", factory.makeMethodSig("1", "iterate", "eldevan.connector.okta.OktaConnector", "eldevan.Partition", "partition", "", "java.util.Iterator"), 2814);
		ajc$tjp_168 = factory.makeSJP("method-execution", factory.makeMethodSig("100a", "lambda$createCache$0", "eldevan.connector.okta.OktaConnector", "", "", "", "java.lang.Object"), 2577);
		ajc$tjp_169 = factory.makeSJP("method-execution", factory.makeMethodSig("100a", "lambda$createCache$1", "eldevan.connector.okta.OktaConnector", "", "", "", "java.lang.Object"), 2627);
		ajc$tjp_170 = factory.makeSJP("method-execution", factory.makeMethodSig("100a", "lambda$createCache$2", "eldevan.connector.okta.OktaConnector", "", "", "", "java.lang.Object"), 2647);
		ajc$tjp_171 = factory.makeSJP("method-execution", factory.makeMethodSig("100a", "lambda$createCache$3", "eldevan.connector.okta.OktaConnector", "", "", "", "java.lang.Object"), 2661);
		ajc$tjp_172 = factory.makeSJP("method-execution", factory.makeMethodSig("100a", "lambda$createCache$4", "eldevan.connector.okta.OktaConnector", "", "", "", "java.lang.Object"), 2677);
		ajc$tjp_173 = factory.makeSJP("method-execution", factory.makeMethodSig("100a", "lambda$createCache$5", "eldevan.connector.okta.OktaConnector", "", "", "", "java.lang.Object"), 2691);
		ajc$tjp_174 = factory.makeSJP("method-execution", factory.makeMethodSig("100a", "lambda$getIteratorPartitions$0", "eldevan.connector.okta.OktaConnector", "", "", "", "java.lang.Object"), 2436);
		ajc$tjp_175 = factory.makeSJP("method-execution", factory.makeMethodSig("100a", "lambda$getIteratorPartitions$1", "eldevan.connector.okta.OktaConnector", "int", "partitionCount", "", "java.lang.Object"), 2454);
		ajc$tjp_176 = factory.makeSJP("method-execution", factory.makeMethodSig("100a", "lambda$getIteratorPartitions$2", "eldevan.connector.okta.OktaConnector", "int", "partitionNumber", "", "java.lang.Object"), 2485);
		ajc$tjp_177 = factory.makeSJP("method-execution", factory.makeMethodSig("100a", "lambda$getIteratorPartitions$3", "eldevan.connector.okta.OktaConnector", "eldevan.Partition:java.util.List", "partition:uList", "", "java.lang.Object"), 2512);
		ajc$tjp_178 = factory.makeSJP("method-execution", factory.makeMethodSig("1002", "lambda$getIteratorPartitions$4", "eldevan.connector.okta.OktaConnector", "", "", "", "java.lang.Object"), 2527);
		ajc$tjp_179 = factory.makeSJP("method-execution", factory.makeMethodSig("1002", "lambda$getIteratorPartitions$5", "eldevan.connector.okta.OktaConnector", "", "", "", "java.lang.Object"), 2541);
		ajc$tjp_180 = factory.makeSJP("method-execution", factory.makeMethodSig("100a", "lambda$getAllUserIds$0", "eldevan.connector.okta.OktaConnector", "java.util.List", "userIdList", "", "java.lang.Object"), 2738);
	}


	/**
	 * Creates the account partitions for partitioned aggregation.
	 *
	 * @param suggestedPartitionCount partition count used when none is configured.
	 * @param filter Any filter on partition
	 * @param ops options of the request
	 * @return a list of partitions of the user ids, or null if none was created
	 */
	@Override
	public List<Partition> getIteratorPartitions(int suggestedPartitionCount, Filter filter, Map<String, Object> ops) {
		// Reads every user id, builds the membership caches once, and splits the ids into
		// contiguous chunks. Each partition gets its chunk plus the cache entries of those users,
		// so partitions can be iterated without rebuilding the caches. Entry, exit and errors are
		// reported to the tracing aspect.
		JoinPoint point = Factory.makeJP(ajc$tjp_51, this, this,
				new Object[] { Conversions.intObject(suggestedPartitionCount), filter, ops });
		try {
			ajc$connector_common_logging_ConnectorTracingAspect$localAspectOf().traceMethodEntry(point);
			getConfigParam();
			List<Partition> partitions = new ArrayList<>();
			List<String> userIdList = null;
			try {
				// Only accounts can be partitioned, and other types fail before the user list is
				// read.
				if (!"account".equals(getObjectType())) {
					throw new InvalidConfigurationException(new StringBuilder("Cannot detect partitions for the object type ' ")
							.append(objectType)
							.append(". The partitioned aggregation is supported only for the object type ")
							.append("account").append(".").toString(), null);
				}
				userIdList = getAllUserIds();
				int partitionCount;
				// A configured partitionCount wins. Otherwise the count suggested by the caller is
				// used.
				if (config.getAttribute("partitionCount") == null) {
					log.debug(() -> {
						JoinPoint point1 = Factory.makeJP(ajc$tjp_174, null, null);
						try {
							ajc$connector_common_logging_ConnectorTracingAspect$localAspectOf().traceMethodEntry(point1);
							String s = "Partitioning auto mode detected. ";
							ajc$connector_common_logging_ConnectorTracingAspect$localAspectOf().traceMethodExit(point1, s);
							return s;
						} catch (Throwable e2) {
							ajc$connector_common_logging_ConnectorTracingAspect$localAspectOf().traceMethodThrow(point1, e2);
							throw e2;
						}
					});
					partitionCount = suggestedPartitionCount;
				} else {
					partitionCount = getInt("partitionCount", 1);
				}
				log.debug(() -> {
					JoinPoint point1 = Factory.makeJP(ajc$tjp_175, null, null, Conversions.intObject(partitionCount));
					try {
						ajc$connector_common_logging_ConnectorTracingAspect$localAspectOf().traceMethodEntry(point1);
						String s = new StringBuilder("Number of partition to be created ").append(partitionCount).toString();
						ajc$connector_common_logging_ConnectorTracingAspect$localAspectOf().traceMethodExit(point1, s);
						return s;
					} catch (Throwable e2) {
						ajc$connector_common_logging_ConnectorTracingAspect$localAspectOf().traceMethodThrow(point1, e2);
						throw e2;
					}
				});
				// The caches are built after the id list, so both describe the same moment of the
				// run.
				createCache();
				int noofUsers = userIdList.size();
				// Ceiling division. Example: 1000 users and 3 partitions give 1000/3 = 333, plus 1
				// for the remainder, so 334. The partitions hold 334, 334 and 332 users.
				int chunckSize = noofUsers / partitionCount;
				if (noofUsers % partitionCount != 0) {
					chunckSize++;
				}
				int startIndex = 0;
				for (int index = 0; index < partitionCount; index++) {
					// all users are already assigned to a partition
					if (index > 0 && startIndex >= userIdList.size()) {
						break;
					}
					int partitionNumber = index;
					log.debug(() -> {
						JoinPoint point1 = Factory.makeJP(ajc$tjp_176, null, null, Conversions.intObject(partitionNumber));
						try {
							ajc$connector_common_logging_ConnectorTracingAspect$localAspectOf().traceMethodEntry(point1);
							String s = new StringBuilder("Partition number ").append(partitionNumber + 1).toString();
							ajc$connector_common_logging_ConnectorTracingAspect$localAspectOf().traceMethodExit(point1, s);
							return s;
						} catch (Throwable e2) {
							ajc$connector_common_logging_ConnectorTracingAspect$localAspectOf().traceMethodThrow(point1, e2);
							throw e2;
						}
					});
					Partition partition = new Partition();
					partition.setName(new StringBuilder("Okta Connector Partition ").append(index + 1).toString());
					// subList returns a view of userIdList, and each partition stores its own
					// range.
					List<String> uList = userIdList.subList(startIndex,
							startIndex + chunckSize >= userIdList.size() ? userIdList.size() : startIndex + chunckSize);
					partition.setAttribute("userList", uList);
					addCachestoPartition(partition, uList);
					// Each partition carries the instance's aggregationStartTime field as it
					// stands when the partition is built.
					partition.setAttribute("aggregationStartTime", aggregationStartTime);
					partition.setObjectType(objectType);
					partitions.add(partition);
					startIndex += chunckSize;
					log.debug(() -> {
						JoinPoint point1 = Factory.makeJP(ajc$tjp_177, null, null, partition, uList);
						try {
							ajc$connector_common_logging_ConnectorTracingAspect$localAspectOf().traceMethodEntry(point1);
							String s = new StringBuilder("Number of users in ").append(partition.getName())
									.append(" : ").append(uList.size()).toString();
							ajc$connector_common_logging_ConnectorTracingAspect$localAspectOf().traceMethodExit(point1, s);
							return s;
						} catch (Throwable e2) {
							ajc$connector_common_logging_ConnectorTracingAspect$localAspectOf().traceMethodThrow(point1, e2);
							throw e2;
						}
					});
				}
			} catch (ConnectorException e) {
				log.error(() -> {
					JoinPoint point1 = Factory.makeJP(ajc$tjp_178, this, this);
					try {
						ajc$connector_common_logging_ConnectorTracingAspect$localAspectOf().traceMethodEntry(point1);
						String s = new StringBuilder("Cannot detect partitions for the '").append(objectType)
								.append("'. ").append("Partitioned aggregation failed. ").toString();
						ajc$connector_common_logging_ConnectorTracingAspect$localAspectOf().traceMethodExit(point1, s);
						return s;
					} catch (Throwable e2) {
						ajc$connector_common_logging_ConnectorTracingAspect$localAspectOf().traceMethodThrow(point1, e2);
						throw e2;
					}
				}, e);
				throw e;
			}
			log.info(() -> {
				JoinPoint point1 = Factory.makeJP(ajc$tjp_179, this, this);
				try {
					ajc$connector_common_logging_ConnectorTracingAspect$localAspectOf().traceMethodEntry(point1);
					String s = new StringBuilder("Total sleep in getIterator Partition is : ").append(duration)
							.append(" seconds.").toString();
					ajc$connector_common_logging_ConnectorTracingAspect$localAspectOf().traceMethodExit(point1, s);
					return s;
				} catch (Throwable e2) {
					ajc$connector_common_logging_ConnectorTracingAspect$localAspectOf().traceMethodThrow(point1, e2);
					throw e2;
				}
			});
			userIdList = null;
			// A list with no partitions is returned as null.
			List<Partition> result = !partitions.isEmpty() ? partitions : null;
			ajc$connector_common_logging_ConnectorTracingAspect$localAspectOf().traceMethodExit(point, result);
			return result;
		} catch (Throwable e1) {
			ajc$connector_common_logging_ConnectorTracingAspect$localAspectOf().traceMethodThrow(point, e1);
			throw e1;
		}
	}

	/**
	 * creates users cache
	 */
	private void createCache() {
		JoinPoint point = Factory.makeJP(ajc$tjp_50, this, this);
		try {
			ajc$connector_common_logging_ConnectorTracingAspect$localAspectOf().traceMethodEntry(point);
			// The shared schema field is set to the account schema here, so later calls use it.
			schema = config.getSchema("account");
			List<String> accountSchemaAttributes = schema.getAttributeNames();
			// Delta mode collects only changes since the last run from the change logs. Full mode
			// builds complete user-to-membership caches or sets of filtered ids.
			if (isDeltaEnabled()) {
				log.debug(() -> {
					JoinPoint point1 = Factory.makeJP(ajc$tjp_168, null, null);
					try {
						ajc$connector_common_logging_ConnectorTracingAspect$localAspectOf().traceMethodEntry(point1);
						String s = "Enabled Account delta aggreagtion.";
						ajc$connector_common_logging_ConnectorTracingAspect$localAspectOf().traceMethodExit(point1, s);
						return s;
					} catch (Throwable e) {
						ajc$connector_common_logging_ConnectorTracingAspect$localAspectOf().traceMethodThrow(point1, e);
						throw e;
					}
				});
				usersConnectedTogroup = new HashMap<>();
				usersConnectedToApplication = new HashMap<>();
				usersConnectedToRoles = new HashMap<>();
				if (!Util.isEmpty(config.getString("accountAggFilter"))) {
					// filteredUsers is filled first, because the change-log scans below keep only
					// users in it when accountAggFilter is set.
					getUsers();
				}
				// deletedUsers must exist before the change-log scans, which remove deleted ids
				// from the users they look up.
				getDeletedUsers();
				if (accountSchemaAttributes.contains("groups")) {
					if (Util.isNotNullOrEmpty(config.getString("groupAggFilter"))) {
						// filteredGroups is needed before getGroupsConnectedToUsers, which keeps
						// only ids in it when a group filter is set.
						cacheFilteredGroups();
					}
					cacheUsersForModifiedBuiltInGroups();
					cacheUsersForModifiedAppGroups();
				}
				if (accountSchemaAttributes.contains("applications")) {
					if (Util.isNotNullOrEmpty(getString("applicationAggFilter"))) {
						cacheFilteredApplications();
					}
					cacheUsersForModifiedApps();
				}
				if (accountSchemaAttributes.contains("roles")) {
					cacheUsersForModifiedRoles();
				}
			} else {
				// With app caching off and a filter set, only the filtered application ids are
				// gathered, and generateAppList uses them for each account.
				if (accountSchemaAttributes.contains("applications")
						&& Util.isNotNullOrEmpty(getString("applicationAggFilter")) && config.getBoolean("noAppCaching")) {
					cacheFilteredApplications();
				}
				// With group caching off and a filter set, the filtered group ids go into a new
				// set that getFilteredGroups(String) uses for each account.
				if (accountSchemaAttributes.contains("groups") && config.getBoolean("noGroupCaching")
						&& Util.isNotNullOrEmpty(config.getString("groupAggFilter"))) {
					log.debug(() -> {
						JoinPoint point1 = Factory.makeJP(ajc$tjp_169, null, null);
						try {
							ajc$connector_common_logging_ConnectorTracingAspect$localAspectOf().traceMethodEntry(point1);
							String s = "noGroupCaching flag is true.";
							ajc$connector_common_logging_ConnectorTracingAspect$localAspectOf().traceMethodExit(point1, s);
							return s;
						} catch (Throwable e) {
							ajc$connector_common_logging_ConnectorTracingAspect$localAspectOf().traceMethodThrow(point1, e);
							throw e;
						}
					});
					filteredGroupsNoCache = new HashSet<>();
					getFilteredGroups();
				}
				if (accountSchemaAttributes.contains("groups") && !config.getBoolean("noGroupCaching")) {
					log.debug(() -> {
						JoinPoint point1 = Factory.makeJP(ajc$tjp_170, null, null);
						try {
							ajc$connector_common_logging_ConnectorTracingAspect$localAspectOf().traceMethodEntry(point1);
							String s = "noGroupCaching flag is false.";
							ajc$connector_common_logging_ConnectorTracingAspect$localAspectOf().traceMethodExit(point1, s);
							return s;
						} catch (Throwable e) {
							ajc$connector_common_logging_ConnectorTracingAspect$localAspectOf().traceMethodThrow(point1, e);
							throw e;
						}
					});
					// With group caching on, every admitted group's members are listed once, so
					// each account later costs no group request.
					groupCache = new HashMap<>();
					populateGroupMembershipsCache();
					log.debug(() -> {
						JoinPoint point1 = Factory.makeJP(ajc$tjp_171, null, null);
						try {
							ajc$connector_common_logging_ConnectorTracingAspect$localAspectOf().traceMethodEntry(point1);
							String s = "Creating groupcache End";
							ajc$connector_common_logging_ConnectorTracingAspect$localAspectOf().traceMethodExit(point1, s);
							return s;
						} catch (Throwable e) {
							ajc$connector_common_logging_ConnectorTracingAspect$localAspectOf().traceMethodThrow(point1, e);
							throw e;
						}
					});
				}
				if (accountSchemaAttributes.contains("applications") && !config.getBoolean("noAppCaching")) {
					log.debug(() -> {
						JoinPoint point1 = Factory.makeJP(ajc$tjp_172, null, null);
						try {
							ajc$connector_common_logging_ConnectorTracingAspect$localAspectOf().traceMethodEntry(point1);
							String s = "noAppCaching flag is false.";
							ajc$connector_common_logging_ConnectorTracingAspect$localAspectOf().traceMethodExit(point1, s);
							return s;
						} catch (Throwable e) {
							ajc$connector_common_logging_ConnectorTracingAspect$localAspectOf().traceMethodThrow(point1, e);
							throw e;
						}
					});
					// With app caching on, every admitted application's members are listed once
					// into appCache.
					appCache = new HashMap<>();
					populateAppMembershipCache();
					log.debug(() -> {
						JoinPoint point1 = Factory.makeJP(ajc$tjp_173, null, null);
						try {
							ajc$connector_common_logging_ConnectorTracingAspect$localAspectOf().traceMethodEntry(point1);
							String s = "Creating appcache end";
							ajc$connector_common_logging_ConnectorTracingAspect$localAspectOf().traceMethodExit(point1, s);
							return s;
						} catch (Throwable e) {
							ajc$connector_common_logging_ConnectorTracingAspect$localAspectOf().traceMethodThrow(point1, e);
							throw e;
						}
					});
				}
			}
			if (accountSchemaAttributes.contains("type_name") || accountSchemaAttributes.contains("type_displayName")) {
				// The type cache is needed in both modes by prepareAccountRO and
				// getNextPartitionBlock.
				cacheUserTypes();
			}
			ajc$connector_common_logging_ConnectorTracingAspect$localAspectOf().traceMethodExit(point, null);
		} catch (Throwable e1) {
			ajc$connector_common_logging_ConnectorTracingAspect$localAspectOf().traceMethodThrow(point, e1);
			throw e1;
		}
	}

	/**
	 * Get the list of user ids.
	 */
	private List<String> getAllUserIds() {
		JoinPoint point = Factory.makeJP(ajc$tjp_52, this, this);
		try {
			ajc$connector_common_logging_ConnectorTracingAspect$localAspectOf().traceMethodEntry(point);
			List<String> userIdList = new ArrayList<>();
			// Uses the same first-page URL as a full or delta account run, filter included. Paging
			// stops when no next link is left, which leaves aggregationUrl empty.
			aggregationUrl = getRequestURL("aggregationURL", null);
			// follow the next page links until all users are read
			do {
				doRestRequest(aggregationUrl, null, "get");
				aggregationUrl = getNextBlockLink();
				List<Map<String, Object>> lstlItems = (List<Map<String, Object>>) JsonUtil.parseJson(responseBody);
				for (Map<String, Object> account : lstlItems) {
					userIdList.add((String) account.get("id"));
				}
			} while (Util.isNotNullOrEmpty(aggregationUrl));
			log.info(() -> {
				JoinPoint point1 = Factory.makeJP(ajc$tjp_180, null, null, userIdList);
				try {
					ajc$connector_common_logging_ConnectorTracingAspect$localAspectOf().traceMethodEntry(point1);
					String s = new StringBuilder("Total number of accounts are ").append(userIdList.size()).toString();
					ajc$connector_common_logging_ConnectorTracingAspect$localAspectOf().traceMethodExit(point1, s);
					return s;
				} catch (Throwable e) {
					ajc$connector_common_logging_ConnectorTracingAspect$localAspectOf().traceMethodThrow(point1, e);
					throw e;
				}
			});
			ajc$connector_common_logging_ConnectorTracingAspect$localAspectOf().traceMethodExit(point, userIdList);
			return userIdList;
		} catch (Throwable e1) {
			ajc$connector_common_logging_ConnectorTracingAspect$localAspectOf().traceMethodThrow(point, e1);
			throw e1;
		}
	}

    /**
     * Add the caches to the partition
     *
     * @param partition the partition
     * @param uList     the user ids
     */
    private void addCachestoPartition(Partition partition, List<String> uList) {
        JoinPoint point = Factory.makeJP(ajc$tjp_53, this, this, partition, uList);
        try {
            ajc$connector_common_logging_ConnectorTracingAspect$localAspectOf().traceMethodEntry(point);
            // Example: users [u1, u2] with appCache {u1: [a]} give {u1: [a], u2: null}. That map
            // is not empty, so it is stored as the partition's appCache.
            Map<String, List<String>> localAppCache = new HashMap<>();
            Map<String, List<String>> localGroupCache = new HashMap<>();
            if (!Util.isEmpty(appCache) || !Util.isEmpty(groupCache)) {
                for (String user : uList) {
                    if (Util.isNotNullOrEmpty(user) && appCache != null) {
                        localAppCache.put(user, appCache.get(user));
                    }
                    if (Util.isNotNullOrEmpty(user) && groupCache != null) {
                        localGroupCache.put(user, groupCache.get(user));
                    }
                }
            }
            // With no cache slice, the filtered id sets go along instead, so the partition can
            // filter its per-user lookups. The type cache is copied whole.
            if (!Util.isEmpty(localAppCache)) {
                partition.setAttribute("appCache", localAppCache);
            } else {
                partition.setAttribute("filteredApps", filteredApps);
            }
            if (!Util.isEmpty(localGroupCache)) {
                partition.setAttribute("groupCache", localGroupCache);
            } else {
                partition.setAttribute("filteredGroupsNoCache", filteredGroupsNoCache);
            }
            if (!Util.isEmpty(userTypeCache)) {
                partition.setAttribute("userTypeCache", userTypeCache);
            }
            ajc$connector_common_logging_ConnectorTracingAspect$localAspectOf().traceMethodExit(point, null);
        } catch (Throwable e) {
            ajc$connector_common_logging_ConnectorTracingAspect$localAspectOf().traceMethodThrow(point, e);
            throw e;
        }
    }

    /**
     * @param partition the partition to iterate.
     * @return Iterator for users with user details
     */
    @Override
    public Iterator<Map<String, Object>> iterate(Partition partition) {
        JoinPoint point = Factory.makeJP(ajc$tjp_54, this, this, partition);
        try {
            ajc$connector_common_logging_ConnectorTracingAspect$localAspectOf().traceMethodEntry(point);
            // isPartition switches PagingIterator to getNextPartitionBlock for the later blocks.
            partitonName = partition.getName();
            isPartition = true;
            getConfigParam();
            Map<String, Map<String, Object>> dataMap = new HashMap<>();
            // An empty list means the partition arrived without its users, and the suggestion asks
            // for the task to be run again.
            usersList = (List<String>) partition.get("userList");
            if (Util.isEmpty(usersList)) {
                throw new ConnectorException("The partition request was incorrectly terminated hence unable to get user list from partition.",
                        "Retrigger the aggregation task", null);
            }
            // move the caches out of the partition and release them there
            partition.setAttribute("userList", null);
            // The caches are read back into the instance fields. A null cache makes
            // getNextPartitionBlock look memberships up for each user.
            appCache = (Map<String, List<String>>) partition.getAttribute("appCache");
            partition.setAttribute("appCache", null);
            groupCache = (Map<String, List<String>>) partition.getAttribute("groupCache");
            partition.setAttribute("groupCache", null);
            filteredGroupsNoCache = (Set<String>) partition.getAttribute("filteredGroupsNoCache");
            partition.setAttribute("filteredGroupsNoCache", null);
            filteredApps = (Set<String>) partition.getAttribute("filteredApps");
            partition.setAttribute("filteredApps", null);
            userTypeCache = (Map<String, List<String>>) partition.getAttribute("userTypeCache");
            partition.setAttribute("userTypeCache", null);
            dataMap = getNextPartitionBlock();
            it = new ArrayList<>(dataMap.values()).iterator();
            PagingIterator iterator = new PagingIterator(it);
            ajc$connector_common_logging_ConnectorTracingAspect$localAspectOf().traceMethodExit(point, iterator);
            return iterator;
        } catch (Throwable e) {
            ajc$connector_common_logging_ConnectorTracingAspect$localAspectOf().traceMethodThrow(point, e);
            throw e;
        }
    }

    /*
     * returns next block for the Account
     * from the users list
     */
    private Map<String,Map<String,Object>> getNextPartitionBlock() {
        Map<String,Map<String,Object>> dataMap = new HashMap<>();
        Map<String,Object> resMap = null;
        List<String> removeList = new ArrayList<String>();
        Map<String,Object> profileData = null;
        // Example: 450 ids and pageSize 200 give blocks of 200, 200 and 50.
        int len = usersList.size()<pageSize? usersList.size() :pageSize;
        for(int i=0;i<len;i++) {
            resMap = new HashMap<>();
            // Each user costs one GET, plus more for roles, factors, and groups or applications
            // when no cache is present.
            String resourcePath = getRequestURL("read", usersList.get(i));
            doRestRequest(resourcePath, null, "get");
            profileData = (Map<String, Object>) JsonUtil.parseJson(this.responseBody); 
            getProfileInfo(resMap, profileData, config.getSchema("account"));
            setIIQStatus(resMap);
            schema = config.getSchema("account");
            List<String> attrList = schema.getAttributeNames();
            Map<String, String> userType = (Map<String, String>) profileData.get("type");
            if(attrList.contains("type_name")) {
                resMap.put("type_name", this.userTypeCache.get(userType.get("id")).get(0));
            }
            if(attrList.contains("type_displayName")) {
                resMap.put("type_displayName",this.userTypeCache.get(userType.get("id")).get(1));
            }
            if(attrList.contains("groups")) {
                // With a cache present, a user missing from it gets a null list rather than a
                // lookup.
                if(this.groupCache!=null) {
                    resMap.put("groups", this.groupCache.get(usersList.get(i)));
                }else {
                    resMap.put("groups", getFilteredGroups(usersList.get(i)));
                }
            }
            if(attrList.contains("applications")) {
                if(this.appCache!=null) {
                    resMap.put("applications",this.appCache.get(usersList.get(i)));
                }else {
                    resMap.put("applications",generateAppList(usersList.get(i)));
                }
            }
            if(attrList.contains("factors")) {
                populateFactorsData(resMap,(String) profileData.get("id"));
            }
            dataMap.put(usersList.get(i),resMap);
            removeList.add(usersList.get(i));
        }   
        // The processed ids are removed so the next call starts after them, and PagingIterator
        // stops once the list is empty.
        usersList.removeAll(removeList);
        return dataMap;
    }

    /*
    * returns next block for the Account ,Group, Application 
    * Aggregation
    */
   private Map<String,Map<String,Object>> getNextBlock() {

       Map<String,Map<String,Object>> dataMap = new HashMap<String,Map<String,Object>>();
       // With no pending next page the first-page URL is built, so the first call and later calls
       // share this path.
       if(Util.isNullOrEmpty(this.aggregationUrl))
           this.aggregationUrl = getRequestURL("aggregationURL", null);
       doRestRequest(this.aggregationUrl,null,"get");
       // The next link is read from this reply's headers before anything else is requested.
       this.aggregationUrl = getNextBlockLink();

       List<Map<String,Object>> lstlItems = (List<Map<String,Object>>) JsonUtil.parseJson(this.responseBody);

       if(!Util.isEmpty(lstlItems)) {
           if("account".equals(this.getObjectType())) {
               schema = config.getSchema("account");
               for(Map<String,Object> acctMap : lstlItems) {
                   dataMap.put((String) acctMap.get("id"), prepareAccountRO(acctMap,schema));
               }
           }else if("group".equals(this.getObjectType())) {
               schema = config.getSchema("group");
               for(Map<String,Object> grp : lstlItems) {
                   dataMap.put((String) grp.get("id"), prepareGroupRO(grp,schema));
               }
           }else if("application".equals(this.getObjectType())) {
               schema = config.getSchema("application");
               for(Map<String,Object> app : lstlItems) {
                   dataMap.put((String) app.get("id"), prepareAppRO(app,schema));
               }
           }
       }
       // Partial records are added only after the last page. They top this page up to pageSize,
       // and the rest come out through PagingIterator.
       if(Util.isNullOrEmpty(this.aggregationUrl) && isDeltaEnabled()) {
           populateDeltaUsersMap();
           dataMap = getDeltaAggUsers(dataMap);

       }
       if(!Util.isEmpty(this.groupsConnectedToApps)) {
           dataMap = getDeltaAggGroups(dataMap);
       }
       return dataMap;
   }

   /*
   * For Delta Aggregation Populates the users related 
   * to group,application,roles and the deleted users.
   */
   private void populateDeltaUsersMap() {
       // ConcurrentHashMap lets getDeltaAggUsers remove entries while it walks the entry set.
       deltaUsersMap = new ConcurrentHashMap<>();
       // prepareAccountRO removed the entries of accounts already emitted, so the users left here
       // changed memberships without their record appearing in the pages. Each user gets one
       // merged record: groups first, then applications with roles, then roles alone.
       List<String> connectedToGroup = new ArrayList<>(this.usersConnectedTogroup.keySet());
       List<String> connectedToApp = new ArrayList<>(this.usersConnectedToApplication.keySet());
       List<String> connectedToRole = new ArrayList<>(this.usersConnectedToRoles.keySet());

       for(String key : connectedToGroup) {
           log.diag(()->{ return "User "+key+" Connected Group "+usersConnectedTogroup.get(key);});
           Map<String, Object> resMap = new HashMap<>();
           resMap.put("groups",this.usersConnectedTogroup.get(key));

           if(connectedToApp.contains(key)) {
               resMap.put("applications",this.usersConnectedToApplication.get(key) );
               connectedToApp.remove(key);
               usersConnectedToApplication.remove(key);
           }
           if(connectedToRole.contains(key)) {
               resMap.put("roles",this.usersConnectedToRoles.get(key));
               connectedToRole.remove(key);
               usersConnectedToRoles.remove(key);
           }
           resMap.put("id", key);
           // The markers tell the consumer that the record holds only memberships and is the final
           // update for that user.
           resMap.put("incomplete", true);
           resMap.put("finalUpdate", true);
           deltaUsersMap.put(key, resMap);	

       }

       for(String key : connectedToApp) {
           log.diag(()->{ return "User "+key+" Connected Application "+this.usersConnectedToApplication.get(key);});
           Map<String, Object> resMap = new HashMap<>();
           resMap.put("applications",this.usersConnectedToApplication.get(key) );
           if(connectedToRole.contains(key)) {
               resMap.put("roles",this.usersConnectedToRoles.get(key));
               connectedToRole.remove(key);
               usersConnectedToRoles.remove(key);
           }
           resMap.put("id", key);
           resMap.put("incomplete", true);
           resMap.put("finalUpdate", true);
           deltaUsersMap.put(key, resMap);	
       }

       for(String key : connectedToRole) {
           log.diag(()->{ return "User "+key+" Connected role  "+this.usersConnectedToRoles.get(key);});
           Map<String, Object> resMap = new HashMap<>();
           resMap.put("roles",this.usersConnectedToRoles.get(key));
           resMap.put("id", key);
           resMap.put("incomplete", true);
           resMap.put("finalUpdate", true);
           deltaUsersMap.put(key, resMap);	
       }

       // A deleted user's record holds just the id and the *deleted* marker, and it replaces any
       // membership record under the same id.
       for(String id : deletedUsers) {
           Map<String, Object> map = new HashMap<>();
           map.put("id", id);
           map.put("*deleted*", true);
           deltaUsersMap.put(id, map);
       }
   }


   /**
	 * Adds the groups connected to applications to the block
	 * for Delta agg, up to the page size.
	 */
   private Map<String,Map<String,Object>> getDeltaAggGroups(Map<String,Map<String,Object>> dataMap) {
	   // Adds group records until the block reaches pageSize and removes each one it adds, so the
	   // map shrinks as records are emitted.
	   int size = dataMap.size();
	   for(Map.Entry<String, List<String>> deltaGrp :groupsConnectedToApps.entrySet()) {
	       if(size<pageSize) {
	           String grpId = deltaGrp.getKey();
	           Map<String, Object> objectMap = new HashMap<>();
	           List<String> appIDs = this.groupsConnectedToApps.get(grpId);
	           objectMap.put("applications", appIDs);
	           objectMap.put("id", grpId);
	           objectMap.put("incomplete", true);
	           this.groupsConnectedToApps.remove(grpId);
	           dataMap.put(grpId, objectMap);
	           size++;
	       }else
	           break;
	   }
	   return dataMap;
   }

   /**
    * Adds the delta users to the block for Delta agg,
    * up to the page size.
    */
   private Map<String,Map<String,Object>> getDeltaAggUsers(Map<String,Map<String,Object>> dataMap) {
       // Example: a last page of 180 records with pageSize 200 and 50 pending takes 20. The other
       // 30 come out when PagingIterator calls this with an empty map.
       int size = dataMap.size();
       for(Map.Entry<String, Map<String, Object>> deltaUsers :deltaUsersMap.entrySet()) {
           if(size<pageSize) {
               dataMap.put(deltaUsers.getKey(), deltaUsers.getValue());
               deltaUsersMap.remove(deltaUsers.getKey());
               size++;
           }else
               break;
       }
       return dataMap;
   }

   /*
    * Fetches the next page Link
    */
   private String getNextBlockLink() {
       // Example: a Link value of <U>; rel="next" splits on ";", the second part matches, and the
       // brackets are dropped to give U. When several Link headers are present, the last next link
       // wins, and null means there is no next page.
       String link = null;
       for(Header head:this.responseHeaders) {
           if("Link".equalsIgnoreCase(head.getName().trim())) {
               String[] key_values = head.getValue().split(";");
               if(key_values.length>=2) {
                   if(key_values[1].trim().equalsIgnoreCase("rel=\"next\"")) {
                       link = key_values[0].trim().substring(1, key_values[0].length()-1);
                   }
               }
           }
       }
       return link;
   }

   /*
	 * Check if Delta Aggregation is enabled.
	 */
   public boolean isDeltaEnabled() {
       // Delta needs three things: the flag on, a saved last account aggregation time, and the
       // account object type. A first run has no saved time, so it runs in full.
       boolean isDelta=false;
       if(config.getBoolean("deltaAggregation") && 
               !Util.isEmpty(config.getString("lastAccountAggrgationDateTime"))
               && "account".equals(this.objectType))
           isDelta = true;
       return isDelta;

   }

   /*
    * Get the list of users that are deleted
    * since the last aggregation from the 
    * OKTA log report.
    */
   private void getDeletedUsers() {
       this.deletedUsers = new HashSet<String>();
       String deletedUsersUrl = null;
       List<Map<String, Object>> usersList = null;
       // Pages through delete log events since the last run. Each event's targets of type User are
       // recorded.
       deletedUsersUrl = getRequestURL("deltaDelUsersLogs", null);
       while(Util.isNotNullOrEmpty(deletedUsersUrl)) {
           doRestRequest(deletedUsersUrl, null, "get");
           deletedUsersUrl = getNextBlockLink();
           usersList =(List<Map<String, Object>>) JsonUtil.parseJson(this.responseBody);
           if(!Util.isEmpty(usersList)) {
               Iterator<Map<String, Object>> uitr = usersList.iterator();
               while(uitr.hasNext()) {
                   Map<String, Object> mapObject = uitr.next();
                   List<Map<String,String>> targetmap =(List<Map<String, String>>) mapObject.get("target");
                   for(Map<String, String> targetValue : targetmap) {
                       String userID = targetValue.get("id");
                       String type = targetValue.get("type");
                       if(type.equals("User")) {
                           // With delta on and accountFilterAttribute set, only users in
                           // filteredUsers are kept as deleted.
                           if(isDeltaEnabled() && !Util.isEmpty(config.getString("accountFilterAttribute"))) {
                               if(!Util.isEmpty(this.filteredUsers) && this.filteredUsers.contains(userID))
                                   this.deletedUsers.add(userID);
                           }else {
                               this.deletedUsers.add(userID);
                           }

                       }
                   }
               }
           }
       }
   }

   /* This Method creates the set of filtered Users
    * from the user query with filter.
    */
   private void getUsers() {
       String getUserQueryString = null;
       List<Map<String, Object>> usersList = null;
       // Lists users matching accountAggFilter into filteredUsers, which the change-log scans use
       // as a filter.
       getUserQueryString = getRequestURL("getUserWithFilter", null);
       while(Util.isNotNullOrEmpty(getUserQueryString)) {
           doRestRequest(getUserQueryString, null, "get");
           getUserQueryString = getNextBlockLink();
           usersList =(List<Map<String, Object>>) JsonUtil.parseJson(this.responseBody);
           for(Map<String,Object> user:usersList) {
               String userID = (String) user.get("id");
               if(!Util.isEmpty(userID)) {
                   if(Util.isEmpty(filteredUsers)) {
                       filteredUsers = new HashSet<>();
                       filteredUsers.add(userID);
                   }else {
                       filteredUsers.add(userID);
                   }
               }
           }
       }
   }

   /*
    * Collects the users found in the delta logs and
    * then gets the groups connected to those users.
    */
   private void cacheUsersForModifiedBuiltInGroups() {
       // Pages through group membership add and remove events since the last run, collects the
       // affected users, and then reads their current groups.
       Set<String> groupsModifiedUsers = new HashSet<String>();
       String usrModifiedBuiltInGrpUrl = null;
       List<Map<String, Object>> grpList = null;
       usrModifiedBuiltInGrpUrl = getRequestURL("deltaAggLogs", null);
       while(Util.isNotNullOrEmpty(usrModifiedBuiltInGrpUrl)) {
           doRestRequest(usrModifiedBuiltInGrpUrl, null, "get");
           usrModifiedBuiltInGrpUrl = getNextBlockLink();
           grpList =(List<Map<String, Object>>) JsonUtil.parseJson(this.responseBody);
           if(!Util.isEmpty(grpList)) {
               Iterator<Map<String, Object>> uitr = grpList.iterator();
               while(uitr.hasNext()) {
                   Map<String, Object> mapObject = uitr.next();
                   List<Map<String,String>> targetmap =(List<Map<String, String>>) mapObject.get("target");
                   for(Map<String, String> targetValue : targetmap) {
                       String userID = targetValue.get("id");
                       String type = targetValue.get("type");
                       if(type.equals("User")) {
                           if(isDeltaEnabled() && !Util.isEmpty(config.getString("accountAggFilter"))) {
                               if(!Util.isEmpty(this.filteredUsers) && this.filteredUsers.contains(userID))
                                   groupsModifiedUsers.add(userID);
                           }else {
                               groupsModifiedUsers.add(userID);
                           }

                       }
                   }
               }
           }
       }
       // Deleted users are dropped, since they get deletion records and a lookup of their groups
       // would fail.
       groupsModifiedUsers.removeAll(deletedUsers);
       /**
        * Gets the groups connected to the modified users.
        */
       getGroupsConnectedToUsers(groupsModifiedUsers);
   }

  /**
   * Collects users touched by application group events and caches the groups they belong to.
   */
  private void cacheUsersForModifiedAppGroups() {
    // Same as the group event scan, but for app.user_management events. An empty page ends the
    // scan early.
    Set<String> appGroupsModifiedUsers = new HashSet<>();

    String usrModifiedAppGrpUrl = null;
    List<Map<String, Object>> usersModifiedfAppGrpList = null;

    usrModifiedAppGrpUrl = getRequestURL("deltaAppGroupsAggLogs", null);
    while (Util.isNotNullOrEmpty(usrModifiedAppGrpUrl)) {
      doRestRequest(usrModifiedAppGrpUrl, null, "get");
      usrModifiedAppGrpUrl = getNextBlockLink();
      usersModifiedfAppGrpList = (List) JsonUtil.parseJson(responseBody);
      if (Util.isEmpty(usersModifiedfAppGrpList)) {
        break;
      }
      for (Map mapObject : usersModifiedfAppGrpList) {
        List<Map<String, String>> targetmap = (List<Map<String, String>>) mapObject.get("target");
        for (Map targetValue : targetmap) {
          String userID = (String) targetValue.get("id");
          String type = (String) targetValue.get("type");
          if (type.equals("User")) {
            if (isDeltaEnabled() && !Util.isEmpty(this.config.getString("accountAggFilter"))) {
              if (Util.isEmpty(filteredUsers) || !filteredUsers.contains(userID))
                continue;
              appGroupsModifiedUsers.add(userID);
              continue;
            }
            appGroupsModifiedUsers.add(userID);
          }
        }
      }
    }

    appGroupsModifiedUsers.removeAll(deletedUsers);
    getGroupsConnectedToUsers(appGroupsModifiedUsers);
  }

  /**
   * function to cache all groups included in group filter aggregation.
   */
  private void cacheFilteredGroups() {

    String groupsUrlString;
    // This is the URL the group filter applies to, so filteredGroups ends up holding exactly the
    // groups that filter admits.
    groupsUrlString = getRequestURL("aggGroupMembership", null);
    while (Util.isNotNullOrEmpty(groupsUrlString)) {
      doRestRequest(groupsUrlString, null, "get");
      groupsUrlString = getNextBlockLink();
      List<Map<String, Object>> grpList = (List) JsonUtil.parseJson(responseBody);
      if (!Util.isEmpty(grpList)) {
        for (Map group : grpList) {
          String groupID = (String) group.get("id");
          if (filteredGroups == null) {
            filteredGroups = new HashSet<>();
            filteredGroups.add(groupID);
          } else {
            filteredGroups.add(groupID);
          }
        }
      }
    }
  }

  /*
   * function to cache all applications included in filtered application aggregation
   */
  private void cacheFilteredApplications() {
    String appFilterUrl;
    // Collects the application ids the application filter admits into filteredApps.
    appFilterUrl = getRequestURL("filteredApplications", null);
    while (Util.isNotNullOrEmpty(appFilterUrl)) {
      doRestRequest(appFilterUrl, null, "get");
      appFilterUrl = getNextBlockLink();
      List<Map<String, Object>> appList = (List) JsonUtil.parseJson(responseBody);
      if (!Util.isEmpty(appList)) {
        for (Map app : appList) {
          String appID = (String) app.get("id");
          if (filteredApps == null) {
            filteredApps = new HashSet<>();
            filteredApps.add(appID);
          }
          filteredApps.add(appID);
        }
      }
    }
  }

  /**
   * Reads each user's groups page by page and merges them into usersConnectedTogroup. With a group
   * filter only ids in filteredGroups are kept, and none are kept if that set is empty.
   */
  private void getGroupsConnectedToUsers(Set<String> groupsModifiedUsers) {

    for (String userId : groupsModifiedUsers) {
      String url;
      url = getRequestURL("deltaAggGetGroups", userId);
      List<String> groupList;
      String groupFilter = this.config.getString("groupAggFilter");
      while (Util.isNotNullOrEmpty(url)) {
        try {
          doRestRequest(url, null, "get");
        } catch (ObjectNotFoundException e) {
          log.debug(() -> "User not found " + e.getMessage());
          break;
        }
        url = getNextBlockLink();
        List<Map<String, Object>> lstlResponseMap = (List) JsonUtil.parseJson(responseBody);
        if (Util.isEmpty(lstlResponseMap)) {

          // A user whose group page comes back empty is still recorded, with a null list.
          usersConnectedTogroup.put(userId, null);
        } else {
          Set<String> groupsSet = new HashSet<>();
          for (Map mapObject : lstlResponseMap) {
            String gid = (String) mapObject.get("id");
            if (Util.isNotNullOrEmpty(groupFilter)) {

              if (!Util.isEmpty(filteredGroups)) {

                if (filteredGroups.contains(gid))
                  groupsSet.add(gid);
              }
              continue;
            }

            groupsSet.add(gid);
          }

          if (!Util.isEmpty(groupsSet)) {

            groupList = new ArrayList(groupsSet);
            addMemberShiptoCache(usersConnectedTogroup, userId, groupList);
          }
        }
      }
    }
  }

  private void cacheUsersForModifiedApps() {
    // Pages through application membership add and remove events since the last run, collects the
    // affected users, and reads their applications.
    String usrModifiedAppUrl = getRequestURL("deltaAggLogsApps", null);
    Set<String> usersModifiedApp = new HashSet<>();

    while (Util.isNotNullOrEmpty(usrModifiedAppUrl)) {
      doRestRequest(usrModifiedAppUrl, null, "get");
      usrModifiedAppUrl = getNextBlockLink();

      List<Map<String, Object>> lstlUserIds = (List) JsonUtil.parseJson(responseBody);
      if (lstlUserIds.isEmpty()) {
        break;
      }
      for (Map userDetailsMap : lstlUserIds) {

        List<Map<String, String>> targetMap = (List<Map<String, String>>) userDetailsMap.get("target");
        for (Map targetValue : targetMap) {
          String userID = (String) targetValue.get("id");
          String type = (String) targetValue.get("type");
          if (type.equals("User")) {
            if (isDeltaEnabled() && !Util.isEmpty(this.config.getString("accountAggFilter"))) {
              if (filteredUsers != null && filteredUsers.contains(userID))
                usersModifiedApp.add(userID);
              continue;
            }
            usersModifiedApp.add(userID);
          }
        }
      }
    }

    usersModifiedApp.removeAll(deletedUsers);
    getApplicationConnectedUser(usersModifiedApp);
  }

  private void getApplicationConnectedUser(Set<String> usersModifiedApp) {
    for (String userId : usersModifiedApp) {
      String url;
      // Lists applications filtered by user.id for each user. With an application filter, only ids
      // in filteredApps are kept.
      url = getRequestURL("deltaAggGetApps", userId);

      while (Util.isNotNullOrEmpty(url)) {
        try {
          doRestRequest(url, null, "get");
        } catch (ObjectNotFoundException e) {
          log.debug(() -> "User not found " + e.getMessage());
          break;
        }
        url = getNextBlockLink();
        List<Map<String, String>> objectMap = (List) JsonUtil.parseJson(responseBody);
        if (Util.isEmpty(objectMap)) {
          usersConnectedToApplication.put(userId, null);
        } else {
          List<String> apps = new ArrayList<>();
          for (Map mapObject : objectMap) {
            Object idValue = mapObject.get("id");
            if (Util.isNotNullOrEmpty(getString("applicationAggFilter"))) {
              if (filteredApps != null && filteredApps.contains(idValue.toString())) {
                apps.add(idValue.toString());
              }
              continue;
            }
            apps.add(idValue.toString());
          }

          addMemberShiptoCache(usersConnectedToApplication, userId, apps);
        }
      }
    }
  }

  private void cacheUsersForModifiedRoles() {
    Set<String> usersModifiedRoles = new HashSet<>();
    // Pages through privilege grant and revoke events since the last run, collects the affected
    // users, and reads their roles.
    String usrModifiedRoleUrl = getRequestURL("deltaAggLogsRoles", null);
    while (Util.isNotNullOrEmpty(usrModifiedRoleUrl)) {
      doRestRequest(usrModifiedRoleUrl, null, "get");
      usrModifiedRoleUrl = getNextBlockLink();
      List<Map<String, Object>> lstlUserIds = (List) JsonUtil.parseJson(responseBody);
      if (lstlUserIds.isEmpty()) {
        break;
      }
      for (Map userDetails : lstlUserIds) {
        List<Map<String, String>> targetmap = (List<Map<String, String>>) userDetails.get("target");
        for (Map targetValue : targetmap) {
          String userID = (String) targetValue.get("id");
          String type = (String) targetValue.get("type");
          if (type.equals("User")) {
            if (isDeltaEnabled() && !Util.isEmpty(this.config.getString("accountAggFilter"))) {
              if (filteredUsers != null && filteredUsers.contains(userID)) {
                usersModifiedRoles.add(userID);
              }
              continue;
            }
            usersModifiedRoles.add(userID);
          }
        }
      }
    }

    usersModifiedRoles.removeAll(deletedUsers);
    getRolesConnectedUser(usersModifiedRoles);
  }

  private void getRolesConnectedUser(Set<String> usersModifiedRoles) {

    for (String userId : usersModifiedRoles) {
      String url;
      // Roles are stored by their type strings, which is the form generateRoleList and
      // removeEntitlements use.
      url = getRequestURL("getRoles", userId);
      while (Util.isNotNullOrEmpty(url)) {
        try {
          doRestRequest(url, null, "get");
        } catch (ObjectNotFoundException e) {
          log.debug(() -> "User not found " + e.getMessage());
          break;
        }
        url = getNextBlockLink();
        List<Map<String, String>> objectMap = (List) JsonUtil.parseJson(responseBody);
        if (Util.isEmpty(objectMap)) {
          usersConnectedToRoles.put(userId, null);
        } else {
          List<String> roles = new ArrayList<>();
          for (Map mapObject : objectMap) {
            Object typeValue = mapObject.get("type");
            roles.add(typeValue.toString());
          }
          addMemberShiptoCache(usersConnectedToRoles, userId, roles);
        }
      }
    }
  }

  private void cacheAppsModifiedGroups() {
    Set<String> appsModifiedGroups = new HashSet<>();
    String eventsUrl = null;

    List<Map<String, Object>> list = null;
    String appID = null;
    // The group event filter uses published ge with the last group aggregation time instead of a
    // since parameter. It collects the ids of applications whose group assignments changed.
    eventsUrl = getRequestURL("deltaGetAppsAggEvents", null);
    while (Util.isNotNullOrEmpty(eventsUrl)) {
      doRestRequest(eventsUrl, null, "get");
      eventsUrl = getNextBlockLink();
      list = (List) JsonUtil.parseJson(responseBody);
      for (Map mapObject : list) {
        List<Map<String, String>> targetmap = (List<Map<String, String>>) mapObject.get("target");
        for (Map targetValue : targetmap) {
          appID = (String) targetValue.get("id");
          appsModifiedGroups.add(appID);
        }
      }
    }

    getGroupConnectedToApplication(appsModifiedGroups);
  }

  private void getGroupConnectedToApplication(Set<String> appsModifiedGroups) {
    for (String appId : appsModifiedGroups) {
      String url;
      // Reverses the lookup into group id to application ids. Applications that no longer exist
      // are logged and skipped.
      url = getRequestURL("deltaGrpAggGetApps", appId);
      while (Util.isNotNullOrEmpty(url)) {
        try {
          doRestRequest(url, null, "get");
        } catch (ObjectNotFoundException e1) {
          log.warn(() -> "Application not found " + appId);
          break;
        }
        url = getNextBlockLink();
        List<Map<String, String>> objectMap = (List) JsonUtil.parseJson(responseBody);
        for (Map mapObject : objectMap) {
          Object groupId = mapObject.get("id");
          addMemberShiptoCache(groupsConnectedToApps, groupId.toString(), appId);
        }
      }
    }
  }

  /**
   * Populates the cache of users and the groups they are direct members of.
   */
  private void populateGroupMembershipsCache() {
    String groupsUrlString;
    // Example: user u in groups g1 and g2 gives groupCache {u: [g1, g2]}. This costs one request
    // per page of groups plus one per page of each group's members.
    groupsUrlString = getRequestURL("aggGroupMembership", null);
    while (Util.isNotNullOrEmpty(groupsUrlString)) {
      doRestRequest(groupsUrlString, null, "get");
      groupsUrlString = getNextBlockLink();
      List<Map<String, Object>> list = (List) JsonUtil.parseJson(responseBody);
      if (!Util.isEmpty(list)) {
        for (Map group : list) {
          String groupID = (String) group.get("id");
          List<String> usersList = getGroupMembers((String) group.get("id"));
          for (String userId : usersList) {
            addMemberShiptoCache(groupCache, userId, groupID);
          }
        }
      }
    }
  }

    private static final String APP_ID_ATTR = "applicationId";
    private static final String APPLICATION_ATTR = "applications";
    private static final String GROUP_ATTR = "groups";
    private static final String PROVIDER_NAME = "providerName";
    private static final String PROVIDER_TYPE = "providerType";
    private static final String GET = "get";
    /**
     * Caches application membership of users by reading the members of every application
     */
    private void populateAppMembershipCache() {
        // Lists every admitted application and its members into appCache, keyed by user.
        String appsUrlString = getRequestURL("aggAppsMembership",
                null);
        while (Util.isNotNullOrEmpty(appsUrlString)) {
            doRestRequest(appsUrlString, null, GET);
            appsUrlString = getNextBlockLink();
            List<Map<String, Object>> apps = (List<Map<String, Object>>) JsonUtil.parseJson(responseBody);
            if (!Util.isEmpty(apps)) {
                for (Map<String, Object> app : apps) {
                    final String appID = (String) app.get("id");
                    List<String> usersList = getAppMembers(appID);

                    for (String userId : usersList) {
                        addMemberShiptoCache(appCache, userId, appID);
                    }
                }
            }

        }
    }
    private List<String> getAppMembers(final String appId) {
        List<String> usersList = new ArrayList<String>();
        // Any failure restarts the listing from an empty list through the users path when the
        // message contains "Resource not found". Any other failure is thrown again.
        String appsUrlString = getRequestURL("getAppsMemebers",
                appId);
        try{
            while (Util.isNotNullOrEmpty(appsUrlString)) {
                doRestRequest(appsUrlString, null, GET);
                appsUrlString = getNextBlockLink();
                List<Map<String, Object>> lstlUsers = (List<Map<String, Object>>) JsonUtil.parseJson(responseBody);
                if (!Util.isEmpty(lstlUsers)) {
                    for (Map<String, Object> user : lstlUsers) {
                        usersList.add((String) user.get("id"));
                    }
                }
            }
        }catch(Exception e){
            final String effFinalAppsUrlString=appsUrlString;
            log.diag(() ->"Application " + appId + " not found " + e.getMessage() +" request "+ effFinalAppsUrlString);
            // start over with the application users endpoint when the resource was not found
            usersList = new ArrayList<String>();
            appsUrlString = getRequestURL("getAppsMemebersUsers", appId);
            if(e.getMessage() != null && e.getMessage().contains("Resource not found")){
                while (Util.isNotNullOrEmpty(appsUrlString)) {
                    doRestRequest(appsUrlString, null, GET);
                    appsUrlString = getNextBlockLink();
                    List<Map<String, Object>> lstlUsers = (List<Map<String, Object>>) JsonUtil.parseJson(responseBody);
                    if (!Util.isEmpty(lstlUsers)) {
                        for (Map<String, Object> user : lstlUsers) {
                            usersList.add((String) user.get("id"));
                        }
                    }
                }
            }else{
                throw e;
            }
        }            

        return usersList;
    }
    /**
     * get users list for a group
     */
    private List<String> getGroupMembers(String gid){
        List<String> usersList = new ArrayList<String>();
        // The member path is users or skinny_users depending on groupSkinnyUsers. Every page is
        // read.
        String groupsUrlString = getRequestURL("getGroupMemebers",
                gid);
        while (Util.isNotNullOrEmpty(groupsUrlString)) {
            doRestRequest(groupsUrlString, null, GET);
            groupsUrlString = getNextBlockLink();
            List<Map<String, Object>> lstlUsers = (List<Map<String, Object>>) JsonUtil.parseJson(responseBody);
            if (!Util.isEmpty(lstlUsers)) {
                for (Map<String, Object> user : lstlUsers) {
                    usersList.add((String) user.get("id"));
                }
            }
        }

        return usersList;
    }

    private void cacheUserTypes() {
        // A single request with no paging replaces the cache with type id to [name, displayName].
        userTypeCache = new HashMap<>();
        String userTypesUrlString = getRequestURL("getUserTypes", null);
        doRestRequest(userTypesUrlString, null, GET);
        List<Map<String, Object>> userTypes = (List<Map<String, Object>>) JsonUtil.parseJson(responseBody);
        if (!Util.isEmpty(userTypes)) {
            for (Map<String, Object> userType : userTypes) {
                List<String> typeList = new ArrayList<>();
                typeList.add((String) userType.get("name"));
                typeList.add((String) userType.get("displayName"));
                userTypeCache.put((String) userType.get("id"), typeList);
            }
        }

    }
    /**
     * get user types id, name map
     */
    private Map<String, String> getUserTypes() {
        // Maps type id to name, which createAccount searches by name to find the id to send.
        Map<String, String> userTypesMap = new HashMap<String, String>();

        String userTypesUrlString = getRequestURL("getUserTypes", null);
        doRestRequest(userTypesUrlString, null, GET);
        List<Map<String, Object>> userTypes = (List<Map<String, Object>>) JsonUtil.parseJson(responseBody);
        if (!Util.isEmpty(userTypes)) {
            for (Map<String, Object> userType : userTypes) {
                userTypesMap.put((String) userType.get("id"), (String) userType.get("name"));
            }
        }

        return userTypesMap;
    }


    /**
     * Prepare Read Only map of application
     */
    private Map<String, Object> prepareAppRO(Map<String, Object> app, Schema schema) {

        // Schema attributes are copied from the top level of the application JSON, and
        // applicationId is set from id.
        Map<String, Object> RoMap = new HashMap<String, Object>();
        List<String> appSchemaAttributes = null;
        if (schema != null) {
            appSchemaAttributes = schema.getAttributeNames();

        }
        for (String attr : appSchemaAttributes) {
            RoMap.put(attr, app.get(attr));
        }

        RoMap.put(APP_ID_ATTR, app.get("id"));

        return RoMap;
    }
    /**
     * Prepare Read Only map of account
     */
    private Map<String, Object> prepareAccountRO(Map<String, Object> account, Schema schema) {

        // Builds an account record from a user in a page. It copies the read-only and profile
        // attributes and the type fields, then takes memberships from the delta caches, the full
        // caches or live lookups, and finally sets the disabled and locked flags.
        Map<String, Object> roMap = new HashMap<String, Object>();
        List<String> accountSchemaAttributes = null;
        if (schema != null) {
            accountSchemaAttributes = schema.getAttributeNames();

        }

        for (String s : accountReadOnlySchemaAttributes) {
            roMap.put(s, account.get(s));
        }

        Map<String, String> accoutProfileMap = (Map<String, String>) account.get("profile");
        for (String key : accoutProfileMap.keySet()) {
            if (accountSchemaAttributes.contains(key)) {
                roMap.put(key, accoutProfileMap.get(key));
            }
        }

        Map<String, String> userTypeMap = (Map<String, String>) account.get("type");
        if (accountSchemaAttributes.contains("type_name")) {
            roMap.put("type_name", userTypeCache.get(userTypeMap.get("id")).get(0));
        }
        if (accountSchemaAttributes.contains("type_displayName")) {
            roMap.put("type_displayName", userTypeCache.get(userTypeMap.get("id")).get(1));
        }
        populateProviderData(accountSchemaAttributes, account, roMap);
        if(accountSchemaAttributes.contains("factors")){
            populateFactorsData(roMap, (String) account.get("id"));
        }
        if (isDeltaEnabled()) {

            roMap.put("incomplete", true);

            roMap.put("finalUpdate", true);

        }
        if (accountSchemaAttributes.contains("roles")) {

            if (isDeltaEnabled()) {
                // In delta mode the cached entry is used once and removed, so
                // populateDeltaUsersMap leaves out users already emitted here.
                if (usersConnectedToRoles != null
                        && usersConnectedToRoles.containsKey((String) account.get("id"))) {
                    roMap.put(("roles"), usersConnectedToRoles.get((String) account.get("id")));
                    usersConnectedToRoles.remove((String) account.get("id"));
                }
            } else {
                roMap.put(("roles"), generateRoleList((String) account.get("id")));
            }


        }
        if (accountSchemaAttributes.contains(GROUP_ATTR)) {
            if (isDeltaEnabled()) {
                if (usersConnectedTogroup != null && usersConnectedTogroup.containsKey((String) account.get("id"))) {
                    roMap.put(GROUP_ATTR, usersConnectedTogroup.get((String) account.get("id")));
                    usersConnectedTogroup.remove((String) account.get("id"));
                }

            } else { // full
                // A full-run cache entry is removed after use to free memory. With noGroupCaching
                // true, a live lookup replaces whatever was set.
                if (groupCache != null) {
                   
                    roMap.put(GROUP_ATTR, groupCache.get((String) account.get("id")));
                    groupCache.remove((String) account.get("id"));

                }

                if (config.getBoolean("noGroupCaching")) {
                    roMap.put(GROUP_ATTR, getFilteredGroups((String) account.get("id")));
                }

            }
        }
        if (accountSchemaAttributes.contains(APPLICATION_ATTR)) {
            if (isDeltaEnabled()) {
                if (usersConnectedToApplication != null
                        && usersConnectedToApplication.containsKey((String) account.get("id"))) {
                    roMap.put(APPLICATION_ATTR,
                            usersConnectedToApplication.get((String) account.get("id")));
                    usersConnectedToApplication.remove((String) account.get("id"));
                }
            } else {// full
                if (appCache != null) {
                    roMap.put(APPLICATION_ATTR, appCache.get((String) account.get("id")));
                    appCache.remove((String) account.get("id"));

                }
                if (config.getBoolean("noAppCaching")) {
                    log.debug(() -> "noAppCaching flag is true");
                    roMap.put(APPLICATION_ATTR, generateAppList((String) account.get("id")));
                }

            }

        }

        setIIQStatus(roMap);

        return roMap;

    }
    /**
     * Get Factors for an account
     */
    private void populateFactorsData(Map<String, Object> roMap, final String userId) {
        // Deprovisioned users are skipped. Each factor becomes a string like "factorType=sms ;
        // provider=OKTA", and failures are logged without being thrown.
        if(!"DEPROVISIONED".equals(roMap.get("status"))){
            List<String> factorsList = new ArrayList<>();
            try{
                List<Map<String, Object>> factorObjectList = getUserFactors(userId);
                for(Map<String, Object> factor:factorObjectList){
                    factorsList.add("factorType=" + factor.get("factorType") + " ; " + "provider" + "="
                            + factor.get("provider"));
                }
            }catch(Exception e){
                log.error(() -> "Failed to retrieve factors for user '" + userId + "'. ",e);
            }
            if(!Util.isEmpty(factorsList)){
                roMap.put("factors", factorsList);
            }
        }else{
            log.warn(() -> "Failed to retrieve factors for user '" + userId + "' because user is in deprovisioned state.");
        }           
      
    }
    /**
     * Get Factors using rest call
     */
    private List<Map<String, Object>> getUserFactors(String userId){
        // Returns the user's enrolled factors as parsed JSON maps.
        doRestRequest(getRequestURL("getFactors", userId), null, GET);
       return (List<Map<String, Object>>) JsonUtil.parseJson(responseBody);
    }
    /**
     * get Provider details for an account
     */
    private void populateProviderData(List<String> accountSchemaAttributes, Map<String, Object> account,
            Map<String, Object> roMap) {
        // Provider name and type come from credentials.provider. They are set only when the schema
        // asks for them and the block exists.
        if (accountSchemaAttributes.contains(PROVIDER_NAME) || accountSchemaAttributes.contains(PROVIDER_TYPE)) {
            Map<String, Map<String, Object>> credentials = (Map<String, Map<String, Object>>) account.get("credentials");
            if (!Util.isEmpty(credentials)) {
                Map<String, Object> provider = credentials.get("provider");
                if (!Util.isEmpty(provider)) {
                    if (accountSchemaAttributes.contains(PROVIDER_NAME)) {
                        roMap.put(PROVIDER_NAME, provider.get("name"));
                    }
                    if (accountSchemaAttributes.contains(PROVIDER_TYPE)) {
                        roMap.put(PROVIDER_TYPE, provider.get("type"));
                    }
                }

            }
        }
    }
    /**
     * Prepare read Only Group data
     */
    private Map<String, Object> prepareGroupRO(Map<String, Object> group, Schema schema) {
        
        // The filtered application set is built on the first group that needs it, because the
        // filteredApps == null check skips it afterwards.
        if (schema.getAttributeNames().contains(APPLICATION_ATTR)
                && Util.isNotNullOrEmpty(getString("applicationAggFilter")) && filteredApps == null && !getBoolean("disableEntitlementCaching")) {
            cacheFilteredApplications();
        }
        String groupId = (String) group.get("id");
        Map<String, Object> RoMap = new HashMap<String, Object>();
        List<String> groupSchemaAttributes = null;
        if (schema != null) {
            groupSchemaAttributes = schema.getAttributeNames();
        }

        for (String groupAttribute : groupReadOnlySchemaAttributes) {
            RoMap.put(groupAttribute, group.get(groupAttribute));
        }
        RoMap.put("groupId", group.get("id"));

        if (groupSchemaAttributes.contains("objectClass")) {
            List<String> objectClassList = (List<String>) group.get("objectClass");
            RoMap.put("objectClass", objectClassList);
        }
        Map<String, String> groupProfileMap = (Map<String, String>) group.get("profile");
        for (String key : groupProfileMap.keySet()) {
            if (groupSchemaAttributes.contains(key)) {
                RoMap.put(key, groupProfileMap.get(key));
            }
        }
        
        if (groupSchemaAttributes.contains(APPLICATION_ATTR)) {
            // In a group delta, a cached application list is used once and removed. Otherwise the
            // group's application links are read live.
            if (!Util.isEmpty(groupsConnectedToApps) && groupsConnectedToApps.containsKey(groupId)) {
                RoMap.put(APPLICATION_ATTR, groupsConnectedToApps.get(groupId));
                groupsConnectedToApps.remove(groupId);
            } else {
                RoMap.put(APPLICATION_ATTR, getAppsConnectionsForGroup(groupId));
            }
        }
        return RoMap;
    }

	/**
	 * Takes a users ID and makes a call to Okta to fetch the usersGroups information
	 * from the response it plugs those groups into a List named groupIds and returns this list
	 * The ID passed in is matched against Okta to get the users Groups
	 * @param id
	 * @return
	 */
	private List<String> generateGroupList(String id) {

		// Lists the ids of every group the user belongs to, page by page, with no filtering.
		String userToGroupUrl = getRequestURL("readUsersGroups", id);
		List<String> groupIds = new ArrayList<String>();

		while (Util.isNotNullOrEmpty(userToGroupUrl)) {
			// Read the nextPage Link to see if we have additional data.
			
			doRestRequest(userToGroupUrl, null, "get");
			userToGroupUrl = getNextBlockLink();
			List<Map> temps =	(List<Map>) JsonUtil.parseJson(responseBody);

			for (Map temp : temps) {
				groupIds.add((temp.get("id")).toString());
			}
		}

		return groupIds;

	}

	/**
	 * Collects the ids of all groups read with the group aggregation request
	 * into filteredGroupsNoCache
	 */
	private void getFilteredGroups() {
		// Adds the id of every group the group filter admits to filteredGroupsNoCache, which must
		// already be a set.
		String groupsUrlString = getRequestURL("aggGroupMembership", null);
		while (Util.isNotNullOrEmpty(groupsUrlString)) {
			doRestRequest(groupsUrlString, null, "get");
			groupsUrlString = getNextBlockLink();
			List<Map> groups = (List<Map>) JsonUtil
					.parseJson(responseBody);

			if (!Util.isEmpty(groups)) {
				for (Map group : groups) {

					filteredGroupsNoCache.add((String) group.get("id"));
				}
			}
		}
	}

	/**
	 * Takes a user id and makes a call to Okta to discover what groups are
	 * associated with it. When a groupAggFilter is configured and
	 * filteredGroupsNoCache is set, only groups contained in it are kept.
	 * 
	 * @param id
	 * @return
	 */

	private List<String> getFilteredGroups(String id) {

		String userToGroupUrl = getRequestURL("readUsersGroups", id);
		List<String> groupIds = new ArrayList<String>();

		while (Util.isNotNullOrEmpty(userToGroupUrl)) {
			// Read the nextPage Link to see if we have additional data.
			doRestRequest(userToGroupUrl, null, "get");
			userToGroupUrl = getNextBlockLink();
			List<Map> temps = (List<Map>) JsonUtil
					.parseJson(responseBody);

			for (Map temp : temps) {
				// Filtering applies only when a group filter is configured and the set exists.
				// Otherwise every group of the user is kept.
				if (Util.isNotNullOrEmpty(config.getString("groupAggFilter"))
						&& filteredGroupsNoCache != null) {
					if (filteredGroupsNoCache.contains(temp.get("id")
							.toString())) {
							groupIds.add(temp.get("id").toString());
					}
				}

				else
					groupIds.add(temp.get("id").toString());

			}

		}
		return groupIds;
	}

	private List<String> generateAppList(String id) {

		// Applications are found with a user.id eq filter on the apps list. With an application
		// filter and its set present, only ids in the set are kept.
		String userToAppsURL = getRequestURL("readUsersApps", id);
		List<String> appIds = new ArrayList<String>();
		while (Util.isNotNullOrEmpty(userToAppsURL)) {
			doRestRequest(userToAppsURL, null, "get");
			userToAppsURL = getNextBlockLink();
			List<Map> temps =	(List<Map>) JsonUtil.parseJson(responseBody);
		

			for (Map temp : temps) {
				if (Util.isNotNullOrEmpty(getString("applicationAggFilter"))
						&& filteredApps != null) {
					
					if (filteredApps.contains(temp.get("id").toString())) {
						appIds.add((temp.get("id")).toString());
					}
				}

				else {
					appIds.add( (temp.get("id")).toString());
				}

			}

		}

		return appIds;

	}

	/**
	 * Takes a userid to make a call to Okta to fetch the users roles information
	 * from the response it plugs those roles into a List named roleList and returns this list
	 * The userId passed in is matched against Okta to get the users Roles
	 * @param userId
	 * @return
	 */
	private List<String> generateRoleList(String userId) {
		
		List<String> roleList = new ArrayList<String>();
		// Roles are returned as type strings, read page by page from the user's roles endpoint.
		String userToRolesConnUrl = getRequestURL("getRoles", userId);
		
		while (Util.isNotNullOrEmpty(userToRolesConnUrl)) {
			doRestRequest(userToRolesConnUrl, null, "get");
			userToRolesConnUrl = getNextBlockLink();
			List<Map> roleObjectList = (List<Map>) JsonUtil.parseJson(responseBody);
			

			if (!Util.isEmpty(roleObjectList)) {
				for (Map appObject : roleObjectList) {
					roleList.add((String) appObject.get("type"));
				}

			}
		}

		return roleList;

	}

	/**
	 * Takes a group ID to make a call to Okta to fetch the groupApps information
	 * from the response it plugs those apps into a List named appList and returns this list
	 * The groupId passed in is matched against Okta to get the apps
	 * @param groupId
	 * @return
	 */
	private List<String> getAppsConnectionsForGroup(String groupId) {

		List<String> appList = new ArrayList<String>();
		// Lists the applications linked to the group, filtered by filteredApps when an application
		// filter is set and the set exists.
		String appsGroupsConnUrl = getRequestURL("aggGroupAppLinks", groupId);

		while (Util.isNotNullOrEmpty(appsGroupsConnUrl)) {
			doRestRequest(appsGroupsConnUrl, null, "get");
			appsGroupsConnUrl = getNextBlockLink();
			 List<Map> appObjectList = null;
			 appObjectList =  (List<Map>) JsonUtil
						.parseJson(responseBody);
			if (!Util.isEmpty(appObjectList)) {
				for (Map appObject : appObjectList) {
					if (Util.isNotNullOrEmpty(getString("applicationAggFilter"))
							&& filteredApps != null) {
						
						if (filteredApps.contains(appObject.get("id")
								.toString())) {

							appList.add((String) appObject.get("id"));

						}

					}

					else {

						appList.add((String) appObject.get("id"));

					}
				}
			}
		}

		return appList;

	}

	private String getRequestURL(String requestType, String objIdentity) {
		String finalRequestedUrl = null;
		// User-oriented URLs start with ?limit=pageSize. Logs, groups and applications use their
		// own limits, computed below.
		String basicParams = "?limit=" + pageSize;
		String groupAggFilter = config.getString("groupAggFilter");
		String applicationAggFilter = getString("applicationAggFilter");
		final String lastAccountAggrgationDateTime = config
				.getString("lastAccountAggrgationDateTime");
		String lastGroupAggrgationDateTime = config
				.getString("lastGroupAggrgationDateTime");
		String finalqry = null;
		int containerSize = getInt("logsPageSize", 1000);
		String pagSizeLim = "?limit=" + containerSize;
		String pagSizeLimGrp = "?limit="
				+ getInt("groupsPageSize", 10000);
		String pagSizeLimApps = "?limit="
				+ getInt("appsPageSize", 500);
		switch (requestType) {
		case "testConnection" :
			finalRequestedUrl = host + restEndPointMap.get(CURRENT_USER);
			break;
		case "createAccount" :
			finalRequestedUrl = host + restEndPointMap.get(USERS);
			break;
		case "aggregationURL" :
			if ("account".equals(getObjectType())) {
				finalRequestedUrl = host + restEndPointMap.get(USERS);
				if (isDeltaEnabled()) {
					if (Util.isNotNullOrEmpty(
							config.getString("accountAggFilter"))) {
						finalqry = " lastUpdated ge " + "\""
								+ lastAccountAggrgationDateTime
								+ "\"" + " and "
								+ config.getString("accountAggFilter");
					} else {
						finalqry = " lastUpdated ge " + "\""
								+ lastAccountAggrgationDateTime
								+ "\"";
					}
				} else {
					// A full run lists users in every status through the default filter. A
					// configured accountAggFilter replaces that filter entirely instead of
					// narrowing it.
					finalqry = "status eq \"STAGED\" or status eq \"PROVISIONED\" or status eq \"ACTIVE\" or status eq \"PASSWORD_EXPIRED\" "
							+ "or status eq \"LOCKED_OUT\" or status eq \"RECOVERY\" or status eq \"SUSPENDED\" or status eq \"DEPROVISIONED\"";
					if (Util.isNotNullOrEmpty(
							config.getString("accountAggFilter"))) {
						finalqry = config.getString("accountAggFilter");
					}
				}
				// Example: with no delta, no custom filter and pageSize 200, this gives
				// users?limit=200&filter= followed by the encoded status list.
				basicParams = basicParams + "&" + filterCriteria + "="
						+ encodeUrl(finalqry);
				finalRequestedUrl = finalRequestedUrl + basicParams;
			} else if ("group".equals(getObjectType())) {
				finalRequestedUrl = host + restEndPointMap.get("groups");
				if (isDeltaEnabled()) {
					finalqry = encodeUrl(" lastUpdated ge " + "\""
							+ lastGroupAggrgationDateTime + "\"");
					basicParams = basicParams + "&" + "filter" + "="
							+ finalqry;
				}
				// Groups use groupsPageSize and the groupAggFilter when one is set.
				if (Util.isNotNullOrEmpty(groupAggFilter)) {
					pagSizeLimGrp = pagSizeLimGrp + "&filter=" + encodeUrl(groupAggFilter);
				}
				finalRequestedUrl = finalRequestedUrl + pagSizeLimGrp;
			} else if ("application".equals(getObjectType())) {
				finalRequestedUrl = host + restEndPointMap.get(APPS);
				finalRequestedUrl = finalRequestedUrl + pagSizeLimApps;
				if (Util.isNotNullOrEmpty(applicationAggFilter)) {
					finalRequestedUrl = finalRequestedUrl + "&" + "filter"
							+ "=" + encodeUrl(applicationAggFilter);
				}
			}
			break;
		case "selfChangePass" :
			finalRequestedUrl = host + restEndPointMap.get(USERS) + "/"
					+ objIdentity + "/credentials/change_password";
			break;
		case "adminPassExpire" :
			finalRequestedUrl = host + restEndPointMap.get(USERS) + "/"
					+ objIdentity + "/lifecycle/expire_password";
			break;
		case "aggAppsMembership" :
			finalRequestedUrl = host + restEndPointMap.get(APPS) + pagSizeLimApps;
			if (Util.isNotNullOrEmpty(applicationAggFilter)) {
				finalRequestedUrl += "&filter=" + encodeUrl(applicationAggFilter);
			}
			break;
		case "filteredApplications" :
			finalRequestedUrl = host + restEndPointMap.get(APPS) + pagSizeLimApps;
			if (Util.isNotNullOrEmpty(applicationAggFilter)) {
				finalRequestedUrl += "&filter=" + encodeUrl(applicationAggFilter);
			}
			break;
		case "aggGroupMembership" :
			finalRequestedUrl = host + restEndPointMap.get("groups") + pagSizeLimGrp;
			if (Util.isNotNullOrEmpty(groupAggFilter)) {
				finalRequestedUrl += "&filter=" + encodeUrl(groupAggFilter);
			}
			break;
		case "aggGroupAppLinks" :
			finalRequestedUrl = host + restEndPointMap.get("groups") + "/"
					+ objIdentity + "/apps" + pagSizeLimGrp;
			break;
		case "getFactors" :
			finalRequestedUrl = host + restEndPointMap.get(USERS) + "/"
					+ objIdentity + "/factors";
			break;
		case "getUserWithFilter" :
			finalRequestedUrl = host + restEndPointMap.get(USERS);
			finalqry = "&" + filterCriteria + "="
					+ encodeUrl(config.getString("accountAggFilter"));
			// The filter parameter name follows filterCriteria, so it becomes search when
			// ListUsersWithSearch is on.
			finalRequestedUrl = finalRequestedUrl + basicParams + finalqry;
			break;
		case "createGroup" :
			finalRequestedUrl = host + restEndPointMap.get("groups");
			break;
		case "updateApps" :
			finalRequestedUrl = host + restEndPointMap.get(APPS) + "/"
					+ objIdentity + "/users";
			break;
		case "accountActivate" :
			finalRequestedUrl = host + restEndPointMap.get(USERS) + "/"
					+ objIdentity + "/lifecycle/activate?sendEmail=true";
			break;
		case "accountActivateWithoutEmail" :
			finalRequestedUrl = host + restEndPointMap.get(USERS) + "/"
					+ objIdentity + "/lifecycle/activate?sendEmail=false";
			break;
		case "accountSuspend" :
			finalRequestedUrl = host + restEndPointMap.get(USERS) + "/"
					+ objIdentity + "/lifecycle/suspend";
			break;
		case "accountUnsuspend" :
			finalRequestedUrl = host + restEndPointMap.get(USERS) + "/"
					+ objIdentity + "/lifecycle/unsuspend";
			break;
		case "accountUnlock" :
			finalRequestedUrl = host + restEndPointMap.get(USERS) + "/"
					+ objIdentity + "/lifecycle/unlock";
			break;
		case "accountDeactivate" :
			finalRequestedUrl = host + restEndPointMap.get(USERS) + "/"
					+ objIdentity + "/lifecycle/deactivate";
			break;
		case "accountDeactivateWithEmail" :
			finalRequestedUrl = host + restEndPointMap.get(USERS) + "/"
					+ objIdentity + "/lifecycle/deactivate?sendEmail=true";
			break;
		case "getAppsMemebers" :
			if (getBoolean("applicationSkinnyUsers")) {
				finalRequestedUrl = host + restEndPointMap.get(APPS) + "/"
						+ objIdentity
						+ "/skinny_users" + pagSizeLimApps;
			} else {
				finalRequestedUrl = host + restEndPointMap.get(APPS) + "/"
						+ objIdentity
						+ "/users" + pagSizeLimApps;
			}
			break;
		case "getAppsMemebersUsers" :
			finalRequestedUrl = host + restEndPointMap.get(APPS) + "/"
					+ objIdentity
					+ "/users" + pagSizeLimApps;
			break;
		case "getUserTypes" :
			finalRequestedUrl = host + restEndPointMap.get("type");
			break;
		case "getGroupMemebers" :
			if (getBoolean("groupSkinnyUsers")) {
				finalRequestedUrl = host + restEndPointMap.get("groups") + "/"
						+ objIdentity
						+ "/skinny_users" + pagSizeLimGrp;
			} else {
				finalRequestedUrl = host + restEndPointMap.get("groups") + "/"
						+ objIdentity
						+ "/users" + pagSizeLimGrp;
			}
			break;
		case "read" :
			// The read URL follows the shared schema field's object type, so it builds a user,
			// group or application path.
			if (schema.getObjectType().equals("account")) {
				finalRequestedUrl = host + restEndPointMap.get(USERS) + "/"
						+ objIdentity;
			} else if (schema.getObjectType().equals("group")) {
				finalRequestedUrl = host + restEndPointMap.get("groups") + "/"
						+ objIdentity;
			} else if (schema.getObjectType().equals("application")) {
				finalRequestedUrl = host + restEndPointMap.get(APPS) + "/"
						+ objIdentity;
			}
			break;
		case "authenticate" :
			finalRequestedUrl = host + restEndPointMap.get(AUTH);
			break;
		case "discoverSchema" :
			finalRequestedUrl = host + restEndPointMap.get(SCHEMAS);
			break;
		case "readUsersGroups" :
			finalRequestedUrl = host + restEndPointMap.get(USERS) + "/"
					+ objIdentity + "/groups";
			break;
		case "readUsersApps" :
			// The user id is quoted inside the filter expression and the whole expression is
			// encoded.
			finalqry = "user.id eq \"" + objIdentity + "\"";
			finalRequestedUrl = host + restEndPointMap.get(APPS) + pagSizeLimApps;
			finalRequestedUrl += "&" + "filter" + "=" + encodeUrl(finalqry);
			break;
		case "updateRoles" :
			finalRequestedUrl = host + restEndPointMap.get(USERS) + "/"
					+ objIdentity + "/roles";
			break;
		case "getRoles" :
			finalRequestedUrl = host + restEndPointMap.get(USERS) + "/"
					+ objIdentity + "/roles" + basicParams;
			break;

		case "deltaAggGetApps" :
			basicParams = pagSizeLimApps;
			finalqry = "user.id eq " + "\"" + objIdentity + "\"";
			finalRequestedUrl = host + restEndPointMap.get(APPS) + basicParams
					+ "&" + "filter" + "=" + encodeUrl(finalqry);
			break;

		case "deltaDelUsersLogs" :
			finalqry = "eventType eq \"user.lifecycle.delete.initiated\" and outcome.result eq \"SUCCESS\"";
			// The log queries start at the last account aggregation time through since and narrow
			// to successful events of one kind.
			finalRequestedUrl = host + restEndPointMap.get(LOGS) + pagSizeLim
					+ "&" + "since" + "=" + lastAccountAggrgationDateTime + "&"
					+ "filter" + "=" + encodeUrl(finalqry);
			break;

		case "deltaAppGroupsAggLogs" :
			finalqry = "eventType eq \"app.user_management\" and outcome.result eq \"SUCCESS\" and target.type eq \"User\"";
			finalRequestedUrl = host + restEndPointMap.get(LOGS) + pagSizeLim
					+ "&" + "since" + "=" + lastAccountAggrgationDateTime + "&"
					+ "filter" + "=" + encodeUrl(finalqry);
			break;

		case "deltaAggGetGroups" :
			finalRequestedUrl = host + restEndPointMap.get(USERS) + "/"
					+ objIdentity + "/groups" + basicParams;
			break;

		case "deltaAggLogs" :
			finalqry = "(eventType eq \"group.user_membership.add\" or eventType eq \"group.user_membership.remove\") and outcome.result eq \"SUCCESS\"";
			finalRequestedUrl = host + restEndPointMap.get(LOGS) + pagSizeLim
					+ "&" + "since" + "=" + lastAccountAggrgationDateTime
					+ "&" + "filter" + "=" + encodeUrl(finalqry);
			break;

		case "deltaAggLogsApps" :
			finalqry = "(eventType eq \"application.user_membership.add\" or eventType eq \"application.user_membership.remove\")"
					+ " and outcome.result eq \"SUCCESS\"";
			finalRequestedUrl = host + restEndPointMap.get(LOGS) + pagSizeLim
					+ "&" + "since" + "=" + lastAccountAggrgationDateTime
					+ "&" + "filter" + "=" + encodeUrl(finalqry);
			break;
		case "deltaGetAppsAggEvents" :
			finalqry = "published ge " + "\"" + lastGroupAggrgationDateTime
					+ "\"" + " and (action.objectType eq " + "\""
					+ "platform.group_app_assignment.app_remove" + "\""
					+ " or action.objectType eq " + "\""
					+ "platform.group_app_assignment.app_add" + "\"" + ")";
			finalRequestedUrl = host + restEndPointMap.get(LOGS) + pagSizeLim
					+ "&" + "filter" + "=" + encodeUrl(finalqry);
			break;

		case "deltaGrpAggGetApps" :
			finalRequestedUrl = host + restEndPointMap.get(APPS) + "/"
					+ objIdentity + "/groups" + basicParams;
			break;

		case "deltaAggLogsRoles" :
			finalqry = "(eventType eq \"user.account.privilege.grant\" or eventType eq \"user.account.privilege.revoke\") and outcome.result eq \"SUCCESS\"";
			finalRequestedUrl = host + restEndPointMap.get(LOGS) + pagSizeLim
					+ "&" + "since" + "=" + lastAccountAggrgationDateTime
					+ "&" + "filter" + "=" + encodeUrl(finalqry);
			break;

		default:
			// An unknown request type gets the bare host.
			finalRequestedUrl = host;
		}
		/**
		 * Added temp variable to store requested URL as lambda expressions requires
		 * effectively final variables
		 */
		final String effFinalRequestedUrl = finalRequestedUrl;
		log.debug(() -> "Requested URL: " + effFinalRequestedUrl);
		URL reqUrl = null;
		try {
			// Parsing with java.net.URL rejects a malformed host early, as an
			// InvalidConfigurationException with a suggestion.
			reqUrl = new URL(finalRequestedUrl);
		} catch (MalformedURLException ex) {
			InvalidConfigurationException icex = new InvalidConfigurationException(ex);
			icex.setDetailedError("The URL '" + finalRequestedUrl
					+ "' is malformed. " + ex.getMessage());
			icex.setPossibleSuggestion(
					"Ensure the Okta URL is correct as per URL Specification.");
			throw icex;
		}
		return reqUrl.toString();
	}
	
	
	/**
	 * Builds the REST URL for operations that address both a user and an entitlement.
	 */
	private String getRequestURL(String operation, String userId, String entitlementId) {
		String requestedUrl = null;
		URL url = null;

		switch (operation) {
		case "setGroup":
			requestedUrl = host + restEndPointMap.get("groups") + "/" + entitlementId + "/users/" + userId;
			break;
			
		case "remApps":
			requestedUrl = host + restEndPointMap.get(APPS) + "/" + entitlementId + "/users/" + userId;
			break;
			
		// For this operation the userId argument holds the application id and entitlementId holds
		// the group id.
		case "addAppsToGroups":
			requestedUrl = host + restEndPointMap.get(APPS) + "/" + userId + "/groups/" + entitlementId;
			break;
			
		case "remRoles":
			requestedUrl = host + restEndPointMap.get(USERS)+ "/" + userId + "/roles/" + entitlementId;
			break;	
		
		case "getUserFactor":
			requestedUrl = host + restEndPointMap.get(USERS)+ "/" + userId + "/factors/" + entitlementId;
			break;	
		}

		final String effFinalRequestedUrl = requestedUrl;
		log.debug(() -> "Requested URL: " + effFinalRequestedUrl  );

		try {
			url = new URL(requestedUrl);
		} catch (MalformedURLException exc) {
			InvalidConfigurationException ice = new InvalidConfigurationException(exc);
			ice.setDetailedError("The URL '" + requestedUrl + "' is malformed. " + exc.getMessage());
			ice.setPossibleSuggestion("Ensure the Okta URL is correct as per URL Specification.");
			throw ice;
		}
		return url.toString();
	}
	
	private String encodeUrl(String stringUrl){
		String encodedUrl = "";
		// Null or empty input gives an empty string. Example: status eq "ACTIVE" becomes
		// status+eq+%22ACTIVE%22, since spaces turn into plus signs.
		if (Util.isNotNullOrEmpty(stringUrl)) {
			try {
				encodedUrl = URLEncoder.encode(stringUrl, "UTF-8");
			} catch (UnsupportedEncodingException e) {
				InvalidConfigurationException ice = new InvalidConfigurationException(e);
				ice.setDetailedError("The aggregation constraints '" + stringUrl + "' is malformed. " + e.getMessage());
				ice.setPossibleSuggestion("Ensure aggregation filter provided is correct.");
				throw ice;
			}
		}
		return encodedUrl;
	}

	
	/**
	 * Performs add, remove or set operations on the account based on the Items (groups, applications, roles) received.
	 * @param userId
	 * @param variousEntitlementOperations
	 * @return false if any of the operations failed
	 */
	
	private boolean performGroupEntitlementOperations(String userId, List<Item> variousEntitlementOperations) {
		// Every item runs even after a failure. The method returns false if any item failed, and
		// the details are on the items.
		boolean isSuccess = true;

		for (Item item : variousEntitlementOperations) {
			if (item.getOperation().equals(Item.Operation.Add)) {
				if (!addEntitlements(item, userId)) {
					isSuccess = false;
				}
			} else if (item.getOperation().equals(Item.Operation.Remove)) {
				if (!removeEntitlements(item, userId)) {
					isSuccess = false;
				}
			} else if (item.getOperation().equals(Item.Operation.Set)) {
				if (!setEntitlements(item, userId)) {
					isSuccess = false;
				}
			}
		}
		return isSuccess;
	}
	
	
	private boolean addEntitlements(Item item, String userId) {
		String url;
		String name = item.getName();
		Object value = item.getValue();
		boolean result = true;

		if (name.equals("groups")) {
			if (value instanceof String) {
				try {
					// A group is added with a PUT to groups/{group}/users/{user}.
					url = getRequestURL("setGroup", userId, value.toString());
					doRestRequest(url, null, "put");
				} catch (Exception ex) {
					final Object effFinalValue = value;
					log.warn(() -> "Add group " + effFinalValue + " for user " + userId + " failed.", ex);
					Result r1 = new Result(Result.Status.Failed);
					r1.add(ex.getMessage());
					r1.setMessages(new ArrayList<String>(Arrays.asList(ex.getMessage())));
					item.setResult(r1);
					result = false;
				}
			} else if (value instanceof List) {
				@SuppressWarnings("unchecked")
				List<String> groupList = (List<String>) item.getValue();
				for (String group : groupList) {
					try {
						url = getRequestURL("setGroup", userId, group);
						doRestRequest(url, null, "put");
					} catch (Exception ex) {
						final String effFinalGroup = group;
						log.warn(() -> "Add group " + effFinalGroup + " for user " + userId + " failed.", ex);
						Result r1 = new Result(Result.Status.Failed);
						r1.add(ex.getMessage());
						r1.setMessages(new ArrayList<String>(Arrays.asList(ex.getMessage())));
						item.setResult(r1);
						result = false;
						break;
					}
				}
			}
		} else if (name.equals("applications")) {
			JSONObject json = null;
			Map<String, String> appMap = new HashMap<String, String>();
			// An application is assigned by posting {"id": userId} to apps/{app}/users.
			appMap.put("id", userId);

			json = new JSONObject(appMap);

			if (value instanceof String) {
				try {
					url = getRequestURL("updateApps", value.toString());
					doRestRequest(url, json.toString(), "post");
				} catch (Exception ex) {
					final Object effFinalValue = value;
					log.warn(() -> "Add application " + effFinalValue + " for user " + userId + " failed.", ex);
					Result r1 = new Result(Result.Status.Failed);
					r1.add(ex.getMessage());
					r1.setMessages(new ArrayList<String>(Arrays.asList(ex.getMessage())));
					item.setResult(r1);
					result = false;
				}
			} else if (value instanceof List) {
				@SuppressWarnings("unchecked")
				List<String> appList = (List<String>) value;
				for (String app : appList) {
					try {
						if (json != null) {
							url = getRequestURL("updateApps", app);
							doRestRequest(url, json.toString(), "post");
						}
					} catch (Exception ex) {
						final String effFinalApp = app;
						log.warn(() -> "Add application " + effFinalApp + " for user " + userId + " failed.", ex);
						Result r1 = new Result(Result.Status.Failed);
						r1.add(ex.getMessage());
						r1.setMessages(new ArrayList<String>(Arrays.asList(ex.getMessage())));
						item.setResult(r1);
						result = false;
						break;
					}
				}
			}
		} else if (name.equals("roles")) {
			JSONObject json = null;
			Map<String, String> roleMap = new HashMap<String, String>();
			if (value instanceof String) {
				// A role is assigned by posting {"type": role} to the user's roles. A list sends
				// one request per role.
				roleMap.put("type", value.toString());
				json = new JSONObject(roleMap);
				try {
					url = getRequestURL("updateRoles", userId);
					doRestRequest(url, json.toString(), "post");
				} catch (Exception ex) {
					final Object effFinalValue = value;
					log.warn(() -> "Add role " + effFinalValue + " for user " + userId + " failed.", ex);
					Result r1 = new Result(Result.Status.Failed);
					r1.add(ex.getMessage());
					r1.setMessages(new ArrayList<String>(Arrays.asList(ex.getMessage())));
					item.setResult(r1);
					result = false;
				}
			} else if (value instanceof List) {
				@SuppressWarnings("unchecked")
				List<String> roleList = (List<String>) value;
				for (String role : roleList) {
					roleMap.put("type", role);
					json = new JSONObject(roleMap);
					try {
						url = getRequestURL("updateRoles", userId);
						doRestRequest(url, json.toString(), "post");
					} catch (Exception ex) {
						final String effFinalRole = role;
						log.warn(() -> "Add role " + effFinalRole + " for user " + userId + " failed.", ex);
						Result r1 = new Result(Result.Status.Failed);
						r1.add(ex.getMessage());
						r1.setMessages(new ArrayList<String>(Arrays.asList(ex.getMessage())));
						item.setResult(r1);
						result = false;
						break;
					}
				}
			}
		}
		return result;
	}

	private boolean removeEntitlements(Item item, String userId ) {
		String name = item.getName();
		Object entValue = item.getValue();
		boolean status = true;
		if (name.equals("groups")) {
			if (entValue instanceof String) {
				try {
					// A group is removed with a DELETE on groups/{group}/users/{user}.
					String requestUrl = getRequestURL("setGroup", userId, entValue.toString());
					doRestRequest(requestUrl, null, "delete");
				} catch (Exception e) {
					log.warn(() -> "Remove group " + entValue + " for user " + userId + " failed.", e);
					Result result = new Result(Result.Status.Failed);
					result.add(e.getMessage());
					result.setMessages(new ArrayList<String>(Arrays.asList(e.getMessage())));
					item.setResult(result);
					status = false;
				}
			} else if (entValue instanceof List) {
				List<String> lstlGroups = (List<String>) entValue;
				for (String groupId : lstlGroups) {
					try {
						String requestUrl = getRequestURL("setGroup", userId, groupId);
						doRestRequest(requestUrl, null, "delete");
					} catch (Exception e) {
						log.warn(() -> "Remove group " + groupId + " for user " + userId + " failed.", e);
						Result result = new Result(Result.Status.Failed);
						result.add(e.getMessage());
						result.setMessages(new ArrayList<String>(Arrays.asList(e.getMessage())));
						item.setResult(result);
						status = false;
						break;
					}
				}

			}

		} else if (name.equals("applications")) {
			if (entValue instanceof String) {
				try {
					String requestUrl = getRequestURL("remApps", userId, entValue.toString());
					doRestRequest(requestUrl, null, "delete");
				} catch(ObjectNotFoundException oe){

					// A missing user-to-application link counts as already removed
					if(oe.getMessage().contains("(AppUser)")){
						log.warn(() -> "User to Application connection not found. Error message : ", oe);
					}else {
						log.warn(() -> "Remove application " + entValue + " for user " + userId + " failed.", oe);
						Result result = new Result(Result.Status.Failed);
						result.add(oe.getMessage());
						result.setMessages(new ArrayList<String>(Arrays.asList(oe.getMessage())));
						item.setResult(result);
						status = false;
					}

				}catch (Exception e) {
					log.warn(() -> "Remove application " + entValue + " for user " + userId + " failed.", e);
					Result result = new Result(Result.Status.Failed);
					result.add(e.getMessage());
					result.setMessages(new ArrayList<String>(Arrays.asList(e.getMessage())));
					item.setResult(result);
					status = false;
				}
			} else if (entValue instanceof List) {
				List<String> lstlApps = (List<String>) entValue;
				for (String appId : lstlApps) {
					try {
						String requestUrl = getRequestURL("remApps", userId, appId);
						doRestRequest(requestUrl, null, "delete");
					} catch(ObjectNotFoundException oe){
						if(oe.getMessage().contains("(AppUser)")){
							log.warn(() -> "User to Application connection not found. Error message : ", oe);
						}else {
							log.warn(() -> "Remove application " + entValue + " for user " + userId + " failed.", oe);
							Result result = new Result(Result.Status.Failed);
							result.add(oe.getMessage());
							result.setMessages(new ArrayList<String>(Arrays.asList(oe.getMessage())));
							item.setResult(result);
							status = false;
							break;
						}
					}catch (Exception e) {
						log.warn(() -> "Remove application " + appId + " for user " + userId + " failed.", e);
						Result result = new Result(Result.Status.Failed);
						result.add(e.getMessage());
						result.setMessages(new ArrayList<String>(Arrays.asList(e.getMessage())));
						item.setResult(result);
						status = false;
						break;
					}
				}

			}

		} else if (name.equals("roles")) {

			if (entValue instanceof String) {
					// Roles are removed by id, so the type is looked up first. A type the user
					// does not hold removes nothing and still counts as success.
					String roleId = getRoleId(entValue.toString(), userId);
					if(Util.isNotNullOrEmpty(roleId)) {
						try {
							String requestUrl = getRequestURL("remRoles", userId, roleId);
							doRestRequest(requestUrl, null, "delete");
						} catch (Exception e) {
							log.warn(() -> "Remove role " + entValue + " for user " + userId + " failed.", e);
							Result result = new Result(Result.Status.Failed);
							result.add(e.getMessage());
							result.setMessages(new ArrayList<String>(Arrays.asList(e.getMessage())));
							item.setResult(result);
							status = false;
						}
					}
				} else if (entValue instanceof List) {
				List<String> lstlRoleTypes = (List<String>) entValue;
				// A single lookup resolves every requested type to the user's matching role ids.
				List<String> lstlRoleIds = getRoleId(lstlRoleTypes, userId);
				for (String roleId : lstlRoleIds) {
					if(Util.isNotNullOrEmpty(roleId)) {
						try {
							String requestUrl = getRequestURL("remRoles", userId, roleId);
							doRestRequest(requestUrl, null, "delete");
						} catch (Exception e) {
							log.warn(() -> "Remove role " + roleId + " for user " + userId + " failed.", e);
							Result result = new Result(Result.Status.Failed);
							result.add(e.getMessage());
							result.setMessages(new ArrayList<String>(Arrays.asList(e.getMessage())));
							item.setResult(result);
							status = false;
							break;
						}
					}
				}

			}

		}
		return status;
	}


	private boolean setEntitlements(Item item, String userId) {
		List<String> lstlRefinedEnts = null;
		// Example: current [A, B] and requested [B, C] remove A, drop B from the request and add
		// C.
		List<String> lstlEnts = new ArrayList<>();
		String name = item.getName();
		Object entValue = item.getValue();

		if (entValue instanceof String) {
			lstlEnts.add((String) entValue);
		} else if (entValue instanceof List) {
			lstlEnts.addAll((List<String>) entValue);
		}

		if (name.equals("groups")) {
			// With a group filter and its set present, the current groups are only the filtered
			// ones, so groups outside the filter are never removed here.
			lstlRefinedEnts = getFilteredGroups(userId);
		} else if (name.equals("applications")) {
			lstlRefinedEnts = generateAppList(userId);
		} else if (name.equals("roles")) {
			lstlRefinedEnts = generateRoleList(userId);
		}

		// Remove what is no longer requested; keep only new entries to add
		if (!Util.isEmpty(lstlRefinedEnts)) {

			for (String entilementId : lstlRefinedEnts) {

				if (!lstlEnts.contains(entilementId)) {
					Item tempItem = new Item();
					tempItem.setName(name);
					tempItem.setValue(entilementId);
					removeEntitlements(tempItem, userId);
				} else {
					lstlEnts.remove(entilementId);
				}
			}
		}

		// The item's value becomes just the entries still to add, and addEntitlements processes
		// them.
		item.setValue(lstlEnts);

		boolean isSuccess = addEntitlements (item, userId);
		return isSuccess;

	}

	private String getRoleId(String value, String userId) {

		// Lists the user's roles and returns the id of the matching type. The last match wins, and
		// null means there is none.
		doRestRequest(getRequestURL("updateRoles", userId), null, "get");
		String roleId = null;
		List<Map> lstlRoles = (List) JsonUtil.parseJson(responseBody);
		for (Map roleMap : lstlRoles) {
			if(value.equals(roleMap.get("type"))){
				roleId = roleMap.get("id").toString();
			}
		}
		return roleId;
	}

	private List<String> getRoleId(List<String> lstlRoleTypes, String userId) {

		doRestRequest(getRequestURL("updateRoles", userId), null, "get");

		List<String> lstlRoleId = new ArrayList<String>();
		List<Map> lstlRoles = (List) JsonUtil.parseJson(responseBody);
		for (Map roleMap : lstlRoles) {
			if(lstlRoleTypes.contains(roleMap.get("type"))){
				lstlRoleId.add(roleMap.get("id").toString());
			}
		}
		return lstlRoleId;
	}

	private void doRestRequest(String url, String payload, String httpOperation) {
		// A null payload becomes "{}". GET and DELETE ignore it.
		if (payload == null) {
			payload = "{}";
		}
		switch (httpOperation) {
			case "post":
				HttpPost httpPost = new HttpPost(url);
				httpPost.setEntity(new StringEntity(payload, "UTF-8"));
				httpPost.setConfig(requestConfig);

				// A new OktaHttpClient is made per call, but the underlying client is the shared
				// httpClient field, so connections are reused.
				new OktaHttpClient().fetchHttpResponse(httpPost);
				break;

			case "put":
				HttpPut httpPut = new HttpPut(url);
				httpPut.setEntity(new StringEntity(payload, "UTF-8"));
				httpPut.setConfig(requestConfig);
				new OktaHttpClient().fetchHttpResponse(httpPut);
				break;

			case "get":
				HttpGet httpGet = new HttpGet(url);
				httpGet.setConfig(requestConfig);
				new OktaHttpClient().fetchHttpResponse(httpGet);
				break;

			case "delete":
				HttpDelete httpDelete = new HttpDelete(url);
				httpDelete.setConfig(requestConfig);
				new OktaHttpClient().fetchHttpResponse(httpDelete);
				break;

			default:
				throw new InvalidRequestException("Unknown HTTP operation is detected. Operation is - " + httpOperation, null, null);
		}

	}

    @Override
    public void close() {
        // Clear in-memory cache to avoid any potential memory leak.
        groupCache = null;
        appCache = null;

        usersList = null;

        filteredGroups = null;

        // Release any connection held by HTTP client.
        if(httpClient != null) {
            try {
                httpClient.close();
            } catch(IOException e) {
                log.warn(() -> "Failed to release the connection held by Okta REST client. ", e);
            }
        }

        // The total sleep time is logged when the connector is closed.
        log.info(()->"Total time aggregation process sleep due to X-Rate limit exceeds : "+duration+" seconds.");
    }


    void addMemberShiptoCache(Map<String,List<String>> cacheName, String userId, List<String> userEntilement) {
        // Example: cached [g1] merged with [g1, g2] gives [g1, g2]. A new user stores the caller's
        // list object itself.
        if(cacheName.containsKey(userId)) {
            List<String> currentEntilemnets = cacheName.get(userId);
            for(String entilement: userEntilement) {
                if(!currentEntilemnets.contains(entilement)) {
                    currentEntilemnets.add(entilement);
                }
            }
            cacheName.put(userId, currentEntilemnets);
        } else {
            cacheName.put(userId,userEntilement);
        }
    }

    void addMemberShiptoCache(Map<String,List<String>> cacheName, String userId, String groupId) {
        // Appends without checking for duplicates. Callers add each group or application once per
        // user, since every member listing is read once.
        if(cacheName.containsKey(userId)) {
            List<String> currentEntilemnets = cacheName.get(userId);
            currentEntilemnets.add(groupId);
            cacheName.put(userId, currentEntilemnets);
        } else {
            List<String> newEntilemnets = new ArrayList<String>();
            newEntilemnets.add(groupId);
            cacheName.put(userId,newEntilemnets);
        }
    }

    private Object getValue(String itemName, List<Item> items) {
        Object value = null;
        for(Item item : items) {
            // The name is matched ignoring case, and the first matching item wins.
            if(item.getName().equalsIgnoreCase(itemName)) {
                value = item.getValue();
                break;
            }
        }
        return value;
    }


    private int stoi(String property, String input) {
        int value = 0;

        if(input != null && input.length() > 0) {
            try {
                // Ignore the decimal part of a floating point number.
                int decimalPos = input.indexOf('.');
                // Example: "8080.9" is cut to "8080". Input that does not start with a digit, like
                // ".5" or "abc", fails with a suggestion to give a number.
                if(decimalPos > 0) {
                    input = input.substring(0, decimalPos);
                }

                value = Integer.parseInt(input);
            }catch(NumberFormatException e) {
               InvalidConfigurationException ice = new InvalidConfigurationException(e);
               ice.setDetailedError("The '" + property + "' provided is incorrect." + e.getMessage());
               ice.setPossibleSuggestion("Provide numeric value for the '" + property + "'");
               throw ice;
            }
        }

        return value;
    }

	/**
	 * Inner class, so it reads and writes the outer httpClient, builder, responseBody,
	 * responseHeaders and retryCount fields directly.
	 */
	private class OktaHttpClient {

		private CloseableHttpClient getHttpClient(String host) {
			// The client is built once with the system properties, a user agent and the proxy
			// settings, and it is rebuilt only after a timeout retry sets it to null.
			if (httpClient == null) {
				log.debug(() -> "Building new httpClient.");
				builder = HttpClients.custom().useSystemProperties();
				builder.setDefaultCredentialsProvider(new BasicCredentialsProvider());
				builder.setUserAgent("SAILOKTA/1.1");
				checkForProxy(host);
				httpClient = builder.build();
			}
			return httpClient;
		}

		/*************************************************************
		 * Method to fetch the HTTP Response.
		 * 
		 * @param request
		 ***************************************************************/
		private void fetchHttpResponse(HttpRequestBase request) {

			// Each request gets JSON and SSWS token headers. The reply is turned into responseBody
			// or an exception by setResponseBody, and then the rate limiter sees it.
			int maxRetryCount = getInt("maxRetryCount", 5); // Retry for network connectivity error
			int retryWaitTime = getInt("retryWaitTime", 60000);// 1 minute
			responseHeaders = null;
			responseBody = null;
			request.addHeader(new BasicHeader("Content-Type", "application/json"));
			request.addHeader(new BasicHeader("Authorization", "SSWS " + apiToken));
			getHttpClient(request.getURI().getHost());

			HttpResponse response = null;
			try {
				response = httpClient.execute(request);
				responseHeaders = response.getAllHeaders();
				setResponseBody(response, request);

				rateLimiter.throttle(response);
			} catch (UnknownHostException e) {
				log.error(() -> "Error in fetch http Response.", e);
				InvalidConfigurationException ex = new InvalidConfigurationException(e);
				ex.setDetailedError("Unknown host. " + e.getMessage());
				ex.setPossibleSuggestion("a) Furnish the correct Okta URL in the application configuration. b) Make sure Okta instance is reachable.");
				throw ex;
			} catch (NoRouteToHostException e) {
				log.error(() -> "Error in fetch http Response.", e);
				InvalidConfigurationException ex = new InvalidConfigurationException(e);
				ex.setDetailedError("No route to host. " + e.getMessage());
				ex.setPossibleSuggestion("a) Make sure Okta instance is up and running. b) Make sure there is a smooth connectivity between Identity Server and Okta instance.");
				throw ex;
			} catch (ConnectException e) {
				log.error(() -> "Error in fetch http Response.", e);
				ConnectionFailedException ex = new ConnectionFailedException(e);
				ex.setDetailedError("Failed to connect to the Okta instance. " + e.getMessage());
				ex.setPossibleSuggestion("a) Make sure Okta instance is reachable. b) Make sure there is a smooth connectivity between Identity Server and Okta instance.");
				throw ex;
			} catch (SocketException e) {
				log.error(() -> "Error in fetch http Response.", e);
				ConnectionFailedException ex = new ConnectionFailedException(e);
				ex.setDetailedError("Failed to connect to the Okta instance. " + e.getMessage());
				ex.setPossibleSuggestion("a) Make sure Okta instance is reachable. b) Make sure there is a smooth connectivity between Identity Server and Okta instance.");
				throw ex;
			} catch (SocketTimeoutException e) {
				// Example with maxRetryCount 5: timeouts at counts 0 to 4 each wait and resend,
				// and the sixth timeout in a row, at count 5, throws TimeoutException.
				if (retryCount >= maxRetryCount) {
					log.error(() -> "Error in fetch http Response.", e);
					TimeoutException ex = new TimeoutException(e);
					ex.setDetailedError("Timeout occurred. " + e.getMessage());
					ex.setPossibleSuggestion("a) Make sure Okta instance is up and running. b) Make sure there is a smooth connectivity between Identity Server and Okta instance.");
					throw ex;
				} else {
					try {
						log.warn(() -> "Request execution failed. Sleeping for " + retryWaitTime + " milisecond. ", e);
						Thread.sleep(retryWaitTime);
					} catch (InterruptedException e1) {
						log.warn(() -> "Failed to sleep the thread. ", e);
					}
					retryCount++;

					// The client is closed and set to null so the retry builds a fresh one with
					// new connections.
					if (httpClient != null) {
						try {
							httpClient.close();
						} catch (IOException e1) {
							log.warn(() -> "Failed to release the connection held by Okta REST client. ", e);
						}
						httpClient = null;
					}
					// The headers are removed because the recursive call adds them again, which
					// would otherwise send duplicates.
					request.removeHeaders("Content-Type");
					request.removeHeaders("Authorization");
					fetchHttpResponse(request);
				}
			} catch (IOException e) {
				log.error(() -> "Error in fetch http Response.", e);
				ConnectionFailedException ex = new ConnectionFailedException(e);
				ex.setDetailedError("Request execution failed. " + e.getMessage());
				ex.setPossibleSuggestion("a) Make sure Okta instance is up and running. b) Make sure there is a smooth connectivity between Identity Server and Okta instance.");
				throw ex;
			}
		}

		/**************************************************************
		 * Method to set the response body from HTTPResponse.
		 * 
		 * @param response
		 * @param request
		 ***************************************************************/
		private void setResponseBody(HttpResponse response, HttpRequestBase request) {
			// Reads the body, builds an error message for statuses of 400 and above, and then maps
			// the status and Okta code to an outcome.
			HttpEntity entity = response.getEntity();
			int responseCode = response.getStatusLine().getStatusCode();
			String oktaErrorCode = "";
			String oktaErrorMessage = "";
			List<String> oktaErrorCauses = new ArrayList<String>();
			String errorMessage = "";

			int maxRetryCount = getInt("maxRetryCount", 5); // Retry for network connectivity error
			int retryWaitTime = getInt("retryWaitTime", 60000);// 1 minute

			log.debug(() -> "Response is received from Okta. Status: " + responseCode);

			if (entity != null) {
				try {
					responseBody = EntityUtils.toString(entity, "UTF-8").trim();
					log.diag(() -> "Response received from Okta : " + responseBody);
				} catch (ParseException e) {
					throw new InvalidResponseException("Response transformation failed. " + e.getMessage(), null, e);
				} catch (IOException e) {
					throw new InvalidResponseException("Response transformation failed. " + e.getMessage(), null, e);
				}
			}

			if (responseCode >= 400) {
				Header header = response.getFirstHeader("Content-Type");
				if (header != null) {
					String value = header.getValue();
					// An error reply whose Content-Type is not JSON suggests the host points
					// somewhere other than Okta, so it is reported as a configuration problem.
					if (value == null || value.indexOf("json") == -1) {
						throw new InvalidConfigurationException(
								"Invalid Content type received from Okta instance. " + value,
								"a) Furnish the correct Okta URL in the application configuration. b) Make sure Okta instance is reachable.",
								null);
					}
				}

				Map<String, Object> responseMap = (Map<String, Object>) JsonUtil.parseJson(responseBody);
				if (!Util.isEmpty(responseMap)) {
					oktaErrorCode = responseMap.get("errorCode") != null ? (String) responseMap.get("errorCode")
							: oktaErrorCode;
					oktaErrorMessage = responseMap.get("errorSummary") != null
							? (String) responseMap.get("errorSummary")
							: oktaErrorMessage;
					oktaErrorCauses = responseMap.get("errorCauses") != null
							? (List<String>) responseMap.get("errorCauses")
							: oktaErrorCauses;
				}
				// Example: "HTTP Error code : 404, Okta Error code : E0000007, errorSummary : ...,
				// errorCauses:[]."
				errorMessage = "HTTP Error code : " + responseCode + ", " + "Okta Error code" + " : " + oktaErrorCode
						+ ", " + "errorSummary" + " : " + oktaErrorMessage + ", " + "errorCauses" + ":"
						+ oktaErrorCauses + ".";
			}

			switch (responseCode) {
			case HTTP_OK:
				// fall-tru
			case HTTP_CREATED:
				// fall-tru
			case HTTP_ACCEPTED:
				// fall-tru
			case HTTP_NO_CONTENT:
				retryCount = 0;
				break;
			case HTTP_BAD_REQUEST: // E0000031
				switch (oktaErrorCode) {
				case "E0000031":
					InvalidConfigurationException ex = new InvalidConfigurationException();
					ex.setDetailedError("Request execution failed. " + errorMessage);
					String path = request.getURI().getPath();
					// An invalid filter is traced to the group or account filter by the request
					// path, and the suggestion quotes the configured filter.
					if (path != null && path.contains(restEndPointMap.get("groups")))
						ex.setPossibleSuggestion("Ensure the 'Filter Condition for Group' is valid. The Filter Condition for Group is '" + OktaConnector.this.config.getString("groupAggFilter") + "'.");
					else if (path != null && path.contains(restEndPointMap.get(USERS)))
						ex.setPossibleSuggestion("Ensure the 'Filter Condition for Account' is valid. The Filter Condition for Account is '" + OktaConnector.this.config.getString("accountAggFilter") + "'.");
					throw ex;
				default:
					throw new InvalidRequestException("Request execution failed." + errorMessage, null, null);
				}
			case HTTP_UNAUTHORIZED: // E0000004, E0000011, E0000015, E0000064
				switch (oktaErrorCode) {
				case "E0000011":
					InvalidConfigurationException ei = new InvalidConfigurationException();
					ei.setDetailedError("Authentication failed. " + errorMessage);
					ei.setPossibleSuggestion("a) Furnish the correct Okta URL in the application configuration. b) Ensure the API Token provided is valid.");
					throw ei;
				case "E0000004":
					throw new AuthenticationFailedException("Authentication Failed. " + errorMessage, null, null);
                case "E0000064":
                    throw new ExpiredPasswordException("Authentication Failed. " + errorMessage, null, null);
				case "E0000015":
					InsufficientPermissionException ex = new InsufficientPermissionException();
					ex.setDetailedError("Insufficient privileges detected. " + errorMessage);
					ex.setPossibleSuggestion("Furnish appropriate permission to the Okta API token owner.");
					throw ex;
				}
				throw new ConnectorException("Request execution failed. " + errorMessage, null, null);
			case HTTP_FORBIDDEDN:// E0000006, E0000016, E0000032, E0000035, E0000038
				switch (oktaErrorCode) {
				case "E0000006":
				case "E0000035":
				case "E0000038":
					throw new InsufficientPermissionException("Insufficient privileges detected. " + errorMessage,
							"Furnish appropriate permission to the Okta API token owner.", null);
				// The activation-failed and unlock-failed codes are only logged, so the caller
				// goes on as if the request had succeeded.
				case "E0000016":
				case "E0000032":
					final String effFinalErrorMessage = errorMessage;
					log.warn(() -> effFinalErrorMessage);
					return;
				default:
					throw new ConnectorException("Request execution failed. " + errorMessage, null, null);
				}
			case HTTP_NOT_FOUND: // E0000007, E0000048, E0000008, E0000026
				switch (oktaErrorCode) {
				case "E0000048":
				case "E0000007":
					throw new ObjectNotFoundException(
							"The requested object is not found on Okta system. " + errorMessage, null, null);
				case "E0000008":
				case "E0000026":
				// A 404 with no Okta code points to a wrong path rather than a missing object.
				case "":
					InvalidConfigurationException ex = new InvalidConfigurationException();
					ex.setDetailedError("Request execution failed. " + errorMessage);
					ex.setPossibleSuggestion(
							"Ensure the resource mentioned in the Okta URL is correct. The URL resource is "
									+ request.getURI().getPath());
					throw ex;
				default:
					throw new ConnectorException("Request execution failed. " + errorMessage, null, null);
				}
			case HTTP_METHOD_NOT_ALLOWED:
				InvalidConfigurationException ex = new InvalidConfigurationException();
				ex.setDetailedError("Request execution failed. " + errorMessage);
				ex.setPossibleSuggestion("Ensure the resource mentioned in the Okta URL is correct. The URL resource is "
						+ request.getURI().getPath());
				throw ex;
			case API_LIMIT_EXCEEDED:// E0000047
				switch (oktaErrorCode) {
				// The limiter waits on this reply, and the request is sent again with no retry
				// limit.
				case "E0000047": // API rate limit exceeded
					request.removeHeaders("Content-Type");
					request.removeHeaders("Authorization");
					log.warn(() -> "API rate limit exceeded for endpoint, Retrying the failed request now "
							+ request.getURI());
					rateLimiter.throttle(response);
					fetchHttpResponse(request);
					return;
				default:
					throw new ConnectorException("Request execution failed. " + errorMessage, null, null);
				}
			case INTERNAL_SERVER_ERROR: // E0000009
				switch (oktaErrorCode) {
				case "E0000009":
					throw new InvalidResponseException("Request execution failed." + errorMessage, null, null);
				default:
					throw new ConnectorException("Request execution failed. " + errorMessage, null, null);
				}
			case BAD_GATEWAY:
			case SERVICE_UNAVAILABLE:
			case GATEWAY_TIMEOUT:
				// Only GETs are resent. Example with maxRetryCount 5 and count 0: the fifth
				// failure in a row brings the count to 5 and throws, so four resends happen.
				if (request.getMethod().equalsIgnoreCase("get")) {
					retryCount++;
					request.removeHeaders("Content-Type");
					request.removeHeaders("Authorization");
					final String effFinalErrorMessage = errorMessage;
					log.warn(() -> "Retrying the failed request. ErrorCode : " + responseCode + ", ErrorMessage : "
							+ effFinalErrorMessage + ", EndPoint : " + request.getURI());
					if (retryCount >= maxRetryCount) {
						throw new ConnectorException(
								"Request execution failed while retrying. ErrorCode : " + responseCode + ", "
										+ "ErrorMessage : " + errorMessage + ", EndPoint : " + request.getURI(),
								null, null);
					}
					try {
						log.warn(() -> "Request execution failed. " + effFinalErrorMessage + " Sleeping for "
								+ retryWaitTime + " milisecond. ");
						Thread.sleep(retryWaitTime);
					} catch (InterruptedException e) {
						log.warn(() -> "Failed to sleep the thread. ", e);
					}
					fetchHttpResponse(request);
				} else
					throw new ConnectorException("Request execution failed. ErrorCode : " + responseCode + ", "
							+ "ErrorMessage : " + errorMessage + ", EndPoint : " + request.getURI(), null, null);
				break;
			default:
				throw new ConnectorException("Request execution failed. " + errorMessage, null, null);
			}
		}

		/*************************************************************
		 * Configures the proxy on the client builder, taking the
		 * http.nonProxyHosts list into account.
		 ***************************************************************/
		protected void checkForProxy(String host) {

			// The no-proxy list is parsed once from http.nonProxyHosts, split on "|". When the
			// list has entries, the proxy applies only to hosts not matched by it; otherwise the
			// proxy applies to every host.
			if (OktaConnector.noProxyHostList == null && System.getProperty("http.nonProxyHosts") != null) {
				String noProxyHost = System.getProperty("http.nonProxyHosts");
				if (noProxyHost != null && noProxyHost.length() > 0) {
					String proxyHosts = noProxyHost;
					String[] noProxyHostArr = proxyHosts.split(Pattern.quote("|"));
					OktaConnector.noProxyHostList = Collections
							.synchronizedList(new ArrayList<String>(Arrays.asList(noProxyHostArr)));
				}
			}
			if (OktaConnector.noProxyHostList != null && OktaConnector.noProxyHostList.size() > 0) {
				if (Util.isNullOrEmpty(host))
					throw new InvalidConfigurationException("Request execution failed for host.",
							"Furnish the correct Okta URL in the application configuration.", null);
				if (checkNoProxyhost(OktaConnector.noProxyHostList, host)) {
					setProxy(builder);
				}
			} else {
				setProxy(builder);
			}
		}

		/*************************************************************
		 * This method is used to set proxy configuration if available.
		 * 
		 * @param httpbuilder
		 ***************************************************************/
		protected void setProxy(HttpClientBuilder httpbuilder) {

			// The https proxy wins when its host and port are both set. Otherwise the http pair is
			// used, and with neither set no proxy route is added.
			String httpsHost = System.getProperty("https.proxyHost");
			String httpsPort = System.getProperty("https.proxyPort");

			String httphost = System.getProperty("http.proxyHost");
			String httpPort = System.getProperty("http.proxyPort");

			if (!Util.isNullOrEmpty(httpsHost) && !Util.isNullOrEmpty(httpsPort)) {
				String httpsProxyUser = System.getProperty("https.proxyUser");
				String httpsProxyPassword = System.getProperty("https.proxyPassword");

				HttpHost proxy = new HttpHost(httpsHost, stoi("https.proxyPort", httpsPort));
				DefaultProxyRoutePlanner routePlanner = new DefaultProxyRoutePlanner(proxy);
				builder.setRoutePlanner(routePlanner);
				setProxyCredentails(httpsHost, httpsPort, httpsProxyUser, httpsProxyPassword);

			} else if (!Util.isNullOrEmpty(httphost) && !Util.isNullOrEmpty(httpPort)) {
				String httpProxyUser = System.getProperty("http.proxyUser");
				String httpProxyPassword = System.getProperty("http.proxyPassword");

				/* Set Http Proxy in HttpClient */
				HttpHost proxy = new HttpHost(httphost, stoi("http.proxyPort", httpPort));
				DefaultProxyRoutePlanner routePlanner = new DefaultProxyRoutePlanner(proxy);
				builder.setRoutePlanner(routePlanner);
				setProxyCredentails(httphost, httpPort, httpProxyUser, httpProxyPassword);
			}
		}

		/**
		 * This method will check whether host can run on proxy server or it
		 * needs to skip.
		 * 
		 * @param noProxyHostList
		 *            List of hosts
		 * @param host
		 *            host name of the given particular target
		 * @return boolean true - If host can run on the proxy server false -
		 *         If given host matches the no-proxy list and skips the proxy
		 */
		private boolean checkNoProxyhost(List<String> noProxyHostList, String host) {

			// Returns false, meaning skip the proxy, as soon as an entry matches the whole host.
			if (noProxyHostList == null || noProxyHostList.isEmpty()) {
				// If no proxy hosts are defined then proxy will be added
				// for all type of host.
				return true;
			}

			Iterator<String> it = noProxyHostList.listIterator();
			while (it.hasNext()) {
				String skipProxyStr = it.next();
				// A '*' widens to any run of letters, digits, dots and hyphens, so "*.corp.local"
				// becomes "[a-zA-Z0-9.-]*\.corp\.local". Other entries are used as regular
				// expressions as written.
				if (skipProxyStr.contains("*")) {
					// Replace '*' with regex for all allowed char
					skipProxyStr = skipProxyStr.replace(".", "\\.");
					skipProxyStr = skipProxyStr.replaceAll("\\*", "[a-zA-Z0-9.-]\\*");
				}
				Pattern pattern = Pattern.compile(skipProxyStr);
				Matcher matcher = pattern.matcher(host);
				if (matcher.matches()) {
					return false;
				}
			}
			return true;
		}

		protected void setProxyCredentails(String proxyhost, String proxyport, String proxyUserName,
				String proxyPassword) {

			// Credentials are set only when both the user name and the password are present. They
			// are scoped to that proxy host and port.
			if (Util.isNullOrEmpty(proxyUserName) || Util.isNullOrEmpty(proxyPassword)) {
				return;
			}
			CredentialsProvider credsProvider = new BasicCredentialsProvider();
			credsProvider.setCredentials(new AuthScope(proxyhost, stoi("https.proxyPort", proxyport)),
					new UsernamePasswordCredentials(proxyUserName, proxyPassword));
			builder.setDefaultCredentialsProvider(credsProvider);
		}

	}

	/**
	 * Internally used class to maintain paging of the aggregated data.
	 */
	private class PagingIterator implements Iterator<Map<String, Object>> {
		/**
		 * Wraps the current page and fetches later pages, partition blocks or leftover delta
		 * records when it runs out.
		 */
		private Iterator<Map<String, Object>> iterator = null;

		public PagingIterator(final Iterator<Map<String, Object>> it) {
			iterator = it;
		}

		@Override
		public boolean hasNext() {
			// Records left in the current page are served first.
			if (iterator != null && iterator.hasNext()) {
				return true;
			}

			// In partition mode, an empty id list ends the run before the account time is saved.
			if (isPartition) {
				if (Util.isEmpty(usersList)) {
					return false;
				}
				iterator = (new ArrayList<Map<String, Object>>(getNextPartitionBlock().values())).iterator();

				return iterator.hasNext();
			}

			// A pending next link means more pages, and getNextBlock may top up the last one with
			// delta records.
			if (Util.isNotNullOrEmpty(aggregationUrl)) {
				// Get next page(block) to read.
				iterator = (new ArrayList<Map<String, Object>>(getNextBlock().values())).iterator();

				return iterator.hasNext();
			}
			// Delta records left after the last page are drained up to pageSize at a time.
			if (!Util.isEmpty(deltaUsersMap)) {
				iterator = (new ArrayList<Map<String, Object>>(getDeltaAggUsers(new HashMap<>()).values())).iterator();
				return iterator.hasNext();
			}

			if ("account".equals(getObjectType())) {
				// Reached once nothing is left. For accounts, the run's start time is saved as the
				// new delta mark; a repeated call to hasNext at this point saves it again.
				setConnectorState("lastAccountAggrgationDateTime", aggregationStartTime);

				saveConnectorState();
				log.debug(() -> new StringBuilder().append(
						"Saved last account aggegation date and time in app. config ").append(aggregationStartTime).toString());
			}

			return false;
		}

		@Override
		public Map<String, Object> next() {
			Map<String, Object> obj = iterator.next();

			// The returned record is dropped from the page list so it can be freed while iteration
			// goes on.
			if (obj != null) {
				remove();
			}
			return obj;
		}

		@Override
		public void remove() {
			iterator.remove();
		}
	}
    
    
}
