package branobex.connector;

import connector.common.Util;
import connector.common.logging.ConnectorLogger;
import connector.common.logging.ConnectorTracingAspect;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import org.aspectj.lang.JoinPoint;
import org.aspectj.runtime.reflect.Factory;

import branobex.connector.saphana.service.SAPHANAExceptionHandlerService;
import branobex.connector.saphana.serviceimpl.SAPHANAExceptionHandlerServiceImpl;
import branobex.connector.util.JDBCUtil;
import branobex.object.Application;
import branobex.object.AttributeDefinition;
import branobex.object.Attributes;
import branobex.object.ResourceObject;
import branobex.object.Schema;
import branobex.tools.GeneralException;

public class SAPHANAConnector extends JDBCConnector {
	private static final ConnectorLogger log = ConnectorLogger.getLogger(SAPHANAConnector.class);

	private JDBCConnector.JDBCObjectIterator iterator = null;

	/*
	 * Page size for iterator
	 */
	private int _pageSize = 1000;

	private PreparedStatement _aggregatePreparedStatement = null;

	private PreparedStatement _rolePreparedStatement = null;

	private PreparedStatement _rolePreparedStatementWithoutSchema = null;

	private PreparedStatement _rolePreparedStatementWithSchema = null;

	private PreparedStatement _privilegePreparedStatement = null;

	private long objectCount = 0;

	private int _pwdLockTimeVal = -1;

	private String _maxConnectAttempts = "0";

	private String _forcePwdChangeServerPolicy = "true";

	private static final List<String> REQ_ATTR_LIST_FOR_JAR = Arrays.asList(

			"Bundle-ManifestVersion", "Bundle-RequiredExecutionEnvironment", "Bundle-Version",
			"Implementation-Version");

	/*
	 * Used as an application name in logging
	 */
	private String _applicationName;

	/*
	 * Used for handling various SAP HANA Exceptions
	 */
	private SAPHANAExceptionHandlerService _SAPHANAExceptionHandlerService;

	private boolean _manageTerminatedAccounts = false;

	private boolean manageFutureDatedAccounts = false;

	private String jarClass = "com.sap.db.jdbc.Driver";

	private ObjectType _currObjType = ObjectType.UNKNOWN;

	/**
	 * @param application
	 *            The application for which this connector is being created
	 */
	public SAPHANAConnector(Application application) {
		super(application);

		_applicationName = getApplication().getName();
		// These flags are read once at construction, so later changes to the application are not
		// seen by this instance.
		_manageTerminatedAccounts = Util.otob(getAttribute("manageTerminatedAccounts"));
		manageFutureDatedAccounts = Util.otob(getAttribute("manageFutureDatedAccounts"));

		_SAPHANAExceptionHandlerService = new SAPHANAExceptionHandlerServiceImpl();

		LoggerUtil.setApplication(_applicationName);
		LoggerUtil.setAppType(getApplication().getType());
	}

	/*
	 * Custom attribute list for the configuration of this connector.
	 */
	@Override
	public List<AttributeDefinition> getDefaultAttributes() {

		List<AttributeDefinition> config = new ArrayList<AttributeDefinition>();
		config.add(new AttributeDefinition("user", "string", "Connection User", true, ""));
		config.add(new AttributeDefinition("password", "secret", "Password"));
		config.add(new AttributeDefinition("url", "string", "url to the database.", true,
				"jdbc:sap://<HOST>:<PORT>/?databaseName=<dbName>"));
		config.add(new AttributeDefinition("driverClass", "string", "JDBC Driver Class", true,
				"com.sap.db.jdbc.Driver"));
		// The default chunk size is the current _pageSize, 1000 unless it was changed before this
		// call.
		config.add(new AttributeDefinition("chunkToFetch", "int",
				"attribute which is used for getting n number of data in one chunk while iteration", false,
				Integer.valueOf(_pageSize)));
		return config;
	}

	/**
	 * Method to Test connection to SAP DB.
	 * 
	 * @throws ConnectorException
	 */
	@Override
	public void testConfiguration() throws ConnectorException {

		Map<String, Object> connectionMap = new HashMap<String, Object>();
		Connection connection = null;
		LoggerUtil.setOperation(LoggerUtil.opTestConfiguration);

		// The connection is opened only to prove the configuration works, and the finally block
		// always closes it.
		try {
			connectionMap = validateConfigParameters();
			connection = getConnection(connectionMap);
			log.info(() -> "Test Connection successful with SAP HANA db");
		} catch (ConnectorException ex) {
			log.error(() -> "Exception in testConnection for application : " + _applicationName + " exception is ", ex);
			throw ex;
		} catch (Exception ex) {
			throw new ConnectorException(ex.getMessage(), ex);
		} finally {
			closeConnection(connection);
		}
	}

	/*
	 * Validates the configuration and builds the map of connection parameters.
	 */
	protected Map<String, Object> validateConfigParameters() throws ConnectorException {

		HashMap<String, Object> connectionMap = new HashMap<String, Object>();

		try {
			String user = getStringAttribute("user");
			// Checks run in the order user, password, URL, driver, so only the first missing value
			// is reported.
			if (Util.isNullOrEmpty(user)) {
				throw new ConnectorException("User Name is required and can not be null");

			}
			// The password comes from the encrypted config of the "account" schema, not from a
			// plain attribute.
			String password = getEncryptedSchemaConfig(getSchema("account"), "password");
			if (Util.isNullOrEmpty(password)) {
				throw new ConnectorException("Password is required and can not be null");
			}

			// "dbURL" takes precedence, and "url" is read only when "dbURL" is null or empty.
			String url = getStringAttribute("dbURL");

			if (Util.isNullOrEmpty(url)) {
				url = getStringAttribute("url");
			}

			if (Util.isNullOrEmpty(url)) {
				throw new ConnectorException("Database URL is required and can not be null");

			}
			// "jdbcDriverClass" takes precedence over "driverClass" in the same way.
			String driverClass = getStringAttribute("jdbcDriverClass");

			if (Util.isNullOrEmpty(driverClass)) {
				driverClass = getStringAttribute("driverClass");
			}
			if (Util.isNullOrEmpty(driverClass)) {
				throw new ConnectorException("Driver Class is required and can not be null");

			}

			connectionMap.put("url", url);
			connectionMap.put("user", user);
			connectionMap.put("password", password);
			connectionMap.put("driverClass", driverClass);
		} catch (ConnectorException ex) {
			log.error(() -> "Exception in validateConfigParameters for application : " + _applicationName
					+ " exception is ", ex);
			throw ex;
		} catch (Exception e) {
			log.error(() -> "Exception in validateConfigParameters for application : " + _applicationName
					+ " exception is ", e);
			String errorMsg = e.getMessage();
			throw new ConnectorException(errorMsg, e);
		}
		return connectionMap;
	}

	/**
	 * Opens a connection without a schema.
	 * 
	 * @throws GeneralException
	 */
	protected Connection getConnection(Map<String, Object> connectionMap) throws ConnectorException, GeneralException {
		// Delegates with a null schema.
		return getConnection(null, connectionMap);
	}

	/**
	 * This Method is overridden to handle connection exceptions.
	 * 
	 * @throws ConnectorException
	 * @throws GeneralException
	 */

	@Override
	protected Connection getConnection(Schema schema, Map<String, Object> connectionMap)
			throws GeneralException, ConnectorException {
		Connection connection = null;
		try {
			// Copy the "pool." attributes into the connection map without the prefix
			Attributes config = getAttributes();
			if (config != null) {
				Set keySet = config.keySet();
				if (keySet != null) {
					Iterator keySetIterator = keySet.iterator();
					while (keySetIterator.hasNext()) {
						String key = (String) keySetIterator.next();
						if (key.startsWith("pool.")) {
							// Copies every "pool." setting into the caller's map with the prefix
							// stripped, so "pool.X" arrives as "X". This changes the map that was
							// passed in, and a stripped key that matches an existing one such as
							// "url" overwrites the validated value.
							String adjustedKey = key.substring("pool.".length());
							connectionMap.put(adjustedKey, config.get(key));
						}
					}
				}
			}
			connection = JDBCUtil.getConnection(connectionMap);
		} catch (Exception ex) {
			// Any failure to connect goes to the SAP HANA exception handler. If the handler
			// returns instead of throwing, this method returns null.
			_SAPHANAExceptionHandlerService.handleSAPHANAException(ex, null,
					SAPHANAExceptionHandlerService.ExceptionOperationTypes.GETCONNECTION);
		}
		return connection;
	}

	@Override
	public ResourceObject getObject(String objectType, String identity, Map<String, Object> options)
			throws SchemaNotDefinedException, ObjectNotFoundException, ConnectionFailedException, ConnectorException {

		LoggerUtil.setOperation(LoggerUtil.opGetObject);
		Connection connection = null;
		ResourceObject ro = null;
		Map<String, Object> connectionMap = new HashMap<String, Object>();
		// A null object type falls back to "account", the lowercase name of ACCOUNT.
		if (objectType == null)
			objectType = SAPHANAConnector.ObjectType.ACCOUNT.toString().toLowerCase();
		LoggerUtil.setObjectType(objectType);
		Schema schema = null;
		try {
			// An empty identity is rejected before any connection is opened.
			if (Util.isNullOrEmpty(identity)) {
				throw new ObjectNotFoundException(
						"Object " + identity + " not found for Application :" + _applicationName);
			}
			connectionMap = validateConfigParameters();
			connection = getConnection(connectionMap);
			// The schema passed here is always null.
			ro = getObjectInternal(connection, objectType, identity, options, schema);
		} catch (ObjectNotFoundException ex) {
			log.error(() -> "ObjectNotFoundException in getObject method for Application : " + _applicationName, ex);
			throw ex;
		} catch (Exception ex) {
			log.error(() -> "Exception in getObject method for Application : " + _applicationName, ex);
			throw new ConnectorException(ex);
		} finally {
			closeConnection(connection);
		}
		return ro;
	}

	/*
	 * Object types handled by this connector.
	 */
	enum ObjectType {
		UNKNOWN, ACCOUNT, CATALOG_ROLE, REPOSITORY_ROLE
	}
}
