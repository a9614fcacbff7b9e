/*
 * Holds shared constants for a connector that calls HCM and FSCM REST services: configuration key
 * names, endpoint paths, query fragments, JSON path expressions, schema attribute display names
 * and SCIM bulk request keys. Every member is a public static final String or int, so each is a
 * compile-time constant copied into any class that reads it, and changing a value means
 * recompiling those readers. The class declares no methods and keeps no state.
 */
package eldevan.connector.oracleerp;

public class OracleERPCloudConstants {

	/**
	 * The CONFIG_ constants are key names for configuration entries, not the values themselves;
	 * they mix styles such as camelCase and snake_case, so each must be copied exactly, case
	 * included.
	 */
	public static final String CONFIG_BASE_URL = "url";

	public static final String CONFIG_USERNAME = "username";

	public static final String CONFIG_PASSWORD = "password";

	public static final String CONFIG_PAGE_SIZE = "pageSize";
	
	public static final String CONFIG_CONN_TIMEOUT = "connTimeout";
	
	public static final String CONFIG_USER_FILTER = "accounts_filter";
	
	public static final String CONFIG_ROLE_FILTER = "roles_filter";
	
	public static final String CONFIG_DATA_ACCESS_DELIMITER = "data_access_delimiter";
	
	public static final String CONFIG_REST_FRAMEWORK_VERSION = "REST_framework_version";
	
	public static final String CONFIG_DATA_ACCESS_USERS_LIMIT = "data_access_users_limit";
	
	public static final String CONFIG_DATA_ACCESS_RETRY_ERROR_MESSAGE = "data_access_retry_error";
	
	public static final String CONFIG_DELETE_USER_ACCOUNT = "enableDeleteUserAccount";
	
	/**
	 * Fallback text paired by name with CONFIG_DATA_ACCESS_RETRY_ERROR_MESSAGE.
	 */
	public static final String DATA_ACCESS_DEFAULT_RETRY_ERROR_MESSAGE = "Your browser sent a request that this server could not understand";

	public static final String GET_VERSION_URL_PATH = "/hcmRestApi/resources/latest";

	public static final String GET_SCIM_USERS_URL_PATH = "/hcmRestApi/scim/Users";

	public static final String GET_SCIM_ROLES_URL_PATH = "/hcmRestApi/scim/Roles";

	/**
	 * The query string already starts with '?' and ends in 'Userrf=', so a user name appended
	 * directly completes the finder, giving '...;Userrf=u1'. Any further parameter then joins with
	 * AND, not QUESTION.
	 */
	public static final String GET_OBJECT_DATA_ACCESS_URL_PATH = "/fscmRestApi/resources/latest/dataSecurities?onlyData=true&q=ActiveFlag=true&finder=ManageDataAccessRF;Userrf=";

	/**
	 * This path also already contains '?', so paging parameters are added with AND, e.g.
	 * '...ActiveFlag=true&limit=100&offset=0' from LIMIT_CLAUSE, OFFSET_QUERY_PARAM, EQUAL and
	 * DEFAULT_PAGE_SIZE.
	 */
	public static final String GET_DATA_ACCESS_URL_PATH = "/fscmRestApi/resources/latest/dataSecurities?onlyData=true&q=ActiveFlag=true";

	/**
	 * Begins with '?', so it fits only a path that has no query yet, such as the SCIM Users or
	 * Roles paths, not the dataSecurities paths above.
	 */
	public static final String FILTER_QUERY_PARAM = "?filter=";

	public static final String DEFAULT_COUNT_QUERY_PARAM = "count=1";

	public static final String QUESTION = "?";

	public static final String AND = "&";

	public static final String PLUS = "+";

	public static final String EQUAL = "=";

	public static final String SLASH = "/";

	/**
	 * Offset paging counts from zero: with a page size of 100, the third page starts at offset
	 * 200.
	 */
	public static final int DEFAULT_OFFSET = 0;

	/**
	 * SCIM startIndex counts from one, so the same third page of 100 starts at startIndex 201, one
	 * more than the matching offset.
	 */
	public static final int DEFAULT_START_INDEX = 1;

	public static final String ROOT_PATH_ITEM = "items";

	public static final String LIMIT_CLAUSE = "limit";

	public static final String OFFSET_QUERY_PARAM = "offset";

	public static final String COUNT_QUERY_PARAM = "count";

	public static final String START_INDEX_QUERY_PARAM = "startIndex";

	public static final String ROOT_PATH_RESOURCES = "Resources";

	public static final String ATTR_VERSION = "version";

	/**
	 * An int, unlike the String key CONFIG_PAGE_SIZE.
	 */
	public static final int DEFAULT_PAGE_SIZE = 100;

	public static final String OBJECT_TYPE_ACCOUNT = "account";

	/**
	 * HTTP 503 is the standard Service Unavailable status.
	 */
	public static final int ERROR_CODE_503 = 503;

	public static final String RATE_LIMITED = "RATE_LIMITED";

	public static final String RATE_LIMIT_MAX_RETRY_COUNT = "rateLimitMaxRetryCount";

	public static final String RATE_LIMIT_RETRY_AFTER_MINUTE = "rateLimitRetryAfterMinute";

	public static final String OBJECT_TYPE_ROLE = "role";

	public static final String GROUPS = "groups";

	public static final String ID = "id";

	public static final String NAME = "name";

	/**
	 * A JSON path rooted at '$'; GET_OBJECT_ROOT_PATH below is the bare root and selects the whole
	 * document instead of its results member.
	 */
	public static final String DEFAULT_ROOT_PATH = "$.results";

	public static final String ROLE_NAME = "roleName";

	public static final String DEFAULT_DATA_ACCESS_DELIMITER = "$";

	/**
	 * Stored as a String, not a number, so it can be compared with text read from configuration
	 * without parsing.
	 */
	public static final String DEFAULT_REST_FRAMEWORK_VERSION = "2";

	public static final String DOT = ".";

	public static final String AT_THE_RATE = "@";

	public static final String USERNAME_NOT_FOUND = "USERNAME_NOT_FOUND";

	public static final String GET_OBJECT_ROOT_PATH = "$";

	public static final String ATTR_PASSWORD = "password";

	public static final String PASSWORD = "Password";

	public static final String UPDATE = "UPDATE";

	public static final String SCHEMA_ATTRIBUTE_ID = "ID";

	public static final String SCHEMA_ATTRIBUTE_DISPLAY_NAME = "Display Name";

	public static final String SCHEMA_ATTRIBUTE_EMAIL = "Email";

	public static final String SCHEMA_ATTRIBUTE_USER_NAME = "User Name";

	public static final String SCHEMA_ATTRIBUTE_STATUS = "Status";

	public static final String SCHEMA_ATTRIBUTE_FIRSTNAME = "First Name";

	public static final String SCHEMA_ATTRIBUTE_LASTNAME = "Last Name";

	public static final String SCHEMA_ATTRIBUTE_LAST_MODIFIED_DATE = "Last Modified Date";

	public static final String SCHEMA_ATTRIBUTE_CREATED_DATE = "Created Date";

	public static final String SCHEMA_ATTRIBUTE_USER_CATEGORY = "User Category";

	public static final String SCHEMA_ATTRIBUTE_MANAGER = "Manager";

	public static final String SCHEMA_ATTRIBUTE_ACCOUNT_TYPE = "Account Type";

	public static final String SCHEMA_ATTRIBUTE_PERSON_NUMBER = "Person Number";

	public static final String SCHEMA_ATTRIBUTE_BUSINESS_UNIT = "Business Unit";

	public static final String SCHEMA_ATTRIBUTE_DEPARTMENT = "Department";

	public static final String SCHEMA_ATTRIBUTE_JOB = "Job";

	public static final String SCHEMA_ATTRIBUTE_ROLES = "Roles";
	
	public static final String SCHEMA_ATTRIBUTE_DATA_ACCESS = "Data Access";
	
	public static final String SCHEMA_ATTRIBUTE_DESCRIPTION = "Description";
	
	public static final String SCHEMA_ATTRIBUTE_CATEGORY = "Category";
	
	public static final String SCHEMA_ATTRIBUTE_ROLENAME = "Name";
	
	public static final String USER_ROLE_NAMES = "Role Names";
	
	public static final String SCHEMA_ATTRIBUTE_MAPPING_ID = "id";

	public static final String SCHEMA_ATTRIBUTE_MAPPING_DISPLAY_NAME = "displayName";

	/**
	 * The [0] index reads only the first entry of the emails array; any further addresses are
	 * ignored by this path.
	 */
	public static final String SCHEMA_ATTRIBUTE_MAPPING_EMAIL = "emails.[0].value";

	public static final String SCHEMA_ATTRIBUTE_MAPPING_USER_NAME = "userName";

	public static final String SCHEMA_ATTRIBUTE_MAPPING_STATUS = "active";

	public static final String SCHEMA_ATTRIBUTE_MAPPING_FIRSTNAME = "name.givenName";

	public static final String SCHEMA_ATTRIBUTE_MAPPING_LASTNAME = "name.familyName";

	public static final String SCHEMA_ATTRIBUTE_MAPPING_LAST_MODIFIED_DATE = "meta.lastModified";

	public static final String SCHEMA_ATTRIBUTE_MAPPING_CREATED_DATE = "meta.created";

	/**
	 * Bracket notation is needed because the extension URN contains colons and the dot in '2.0',
	 * which dotted path syntax would split into separate steps; the mapping paths below prefix the
	 * same bracketed key.
	 */
	public static final String SCIM_SCHEMAS_EXTENSION_FOR_FA_USER = "['urn:scim:schemas:extension:fa:2.0:faUser']";

	public static final String SCHEMA_ATTRIBUTE_MAPPING_USER_CATEGORY = "['urn:scim:schemas:extension:fa:2.0:faUser'].userCategory";

	public static final String SCHEMA_ATTRIBUTE_MAPPING_MANAGER = "['urn:scim:schemas:extension:fa:2.0:faUser'].workerInformation.manager";

	public static final String SCHEMA_ATTRIBUTE_MAPPING_ACCOUNT_TYPE = "['urn:scim:schemas:extension:fa:2.0:faUser'].accountType";

	public static final String SCHEMA_ATTRIBUTE_MAPPING_PERSON_NUMBER = "['urn:scim:schemas:extension:fa:2.0:faUser'].workerInformation.personNumber";

	public static final String SCHEMA_ATTRIBUTE_MAPPING_BUSINESS_UNIT = "['urn:scim:schemas:extension:fa:2.0:faUser'].workerInformation.businessUnit";

	public static final String SCHEMA_ATTRIBUTE_MAPPING_DEPARTMENT = "['urn:scim:schemas:extension:fa:2.0:faUser'].workerInformation.department";

	public static final String SCHEMA_ATTRIBUTE_MAPPING_JOB = "['urn:scim:schemas:extension:fa:2.0:faUser'].workerInformation.job";

	/**
	 * The [*] wildcard matches every element of roles, so this path yields a list of ids, one per
	 * assigned role, and an empty list when roles is empty.
	 */
	public static final String SCHEMA_ATTRIBUTE_MAPPING_ROLES = "roles.[*].id";

	public static final String SCHEMA_ATTRIBUTE_MAPPING_ROLE_DISPLAY_NAME = "roles.[*].displayName";
	
	public static final String SCHEMA_ATTRIBUTE_MAPPING_ATTRIBUTE_DESCRIPTION = "description";

	public static final String SCHEMA_ATTRIBUTE_MAPPING_ATTRIBUTE_CATEGORY = "category";

	public static final String SCHEMA_ATTRIBUTE_MAPPING_ATTRIBUTE_ROLENAME = "name";
	
	public static final String USER_ROLE_DATA_ASSIGNMENT_ID = "UserRoleDataAssignmentId";
	
	/**
	 * The bare dataSecurities resource, with none of the query that GET_DATA_ACCESS_URL_PATH adds.
	 */
	public static final String DATA_ACCESS_API_URL = "/fscmRestApi/resources/latest/dataSecurities";
	
	public static final String SECURITY_CONTEXT_VALUE3 = "SecurityContextValue3";
	
	public static final String SECURITY_CONTEXT_VALUE2 = "SecurityContextValue2";
	
	public static final String SECURITY_CONTEXT_VALUE = "SecurityContextValue";
	
	public static final String SECURITY_CONTEXT = "SecurityContext";

	public static final String DATA_ACCESS_ROLERF = "RoleNameCr";

	public static final String DATA_ACCESS_USERRF = "UserName";

	public static final String DATA_ACCESS_ACTIVE_FLAG = "ActiveFlag";
	
	public static final String POST_BULK_API = "/hcmRestApi/scim/Bulk";
	
	public static final String ERP_SCHEMAS = "schemas";
	
	public static final String ERP_USERNAME = "userName";
	
	public static final String ERP_PASSWORD = "password";
	
	public static final String ERP_USERCATEGORY = "userCategory";
	
	public static final String ERP_NAME = "name";
	
	public static final String ERP_FIRSTNAME = "givenName";
	
	public static final String ERP_LASTNAME = "familyName";
	
	public static final String ERP_EMAIL = "emails";
	
	public static final String ERP_ID = "id";
	
	public static final String ERP_MEMBERS = "members";
	
	public static final String ERP_OPERATION = "Operations";
	
	/**
	 * Flat key names, paired with the nested paths 'status.code' and 'status.description' further
	 * down that reach the same values inside a status object.
	 */
	public static final String ERP_ATTRIBUTE_MAPPING_OPERATION_STATUS_CODE = "statusCode";
	
	public static final String ERP_ATTRIBUTE_MAPPING_OPERATION_STATUS_DESCRIPTION = "statusDescription";
	
	public static final String ERP_ATTRIBUTE_MAPPING_OPERATION_STATUS_BULKID = "bulkId";
	
	/**
	 * Holds the same text as ERP_OPERATION, so the two change independently only if one is edited.
	 */
	public static final String ERP_ATTRIBUTE_MAPPING_OPERATION = "Operations";
	
	public static final String ERP_ATTRIBUTE_OPERATION_STATUS_CODE = "status.code";
	
	public static final String ERP_ATTRIBUTE_OPERATION_STATUS_DESCRIPTION = "status.description";
	
	public static final String ERP_ATTRIBUTE_OPERATION_STATUS_BULKID = "bulkId";	
	
	/**
	 * Selects each element of the top-level Operations array, one match per bulk operation in a
	 * response.
	 */
	public static final String ERP_ATTRIBUTE_OPERATION = "$.Operations[*]";
	
	/**
	 * Core SCIM user schema URN; SCHEMAS_EXTENSION_FA_USER below is the same extension URN as
	 * inside the bracketed mapping paths, without brackets or quotes.
	 */
	public static final String SCHEMAS_CORE_USER = "urn:scim:schemas:core:2.0:User";
	
	public static final String SCHEMAS_EXTENSION_FA_USER = "urn:scim:schemas:extension:fa:2.0:faUser";
	
	public static final String USER_CATEGORY_DEFAULT = "Default";
	
	public static final String VALUE = "value";
	
	public static final String ADD = "ADD";
	
	public static final String REMOVE = "REMOVE";
	
	public static final String METHOD = "method";
	
	public static final String HTTP_PATH = "path";
	
	/**
	 * Slashes at both ends let an id be appended directly, e.g. '/Roles/' plus 'r1' gives
	 * '/Roles/r1'.
	 */
	public static final String ROLES_PATH = "/Roles/";
	
	public static final String BULK_ID = "bulkId";
	
	public static final String DATA = "data";
	
	public static final String MEMBERS = "members";
	
	public static final String OPERATION = "operation";
	
	/**
	 * HTTP 204 is the standard No Content status, so a response with this code carries no body to
	 * parse.
	 */
	public static final int HTTP_BULK_SUCCESS = 204;
	
	public static final String ENABLE_OPERATION = "enable";
	
	public static final String DISABLE_OPERATION = "disable";
	
}
