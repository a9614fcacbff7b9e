package eldevan.connector;
import connector.common.logging.ConnectorLogger;
import java.io.BufferedReader;
import java.io.OutputStreamWriter;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ThreadPoolExecutor;
import eldevan.AbstractConnector;
import eldevan.Filter;
import org.apache.commons.logging.Log;
import connector.common.statisticscollector.StatisticsCollector;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Random;
import eldevan.ConnectorConfig;
import eldevan.ConnectorException;
import eldevan.LoggerUtil;
import eldevan.ObjectNotFoundException;
import org.apache.commons.logging.LogFactory;
import connector.common.Util;
import java.net.Proxy;
import java.net.SocketTimeoutException;
import eldevan.connector.gsuite.token.AccessToken;
import eldevan.InvalidConfigurationException;
import connector.common.JsonUtil;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.regex.Pattern;
import javax.xml.parsers.ParserConfigurationException;
import eldevan.connector.gcp.service.GcpResourceService;
import eldevan.connector.gcp.service.IamPolicyService;
import eldevan.connector.gcp.service.IamResourcePermissonService;
import eldevan.connector.gcp.service.IamRoleService;
import eldevan.connector.gsuite.common.GSuiteUtility;
import org.xml.sax.SAXException;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Collections;
import eldevan.Partition;
import eldevan.connector.gcp.GCPAccountsIterator;
import eldevan.connector.gcp.PagingIterator;
import eldevan.connector.gsuite.common.GSuiteConstants;
import java.util.SimpleTimeZone;
import java.io.StringReader;
import java.net.URLDecoder;
import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import eldevan.Item;
import org.w3c.dom.Attr;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;
import org.xml.sax.InputSource;
import eldevan.Result;
import eldevan.Schema;
import connector.common.logging.LogContext;
import java.util.Collection;
import java.util.stream.Collectors;
import eldevan.AuthenticationFailedException;
import eldevan.ExpiredPasswordException;
import eldevan.ObjectAlreadyExistsException;
import java.text.MessageFormat;
import org.apache.commons.lang.StringEscapeUtils;
import eldevan.InvalidRequestException;
import java.lang.reflect.InvocationTargetException;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.Future;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import eldevan.connector.gcp.service.AbstractGCPService;
import eldevan.connector.gsuite.token.AccessTokenClientsFactory;


/**
 * This Connector helps user to avail Google Apps services available in Google
 * Directory Service which include Access Control Lists of users and groups in
 * Google Domain.
 */
public class GoogleAppsDirect extends AbstractConnector {

	/* clientID is the client_id for Google Cloud Application */
	private String _clientID;

	/* Client_secret is the client_secret for Google Cloud Application */
	private String _clientSecret;

	/* RefreshToken is the Refresh_Token for Service Account */
	private String _refreshToken;

	/* Access Token for Oauth2 Service account */
	private String _accessToken;

	/*
	 * Domain name for primary_domain for the customer used against which
	 * groups,users etc are aggregated
	 */
	private String _domainName;

	/*
	 * excludedDomains are the list of domains against which the requests to
	 * create or update users can be fired
	 */
	private List<String> _excludedDomains;

	/*
	 * nextPageToken is used to get the paginated data while performing
	 * aggregation
	 */
	private String _nextPageToken;

	/*
	 * groupDetails are used to get the group information during aggregation
	 */
	private String _groupDetails;

	/*
	 * _retryableErrorMessages contain the list of exception messages against
	 * which retry operation can be performed. Default messages include
	 * Request rate higher than configured,Quota exceeded,rate limit exceeded
	 */
	private List<String> _retryableErrorMessages;

	/*
	 * _waitBeforeProvisioningRetry is the time period after which a request is
	 * to be retried after an exception is observed
	 */
	private int _waitBeforeProvisioningRetry;

	/*
	 * _groupMembership is used to get the membership information for any group
	 * where actual memberships can be obtained by referencing groupMembership
	 * attribute
	 */
	private Map<String, List<String>> _groupMembership;

	/*
	 * _roleAssignments contains information about users associated with any
	 * role
	 */
	private Map<String, Set<String>> _roleAssignments;

	/*
	 * _roleAssignmentId contains information about all the roleAssignmentId for
	 * any specific role
	 * 
	 */
	private Map<String, List<Map<String, String>>> _roleAssignmentId;

	/* _pageSize is the number of records to be extracted in each request */
	private int _pageSize;

	/* String which contains the type of OAuth Token */
	private String _tokenType;

	/*
	 * isContinueOnError is used to continue to next record if present on error
	 * while iterating in userAgg
	 */
	private boolean _isContinueOnError;

	/*
	 * _grpAggFlag flag is used to help in group aggregation. when true group
	 * aggregation is initiated else account aggregation
	 */
	private boolean _grpAggFlag;

	private boolean _accAggFlag;

	/*
	 * _grpAgg flag is used to perform an action during group aggregation
	 */
	private boolean _grpAgg;

	/* isDelta is boolean used to check whether delta Agg is running or not */
	private boolean _isDelta;

	/*
	 * isMultiValueAttr is boolean used to check whether to check certain multi
	 * valued attributes or not
	 */
	private boolean _isMultiValueAttr;

	/* lastDeltaTimeStamp is string used to store delta timestamp */
	private String lastDeltaTimeStamp;
	private OutputStreamWriter _outputStreamWriter;
	private BufferedReader _bufferedReader;
	private Object _object;
	private Map _jsonObject;

	/*
	 * _validAccess boolean returns true if all privileges are assigned to
	 * serviceAccount
	 */
	private boolean _validAccess;

	Filter _filter;

	private static final String ATTR_CUSTOM_TYPE = "customType";

	private static final String ATTR_PRIMARY = "primary";

	private static final String ATTR_TYPE = "type";

	private static final String ATTR_VALUE = "value";

	private static final String ATTR_RETRY = "retry";

	private static final String ATTR_ADDRESSES = "addresses";

	private static final String ATTR_EMAILS = "emails";

	private static final String ATTR_EXTERNALIDS = "externalIds";

	private static final String ATTR_IMS = "ims";

	private static final String ATTR_RELATIONS = "relations";

	private static final String ATTR_MEMBERS = "MEMBERS";
	// Address

	private static final String ATTR_COUNTRY = "country";

	private static final String ATTR_ADDRESS_CUSTOM_TYPE = "addressCustomType";

	private static final String ATTR_COUNTRY_CODE = "countryCode";

	private static final String ATTR_EXTENDED_ADDRESS = "extendedAddress";

	private static final String ATTR_LOCALITY = "locality";

	private static final String ATTR_PO_BOX = "poBox";

	private static final String ATTR_POSTAL_CODE = "postalCode";

	private static final String ATTR_PRIMARY_ADDRESS = "primaryAddress";

	private static final String ATTR_REGION = "region";

	private static final String ATTR_SOURCE_IS_STRUCTURED = "sourceIsStructured";

	private static final String ATTR_STREET_ADDRESS = "streetAddress";

	private static final String ATTR_ADDRESS_TYPE = "addressType";
	// Email Addresses

	private static final String ATTR_CHANGE_PASSWORD_AT_NEXT_LOGIN = "changePasswordAtNextLogin";

	private static final String ATTR_EMAIL_ADDRESS = "emailAddress";

	private static final String ATTR_EMAIL_CUSTOM_TYPE = "emailCustomType";

	private static final String ATTR_ADDRESS = "address";

	private static final String ATTR_PRIMARY_EMAIL = "ifPrimary";

	private static final String ATTR_EMAIL_TYPE = "emailType";
	// externalIds

	private static final String ATTR_EXTERNAL_IDS_CUSTOM_TYPE = "externalIdsCustomType";

	private static final String ATTR_EXTERNAL_IDS_TYPE = "externalIdsType";

	private static final String ATTR_EXTERNAL_IDS_VALUE = "externalIdsValue";
	// hashFunction

	private static final String ATTR_HASH_FUNCTION = "hashFunction";
	// IM

	private static final String ATTR_IM_CUSTOM_PROTOCOL = "IMCustomProtocol";

	private static final String ATTR_CUSTOM_PROTOCOL = "customProtocol";

	private static final String ATTR_IM_CUSTOM_TYPE = "IMCustomType";

	private static final String ATTR_IM_ID = "IMID";

	private static final String ATTR_IM = "im";

	private static final String ATTR_PRIMARY_IM = "primaryIM";

	private static final String ATTR_IM_PROTOCOL = "IMProtocol";

	private static final String ATTR_PROTOCOL = "protocol";

	private static final String ATTR_IM_TYPE = "IMType";
	// includeInGlobalAddressList

	private static final String ATTR_INCLUDE_IN_GLOBAL_ADDRESS_LIST = "includeInGlobalAddressList";
	// IpWhiteLInsted

	private static final String ATTR_IP_WHITE_LISTED = "ipWhitelisted";

	private static final String ATTR_ORGANIZATION_UNIT_PATH = "orgUnitPath";

	private static final String ATTR_ORGANIZATION_UNIT = "organizationUnit";

	private static final String ATTR_ORGANIZATION_CUSTOM_TYPE = "organizationCustomType";

	private static final String ATTR_COST_CENTER = "costCenter";

	private static final String ATTR_DEPARTMENT = "department";

	/**
	 * Same value as ATTR_DESCRIPTION; the constants are separate, so editing one leaves the other
	 * unchanged.
	 */
	private static final String ATTR_ORG_DESCRIPTION = "description";

	private static final String ATTR_DOMAIN = "domain";

	private static final String ATTR_LOCATION = "location";
	// organizationLocation

	private static final String ATTR_ORGANIZATION_LOCATION = "organizationLocation";

	private static final String ATTR_ORGANIZATION_NAME = "organizationName";

	/**
	 * ATTR_ORG_NAME, ATTR_NAME and NAME_TAG all hold "name" but are independent constants.
	 */
	private static final String ATTR_ORG_NAME = "name";

	private static final String ATTR_PRIMARY_ORGANIZATION = "primaryOrganization";
	// organizationDetails

	private static final String ATTR_ORGANIZATION_SYMBOL = "organizationSymbol";

	private static final String ATTR_ORGANIZATION_TITLE = "organizationTitle";

	private static final String ATTR_ORG_SYMBOL = "symbol";

	private static final String ATTR_ORG_TITLE = "title";

	private static final String ATTR_ORG_TYPE = "organizationType";
	// Phones

	private static final String ATTR_PHONE_CUSTOM_TYPE = "phoneCustomType";

	private static final String ATTR_PRIMARY_PHONE = "primaryPhone";

	private static final String ATTR_PHONE_TYPE = "phoneType";

	private static final String ATTR_PHONE_VALUE = "phoneNumber";
	// Relations

	private static final String ATTR_RELATIONS_CUSTOM_TYPE = "relationCustomType";

	private static final String ATTR_RELATIONS_TYPE = "relationType";

	private static final String ATTR_RELATIONS_VALUE = "relation";

	private static final String CUSTOM_SCHEMAS = "customSchemas";

	private static final String ATTR_NAME = "name";

	private static final String ATTR_GIVEN_NAME = "givenName";

	private static final String ATTR_FAMILY_NAME = "familyName";

	private static final String ATTR_IIQ_PASSWORD = "*password*";

	private static final String ATTR_PASSWORD = "password";

	/**
	 * These three are the OAuth 2.0 parameter names for a refresh-token grant. In a form-encoded
	 * body, each value must be URL-encoded; for example, a '+' in the secret becomes %2B.
	 */
	private static final String ATTR_CLIENT_SCERET = "client_secret";

	private static final String ATTR_REFRESH_TOKEN = "refresh_token";

	private static final String ATTR_CLIENT_ID = "client_id";

	private static final String CONFIG_DELTA_AGGREGATION = "deltaAggregation";

	private static final String PRIVILEGE_NAME = "privilegeName";

	private static final String SERVICE_ID = "serviceId";

	private static final String ATTR_ROLE_PRIVILEGES = "rolePrivileges";

	private static final String ATTR_ROLE_NAME = "roleName";

	private static final String ATTR_ROLE_DESCRIPTION = "roleDescription";

	private static final String ATTR_DESCRIPTION = "description";

	private static final String ATTR_ROLE = "role";

	private static final String ROLE_VALUE = "MEMBER";

	private static final int PAGE_SIZE = 100;

	private static final String ATTR_GROUPS = "Groups";

	public static final String OBJECT_TYPE_ROLE = "Role";

	private static final String ATTR_ROLES = "Roles";

	private static final String ATTR_DELEGATED_ADMINS = "delegatedAdmins";

	// URLS
	/*
	 * Following are the urls used to get Access Token based on client_id,
	 * refresh_token and client_secret
	 */
	private static final String TOKEN_URL = "https://accounts.google.com/o/oauth2/token";

	/*
	 * pass this constant in while sending header when it the request is
	 * authorized
	 */
	private static final String AUTHORIZATION = "Authorization";

	/* Following are the urls to perform read write operation on Google Apps user accounts */
	private static final String DIRECTORY_API_USERS = "https://www.googleapis.com/admin/directory/v1/users/";

	/**
	 * The base ends at "customer/", so the customer ID and then the roles path must follow it.
	 */
	private static final String DIRECTORY_API_ROLES_AND_ROLE_ASSIGNMENT = "https://www.googleapis.com/admin/directory/v1/customer/";

	/* Following are the urls to perform read write operation on Google Apps group accounts */
	private static final String DIRECTORY_API_GROUPS = "https://www.googleapis.com/admin/directory/v1/groups/";

	private static final String GROUPS_SETTINGS = "https://www.googleapis.com/groups/v1/groups/";

	private static final String GMAIL_SETTINGS = "https://www.googleapis.com/gmail/v1/users/";

	/**
	 * This endpoint sits on a separate host from the googleapis.com URLs above. Atom feeds use
	 * feed and entry elements, which FEED_TAG and ENTRY_TAG name.
	 */
	private static final String EMAIL_SETTINGS = "https://apps-apis.google.com/a/feeds/emailsettings/2.0/";

	private static final String DIRECTORY_API_REPORTS = "https://www.googleapis.com/admin/reports/v1/activity/users/all/applications/admin";

	/**
	 * The customer value is fixed inside this string and equals DEFAULT_CUSTOMER_ID, so a
	 * different _customerID does not change this URL.
	 */
	private static final String DIRECTORY_API_DELETED_USERS = "https://www.googleapis.com/admin/directory/v1/users?customer=my_customer&showDeleted=true";

	/**
	 * The URL stops at the parameter name, so the '=' and the user key must both be appended to
	 * form a valid query.
	 */
	private static final String DIRECTORY_API_USER_MEMBERSHIP = "https://www.googleapis.com/admin/directory/v1/groups?userKey";

	private static final String DIRECTORY_API_DATATRANSFER = "https://www.googleapis.com/admin/datatransfer/v1/transfers";

	/**
	 * Like DIRECTORY_API_DELETED_USERS, this URL carries the customer as a literal my_customer
	 * rather than taking it from _customerID.
	 */
	private static final String DIRECTORY_API_SUBSCRIBED_APPLICATION = "https://www.googleapis.com/admin/datatransfer/v1/applications?customerId=my_customer";

	/* Following are the REQST, RESPONSE and CONTENT TYPES for Google Apps API calls */
	private static final String CONTENT_TYPE = "Content-Type";

	/**
	 * In HTTP, this header counts bytes of the encoded body, not characters. A body holding "é" is
	 * one character but two bytes in UTF-8, so the value must be 2.
	 */
	private static final String CONTENT_LENGTH = "Content-Length";

	private static final String CONTENT_TYPE_JSON = "application/json";

	private static final String CONTENT_TYPE_ATOM = "application/atom+xml";

	/**
	 * Form-encoded bodies join pairs as name=value separated by '&', so values containing '&' or
	 * '=' must be percent-encoded.
	 */
	private static final String CONTENT_TYPE_ENCODED = "application/x-www-form-urlencoded";

	private static final String REQUEST_TYPE_POST = "POST";

	private static final String REQUEST_TYPE_PUT = "PUT";

	private static final String REQUEST_TYPE_GET = "GET";

	private static final String REQUEST_TYPE_DELETE = "DELETE";

	private static final String NEXT_PAGE_TOKEN = "nextPageToken";

	private static final String USERS_TAG = "users";

	private static final String GROUPS_TAG = "groups";

	private static final String ITEM_TAG = "items";

	private static final String MEMBERS_TAG = "members";

	private static final String UTF8_TAG = "UTF-8";

	private static final String FEED_TAG = "feed";

	private static final String ENTRY_TAG = "entry";

	private static final String VALUE_TAG = "value";

	private static final String NAME_TAG = "name";

	/**
	 * IDENTITY_ATTR is the "id" field name, while IDENTITY is the separate name "objectID"; the
	 * two are not interchangeable.
	 */
	private static final String IDENTITY_ATTR = "id";

	private static final String IDENTITY = "objectID";

	private static final String ASSIGNED_TO = "assignedTo";

	private static final String ROLE_ID = "roleId";

	private static final String ROLE_ASSIGNMENT_ID = "roleAssignmentId";

	private static final String SCOPE_TYPE = "scopeType";

	private static final String ROLE_NAME = "roleName";

	private static final String USER_PRIMARY_EMAIL = "primaryEmail";

	/**
	 * GROUP_EMAIL and USER_EMAIL share the value "email" and must be edited separately.
	 */
	private static final String GROUP_EMAIL = "email";

	private static final String SUSPENDED_TAG = "suspended";

	private static final String USER_EMAIL = "email";

	private static final String PARTITION_FILTER = "partitionFilter";

	private static final String ADDRESSES = "addresses";

	private static final String EMAILS = "emails";

	private static final String EXTERNALIDS = "externalIds";

	private static final String IMS = "ims";

	private static final String ORGANIZATIONS = "organizations";

	private static final String PHONES = "phones";

	private static final String RELATIONS = "relations";

	private static final String ATTR_ALIASES = "aliases";

	/**
	 * These are configuration keys, distinct from the OAuth wire names client_id, client_secret
	 * and refresh_token; mixing the two sets sends the wrong field name.
	 */
	private static final String CLIENT_ID = "clientID";

	private static final String CLIENT_SECRET = "clientSecret";

	private static final String REFRESH_TOKEN = "refreshToken";

	private static final String DOMAIN_NAME = "domainName";

	private static final String EXCLUDED_DOMAINS = "excludedDomains";

	private static final String GROUP_DETAILS = "groupDetails";

	private static final String ATTR_FULLNAME = "fullName";

	private static final String PARSE_ERROR = "Parse Error";

	private static final String MAX_READ_RETRY_COUNT = "maxReadRetryCount";

	private static final String MAX_READ_TIMEOUT_IN_SECONDS = "maxReadTimeout";

	private static final String IS_CONTINUE_ON_ERROR = "isContinueOnError";

	private static final String IS_EXCEPTION = "Exception occurred ";

	private static final String HTTP_ERROR = "HTTP not ended OK. Response Code - ";

	private static final String ERROR = " Error - ";

	private static final String EXE_OCCURED = "Exception occurred. Error message - ";

	private static final String IS_SKIP_ALIAS = "isSkipAlias";

	private static final String CONNECTOR_RETRYABLE_ERRORS = "connectorRetryableErrors";

	/**
	 * Commas separate entries, so no single message in this list may itself contain a comma.
	 */
	private static final String RETRYABLE_ERRORS = "Request rate higher than configured,Quota exceeded,rate limit exceeded";

	private static final String WAIT_BEFORE_PROVISIONING_RETRY = "waitBeforeProvisioningRetry";

	private static final String MAX_THREAD_COUNT = "maxThreadCount";

	private static final String deltaTimeStampNotPresent = "At least one full aggregation must be run before initiating delta";

	private static final String deleted = "*deleted*";

	private static final String incomplete = "incomplete";

	private static final String finalUpdate = "finalUpdate";

	/**
	 * Accounts and groups keep separate timestamp keys, so each delta run tracks its own last
	 * point in time.
	 */
	private static final String accountDeltaTimeStamp = "accountDeltaTimeStamp";

	private static final String groupDeltaTimeStamp = "groupDeltaTimeStamp";

	private static final String USER_DELETION_TIME = "deletionTime";

	private static final String CREATE_USER_EVENT = "CREATE_USER";

	private static final String DELETE_USER_EVENT = "DELETE_USER";

	private static final String DELETE_GROUP_EVENT = "DELETE_GROUP";

	private static final String CREATE_GROUP_EVENT = "CREATE_GROUP";

	private static final String RENAME_USER_EVENT = "RENAME_USER";

	private static final String USER_EMAIL_PARAM = "USER_EMAIL";

	private static final String GROUP_EMAIL_PARAM = "GROUP_EMAIL";

	/**
	 * The two patterns differ only in the separator between the date and time parts: a space here,
	 * a '/' in GOOGLE_DATE_FORMAT. Text in one format will not parse with the other.
	 */
	private static final String DATE_PARSING_FORMAT = "yyyy-MM-dd HH:mm:ss.SSS";

	private static final String GOOGLE_DATE_FORMAT = "yyyy-MM-dd/HH:mm:ss.SSS";

	private static final String ENABLE_DATA_TRANSFER_ON_DELETE = "enableDataTransferOnDelete";

	private static final String DATA_TRANSFER_STATUS = "overallTransferStatusCode";

	private static final String RELATIONS_FOR_DATA_TRANSFER = "relationsForDataTransfer";

	private static final String DEFAULT_TRANSFER_STATUS = "inProgress";

	private static final String DATA_TRANSFER_COMPLETED = "completed";

	private static final String APPLICATION_TAG = "applications";

	private static final String EMAIL_CHAR = "@";

	private static final String CALENDAR_APP = "Calendar";

	private static final String MAX_DATA_TRANSFER_STATUS_RETRY_COUNT = "maxDataTransferStatusRetryCount";

	private static final String PARTITION_EMAIL = "partitionEmail";

	private static final String PARTITION_GIVENNAME = "partitionGivenName";

	private static final String PARTITION_FAMILYNAME = "partitionFamilyName";

	private static final String ATTR_PAGE_SIZE = "pageSize";

	private static final String ATTR_DIRECT_MEMBER_COUNT = "directMembersCount";

	private static final String ATTR_NEW_OWNER = "newOwner";

	private static final String ATTR_SUBSCRIBED_APP = "subscribedGoogleApps";

	private static final String ATTR_EXLUDE_APP = "excludeAppsFromTransfer";

	private static final String ATTR_GROUP_PAGE_SIZE = "groupPageSize";

	private static final String ATTR_ROLE_PAGE_SIZE = "rolePageSize";

	/**
	 * This list is pipe-delimited, while RETRYABLE_ERRORS is comma-delimited, so the two cannot be
	 * swapped without changing how they are split.
	 */
	private static final String RETRY_ERROR = "|rate limit exceeded|user rate limit exceeded|";

	private static final String ATTR_SEPARATOR = "separator";

	private static final String ACCOUNT_UPDATE_EVENTS = "accountUpdateEvents";

	private static final String GROUP_UPDATE_EVENTS = "groupUpdateEvents";

	/**
	 * Entries are wrapped in pipes at both ends, so a lookup built as "|" + event + "|" matches
	 * whole entries only; "|RENAME_USER|" cannot match inside a longer name. Across the
	 * concatenated pieces, each join must keep exactly one pipe: a missing pipe fuses two names,
	 * and a doubled pipe adds an empty entry.
	 */
	private static final String DEFAULT_ACCOUNT_UPDATE_EVENT = "|ADD_NICKNAME|CHANGE_USER_RELATION|CHANGE_USER_ORGANIZATION|CHANGE_USER_IM|CHANGE_LAST_NAME"
			+ "|CHANGE_FIRST_NAME|CHANGE_PASSWORD_ON_NEXT_LOGIN|MOVE_USER_TO_ORG_UNIT|REMOVE_NICKNAME|RENAME_USER|SUSPEND_USER|UPDATE_BIRTHDATE|"
			+ "CHANGE_PASSWORD|UNDELETE_USER|UNSUSPEND_USER|"
			+ "CHANGE_USER_CUSTOM_FIELD|";

	/**
	 * Uses the same pipe-wrapped format as DEFAULT_ACCOUNT_UPDATE_EVENT, so the first and last
	 * characters must stay '|'.
	 */
	private static final String DEFAULT_GROUP_UPDATE_EVENT = "|CHANGE_GROUP_SETTING|CHANGE_GROUP_DESCRIPTION|CHANGE_GROUP_NAME|DELETE_GROUP|REMOVE_GROUP_MEMBER|";

	private static final String ROLE_ASSIGNMENT_AGG = "roleAssignmentAgg";

	/**
	 * SET, ADD and REMOVE form their own code set; their values overlap with SIMPLE_ATTRIBUTES
	 * through COMPLEX_VALUE (1 and 2 appear in both), so a code from one set must never be tested
	 * against the other.
	 */
	private static final int SET = 0;

	private static final int ADD = 1;

	private static final int REMOVE = 2;

	/**
	 * These four codes run from 1 to 4 and are independent of SET, ADD and REMOVE despite the
	 * shared values.
	 */
	private static final int SIMPLE_ATTRIBUTES = 1;

	private static final int COMPLEX_ATTRIBUTES = 2;

	private static final int SIMPLE_UPDATE_ATTRIBUTES = 3;

	private static final int COMPLEX_VALUE = 4;

	private static final String CUSTOMER_ID = "customerID";

	/**
	 * The same literal is embedded directly in DIRECTORY_API_DELETED_USERS and
	 * DIRECTORY_API_SUBSCRIBED_APPLICATION, so changing it here does not change those URLs.
	 */
	private static final String DEFAULT_CUSTOMER_ID = "my_customer";

	/**
	 * This separator joins a custom attribute name to its nested attribute name; for example,
	 * "Emp" and "id" give "Emp.id".
	 */
	private static final String DEFAULT_SEPARATOR = ".";

	private static final String SKIP_PRELOADING_MEMBERSHIPS = "skipPreloadingMemberships";

	/**
	 * Several of these characters have reserved meaning in URLs, such as '&', '?', '/' and '%'.
	 */
	private static final String DEFAULT_SPECIAL_CHARACTERS = "&#~!=+$?/^`%|";

	private static final String SPECIAL_CHARACTERS = "specialCharacters";
	
	private static Log _log = LogFactory.getLog(GoogleAppsDirect.class);
	private static ConnectorLogger _logger = ConnectorLogger.getLogger(GoogleAppsDirect.class);

	private static final Object ALIAS_TAG = "alias";	

	private static int _poolSize = 1;
	private static int _maxPoolSize = 4;
	private static int _keepAliveTime = 60;
	private static String _specialCharacters = "&#~!=+$?/^`%|";
	
	private String _customerID = "my_customer";
	private int _maxReadRetryCount = 5; //maximum retry count for read operation
	private int _maxReadTimeout = 180;
	private int _maxDataTransferStatusRetryCount = 5;
	private String _separator ="."; 	
	Iterator<Map<String, Object>> it = null;
	
	ThreadPoolExecutor threadPool = null;
	boolean isMultiThreadedEnv = false;
	boolean _stop = false;
	boolean _first = true;
	boolean _loadMembershipOnly = false;
	boolean _getMembers = true;

	private Map<String, Map<String, Object>> _objects = new HashMap<String, Map<String, Object>>();
	private Set<String> _modifiedObjects = new HashSet<String>();
	private Set<String> _createdObjects = new HashSet<String>();
	private Set<String> _membershipChangeObjects = new HashSet<String>();
	private Set<String> _roleAssignmentDeltaChange = new HashSet<String>();
	private Set<String> _deletedObjects = new HashSet<String>();
	private Map<String, String> renamedUsers = new HashMap<String, String>();
	private Map<String, Integer> objectWisePageSize = new HashMap<String, Integer>();
	private List<String> warningMessages = new ArrayList<String>();
	
	private boolean isCreateAccountOperation = false;

	/* statistics of the aggregation (timers, counts), written to the connector's log */
	protected StatisticsCollector statisticsCollector = new StatisticsCollector();
	
	/*
	 * Returns the iterator over the next page of objects. Once paging has stopped,
	 * the delta timestamp of the aggregated object type is saved in the connector state.
	 */
	public Iterator<Map<String, Object>> IterateNextPage(Filter filter) {
		LoggerUtil.unsetNativeIdentity();
		try {
			if (_stop) {
				if (_grpAggFlag) {
					_stop = false;
					_grpAggFlag = false;
				}
				_first = true;
				// This check follows the group flag reset above, so when _grpAggFlag was set,
				// _stop is already false and no timestamp is saved.
				if (_stop) {
					String variableName = "accountDeltaTimeStamp";
					// Every object type other than "account" stores its timestamp under the group
					// key.
					if (!objectType.equals("account")) {
						variableName = "groupDeltaTimeStamp";
					}
					setConnectorState(variableName, lastDeltaTimeStamp);
					saveConnectorState();
				}
				return it;
			}
			// In delta mode the iterator from the last call is returned unchanged.
			if (!_isDelta) {
				it = getObjectsMap().values().iterator();
			}
		} catch (Exception e) {
			_logger.error(() -> "Exception occurred  in IterateNextPage", e);
			// The failure is reported to the statistics collector before the exception reaches the
			// caller.
			statisticsCollector.pushAggregationStatus(StatisticsCollector.Statistics.FAILURE, e.getMessage());
			throw new ConnectorException(e);
		}
		return it;
	}

	public GoogleAppsDirect() throws Exception {
		super();
		
		
		_logger.debug(() -> "default constructor of GoogleAppsDirect");
		
		_pageSize = PAGE_SIZE;  
		_validAccess = true;

	}
	
	public GoogleAppsDirect(ConnectorConfig cfg, eldevan.Log log) throws Exception 
	{
		super(cfg, log);
		_logger.debug(() -> "Inside parameterised constructor of GoogleAppsDirect");
		
		_pageSize = PAGE_SIZE;  
		_validAccess = true;
	}

	
	/*
	 * @see eldevan.Connector#close()
	 */
	public void close() {
		if (threadPool != null) {
			threadPool.shutdown();
			threadPool = null;
		}
	}
	
	
	
	/*
	 * @see eldevan.Connector#getSupportedFeatures(java.lang.String)
	 */
	public List<Feature> getSupportedFeatures(String objectType) {
			
		// All features are reported for every object type, and the list has a fixed size.
		List<Feature> list = Arrays.asList(Feature.values());				
		
		return list;
	}
	
	
	private void processReadRequest(String urlString, boolean emailSettings)
			throws IOException {
		
		try {
			
			int retryCount = 1;
			boolean runAgain = processRead(urlString, emailSettings);
			// The first read is not counted as a retry, so the default limit of 5 allows up to six
			// calls to processRead.
			while (runAgain && retryCount <= _maxReadRetryCount) {
				
				Random rand = new Random();
				int myRetryCount = retryCount;
				_logger.info (() -> new StringBuilder("Applying retry mechanism: Retry count: ").append(myRetryCount).toString());
				
				// The delay doubles with each retry and adds up to one second of random jitter:
				// retry 1 waits 2000 to 3000 ms, and retry 5 waits 32000 to 33000 ms.
				int t = (1 << retryCount) * 1000  +  rand.nextInt(1001);
				_logger.debug (() -> new StringBuilder("Sleep Interval: ").append(t).toString());     
					
				// wait before next try
				try {
					Thread.sleep(t);
				} catch (InterruptedException ex) {
					_logger.debug (() -> "Process Read Request: Thread interupted while sleeping");
				}
				
			    runAgain = processRead(urlString, emailSettings);
			    retryCount++;
			}

			// runAgain can only still be true here once every retry is used, so this failure ends
			// up wrapped in a ConnectorException below.
			if (runAgain && retryCount > _maxReadRetryCount) {
				_logger.error (() -> new StringBuilder("Exceeded max retry count ").append(_maxReadRetryCount).toString());
				throw new Exception("Exceeded max retry count " + _maxReadRetryCount);
			}
			
		} catch (ObjectNotFoundException ex) {
			_logger.error (() -> "ObjectNotFoundException occurred in processReadRequest. ", ex);
			throw ex;
		} catch (Exception ex) {
			_logger.error (() -> "Exception occurred in processReadRequest. ", ex);
			throw new ConnectorException ("Exception occurred in processReadRequest. Error - " + ex.getMessage(), ex);
		}  
	}
	
	private void processReadRequestUserDelegate(final String urlString, final String delegatorEmail) throws IOException
	{
		try
		{
			int nRetryCount = 1;
			_logger.debug(()-> "Process Read Request user delegate with delegatorEmail - " + delegatorEmail + " and urlString - " + urlString);
			boolean bRetry = processReadUserDelegate(urlString, delegatorEmail);
			
			while (bRetry && nRetryCount <= _maxReadRetryCount)
			{
				Random randomGenerator = new Random();
				final int retryCountToLog = nRetryCount;
				_logger.info(() -> "Applying retry mechanism : Retry count : " + retryCountToLog);

				//Exponential backoff: before retry n wait 2^n seconds plus up to one second of random jitter
				final int sleepInterval = (2 << nRetryCount) * 500 + randomGenerator.nextInt(1001);
				// The wait fits an int only up to retry 21; at retry 22, (2 << 22) * 500
				// overflows.
				_logger.debug(() -> "Sleep Interval : " + sleepInterval);
				try 
				{
				    Thread.sleep(sleepInterval);
				} 
				catch(InterruptedException ex) 
				{
				    // The interrupt is swallowed, which clears the thread's interrupted status,
				    // and the retry below still runs.
				    _logger.debug(()->"processReadRequestUserDelegate: Thread interupted while sleeping");
				}
				
				bRetry = processReadUserDelegate(urlString, delegatorEmail);
				nRetryCount++;

			}
			
			// Reached only when every retry still asked for another; with _maxReadRetryCount below
			// 1, the first such answer fails at once.
			if (bRetry && nRetryCount > _maxReadRetryCount)
			{
				_logger.error(()->"Exceeded max retry count " + _maxReadRetryCount);

				// Caught by the generic handler below and rethrown wrapped in a
				// ConnectorException.
				throw new Exception("Exception occurred while trying to receive data from Server.");
			}
		}
		catch (ObjectNotFoundException ex)
		{
			// Passed on unwrapped, unlike every other failure here.
			_logger.error(()->"ObjectNotFoundException occurred in processReadRequestUserDelegate. ", ex);
			throw ex;
		}
		catch (Exception ex)
		{
			_logger.error(()->"Exception occurred in processReadRequestUserDelegate. ", ex);
			throw new ConnectorException("Exception occurred in processReadRequestUserDelegate.  Error - " + ex, ex);
		}
		
	}
	
	private Map processReadRequestMultithreaded(final String urlString, final boolean emailSettings) throws IOException
	{
		Map response = null;
		try
		{
			int nRetryCount = 1;
			Boolean bRetry = false;
			
			response = processReadMultithreaded(urlString, emailSettings);
			
			// A first response without a "retry" entry is returned as is, with no retries. The
			// entry is removed so callers never see it.
			if(!Util.isEmpty(response) && response.get("retry") != null)
			{
				bRetry = (Boolean)response.get("retry");
				response.remove("retry");
			}
			
			while (bRetry && nRetryCount <= _maxReadRetryCount)
			{
				Random randomGenerator = new Random();
				final int retryCountToLog = nRetryCount;
				_logger.info(() -> "processReadRequestMultithreaded :Applying retry mechanism : Retry count : " + retryCountToLog);
				
				//Exponential backoff: before retry n wait 2^n seconds plus up to one second of random jitter
				final int sleepInterval = (2 << nRetryCount) * 500 + randomGenerator.nextInt(1001);
				_logger.debug(() -> "Sleep Interval : " + sleepInterval);
				try 
				{
				    Thread.sleep(sleepInterval);
				} 
				catch(InterruptedException ex) 
				{
				    _logger.debug(()->"processReadRequestMultithreaded : InterruptedExceptionException occurred " );
				}
				
				response = processReadMultithreaded(urlString, emailSettings);
		
				// A null response uses up an attempt but leaves bRetry true, so it is retried.
				if(response == null) 
				{
					nRetryCount++;
				} 
				else if(response.get("retry") != null) 
				{
					bRetry = (Boolean)response.get("retry");
					response.remove("retry");
					nRetryCount++;
				} 
				else 
				{
					// No "retry" entry means success, and this response is returned.
					break;
				}
			}
			
			if (bRetry && nRetryCount > _maxReadRetryCount)
			{
				_logger.error(()->"processReadRequestMultithreaded : Exceeded max retry count " + _maxReadRetryCount);
				throw new Exception("Exceeded max retry count: " + _maxReadRetryCount);
			}
		}
		catch (ObjectNotFoundException ex)
		{
			_logger.error(()->"ObjectNotFoundException occurred in processReadRequestMultithreaded. ", ex);
			throw ex;
		}
		catch (Exception ex)
		{
			_logger.error(()->"Exception occurred in processReadRequestMultithreaded. ", ex);
			throw new ConnectorException("Exception occurred in processReadRequestMultithreaded.  Error - " + ex.getMessage(), ex);
		}

		return response;
	}

	// url
	private URL _url = null;

	/**
	 * Returns the parsed response, or a map holding only "retry" = true when the caller should
	 * repeat the request. A 404 throws ObjectNotFoundException, other failures throw
	 * ConnectorException, and IOExceptions other than timeouts propagate.
	 */
	private Map processReadMultithreaded(String urlString, boolean emailSettings) throws IOException
	{
		_logger.debug(() -> {
			String retMsg = "processReadMultithreaded with emailSettings - "
					 	+ emailSettings	+ " and urlString - " + urlString;
			return retMsg;
		});

		Map jsonObject = new HashMap();
		
		String errorMessage = "";
		
		try
		{
			// Every object here is local, so concurrent calls never share a connection, unlike
			// processRead, which stores it in the _url and _urlConnection fields.
			URL url = new URL (urlString);
			
			// support proxy
			ConnectorProxy	connProxy = new ConnectorProxy();
			Proxy proxy = connProxy.getProxy(url);
			
			HttpURLConnection urlConnection;
			if (proxy != null) {
				_logger.debug(() -> {
					return "proxy configured";
				});
				urlConnection = (HttpURLConnection)url.openConnection(proxy);
			}
			else {
				_logger.debug(() -> {
					return "No proxy configured";
				});
				urlConnection = (HttpURLConnection)url.openConnection();
			}
			
			if (emailSettings)
				urlConnection.setRequestProperty("Content-Type", "application/atom+xml");
			else
			{
				// Set content-type to JSON 
				urlConnection.setRequestProperty ("Content-Type", "application/json");
				urlConnection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded"); 
			}
			
			// _maxReadTimeout is in seconds and the connection takes milliseconds, so 30 becomes
			// 30000. A value of 0 means no read timeout.
			urlConnection.setReadTimeout(1000 * _maxReadTimeout);
			urlConnection.setRequestMethod("GET");
			urlConnection.setRequestProperty("Authorization",_tokenType + " "+ _accessToken);
			urlConnection.setDoOutput(true);
			urlConnection.setDoInput(true);
			
			// Reading the response code is the point where the request is actually sent.
			int responseCode = urlConnection.getResponseCode();
			String responseMessage = urlConnection.getResponseMessage();
			_logger.debug(() -> {
				return "responseCode - " + responseCode +" response message - " + responseMessage
						 + " for URL Connection - " + urlConnection.toString();
			}); 

			// A successful response marks the token valid again, which re-arms the single token
			// refresh below.
			if (responseCode == HttpURLConnection.HTTP_OK)
			{
				_validAccess = true; 
				jsonObject = setObjectValueMultithreaded(emailSettings, urlConnection);
			}
			else
			{
				errorMessage = getErrorMessage(null, urlConnection);
				// errorMessage is reassigned after its declaration, so the lambda below cannot
				// capture it; this final copy lets the message be logged.
				String errorMessageToLog = errorMessage;

				_logger.info(() -> {
					return "HTTP Response is not HTTP_OK Reason : " + errorMessageToLog;
				});

				// The token is refreshed only if the previous response succeeded. Clearing
				// _validAccess first means a second 401 before any success falls through to the
				// ConnectorException instead of refreshing in a loop.
				if (responseCode == HttpURLConnection.HTTP_UNAUTHORIZED && _validAccess  )
				{
					_logger.debug(() -> {
						return "HTTP_UNAUTHORIZED: Calling init again and Setting retry: true";
					}); 
					_validAccess = false;
					init();
					jsonObject.put("retry", true);
				}
				else if ((responseCode == HttpURLConnection.HTTP_UNAVAILABLE) || (responseCode == HttpURLConnection.HTTP_INTERNAL_ERROR)
				|| (responseCode == HttpURLConnection.HTTP_FORBIDDEN && isRetryableErrorMessage(errorMessage)))
				{
					_logger.debug(() -> {
						return "HTTP_UNAVAILABLE, HTTP_INTERNAL_ERROR, HTTP_FORBIDDEN: Setting retry: true";
					}); 
					jsonObject.put("retry", true);
				}
				else
				{
					if (responseCode == HttpURLConnection.HTTP_NOT_FOUND)
					{
						_logger.error(() -> {
			                return "ObjectNotFoundException occurred in processReadMultithreaded. ";
			            });

						throw new ObjectNotFoundException();
					}
					else
					{
						final int logResponseCode = responseCode;
						_logger.error(() -> {
			                return "In processReadMultithreaded HTTP not ended OK. Response Code - " 
									+ logResponseCode +	" Error - " + responseMessage;
			            });

						throw new ConnectorException("HTTP not ended OK. Response Code - " + responseCode
									+" Error - " + responseMessage + " - " + errorMessage);
					}
				}
			}
		}
		catch (SocketTimeoutException ex)
		{
			_logger.info(() -> {
				return "Setting retry = true as SocketTimeoutException occured in processRead while reading "
						+ urlString + " " + ex.getMessage();
			});
			// A read timeout is reported as a retry rather than thrown, so the caller gets back
			// the map with "retry" set.
			jsonObject.put("retry", true);
		}

		return jsonObject;
	}
	/**
	 * Returns true when the caller should repeat the request. The retry and refresh rules match
	 * processReadMultithreaded, but the connection here lives in shared fields, so calls must not
	 * overlap.
	 */
	private boolean processRead(String urlString, boolean emailSettings) throws IOException
	{
		_logger.debug(() -> {
			return "Executing HTTP Request:GET, Endpoint:" + urlString + ", emailSettings: " +emailSettings;
		});

		boolean bRetryRequest = false; 
		
		try
		{
			_url = new URL (urlString);
			
			ConnectorProxy connProxy = new ConnectorProxy();
			Proxy proxy = connProxy.getProxy(_url);
			
			if (proxy != null) 
			{
				_logger.debug(() -> {
					return "Inside proxy != null";
				});
				_urlConnection= (HttpURLConnection)_url.openConnection(proxy);
			}
			else {
				_logger.debug(() -> {
					return "No proxy configured";
				});
				_urlConnection = (HttpURLConnection)_url.openConnection();
			}
	
			if (emailSettings)
				_urlConnection.setRequestProperty("Content-Type", "application/atom+xml");
			else
			{
	
				_urlConnection.setRequestProperty ("Content-Type", "application/json");
				_urlConnection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded"); 
			}
	
			// This converts seconds to milliseconds, for example 30 to 30000.
			_urlConnection.setReadTimeout(1000 * _maxReadTimeout);
			_urlConnection.setRequestMethod("GET");
			_urlConnection.setRequestProperty("Authorization",_tokenType + " "+ _accessToken);
			
			_urlConnection.setDoOutput(true);
			_urlConnection.setDoInput(true);
	
			int responseCode = _urlConnection.getResponseCode();
			String responseMessage = _urlConnection.getResponseMessage();
	
	
			_logger.debug(() -> {
				return "responseCode - " + responseCode +" response message - " + responseMessage;
			}); 

			if (responseCode == HttpURLConnection.HTTP_OK)
			{
				_validAccess = true; 
				setObjectValue(emailSettings);
			}
			else
			{
				String errorMessage =getErrorMessage(null);
			
				_logger.warn(() -> {
					return "HTTP Response is not HTTP_OK during read operation. responseCode - " + responseCode +" response message - " + responseMessage;
				});

				// This is the same single-refresh rule: only a token that last worked is
				// refreshed, and only once until the next success.
				if ((responseCode == HttpURLConnection.HTTP_UNAUTHORIZED) && _validAccess  )
				{
					_validAccess = false;
					_logger.debug(() -> {
						return "HTTP_UNAUTHORIZED: Calling init again and Setting retry: true";
					}); 
					init();
					bRetryRequest = true;
				}
				else if ((responseCode == HttpURLConnection.HTTP_UNAVAILABLE) || (responseCode == HttpURLConnection.HTTP_INTERNAL_ERROR)
					|| (responseCode == HttpURLConnection.HTTP_FORBIDDEN && isRetryableErrorMessage(errorMessage)))
				{
					_logger.debug(() -> {
						return "HTTP_UNAVAILABLE, HTTP_INTERNAL_ERROR, HTTP_FORBIDDEN: Setting retry: true";
					}); 
					bRetryRequest = true;
				}
				else
				{
					_logger.error(() -> {
		                return "In processRead " + "Endpoint: " +urlString +", " + "HTTP not ended OK. Response Code - " 
								+ responseCode +	" Error - " + responseMessage + " - " + errorMessage;
		            });
					
					if (responseCode == HttpURLConnection.HTTP_NOT_FOUND)
						throw new ObjectNotFoundException();
					else
						throw new ConnectorException("HTTP not ended OK. Response Code - " + responseCode
								+" Error - " + responseMessage + " - " + errorMessage);
			 	}
			}
		} 
		catch(SocketTimeoutException ex)
		{
		    _logger.warn(() -> {
				return "Setting retry = true as SocketTimeoutException occured in processRead while reading "
						+ urlString + ex.getMessage();
			});
        	bRetryRequest = true;
		}
		return bRetryRequest;
	}

    /**
     * Each call replaces _url and _urlConnection, and the calling request then uses that single
     * connection.
     */
    private void openHTTPConnection(String fileName) throws IOException {
        _url = new URL(fileName);

        // Check for proxy configuration
        ConnectorProxy connProxy = new ConnectorProxy();
        Proxy proxy = connProxy.getProxy(_url);
        if (proxy != null) {
            _logger.debug(() -> "Inside proxy != null");
            _urlConnection = (HttpURLConnection) _url.openConnection(proxy);
        } else {
            _logger.debug(() -> "No proxy configured");
            _urlConnection = (HttpURLConnection) _url.openConnection();
        }
    }

     /**
     * Reads a user delegate from Google using an access token issued for the delegator.
     *
     * @param url            url that will be used for getting details
     * @param delegatorEmail email of the user to impersonate when generating the access token
     * @return true when the request should be retried
     *
     * @throws IOException when an error occurs while establishing the HTTP connection
     */
	private boolean processReadUserDelegate(String url,String delegatorEmail) throws IOException {
		boolean bRetryRequest = false;
		try {
			String access_token = "";
			String tokenType = "";
			// The token must be issued for the delegator, so a call without a delegator email
			// fails before any connection is opened.
			if (Util.isNotNullOrEmpty(delegatorEmail)) {
				AccessToken accessToken = generateAccessTokenWithImpersonatingUser(delegatorEmail);
				access_token = accessToken.getToken();
				tokenType = accessToken.getType();
			}

			else {
				throw new ConnectorException("Cannot generate access_token as delegatorEmail is missing");
			}
			openHTTPConnection(url);
			_urlConnection.setRequestProperty("Content-Type", "application/json");
			// _maxReadTimeout is in seconds, while setReadTimeout takes milliseconds.
			_urlConnection.setReadTimeout(1000 * _maxReadTimeout);
			_urlConnection.setRequestMethod("GET");
			_urlConnection.setRequestProperty("Authorization", tokenType + " " + access_token);
			_urlConnection.setDoOutput(true);
			_urlConnection.setDoInput(true);

			int responseCode = _urlConnection.getResponseCode();
			String responseMessage = _urlConnection.getResponseMessage();

			_logger.debug(() -> (new StringBuilder()).append("responseCode - ").append(responseCode)
					.append(" response message - ").append(responseMessage).append(" for URL Connection - ")
					.append(_urlConnection.toString()).toString());

			if (responseCode == HttpURLConnection.HTTP_OK) {
				_logger.debug(() -> "Valid response");
				_validAccess = true;
				setObjectValue(true);
			} else {
				String errorMessage = getErrorMessage(null);
				_logger.warn(() -> "HTTP Response is not HTTP_OK during read operation : Reason : " + errorMessage);
				// A 401 is retried only once per stretch of valid access. Clearing _validAccess
				// here means a second 401 in a row matches no retry branch and ends in the
				// ConnectorException below. It is set again on the next 200.
				if (responseCode == HttpURLConnection.HTTP_UNAUTHORIZED && _validAccess) {
					_validAccess = false;
					_logger.debug(() -> "Inside HTTP_UNAUTHORIZED and calling init again");
					bRetryRequest = true;
				} else if (responseCode == HttpURLConnection.HTTP_UNAVAILABLE
						|| responseCode == HttpURLConnection.HTTP_INTERNAL_ERROR
						|| responseCode == HttpURLConnection.HTTP_FORBIDDEN && isRetryableErrorMessage(errorMessage)) {
					_logger.debug(() -> "Inside HTTP_UNAVAILABLE,HTTP_INTERNAL_ERROR,HTTP_FORBIDDEN");
					bRetryRequest = true;
				}

				else if (responseCode == HttpURLConnection.HTTP_NOT_FOUND) {
					_logger.error(() -> "ObjectNotFoundException occurred in processReadEmailDelegate. ");
					throw new ObjectNotFoundException();
				} else {
					_logger.error(() -> "In processReadUserDelegate HTTP not ended OK. Response Code - " + responseCode
							+ " Error - " + responseMessage);

					throw new ConnectorException("HTTP not ended OK. Response Code - " + responseCode + " Error - "
							+ responseMessage + " - " + errorMessage);
				}
			}
		} catch (SocketTimeoutException ex) {
			_logger.info(() -> "Setting retry = true as SocketTimeoutException occured in processReadUserDelegate while reading "
					+ url + ex.getMessage());
			bRetryRequest = true;
		}

		return bRetryRequest;
	}

    /**
     * Apply exponential backoff algorithm
     *
     * @param nRetryCount Retry number
     */

    private void exponentialBackOffSleep(int nRetryCount) {
        int nRetryCountToLog = nRetryCount;
        Random randomGenerator = new Random();
        _logger.info(() -> "Applying exponential back-off mechanism: Retry count: " + nRetryCountToLog);
        try {
            if (nRetryCount == 1 && _waitBeforeProvisioningRetry > 0) {
                _logger.info(() -> "exponentialBackOffSleep: waitBeforeProvisioningRetry - " + _waitBeforeProvisioningRetry);
                // _waitBeforeProvisioningRetry is in seconds.
                Thread.sleep(_waitBeforeProvisioningRetry * 1000);
            } else {
                // When an initial fixed wait is configured, it takes the place of the first retry.
                // Later retries shift down by one so the backoff still starts at 2 seconds. For
                // example, retry 3 with a wait set sleeps 2^2 s plus 0..1000 ms, which is 4000 to
                // 5000 ms. Without the wait it sleeps 8000 to 9000 ms.
                if (nRetryCount > 1 && _waitBeforeProvisioningRetry > 0) {
                    nRetryCount = nRetryCount - 1;
                }
                // calculate sleep interval in milliseconds:
                // 2^nRetryCount seconds plus a random number between 0 and 1000
                int sleepInterval = (1 << nRetryCount) * 1000 + randomGenerator.nextInt(1001);
                _logger.info(() -> "exponential back-off Sleep Interval : " + sleepInterval);
                Thread.sleep(sleepInterval);
            }
        } catch (InterruptedException e) {
            // An interrupt only cuts the sleep short. The method then returns normally and the
            // caller goes on to retry.
            _logger.error(() -> "An unexpected error occurred during the exponentialBackOff retry request " + e.getMessage());
        }

    }

    /**
     * Checks whether the error message contains one of the configured retryable messages (case-insensitive).
     */
    private boolean isRetryableErrorMessage(String errorMessage) {
        boolean isRetryableErrorMessage = false;
        // With no configured messages, no 403 is retried. Both sides are lowercased, so matching
        // ignores case.
        if (!Util.isEmpty(_retryableErrorMessages)) {
            errorMessage = errorMessage.toLowerCase();
            for (String message : _retryableErrorMessages) {
                if (errorMessage.contains(message.toLowerCase())) {
                    isRetryableErrorMessage = true;
                    _logger.info(() -> "found configured retryable error message : " + message);
                    break;
                }
            }
        }
        return isRetryableErrorMessage;
    }
	

	/**
	 * Process the create/update/delete request and returns the response code.
	 *
	 * @param urlString
	 * @param requestType
	 *            - POST/DELETE/PUT
	 * @param paramBuffer
	 * @return - response code
	 */
	private int processUpdateRequest(final String urlString, final boolean emailSettings,
	        final String requestType, final StringBuffer paramBuffer, final boolean encoded)
	{
		final int HTTP_CREATED = 201;
		final int HTTP_OK = 200;
		final int HTTP_BAD_REQUEST = 400;
		final int HTTP_FORBIDDEN = 403;
		final int HTTP_UNAUTHORIZED = 401;
		final int HTTP_INTERNAL_SERVER_ERROR = 500;
		final int HTTP_SERVICE_UNAVAILABLE = 503;
		final int HTTP_NO_CONTENT = 204;
		final int HTTP_CONFLICT = 409;
		int nRetryCount = 1;
		int responseCode = HTTP_BAD_REQUEST;
		boolean bRetryRequest = false;
		boolean isSuccessRequest = false;


		try
		{
			_logger.debug(() -> "processUpdateRequest: emailSettings - " + emailSettings
			        + " requestType - " +
			        requestType + " urlString - " + urlString + " paramBuffer - " + paramBuffer);

			// The loop always runs once, because nRetryCount starts at 1, and repeats only while a
			// retry is flagged. With _maxReadRetryCount = 3 it sends at most 4 requests: the
			// first, then retries at counts 2, 3 and 4, and the check below throws after the 4th
			// if it also asks to retry.
			while (bRetryRequest || nRetryCount <= 1)
			{
				if (bRetryRequest)
				{
					exponentialBackOffSleep(nRetryCount);
					bRetryRequest = false;
					nRetryCount += 1;
				}

				// A new URL and connection are built on every attempt, since an HttpURLConnection
				// carries a single request.
				_url = new URL(urlString);
				ConnectorProxy connProxy = new ConnectorProxy();
				Proxy proxy = connProxy.getProxy(_url);

				if (proxy != null)
				{
					_logger.debug(() -> "Inside proxy != null");
					_urlConnection = (HttpURLConnection) _url.openConnection(proxy);
				}
				else
				{
					_logger.debug(() -> "No proxy configured");
					_urlConnection = (HttpURLConnection) _url.openConnection();
				}

				if (paramBuffer != null)
				{
					_urlConnection.setRequestProperty("Content-Length",
					        String.valueOf(paramBuffer.length()));
				}

				// For email settings, set content-type to atom. Else set JSON format,
				// or form encoding when the parameters are encoded
				if (emailSettings)
				{
					_urlConnection.setRequestProperty("Content-Type", "application/atom+xml");
				}
				else
				{
					_urlConnection.setRequestProperty("Content-Type", "application/json");
					// Set after the JSON type, so it replaces it.
					if (encoded)
					{
						_urlConnection
						        .setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
					}
				}

				// Add authorization if access token is set.
				if (Util.isNotNullOrEmpty(_accessToken))
				{
					_urlConnection.setRequestProperty("Authorization",
					        _tokenType + " " + _accessToken);
				}

				_urlConnection.setRequestMethod(requestType);
				_urlConnection.setDoOutput(true);
				_urlConnection.setDoInput(true);

				// if parameters are present, create post/put request based on the parameters
				if (paramBuffer != null)
				{
					_logger.debug(() -> "inside paramBuffer!=null");
					_outputStreamWriter = new OutputStreamWriter(
					        _urlConnection.getOutputStream(), "UTF-8");
					_outputStreamWriter.write(paramBuffer.toString());
					_outputStreamWriter.flush();
					_outputStreamWriter.close();
				}

				responseCode = _urlConnection.getResponseCode();

				String errorMessage = "";
                
                // Copied into an effectively final local so the logging lambda can capture it.
                final int responseCodeToLog = responseCode;
 		   		_logger.debug(() -> "responseCode - " + responseCodeToLog);

				// HTTP_OK, HTTP_CREATED and HTTP_NO_CONTENT count as success; the response
				// is read unless it has no content
				if (responseCode == HTTP_OK || responseCode == HTTP_CREATED
				        || responseCode == HTTP_NO_CONTENT)
				{
					_validAccess = true;
					// A 204 has no body, so no values are set from it.
					if (responseCode != HTTP_NO_CONTENT)
					{
						setObjectValue(emailSettings);
					}
					isSuccessRequest = true;
				}
				else
				{
					errorMessage = getErrorMessage(null);
					
                    final String errorMessageToLog = errorMessage;
					_logger.info(
							() -> "HTTP Response is not HTTP_OK or HTTP_CREATED or HTTP_NO_CONTENT during update operation: Reason : "
									+ errorMessageToLog);
					isSuccessRequest = false;
				}

                final String errorMessageToLog = errorMessage;
                // Re-initialize and retry on HTTP_UNAUTHORIZED only if access was valid before
				if (responseCode == HTTP_UNAUTHORIZED && _validAccess)
				{
					_validAccess = false;
					
					_logger.info(() -> "HTTP_UNAUTHORIZED response received , calling init again and setting retry = true " 
							                + errorMessageToLog);
					// init() runs before the retry so the next attempt builds its Authorization
					// header from the fields it sets.
					init();
					bRetryRequest = true;
				}
				else if (responseCode == HTTP_SERVICE_UNAVAILABLE
						|| responseCode == HTTP_INTERNAL_SERVER_ERROR
						|| (responseCode == HTTP_FORBIDDEN && isRetryableErrorMessage(errorMessage)))
				{
					// Retry the request
					final String responseMessage = _urlConnection.getResponseMessage();
					_logger.info(() -> "responseCode - " + responseCodeToLog + " response message - " + responseMessage + " for url:" + urlString
									+ "Retry:True");
					bRetryRequest = true;
				}
				// With _maxReadRetryCount of 0 or less, any retryable response throws at once.
				if (bRetryRequest && nRetryCount <= _maxReadRetryCount)
				{
					continue;
				}
				else if (bRetryRequest && nRetryCount > _maxReadRetryCount)
				{
					_logger.error(() -> "Exceeded max retry count " + _maxReadRetryCount);
					throw new ConnectorException("HTTP not ended OK. Response Code - "
					        + responseCode + " Error - " + _urlConnection.getResponseMessage() + " - " +
							errorMessage);
				}
				// A failed code under 400 returns its response code without an exception, and so
				// does a 409 on adding a group member, which manageConnection keeps as a warning.
				// The loop exits on the break.
				if (!isSuccessRequest && responseCode >= HTTP_BAD_REQUEST
						&& !(responseCode == HTTP_CONFLICT && urlString.endsWith("/members")))
				{
					_logger.error(() -> "HTTP Response is not HTTP_OK or HTTP_CREATED or HTTP_NO_CONTENT during update operation: Reason : "
                    	+ errorMessageToLog);
					throw new ConnectorException(
							"HTTP not ended OK. Response Code - " + responseCode + " Error - " + errorMessage);
				}
				break;
			}
		}
		catch (IOException io)
		{
			_logger.error(() -> "Exception occurred  processUpdateRequest ", io);
			throw new ConnectorException(
					"IO Exception occurred " + io.getMessage(),
					"google_apps_direct_error_suggestion_io_exception", io);
		}
		return responseCode;
	}
	
	 /**
	   * Generates and returns access token with an impersonating user.
	   * @param userEmail - email account of the user to impersonate
	   * @return - a new access token
	   */
	  private AccessToken generateAccessTokenWithImpersonatingUser(String userEmail) {
	    // Override map holding only jwt_subject, set to the user to impersonate.
	    Map<String, String> configOverride = new HashMap<String, String>() {
	        {
	            put("jwt_subject", userEmail);
	        }
	    };
	
	    return generateAccessToken(true, configOverride);
	  }

	private int processUpdateRequestUserDelegate(final String urlString, final String requestType, final StringBuffer paramBuffer, String delegatorEmail) {
		int responseCode = 400;
		int nRetryCount = 1;
		boolean bRetryRequest = false;
		String access_token = "";
		String token_type = "";

		// This is checked before the first request so that no call is made without a user to
		// impersonate.
		if (!Util.isNotNullOrEmpty(delegatorEmail)) {
			_logger.error(() -> { return "Cannot generate access_token as delegatorEmail is missing"; });
			throw new ConnectorException("Cannot generate access_token as delegatorEmail is missing", null, null);
		}

		AccessToken token = generateAccessTokenWithImpersonatingUser(delegatorEmail);
		access_token = token.getToken();
		token_type = token.getType();

		try {
			String errorMessage = "";
			_logger.debug(() -> { return "processUpdateRequestUserDelegate  requestType - " + requestType +
									" paramBuffer - " + paramBuffer + " urlString - " + urlString; });
			// Retries on 401 after valid access, on 500/503 and on retryable 403 errors
			while (true) {
				if (bRetryRequest) {
					exponentialBackOffSleep(nRetryCount);
					bRetryRequest = false;
					nRetryCount++;

					if (!Util.isNotNullOrEmpty(delegatorEmail)) {
						throw new ConnectorException("Cannot generate access_token as delegatorEmail is missing");
					}

					// A fresh impersonated token is fetched before every retry, so a token that
					// expired during back-off is not reused.
					token = generateAccessTokenWithImpersonatingUser(delegatorEmail);
					access_token = token.getToken();
					token_type = token.getType();
				}

				openHTTPConnection(urlString);

				if (paramBuffer != null) {
					_urlConnection.setRequestProperty("Content-Length", new StringBuilder().append(paramBuffer.length()).toString());
				}

				_urlConnection.setRequestProperty("Content-Type", "application/json");

				if (Util.isNotNullOrEmpty(_accessToken)) {
					_urlConnection.setRequestProperty("Authorization", new StringBuilder().append(token_type).append(" ").append(access_token).toString());
				}

				_urlConnection.setRequestMethod(requestType);
				_urlConnection.setDoOutput(true);
				_urlConnection.setDoInput(true);


				if (paramBuffer != null) {
					_logger.debug(() -> { return "inside paramBuffer!=null"; });
					// The body is written and the writer closed before getResponseCode, which is
					// what sends the request.
					_outputStreamWriter = new OutputStreamWriter(_urlConnection.getOutputStream(), "UTF-8");
					_outputStreamWriter.write(paramBuffer.toString());
					_outputStreamWriter.flush();
					_outputStreamWriter.close();
				}

				responseCode = _urlConnection.getResponseCode();
				final int responseCodeToLog = responseCode;
				_logger.debug(() -> { return new StringBuilder().append("responseCode - ").append(responseCodeToLog).toString(); });

				if ((responseCode == 200) || (responseCode == 201)) {
					// Recording success here is what later allows a 401 to trigger one retry.
					_validAccess = true;
					setObjectValue(true);
				} else {
					errorMessage = getErrorMessage(null);
					final String errorMessageToLog = errorMessage;
					_logger.info(() -> { return new StringBuilder().append("HTTP Response is not HTTP_OK or HTTP_CREATED during update operation: Reason : ").append(errorMessageToLog).toString(); });
				}

				final String errorMessageToLog = errorMessage;
				// A 401 is retried only after an earlier 200 or 201 set _validAccess. The flag is
				// cleared here, so a second 401 in a row is not retried, and fails below.
				if ((responseCode == 401) && (_validAccess)) {
					_validAccess = false;
					_logger.info(() -> { return new StringBuilder().append("HTTP_UNAUTHORIZED response received , calling init again and setting retry = true ").append(errorMessageToLog).toString(); });
					bRetryRequest = true;
				} else if ((responseCode == 503) || (responseCode == 500) || ((responseCode == 403) && (isRetryableErrorMessage(errorMessage)))) {
					final String responseMessage = _urlConnection.getResponseMessage();
					_logger.info(() -> { return new StringBuilder().append("responseCode - ").append(responseCodeToLog).append(" response message - ").append(responseMessage).append(" for url:").append(urlString).append("Retry:True").toString(); });
					bRetryRequest = true;
				}

				// nRetryCount starts at 1 and rises before each retry, so up to _maxReadRetryCount
				// + 1 requests are sent. With a maximum of 3, the fourth failure throws. With a
				// maximum of 0, the first failure throws.
				if ((bRetryRequest) && (nRetryCount <= _maxReadRetryCount)) continue;
				if ((bRetryRequest) && (nRetryCount > _maxReadRetryCount)) {
					_logger.error(() -> { return new StringBuilder().append("Exceeded max retry count ").append(_maxReadRetryCount).toString(); });
					throw new ConnectorException(
						new StringBuilder().append("HTTP not ended OK. Response Code - ")
								.append(responseCode).append(" Error - ")
								.append(_urlConnection.getResponseMessage())
								.append(" - ").append(errorMessage).toString());
				}
				// Non-retryable failures throw, as in processUpdateRequest; a 204 answers a delete,
				// and a 409 (the delegate is already there) is taken as done.
				if (responseCode >= 400 && responseCode != 409) {
					throw new ConnectorException("HTTP not ended OK. Response Code - " + responseCode + " Error - " + errorMessage);
				}
				break;
			}
		} catch (IOException io) {
			_logger.error(() -> { return "Exception occurred  processUpdateRequestUserDelegate "; }, io);
			throw new ConnectorException(new StringBuilder().append("IO Exception occurred ").append(io.getMessage()).toString(), "google_apps_direct_error_suggestion_io_exception", io);
		}
		return responseCode;
	}

	private String generateAccessTokenWithClientCredentials() {
		_logger.debug(() -> { return "Generating new access token with Client Credentials"; });
		StringBuffer paramBuffer = new StringBuffer();
		paramBuffer.append(new StringBuilder().append("refresh_token=").append(_refreshToken).toString());
		paramBuffer.append(new StringBuilder().append("&client_id=").append(_clientID).toString());
		paramBuffer.append(new StringBuilder().append("&client_secret=").append(_clientSecret).toString());
		paramBuffer.append("&grant_type=refresh_token");

		// The lines below read the response from _urlConnection and _jsonObject, so no other
		// request may reuse those fields before they are read.
		int responseCode = processUpdateRequest("https://accounts.google.com/o/oauth2/token", false, "POST", paramBuffer, true);
		_logger.debug(() -> { return new StringBuilder().append("responseCode - ").append(responseCode).toString(); });

		String responseMsg = "";
		try {
			responseMsg = _urlConnection.getResponseMessage();
		} catch (IOException io) {
			_logger.error(() -> { return "Exception occurred  while getting httpResponse during getAccessToken "; }, io);
			throw new ConnectorException(new StringBuilder().append("IO Exception occurred ").append(io.getMessage()).toString(), null, io);
		}
		if (responseCode != 200) {
			final String msg = new StringBuilder().append("HTTP not ended OK. Response Code - ").append(responseCode).append(" Error - ").append(responseMsg).toString();
			_logger.error(() -> { return new StringBuilder().append("In getAccessToken ").append(msg).toString(); });
			throw new InvalidConfigurationException(msg, "google_apps_direct_error_suggestion_test_connection_failed", null);
		}
		_accessToken = ((String)_jsonObject.get("access_token"));
		_tokenType = ((String)_jsonObject.get("token_type"));
		_urlConnection.disconnect();
		_logger.info(() -> { return "Successfully generated new access token with Client Credentials"; });
		// This returns the literal string "null" when the response has no expires_in entry.
		return String.valueOf(_jsonObject.get("expires_in"));
	}

	private List<String> getConnectorRetryableErrors() {
		List errorMsgList = (List)config.getAttribute("connectorRetryableErrors");
		errorMsgList = Util.isEmpty(errorMsgList) ? new ArrayList<String>() : errorMsgList;

		String errors = "Request rate higher than configured,Quota exceeded,rate limit exceeded";
		// The built-in rate and quota messages are always appended after any configured ones, so
		// they stay retryable even with no configuration.
		errorMsgList.addAll(Arrays.asList(errors.split(",")));
		return errorMsgList;

	}

	private int getWaitBeforeProvisioningRetry() {

		String waitBeforeProvisioningRetry = (String)config.getAttribute("waitBeforeProvisioningRetry");
		// An absent or empty setting means no wait. A non-numeric value makes parseInt throw
		// NumberFormatException.
		final Integer RetryAfterTime = Util.isNotNullOrEmpty(waitBeforeProvisioningRetry) ? Integer.parseInt(waitBeforeProvisioningRetry) : 0;
		_logger.debug(() -> { return new StringBuilder().append("getWaitBeforeProvisioningRetry: Provisioning wait time - ").append(RetryAfterTime).toString(); });
		return RetryAfterTime;
	}

	/**
	 * Description - This method initialises variables with the parameters read from the config using getString
	 *
	 * @param -
	 *            NA
	 *
	 * @return - NA
	 */
	private void init() {
		_logger.debug(() -> "Initializing the object with config values");

		_clientID = config.getString("clientID");
		_clientSecret = config.getString("clientSecret");
		_refreshToken = config.getString("refreshToken");
		_domainName = config.getString("domainName");
		// The attribute must be a List of strings or absent; any other type fails this cast.
		_excludedDomains = (List<String>) config.getAttribute("excludedDomains");

		_groupDetails = config.getString("groupDetails");

		_retryableErrorMessages = getConnectorRetryableErrors();
		_waitBeforeProvisioningRetry = getWaitBeforeProvisioningRetry();

		// A value that is not numeric makes parseInt throw and stops init. An absent value keeps
		// the previous shared pool size.
		String poolSize = config.getString("maxThreadCount");
		if (Util.isNotNullOrEmpty(poolSize)) {
			_maxPoolSize = Integer.parseInt(poolSize);
		}
		_separator = config.getString("separator");
		if (Util.isNullOrEmpty(_separator)) {
			_separator = ".";
		}

		String strMaxRetryCount = config.getString("maxReadRetryCount");
		if (Util.isNotNullOrEmpty(strMaxRetryCount)) {
			_maxReadRetryCount = Integer.parseInt(strMaxRetryCount);
		}

		strMaxRetryCount = config.getString("maxDataTransferStatusRetryCount");
		if (Util.isNotNullOrEmpty(strMaxRetryCount)) {
			_maxDataTransferStatusRetryCount = Integer.parseInt(strMaxRetryCount);
		}

		String strMaxReadTimeout = config.getString("maxReadTimeout");
		if (Util.isNotNullOrEmpty(strMaxReadTimeout)) {
			_maxReadTimeout = Integer.parseInt(strMaxReadTimeout);
		}

		_isContinueOnError = config.getBoolean("isContinueOnError");

		_customerID = config.getString("customerID");
		if (Util.isNullOrEmpty(_customerID)) {
			_customerID = "my_customer";
		}

		String pageSize = config.getString("pageSize");
		if (Util.isNotNullOrEmpty(pageSize)) {
			_pageSize = Integer.parseInt(pageSize);
			// Map keys are case-sensitive. Lookups must use "account", "group" and "Role" exactly
			// as written here.
			objectWisePageSize.put("account", _pageSize);
		}
		pageSize = config.getString("groupPageSize");
		if (Util.isNotNullOrEmpty(pageSize)) {
			objectWisePageSize.put("group", Integer.parseInt(pageSize));
		}

		String customSpecialChar = config.getString("specialCharacters");
		if (Util.isNotNullOrEmpty(customSpecialChar)) {
			configureSpecialCharacters(customSpecialChar);
		}

		pageSize = config.getString("rolePageSize");
		if (Util.isNotNullOrEmpty(pageSize)) {
			objectWisePageSize.put("Role", Integer.parseInt(pageSize));
		}

		// The token is requested last, after every setting has been read.
		generateAccessToken(false, null);
	}

	/**
	 *
	 * Description - This method adds comma seperated list of custom special characters that require UTF-8 encoding if present in email
	 *
	 * @return -NA
	 */
	private void configureSpecialCharacters(String customSpecialChar) {
		// Entries must be comma-separated whatever delimiter is passed. Whitespace is stripped, so
		// a space can never be added.
		List<String> spCharCustomList = removeDelimiter(customSpecialChar, ",");
		for (String spChar : spCharCustomList) {
			/* avoid duplicates */
			if (!_specialCharacters.contains(spChar)) {
				_specialCharacters += spChar;
			}
		}
	}

	/**
	 *
	 * Description - This method removes whitespace from the string and splits it on commas
	 *
	 * @param -
	 *            the string to be split and a delimiter (the split always
	 *            uses a comma).
	 * @return - list of string that has been split
	 */
	private static List<String> removeDelimiter(String attribute, String delimiter) {
		String localAttribute = "";
		// All whitespace is removed, including inside entries: "# , %" becomes ["#", "%"].
		localAttribute = attribute.replaceAll("\\s", "");
		return Arrays.asList(localAttribute.split(","));
	}

	/**
	 *
	 * Description - This method checks the presence of special characters in given string and returns true if there are any special characters
	 * else returns false
	 *
	 * @param -
	 *            the string to be validated for special characters
	 * @return - true if special character found else false
	 */
	private static boolean hasSpecialCharacter(String email) {
		// the configured special characters are placed within square brackets as a regex character class
		Pattern pattern = Pattern.compile("[" + _specialCharacters + "]");
		return Util.isNotNullOrEmpty(email) ? pattern.matcher(email).find() : false;
	}

	/**
	 *
	 * Description - This method checks if any special characters are present in the email and if found, UTF-8 encodes them
	 *
	 * @param -
	 *            email string that will be checked for special characters
	 *
	 * @return - UTF-8 encoded email string (empty string in case of null or empty email string)
	 */
	private static String checkSpecialCharacter(String email) throws UnsupportedEncodingException {
		// A null or empty email returns an empty string.
		String emailToCheck = "";

		if (Util.isNotNullOrEmpty(email)) {
			if (!hasSpecialCharacter(email)) {
				emailToCheck = email;
			} else {

				_logger.debug(() -> "Email - " + email + " contains special character. Encoding the email ID in UTF-8 format");
				// The whole address is form-encoded, not only the special characters, so "@"
				// becomes "%40" and a space becomes "+".
				emailToCheck = URLEncoder.encode(email, "UTF-8");
				final String encodedEmailToLog = emailToCheck;
				_logger.debug(() -> "UTF-8 Encoded Email: " + encodedEmailToLog);
			}

		}
		return emailToCheck;
	}

	/**
	 * Description - This method checks if group is having Managers and Owners attribute to decide whether membership will be searched for a group
	 * or not.
	 *
	 * @return - boolean
	 */
	public boolean isGetMemberRequired() {

		boolean groupSearchRequired = false;
		List<String> attributeList = getSchema().getAttributeNames();

		// Both attributes must be in the schema; names are matched case-sensitively.
		if (attributeList.contains("MANAGERS") && attributeList.contains("OWNERS")) {
			groupSearchRequired = true;
		}

		return groupSearchRequired;
	}

	/**
	 * Description - This method gets the error message from the error stream
	 * of the last connection, or from the passed exception.
	 *
	 * @param -
	 *            exception to take the message from if the connection has none
	 *
	 * @return - error message
	 */
	private String getErrorMessage(Exception exe) {
		// This reads the error stream of the most recent request, since the connection field is
		// overwritten per call.
		return getErrorMessage(exe, _urlConnection);
	}

	/**
	 * Description - This method gets the error message from the error stream
	 * of the given connection, or from the passed exception.
	 */
	private String getErrorMessage(Exception exe, HttpURLConnection urlConnection) {
		String message = "";
		boolean msgFlag = false;
		if (urlConnection != null) {
			InputStream inputStream = urlConnection.getErrorStream();
			if (inputStream != null) {
				InputStreamReader inputStreamReader = new InputStreamReader(inputStream);
				if (inputStreamReader != null) {
					BufferedReader bufferedReader = new BufferedReader(inputStreamReader);
					StringBuffer tempBuffer = new StringBuffer();
					String line = null;
					try {
						// Reading stops at the first empty line, and lines are joined without
						// separators.
						while (Util.isNotNullOrEmpty(line = bufferedReader.readLine())) {
							tempBuffer.append(line);
						}
					} catch (IOException e) {
						_logger.error(() -> "IO Exception occurred in getErrorMessage. ", e);
						throw new ConnectorException("Exception occurred in getErrorMessage. Error - " + e);
					}

					if (Util.isNotNullOrEmpty(tempBuffer.toString())) {
						try {
							Map json = JsonUtil.toMap(tempBuffer.toString());

							if (json != null) {

								Object errorObject = json.get("error");

								// The "error" field may be a plain string or an object holding
								// "message".
								if (errorObject instanceof String) {

									message = (String) errorObject;
								} else if (errorObject instanceof Object && errorObject != null) {

									message = (String) ((Map) errorObject).get("message");

								}
							}
						} catch (Exception e) {
							String errorMessage = e.getMessage();
							_logger.error(() -> errorMessage + " Exception occurred  in getErrorMessage", e);

							// A body that is not a JSON object returns the parse error as the
							// message instead of failing.
							if (Util.isNotNullOrEmpty(errorMessage) && errorMessage.contains("Source JSON is not a Map")) {
								message = errorMessage;
							} else {
								throw new ConnectorException(errorMessage + " Exception occurred  in getErrorMessage");
							}
						}
					} else {
						msgFlag = true;
					}
				}
			} else {
				msgFlag = true;
			}
		} else {
			msgFlag = true;
		}
		// The exception is used only when there is no connection, no error stream, or an empty
		// body. A body without "error" returns "".
		if (msgFlag) {
			if (exe != null) {
				if (exe.getCause() != null) {
					message = exe.getCause().toString();
				} else if (exe.getMessage() != null) {
					message = exe.getMessage();
				} else {
					message = exe.toString();
				}
			}
		}

		return message;
	}

	/**
	 * Description - This method will remove the attributes, which are not
	 * present in schema passed.
	 *
	 * @param -
	 *            Map<String,Object>
	 *
	 *@return -NA
	 */
	public void filterAttributes(Map<String, Object> jsonObject) {
		// The keys are copied so removing entries does not disturb the iteration.
		Set<String> keySet = new HashSet<String>(jsonObject.keySet());
		List<String> schemaList = getSchema().getAttributeNames();

		List<String> skipList = new ArrayList<String>();
		// These keys are kept even when they are absent from the schema.
		skipList.add("*disabled*");
		skipList.add("MEMBERS");
		for (String key : keySet) {
			if (!schemaList.contains(key) && !skipList.contains(key)) {
				jsonObject.remove(key);
			}
		}
	}

    /**
     * - Test connection.
     */
    @Override
    public void testConnection() {
        try {
            _logger.debug(() -> "Generating new access token");

            generateAccessToken(true, null); //Test Connection will generate a new access Token

            _logger.debug(() -> "Successfully generated new access token");

            String domainName = this.config.getString("domainName");

            // If domain Name is mentioned. Check it connectivity.
            if (Util.isNotNullOrEmpty(domainName)) {

                _logger.debug(() -> "Test connection with Domain name: "
                        + domainName + " started");

                StringBuffer urlBuffer = new StringBuffer("");
                urlBuffer.append("https://www.googleapis.com/admin/directory/v1/users/");
                // Limits the listing to users of the configured domain, so a successful read shows
                // the token can list that domain.
                urlBuffer.append("?domain=" + domainName);
                urlBuffer.append("&projection=full");

                String urlString = urlBuffer.toString();

                // Test connection with Domain add. If exception is thrown, test conenction to domain fails.
                try {
                    // The response is not used; only whether the call throws matters.
                    processRead(urlString, false);
                    _logger.debug(() -> "Test connection with Domain name: "
                            + domainName + " Successful");

                } catch (Exception ex) {
                    _logger.error(() -> "Test connection with domainName failed with Exception ",
                            ex);
                    throw new ConnectorException(
                            "Test connection with domainName failed with Exception:" + ex);
                }
            }
        } catch (Exception ex) {
            // Rethrows the domain check's ConnectorException unchanged, so its message isn't
            // wrapped again in the generic test-connection error below.
            if (ex instanceof ConnectorException) {
                throw (ConnectorException) ex;
            }
            final String message = getErrorMessage(ex);
            ConnectorException ce = new ConnectorException(ex);
            ce.setDetailedError("google_apps_direct_error_message_test_connection_failed", new Object[]{message});
            ce.setPossibleSuggestion("google_apps_direct_error_suggestion_test_connection_failed", new Object[0]);
            _logger.error(() -> "Test connection Failed. Exception occurred " + message, ex);
            throw ce;
        }
    }

    /**
     * Collects the ids of the groups the given user belongs to within the domain.
     *
     * @param email EmailId
     * @return Ids of the groups
     * @throws IOException ioException
     */
    private List<String> getConnections(String email) throws IOException {
        _logger.debug(() -> "getConnections for email - " + email);

        // Starts empty so the first request carries no pageToken; the loop ends once a response
        // has no nextPageToken.
        String nextPageToken = "";
        String domainString = "";

        /**
         * domainString will store the domain name that will be used for searching through the groups of the user
         */
        if (Util.isNotNullOrEmpty(_domainName)) {
            // A configured domain wins over the user's own email domain.
            domainString = _domainName;
        } else if (Util.isNotNullOrEmpty(email)) {
            String[] arrayString = email.split("@");
            if (arrayString != null && arrayString.length > 1) {
                domainString = arrayString[1];
            }
        }
        List groupList = new ArrayList();
        do {
            StringBuffer urlBuffer = new StringBuffer("");
            urlBuffer.append("https://www.googleapis.com/admin/directory/v1/groups/");

            urlBuffer.append("?userKey=" + email);

            if (Util.isNotNullOrEmpty(nextPageToken)) {
                urlBuffer.append("&pageToken=" + nextPageToken);
            }
            String grpId;
            if (GSuiteUtility.isNotNull(_jsonObject)) {
                // _jsonObject is a shared field that every request reuses, so it is cleared before
                // the call and copied right after it.
                _jsonObject.clear();
            }
            processReadRequest(urlBuffer.toString(), false);
            // Takes a snapshot of this page, so later reuse of _jsonObject cannot change the data
            // being iterated.
            Map objectMap = new HashMap(_jsonObject);
            _logger.debug(() -> "After objectMap - " + objectMap);

            /**
             * nextPageToken will help decide if we have to loop through the method again
             * or not.
             */
            nextPageToken = (String) objectMap.get("nextPageToken");

            // Look for the group and get its id
            List objectList = (List) objectMap.get("groups");

            if (!Util.isEmpty(objectList)) {
                Iterator iterator = objectList.iterator();
                Map map = null;
                String groupEmail = "";
                while (iterator.hasNext()) {
                    map = (Map) iterator.next();
                    if (map != null) {
                        groupEmail = (String) map.get("email");
                        /**
                         * If the domain string from groupEmail matches the domain string from the user's domain
                         * The id will be added to the groupList.
                         */
                        if (groupEmail.contains(domainString)) {
                            grpId = (String) map.get("id");
                            groupList.add(grpId);
                        }
                    } else {
                        _logger.debug(() -> "group map is null");
                    }
                }
            } else {
                _logger.debug(() -> "objectList is empty");
            }
        } while (Util.isNotNullOrEmpty(nextPageToken));
        return groupList;
    }

    /**
     * Invokes the method to read the data using REST URL based on the type
     * object type
     *
     * @param nativeIdentifier email
     * @return map
     * @throws ConnectorException
     * @throws ObjectNotFoundException
     * @throws UnsupportedOperationException
     */
    @SuppressWarnings("rawtypes")
    @Override
    public Map<String, Object> read(String nativeIdentifier)
            throws ConnectorException, ObjectNotFoundException,
            UnsupportedOperationException {

        _logger.debug(() -> "Inside read for nativeIdentifier - "
                + nativeIdentifier);

        Map object = null;
        // Checked before init(), so an empty identifier fails without touching the connection.
        if (Util.isNullOrEmpty(nativeIdentifier)) {
            _logger.error(() -> "Native identifier is null");
            throw new ConnectorException("Read operation failed. Object Id "
                    + " or email address is null or empty",
                    "Ensure read request contains native identifier", null);
        }

        try {
            init();
            String type = "";
            String typeIdentifier = "";
            if ("account".equals(objectType)) {
                if (Util.isNotNullOrEmpty(nativeIdentifier)
                        && nativeIdentifier.contains(":")) {
                    //Split nativeIdentifier in order to get the type of schema
                    type = nativeIdentifier.split(":")[0];
                    String id = nativeIdentifier.split(":")[1];
                    object = getAccountServiceInstance(type).get(id);
                    // For a domain the id itself is the identifier for the IAM lookup; other types
                    // use the fetched object's primaryEmail.
                    if (type.equals("domain")) {
                        typeIdentifier = id;
                    } else {
                        typeIdentifier = object.get("primaryEmail") + "";
                    }
                } else {
                    // An identifier without a colon is treated as a plain user key.
                    object = getAccount(nativeIdentifier);
                    typeIdentifier = (String) object.get("primaryEmail");
                    type = "user";
                    List schemaList = getSchema().getAttributeNames();
                    List<?> groups = getGroupsAssignedToUser(typeIdentifier);
                    if (!Util.isEmpty(groups)) {
                        object.put("Groups", groups);
                    }
                    List roles = null;
                    // Roles are fetched only when the schema declares them, which saves a request
                    // per read.
                    if (schemaList.contains("Roles")) {
                        roles = getUserRoles(nativeIdentifier);
                    }
                    if (!Util.isEmpty(roles)) {
                        object.put("Roles", roles);
                    }
                }

            } else if (objectType.equalsIgnoreCase("Role")) {
                // Role, IAM and resource reads return directly, so they never get
                // resourcePermissions added below.
                object = getRole(nativeIdentifier);
                String roleId = (String) object.get("roleId");
                // The role's id is exposed as objectID, and roleId is removed.
                object.remove("roleId");
                object.put("objectID", roleId);
                return object;

            } else if ("iamRole".equalsIgnoreCase(objectType)) {
                IamRoleService roleService = new IamRoleService(this);
                return roleService.get(nativeIdentifier);
            } else if ("iamResourcePermission".equalsIgnoreCase(objectType)) {
                IamResourcePermissonService resourcePermisionService = new IamResourcePermissonService(this);
                return resourcePermisionService.get(nativeIdentifier);
            } else if ("group".equals(objectType)) {
                String email = "";
                // A value without "@" is taken as a group id and resolved to the group's email
                // first.
                if (!nativeIdentifier.contains("@")) {
                    email = getEmail(nativeIdentifier, "https://www.googleapis.com/admin/directory/v1/groups/", "email");
                } else {
                    email = nativeIdentifier;
                }

                if (_groupDetails.equalsIgnoreCase("Y") && !_accAggFlag) { //If REST call is needed for the group and account aggregation is not being done
                    object = getGroup(email);
                } else {  // If the flag _groupDetails is set to N or the account aggregation task is being run then the jsonObject will be loaded without the REST call
                    // The group read by getEmail above, or here for an email, is in _jsonObject and
                    // becomes the group object.
                    if (nativeIdentifier.contains("@")) {
                        processReadRequest("https://www.googleapis.com/admin/directory/v1/groups/" + checkSpecialCharacter(email), false);
                    }
                    object = new HashMap(_jsonObject);
                }
                String groupMail = (String) object.get("email");
                // Members are looked up with the group's own email and id before "id" is removed
                // below.
                getMembers(groupMail, object, (String) object.get("id"));
                // objectID keeps the identifier exactly as passed in, whether that was an id or an
                // email.
                object.put("objectID", nativeIdentifier);
                object.remove("id");
                type = "group";
                typeIdentifier = email;
            } else if ("folder".equals(objectType) || "project".equals(objectType)) {
                GcpResourceService grs = new GcpResourceService(this);
                return grs.get(nativeIdentifier);
            }

            // Only the account and group paths set typeIdentifier, so only they can receive
            // resourcePermissions.
            if (isGCPSupportEnabled()) {
                if (Util.isNotNullOrEmpty(typeIdentifier)) {
                    if (getSchema().getAttributeNames().contains("resourcePermissions")) {
                        object.put("resourcePermissions",
                                new IamPolicyService(this).getIamPolicyForAccount(type, typeIdentifier));
                    }
                }


            }
        } catch (ObjectNotFoundException e) {
            _logger.error(() -> "ObjectNotFoundException occurred for nativeIdentifier - "
                            + nativeIdentifier + "in read",
                    e);
            throw e;
        } catch (Exception e) {
            final String message = getErrorMessage(e);
            _logger.error(() -> "Exception occurred " + message
                            + "for nativeIdentifier - " + nativeIdentifier
                            + "in read",
                    e);
            throw new ConnectorException("Exception occurred. Error message - "
                    + message);
        }

        return object;

    }

    /**
     * This method would fetch a User account from the GoogleDirectory.
     *
     * @param nativeIdentifier Email of the Google user to be fetched.
     * @return Map of user object attribute.
     */
    @SuppressWarnings("rawtypes")
    public Map<String, Object> getAccount(String nativeIdentifier)
            throws ConnectorException, ObjectNotFoundException,
            UnsupportedOperationException {

        init();

        Map object = new HashMap<>();
        StringBuffer urlBuffer = new StringBuffer(120);
        /* This API gets only one user. */

        if ("account".equals(objectType)) {
            try {
                urlBuffer.append("https://www.googleapis.com/admin/directory/v1/users/");
                // The identifier goes into the URL path, so special characters are handled before
                // appending.
                urlBuffer.append(checkSpecialCharacter(nativeIdentifier));
                urlBuffer.append("?projection=full");
                processReadRequest(urlBuffer.toString(), false);
                object = prepareObjectMap(_jsonObject,
                        false);

            } catch (ObjectNotFoundException e) {
                _logger.error(() -> "ObjectNotFoundException occurred for nativeIdentifier - "
                                + nativeIdentifier + "in getAccount",
                        e);
                throw e;
            } catch (IOException | SAXException | ParserConfigurationException e) {
                _logger.error(() -> "Exception occurred for nativeIdentifier - "
                                + nativeIdentifier + "in getAccount",
                        e);
                throw new ConnectorException(e);
            }
        }
        return object;
    }
	
	/**
	 * Get a group by its email. The group's "id" is returned as "objectID".
	 *	@param groupEmail The email of the group to retrieve.
	 *	@return A map representing the group, or null if its members could not be read.
	 *	@throws ObjectNotFoundException
	 * @throws UnsupportedOperationException
	 */
	@SuppressWarnings("unchecked")
	public Map<String, Object> getGroupObject(String groupEmail)
			throws ConnectorException, ObjectNotFoundException, UnsupportedOperationException {
		init();
		Map groupMap = new HashMap();
		boolean objectPresent = false;
		StringBuffer urlBuffer = new StringBuffer(100);
		try {
			urlBuffer.append("https://www.googleapis.com/admin/directory/v1/groups/");
			urlBuffer.append(checkSpecialCharacter(groupEmail));
			processReadRequest(urlBuffer.toString(), false);
			objectPresent = true;
			groupMap = _jsonObject;
			String nativeID = (String) groupMap.get("id");
			// The read result comes back through the _jsonObject field, not a return value, so
			// groupMap is that same map and any later read overwrites the field.
			if(_groupDetails.equalsIgnoreCase("Y"))
			{	
		    	try {
		    		Map map = getGroup(groupEmail);
		    		groupMap.putAll(map);
				} catch (Exception e) {
					// If getGroup fails, members are still read as a fallback; a not-found here
					// only clears objectPresent, and the map is then returned with "id" still in
					// place.
					try {
						if (_getMembers) 
						{
							getMembers(groupEmail, groupMap, nativeID);
						}			
					} catch (ObjectNotFoundException obe) {
						objectPresent = false;
						_logger.warn(()->"ObjectNotFoundException occurred for email - "+groupEmail,obe);
					}
				}	
			} 
			if(objectPresent)
			{
				try 
				{
					String memberCount = (String) groupMap.get("directMembersCount");
					// A group reporting "0" direct members skips the members call, but a missing
					// count still triggers it. A count that is not an integer lands in the catch
					// below and yields null.
					if (_getMembers && Util.isNotNullOrEmpty(memberCount)) 
					{
						if(Integer.parseInt(memberCount)>0)
						{
							getMembers(groupEmail, groupMap, nativeID);
						}
					} 
					else if (_getMembers) 
					{
						getMembers(groupEmail, groupMap, nativeID);
					}
					// The "id" key is renamed to "objectID" only after members were read; any
					// failure in this block returns null instead of the group.
					groupMap.remove("id");
					groupMap.put("objectID", nativeID);
				} 
				catch (Exception e) 
				{
					groupMap = null;
					_logger.warn(()->"Exception occurred  while getting members for Group: "+groupEmail,e);
				}
			}
		} catch (ObjectNotFoundException e) {
			_logger.error(() -> "ObjectNotFoundException occurred for groupEmail - " + groupEmail
					+ "in getGroupObject", e);
			throw e;
		} catch (IOException e) {
			_logger.error(() -> "Exception occurred for groupEmail - " + groupEmail
					+ "in getGroupObject", e);
			throw new ConnectorException(e);
		}
		return groupMap;

	}

	/**
	 * Retrieve information about an object. We will add the calling object's
	 * nativeIdentity to the list of objects from which we received a delta.
	 *                                                                          
	 *	@param event JSON describing an change to an account.
	 */
	@SuppressWarnings({ "unchecked", "rawtypes" })
	public void retrieveAccountDelta(Map event) {
		List paramArray;
		Map param;
		String oldEmail = null;
		String newEmail = null;


		// The event lists are pipe-delimited and matched with contains, so "CHANGE_PASSWORD" is
		// found both on its own and inside "CHANGE_PASSWORD_ON_NEXT_LOGIN".
		String updateEvents = Util.isEmpty(this.config.getString("accountUpdateEvents")) ? 
				"|ADD_NICKNAME|CHANGE_USER_RELATION|CHANGE_USER_ORGANIZATION|CHANGE_USER_IM|CHANGE_LAST_NAME|CHANGE_FIRST_NAME|CHANGE_PASSWORD_ON_NEXT_LOGIN|MOVE_USER_TO_ORG_UNIT|REMOVE_NICKNAME|RENAME_USER|SUSPEND_USER|UPDATE_BIRTHDATE|CHANGE_PASSWORD|UNDELETE_USER|UNSUSPEND_USER|CHANGE_USER_CUSTOM_FIELD|" : 
					this.config.getString("accountUpdateEvents");

		String membershipEvent = "|ADD_GROUP_MEMBER|REMOVE_GROUP_MEMBER|";

		String roleAssignmentEvents = "|ASSIGN_ROLE|UNASSIGN_ROLE|";

		List eventArray = null;
		eventArray = (List) event.get("events");

			if (eventArray != null) {         		
				for (Object s : eventArray) {
					Map o = (Map) s;
					String operation = (String) o.get("name");
					paramArray = (List) o.get("parameters");
					if (paramArray != null) {
						for (Object ob : paramArray) {
							param = (Map) ob;


							// Branch order matters. RENAME_USER is in the default update list, so
							// it must be tested before the update branch, or renames would land in
							// _modifiedObjects under the old email.
							if ("DELETE_USER".equalsIgnoreCase(operation) && "USER_EMAIL".equalsIgnoreCase((String) param.get("name"))) {
								this._deletedObjects.add((String)param.get("value"));

							} else if ("RENAME_USER".equals(operation)) {
								// In a rename, the USER_EMAIL parameter holds the old address and
								// any other parameter is taken as the new one. Only the last
								// rename seen in this event map is kept.
								if ("USER_EMAIL".equalsIgnoreCase((String) param.get("name"))) {
									oldEmail = (String) param.get("value");
								} else {
									newEmail = (String) param.get("value");
								}
							} else if(updateEvents.contains(operation) && "USER_EMAIL".equalsIgnoreCase((String) param.get("name"))) {
								this._modifiedObjects.add((String)param.get("value"));    

							} else if("CREATE_USER".equals(operation) && "USER_EMAIL".equalsIgnoreCase((String) param.get("name"))) {
								this._createdObjects.add((String)param.get("value"));

							} else if(membershipEvent.contains(operation) && "USER_EMAIL".equalsIgnoreCase((String) param.get("name")) ) {

								// Wildcard values are skipped
								if(!((String) param.get("value")).equalsIgnoreCase("*")) {
									this._membershipChangeObjects.add((String)param.get("value"));
								}
							} else if (roleAssignmentEvents.contains(operation) && "USER_EMAIL".equalsIgnoreCase((String) param.get("name")) &&
									!((String) param.get("value")).equalsIgnoreCase("*")) {
								this._roleAssignmentDeltaChange.add((String)param.get("value"));
							}
						}
						
					}
				}
			}

			// Remove from the delete operation, because this is a rename operation
			if (oldEmail != null && newEmail != null) {
				this._deletedObjects.remove(oldEmail);
				this._modifiedObjects.remove(oldEmail);
				this._modifiedObjects.add(newEmail);
				this.renamedUsers.put(oldEmail, newEmail);
			}
		return;
	}


	/**
	 * Retrieve the date associated with a retrieveAccountDelta or
	 * retrieveGroupDelta object, taken from the time property of its id.
	 * 
	 * @param event
	 *            JSON describing an object.
	 */
	@SuppressWarnings({ "unchecked", "rawtypes" })
	public String retrieveDate(Map event) {
		String deltaDate = null;
		// Expects an "id" map carrying "time", such as {"id":{"time":"..."}}.
		Map jsonObject = (Map) event.get("id");
		deltaDate = (String) jsonObject.get("time");
		return deltaDate;
	}

	/**
	 * Retrieve information about an object. We will add the calling object's
	 * nativeIdentity to the list of objects from which we received a delta.
	 *                                                                          
	 *	@param event JSON describing an change to an group.
	 */
	@SuppressWarnings({ "rawtypes", "unchecked" })
	public void retrieveGroupDelta(Map event) {
		List paramArray;
		Map param;
		
		// Branch order matters here too. DELETE_GROUP is in the default update list, so the delete
		// test must come first. With the default list, REMOVE_GROUP_MEMBER is caught by the update
		// branch, so the wildcard check below only applies to ADD_GROUP_MEMBER.
		String updateEvents = Util.isEmpty(this.config.getString("groupUpdateEvents")) ? 
				"|CHANGE_GROUP_SETTING|CHANGE_GROUP_DESCRIPTION|CHANGE_GROUP_NAME|DELETE_GROUP|REMOVE_GROUP_MEMBER|" : 
					this.config.getString("groupUpdateEvents");
		String membershipEvent = "|ADD_GROUP_MEMBER|REMOVE_GROUP_MEMBER|";
		List eventArray = null;
		eventArray = (List) event.get("events");
		if (eventArray != null) {         		
			for (Object s : eventArray) {
				Map o = (Map) s;
				String operation = (String) o.get("name");
				paramArray = (List) o.get("parameters");
				if (paramArray != null) {
					for (Object ob : paramArray) {
						param = (Map) ob;

						if ("DELETE_GROUP".equalsIgnoreCase(operation) && "GROUP_EMAIL".equalsIgnoreCase((String) param.get("name"))) {
							this._deletedObjects.add((String)param.get("value"));

						} else if(updateEvents.contains(operation) && "GROUP_EMAIL".equalsIgnoreCase((String) param.get("name"))) {
							this._modifiedObjects.add((String)param.get("value"));    

						} else if("CREATE_GROUP".equals(operation) && "GROUP_EMAIL".equalsIgnoreCase((String) param.get("name"))) {
							this._createdObjects.add((String)param.get("value"));

						} else if(membershipEvent.contains(operation) && "GROUP_EMAIL".equalsIgnoreCase((String) param.get("name")) ) {
							if(!((String) param.get("value")).equalsIgnoreCase("*")) {
								// Group membership changes count as group modifications. There is
								// no separate membership set for groups.
								this._modifiedObjects.add((String)param.get("value"));
							}
						}
					}
					
				}
			}
		}

		return;
	}


	/**
	 * Reads the admin audit activity page by page and collects the changed
	 * objects; returns the time of the first event of the first page.
	 */
	@SuppressWarnings({ "unchecked", "rawtypes" })
	public String getDeltaChanges() {
		
		init();
		Map object = new HashMap();
		List objectList = null;
		boolean firstPage = false;
		StringBuffer urlBuffer = null;
		String changeTimeStamp = null;
		do {
			try {
				urlBuffer = new StringBuffer("https://www.googleapis.com/admin/reports/v1/activity/users/all/applications/admin");
				// The first request filters by startTime, and later pages follow the token.
				// Because _nextPageToken is a field that ends up null when the loop finishes, the
				// next call starts again from startTime.
				if (lastDeltaTimeStamp != null && _nextPageToken == null) {
					urlBuffer.append("?startTime=" + lastDeltaTimeStamp);
					firstPage = true;
				} else {
					urlBuffer.append("?pageToken=" + _nextPageToken);
				}
				processReadRequest(urlBuffer.toString(), false);
				object = _jsonObject;

				_nextPageToken = (String) object.get("nextPageToken");

				objectList = (List) object.get("items");
				if (firstPage) {
					// An empty first page stops the loop and returns null, which means no new
					// timestamp.
					if (Util.isEmpty(objectList)) {
						_logger.debug(()-> "Delta objectList is null");
						break;
					}
					// The returned timestamp comes from the first item on the first page only.
					changeTimeStamp = retrieveDate((Map) objectList.get(0));
					firstPage = false;
				}
				Iterator<Map> iterator = objectList.iterator();
				while (iterator.hasNext()) {
					Map eventObject = iterator.next();

					if (objectType.equals("account")) {
						retrieveAccountDelta(eventObject);
					} else {
						// Recomputed for every group event before the delta is recorded.
						_getMembers = isGetMemberRequired();
						retrieveGroupDelta(eventObject);
					}	
				}

				// Log the collected change counts
				if (objectType.equals("account")) {
					_logger.debug(()->"Deleted Users :"+_deletedObjects.size() + " Modified User:"+_modifiedObjects.size() + " Membership Changed User:"+_membershipChangeObjects.size());
				}
				else {
					_logger.debug(()->"Deleted Groups :"+_deletedObjects.size() + " Modified Groups:"+_modifiedObjects.size() + " Created Groups:"+_createdObjects.size());
				}


			} catch (ObjectNotFoundException e) {
				_logger.error(() -> "ObjectNotFound in getDeltaChanges", e);
				throw e;
			} catch (IOException e) {
				_logger.error(() -> "Exception occurred  in getDeltaChanges", e);
				throw new ConnectorException(e);
			}
		} while (_nextPageToken != null);

		return changeTimeStamp;
	}


        
        /**
         * Function to return the users deleted since the last delta timestamp,
         * keyed by primary email with the object id as value.
         * @return Map<String, String>
         */
        
        public Map<String, String> getDeletedUserWithObjectID()
        {
               _logger.debug(() -> "Retrieving deleted users");

                init();

                Map response = new HashMap();
                StringBuffer urlBuffer = null;

                Map emailObjectIDMap = new HashMap();
                
                // A null lastDeltaTimeStamp throws NullPointerException here.
                String startTimeStamp = lastDeltaTimeStamp.replace("T",  " ");
                startTimeStamp = startTimeStamp.replace("Z",  "");
                
                // Seconds and any fraction after the last colon are replaced by ":00.000", so the
                // window starts at the whole minute. For example, "10:15:42Z" becomes
                // "10:15:00.000", and a deletion at 10:15:10 is still included.
                startTimeStamp = startTimeStamp.substring(0,  startTimeStamp.lastIndexOf(":")) + ":00.000";
                SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS");
                Date startDate;
                
                try
                {
                        do{
                                startDate = sdf.parse(startTimeStamp);
                                
                                urlBuffer = new StringBuffer("https://www.googleapis.com/admin/directory/v1/users?customer=my_customer&showDeleted=true");
                                if(!Util.isNullOrEmpty(_nextPageToken)){
                                        urlBuffer.append("&pageToken=" + _nextPageToken);
                                }
                                processReadRequest(urlBuffer.toString(), false);
                                response = _jsonObject;
                                _nextPageToken = (String)response.get("nextPageToken");
                                
                                List objectList = null;
                                
                                objectList = (List)response.get("users");
                                // A continue in a do-while jumps to the token check, so an empty
                                // page still fetches the next page when a token was returned.
                                if (Util.isEmpty(objectList))
                                {
                                       continue;
                                }
                                
                                for(Map m : (List<Map>)objectList){
                                
                                        String objectId = (String)m.get("id");
                                        String email = (String)m.get("primaryEmail");
                                        String deletionTime = (String)m.get("deletionTime");
                                        // Parsed with the same pattern, so deletionTime must carry
                                        // milliseconds. A user without deletionTime throws
                                        // NullPointerException here.
                                        Date deletionDate = sdf.parse(deletionTime.replace("T",  " ").replace("Z",  ""));
                                        // Inclusive: deletions at exactly the start minute are
                                        // kept. A repeated email keeps the last object id seen.
                                        if(startDate.compareTo(deletionDate) <= 0)
                                        {
                                                emailObjectIDMap.put(email, objectId);
                                        }
                                }
                        
                        }while(_nextPageToken != null);
      
                }
                catch (IOException ioe)
                {
                       _logger.error(() -> "Exception occurred  in getDeletedUserWithObjectID ", ioe);
                        // IO failures on any page abort the whole scan.
                        throw new ConnectorException(ioe);
                }
                catch (ParseException parse) {
                    _logger.error(() -> "Exception occurred  in getDeletedUserWithObjectID while date parsing ", parse);
                    throw new ConnectorException(parse);
        }
                // An empty result is treated as a failure and throws rather than returning an
                // empty map.
                if(Util.isEmpty(emailObjectIDMap))
                {
                       _logger.error(()->"Retrieve users deleted in last 5 days Failed. emailObjectIDMap map is null");
                    throw new ConnectorException("Exception occurred. Error message - No response received in fetching deleted accounts");
                }
                return emailObjectIDMap;
        }
        
        
        /**
         * This method prepares the map of group memberships for the users in _membershipChangeObjects.
         */
        
        public void prepareMembershipMap()
        {
                // An existing map is kept, so results from earlier calls stay and are merged with
                // this call's entries.
                if(Util.isEmpty(_groupMembership)){
                        _groupMembership = new HashMap();
                }

                init();
                Map response = new HashMap();
                StringBuffer urlBuffer = null;

                for (String userEmail : _membershipChangeObjects)
                {
                    try
                    {
                         
                         // The loop ends only when the token is null, so each following user
                         // starts without a page token.
                         do
                         {
                                    urlBuffer = new StringBuffer("https://www.googleapis.com/admin/directory/v1/groups?userKey");
                
                                    urlBuffer.append("=");
                                    urlBuffer.append(checkSpecialCharacter(userEmail));
                                    
                                    if(!Util.isNullOrEmpty(_nextPageToken)){
                                            urlBuffer.append("&pageToken=" + _nextPageToken);
                                    }
                                    
                                    processReadRequest(urlBuffer.toString(), false);
                                    response = _jsonObject;
                                    
                                    _nextPageToken = (String)response.get("nextPageToken");
                                    
                                    List objectList = null;
                                    
                                    objectList = (List)response.get("groups");
                                    
                                    // Re-read on every page, so groups from later pages are
                                    // appended to the same list.
                                    List<String> lstGroupObjectIDs = _groupMembership.get(userEmail);
                
                                    // When no groups come back, no entry is put, so a user with no
                                    // groups gets no key unless one already existed.
                                    if (Util.isEmpty(objectList))
                                    {
                                        continue;
                                    }
                                    
                                    for(Map m : (List<Map>)objectList){
                                    
                                            String groupObjectId = (String)m.get("id");
                                            String groupEmail = (String)m.get("email");
                                            
                                            if(Util.isEmpty(lstGroupObjectIDs)){
                                                    lstGroupObjectIDs = new ArrayList();
                                            }
                                            // Only groups whose email domain equals _domainName,
                                            // ignoring case, are kept. An email without '@' is
                                            // compared whole.
                                            if(Util.isNotNullOrEmpty(_domainName)){
                                                    String emailDomain = groupEmail.substring(groupEmail.indexOf('@')+1, groupEmail.length());
                                                    if (emailDomain.equalsIgnoreCase(_domainName)){
                                                            lstGroupObjectIDs.add(groupObjectId);
                                                    }
                                            }
                                            else{
                                                    lstGroupObjectIDs.add(groupObjectId);
                                            }
                                    }
                                    _groupMembership.put(userEmail, lstGroupObjectIDs);
                            
                            }while(_nextPageToken != null);
                            
                    }
                    catch (IOException ioe){
                            _logger.error(() -> "Exception occurred  in prepareMembershipMap ", ioe);
                            throw new ConnectorException(ioe);
                    }
                }
                
                _logger.debug(() -> "Membership Map: " + _groupMembership);
        }

        
        String getEmail(String identity, String apiType, String emailType) throws IOException
        {

                _logger.debug(()->"getEmail for " + identity + " of email type " + emailType );

                Map response = new HashMap();
                StringBuffer urlBuffer = new StringBuffer();
                
                // The identity is appended directly, so apiType must already end with the
                // separator the URL needs.
                urlBuffer.append(apiType);
                urlBuffer.append(identity);

                processReadRequest(urlBuffer.toString(), false);
                response = _jsonObject;
                // Null when the response lacks the emailType field.
                String email = (String)(response).get(emailType);
                
                return email;
        }
        
        private String getPartitionName(String type, int currentPartition, int total, String filter)
        {
               _logger.debug(() -> "Inside getPartitionName");

                // currentPartition is zero-based. For example, ("users", 0, 4, f) gives "Users
                // partition 1 of 4. Filter retrieved = f".
                String partitionName = capitalize(type) + " partition " + (currentPartition + 1) + " of " + total + ". Filter retrieved = " + filter;

                return partitionName;
        }

       public String capitalize(final String tempString)
       {
              _logger.debug(() -> "Inside capitalize for " + tempString); 
               String localTempString = tempString;
               // An empty string throws StringIndexOutOfBoundsException. Only the first character
               // is changed.
               char first = tempString.charAt(0);
               if(Character.isLowerCase(first))
               {
                   localTempString= Character.toUpperCase(first) + localTempString.substring(1);
               }
               return localTempString;
        }

    @Override
    public List<Partition> getIteratorPartitions(int suggestedPartitionCount, Filter filter, Map<String, Object> ops)
            throws ConnectorException {
        _logger.debug(
                () -> "getIteratorPartitions: partition count - " + suggestedPartitionCount + " filter - " + filter + " ops - " + ops);
        List<Partition> partitions = new ArrayList<>();
        List<String> partitionEmail = new ArrayList<>();
        List<String> partitionGivenName = new ArrayList<>();
        List<String> partitionFamilyName = new ArrayList<>();
        partitionEmail = (List<String>) config.getAttribute("partitionEmail");
        partitionGivenName = (List<String>) config.getAttribute("partitionGivenName");
        partitionFamilyName = (List<String>) config.getAttribute("partitionFamilyName");

        List<String> accountTypes = supportedAccountTypes();
        // With no supported account types configured, users count as in scope, so attribute
        // partitions are still built.
        boolean isUserInScope = true;
        if (!Util.isEmpty(accountTypes)) {
            isUserInScope = isUserDefinedInScope(accountTypes);
        }
        int total = 0;
        boolean userPartitionDefined = false;
        if (isUserInScope) {
            if (partitionEmail != null) {
                total += partitionEmail.size();
            }
            if (partitionGivenName != null) {
                total += partitionGivenName.size();
            }
            if (partitionFamilyName != null) {
                total += partitionFamilyName.size();
            }

            // A nonzero total means at least one attribute list has entries, even if some lists
            // are null.
            if (total != 0) {
                userPartitionDefined = true;
            }

            if (!Util.isEmpty(partitionEmail)) {
                String partitionEmailToLog = partitionEmail.toString();
                _logger.debug(() -> "partitionEmail - " + partitionEmailToLog);
                for (int i = 0; i < partitionEmail.size(); i++) {
                    Partition partition = new Partition();
                    // The index restarts at 0 for each list, while total counts all three lists.
                    // With two emails and one given name, total is 3 and the indices are 0, 1 and
                    // then 0.
                    partition.setName(getPartitionName(this.objectType, i, total, partitionEmail.get(i)));
                    partition.setObjectType(this.objectType);
                    partition.setAttribute("partitionFilter", filter);
                    partition.setAttribute("type", "email");
                    partition.setAttribute("value", partitionEmail.get(i));
                    partitions.add(partition);
                }
            }
            if (!Util.isEmpty(partitionGivenName)) {
                String partitionGivenNameToLog = partitionGivenName.toString();
                _logger.debug(() -> "partitionGivenName - " + partitionGivenNameToLog);
                for (int i = 0; i < partitionGivenName.size(); i++) {
                    Partition partition = new Partition();
                    partition.setName(getPartitionName(this.objectType, i, total, partitionGivenName.get(i)));
                    partition.setObjectType(this.objectType);
                    partition.setAttribute("partitionFilter", filter);
                    partition.setAttribute("type", "givenName");
                    partition.setAttribute("value", partitionGivenName.get(i));
                    partitions.add(partition);
                }
            }
            if (!Util.isEmpty(partitionFamilyName)) {
                String partitionFamilyNameToLog = partitionFamilyName.toString();
                _logger.debug(() -> "partitionFamilyName - " + partitionFamilyNameToLog);
                for (int i = 0; i < partitionFamilyName.size(); i++) {
                    Partition partition = new Partition();
                    partition.setName(getPartitionName(this.objectType, i, total, partitionFamilyName.get(i)));
                    partition.setObjectType(this.objectType);

                    partition.setAttribute("type", "familyName");
                    partition.setAttribute("value", partitionFamilyName.get(i ));
                    partitions.add(partition);
                }
            }
        }

        // Every supported account type gets its own partition with value "*", so no account type
        // is left out of aggregation.
        for (String accountType : Util.safeIterable(accountTypes)) {
            // Skipping the plain user partition when attribute partitions exist keeps users from
            // being read both by value and in full.
            if ("user".equalsIgnoreCase(accountType) && userPartitionDefined) {
                continue;
            }
            Partition partition = new Partition();
            partition.setName(accountType);
            partition.setObjectType(this.objectType);
            partition.setAttribute("value", "*");
            partition.setAttribute("type", accountType);
            partitions.add(partition);
        }

        _logger.debug(() -> "total partitions - " + partitions.size());
        // Returns null rather than an empty list when no partition was built.
        return partitions.size() > 0 ? partitions : null;

    }

    /**
     * Object type must be set on the partition. A missing or empty one is logged and raises
     * ConnectorException before any stats are pushed.
     */
    @Override
    public Iterator<Map<String, Object>> iterate(Partition partition) throws ConnectorException {
        setConnectorLogObjectForStats();

        final String partitionName = partition.getName();
        String objectType = partition.getObjectType();

        if (Util.isNullOrEmpty(objectType)) {
            _logger.error(() -> "No objectType found for partition:" + partitionName);
            throw new ConnectorException("No objectType found for partition:" + partitionName);
        }

        String type = (String) partition.getAttribute("type");
        String object = (String) partition.getAttribute("value");

        Filter filter = null;
        // A "user" partition gets no filter and so reads all users. Any other type is filtered on
        // type equals value, such as email equals the partition's address.
        if (!"user".equalsIgnoreCase(type)) {
            filter = new Filter();
            filter.add(type, null, object);
        }

        Map stats = new HashMap<>();
        // Stats are keyed by the partition type, so each partition reports its own type-to-value
        // pair.
        stats.put(type, object);
        statisticsCollector.pushPartitionStats(partitionName, -1, stats, objectType);
        // choose the iterator by the partition's type
        if(GSuiteConstants.ADDITIONAL_ACCOUNT_TYPES.contains(type)) {
            // An additional account type limits the GCP iterator to that single type.
            return new GCPAccountsIterator(this, filter, Arrays.asList(new String[]{type}));
        } else if(isGCPSupportEnabled()) {
            // With GCP support on, attribute partitions and the user partition still go through
            // the GCP iterator, restricted to users.
            return new GCPAccountsIterator(this, filter, Arrays.asList(new String[]{"user"}));
        } else {
            return iterateGoogleApp(filter);
        }

    }

    @Override
    public Iterator<Map<String, Object>> iterate(Filter filter) throws ConnectorException, UnsupportedOperationException {
        // Accounts use the GCP iterator only when GCP support is on. Otherwise they fall through
        // to the Google Apps iterator.
        if("account".equals(objectType) && getConfig().getBoolean("enableGcpSupport")) {
            return new GCPAccountsIterator(this, filter, supportedAccountTypes());
        } else if("iamRole".equals(objectType)) {
            if(getConfig().getBoolean("enableGcpSupport")) {
                eldevan.connector.gcp.PagingIterator iterator = new eldevan.connector.gcp.PagingIterator(new IamRoleService(this));
                iterator.init(filter);
                return iterator;
            }
            // GCP-only object types give an empty iterator when GCP support is off, rather than an
            // error.
            return Collections.emptyIterator();
        } else if("iamResourcePermission".equals(objectType)) {
            if(getConfig().getBoolean("enableGcpSupport")) {
                return new eldevan.connector.gcp.PagingIterator(new IamResourcePermissonService(this)).init(filter);
            }
            return Collections.emptyIterator();
        } else if("folder".equals(objectType) || "project".equals(objectType)) {
            if (getConfig().getBoolean("enableGcpSupport")) {
                return new eldevan.connector.gcp.PagingIterator(new GcpResourceService(this)).init(filter);
            }
            return Collections.emptyIterator();
        } else {
            return iterateGoogleApp(filter);
        }
    }
	
	public Iterator<Map<String, Object>> iterateGoogleApp(final Filter filter) {
		_logger.debug(() -> "Aggreagation initiated for the object: " + objectType);
		setConnectorLogObjectForStats();

		List<String> schemaList = new ArrayList<>();
		if (objectType.equals("account")) {
			_logger.info(() -> "Filter value :" + filter);
			this._filter = filter;
			schemaList = getSchema().getAttributeNames();
		}
		try {

			_isDelta = config.getBoolean("deltaAggregation");

			Map objectsMap = new HashMap<>();
			String attributeName = "accountDeltaTimeStamp";
			String updatedTimeStamp = null;

			if (!objectType.equals("account")) {
				attributeName = "groupDeltaTimeStamp";
				_grpAgg = true;
			}

			if (_isDelta) {
				statisticsCollector.start(StatisticsCollector.TimerCategory.OBJECT_TIMER);
				_logger.info(() -> "Delta Aggregation initiated for the object: " + objectType);
				lastDeltaTimeStamp = config.getString(attributeName);

				if(Util.isEmpty(lastDeltaTimeStamp)) {
					_logger.error(() -> "At least one full aggregation must be run before initiating delta. lastDeltaTimeStamp is null");
					throw new ConnectorException("At least one full aggregation must be run before initiating delta");
				}

				statisticsCollector.start(StatisticsCollector.TimerCategory.OBJECT_NETWORK_TIMER);
				updatedTimeStamp = getDeltaChanges();
				statisticsCollector.stop(StatisticsCollector.TimerCategory.OBJECT_NETWORK_TIMER);

				// Any change recorded under a user's old address is moved to the address it maps
				// to in renamedUsers, so the fetch below uses the current key. Keys that are
				// absent from every set are ignored.
				Set keys = renamedUsers.keySet();
				for (Iterator i = keys.iterator(); i.hasNext();) {
					String key = (String) i.next();
					if (_modifiedObjects.contains(key)) {
						_modifiedObjects.remove(key);
						_modifiedObjects.add(renamedUsers.get(key));
					}
					if (_deletedObjects.contains(key)) {
						_deletedObjects.remove(key);
						_deletedObjects.add(renamedUsers.get(key));
					}
					if (_createdObjects.contains(key)) {
						_createdObjects.remove(key);
						_createdObjects.add(renamedUsers.get(key));
					}
					if (_membershipChangeObjects.contains(key)) {
						_membershipChangeObjects.remove(key);
						_membershipChangeObjects.add(renamedUsers.get(key));
					}
					if (_roleAssignmentDeltaChange.contains(key)) {
						_roleAssignmentDeltaChange.remove(key);
						_roleAssignmentDeltaChange.add(renamedUsers.get(key));
					}
				}

				// deletions win over modifications, creations win over deletions
				_modifiedObjects.removeAll(_deletedObjects);
				// A create and a delete of the same object in one window keep only the create.
				_deletedObjects.removeAll(_createdObjects);				
				// Membership changes of deleted objects are dropped, so they are not fetched
				// again.
				_membershipChangeObjects.removeAll(_deletedObjects);
				_logger.info(() -> "Created Users :" + _createdObjects.size() + " Deleted Users :"
						+ _deletedObjects.size() + " Modified User:" + _modifiedObjects.size()
						+ " Membership Changed User:" + _membershipChangeObjects.size());

				_logger.debug(() -> "Created Users :" + _createdObjects + "n Deleted Users :" + _deletedObjects + "n Modified User:"
						+ _modifiedObjects + "n Membership Changed User:" + _membershipChangeObjects);

				// Creations and role changes are fetched through the same path as modifications.
				// This runs after the precedence step above, so created objects are not removed
				// again.
				_modifiedObjects.addAll(_createdObjects);
				_modifiedObjects.addAll(_roleAssignmentDeltaChange);
				// Only objects whose text after "@" equals _domainName, ignoring case, are kept.
				// For a value without "@", indexOf gives -1 and the whole string is compared.
				// Membership-change objects are also dropped when their domain is listed in
				// _excludedDomains.
				if(Util.isNotNullOrEmpty(_domainName) || _excludedDomains != null) {
					List<String> toBeRemoved = new ArrayList<>();
					for(String modifiedObject : _modifiedObjects) {
						String modifiedObjDomain = modifiedObject.substring(modifiedObject.indexOf("@")+1, modifiedObject.length());
						if(Util.isNotNullOrEmpty(_domainName) && !_domainName.equalsIgnoreCase(modifiedObjDomain)) {
							toBeRemoved.add(modifiedObject);
						}					
					}
					_modifiedObjects.removeAll(toBeRemoved);
					for(String membershipChangeObject : _membershipChangeObjects) {
						String membershipChangeDomain = membershipChangeObject.substring(membershipChangeObject.indexOf("@")+1, membershipChangeObject.length());
						if((Util.isNotNullOrEmpty(_domainName) && !_domainName.equalsIgnoreCase(membershipChangeDomain)) || (_excludedDomains != null && _excludedDomains.contains(membershipChangeDomain))) {
							toBeRemoved.add(membershipChangeObject);
						}		
					}
					_membershipChangeObjects.removeAll(toBeRemoved);
				}
				// Membership changes are merged in only after filtering, so filtered-out entries
				// never reach the fetch loop.
				_modifiedObjects.addAll(_membershipChangeObjects);

				if (!Util.isEmpty(_membershipChangeObjects)) {
					_logger.debug(
							() ->  "Membership changes found. Changes Count " + _membershipChangeObjects.size());
					// This fills _groupMembership, which the loop below reads for objects with
					// membership changes.
					prepareMembershipMap();
				}
				
				if (_modifiedObjects != null && _modifiedObjects.size() > 0) {
					for (String objMail : _modifiedObjects) {
						try {
							Map objectMap = objectType.equals("account") ? getAccount(objMail)
									: getGroupObject(objMail);
							// Every fetched object except new creations carries both flags.
							if (!_createdObjects.contains(objMail)) {
								objectMap.put("incomplete", true);
								objectMap.put("finalUpdate", true);
							}

							if (_membershipChangeObjects.contains(objMail)) {
								objectMap.put("Groups", _groupMembership.get(objMail));
							}
							
							// schemaList stays empty for groups, so roles are only looked up for
							// accounts whose schema defines "Roles".
							if(objectType.equalsIgnoreCase("account") && _roleAssignmentDeltaChange.contains(objMail) && schemaList.contains("Roles")) {
								if(!Util.isEmpty(objectMap)) {									
									String userId = (String) objectMap.get("objectID");
									List<String> roles = getUserRoles(userId);
									objectMap.put("Roles", roles);
									
									_logger.debug(() ->  "Populated Role assignmnet Delta changes for user: " + userId + ", Email: " +objMail + ", roles: " + roles);
								}
							}

							objectsMap.put(objMail, objectMap);
						} catch (ObjectNotFoundException exc) {
							// An object that can no longer be found becomes a deletion. The
							// deletion block below runs after this loop and emits it.
							_logger.info(() -> "User:" + objMail + " from modified list was not found ,moving into deleted list");
							_deletedObjects.add(objMail);
						} catch (ConnectorException exe) {
							// Skip the user only for unsupported userKey errors,
							// any other error fails the aggregation
							String errorMsg = getErrorMessage(exe);
							String errorToLog = "User Details not found for the user:" + objMail + " Error Message: "
									+ errorMsg;
							if (errorMsg.contains("Type not supported: userKey")) {
								_logger.warn(() -> errorToLog + ". Skipping user and Continuing");
							} else {
								_logger.error(() -> errorToLog, exe);
								throw exe;
							}
						}
					}
				}

				if(!Util.isEmpty(_deletedObjects)) {
					if(objectType.equals("account")) {
						// A deleted account missing from this mapping is emitted with a null
						// objectID.
						Map ObjectIDEmailMapping = getDeletedUserWithObjectID();
						for (String objMail : _deletedObjects) {
							String objectID = (String) ObjectIDEmailMapping.get(objMail);
							Map<String, Object> objectMap = new HashMap<>();
							objectMap.put("objectID", objectID);
							objectMap.put("primaryEmail", objMail);
							objectMap.put("*deleted*", true);
							objectsMap.put(objMail, objectMap);					
						}
					} else {
						for (String objMail : _deletedObjects) {
							Map<String, Object> objectMap = new HashMap<>();
							objectMap.put("email", objMail);
							objectMap.put("*deleted*", true);
							objectsMap.put(objMail, objectMap);					
						}
					}					
				}

				// objectsMap is keyed by email, so each object appears once, and a deletion record
				// replaces any earlier entry for the same address.
				it = new ArrayList<>(objectsMap.values()).iterator();
				// Set deltaTimeStamp
				if (!Util.isEmpty(updatedTimeStamp)) {
					// The new timestamp is stored only when getDeltaChanges returned one, so an
					// empty result keeps the previous starting point.
					setConnectorState(attributeName, updatedTimeStamp);
					saveConnectorState();
				}
				statisticsCollector.stop(StatisticsCollector.TimerCategory.OBJECT_TIMER);
				statisticsCollector.pushObjectWiseStats(this.objectType + " : DELTA",
						!Util.isEmpty(objectsMap) ? objectsMap.size() : 0);

			} else {
				// This builds a UTC stamp of the form yyyy-MM-ddTHH:mm:ss.SSSZ. The "/" is a
				// placeholder that is turned into "T" afterwards.
				SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd/HH:mm:ss.SSS");
				sdf.setTimeZone(new SimpleTimeZone(2, "UTC"));
				String stamp = sdf.format(new Date());
				lastDeltaTimeStamp = stamp.replace("/", "T") + "Z";

				it = new ArrayList<>(getObjectsMap().values()).iterator();

				// Subscribed applications are fetched only when data transfer on delete is
				// enabled. Here the result is used only for the statistics count.
				if (config.getBoolean("enableDataTransferOnDelete")) {
					statisticsCollector.start(StatisticsCollector.TimerCategory.OBJECT_NETWORK_TIMER);
					Map appMapTmp = getSubscribedApplicationMap(true);
					statisticsCollector.stop(StatisticsCollector.TimerCategory.OBJECT_NETWORK_TIMER);
					statisticsCollector.pushObjectWiseStats("GET APPS",
							!Util.isEmpty(appMapTmp) ? appMapTmp.size() : 0);
				}

			}
		} catch (Exception exc) {
			final String message = getErrorMessage(exc);
			_logger.error(() -> "Exception occurred " + message + " in iterate(Filter filter)", exc);
			statisticsCollector.pushAggregationStatus(StatisticsCollector.Statistics.FAILURE, message);
			throw new ConnectorException("Exception occurred. Error message - " + message);
		}

		Iterator iterator = new PagingIterator(it);
		// Group results get an extra GCP wrapper on top of paging when GCP support is enabled.
		if (isGCPSupportEnabled() && objectType.equals("group")) {
			iterator = new GCPAccountsIterator(this, Arrays.asList("group"), iterator);
		}
		return iterator;
	}
	
	/*
	 * Gets all the role assignments of the user.
	 */
	
	private List<String> getUserRoles( String userID) throws IOException {
		
		List<String> userRolesList = new ArrayList<String>();
		
		// Assignments are read lazily on first use when nothing has been preloaded.
		if(Util.isEmpty(_roleAssignments)){
			_logger.debug(()->"getUserRoles:_roleAssignments map found empty");
			roleAssignmentsRead();
		}
		
		
		//Get roles attached to this user
		if(!Util.isEmpty(_roleAssignments) && _roleAssignments.containsKey(userID)){
			Set userRoleIds = _roleAssignments.get(userID);
			if(!Util.isEmpty(userRoleIds)){
				userRolesList.addAll(userRoleIds);
				_logger.debug(()->"getUserRoles:Roles attached to user - "+userID+"Attached RoleIds - "+userRolesList);
			}
			
		}
		else{
			_logger.debug(()->"getUserRoles:No Roles connected to this user - "+userID);
		}
		return userRolesList;
	}
	
	private int getPageSize(String objectType){
		
		// Any object type not listed falls through with 100.
		int returnPageSize=100;
		
		switch(objectType){
		
		case "account":
			// Accounts use the configured size capped at 500, so a _pageSize of 750 requests 500.
			returnPageSize = _pageSize>500 ? 500 : _pageSize ;
			break;
			
		case "group":
			returnPageSize = objectWisePageSize.get(objectType)!=null ? objectWisePageSize.get(objectType) : _pageSize;
			// Groups are capped at 200, and a membership-only pass always uses 200, whatever size
			// is configured.
			returnPageSize = returnPageSize > 200 ? 200 :  (_loadMembershipOnly ? 200 : returnPageSize);
			break;
			
		// Roles use the per-object size if set, otherwise _pageSize, capped at 100.
		case "Role":
			returnPageSize = objectWisePageSize.get(objectType)!=null ? objectWisePageSize.get(objectType) : _pageSize;
			returnPageSize = returnPageSize > 100 ? 100 :  returnPageSize;
			break;
			
		case "roleAssignmentAgg":
			returnPageSize =  200;
			break;
			
		}
		return returnPageSize;
	}
	
	void initMembership(){
		
		LoggerUtil.setObjectType("group");
		objectType = "group";
		// The group details setting is saved here and restored at the end, because this pass
		// forces it to "N" to fetch only membership.
		String tempGroupDetails = _groupDetails;
		_accAggFlag = true;
		_groupDetails = "N";
		_groupMembership = new HashMap<>();
		_loadMembershipOnly = true;
		statisticsCollector.start(StatisticsCollector.TimerCategory.PRE_AGGREGATION_NETWORK_TIMER);
		Iterator<Map<String, Object>> groupIterator = iterateGoogleApp(_filter);
		statisticsCollector.stop(StatisticsCollector.TimerCategory.PRE_AGGREGATION_NETWORK_TIMER);
		int minGroupCount=0;
		int maxGroupCount=0;
		while (groupIterator.hasNext()) {
			Map<String, Object> tempMap = groupIterator.next();
			String strGroup = (String) tempMap.get("objectID");
			
			Object tempList = tempMap.get("MEMBERS");
			// Groups with no MEMBERS entry add nothing to the map.
			if(tempList!=null){
				List<String> members = (List<String>)tempList;
				for(String strUser : members) {
					List<String> lstGroups = _groupMembership.get(strUser);
					if(Util.isEmpty(lstGroups)) {
						lstGroups = new ArrayList<String>();
					}
					lstGroups.add(strGroup);
					_groupMembership.put(strUser, lstGroups);
					
					/*
					 * Counting Min and max number of groups for an user.
					 */
					if(minGroupCount==0 && maxGroupCount==0 && lstGroups.size()>0){
						minGroupCount=lstGroups.size();
						maxGroupCount=lstGroups.size();
					}
					
					if(minGroupCount==0 || lstGroups.size()>=minGroupCount){
						if(lstGroups.size()>maxGroupCount){
							maxGroupCount=lstGroups.size();
						}
					}else{
						minGroupCount=lstGroups.size();
					}
				}
			}
		}
		
		statisticsCollector.pushCustomParameterStats("MIN MEMBERSHIP COUNT",String.valueOf(minGroupCount));
		statisticsCollector.pushCustomParameterStats("MAX MEMBERSHIP COUNT",String.valueOf(maxGroupCount));
		/* Initialisation Completes */
		objectType = "account";
		LoggerUtil.setObjectType("account");
		_accAggFlag = false;
		// Resets the shared paging state so the following account aggregation starts from its
		// first page.
		_objects.clear();
		_groupDetails = tempGroupDetails;
		_loadMembershipOnly = false;
		_nextPageToken = null;
		
		if (threadPool != null) {
			threadPool.shutdown();
			threadPool = null;
		}
	}
	
	/**
	 * Method to extract data from json into hashmaps
	 * @return - objects map
	 * @throws Exception
	 */
	private Map<String, Map<String, Object>> getObjectsMap() throws Exception {

		Map<String, Map<String, Object>> map = null;
		
		if (_first) {
			_logger.debug(()->"First page detected.");
			init();
			
			// For accounts, memberships and role assignments are loaded before the first page so
			// each account can be joined with its groups and roles.
			if (objectType.equals("account")) {
				preloadGroupMemership();
				preloadRoleAssignments();
			}

			getMap();
			_first = false;
			map = _objects;
		} else {
			_logger.debug(()->"_first=false");
			// The returned map is the same _objects instance, so its contents are cleared on the
			// next call; callers must use a page before asking for the next one.
			_objects.clear();
			getMap();
			map = _objects;
		}
		return map;
	}
	
	private void roleAssignmentsRead()throws IOException{
		
		_roleAssignments = new HashMap<>();
		// The first request goes out without a page token; the loop ends when a response carries
		// none.
		String nextPageToken="";
		int minRoleAssignCount=0;
		int maxRoleAssignCount=0;
		
		if(statisticsCollector != null){
			statisticsCollector.start(StatisticsCollector.TimerCategory.PRE_AGGREGATION_NETWORK_TIMER);
		}
				
		do	{
			
			StringBuffer urlBuffer = new StringBuffer("");
			urlBuffer.append("https://www.googleapis.com/admin/directory/v1/customer/");
			urlBuffer.append(_customerID);
			urlBuffer.append("/roleassignments?");
			urlBuffer.append("&maxResults=" + getPageSize("roleAssignmentAgg"));
			
			if(Util.isNotNullOrEmpty(nextPageToken)){
				urlBuffer.append("&pageToken=" + nextPageToken);
			}
			
			if (GSuiteUtility.isNotNull(_jsonObject)) {
				_jsonObject.clear();
			}
			
			processReadRequest(urlBuffer.toString(),false);
			// The response is copied because _jsonObject is cleared and refilled by the next
			// request.
			Map objectMap =  new HashMap(_jsonObject);
			
			_logger.debug(()->"roleAssignmentsRead objectMap - "+objectMap);
			
			nextPageToken = (String) objectMap.get("nextPageToken");
			List<Map<String,String>> objectList =(List<Map<String,String>>) objectMap.get("items");
				 
			// In a do-while, continue still checks the token, so an empty page that has a next
			// token does not end paging.
			if(Util.isEmpty(objectList))
				continue;
			
			for(Iterator<Map<String,String>> iterator = objectList.iterator(); iterator.hasNext();){
				
				Map<String,String> tempMap = iterator.next();
				String user_id = tempMap.get("assignedTo");
				String role_id = tempMap.get("roleId");
				// A set is used, so a role assigned to a user more than once is kept only once.
				Set<String> roles = new HashSet<>();
				
				for(Map.Entry<String, Set<String>> entry:_roleAssignments.entrySet()){
					
				}
				
				if(!Util.isEmpty(_roleAssignments) && _roleAssignments.containsKey(user_id)){
					
					roles = _roleAssignments.get(user_id);
					if(!Util.isEmpty(roles)){
						roles.add(role_id);
						_roleAssignments.put(user_id, roles);
					}
				}else{
					
					roles.add(role_id);
					_roleAssignments.put(user_id, roles);
				}
				
				/*
				 * Counting Min and max number of role assignments for a user.
				 */
				if(minRoleAssignCount==0 && maxRoleAssignCount==0 && roles.size()>0){
					minRoleAssignCount=roles.size();
					maxRoleAssignCount=roles.size();
				}
				
				if(minRoleAssignCount==0 || roles.size()>=minRoleAssignCount){
					if(roles.size()>maxRoleAssignCount){
						maxRoleAssignCount=roles.size();
					}
				}else{
					minRoleAssignCount=roles.size();
				}				
			}
			
		}while(Util.isNotNullOrEmpty(nextPageToken));
		
		_logger.debug(()->"roleAssignmentsRead _roleAssignments : "+_roleAssignments);
		
		if(statisticsCollector != null){
			statisticsCollector.pushCustomParameterStats("MIN ROLE ASSIGN COUNT",String.valueOf(minRoleAssignCount));
			statisticsCollector.pushCustomParameterStats("MAX ROLE ASSIGN COUNT",String.valueOf(maxRoleAssignCount));
			statisticsCollector.stop(StatisticsCollector.TimerCategory.PRE_AGGREGATION_NETWORK_TIMER);
		}
	}

    /*
     * Fetches one page of users, groups or roles and processes the returned
     * objects. Sets _stop when no further page is available.
     */
    private void getMap() throws IOException, SAXException, ParserConfigurationException, ConnectorException {
        // Both page timers are stopped at the end of getMap.
        statisticsCollector.start(StatisticsCollector.TimerCategory.PAGE_TIMER);
        statisticsCollector.start(StatisticsCollector.TimerCategory.PAGE_NETWORK_TIMER);
        StringBuffer url = new StringBuffer(150);

        if ("account".equals(objectType)) {

            url.append("https://www.googleapis.com/admin/directory/v1/users/");
            // Each OBJECT_NETWORK_TIMER started here is stopped once the matching list is read
            // from the response.
            statisticsCollector.start(StatisticsCollector.TimerCategory.OBJECT_NETWORK_TIMER);
        } else if ("Role".equalsIgnoreCase(objectType)) {

            url.append("https://www.googleapis.com/admin/directory/v1/customer/");
        } else {

            url.append("https://www.googleapis.com/admin/directory/v1/groups/");
            statisticsCollector.start(StatisticsCollector.TimerCategory.OBJECT_NETWORK_TIMER);

        }

        // Roles are always read under the customer id. Other types use the domain if one is set,
        // else the customer id.
        if ("Role".equalsIgnoreCase(objectType)) {
            url.append(_customerID);
            // The trailing "?" lets the "&maxResults" appended below start the query string.
            url.append("/roles?");
            statisticsCollector.start(StatisticsCollector.TimerCategory.OBJECT_NETWORK_TIMER);
        } else if (Util.isNotNullOrEmpty((_domainName))) {
            url.append("?domain=" + _domainName);
        } else if (Util.isNotNullOrEmpty(_customerID)) {
            url.append("?customer=" + _customerID);
        }

        int pageSize = getPageSize(objectType);
        /*
         * append maxResults
         */
        url.append("&maxResults=" + pageSize);
        // The first request carries no page token; later ones pass back the token from the
        // previous response.
        if (Util.isNotNullOrEmpty(_nextPageToken)) {
            url.append("&pageToken=" + _nextPageToken);
        }

        /*
         * users are requested with projection = <code>full</code>
         */
        if (objectType.equals("account")) {
            url.append("&projection=full");
        }
        if (objectType.equals("account") && _filter != null) {

            _logger.debug(() ->{
                return "_filter != null";
            });
            List filterList = _filter.getFilters();
            Filter filter = (Filter) filterList.get(0);
            url.append("&query=" + filter.getProperty() + ":" + filter.getValue());
        }

        /* fetch root node... */
        if (_jsonObject != null) {
            // Cleared so that a key missing from this response, such as nextPageToken, is not read
            // from the previous page. Otherwise a stale token would keep paging forever.
            _jsonObject.clear();
        }
        processReadRequest(url.toString(), false);

        List objectList = null;
        /*
         * copy the root object, since _jsonObject is cleared before each request
         */
        Map objectMap = new HashMap(_jsonObject);
        /*
         * whenever server returns an empty nextPageToken == "", we can stop further
         * iteration since it indicates that there are no more pages of data
         */
        _nextPageToken = (String) objectMap.get("nextPageToken");
        if ("account".equals(objectType)) {
            objectList = (List) objectMap.get("users");
            statisticsCollector.stop(StatisticsCollector.TimerCategory.OBJECT_NETWORK_TIMER);
        }
        else if ("group".equalsIgnoreCase(objectType)) {
            objectList = (List) objectMap.get("groups");
            statisticsCollector.stop(StatisticsCollector.TimerCategory.OBJECT_NETWORK_TIMER);
        }
        else if ("Role".equalsIgnoreCase(objectType)) {
            objectList = (List) objectMap.get("items");
            statisticsCollector.stop(StatisticsCollector.TimerCategory.OBJECT_NETWORK_TIMER);
        }

        if ("account".equals(objectType) && objectList != null) {
            _logger.debug(() -> {
                return "Processing the users data";
            });
            // Reset for every user, so one failed user does not drop the users after it.
            boolean objectPresent = true;
            for (Iterator i = objectList.iterator(); i.hasNext();) {
                objectPresent = true;
                objectMap = (Map) i.next();
                // Used only in log messages.
                String email = (String) objectMap.get("primaryEmail");
                /*
                 * Etag attribute removed.
                 */
                objectMap.remove("etag");

                String nativeID = (String) objectMap.get("id");
                try {
                    LoggerUtil.setNativeIdentity(nativeID);
                    objectMap = prepareObjectMap(objectMap, true);
                } catch (ConnectorException e) {
                    // With continue-on-error off, the exception escapes getMap. The rest of the
                    // page is not stored, the timers stay running, and neither the page stats nor
                    // _stop are updated.
                    if (!_isContinueOnError) {
                        _logger.error(() -> {
                            return "Aggregation failed for nativeID: " + nativeID + ",email:" + email + " with exception : " + e.getMessage();
                        });
                        throw e;
                    }

                    // A user that fails to prepare is left out of _objects; the remaining users of
                    // the page are still processed.
                    objectPresent = false;
                    _logger.warn(() -> {
                        return "Failed to aggregate user: " + email + " " + e.getMessage() + ". Skipping the corrupted object";
                    });
                }
                if (objectPresent) {
                    // Keyed by the id, so a repeated id replaces the earlier entry.
                    _objects.put(nativeID, objectMap);
                }
            }
        }
        else if ("group".equalsIgnoreCase(objectType) && objectList != null) {
            _logger.debug(() -> {
                return "load group/membership details";
            });
            // In membership-only mode _grpAgg stays false and _getMembers keeps its earlier value.
            if (!_loadMembershipOnly) {
                _grpAgg = true;
                _getMembers = isGetMemberRequired();
            }
            loadMembershipDetails(objectList.iterator());
            // Cleared after each page, so _grpAgg is true only while loadMembershipDetails runs
            // for a full group aggregation.
            _grpAgg = false; /* re-set to false */
        } else if ("Role".equalsIgnoreCase(objectType) && objectList != null) {
            _logger.info(() -> {
                return "Aggregating : Role";
            });
            aggregateRoles(objectList);
            statisticsCollector.pushObjectCountStats("role", objectList != null ? objectList.size() : 0);
        }
        else {
            _logger.debug(() -> {
                return "objectList is null";
            });
        }

        // Checked only after the page is processed, so the last page is still stored. A null token
        // (key absent) stops paging the same as an empty one.
        if (Util.isNullOrEmpty(_nextPageToken)) {
            _logger.debug(() -> {
                return "Empty _nextPageToken found. Setting _stop=true";
            });
            _stop = true;
        }

        statisticsCollector.stop(StatisticsCollector.TimerCategory.PAGE_NETWORK_TIMER);
        statisticsCollector.stop(StatisticsCollector.TimerCategory.PAGE_TIMER);
        // A page with no object list is recorded with a count of 0.
        statisticsCollector.pushPageStats(objectType, objectList != null ? objectList.size() : 0);

    }

    /**
     * Replaces each known nested json array of the map, and each array under the
     * given keys, with a list holding every element as a json string.
     *
     * @param map  the object map to convert in place
     * @param keys further keys whose arrays are converted the same way
     */
    @SuppressWarnings("unchecked")
    void jsonArrayToList(Map<String, Object> map, Set<String> keys) {
        // Every value is read before any key is replaced. A present value must be a List; any
        // other type throws ClassCastException.
        Object obj = map.get("relations");
        Object npObj = map.get("phones");
        Object ognsObj = map.get("organizations");
        Object emailsObj = map.get("emails");
        Object imsObj = map.get("ims");
        Object addrObj = map.get("addresses");
        Object externalIdObj = map.get("externalIds");
        // An absent or null value leaves the map unchanged for that key.
        if (obj != null) {
            map.remove("relations");
            List relnsList = new ArrayList();
            _logger.debug(() -> {
                return "jsonArrayToList relationsArray:" + obj;
            });
            // Each element is turned into one JSON string. For example, a phone
            // {"value":"555","type":"work"} becomes one string holding that JSON text. An empty
            // array gives an empty list.
            for (Object relObj : (List) obj) {
                relnsList.add(JsonUtil.toJson(relObj));
            }
            map.put("relations", relnsList);
        }
        if (npObj != null) {
            map.remove("phones");
            List pnList = new ArrayList();
            _logger.debug(() -> {
                return "jsonArrayToList phonesArray:" + npObj;
            });
            for (Object pnObj : (List) npObj) {
                pnList.add(JsonUtil.toJson(pnObj));
            }
            map.put("phones", pnList);
        }

        if (ognsObj != null) {
            map.remove("organizations");
            List orList = new ArrayList();
            _logger.debug(() -> {
                return "jsonArrayToList organizationsArray:" + ognsObj;
            });
            for (Object orObj : (List) ognsObj) {
                orList.add(JsonUtil.toJson(orObj));
            }
            map.put("organizations", orList);
        }
        if (emailsObj != null) {
            map.remove("emails");
            List emList = new ArrayList();
            _logger.debug(() -> {
                return "jsonArrayToList emailsArray:" + emailsObj;
            });
            for (Object emObj : (List) emailsObj) {
                emList.add(JsonUtil.toJson(emObj));
            }
            map.put("emails", emList);
        }
        if (imsObj != null) {
            map.remove("ims");
            List imList = new ArrayList();
            _logger.debug(() -> {
                return "jsonArrayToList imsArray:" + imsObj;
            });
            for (Object imObj : (List) imsObj) {
                imList.add(JsonUtil.toJson(imObj));
            }
            map.put("ims", imList);
        }
        if (addrObj != null) {
            map.remove("addresses");
            List addList = new ArrayList();
            _logger.debug(() -> {
                return "jsonArrayToList addrArray:" + addrObj;
            });
            for (Object addObj : (List) addrObj) {
                addList.add(JsonUtil.toJson(addObj));
            }
            map.put("addresses", addList);
        }
        if (externalIdObj != null) {
            map.remove("externalIds");
            List externalIdList = new ArrayList();
            _logger.debug(() -> {
                return "jsonArrayToList externalIdsArray:" + externalIdObj;
            });
            for (Object extObj : (List) externalIdObj) {
                externalIdList.add(JsonUtil.toJson(extObj));
            }
            map.put("externalIds", externalIdList);
        }
        /*
         * arrays under the given keys are converted the same way
         */
        if (!Util.isEmpty(keys)) {
            // Extra keys are converted after the fixed ones, using the same rule: they are skipped
            // when absent or null, and each element becomes a JSON string.
            for (Object key : keys) {
                Object jsonArrayObj = map.get(key);
                if (jsonArrayObj != null) {
                    map.remove(key);
                    List listObj = new ArrayList();
                    _logger.debug(() -> {
                        return "jsonArrayToList key :" + key + " Value: " + jsonArrayObj;
                    });
                    for (Object jsonObj : (List) jsonArrayObj) {
                        listObj.add(JsonUtil.toJson(jsonObj));
                    }
                    map.put((String) key, listObj);
                }

            }
        }
    }


    /**
     * Check whether the domain of an email address is the configured domain
     * @param email Email address of user
     * @return true if the email's domain equals the configured domain, else false
     */
    private Boolean checkDomain(String email){
        Boolean result = false;
        if(Util.isNotNullOrEmpty(email)){
            // Takes everything after the first '@'; with no '@', indexOf gives -1 and the whole
            // string is compared. The match ignores case, and a null or empty email yields false.
            String domainName = email.substring(email.indexOf('@') + 1, email.length());
            if(_domainName.equalsIgnoreCase(domainName)) {
                result = true;
            }
        }
        return result;
    }

    /**
     * Utility method to get members of GoogleApps Direct Group
     * @param groupEmail Email address of group
     * @param groupMap Map containing details of group fetched from Google Apps Direct
     * @param id ID of group
     * @throws IOException Thrown if any write or read to Group fails
     *
     */
    @SuppressWarnings("unchecked")
    void getMembers(String groupEmail,Map<String, Object> groupMap, String id) throws IOException {
        StringBuffer apiUrl = null;
        List<Map<String, String>> listObj = null;
        // Starts empty so the first request carries no pageToken. The loop ends once a page has no
        // nextPageToken.
        String pageToken = new String();
        List<String> managers = new ArrayList<>();
        List<String> owners = new ArrayList<>();
        List<String> members = new ArrayList<>();
        Map<String,Object> resultObj = null;
        do{
            apiUrl = new StringBuffer("");
            apiUrl.append("https://www.googleapis.com/admin/directory/v1/groups/");
            // The group id, when given, takes precedence over the email in the URL.
            if(Util.isNotNullOrEmpty(id)) {
                apiUrl.append(id);
            }else{
                apiUrl.append(checkSpecialCharacter(groupEmail));
            }
            apiUrl.append("/members");
            if (Util.isNotNullOrEmpty(pageToken)) {
                apiUrl.append("?pageToken=" + pageToken);
            }
            // Either flag routes the read through the multithreaded call, which returns its own
            // map. Otherwise the page is read back from the shared _jsonObject.
            if(_loadMembershipOnly || _grpAgg){
                resultObj = processReadRequestMultithreaded(apiUrl.toString(),false);
            }else {
                if(GSuiteUtility.isNotNull(_jsonObject)){
                    // Clearing first keeps keys from the previous page, notably nextPageToken,
                    // from surviving into this one. A stale token would make the loop repeat
                    // forever.
                    _jsonObject.clear();
                }
                processReadRequest(apiUrl.toString(), false);
                resultObj = _jsonObject;
            }
            pageToken = (String) resultObj.get("nextPageToken");
            listObj = (List<Map<String, String>>) resultObj.get("members");
            if (listObj != null){
                for (Map<String, String> map : listObj) {
                    boolean isPrimaryDomain = true;
                    // With no configured domain, every member is kept. Otherwise only members
                    // whose email domain matches are kept.
                    if(Util.isNullOrEmpty(_domainName)) {
                        members.add(map.get("id"));
                    }else{
                        isPrimaryDomain = checkDomain(map.get("email"));
                        if(isPrimaryDomain) {
                            members.add(map.get("id"));
                        }
                    }
                    // Owners and managers are collected by email and regardless of domain. Members
                    // are collected by id.
                    String role = map.get("role");
                    if(role.equals("MANAGER")){
                        managers.add(map.get("email"));
                    }
                    if(role.equals("OWNER")){
                        owners.add(map.get("email"));
                    }
                }
            }
        }while(Util.isNotNullOrEmpty(pageToken));
        // Keys are added only for non-empty lists, so a group with no owners has no OWNERS entry
        // rather than an empty one.
        if(!Util.isEmpty(members)){
            groupMap.put("MEMBERS",members);
        }
        if(!Util.isEmpty(owners)){
            groupMap.put("OWNERS",owners);
        }
        if(!Util.isEmpty(managers)) {
            groupMap.put("MANAGERS",managers);
        }
    }

    /**
     *Utility method to add or remove delegates on GoogleApps direct account
     * @param delegatorEmail Email address of delegator
     * @param delegates list of delegate email addresses
     * @param operation Either Add (1) or Remove (2) operation is performed on delegates
     */
    private void addRemoveDelegatesWithServiceAccount(String delegatorEmail, List delegates, int operation) {
        StringBuffer apiUrl = null;
        StringBuffer body = new StringBuffer();
        String methodType = "";
        for(int i=0;i<delegates.size();i++) {
            apiUrl = new StringBuffer("");
            apiUrl.append("https://www.googleapis.com/gmail/v1/users/");
            apiUrl.append(delegatorEmail);
            apiUrl.append("/settings/delegates/");
            String delegate = (String)delegates.get(i);
            // Operation 1 posts a JSON body naming the delegate. Operation 2 sends a DELETE to the
            // delegate's URL with no body.
            switch (operation) {
                case 1:
                    _logger.debug(() -> {
                        return "Add User Delegates for email - " + delegatorEmail;
                    });
                    body = delegatesInJSONFormat(delegate);
                    methodType = "POST";
                    break;
                case 2:
                    _logger.debug(() -> {
                        return "Remove User Delegates for email - " + delegatorEmail;
                    });
                    apiUrl.append(parseDelegateEmail(delegate));
                    body = null;
                    methodType = "DELETE";
                    break;
            }
            processUpdateRequestUserDelegate(apiUrl.toString(), methodType,body,delegatorEmail);
        }
    }

    private void addRemoveDelegatesWithClientCredentials(String delegatorEmail, List delegates, int operation) {
        StringBuffer apiUrl = null;
        StringBuffer body = new StringBuffer();
        String methodType = "";
        for(int i=0;i<delegates.size();i++) {
            apiUrl = new StringBuffer("");
            String[] emailParts = delegatorEmail.split("@");
            apiUrl.append("https://apps-apis.google.com/a/feeds/emailsettings/2.0/");
            if(Util.isNotNullOrEmpty(_domainName)) {
                apiUrl.append(_domainName);
            }else{
                if(emailParts != null && emailParts.length > 1) {
                    apiUrl.append(emailParts[1]);
                }
            }
            apiUrl.append("/" + emailParts[0]);
            apiUrl.append("/delegation");
            switch (operation) {
                case 1:
                    _logger.debug(() -> {
                        return "Add User Delegates for email - " + delegatorEmail;
                    });
                    // escape the delegate address for use inside an XML attribute value
                    String address = parseDelegateEmail(String.valueOf(delegates.get(i))).replace("&", "&amp;")
                            .replace("\"", "&quot;").replace("<", "&lt;").replace(">", "&gt;");
                    body = new StringBuffer();
                    body.append("<?xml version=\"1.0\" encoding=\"utf-8\"?>");
                    body.append("<atom:entry xmlns:atom=\"http://www.w3.org/2005/Atom\" xmlns:apps=\"http://schemas.google.com/apps/2006\">");
                    body.append("<apps:property name=\"address\" value=\"" + address + "\" />");
                    body.append("</atom:entry>");
                    methodType = "POST";
                    break;
                case 2:
                    _logger.debug(() -> {
                        return "Remove User Delegates for email - " + delegatorEmail;
                    });
                    apiUrl.append("/" + parseDelegateEmail(String.valueOf(delegates.get(i))));
                    body = null;
                    methodType = "DELETE";
                    break;
            }
            processUpdateRequest(apiUrl.toString(), true,methodType,body,false);
        }
    }


    void addRemoveUserDelegates(String delegateEmail,List delegates, int delegatesOp) {
        String grantType = getConfig().getString("grantType");
        _logger.debug(() -> {
            return "Grant Type for access token = "+grantType;
        });
        // A missing grantType defaults to CLIENT_CREDENTIALS. A value that names no GrantType
        // constant makes valueOf throw IllegalArgumentException before the switch.
        GSuiteConstants.GrantType type = Util.isNotNullOrEmpty(grantType) ? GSuiteConstants.GrantType.valueOf(grantType) : GSuiteConstants.GrantType.CLIENT_CREDENTIALS;
        switch (type) {
            case SERVICE_ACCOUNT :
                addRemoveDelegatesWithServiceAccount(delegateEmail, delegates, delegatesOp);
                break;
            case CLIENT_CREDENTIALS :
                addRemoveDelegatesWithClientCredentials(delegateEmail, delegates, delegatesOp);
                break;
            default:
                _logger.error(() -> {
                    return "Unable to addRemoveDelgates - Invalid Grant Type. Provided value: "+grantType;
                });
                throw new ConnectorException("Unsupported Grant Type for access token generation","google_apps_direct_error_suggestion_test_connection_failed",null);
        }
    }

    public String getVerificationStatus(String delgateEmailString){
        String verificationStatus = "";
        // Statuses are tried in array order, each in lower case and then upper case, and the first
        // hit wins. Mixed case such as "(Accepted)" matches nothing and yields "".
        for(String status:new String[]{"(accepted)","(expired)","(pending)","(rejected)","(verificationStatusUnspecified)"} ){
            if(delgateEmailString.contains(status)){
                verificationStatus = status;
                break;
            }else{
                if(delgateEmailString.contains(status.toUpperCase())){
                    verificationStatus = status.toUpperCase();
                    break;
                }
            }
        }
        String verificationStatusToLog = verificationStatus;
        _logger.debug(() -> {
            return " Returning verificationStatus : " + verificationStatusToLog;
        });
        return verificationStatus;
    }

    public List<String> parseDelgateEmails(List<String> delgates){
        List<String> delgateList = new ArrayList<>();

        // A null or empty input gives an empty list. Otherwise order is preserved, one parsed
        // entry per input.
        if(!Util.isEmpty(delgates)) {
            for (String delgate : delgates) {
                delgateList.add(parseDelegateEmail(delgate));
            }
        }
        return delgateList;
    }

    public String parseDelegateEmail(String delegateEmailString){

        String verificationStatus = getVerificationStatus(delegateEmailString);
        // Strings without a recognised status are returned unchanged.
        if(Util.isNotNullOrEmpty(verificationStatus)){
            delegateEmailString = delegateEmailString.substring(0,delegateEmailString.indexOf(verificationStatus)).trim();
        }

        return delegateEmailString;
    }

    public StringBuffer delegatesInJSONFormat(String delgateEmailString){

        Map<String,String> emailMap = new HashMap<>();
        String delegateEmail = parseDelegateEmail(delgateEmailString);
        emailMap.put("delegateEmail",delegateEmail);
        String delgateJson = JsonUtil.toJson(emailMap);
        _logger.debug(() -> {
            return " delegates JSON : " + delegateEmail;
        });

        return new StringBuffer(delgateJson);
    }
	
	/**
	 * Creates a list of user delegates for the user specified in delegatorEmail
	 * using ServiceAccount credentials
	 * 
	 * @param delegatorEmail
	 *            {@code String} email address of person whose delegates are
	 *            being queried .
	 * @return list of delegates for the user specified in delegatorEmail
	 */
	private List getUserDelegatesWithServiceAccount(String delegatorEmail) {
		List emailList = new ArrayList();;
		StringBuffer urlBuffer = new StringBuffer("");
		
		try {
			urlBuffer.append("https://www.googleapis.com/gmail/v1/users/");
			urlBuffer.append(delegatorEmail);
			urlBuffer.append("/settings/delegates");
			
			 processReadRequestUserDelegate(urlBuffer.toString(),delegatorEmail);
			
			StringBuffer paramBuffer = new StringBuffer();
			String inputLine = "";
			// Reading stops at the end of the stream or at the first empty line. The collected
			// lines are joined without separators.
			while (Util.isNotNullOrEmpty(inputLine = _bufferedReader.readLine())) {
				paramBuffer.append(inputLine);
			}
			_bufferedReader.close();
			String emailID = "";
			String status = "";
			// The body is URL-decoded before JSON parsing.
			String responseJson = URLDecoder.decode(paramBuffer.toString(), "UTF-8");

			Map delgeates = JsonUtil.toMap(responseJson);
			List delgeatesList = (List) delgeates.get("delegates");
			for (Iterator iterator = delgeatesList.iterator(); iterator.hasNext();) {
				Map map = (Map) iterator.next();
				for (Map.Entry<String, String> entry : (Set<Map.Entry<String, String>>) map.entrySet()) {
					if (entry.getKey() != null && entry.getKey().equalsIgnoreCase("delegateEmail")) {
						emailID = entry.getValue();
					} else if (entry.getKey() != null && entry.getKey().equalsIgnoreCase("verificationStatus")) {
						status = entry.getValue();
					}
					// A delegate is recorded once both its email and status have been seen, in
					// either order. Both are then cleared for the next pair.
					if (Util.isNotNullOrEmpty(emailID) && Util.isNotNullOrEmpty(status)) {
						emailList.add(emailID + " (" + status + ")");
						emailID = "";
						status = "";
					}
				}
			}
		}catch(Exception e){
			_logger.warn(() -> "Failed to get user delegates with ServiceAccount credentials: "+e.getMessage()+" for user - "+delegatorEmail);
		}
		return emailList;
	}
		
	/**
	 * Creates a list of user delegates for the user specified in delegatorEmail
	 * using OAuth Client Credentials
	 * 
	 * @param delegatorEmail
	 *            {@code String} email address of person whose delegates are
	 *            being queried .
	 * @return list of delegates for the user specified in delegatorEmail
	 */
	private List getUserDelegatesWithClientCredentials(String delegatorEmail) {
		List emailList = new ArrayList();;
		StringBuffer urlBuffer = new StringBuffer("");
		
		try {
			//Call Read operation for Google Apps
			String [] name = delegatorEmail.split("@");
			urlBuffer.append("https://apps-apis.google.com/a/feeds/emailsettings/2.0/");
			if (Util.isNotNullOrEmpty(_domainName)){
				urlBuffer.append(_domainName);
			}
			else if (name != null && name.length > 1){
				urlBuffer.append(name[1]);
			}
			urlBuffer.append("/" + name[0]);
			urlBuffer.append("/delegation");
			
			processReadRequest(urlBuffer.toString(),true);
			
			StringBuffer paramBuffer = new StringBuffer();
			String inputLine = "";
			while (Util.isNotNullOrEmpty(inputLine = _bufferedReader.readLine())) {
				paramBuffer.append(inputLine);
			}
			_bufferedReader.close();
			String responseXML = URLDecoder.decode(paramBuffer.toString(), "UTF-8");
			
			DocumentBuilderFactory docFactory = DocumentBuilderFactory.newInstance();
			// Reject DOCTYPE declarations to prevent external entity resolution
			docFactory.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
			DocumentBuilder docBuilder = docFactory.newDocumentBuilder();
			InputSource sourceStream = new InputSource();
			sourceStream.setCharacterStream(new StringReader(responseXML));
			Document doc = docBuilder.parse(sourceStream);
			NodeList entryNode = doc.getElementsByTagName("feed");
			// Only the first feed element is read, and its entries are taken from there.
			Element element = (Element)entryNode.item(0);
			entryNode = element.getElementsByTagName("entry");
			String emailID = "";
			String status = "";
			for (int j = 0 ; j < entryNode.getLength(); j++){
				element = (Element)entryNode.item(j);
				NodeList nodeList = element.getElementsByTagName("apps:property");
				Element nodeValue = null;
				emailID = ""; status = "";
				for (int i = 0; i < nodeList.getLength(); i++){
					nodeValue = (Element)nodeList.item(i);
					if (nodeValue != null){
						Attr nodeAttr = nodeValue.getAttributeNode("name");
						if (nodeAttr.getValue().equalsIgnoreCase("address")){
							nodeAttr = nodeValue.getAttributeNode("value");
							emailID = nodeAttr.getValue();
						}
						if (nodeAttr.getValue().equalsIgnoreCase("status")){
							nodeAttr = nodeValue.getAttributeNode("value");
							status = nodeAttr.getValue();
						}
					}
				}
				// One result is added per entry element, formatted as "email (status)". Fields not
				// found stay empty.
				emailList.add(emailID + " (" + status + ")");
			}
		}catch(Exception e){
			_logger.warn(() -> "Failed to get user delegates with Client Credentials: "+e.getMessage()+" for user - "+delegatorEmail);
		}
		return emailList;
	}
	
	/*
	 * Arguments: delegatorEmail (String) - The primary email address of the
	 * user whose delegates need to be retrieved.
	 * 
	 * The logic is to determine the grant type for accessing Google Apps Data.
	 * If the grant type is service account the getUserDelegatesWithServiceAccount()
	 * is called to get the user delegation data. If the grant type is ClientCredentials
	 * the getUserDelegatesWithClientCredentials is called.
	 */
	List getUserDelegates(String delegatorEmail){
		List delegatorList = new ArrayList();
		final String type = this.getConfig().getString("grantType");
		_logger.debug(() -> "getUserDelegates: Grant Type for access token = " + type);
		// An empty or missing grantType falls back to CLIENT_CREDENTIALS. A name that is not an
		// enum constant makes valueOf throw before the switch, so the default branch only sees
		// other constants.
		GSuiteConstants.GrantType grantType = Util.isNotNullOrEmpty(type) ? GSuiteConstants.GrantType.valueOf(type) : GSuiteConstants.GrantType.CLIENT_CREDENTIALS;
		switch (grantType) {
		case SERVICE_ACCOUNT:
			delegatorList = getUserDelegatesWithServiceAccount(delegatorEmail);
			break;
		case CLIENT_CREDENTIALS:
			delegatorList = getUserDelegatesWithClientCredentials(delegatorEmail);
			break;
		default:
			_logger.error(() -> "Unable to get User Delegates for user: " + delegatorEmail + ". Reason:Invalid Grant Type");
			throw new ConnectorException("Unable to get User Delegates for user: " + delegatorEmail + ". Reason:Invalid Grant Type");
		}
		return delegatorList;	
	}
	
	/*
	 * Arguments: customSchemaMap (Map<String,Object>) - This map is to hold the
	 * name of custom schema attributes and their corresponding values in a
	 * Map. customSchemaOpMap holds the operation (set, add or remove) to apply
	 * to each of those attributes in the corresponding user's custom schema.
	 * 
	 * The logic is to call google apps api to update the corresponding custom
	 * schema attributes for the user that matches with passed email.
	 */
	void updateCustomSchemaAttribute(String email, Map<String,Object>customSchemaMap, Object customSchemaObject, Map<String,Item.Operation> customSchemaOpMap) throws IOException, ParserConfigurationException, SAXException {
		StringBuffer urlBuffer = new StringBuffer("");
		boolean checkCode;
		String keyCopy;
		StringBuffer paramBuffer = null;
		
		Set customSchemaSet = customSchemaMap.keySet();
		Iterator customschemaItr = customSchemaSet.iterator();
		Map customschemaObj = new HashMap();
		Map schemaObj = new HashMap();
		
		Object value = null;
		int type = 0;
		Item.Operation op = null;
		
		urlBuffer = new StringBuffer("");
		urlBuffer.append("https://www.googleapis.com/admin/directory/v1/users/");
		urlBuffer.append(email);
		while (customschemaItr.hasNext()){
			String key = (String) customschemaItr.next();
			type = 0;
			keyCopy = key;
			// This is instance state, so it is reset before each key is processed.
			_isMultiValueAttr = false;
			paramBuffer = new StringBuffer("");
			customschemaObj.clear();
			schemaObj.clear();
			
			// Values are expected to be either a List or a String. Any other type fails the cast.
			if (customSchemaMap.get(key) instanceof List){
				value = (List)customSchemaMap.get(key);
			}else{
				value = (String) customSchemaMap.get(key);
			}
			
			// The key must hold at least three parts split by _separator, with the schema second
			// and the attribute third. For example, with separator "." the key "custom.Emp.id"
			// gives schema "Emp" and attribute "id". Any extra parts are ignored.
			String [] val = key.replace(_separator, ";").split(";");
			String attribute = val[2];
			String schema = val[1];
			Object existingValue = null;
			
			op = customSchemaOpMap.get(keyCopy);
			// Any operation other than Add or Remove, including Set, is treated as set (type 0).
			if (op.equals(Item.Operation.Add)){
				type = 1;
			}else if (op.equals(Item.Operation.Remove)){
				type = 2;
			}
			
			switch (type) {
			case 0:
				_logger.debug(() -> "Set Custom schema for email - "+email);
				existingValue = addRemoveCustomschema(email, customSchemaObject, keyCopy, value,0);//set
				break;
			case 1:
				_logger.debug(() -> "Add Custom schema "+key+" for email - "+email);
				existingValue = addRemoveCustomschema(email, customSchemaObject, keyCopy, value,1);//add
				break;
			case 2:
				_logger.debug(() -> "Remove Custom schema "+key+" for email - "+email);
				existingValue = addRemoveCustomschema(email, customSchemaObject, keyCopy, value,2);//remove
				break;
			default:
				break;
			}
			// Each key sends its own PUT whose body carries only that one schema and attribute,
			// e.g. {"customSchemas":{"Emp":{"id":<value>}}}. The value is whatever
			// addRemoveCustomschema returned for the chosen operation.
			Map object = new HashMap();
			object.put(attribute, existingValue);
			schemaObj.put(schema, object);
			customschemaObj.put("customSchemas", schemaObj);
			
			paramBuffer = new StringBuffer("");
			paramBuffer.append(JsonUtil.toJson(customschemaObj));
			
			int responseCode = processUpdateRequest(urlBuffer.toString(),false,"PUT",paramBuffer,false);
			
			// Add succeeds only on 200. Set and remove also accept 204, and 204 on a remove is
			// logged as a warning instead of failing.
			checkCode = type == 1? responseCode == HttpURLConnection.HTTP_OK : responseCode == HttpURLConnection.HTTP_OK
					|| responseCode == HttpURLConnection.HTTP_NO_CONTENT;
			if (responseCode == HttpURLConnection.HTTP_NO_CONTENT && type == 2){
				_logger.warn(() -> "HTTP_NO_CONTENT while updating customschema for  email - "+email);
			}
			if (!checkCode) {
				String responseMessage = _urlConnection.getResponseMessage();
				_logger.error(() -> "In updateCustomSchemaAttribute - HTTP not ended OK. Response Code - "+responseCode+" Error - "+responseMessage);
				throw new ConnectorException("HTTP not ended OK. Response Code - " + responseCode + " Error - "
						+ _urlConnection.getResponseMessage());
			}
		}
	}

   /**
    * Method Adds/Removes a custom schema.
    *
    * @param userId
    *           - the id of the user.
    * @param jsonCustomSchemaObj
    *           - User JSON object.
    * @param customSchemaKey
    *           - Name of custom schema to update
    * @param customSchemaAttrValue
    *           - custom field to add or remove
    * @param requestType
    *           - 0: CREATE, 2: DELETE, otherwise UPDATE
    * @return JSON Object containing add/remove schema.
    *
    */
   public Object addRemoveCustomschema(String userId, Object jsonCustomSchemaObj, String customSchemaKey,
         Object customSchemaAttrValue, int requestType) {
      Object jsonObject = null;
      // Variable to contain the attributes to be downloaded for custom schema.
      List customSchemaAttribute = new ArrayList();
      customSchemaAttribute.add(customSchemaKey);

      try {
         // For update and delete, start from the value the user already has. For create, start
         // from nothing.
         if (requestType != 0) {
            // Get object needing to be modified.
            jsonObject = getJsonObjectAttributes((Map) jsonCustomSchemaObj, customSchemaAttribute);
            jsonObject = ((Map) jsonObject).get(customSchemaKey);
         }

         // Get whether the custom attribute is multi-valued or not.
         if (jsonObject == null) {
            jsonObject = new ArrayList();

            // Find if the attribute is multi or single valued
            List<Schema.Attribute> attrList = getSchema().getAttributes();
            Schema.Attribute attr;
            for (Iterator<Schema.Attribute> attrItr = attrList.iterator(); attrItr.hasNext();) {
               attr = attrItr.next();

               if (attr.getName().equalsIgnoreCase(customSchemaKey)) {
                  _isMultiValueAttr = attr.isMulti();
                  break;
               }
            }
         } else if (jsonObject instanceof List) {
            _isMultiValueAttr = true;
         }

         if (requestType == 0) {
            if (_isMultiValueAttr) {
               if (customSchemaAttrValue instanceof List) {
                  ((List) jsonObject).addAll((List) customSchemaAttrValue);
               } else {
                  ((List) jsonObject).add(customSchemaAttrValue);
               }
            } else {
               // A single-valued create replaces the empty list with the value itself.
               jsonObject = customSchemaAttrValue;
            }
         }

         // For multi-valued update and delete, a list input adds or removes every element and a
         // scalar input adds or removes one.
         if (_isMultiValueAttr && (requestType != 0)) {
            if (customSchemaAttrValue instanceof List) {
               if (2 == requestType) {
                  ((List) jsonObject).removeAll((List) customSchemaAttrValue);
               } else {
                  ((List) jsonObject).addAll((List) customSchemaAttrValue);
               }
            } else {
               if (2 == requestType) {
                  ((List) jsonObject).remove(customSchemaAttrValue);
               } else {
                  ((List) jsonObject).add(customSchemaAttrValue);
               }
            }
         } else {
            if (requestType != 0) {
               if (2 == requestType) {
                  // A single-valued delete clears the field. An update must pass a String, because
                  // the cast raises ClassCastException for other types.
                  jsonObject = null;
               } else {
                  jsonObject = (String) customSchemaAttrValue;
               }
            }
         }

         // Multi-valued results are sent as objects. For example, ["a","b"] becomes
         // [{"value":"a"},{"value":"b"}]. Every element must be a String.
         if (_isMultiValueAttr) {
            List tempArray = new ArrayList();
            for (Iterator<String> iter = ((List) jsonObject).iterator(); iter.hasNext();) {
               Map<String, String> mapEntry = new HashMap<String, String>();
               mapEntry.put("value", iter.next());
               tempArray.add(mapEntry);
            }
            jsonObject = tempArray;
         }
      } catch (IOException | ParserConfigurationException e) {
         // Checked failures are logged and rethrown as ConnectorException.
         _logger.error(() -> "Exception occurred  in addRemoveCustomschema - ", e);
         throw new ConnectorException(e);
      }
      return jsonObject;
   }

   /**
    * Adds or removes user aliases.
    *
    * @param jsonUserId
    *           User Identifier.
    * @param aliasList
    *           Json list of aliases to add or remove.
    * @param httpMethod
    *           HTTP method of the update request.
    * @param requestType
    *           Type of request (1: ADD, 2: REMOVE).
    */
   void addRemoveUserAliases(String jsonUserId, List aliasList, String httpMethod, int requestType)
         throws IOException, ParserConfigurationException, SAXException {

      _logger.debug(() -> "Inside addRemoveUserAliases for User - " + jsonUserId);

      String urlString;
      StringBuffer baseURL = new StringBuffer(150);
      baseURL.append("https://www.googleapis.com/admin/directory/v1");
      baseURL.append("/users/" + jsonUserId + "/aliases");
      StringBuffer urlBuffer = null;
      int returnCode = 0;

      // Processes aliases 1 by 1.
      for (int index = 0; index < aliasList.size(); index = index + 1) {
         // The URL and body are reset for each alias, so a removed alias's path suffix or a
         // previous body never carries over.
         urlString = baseURL.toString();
         urlBuffer = null;

         if (requestType == 1) {
            _logger.debug(() -> "Add Aliases for user - " + jsonUserId);

            Map postData = new HashMap();
            // Adding posts a JSON body holding only the alias under ALIAS_TAG.
            postData.put(ALIAS_TAG, aliasList.get(index));
            urlBuffer = new StringBuffer(JsonUtil.toJson(postData));
         } else if (requestType == 2) {
            _logger.debug(() -> "Remove Aliases for user - " + jsonUserId);

            // Construct the URL to be passed to the HTTP connection.
            urlString = urlString + "/" + aliasList.get(index);
         }

         // Other requestType values still send a request to the base aliases URL with no body.
         returnCode = processUpdateRequest(urlString, false, httpMethod, urlBuffer, false);

         // Adding expects 200; removing accepts 200 or 204.
         if (requestType == 1) {
            // The loop stops at the first failing alias. Aliases processed before it stay added or
            // removed.
            if (returnCode != HttpURLConnection.HTTP_OK) {
               final String messageToLog = "In addRemoveUserAliases for alias - " + aliasList.get(index)
                     + "HTTP not ended OK. Response Code - " + returnCode + " Error - "
                     + _urlConnection.getResponseMessage();
               _logger.error(() -> messageToLog);

               throw new ConnectorException("HTTP not ended OK. Response Code - "
                     + returnCode + " Error - " + _urlConnection.getResponseMessage());
            }
         } else if ((returnCode != HttpURLConnection.HTTP_OK)
               && (returnCode != HttpURLConnection.HTTP_NO_CONTENT)) {

            final String messageToLog = "In addRemoveUserAliases for alias - " + aliasList.get(index)
                  + "HTTP not ended OK. Response Code - " + returnCode + " Error - "
                  + _urlConnection.getResponseMessage();
            _logger.error(() -> messageToLog);

            throw new ConnectorException("HTTP not ended OK. Response Code - "
                  + returnCode + " Error - " + _urlConnection.getResponseMessage());
         }
      }

      _logger.debug(() -> "Exiting addRemoveUserAliases");
   }

   /**
    * Gets user aliases.
    *
    * @param jsonUserId
    *           User Identifier.
    * @return Json list of aliases.
    */
   List getUserAliases(String jsonUserId) throws IOException, ParserConfigurationException, SAXException {
      _logger.debug(() -> "Inside getUserAliases for email - " + jsonUserId);

      List aliasList = new ArrayList();

      StringBuffer urlBuffer = new StringBuffer("");
      // Any failure is logged only at debug level. The aliases collected so far are returned,
      // possibly an empty list.
      try {
         urlBuffer.append("https://www.googleapis.com/admin/directory/v1");
         urlBuffer.append("/users/" + jsonUserId + "/aliases");
         List objectList;

         processReadRequest(urlBuffer.toString(), false);
         Map objectMap = _jsonObject;

         // The response is read from the shared _jsonObject field rather than from a return value.
         if (_jsonObject != null) {
            objectList = (List) objectMap.get("aliases");
            if (objectList != null) {
               for (Iterator iter = objectList.iterator(); iter.hasNext();) {
                  Map map = (Map) iter.next();
                  String alias = (String) map.get(ALIAS_TAG);

                  // Entries with a null or empty alias are skipped.
                  if (Util.isNotNullOrEmpty(alias)) {
                     aliasList.add(alias);
                  }
               }
            }
         }
      } catch (Exception e) {
         _logger.debug(() -> "Failed to get user aliases: " + e.getMessage() + "For user : " + jsonUserId);
      }

      return aliasList;
   }

   /**
    * Get a role for a given roleId.
    *
    * @param roleId
    *           - id of role.
    * @return Role for given ID.
    *
    */
   private Map<String, Object> getRole(String roleId) throws IOException {
      _logger.debug(() -> "Inside getRole - " + roleId);

      Map<String, Object> jsonObject = null;

      StringBuffer urlBuffer = new StringBuffer("");

      urlBuffer.append("https://www.googleapis.com/admin/directory/v1");

      urlBuffer.append("/customer/");
      urlBuffer.append(_customerID);
      urlBuffer.append("/roles");
      urlBuffer.append("/" + roleId);

      // Process read request and get the json object
      processReadRequest(urlBuffer.toString(), false);
      // The response is copied so later requests that replace _jsonObject do not change the
      // returned map. A null _jsonObject makes this copy throw NullPointerException.
      jsonObject = new HashMap<>(_jsonObject);

      return jsonObject;
   }

   /**
    * Queries for a group and returns its attributes after passing them
    * through filterAttributes.
    * @param groupId the group email
    * @return group attributes map
    */
   private Map<String, Object> getGroup(String groupId) throws IOException {
      _logger.debug(() -> "Retrieving Group Settings for group email - " + groupId);

      StringBuffer urlBuffer = new StringBuffer("");
      urlBuffer.append("https://www.googleapis.com/groups/v1/groups/");
      // The group id goes into the URL path only after checkSpecialCharacter.
      urlBuffer.append(checkSpecialCharacter(groupId));
      // Get only JSON object.
      urlBuffer.append("?alt=json");
      Map map = null;

      // With group aggregation enabled, the map comes straight from the multithreaded read instead
      // of the shared _jsonObject field.
      if (_grpAgg) {
         // process read request on multiple threads
         map = processReadRequestMultithreaded(urlBuffer.toString(), false);
      } else {
         processReadRequest(urlBuffer.toString(), false);
         // The response is copied so the returned map is independent of the shared field.
         map = new HashMap<>(_jsonObject);
      }

      // The return value is not used, so only changes made to map itself take effect.
      filterAttributes(map);

      return map;
   }

   /**
    * Disables the given account.
    */
   public Result disable(String uid, Map<String, Object> options) throws ConnectorException, ObjectNotFoundException {
      LoggerUtil.setOperation("Disable");
      _logger.debug(() -> "Inside disable for nativeIdentifier - " + uid);

      Result result = null;
      // A uid of the form "type:id" is routed to the account service for that type. Only the first
      // two parts are used, so "a:b:c" disables "b" through service "a". A uid ending in ":" with
      // nothing after it fails on the index.
      if (Util.isNotNullOrEmpty(uid) && uid.contains(":")) {
         String objectType = uid.split(":")[0];
         String objectID = uid.split(":")[1];
         result = getAccountServiceInstance(objectType).disable(objectID, options);
      } else {
         // A uid without ":" is treated as a user, and true selects disabling.
         result = enableDisable(uid, true);
      }
      return result;
   }

   /**
    * Enables the given account.
    */
   public Result enable(String uid, Map<String, Object> options) throws ConnectorException, ObjectNotFoundException {
      LoggerUtil.setOperation("Enable");
      _logger.debug(() -> "Inside enable for native Identifier - " + uid);

      Result result = null;
      // A uid of the form "type:id" is routed to the account service for that type, in the same
      // way as disable.
      if (Util.isNotNullOrEmpty(uid) && uid.contains(":")) {
         String objectType = uid.split(":")[0];
         String objectID = uid.split(":")[1];
         result = getAccountServiceInstance(objectType).enable(objectID, options);
      } else {
         // A uid without ":" is treated as a user, and false selects enabling.
         result = enableDisable(uid, false);
      }
      return result;
   }

    /**
     * This method used to enable/disable the user .
     *
     * @param nativeIdentifier
     *            - Identity of the user which we want to enable/disable.
     * @param enable
     *            - true/false for enabling/disabling user.
     * @return - sucess/failure depending on the result.
     * @throws ConnectorException
     *             If an error occurs during processing of enable/disable
     *             statement.
     * @throws ObjectNotFoundException
     *             If object to enable/disable is not present.
     */
    public Result enableDisable(final String nativeIdentifier,
            final boolean enable) throws ConnectorException,
            ObjectNotFoundException {
        Result result = new Result(Result.Status.Committed);

        try {

            changeStatus(nativeIdentifier, enable);

        } catch (IOException e) {
            final String message = getErrorMessage(e);
            _logger.error(
                    () -> "IOException occurred in enableDisable for nativeIdentifier - "
                            + nativeIdentifier + message, e);
            // A retryable error replaces the result with a new Retry result instead of changing
            // the status of the Committed one.
            if (shouldRetry(e, null)) {
                result = new Result(Result.Status.Retry);
            } else {
                result.setStatus(Result.Status.Failed);
                result.fail(new ConnectorException(
                        "Exception occurred. Error message - " + message));
            }
        } catch (ObjectNotFoundException e) {

            _logger.error(
                    () -> "ObjectNotFoundException occurred in enableDisable for nativeIdentifier - "
                            + nativeIdentifier + e.getMessage(), e);
            // Rethrown rather than turned into a Failed result. This catch has to stay ahead of
            // the generic Exception catch, or a missing user would be reported as Failed or Retry.
            throw e;
        } catch (Exception e) {
            final String message = getErrorMessage(e);
            _logger.error(
                    () -> "Exception occurred in enableDisable for nativeIdentifier - "
                            + nativeIdentifier + message, e);
            if (shouldRetry(e, null)) {
                result = new Result(Result.Status.Retry);
            } else {
                result.setStatus(Result.Status.Failed);
                result.fail(new ConnectorException(
                        "Exception occurred. Error message - " + message));
            }
        }
        return result;
    }

    /**
     * This method is used for changing the status of user.
     *
     * @param nativeIdentifier
     *            - Identity of the user.
     * @param status
     *            - user status.
     * @throws IOException
     *             If an I/O error occurs during processing.
     */
    void changeStatus(final String nativeIdentifier, final boolean status)
            throws IOException {
        _logger.debug(() -> "Inside changeStatus for nativeIdentifier - "
                + nativeIdentifier);
        // init() runs before the request is sent so the connection state is set up for
        // processUpdateRequest.
        init();
        int responseCode = 0;
        // string buffer to hold URL
        final StringBuffer urlBuffer = new StringBuffer();
        urlBuffer.append("https://www.googleapis.com/admin/directory/v1/users/");
        urlBuffer.append(nativeIdentifier);
        // Building request parameters
        final StringBuffer params = new StringBuffer();
        // The flag is sent as a quoted string, so the body is {"suspended": "true"} or
        // {"suspended": "false"}.
        params.append("{\"suspended\": \"" + status + "\"}");

        responseCode = processUpdateRequest(urlBuffer.toString(), false, "PUT",
                params, false);

        // Only 200 counts as success. Any other code, such as 204, raises a ConnectorException,
        // which enableDisable turns into Failed or Retry.
        if (responseCode == 404) {
            _logger.error(() -> "ObjectNotFoundException occurred in changeStatus for nativeIdentifier - "
                    + nativeIdentifier);
            throw new ObjectNotFoundException();
        } else if (responseCode == 200) {
            // DO NOTHING
        } else {
            final int code = responseCode;
            final String errorMessage = _urlConnection.getResponseMessage();
            _logger.error(() -> "In changeStatus for nativeIdentifier - "
                    + nativeIdentifier + "HTTP not ended OK. Response Code - "
                    + code + " Error - "
                    + errorMessage);
            throw new ConnectorException("HTTP not ended OK. Response Code - "
                    + code + " Error - "
                    + _urlConnection.getResponseMessage());
        }
    }

    /**
     * This method is used to set user password.
     *
     * @param nativeIdentifier
     *            - Native identifier of the user.
     * @param password
     *            - Password of the account.
     * @param expiration
     *            - Expiration for the password.
     * @param currentPassword
     *            - UnencrypteD current Password of the account.
     * @param options
     *            - The map containing options.
     * @return - sucess/failure depending on the result.
     * @throws ConnectorException
     *             If an error occurs during processing of set password
     *             statement.
     * @throws ObjectNotFoundException
     *             If the user is not present.
     */
    @Override
    public Result setPassword(final String nativeIdentifier,
            final String password, String currentPassword, Date expiration,
            Map<String, Object> options)
            throws ConnectorException, ObjectNotFoundException {

        LoggerUtil.setOperation("SetPassword");
        // Registered before any logging because the debug line for the request body below prints
        // the JSON that holds the password.
        LogContext.addSensitiveValue(password);
        _logger.debug(() -> "setPassword for nativeIdentifier - " + nativeIdentifier);

        Result result = new Result(Result.Status.Committed);

        int responseCode = 0;

        try {
            init();
            final StringBuffer urlBuffer = new StringBuffer();

            urlBuffer.append("https://www.googleapis.com/admin/directory/v1/users/");
            urlBuffer.append(nativeIdentifier);

            final StringBuffer params = new StringBuffer();

            Map object = new HashMap();
            object.put("password", password);

            // Without options, or with null values in them, the body holds only the password.
            if (options != null) {
                if (options.containsKey("preExpire")
                        && GSuiteUtility
                                .isNotNull(options.get("preExpire"))) {
                    // A preExpire value that is not a Boolean throws ClassCastException. The
                    // generic catch then turns it into Retry or a ConnectorException.
                    object.put("changePasswordAtNextLogin",
                            (Boolean) options.get("preExpire"));
                }

                if (options.containsKey("hashFunction")
                        && GSuiteUtility.isNotNull(
                                options.get("hashFunction"))) {
                    object.put("hashFunction",
                            (String) options.get(
                                    "hashFunction"));
                }
            }

            String jsonInString = JsonUtil
                    .toJson(object);

            params.append(jsonInString);
            _logger.debug(
                    () -> "setPassword - Body parameters: " + params);

            responseCode = processUpdateRequest(urlBuffer.toString(), false,
                "PUT", params, false);

            // 404 becomes ObjectNotFoundException. The dedicated catch below rethrows it unchanged
            // instead of wrapping it.
            if (responseCode == 404) {
                _logger.error(() -> "setPassword: "
                        + "ObjectNotFoundException occurred for nativeIdentifier - "
                        + nativeIdentifier);
                throw new ObjectNotFoundException();
            } else if (responseCode == 200) {
                _logger.info(() -> "setPassword for nativeIdentifier: "
                        + nativeIdentifier + " is successful");

            } else {
                final int code = responseCode;
                final String errorMessage = _urlConnection
                        .getResponseMessage();
                _logger.error(

                        () -> "setPassword for nativeIdentifier - "
                                + nativeIdentifier
                                + "HTTP not ended OK. Response Code - " + code
                                + " Error - " + errorMessage);

                throw new ConnectorException(
                        "HTTP not ended OK. Response Code - " + code
                                + " Error - "
                                + _urlConnection.getResponseMessage());
            }
        } catch (final ObjectNotFoundException e) {
            _logger.error(
                () -> "setPassword: ObjectNotFoundException occurred for nativeIdentifier - "
                    + nativeIdentifier + e.getMessage(), e);
            throw e;
        } catch (final Exception e) {
            final String message = getErrorMessage(e);
            _logger.error(
                () -> "Exception occurred for nativeIdentifier=" + nativeIdentifier, e);
            // Unlike enableDisable, a non-retryable error is thrown instead of being returned as a
            // Failed result. A ConnectorException thrown for a non-200 code inside the try lands
            // here and is wrapped again.
            if (shouldRetry(e, null)) {
                result = new Result(Result.Status.Retry);
            }else {
                throw new ConnectorException(
                        "Exception occurred. Error message - " + message);
            }
        }
        return result;
    }

    /**
     * This method is used to check if any attribute is having primary:true.
     *
     * @param attributesList - List of attributes.
     * @return boolean - true if any attribute has primary:true
     */
    private boolean ifPrimaryTrue(final List attributesList) {

        _logger.debug(
                () -> "Inside ifPrimaryTrue with attributes - " + attributesList);
        boolean primary = false;
        // An empty list returns false without looping.
        if (!Util.isEmpty(attributesList)) {
            for (int i = 0; i < attributesList.size(); i++) {
                final String attrValue = (attributesList.get(i) == null) ? null
                        : attributesList.get(i).toString();
                if (Util.isNotNullOrEmpty(attrValue)) {
                    // Whitespace is stripped so spaced JSON still matches. For example,
                    // {"type":"work", "primary" : true} becomes {"type":"work","primary":true}.
                    final String tempAttribute = ((String) attributesList.get(i))
                            .replaceAll("\\s", "");
                    // Both the quoted and the unquoted form of true are accepted.
                    if (tempAttribute.contains("\"primary\":\"true\"")
                            || tempAttribute.contains("\"primary\":true")) {
                        primary = true;
                    }
                }
            }
        }
        return primary;
    }

    /**
     * This method is used to remove primary :true from the list of attributes.
     *
     * @param attributesList list of attributes
     */
    private void removePrimary(final List attributesList) {
        _logger.debug(
                () -> "Inside removePrimary with attributes - "
                        + attributesList);

        boolean primary = false;
        for (int i = 0; i < attributesList.size(); i++) {
            primary = false;
            final String tempAttribute = (String) attributesList.get(i);
            // Only the unquoted form "primary":true is matched here, and whitespace is not
            // stripped before the check. An entry written as "primary": true is left unchanged.
            if (tempAttribute.contains("\"primary\":true")) {
                primary = true;
            }
            if (primary) {
                final String attribute = (String) attributesList.get(i);
                // The rewritten entry is appended at the end, so the list order changes. Its
                // whitespace is also removed as part of the rewrite.
                attributesList.remove(i);
                final String newValue = attribute.replaceAll("\\s", "")
                        .replaceAll("\"primary\":true", "\"primary\":false");
                attributesList.add(newValue);
            }
        }
    }

    //==========================================================================
    //	Constants
    //==========================================================================
    
    private static final String ACCOUNT = "account";
    private static final String GROUP_URL = "https://www.googleapis.com/admin/directory/v1/groups";
    private static final String PARSE_ERROR_ATTRIBUTE_ERROR = "Please check attribute values. One or more values are incorrect";
    
    private HttpURLConnection _urlConnection = null;


    
    /**
	 ********************************************  UPDATE FUNCTION **********************************************         
	 */
    

    public boolean  updateAttribute(Map<String,Object> jsonMap ,String attributeName, List<String> updatedList,Item item) {
    	_logger.debug(() -> {
    		String methodName="Inside updateAttribute";
    		return methodName;
    	});
    	
        boolean  isRequestEmpty = false;
        Item.Operation operation=item.getOperation();
        Object attrValues =item.getValue();
		_logger.debug(()->{
			String operationTraced="operation  - " +operation;
			return operationTraced;
			});
        switch (operation) {
		case Add : 
			// Add replaces the values: any previous content of updatedList is dropped.
			updatedList.clear();
			if(attrValues instanceof String){
		   		     String attrValue = (String)attrValues;
		   		     if(Util.isNotNullOrEmpty(attrValue))
		   		     	updatedList.add(attrValue);
		   	   	 }else{
		   		 Collection attrValuesList = (Collection) item.getValue();
		   		 if(!Util.isEmpty(attrValuesList))
		   			 updatedList.addAll(attrValuesList); 
		   	 }
		   	 if (Util.isEmpty(updatedList))
		   		 isRequestEmpty = true;
		   	 break;
		case AddUnique: 
			    List<String> jSonObjectsList=null;
		   		// The stored values are re-serialized first so the new values are appended after
		   		// them.
		   		jSonObjectsList = (List<String>)jsonMap.get(attributeName);
		   		if(jSonObjectsList!=null)
		   			for(int i=0; i<jSonObjectsList.size();i++)
		   			{
		   				updatedList.add(JsonUtil.toJson(jSonObjectsList.get(i)));
		   			}
		   		
		   		if(attrValues instanceof String){
		   		     String attrValue = (String)attrValues;
		   			 List<String> attrValuesList = new ArrayList<String>();
		   			 attrValuesList.add(attrValue);
		   			 if(!Util.isEmpty(attrValuesList)){
		   				 // When a new value is primary, removePrimary runs on the stored values
		   				 // before the new ones are appended.
		   				 boolean ifPrimaryTrue =ifPrimaryTrue(attrValuesList);
		   				 if(ifPrimaryTrue)
		   					 removePrimary(updatedList); 
		   				
		   				 updatedList.add(attrValue);
		   			 }
		   	   	 }else{
				   	 List attrValuesList = (List) item.getValue();
				   	 if(!Util.isEmpty(attrValuesList)){
				   	     boolean ifPrimaryTrue =ifPrimaryTrue(attrValuesList);
				   		 if(ifPrimaryTrue)
				   			 removePrimary(updatedList);
				   		 updatedList.addAll(attrValuesList); 
				     }
		   	     }
		   	     break;
		case Remove: 
		             List<String> jSonObjectsListValues=null;
		             
		   	         // Remove edits the list held in jsonMap itself. With no stored list,
		   	         // updatedList is left as it was and false is returned.
		   	         jSonObjectsListValues = (List<String>)jsonMap.get(attributeName);
		   	         if(!Util.isEmpty(jSonObjectsListValues)){
				   		     if(attrValues instanceof String){
				   		    	     String attrValue = (String)attrValues;
				   		    	 	if(Util.isNotNullOrEmpty(attrValue)){
				   			         // Values are parsed before removal so they compare equal to
				   			         // the stored objects, not as raw text.
				   			         Object jSONObject=JsonUtil.parseJson(attrValue);
				   			         jSonObjectsListValues.remove(jSONObject);
				   		    	 	}        
				   		     }else{
				   		    	 List<String> attrValuesList = (List<String>) item.getValue();
				   		    	 if(!Util.isEmpty(attrValuesList)){
				   		    		for(int i=0; i <attrValuesList.size();i++)
				   		    		{
				   		    			Object jSONObject=JsonUtil.parseJson(attrValuesList.get(i));
				   		    			jSonObjectsListValues.remove(jSONObject);
				   		    		}   
				   		    	 }
				   		     }
							 updatedList.clear();
				   		     // updatedList is rebuilt from what remains; removing every value
				   		     // returns true, which sends null.
				   		     for(int i=0; i <jSonObjectsListValues.size();i++){
				   		    	 updatedList.add(JsonUtil.toJson(jSonObjectsListValues.get(i)));
				   		     }
				   		     if (Util.isEmpty(updatedList))
				   			 isRequestEmpty = true;
		   	         }
		   	         break;
		default:    break;
        }
        return isRequestEmpty;
    }
    
    /**
   	 * Appends the attribute and its values as a JSON member to the request
   	 * parameters, or null when there is nothing to send.
   	 */
       
       public void addToRequest(List<String> updatedList , boolean isRequestEmpty, StringBuffer requestParameters,String attributeName)
       {
       	_logger.debug(() -> {
       		String methodNameTraced="addToRequest" + " with params - " + requestParameters + " attribute - " + attributeName;
       		return methodNameTraced;
       	});
       	
       	if(isRequestEmpty){
       		// A buffer of one character or less is treated as holding no member yet, so no leading
       		// comma is written.
       		if(requestParameters.length()>1){
       			requestParameters.append(",");
       		}
       		
       		requestParameters.append("\""+attributeName+"\"");
       		requestParameters.append(": ");
       		requestParameters.append("null");
       	}else{
       		if(requestParameters.length()>1){
       			requestParameters.append(",");
       		}
       		requestParameters.append("\""+attributeName+"\"");
       		requestParameters.append(": ");
       		// Each element is already JSON, so toString gives a JSON array, e.g. "emails":
       		// [{"a":1}].
       		requestParameters.append(updatedList.toString());
       	}
       	
       }
              
       public Result update(String nativeIdentity,List<Item> items) throws ConnectorException, ObjectNotFoundException {     
    	
    	_logger.debug(() -> {
    		String methodNameTraced="update for nativeIdentitfier - " + nativeIdentity;
    		return methodNameTraced;
    	});
    	
    	Result result = new Result(Result.Status.Committed);
    	try{
			init();
			List<Item> cloneItemList = new ArrayList<Item>();
	        if(ACCOUNT.equals(this.objectType)){
			   // Identities of the form type:key go to the service for that type. For "X:abc",
			   // type is "X" and key is "abc". For "a:b:c" the key is only "b".
			   if(Util.isNotNullOrEmpty(nativeIdentity) && nativeIdentity.contains(":")){
				  String accountType=nativeIdentity.split(":")[0];
				  String primaryKey=nativeIdentity.split(":")[1];
				
				result=getAccountServiceInstance(accountType).update(primaryKey, items);
			}else{
					result =  updateAccount(nativeIdentity,items);   
			}
	        }else if("group".equals(this.objectType)){
	        	result =  updateGroup(nativeIdentity,items);
	        }else if("Role".equals(this.objectType)){
	        	result =  updateRole(nativeIdentity, items);
	        }else if("iamRole".equalsIgnoreCase(this.objectType)){
	        	IamRoleService iamRole = new IamRoleService(this);
				result = iamRole.update(nativeIdentity, items);
	        	
	        }
    	
		}catch(ObjectNotFoundException e){
			_logger.error(() -> {
	    		String methodNameTraced="ObjectNotFound Exception occurred " + " in update for nativeIdentifier - " + nativeIdentity;
	    		return methodNameTraced;
	    	},e);	    	
			// Rethrown so the caller sees a missing object rather than a failed result.
			throw e;
			
		}catch (Exception e) {
			String erroMessage= getErrorMessage(e);
			// A bare parse error is reworded to point at the attribute values.
			if(erroMessage.equalsIgnoreCase(PARSE_ERROR))
				erroMessage=PARSE_ERROR_ATTRIBUTE_ERROR;
			// A copy is needed because the lambda can only capture an effectively final variable.
			String erroMessageTraced=erroMessage;
			_logger.error(() -> {
    		String methodNameTraced=erroMessageTraced +" "+ "Exception occurred "  + " in update for nativeIdentifier - " + nativeIdentity;
    		return methodNameTraced;
    	},e);
			
			// A retry replaces the result entirely instead of marking it failed.
			if(shouldRetry(e,null)){ 
				result= new Result(Result.Status.Retry);  
	        } else{
	        	result.setStatus(Result.Status.Failed);
	        	result.fail(new ConnectorException("Exception occurred. Error message - " + erroMessage));
	        }
		}
        return result;
       }

       /**
        * Sends one PUT per member with body {"role": memberType}. It stops at the first non-200
        * response and returns the last code, or 0 for an empty list.
        */
       private int updateConnection(List connectionGroupEmailList, String groupEmail, String memberType) {
    	_logger.debug(() -> {
    		String methodNameTraced="updateConnection for group email - " + groupEmail;
    		return methodNameTraced;
    	});
    	
        int responseCode = 0;         
        
        try {

        for (int i = 0; i < connectionGroupEmailList.size(); i++) {

               StringBuffer connectUserURI = new StringBuffer("");
               connectUserURI.append(GROUP_URL + "/");
               connectUserURI.append(checkSpecialCharacter(groupEmail));
               connectUserURI.append("/members/");
               // Unlike the group email, the member part is appended without
               // checkSpecialCharacter.
               connectUserURI.append(connectionGroupEmailList.get(i));
             
               Map < String, Object > roleMap = new HashMap <> ();
               roleMap.put("role", memberType);
               StringBuffer parameters = new StringBuffer("");

               parameters.append(JsonUtil.toJson(roleMap));

            responseCode = processUpdateRequest(connectUserURI.toString(), false, "PUT", parameters,false);
                if (responseCode != HttpURLConnection.HTTP_OK) {
                	// The message is read right after the request, so _urlConnection must still
                	// refer to the connection that request used.
                	String  responseMessage=_urlConnection.getResponseMessage();
                	int responseCodeTraced=responseCode;
                	_logger.error(() -> {
                		String methodNameTraced="In updateConnection for group email - " + groupEmail + "HTTP not ended OK. Response Code - " + responseCodeTraced + " Error - " + responseMessage;
                		return methodNameTraced;
                	});
                    
                    throw new ConnectorException("HTTP not ended OK. Response Code - " + responseCode + " Error - " +
                            _urlConnection.getResponseMessage());
                }
            }

        } catch (IOException e) {
        	_logger.error(() -> {
        		String methodNameTraced="Exception occurred in updateConnection for group email - " + groupEmail;
        		return methodNameTraced;
        	},e);
        	
            // IOExceptions are wrapped so callers handle only ConnectorException.
            throw new ConnectorException(e);
        }
        return responseCode;
      }

	/**
	 * Handling the POST and DELETE operations
	 *
	 * @throws ConnectorException
	 */
	private Result manageConnection(String nativeIdentifier,String groupEmail,String operationType) {
		// Adds or removes one group membership. A membership that already exists (POST 409) or is
		// already gone (DELETE 404) is not an error: it adds a warning and still returns
		// Committed.
		_logger.debug(()-> "manageConnection for nativeIdentifier - " + nativeIdentifier + ",group email - "
				+ groupEmail + ", Operation - " + operationType);
		Result result = new Result(Result.Status.Committed);
		try {
		String urlString = "https://www.googleapis.com/admin/directory/v1/groups/";
		urlString +=checkSpecialCharacter(groupEmail)+ "/members";
		if (operationType.equalsIgnoreCase("POST")) {
			Map object = new HashMap(); 
            object.put("role","MEMBER");
            // An identifier containing '@' is sent as the member email. Any other identifier is
            // sent as the member id.
            if(nativeIdentifier.indexOf('@') != -1){
                object.put("email", nativeIdentifier);
            } else {
                object.put("id", nativeIdentifier);
            }
            
            StringBuffer postData = new StringBuffer(JsonUtil.toJson(object));
			int responseCode = processUpdateRequest(urlString, false, "POST",
					postData, false);
			if ( responseCode != 200) {
				// The error text is read from _urlConnection, so it must belong to the request
				// just made.
				String message = _urlConnection.getResponseMessage();
				if (responseCode==409){
					_logger.warn(()-> "Group Email already present so skipping group email - " + groupEmail + " of - "
									+ nativeIdentifier);
					warningMessages.add("Group e-mail " +groupEmail+" already present for " +nativeIdentifier);
					// The result gets the whole warningMessages field, which also holds warnings
					// added by earlier calls.
					result.setMessages(warningMessages);
				}else{
				_logger.error(()-> "In manageConnection for native identifier - " + nativeIdentifier +"HTTP not ended OK. Response Code - "
							+ responseCode + " Error - " + message);
				throw new ConnectorException("HTTP not ended OK. "
					+ "Response Code - " + responseCode + " Error - "
					+ message);
				}
			}
		} else if (operationType.equalsIgnoreCase("DELETE")) {
		urlString += "/" + nativeIdentifier;
		int responseCode = processUpdateRequest(urlString, false, "DELETE",
                null, false);
		if (responseCode==404){
					_logger.warn(()-> "Group Email doesn't exist so skipping group email - " + groupEmail + " of - "
									+ nativeIdentifier);
					warningMessages.add("Group e-mail " +groupEmail+" doesn't exist for " +nativeIdentifier);
					result.setMessages(warningMessages);
		}else if( responseCode  != 204) {
				String message = _urlConnection.getResponseMessage();
				_logger.error(()-> "In manageConnection for native identifier - " + nativeIdentifier +"HTTP not ended OK. Response Code - "
							+ responseCode + " Error - " + message);
				throw new ConnectorException("HTTP not ended OK. "
					+ "Response Code - " + responseCode + " Error - "
					+ message);
			}
		}
		} catch(IOException e){
			_logger.error(()->"Exception occurred in manageConnection for nativeIdentifier - " +nativeIdentifier +" group email - " +groupEmail,e);
			throw new ConnectorException(e);
		}
		return result;
	}
	
	/**
	 * Account identifiers of the form "<type>:<id>" and iamRole objects are passed to their own
	 * services and return before init() runs.
	 */
	public Result delete(String nativeIdentifier,Map<String,Object> options) throws ConnectorException, ObjectNotFoundException {
		LoggerUtil.setOperation("Delete");
		_logger.debug(()-> "Delete Object:"+ objectType + ", nativeIdentifier:"+ nativeIdentifier);

        Result result = new Result(Result.Status.Committed);
		try {
			String adminUrl;
				if ("account".equals(objectType)) {
					// Identifiers of the form <accountType>:<id> are handled by the matching account service
					if(Util.isNotNullOrEmpty(nativeIdentifier)&& nativeIdentifier.contains(":")) {
						// For example, "gcp:123" gives type "gcp" and id "123". Any text after a
						// second colon is ignored.
						String accType= nativeIdentifier.split(":")[0];
						String nativeID=nativeIdentifier.split(":")[1];
						return  getAccountServiceInstance(accType).delete(nativeID,options);
					}else{
						adminUrl = "https://www.googleapis.com/admin/directory/v1/users/";
						// The data transfer runs before the DELETE request is sent.
						if(config.getBoolean("enableDataTransferOnDelete")) {
							performDataTransfer(nativeIdentifier, (String)options.get("newOwner"));
						}
					}
				} else if ("group".equals(objectType)) {
					adminUrl = "https://www.googleapis.com/admin/directory/v1/groups/";
				} else if ("Role".equals(objectType)) {
					adminUrl = "https://www.googleapis.com/admin/directory/v1/customer/";
					adminUrl += _customerID;
					adminUrl += "/roles/";
				}else if ("iamRole".equalsIgnoreCase(objectType)) {
					IamRoleService iamRoleService= new IamRoleService(this);
					return iamRoleService.delete(nativeIdentifier, options);
				}else{
					adminUrl = "";
				}

			init();
			
			adminUrl += nativeIdentifier;

			int responseCode = processUpdateRequest(adminUrl, false, "DELETE", null, false);
			
			// Only 204 counts as success. A 404 becomes ObjectNotFoundException.
			if (responseCode == 404) {
				_logger.error(()-> "ObjectNotFoundException occurred in delete for nativeIdentifier - " +nativeIdentifier );
				throw new ObjectNotFoundException();
			} else if (responseCode != 204) {
				String message = _urlConnection.getResponseMessage();
				_logger.error(()-> "In delete for native identifier - " + nativeIdentifier+ "HTTP not ended OK. Response Code - "+ responseCode + " Error - " + message);
	
				throw new ConnectorException("HTTP not ended OK. Response Code - "+ responseCode + " Error - " + message);
			}
		}catch(ObjectNotFoundException e){
			_logger.error(()->"ObjectNotFoundException occurred in delete for nativeIdentifier - " + nativeIdentifier,e);
			throw e;
		}
		 catch(Exception e) {
			 String error =getErrorMessage(e);
			 _logger.error(()-> "Exception occurred in delete for nativeIdentifier - " + nativeIdentifier+ error,e);

     		 // A retryable error returns a fresh Retry result. Any other error marks the result
     		 // Failed and keeps the message.
     		 if(shouldRetry(e, null)){
                result = new Result(Result.Status.Retry);
            } else {
                result.setStatus(Result.Status.Failed);
                result.fail(new ConnectorException("Exception occurred. Error message - "+error));
            }
		}
		
		return result;
	}
    
    /**
     * Transfers the data of a user to a new owner for all subscribed applications except those listed in the
     * excludeAppsFromTransfer attribute.
     * @param nativeIdentifier identifier of the user whose data is transferred.
     * @param dataOwner new owner of the data; if empty, it is looked up from the configured relations of the user.
     * 
     */    
    public void performDataTransfer(String nativeIdentifier, String dataOwner)
    {
        final String logMessage = "performDataTransfer: ENABLE_DATA_TRANSFER_ON_DELETE nativeIdentifier:" + nativeIdentifier + " with data Owner : " + dataOwner;
    	_logger.debug( () -> logMessage);
        StringBuffer urlBuffer = new StringBuffer();
        StringBuffer paramBuffer = new StringBuffer();
        Map object = new HashMap();

        // When data transfer on delete is disabled, the method returns without doing anything and
        // without error.
        if (config.getBoolean("enableDataTransferOnDelete"))
        {
            init();
            try
            {
                /*
                 * If no dataOwner is given, the new owner is taken from the relations listed in
                 * relationsForDataTransfer, in the order of that list.
                 */
                if (Util.isEmpty(dataOwner))
                {
                    List relations = (List) config.getAttribute("relationsForDataTransfer");
                    if (!Util.isEmpty(relations))
                    {
                        dataOwner = retrieveNewOwnerFromRelations(nativeIdentifier, relations);
                    }
                    if (Util.isEmpty(dataOwner))
                    {
                    	_logger.error( () -> "dataOwner is Empty. No new Owner found to perform data transfer" +
                                "Exception occurred in performDataTransfer for nativeIdentifier - " + nativeIdentifier);
                        //return from here with failure
                        throw new ConnectorException("No new Owner found to perform data transfer");
                    }
                }
                /*
                 * An e-mail address is resolved to the object id of the data owner
                 */
                if (dataOwner.contains("@"))
                {
                    dataOwner = getObjectIdFromEmail(dataOwner);
                }
                Map applicationMap = getSubscribedApplicationMap(false);
                List excludeApps = (List) config.getAttribute("excludeAppsFromTransfer");
                List excludeAppId = new ArrayList();
                if (!Util.isEmpty(excludeApps))
                {
                    Iterator<String> it = excludeApps.iterator();
                    while (it.hasNext())
                    {
                        String appName = it.next();
                        // Excluded names are matched against application names. Names the customer
                        // is not subscribed to are skipped silently.
                        if (applicationMap.containsKey(appName))
                        {
                            excludeAppId.add((Long) applicationMap.get(appName));
                        }
                    }
                }
                if (Util.isEmpty(applicationMap))
                {
                	_logger.error( () ->"Data Transfer for " + nativeIdentifier + "failed. Reason: applicationMap is Empty");
                    //return from here with failure
                    throw new ConnectorException("No application subscribed to perform data transfer");
                }
                /*
                 * Making request for Data Transfer
                 */
                urlBuffer.append("https://www.googleapis.com/admin/datatransfer/v1/transfers");
                paramBuffer.append("{");
                paramBuffer.append("\"");
                paramBuffer.append("newOwnerUserId");
                paramBuffer.append("\"").append(":");
                paramBuffer.append("\"").append(dataOwner).append("\"");
                paramBuffer.append(",");
                paramBuffer.append("\"");
                paramBuffer.append("oldOwnerUserId");
                paramBuffer.append("\"").append(":");
                paramBuffer.append("\"").append(nativeIdentifier).append("\"");
                paramBuffer.append(",\"");
                paramBuffer.append("applicationDataTransfers");
                paramBuffer.append("\": [");
                Iterator it = applicationMap.values().iterator();
                while (it.hasNext())
                {
                    Long appID = (Long) it.next();
                    // List.contains uses equals, so the boxed Long ids compare by value.
                    if (!excludeAppId.contains(appID))
                    {
                        paramBuffer.append("{ \"applicationId\": ").append(appID).append(" }");
                        paramBuffer.append(",");
                    }
                }
                // Drops the comma after the last application entry so the array closes as valid
                // JSON; this relies on at least one application having been appended.
                paramBuffer.deleteCharAt(paramBuffer.length() - 1);
                paramBuffer.append("] }");
                int responseCode = processUpdateRequest(urlBuffer.toString(), false, "POST", paramBuffer, false);
                if (responseCode != HttpURLConnection.HTTP_OK)
                {
                    final String responseMessage = _urlConnection.getResponseMessage();
                    _logger.error( () -> "In performDataTransfer for native identifier - " + nativeIdentifier +
                            "HTTP not ended OK. Response Code - " + responseCode + " Error - " +
                            responseMessage);
                    throw new ConnectorException("Data Transfer request failed. Error Message: " + responseMessage + ". Response code " + responseCode);
                }
                
                object = (Map) _object;
                // The transfer id from the response is what getDataTransferStatus polls.
                String id = (String) object.get("id");
                /*
                 * The status is polled until it is no longer inProgress.
                 */
                String dataTransferStatus = (String) object.get("overallTransferStatusCode");
                // Starting at 1 makes the first wait about two seconds rather than one.
                int nRetryCount = 1;
                // A do-while always waits and polls at least once, so the status from the POST
                // response is never used on its own.
                do
                {
                    Random randomGenerator = new Random();
                    /*
                     * Exponential back-off: 2^nRetryCount seconds plus a random jitter of up to one second.
                     */
                    int sleepInterval = (1 << nRetryCount) * 1000 + randomGenerator.nextInt(1000 + 1);
                    final String logExponential = "Applying exponential back-off mechanism  for status check count : " +
                                    nRetryCount + ".Status will be checked after : " + sleepInterval + " ms";
                    _logger.debug( () ->logExponential);                                                            
                    try
                    {
                        Thread.sleep(sleepInterval);
                    }
                    catch (InterruptedException e)
                    {
                    	// An interrupt only cuts this wait short; polling carries on with the next
                    	// status request.
                    	_logger.debug( () -> "InterruptedException occured for status check thread");
                    }
                    nRetryCount = nRetryCount + 1;
                    dataTransferStatus = getDataTransferStatus(id);
                    //Give up once the retry limit is reached; the transfer goes on in the background.
                    if (_maxDataTransferStatusRetryCount < nRetryCount)
                    {
                        throw new ConnectorException("Could not verify the status of data transfer request after retrying " +
                                        _maxDataTransferStatusRetryCount + " times. Data Transfer request is initiated and " +
                                        "would be in progress in background");
                    }
                } while (dataTransferStatus.equalsIgnoreCase("inProgress"));
                /*
                 * Data Transfer Status is not In Progress.
                 * Any status other than completed is treated as a failure.
                 */
                if (!"completed".equalsIgnoreCase(dataTransferStatus))
                {
                    _logger.error( () -> "Data Transfer for " + nativeIdentifier + "failed ");
                    throw new ConnectorException("Data Transfer failed");
                }
            }
            catch (IOException e)
            {
                throw new ConnectorException(e);
            }

        }
    }
    /**
     * This method returns the status of data transfer for a given data transfer request ID.
     * @param dataTransferId of the data transfer status to be checked.
     * @return status of the data transfer request.
     */
    public String getDataTransferStatus(final String dataTransferId)
    {
    	_logger.debug( () -> "Inside getDataTransferStatus for dataTransferId - "+ dataTransferId);
        String status = "pending";
        StringBuffer urlBuffer = new StringBuffer();
        // A null or empty id throws instead of polling.
        if (Util.isNotNullOrEmpty(dataTransferId))
        {
            urlBuffer.append("https://www.googleapis.com/admin/datatransfer/v1/transfers");
            urlBuffer.append("/" + dataTransferId);

            try
            {
                processReadRequest(urlBuffer.toString(), false);
                Map dataMap = _jsonObject;
                status = (String) dataMap.get("overallTransferStatusCode");
            }
            catch (IOException e)
            {
                _logger.error( () -> "Exception occurred in getDataTransferStatus", e);
                throw new ConnectorException(e);
            }
        }
        else
        {
            throw new ConnectorException("Data transfer ID is null");
        }
        return status;
    }
    /*
     * This method will retrieve the newOwner for data transfer from multiple relations. In the order of the
     * relations list, the first relation that has an owner assigned is picked up.
     * @param nativeIdentifier
     * @param relations relation types in order of preference
     * @return newOwner - ID of the new owner, or an empty string if none is found
     */
    public String retrieveNewOwnerFromRelations(String nativeIdentifier, List<String> relations)
    {
    	_logger.debug( () -> "retrieveNewOwnerFromRelations for nativeIdentifier - "+ nativeIdentifier);
        Map object = new HashMap();
        Map relationsMap = new HashMap();
        String newOwner ="";
        StringBuffer urlBuffer = new StringBuffer("");
        try
        {
            urlBuffer.append("https://www.googleapis.com/admin/directory/v1/users/");
            urlBuffer.append(nativeIdentifier);
            urlBuffer.append("?projection=full");
            processReadRequest(urlBuffer.toString(), false);
            object = _jsonObject;
            List relationsArray = (List) object.get("relations");
            // A user with no relations yields the empty string, and performDataTransfer then fails
            // for lack of an owner.
            if(relationsArray == null){
            	return newOwner;
            }
            for (int i = 0; i < relationsArray.size(); i++)
            {
                Map obj = (Map) relationsArray.get(i);
                String relationType = (String) obj.get("type");
                String relationValue = (String) obj.get("value");
                if (relations.contains(relationType))
                {
                    // If the user has several relations of the same type, the later one overwrites
                    // the earlier.
                    relationsMap.put(relationType, relationValue);
                }
            }
            /*
             * Iterate through the relations and pick the first one that has a new owner assigned.
             * relations list is in the order of preference
             */
            if (!Util.isEmpty(relationsMap))
            {
                // Preference follows the order of the configured list, not the order of the user's
                // relations.
                Iterator<String> it = relations.iterator();
                while (it.hasNext())
                {
                    String relation = it.next();
                    if (relationsMap.containsKey(relation))
                    {
                        newOwner = (String) relationsMap.get(relation);
                        break;
                    }
                }
            }
        }
        catch (ObjectNotFoundException e)
        {
            final String exceptionMsg = "ObjectNotFoundException occurred for nativeIdentifier - "+
                    nativeIdentifier + "in retrieveNewOwnerFromRelations";
            _logger.error( () -> exceptionMsg, e);
            // Rethrown as it is rather than wrapped, so callers still see a missing user as
            // ObjectNotFoundException.
            throw e;
        }
        catch (IOException e)
        {
            final String exceptionMsg = "IO Exception occurred  for nativeIdentifier - "+ 
                    nativeIdentifier + "in retrieveNewOwnerFromRelations";
            _logger.error( () -> exceptionMsg,e);
            throw new ConnectorException(e);
        }
        return newOwner;
    }
    
    /**
     * This method returns the Google applications to which the customer is subscribed
     * @param reloadMap if false, the map stored in the connector state is returned when present
     * @return applicationMap
     */
    public Map<String, Long> getSubscribedApplicationMap(boolean reloadMap)
    {
        Map applicationMap = new HashMap(); // Map will contain both applicationName and Id
        Map object = new HashMap();
        StringBuffer urlBuffer = new StringBuffer("");
        if (!reloadMap)
        {
            // A non-empty map stored under subscribedGoogleApps is returned as it is, with no
            // request and no state save.
            applicationMap = (Map) config.getAttribute("subscribedGoogleApps");
            if (!Util.isEmpty(applicationMap))
            {
                return applicationMap;
            }
            else
            {
                // The configured value may be null or empty, so a fresh map is needed before
                // filling it.
                applicationMap = new HashMap();
            }
        }

        try
        {
            urlBuffer.append("https://www.googleapis.com/admin/datatransfer/v1/applications?customerId=my_customer");
            processReadRequest(urlBuffer.toString(), false);
            object = _jsonObject;
            List applicationsArray = (List) object.get("applications");
            for (int i = 0; i < applicationsArray.size(); i++)
            {
                Map obj = (Map) applicationsArray.get(i);
                String applicationName = (String) obj.get("name");
                // The API gives the id as a string. A non-numeric id throws NumberFormatException.
                Long applicationId = Long.parseLong((String) obj.get("id"));
                // If two applications share a name, the later id replaces the earlier.
                applicationMap.put(applicationName, applicationId);
            }
        }
        catch (IOException e)
        {
            _logger.error( () -> "IO Exception occurred  in getSubscribedApplicationMap", e);
            throw new ConnectorException(e);
        }

        if (!Util.isEmpty(applicationMap))
        {
            //If excludeAppsFromTransfer is not set, store a default list with NONE and Calendar
            List excludeApps = (List) config.getAttribute("excludeAppsFromTransfer");
            // The default is stored only when the attribute is absent. An explicitly empty list is
            // kept, and then nothing is excluded.
            if (excludeApps == null)
            {
                excludeApps =  new ArrayList();
                excludeApps.add("NONE");
                excludeApps.add("Calendar");
                setConnectorState("excludeAppsFromTransfer", excludeApps);
            }
            // Only a non-empty result is cached, so an empty one is fetched again on the next
            // call.
            setConnectorState("subscribedGoogleApps", applicationMap);    
        }
        saveConnectorState();
        return applicationMap;
    }

	/**
	 * Looks up a user by email and returns its "id", or null if the response has none. A missing
	 * user becomes a ConnectorException naming the email.
	 */
	public String getObjectIdFromEmail(String email){
		Map object= new HashMap();
		String objectId = null;
		StringBuffer urlBuffer = new StringBuffer("");
		try{
			urlBuffer.append("https://www.googleapis.com/admin/directory/v1/users/");
			urlBuffer.append(email);
			processReadRequest(urlBuffer.toString(), false);
			// processReadRequest leaves the parsed response in _jsonObject, so this read must
			// follow the request.
			object = _jsonObject;
			objectId = (String)object.get("id");
		}catch(IOException err1){
			_logger.error(() -> "Exception occurred  in getObjectIdFromEmail for email: "+email,err1);
			throw new ConnectorException(err1);
		} catch (ObjectNotFoundException err2){
			_logger.error(() -> "Provided newOwner :"+email + "does not exist",err2);
			throw new ConnectorException("Provided newOwner :"+email + "does not exist .");
		}
			
		return objectId;
	}

    /**
     * Authentication is not performed by this connector; always returns null.
     */
    public Map<String, Object> authenticate(String identity, String password) throws ConnectorException, ObjectNotFoundException,
            AuthenticationFailedException, ExpiredPasswordException {
        Map<String, Object> returnMap = null;
		return returnMap;
    }

    public Result create(String nativeIdentifier, List<Item> items) throws ConnectorException, ObjectAlreadyExistsException {
        Result result = new Result();
    	try {
			_logger.debug(() -> "Create: nativeIdentifier-"+nativeIdentifier+", Object-"+objectType);
			init();
			
			if ("account".equals(objectType)) {
				// This local shadows the objectType field. It holds the native type taken from the
				// items, not the schema object type.
				String objectType = GSuiteUtility.getNativeObjectType(items);
				if(Util.isNotNullOrEmpty(objectType) && GSuiteConstants.ADDITIONAL_ACCOUNT_TYPES_LOWERCASE.contains(objectType.toLowerCase())) {
					// Returns directly, so the resourcePermissions step below never runs for these
					// account types.
					return getAccountServiceInstance(objectType).create(nativeIdentifier, items);
				} else {
            	result = createAccount(nativeIdentifier, items);
				}
			} else if ("group".equals(objectType)) {
				result = createGroup(items);
			} else if ("Role".equals(objectType)) {
				result = createRole(items);
			} else if("iamRole".equalsIgnoreCase(objectType)) {
				result = new IamRoleService(this).create(nativeIdentifier, items);
			}

			//Collect committed resource permissions onto the result object when GCP support is enabled
			if(isGCPSupportEnabled() && Result.Status.Committed.equals(result.getStatus()) && !Util.isEmpty(result.getObject())) {
			
				// Only items named resourcePermissions (any case) whose own result is Committed
				// and whose value is non-empty add to the returned object.
				List<Item> resourceItems = items.stream()
												.filter(item -> "resourcePermissions".equalsIgnoreCase(item.getName()))
												.collect(Collectors.toList());

				Map resourceOject = result.getObject();
				List permissions = new ArrayList();
				for(Item item : Util.safeIterable(resourceItems)){
					if(Result.Status.Committed.equals(item.getResult().getStatus()) && !Util.isEmpty(Util.otol(item.getValue()))) {
						permissions.addAll(Util.isEmpty(Util.otol(item.getValue())) ? Collections.emptyList() : Util.otol(item.getValue()));
					}
				}

				if(!Util.isEmpty(permissions)) {
					// The key is added only when at least one permission was collected.
					resourceOject.put("resourcePermissions", permissions);
				}
			}
        } catch (ObjectNotFoundException e) {
			_logger.error(() -> "ObjectNotFoundException occurred in create for nativeIdentifier - "+nativeIdentifier, e);
			// Rethrown so the caller sees the missing object, rather than getting a Failed result.
			throw e;
		} catch (Exception e) {
			String errDescription = getErrorMessage(e);
			if(errDescription.equalsIgnoreCase("Parse Error")) {
				errDescription = "Please check attribute values.  One or more values are incorrect.";
			}
			// Effectively final copy so the logging lambda can capture it.
			String logErrDescription = errDescription;
			_logger.error(() -> "Exception occurred in create for nativeIdentifier - "+nativeIdentifier+logErrDescription, e);
			// A retryable error replaces the result with a fresh Retry result. Anything else marks
			// the existing result Failed.
			final boolean retry = shouldRetry(e, null);
            if (retry) {
                result = new Result(Result.Status.Retry);
            } else {
				result.setStatus(Result.Status.Failed);
	            result.fail(new ConnectorException("Exception occurred. Error message - "+errDescription));
            }
        }
		return result;
	}

    /**
     * Method to get roleAssignmentId given by GSuite
     * 
     * @param roleId
     *            the role id
     * @param userId
     *            the user id
     * @return roleAssignmentId
     * @throws IOException
     */
    private String getRoleAssignmentId(String roleId, String userId) throws IOException {
        _logger.debug(() -> "getRoleAssignmentId for roleId - "+roleId+"userId - "+userId);
        String roleAssignmentId = "";
        // The cache is filled only while empty. The request is filtered by the first caller's
        // userId. Later calls read only the cache and make no request.
        if (Util.isEmpty(_roleAssignmentId)) {
            _roleAssignmentId = new HashMap<>();
            _logger.debug(() -> "_roleAssignmentId Map Not found so calling API to populate it");
            StringBuffer urlBuffer = new StringBuffer();
            urlBuffer.append("https://www.googleapis.com/admin/directory/v1/customer/");
            urlBuffer.append(_customerID);
            urlBuffer.append("/roleassignments");
            String params = "?userKey=" + userId;

            urlBuffer.append(params);

            if (GSuiteUtility.isNotNull(_jsonObject)) {
                _jsonObject.clear();
            }
            processReadRequest(urlBuffer.toString(), false);
            // Copied so later requests that reuse _jsonObject do not change this map.
            Map objectMap = new HashMap(_jsonObject);

            List objectList = null;
            if (objectMap.get("items") != null) {

                objectList = (List) objectMap.get("items");
                Iterator userIterator = objectList.iterator();
                while (userIterator.hasNext()) {
                    Map map = (Map) userIterator.next();

                    String role_Id = (String) map.get("roleId");
                    String user_Id = (String) map.get("assignedTo");
                    String roleAssignmnet_Id = (String) map.get("roleAssignmentId");

                    // On this path role and user ids match exactly. Each later match overwrites
                    // the earlier one.
                    if (Util.isNotNullOrEmpty(role_Id) && Util.isNotNullOrEmpty(user_Id)) {
                        if (role_Id.equals(roleId) && user_Id.equals(userId)) {
                            roleAssignmentId = roleAssignmnet_Id;
                        }
                    }
                    // Every item is cached as userId to a list of single-entry
                    // roleId-to-assignmentId maps. An item with no assignedTo is stored under a
                    // null key.
                    Map tempMap = new HashMap();
                    List tempList = new ArrayList();
                    if (!_roleAssignmentId.containsKey(user_Id)) {
                        tempMap.put(role_Id, roleAssignmnet_Id);
                        tempList.add(tempMap);
                        _roleAssignmentId.put(user_Id, tempList);
                    } else {
                        tempList = _roleAssignmentId.get(user_Id);
                        if (!Util.isEmpty(tempList)) {
                            tempMap.put(role_Id, roleAssignmnet_Id);
                            tempList.add(tempMap);
                            _roleAssignmentId.put(user_Id, tempList);
                        }
                    }
                }
            }
        } else {
            _logger.debug(() -> "_roleAssignmentId Map found - using it to get roleAssignmentId");
            List tempList = _roleAssignmentId.get(userId);
            _logger.debug(() -> "Role assignments for user: " + userId + ", are: " + tempList);
            if (!Util.isEmpty(tempList)) {
                Iterator itr = tempList.iterator();
                while (itr.hasNext()) {
                    Map tempMap = (Map) itr.next();
                    for (Iterator it = tempMap.entrySet().iterator(); it.hasNext();) {
                        Map.Entry mEntry = (Map.Entry) it.next();
                        // On the cached path role ids match case-insensitively. The break leaves
                        // only the inner loop, so the last matching entry wins.
                        if (((String) mEntry.getKey()).equalsIgnoreCase(roleId)) {
                            roleAssignmentId = (String) mEntry.getValue();
                            break;
                        }
                    }
                }
            }
        }
        String roleAssignmentIdToLog = roleAssignmentId;
        _logger.info(() -> "getRoleAssignmentId () :: Returning roleAssignmentId -"+roleAssignmentIdToLog);
        // Empty string when no assignment matched.
        return roleAssignmentId;
    }

    /**
     * Adds (POST) or removes (DELETE) a customer-scoped role assignment for the given user.
     */
    private Result roleAssignmentProvision(String nativeIdentifier, String roleId, String HttpReqType)
            throws IOException {
        _logger.debug(() -> MessageFormat.format(
                "roleAssignmentProvision for native identifier - {0}roleId - {1}",
                nativeIdentifier, roleId));

        // The Result always starts Committed. Tolerated failures only attach warnings and every
        // other failure throws, so a returned Result is always Committed.
        final Result result = new Result(Result.Status.Committed);
        final StringBuffer urlBuffer = new StringBuffer(100);
        urlBuffer
                .append("https://www.googleapis.com/admin/directory/v1/customer/");
        urlBuffer.append(_customerID);
        urlBuffer.append("/roleassignments");

        // The request type is matched ignoring case. Any value other than POST or DELETE sends
        // nothing and returns the Committed result unchanged.
        if (HttpReqType.equalsIgnoreCase("POST")) {
            final Map<String, Object> jsonStringHash = new HashMap<String, Object>();
            jsonStringHash.put("assignedTo", nativeIdentifier);
            jsonStringHash.put("roleId", roleId);
            // The scope is the whole customer, matching the customer-level URL built above.
            jsonStringHash.put("scopeType", "CUSTOMER");
            final StringBuffer paramBuffer = new StringBuffer(JsonUtil.toJson(jsonStringHash));
            _logger.debug(()-> MessageFormat.format(
                    "roleAssignmenetProvision urlBuffer - {0}",
                    urlBuffer));

            final int responseCode = processUpdateRequest(urlBuffer.toString(),
                    false, "POST", paramBuffer, false);
            // For POST only 200 counts as success. 409 is kept as a warning and any other code
            // throws.
            if (responseCode != 200) {
                // The message is read from the shared _urlConnection field, so no other request
                // may run between the call and this read.
                String responseMessage = _urlConnection
                        .getResponseMessage();
                if (responseCode == 409) {
                    // A conflicting assignment is only reported as a warning
                    _logger.warn(()-> MessageFormat.format(
                            "roleAssignment operation failed for role - {0} of - {1}. With error: {2}. Skipping the failed role assignment",
                            roleId, nativeIdentifier,
                            responseMessage));
                    this.warningMessages.add("RoleAssignmet of "+ roleId +" operation failed for " +nativeIdentifier);
                    result.setMessages(this.warningMessages);
                } else {
                    _logger.error(()-> MessageFormat.format(
                            "In roleAssignmentProvision for native identifier - {0}HTTP not ended OK. Response Code - {1} Error - {2}",
                            nativeIdentifier, responseCode,
                            responseMessage));
                    throw new ConnectorException(
                            "HTTP not ended OK. Response Code - "
                                    + responseCode + " Error - "
                                    + responseMessage);
                }
            }
        } else if (HttpReqType.equalsIgnoreCase("DELETE")) {
            // DELETE targets the assignment's own ID, so it is looked up by role and user first. A
            // null or empty ID means there is nothing to remove, and only a warning is recorded.
            String roleAssignmentId = this.getRoleAssignmentId(roleId,
                    nativeIdentifier);
            if (Util.isNotNullOrEmpty(roleAssignmentId)) {
                urlBuffer.append("/" + roleAssignmentId);
                _logger.debug(()-> MessageFormat.format(
                        "roleAssignmenetProvision urlBuffer - {0}",
                        urlBuffer));

                final int responseCode = processUpdateRequest(urlBuffer.toString(),
                        false, "DELETE", new StringBuffer(""),
                        false);
                // A 404 means the assignment is already absent, which is tolerated. Success is
                // 204, and any other code throws.
                if(responseCode == 404 ){
                    _logger.warn(()-> MessageFormat.format(
                            "ObjectNotFound Exception occurred  in roleAssignmentProvision for nativeIdentifier - {0} role - {1}. Skipping",
                            nativeIdentifier, roleId));
                    this.warningMessages.add("Role Assignment "+ roleId +" doesn't exist for "+ nativeIdentifier);
                    result.setMessages(this.warningMessages);
                } else if (responseCode != 204) {
                    String responseMessage = _urlConnection
                            .getResponseMessage();
                    _logger.error(()-> MessageFormat.format(
                            "In roleAssignmentProvision for native identifier - {0}HTTP not ended OK. Response Code - {1} Error - {2}",
                            nativeIdentifier, responseCode,
                            responseMessage));
                    throw new ConnectorException(
                            "HTTP not ended OK. Response Code - "
                                    + responseCode + " Error - "
                                    + responseMessage);

                }
            } else {
                _logger.warn(() -> MessageFormat.format("RoleAssigmnetId did not found for user : {0}Role : {1}",
                        nativeIdentifier, roleId));
                this.warningMessages.add(
                        "RoleAssigmnetId did not found for user : " + nativeIdentifier
                                + "Role : " + roleId);
                result.setMessages(this.warningMessages);
            }
        }

        return result;
    }
	
	/**
	 * 
	 * @param nativeIdentifier - User to be created
	 * @param items - List of attributes
	 * @return result
	 * @throws Exception
	 */
	private Result createAccount(final String nativeIdentifier,final List<Item> items) throws Exception {
		
		boolean isResourcePermissionInPlan = false;
		// Nothing in this method resets the flag, so it stays true after return.
		isCreateAccountOperation = true;
		Result result = new Result(Result.Status.Committed);
		Map nameObject = new HashMap();
		Map addrObject = new HashMap();
		Map emailsObject = new HashMap();
		Map externalIdsObject = new HashMap();
		Map imsObject = new HashMap();
		Map relationsObject = new HashMap();
		Map orgObject = new HashMap();
		Map phonesObject = new HashMap();
		Map customSchemaObject = new HashMap();
		List groups = new ArrayList(); 
		List aliases = new ArrayList<String>(); 
		List roles = new ArrayList<String>(); 
		String primaryEmail = "";
		String password = "";
		String suspended = "";
		String orgUnitPath = "";
		String ipWhiteListed = "";
		String includeInGlobalAddressList = "";
		String newPassword = "";
		String hashFunction = "";
		String changePasswordAtNextLogin = "";
		String itemName = "";
		List phonesList = new ArrayList();
		List relationsList = new ArrayList();
		List emailsList = new ArrayList();
		List organizationsList = new ArrayList();
		List addressesList = new ArrayList();
		List externalIdsList = new ArrayList();
		List imsList = new ArrayList();
		// Read once, so every resourcePermissions item in the loop sees the same setting.
		boolean gcpEnabled = isGCPSupportEnabled();
		// Parsing the input items one at a time
		for (Item item : items) {
			// Names are matched case-insensitively, and items with unknown names are ignored.
			// Values are cast to String, so a non-string value for a scalar field throws
			// ClassCastException.
			itemName = item.getName();

			// Setting First Name
			if (itemName.equalsIgnoreCase("givenName")) {
				nameObject.put(itemName, (String) item.getValue());
			}

			// Setting FamilyName
			else if (itemName.equalsIgnoreCase("familyName")) {
				nameObject.put(itemName, (String) item.getValue());
			}

			// Setting Primary Email
			else if (itemName.equalsIgnoreCase("primaryEmail")) {
				primaryEmail = (String) item.getValue();
			}

			// Setting Password
			else if (itemName.equalsIgnoreCase("*password*")) {
				// A hashFunction argument on the password item wins over a separate hashFunction
				// item in either order. The hashFunction branch below only fills the value while
				// it is still empty.
				if (GSuiteUtility.isNotNull(item.getArgument("hashFunction"))) {
					hashFunction = (String) item.getArgument("hashFunction");
				}
				password = (String) item.getValue();

				// Null or empty passwords leave newPassword empty.
				if (Util.isNotNullOrEmpty(password)) {
					// convert to Java unicode codes
					newPassword = StringEscapeUtils.escapeJava(password);// escapes java
				}
			}

			else if (itemName.equalsIgnoreCase("country")) {
				addrObject.put(itemName, (String) item.getValue());
			} else if (itemName.equalsIgnoreCase("addressCustomType")) {
				addrObject.put("customType", (String) item.getValue());
			} else if (itemName.equalsIgnoreCase("countryCode")) {
				addrObject.put(itemName, (String) item.getValue());
			} else if (itemName.equalsIgnoreCase("extendedAddress")) {
				addrObject.put(itemName, (String) item.getValue());
			} else if (itemName.equalsIgnoreCase("locality")) {
				addrObject.put(itemName, (String) item.getValue());
			} else if (itemName.equalsIgnoreCase("poBox")) {
				addrObject.put(itemName, (String) item.getValue());
			} else if (itemName.equalsIgnoreCase("postalCode")) {
				addrObject.put(itemName, (String) item.getValue());
			} else if (itemName.equalsIgnoreCase("primaryAddress")) {
				addrObject.put("primary", (String) item.getValue());
			} else if (itemName.equalsIgnoreCase("region")) {
				addrObject.put(itemName, (String) item.getValue());
			} else if (itemName.equalsIgnoreCase("sourceIsStructured")) {
				addrObject.put(itemName, (String) item.getValue());
			} else if (itemName.equalsIgnoreCase("streetAddress")) {
				addrObject.put(itemName, (String) item.getValue());
			} else if (itemName.equalsIgnoreCase("addressType")) {
				addrObject.put("type", (String) item.getValue());
			}

			else if (itemName.equalsIgnoreCase("changePasswordAtNextLogin")) {
				changePasswordAtNextLogin = (String) item.getValue();
			} else if (itemName.equalsIgnoreCase("emailAddress")) {
				emailsObject.put("address", (String) item.getValue());
			} else if (itemName.equalsIgnoreCase("emailCustomType")) {
				emailsObject.put("customType", (String) item.getValue());
			} else if (itemName.equalsIgnoreCase("ifPrimary")) {
				emailsObject.put("primary", (String) item.getValue());
			} else if (itemName.equalsIgnoreCase("emailType")) {
				emailsObject.put("type", (String) item.getValue());
			} else if (itemName.equalsIgnoreCase("externalIdsCustomType")) {
				externalIdsObject.put("customType", (String) item.getValue());
			} else if (itemName.equalsIgnoreCase("externalIdsType")) {
				externalIdsObject.put("type", (String) item.getValue());
			} else if (itemName.equalsIgnoreCase("externalIdsValue")) {
				externalIdsObject.put("value", (String) item.getValue());
			}

			else if (itemName.equalsIgnoreCase("hashFunction")) {
				if (Util.isEmpty(hashFunction)) {
					hashFunction = (String) item.getValue();
				}
			}

			else if (itemName.equalsIgnoreCase("IMCustomProtocol")) {
				imsObject.put("customProtocol", (String) item.getValue());
			} else if (itemName.equalsIgnoreCase("IMCustomType")) {
				imsObject.put("customType", (String) item.getValue());
			} else if (itemName.equalsIgnoreCase("IMID")) {
				imsObject.put("im", (String) item.getValue());
			} else if (itemName.equalsIgnoreCase("primaryIM")) {
				imsObject.put("primary", (String) item.getValue());
			} else if (itemName.equalsIgnoreCase("IMProtocol")) {
				imsObject.put("protocol", (String) item.getValue());
			} else if (itemName.equalsIgnoreCase("IMType")) {
				imsObject.put("type", (String) item.getValue());
			}

			else if (itemName.equalsIgnoreCase("includeInGlobalAddressList")) {
				includeInGlobalAddressList = (String) item.getValue();
			} else if (itemName.equalsIgnoreCase("ipWhitelisted")) {
				ipWhiteListed = (String) item.getValue();
			}

			else if (itemName.equalsIgnoreCase("organizationUnit") || itemName.equalsIgnoreCase("orgUnitPath")) {
				orgUnitPath = (String) item.getValue();
			} else if (itemName.equalsIgnoreCase("organizationCustomType")) {
				orgObject.put("customType", (String) item.getValue());
			} else if (itemName.equalsIgnoreCase("costCenter")) {
				orgObject.put(itemName, (String) item.getValue());
			} else if (itemName.equalsIgnoreCase("department")) {
				orgObject.put(itemName, (String) item.getValue());
			} else if (itemName.equalsIgnoreCase("description")) {
				orgObject.put(itemName, (String) item.getValue());
			} else if (itemName.equalsIgnoreCase("domain")) {
				orgObject.put(itemName, (String) item.getValue());
			} else if (itemName.equalsIgnoreCase("organizationLocation")) {
				orgObject.put("location", (String) item.getValue());
			} else if (itemName.equalsIgnoreCase("organizationName")) {
				orgObject.put("name", (String) item.getValue());
			} else if (itemName.equalsIgnoreCase("primaryOrganization")) {
				orgObject.put("primary", (String) item.getValue());
			} else if (itemName.equalsIgnoreCase("organizationSymbol")) {
				orgObject.put("symbol", (String) item.getValue());
			} else if (itemName.equalsIgnoreCase("organizationTitle")) {
				orgObject.put("title", (String) item.getValue());
			} else if (itemName.equalsIgnoreCase("organizationType")) {
				orgObject.put("type", (String) item.getValue());
			}

			else if (itemName.equalsIgnoreCase("phoneCustomType")) {
				phonesObject.put("customType", (String) item.getValue());
			} else if (itemName.equalsIgnoreCase("primaryPhone")) {
				phonesObject.put("primary", (String) item.getValue());
			} else if (itemName.equalsIgnoreCase("phoneType")) {
				phonesObject.put("type", (String) item.getValue());
			} else if (itemName.equalsIgnoreCase("phoneNumber")) {
				phonesObject.put("value", (String) item.getValue());
			} else if (itemName.equalsIgnoreCase("relationCustomType")) {
				relationsObject.put("customType", (String) item.getValue());
			} else if (itemName.equalsIgnoreCase("relationType")) {
				relationsObject.put("type", (String) item.getValue());
			} else if (itemName.equalsIgnoreCase("relation")) {
				relationsObject.put("value", (String) item.getValue());
			}

			else if (itemName.equalsIgnoreCase("Groups")) {
				if (item.getValue() instanceof String) {
					groups.add((String) item.getValue());
				} else {
					// Is a List
					List tempGroups = (List) item.getValue();
					// A list value replaces any groups gathered so far, while a string value
					// appends. A list after single strings therefore discards them.
					groups = new ArrayList(tempGroups);
				}
			} else if (itemName.equalsIgnoreCase("Roles")) {
				if (item.getValue() instanceof String) {
					roles.add((String) item.getValue());
				} else {
					// Is a List
					List tempRoles = (List) item.getValue();
					// Same replace-versus-append rule as Groups.
					roles = new ArrayList(tempRoles);
				}
			} else if (itemName.equalsIgnoreCase("suspended")) {
				suspended = (String) item.getValue();
			} else if (itemName.startsWith("customSchemas")) {
				customSchemaObject.put(itemName, item.getValue());
			} else if (itemName.equalsIgnoreCase("aliases")) {
				_logger.debug(() -> {
					return "Aliases provided in new user account creation";
				});
				if (item.getValue() instanceof String) {
					String val=(String) item.getValue();
					_logger.debug(() -> {
						return "Single valued alias: " + val;
					});
					// Null or empty single aliases are skipped. Entries of a list are added
					// without that check.
					if (Util.isNotNullOrEmpty(val)) {
						aliases.add(val);
					}
				} else { // Is a List
					final List itemValues=(List) item.getValue();
					_logger.debug(() -> {
						return "Multi valued alias: " + itemValues;
					});
					if (!Util.isEmpty(itemValues)) {
						aliases.addAll(itemValues);
					}
				}
			} else if (itemName.equalsIgnoreCase("phones")) {
					setItemValue(itemName, item, phonesList);
			} else if (itemName.equalsIgnoreCase("relations")) {
				setItemValue(itemName, item, relationsList);
			} else if (itemName.equalsIgnoreCase("emails")) {
				setItemValue(itemName, item, emailsList);
			} else if (itemName.equalsIgnoreCase("organizations")) {
				setItemValue(itemName, item, organizationsList);
			} else if (itemName.equalsIgnoreCase("addresses")) {
				setItemValue(itemName, item, addressesList);
			} else if (itemName.equalsIgnoreCase("externalIds")) {
				setItemValue(itemName, item, externalIdsList);
			} else if (itemName.equalsIgnoreCase("ims")) {
				setItemValue(itemName, item, imsList);
			} else if ("resourcePermissions".equalsIgnoreCase(itemName)) {
				if (gcpEnabled) {
					isResourcePermissionInPlan = true;
				} else {
					_logger.debug(() -> {
						return "Failing attribute from provisioning plan for create user - " + item.getName();
					});
					// Without GCP support this item alone is marked failed, and the account is
					// still created.
					Result res = new Result(Result.Status.Failed);
					res.fail(String.format("Invalid item to %s", "Create"));
					item.setResult(res);
				}
			}

		}

		// Runs after the loop because the per-field objects are complete only once every item has
		// been read.
		merge(phonesList, phonesObject);
		merge(relationsList, relationsObject);
		merge(emailsList, emailsObject);
		merge(organizationsList, orgObject);
		merge(addressesList, addrObject);
		merge(externalIdsList, externalIdsObject);
		merge(imsList, imsObject);
		
		// BUILD URL
		StringBuffer urlBuffer = new StringBuffer(100);
		// Drops the trailing slash from the users endpoint, so the POST goes to the collection URL
		// ".../directory/v1/users".
		urlBuffer.append("https://www.googleapis.com/admin/directory/v1/users/".substring(0, "https://www.googleapis.com/admin/directory/v1/users/".length() - 1));

		StringBuffer params = new StringBuffer(1000);
		params.append("{");

		// Throws before any request is sent, so a plan without givenName or familyName creates
		// nothing.
		if (nameObject.isEmpty()) {// The name is a mandatory field
			_logger.error(()->"All values not present for " + nativeIdentifier + ", nameObject is empty");
			throw new ConnectorException("Please provide all required fields");
		} else {
			params.append("\"name\": ");
			params.append(JsonUtil.toJson(nameObject));
		}

		params =createParam(params, "primaryEmail", primaryEmail, null, 1);

		// An empty or absent password leaves newPassword empty, so no password field is sent.
		if (newPassword != null && !newPassword.trim().isEmpty()) {
			params.append(",");
			params.append("\"password\": \"" + newPassword + "\"");
			// Registers the escaped form, because that is the text that appears in the request
			// body.
			LogContext.addSensitiveValue(newPassword);
		}

		
			params =createParam(params, "suspended", suspended, null, 1);
		

		
			params = createParam(params, "hashFunction", hashFunction, null, 1);
		

		
			params = createParam(params, "includeInGlobalAddressList", includeInGlobalAddressList,
					null, 1);
		
		
			params = createParam(params, "ipWhitelisted", ipWhiteListed, null, 1);
		
		params = createParam(params, "changePasswordAtNextLogin", changePasswordAtNextLogin, null, 1);
				

		// An empty orgUnitPath omits the field entirely.
		if (Util.isNotNullOrEmpty(orgUnitPath)) {
			params.append(",");
			if (Util.isNotNullOrEmpty(_domainName)) {
				if (orgUnitPath.equalsIgnoreCase(_domainName)) {
					params.append("\"orgUnitPath\": \"/\"");
				} else {
					// replaceAll reads _domainName as a regular expression and removes every
					// match. With domain "example.com", "example.com/Sales" becomes "/Sales".
					String organization = orgUnitPath.replaceAll(_domainName, "");
					params.append("\"orgUnitPath\": \"" + StringEscapeUtils.escapeJava(organization) + "\"");
				}
			} else if (orgUnitPath.contains("/")) {
				// Keeps everything from the first slash, so "corp/Sales/East" becomes
				// "/Sales/East".
				String organization = orgUnitPath.substring(orgUnitPath.indexOf("/"));
				params.append("\"orgUnitPath\": \"" + StringEscapeUtils.escapeJava(organization) + "\"");
			} else {
				// A value with no slash and no configured domain is not sent as given. It falls
				// back to the root unit "/".
				_logger.warn(() -> {
					return "organization Unit Path is not in proper format. So setting it to / ";
				});
				params.append("\"orgUnitPath\": \"/\"");

			}
		}

		if (!relationsList.isEmpty()) {
			params=createParam(params, "relations", relationsList.toString(), null, 4);
		}

		if (!phonesList.isEmpty()) {
			params=createParam(params, "phones", phonesList.toString(), null, 4);
		}

		if (!emailsList.isEmpty()) {
			params=createParam(params, "emails", emailsList.toString(), null, 4);
		}

		if (!organizationsList.isEmpty()) {
			params=createParam(params, "organizations", organizationsList.toString(), null, 4);
		}

		if (!addressesList.isEmpty()) {
			params=createParam(params, "addresses", addressesList.toString(), null, 4);
		}

		if (!externalIdsList.isEmpty()) {
			params=createParam(params, "externalIds", externalIdsList.toString(), null, 4);
		}

		if (!imsList.isEmpty()) {
			params=createParam(params, "ims", imsList.toString(), null, 4);
		}
		
		 if (!Util.isEmpty(customSchemaObject)) {
		params=createCustomSchemaParam(params, customSchemaObject);
		 }

		params.append("}");

		final int responseCode = processUpdateRequest(urlBuffer.toString(), false,
				"POST", params, false);

		// Only 200 counts as success. Any other code throws, and groups, roles, aliases and IAM
		// permissions are left untouched.
		if (responseCode == HttpURLConnection.HTTP_OK) {
			// Roles and aliases are applied by this id. Groups and IAM bindings use the primary
			// email instead.
			final String identity = (String) _jsonObject.get("id");
			final String primaryEmailToLog=primaryEmail;
			_logger.info(() -> {
				return "New User account is successfully created with identity: " + identity + ", Email:" + primaryEmailToLog;
			});

			// Adding user to Groups
			assignGroupsToUser(primaryEmail, groups);

			// Adding user to Roles
			if (!Util.isEmpty(roles)) {
				for (int i = 0; i < roles.size(); i++) {
					roleAssignmentProvision(identity, (String) roles.get(i), "POST");
				}
			}

			// ALIASES handling start
			if (!aliases.isEmpty()) {
				addRemoveUserAliases(identity, aliases, "POST",
						1);
			}
			// ALIASES handling end
			if (isResourcePermissionInPlan) {
				// Runs only after the user exists, since the binding names the new account as
				// "user:" plus its primary email.
				new IamPolicyService(this).provisionResourcePermissions(items,
						"user:" + primaryEmail);
			}
			// The account is read again after the follow-up calls. Groups and Roles are then set
			// from the plan, not from that read.
			Map accountObj = getAccount(identity);
			if (!Util.isEmpty(groups)) {
				accountObj.put("Groups", groups);
			}
			if (!Util.isEmpty(roles)) {
				accountObj.put("Roles", roles);
			}
			if (!Util.isEmpty(aliases)) {
				// Aliases from the plan are used only when the fresh read returned none.
				if (!accountObj.containsKey("aliases")) {
					accountObj.put("aliases", aliases);
				}
			}
			result.setObject(accountObj);
		} else {
			String messageToLog = "In createAccount for native identifier - " + nativeIdentifier
					+ "HTTP not ended OK. Response Code - " + responseCode + " Error - "
					+ _urlConnection.getResponseMessage();
			_logger.error(()->messageToLog);
			throw new ConnectorException("HTTP not ended OK. Response Code - " + responseCode + " Error - "
					+ _urlConnection.getResponseMessage());
		}

		return result;

	}
	
	public StringBuffer createCustomSchemaParam(StringBuffer param, Map customSchemaObjectMap)
	{
		Map<String, Object> customMap = new HashMap<String, Object>();
		Set keys = customSchemaObjectMap.keySet();
		Iterator keysIter = keys.iterator();
		Map<String, Object> customSchemaMap = new HashMap<String, Object>();
		Set<String> sameSchema = new HashSet<String>();
		
		while(keysIter.hasNext())
		{
			String key = (String) keysIter.next();
			Object objValue = customSchemaObjectMap.get(key);
			// A null result drops this key, so nothing is written for it and its schema is not
			// listed unless another key adds it.
			Object listMap = addRemoveCustomschema(null, null, key, objValue, 0); 
			// the key holds the schema name and the attribute name, joined by the separator
			String[] splitKey = key.replace(_separator,";").split(";");
			// The key must split into at least three parts, with the schema name second and the
			// attribute name third; anything after the third part is ignored.
			String attr = splitKey[2];
			String schemaName = splitKey[1];
			if(listMap != null)
			{
				Map jsonObject = new HashMap();
				jsonObject.put(attr, listMap);
				sameSchema.add(schemaName);
				// The first attribute of a schema is stored as a map. A second one turns the entry
				// into a list of maps, and later ones are appended to that list.
				if(!customSchemaMap.containsKey(schemaName))
				{
					customSchemaMap.put(schemaName, jsonObject);
				}
				else
				{
					Object obj = customSchemaMap.get(schemaName);
					if(obj instanceof List)
					{
						((List) obj).add(jsonObject);
						customSchemaMap.put(schemaName,obj);
					}
					else if(obj instanceof Map)
					{
						List<Map> list = new ArrayList<Map>();
						list.add((Map)obj);
						list.add(jsonObject);
						customSchemaMap.put(schemaName,list);
					}
				}
			}
		}
		
		// The leading comma means param must already hold an open JSON object with at least one
		// field. The outer closing brace is left to the caller, and the same buffer is returned.
		param.append(",");
		param.append("\"customSchemas\"" + ": ");
		param.append("{");
		Iterator<String> sameSchemaIter = sameSchema.iterator();
		while(sameSchemaIter.hasNext())
		{
			String schemaName = sameSchemaIter.next();
			param.append("\""+schemaName+"\"" + ": ");
			param.append("{");
			String listValue = null;
			if(customSchemaMap.get(schemaName) instanceof List){
				List arrObj = (List)customSchemaMap.get(schemaName);
				for(int i = 0; i<arrObj.size(); i++){
					listValue=JsonUtil.toJson(arrObj.get(i));
					// Stripping the outer braces merges every attribute map of one schema into a
					// single object. For example, {"a":1} and {"b":2} become {"a":1,"b":2} under
					// the schema name.
					param.append(listValue.substring(1, listValue.length()-1));
					param.append(",");
				}
				param.deleteCharAt(param.length()-1);  // remove the last comma
			}else{
				listValue = JsonUtil.toJson(customSchemaMap.get(schemaName));
				param.append(listValue.substring(1, listValue.length()-1));
			}
		
			param.append("}");
			param.append(",");
		}
		param.deleteCharAt(param.length()-1);  // remove the last comma
		param.append("}");
		return param;
	
	}
	
	private Result createRole(List<Item> provisioningPlan) throws IOException{
		Result result = new Result(Result.Status.Committed);
		Iterator<Item> iterator = provisioningPlan.iterator();
		Item item;
		Map<String,Object> jsonObject = new HashMap<String,Object>();
		List privilegsList = new ArrayList();
	    
		while(iterator.hasNext()) {
			item = iterator.next();
			String attribute = item.getName();
			if(attribute.equalsIgnoreCase("roleName"))
			{
				String roleName= (String)item.getValue();
				jsonObject.put("roleName", roleName);
			}
			if(attribute.equalsIgnoreCase("rolePrivileges"))
			{
		
				Object obj=item.getValue();
				if(obj instanceof String)
				{				
					String privilage = (String)item.getValue();
					
					Object Object1 = JsonUtil.parseJson(privilage);
					if(Object1 instanceof Map)
					{	
						Map privilegeAndServiceIdMap=(Map)Object1;
						privilegsList.add(privilegeAndServiceIdMap);
						_logger.debug(
							() -> 
								"createRole : single rolePrivilege "+privilegeAndServiceIdMap
						);
					}
					else
					{
						_logger.error(
							() -> 
								"Invalid Input. rolePrivileges value provided is not a map."
						);
							
						InvalidRequestException empty = new InvalidRequestException();
						Object[] args = {"rolePrivileges"};
						empty.setDetailedError("google_apps_direct_error_message_invalid_format", args);
						empty.setPossibleSuggestion("google_apps_direct_error_suggestion_invalid_format",args);
						throw empty;
							
					}
				}
				else if(obj instanceof List)
				{
					List privilages= (List)obj;
					// Each list element must be a JSON string that parses to a map; any other
					// shape rejects the whole request.
					for(String privilage: (List<String>)privilages)
					{
						Object output = JsonUtil.parseJson(privilage);
						if(output instanceof Map)
						{
							Map privilegeAndServiceIdMap=(Map)output;
							privilegsList.add(privilegeAndServiceIdMap);
						}
						else
						{
							_logger.error(
								() -> 
									"Invalid Input. rolePrivileges value provided is not a map."
							);
							
							InvalidRequestException empty = new InvalidRequestException();
							Object[] args = {"rolePrivileges"};
							empty.setDetailedError("google_apps_direct_error_message_invalid_format", args);
							empty.setPossibleSuggestion("google_apps_direct_error_suggestion_invalid_format",args);
							throw empty;
						}	
					}
				
				}	
				// Privileges from every rolePrivileges item collect in one list, and the same list
				// is stored again each time.
				jsonObject.put("rolePrivileges", privilegsList);
						
				_logger.debug(
					() -> 
						"createRole : Multivalued rolePrivilege "+privilegsList
				);
			}
			if(attribute.equalsIgnoreCase("roleDescription"))
			{
				String roleDescription= (String)item.getValue();
				jsonObject.put("roleDescription", roleDescription);
			}
						
		}
		StringBuffer pathUrlBuffer = new StringBuffer();
		
		pathUrlBuffer.append("https://www.googleapis.com/admin/directory/v1/customer/");
		pathUrlBuffer.append(_customerID);
		pathUrlBuffer.append("/roles?");
		StringBuffer paramBuffer = new StringBuffer();
		
		// Only roleName, rolePrivileges and roleDescription are read from the plan. If none of
		// them is present, no request is sent and a ConnectorException is thrown.
		if(!jsonObject.isEmpty()){
			paramBuffer.append(JsonUtil.toJson(jsonObject));
			_logger.debug(
				() -> 
					"createRole : params - "+paramBuffer
			);
			int returnCode = processUpdateRequest(pathUrlBuffer.toString(), false, "POST", paramBuffer, false);
			// Only HTTP 200 counts as success; any other code, 201 included, throws.
			if(returnCode!=HttpURLConnection.HTTP_OK)
			{
				String successMsg = _urlConnection.getResponseMessage();
				_logger.error(
					() -> 
						"In createRole HTTP not ended OK. Response Code - " 
						+ returnCode
						+ " Error - "
						+ successMsg
				);
					throw new ConnectorException("HTTP not ended OK. Response Code - " 
			                                     + returnCode
			                                     + " Error - "
			                                     + successMsg);
			}
			else
			{
				Map roleMap = new HashMap();
					
				// roleMap is the _jsonObject map itself, so the edits below also change that
				// field.
				roleMap = _jsonObject;
					
				final String id = (String)roleMap.get("roleId");
					 
				_logger.info(
					() -> 
						"Successfully created new Role with ID: "+id
				);
				
				Set <String> jsonObjectToString = new HashSet<>();
				jsonObjectToString.add("rolePrivileges");
				jsonArrayToList(roleMap,jsonObjectToString);
				// The created ID is returned under objectID instead of roleId.
				roleMap.remove("roleId");
				roleMap.put("objectID", id);
				result.setObject(roleMap);
				
				return result;			}
		}
		_logger.error(
			() -> 
				"All required fields not present while creating Role"
		);
		throw new ConnectorException("Please provide all required fields to create Role");
		
	}
	
	private Result createGroup(List<Item> provisioningPlan) throws Exception{
		Result result = new Result(Result.Status.Committed);
		Iterator<Item> iterator = provisioningPlan.iterator();
		// This stays empty if the plan has no email, and is then used as is for the permission
		// member and the group lookup.
		String userEmail = "";
		Map<String,Object> nameObject = new HashMap<String,Object>();
		boolean csAttributeSupport = isGCPSupportEnabled();
		
		boolean isResourcePermissionInPlan = false;
		/**
		 * Iterating over provisioningPlan
		 */
		while(iterator.hasNext()) 
		{
			Item item = iterator.next();
			
			if(item.getName().equalsIgnoreCase("email"))
			{
				userEmail = (String)item.getValue();
				nameObject.put("email", userEmail);
				
			}
			else if(item.getName().equalsIgnoreCase("description"))
			{
				nameObject.put("description", (String)item.getValue());
				
			}
			else if(item.getName().equalsIgnoreCase("name"))
			{
				
				// An empty or missing name is left out of the request body.
				if(Util.isNotNullOrEmpty((String)item.getValue()))
					nameObject.put("name", (String)item.getValue());
				
			}
			else if("resourcePermissions"
					.equalsIgnoreCase(item.getName())) {
				// Without GCP support this item alone is marked failed, and the group is still
				// created.
				if (csAttributeSupport) {
					isResourcePermissionInPlan = true;
				} else {
					_logger.debug(
						() -> 
							"Failing attribute from provisioning plan for Create group - "
							+ item.getName()
					);
					Result res = new Result(Result.Status.Failed);
					res.fail(String.format("Invalid item to %s", "Create"));
					item.setResult(res);
				}
			}
		}
		StringBuffer pathUrlBuffer = new StringBuffer();
		
		pathUrlBuffer.append("https://www.googleapis.com/admin/directory/v1/groups/");
		StringBuffer paramBuffer = new StringBuffer();
		
		if(!nameObject.isEmpty()){
			paramBuffer.append(JsonUtil.toJson(nameObject));
			int returnCode = processUpdateRequest(pathUrlBuffer.toString(), false, "POST", paramBuffer, false);
			if(returnCode!=HttpURLConnection.HTTP_OK)
			{
				String successMsg = _urlConnection.getResponseMessage();
				_logger.error(
					() -> 
						"In createGroup HTTP not ended OK. Response Code - " 
						+ returnCode
						+ " Error - "
						+ successMsg
				);
					throw new ConnectorException("HTTP not ended OK. Response Code - " 
			                                     + returnCode
			                                     + " Error - "
			                                     + successMsg);
			}
			else
			{
				Map groupMap = new HashMap();
				
				// Resource permissions are granted only after the group was created with HTTP 200,
				// using "group:" plus the email as the member.
				if (isResourcePermissionInPlan) {
					IamPolicyService iamPolicyService = new IamPolicyService(this);
					iamPolicyService.provisionResourcePermissions(provisioningPlan, 
							"group:" + userEmail);
				}
				groupMap = _jsonObject;
				
				final String id = (String)groupMap.get("id");
				  
				_logger.info(
					() -> 
						"New Group is successfully created with ID: "+id
				);
				
				// With "Y", in any case, the result is the group as read back by getGroup instead
				// of the create response.
				if(_groupDetails.equalsIgnoreCase("Y"))
				{
					
					Map groupDetailsObject=getGroup(userEmail);
					groupDetailsObject.put("objectID", id);
					groupDetailsObject.remove("id");
					result.setObject(groupDetailsObject);
					
				}else
				{
					
					groupMap.remove("id");
					groupMap.put("objectID", id);
					result.setObject(groupMap);
				}
				return result;
			}
		}
		_logger.error(
			() -> 
				"All required fields not present. nameObject is Empty"
		);
		throw new ConnectorException("Please provide all required fields");
		
	}

	private Result roleAssignmentProvisionOperations(Object value, String userId, String HttpReqType, String operation, Result result) throws IOException {
		_logger.debug( () -> "roleAssignmentProvisionOperation Operation: "
				+ operation + ", userId: " + userId + ", roles" + value);
		List<String> roleAssignmentId = new ArrayList<>();
		if (value instanceof String) {
			roleAssignmentId.add((String)value);
		} else {
			List<String> tempRoleAssignmentId = (List<String>) value;
			roleAssignmentId = new ArrayList<>(tempRoleAssignmentId);
		}

		//if reqType is DELETE and if _roleAssignmentId is not empty . Clear _roleAssignmentId.

		if (HttpReqType.equalsIgnoreCase("DELETE") && !Util.isEmpty(_roleAssignmentId)) {
			_logger.debug( () -> "clearing _roleAssignmentId before calling roleAssignmentProvision userId- " + userId);
			_roleAssignmentId.clear();
		}
		for (int i = 0; i < roleAssignmentId.size(); i++) {
			result = roleAssignmentProvision(userId, roleAssignmentId.get(i), HttpReqType);
		}
		return result;
	}

	private StringBuffer createParam(StringBuffer provisionResource,
			String name, String value, Map json, int paramType) {

		if ("password".equalsIgnoreCase(name)) {
			LogContext.addSensitiveValue(value);
		}

		_logger.debug( () -> "createParam: attribute name - " + name + " attribute value - " + value);

		switch (paramType) {
		case 0:
			break;
		case 1:
			if (Util.isNotNullOrEmpty(value)) {
				provisionResource.append(",");
				provisionResource.append("\"" + name + "\": "
						+ "\"" + value + "\"");
			}
			break;
		case 2:
			List<Map> valueJson = new ArrayList<Map>();
			if (!Util.isEmpty(json)) {
				provisionResource.append(",");
				provisionResource.append("\"" + name + "\": ");
				valueJson.add(json);
				provisionResource.append(JsonUtil.toJson(valueJson));
			}
			break;
		case 3:
			if (Util.isNotNullOrEmpty(value)) {
				if (provisionResource.length() > 1) {
					provisionResource.append(",");
				}
				provisionResource.append("\"" + name + "\": "
						+ "\"" + value + "\"");
			}
			break;
		case 4:
			if (Util.isNotNullOrEmpty(value)) {
				if (provisionResource.length() > 1) {
					provisionResource.append(",");
				}
				provisionResource.append("\"" + name + "\": "
						+ value);
			}
			break;
		default:
			break;
		}
		return provisionResource;
	}

	// Connector: Add and remove one or more groups to a given user account.
	public Result addRemoveGroupsToUser(Object value, String nativeIdentifier, String type  ) {
		_logger.debug( () -> type + " Group: " + value + " for nativeIdentifier: " + nativeIdentifier );
		Result result = null;
		String groupEmail;
		List<String> groupEmails = new ArrayList<>();
		if (value instanceof String) {
			groupEmails.add((String)value);
		} else {
			List<String> tempGroupEmails = (List<String>) value;
			groupEmails = new ArrayList<>(tempGroupEmails);
		}

		for (int i = 0; i < groupEmails.size(); i++) {
			groupEmail = groupEmails.get(i);
			result = manageConnection(nativeIdentifier, groupEmail, type);
		}

		return result;
	}
    
	private Result updateAccount(String nativeIdentifier, List <Item> items) throws ConnectorException 
	{
    	Item.Operation op = null;
    	boolean update = false;
    	List <Item> updateItems = new ArrayList<Item>();
		Result result = new Result(Result.Status.Committed);
		boolean gcpEnabled = isGCPSupportEnabled();
		boolean isResourcePermissionInPlan = false;
		try
		{
			String name = "";
			Object value = null;
			// segregate add/ remove groups/roles and create a new item that hold other attributes
			for(Item item:items)
			{					
				name = item.getName();
				value = item.getValue();
				op = item.getOperation();
				
				// add/remove groups/roles mapped to the user
					if(name.equalsIgnoreCase("Groups"))
					{
						switch (op) 
						{
							case Add:
								result = addRemoveGroupsToUser(value, nativeIdentifier, "POST");
								break;
								
							case Remove:
								result = addRemoveGroupsToUser(value, nativeIdentifier, "DELETE");
								break;
								
							case Set:
								break;
						}
						continue;
					} 
					else if (name.equalsIgnoreCase("Roles")) 
					{
						switch (op) 
						{
							case Add:
								result = roleAssignmentProvisionOperations(value, nativeIdentifier, "POST", "ADD", result);
								break;
								
							case Remove:
								result = roleAssignmentProvisionOperations(value, nativeIdentifier, "DELETE", "REMOVE", result);
								break;
								
							case Set:
								break;
						}
						continue;
					} 
					else if ("resourcePermissions".equalsIgnoreCase(name)) 
					{
						if (gcpEnabled) {
							isResourcePermissionInPlan = true;
							continue;
						}
						_logger.debug(() -> "Failing attribute from provisioning plan for Update user - "+ item.getName());
		                Result res = new Result(Result.Status.Failed);
		                res.fail(String.format("Invalid item to %s", "Update"));
		                item.setResult(res);
		                continue;
					} 
					else 
					{
						Item tempItem = new Item();
						tempItem.setName(name);
						tempItem.setValue(value);
						tempItem.setOperation(op);
						updateItems.add(tempItem);
						update = true;
					}
			}
		}
		catch (IOException e)	
		{
			_logger.error(() -> "IO Exception occurred  in updateAccount for nativeIdentifier - " + nativeIdentifier, e);
			throw new ConnectorException(e);
		}
		
		String email="";
		Map object = null;
		//geting primary email of the user
		if (update || isResourcePermissionInPlan) {
			StringBuffer urlBuffer = new StringBuffer();
			urlBuffer.append("https://www.googleapis.com/admin/directory/v1/users/");
			urlBuffer.append(nativeIdentifier);
			// appends parameter projection = full
			urlBuffer.append("?projection=full");
			try 
			{
				// sending read request for getting user account details
				processReadRequest(urlBuffer.toString(), false);
			}
			catch (IOException e)
			{
				_logger.error(() -> "IO Exception occurred in updateAccount for nativeIdentifier - " + nativeIdentifier, e);
				throw new ConnectorException(e);
			}
			object = _jsonObject;
			email=(String) object.get("primaryEmail");
		}
		
		if (update) 
		{		
			//variable for saving Values
			String orgName = "";
			String ipWhiteListed = "";
			String includeGlobalAddrList = "";
			String hashFunc = "";
			String givenName = "";
			String familyName = "";
			String fullName = "";
			String primaryEmail = "";
	
			boolean nameFlag = true;
			boolean addrBool = false;
			boolean emailsBool = false;
			boolean extIdsBool = false;
			boolean imsBool = false;
			boolean relationsBool = false;
			boolean organizationsBool = false;
			boolean phonesBool = false;
	
			ArrayList <String> delegates = new ArrayList<String>();
			List <String> aliases = new ArrayList<String>();		
			List <String> addresses = new ArrayList<String>();	
			List <String> emails = new ArrayList<String>();
			List <String> extIds = new ArrayList<String>();
			List <String> ims = new ArrayList<String>();
			List <String> organziations = new ArrayList<String>();
			List <String> phones = new ArrayList<String>();
			List <String> relations = new ArrayList<String>();
			
			List <String> schemaAttrList = new ArrayList<String>();
			Map customSchemaMap = new HashMap<String, Object>();
			Map <String,Item.Operation> customSchemaOpMap = new HashMap<String,Item.Operation>();
			Map customSchemaObject = new HashMap<String, Item.Operation>(); 
			
			Item.Operation delOp = null;
			Item.Operation aliasOp = null;
			
			for (Item item : updateItems) 
			{
				Object val = item.getValue();
				
				try 
				{
					// gathering all values for delegates and updating at one time only
					if (item.getName().equalsIgnoreCase("delegatedAdmins")) 
					{
						if (val instanceof String) 
						{
							String delegate = (String) val;
							if (Util.isNotNullOrEmpty(delegate)) 
							{
								delegates.add(delegate);
							}
						} 
						else 
						{
							List <String> tmpList = (List<String>) val ;
							if (!Util.isEmpty(tmpList)) 
							{
								delegates = (ArrayList<String>) tmpList;
							}
						}
						delOp = item.getOperation();
					} 
					
					// gathering all values for aliases and updating at one time only
					else if (item.getName().equalsIgnoreCase("aliases")) 
					{
						if (val instanceof String) 
						{
							String alias = (String) val;
							if (Util.isNotNullOrEmpty(alias)) 
							{
								aliases.add(alias);
							}
						}
						else 
						{
							// casting object to String list
							List <String> tmpList = (List<String>) val ;
							if (!Util.isEmpty(tmpList)) 
							{
								aliases = tmpList;
							}
						}
						aliasOp = item.getOperation();
					}
					
					// gathering all values for custom schemas and updating 
					else if (item.getName().startsWith("customSchemas")) 
					{	
						if(val !=null)
						{
							customSchemaMap.put(item.getName(), val);
							customSchemaOpMap.put(item.getName(),item.getOperation());
							customSchemaObject = (Map) object.get("customSchemas");
						}
					}					
					
					// setting value for fullName
					else if (item.getName().equalsIgnoreCase("name")) 
					{
						fullName = (String) item.getValue();					
					} 
					
					// setting value for given Name
					else if (item.getName().equalsIgnoreCase("givenName")) 
					{
						givenName = (String) item.getValue();
						nameFlag = false;
					} 
					
					//setting value for family Name
					else if (item.getName().equalsIgnoreCase("familyName")) 
					{
						familyName = (String) item.getValue();
						nameFlag = false;
					} 
					
					// setting value for hashFunction
					else if (item.getName().equalsIgnoreCase("hashFunction")) 
					{
						hashFunc = (String) item.getValue();
					} 
					
					// setting value for include global address list
					else if (item.getName().equalsIgnoreCase("includeInGlobalAddressList")) 
					{
						includeGlobalAddrList = (String) item.getValue();
					} 
					
					// setting value for IPWhitelisted
					else if (item.getName().equalsIgnoreCase("ipWhitelisted")) 
					{
						ipWhiteListed = (String) item.getValue();
					} 
					
					// setting value for organization path
					else if (item.getName().equalsIgnoreCase("orgUnitPath") || item.getName().equalsIgnoreCase("organizationUnit")) 
					{
						orgName = (String) item.getValue();	
					}
					
					// setting value for primary email
					else if (item.getName().equalsIgnoreCase("primaryEmail")) 
					{
						primaryEmail = (String) item.getValue();
					}
					
					// setting value for addresses attribute
					else if (item.getName().equalsIgnoreCase("addresses")) 					
					{
						addrBool=updateAttribute(object, "addresses", addresses, item);						
					}
					
					// setting value for emails attribute
					else if (item.getName().equalsIgnoreCase("emails")) 
					{
						emailsBool=updateAttribute(object, "emails", emails, item);						
					}
					
					// setting value for external ids attribute
					else if (item.getName().equalsIgnoreCase("externalIds")) 
					{
						extIdsBool=updateAttribute(object, "externalIds", extIds, item);			
					}
					
					// setting value for ims attribute
					else if (item.getName().equalsIgnoreCase("ims")) 
					{
						imsBool=updateAttribute(object, "ims", ims, item);			
					}
					
					// setting value for organizations attribute
					else if (item.getName().equalsIgnoreCase("organizations")) 
					{
						organizationsBool=updateAttribute(object, "organizations", organziations, item);						
					}
					
					// setting value for phones attribute
					else if (item.getName().equalsIgnoreCase("phones")) 
					{
						phonesBool=updateAttribute(object, "phones", phones, item);					
					}
					
					// setting value for relations attribute
					else if (item.getName().equalsIgnoreCase("relations")) 
					{
						relationsBool=updateAttribute(object, "relations", relations, item);					
					}
				} 
				catch (Exception e) 
				{
					_logger.error(() -> "Exception occurred in updateAccount for nativeIdentifier - " + nativeIdentifier+ " Attribute name - "+ item.getName()+" Attribute value - " + item.getValue(), e);
					throw new ConnectorException(e);
				}
			}
			
			StringBuffer urlBuffer = new StringBuffer();		
			urlBuffer.append("https://www.googleapis.com/admin/directory/v1/users/");	
			urlBuffer.append(nativeIdentifier);
			StringBuffer params = new StringBuffer();
			params.append("{");
			
			// name is sent as given only when neither givenName nor familyName is in the plan
	
			if(nameFlag && Util.isNotNullOrEmpty(fullName))
			{
				params.append("\"name\": ");
				params.append (fullName);
			}
			
			// name built from given and family name, missing parts taken from the account
			if(!nameFlag )
			{	
				
				params.append("\"name\": ");
				{
					Map existingAccount=getAccount(nativeIdentifier);
					
					if ("".equalsIgnoreCase(givenName))
						givenName = (String) existingAccount.get("givenName");
					if ("".equalsIgnoreCase(familyName))
						familyName = (String) existingAccount.get("familyName");								
					params.append("{\"givenName\":\""+ jsonEscape(givenName) +"\",");
					params.append("\"familyName\":\""+ jsonEscape(familyName) +"\"}");
					
				}				
			}			
			
			// code for updating addresses,emails,external ids,ims,organizations ,phones,relations
			
			if(!Util.isEmpty(addresses) || addrBool)
			{
				addToRequest(addresses,addrBool,params,"addresses");			
			}			
			if(!Util.isEmpty(emails) || emailsBool)
			{
				addToRequest(emails,emailsBool,params,"emails");			
			}								
			if(!Util.isEmpty(extIds) || extIdsBool)
			{
				addToRequest(extIds,extIdsBool,params,"externalIds");			
			}									
			if(!Util.isEmpty(ims) || imsBool)
			{
				addToRequest(ims,imsBool,params,"ims");			
			}
			if(!Util.isEmpty(organziations) || organizationsBool)
			{
				addToRequest(organziations,organizationsBool,params,"organizations");			
			}
			if(!Util.isEmpty(phones) || phonesBool)
			{
				addToRequest(phones,phonesBool,params,"phones");			
			}
			if(!Util.isEmpty(relations) || relationsBool)
			{
				addToRequest(relations,relationsBool,params,"relations");			
			}				
			
			// appending hash Function if changed
			if(Util.isNotNullOrEmpty(hashFunc))
			{
				if(params.length()>1)
					params.append(",");
				params.append("\"hashFunction\": \"" + jsonEscape(hashFunc) + "\"");			
			}
			
			// appending hash Function through createParam
			params=createParam(params,"hashFunction",hashFunc,null,3);
	
			// appending includeGlobalAddressList if changed
			params=createParam(params,"includeInGlobalAddressList",includeGlobalAddrList,null,3);
			
			// appending ipWhitelisted if changed
			params=createParam(params,"ipWhitelisted",ipWhiteListed,null,3);
			
			// appending organizational Unit if changed
			if(Util.isNotNullOrEmpty(orgName))
			{				
				if(params.length()>1)
					params.append(",");
				
				if (Util.isNotNullOrEmpty(_domainName)) 
					{
					if (orgName.equalsIgnoreCase(_domainName))
		               {
		                   orgName = "/";
		                   params.append("\"orgUnitPath\": \"" + orgName + "\"");
		               } 
		               else 
		               {
		                   orgName = orgName.replaceAll(_domainName, "");
		                   params.append("\"orgUnitPath\": \"" + jsonEscape(orgName) + "\"");
		               }					
				} 
				else 
				{
		               if (orgName.contains("/")) 
		               {
		                   orgName = orgName.substring(orgName.indexOf("/"));
		                   params.append("\"orgUnitPath\": \"" + jsonEscape(orgName) + "\"");
		               } 
		               else 
		               {
		                   _logger.warn(() -> "organization Unit Path is not in proper format. So setting it to / ");
		                   params.append("\"orgUnitPath\": \"/\"");
		               }
				}
			}
						
			// appending primary Email if changed
			params=createParam(params,"primaryEmail",primaryEmail,null,3);				
			
			params.append("}");
			
			int responceCode=0;
			
			String user=email;
			try
			{
				// sending update request;
				if (params.length() > 2) 
				{
					responceCode = processUpdateRequest(urlBuffer.toString(), false, "PUT",params, false);				
					if (responceCode != 200) 
					{
						// reading the error message from the connection
						String errorMessage = _urlConnection.getResponseMessage();
						int responceCodeToLog = responceCode;
						_logger.error(() -> "In updateAccount for native identifier - " + nativeIdentifier+ "HTTP not ended OK. Response Code - "+ responceCodeToLog + " Error - " + errorMessage);
						throw new ConnectorException("HTTP not ended OK. Response Code - " + responceCode + " Error - " + errorMessage);
					} 
				}			
				
				// updating custom schemas if in plan
				if (!Util.isEmpty(customSchemaMap)) 
				{
					try{
						updateCustomSchemaAttribute(nativeIdentifier,customSchemaMap,customSchemaObject,customSchemaOpMap);
					}catch (NullPointerException e){
						_logger.warn(() -> "updateAccount Operation: customSchema update failed for user - "+ user +",with error "+ e);
					}
				}
				
				// user delegates related operations
				// if delegated Admins are in plan then do the operations based on requested Operation
				if (!Util.isEmpty(delegates)) 
				{
					// if request include any attribute then take primary email 
					if(params.length()>2)
						email=(String) _jsonObject.get("primaryEmail");
					// else send read request to get primary Email address
					else
						email=getEmail(nativeIdentifier, "https://www.googleapis.com/admin/directory/v1/users/", "primaryEmail");
					
					try{
						switch(delOp)
						{
							case Set:
								//getting delegates from Google Apps
								List<String> existingDelegates = getUserDelegates(email);
								
								// parsing Delegate emails
								existingDelegates = parseDelgateEmails(existingDelegates);
								
								// parsing Delegate emails
								ArrayList<String> addDelegates = (ArrayList<String>) parseDelgateEmails(delegates);
								
								// clone the list for possible use to deletion operation
								ArrayList<String> addDelegatesCopy = (ArrayList<String>) addDelegates.clone();
								
								// if existing Delegates are not blank then remove row 
								// for which add delegate already exists 
								if (!Util.isEmpty(existingDelegates))
									addDelegates.removeAll(existingDelegates);
								
								// add delegates to Google apps
								if(!Util.isEmpty(addDelegates))
									addRemoveUserDelegates(email,addDelegates,1);
								
								// remove the requested delegates from the existing ones,
								// leaving the delegates to delete
								existingDelegates.removeAll(addDelegatesCopy);
								
								// delete delegates from Google apps
								if(!Util.isEmpty(existingDelegates))
									addRemoveUserDelegates(email,existingDelegates,2);								
								
								break;
								
							case Add:
								addRemoveUserDelegates(email,delegates,1);
								break;
								
							case Remove:
								addRemoveUserDelegates(email,delegates,2);
								break;
						}
					}catch (NullPointerException e){
						_logger.warn(() -> "updateAccount Operation: delegatedAdmin update failed for user - "+ user +",with error "+ e);
					}
				}		
			
				// user aliases related operations
				// if user aliases are in plan then do the operations based on aliaes operations
				if (!(Util.isEmpty(aliases))) 
				{				
					// if request include any attribute then take primary email 
					if(params.length()>2)
						email=(String) _jsonObject.get("primaryEmail");
					// else send read request to get primary Email address
					else
						email=getEmail(nativeIdentifier, "https://www.googleapis.com/admin/directory/v1/users/", "primaryEmail");
					
					try{
						switch(aliasOp)
						{
							case Set:
								
								//getting aliases from google apps
								List<String> existingAliases = getUserAliases(email);
								
								// copy of the requested aliases, reduced to the ones to add
								List<String> addAliases = new ArrayList<String>(aliases);
								
								// if existing Aliases are not blank then remove row 
								// for which add Alias already exists 
								if (!(Util.isEmpty(existingAliases)))
									addAliases.removeAll(existingAliases);
								
								// add addAliases to Google apps
								if(!(Util.isEmpty(addAliases)))
									addRemoveUserAliases(email,addAliases,"POST",1);
								
								// remove the requested aliases from the existing ones,
								// leaving the aliases to delete
								existingAliases.removeAll(aliases);
								
								// delete aliases from Google apps
								if(!(Util.isEmpty(existingAliases)))									
									addRemoveUserAliases(email,existingAliases,"DELETE",2);								
								
								break;
								
							case Add:									
									addRemoveUserAliases(email,aliases,"POST",1);									
								break;
								
							case Remove:									
									addRemoveUserAliases(email,aliases,"DELETE",2);								
								break;
						}
					}catch (NullPointerException e){
						_logger.warn(() -> "updateAccount Operation: Aliases update failed for user - "+ user +",with error "+ e);
					}				
				}
			}
			catch (IOException | ParserConfigurationException | SAXException e) 
			{
				_logger.error(() -> "Exception occurred in updateAccount for for nativeIdentifier - " + nativeIdentifier, e);
				throw new ConnectorException(e);
			}
		}
		
		if(isResourcePermissionInPlan)
		{
			IamPolicyService policyService = new  IamPolicyService(this);
			policyService.provisionResourcePermissions(items, "user:"+email);
		}

	_logger.debug(() -> "Successfully Updated user:"+nativeIdentifier);
	return result;
}

	private static String jsonEscape(String value)
	{
		if (value == null)
			return null;
		StringBuilder sb = new StringBuilder(value.length());
		for (int i = 0; i < value.length(); i++)
		{
			char c = value.charAt(i);
			if (c == '"' || c == '\\')
				sb.append('\\').append(c);
			else if (c < 0x20)
				sb.append(String.format("\\u%04x", (int) c));
			else
				sb.append(c);
		}
		return sb.toString();
	}

	/**
	 * Sends a PUT carrying only the role fields found in items, and throws if none of roleName,
	 * rolePrivileges or roleDescription is present.
	 */
	private Result updateRole(String nativeIdentifier, List<Item> items) throws IOException {
		Result result = new Result(Result.Status.Committed);
		Map<String, Object> jsonBody = new HashMap();
		List privilegsList = new ArrayList();
		// Names match case-insensitively. A repeated roleName or roleDescription overwrites the
		// earlier one, but repeated rolePrivileges items all add to the same list.
		for (Item item : items) {
			String provisioningAttr = item.getName();

			if (provisioningAttr.equalsIgnoreCase("roleName")) {
				String roleName = (String) item.getValue();
				jsonBody.put("roleName", roleName);
			}
			if (provisioningAttr.equalsIgnoreCase("rolePrivileges")) {
				Object obj = item.getValue();
				// Accepts one JSON string or a list of JSON strings, each parsed into one map.
				// Other value types add nothing, yet the key is still sent, possibly as an empty
				// list.
				if( obj instanceof String){
					String privilage = (String)item.getValue();
					Map privilegeAndServiceIdMap = JsonUtil.toMap(privilage);
					privilegsList.add(JsonUtil.toMap(privilage));
					_logger.debug(() -> "updateRole : single rolePrivilege " + privilegeAndServiceIdMap);
				}else if(obj instanceof List){
					List<String> privilages = (List<String>) obj;
					for (String privilage : privilages) {
						Object jsonobj = JsonUtil.parseJson(privilage.toString());
						Map privilegeAndServiceIdMap = (Map) jsonobj;
						privilegsList.add(privilegeAndServiceIdMap);
					}
					_logger.debug(() -> "updateRole : Multivalued rolePrivilege " + privilegsList);
				}
				
				jsonBody.put("rolePrivileges", privilegsList);
			}
			if (provisioningAttr.equalsIgnoreCase("roleDescription")) {
				String roleDescription = (String) item.getValue();
				jsonBody.put("roleDescription", roleDescription);
			}
		}
		// perform the API call
		StringBuffer apiURL = new StringBuffer();
		apiURL.append("https://www.googleapis.com/admin/directory/v1/customer/");
		apiURL.append(this._customerID);
		apiURL.append("/roles");
		// With customer "C1" and identifier "42" this builds ".../customer/C1/roles/42?".
		apiURL.append(new StringBuilder("/").append(nativeIdentifier).append("?").toString());

		StringBuffer jsonContent = new StringBuffer("");
		if(!jsonBody.isEmpty()) {
			
			jsonContent.append(JsonUtil.toJson(jsonBody));
			_logger.debug(() -> "updateRole : params - " + jsonContent);
			int status = processUpdateRequest(apiURL.toString(), false, "PUT", jsonContent, false);

			String errorMsg = this._urlConnection.getResponseMessage();

			// A 204 reply is reported as ObjectNotFoundException. Any status other than 200
			// becomes ConnectorException.
			if (status == HttpURLConnection.HTTP_NO_CONTENT) {
				_logger.error(() -> "In updateRole for native identifier - " + nativeIdentifier+ "HTTP not ended OK. Response Code - " + status + " Error - " + errorMsg);
				throw new ObjectNotFoundException();
			}
			if (status != HttpURLConnection.HTTP_OK) {
				_logger.error(() -> "In updateRole for native identifier - " + nativeIdentifier+ "HTTP not ended OK. Response Code - " + status + " Error - " + errorMsg);
				throw new ConnectorException("HTTP not ended OK. Response Code - " + status + " Error - " + errorMsg);
			}	
			
		}else {
			_logger.error(() -> "All required fields not present during updateRole request");
			throw new ConnectorException("Please provide all required fields to update Role");
		}
		
		return result;

	}

    /**
     * Applies an update plan to a group: ordinary attributes go to the groups settings endpoint,
     * an email change goes to the directory endpoint, then MEMBER, OWNER and MANAGER lists are
     * sent, and resourcePermissions are handled last. Any failed HTTP call throws, so later steps
     * are not run.
     */
    private Result updateGroup(String nativeIdentifier, List<Item> changes)
            throws ConnectorException {
        Result res = new Result(Result.Status.Committed);
        try {
            StringBuffer strGroupURL = new StringBuffer();
            strGroupURL.append(
                    "https://www.googleapis.com/groups/v1/groups/");
            // Read before any change is sent. This is the group's current email, used for the
            // settings URL, membership updates, the IAM principal and the email restore.
            String strGroupEmail = this.getEmail(nativeIdentifier,
                    "https://www.googleapis.com/admin/directory/v1/groups/",
                    "email");

            strGroupURL.append(
                    checkSpecialCharacter(strGroupEmail));
            StringBuffer emailGroupURL = new StringBuffer();
            StringBuffer emailJsonDoc = new StringBuffer("");
            Map<String, Object> emailMapItems = new HashMap<String, Object>();
            boolean isEmailUpdated = false;

            StringBuffer jsonDocument = new StringBuffer("");
            Map<Object, Object> mapItems = new HashMap<Object, Object>();
            List<String> membersList = new ArrayList<String>();
            List<String> ownersList = new ArrayList<String>();
            List<String> managersList = new ArrayList<String>();
            boolean gcpSupportEnabled = isGCPSupportEnabled();
            boolean isGroupHierarchyUpdated = false;
            for (Item item : changes) {
                if (item.getName().equalsIgnoreCase("MEMBERS")) {
                    if (item.getValue() instanceof String) {
                        membersList.add((String) item.getValue());
                    } else {
                        // A list value replaces everything gathered so far for this role,
                        // including earlier single-string items. A String value is appended
                        // instead.
                        membersList = (List<String>) item.getValue();
                    }

                } else if (item.getName().equalsIgnoreCase("OWNERS")) {
                    if (item.getValue() instanceof String) {
                        ownersList.add((String) item.getValue());
                    } else {
                        ownersList = (List<String>) item.getValue();
                    }

                } else if (item.getName().equalsIgnoreCase("MANAGERS")) {
                    if (item.getValue() instanceof String) {
                        managersList.add((String) item.getValue());
                    } else {
                        managersList = (List<String>) item.getValue();
                    }

                } else if ("resourcePermissions".equalsIgnoreCase(item.getName())) {
                    // With GCP support off, only this item is marked Failed. The other changes
                    // still run and the method still returns Committed.
                    if (gcpSupportEnabled) {
                        isGroupHierarchyUpdated = true;
                }else {
                        _logger.debug(() -> "Failing attribute from provisioning plan for Update group - " + item.getName());
                    Result result = new Result(Result.Status.Failed);
                        result.fail(String.format("Invalid item to %s", "Update"));
                    item.setResult(result);
                }
            } else if (!"objectID".equals(item.getName())){
                    mapItems.put(item.getName(), item.getValue());
                }
                // This check runs after the branches above. An "email" item therefore never stays
                // in mapItems and is sent only through the directory endpoint.
                if (item.getName().toString().equalsIgnoreCase("email")) {
                    isEmailUpdated = true;
                    emailMapItems.put("email", item.getValue());
                    mapItems.remove(item.getName());
                }

            }

            jsonDocument.append(JsonUtil.toJson(mapItems));
            int response = 0;
            int secondResponse = 0;
            emailGroupURL.append(
                    "https://www.googleapis.com/admin/directory/v1/groups/");
            emailGroupURL.append(nativeIdentifier);
            emailJsonDoc.append(JsonUtil.toJson(emailMapItems));
            // Two characters is the length of an empty JSON object "{}". If both payloads are
            // empty, no attribute request is made.
            if (jsonDocument.length() > 2 || emailJsonDoc.length() > 2) {
                if (isEmailUpdated) {
                    // The directory URL uses nativeIdentifier, while the settings URL uses the
                    // group's email.
                    secondResponse = processUpdateRequest(
                            emailGroupURL.toString(), false, "PUT",
                            emailJsonDoc, false);

                    // Rebuild the request that restores the original group email
                    emailGroupURL = new StringBuffer("");
                    emailMapItems = new HashMap<String, Object>();
                    emailJsonDoc = new StringBuffer("");
                    emailGroupURL.append(
                            "https://www.googleapis.com/admin/directory/v1/groups/");
                    emailGroupURL.append(nativeIdentifier);
                    emailMapItems.put("email", strGroupEmail);
                    emailJsonDoc.append(JsonUtil.toJson(emailMapItems));
                    // The settings update runs only after the email change returned 200. If it
                    // then fails, the original email is put back before throwing. If there is no
                    // settings payload, the new email is kept and the restore request is never
                    // sent.
                    if (secondResponse == 200 && !mapItems.isEmpty()) {
                        response = processUpdateRequest(strGroupURL.toString(),
                                false, "PUT", jsonDocument, false);
                        // Captured before the restore PUT below is issued.
                        String error = _urlConnection.getResponseMessage();
                        // 204 is treated as "group not found", not as success, here and after
                        // every call below.
                        if (response == 204) {
                            int responseCode = response;
                            processUpdateRequest(emailGroupURL.toString(),
                                    false, "PUT", emailJsonDoc, false);
                            _logger.error(() -> "In updateGroup for native identifier - "
                                    + nativeIdentifier
                                    + "HTTP not ended OK. Response Code - "
                                    + (responseCode ) + " Error - "
                                    + error);
                            throw new ObjectNotFoundException();
                        } else if (response != 200) {
                            int responseCode = response;
                            processUpdateRequest(emailGroupURL.toString(),
                                     false, "PUT", emailJsonDoc, false);
                            _logger.error(() -> "In updateGroup for native identifier - "
                                    + nativeIdentifier
                                    + "HTTP not ended OK. Response Code - "
                                    + (responseCode) + " Error - "
                                    + error);
                            throw new ConnectorException(
                                    "HTTP not ended OK. Response Code - "
                                            + response + " Error - " + error);
                        }
                    } else if (secondResponse == 204) {
                        _logger.error(() -> "Exception occurred in updateGroup for nativeIdentifier - "
                                + nativeIdentifier);
                        throw new ObjectNotFoundException();
                    } else if (secondResponse != 200) {
                        String error = _urlConnection.getResponseMessage();
                        int responseCode = secondResponse;
                        _logger.debug(() -> "In updateGroup for native identifier - "
                                + nativeIdentifier
                                + "HTTP not ended OK. Response Code - "
                                + (responseCode) + " Error - "
                                + error);

                        throw new ConnectorException(
                                "HTTP not ended OK. Response Code - "
                                        + secondResponse + " Error - " + error);
                    }
                } else if (!mapItems.isEmpty()) {
                    response = processUpdateRequest(strGroupURL.toString(),
                            false, "PUT", jsonDocument, false);
                    String error = _urlConnection.getResponseMessage();
                    if (response == 204) {
                        int responseCode = response;
                        _logger.error(() -> "In updateGroup for native identifier - "
                                + nativeIdentifier
                                + "HTTP not ended OK. Response Code - "
                                + (responseCode ) + " Error - "
                                + error);
                        throw new ObjectNotFoundException();
                    } else if (response != 200) {
                        int responseCode = response;
                        _logger.error(() -> "In updateGroup for native identifier - "
                                + nativeIdentifier
                                + "HTTP not ended OK. Response Code - "
                                + (responseCode) + " Error - "
                                + error);
                        throw new ConnectorException(
                                "HTTP not ended OK. Response Code - "
                                        + response + " Error - " + error);
                    }
                }
            }

            // Empty or null role lists are skipped. Each role is sent against the original group
            // email.
            if (!Util.isEmpty(membersList)) {
                response = updateConnection(membersList, strGroupEmail,
                        "MEMBER");
                if (response == 204) {
                    _logger.error(() -> "Exception occurred in updateGroup for nativeIdentifier - "
                            + nativeIdentifier);
                    throw new ObjectNotFoundException();
                } else if (response != 200) {
                    String error = _urlConnection.getResponseMessage();
                    int responseCode = response;
                    _logger.error(() -> "In updateGroup for native identifier - "
                            + nativeIdentifier
                            + "HTTP not ended OK. Response Code - "
                            + (responseCode) + " Error - " + error);
                    throw new ConnectorException(
                            "HTTP not ended OK. Response Code - " + response
                                    + " Error - " + error);
                }
            }
            if (!Util.isEmpty(ownersList)) {
                response = updateConnection(ownersList, strGroupEmail, "OWNER");
                if (response == 204) {
                    _logger.error(() -> "Exception occurred in updateGroup for nativeIdentifier - "
                            + nativeIdentifier);
                    throw new ObjectNotFoundException();
                } else if (response != 200) {
                    int responseCode = response;
                    String error = _urlConnection.getResponseMessage();
                    _logger.error(() -> "In updateGroup for native identifier - "
                            + nativeIdentifier
                            + "HTTP not ended OK. Response Code - "
                            + (responseCode) + " Error - " + error);
                    throw new ConnectorException(
                            "HTTP not ended OK. Response Code - " + response
                                    + " Error - " + error);
                }
            }
            if (!Util.isEmpty(managersList)) {
                response = updateConnection(managersList, strGroupEmail,
                        "MANAGER");
                if (response == 204) {
                    _logger.error(() -> "Exception occurred in updateGroup for nativeIdentifier - "
                            + nativeIdentifier);
                    throw new ObjectNotFoundException();
                } else if (response != 200) {
                    int responseCode = response;
                    String error = _urlConnection.getResponseMessage();
                    _logger.error(() -> "In updateGroup for native identifier - "
                            + nativeIdentifier
                            + "HTTP not ended OK. Response Code - "
                            + (responseCode) + " Error - " + error);
                    throw new ConnectorException(
                            "HTTP not ended OK. Response Code - " + response
                                    + " Error - " + error);
                }
            }

            if (isGroupHierarchyUpdated) {
                final IamPolicyService iamPolicyService = new IamPolicyService(this);
                iamPolicyService.provisionResourcePermissions(changes, "group:"+strGroupEmail);
            }
        } catch (IOException e) {
            // IO failures from any request, including the restore request, end up here as a
            // ConnectorException. Changes already applied are not rolled back.
            _logger.error(() -> "IO Exception occurred  in updateGroup for nativeIdentifier - "
                    + nativeIdentifier, e);
            throw new ConnectorException(e);

        }
        // Always Committed when no exception was thrown. Failed resourcePermissions items report
        // their failure on the item itself.
        return res;
    }          //set to true in create account operation
    
    /**
     * Reads the response of the given connection.
     * If the response is not email settings, the method reads the data
     * and returns it as a map.
     * 
     * @return the parsed response, or null for email settings
     * @throws java.io.IOException
     */
    
    private Map setObjectValueMultithreaded(boolean emailValued,HttpURLConnection urlConnection) throws IOException
    {
        Map jsonObject=null;
        BufferedReader bufferedReader = new BufferedReader(new InputStreamReader(urlConnection.getInputStream(), "UTF-8"));
        // For email settings the body is not read here and null is returned.
        if(!emailValued) { 
        _logger.debug(() -> { return "process JSON"; } ); 
        StringBuffer paramBuffer = new StringBuffer();
        String inputLine = "";
        // Reading stops at end of stream or at the first empty line, and lines are joined without
        // separators, so the JSON must come before any blank line.
        while (Util.isNotNullOrEmpty(inputLine = bufferedReader.readLine())) {
            paramBuffer.append(inputLine);
        }
            bufferedReader.close();            
            jsonObject = JsonUtil.toMap(paramBuffer.toString());
            // Both a null and an empty parse result count as no response, unlike setObjectValue,
            // which only rejects null.
            if (Util.isEmpty(jsonObject)) {
                _logger.error(() -> { return "No response received. _object is null in setObjectValueMultithreaded"; } );
                throw new ConnectorException("No response received");
            }
        
       
        }
        
        return jsonObject;
    }
    
    
    /**
     * Reads the response of the current connection.
     * If the response is not email settings, the method reads the data
     * and stores it in the _object and _jsonObject attributes.
     * 
     * @throws java.io.IOException
     */
    private void setObjectValue(boolean emailValued) throws IOException{
      
        _bufferedReader = new BufferedReader(new InputStreamReader(_urlConnection.getInputStream(), "UTF-8"));
        if(!emailValued){
        _logger.debug(() -> { return "process JSON"; } ); 
        StringBuffer paramBuffer = new StringBuffer();
        String inputLine = "";
        // Same rule as the multithreaded reader: input ends at the first empty line.
        while (Util.isNotNullOrEmpty(inputLine = _bufferedReader.readLine())) {
            paramBuffer.append(inputLine);
        }
            _bufferedReader.close();
            _object = null;
            _object = JsonUtil.toMap(paramBuffer.toString());
            // _jsonObject is only updated when parsing succeeded; on a null result the previous
            // _jsonObject stays in place and an exception is thrown.
            if (_object != null) {
                _jsonObject = JsonUtil.toMap(paramBuffer.toString());
            } else {
                _logger.error(() -> { return "No response received. _object is null in setObjectValue"; } );
                throw new ConnectorException("No response received");
            }
        }
      
    }
       
    
    
    /** Method For PrepareObject Map
     * 
     * @param jsonObject
     * @param fetchAdditionalObjectDetail
     * @return map
     * @throws IOException
     * @throws ParserConfigurationException
     * @throws SAXException 
     */
    private Map prepareObjectMap(Map jsonObject, boolean fetchAdditionalObjectDetail) throws IOException, ParserConfigurationException, SAXException {
        // Works on a shallow HashMap copy so top-level keys removed or renamed below do not change
        // the caller's map; nested maps are still shared.
        Map map = new HashMap<>(jsonObject);
        Map nameObject = (Map) map.get("name");
        String primaryEmail = "";
        String userId = "";
        if (nameObject != null) {
            map.remove("name");
            Map name = new HashMap();

            Object familyName = nameObject.get("familyName");
            Object givenName = nameObject.get("givenName");
            Object fullName = nameObject.get("fullName");
            // These become null when the key is absent, but stay empty strings when the record has
            // no name object.
            primaryEmail = map.get("primaryEmail") == null ? null : map.get("primaryEmail").toString();
            userId = map.get("id") == null ? null : map.get("id").toString();
            if (familyName != null) {
                name.put("familyName", familyName);
                map.put("familyName", familyName);
            }
            if (givenName != null) {
                name.put("givenName", givenName);
                map.put("givenName", givenName);
            }
            if (name != null) {
                  map.put("name", JsonUtil.toJson(name));
            }
            if (fullName != null) {
                map.put("fullName", fullName);
            }
        } else {
            _logger.debug(() -> { return "nameObject is null in prepareObjectMap"; } );
        }
     
        String userDetailsToLog = "prepareObjectMap for user - Id: " + userId + ", Email: " + primaryEmail;
        _logger.debug(() -> { return userDetailsToLog; } );
        
        //disabled
        boolean disabled = (boolean) map.get("suspended");
        map.put("*disabled*", disabled);

        //delegates
        List<String> accountSchemaAttributeNames = this.getSchema().getAttributeNames();       

        // Delegates are not looked up while an account is being created.
        if (accountSchemaAttributeNames.contains("delegatedAdmins") && !isCreateAccountOperation) {
			List<String> delegates = getUserDelegates(primaryEmail); 
			if (!Util.isEmpty(delegates)) {
                map.put("delegatedAdmins", delegates);
            }
        }

        //remove aliases if needed
        if (accountSchemaAttributeNames.contains("aliases")) {
            boolean skipAlias=config.getBoolean("isSkipAlias");
            if (skipAlias) {
                map.remove("aliases");
            }
        }

        //groups
        if (accountSchemaAttributeNames.contains("Groups") && fetchAdditionalObjectDetail) {
            List<String> groups = getGroupsAssignedToUser(userId);
            if (!Util.isEmpty(groups)) {
                map.put("Groups", groups);
            }
        }

        //roles
        if (accountSchemaAttributeNames.contains("Roles") && fetchAdditionalObjectDetail) {
            
             _logger.debug(() -> { return "PrepareObjectMap : found attribute - Roles in account schema"; } );
            
             List<String> roles = getUserRoles(userId);
            if (!Util.isEmpty(roles)) {
                map.put("Roles", roles);
            }
        }

        //custom Schema
        if (map.get("customSchemas") != null) {
           Map customSchemaObj = (Map)map.get("customSchemas");
            Map resultCustomSchemas = new HashMap<>();
            List<String> schemaAttributeNames = this.getSchema().getAttributeNames();
            List<String> customSchemaAttributes = new ArrayList<>();
            for (int j = 0; j < schemaAttributeNames.size(); j++) {
                //if attribute is sent by customSchema as it's key
                if (schemaAttributeNames.get(j).startsWith("customSchemas" + _separator)) {
                    customSchemaAttributes.add(schemaAttributeNames.get(j));
                }
            }
            if (!Util.isEmpty(customSchemaAttributes)) {
                resultCustomSchemas = this.getJsonObjectAttributes(customSchemaObj, customSchemaAttributes);
            }
            // The nested customSchemas value is replaced by flat keys; attributes with no value
            // found get no key.
            map.remove("customSchemas");
            map.putAll(resultCustomSchemas);
        }
        
		if (map.get("orgUnitPath") != null) {
			String orgUnitPath = (String) map.get("orgUnitPath");
			map.remove("orgUnitPath");
			if (Util.isNotNullOrEmpty(orgUnitPath)) {
				// The root path "/" becomes the domain name alone; other paths are prefixed, e.g.
				// "example.com" and "/Sales" give "example.com/Sales". With no domain name the
				// path is kept unchanged.
				if (orgUnitPath.equalsIgnoreCase("/") && Util.isNotNullOrEmpty(_domainName)) {
					map.put("orgUnitPath", _domainName);
				} else {
					if (Util.isNotNullOrEmpty(_domainName)) {
						orgUnitPath = _domainName + orgUnitPath;
					}
					map.put("orgUnitPath", orgUnitPath);
				}

			}
		} else {
		_logger.debug(() -> { return "map.get(ATTR_ORGANIZATION_UNIT_PATH) is Null in prepareObjectMap"; } );			
		}
        
        
        jsonArrayToList(map, null);
        // The id is moved to objectID before filterAttributes runs.
        String id = (String) map.get("id");
		map.remove("id");
		map.put("objectID", id);
		map.put("objectType", "user");  
        filterAttributes(map);
        
         _logger.debug(() -> { return "PrepareObjectMap. Resource Object - "+ map; } );
         
        return map;
    }

    /*
    * This will return the attribute data if user has multiple values for an attribute.
    * @param jsonCustomSchemaObj containing list of attribute values.
    * @param customSchemaAttributes containing the list names of attribute.
    * @return Map containing all the attribute names and its values.
     */
    private Map<String, Object> getJsonObjectAttributes(Map jsonCustomSchemaObj, List<String> customSchemaAttributes) throws IOException, ParserConfigurationException {
        _logger.debug(() -> { return "getJsonObjectAttributes: JSONObject: " + jsonCustomSchemaObj + " and custom schema attributes: " + customSchemaAttributes + " with separator: " + _separator; } );
        Map attmap = new HashMap();
        if (jsonCustomSchemaObj != null && customSchemaAttributes.size() > 0) {
            for (int i = 0; i < customSchemaAttributes.size(); i++) {
                Map customSchemaObj = jsonCustomSchemaObj;
                Object valueString = null;
                String attribute = customSchemaAttributes.get(i);
                // The backslash makes a single-character separator such as "." or "|" match
                // literally instead of as a regex operator.
                String[] str = attribute.split("\\" + _separator);
                // Starts at 1 to skip the customSchemas prefix. A Map value descends one level, a
                // List collects each element's "value" field, and a plain value ends the walk. A
                // missing key leaves the walk at the same level for the next part.
                for (int j = 1; j < str.length; j++) {
                    String attrname = str[j];
                    if (customSchemaObj instanceof Map && customSchemaObj.containsKey(attrname) && customSchemaObj.get(attrname) != null) {
                        if (customSchemaObj.get(attrname) instanceof Map) {
                            customSchemaObj = (Map) customSchemaObj.get(attrname);
                        } else if (customSchemaObj.get(attrname) instanceof List) {
                            List multivalued = new ArrayList();
                            List customSchemaArr = (List) customSchemaObj.get(attrname);
                            for (int k = 0; k < customSchemaArr.size(); k++) {
                                // Each list element must be a map whose "value" is a string.
                                Map param = (Map) customSchemaArr.get(k);
                                multivalued.add((String) param.get("value"));
                            }
                            if (!Util.isEmpty(multivalued)) {
                                valueString = multivalued;
                            }
                        } else {
                            valueString = customSchemaObj.get(attrname);
                            break;
                        }
                    }
                }
                if (valueString != null) {
                    attmap.put(attribute, valueString);
                }
            }
        }
        return attmap;
    }
    
    private void aggregateRoles(List<Map<String, Object>> rolesList) {

        for (Map<String, Object> role : rolesList) {

            // rolePrivileges is excluded so that it keeps its original structure.
            Set<String> excludeAttrsLowerCase1 = new HashSet<>();
            excludeAttrsLowerCase1.add("rolePrivileges");
            this.jsonArrayToList(role, excludeAttrsLowerCase1);
            String roleId = (String) role.get("roleId");
            role.remove("roleId");
            role.put("objectID", roleId);
            // Roles are keyed by roleId, so a repeated id replaces the earlier entry.
            _objects.put((String) role.get("objectID"), role);
        }
        _logger.debug(() -> { return "aggregatedRoles : " + _objects; } );
    }
	
	public void loadMembershipDetails(Iterator<Map<String,Object>> details) throws ConnectorException {
		_logger.info(()-> "Initiating group membership loader with membershipOnly flag : " +_loadMembershipOnly);
		List<Callable<Map<String, Object>>> groupMembershipLoaders = new ArrayList<>();
		while(details.hasNext()) {
			groupMembershipLoaders.add(new GroupMembershipLoader(details.next()));
		}
		
		if(null == threadPool) {
			_logger.debug(()-> "Thread Pool Initiated with PoolSize " + _poolSize);
			// Created when none is running and reused by later calls, until initMembership or
			// close() shuts it down. The queue is unbounded, so the pool never grows past
			// _poolSize and _maxPoolSize has no effect.
			threadPool = new ThreadPoolExecutor(_poolSize, _maxPoolSize, _keepAliveTime,
	                				TimeUnit.SECONDS, new LinkedBlockingQueue<>());	
		}
		
		try {
			
			// Exposed through isMultiThreadedEnv() while loaders run; the finally block resets it
			// even when a loader fails.
			this.isMultiThreadedEnv = true;
			// invokeAll blocks until every loader has finished, so each get() below returns at
			// once or throws.
			List<Future<Map<String, Object>>> membershipFutures = threadPool.invokeAll(groupMembershipLoaders);
			for(Future<Map<String, Object>> future : membershipFutures) {
				// The first failed loader ends the loop, and its error fails the aggregation. An
				// interrupt also ends it, and is only logged.
				Map<String, Object> membershipInfo = future.get();
				// Loaders that return null add nothing.
				if(null != membershipInfo) {
					_objects.put((String)membershipInfo.get("objectID"), membershipInfo);
				}
			}
		}catch (InterruptedException e) {
			_logger.error(()-> "InterruptedException Exception occurred  in loadMembershipDetails for thread"+ e);
		} catch (ExecutionException e) {
			_logger.error(()-> "ExecutionException Exception occurred in loadMembershipDetails for thread"+ e);
			throw new ConnectorException("Failed to load group details, Error: " + e.getCause().getMessage(), e.getCause());
		}
		finally {
			this.isMultiThreadedEnv = false;
		}
		_logger.info(()-> "Group membership loading completed with membershipOnly flag : " +_loadMembershipOnly);
	}
	
	private boolean isSkipPreLoadingMemberships() {
		String skip = config.getString("skipPreloadingMemberships");
		_logger.debug(() ->"SkipPreLoadingMemberships: "+skip);
		// Only a case-insensitive "true" skips preloading. A null, empty or any other value means
		// false.
		return Util.isNotNullOrEmpty(skip) ? (skip.equalsIgnoreCase("true") ? Boolean.TRUE : Boolean.FALSE) : false;
	}
      
	private void setItemValue(String attribute, Item  item, List<String> strValues) {
		_logger.debug(()-> "Retrieving value for the attribute "+attribute);
	    if(item.getValue() instanceof String) {
	    	strValues.add((String)item.getValue());
          } 
          else {
	    	// Any value that is not a String is taken to be a List<String>.
	    	strValues.addAll((List<String>) item.getValue());				
		  }		  
	}
	private void merge(List<String> typeAttribs, Map typeAtMap) {
		// An empty map adds nothing, so no "{}" entry is written.
		if(!typeAtMap.isEmpty()) {
			typeAttribs.add(JsonUtil.toJson(typeAtMap));
		}
	}

	public AccessToken generateAccessToken(boolean forceRegenerate, Map<String, String> configOverride) {
		AccessToken token = AccessTokenClientsFactory.getAccessToken(this, forceRegenerate, configOverride);
		// Only a token built without overrides replaces the cached token and type.
		if(Util.isEmpty(configOverride)) {
			_accessToken = token.getToken();
			_tokenType = token.getType();
		}
		return token;	
	}

	public boolean isMultiThreadedEnv() {
		return this.isMultiThreadedEnv;
	}
	
	// Resolves the service class by naming convention: <ObjectType>Service
	@SuppressWarnings("unused")
	private AbstractGCPService getAccountServiceInstance(String objectType){
		try {
			// The service class must have a public constructor that takes a GoogleAppsDirect. Any
			// reflection failure becomes a ConnectorException.
			return (AbstractGCPService)Class.forName("eldevan.connector.gcp.service."+capitalize(objectType)+"Service")
					.getConstructor(GoogleAppsDirect.class).newInstance(this);
		}catch (ClassNotFoundException | InstantiationException | IllegalAccessException | 
				IllegalArgumentException | InvocationTargetException | NoSuchMethodException | SecurityException e) {
			throw new ConnectorException("Unable to create service instance: "+e.getMessage(), e);
		}
	}
	
	private boolean isGCPSupportEnabled() {
		return getConfig().getBoolean("enableGcpSupport");
	}
	
	private boolean isUserDefinedInScope(List<String> scopes) {
		boolean containsUserScope = false;
		if(!Util.isEmpty(scopes)) {
			// A null or empty list gives false. The match ignores case.
			containsUserScope = scopes.stream().anyMatch(scope -> "user".equalsIgnoreCase(scope));
		}	
		
		return  containsUserScope;
	}
	
	public List<String> supportedAccountTypes(){
		List<String> gcpAccountTypes = null;
		if(isGCPSupportEnabled()) {
			gcpAccountTypes = (List<String>)this.getConfig().getAttribute("gcpAccountTypes");
			if(Util.isEmpty(gcpAccountTypes)) {
				gcpAccountTypes = GSuiteConstants.DEFAULT_SUPPORTED_ACCOUNT_TYPES;
			}
		}
		
		// Never returns null. The list is empty when GCP support is off, and the defaults are used
		// when the configured list is empty.
		if(null == gcpAccountTypes) {
			gcpAccountTypes = new ArrayList<String>();
		}
		
		return gcpAccountTypes;
	}
	
	private void preloadRoleAssignments() throws IOException {
		if (getSchema().getAttributeNames().contains("Roles")) {
			_logger.info(() -> "Pre Loading Role assignments");
			statisticsCollector.start(StatisticsCollector.TimerCategory.PRE_AGGREGATION_TIMER);
			roleAssignmentsRead();
			statisticsCollector.stop(StatisticsCollector.TimerCategory.PRE_AGGREGATION_TIMER);
			statisticsCollector.pushPreAggregationStats("ACC_WITH_ROLE",
					(this._roleAssignments != null ? _roleAssignments.size() : 0));
		}
	}
	
	public void preloadGroupMemership() {
		// Runs before the skip check, so it happens even when preloading is skipped.
		setConnectorLogObjectForStats();
		if (isSkipPreLoadingMemberships()) {
			return;
		}
		if (getSchema().getAttributeNames().contains("Groups")) {
			// Loads only once. A map that is already filled is kept.
			if (Util.isEmpty(_groupMembership)) {
				_logger.info(() -> "Pre loading of group membership. Initiating Membership Map preparation");
				_grpAggFlag = true;
				statisticsCollector.start(StatisticsCollector.TimerCategory.PRE_AGGREGATION_TIMER);
				initMembership();
				statisticsCollector.stop(StatisticsCollector.TimerCategory.PRE_AGGREGATION_TIMER);
				statisticsCollector.pushPreAggregationStats("ACC_WITH_GRP",
						(this._groupMembership != null ? _groupMembership.size() : 0));
			}
		}
	}
	
	public List<String> getGroupsAssignedToUser(String user) {
		List<String> grps = null;
		if (getSchema().getAttributeNames().contains("Groups")) {
			// Falls back to a per-user lookup when preloading is skipped or loaded nothing.
			if (isSkipPreLoadingMemberships() || Util.isEmpty(_groupMembership)) {
				try {
					grps = getConnections(user);
				} catch (IOException e) {
					throw new ConnectorException(
							"Failed to retrieve groups assigned to accounts: " + user + ", Error: " + e.getMessage(),
							e);
				}
			} else {
				// Gives null for a user with no entry in the map.
				grps = _groupMembership.get(user);
			}
		}
		// Null when the schema has no "Groups" attribute.
		return grps;
	}

    /**
     * Adds the user to each of the given groups.
     */
    public void assignGroupsToUser(String user, List<String> groups) {
        // An empty group list sends no requests; otherwise one POST is sent for each group, in
        // list order.
        if (!Util.isEmpty(groups))
            for (int j = 0; j < groups.size(); j++)
                manageConnection(user, groups.get(j), "POST");
    }

    private void setConnectorLogObjectForStats() {
        statisticsCollector.setConnectorLogObject(_log);
    }
    /**
     * A Callable to make calls to Group Members api
     */
    private class GroupMembershipLoader implements Callable<Map<String, Object>> {

        private Map<String, Object> groupMap;
        private String email;
        private String nativeID;
        private boolean objectPresent = true;

        public GroupMembershipLoader(Map<String, Object> groupMap) {
            this.groupMap = groupMap;
        }

        @Override
        public Map<String, Object> call() throws Exception {
            Map<String, Object> map = new HashMap<>();
            email = (String) groupMap.get("email");
            _logger.debug(() -> "Getting details for group email - "+email);
            nativeID = (String) groupMap.get("id");
            LoggerUtil.setNativeIdentity(nativeID);
            if (Util.isNullOrEmpty(email)) {
                throw new ConnectorException("Email is null for group");
            }
            // Group details are fetched only when the setting is "Y" (any case) and not loading
            // membership only; if that lookup fails, members are fetched instead.
            if (_groupDetails.equalsIgnoreCase("Y") && !_loadMembershipOnly) {
                try {
                    map = getGroup(email);
                    groupMap.putAll(map);
                } catch (Exception e) {
                    try {
                        if (_getMembers)
                            getMembers(email, groupMap, nativeID);
                    } catch (ObjectNotFoundException obe) {
                        // A missing group skips the member count and objectID steps below, and the
                        // map is returned as it stands.
                        objectPresent = false;
                        _logger.error(() -> "ObjectNotFoundException occurred for email - " + email, obe);
                    }
                }
            }
            if (objectPresent) {
                try {
                    String memberCount = (String) groupMap.get("directMembersCount");
                    // A count of "0" skips the members call; a missing count still calls it. A
                    // non-numeric count throws here and ends in the catch below.
                    if (_getMembers && Util.isNotNullOrEmpty(memberCount)) {
                        if (Integer.parseInt(memberCount) > 0)
                            getMembers(email, groupMap, nativeID);
                    } else if (_getMembers) getMembers(email, groupMap, nativeID);
                    // The paging iterator drops entries without "objectID", so the id must be
                    // moved under that key.
                    groupMap.remove("id");
                    groupMap.put("objectID", nativeID);
                } catch (Exception e) {
                    // A null result is skipped by the paging iterator.
                    groupMap = null;
                    _logger.error(() -> "Exception occurred for email - " + email, e);
                }
            }
            return groupMap;
        }
    }
    private class PagingIterator implements Iterator<Map<String, Object>>
    {
        Map<String, Object> obj = null;
        public PagingIterator(Iterator<Map<String, Object>> it) {
        }

        /* (non-Javadoc)
         * @see java.util.Iterator#hasNext()
         */
        @Override
        public boolean hasNext()
        {
            try {
                // When the current page is used up, the next page is loaded.
                if (!it.hasNext()) {
                    it = IterateNextPage(null);
                }
                boolean hasNext = it.hasNext();
                while (hasNext) {
                    LoggerUtil.unsetNativeIdentity();
                    // hasNext() advances and caches the entry; next() only returns it, so
                    // hasNext() must be called before every next().
                    obj = it.next();
                    // Each entry is removed from the underlying iterator once read.
                    remove();
                    if (obj != null) {
                        if (!Util.isNullOrEmpty((String)obj.get("objectID")))
                        {
                            LoggerUtil.setNativeIdentity((String)obj.get("objectID"));
                            return hasNext;
                        } else {
                            _logger.error(() -> "objectID is Null or Empty");
                            hasNext = it.hasNext();
                        }
                    } else {
                        hasNext = it.hasNext();
                    }
                    if (!hasNext) {
                        it = IterateNextPage(null);
                        hasNext = it.hasNext();
                    }
                }
                return hasNext;
            } catch (Exception e) {
                _logger.error(() -> "Exception occurred ", e);
            }
            throw new ConnectorException("Failed to Aggregate");
        }


        @Override
        public Map<String, Object> next()
        {
            // Returns the entry cached by the last hasNext() call.
            return obj;
        }


        @Override
        public void remove()
        {
            it.remove();
        }
    }

}
