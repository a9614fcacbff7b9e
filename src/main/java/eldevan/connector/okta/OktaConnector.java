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

/**
 * Apart from the constants, log and noProxyHostList, every field is per-instance mutable state, so
 * values such as the aggregation iterator, caches and paging counters depend on the order of calls
 * on this instance.
 */
public class OktaConnector extends AbstractConnector {

    /**
     * Logger
     */
    private static ConnectorLogger log;

    /**
     * Http client
     */
    private CloseableHttpClient httpClient;
    private HttpClientBuilder builder;

    /**
     * Keys follow the standard Java networking proxy property names. There is no
     * https.nonProxyHosts key because the JVM applies http.nonProxyHosts to both schemes.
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
    /**
     * Static and not final, so this one list is shared by every connector instance in the JVM, and
     * replacing it from one instance changes it for all.
     */
    private static List<String> noProxyHostList;

    /*
     * HTTP method
     */
    private static final String HTTP_GET = "get";
    private static final String HTTP_PUT = "put";
    private static final String HTTP_POST = "post";
    private static final String HTTP_DELETE = "delete";

    /*
     * response related variable
     */
    private Header[] responseHeaders;
    private String responseBody;

    /*
     * status code constants
     */
    private static final int HTTP_OK 		= 200;
    private static final int HTTP_CREATED 	= 201;
    private static final int HTTP_ACCEPTED	= 202;
    private static final int HTTP_NO_CONTENT= 204;
    
    private static final int HTTP_BAD_REQUEST	= 400;
    private static final int HTTP_UNAUTHORIZED 	= 401;
    private static final int HTTP_FORBIDDEDN  	= 403;
    private static final int HTTP_NOT_FOUND 	= 404;
    private static final int HTTP_METHOD_NOT_ALLOWED = 405;
    /**
     * 429 is the standard HTTP status for too many requests.
     */
    private static final int API_LIMIT_EXCEEDED = 429;
    private static final int INTERNAL_SERVER_ERROR	= 500;
    private static final int BAD_GATEWAY 			= 502;
    private static final int SERVICE_UNAVAILABLE 	= 503;
    private static final int GATEWAY_TIMEOUT 		= 504;

    /**
     * Two codes share each not-found meaning. The numeric suffix is all that keeps the constant
     * names apart.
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
    /**
     * This is a string error code, separate from the numeric 429 status in API_LIMIT_EXCEEDED.
     */
    private static final String API_LIMIT_EXCEED_ERROR_CODE = "E0000047";
    
    private static final String ROLES = "roles";
    private static final String GROUPS = "groups";
    private static final String APPLICATIONS = "applications";
    
    private static final String OKTA_GROUP = "group";
    private static final String OKTA_APPLICATION = "application";

    /**
     * okta schema parsing related constants
     */
    private static final String DEFINITIONS = "definitions";
    private static final String BASE = "base";
    private static final String PROPERTIES = "properties";
    private static final String CUSTOM = "custom";
    private static final String TYPE = "type";
    private static final String ARRAY = "array";
    private static final String ITEMS = "items";
    private static final String USER = "user";
    private static final String OBJECT_TYPE = "objectType";
    /**
     * Capital "User" is distinct from USER ("user"), because String.equals is case-sensitive.
     */
    private static final String LOGS_USER = "User";

    // Factors attribute in user
    private static final String ATTR_FACTORS = "factors";
    private static final String FACTOR_TYPE = "factorType";
    private static final String FACTOR_PROVIDER = "provider";
    /**
     * The string value is the configuration key, spelling included, so changing it changes which
     * key is read. When the key is unset, DEFAULT_FACTOR_DELIMITER applies.
     */
    private static final String FACTOR_DELIMITER = "factorDelimeter";
    private static final String DEFAULT_FACTOR_DELIMITER = ".";
    // Okta status
    private static final String SUCCESS = "SUCCESS";
    private static final String PASSWORD_EXPIRED = "PASSWORD_EXPIRED";


    /**
     * Agg related changes
     */
    private String aggregationStartTime;
    /**
     * An Iterator is single-pass, so once it is exhausted it cannot be rewound and must be
     * replaced to read the records again.
     */
    private Iterator<Map<String, Object>> it;
    private String aggregationUrl;

    /**
     * class level variables
     */
    private String host;
    private String apiToken;
    private int pageSize;

    /**
     * configuration attribute keys
     */
    private static final String HOST = "host";
    private static final String API_TOKEN = "apiToken";

    /**
     * Account agg
     */
    private static final String PAGE_SIZE = "pageSize";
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
     * Maps keys to custom REST endpoints, read through the restEndPointMap configuration key.
     */
    private Map<String, String> restEndPointMap;

    /**
     * read only attributes config key
     */
    private static final String ATTR_ACCOUNT_READ_ONLY = "accountReadOnlyAttribute";
    private static final String ATTR_GROUP_READ_ONLY = "groupReadOnlyAttribute";

    /**
     * delta agg constants
     */
    public static final String DELTA_AGGREGATION = "deltaAggregation";
    /**
     * These keys are public and spelled "Aggrgation". The spelling is part of the key value, so
     * correcting it here changes which key is read.
     */
    public static final String LAST_ACCOUNT_AGGREGATION_DATE_TIME = "lastAccountAggrgationDateTime";
    public static final String LAST_GROUP_AGGREGATION_DATE_TIME = "lastGroupAggrgationDateTime";
    private static final String INCOMPLETE = "incomplete";
    private static final String FINAL_UPDATE = "finalUpdate";
    /**
     * The asterisks keep this marker distinct from plain "deleted".
     */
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
    /**
     * Same value as OKTA_APPLICATION, kept under a separate name.
     */
    private static final String OBJECT_TYPE_APPLICATION = "application";
    private static final String ID = "id";
    private static final String GROUP_ID = "groupId";
    private static final String APPLICATION_ID = "applicationId";

    // SMART SUSPEND CONSTANTS
    private static final String SUSPEND = "Suspend";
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
    private static final String APPLICATION_AGG_FILTER = "applicationAggFilter";
    
    private static final String DISABLE_ENTITLEMENT_READ = "disableEntitlementCaching";

    /**
     * send Email
     */
    private static final String SENDEMAIL = "sendEmail";

    /**
     * Okta IGA Constants
     */
    private static final String DISPLAY_NAME = "displayName";
    private static final String TYPE_DISPLAYNAME = "type_displayName";
    private static final String TYPE_NAME = "type_name";
    private static final String ATTR_PROVIDER_NAME = "providerName";
    private static final String ATTR_PROVIDER_TYPE = "providerType";
    private static final String CREDENTIALS = "credentials";
    /**
     * Same value as TYPE ("type"), kept under a separate name.
     */
    private static final String TYPES = "type";
    private static final String PROVIDER = "provider";
    private static final String NAME = "name";
    private static final String RECOVERY_ANSWER = "recoveryAnswer";
    private static final String ATTR_RECOVERY_QUES = "recoveryQuestion";
    private static final String SET_PASSWORD_IN_PERMANENT_MODE = "setPasswordInPermanentMode";

    /**
     * delta agg constants
     */

    private Map<String, Map<String, Object>> deltaUsersMap;

    /** error constants **/
    private static final String ERROR_CODE = "errorCode";
    private static final String ERROR_SUMMARY = "errorSummary";
    private static final String ERROR_CAUSE = "errorCauses";
    private static final String HTTP_ERROR_CODE = "HTTP Error code";
    private static final String OKTA_ERROR_CODE = "Okta Error code";

    /**
     * okta end points
     */
    private String CURRENT_USER;
    private String SCHEMAS;

    private String USERS;
    private String APPS;
    private String LOGS;
    private String AUTH;

    /**
     * okta end points
     */
    private String CURRENT_USER_ENDPOINT;
    private String USER_ENDPOINT;
    private String GROUPS_ENDPOINT;
    private String APPS_ENDPOINT;
    private String SCHEMA_ENDPOINT;
    private String LOGS_ENDPOINT;
    private String AUTH_ENDPOINT;

    private String TYPE_ENDPOINT;
    
    
    /**
     * attribute related variables
     */
    int retryCount;
    private List<String> accountReadOnlySchemaAttributes;
    private List<String> accountNonProfileSchemaAttributes;
    private List<String> groupReadOnlySchemaAttributes;
    private List<String> specialSchemaAttributes;
    /**
     * A static final with no initializer here, so it is assigned exactly once when the class is
     * initialised, and every instance shares that one list.
     */
    private static final List<String> credentialsAttributes;

    /**
     * Caching related attrs
     */
    private Map<String, List<String>> usersConnectedTogroup;
    private Map<String, List<String>> usersConnectedToApplication;
    private Map<String, List<String>> usersConnectedToRoles;
    private Map<String, List<String>> groupsConnectedToApps;

    private Set<String> filteredUsers;

    /**
     * Set semantics mean each user is recorded at most once, however many times it is added.
     */
    private Set<String> deletedUsers; //contains deleted user info
    private Set<String> filteredGroups;
    private Set<String> filteredApps;


    private Map<String, List<String>> groupCache;
    private Map<String, List<String>> appCache;


    private Map<String, List<String>> userTypeCache;

    /**
     * Okta standard operations
     */
    public static final String LIST_USERS_WITH_SEARCH = "ListUsersWithSearch";

    private  String filterCriteria;
    private static final String MAX_RETRY_COUNT = "maxRetryCount";
    private static final String RETRY_WAIT_TIME = "retryWaitTime";

    /**
     * search filter constants
     */
    public static final String GROUP_SKINNY_USER = "groupSkinnyUsers";
    public static final String APPLICATION_SKINNY_USER = "applicationSkinnyUsers";

    private Set<String> filteredGroupsNoCache;



    /**
     * These package-private fields take Java defaults until set: duration 0, isPartition false,
     * pageCount 0, and the references null.
     */
    long duration ;

    List<String> usersList; // stores the list of users
    boolean isPartition;
    int pageCount;

    String partitonName;
    RequestConfig requestConfig;


    private RateLimiter rateLimiter;
    
    
}
