/*
 * Connects to a PeopleSoft system in two ways: through JDBC, inherited from JDBCConnector, and
 * through an application-server session that is driven entirely by reflection. testConfiguration
 * opens a JDBC connection and, if any PeopleSoft setting is present, calls testComponentInterface,
 * which checks the settings, loads the API class into _oAPI and calls connectToServer to create
 * and connect a session. connectToServer fills _sessObject and _oSession, and errorHandler,
 * closePeoplesoftSession and initializeCI all depend on those fields, so connectToServer must run
 * before any of them. Messages pending on the session are gathered by errorHandler and raised as
 * one ConnectorException by throwException. close shuts the JDBC connection and then the session,
 * and resetCI cancels the component interface last fetched by initializeCI.
 */
package branobex.connector;

import connector.common.Util;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

import branobex.connector.peoplesoftv2.JavaReflectionAPI;
import branobex.connector.peoplesoftv2.PeopleSoftAPI;
import branobex.object.Application;
import branobex.object.AttributeDefinition;
import branobex.tools.GeneralException;
import branobex.tools.Message;

/**
 * The Class PeopleSoftDirectConnector extends JDBCConnector to implement a
 * PeopleSoft Connector.
 */
public class PeopleSoftDirectConnector extends JDBCConnector {

	/** The Constant CONFIG_HOSTNAME. */
	public static final String CONFIG_HOSTNAME = "host";

	/** The Constant CONFIG_PORT. */
	public static final String CONFIG_PORT = "port";

	/** The Constant CONFIG_USERNAME. */
	public static final String CONFIG_USERNAME = "psuser";

	/** The Constant CONFIG_PASSWORD. */
	public static final String CONFIG_PASSWORD = "pspassword";

	/** The Constant CONFIG_DOMAIN_PASSWORD. */
	public static final String CONFIG_DOMAIN_PASSWORD = "domainConnPassword";

	/** The Constant CONFIG_DELETE_COMPONENT_INTERFACE. */
	public static final String CONFIG_DELETE_COMPONENT_INTERFACE = "deleteComponentInterface";

	/** The Constant CONFIG_JAR_LOCATION. */
	public static final String CONFIG_JAR_LOCATION = "jar_locations";

	/** The Constant CONFIG_DOMAIN_PWD_MODE. */
	public static final String CONFIG_DOMAIN_PWD_MODE = "domainPassMode";

	/** The Constant CONFIG_PARTITION_STATEMENTS. */
	public static final String CONFIG_PARTITION_STATEMENTS = "partitionStatements";

	/** The Constant CONFIG_PARTITION_STATEMENT. */
	public static final String CONFIG_PARTITION_STATEMENT = "partitionStatement";

	/** The Constant CONFIG_PARTITION_MODE. */
	public static final String CONFIG_PARTITION_MODE = "partitionMode";

	/** The Constant CONFIG_BENIFIT_ELIGIBLE_RCD. */
	public static final String CONFIG_BENIFIT_ELIGIBLE_RCD = "benefitEligibleRecord";
	
	/** The Constant CONFIG_USE_PEOPLECODE. */
	public static final String CONFIG_USE_PEOPLECODE = "usePeoplecode";
	
	/** The Constant CONFIG_USE_PEOPLECODE_FOR_PARTITION. */
	public static final String CONFIG_USE_PEOPLECODE_FOR_PARTITION = "usePeopleCodeForPartition";
	
	public static final String CONFIG_JOBDATA_RECORD_KEY = "jobRecordKey";

	/** The Constant MIN_PASSWORD_LENGTH. */
	public static final int MIN_PASSWORD_LENGTH = 8; // peopleSoft password min

	// length

	/** The Constant MAX_PASSWORD_LENGTH. */
	public static final int MAX_PASSWORD_LENGTH = 30; // peopleSoft password max

	// length
	/** The _o api. */
	private Class<?> _oAPI; // API object

	/** The _o session. */
	private Class<?> _oSession; // Session object

	/** The _sess object. */
	private Object _sessObject; // peopleSoft Session Object

	/** The _ci map. */
	private HashMap<Object, PeopleSoftAPI.ComponentInterface> _CIMap = new HashMap<Object, PeopleSoftAPI.ComponentInterface>(); // Component
	// Interface
	// Map

	/** The _people soft version. */
	private String _peopleSoftVersion;

	/** The _empty params. */
	private Class<?>[] _emptyParams; // Empty parameters

	/** The _empty params value. */
	private Object[] _emptyParamsValue; // Empty parameters values

	/** The ci. */
	private PeopleSoftAPI.ComponentInterface ci;	

	/** The stub. */
	private JavaReflectionAPI stub;

	/** The server connected. */
	private boolean serverConnected;

	/** The map err codes exception. */
	private Map<String, String> mapErrCodesException = new HashMap<String, String>(); // map of ErrorPending
	/** The map att val. */
	private Map<String, Object> mapAttVal = new HashMap<String, Object>(); // map of attribute value for record

	/** The Constant _log. */
	private static final Log _log = LogFactory.getLog(PeopleSoftDirectConnector.class);

	/** The Constant CONFIG_SUB_SQL_STATEMENT. */
	public static final String CONFIG_SUB_SQL_STATEMENT = "getSubSQL";

	/** The Constant CONFIG_GET_OBJECT_SQL_STATEMENT. */
	public static final String CONFIG_GET_OBJECT_SQL_STATEMENT = "getObjectSQL";

	/** The Constant CONFIG_MAIN_SQL_STATEMENT. */
	public static final String CONFIG_MAIN_SQL_STATEMENT = "SQL";

	/**
	 * Instantiates a new people soft direct connector.
	 * 
	 * @param application
	 *            the application
	 */
	public PeopleSoftDirectConnector(Application application) {
		super(application);
		// init runs only after the superclass constructor, so the stub exists before any test,
		// connect or CI call uses it.
		init();
	}

	/**
	 * Inits the.
	 */
	private void init() {

		logClassLoaderName();

		// Every PeopleSoftAPI built in initializeCI shares this single stub, and
		// testComponentInterface hands it the class log.
		stub = new JavaReflectionAPI();
	}

	/**
	 * Sets the session.
	 * 
	 * @param oSession
	 *            the new session
	 */
	public void setSession(Class<?> oSession) {
		// connectToServer also overwrites this field with the session's first interface, which
		// replaces any value set here.
		_oSession = oSession;
	}

	/**
	 * Gets the session.
	 * 
	 * @return the session
	 */
	public Class<?> getSession() {
		return _oSession;
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see branobex.connector.Connector#testConfiguration()
	 */
	@Override
	public void testConfiguration() throws ConnectionFailedException, ConnectorException {
		String psftUserName;
		String psftUserPassword;
		String psftHostName;
		String psftHostPort;

		Connection connection = null;
		try {
			psftUserName = getStringAttribute(CONFIG_USERNAME);
			psftUserPassword = getStringAttribute(CONFIG_PASSWORD);
			psftHostName = getStringAttribute(CONFIG_HOSTNAME);
			psftHostPort = getStringAttribute(CONFIG_PORT);
			
			// The JDBC connection for the account schema is opened first, so a database failure is
			// reported before any application-server attempt; the finally block closes it together
			// with the PeopleSoft session.
			connection = getConnection(getSchema(Connector.TYPE_ACCOUNT), null);

			// The server test runs when at least one of the four settings is non-empty;
			// testComponentInterface then requires all of them, so a host with an empty port fails
			// with the blank host/port message.
			if (!Util.isNothing(psftHostName) || !Util.isNothing(psftHostPort) || !Util.isNothing(psftUserName)
					|| !Util.isNothing(psftUserPassword)) {
				testComponentInterface(psftUserName, psftUserPassword, psftHostName, psftHostPort);
				
			}
		} catch (GeneralException e) {
			if (_log.isErrorEnabled()) {
				_log.error("Exception: ", e);
			}
			throw new ConnectorException(e);
		} catch (ConnectorException e) {
			if (_log.isErrorEnabled()) {
				_log.error("Exception: ", e);
			}
			// ConnectorException must be caught before the general Exception clause so that it is
			// rethrown as is and not wrapped twice.
			throw e;
		} catch (Exception e) {
			if (_log.isErrorEnabled()) {
				_log.error("Exception: ", e);
			}
			throw new ConnectorException(e);
		} finally {
			// close never throws, because it logs its own failures, so an exception from the try
			// block is not hidden by a cleanup error.
			close(connection);
		}
	}

	/**
	 * Validate query.
	 * 
	 * @param sql
	 *            the sql
	 * @param connection
	 *            the connection
	 * 
	 * @throws ConnectorException
	 *             the connector exception
	 */
	public void validateQuery(String sql, Connection connection) throws ConnectorException {
		PreparedStatement statement = null;
		ResultSet results = null;

		try {
			// Every "?" placeholder is turned into a literal so the statement can run without
			// bound parameters, e.g. "where EMPLID = ?" becomes "where EMPLID = 'dummy'".
			if (sql.indexOf("?") > -1) {
				sql = sql.replace("?", "'dummy'");
			}

			statement = getStatement(connection, sql);
			results = executeStatement(statement, true);
			// A query with rows and a query without rows both pass; only an exception from
			// preparing or running it makes the check fail.
			if (results.next()) {
				if (_log.isDebugEnabled()) {
					_log.debug("Got result for " + sql);
				}
			} else {
				if (_log.isDebugEnabled()) {
					_log.debug("No result for " + sql);
				}
			}
		} catch (Exception e) {
			if (_log.isErrorEnabled()) {
				_log.error("Exception in validateQuery: " + e);
			}
			throw new ConnectorException(e);
		} finally {
			// The result set is closed before the statement that produced it.
			closeResult(results);
			closeStatement(statement);
		}
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see
	 * branobex.connector.AbstractConnector#getDefaultAttributes()
	 */
	@Override
	public List<AttributeDefinition> getDefaultAttributes() {

		List<AttributeDefinition> config = new ArrayList<AttributeDefinition>();
		config.add(new AttributeDefinition("user", "string", "Connection User", true, "system"));
		config.add(new AttributeDefinition("password", "secret", "Password"));
		// The default url has host, port and SID placeholders for the Oracle thin driver named
		// just below.
		config.add(new AttributeDefinition("url", "string", "url to the database.", true,
				"jdbc:oracle:thin:@<HOST>:<PORT>:<SID>"));
		config.add(new AttributeDefinition("driverClass", "string", "JDBC DriverClass", true,
				"oracle.jdbc.driver.OracleDriver"));
		return config;
	}

	/**
	 * Close a connection returned by the getConnection method.
	 * 
	 * @param connection
	 *            the connection
	 */
	public void close(Connection connection) {
		// close JDBC connection
		try {
			// The JDBC close and the session close each have their own try, so a failure in the
			// first does not stop the second.
			closeConnection(connection);
		} catch (Exception e) {
			if (_log.isErrorEnabled()) {
				_log.error("Problem in closing JDBC connection : " + e.getMessage());
			}
		}

		// close peoplesoft connection
		try {
			closePeoplesoftSession();
		} catch (Exception e) {
			if (_log.isErrorEnabled()) {
				_log.error("Problem in closing JDBC connection : " + e.getMessage());
			}
		}
	}

	/**
	 * Close peoplesoft session.
	 * 
	 * @throws ConnectorException
	 *             the connector exception
	 */
	public void closePeoplesoftSession() throws ConnectorException {
		_log.info("PeopleSoftConnector :: close() : START");

		Method method;

		try {
			// Without a session nothing is disconnected, so calling this twice or before
			// connecting only logs.
			if (_sessObject != null) {
				method = _oSession.getMethod("disconnect", _emptyParams);
				Boolean closed = (Boolean) method.invoke(_sessObject, _emptyParamsValue);
				// A false return from disconnect makes errorHandler read the session's pending
				// messages and throw if there are any.
				if (!closed) {
					errorHandler();
				}
				// Clearing the session, the current CI and the flag makes resetCI do nothing
				// afterwards and lets connectToServer start from scratch.
				_sessObject = null;
				ci = null;
				serverConnected = false;
			} else {
				if (_log.isInfoEnabled()) {
					_log.info("Session object null");
				}
			}
		} catch (Exception e) {
			// Every failure, including a ConnectorException from errorHandler, is wrapped in a new
			// ConnectorException.
			throw new ConnectorException(e);
		}
		_log.info("PeopleSoftConnector :: close() : END");

	}

	/**
	 * Checks the session for pending errors or warnings and throws them as a
	 * ConnectorException.
	 * 
	 * @throws ConnectorException
	 *             the connector exception
	 */
	public void errorHandler() throws ConnectorException {
		// With no exception passed in, this throws only when the session reports pending errors or
		// warnings.
		errorHandler(null);
	}

	/**
	 * Error handler.
	 * 
	 * @param e
	 *            the e
	 * 
	 * @throws ConnectorException
	 *             the connector exception
	 */
	public void errorHandler(ConnectorException e) throws ConnectorException {
		_log.info("errorHandler() : START");

		if (e != null) {
			_log.error("Handling exception", e);
		}

		Object returnValue;
		Object warningPending;
		Method method;

		Map errorMap = new HashMap();
		// Before connectToServer has set the session interface the session is not queried, and
		// only a passed-in exception is thrown.
		if (_oSession != null) {
			try {
				// _emptyParams and _emptyParamsValue stay null here; Class.getMethod and
				// Method.invoke treat null parameter types and arguments as empty arrays, which
				// selects and calls the no-argument methods.
				method = _oSession.getMethod("getErrorPending", _emptyParams);
				Boolean errorPending = (Boolean) method.invoke(_sessObject, _emptyParamsValue);

				method = _oSession.getMethod("getWarningPending", _emptyParams);
				warningPending = (Boolean) method.invoke(_sessObject, _emptyParamsValue);

				// A pending warning alone is enough to collect the messages, so warnings also end
				// in an exception.
				if (errorPending || (Boolean) warningPending) {
					method = _oSession.getMethod("getPSMessages", _emptyParams);
					returnValue = method.invoke(_sessObject, _emptyParamsValue);

					// As with the session in connectToServer, methods are looked up on the first
					// interface the returned object implements.
					Class messageCollectionClass = returnValue.getClass().getInterfaces()[0];
					method = messageCollectionClass.getMethod("getCount", _emptyParams);

					// The count comes back as a Long and is narrowed to an int for the loop bound.
					Long count = (Long) method.invoke(returnValue, _emptyParamsValue);
					int size = count.intValue();

					Class[] itemParams = new Class[1];
					itemParams[0] = long.class;
					Method itemMethod = messageCollectionClass.getMethod("item", itemParams);

					for (int i = 0; i < size; i++) {
						Object[] itemArgs = new Object[1];
						// item is declared with a long parameter; Method.invoke unboxes this
						// Integer and widens it to long.
						itemArgs[0] = new Integer(i);

						Object psMessage = itemMethod.invoke(returnValue, itemArgs);
						Class psmessageClass = psMessage.getClass().getInterfaces()[0];

						if (psmessageClass != null) {
							method = psmessageClass.getMethod("getText", _emptyParams);
							String error = (String) method.invoke(psMessage, _emptyParamsValue);
							method = psmessageClass.getMethod("getMessageSetNumber", _emptyParams);
							Long setNumber = (Long) method.invoke(psMessage, _emptyParamsValue);

							method = psmessageClass.getMethod("getMessageNumber", _emptyParams);

							Long mesgNumber = (Long) method.invoke(psMessage, _emptyParamsValue);
							// Each message is keyed by its set and message number, e.g. set 7,
							// number 3 gives "(7,3)"; two messages with the same pair keep only
							// the later text.
							errorMap.put("(" + setNumber + "," + mesgNumber + ")", error);
							_log.info("setNumber " + setNumber + " mesgNumber " + mesgNumber + " error " + error);
						}
					}

					// Deleting the collected messages from the session keeps a later errorHandler
					// call from reporting them again.
					method = messageCollectionClass.getMethod("deleteAll", _emptyParams);
					method.invoke(returnValue, _emptyParamsValue);
				}
				if (!errorMap.isEmpty()) {
					// throwException always throws for a non-null map, and that exception is
					// caught just below and wrapped in another ConnectorException.
					throwException(errorMap);
				}

			} catch (Exception e1) {
				_log.info("in the catch block of ErrorHandler Exception .....", e1);
				throw new ConnectorException(e1);
			}
		}

		// When e is non-null, this method always ends by throwing: session messages, a reflection
		// failure or e itself, so callers passing an exception never continue past the call.
		if (e != null) {
			throw e;
		}
		_log.info("errorHandler() : END");

	}

	/**
	 * Throw exception.
	 * 
	 * @param errorsMap
	 *            the errors map
	 * 
	 * @throws ConnectorException
	 *             the connector exception
	 */
	private void throwException(Map<String, String> errorsMap) throws ConnectorException {
		_log.info("throwException() : START");
		if (errorsMap != null) {
			String errorCode;
			String errorMsg;

			String completeErrorMessage = "";
			// Entries come out in HashMap order rather than in the session's message order.
			Iterator iterator = errorsMap.entrySet().iterator();
			while (iterator.hasNext()) {

				Map.Entry entry = (Map.Entry) iterator.next();
				errorCode = (String) entry.getKey();
				errorMsg = (String) entry.getValue();

				// Two entries give text such as "ERROR (7,3) : text A \nERROR (7,4) : text B \n".
				completeErrorMessage = completeErrorMessage + "ERROR " + errorCode + " : " + errorMsg + " \n";
			}
			_log.error("completeErrorMessage " + completeErrorMessage);
			// Every non-null map, even an empty one, ends here in an exception, so the END log
			// line is reached only for a null map.
			throw new ConnectorException(completeErrorMessage);
		} else {
			_log.debug("error Map is null");
		}
		_log.info("throwException() : END");

	}

	/**
	 * Builds the map from result set.
	 * 
	 * @param result
	 *            the result
	 * 
	 * @return the map
	 * 
	 * @throws ConnectorException
	 *             the connector exception
	 */
	public static Map<String, Object> buildMapFromResultSet(ResultSet result) throws ConnectorException {

		Map map = new HashMap();

		try {
			List<String> columns = getColumnNames(result);
			for (String column : columns) {
				if (_log.isDebugEnabled()) {
					_log.debug("Building attribute [" + column + "]");
				}
				// Each column is read as a String whatever its SQL type, so numbers and dates
				// reach the map as text.
				String value = result.getString(column);
				// Skip any missing values.
				if (value != null) {
					if (value instanceof String) {
						// Skip any empty or blank strings.
						if (value.trim().length() > 0) {
							map.put(column, value);
						}
					} else {
						map.put(column, value);
					}
				}
			}
		} catch (SQLException e) {

			if (_log.isErrorEnabled()) {
				_log.error("SQLException on buildMapFromResultSet method: ", e);
			}
			throw new ConnectorException(e.getMessage());
		}
		// A row with no non-blank column gives null rather than an empty map, so callers must
		// check for null.
		return map.size() == 0 ? null : map;
	}

	/**
	 * Finds the PeopleTools version installed at the application server.
	 * 
	 * @throws ConnectorException
	 *             the connector exception
	 */
	public void findPeopleToolVersion() throws ConnectorException {
		_log.info(" findPeopleToolVersion() : START");

		try {
			_log.info("in findPeopleToolVersion ");
			// Any failure, including the class not being on the class path, is wrapped in a
			// ConnectorException.
			Class versionClass = Class.forName("psft.pt8.net.ND");

			if (_log.isInfoEnabled()) {
				_log.info(" versionClass " + versionClass);
			}

			Field fields[] = versionClass.getDeclaredFields();
			int fieldLength = fields.length;
			for (int i = 0; i < fieldLength; i++) {

				// Access checks are lifted so a non-public field can be read; get(null) works only
				// because TOOLS_REL is read as a static field.
				fields[i].setAccessible(true);
				if (fields[i].getName().equals("TOOLS_REL")) {
					_log.info("Value is  " + fields[i].get(null));
					// If no field named TOOLS_REL exists, _peopleSoftVersion keeps its earlier
					// value.
					_peopleSoftVersion = (String) fields[i].get(null);
				}

			}

		} catch (Exception e) {
			throw new ConnectorException(e);
		}

		_log.info(" findPeopleToolVersion() : END");
	}

	/**
	 * Test component interface.
	 * 
	 * @param psftUserName
	 *            the psft user name
	 * @param psftUserPassword
	 *            the psft user password
	 * @param psftHostName
	 *            the psft host name
	 * @param psftHostPort
	 *            the psft host port
	 * 
	 * @throws ConnectorException
	 *             the connector exception
	 */
	public void testComponentInterface(String psftUserName, String psftUserPassword, String psftHostName,
			String psftHostPort) throws ConnectorException {

		_log.info("testComponentInterface() : START");

		try {
			// The stub gets the log before any check so that later reflective calls can log
			// through it.
			stub.setLog(_log);

			String psftDomainConnPswd = getStringAttribute(CONFIG_DOMAIN_PASSWORD);
			boolean psftDomainPassEnable = getBooleanAttribute(CONFIG_DOMAIN_PWD_MODE);

			// Host and port are checked before user and password, so when both groups are blank
			// the host/port message is the one reported.
			if (Util.isNullOrEmpty(psftHostName) || Util.isNullOrEmpty(psftHostPort)) {

				throw new ConnectorException(
						new Message("error_message_blank_hostport_for_peoplesoft_test_configuration"));
			}
			if (Util.isNullOrEmpty(psftUserName) || Util.isNullOrEmpty(psftUserPassword)) {

				throw new ConnectorException(
						new Message("error_message_blank_userpass_for_peoplesoft_test_configuration"));
			}

			// The domain password is checked only when domain password mode is on; its length must
			// be between 8 and 30 inclusive, so 7 characters fail and 30 pass.
			if (psftDomainPassEnable) {
				if (Util.isNothing(psftDomainConnPswd)) {
					throw new ConnectorException("Domain Connection Password has not been entered.");
				}
				int domainPassLength = psftDomainConnPswd.length();

				if ((domainPassLength < MIN_PASSWORD_LENGTH) || (domainPassLength > MAX_PASSWORD_LENGTH)) {
					throw new ConnectorException(
							"Domain Connection Password should between " + MIN_PASSWORD_LENGTH + " and "
									+ MAX_PASSWORD_LENGTH + " characters.");
				}
			}
			

			// Loads the API class used to create the session.
			_oAPI = Class.forName("psft.pt8.joa.API");

			connectToServer();

		} // end of try
		catch (ConnectorException e) {
			throw e;
		} catch (Exception e) {
			ConnectorException cExp = new ConnectorException(e);
			// errorHandler always throws when given an exception, so messages pending on the
			// session take precedence over the wrapped one.
			errorHandler(cExp);

		}
		_log.info("configure() : END");

	}

	/**
	 * Connect to server.
	 * 
	 * @throws ConnectorException
	 *             the connector exception
	 */
	private void connectToServer() throws ConnectorException {
		_log.info("connectToServer() : START");

		Method method;
		byte bytes[] = null;
		// The session id passed to connect is always 1, and the trailing byte array argument is
		// passed as null.
		Long sessionId = new Long(1);

		Class params[];

		// Login Parameters
		String psftHostName = getStringAttribute(CONFIG_HOSTNAME);
		String psftHostPort = getStringAttribute(CONFIG_PORT);
		// The server path joins host and port with a colon, e.g. "psapp" and "9000" give
		// "psapp:9000".
		String psftAppServerPath = psftHostName + ":" + psftHostPort;
		String psftUserName = getStringAttribute(CONFIG_USERNAME);

		boolean psftDomainPassEnable = getBooleanAttribute(CONFIG_DOMAIN_PWD_MODE);
		String psftDomainConnPswd = getStringAttribute(CONFIG_DOMAIN_PASSWORD);

		try {
			// The password is read through getRequiredEncryptedAttribute, unlike the host, port
			// and user, which use getStringAttribute.
			String psftUserPassword = getRequiredEncryptedAttribute(CONFIG_PASSWORD);

			Object paramsValue[] = { new Long(sessionId.longValue()), psftAppServerPath, psftUserName,
					psftUserPassword, bytes };

			// These five parameter types match paramsValue and are used by the plain connect
			// branch; the domain branch replaces them with six.
			params = new Class[] { long.class, String.class, String.class, String.class, byte[].class };

			method = _oAPI.getMethod("createSession", _emptyParams);
			// createSession is invoked with a null target, so it is called as a static method of
			// the API class.
			_sessObject = method.invoke(null, _emptyParamsValue);

			if (_log.isInfoEnabled()) {
				_log.info("info PeopleSoftConnector :: configure() : START");
			}
			// The session's first interface becomes the type used for every later reflective
			// lookup in errorHandler, closePeoplesoftSession and initializeCI.
			_oSession = _sessObject.getClass().getInterfaces()[0];

			// connectS with the extra domain password is used only when the mode is on and a
			// password is set; otherwise connect takes five arguments.
			if (psftDomainPassEnable && (Util.isNothing(psftDomainConnPswd) == false)) {
				_log.info("User has entered Domain Connection Password");

				String psftDomainConnectionPswd = getRequiredEncryptedAttribute(CONFIG_DOMAIN_PASSWORD);
				Object paramsDomainConnPwd[] = { new Long(sessionId.longValue()), psftAppServerPath, psftUserName,
						psftUserPassword, bytes, psftDomainConnectionPswd };
				params = new Class[] { long.class, String.class, String.class, String.class, byte[].class,
						String.class };
				method = _oSession.getMethod("connectS", params);
				serverConnected = (Boolean) method.invoke(_sessObject, paramsDomainConnPwd);

			} else {

				method = _oSession.getMethod("connect", params);
				serverConnected = (Boolean) method.invoke(_sessObject, paramsValue);
			}

			// PeopleSoft Session Handling
			if (serverConnected == false) {
				if (_log.isFatalEnabled()) {
					_log.fatal("Connection to the server could not be established...");
				}
				// A failed connect first raises the session's own messages; only when there are
				// none is the generic exception thrown.
				errorHandler();
				throw new ConnectorException("Connection to the server could not be established.");
			}
			if (_log.isInfoEnabled()) {
				_log.info("PeopleSoftConnector :: configure() : Connection to the server is successful...");
			}
		}// end of try
		catch (ConnectorException e) {
			throw e;
		} catch (Exception e) {
			if (_log.isErrorEnabled()) {
				_log.error("Exception " + e.getMessage());
			}
			// This call always throws, so a reflection failure never lets the method reach its END
			// log line.
			errorHandler(new ConnectorException(e));
		}

		_log.info("connectToServer() : END");

	}

	/**
	 * Log class loader name.
	 */
	private void logClassLoaderName() {
		// Logs the class name of the thread's context class loader when the connector is built.
		_log.info("Classloader name is: " + Thread.currentThread().getContextClassLoader().getClass().getName());
	}

	/**
	 * Initialize the ci id.
	 * 
	 * @param ciName
	 *            the ci name
	 * @param method
	 *            the method
	 * 
	 * @return the component interface
	 * 
	 * @throws ConnectorException
	 *             the connector exception
	 */
	protected PeopleSoftAPI.ComponentInterface initializeCI(String ciName, Method method) throws ConnectorException {

		Class params[];

		try {

			// getCompIntfc takes a single String, and the method passed in by the caller is
			// replaced by this lookup.
			params = new Class[] { String.class };
			ArrayList ciParamsVal = new ArrayList();
			ciParamsVal.add(ciName);
			method = _oSession.getMethod("getCompIntfc", params);

			Object objCI = null;

			// Iterates through the list of Component Interface
			int ciParamsSize = ciParamsVal.size();
			// The list holds only ciName, so the loop body runs once.
			for (int i = 0; i < ciParamsSize; i++) {

				objCI = method.invoke(_sessObject, ciParamsVal.get(i));
				if (objCI != null) {
					PeopleSoftAPI psft = new PeopleSoftAPI(stub);
					// The interface is cached by name, replacing any earlier entry for the same
					// name.
					_CIMap.put(ciParamsVal.get(i), psft.getComponentInterface(objCI));
					if (_log.isInfoEnabled()) {
						_log.info("PeopleSoftConnector :: configure() : Component Interface creation is successful: "
								+ (String) ciParamsVal.get(i));
					}
				} else {
					if (_log.isInfoEnabled()) {
						_log.info("Unable to get the handle to CI " + (String) ciParamsVal.get(i));
					}

					// If the session has no pending messages, errorHandler returns and the lookup
					// below gives whatever is cached for this name, or null if nothing is.
					errorHandler();

				}
			}
			// The ci field is updated as well, so resetCI cancels this interface.
			ci = _CIMap.get(ciName);
		}// end of try
		catch (ConnectorException e) {
			throw e;
		} catch (Exception e) {
			if (_log.isErrorEnabled()) {
				_log.error("Exception " + e.getMessage());
			}
			errorHandler(new ConnectorException(e));
		}

		return ci;
	}

	/**
	 * Cancel the opened CI.
	 */
	public void resetCI() {
		// Nothing happens when no CI has been fetched or after closePeoplesoftSession has cleared
		// it.
		if (ci != null) {
			try {
				if (_log.isInfoEnabled()) {
					_log.info("Calling Cancel of Component interface..");
				}
				// Errors from cancel are only logged, so callers can reset without handling
				// exceptions; ci keeps its reference afterwards.
				ci.cancel();
			} catch (Exception e) {
				if (_log.isErrorEnabled()) {
					_log.error("Caught exception trying to cancel component interface.");
				}
			}
		}

	}
}
