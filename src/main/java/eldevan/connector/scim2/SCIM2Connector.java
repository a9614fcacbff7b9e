package eldevan.connector.scim2;
import connector.common.logging.ConnectorLogger;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import eldevan.AbstractConnector;
import eldevan.ConnectorConfig;
import eldevan.Log;
import branobex.scim.common.ServiceProviderConfig;
import branobex.service.scim.SchemaPropertyMapping;

/**
 * This connector defines the configuration keys, request defaults and SCIM attribute names used by
 * the SCIM 2 connector. It also holds per-instance state for mappings, delta aggregation and token
 * regeneration.
 */
public class SCIM2Connector extends AbstractConnector

{

	/**
	 * Logging
	 */
	private static final ConnectorLogger log;

	static {
		// The blank static finals assigned in this block are declared later in the file. Java
		// allows a forward reference that only assigns a field, but reading one of them here
		// before its declaration would not compile. Adding an initializer at a declaration would
		// assign it twice and also fail to compile.
		log = ConnectorLogger.getLogger(SCIM2Connector.class);

		// getName() returns the fully qualified class name, so renaming or moving any of these
		// classes changes the stored string.
		SCIM2_MULTIVALUED_PROPERTY_SETTER = SCIM2MultiValuedPropertySetter.class
				.getName();
		SCIM2_MULTIVALUED_PROPERTY_GETTER = SCIM2MultiValuedPropertyGetter.class
				.getName();
		SCIM2_DEFAULT_PROPERTY_SETTER = SCIM2PropertySetter.class
				.getName();
		SCIM2_DEFAULT_PROPERTY_GETTER = SCIM2PropertyGetter.class
				.getName();
		SCIM2_EXTENDED_PROPERTY_SETTER = SCIM2ExtendedPropertySetter.class
				.getName();
		SCIM2_EXTENDED_PROPERTY_GETTER = SCIM2ExtendedPropertyGetter.class
				.getName();
		SCIM2_EXTENDED_COMPLEX_PROPERTY_GETTER = SCIM2ExtendedComplexPropertyGetter.class
				.getName();
		
		// UTC_TIMEZONE is declared further down without an initializer, so this assignment stands.
		// Static initializers run in textual order, so adding "= ..." to that later declaration
		// would overwrite this value after the block runs.
		UTC_TIMEZONE = "UTC";
	}

	/**
	 * Config related attributes
	 */
	public static final String CONFIG_URL = "host";
	public static final String CONFIG_USER = "user";
	public static final String CONFIG_PASSWORD = "password";
	public static final String CONFIG_AUTH_TYPE = "authType";
	public static final String CONFIG_CLIENT_SECRET = "client_secret";
	public static final String CONFIG_NO_AUTH_HEADERS = "noAuthHeaders";
	public static final String CONFIG_REFRESH_TOKEN = "refresh_token";
	public static final String AUTH_TYPE_BASIC = "Basic";
	public static final String AUTH_TYPE_BEARER = "Bearer";
	public static final String AUTH_TYPE_OAUTH2 = "OAuth2Login";
	public static final String AUTH_TYPE_NO_AUTHENTICATION = "No Auth";
	public static final String CONFIG_OAUTH_TOKEN = "oauthBearerToken";
	public static final String CONFIG_USE_PATCH_OPERATION = "usePatch";
	private static final String SSL_PROTOCOL = "SSL_PROTOCOL_VERSION";
	public static final String CONFIG_PAGE_SIZE = "pageSize";
	public static final String CONFIG_EXPLICIT_ATTRIBUTES_REQUEST = "explicitAttributesRequest";
	public static final String CONFIG_SCHEMA_PROPERTY_MAPPING = "schemaPropertyMappings";
	public static final String CONFIG_ACCEPT_VALUE = "accept";
	public static final String CONFIG_CONTENT_TYPE_VALUE = "contentType";
	public static final String CONFIG_OAUTH_TOKEN_INFO = "oauthTokenInfo";
	public static final String CONFIG_DELTA_AGGREGATION = "deltaAggregation";
	public static final String CONFIG_SERVER_TIMEZONE = "ServerTimeZone";
	public static final String CONFIG_DATE_EVAL_FORMAT = "dateEvalFormat";
	public static final String CONFIG_PARTITION_FILTER_MAP = "partitionFilterMap";
	public static final String CONFIG_CUSTOM_TIMEOUT = "customTimeout";
	/**
	 * Request defaults
	 */
	public static final String SCIM2_CONTENT_TYPE_KEY = "Content-Type";
	/**
	 * The media type used as the default Content-Type and Accept header value. The keys at
	 * CONFIG_ACCEPT_VALUE and CONFIG_CONTENT_TYPE_VALUE name where other values can be configured.
	 */
	public static final String SCIM2_CONTENT_TYPE_VALUE = "application/scim+json";
	public static final String SCIM2_AUTHORIZATION_KEY = "Authorization";
	public static final String SCIM2_ACCEPT_KEY = "Accept";
	public static final String SCIM2_ACCEPT_VALUE = "application/scim+json";
	/**
	 * Per-type dates are kept in _dateByObjectType. This prefix only marks the keys stored
	 * elsewhere under that name.
	 */
	public static final String SCIM2_LAST_AGGREGATION_DATE_PREFIX = "lastAggregationDate_";
	/**
	 * In the date pattern, the quoted 'T' and 'Z' are literal text. The formatter writes no real
	 * offset, so a value formatted in any zone other than UTC would still end in Z while showing
	 * local time.
	 */
	public static final String SCIM2_DEFAULT_DATE_FORMAT = "yyyy-MM-dd'T'HH:mm:ss'Z'";
	public static final String SPACE_SYMBOL = " ";
	public static final String EQUALS_SYMBOL = "=";
	public static final String QUESTION_SYMBOL = "?";
	public static final String AND_SYMBOL = "&";
	public static final String SLASH_SYMBOL = "/";
	public static final String DOUBLEQOUTES_SYMBOL = "\"";
	public static final String SCIM2_RESOURCE_TYPES_ENDPOINT = "ResourceTypes";
	public static final String SCIM2_ENDPOINT_FOR_ALLOWED_OPERATIONS = "ServiceProviderConfig";
	public static final String SCIM2_USER_ENDPOINT = "Users";
	public static final String SCIM2_GROUP_ENDPOINT = "Groups";
	public static final String SCIM2_ENTITLEMENT_ENDPOINT = "Entitlements";
	public static final String SCIM2_ROLE_ENDPOINT = "Roles";
	public static final String QUERY_PARAM_START_INDEX = "startIndex";
	public static final String QUERY_PARAM_COUNT = "count";
	public static final String QUERY_PARAM_FILTER = "filter";

	public static final String ATTR_ID = "id";
	public static final String ATTR_EXTERNAL_ID = "externalId";
	public static final String ATTR_DISPLAY_NAME = "displayName";
	public static final String ATTR_ROLES = "roles";
	public static final String ATTR_ENTITLEMENTS = "entitlements";
	public static final String ATTR_GROUPS = "groups";
	public static final String ATTR_MEMBERS = "members";
	public static final String ATTR_ACTIVE = "active";
	public static final String ATTR_PASSWORD = "password";
	public static final String SUB_ATTR_VALUE = "value";
	public static final String SUB_ATTR_PRIMARY = "primary";
	public static final String SUB_ATTR_SECONDARY = "secondary";
	public static final String SUB_ATTR_TYPE = "type";

	public static final String ERROR_CODE_400 = "400";
	public static final String ERROR_CODE_404 = "404";
	public static final String ERROR_CODE_401 = "401";
	public static final String ERROR_CODE_403 = "403";

	/**
	 * These texts differ in case ("UNAUTHORIZED" versus "Bad Request"). Any comparison against
	 * them depends on that exact spelling.
	 */
	public static final String ERROR_401_UNAUTHORIZED = "401 UNAUTHORIZED";
	public static final String ERROR_400_BAD_REQUEST = "400 Bad Request";

	private static final String SCIM2_GRANT_TYPE_JWT = "JWT_BEARER";
	private static final String SCIM2_JWT_ADDITIONAL_PALOAD = "additional_payload";


	/**
	 * Variables to set the setter and getter class for multi-valued, extended
	 * and default (System generated)
	 */
	private static final String SCIM2_MULTIVALUED_PROPERTY_SETTER;
	private static final String SCIM2_MULTIVALUED_PROPERTY_GETTER;
	private static final String SCIM2_DEFAULT_PROPERTY_SETTER;
	private static final String SCIM2_DEFAULT_PROPERTY_GETTER;
	private static final String SCIM2_EXTENDED_PROPERTY_SETTER;
	private static final String SCIM2_EXTENDED_PROPERTY_GETTER;
	private static final String SCIM2_EXTENDED_COMPLEX_PROPERTY_GETTER;

	/**
	 * This constant has the same text as SCIM2_ENDPOINT_FOR_ALLOWED_OPERATIONS, but the two are
	 * separate. Changing one leaves the other as it is.
	 */
	public static final String RESOURCE_TYPE_SERVICE_PROVIDER_CONFIG = "ServiceProviderConfig";
	public static final String RESOURCE_TYPE = "ResourceType";

	public final static String GRANT_TYPE = "grant_type";
	public static final String APPLICATION_URL_ENCODED = "application/x-www-form-urlencoded";
	public final static String TOKEN_URL = "token_url";
	public final static String USERNAME = "username";
	public final static String CONFIG_CLIENT_ID = "client_id";

	public final static String OAUTH_USERNAME = "oauth2username";
	public final static String OAUTH_PASSWORD = "oauth2password";

	/**
	 * App configurations
	 */
	private static final String EXCLUDE_REQUEST_ATTRIBUTES = "excludeRequestAttributes";
	private static final String SKIP_GROUP_UPDATE = "skipGrpUpdate";

	
	public final static String ACCOUNT_AGGREGATION_END_DATE = "acctAggregationEnd";
	public final static String UTF_8 = "UTF-8";
	public final static String PARTITION_STATMENT = "partitionStatement";
	public final static String PARTITION_FILTER = "partitionFilter";
	public final static String PARTITION_OPS = "partitionOps";
	
	public final static String MUTABLITY_READ_ONLY = "readOnly";
	
	/**
	 * Scim2 Context to initialize and provide all scim2 required details.
	 */
	private SCIM2Context _scim2Context;

	/**
	 * mapping configuration for filtering the scim attributes
	 */
	private SCIM2ClientMappingConfiguration _mappingConfig;

	private List<SchemaPropertyMapping> _schemaPropertyMappingList;

	private Map<String, String> _endpointsByResourceType;
	
	/**
	 * Map to maintain last aggregation date for Accounts and groups
	 */
	private Map<String, String> _dateByObjectType = new HashMap<String, String>();

	/**
	 * Oauth details used for generate token when 401 error occurs.
	 */
	private String generatedToken;
	private boolean isRegenerateFlow;
	/**
	 * is in test connection or not
	 */
	private boolean isInTestConnection = false;
	
	/**
	 * retried test connection operation
	 */
	private boolean retriedOperation = false;	
	
	/**
	 * Time Zone of target application's server.
	 */
	private String _serverTimeZone;

	/**
	 * UTC Time zone
	 */
	private static String UTC_TIMEZONE;

	/**
	 * Client can enabled deltaaggregation or not are not. If enabled,
	 * aggregation will be based of last aggregation done date. Only those
	 * objects which are modified after last aggregation date will be fetched and
	 * update in IdentityIQ.
	 */
	private boolean _isDelta = false;
	private int connectionTimeout = 1;

	ServiceProviderConfig spg = null;

	/**
	 * Creates the connector with the given configuration and log.
	 */

	public SCIM2Connector(ConnectorConfig config, Log log) {
		// The base class takes ownership of the config and log. No SCIM state is set here, so
		// _scim2Context and the mapping fields stay null until assigned elsewhere.
		super(config, log);
	}
	
	
}
