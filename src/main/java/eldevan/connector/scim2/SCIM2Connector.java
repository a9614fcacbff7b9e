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
import connector.common.Util;
import eldevan.ConnectorException;
import eldevan.Item;
import eldevan.LoggerUtil;
import eldevan.ObjectNotFoundException;
import eldevan.Result;
import eldevan.rest.RestApi;
import eldevan.tools.Message;
import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.nio.ByteBuffer;
import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.stream.Collectors;
import org.apache.commons.collections.map.MultiValueMap;
import branobex.scim.common.JSONReader;
import branobex.scim.common.Resource;
import branobex.scim.common.ResourceType;
import branobex.scim.common.Schema;
import branobex.scim.common.SchemaAttribute;
import java.io.IOException;
import java.util.Collection;
import java.util.Date;
import java.util.Iterator;
import java.util.Set;
import org.aspectj.lang.JoinPoint;
import org.aspectj.runtime.reflect.Factory;
import org.json.JSONException;
import org.json.JSONObject;
import branobex.scim.common.JSONWriter;
import branobex.scim.common.SCIMContext;
import branobex.scim.common.SCIMException;
import branobex.scim.mapping.Mapper;
import java.util.ListIterator;
import branobex.scim.mapping.AttributeMapping;
import branobex.service.scim.AttributePropertyMapping;
import connector.common.JsonUtil;
import connector.common.logging.SensitiveTraceReturn;
import connector.common.oauth2.TokenGeneratorFactory;
import java.net.URI;
import org.apache.http.Header;
import org.apache.http.auth.AuthenticationException;
import org.apache.http.auth.UsernamePasswordCredentials;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.auth.BasicScheme;
import org.apache.http.message.BasicHeader;
import eldevan.Filter;
import eldevan.Partition;
import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.HashSet;
import java.util.Locale;
import java.util.TimeZone;
import branobex.scim.common.ListResponse;
import branobex.tools.GeneralException;
import connector.common.logging.LogContext;
import java.io.BufferedReader;
import java.io.InputStreamReader;
import branobex.scim.mapping.SchemaMapping;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;


/**
 * This connector defines the configuration keys, request defaults and SCIM attribute names used by
 * the SCIM 2 connector. It also holds per-instance state for mappings, delta aggregation and token
 * regeneration.
 */
public class SCIM2Connector extends AbstractConnector

{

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

	public SCIM2Connector() {
		_dateByObjectType = new HashMap<String, String>();
		isInTestConnection = false;
		retriedOperation = false;
		_isDelta = false;
		connectionTimeout = 1;
		spg = null;
	}

	@Override
	public List<String> getSupportedObjectTypes() {
		List<String> types = super.getSupportedObjectTypes();
		types.add("group");
		return types;
	}

	@Override
	public List<Feature> getSupportedFeatures(String objectType) {
		List<Feature> features = super.getSupportedFeatures(objectType);
		features.add(Feature.CREATE);
		features.add(Feature.UPDATE);
		features.add(Feature.DELETE);
		features.add(Feature.ENABLE);
		features.add(Feature.SET_PASSWORD);
		features.add(Feature.DISCOVER_SCHEMA);
		return features;
	}

	public void testConnection() throws ConnectorException {
		LoggerUtil.setOperation(LoggerUtil.opTestConfiguration);
		isInTestConnection = true;
		performTestConnection();
	}

	private void performTestConnection() {
		RestApi restService = null;
		try {
			log.debug(() -> {
				return "Test connection started.";
			});
			restService = getRestService();
			String baseUrl = restService.buildWsapiUrl();
			// Only the success or failure of this GET matters; its response body is never read.
			String refObject = buildRefString(baseUrl + "/" + "ResourceTypes", null);
			log.debug(() -> {
				return "Test Connection operation URL:" + refObject;
			});
			restService.doRawGet(refObject);
			log.debug(() -> {
				return "Test connection succeeded.";
			});
		} catch (Exception e) {
			processTestConnectionException(e);
		} finally {
			// Runs on success and failure alike, so the REST service is released and logging
			// context cleared even when an exception is thrown.
			this.release(restService);
			LoggerUtil.clearMDCData();
		}
	}
	
	private void processTestConnectionException(Exception exception) {

		// Append raw message to generic message
		String msg = new Message(Message.Type.Error, "err_scim_test_connection_failed").toString();
		String authType = getString("authType");
		
		if (authType.equalsIgnoreCase("OAuth2Login") && exception.getCause() != null){
			
			String message = exception.getCause().getMessage();
			
			// The retry is attempted for a 401 in the cause's message or whenever shouldRetry
			// accepts the exception.
			if ((!Util.isNothing(message) && message.toUpperCase().contains("401 UNAUTHORIZED")) || shouldRetry(exception,
					message)) {
				// The flag is set before retrying, so if the retried test fails again it reaches
				// the error path and throws instead of retrying without end.
				if (!retriedOperation) {
					retriedOperation = true;
					regenerateAccessToken(exception);
					// The retried test either succeeds or throws its own exception, so this return
					// skips the error reporting for the first failure.
					this.testConnection();
					return;
				}
			}
			
			
			log.error(()-> {return"Test Connection Exception: ";}, exception);
			
			throw new ConnectorException(msg + exception.getMessage(), exception);
		} else {
			
			log.error(()-> {return"Test Connection Exception: ";}, exception);
			
			if (exception.getCause() != null) {
				String error = exception.getCause().getMessage();
				if (Util.isNotNullOrEmpty(error)) {
					// The cause's message is matched by substring in the order 404, 401, 403, so a
					// message containing several codes gets the first matching hint.
					if (error.contains("404")) {
						String errMsg = new Message(Message.Type.Error, "err_scim_msg_incorrect_base_url").toString();
						throw new ConnectorException(
								msg + " : " + exception.getCause() + " : " + errMsg, exception);
					} else if (error.contains("401")) {

						// A 401 is reported as bad credentials for Basic auth and as a bad OAuth2
						// token for every other auth type.
						if (authType.equalsIgnoreCase("Basic")) {
							String errMsg = new Message(Message.Type.Error, "err_scim_msg_incorrect_usernameOrPassword")
									.toString();
							throw new ConnectorException(
									msg + " : " + exception.getCause() + " : " + errMsg, exception);
						} else {
							String errMsg = new Message(Message.Type.Error, "err_scim_msg_incorrect_oauth2token")
									.toString();
							throw new ConnectorException(
									msg + " : " + exception.getCause() + " : " + errMsg, exception);
						}
					} else if (error.contains("403")) {
						String errMsg = new Message(Message.Type.Error, "err_scim_msg_error_403").toString();
						throw new ConnectorException(
								msg + " : " + exception.getCause() + " : " + errMsg, exception);
					} else {
						throw new ConnectorException(msg + " : " + exception.getCause(), exception);
					}
				} else {
					throw new ConnectorException(msg + " : " + exception.getCause(), exception);
				}
			} else {
				throw new ConnectorException(msg + " : " + exception.getMessage(), exception);
			}

		}
	}

	// The health check reuses the test-connection probe; failures surface as ConnectorException
	// and the arguments are returned unchanged.
	public Map doHealthCheck(Map<String, Object> args) {
		performTestConnection();
		return args;
	}

	public Result delete(String id, Map<String, Object> options)
			throws ConnectorException, ObjectNotFoundException, UnsupportedOperationException {

		LoggerUtil.setOperation(LoggerUtil.opDelete);
		LoggerUtil.setNativeIdentity(id);

		RestApi restService = null;
		Result result = new Result();

		try {
			restService = getRestService();
			String baseUrl = restService.buildWsapiUrl();
			String userName = baseUrl + "/" + mapObjectTypeToSCIMEndpoint();
			String refObject = buildRefString(userName, id);
			log.debug(() -> {
				return "Delete operation URL:" + refObject;
			});

			restService.doRawDelete(refObject);
			log.debug(() -> {
				return "Object deleted with ID:" + id;
			});

			result = new Result(Result.Status.Committed);
		} catch (Exception exception) {
			// On a retryable error, a new access token is obtained and the whole delete is issued
			// again.
			if (isValidForRetry(exception)) {
				log.debug(() -> {
					return "Retrying delete operation ";
				});
				regenerateAccessToken(exception);
				result = this.delete(id, options);
			} else {

				String errMsg = getErrorMessage(exception);

				// A 404 on delete is raised as ObjectNotFoundException rather than returned as a
				// failed Result.
				if (Util.isNotNullOrEmpty(errMsg) && errMsg.contains("404")) {
					throw new ObjectNotFoundException(id);
				}

				log.error(() -> {
					return "Error while deleting user" + id;
				}, exception);
				result = new Result(Result.Status.Failed);
				result.add(exception);
			}

		} finally {
			LoggerUtil.clearMDCData();
			release(restService);
		}
		return result;
	}
	
	public Result create(String id, List<Item> items) {

		LoggerUtil.setOperation(LoggerUtil.opCreate);
		LoggerUtil.setNativeIdentity(id);

		// Create and update share one path; the boolean selects create.
		Result result = createOrUpdate(id, items, true);

		LoggerUtil.clearMDCData();

		return result;
	}

	public Result update(String id, List<Item> items) {
		LoggerUtil.setOperation(LoggerUtil.opModify);
		LoggerUtil.setNativeIdentity(id);

		Result result = createOrUpdate(id, items, false);
		LoggerUtil.clearMDCData();
		return result;
	}

	/**
	 * Method to create or update account for a specific user
	 *
	 * @param id
	 *            id or display name of the object.
	 * @param items
	 *            A list of items
	 * @param create
	 *            true to create the object, false to update it
	 * @return Result object
	 */
	private Result createOrUpdate(String id, final List<Item> items, boolean create) {
		Result result = new Result(Result.Status.Committed);
		RestApi scimRestApi = null;
		String wsapiUrl;
		InputStream in = null;
		Map<String, Object> iiqResource = null;
		try {
			SCIM2Context scimContext = getSCIMContext(false);
			scimRestApi = getRestService();
			wsapiUrl = scimRestApi.buildWsapiUrl();
			boolean accountItemFound = false;
			List<Item> groupItems = new ArrayList<Item>();

			if (!items.isEmpty()) {
				for (Item item : items) {
					if ("groups".equals(item.getName())) {
						groupItems.add(item);
					} else {
						// Any item other than "groups" means account attributes change as well.
						if (!accountItemFound) {
							accountItemFound = true;
						}
					}
				}
			}

			String identityAttribute = getIdentityAttribute();
			Item identity = null;

			// A PATCH update sends only the changed attributes, so the identity item is added for
			// creates and PUT updates only; adding it changes the caller's list.
			if (isPatchSupported(this.spg) && !create) {
				// The identity attribute is not sent with PATCH updates
			} else {
				identity = new Item(identityAttribute, id);
				items.add(identity);
			}

			if (create) {
				in = createObject(scimRestApi, items);
				iiqResource = convertInputStreamToResourceObject(scimContext, in);
				String accountId = (String) iiqResource.get("id");
				// The server-assigned id replaces the passed one so the group changes and the
				// re-read below address the created resource.
				id = accountId;
				in = null;
			} else {
				if (isPatchSupported(this.spg)) {
					in = patchObject(scimRestApi, id, items);
				} else {
					if (accountItemFound) {
						JSONReader scimJreader = new JSONReader(scimContext);
						// PUT replaces the whole resource, so the current state is read first and
						// the items are merged into it.
						Resource existingResource = readResource('/' + mapObjectTypeToSCIMEndpoint(), id, wsapiUrl,
								scimRestApi, scimJreader);
						// Building IIQ Resource from SCIM Resource
						iiqResource = buildROfromResource(existingResource, getSCIMContext(false));
						in = putObject(scimRestApi, id, items, iiqResource);
					}
				}
				if (!accountItemFound) {
					log.debug(
							() -> "Skipping call for User updation as only group membership is being updated.");
				}
			}

			// Group memberships are changed separately after the account, and the resource is
			// re-read so the result shows the new memberships.
			if (!groupItems.isEmpty() && !config.getBoolean("skipGrpUpdate")) {
				modifyGroups(groupItems, id);
				iiqResource = read(id);
			} else if (in != null) {
				// Only an account's update response is converted to the
				// resulting object
				if ("account".equals(getObjectType())) {
					iiqResource = convertInputStreamToResourceObject(scimContext, in);
				}
			}

			result.setObject(iiqResource);

		} catch (Exception e) {
			// Refresh access token if expired and re-try the operation
			if (isValidForRetry(e)) {
				log.debug(() -> "Re-generating new token");
				regenerateAccessToken(e);
				log.debug(() -> "Retrying create or update operation");
				// After a new token is obtained the whole operation runs again with the same
				// arguments, and its result replaces this one.
				result = createOrUpdate(id, items, create);
			} else {
				if (create) {
					log.error(() -> "Error while creating account : ", e);
				} else {
					// The lambda needs an effectively final copy because id is reassigned above.
					String effId = id;
					log.error(() -> "Error while updating account with id " + effId + " exception : ", e);
				}
				result.setStatus(Result.Status.Failed);
				// The exception itself is reported when it has a message, otherwise its cause if
				// there is one.
				if (Util.isNotNullOrEmpty(e.getMessage())) {
					result.add(e);
				} else if (e.getCause() != null) {
					result.add(e.getCause());
				} else {
					result.add(e);
				}
			}
		} finally {
			// Runs on every path, including after a retry, which obtains its own RestApi.
			release(scimRestApi);
		}
		return result;
	}

	/**
	 * Method to create specified object. Returns InputStream for response.
	 *
	 * @param scimRestApi
	 *            RestAPI
	 * @param items
	 *            Items to form resource
	 * @return InputStream after creating resource
	 * @throws Exception
	 *             Exception while creating resource
	 */
	private InputStream createObject(final RestApi scimRestApi, final List<Item> items) throws Exception {
		String endPoint = buildRefString(scimRestApi.buildWsapiUrl() + '/' + mapObjectTypeToSCIMEndpoint(), null);
		// MultiValueMap keeps every value put under a key, so a list value such as two emails
		// becomes two values under one name instead of the last one winning.
		Map<String, Object> iiqResource = new MultiValueMap();
		for (Item i : items) {
			Object value = i.getValue();
			if (value instanceof List) {
				List<Object> values = (List<Object>) value;
				for (Object v : values) {
					iiqResource.put(i.getName(), v);
				}
			} else {
				iiqResource.put(i.getName(), i.getValue());
			}
		}
		String requestBody = prepareJSONRequest(iiqResource, mapObjectTypeToSCIMResource());
		log.debug(() -> "Create Object operation URL: " + endPoint);
		return scimRestApi.doRawPost(endPoint, requestBody);
	}

	/**
	 * Method to update specified object with a PATCH request. Returns the
	 * response as InputStream, or null if nothing was sent.
	 *
	 * @param scimRestApi
	 *            RestAPI
	 * @param id
	 *            Id of resource
	 * @param items
	 *            Items to form resource
	 * @return InputStream after updating resource
	 * @throws Exception
	 *             Exception while updating resource
	 */
	private InputStream patchObject(final RestApi scimRestApi, final String id, final List<Item> items)
			throws Exception {
		InputStream in = null;
		if (!items.isEmpty()) {
			SCIM2Context scimContext = getSCIMContext(false);
			ResourceType resType = scimContext.getResourceType(mapObjectTypeToSCIMResource());
			String coreSchemaId = (resType != null) ? resType.getSchema() : null;
			Schema coreSchema = scimContext.getSchema(coreSchemaId);
			List<SchemaAttribute> attributes = (coreSchema != null) ? coreSchema.getAttributes() : new ArrayList<>();
			boolean skipGrp = config.getBoolean("skipGrpUpdate");
			// Read-only attributes of the core schema are given to the patcher; an attribute whose
			// mutability throws IllegalArgumentException counts as writable.
			List<String> readOnlyAttributes = attributes.stream().filter(p -> {
				try {
					return p.getMutability().toString().equals("readOnly");
				} catch (IllegalArgumentException e) {
					return false;
				}
			}).map(p -> p.getName()).collect(Collectors.toList());

			String endPoint = buildRefString(scimRestApi.buildWsapiUrl() + '/' + mapObjectTypeToSCIMEndpoint(), id);
			SCIM2Patcher scim2jg = new SCIM2Patcher(this);
			String jsonPayload = scim2jg.prepareJsonForPatch(items, readOnlyAttributes, skipGrp);
			log.debug(() -> "Update Account JSON using PATCH : "
					+ (items.stream().anyMatch(i -> "password".equals(i.getName())) ? "*****" : jsonPayload));
			log.debug(() -> "Update Object Patch operation URL: " + endPoint);
			// A null payload means there are no operations to send, so null is returned and no
			// response is converted.
			if (jsonPayload != null) {
				in = scimRestApi.doRawPatch(endPoint, jsonPayload);
			} else {
				log.debug(() -> "Patch operations are empty, skipping update operation of endpoint -" + endPoint);
			}
		}
		return in;
	}

	/**
	 * Method to update specified object with a PUT request. Returns the
	 * response as InputStream, or null if nothing was sent.
	 *
	 * @param scimRestApi
	 *            RestAPI
	 * @param id
	 *            id or display name of the object.
	 * @param items
	 *            Items to form resource
	 * @param iiqResource
	 *            Map with IIQ resource
	 * @return InputStream after updating resource
	 * @throws Exception
	 *             Exception while updating resource
	 */
	private InputStream putObject(final RestApi scimRestApi, final String id, final List<Item> items,
			Map<String, Object> iiqResource) throws Exception {
		InputStream in = null;
		if (!items.isEmpty()) {
			iiqResource = updateIIQResource(items, iiqResource);
			// Preparing request
			String requestBody = prepareJSONRequest(iiqResource, mapObjectTypeToSCIMResource());
			ByteBuffer buf = Charset.forName("UTF-8").encode(requestBody);
			// The buffer's limit is the encoded byte count, not the string length; "é" takes two
			// bytes, so exactly limit bytes are copied.
			byte[] encodedInput = new byte[buf.limit()];
			buf.get(encodedInput);
			in = new ByteArrayInputStream(encodedInput);
			String endPoint = buildRefString(scimRestApi.buildWsapiUrl() + '/' + mapObjectTypeToSCIMEndpoint(), id);
			log.debug(() -> "Update Object Put operation URL: " + endPoint);
			in = scimRestApi.doRawPut(endPoint, in);
		}
		return in;
	}

	/**
	 * Prepares JSON String for the request.
	 * @param iiqResource
	 * @param resourceType
	 * @return jsonString
	 * */
	private String prepareJSONRequest(Map<String, Object> iiqResource, String resourceType) {

		String jsonToFire = null;

		try {

			List<String> include = new ArrayList<>();
			List<String> exclude = (List<String>) config.getAttribute("excludeRequestAttributes");

			log.debug(() -> "Exclude request attributes List: " + exclude);
			
			// This and every other failure in the try reaches the caller as a ConnectorException.
			if (Util.isEmpty(iiqResource)) {
				throw new ConnectorException("IIQ resource object is empty, please provide a valid map to be parsed to SCIM resource.");
			}

			Iterator<String> iterator = iiqResource.keySet().iterator();

			while (iterator.hasNext()) {

				String key = iterator.next();
				// Dotted keys contribute only their first part, so "name.givenName" puts "name"
				// (with its schema URN, if any) into the include list.
				String[] keyTokens = key.split("\\.");
				int tokenLength = keyTokens.length;

				if (tokenLength > 1) 
					include.add(getAttributeName(keyTokens[0]));
				else 
					include.add(getAttributeName(key));
			}

			String identityAttribute = config.getSchema(getObjectType()).getIdentityAttribute();

			// create SCIM mapper and build resource from BranoBex Resource
			Mapper scimMapper = new SCIM2ConnectorMapper(getSCIMContext(false), getSCIMConfiguration(), identityAttribute);
			Resource resource = scimMapper.build(iiqResource, resourceType, include, exclude);
			SCIM2Context scimContext = getSCIMContext(false);
			JSONWriter writer = new JSONWriter(scimContext);
			jsonToFire = writer.toString(resource, resourceType);

		} 
		catch (Exception e) {
			throw new ConnectorException(e);
		}

		// A copy that is never reassigned, because the lambda can only capture an effectively
		// final variable and jsonToFire is assigned inside the try.
		String effJsonToFire = jsonToFire;
		log.debug(() -> "JSON Prepared is : " + logResource(effJsonToFire));

		return jsonToFire;
	}

	/**
	 * Converts input stream to a resource object.
	 * @param context
	 * @param inputStream
	 * @return resourceObject
	 * @throws SCIMException
	 * @throws IOException
	 * */
	private Map<String, Object> convertInputStreamToResourceObject(SCIMContext context, InputStream inputStream) throws SCIMException, IOException {

		Resource resourceResponse = prepareResource(context, inputStream);

		return buildROfromResource(resourceResponse, context);
	}

	/**
	 * masks the password attribute from resource
	 * @param resource
	 * @return resource after masking
	 * 
	 * */
	private Object logResource(Object resource) {

		Object resourceToReturn = resource;

		if (resourceToReturn instanceof String) {

			String jsonToFire = (String) resourceToReturn;
			
			try {
				// Parses a fresh object, so the JSON string itself is not changed; only a
				// top-level password field is masked.
				JSONObject logsJson = new JSONObject(jsonToFire);

				if (logsJson != null && logsJson.has("password")) {

					logsJson.remove("password");
					logsJson.put("password", "*****");

					resourceToReturn = logsJson;

				}
			} catch (JSONException js) {
				log.error(() -> "Error while updating Resource before logging :", js);
			}

		} else if (resourceToReturn instanceof Map) {

			Map<String, Object> iiqResource = (Map<String, Object>) resourceToReturn;
			// Masks a copy, so the caller's map keeps the real password.
			Map<String, Object> logsRo = new HashMap<>(iiqResource);

			if (logsRo != null && logsRo.containsKey("password")) {

				logsRo.put("password", "******");
			}
			resourceToReturn = logsRo;
		}

		return resourceToReturn;
	}

	/**
	 * returns the attribute name prefixed with its schema URN, if any
	 * @param attr
	 * @return attribute name
	 * 
	 * */
	String getAttributeName(String attr) {

		String urn = findAttributeSchemaUrn(attr);

		StringBuilder includeThis = new StringBuilder();
		if (Util.isNotNullOrEmpty(urn)) {
			// A URN u gives "u:attr"; with no URN the name is returned unchanged.
			includeThis.append(urn).append(":").append(attr);
		} else
			includeThis.append(attr);

		return includeThis.toString();
	}
	
	/**
	 * The host's schema of the object type being worked on.
	 */
	public eldevan.Schema getSchema() {
		return config.getSchema(getObjectType());
	}

	/**
	 * The identity attribute of that schema.
	 */
	public String getIdentityAttribute() {
		return getSchema().getIdentityAttribute();
	}

	/**
	 * return the list of IIQ attributes which need to be handled in multi valued manner.
	 * @return list of multi-valued IIQ attributes
	 * */
	List<String> getIIQMultiValuedAttributes() {

		List<eldevan.Schema.Attribute> atributes = getSchema().getAttributes();
		List<String> iiqMultiAttributes = new ArrayList<>();

		if (!Util.isEmpty(atributes)) {

			for (eldevan.Schema.Attribute attr : atributes) {

				if (attr.isMulti()) {

					iiqMultiAttributes.add(attr.getName());
				}
			}
		}

		return iiqMultiAttributes;
	}

	/**
	 * Update IIQ resource based on ITEM OPERATION and VALUE
	 * @param accountItems
	 * @param iiqResource
	 * @return updated IIQ Resource
	 * 
	 * */
	private Map<String, Object> updateIIQResource(List<Item> accountItems, Map<String, Object> iiqResource) {

		log.debug(() -> "Map Before Updating : " + logResource(iiqResource));
		
		List<String> iiqMultiAttributes = getIIQMultiValuedAttributes();

		for (Item item : accountItems) {

			Item.Operation op = item.getOperation();
			String itemName = item.getName();
			Object itemValue = item.getValue();
			String[] itemNameTokens = item.getName().split("\\.");
			int tokens = itemNameTokens.length;
			Object exsitingValue = iiqResource.get(itemName);
			boolean isIIQMultiValued = false;

			// groups and members are always handled as lists, whatever the schema says.
			if (itemName.equals("groups") || itemName.equals("members") || iiqMultiAttributes.contains(itemName)) {

				isIIQMultiValued = true;
			}

			// Keys with three or more dot-separated parts, such as "a.b.c", are kept as lists even
			// when the schema marks them single-valued.
			if (isIIQMultiValued || tokens >= 3) {

				if (op.equals(Item.Operation.Set)) {

					iiqResource.put(itemName, itemValue);
				}

				else if (op.equals(Item.Operation.Add)) {

					List<Object> existingList = Util.asList(exsitingValue);
					existingList = addValues(existingList, itemValue);
					iiqResource.put(itemName, existingList);

				}

				else {

					if (exsitingValue != null) {

						List<Object> tempList = null;

						if (exsitingValue instanceof List) {

							// This is the list held in the map, so the removals below change it in
							// place.
							tempList = (List<Object>)exsitingValue;

						} else {

							tempList = new ArrayList<>();
							// A single existing value is wrapped as its string form, so a String
							// item value can match it.
							tempList.add(exsitingValue.toString());
						}

						if (itemValue instanceof List) {

							tempList.removeAll((List) itemValue);

						} else if (itemValue instanceof String) {

							// Removes only the first equal element; removeAll above removes every
							// occurrence.
							tempList.remove((String) itemValue);

						}

						// A list emptied by removal drops the key, rather than leaving an empty
						// list.
						if (tempList.isEmpty()) {

							iiqResource.remove(itemName);

						} else
							iiqResource.put(itemName, tempList);
					}
				}

			} else {

				// For single-valued attributes Add replaces the value, just like Set.
				if (op.equals(Item.Operation.Add) || op.equals(Item.Operation.Set)) {

					iiqResource.put(itemName, itemValue);

				} else {

					// Remove drops the attribute whatever value the item carries.
					if (exsitingValue != null) {

						iiqResource.remove(itemName);
					}
				}
			}
		}

		//remove the null entries from map.
		while (iiqResource.values().remove(null)) {}
		
		log.debug(() -> "Map After Updating : " + logResource(iiqResource));

		return iiqResource;
	}

	/**
	 * add an object to a list or create new list and add to that list.
	 * @param list
	 * @param valueOrValues
	 * 
	 * returns the list with added entry
	 * */
	private static List<Object> addValues(List<Object> list, Object valueOrValues) {

		// A null list is replaced by a new one, so the result is never null.
		list = list != null ? list : new ArrayList<Object>();
		if (valueOrValues instanceof List) {

			list.addAll((List) valueOrValues);

		} else {

			list.add(valueOrValues);
		}

		return list;
	}

	/**
	 * Prepares SCIM Resource Object by the Resource response 
	 * @param context
	 * @param responseStream
	 * @return Resource
	 * @throws IOException 
	 * @throws SCIMException 
	 */
	private Resource prepareResource(SCIMContext context, InputStream responseStream) throws SCIMException, IOException {

		if (responseStream == null) {

			throw new ConnectorException("Can not prepare SCIM Resource, inputStream is null.");
		}

		JSONReader jreader = new JSONReader(context);
		Resource resource = new Resource();
		String responseStr = convertInputStreamToString(responseStream);
		log.debug(() -> "Prepared SCIM Resource: " + responseStr);
		jreader.fromString(responseStr, resource);

		return resource;
	}
	
	/**
	 * Adds or removes the membership as per operation
	 * @param groupItems
	 * @param userId
	 * */
	private void modifyGroups(List<Item> groupItems, String userId) throws Exception {

		if (userId == null)
			throw new SCIMException("userId is required when changing group membership");

		for (Item item : groupItems) {

			List<String> groupIds = new ArrayList<>();
			Object groupOrGroups = item.getValue();

			if (groupOrGroups != null) {

				if (groupOrGroups instanceof List) {

					// The list is used as given and its elements are cast to String as they are
					// read.
					groupIds = (List<String>)groupOrGroups;
				}

				else {

					groupIds.add((String)groupOrGroups);

				}
			}

			// A Set names all of the user's groups: it adds the user to the listed groups and removes
			// it from the others it holds, as Add and Remove do, so the groups' other members stay.
			if (Item.Operation.Set.equals(item.getOperation())) {
				Object held = read(userId).get("groups");
				List<Object> others = held == null ? new ArrayList<>() : new ArrayList<>(Util.asList(held));
				others.removeAll(groupIds);
				modifyGroups(List.of(new Item("groups", Item.Operation.Add, groupIds),
						new Item("groups", Item.Operation.Remove, others)), userId);
				continue;
			}

			// One member item, carrying the group item's operation, is reused for every group id.
			Item modifyMemberItem = new Item("members", item.getOperation(), userId);

			for (String groupId : groupIds) {

				// Requests go out as group updates, and the finally block restores the previous
				// object type even when the update throws.
				String prevObjectType = getObjectType();
				try {
					setObjectType("group");
					List<Item> items = new ArrayList<Item>();
					items.add(modifyMemberItem);
					Result result = createOrUpdate(groupId, items, false);
					if (result.isFailed()) {
						String error = null;
						if ((result.getMessages() != null) && (!result.getMessages().isEmpty())) {
							// Only the first message becomes the error; with no messages the
							// exception has a null message.
							error = (String) result.getMessages().get(0);
						}
						throw new SCIMException(error);
					}
				}
				finally {
					setObjectType(prevObjectType);
				}
			} 
		}
	}
	
	@Override
	public Result setPassword(String id, String newPassword, String currentPassword, Date expiration,
			Map<String, Object> options) throws ConnectorException {

		Result result = null;
		LoggerUtil.setOperation(LoggerUtil.opChangePassword);
		LoggerUtil.setNativeIdentity(id);
		try {
			List<Item> items = new ArrayList<Item>();
			// The password goes through the normal update path as a Set item.
			Item it = new Item("password", Item.Operation.Set, newPassword);
			items.add(it);
			result = createOrUpdate(id, items, false);
		} catch (Exception e) {
			log.error(() -> "Error while setting new password." + id, e);
			throw new ConnectorException(e.getMessage(), e);
		}
		LoggerUtil.clearMDCData();
		return result;
	}

    
    private static final ConnectorLogger log;
    
    //Constant for URI containg /
    private static final String URI_SEPRATOR = "/";

    private static final String USE_PATCH = "usePatch";

    private static final String SCHEMA_PROPERTY_MAPPING = "schemaPropertyMappings"; 
    
    //Common method call to reuse works for both enable and disable.
    public Result enable(String id, Map<String, Object> options)
    {
        LoggerUtil.setOperation(LoggerUtil.opEnable);
        LoggerUtil.setNativeIdentity(id);
        Result result = null;
        // Enabling and disabling both reduce to an update that sets the boolean "active"
        // attribute; disable does the same with FALSE.
        Item activeItem = new Item("active", Item.Operation.Set, Boolean.TRUE);
        List<Item> items = new ArrayList(); 
        items.add(activeItem);
        result = createOrUpdate(id, items, false);
        LoggerUtil.clearMDCData();
        return result;
    }
    //Common method call to reuse works for both enable and disable.
    public Result disable(String id, Map<String, Object> options)
    {
        LoggerUtil.setOperation(LoggerUtil.opDisable);
        LoggerUtil.setNativeIdentity(id);
        Result result = null;
        Item activeItem = new Item("active", Item.Operation.Set, Boolean.FALSE);
        List<Item> items = new ArrayList();
        items.add(activeItem);
        result = createOrUpdate(id, items, false);  
        LoggerUtil.clearMDCData();
        return result;
    }
    
    /**
     * Returns the saved usePatch value if one exists. Otherwise reads the
     * patch support flag from the service provider config and saves it in
     * the connector state.
     *
     * @throws ConnectorException if the patch support flag has not been set
     * and cannot be determined
     */
    private boolean isPatchSupported(ServiceProviderConfig resource) {
	boolean isPatchSupported = false;
	String usePatchString = getString(USE_PATCH);
	// A missing value is fetched once from the service provider and saved in connector state.
	// Later calls reuse it, and only the exact string "true" counts as supported.
	if(usePatchString == null) {
	    try {
			// Only a null argument triggers the fetch. Otherwise the spg field is used as it
			// already stands.
			if (resource == null) {
				spg = getServiceProviderConfig();
			}
			isPatchSupported = spg.isPatchSupported();
			setConnectorState(USE_PATCH, isPatchSupported);
			saveConnectorState();
	    } catch (Exception e) {
	    	 String eMsg = e.getMessage();
	         log.error(()-> "Exception while checking Patch Supported : "+ eMsg, e);
		    throw new ConnectorException(eMsg,e);
	    }
	} else if (usePatchString.equals("true")) {
	    isPatchSupported = true;
	}
	return isPatchSupported;
    }
    

	//Common method to get and update schemaProperty mapping
    private List<SchemaPropertyMapping> getSchemaPropertyMapping(boolean isDiscoverSchema, eldevan.Schema newSchema){
        try {
        _schemaPropertyMappingList = (List<SchemaPropertyMapping>) config.getAttribute(SCHEMA_PROPERTY_MAPPING);
        // A saved list holding even one null entry is discarded whole, and mappings are rebuilt
        // from an empty list.
        if(_schemaPropertyMappingList == null || _schemaPropertyMappingList.contains(null)){
            _schemaPropertyMappingList = new ArrayList<SchemaPropertyMapping>();
        }
        SchemaPropertyMapping coreSchema=null;
        try {
        	 coreSchema = this.createCoreSchemaPropertyMapping(getResourceTypeCoreSchema(this.mapObjectTypeToSCIMResource()),getSCIMContext(false),newSchema,isDiscoverSchema);
		} catch (Exception e) {
			log.error(() -> "Error while preparing SchemaPropertyMapping, please check whether response of /ResourceTypes, /Schemas follows SCIM2 specs");
			throw e;
		}   
	    if(coreSchema != null){
	    	updateSchemaMapping(isDiscoverSchema, coreSchema);
        }
        List<SchemaPropertyMapping> extendedSchemaList = this.createExtendedSchemaPropertyMapping(getResourceTypeExtendedSchemaList(this.mapObjectTypeToSCIMResource()),getSCIMContext(false),newSchema,isDiscoverSchema);
        
        if(!Util.isEmpty(extendedSchemaList)){
            for(SchemaPropertyMapping extendedSchemaMapping : extendedSchemaList){
                updateSchemaMapping(isDiscoverSchema,extendedSchemaMapping);
            }
        }
        }catch (ConnectorException ce) {
			throw ce;
		} catch (Exception e) {
        	throw new ConnectorException(e);
        }
        return _schemaPropertyMappingList;
    }

	/**
	 * A URN not yet present is appended. A known URN is merged only during schema discovery;
	 * otherwise the saved mapping is kept as is.
	 */
	private void updateSchemaMapping(boolean isDiscoverSchema, SchemaPropertyMapping updatedSchema) {
        if(!this.checkForExistingMapping(updatedSchema.getUrn())){
            _schemaPropertyMappingList.add(updatedSchema);
        }else{
            if(isDiscoverSchema){
                for(ListIterator<SchemaPropertyMapping> itr = _schemaPropertyMappingList.listIterator(); itr.hasNext();){
                    SchemaPropertyMapping existingMapping = itr.next();
                    // Existing mappings with a null URN never match and are left untouched.
                    if(existingMapping.getUrn()!= null && existingMapping.getUrn().equals(updatedSchema.getUrn())){
                        List<AttributeMapping> existingAttributeMapping = existingMapping.getAttributeMappingList();
                        List<AttributeMapping> updatedAttributeMapping = updatedSchema.getAttributeMappingList();
                        if(!Util.isEmpty(updatedAttributeMapping)){
                            if(Util.isEmpty(existingAttributeMapping)){
                                existingMapping.addAttributePropertyMappings(updatedAttributeMapping);
                            }else{ 
                                if(!Util.isEmpty(existingAttributeMapping)){
                                    this.mergeAttributeMapping(existingAttributeMapping, updatedAttributeMapping);
                                }
                            }
                        }
                    }
                }
                    log.debug(() -> "SchemaProperty Mapping is updated successfully");
            }else{
                log.debug(() -> "SchemaProperty Mapping is not updating " + updatedSchema);
            }
        }
    
	}

    /**
     * Merges the new attribute mappings into the existing ones. Child mappings
     * of attributes with the same name are merged recursively; attributes not
     * yet present are appended.
     *
     * @param existingAttributeMapping
     * @param newAttributeMapping
     */
    private void mergeAttributeMapping(List<AttributeMapping> existingAttributeMapping,
			List<AttributeMapping> newAttributeMapping) {
		try {
			if (!Util.isEmpty(existingAttributeMapping) && !Util.isEmpty(newAttributeMapping)) {
				// New attributes are collected here and added after the loop, so the list being
				// scanned is not changed while it is iterated. They also cannot match later
				// entries of the same batch, so a name repeated in the new list is appended twice.
				List<AttributeMapping> additionalAttributeMapping = new ArrayList<>();
				for (Iterator<AttributeMapping> mapItr = newAttributeMapping.iterator(); mapItr.hasNext();) {
					AttributeMapping newAttr = mapItr.next();
					boolean isAdditional = true;
					for (AttributeMapping existingAttr : existingAttributeMapping) {
						// Example: existing [a, b] and new [b, c] merges b's child mappings
						// recursively, appends c, and gives [a, b, c].
						if (newAttr.getName().equals(existingAttr.getName())) {
							isAdditional = false;
							if (!Util.isEmpty(newAttr.getChildAttributeMappingList())) {
								if (Util.isEmpty(existingAttr.getChildAttributeMappingList())) {
									// An existing attribute with no children takes the new child
									// list itself rather than a merged copy.
									existingAttr.setChildAttributeMappingList(newAttr.getChildAttributeMappingList());
								} else if (!Util.isEmpty(existingAttr.getChildAttributeMappingList())) {
									this.mergeAttributeMapping(existingAttr.getChildAttributeMappingList(),
											newAttr.getChildAttributeMappingList());
								}
							}
						}
					}
					if (isAdditional) {
						log.debug(()-> "isAdditional------>" + newAttr.getName());
						additionalAttributeMapping.add(newAttr);
					}

				}
				existingAttributeMapping.addAll(additionalAttributeMapping);
			}
		} catch (Exception e) {
			log.error(()-> "Exception occurred during merging existing attributes---" + existingAttributeMapping + " new attributes" + newAttributeMapping);
		}
	}


    
    
    public ServiceProviderConfig getServiceProviderConfig() {
		RestApi restApi = null;
		ServiceProviderConfig resource = new ServiceProviderConfig();
		InputStream streamResponse = null;
		String url = null;
		String ref = null;
		try {
			restApi = this.getRestService();
			SCIM2Context scimContext = this.getSCIMContext(false);
			JSONReader scimJreader = new SCIM2JsonReader(scimContext);
			url = restApi.buildWsapiUrl() + URI_SEPRATOR + "ServiceProviderConfig";
			ref = this.buildRefString(url, null);
			streamResponse = restApi.doRawGet(ref);
			// With no response stream, the empty ServiceProviderConfig created above is returned.
			if (streamResponse != null) {
				String responseStr = convertInputStreamToString(streamResponse);
				log.debug(() -> "Response returned: " + responseStr);
				scimJreader.fromString(responseStr, resource);
			}

		} catch (Exception e) {
			String errorMsg = null;
			if (e.getCause() != null) {
				errorMsg = e.getCause().getMessage();
			}
			// Only the cause's message is checked, case-insensitively, for a 401. Any other
			// failure, or one with no cause, is logged and rethrown as a ConnectorException.
			if (Util.isNotNullOrEmpty(errorMsg) && errorMsg.toUpperCase().contains("401 UNAUTHORIZED")) {
				// Lets try to regenerate Access Token.
				regenerateAccessToken(e);
				// Each 401 regenerates the token and repeats the whole request. The inner call
				// releases its own RestApi, and the finally below releases this one.
				resource = this.getServiceProviderConfig();
			} else {
				String effRef = ref;
				log.error(()-> "Unable to get response for URL " + effRef, e);
				throw new ConnectorException(e.getMessage(),e);
			}
		} finally {
			this.release(restApi);
		}
		return resource;
	}

    /**
     * True only when a non-null existing mapping has a non-empty URN exactly equal to
     * newMappingUrn; a null or empty newMappingUrn never matches.
     */
    private boolean checkForExistingMapping(String newMappingUrn) {
        boolean result = false;
        if (!Util.isEmpty(_schemaPropertyMappingList)) {
            for (SchemaPropertyMapping existingMapping : _schemaPropertyMappingList) {
                String urn = existingMapping != null ? existingMapping.getUrn() : null;
                if (Util.isNotNullOrEmpty(urn) && urn.equals(newMappingUrn)) {
                    result = true;
                    break;
                }
            }
        }
        return result;
    }

    /**
     * Maps connector object types to SCIM resource names, for example "account" to "User"; any
     * other type is passed through unchanged.
     */
    private String mapObjectTypeToSCIMResource() {
        String resourceName;
        if ("account".equals(getObjectType())) {
            resourceName = "User";
        } else if ("group".equals(getObjectType())) {
            resourceName = "Group";
        } else if (getObjectType().equals("entitlements")) {
            resourceName = "Entitlement";
        } else if (getObjectType().equals("roles")) {
            resourceName = "Role";
        }  else {
            resourceName = getObjectType();
        }
        return resourceName;
    }

    /**
     * Inverse of mapObjectTypeToSCIMResource, for example "Group" to "group"; unknown resource
     * types are returned as given.
     */
    private String getObjectTypeFromSCIMResource(String resourceType) {
        String iiqObjectType;
        switch (resourceType) {
            case "User":
                iiqObjectType = "account";
                break;
            case "Group":
                iiqObjectType = "group";
                break;
            case "Entitlement":
                iiqObjectType = "entitlements";
                break;
            case "Role":
                iiqObjectType = "roles";
                break;
            default:
                iiqObjectType = resourceType;
        }
        // Copy into an effectively final local so the logging lambda can capture it.
        String effIiqObjectType = iiqObjectType;
        log.debug(()-> "Object type being read : "+effIiqObjectType);
        return iiqObjectType;
    }

    /**
     * Fetches the schema of the SCIM Service Provider
     * @return returns the {@link eldevan.Schema} object
     */
    @Override
    public eldevan.Schema discoverSchema() {
        eldevan.Schema discoveredSchema = new eldevan.Schema();
        // Sets the inherited schema field from the configured schema before the SCIM lookup, so
        // the identity attribute comes from configuration, not from the service provider.
        schema = config.getSchema(getObjectType());
        discoveredSchema.setIdentityAttribute(schema.getIdentityAttribute());

        try {
            discoveredSchema.setObjectType(getObjectType());
            // The native object type is the SCIM resource name, not the connector object type.
            discoveredSchema.setNativeObjectType(mapObjectTypeToSCIMResource());
            SCIM2Context scimContext = getSCIMContext(false);
            ResourceType resourceType = scimContext.getResourceType(mapObjectTypeToSCIMResource());
            if (resourceType == null) {
                // This exception is raised inside the try, so it also reaches the catch below and
                // is wrapped in another ConnectorException unless isValidForRetry accepts it.
                throw new ConnectorException(new Message(Message.Type.Error, "err_scim_resource_doesnt_exist").toString() + " : " + mapObjectTypeToSCIMResource());
            }
            // Passing true makes the mapping step add the discovered attributes to
            // discoveredSchema.
            generateSchemaPropertyMapping(true, discoveredSchema);
            List schemaAttributes = discoveredSchema.getAttributes();
            if (!Util.isEmpty(schemaAttributes)) {
                log.debug(() -> "Schema Attributes : ");
                for (eldevan.Schema.Attribute schemaAttr : (List<eldevan.Schema.Attribute>)schemaAttributes) {
                    log.debug(()-> "Attribute : "+schemaAttr.getName());
                }
            }

        } catch (Exception e) {
            if (!isValidForRetry(e)) {
                log.error(() -> new Message(Message.Type.Error, "err_scim_discover_schema").toString(), e);
                throw new ConnectorException(e);
            } else {
                log.debug(()-> "Retyring discover schema");
                regenerateAccessToken(e);
                // The retry rebuilds from a new Schema after the token is regenerated, and its
                // result replaces the one built so far, so attributes added before the failure are
                // dropped.
                discoveredSchema = discoverSchema();
            }
        }

        return discoveredSchema;
    }

    /**
     * Creates the schema property mapping for a core attribute type and return the created {@link SchemaPropertyMapping}
     * Also adds the attribute to the given {@link eldevan.Schema}
     * @param coreSchema the core schema namespace
     * @param scimContext the current {@link SCIM2Context}
     * @param newSchema the {@link eldevan.Schema} in which the attribute list is to be added
     * @return the created {@link SchemaPropertyMapping}
     * @throws Exception
     */
    private SchemaPropertyMapping createCoreSchemaPropertyMapping(String coreSchema, SCIM2Context scimContext, eldevan.Schema newSchema, boolean isDiscoverSchema) throws Exception
    {
        SchemaPropertyMapping schemaPropertyMapping = null;
        Schema scimSchema;
        if (Util.isNotNullOrEmpty(coreSchema)) {
            // A mapping is created before the lookup, so an unknown coreSchema yields a mapping
            // without a URN or attributes; null is returned only for a null or empty coreSchema.
            schemaPropertyMapping = new SchemaPropertyMapping();
            scimSchema = scimContext.getSchema(coreSchema);
            if (scimSchema != null) {
                schemaPropertyMapping.setUrn(coreSchema);
                List scimSchemaAttributes = scimSchema.getAttributes();
                if (!Util.isEmpty(scimSchemaAttributes)) {
                    List schemaAttributeMappingList = new ArrayList<AttributePropertyMapping>();
                    for (Object schemaAttribute : scimSchemaAttributes) {
                        SchemaAttribute scimAttribute = (SchemaAttribute) schemaAttribute;
                        AttributePropertyMapping attributePropertyMapping = new AttributePropertyMapping();
                        attributePropertyMapping.setName(scimAttribute.getName());
                        // These four names always use the multivalued getter and are added to
                        // newSchema as multi-valued, whatever multiValued flag the service
                        // provider reports and whatever isDiscoverSchema is.
                        if (scimAttribute.getName().equals("entitlements") ||
                                scimAttribute.getName().equals("roles")
                                || scimAttribute.getName().equals("groups")
                                || scimAttribute.getName().equals("members")) {
                            attributePropertyMapping.setSetter(SCIM2_DEFAULT_PROPERTY_SETTER);
                            attributePropertyMapping.setGetter(SCIM2_MULTIVALUED_PROPERTY_GETTER);
                            attributePropertyMapping.setProperty(scimAttribute.getName());
                            createChildAttributesMapping(scimAttribute, attributePropertyMapping);
                            createSchemaAttribute(scimAttribute.getName(), true, getSchemaType(SchemaAttribute.Type.STRING), getObjectType(), newSchema, scimAttribute.getDescription());
                        } else {
                            if (scimAttribute.isMultiValued()) {
                                getMultivaluedAttributePropertyMapping(scimAttribute, attributePropertyMapping, newSchema, isDiscoverSchema);
                            } else {
                                getNonMultiValuedAttributePropertyMapping(scimAttribute, attributePropertyMapping, newSchema, isDiscoverSchema);
                            }
                        }
                        schemaAttributeMappingList.add(attributePropertyMapping);
                    }
                    schemaPropertyMapping.addAttributePropertyMappings(schemaAttributeMappingList);
                }
            }
        }
        return schemaPropertyMapping;
    }

    /**
     * Child mappings carry only name and property, both set to the sub-attribute name, with no
     * getter or setter.
     */
    private void createChildAttributesMapping(SchemaAttribute scimAttribute, AttributeMapping attrMapping) {
        List childAttributes = scimAttribute.getSubAttributes();
        List childAttributeMappingList = new ArrayList<AttributePropertyMapping>();
        for (Object subAttr : childAttributes) {
            SchemaAttribute subAttribute = (SchemaAttribute)subAttr;
            AttributeMapping childAttributePropertyMapping = new AttributePropertyMapping();
            childAttributePropertyMapping.setName(subAttribute.getName());
            childAttributePropertyMapping.setProperty(subAttribute.getName());
            childAttributeMappingList.add(childAttributePropertyMapping);
        }
        attrMapping.setChildAttributeMappingList(childAttributeMappingList);
    }


    /**
     * Creates the schema property mapping for {@link eldevan.Schema} object
     * @param resourceSchemaList list of URN
     * @param scimContext the current {@link SCIM2Context}
     * @param newSchema {@link eldevan.Schema} object in which the fetched attributes are to be added
     * @param isDiscoverSchema true if discover schema or attributes are to be added to the schema
     * @return {@link List} of {@link SchemaPropertyMapping}
     * @throws Exception
     */
    private List<SchemaPropertyMapping> createExtendedSchemaPropertyMapping(List<String> resourceSchemaList, SCIM2Context scimContext, eldevan.Schema newSchema, boolean isDiscoverSchema) throws Exception {
        List schemaPropertyMappingList = new ArrayList<SchemaPropertyMapping>();
        for (String schema : resourceSchemaList) {
            Schema scimSchema = scimContext.getSchema(schema);
            if (scimSchema != null) {
                SchemaPropertyMapping schemaPropertyMapping = new SchemaPropertyMapping();
                schemaPropertyMapping.setUrn(schema);
                List scimSchemaAttributes = scimSchema.getAttributes();
                if (!Util.isEmpty(scimSchemaAttributes)) {
                    List schemaAttributeMappingList = new ArrayList<AttributePropertyMapping>();
                    for (Object schemaAttribute : scimSchemaAttributes) {
                        SchemaAttribute scimAttribute = (SchemaAttribute) schemaAttribute;
                        String attrName = scimAttribute.getName();
                        // id and externalId are left out of extension schemas, so they are never
                        // mapped under an extension URN.
                        if (!attrName.equals("id")
                                && !attrName.equals("externalId")) {
                            AttributePropertyMapping attributePropertyMapping = new AttributePropertyMapping();
                            attributePropertyMapping.setName(scimAttribute.getName());
                            attributePropertyMapping.setProperty(scimAttribute.getName());
                            attributePropertyMapping.setSetter(SCIM2_EXTENDED_PROPERTY_SETTER);
                            attributePropertyMapping.setGetter(getExtendedAttributeGetter(scimAttribute));
                            createChildAttributesMapping(scimAttribute, attributePropertyMapping);
                            // Mappings are always built, but schema attributes are added only
                            // during discovery.
                            if (isDiscoverSchema) {
                                createSchemaAttribute(scimAttribute.getName(), scimAttribute.isMultiValued(), getSchemaType(scimAttribute.getType()), getObjectType(), newSchema, scimAttribute.getDescription());
                            }
                            schemaAttributeMappingList.add(attributePropertyMapping);
                        }

                    }
                    schemaPropertyMapping.addAttributePropertyMappings(schemaAttributeMappingList);
                }
                // A schema the service provider returns is kept even with no attributes; a URN it
                // does not return is skipped without error.
                schemaPropertyMappingList.add(schemaPropertyMapping);
            }
        }
        return schemaPropertyMappingList;
    }

    private static String getExtendedAttributeGetter(SchemaAttribute scimAttribute) {
        String getter = SCIM2_DEFAULT_PROPERTY_GETTER;
        // Multi-valued is checked first, so a multi-valued attribute with sub-attributes gets the
        // extended getter, not the complex one.
        if (scimAttribute.isMultiValued()) {
            getter = SCIM2_EXTENDED_PROPERTY_GETTER;
        } else if (!Util.isEmpty(scimAttribute.getSubAttributes())) {
            getter = SCIM2_EXTENDED_COMPLEX_PROPERTY_GETTER;
        }
        return getter;
    }

	// ==============================================================================
	// private helper APIs
	// ==============================================================================

	/**
	 * Gets the multivalued attribute mapping for given SCIM attribute
	 * 
	 * @param scimAttribute
	 *            the SCIM attribute
	 * @param attributePropertyMapping
	 *            the scim attribute property mapping object
	 * @param schema
	 *            the IIQ connector schema object
	 * @param discoverSchema
	 *            whether discover schema or not
	 */
	private void getMultivaluedAttributePropertyMapping(
			SchemaAttribute scimAttribute,
			AttributePropertyMapping attributePropertyMapping,
			eldevan.Schema schema, boolean discoverSchema) {

		// multivalued attribute i.e. emails, phoneNumbers, ims, addresses on
		// both side (local and remote)
		// from SCIM side, it may have multivalued complex attribute support,
		// hence mapping on both ends may be multilevel
		// from IIQ side, it may only have single level/flat multivalued complex
		// attribute mapping support
		attributePropertyMapping
				.setSetter(SCIM2Connector.SCIM2_MULTIVALUED_PROPERTY_SETTER);
		attributePropertyMapping
				.setGetter(SCIM2Connector.SCIM2_MULTIVALUED_PROPERTY_GETTER);

		List<SchemaAttribute> subAttributesList = scimAttribute
				.getSubAttributes();

		// With no sub-attributes, the mapping keeps only the multivalued setter and getter: no
		// child mappings and no schema attributes are created.
		if (!Util.isEmpty(subAttributesList)) {

			// this is multivalued attribute, so need to locally add the sub
			// attributes (flat) as mapping
			List<AttributeMapping> childAttributeMappingList = new ArrayList<AttributeMapping>();

			// type attribute would contain the supported canonical values for
			// the parent multivalued attributes.
			List<String> canonicalTypes = null;

			// this flag is required to distinguish if the multivalued complex
			// attribute has any primary and secondary support.
			boolean isPrimaryAttribute = false;

			/*
			 * loop through all the child attributes and check for the presense
			 * of "type" and "primary" attributes. These attribute are required
			 * or rather needs to be handled separately.
			 */
			for (SchemaAttribute subAttribute : subAttributesList) {

				// getName() must be non-null for every sub-attribute. If "type" appears twice, the
				// later one's canonical values are used.
				if (subAttribute.getName().equals("type")) {
					canonicalTypes = subAttribute.getCanonicalValues();
				}

				if (subAttribute.getName().equals("primary")) {
					isPrimaryAttribute = true;
				}

				// adding all sub attribute mapping under the parent multivalued
				// attribute
				AttributeMapping childAttributePropertyMapping = new AttributePropertyMapping();
				// "type" and "primary" still get child mappings. The property is the bare
				// sub-attribute name, unlike the dotted property used for single-valued complex
				// attributes.
				childAttributePropertyMapping.setName(subAttribute.getName());
				childAttributePropertyMapping.setProperty(subAttribute
						.getName());

				childAttributeMappingList.add(childAttributePropertyMapping);

			}

			// creating dynamic schema attribute for multivalued attribute, this
			// will add attribute at the root level as well as it support
			// "primary" and secondary attribute
			// assumption is the canonical values for the multivalued attributes
			// remains fixed.
			createSchemaAttributeForMultivalued(canonicalTypes,
					isPrimaryAttribute, scimAttribute, schema, discoverSchema);

			attributePropertyMapping
					.setChildAttributeMappingList(childAttributeMappingList);

		}

	}

	/**
	 * Gets the not multivalued attribute mappings
	 * 
	 * @param scimAttribute
	 *            the SCIM attribute
	 * @param attributePropertyMapping
	 *            the scim attribute property mapping object
	 * @param schema
	 *            the IIQ connector schema object
	 * @param discoverSchema
	 *            whether discover schema or not
	 */
	private void getNonMultiValuedAttributePropertyMapping(
			SchemaAttribute scimAttribute,
			AttributePropertyMapping attributePropertyMapping,
			eldevan.Schema schema, boolean discoverSchema) {

		// nonMultivalued attribute on local side
		// nonMultivalued attribute can either be non complex attribute like :
		// username,displayname,preferredLanguage etc, or nonMultiValued
		// complexProperty like name, meta etc or nonMultivalued
		// complexTypeProperty (singleValued with multiValued sub attribute) like
		// "meta.resourceType","name.familyName"
		List<SchemaAttribute> subAttributesList = scimAttribute
				.getSubAttributes();

		if (!Util.isEmpty(subAttributesList)) {

			// this is the case of nonmultivalued property complex type property
			// i.e complex attributes with multivalued attribute support, but
			// just locally single inner most non multivalued attributes does
			// not need a count
			List<AttributeMapping> childAttributeMappingList = new ArrayList<AttributeMapping>();

			// create an attribute mapping in for all scim attribute's subAttr
			for (SchemaAttribute subAttribute : subAttributesList) {

				// non multivalued attribute has parent-child relationship, but
				// children are defined as flat attribute, so creating a new
				// mapping for this complex properties's sub attribute.
				AttributeMapping childAttributePropertyMapping = new AttributePropertyMapping();

				// For example, parent "meta" and sub "resourceType" give property
				// "meta.resourceType", while the mapping name stays "resourceType".
				String childAttributeProperty = scimAttribute.getName() + "."
						+ subAttribute.getName();

				// important, name of the new mapping and property for the
				// attribute mapping removes the scim level mapping. New name of
				// the mapping will be "resourceType", the property will
				// be meta.resourceType
				childAttributePropertyMapping.setName(subAttribute.getName());
				childAttributePropertyMapping
						.setSetter(SCIM2Connector.SCIM2_DEFAULT_PROPERTY_SETTER);
				childAttributePropertyMapping
						.setGetter(SCIM2Connector.SCIM2_DEFAULT_PROPERTY_GETTER);
				childAttributePropertyMapping
						.setProperty(childAttributeProperty);

				childAttributeMappingList.add(childAttributePropertyMapping);

				// now the same SCIM attribute can be defined as a flat schema
				// attribute as well, like root level "type" and also inner
				// "type" for displayName
				if (discoverSchema) {
					// The schema attribute uses the full dotted name and the sub-attribute's own
					// type and is always single-valued.
					createSchemaAttribute(childAttributeProperty, false,
							getSchemaType(subAttribute.getType()),
							getObjectType(), schema,
							getSchemaAttributeDescription(scimAttribute,
									subAttribute));
				}

			}

			// For a complex attribute, the parent mapping gets no setter, getter or property, only
			// children.
			attributePropertyMapping
					.setChildAttributeMappingList(childAttributeMappingList);

		} else {

			// this is case of simple non-multivalued non complex attribute
			if (discoverSchema) {
				// A simple attribute uses its own description directly, with no fallback.
				createSchemaAttribute(scimAttribute.getName(), false,
						getSchemaType(scimAttribute.getType()), getObjectType(),
						schema, scimAttribute.getDescription());
			}

			attributePropertyMapping
					.setSetter(SCIM2Connector.SCIM2_DEFAULT_PROPERTY_SETTER);
			attributePropertyMapping
					.setGetter(SCIM2Connector.SCIM2_DEFAULT_PROPERTY_GETTER);
			attributePropertyMapping.setProperty(scimAttribute.getName());

		}

	}

	/**
	 * Creates Multivalued schema attributes as per the local IIQ format : for
	 * type attribute, anything other than "primary" is created as simple nested
	 * attribute i.e emails.work.value, in case of "primary" attribute, both
	 * primary and secondary creates the nested attribute. "primary" and
	 * "secondary" create two attribute, i.e. emails.work.primary.value and
	 * emails.work.secondary.value
	 * 
	 * @param canonicalTypes
	 *            the canonical values for type attribute
	 * @param isPrimaryAttribute
	 *            whether this attribute has primary support
	 * @param scimAttribute
	 *            scimattribute to check
	 * @param schema
	 *            the schema object
	 * @param discoverSchema
	 *            whether discover schema or not
	 */
	private void createSchemaAttributeForMultivalued(
			List<String> canonicalTypes, boolean isPrimaryAttribute,
			SchemaAttribute scimAttribute, eldevan.Schema schema,
			boolean discoverSchema) {

		// Every schema change in this method is gated by discoverSchema, so with false it adds
		// nothing.
		List<SchemaAttribute> subAttributesList = scimAttribute
				.getSubAttributes();
		if (!Util.isEmpty(subAttributesList)) {

			// multivalued attribute will have sub attributes
			if (!Util.isEmpty(canonicalTypes)) {

				// multivalued complex attribute supports attribute like type,
				// primary etc, so creating nested variables for same

				// 1. assumption is that type would always contain canonical
				// values, if type is there.
				// 2. logic defined below is based on the fixed behavior of sub
				// attribute. CHANGE IN ANY ASSUMPTION WOULD BREAK THIS LOGIC.

				for (String type : canonicalTypes) {

					// With "primary" support, each canonical type gets two attributes per
					// remaining sub-attribute. For example, types [work, home] and sub-attributes
					// [value, display, type, primary] give 2 x 2 x 2 = 8 attributes, such as
					// emails.work.primary.value and emails.home.secondary.display.
					if (isPrimaryAttribute) {

						// loop through the sub attributes (second level) inside
						// the type attributes of multivalued parent attribute
						for (SchemaAttribute subAttribute : subAttributesList) {

							// "type" and "primary" only drive the naming above, so they never
							// become schema attributes of their own here.
							if (!(subAttribute.getName().equals("type") || (subAttribute
									.getName().equals("primary")))) {

								// name.<canonical type>.primary.<subattribute>
								// name.home.primary.familyName
								String primaryAttrName = scimAttribute
										.getName()
										+ "."
										+ type
										+ "."
										+ "primary"
										+ "."
										+ subAttribute.getName();

								// name.<canonical type>.secondary.<subattribute>
								// for multivalued attribute (complex),
								// complexType property, non-multivalued
								// (primitive), nonmultivalued attirbute handle
								// each seperatedly
								String secondaryAttrName = scimAttribute
										.getName()
										+ "."
										+ type
										+ "."
										+ "secondary"
										+ "."
										+ subAttribute.getName();

								if (discoverSchema) {
									// Expanded names are always typed STRING, whatever type the
									// sub-attribute declares.
									createSchemaAttribute(primaryAttrName,
											false,
											getSchemaType(SchemaAttribute.Type.STRING),
											getObjectType(), schema,
											getSchemaAttributeDescription(
													scimAttribute, subAttribute));
									createSchemaAttribute(secondaryAttrName,
											false,
											getSchemaType(SchemaAttribute.Type.STRING),
											getObjectType(), schema,
											getSchemaAttributeDescription(
													scimAttribute, subAttribute));
								}

							}
						}

					} else {
						// no need to create the additional primary/secondary
						// variable.
						// loop through the sub attributes of multivalued
						// attribute
						// except type, as we have already got canonical values
						for (SchemaAttribute subAttribute : subAttributesList) {

							// only creating the sub attributes
							if (!subAttribute.getName().equals("type")) {

								// name.<canonical type>.value
								// i.e. emails.work.value
								String attrName = scimAttribute.getName() + "."
										+ type + "." + subAttribute.getName();

								if (discoverSchema) {
									createSchemaAttribute(attrName, false,
											getSchemaType(SchemaAttribute.Type.STRING),
											getObjectType(), schema,
											getSchemaAttributeDescription(
													scimAttribute, subAttribute));
								}

							}

						}
					}

				}

			} else {

				// multivalued property, but does not support canonical types,
				// have to be handled seperately, creating the same as single
				// nested attribute.
				// i.e. entitlements.<subproperty>
				for (SchemaAttribute subAttribute : subAttributesList) {

					// Without canonical types there is one attribute per sub-attribute, such as
					// entitlements.value, with no per-type expansion.
					String attrName = scimAttribute.getName() + "."
							+ subAttribute.getName();

					if (discoverSchema) {
						createSchemaAttribute(attrName, false,
								getSchemaType(SchemaAttribute.Type.STRING),
								getObjectType(), schema,
								getSchemaAttributeDescription(scimAttribute,
										subAttribute));
					}

				}

			}

		}

	}

	/**
	 * Gets the description for a schema attribute
	 * 
	 * @param parentAttribute
	 *            parentSCIMattribute
	 * @param childAttribute
	 *            child SCIM attribute
	 * @return child attr description if not null/empty else fallback to parent
	 */
	private static String getSchemaAttributeDescription(
			SchemaAttribute parentAttribute, SchemaAttribute childAttribute) {

		// A null child is allowed and falls back to the parent, which must be non-null. The result
		// can still be null or empty when both lack a description.
		String description = (childAttribute != null) ? childAttribute
				.getDescription() : null;

		if (Util.isNullOrEmpty(description)) {

			description = parentAttribute.getDescription();

		}

		return description;

	}

	/**
	 * Create a schema attribute object based on the scim attribute property,
	 * and need to be added to schema object
	 * 
	 * @param attrName
	 *            Name of the attribute
	 * @param isMultiValued
	 *            if attribute is multivalued
	 * @param attrType
	 *            schema attribute type
	 * @param objectType
	 *            the objectType attribute
	 * @param schema
	 *            the parent schema object
	 * @param attrDescription
	 *            the attribute description
	 */
	private void createSchemaAttribute(String attrName, boolean isMultiValued,
			eldevan.Schema.Type attrType, String objectType,
			eldevan.Schema schema, String attrDescription) {

		// Only the exact name "password" is skipped. Dotted names that contain it are still added.
		if (!attrName.equals("password")) {

			eldevan.Schema.Attribute schemaAttr = new eldevan.Schema.Attribute();

			schemaAttr.setName(attrName);
			schemaAttr.setMulti(isMultiValued);
			schemaAttr.setType(attrType);
			schemaAttr.setObjectType(objectType);

			// entitlements and roles are marked as managed entitlement
			// attributes with their own schema object type
			if (attrName.equals("entitlements") || attrName.equals("roles")) {

				schemaAttr.setSchemaObjectType(attrName);
				schemaAttr.setEntitlement(true);
				schemaAttr.setManaged(true);

			}

			if (attrName.equals("groups")) {

				// groups are managed entitlements of the "group" schema object
				schemaAttr.setSchemaObjectType("group");
				schemaAttr.setEntitlement(true);
				schemaAttr.setManaged(true);

			}

			if (Util.isNotNullOrEmpty(attrDescription)) {
				schemaAttr.setDescription(attrDescription);
			}

			List<String> existingSchemaAttributes = schema.getAttributeNames();

			// only add the schema attribute if no attribute with the same name
			// is already present
			if (!Util.isEmpty(existingSchemaAttributes)
					&& !existingSchemaAttributes.contains(attrName)) {

				schema.addAttribute(schemaAttr);
				log.debug(() -> {
					return "Created schema attribute " + attrName;
				});

			} else if (Util.isEmpty(existingSchemaAttributes)) {

				// no attributes as of now, lets create new one
				schema.addAttribute(schemaAttr);
				log.debug(() -> {
					return "Created schema attribute " + attrName;
				});

			}

		}

	}

	/**
	 * Method to get schema extensions defined for particular resource type
	 * 
	 * @param resourceType
	 *            the resource type
	 * @return List<String> the list of schema extension
	 */
	private List<String> getSchemaExtensionList(String resourceType)
			throws IOException, SCIMException {

		List<String> values = new ArrayList<>();
		SCIM2Context scimContext = null;

		try {

			scimContext = getSCIMContext(false);

			ResourceType resource = scimContext.getResourceType(resourceType);
			List<ResourceType.SchemaExtension> schemaExtensionsList = (resource != null) ? resource
					.getSchemaExtensions() : null;

			if (!Util.isEmpty(schemaExtensionsList)) {

				for (ResourceType.SchemaExtension schema : schemaExtensionsList) {

					values.add(schema.getSchema());

				}

			}

		} catch (Exception e) {

			log.error(() -> {
				return "Error while fetching schema extension for resource "
						+ resourceType;
			}, e);

			throw new ConnectorException(e.getMessage(), e);

		}

		// This is empty when the resource type declares no schema extensions.
		return values;

	}

	/**
	 * Gets the schemaType for scimAttribute type
	 * 
	 * @param type
	 *            the SCIM type
	 * @return the equivalent type in schema
	 */
	private eldevan.Schema.Type getSchemaType(
			SchemaAttribute.Type type) {

		eldevan.Schema.Type schemaType = null;

		// A null type makes this switch throw NullPointerException, and any type not listed below
		// ends in ConnectorException, so callers get no null result for a bad type.
		switch (type) {
		// STRING falls through to the shared assignment below, together with REFERENCE, BINARY and
		// URI.
		case STRING:

		case REFERENCE:
		case BINARY:
		case URI:
			schemaType = eldevan.Schema.Type.STRING;
			break;

		case INTEGER:
		case DECIMAL:

			// Both branches yield INT, so INTEGER and DECIMAL attributes both become INT schema
			// attributes.
			schemaType = (type == SchemaAttribute.Type.INTEGER) ? eldevan.Schema.Type.INT
					: eldevan.Schema.Type.INT;

			// there is no datatype for long, so using int as default.
			break;

		case BOOLEAN:
			schemaType = eldevan.Schema.Type.BOOLEAN;
			break;

		case DATETIME:
			schemaType = eldevan.Schema.Type.DATETIME;
			break;

		default:
			throw new ConnectorException("Unknown type: " + type);

		}

		return schemaType;

	}

	private RestApi getRestService() throws Exception {
		RestApi scimRest = null;
		boolean enforceNewAccessToken = false;

		String authType = this.getString("authType");
		// During test connection with OAuth2Login, a new token is always requested and the cached
		// one is dropped, so the cached-token branch below is skipped.
		if (authType.equalsIgnoreCase("OAuth2Login") && isInTestConnection) {
			enforceNewAccessToken = true;
			generatedToken = null;
		}

		final String sslProtocol = this.getString("SSL_PROTOCOL_VERSION");
		log.debug(() -> "SCIM 2.0 SSL protocol version used is " + sslProtocol);

		final String url = this.getRequiredString("host");
		log.debug(() -> "SCIM 2.0 URL used is " + url);

		if (authType.equalsIgnoreCase("Basic")) {
			String user = this.getRequiredString("user");
			String password = this.getRequiredString("password");

			scimRest = new RestApi(new URI(url), user.trim(), password.trim(), null, null,
					this.createScimHeaders(user, password, null), this.getConnectionTimeout());

		} else if (generatedToken != null) {
			scimRest = new RestApi(new URI(url), null, null, null, null,
					this.createScimHeaders(null, null, generatedToken), this.getConnectionTimeout());
		} else if (authType.equalsIgnoreCase("OAuth2Login")) {
			scimRest = new RestApi(new URI(url), null, null, null, null,
					this.createScimHeaders(null, null, getAccessToken(enforceNewAccessToken)),
					this.getConnectionTimeout());
		} else if (authType.equalsIgnoreCase("No Auth")) {
			scimRest = new RestApi(new URI(url), null, null, null, null, this.createScimHeaders(null, null, null), getConnectionTimeout());
		} else {
			scimRest = new RestApi(new URI(url), null, null, null, null,
					this.createScimHeaders(null, null, getOauthToken()), this.getConnectionTimeout());
		}
		scimRest.setTLSVersion(sslProtocol);
		return scimRest;
	}

	private void regenerateAccessToken(Exception e) throws ConnectorException {
		log.debug(() -> "Starting token regeneration ");
		String authType = this.getString("authType");
		// Regeneration runs at most once per instance, because the flag is set here and never
		// cleared in this class. A second failure is rethrown.
		if ("OAuth2Login".equals(authType) && !this.isRegenerateFlow) {
			this.isRegenerateFlow = true;
			// The new token is stored in generatedToken first, so the reloaded context's RestApi
			// picks it up through the cached-token branch.
			this.getAccessToken(true);
			try {
				this.getSCIMContext(true);
			} catch (Exception ex) {
				log.error(() -> "Exception while reloading scimContext.", ex);
				// The original failure's message is kept, with the reload exception as the cause.
				throw new ConnectorException(e.getMessage(), ex);
			}
			log.debug(() -> "Tokens regenerated");
		} else {
			throw new ConnectorException(e.getMessage(), e);
		}
	}
    
	/**
	 * Gets token.
	 *
	 * @param enForce for regenerating token
	 * @return the token
	 * @throws ConnectorException if any error occurs
	 */
	@SensitiveTraceReturn
	private String getAccessToken(boolean enForce) throws ConnectorException {
		Map<String, Object> tokenInfo = (Map<String, Object>) JsonUtil.parseJson(config.getString("oauthTokenInfo"), HashMap.class);
		
		if (config.getAttribute("grant_type").equals("JWT_BEARER"))
			setJWTParameters();
		
		// A stored token is reused unless none was saved or regeneration is forced.
		if(tokenInfo == null || enForce)
		{
			try {
			if ((config.getString("grant_type")).equalsIgnoreCase("password")) {
				log.info(() -> "Grant Type : Password");
				Map<String, Object> passworGrantMap = setPasswordGrantParameters();
				tokenInfo = TokenGeneratorFactory.getTokenInfo(passworGrantMap);
			} else {
				tokenInfo = TokenGeneratorFactory.getTokenInfo(config.getConfig());
			}
			} catch (ConnectorException ce) {
				throw ce;
			} catch (Exception e) {
				throw new ConnectorException("Token generation failed. " + e.getMessage(), e);
			}

			// Tokens fetched during test connection are not persisted to connector state.
			if (!isInTestConnection) {
				setConnectorState("oauthTokenInfo", JsonUtil.toJson(tokenInfo));
				if (!Util.isEmpty(tokenInfo) && Util.isNotNullOrEmpty((String)tokenInfo.get("refresh_token"))) {
					setConnectorState("refresh_token", tokenInfo.get("refresh_token"));
				}
				saveConnectorState();
			}
		}
		// For example, token_type "Bearer" and access_token "abc" give "Bearer abc".
		this.generatedToken = (String)tokenInfo.get("token_type") + " " + (String)tokenInfo.get("access_token");
		return this.generatedToken;
	}
	
	private void setJWTParameters() throws ConnectorException {
		Map<String, Object> additionalJwtPayloadMap = null;
		Map<String, Object> payloadMap = new HashMap<String, Object>();
		try {
			// Put headers in config
			config.setAttribute("oAuthJwtHeader", (Map<String, Object>) JsonUtil.parseJson(config.getString("oAuthJwtHeader")));
			
			// Put payloads in config
			payloadMap.put("iss", config.getAttribute("iss"));
			payloadMap.put("sub", config.getAttribute("sub"));
			payloadMap.put("aud", config.getAttribute("aud"));
			payloadMap.put("exp", "3");

			additionalJwtPayloadMap = (Map<String, Object>) JsonUtil.parseJson(config.getString("additional_payload"), HashMap.class);
			// Put additional payloads in config
			if (!Util.isEmpty(additionalJwtPayloadMap)) {
				// Additional payload entries overwrite iss, sub, aud or exp when they use the same
				// key.
				for (Map.Entry<String, Object> e : additionalJwtPayloadMap.entrySet()) {
					payloadMap.put(e.getKey(), e.getValue());
				}
			}
			config.setAttribute("oAuthJwtPayload",payloadMap);
		} catch (Exception e) {
			// Any parse or config failure is reported as this message key.
			throw new ConnectorException("err_scim_invalid_json_format");
		}
	}

	
	@SensitiveTraceReturn
	private String getOauthToken() {
		String oauthToken = this.getRequiredString("oauthBearerToken");
		// A value without a space gets the Bearer prefix: "abc" becomes "Bearer abc". "Token abc"
		// is sent unchanged.
		String[] arr = oauthToken.split(" ");
		return (arr.length == 1) ? "Bearer " + oauthToken : oauthToken;
	}

	private String buildRefString(String refObject, String nativeIdentifier) {
		String ref = null;

		// For example, "Users" and "42" give "Users/42". An empty id gives just "Users". An empty
		// refObject with an id present fails.
		if (Util.isNotNullOrEmpty(refObject) && Util.isNotNullOrEmpty(nativeIdentifier)) {
			ref = refObject + "/" + nativeIdentifier;
		} else if (Util.isNullOrEmpty(nativeIdentifier)) {
			ref = refObject;
		}

		if (Util.isNullOrEmpty(ref)) {
			throw new ConnectorException("Unable to construct _ref object for get/update/delete operations");
		}
		return ref;
	}

	@SensitiveTraceReturn
	private List<Header> createScimHeaders(String user, String password, String oauthToken) throws AuthenticationException {
		List<Header> headers = new ArrayList<Header>();
		final String DEFAULT_SCIM_CONTENT_TYPE = "application/scim+json";
		String contentType = this.getString("contentType");
		// The SCIM content type is used when none is configured. Accept is sent only when
		// configured.
		if (Util.isNullOrEmpty(contentType)) {
			contentType = DEFAULT_SCIM_CONTENT_TYPE;
		}
		String accept = this.getString("accept");
		headers.add(new BasicHeader("Content-Type", contentType));
		if (Util.isNotNullOrEmpty(accept)) {
			headers.add(new BasicHeader("Accept", accept));
		}

		String authType = this.getRequiredString("authType");
		if (authType.equalsIgnoreCase("Basic")) {
			UsernamePasswordCredentials creds = new UsernamePasswordCredentials(user, password);
			HttpGet httpGet = new HttpGet();
			BasicScheme scheme = new BasicScheme();
			// Produces the Authorization header for Basic credentials.
			Header authorizationHeader = scheme.authenticate(creds, httpGet, null);
			headers.add(authorizationHeader);
		} else if (authType.equalsIgnoreCase("No Auth")) {
			if (this.getString("noAuthHeaders") != null) {
				Map<String, String> headerMap = (Map<String, String>) this.getConfig().getAttribute("noAuthHeaders");

				if (!Util.isEmpty(headerMap)) {
					log.debug(() -> "Testing connection with custom headers");
					headerMap.forEach((key, val) -> {
						try {
							// Header values are decrypted. If decryption fails, the stored value
							// is sent as is.
							headers.add(new BasicHeader(key, getConnectorServices().decrypt(val)));
						} catch (Exception e) {
							headers.add(new BasicHeader(key, val));
							log.error(() -> "Exception occured while decrypting header value, Adding header value as it is.", e);
						}
					});
				}
			}
		}else {
			headers.add(new BasicHeader("Authorization", oauthToken));
		}

		return headers;
	}

	private SCIM2Context getSCIMContext(boolean reloadContext) throws Exception {
		RestApi scimRestApi;
		// The context is built once and cached. A reload creates a new RestApi with the current
		// credentials.
		if (this._scim2Context == null || reloadContext) {
			scimRestApi = this.getRestService();
			this._scim2Context = new SCIM2Context(scimRestApi);
		}
		return this._scim2Context;
	}
	
	/*
	 * SCIM client configuration
	 */
	private SCIM2ClientMappingConfiguration getSCIMConfiguration()
			throws Exception {

		// The mapping configuration is built on first use and reused for the life of this
		// connector.
		if (_mappingConfig == null)
			_mappingConfig = new SCIM2ClientMappingConfiguration(getConfig());
		return _mappingConfig;
	}

	
	/********************************************************************************
	 * GetObject 
	 *******************************************************************************/						
	@Override
	public Map<String, Object> read(String id) throws ConnectorException,
			ObjectNotFoundException, UnsupportedOperationException {

		LoggerUtil.setOperation(LoggerUtil.opGetObject);
		LoggerUtil.setNativeIdentity(id);
		
		RestApi restApi = null;
		Map<String, Object> readResults = null;
		try {
			restApi = getRestService();
			SCIM2Context scimContext =  getSCIMContext(false);
			
			JSONReader scimJreader = new JSONReader(scimContext);
			String serviceUrl = restApi.buildWsapiUrl();
			// With an empty service URL nothing is requested and null is returned.
			if (Util.isNotNullOrEmpty(serviceUrl)) {
				Resource resource = readResource(new StringBuilder("/").append(mapObjectTypeToSCIMEndpoint()).toString(), 
						id,serviceUrl, restApi, scimJreader);
				if (resource != null) {
					readResults = buildROfromResource(resource, scimContext);
					// The lambda below needs an effectively final variable, and readResults is
					// reassigned in the catch block.
					Map<String, Object> effResourceMap = readResults;
					log.debug(()-> new StringBuilder(String.valueOf(getObjectType())).append(" Map after getObject : ").append(logResource(effResourceMap)).toString());
				}
			}
		} catch (Exception e) {
			// The 404 check applies only once no retry is granted, so an expired token is
			// refreshed before a missing object is reported.
			if (!isValidForRetry(e)) {
				String errorMessage = getErrorMessage(e);
				if (Util.isNotNullOrEmpty(errorMessage) && errorMessage.contains("404")) {
					throw new ObjectNotFoundException(id);
				}
				throw new ConnectorException(e.getMessage(), e);
			} else {
				// The recursive read opens and releases its own RestApi and clears the MDC data
				// itself; this frame still releases the one it opened.
				regenerateAccessToken(e);
				/** retry the read operation once **/
				readResults = read(id);
			}
		} finally {
			LoggerUtil.clearMDCData();
			release(restApi);
		}
		return readResults;
	}
	
	private Resource readResource(String endpoint, String id, String serviceUri, 
			RestApi restClient, JSONReader jreader) throws Exception {
		
		InputStream respStream = null;
		String getReadUrl = getReadUrl(endpoint, id, serviceUri);
		log.debug(()-> new StringBuilder("GetObject URL: ").append(getReadUrl).toString());
		
		respStream = restClient.doRawGet(getReadUrl); 
		
		Resource resource = new Resource();
		// A null response stream yields an empty Resource rather than null.
		if (respStream != null) {
			String responseStr = convertInputStreamToString(respStream);
			log.debug(()-> new StringBuilder("Response returned: ").append(responseStr).toString());
			jreader.fromString(responseStr, resource);
		}
		return resource;
	}

	/**
	 * Example: endpoint "/Users" and id "abc" give "/Users/abc". With explicitAttributesRequest
	 * set, "?" is added, followed by whatever formAggregationQuery appends, and the result is
	 * placed after serviceUri.
	 */
	private String getReadUrl(String endpoint, String id, String serviceUri){
		boolean explicitAttributeRequest = this.config.getBoolean("explicitAttributesRequest");
		StringBuffer retUrl = new StringBuffer(
						new StringBuilder(String.valueOf(endpoint)).append("/")
						.append(id).toString());
		String getReadURL = null;
		if (explicitAttributeRequest) {
			retUrl = retUrl.append("?");
			retUrl = formAggregationQuery(retUrl);
		} 
		
		/** Full url of the resource that needs to be read **/
		getReadURL = serviceUri.concat(retUrl.toString());
		return getReadURL;
	}	
	
	/*****************************************************************************
	 * Aggregation or Iterate Operation
	 ******************************************************************************/
	@Override
	public Iterator<Map<String, Object>> iterate(Filter filter)
			throws ConnectorException, UnsupportedOperationException {
		
		Iterator<Map<String, Object>> iterator = null;
		LoggerUtil.setOperation(LoggerUtil.opIterateObjects);
		LoggerUtil.setObjectType("account");
		
		RestApi restApi = null;
		try {
			restApi = getRestService();
			/** Attribute mapping before the iterator creation */
			generateSchemaPropertyMapping(false, this.config.getSchema(getObjectType()));
			iterator  =  new ScimIterator(restApi, filter, null);
			
		} catch (Exception e) {
			if (isValidForRetry(e)) {
				log.debug(()-> "Retrying schema property mapping generation for aggregation");
				regenerateAccessToken(e);
				/** retry the iterate operation once **/
				iterator = iterate(filter);
			} else {
				/** not retryable: log and handle the error **/ 
				log.error(()->e.getMessage(), e);
				handleException(e);
			}
		} finally {
			LoggerUtil.clearMDCData();
		}
		return iterator;
	}
	
	/******************************************************************************
	 * Partitioning
	 *****************************************************************************/

	@Override
	public List<Partition> getIteratorPartitions(int suggestedPartitionCount, Filter filter, Map<String, Object> ops) throws ConnectorException {
		try {
			// The mapping is generated here too, so partitions can be built from the current
			// schema. A failure of the single retry below is not caught here.
			generateSchemaPropertyMapping(false, this.config.getSchema(getObjectType()));
		} catch (Exception e) {
			if (isValidForRetry(e)) {
				log.debug(()-> "Retrying schema property mapping generation for partitioning");
				regenerateAccessToken(e);
				/** After regenerating the access token, retry the schema property mapping once **/
				generateSchemaPropertyMapping(false, this.config.getSchema(getObjectType()));
			} else {
				log.error(()->e.getMessage(), e);
				handleException(e);
			}
		}
		return getPartitionList(filter, ops, this.config);
	}
	

	/*************************************************************************************
	 *  HELPER METHODS 
	 *************************************************************************************/	
	
	/** common method to verify if there's a need to regenerate the access token **/
	private boolean isValidForRetry(Exception e) {

		String errorMessage = getErrorMessage(e);
		log.debug(()-> new StringBuilder("Checking for retry with error message ").append(errorMessage).append(" retry flag ").append(this.retriedOperation).toString());
		// Retry is granted only for OAuth2Login, on a 401 Unauthorized message or when shouldRetry
		// agrees, and only while the flag is still false. Once set it stays true, so later calls
		// return false and the recursive retries in read, iterate and partitioning stop after one
		// attempt.
		if (getString("authType").equalsIgnoreCase("OAuth2Login") 
				&&  ((!Util.isNothing(errorMessage) && errorMessage.toUpperCase().contains("401 UNAUTHORIZED")) 
					|| (shouldRetry(e, errorMessage)))
				&& retriedOperation == false) {
		 	this.retriedOperation = true;
			return true;
		}
		return false;
	}
	
	/** method to return the partition list for partitioning aggregation 
	 * Each endpoint defined for aggregation/partitioning would have its partition list **/
	private List<Partition> getPartitionList(Filter filter, Map<String, Object> ops, ConnectorConfig connConfig) {

		List<Partition> partitionList = new ArrayList<Partition>();
		// The map is keyed by SCIM endpoint, and each entry lists filter statements. With no map,
		// or no entry for this object type, an empty list is returned.
		Map<String, List<String>> filterMap = (Map<String, List<String>>) this.config.getAttribute("partitionFilterMap");
		if (!Util.isEmpty(filterMap)) {
			try {
				String resType = mapObjectTypeToSCIMEndpoint();
				List<String> scimResourcePartition  = filterMap.get(resType);
				if (!Util.isEmpty(scimResourcePartition)) {
					// There is one partition per statement, and each one carries the caller's
					// filter and ops.
					for (String filterStatement: scimResourcePartition) {
						Partition partition = new Partition();
						partition.setName(new StringBuilder(String.valueOf(getObjectType())).append(" partition of SCIM resource '")
									.append(resType).append(" ' with statement as '")
									.append(filterStatement).toString());
						partition.setAttribute("partitionStatement", filterStatement);
						partition.setAttribute("partitionFilter", filter);
						partition.setObjectType(getObjectType());
						partition.setAttribute("partitionOps", ops);
						partitionList.add(partition);
					}
				}
			} catch (Exception e){
				log.error(()-> new StringBuilder("Error while fetching filter map for object type'")
						.append(getObjectType()).toString());
				// An existing ConnectorException is rethrown as is. Other exceptions are wrapped.
				if (e instanceof ConnectorException)
					throw (ConnectorException) e;
				else
					throw new ConnectorException(e);
			}
		}
		return partitionList;
	}
	/**
	 * generates the schema property mapping
	 * @param isDiscoverSchema flag to discover the schema
	 * @param schema schema
	 */
	private void generateSchemaPropertyMapping(boolean isDiscoverSchema,eldevan.Schema schema) {
		// The mappings go into the config and into the connector state, and the state is saved, so
		// both hold the same list before it is logged.
		_schemaPropertyMappingList = getSchemaPropertyMapping(isDiscoverSchema,schema);

		config.setAttribute("schemaPropertyMappings", _schemaPropertyMappingList);
		setConnectorState("schemaPropertyMappings", _schemaPropertyMappingList);
		saveConnectorState();

		for (SchemaPropertyMapping schemProp : _schemaPropertyMappingList) {
			try {
				String effSchemProp = schemProp.toXml();
				log.debug(() -> "Schema property mapping :" + effSchemProp);
			} catch (GeneralException e) {
				// A mapping that cannot be rendered as XML is only logged, and the loop moves on
				// to the next one.
				log.error(() -> "Error generating schema property mapping xml " + e);
			}
		}
	}
	
	public Iterator<Map<String, Object>> iterate(final Partition partition) throws ConnectorException,
			UnsupportedOperationException {

	    log.debug(() -> " Received partitioned aggregation request for partition '" + partition.getName());
		
		LoggerUtil.setOperation(LoggerUtil.opIterateObjects);
		LoggerUtil.setObjectType("account");

		RestApi scimRestApi = null;
		
		Iterator scimIterator = null;

		try {
			scimRestApi = this.getRestService();
			scimIterator = new ScimIterator(scimRestApi, (Filter) (partition.getAttribute("partitionFilter")), (String)(partition.getAttribute("partitionStatement")));
		}
		catch(Exception e) {
			// A retryable failure gets a new access token and then repeats the whole call with the
			// same partition.
			if (isValidForRetry(e)) {
				regenerateAccessToken(e);
				scimIterator = iterate(partition);
			} else {
				log.error(() -> e.getMessage(), e);
				handleException(e);
			}
		} finally {
			// Runs on every exit, including after the retry, so no MDC data from this operation is
			// left on the thread.
			LoggerUtil.clearMDCData();	
		}

		return scimIterator;		
	}

	/*
	 * Formats date to string in specified date format and timezone
	 */
	private String formatDate(Date date) {

		String dateFormat = (String) config.getString("dateEvalFormat");

		if (Util.isNullOrEmpty(dateFormat)) {
			dateFormat = "yyyy-MM-dd'T'HH:mm:ss'Z'";
		}

		String serverTimeZone = (String) config.getString("ServerTimeZone");

		if (Util.isNullOrEmpty(serverTimeZone)) {
			_serverTimeZone = UTC_TIMEZONE;
		}

		final DateFormat df = new SimpleDateFormat(dateFormat, Locale.ENGLISH);
		df.setTimeZone(TimeZone.getTimeZone(_serverTimeZone));

		return df.format(date);

	}
	
	/*
	 * Gets last aggregation date
	 */
	private Object getLastAggregationDate() throws ParseException {

		Object lastAggDate = config.getAttribute("lastAggregationDate_" + getObjectType());


		if(null != lastAggDate) {
			
			String dateFormat = (String) config.getString("dateEvalFormat");

			if (Util.isNullOrEmpty(dateFormat)) {
				dateFormat = "yyyy-MM-dd'T'HH:mm:ss'Z'";
			}

			String serverTimeZone = (String) config.getString("ServerTimeZone");

			if (Util.isNullOrEmpty(serverTimeZone)) {
				_serverTimeZone = UTC_TIMEZONE;
			}

			final DateFormat df = new SimpleDateFormat(dateFormat, Locale.ENGLISH);
			df.setTimeZone(TimeZone.getTimeZone(_serverTimeZone));

			
			// A stored string is returned as it is; only a Date is formatted with the configured
			// pattern and time zone.
			if (lastAggDate instanceof String) {
				return (String)lastAggDate;
			}
			else {
				return df.format((Date)lastAggDate);
			}

		}
		
		// Null when no date has been stored for this object type.
		return lastAggDate;
	}

	/*
	 * Map object type to SCIM object type (SCIM2 endpoints)
	 */
	private String mapObjectTypeToSCIMEndpoint() throws Exception {
		
		if("account".equals(getObjectType()))
			return "Users";
		else if ("group".equals(getObjectType()))
			return "Groups";
		else if (getObjectType().equals("entitlements") ) {
			return "Entitlements";
		} else if (getObjectType().equals("roles") ) {
			return "Roles";
		}else {

			// Only types other than these four fixed names need the ResourceTypes lookup.
			return getEndpointFromResourceTypes(getObjectType());
		}
	}

	/**
	 * Get the endpoint for a resource type.
	 *
	 * @param	resourceType	The type of resource to retrieve the endpoint for
	 * @return	The endpoint to query for the resource type.
	 * @throws Exception
	 */
	private String getEndpointFromResourceTypes(String resourceType)
			throws Exception {

		// Cache all possible values here
		if (_endpointsByResourceType == null) {
			// Built once on the first lookup and then reused for the life of this instance.
			_endpointsByResourceType = new HashMap<String, String>();
			SCIM2Context scimContext = getSCIMContext(false);
			ListResponse<ResourceType> resourceTypes = scimContext.getResourceTypes();
			for (ResourceType type : resourceTypes.getResources()) {
				String endpoint = type.getEndpoint();
				// A leading slash is dropped, so "/Users" is stored as "Users".
				if (endpoint.startsWith("/")) {
					endpoint = endpoint.substring(1);
				}
				_endpointsByResourceType.put(type.getName(), endpoint);
			}
		}

		String endpoint = _endpointsByResourceType.get(resourceType);
		if (endpoint == null) {
			// A name the server does not list is an error here, not a null.
			throw new ConnectorException("No endpoint found for resource type - " + resourceType);
		}

		return endpoint;
	}
	
	public List<String> getSplitedAttributeName(String attrName) {
		List<String> subAttribute = null;
		// Null unless the name has at least one dot: "name.givenName" gives [name, givenName], and
		// "userName" gives null.
		if(Util.isNotNullOrEmpty(attrName)) {
			String[] formAttr = attrName.split("\\.");
			int noAttr = formAttr.length;
			if(noAttr >= 2) {
				subAttribute = new ArrayList<String>();
				for(int count=0;count < noAttr;count++) {
					subAttribute.add(formAttr[count]);
				}
			}
		}
		return subAttribute;
	}

	/*
	 *  Build Resource object from Mappers
	 */
	private Map<String, Object> buildROfromResource(Resource resource, SCIMContext scimContext) {
		Map<String, Object> resourceMap = new HashMap<String, Object>();

		try {
			String identityAttribute=config.getSchema(getObjectType()).getIdentityAttribute();
			Mapper scimMapper = new SCIM2ConnectorMapper(scimContext,getSCIMConfiguration(),identityAttribute);
			try {
				scimMapper.apply(resource.getMeta().getResourceType(), resource, resourceMap);
			}catch(Exception e) {
				log.error(() -> "Error occurred applying Schema mapping, try to discover Schema attributes");
				throw e;
			}
			
			// Formatting runs on the mapped values before unescaping, and any failure in these
			// steps becomes a ConnectorException.
			formatRO(resourceMap,resource.getMeta().getResourceType());
			
			//unescaping
			resourceMap= SCIM2ConnectorUtility.unescapeRO(resourceMap);
		} catch (Exception e) {
			throw new ConnectorException(e);
		}

		return resourceMap;

	}
	
	
	/**
	 * Prefixes display names with their type, removes attributes missing from the
	 * schema and sets the disabled flag.
	 *
	 * @param resourceObject resource object to format
	 * @param resourceType SCIM resource type of the object
	 * @throws SCIMException if no schema is found for the resource type
	 */
	private void formatRO(Map<String,Object> resourceObject, String resourceType) throws SCIMException {
		// An empty map is left as it is and gets no disabled flag.
		if(!Util.isEmpty(resourceObject)) {
			if((getObjectType().equals("entitlements") || getObjectType().equals("roles") || getObjectType().equals("group"))
					&& resourceObject.containsKey("type")) {
				String displayName = (String)resourceObject.get("displayName");
				String type = (String)resourceObject.get("type");
				if(Util.isNotNullOrEmpty(type) && Util.isNotNullOrEmpty(displayName)) {
					// With type "Role" and displayName "Admin" the result is "Role#Admin". This
					// runs before the schema filter, so it still happens when "type" is then
					// removed.
					displayName = type+"#"+displayName;
					resourceObject.put("displayName", displayName);
				}
			}
			
			// The schema is chosen by the resource's own type, which can differ from the object
			// type being aggregated.
			eldevan.Schema schema = config.getSchema(getObjectTypeFromSCIMResource(resourceType));
			
			if (schema == null) {
				log.error(() -> "Schema not found for ResourceType:" + resourceType);
				throw new SCIMException("Schema not found for ResourceType:"+ resourceType);
			}
			
			List schemaAttributeNames = schema.getAttributeNames();
			// The keys are copied first, so entries can be removed from the map while looping over
			// them.
			Set<String> resourceObjectKeys = new HashSet<String>(resourceObject.keySet());
			if(schemaAttributeNames != null && !Util.isEmpty(resourceObjectKeys)) {
				for(String resourceKey : resourceObjectKeys) {
					if(!schemaAttributeNames.contains(resourceKey)) {
						resourceObject.remove(resourceKey);
					}
				}
			}
			
			if(resourceObject.containsKey("active")) {
				Boolean active = Util.otob(resourceObject.get("active"));
				//Inverse active flag
				resourceObject.put("*disabled*", new Boolean(!active));
			} else {
				// A resource without "active" is marked disabled.
				resourceObject.put("*disabled*", new Boolean(true));
			}
		}
		
	}
	

	/**
	 * This method inbuit creates the aggregation query.
	 * 
	 * @param url query built until now
	 * @return url query built after addition of filters
	 */
	public StringBuffer formAggregationQuery(StringBuffer url) {
		
		Map<String,List<String>> schemaUrnAttibutes = getSchemaAttributes();
		Set<String> attribuetNames = schemaUrnAttibutes.keySet();
		
		// building attributes filter
		String attributesFilter = "attributes=";
		List<String> attrNameWithSchemaUrn = new ArrayList<String>();
		// "meta" is always requested first.
		attrNameWithSchemaUrn.add("meta");
		for(String attrName : attribuetNames) {
			String schemaName = findAttributeSchemaUrn(attrName);
			if(Util.isNotNullOrEmpty(schemaName)) {
				// With schema URN "u", attribute "userName" is requested as "u:userName".
				attrNameWithSchemaUrn.add(schemaName+":"+attrName);
			}else {
				attrNameWithSchemaUrn.add(attrName);
			}
		} 
		String attrList = Util.listToCsv(attrNameWithSchemaUrn);
		if(Util.isNotNullOrEmpty(attrList)) {
			attrList = attrList.replace(" ", "");
			attributesFilter = attributesFilter.concat(attrList);
		}
				
		// The buffer passed in is changed in place and also returned. The "&" assumes it already
		// holds a query string.
		url = url.append("&"+attributesFilter);
		
		return url;
		
	}

    /**
     * Discovers the 'urn' of the schema extension this attribute is part of.
     * The schema extensions are taken from the SCIM resource type of the
     * current object type.
     *
     * @param attrName
     * @return 'urn' of the schema the attribute is defined in, or null
     * @throws ConnectorException
     */
    private String findAttributeSchemaUrn(String attrName) {

        String urn = null;
        SCIM2ClientMappingConfiguration mappingConfig = null;
        List<String> schemaList = null;
        SchemaMapping schemaMapping = null;

        // id and externalId are never looked up in an extension and always give null.
        if (!attrName.equals("id") && !attrName.equals("externalId")) {

            try {
                mappingConfig = getSCIMConfiguration();
                schemaList = getSchemaExtensionList(mapObjectTypeToSCIMResource());
                if (!Util.isEmpty(schemaList)) {
                    // The first extension whose mapping defines the attribute wins, so the order
                    // of the extension list decides between duplicates.
                    for (String schema : schemaList) {
                        schemaMapping = mappingConfig.getSchemaPropertyMapping(schema);
                        /* Checking if attribute is defined in schema extension or not */
                        if (schemaMapping != null && schemaMapping.getAttributePropertyMapping(attrName) != null) {
                            urn = schemaMapping.getUrn();
                            return urn;
                        }
                    }
                }
            } catch (Exception sc) {
                // Every failure, including a ConnectorException, is wrapped in a new
                // ConnectorException.
                throw new ConnectorException(sc);
            }
        }
        return urn;
    }

    /**
     * This method is used to get all attribute names present in core/extended schemas of particular resource.
     *
     * @return map of attributes and their sub attributes
     */
    private Map<String, List<String>> getSchemaAttributes() {
        /**
         * schemaAttributes map contains attribute name and its corresponding sub attributes.
         */
        Map<String, List<String>> schemaAttribues = new HashMap<String, List<String>>();
        List<String> subAttributes = null;
        List<String> attributes = getSchema().getAttributeNames();

        if (!Util.isEmpty(attributes)) {

            for (String attrName : attributes) {
                subAttributes = new ArrayList<String>();
                /** Splitting the attribute on '.' as there can be sub attributes on subattribute. */
                String[] formAttr = attrName.split("\\.");
                int noOfAttr = formAttr.length;
                // Only names with three or more parts get sub attributes: "a.b.c" maps a -> [b,
                // c], while "a.b" maps a to an empty list.
                if (noOfAttr > 2) {
                    /** Adding sub attribute of attributes to list. */
                    for (int i = 1; i < noOfAttr; i++) {
                        subAttributes.add(formAttr[i]);
                    }
                }
                /** Adding parent attribute and its sub attributes to map */
                if (noOfAttr == 0) {
                    schemaAttribues.put(attrName, subAttributes);
                } else {
                    // A later attribute with the same parent replaces the earlier entry, so
                    // "a.b.c" followed by "a.d.e" leaves a -> [d, e].
                    schemaAttribues.put(formAttr[0], subAttributes);
                }
            }
        }
        log.debug(() -> "Schema attributes : " + schemaAttribues);
        return schemaAttribues;
    }

    /****
     * Returns the schema extensions defined for the resource type.
     *
     * @param resourceType
     * @return list of schema namespace
     * @throws SCIMException
     */
    private List<String> getResourceTypeExtendedSchemaList(String resourceType) throws SCIMException {
        SCIM2Context scimContext = null;
        List<String> schemaList = new ArrayList<String>();

        if (Util.isNotNullOrEmpty(resourceType)) {
            try {
                scimContext = getSCIMContext(false);
                ResourceType scimResourceType = scimContext.getResourceType(resourceType);
                if (scimResourceType != null) {
                    List<ResourceType.SchemaExtension> resourceExtensions = scimResourceType.getSchemaExtensions();
                    if (!Util.isEmpty(resourceExtensions)) {
                        for (ResourceType.SchemaExtension schema : resourceExtensions) {
                            if (schema != null) schemaList.add(schema.getSchema());
                        }
                    }
                }
            } catch (Exception e) {
                throw new ConnectorException(e);
            }
            // Empty when the resource type is unknown or has no extensions; null extension entries
            // are skipped.
            return schemaList;
        } else {
            // A null or empty resource type is rejected before any context lookup.
            throw new SCIMException("resourceType cannot be null");
        }
    }

    /***
     * Method returns the core schema of the given resource type.
     * @param resourceType
     * @return base core schema for respective resource
     * @throws SCIMException
     */
    private String getResourceTypeCoreSchema(String resourceType) throws SCIMException {
        String coreSchema = null;
        SCIM2Context scimContext = null;
        log.debug(() -> "Resource Type: " + resourceType);

        if (Util.isNotNullOrEmpty(resourceType)) {
            try {
                scimContext = getSCIMContext(false);
                ResourceType scimResourceType = scimContext.getResourceType(resourceType);
                if (scimResourceType != null) {
                    coreSchema = scimResourceType.getSchema();
                }
            } catch (ConnectorException ce) {
                throw ce;
            } catch (Exception e) {
                throw new ConnectorException(e);
            }
            // Null when the context has no such resource type.
            return coreSchema;
        } else {
            throw new SCIMException("resourceType cannot be null");
        }
    }

    /**
     * Closes the given RestApi, if any.
     */
    private void release(RestApi restApi) {
        if (restApi != null) {
            try {
                restApi.close();
            } catch (IOException e) {
                // An IOException from close() becomes a ConnectorException, so callers see a
                // single exception type.
                throw new eldevan.ConnectorException(e);
            }
        }
    }

    /**
     * Handle the exception. This takes the Exception provided, extracts out
     * any information from it that may be usable by the user and converts
     * into a ConnectorException.
     *
     * @param e The exception to pull a message from
     * @throws ConnectorException
     */
    private void handleException(Exception e) {
        String errMsg = getErrorMessage(e);
        log.error(() -> "Error Message -" + errMsg);
        // For entitlements, roles and group, an unsupported resource type is logged and the method
        // returns without throwing, so aggregation of those types ends quietly.
        if (errMsg != null && !(_isDelta && errMsg.contains("invalidFilter"))) {
            /**
             * If resource type of object is not supported from client side
             * for group entitlement and role aggregation then log the error
             * message and return without displaying error message to user.
             */
            if (errMsg.contains("resourceType is not supported by SCIM server") && (getObjectType().equals("entitlements")
                    || getObjectType().equals("roles") || getObjectType().equals("group"))) {
                log.error(() -> "Error while " + getObjectType() + " aggregation ", e);
                return;
            }
            throw new eldevan.ConnectorException(errMsg, e);
        } else if (e.getCause() != null && e.getCause().getMessage() != null && (e.getCause().getMessage().contains("400 Bad Request")
                || e.getCause().getMessage().contains("400")) && errMsg.contains("invalidFilter")) {
            throw new eldevan.ConnectorException(new Message(Message.Type.Error,
                    "err_scim_delta_aggregation_not_supported").toString(), e);
        }
        throw new eldevan.ConnectorException(e);
    }

    /**
     * Return error message from exception. If the message is empty, falls back to
     * the message of the cause, or else to the exception's string form.
     *
     * @param e the exception
     * @return the error message
     */
    private String getErrorMessage(Exception e) {
        String errMsg = null;

        // Never returns null, because Throwable.toString() always yields at least the class name.
        if (!Util.isNullOrEmpty(e.getMessage())) {
            errMsg = e.getMessage();
        } else if (e.getCause() == null) {
            errMsg = e.toString();
        } else {
            if (!Util.isNullOrEmpty(e.getCause().getMessage())) errMsg = e.getCause().getMessage();
            else errMsg = e.toString();
        }
        return errMsg;
    }

    /**
     * Returns the current customized timeout set for link
     *
     */
    public int getConnectionTimeout() {
        int currentCustomTimeOut;
        String customTimeOut = config.getString("customTimeout");
        currentCustomTimeOut = connectionTimeout;

        // A non-empty customTimeout setting overrides the connectionTimeout field.
        if (Util.isNotNullOrEmpty(customTimeOut)) {
            currentCustomTimeOut = Util.otoi(customTimeOut);
        }
        return currentCustomTimeOut;
    }

    /**
     * Converts InputStream into string
     *
     * @param inputStream
     * @return string
     * @throws SCIMException
     * @throws IOException
     */
    public static String convertInputStreamToString(InputStream inputStream) throws SCIMException, IOException {
        StringBuilder builder = new StringBuilder();
        BufferedReader reader = new BufferedReader(new InputStreamReader(inputStream, "UTF-8"));

        try {
            String line;

            // readLine() strips line terminators, so lines are joined with no separator: "a\nb"
            // becomes "ab".
            while ((line = reader.readLine()) != null) {
                builder.append(line);
            }
        } catch (Exception e) {
            log.error(() -> "Error occurred while converting InputStream to String");
            throw new SCIMException(e);
        } finally {
            // Closing the reader also closes the wrapped InputStream, and an IOException from
            // close() propagates as is.
            reader.close();
        }

        return builder.toString();
    }

    /**
     * This method set oauth2 password grant parameters, if authentication type is selected as password grant
     *
     * @return password grant parameters map
     */
    private Map<String, Object> setPasswordGrantParameters() {
        Map<String, Object> passwordGrantMap = new HashMap<String, Object>();
        try {
            /**
             * set username,password,grant_type & token_url for password grant
             */
            passwordGrantMap.put("username", config.getAttribute("oauth2username"));
            passwordGrantMap.put("password", config.getAttribute("oauth2password"));
            passwordGrantMap.put("grant_type", config.getAttribute("grant_type"));
            passwordGrantMap.put("token_url", config.getAttribute("token_url"));

            /**
             * set content type as "application/x-www-form-urlencoded"
             */
            Map<String, String> contentTypeMap = new HashMap<String, String>();
            // OAuth2 token endpoints take the password grant parameters as a form-encoded body.
            contentTypeMap.put("Content-Type", "application/x-www-form-urlencoded");

            passwordGrantMap.put("oauth_headers", contentTypeMap);

            /**
             * additional payload is converted from json format to key value pair
             */
            Map<String, Object> additionalPayloadMap = (Map<String, Object>) JsonUtil.parseJson(config.getString("additional_payload"), HashMap.class);

            // oauth_request_parameters is added only when the parsed payload has at least one
            // entry.
            if (!Util.isEmpty(additionalPayloadMap)) {
                /**
                 * Added additional payload as sensitive value in log context
                 */
                LogContext.addSensitiveValue(additionalPayloadMap);
                Map<String, Object> requestBody = new HashMap<String, Object>();
                for (Map.Entry entry : additionalPayloadMap.entrySet()) {
                    requestBody.put((String) entry.getKey(), entry.getValue());
                }
                passwordGrantMap.put("oauth_request_parameters", requestBody);
            }
            /*** Invalid JSON format exception ***/
        } catch (Exception e) {
            // Any failure in this block, including a missing setting, is reported as invalid JSON,
            // and the original exception is not kept as the cause.
            throw new ConnectorException("err_scim_invalid_json_format");
        }
        return passwordGrantMap;
    }

	/**
	 * Pages through the SCIM resources of the current object type during aggregation,
	 * applying filters, partitions and delta dates.
	 */
	private class ScimIterator implements Iterator<Map<String, Object>> {

		/**
		 * Used when pageSize is missing or converts to 0.
		 */
		private static final int DEFAULT_PAGE_SIZE = 50;
		RestApi scimRestApi = null;
		private Filter filter;
		private int pageSize = 0;
		private int startIndex = 1;
		private Iterator<Resource> scimIterator = null;
		private SCIM2Context context = null;
		private int _totalResults = 0;
		private int _totalRecords = 0;
		private boolean _stopIteration = false;
		private boolean _startAggregation = true;
		private String serverTimeZone;
		private String partitionStatement = null;
		// Decremented before the retry check in getIterator and restored once a retried fetch
		// returns, so each page fetch regenerates the token at most once.
		private int retry = 1;

		public ScimIterator(RestApi scimRestApi, Filter filter, String partitionStatement) {
			this.scimRestApi = scimRestApi;
			this.filter = filter;
			pageSize = Util.otoi(config.getString("pageSize"));
			// Util.otoi yields 0 for a missing value, so the page size then falls back to 50.
			if (pageSize == 0) {
				pageSize = DEFAULT_PAGE_SIZE;
			}
			serverTimeZone = config.getString("ServerTimeZone");
			// An empty ServerTimeZone falls back to UTC; the result is stored on the enclosing
			// connector's field, not on this iterator.
			if (Util.isNullOrEmpty(serverTimeZone)) {
				_serverTimeZone = SCIM2Connector.UTC_TIMEZONE;
			} else {
				_serverTimeZone = serverTimeZone;
			}
			this.partitionStatement = partitionStatement;
		}
        
        
		/**
		 * Fetches the next page of resources, regenerating the access token and
		 * retrying when the server rejects the request.
		 */
		private Iterator<Resource> getIterator() {
			try {
				context = getSCIMContext(false);
			} catch (Exception e) {
				log.error(()-> e.getMessage(),e);
				throw new ConnectorException(e.getMessage(),e);
			}
			try {
				// After the last record has been read, no further request is sent and the current
				// iterator is returned.
				if (_stopIteration) {
					release(scimRestApi);
				} else {
					// A request is only sent when the resource type resolves to a core schema;
					// otherwise the current iterator is returned.
					final String resourceType = getResourceTypeCoreSchema(mapObjectTypeToSCIMResource());
					if (Util.isNotNullOrEmpty(resourceType)) {
						return iterateResources("/" + mapObjectTypeToSCIMEndpoint());

					}
				}
			} catch (SCIMException sc) {
				log.error(()-> "error while iterating " + getObjectType(),sc);
			} catch (Exception e) {
					retry--;
					String errorMessage = e.getCause() != null ? e.getCause().getMessage() : e.toString();
					log.debug(()->"Exception while aggregating "+errorMessage);
                    // Regenerate the token on a 401 in the cause's message or when shouldRetry
                    // accepts the failure; any other error ends the aggregation.
                    if((Util.isNotNullOrEmpty(errorMessage) ? errorMessage.toUpperCase().contains("401 UNAUTHORIZED") : false) || shouldRetry(e, errorMessage)) {
					   if (retry >= 0) {
						   isRegenerateFlow = false;
						   regenerateAccessToken(e);
						try {
							// Rebuild the REST service so the retried request carries the
							// regenerated token.
							scimRestApi = getRestService();
						} catch (Exception ex) {
							log.error(() ->"Exception while aggregating account",ex);
							throw new RuntimeException(ex);
						}
						scimIterator = getIterator();
						retry = 1;
					} else {
						throw new RuntimeException(e);
				   }
				} else {
					throw new RuntimeException(e);
				}
			} finally {
				// Runs after every fetch, including successful ones and those that return early.
				release(scimRestApi);
			}
			return scimIterator;
		}

		/**
		 * 
		 * @param endpoint
		 * @return Iterator<Resource>
		 */
		private Iterator<Resource> iterateResources(final String endpoint) {
			Iterator<Resource> scimIterator = null;
			InputStream respObj = null;
			JSONReader jreader = null;
			try {
				jreader = new JSONReader(context);
				StringBuffer resourceAggreUrl = new StringBuffer(
						endpoint + "?" + "startIndex" + "=" + startIndex + "&" + "count" + "=" + pageSize);
				boolean explicitAttributeRequest = config.getBoolean("explicitAttributesRequest");
				if (explicitAttributeRequest) {
					resourceAggreUrl = formAggregationQuery(resourceAggreUrl);
				}
				// Order matters: setDeltaFilters joins onto any filter already in the URL, so it
				// has to run after the filter and partition steps.
				addFilterToEndpoint(resourceAggreUrl);
				setPartitionStatementInQuery(resourceAggreUrl, partitionStatement);

				Object lastAggregationDate = getLastAggregationDate();
				_isDelta = config.getBoolean("deltaAggregation");
				if (_isDelta && lastAggregationDate != null) {
					setDeltaFilters(resourceAggreUrl, lastAggregationDate);
					log.debug(()-> "Performing delta aggregation");
				}
				
                String wsapiUrl = scimRestApi.buildWsapiUrl();
                String aggreUrl = wsapiUrl.concat(resourceAggreUrl.toString());
                // The timestamp is taken before the request, so changes made while the run is in
                // progress fall after it and are picked up by the next delta run.
                setLastAggregationDate();
				log.debug(() -> "Aggregation URL: " + aggreUrl);
					respObj = scimRestApi.doRawGet(aggreUrl);
					//provide anonymous class object creation to parameterized generic type ListResponse
				ListResponse<Resource> resourceList = new ListResponse<Resource>() {
				};
				if (respObj != null) {
					String responseStr = convertInputStreamToString(respObj);
					log.debug(() -> "Response returned: " + responseStr);
					jreader.fromString(responseStr, resourceList);
					// List of all resources/Objects
					List<Resource> allResources = resourceList.getResources();
					_totalResults = resourceList.getTotalResults();
					log.debug(() -> "Total Records fetched from " + endpoint + ": " + _totalResults);
					scimIterator = allResources.iterator();
				}
			} catch (Exception e) {
				log.error(() ->"Error while " + getObjectType() + " aggregation ", e);
				handleException(e);
			}
			return scimIterator;

		}
		/**
		 * 
		 * @param endpoint
		 * @param partitionStatement
		 */
		private void setPartitionStatementInQuery(StringBuffer endpoint, String partitionStatement) {
			if (Util.isNotNullOrEmpty(partitionStatement)) {
				try {
					partitionStatement = URLEncoder.encode(partitionStatement, "UTF-8");
				} catch (UnsupportedEncodingException e) {
					throw new ConnectorException(e);
				}
				final String effPartitionStatement = partitionStatement;
				log.debug(() -> "Partition String - " + effPartitionStatement);
				endpoint.append("&" + "filter" + "=" + partitionStatement);
			}

		}
        /**
         * set lastAggregationDate in a map for each objectType and after successful run of an iteration store in db.
         * @throws ParseException 
         */
		private void setLastAggregationDate() throws ParseException {
			
			// Only the first page of an object type records a date; later pages keep that first
			// value.
			if (Util.isEmpty(_dateByObjectType)) {
				_dateByObjectType.put(getObjectType(), formatDate(new Date()));
			}  else if (!_dateByObjectType.containsKey(getObjectType())) {
				_dateByObjectType.put(getObjectType(), formatDate(new Date()));
			}		
		}
		/**
		 * 
		 * @param endpoint
		 * @param lastAggregationDate
		 * 
		 */
		private void setDeltaFilters(StringBuffer endpoint, Object lastAggregationDate) {
			final String filterAttr = "meta.lastModified gt ";
			StringBuffer filterString = new StringBuffer();
			String encodedfilterString = null;
			filterString.append(filterAttr).append("\"").append(lastAggregationDate).append("\"");
			try {
				log.debug(() -> new StringBuilder().append("Delta Filter String : ").append(filterString).toString());
				encodedfilterString = URLEncoder.encode(filterString.toString(), "UTF-8");
			} catch (UnsupportedEncodingException e) {
				log.error(() -> "Error while encoding filter string: ", e);
				throw new ConnectorException(e);
			}
			// Joins onto an existing filter with a URL-encoded " and ", so both conditions must
			// hold.
			if (endpoint.toString().contains("filter")) {
				endpoint.append("%20and%20" + encodedfilterString);
			} else {
				endpoint.append("&" + "filter" + "=" + encodedfilterString);
			}
		}

		/**
		 * 
		 * @param endpoint
		 */
		private void addFilterToEndpoint(final StringBuffer endpoint) {
			String filterString = null;
			// An explicit filter overrides the per-type filters from the configuration.
			if (filter != null) {
				filterString = SCIM2FilterBuilder.buildFilter(filter);
			} else {
				// The type is chosen by a substring match on the endpoint.
				if (endpoint.toString().contains("Users")) {
					filterString = getString("userFilter");
				} else if (endpoint.toString().contains("Groups")) {
					filterString = getString("groupFilter");
				} else if (endpoint.toString().contains("Entitlements")) {
					filterString = getString("entitlementFilter");
				} else if (endpoint.toString().contains("Roles")) {
					filterString = getString("roleFilter");
				}
			}
			if (Util.isNotNullOrEmpty(filterString)) {
				try {
					filterString = URLEncoder.encode(filterString, "UTF-8");
				} catch (UnsupportedEncodingException e) {
					throw new ConnectorException(e);
				}
				final String effFilterString = filterString;
				log.debug(() -> "Filter String - " + effFilterString);
				endpoint.append("&" + "filter" + "=" + filterString);
			}
		}

		/**
		 * Returns true if the iteration has more elements. (In other words,
		 * returns true if next would return an element rather than throwing an
		 * exception.)
		 *
		 * @return true if the iterator has more elements.
		 */
		@Override
		public boolean hasNext() {

			if (_stopIteration) {
				release(scimRestApi);
				return false;
			} else if (_startAggregation) {
				// The first call always starts at index 1.
				startIndex = 1;
				_startAggregation = false;
				scimIterator = getIterator();

			} else {
				if (scimIterator != null && !scimIterator.hasNext()) {
					// With the default size, pages start at 1, 51, 101, and so on.
					startIndex += pageSize;
					scimIterator = getIterator();
				}
			}
			// A null iterator, from a failed or skipped fetch, ends the iteration.
			return scimIterator == null ? false : scimIterator.hasNext();
		}

		/**
		 * Returns the next element in the iteration.
		 *
		 * @return the next element in the iteration.
		 */
		@Override
		public Map<String, Object> next() {
			Map<String, Object> scimObjectMap = null;
			// Returns null when no page has been loaded.
			final Resource scimObject = scimIterator == null ? null : scimIterator.next();
			if (scimObject != null) {
				scimObjectMap = buildROfromResource(scimObject, context);
				final Map<String, Object> effScimObjectMap = scimObjectMap;
				log.debug(() -> "Resource Map for objectType " + getObjectType() + ": " + effScimObjectMap);
				// aggregation logic
				_totalRecords++;
				// The count is compared with totalResults from the latest response. The
				// aggregation date is persisted only here, so an incomplete run keeps the previous
				// date.
				if (_totalRecords >= _totalResults) {
					// all records read: persist the last aggregation date
					_stopIteration = true;
					config.setAttribute("lastAggregationDate_" + getObjectType(),
							_dateByObjectType.get(getObjectType()));
					setConnectorState("lastAggregationDate_" + getObjectType(),
							_dateByObjectType.get(getObjectType()));
					saveConnectorState();
				}
				// Drops each resource from the page list once it has been mapped.
				remove();
			}
			return scimObjectMap;
		}

		/**
		 * Removes the current element from the underlying resource iterator.
		 */
		@Override
		public void remove() {
			scimIterator.remove();
		}
	}
	
	
}
