package branobex.connector;
import connector.common.logging.ConnectorTracingAspect;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.aspectj.lang.JoinPoint;
import org.aspectj.runtime.reflect.Factory;
import branobex.connector.oracledb.ExceptionHandlerService;
import branobex.connector.oracledb.ExceptionOperationTypes;
import branobex.object.Application;
import branobex.object.AttributeDefinition;
import branobex.object.ResourceObject;
import branobex.object.Schema;
import branobex.tools.GeneralException;
import connector.common.Util;
import java.sql.Statement;
import java.util.HashMap;
import java.util.Set;
import branobex.connector.util.JDBCUtil;
import branobex.object.Attributes;
import branobex.object.Filter;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Iterator;
import branobex.tools.Message;
import java.sql.ResultSetMetaData;
import java.util.ListIterator;
import branobex.object.Permission;
import branobex.object.ProvisioningPlan;
import branobex.object.ProvisioningResult;
import java.util.Arrays;
import java.util.Locale;
import java.util.NoSuchElementException;


public class OracleDBConnector extends JDBCConnector {

	private static Log log = LogFactory.getLog(OracleDBConnector.class);

	/**
	 * Connector type name.
	 */
	public static String TYPE = "Oracle";
	/**
	 * Oracle table of table privileges granted to users.
	 */
	public static String USER_PRIV_TABLE = "SYS.DBA_TAB_PRIVS";

	/**
	 * Oracle table of table privileges granted to roles.
	 */
	public static String ROLE_PRIV_TABLE = "SYS.ROLE_TAB_PRIVS";

	/**
	 * Oracle table of column privileges.
	 */
	public static String USER_COL_PRIV_TABLE = "SYS.DBA_COL_PRIVS";

	/**
	 * Oracle table of roles granted to users and roles.
	 */
	public static String OBJECT_ROLE_TABLE = "SYS.DBA_ROLE_PRIVS";

	private static final String DBA_SYS_PRIVS = "SYS.DBA_SYS_PRIVS";

	/**
	 *  Roles attribute of oracle user.
	 */
	public static final String ATTR_ROLES = "ROLES";

	/**
	 *  Admin Option attribute of oracle user.
	 */
	private static final String ATTR_ADMIN_OPTION = "ADMIN_OPTION";

	/**
	 * Granted Role attribute of oracle user.
	 */
	private static final String ATTR_GRANTED_ROLE = "GRANTED_ROLE";

	/**
	 * Schema name.
	 */
	private static final String ATTR_SCHEMA_NAME = "OWNER";

	/**
	 * Table attribute
	 */
	private static final String ATTR_TABLE_NAME = "TABLE_NAME";

	/**
	 * Column attribute
	 */
	private static final String ATTR_COLUMN_NAME = "COLUMN_NAME";

	/**
	 * Privilege attribute
	 */
	private static final String ATTR_PRIVILEGE = "PRIVILEGE";

	/**
	 * Grantee attribute
	 */
	private static final String ATTR_GRANTEE = "GRANTEE";

	/**
	 * User name attribute
	 */
	private static final String ATTR_USERNAME = "USERNAME";

	/**
	 * User ID attribute
	 */
	private static final String ATTR_USERID = "USER_ID";

	/**
	 * Profile attribute
	 */
	private static final String ATTR_PROFILE = "PROFILE";

	/**
	 * Role attribute
	 */
	private static final String ATTR_ROLE = "ROLE";

	private static final String ATTR_ACCOUNT_STATUS = "ACCOUNT_STATUS";

	private static final String ATTR_DEFAULT_SPACE = "DEFAULT_TABLESPACE";

	private static final String ATTR_PASS_REQUIRED = "PASSWORD_REQUIRED";

	private static final String ATTR_SYSTEM_PRIVS = "SYSTEM_PRIVILEGES";

	private static final String ATTR_LAST_LOGIN = "LAST_LOGIN";

	/**
	 * Application configuration parameter to decide whether to delete on
	 * cascade on deleting an user.
	 */
	public static final String DEL_USER_ON_CASCADE = "deleteUserOnCascade";

	/**
	 * Parameter that holds the chunk size to fetch.
	 */
	public static final String CHUNK_SIZE_TO_FETCH = "chunkToFetch";

	private static final String USERS_TABLE = "DBA_USERS";

	private static final String ROLES_TABLE = "DBA_ROLES";

	public static final String CONFIG_USER_TABLE = "userTable";

	public static final String CONFIG_ROLE_TABLE = "roleTable";

	public static final String SYSDBA = "SYSDBA";

	public static final String SYSOPER = "SYSOPER";

	public static final String SYSASM = "SYSASM";
	
	public static final String GLOBAL = "GLOBAL";


	public static final String EXTERNAL = "EXTERNAL";
	
	public static final String PASSWORD = "PASSWORD";

	public static final String NONE = "NONE";

	public static final String PASSWORD_VALUE = "PASSWORD_VALUE";

	public static final String ADMIN_PRIVILEGE_QUERY = "select * from V$PWFILE_USERS where USERNAME=?";

	public static final String ARG_CON_PROPERTIES = "additionalConnProperties";

    /**
     * Parameters bind in order: grantee, owner-qualified table name, privilege. The second is
     * matched against OWNER || '.' || TABLE_NAME, so owner HR and table EMPLOYEES must be passed
     * as "HR.EMPLOYEES".
     */
    public static final String PRIVILEDGE_CHECK_QUERY = "select * from SYS.DBA_TAB_PRIVS where GRANTEE = ? and  OWNER || '.' || TABLE_NAME=? AND PRIVILEGE = ?";

    public static final String TABLESPACE_NAME_CHECK_QUERY = "SELECT TABLESPACE_NAME FROM DBA_TABLESPACES WHERE TABLESPACE_NAME = ?";

    public static final String PROFILE_CHECK_QUERY = "SELECT DISTINCT PROFILE FROM DBA_PROFILES WHERE PROFILE = ?";

    /**
     * The column is aliased NAME, so readers of this result use that label, not USERNAME.
     */
    public static final String USERNAME_CHECK_QUERY = "SELECT USERNAME NAME FROM DBA_USERS where USERNAME = ?";

    /**
     * Aliased NAME like the username check, so both checks can be read by the same label.
     */
    public static final String ROLE_CHECK_QUERY = "SELECT ROLE NAME FROM DBA_ROLES WHERE ROLE = ?";

	 Map<String,List<String>> pMap = null;
	
	public String DEFAULT_TABLESPACE = "DEFAULT_TABLESPACE";
	
	public String TEMP_TABLESPACE = "TEMPORARY_TABLESPACE";
	
	public String AUTHENTICATION_TYPE = "AUTHENTICATION_TYPE";
	
	public String QUOTA_SIZE_TEMP_TABLE = "quota_sizeTempTableSpace";
	
	public String QUOTA_SIZE_DEF_TABLE = "quota_sizeDefTableSpace"; 
	
	public String PASSWORD_EXP = "PASSWORD_EXP";
	
	public String EXTERNAL_NAME = "EXTERNAL_NAME";

	private String _finalObjectName = " ";

	private String _errorString = "";

	JDBCObjectIterator iterator = null;

	public boolean _no_rows_now = false;

	private boolean bLogEnabled = false;

	private String _operationName = "notEnableDisable";

	private boolean _isMulti = false;

	/**
	 * Static, so every connector instance in the JVM shares this one value.
	 */
	public static String _target = null;

	public List<String> iiqCustomAttributeList = null;

	private ObjectType _currObjType = ObjectType.UNKNOWN;
	private ExceptionOperationTypes _currOpType = ExceptionOperationTypes.UNKNOWN;

	private boolean customMetaDataVisted = false;

	private ExceptionHandlerService _exceptionHandlerService = null;

	private String ORA_TABLE_NOTEXIST = "ORA-00942";

	private String ENFORCE_REQUIRED_PERMISSION = "enforceRequiredPermission";

	/**
	 * Constructor, calls super
	 *
	 * @param app
	 *            Application to which we are connecting.
	 */
	public OracleDBConnector(Application app) {
		super(app);
		// The debug level is read once here; changing the log level later does not change this
		// flag.
		if (log.isDebugEnabled())
			bLogEnabled = true;
		_exceptionHandlerService = new ExceptionHandlerService();
	}

	@Override
	public String getConnectorType() {
		return TYPE;
	}

	/**
	 * Fetches a single object by its identity.
	 */
	@Override
	public ResourceObject getObject(String objectType, String identity, Map<String, Object> options)
			throws SchemaNotDefinedException, ObjectNotFoundException, ConnectionFailedException, ConnectorException {
		Schema schema = getSchema(objectType);
		_isMulti = false;
		ResourceObject object = null;
		Connection connection = null;

		String sql = null;
		PreparedStatement statement = null;
		ResultSet result = null;
		try {
			// The match is case-insensitive here, unlike discoverSchema. Only account lookups set
			// _currObjType, so a group lookup keeps whatever value an earlier call left.
			if (objectType.equalsIgnoreCase(ObjectType.ACCOUNT.toString())) {
				_currObjType = ObjectType.ACCOUNT;
				// Custom parameters load on the first account lookup and again after an iterator
				// closes. The flag is set only after the load returns, so a failed load is retried
				// on the next call.
				if (!customMetaDataVisted) {
					getCustomConfigParameter();
					customMetaDataVisted = true;
				}
			}
			connection = doConnection(schema);
			sql = fetchObjectSQL(schema, identity, options, connection);
			if (log.isDebugEnabled())
				log.debug("SQL statement[" + sql + "].");
			statement = getStatement(connection, sql);
			// The SQL built by fetchObjectSQL must have the identity as its first and only
			// required placeholder.
			statement.setString(1, identity);
			result = executeStatement(statement, true);
			if (!result.next()) {
				// This is thrown inside the try, so it passes through the catch blocks below
				// rather than going straight to the caller.
				throw new ObjectNotFoundException("Object not found:" + identity);
			}
			object = buildObject(connection, schema, result, options);
		} catch (SQLException e) {
			writeExceptionInLog(e);
			_exceptionHandlerService.handleOracleDBException(e, identity, ExceptionOperationTypes.GETOBJECT);

		} catch (GeneralException e) {
			writeExceptionInLog(e);
			_exceptionHandlerService.handleOracleDBException(e, identity, ExceptionOperationTypes.GETOBJECT);

		} 
		catch(customOracleException e)
		{
			if(bLogEnabled)
	                	log.debug("Exception "+ e.getMessage() + "" +
			  "  This exception is consumed , as the object if not exist on server, even then the "+ "iteration should complete without exception" );
		}
		catch (Exception e) {
			writeExceptionInLog(e);
			_exceptionHandlerService.handleOracleDBException(e, identity, ExceptionOperationTypes.GETOBJECT);

		} finally {
			// Resources close in reverse order of opening, and each close runs even when an
			// earlier step failed.
			closeResult(result);
			closeStatement(statement);
			closeConnection(connection);
			result = null;
			statement = null;
			connection = null;
		}
		// Null whenever no row was built without an exception reaching the caller.
		return object;
	}

	/**
	 * Method to create a schema with existing columns.
	 * 
	 * @param objectType
	 *            ObjectType
	 * @param options
	 *            Options
	 */
	@Override
	public Schema discoverSchema(String objectType, Map<String, Object> options) throws ConnectorException {
		// This placeholder schema only chooses the table and supplies the connection. It never
		// reaches the caller.
		Schema mockedUpSchema = new Schema(objectType, objectType);
		Connection con = null;
		Schema ret = null;
		String sql = null;

		PreparedStatement stmt = null;
		ResultSet rs = null;
		List attrDefList = new ArrayList();
		try {
			if (isGroup(mockedUpSchema)) {
				sql = "select * from " + ROLES_TABLE;
			} else {
				sql = "select * from " + USERS_TABLE; 
			}
			con = getConnection(mockedUpSchema, options);
			stmt = getStatement(con, sql);
			rs = executeStatement(stmt, true);
			// Every column of the native table becomes a string attribute. Only PROFILE is marked
			// managed.
			List columnNames = getColumnNames(rs);
			for (int i = 0; i < columnNames.size(); i++) {
				String colName = (String) columnNames.get(i);
				AttributeDefinition attrdef = new AttributeDefinition(colName, "string");
				if (colName.equals(ATTR_PROFILE))
					attrdef.setManaged(true);
				attrDefList.add(attrdef);
			}
			// The match is case-sensitive. Any object type other than "account" or "group" leaves
			// ret null, so null is returned.
			if (objectType.equals("account")) {
				// ROLES and SYSTEM_PRIVILEGES have no native column. They are added as
				// multi-valued entitlements.
				AttributeDefinition attrD = new AttributeDefinition(ATTR_ROLES, "string");
				attrD.setManaged(true);
				attrD.setMultiValued(true);
				attrD.setEntitlement(true);
				attrDefList.add(attrD);
				AttributeDefinition attrSP = new AttributeDefinition(ATTR_SYSTEM_PRIVS, "string");
				attrSP.setManaged(true);
				attrSP.setMultiValued(true);
				attrSP.setEntitlement(true);
				attrDefList.add(attrSP);
				ret = new Schema("account", USERS_TABLE, attrDefList);
				ret.setIdentityAttribute(ATTR_USERNAME);
				ret.setNativeObjectType(USERS_TABLE);
				// ROLES links accounts to the "group" schema, which uses ROLE as its identity.
				ret.setGroupAttribute(ATTR_ROLES, "group");
			}

			if (objectType.equals("group")) {
				AttributeDefinition attrD = new AttributeDefinition(ATTR_ROLES, "string");
				attrD.setManaged(true);
				attrD.setMultiValued(true);
				attrD.setEntitlement(true);
				attrDefList.add(attrD);
				AttributeDefinition attrSP = new AttributeDefinition(ATTR_SYSTEM_PRIVS, "string");
				attrSP.setManaged(true);
				attrSP.setMultiValued(true);
				attrSP.setEntitlement(true);
				attrDefList.add(attrSP);
				ret = new Schema("group", ROLES_TABLE, attrDefList);
				ret.setIdentityAttribute(ATTR_ROLE);
				ret.setNativeObjectType(ROLES_TABLE);
			}

		} catch (Exception e) {
			// Every failure, including a failed connection, is wrapped with the SQL that was being
			// run.
			throw new ConnectorException("Error while trying to discover the columns. SQL[" + sql + "]" + e.toString());
		}

		finally {
			closeResult(rs);
			closeStatement(stmt);
			closeConnection(con);
			con = null;
			stmt = null;
			rs = null;
		}

		return ret;
	}

	public ExceptionOperationTypes get_currOpType() {
		return _currOpType;
	}

	enum ObjectType {
		UNKNOWN, ACCOUNT, GROUP
	}

	private void getOracleVersion(Connection conn) throws ConnectorException {

		PreparedStatement stmt = null;
		ResultSet rs = null;
		StringBuffer output = new StringBuffer();
		// V$VERSION may return several banner rows. They are appended without a separator and only
		// logged.
		String query = "SELECT BANNER FROM V$VERSION";
		try {
			stmt = getStatement(conn, query);
			rs = executeStatement(stmt, true);
			while(rs.next()){
				output.append(rs.getString("BANNER"));
			}
			if (log.isDebugEnabled()) {
				log.debug("Oracle database version details : "+output);
			}
		} catch(Exception e){
			writeExceptionInLog(e);
			throw new ConnectorException(e);
		}finally {
			JDBCUtil.closeStatement(stmt);
			JDBCUtil.closeResult(rs);
		}
	}

	/**
	* This Method is used for checking if the column is supported by the version of oracle 
	* @param conn The connection used for connecting to the Database 
	* @param columnName The enabled attribute to be checked
	* @param tableName The table name in the Database 
	* @return It returns a boolean value for enabled attribute which supports or not
	* @throws ConnectorException If something went wrong in the fetching of the columns of the table 
	*/
	private boolean checkIfColumnPresent(Connection conn, String columnName, String tableName) throws ConnectorException{

		ResultSet rs = null;
		boolean enabled = false;
		try{
			// Table and column names are passed as JDBC metadata patterns, so "_" and "%" in them
			// act as wildcards. Any matching row counts as present.
			rs = conn.getMetaData().getColumns(null, null, tableName, columnName);
			if (rs.next()){
				enabled = true;
				if (log.isDebugEnabled()) {
					log.debug("Column"+" "+columnName+" "+ "exists in Oracle Database");
				}
			}
		}
		catch(Exception ex){
			writeExceptionInLog(ex);
			throw new ConnectorException(ex);
		}finally{
			JDBCUtil.closeResult(rs);
		}
		return enabled;
	}

	/**
     * Test the Configuration Details and test the connection with Oracle Database
     * @throws ConnectionFailedException The Connection to the Target is failed
     * @throws ConnectorException General Exception from the Connector
     */
	@Override
    public void testConfiguration()throws ConnectionFailedException, ConnectorException {

		//testing using the account schema 
		String application = getApplication().getName();
		String appType = getApplication().getType();
		
		LoggerUtil.setApplication(application);
		LoggerUtil.setAppType(appType);
		LoggerUtil.setOperation(LoggerUtil.opTestConfiguration);
		
		_currOpType = ExceptionOperationTypes.TESTCONNECTION;

		Connection conn = null;
		ResultSet rs = null;
		PreparedStatement stmt = null;
		try {
			Schema schema = getSchema("account");		
			//JDBC driver connection
			conn = doConnection(schema);
			// Version and time zone details are queried only when warn logging is enabled, so
			// testing the configuration does no extra queries otherwise.
			if (log.isWarnEnabled()) {
				String oracleDBVersionDetails = JDBCUtil.getOracleDBVersionDetails(conn,application,appType);
				if(Util.isNotNullOrEmpty(oracleDBVersionDetails)){
					log.warn(oracleDBVersionDetails);
				}
				
				String oracleDBTimezoneDetails = JDBCUtil.getOracleDBTimeZoneDetails(conn,application,appType);
				if(Util.isNotNullOrEmpty(oracleDBTimezoneDetails)){
					log.warn(oracleDBTimezoneDetails);
				}
			}
			
		} catch (Exception e) {
			// Any failure, including one to connect, is passed to the exception handler as a
			// test-connection failure.
			_exceptionHandlerService.handleOracleDBException(e, null, _currOpType);
		}finally{
			closeResult(rs);
			closeStatement(stmt);
			closeConnection(conn);
			rs = null;
			stmt = null;
		}
	}

	/**
	 * Opens a connection, first with the user name as configured. If Oracle rejects it with
	 * ORA-01017 (invalid user name or password), it tries once more with the name in double
	 * quotes, so Oracle matches it case-sensitively instead of upper-casing it. Any other failure
	 * is rethrown at once.
	 */
	private Connection doConnection(Schema schema) throws ConnectorException {

		Connection conn = null;

		boolean bUpCase = false;
		String userName = getStringAttribute("user");
		Map<String,Object> configDetails = new HashMap<String,Object>();
		try {
			// A "user" attribute on the connector goes into configDetails, so getConnection uses
			// it ahead of the schema's "user" config.
			if (Util.isNullOrEmpty(userName))
				userName = (String)getRequiredSchemaConfig(schema, "user");
			else
				configDetails.put("user", userName);
			conn = getConnection(schema,configDetails);
			bUpCase = true;
		} catch (ConnectorException ce) {
			// Only the ORA-01017 code triggers the quoted retry. Every other connector error goes
			// straight to the caller.
			if (ce.getMessage().contains("ORA-01017")) {
				closeConnection(conn);
			}
			else
				throw ce;
		}

		// retry with the user name quoted
		if (!bUpCase) {
			try {
				configDetails.put("user", "\""+userName+"\"");			
				conn = getConnection(schema,configDetails);
			} catch (ConnectorException ce) {
				throw ce;
			}
		}

		return conn;
	}

	@Override
	protected Connection getConnection(Schema schema, Map<String,Object> configDetails) throws ConnectorException{

		// Connector-level attributes "jdbcDriverClass" and "dbURL" take precedence over the
		// schema's "driverClass" and "url".
		String driverClass = getStringAttribute("jdbcDriverClass");
		if (driverClass == null) {
			driverClass = (String) getRequiredSchemaConfig(schema, "driverClass");
		}

		String url = getStringAttribute("dbURL");					
		if (url == null) {
			url = (String)getRequiredSchemaConfig(schema, "url");
		}
		
		String user = null;					
		// An empty or null configDetails map falls back to the schema's required "user" config.
		if(configDetails!=null && configDetails.size() > 0){
			user = (String) configDetails.get("user");
		}else{
			user = (String)getRequiredSchemaConfig(schema, "user");
		}
		String pswd = null;
		try {
			// The encrypted password is preferred. A null or empty value falls back to the plain
			// required "password" config.
			pswd = (String)getEncryptedSchemaConfig(schema, "password");
			if ((pswd == null) || (pswd.length() == 0)) {
				pswd = (String) getRequiredSchemaConfig(schema, "password");
			}
		} catch (GeneralException ge) {
			throw new ConnectorException(ge);
		}

		Connection conn = null;

		try {
			Map<String,Object> connectionConfig = new HashMap<String,Object>();
			connectionConfig.put("driverClass", driverClass);
			connectionConfig.put("url", url);
			connectionConfig.put("user", user);
			connectionConfig.put("password", pswd);
			// Load the given properties for establishing the connection of pool
			List<String> connProperties = getListAttribute("additionalConnProperties");
			if (!Util.isEmpty(connProperties)) {
				updateConnectionMapWithProperties(connectionConfig, connProperties);
			}
			// Load the pool properties if any, defined in the attribute map of the config file
			Attributes<String,Object> attrs = getAttributes();
			// Copies every "pool.*" attribute with its prefix removed, for example
			// "pool.maxActive" becomes "maxActive". Because this runs after the base keys and the
			// additional properties are set, a key such as "pool.url" would replace the URL.
			if (attrs != null) {
				Set<String> keys = attrs.keySet();
				if (keys != null) {
					for (String key : keys) {
						if (key.startsWith("pool.")) {
							key = key.substring("pool.".length());
							connectionConfig.put(key,attrs.get("pool."+key));
						}
					}
				}
			}
			conn = JDBCUtil.getConnection(connectionConfig);
		} catch (Exception e) {
			throw new ConnectorException(e);
		}

		return conn;
	}
	
	/**
	 * Defaults are scroll-insensitive and read-only. Unrecognised "resultSetType" or
	 * "resultSetConcurrancy" values keep these defaults. With "usePrepareCall" set, a
	 * CallableStatement is prepared for the SQL; otherwise a plain Statement is created and the
	 * SQL is not bound to it.
	 */
	protected Statement getStatementSt(Connection con, String sql) throws SQLException {

		int rType = ResultSet.TYPE_SCROLL_INSENSITIVE;
		String resultSetTypeCFG = getStringAttribute("resultSetType");
		if (resultSetTypeCFG != null) {
			if (log.isInfoEnabled()) {
				log.info("Switching resultsettype to "+resultSetTypeCFG);
			}
			if ("TYPE_FORWARD_ONLY".equals(resultSetTypeCFG))
				rType = ResultSet.TYPE_FORWARD_ONLY;
			else if ("TYPE_SCROLL_SENSITIVE".equals(resultSetTypeCFG))
				rType = ResultSet.TYPE_SCROLL_SENSITIVE;
		}

		int rConncurrent = ResultSet.CONCUR_READ_ONLY;
		String resultSetConcurancyCFG = getStringAttribute("resultSetConcurrancy");
		if (resultSetConcurancyCFG != null) {
			if ("CONCUR_UPDATABLE".equals(resultSetConcurancyCFG))
				rConncurrent = ResultSet.CONCUR_UPDATABLE;
		}

		Statement stmt = null;

		if (log.isDebugEnabled()) {
			log.debug("SQL statement["+sql+"].");
		}

		boolean doPrepare = getBooleanAttribute("usePrepareCall");

		if (doPrepare)
			stmt = con.prepareCall(sql, rType, rConncurrent);
		else
			stmt = con.createStatement(rType,rConncurrent);

		return stmt;
	}

	@Override
	public JDBCObjectIterator iterateObjects(String objectType, Filter filter, Map<String,Object> configDetails)
	throws ConnectorException {
		
		_currOpType = ExceptionOperationTypes.ITERATE;

		if(bLogEnabled){
			enterFunction("iterateObjects");
		}
		
		Schema schema = getSchema(objectType);
		PreparedStatement statement = null;
		_isMulti = true;

		Connection conn = null;	
		try{
			
			conn = doConnection(schema);
			
			//Logging connected Oracle DB Version
			getOracleVersion(conn);

			ResultSet results = null;
			String sql = null;


			int pageLimit=1000;
			
			
			if(objectType.equalsIgnoreCase(ObjectType.ACCOUNT.toString())){
				_currObjType = ObjectType.ACCOUNT;
				
				//fetching the custom attribute list from the configuration parameter
				if(!customMetaDataVisted){
					getCustomConfigParameter();
					customMetaDataVisted = true;
				}
			}

			sql = iterateObjectsSQL(schema,filter,configDetails,conn);
			statement = getStatement(conn,sql);
			// With no filter, the generated SQL is expected to hold one bind parameter, which
			// takes the final object name.
			if(filter == null){
				_finalObjectName = " ";
				statement.setString(1,_finalObjectName);
			}

			// limit the number of rows fetched per chunk
			if ("chunkToFetch" != null){
				pageLimit = getIntAttribute("chunkToFetch");
			}
			// Caps the rows returned by this statement at pageLimit. The "chunkToFetch" default of
			// 1000 in getDefaultAttributes matches the initial pageLimit.
			statement.setMaxRows(pageLimit);
			
			if (bLogEnabled) log.debug("Sql query is "+sql.toString());

			results = executeStatement(statement,true);
			
			if (bLogEnabled) log.debug("inside sucess");

			// Detects an empty result without using up rows. A forward-only set is empty when
			// isBeforeFirst() is false. A scroll-insensitive set is moved to the last row to read
			// its row number, then rewound so the iterator starts at the beginning.
			// Scroll-sensitive sets leave _no_rows_now unchanged.
			int type = results.getType();
			if (type == ResultSet.TYPE_FORWARD_ONLY) {
				_no_rows_now = !results.isBeforeFirst();
			} else if (type == ResultSet.TYPE_SCROLL_INSENSITIVE) {
				results.last();
				int rSize = results.getRow();
				results.beforeFirst();
				_no_rows_now = false;
				if (rSize <= 0) {
					_no_rows_now = true;
					
					if (bLogEnabled) log.debug("no_rows_now "+_no_rows_now);

				}
			}

			iterator = new OracleObjectIterator(schema,statement,results,conn,configDetails,filter,objectType,sql,pageLimit);
		}
		catch(Exception ge){
			if (bLogEnabled) writeExceptionInLog(ge);
			closeStatement(statement);
			closeConnection(conn);
			_exceptionHandlerService.handleOracleDBException(ge, null, ExceptionOperationTypes.ITERATE);
		}

		if(bLogEnabled){
			exitFunction("iterateObjects");
		}


		return iterator;
	}

	@Override
	public List<Schema> getDefaultSchemas() {
		
		List<Schema> schemaList = new ArrayList<Schema>();

		if(bLogEnabled){
			enterFunction("getDefaultSchemas");
		}

		Schema _schema = new Schema("account","DBA_USERS");

		_schema.setIdentityAttribute("USER_ID");
		_schema.setDisplayAttribute("USERNAME");

		_schema.addAttributeDefinition("USERNAME", "string");
		_schema.addAttributeDefinition("USER_ID", "string");
		
		_schema.addAttributeDefinition("ACCOUNT_STATUS", "string");
		_schema.addAttributeDefinition("DEFAULT_TABLESPACE", "string");
		AttributeDefinition profile = new AttributeDefinition("PROFILE", "string");
    	profile.setEntitlement(true);
		_schema.addAttributeDefinition(profile);

		AttributeDefinition roles = new AttributeDefinition("ROLES", "string");
		roles.setEntitlement(true);
    	roles.setMultiValued(true);
    	_schema.addAttributeDefinition(roles);

    	// This definition object is added to both the account and the group schema, so a change to
    	// it affects both.
    	AttributeDefinition cntlPrivs = new AttributeDefinition("SYSTEM_PRIVILEGES", "string");
    	cntlPrivs.setEntitlement(true);
    	cntlPrivs.setMultiValued(true);
		_schema.addAttributeDefinition(cntlPrivs);
		schemaList.add(_schema);

		_schema = new Schema("group","DBA_ROLES");
		_schema.setIdentityAttribute("ROLE");
		_schema.setDisplayAttribute("ROLE");

		_schema.addAttributeDefinition("ROLE", "string");
		_schema.addAttributeDefinition("PASSWORD_REQUIRED", "string");
		_schema.addAttributeDefinition(cntlPrivs);
		schemaList.add(_schema);

		if(bLogEnabled){
			exitFunction("getDefaultSchemas");
		}

		return schemaList;
	}

	@Override
	public List<AttributeDefinition> getDefaultAttributes() {
		
		if(bLogEnabled){
			enterFunction("getDefaultAttributes");
		}

		List<AttributeDefinition> attributeDefinition = new ArrayList<AttributeDefinition>();
		attributeDefinition.add(new AttributeDefinition("user", "string", "Connection User", true, "system"));
		attributeDefinition.add(new AttributeDefinition("password", "secret", "Password"));
		attributeDefinition.add(new AttributeDefinition("url", "string", "url to the database.", true, "jdbc:oracle:thin:@<HOST>:<PORT>:<SID>"));
		attributeDefinition.add(new AttributeDefinition("driverClass", "string", "JDBC DriverClass", true, "oracle.jdbc.driver.OracleDriver"));
		attributeDefinition.add(new AttributeDefinition("deleteUserOnCascade", "boolean", "attribute which is used for getting the value"
				+ " whether the user is deleted on cascade or not.", false, false));
		attributeDefinition.add(new AttributeDefinition("chunkToFetch", "int", "attribute which is used for getting n number of data in one chunk while iteration", false, 1000));

		if(bLogEnabled){
			exitFunction("getDefaultAttributes");
		}

		return attributeDefinition;
	}


	@Override
	public List<Application.Feature> getSupportedFeatures() {

		if(bLogEnabled){
			enterFunction("getSupportedFeatures");
		}

		List<Application.Feature> features = new ArrayList<Application.Feature>();
		features.add(Application.Feature.DIRECT_PERMISSIONS);

		if(bLogEnabled){
			exitFunction("getSupportedFeatures");
		}

		return features;

	}
	
	  /**
	   * Loads "customAttribute" into iiqCustomAttributeList. A non-list value throws. A missing
	   * key sets the list to null. A null attribute map leaves the list unchanged.
	   */
	  public void getCustomConfigParameter() throws ConnectorException
	  {
		  Map _attrList=null;
	
		  _attrList=getAttributes();
		  if(_attrList!=null){

			  Object tempAttrList=_attrList.get("customAttribute");
			  if(tempAttrList!=null){		  					
				  if(!(tempAttrList instanceof List)){
	
					  log.debug("customAttribute defined is not instance of List .Please change it accordingly");
					  throw new ConnectorException("customAttribute defined is not instance of List. Please change it accordingly.");
				  }
				  else{
	
					  iiqCustomAttributeList=new ArrayList<String>((List)tempAttrList);
					  if(iiqCustomAttributeList==null){
						  log.debug("No custom attribute is defined in config parameter");
					  }else{
						  log.debug("custom attr "+iiqCustomAttributeList);	  					
					  }
				  }							
			  }
			  else{		
				  log.debug("attribute customAttribute not defined or the value is null.");		
				  iiqCustomAttributeList=null;
			  }
		  }
	  }

	       

    /**
     * Returns null when the identity is missing and _isMulti is set, because the
     * customOracleException is caught below.
     */
    private ResourceObject buildObject(Connection argConnection,
			Schema argSchema, ResultSet argRslt, Map<String,Object> argOption)
			throws SQLException, ConnectorException,customOracleException, GeneralException {
		
		if (bLogEnabled)
		this.enterFunction("buildObject");
		
	    ResourceObject resourceObject = null;
	    String nativeIdentity = null;
	    Map cacheData = new HashMap();
		try{
			/* If we have not loaded the account id we can't continue */
			String id = argSchema.getIdentityAttribute();
			if (id != null) {
				nativeIdentity = argRslt.getString(id);
			    LoggerUtil.setNativeIdentity(nativeIdentity);

			}

			// Null both when the schema has no identity attribute and when the column value is SQL
			// NULL.
			if (nativeIdentity == null) {
				if(bLogEnabled)
				log.debug("Identity attribute [" + id + "]"
						+ " was not found.");
				if(!_isMulti)
				throw new ConnectorException("Identity attribute [" + id + "]"
						+ " was not found.");
				else
				
				{
					if(bLogEnabled)
					log.debug("The object " + id + " not found on server");
					throw new customOracleException(
							"The object " + id + " not found on server, continuing iteration for next object");
				}
			}



			/* Load the "name" attribute if the schema defines one */
			String nativeAttribute = argSchema.getDisplayAttribute();
			String name = null;
			if (nativeAttribute != null) {
				name = argRslt.getString(nativeAttribute);
			}


			String objectType = argSchema.getObjectType();

			/* Create the new ResourceObject */
			resourceObject = new ResourceObject(nativeIdentity, name, objectType);

			/* Add the rest of the attributes defined in the schema. */
			Attributes rsltAttrs =
				buildAttributes(argSchema, argRslt, argOption,argConnection);
			// jdbcbuildMapRule is read only when buildMapRule is null or empty.
			String buildMap = getStringAttribute("buildMapRule");
			if (Util.isNullOrEmpty(buildMap)) {
				buildMap = getStringAttribute("jdbcbuildMapRule");                        
			}
			if (Util.isNotNullOrEmpty(buildMap)) {
				Map temp = buildMap(argRslt, argSchema, cacheData, argConnection);
				// Rule output is merged last, so its keys overwrite same-named schema attributes.
				rsltAttrs.putAll(temp);

			}
			resourceObject.setAttributes(rsltAttrs);

		
			// Optionally build direct permissions list
			if ( argSchema.includePermissions() ) {
				// A fresh map per object keeps one object's permissions out of the next one's
				// list.
				pMap  = new HashMap<String, List<String>>();
				addDirectPermissions(argConnection, resourceObject);
				List permList = mapToPermList(pMap);
				if ( Util.size(permList) > 0 )
					resourceObject.put("directPermissions", permList);
			}
			
			// buildAttributes skips SYSTEM_PRIVILEGES and ROLES; they are filled here, and only
			// when the schema defines them.
			AttributeDefinition systemAttributes = argSchema.getAttributeDefinition("SYSTEM_PRIVILEGES");
			if(systemAttributes!=null){
				addSystemPermission(argConnection,resourceObject);
			}
			
			AttributeDefinition rolesAttributes = argSchema.getAttributeDefinition("ROLES");
			if(rolesAttributes!=null){
				addObjectRoles(argConnection,resourceObject);
			}

			if (bLogEnabled)
				this.exitFunction("ResourceObject");
		
		}catch(customOracleException c){
			if(bLogEnabled)
			log.debug("customOracleException" +c.getMessage());

		}
		
		return resourceObject;
	}
	 
	private void addSystemPermission(Connection argConnection,
			ResourceObject argRscObj) throws ConnectorException,SQLException{
		if(bLogEnabled)
		this.enterFunction("addSystemPermission");
		
        
		List<String> systemPrivilegeslist = new ArrayList<String>();
		addSystemPrivileges(argConnection, argRscObj, systemPrivilegeslist);
		String objectType= argRscObj.getObjectType();

		// Exact, case-sensitive match; admin privileges are added for "account" objects only.
		if(objectType.compareTo("account")==0){
			addAdminPrivileges(argConnection, argRscObj, systemPrivilegeslist);
		}

		// An empty list leaves SYSTEM_PRIVILEGES unset rather than set to an empty list.
		if(!Util.isEmpty(systemPrivilegeslist))
			argRscObj.put("SYSTEM_PRIVILEGES", systemPrivilegeslist);
		
		if (bLogEnabled)
		this.exitFunction("addSystemPermission");
	}
	
	protected Attributes<String,Object> buildAttributes(Schema argSchema, ResultSet argRslt, Map<String,Object> argOption, Connection argConnection)
	throws SQLException,ConnectorException {
	
		if (bLogEnabled)
		this.enterFunction("buildAttributes");
		
		String nObjectType = argSchema.getObjectType();
		
		Attributes spAttrs = new Attributes();
		
		AttributeDefinition attDef = null;
		Object obj = null;

		List strList = null;

		String attribName;
		List<String> attributeNames = (List<String>) Util.get(argOption, "attributeNames");
		
		// Names passed in options are used as given; only the schema's own list has the custom
		// attributes removed.
		if (attributeNames == null) {
			attributeNames = argSchema.getAttributeNames();
			if(iiqCustomAttributeList!=null){
				for( String custAttrName : iiqCustomAttributeList){
					if(attributeNames.contains(custAttrName)) {
						attributeNames.remove(custAttrName);
						if (log.isDebugEnabled ()) {
							log.debug("Skipped the custom Attribute " + custAttrName + " from attribute names");
						}	
					}
				}
			}
		}
		
		Iterator<String> itrAttrNames = attributeNames.iterator();
		while (itrAttrNames.hasNext()) {
			
			attribName = itrAttrNames.next();

			attDef = argSchema.getAttributeDefinition(attribName);

			if (bLogEnabled)
				log.debug("Building attribute [" + attribName + "]" + " multi '" + attDef.isMultiValued() + "'");

			/* ROLES and SYSTEM_PRIVILEGES are filled in separately */
			if ("ROLES".compareTo(attribName) == 0 ||
					"SYSTEM_PRIVILEGES".compareTo(attribName) == 0) {

				if (bLogEnabled)
					log.debug("Filtering internal attribute [" + attribName + "]");
				continue;
			}else if(AUTHENTICATION_TYPE.compareTo(attribName) == 0){
				boolean schemaAttributeExists = checkIfColumnPresent(argConnection,AUTHENTICATION_TYPE,"DBA_USERS");
				if(!schemaAttributeExists){
					if(log.isDebugEnabled()){
						log.debug("AUTHENTICATION_TYPE Column does not exists in Oracle Database");
					}
					continue;
				}else{
					obj = argRslt.getObject(attribName);	
				}

			}else{
				obj = argRslt.getObject(attribName);
			}
			
			// The value must be a String in the first pattern. Output adds the AM/PM marker and
			// the default zone's name; the hour stays 24-hour. On a parse error the raw value is
			// kept. FF gives the column's six or nine fraction digits, and SSS would read them all
			// as milliseconds, so only the first three are parsed.
			if(attribName.equalsIgnoreCase("LAST_LOGIN") && obj != null){
				SimpleDateFormat parseSDUTC = new SimpleDateFormat("MM/dd/yyyy HH:mm:ss.SSS");
				SimpleDateFormat parseDate = new SimpleDateFormat("MM/dd/yyyy HH:mm:ss.SSS aa z");
				try {
					Date lastLogindt = parseSDUTC.parse(((String) obj).replaceFirst("(\\.\\d{3})\\d+", "$1"));
					obj =  parseDate.format(lastLogindt);
				} catch (java.text.ParseException pe) {
					if(log.isErrorEnabled())
						log.error("Exception in parsing value for LAST_LOGIN ",pe);
				}
			}

			if (obj != null) {

				// Coercion comes first so the status checks below see the coerced value.
				obj = coerceValue(attDef, obj);

				/* Map the account status onto the disabled and locked flags */

				if (nObjectType.equalsIgnoreCase("account") && attribName.equalsIgnoreCase("ACCOUNT_STATUS") && obj instanceof String) {

					// OPEN clears IIQDisabled; any LOCKED sets it; any EXPIRED sets IIQLocked.
					// "EXPIRED & LOCKED" gives both true. Only all-upper or all-lower spellings
					// match.
					if (((String) obj).equalsIgnoreCase("OPEN")) {
						spAttrs.put("IIQDisabled", new Boolean(false));
					}

					if (((String) obj).indexOf("LOCKED") > -1 || ((String) obj).indexOf("locked") > -1) {
						spAttrs.put("IIQDisabled", new Boolean(true));
					}

					if (((String) obj).indexOf("EXPIRED") > -1 || ((String) obj).indexOf("expired") > -1) {
						spAttrs.put("IIQLocked", new Boolean(true));
					}

				}

				if (attDef.isMultiValued()) {

					strList = new ArrayList();

					// A string value is split into a list. An empty result leaves the attribute
					// unset.
					if (obj instanceof String) {
						strList = buildStringList(((String) obj), true);

					} else {

						strList = buildList(obj);

					}

					if (strList != null && strList.size() > 0)
						spAttrs.put(attribName, strList);

				} else {

					spAttrs.put(attribName, obj);
				}

			}

		}

		if (bLogEnabled)
			this.exitFunction("buildAttributes");

		return spAttrs;
	}

	/**
	 *  retrieve all the roles granted to the given object.
	 * @param argConnection java.sql.Connection
	 * @param argRscObj ResourceObject
	 * @throws ConnectorException
	 * @throws java.sql.SQLException
	 */
	void addObjectRoles(java.sql.Connection argConnection, ResourceObject argRscObj)throws java.sql.SQLException,  ConnectorException{
		if (bLogEnabled)
		this.enterFunction("addObjectRoles");
		
		PreparedStatement stGrantedRole = null;
		ResultSet rs = null;
		String objectName=getObjectName(argRscObj);
		try {
			String str = rolesSQL( argRscObj);

			stGrantedRole = getStatement(argConnection,str);	
			String nGrantedRole=null;
			stGrantedRole.setString(1, objectName);
			rs = executeStatement(stGrantedRole,true);
			List roleList = new ArrayList();

			while(rs.next()){
				nGrantedRole = rs.getString("GRANTED_ROLE");
				roleList.add(nGrantedRole);       	
			}


			if(roleList.size()>0){
				argRscObj.put("ROLES",roleList);
			}
		} finally {
			//Close resultsets and statements
			closeResult(rs);
			rs=null;
			closeStatement(stGrantedRole);
			stGrantedRole=null;
		}

		if (bLogEnabled)
		this.exitFunction("addObjectRoles");
	}
	
	void addDirectPermissions(java.sql.Connection argConnection, ResourceObject argRscObj)throws java.sql.SQLException,  ConnectorException{
		
		if (bLogEnabled)
		this.enterFunction("addDirectPermissions");
		
		/* Add the object privileges into the permission map */
		addDirectPrivileges( argConnection,  argRscObj);

		if (bLogEnabled)
		this.exitFunction("addDirectPermissions");
	}
	/**
	 * retrieve all the rights which are associated with the given object.
	 * @param argConnection Connection
	 * @param argRscObj ResourceObject
	 * @throws ConnectorException
	 */
	private void addDirectPrivileges(java.sql.Connection argConnection, ResourceObject argRscObj) throws ConnectorException{
		PreparedStatement stDirectPriv = null;
		ResultSet rs = null;
		String targetName=null;
		String rightName = null;
		String objectName = null;
		List targetList=null;

		try{	
			objectName =getObjectName(argRscObj);

			if (objectName != null) {

				String sql = getObjectPrivilegesSQL(argRscObj);

				stDirectPriv = getStatement(argConnection,sql);
				stDirectPriv.setString(1, objectName);
				rs = executeStatement(stDirectPriv,true);

				while(rs.next()){
					targetName = rs.getString("TABLE_NAME");
					String schema = rs.getString("OWNER");
					//addSchemaToAttribute
					if (schema != null) {   

						// Key is OWNER.TABLE_NAME, the same form validateRightsBeforeRevoke
						// matches with OWNER || '.' || TABLE_NAME. With a null owner the bare
						// table name is used.
						targetName = schema + "."+targetName;
					}

					rightName = rs.getString("PRIVILEGE");
					targetList = pMap.get(targetName);
					if(targetList==null)	
						targetList = new ArrayList();

					// Rows are not de-duplicated, so a privilege returned twice is listed twice.
					targetList.add(rightName);
					pMap.put(targetName, targetList);
				}
			}
		}catch(Exception e){
			// Every failure, SQLException included, is passed up as a ConnectorException.
			throw new ConnectorException(e) ;
		}
		finally {
			closeResult(rs);
			rs=null;
			closeStatement(stDirectPriv);
			stDirectPriv=null;
		}
	}

	/**
	 * Validating already granted rights to the user before performing permission request operation.
	 * @param argConnection Connection
	 * @param targetName String
	 * @param rightsName String
	 * @param strUsername String
	 * @return true if the right is already granted on the target
	 * @throws ConnectorException
	 */
	private boolean validateRightsBeforeRevoke(Connection argConnection, String targetName, String rightsName, String strUsername) throws ConnectorException{

		PreparedStatement stGrantedRights=null;
		ResultSet rs = null;
		boolean isRightsValid = false;
		// A blank right becomes null. PRIVILEGE = NULL matches no row, so the method then returns
		// false.
		rightsName=Util.isNotNullOrEmpty(rightsName)? rightsName.trim(): null;
		try{
			//VERIFY THE GRANTED RIGHTS ARE PRESENT IN THE ORACLE DATABASE.
			stGrantedRights = getStatement(argConnection, "select * from SYS.DBA_TAB_PRIVS where GRANTEE = ? and  OWNER || '.' || TABLE_NAME=? AND PRIVILEGE = ?");
			stGrantedRights.setString(1,strUsername);
			stGrantedRights.setString(2, targetName);
			stGrantedRights.setString(3, rightsName);
			rs = executeStatement(stGrantedRights,true);
			if(rs.next()){
				isRightsValid = true;
			}                     

		}catch(Exception e){
			if (log.isErrorEnabled())
				log.error("Unable to validate user rights- ",e);
			throw new ConnectorException(new Message(Message.Type.Info,
					"con_create_oracle_invalid_permission_message"),e);

		}
		finally{
			closeResult(rs);
			closeStatement(stGrantedRights);
		}

		return isRightsValid;

	}


	/**
	 * Retrieve all the rights which are associated with the given object on tables/views column level. The column string is formatted as
	 * TABLE:[table name]:COLUMN:[column name].
	 * @param argConnection java.sql.Connection
	 * @param argRscObj ResourceObject
	 * @throws java.sql.SQLException
	 */
	void addDirectPermissionsOnColumns(java.sql.Connection argConnection, ResourceObject argRscObj) throws java.sql.SQLException{
		if (bLogEnabled)
		this.enterFunction("addDirectPermissionsOnColumns");

		java.sql.Statement statement = null;
		java.sql.ResultSet result = null;

		try {
			statement = argConnection.createStatement();
			String sql = getColumnPrivilegesSQL(argRscObj);

			String tableName=null;
			String columnName=null;
			String rightName=null;
			List targetList=null;

			/* The column privileges query runs as a plain statement */
			boolean status = statement.execute(sql);
			if(status){
				result = statement.getResultSet();
				while (result.next()) {

					tableName = result.getString("TABLE_NAME");
					columnName = result.getString("COLUMN_NAME");
					// Without both names the key is the raw column name, which may be null.
					if((tableName!=null)&&(columnName!=null))
						columnName = "TABLE:"+tableName+":COLUMN:"+columnName;

					rightName = result.getString("PRIVILEGE");
					targetList = pMap.get(columnName);
					if(targetList==null)	
						targetList = new ArrayList();

					targetList.add(rightName);
					pMap.put(columnName, targetList);
				}

			}
		} finally {
			closeResult(result); result = null;
			closeStatement(statement); statement = null;
		}

		if (bLogEnabled)
		this.exitFunction("addDirectPermissionsOnColumns");
	}
	
	/**
	 * Retrieve the system privileges granted to the specified object, together with their admin option.
	 * @param argConnection java.sql.Connection
	 * @param argRscObj ResourceObject
	 * @throws ConnectorException
	 * @throws java.sql.SQLException
	 */
	public void addSystemPrivileges(java.sql.Connection argConnection,ResourceObject argRscObj, List<String> systemPrivilegeslist) throws java.sql.SQLException, ConnectorException {
		if (bLogEnabled)
		this.enterFunction("addSystemPrivileges");
		
		PreparedStatement stSysPrivileges =null;
		ResultSet rs =null; 

		String privilegeName = null;
		String adminOption = null;
		String nObjectName = null;
		try {
			if (getObjectName(argRscObj) != null){

				nObjectName = getObjectName(argRscObj);
			}
			String sql = getSystemPrivilegesSQL(argRscObj);

			stSysPrivileges = getStatement(argConnection,sql);
			// Null is bound when the object has no name.
			stSysPrivileges.setString(1, nObjectName);

			rs = executeStatement(stSysPrivileges,true);

			while (rs.next()) {
				privilegeName = rs.getString("PRIVILEGE");
				adminOption = rs.getString("ADMIN_OPTION");
				// Each entry reads like "CREATE SESSION (ADMIN_OPTION ='NO')".
				systemPrivilegeslist.add(privilegeName+" (ADMIN_OPTION ='"+adminOption+"')");

			}
		} finally {
			closeResult(rs); rs = null;
			closeStatement(stSysPrivileges); stSysPrivileges = null;
		}

		if (bLogEnabled)
		this.exitFunction("addSystemPrivileges");
	}
	
	 /**
     * adds admin privileges into system permission list.
     * @param argConnection Connection
     * @param argRscObj ResourceObject
     * @param systemPrivilegeslist List<String>
     * @throws java.sql.SQLException
     * @throws ConnectorException
     */
    public void addAdminPrivileges(java.sql.Connection argConnection, ResourceObject argRscObj, List<String> systemPrivilegeslist) throws java.sql.SQLException, ConnectorException {
        if (bLogEnabled)
        	this.enterFunction("addAdminPrivileges");
        
        PreparedStatement stAdminPrivileges =null;
        ResultSet rs =null;     
        String objectName = null;
        try {
            objectName = getObjectName(argRscObj);
            if(objectName!=null){
                stAdminPrivileges = getStatement(argConnection,"select * from V$PWFILE_USERS where USERNAME=?");              
                stAdminPrivileges.setString(1, objectName);
                rs = executeStatement(stAdminPrivileges,true);
                // Only the first matching row is passed on.
                if (rs.next()) {
                    populateAdminprivileges(rs,systemPrivilegeslist);
                }                   
            }
           
        }catch(Exception e){
            // A missing or unreadable view and any exception with a null message are only logged.
            // Every other exception is thrown.
            if(e.getMessage()!=null && !(e.getMessage().contains("table or view does not exist"))){
        		throw new ConnectorException(e);  
            }
            else if(bLogEnabled)
            	log.debug("Exception while retrieving admin privileges: "+e);
        } finally {
            JDBCUtil.closeResult(rs); rs = null;
            JDBCUtil.closeStatement(stAdminPrivileges); stAdminPrivileges = null;
        }
   
        if (bLogEnabled)
        	this.exitFunction("addAdminPrivileges");
    }

    private void populateAdminprivileges(ResultSet rs, List<String> admRightsList) throws SQLException {
        String rights[] = { "SYSDBA", "SYSOPER", "SYSASM" };

        String skip = "TRUE";
        String priv = null;

        for (String aPriv : rights) {
            // Each of the three names must be a column of rs. A null value is skipped and only the
            // exact string "TRUE" counts, so "true" is not added.
            priv = rs.getString(aPriv);
            if (priv != null)
                if (priv.equals(skip))
                    admRightsList.add(aPriv); // populate with only TRUE values
        }

    }

    /**
     * parseJdbcUrl- for the accounts schema or group schema
     * 
     * @param config_url
     *            the JDBC connection url
     * @return the last url segment followed by the third last one, or null
     */
    private String parseJdbcUrl(String config_url)
    {
        if (bLogEnabled) {
            enterFunction("parseJdbcUrl");
        }

        String lastSegment = null;
        String thirdLastSegment = null;
        String target = null;
        String arrayStr[] = new String[4];

        // With a null url the array keeps its four null entries, so both parts stay null and null
        // is returned.
        if (config_url != null) {
            arrayStr = config_url.split(":");
        }
        if (arrayStr != null) {
            int count = arrayStr.length;
            // For "jdbc:oracle:thin:@dbhost:1521:ORCL" the six segments give "ORCL" and "@dbhost",
            // so target is "ORCL@dbhost". The url must have at least three colon-separated
            // segments.
            lastSegment = arrayStr[count - 1];// last segment of the url
            thirdLastSegment = arrayStr[count - 3];// third segment from the end

        }

        if (lastSegment != null && thirdLastSegment != null)
            target = lastSegment + thirdLastSegment;
        if (bLogEnabled) {
            log.debug("target:" + target);

        }
        if (bLogEnabled) {
            exitFunction("parseJdbcUrl");
        }

        return target;

    }

    /**
     * Builds the column names to be returned from the database
     * 
     * @param sch
     *            the sch
     * @param options
     *            the options
     * @param conn
     *            the conn
     * @return the column names as CSV, or null if there are none
     * @throws ConnectorException
     *             the connector exception
     */
    private String buildColumnNames(Schema sch, Map<String, Object> options, Connection conn) throws ConnectorException
    {
        String tabName = null;
        List<String> c = null;
        PreparedStatement pstmt = null;
        List<String> attributesToRetrieve = null;
        attributesToRetrieve = getAttributesToRetrieve(sch.getObjectType(), options);
        boolean authTypeFlag = true;

        if (attributesToRetrieve != null) {

            // Remove ROLES and SYSTEM_PRIVILEGES from the list of attributes
            if (attributesToRetrieve.contains("ROLES")) {
                attributesToRetrieve.remove("ROLES");
            }

            if (attributesToRetrieve.contains("SYSTEM_PRIVILEGES")) {
                attributesToRetrieve.remove("SYSTEM_PRIVILEGES");
            }
            // check that the column exists before keeping it
            if (attributesToRetrieve.contains(AUTHENTICATION_TYPE)) {
                authTypeFlag = checkIfColumnPresent(conn, AUTHENTICATION_TYPE, "DBA_USERS");
                // When the column is absent it is dropped, so it does not fail the missing-column
                // check below.
                if (authTypeFlag == false) {
                    if (log.isDebugEnabled())
                        log.debug("AUTHENTICATION_TYPE Column does not exists in Oracle Database");
                    attributesToRetrieve.remove(AUTHENTICATION_TYPE);
                }
            }

            // Custom Attribute list handling
            if (iiqCustomAttributeList != null) {
                // Custom attributes are not read from the table, so they are removed before
                // matching to keep them out of the missing-column check.
                for (String custAttrName : iiqCustomAttributeList) {
                    if (attributesToRetrieve.contains(custAttrName)) {
                        attributesToRetrieve.remove(custAttrName);
                        if (log.isDebugEnabled())
                            log.debug("Skipped the custom Attribute " + custAttrName + " from CSV list");
                    }
                }

            }

            if (sch.getObjectType().equals("account"))
                tabName = "DBA_USERS";
            else if (sch.getObjectType().equals("group"))
                tabName = "DBA_ROLES";

            try {
                c = getColumnNameFromTable(conn, pstmt, tabName, attributesToRetrieve);
            }
            catch (SQLException e) {
                throw new ConnectorException(e);
            }

            // LAST_LOGIN is appended to the query as a formatted TO_CHAR expression later
            if (sch.getObjectType().equalsIgnoreCase("account") && sch.getAttributeNames().contains("LAST_LOGIN")) {
                // getColumnNameFromTable never matches LAST_LOGIN, so it is removed here to keep
                // it from being reported as a missing column.
                if (attributesToRetrieve.contains("LAST_LOGIN")) {
                    attributesToRetrieve.remove("LAST_LOGIN");
                }
            }

            // Any name still left here matched no column of the table, because
            // getColumnNameFromTable removes each name it finds. Every removal above must
            // therefore run before this check, or the request fails with a missing-column error.
            if (attributesToRetrieve.isEmpty() == false)
                throw new ConnectorException("The column " + attributesToRetrieve.toString() + " does not exist");

        }
        String str = null;
        // null is returned when nothing matched, and the callers then select "*".
        if (!Util.isEmpty(c)) {
            str = Util.listToCsv(c);
        }
        return str;
    }

    private List<String> getColumnNameFromTable(Connection conn, PreparedStatement pstmt, String tabName, List<String> columnList)
            throws SQLException, ConnectorException
    {
        // query returns no rows, only the column metadata is used
        String sql = "SELECT * FROM " + tabName + " where 1<>1";
        // Reassigning pstmt changes only this parameter; the caller's variable keeps its old
        // value.
        pstmt = getStatement(conn, sql);
        ResultSet rs = executeStatement(pstmt, false);
        List<String> fCLValues = new ArrayList<String>();
        ResultSetMetaData rsMetaData = rs.getMetaData();
        int numberOfColumns = rsMetaData.getColumnCount();

        for (int i = 1; i <= numberOfColumns; i++) {
            // Names are compared case-sensitively against the metadata, so requested names must
            // match the spelling the database reports.
            String cName = rsMetaData.getColumnName(i);
            // LAST_LOGIN stays out of the plain column list and stays in columnList, because the
            // callers add it separately as a formatted to_char expression.
            if (!cName.equals("LAST_LOGIN"))
                if (columnList.contains(cName)) {
                    columnList.remove(cName);
                    fCLValues.add(rsMetaData.getColumnName(i));
                }
        }
        return fCLValues;
    }

    /**
     * Prepares a SQL to fetch an object
     * 
     * @param sch
     *            the sch
     * @param id
     *            the identity
     * @param options
     *            the options
     * @param conn
     *            the conn
     * @return the string
     * @throws ConnectorException
     *             the connector exception
     */
    private String fetchObjectSQL(Schema sch, String id, Map<String, Object> options, Connection conn) throws ConnectorException
    {

        boolean identityAtrCol = false;
        String identityAttribute = null;
        String tableName = null;
        identityAttribute = sch.getIdentityAttribute();
        if (sch.getObjectType().equalsIgnoreCase("account"))
            tableName = "DBA_USERS";
        else if (sch.getObjectType().equalsIgnoreCase("group"))
            tableName = "DBA_ROLES";

        // The identity column is checked first because it is used unquoted in the where clause. A
        // missing column ends the call before any SQL is built.
        identityAtrCol = checkIfColumnPresent(conn, identityAttribute, tableName);
        if (!identityAtrCol) {
            throw new ConnectorException(new Message(Message.Type.Info, "con_create_oracle_identityattr_exist_error", identityAttribute, null).toString());

        }
        String str = buildColumnNames(sch, options, conn);
        // When no requested name matched a column, every column of the table is selected.
        if (str == null)
            str = "*";
        StringBuffer sql = new StringBuffer();
        sql.append("select ");
        sql.append(str);

        if (tableName.equals("DBA_USERS")) {
            if (sch.getAttributeNames().contains("LAST_LOGIN")) {
                // The to_char mask keeps fractional seconds, AM/PM and the time zone region in the
                // returned text. The alias keeps the attribute name LAST_LOGIN.
                sql.append(", " + "to_char(" + "LAST_LOGIN" + ", 'MM/DD/YYYY HH24:MI:SS.FF AM TZR')" + " AS LAST_LOGIN " + "");
            }
        }

        sql.append(" from ");
        sql.append(tableName);
        sql.append(" where ");
        sql.append(identityAttribute);
        sql.append("=?");

        if (bLogEnabled) {
            log.debug("The sql query is " + sql.toString());
            exitFunction("fetchObjectSQL");
        }
        return sql.toString();
    }

    /**
     * Returns sql to retrieve the object privileges from DBA table
     * 
     * @param obj
     *            the obj
     * @return the string
     */
    private String getObjectPrivilegesSQL(ResourceObject obj)
    {
        if (bLogEnabled) {
            enterFunction("getObjectPrivilegesSQL");
        }
        obj.getObjectType();
        StringBuffer sql = new StringBuffer();
        sql.append("select ");
        sql.append("TABLE_NAME");
        sql.append(",");
        sql.append("PRIVILEGE");
        sql.append(",");
        sql.append("OWNER");
        sql.append(" from ");
        // This always reads USER_PRIV_TABLE, whatever the object type, and binds the grantee to
        // the single placeholder.
        String table = USER_PRIV_TABLE;
        sql.append(table);
        sql.append(" where ");
        sql.append("GRANTEE").append("=?");

        if (bLogEnabled) {
            exitFunction("getObjectPrivilegesSQL");
        }
        return sql.toString();

    }

    /**
     * Returns sql to retrieve the column privileges from DBA table.
     * 
     * @param obj
     *            the obj
     * @return the string
     */
    private String getColumnPrivilegesSQL(ResourceObject obj)
    {
        if (bLogEnabled) {
            enterFunction("getColumnPrivilegesSQL");
        }
        String objectType = obj.getObjectType();
        StringBuffer sql = new StringBuffer();
        sql.append("select ");
        sql.append("TABLE_NAME");
        sql.append(",");
        sql.append("COLUMN_NAME");
        sql.append(",");
        sql.append("PRIVILEGE");
        sql.append(" from ");
        String table = USER_COL_PRIV_TABLE;
        // For accounts the userColumnPrivTable attribute, when set, replaces USER_COL_PRIV_TABLE.
        // For groups the rolePrivTable attribute replaces ROLE_PRIV_TABLE.
        if (objectType.compareTo("account") == 0) {
            String override = getStringAttribute("userColumnPrivTable");
            if (override != null)
                table = override;
        }
        else if (objectType.compareTo("group") == 0) {
            table = ROLE_PRIV_TABLE;
            String override = getStringAttribute("rolePrivTable");
            if (override != null)
                table = override;
        }
        sql.append(table);
        sql.append(" where ");
        if (objectType.compareTo("account") == 0) {
            sql.append("GRANTEE");
        }
        else if (objectType.compareTo("group") == 0) {
            sql.append("ROLE");
        }
        sql.append("=");
        sql.append("'");
        String objName = null;
        if (getObjectName(obj) != null) {
            // The name is inlined as a string literal, so its apostrophes are doubled first: A'B
            // ends up as 'A''B'.
            objName = ObjectWithAposTrophie(getObjectName(obj));

        }
        sql.append(objName);
        sql.append("'");

        if (bLogEnabled) {
            exitFunction("getColumnPrivilegesSQL");
        }
        return sql.toString();

    }

    /**
     * Returns sql to retrieve the system privileges from DBA table
     * 
     * @param obj
     *            the obj
     * @return the string
     */
    private String getSystemPrivilegesSQL(ResourceObject obj)
    {
        if (bLogEnabled) {
            enterFunction("getSystemPrivilegesSQL");
        }
        StringBuffer sql = new StringBuffer();
        sql.append("select ");
        sql.append("PRIVILEGE");
        sql.append(", ");
        sql.append("ADMIN_OPTION");
        sql.append(" from ");
        // The table is fixed here, and the grantee is bound as the only parameter.
        sql.append("SYS.DBA_SYS_PRIVS");
        sql.append(" where ");
        sql.append("GRANTEE");
        sql.append("=?");

        if (bLogEnabled) {
            exitFunction("getSystemPrivilegesSQL");
        }
        return sql.toString();
    }

    /**
     * Doubles the double quotes in a name.
     * 
     * @param name
     *            the name
     * @return the escaped name
     */
    public String ObjectWithDoubleQuotes(String name)
    {
        if (bLogEnabled) {
            enterFunction("ObjectWithDoubleQuotes");
        }

        // Each double quote becomes two, so a"b becomes a""b, the form used inside a quoted
        // identifier. name must not be null.
        String nameModified = name.replace("\"", "\"\"");

        if (bLogEnabled) {
            exitFunction("ObjectWithDoubleQuotes");
        }

        return nameModified;

    }

    /**
     * Doubles the apostrophes in a name for use in a SQL string literal.
     * 
     * @param name
     *            the name
     * @return the escaped name
     */
    public String ObjectWithAposTrophie(String name)
    {
        if (bLogEnabled) {
            enterFunction("ObjectWithAposTrophie");
        }

        String nameModified = null;

        if (name.contains("'")) {
            // Each apostrophe becomes two, so A'B becomes A''B. name must not be null.
            nameModified = name.replace("'", "''");
            if (bLogEnabled) {
                exitFunction("ObjectWithAposTrophie");
            }

            return nameModified;
        }
        else {
            if (bLogEnabled) {
                exitFunction("ObjectWithAposTrophie");
            }
            return name;

        }

    }

    // ////// Logging Methods //////////////

    /**
     * Enter function.
     * 
     * @param name
     *            the name
     */
    public void enterFunction(String name)
    {
        // This logs at debug level without checking bLogEnabled, so callers test the flag first.
        log.debug("Entering function ********* " + name + " ************* ");

    }

    /**
     * Exit function.
     * 
     * @param name
     *            the name
     */
    public void exitFunction(String name)
    {

        log.debug("Exitting function ********* " + name + " ************* ");

    }

    /**
     * Write exception in log.
     * 
     * @param t
     *            the throwable
     */
    public void writeExceptionInLog(Throwable t)
    {

        log.debug("Exception : ", t);
        log.debug("Message : " + t.getMessage());

    }

    /**
     * Roles sql.
     * 
     * @param obj
     *            the obj
     * @return the string
     */
    private String rolesSQL(ResourceObject obj)
    {
        if (bLogEnabled) {
            enterFunction("rolesSQL");
        }
        StringBuffer sql = new StringBuffer();
        sql.append("select ");
        sql.append("GRANTED_ROLE");
        sql.append(", ");
        sql.append("ADMIN_OPTION");
        sql.append(" from ");
        sql.append(OBJECT_ROLE_TABLE);
        sql.append(" where ");
        sql.append("GRANTEE");
        sql.append("=?");
        if (bLogEnabled) {
            exitFunction("rolesSQL");
        }
        return sql.toString();
    }

    /**
     * Iterate objects sql.
     * 
     * @param schema
     *            the schema
     * @param filter
     *            the filter
     * @param options
     *            the options
     * @param conn
     *            the conn
     * @return the string
     * @throws ConnectorException
     *             the connector exception
     */
    private String iterateObjectsSQL(Schema schema, Filter filter, Map<String, Object> options, Connection conn) throws ConnectorException
    {

        if (bLogEnabled) {
            enterFunction("iterateObjectsSQL");
        }
        StringBuffer sql = new StringBuffer();

        String objectType = schema.getObjectType();
        String str = buildColumnNames(schema, options, conn);

        if (str == null)
            str = "*";
        // With a non-null filter, or an object type other than account or group, nothing is
        // appended and an empty string is returned.
        if (filter == null) {
            if (objectType.equalsIgnoreCase("account")) {
                sql.append("select ");

                sql.append(str);

                if (schema.getAttributeNames().contains("LAST_LOGIN")) {
                    sql.append(", " + "to_char(" + "LAST_LOGIN" + ", 'MM/DD/YYYY HH24:MI:SS.FF AM TZR')" + " AS LAST_LOGIN " + "");
                }

                sql.append(" from ");
                sql.append("DBA_USERS");
                // Rows come back in name order, starting after the bound value, so a caller can
                // page through by binding the last name it has seen.
                sql.append(" where username > ?");
                sql.append(" order by " + "username");

            }
            else if (objectType.equalsIgnoreCase("group")) {
                sql.append("select ");
                sql.append(str);
                sql.append(" from ");
                sql.append("DBA_ROLES");
                sql.append(" where ");
                sql.append("role > ?");
                sql.append(" order by " + "role");

            }
        }
        if (bLogEnabled) {
            log.debug("The final sql query is " + sql.toString());
            exitFunction("iterateObjectsSQL");
        }
        return sql.toString();
    }
	private String suppressPermissionError = "";

	private static String quoteIdentifier(String value) throws ConnectorException {
		if (value != null && value.indexOf('"') >= 0) {
			throw new ConnectorException(
					"A quoted Oracle name or password must not contain a double quote character");
		}
		return "\"" + value + "\"";
	}

	private String getObjectName(ResourceObject object) {
		// The display name is preferred, and the identity is used only when no display name is
		// set.
		String objectName = object.getDisplayName();
		if (objectName == null)
			objectName = object.getIdentity();
		return objectName;
	}

	/**
	 * Builds one Permission per right under each target. For example, {"T": ["SELECT", "INSERT"]}
	 * gives two permissions on target T. An empty map still goes through filterPermissions.
	 */
	/**
	 * Drops the repeats of a right on a target, which the catalog lists once for each grantor,
	 * keeping the first in its place.
	 */
	private List<Permission> filterPermissions(List<Permission> permissions) {
		List<Permission> filtered = new ArrayList<Permission>();
		Set<String> seen = new java.util.HashSet<String>();
		for (Permission p : permissions) {
			if (seen.add(p.getTarget() + "\u0000" + p.getRights()))
				filtered.add(p);
		}
		return filtered;
	}

	private List<Permission> mapToPermList(Map<String, List<String>> pMap) {
		List<Permission> permList = new ArrayList<Permission>();
		if (!pMap.isEmpty()) {
			Iterator it = pMap.keySet().iterator();
			String target = null;
			List permissions = null;
			while (it.hasNext()) {
				target = (String) it.next();
				permissions = pMap.get(target);
				Iterator permIter = permissions.iterator();
				while (permIter.hasNext()) {
					Permission p = new Permission();
					p.setTarget(target);
					p.setRights((String) permIter.next());
					permList.add(p);
				}
			}
		}
		permList = filterPermissions(permList);
		return permList;
	}
	
	/**
	 * Main provisioning method.
	 */
	@Override
	public ProvisioningResult provision(ProvisioningPlan plan) throws ConnectorException {
		  
		if (bLogEnabled) {
			this.enterFunction("provision");
		}

		ProvisioningResult result = new ProvisioningResult();
		String nativeIdentity = null;
		_errorString = "";
		if (plan != null) {

			try {
				
				if(bLogEnabled && log.isDebugEnabled()){
					log.debug("Initial plan: ");
					log.debug(getLoggingPlan(plan).toXml());
				}
				//Handling any object Request.
				List requests = plan.getAllRequests();
				// Each request gets its own result through req.setResult. The returned result is
				// the one built for the last request, or an empty one when the plan has no
				// requests.
				if(Util.size(requests) > 0 ){
				    for (Iterator iter = requests.iterator(); iter.hasNext(); ) {
					    ProvisioningPlan.AbstractRequest req =
					        (ProvisioningPlan.AbstractRequest)iter.next();
                        nativeIdentity = req.getNativeIdentity();
		                try {
		                    result = new ProvisioningResult();
		                    _errorString = "";
		                    handleObjectRequest(req);
                         	
		                } catch (Exception ex) {
		                    String exceptionMessage = "";
		                    if (log.isWarnEnabled())
		                        log.warn("Warn : Exception occured in handling Object Request. ", ex);
		                    // The handler is expected to throw with a message for the failure. If
		                    // it returns normally, an empty error message is recorded.
		                    try {
		                        _exceptionHandlerService.handleOracleDBException(ex, nativeIdentity, _currOpType); 
		                    } catch (Throwable ce) {
		                        exceptionMessage = ce.getMessage();
		                    }
		                    result.addError(exceptionMessage);
		                    shouldRetry(ex, null, result);
		                    req.setResult(result);
		                    // Skips the status and object refresh below, because the failed
		                    // request already has its result.
		                    continue;
		                }
		                
		                // _errorString is cleared at the start of each request.
		                if (_errorString != null && !_errorString.equals("")) {
		                    if (log.isWarnEnabled())
		                        log.warn(new StringBuilder().append("Warn : ").append(_errorString).toString());
		                    result.addError(_errorString);
		                    result.setStatus(ProvisioningResult.STATUS_FAILED);
		                } else {
		                    result.setStatus(ProvisioningResult.STATUS_COMMITTED);
		                    if(!req.getOp().equals(ProvisioningPlan.ObjectOperation.Delete)) {
		                    	String objectType = "account";
		                		if(req.isGroupRequest())
		                			objectType = "group";
		                		// Re-reads the object so the result carries its state after the
		                		// change. This is skipped for Delete because the object is gone.
		                		result.setObject(getObject(objectType, req.getNativeIdentity(), null));
		                		// A suppressed permission error is reported as a warning, and the
		                		// request still counts as committed.
		                		if(!Util.isEmpty(suppressPermissionError)) {
		                			result.addWarning(suppressPermissionError);
		                			result.setStatus(ProvisioningResult.STATUS_COMMITTED);
		                		}
		                    }
		                }
                        req.setResult(result);
				    }
				}
				
				
				
			} catch (Exception e) {
				result.addError(e.getMessage());
				result.setStatus(ProvisioningResult.STATUS_FAILED);
				if (log.isErrorEnabled())
					log.error("Exception occured in handling Object Request. ", e);
				// nativeIdentity here is the one from the last request that was reached.
				_exceptionHandlerService.handleOracleDBException(e, nativeIdentity, _currOpType);
			}
			if (bLogEnabled)
				log.debug("Provisioning completed.");
		}
		if (log.isDebugEnabled()) {
			log.debug("Final plan: ");
			try {
				log.debug(getLoggingPlan(plan).toXml());
			} catch (GeneralException e) {
				log.error("Error serializing ProvisioningPlan");
			}
		}
		if (bLogEnabled)
			this.exitFunction("provision");
		return result;
	}

	/**
	 * Prepare and process the object request.
	 */
	private void handleObjectRequest(ProvisioningPlan.AbstractRequest objectReq)
			throws ConnectorException {
		if (bLogEnabled) {
			this.enterFunction("handleObjectRequest");
		}

		ProvisioningPlan.ObjectOperation op = objectReq
				.getOp();
		//Set properties for logging.
		LoggerUtil.setOperation(op.toString());
		LoggerUtil.setNativeIdentity(objectReq.getNativeIdentity());
		
		// A request that is neither a group nor an account request is treated as a group.
		boolean isAccount=false; 
		if(objectReq.isGroupRequest()){
			isAccount=false;
			LoggerUtil.setObjectType("group");
		}
		if(objectReq.isAccountRequest()){
			isAccount=true;
			LoggerUtil.setObjectType("account");
		}
		
		// Every operation except Create needs the object to exist already. A missing object fails
		// here before any DDL runs.
		if(ProvisioningPlan.ObjectOperation.Create != op && !checkForNativeIdentityExist(objectReq.getNativeIdentity(), isAccount))
		{
			if (bLogEnabled)
				log.debug(new Message(Message.Type.Info, "con_create_oracle_native_identity_not_exist_error"));
			throw new ConnectorException(new Message(Message.Type.Info, "con_create_oracle_native_identity_not_exist_error"));
		}
		
		switch (op) {
		case Create:
			// Modify and Delete do not set _currOpType. They pass their own operation type to the
			// exception handler instead.
			this._currOpType = ExceptionOperationTypes.CREATE;
			if (bLogEnabled) {
				log.debug("Inside create");
			}
			if (objectReq != null) {
				create(objectReq, isAccount);
			}

			break;
		case Modify:
			if (bLogEnabled) {
				log.debug("Inside modify");
			}
			if (objectReq != null) {
				modify(objectReq, isAccount);
			}

			break;
		case Delete:
			if (bLogEnabled) {
				log.debug("Inside delete");
			}
			if (objectReq != null) {
				delete(objectReq, isAccount);
			}

			break;
		case Disable:
			this._currOpType = ExceptionOperationTypes.DISABLE;
			if (bLogEnabled) {
				log.debug("Inside disable");
			}
			if (objectReq != null) {
				disable((ProvisioningPlan.AccountRequest) objectReq, isAccount);
			}

			break;
		case Enable:
			this._currOpType = ExceptionOperationTypes.ENABLE;
			if (bLogEnabled) {
				log.debug("Inside enable");
			}
			if (objectReq != null) {
				enable((ProvisioningPlan.AccountRequest) objectReq, isAccount);
			}

			break;
		case Unlock:
			if (bLogEnabled) {
				log.debug("Inside Unlock");
			}
			// Unlock is always refused for this connector.
			throw new ConnectorException("Account can not be unlocked as it requires password to unlock the account");
		default:
			break;
		}
		if (bLogEnabled) {
			this.exitFunction("handleObjectRequest");
		}
	}

	/**
	 * Check for Native Identity Exist or Not.
	 */
	private boolean checkForNativeIdentityExist(String nativeIdentity, boolean isAccount) throws ConnectorException,
			ObjectNotFoundException {
		if (bLogEnabled) {
			this.enterFunction("checkForNativeIdentityExist");
		}
		
		Connection connection = null;
		PreparedStatement statement = null;
		Schema schema = null;
		StringBuffer sql = new StringBuffer();
		boolean isExists = false;
		
		ResultSet rs=null;
		// An account name is not checked for emptiness here. A group name must be present or the
		// lookup is refused.
		if(isAccount) {
			sql.append("SELECT USERNAME NAME FROM DBA_USERS where USERNAME = ?");
			schema = this.getSchema("account");
		} else {						
			if (Util.isNotNullOrEmpty(nativeIdentity)) {
				sql.append("SELECT ROLE NAME FROM DBA_ROLES WHERE ROLE = ?");
				schema = this.getSchema("group");
			} else {
				if (bLogEnabled)
					log.debug(new Message(Message.Type.Info, "con_create_oracle_role_name_not_provided_error"));
				throw new ConnectorException(new Message(Message.Type.Info, "con_create_oracle_role_name_not_provided_error"));
			}
		}
		
		try {
			connection = this.doConnection(schema);
			
			if (sql != null && sql.length() > 0) {
				try {
					statement =  getStatement(connection, sql.toString());
				} catch (SQLException ex) {
					throw new ConnectorException(ex);
				}
			}  
			// The name is bound as a parameter rather than quoted, so it is compared exactly
			// against USERNAME or ROLE.
			statement.setString(1, nativeIdentity);
			rs = executeStatement(statement, false);
			if(rs.next()) {
				isExists = true;
			}
		} catch (Exception e) {
			throw new ConnectorException(e);
		} finally {
			this.closeResult(rs);
			this.closeStatement(statement);
			this.closeConnection(connection);
			statement = null;
		}
		if (bLogEnabled) {
			this.exitFunction("checkForNativeIdentityExist");
		}

		return isExists;
	}
	
	/**
	 * Performs delete on the object
	 */
	public void delete(ProvisioningPlan.AbstractRequest object, boolean isAccount) throws ConnectorException,
			ObjectNotFoundException {
		if (bLogEnabled) {
			this.enterFunction("delete");
		}

		Connection connection = null;
		PreparedStatement statement = null;
		String nativeIdentity = (String) object.getNativeIdentity();
		Schema schema = null;
		StringBuffer sql = new StringBuffer();
		boolean delOnCascade = false;
		if(isAccount) {
			delOnCascade = getBooleanAttribute("deleteUserOnCascade");
			sql.append("DROP USER " + quoteIdentifier(nativeIdentity));
			// With CASCADE, Oracle also drops the objects the user owns. Without it, dropping a
			// user who owns objects fails.
			if(delOnCascade){
				sql.append(" CASCADE");
			}
			schema = this.getSchema("account");
		} else {
			sql.append("DROP ROLE " + quoteIdentifier(nativeIdentity));
			schema = this.getSchema("group");
		}
		try {
			connection = this.doConnection(schema);
			if (sql != null && sql.length() > 0) {
				try {
					statement =  getStatement(connection, sql.toString());
				} catch (SQLException ex) {
					throw new ConnectorException(ex);
				}
			}  
			executeStatement(statement, false);
		} catch (ObjectNotFoundException e) {
			throw e;
			
		} catch (Exception e) {
			this.writeExceptionInLog(e);
			_exceptionHandlerService.handleOracleDBException(e, null, ExceptionOperationTypes.DELETE);
		} finally {
			this.closeStatement(statement);
			this.closeConnection(connection);
			statement = null;
		}
		if (bLogEnabled) {
			this.exitFunction("delete");
		}

	}

	/**
	 * Enable/Disable the account.
	 */
	public void enableDisableAccount(Connection connection, ProvisioningPlan.AccountRequest account, boolean isEnable)
			throws ConnectorException {
		if (bLogEnabled) {
			this.enterFunction("enableDisableAccount");
		}
		PreparedStatement statement = null;
		String nativeIdentity = (String) account.getNativeIdentity();
		List provisioning_list = account.getAttributeRequests();
		ListIterator itrProvList = null;

		try {
			if (provisioning_list != null && provisioning_list.size() > 0) {
				itrProvList = provisioning_list.listIterator();
			}

			// Attribute changes in the request are applied before the lock or unlock statement
			// runs.
			if (itrProvList != null) {
				this.handleAttributeRequestAccount(connection, itrProvList, nativeIdentity, false);
			}
			StringBuffer sql = new StringBuffer();
			if (isEnable) {
				// ACCOUNT UNLOCK enables the user and ACCOUNT LOCK disables it. No password change
				// is involved.
				sql.append("ALTER USER " + quoteIdentifier(nativeIdentity) + " ACCOUNT UNLOCK");
			} else if (!isEnable) {
				sql.append("ALTER USER " + quoteIdentifier(nativeIdentity) + " ACCOUNT LOCK");
			}
			
			statement = getStatement(connection, sql.toString());
			executeStatement(statement, false);
		} catch (Exception e) {
			if (bLogEnabled) {
				this.writeExceptionInLog(e);
			}
			throw new ConnectorException(e);
		} finally {
			this.closeStatement(statement);
			statement = null;
		}

		if (bLogEnabled) {
			this.exitFunction("enableDisableAccount");
		}
	}

	/**
	 * Enable the accounts.
	 */
	public void enable(ProvisioningPlan.AccountRequest account, boolean isAccount) throws ConnectorException,
			ObjectNotFoundException {
		if (bLogEnabled) {
			this.enterFunction("enable");
		}

		_operationName = "enable";
		Connection connection = null;
		PreparedStatement statement = null;
		boolean isEnable = true;
		Schema schema = this.getSchema("account");
		try {
			connection = this.doConnection(schema);
			this.enableDisableAccount(connection, account, isEnable);
		} catch (Exception e) {
			_exceptionHandlerService.handleOracleDBException(e, account.getNativeIdentity(), _currOpType);
		} finally {
			
			this.closeStatement(statement);
			this.closeConnection(connection);
			statement = null;
		}
		if (bLogEnabled) {
			this.exitFunction("enable");
		}

	}

	/**
	 * Disable the accounts.
	 */
	public void disable(ProvisioningPlan.AccountRequest account, boolean isAccount) throws ConnectorException,
			ObjectNotFoundException {
		if (bLogEnabled) {
			this.enterFunction("disable");
		}

		_operationName = "disable";
		Connection connection = null;
		boolean isEnable = false;
		Schema schema = this.getSchema("account");
		try {
			connection = this.doConnection(schema);
			this.enableDisableAccount(connection, account, isEnable);
		} catch (Exception e) {
			_exceptionHandlerService.handleOracleDBException(e, account.getNativeIdentity(), _currOpType);
		} finally {
			this.closeConnection(connection);
		}
		if (bLogEnabled) {
			this.exitFunction("disable");
		}

	}
	
	/**
	 * Perform Modify operation.
	 */
	public void modify(ProvisioningPlan.AbstractRequest objectReq, boolean isAccount) throws ConnectorException {
		if (bLogEnabled) {
			this.enterFunction("modify");
		}

		List provisioning_list = objectReq.getAttributeRequests();
		ListIterator itrProvList = null;

		_operationName = "notEnableDisable";
		List permRequestList = objectReq.getPermissionRequests();
		ListIterator itrPrmListIterator = null;
		ProvisioningPlan.PermissionRequest permElement = null;

		Connection connection = null;
		Statement statement = null;
		Schema schema = null;
		boolean inPermission = false;
		try {
			if (provisioning_list != null) {
				itrProvList = provisioning_list.listIterator();
			}
			if (permRequestList != null) {
				itrPrmListIterator = permRequestList.listIterator();
			}
			String objectName = (String) objectReq.getNativeIdentity();
			
			if(isAccount) {
				schema = this.getSchema("account");
			} else {
				schema = this.getSchema("group");
			}
			 
			connection = this.doConnection(schema);
			
			try {
				// Each statement commits on its own. Changes that already succeeded stay in place
				// if a later permission or attribute change fails.
				connection.setAutoCommit(true);
			} catch (SQLException e) {
				throw new ConnectorException(e);
			}
			
			if (itrPrmListIterator != null) {
				inPermission = true;
				while (itrPrmListIterator.hasNext()) {
					permElement = (ProvisioningPlan.PermissionRequest) itrPrmListIterator.next();
					this.modifyPermissions(connection, permElement, objectName);
				}
			}
			if (itrProvList != null) { 
				
				if(isAccount) {
					this.handleAttributeRequestAccount(connection, itrProvList, objectName, false);
				}
				else {
					this.handleAttributeRequestGroup(connection, itrProvList, objectName, false);
				}
			}
		} catch (ConnectorException e) {
			this.writeExceptionInLog(e);
			_exceptionHandlerService.handleOracleDBException(e, null, ExceptionOperationTypes.MODIFY);
		} finally {
			this.closeStatement(statement);
			this.closeConnection(connection);
		}

		if (bLogEnabled) {
			this.exitFunction("modify");
		}

	}

    public void modifyPermissions(Connection connection, ProvisioningPlan.PermissionRequest permElement,
            String objectName) throws ConnectorException {
        if (bLogEnabled) {
            enterFunction("modifyPermissions");
        }
        String objAttrName = null;
        Object objAttrValue = null;
        String targetName = null;
        ProvisioningPlan.Operation permOp = null;
        objAttrName = permElement.getTarget();
        objAttrValue = permElement.getRights();
        permOp = permElement.getOp();
        if (objAttrName != null && objAttrValue != null) {
            targetName = objAttrName;
            // only revocation of direct permissions is handled here
            if (permOp.name().equalsIgnoreCase("Remove")) {
                removePermission(connection, targetName, objAttrValue, objectName);
            }
        }
        if (bLogEnabled) {
            exitFunction("modifyPermissions");
        }
    }

    public void removePermission(Connection connection, String targetName, Object objAttrValue, String objectName)
            throws ConnectorException {
        if (bLogEnabled) {
            enterFunction("removePermission");
        }
        StringBuilder sql = new StringBuilder();
        PreparedStatement statement = null;
        sql.append("REVOKE ");
        if (targetName != null && objAttrValue instanceof String && objAttrValue != null) {
            if (!objAttrValue.toString().equalsIgnoreCase("SYSDBA")
                    && !objAttrValue.toString().equalsIgnoreCase("SYSOPER")) {
                if (!validateRightsBeforeRevoke(connection, targetName, objAttrValue.toString(), objectName)) {
                    throw new InvalidRequestException(new Message("con_create_oracle_invalid_permission_message",
                            new Object[0]));
                }
                sql.append(objAttrValue + " ON " + targetName + " FROM " + quoteIdentifier(objectName));
            } else {
                // SYSDBA and SYSOPER are revoked without a target object
                sql.append(objAttrValue.toString().toUpperCase(Locale.ROOT) + " FROM "
                        + quoteIdentifier(objectName == null ? null : objectName.toUpperCase(Locale.ROOT)));
            }
        }
        try {
            if (log.isDebugEnabled()) {
                log.debug("Query to Revoke Direct Permission is: " + sql.toString());
            }
            statement = getStatement(connection, sql.toString());
            executeStatement(statement, false);
        } catch (SQLException e) {
            if (bLogEnabled) {
                writeExceptionInLog(e);
            }
            throw new ConnectorException(e);
        } catch (ConnectorException e) {
            if (bLogEnabled) {
                writeExceptionInLog(e);
            }
            throw e;
        } catch (Exception e) {
            if (bLogEnabled) {
                writeExceptionInLog(e);
            }
            throw new ConnectorException(e);
        } finally {
            closeStatement(statement);
        }
        if (bLogEnabled) {
            exitFunction("removePermission");
        }
    }

    public String[] getTargetFromName(String objAttrName) {
        if (bLogEnabled) {
            enterFunction("getTargetFromName");
        }
        String[] arrayStr = new String[4];
        if (objAttrName != null) {
            arrayStr = objAttrName.split(":");
        }
        if (bLogEnabled) {
            exitFunction("getTargetFromName");
        }
        return arrayStr;
    }

    public void handleAttributeRequestGroup(Connection connection,
            ListIterator<ProvisioningPlan.AttributeRequest> itrProvList, String objectName, boolean isAdd)
            throws ConnectorException {
        if (bLogEnabled) {
            enterFunction("handleAttributeRequestGroup");
        }
        ProvisioningPlan.AttributeRequest provElements = null;
        String objAttrName = null;
        Object objAttrValue = null;
        boolean inRole = false;
        boolean roleExist = false;
        boolean sysPrivExist = false;
        ProvisioningPlan.Operation roleOp = null;
        boolean inSysPrivs = false;
        boolean isModify = false;
        ProvisioningPlan.Operation sysPrivOp = null;
        String entitlementsToRemove = null;
        String entitlementsToAdd = null;
        String entitlementsToAddWithAdminOption = null;
        Map<String, Object> attrMap = new HashMap<>();
        List<String> tempProvisioningList = null;
        String passwordValue = null;
        List<String> roleList = new ArrayList<>();
        List<String> roleListProvisioningToAdd = new ArrayList<>();
        List<String> roleListProvisioningToRemove = new ArrayList<>();
        List<String> sysPrivListProvisioningToRemove = new ArrayList<>();
        List<String> sysPrivListProvisioning = new ArrayList<>();
        String modAuthType = null;
        if (objectName != null) {
            attrMap.put("roleName", objectName);
        }
        while (itrProvList.hasNext()) {
            provElements = itrProvList.next();
            objAttrName = provElements.getName();
            objAttrValue = provElements.getValue();
            if (objAttrName.equals("ROLES")) {
                inRole = true;
                if (objAttrValue != null) {
                    if (objAttrValue instanceof String && (provElements.getOp().name().equalsIgnoreCase("Add")
                            || provElements.getOp().name().equalsIgnoreCase("Set"))) {
                        roleListProvisioningToAdd.add((String) objAttrValue);
                    }
                    if (objAttrValue instanceof List && (provElements.getOp().name().equalsIgnoreCase("Add")
                            || provElements.getOp().name().equalsIgnoreCase("Set"))) {
                        roleListProvisioningToAdd.addAll((List) objAttrValue);
                    }
                    if (objAttrValue instanceof String && provElements.getOp().name().equalsIgnoreCase("Remove")) {
                        roleListProvisioningToRemove.add((String) objAttrValue);
                    }
                    if (objAttrValue instanceof List && provElements.getOp().name().equalsIgnoreCase("Remove")) {
                        roleListProvisioningToRemove.addAll((List) objAttrValue);
                    }
                }
                roleOp = provElements.getOp();
            }
            if (objAttrName.equals("SYSTEM_PRIVILEGES")) {
                inSysPrivs = true;
                if (objAttrValue != null) {
                    if (objAttrValue instanceof String && (provElements.getOp().name().equalsIgnoreCase("Add")
                            || provElements.getOp().name().equalsIgnoreCase("Set"))) {
                        sysPrivListProvisioning.add((String) objAttrValue);
                    }
                    if (objAttrValue instanceof List && (provElements.getOp().name().equalsIgnoreCase("Add")
                            || provElements.getOp().name().equalsIgnoreCase("Set"))) {
                        sysPrivListProvisioning.addAll((List) objAttrValue);
                    }
                    if (objAttrValue instanceof String && provElements.getOp().name().equalsIgnoreCase("Remove")) {
                        sysPrivListProvisioningToRemove.add((String) objAttrValue);
                    }
                    if (objAttrValue instanceof List && provElements.getOp().name().equalsIgnoreCase("Remove")) {
                        sysPrivListProvisioningToRemove.addAll((List) objAttrValue);
                    }
                }
                sysPrivOp = provElements.getOp();
            }
            if (objectName != null) {
                attrMap.put("roleName", objectName);
            }
            if (objAttrName.equalsIgnoreCase("AUTHENTICATION_TYPE") && objAttrValue instanceof String) {
                modAuthType = (String) objAttrValue;
                attrMap.put(AUTHENTICATION_TYPE, modAuthType);
                isModify = true;
            }
            if ("PASSWORD".equalsIgnoreCase(objAttrName) && objAttrValue instanceof String) {
                passwordValue = (String) objAttrValue;
                attrMap.put("PASSWORD_VALUE", passwordValue);
            }
        }
        if (isAdd) {
            try {
                createRole(connection, attrMap, itrProvList);
                if (!Util.isEmpty(roleListProvisioningToAdd) || !Util.isEmpty(sysPrivListProvisioning)) {
                    addRoleToGroupInCreate(connection, roleListProvisioningToAdd, sysPrivListProvisioning,
                            objectName);
                }
            } catch (Exception e) {
                if (bLogEnabled) {
                    writeExceptionInLog(e);
                }
                throw new ConnectorException(e);
            }
        }
        if (!isAdd) {
            if (isModify) {
                try {
                    modifyRole(connection, attrMap);
                } catch (GeneralException e) {
                    if (bLogEnabled) {
                        writeExceptionInLog(e);
                    }
                    throw new ConnectorException(e);
                }
            }
            if (roleOp != null && roleOp.name().equals("Set")) {
                // Set: grant the requested roles not yet held and revoke the held ones not requested
                if (!Util.isEmpty(roleListProvisioningToAdd)) {
                    tempProvisioningList = new ArrayList<>();
                    tempProvisioningList.addAll(roleListProvisioningToAdd);
                    populateRoleList(connection, roleList, objectName);
                    tempProvisioningList.removeAll(roleList);
                    roleList.removeAll(roleListProvisioningToAdd);
                    if (!Util.isEmpty(tempProvisioningList)) {
                        roleExist = checkForRoleExist(connection, tempProvisioningList, objectName);
                    }
                    if (!Util.isEmpty(roleList)) {
                        entitlementsToRemove = removeRoles(connection, roleList, objectName);
                    }
                    if (!Util.isEmpty(tempProvisioningList) && roleExist) {
                        entitlementsToAdd = addRoles(connection, tempProvisioningList, objectName);
                    }
                }
                if (inRole && Util.isEmpty(roleListProvisioningToAdd)) {
                    populateRoleList(connection, roleList, objectName);
                    entitlementsToRemove = removeRoles(connection, roleList, objectName);
                }
            } else if (roleOp != null && roleOp.name().equals("Add")) {
                if (!Util.isEmpty(roleListProvisioningToAdd)) {
                    roleExist = checkForRoleExist(connection, roleListProvisioningToAdd, objectName);
                }
                if (!Util.isEmpty(roleListProvisioningToAdd) && roleExist) {
                    entitlementsToAdd = addRoles(connection, roleListProvisioningToAdd, objectName);
                }
            }
            if (sysPrivOp != null && sysPrivOp.name().equals("Set")) {
                // roleList and tempProvisioningList are reused for the system privileges
                if (!Util.isEmpty(roleList)) {
                    roleList.clear();
                }
                if (!Util.isEmpty(tempProvisioningList)) {
                    tempProvisioningList.clear();
                }
                if (!Util.isEmpty(sysPrivListProvisioning)) {
                    if (Util.isEmpty(tempProvisioningList)) {
                        tempProvisioningList = new ArrayList<>();
                    }
                    tempProvisioningList.addAll(sysPrivListProvisioning);
                    populateSysPrivList(connection, roleList, objectName);
                    tempProvisioningList.removeAll(roleList);
                    roleList.removeAll(sysPrivListProvisioning);
                    if (!Util.isEmpty(tempProvisioningList)) {
                        sysPrivExist = checkForSysPrivExist(connection, tempProvisioningList, objectName);
                    }
                    if (roleList.size() > 0) {
                        if (Util.isEmpty(entitlementsToRemove)) {
                            entitlementsToRemove = removeSysprivs(connection, roleList, objectName);
                        } else {
                            String sysPrivToRemove = removeSysprivs(connection, roleList, objectName);
                            if (!Util.isEmpty(sysPrivToRemove)) {
                                entitlementsToRemove = entitlementsToRemove + "," + sysPrivToRemove;
                            }
                        }
                    }
                    if (!Util.isEmpty(tempProvisioningList) && sysPrivExist) {
                        entitlementsToAddWithAdminOption = addSysPrivsAdminOption(connection,
                                tempProvisioningList, objectName);
                        if (Util.isEmpty(entitlementsToAdd)) {
                            entitlementsToAdd = addSysPrivsNoAdminOptin(connection, tempProvisioningList,
                                    objectName);
                        } else {
                            String SysPrivToAdd = addSysPrivsNoAdminOptin(connection, tempProvisioningList,
                                    objectName);
                            if (!Util.isEmpty(SysPrivToAdd)) {
                                entitlementsToAdd = entitlementsToAdd + "," + SysPrivToAdd;
                            }
                        }
                    }
                }
                if (inSysPrivs && Util.isEmpty(sysPrivListProvisioning)) {
                    populateSysPrivList(connection, roleList, objectName);
                    if (Util.isEmpty(entitlementsToRemove)) {
                        entitlementsToRemove = removeSysprivs(connection, roleList, objectName);
                    } else {
                        String sysPrivToRemove = removeSysprivs(connection, roleList, objectName);
                        if (!Util.isEmpty(sysPrivToRemove)) {
                            entitlementsToRemove = entitlementsToRemove + "," + sysPrivToRemove;
                        }
                    }
                }
            } else if (sysPrivOp != null && sysPrivOp.name().equals("Add")) {
                if (!Util.isEmpty(sysPrivListProvisioning)) {
                    sysPrivExist = checkForSysPrivExist(connection, sysPrivListProvisioning, objectName);
                }
                if (!Util.isEmpty(sysPrivListProvisioning) && sysPrivExist) {
                    entitlementsToAddWithAdminOption = addSysPrivsAdminOption(connection,
                            sysPrivListProvisioning, objectName);
                    if (Util.isEmpty(entitlementsToAdd)) {
                        entitlementsToAdd = addSysPrivsNoAdminOptin(connection, sysPrivListProvisioning,
                                objectName);
                    } else {
                        String SysPrivToAdd = addSysPrivsNoAdminOptin(connection, sysPrivListProvisioning,
                                objectName);
                        if (!Util.isEmpty(SysPrivToAdd)) {
                            entitlementsToAdd = entitlementsToAdd + "," + SysPrivToAdd;
                        }
                    }
                }
            }
            if (!Util.isEmpty(entitlementsToRemove)) {
                removeEntitlements(connection, entitlementsToRemove, objectName);
            }
            if (!Util.isEmpty(entitlementsToAdd)) {
                addEntitlementsWithoutAdminOption(connection, entitlementsToAdd, objectName);
            }
            if (!Util.isEmpty(entitlementsToAddWithAdminOption)) {
                addEntitlementsWithAdminOption(connection, entitlementsToAddWithAdminOption, objectName);
            }
            if (!Util.isEmpty(sysPrivListProvisioningToRemove)) {
                entitlementsToRemove = removeSysprivs(connection, sysPrivListProvisioningToRemove,
                        objectName);
                removeGroupPermission(connection, entitlementsToRemove, objectName);
            }
            if (!Util.isEmpty(roleListProvisioningToRemove)) {
                entitlementsToRemove = removeRoles(connection, roleListProvisioningToRemove, objectName);
                removeRolesGroup(connection, entitlementsToRemove, objectName);
            }
        }
        if (bLogEnabled) {
            exitFunction("handleAttributeRequestGroup");
        }
    }

    public void removeRolesGroup(Connection connection, String right, String role) throws ConnectorException {
        if (bLogEnabled) {
            enterFunction("removeRolesGroup");
        }
        StringBuilder query = new StringBuilder();
        String errorMsg = null;
        List<String> roleToRemoveExistList = new ArrayList<>();
        List<String> targetRoleExistList = new ArrayList<>();
        List<String> rightList = Arrays.asList(right.split(","));
        Iterator<String> rightIterator = rightList.iterator();
        while (rightIterator.hasNext()) {
            String str = rightIterator.next();
            // strip surrounding double quotes from quoted role names
            if (str.startsWith("\"") && str.endsWith("\"")) {
                str = str.substring(1, str.length() - 1);
            }
            roleToRemoveExistList.add(str.trim());
        }
        targetRoleExistList.add(role);
        boolean roleToRemoveExist = checkForRoleExist(connection, roleToRemoveExistList, role);
        boolean targetRoleExist = checkForRoleExist(connection, targetRoleExistList, role);
        if (!(roleToRemoveExist && targetRoleExist)) {
            throw new ConnectorException(new Message(Message.Type.Info, "con_create_oracle_role_exist_error",
                    new Object[0]));
        }
        Statement statement = null;
        try {
            statement = connection.createStatement();
            query.append("REVOKE ");
            query.append(right);
            query.append(" FROM ");
            query.append(quoteIdentifier(role));
            statement.execute(query.toString());
        } catch (SQLException se) {
            if (bLogEnabled) {
                writeExceptionInLog(se);
            }
            errorMsg = se.getMessage();
            // ORA-01951 (role not granted) is ignored
            if (!errorMsg.contains("ORA-01951")) {
                throw new ConnectorException(errorMsg);
            }
        } catch (Exception e) {
            throw new ConnectorException(e.getMessage());
        } finally {
            closeStatement(statement);
        }
        if (bLogEnabled) {
            exitFunction("removeRolesGroup");
        }
    }

    /**
     * Procedure to revoke the comma separated sysprivs/roles from the role name passed
     *
     * @param con
     * @param TargetName
     * @param role
     * @throws ConnectorException
     */
    private void removeGroupPermission(Connection con,String TargetName,String role) throws ConnectorException {
    	StringBuilder query = new StringBuilder();
    	String errorMsg = null;
    	Statement statement = null;
    	boolean roleToRemoveExist = false;
    	boolean sysPrivExist = false;
    	List<String> roleList = new ArrayList<String>();
    	roleList.add(role);
    	List<String> tempProvisioningList = new ArrayList<String>();
		tempProvisioningList.addAll(Arrays.asList(TargetName.split(",")));
		if(!Util.isEmpty(tempProvisioningList)) {
			sysPrivExist = checkForSysPrivExist(con, tempProvisioningList, role);
		}
		roleToRemoveExist = checkForRoleExist(con, roleList, role);
		if(sysPrivExist && roleToRemoveExist) {
	    	try{
	        	statement = con.createStatement();
	            query.append("REVOKE ");
	            query.append(TargetName);
	            query.append(" FROM ");
	            query.append("\"");
	            query.append(role.replace("\"", "\"\""));
	            query.append("\"");
	            statement.execute(query.toString());
	        }
	        catch(SQLException se){
	        	if (bLogEnabled){
	                writeExceptionInLog(se); 
	            }
	        	
	            errorMsg = se.getMessage();
	            if (!errorMsg.contains("ORA-01952")){
	            	throw new ConnectorException(errorMsg);
	            }
	            
	        }
	        catch(Exception e){
	        	throw new ConnectorException(e.getMessage());
	        }
	        finally {
	        	closeStatement(statement);
	        }
		} else {
			throw new ConnectorException(new Message(Message.Type.Info, "con_create_oracle_role_privileges_exist_error"));
		}
        
    }

    /*
     * This Method is called for create role to group operation
     */
    public void addRoleToGroupInCreate(Connection connection, List<String> roleListProvisioning, List<String> sysPrivListProvisioning, String objectName) throws ConnectorException {
        if(bLogEnabled)
            enterFunction("addRoleToGroupInCreate");

        List tempProvisioningList = null;
        boolean roleExist = false;
        boolean sysPrivExist = false;
        String entitlementsToAdd = null;
        String entitlementsToAddWithAdminOption = null;
        
        if(roleListProvisioning != null
                && roleListProvisioning.size()>0){
            
            tempProvisioningList = new ArrayList();
            tempProvisioningList.addAll(roleListProvisioning); 
            
            //Check if all role to be added exist in oracle or not
            if(tempProvisioningList!=null && tempProvisioningList.size()>0){
                roleExist = checkForRoleExist(connection,tempProvisioningList,objectName);
            }

            if(tempProvisioningList.size()>0 && roleExist){
                entitlementsToAdd = addRoles(connection,tempProvisioningList,objectName);                                    
            }
	        
        }
        
        if(sysPrivListProvisioning != null
                && sysPrivListProvisioning.size()>0){
            
            if(tempProvisioningList!=null){
                tempProvisioningList.clear();
            }
            if(tempProvisioningList==null){
                tempProvisioningList = new ArrayList();
            }
            tempProvisioningList.addAll(sysPrivListProvisioning);
            
            if(tempProvisioningList!=null && tempProvisioningList.size()>0){
                sysPrivExist = checkForSysPrivExist(connection, tempProvisioningList, objectName);
            }

            if(tempProvisioningList.size()>0 && sysPrivExist){
                //Add admin option privileges
                entitlementsToAddWithAdminOption = addSysPrivsAdminOption(connection,tempProvisioningList,objectName);

                //check for exisiting sys privs and then add
                if(entitlementsToAdd == null){
                    entitlementsToAdd = addSysPrivsNoAdminOptin(connection, tempProvisioningList, objectName);
                }
                else{
                    String SysPrivToAdd = addSysPrivsNoAdminOptin(connection, tempProvisioningList, objectName);     
                    if(SysPrivToAdd != null){                        
                        entitlementsToAdd = entitlementsToAdd +","+SysPrivToAdd;    
                    }
                }
            }                        
        }

        //Add all the sysprivs and roles without admin option in oracle, if any
        if(entitlementsToAdd!=null){
            addEntitlementsWithoutAdminOption(connection,entitlementsToAdd, objectName);
        }

        //add all the admin previlege entitlements
        if(entitlementsToAddWithAdminOption!=null){
            addEntitlementsWithAdminOption(connection,entitlementsToAddWithAdminOption,objectName); 
        }

        if(bLogEnabled)
            exitFunction("addRoleToGroupInCreate");
    }
    /*
     * This Method is called for create operation
     * Handle attribute provisioning for account object
     */
    public void handleAttributeRequestAccount(Connection connection,ListIterator<ProvisioningPlan.AttributeRequest> itrProvList,String objectName,boolean isAdd) throws ConnectorException{
        if(bLogEnabled)
            enterFunction("handleAttributeRequestAccount");
        
        String password = null;
        String defTableSpace = null;
        String tempTableSpace = null;
        String profile = null;
        String authType = "PASSWORD";
        ProvisioningPlan.Operation passwordOp = null;
        ProvisioningPlan.Operation defTableSpaceOp = null;
        ProvisioningPlan.Operation tempTableSpaceOp = null;
        ProvisioningPlan.Operation profileOp = null;
        ProvisioningPlan.Operation authTypeOp = null;
        ProvisioningPlan.AttributeRequest provElements = null;
        String objAttrName = null;
        Object objAttrValue = null;
        boolean external = false; 
        boolean global = false;
        String globaluserName = null;
        boolean password_expire = false;
        String quota_sizeDefTableSpace = null;
        String quota_sizeTempTableSpace = null;
        String external_name = null;
        
        boolean authPass = true;
        Map attrMap = null;
        List sysPrivListProvisioningtoAdd = new ArrayList();
        List sysPrivListProvisioningtoRemove = new ArrayList();
        List roleListProvisioningToAdd = new ArrayList();
        List roleListProvisioningToRemove = new ArrayList();
       
        // Get all the AttributeRequest provisioning elements
        //Get attributes and roles for add/modify
        while(itrProvList.hasNext()){

            provElements = itrProvList.next();
            objAttrName = provElements.getName();
            objAttrValue = provElements.getValue();
            
            if(objAttrName != null){
                if(objAttrName.equals("ROLES") && objAttrValue !=null){
                    if(objAttrValue != null){
                        if(objAttrValue instanceof String && provElements.getOp().name().equalsIgnoreCase("Add")){
                            roleListProvisioningToAdd.add((String)objAttrValue);
                        }
                        if(objAttrValue instanceof List && provElements.getOp().name().equalsIgnoreCase("Add")){
                            roleListProvisioningToAdd.addAll((List)objAttrValue);
                        }
                        if(objAttrValue instanceof String && provElements.getOp().name().equalsIgnoreCase("Remove")){
                            roleListProvisioningToRemove.add((String)objAttrValue);
                        }
                        if(objAttrValue instanceof List && provElements.getOp().name().equalsIgnoreCase("Remove")){
                            roleListProvisioningToRemove.addAll((List)objAttrValue);
                        }
                    }
                    provElements.getOp();
                }
                if(objAttrName.equals("SYSTEM_PRIVILEGES")){
                    if(objAttrValue != null){
                        if(objAttrValue instanceof String && provElements.getOp().name().equalsIgnoreCase("Add")){
                            sysPrivListProvisioningtoAdd.add((String)objAttrValue);
                        }
                        if(objAttrValue instanceof List && provElements.getOp().name().equalsIgnoreCase("Add")){
                            sysPrivListProvisioningtoAdd.addAll((List)objAttrValue);
                        }
                        if(objAttrValue instanceof String && provElements.getOp().name().equalsIgnoreCase("Remove")){
                            sysPrivListProvisioningtoRemove.add((String)objAttrValue);
                        }
                        if(objAttrValue instanceof List && provElements.getOp().name().equalsIgnoreCase("Remove")){
                            sysPrivListProvisioningtoRemove.addAll((List)objAttrValue);
                        }
                    }
                    provElements.getOp();
                }
                if(objAttrName.equalsIgnoreCase("Password")){
                    passwordOp = provElements.getOp();
                    if(objAttrValue != null){
                        if(objAttrValue instanceof String) {
                            password = (String)objAttrValue;
                        }
                    }
                }
                if(objAttrName.equals("DEFAULT_TABLESPACE")){
                    if(objAttrValue != null){
                        if(objAttrValue instanceof String){
                            defTableSpace = (String)objAttrValue;
                        }
                    }
                    defTableSpaceOp = provElements.getOp();
                }
                if(objAttrName.equals("TEMPORARY_TABLESPACE")){
                    if(objAttrValue != null){
                        if(objAttrValue instanceof String) {
                            tempTableSpace = (String)objAttrValue;
                        }
                    }
                    tempTableSpaceOp = provElements.getOp();
                }
                if(objAttrName.equals("PROFILE")){
                    if(objAttrValue != null){
                        if(objAttrValue instanceof String){
                            profile = (String)objAttrValue;
                        }
                    }
                    profileOp = provElements.getOp();
                }
                if(objAttrName.equalsIgnoreCase(AUTHENTICATION_TYPE)){
                    if(objAttrValue instanceof String) {
                        authType = (String)objAttrValue;
                    }
                    if(authType.equalsIgnoreCase("EXTERNAL")){
                        external = true;
                        authPass = false;
                    }
                    else if(authType.equalsIgnoreCase("GLOBAL")){
                        global = true;
                        authPass = false;
                    }

                    authTypeOp = provElements.getOp();
                    if(log.isDebugEnabled()) log.debug("authentication type - " + authType);
                }
                if(objAttrName.equalsIgnoreCase(EXTERNAL_NAME)){
                    if(objAttrValue instanceof String) {
                        external_name = (String)objAttrValue;
                    }
                    if(log.isDebugEnabled()) log.debug("EXTERNALUESRNAME - " + external_name);
                }
                
                if(objAttrName.equalsIgnoreCase(QUOTA_SIZE_TEMP_TABLE)){
                    if(objAttrValue instanceof String){
                        quota_sizeTempTableSpace = (String)objAttrValue;
                    }
                    if(log.isDebugEnabled()) log.debug("quota size for temp tablespace - " + quota_sizeTempTableSpace);
                }
                if(objAttrName.equalsIgnoreCase(QUOTA_SIZE_DEF_TABLE)){
                    if(objAttrValue instanceof String){
                        quota_sizeDefTableSpace = (String)objAttrValue;
                    }
                    defTableSpaceOp = provElements.getOp();
                    if(log.isDebugEnabled()) log.debug("quota size for default tablespace - " + quota_sizeDefTableSpace);
                }
                if(objAttrName.equalsIgnoreCase(PASSWORD_EXP)){
                	if(objAttrValue instanceof Boolean){
                        password_expire = (Boolean)objAttrValue;
                    }
                    if(log.isDebugEnabled()) log.debug("password exp - " + password_expire);
                }
                if(objAttrName.equalsIgnoreCase("GlobalUserName")){
                	if(objAttrValue instanceof String){
                        globaluserName = (String)objAttrValue;
                    }
                    if(log.isDebugEnabled()) log.debug("globalusername - " + globaluserName);
                }
            }
        }	
        
        //call Create function. This function is called only in case of add operation (and not for update operation).
        if(isAdd){
            attrMap = new HashMap();
            if(objectName != null) {
                attrMap.put("userName",objectName);
            }
            if(password != null) {
                attrMap.put("password",password);
            }
            attrMap.put("external",external);
            attrMap.put("global",global);
            attrMap.put("authPass",authPass);
            if(globaluserName != null){
                attrMap.put("globaluesrName",globaluserName);
            }
        	if(defTableSpace != null){
                attrMap.put("default_tableSpace",defTableSpace);
            }
            if(tempTableSpace != null){
                attrMap.put("temp_tableSpace",tempTableSpace);
            }
            if(profile != null){
                attrMap.put("profile",profile);
            }
            if(authType != null){
                attrMap.put("authType",authType);
            }
            attrMap.put("password_expire",password_expire);
            if(quota_sizeDefTableSpace != null){
                attrMap.put("quota_sizeDefTableSpace",quota_sizeDefTableSpace);
            }
            if(quota_sizeTempTableSpace != null){
                attrMap.put("quota_sizeTempTableSpace",quota_sizeTempTableSpace);
            }
            if (!Util.isNullOrEmpty(external_name)) {
				attrMap.put(EXTERNAL_NAME, external_name);
			}
            try{
                createUser(connection,attrMap,roleListProvisioningToAdd,sysPrivListProvisioningtoAdd);
            }
            catch(ConnectorException ex){
                throw ex;
            }
            
        }
        
        //if any of the attribute is set in update operation, then modify the user
        if(! isAdd && objectName != null){
            if(Util.isNotNullOrEmpty(profile) ||
               Util.isNotNullOrEmpty(defTableSpace) ||
               Util.isNotNullOrEmpty(tempTableSpace) ||
               "EXTERNAL".equalsIgnoreCase(authType) ||
               "GLOBAL".equalsIgnoreCase(authType) ||
               Util.isNotNullOrEmpty(password) ||
               "enable".equalsIgnoreCase(_operationName) ||
               "disable".equalsIgnoreCase(_operationName) ||
               Util.isNotNullOrEmpty(quota_sizeDefTableSpace)){
                modifyUser(connection,password, passwordOp, profile, profileOp, defTableSpace, defTableSpaceOp, tempTableSpace, tempTableSpaceOp, authType, authTypeOp, objectName, quota_sizeDefTableSpace);
            }
            modifyUserEntitlemnet(connection,roleListProvisioningToAdd,roleListProvisioningToRemove,sysPrivListProvisioningtoRemove,sysPrivListProvisioningtoAdd,objectName);
        }

        if(bLogEnabled)
            exitFunction("handleAttributeRequestAccount");
    }

    /*
     * This Method is called by handleAttributeRequestAccount function
     * This function is used to add/remove roles and sys privs from user
     */
    public void modifyUserEntitlemnet(Connection connection,List<String> roleListProvisioningToAdd,List<String> roleListProvisioningToRemove,List<String> sysPrivListProvisioningtoRemove,List<String> sysPrivListProvisioningtoAdd,String objectName) throws ConnectorException{
        if(bLogEnabled)
            enterFunction("modifyUserEntitlement");

        String entitlementsToAdd = null;
        String entitlementsToRemove = null;
        String entitlementsToAddWithAdminOption = null;
        String adminPrevilegesToAdd=null;
        String adminPrevilegesToRemove = null;
        
        try{
            //ROLES -  Add and Remove role
            if(roleListProvisioningToAdd!=null && roleListProvisioningToAdd.size()>0){
                //Check if all role to be added exist in oracle or not
                if(checkForRoleExist(connection,roleListProvisioningToAdd,null)){
                    entitlementsToAdd = addRoles(connection,roleListProvisioningToAdd,objectName);
                }
            }
            if(roleListProvisioningToRemove!=null && roleListProvisioningToRemove.size()>0){
                //Check if role to be revoked exist in oracle or not
                if(checkForRoleExist(connection,roleListProvisioningToRemove,null)){
                    entitlementsToRemove = removeRoles(connection,roleListProvisioningToRemove,objectName);
                }
            }

            //Sys Privileges - Remove sys Privileges
            if(sysPrivListProvisioningtoRemove!=null && sysPrivListProvisioningtoRemove.size()>0){
                //Check if all sys priv's to be revoked exist or not
                if(checkForSysPrivExist(connection,sysPrivListProvisioningtoRemove,null)){

                    adminPrevilegesToRemove = addAdminPrivsNoAdminOptin(sysPrivListProvisioningtoRemove);

                    if(entitlementsToRemove == null){
                            entitlementsToRemove = removeSysprivs(connection, sysPrivListProvisioningtoRemove, objectName);                                                
                    }
                    else{
                        String tempEntitlement = null;
                        tempEntitlement = removeSysprivs(connection, sysPrivListProvisioningtoRemove, objectName);                                  
                        if(tempEntitlement != null){
                            entitlementsToRemove = entitlementsToRemove + "," + tempEntitlement;   
                        }
                    }                    
                }
            }

            //Sys Privileges - Add Sys Privileges
            if(sysPrivListProvisioningtoAdd!=null && sysPrivListProvisioningtoAdd.size()>0){
                //Check if all sys priv exist
                if(checkForSysPrivExist(connection,sysPrivListProvisioningtoAdd,null)){

                    adminPrevilegesToAdd = addAdminPrivsNoAdminOptin(sysPrivListProvisioningtoAdd);
                    
                    entitlementsToAddWithAdminOption = addSysPrivsAdminOption(connection,sysPrivListProvisioningtoAdd,objectName);

                    ///check for exisiting sys privs and then add
                    if(entitlementsToAdd == null){
                        entitlementsToAdd = addSysPrivsNoAdminOptin(connection, sysPrivListProvisioningtoAdd, objectName);
                    }
                    else{
                        String SysPrivToAdd = addSysPrivsNoAdminOptin(connection, sysPrivListProvisioningtoAdd, objectName);                                
                        if(SysPrivToAdd != null){
                            entitlementsToAdd = entitlementsToAdd +","+SysPrivToAdd;    
                        }
                    }
                }
            }

            //Remove all the sysprivs and roles in oracle, if any
            if(entitlementsToRemove!=null){
                removeEntitlements(connection,entitlementsToRemove, objectName);
            }

            if(adminPrevilegesToRemove!=null){
                removeEntitlements(connection,adminPrevilegesToRemove, objectName);
            }

            //Add all the sysprivs and roles without admin option in oracle, if any
            if(entitlementsToAdd!=null){
                addEntitlementsWithoutAdminOption(connection,entitlementsToAdd, objectName);
            }

            //add all the admin previlege entitlements
            if(entitlementsToAddWithAdminOption!=null){
                addEntitlementsWithAdminOption(connection,entitlementsToAddWithAdminOption,objectName); 
            }

            //Administer privileges are also granted without admin option
            if(adminPrevilegesToAdd!=null){
                addEntitlementsWithoutAdminOption(connection,adminPrevilegesToAdd, objectName);
            }
        }
        catch(Exception e){
            if(bLogEnabled)
                log.debug("User entitlements not modified", e);
            throw new ConnectorException("User entitlements not modified" + e);
        }
        if(bLogEnabled)
            exitFunction("modifyUserEntitlement");            
    }


	public void removeEntitlements(Connection connection, String entitlementsToRemove, String objectName)
			throws ConnectorException {
		if (bLogEnabled) {
			enterFunction("removeEntitlements");
		}
		StringBuilder sql = new StringBuilder();
		PreparedStatement statement = null;
		String errorMsg = null;

		sql.append("REVOKE " + entitlementsToRemove + " from "
				+ quoteIdentifier(objectName));

		try {

			if (sql != null && sql.length() > 0) {
				statement = getStatement(connection, sql.toString());
			}
			executeStatement(statement, false);

		} catch (SQLException sqle) {
			if (bLogEnabled) {
				writeExceptionInLog(sqle);
			}
			throw new ConnectorException(sqle);
		} catch (ConnectorException ce) {
			if (bLogEnabled) {
				writeExceptionInLog(ce);
			}
			errorMsg = ce.getMessage();
			if (errorMsg.contains("ORA-01951") || errorMsg.contains("ORA-01952")) {
				// the role or privilege was not granted, so there is nothing to revoke

			} else
				throw ce;
		} catch (Exception exp) {
			if (bLogEnabled) {
				writeExceptionInLog(exp);
			}
			throw new ConnectorException(exp);
		}

		finally {
			closeStatement(statement);
			statement = null;
		}
		if (bLogEnabled) {
			exitFunction("removeEntitlements");
		}
	}

	public void addEntitlementsWithAdminOption(Connection connection, String entitlementsToAdd,
			String objectName) throws ConnectorException {
		if (bLogEnabled) {
			enterFunction("addEntitlementsWithAdminOption");
		}
		StringBuilder sql = new StringBuilder();
		PreparedStatement statement = null;
		sql.append("GRANT " + entitlementsToAdd + " TO " + quoteIdentifier(objectName)
				+ " " + "WITH ADMIN OPTION");

		try {

			if (sql != null && sql.length() > 0) {
				statement = getStatement(connection, sql.toString());
			}
			executeStatement(statement, false);

		}
		 catch (SQLException sqle) {
			if (bLogEnabled) {
				log.debug("the entitlements " + entitlementsToAdd
						+ " can not be added because ", sqle);
			}
			throw new ConnectorException("the entitlements "
					+ entitlementsToAdd + " can not be added because " + sqle);
		}
		 catch (ConnectorException ce) {
			if (bLogEnabled) {
				writeExceptionInLog(ce);
			}
			throw ce;
		}
		 catch (Exception exp) {
			if (bLogEnabled) {
				writeExceptionInLog(exp);
			}
			throw new ConnectorException(exp);
		}

		finally {
			closeStatement(statement);
			statement = null;
		}
		if (bLogEnabled) {
			exitFunction("addEntitlementsWithAdminOption");
		}

	}

	public void addEntitlementsWithoutAdminOption(Connection connection,
			String entitlementsToAdd, String objectName) throws ConnectorException {
		if (bLogEnabled) {
			enterFunction("addEntitlementsWithoutAdminOption");
		}
		StringBuilder sql = new StringBuilder();
		PreparedStatement statement = null;
		sql.append("GRANT " + entitlementsToAdd + " TO " + quoteIdentifier(objectName));

		try {

			if (sql != null && sql.length() > 0) {
				statement = getStatement(connection, sql.toString());
			}
			executeStatement(statement, false);

		}
		 catch (SQLException sqle) {
			if (bLogEnabled) {
				log.debug("the entitlements " + entitlementsToAdd
						+ " can not be added because ", sqle);
			}
			throw new ConnectorException("the entitlements "
					+ entitlementsToAdd + " can not be added because " + sqle);
		}
		 catch (ConnectorException ce) {
			if (bLogEnabled) {
				writeExceptionInLog(ce);
			}
			throw ce;
		}
		 catch (Exception exp) {
			if (bLogEnabled) {
				writeExceptionInLog(exp);
			}
			throw new ConnectorException(exp);
		}

		finally {
			closeStatement(statement);
			statement = null;
		}
		if (bLogEnabled) {
			exitFunction("addEntitlementsWithoutAdminOption");
		}

	}

	/**
     * The method modifies the provided User with the provided attributes if
     * available.
     * 
     * @param connection
     *            SQL Connection object
     * @param password
     *            value of password
     * @param defTableSpace
     *            value of the default table space
     * @param authType
     *            value of the auth type attribute.
     * 
     * @throws ConnectorException
     * 
     */
	public void modifyUser(Connection connection, String password,
			ProvisioningPlan.Operation passwordOp, String profile, ProvisioningPlan.Operation profileOp,
			String defTableSpace, ProvisioningPlan.Operation defTableSpaceOp,
			String tempTableSpace, ProvisioningPlan.Operation tempTableSpaceOp,
			String authType, ProvisioningPlan.Operation authTypeOp, String objectName,
			String quota_sizeDefTableSpace) throws ConnectorException {

		if (bLogEnabled) {
			enterFunction("modifyUser");
		}
		
		PreparedStatement statement = null;

		boolean identifiedByPassword = false;

		StringBuffer sql = new StringBuffer();
		sql.append("ALTER USER " + quoteIdentifier(objectName));
		
		if(_operationName!=null) {
			if(_operationName.equals("enable")) {
				sql.append("  ACCOUNT UNLOCK");
			}
			if(_operationName.equals("disable")) {
				sql.append("  ACCOUNT LOCK");
			}
			
		}
		if (password != null) {
			sql.append(" IDENTIFIED BY " + quoteIdentifier(password));
			identifiedByPassword = true;
		}

		if (authType != null && !identifiedByPassword) {
			if (authType.equalsIgnoreCase("EXTERNAL")) {
				sql.append(" IDENTIFIED EXTERNALLY");
			}
			if (authType.equalsIgnoreCase("GLOBAL")) {
				sql.append(" IDENTIFIED GLOBALLY");
			}
		}
		if (Util.isNotNullOrEmpty(defTableSpace)
				&& (defTableSpaceOp.name().equalsIgnoreCase("Add") || defTableSpaceOp
						.name().equalsIgnoreCase("Set"))
				&& checkForTableSpace(defTableSpace, connection)) {
			sql.append(" DEFAULT TABLESPACE " + quoteIdentifier(defTableSpace));
		}
		if (Util.isNullOrEmpty(defTableSpace)
				&& (Util.isNotNullOrEmpty(quota_sizeDefTableSpace))) {
			defTableSpace = fetchDefaultTablespaceValue(connection,
					objectName);

		}
		if (Util.isNotNullOrEmpty(defTableSpace)
				&& (Util.isNotNullOrEmpty(quota_sizeDefTableSpace)  && (checkQuotaSpaceValue(quota_sizeDefTableSpace)))) {
			sql.append(" QUOTA " + quota_sizeDefTableSpace + " ON "
					+ quoteIdentifier(defTableSpace));
		}

		if (Util.isNotNullOrEmpty(tempTableSpace)
				&& (tempTableSpaceOp.name().equalsIgnoreCase("Add") || tempTableSpaceOp
						.name().equalsIgnoreCase("Set"))) {
			if (checkForTableSpace(tempTableSpace, connection)) {
				sql.append(" TEMPORARY TABLESPACE " + quoteIdentifier(tempTableSpace));
			}
		}
		if (Util.isNotNullOrEmpty(profile)
				&& (profileOp.name().equalsIgnoreCase("Add") || profileOp
						.name().equalsIgnoreCase("Set"))) {
			if (checkForProfileExist(profile, connection)) {
				sql.append(" PROFILE " + quoteIdentifier(profile));
			}
		}

		try {
			if (password != null) {// password has same logic of
									// authentication but as a hidden fields
									// for not displaying password in plain
									// text
									// we are checking here if it is not null
									// replace output mask with *
				String maskedPasswordString = sql.toString().replace(password,
						"********");

				setMaskedSQL(maskedPasswordString);
				if (bLogEnabled|| log.isDebugEnabled() ) {
					log.debug("The modify user query is"
							+ maskedPasswordString);
				}

			}

			else {
				setMaskedSQL(sql.toString());
				if (log.isDebugEnabled()) {
					log.debug("Procedure is " + sql.toString());
				}
			}
			if (sql != null && sql.length() > 0) {
				statement = getStatement(connection, sql.toString());
			}
			executeStatement(statement, false);
		}
		
		 catch (SQLException sqle) {
			if (bLogEnabled) {
				writeExceptionInLog(sqle);
			}
			throw new ConnectorException(sqle);
		}
		 catch (ConnectorException ce) {
			if (bLogEnabled) {
				writeExceptionInLog(ce);
			}
			throw ce;
		}
		 catch (Exception exp) {
			if (bLogEnabled) {
				writeExceptionInLog(exp);
			}
			throw new ConnectorException(exp);
		}
		finally {
			closeStatement(statement);
			statement = null;
		}
		if (bLogEnabled) {
			exitFunction("modifyUser");
		}
	}
	/**
     * This method returns the default table space value for passed user
     * 
     * @param connection
     *            SQL Connection object
     * @param username
     *            value of the user whose default tablespace value needs to be
     *            retrieved
     * 
     * @throws ConnectorException
     */
	public String fetchDefaultTablespaceValue(Connection connection,
			String username) throws ConnectorException {

		if (bLogEnabled) {
			enterFunction("fetchDefaultTablespace");
		}
		
		String sql = null;
		String defaultTableSpace =  null;
		PreparedStatement statement = null;
		ResultSet result = null;
	
			try {
				sql = "SELECT DEFAULT_TABLESPACE FROM DBA_USERS"
						+ " WHERE USERNAME = ?";
				statement = getStatement(connection,sql);
				statement.setString(1, username);
				result= executeStatement(statement,true);
				if (result.next() && result.getObject(DEFAULT_TABLESPACE)!=null) {
					defaultTableSpace = result.getObject(DEFAULT_TABLESPACE).toString();
							
				}
			}
			catch (Exception e) {
				if (bLogEnabled) {
					writeExceptionInLog(e);
				}
				throw new ConnectorException(e);
				
			} 
			finally {
				closeResult(result);
				result = null;
				closeStatement(statement);
				statement = null;
			}
		
		if (bLogEnabled) {
			exitFunction("fetchDefaultTablespaceValue");
		}
		
		return defaultTableSpace;
		
	}

	public boolean checkForSysPrivExist(Connection connection,
			List<String> SysPrivListProvisioning, String roleName) throws ConnectorException {
		if (bLogEnabled) {
			enterFunction("checkForSysPrivExist");
		}
		
		String sql = null;
		PreparedStatement statement = null;
		ResultSet result = null;
		String tempPrivName = null;
		String finalPrivName = null;
		String finalPrivNameWithApos= null;
		
		boolean exist = false;
		boolean sysPrivExist = true;

		try {
			for (int i = 0; i < SysPrivListProvisioning.size(); i++) {
				exist = false;
				tempPrivName = SysPrivListProvisioning.get(i);
				if (tempPrivName.toUpperCase().contains(" (ADMIN_OPTION =")) {
					finalPrivName = tempPrivName.substring(0,
							tempPrivName.indexOf(" (ADMIN_OPTION ="));
				} else {
					finalPrivName = tempPrivName.trim();
				}
				finalPrivNameWithApos = ObjectWithAposTrophie(finalPrivName);
				sql = "SELECT NAME FROM SYSTEM_PRIVILEGE_MAP"
						+ " WHERE NAME = ?";
				// release the previous iteration's cursor before opening a new one
				closeResult(result);
				result = null;
				closeStatement(statement);
				statement = null;
				statement = getStatement(connection, sql);
				statement.setString(1, finalPrivNameWithApos);
				result = executeStatement(statement, true);
				if (result.next()) {
					exist = true;
				}

				if (!exist) {
					sysPrivExist = false;
					_errorString = _errorString
							+ " Either system privilege does not exist or you need to provide system privilege in correct format that is PRIVILEGE NAME (ADMIN_OPTION ='YES' OR 'NO')  ";
				}

			}
		} 
		catch (StringIndexOutOfBoundsException sioe) {
			if (bLogEnabled) {
				log.debug("Either system privilege does not exist or you need to provide system privilege in correct format that is PRIVILEGE NAME (ADMIN_OPTION ='YES' OR 'NO') ");

			}
			throw new ConnectorException(
					"If user or group is getting created or updated the user or group is created and the other attribute of user or group are updated but system privilege is not added as either system privilege does not exist or you need to provide system privilege in correct format that is PRIVILEGE NAME (ADMIN_OPTION ='YES' OR 'NO') ");
		}
			catch (SQLException sqle) {
				if (bLogEnabled) {
					writeExceptionInLog(sqle);
				}
				throw new ConnectorException(sqle);
			}
			

		catch (ConnectorException ce) {
			if (bLogEnabled) {
				writeExceptionInLog(ce);
			}
			throw ce;
		} catch (Exception exp) {
			if (bLogEnabled) {
				writeExceptionInLog(exp);
			}
			throw new ConnectorException(exp);
		}
		finally {
			closeResult(result);
			result = null;
			closeStatement(statement);
			statement = null;
		}
		if (bLogEnabled) {
			exitFunction("checkForSysPrivExist");
		}

		return sysPrivExist;
	}

	public String addSysPrivsAdminOption(
			Connection connection, List<String> sysPrivList,
			String objectName) throws ConnectorException {

		if (bLogEnabled) {
			enterFunction("addSysPrivsAdminOption");
		}
		
		String sysPrivName = null;
		String adminOption = null;
		String finalSysPirvName = null;
		String entitlementsToAddWithAdminOption = null;
		int i = 0;
		Iterator<String> iter = sysPrivList.iterator();
		
		
		try {
			for (; iter.hasNext() && i < sysPrivList.size(); i++) {
				sysPrivName = sysPrivList.get(i);
				finalSysPirvName = sysPrivName.substring(0,
						sysPrivName.indexOf(" (ADMIN_OPTION ="));
				adminOption = sysPrivName.substring(sysPrivName
						.indexOf(" (ADMIN_OPTION ="));
				if (adminOption.indexOf("\'YES\'") > -1) {
					if (entitlementsToAddWithAdminOption == null) {
						entitlementsToAddWithAdminOption = finalSysPirvName;
					} else {
						entitlementsToAddWithAdminOption = entitlementsToAddWithAdminOption
								+ "," + finalSysPirvName;
					}
				}
			}
		}
		
		catch (IndexOutOfBoundsException ioobe) {
			if (bLogEnabled) {
				writeExceptionInLog(ioobe);
			}
			_errorString = _errorString
					+ "System privileges was not added , The format of the value entered while adding sysprivileges is not correct please follow this format' SYSTEM PRIVILEGE NAME (ADMIN_OPTION ='YES'or'NO') '";
		}
		catch (Exception exp) {
			if (bLogEnabled) {
				writeExceptionInLog(exp);
			}
			_errorString = _errorString
					+ "System privileges was not added , The format of the value entered while adding sysprivileges is not correct please follow this format' SYSTEM PRIVILEGE NAME (ADMIN_OPTION ='YES'or'NO') '";
		}

		if (bLogEnabled) {
			exitFunction("addSysPrivsAdminOption");
		}

		return entitlementsToAddWithAdminOption;
		
	}

        /**
         * Returns a comma-joined list of only the system privileges whose admin option is 'NO'.
         * For example, "CREATE SESSION (ADMIN_OPTION ='NO')" and "DROP USER (ADMIN_OPTION ='YES')"
         * give "CREATE SESSION". Returns null when the list is empty or no entry qualifies.
         */
        public String addSysPrivsNoAdminOptin(Connection connection, List<String> sysPrivList,String objectName) throws ConnectorException {
		if (bLogEnabled) enterFunction("addSysPrivsNoAdminOptin");
		String sysPrivName = null;
		String adminOption = null;
		String finalSysPirvName = null;
		String finalSysPrivWithoutAdminOption = null;
		Iterator iter = sysPrivList.iterator();
		int i = 0;
		try{
			// The loop is bounded by i. The iterator is never advanced, so hasNext only tells
			// whether the list is non-empty.
			while( iter.hasNext() && (i < sysPrivList.size()) )	{
				sysPrivName = sysPrivList.get(i);
				// Each entry must look like "NAME (ADMIN_OPTION ='NO')", the form
				// populateSysPrivList builds. Without the marker, indexOf gives -1 and substring
				// throws StringIndexOutOfBoundsException, which the IndexOutOfBoundsException
				// handler below catches.
				finalSysPirvName = sysPrivName.substring(0,sysPrivName.indexOf(" (ADMIN_OPTION ="));
				adminOption = sysPrivName.substring(sysPrivName.indexOf(" (ADMIN_OPTION ="));
				if(adminOption.indexOf("'NO'") > -1){
					if(finalSysPrivWithoutAdminOption == null){
						finalSysPrivWithoutAdminOption = finalSysPirvName ;
					}else {
						finalSysPrivWithoutAdminOption = finalSysPrivWithoutAdminOption + "," + finalSysPirvName ;
					}
				}
				i++;
			}
		}
		catch(IndexOutOfBoundsException e){
			if(bLogEnabled) writeExceptionInLog(e);
			_errorString = _errorString
			+ "System privileges was not added , The format of the value entered while adding sysprivileges is not correct please follow this format' SYSTEM PRIVILEGE NAME (ADMIN_OPTION ='YES'/'NO') '";
		}
		catch(Exception e){
			if(bLogEnabled) writeExceptionInLog(e);
			_errorString += "System privileges was not added Reason : " + e.getMessage();
		}
		if (bLogEnabled) exitFunction("addSysPrivsNoAdminOptin");
		return finalSysPrivWithoutAdminOption;
	}

                /**
                 * Appends the grantee's system privileges to the caller's list and returns that
                 * same list. Query errors go to _errorString, and whatever was read so far is
                 * returned.
                 */
                public List<String> populateSysPrivList(Connection connection,List<String> sysPrivList,String objName) {
		if (bLogEnabled)enterFunction("populateSysPrivList");
		PreparedStatement statement = null;
    	String finalObjectName = objName;
		ResultSet result = null;
		String granted_priv = null;
		String admin_option = null;
		String sql = "SELECT PRIVILEGE,ADMIN_OPTION FROM SYS.DBA_SYS_PRIVS WHERE GRANTEE= ?";
		try {
			 statement = getStatement(connection, sql);
			 statement.setString(1, finalObjectName);
			result = executeStatement(statement,true);
			while (result.next()){
				granted_priv = result.getString("PRIVILEGE");
				admin_option = result.getString("ADMIN_OPTION");
				// Builds the "NAME (ADMIN_OPTION ='YES'/'NO')" form that addSysPrivsNoAdminOptin
				// and removeSysprivs split on. Changing the text breaks both.
				sysPrivList.add(granted_priv + " (ADMIN_OPTION ='" +admin_option + "')");
			}
		} catch (SQLException e) {
			if (bLogEnabled)writeExceptionInLog(e);
			_errorString += e.getMessage();
		} catch (ConnectorException e) {
			if (bLogEnabled)writeExceptionInLog(e);
			_errorString += e.getMessage();
		} finally {
		    	closeStatement(statement);statement=null;
				closeResult(result);result=null;
		}
		if (bLogEnabled)exitFunction("populateSysPrivList");
		return sysPrivList;
	}

        /**
         * Joins the names of all entries regardless of admin option, since it matches "
         * (ADMIN_OPTION" without the "=". Unlike the add path, a malformed entry throws. Returns
         * null for an empty list.
         */
        public String removeSysprivs(Connection connection,List<String> sysPrivList,String objectName) throws ConnectorException {
		if (bLogEnabled) enterFunction("removeSysprivs");
		String sysPrivName = null;
		String finalSysPirvName = null;
		Iterator iter = sysPrivList.iterator();
		int i = 0;
		try{
			while (iter.hasNext() && (i < sysPrivList.size()))	{
				sysPrivName = sysPrivList.get(i);
				if (finalSysPirvName == null)
					finalSysPirvName = sysPrivName.substring(0,sysPrivName.indexOf(" (ADMIN_OPTION"));
				else
					finalSysPirvName = finalSysPirvName + "," +sysPrivName.substring(0,sysPrivName.indexOf(" (ADMIN_OPTION"));
				i++;
			}
		}
		catch(Exception e){
			if(bLogEnabled) writeExceptionInLog(e);
			throw new ConnectorException("The format of system privilege is not correct.Please check");
		}
		if (bLogEnabled) exitFunction("removeSysprivs");
		return finalSysPirvName;
	}

        /**
         * Checks every role rather than stopping at the first missing one, so _errorString names
         * all missing roles. Returns false if any is missing and true for an empty list.
         */
        public boolean checkForRoleExist(Connection connection,List<String> roleList,String objName) throws ConnectorException {
		if (bLogEnabled) enterFunction("checkForRoleExist");
		int i;
		String sql = null;
		PreparedStatement statement = null;
		ResultSet result = null;
		String tempRoleName = null;
		String finalRoleName = null;
		boolean exist = false;
		boolean roleExist = true;
		try {
			for (i = 0; i < roleList.size(); i++) {
				exist = false;
				tempRoleName = roleList.get(i);
				finalRoleName = tempRoleName;
				sql = "SELECT ROLE FROM DBA_ROLES  WHERE ROLE = ?";
				closeResult(result);
				result = null;
				closeStatement(statement);
				statement = null;
				statement = getStatement(connection, sql);
				if (finalRoleName != null)
					statement.setString(1, finalRoleName);
				result = executeStatement(statement,true);
				if (result.next()) {
					exist = true;
					if (bLogEnabled)log.debug("exist is "+ exist);
				}
				if (!exist) {
					roleExist = false;
					if (bLogEnabled)log.debug("roleExist is "+ roleExist + "  Role " + tempRoleName+ " does not exist ");
					_errorString = _errorString + " Role " + tempRoleName + " does not exist, ";
				}
			}
		} catch (SQLException e) {
			if (bLogEnabled)writeExceptionInLog(e);
			_errorString += e.getMessage();
			throw new ConnectorException("If you are creating or updating the user or group the user or group is created  or other attributes are updated but all Roles are not added as "+ tempRoleName + " may not exist on server "+ e);
		} catch (ConnectorException e) {
			if (bLogEnabled)writeExceptionInLog(e);
			_errorString += e.getMessage();
			throw e;
		} catch (Exception e) {
			if (bLogEnabled)writeExceptionInLog(e);
			_errorString += e.getMessage();
			throw new ConnectorException(e);
		} finally {
				closeResult(result);result=null;
				closeStatement(statement);statement=null;
			}
		if (bLogEnabled)exitFunction("checkForRoleExist");
		return roleExist;
	}

        /**
         * role_name is set only on the first pass, so later passes take the else branch. For
         * example, ["DBA", "app_role"] gives "\"DBA\",\"app_role\"". Returns null for an empty
         * list.
         */
        public String addRoles(Connection connection,List<String> roleList,String objectName) throws ConnectorException {
		if (bLogEnabled) enterFunction("addRoles");
		String role_name = null;
		String final_role_name = null;
		Iterator iter = roleList.iterator();
		int i = 0;
			while (iter.hasNext() && (i < roleList.size())) {
			if (role_name == null) {
				role_name = roleList.get(i);
				final_role_name = quoteRoleName(role_name);
			} else if (final_role_name != null){
				final_role_name = final_role_name + "," + quoteRoleName(roleList.get(i));
			}
			i++;
		}
		if (bLogEnabled)	log.debug("final role names are " + final_role_name);
		if (bLogEnabled) exitFunction("addRoles");
		return final_role_name;
	}

        /**
         * Builds the same quoted, comma-joined list as addRoles, with the same null result for an
         * empty list.
         */
        public String removeRoles(Connection connection,List<String> roleList,String objectName) throws ConnectorException {
		if (bLogEnabled) enterFunction("removeRoles");
		String role_name = null;
		String final_role_name = null;
		Iterator iter = roleList.iterator();
		int i = 0;
		while (iter.hasNext() && (i < roleList.size())) {
			if (role_name == null) {
				role_name = roleList.get(i);
				final_role_name = quoteRoleName(role_name);
			} else if (final_role_name != null) {
				final_role_name = final_role_name + "," + quoteRoleName(roleList.get(i));
			}
			i++;
		}
		if (bLogEnabled) exitFunction("removeRoles");
		return final_role_name;
	}

	/**
	 * The name is placed inside double quotes as an Oracle quoted identifier, which keeps its
	 * case. An embedded quote would end the identifier early, so quotes and NUL are refused.
	 */
	private static String quoteRoleName(String roleName) throws ConnectorException {
		if (roleName != null && (roleName.indexOf('"') >= 0 || roleName.indexOf('\0') >= 0)) {
			throw new ConnectorException("Role name must not contain double quotes: " + roleName);
		}
		return "\"" + roleName + "\"";
	}

        /**
         * Only GRANTED_ROLE is added to the list. Errors are recorded in _errorString rather than
         * thrown, and the list is returned as filled so far.
         */
        public List<String> populateRoleList(Connection connection,List<String> roleList,String roleName) {
		if (bLogEnabled)enterFunction("populateRoleList");
		PreparedStatement statement = null;
		String finalRoleName = roleName; 
		ResultSet result = null;
		String sql = "SELECT GRANTED_ROLE,ADMIN_OPTION FROM SYS.DBA_ROLE_PRIVS WHERE GRANTEE=?";
		try {
			statement = getStatement(connection, sql);
			if (finalRoleName != null)
				statement.setString(1, finalRoleName);
			result = executeStatement(statement,true);
			while (result.next()) {
				String granted_role = result.getString("GRANTED_ROLE");
				roleList.add(granted_role);
			}
		} catch (SQLException e) {
			if (bLogEnabled)writeExceptionInLog(e);
			_errorString += e.getMessage();
		} catch (ConnectorException e) {
			if (bLogEnabled)writeExceptionInLog(e);
			_errorString += e.getMessage();
		} finally {
				closeStatement(statement);statement=null;
				closeResult(result);result=null;
		}
		if (bLogEnabled)exitFunction("populateRoleList");
		return roleList;
	}

public ResourceObject authenticate(java.lang.String userName, java.lang.String password)throws ConnectorException, ObjectNotFoundException, SchemaNotDefinedException,ExpiredPasswordException, AuthenticationFailedException { //NOPMD
		if (bLogEnabled) enterFunction("authenticate");
		Map obj = new HashMap();
		String driverClass= null;
		String url = null;
		Connection conn = null;
		boolean bGotConn = false;
		try{
			// A quoted name is refused because the ORA-01017 retry below adds the quotes itself.
			if ((userName.startsWith("\"")) && (userName.endsWith("\""))) {
				throw new ConnectorException("Username must not be enclosed within double quotes");
			}
			Map connectionMap = new HashMap();
			connectionMap.put("type", "oracle");
			driverClass = getStringAttribute("driverClass");
			url = getStringAttribute("url");
			if (driverClass != null) {
				connectionMap.put("driverClass", driverClass);
			}
            if (url != null) {
			    connectionMap.put("url", url);
			}
            if(userName != null){
			    connectionMap.put("user", userName);
            }
            if (password != null) {
			    connectionMap.put("password", password);
            }
            connectionMap.put("disablePooling", true);
			try{
				conn = JDBCUtil.getConnection(connectionMap);
				bGotConn = true;
			}catch(GeneralException e){
				// Only ORA-01017 (invalid username/password) falls through to the quoted retry.
				// ORA-28001 (expired password) becomes ExpiredPasswordException, and any other
				// error is rethrown and becomes AuthenticationFailedException below.
				if(!e.getMessage().contains("ORA-01017")){
					if(e.getMessage().contains("ORA-28001")){
						throw new ExpiredPasswordException(userName,getObject("account", userName, null));
					}else{
						throw e;
					}
				}
				conn = null;
			}
			// On invalid credentials (ORA-01017) retry with quoted user name and password
			if(!bGotConn){
				String tempUserNme = null;
				String tempPassword = null;
				if(userName != null){
					tempUserNme = "\"" + userName + "\"";
					connectionMap.put("user", tempUserNme);
				}
	            if (password != null) {
	        		tempPassword = "\"" + password + "\"";
	            	connectionMap.put("password", tempPassword);
	            }
				conn = JDBCUtil.getConnection(connectionMap);
			}
			if(log.isDebugEnabled()) log.debug("connection for user "+ userName +"created successfully");
			// The connection serves only to prove the credentials, so it is closed at once. The
			// returned object carries just USERNAME.
			conn.close();
			conn = null;
			if(log.isDebugEnabled()) log.debug("Connection closed successfully");
		} catch (ExpiredPasswordException e) {
			// thrown above for ORA-28001, with the account; the catch of Exception below would
			// make it an AuthenticationFailedException
			throw e;
		} catch (SQLException e) {
			if(log.isDebugEnabled()) log.debug("Exception occured.", e);
			if(e.getMessage().contains("ORA-28001")){
				throw new ExpiredPasswordException(userName,getObject("account", userName, null));
			}else{
				throw new AuthenticationFailedException(e);
			}
		} catch (Exception e) {
			if(log.isDebugEnabled()) log.debug("Exception occured.", e);
			// This path builds ExpiredPasswordException without the account object, unlike the
			// SQLException path above.
			if(e.getMessage().contains("ORA-28001")){
				throw new ExpiredPasswordException(userName);
			}else{
			throw new AuthenticationFailedException(e);
			}
		} finally {
			try {
				if (conn != null) {
                    conn.close();
                    if(log.isDebugEnabled())log.debug("connection closed successfully");
                }
			} catch (SQLException e) {
				if(log.isDebugEnabled()) log.debug("SQL Exception occured.", e);
			} catch (Exception e) {
				if(log.isDebugEnabled()) log.debug("Exception occured.", e);
			}
		}
		obj.put("USERNAME", userName);
		Schema schema = getSchema("account");
		if (bLogEnabled) exitFunction("authenticate");
		return defaultTransformObject(schema, obj);
	}
   
   /**
    * isAccount selects the schema and handler. The connection is closed in finally whether or not
    * handling succeeds.
    */
   public void create(ProvisioningPlan.AbstractRequest objectReq,boolean isAccount) throws ConnectorException { //NOPMD
       if (bLogEnabled) enterFunction("create");
       String objectName = objectReq.getNativeIdentity();
       Schema schema = null;
       Connection connection = null;
       List provisioning_list = objectReq.getAttributeRequests();
       // A request without attribute requests is read as one with an empty list.
       ListIterator itrProvList = (provisioning_list == null) ? new ArrayList().listIterator() : provisioning_list.listIterator();
            try {
            if (isAccount) {
                schema = getSchema("account");
                connection = doConnection(schema);
                handleAttributeRequestAccount(connection,itrProvList,objectName,true);
            } else {
                schema = getSchema("group");
                connection = doConnection(schema);
                handleAttributeRequestGroup(connection,itrProvList,objectName,true);
            }
        } catch (ConnectorException e) {
            throw e;
        } finally {
            closeConnection(connection);
        }
        if (bLogEnabled) exitFunction("create");
    }

    /**
     * Creates new role. An error is thrown if the role name or password contains a double quote.
     *
     * @param connection
     * @param roleDetailMap
     * @param itrProvList
     * @throws ConnectorException
     * @throws GeneralException
     */

    public void createRole(Connection connection, Map<String, Object> roleDetailMap,
            ListIterator<ProvisioningPlan.AttributeRequest> itrProvList) throws ConnectorException, GeneralException {
        if (bLogEnabled) {
            enterFunction("createRole");
        }
        String roleName = null;
        PreparedStatement statement = null;
        StringBuilder query = new StringBuilder();
        StringBuilder maskQuery = null;
        String sql = null;
        String passwordValue = null;
        String auth_type = null;
        try {
            roleName = Util.getString(roleDetailMap, "roleName");
            passwordValue = Util.getString(roleDetailMap, "PASSWORD_VALUE");
            if (Util.isNotNullOrEmpty(
                    Util.getString(roleDetailMap, "AUTHENTICATION_TYPE"))) {
                // Upper-cased so the switch below matches "password", "Password" and so on alike.
                auth_type = Util
                        .getString(roleDetailMap, "AUTHENTICATION_TYPE")
                        .toUpperCase();
            }
            if (!Util.isNotNullOrEmpty(roleName)) {
                if (bLogEnabled) {
                    log.debug("No role Name Provided");
                }
                throw new ConnectorException("No role Name Provided");
            }
            // Schema Elements
            getSchema("group");
            query = query.append("CREATE ROLE \"");
            // The name sits inside a double-quoted identifier; a quote in it would end the
            // identifier early, so it is rejected rather than escaped.
            if (roleName.contains("\"")) {
                throw new InvalidRequestException(new Message(Message.Type.Info,
                        "con_oracle_exception_invalid_rolename_error"));
            }
            query = query.append(roleName);
            query = query.append("\"");
            // Create role on the basis of the authentication type in the
            // create state.
            if (Util.isNotNullOrEmpty(auth_type)) {
                switch (auth_type) {
                    case "GLOBAL":
                        query = query.append(" IDENTIFIED GLOBALLY ");
                        break;
                    case "EXTERNAL":
                        query = query.append(" IDENTIFIED EXTERNALLY ");
                        break;
                    case "PASSWORD":
                        if (Util.isAnyNullOrEmpty(passwordValue)) {
                            throw new ConnectorException(
                                    "Password is required when AUTHENTICATION_TYPE is password");
                        }
                        // Same rule as the role name, since the password is also written inside
                        // double quotes.
                        if (passwordValue.contains("\"")) {
                            throw new InvalidRequestException(new Message(Message.Type.Info,
                                    "con_oracle_exception_invalidpassword_error"));
                        }
                        // The masked copy is taken before the password is appended, so it differs
                        // from the real statement only in the IDENTIFIED BY clause.
                        maskQuery = new StringBuilder(query.toString());
                        query = query.append(" IDENTIFIED BY " + "\"" + passwordValue + "\"");
                        maskQuery.append(" IDENTIFIED BY \"********\"");
                        break;
                    // createRole has no NONE case, so NONE is rejected here, while modifyRole maps
                    // it to NOT IDENTIFIED.
                    default:
                        if (Util.isNotNullOrEmpty(auth_type)) {
                            throw new ConnectorException("Invalid AUTHENTICATION_TYPE value");
                        }
                }
            }
            sql = query.toString();
            // Without a PASSWORD clause the real statement holds no secret and is recorded as is.
            setMaskedSQL(maskQuery != null ? maskQuery.toString() : sql);
            statement = getStatement(connection, sql);
            executeStatement(statement, false);
        } catch (Exception e) {
            if (bLogEnabled) {
                writeExceptionInLog(e);
            }
            throw new ConnectorException(e);
        } finally {
            closeStatement(statement);
        }
        // Exit tracing happens only on success; a thrown exception skips it.
        if (bLogEnabled) {
            exitFunction("createRole");
        }
    }

    /**
     * modifies the role. An error is thrown if the role name or password contains a double quote.
     *
     * @param connection
     * @param roleDetailMap
     * @throws ConnectorException
     * @throws GeneralException
     */

    public void modifyRole(Connection connection, Map<String, Object> roleDetailMap)
            throws ConnectorException, GeneralException {
        if (bLogEnabled) {
            enterFunction("modifyRole");
        }
        String roleName = null;
        PreparedStatement statement = null;
        StringBuilder query = new StringBuilder();
        StringBuilder maskQuery = null;
        String sql = null;
        String passwordValue = null;
        String auth_type = null;
        try {
            roleName = Util.getString(roleDetailMap, "roleName");
            passwordValue = Util.getString(roleDetailMap, "PASSWORD_VALUE");
            if (Util.isNotNullOrEmpty(
                    Util.getString(roleDetailMap, "AUTHENTICATION_TYPE"))) {
                auth_type = Util
                        .getString(roleDetailMap, "AUTHENTICATION_TYPE")
                        .toUpperCase();
            }
            if (!Util.isNotNullOrEmpty(roleName)) {
                if (bLogEnabled) {
                    log.debug("No role Name Provided");
                }
                throw new ConnectorException("No role Name Provided");
            }
            // Schema Elements
            getSchema("group");
            query = query.append("ALTER ROLE \"");
            if (roleName.contains("\"")) {
                throw new InvalidRequestException(new Message(Message.Type.Info,
                        "con_oracle_exception_invalid_rolename_error"));
            }
            query = query.append(roleName);
            query = query.append("\"");
            if (Util.isNotNullOrEmpty(auth_type)) {
                switch (auth_type) {
                    case "GLOBAL":
                        query = query.append(" IDENTIFIED GLOBALLY ");
                        break;
                    case "EXTERNAL":
                        query = query.append(" IDENTIFIED EXTERNALLY ");
                        break;
                    case "PASSWORD":
                        if (Util.isAnyNullOrEmpty(passwordValue)) {
                            throw new ConnectorException(
                                    "Password is required when AUTHENTICATION_TYPE is password");
                        }
                        if (passwordValue.contains("\"")) {
                            throw new InvalidRequestException(new Message(Message.Type.Info,
                                    "con_oracle_exception_invalidpassword_error"));
                        }
                        maskQuery = new StringBuilder(query.toString());
                        query = query.append(" IDENTIFIED BY " + "\"" + passwordValue + "\"");
                        maskQuery.append(" IDENTIFIED BY \"********\"");
                        break;
                    // Only ALTER accepts NONE, turning the role back into one with no
                    // authentication.
                    case "NONE":
                        query = query.append(" NOT IDENTIFIED ");
                        break;
                    default:
                        throw new ConnectorException("Invalid AUTHENTICATION_TYPE value");
                }
            }
            sql = query.toString();
            setMaskedSQL(maskQuery != null ? maskQuery.toString() : sql);
            statement = getStatement(connection, sql);
            executeStatement(statement, false);
        } catch (SQLException e) {
            if (bLogEnabled) {
                writeExceptionInLog(e);
            }
            throw new ConnectorException(e);
        } catch (ConnectorException e) {
            if (bLogEnabled) {
                writeExceptionInLog(e);
            }
            throw e;
        } finally {
            closeStatement(statement);
        }
        if (bLogEnabled) {
            exitFunction("modifyRole");

        }
    }

    /**
     * To create user.
     *
     * @param connection
     * @param userDetailMap
     * @param groupList
     * @param sysPrivList
     * @throws ConnectorException
     */
    public void createUser(Connection connection, Map<String, Object> userDetailMap,
            List<String> groupList, List<String> sysPrivList) throws ConnectorException {

        if (bLogEnabled) {
            enterFunction("createUser");

        }

        String userName = null;
        String password = null;
        PreparedStatement statement = null;
        boolean external = false;
        boolean global = false;
        boolean authPass = false;
        String globaluesrName = null;
        String default_tableSpace = null;
        String temp_tableSpace = null;
        String profile = null;
        boolean password_expire = false;
        String quota_sizeDefTableSpace = null;
        String quota_sizeTempTableSpace = null;
        String authType = null;
        boolean userCreated = false;
        // variable to hold query string
        String sqlQuery = null;
        String external_name = null;
        String maskedPasswordString = null;

        try {

            String temp = (String) userDetailMap.get("userName");
            if (!Util.isNullOrEmpty(temp)) {
                userName = temp;
            }
            temp = (String) userDetailMap.get("password");
            if (!Util.isNullOrEmpty(temp)) {
                password = temp;
            }
            if (userDetailMap.get("external") != null) {
                external = (Boolean) userDetailMap.get("external");
            }
            if (userDetailMap.get("global") != null) {
                global = (Boolean) userDetailMap.get("global");
            }

            temp = (String) userDetailMap.get("globaluesrName");
            if (!Util.isNullOrEmpty(temp)) {
                globaluesrName = temp;
            }

            temp = (String) userDetailMap.get("default_tableSpace");
            if (!Util.isNullOrEmpty(temp)) {
                default_tableSpace = temp;
                checkForTableSpace(default_tableSpace, connection);
                // Existence is checked with the raw name before quoting; the quoted form keeps the
                // exact case, so USERS is written as "USERS".
                default_tableSpace = quoteIdentifier(default_tableSpace);
            }

            temp = (String) userDetailMap.get("temp_tableSpace");
            if (!Util.isNullOrEmpty(temp)) {
                temp_tableSpace = temp;
                checkForTableSpace(temp_tableSpace, connection);
                temp_tableSpace = quoteIdentifier(temp_tableSpace);
            }
            temp = (String) userDetailMap.get("profile");
            if (!Util.isNullOrEmpty(temp)) {
                profile = temp;
                checkForProfileExist(profile, connection);
                profile = quoteIdentifier(profile);
            }
            temp = (String) userDetailMap
                    .get("quota_sizeDefTableSpace");
            if (!Util.isNullOrEmpty(temp)) {
                quota_sizeDefTableSpace = temp;
                // The quota value is written into the QUOTA clause without quotes.
                checkQuotaSpaceValue(quota_sizeDefTableSpace);
            }
            temp = (String) userDetailMap.get("quota_sizeTempTableSpace");
            if (!Util.isNullOrEmpty(temp)) {
                quota_sizeTempTableSpace = temp;
            }
            if (userDetailMap.get("password_expire") != null) {
                password_expire = (Boolean) userDetailMap.get("password_expire");
            }
            if (userDetailMap.get("authPass") != null) {
                authPass = (Boolean) userDetailMap.get("authPass");
            }
            if (userDetailMap.get("authType") != null) {
                authType = (String) userDetailMap.get("authType");
            }
            temp = (String) userDetailMap.get(EXTERNAL_NAME);
            if (!Util.isNullOrEmpty(temp)) {
                external_name = temp;
            }
            StringBuffer query = new StringBuffer();
            // throw exception if authentication type is other than
            // PASSWORD,GLOBAL and External
            if (!authType.equalsIgnoreCase("PASSWORD")
                    && !authType.equalsIgnoreCase("GLOBAL")
                    && !authType.equalsIgnoreCase("EXTERNAL")) {
                throw new ConnectorException(
                        "Wrong Authentication Type provided for creation of the account");
            }

            // Without a userName no statement is built and userCreated stays false.
            if (userName != null) {
                if (userName.contains("\"")) {
                    throw new InvalidRequestException(new Message(Message.Type.Info,
                            "con_oracle_exception_invaliduser_error"));
                }
                query.append("CREATE USER \"" + userName + "\"");

                if (external) {
                    query = query.append(" IDENTIFIED EXTERNALLY ");
                    if (!Util.isNullOrEmpty(external_name)) {

                        // External and global names are single-quoted string literals, so they are
                        // escaped instead of rejected like the double-quoted identifiers.
                        query = query.append("AS '" + JDBCUtil.escapeSpecialCharacter(external_name,
                                JDBCUtil.ConnectorType.OracleApplications) + "'");
                    }
                }

                if (global) {
                    query = query.append(" IDENTIFIED GLOBALLY ");
                    if (globaluesrName != null) {
                        query.append("AS '" + JDBCUtil.escapeSpecialCharacter(globaluesrName,
                                JDBCUtil.ConnectorType.OracleApplications) + "'");
                    }
                }
                // The password is used only when authPass is set and the value is non-empty.
                if (authPass && Util.isNotNullOrEmpty(password)) {
                    if (password.contains("\"")) {
                        throw new InvalidRequestException(new Message(Message.Type.Info,
                                "con_oracle_exception_invalidpassword_error"));
                    }
                    query.append(" IDENTIFIED BY " + "\"" + password + "\"");
                }

                if (default_tableSpace != null) {
                    query.append(" DEFAULT TABLESPACE  " + default_tableSpace + " ");
                }

                // A quota is emitted only together with a default tablespace, as it names that
                // tablespace.
                if (quota_sizeDefTableSpace != null && default_tableSpace != null) {
                    query.append(" QUOTA  " + quota_sizeDefTableSpace + " ON  "
                            + default_tableSpace + " ");
                }

                if (temp_tableSpace != null) {
                    query.append(" TEMPORARY TABLESPACE " + temp_tableSpace + " ");
                }

                if (profile != null) {
                    query.append(" PROFILE " + profile + " ");
                }

                if (password_expire) {
                    query.append(" PASSWORD EXPIRE ");
                }

                sqlQuery = query.toString();

                // Set the password to hidden before logging
                if (password != null) {
                    // Every occurrence of the password text is masked, not just the IDENTIFIED BY
                    // clause; user SCOTT with password SCOTT is logged as CREATE USER "********"
                    // IDENTIFIED BY "********".
                    maskedPasswordString = sqlQuery.replace(password, "********");
                    setMaskedSQL(maskedPasswordString);

                    // only the masked query is logged
                    if (bLogEnabled || log.isDebugEnabled()) {
                        log.debug("The query is  " + maskedPasswordString);
                    }
                } else {
                    setMaskedSQL(sqlQuery);
                    if (log.isDebugEnabled()) {
                        log.debug("Procedure is " + sqlQuery);
                    }
                }

                /**
                 * create User Statement Execution
                 */

                connection.setAutoCommit(true);
                statement = getStatement(connection, sqlQuery);
                executeStatement(statement, false);
                // Set only after CREATE USER ran, so the catch below can tell a failure while
                // granting entitlements to an existing user from a failure before the user exists.
                userCreated = true;
                closeStatement(statement);
            }
            /*
             * After user is created, the associated entitlements are added for the user.
             */
            processEntitlementCreateUser(connection, sysPrivList, groupList, userName);

        } catch (ConnectorException e) {
            if (bLogEnabled) {
                writeExceptionInLog(e);
            }
            // Grant failures reach this catch because processEntitlementCreateUser wraps
            // everything in ConnectorException; they are reported as a permission problem, since
            // the account already exists.
            if (userCreated) {
                throw new InsufficientPermissionException(new Message(
                        "con_create_oracle_invalidconfig_exception_role_assignment_error",
                        _currOpType).toString(),
                        "con_create_oracle_invalidconfig_exception_role_assignment_error_suggestion",
                        e);
            } else {
                // The logged query is null when the failure came before masking or no password was
                // given.
                log.error("Query for create user :  " + maskedPasswordString, e);
                throw e;
            }
        } catch (Exception e) {
            log.error("Query for create user :  " + maskedPasswordString, e);
            if (bLogEnabled) {
                writeExceptionInLog(e);
            }
            throw new ConnectorException(e);
        } finally {
            closeStatement(statement);
        }
        if (bLogEnabled) {
            exitFunction("createUser");
        }
    }

    /**
     * Adds the system privileges and roles given for a newly created user, granting admin
     * privileges, privileges with admin option and the rest separately.
     *
     * @param connection
     * @param sysPrivList
     * @param groupList
     * @param userName
     * @throws ConnectorException
     */
    public void processEntitlementCreateUser(Connection connection, List<String> sysPrivList,
            List<String> groupList, String userName) throws ConnectorException {
        if (bLogEnabled) {
            enterFunction("processEntitlementCreateUser");
        }

        String entitlementsToAdd = null;
        String adminPrevilegesToAdd = null;
        String entitlementsToAddWithAdminOption = null;
        String sysprivToadd = null;
        String rolesToAdd = null;

        try {
            if (sysPrivList != null && checkForSysPrivExist(connection, sysPrivList, null)) {
                // This call must come first: it removes SYSDBA and SYSOPER from sysPrivList in
                // place, so the two calls after it never see them.
                adminPrevilegesToAdd = addAdminPrivsNoAdminOptin(sysPrivList);
                entitlementsToAddWithAdminOption = addSysPrivsAdminOption(connection, sysPrivList,
                        userName);
                sysprivToadd = addSysPrivsNoAdminOptin(connection, sysPrivList, userName);
                // entitlementsToAdd is still null here, so it simply takes sysprivToadd.
                if (entitlementsToAdd == null && sysprivToadd != null) {
                    entitlementsToAdd = sysprivToadd;
                }
                // CREATE SESSION is prepended unless already in the list, so the new user can
                // connect; "SELECT ANY TABLE" becomes "CREATE SESSION,SELECT ANY TABLE". indexOf
                // matches substrings, so any entry containing that text counts.
                if (entitlementsToAdd != null && entitlementsToAdd.indexOf("CREATE SESSION") == -1) {
                    entitlementsToAdd = "CREATE SESSION" + "," + entitlementsToAdd;
                } else if (entitlementsToAdd == null) {
                    entitlementsToAdd = "CREATE SESSION";
                }
            }

            // Roles join the same comma list, so one grant without admin option covers plain
            // privileges and roles together.
            if (groupList != null && checkForRoleExist(connection, groupList, null)) {
                rolesToAdd = addRoles(connection, groupList, userName);
                if (rolesToAdd != null) {
                    if (entitlementsToAdd != null) {
                        entitlementsToAdd = entitlementsToAdd + "," + rolesToAdd;
                    } else {
                        entitlementsToAdd = rolesToAdd;
                    }
                }
            }

            if (entitlementsToAdd != null) {
                addEntitlementsWithoutAdminOption(connection, entitlementsToAdd, userName);
            }

            // Grant order is plain privileges and roles, then privileges with admin option, then
            // SYSDBA or SYSOPER on their own.
            if (entitlementsToAddWithAdminOption != null) {
                addEntitlementsWithAdminOption(connection, entitlementsToAddWithAdminOption,
                        userName);
            }
            if (adminPrevilegesToAdd != null) {
                addEntitlementsWithoutAdminOption(connection, adminPrevilegesToAdd, userName);
            }

        } catch (Exception e) {
            if (bLogEnabled) {
                writeExceptionInLog(e);
            }

            // All failures are wrapped in ConnectorException, which createUser relies on to detect
            // grant errors.
            throw new ConnectorException(e);
        }

    }

    /**
     * Finds admin Privileges from the sysprivlist provided by the user and removes them from it.
     *
     * @param sysPrivList
     * @return comma separated admin privileges, or null if there are none
     */
    private String addAdminPrivsNoAdminOptin(List<String> sysPrivList) {
        String sysPrivName = null;
        String finalAdminPriv = null;
        List<String> adminList = new ArrayList<String>();
        // Working on a copy lets entries be removed while sysPrivList is still being walked by
        // index.
        adminList.addAll(sysPrivList);
        Iterator iter = sysPrivList.iterator();
        // iterate sysPrivList and separate AdminPriv
        for (int i = 0; iter.hasNext() && i < sysPrivList.size(); i++) {
            sysPrivName = sysPrivList.get(i);
            // Matching ignores case, but the original spelling is what gets returned and removed.
            if (sysPrivName.equalsIgnoreCase("SYSDBA") || sysPrivName.equalsIgnoreCase("SYSOPER")) {
                // remove drops the first exact match; duplicates are each found by the loop, so
                // ["SYSDBA","SYSDBA"] yields "SYSDBA,SYSDBA" and both are removed.
                adminList.remove(sysPrivName);
                if (finalAdminPriv == null) {
                    finalAdminPriv = sysPrivName;
                } else {
                    finalAdminPriv = finalAdminPriv + "," + sysPrivName;
                }
            }
        }
        // The caller's list is rewritten in place and must be modifiable; ["CREATE
        // TABLE","sysdba","SYSOPER"] returns "sysdba,SYSOPER" and leaves ["CREATE TABLE"]. An
        // empty list returns null unchanged.
        sysPrivList.clear();
        sysPrivList.addAll(adminList);
        return finalAdminPriv;
    }

	private boolean checkQuotaSpaceValue(final String quota)
			throws ConnectorException {

		if (bLogEnabled)
			enterFunction("checkQuotaSpaceValue");

		boolean matched = false;

		// Whole-string match of optional digits then optional letters, so "10M" passes, "10.5M"
		// fails, and an empty string also passes.
		final String regex = "[0-9]*[a-z,A-Z]*";

		// UNLIMITED is accepted in any letter case before the pattern is tried; a null quota skips
		// this and fails on matches().
		if ("UNLIMITED".equalsIgnoreCase(quota)) {
			matched = true;
		} else {
			matched = quota.matches(regex);
			if (matched) {
				if (bLogEnabled)
					exitFunction("checkQuotaSpaceValue");
				return matched;
			} else {
				if (bLogEnabled)
					log.debug(new Message(Message.Type.Info,
							"con_create_oracle_wrong_quota_space_provided_error")
							);

				// A bad quota is reported by throwing, so the method only ever returns true.
				throw new ConnectorException(
						new Message(
								Message.Type.Info,
								"con_create_oracle_wrong_quota_space_provided_error"));
			}

		}

		return matched;
	}

	/**
	 * Returns true when the profile is listed in DBA_PROFILES and throws otherwise.
	 */
	private boolean checkForProfileExist(final String profile,
			final Connection connection) throws ConnectorException,
			ObjectNotFoundException {

		if (bLogEnabled)
			enterFunction("checkForProfileExist");

		PreparedStatement stmnt = null;
		StringBuffer stmt = new StringBuffer();
		ResultSet result = null;
		boolean isExists = false;
		stmt.append("SELECT DISTINCT PROFILE FROM DBA_PROFILES WHERE PROFILE = ?");

		try {

			stmnt = getStatement(connection, stmt.toString());
			stmnt.setString(1, profile);
			result = executeStatement(stmnt, false);

			if (result.next()) {
				isExists = true;
			}
		} catch (Exception e) {

			// When the view cannot be read and permissions are not enforced, the profile is taken
			// as existing.
			return checkPermissionFlagAndExcpetion(e);

		} finally {
			// Runs on the early return from the catch too, so the cursor and statement are always
			// released.
			closeResult(result);
			result = null;
			closeStatement(stmnt);
			stmnt = null;
		}

		if (bLogEnabled)
			exitFunction("checkForProfileExist");

		if (!isExists) {
			throw new ConnectorException(
					new Message(Message.Type.Info,
							"con_create_oracle_wrong_profile_provided_error")
							);
		}

		return isExists;
	}

	/**
	 * Same contract as checkForProfileExist, against DBA_TABLESPACES.
	 */
	private boolean checkForTableSpace(final String tableSpace,
			final Connection connection) throws ConnectorException,
			ObjectNotFoundException {

		if (bLogEnabled)
			enterFunction("checkForTableSpace");

		PreparedStatement stmnt = null;
		StringBuffer stmt = new StringBuffer();
		ResultSet result = null;
		boolean isExists = false;
		stmt.append("SELECT TABLESPACE_NAME FROM DBA_TABLESPACES WHERE TABLESPACE_NAME = ?");

		try {

			stmnt = getStatement(connection, stmt.toString());
			stmnt.setString(1, tableSpace);
			result = executeStatement(stmnt, false);

			if (result.next()) {
				isExists = true;
			}

		} catch (Exception e) {

			return checkPermissionFlagAndExcpetion(e);

		} finally {
			closeResult(result);
			result = null;
			closeStatement(stmnt);
			stmnt = null;
		}

		if (bLogEnabled)
			exitFunction("checkForTableSpace");

		if (!isExists) {
			throw new ConnectorException(
					new Message(Message.Type.Info,
							"con_create_oracle_wrong_table_space_provided_error")
							);
		}

		return isExists;
	}

	// A missing-table error is tolerated (and remembered) only when required
	// permissions are not enforced; any other failure is rethrown.
	private boolean checkPermissionFlagAndExcpetion(Exception e)
			throws ConnectorException {

		boolean permissionFlag = getBooleanAttribute(ENFORCE_REQUIRED_PERMISSION);
		if (e.getMessage().toString().contains(ORA_TABLE_NOTEXIST)
				&& !permissionFlag) {

			log.error(new Message(Message.Type.Info,
					"con_create_oracle_tablespace_profiles_permission_error".toString())
					);
			// Records the message key so the suppressed lookup failure can still be noticed later.
			suppressPermissionError = "con_create_oracle_tablespace_profiles_permission_error"
					.toString();

			return true;
		} else {
			throw new ConnectorException(e);

		}
	}

    /**
     * One descriptor per join point. Each stays null until ajc$preClinit has run, because that
     * method is the only code shown that assigns them. The numeric suffix is only a name and does
     * not follow the order of the assignments below, so find a descriptor by its suffix, not by
     * its position.
     */
    private static JoinPoint.StaticPart ajc$tjp_0, ajc$tjp_1, ajc$tjp_2, ajc$tjp_3, ajc$tjp_4, ajc$tjp_5,
            ajc$tjp_6, ajc$tjp_7, ajc$tjp_8, ajc$tjp_9, ajc$tjp_10, ajc$tjp_11, ajc$tjp_12, ajc$tjp_13,
            ajc$tjp_14, ajc$tjp_15, ajc$tjp_16, ajc$tjp_17, ajc$tjp_18, ajc$tjp_19, ajc$tjp_20, ajc$tjp_21,
            ajc$tjp_22, ajc$tjp_23, ajc$tjp_24, ajc$tjp_25, ajc$tjp_26, ajc$tjp_27, ajc$tjp_28, ajc$tjp_29,
            ajc$tjp_30, ajc$tjp_31, ajc$tjp_32, ajc$tjp_33, ajc$tjp_34, ajc$tjp_35, ajc$tjp_36, ajc$tjp_37,
            ajc$tjp_38, ajc$tjp_39, ajc$tjp_40, ajc$tjp_41,
            ajc$tjp_42, ajc$tjp_43, ajc$tjp_44, ajc$tjp_45, ajc$tjp_46, ajc$tjp_47, ajc$tjp_48, ajc$tjp_49,
            ajc$tjp_50, ajc$tjp_51, ajc$tjp_52, ajc$tjp_53, ajc$tjp_54, ajc$tjp_55, ajc$tjp_56, ajc$tjp_57,
            ajc$tjp_58, ajc$tjp_59, ajc$tjp_60, ajc$tjp_61, ajc$tjp_62, ajc$tjp_63, ajc$tjp_64, ajc$tjp_65,
            ajc$tjp_66, ajc$tjp_67, ajc$tjp_68, ajc$tjp_69, ajc$tjp_70, ajc$tjp_71, ajc$tjp_72, ajc$tjp_73,
            ajc$tjp_74, ajc$tjp_75, ajc$tjp_76, ajc$tjp_77, ajc$tjp_78, ajc$tjp_79, ajc$tjp_80, ajc$tjp_81,
            ajc$tjp_82, ajc$tjp_83, ajc$tjp_84, ajc$tjp_85, ajc$tjp_86;

    /**
     * Builds every descriptor once through a single Factory, so all of them share one source file
     * name and one declaring class. The assignments do not depend on each other, so their order
     * carries no meaning and they may be rearranged without changing any descriptor. These strings
     * are plain data: nothing here compares them with the real methods. Renaming a method or
     * changing its parameters leaves the matching descriptor describing the old signature until it
     * is edited by hand.
     */
    private static void ajc$preClinit() {
        // The file name given here is the source file every descriptor reports. The class given is
        // the one whose loader resolves the type names written in the strings below.
        Factory factory = new Factory("OracleDBConnector.java", OracleDBConnector.class);
        // Arguments to makeMethodSig, in order: modifier flags as a hexadecimal string, method
        // name, declaring type, parameter types, parameter names, declared exception types, return
        // type. Lists are joined with ':' and an empty string means none. The int passed last to
        // makeSJP is the line this join point reports as its source location. Here "2" is the
        // private bit (0x2) of java.lang.reflect.Modifier.
        ajc$tjp_17 = factory
                .makeSJP(
                        "method-execution",
                        factory.makeMethodSig("2",
                                "buildObject",
                                "branobex.connector.OracleDBConnector",
                                "java.sql.Connection:branobex.object.Schema:java.sql.ResultSet:java.util.Map",
                                "connection:schema:result:options",
                                "java.sql.SQLException:branobex.connector.ConnectorException:branobex.connector.OracleDBConnector$customOracleException:branobex.tools.GeneralException",
                                "branobex.object.ResourceObject"), 747);

        ajc$tjp_18 = factory
                .makeSJP(
                        "method-execution",
                        factory.makeMethodSig("2",
                                "addSystemPermission",
                                "branobex.connector.OracleDBConnector",
                                "java.sql.Connection:branobex.object.ResourceObject",
                                "connection:object",
                                "branobex.connector.ConnectorException:java.sql.SQLException",
                                "void"), 842);

        ajc$tjp_19 = factory.makeSJP(
                "method-execution",
                factory.makeMethodSig("4", "buildAttributes",
                        "branobex.connector.OracleDBConnector",
                        "branobex.object.Schema:java.sql.ResultSet:java.util.Map:java.sql.Connection",
                        "schema:result:ops:connection",
                        "java.sql.SQLException:branobex.connector.ConnectorException",
                        "branobex.object.Attributes"), 863);

        // "0" sets no modifier bits, which means package-private access in Java.
        ajc$tjp_20 = factory.makeSJP("method-execution", factory.makeMethodSig("0", "addObjectRoles",
                "branobex.connector.OracleDBConnector",
                "java.sql.Connection:branobex.object.ResourceObject",
                "connection:object", "java.sql.SQLException:branobex.connector.ConnectorException",
                "void"), 966);

        ajc$tjp_21 = factory.makeSJP("method-execution", factory.makeMethodSig("0", "addDirectPermissions",
                "branobex.connector.OracleDBConnector",
                "java.sql.Connection:branobex.object.ResourceObject", "connection:object",
                "java.sql.SQLException:branobex.connector.ConnectorException",
                "void"), 1003);

        ajc$tjp_22 = factory.makeSJP("method-execution", factory.makeMethodSig("2", "addDirectPrivileges",
                "branobex.connector.OracleDBConnector",
                "java.sql.Connection:branobex.object.ResourceObject",
                "connection:object", "branobex.connector.ConnectorException",
                "void"), 1020);

        ajc$tjp_23 = factory.makeSJP("method-execution", factory.makeMethodSig("2", "validateRightsBeforeRevoke",
                "branobex.connector.OracleDBConnector",
                "java.sql.Connection:java.lang.String:java.lang.String:java.lang.String",
                "connection:targets:rights:entity",
                "branobex.connector.ConnectorException", "boolean"), 1072);

        ajc$tjp_24 = factory
                .makeSJP(
                        "method-execution",
                        factory.makeMethodSig("0",
                                "addDirectPermissionsOnColumns",
                                "branobex.connector.OracleDBConnector",
                                "java.sql.Connection:branobex.object.ResourceObject",
                                "connection:object",
                                "java.sql.SQLException",
                                "void"), 1104);

        // addSystemPrivileges and addAdminPrivileges below have the same parameter types and names
        // and differ only in method name and line. When copying one entry to make another, change
        // the name string too.
        ajc$tjp_25 = factory
                .makeSJP(
                        "method-execution",
                        factory.makeMethodSig("1",
                                "addSystemPrivileges",
                                "branobex.connector.OracleDBConnector",
                                "java.sql.Connection:branobex.object.ResourceObject:java.util.List",
                                "connection:object:systemPrivilegeslist",
                                "java.sql.SQLException:branobex.connector.ConnectorException",
                                "void"), 1146);

        ajc$tjp_26 = factory
                .makeSJP(
                        "method-execution",
                        factory.makeMethodSig("1",
                                "addAdminPrivileges",
                                "branobex.connector.OracleDBConnector",
                                "java.sql.Connection:branobex.object.ResourceObject:java.util.List",
                                "connection:object:systemPrivilegeslist",
                                "java.sql.SQLException:branobex.connector.ConnectorException",
                                "void"), 1184);

        // Only java.sql.SQLException is declared here. Each descriptor lists its own method's
        // exceptions, not a set shared by the connector.
        ajc$tjp_27 = factory.makeSJP(
                "method-execution",
                factory.makeMethodSig("2", "populateAdminprivileges",
                        "branobex.connector.OracleDBConnector", "java.sql.ResultSet:java.util.List",
                        "result:rightList", "java.sql.SQLException", "void"), 1227);

        // Parameter names are reported exactly as written, including the underscore in config_url.
        // They are not derived from the types.
        ajc$tjp_28 = factory.makeSJP("method-execution", factory
                .makeMethodSig("2", "parseJdbcUrl", "branobex.connector.OracleDBConnector", "java.lang.String",
                        "config_url", "", "java.lang.String"), 1244);

        ajc$tjp_29 = factory.makeSJP(
                "method-execution",
                factory.makeMethodSig("2", "buildColumnNames",
                        "branobex.connector.OracleDBConnector",
                        "branobex.object.Schema:java.util.Map:java.sql.Connection",
                        "schema:options:connection", "branobex.connector.ConnectorException",
                        "java.lang.String"), 1283);

        ajc$tjp_30 = factory.makeSJP("method-execution", factory.makeMethodSig("2", "getColumnNameFromTable",
                "branobex.connector.OracleDBConnector",
                "java.sql.Connection:java.sql.PreparedStatement:java.lang.String:java.util.List",
                "connection:statement:tableName:schemAttrNames",
                "java.sql.SQLException:branobex.connector.ConnectorException",
                "java.util.List"), 1360);

        ajc$tjp_31 = factory.makeSJP("method-execution", factory.makeMethodSig("2", "fetchObjectSQL",
                "branobex.connector.OracleDBConnector",
                "branobex.object.Schema:java.lang.String:java.util.Map:java.sql.Connection",
                "schema:identity:ops:connection", "branobex.connector.ConnectorException",
                "java.lang.String"), 1386);

        // These three SQL builders declare no exceptions, so the exception string between the
        // parameter names and the return type is empty.
        ajc$tjp_32 = factory.makeSJP("method-execution",
                factory.makeMethodSig("2", "getObjectPrivilegesSQL", "branobex.connector.OracleDBConnector",
                        "branobex.object.ResourceObject", "object", "",
                        "java.lang.String"), 1436);

        ajc$tjp_33 = factory.makeSJP("method-execution",
                factory.makeMethodSig("2", "getColumnPrivilegesSQL", "branobex.connector.OracleDBConnector",
                        "branobex.object.ResourceObject", "object", "",
                        "java.lang.String"), 1475);

        ajc$tjp_34 = factory.makeSJP("method-execution",
                factory.makeMethodSig("2", "getSystemPrivilegesSQL", "branobex.connector.OracleDBConnector",
                        "branobex.object.ResourceObject", "object", "",
                        "java.lang.String"), 1528);

        ajc$tjp_35 = factory.makeSJP("method-execution", factory.makeMethodSig("1", "ObjectWithDoubleQuotes",
                "branobex.connector.OracleDBConnector", "java.lang.String", "name", "",
                "java.lang.String"), 1555);

        ajc$tjp_36 = factory.makeSJP("method-execution", factory.makeMethodSig("1", "ObjectWithAposTrophie",
                "branobex.connector.OracleDBConnector", "java.lang.String", "name", "",
                "java.lang.String"), 1564);

        // enterFunction and exitFunction below share one parameter type and name, so their
        // descriptors differ only in method name and line.
        ajc$tjp_37 = factory.makeSJP("method-execution", factory.makeMethodSig("1", "enterFunction",
                "branobex.connector.OracleDBConnector", "java.lang.String", "functionName", "",
                "void"), 1579);

        ajc$tjp_38 = factory.makeSJP("method-execution",
                factory.makeMethodSig("1", "exitFunction", "branobex.connector.OracleDBConnector",
                        "java.lang.String", "functionName",
                        "", "void"), 1583);

        ajc$tjp_39 = factory.makeSJP("method-execution",
                factory.makeMethodSig("1", "writeExceptionInLog",
                        "branobex.connector.OracleDBConnector", "java.lang.Throwable", "e", "",
                        "void"), 1587);

        ajc$tjp_40 = factory.makeSJP("method-execution",
                factory.makeMethodSig("2", "rolesSQL", "branobex.connector.OracleDBConnector",
                        "branobex.object.ResourceObject", "object", "",
                        "java.lang.String"), 1598);

        ajc$tjp_41 = factory
                .makeSJP(
                        "method-execution",
                        factory.makeMethodSig("2",
                                "iterateObjectsSQL",
                                "branobex.connector.OracleDBConnector",
                                "branobex.object.Schema:branobex.object.Filter:java.util.Map:java.sql.Connection",
                                "schema:filter:ops:connection",
                                "branobex.connector.ConnectorException",
                                "java.lang.String"), 1620);

        ajc$tjp_42 = factory.makeSJP("method-execution", factory.makeMethodSig("2", "getObjectName",
                "branobex.connector.OracleDBConnector", "branobex.object.ResourceObject", "object", "",
                "java.lang.String"), 1662);

        ajc$tjp_43 = factory.makeSJP("method-execution",
                factory.makeMethodSig("2", "mapToPermList", "branobex.connector.OracleDBConnector",
                        "java.util.Map", "pMap", "",
                        "java.util.List"), 1669);

        // provision is public ("1") and declares a single exception, ConnectorException.
        ajc$tjp_44 = factory.makeSJP("method-execution", factory.makeMethodSig(
                "1",
                "provision",
                "branobex.connector.OracleDBConnector",
                "branobex.object.ProvisioningPlan",
                "plan",
                "branobex.connector.ConnectorException",
                "branobex.object.ProvisioningResult"), 1697);

        // ProvisioningPlan$AbstractRequest is written with '$' because it is nested in
        // ProvisioningPlan. The same applies to AccountRequest and PermissionRequest below.
        ajc$tjp_45 = factory.makeSJP("method-execution", factory.makeMethodSig(
                "2",
                "handleObjectRequest",
                "branobex.connector.OracleDBConnector",
                "branobex.object.ProvisioningPlan$AbstractRequest",
                "objectReq",
                "branobex.connector.ConnectorException",
                "void"), 1809);

        // The exception list names both ConnectorException and ObjectNotFoundException, separated
        // by ':'.
        ajc$tjp_46 = factory
                .makeSJP(
                        "method-execution",
                        factory.makeMethodSig("2",
                                "checkForNativeIdentityExist",
                                "branobex.connector.OracleDBConnector",
                                "java.lang.String:boolean",
                                "nativeIdentity:isAccount",
                                "branobex.connector.ConnectorException:branobex.connector.ObjectNotFoundException",
                                "boolean"), 1890);

        ajc$tjp_47 = factory.makeSJP("method-execution", factory.makeMethodSig(
                "1",
                "delete",
                "branobex.connector.OracleDBConnector",
                "branobex.object.ProvisioningPlan$AbstractRequest:boolean",
                "object:isAccount",
                "branobex.connector.ConnectorException:branobex.connector.ObjectNotFoundException",
                "void"), 1940);

        ajc$tjp_48 = factory
                .makeSJP(
                        "method-execution",
                        factory.makeMethodSig("1",
                                "enableDisableAccount",
                                "branobex.connector.OracleDBConnector",
                                "java.sql.Connection:branobex.object.ProvisioningPlan$AccountRequest:boolean",
                                "connection:account:isEnable",
                                "branobex.connector.ConnectorException",
                                "void"), 1984);

        ajc$tjp_49 = factory.makeSJP(
                "method-execution",
                factory.makeMethodSig("1", "enable",
                        "branobex.connector.OracleDBConnector",
                        "branobex.object.ProvisioningPlan$AccountRequest:boolean",
                        "account:isAccount",
                        "branobex.connector.ConnectorException:branobex.connector.ObjectNotFoundException",
                        "void"), 2033);

        ajc$tjp_50 = factory.makeSJP(
                "method-execution",
                factory.makeMethodSig("1", "disable",
                        "branobex.connector.OracleDBConnector",
                        "branobex.object.ProvisioningPlan$AccountRequest:boolean",
                        "account:isAccount",
                        "branobex.connector.ConnectorException:branobex.connector.ObjectNotFoundException",
                        "void"), 2062);

        ajc$tjp_51 = factory.makeSJP(
                "method-execution",
                factory.makeMethodSig("1", "modify",
                        "branobex.connector.OracleDBConnector",
                        "branobex.object.ProvisioningPlan$AbstractRequest:boolean",
                        "objectReq:isAccount",
                        "branobex.connector.ConnectorException",
                        "void"), 2081);

        ajc$tjp_52 = factory.makeSJP("method-execution",
                factory.makeMethodSig("1", "modifyPermissions", "branobex.connector.OracleDBConnector",
                        "java.sql.Connection:branobex.object.ProvisioningPlan$PermissionRequest:java.lang.String",
                        "connection:permElement:objectName", "branobex.connector.ConnectorException",
                        "void"), 2140);

        ajc$tjp_53 = factory.makeSJP(
                "method-execution",
                factory.makeMethodSig("1", "removePermission",
                        "branobex.connector.OracleDBConnector",
                        "java.sql.Connection:java.lang.String:java.lang.Object:java.lang.String",
                        "connection:targetName:objAttrValue:objectName",
                        "branobex.connector.ConnectorException",
                        "void"), 2174);

        // "[Ljava.lang.String;" is the Class.getName form of a String array return type.
        ajc$tjp_54 = factory.makeSJP("method-execution",
                factory.makeMethodSig("1", "getTargetFromName", "branobex.connector.OracleDBConnector",
                        "java.lang.String", "objAttrName", "",
                        "[Ljava.lang.String;"), 2221);

        ajc$tjp_55 = factory
                .makeSJP(
                        "method-execution",
                        factory.makeMethodSig("1",
                                "handleAttributeRequestGroup",
                                "branobex.connector.OracleDBConnector",
                                "java.sql.Connection:java.util.ListIterator:java.lang.String:boolean",
                                "connection:itrProvList:objectName:isAdd",
                                "branobex.connector.ConnectorException",
                                "void"), 2234);

        ajc$tjp_56 = factory.makeSJP("method-execution", factory.makeMethodSig("1", "removeRolesGroup",
                "branobex.connector.OracleDBConnector",
                "java.sql.Connection:java.lang.String:java.lang.String",
                "connection:right:role",
                "branobex.connector.ConnectorException",
                "void"), 2476);

        ajc$tjp_57 = factory.makeSJP("method-execution", factory.makeMethodSig("2",
                "removeGroupPermission", "branobex.connector.OracleDBConnector",
                "java.sql.Connection:java.lang.String:java.lang.String", "con:TargetName:role",
                "branobex.connector.ConnectorException",
                "void"), 2529);

        ajc$tjp_58 = factory.makeSJP("method-execution", factory.makeMethodSig("1",
                "addRoleToGroupInCreate",
                "branobex.connector.OracleDBConnector",
                "java.sql.Connection:java.util.List:java.util.List:java.lang.String",
                "connection:roleListProvisioning:sysPrivListProvisioning:objectName",
                "branobex.connector.ConnectorException", "void"), 2570);

        ajc$tjp_59 = factory
                .makeSJP(
                        "method-execution",
                        factory.makeMethodSig("1",
                                "handleAttributeRequestAccount",
                                "branobex.connector.OracleDBConnector",
                                "java.sql.Connection:java.util.ListIterator:java.lang.String:boolean",
                                "connection:itrProvList:objectName:isAdd",
                                "branobex.connector.ConnectorException",
                                "void"), 2645);

        // Four java.util.List parameters are paired with four names by position. Keep the two
        // lists in the same order.
        ajc$tjp_60 = factory
                .makeSJP(
                        "method-execution",
                        factory.makeMethodSig(
                                "1",
                                "modifyUserEntitlemnet",
                                "branobex.connector.OracleDBConnector",
                                "java.sql.Connection:java.util.List:java.util.List:java.util.List:java.util.List:java.lang.String",
                                "connection:roleListProvisioningToAdd:roleListProvisioningToRemove:sysPrivListProvisioningtoRemove:sysPrivListProvisioningtoAdd:objectName",
                                "branobex.connector.ConnectorException", "void"), 2839);

        ajc$tjp_61 = factory.makeSJP("method-execution", factory.makeMethodSig(
                "1",
                "removeEntitlements", "branobex.connector.OracleDBConnector",
                "java.sql.Connection:java.lang.String:java.lang.String",
                "connection:entitlementsToRemove:objectName",
                "branobex.connector.ConnectorException",
                "void"), 2907);

        ajc$tjp_62 = factory.makeSJP("method-execution", factory.makeMethodSig(
                "1",
                "addEntitlementsWithAdminOption", "branobex.connector.OracleDBConnector",
                "java.sql.Connection:java.lang.String:java.lang.String",
                "connection:entitlementsToAdd:objectName",
                "branobex.connector.ConnectorException",
                "void"), 2945);

        ajc$tjp_63 = factory.makeSJP("method-execution", factory.makeMethodSig(
                "1",
                "addEntitlementsWithoutAdminOption", "branobex.connector.OracleDBConnector",
                "java.sql.Connection:java.lang.String:java.lang.String",
                "connection:entitlementsToAdd:objectName",
                "branobex.connector.ConnectorException", "void"), 2976);

        // Thirteen parameter types and thirteen names, paired by position. Adding or removing an
        // entry in one list without the other shifts every later name onto the wrong type. Five of
        // these parameters share the nested type ProvisioningPlan$Operation.
        ajc$tjp_64 = factory
                .makeSJP(
                        "method-execution",
                        factory.makeMethodSig(
                                "1",
                                "modifyUser",
                                "branobex.connector.OracleDBConnector",
                                "java.sql.Connection:java.lang.String:branobex.object.ProvisioningPlan$Operation:java.lang.String:branobex.object.ProvisioningPlan$Operation:java.lang.String:branobex.object.ProvisioningPlan$Operation:java.lang.String:branobex.object.ProvisioningPlan$Operation:java.lang.String:branobex.object.ProvisioningPlan$Operation:java.lang.String:java.lang.String",
                                "connection:password:passwordOp:profile:profileOp:defTableSpace:defTableSpaceOp:tempTableSpace:tempTableSpaceOp:authType:authTypeOp:objectName:quota_sizeDefTableSpace",
                                "branobex.connector.ConnectorException", "void"), 3008);

        ajc$tjp_65 = factory.makeSJP("method-execution", factory.makeMethodSig(
                "1",
                "fetchDefaultTablespaceValue", "branobex.connector.OracleDBConnector",
                "java.sql.Connection:java.lang.String", "connection:username",
                "branobex.connector.ConnectorException", "java.lang.String"), 3114);

        ajc$tjp_66 = factory
                .makeSJP(
                        "method-execution",
                        factory.makeMethodSig("1",
                                "checkForSysPrivExist",
                                "branobex.connector.OracleDBConnector",
                                "java.sql.Connection:java.util.List:java.lang.String",
                                "connection:SysPrivListProvisioning:roleName",
                                "branobex.connector.ConnectorException",
                                "boolean"), 3143);

        ajc$tjp_67 = factory.makeSJP(
                "method-execution",
                factory.makeMethodSig("1", "addSysPrivsAdminOption",
                        "branobex.connector.OracleDBConnector",
                        "java.sql.Connection:java.util.List:java.lang.String",
                        "connection:sysPrivList:objectName",
                        "branobex.connector.ConnectorException", "java.lang.String"), 3206);

        ajc$tjp_68 = factory.makeSJP(
                "method-execution",
                factory.makeMethodSig("1", "addSysPrivsNoAdminOptin",
                        "branobex.connector.OracleDBConnector",
                        "java.sql.Connection:java.util.List:java.lang.String",
                        "connection:sysPrivList:objectName",
                        "branobex.connector.ConnectorException", "java.lang.String"), 3246);

        // No declared exceptions, so this exception string is empty, unlike the neighbouring
        // methods.
        ajc$tjp_69 = factory.makeSJP("method-execution",
                factory.makeMethodSig("1", "populateSysPrivList", "branobex.connector.OracleDBConnector",
                        "java.sql.Connection:java.util.List:java.lang.String",
                        "connection:sysPrivList:objName", "", "java.util.List"), 3285);

        ajc$tjp_70 = factory.makeSJP("method-execution", factory.makeMethodSig(
                "1",
                "removeSysprivs", "branobex.connector.OracleDBConnector",
                "java.sql.Connection:java.util.List:java.lang.String",
                "connection:sysPrivList:objectName",
                "branobex.connector.ConnectorException", "java.lang.String"), 3322);

        ajc$tjp_71 = factory.makeSJP("method-execution", factory.makeMethodSig(
                "1", "checkForRoleExist",
                "branobex.connector.OracleDBConnector",
                "java.sql.Connection:java.util.List:java.lang.String",
                "connection:roleList:objName", "branobex.connector.ConnectorException",
                "boolean"), 3351);

        // The source line sits on its own line here. It is still the last argument to makeSJP,
        // while makeMethodSig ends with the return type.
        ajc$tjp_72 = factory.makeSJP("method-execution",
                factory.makeMethodSig("1", "addRoles",
                        "branobex.connector.OracleDBConnector",
                        "java.sql.Connection:java.util.List:java.lang.String",
                        "connection:roleList:objectName",
                        "branobex.connector.ConnectorException",
                        "java.lang.String"),
                3409);

        ajc$tjp_73 = factory.makeSJP("method-execution",
                factory.makeMethodSig("1", "removeRoles",
                        "branobex.connector.OracleDBConnector",
                        "java.sql.Connection:java.util.List:java.lang.String",
                        "connection:roleList:objectName",
                        "branobex.connector.ConnectorException",
                        "java.lang.String"),
                3431);

        // Names are kept as written, so this descriptor uses roleName where populateSysPrivList
        // above uses objName.
        ajc$tjp_74 = factory.makeSJP("method-execution", factory.makeMethodSig("1",
                "populateRoleList", "branobex.connector.OracleDBConnector",
                "java.sql.Connection:java.util.List:java.lang.String", "connection:roleList:roleName",
                "", "java.util.List"), 3453);

        ajc$tjp_75 = factory.makeSJP("method-execution",
                factory.makeMethodSig("1", "authenticate",
                        "branobex.connector.OracleDBConnector", "java.lang.String:java.lang.String",
                        "userName:password",
                        "branobex.connector.ConnectorException:branobex.connector.ObjectNotFoundException:branobex.connector.SchemaNotDefinedException:branobex.connector.ExpiredPasswordException:branobex.connector.AuthenticationFailedException",
                        "branobex.object.ResourceObject"), 3491);

        ajc$tjp_76 = factory.makeSJP(
                "method-execution",
                factory.makeMethodSig("1", "create",
                        "branobex.connector.OracleDBConnector",
                        "branobex.object.ProvisioningPlan$AbstractRequest:boolean",
                        "objectReq:isAccount",
                        "branobex.connector.ConnectorException",
                        "void"), 3592);

        ajc$tjp_77 = factory.makeSJP("method-execution", factory.makeMethodSig("1",
                "createRole", "branobex.connector.OracleDBConnector",
                "java.sql.Connection:java.util.Map:java.util.ListIterator",
                "connection:roleDetailMap:itrProvList",
                "branobex.connector.ConnectorException:branobex.tools.GeneralException",
                "void"), 3628);

        ajc$tjp_78 = factory.makeSJP("method-execution",
                factory.makeMethodSig("1", "modifyRole", "branobex.connector.OracleDBConnector",
                        "java.sql.Connection:java.util.Map", "connection:roleDetailMap",
                        "branobex.connector.ConnectorException:branobex.tools.GeneralException",
                        "void"), 3735);

        ajc$tjp_79 = factory.makeSJP("method-execution", factory.makeMethodSig(
                "1",
                "createUser",
                "branobex.connector.OracleDBConnector",
                "java.sql.Connection:java.util.Map:java.util.List:java.util.List",
                "connection:userDetailMap:groupList:sysPrivList",
                "branobex.connector.ConnectorException", "void"), 3808);

        ajc$tjp_80 = factory
                .makeSJP(
                        "method-execution",
                        factory.makeMethodSig("1",
                                "processEntitlementCreateUser",
                                "branobex.connector.OracleDBConnector",
                                "java.sql.Connection:java.util.List:java.util.List:java.lang.String",
                                "connection:sysPrivList:groupList:userName",
                                "branobex.connector.ConnectorException",
                                "void"), 4033);

        ajc$tjp_81 = factory
                .makeSJP(
                        "method-execution",
                        factory.makeMethodSig("2", "addAdminPrivsNoAdminOptin",
                                "branobex.connector.OracleDBConnector", "java.util.List", "sysPrivList",
                                "",
                                "java.lang.String"),
                        4093);

        ajc$tjp_82 = factory.makeSJP("method-execution",
                factory.makeMethodSig("2", "checkQuotaSpaceValue",
                        "branobex.connector.OracleDBConnector", "java.lang.String", "quota",
                        "branobex.connector.ConnectorException", "boolean"), 4300);

        ajc$tjp_83 = factory.makeSJP(
                "method-execution",
                factory.makeMethodSig("2", "checkForProfileExist",
                        "branobex.connector.OracleDBConnector", "java.lang.String:java.sql.Connection",
                        "profile:connection",
                        "branobex.connector.ConnectorException:branobex.connector.ObjectNotFoundException",
                        "boolean"), 4330);

        ajc$tjp_84 = factory.makeSJP("method-execution", factory.makeMethodSig("2",
                "checkForTableSpace",
                "branobex.connector.OracleDBConnector",
                "java.lang.String:java.sql.Connection", "tableSpace:connection",
                "branobex.connector.ConnectorException:branobex.connector.ObjectNotFoundException",
                "boolean"), 4372);

        ajc$tjp_85 = factory.makeSJP("method-execution",
                factory.makeMethodSig("2", "checkPermissionFlagAndExcpetion",
                        "branobex.connector.OracleDBConnector", "java.lang.Exception", "e",
                        "branobex.connector.ConnectorException", "boolean"), 4412);

        ajc$tjp_86 = factory
                .makeSJP(
                        "method-execution",
                        factory.makeMethodSig("1008",
                                "$SWITCH_TABLE$branobex$object$ProvisioningPlan$ObjectOperation",
                                "branobex.connector.OracleDBConnector", "", "", "",
                                "[I"), 56);

        ajc$tjp_9 = factory
                .makeSJP(
                        "method-execution",
                        factory.makeMethodSig("2",
                                "doConnection",
                                "branobex.connector.OracleDBConnector",
                                "branobex.object.Schema",
                                "schema",
                                "branobex.connector.ConnectorException",
                                "java.sql.Connection"), 410);

        ajc$tjp_10 = factory
                .makeSJP(
                        "method-execution",
                        factory.makeMethodSig("4",
                                "getConnection",
                                "branobex.connector.OracleDBConnector",
                                "branobex.object.Schema:java.util.Map",
                                "schema:options",
                                "branobex.connector.ConnectorException",
                                "java.sql.Connection"), 448);

        // "4" is the protected bit (0x4). The same value marks getConnection and buildAttributes.
        ajc$tjp_11 = factory.makeSJP("method-execution",
                factory.makeMethodSig("4", "getStatementSt", "branobex.connector.OracleDBConnector",
                        "java.sql.Connection:java.lang.String", "connection:sql",
                        "java.sql.SQLException", "java.sql.Statement"), 509);

        // The return type is the nested JDBCConnector$JDBCObjectIterator, but the declaring type
        // stays OracleDBConnector. The declaring type names the class that declares the method,
        // not the class that declares its return type.
        ajc$tjp_12 = factory.makeSJP("method-execution", factory.makeMethodSig("1",
                "iterateObjects", "branobex.connector.OracleDBConnector",
                "java.lang.String:branobex.object.Filter:java.util.Map",
                "objectType:filter:options",
                "branobex.connector.ConnectorException",
                "branobex.connector.JDBCConnector$JDBCObjectIterator"), 548);

        // With no parameters, both the type list and the name list are empty strings. Keep the two
        // lists the same length, since they pair up by position.
        ajc$tjp_13 = factory.makeSJP("method-execution",
                factory.makeMethodSig("1", "getDefaultSchemas",
                        "branobex.connector.OracleDBConnector", "", "",
                        "", "java.util.List"), 618);

        ajc$tjp_14 = factory.makeSJP("method-execution",
                factory.makeMethodSig("1", "getDefaultAttributes",
                        "branobex.connector.OracleDBConnector", "", "",
                        "", "java.util.List"), 667);

        ajc$tjp_15 = factory.makeSJP("method-execution",
                factory.makeMethodSig("1", "getSupportedFeatures",
                        "branobex.connector.OracleDBConnector", "", "",
                        "", "java.util.List"), 684);

        ajc$tjp_16 = factory.makeSJP("method-execution", factory.makeMethodSig("1",
                "getCustomConfigParameter", "branobex.connector.OracleDBConnector", "", "",
                "branobex.connector.ConnectorException", "void"), 700);

        ajc$tjp_6 = factory.makeSJP("method-execution", factory.makeMethodSig("2",
                "getOracleVersion", "branobex.connector.OracleDBConnector", "java.sql.Connection",
                "connection", "branobex.connector.ConnectorException", "void"), 326);

        ajc$tjp_7 = factory.makeSJP("method-execution",
                factory.makeMethodSig("2", "checkIfColumnPresent", "branobex.connector.OracleDBConnector",
                        "java.sql.Connection:java.lang.String:java.lang.String", "connection:columnName:tableName",
                        "branobex.connector.ConnectorException", "boolean"), 357);

        // Two declared exceptions, joined by ':'. The source line that follows belongs to makeSJP.
        ajc$tjp_8 = factory.makeSJP("method-execution",
                factory.makeMethodSig("1", "testConfiguration", "branobex.connector.OracleDBConnector",
                        "", "",
                        "branobex.connector.ConnectionFailedException:branobex.connector.ConnectorException", "void"),
                378);

        // An initializer signature takes only the modifiers and the declaring type. "8" is the
        // static bit (0x8).
        ajc$tjp_0 = factory.makeSJP("staticinitialization",
                factory.makeInitializerSig("8", "branobex.connector.OracleDBConnector"), 58);

        // A constructor signature has no name and no return type. Its arguments are the modifiers,
        // the declaring type, the parameter types, the parameter names and the exceptions. "1" is
        // the public bit (0x1), and the empty last string means no declared exceptions.
        ajc$tjp_1 = factory.makeSJP("constructor-execution",
                factory.makeConstructorSig("1", "branobex.connector.OracleDBConnector",
                        "branobex.object.Application", "application",
                        ""), 169);

        ajc$tjp_2 = factory.makeSJP("method-execution",
                factory.makeMethodSig("1", "getConnectorType",
                        "branobex.connector.OracleDBConnector", "", "",
                        "", "java.lang.String"), 176);

        // Four declared exception types, all fully qualified and joined by ':'.
        ajc$tjp_3 = factory.makeSJP("method-execution", factory.makeMethodSig("1",
                "getObject", "branobex.connector.OracleDBConnector",
                "java.lang.String:java.lang.String:java.util.Map", "objectType:identity:options",
                "branobex.connector.SchemaNotDefinedException:branobex.connector.ObjectNotFoundException:branobex.connector.ConnectionFailedException:branobex.connector.ConnectorException",
                "branobex.object.ResourceObject"), 180);

        ajc$tjp_4 = factory.makeSJP("method-execution",
                factory.makeMethodSig("1", "discoverSchema",
                        "branobex.connector.OracleDBConnector", "java.lang.String:java.util.Map",
                        "objectType:options", "branobex.connector.ConnectorException",
                        "branobex.object.Schema"), 240);

        // Every type string is fully qualified, including this return type from the
        // branobex.connector.oracledb package.
        ajc$tjp_5 = factory.makeSJP("method-execution",
                factory.makeMethodSig("1", "get_currOpType",
                        "branobex.connector.OracleDBConnector", "", "",
                        "", "branobex.connector.oracledb.ExceptionOperationTypes"), 317);
    }

    protected class OracleObjectIterator extends JDBCObjectIterator {

        Map<String, Object> _ops;

        protected ResourceObject _next;

        protected ResultSet _result;

        protected Schema _schema;

        protected Connection _connection;

        protected Filter _filter;

        protected String _objectType;

        protected String _iterateQuery;

        protected int _pageSize;

        protected Statement _statement;

        protected boolean _firstIteration;

        protected Iterator<?> _iterator;

        public OracleObjectIterator(Schema schema, Statement statement,
                                    ResultSet result, Connection con, Map<String,
                                    Object> options, Filter filter,
                                    String objectType, String sqlQuery,
                                    int pageSize) {
            super(schema, statement, result, con);

            this._firstIteration = true;
            this._ops = options;
            this._result = result;
            this._statement = statement;
            this._schema = schema;
            this._connection = con;
            this._filter = filter;
            this._objectType = objectType;
            this._iterateQuery = sqlQuery;
            this._pageSize = pageSize;
        }

        /**
         * Initializes the ResourceObject for next iteration
         *
         * sets object name attribute and populates the resource object
         */
        public void populateResourceObject() {
            String tempObjectName = null;
            try {
                /* Check object type from schema and get resultant user & group attribute */
                if (_schema.getObjectType().equals("account")) {
                    tempObjectName = _result.getString("USERNAME");
                } else if (_schema.getObjectType().equals("group")) {
                    tempObjectName = _result.getString("ROLE");
                }

                /* Handle apostrophes in the object name */
                if (tempObjectName != null) {
                    // Stored as the paging key for the next query. It changes only when USERNAME
                    // (accounts) or ROLE (groups) is non-null.
                    _finalObjectName = tempObjectName;
                }
                /* Build the next resource object */
                _next = buildObject(_connection, getSchema(), _result, _ops);
            } catch (Exception e) {
                if (log.isDebugEnabled())
                    log.debug("Exception : ", e);
            }
        }

        /**
         * Returns true if there are more objects to iterate over, false otherwise.
         */
        @Override
        public boolean hasNext() {
            boolean isIteratorNull = false;
            LoggerUtil.unsetNativeIdentity();
            try {
                // Each call advances the cursor and builds the look-ahead object, so call hasNext
                // exactly once before each next(); a second call skips a row.
                if (_result.next()) {
                    /* look ahead */
                    populateResourceObject();
                } else {
                    /* Fetch the next page */
                    IterateNextPage(_filter, _ops, _objectType);

                    if (_result.next()) {
                        /* look ahead */
                        populateResourceObject();
                    }
                    if (_no_rows_now) {
                        isIteratorNull = true;
                    }
                }
            } catch (Exception e) {
                if (bLogEnabled)
                    log.debug("exception " + e);
                // Iterator.hasNext cannot throw checked exceptions, so SQL and paging failures
                // come out wrapped in a RuntimeException.
                throw new RuntimeException(e);
            }
            if (bLogEnabled)
                log.debug("isIteratorNull is " + isIteratorNull);

            return !isIteratorNull;
        }


        /**
         * Gets the next object from the list. If there are no more objects to return,
         * throws a NoSuchElementException.
         */
        @Override
        public ResourceObject next() {
            // _next is not cleared, so repeated calls return the same object until hasNext fills
            // in the next one.
            if (_next != null) {
                return _next;
            } else {
                // A null here means no object was ever built. The message points to an
                // insufficient-permission cause.
                throw new NoSuchElementException(new Message(Message.Type.Info, "ora_msg_with_suggestion",
                    new Object[] { InsufficientPermissionException.class.getSimpleName(),
                        new Message(Message.Type.Info,
                            "con_aggregate_oracle_insufficientPermission_exception_01045_suggestion").toString(),
                        new Message(Message.Type.Info,
                            "con_aggregate_oracle_insufficientPermission_exception_01045_error", get_currOpType(),
                            null).toString() }).toString());
            }
        }

        public void closeOpenCursors() {
            try {
                // The references are set to null so that a later close does not close the same
                // cursor twice.
                if (_statement != null) {
                    _statement.close();
                    _statement = null;
                }
                if (_result != null) {
                    _result.close();
                    _result = null;
                }
            } catch (Exception e) {
                if (log.isDebugEnabled())
                    log.debug("Exception : ", e);
            }
        }

        @Override
        public void close() {
            closeOpenCursors();
            // This list belongs to the enclosing connector, so closing one iterator clears it for
            // that connector as a whole.
            if (iiqCustomAttributeList != null) {
                iiqCustomAttributeList.clear();
                iiqCustomAttributeList = null;
                customMetaDataVisted = false;
            }
            closeConnection(_connection);
        }

        /**
         * Fetches the next page of results.
         * @throws GeneralException
         */
        public void IterateNextPage(Filter filter, Map<String, Object> options,
                                    String objectType)
                throws GeneralException {
            PreparedStatement statement = null;
            try {

                // Closes the previous page's cursors first, so each iterator holds at most one
                // open statement.
                closeOpenCursors();

                /* open new statement */
                statement = getStatement(_connection, _iterateQuery);
                _statement = statement;
                // Caps every page at _pageSize rows.
                statement.setMaxRows(_pageSize);
                if (filter == null) {
                    // With no filter, the page query must have exactly one placeholder, bound to
                    // the last name read. Each page then starts from where the previous one
                    // stopped.
                    statement.setString(1, _finalObjectName);
                }

                /* Execute the statement */
                _result = executeStatement(statement, true);

                /* Check ResultSet Type */
                int resultType = _result.getType();

                if (resultType == ResultSet.TYPE_FORWARD_ONLY) {
                    // A forward-only cursor cannot be counted. isBeforeFirst() is false when the
                    // page has no rows.
                    _no_rows_now = !_result.isBeforeFirst();
                } else if (resultType == ResultSet.TYPE_SCROLL_INSENSITIVE) {
                    // Jump to the last row to count the page, then rewind so the next next() in
                    // hasNext reads the first row. With 3 rows, getRow() gives 3 after last().
                    _result.last();
                    int count = _result.getRow();
                    _result.beforeFirst();
                    if (count <= 0) {
                        _no_rows_now = true;
                    }
                }

            } catch (Exception e) {
                throw new GeneralException(e);
            }
        }
    }

    /**
     * Custom Exception class for Oracle.
     *
     *
     */
    public class customOracleException extends Exception {
        /** Serialization version. */
        private static final long serialVersionUID = 1L;

        /**
         * Constructor for <code>customOracleException</code> class.
         *
         * @param message error message
         */
        public customOracleException(String message) {
            super(message);
        }
    };

}
