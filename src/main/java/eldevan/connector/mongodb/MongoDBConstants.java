/*
 * Holds the MongoDB connector's shared constants: REST path segments, JSON field names, schema
 * attribute labels paired with the source fields they map from, paging markers and configuration
 * keys. There is no state or logic. Each value is a compile-time constant, so Java inlines it into
 * the classes that use it, and those classes must be recompiled when a value changes.
 */
package eldevan.connector.mongodb;

/**
 * Constants used in MongoDB Connector
 */
public class MongoDBConstants {

	/**
	 * This is the only numeric constant here. Appended to ITEMS_PER_PAGE it would give the
	 * fragment itemsPerPage=100.
	 */
	public static final int DEFAULT_PAGE_SIZE = 100;

	/**
	 * Constant Organizaiton prefix
	 */
	public static final String DEFAULT_TEST_CONN_ROOT_PATH = "orgs";
	/**
	 * ORG_ID, ORG_NAME, PROJECT_ID and PROJECT_NAME share the values "id" and "name" but are
	 * separate constants, so editing one leaves the others unchanged.
	 */
	public static final String ORG_ID = "id";
	public static final String ORG_NAME = "name";
	public static final String ATTR_PROJECT_NAME = "projectName";
	public static final String OBJECT_TYPE_ACCOUNT = "account";
	/**
	 * This is the HTTP "Too Many Requests" status, held as a string rather than an int.
	 */
	public static final String ERROR_CODE_429 = "429";
	public static final String RATE_LIMITED = "RATE_LIMITED";
	/**
	 * These two hold the names of configuration attributes, not the retry count or the delay
	 * themselves.
	 */
	public static final String RATE_LIMIT_MAX_RETRY_COUNT = "rateLimitMaxRetryCount";
	public static final String RATE_LIMIT_RETRY_AFTER_MINUTE = "rateLimitRetryAfterMinute";
	public static final String OBJECT_TYPE_ROLE = "role";

	/** Constant group/project prefix */
	public static final String GET_ALL_PROJECTS_ENDPOINT = "groups";
	public static final String PROJECT_ID = "id";
	public static final String PROJECT_NAME = "name";
	/**
	 * In JSONPath this selects the results field under the document root; GET_OBJECT_ROOT_PATH
	 * selects the root itself.
	 */
	public static final String DEFAULT_ROOT_PATH = "$.results";

	/** Iterate-related constants */
	public static final String DATABASE_USERS_ENDPOINT = "databaseUsers";

	/** Schema account attribute mapping */
	public static final String SCHEMA_ATTRIBUTE_MAPPING_DATABASE_NAME = "databaseName";
	/**
	 * Each mapping value below is a source field name, and the matching SCHEMA_ATTRIBUTE_*
	 * constant further down is its display label.
	 */
	public static final String SCHEMA_ATTRIBUTE_MAPPING_GROUP_ID = "groupId";
	public static final String SCHEMA_ATTRIBUTE_MAPPING_LABELS = "labels";
	public static final String SCHEMA_ATTRIBUTE_MAPPING_LDAP_AUTH_TYPE = "ldapAuthType";
	public static final String SCHEMA_ATTRIBUTE_MAPPING_USER_NAME = "username";
	public static final String SCHEMA_ATTRIBUTE_MAPPING_X509_TYPE = "x509Type";
	public static final String SCHEMA_ATTRIBUTE_MAPPING_ROLES = "roles";
	public static final String SCHEMA_ATTRIBUTE_MAPPING_DELETE_AFTER_DATE = "deleteAfterDate";

	/** Schema account attributes */
	public static final String SCHEMA_ATTRIBUTE_DATABASE_NAME = "Database Name";
	/**
	 * Unlike the other labels, the group id label is identical to its mapping key, "groupId".
	 */
	public static final String SCHEMA_ATTRIBUTE_GROUP_ID = "groupId";
	public static final String SCHEMA_ATTRIBUTE_LABELS = "Labels";
	public static final String SCHEMA_ATTRIBUTE_LDAP_AUTH_TYPE = "LDAP Auth Type";
	public static final String SCHEMA_ATTRIBUTE_USER_NAME = "Username";
	public static final String SCHEMA_ATTRIBUTE_X509_TYPE = "X509 Type";
	public static final String SCHEMA_ATTRIBUTE_ROLES = "Roles";
	/**
	 * The native identity and display name labels have no mapping constant in the block above.
	 */
	public static final String SCHEMA_ATTRIBUTE_NATIVE_IDENTITY = "Native Identity";
	public static final String SCHEMA_ATTRIBUTE_DISPLAY_NAME = "Display Name";
	public static final String SCHEMA_ATTRIBUTE_DELETE_AFTER_DATE = "Delete After Date";
	public static final String SCHEMA_ATTRIBUTE_ROLE_NAME = "Role Name";

	/** Schema Entitlement attribute mapping */
	public static final String SCHEMA_ATTRIBUTE_MAPPING_INHERITEDROLES = "inheritedRoles";
	public static final String SCHEMA_ATTRIBUTE_MAPPING_ACTIONS = "actions";	

	/** Custom Role related constants */
	public static final String CUSTOM_ROLE_ENDPOINT = "customDBRoles/roles";
	/**
	 * This has the same value, "Role Name", as SCHEMA_ATTRIBUTE_ROLE_NAME, so schema lookups
	 * through either constant resolve alike.
	 */
	public static final String SCHEMA_ATTRIBUTE_ROLENAME = "Role Name";
   	public static final String SCHEMA_ATTRIBUTE_INHERITEDROLES = "Inherited Roles";
   	public static final String SCHEMA_ATTRIBUTE_ACTIONS = "Actions";
   	public static final String ROLE_NAME = "roleName";
   	public static final String COLLECTION_NAME = "collectionName";
   	/**
   	 * This is a single literal dollar sign, which String.split would read as a regex end anchor
   	 * unless it is quoted.
   	 */
   	public static final String MONGO_ROLE_NAME_SEPARATER = "$";

	// Response next page constant
	public static final String DOT = ".";
	public static final String AT_THE_RATE = "@";
	public static final String NEXT_PAGE = "\"rel\": \"next\"";
	/**
	 * Both spacings of the same JSON fragment are kept, because a plain text search for one
	 * spelling does not match the other.
	 */
	public static final String NEXT_PAGE_WITHOUT_SPACE = "\"rel\":\"next\"";
	public static final String ITEMS_PER_PAGE = "itemsPerPage=";
	/**
	 * Like ITEMS_PER_PAGE, this ends in "=" so that a number can be appended directly.
	 */
	public static final String URL_PAGE_NUMER = "pageNum=";
	public static final String RELATION_TAG = "rel";
	public static final String NEXT = "next";
	public static final String HREF = "href";
	public static final String ADMIN_DATABASE = "admin";
	/**
	 * In MongoDB, users who authenticate externally, such as through LDAP or X.509, belong to the
	 * $external database.
	 */
	public static final String EXTERNAL_DATABASE = "$external";
	public static final String USERNAME_NOT_FOUND = "USERNAME_NOT_FOUND";
	public static final String GET_OBJECT_ROOT_PATH = "$";

	/** Constants related to create */
	public static final String ATTR_PASSWORD = "password";
	public static final String PASSWORD = "Password";
	public static final String UPDATE = "UPDATE";

	/**
	 * These are configuration key names whose values hold project lists.
	 */
	public static final String INCLUDED_PROJECT_NAMES = "includeProjectList";
	public static final String EXCLUDED_PROJECT_NAMES = "excludeProjectList";



	public static final String MONGO_ORGANIZATION_ROLES = "MongoOrganisationRoles";
	public static final String MONGO_PROJECT_ROLES = "MongoProjectRoles";

	/** Atlas CloudUser associated lable mapping*/
	public static final String ATLAS_SCHEMA_ATTRIBUTE_MAPPING_USER_NAME  = "username";
	public static final String ATLAS_SCHEMA_ATTRIBUTE_MAPPING_MOBILE_NUMBER  = "mobileNumber";
	public static final String ATLAS_SCHEMA_ATTRIBUTE_MAPPING_FIRST_NAME  = "firstName";
	public static final String ATLAS_SCHEMA_ATTRIBUTE_MAPPING_LAST_NAME  = "lastName";
	/**
	 * The native id maps from "id" and is labelled "Id"; the other Atlas labels are spaced
	 * title-case forms of their mapping keys.
	 */
	public static final String ATLAS_SCHEMA_ATTRIBUTE_MAPPING_NATIVE_ID = "id";
	public static final String ATLAS_SCHEMA_ATTRIBUTE_MAPPING_EMAIL  = "emailAddress";
	public static final String ATLAS_SCHEMA_ATTRIBUTE_MAPPING_COUNTRY  = "country";
	public static final String ATLAS_SCHEMA_ATTRIBUTE_MAPPING_ROLES  = "roles";

	/** Atlas Cloud User associated lables */
	public static final String ATLAS_SCHEMA_ATTRIBUTE_USER_NAME  = "Username";
	public static final String ATLAS_SCHEMA_ATTRIBUTE_MOBILE_NUMBER  = "Mobile Number";
	public static final String ATLAS_SCHEMA_ATTRIBUTE_FIRST_NAME  = "First Name";
	public static final String ATLAS_SCHEMA_ATTRIBUTE_LAST_NAME  = "Last Name";
	public static final String ATLAS_SCHEMA_ATTRIBUTE_NATIVE_ID = "Id";
	public static final String ATLAS_SCHEMA_ATTRIBUTE_EMAIL  = "Email Address";
	public static final String ATLAS_SCHEMA_ATTRIBUTE_COUNTRY  = "Country";
	public static final String ATLAS_SCHEMA_ATTRIBUTE_ROLES  = "Roles";
	public static final String ATLAS_SCHEMA_ATTRIBUTE_DISPLAY_NAME = "Display Name";

	public static final String USERS = "users";
	public static final String ATLAS_ORG_ID = "orgId";
	public static final String INVALID_USER_ID = "INVALID_USER_ID";
	public static final String API_KEYS = "apiKeys";
	public static final String ORG_ROLE = "orgRole";
	public static final String PROJECT_ROLE = "projectRole";
	public static final String ATLAS_KEY = "atlas";

}
