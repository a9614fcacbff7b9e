package branobex.connector;

import connector.common.Util;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

import branobex.connector.oracledb.ExceptionHandlerService;
import branobex.connector.oracledb.ExceptionOperationTypes;
import branobex.connector.util.JDBCUtil;
import branobex.object.Application;
import branobex.object.AttributeDefinition;
import branobex.object.Attributes;
import branobex.object.Filter;
import branobex.object.Schema;
import branobex.tools.GeneralException;

public class OracleDBConnector extends JDBCConnector
{
	private static Log log = LogFactory.getLog(OracleDBConnector.class);

	private String _finalObjectName;

	JDBCObjectIterator iterator;
	public boolean _no_rows_now;

	private boolean bLogEnabled = true;
	private boolean _isMulti;
	
	// Get attribute list from config parameter
	public List<String> iiqCustomAttributeList;
	enum ObjectType{UNKNOWN, ACCOUNT, GROUP};
	private ObjectType _currObjType;
	
	private ExceptionOperationTypes _currOpType;
	private boolean customMetaDataVisted=false;

	private ExceptionHandlerService _exceptionHandlerService;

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
				if (rSize <= 0) {
					_no_rows_now = true;
					
					if (bLogEnabled) log.debug("no_rows_now "+_no_rows_now);

				}
			}

			iterator = new OracleObjectIterator(schema,statement,results,conn,configDetails,filter,objectType,sql,pageLimit);
		}
		catch(Exception ge){
			if (bLogEnabled) writeExceptionInLog(ge);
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
	
					  iiqCustomAttributeList=(List)tempAttrList;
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
}
