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

	/* CustomerID for Google Service Account (default my_customer) */
	private String _customerID;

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

	/* maxReadRetryCount is the maximum number of read retries */
	private int _maxReadRetryCount;

	/*
	 * _maxReadTimeout is the maximum time period to wait for a response from
	 * server
	 */
	private int _maxReadTimeout;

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

	private int _maxDataTransferStatusRetryCount;

	/* Instance of HttpURLConnection of Java.net */
	private URL _url;
	/**
	 * Being instance fields, these hold only the connection, writer, reader and parsed response of
	 * the most recent request made through this instance.
	 */
	private HttpURLConnection _urlConnection;
	private OutputStreamWriter _outputStreamWriter;
	private BufferedReader _bufferedReader;
	private Object _object;
	private Map _jsonObject;

	/*
	 * _validAccess boolean returns true if all privileges are assigned to
	 * serviceAccount
	 */
	private boolean _validAccess;

	/*
	 * _separator is the separator between customAttributeName and
	 * nestedAttributeName
	 */
	private String _separator;

	/*
	 * log in order to enable logging
	 */
	private static Log _log;

	/*
	 * This _logger if for enabling tracing to a separate logging file for
	 * connector
	 */
	private static ConnectorLogger _logger;

	Iterator<Map<String, Object>> it;

	Filter _filter;

	/*
	 * ThreadPoolExecutor manages the queue running behind the multithreaded
	 * execution It is meant for controlling the execution rate, number of
	 * threads that will run at one point of time
	 */
	ThreadPoolExecutor threadPool;

	/*
	 * Sets the flag to true, if the execution is supposed to be
	 * multithreaded/false otherwise
	 */
	boolean isMultiThreadedEnv;

	/*
	 * _stop is used to manage flow of execution of connector as per available
	 * data records
	 */
	boolean _stop;

	/*
	 * _first is used to determine whether this is the first Record in
	 * iteration/_roleAssignmentId map
	 */
	boolean _first;

	/*
	 * _loadMembershipOnly is used to determine whether to load membership
	 * details for any user or not
	 */
	boolean _loadMembershipOnly;

	/*
	 * _getMembers is used to determine whether to load roleAssignment details
	 * of any user or not
	 */
	boolean _getMembers;

	/* _objects contains map where id act as key and user details act as value */
	private Map<String, Map<String, Object>> _objects;

	/*
	 * _modifiedObjects contains the id which are modified since last aggregation
	 */
	private Set<String> _modifiedObjects;

	/*
	 * _createdObjects contains the id which are created since last aggregation
	 */
	private Set<String> _createdObjects;

	/*
	 * _membershipChangeObjects contains the id which are changed in membership
	 * since last aggregation
	 */
	private Set<String> _membershipChangeObjects;

	/*
	 * _roleAssignmentDeltaChange contains the roleAcssignmentId which are
	 * changed in roleAssignment since last aggregation
	 */
	private Set<String> _roleAssignmentDeltaChange;

	/* _deletedObjects contains the id which are deleted since last aggregation */
	private Set<String> _deletedObjects;

	private Map<String, String> renamedUsers; // old email versus GUID

	private Map<String, Integer> objectWisePageSize;

	private List<String> warningMessages;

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
	 * Being static final with no initializer, this must be assigned exactly once in a static
	 * initializer or the class will not compile.
	 */
	private static final Object ALIAS_TAG;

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
	 * These pool settings are static, so every connector instance in the JVM shares them, and the
	 * last value assigned applies to all of them.
	 */
	private static int _poolSize;

	private static int _maxPoolSize;

	private static int _keepAliveTime;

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

	/**
	 * Static, so the configured character set is shared by every instance rather than held per
	 * connector.
	 */
	private static String _specialCharacters;

	private boolean isCreateAccountOperation;

}
