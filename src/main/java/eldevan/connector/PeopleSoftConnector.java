/*
 * Manages PeopleSoft user accounts and roles ("group" objects, optionally paired with route
 * controls as role::routecontrol) through PeopleSoft component interfaces, which it reaches by
 * Java reflection on the PeopleSoft client API. configure loads the API class and reads the tools
 * release, connectToServer opens a session, and initializeAllCI or initializeCI obtain the
 * account, group and route control interface handles that every later call uses. Reads go through
 * get and find on those handles; create, update, setPassword, enable and disable flatten request
 * items into an attribute map, expand simplified attributes into collections, set properties and
 * save. Session, interface handles, key and property caches, mapAttVal and _validatedMap are
 * shared across calls. errorHandler turns pending session messages into exceptions, and close
 * disconnects and clears _oAPI so the next operation reconnects.
 */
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
import connector.common.Util;
import java.lang.reflect.Field;
import java.util.Iterator;
import eldevan.LoggerUtil;
import eldevan.ObjectAlreadyExistsException;
import eldevan.ObjectNotFoundException;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.util.ArrayList;
import eldevan.Connector;
import eldevan.Schema;
import java.util.TreeSet;
import java.util.regex.Pattern;
import eldevan.Filter;
import eldevan.FilteredIterator;
import eldevan.Partition;
import java.util.Collection;
import java.util.LinkedList;
import eldevan.Result;
import eldevan.connector.peoplesoft.PeopleSoftConstants;
import eldevan.Item;
import eldevan.Request;
import java.util.Collections;
import connector.common.logging.Untraced;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import connector.common.logging.ConnectorTracingAspect;
import org.aspectj.lang.JoinPoint;
import org.aspectj.runtime.internal.Conversions;
import org.aspectj.runtime.reflect.Factory;


/**
 * Class PeopleSoftConnector contains methods to manage user accounts/roles on
 * PeopleSoft Platform.
 */
public class PeopleSoftConnector extends AbstractConnector {

	/**
	 * Kind of read operation being performed against PeopleSoft.
	 */
	private enum PsftOperations {
		/**
		 * Operation to fetch a single object
		 */
		GET,
		/**
		 * Operation to iterate over objects
		 */
		ITERATE;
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

	/**
	 * Set to true by parseException when a printed stack trace mentions an invalid session, a
	 * network error or a timeout; read, getIdentity, getRolesRouteControl and getNativeIdentifiers
	 * then rethrow or abort directly instead of asking errorHandler for pending session messages.
	 */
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
		// This constructor creates every cache and lookup map, so methods that read or fill
		// _ciGetKeys, _methodsCacheMap, _validatedMap and the other maps can run on an instance
		// built this way.
		super();
		// KEY_RTE_CNTL_USER_VIEW names both the request attribute carrying role::routecontrol
		// values and the route control collection inside each Roles item; KEY_RTE_CNTL_PROFILE
		// names the field holding one route control name inside that collection.
		KEY_RTE_CNTL_USER_VIEW = "RolesAndRouteControls"; // Create Identity
															// resource
															// Attribute Name
		KEY_RTE_CNTL_PROFILE = "RTE_CNTL_PROFILE";
		// Keys use the same "(set,number)" text that errorHandler builds from pending PeopleSoft
		// messages, so throwException can look each pending message up here and pick a specific
		// exception type instead of a plain ConnectorException.
		mapErrCodesException = new HashMap<String, String>();
		mapErrCodesException.put("(91,49)", "ObjectAlreadyExistsException");
		mapErrCodesException.put("(91,50)", "ObjectNotFoundException");

		// The stub is handed to every PeopleSoft wrapper created in this class (initializeCI,
		// getValidatedCI, deleteMap), and setLog passes the connector's log on to it.
		_stub = new JavaReflection();
		// Shared zero-length parameter type and value arrays, reused for every reflective lookup
		// and call of a no-argument method such as createSession, disconnect, getErrorPending and
		// getPSMessages.
		_emptyParams = new Class[0];
		_emptyParamsValue = new Object[0];
		_ciGetKeys = new HashMap<String, List<String>>();
		_ciFindKeys = new HashMap<String, List<String>>();
		_methodsCacheMap = new HashMap<String, HashMap<String, PeopleSoft.PropertyInfo>>();
		_validatedMap = new HashMap<String, List<String>>();
		_cachedRoleObjectMap = new HashMap<String, Map<String, Object>>();
		_routeControlWithDescp = new HashMap<String, String>();
		_rolesNativeIds = new HashSet<String>();
		// Stays null until iterate(Partition) fills it; iterate(Filter) only takes the partition
		// path when this map is non-null and partitionMode was switched on by configure.
		_partitionMap = null;
		mapAttVal = new HashMap<String, Object>();
		// The operation type starts as UNKNOWN; each public operation overwrites it on entry,
		// while read switches it to READ only when it is still UNKNOWN, so nested reads keep the
		// caller's type.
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
		// The stub keeps its own log reference, so it has to be updated together with the
		// connector's log.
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
		// The base class receives config and log; here only the two route control key names and
		// the exception handling fields are set.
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
		// The base class stores the type; objectType then drives account versus group handling in
		// read, readItem, initializeAllCI, buildResourceObjects and create.
		super.setObjectType(objectType);
		// To print all jars path which are used
		logClassLoaderName();
		// Logs the jar_locations and connector-classpath settings of the configuration when they
		// are present, through the traced helper below.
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
		// Settings come from this.config; the config argument only gates the block that checks the
		// domain password and loads the API class, and objectType is not read.
		try {
			_stub.setLog(log);
			// Checked for partition enabled and set it.
			final boolean partEnable = this.config.getBoolean("partitionMode");
			// partitionMode can only switch partitioning on; a false value leaves
			// _partitionEnabled as it already was.
			if (partEnable == true) {
				this._partitionEnabled = true;
			}

			if (config != null) {

				final String psftDomainConnPswd = this.config
						.getString("domainConnPassword");

				final boolean psftDomainPassEnable = this.config
						.getBoolean("domainPassMode");
				// With domainPassMode on, a password that is null, blank, a single space or the
				// literal text "null" fails fast, before any PeopleSoft class is loaded.
				if ((psftDomainPassEnable == true)
						&& isNothing(psftDomainConnPswd)) {
					throw new InvalidConfigurationException(
							"Domain Connection Password has not been entered.");
				}
				// The PeopleSoft client jars must be on the connector's classpath for this lookup;
				// a missing class reaches the generic catch below. A non-null _oAPI is the marker
				// that other methods test to decide whether configure and connectToServer must run
				// again.
				_oAPI = Class.forName("psft.pt8.joa.API");
				// Reads the tools release string into _peopleSoftVersion, which setPassword later
				// parses to choose its password properties.
				findPeopleToolVersionInternalJar();
			}

		} catch (final ConnectorException ce) {
			// ConnectorException and its subclasses are logged and rethrown unchanged, including
			// those raised by findPeopleToolVersionInternalJar.
			if (log.isErrorEnabled()) {
				log.error("Exception while configuring Peoplesoft", ce);
			}
			throw ce;
		} catch (final Exception ex) {
			if (log.isErrorEnabled()) {
				log.error("Exception while configuring Peoplesoft", ex);
			}
			// Any other failure, such as ClassNotFoundException, goes to the exception handler
			// with the current operation type; what it throws is decided by
			// PeopleSoftDirectExceptionHandler.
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
		// Example: null, "", "   " and "null" all give true, while " x " gives false because only
		// blank text or the exact word null count as nothing.
		boolean returnValue = false;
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
		// Whitespace-only strings count as empty because the value is trimmed before its length is
		// checked, so "   " returns true.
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
		// Host and port are joined with a colon into the application server address; for example
		// host appsrv and port 9000 give "appsrv:9000".
		final String psftHostName = this.config.getString("host");
		final String psftHostPort = this.config.getString("port");
		final String psftAppServerPath = psftHostName + ":" + psftHostPort;
		final String psftUserName = this.config.getString("user");
		final String psftUserPassword = this.config.getString("password");
		final String psftDomainConnPswd = this.config
				.getString("domainConnPassword");
		final boolean psftDomainPassEnable = this.config
				.getBoolean("domainPassMode");
		// The first connect argument is the long 1 and the fifth is a null byte array; both are
		// passed exactly as built here to connect or connectS.
		final Long oneLong = new Long(1);
		final byte[] nullByteArray = null;
		Method method = null;
		// The parameter type arrays must match the session interface signatures exactly, because
		// getMethod looks methods up by name and parameter types; connectS differs only by the
		// trailing domain password String.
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
			// createSession is invoked as a static method of the API class, hence the null target.
			method = _oAPI.getMethod("createSession", _emptyParams);
			_sessObject = method.invoke(null, _emptyParamsValue);
			// Methods are looked up on the first interface implemented by the session object's
			// class rather than on the class itself; _oSession keeps that interface for every
			// later reflective session call.
			_oSession = _sessObject.getClass().getInterfaces()[0];
			resetCI(); // Component interface objects are reset for the new
			// session.
			if ((psftDomainPassEnable == true) && (psftDomainConnPswd != null)
					&& (psftDomainConnPswd.trim().length() > 0)) {
				// This branch uses connectS, which is taken only when domainPassMode is on and the
				// domain password is non-blank; otherwise the plain connect is used even if a
				// domain password is configured.
				log.info("User has entered Domain Connection Password");
				method = _oSession
						.getMethod("connectS", sessionParamsWithDomainPwd);
				_serverConnected = (Boolean) method.invoke(_sessObject,
						sessionValuesWithDomainPwd);
			} else {
				method = _oSession.getMethod("connect", sessionParams);
				_serverConnected = (Boolean) method.invoke(_sessObject,
						sessionValues);
			}
			// A false result from connect or connectS becomes a ConnectorException, which the
			// catch below passes on to errorHandler.
			if (!_serverConnected) {
				if (log.isFatalEnabled()) {
					log.fatal("Connection to the server could not be established...");
				}
				throw new ConnectorException("Connection to the server could not be established...");
			}
		} catch (final Exception e) {
			if (log.isErrorEnabled()) {
				log.error("Exception " + e.getMessage(), e);
			}
			// errorHandler first turns any pending session messages into an exception and
			// otherwise rethrows the given one, so this call never returns normally; non-connector
			// failures such as reflection errors are wrapped first.
			errorHandler(e instanceof ConnectorException ? (ConnectorException) e : new ConnectorException(e));
		}
		// The method only returns after a successful connect, so the result is the connect or
		// connectS Method; callers pass it to initializeCI, which replaces it before use.
		return method;
	}

    // ======================================================================
    // Public methods
    // ======================================================================
    public void initializeCI(Method signature, String componentInterface)
            throws Exception {
        // The name is stored in _ciName, which also keys _ciGetKeys, _ciFindKeys and
        // _methodsCacheMap for this interface.
        _ciName = componentInterface;
        Class params[] = {String.class};
        Object paramsVal[] = {_ciName};

        // The incoming signature argument is overwritten here; only the session's
        // getCompIntfc(String) lookup is used.
        signature = _oSession.getMethod("getCompIntfc", params);
        // With a null handle the else branch calls errorHandler(), which throws only if the
        // session has pending messages; with none pending, _ci keeps its previous value.
        Object objCI = signature.invoke(_sessObject, paramsVal);
        if (log.isDebugEnabled()) {
         log.debug("PeopleSoftConnector :: configure() : Component Interface detected is : " + _ciName);
        }
        if(objCI != null) {
            PeopleSoft psft = new PeopleSoft(_stub);
            // Wraps the raw interface object so later get, find, create and save calls go through
            // the PeopleSoft wrapper classes built on the stub.
            _ci = psft.getComponentInterface(objCI);
            if (log.isDebugEnabled()) {
             log.debug("PeopleSoftConnector :: configure() : Component Interface creation is successful: " + _ciName);
            }
        }
        else {
            if (log.isDebugEnabled()) {
             log.debug("Unable to get the handle to CI " + _ciName);
            }
            errorHandler();
        }
    }
    
    /**
     * Returns null without contacting the server when the interface is optional and no name is
     * configured, and throws through createErrorForMandatoryAttribute when a mandatory name is
     * blank. Example: Roles_RouteControls.componentInterface unset with mandatory false gives
     * null, which leaves _routeControlCI null and turns route control handling off in iterate.
     */
    private PeopleSoft.ComponentInterface getValidatedCI(String componentInterface, boolean mandatory, String attrName) throws Exception {
    	PeopleSoft.ComponentInterface CiObject=null;
    	Method method=null;
    	if((mandatory) || Util.isNotNullOrEmpty(componentInterface)) {
    	    if(Util.isNullOrEmpty(componentInterface)) {
    	    	createErrorForMandatoryAttribute(attrName);
    	    }
    	    else {
    	        Class params[] = {String.class};
    	        Object paramsVals[] = {componentInterface};
                method = _oSession.getMethod("getCompIntfc", params);
                Object objCI = method.invoke(_sessObject, paramsVals);
                if(objCI != null) {
                    PeopleSoft psft = new PeopleSoft(_stub);
                    CiObject = psft.getComponentInterface(objCI);
                }
                else {
                    if (log.isDebugEnabled()) {
                     log.debug("Unable to get the handle to CI " + _ciName);
                    }
                    // With no pending session messages errorHandler returns normally and this
                    // method returns null for a configured name that could not be obtained.
                    errorHandler();
                }
    	    }
    	}
    	return CiObject;
    }
    
	private void createErrorForMandatoryAttribute(String attrName) throws ConnectorException {
		
		// The two known configuration keys get fixed messages and any other key is prefixed to a
		// generic one; with a blank attrName nothing is thrown and the caller continues with a
		// null interface.
		if( Util.isNotNullOrEmpty(attrName)) {
			if(attrName.equals("account.componentInterface"))
    			throw new ConnectorException("User Component interface is mandatory");
			else if (attrName.equals("group.componentInterface")) 
    			throw new ConnectorException("Group Component Interface is mandatory");
    		else 
    			throw new ConnectorException(attrName+"Component interface is mandatory");
		}
	}
    
    /**
     * Checks the session for pending PeopleSoft messages and throws if there are any; with none it
     * returns quietly, so callers that reach it after a failed call continue unless they throw
     * themselves.
     */
    private void errorHandler() {
        errorHandler(null);
    }

	/**
	 * method to handle the PeopleSoft server specific Exception/Error
	 * 
	 * @param e
	 * @throws ConnectorException
	 */
	private void errorHandler(ConnectorException e) throws ConnectorException {

		// Only a real exception is logged; the no-argument form passes null here to do nothing but
		// the message check.
		if (e != null && log.isErrorEnabled()) {
			log.error("Handling exception", e);
		}

		Method method;
		// error Map contains error codes and text from PeopleSoft
		Map errorMap = new HashMap<String, String>();
		// Without a session there are no messages to read, so only the given exception, if any, is
		// rethrown at the end.
		if (_oSession != null) {
			try {
				// Errors and warnings both count, so a pending warning alone is enough to raise an
				// exception below.
				method = _oSession.getMethod("getErrorPending", this._emptyParams);
				Boolean returnValue1 = (Boolean) method.invoke(this._sessObject, this._emptyParamsValue);

				method = _oSession.getMethod("getWarningPending", this._emptyParams);
				Boolean returnValue2 = (Boolean) method.invoke(this._sessObject, this._emptyParamsValue);

				if (returnValue1 || returnValue2) {

					method = _oSession.getMethod("getPSMessages", this._emptyParams);
					Object messageCollection = method.invoke(_sessObject, _emptyParamsValue);

					// As with the session, methods are looked up on the first interface
					// implemented by the message collection and by each message object.
					Class mesgColClass = messageCollection.getClass().getInterfaces()[0];

					method = mesgColClass.getMethod("getCount", this._emptyParams);
					// Items are fetched by index from 0 to count minus one; the int index is boxed
					// and Method.invoke widens it to the long parameter of item.
					Long count = ((Long) method.invoke(messageCollection, _emptyParamsValue));
					int l = count.intValue();
					Class itemmessages[] = { Long.TYPE };
					Method itemMethod = mesgColClass.getMethod("item", itemmessages);
					for (int i = 0; i < l; i++) {
						Object itemmessagesValue[] = { i };
						Object obj_psmessage = itemMethod.invoke(messageCollection, itemmessagesValue);
						Class psmessageClass = obj_psmessage.getClass().getInterfaces()[0];

						// Checking whether psmessageClass is null or not.
						if (psmessageClass != null) {
							method = psmessageClass.getMethod("getText", _emptyParams);
							String error = (String) method.invoke(obj_psmessage, _emptyParamsValue);

							method = psmessageClass.getMethod("getMessageSetNumber", _emptyParams);
							Long setNumber = ((Long) method.invoke(obj_psmessage, _emptyParamsValue));

							method = psmessageClass.getMethod("getMessageNumber", _emptyParams);
							Long mesgNumber = ((Long) method.invoke(obj_psmessage, _emptyParamsValue));
							// Each message is keyed "(set,number)", e.g. set 91 with number 50
							// gives "(91,50)"; a pair repeated in one batch keeps only its last
							// text.
							errorMap.put("(" + setNumber + "," + mesgNumber + ")", error);
							log.debug("setNumber " + setNumber + " mesgNumber " + mesgNumber + " error " + error);
						}
					}
				}

				// Checking whether error Map is empty or not
				if (!errorMap.isEmpty()) {
					// Pending messages take precedence: throwException throws for any non-null
					// map, so the exception passed in is not rethrown in that case.
					throwException(errorMap);
				}
			} catch (ConnectorException ce) {
				// ConnectorException types raised by throwException pass through unchanged;
				// reflection failures and anything else are wrapped in a new ConnectorException.
				throw ce;
			} catch (Exception e1) {
				if (log.isErrorEnabled()) {
					log.error("in the catch block of ErrorHandler Exception .....", e1);
				}
				throw new ConnectorException(e1);
			}
		}

		if (e != null) {
            throw e;
        }
	}

	/**
	 * method to throw the mapped exception from list of peoplesoft errors
	 * 
	 * @throws ConnectorException
	 */
	private void throwException(Map<String, String> errorsMap) {

		// Every pending error is appended to one message, but the first key found in
		// mapErrCodesException ends the loop with its specific exception; HashMap order decides
		// which key is met first when several are pending.
		if (errorsMap != null) {
			Iterator iterator = errorsMap.entrySet().iterator();

			String exception;
			String errorCode, errorMsg;
			String completeErrorMessage = "";
			for (Map.Entry entry=null;iterator.hasNext();) {
				entry = (Map.Entry) iterator.next();
				errorCode = (String) entry.getKey();
				errorMsg = (String) entry.getValue();

				// Example: a single pending message "(91,50)" with text Not found first builds
				// "ERROR (91,50) : Not found \n" and then throws ObjectNotFoundException.
				completeErrorMessage = completeErrorMessage + "ERROR " + errorCode + " : " + errorMsg + " \n";
				exception = mapErrCodesException.get(errorCode);
				if (exception == null || exception.length() == 0) {
					continue;
				}
				if (exception.equalsIgnoreCase("ObjectNotFoundException")) {
					if (log.isErrorEnabled()) {
						log.error("ObjectNotFoundException : " + errorMsg);
					}
					// The exception carries the identity value last stored in mapAttVal by
					// getIdentity, updateMap, deleteMap or createMap, not the message text.
					throw new ObjectNotFoundException(getNativeIdentifier(mapAttVal));
				} else if (exception.equalsIgnoreCase("UnsupportedOperationException")) {
					if (log.isErrorEnabled()) {
						log.error("UnsupportedOperationException : " + errorMsg);
					}
					throw new UnsupportedOperationException(errorMsg);
				} else if (exception.equalsIgnoreCase("ObjectAlreadyExistsException")) {
					if (log.isErrorEnabled()) {
						log.error("ObjectAlreadyExistsException : " + errorMsg);
					}
					throw new ObjectAlreadyExistsException(getNativeIdentifier(mapAttVal));
				}
			}// end of for loop
			if (log.isErrorEnabled()) {
				log.error("completeErrorMessage " + completeErrorMessage);
			}
			// Reached only when no pending code maps to a known exception; the message then lists
			// every pending error in one text.
			throw new ConnectorException(completeErrorMessage);
		}// end of if
		else if (log.isDebugEnabled())
			log.debug("error Map is null");
	}

    /**
     * Loads the version class by name and extracts the release; any failure becomes a
     * ConnectorException, which configure's first catch logs and rethrows.
     */
    private void findPeopleToolVersionInternalJar(){

        Class versionClass;
        try {
            versionClass = Class.forName("psft.pt8.net.ND");
            extractPeopleToolVersion(versionClass);

        } catch (Exception e) {
            if (log.isErrorEnabled())
            {
                log.error("Exception while finding out PeopleTool version : "+e,e);
            }
            throw new ConnectorException(e);
        }
    }

    private void extractPeopleToolVersion(Class <?>versionClass){

        try{
            // Every declared field, private ones included, is made accessible and checked for the
            // name TOOLS_REL, whose static value is read with get(null); if no such field exists,
            // _peopleSoftVersion keeps its previous value.
            Field[] fields=versionClass.getDeclaredFields();
            for (int i = 0, fieldsLength = fields.length; i < fieldsLength; i++) {
                fields[i].setAccessible(true);
                if(fields[i].getName().equals("TOOLS_REL")){
                    this._peopleSoftVersion=(String) fields[i].get(null);
                    if(log.isInfoEnabled()){
                        log.info("PeopleToolVersion is  "+_peopleSoftVersion+" for version class: "+versionClass);
                    }
                }
            }
        } catch (Exception e) {

            throw new ConnectorException(e);
        }
    }
    
    /**
 * @see AbstractConnector#testConnection()
 */
public void testConnection() throws ConnectorException {
    // The operation type is set first so any failure below reaches the exception handler tagged as
    // a connection test.
    _exceptionOperationTypes = PeopleSoftDirectExceptionOpTypes.TESTCONNECTION;
    String ciName=null;
    boolean isMandatory=true;
    try {
        LoggerUtil.setOperation(LoggerUtil.opTestConfiguration);
        // Settings are loaded as for accounts, though configure itself does not read the
        // objectType argument.
        this.configure("account", this.config);
        connectToServer();
        if (_serverConnected)
        {
            // The account interface name is read with getTypedAttribute for the current
            // objectType, while the group and route control names are plain keys; the first two
            // must be set and resolve, the route control one may be blank.
            ciName = config.getTypedAttribute("componentInterface", objectType);
            getValidatedCI(ciName, isMandatory, "account.componentInterface");
            ciName = config.getString("group.componentInterface");
            getValidatedCI(ciName, isMandatory, "group.componentInterface");
            ciName = config.getString("Roles_RouteControls.componentInterface");
            // Passing !isMandatory makes the route control interface optional: a blank name is
            // skipped, but a configured name must still resolve in the session.
            getValidatedCI(ciName, !isMandatory, "Roles_RouteControls.componentInterface");
        }
        // A second guard that turns a not-connected state after the checks into a
        // ConnectorException with a fixed message.
        if (!_serverConnected)
            throw new ConnectorException("Connection to server not established.");
    }
    catch (ConnectorException e) {
        if (log.isErrorEnabled())
            log.error("Exception in Test connection", e);
        throw e;
    }
    catch (Exception exception)
    {
        if (log.isErrorEnabled())
            log.error("Exception in Test connection", exception);
        // Failures before a connection are wrapped directly; once connected, pending session
        // messages get the chance to supply a more specific error.
        if (!_serverConnected)
            throw new ConnectorException(exception);
        else
            errorHandler(new ConnectorException(exception));
        }
    finally
    {
        // The session is closed on every path, so a connection test leaves no session open for
        // later operations.
        this.close();
        }
    }

/**
 * @see AbstractConnector#close()
 */
@Override
public void close() {
    try {
        // The current _ci is cancelled before disconnecting; the route control interface is not
        // touched here.
        resetCI();
        if(this._sessObject != null){
            // disconnect is invoked on the same session object; a false result consults pending
            // messages through errorHandler.
            Method method =  _oSession.getMethod("disconnect",this._emptyParams);
            Boolean closed =  (Boolean)method.invoke(this._sessObject,this._emptyParamsValue);
            if(!closed)
                errorHandler();
            // Clearing _oAPI marks the connector as unconfigured, so the next read, create, update
            // or other operation runs configure and connectToServer again.
            _sessObject = null;
            _serverConnected = false;
            _oAPI = null;
        } else if (log.isInfoEnabled()) {
            log.info("Session object null");
        }
    } catch(Exception e){
        // Any failure, including one raised by errorHandler or a missing disconnect method, is
        // wrapped in a new ConnectorException.
        throw new ConnectorException(e);
    }
}

    // ======================================================================
    // Private methods
    // ======================================================================
    
    private void resetCI() {
        // Cancelling lets the shared _ci be reused for the next get, find or create; a failure is
        // only logged so that cleanup in finally blocks cannot replace the error being propagated.
        if (_ci != null) {
            try {
                if (log.isDebugEnabled())
                    log.debug("Calling Cancel of Component interface..");
                _ci.cancel();

            } catch (Exception e) {
                if (log.isErrorEnabled())
                    log.error("Caught exception trying to cancel component interface.",e);
            }
        }
    }
    
    /**
     * Cancels the given component interface, if any.
     * 
     * @param ci
     *            PeopleSoft component interface
     */
    private void resetCI(PeopleSoft.ComponentInterface ci) {
        // Same as resetCI() for any given interface, such as _routeControlCI or the interface
        // passed into the role handling methods.
        if (ci != null) {
            try {
                if (log.isDebugEnabled()) {
                 log.debug("Calling Cancel of Component interface..");
                }
                ci.cancel();
            } catch (Exception e) {
                if (log.isErrorEnabled()) {
                 log.error("Caught exception trying to cancel component interface.", e);
                }
            }
        }
    }
    /**
     * Saves and then re-reads the record so role collection changes can continue on fresh data;
     * collections taken from the interface before this call are fetched again afterwards, as
     * addRolesAndRouteControl does with Roles.
     */
    private void saveCIAndGetHandle(PeopleSoft.ComponentInterface ci, String ciAttr) {
            saveCI(ci, ciAttr);
            resetCI(ci);
            getCI(ci, ciAttr);
    }

    private boolean saveCI() {
        // A failed save with no pending session messages returns false.
        boolean resultOper = _ci.save();
        // A false save consults pending messages; if none are pending the false result is
        // returned, which makes modAttributesValue and updateMap report no success.
        if (!resultOper)
            errorHandler();
        return resultOper;
    }

    private void saveCI(PeopleSoft.ComponentInterface ci, String ciAttr) {
        // Saves the given interface, then cancels it and calls getCI with ciAttr, which holds the
        // user's native id on the role code paths.
        boolean resultOper = ci.save();
        if (!resultOper)
            errorHandler();
        resetCI(ci);
        getCI(ci, ciAttr);
    }

	/**
	 * Puts the id under the identity attribute, sets the cached get keys stored for the account
	 * interface name and calls get on _ci; the ci argument is replaced by _ci, and _ciGetKeys must
	 * already hold keys for that name, as setGetKeys stores them during updateMap.
	 */
	public void getCI(PeopleSoft.ComponentInterface ci, String id) {
		Map<String, Object> dataMap = new HashMap<String, Object>();
		dataMap.put(getIdentityAttribute(), id);
		String ciName = (String) config.getTypedAttribute(
				"componentInterface", objectType);
		List<String> lstGetKeys = _ciGetKeys.get(ciName);
		setCachedGetKeys(dataMap, lstGetKeys);
		ci = _ci;
		ci.get();
	}

	/**
	 * The identity attribute of the schema of the current object type (e.g. UserID for accounts,
	 * ROLENAME for groups): the key under which a native identifier is set on the component
	 * interface.
	 */
	public String getIdentityAttribute() {
		return schema.getIdentityAttribute();
	}

	/**
	 * The native identifier held in a map of attribute values: the value of its identity attribute.
	 */
	public String getNativeIdentifier(Map<String, Object> attributes) {
		// Example: with identity attribute UserID and the map {UserID=JSMITH} the result is
		// "JSMITH"; a missing or null entry gives null.
		Object id = attributes.get(getIdentityAttribute());
		return (id != null) ? id.toString() : null;
	}
	
	@Override
	public List<Feature> getSupportedFeatures(String objectType) {
		// The list does not depend on objectType, though create rejects every type other than
		// account at run time.
		List<Feature> features = new ArrayList<Connector.Feature>();
		features.add(Feature.CREATE);
		features.add(Feature.GET);
		features.add(Feature.ITERATE);
		features.add(Feature.DELETE);
		features.add(Feature.UPDATE);
		features.add(Feature.SET_PASSWORD);
		features.add(Feature.ENABLE);
        features.add(Feature.DISCOVER_SCHEMA);
		return features;
	}

	public Schema discoverSchema() throws ConnectorException {
		PeopleSoft.PropertyInfoCollection propInfoCollection;
		Schema schema = new Schema();
		try {

			// Connects and opens the interfaces only when not yet configured; after a close _oAPI
			// is null, so discovery reconnects.
			if (config != null && _oAPI == null) {
				initializeAllCI();
			}
			if (!_serverConnected) {
				if (log.isErrorEnabled()) {
					log
							.error("Connection to the server could not be established...");
				}
				throw new ConnectorException(
						"Connection to the server could not be established...");
			}
			// Only the top-level properties of _ci, the account or group interface chosen by
			// objectType, become schema attributes.
			propInfoCollection = _ci.getPropertyInfoCollection();

			schema = getPSSchema(propInfoCollection, schema);
		} catch (ConnectorException e) {
			// With a non-null exception errorHandler always throws, either from pending messages
			// or by rethrowing e, so this path does not return a partly built schema.
			errorHandler(e);
		} finally {
			this.resetCI();
		}
		
		return schema;
	}

	private Schema getPSSchema(
			PeopleSoft.PropertyInfoCollection propInfoCollection, Schema schema)
			throws ConnectorException {
		try {
			// An interface with no properties is rejected instead of producing an empty schema.
			long attCount = propInfoCollection.getCount();
			if (attCount == 0) {
				throw new ConnectorException(
						"No attributes found for the Component Interface Specified");
			}
			for (long l = 0; l < attCount; l++) {
				PeopleSoft.PropertyInfo propInfo = propInfoCollection.item(l);
				String attName = propInfo.getName();

				long dataType = propInfo.getType();
				Schema.Type type = null;

				// Type codes not listed in the cases, including unknown ones, fall back to STRING,
				// so every property still produces an attribute.
				switch ((int) dataType) {
				case 0:
					type = Schema.Type.STRING;
					break;
				case 1:
					type = Schema.Type.STRING;
					break;
				case 2:
					type = Schema.Type.LONG;
					break;
				case 3:
					type = Schema.Type.LONG;
					break;
				case 4:
					type = Schema.Type.DATE;
					break;
				case 5:
					type = Schema.Type.TIME;
					break;
				case 6:
					type = Schema.Type.DATETIME;
					break;
				default:
					type = Schema.Type.STRING;
					break;
				}

				schema.addAttribute(attName, type);
				/*
				 * Recursion into collection properties is disabled.
				 */
				boolean recurse = false;
				// Because recurse is false, collection properties such as Roles appear as single
				// attributes and their sub-properties are not added.
				if (recurse) {
					boolean attIsCollection = propInfo.isCollection();
					if (attIsCollection) {
						PeopleSoft.PropertyInfoCollection complexCollection = propInfo
								.getPropertyInfoCollection();
						this.getPSSchema(complexCollection, schema);
					}
				}
			}
		} catch (ConnectorException e) {
			// errorHandler rethrows e when no messages are pending, so a failed item read ends the
			// whole discovery.
			errorHandler(e);
		}

		return schema;
	}

	public Map<String, Object> processMapForIDTypesAttribute(Map<String,Object> mapForIDTypes)
	{
		// Only IDTypes is changed and only its first entry is examined. Example: [{IDType=EMP,
		// Attributes=[{}]}] becomes [{IDType=EMP}], while [{IDType="", Attributes=[]}] removes
		// IDTypes entirely; an empty first entry also removes it.
		List<Map<String,Object>> mapList = (List) mapForIDTypes.get("IDTypes");
		if(!Util.isEmpty(mapList)){
			if(Util.isEmpty(mapList.get(0)))
			{
				mapForIDTypes.remove("IDTypes");
			}
			else
			{
			// only the first IDType entry is examined
			Iterator<Map<String,Object>> hashMapItr = mapList.iterator();
			if (hashMapItr.hasNext()) {
				Map<String,Object> mapForIDType = hashMapItr.next();
				List<Map<String,Object>> mapListAttributes = (List)mapForIDType.get("Attributes");
				if(Util.isEmpty(mapListAttributes) || Util.isEmpty(mapListAttributes.get(0)))
				{
				 if(log.isDebugEnabled())
					 
					 log.debug(" Removing the empty attribute values of IDType attribute.");
				 	if(Util.isNullOrEmpty((String)mapForIDType.get("IDType")))
				 	{
				 		mapForIDTypes.remove("IDTypes");
				 	}
				 	else
				 	{
				 		mapForIDType.remove("Attributes");
					}
				}
			}
			}
				
		}
		return mapForIDTypes;
	}
	
	public Map<String, Object> read(String nativeIdentifier)
			throws ConnectorException, ObjectNotFoundException,
			UnsupportedOperationException {
		Map<String, Object> map = null;	
		// READ is set only when no other operation is under way, so a read issued from create or
		// update keeps their operation type for exception handling.
		_exceptionOperationTypes =
			(_exceptionOperationTypes == PeopleSoftDirectExceptionOpTypes.UNKNOWN) ?
			PeopleSoftDirectExceptionOpTypes.READ : _exceptionOperationTypes;
		
		// The id is recorded in the logging context before the null check.
		LoggerUtil.setNativeIdentity(nativeIdentifier);
			
		if (nativeIdentifier == null) {	
			throw new IllegalArgumentException("nativeIdentitifier is required");
		}
		if (log.isDebugEnabled()) {
			log.debug(" read() on Native ID :" + nativeIdentifier);
		}
		try {
			// During iteration the interfaces were opened by iterate and stay open, so each read
			// reuses them; a standalone read calls initializeAllCI, which does nothing when _oAPI
			// is already set.
			if(_psftOpr!=PsftOperations.ITERATE)
			{
				initializeAllCI();
			}
			// For groups the id may be role::routecontrol, which getRolesRouteControl splits;
			// accounts and ids on other paths go through getIdentity.
			if("group".equals(objectType) && Util.isNotNullOrEmpty(nativeIdentifier))
			{
				map =  getRolesRouteControl(nativeIdentifier);
			}
			else {
				map = getIdentity(nativeIdentifier);
			}
		} catch (ObjectNotFoundException e) {
			if (log.isErrorEnabled()) {
				log.error("Exception while reading account", e);
			}
			throw e;
		} catch (ConnectorException e) {
			if (log.isErrorEnabled()) {
				log.error("Exception while reading account", e);
			}
			// parseException marks network, timeout and invalid-session failures, which are
			// rethrown as they are; other connector failures go through errorHandler for pending
			// messages, which always throws with a non-null exception.
			parseException(e);
			if(_isNetworkError)
			{
				throw e;
			}			
			errorHandler(e);
		} catch (Exception e) {
			if (log.isErrorEnabled()) {
				log.error("Exception while read for nativeIdentity "
						+ nativeIdentifier, e);
			}
			throw new ConnectorException(e);
		} finally {
			// _ci is cancelled after every read so the next get starts from a cancelled interface.
			this.resetCI();
		}
		
		return map;
	}

	/**
	 * Loads one route control through the route control interface and records its description in
	 * _routeControlWithDescp; throws ObjectNotFoundException when get fails or returns no
	 * properties.
	 */
	private void fetctRouteControlObject(String routeControlName) throws  ObjectNotFoundException {
		Map<String, Object> routeControlMap = null;
		Map<String, Object> dataMap = new HashMap<String, Object>();
			dataMap.put("RouteControl",routeControlName);
			// The three-argument setGetKeys caches the key names under the route control interface
			// name, keeping them apart from the keys cached under _ciName.
			setGetKeys(_routeControlCI, dataMap ,_ciNameRouteControl);

		boolean roleId = _routeControlCI.get();
		
		if (roleId) {
			log.debug("Native ID :" + routeControlName + " found");
			
			routeControlMap = readItemForRouteControl(_routeControlCI);
			
		}
		
		if(!Util.isEmpty(routeControlMap))
		{
			// Only entries with both a RouteControl and a RouteControlDescription property are
			// stored; without a description the route control is read but not recorded, and
			// getRolesRouteControl then leaves it out of the result.
			if(routeControlMap.containsKey("RouteControl") && routeControlMap.containsKey("RouteControlDescription")){
				_routeControlWithDescp.put((String)routeControlMap.get("RouteControl"), (String)routeControlMap.get("RouteControlDescription"));
			}
			resetCI(_routeControlCI);
		}
		else
		{
			throw new ObjectNotFoundException(objectType + " : " + routeControlName
					+ " does not exist ");
		}
	
	}
	
	private Map<String, Object> getRolesRouteControl(String nativeIdentifier ) throws ConnectorException , ObjectNotFoundException , UnsupportedOperationException
	{
		Map<String, Object> map = null;
		
		if (log.isDebugEnabled()) {
			log.debug("PeopleSoftConnector :: " + "getRolesRouteControl(): " + "START \n getRolesRouteControl() " +
					"on Native ID :" + nativeIdentifier);
		}
		try {
			String roleNameAttr = nativeIdentifier; 
			String routeControlName = null;
			Map<String, Object> routeControlObjectMap = null;
			Map<String, Object> roleObjectMap = null;
			
			// Example: "ACNT_BUYER::ACNT_RC" splits at the first "::" into role ACNT_BUYER and
			// route control ACNT_RC; an id without "::" is read as a plain role.
			if(nativeIdentifier.indexOf("::") > -1 ){
				roleNameAttr= nativeIdentifier.substring(0, nativeIdentifier.indexOf("::"));
				routeControlName= nativeIdentifier.substring(nativeIdentifier.indexOf("::") + 2,nativeIdentifier.length());  
				
			// The route control is fetched from the server only when the description cache is
			// empty; after iterate fills it through getIdsFromViewForRC, lookups are answered from
			// memory, and once any entry exists an uncached route control yields role data only.
			if(Util.isEmpty(_routeControlWithDescp)){
				fetctRouteControlObject(routeControlName);
			}
			if (_routeControlWithDescp.containsKey(routeControlName)) {
				routeControlObjectMap = new HashMap<String, Object>();
				routeControlObjectMap.put("RouteControl", routeControlName);
				routeControlObjectMap.put("RouteControlDescription", _routeControlWithDescp.get(routeControlName));
			}
			
		}
			roleObjectMap = new HashMap<String, Object>();

			// The cache is replaced by a new map holding just the role read last, so it only helps
			// when consecutive ids share a role, as sorted ids such as ROLE::RC1 and ROLE::RC2 do.
			if (_cachedRoleObjectMap.containsKey(roleNameAttr))
				roleObjectMap = _cachedRoleObjectMap.get(roleNameAttr);
			else{
				roleObjectMap = getIdentity(roleNameAttr);
				_cachedRoleObjectMap = new HashMap<String, Map<String,Object>>();
				_cachedRoleObjectMap.put(roleNameAttr, roleObjectMap);
			}
			
			// The merge returns null unless the role data contains ROLENAME, which leads to the
			// ObjectNotFoundException below.
			map = mergeRolesAndRouteControlsMap(roleObjectMap, routeControlObjectMap);
			
			if(Util.isEmpty(map))
			{
				throw new ObjectNotFoundException(objectType + " : " + nativeIdentifier
						+ " does not exist ");
			}
			// The identity attribute of the merged copy is set to the full requested id, e.g.
			// ACNT_BUYER::ACNT_RC, while the cached role map stays unchanged.
			map.put(schema.getIdentityAttribute(), nativeIdentifier);
			
			
		} catch (ObjectNotFoundException e) {
			throw e;
		} catch (ConnectorException e) {
			parseException(e);
			if(_isNetworkError)
			{
				throw e;
			}			
			errorHandler(e);
		} finally {
			this.resetCI();
		}
		
		return map;
	}
	
	private Map<String, Object> mergeRolesAndRouteControlsMap(Map<String, Object> roleObjectMap, Map<String, Object> routeControlObjectMap)
	{
		Map<String, Object> resourceObjectMap = null;
		// Route control entries are added after the role entries, so on a key clash the route
		// control value wins; with empty route control data the result is a copy of the role data.
		if(!(Util.isEmpty(roleObjectMap) || !roleObjectMap.containsKey("ROLENAME"))) 
		{
			resourceObjectMap = new HashMap<String, Object>();
			resourceObjectMap.putAll(roleObjectMap);
			if (log.isDebugEnabled()) {
				log.debug("Role details populated ");
			}
			if(!Util.isEmpty(routeControlObjectMap))
			{
				resourceObjectMap.putAll(routeControlObjectMap);	
				if (log.isDebugEnabled()) {
					log.debug("Route Control details populated ");
				}
			}
		}
			
		return resourceObjectMap;

	}
	
	private Map<String, Object> getIdentity(String nativeIdentifier)
	throws ConnectorException, ObjectNotFoundException,
	UnsupportedOperationException {

		
		Map<String, Object> map = null;
		
		if (nativeIdentifier == null) {	
			throw new IllegalArgumentException("nativeIdentitifier is required");
		}
		if (log.isDebugEnabled()) {
			log.debug(" readIdentity() on Native ID :" + nativeIdentifier);
		}
		try {
			// Configures and connects when the API is unset but does not obtain _ci here; _ci must
			// already be set through initializeCI or initializeAllCI.
			if(_oAPI==null)
			{
				configure(this.objectType, this.config);
				connectToServer();
			}
			Map<String, Object> dataMap = new HashMap<String, Object>();
			dataMap.put(getIdentityAttribute(), nativeIdentifier);
			// mapAttVal keeps this id so that throwException can name the object in
			// ObjectNotFoundException or ObjectAlreadyExistsException.
			mapAttVal.putAll(dataMap);

			// The first lookup for an interface reads its get keys from the server and caches
			// their names; later lookups set the same key names from dataMap, so any key other
			// than the identity attribute is set to null.
			List<String> lstGetKeys = _ciGetKeys.get(_ciName);
			if (lstGetKeys == null) {
				setGetKeys(dataMap);
			} else {
				setCachedGetKeys(dataMap, lstGetKeys);
			}
			// get loads the record matching the keys; false means no record matched and becomes
			// ObjectNotFoundException.
			boolean ret = _ci.get();
			if (ret == true) {
				if (log.isDebugEnabled()) {
					log.debug(objectType + " ID :" + nativeIdentifier + " found");
					}
				// readItem returns the properties with non-blank values, then IDTypes is pruned
				// and the account or group derived attributes are added.
				map =  processMapForIDTypesAttribute(readItem(_ci));
				buildResourceObjects(map,objectType);
				if((null != map) && (!(map.isEmpty()))){
					map.put(schema.getIdentityAttribute(), nativeIdentifier);
				}
			}
			else{
				throw new ObjectNotFoundException(" Entity does not exist " + nativeIdentifier);
			}

			
		} catch (ObjectNotFoundException e) {
			// Any not-found, including one raised by the nested calls, is reported again with the
			// same entity message.
			throw new ObjectNotFoundException(" Entity does not exist " + nativeIdentifier);
		} catch (ConnectorException e) {
			parseException(e);
			if(_isNetworkError)
			{
				throw e;
			}
			
			// With a non-null exception errorHandler always throws, so reaching the return means
			// the read succeeded.
			errorHandler(e);
		} finally {
			this.resetCI();
			}
	return map;
	}
	
	private void buildResourceObjects(Map<String, Object> map,String objectType) {
		// The branches test the instance's objectType; the parameter of the same name is only
		// compared in the last branch.
		if("account".equals(this.objectType)) {
			// Password fields are dropped so that a read does not return them.
			map.remove("Password");
			map.remove("ConfirmPassword");
			Object _emails = map.get("EmailAddresses");
			if(_emails != null) {
				List emails = asList(_emails);
				if(!emails.isEmpty()) {
					String primary = null;
					// The primary address is the first one flagged PrimaryEmail "Y", or the only
					// one when there is exactly one. Example: addresses A (N) and B (Y) give B; a
					// single address C (N) gives C; two unflagged addresses give null.
					for(Object _email : emails) {
						Map email = (Map)_email;
						String address = (String)email.get("EmailAddress");
						String _primary = (String)email.get("PrimaryEmail");
						boolean isPrimary = _primary != null && "Y".equals(_primary);
						if(address != null && (isPrimary || 1 == emails.size())) {
							primary = address;
							break;
						}
					}
					map.put("PrimaryEmailAddress", primary);
				}
			}
			Object acctLock = map.get("AccountLocked");
			// AccountLocked "1" sets IIQDisabled to true; other values leave it unset rather than
			// setting false.
			if(acctLock != null && "1".equals(acctLock.toString())) {
				map.put("IIQDisabled", new Boolean(true));
			}
			// roleNames receives plain role names and role::routecontrol pairs built from the
			// Roles collection.
			if(null!=map.get("Roles"))
				copyRoleNamesList(map,"Roles","RoleName_1", "roleNames");
		} else if("group".equals(this.objectType)) {
			// Each group list is flattened to its names, e.g. PSROLECLASS rows become
			// RolePermissionLists values; the source collections stay in the map.
			copyNamesList(map,"PSROLECLASS","CLASSID", "RolePermissionLists");
			copyNamesList(map,"PSROLECANGRANT","GRANTROLENAME", "Roles that can be granted");
			copyNamesList(map,"PSROLEGRANTORVW","GRANTROLENAME_1", "Roles that can grant");		
		} else if( "group".equals(objectType) ) {
			copyNamesList(map,"PSROLECLASS","CLASSID", "RolePermissionLists");		
		}
	}
	
	
	public void parseException(Exception e)
	{		
		// Classifies by searching the full printed stack trace, causes included, for three
		// phrases; any match sets _isNetworkError, otherwise the exception is only logged at info
		// level.
		StringWriter sWriter = new StringWriter();
		PrintWriter pWriter = new PrintWriter(sWriter);
		e.printStackTrace(pWriter);
		
		String strStackTrace = sWriter.toString();
		if (	(strStackTrace.indexOf("Invalid Session") != -1 ||
				strStackTrace.indexOf("Network Error")  != -1  )||
				strStackTrace.indexOf("Timeout Error") != -1 
		)
				{
			_isNetworkError = true;
				}
		else
		{
			if (log.isInfoEnabled()) {
				log.info("parseException():: Exception is ", e);
			}
		}

	}

    private void setGetKeys(Map<String, Object> dataMap) throws ConnectorException {
        // Reads the get keys of _ci, sets them from dataMap with nulls allowed and caches their
        // names under _ciName.
        PeopleSoft.PropertyInfoCollection getKeys = _ci.getGetKeyInfoCollection();
        setKeyValues(getKeys, dataMap, true, false);
    }

    // Kept this API just for passing a ci nested struct without changing
    // the existing API
    private void setGetKeys(PeopleSoft.ComponentInterface ci, Map<String, Object> dataMap) throws ConnectorException {
        // Keys are set on the given interface, but setKeyValues caches their names under _ciName;
        // deleteMap uses this form.
        PeopleSoft.PropertyInfoCollection getKeys = ci.getGetKeyInfoCollection();
        setKeyValues(getKeys, dataMap, true, false, ci);
    }

    private void setGetKeys(PeopleSoft.ComponentInterface ci, Map<String, Object> dataMap, String ciName) throws ConnectorException {
        // Caches the key names under ciName, so route control keys stay apart from the account or
        // group interface keys.
        PeopleSoft.PropertyInfoCollection getKeys = ci.getGetKeyInfoCollection();
        setKeyValues(getKeys, dataMap, true, false, ci, ciName);
    }

    /**
     * Delegates with a null interface, which the five-argument form replaces by _ci.
     */
    private void setKeyValues(PeopleSoft.PropertyInfoCollection keys, Map<String, Object> obj, boolean allowNullValue, boolean removeFromObj) throws ConnectorException {
        setKeyValues(keys, obj, allowNullValue, removeFromObj, null);
    }

    private void setKeyValues(PeopleSoft.PropertyInfoCollection keys, Map<String, Object> obj, boolean allowNullValue, boolean removeFromObj, PeopleSoft.ComponentInterface ci)
            throws ConnectorException {
        // Walks the key property infos in order and sets each value from obj on the interface.
        // With allowNullValue false a missing key throws before later keys are set, and
        // removeFromObj deletes each set key from obj so createMap does not set it again through
        // modAttributesValue.
        if (obj == null) {
            throw new ConnectorException("Object is required for setting keys.");
        }

        if (keys == null) {
            throw new ConnectorException("Keys on Component Interface are not specified");
        }

        ci = (ci != null) ? ci : _ci;

        long keyCount = keys.getCount();

        if (log.isDebugEnabled())
            log.debug("No of keys on Component Interface : " + keyCount);

        // The collected names replace any cached list for _ciName, so the cache holds the last key
        // collection used, create keys included.
        List keyList = new ArrayList();
        for (long i = 0; i < keyCount; i++) {

            PeopleSoft.PropertyInfo keyInfo = keys.item(i);
            String keyName = keyInfo.getName();
            Object keyValue = obj.get(keyName);

            if (log.isDebugEnabled())
                log.debug("key name : " + keyName + " ,key value : " + keyValue);

            if (!allowNullValue && (keyValue == null)) {
                throw new ConnectorException("key '" + keyName + "' not specified");
            }

            ci.setPropertyByName(keyName, keyValue);

            if (removeFromObj)
                obj.remove(keyName);

            keyList.add(keyName);
        }
        // An interface without keys leaves the cache untouched.
        if (!keyList.isEmpty()) {
            _ciGetKeys.put(_ciName, keyList);
            if (log.isInfoEnabled())
                log.info("Initializing the get keys for ci " + _ciName);
        }
    }

    /**
     * Same as the five-argument form except that the key names are cached under the given ciName.
     */
    private void setKeyValues(PeopleSoft.PropertyInfoCollection keys, Map<String, Object> obj, boolean allowNullValue, boolean removeFromObj, PeopleSoft.ComponentInterface ci,
            String ciName) throws ConnectorException {
        if (obj == null) {
            throw new ConnectorException("Object is required for setting keys.");
        }

        if (keys == null) {
            throw new ConnectorException("Keys on Component Interface are not specified");
        }

        ci = (ci != null) ? ci : _ci;

        long keyCount = keys.getCount();

        if (log.isDebugEnabled())
            log.debug("No of keys on Component Interface : " + keyCount);

        List keyList = new ArrayList();
        for (long i = 0; i < keyCount; i++) {

            PeopleSoft.PropertyInfo keyInfo = keys.item(i);
            String keyName = keyInfo.getName();
            Object keyValue = obj.get(keyName);

            if (log.isDebugEnabled())
                log.debug("key name : " + keyName + " ,key value : " + keyValue);

            if (!allowNullValue && (keyValue == null)) {
                throw new ConnectorException("key '" + keyName + "' not specified");
            }

            ci.setPropertyByName(keyName, keyValue);

            if (removeFromObj)
                obj.remove(keyName);

            keyList.add(keyName);
        }
        if (!keyList.isEmpty()) {
            _ciGetKeys.put(ciName, keyList);
            if (log.isInfoEnabled())
                log.info("Initializing the get keys for ci " + ciName);
        }
    }

    /**
     * Sets each cached key name on _ci from dataMap without asking the server for key info; names
     * missing from dataMap are set to null.
     */
    private void setCachedGetKeys(Map<String, Object> dataMap, List<String> keyList) throws ConnectorException {
        Iterator i = keyList.iterator();
        while (i.hasNext()) {
            String keyName = (String) i.next();
            Object keyValue = dataMap.get(keyName);
            _ci.setPropertyByName(keyName, keyValue);
        }
    }

    private Map<String, Object> readItem(PeopleSoft.Item item) throws ConnectorException {

        // The PropertyInfoCollection is cached separately for accounts and
        // for groups
        PeopleSoft.PropertyInfoCollection propInfoCol = null;
        // Any objectType other than account, group included, uses the group cache; the first item
        // read fixes the property collection used for later reads.
        if (objectType.equals("account")) {
            if (_accntPropInfoCol == null) {
                _accntPropInfoCol = item.getPropertyInfoCollection();
            }
            propInfoCol = _accntPropInfoCol;
        } else {
            if (_grpPropInfoCol == null) {
                _grpPropInfoCol = item.getPropertyInfoCollection();
            }
            propInfoCol = _grpPropInfoCol;
        }

        // Passing null as ciName makes the three-argument readItem key its property cache by
        // _ciName.
        return readItem(item, propInfoCol, null);
    }

    private Map<String, Object> readItemForRouteControl(PeopleSoft.Item item) throws ConnectorException {
        _routeControlUnderRCPropInfoCol = null; // avoid caching
        _routeControlUnderRCPropInfoCol = item.getPropertyInfoCollection();
        // Passing the route control interface name selects the route control branch in readItem
        // and keys its property cache by that name.
        return readItem(item, _routeControlUnderRCPropInfoCol, _ciNameRouteControl);
    }

    private Map<String, Object> readItem(PeopleSoft.Item item, PeopleSoft.PropertyInfoCollection properties, String ciName) throws ConnectorException {
        if (item == null) {
            throw new IllegalArgumentException("No item specified");
        }

        if (ciName == null) {
            ciName = _ciName;
        }

        Map<String, Object> map = new HashMap<String, Object>();

        // The property infos are cached per ci name; route control items
        // use the route control ci name as key
        HashMap<String, PeopleSoft.PropertyInfo> tempMap = _methodsCacheMap.get(ciName);
        // On a cache hit the property list comes from the cached map and properties is ignored;
        // the first read for a ciName walks properties and fills the cache. Blank String values
        // are left out of the result, while non-String values, nulls included, are kept.
        if (tempMap != null) {
            Iterator iter = tempMap.keySet().iterator();
            while (iter.hasNext()) {
                String key = (String) iter.next();
                PeopleSoft.PropertyInfo val = tempMap.get(key);
                // Cache hits read through the two-argument readValue, so nested collections are
                // cached under _ciName plus the collection name.
                Object value = readValue(item, val, key);
                if (value instanceof String) {
                    if (!isNullOrEmpty((String) value)) {
                        map.put(key, value);
                    }
                } else {
                    map.put(key, value);
                }
            }
        } else {
            tempMap = new HashMap<String, PeopleSoft.PropertyInfo>();
            long numProps = properties.getCount();
            Object value = null;
            // Route control items are read through the readValue that takes an interface name, so
            // their nested collections are cached under the route control name plus the property
            // name.
            if ((_ciNameRouteControl != null) && ciName.equalsIgnoreCase(_ciNameRouteControl)) {
                for (long attrCount = 0; attrCount < numProps; attrCount++) {
                    PeopleSoft.PropertyInfo propInfo = properties.item(attrCount);
                    String name = propInfo.getName();
                    tempMap.put(name, propInfo);
                    value = readValue(ciName, item, propInfo, name);

                    if (value instanceof String) {
                        if (!isNullOrEmpty((String) value)) {
                            map.put(name, value);
                        }
                    } else {
                        map.put(name, value);
                    }
                }
            } else {
                for (long attrCount = 0; attrCount < numProps; attrCount++) {
                    PeopleSoft.PropertyInfo propInfo = properties.item(attrCount);
                    String name = propInfo.getName();
                    tempMap.put(name, propInfo);
                    value = readValue(item, propInfo, name);
                    if (value instanceof String) {
                        if (!isNullOrEmpty((String) value)) {
                            map.put(name, value);
                        }
                    } else {
                        map.put(name, value);
                    }
                }
            }
            // The cache entry is stored only after every property was read, so an exception part
            // way through leaves no partial entry.
            _methodsCacheMap.put(ciName, tempMap);
            if (log.isDebugEnabled())
                log.debug("Caching method for key " + ciName);
        }
        return map;
    }

    /**
     * Copy list of names from original list of maps.
     */
    private void copyNamesList(Map<String, Object> obj, String attrName, String subAttrName, String roAttrName) {
        // roAttrName is created only when the source list is non-empty, and rows lacking
        // subAttrName are skipped. Example: PSROLECLASS=[{CLASSID=A},{CLASSID=B}] adds
        // RolePermissionLists=[A, B]; the source attribute stays in the map.
        Object attrValObj = obj.get(attrName);
        if (attrValObj != null) {
            List primaryList = asList(attrValObj);
            if (!primaryList.isEmpty()) {
                List names = new ArrayList<String>();
                obj.put(roAttrName, names);

                for (Object current : primaryList) {
                    Map tmpMap = (Map) current;
                    String nameResult = (String) tmpMap.get(subAttrName);
                    if (nameResult != null) {
                        names.add(nameResult);
                    }
                }
            }
        }

    }

    /**
     * Copy role list of names for account/groups from original list of maps,
     * route control array also present in same attribute, so parse and add
     * rolename::routecontrolprofile combination.
     * 
     */
    private void copyRoleNamesList(Map<String, Object> obj, String attrName, String subAttrName, String roAttrName) {
        Object attrValObj = obj.get(attrName);
        if (attrValObj != null) {
            addRoleNameAndRoleAndRoutecontrol(obj, attrValObj, subAttrName, roAttrName);

        }
    }

    private void addRoleNameAndRoleAndRoutecontrol(Map<String, Object> obj, Object attrValObj, String subAttrName, String roAttrName) {
        // For each Roles row, a role without route controls goes straight into names; a role with
        // route controls adds one role::profile entry per route control when a route control
        // interface is configured, otherwise the plain role. Example: role R with profiles P1 and
        // P2 gives R::P1 and R::P2 but not R.
        List primaryList = asList(attrValObj);
        if (!primaryList.isEmpty()) {
            List names = new ArrayList<String>();
            Set rolesAndRouteControl = new HashSet<String>();
            // names is stored in obj before it is filled, so the caller sees the final list
            // through the map.
            obj.put(roAttrName, names);
            String routeControlCIName = config.getString("Roles_RouteControls.componentInterface");
            boolean isRCCIFound = Util.isNotNullOrEmpty(routeControlCIName);

            String rtControlMapKey = null;
            for (Object current : primaryList) {
                Map tmpMap = (Map) current;
                String nameResult = (String) tmpMap.get(subAttrName);
                Object rtControlObject = tmpMap.get(KEY_RTE_CNTL_USER_VIEW);
                if (log.isDebugEnabled())
                    log.debug("Route control object is " + rtControlObject);
                List rtControlList = (rtControlObject != null) ? (List) rtControlObject : null;

                // Roles whose route control list is empty and blank role names take the plain
                // path; only a null name is left out.
                if (!Util.isNotNullOrEmpty(nameResult) || Util.isEmpty(rtControlList)) {
                    if (nameResult != null) {
                        names.add(nameResult);
                    }
                    continue;
                }
                rtControlMapKey = KEY_RTE_CNTL_PROFILE;

                for (Iterator iterator = rtControlList.iterator(); iterator.hasNext();) {
                    Map rtControlMap = (Map) iterator.next();
                    String rtControlProfile = (String) rtControlMap.get(rtControlMapKey);
                    if (Util.isNotNullOrEmpty(rtControlProfile) && isRCCIFound) {
                        rolesAndRouteControl.add((new StringBuilder()).append(nameResult).append("::").append(rtControlProfile).toString());
                    } else {
                        rolesAndRouteControl.add(nameResult);
                    }
                }
            }
            // Pairs pass through a HashSet, so duplicates collapse and they follow the plain names
            // in no fixed order.
            if (!Util.isEmpty(rolesAndRouteControl)) {
                names.addAll(rolesAndRouteControl);
            }
        }
    }
	
    
    /**
     * Collections are read as a list of maps, one per row, recursing through readItem for nested
     * levels; scalars come straight from getPropertyByName.
     */
    private Object readValue(PeopleSoft.Item item, PeopleSoft.PropertyInfo propInfo, String propInfoName) 
    		throws ConnectorException {
        Object value = null;
        if (propInfo.isCollection()) {
            PeopleSoft.DataCollection dataCollection = item.
            		getCollectionPropertyByName(propInfoName);
            value = readCollection(dataCollection, propInfo, propInfoName);
        } else {
            value = item.getPropertyByName(propInfoName);
        }
        return value;
    }
    
    private List<Map<String, Object>> readCollection(PeopleSoft.DataCollection dataCollection, 
    		PeopleSoft.PropertyInfo propInfo, String propInfoName) throws ConnectorException {
        List<Map<String, Object>> values = new ArrayList<Map<String, Object>>();

        long count = dataCollection.getCount();
        
        // Nested property infos are cached under the interface name plus the collection name, so
        // an interface X with property Roles uses key XRoles and equal collection names in
        // different interfaces do not collide.
        String collectionName = _ciName + propInfoName;
        
        for (long i = 0; i < count; i++) {
            PeopleSoft.Item collectionItem = dataCollection.getItem(i);
            // Each row passes the nested property collection, but only the first row's read fills
            // the cache; later rows take the cached path.
            Map<String, Object> eachValues = readItem(collectionItem, propInfo.getPropertyInfoCollection(), collectionName);
            values.add(eachValues);
        }
        return values;
    }
    
    /**
     * Same as the reader above except that the cache key prefix is the given interface name
     * instead of _ciName.
     */
    private Object readValue(String ciForRoleName, 
    		PeopleSoft.Item item, PeopleSoft.PropertyInfo propInfo, String propInfoName) throws ConnectorException {
        Object value = null;
        
               
        if (propInfo.isCollection()) {
            PeopleSoft.DataCollection dataCollection = item.getCollectionPropertyByName(propInfoName);
            value = readCollection(ciForRoleName, dataCollection, propInfo, propInfoName);
        } else {
            value = item.getPropertyByName(propInfoName);
        }
        return value;
    }
    
    private List<Map<String, Object>> readCollection(String ciForRoleName, 
    		PeopleSoft.DataCollection dataCollection, PeopleSoft.PropertyInfo propInfo, 
    		String propInfoName) throws ConnectorException {
        List<Map<String, Object>> values = new ArrayList<Map<String, Object>>();

        long count = dataCollection.getCount();
        
        String collectionName = ciForRoleName + propInfoName;
        
        for (long i = 0; i < count; i++) {
            PeopleSoft.Item collectionItem = dataCollection.getItem(i);
            Map<String, Object> eachValues = readItem(collectionItem, propInfo.getPropertyInfoCollection(), collectionName);
            values.add(eachValues);
        }
        return values;
    }
    
	private void initializeAllCI() 
		throws ConnectorException {

		try {
			
			// Does nothing when already configured; since close clears _oAPI, this runs in full
			// again after any close.
			if (_oAPI == null)  {
			
				configure(objectType,config);
				Method method = connectToServer();

				String ciName = null;
				
				// Accounts use the type-specific componentInterface setting; groups use
				// group.componentInterface and, when configured, the route control interface.
				if ("account".equals(objectType)) {
					
					ciName = config.getTypedAttribute("componentInterface", objectType);
					
				} else if ("group".equals(objectType)) {
					
					// The route control interface is opened before the group interface; with no
					// name configured _routeControlCI becomes null.
					_ciNameRouteControl = config.getString("Roles_RouteControls.componentInterface");
					
					final boolean isMandatory = true;
					_routeControlCI = getValidatedCI(_ciNameRouteControl, !isMandatory, "Roles_RouteControls.componentInterface");
					
					ciName = config.getString("group.componentInterface");
				}
				
				// A blank interface name, or an objectType other than account or group, leaves _ci
				// as it was.
				if (Util.isNotNullOrEmpty(ciName)) {
					initializeCI(method, ciName);
				}
			}
			
		} catch (ConnectorException ce) {
			
			throw ce;
			
		} catch (Exception e) {
        	
        	// Reflection failures from initializeCI and getValidatedCI are wrapped in a
        	// ConnectorException.
        	throw new ConnectorException(e);
        }
	}

    /*
     * (non-Javadoc)
     * @see eldevan.AbstractConnector#iterate(eldevan.Filter)
     */
    public Iterator<Map<String,Object>> iterate(Filter filter) 
    		throws ConnectorException, UnsupportedOperationException {
    	
    	_exceptionOperationTypes = PeopleSoftDirectExceptionOpTypes.ITERATE;
    	
    	Set<String> nativeIds = new HashSet<String>();
    	Set<String> routeControlIds = new HashSet<String>();
    	// Marks iteration so each read from PeopleSoftIterator skips initializeAllCI and reuses
    	// the open session and interfaces.
    	_psftOpr = PsftOperations.ITERATE;
    	
    	try {
    		
    		initializeAllCI();
    		
    		if (!_serverConnected) {
    			throw new ConnectorException("Connection to server not established.");
    		}
    		
    		// Use the partition when partitioning is enabled and a partition was passed in
        	
        	if (_partitionEnabled && _partitionMap != null) {
        		
        		// With partitioning, ids come only from the partition's character range and the
        		// view lookups below are skipped.
        		nativeIds = getIdsFromPartition();
        		
            } else {
            	
            	if ("group".equals(objectType)) {
            		
            		// The view lookup returns all ids in one getIds call; an empty result falls
            		// back to the find-based search below.
            		nativeIds = getIdsFromView(filter, nativeIds);
            		/*
            		 * If a route control CI is configured, creates a flat set
            		 * containing RoleName::RouteControl e.g ACNT_BUYER::ACNT_RC
            		 */
                    if (config.getString("Roles_RouteControls.componentInterface") != null) {
                     	// Keep the role ids for createRoleAndRouteCntrlSet()
                    	_rolesNativeIds = nativeIds;
                    	
                    	// Route control ids are read only when the route control interface was
                    	// opened; the id set then holds role::routecontrol for every role and
                    	// route control pair plus each plain role.
                    	if (_routeControlCI != null) {
                    		
                    		routeControlIds = getIdsFromViewForRC(filter);
                    		// createRoleAndRouteCntrlSet returns null when no route control ids
                    		// were found, and that null reaches the empty check below.
                    		nativeIds = createRoleAndRouteCntrlSet(routeControlIds);
                         }
                    }
                    
           		} else if ("account".equals(objectType)) {
           			
           			nativeIds = getIdsFromView(filter, nativeIds);
           		}

            	// Fallback: a find-based search that splits into narrower STARTS_WITH searches
            	// whenever a result reaches 300 items.
            	if (Util.isEmpty(nativeIds)) {
                	
                	nativeIds = new HashSet<String>();
                	
            		getNativeIdentifiers(filter,nativeIds);
                }
            }
        	
    	} catch (ConnectorException ce) {
    		
    		if (log.isErrorEnabled()) {
    			log.error("Exception while aggregation",ce);
    		}
    		throw ce;
    		
    	} finally {
    		// _ci is cancelled once the ids are gathered, before any object is read.
    		resetCI();  		
    	}
		
    	// Ids are sorted so objects come back in id order; each object is read lazily when hasNext
    	// is called, and the reading iterator is wrapped with the filter.
    	TreeSet<String> sortedSet = new TreeSet<String>(nativeIds); 
    	
    	Iterator<Map<String,Object>> result =
    		new FilteredIterator(new PeopleSoftIterator(sortedSet.iterator(),objectType),filter);
        return result;
    }
    
    /**
     * Method creates a set of form RoleName::RouteControl
     * Ex: if there are 2 Role Names MANAGER & BUYER
     * and one Route Control with name RC_A, this Method will return
     * MANAGER::RC_A & BUYER::RC_A together with the plain role names
     * MANAGER & BUYER
     * @return Set<String> (roleName::routeControlName), or null if no route controls are given
     * @throws ConnectorException
     */
    public Set<String> createRoleAndRouteCntrlSet(Set<String> routeControlIds) 
    										throws ConnectorException {
    	// Example: roles {MANAGER, BUYER} and route controls {RC_A, RC_B} give six ids: the four
    	// role::routecontrol pairs plus MANAGER and BUYER.
    	Set<String> rcIds = null;
    	
    	if (!Util.isEmpty(routeControlIds)) {
    		
        	rcIds = new HashSet<String>();
        	
        	// RoleName::RouteControl (MANAGER::RC_MANAGER)
        	for (String roleName : _rolesNativeIds) {
        		
        		for (String rtCtlName : routeControlIds) {
    				// Append Route Control name to the Role names
            		// e.g: ACNT_BUYER::ACNT_RC
            		rcIds.add(roleName + "::" + rtCtlName);	            			
    			}
        		// Also keep the plain role name
        		rcIds.add(roleName);
    		}
		}
    	
    	return rcIds;
    }
    
    /**
	 * This method takes the first and the last character of the partition
	 * statement and collects the native ids starting with each character
	 * that lies between them.
	 * 
	 * @return Set<String> (native ids)
	 * @throws ConnectorException
	 */
    public Set<String> getIdsFromPartition() throws ConnectorException {
    	
    	Partition partition = null;
    	Set<String> nativeIds = new HashSet<String>();
    	// The partition was stored under this key by iterate(Partition).
    	partition = (Partition) _partitionMap.get("partition");
	
    	if (log.isDebugEnabled()) {
    		log.debug("Partition is enabled for this particular application."+
    			" Partition is "+partition);
    	}
    	
    	if (partition != null) {
    		
    		String partitionStmt = (String) partition.getAttribute("partitionStatement");
    		
    		if (partitionStmt == null) {
    			throw new ConnectorException("A partition configured during iteration, but the partition did not contain a statement to execute.");
    		}
    		if (log.isInfoEnabled()) {
    			log.info("Partition is enabled for this particular application."+
        			" Partition is :" + partition +". Partition statememnt is "+ partitionStmt);
    		}
    		// validatePartition throws for anything but a three-character "X-Y" statement, so the
    		// first and last characters are the range limits. Example: "A-C" scans A, B and C,
    		// each as a STARTS_WITH filter on the identity attribute.
    		if (validatePartition(partitionStmt)) {
    		
	    		char start = partitionStmt.charAt(0);
	    		char end = partitionStmt.charAt(partitionStmt.length()-1);
	    			
	    		char [] ch = formCharArray(start, end);

	    		for(char chars : ch){
	    		    // A fresh filter per character; ids collect in the shared set, so overlaps
	    		    // collapse.
	    		    Filter partitionFilter = new Filter();
	    			if (log.isInfoEnabled()) {
	    				log.info("Character under scan "+chars);
	    			}
	    			partitionFilter.add(getIdentityAttribute(), Filter.Operator.STARTS_WITH, Character.toString(chars));
	    			//Get Ids for the specific character in the filter.
	    			getNativeIdentifiers(partitionFilter, nativeIds);
	    		}
	    		if (log.isDebugEnabled()) {
	    			log.debug("Native Ids fetched till now is "+nativeIds);
	    		}
    		}
    	}	
    	return nativeIds;
    }
    
    /**
     * This method finds available users from view. 
     * Returns user names as list and doesn't set unique id.
     * 
     * @param filter
     * @param nativeIds
     * @return nativeIds
     * @throws ConnectorException
     */
    private Set<String> getIdsFromView(Filter filter, Set<String> nativeIds) 
    		throws ConnectorException {
    	
    	// Object to hold data retrieved from find action
    	PeopleSoft.DataCollection objects = null;
        
        // Filter values are set as find keys on _ci before find; a non-AND filter or a property
        // that is not a find key throws here, outside the try.
        setFindKeys(filter);
    	try {
    		
    		// find is used only to obtain a first id; after cancelling, that id seeds the get keys
    		// so the following get can load a record.
    		objects = _ci.find();
    		// Further processing on the retrieved data
    		if (objects != null && objects.getCount() > 0) {
    				
    			PeopleSoft.Item currentObject = objects.getItem(0L);
    			String nativeId = (String) currentObject.getPropertyByName(schema.getIdentityAttribute());
    			resetCI();
    			if (Util.isNotNullOrEmpty(nativeId)) {
    				Map<String, Object> dataMap = new HashMap<String, Object>();
    				dataMap.put(getIdentityAttribute(), nativeId);
    				// setGetKeys reads the get keys from the server and caches their names under
    				// _ciName.
    				setGetKeys(dataMap);
    			}
    		}
    			
    		/* Internal call to get() method to get all the ids in the View */
    		try {
    				
    			// The configured delimiter separates ids in the string returned by getIds; a fixed
    			// default is used when none is configured.
    			String delimiter = config.getString("delimiter");
    			if (Util.isNullOrEmpty(delimiter)) {
    				delimiter = "$@!l";
    			}
    				
    			_ci.get();
    			// getIds is called after get and returns every id of the view in one delimited
    			// string; if either call fails, the warning below is logged and the ids passed in
    			// are returned, leaving the find fallback to run.
    			String userIds = _ci.getIds(delimiter);
    				
    			if (Util.isNotNullOrEmpty(userIds)) {
    				// convertStringToSet trims each id and drops empty ones.
    				nativeIds = convertStringToSet(userIds,delimiter);
    			}
    		} catch (Exception  e) {
    				
    			if (log.isWarnEnabled()) {
    					
    				log.warn("No improved User aggregation, because - "+
    						e.getMessage(),e);
    			}
    		}
    	} catch (Exception e) {
    		
    		// Failures of find itself go to the exception handler with the current operation type.
    		_exceptionHandlerService.handleException(e, null, _exceptionOperationTypes);
    		
    	} finally {
    		
    		resetCI();
    		
    	}
    	return nativeIds;
    }
    
    /**
     * This method finds available route controls from view. 
     * Returns route control names as list and doesn't set unique id.
     * 
     * @param filter
     * @return rcIds
     * @throws ConnectorException
     */
    private Set<String> getIdsFromViewForRC(Filter filter) 
    		throws ConnectorException {
    	
    	// Object to hold data retrieved from find action
    	PeopleSoft.DataCollection objects = null;
    	Set<String> rcIds = new HashSet<String>();
    	
    	// Find keys are set on the route control interface and cached under its name.
    	setFindKeys(_ciNameRouteControl, filter);
    	try {
    		
    		objects = _routeControlCI.find();
    		// Further processing on the retrieved data
    		if (objects != null && objects.getCount() > 0) {
    				
    			PeopleSoft.Item currentObject = objects.getItem(0L);
    			final String KEY_ROUTECONTROL = "RouteControl";
    			String nativeId = (String) currentObject.getPropertyByName(KEY_ROUTECONTROL);
    			resetCI(_routeControlCI);
    			if (Util.isNotNullOrEmpty(nativeId)) {
    				Map<String, Object> dataMap = new HashMap<String, Object>();
    				dataMap.put(KEY_ROUTECONTROL, nativeId);
    				setGetKeys(_routeControlCI, dataMap, _ciNameRouteControl);
    			}
    		}
    			
    		/* Internal call to get() method to get all the ids in the View */
    		try {
    				
    			String rcNameAndDescSeparator = config.getString("delimiter");
    				
    			if (Util.isNullOrEmpty(rcNameAndDescSeparator)) {
    				rcNameAndDescSeparator = "$@!l";
    			}
    				
    			// Route controls are separated by the delimiter written twice, and a name from its
    			// description by the single delimiter. Example with delimiter "|": "RC1|Desc
    			// one||RC2|" splits into RC1 with "Desc one" and RC2 with an empty description.
    			String routeControlsSeparator = rcNameAndDescSeparator + rcNameAndDescSeparator;  
    				
    			_routeControlCI.get();
    			String routeControlIds = _routeControlCI.getIds(rcNameAndDescSeparator);
    			if (log.isDebugEnabled()) {
					log.debug("routeControlIds"+routeControlIds);
				}
    				
    			if (Util.isNotNullOrEmpty(routeControlIds)) {
    					
    					
    				// Pattern.quote makes the delimiter literal, so regex characters in it need no
    				// escaping.
    				String [] routeControls = routeControlIds.split(Pattern.quote(routeControlsSeparator));
    				String [] splitedRcWithDesc;
    					
					for(String rcL  : routeControls) {
						splitedRcWithDesc = rcL.split(Pattern.quote(rcNameAndDescSeparator));
						// Each entry is name and description; a missing description is stored as empty
						if (splitedRcWithDesc.length > 1) {
							// Descriptions fill _routeControlWithDescp, which later reads of
							// role::routecontrol ids use without contacting the server.
							_routeControlWithDescp.put(splitedRcWithDesc[0], splitedRcWithDesc[1]);
						} else if (splitedRcWithDesc.length == 1) {
							_routeControlWithDescp.put(splitedRcWithDesc[0], "");
						}
								
						rcIds.add(splitedRcWithDesc[0]);
					}
    			}
    		} catch (Exception  e) {
    				
    			if (log.isWarnEnabled()) {
    					
    				log.warn("No improved Route Control aggregation, because - "+
    						e.getMessage(),e);
    			}
    		}
    	} catch (Exception e) {
    		
    		_exceptionHandlerService.handleException(e, null, _exceptionOperationTypes);
    		
    	} finally {
    		
    		resetCI(_routeControlCI);
    		
    	}
    	return rcIds;
    }
    
    private Set<String> convertStringToSet(String value, String delimiter){
    	
    	// Splitting runs only when Util.getString gives a non-null result for the value. Example:
    	// "A$B$ $C" with delimiter "$" gives {A, B, C}, the blank entry dropped.
    	Set<String> convertedSet = new HashSet<String>();
    	
    	if (Util.getString(value) != null){
    		
	    	String[] values = value.split(Pattern.quote(delimiter));
	    	
	    	if (values.length > 0) {
	    		
	    		for (int i = 0; i < values.length; i++) {
	    			
	    			String val =  values[i].trim();
	    			
	    			if (val.length() > 0)  {
	    				convertedSet.add(val);
	    			}
				}
	    	}
	    } 
    	
    	return convertedSet;
    }

    /* (non-Javadoc)
     * @see eldevan.Connector#iterate(eldevan.Partition)
     */
    public Iterator<Map<String, Object>> iterate(Partition partition)
            throws ConnectorException, UnsupportedOperationException { 
       
    	String objectType = partition.getObjectType();
		Filter filter = null;
		
		if (objectType == null) {
			objectType = "account";
		}
		// A new map replaces any earlier partition on each call; iterate with a null filter then
		// takes the partition path when partitionMode is on.
		_partitionMap = new HashMap<String, Object>();
		_partitionMap.put("partition", partition);
		
		Iterator<Map<String, Object>> result = iterate(filter);
		
		return result;
    }

	
	/**
	* <p>
	* This method is implemented from the <code>Connector</code> interface which is implemented by this class. The aim of this method
	* is to return the partitions in which the result has to be devided. One partition is built for each
	* non-null statement configured in the "partitionStatements" attribute of the config.
	* </p>
	* <p>
	* The Partition object contains the object type and the partition statement as attribute.
	* </p>
	*
	* @throws ConnectorException if partitioning is enabled but no statements are configured,
	*         or if there is some exception while connecting to the target resource.
	* @return List the list of Partition objects, or null if there are none.
	* 
	*/
@SuppressWarnings("unchecked")
public List<Partition> getIteratorPartitions(int suggestedPartitionCount, Filter filter, Map<String, Object> ops) throws ConnectorException
{
    List<Partition> partitions = new ArrayList<Partition>();

    
    if (log.isInfoEnabled()) 
    {
        log.info("PeopleSoftConnector: partition enabled in getIteratorPartitions is "
                + _partitionEnabled);
    }
    

    // Connects first if needed; this also runs configure, which reads partitionMode into
    // _partitionEnabled before it is tested below.
    if (this._oAPI == null)
    {
        initializeAllCI();
    }        
    // read the partition statements from the config and create a partition for each one of them
    if (_partitionEnabled)
    {
        int size = 0;
        List<String> listPartitionStatements = null;
        // partitionStatements must be a List; any other value, null included, fails while
        // partitioning is on. An empty list, or one holding only nulls, yields no partitions and a
        // null return.
        Object partitionStatementObj = this.config.getAttribute("partitionStatements");            
        if (partitionStatementObj instanceof List)
        {
            listPartitionStatements = (List<String>)partitionStatementObj;
            if (!listPartitionStatements.isEmpty())
            {
                //Remove the null entries which will be ingored
                listPartitionStatements = filterNullStatements(listPartitionStatements);
                size = listPartitionStatements.size();            
                if (!listPartitionStatements.isEmpty())
                {
                    for (int counter = 0; counter < size; counter++)
                    {
                        String statement = listPartitionStatements.get(counter);
                        // create the partition and pass on the statement in the attributes
                        Partition partition = new Partition();

                        // Example: objectType account and the second of three statements "D-F"
                        // give "Account partition 2 of 3. Statement = D-F".
                        String partitionName = getPartitionName(this.objectType, counter,size,statement);
                        partition.setName(partitionName);
                        partition.setAttribute("partitionStatement", statement);
                        partition.setObjectType(this.objectType);
                        partitions.add(partition);
                    }//for                    
                }               
                    
            }
        }//is listPartitionStatement instance of?
        else
        {
            throw new ConnectorException("Partitioning was enabled on the application, but there are no configured statements.");
        }
    }//is partitionEnabled?
    
   // Returns null instead of an empty list when there is nothing to partition, including when
   // partitioning is off.
   return !partitions.isEmpty() ? partitions : null;
}//getIteratorPartitions

/**
 * Utility routine to filter null partitions entries. 
 * @param listStatements without filtering of null entires.
 * @return list of strings with null entries filtered.
 */
private List<String> filterNullStatements(List<String> listStatements)
{
    // Keeps the order of the remaining statements; null entries are dropped with a warning, and a
    // null list gives an empty one.
    List<String> listFilterdStatements = new ArrayList<String>();
    if (listStatements != null)
    {
        for (String eachStatement: listStatements)
        {
            if (eachStatement == null)
            {
                if (log.isWarnEnabled())
                {
                    log.warn("Found null partition statement in Peoplesoft"+
                             " configuration for this app skipping invalid parition...");                    
                }
            }
            else
            {
                listFilterdStatements.add(eachStatement);
            }
        }
    }
    return listFilterdStatements;
}

/**
 * Utility event to form the partition name using the following convention
 * i.e "Object type partition n of total. Statement = statement"
 * @param objectType type of the object being working
 * @param partitionNo current partition number, counted from zero
 * @param totalPartitionCount total number of partition
 * @param statement that will make it partition
 * @return the partition name
 */
private String getPartitionName(String objectType, int partitionNo, int totalPartitionCount,String statement)
{
    String partitionName = capitalize(objectType)+" partition "+(partitionNo+1)+" of "+totalPartitionCount+
                           ". "+"Statement = "+statement;
    return partitionName;    
}//getPartitionName

/**
 * Utility static method to capitalize the strig input
 * @param str input string
 * @return capitalized equivalent of the input string.
 */
public static String capitalize(String str)
{
    // str must be non-empty, since charAt(0) is read unchecked; only the first character changes,
    // e.g. "group" gives "Group".
    char chr = str.charAt(0);
    if (Character.isLowerCase(chr))
    {
        return (new StringBuilder()).append(Character.toUpperCase(chr)).append(str.substring(1)).toString();
    } 
    else
    {
        return str;
    }
}//capitalize

/**
 * Builds the array of all characters from firstChar to lastChar, both included.
 */
public char[] formCharArray(char firstChar, char lastChar)
{        
    String indexString = null;
    // Reversed limits are rejected, while equal limits give a one-character array.
    if (firstChar > lastChar)
    {
        throw new ConnectorException("The limits "+firstChar+"-"+lastChar+" specified in partition is not in correct order.");
    }
    
    // Example: 'A' and 'D' give "ABCD"; the first pass writes firstChar and each later pass
    // appends the next character code. Ranges follow char codes, so 'Z' to 'a' also covers the six
    // punctuation characters between them.
    for (int currentChar = firstChar; currentChar<=lastChar; currentChar++)
    {
        if (indexString == null)
        {
            indexString = new StringBuilder().append(firstChar).toString();
        }//
        else
        {
            indexString = indexString + new StringBuilder().append((char)currentChar).toString();
        }  
    }
    char[] searchChars = indexString.toCharArray();       
    return searchChars;
}//formCharArray

/**
 * Utility method to validate Partiton statement. The carater following will only 
 * be valid: 
 * 3 character code: First char: starting character of the range.
 *               Second char: Only hypen will be supported.
 *               Third char: End character.
 * @param partitionSt
 * @return true if valid, false if null passed in; throws exception if not valid.
 */
public boolean validatePartition(String partitionSt) throws ConnectorException
{
    // Example: "A-M" passes; "AM", "A-MZ" and "A_M" throw; null returns false and the caller then
    // skips the scan.
    boolean valid=false;
    if (partitionSt != null)
    {
        if (partitionSt.length()!=3 || partitionSt.charAt(1)!='-')
        {
            throw new ConnectorException("PeopleSoftConnector: Partition is not in a valid format "+partitionSt);
        }//if
        valid = true;
    }//if
    return valid;
}
 
/**
* Adds the native identifiers of the PeopleSoft users matching the filter
* to the given set, using the CI find.
* If the number of items in result <300 then job is done. 
* Otherwise will do a recussive search with next level key. 
*/
private void getNativeIdentifiers(Filter f, Set<String> ids)
{       
    // Find keys for the current filter are set on _ci before each find, the recursive ones
    // included.
    setFindKeys(f);
    
    PeopleSoft.DataCollection objects = null;
    long numObjects = -1;    
    try
    {
        objects = this._ci.find();
        numObjects = objects.getCount();
    }//try 
    catch (ConnectorException pe)
    {
        if (log.isErrorEnabled())
        {
            log.error("Calling find threw: " + pe.getMessage() +
                      " - going to search more granularly.");
        }
      // a network error is thrown at once, the rest goes to the exception handler
      parseException(pe);
      
      // Network, timeout and invalid-session failures abort the whole search; other find failures
      // go to the handler's missing-permission case and, if it returns, the filter is split
      // further because objects stays null.
      if(_isNetworkError)
      {
          throw new ConnectorException("Network not reachable");
      }      
      _exceptionHandlerService.handleExceptionWhenFindPermissionMissing(pe,_exceptionOperationTypes.toString());     
      
        
    }//catch
    
    /*
     * Search more granularly if find failed or returned >= 300 items
     */    
    if ((objects == null) || (numObjects >= 300))
    {   
        if (log.isDebugEnabled())
        {
            log.debug("Find returned >= 300 items, searching more granularly.");
        }	
       
        // Each search character is appended to the identity STARTS_WITH value and searched again,
        // recursing until each branch returns fewer than 300 items. Example: a prefix "A" with 300
        // or more matches becomes one search per character c of SEARCH_CHARS with prefix "A" plus
        // c, and each may split again.
        char[] searchChars = PeopleSoftConstants.SEARCH_CHARS;
        
        //looping will the the search chars and appending the node native identity				
        for (char searchChar : searchChars)
        {
            if (log.isDebugEnabled())
            {
                log.debug("Appending '" + searchChar +
                          "' to native identity filter and performing sub-search.");
            }
            // Each sub-search starts from a cancelled interface, and its find keys are then set
            // again from the new filter.
            resetCI();
            Filter filter = appendToNativeIdentifierFilter(f, searchChar);
            getNativeIdentifiers(filter, ids);
        } //for
    } //if
    else //if the number of items are less than 300
    {
        // Add the native identifiers to the set of ids.
        if (log.isDebugEnabled())
        {
            log.debug("Find returned less than 300 items (" +
                      numObjects + ") - adding IDs to result.");
        }

        // Items are read by long index; null items are logged and skipped, and an item without the
        // identity property still adds a null id.
        for (long i = 0; i < numObjects; i++)
        {			
            // Get the object and add it to the set if its information is valid
            PeopleSoft.Item currentObject = objects.getItem(i);
            if(currentObject != null)
            {
                String nativeId =
                    (String)currentObject.getPropertyByName(this.schema.getIdentityAttribute());
                ids.add(nativeId);
            }
            else
            {
                if(log.isErrorEnabled())
                {
                    log.error("Count not get item handle (pointer) having index " +
                              i + " in result list");
                }
            }
        }//for
        resetCI();
    } //else	        
} //getNativeIdentifiers

/**
* Sets the filter values on the find keys of the component interface.
* The find keys are read once per component interface and cached in
* <code>this._ciFindKeys</code>.
*
* @param filter
* @throws ConnectorException if the filter is not an AND filter or uses a property that is not a find key
*/
private void setFindKeys(Filter filter) throws ConnectorException
{
    // A null filter or one without children sets no keys, so find runs unfiltered.
    if ((filter != null) && (filter.getFilters() != null))
    {    		
    	if (!Filter.Conjunct.AND.equals(filter.getConjunct()))
    		throw new ConnectorException("PeopleSoft only supports AND queries: " +
                                         filter.getConjunct());

    	
        // Find key names are read from the server once per interface name and cached.
        List<String> findKeys = this._ciFindKeys.get(this._ciName);
        if(findKeys == null)
        {
            findKeys = getFindKeys(this._ci);
            this._ciFindKeys.put(this._ciName, findKeys);
            if (log.isInfoEnabled())
        	log.info("Intializing the find keys for " + this._ciName);
        	
        }

        for(Filter child : filter.getFilters())
    	{
            String key = child.getProperty();
			
            // Property names match find keys ignoring case, while the value is set under the
            // filter's own spelling.
            if(containsIgnoreCase(findKeys, key))
            {
                // getSearchValue turns the operator into a value pattern, e.g. SUBSTRING on "ADM"
                // sets "%ADM%".
                this._ci.setPropertyByName(key,getSearchValue(child));
            }
            else
                throw new ConnectorException("KEY : " + key + "is not find key");
        }
    }//if	
} //setFindKeys

/**
 * Same as the form above but for _routeControlCI, with its find keys cached under ciName.
 */
private void setFindKeys(String ciName, Filter filter) throws ConnectorException
{
    if ((filter != null) && (filter.getFilters() != null))
    {    		
    	if (!Filter.Conjunct.AND.equals(filter.getConjunct()))
                throw new ConnectorException("PeopleSoft only supports AND queries: " +
                                             filter.getConjunct());

    	
        List<String> findKeys = this._ciFindKeys.get(ciName);
        if(findKeys == null)
        {
            findKeys = getFindKeys(this._routeControlCI);
            this._ciFindKeys.put(ciName, findKeys);
            if (log.isInfoEnabled())
            {
            	log.info("Intializing the find keys for " + ciName);
            }        	
        }

        for(Filter child : filter.getFilters())
    	{
            String key = child.getProperty();			
            if(containsIgnoreCase(findKeys, key))
            {
                this._routeControlCI.setPropertyByName(key,
                                                       getSearchValue(child));
            }
            else
                throw new ConnectorException("KEY : " + key + "is not find key");
        }//for
    }	//if
}

/** Returns the  find keys of the component interface
*
*getFindKeyInfoCollection() of the ComponentInterface will return
*  <code>info</code>  where info.count  provide the number of find keys and
 *   info.item(i) will provide  PropertyInfo  , PropertyInfo.getName() provide name of the Key
*
*@return List the list of find keys are retrived from the <code> ci <code>
*/
private List<String> getFindKeys(PeopleSoft.ComponentInterface ci) throws ConnectorException
{
	List<String> listFindKeys = new LinkedList<String>();
    PeopleSoft.PropertyInfoCollection findKeys = ci.getFindKeyInfoCollection();
    long countFindKeys = findKeys.getCount();
        
    if (log.isDebugEnabled())
    {
        log.debug("Number of KEYS :" + countFindKeys);
    }
    for (long count = 0; count < countFindKeys; count++)
    {
        PeopleSoft.PropertyInfo findKey = findKeys.item(count);
        String name = findKey.getName();
        if (log.isDebugEnabled())
        {
            log.debug(" ---------- KEY " + count + " :" + name);
        }
        listFindKeys.add(name);
    }
    return listFindKeys;
} //getFindKeys

/** Create the new Filter object to be used in the findKeys for
*  searching  more granularly
*  @param filter
*  @param nextChar
*  @return Filter newFilter
*/
private Filter appendToNativeIdentifierFilter(Filter filter, char nextChar) throws ConnectorException
                               
{
    Filter newFilter = null;
    // Native Identifier is same as Identity attribute in PeopleSoft
    String identityAttr = this.schema.getIdentityAttribute();
    
    if(filter != null)
    {
        // An OR filter cannot be narrowed by adding a prefix to one branch, so it is rejected.
        if(Filter.Conjunct.OR.equals(filter.getConjunct()))
            throw new ConnectorException("Cannot filter more than " +
                                         "300 results with an OR filter.");

        // The new filter keeps the conjunct and every child; only a child on the identity
        // attribute changes, and it must use STARTS_WITH.
        newFilter = new Filter(filter.getConjunct());
        
        for(Filter child : filter.getFilters())
        {        
            String property = child.getProperty();
            Filter.Operator op = child.getOp();
            Object value = child.getValue();
            boolean negate = child.isNegate();
            
            // Special case for native identifiers - so they can all begin the same
            if(identityAttr.equalsIgnoreCase(property))
            {
                // Example: UserID STARTS_WITH "SM" with nextChar 'I' becomes STARTS_WITH "SMI";
                // any other operator on the identity attribute throws.
                if(!Filter.Operator.STARTS_WITH.equals(op))
                    throw new ConnectorException("Cannot filter more " +
                                                 "than 300 results " +
                                                 "with a non-STARTS_WITH" +
                                                 " native identity filter.");

                // Currently only handling STARTS_WITH operator for the native Identity
                value = value.toString() + nextChar;
            }
            
            newFilter.add(property, op, value, negate);
        }//for
        
    }//if
    //Create a new filter if Previous one is null
    else
    {
        // Without a filter, the search starts from the single character on the identity attribute.
        newFilter = new Filter();
        newFilter.add(identityAttr, Filter.Operator.STARTS_WITH,
                      Character.toString(nextChar));
    }
    
    return newFilter;
} //appendToNativeIdentifierFilter


/**
* Returns the true if the case insesitive string in the list 
* @param list of the strings
* @param value string to be looked up, ignoring case
* @return boolean true if found
*/
private boolean containsIgnoreCase(Collection<String> list, String value)
{  
	
	// A null value is rejected and a null list gives false; the loop runs to the end, so the
	// result is true when any element matches.
	if (value == null)
		throw new IllegalArgumentException("containsIgnoreCase() : value is NULL");	
	boolean result = false;
	if ( list != null)
		for(String str: list)
			if (str.equalsIgnoreCase(value))
				result = true;
	return result;
} //containsIgnoreCase

/** Gets the search value in the right format
* @param filter
* @return returns the search value, with '%' wildcards for ENDS_WITH and SUBSTRING
* @throws ConnectorException
*/
private Object getSearchValue(Filter filter) throws ConnectorException
{
    // Only String values are rewritten: EQ and STARTS_WITH pass through, ENDS_WITH gets a leading
    // "%" and SUBSTRING one at both ends. Range and NULL operators throw, and other operators or
    // non-string values pass unchanged.
    Object value = filter.getValue();
    Filter.Operator op = filter.getOp();
    
    if(value instanceof String)
    {
        String strValue = (String)value;
        if(Filter.Operator.GT.equals(op) || Filter.Operator.GE.equals(op) ||
           Filter.Operator.LT.equals(op) || Filter.Operator.LE.equals(op) ||
           Filter.Operator.NULL.equals(op))
            throw new ConnectorException("Unsupported search operator: " + op);
        else if(Filter.Operator.EQ.equals(op) || Filter.Operator.STARTS_WITH.equals(op))
            value = strValue;
        else if(Filter.Operator.ENDS_WITH.equals(op))
            value = "%" + strValue;
        else if(Filter.Operator.SUBSTRING.equals(op))
            value = "%" + strValue + "%";
    }
    
    return value;
} //getSearchValue

/**
* <p>
* Unlocks the user by enabling it.
* </p>
*
* @param id
     * @param options
     * @throws ConnectorException
* @return Result
* 
*/
public Result	unlock(String id, Map<String,Object> options) throws ConnectorException
{       
    _exceptionOperationTypes = PeopleSoftDirectExceptionOpTypes.UNLOCK; 
    
    Result result = new Result(Result.Status.Committed);
    
    try   
    {
        // Connects only when not already configured; an existing session is reused and not closed
        // here, unlike enable.
        if(this._oAPI == null)
            initializeAllCI();			
        
        // Enable the user
        enableDisable(id, true);
    } 
    catch(ConnectorException ce)
    {
        if (log.isErrorEnabled())
        {
        	log.error("Error while unlocking user " + ce, ce);
        }
        
    	result.setStatus(Result.Status.Failed);
    	throw ce;
    }
    catch(Exception e)
    {
        if (log.isErrorEnabled())
        {
        	log.error("Error while unlocking user " + e, e);
        }
    	
        result.setStatus(Result.Status.Failed);
    	throw new ConnectorException(e);
    }
    
    return result;
}


  public Result enable(String id, Map<String, Object> options)
          throws ConnectorException, ObjectNotFoundException, UnsupportedOperationException {
    _exceptionOperationTypes = PeopleSoftDirectExceptionOpTypes.ENABLE;
    Result result = null;
    try {
      //If _oAPI is null initialize it by setting config
      if (config != null && _oAPI == null) {
        initializeAllCI();
      }
      //Set operation in LoggerUtil
      LoggerUtil.setOperation(LoggerUtil.opEnable);

      result = new Result(Result.Status.Committed);
      // enableDisable writes AccountLocked 0 for enable and 1 for disable through updateMap.
      enableDisable(id, true);

    } catch (ObjectNotFoundException onfe) {
      if (log.isErrorEnabled()) {
        log.error("Error while enabling user " + onfe, onfe);
      }
      // shouldRetry decides whether the failure becomes a Retry result instead of an exception.
      if (shouldRetry(onfe, null)) {
        result = new Result(Result.Status.Retry);
      }
      else {
        throw onfe;
      }
    }
    catch (ConnectorException ce) {
      if (log.isErrorEnabled()) {
        log.error("Error while enabling user " + ce, ce);
      }
      if (shouldRetry(ce, null)) {
        result = new Result(Result.Status.Retry);
      }
      else {
        throw ce;
      }
    }
    catch (UnsupportedOperationException usoe) {
      if (log.isErrorEnabled()) {
        log.error("Error while enabling user " + usoe, usoe);
      }
      if (shouldRetry(usoe, null)) {
        result = new Result(Result.Status.Retry);
      }
      else {
        throw usoe;
      }
    }
    finally {
      // The session is closed after every enable, so the next operation reconnects.
      close();
    }
    return result;
  }

  public Result disable(String id, Map<String, Object> options)
          throws ConnectorException, ObjectNotFoundException, UnsupportedOperationException {
    // Mirror of enable with AccountLocked set to 1 and DISABLE as the operation type.
    _exceptionOperationTypes = PeopleSoftDirectExceptionOpTypes.DISABLE;
    Result result = null;
    try {
      //If _oAPI is null initialize it by setting config
      if (config != null && _oAPI == null) {
        initializeAllCI();
      }
      //Set operation in LoggerUtil
      LoggerUtil.setOperation(LoggerUtil.opDisable);

      result = new Result(Result.Status.Committed);
      enableDisable(id, false);

    } catch (ObjectNotFoundException onfe) {
      if (log.isErrorEnabled()) {
        log.error("Error while disabling user " + onfe, onfe);
      }
      if (shouldRetry(onfe, null)) {
        result = new Result(Result.Status.Retry);
      }
      else {
        throw onfe;
      }
    }
    catch (ConnectorException ce) {
      if (log.isErrorEnabled()) {
        log.error("Error while disabling user " + ce, ce);
      }
      if (shouldRetry(ce, null)) {
        result = new Result(Result.Status.Retry);
      }
      else {
        throw ce;
      }
    }
    catch (UnsupportedOperationException usoe) {
      if (log.isErrorEnabled()) {
        log.error("Error while disabling user " + usoe, usoe);
      }
      if (shouldRetry(usoe, null)) {
        result = new Result(Result.Status.Retry);
      }
      else {
        throw usoe;
      }
    }
    finally {
      close();
    }
    return result;
  }

  private void enableDisable(String nativeIdentifier, boolean isEnable)
          throws ConnectorException, ObjectNotFoundException {
    // Example: disabling JSMITH sends {identity attribute=JSMITH, AccountLocked=1} with no
    // options, so the single-valued default Set applies.
    if (nativeIdentifier == null) {
      throw new IllegalArgumentException("Native ID is null");
    }
    Map<String, Object> dataMap = new HashMap<String, Object>();
    dataMap.put(getIdentityAttribute(), nativeIdentifier);
    dataMap.put("AccountLocked", isEnable ? 0 : 1);
    updateMap(dataMap, null, nativeIdentifier);

  }

  /**
   * Update the attributes given in a map for an account identified by given id.
   * The attributes map format is <key=attributename>, <value = attribute value>
   *
   * @param replaceMap        - attribute name value pairs to be update (+ id attribute value)
   * @param optionsMap        the options we want to set user attributes and values
   * @param nativeIdentifier
   * @return the attribute value map, or null when the modification reports no success
   * @throws ObjectNotFoundException
   * @throws ConnectorException
   */
  public Map<String, Object> updateMap(Map<String, Object> replaceMap,
                                       final Map<String, HashMap<String, Item.Operation>> optionsMap,
                                       String nativeIdentifier)
          throws ObjectNotFoundException, ConnectorException {
    if (replaceMap == null || replaceMap.isEmpty()) {
      throw new ConnectorException("No Data (Attribute - value pairs) for updating user profile");
    }

    // Simplified role, route control, ID type and e-mail attributes are rewritten into their
    // collection forms before anything is set.
    expandSimplifiedAttributes(replaceMap, optionsMap);
    try {
      // mapAttVal accumulates across calls; it gives throwException the identity for not-found and
      // already-exists errors and is also the returned map.
      mapAttVal.putAll(replaceMap);
      String idAtt = schema.getIdentityAttribute();
      String idSendAndGet = (String)replaceMap.get(idAtt);
      if (idSendAndGet == null) {
        throw new ConnectorException("Native Identity for update is not specified");
      }
      // The identity is set directly on _ci; setGetKeys then sets every get key from replaceMap,
      // the identity among them.
      if (_ci != null) {
        _ci.setPropertyByName(idAtt, idSendAndGet);
      }

      // populates keys of ci for using them in get method
      setGetKeys(replaceMap);
      boolean isExists = false;
      if (_ci != null) {
        isExists = _ci.get();
      }
      // Only an existing record can be updated
      if (!isExists) {
        // A missing record is reported through pending session messages; with none pending nothing
        // is modified and mapAttVal is returned.
        errorHandler();
      }
      else {
        // modifies attributes using data received in request
        boolean canBeUpdated =
                modAttributesValue(replaceMap, optionsMap, Request.Operation.Update, nativeIdentifier);
        // A false save with no pending messages makes the result null.
        if(!canBeUpdated){
          return null;
        }
      }
    } catch (ConnectorException e) {
      errorHandler(e);
    } finally {
      resetCI();
    }
    return mapAttVal;
  }

  private Boolean modAttributesValue(Map<String, Object> attributesValueMap,
                         Map<String, HashMap<String, Item.Operation>> optionsMap, Request.Operation op, String id)
          throws ConnectorException {
    boolean isSuccessful = false;
    if (attributesValueMap == null) {
      throw new ConnectorException("Data for Add/Update is empty");
    }
    final String passwordKey = "password";
    // The lowercase password key is taken out so it is not set as a property; it is later applied
    // by setPassword when the interface supports it, otherwise it is copied into Password and
    // ConfirmPassword here.
    String password = (String)attributesValueMap.remove(passwordKey);
    if ((password != null) &&
            (!_ci.supportsSetPassword())) {
      if (log.isInfoEnabled()) {
        log.info("Component interface does not support SetPassword function - setting password properties.");
      }

      attributesValueMap.put("Password", password);
      attributesValueMap.put("ConfirmPassword", password);
    }
    boolean rolesFound = false;
    // Each remaining entry is routed by its property info: scalars are set with the operation from
    // optionsMap, collections are split into adds and removes, Roles is deferred to
    // setRolesAndRouteControl, and unknown names are only logged.
    for (Map.Entry<String, Object> entry : attributesValueMap.entrySet()) {
      String attrName = entry.getKey();
      Object attrValue = entry.getValue();

      PeopleSoft.PropertyInfo propI;
      boolean isCollection=false;

      // The route control user view is described by the Roles property
      if (attrName.equals(KEY_RTE_CNTL_USER_VIEW)) {
        propI = _ci.getPropertyInfoByName("Roles");
      }
      else {
        propI = _ci.getPropertyInfoByName(attrName);
      }

      if (propI != null) {
        //If success then get the value of "isCollection"
        isCollection = propI.isCollection();

        // If it is a normal attribute
        if (!isCollection) {
          Item.Operation opsToBePerformed = null;
          // Get the operation for a particular attribute, if available in options map
          if (optionsMap != null) {
            // Options are keyed by attribute and then by value text, but every attribute's options
            // are scanned, so the last option whose text equals this value, ignoring case, wins.
            // Example: options {AccountLocked={1=Set}} and value 1 give Set.
            for (Map.Entry<String, HashMap<String,Item.Operation>> optionsEntry : optionsMap
                    .entrySet()) {
              HashMap<String,Item.Operation> options = optionsEntry.getValue();
              Set<String> opsKeyset = options.keySet();
              for (String tempOp : opsKeyset) {
                if (attrValue != null && tempOp.equalsIgnoreCase(attrValue.toString())) {
                  opsToBePerformed = options.get(tempOp);
                }
              }
            }
          }

          // Either operation not found
          if (opsToBePerformed == null) {
            // Default operation is set for single valued attributes
            opsToBePerformed = Item.Operation.Set;
          }

          // 2. If operation is Add/Set then add it
          if (opsToBePerformed.equals(Item.Operation.Add) || opsToBePerformed.equals(Item.Operation.Set)) {
            // Add and Set both overwrite a single-valued property, while Remove writes an empty
            // string.
            setAttributeValue(_ci, attrName, attrValue, propI);
          } else if (opsToBePerformed.equals(Item.Operation.Remove)) {
              // o/p op is remove, then remove single valued attr values.
              setAttributeValue(_ci, attrName, "", propI);
            } else {
              throw new ConnectorException("Unhandled operation: " + opsToBePerformed);
            }

        }
        //Handle Collection attributes
        else {
          List valuesList = asList(attrValue);
          if ("Roles".equals(attrName)) {
            // Roles values are not set here; the validated role lists in _validatedMap drive
            // setRolesAndRouteControl after the loop.
            rolesFound = true;
          }
          // for other collection attributes
          else {
            List adds = new ArrayList();
            List removes = new ArrayList();

            for (Object value : valuesList) {
              Map attrVal = (Map)value;
              Item.Operation op_tobePerformed = null;
              //2. If operation is specified
              if (optionsMap != null) {
                for (Map.Entry<String, HashMap<String, Item.Operation>> optionTmp : optionsMap
                        .entrySet()) {
                  HashMap<String, Item.Operation> tmpHashMap = optionTmp.getValue();

                  Set<String> keys = tmpHashMap.keySet();
                  // strip the brackets of the value list before matching it against the key
                  for (String tmpkey : keys) {
                    String key = tmpkey;
                    // A row is matched by its values printed without brackets, e.g.
                    // {EmailType=WORK} gives "WORK", contained in an option key; with no match the
                    // row defaults to Add.
                    if (tmpkey.contains(attrVal.values().toString().replaceAll("[\\[\\]]", ""))) {
                      op_tobePerformed = tmpHashMap.get(key);
                    }
                  }
                }
              }

              // 3. Default operation is add for multi valued attributes
              if (op_tobePerformed == null) {
                // default operation is add for collection attributes
                op_tobePerformed = Item.Operation.Add;
              }

              // 4. For multi valued attributes available options are add, remove or set.
                switch (op_tobePerformed) {
                  case Add:
                  case Set:
                    adds.add(attrVal);
                    break;
                  case Remove:
                    removes.add(attrVal);
                    break;
                  default:
                    throw new ConnectorException("Unhandled operation: " + op_tobePerformed);
                }
              }

            if (!adds.isEmpty()) {
              // On create the rows are inserted as new items; on update updateValue edits existing
              // rows, with special handling for EmailAddresses and IDTypes.
              if (op == Request.Operation.Create) {
                addOrSetValue(_ci, attrName, adds);
              }
              else {
                updateValue(_ci, attrName, adds);
              }
              if (log.isDebugEnabled()) {
                log.debug("Added items to Collection attribute : " + attrName);
              }
            }
            if (!removes.isEmpty()) {
              PeopleSoft.DataCollection dc = _ci.getCollectionPropertyByName(attrName);
              deleteItems(dc, removes);
              if (log.isDebugEnabled()) {
                log.debug("Deleted items from Collection attribute : " + attrName);
              }
            }
          }
        }
      }
      else {
        if (log.isErrorEnabled()) {
          log.error("Invalid Attribute Name :" + attrName);
        }
      }
    }

    // Roles are applied after the scalar and other collection changes, and each role step saves
    // the interface itself.
    if (rolesFound) {
      setRolesAndRouteControl(_ci, op, id);
    }

    // Set password if required
    if ((password != null) &&
            (_ci.supportsSetPassword())) {
      if (log.isInfoEnabled()) {
        log.info("Component interface supports SetPassword function - calling it.");
      }
      if (!_ci.setPassword(password)) {
        errorHandler();
      }
    }

    // Save ci
    isSuccessful = saveCI();

    // The final save result is returned; it is false only when no pending message explains a
    // failed save.
    return isSuccessful;
  }

  /**
   * Modifies the roles/route controls of the user.
   * The validated remove, modify, add and set role lists are applied to the Roles collection
   * of the given component interface, saving the component interface after each step.
   * @param ci                         - component interface of the user
   * @param opr                        - operation of the calling request
   * @param id                         - native identifier of the user
   * */

  private void setRolesAndRouteControl(final PeopleSoft.ComponentInterface ci, final Request.Operation opr, String id)
          throws ConnectorException {
    // If remove roles or route control defined then remove it
    List<String> removeRoleAndRoutersList = _validatedMap.get("removeRoleList");

    // _validatedMap holds the lists built by getValidatedRoleList for this request; removes run
    // first, then modifies, then adds, each followed by saves that re-read the record.
    if (log.isDebugEnabled()) {
      log.debug("remove role and routeControl " + removeRoleAndRoutersList);
    }
    PeopleSoft.DataCollection ps1 = ci.getCollectionPropertyByName("Roles");
    try {
      if (!Util.isEmpty(removeRoleAndRoutersList)){
        // processes remove roles and routeControl values to form a map
        List<Map<String, List<String>>> removeRolesMap =
                processRolesAndRouteControl(removeRoleAndRoutersList);
        // Role indexes are only collected while walking the collection and deleted after the route
        // control deletions are saved, so removing a role does not shift indexes still being read.
        List<Long> roleIndexToBeDeleted = new ArrayList<Long>();
        for (Map<String, List<String>> removeRoleMap : removeRolesMap) {
          // removes the route control and roles
          removeRolesAndRouteControl(ps1, removeRoleMap, roleIndexToBeDeleted);
        }
        saveCIAndGetHandle(ci, id);
        // Delete the collected role and route control items
        deleteRoleORRouteControlItems(roleIndexToBeDeleted, ps1);
        saveCIAndGetHandle(ci, id);
      }

      // modify roles and route control
      List<String> modifyRoleAndRouters = _validatedMap.get("modifyRoleList");

        if (!Util.isEmpty(modifyRoleAndRouters)){
        List<Map<String, List<String>>> modifyRolesMap =
                processRolesAndRouteControl(modifyRoleAndRouters);
        for (Map<String, List<String>> modifyRoleMap : modifyRolesMap) {
          modifyRolesAndRouteControl(ps1, modifyRoleMap, opr, id);
        }
        saveCIAndGetHandle(ci, id);
      }
      
      // Adds roles may also be set roles, so combine both
      List<String> rolesAndRouteControlList = _validatedMap.get("addRoleList");
      List<String> setRolesList = _validatedMap.get("setRoleList");
      // Set is handled as remove-all plus add: createRoleLists already queued the old roles for
      // removal, and the set roles are appended to the add list here.
      if (!Util.isEmpty(setRolesList) && rolesAndRouteControlList != null) {
        // Add set roles to add list
        rolesAndRouteControlList.addAll(setRolesList);
      }
      
      if (log.isDebugEnabled()) {
        log.debug("add role list= " + rolesAndRouteControlList);
        log.debug("set role list= " + setRolesList);
      }

      // adds roles and routeControl values
      if (!Util.isEmpty(rolesAndRouteControlList)){
        if (log.isDebugEnabled()) {
          log.debug("add role and routeControl " + rolesAndRouteControlList);
        }
        PeopleSoft.DataCollection collection;
        if (!Util.isEmpty(modifyRoleAndRouters) || !Util.isEmpty(removeRoleAndRoutersList)) {
          // Modify or remove collection has been modified so get the collection again from ci
          collection = ci.getCollectionPropertyByName("Roles");
        }
        else {
          collection = ps1;
        }

        // processes add roles and routeControl values to form a map
        List<Map<String, List<String>>> processRolesAndRouteControlList =
                processRolesAndRouteControl(rolesAndRouteControlList);
        // Each role group is added and saved on its own, so a later failure leaves earlier roles
        // saved.
        for (Map<String, List<String>> addRoleMap : processRolesAndRouteControlList) {
          addRolesAndRouteControl(collection, addRoleMap, opr, ci, id);
          saveCIAndGetHandle(ci, id);
        }
      }
    } catch (Exception e) {
      if (log.isErrorEnabled()) {
        log.error("Excepiton in provisioning request " + e.getMessage());
      }
      // Every failure, exceptions from errorHandler included, is wrapped, so callers see a
      // ConnectorException whose cause is the original.
      throw new ConnectorException(e);
    }
  }

	private void modifyRolesAndRouteControl(PeopleSoft.DataCollection propColl, Map<String, List<String>> modifyRoleMap,
			Request.Operation opType, String instanceHandle) {

		String roleName = null;
		List<String> routeControlNames = null;

		if (log.isDebugEnabled()) {
			log.debug("Role with routeControl list which is requested " + modifyRoleMap);
		}

		/**
		 * loop through the modify requested map
		 */

		for (Map.Entry<String, List<String>> roleConnectedRoutecontrol : modifyRoleMap.entrySet()) {

			// For each requested role, every Roles row whose RoleName_1 equals it gets the
			// requested route controls inserted; roles the user lacks are skipped.
			roleName = roleConnectedRoutecontrol.getKey();
			routeControlNames = roleConnectedRoutecontrol.getValue();

			if (!Util.isEmpty(roleName)) {

				// The count is read once per role; insertions happen in nested route control
				// collections, so the Roles count stays the same during the loop.
				long size = propColl.getCount();

				/**
				 * already added role in the profile
				 */
				for (int j = 0; j < size; j++) {
					PeopleSoft.Item item = propColl.getItem(j);
					String roleAddedToUser = (String) item.getPropertyByName("RoleName_1");

					if (log.isDebugEnabled()) {
						log.debug("Role assigned to user" + roleAddedToUser);

					}

					if (roleName.equals(roleAddedToUser)) {

						if (log.isDebugEnabled()) {
							log.debug("Role assigned to user which is requested" + roleAddedToUser);

						}

						/**
						 * calling for add route control for the modify role
						 * name
						 */

						addRouteControlToUser(routeControlNames, item);
					}
				}
			}
		}
	}

	/**
	 * remove requested roles and route control roleControl
	 * 
	 * @param propColl
	 * @param currentMap
	 * @param roleIndexToBeDeleted
	 */
	private void removeRolesAndRouteControl(PeopleSoft.DataCollection propColl, Map<String, List<String>> currentMap,
			List<Long> roleIndexToBeDeleted) {

		String roleName = null;
		List<String> routeControlNames = null;

		if (log.isDebugEnabled()) {
			log.debug("Role with routeControl list which is requested " + currentMap);
		}

		/**
		 * loop through the to be remove requested map
		 */

		for (Map.Entry<String, List<String>> roleConnectedRoutecontrol : currentMap.entrySet()) {

			// A request with route controls removes only those route controls, and the role as
			// well only when they were all of its route controls and the same request does not
			// modify it; a plain role request removes the whole role.
			roleName = roleConnectedRoutecontrol.getKey();
			routeControlNames = roleConnectedRoutecontrol.getValue();

			if (!Util.isEmpty(roleName)) {

				long size = propColl.getCount();

				// already added role in the profile

				for (long j = 0; j < size; j++) {
					boolean isRemoveRole = false;

					PeopleSoft.Item item = propColl.getItem(j);
					String roleAddedToUser = (String) item.getPropertyByName("RoleName_1");

					if (log.isDebugEnabled()) {
						log.debug("Role assigned to user" + roleAddedToUser);

					}

					if (roleName.equals(roleAddedToUser)) {

						if (log.isDebugEnabled()) {
							log.debug("Role assigned to user which is requested" + roleAddedToUser);

						}

						if (!Util.isEmpty(routeControlNames)) {

							List<Long> indexOfItemsToBeDeleted = new ArrayList<Long>();
							PeopleSoft.DataCollection routeCollection = item
									.getCollectionPropertyByName(KEY_RTE_CNTL_USER_VIEW);

							// existRoleList is the user's role list read before the update, in
							// role::routecontrol form.
							List<String> oldRolesList = _validatedMap.get("existRoleList");

							isRemoveRole = isRemoveRoleWithRouteControl(oldRolesList, roleName, routeControlNames);
							/**
							 * collect the indexes of the requested route
							 * controls in the role's route control list.
							 */
							getRouteControlItemToRemove(routeCollection, routeControlNames, indexOfItemsToBeDeleted);

							// Route control rows are deleted at once inside the role row, while
							// the role index is only collected for later.
							deleteRoleORRouteControlItems(indexOfItemsToBeDeleted, routeCollection);

							if (isRemoveRole) {

								roleIndexToBeDeleted.add(j);
							}
						} else {

							/**
							 * Remove the role @j index
							 */
							roleIndexToBeDeleted.add(j);
						}
					}
				}
			}
		}
	}

	private void deleteRoleORRouteControlItems(List<Long> indexOfItemsToBeDeleted, PeopleSoft.DataCollection routeCollection)
			{
		// Example: indexes [1, 4, 2] are deleted as 4, 2, 1, so each deletion leaves lower indexes
		// valid; a false result consults pending messages and, with none, deletion goes on with
		// the next index.
		if (!indexOfItemsToBeDeleted.isEmpty()) {
			boolean isItemRemoved;
			// make sure the objects get positioned at the right place,
			// sort the indexes and delete the highest index first.
			Collections.sort(indexOfItemsToBeDeleted);
			Collections.reverse(indexOfItemsToBeDeleted);
			for (Long index : indexOfItemsToBeDeleted) {
				isItemRemoved = routeCollection.deleteItem(index);
				if (isItemRemoved) {
					if (log.isDebugEnabled()) {
						log.debug("Item number " + index + " is deleted");
					}
				} else {
					errorHandler();
				}
			}
		}
	}

	private void getRouteControlItemToRemove(PeopleSoft.DataCollection routeCollection, List<String> routeControlNames,
			List<Long> indexOfItemsToBeDeleted) {

		// Each requested name is compared with every row's RTE_CNTL_PROFILE value; indexes are
		// collected in request order and sorted later by the caller.
		long numberOfItems = routeCollection.getCount();

		for (String routeControlName : routeControlNames) {

			for (long i = 0; i < numberOfItems; i++) {
				PeopleSoft.Item subcollItem = routeCollection.getItem(i);
				String rcName = (String) subcollItem.getPropertyByName(KEY_RTE_CNTL_PROFILE);
				if (routeControlName.equals(rcName)) {
					indexOfItemsToBeDeleted.add(i);
				}
			}
		}
	}

	/**
	 * Check for remove role with route control requested role.
	 * 
	 * @param oldRolesList
	 * @param roleName
	 * @param routeControlNames
	 * @return true if the role is to be removed
	 */
	@SuppressWarnings({ "rawtypes", "unchecked" })
	private boolean isRemoveRoleWithRouteControl(List<String> oldRolesList, String roleName,
			List<String> routeControlNames) {

		boolean isRemoveRole = false;
		List<String> requestedModifyRoleList = _validatedMap.get("modifyRoleList");
		if (!Util.isEmpty(oldRolesList)) {

			// user role,route control list
			List<Map<String, List<String>>> roleControlList = processRolesAndRouteControl(oldRolesList);

			// processRolesAndRouteControl groups the old list by role; only the group for roleName
			// is compared.
			for (Map<String, List<String>> roleRouteControl : roleControlList) {

				List<String> userRouteControlList = roleRouteControl.get(roleName);

				if (Util.isEmpty(userRouteControlList) == false) {

					// Both lists are sorted in place before comparing, so request order does not
					// matter. Example: old R::B and R::A with a request [A, B] match, so R is
					// removed unless it is also in the modify list.
					Collections.sort(userRouteControlList);
					Collections.sort(routeControlNames);

					if (userRouteControlList.equals(routeControlNames)) {

						// The role stays when the same request modifies it.
						boolean isModifiedRole = false;
						if (!Util.isEmpty(requestedModifyRoleList)) {
							for (String modifyRole : requestedModifyRoleList) {
								if (roleName.equals(getRoleNameFromValue(modifyRole))) {
									isModifiedRole = true;
								}
							}
						}
						if(!isModifiedRole){
							isRemoveRole = true;
						} else {
							isRemoveRole = false;
						}

						if (log.isDebugEnabled()) {
							log.debug("The role  " + roleName + " which is deleted with route control.");
						}

					}
				}
			}
		}

		return isRemoveRole;
	}

	/**
	 * add requested roles and route control list
	 * 
	 * @param propColl
	 * @param currentMap
	 * @param opType
	 * @param ci
	 * @param instanceHandle
	 */
	private void addRolesAndRouteControl(PeopleSoft.DataCollection propColl, Map<String, List<String>> currentMap,
			Request.Operation opType, PeopleSoft.ComponentInterface ci, String instanceHandle)
			 {

		String roleName = null;

		if (log.isDebugEnabled()) {
			log.debug("Role with routeControl list which is requested " + currentMap);
		}

		/**
		 * loop through the map requested to add along with route control list
		 */

		for (Map.Entry<String, List<String>> requestedRoleRouteControl : currentMap.entrySet()) {

			roleName = requestedRoleRouteControl.getKey();

			if (Util.isNotNullOrEmpty(roleName)) {
				// New roles are inserted at position 0, and the interface is saved and the record
				// re-read at once so the role exists before route controls are attached; the Roles
				// collection is then fetched again.
				PeopleSoft.Item item = propColl.insertItem(0);
				item.setPropertyByName("RoleName_1", roleName);
				saveCIAndGetHandle(ci, instanceHandle);
				propColl = ci.getCollectionPropertyByName("Roles");

				if (log.isDebugEnabled()) {
					log.debug("added new role" + roleName);

				}

				// Route controls are attached by the modify routine, which finds the newly added
				// role by name; each map from processRolesAndRouteControl holds one role.
				modifyRolesAndRouteControl(propColl, currentMap, opType, instanceHandle);
			}
		}
	}

	/**
	 * Add route Control to the user
	 * 
	 * @param routeControlNames
	 * @param item
	 */
	private void addRouteControlToUser(List<String> routeControlNames, PeopleSoft.Item item) {

		// Route controls are inserted at positions 0, 1, 2 in request order, ahead of the existing
		// rows.
		int i = 0;
		if (!Util.isEmpty(routeControlNames)) {

			PeopleSoft.DataCollection dfltprop = item.getCollectionPropertyByName(KEY_RTE_CNTL_USER_VIEW);
			for (String routeControlName : routeControlNames) {

				PeopleSoft.Item routeControlItem = dfltprop.insertItem(i);
				routeControlItem.setPropertyByName(KEY_RTE_CNTL_PROFILE, routeControlName);
				i++;

				if (log.isDebugEnabled()) {
					log.debug("Added Route Control " + routeControlName);
				}

			}
		}
	}

	/**
	 * Delete collection items.
	 * 
	 * @param collection
	 * @param removes
	 * @return false if the last deletion failed
	 */
	@SuppressWarnings({ "rawtypes", "unchecked" })
	private boolean deleteItems(PeopleSoft.DataCollection collection, List<Map<String, Object>> removes)
			throws ConnectorException {
		if (collection == null) {
			throw new IllegalArgumentException("Collection is required.");
		}

		if (removes == null) {
			throw new IllegalArgumentException("List of removals is required.");
		}
		// Starts true so a call with nothing to delete reports success.
		boolean isItemRemoved = true;

		List<Long> indexOfItemsToBeDeleted = new ArrayList<Long>();
		// the number of items that exist in the collection.
		long countPropColl = collection.getCount();
		if (log.isDebugEnabled()) {
			log.debug("deleteItems() : Number of items already exist :" + countPropColl);
		}
		// For each requested row and each of its fields, the first item whose field equals the
		// value and is not yet marked gets marked; collection fields recurse into the item's
		// nested data and stop at the first item where that returns true.
		for (Map<String, Object> remove : removes) {

			for (Map.Entry<String, Object> keys : remove.entrySet()) {
				String keyName = keys.getKey();
				if (log.isDebugEnabled()) {
					log.debug("Deleting Field :" + keyName);
				}

				for (long count = 0; count < countPropColl; count++) {
					PeopleSoft.Item item = collection.getItem(count);
					Object keyValue = remove.get(keyName);

					PeopleSoft.PropertyInfo propInfo = item.getPropertyInfoByName(keyName);
					boolean isCollection = propInfo.isCollection();

					if (isCollection) {
						if (log.isDebugEnabled()) {
							log.debug("Field : " + keyName + "is a collection");
						}
						List removeData = asList(keyValue);
						boolean deleteItems = deleteItems(item.toDataCollection(), removeData);
						if (deleteItems)
							break;
					} else {
						Object object = item.getPropertyByName(keyName);
						if (object.equals(keyValue) && !indexOfItemsToBeDeleted.contains(count)) {
							if (log.isDebugEnabled()) {
								log.debug("Key :" + keyName + " to be deleted found on index " + count);
							}
							indexOfItemsToBeDeleted.add(count);
							break;
						}
					}
				}
			}
		}

		if (!indexOfItemsToBeDeleted.isEmpty()) {
			// make sure the objects get positioned at the right place,
			// sort the indexes and delete the highest index first.
			Collections.sort(indexOfItemsToBeDeleted);
			Collections.reverse(indexOfItemsToBeDeleted);
			for (Long index : indexOfItemsToBeDeleted) {
				isItemRemoved = collection.deleteItem(index);
				if (isItemRemoved) {
					if (log.isDebugEnabled()) {
						log.debug("Item number " + index + " is deleted");
					}
				} else {
					errorHandler();
				}
			}
		} else {
			if (log.isDebugEnabled()) {
				log.debug("Items to be deleted were not found in collection " + collection);
			}
		}
		// Reflects only the last deletion attempted; earlier failures either threw from
		// errorHandler or were overwritten.
		return isItemRemoved;
	}

	/**
	 * Add or set value on the component interface.
	 * 
	 * @param ci
	 * @param propertyName
	 * @param value
	 */
	@SuppressWarnings({ "rawtypes", "unchecked" })
	private void addOrSetValue(PeopleSoft.Item ci, String propertyName, Object value) throws ConnectorException
			{
		// Collections get one new row per map, inserted at position 0 and filled field by field
		// through recursion; IDTypes rows are filled by setIdentityType instead, and scalars are
		// converted and set by setAttributeValue.
		PeopleSoft.PropertyInfo propertyInfo = ci.getPropertyInfoByName(propertyName);
		boolean isCollection = propertyInfo.isCollection();
		if (isCollection) {
			List<Object> newList = asList(value);
			PeopleSoft.DataCollection propertyList = ci.getCollectionPropertyByName(propertyName);
			for (Object currentObj : newList) {
				Map currentMap = (Map) currentObj;

				if ("IDTypes".equals(propertyName)) { // ... Special handling for Identity Type.
					PeopleSoft.Item item = propertyList.insertItem(0);
					setIdentityType(item, currentMap);
				} else {

					PeopleSoft.Item item = propertyList.insertItem(0);

					for (Map.Entry<String, Object> attribute : ((Map<String, Object>) currentMap).entrySet()) {
						String attrName = attribute.getKey();
						Object attrVal = attribute.getValue();

						addOrSetValue(item, attrName, attrVal);
					}
				}
			}
		} else {
			setAttributeValue(ci, propertyName,value, propertyInfo);
		}
	}

    /**
     * Updates the value of the given attribute.
     * 
     * @param ci
     *            the ci
     * @param attrName
     *            the attr name
     * @param val
     *            the val
     */
    private void updateValue(PeopleSoft.Item ci, String attrName, Object val) throws ConnectorException {
        // types collects the EmailType of every existing e-mail row before changes and decides
        // below whether a requested type is new.
        List types = new ArrayList();

        PeopleSoft.PropertyInfo info = ci.getPropertyInfoByName(attrName);

        if (info.isCollection()) {
            List vals = asList(val);
            PeopleSoft.DataCollection collection = ci.getCollectionPropertyByName(attrName);
            if ("EmailAddresses".equals(attrName)) {

                for (int i = 0; i < collection.getCount(); i++) {
                    PeopleSoft.Item emailItem = collection.getItem(i);
                    String currentType = (String) emailItem.getPropertyByName("EmailType");
                    types.add(currentType);

                }

            }
            for (Object current : vals) {
                Map currentMap = (Map) current;
                // Only IDTypes uses newItem, the first existing row; other collections are changed
                // only through their EmailType fields below.
                PeopleSoft.Item newItem = collection.getItem(0L);

                if ("IDTypes".equals(attrName)) {
                    setIdentityType(newItem, currentMap);
                } else {

                    for (Map.Entry entry : (Set<Map.Entry>)currentMap.entrySet()) {
                        String name = (String) entry.getKey();

                        if (name != null && name.equals("EmailType")) {
                            Object value = entry.getValue();

                            // For each existing e-mail row: a blank type inserts the whole
                            // requested row and stops, a matching type updates address and primary
                            // flag in place, and a type absent from the original rows is inserted
                            // once at the current position. Example: rows [HOME] with request WORK
                            // insert a WORK row; request HOME updates HOME.
                            for (int i = 0; i < collection.getCount(); i++) {
                                PeopleSoft.Item emailItem = collection.getItem(i);
                                String currentType = (String) emailItem.getPropertyByName("EmailType");

                                if (currentType != null) {

                                    if (currentType.isEmpty()) {

                                        addOrSetValue(ci, attrName, currentMap);
                                        break;
                                    }
                                    if (currentType.equals(value)) {

                                        Object email = currentMap.get("EmailAddress");
                                        Object primaryEmail = currentMap.get("PrimaryEmail");
                                        updateValue(emailItem, "EmailAddress", email);
                                        updateValue(emailItem, "PrimaryEmail", primaryEmail);
                                    } else if (!types.contains(value)) {

                                        PeopleSoft.Item itemToInsert = collection.insertItem(i);
                                        Object emailValue = currentMap.get("EmailAddress");
                                        Object primaryEmailValue = currentMap.get("PrimaryEmail");
                                        addOrSetValue(itemToInsert, "EmailAddress", emailValue);
                                        addOrSetValue(itemToInsert, "PrimaryEmail", primaryEmailValue);
                                        addOrSetValue(itemToInsert, "EmailType", value);
                                        break;
                                    }

                                }

                            }
                        }
                    }
                }

            }

        } else {
            setAttributeValue(ci, attrName, val, info);
        }
    }



    private void setIdentityType(PeopleSoft.Item idTypeItem, Map<String, Object> idType) throws ConnectorException {
        // Sets IDType on the row, then for each requested attribute finds the existing Attributes
        // row with the same AttributeName and sets its value; names with no row are logged and
        // skipped, not created.
        String type = (String) idType.get("IDType");
        idTypeItem.setPropertyByName("IDType", type);
        PeopleSoft.DataCollection attrs = idTypeItem.getCollectionPropertyByName("Attributes");
        List attributesList = (List) idType.get("Attributes");
        if (attributesList != null) {
            for(Map attributesMap: (List<Map>)attributesList) {
                // Need to set this attribute on the attributes DataCollection.
                String attrName = (String) attributesMap.get("AttributeName");
                String attrValue = (String) attributesMap.get("AttributeValue");
                // We must have an ATTRNAME field.
                if (attrName == null) {
                    if (log.isErrorEnabled()) {
                        log.error("ATTRNAME for ID TYPE " + type + " not specified");
                    }
                    continue;
                }

                boolean attrFieldNameFound = false;
                long fieldSetCount = attrs.getCount();
                for (int i = 0; i < fieldSetCount; i++) {
                    PeopleSoft.Item currentAttr = attrs.getItem(i);
                    String currentAttrName = (String) currentAttr.getPropertyByName("AttributeName");

                    if (attrName.equals(currentAttrName)) {
                        attrFieldNameFound = true;
                        currentAttr.setPropertyByName("AttributeValue", attrValue);

                        break;
                    }
                }

                if ((!attrFieldNameFound) && (log.isErrorEnabled())) {
                    log.error("ATTRNAME " + attrName + " not found for ID TYPE " + idType);
                }
            }
        }
    }

    /**
     * Sets the attribute value.
     * 
     * @param item
     *            the item
     * @param attrName
     *            the attr name
     * @param attrVal
     *            the attr val
     * @param propInfo
     *            the prop info
     */
    @Untraced
    private void setAttributeValue(PeopleSoft.Item item, String attrName, Object attrVal, PeopleSoft.PropertyInfo propInfo)
            throws ConnectorException {

        long attrType = propInfo.getType();
        // Booleans are converted only for property types 0 and 2; other types receive the Boolean
        // unchanged.
        if (attrVal instanceof Boolean) {
            boolean booleanVal = ((Boolean) attrVal).booleanValue();
            // property type 0 takes Y/N, type 2 takes 0/1
            if (0L == attrType) {
                if (log.isInfoEnabled()) {
                    log.info("Converting boolean to Y/N for attribute " + attrName);
                }
                attrVal = (booleanVal) ? "Y" : "N";
            } else if (2L == attrType) {
                if (log.isInfoEnabled()) {
                    log.info("Converting boolean to 0/1 for attribute " + attrName);
                }
                attrVal = (booleanVal) ? 1 : 0;
            }
        }

        // property type 4 is a date
        if (4L == attrType && attrVal != null && !"".equals(attrVal)) {
            Date dateVal = null;
            if (attrVal instanceof Date) {
                dateVal = (Date) attrVal;
            } else if (attrVal instanceof String) {
                // Strings are tried first with "M/d/y H:m:s a z" and then "MM/dd/yyyy", and
                // failing both throws; either way the value is written back as MM/dd/yyyy text, so
                // any time part is dropped.
                SimpleDateFormat fromDateFormat = new SimpleDateFormat("M/d/y H:m:s a z");
                try {
                    dateVal = fromDateFormat.parse((String) attrVal);
                } catch (ParseException e) {
                    // try the MM/dd/yyyy format

                    fromDateFormat = new SimpleDateFormat("MM/dd/yyyy");
                    try {
                        dateVal = fromDateFormat.parse((String) attrVal);
                    } catch (ParseException e1) {
                        throw new ConnectorException("Cound not parse date string '" + attrVal + "' using "
                                + "M/d/y H:m:s a z" + " or " + "MM/dd/yyyy");
                    }
                }
            }
            SimpleDateFormat sdf = new SimpleDateFormat("MM/dd/yyyy");
            attrVal = sdf.format(dateVal);
            if (log.isDebugEnabled()) {
                log.debug("Converted date to: " + attrVal);
            }
        }

        item.setPropertyByName(attrName, attrVal);
        if (log.isDebugEnabled()) {
            // Password values are masked in debug output.
            if (attrName.equalsIgnoreCase("Password") || attrName.equalsIgnoreCase("ConfirmPassword")) {
                log.debug("Setting Non collection Attribute : " + attrName + " to " + "********");
            } else {
                log.debug("Setting Non collection Attribute : " + attrName + " to " + attrVal);
            }

        }

    }

    /**
     * Expand simplified roles and route controls, ID types and e-mails.
     * @param obj
     * @param ops
     */
    private void expandSimplifiedAttributes(Map<String, Object> obj, Map<String, HashMap<String, Item.Operation>> ops) {
        // Each expander rewrites flat request attributes in obj into the collection form the
        // component interface expects and removes the flat keys it consumed.
        expandSimplifiedRolesAndRouteControl(obj, ops);
        expandSimplifiedIds(obj, ops);
        expandSimplifiedEmails(obj, ops);
    }
    
    /**
     * Expand simplified roles.
     * 
     * @param obj
     *            the obj
     * @param ops
     *            the ops
     */
    private void expandSimplifiedRoles(Map<String, Object> obj, Map<String, HashMap<String, Item.Operation>> ops) {
        // roleNames is removed and rebuilt as Roles rows with one RoleName_1 each. Example:
        // roleNames [A, B] gives Roles [{RoleName_1=A}, {RoleName_1=B}].
        Object rolesObj = obj.remove("roleNames");

        if (rolesObj != null) {
            List roles = asList(rolesObj);
            if (log.isInfoEnabled()) {
                log.info("Found roles - expanding: " + roles);
            }
            List newRoles = new ArrayList();

            Iterator iterator = roles.iterator();
            while (iterator.hasNext()) {
                Object roleNames = iterator.next();
                Map roleMap = new HashMap();
                if (roleNames instanceof List<?>) {// roleNames is ArrayList
                    ArrayList rolesArray = (ArrayList) roleNames;
                    for (Object role : rolesArray) {
                        roleMap.put("RoleName" + "_1", (String) role);
                    }
                } else {
                    roleMap.put("RoleName" + "_1", (String) roleNames);
                }

                newRoles.add(roleMap);
            }

            if (log.isInfoEnabled()) {
                log.info("Roles expanded to " + newRoles);
            }
            obj.put("Roles", newRoles);
        }
    }


    private void expandSimplifiedRolesAndRouteControl(Map<String, Object> obj, Map<String, HashMap<String, Item.Operation>> ops) {
        // roleNames is only read here; it is removed below when route control entries are present,
        // and otherwise expandSimplifiedRoles handles it.
        Object rolesObj = obj.get("roleNames");
        List previousRoleList = null;

        if (rolesObj != null) {
            List roles = asList(rolesObj);
            if (log.isInfoEnabled()) {
                log.info("Found roles - expanding: " + roles);
            }
            if (!(Util.isEmpty(roles))) {
                previousRoleList = new ArrayList();
            }
            Iterator iterator = roles.iterator();
            while (iterator.hasNext()) {
                Object roleName = iterator.next();
                if (roleName instanceof List<?>) {// roleName is ArrayList
                    ArrayList role = (ArrayList) roleName;
                    for (Object roleSingle : role) {

                        previousRoleList.add((String) roleSingle);
                    }
                } else {
                    previousRoleList.add((String) roleName);
                }
            }

        }

        // When the request carries RolesAndRouteControls, its entries are validated, then plain
        // roleNames are merged in, sorted and rewritten as rows whose RTE_CNTL_PROFILE field holds
        // the full role or role::routecontrol text.
        Object rolesAndRtCntlObj = obj.remove(KEY_RTE_CNTL_USER_VIEW);
        if (rolesAndRtCntlObj != null) {
            obj.remove("roleNames");
            List rolesAndRouteControlList = asList(rolesAndRtCntlObj);
            validateRouteControlRequest(rolesAndRouteControlList);
            if (!(Util.isEmpty(previousRoleList))) {
                rolesAndRouteControlList.addAll(previousRoleList);
            }
            Collections.sort(rolesAndRouteControlList);

            if (log.isInfoEnabled()) {
                log.info("Found roles and routeControl - expanding: " + (rolesAndRouteControlList));
            }
            List newRoles = new ArrayList();

            Iterator iterator = rolesAndRouteControlList.iterator();

            while (iterator.hasNext()) {
                String rolesAndRouteControl = (String) iterator.next();
                Map roleMap = new HashMap();

                roleMap.put(KEY_RTE_CNTL_PROFILE, rolesAndRouteControl);

                newRoles.add(roleMap);
            }

            // These rows stay under RolesAndRouteControls, which modAttributesValue resolves
            // through the Roles property info.
            obj.put(KEY_RTE_CNTL_USER_VIEW, newRoles);
        } else {
            expandSimplifiedRoles(obj, ops);
        }
    }


    /**
     * To do the following validations: 1. Throw exception if same roleAndRouteControl pair is specified more than once 2. Throw exception if role is specified more than once an one time with route
     * control and other time without route control
     * 
     * @param rolesAndRouteControlList
     */
    private void validateRouteControlRequest(List<String> rolesAndRouteControlList) {
        List roleNameWithOutRCList = new ArrayList();
        List roleNameWithRCList = new ArrayList();
        List roleAndRouteControlList = new ArrayList();
        Iterator iterator = rolesAndRouteControlList.iterator();
        while (iterator.hasNext()) {
            String rolesAndRouteControl = (String) iterator.next();
            // Example: [A::X, A::X] fails as an exact duplicate; [A, A::X] fails because A is
            // requested both with and without a route control; [A::X, A::Y] passes.
            if (roleAndRouteControlList.contains(rolesAndRouteControl)) {
                String errorMessage = "Error: Invalid Request: Duplicate assignments are found. Possible Causes:"
                        + "You are trying to assign the same '" + rolesAndRouteControl
                        + "' RoleAndRouteControl more than once. Possible Solution: Please remove one of the duplicate role:route control assignment";
                throw new ConnectorException(errorMessage);
            }
            roleAndRouteControlList.add(rolesAndRouteControl);
            String roleName = null;
            if (!(Util.isEmpty(rolesAndRouteControl))) {
                if (rolesAndRouteControl.indexOf("::") > -1) {
                    roleName = rolesAndRouteControl.substring(0, rolesAndRouteControl.indexOf("::"));
                    if (Util.isNotNullOrEmpty(roleName)) {
                        roleNameWithRCList.add(roleName);
                        if (log.isInfoEnabled()) {
                            log.info("roleNameWithRCList: " + roleNameWithRCList);
                        }
                    }
                } else {
                    roleName = rolesAndRouteControl;

                    if (Util.isNotNullOrEmpty(roleName)) {
                        roleNameWithOutRCList.add(roleName);
                        if (log.isInfoEnabled()) {
                            log.info("roleNameWithOutRCList: " + roleNameWithOutRCList);
                        }
                    }
                }
            }
        }
        String errorMessage = "Error: Invalid Request: Duplicate assignments are found."
                + "Possible Causes: You are trying to assign role and role:route control, which includes common role. Possible Solution: If you want to assign only role you can choose entitlement type role. if you want to assign role along with route control you can use entitlement type role:routecontrol";
        for (String roleNameWithOutRC : (List<String>) roleNameWithOutRCList) {
            if (roleNameWithRCList.contains(roleNameWithOutRC)) {
                throw new ConnectorException(errorMessage);
            }
        }
    }

    /**
     * Groups the sorted role and route control entries by role.
     * 
     * @param rolesAndRouteControlList
     * @return the grouped role maps
     */
    public List<Map<String, List<String>>> processRolesAndRouteControl(List<String> rolesAndRouteControlList) {
        List<Map<String, List<String>>> newRoles = new ArrayList<>();
        if (log.isDebugEnabled()) {
            log.debug("List is " + rolesAndRouteControlList);
        }
        String previousRole = null;
        Map<String, List<String>> mergedMap = new HashMap<>();
        List<String> routeControlList = null;
        if (!(Util.isEmpty(rolesAndRouteControlList))) {
            // Entries are sorted in place, which changes the caller's list, and runs of
            // consecutive entries with the same role form one group.
            Collections.sort(rolesAndRouteControlList);
            int sizeOfList = rolesAndRouteControlList.size();
            for (int i = 0; i < sizeOfList; i++) {
                String rolesAndRouteControlNames = rolesAndRouteControlList.get(i);
                String roleName = null;
                String routeControlName = null;
                if (rolesAndRouteControlNames.indexOf("::") > -1) {
                    roleName = rolesAndRouteControlNames.substring(0, rolesAndRouteControlNames.indexOf("::"));
                    routeControlName = rolesAndRouteControlNames.substring(rolesAndRouteControlNames.indexOf("::") + 2,
                            rolesAndRouteControlNames.length());
                } else {
                    roleName = rolesAndRouteControlNames;
                }

                // When the role changes, the finished group is emitted and i is stepped back so
                // the current entry starts a new group on the next pass. Example: [A::X, A::Y, B]
                // gives [{A=[X, Y]}, {B=[]}].
                if ((previousRole != null) && !(previousRole.equals(roleName))) {
                    Map<String, List<String>> tempHoldMap = new HashMap<>();

                    // role changed: store the finished role and process this entry again
                    if (!(Util.isEmpty(mergedMap))) {
                        i--;
                        tempHoldMap.putAll(mergedMap);
                        mergedMap.clear();
                        mergedMap = null;
                        routeControlList = null;
                    }
                    newRoles = populateList(newRoles, tempHoldMap);
                } else {
                    routeControlList = createRouteControlList(routeControlName, routeControlList);
                    mergedMap = createMergedList(mergedMap, roleName, routeControlName, routeControlList);
                    // The last group is emitted only at the final index.
                    if (i == sizeOfList - 1) {
                        newRoles = populateList(newRoles, mergedMap);
                    }
                }
                previousRole = roleName;
            }
        }
        if (log.isInfoEnabled()) {
            log.info("newRoles: " + newRoles);
        }
        return newRoles;
    }

    private List<String> getFormattedRouteControls(List<Map<String, Object>> rolesAndRouteControlList) {

        List<String> formattedRouteControlList = null;
        if (!(Util.isEmpty(rolesAndRouteControlList))) {
            formattedRouteControlList = new ArrayList<>();
            for (Map routeControlsMap : rolesAndRouteControlList) {
                formattedRouteControlList.add((String) (routeControlsMap.get(KEY_RTE_CNTL_PROFILE)));
            }
        }
        return formattedRouteControlList;
    }

    /**
     * A null or empty list is replaced by a new one, so callers must keep the returned list.
     */
    private List<Map<String, List<String>>> populateList(List<Map<String, List<String>>> newList, Map<String, List<String>> finalRoleMap) {
        if (Util.isEmpty(newList)) {
            newList = new ArrayList();
        }
        newList.add(finalRoleMap);
        return newList;
    }  

  /**  
   * Puts the route control list of a role into the role map, creating the map when it is null.
   * @param roleMap
   * @param roleName
   * @param routeControlName
   * @param routeControlList
   * @return roleMap
   */
  public Map<String,List<String>> createMergedList(Map<String,List<String>> roleMap, final String roleName, 
      final String routeControlName, final List<String> routeControlList) {
    // The list is stored by reference, so later additions through createRouteControlList show up
    // in the map.
    if (null == roleMap) {
      roleMap = new HashMap<String, List<String>>();
    }
    roleMap.put(roleName, routeControlList);
    return roleMap;
  }
  
  /**
   * Adds the route control name to the route control list, creating the list when it is null.
   * @param routeControlName
   * @param routeControlList
   * @return routeControlList
   */
  private List<String> createRouteControlList(final String routeControlName, List<String> routeControlList) {
    if (null == routeControlList) {
      routeControlList = new ArrayList<String>();
    }
    if (!Util.isEmpty(routeControlName)) {
      routeControlList.add(routeControlName);
    }
    return routeControlList;
  }

  /**
   * Null stays null, a List is returned as is so callers change the original, and anything else is
   * wrapped in a new one-element list.
   */
  private static List asList(Object o) {
      List list = null;
      if (null != o) {
          if (o instanceof List) {
              list = (List) o;
          } else {
              list = new ArrayList();
              list.add(o);
          }
      }
      return list;
  }

  private void expandSimplifiedIds(Map<String, Object> obj, Map<String, HashMap<String, Item.Operation>> options) {
      // Check for simplified identity syntax
      // IDTypes_TYPE = true/false, or IDTypes_TYPE_ATTRIBUTE = value
      Map<String, Map<String, Object>> idsInView = new HashMap<String, Map<String, Object>>();
      List<String> keysToRemove = new ArrayList<String>();
      for (Map.Entry<String, Object> e : obj.entrySet()) {
          String name = e.getKey();
          // Names are split on underscores: IDTypes_EMP gives type EMP and IDTypes_EMP_DEPT gives
          // type EMP with attribute DEPT; any other number of parts throws.
          if (name.startsWith("IDTypes") && name.contains("_")) {
              String[] split = name.split("_");
              if ((2 != split.length) && (3 != split.length)) {
                  throw new ConnectorException("Incorrect format for IDTypes: " + name);
              }
              String idType = split[1];
              String attrName = null;
              if (split.length > 2) {
                  attrName = split[2];
              }
              Object attrVal = e.getValue();
              // A bare type is kept only when its value is true, ignoring case; other non-null
              // values drop it, while a null value is kept.
              if ((null == attrName) && (null != attrVal) && (!"true".equalsIgnoreCase(attrVal.toString()))) {
                  if (log.isInfoEnabled()) {
                      log.info("Found ID type " + idType + " without attribute/value set to false - ignoring.");
                  }
                  keysToRemove.add(name);
                  continue;
              }
              if (log.isInfoEnabled()) {
                  log.info("Expanding ID - " + name + " = " + attrVal);
              }
              // Entries of the same type merge into one row. Example: IDTypes_EMP=true and
              // IDTypes_EMP_DEPT=10 give [{IDType=EMP, Attributes=[{AttributeName=DEPT,
              // AttributeValue=10}]}].
              Map<String, Object> idObj = idsInView.get(idType);
              if (null == idObj) {
                  idObj = new HashMap<String, Object>();
                  idObj.put("IDType", idType);
                  idsInView.put(idType, idObj);
              }
              if (null != attrName) {
                  List<Map<String, Object>> attrs = (List<Map<String, Object>>) idObj.get("Attributes");

                  if (null == attrs) {
                      attrs = new ArrayList<Map<String, Object>>();
                      idObj.put("Attributes", attrs);
                  }
                  Map<String, Object> keyVal = new HashMap<String, Object>();
                  keyVal.put("AttributeName",attrName);
                  keyVal.put("AttributeValue",attrVal);
                  attrs.add(keyVal);
              }

              keysToRemove.add(name);
          }
      }
      if (!idsInView.isEmpty()) {
          List<Map<String, Object>> ids = new ArrayList<Map<String, Object>>();
          // Any existing IDTypes value in obj is replaced once a simplified entry was kept.
          obj.put("IDTypes",ids);
          for (Map<String, Object> idObj : idsInView.values()) {
              ids.add(idObj);
          }
          if (log.isInfoEnabled()) {
              log.info("IDTypes expanded to " + ids);
          }
      }

      // Remove these unparsed values from the non-id attributes.
      for (String key : keysToRemove) {
          // Keys are removed after the loop, since removing during entrySet iteration would throw
          // ConcurrentModificationException.
          obj.remove(key);
      }
  }

  private void expandSimplifiedEmails(Map<String, Object> obj, Map<String, HashMap<String, Item.Operation>> options) {
      // Check for simplified email syntax
      // EmailAddresses_TYPE: value of string is address, TYPE is the email type, optional _primary specifies the primary email 
      // EmailAddresses_TYPE_primary = true/false: marks whether the address of that type is the primary one.
      Map<String, Boolean> primaryAddrsInView = new HashMap<String, Boolean>();
      Map<String, Boolean> primaryTypesInView = new HashMap<String, Boolean>();
      Map<String, String> typesByEmailInView = new HashMap<String, String>();
      Map<String, Object> emailObjectsInView = new HashMap<String, Object>();
      List<String> keysToRemove = new ArrayList<String>();
      for (Map.Entry<String, Object> e : obj.entrySet()) {
          String name = e.getKey();
          if (name.startsWith("EmailAddresses") && name.contains("_")) {
              String[] split = name.split("_");
              if ((2 != split.length) && (3 != split.length)) {
                  throw new ConnectorException("Incorrect format for EmailAddresses: " + name);
              }
              String emailType = split[1];
              boolean primary = false;
              if (split.length > 2) {
                  String suffix = split[2];
                  if (!"primary".equals(suffix)) {
                      throw new ConnectorException("Incorrect value for primary: " + suffix);
                  }
                  primary = true;
              }
              Object attrVal = e.getValue();
              if (log.isInfoEnabled()) {
                  log.info("Expanding email address - " + name + " = " + attrVal);
              }
              // A Boolean is accepted only with the _primary suffix, and only once per type.
              if (attrVal instanceof Boolean) {
                  if (!primary) {
                      throw new ConnectorException("Unexpected boolean value for non-primary field: " + name);
                  }
                  Object existing = primaryTypesInView.get(emailType);
                  if (null != existing) {
                      throw new ConnectorException("Can only specify primary=true/false for one email address per-type:" +  name);
                  }
                  if (log.isInfoEnabled()) {
                      log.info("Found primary flag for type " + emailType);
                  }
                  primaryTypesInView.put(emailType, (Boolean) attrVal);
              } else {
                  if (null != attrVal) {
                      String emailAddr = (String) attrVal;
                      if (primary) {
                          if (log.isInfoEnabled()) {
                              log.info("Found primary suffix for email " + emailAddr);
                          }
                          primaryAddrsInView.put(emailAddr, primary);
                      }
                      // Addresses are keyed by address text, so one address given for two types
                      // keeps the type seen last in map iteration order.
                      typesByEmailInView.put(emailAddr, emailType);
                  }
              }

              keysToRemove.add(name);
          }
      }
      if (!typesByEmailInView.isEmpty()) {
          List<Map<String, Object>> emails = new ArrayList<Map<String, Object>>();
          obj.put("EmailAddresses",emails);
          for (Map.Entry<String, String> addr : typesByEmailInView.entrySet()) {
              String email = addr.getKey();
              String type = addr.getValue();
              boolean primary = false;
              // An address-level primary flag wins over the type flag, and with neither
              // PrimaryEmail is false. Example: EmailAddresses_WORK=A and
              // EmailAddresses_WORK_primary=true give [{EmailAddress=A, EmailType=WORK,
              // PrimaryEmail=true}].
              Boolean p = primaryAddrsInView.get(email);
              if (null != p) {
                  primary = p;
              } else {
                  p = primaryTypesInView.get(type);
                  if (null != p) {
                      primary = p;
                  }
              }
              Map<String, Object> emailObj = new HashMap<String, Object>();
              emailObj.put("EmailAddress", email);
              emailObj.put("EmailType", type);
              // PrimaryEmail is stored as a Boolean, which setAttributeValue converts to Y/N or
              // 0/1 depending on the property type.
              emailObj.put("PrimaryEmail", primary);
              emails.add(emailObj);
          }
          if (log.isInfoEnabled()) {
              log.info("EmailAddresses expanded to " + emails);
          }
      }

      // Remove these unparsed values from the non-id attributes.
      for (String key : keysToRemove) {
          obj.remove(key);
      }
  }

  //implementation for create 
  public Result create(String id, List<Item> items)
        throws ConnectorException, ObjectAlreadyExistsException,
        UnsupportedOperationException {
      _exceptionOperationTypes= PeopleSoftDirectExceptionOpTypes.CREATE;
      Result result = new Result(Result.Status.Committed);
      HashMap<String, HashMap<String, Item.Operation>> options = new HashMap<String, HashMap<String, Item.Operation>>();
      List<String> oldRoleList = null;
      try {
          // Only accounts can be created; any other type fails at once.
          if (! "account".equals(getObjectType())) {
              throw new ConnectorException("Group Provisioning operation is not supported ");
          } else {
              if (_oAPI == null) {
                  configure(objectType, config);
                  Method method = connectToServer();
                  initializeCI(method, config.getTypedAttribute("componentInterface", objectType));
              }
              LoggerUtil.setOperation(LoggerUtil.opCreate);
              Map<String, Object> attsCIMap;
              if (items != null) {
                  new ArrayList<String>();
                  final String identityAttr = schema.getIdentityAttribute();
                  // attributesToMap flattens the items into one map, records per-value operations
                  // in options and fills _validatedMap; the options are not passed on, so
                  // createMap applies Set to scalars and Add to collections.
                  attsCIMap = attributesToMap(items, options, identityAttr, id, oldRoleList, Request.Operation.Create);
                  createMap(attsCIMap, id);
              }
              // The account is read back so the result carries its stored state; the read keeps
              // the CREATE operation type.
              Map<String, Object> obj = read(id);
              if (obj != null) {
                  result.setObject(obj);
                  log.debug("Refreshing identity done " + id);
              }
          }
      } catch (ConnectorException ce) {
          // ConnectorExceptions are rethrown without a retry check; only other exceptions may
          // become a Retry result.
          log.error("Create Operation failed due to exception", ce);
          throw ce;
      } catch (Exception e) {
          log.error("Create Operation failed due to exception", e);
          if (shouldRetry(e, null)) {
              result = new Result(Result.Status.Retry);
          } else {
              errorHandler(new ConnectorException(e));
          }
      } finally {
          // The session is closed after every create, so the next operation reconnects.
          close();
      }
      return result;
  }

  //implementation of delete
  public Result delete(String identity, Map<String, Object> options)
          throws ConnectorException, ObjectAlreadyExistsException,
          UnsupportedOperationException {
      _exceptionOperationTypes = PeopleSoftDirectExceptionOpTypes.DELETE;
      Result result = new Result(Result.Status.Committed);
      try {
          if(_oAPI == null) {
              configure(objectType, config);
              Method method = connectToServer();
              initializeCI(method, config.getTypedAttribute("componentInterface", objectType));
          }
          LoggerUtil.setOperation(LoggerUtil.opDelete);
          if(identity != null) {
              // A null identity skips the deletion and still returns Committed.
              deleteMap(identity);
          }
      } catch(ConnectorException ce) {
          log.error("Delete User Failed due to exception", ce);
          throw ce;
      } catch(Exception e) {
          log.error("Delete User Failed due to exception", e);
          if(shouldRetry(e, null)) {
              result = new Result(Result.Status.Retry);
          } else {
              throw new ConnectorException(e);
          }
      } finally {
          close();
      }
      return result;
  }

  /**
   * This method is used to delete user from PeopleSoft system.
   * @param nativeIdentifier
   */
  public void deleteMap(String nativeIdentifier) throws ConnectorException, ObjectNotFoundException {
      if(log.isDebugEnabled()) {
          log.debug("delete(): nativeIdentitifer " + nativeIdentifier);
      }
      boolean throwExceptionDirectly = false;
      if(nativeIdentifier == null) {
          throw new IllegalArgumentException("nativeIdentitifier is null");
      } else {
          PeopleSoft.ComponentInterface deleteCI = null;
          // Deletion uses the interface named by the type-specific deleteComponentInterface
          // setting; without one the call fails before contacting the server.
          String deleteCIName = config.getTypedAttribute("deleteComponentInterface", objectType);
          if(deleteCIName == null) {
              throwExceptionDirectly = true;
              throw new ConnectorException("specify deleteCIName for delete operation.");
          } else {
              PeopleSoft psft;
              if(deleteCIName != null) {
                  psft      = new PeopleSoft(_stub);
                  Method getCompIntfcMethod = null;
                  Object objCI = null;
                  Object[] ciArgs = new Object[] { deleteCIName };
                  Class[] ciParams = new Class[] { String.class };
                  try {
                      getCompIntfcMethod = _oSession.getMethod("getCompIntfc", ciParams);
                      objCI = getCompIntfcMethod.invoke(_sessObject, ciArgs);
                      if(log.isInfoEnabled()) {
                          log.info("CI " + objCI);
                      }
                      // When the named interface cannot be obtained, the account interface _ci is
                      // used in its place.
                      if(objCI != null) {
                          if(log.isDebugEnabled()) {
                              log.debug("got the handle to  " + objCI);
                          }
                          deleteCI = psft.getComponentInterface(objCI);
                      } else {
                          deleteCI = _ci;
                          if(log.isDebugEnabled()) {
                              log.debug("did not get the handle using the default 1 " + deleteCI);
                          }
                      }
                  } catch(Exception e) {
                      log.error("Delete Component Interface Failed due to exception", e);
                      throw new ConnectorException(e);
                  }
              }
              try {
                  Map dataMap = new HashMap();
                  dataMap.put(getIdentityAttribute(), nativeIdentifier);
                  mapAttVal.putAll(dataMap);
                  setGetKeys(deleteCI, dataMap);
                  boolean getDelUser = deleteCI.get();
                  String deleteUser;
                  if(getDelUser) {
                      if(log.isDebugEnabled()) {
                          log.debug("deleting the user :" + nativeIdentifier);
                      }
                      // Saving the loaded record through the delete interface is what deletes the
                      // user in this code; a false result consults pending messages.
                      deleteUser = Boolean.toString(deleteCI.save());
                      if(!Boolean.valueOf(deleteUser).booleanValue()) {
                          errorHandler();							
                      } else if (log.isDebugEnabled()) {
                          log.debug("User account with Native ID :" + nativeIdentifier + " deleted successfully");
                      }
                  } else {
                      if(log.isErrorEnabled()) {
                          log.error("User to be deleted with nativeID : " + nativeIdentifier + " doesn't exist");
                      }
                      // A missing user is reported through pending messages; with none pending the
                      // call returns normally.
                      errorHandler();
                  }
              } catch(ConnectorException e) {
                  if(throwExceptionDirectly) {
                      throw e;
                  } else {
                      errorHandler(e);
                  }
              } finally {
                  resetCI();
              }
          }
      }
  } 

	public Result update(String id, List<eldevan.Item> items)	throws ConnectorException, ObjectAlreadyExistsException, UnsupportedOperationException {

		_exceptionOperationTypes = PeopleSoftDirectExceptionOpTypes.UPDATE;
		Result result = new Result(Result.Status.Committed);
		HashMap<String, HashMap<String, Item.Operation>> options = new HashMap();
		Map<String, Object> obj = null;
		Object attrObj = null;
		List<String> oldRoleList = null;
		//If the server is unavailable, return a retry. 
		try {
			if (this._oAPI == null) {
				this.configure(this.objectType, this.config);

				Method method = this.connectToServer();

				String ciName = (String) config.getTypedAttribute("componentInterface", this.objectType);

				initializeCI(method, ciName);
			}

			LoggerUtil.setOperation(LoggerUtil.opModify);
			//read old objects 
			obj = read(id);
			// The current roleNames, as read, become oldRoleList for validating adds and removes;
			// a failed read aborts the update before any change.
			attrObj = ((Map)obj).get("roleNames");

			if ((attrObj != null) && ((attrObj instanceof List))) {
				oldRoleList = new ArrayList();
				oldRoleList = (List)attrObj;
			}

			if (items != null)	{

				String keyAttr = this.schema.getIdentityAttribute();
				// attributesToMap also fills _validatedMap from the items and old roles; updateMap
				// then applies scalars, collections and the role lists.
				Map<String, Object> roleNameMap = attributesToMap(items, options, keyAttr, id, oldRoleList, Request.Operation.Update);

				roleNameMap = updateMap(roleNameMap, options, id);
			}

			// Read again so the result carries the updated state.
			obj = read(id);

			if (obj != null) {

				result.setObject(obj);

				if (log.isDebugEnabled()) {
					log.debug("Refreshing identity done" + id);
				}

			}

		} catch (ConnectorException cEx)	{

			if (log.isErrorEnabled()) {
				log.error("User to be updated with nativeID : " + id + " caught exception", cEx);
			}

			if (shouldRetry(cEx, null)) {
				result = new Result(Result.Status.Retry);
			} else {
				throw cEx;
			}

		} catch (Exception e)	{

			if (log.isErrorEnabled()) {
				log.error("User to be updated with nativeID : " + id + " caught exception", e);
			}

			//If the error could be fixed by a retry, return a retry.
			if (shouldRetry(e, null)) {
				result = new Result(Result.Status.Retry);
			} else {
				// Non-connector failures consult pending messages first; with none pending the
				// wrapped exception is rethrown.
				errorHandler(new ConnectorException(e));
			}

		} finally {
			close();
		}

		return result;
	}

	public Result setPassword(String id, String newPassword, String currentPassword, Date expiration, Map<String, Object> options) throws ConnectorException, ObjectNotFoundException, UnsupportedOperationException {

		_exceptionOperationTypes = PeopleSoftDirectExceptionOpTypes.SET_PASSWORD;
		Result result = new Result(Result.Status.Committed);
		Method tempConnect = null;

		try {
			if (this._oAPI == null) {

				this.configure(this.objectType, this.config);

				tempConnect = connectToServer();

				String ciName = (String) config.getTypedAttribute("componentInterface", this.objectType);

				initializeCI(tempConnect, ciName);
			}

			// The password is changed only when currentPassword is null or empty; otherwise
			// nothing is sent and Committed is returned.
			if ((currentPassword == null) || (currentPassword.isEmpty())) {

				String keyAttr = this.schema.getIdentityAttribute();
				Map<String, Object> roleNameMap = new HashMap();
				roleNameMap.put(keyAttr, id);

				// _peopleSoftVersion must have been set by configure, and only its first two
				// dot-separated parts are used, so a release 8.55.x yields 8.55, the threshold
				// below.
				String[] versionArray = this._peopleSoftVersion.split("\\.");
				double peopletoolVersion = 0.0D;
				if (!(Util.isEmpty(versionArray))) {
					String peopleSoftBaseVersion = versionArray[0] + "." + versionArray[1];
					peopletoolVersion = Double.parseDouble(peopleSoftBaseVersion);
				}

				if ((peopletoolVersion >= 8.55D) &&	(this._ci != null)) {

					// The property lookup serves as an existence check: it throws when the
					// property is missing, and the message text decides whether to fall back to
					// ChangePassword.
					try {
						//use the CHANGE_PWD_BTN property when the component interface has it
						this._ci.getPropertyInfoByName("CHANGE_PWD_BTN");

						roleNameMap.put("CHANGE_PWD_BTN", "Y");

						if(log.isDebugEnabled()) {
							log.debug("Set Password operation is using CHANGE_PWD_BTN property for user: " + id);
						}

					} catch (ConnectorException ce) {
						//CHANGE_PWD_BTN property not defined, fall back to ChangePassword
						if(ce.toString().contains("Could not find property info for:")) {

							this._ci.getPropertyInfoByName("ChangePassword");

							roleNameMap.put("ChangePassword", "Y");

							if(log.isDebugEnabled()){
								log.debug("Set Password operation is using ChangePassword property for user: " + id);
							}    

						} else {

							if (log.isErrorEnabled()) {
								log.error("User to be password set with nativeID : " + id + " caught exception", ce);
							}

							//Any other failure: throw ConnectorException with appropriate message and return.
							throw new ConnectorException("Set Password operation for user: " + id + " fails with exception " + ce.getMessage());
						}    
					}
				}

				// Password and ConfirmPassword go through updateMap as ordinary properties; the
				// interface's setPassword is not used here because only the lowercase password key
				// triggers it.
				roleNameMap.put("Password", newPassword);
				roleNameMap.put("ConfirmPassword", newPassword);

				roleNameMap = updateMap(roleNameMap, null, id);

			}

		} catch (ConnectorException cEx) {

			if (log.isErrorEnabled()) {
				log.error("Error while setting password with nativeID : " + id, cEx);
			}

			if (shouldRetry(cEx, null)) {
				result = new Result(Result.Status.Retry);
			} else {
				throw cEx;
			}
		}
		catch (Exception e) {

			if (log.isErrorEnabled()) {
				log.error("User to be password set with nativeID : " + id + " caught exception", e);
			}

			if (shouldRetry(e, null)) {
				result = new Result(Result.Status.Retry);
			} else {
				throw new ConnectorException("Set Password operation for user: " + id + " fails with exception " + e.getMessage());
			}

		} finally {
			close();
		}

		return result;
	}

	private Map<String, Object> createMap(Map<String, Object> attsCIMap, String nativeId) throws ObjectAlreadyExistsException, ConnectorException {

		if (attsCIMap == null) {
			throw new ConnectorException("No Data (Attribute - value pairs) for creating user profile");
		}

		//Expanding Map attsCIMap with more attributes
		expandSimplifiedAttributes(attsCIMap, null);

		try {
			//keep the given values
			this.mapAttVal.putAll(attsCIMap);

			this._ci.setInteractiveMode(true);
			this._ci.setGetHistoryItems(true);
			this._ci.setEditHistoryItems(true);

			PeopleSoft.PropertyInfoCollection createKeys = this._ci.getCreateKeyInfoCollection();

			// Every create key must be present, nulls refused, and is removed from the map so
			// modAttributesValue does not set it again; the key names also replace the cached get
			// keys for _ciName.
			setKeyValues(createKeys, attsCIMap, false, true);

			//create user
			boolean created = this._ci.create();

			// A failed create raises ObjectAlreadyExistsException when the pending messages
			// include the pair mapped to it.
			if (!created) {
				errorHandler();
			}

			// Attributes are then set on the new record with Create semantics and saved.
			Boolean res = modAttributesValue(attsCIMap, null, Request.Operation.Create, nativeId);

			if (res == null || !res) {
				return null;
			}

		} catch (ConnectorException cEx) {

			errorHandler(cEx);

		} finally {

			resetCI();

		}
		// Returns the accumulated mapAttVal; create does not use the return value.
		return this.mapAttVal;
	}

	/**
	 * The method is used to compare old list of 'Roles' with attributes list
	 * (items). While iterating through items according to operation type
	 * add/remove/set 'Roles' to specific list for further processing.
	 * 
	 * @param items
	 * @param oldRoleList
	 * @param opr
	 * 
	 */
	private Map<String, List<String>> getValidatedRoleList(List<eldevan.Item> items, List<String> oldRoleList, Request.Operation opr) {
		List<String> addRoleList = new ArrayList();
		List<String> removeRoleList = new ArrayList();
		List<String> modifyRoleList = new ArrayList();
		List<String> setRoleList = new ArrayList();

		List<String> addListToValidate = null;

		if (oldRoleList == null) {
			oldRoleList = new ArrayList();
		}

		createRoleLists(items, addRoleList, removeRoleList, oldRoleList, setRoleList, opr);

		if (log.isDebugEnabled()) {

			log.debug("Role lists before validation.......");
			log.debug("Add role list is " + addRoleList);
			log.debug("Remove role list is " + removeRoleList);
			log.debug("Old role list is " + oldRoleList);
			log.debug("set role list is " + setRoleList);
			log.debug("modify role list is "
					+ modifyRoleList);
		}

		// Set roles are validated together with added roles only when both lists are non-empty,
		// and only added roles take part in the modify split below.
		addListToValidate = getModifiedAddList(addRoleList, setRoleList);

		validateRoleLists(addListToValidate, removeRoleList, oldRoleList);

		if (log.isDebugEnabled()) {

			log.debug("Role lists after validation.......");
			log.debug("Add role lis is " + addRoleList);
			log.debug("Remove role lis is " + removeRoleList);
			log.debug("Old role list is " + oldRoleList);
			log.debug("set role list is " + setRoleList);
			log.debug("modify role list is "
					+ modifyRoleList);
		}

		// Added roles already assigned to the user, compared by role name only, move to the modify
		// list so their route controls are added to the existing role instead of inserting it
		// again. Example: old [R::A] and add [R::B] give modify [R::B] and an empty add list.
		createModifyRoleList(addRoleList, modifyRoleList, oldRoleList);

		// These lists replace those of any earlier request and are read by setRolesAndRouteControl
		// and isRemoveRoleWithRouteControl.
		this._validatedMap.put("addRoleList", addRoleList);
		this._validatedMap.put("removeRoleList", removeRoleList);
		this._validatedMap.put("existRoleList", oldRoleList);
		this._validatedMap.put("modifyRoleList", modifyRoleList);
		this._validatedMap.put("setRoleList", setRoleList);

		return this._validatedMap;
	}

	/**
	 * The method combines the roles to be added and the roles to be set
	 * into the list that needs to be validated.
	 */
	public List<String> getModifiedAddList(List<String> addRoleList, List<String> setRoleList) {
		// Example: add [A] and set [B] give [A, B]; with an empty add list the set roles are left
		// out.
		List<String> addListToValidate = new ArrayList();

		if ((Util.isEmpty(addRoleList)) || (Util.isEmpty(setRoleList))) {
			if (!Util.isEmpty(addRoleList)) {
				addListToValidate.addAll(addRoleList);
			}
		} else {
			addListToValidate.addAll(addRoleList);
			addListToValidate.addAll(setRoleList);
		}

		return addListToValidate;
	}

	/**
	 * After Final validation this method is to create final role list
	 * that contains role to be added and role to be modified respectively.
	 * 
	 * @param addRoleList
	 * @param modifyRoleList
	 * @param oldRoleList
	 * 
	 */
	public void createModifyRoleList(List<String> addRoleList, List<String> modifyRoleList, List<String> oldRoleList) {

		// Matching uses getRoleNameFromValue on both sides, so A::X matches an old A or A::Y.
		if ((!Util.isEmpty(oldRoleList)) && (!Util.isEmpty(addRoleList))) {

			for (String roleName : addRoleList) {

				String newRoleName = getRoleNameFromValue(roleName);

				for (String oldRole : oldRoleList) {

					String oldRoleValue = getRoleNameFromValue(oldRole);

					if (newRoleName.equals(oldRoleValue)) {
						modifyRoleList.add(roleName);
						break;
					}

				}
			}

			if (!Util.isEmpty(modifyRoleList)) {
				addRoleList.removeAll(modifyRoleList);
			}

		}
	}

	/**
	 * This method is used to get role name only from role and route
	 * control combination.
	 * 
	 * @param roleName
	 *            role, optionally followed by ::routecontrol
	 * 
	 * @return role
	 */
	public String getRoleNameFromValue(String roleName) {

		/*
		 * A value may combine a role with a route control as
		 * role::routecontrol; only the part before "::" is the role.
		 */

		if (roleName.contains("::")) {
			// Example: "ACNT_BUYER::ACNT_RC" gives "ACNT_BUYER"; a value without "::" is returned
			// unchanged.
			roleName = roleName.substring(0, roleName.indexOf("::"));
		}

		return roleName;
	}

	/**
	 * The method is to validate role lists addRoleList and removeRoleList
	 * with respect to oldRoleList where oldRoleList is user's old, existing
	 * roles and route controls, addRoleList is to be added roles and 
	 * route controls and removeRoleList is to be removed roles and 
	 * route controls 
	 * 
	 * @param addRoleList
	 * @param removeRoleList
	 * @param oldRoleList
	 * 
	 * @throws ConnectorException
	 */
	private void validateRoleLists(List<String> addRoleList, List<String> removeRoleList, List<String> oldRoleList) throws ConnectorException {

		// Each check only records a message, and the last problem found is thrown after all lists
		// are scanned.
		String errMsg = null;

		if (!Util.isEmpty(addRoleList)) {

			for (String addRole : addRoleList) {

				if (!addRole.contains("::")) {

					String addRoleString = addRoleList.toString();

					// A plain role A fails when an A::routecontrol entry is also being added,
					// found by searching the list's text for "A::".
					if(addRoleString.contains(addRole + "::")) {

						errMsg = "Error: Invalid Request: Duplicate assignments.\n"
								+ "Possible Causes: You are trying to assign role and role::route control, which includes common role.\n"
								+ "Possible Solution: If you want to assign only role you can choose only role from entitlements or"
								+ " if you want to assign role along with route control you can use role::routecontrol from entitlements.";
					}

				}

				if (!Util.isEmpty(oldRoleList)) {

					// Exact duplicates of an existing role or pair are rejected, as is a plain
					// role the user already has with a route control.
					if (oldRoleList.contains(addRole)) {

						errMsg = "Error: Invalid Request: Duplicate assignments.\n"
								+ "Possible Causes: You are trying to assign role or role::routecontrol which is already assigned to user.\n"
								+ "Possible Solution: Check your request and assign appropriate role or role::routecontrol.";

					} else if (oldRoleList.toString().contains(addRole + "::")) {

						errMsg = "Error: Invalid Request: Duplicate assignments.\n"
								+ "Possible Causes: You are trying to assign role or role::routecontrol which is already assigned to user.\n"
								+ "Possible Solution: Check your request and assign appropriate role or role::routecontrol.";

					}
				}

				if (!Util.isEmpty(removeRoleList)) {

					if (removeRoleList.contains(addRole)) {

						errMsg = "Error: Invalid Request\n"
								+ "Possible Causes: You are trying to assign and remove same role or role::routecontrol in single request.\n"
								+ "Possible Solution: Check your request and update assignments.";

					} else if (removeRoleList.toString().contains(addRole + "::")) {

						errMsg = "Error: Invalid Request\n"
								+ "Possible Causes: You are trying to assign or remove same role or role::routecontrol in single request.\n"
								+ "Possible Solution: Check your request and update assignments.";

					} else if (addRole.contains("::")) {

						for (String removeRole : removeRoleList) {

							// Adding role::routecontrol conflicts with removing the plain role in
							// the same request.
							if ((!removeRole.contains("::")) && (removeRole.toString().contains(addRole.substring(0, addRole.indexOf("::"))))) {

								errMsg = "Error: Invalid Request\n"
										+ "Possible Causes: You are trying to assign or remove same role or role::routecontrol in single request.\n"
										+ "Possible Solution: Check your request and update assignments.";
							}

						}

					}

				}

			}

		}

		if ((!Util.isEmpty(removeRoleList)) && (!Util.isEmpty(oldRoleList))) {

			for (String removeRole : removeRoleList) {

				// Removing something the user lacks fails, but this check runs only when the user
				// has at least one role.
				if (!oldRoleList.contains(removeRole)) {

					errMsg = "Error: Invalid Request\n"
							+ "Possible Causes: You are trying to remove role or role::routecontrol which is not assigned to user.\n"
							+ "Possible Solution: Check your request and update assignments.";
				}

			}

		}

		if (Util.isNotNullOrEmpty(errMsg)) {
			throw new ConnectorException(errMsg);
		}

	}

    /**
     * Single tracing aspect instance for the class, created in the static initializer and returned
     * by localAspectOf.
     */
    private static transient ConnectorTracingAspect ajc$connector_common_logging_ConnectorTracingAspect$ptwAspectInstance;

    /**
     * Static join point descriptors, one per traced method below plus one for static
     * initialization; each traced method builds its runtime join point from its descriptor.
     */
    private static JoinPoint.StaticPart ajc$tjp_114;
    private static JoinPoint.StaticPart ajc$tjp_115;
    private static JoinPoint.StaticPart ajc$tjp_116;
    private static JoinPoint.StaticPart ajc$tjp_117;
    private static JoinPoint.StaticPart ajc$tjp_118;
    private static JoinPoint.StaticPart ajc$tjp_119;
    private static JoinPoint.StaticPart ajc$tjp_120;
    private static JoinPoint.StaticPart ajc$tjp_121;
    private static JoinPoint.StaticPart ajc$tjp_122;
    private static JoinPoint.StaticPart ajc$tjp_123;

    static {
        // The join points must exist before the logger is initialised, which reads ajc$tjp_123.
        ajc$preClinit();
        // The aspect instance is created for this class name before initLogger receives the
        // static-initialization descriptor.
        ajc$connector_common_logging_ConnectorTracingAspect$ptwAspectInstance = ConnectorTracingAspect.ajc$createAspectInstance("eldevan.connector.PeopleSoftConnector");
        ajc$connector_common_logging_ConnectorTracingAspect$localAspectOf().initLogger(ajc$tjp_123);
    }

    private static void ajc$preClinit() {
        // Each descriptor records the join point kind and the method's modifiers, name, declaring
        // type, parameter types and names, thrown types and return type.
        Factory factory = new Factory("PeopleSoftConnector.java", PeopleSoftConnector.class);
        ajc$tjp_114 = factory.makeSJP("method-execution", factory.makeMethodSig("2", "logClassLoaderName", "eldevan.connector.PeopleSoftConnector", "", "", "", "void"), 5233);
        ajc$tjp_115 = factory.makeSJP("method-execution", factory.makeMethodSig("2", "logJarPathsForApplication", "eldevan.connector.PeopleSoftConnector", "eldevan.ConnectorConfig", "config", "", "void"), 5249);
        ajc$tjp_116 = factory.makeSJP("method-execution", factory.makeMethodSig("2", "createRoleLists", "eldevan.connector.PeopleSoftConnector", "java.util.List:java.util.List:java.util.List:java.util.List:java.util.List:eldevan.Request$Operation", "items:addRoleList:removeRoleList:oldRoleList:setRoleList:opr", "eldevan.ConnectorException", "java.util.Map"), 5271);
        ajc$tjp_117 = factory.makeSJP("method-execution", factory.makeMethodSig("2", "populateList", "eldevan.connector.PeopleSoftConnector", "java.util.List:java.lang.Object", "list:inp", "", "void"), 5356);
        ajc$tjp_118 = factory.makeSJP("method-execution", factory.makeMethodSig("2", "attributesToMap", "eldevan.connector.PeopleSoftConnector", "java.util.List:java.util.HashMap:java.lang.String:java.lang.String:java.util.List:eldevan.Request$Operation", "items:options:identityAttr:nativeId:oldRoleList:opr", "eldevan.ConnectorException", "java.util.Map"), 5406);
        ajc$tjp_119 = factory.makeSJP("method-execution", factory.makeMethodSig("1", "getOperation", "eldevan.connector.PeopleSoftConnector", "java.lang.String:java.lang.Object", "attrName:value", "", "eldevan.Item$Operation"), 5506);
        ajc$tjp_120 = factory.makeSJP("method-execution", factory.makeMethodSig("1", "setOperation", "eldevan.connector.PeopleSoftConnector", "java.lang.String:java.lang.Object:eldevan.Item$Operation", "attrName:value:op", "", "void"), 5532);
        ajc$tjp_121 = factory.makeSJP("method-execution", factory.makeMethodSig("2", "getValueOp", "eldevan.connector.PeopleSoftConnector", "java.lang.String:java.lang.Object:boolean", "attrName:value:create", "", "[Ljava.lang.Object;"), 5554);
        ajc$tjp_122 = factory.makeSJP("method-execution", factory.makeMethodSig("2", "mapOperation", "eldevan.connector.PeopleSoftConnector", "eldevan.Item", "attrReq", "eldevan.ConnectorException", "eldevan.Item$Operation"), 5610);
        ajc$tjp_123 = factory.makeSJP("staticinitialization", factory.makeInitializerSig("8", "eldevan.connector.PeopleSoftConnector"), 0);
    }

    private void logClassLoaderName() {
        // Every traced method follows one pattern: build a join point, report entry, run the body,
        // report exit with the result, or report the throwable and rethrow it unchanged.
        JoinPoint jp = Factory.makeJP(ajc$tjp_114, this, this);
        try {
            ajc$connector_common_logging_ConnectorTracingAspect$localAspectOf().traceMethodEntry(jp);

            // Logs the class name of the current thread's context class loader.
            log.info("Classloader name is: " + Thread.currentThread().getContextClassLoader().getClass().getName());

            ajc$connector_common_logging_ConnectorTracingAspect$localAspectOf().traceMethodExit(jp, null);
        } catch (Throwable th) {
            ajc$connector_common_logging_ConnectorTracingAspect$localAspectOf().traceMethodThrow(jp, th);
            throw th;
        }
    }

    private void logJarPathsForApplication(ConnectorConfig config) {
        JoinPoint jp = Factory.makeJP(ajc$tjp_115, this, this, config);
        try {
            ajc$connector_common_logging_ConnectorTracingAspect$localAspectOf().traceMethodEntry(jp);

            String jarLocations = config.getString("jar_locations");
            if (jarLocations != null) {
                log.info("Configuration 'jar_location' configured  to value: '" + jarLocations + "'");
            }
            // The connector-classpath attribute is passed through Util.otolForNonCSVList and
            // logged when that gives a non-null list.
            List classPath = Util.otolForNonCSVList(config.getAttribute("connector-classpath"));
            if (classPath != null) {
                log.info("Configuration 'connector-classpath' configured  to value: '" + classPath + "'");
            }

            ajc$connector_common_logging_ConnectorTracingAspect$localAspectOf().traceMethodExit(jp, null);
        } catch (Throwable th) {
            ajc$connector_common_logging_ConnectorTracingAspect$localAspectOf().traceMethodThrow(jp, th);
            throw th;
        }
    }

    private Map<String, Object> createRoleLists(List<Item> items, List<String> addRoleList, List<String> removeRoleList, List<String> oldRoleList, List<String> setRoleList, Request.Operation opr) throws ConnectorException {
        JoinPoint jp = Factory.makeJP(ajc$tjp_116, this, this, new Object[]{items, addRoleList, removeRoleList, oldRoleList, setRoleList, opr});
        try {
            ajc$connector_common_logging_ConnectorTracingAspect$localAspectOf().traceMethodEntry(jp);

            int itemSize = items != null ? items.size() : 0;
            Map<String, Object> roleLists = new HashMap();
            int setCount = 0;
            boolean addOperation = false;
            boolean setOperation = false;
            if (items != null && itemSize > 0) {
                for (Item item : items) {
                    Item.Operation operation = item.getOperation();
                    Object inputValueObj = item.getValue();
                    String inputName = item.getName();
                    // Only roleNames items count. Set and Add cannot be mixed in one request, and
                    // the first Set queues every old role for removal, so Set replaces the
                    // assignment. Example: old [A, B] with Set [B, C] give remove [A, B] and set
                    // [B, C].
                    if (inputName.equals("roleNames")) {
                        switch (operation) {
                            case Set:
                                if (addOperation) {
                                    throw new ConnectorException("Set and Add request for same attribute not supported.");
                                }
                                setOperation = true;
                                if (setCount < 1) {
                                    if (!Util.isEmpty(oldRoleList)) {
                                        removeRoleList.addAll(oldRoleList);
                                    }
                                    setCount++;
                                }
                                populateList(setRoleList, inputValueObj);
                                break;
                            case Add:
                                if (setOperation) {
                                    throw new ConnectorException("Set and Add request for same attribute not supported.");
                                }
                                addOperation = true;
                                populateList(addRoleList, inputValueObj);
                                break;
                            case Remove:
                                populateList(removeRoleList, inputValueObj);
                                break;
                            default:
                                throw new ConnectorException("Unknown operation for " + item.getName() + ": " + item.getOperation());
                        }
                    }
                }
            }
            // On create, adding and removing roles in the same request is refused.
            if (opr == Request.Operation.Create && !Util.isEmpty(addRoleList) && !Util.isEmpty(removeRoleList)) {
                throw new ConnectorException("Add and remove operation for same attribute is not suppororted for create operation.");
            }
            if (!Util.isEmpty(addRoleList)) {
                roleLists.put("addRoleList", addRoleList);
            }
            if (!Util.isEmpty(removeRoleList)) {
                roleLists.put("removeRoleList", removeRoleList);
            }
            // The returned map is only informational; callers use the lists passed in, which are
            // filled in place.
            Map<String, Object> map = roleLists;
            ajc$connector_common_logging_ConnectorTracingAspect$localAspectOf().traceMethodExit(jp, roleLists);
            return map;
        } catch (Throwable th) {
            ajc$connector_common_logging_ConnectorTracingAspect$localAspectOf().traceMethodThrow(jp, th);
            throw th;
        }
    }

    /**
     * Populates the given list with the values either of a string or list, which comes as a part of
     * the request
     * 
     * @param list : list to be populated
     * @param inp: value in form of string or list
     */
    @SuppressWarnings("unchecked")
    private void populateList(List<String> list, Object inp) {
        JoinPoint jp = Factory.makeJP(ajc$tjp_117, this, this, list, inp);
        try {
            ajc$connector_common_logging_ConnectorTracingAspect$localAspectOf().traceMethodEntry(jp);

            // Strings are added singly and lists element by element; null or any other type adds
            // nothing.
            List tempListToAdd = new ArrayList();
            if (inp != null) {
                if (inp instanceof String) {
                    tempListToAdd.add((String) inp);
                } else if (inp instanceof List) {
                    tempListToAdd.addAll((List) inp);
                }
                if (log.isDebugEnabled()) {
                    log.debug("Temporary list to add is " + tempListToAdd);
                }
                list.addAll(tempListToAdd);
                if (log.isDebugEnabled()) {
                    log.debug("Finally the list to be returned is " + list);
                }
            }

            ajc$connector_common_logging_ConnectorTracingAspect$localAspectOf().traceMethodExit(jp, null);
        } catch (Throwable th) {
            ajc$connector_common_logging_ConnectorTracingAspect$localAspectOf().traceMethodThrow(jp, th);
            throw th;
        }
    }

    /**
     * Build a map of attributes from the list of items of a request.
     * <p>
     * Values given more than once for the same attribute are collected into one list. The
     * operation requested for each value is recorded in the options map.
     *
     * @param items the list of attributes that need to be set (can contain add/remove for
     *        arrays/multi-valued attributes)
     * @param options a place to store the operations on the values of each attribute
     * @param identityAttr the name of the identity attribute
     * @param nativeId the native id of the identity (may not match identityAttr)
     * @param oldRoleList : roles currently available with user
     * @param opr : passed method is called for create or update
     * @return map of attributes, or null when there are no items
     * 
     * @throws ConnectorException
     */
    @SuppressWarnings("unchecked")
    private Map<String, Object> attributesToMap(List<Item> items,
            HashMap<String, HashMap<String, Item.Operation>> options,
            String identityAttr, String nativeId, List<String> oldRoleList, Request.Operation opr) throws ConnectorException {
        JoinPoint jp = Factory.makeJP(ajc$tjp_118, this, this, new Object[]{items, options, identityAttr, nativeId, oldRoleList, opr});
        try {
            ajc$connector_common_logging_ConnectorTracingAspect$localAspectOf().traceMethodEntry(jp);

            Map<String, Object> params = null;
            if (items != null && !items.isEmpty()) {
                params = new HashMap();
                for (Item item : items) {
                    String attrName = item.getName();
                    Object val = item.getValue();
                    // The case-insensitive match is against the literal text "*password*", which
                    // becomes the lowercase password key that modAttributesValue treats specially.
                    if (attrName.equalsIgnoreCase("*password*")) {
                        attrName = "password";
                    }
                    // A repeated attribute becomes a flat list of earlier values plus the new one.
                    // Example: roleNames A, then [B, C], then D end as [A, B, C, D]; earlier
                    // values are cast to String while flattening.
                    if (params.get(attrName) != null) {
                        List tempMap = new ArrayList();

                        //sometimes the param value comes as a list of list
                        //in such scenario the values are flattened into a final list
                        Object tempAllValue = params.get(attrName);
                        List valueFromMap = asList(tempAllValue);
                        Iterator itrValue = valueFromMap.iterator();
                        while (itrValue.hasNext()) {
                            Object eachValue = itrValue.next();
                            if (eachValue instanceof List) {
                                ArrayList eachValueArray = (ArrayList) eachValue;
                                Iterator itr = eachValueArray.iterator();
                                while (itr.hasNext()) {
                                    Object singleValue = itr.next();
                                    tempMap.add((String) singleValue);
                                }
                            } else {
                                tempMap.add((String) eachValue);
                            }
                        }
                        tempMap.add(val);
                        params.put(attrName, tempMap);
                    } else {
                        params.put(attrName, val);
                    }
                    // address multi-valued operations 
                    Item.Operation operation = mapOperation(item);
                    // create and populate a Map of values in the event you need to figure out every value in the array and what operation is being done to that value
                    HashMap<String, Item.Operation> mapForSingleEntity = new HashMap<String, Item.Operation>();
                    // Options are keyed by attribute and then by the value's text, e.g. value [B,
                    // C] records key "[B, C]"; val must be non-null here.
                    mapForSingleEntity.put(val.toString(), operation);
                    if (options.get(attrName) == null) {
                        options.put(attrName, mapForSingleEntity);
                    } else {
                        // will need to grab and add to map of options
                        Map<String, Item.Operation> mapForMultipleEntity = new HashMap<String, Item.Operation>();
                        mapForMultipleEntity.putAll(options.get(attrName));
                        mapForMultipleEntity.put(val.toString(), operation);
                        options.put(attrName, (HashMap<String, Item.Operation>) mapForMultipleEntity);
                    }
                }
                // A missing identity attribute is filled from nativeId; a different value is kept
                // and only logged.
                String nativeIdFromParams = (String) params.get(identityAttr);
                if (nativeIdFromParams != null) {
                    if (!nativeIdFromParams.equals(nativeId)) {
                        if (log.isWarnEnabled()) {
                            log.warn("Native identity in plan (" + nativeId + ") does not match attribute (" + nativeIdFromParams + ")");
                        }
                    }
                } else {
                    params.put(identityAttr, nativeId);
                    setOperation(identityAttr, nativeId, Item.Operation.Set);
                }
            }
            // Runs even for a null or empty item list, so _validatedMap is refreshed on every
            // create and update.
            getValidatedRoleList(items, oldRoleList, opr);

            ajc$connector_common_logging_ConnectorTracingAspect$localAspectOf().traceMethodExit(jp, params);
            return params;
        } catch (Throwable th) {
            ajc$connector_common_logging_ConnectorTracingAspect$localAspectOf().traceMethodThrow(jp, th);
            throw th;
        }
    }

    /**
     * Get the requested operation for the given attribute. An attribute value may be specified to
     * determine if a specific operation has been requested for the value.
     *
     * @param attrName Name of the attribute for which to lookup the operation.
     * @param value If specified, check to see if a specific operation has been requested for the
     *        value.
     * @return The requested operation for the attribute/value.
     */
    public Item.Operation getOperation(String attrName, Object value) {
        JoinPoint jp = Factory.makeJP(ajc$tjp_119, this, this, attrName, value);
        try {
            ajc$connector_common_logging_ConnectorTracingAspect$localAspectOf().traceMethodEntry(jp);

            Object[] valOp = getValueOp(attrName, value, false);

            // The operation is index 1 of the [value, operation] pair from getValueOp.
            Item.Operation result = valOp != null ? (Item.Operation) valOp[1] : null;

            ajc$connector_common_logging_ConnectorTracingAspect$localAspectOf().traceMethodExit(jp, result);
            return result;
        } catch (Throwable th) {
            ajc$connector_common_logging_ConnectorTracingAspect$localAspectOf().traceMethodThrow(jp, th);
            throw th;
        }
    }

    /**
     * Set the operation that has been requested for the given attribute.
     *
     * @param attrName The name of the attribute.
     * @param value If specified, then set the operation on a specific value for the attribute.
     * @param op The operation that has been requested for this attribute.
     */
    public void setOperation(String attrName, Object value, Item.Operation op) {
        JoinPoint jp = Factory.makeJP(ajc$tjp_120, this, this, new Object[]{attrName, value, op});
        try {
            ajc$connector_common_logging_ConnectorTracingAspect$localAspectOf().traceMethodEntry(jp);

            // getValueOp with create true supplies a pair whose operation slot is then
            // overwritten.
            Object[] valOp = getValueOp(attrName, value, true);
            valOp[1] = op;

            ajc$connector_common_logging_ConnectorTracingAspect$localAspectOf().traceMethodExit(jp, null);
        } catch (Throwable th) {
            ajc$connector_common_logging_ConnectorTracingAspect$localAspectOf().traceMethodThrow(jp, th);
            throw th;
        }
    }

    /**
     * Return a [value,operation] array of objects for the given attribute name (and optionally a
     * value). If no array is found, return null or create one - depending on the create argument.
     */
    @SuppressWarnings("unchecked")
    private Object[] getValueOp(String attrName, Object value, boolean create) {
        JoinPoint jp = Factory.makeJP(ajc$tjp_121, this, this, new Object[]{attrName, value, Conversions.booleanObject(create)});
        try {
            ajc$connector_common_logging_ConnectorTracingAspect$localAspectOf().traceMethodEntry(jp);

            // Pairs are Object arrays of length two, value at index 0 and operation at index 1,
            // and a created pair starts with Set.
            Object[] valOp = null;
            Map opMap = null;
            if (opMap == null && create) {
                opMap = new HashMap();
            }

            // If a Map was found, then lookup the attribute name.
            if (opMap != null) {
                // Get the entries for this attribute.  If none exist, create an
                // empty list.
                List attrOps = (List) opMap.get(attrName);
                if (attrOps == null && create) {
                    attrOps = new ArrayList();
                    opMap.put(attrName, attrOps);
                }

                // Make sure we have some entries
                if (attrOps != null) {
                    for (Object attrOp : attrOps) {
                        if (((Object[]) attrOp)[0].equals(value)) {
                            valOp = (Object[]) attrOp;
                            break;
                        }
                    }

                    if ((valOp == null) && create) {
                        valOp = new Object[2];
                        valOp[0] = value;
                        valOp[1] = Item.Operation.Set;
                        attrOps.add(valOp);
                    }
                }
            }

            ajc$connector_common_logging_ConnectorTracingAspect$localAspectOf().traceMethodExit(jp, valOp);
            return valOp;
        } catch (Throwable th) {
            ajc$connector_common_logging_ConnectorTracingAspect$localAspectOf().traceMethodThrow(jp, th);
            throw th;
        }
    }

    /**
     * Map each request Item operation to an Operation which can be treated by the provisioner
     * 
     * @param attrReq the request item
     * @return the operation for the item
     */
    private Item.Operation mapOperation(Item attrReq) throws ConnectorException {
        JoinPoint jp = Factory.makeJP(ajc$tjp_122, this, this, attrReq);
        try {
            ajc$connector_common_logging_ConnectorTracingAspect$localAspectOf().traceMethodEntry(jp);

            Item.Operation updateOp = Item.Operation.Set;
            Item.Operation operation = attrReq.getOperation();

            // Set, Add and Remove map to themselves; any other operation throws.
            switch (operation) {
                case Set:
                    updateOp = Item.Operation.Set;
                    break;
                case Add:
                    updateOp = Item.Operation.Add;
                    break;
                case Remove:
                    updateOp = Item.Operation.Remove;
                    break;
                default:
                    throw new ConnectorException("Unknown operation for " + attrReq.getName() + ": " + updateOp);
            }

            ajc$connector_common_logging_ConnectorTracingAspect$localAspectOf().traceMethodExit(jp, updateOp);
            return updateOp;
        } catch (Throwable th) {
            ajc$connector_common_logging_ConnectorTracingAspect$localAspectOf().traceMethodThrow(jp, th);
            throw th;
        }
    }

    /**
     * Returns the single instance created in the static initializer; the traced methods call it on
     * entry, exit and throw.
     */
    public static ConnectorTracingAspect ajc$connector_common_logging_ConnectorTracingAspect$localAspectOf() {
        return ajc$connector_common_logging_ConnectorTracingAspect$ptwAspectInstance;
    }

    /**
     * Reads one object per id from the sorted id iterator through the outer read, skipping ids
     * that no longer exist; hasNext performs the read and next returns its result.
     */
    private class PeopleSoftIterator implements Iterator<Map<String, Object>> {

        private Iterator<String> nativeIdsIterator;

        private Map<String, Object> iteratedObject = null;

        protected String _objectType;
        /**
         * Creates an iterator over the given native identifiers
         *
         * @param idIterator
         * @param objectType
         */
        public PeopleSoftIterator(Iterator<String> idIterator, String objectType) {
            this.nativeIdsIterator = idIterator;
            this._objectType = objectType;
        }
        /**
         * This method will make sure that there is a valid object in iteratedObject 
         * variable before returning true
         */
        public boolean hasNext() {
            boolean foundNextObject = false;
            // The logging context's native identity is cleared before each advance and set again
            // for the id being read.
            LoggerUtil.unsetNativeIdentity();
            try {
                foundNextObject = populateObject(foundNextObject);
            } catch (Exception e) {
                if (log.isErrorEnabled()) {
                    log.error("Aggregation failed with exception", e);
                }

                throw new ConnectorException(e);
            }
            return foundNextObject;
        }

		/**
		 * Loops until a read returns a non-empty map or the ids run out; ObjectNotFoundException,
		 * from read or for an empty map, moves on to the next id, and any other failure stops
		 * aggregation with a ConnectorException.
		 */
		private boolean populateObject(boolean foundNextObject) {
			while (!foundNextObject) {
			    try {
			        foundNextObject = nativeIdsIterator.hasNext();
			        // fetch objects till one that is not deleted/throws a ObjectNotFound exception
			        if (foundNextObject) {
			           	String nativeIdentifier = nativeIdsIterator.next();
			           	LoggerUtil.setNativeIdentity(nativeIdentifier);
			           	iteratedObject = read(nativeIdentifier);
			           	if (Util.isEmpty(iteratedObject)) {
		           			if (log.isWarnEnabled()) {
		           				log.warn(_objectType + " : " + nativeIdentifier 
		           						+ " does not exist ");
		           			}
		           			throw new ObjectNotFoundException(_objectType + " does not exist " + nativeIdentifier);
			           	}
			        } else {
			        	if (log.isErrorEnabled()) {
			        		log.error("All objects aggregated. Breaking the loop");
			        	}
			        	// This error-level entry marks the normal end of aggregation, not a
			        	// failure.
			        	break;
			        }
				} catch (ObjectNotFoundException o) {
					foundNextObject = false;
					continue;
				} catch (Exception e) {
			        throw new ConnectorException(e);
			    }
			}
			return foundNextObject;
		}

        /**
         * This method will return the valid object fetched in hasNext() method
         */
        public Map<String, Object> next() {
            // next relies on hasNext having run first: it does not advance by itself, returns the
            // last object again when called twice, and throws before any object was read.
            if (iteratedObject != null) {
		        if (log.isDebugEnabled()) {
		            log.debug(_objectType + " aggregated : " + iteratedObject.get(getIdentityAttribute()));
		        }
                return iteratedObject;   
            }
            throw new RuntimeException("Null object received.. ");
        }

        public void remove() {
            throw new UnsupportedOperationException("Remove not implemented.");
        }
    }
}
