package eldevan.connector.servicenow;

import connector.common.logging.ConnectorLogger;
import java.util.List;
import java.util.Map;
import java.util.Set;

import eldevan.AbstractConnector;

public class ServiceNowConnector extends AbstractConnector {

    private static ConnectorLogger log = ConnectorLogger.getLogger(ServiceNowConnector.class);

    private String _url;
    private String _username;
    private String _password;
    private String _authType;
    private String _clientId;
    private String _clientSecret;

    private ServiceNowRestClient snowClient;
    /**
     * Each map is keyed by one identifier and lists the identifiers linked to it through the
     * matching relationship table.
     */
    private Map<String, List<String>> userHasRoles;
    private Map<String, List<String>> userHasGroups;
    private Map<String, List<String>> groupHasRoles;
    private Map<String, List<String>> roleHasRoles;

    private Set<String> connectionModifiedUsers;
    private Set<String> connectionRemovedUsers;

    private boolean isTestConnection;
    private boolean _manageRolesForGroups;
    private String _accessToken;
    private String _refreshToken;
    private String _tokenType;
    private String _accessTokenExpiresIn;
    private String _accessTokenCreateTime;
    private Map<String, String> _restEndPointMap;
    private String _serviceNowTableAPIVersion;
    private String _serviceNowImportSetAPIVersion;
    private String _serviceNowContextUrl;
    private String _serviceNowTableApi;
    private Map<String, String> _requestParamMap;
    private String _sysparmDisplayValue;
    private String _sysparmFields;
    private String _sysparmView;
    private Integer _offset;
    private Integer _pageSize;
    private String _sysparmExcludeReferenceLink;
    private String _accountFilter;
    private String _groupFilter;
    private String _roleFilter;
    private boolean _manageInheritedRole;

    private String aggregationStartTime;
    private boolean isAddGroupRoleFailed;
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
    /**
     * The slashes line up for plain concatenation. This default, then "v2", then "/table/", then
     * "sys_user" gives "/api/now/v2/table/sys_user" with no doubled or missing slash.
     */
    public static final String SERVICENOW_DEFAULT_CONTEXT_URL = "/api/now/";

    public static final String SERVICENOW_PAGE_SIZE = "pageSize";
    public static final Integer SERVICENOW_DEFAULT_PAGE_SIZE = 1000;

    public static final String SERVICENOW_AUTH_TYPE = "authtype";
    public static final String SERVICENOW_REFRESH_TOKEN = "refreshToken";
    public static final String SERVICENOW_CLIENT_ID = "clientId";
    public static final String SERVICENOW_CLIENT_SECRET = "clientSecret";
    public static final String SERVICENOW_MANAGE_ROLES_FOR_GROUPS = "ManageRolesforGroup";
    public static final String SERVICENOW_MANAGE_INHERITED_ROLE = "manageInheritedRole";
    public static final String SERVICENOW_VERSION = "serviceNowVersion";

    public static final String SESSION_POOL_SIZE = "sessionPoolSize";
    public static final String SESSION_RETRY_COUNTER = "sessionRetryCounter";

    public static final String SERVICENOW_ACCOUNT_FILTER = "accountFilterAttribute";
    public static final String SERVICENOW_GROUP_FILTER = "groupFilterAttribute";
    public static final String SERVICENOW_ROLE_FILTER = "roleFilterAttribute";

    /**
     * Bounds for pageSize. The default of 1000 lies inside the range 1 to 10000.
     */
    public static final int MIN_PAGE_SIZE = 1;
    public static final int MAX_PAGE_SIZE = 10000;

    /**
     * Lower bounds for the session pool size and the retry count.
     */
    public static final int MIN_SESSION_POOL_SIZE = 10;
    public static final int MIN_SESSION_RETRY_COUNTER = 10;

    public static final String USE_SYS_ID_REFERENCE = "useSysIdReference";

    public static final String OBJECT_TYPE_ROLE = "role";

    public int sessionPoolSize;
    public int sessionRetryCount;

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
    /**
     * Standard OAuth 2.0 parameter and response names, so they must be sent exactly as spelled.
     * Under OAuth 2.0, "expires_in" is a lifetime in seconds, not a clock time.
     */
    public static final String OAUTH_ACCESS_TOKEN_EXPIRE_TIME = "expires_in";

    // End point names
    public static final String ENDPOINT_MAP = "restEndPointMap";
    /**
     * Standard ServiceNow table names. sys_user_grmember links users to groups, and
     * sys_user_role_contains links a role to the roles it contains.
     */
    public static final String ENDPOINT_SYS_USER = "sys_user";
    public static final String ENDPOINT_SYS_USER_GROUP = "sys_user_group";
    public static final String ENDPOINT_SYS_USER_HAS_GROUP = "sys_user_grmember";
    public static final String ENDPOINT_SYS_USER_ROLE = "sys_user_role";
    public static final String ENDPOINT_SYS_USER_HAS_ROLE = "sys_user_has_role";
    public static final String ENDPOINT_SYS_USER_ROLE_CONTAINS = "sys_user_role_contains";
    public static final String ENDPOINT_SYS_GROUP_HAS_ROLE = "sys_group_has_role";
    public static final String ENDPOINT_SYS_AUDIT_DELETE = "sys_audit_delete";

    /**
     * Import set tables. Each name ending in "_d" pairs with the same name without that suffix.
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

    public static final String ENDPOINT_OAUTH = "oauth_token";
    /**
     * ServiceNow's OAuth token path, used when no oauth_token entry is configured in
     * restEndPointMap.
     */
    public static final String ENDPOINT_DEFAULT_OAUTH = "/oauth_token.do";

    // constants
    public static final String SPACE = " ";
    public static final String SLASH = "/";
    public static final String COMMA = ",";
    public static final String FALSE = "false";
    public static final String TRUE = "true";
    public static final String UTF8 = "UTF-8";
    /**
     * Pattern letters are case-sensitive. "MM" is month and "mm" is minutes, and "HH" is the
     * 24-hour clock, so 2:05 pm formats as 14:05:00.
     */
    private static final String DATE_FORMAT = "yyyy-MM-dd";
    private static final String TIME_FORMAT = "HH:mm:ss";
    public static final String DOT = ".";

    // Query Parameters
    public static final String AND = "^";
    public static final String OR = "^OR";
    public static final String OR_FILTER = "^NQ";
    public static final String EQUAL = "=";
    public static final String GREATER = ">";

    // ServiceNow request param names
    public static final String URL_REQUEST_PARAM_MAP = "requestParamMap";
    public static final String URL_SYSPARAM_QUERY = "sysparm_query";
    public static final String URL_SYSPARAM_DISPLAY_VALUE = "sysparm_display_value";
    /**
     * When true, reference fields come back without their "link" entry.
     */
    public static final String URL_SYSPARAM_EXCLUDE_REF_LINK = "sysparm_exclude_reference_link";
    public static final String URL_SYSPARAM_FIELDS = "sysparm_fields";
    public static final String URL_SYSPARAM_LIMIT = "sysparm_limit";
    public static final String URL_SYSPARAM_VIEW = "sysparm_view";
    /**
     * Paging uses sysparm_limit and sysparm_offset together. With a page size of 1000, the second
     * page starts at offset 1000 and the third at 2000.
     */
    public static final String URL_SYSPARAM_OFFSET = "sysparm_offset";
    public static final String URL_SYSPARAM_UPDATED_ON = "sys_updated_on";
    /**
     * Asks ServiceNow to leave the paging Link header out of the response.
     */
    public static final String URL_SYSPARM_SUPPRESS_PAGINATION_HEADER = "sysparm_suppress_pagination_header";
    public static final String URL_TABLENAME = "tablename";

    // Rest API related constants
    public static final String REQUEST_HEADER_ACCEPT = "Accept";
    public static final String REQUEST_HEADER_CONTENT_TYPE = "Content-Type";
    public static final String HEADER_VALUE_ACCEPT = "application/json";
    public static final String REQUEST_HEADER_AUTHORIZATION = "Authorization";
    /**
     * Per the bearer-token scheme, the header value is this word, a single space, then the access
     * token, as in "Bearer abc123".
     */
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
     * These are dot-walked field names. "role.name" reads the name field of the record that the
     * role reference points to.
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
    public static final String ATTR_USER_PASSWORD = "*password*";
    public static final String ATTR_PREEXPIRE = "preExpire";
    public static final String ATTR_PASSWORD_NEED_RESET = "password_needs_reset";

    public static final String ATTR_IGNORE = "ignored";

    //json attribute
    public static final String JSON_ATTR_VALUE = "value";
    /**
     * When sysparm_display_value is "all", each field comes back as an object holding both a
     * "value" and a "display_value" entry instead of a single string.
     */
    public static final String JSON_ATTR_DISPLAY_VALUE = "display_value";
    public static final String JSON_ATTR_ALL = "all";
    public static final String JSON_ATTR_USER = "user";
    public static final String JSON_ATTR_GROUP = "group";
    public static final String JSON_ATTR_ROLE = "role";
    public static final String JSON_ATTR_CONTENT = "content";
    private static final String DETAIL = "detail";
    private static final String DETAIL_MESSAGE = "Records matching query not found. Check query parameter or offset parameter";
    private static final String NO_RECORD_FOUND = "No Record found";

    // Delta Aggregation
    public static final String CONFIG_DELTA_AGGREGATION = "deltaAggregation";
    public static final String CONFIG_LAST_AGGREGATION_DATE_TIME = "lastAggrgationDateTime";

    //Use Import Set API to Delete
    public static final String USE_IMPORT_SET_API_IN_DELETE = "useImportSetApiInDelete";

    public static final String XML_PAYLOAD = "payload";

    private static final String INCOMPLETE = "incomplete";
    private static final String FINAL_UPDATE = "finalUpdate";
    private static final String UNIVERSAL_TIME_COORDINATED = "UTC";

}
