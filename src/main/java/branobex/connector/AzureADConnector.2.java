package branobex.connector;
import connector.common.cache.CacheHost;
import connector.common.http.client.HttpClientWrapper;
import connector.common.http.client.HttpResponseWrapper;
import connector.common.logging.ConnectorLogger;
import connector.common.logging.ConnectorTracingAspect;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;
import org.aspectj.lang.JoinPoint;
import org.aspectj.runtime.reflect.Factory;

import branobex.connector.azuread.AccessTokenManager;
import branobex.connector.azuread.ConfigurationDetails;
import branobex.connector.azuread.ExchangeOnlineRequestHandler;
import branobex.object.Application;
import branobex.object.Server;
import branobex.tools.Util;

public class AzureADConnector extends AbstractIQserviceConnector
{

	private int _currentPartitionPhase = 0;
	private int returnNullROAfter = 50;
	private int _pageSize = 500;
	private int _maxReadRetryCount = 5; 	
	private int _createAccountTimelag = 20;
	private	int defaultCreateGroupTimelag = 5;
	private HttpResponseWrapper httpResponse;
	private String _host = "";
	private int _port = 0;

	private HttpClientWrapper _httpClient;
	private Map _jsonObject;
	private boolean _partitionedAggregation = false;
	private boolean _isFirstPartition = false;
	private boolean _isAccessTokenCall = false;
	List<Server> _taskServers = null;
	
	private static String DEFAULT_API_VERSION = "1.6";
	private static String  DEFAULT_MSGRAPH_VERSION = "v1.0";
	private static String  DEFAULT_MS_VERSION = "/v1.0/";
	private static String DEFAULT_GROUP_FILTER = "securityEnabled eq true";
	private static String MAILENABLED_GROUP_FILTER = "mailEnabled eq false";
	private static String O365_GROUP_FILTER = "groupTypes/any(c:c eq 'Unified')";
	public static String CHANGED_OBJECT_ID = "changedObjectIDs";
	public static String DELETED_OBJECT_ID = "deletedObjectIDs";


	private List<CacheHost> _cacheHosts = null;

	private int _maxReadTimeout = 180;
	
	private String _immutableID = null;
	private Iterator<branobex.object.ResourceObject> _iteratorObject = null;
	private String _filter = null;
	boolean _stop = false;
	boolean _first = true;
	boolean _accountEnabled = true;
	boolean _forceChangePwdNextLogOn = true;
	boolean _isFederatedDomain = false;
	boolean _fetchLatestObject = false;
	boolean _deltaAggregation = false;
	boolean _fetchDeltaKey = false;
	boolean _isParseException = false;
	private String _objectType = "account";
	private ArrayList<String> _schemaAttributes = new ArrayList<>();
	private ArrayList<String> b2cSchemaAttributes = new ArrayList<>();
	private HashMap<String, String> b2cSchemaAttributesMap = new HashMap<>();
	private List<Map<String, Object>> _licenseList = new ArrayList<>();
	private List<String> _retryableErrorsOnAgg = null;
    private ArrayList<String> excludeAttributeList = new ArrayList<>();

	private String responseErrorMsg = null; 	
	private String originalPostFix = "_C";
	boolean _removeMailEnabledSecurityGroup = true;
	private ConfigurationDetails configDetails;
	private AccessTokenManager tokenManager;

	// this is default HTTP error code for Too Many Requests (429)
	private int HTTP_TOO_MANY_REQUESTS = 429;
	// this is header key for retry after 
	private String HEADER_RETRY_AFTER = "Retry-After";

	Map<String, Set> membershipData = null;
	Map<String, Map> mailboxAttrData = null;
	List<String> exoAttrList = null;
	boolean isSharedMailboxAttrPresent = false;
	String iqserviceRequestID = null;
	private Map<String, branobex.object.ResourceObject> _objects = new HashMap<>();
	/**
	 * HTTP_TOO_MANY_REQUESTS is declared above this set, so it already holds 429 when the set is
	 * built. Instance fields are initialized in the order they are written. If that constant moved
	 * below this line, the set would get 0 instead of 429.
	 */
	private Set<Integer> RETRYABLE_RESPONSE_CODE = new HashSet<>(Arrays.asList(503, 408, 502, 504, 500, 403, HTTP_TOO_MANY_REQUESTS));

	// default success codes list
	private String[] successCodes = new String[] {"200", "204", "201",
		String.valueOf(503), String.valueOf(408), String.valueOf(502), String.valueOf(504), String.valueOf(500), String.valueOf(403),
		String.valueOf(HTTP_TOO_MANY_REQUESTS) };

	// list of retryable error messages for owner requests
	private Set<String> RETRYABLE_ERROR_WITH_ID_FOR_OWNERS = new HashSet<>(Arrays.asList("Write requests are only supported on contained entities", "does not exist or one of its queried reference-property objects are not present", "Unsupported referenced-object resource identifier"));
	private Set<String> DELTA_SUPPORTED_OBJECTS = new HashSet<>(Arrays.asList("account", "group"));
	private Map<String, Object> spnAppRoles = new HashMap<>();
	private Map<String, Map<String, Object>> riskyUsersMap = new HashMap<>();
	private static Map<String, String> accNewToOldAttributeMapping;
	private static Map<String, String> accOldToNewAttributeMapping;
	private static ConnectorLogger logger;

	private String operation = null;
	private ExchangeOnlineRequestHandler exoRequestHandler = null;

	private static transient ConnectorTracingAspect ajc$connector_common_logging_ConnectorTracingAspect$ptwAspectInstance;
	private static JoinPoint.StaticPart ajc$tjp_0;
	private static JoinPoint.StaticPart ajc$tjp_1;
	private static JoinPoint.StaticPart ajc$tjp_2;
	private static JoinPoint.StaticPart ajc$tjp_3;
	private static JoinPoint.StaticPart ajc$tjp_4;
	private static JoinPoint.StaticPart ajc$tjp_5;
	private static JoinPoint.StaticPart ajc$tjp_6;
	private static JoinPoint.StaticPart ajc$tjp_7;
	private static JoinPoint.StaticPart ajc$tjp_146;
	private static JoinPoint.StaticPart ajc$tjp_147;
	private static JoinPoint.StaticPart ajc$tjp_148;
	private static JoinPoint.StaticPart ajc$tjp_149;
	private static JoinPoint.StaticPart ajc$tjp_150;
	private static JoinPoint.StaticPart ajc$tjp_151;
	private static JoinPoint.StaticPart ajc$tjp_152;
	private static JoinPoint.StaticPart ajc$tjp_153;
	private static JoinPoint.StaticPart ajc$tjp_154;

	static {
		// This runs before the mappings are built, and their key and value functions hand
		// ajc$tjp_146 to ajc$tjp_149 to Factory.makeJP.
		ajc$preClinit();
		ajc$connector_common_logging_ConnectorTracingAspect$ptwAspectInstance = ConnectorTracingAspect.ajc$createAspectInstance("branobex.connector.AzureADConnector");
		try {
			 // Collectors.toMap throws IllegalStateException on a duplicate key, so each new-style
			 // name may appear only once here. The value for "identities" is the single
			 // comma-joined string "signinNames,userIdentities".
			 accNewToOldAttributeMapping = Arrays.stream(new String[][]{
		            {"id", "objectId"}, {"mobilePhone", "mobile"}, {"faxNumber", "facsimileTelephoneNumber"},
		            {"onPremisesSyncEnabled", "dirSyncEnabled"}, {"onPremisesLastSyncDateTime", "lastDirSyncTime"},
					{"deletedDateTime", "deletedTimestamp"}, {"signinSessionsValidFromDateTime", "refreshTokensValidFromDateTime"},
					{"businessPhones", "telephoneNumber"}, {"identities", "signinNames,userIdentities"}, {"officeLocation", "physicalDeliveryOfficeName"},
					{"onPremisesImmutableId", "immutableId"}, {"externalUserState", "userState"}

		        }).collect(Collectors.toMap(data -> {
					// The key and value functions are traced once per table row, so building each
					// map records entry and exit events for every pair.
					JoinPoint innerPoint = Factory.makeJP(ajc$tjp_146, (Object)null, (Object)null, (Object)data);
					try {
						ajc$connector_common_logging_ConnectorTracingAspect$localAspectOf().traceMethodEntry(innerPoint);
						String result = data[0];
						ajc$connector_common_logging_ConnectorTracingAspect$localAspectOf().traceMethodExit(innerPoint, result);
						return result;
					} catch(Throwable innerError) {
						ajc$connector_common_logging_ConnectorTracingAspect$localAspectOf().traceMethodThrow(innerPoint, innerError);
						throw innerError;
					}
				}, data -> {
					JoinPoint innerPoint = Factory.makeJP(ajc$tjp_147, (Object)null, (Object)null, (Object)data);
					try {
						ajc$connector_common_logging_ConnectorTracingAspect$localAspectOf().traceMethodEntry(innerPoint);
						String result = data[1];
						ajc$connector_common_logging_ConnectorTracingAspect$localAspectOf().traceMethodExit(innerPoint, result);
						return result;
					} catch(Throwable innerError) {
						ajc$connector_common_logging_ConnectorTracingAspect$localAspectOf().traceMethodThrow(innerPoint, innerError);
						throw innerError;
					}
				}));
			// This map is not the exact inverse of the one above. Both "signinNames" and
			// "userIdentities" map to "identities", giving 13 entries against 12. Duplicate values
			// are allowed, but a repeated old-style key would make toMap throw.
			accOldToNewAttributeMapping = Arrays.stream(new String[][]{
				{"objectId", "id"}, {"mobile", "mobilePhone"}, {"facsimileTelephoneNumber", "faxNumber"},
					{"dirSyncEnabled", "onPremisesSyncEnabled"}, {"lastDirSyncTime", "onPremisesLastSyncDateTime"},
					{"deletedTimestamp", "deletedDateTime"}, {"refreshTokensValidFromDateTime", "signinSessionsValidFromDateTime"},
					{"telephoneNumber", "businessPhones"}, {"signinNames", "identities"}, {"userIdentities", "identities"},
					{"physicalDeliveryOfficeName", "officeLocation"}, {"immutableId", "onPremisesImmutableId"}, {"userState", "externalUserState"}

				}).collect(Collectors.toMap(data -> {
					JoinPoint innerPoint = Factory.makeJP(ajc$tjp_148, (Object)null, (Object)null, (Object)data);
					try {
						ajc$connector_common_logging_ConnectorTracingAspect$localAspectOf().traceMethodEntry(innerPoint);
						String result = data[0];
						ajc$connector_common_logging_ConnectorTracingAspect$localAspectOf().traceMethodExit(innerPoint, result);
						return result;
					} catch(Throwable innerError) {
						ajc$connector_common_logging_ConnectorTracingAspect$localAspectOf().traceMethodThrow(innerPoint, innerError);
						throw innerError;
					}
				}, data -> {
					JoinPoint innerPoint = Factory.makeJP(ajc$tjp_149, (Object)null, (Object)null, (Object)data);
					try {
						ajc$connector_common_logging_ConnectorTracingAspect$localAspectOf().traceMethodEntry(innerPoint);
						String result = data[1];
						ajc$connector_common_logging_ConnectorTracingAspect$localAspectOf().traceMethodExit(innerPoint, result);
						return result;
					} catch(Throwable innerError) {
						ajc$connector_common_logging_ConnectorTracingAspect$localAspectOf().traceMethodThrow(innerPoint, innerError);
						throw innerError;
					}
				}));
			// The logger is assigned only after both maps are built. If building a map throws,
			// logger stays null.
			logger = ConnectorLogger.getLogger(AzureADConnector.class);
		} catch(Throwable initError) {
			// An ExceptionInInitializerError is rethrown as it is, without the initLogger call.
			// Every other failure runs initLogger first and is then rethrown unchanged.
			if (initError instanceof ExceptionInInitializerError) {
				throw (ExceptionInInitializerError) initError;
			}
			ajc$connector_common_logging_ConnectorTracingAspect$localAspectOf().initLogger(ajc$tjp_0);
			throw initError;
		}
		ajc$connector_common_logging_ConnectorTracingAspect$localAspectOf().initLogger(ajc$tjp_0);
	}

	
	private String getOperation() {
		// Each method body is wrapped in trace entry, exit and throw calls. The catch rethrows the
		// same Throwable, so callers see the original exception type.
		JoinPoint point = Factory.makeJP(ajc$tjp_1, this, this);
		try {
			ajc$connector_common_logging_ConnectorTracingAspect$localAspectOf().traceMethodEntry(point);
			String result = operation;
			ajc$connector_common_logging_ConnectorTracingAspect$localAspectOf().traceMethodExit(point, result);
			return result;
		} catch(Throwable e) {
			ajc$connector_common_logging_ConnectorTracingAspect$localAspectOf().traceMethodThrow(point, e);
			throw e;
		}
	}
	

	/**
	 * This only stores the value; it does not check it. Null is accepted and leaves no operation
	 * recorded.
	 */
	private void setOperation(String operation) {
		JoinPoint point = Factory.makeJP(ajc$tjp_2, this, this, operation);
		try {
			ajc$connector_common_logging_ConnectorTracingAspect$localAspectOf().traceMethodEntry(point);
			this.operation = operation;
			ajc$connector_common_logging_ConnectorTracingAspect$localAspectOf().traceMethodExit(point, (Object)null);
		} catch(Throwable e) {
			ajc$connector_common_logging_ConnectorTracingAspect$localAspectOf().traceMethodThrow(point, e);
			throw e;
		}
	}

	public static Map<String, String> getAttributeMapping(String objectType, String type) {
		JoinPoint point = Factory.makeJP(ajc$tjp_3, null, null, objectType, type);
		try {
			ajc$connector_common_logging_ConnectorTracingAspect$localAspectOf().traceMethodEntry(point);
			// objectType is ignored. Any type other than exactly "OldToNew", including null,
			// returns the new-to-old map. Both results are the shared static instances, so every
			// caller and every connector sees the same map.
			Map<String, String> result = "OldToNew".equals(type) ? accOldToNewAttributeMapping : accNewToOldAttributeMapping;
			ajc$connector_common_logging_ConnectorTracingAspect$localAspectOf().traceMethodExit(point, result);
			return result;
		} catch(Throwable e) {
			ajc$connector_common_logging_ConnectorTracingAspect$localAspectOf().traceMethodThrow(point, e);
			throw e;
		}
	}

	public AzureADConnector(Application application) {
		super(application);
		JoinPoint point = Factory.makeJP(ajc$tjp_4, this, this, application);
		try {
			ajc$connector_common_logging_ConnectorTracingAspect$localAspectOf().traceConstructorEntry(point);
			// tokenManager is not assigned here. testConfiguration dereferences it immediately
			// after initialize(), so initialize() has to run before any token call.
			this.configDetails = new ConfigurationDetails();
			ajc$connector_common_logging_ConnectorTracingAspect$localAspectOf().traceConstructorExit(point);
		} catch(Throwable e) {
			ajc$connector_common_logging_ConnectorTracingAspect$localAspectOf().traceConstructorThrow(point, e);
			throw e;
		}
	}

	/**
	 * Each step either checks for null or simply assigns null, so calling close() more than once
	 * is harmless. It drops cached response, mailbox and membership data along with the HTTP
	 * client.
	 */
	public void close() {
		JoinPoint point = Factory.makeJP(ajc$tjp_5, this, this);
		try {
			ajc$connector_common_logging_ConnectorTracingAspect$localAspectOf().traceMethodEntry(point);
			if (this._jsonObject != null)
			{
				this._jsonObject.clear();
				this._jsonObject = null;
			}
			this.responseErrorMsg = null;
			this.httpResponse = null;
			this.mailboxAttrData = null;
			this.membershipData = null;
			this.exoRequestHandler = null;
			this.closeHTTPConnection();
			ajc$connector_common_logging_ConnectorTracingAspect$localAspectOf().traceMethodExit(point, (Object)null);
		} catch(Throwable e) {
			ajc$connector_common_logging_ConnectorTracingAspect$localAspectOf().traceMethodThrow(point, e);
			throw e;
		}
	}

	private void closeHTTPConnection() {
		JoinPoint point = Factory.makeJP(ajc$tjp_6, this, this);
		try {
			ajc$connector_common_logging_ConnectorTracingAspect$localAspectOf().traceMethodEntry(point);
			if (_httpClient != null) {
				logger.debug(() -> {
					JoinPoint innerPoint = Factory.makeJP(ajc$tjp_150, (Object)null, (Object)null);
					try {
						ajc$connector_common_logging_ConnectorTracingAspect$localAspectOf().traceMethodEntry(innerPoint);
						String message = "Closing http client";
						ajc$connector_common_logging_ConnectorTracingAspect$localAspectOf().traceMethodExit(innerPoint, message);
						return message;
					} catch(Throwable innerError) {
						ajc$connector_common_logging_ConnectorTracingAspect$localAspectOf().traceMethodThrow(innerPoint, innerError);
						throw innerError;
					}
				});
				// A failure to close is logged only at debug level and is not rethrown. Line 319
				// still clears _httpClient, so the close is never retried and a later call does
				// nothing.
				try {
					_httpClient.close();
				} catch (Exception ex) {
					logger.debug(() -> {
						JoinPoint innerPoint = Factory.makeJP(ajc$tjp_151, (Object)this, (Object)this, (Object)ex);
						try {
							ajc$connector_common_logging_ConnectorTracingAspect$localAspectOf().traceMethodEntry(innerPoint);
							String message = "Error while closing HTTP client " + this.getExceptionMessage(ex);
							ajc$connector_common_logging_ConnectorTracingAspect$localAspectOf().traceMethodExit(innerPoint, message);
							return message;
						} catch(Throwable innerError) {
							ajc$connector_common_logging_ConnectorTracingAspect$localAspectOf().traceMethodThrow(innerPoint, innerError);
							throw innerError;
						}
					});
				}
				_httpClient = null;
			}
			ajc$connector_common_logging_ConnectorTracingAspect$localAspectOf().traceMethodExit(point, (Object)null);
		} catch(Throwable e) {
			ajc$connector_common_logging_ConnectorTracingAspect$localAspectOf().traceMethodThrow(point, e);
			throw e;
		}
    }

	/**
	 * This method makes a test call to Azure AD and verifies that we can successfully
	 * connect and authenticate.
	 *
	 * @throws ConnectorException
	 */
	@Override
	public void testConfiguration() throws ConnectorException
	{
		JoinPoint point = Factory.makeJP(ajc$tjp_7, this, this);
		try {
			ajc$connector_common_logging_ConnectorTracingAspect$localAspectOf().traceMethodEntry(point);
			{
				logger.debug(() -> {
					JoinPoint innerPoint = Factory.makeJP(ajc$tjp_152, (Object)null, (Object)null);
					try {
						ajc$connector_common_logging_ConnectorTracingAspect$localAspectOf().traceMethodEntry(innerPoint);
						String message = "Enter testConnection";
						ajc$connector_common_logging_ConnectorTracingAspect$localAspectOf().traceMethodExit(innerPoint, message);
						return message;
					} catch(Throwable innerError) {
						ajc$connector_common_logging_ConnectorTracingAspect$localAspectOf().traceMethodThrow(innerPoint, innerError);
						throw innerError;
					}
				});
				try
				{
					initialize();

					// The resource API and the test-connection flag are set before
					// getAccessToken(), so the token request uses this configuration.
					tokenManager.setResourceAPI(configDetails.isEnableAzureManagement() ? "managementAPI" : "msGraph");
					tokenManager.setTestConnection(true);
					tokenManager.getAccessToken();
		
					// The IQService check is skipped entirely when the host is null or empty.
					if(Util.isNotNullOrEmpty(configDetails.getIqserviceHost())) {
						// The Exchange Online handler is used only when Exchange Online is managed
						// and no iqserviceRequestID is held. With a request ID already present,
						// the plain IQService check runs instead.
						if(configDetails.isManageExchangeOnline() && !Util.isNotNullOrEmpty(iqserviceRequestID)) {
							ExchangeOnlineRequestHandler exoRHandler = this.getExchangeOnlineRequestHandler(false);
							exoRHandler.testConfiguration();
							// The request ID from the handler is stored under "IQServiceRequestId"
							// and saved at once, so it outlives this test call.
							setConnectorState("IQServiceRequestId", exoRHandler.getIqserviceRequestID());
							this.saveConnectorState();
						}
						else
							testIQServiceConnection();
					}

				} 
				catch (Exception exception) {
					// The message is computed once and held in an effectively final local, because
					// the lazy log lambda below captures it.
					String exceptionMessage = getExceptionMessage(exception);
					logger.error(() -> {
						JoinPoint innerPoint = Factory.makeJP(ajc$tjp_153, (Object)null, (Object)null, (Object)exceptionMessage);
						try {
							ajc$connector_common_logging_ConnectorTracingAspect$localAspectOf().traceMethodEntry(innerPoint);
							String message = "Exception occurred.  " + exceptionMessage;
							ajc$connector_common_logging_ConnectorTracingAspect$localAspectOf().traceMethodExit(innerPoint, message);
							return message;
						} catch(Throwable innerError) {
							ajc$connector_common_logging_ConnectorTracingAspect$localAspectOf().traceMethodThrow(innerPoint, innerError);
							throw innerError;
						}
					}, exception);
					// The original exception is not chained. Callers receive only its message as
					// text; the stack trace appears only in the error log above.
					throw new ConnectorException("Test Connection failed with exception.  " + "Error message - " + exceptionMessage);
				} finally {
					// close() runs on both success and failure, before the exception leaves this
					// method and before the exit debug message.
					this.close();
				}
				logger.debug(() -> {
					JoinPoint innerPoint = Factory.makeJP(ajc$tjp_154, (Object)null, (Object)null);
					try {
						ajc$connector_common_logging_ConnectorTracingAspect$localAspectOf().traceMethodEntry(innerPoint);
						String message = "Exit testConnection";
						ajc$connector_common_logging_ConnectorTracingAspect$localAspectOf().traceMethodExit(innerPoint, message);
						return message;
					} catch(Throwable innerError) {
						ajc$connector_common_logging_ConnectorTracingAspect$localAspectOf().traceMethodThrow(innerPoint, innerError);
						throw innerError;
					}
				});
				ajc$connector_common_logging_ConnectorTracingAspect$localAspectOf().traceMethodExit(point, (Object)null);
			}
		} catch(Throwable e) {
			ajc$connector_common_logging_ConnectorTracingAspect$localAspectOf().traceMethodThrow(point, e);
			throw e;
		}
	}




}
