/*
 * Collects the fixed strings the connector shares: OAuth 2.0 and JWT parameter names,
 * configuration keys, user and entitlement attribute names, SOQL fragments, XPath expressions for
 * reading SOAP replies, and SOAP envelope pieces for building requests. Every member is a
 * compile-time String constant except the two entitlement lists, which are the only values that
 * can change at runtime. Requests are built by nesting the prefix and suffix pairs and filling the
 * {0} templates, and the XPath constants read the matching responses. Several names share one
 * value, so any code that compares by value or uses these as map keys cannot tell those names
 * apart.
 */
package branobex.connector.salesforce;

import java.util.Arrays;
import java.util.List;

/**
 * Holds only static members and a private constructor; because the constructor is private, no
 * outside class can extend it, so the protected members are in practice reachable only from this
 * package.
 */
public class ForceConstants {
    public static final String OAUTH2_PARAM_PARTNER = "partner";
    public static final String OAUTH2_PARAM_ACCESS_TOKEN = "access_token";
    /**
     * SSL_PROTOCOL is a key name, not a protocol; TLSV1_1 and TLS_PROTOCOL are standard JSSE
     * protocol names of the kind accepted by SSLContext.getInstance.
     */
    public static final String SSL_PROTOCOL = "SSL_PROTOCOL_VERSION";
    public static final String TLSV1_1 = "TLSv1.1";
    public static final String TLS_PROTOCOL = "TLSv1.2";

    // The OAuth 2.0 token endpoint
    public static final String OAUTH2_TOKEN_URL = "https://login.salesforce.com/services/oauth2/token";
    public static final String OAUTH2_PARAM_GRANT_TYPE = "grant_type";
    public static final String OAUTH2_PARAM_CLIENT_ID = "client_id";
    public static final String OAUTH2_PARAM_CLIENT_SECRET = "client_secret";
    public static final String OAUTH2_PARAM_USERNAME = "username";
    public static final String OAUTH2_PARAM_PASSWORD = "password";
    public static final String OAUTH2_PARAM_REFRESH_TOKEN = "refresh_token";
    public static final String OAUTH2_PARAM_ID = "id";
    public static final String OAUTH2_PARAM_URLS = "urls";
    /**
     * OAUTH2_PARAM_PASSWORD is a parameter name and this is the grant_type value for the password
     * flow, yet both are the string password, so they compare equal.
     */
    public static final String OAUTH2_PARAM_VALUE_GRANT_TYPE_PASSWORD = "password";
    public static final String OAUTH2_PARAM_GRANT_TYPE_JWT = "jwt";
    /**
     * Three different JWT labels exist: OAUTH2_PARAM_GRANT_TYPE_JWT holds jwt, GRANT_TYPE_JWT
     * holds JWT_BEARER, and this URN is the standard OAuth grant_type value for the JWT bearer
     * flow; JWT_GRANT_BEARER repeats this URN exactly.
     */
    public static final String JWT_BEARER = "urn:ietf:params:oauth:grant-type:jwt-bearer";
    public static final String OAUTH_TYPE = "auth_type";

    public static final String OAUTH2 = "OAuth2";
    /**
     * Same string as OAUTH2_PARAM_REFRESH_TOKEN: the parameter name and the grant_type value for a
     * refresh are both refresh_token.
     */
    public static final String OAUTH2_PARAM_VALUE_GRANT_TYPE_REFRESH_TOKEN = "refresh_token";
    public static final String CUSTOM_TIMEOUT = "customTimeOut";
    /**
     * Equal to CONFIG_URL, so both names read the same configuration key.
     */
    public static final String URL = "url";

    public static final String CONTENT_TYPE = "Content-Type";
    public final static String CONTENT_TYPE_TEXT_XML = "text/xml";
    public static final String SOAP_ACTION = "SOAPAction";
    public static final String CONFIG_CLIENT_ID = "clientId";
    public static final String CONFIG_REFRESH_TOKEN = "refreshToken";
    public static final String CONFIG_CLIENT_SECRET = "clientSecret";
    public static final String CONNECTOR_VERSION = "version";
    public static final String ATT_COMMUNITY_NICKNAME = "CommunityNickname";
    public static final String ATT_USERNAME = "Username";
    public static final String ATT_PASSWORD = "password";
    /**
     * Equal to MAP_KEY_ID, and ATT_USER_TYPE below equals ENDPOINT_TYPE_USER, so each pair is
     * interchangeable in lookups.
     */
    public static final String ATT_USER_ID = "Id";
    public static final String ATT_TYPE = "type";
    public static final String ATT_ISFROZEN = "IsFrozen";
    public static final String ATT_USER_ROLEID = "UserRoleId";
    public static final String ATT_PERMISSION_FLAGS = "PermissionFlags";
    /**
     * These match what Class.toString returns for Boolean and String, so
     * String.valueOf(value.getClass()) can be compared with them to detect a value's type.
     */
    public static final String BOOLEAN_CLASS_STR = "class java.lang.Boolean";
    public static final String STRING_CLASS_STR = "class java.lang.String";
    public static final String CONFIG_ISSUER = "issuer";
    public static final String CONFIG_SUBJECT = "subject";
    public static final String ATT_PROFILE_NAME = "ProfileName";
    public static final String ATT_PROFILE_ID = "ProfileId";
    public static final String ATT_USER_LICENSE = "UserLicense";
    public static final String ATT_USER_ROLENAME = "UserRoleName";
    public static final String ATT_USER_TYPE = "User";
    /**
     * Dotted SOQL relationship paths: the part before the dot follows a lookup to a related
     * record, and the part after names a field on it, as Profile.UserLicense.Name follows two
     * lookups.
     */
    public static final String SOQL_ATT_PROFILE_ID = "Profile.Id";
    public static final String SOQL_ATT_USERROLE_ID = "UserRole.Id";
    public static final String SOQL_ATT_PROFILE_NAME = "Profile.Name";
    public static final String SOQL_ATT_PROFILE_USERLICENSE_NAME = "Profile.UserLicense.Name";
    public static final String SOQL_ATT_USERROLE_NAME = "UserRole.Name";
    public static final String SOQL_TABLE_USERROLE = "UserRole";
    public static final String SOQL_TABLE_GROUP = "Group";
    public static final String SOQL_TABLE_PERMISSIONSET = "PermissionSet";
    public static final String SOQL_TABLE_PERMISSIONSETGROUP = "PermissionSetGroup";
    public static final String SOQL_TABLE_MANAGED_PACKAGE = "PackageLicense";
    public static final String SOQL_TABLE_PERMISSIONSETGROUPLICENSE = "PermissionSetLicense";
    public static final String SOQL_ATT_USERLICENSEID = "UserLicenseId";
    public static final String SOQL_ATT_USERLICENSE_NAME = "UserLicense.Name";
    /**
     * Parenthesized child subquery that can sit in a SELECT field list and returns the
     * PermissionSetLicenseId of each related license assignment.
     */
    public static final String SOQL_QUERY_PERMISSION_SET_LICENSE = "(SELECT PermissionSetLicenseId FROM PermissionSetLicenseAssignments)";
    public static final String ATT_PROFILE = "Profile";
    public static final String ATT_PUBLIC_GROUPS = "PublicGroups";
    public static final String ATT_PUBLIC_GROUP = "PublicGroup";
    public static final String ATT_NAME = "Name";
    public static final String ATT_GROUP = "Group";
    public static final String ATT_PERMISSION = "Permission";
    public static final String ATT_QUEUE_NAMES = "QueueNames";
    public static final String ATT_PERMISSION_SET = "PermissionSet";
    public static final String ATT_PERMISSION_SET_GROUP = "PermissionSetGroup";
    public static final String ATT_PERMISSIONSET_GROUP_ID = "permissionSetGroupId";
    public static final String ATT_PERMISSIONSET_LICENSE_ID = "PermissionSetLicenseId";
    public static final String ATT_MANAGED_PACKAGE = "ManagedPackage";
    public static final String ATT_USER_PACKAGE_LICENSE = "UserPackageLicense";
    public static final String ATT_PACKAGE_LICENSE_ID = "PackageLicenseId";
    public static final String USERID = "UserId";
    public static final String ASSIGNEEID = "AssigneeId";
    public static final String ATT_PERMISSIONSET_ASSIGNMENT = "PermissionSetAssignment";
    public static final String ATT_PERMISSIONSET_LICENSE_ASSIGNMENT = "PermissionSetLicenseAssign";
    public static final String ATT_ROLE="Role";
    public static final String USER_ROLE="UserRole";
    public static final String CONFIG_IS_OAUTH2_ENABLED = "isOAuth2ConfigEnabled";
    public static final String CONFIG_URL = "url";
    public static final String CONFIG_ISACTIVE = "isActive";
    public static final String CONFIG_SEARCHSTRING_USER="SearchStringForUser";
    public static final String CONFIG_SEARCHSTRING_PROFILE="SearchStringForProfile";
    public static final String CONFIG_SEARCHSTRING_PERMISSIONSET="SearchStringForPermissionSet";
    public static final String CONFIG_SEARCHSTRING_PERMISSIONSET_GROUP="SearchStringForPermissionSetGroup";
    public static final String CONFIG_SEARCHSTRING_MANAGED_PACKAGE="SearchStringForManagedPackage";
    public static final String CONFIG_SEARCHSTRING_PERMISSIONSET_LICENSE="SearchStringForPermissionSetLicense";
    public static final String CONFIG_SEARCHSTRING_ROLE="SearchStringForRole";
    public static final String CONFIG_SEARCHSTRING_GROUP="SearchStringForGroup";
    public static final String DISABLE_GET_OBJECT_AFTER_CREATE="disableGetObject";
    public static final String EXCLUDE_FROZEN="excludeFrozen";
    /**
     * A complete query over UserLogin returning UserId and IsFrozen per row, so frozen state is
     * read separately from the user records themselves.
     */
    public static final String SELECT_FROZEN_QRY="SELECT UserId, IsFrozen FROM UserLogin";
    public static final String CONFIG_STUB_VERSION = "Stub_Version";
    public final static String CONFIG_DEFAULT_STUB_VERSION = "48.0";
    public static final String SESSION_ID = "sessionId";
    /**
     * A whole clause including the keyword; SOQL keywords are case-insensitive, so lowercase where
     * is accepted, and it keeps only permission sets not owned by a profile.
     */
    public static final String PERMISSIONSET_QRY="where IsOwnedByProfile=false";
    public static final String SERVER_URL = "serverUrl";
    /**
     * Absolute path to the SOAP fault; the soapenv prefix must be bound to the envelope namespace
     * in the evaluator's namespace context, and XPATH_FAULT_STRING is then evaluated relative to
     * the fault node found here.
     */
    public static final String SOAP_FAULT_ROOT_PATH = "//soapenv:Envelope/soapenv:Body/soapenv:Fault";
    public static final String XPATH_FAULT_STRING = "faultstring/text()";
    public static final String ERROR_MESSAGE = "errorMessage";
    public final static String BOOLEAN_ISACTIVE = "IsActive";
    public static final String MAP_KEY_ID = "Id";
    public static final String MAP_KEY_VALUE = "Value";
    public static final String MAP_KEY_PERMISSION_SET_GROUP_ID="PermissionSetGroupId";
    public final static String ROOT_PATH = "rootPath";
    public final static String QUERY_BATCH_SIZE = "queryBatchSize";
    public final static String BATCH_SIZE = "batchSize";

    /**
     * Field names of a query result; they line up with XPATH_DONE, XPATH_QUERY_LOCATOR,
     * XPATH_RECORDS and XPATH_SIZE, and a locator value fits the QUERY_LOCATOR template inside a
     * queryMore request.
     */
    public final static String DONE = "done";
    public final static String QUERYLOCATOR = "queryLocator";
    public final static String RECORD = "records";
    public final static String SIZE = "size";
    public static final String INVALID_SESSION_ID="INVALID_SESSION_ID";

    /**
     * XPATH_RESULT finds every result element anywhere in the reply, while the paths below have no
     * leading slash and are evaluated against each result node; the tempns1 prefix needs a
     * namespace binding in the evaluator.
     */
    public final static String XPATH_RESULT = "//tempns1:result";
    public final static String XPATH_STATUS_CODE = "tempns1:errors/tempns1:statusCode";
    public final static String XPATH_FIELDS = "tempns1:errors/tempns1:fields";
    public final static String XPATH_MESSAGE = "tempns1:errors/tempns1:message";
    public final static String XPATH_SUCCESS = "tempns1:success";
    public final static String XPATH_ID = "tempns1:id";
    public final static String XPATH_DONE = "tempns1:done";
    public final static String XPATH_QUERY_LOCATOR= "tempns1:queryLocator";
    public final static String XPATH_RECORDS= "tempns1:records";
    public final static String XPATH_SIZE= "tempns1:size";

    /**
     * Pieces for assembling SOQL conditions: SOQL_ATT_PROFILE_ID + EQUALS_TO + SINGLE_QUOTES + x +
     * SINGLE_QUOTES gives Profile.Id='x', and the braces wrap a list such as an IN set.
     */
    public final static String OPENING_BRACES="(";
    public final static String CLOSING_BRACES=")";
    public final static String SINGLE_QUOTES="'";
    public final static String EQUALS_TO="=";
    public final static String PERMISSIONS_PREFIX="Permissions";
    /**
     * A standalone clause with its own where, unlike GROUP_TYPE_FILTER, which starts with AND and
     * cannot begin a clause.
     */
    public final static String PUBLICGROUP_QRY="where Group.Type='Regular'";
    public final static String ATT_PERMISSION_SET_LICENSE = "PermissionSetLicense";
    public final static String CON_SALESFORCE_V2 = "CON_SALESFORCE_V2";
    public final static String FORCE_CONNECTOR_V1 = "ForceConnectorV1";
    public final static String FORCE_CONNECTOR_V2 = "ForceConnectorV2";
    public static final String ATTR_DIRECT_PERMISSIONS = "directPermissions";
    /**
     * Leading and trailing spaces let these be appended directly after an existing condition:
     * WHERE UserId='x' plus GROUP_TYPE_FILTER gives WHERE UserId='x' AND Group.Type='Regular' with
     * the next token still separated.
     */
    public final static String GROUP_TYPE_FILTER = " AND Group.Type='Regular' ";
    public final static String QUEUE_TYPE_FILTER = " AND Group.Type='Queue' ";
    public final static String GROUP_TYPE_REGULAR = "Regular";
    public final static String GROUP_TYPE_QUEUE = "Queue";
    public final static String ADD_REMOVE_ROLE_REQ_COUNT = "AddRemoveRoleReqCount";
    public final static String STATUS_CODE = "errors_statusCode";
    public final static String ERROR_FIELDS = "errors_fields";
    public final static String SUCCESS = "success";
    /**
     * Arrays.asList gives a fixed-size list: add or remove throws UnsupportedOperationException,
     * while set still replaces elements in place; this list includes Role but not
     * PermissionSetLicense.
     */
    protected static final List<String> ATTR_ENTITLEMENTS = Arrays.asList(ATT_PUBLIC_GROUPS, ATT_QUEUE_NAMES,
            ATT_PERMISSION_SET, ATT_ROLE, ATT_PERMISSION_SET_GROUP, ATT_MANAGED_PACKAGE);
    /**
     * Differs from ATTR_ENTITLEMENTS by holding PermissionSetLicense instead of Role; both lists
     * have six entries, and order here is not the same as in the other list.
     */
    protected static final List<String> ATTR_PROVISION_ENTITLEMENTS = Arrays.asList(ATT_PERMISSION_SET,
            ATT_PERMISSION_SET_GROUP, ATT_PUBLIC_GROUPS, ATT_QUEUE_NAMES, ATT_PERMISSION_SET_LICENSE, ATT_MANAGED_PACKAGE);

    public static final String CONFIG_OAUTH2_TOKEN_URL = "OAuth2TokenURL";
    public static final String SESSION_ENABLED = "sessionEnabled";
    /**
     * Endpoint type labels; the last three group types equal ATT_PERMISSION_SET_GROUP,
     * ATT_MANAGED_PACKAGE and ATT_PERMISSION_SET_LICENSE, and ENDPOINT_TYPE_USER equals
     * ATT_USER_TYPE.
     */
    protected final static String ENDPOINT_TYPE_PERMISSION_SET = "permissionSet";
    protected final static String ENDPOINT_TYPE_MANAGED_PACKAGE = "managedPackage";
    protected final static String ENDPOINT_TYPE_FROZEN_USER = "frozenUser";
    protected final static String ENDPOINT_TYPE_USER = "User";
    protected final static String ENDPOINT_TYPE_GROUPS_AND_QUEUES = "GroupsAndQueue";
    protected final static String ENDPOINT_TYPE_GROUP_PERMISSION_SET = "groupPermissionSet";
    protected final static String ENDPOINT_TYPE_GROUP_PROFILE = "groupProfile";
    protected final static String ENDPOINT_TYPE_GROUP_ROLE = "groupRole";
    protected final static String ENDPOINT_TYPE_GROUP_PUBLIC_GROUP = "groupPublicGroup";
    protected final static String ENDPOINT_TYPE_GROUP_PERMISSIONSET_GROUP = "PermissionSetGroup";
    protected final static String ENDPOINT_TYPE_GROUP_MANAGED_PACKAGE = "ManagedPackage";
    protected final static String ENDPOINT_TYPE_GROUP_PERMISSIONSET_LICENSE = "PermissionSetLicense";
    protected static final String ENDPOINT_TYPE_GET_PROFILE = "Profile";
    protected final static String ENDPOINT_TYPE_EXISTING_USER = "ExistingUser";
    /**
     * Declares the soapenv, urn and urn1 prefixes that all later fragments rely on; a request
     * nests as envelope prefix, header prefix and suffix, body prefix, an operation prefix, its
     * filled templates, then the operation, body and envelope suffixes.
     */
    public static final String SOAP_ENVELOPE_PREFIX = "<soapenv:Envelope xmlns:soapenv=\"http://schemas.xmlsoap.org/soap/envelope/\" xmlns:urn=\"urn:partner.soap.sforce.com\" xmlns:urn1=\"urn:sobject.partner.soap.sforce.com\">\r\n";
    public static final String SOAP_HEADER_PREFIX = "<soapenv:Header>\r\n";
    public static final String SOAP_HEADER_SUFFIX = "</soapenv:Header>\r\n";
    public static final String SOAP_ENVELOPE_BODY_PREFIX = "<soapenv:Body>\r\n";
    public static final String SOAP_ENVELOPE_BODY_SUFFIX = "</soapenv:Body>\r\n";
    public static final String LOGIN_PREFIX = "<urn:login>\r\n";
    public static final String LOGIN_SUFFIX = "</urn:login>\r\n";
    public static final String QUERY_PREFIX = "<urn:query>\r\n";
    public static final String QUERY_SUFFIX = "</urn:query>\r\n";
    public static final String QUERY_MORE_PREFIX = "<urn:queryMore>\r\n";
    public static final String QUERY_MORE_SUFFIX = "</urn:queryMore>\r\n";
    public static final String QUERY_OPTIONS_PREFIX = "<urn:QueryOptions>\r\n";
    public static final String QUERY_OPTIONS_SUFFIX = "</urn:QueryOptions>\r\n";
    public static final String DESCRIBE_SO_OBJECT_PREFIX = "<urn:describeSObject>\r\n";
    public static final String DESCRIBE_SO_OBJECT_SUFFIX = "</urn:describeSObject>\r\n";
    /**
     * Session and email headers go between SOAP_HEADER_PREFIX and SOAP_HEADER_SUFFIX, with
     * SESSION_ID_STRING filled inside the session header.
     */
    public static final String SESSION_HEADER_PREFIX = "<urn:SessionHeader>\r\n";
    public static final String SESSION_HEADER_SUFFIX = "</urn:SessionHeader>\r\n";
    public static final String EMAIL_HEADER_PREFIX = "<urn:EmailHeader>\r\n";
    public static final String EMAIL_HEADER_SUFFIX = "</urn:EmailHeader>\r\n";
    public static final String SOBJECT_PREFIX = "<urn:sObjects>\r\n";
    public static final String SOBJECT_SUFFIX = "</urn:sObjects>\r\n";
    public static final String CREATE_PREFIX = "<urn:create>\r\n";
    public static final String CREATE_SUFFIX = "</urn:create>\r\n";
    public static final String DELETE_PREFIX = "<urn:delete>\r\n";
    public static final String DELETE_SUFFIX = "</urn:delete>\r\n";
    public static final String RETRIEVE_PREFIX = "<urn:retrieve>\r\n";
    public static final String RETRIEVE_SUFFIX = "</urn:retrieve>\r\n";
    public static final String UPDATE_PREFIX = "<urn:update>\r\n";
    public static final String UPDATE_SUFFIX = "</urn:update>\r\n";
    public static final String SET_PASSWORD_PREFIX = "<urn:setPassword>\r\n";
    public static final String SET_PASSWORD_SUFFIX = "</urn:setPassword>\r\n";
    public static final String RESET_PASSWORD_PREFIX = "<urn:resetPassword>\r\n";
    public static final String RESET_PASSWORD_SUFFIX = "</urn:resetPassword>\r\n";
    /**
     * Each template from here to TRIGGER_USER_EMAIL has a single {0} slot where one value is
     * substituted as element text.
     */
    public static final String SESSION_ID_STRING = "<urn:sessionId>{0}</urn:sessionId>\r\n";
    public static final String BATCH_SIZE_STRING = "<urn:batchSize>{0}</urn:batchSize>\r\n";
    public static final String QUERY_STRING = "<urn:queryString>{0}</urn:queryString>\r\n";
    public static final String USERNAME = "<urn:username>{0}</urn:username>\r\n";
    public static final String PASSWORD = "<urn:password>{0}</urn:password>\r\n";
    public static final String USER_ID = "<urn:userId>{0}</urn:userId>\r\n";
    public static final String QUERY_LOCATOR = "<urn:queryLocator>{0}</urn:queryLocator>\r\n";
    public static final String FIELDLIST = "<urn:fieldList>{0}</urn:fieldList>\r\n";
    public static final String SO_OBJECT_TYPE = "<urn:sObjectType>{0}</urn:sObjectType>\r\n";
    /**
     * These three use the urn1 prefix for fields of an sObject element, while the other templates
     * use urn for operation arguments.
     */
    public static final String TYPE = "<urn1:type>{0}</urn1:type>\r\n";
    public static final String FIELDS_TO_NULL = "<urn1:fieldsToNull>{0}</urn1:fieldsToNull>\r\n";
    public static final String ID = "<urn1:Id>{0}</urn1:Id>\r\n";
    public static final String TRIGGER_AUTO_RESPONSE_EMAIL = "<urn:triggerAutoResponseEmail>{0}</urn:triggerAutoResponseEmail>\r\n";
    public static final String TRIGGER_OTHER_EMAIL = "<urn:triggerOtherEmail>{0}</urn:triggerOtherEmail>\r\n";
    public static final String TRIGGER_USER_EMAIL = "<urn:triggerUserEmail>{0}</urn:triggerUserEmail>\r\n";
    /**
     * The only SOAP fragment with no trailing CRLF, since it closes the document.
     */
    public static final String SOAP_ENVELOPE_SUFFIX = "</soapenv:Envelope>";
    public static final String ENDPOINT_TYPE_QUERY_RESULT = "QueryResult";
    /**
     * Configuration keys for the JWT bearer flow, read alongside CONFIG_ISSUER and CONFIG_SUBJECT.
     */
    public static final String JWT_AUDIENCE = "audience";
    public static final String JWT_EXPIRATION_TIME = "expirationTime";
    public static final String JWT_TOKEN_URL = "tokenUrl";
    public static final String JWT_PRIVATE_KEY = "private_key";
    public static final String JWT_PRIVATE_KEY_PASSWORD = "privateKeyPassword";
    public static final String GRANT_TYPE_JWT = "JWT_BEARER";
    /**
     * Values for the JWT header fields named by ALG and TYP, giving a header of alg RS256 and typ
     * JWT.
     */
    public static final String RS_256 = "RS256";
    public static final String ALG = "alg";
    public static final String TYP = "typ";
    public static final String JWT = "JWT";
    /**
     * Registered JWT claim names; both take NumericDate values, seconds since the Unix epoch.
     */
    public static final String JWT_ISSUED_AT = "iat";
    public static final String JWT_NOT_BEFORE = "nbf";
    public static final String JWT_GRANT_BEARER = "urn:ietf:params:oauth:grant-type:jwt-bearer";
    public static final String JWT_ASSERTION = "assertion";
    public static final String USER_INFO_URL = "https://login.salesforce.com/services/oauth2/userinfo";
    public static final String ADDITIONAL_JWT_PAYLOAD = "additionalJwtPayload";
    public static final String ADDITIONAL_JWT_HEADER = "additionalJwtHeader";
    /**
     * A named token to replace in a URL, separate from the numbered {0} slots in the SOAP
     * templates.
     */
    public static final String URL_VERSION = "{version}";
    public static final String WHERE = "WHERE";
    public static final String ATTR_IS_DEVELOPMENT_MODE = "isDevelopmentMode";

    // Constants holder; not meant to be instantiated
    private ForceConstants() {
    }
}
