package eldevan.connector;

import java.lang.reflect.Method;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import eldevan.AbstractConnector;
import eldevan.ConnectorConfig;
import eldevan.ConnectorException;
import eldevan.InvalidConfigurationException;
import eldevan.Log;
import eldevan.connector.peoplesoft.JavaReflection;
import eldevan.connector.peoplesoft.PeopleSoft;
import eldevan.connector.peoplesoft.PeopleSoftDirectExceptionHandler;
import eldevan.connector.peoplesoft.PeopleSoftDirectExceptionOpTypes;

/**
 * Class PeopleSoftConnector contains methods to manage user accounts/roles on
 * PeopleSoft Platform.
 */
public class PeopleSoftConnector extends AbstractConnector {

	/**
	 * Kind of read operation being performed against PeopleSoft.
	 */
	private enum PsftOperations {
		GET, ITERATE
	};

	/**
	 * _validatedMap - Map of attribute names to their validated String
	 * values, cached per ID.
	 */
	private Map<String, List<String>> _validatedMap;
	/**
	 * KEY_RTE_CNTL_USER_VIEW - Constant with String converted value -
	 * RolesAndRouteControls
	 */
	private String KEY_RTE_CNTL_USER_VIEW; // Create
											// Identity
											// resource
											// Attribute
											// Name

	private String KEY_RTE_CNTL_PROFILE; // Psft
											// Mapped
											// Attribute
	/**
	 * _oAPI - psft.pt8.joa.API class, loaded by reflection.
	 */
	private Class<?> _oAPI;

	/**
	 * _oSession - Session interface of the PeopleSoft API.
	 */
	private Class<?> _oSession;

	/**
	 * _sessObject - Session object returned by createSession.
	 */
	private Object _sessObject;

	/**
	 * _partitionMap - PeopleSoft partitions, keyed by server number.
	 */
	private HashMap<String, Object> _partitionMap;

	/**
	 * _peopleSoftVersion - String representation of PeopleSoft internal version
	 */
	private String _peopleSoftVersion;

	/**
	 * _emptyParams - Empty Class type of array parameters.
	 */
	private Class<?>[] _emptyParams;

	/**
	 * _emptyParamsValue - Empty Object type of array parameter values.
	 */
	private Object[] _emptyParamsValue;

	/**
	 * _ci - Component interface used for roles.
	 */
	private PeopleSoft.ComponentInterface _ci;

	/**
	 * _routeControlCI - Component interface used for route controls.
	 */
	private PeopleSoft.ComponentInterface _routeControlCI;

	/**
	 * _stub - Class JavaReflection as object creation.
	 */
	private JavaReflection _stub;

	/**
	 * _exceptionHandlerService - Exception Handler for the PeopleSoftDirect
	 * Connector.
	 */
	private final PeopleSoftDirectExceptionHandler _exceptionHandlerService;

	/**
	 * _exceptionOperationTypes - Enum constant PeopleSoftDirectExceptionOpTypes
	 * with UNKNOWN initial value.
	 */
	private PeopleSoftDirectExceptionOpTypes _exceptionOperationTypes;

	/**
	 * _serverConnected - true if connected to application server, false
	 * otherwise.
	 */
	private boolean _serverConnected;

	/**
	 * mapErrCodesException - Map<string,string> containing error code and
	 * number to appropriate exception
	 */
	private Map<String, String> mapErrCodesException;
	/**
	 * mapAttVal - Map
	 * <String,Objects> Attributes and its value populated in one place. Value
	 * can be any objects, need to check the type while processing.
	 */
	private Map<String, Object> mapAttVal;

	/**
	 * _rolesNativeIds - Set<String> containing native id's of all PSFT roles
	 */
	public Set<String> _rolesNativeIds;

	/**
	 * _ciName - Name of PeopleSoft Component interface through which Roles are
	 * manipulated.
	 */
	private String _ciName;

	/**
	 * _routeControlWithDescp - RouteControls and its descrition if any.
	 */
	private Map<String, String> _routeControlWithDescp;

	/**
	 * _ciNameRouteControl - Name of PeopleSoft Component interface through
	 * which route controls are manipulated.
	 */
	private String _ciNameRouteControl;

	/**
	 * ciGetKeys - Stores key fields of CIs using getKeys Psft function call.
	 */
	private Map<String, List<String>> _ciGetKeys;

	/**
	 * _ciFindKeys - Stores find key fields of CIs.
	 */
	private Map<String, List<String>> _ciFindKeys;

	/**
	 * _methodsCacheMap - Cached property info per component interface name.
	 */
	private Map<String, HashMap<String, PeopleSoft.PropertyInfo>> _methodsCacheMap;

	/**
	 * _accntPropInfoCol - PropertyInfoCollection fields associated with PSFT
	 * role in PeopleSoft.
	 */
	private PeopleSoft.PropertyInfoCollection _accntPropInfoCol;

	/**
	 * _grpPropInfoCol - PropertyInfoCollection fields associated with
	 * RouteControl in PeopleSoft.
	 */

	private PeopleSoft.PropertyInfoCollection _grpPropInfoCol;

	/**
	 * _routeControlUnderRCPropInfoCol - PropertyInfoCollection fields
	 * associated with RouteControl under RouteControlComponent in PeopleSoft.
	 */

	private PeopleSoft.PropertyInfoCollection _routeControlUnderRCPropInfoCol;

	/**
	 * _partitionEnabled - True if PeopleSoft Partitions enabled.
	 */
	private boolean _partitionEnabled;

	private boolean _isNetworkError;

	/**
	 * _cachedRoleObjectMap Two map for storing/caching Role related
	 * object(Partition and User Instance)
	 */

	private Map<String, Map<String, Object>> _cachedRoleObjectMap;

	/**
	 * _psftOpr - Current read operation.
	 */
	PsftOperations _psftOpr;

	/**
	 * <p>
	 * Constructs a Default Constructor.
	 * </p>
	 */
	public PeopleSoftConnector() {
		super();
		KEY_RTE_CNTL_USER_VIEW = "RolesAndRouteControls"; // Create Identity
															// resource
															// Attribute Name
		KEY_RTE_CNTL_PROFILE = "RTE_CNTL_PROFILE";
		mapErrCodesException = new HashMap<String, String>();
		// Keys take the form "(set,number)" of a PeopleSoft message and map to the name of the
		// exception to raise.
		mapErrCodesException.put("(91,49)", "ObjectAlreadyExistsException");
		mapErrCodesException.put("(91,50)", "ObjectNotFoundException");

		_stub = new JavaReflection();
		// Shared zero-length arrays used for reflective calls that take no arguments.
		_emptyParams = new Class[0];
		_emptyParamsValue = new Object[0];
		_ciGetKeys = new HashMap<String, List<String>>();
		_ciFindKeys = new HashMap<String, List<String>>();
		_methodsCacheMap = new HashMap<String, HashMap<String, PeopleSoft.PropertyInfo>>();
		_validatedMap = new HashMap<String, List<String>>();
		_cachedRoleObjectMap = new HashMap<String, Map<String, Object>>();
		_routeControlWithDescp = new HashMap<String, String>();
		_rolesNativeIds = new HashSet<String>();
		// Stays null until partitions are loaded.
		_partitionMap = null;
		mapAttVal = new HashMap<String, Object>();
		_exceptionHandlerService = new PeopleSoftDirectExceptionHandler();
		_exceptionOperationTypes = PeopleSoftDirectExceptionOpTypes.UNKNOWN;
	}

	/**
	 * <p>
	 * Sets Log.
	 * </p>
	 * 
	 * @param Log
	 * 
	 * @return void
	 */
	@Override
	public void setLog(Log log) {
		super.setLog(log);
		// The reflection helper logs through the same log as the connector.
		_stub.setLog(log);
	}

	/**
	 * <p>
	 * Constructs an Overloaded Constructor.
	 * </p>
	 * 
	 * @param ConnectorConfig
	 *            , Log
	 */
	public PeopleSoftConnector(ConnectorConfig config, Log log) {
		super(config, log);
		KEY_RTE_CNTL_USER_VIEW = "RolesAndRouteControls";
		KEY_RTE_CNTL_PROFILE = "RTE_CNTL_PROFILE";
		_exceptionHandlerService = new PeopleSoftDirectExceptionHandler();
		_exceptionOperationTypes = PeopleSoftDirectExceptionOpTypes.UNKNOWN;
	}

	/**
	 * <p>
	 * Sets Object type.
	 * </p>
	 * 
	 * @param String
	 * 
	 * @return void
	 */
	@Override
	public void setObjectType(final String objectType) {
		super.setObjectType(objectType);
		// To print all jars path which are used
		logClassLoaderName();
		logJarPathsForApplication(config);

		if (log.isDebugEnabled()) {
			log.debug("Current objectType " + this.objectType);
		}
	}

	/**
	 * <p>
	 * Configures the connector for the given object type.
	 * </p>
	 * 
	 * @param String
	 * @param ConnectorConfig
	 * 
	 * @return void
	 */
	public void configure(String objectType, ConnectorConfig config)
			throws ConnectorException {
		try {
			// The log is set on the reflection helper again so its calls log through the
			// connector's current log.
			_stub.setLog(log);
			// Checked for partition enabled and set it.
			final boolean partEnable = this.config.getBoolean("partitionMode");
			if (partEnable == true) {
				this._partitionEnabled = true;
			}

			if (config != null) {

				final String psftDomainConnPswd = this.config
						.getString("domainConnPassword");

				final boolean psftDomainPassEnable = this.config
						.getBoolean("domainPassMode");
				// With domainPassMode on, a null, blank, whitespace-only or literal "null"
				// password is rejected before any API class is loaded.
				if ((psftDomainPassEnable == true)
						&& isNothing(psftDomainConnPswd)) {
					throw new InvalidConfigurationException(
							"Domain Connection Password has not been entered.");
				}
				// The PeopleSoft API is loaded by name, so its jar only has to be on the classpath
				// when configure runs; a ClassNotFoundException goes to the generic catch.
				_oAPI = Class.forName("psft.pt8.joa.API");
				findPeopleToolVersionInternalJar();
			}

		} catch (final ConnectorException ce) {
			if (log.isErrorEnabled()) {
				log.error("Exception while configuring Peoplesoft", ce);
			}
			throw ce;
		} catch (final Exception ex) {
			if (log.isErrorEnabled()) {
				log.error("Exception while configuring Peoplesoft", ex);
			}
			// Every other failure, including a missing PeopleSoft API class, is passed to the
			// handler with the current operation type, which starts as UNKNOWN.
			_exceptionHandlerService.handleException(ex, null,
					_exceptionOperationTypes);
		}
	}

	/**
	 * <p>
	 * isNothing String parameter is null or blank or Space or "null".
	 * </p>
	 * 
	 * @param String
	 * 
	 * @return boolean
	 */
	private boolean isNothing(final String str) {
		boolean returnValue = false;
		// The literal string "null" is treated as missing as well as null or blank input.
		if (isNullOrEmpty(str) || "null".equals(str) || " ".equals(str)) {
			returnValue = true;
		}
		return returnValue;
	}

	/**
	 * <p>
	 * isNullOrEmpty String parameter is null or blank
	 * </p>
	 * 
	 * @param String
	 * 
	 * @return boolean
	 */
	private boolean isNullOrEmpty(final String str) {
		boolean returnValue = false;
		if (null == str) {
			returnValue = true;
		} else if (str.trim().length() == 0) {
			returnValue = true;
		}
		return returnValue;
	}

	/**
	 * <p>
	 * ConnectToServer connects to the PeopleSoft Application Server and
	 * obtains the session object.
	 * </p>
	 * 
	 * @param none
	 * 
	 * @return Method - Method class type of variable
	 * @throws ConnectorException
	 */
	private Method connectToServer() throws ConnectorException {
		final String psftHostName = this.config.getString("host");
		final String psftHostPort = this.config.getString("port");
		// The application server address is built as host:port, for example "psserver:9000".
		final String psftAppServerPath = psftHostName + ":" + psftHostPort;
		final String psftUserName = this.config.getString("user");
		final String psftUserPassword = this.config.getString("password");
		final String psftDomainConnPswd = this.config
				.getString("domainConnPassword");
		final boolean psftDomainPassEnable = this.config
				.getBoolean("domainPassMode");
		// The boxed Long is unboxed by reflection to match the primitive long parameter.
		final Long oneLong = new Long(1);
		final byte[] nullByteArray = null;
		Method method = null;
		// getMethod needs the exact parameter types, so primitive long and byte[] must stay as
		// declared; a mismatch throws NoSuchMethodException, which ends up in errorHandler.
		final Class<?>[] sessionParams = { long.class, String.class,
				String.class, String.class, byte[].class };

		final Object[] sessionValues = { oneLong, psftAppServerPath,
				psftUserName, psftUserPassword, nullByteArray };

		final Class<?>[] sessionParamsWithDomainPwd = { long.class,
				String.class, String.class, String.class, byte[].class,
				String.class }; // connectS takes the domain password as well

		final Object[] sessionValuesWithDomainPwd = { oneLong, psftAppServerPath,
				psftUserName, psftUserPassword, nullByteArray,
				psftDomainConnPswd };
		try {
			// createSession is static, so it is invoked with a null receiver and no arguments.
			method = _oAPI.getMethod("createSession", _emptyParams);
			_sessObject = method.invoke(null, _emptyParamsValue);
			// The session interface is taken as the first interface the returned session class
			// implements; connect and connectS are looked up on it, so this relies on that
			// interface declaring both.
			_oSession = _sessObject.getClass().getInterfaces()[0];
			// Component interface objects belong to the previous session, so they are reset before
			// the new session connects and are never reused across sessions.
			resetCI(); // Component interface objects are reset for the new
			// session.
			if ((psftDomainPassEnable == true) && (psftDomainConnPswd != null)
					&& (psftDomainConnPswd.trim().length() > 0)) {
				log.info("User has entered Domain Connection Password");
				method = _oSession
						.getMethod("connectS", sessionParamsWithDomainPwd);
				// invoke returns a Boolean that is unboxed here; any exception from invoke,
				// including a failed cast or unboxing, falls to the catch below and reaches
				// errorHandler.
				_serverConnected = (Boolean) method.invoke(_sessObject,
						sessionValuesWithDomainPwd);
			} else {
				method = _oSession.getMethod("connect", sessionParams);
				_serverConnected = (Boolean) method.invoke(_sessObject,
						sessionValues);
			}
			// A false result from connect or connectS is reported through errorHandler in the same
			// way as an exception.
			if (!_serverConnected) {
				if (log.isFatalEnabled()) {
					log.fatal("Connection to the server could not be established...");
				}
				errorHandler();
			}
		} catch (final Exception e) {
			if (log.isErrorEnabled()) {
				log.error("Exception " + e.getMessage(), e);
			}
			errorHandler();
		}
		// When connect or connectS was reached, this is the Method resolved for it.
		return method;
	}
}
