/*
 * Holds the shared string constants for the web services connector. They cover endpoint map keys,
 * rule input and output keys, authentication method names, operation names, HTTP methods and
 * headers, and two regular expressions. XmlRequestBuilder uses DEFAULT_PLACEHOLDER and the body
 * keys to rewrite an XML request body. Several names share one string value, so either name reads
 * or writes the same map entry.
 */
package branobex.connector.webservices;

/**
 * Fields declared in an interface are implicitly public static final, so each one is a
 * compile-time constant that callers can reach without an instance.
 */
public interface WebServicesConstants {

    /**
     * Placeholder tokens are wrapped in this character on both sides; for key "id",
     * XmlRequestBuilder removes the token "$id$".
     */
    String DEFAULT_PLACEHOLDER = "$";

    /**
     * Prefix of a placeholder that names an application value, followed by that value's name.
     */
    String APPLICATION_PLACEHOLDER = "$application.";

    String ATTR_KEY = "KEY";

    String ATTR_VALUE = "VALUE";

    String LOCK_STATUS_ATTR = "lockStatus";

    String ENABLE_STATUS_ATTR = "enableStatus";

    String EQUAL_SEPERATOR = "=";

    String SPACE_SEPERATOR = " ";

    String ATTR_TRUE = "true";

    String ATTR_OPERATION_TYPE = "operationType";

    String ATTR_SEQUENCE_NUMBER_FOR_ENDPOINT = "sequenceNumberForEndpoint";

    /**
     * Same string as ATTR_UNIQUE_NAME_FOR_ENDPOINT, so both constants address one entry.
     */
    String ATTR_UNIQUE_NAME = "uniqueNameForEndPoint";

    String ATTR_CONTEXT_URL = "contextUrl";

    String ATT_CUSTOM_AUTH_URL = "customAuthUrl";

    String ATTR_HTTP_METHOD_TYPE = "httpMethodType";

    String ATTR_HEADER = "header";

    String ATTR_BODY = "body";

    String ATTR_BODY_FORM_DATA = "bodyFormData";

    /*End point map key constants*/
    String ATTR_RES_MAP_OBJ = "resMappingObj";

    /**
     * Same string as ATTR_RESPONSE_CODE.
     */
    String ATTR_RES_CODE = "responseCode";

    String ATTR_ROOT_PATH = "rootPath";

    /**
     * Same string as ATTR_JSONBODY; XmlRequestBuilder keeps XML body text under this key as well,
     * so the entry holds the raw body whatever its format.
     */
    String ATTR_JSON_BODY = "jsonBody";

    String ATTR_BEFORE_RULE = "beforeRule";

    String ATTR_AFTER_RULE = "afterRule";

    String ATTR_STATUS = "status";

    /**
     * Same key as ATTR_BODYFORMAT; its value is compared with ATTR_BODY_FORMAT_RAW or
     * ATTR_FORM_DATA_TYPE.
     */
    String ATTR_BODY_FORMAT = "bodyFormat";

    String ATTR_BODY_FORMAT_RAW = "raw";

    String ATTR_PAGINATION_STEPS = "paginationSteps";

    String ATTR_PAGINATION_INITIAL_OFFSET = "pagingInitialOffset";

    String ATTR_PAGINATION_SIZE = "pagingSize";

    String ATTR_XPATH_NAMESPACES = "xpathNamespaces";

    String ATTR_CLIENT_CERTIFICATE = "clientCertificate";

    String ATTR_CLIENT_KEY_SPEC = "clientKeySpec";

    /**
     * Same string as PLACEHOLDER_ACCESSTOKEN.
     */
    String ATTR_ACCESSTOKEN = "accesstoken";

    String ATTR_IS_QUOTES_ENABLED = "isQuotesEnabled";

    /*End point map key constants end*/


    String ATTR_AUTHLOGIN_METHOD = "authenticationMethod";

    String ATTR_OPERATION_PARAMETER = "connectionParameters";

    String ATTR_RESPONSE_CODE = "responseCode";

    String ATTR_UNIQUE_NAME_FOR_ENDPOINT = "uniqueNameForEndPoint";

    String ATTR_ACCOUNT = "account";

    String ATTR_GROUP = "group";

    String ATTR_BASE_URL = "genericWebServiceBaseUrl";

    String ATTR_BODYFORMAT = "bodyFormat";

    String ATTR_JSONBODY = "jsonBody";

    /**
     * XmlRequestBuilder throws a ConnectorException when the body format equals this value,
     * because form data is rejected for XML requests.
     */
    String ATTR_FORM_DATA_TYPE = "formData";

    String ATTR_URL = "url";

    String ATTR_USERNAME = "username";

    String ATTR_PASSWORD = "password";

    String ATTR_TIMEOUT = "timeoutInSeconds";

    String ATTR_OAUTH_TOKEN_INFO = "oauth_token_info";

    String ATTR_POSSIBLE_HTTP_ERRORS = "possibleHttpErrors";

    String ATTR_ENCRYPTED = "encrypted";

    String ATTR_ENCRYPTED_VALUES = "encryptedValues";

    String ATTR_RESOURCE_OWNER_USERNAME = "resourceOwnerUsername";

    String ATTR_RESOURCE_OWNER_PASSWORD = "resourceOwnerPassword";

    String ATTR_IS_DEVELOPMENT_MODE = "isDevelopmentMode";

    String ATTR_CUSTOM_AUTH_TOKEN_INFO = "custom_auth_token_info";

    String ATTR_DISABLE_COOKIES = "disableCookies";

    /* Partition related constants*/

    String ATTR_PARTITIONS = "partitions";

    String ATTR_PARTITION_NAME = "name";

    String ATTR_PARTITION_SIZE = "size";

    String ATTR_PARTITION_OBJ_TYPE = "objectType";

    /**
     * Resolves to "account" through ATTR_ACCOUNT, so renaming that value also changes the default
     * partition object type.
     */
    String ATTR_PARTITION_OBJ_DEFAULT = ATTR_ACCOUNT;

    /*Partition related constants end*/

    String ATTR_VERSION_1 = "v1";

    String ATTR_VERSION_2 = "v2";

    String THROTTLE_ENABLED = "throttleEnabled";

    String ATTR_THROW_BEFORE_AFTER_RULE_EXCEPTION = "throwBeforeAfterRuleException";

    String ATTR_THROW_PROV_BEFORE_RULE_EXCEPTION = "throwProvBeforeRuleException";

    String ATTR_THROW_PROV_AFTER_RULE_EXCEPTION = "throwProvAfterRuleException";

    /*  Input details for Rules */
    String RULE_ACCOUNTLIST_KEY = "data";

    /**
     * Same string as ATTR_APPLICATION.
     */
    String RULE_INPUT_APP_KEY = "application";

    String RULE_INPUT_RESTCLIENT_KEY = "restClient";

    String RULE_INPUT_REQMAP_ENDPOINT = "requestEndPoint";

    String RULE_INPUT_RESPONSE_PARSED_KEY = "processedResponseObject";

    String RULE_INPUT_LOGGER_KEY = "log";

    String RULE_INPUT_RESPONSE_RAW_KEY = "rawResponseObject";

    String RULE_INPUT_OLDRESOBJ_KEY = "oldResponseMap";

    String RULE_OUTPUT_UPDATED_ENDPOINT = "updatedEndPoint";

    String RULE_OUTPUT_CONNECTORSTATEMAP = "connectorStateMap";

    String RULE_INPUT_PROVISIONING_PLAN = "provisioningPlan";

    /**
     * Same string as ATTR_PARTITION.
     */
    String RULE_PARTITION_KEY = "partition";

    /* Input details for rules end here*/

    /* Constants for global variable*/
    String ATTR_APPLICATION = "application";

    String ATTR_RESPONSE = "response";

    String ATTR_GETOBJECT = "getobject";

    String ATTR_PLAN = "plan";

    String ATTR_AUTHENTICATE = "authenticate";

    String ATTR_PARTITION = "partition";

    String PLACEHOLDER_ACCESSTOKEN = "accesstoken";

    String VALUE_BASIC_LOGIN = "BasicLogin";

    String VALUE_OAUTH_LOGIN = "OAuth2Login";

    /**
     * The value is "OAuthLogin", which differs from VALUE_OAUTH_LOGIN ("OAuth2Login"), so the two
     * methods are told apart only by this exact text.
     */
    String VALUE_API_TOKEN = "OAuthLogin";

    /**
     * The value contains a space, so a comparison must use the full text "No Auth".
     */
    String VALUE_NO_AUTHENTICATION = "No Auth";

    String VALUE_CLIENT_CERTIFICATE_LOGIN = "ClientCertificate";

    /* Misc Constants Constants End*/

    /* Other Constants */
    String TRANSIENT_VALUES_MAP_KEY = "transientValues";

    String TRANSIENT_VALUES_HAS_MORE = "hasMore";

    String IDENTIFIER_NATIVEIDENTITY = "nativeIdentity";


    String IDENTIFIER_PLAN_NATIVEIDENTITY = "planNativeIdentity";

    String CREATE_ACCOUNT_WITH_ENTITLEMENT_REQUEST = "createAccountWithEntReq";

    String ADD_REMOVE_ENTITLEMENT_IN_SINGLE_REQUEST = "addRemoveEntInSingleReq";

    String IS_GET_OBJECT_REQUIRED_FOR_PTA = "isGetObjectRequiredForPTA";

    String ENABLE_HAS_MORE = "enableHasMore";

    String UPDATE_ATTRIBUTES_WITH_CHANGE_PASSWORD = "updateAttrWithChangePassword";

    String FIXED_PLAN_MULTIVALUED_ATTRIBUTE = "fixedPlanMultivaluedAttribute";

    /**
     * Fixed five-character mask, whatever the length of the hidden value.
     */
    String MASK_CHARS = "*****";

    String HYPHEN = "-";

    String HTTP_METHOD_GET = "GET";

    String HTTP_METHOD_POST = "POST";

    String HTTP_METHOD_DELETE = "DELETE";

    String HTTP_METHOD_PATCH = "PATCH";

    String HTTP_METHOD_PUT = "PUT";

    //Configurable error messages
    String MSG_CONFIG_AUTHENTICATION_FAILURE = "authenticationFailedErrorMsg";

    String MSG_CONFIG_OBJECTNOTFOUND_EXCEPTION = "objectNotFoundErrorMsg";

    String MSG_CONFIG_EXPIRED_PASSWORD_EXCEPTION = "expiredPasswordErrorMsg";
    //Configurable error messages end here


    // http shell argument constant


    String HTTP_ARG_URL = ATTR_URL;

    /**
     * These arguments alias the ATTR_ constants above, so changing ATTR_USERNAME, ATTR_PASSWORD or
     * ATTR_TIMEOUT changes them as well.
     */
    String HTTP_ARG_USERNAME = ATTR_USERNAME;

    String HTTP_ARG_PASSWORD = ATTR_PASSWORD;

    String HTTP_ARG_TIMEOUT = ATTR_TIMEOUT;

    /*Constants for header*/
    String BEARER_WITH_SPACE = "Bearer ";

    String HEADER_TYPE_AUTHORIZATION = "Authorization";

    String HEADER_TYPE_CONTENT_TYPE = "Content-Type";

    String ATTR_ACCEPT_KEY = "Accept";


    /**
     * Content-Type value for URL-encoded form bodies, sent under HEADER_TYPE_AUTHORIZATION's
     * sibling key HEADER_TYPE_CONTENT_TYPE.
     */
    String HEADER_VALUE_CONTENT_TYPE_URL_ENCODED =
            "application/x-www-form-urlencoded";

    String HEADER_VALUE_CONTENT_JSON = "application/json";

    /*Constants for header end here*/

    /*Operation key*/
    String OPERATION_TEST_CONNECTION = "Test Connection";

    /**
     * Operation names contain spaces and mixed case, so any lookup by operation must match the
     * text exactly.
     */
    String OPERATION_ACCOUNT_AGGREGATION = "Account Aggregation";

    String OPERATION_GET_PARTITIONS = "Get Partitions";

    String OPERATION_ACCOUNT_PARTITION_AGG = "Partitioned Account Aggregation";

    String OPERATION_GROUP_AGGREGATION = "Group Aggregation";

    String OPERATION_ENABLE_ACCOUNT = "Enable Account";

    String OPERATION_DISABLE_ACCOUNT = "Disable Account";

    String OPERATION_UNLOCK_ACCOUNT = "Unlock Account";

    String OPERATION_CHANGE_PASSWORD = "Change Password";

    String OPERATION_ADD_ENTITLEMENT = "Add Entitlement";

    String OPERATION_REMOVE_ENTITLEMENT = "Remove Entitlement";

    String OPERATION_CREATE_ACCOUNT = "Create Account";

    String OPERATION_DELETE_ACCOUNT = "Delete Account";

    String OPERATION_UPDATE_ACCOUNT = "Update Account";

    String OPERATION_GET_OBJECT = "Get Object";

    /**
     * Differs from OPERATION_GET_OBJECT only by the "-Group" suffix.
     */
    String OPERATION_GET_OBJECT_GROUP = "Get Object-Group";

    String OPERATION_PTA_AUTHENTICATION = "Pass-through Authentication";
    /*Operation key end here*/

    String EVAL_PATTERN = "evalPattern";

    /**
     * Matches a token such as "$response.userId$"; group 1 captures the word-character name
     * ("userId") between "$response." and the closing "$".
     */
    String RESPONSE_PLACEHOLDER_REGEX = "\\$response\\.(([\\w])*)\\$";

    /**
     * Matches text such as ("abc","xyz",12): group 1 captures the first quoted text, group 3 the
     * second, and group 5 the optional ",12". Because (\d)+ repeats, group 6 holds only its last
     * digit, here "2".
     */
    String REGEX_EVAL_PATTERN = "\\(\"(([\\w\\W])*)\"\\,\"(([\\w\\W])*)\"(\\,(\\d)+)?\\)";
}
