package branobex.connector;
import connector.common.logging.ConnectorLogger;
import java.sql.PreparedStatement;
import java.util.List;
import java.util.Map;
import branobex.connector.saphana.service.SAPHANAExceptionHandlerService;
import branobex.object.ProvisioningPlan;
import branobex.object.ResourceObject;
import connector.common.Util;
import connector.common.logging.ConnectorTracingAspect;
import java.sql.Connection;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Set;
import org.aspectj.lang.JoinPoint;
import org.aspectj.runtime.reflect.Factory;
import branobex.connector.saphana.serviceimpl.SAPHANAExceptionHandlerServiceImpl;
import branobex.connector.util.JDBCUtil;
import branobex.object.Application;
import branobex.object.AttributeDefinition;
import branobex.object.Attributes;
import branobex.object.Schema;
import branobex.tools.GeneralException;
import java.sql.ResultSet;
import branobex.object.ProvisioningResult;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.util.ListIterator;
import branobex.object.ProvisioningPlan.AbstractRequest;
import branobex.object.ProvisioningPlan.AccountRequest;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import branobex.object.ProvisioningPlan.AttributeRequest;
import branobex.object.ProvisioningPlan.Operation;
import java.sql.CallableStatement;
import connector.common.logging.Untraced;
import branobex.tools.Message;
import connector.common.logging.SensitiveTraceReturn;
import java.sql.ResultSetMetaData;
import branobex.object.Filter;
import org.apache.commons.lang.StringUtils;
import java.util.NoSuchElementException;


/**
 * Connector for SAP HANA built on JDBCConnector. It reads accounts, roles, privileges and password
 * policy from the USERS, ROLES, GRANTED_ROLES, GRANTED_PRIVILEGES and M_PASSWORD_POLICY views.
 */
public class SAPHANAConnector extends JDBCConnector {

    enum ObjectType {
    UNKNOWN, ACCOUNT, CATALOG_ROLE, REPOSITORY_ROLE;
  }

    private static final String ATTR_USER = "user";
    private static final String ATTR_URL = "url";
    private static final String ATTR_DRIVER = "driverClass";
    private static final String ATTR_DEPRECATED_GROUP_OBJECT = "group";
    public static final String INVALID_USERNAME_OR_PASSWORD = "10";
    private int currentCount;
    private long totalRecordCount;
    private static final String DELIMITER = ".";
    private static final int DEFAULT_VALUE = -1;
    private Map<String, String> _pwdPolicydetailsMap;
    private List<SAPHANAGroup> _listOfHANAGroups;
    private ResourceObject _currentResourceObject ;
    private ProvisioningPlan.ObjectOperation currentOperationType;
    private static final String ATTR_USERNAME = "USER_NAME";
    private static final String ATTR_ROLE_NAME = "ROLE_NAME";
    private static final String ATTR_PASSWORD = "Password";
    private static final String ATTR_IS_RESTRICTED = "IS_RESTRICTED";
    private static final String ATTR_PWD_MODE = "PasswordMode";
    private static final String ROWCOUNT = "rowcount";
    private static final String VERSION = "VERSION";
    private static final String SYSTEM_ID = "SYSTEM_ID";
    private static final String ATTR_ROLE_SCHEMA_NAME = "ROLE_SCHEMA_NAME";
    private static final String ATTR_ROLEID = "ROLE_ID";
    public static final String SCHEMA_OBJ_TYPE_GRP = "group";
    public static final String CONFIG_ADDITIONAL_ATTRIBUTES = "fetchAdditionalAttributes";
    public static final String ATTR_CATALOG_ROLES = "CATALOG_ROLES";
    public static final String ATTR_FORCE_PWD_CHG_ON_NEXT_LOGON = "FORCE_PWD_CHG_ON_NEXT_LOGON";
    public static final String ATTR_REPOSITORY_ROLES = "REPOSITORY_ROLES";
    public static final String ATTR_GRANTED_ROLES = "GRANTED_ROLES";
    private static final String AUTHENTICATION_TYPE = "AUTHENTICATION_TYPE";
    private static final String IS_PASSWORD_ENABLED = "IS_PASSWORD_ENABLED";
    private static final String IS_KERBEROS_ENABLED = "IS_KERBEROS_ENABLED";
    private static final String IS_SAML_ENABLED = "IS_SAML_ENABLED";
    private static final String IS_X509_ENABLED = "IS_X509_ENABLED";
    private static final String IS_SAP_LOGON_TICKET_ENABLED = "IS_SAP_LOGON_TICKET_ENABLED";
    private static final String IS_SAP_ASSERTION_TICKET_ENABLED = "IS_SAP_ASSERTION_TICKET_ENABLED";
    private static final String PASSWORD_CHANGE_NEEDED = "PASSWORD_CHANGE_NEEDED";
    private static final String ATTR_IS_CLIENT_CONNECT_ENABLED = "IS_CLIENT_CONNECT_ENABLED";
    public static final String OBJECT_TYPE = "OBJECT_TYPE";
    public static final String PRIVILEGE = "PRIVILEGE";
    public static final String APPLICATION_PRIVILEGE = "APPLICATIONPRIVILEGE";
    public static final String SYSTEM_PRIVILEGE = "SYSTEMPRIVILEGE";
    public static final String VALID_FROM = "VALID_FROM";
    public static final String VALID_UNTIL = "VALID_UNTIL";
    private static final String EMAIL_ADDRESS = "EMAIL_ADDRESS";
    private static final String TIME_ZONE = "TIME_ZONE";
    private static final String DISABLE_PASSWORD = "DISABLE_PASSWORD";
    private static final String GENERATE_PASSWORD = "GENERATE_PASSWORD";
    /**
     * The password is produced on the server by selecting from DUMMY, so exactly one row comes
     * back under the GENERATE_PASSWORD column.
     */
    private static final String GENERATE_PASSWORD_QUERY = "SELECT GENERATE_PASSWORD(8) as GENERATE_PASSWORD FROM Dummy";

    private static final String VALID_FROM_DATE_FORMART = "yyyy-mm-dd";
    private static final String SYS_REPO_USER = "_SYS_REPO";
    public static final String CREATOR = "CREATOR";
    public static final String PROPERTY = "PROPERTY";
    /**
     * These are values of the PROPERTY column returned by PASSWD_POLICY_QUERY. The matching
     * setting is read from the VALUE column, named by PROPERTY_VALUE.
     */
    public static final String PWD_LOCK_TIME = "password_lock_time";
    public static final String MAX_INVALID_ATTEMPTS = "maximum_invalid_connect_attempts";
    public static final String PROPERTY_VALUE = "VALUE";
    public static final String FORCE_PWD_CHANGE = "force_first_password_change";
    public static final String TRUE = "TRUE";
    /**
     * The procedure names are qualified with the repository schema, for example
     * "_SYS_REPO.GRANT_ACTIVATED_ROLE". Changing DELIMITER or SYS_REPO_USER changes all four
     * names.
     */
    public static final String GRANT_REPOSITORY_ROLE_PROC = SYS_REPO_USER
            + DELIMITER + "GRANT_ACTIVATED_ROLE";
    public static final String REVOKE_REPOSITORY_ROLE_PROC = SYS_REPO_USER
            + DELIMITER + "REVOKE_ACTIVATED_ROLE";
    public static final String GRANT_APPLICATION_PRIV_PROC = SYS_REPO_USER
            + DELIMITER + "GRANT_APPLICATION_PRIVILEGE";
    public static final String REVOKE_APPLICATION_PRIV_PROC = SYS_REPO_USER
            + DELIMITER + "REVOKE_APPLICATION_PRIVILEGE";

    private static final String USER_STATUS = "USER_STATUS";
    private static final String SSL_URL_ERROR_MESSAGE = "[4321]: only secure connections are allowed";
    private static final String SSL_CERT_ERROR_MESSAGE = "PKIX path building failed: sun.security.provider.certpath.SunCertPathBuilderException: unable to find valid certification path to requested target";
    private static final String TERMINATED_USERS_SQL="terminatedUsersSQL";
    private static final String FUTURE_DATED_USERS_SQL="futureDatedUsersSQL";
    private Map<String, Object> _ruleState;
    /**
     * to_date drops the time part, so comparisons on these expressions work at day granularity.
     */
    private static final String START_DATE_WITHOUT_TIMESTAMP="to_date(VALID_FROM)";
    private static final String END_DATE_WITHOUT_TIMESTAMP="to_date(VALID_UNTIL)";
    private static final String PASSWORD = "Password";
    private static final String KERBEROS = "Kerberos";
    private static final String SAML = "SAML";
    private static final String X509 = "X509";
    private static final String SAP_LOGON_TICKET = "SAP Logon Ticket";
    private static final String SAP_ASSERTION_TICKET = "SAP Assertion Ticket";
    private static final String END_DATE_USER="endDateOnDelete";
    private static final String USE_RESTRICT_ON_DROP="useRestrictOnDrop";
    private static final String MANAGE_TERMINATED_ACCOUNTS="manageTerminatedAccounts";
    private static final String MANAGE_FUTURE_DATED_ACCOUNTS="manageFutureDatedAccounts";
    private static final String CONFIG_NGDBC_JAR_CLASS = "ngdbcJarClass";
    private static final String EFFECTIVE_DATE_FOR_TERMINATED_ACCOUNTS="effectiveDateForTerminatedAccounts";
    private static final String SQL_DATE_PATTERN_FOR_TERMINATED_USER="MM/DD/YYYY";
    /**
     * This Java pattern and SQL_DATE_PATTERN_FOR_TERMINATED_USER describe the same layout. Change
     * both together so a date formatted here still parses in the terminated-count query.
     */
    private static final String SIMPLE_DATE_FORMAT="MM/dd/yyyy";
    private static final String SYSTEM_DATE="SYSTEM_DATE";
    private static final String IS_SAFE="IS_SAFE";
    private SAPHANAExceptionHandlerService _SAPHANAExceptionHandlerService;
    public static final String SQL_INJECTION_SAFE="1";
    private String _effectiveDateForTerminatedAccounts;
    private Map<String, String> queryMap;
    private static final String DELAY_FOR_TIMESTAMP = "30";
    /**
     * The database escapes the bound value, and the result is read back under the alias
     * ESCAPED_INPUT_SEQUENCE. The alias and the constant on the next line must stay identical.
     */
    private static final String QUERY_TO_ESCAPE_DOUBLE_QUOTES = "SELECT ESCAPE_DOUBLE_QUOTES(?) \"ESCAPED_INPUT_SEQUENCE\" FROM DUMMY;";
    private static final String ESCAPED_INPUT_SEQUENCE = "ESCAPED_INPUT_SEQUENCE";
    /**
     * Checks a name against system privileges only. An application privilege of the same name
     * finds no row.
     */
    private static final String PRIVILEGE_VALIDATION_QUERY = "select NAME from PRIVILEGES where NAME = ? AND TYPE = 'SYSTEMPRIVILEGE';";
    private List<String> _finalColumnNames;
    private List<String> _columnList;
    private static final String ATTR_SYSTEM_PRIVILEGES = "SYSTEM_PRIVILEGES";
    private static final String ATTR_APPLICATION_PRIVILEGES = "APPLICATION_PRIVILEGES";
    public static final String CHUNK_SIZE_TO_FETCH = "chunkToFetch";

    /**
     * A user counts as active when VALID_FROM has passed and VALID_UNTIL is NULL or not yet
     * passed. The two combined counts below reuse this same condition.
     */
    private static final String ACCOUNT_COUNT_QUERY = "SELECT COUNT(*) AS ROWCOUNT FROM USERS WHERE (valid_from <= current_timestamp AND (valid_until >= current_timestamp OR valid_until IS NULL)) ";
    /**
     * Counts active accounts plus accounts that expired after the bound date and before now. The
     * single parameter must be a date string in MM/DD/YYYY, the layout in
     * SQL_DATE_PATTERN_FOR_TERMINATED_USER.
     */
    private static final String ACCOUNT_COUNT_QUERY_WITH_TERMINATED_RECORDS = "SELECT (SELECT COUNT(*) AS ROWCOUNT FROM USERS WHERE (valid_from <= current_timestamp AND (valid_until >= current_timestamp OR valid_until IS NULL)) ) + (SELECT COUNT(*) FROM USERS WHERE valid_until > TO_TIMESTAMP(TO_DATE(?, 'MM/DD/YYYY')) AND valid_until < current_timestamp) AS ROWCOUNT FROM dummy";
    /**
     * Counts active accounts plus accounts whose VALID_FROM is still ahead and that have not
     * expired. USER_QUERY is also declared on this line, after the semicolon.
     */
    private static final String ACCOUNT_COUNT_QUERY_WITH_FUTURE_DATED_RECORDS = "SELECT (SELECT COUNT(*) AS ROWCOUNT FROM USERS WHERE (valid_from <= current_timestamp AND (valid_until >= current_timestamp \nOR valid_until IS NULL)) ) + (SELECT COUNT(*) FROM USERS WHERE valid_from > current_timestamp and (valid_until > current_timestamp or valid_until is NULL)) AS ROWCOUNT \nFROM dummy";	    private static final String USER_QUERY = "select * from users where 1<>1";
    /**
     * When several rows share a user name, the most recently created USER_ID comes first.
     */
    private static final String USER_ID_QUERY = "select user_id from users where user_name = ? order by create_time desc ";
    /**
     * The condition 1<>1 matches no row, so this query yields only the USERS column layout.
     * ROLE_DATA_QUERY does the same for ROLES.
     */
    private static final String ROLE_DATA_QUERY = "select * from roles where 1<>1";
    private static final String ROLE_QUERY = "select ROLE_ID, CREATOR, ROLE_NAME from ROLES where ROLE_NAME in (select ROLE_NAME from SYS.GRANTED_ROLES where GRANTEE = ?)";
    private static final String CATALOG_ROLE_QUERY_WITH_SCHEMA = "select ROLE_ID, CREATOR, ROLE_NAME, ROLE_SCHEMA_NAME from ROLES where ROLE_NAME in (select ROLE_NAME from SYS.GRANTED_ROLES where GRANTEE = ? and GRANTEE_SCHEMA_NAME = ?)";
    /**
     * GRANTEE_SCHEMA_NAME = ? never matches a NULL schema in SQL, so roles granted without a
     * schema need this separate IS NULL form instead of binding null into the query above.
     */
    private static final String CATALOG_ROLE_QUERY_WITHOUT_SCHEMA = "select ROLE_ID, CREATOR, ROLE_NAME, ROLE_SCHEMA_NAME from ROLES where ROLE_NAME in (select ROLE_NAME from SYS.GRANTED_ROLES where GRANTEE = ? and GRANTEE_SCHEMA_NAME IS NULL)";

    private static final String PASSWD_POLICY_QUERY = "select property, value from m_password_policy";

    /**
     * Only application and system privileges are fetched. Object privileges granted to the user
     * are excluded by the OBJECT_TYPE filter.
     */
    private static final String PRIVILEGE_QUERY = "select OBJECT_TYPE, PRIVILEGE from SYS.GRANTED_PRIVILEGES  where GRANTEE = ? and (OBJECT_TYPE ='APPLICATIONPRIVILEGE' or OBJECT_TYPE ='SYSTEMPRIVILEGE')";

    // Matches granted roles by "name;;schema", with 'default' standing in for a missing schema
    private static final String ACCOUNT_ROLE_QUERY = "select ROLE_ID, CREATOR, ROLE_NAME, ROLE_SCHEMA_NAME from ROLES where ((ROLE_NAME || ';;') || IFNULL (ROLE_SCHEMA_NAME, 'default')) in (select ((ROLE_NAME || ';;') || IFNULL (ROLE_SCHEMA_NAME, 'default')) from SYS.GRANTED_ROLES where GRANTEE = ?) ";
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
	
	/**
	 * Internal call to getObject
	 * @param connection The connection to the target.
	 * @param objectType The type of object to retrieve: account, catalog role or repository role.
	 * @param identity The identity of the object to retrieve.
	 * @param options Various options for the get
	 * @param schema Ignored; the schema is looked up from the object type
	 * @return The ResourceObject returned by this request.
	 * @throws ObjectNotFoundException
	 * @throws ConnectorException
	 */
	private ResourceObject getObjectInternal(
			Connection connection,
			String objectType, 
			String identity,
			Map<String, Object> options,
			Schema schema) throws ObjectNotFoundException, ConnectorException {
	
		ResourceObject resObj = null;
		ResultSet result = null;
		
		// The schema argument is always replaced by the lookup for the object type, so callers may
		// pass null.
		schema = getSchema(objectType);
		// Cleared first so that a failed lookup does not leave the column list of an earlier
		// object behind.
		_columnList = null;
		
		// objectType must not be null. Any type other than account or catalog role falls through
		// to the repository role branch.
		try {
			// ACCOUNT
			if (objectType.toString().equalsIgnoreCase(ObjectType.ACCOUNT.toString())){
				// set the objectType in mdc log
				_currObjType = ObjectType.ACCOUNT;
				
				// get the password policy details
				String query = "select property, value from m_password_policy";
				// Only account lookups read the password policy.
				getPasswordPolicyDetails(connection, query);
				
				//prepared statements
				initializePreparedStatements(connection, schema, null, options);
			}
			// CATALOG_ROLE
			else if(objectType.toString().equalsIgnoreCase(ObjectType.CATALOG_ROLE.toString())){
				// set the objectType in mdc log
				_currObjType = ObjectType.CATALOG_ROLE;
				
				//prepared statements
				initializePreparedStatements(connection, schema, null, options);
			}
			else {
				// REPOSITORY_ROLE
				// set the objectType in mdc log
				_currObjType = ObjectType.REPOSITORY_ROLE;
				
				//prepared statements
				initializePreparedStatements(connection, schema, null, options);
			}
			
			// set the identity for aggregation
			_aggregatePreparedStatement.setString(1, identity);
			
			// The identity bound at index 1 limits the query to that one object.
			result = executeStatement(_aggregatePreparedStatement, true);
			
			_columnList = getColumnNamesAndLabels(result);
			
			// Each lookup starts with empty rule state.
			_ruleState = new HashMap<String, Object>();
			
			// check if any record is returned for aggregation (true) or else (false)
			if(result.next()){
				//populate all the required parameters
				resObj = buildObject(connection, schema, result);
			}
			else{
				// An empty result means the identity does not exist on the target.
				throw new ObjectNotFoundException("Object not found " + identity + " for Application : " + _applicationName);
			}
		} 
		catch (ObjectNotFoundException e) {
			// Rethrown unwrapped so callers can tell a missing object apart from other failures,
			// which are wrapped below.
			throw e;
		} 
		catch (Exception e) {
			throw new ConnectorException(e);
		}
		finally {
			// All statements are closed after every call, so initializePreparedStatements must
			// prepare them again on each lookup.
			_lastEntityName = 0;
			closeResult(result);
			closeStatement(_aggregatePreparedStatement);
			closeStatement(_rolePreparedStatement);
			closeStatement(_rolePreparedStatementWithSchema);
			closeStatement(_rolePreparedStatementWithoutSchema);
			closeStatement(_privilegePreparedStatement);
		}

		return resObj;
	}

	/**
	 * The logic which is executed when provisioning quick links are run by users.
	 * The class provisions the requested operations.
	 * 
	 * @return The status of the provisioning operations performed by this logic
	 * @throws GeneralException
	 */
	@SuppressWarnings("deprecation")
	@Override
	public ProvisioningResult provision(ProvisioningPlan plan) throws GeneralException {
		// Each request in the plan gets its own result. The returned result gathers the errors of
		// all requests: it is failed when a request failed, retry when every failure may be
		// retried, else committed. A null plan returns it empty.
		ProvisioningResult result = new ProvisioningResult();
		if (plan != null) {
			try {
				List<ProvisioningPlan.AbstractRequest> absReqList = plan.getAllRequests();
				if (Util.size(absReqList) > 0) {
					for (ProvisioningPlan.AbstractRequest objectReq : absReqList) {
						String actualError = null;
						ProvisioningResult requestResult = new ProvisioningResult();
						try {
							// A failing request records its error and retry hint, then the loop
							// moves on to the next request.
							handleObjectRequest(objectReq);
						} catch (Exception e) {
							log.error(() -> "Exception occured in provision method while handling Object Request for Application " + _applicationName, e);
							actualError = e.getMessage();
							requestResult.addError(actualError);
							requestResult.setStatus(ProvisioningResult.STATUS_FAILED);
							shouldRetry(e, null, requestResult);
							result.addError(actualError);
							if (!result.isFailed()) {
								result.setStatus(requestResult.getStatus());
							}
							objectReq.setResult(requestResult);
							continue;
						}
						
						// check for success only if actual error is null
						if (Util.isNullOrEmpty(actualError)) {
							// set the status to committed
							requestResult.setStatus("committed");
							if (Util.isEmpty(result.getErrors())) {
								result.setStatus("committed");
							}
							
							// read back the object only if the operation is not delete
							if(!objectReq.getOp().equals(ProvisioningPlan.ObjectOperation.Delete)){
								// read back the object
								String strObjectType = ObjectType.ACCOUNT.toString().toLowerCase();
								// The object is always read back as an account, because only
								// accounts can be provisioned.
								requestResult.setObject(this.getObject(strObjectType, objectReq.getNativeIdentity(), null));
							}
						}
						objectReq.setResult(requestResult);
					}
				}
			}
			catch(Exception e) {
				// Reached only for failures outside the per-request handler, such as in
				// getAllRequests or the read-back. The plan is marked failed and the exception is
				// rethrown.
				log.error(() -> "Exception occured in provision method while handling Object Request for Application " + _applicationName, e);
				result.addError(e.getMessage());
				result.setStatus("failed");
				throw new GeneralException(e);
			} finally {
				// Cleared so that the next plan does not see the object read for this one.
				_currentResourceObject = null;
			}
		}

		return result;
	}

	/**
	 * Handle a particular Object request. This will route the request to the
	 * correct function.
	 * 
	 * @param objectReq
	 * @throws ObjectNotFoundException
	 * @throws Exception
	 */
	private void handleObjectRequest(ProvisioningPlan.AbstractRequest objectReq)
			throws ObjectNotFoundException, Exception {
		ProvisioningPlan.ObjectOperation objOp = objectReq.getOp();
		String objectType = objectReq.getType();
		String userId = objectReq.getNativeIdentity();
		String userName = null;
		Connection connection = null;
		
		try {
			// A request without a type is treated as an account.
			if (objectType == null)
				objectType = ObjectType.ACCOUNT.toString().toLowerCase();
			
			if (!objectType.equalsIgnoreCase(ObjectType.ACCOUNT.toString())) {
				throw new ConnectorException("Group Provisioning operations are not supported for SAP HANA Connector");
			}

			// set the objectType in mdc log
			_currObjType = ObjectType.ACCOUNT;
			log.debug(() -> "Explicitly setting objectType in mdc log from handleObjectRequest api " + _currObjType.toString());
			// Set before connecting so that every later log line carries the object type.
			LoggerUtil.setObjectType(_currObjType.toString());
			
			Map<String,Object> connectionMap = new HashMap<String,Object>();
			connectionMap = validateConfigParameters();
			connection = getConnection(connectionMap);
			
			// Get the current username and id; a Create must not see the object of an earlier request
			_currentResourceObject = null;
			if (!objOp.equals(ProvisioningPlan.ObjectOperation.Create)){
				// Every operation except Create reads the existing object first, so a missing user
				// fails here. For Create, userName stays null.
				_currentResourceObject = getObjectInternal(connection, objectType, userId, null, null);
				if (_currentResourceObject != null) {
					userName = Util.otos(_currentResourceObject.get("USER_NAME"));
				}
			}
	
			// Effectively final copy, needed because userName is used inside the logging lambdas.
			String userNameToLog = userName;
			
			// Based on the option present in AbstractRequest provision
			// the request
			switch (objOp) {
			case Create:
				log.info(() -> "Request for Create operation for application " + _applicationName);
				currentOperationType = ProvisioningPlan.ObjectOperation.Create;
				create(objectReq, connection);
				break;
			
			case Modify:
				log.info(() -> "Request for Modify operation for user: " + userNameToLog + " for application " + _applicationName);
				currentOperationType = ProvisioningPlan.ObjectOperation.Modify;
				modify(objectReq, connection, userName, userId);
				break;
			
			case Disable:
				log.info(() -> "Request for Disable operation for user: " + userNameToLog + " for application " + _applicationName);
				currentOperationType = ProvisioningPlan.ObjectOperation.Disable;
				disable(objectReq, connection, userName, userId);
				break;
			
			case Enable:
				log.info(() -> "Request for Enable operation for user: " + userNameToLog + " for application " + _applicationName);
				currentOperationType = ProvisioningPlan.ObjectOperation.Enable;
				enable(objectReq, connection, userName, userId);
				break;
			
			// Delete and Unlock leave currentOperationType at its previous value.
			case Delete:
				log.info(() -> "Request for Delete operation for user: " + userNameToLog + " for application " + _applicationName);
				delete(objectReq, connection, userName, userId);
				break;
			
			case Unlock:
				log.info(() -> "Request for Unlock operation for user: " + userNameToLog + " for application " + _applicationName);
				unlock(objectReq, connection, userName);
				break;
			
			// Any other operation is ignored without an error.
			default:
				break;
			}
		} catch (ObjectNotFoundException e) {
			// A missing object is reported again with a message meant for the requester.
			log.error(() -> "ObjectNotFoundException in handleObjectRequest method for User with ID " + userId + " for Application : " + _applicationName, e);
			throw new ObjectNotFoundException("The request could not be executed as user ID " + userId + 
			" is either inactive, end-dated or does not exist.");
		} catch (Exception e) {
			log.error(() -> "Exception in handleObjectRequest method for Application " + _applicationName, e);
			throw e;
		} finally {
			closeConnection(connection);
		}
	}

	private String getUserIDFromName(Connection connection, String userName) throws ConnectorException{
		PreparedStatement stmt = null;
		ResultSet result = null;
		String userId = null;

		try {
			// Sorting by create_time descending means the newest user wins when several rows share
			// the name.
			stmt = connection.prepareStatement("select user_id from users where user_name = ? order by create_time desc ");
			stmt.setString(1, userName);

			result = executeStatement(stmt, true);

			if (result.next()) {
				userId = result.getString(1);
			} else {
				// This is caught below and wrapped in a ConnectorException like every other
				// failure.
				throw new ObjectNotFoundException("Object " + userName + " not found for Application :" + _applicationName);
			}

		} catch (Exception e) {
			log.error(() -> "Exception in getUserIDFromName method for Application : " + _applicationName, e);
			throw new ConnectorException(e);
		} finally {
			closeStatement(stmt);
			closeResult(result);
		}
		return userId;
	}

    /**
     * Enable users in SAP HANA
     *
     * @param req         Account request
     * @param con         Database connection
     * @param accIdenName
     * @param accIdentity
     * @throws SQLException
     * @throws ConnectorException
     */
    public void enable(final ProvisioningPlan.AbstractRequest req, final Connection con, final String accIdenName, final String accIdentity) throws SQLException, ConnectorException, java.text.ParseException {
        LoggerUtil.setOperation(LoggerUtil.opEnable);
        LoggerUtil.setNativeIdentity(accIdenName);
        final ProvisioningPlan.AccountRequest accReq = (ProvisioningPlan.AccountRequest) req;
        final List<ProvisioningPlan.AttributeRequest> attrReqToProv = accReq.getAttributeRequests();
        boolean isSuccess = false;
        // With neither terminated nor future-dated handling configured, only the activation flag
        // changes and the validity dates are not read.
        if (!_manageTerminatedAccounts && !manageFutureDatedAccounts) {
            final StringBuilder sql = new StringBuilder();
            sql.append("ALTER USER ");
            sql.append(toUserIdentifier(accIdenName));
            sql.append(" ACTIVATE");
            executeQuery(con, sql.toString());
            isSuccess = true;
        } else {
            final Map<String, String> userCurrentStatusMap = getUserCurrentStatus(con, accIdenName);
            // A null map means no USERS row matched, so the name is reported as invalid before any
            // ALTER runs.
            if (userCurrentStatusMap == null) throw new ConnectorException("Invalid user name: " + accIdenName);

            String validFrom = userCurrentStatusMap.get("VALID_FROM");
            if (validFrom != null) {
                validateValidFromWithFutureDate(con, validFrom);
            }

            final String userStatus = userCurrentStatusMap.get("USER_DEACTIVATED");
            final String validTill = userCurrentStatusMap.get("VALID_UNTIL");
            // Timestamp.valueOf throws IllegalArgumentException on text not in yyyy-[m]m-[d]d
            // hh:mm:ss[.f...] form.
            final Timestamp validTillDate = validTill == null ? null : Timestamp.valueOf(validTill);

            final Timestamp currSysTimeStamp = getDBServerCurrentTimestamp(con);
            final StringBuilder userEnableQuery = new StringBuilder();
            userEnableQuery.append("ALTER USER ");
            userEnableQuery.append(toUserIdentifier(accIdenName));

            // ACTIVATE runs as its own statement before the validity change, and only when the
            // stored flag reads as deactivated.
            if (Util.atob(userStatus)) {
                String activationQuery = userEnableQuery.toString() + " ACTIVATE ";
                log.debug(() -> "Query for activating for user '" + accIdenName + "'");
                executeQuery(con, activationQuery);
                isSuccess = true;
            }
            // If the end date is still in the future it is kept and only the start moves to NOW. A
            // missing or past end date is also reset to FOREVER, so the account does not stay
            // expired.
            if (validTillDate != null && validTillDate.after(currSysTimeStamp)) {
                userEnableQuery.append(" VALID FROM");
                userEnableQuery.append(" NOW");
                log.debug(() -> "Query for updating valid from for user '" + accIdenName + "'");
                executeQuery(con, userEnableQuery.toString());
                isSuccess = true;
            } else {
                userEnableQuery.append(" VALID FROM");
                userEnableQuery.append(" NOW");
                userEnableQuery.append(" UNTIL");
                userEnableQuery.append(" FOREVER");
                log.debug(() -> "Query for updating valid from and valid till dates for user '" + accIdenName + "'");
                executeQuery(con, userEnableQuery.toString());
                isSuccess = true;
            }
        }
        if (Util.size(attrReqToProv) > 0) {
            handleAttributeRequestAccount(con, attrReqToProv.listIterator(), req, accIdenName, accIdentity, true);
        }
        if (isSuccess) log.info(() -> "User " + accIdenName + " Enabled Successfully");
        if (Util.size(attrReqToProv) > 0) {
            log.warn(() -> " Modify Operations are currently not supported ");
        }
    }

	/**
	 * Returns the user name as an SQL identifier. Simple names and names that are already
	 * delimited are kept as they are, all other names are delimited with double quotes.
	 * @param userName : user name / login name of account on application
	 * @return identifier to use in the statement
	 */
	private static String toUserIdentifier(String userName)
	{
		// Plain names of a letter or underscore followed by letters, digits, _, # or $ are used
		// unchanged, so their case is not preserved by quoting. A null name is returned as it is.
		if (userName == null || userName.matches("[A-Za-z_][A-Za-z0-9_#$]*"))
		{
			return userName;
		}
		// A name already in double quotes is kept only if every inner quote is doubled. For
		// example "a""b" is kept, while "a"b" falls through and is quoted again.
		if (userName.length() > 1 && userName.startsWith("\"") && userName.endsWith("\"")
				&& userName.substring(1, userName.length() - 1).replace("\"\"", "").indexOf('"') < 0)
		{
			return userName;
		}
		// Embedded quotes are doubled before wrapping, so a"b becomes "a""b" and stays one
		// identifier.
		return "\"" + userName.replace("\"", "\"\"") + "\"";
	}

    private void executeQuery(Connection connection, String query) throws ConnectorException, SQLException {
        PreparedStatement stmt = null;
        try {
            log.debug(() -> "Executing query '" + query);
            stmt = connection.prepareStatement(query);
            executeStatement(stmt, false);
        } finally {
            // The statement is closed even when preparing or executing it throws.
            closeStatement(stmt);
        }
    }

    /**
     * provides current time stamp for DB server
     *
     * @param connection Database connection
     * @return currentTimestamp for database
     * @throws ConnectorException
     */
    private Timestamp getDBServerCurrentTimestamp(Connection connection) throws ConnectorException {
        HashMap<String, Object> columnsToFetchTimeStamp = new HashMap<String, Object>();
        // Adding zero seconds leaves the server's current time unchanged. The expression text is
        // both the column fetched and the map key the result is read back from at the end.
        String columnToGet = "ADD_SECONDS(current_timestamp, 0)";
        columnsToFetchTimeStamp.put(columnToGet, null);
        try {
            getDataFromSQLFunction(connection, columnsToFetchTimeStamp);
        } catch (Exception e) {
            throw new ConnectorException(e);
        }
        // The validity comparisons in enable and disable use this server time, not the local JVM
        // clock.
        return (Timestamp) columnsToFetchTimeStamp.get(columnToGet);

    }

    /**
     * provides current user status
     *
     * @param connection Database connection
     * @param userName   name of user required to fetch status
     * @return current status of User
     * @throws SQLException
     * @throws ConnectorException
     */
    private Map<String, String> getUserCurrentStatus(Connection connection, final String userName) throws SQLException, ConnectorException {
        PreparedStatement stmt = null;
        ResultSet resultSet = null;
        try {
            // The name is bound as a parameter here, and only the first matching row is read.
            String query = "Select VALID_FROM,VALID_UNTIL,USER_DEACTIVATED from USERS WHERE USER_NAME=?";
            stmt = connection.prepareStatement(query);
            stmt.setString(1, userName);
            resultSet = executeStatement(stmt, true);
            Map<String, String> userStatusMap = null;
            // Returns null rather than an empty map when the user does not exist.
            if (resultSet.next()) {
                userStatusMap = new HashMap<String, String>();
                userStatusMap.put("USER_DEACTIVATED", resultSet.getString("USER_DEACTIVATED"));
                userStatusMap.put("VALID_FROM", resultSet.getString("VALID_FROM"));
                userStatusMap.put("VALID_UNTIL", resultSet.getString("VALID_UNTIL"));
            }
            return userStatusMap;
        } finally {
            closeStatement(stmt);
            closeResult(resultSet);
        }
    }

    /**
     * This method is used to perform disable operation
     *
     * @param req         Request
     * @param con         database connection
     * @param accIdenName
     * @param accIdentity
     * @throws SQLException
     * @throws ConnectorException
     */
    public void disable(final ProvisioningPlan.AbstractRequest req, final Connection con, final String accIdenName, final String accIdentity) throws SQLException, ConnectorException {
        LoggerUtil.setOperation(LoggerUtil.opDisable);
        LoggerUtil.setNativeIdentity(accIdenName);
        final ProvisioningPlan.AccountRequest accReq = (ProvisioningPlan.AccountRequest) req;
        final List<ProvisioningPlan.AttributeRequest> attrReqToProv = accReq.getAttributeRequests();
        boolean isSuccess = false;
        // With neither handling mode configured, only the deactivation flag changes and the
        // validity dates are left as they are.
        if (!_manageTerminatedAccounts && !manageFutureDatedAccounts) {
            final StringBuilder sql = new StringBuilder();
            sql.append("ALTER USER ");
            sql.append(toUserIdentifier(accIdenName));
            sql.append(" DEACTIVATE");
            executeQuery(con, sql.toString());
            isSuccess = true;
        } else {
            final Map<String, String> userCurrentStatusMap = getUserCurrentStatus(con, accIdenName);
            if (userCurrentStatusMap == null) throw new ConnectorException("Invalid user name: " + accIdenName);
            final String userStatus = userCurrentStatusMap.get("USER_DEACTIVATED");

            final String validTill = userCurrentStatusMap.get("VALID_UNTIL");
            // Unlike enable, VALID_FROM is parsed without a null check, so the USERS row must
            // carry a VALID_FROM in a form Timestamp.valueOf accepts.
            final Timestamp validFromDate = Timestamp.valueOf(userCurrentStatusMap.get("VALID_FROM"));
            final Timestamp validTillDate = validTill == null ? null : Timestamp.valueOf(validTill);

            final Timestamp currSysTimeStamp = getDBServerCurrentTimestamp(con);
            final StringBuilder userDisableQuery = new StringBuilder();
            userDisableQuery.append("ALTER USER ");
            userDisableQuery.append(toUserIdentifier(accIdenName));
            // DEACTIVATE is issued only when the stored flag does not already read as deactivated.
            if (!Util.atob(userStatus)) {
                String disableQuery = userDisableQuery.toString() + " DEACTIVATE ";
                log.debug(() -> "Executing query for deactivating for user '" + accIdenName + "'");
                executeQuery(con, disableQuery);
                isSuccess = true;
            }
            // The end date is only moved when the user has none, or the current time lies strictly
            // inside the validity window. An account whose window has already closed or not yet
            // opened keeps its dates.
            if (validTillDate == null || (validTillDate.after(currSysTimeStamp) && validFromDate.before(currSysTimeStamp))) {
                userDisableQuery.append(" VALID UNTIL '");
                // The new end is the server time plus 30000 ms. For example, 2000-01-01 10:00:00.0
                // becomes '2000-01-01 10:00:30.0' in Timestamp.toString form.
                final Timestamp newValidTillTimestamp = new Timestamp(currSysTimeStamp.getTime() + 30000L);
                userDisableQuery.append(newValidTillTimestamp.toString());
                userDisableQuery.append("'");
                log.debug(() -> "Query for updating valid till date for user '" + accIdenName + "'");
                executeQuery(con, userDisableQuery.toString());
            }
        }
        if (Util.size(attrReqToProv) > 0) {
            handleAttributeRequestAccount(con, attrReqToProv.listIterator(), req, accIdenName, accIdentity, true);
        }

        if (isSuccess) log.info(() -> "User " + accIdenName + " Disabled Successfully");
        if (Util.size(attrReqToProv) > 0) {
            log.warn(() -> " Modify Operations are currently not supported ");
        }

    }

    /**
     * Unlocks user in SAP HANA
     *
     * @param req            Request
     * @param con            database connection
     * @param nativeIdentity
     * @throws Exception
     */
    public void unlock(final ProvisioningPlan.AbstractRequest req, final Connection con, final String nativeIdentity) throws Exception {
        LoggerUtil.setOperation(LoggerUtil.opUnlock);
        LoggerUtil.setNativeIdentity(nativeIdentity);
        final List<String> errorList = new ArrayList<String>();
        // The unlock runs before the request is cast, so its failures propagate directly and are
        // not collected into errorList.
        unlockAccount(con, nativeIdentity);
        final ProvisioningPlan.AccountRequest accReq = (ProvisioningPlan.AccountRequest) req;
        final List<ProvisioningPlan.AttributeRequest> attrReqToProv = accReq.getAttributeRequests();
        try {
            if (Util.size(attrReqToProv) > 0)
                log.warn(() -> " Modify Operations are currently not supported ");
        } catch (final Exception e) {
            log.error(() -> "Exception occured in unlock method, while modifying user " + nativeIdentity + " for Application : " + _applicationName, e);
            errorList.add(e.getMessage());
        }
        // Collected messages are thrown together as one comma-separated exception.
        if (Util.size(errorList) > 0) {
            final String errorCsvList = Util.listToCsv(errorList);
            throw new Exception(errorCsvList);
        }
    }
	private String _applicationName = "";
	
	
	/***
	 * Unlock the user 
	 * ALTER USER <user name> RESET CONNECT ATTEMPTS
	 * @param connection : SQL connection to application 
	 * @param userName : user name / login name of account on application
	 * @return void
	 * @throws Exception
	 */
	
	private void unlockAccount(Connection connection , String userName) throws Exception
	{
		PreparedStatement stmt = null;
		StringBuilder sql = new StringBuilder ();

		sql.append("ALTER USER ");
		sql.append(toUserIdentifier(userName));
		sql.append(" RESET CONNECT ATTEMPTS");

		try
		{
			stmt = connection.prepareStatement(sql.toString());
			executeStatement(stmt , false);
		}
		catch (Exception e)
		{
			log.error(()-> { return "Exception while unlocking user " +userName +" for Application : "
					+ _applicationName ; },e);
			throw new ConnectorException(e);
		}
		finally
		{
			closeStatement(stmt);
		}
	}
	
	
	/**
	 * In case of hard delete - 
	 * DROP USER <user name>, or DROP USER <user name> CASCADE when useRestrictOnDrop is false.
	 * 
	 * In case of soft delete (validity end date set 30 seconds after the current database time) -
	 * ALTER USER <user name> VALID UNTIL '<timestamp>'
	 * 
	 * @param req : AbstractRequest object
	 * @param connection : SQL connection to application 
	 * @param userName : user name / login name of account on application
	 * @return void
	 * @throws Exception
	 */
	public void delete(AbstractRequest req,Connection connection , String userName, String userID)
			throws Exception
	{

		LoggerUtil.setOperation(LoggerUtil.opDelete);
		LoggerUtil.setNativeIdentity(userName);

		PreparedStatement stmt = null;
		Timestamp currSysTimeStamp = null;
		HashMap <String , Object> columnsToFetch = new HashMap<String , Object> ();
		//The user is considered disabled from current time + 30 sec.
		String columnToGet = "ADD_SECONDS(current_timestamp, 30)";
		columnsToFetch.put(columnToGet , null);

		getDataFromSQLFunction(connection , columnsToFetch);
		if (!Util.isEmpty(columnsToFetch))
		{
			currSysTimeStamp = (Timestamp)columnsToFetch.get(columnToGet);

		}

		StringBuilder sql = new StringBuilder ();
		// Both settings default to true when they are not configured, so an unconfigured
		// application end-dates the account instead of dropping it.
		boolean endDateUser = getAttribute("endDateOnDelete") == null ? true : getBooleanAttribute("endDateOnDelete");
		boolean useRestrictOnDrop = getAttribute("useRestrictOnDrop") == null ? true : getBooleanAttribute("useRestrictOnDrop");
		if(endDateUser)
		{
			sql.append("ALTER USER ");
			sql.append(toUserIdentifier(userName));
			sql.append(" VALID UNTIL ");
			sql.append("'");
			sql.append(currSysTimeStamp);
			sql.append("'");

		}
		else
		{
			sql.append("DROP USER ");
			sql.append(toUserIdentifier(userName));
			// CASCADE is added only when useRestrictOnDrop is explicitly false.
			if(!useRestrictOnDrop)
			{
				sql.append(" CASCADE");
			}

		}
		try
		{

			//Adding the debug statement to check the query
			log.debug(() -> { return "Query used for deleting user "+userName+":"+sql.toString(); });

			stmt = connection.prepareStatement(sql.toString());
			executeStatement(stmt , false);
			log.info(() -> { return "Delete operation successfull for user "+userName; });

		}
		catch (Exception e)
		{
			log.error(()-> { return "Exception while deleting user " +userName +" for Application : "
					+ _applicationName + " Exception is "; },e);
			// The original exception is rethrown here, whereas unlockAccount and changePassword
			// wrap theirs in ConnectorException.
			throw e;
		}
		finally
		{
			closeStatement(stmt);
		}
	}

	/**
	 * Evaluates the given SQL expressions with a single select from dummy and stores each result
	 * as the value of its expression in the map.
	 * @param connection : SQL connection to application 
	 * @param columnsToFetch : SQL expressions to evaluate, filled with their results
	 * @throws Exception
	 */
	private void getDataFromSQLFunction(Connection connection , HashMap<String , Object> columnsToFetch) throws Exception
	{
		PreparedStatement stmt = null;
		ResultSet result = null;
		StringBuffer finalColumnNames = new StringBuffer();
		Set<String> columnsToQuery = columnsToFetch.keySet();
		Iterator<String> iterator = columnsToQuery.iterator();
		while (iterator.hasNext())
		{
			finalColumnNames.append(iterator.next());
			finalColumnNames.append(",");
		}
		//Remove the trailing comma
		int lastCharIndex = finalColumnNames.length() - 1;
		finalColumnNames.deleteCharAt(lastCharIndex);
		try
		{
			String query = "select " + finalColumnNames + " from dummy";
			int columnCount = 0;
			stmt = connection.prepareStatement(query);
			result = executeStatement(stmt , true);
			// If dummy returns no row, every value in the map stays null.
			if (result.next())
			{
				// Result columns are read in the same key order the select list was built in. put
				// only replaces values of existing keys, so that order does not change during this
				// loop.
				Iterator<String> columnIterator = columnsToQuery.iterator();
				while (columnIterator.hasNext())
				{
					columnCount++;
					String nextColumn = columnIterator.next();
					// JDBC column indexes are one-based, so the counter is incremented before it
					// is used.
					columnsToFetch.put(nextColumn , result.getObject(columnCount));
				}
			}
		}
		catch (Exception e)
		{
			log.error(()-> { return "Exception in getDataFromSQLFunction method for Application : "
					+ _applicationName + " Exception is "; },e);
			throw e;
		}
		finally
		{
			closeStatement(stmt);
			closeResult(result);
		}
	}

	/**
	 * Applies the attribute requests of an account request to an existing account.
	 * @param req : AbstractRequest object
	 * @param connection : SQL connection to application 
	 * @param userName : user name / login name of account on application
	 * @param userId : user name / login name of account on application
	 * @return void
	 * @throws ConnectorException
	 */
	public void modify(AbstractRequest req, Connection connection , String userName, String userId) throws SQLException, ConnectorException
	{
		LoggerUtil.setOperation(LoggerUtil.opModify);
		LoggerUtil.setNativeIdentity(userName);
		
		AccountRequest accReq;
		List attrReqToProv ;
		ListIterator itrProvList = null;

		// Requests that are not account requests are ignored without error.
		if(req.isAccountRequest())
		{
			accReq = (AccountRequest)req;
			attrReqToProv = accReq.getAttributeRequests();
			if (Util.size(attrReqToProv) > 0)
			{
				itrProvList = attrReqToProv.listIterator();
				// true marks this as a modify of an existing account identified by userName and
				// userId.
				handleAttributeRequestAccount(connection , itrProvList, req , userName , userId , true);
			}
			else 
			{
            	String errorMsg = "Account request for Modify operation is empty";
            	log.error(()-> { return errorMsg; });
				throw new ConnectorException(errorMsg);
			}
		}
	}
	
	/**
	 * 
	 * @param password : Password of user
	 * @param userName : user name / login name of account on application
	 * @param connection : SQL connection to application 
	 * @param isPreExpire : set the password to initial mode.
	 * @throws ConnectorException
	 * @throws SQLException
	 */
	public void changePassword(String password , String userName , Connection connection ,boolean isPreExpire) throws ConnectorException, SQLException
	{
		try
		{
			LoggerUtil.setOperation(LoggerUtil.opChangePassword);
			// In this branch _currentResourceObject must be set. A null object fails on get and is
			// reported as a ConnectorException.
			if(isPreExpire)
			{
				log.info(() -> { return "Request by Administrator for change password operation for user "+userName+" for application "+_applicationName; });

				/*
				 * Set the password in initial mode, force a password change on next logon,
				 * then unlock the account if it is locked.
				 */
				setPasswordInitialMode(userName, connection, password);
				forcePasswordinInitalMode(userName, connection);

				// The account is unlocked only when the current object carries a true IIQLocked
				// value.
				if(Util.otob(_currentResourceObject.get("IIQLocked")))
				{
					unlockAccount(connection , userName);
				}
			}
			else
			{
				log.info(() -> { return "Self password change request by user "+userName+" for application "+_applicationName; });
				setPasswordInPermanentMode(userName, connection, password);

			}

		}
		catch (Exception e)
		{
			log.error(()-> { return "Exception while changing password of user " +userName +" for Application : "
					+ _applicationName ; },e);
			throw new ConnectorException(e);
		}

	}
	
	/**
	 * Builds a new account from the attribute requests. An empty request list is rejected, and a
	 * request that is not an account request does nothing.
	 */
	public void create(AbstractRequest req , Connection connection) throws ConnectorException, SQLException
	{
		LoggerUtil.setOperation(LoggerUtil.opCreate);
		
		AccountRequest accReq;
		List attrReqToProv ;
		ListIterator itrProvList = null;

		if(req.isAccountRequest())
		{
			accReq = (AccountRequest)req;
			attrReqToProv = accReq.getAttributeRequests();
			if (Util.size(attrReqToProv) > 0)
			{
				itrProvList = attrReqToProv.listIterator();
				//As this is create operation so setting operation to false.
				handleAttributeRequestAccount(connection , itrProvList, req , null , null , false);
			}
			else
			{
            	String errorMsg = "Account request for create operation is empty";
            	log.error(()-> { return errorMsg; });
				throw new ConnectorException(errorMsg);
			}
		}
	}

	enum SAPHANAGroupType {

        CATALOG_ROLES,
        REPOSITORY_ROLES,
        SYSTEM_PRIVILEGES,
        APPLICATION_PRIVILEGES;

    }
	
	enum PasswordMode {
		INITIAL,
		PERMANENT;
	}

	/**
	 * This is used to handle account request.
	 * This will retieve all attribute values required for particular attribute along with its operation mentioned.
	 * This will retrieve all operation request that containing changes of privileges, catalog roles, system privileges,
	 * 	repository privileges and Application privileges are added in this instance and will process it.
	 * 
	 * @param connection Database connection
	 * @param itrProvList List of all attributes with their request
	 * @param req ProvisioningPlan for the given operation
	 * @param objectName Name of object on which operation is to performed
	 * @param userId User id
	 * @param isModify Boolean to flag whether operation is Modify or Not
	 * @throws ConnectorException General Exception
	 */
    private void handleAttributeRequestAccount(Connection connection, ListIterator<ProvisioningPlan.AttributeRequest> itrProvList, ProvisioningPlan.AbstractRequest req,
    		String objectName, String userId, boolean isModify) throws ConnectorException, SQLException {

        ProvisioningPlan.AttributeRequest provElements = null;
        String objAttrName = null;
        Object objAttrValue = null;
        boolean isEntitlementAttrReq = false;
        String password=null;
        String userName=null;
        boolean isPreExpire=false;
        String isRestricted=null;
        PasswordMode passwordMode = null;
        String emailAddress=null;
        String timeZone=null;
        String validFrom=null;
        String validUntil=null;
        String disablePassword=null;
        String isClientConnectEnabled=null;
        Map attrMap = new HashMap<>();
        
        _listOfHANAGroups = new ArrayList<>();
        
        while (itrProvList.hasNext()) {
            provElements = itrProvList.next();
            objAttrName = provElements.getName();
            objAttrValue = provElements.getValue();
            
            isEntitlementAttrReq = 	(objAttrName.equals(SAPHANAGroupType.CATALOG_ROLES.toString())
                    || objAttrName.equals(SAPHANAGroupType.REPOSITORY_ROLES.toString())
                    || objAttrName.equals(SAPHANAGroupType.SYSTEM_PRIVILEGES.toString())
                    || objAttrName.equals(SAPHANAGroupType.APPLICATION_PRIVILEGES.toString()));
            
            if(objAttrName.equalsIgnoreCase("USER_NAME")){
            	userName= Util.otos(objAttrValue);
            	attrMap.put("USER_NAME", userName);
        	   /*converting all user name in capital before creating the user*/
            	provElements.setValue(userName.toUpperCase());	
            }
            
            if(objAttrName.equalsIgnoreCase("Password")){
            	password = Util.otos(objAttrValue);
            	attrMap.put("Password", password);

            	Attributes attrAgrument = provElements.getArguments();
            	if(attrAgrument != null){
        			 String preExpireVal=attrAgrument.getString("preExpire");
            		 if(Util.isNotNullOrEmpty(preExpireVal) && preExpireVal.equals("true")){
            			 String objectNameToLog = objectName;
        				 log.debug(() -> "Change password request sent by admin for user "+objectNameToLog+",preExpire found" );
            			 isPreExpire=true;
            		 }
            	}
            }
            // FORCE_PWD_CHG_ON_NEXT_LOGON is mapped to the PasswordMode parameter.
            if(objAttrName.equalsIgnoreCase("FORCE_PWD_CHG_ON_NEXT_LOGON") && objAttrValue != null){
            	String isForcePwdChangeOnNextLogon = Util.otos(objAttrValue);
            	if(Util.isNotNullOrEmpty(isForcePwdChangeOnNextLogon)){
            		if(isForcePwdChangeOnNextLogon.equalsIgnoreCase("YES"))
            			passwordMode = PasswordMode.INITIAL;
            		else if(isForcePwdChangeOnNextLogon.equalsIgnoreCase("NO"))
            			passwordMode = PasswordMode.PERMANENT;
            		attrMap.put("PasswordMode", passwordMode);
            	}
            }
        	   
            if(objAttrName.equals("IS_RESTRICTED")){
            	 isRestricted= Util.otos(objAttrValue);
            	 attrMap.put("IS_RESTRICTED", isRestricted);
            }
            
            if(objAttrName.equalsIgnoreCase("EMAIL_ADDRESS")){
            	emailAddress= Util.otos(objAttrValue);
            	attrMap.put("EMAIL_ADDRESS", emailAddress);
            	provElements.setValue(emailAddress);
            }
            
          	if(objAttrName.equalsIgnoreCase("TIME_ZONE")){
          		timeZone= Util.otos(objAttrValue);
          		attrMap.put("TIME_ZONE", timeZone);
          		provElements.setValue(timeZone);
          	}
          	
        	if(objAttrName.equalsIgnoreCase("VALID_FROM")){
        		validFrom= Util.otos(objAttrValue);
        		attrMap.put("VALID_FROM", validFrom);
        		provElements.setValue(validFrom);
        	}
        	
        	if(objAttrName.equalsIgnoreCase("VALID_UNTIL")){
        		validUntil= Util.otos(objAttrValue);
        		attrMap.put("VALID_UNTIL", validUntil);
        		provElements.setValue(validUntil);
        	}
        	
        	if(objAttrName.equalsIgnoreCase("DISABLE_PASSWORD")){
        		disablePassword= Util.otos(objAttrValue);
        		attrMap.put("DISABLE_PASSWORD", disablePassword);
        		provElements.setValue(disablePassword);
        	}
            
    		//Below field is activate for Modify operation ONLY not for Create.
           	if(isModify){
	    		if(objAttrName.equalsIgnoreCase("IS_CLIENT_CONNECT_ENABLED")){
	    			isClientConnectEnabled= Util.otos(objAttrValue);
	    	   		attrMap.put("IS_CLIENT_CONNECT_ENABLED", isClientConnectEnabled);
	    	   		provElements.setValue(isClientConnectEnabled);
	    		}
           	}
           	
            // If the current changes requests are for entitlements then creating the SAPHANAGroup object
            // for each individual entitlement.
            if (isEntitlementAttrReq) {
                ProvisioningPlan.Operation op = provElements.getOp();
                if (objAttrValue == null || op == null) {
                    throw new ConnectorException("Attribute Request does not contain value or the operation" +
                            " to be performed on it.");
                }

                processAttrRequest(objAttrName, objAttrValue, op, provElements);
            }
        }
        
        // If the current sub requests contains any changes for entitlements, then processing it using
        // objects of SAPHANAGroup.
        if(!Util.isEmpty(_listOfHANAGroups)){
        	log.debug(() -> "Size of list containing SAPHANAGroup objects from in handleAttributeRequestAccount method is : "+_listOfHANAGroups.size());
        }
        if(_currentResourceObject == null){
	        	try {
	        		objectName = createUser(connection, attrMap, req);
	        		String objectNameToLog = objectName;
	        		log.info(() -> "User created with username: "+objectNameToLog+ " for application "+_applicationName);
	        	} catch (Exception e) {
				throw new ConnectorException(e);
	        	}
        }else{
        	try {
        		modifyUser(connection, attrMap, objectName);
        		String username = objectName;
        		log.info(() -> "User "+username+ " updated successfully for application "+_applicationName );
        	} catch (Exception e) {
				throw new ConnectorException(e);
        	}
        	
        	if(Util.isNotNullOrEmpty(password)){
        		/* escaping the password from SQL quotes */
        	    password = escapeQuotes(password, connection,"SELECT ESCAPE_DOUBLE_QUOTES(?) \"ESCAPED_INPUT_SEQUENCE\" FROM DUMMY;");
        	    if(!Util.isNothing(password)){
        	    	changePassword(password, objectName, connection, isPreExpire);
        	   		List authTypeList =Util.otol(_currentResourceObject.get("AUTHENTICATION_TYPE"));
        	   		// Enable password authentication when it is not among the user's authentication types
        	   		if(_currentResourceObject != null && authTypeList == null || !authTypeList.contains("Password")){
        	   			enablePassword(connection, objectName);
        	   		}
        	    }
        	}
        }
        if(!Util.isEmpty(_listOfHANAGroups)){
            processEntitlements(connection, objectName);
        }
    }
    
	/**
	 * This method is responsible to modify the existing use in SAP HANA database, based on sub attributes
	 * requested from IIQ
	 * 
	 * @param connection
	 * @param attrMap
	 * @param userName
	 * @throws ConnectorException
	 */
    private void modifyUser(Connection connection, Map<String, Object> attrMap, String userName) throws ConnectorException {
    	String isRestricted=null,emailAddress=null,timeZone=null,validFrom=null,validUntil=null,disablePassword=null;
    	String isClientConnectEnabled=null;
    	
		List<String> alterQueryList = null;
		StringBuilder alterQueryToUpdateParameters = new StringBuilder();
		PreparedStatement stmt = null;
		boolean isParameter=false;
		
		try {
			//get all the parameter required from IIQ side
			String temp = Util.getString(attrMap, "IS_RESTRICTED");
			if(!Util.isNullOrEmpty(temp))
				isRestricted = temp;
			
			temp = Util.getString(attrMap, "EMAIL_ADDRESS");
			if(!Util.isNullOrEmpty(temp)){
				emailAddress = temp;
				isParameter = true;
			}
			
			temp = Util.getString(attrMap, "TIME_ZONE");
			if(!Util.isNullOrEmpty(temp)){
				timeZone = temp;
				isParameter = true;
			}
			
			temp = Util.getString(attrMap, "VALID_FROM");
			// Valid from is not applied on an Enable operation
			if(!Util.isNullOrEmpty(temp)  && currentOperationType != ProvisioningPlan.ObjectOperation.Enable){
				validFrom = temp;
			}
			
			temp = Util.getString(attrMap, "VALID_UNTIL");
			if(!Util.isNullOrEmpty(temp)){
				validUntil = temp;
			}
			
			temp = Util.getString(attrMap, "DISABLE_PASSWORD");
			if(!Util.isNullOrEmpty(temp)){
				disablePassword = temp;
			}
			
			temp=Util.getString(attrMap, "IS_CLIENT_CONNECT_ENABLED");
			if(!Util.isNullOrEmpty(temp)){
				isClientConnectEnabled = temp;
			}
			
			alterQueryList = new ArrayList<String>();
			
			if(Util.isNotNullOrEmpty(isRestricted))
			{
				if(isRestricted.equalsIgnoreCase("TRUE")){
					String restrictionEnabledQuery = createAlterUserQuery("REVOKE ROLE PUBLIC", userName,null);
					alterQueryList.add(restrictionEnabledQuery);
					String restrictionEnabledQuery1=createAlterUserQuery("REVOKE CREATE ANY ON OWN SCHEMA", userName,null);
					alterQueryList.add(restrictionEnabledQuery1);
					//we shall add restricted + disabled client connect 
					String restrictionEnabledQuery2 = createAlterUserQuery("DISABLE CLIENT CONNECT", userName,null);
					alterQueryList.add(restrictionEnabledQuery2);
				}
				else{
					String restrictionDisabledQuery = createAlterUserQuery("GRANT ROLE PUBLIC", userName,null);
					alterQueryList.add(restrictionDisabledQuery);
					String restrictionDisabledQuery1 = createAlterUserQuery("GRANT CREATE ANY ON OWN SCHEMA", userName,null);
					alterQueryList.add(restrictionDisabledQuery1);
					//we shall add unrestricted + enable client connect 
					String restrictionDisabledQuery2 = createAlterUserQuery("ENABLE CLIENT CONNECT", userName,null);
					alterQueryList.add(restrictionDisabledQuery2);
				}
			}
			
		  	 /*Warn about a valid-from date in the future */
			validateValidFromWithFutureDate(connection, validFrom);
			
			if(validFrom != null && validUntil != null){
				String validFromAndUntilQuery = "ALTER USER "+toUserIdentifier(userName)+" VALID FROM "+toSqlLiteral(validFrom)+ " UNTIL "+toSqlLiteral(validUntil);
				alterQueryList.add(validFromAndUntilQuery);
			}else{
				
				if(!Util.isNullOrEmpty(validFrom)){
					String validFromQuery = createAlterUserQuery("VALID FROM", userName,toSqlLiteral(validFrom));
					alterQueryList.add(validFromQuery);
				}
				if(!Util.isNullOrEmpty(validUntil)){
					String validUntilQuery = createAlterUserQuery("VALID UNTIL", userName,toSqlLiteral(validUntil));
					alterQueryList.add(validUntilQuery);
				}
			}
			
			if(Util.isNotNullOrEmpty(isClientConnectEnabled))
			{
				if(isClientConnectEnabled.equalsIgnoreCase("TRUE")){
					String clientConnectEnabledQuery = createAlterUserQuery("ENABLE CLIENT CONNECT", userName,null);
					alterQueryList.add(clientConnectEnabledQuery);
				}else{
					String clientConnectDisabledQuery = createAlterUserQuery("DISABLE CLIENT CONNECT", userName,null);
					alterQueryList.add(clientConnectDisabledQuery);
				}
			}

			if(isParameter){
				alterQueryToUpdateParameters.append(" ALTER USER ");
				alterQueryToUpdateParameters.append(toUserIdentifier(userName));
				alterQueryToUpdateParameters.append(" SET PARAMETER ");
				boolean isFirstParameter = true;
				
				if(!Util.isNullOrEmpty(emailAddress)){
					setParameters("'EMAIL ADDRESS'",emailAddress,alterQueryToUpdateParameters,isFirstParameter);
					isFirstParameter =false;
				}
				
				if(!Util.isNullOrEmpty(timeZone)){
					setParameters("'TIME ZONE'",timeZone,alterQueryToUpdateParameters, isFirstParameter);
					isFirstParameter =false;
				}
			}
			
			// Validation and Execution of Parameters modifications
			Iterator<String> alterQueryIterator = alterQueryList.iterator();
			while(alterQueryIterator.hasNext()){
				String alterQuery = alterQueryIterator.next();
				try (PreparedStatement preparedStatement = connection.prepareStatement(alterQuery)){
					executeStatement(preparedStatement,false);
				}
			}
			
			if(!Util.isNullOrEmpty(alterQueryToUpdateParameters.toString())){
				stmt = connection.prepareStatement(alterQueryToUpdateParameters.toString());
				//Executing ALTER query
				executeStatement(stmt,false);
			}
        	if(Util.otob(disablePassword))
        		disablePassword(connection, userName);
			
		} catch (Exception e) {
			throw new ConnectorException(e);
		} finally{
			closeStatement(stmt);
		}
	    
	    
    }
    
    /**
     * Wraps the given value in single quotes as an SQL string literal, doubling any embedded single quotes.
     * @param value
     * @return SQL string literal
     */
    private static String toSqlLiteral(String value) {
    	return "'" + value.replace("'", "''") + "'";
    }
    
    /**
     * Logs warnings when the given valid-from date lies after the current system date.
     * @param connection
     * @param validFrom
     * @throws ConnectorException
     * @throws SQLException
     * @throws ParseException
     */
	private void validateValidFromWithFutureDate(Connection connection, String validFrom)
			throws ConnectorException, SQLException, ParseException {

		if (validFrom != null) {
			// below method instantiates date in format (yyyy-MM-dd)
			SimpleDateFormat dFormat = new SimpleDateFormat("yyyy-MM-dd");

			String date = getSystemDateInSpecifiedFormat(connection, "yyyy-mm-dd");

			Date currentDate = dFormat.parse(date);
			Date inputDate = dFormat.parse(validFrom);
			if ((inputDate).compareTo(currentDate) > 0
					&& currentOperationType == ProvisioningPlan.ObjectOperation.Enable) {
				log.warn(() -> "Please note you are trying to enable futured dated account");
			}
			if ((inputDate.compareTo(currentDate) > 0) && !(manageFutureDatedAccounts)) {
				log.warn(() -> "Please note manageFutureDatedAccounts flag should be enable to aggregate Future Dated users");
			}

		}
	}

    /*
     * Enables password authentication for the SAP HANA user  
     * @param userName, username of the user 
     * @throws ConnectorException
     */
    private void enablePassword(Connection connection, String userName) throws ConnectorException {

        StringBuilder query = new StringBuilder("ALTER USER ");
        // JDBC placeholders cannot stand for an identifier, so the user name is spliced into the
        // statement text through toUserIdentifier.
        query.append(toUserIdentifier(userName));
        query.append(" ENABLE PASSWORD");

        try (PreparedStatement stmt = connection.prepareStatement(query.toString())) {
            executeStatement(stmt, false);
        } catch (ConnectorException | SQLException ex) {

            throw new ConnectorException("Exception occured in enablePassword ", ex);
        }
    }

    /*
     * Method to create alter query
     * @param query
     * @param username
     * @param value
     * @return String
     */
    private String createAlterUserQuery(String query, String username, String value) {

        StringBuilder alterQuery = new StringBuilder();
        alterQuery.append(" ALTER USER ");
        alterQuery.append(toUserIdentifier(username));
        alterQuery.append(" ");
        // The clause and the value are appended verbatim, with no quoting. Only the user name is
        // escaped, so callers must pass finished SQL.
        alterQuery.append(query);
        alterQuery.append(" ");

        // A null value leaves the clause with its trailing space, for example " ALTER USER U1
        // ENABLE PASSWORD ".
        if (value != null) {
            alterQuery.append(value);
        }

        String alterString = alterQuery.toString();
        return alterString;
    }

    /*
     * Method to process the AttributeRequest 
     * @param objAttrName
     * @param attrReqValue
     * @param op
     * @param currentAttrReq
     * @throws ConnectorException
     */
    private void processAttrRequest(String objAttrName, Object attrReqValue, Operation op, AttributeRequest currentAttrReq) throws ConnectorException {

        if (attrReqValue instanceof String) {

            String roleValue = Util.otos(attrReqValue);

            // For Add and Remove, null or empty values are skipped. For Set they are kept, because
            // an empty Set still has to clear what the user has.
            if (!op.equals(Operation.Set)) {

                if (Util.isNotNullOrEmpty(roleValue)) {
                    populateHANAGroups(objAttrName, roleValue, op, currentAttrReq);
                }
            } else {
                populateHANAGroups(objAttrName, roleValue, op, currentAttrReq);
            }

        } else if (attrReqValue instanceof List) {

            List roleList = Util.asList(attrReqValue);

            if (!Util.isEmpty(roleList)) {

                List<String> listOfRoles = roleList;

                for (String roleValue : listOfRoles) {

                    if (!op.equals(Operation.Set)) {

                        if (Util.isNotNullOrEmpty(roleValue)) {
                            populateHANAGroups(objAttrName, roleValue, op, currentAttrReq);
                        }
                    } else {
                        populateHANAGroups(objAttrName, roleValue, op, currentAttrReq);
                    }

                }

            } else {

                // An empty list under Set is recorded as one entry with an empty value, so the Set
                // is not lost. Values that are neither String nor List are ignored.
                if (op.equals(Operation.Set)) {

                    populateHANAGroups(objAttrName, "", op, currentAttrReq);

                }
            }
        }    
    }

    /*
     * Method to create a object of sap group data
     * @param attrName
     * @param attrValue
     * @param op
     * @param currentAttrReq
     * @return void
     */
    private void populateHANAGroups(String attrName, String attrValue, Operation op, AttributeRequest currentAttrReq) {
        String operation = op.toString();
        SAPHANAGroup sapHanaGrp = new SAPHANAGroup();
        sapHanaGrp.setName(attrName);
        sapHanaGrp.setValue(attrValue);
        // The operation is stored as op.toString(), and processEntitlements compares against
        // Operation.Set.toString().
        sapHanaGrp.setOperation(operation);
        sapHanaGrp.setAttrRequest(currentAttrReq);
        // _listOfHANAGroups must already be created, or this throws NullPointerException.
        _listOfHANAGroups.add(sapHanaGrp);
    }

    /*
     * Method to process the AttributeRequest of type Entitlement
     * @param connection
     * @param userName
     * @throws ConnectorException
     */
    @SuppressWarnings("unchecked")
    private void processEntitlements(Connection connection, String userName) throws ConnectorException {

        String grpValue = "";
        String name = "";
        String operation = "";
        AttributeRequest attrReq;
        StringBuilder paramsToSet = new StringBuilder();
        Map<String, AttributeRequest> mapOfRoles;
        Map<String, AttributeRequest> mapOfPrivs;
        boolean isGrantor = true;

        try {

            mapOfRoles = new HashMap<>(); // Map containing Role names and Repo names
            mapOfPrivs = new HashMap<>(); // Map containing Privs

            // fetching the values out of HANAObject list and adding into two maps
            for (Iterator<SAPHANAGroup> iterator = _listOfHANAGroups.iterator(); iterator.hasNext(); ) {

                SAPHANAGroup sapHANAGrpClass = iterator.next();
                log.debug(() -> "SAP HANA group class : " + sapHANAGrpClass.toString());

                name = sapHANAGrpClass.getName();
                grpValue = sapHANAGrpClass.getValue();
                operation = sapHANAGrpClass.getOperation();
                attrReq = sapHANAGrpClass.getAttrRequest();

                // Add and Remove entries are consumed here and taken out of the list. Set entries
                // stay behind for prepareMapsToSetEntitlements.
                if (name.equalsIgnoreCase(SAPHANAGroupType.CATALOG_ROLES.toString()) || name.equalsIgnoreCase(SAPHANAGroupType.REPOSITORY_ROLES.toString())) {

                    // NO need to read in case of SET, Because roles are either being assigned or
                    // revoked
                    if (!operation.equals(Operation.Set.toString())) {

                        // check if the role exists in map
                        if (!mapOfRoles.containsKey(grpValue)) {

                            // Add Role name and repo name to the map
                            mapOfRoles.put(grpValue, attrReq);
                            // One "?," is appended per distinct role key, so paramsToSet always
                            // matches the size of mapOfRoles.
                            paramsToSet.append("?,");

                        } else {

                            // if operations are not identical, then remove it from the map
                            if (!mapOfRoles.get(grpValue).getOp().toString().equalsIgnoreCase(operation.toString())) {
                                mapOfRoles.remove(grpValue);
                                paramsToSet = subStringMethod(paramsToSet, 2);
                            }
                        }
                        iterator.remove();
                    }

                } else if (name.equalsIgnoreCase(SAPHANAGroupType.SYSTEM_PRIVILEGES.toString()) || name.equalsIgnoreCase(SAPHANAGroupType.APPLICATION_PRIVILEGES.toString())) {

                    // NO need to read in case of SET, Because privs are either being assigned or
                    // revoked
                    if (!operation.equals(Operation.Set.toString())) {

                        // check if the priv exists in map
                        if (!mapOfPrivs.containsKey(grpValue)) {

                            // grantor check applies only to the current priv
                            isGrantor = true;

                            // Check if system priv
                            if (Util.nullSafeCaseInsensitiveEq(name, SAPHANAGroupType.SYSTEM_PRIVILEGES.toString())) {
                                if (Util.nullSafeCaseInsensitiveEq(operation, Operation.Remove.toString())) {
                                    // A system privilege is revoked only when the service account
                                    // granted it. Otherwise the request is marked failed and the
                                    // priv is never put in the map. A later opposite operation on
                                    // the same priv is then treated as new.
                                    isGrantor = getGrantorOfROLE(grpValue, attrReq, connection, userName);
                                }
                            }
                            if (isGrantor) {
                                // Add priv name to the map
                                mapOfPrivs.put(grpValue, attrReq);
                            }

                        } else {

                            // if operations are not identical, then remove it from the map
                            if (!mapOfPrivs.get(grpValue).getOp().toString().equalsIgnoreCase(operation.toString())) {
                                mapOfPrivs.remove(grpValue);
                            }
                        }

                        iterator.remove();
                    }
                }
            }

            // Roles are executed before privs, and only then are Set entries applied.
            if (!Util.isEmpty(mapOfRoles)) {

                populateRolesNamesFromRoleIds(connection, mapOfRoles, paramsToSet, userName);
                executeEntitlements(connection, userName, mapOfRoles);
            }

            if (!Util.isEmpty(mapOfPrivs)) {

                executeEntitlements(connection, userName, mapOfPrivs);
            }

            // Set attribute
            if(!Util.isEmpty(_listOfHANAGroups)) {
                prepareMapsToSetEntitlements(connection, userName);     
            }

        } catch (Exception e) {

            log.error(()-> "Exception occured in processEntitlements method for Application : " +_applicationName, e);
            // Every failure, SQL or not, is logged with the application name and rethrown as
            // ConnectorException.
            throw new ConnectorException(e);
        }
    }

    /**
     * This method check whether service account is a grantor of Role or Privilege
     * @param roleName
     * @param attrReq
     * @param connection
     * @param userName
     * @return boolean true, if current account is a grantor, false, otherwise
     * @throws ConnectorException, SQLException
     */
    private boolean getGrantorOfROLE(String roleName, AttributeRequest attrReq, Connection connection, String userName) throws ConnectorException, SQLException   {

        boolean isGrantor = false;
        // The "user" configuration attribute is the grantor being checked, matched against the
        // grantee userName.
        String user = getStringAttribute("user");
        PreparedStatement stmt = null;
        ResultSet result = null;
        StringBuilder errorMsg = new StringBuilder();
        StringBuilder query = new StringBuilder();

        String name = attrReq.getName();

        if(Util.nullSafeCaseInsensitiveEq(name, SAPHANAGroupType.CATALOG_ROLES.toString())) {

            // For catalog roles an empty service user skips the query. isGrantor then stays false
            // and the request fails.
            if (Util.isNotNullOrEmpty(user)) {

                query.append("select * from granted_roles where ROLE_NAME= ?");
                query.append(" and grantor= ?");
                query.append(" and grantee= ?");

                stmt = connection.prepareStatement(query.toString());
                stmt.setString(1, roleName);
                stmt.setString(2, user);
                stmt.setString(3, userName);

                result = executeStatement(stmt, true);

                if (result.next()) {
                    isGrantor = true;
                }
            }
        } else if(Util.nullSafeCaseInsensitiveEq(name, SAPHANAGroupType.SYSTEM_PRIVILEGES.toString())) {

            query.append("select * from granted_privileges where privilege= ?");
            query.append(" and grantor= ?");
            query.append(" and grantee= ?");

            stmt = connection.prepareStatement(query.toString());
            stmt.setString(1, roleName);
            stmt.setString(2, user);
            stmt.setString(3, userName);

            result = executeStatement(stmt, true);

            if (result.next()) {
                isGrantor = true;
            }
        }

        // An attribute name matching neither branch also ends here as not a grantor.
        if(!isGrantor) {

            errorMsg.append("Service account does not have permission to revoke ");
            // The last character of the attribute name is dropped, so SYSTEM_PRIVILEGES reads as
            // SYSTEM_PRIVILEGE.
            errorMsg.append(name.substring(0, name.length()-1));
            errorMsg.append(" : ");
            errorMsg.append(roleName);

            // An existing result is reused, so earlier errors on the same request are kept.
            ProvisioningResult provResult = attrReq.getResult();
            if (provResult == null) {
                provResult = new ProvisioningResult();
            }
            provResult.addError(errorMsg.toString()); 
            provResult.setStatus(ProvisioningResult.STATUS_FAILED);
            attrReq.setResult(provResult);
        }
        return isGrantor;
    }

    /**
     * This method prepares four maps based on type of role/priv to be set
     * @param connection
     * @param userName
     * @throws ConnectorException, SQLException
     */
    private void prepareMapsToSetEntitlements(Connection connection, String userName) throws ConnectorException, SQLException  {

        StringBuilder paramsForCatalog = new StringBuilder();
        StringBuilder paramsForRepository = new StringBuilder();
        Map<String, AttributeRequest> mapOfCatalogRolesToSet;
        Map<String, AttributeRequest> mapOfRepoRolesToSet;
        Map<String, AttributeRequest> mapOfSysPrivsToSet;
        Map<String, AttributeRequest> mapOfAppPrivsToSet;

        mapOfCatalogRolesToSet = new HashMap<>();
        mapOfRepoRolesToSet = new HashMap<>();
        mapOfSysPrivsToSet = new HashMap<>();
        mapOfAppPrivsToSet = new HashMap<>();

        // Only Set entries remain at this point. Each is filed by type and removed so the list
        // ends empty.
        for (Iterator<SAPHANAGroup> iterator = _listOfHANAGroups.iterator(); iterator.hasNext(); ) {

            SAPHANAGroup sapHANAGrpClass = iterator.next();
            log.debug(() -> "SAP HANA group class : " + sapHANAGrpClass.toString());

            String attrType = sapHANAGrpClass.getName();
            String value = sapHANAGrpClass.getValue();
            AttributeRequest attrReq = sapHANAGrpClass.getAttrRequest();

            if (attrType.equalsIgnoreCase(SAPHANAGroupType.CATALOG_ROLES.toString())) {

                // A Set to empty contributes the empty string as a key here.
                mapOfCatalogRolesToSet.put(value, attrReq);
                paramsForCatalog.append("?,");

            } else if (attrType.equalsIgnoreCase(SAPHANAGroupType.REPOSITORY_ROLES.toString())) {

                mapOfRepoRolesToSet.put(value, attrReq);
                paramsForRepository.append("?,");

            } else if (attrType.equalsIgnoreCase(SAPHANAGroupType.SYSTEM_PRIVILEGES.toString())) {

                mapOfSysPrivsToSet.put(value, attrReq);

            } else if (attrType.equalsIgnoreCase(SAPHANAGroupType.APPLICATION_PRIVILEGES.toString())) {

                mapOfAppPrivsToSet.put(value, attrReq);

            } 
            iterator.remove();
        }

        if (!Util.isEmpty(mapOfCatalogRolesToSet)) {

            String attrName = SAPHANAGroupType.CATALOG_ROLES.toString();
            // The account's current values for the attribute are passed along as the candidates
            // for removal.
            List entitlementsToRemove = _currentResourceObject == null ? null : Util.asList(_currentResourceObject.get(attrName));
            executeSetForRoles(connection, userName, mapOfCatalogRolesToSet, attrName, paramsForCatalog, entitlementsToRemove);
        }

        if (!Util.isEmpty(mapOfRepoRolesToSet)) {

            String attrName = SAPHANAGroupType.REPOSITORY_ROLES.toString();
            List entitlementsToRemove = _currentResourceObject == null ? null : Util.asList(_currentResourceObject.get(attrName));
            executeSetForRoles(connection, userName, mapOfRepoRolesToSet, attrName, paramsForRepository, entitlementsToRemove);
        }

        if(!Util.isEmpty(mapOfSysPrivsToSet)) {

            String attrName = SAPHANAGroupType.SYSTEM_PRIVILEGES.toString();
            List entitlementsToRemove = _currentResourceObject == null ? null : Util.asList(_currentResourceObject.get(attrName));
            executeSetForPrivs(connection, userName, mapOfSysPrivsToSet, attrName, entitlementsToRemove);
        } 

        if(!Util.isEmpty(mapOfAppPrivsToSet)) {

            String attrName = SAPHANAGroupType.APPLICATION_PRIVILEGES.toString();
            List entitlementsToRemove = _currentResourceObject == null ? null : Util.asList(_currentResourceObject.get(attrName));
            executeSetForPrivs(connection, userName, mapOfAppPrivsToSet, attrName, entitlementsToRemove);
        }
    }

    /**
     * This method removes the given number of trailing characters from the builder
     * @param stringToModify
     * @param lastIndex
     * @return the same builder, shortened
     */
    private StringBuilder subStringMethod(StringBuilder stringToModify, int lastIndex) {

        // An empty builder is returned unchanged. A builder shorter than lastIndex makes substring
        // throw StringIndexOutOfBoundsException.
        if(Util.isNotNullOrEmpty(stringToModify.toString())) {

            String tempString = stringToModify.substring(0, stringToModify.length() - lastIndex);
            // The builder is changed in place, so callers holding it see the shorter text, for
            // example "?,?," cut by 2 gives "?,".
            stringToModify.setLength(0);
            stringToModify.append(tempString);
        }

        return stringToModify;
    }
    private static JoinPoint.StaticPart ajc$tjp_141;
    private static JoinPoint.StaticPart ajc$tjp_142;
    private static JoinPoint.StaticPart ajc$tjp_143;
    private static JoinPoint.StaticPart ajc$tjp_144;
    private static JoinPoint.StaticPart ajc$tjp_145;
    private static JoinPoint.StaticPart ajc$tjp_146;
    private static JoinPoint.StaticPart ajc$tjp_147;
    private static JoinPoint.StaticPart ajc$tjp_148;
    private static JoinPoint.StaticPart ajc$tjp_149;
    private static JoinPoint.StaticPart ajc$tjp_150;
    private static JoinPoint.StaticPart ajc$tjp_151;
    private static JoinPoint.StaticPart ajc$tjp_35;
    private static JoinPoint.StaticPart ajc$tjp_36;
    private static JoinPoint.StaticPart ajc$tjp_37;
    private static JoinPoint.StaticPart ajc$tjp_38;

    /**
     * This method removes redundant and empty entries from Set operation and returns the AttributeRequest object
     * of the empty entry, which is marked with an error if removal of existing entitlements fails.
     *
     * @param userName
     * @param mapWithEntitlementNames
     * @param attrName
     * @param paramsToSet
     * @param entitlementsToRemove
     * @param attrReqForEmptyEntry
     * @param isRole
     *            This is set true if its method being called for roles. False if its being called for privileges.
     * @return attrReqForEmptyEntry : AttributeRequest Object of the empty entry received for the Set operation.
     */
    private ProvisioningPlan.AttributeRequest removeRedundanciesAndEmptyEntries(
            final String userName,
            final Map<String, ProvisioningPlan.AttributeRequest> mapWithEntitlementNames,
            final String attrName,
            StringBuilder paramsToSet,
            final List<String> entitlementsToRemove,
            ProvisioningPlan.AttributeRequest attrReqForEmptyEntry,
            final boolean isRole) {
        // Entries are dropped through the iterator so the key set can shrink while it is walked;
        // removing from the map directly here would throw ConcurrentModificationException.
        for (Iterator<String> entitlementIter = mapWithEntitlementNames
                .keySet().iterator(); entitlementIter.hasNext();) {
            final String entitlementToSet = entitlementIter.next();
            // A null or empty name is not provisioned, but its request is kept and returned so a
            // later failure can be reported on it. If several such entries exist, the last one
            // seen wins.
            if (Util.isNullOrEmpty(entitlementToSet)) {
                log.debug(() -> " Empty entry received in Attribute Request for Set Operation.");
                attrReqForEmptyEntry = mapWithEntitlementNames.get(entitlementToSet);
                entitlementIter.remove();
                // Only roles trim paramsToSet, two characters per dropped entry; privileges leave
                // it untouched.
                if (isRole) {
                    paramsToSet = subStringMethod(paramsToSet, 2);
                }
            } else if (!Util.isEmpty(entitlementsToRemove)
                    && entitlementsToRemove.contains(entitlementToSet)) {
                if (isRole) {
                    log.debug(() -> "Role having ID " + entitlementToSet
                            + " received for Set Operation but is already assigned to the user :" + userName);
                } else {
                    log.debug(() -> "Privilege " + entitlementToSet
                            + " received for Set Operation but is already assigned to the user :" + userName);
                }
                entitlementsToRemove.remove(entitlementToSet);
                entitlementIter.remove();
                if (isRole) {
                    paramsToSet = subStringMethod(paramsToSet, 2);
                }
            }
        }
        // This only logs; callers still check both collections before touching the database.
        if (Util.isEmpty(entitlementsToRemove) && Util.isEmpty(mapWithEntitlementNames)) {
            log.debug(() -> "There are no valid entitlement to Add and Remove for this Set operation. "
                    + "No database calls need to be made.");
        }
        // When no empty entry was found, the value passed in is returned unchanged.
        return attrReqForEmptyEntry;
    }

    /**
     * This method removes the existing roles of the user and then sets the roles received in the Set request,
     * rolling back the changes if a step fails.
     *
     * @param con
     * @param userName
     * @param mapWithEntitlementNames
     * @param attrName
     * @param paramsToSet
     * @param entitlementsToRemove
     * @throws ConnectorException
     * @throws SQLException
     */
    private void executeSetForRoles(final Connection con,
            final String userName,
            final Map<String, ProvisioningPlan.AttributeRequest> mapWithEntitlementNames,
            final String attrName,
            final StringBuilder paramsToSet,
            final List<String> entitlementsToRemove)
                    throws ConnectorException, SQLException {
        boolean allEntitlementsWereSet = false;
        boolean allEntitlementsWereRemoved = false;
        ProvisioningPlan.AttributeRequest attrReqForEmptyEntry = null;
        // Collects each role actually removed, so a later failure can re-add exactly those.
        final Map<String, ProvisioningPlan.AttributeRequest> rolesRemoved = new HashMap<>();
        // Must run first: the lists it trims decide which of the branches below runs.
        attrReqForEmptyEntry = removeRedundanciesAndEmptyEntries(userName, mapWithEntitlementNames, attrName, paramsToSet,
                entitlementsToRemove, attrReqForEmptyEntry, true);

        if (!Util.isEmpty(entitlementsToRemove)) {
            log.debug(() -> "Removing existing roles " + entitlementsToRemove.toString() + " for user " + userName);
            // Existing roles are removed before any are set; a failed removal stops the Set and
            // nothing new is added.
            allEntitlementsWereRemoved = removeEntitlements(con, userName, entitlementsToRemove,
                    ProvisioningPlan.Operation.Remove, attrName, true, rolesRemoved);
            if (allEntitlementsWereRemoved) {
                if (!Util.isEmpty(mapWithEntitlementNames)) {
                    log.debug(() -> "Removal of roles is successful. Proceed for Set operation with roles "
                            + mapWithEntitlementNames.toString());
                    final List<String> invalidRoleList = getRoleNames(con, mapWithEntitlementNames, paramsToSet, userName);
                    if (Util.isEmpty(invalidRoleList)) {//These are valid so go ahead for add/remove
                        log.debug(() -> "Roles :" + mapWithEntitlementNames.keySet().toString()
                                + " received for Set operation are valid/existent. Go ahead for Set.");
                        setEntitlementsAndRollBackIfSetFails(con, userName, mapWithEntitlementNames,
                                rolesRemoved, attrName, allEntitlementsWereSet);
                    } else {// some roles no longer exist, so only roll back the roles that were removed
                        log.debug(() -> "Set operation contained roles that no longer exists : "
                                + invalidRoleList.toString()
                                + " .Just roll back roles " + rolesRemoved.keySet().toString()
                                + " that were removed from user " + userName);
                        rollBackEntitlements(con, userName, rolesRemoved, ProvisioningPlan.Operation.Add, attrName);
                    }
                }
            } else {
                log.debug(() -> "Remove Operation for existing roles failed. Add all roles that have been removed."
                        + rolesRemoved.keySet().toString()
                );
                rollBackEntitlements(con, userName, rolesRemoved, ProvisioningPlan.Operation.Add, attrName);
                // The failure is recorded only on the empty entry's request; without one, no error
                // result is attached here.
                if (attrReqForEmptyEntry != null) {
                    logErrorForSetIfRemoveFails(attrReqForEmptyEntry, userName);
                }
            }
        } else if (!Util.isEmpty(mapWithEntitlementNames)) {
            log.debug(() -> "No existing roles to remove. Add the roles received in the Set request."
                    + mapWithEntitlementNames.keySet().toString());
            final List<String> invalidRoleList = getRoleNames(con, mapWithEntitlementNames, paramsToSet, userName);
            // If any requested role is invalid and nothing was removed, nothing is changed and no
            // error is recorded here.
            if (Util.isEmpty(invalidRoleList)) {//These are valid so go ahead for add
                setEntitlementsAndRollBackIfSetFails(con, userName, mapWithEntitlementNames,
                        rolesRemoved, attrName, allEntitlementsWereSet);
            }
        }
    }

    /**
     * This method sets the entitlements and rolls back successfully set and removed entitlements incase of set
     * operation failure.
     *
     * @param con
     * @param userName
     * @param mapWithRoleIDs
     * @param rolesRemoved
     * @param attrName
     * @param allEntitlementsWereSet
     */
    private void setEntitlementsAndRollBackIfSetFails(final Connection con,
                                                      final String userName,
                                                      final Map<String, ProvisioningPlan.AttributeRequest> mapWithRoleIDs,
                                                      final Map<String, ProvisioningPlan.AttributeRequest> rolesRemoved,
                                                      final String attrName,
                                                      boolean allEntitlementsWereSet) {
        allEntitlementsWereSet = setEntitlements(con, userName, mapWithRoleIDs,
                ProvisioningPlan.Operation.Set, attrName);
        if (!allEntitlementsWereSet) {
            log.debug(() -> "Set operation failed. Go for rollback of successfully Set entitlements "
                    + mapWithRoleIDs.keySet().toString()
                    + " and successfully Removed entitlements " + rolesRemoved.keySet().toString());
            // Every requested role is removed again, not only those that were set before the
            // failure.
            rollBackEntitlements(con, userName, mapWithRoleIDs, ProvisioningPlan.Operation.Remove, attrName);//Roll back all that were set successfully
            // Empty when the Set did not follow a removal, so there is nothing to re-add.
            if (!Util.isEmpty(rolesRemoved)) {
                rollBackEntitlements(con, userName, rolesRemoved, ProvisioningPlan.Operation.Add, attrName);//Roll back all that were removed
            }
        }
    }

    /**
     * In case of Roles this method generates ProvisioningResult object with error once the removal of entitlements
     * fails against Remove Operation.
     *
     * @param attrReqForEmptyEntry
     * @param userName
     */
    private void logErrorForSetIfRemoveFails(final ProvisioningPlan.AttributeRequest attrReqForEmptyEntry,
                                             final String userName) {
        ProvisioningResult provResult;
        provResult = new ProvisioningResult();
        provResult.addError("Removal of existing entitlements failed against Set operation for user "
                + userName);
        // Marks the empty entry's request as failed for the user named in the error.
        provResult.setStatus("failed");
        attrReqForEmptyEntry.setResult(provResult);
    }

    /**
     * Executes a Set request for one entitlement attribute: removes the existing entitlements
     * and adds the requested ones.
     *
     * @param connection
     *          - DB connection.
     * @param userName
     *          - Username for the current user object.
     * @param mapWithEntitlementNames
     *          - Map of entitlements(entitlement name as key & ProvisioningPlan Attribute Request as value).
     * @param attrName
     *          - Name of the attribute.
     * @param entitlementsToRemove
     *          - List of existing entitlements to be removed.
     * @throws ConnectorException
     * @throws SQLException
     */
    private void executeSetForPrivs(Connection connection, String userName,
            Map<String, AttributeRequest> mapWithEntitlementNames, String attrName, List<String> entitlementsToRemove)
            throws ConnectorException, SQLException {
        // Java passes this by value, so it stays false here whatever
        // setEntitlementsAndRollBackIfSetFails does with it.
        boolean allEntitlementsWereSet = false;
        boolean allEntitlementsWereRemoved = false;
        AttributeRequest attrReqForEmptyEntry = null;
        // Filled by removeEntitlements with only the names actually revoked; in the add-only
        // branch it is passed on empty.
        Map<String, AttributeRequest> privsRemoved = new HashMap<>();

        // Drop redundant and empty entries from the Set request.
        attrReqForEmptyEntry = removeRedundanciesAndEmptyEntries(userName, mapWithEntitlementNames, attrName,
                new StringBuilder(), entitlementsToRemove, attrReqForEmptyEntry, false);

        // Remove operation Process begins.
        // entitlementsToRemove contains existing entitlements which need to be removed for the user.
        // privsRemoved collects the entitlements of entitlementsToRemove that were removed successfully.
        if (!Util.isEmpty(entitlementsToRemove)) {

            log.debug(() -> new StringBuilder("Removing existing privileges ").append(entitlementsToRemove.toString())
                    .append(" for user ").append(userName).toString());
            // This call drains entitlementsToRemove into privsRemoved, so after it the list is
            // empty and privsRemoved is the one to read.
            allEntitlementsWereRemoved = removeEntitlements(connection, userName, entitlementsToRemove, Operation.Remove,
                    attrName, false, privsRemoved);

            // Remove Operation passed. Set the entitlements from the Set request.
            if (allEntitlementsWereRemoved) {

                // An empty Set request after cleanup means the removal alone completes it.
                if (!Util.isEmpty(mapWithEntitlementNames)) {

                    log.debug(() -> new StringBuilder("Removal of privileges is successful. Proceed for Set operation with privileges ")
                            .append(mapWithEntitlementNames.toString()).toString());

                    setEntitlementsAndRollBackIfSetFails(connection, userName,
                            mapWithEntitlementNames, privsRemoved, attrName, allEntitlementsWereSet);
                }
            }
            // Remove operation failed. Add back all entitlements that were removed
            else {
                log.debug(() -> new StringBuilder("Remove Operation for existing privileges failed. Add all privileges that have been removed.")
                        .append(privsRemoved.keySet().toString()).toString());
                // Re-adds only what was really revoked. The returned flag is not checked, so a
                // failed re-add shows up only in the error log.
                rollBackEntitlements(connection, userName, privsRemoved, Operation.Add, attrName);

                // Set operation failed. Hence log an error for the Set request
                if (attrReqForEmptyEntry != null) {
                    // The failure is recorded against the request of the empty entry, and only
                    // when such an entry was found.
                    logErrorForSetIfRemoveFails(attrReqForEmptyEntry, userName);
                }

            }
        }
        // No privileges to remove. Only add operation
        else {

            // With nothing to remove, an empty Set request needs no database call.
            if (!Util.isEmpty(mapWithEntitlementNames)) {
                log.debug(() -> new StringBuilder("No existing privileges to remove. Add the privileges received in the Set request.")
                        .append(mapWithEntitlementNames.keySet().toString()).toString());
                setEntitlementsAndRollBackIfSetFails(connection, userName,
                        mapWithEntitlementNames, privsRemoved, attrName, allEntitlementsWereSet);

            }
        }

    }

    /**
     * Method to call relevant methods that would process any of the 4 types of add requests for the user.
     * This method handles the loop for applying each entitlement in the map.
     *
     * @param connection
     *          - DB connection.
     * @param userName
     *          - Username for the current user object.
     * @param mapWithEntitlementNames
     *          - Map of entitlements(entitlement name as key & ProvisioningPlan Attribute Request as value).
     * @param operation
     *          - Operation to be performed.
     * @param attrName
     *          - Name of the attribute.
     * @return - <b>True</b> if all entitlements in the list are successfully added
     *           <b>False</b> if all entitlemnets are not added (atleast one failure occured in adding.)
     * @see SAPHANAConnector#addRemoveCatalogRoles(Connection connection, String userName, String attrValue, Operation operation)
     * @see SAPHANAConnector#addRemoveRepositoryRoles(Connection connection, String userName, String attrValue, Operation operation)
     * @see SAPHANAConnector#addRemoveSystemPrivileges(Connection connection, String userName, String attrValue, Operation operation)
     * @see SAPHANAConnector#addRemoveApplicationPrivileges(Connection connection, String userName, String attrValue, Operation operation)
     */
    private boolean  setEntitlements(Connection connection, String userName, Map<String, AttributeRequest> mapWithEntitlementNames,
            Operation operation, String attrName) {
            // Starts true, so an empty map returns true with nothing executed.
            boolean allEntitlementsWereSet = true;
            List<String> entitlementsThatWereSet = new ArrayList<>();
            // Process every entitlement of the map for this user
            for (Iterator<String> entitlementIter = mapWithEntitlementNames.keySet().iterator(); entitlementIter.hasNext();) {
                String entitlementName = entitlementIter.next();
                AttributeRequest attrReq = mapWithEntitlementNames.get(entitlementName);
                // AttrReq would contain the result for this request. Fetch it.
                ProvisioningResult provAttrReqResult = attrReq.getResult();
                // A fresh result is attached to the request only on failure; on success it is
                // discarded and the request keeps no result.
                if (provAttrReqResult == null) {
                    provAttrReqResult = new ProvisioningResult();
                }
                // One failure does not stop the loop; the remaining entitlements are still
                // attempted.
                try {
                    callAddRemoveMethodsForEntitlements(connection, userName, entitlementName, operation, attrName);
                    entitlementsThatWereSet.add(entitlementName);
                } catch (Exception e) {
                    allEntitlementsWereSet = false;
                    String strActualError = e.getMessage();
                    // getMessage() may be null, and that null is then what the result records.
                    provAttrReqResult.addError(strActualError);
                    provAttrReqResult.setStatus("failed");
                    attrReq.setResult(provAttrReqResult);
                    // Error occurred while applying the entitlement- log
                    log.error(() -> new StringBuilder("Exception in setEntitlements method for user ").append(userName)
                            .append(" while ").append(operation).append("ing Entitlement ").append(entitlementName)
                            .append(" (").append(attrName).append(" ) for Application : ")
                            .append(_applicationName).append(" Exception is ").append(strActualError)
                            .toString());
                    // Remove entry from original list as we need to rollback
                    entitlementIter.remove();
                }

            }

            // After a failure keep only the entitlements that were set.
            if (!allEntitlementsWereSet) {
                for (Iterator<String> entitlementIter = mapWithEntitlementNames.keySet().iterator(); entitlementIter.hasNext();) {
                    String entitlement = entitlementIter.next();
                    if (!Util.isEmpty(entitlementsThatWereSet) && !entitlementsThatWereSet.contains(entitlement)) {
                        entitlementIter.remove();
                    }
                }
            }

            return allEntitlementsWereSet;
    }

  /**
     * Method to call relevant methods that would process any of the 4 types of remove requests for the user.
     * This method handles the loop for removing each entitlement in the list.
     *
     * @param connection
     *          - DB connection.
     * @param userName
     *          - Username for the current user object.
     * @param listOfEntsToRemove
     *          - List of entitlements to be removed.
     * @param operation
     *          - Operation to be performed.
     * @param attrName
     *          - Name of the attribute.
     * @param isRole
     *          - True if it is group role, false otherwise.
     * @param mapOfRemovedEntitlements
     *          - Contains details of entitlements being removed.
     * @return - <b>True</b> if all entitlements in the list are successfully removed,
     *           <b>False</b> if all entitlements are not removed (atleast one failure occured in removal of a privilege).
     *
     * @see SAPHANAConnector#addRemoveCatalogRoles(Connection connection, String userName, String attrValue, Operation operation)
     * @see SAPHANAConnector#addRemoveRepositoryRoles(Connection connection, String userName, String attrValue, Operation operation)
     * @see SAPHANAConnector#addRemoveSystemPrivileges(Connection connection, String userName, String attrValue, Operation operation)
     * @see SAPHANAConnector#addRemoveApplicationPrivileges(Connection connection, String userName, String attrValue, Operation operation)
     */
    private boolean  removeEntitlements(Connection connection, String userName, List<String> listOfEntsToRemove, Operation operation,
            String attrName, boolean isRole, Map<String, AttributeRequest> mapOfRemovedEntitlements)
                                throws ConnectorException, SQLException {
            // Starts true, so with nothing to remove it returns true.
            boolean allEntitlementsWereRemoved = true;

            List<String> entitlementsThatWereRemoved = new ArrayList<>();
            StringBuilder paramsToSet = new StringBuilder();

            // Move the entitlements from the list into the map of removed entitlements

            for (Iterator<String> it = listOfEntsToRemove.iterator(); it.hasNext();) {

                String roleToRemove = it.next();
                // Values stay null because only the names are used below; a name listed twice
                // becomes one key and is revoked once.
                mapOfRemovedEntitlements.put(roleToRemove, null);
                if (isRole) {
                    // One placeholder per list entry with a trailing comma, so three roles give
                    // "?,?,?,". A name listed twice still adds two placeholders for its single
                    // key.
                    paramsToSet.append("?,");
                }
                // Removing through the iterator empties the caller's list, so after this call the
                // map is the only record of which entitlements were targeted.
                it.remove();

            }
            // Look up the role names (only for roles)
            if (isRole) {
                // Runs before any revoke so the lookup sees every name just moved into the map.
                getRoleNames(connection, mapOfRemovedEntitlements, paramsToSet,
                        userName);
            }

            // Iterate through the map of removed entitlements.
            for (Iterator<String> iterator = mapOfRemovedEntitlements.keySet().iterator(); iterator.hasNext();) {
                // Entry to be fetched from iterator is same as entitlementName.
                String entitlementName = iterator.next();
                // Errors are caught per entitlement and the loop goes on; the declared checked
                // exceptions can only come from the getRoleNames call above.
                try {
                    callAddRemoveMethodsForEntitlements(connection, userName, entitlementName, operation, attrName);
                    entitlementsThatWereRemoved.add(entitlementName);
                } catch (Exception e) {
                    allEntitlementsWereRemoved = false;
                    log.error(() -> new StringBuilder("Exception in removeEntitlements method for user ").append(userName)
                            .append(" while ").append(operation).append("ing Entitlement ").append(entitlementName)
                            .append(" (").append(attrName).append(" ) for Application : ")
                            .append(_applicationName).append(" Exception is ").append(e.getMessage())
                            .toString());
                    // Remove entry from original list as we need to rollback
                    iterator.remove();
                }
            }

            // After a failure keep only the entitlements that were removed.
            if (!allEntitlementsWereRemoved) {
                for (Iterator<String> entitlementIter = mapOfRemovedEntitlements.keySet().iterator(); entitlementIter
                        .hasNext();) {
                    String entitlement = entitlementIter.next();
                    if (!Util.isEmpty(entitlementsThatWereRemoved) && !entitlementsThatWereRemoved.contains(entitlement)) {
                        entitlementIter.remove();
                    }
                }
            }

            return allEntitlementsWereRemoved;
    }

  /**
     * Rolls back entitlements as part of set failure.
     *
     * @param connection
     *          - DB connection.
     * @param userName
     *          - Username for the current user.
     * @param mapWithEntitlementNames
     *          - Map of entitlements(Name as key and ProvisioningPlan Attribute Request as value).
     * @param operation
     *          - Operation to be performed(add or remove).
     * @param attrName
     *          - Name of the attribute.
     * @return <b>True</b> if roll back is successful. <b>False</b> if roll back fails.
     *
     * @see SAPHANAConnector#removeEntitlements
     */
    private boolean  rollBackEntitlements(Connection connection, String userName, Map<String, AttributeRequest> mapWithEntitlementNames,
            Operation operation, String attrName) {
            // Starts true, so a null or empty map returns true with nothing executed.
            boolean allSetEntitlementsWereRolledBack = true;
            // Apply the given operation to each entitlement to undo the earlier change.
            if (!Util.isEmpty(mapWithEntitlementNames)) {
                // A failure is logged and the loop continues, so one bad entitlement does not stop
                // the others being restored. The map itself is never changed here.
                for (Iterator<String> entitlementIter = mapWithEntitlementNames.keySet().iterator(); entitlementIter.hasNext();) {
                    String entitlementName = entitlementIter.next();
                    try {
                        callAddRemoveMethodsForEntitlements(connection, userName, entitlementName, operation, attrName);
                    } catch (Exception e) {
                        allSetEntitlementsWereRolledBack = false;
                        // Error occurred while rolling back the entitlement- log
                        log.error(() -> new StringBuilder("Exception in rollBackEntitlements method for user ").append(userName)
                                .append(" while ").append(operation).append("ing Entitlement ").append(entitlementName)
                                .append(" (").append(attrName).append(" ) for Application : ")
                                .append(_applicationName).append(" Exception is ").append(e.getMessage())
                                .toString());
                    }
                }
            }

            return allSetEntitlementsWereRolledBack;
    }

    /**
     * Method would call relevant method to add/revoke the current entitlement to/from the user.
     *
     * @param connection
     *          - DB connection.
     * @param userName
     *          - Username for the current user object.
     * @param entitlementName
     *          - Name of the entitlement to be added/revoked.
     * @param operation
     *          - ProvisioningPlan Operation (add or remove).
     * @param attrName
     *          - Name of the attribute.
     * @throws ConnectorException
     *
     * @see SAPHANAConnector#addRemoveCatalogRoles(Connection connection, String userName, String attrValue, Operation operation)
     * @see SAPHANAConnector#addRemoveRepositoryRoles(Connection connection, String userName, String attrValue, Operation operation)
     * @see SAPHANAConnector#addRemoveSystemPrivileges(Connection connection, String userName, String attrValue, Operation operation)
     * @see SAPHANAConnector#addRemoveApplicationPrivileges(Connection connection, String userName, String attrValue, Operation operation)
     */
    private void callAddRemoveMethodsForEntitlements(Connection connection, String userName,
            String entitlementName, Operation operation, String attrName) throws ConnectorException {

            // Dispatch by attribute type
            if (attrName.equals(SAPHANAGroupType.CATALOG_ROLES.toString())) {
                // attrName must equal a constant name exactly, case included; any other value
                // matches no branch, runs nothing and throws nothing, so callers count it as
                // applied.
                addRemoveCatalogRoles(connection, userName, entitlementName, operation);
            } else if (attrName.equals(SAPHANAGroupType.REPOSITORY_ROLES.toString())) {
                addRemoveRepositoryRoles(connection, userName, entitlementName, operation);
            } else if (attrName.equals(SAPHANAGroupType.SYSTEM_PRIVILEGES.toString())) {
                addRemoveSystemPrivileges(connection, userName, entitlementName, operation);
            } else if (attrName.equals(SAPHANAGroupType.APPLICATION_PRIVILEGES.toString())) {
                addRemoveApplicationPrivileges(connection, userName, entitlementName, operation);
            }
    }

	/**
	 * This method contains the logic to provide the requested entitlements to the user
	 * at the hana application. It takes the map of requested entitlements and, for each one,
	 * calls callAddRemoveMethodsForEntitlements. A failure is recorded on the attribute request's result.
	 * 
	 * @param connection {@link Connection}
	 * @param userName {@link String}
	 * @param mapWithRoleIDs Map with requested Entitlement name as key and its attribute request as value
	 * @throws Exception
	 */
	private void executeEntitlements(Connection connection,String userName,Map<String,AttributeRequest> mapWithRoleIDs) throws Exception
	{
		Operation op = null;
		String attrName = null;
		String roleName = null;

		for(Iterator<String> itr = mapWithRoleIDs.keySet().iterator();itr.hasNext();)
		{
			roleName = itr.next();
			AttributeRequest attributeReq = mapWithRoleIDs.get(roleName);
			op = attributeReq.getOp();
			attrName = attributeReq.getName();

			ProvisioningResult provAttrReqResult = attributeReq.getResult();
			// Reuses an existing result so that errors already on the request are kept alongside
			// the new one.
			if(provAttrReqResult == null)
			{
				provAttrReqResult = new ProvisioningResult();
			}

			// A failure is recorded on this request only, and the loop goes on with the remaining
			// entitlements. Successful requests get no result set here.
			try
			{
				callAddRemoveMethodsForEntitlements(connection , userName , roleName, op, attrName);
			}
			catch (Exception e)
			{
				String message = e.getMessage();

				provAttrReqResult.addError(message);
				provAttrReqResult.setStatus(ProvisioningResult.STATUS_FAILED);
				attributeReq.setResult(provAttrReqResult);

				// Copies made because the loop reassigns op, roleName and attrName, and the lambda
				// can only capture effectively final locals.
				Operation opToLog = op;
				String roleNameToLog = roleName;
				String attrNameToLog = attrName;
				log.error(() -> "Exception in executeEntitlements method for user " + userName + " while " + opToLog + "ing Entitlement "
						+ roleNameToLog + " (" + attrNameToLog + " ) for Application : " + _applicationName + " Exception is " + message);
			}
		}
	}

	/**
	 * This method adds or removes the system privileges from the user based on requested operation
	 * on the hana system.
	 * 
	 * @param connection {@link Connection}
	 * @param userName {@link String}
	 * @param privName {@link String}
	 * @param op {@link Operation}
	 * @throws ConnectorException
	 */
	private void addRemoveSystemPrivileges(Connection connection, String userName, String privName, Operation op)  throws ConnectorException
	{
		// An invalid privilege returns without a statement and without recording any error on the
		// request.
		boolean isPrivValid = isPrivilegeValid(privName, connection);
		if(!isPrivValid)
		{
			return ;
		}
		// double any embedded quotes so the names stay inside their quoted identifiers
		String quotedPrivName = privName == null ? null : privName.replace("\"", "\"\"");
		String quotedUserName = userName == null ? null : userName.replace("\"", "\"\"");
		PreparedStatement stmt = null;
		StringBuilder rolequery = new StringBuilder();
		// Set is handled the same way as Add and issues a GRANT.
		if (op.equals(Operation.Add) || op.equals(Operation.Set))
		{
			rolequery.append("GRANT ");
			rolequery.append("\"");
			rolequery.append(quotedPrivName);
			rolequery.append("\"");
			rolequery.append(" to ");
			rolequery.append("\"");
			rolequery.append(quotedUserName);
			rolequery.append("\"");			
		} 
		else if (op.equals(Operation.Remove))
		{
			rolequery.append("REVOKE ");
			rolequery.append("\"");
			rolequery.append(quotedPrivName);
			rolequery.append("\"");
			rolequery.append(" from ");
			rolequery.append("\"");
			rolequery.append(quotedUserName);
			rolequery.append("\"");
		}

		try
		{
			stmt = connection.prepareStatement(rolequery.toString());
			executeStatement(stmt, false);
		}
		catch (Exception e) 
		{
			log.error(() -> "Exception occured in addRemoveSystemPrivileges method for user " + userName + " while " + op.toString() + "ing System Privilege " + privName +
					" for Application : " + _applicationName, e);
			throw new ConnectorException(e);
		}
		finally 
		{
			closeStatement(stmt);
		}
	}

	/**
	 * This method adds or removes the application privileges from the user based on requested operation
	 * on the hana system.
	 * 
	 * @param connection {@link Connection}
	 * @param userName {@link String}
	 * @param privName {@link String}
	 * @param operation {@link Operation}
	 * @throws ConnectorException
	 */
	private void addRemoveApplicationPrivileges(Connection connection, String userName, String privName, Operation operation) throws ConnectorException
	{	
		CallableStatement stmt = null;
		StringBuilder quotedPrivName = new StringBuilder();
		// A null or empty privName leaves the builder empty, so an empty string is bound as the
		// privilege.
		if(Util.isNotNullOrEmpty(privName))
		{
			quotedPrivName.append("\"");
			quotedPrivName.append(privName);
			quotedPrivName.append("\"");
		}
		StringBuilder privQuery = new StringBuilder();
		privQuery.append("CALL ");
		if (operation.equals(Operation.Add) || operation.equals(Operation.Set))
		{
			privQuery.append("_SYS_REPO.GRANT_APPLICATION_PRIVILEGE");					
		}
		else if (operation.equals(Operation.Remove))
		{
			privQuery.append("_SYS_REPO.REVOKE_APPLICATION_PRIVILEGE");
		}
		privQuery.append("(?,?)");

		try
		{
			// The privilege and user are bound as call parameters rather than spliced into the
			// SQL. Only the procedure name varies with the operation.
			stmt = connection.prepareCall(privQuery.toString());
			stmt.setString(1, quotedPrivName.toString());
			stmt.setString(2, userName);
			executeStatement(stmt, false);	
		}
		catch(Exception e)
		{
			log.error(()-> "Exception occured in addRemoveApplicationPrivileges method for user " + userName + 
					" while " + operation.toString() + "ing Application Privilege " + privName + " for Application : " + _applicationName,e);
			throw new ConnectorException(e);
		}
		finally
		{
			closeStatement(stmt);
		}
	}

	/**
	 * This method adds or removes the catalog roles from the user based on requested operation
	 * on the hana system. 
	 * 
	 * @param connection {@link Connection}
	 * @param userName {@link String}
	 * @param roleName {@link String} 
	 * @param operation {@link Operation}
	 * @throws ConnectorException
	 */
	private void addRemoveCatalogRoles(Connection connection, String userName, String roleName, Operation operation) throws ConnectorException
	{

		// double any embedded quotes so the user name stays inside its quoted identifier
		String quotedUserName = userName == null ? null : userName.replace("\"", "\"\"");
		PreparedStatement stmt = null;
		StringBuilder rolequery = new StringBuilder();
		if (operation.equals(Operation.Add) || operation.equals(Operation.Set))
		{
			rolequery.append("GRANT ");
			// roleName is inserted without quoting. It must already be a complete identifier, such
			// as the quoted and schema-qualified keys that getRoleNames puts in the map.
			rolequery.append(roleName);
			rolequery.append(" to ");
			rolequery.append("\"");
			rolequery.append(quotedUserName);
			rolequery.append("\"");			

		} 
		else if (operation.equals(Operation.Remove))
		{
			rolequery.append("REVOKE ");
			rolequery.append(roleName);
			rolequery.append(" from ");
			rolequery.append("\"");
			rolequery.append(quotedUserName);
			rolequery.append("\"");
		}

		try
		{
			stmt = connection.prepareStatement(rolequery.toString());
			executeStatement(stmt, false);		
		}
		catch (Exception e) 
		{
			log.error(() -> "Exception occured in addRemoveCatalogRoles method for user " + userName + " while " + operation.toString() + "ing Catalog Role " + roleName +
					" for Application : " + _applicationName, e);
			throw new ConnectorException(e);
		}
		finally 
		{
			closeStatement(stmt);
		}

	}

	/**
	 * This method is used to fetch the role names from the ROLES table on the basis of role ids.
	 * Role Id for the role are fetched from the requested Map of role ids and attribute requests.
	 * Found entries are re-keyed in the map by their resolved role name.
	 * 
	 * @param connection {@link Connection}
	 * @param mapWithRoleIDs {@link Map<String,AttributeRequest>}
	 * @param paramsToSet requested roleIDs
	 * @param userName {@link String}
	 * @return list of role ids that were not found in the role table
	 * @throws SQLException
	 * @throws ConnectorException
	 */
	@SuppressWarnings("resource")
	private List<String> getRoleNames(Connection connection, Map<String,AttributeRequest> mapWithRoleIDs, StringBuilder paramsToSet 
			, String userName) throws SQLException, ConnectorException
	{
		// role ids that are still left in this list were not found on the database
		List<String> roleIDList;

		PreparedStatement stmt = null;
		ResultSet result = null;
		roleIDList = new ArrayList<>();
		try 
		{

			if(Util.isNotNullOrEmpty(paramsToSet.toString()))
			{
				int len = paramsToSet.length();
				// Drops the trailing separator left by the caller, so "?,?," becomes "?,?" and the
				// IN list parses. It assumes one placeholder per map key.
				paramsToSet.deleteCharAt(len-1);
			}

			//	Prepare the Query to find role name based on role IDs.
			String query = "SELECT role_name,role_schema_name,role_id FROM ROLES WHERE role_id in ( " + paramsToSet.toString() + " )";
			stmt = connection.prepareStatement(query);
			// setting role id parameters into the statement
			int index = 1;
			// Binds ids in key-set order. The count must match the placeholders in paramsToSet or
			// the statement fails. The key set is not changed until the result loop below.
			for (Iterator<String> roleIDs = mapWithRoleIDs.keySet().iterator();roleIDs.hasNext();)
			{
				String roleID = roleIDs.next();
				roleIDList.add(roleID);
				stmt.setString(index++,roleID );
			}

			result = executeStatement(stmt, true);

			// Here result will contain the list of roleName with their role schema name and role IDs.
			while(result.next())
			{
				// Defaults to true so that rows which are not catalog role removals are kept.
				boolean boolToCheckGrantorOfRole = true;
				StringBuilder roleName = new StringBuilder();
				roleName.append("\"");
				String fetchedRoleName = result.getString("role_name");
				// double any embedded quotes so the name stays inside its quoted identifier
				roleName.append(fetchedRoleName == null ? null : fetchedRoleName.replace("\"", "\"\""));
				roleName.append("\"");

				String roleSchema = result.getString("role_schema_name");
				String currentRoleID = result.getString("role_id");
				AttributeRequest attrReq = mapWithRoleIDs.get(currentRoleID);

				// Only catalog role removals are checked against the grantor. Every other row
				// keeps the default of true and goes on to be re-keyed.
				if(attrReq == null || (!Util.nullSafeCaseInsensitiveEq(attrReq.getName(), SAPHANAGroupType.CATALOG_ROLES.toString()))
						|| (!attrReq.getOperation().equals(Operation.Remove)))
				{
				}
				else
				{
					// A catalog role removal is only kept when getGrantorOfROLE() allows it;
					// otherwise the request is dropped from the map and the list.
					boolToCheckGrantorOfRole = getGrantorOfROLE(result.getString("role_name"),attrReq,connection,userName);

					if(!boolToCheckGrantorOfRole)
					{
						// A request dropped here is also taken out of roleIDList, so it is not
						// reported as a role missing from the database.
						mapWithRoleIDs.remove(currentRoleID);
						roleIDList.remove(currentRoleID);
						continue;
					}
				}

				if(roleSchema != null)
				{
					StringBuilder roleSchemaName = new StringBuilder();
					roleSchemaName.append("\"");
					roleSchemaName.append(roleSchema.replace("\"", "\"\""));
					roleSchemaName.append("\"");

					// Qualify the role name with its schema.
					roleName = new StringBuilder(resolveRoleName(roleName.toString(),roleSchemaName.toString()));
				}

				// Re-keys the request from its role id to the quoted, schema-qualified role name.
				// Later steps then use the key as the SQL identifier.
				mapWithRoleIDs.remove(currentRoleID);
				mapWithRoleIDs.put(roleName.toString(),attrReq);
				roleIDList.remove(currentRoleID);
			}

		}
		catch (Exception e) 
		{
			log.error(() -> "Exception in getRolesNames for Application : " + _applicationName ,e);
			throw new ConnectorException(e);
		}
		finally
		{
			closeStatement(stmt);
			closeResult(result);
		}

		// Whatever is still in the list matched no row in ROLES. The caller gets these ids back.
		if(!Util.isEmpty(roleIDList))
		{
			// The remaining role ids were not found in the database.
			log.debug(()-> "Roles that were not found on the database are : " + roleIDList.toString());
		}
		return roleIDList;
	}

    private void addRemoveRepositoryRoles(Connection connection, String userName, String roleName, ProvisioningPlan.Operation op)
            throws ConnectorException {
        CallableStatement stmt = null;
        StringBuilder rolequery;
        // Strip surrounding double quotes from the role name
        if (Util.isNotNullOrEmpty(roleName) && roleName.startsWith("\"") && roleName.endsWith("\"")) {
            int length = roleName.length() - 1;
            roleName = roleName.substring(1, length);
        }
        rolequery = new StringBuilder();

        rolequery.append("CALL ");

        if (op.equals(ProvisioningPlan.Operation.Add) || op.equals(ProvisioningPlan.Operation.Set)) {
            rolequery.append("_SYS_REPO.GRANT_ACTIVATED_ROLE");
        } else if (op.equals(ProvisioningPlan.Operation.Remove)) {
            rolequery.append("_SYS_REPO.REVOKE_ACTIVATED_ROLE");
        }
        rolequery.append("(?,?)");

        try {

            stmt = connection.prepareCall(rolequery.toString());
            stmt.setString(1, roleName);
            stmt.setString(2, userName);
            executeStatement(stmt, false);
        } catch (Exception e) {
            String roleNameToLog = roleName;
            log.error(() -> new StringBuilder("Exception occured in addRemoveRepositoryRoles method for user ").append(userName).append(" while ")
                    .append(op.toString()).append("ing Repository Role ").append(roleNameToLog).append(" for Application : ").append(_applicationName).toString(), e);
            throw new ConnectorException(e);
        } finally {
            closeStatement(stmt);

        }
    }

    private void populateRolesNamesFromRoleIds(Connection connection, Map<String, ProvisioningPlan.AttributeRequest> mapWithRoleIDs,
                                               StringBuilder queryParamToSet, String userName) throws ConnectorException {

        List<String> unProcessedRoles = new ArrayList<>();
        try {
            unProcessedRoles = getRoleNames(connection, mapWithRoleIDs, queryParamToSet, userName);
            if (!Util.isEmpty(unProcessedRoles)) {
                for (Iterator<String> iterator = unProcessedRoles.iterator(); iterator.hasNext(); ) {
                    String unProcessedRole = iterator.next();
                    StringBuffer errorMsg = new StringBuffer();
                    errorMsg.append("Role ID ");
                    errorMsg.append(unProcessedRole);
                    errorMsg.append(" does not exist on the SAP HANA database");
                    ProvisioningPlan.AttributeRequest attrReq = mapWithRoleIDs.get(unProcessedRole);
                    ProvisioningResult provResult = attrReq.getResult();
                    if (provResult == null) {
                        provResult = new ProvisioningResult();
                    }
                    provResult.addError(errorMsg.toString());
                    provResult.setStatus("failed");
                    attrReq.setResult(provResult);
                    mapWithRoleIDs.remove(unProcessedRole);
                    iterator.remove();
                }
            }
        } catch (Exception e) {
            log.error(() -> new StringBuilder("Exception in populateRolesNamesFromRoleIds for Application : ").append(_applicationName).toString(), e);
            throw new ConnectorException(e);
        }
    }

    private String createUser(Connection connection, Map<String, Object> attrMap, ProvisioningPlan.AbstractRequest req)
            throws ConnectorException {
        String userName = null;
        String password = null;
        String isRestricted = null;
        PasswordMode passwordMode = null;
        Object mode = null;
        String emailAddress = null;
        String timeZone = null;
        String validFrom = null;
        String validUntil = null;
        boolean disablePassword = false;
        boolean isParameter = false;
        PreparedStatement stmt = null;
        try {
            String temp = Util.getString(attrMap, "USER_NAME");
            if (Util.isNullOrEmpty(temp)) {
                throw new ConnectorException("User Name can not be null");
            }
            userName = temp.toUpperCase();
            throwExceptionIfEntityContainsWhitespaces(userName);
            temp = Util.getString(attrMap, "Password");
            if (!Util.isNullOrEmpty(temp)) {
                temp = escapeQuotes(temp, connection,
                        "SELECT ESCAPE_DOUBLE_QUOTES(?) \"ESCAPED_INPUT_SEQUENCE\" FROM DUMMY;");
                if (!Util.isNothing(temp)) {
                    password = temp;
                }
            }
            temp = Util.getString(attrMap, "IS_RESTRICTED");
            if (!Util.isNullOrEmpty(temp)) {
                isRestricted = temp;
            }
            mode = Util.get(attrMap, "PasswordMode");
            if (mode != null) {
                passwordMode = (PasswordMode) mode;
            }
            temp = Util.getString(attrMap, "EMAIL_ADDRESS");
            if (!Util.isNullOrEmpty(temp)) {
                emailAddress = temp;
                isParameter = true;
            }
            temp = Util.getString(attrMap, "TIME_ZONE");
            if (!Util.isNullOrEmpty(temp)) {
                timeZone = temp;
                isParameter = true;
            }
            temp = Util.getString(attrMap, "VALID_FROM");
            if (!Util.isNullOrEmpty(temp)) {
                validFrom = temp;
                validateValidFromWithFutureDate(connection, validFrom);
            }
            temp = Util.getString(attrMap, "VALID_UNTIL");
            if (!Util.isNullOrEmpty(temp)) {
                validUntil = temp;
            }
            disablePassword = Util.otob(attrMap.get("DISABLE_PASSWORD"));
            if (disablePassword) {
                // A password is still required to create the user; it is disabled afterwards
                password = generateRandomPassword(connection);
            }
            StringBuilder query = new StringBuilder();
            query.append("CREATE ");
            if (Util.isNotNullOrEmpty(isRestricted) && isRestricted.equalsIgnoreCase("TRUE")) {
                query.append("RESTRICTED ");
            }
            if (!Util.isNullOrEmpty(userName)) {
                query.append("USER ");
                query.append(toUserIdentifier(userName));
            }
            if (Util.isNotNullOrEmpty(password)) {
                query.append(" PASSWORD \"");
                query.append(password);
                query.append("\"");
            }
            if (passwordMode != null && !disablePassword && passwordMode.equals(PasswordMode.PERMANENT)) {
                query.append(" NO FORCE_FIRST_PASSWORD_CHANGE");
            }
            if (!Util.isNullOrEmpty(validFrom)) {
                query.append(" VALID FROM '");
                query.append(validFrom.replace("'", "''"));
                query.append("'");
            }
            if (!Util.isNullOrEmpty(validUntil)) {
                if (!Util.isNullOrEmpty(validFrom)) {
                    query.append(" UNTIL '");
                } else {
                    query.append(" VALID UNTIL '");
                }
                query.append(validUntil.replace("'", "''"));
                query.append("'");
            }
            if (isParameter) {
                query.append(" SET PARAMETER ");
                boolean isFirstParameter = true;
                if (!Util.isNullOrEmpty(emailAddress)) {
                    setParameters("'EMAIL ADDRESS'", emailAddress, query, isFirstParameter);
                    isFirstParameter = false;
                }
                if (!Util.isNullOrEmpty(timeZone)) {
                    setParameters("'TIME ZONE'", timeZone, query, isFirstParameter);
                    isFirstParameter = false;
                }
            }
            stmt = connection.prepareStatement(query.toString());
            executeStatement(stmt, false);
            if (disablePassword) {
                disablePassword(connection, userName);
            }
            if (passwordMode != null && !disablePassword && passwordMode.equals(PasswordMode.INITIAL)) {
                forcePasswordinInitalMode(userName, connection);
            }
            String userId = getUserIDFromName(connection, userName);
            req.setNativeIdentity(userId);
        } catch (Exception e) {
            String userNameToLog = userName;
            log.error(() -> new StringBuilder("Exception while creating user ").append(userNameToLog)
                    .append(" for Application : ").append(_applicationName).toString(), e);
            throw new ConnectorException(e);
        } finally {
            closeStatement(stmt);
        }
        return userName;
    }

    private void disablePassword(Connection connection, String userName) throws SQLException, ConnectorException {
        try (PreparedStatement preparedStatement = connection.prepareStatement(new StringBuilder("ALTER USER ")
                .append(toUserIdentifier(userName)).append(" DISABLE PASSWORD").toString())) {
            executeStatement(preparedStatement, false);
        } catch (ConnectorException e) {
            // Roll back a user that was just created
            if (currentOperationType == ProvisioningPlan.ObjectOperation.Create) {
                dropUser(connection, userName);
            }
            throw new ConnectorException("Exception occured in disablePassword ", e);
        }
    }

    private void dropUser(Connection connection, String userName) throws ConnectorException {
        boolean useRestrictOnDrop = getAttribute("useRestrictOnDrop") == null ? true
                : getBooleanAttribute("useRestrictOnDrop");
        StringBuilder sql = new StringBuilder();
        sql.append("DROP USER ");
        sql.append(toUserIdentifier(userName));
        if (!useRestrictOnDrop) {
            sql.append(" CASCADE");
        }
        try (PreparedStatement preparedStatement = connection.prepareStatement(sql.toString())) {
            executeStatement(preparedStatement, false);
        } catch (SQLException e) {
            throw new ConnectorException("Exception occured while dropping user ", e);
        }
    }

    @Untraced
    private String generateRandomPassword(Connection connection) throws ConnectorException {
        String password = null;
        try (PreparedStatement stmt = connection.prepareStatement("SELECT GENERATE_PASSWORD(8) as GENERATE_PASSWORD FROM Dummy");
             ResultSet resultset = executeStatement(stmt, true)) {
            while (resultset.next()) {
                password = resultset.getString("GENERATE_PASSWORD");
            }

        } catch (SQLException e) {
            throw new ConnectorException("Exception Occured while disabling the password", e);
        }
        return password;
    }

    private void setParameters(String paramterName, String paramterValue, StringBuilder query, boolean isFirstParameter) {
        if (!isFirstParameter) {
            query.append(new StringBuilder(" , ").append(paramterName).append(" = '").toString());
        } else {
            query.append(new StringBuilder(" ").append(paramterName).append(" = '").toString());
        }
        // Double single quotes so the value stays inside the SQL string literal
        query.append(paramterValue == null ? null : paramterValue.replace("'", "''"));
        query.append("'");
    }

    private void throwExceptionIfEntityContainsWhitespaces(String name) throws InvalidRequestException {
        if (!Util.isNothing(name) && name.indexOf(" ") != -1) {
            throw new InvalidRequestException(new Message("con_invalid_provisioning_request_exception",
                    new Object[0]).toString());
        }
    }

    private void forcePasswordinInitalMode(String userName, Connection connection) throws Exception {
        PreparedStatement stmt = null;
        StringBuilder sql = new StringBuilder();
        sql.append("ALTER USER ");
        sql.append(toUserIdentifier(userName));
        sql.append(" FORCE PASSWORD CHANGE");
        try {
            stmt = connection.prepareStatement(sql.toString());
            executeStatement(stmt, false);
        } catch (Exception e) {
            log.error(() -> new StringBuilder("Exception while setting password of user ").append(userName)
                    .append(" in initial mode for Application : ").append(_applicationName).toString(), e);
            throw new ConnectorException(e);
        } finally {
            closeStatement(stmt);
        }
    }

	private void setPasswordInitialMode(String userName, Connection connection, String password) throws Exception {
		PreparedStatement stmt = null;
		StringBuilder sql = new StringBuilder();
		sql.append("ALTER USER ").append(toUserIdentifier(userName)).append(" PASSWORD \"").append(password).append("\"");
		try {
			stmt = connection.prepareStatement(sql.toString());
			executeStatement(stmt, false);
			log.info(() -> "Password changed Successfully for user " + userName);
		} catch (Exception e) {
			log.error(() -> "Exception while setting password of user " + userName
					+ " in temporary mode for Application : " + _applicationName, e);
			throw new ConnectorException(e);
		} finally {
			closeStatement(stmt);
		}
	}

	private void setPasswordInPermanentMode(String userName, Connection connection, String password) throws Exception {
		PreparedStatement stmt = null;
		StringBuilder sql = new StringBuilder();
		sql.append("ALTER USER ").append(toUserIdentifier(userName)).append(" PASSWORD \"").append(password).append("\"")
				.append(" NO FORCE_FIRST_PASSWORD_CHANGE");
		try {
			stmt = connection.prepareStatement(sql.toString());
			executeStatement(stmt, false);
			log.info(() -> "Password changed Successfully for user " + userName);
		} catch (Exception e) {
			log.error(() -> "Exception while setting password of user " + userName
					+ " in permanent mode for Application : " + _applicationName, e);
			throw new ConnectorException(e);
		} finally {
			closeStatement(stmt);
		}
	}

	private List<String> getColumnNamesAndLabels(ResultSet result) throws SQLException {
		List<String> columnNames = new ArrayList<>();
		ResultSetMetaData metaData = result.getMetaData();
		if (metaData != null) {
			int cols = metaData.getColumnCount();

			for (int i = 1; i <= cols; i++) {
				String colName = metaData.getColumnLabel(i);
				columnNames.add(colName);
			}
		}
		return columnNames;
	}

	@SensitiveTraceReturn
	private String escapeQuotes(String password, Connection connection, String queryToEscapeQuotes)
			throws ConnectorException {
		PreparedStatement statement = null;
		ResultSet resultSet = null;
		try {
			statement = connection.prepareStatement(queryToEscapeQuotes);
			statement.setString(1, password);
			resultSet = executeStatement(statement, true);
			if (resultSet.next()) {
				return resultSet.getString("ESCAPED_INPUT_SEQUENCE");
			}
		} catch (SQLException e) {
			throw new ConnectorException(e);
		} finally {
			closeResult(resultSet);
			closeStatement(statement);
		}
		return null;
	}

	private boolean isPrivilegeValid(String privilegeName, Connection connection) throws ConnectorException {
		PreparedStatement statement = null;
		ResultSet resultSet = null;
		try {
			statement = connection
					.prepareStatement("select NAME from PRIVILEGES where NAME = ? AND TYPE = 'SYSTEMPRIVILEGE';");
			statement.setString(1, privilegeName);
			resultSet = executeStatement(statement, true);
			if (!resultSet.next())
				throw new InvalidRequestException(
						new Message("con_system_privilege_does_not_exist_exception", new Object[] { privilegeName })
								.toString());
		} catch (SQLException e) {
			throw new ConnectorException(e);
		} finally {
			closeResult(resultSet);
			closeStatement(statement);
		}
		return true;
	}

	@Override
	public JDBCObjectIterator iterateObjects(String objectType, Filter filter, Map<String, Object> options)
			throws ConnectorException {
		LoggerUtil.setOperation(LoggerUtil.opIterateObjects);
		Map<String, Object> connectionMap = new HashMap<String, Object>();
		Connection connection = null;
		int pageSize = 0;
		this._lastEntityName = -1;
		this._columnList = null;
		try {
			this._ruleState = new HashMap<>();
			Schema schema = getSchema(objectType);
			connectionMap = validateConfigParameters();
			connection = getConnection(connectionMap);
			if (objectType.equalsIgnoreCase(ObjectType.ACCOUNT.toString())) {
				this._currObjType = ObjectType.ACCOUNT;
				getPasswordPolicyDetails(connection, "select property, value from m_password_policy");
			} else if (objectType.equalsIgnoreCase(ObjectType.CATALOG_ROLE.toString())) {
				this._currObjType = ObjectType.CATALOG_ROLE;
			} else if (objectType.equalsIgnoreCase(ObjectType.REPOSITORY_ROLE.toString())
					|| objectType.equalsIgnoreCase("group")) {
				this._currObjType = ObjectType.REPOSITORY_ROLE;
			}
			if (this._currObjType == ObjectType.ACCOUNT) {
				logSAPHANADatbaseVersioin(connection);
				logSAPHanaJarDetails();
			}
			pageSize = getIntAttribute("chunkToFetch");
			if (pageSize > 0) {
				_pageSize = pageSize;
			}
			log.debug(() -> new StringBuilder().append(objectType.toUpperCase().toString())
					.append(" aggregation request with page size ").append(_pageSize)
					.append(" received for application ").append(_applicationName).toString());
			initializePreparedStatements(connection, schema, filter, options);
			ResultSet results = getResultSet(connection, schema, filter, options);
			this._columnList = getColumnNamesAndLabels(results);
			this.iterator = new SAPHANAIterator(schema, results, connection, options, filter, objectType);
		} catch (ConnectorException e) {
			log.error(() -> {
				StringBuilder sb = new StringBuilder();
				sb.append("Exception on iterateObjects for application : ");
				sb.append(_applicationName);
				sb.append(" exception is ");
				sb.append(e.getMessage());
				return sb.toString();
			}, e);
			closeAggregationResources(connection);
			throw e;
		} catch (Exception e) {
			log.error(() -> {
				StringBuilder sb = new StringBuilder();
				sb.append("Exception on iterateObjects for application : ");
				sb.append(_applicationName);
				sb.append(" exception is ");
				sb.append(e.getMessage());
				return sb.toString();
			}, e);
			closeAggregationResources(connection);
			throw new ConnectorException(e.getMessage(), e);
		}
		return this.iterator;
	}

	private void closeAggregationResources(Connection connection) {
		closeStatement(_aggregatePreparedStatement);
		closeStatement(_rolePreparedStatement);
		closeStatement(_rolePreparedStatementWithSchema);
		closeStatement(_rolePreparedStatementWithoutSchema);
		closeStatement(_privilegePreparedStatement);
		closeConnection(connection);
	}

	private void logSAPHANADatbaseVersioin(Connection connection) {

		String query = "SELECT * FROM SYS.M_DATABASE";
		try (PreparedStatement statement = connection.prepareStatement(query);
				ResultSet result = statement.executeQuery()) {

			if (result.next()) {
				final String version = result.getString("VERSION");
				log.info(() -> new StringBuilder("SAP HANA DB VERSION : ").append(version).toString());
			}

		} catch (Exception e) {
			log.error(() -> "Exception while logging SAP HANA DB Version", e);
		}
	}

	private void logSAPHanaJarDetails() {

		try {
			final Map attMap = Util.getJarDetails(jarClass, REQ_ATTR_LIST_FOR_JAR);
			log.info(() -> new StringBuilder("ngdbc jar details : \n").append(attMap).toString());
		} catch (Exception e) {
			log.error(() -> "Exception while logging ngdbc jar details", e);
		}
	}

	public void initializePreparedStatements(Connection conn, Schema accountSchema, Filter filter, Map<String, Object> requestState)
			throws ConnectorException, SQLException {

		String query = null;

		query = returnSQLForAggregationOrGet(accountSchema, filter, requestState, conn);

    	// The lambdas below can only capture effectively final locals, and query is assigned
    	// twice, so this copy is what gets logged.
    	final String queryToLog = query;
        log.debug(() -> {
            final String msg = new StringBuilder().append("initialize PreparedStatement for executing aggregation query for Application").append(_applicationName).toString();            return msg;
        });
        _aggregatePreparedStatement = conn.prepareStatement(query);
        
        
        log.debug(() -> {
        	final String msg = new StringBuilder().append("Sql query is : ").append(queryToLog).toString();
           return msg;
        });

		if (_currObjType == ObjectType.ACCOUNT
				&& _finalColumnNames.contains("IS_CLIENT_CONNECT_ENABLED")) {
			// Roles are matched on name and schema together, joined with ';;', so same-named roles
			// in different schemas stay distinct. IFNULL turns a missing schema into 'default' on
			// both sides, so schema-less roles still compare equal.
			_rolePreparedStatement = conn.prepareStatement(
					"select ROLE_ID, CREATOR, ROLE_NAME, ROLE_SCHEMA_NAME from ROLES where ((ROLE_NAME || ';;') || IFNULL (ROLE_SCHEMA_NAME, 'default')) in (select ((ROLE_NAME || ';;') || IFNULL (ROLE_SCHEMA_NAME, 'default')) from SYS.GRANTED_ROLES where GRANTEE = ?) ");

		} else {
			_rolePreparedStatement = conn.prepareStatement(
					"select ROLE_ID, CREATOR, ROLE_NAME from ROLES where ROLE_NAME in (select ROLE_NAME from SYS.GRANTED_ROLES where GRANTEE = ?)");

		}
		// There are two statements because GRANTEE_SCHEMA_NAME = ? never matches a NULL schema in
		// SQL. Grantees without a schema need the IS NULL form.
		if (_currObjType == ObjectType.CATALOG_ROLE
				&& _finalColumnNames.contains("ROLE_SCHEMA_NAME")) {
			_rolePreparedStatementWithSchema = conn.prepareStatement(
					"select ROLE_ID, CREATOR, ROLE_NAME, ROLE_SCHEMA_NAME from ROLES where ROLE_NAME in (select ROLE_NAME from SYS.GRANTED_ROLES where GRANTEE = ? and GRANTEE_SCHEMA_NAME = ?)");
			_rolePreparedStatementWithoutSchema = conn.prepareStatement(
					"select ROLE_ID, CREATOR, ROLE_NAME, ROLE_SCHEMA_NAME from ROLES where ROLE_NAME in (select ROLE_NAME from SYS.GRANTED_ROLES where GRANTEE = ? and GRANTEE_SCHEMA_NAME IS NULL)");

		}

		// Only application and system privileges are read; other object types in
		// SYS.GRANTED_PRIVILEGES are left out.
		_privilegePreparedStatement = conn.prepareStatement(
				"select OBJECT_TYPE, PRIVILEGE from SYS.GRANTED_PRIVILEGES  where GRANTEE = ? and (OBJECT_TYPE ='APPLICATIONPRIVILEGE' or OBJECT_TYPE ='SYSTEMPRIVILEGE')");

		// Initialization stops here rather than leaving a connector with a statement it cannot
		// run.
		if (_aggregatePreparedStatement == null || _rolePreparedStatement == null
				|| _privilegePreparedStatement == null) {
			throw new ConnectorException(new StringBuilder().append("Failed to initialize PreparedStatement for executing aggregation query for Application").append(_applicationName).toString());
		}
		log.debug(() -> {
          String msg = "Sql query is for aggregating roles attached to users is : select ROLE_ID, CREATOR, ROLE_NAME from ROLES where ROLE_NAME in (select ROLE_NAME from SYS.GRANTED_ROLES where GRANTEE = ?)";
          return msg;
       });

       log.debug(() -> {
          String msg = "Sql query is for aggregating privileges attached to users is : select OBJECT_TYPE, PRIVILEGE from SYS.GRANTED_PRIVILEGES  where GRANTEE = ? and (OBJECT_TYPE ='APPLICATIONPRIVILEGE' or OBJECT_TYPE ='SYSTEMPRIVILEGE')";
          return msg;
       });
		
		

	}

	/**
	 * Parameter 1 of the aggregation query takes _lastEntityName, and setMaxRows caps the page at
	 * _pageSize rows. A _pageSize of 0 means no JDBC row limit.
	 */
	private ResultSet getResultSet(Connection connection, Schema accountSchema, Filter filter, Map<String, Object> requestState) throws SQLException, ConnectorException {

		ResultSet resultSet = null;
		try {
			_aggregatePreparedStatement.setLong(1, _lastEntityName);
			_aggregatePreparedStatement.setMaxRows(_pageSize);
			resultSet = executeStatement(_aggregatePreparedStatement, true);
		} catch (ConnectorException e) {
			log.error(() -> {
	         String msg = new StringBuilder().append("Exception on getResultSet for application : ")
	                 .append(_applicationName).append(" exception is ").append(e.getMessage()).toString();
	                 return msg;
	        }, e);
			// The exception is rethrown unchanged after logging, so callers see the original
			// cause.
			throw e;
		}
		return resultSet;
	}

	/**
	 * The query must take one parameter, the effective date, and return a column named "rowcount"
	 * that includes active accounts. For example, rowcount 120 with 100 active logs 20 terminated.
	 * If no row comes back, nothing is logged. Any failure, including SQLException, is wrapped in
	 * ConnectorException.
	 */
	private void logTerminatedAccounts(Connection conn, String query) throws ConnectorException {

		try (PreparedStatement ps = conn.prepareStatement(query)) {
			ps.setString(1, _effectiveDateForTerminatedAccounts);

			try (ResultSet resultSet = ps.executeQuery()) {
				if (resultSet.next()) {
					final long terminatedAccountRecordCount = resultSet.getLong("rowcount");

					log.info(() -> {
			             String msg = new StringBuilder().append("Total count for Active and Terminated accounts is : ")
			                     .append(terminatedAccountRecordCount).append(" where Active account=")
			                     .append(activeAccountRecordCount).append(" and Terminated accounts=")
			                     .append((terminatedAccountRecordCount - activeAccountRecordCount)).append(" for Application ")
			                     .append(_applicationName).toString();
			                     return msg;
			          });

				}
			}
		} catch (Exception e) {
			log.error(() -> {
	         String msg = new StringBuilder().append("Exception while logging Terminated Accounts for application : ")
	                 .append(_applicationName).append(" exception is ").append(e.getMessage()).toString();
	                 return msg;
	        }, e);
			throw new ConnectorException(e);
		}
	}

	/**
	 * This works like logTerminatedAccounts, but the query takes no parameters. Future-dated
	 * accounts are rowcount minus activeAccountRecordCount.
	 */
	private void logFutureDatedAccounts(Connection conn, String query) throws ConnectorException {
		try (PreparedStatement ps = conn.prepareStatement(query)) {

			try (ResultSet resultSet = ps.executeQuery()) {
				if (resultSet.next()) {
					final long futureDatedAccountRecordCount = resultSet.getLong("rowcount");

					log.info(() -> {
			             String msg = new StringBuilder().append("Total count for Active and Future Dated accounts is : ")
			                     .append(futureDatedAccountRecordCount).append(" where Active Account=")
			                     .append(activeAccountRecordCount).append(" and Future Dated accounts=")
			                     .append((futureDatedAccountRecordCount - activeAccountRecordCount))
			                     .append(" for Application ").append(_applicationName).toString();
			                     return msg;
			          });

				}
			}
		} catch (Exception e) {
			log.error(() -> {
	         String msg = new StringBuilder().append("Exception while logging Future Dated Accounts for application :")
	                 .append(_applicationName).append(" exception is ").append(e.getMessage()).toString();
	                 return msg;
	        }, e);
			throw new ConnectorException(e);
		}
	}

  /**
   * Identity attribute value of the last built object, kept to log errors properly on failure.
   */
  private long _lastEntityName = 0;

  /**
   * Total record count of active accounts.
   */
  private long activeAccountRecordCount = 0;
  
  /**
   * Logs the total count of Active accounts.
   * 
   * @param con the database connection
   * @param activeAcctCountQuery query returning the active account count in column rowcount
   * @throws ConnectorException
   */
  private void logActiveAccounts(Connection con, String activeAcctCountQuery) throws ConnectorException {

    try (PreparedStatement pps = con.prepareStatement(activeAcctCountQuery);
        ResultSet rs = pps.executeQuery();) {
      // Only the first row is read. If there are no rows, the count keeps its previous value and
      // nothing is logged.
      if (rs.next()) {
        activeAccountRecordCount = rs.getLong("rowcount");
        log.info(() -> {
          return new StringBuilder().append("Total count for Active accounts is : ").append(activeAccountRecordCount)
              .append(" for Application ").append(_applicationName).toString();
        });
      }
    } catch (Exception e) {
      log.error(() -> {
        return new StringBuilder().append("Exception while logging Active Accounts for application : ")
            .append(_applicationName).append(" exception is ").append(e.getMessage()).toString();
      }, e);
      // Every failure, including SQLException, reaches callers as a ConnectorException.
      throw new ConnectorException(e);
    }
  }

  /**
   * Method to fetch password policy details and store in map
   * 
   * @param con the database connection
   * @param pwdPolicyDetailsQuery query returning PROPERTY and VALUE columns of the password policy
   * @throws Exception
   */
  private void getPasswordPolicyDetails(Connection con, String pwdPolicyDetailsQuery) throws Exception {
    // The policy is queried at most once per connector instance while the map holds entries. If
    // the query returns no rows or fails, the map stays empty and the next call queries again.
    if (Util.isEmpty(_pwdPolicydetailsMap)) {
      PreparedStatement psql = null;
      ResultSet resultSet = null;
      // The map is created before the query runs. A failed or empty read therefore leaves it empty
      // rather than null, which lets the guard above retry.
      _pwdPolicydetailsMap = new HashMap<>();
      try {
        psql = con.prepareStatement(pwdPolicyDetailsQuery);
        resultSet = this.executeStatement(psql, true);
        while (resultSet.next()) {
          String parameterType = resultSet.getString("PROPERTY");
          String value = resultSet.getString("VALUE");
          _pwdPolicydetailsMap.put(parameterType, value);
        }

        if (!Util.isEmpty(_pwdPolicydetailsMap)) {
          // Throws NumberFormatException when password_lock_time is absent or not an integer. The
          // catch below turns that into a ConnectorException, so the whole policy load fails.
          _pwdLockTimeVal = new Integer(_pwdPolicydetailsMap.get("password_lock_time"));
          log.debug(() -> {
            return new StringBuilder().append("The maximum amount of time any user can stay locked for application ")
                .append(_applicationName).append(" is ").append(_pwdLockTimeVal).append(" minutes.").toString();
          });
          // convert minutes to seconds
          if (_pwdLockTimeVal != -1) {
            // -1 is kept as is and never multiplied. Any other value goes from minutes to seconds,
            // for example 1440 minutes becomes 86400 seconds.
            _pwdLockTimeVal = _pwdLockTimeVal * 60;
          }

          _maxConnectAttempts = _pwdPolicydetailsMap.get("maximum_invalid_connect_attempts");
          _forcePwdChangeServerPolicy = _pwdPolicydetailsMap.get("force_first_password_change");
          log.debug(() -> {
            return new StringBuilder()
                .append("The maximum invalid connect attempts for user for application ").append(_applicationName)
                .append(" is ").append(_maxConnectAttempts).toString();
          });
        }
      } catch (Exception e) {
        log.error(() -> {
          return new StringBuilder()
              .append("Exception occured while fetching Password Policy details for Application : ")
              .append(_applicationName).toString();
        }, e);
        throw new ConnectorException(e);
      } finally {
        // Both are closed whether the read succeeded or threw.
        closeStatement(psql);
        closeResult(resultSet);
      }
    }
  }
  
  /**
   * Builds a new ResourceObject from the specified result set
   *
   * @param con the database connection
   * @param schema Schema.java object to fetch current resource object schema
   * @param resultSet result set to read the object from
   *
   * @return ResourceObject constructed from the data in the specified result set
   *
   * @throws SQLException if there is an error reading field values from the result set
   * @throws ConnectorException
   */
  private ResourceObject buildObject(Connection con, Schema schema, ResultSet resultSet)
      throws SQLException, ConnectorException {
    String idAttrName = schema.getIdentityAttribute();
    // The counter is bumped before any column is read, so objects whose build fails are counted
    // too.
    objectCount++;
    final String applicationName = _applicationName;
    // These are snapshots of the fields, so the deferred log message shows this call's values.
    final long count = objectCount;
    log.debug(() -> {
      return new StringBuilder().append("Building an object count is [").append(count)
          .append("] for fetched for application : ").append(applicationName).toString();
    });

    ResourceObject object = null;
    // Stays 0 when the schema has no identity attribute. That 0 is still passed to status mapping,
    // role lookup and privilege lookup.
    long id = 0;
    try {
      if (idAttrName != null) {
        // The identity column is read as a number, and SQL NULL yields 0.
        id = resultSet.getLong(idAttrName);
        // set native identity : used for better error logging
        LoggerUtil.setNativeIdentity(String.valueOf(id));
        this._lastEntityName = id;
      }

      Map<String, Object> iterateDataMap = buildMapFromResultSetData(resultSet);

      // Invoking BuildMapRule
      String buildMapRule = getStringAttribute("buildMapRule");
      if (Util.isNotNullOrEmpty(buildMapRule)) {
        log.debug(() -> {
          return new StringBuilder()
              .append("BuildMap Rule is configured for application ")
              .append(applicationName).toString();
        });
        Map<String, Object> mapWithCustAttrs = buildMap(resultSet, schema, _ruleState,
            con);

        if (!Util.isEmpty(mapWithCustAttrs)) {
          // Values from the build map rule overwrite same-named columns read from the result set.
          iterateDataMap.putAll(mapWithCustAttrs);
        }
      }

      if (_currObjType == ObjectType.ACCOUNT) {
        // Runs only for accounts and before the object is built, so any changes it makes to the
        // map reach the object.
        handleStatusMapping(iterateDataMap, id);
      }

      object = this.buildResourceObjectFromMap(schema, iterateDataMap);

      AttributeDefinition attrAuthType = schema
          .getAttributeDefinition("AUTHENTICATION_TYPE");
      if (attrAuthType != null) {
        List<String> authTypeList = getAuthenticationTypeList(resultSet);
        if (!Util.isEmpty(authTypeList)) {
          object.put("AUTHENTICATION_TYPE", authTypeList);
        }
      }

      // Fetch VALID_FROM date and assign the same
      // to Account valid from date if its present
      AttributeDefinition attrAccountValidFromDate = schema.getAttributeDefinition("VALID_FROM");
      if (attrAccountValidFromDate != null) {
        // The query must select this exact expression as a column label, or getString fails.
        String accountValidFromDate = resultSet.getString("to_date(VALID_FROM)");
        if (!Util.isEmpty(accountValidFromDate)) {
          object.put("VALID_FROM", accountValidFromDate);
        }
      }

      // Fetch VALID_UNTIL date and assign the
      // same to Account valid until date if its present
      AttributeDefinition attrAccountValidUntilDate = schema.getAttributeDefinition("VALID_UNTIL");
      if (attrAccountValidUntilDate != null) {
        String accountValidUntilDate = resultSet.getString("to_date(VALID_UNTIL)");
        if (!Util.isEmpty(accountValidUntilDate)) {
          object.put("VALID_UNTIL", accountValidUntilDate);
        }
      }

      if (_currObjType == ObjectType.ACCOUNT) {
        AttributeDefinition attrForcePasswordChange = schema
            .getAttributeDefinition("FORCE_PWD_CHG_ON_NEXT_LOGON");

        AttributeDefinition attrCatalogRole = schema.getAttributeDefinition("CATALOG_ROLES");
        AttributeDefinition attrRepositoryRole = schema.getAttributeDefinition("REPOSITORY_ROLES");
        if (attrCatalogRole != null || attrRepositoryRole != null) {
          // Accounts carry no role schema, so null is passed.
          addObjectRoles(con, object, id, null);
        }

        // GET PASSWORD CHANGE NEEDED Value and set FORCE_PWD_CHG_ON_NEXT_LOGON
        // YES or NO Value
        if (attrForcePasswordChange != null) {
          String forcePasswordChangeOnNextLogin = resultSet.getString("PASSWORD_CHANGE_NEEDED");
          if (!Util.isEmpty(forcePasswordChangeOnNextLogin)) {
            // Only the exact upper-case "TRUE" maps to YES, and any other non-empty value maps to
            // NO. Null or empty leaves the attribute unset.
            if (forcePasswordChangeOnNextLogin.equals("TRUE")) {
              object.put("FORCE_PWD_CHG_ON_NEXT_LOGON", "YES");
            } else {
              object.put("FORCE_PWD_CHG_ON_NEXT_LOGON", "NO");
            }
          }
        }
        String unameToLog = Util.otos(object.get("USER_NAME"));
        long idToLog = id;
        log.debug(() -> {
          return new StringBuilder()
              .append("Building object for user: ").append(unameToLog).append(" with ID :").append(idToLog)
              .append(" for application ").append(applicationName).toString();
        });

      } else {
        String schemaName = null;
        // Requires _finalColumnNames to be non-null whenever catalog roles are read. Repository
        // roles never get a schema prefix.
        if (_currObjType == ObjectType.CATALOG_ROLE && _finalColumnNames.contains("ROLE_SCHEMA_NAME")) {
          schemaName = resultSet.getString("ROLE_SCHEMA_NAME");
          if (Util.isNotNullOrEmpty(schemaName)) {
            String roleName = resultSet.getString("ROLE_NAME");
            String finalRoleName = resolveRoleName(roleName, schemaName);
            // ROLE_NAME and the display name become schema-qualified only when ROLE_SCHEMA_NAME is
            // non-empty.
            object.put("ROLE_NAME", finalRoleName);
            object.setDisplayName(finalRoleName);
          }
        }
        String roleNameToLog = Util.otos(object.get("ROLE_NAME"));
        log.debug(() -> {
          return new StringBuilder()
              .append("Building object for role: ").append(roleNameToLog).append(" for application ")
              .append(applicationName).toString();
        });

        AttributeDefinition attrGrantedRoles = schema.getAttributeDefinition("GRANTED_ROLES");
        if (attrGrantedRoles != null) {
          // schemaName is null unless a catalog role carried a non-empty ROLE_SCHEMA_NAME.
          addObjectRoles(con, object, id, schemaName);
        }
      }

      // Adding privileges
      AttributeDefinition attrSystemPrivileges = schema.getAttributeDefinition("SYSTEM_PRIVILEGES");
      AttributeDefinition attrApplicationPrivileges = schema
          .getAttributeDefinition("APPLICATION_PRIVILEGES");
      if (attrSystemPrivileges != null || attrApplicationPrivileges != null) {
        // Privileges are added for every object type, not only accounts.
        addPrivileges(con, object, id);
      }

      // clear map
      if (!Util.isEmpty(iterateDataMap)) {
        iterateDataMap.clear();
      }
    } catch (ConnectorException e) {
      // Reads 0 if the failure happened before the identity column was read.
      long idToLog = id;
      log.error(() -> {
        return new StringBuilder().append("Exception found on build object for application : ")
            .append(applicationName).append(" for id: ").append(idToLog).toString();
      }, e);
      // ConnectorException is rethrown unchanged. The branch below wraps everything else, keeping
      // its message and cause.
      throw e;
    } catch (Exception e) {
      long idToLog = id;
      log.error(() -> {
        return new StringBuilder().append("Exception found on build object for application : ")
            .append(applicationName).append(" for id: ").append(idToLog).toString();
      }, e);
      throw new ConnectorException(e.getMessage(), e);
    }
    return object;
  }
    
  /**
   * Returns the role name prefixed with the schema name, for attribute ROLE_NAME
   *
   * @param roleName role name fetched from result set
   * @param schemaName schema name of the role
   * 
   * @return role name in the form schemaName.roleName
   * @throws SQLException
   */
  public String resolveRoleName(String roleName, String schemaName) throws SQLException {
    // For example, schema "S1" and role "R1" give "S1.R1".
    StringBuffer finalRoleName = new StringBuffer();
    finalRoleName.append(schemaName);
    finalRoleName.append(".");
    finalRoleName.append(roleName);
    return finalRoleName.toString();
  }

    /**
     * This method sets the IIQDisable/IIQLocked attribute based on the given status(USER_STATUS). The different values that
     * USER_STATUS can have are described below and corresponding action taken in this method is described.
     * <p>
     * USER_STATUS = 0 => ACTIVE. <blockquote> Action - No attribute is set. NOTE : It is
     * assumed that default values for IIQDisabled and IIQLocked are set to false. </blockquote>
     * <p>
     * USER_STATUS = 1 => DEACTIVATED. <blockquote> Action - Set IIQDisable attribute to true. IIQLocked is defaulted to false
     * </blockquote>
     * <p>
     * USER_STATUS = 2 => LOCKED. <blockquote> Action - Set IIQLocked attribute to true. IIQDisable is defaulted to false
     * </blockquote>
     * <p>
     * USER_STATUS = 3 => INACTIVE Based on "START DATE" And "END DATE". Set IIQDisable attribute to true and IIQLocked defaulted
     * to false.
     * <p>
     *
     * @param objectAttrMapLocal
     *         {@link java.util.Map} of attributes and values.
     * @param currEntityIDLocal
     *         id of the current object, used for logging.
     */
    private void handleStatusMapping(final Map<String, Object> objectAttrMapLocal, final long currEntityIDLocal) {
        Object userStatus = null;

        if (!Util.isEmpty(objectAttrMapLocal)) {
            userStatus = objectAttrMapLocal.get("USER_STATUS");
        }

        // Logging to provide the user name instead of the objectAttrMap
        final String userName = (String) objectAttrMapLocal.get("USER_NAME");
        // -1 means no USER_STATUS was present; only 0, 1, 2 and 3 act, and any other number leaves
        // both flags untouched.
        int accountStatus = -1;

        if (userStatus != null) {
            // USER_STATUS must arrive as an Integer; any other type throws ClassCastException
            // here.
            accountStatus = ((Integer) userStatus).intValue();

            // Deactivated (1) and date-inactive (3) both map to IIQDisabled, so the two cannot be
            // told apart afterwards.
            if (accountStatus == 1) { // DEACTIVATED.
                objectAttrMapLocal.put("IIQDisabled", Boolean.valueOf(true));

                log.debug(
                        () -> new StringBuilder("User ").append(userName).append(" with ID ").append(currEntityIDLocal).append(" for application : ")
                                .append(_applicationName).append(" is deactivated. ").toString());
            } else if (accountStatus == 3) { // INACTIVE BASED ON DATES

                objectAttrMapLocal.put("IIQDisabled", Boolean.valueOf(true));

                log.debug(() -> new StringBuilder("User ").append(userName).append(" with ID ").append(currEntityIDLocal).append(" for application : ")
                        .append(_applicationName).append(" ").append("is Inactive based on dates. ").toString());
            } else if (accountStatus == 2) {// LOCKED.
                // A locked user gets only IIQLocked, while IIQDisabled keeps its default.
                objectAttrMapLocal.put("IIQLocked", Boolean.valueOf(true));

                log.debug(() -> new StringBuilder("User ").append(userName).append(" with ID ").append(currEntityIDLocal).append(" for application : ")
                        .append(_applicationName).append(" is locked. ").toString());
            } else if ((accountStatus != -1) && (accountStatus == 0)) { // ACTIVE.
                // Do nothing. User already be active.

                log.debug(() -> new StringBuilder("User ").append(userName).append(" with ID ").append(currEntityIDLocal).append(" for application : ")
                        .append(_applicationName).append(" is active. ").toString());
            }
        }
    }

    /**
     * Fetches the system and application privileges of the given object and adds them to it.
     *
     * @param conn
     *         the {@link java.sql.Connection} to database.
     * @param objectAttrMapLocal
     *         {@link ResourceObject} to add the privileges to.
     * @param currEntityIDLocal
     *         current iterated objectID.
     * @throws ConnectorException
     *         {@link ConnectorException}
     * @throws SQLException
     *         if the privileges cannot be read.
     */
    private void addPrivileges(final Connection conn, final ResourceObject objectAttrMapLocal, final long currEntityIDLocal)
            throws ConnectorException, SQLException {
        String objectName = null;
        String objectType;
        String privilegeName;

        ResultSet result = null;

        try {
            objectName = getObjectName(objectAttrMapLocal);
            objectType = null;
            privilegeName = null;

            // The clock starts after the statement is prepared, so the logged time covers only
            // binding and executing the query.
            final long timeForPrivilegeQueryExecution = System.currentTimeMillis();
            // The shared statement is rebound for every object, and its only parameter is the
            // object name.
            _privilegePreparedStatement.setString(1, objectName);
            result = _privilegePreparedStatement.executeQuery();
            // A separate final copy is needed because objectName is reassigned and the log lambda
            // needs an effectively final variable.
            final String objectNameToLog = objectName;
            log.debug(() -> new StringBuilder("Time taken for retrieving system and application privileges for user: ").append(objectNameToLog)
                    .append(" is : ").append(System.currentTimeMillis() - timeForPrivilegeQueryExecution).append(" milliseconds").toString());
            final List<String> systemPrivilegesList = new ArrayList<>();
            final List<String> appPrivilegesList = new ArrayList<>();

            while (result.next()) {
                objectType = result.getString("OBJECT_TYPE");

                // Rows with any OBJECT_TYPE other than these two are skipped.
                if (objectType.equalsIgnoreCase("SYSTEMPRIVILEGE")) {
                    privilegeName = result.getString("PRIVILEGE");
                    systemPrivilegesList.add(privilegeName);
                } else if (objectType.equalsIgnoreCase("APPLICATIONPRIVILEGE")) {
                    privilegeName = result.getString("PRIVILEGE");
                    appPrivilegesList.add(privilegeName);
                }
            }

            // An empty list is not stored, so the attribute is absent rather than empty when no
            // privilege matches.
            if (!Util.isEmpty(systemPrivilegesList)) {
                objectAttrMapLocal.put("SYSTEM_PRIVILEGES", systemPrivilegesList);
            } else {
                log.debug(() -> new StringBuilder("There are no system privileges assigned for id : ").append(currEntityIDLocal)
                        .append(" for application ").append(_applicationName).toString());
            }

            if (!Util.isEmpty(appPrivilegesList)) {
                objectAttrMapLocal.put("APPLICATION_PRIVILEGES", appPrivilegesList);
            } else {
                log.debug(() -> new StringBuilder("There are no application privileges assigned for id : ").append(currEntityIDLocal)
                        .append(" for application ").append(_applicationName).toString());
            }
        } finally {
            // Only the result set is closed; the prepared statement stays open for the next
            // object.
            closeResult(result);
        }
    }

    /**
     * This method is used to generate the authentication type list for the account.
     *
     * @param resultSetLocal
     *         {@link java.sql.ResultSet} containing aggregated data.
     * @return {@link java.util.List} object with list of supported authentication types.
     */
    private List<String> getAuthenticationTypeList(final ResultSet resultSetLocal) throws SQLException {
        // Types are added in this fixed order, and a SQL NULL flag reads as false under JDBC, so
        // it is left out. The list is empty when no flag is set.
        final List<String> authenticationTypeList = new ArrayList<>();

        if (resultSetLocal.getBoolean("IS_PASSWORD_ENABLED")) {
            authenticationTypeList.add("Password");
        }

        if (resultSetLocal.getBoolean("IS_KERBEROS_ENABLED")) {
            authenticationTypeList.add("Kerberos");
        }

        if (resultSetLocal.getBoolean("IS_SAML_ENABLED")) {
            authenticationTypeList.add("SAML");
        }

        if (resultSetLocal.getBoolean("IS_X509_ENABLED")) {
            authenticationTypeList.add("X509");
        }

        if (resultSetLocal.getBoolean("IS_SAP_LOGON_TICKET_ENABLED")) {
            authenticationTypeList.add("SAP Logon Ticket");
        }

        if (resultSetLocal.getBoolean("IS_SAP_ASSERTION_TICKET_ENABLED")) {
            authenticationTypeList.add("SAP Assertion Ticket");
        }

        return authenticationTypeList;
    }

    /**
     * This method generates the actual sql fetching all required attributes from database. It is also concated with some custom
     * conditions to filter records based on <code>_lastEntityName</code> field.
     */
    private String iterateObjectsSQL(final Schema schema, final Filter filter, final Map<String, Object> options, final Connection conn)
            throws ConnectorException, SQLException {
        // It is final so the log lambdas below can read it.
        final StringBuffer sqlToProcess = new StringBuffer();

        final String objectType = schema.getNativeObjectType();

        String cSVList = buildColumnNames(schema, options, conn);

        // Without a configured column list, all columns are selected.
        if (cSVList == null) {
            cSVList = "*";
        }

        sqlToProcess.append("select ");
        sqlToProcess.append(cSVList);

        // Only an account schema with no filter gets the account query, and any other account call
        // reaches the exception in the role branch.
        if ((filter == null) && objectType.equalsIgnoreCase(ObjectType.ACCOUNT.toString())) { // ACCOUNT

            // user_parameters has one row per parameter, and MAX over CASE with the GROUP BY below
            // folds them into one row per user with TIME_ZONE, SESSION_CLIENT and EMAIL_ADDRESS
            // columns.
            sqlToProcess.append(
                    " , MAX(case when parameter = 'TIME ZONE' then userparam.value end) TIME_ZONE, MAX(case when parameter = 'CLIENT' then userparam.value end) SESSION_CLIENT,"
                            + " MAX(case when parameter = 'EMAIL ADDRESS' then userparam.value end) EMAIL_ADDRESS ");

            // Deactivation is tested first, so a user who is both deactivated and locked gets 1.
            // This CASE yields only 0, 1 or 2, never 3.
            sqlToProcess.append(", MAX(CASE WHEN user.USER_DEACTIVATED = 'TRUE'");
            sqlToProcess.append(" THEN 1");
            sqlToProcess
                    .append(new StringBuilder(" WHEN ((user.INVALID_CONNECT_ATTEMPTS >= ").append(_maxConnectAttempts).append(" ) AND ").toString());
            // Lock time -1 locks without limit. For example, with 6 max attempts and a lock time
            // of 1440, a user with 6 failed attempts gets 2 when the last one was 600 seconds ago
            // and 0 when it was 1500 seconds ago.
            sqlToProcess.append(
                    new StringBuilder("(( ").append(_pwdLockTimeVal).append(" = -1) OR (SECONDS_BETWEEN(user.LAST_INVALID_CONNECT_ATTEMPT,CURRENT_TIMESTAMP) < ")
                            .append(_pwdLockTimeVal).append(" )))").toString());
            sqlToProcess.append(" THEN 2");
            sqlToProcess.append(" ELSE 0");
            sqlToProcess.append(" END)");

            sqlToProcess.append(" USER_STATUS from ");

            // WILL GIVE THE LOGON CREDENTIALS WHICH ARE SET AS WORK IN ADMIN GUI(EXAMPLE : time zone, client,
            // EMAIL_ADDRESS etc.)
            sqlToProcess.append(
                    " users user left join user_parameters userparam on user.user_name=userparam.user_name "
                            + ", SYS.M_PASSWORD_POLICY PP");

            // Add fetch condition using <code>_lastEntityName</code> field.
            sqlToProcess.append(" where (user.valid_from <= current_timestamp and (user.valid_until >= current_timestamp or user.valid_until is NULL))");

            // Zero selects one id exactly for getObject. Otherwise the query returns ids greater
            // than the bound value in user_id order, so each batch continues after the last id
            // processed.
            if (_lastEntityName == 0) {
                sqlToProcess.append(" and user.user_id = ? group by ");
                sqlToProcess.append(cSVList);
                sqlToProcess.append(" order by user_id ");
            } else {
                sqlToProcess.append(" and user.user_id > ? group by ");
                sqlToProcess.append(cSVList);
                sqlToProcess.append(" order by user_id ");
            }
        } else {
            if (objectType.equalsIgnoreCase(ObjectType.CATALOG_ROLE.toString())) { // CATALOG

                sqlToProcess.append(" from roles");
                sqlToProcess.append(" where ");
                // The quote opened here is closed below, after _SYS_REPO. Catalog roles are those
                // not created by _SYS_REPO.
                sqlToProcess.append("creator != '");
            } else if (objectType.equalsIgnoreCase(ObjectType.REPOSITORY_ROLE.toString()) || objectType.equalsIgnoreCase("group")) {// REPOSITORY

                sqlToProcess.append(" from roles");
                sqlToProcess.append(" where ");
                // Repository roles, and the "group" type, are those created by _SYS_REPO.
                sqlToProcess.append("creator = '");
            } else {
                throw new ConnectorException("The schema for objectType : " + objectType + " is not configured for " + _applicationName);
            }

            // Same rule as for accounts: exact role_id for a single fetch, and role_id greater
            // than the bound value, in role_id order, while iterating.
            if (_lastEntityName == 0) {
                sqlToProcess.append("_SYS_REPO");
                sqlToProcess.append("' and role_id = ? order by role_id ");
            } else {
                sqlToProcess.append("_SYS_REPO");
                sqlToProcess.append("' and role_id > ? order by role_id ");
            }
        }

        if (_lastEntityName == 0) {
            log.debug(() -> new StringBuilder("The getObject sql query for application ").append(_applicationName).append(" is ")
                    .append(sqlToProcess.toString()).toString());
        } else {
            log.debug(() -> new StringBuilder("The final aggregation sql query for application ").append(_applicationName).append(" is ")
                    .append(sqlToProcess.toString()).toString());
        }

        return sqlToProcess.toString();
    }

    /**
     * This method returns the required sql queries to SAPHANAConnector.
     * <ol>
     * <li>If the call is made for getObject operation of an account, this method builds sql using
     * {@link #getObjectSQL(Schema, Filter, Map, Connection)}
     * <li>If the call is made for aggregation of accounts and has <code>_manageTerminatedAccounts</code> or
     * <code>manageFutureDatedAccounts</code> set to <b>true</b>, this method returns the sql generated from
     * {@link #iterateActiveAccountSQL(Schema, Filter, Map, Connection)}
     * <li>Otherwise this method returns the sql generated from {@link #iterateObjectsSQL(Schema, Filter, Map, Connection)}
     * </ol>
     *
     * @param schema
     *         the {@link branobex.object.Schema} to process.
     * @param filter
     *         the {@link branobex.object.Filter} containing nativeIdentity.
     * @param options
     *         the {@link java.util.Map} of attribute and values.
     * @param conn
     *         the {@link java.sql.Connection} to database.
     * 
     * @return the sql query to execute.
     * @throws ConnectorException
     * @throws SQLException
     */
    private String returnSQLForAggregationOrGet(final Schema schema, final Filter filter, final Map<String, Object> options, final Connection conn)
            throws ConnectorException, SQLException {
        String returnSQL;

        // A zero _lastEntityName marks a single-account fetch, so the aggregation counts below are
        // not logged for it.
        if ((_currObjType == ObjectType.ACCOUNT) && (_lastEntityName == 0)) { // ACCOUNT

            returnSQL = getObjectSQL(schema, filter, options, conn);
        } else {
            // The active-account count is logged only while iterating accounts.
            if ((_currObjType == ObjectType.ACCOUNT) && (_lastEntityName != 0)) {
                final String queryForActiveAccountCount =
                        "SELECT COUNT(*) AS ROWCOUNT FROM USERS WHERE (valid_from <= current_timestamp AND (valid_until >= current_timestamp OR valid_until IS NULL)) ";

                logActiveAccounts(conn, queryForActiveAccountCount);
            }

            // Role schemas always use iterateObjectsSQL, whatever the two account flags are.
            if (_currObjType == ObjectType.ACCOUNT && (_manageTerminatedAccounts || manageFutureDatedAccounts)) {
                initializeMapWithQueries(schema, filter, options, conn);

                if (_manageTerminatedAccounts) {
                    // The count is the active accounts plus those whose valid_until falls between
                    // a bound MM/DD/YYYY date and now, that is, recently terminated accounts.
                    final String queryForTerminatedAccountCount =
                            "SELECT (SELECT COUNT(*) AS ROWCOUNT "
                                    + "FROM USERS WHERE (valid_from <= current_timestamp AND (valid_until >= current_timestamp OR valid_until IS NULL)) ) "
                                    + "+ (SELECT COUNT(*) FROM USERS WHERE valid_until > TO_TIMESTAMP(TO_DATE(?, 'MM/DD/YYYY')) "
                                    + "AND valid_until < current_timestamp) AS ROWCOUNT FROM dummy";

                    logTerminatedAccounts(conn, queryForTerminatedAccountCount);
                }

                if (manageFutureDatedAccounts) {
                    // The count is the active accounts plus those whose valid_from is still in the
                    // future and that are not yet expired.
                    final String queryForFutureAccountCount = "SELECT (SELECT COUNT(*) AS ROWCOUNT FROM USERS WHERE (valid_from <= current_timestamp "
                            + "AND (valid_until >= current_timestamp \nOR valid_until IS NULL)) ) "
                            + "+ (SELECT COUNT(*) FROM USERS WHERE valid_from > current_timestamp and (valid_until > current_timestamp or valid_until is NULL)) "
                            + "AS ROWCOUNT \nFROM dummy";

                    logFutureDatedAccounts(conn, queryForFutureAccountCount);
                }

                returnSQL = iterateActiveAccountSQL(schema, filter, options, conn);
            } else {
                returnSQL = iterateObjectsSQL(schema, filter, options, conn);
            }
        }

        return returnSQL;
    }

    /**
     * Rebuilds queryMap on each call. A key is present only when its flag is set, so callers must
     * expect either key to be missing.
     */
    private void initializeMapWithQueries(Schema schema, Filter filter, Map<String, Object> options, Connection connection)
            throws ConnectorException, SQLException {

        // Will contain a unique SQL query.
        String sqlQuery = null;

        /**
         * Map that contains the queries that have to be executed, depending upon
         * the flags.
         */
        queryMap = new HashMap<String, String>();

        if (this._manageTerminatedAccounts) {
            log.info(() -> "Flag for aggregating terminated accounts has been enabled.");

            // This must run before the terminated query is built, because that query embeds the
            // effective date as literal text.
            initializeAndValidateDateForTerminatedAccounts(connection);

            // Fetch the users whose valid_until lies between the effective date and now
            sqlQuery = iterateTerminatedAccountSQL(schema, filter, options, connection);

            queryMap.put("terminatedUsersSQL", sqlQuery);
        }
        
        if (this.manageFutureDatedAccounts) {
    		log.info(() -> "Flag for aggregating future dated accounts has been enabled.");
    		
    		sqlQuery = iterateFutureDatedAccountSQL(schema, filter, options, connection);
     		
    		queryMap.put("futureDatedUsersSQL",sqlQuery);
    	}
       
    }

    /**
     * Sets _effectiveDateForTerminatedAccounts either from the configuration or from the database
     * date. A configured value that fails either check throws InvalidConfigurationException after
     * the connection is closed.
     */
    private void initializeAndValidateDateForTerminatedAccounts(Connection connection)
            throws ConnectorException, SQLException {

        /**If effectiveDateForTerminatedAccounts attribute was not provided in application config
         * then fetch the system date in the MM/DD/YYYY format and save it in the connector state.
         * Otherwise validate the configured date.
         */

        _effectiveDateForTerminatedAccounts = Util.otos(this.getAttribute("effectiveDateForTerminatedAccounts"));

        if (Util.isNullOrEmpty(_effectiveDateForTerminatedAccounts)) {
            String systemDate = null;
            try {
                log.debug(() -> "Effective date for aggregating terminated records has not been provided, so assume date to be system date");

                SimpleDateFormat dFormat = new SimpleDateFormat("MM/dd/yyyy");

                systemDate = getSystemDateInSpecifiedFormat(connection, "MM/DD/YYYY");

                // The Java pattern uses lowercase dd and yyyy for the same layout as SQL's
                // MM/DD/YYYY. In SimpleDateFormat, DD is day-of-year and YYYY is week-year.
                Date date = dFormat.parse(systemDate);

                _effectiveDateForTerminatedAccounts = dFormat.format(date);

                // Save value in the Connector State.
                HashMap attributeToAddMap = new HashMap<>();
                attributeToAddMap.put("effectiveDateForTerminatedAccounts", _effectiveDateForTerminatedAccounts);
                saveConnectorState(attributeToAddMap);

            } catch (java.text.ParseException e) {
                final String systemDateToLog = systemDate;
                log.error(() -> "Exception while parsing system date: " + systemDateToLog, e);
            }
        } else {

            // The pattern checks shape only: one or two digit month and day and a four digit year.
            // Values such as 13/40 still match.
            String datePattern = "[0-9]{1,2}/[0-9]{1,2}/[0-9]{4}";
            String exceptionMessage = "con_saphana_invalid_date_format_error";
            String possibleSuggestion = "con_saphana_invalid_date_format_suggestion";

            if (!this._effectiveDateForTerminatedAccounts.matches(datePattern)) {
                // The connection is closed here because the exception ends initialization.
                closeConnection(connection);

                final String possibleSuggestionToLog = possibleSuggestion;
                final String exceptionMessageToLog = exceptionMessage;
                log.error(() -> exceptionMessageToLog + ". " + possibleSuggestionToLog);

                throw new InvalidConfigurationException(Message.error(exceptionMessage, (Object) null).toString(), possibleSuggestion, null);
            }

            int inputNumCount = 3;
            // The date is later concatenated into SQL, so it must pass this database check as well
            // as the pattern.
            if (!isSQLInjectionSafe(connection, _effectiveDateForTerminatedAccounts, inputNumCount)) {
                closeConnection(connection);

                final String possibleSuggestionToLog = possibleSuggestion;
                final String exceptionMessageToLog = exceptionMessage;
                
                log.error(() -> "Date input " + _effectiveDateForTerminatedAccounts + " configured for aggregating terminated records was "
                        + "found to be unsafe. " + exceptionMessageToLog + ". " + possibleSuggestionToLog);

                throw new InvalidConfigurationException(exceptionMessage, possibleSuggestion, null);
            }
        }
    }

    /**
     * Returns the database's current date rendered with sqlDateFormat, or null if DUMMY returns no
     * row. The format is placed in the SQL as text, so callers pass only constant formats.
     */
    private String getSystemDateInSpecifiedFormat(Connection connection, String sqlDateFormat)
            throws SQLException, ConnectorException {

        String systemDate = null;
        PreparedStatement st = null;
        ResultSet rs = null;
        String SYSTEM_DATE = "SYSTEM_DATE";
        final String querySystemDate = "SELECT TO_VARCHAR(TO_DATE(current_date), '" + sqlDateFormat + "') \""
                + SYSTEM_DATE + "\" FROM DUMMY";

        try {
            log.debug(() -> "Query to retrieve system date is : " + querySystemDate);

            st = connection.prepareStatement(querySystemDate);

            boolean retryOnLogon = true;
            rs = executeStatement(st, retryOnLogon);
            if (rs.next()) {
                systemDate = rs.getString(SYSTEM_DATE);

                final String systemDateToLog = systemDate;
                log.debug(() -> "System date is : " + systemDateToLog);

            }
        } finally {
            closeStatement(st);
            closeResult(rs);
        }

        return systemDate;
    }

    /**
     * Asks the database whether the input is safe. The input is bound as a parameter, and only
     * inputNumCount is concatenated into the query.
     */
    private boolean isSQLInjectionSafe(Connection connection, String inputToValidate, int inputNumCount)
            throws SQLException, ConnectorException {

        boolean safe = false;
        PreparedStatement st = null;
        ResultSet rs = null;

        String queryToPreventSQLInjection = "SELECT IS_SQL_INJECTION_SAFE(ESCAPE_DOUBLE_QUOTES(ESCAPE_SINGLE_QUOTES(?))," + inputNumCount + ") \"IS_SAFE\""
                + "FROM DUMMY;";

        try {
            st = connection.prepareStatement(queryToPreventSQLInjection);
            st.setString(1, inputToValidate);

            boolean retryOnLogon = true;
            rs = executeStatement(st, retryOnLogon);

            if (rs.next()) {
                String isInputSafe = rs.getString("IS_SAFE");
                // Only the exact string "1" counts as safe. No row, a null value or any other
                // value returns false, and the caller then rejects the date.
                if (!Util.isNothing(isInputSafe) && isInputSafe.equals("1")) {
                    safe = true;
                }
            }
        } finally {
            closeStatement(st);
            closeResult(rs);
        }
        return safe;
    }

    /**
     * Builds the SQL query which fetches a single user by its user id.
     * Users outside their validity period get user status 3.
     */
    private String getObjectSQL(Schema schema, Filter filter, Map<String, Object> options, Connection connection) throws ConnectorException, SQLException {
        StringBuilder sql = new StringBuilder();
        String csvList = buildColumnNames(schema, options, connection);

        //We must always select the USER_ID
        sql.append("select ");
        if (csvList == null) {
            sql.append("*,");
        } else {
            sql.append(csvList);
            // The trailing MAX joins the "(case" appended next, so USER_STATUS is aggregated and
            // fits the group by. When csvList is null, the case is a plain column and no grouping
            // happens.
            sql.append(" ,MAX(case when parameter = 'TIME ZONE' then userparam.value end) TIME_ZONE, MAX(case when parameter = 'CLIENT' then userparam.value end) SESSION_CLIENT, MAX(case when parameter = 'EMAIL ADDRESS' then userparam.value end) EMAIL_ADDRESS, MAX");
        }
        //First append the invalid login condition
        sql.append("(case when ((user.INVALID_CONNECT_ATTEMPTS >= " + _maxConnectAttempts + " ) AND ");
        // Status 2 means locked: attempts reached the limit and the lock has not yet expired. A
        // lock time of -1 means the lock never expires. With a lock time of 1440, a last bad
        // attempt 600 seconds ago gives 2, but 2000 seconds ago falls through to the next branch.
        sql.append("(( " + _pwdLockTimeVal + " = -1) OR (SECONDS_BETWEEN(user.LAST_INVALID_CONNECT_ATTEMPT,CURRENT_TIMESTAMP) < " + _pwdLockTimeVal + " ))) THEN 2");
        //otherwise check disabled flag
        sql.append(" when USER_DEACTIVATED = 'TRUE' THEN 1");
        //otherwise check the validity period
        sql.append(" when (user.valid_from > current_timestamp and (valid_until > current_timestamp or valid_until is NULL)) or  (user.valid_from < current_timestamp and user.valid_until < current_timestamp) THEN 3 ");
        // Rows matching no branch get 0. Since valid_from and valid_until are compared strictly, a
        // row whose bound equals the current timestamp exactly also gets 0.
        sql.append(" ELSE 0 END) USER_STATUS from");
        sql.append(" users user left join user_parameters userparam on user.user_name=userparam.user_name ");
        sql.append(" where user.user_id = ? ");
        // Columns outside MAX must be grouped because the join gives one row per user parameter.
        // Without a column list there is no group by, so a user with several parameter rows is
        // returned once per row.
        if (csvList != null)
            sql.append("group by " + csvList);
        sql.append(" order by user_id ");

        return sql.toString();
    }
    /**
     * This method is responsible for constructing the SQL query which is used when
     * iterating over all user accounts that are currently within their validity
     * period. A check is being done to see if a password lock is in effect and
     * if yes then this fact will be aggregated to IIQ. This method simply returns
     * the string for the SQL query.
     *
     * @param schema     Valid Schema
     * @param filter     null if not required or provide for filtering (TODO)
     * @param options    Map<String, Object> containing filter options (TODO)
     * @param connection java.sql.Connection to the source DB
     * @return An SQL query which is able to select the list of user accounts to
     * aggregate to IIQ
     * @throws ConnectorException
     */

    private String iterateActiveAccountSQL(Schema schema, Filter filter, Map<String, Object> options,
                                           Connection connection) throws ConnectorException, SQLException {
        StringBuilder sql = new StringBuilder();
        String csvList = buildColumnNames(schema, options, connection);
        //We must always select the USER_ID
        sql.append("select ");
        if (csvList == null) {
            sql.append("*,");
        } else {
            sql.append(csvList);
            sql.append(" ,MAX(case when parameter = 'TIME ZONE' then userparam.value end) TIME_ZONE, MAX(case when parameter = 'CLIENT' then userparam.value end) SESSION_CLIENT, MAX(case when parameter = 'EMAIL ADDRESS' then userparam.value end) EMAIL_ADDRESS, MAX");
        }
        //First append the invalid login condition
        sql.append("(case when ((user.INVALID_CONNECT_ATTEMPTS >= " + _maxConnectAttempts + " ) AND ");
        sql.append("(( " + _pwdLockTimeVal + " = -1) OR (SECONDS_BETWEEN(user.LAST_INVALID_CONNECT_ATTEMPT,CURRENT_TIMESTAMP) < " + _pwdLockTimeVal + " ))) THEN 2");
        //otherwise check disabled flag
        sql.append(" when USER_DEACTIVATED = 'TRUE' THEN 1 ELSE 0 END) USER_STATUS");
        sql.append(" from");
        sql.append(" users user left join user_parameters userparam on user.user_name=userparam.user_name ");
        // The active window is inclusive at both ends, and a NULL valid_until means the account
        // has no end date.
        sql.append(" where (user.valid_from <= current_timestamp and (user.valid_until >= current_timestamp or user.valid_until is NULL))");
        // Combined with order by user_id, the bound id makes the query return only rows after that
        // id, in id order.
        sql.append(" and user.user_id > ? ");

        if (csvList != null)
            sql.append("group by " + csvList);
        sql.append(" order by user_id ");

        return sql.toString();
    }

    /**
     * This method is responsible for constructing the SQL query which is used when
     * iterating over all user accounts whose valid_until timestamp have crossed the
     * effective date. A check is being done to see if a password lock is in effect
     * and if yes then this fact will be aggregated to IIQ. This method simply
     * returns the string for the SQL query. Note 3 represents user_status
     * terminated.
     *
     * @param schema     Valid Schema
     * @param filter     null if not required or provide for filtering (TODO)
     * @param options    Map<String, Object> containing filter options (TODO)
     * @param connection java.sql.Connection to the source DB
     * @return An SQL string which is used to fetch the terminated users
     * @throws ConnectorException
     */
    private String iterateTerminatedAccountSQL(Schema schema, Filter filter, Map<String, Object> options,
                                               Connection connection) throws ConnectorException, SQLException {
    	
        StringBuilder sql = new StringBuilder();
        String csvList = buildColumnNames(schema, options, connection);

        //We must always select the USER_ID
        sql.append("select ");
        if (csvList == null) {
            sql.append("*,");
        } else {
            sql.append(csvList);
            sql.append(" ,MAX(case when parameter = 'TIME ZONE' then userparam.value end) TIME_ZONE, MAX(case when parameter = 'CLIENT' then userparam.value end) SESSION_CLIENT, MAX(case when parameter = 'EMAIL ADDRESS' then userparam.value end) EMAIL_ADDRESS, MAX");
        }

        //First append the invalid login condition
        sql.append("(case when ((user.INVALID_CONNECT_ATTEMPTS >= " + _maxConnectAttempts + " ) AND ");
        sql.append("(( " + _pwdLockTimeVal + " = -1) OR ");
        sql.append("(SECONDS_BETWEEN(user.LAST_INVALID_CONNECT_ATTEMPT,CURRENT_TIMESTAMP) < " + _pwdLockTimeVal + " ))) " + 
        		"THEN 2 ");
        //otherwise 3 to represent user is terminated
        sql.append(" ELSE 3 END) USER_STATUS from ");

        sql.append(" users user left join user_parameters userparam on user.user_name=userparam.user_name ");

        // Both bounds are exclusive. TO_DATE yields the start of the effective day, so anything
        // expiring later that day up to now is included. Because this requires valid_until < now
        // and the active query requires >= now, a row never appears in both.
        sql.append(" where "
                +
                "(user.valid_until > TO_TIMESTAMP(TO_DATE('" + this._effectiveDateForTerminatedAccounts + "', " +
                "'MM/DD/YYYY')))" +
                " and (user.valid_until < current_timestamp)");

        sql.append(" and user.user_id > ? ");

        if (csvList != null)
            sql.append("group by " + csvList);
        sql.append(" order by user_id ");

        return sql.toString();
    }

	/**
	 * Builds the SQL that iterates over future dated accounts
	 * 
	 * @param schema
	 * @param filter
	 * @param options
	 * @param conn
	 * @return the select statement
	 * @throws ConnectorException
	 * @throws SQLException
	 */
	private String iterateFutureDatedAccountSQL(Schema schema, Filter filter, Map<String, Object> options,
			Connection conn) throws ConnectorException, SQLException {
		StringBuilder sql = new StringBuilder();
		String csvList = buildColumnNames(schema, options, conn);

		sql.append("select ");
		// Without a column list every column is selected and nothing is grouped, so the status
		// CASE is not wrapped in MAX. The else branch ends its text with MAX so that the CASE
		// appended next becomes an aggregate.
		if (csvList == null) {
			sql.append("*,");
		} else {
			sql.append(csvList);
			// Time zone, client and email address taken from the user parameters
			sql.append(" ,MAX(case when parameter = 'TIME ZONE' then userparam.value end) TIME_ZONE,"
					+ " MAX(case when parameter = 'CLIENT' then userparam.value end) SESSION_CLIENT,"
					+ " MAX(case when parameter = 'EMAIL ADDRESS' then userparam.value end) EMAIL_ADDRESS, MAX");
		}

		// USER_STATUS codes, checked in this order: 2 when invalid attempts reach
		// _maxConnectAttempts and the lock is either indefinite (lock time -1) or still within
		// _pwdLockTimeVal seconds; 1 when deactivated; 3 when valid_from is in the future and
		// valid_until is open or later; otherwise 0. Lock status wins over deactivation.
		sql.append("(case when ((user.INVALID_CONNECT_ATTEMPTS >= " + _maxConnectAttempts + " ) AND ");
		sql.append("(( " + _pwdLockTimeVal + " = -1) OR (SECONDS_BETWEEN(user.LAST_INVALID_CONNECT_ATTEMPT,"
				+ "CURRENT_TIMESTAMP) < " + _pwdLockTimeVal + " ))) THEN 2");
		sql.append(" when USER_DEACTIVATED = 'TRUE' THEN 1");
		sql.append(" when (user.valid_from > current_timestamp and (valid_until > current_timestamp"
				+ " or valid_until is NULL)) THEN 3 " + " ELSE 0 END) USER_STATUS from");
		sql.append(" users user left join user_parameters userparam "
				+ "on user.user_name=userparam.user_name ");
		// Rows come back only above the bound user_id and sorted by it, so reading can resume
		// after the last id returned.
		sql.append(" where user.user_id > ?"
				+ " and user.valid_from > current_timestamp "
						+ "and (valid_until > current_timestamp or valid_until is NULL) ");
		if (csvList != null) {
			// The left join yields one row per user parameter; grouping by the selected columns
			// and taking MAX folds them back into one row per user.
			sql.append("group by " + csvList);
		}
		sql.append(" order by user_id ");

		return sql.toString();
	}

	/**
	 * Build the column names that need to be selected as part of the SQL Select
	 * query from the attributes to retrieve that exist as table columns
	 * 
	 * @param schema
	 * @param options
	 * @param connection
	 * @throws ConnectorException
	 * @throws SQLException
	 */
	private String buildColumnNames(Schema schema, Map<String, Object> options, Connection connection)
			throws ConnectorException, SQLException {
		PreparedStatement rolestatement = null;
		ResultSet results = null;
		String colnames = null;
		try {
			List<String> columnList = getAttributesToRetrieve(schema.getObjectType(), options);
			// Accounts also fetch the authentication flags; catalog roles fetch the schema name.
			if (columnList != null && _currObjType == ObjectType.ACCOUNT) {
				columnList.add("IS_PASSWORD_ENABLED");
				columnList.add("IS_KERBEROS_ENABLED");
				columnList.add("IS_SAML_ENABLED");
				columnList.add("IS_X509_ENABLED");
				columnList.add("IS_SAP_LOGON_TICKET_ENABLED");
				columnList.add("IS_SAP_ASSERTION_TICKET_ENABLED");
				columnList.add("PASSWORD_CHANGE_NEEDED");
			} else if (_currObjType == ObjectType.CATALOG_ROLE) {
				columnList.add("ROLE_SCHEMA_NAME");
			}

			results = getResultSetMetaData(connection, rolestatement);
			rolestatement = (PreparedStatement) results.getStatement();

			List<String> allColumns = getColumnNamesAndLabels(results);
			_finalColumnNames = new ArrayList<String>();
			for (String attrName : Util.iterate(columnList)) {
				for (String columnname : Util.iterate(allColumns)) {
					// Matching ignores case but keeps the attribute's own spelling.
					if (attrName.equalsIgnoreCase(columnname)) {
						_finalColumnNames.add(attrName);
					}
				}
			}
			// What remains are the requested attributes that are not table columns; they are only
			// logged.
			columnList.removeAll(_finalColumnNames);
			final List<String> attrNames = columnList;
			log.debug(() -> {
				return "Attributes which are ignored from csvlist of aggregate query " + attrNames;
			});
			// user_name exists in both joined tables, so it is qualified with the users alias.
			// Entries rewritten here move to the end of the list, which also feeds the group by
			// clause.
			if (Util.nullSafeContains(_finalColumnNames, "USER_NAME")) {
				_finalColumnNames.remove("USER_NAME");
				_finalColumnNames.add("user.user_name");
			}
			// to_date keeps only the date part of the validity timestamps.
			if (Util.nullSafeContains(_finalColumnNames, "VALID_FROM")) {
				_finalColumnNames.remove("VALID_FROM");
				_finalColumnNames.add("to_date(VALID_FROM)");
			}
			if (Util.nullSafeContains(_finalColumnNames, "VALID_UNTIL")) {
				_finalColumnNames.remove("VALID_UNTIL");
				_finalColumnNames.add("to_date(VALID_UNTIL)");
			}
			colnames = Util.listToCsv(_finalColumnNames);
		} finally {
			closeStatement(rolestatement);
			closeResult(results);
		}
		return colnames;
	}

	/**
	 * Runs an empty query on the users or roles table so that its columns can be read
	 * 
	 * @param connection
	 * @param rolestatement
	 * @return the empty result set
	 * @throws SQLException
	 * @throws ConnectorException
	 */
	private ResultSet getResultSetMetaData(Connection connection, PreparedStatement rolestatement)
			throws SQLException, ConnectorException {
		ResultSet results = null;
		if (_currObjType == ObjectType.ACCOUNT) {
			// 1<>1 matches no row, so only the column metadata is read.
			rolestatement = connection.prepareStatement("select * from users where 1<>1");
		} else {
			rolestatement = connection.prepareStatement("select * from roles where 1<>1");
		}
		results = executeStatement(rolestatement, true);

		return results;
	}

	/**
	 * Returns object display name
	 * 
	 * @param object
	 * @return the display name
	 */
	private String getObjectName(ResourceObject object) {
		return object.getDisplayName();
	}

	/**
	 * Adds the assigned roles to the object
	 * 
	 * @param connection
	 * @param object
	 * @param id
	 * @param endPointName
	 * @throws SQLException
	 * @throws ConnectorException
	 */
	void addObjectRoles(java.sql.Connection connection, ResourceObject object, long id, String endPointName)
			throws SQLException, ConnectorException {
		String objName = null;
		ResultSet result = null;

		try {
			objName = getObjectName(object);
			// With a schema name the object name is prefixed by it; keep the part after the dot
			if (Util.isNotNullOrEmpty(endPointName)) {
				// substringAfter gives an empty string when the name has no dot.
				objName = StringUtils.substringAfter(objName, ".");
			}
			String roleID = null;
			String roleSchemaName = null;

			// The schema-aware statements apply only to catalog roles whose table has
			// ROLE_SCHEMA_NAME. With an endpoint name, the role name and schema are both bound.
			if (_currObjType == ObjectType.CATALOG_ROLE && _finalColumnNames.contains("ROLE_SCHEMA_NAME")) {
				if (Util.isNotNullOrEmpty(endPointName)) {
					_rolePreparedStatementWithSchema.setString(1, objName);
					_rolePreparedStatementWithSchema.setString(2, endPointName);
					result = _rolePreparedStatementWithSchema.executeQuery();
				} else {
					_rolePreparedStatementWithoutSchema.setString(1, objName);
					result = _rolePreparedStatementWithoutSchema.executeQuery();
				}
			} else {
				long timeForPrivilegeQueryExecution = System.currentTimeMillis();
				_rolePreparedStatement.setString(1, objName);
				result = _rolePreparedStatement.executeQuery();
				String objNameToLog = objName;
				log.debug(() -> {
					return "Time taken for retrieving catalog and repository roles for user: " + objNameToLog
							+ " is : " + (System.currentTimeMillis() - timeForPrivilegeQueryExecution)
							+ " milliseconds";
				});
			}

			List<String> catalogRoles = new ArrayList<String>();
			List<String> repositoryRoles = new ArrayList<String>();
			List<String> grantedRoles = new ArrayList<String>();
			while (result.next()) {
				String creator = result.getString("CREATOR");
				String roleName = result.getString("ROLE_NAME");
				if (_currObjType == ObjectType.CATALOG_ROLE && _finalColumnNames.contains("ROLE_SCHEMA_NAME")) {
					roleSchemaName = result.getString("ROLE_SCHEMA_NAME");
				}
				// Roles created by _SYS_REPO count as repository roles and all others as catalog
				// roles. These two lists hold ROLE_ID values, while grantedRoles holds names.
				if (creator.equalsIgnoreCase("_SYS_REPO")) {
					roleID = result.getString("ROLE_ID");
					repositoryRoles.add(roleID);
				} else {
					roleID = result.getString("ROLE_ID");
					catalogRoles.add(roleID);
				}
				if (Util.isNotNullOrEmpty(roleSchemaName)) {
					roleName = resolveRoleName(roleName, roleSchemaName);
				}
				grantedRoles.add(roleName);
			}
			// Accounts get the split role lists and roles get GRANTED_ROLES. An empty list is
			// never put; it is only logged.
			if (_currObjType == ObjectType.ACCOUNT) {
				if (!Util.isEmpty(repositoryRoles)) {
					object.put("REPOSITORY_ROLES", repositoryRoles);
				} else {
					log.debug(() -> {
						return "There are no Repository roles assigned for id : " + id + " for application "
								+ _applicationName;
					});
				}
				if (!Util.isEmpty(catalogRoles)) {
					object.put("CATALOG_ROLES", catalogRoles);
				} else {
					log.debug(() -> {
						return "There are no Catalog roles assigned for id : " + id + " for application "
								+ _applicationName;
					});
				}
			} else {
				if (!Util.isEmpty(grantedRoles)) {
					object.put("GRANTED_ROLES", grantedRoles);
				} else {
					log.debug(() -> {
						return "There are no roles assigned for id : " + id + " for application " + _applicationName;
					});
				}
			}
		} catch (Exception e) {
			log.error(() -> {
				return "Exception found on addObjectRoles for id : " + id + " for application " + _applicationName;
			}, e);
			throw new ConnectorException(e);
		} finally {
			// Only the result set is closed; the prepared statements are fields and are reused on
			// later calls.
			closeResult(result);
		}
	}

	/**
	 * Builds a map of the non-null column values of the current row
	 * 
	 * @param result
	 * @throws ConnectorException
	 */
	public Map<String, Object> buildMapFromResultSetData(ResultSet result)
			throws ConnectorException {
		Map<String, Object> map = new HashMap<String, Object>();
		Object value;
		try {
			// A null _columnList gives no columns, so the method returns null.
			for (String column : Util.safeIterable(_columnList)) {
				value = result.getObject(column);
				if (value != null) {
					map.put(column, value);
				}
			}
		} catch (SQLException e) {
			throw new ConnectorException(e);
		}
		// A row whose selected columns are all null yields null, not an empty map.
		return !map.isEmpty() ? map : null;
	}

	protected class SAPHANAIterator extends JDBCObjectIterator {

		protected boolean _firstIteration = true;
		protected Iterator<?> _iterator;
		Map<String, Object> _ops;
		protected ResourceObject _next;
		protected ResultSet _result;
		protected Schema _schema;
		protected Connection _connection;
		protected Filter _filter;
		protected String _objectType;
		private final long _timeTakenForOnePage;

		public SAPHANAIterator(Schema schema, ResultSet result, Connection con, Map<String, Object> options, Filter filter, String objectType) {
			
			super(schema, SAPHANAConnector.this._aggregatePreparedStatement, result, con);
			this._ops = options;
			this._result = result;
			this._schema = schema;
			this._connection = con;
			this._filter = filter;
			this._objectType = objectType;
			// Records when the iterator was created; the elapsed time for all active accounts is
			// logged from this.
			this._timeTakenForOnePage = System.currentTimeMillis();
		}

		/************************************************************************
		* Builds the resource object from the current row of the result set
		************************************************************************/
		public void populateResourceObject() throws ConnectorException {
			try {
				// This count covers every category and is reported once iteration ends.
				totalRecordCount++;
				// When a page has just filled, the identity attribute of its last row is read as a
				// long into _lastEntityName. That attribute must therefore be readable as a
				// numeric value.
				if(currentCount == _pageSize){
					String attrName = _schema.getIdentityAttribute();
					_lastEntityName = _result.getLong( attrName );
				}
				log.debug(() -> "Current count : " + currentCount + " of chunksize");
				_next = buildObject(_connection, _schema, _result);
			} catch (Exception e) {
				log.error(() -> "Exception on populateResourceObject for application " + _applicationName, e);
				throw new ConnectorException(e.getMessage(), e);
			}
		}

		@Override
		public boolean hasNext() {

			boolean hasNextStatus = true;
			LoggerUtil.unsetNativeIdentity();
			try {
				if ( _result.next() ) {
					currentCount++;
					populateResourceObject();
				} else {
					// A page shorter than _pageSize means the active query is exhausted. No
					// further chunk is requested; the terminated query runs next, and the
					// future-dated records only if that yields nothing.
					if(currentCount < _pageSize ){
						hasNextStatus = fetchInactiveRecords();
						if(!hasNextStatus)
							hasNextStatus = fetchFutureDatedRecords();
					} else {
						// A full page may have more rows behind it, so the count restarts and the
						// next chunk is fetched. The fallback queries run only once that chunk
						// comes back empty.
						currentCount = 0;
						hasNextStatus = getNextChunkofUsers(_filter, _ops);
						if( ! hasNextStatus ) {
							hasNextStatus = fetchInactiveRecords();
							if(!hasNextStatus)
								hasNextStatus = fetchFutureDatedRecords();
						}
					}
				}
			} catch (Exception e) {
				if(e instanceof NullPointerException) {
					log.error(() -> "Exception on hasNext method for application : " + _applicationName, e);
					throw new RuntimeException(e);
				} else {
					log.error(() -> "Exception on hasNext method for application : " + _applicationName, e);
					throw new RuntimeException(e);
				}
			}

			boolean hasNextStatusToLog = hasNextStatus;
			log.debug(() -> "hasNextStatus is " + hasNextStatusToLog);
			if(!hasNextStatus && _currObjType != null){
				log.info(() ->  _currObjType + " Aggregation Completed. Total Records :" + totalRecordCount);
			}
			return hasNextStatus;
		}

		// Runs the terminated users query, if one is configured, once the active accounts are exhausted.
		private boolean fetchInactiveRecords() throws ConnectorException, SQLException  {
			boolean hasNextStatus = false;
			if(_currObjType == ObjectType.ACCOUNT && queryMap != null 
					&& queryMap.containsKey( "terminatedUsersSQL" )){
				do{
					
					log.debug(() -> "Time taken in milliseconds for aggregating all ACTIVE accounts with page size: " + _pageSize + " is: " + (System.currentTimeMillis()-_timeTakenForOnePage));
				closeStatement(_aggregatePreparedStatement);
				closeResult(_result);
				
				String sqlForInactiveUsers = queryMap.get( "terminatedUsersSQL" );
				// Removing the key means the terminated users query runs at most once for this
				// queryMap.
				queryMap.remove( "terminatedUsersSQL" );
				log.debug(() -> "Count of accounts aggregated in previous category is : " + currentCount );
				log.debug(() -> "Sql query for aggregating next category of accounts is : " + sqlForInactiveUsers );
				currentCount = 0;
				// Paging state is reset so the new query starts its own count.
				_lastEntityName = -1;
				_aggregatePreparedStatement = _connection.prepareStatement( sqlForInactiveUsers );
				_result = getResultSet(_connection, _schema, _filter,	_ops);

				if ( _result.next() ) {
					// The column list is rebuilt from the new result set, since its columns may
					// differ from the active query's.
					_columnList = null;
					_columnList = getColumnNamesAndLabels( _result );
					currentCount++;
					populateResourceObject();
					hasNextStatus = true;
				}
				}while(!hasNextStatus && queryMap.containsKey( "terminatedUsersSQL" ));
				
			}
			return hasNextStatus;
		}
		public SAPHANAIterator(Connection connection, ResultSet result, Schema schema, Filter filter, Map<String, Object> ops) {
			super(schema, SAPHANAConnector.this._aggregatePreparedStatement, result, connection);
			this._connection = connection;
			this._result = result;
			this._schema = schema;
			this._filter = filter;
			this._ops = ops;
			this._timeTakenForOnePage = System.currentTimeMillis();
		}

		// Switches to the future dated users query once the active accounts are exhausted.
		private boolean fetchFutureDatedRecords() throws ConnectorException, SQLException {
			boolean hasNextStatus = false;
			// Only account aggregation switches to the future dated query, and only while the map
			// still holds its SQL.
			if (_currObjType == ObjectType.ACCOUNT && queryMap != null && queryMap.containsKey("futureDatedUsersSQL")) {
				do {
					log.debug(() -> "Time taken in milliseconds for aggregating all ACTIVE accounts with page size: " + _pageSize + " is: " + (System.currentTimeMillis() - _timeTakenForOnePage));

					closeStatement(_aggregatePreparedStatement);
					closeResult(this._result);

					final String sqlForFutureDatedUsers = queryMap.get("futureDatedUsersSQL");
					// The key is removed before the query runs, so the loop condition is false
					// after the first pass and the switch happens at most once per iterator.
					queryMap.remove("futureDatedUsersSQL");
					log.debug(() -> "Count of accounts aggregated in previous category is : " + currentCount);
					log.debug(() -> "Sql query for aggregating next category of accounts is : " + sqlForFutureDatedUsers);
					// Count and last entity restart at 0 and -1 for the new category of accounts.
					currentCount = 0;
					_lastEntityName = -1L;
					_aggregatePreparedStatement = this._connection.prepareStatement(sqlForFutureDatedUsers);
					this._result = getResultSet(this._connection, this._schema, this._filter, this._ops);

					if (this._result.next()) {
						// The second query may return different columns, so the list is rebuilt
						// from the new result set.
						_columnList = null;
						_columnList = getColumnNamesAndLabels(this._result);
						++currentCount;
						populateResourceObject();
						hasNextStatus = true;
					}
				} while (!hasNextStatus && queryMap.containsKey("futureDatedUsersSQL"));
			}
			return hasNextStatus;
		}

		@Override
		public ResourceObject next() {
			// This does not advance; repeated calls return the same object until _next changes.
			if (this._next != null) {
				return this._next;
			}
			throw new NoSuchElementException();
		}

		@Override
		public void close() {
			// Statements go first, then the result set, then the connection. The column list is
			// cleared as well.
			this.closeStatements();
			closeResult(this._result);
			closeConnection(this._connection);
			_columnList = null;
			if (_currObjType == ObjectType.ACCOUNT) {
				log.debug(() -> "Time taken in milliseconds for aggregating all accounts with page size: " + _pageSize + " is: " + (System.currentTimeMillis() - _timeTakenForOnePage));
			}
		}

		private void closeStatements() {
			closeStatement(_aggregatePreparedStatement);
			closeStatement(_rolePreparedStatement);
			closeStatement(_rolePreparedStatementWithSchema);
			closeStatement(_rolePreparedStatementWithoutSchema);
			closeStatement(_privilegePreparedStatement);
		}
		
		/**
		 * Closes the current result set before querying the next chunk. Returns true only when
		 * that chunk has at least one row.
		 */
		public boolean getNextChunkofUsers(Filter filter, Map<String, Object> options) throws ConnectorException {
			boolean moreChunksToFetch = false;
			log.debug(() -> "Fetch Next Entity for application : " + _applicationName + " after " + _lastEntityName);
			try {
				if (_currObjType == ObjectType.ACCOUNT) {
					log.debug(() -> "Time taken in milliseconds for aggregating a chunk of accounts with page size: " + _pageSize + " is: " + (System.currentTimeMillis() - _timeTakenForOnePage));
				}
				closeResult(this._result);
				this._result = getResultSet(this._connection,this._schema,filter, options);					
				if (this._result.next()) {						
					++currentCount;
					// populate resource object with new values..
					populateResourceObject();
					moreChunksToFetch = true;
				} else {
					log.debug(() -> "No more data to fetch");
				}					
			} catch (ConnectorException ex) {
				// Connector exceptions pass through unchanged; any other exception is wrapped with
				// its message.
				throw ex;
			} catch (Exception e) {
				throw new ConnectorException(e.getMessage(), e);
			}
			return moreChunksToFetch;
		}
	}
}
