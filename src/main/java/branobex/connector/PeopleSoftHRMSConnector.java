package branobex.connector;

import connector.common.Util;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Map.Entry;
import java.util.NoSuchElementException;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

import branobex.connector.peoplesoftv2.PeopleSoftAPI.ComponentInterface;
import branobex.connector.peoplesoftv2.PeopleSoftAPI.DataCollection;
import branobex.connector.peoplesoftv2.PeopleSoftAPI.Item;
import branobex.connector.peoplesoftv2.PeopleSoftAPI.PropertyInfo;
import branobex.connector.util.JDBCUtil;
import branobex.object.Application;
import branobex.object.AttributeDefinition;
import branobex.object.Filter;
import branobex.object.ProvisioningPlan;
import branobex.object.ProvisioningPlan.AbstractRequest;
import branobex.object.ProvisioningPlan.ObjectOperation;
import branobex.object.ProvisioningResult;
import branobex.object.ResourceObject;
import branobex.object.Schema;
import branobex.tools.GeneralException;
import branobex.tools.Message;

/**
 * This class extends <code>PeopleSoftDirectConnector</code>.
 * 
 * This connector fetches the users from the database in two levels: the main SQL
 * returns the personal data of each EMPLID and a sub query returns the job data
 * for that EMPLID. Provisioning is delegated to the configured rules.
 */
@SuppressWarnings("rawtypes")
public class PeopleSoftHRMSConnector extends PeopleSoftDirectConnector {

	Map<String,Object> _resourceObjectMap;
	List<String> _exceptionList;
	Map<String, String> _map;
	Map<String, Object> _iteratePersonalDataMap;
	/**
	 * Peoplesoft Session Object.
	 */
	private Class<?> _oSession;
	
	/**
	 * Log object instance.
	 */
	private static final Log _log = LogFactory.getLog(PeopleSoftHRMSConnector.class);
	
	/**
	 * Last fetched entity name.
	 */
	private String _lastEntityName;

	/**
	 * JDBC Connector object iterator.
	 */
	JDBCObjectIterator iterator;
	
	/**
	 * Current count indicator.
	 */
	private int currentCount;

	/**
	 * This is a constant which defines the label for attribute which is used in aggregation
	 * for getting n number of chunk
	 */
	public static final String CHUNK_SIZE_TO_FETCH = "chunkToFetch";
	
	/**
	 * This is a constant which defines the label for attribute which is used in aggregation
	 * for getting exception list
	 */
	public static final String CONFIG_EXCEPTION = "exceptionToThrow";
	
	public boolean _no_rows_now = false;
	private static final String ATT_HR_STATUS = "HR_STATUS";
	private static final String ATT_HR_STATUS_INACTIVE = "I";

	/**
	 * These two formatters are static and shared by every connector instance.
	 */
	private static final DateFormat _displayDateformatter = new SimpleDateFormat("yyyy-MM-dd");
	private static final SimpleDateFormat _dateformatter = new SimpleDateFormat("MM/dd/yyyy");
	private static final String ATT_BIRTHDATE = "BIRTHDATE";
	private static final String ATT_JOB_EFFECTIVE_DATE = "EFFDT";
	private static final String ATT_JOB_HIRE_DATE = "HIRE_DT";
	private static final String ATT_JOB_TERMINATION_DT = "TERMINATION_DT";
	private static final String TIME_OUT = "timed out";
	private static final String SOCKET_ERROR = "socket write error";
	private static final String CONN_RESET = "Connection reset";
	private static final String OUT_OF_RANGE = "out of range";
	private static final String SQLSERVEREXCEPTION = "SQLServerException";
	private String CONNECTOR_INTERNAL = "branobex.connector.PeopleSoftDirectConnector";
	public static final String CONNECTOR_TYPE = "PeopleSoft HRMS v2";
	public static final String BIND_PARAMETER_PLACE_HOLDER = "?";
	protected static final String CONFIG_CONNECTOR_CLASSPATH = "connector-classpath";
	private int _pageSize = 1000;
	/**
	 * Default queries offered in the configuration.
	 */
	protected static StringBuffer _mainSQL = null;
	protected static StringBuffer _subQuerySql = null;
	protected static StringBuffer _getObjectSql = null;
	/**
	 * Constructor
	 * 
	 * @param application
	 * 			Application object
	 */
	public PeopleSoftHRMSConnector(Application application){
		super(application);
		// Instantiante private objects
		_resourceObjectMap = new HashMap();
		_exceptionList = new ArrayList();
		_map = new HashMap<String, String>();
		_iteratePersonalDataMap = null;
		// Starting lower bound for the first EMPLID>? query. buildObject replaces it with each
		// row's EMPLID, and later chunks continue after that value.
		_lastEntityName = "%";
		iterator = null;
		currentCount = 0;
		_no_rows_now = false;
		initObjects();
		logJarPathsForApplication(application);
	}
	
	public void initObjects() {
		
		// The default queries are static and rebuilt by every constructor. getDefaultAttributes
		// offers them as configuration defaults.
		_mainSQL = new StringBuffer();
		_mainSQL.append("SELECT");		
		_mainSQL.append(" Person.EMPLID,Person.NAME_PREFIX,Person.NAME_SUFFIX,Person.FIRST_NAME,Person.LAST_NAME,");
		_mainSQL.append(" Person.MIDDLE_NAME,Person.NAME,Person.NAME_TITLE,Person.ADDRESS1,Person.ADDRESS2,Person.ADDRESS3,");
		_mainSQL.append(" Person.BIRTHDATE, Person.CITY,Person.COUNTRY,Person.PREF_FIRST_NAME,Person.POSTAL,");
		_mainSQL.append(" Person.HR_RESPONSIBLE_ID,Person.STATE,Email.E_ADDR_TYPE,Email.EMAIL_ADDR,Phone.PHONE_TYPE,Phone.PHONE");
		_mainSQL.append(" FROM PS_PERSONAL_DATA Person");
		_mainSQL.append(" LEFT OUTER JOIN (SELECT tempPerson.EMPLID,tempEmail.E_ADDR_TYPE,tempEmail.EMAIL_ADDR");
		_mainSQL.append(" FROM PS_PERSONAL_DATA tempPerson LEFT OUTER JOIN PS_EMAIL_ADDRESSES tempEmail ON tempPerson.EMPLID = tempEmail.EMPLID");
		_mainSQL.append(" WHERE tempEmail.E_ADDR_TYPE='BUSN') Email");
		_mainSQL.append(" ON Person.EMPLID = Email.EMPLID LEFT OUTER JOIN (SELECT tempPerson.EMPLID,tempPhone.PHONE,tempPhone.PHONE_TYPE");
		_mainSQL.append(" FROM PS_PERSONAL_DATA tempPerson LEFT OUTER JOIN PS_PERSONAL_PHONE tempPhone ON tempPerson.EMPLID = tempPhone.EMPLID");
		_mainSQL.append(" WHERE tempPhone.PHONE_TYPE='BUSN') Phone");
		// Phone rows are also matched on Email.EMPLID. Under SQL null rules, a person without a
		// business email therefore gets null phone columns as well.
		_mainSQL.append(" ON Person.EMPLID = Phone.EMPLID AND Email.EMPLID = Phone.EMPLID");
		// Keyset paging: the single ? is bound to the last EMPLID already returned, and the ORDER
		// BY keeps that key increasing. Removing either clause makes chunks repeat or skip people.
		// The ? must stay the only placeholder, because only parameter 1 is ever bound.
		_mainSQL.append(" WHERE Person.EMPLID>?");
		_mainSQL.append(" ORDER BY Person.EMPLID");
		
		
		_subQuerySql = new StringBuffer();
		
		getStringAttribute("getSubSQL");

		_subQuerySql.append("SELECT ");
		_subQuerySql.append(" Job.EMPL_RCD,Job.PER_ORG,Job.DEPTID,Job.JOBCODE,Job.POSITION_NBR,Job.SUPERVISOR_ID,Job.HR_STATUS,Job.EMPL_STATUS,");
		_subQuerySql.append(" Job.ACTION,Job.ACTION_REASON,Job.LOCATION,Job.FULL_PART_TIME,Job.COMPANY,Job.EMPL_TYPE,Job.OFFICER_CD,Job.EMPL_CLASS,Job.ACCT_CD,");
		// JOB_INDICATOR = 'P' limits the rows to primary jobs. The quoted '$(identity)' token is
		// turned into a bound ? before execution.
		_subQuerySql.append(" Job.BUSINESS_UNIT,Job.REPORTS_TO,Job.TERMINATION_DT,Job.HIRE_DT, Job.JOB_INDICATOR,Job.EMPLID,Job.EFFDT FROM PS_JOB Job WHERE Job.EMPLID = '$(identity)' and Job.JOB_INDICATOR = 'P'");
                // Only the latest job row that is already in effect counts: the greatest EFFDT not
                // after now, taken per employment record (EMPL_RCD).
                _subQuerySql.append(" AND Job.EFFDT = (SELECT MAX(Job1.EFFDT) FROM PS_JOB Job1 WHERE Job1.EMPLID = Job.EMPLID AND Job1.EMPL_RCD = Job.EMPL_RCD AND Job1.EFFDT <= CURRENT_TIMESTAMP) ");                
                // Several rows may share that EFFDT. The highest EFFSEQ on that date is the final
                // one.
                _subQuerySql.append(" AND Job.EFFSEQ = (SELECT MAX(Job2.EFFSEQ) FROM PS_JOB Job2 WHERE Job2.EMPLID = Job.EMPLID AND Job2.EMPL_RCD = Job.EMPL_RCD AND Job2.EFFDT = Job.EFFDT)");

		
		_getObjectSql = new StringBuffer();
		
		getStringAttribute("getObjectSQL");
		
		_getObjectSql.append("SELECT");		
		_getObjectSql.append(" Person.EMPLID,Person.NAME_PREFIX,Person.NAME_SUFFIX,Person.FIRST_NAME,Person.LAST_NAME,");
		_getObjectSql.append(" Person.MIDDLE_NAME,Person.NAME,Person.NAME_TITLE,Person.ADDRESS1,Person.ADDRESS2,Person.ADDRESS3,");
		_getObjectSql.append(" Person.BIRTHDATE, Person.CITY,Person.COUNTRY,Person.PREF_FIRST_NAME,Person.POSTAL,");
		_getObjectSql.append(" Person.HR_RESPONSIBLE_ID,Person.STATE,Email.E_ADDR_TYPE,Email.EMAIL_ADDR,Phone.PHONE_TYPE,Phone.PHONE");
		_getObjectSql.append(" FROM PS_PERSONAL_DATA Person");
		_getObjectSql.append(" LEFT OUTER JOIN (SELECT tempPerson.EMPLID,tempEmail.E_ADDR_TYPE,tempEmail.EMAIL_ADDR");
		_getObjectSql.append(" FROM PS_PERSONAL_DATA tempPerson LEFT OUTER JOIN PS_EMAIL_ADDRESSES tempEmail ON tempPerson.EMPLID = tempEmail.EMPLID");
		_getObjectSql.append(" WHERE tempEmail.E_ADDR_TYPE='BUSN') Email");
		_getObjectSql.append(" ON Person.EMPLID = Email.EMPLID LEFT OUTER JOIN (SELECT tempPerson.EMPLID,tempPhone.PHONE,tempPhone.PHONE_TYPE");
		_getObjectSql.append(" FROM PS_PERSONAL_DATA tempPerson LEFT OUTER JOIN PS_PERSONAL_PHONE tempPhone ON tempPerson.EMPLID = tempPhone.EMPLID");
		_getObjectSql.append(" WHERE tempPhone.PHONE_TYPE='BUSN') Phone");
		_getObjectSql.append(" ON Person.EMPLID = Phone.EMPLID AND Email.EMPLID = Phone.EMPLID");
		_getObjectSql.append(" WHERE Person.EMPLID = '$(identity)'");
		
		// Known database error fragments mapped to localized text for configuration errors. The
		// first key found in the message wins.
		_map.put("ORA-00907", this.getMsg("query_syntax_error"));
		_map.put("Incorrect syntax", this.getMsg("query_syntax_error"));
		_map.put("ORA-00942", this.getMsg("user_permission_error"));
		
	}
	
	/**
	 * Returns the delegated connector.
	 * 
	 * @return Connector named by CONNECTOR_INTERNAL
	 * @throws ConnectorException
	 */
	private Connector getRealConnector() throws ConnectorException {
		return getRealConnector(CONNECTOR_INTERNAL);
	}
	
	/**
	 * Tests the connection and validates the configured queries.
	 */
	@Override
	public void testConfiguration() throws ConnectionFailedException, ConnectorException {
		String exception = null;
		Connection connection = null;
		try {
			exception = this.getMsg("connection_exception");			
			// The delegate connector tests the connection first. Then the three configured queries
			// are validated on an account schema connection.
			getRealConnector().testConfiguration();
			
			connection = getConnection(getSchema("account"), null);
			
			validateIfErrors(getStringAttribute("SQL"),"sql_error", false, connection);
			validateIfErrors(getStringAttribute("getObjectSQL"), "getobjectsql_error", true, connection);
			validateIfErrors(getStringAttribute("getSubSQL"), "subquery_error", true, connection);			
					
		}
		catch(Exception ex) {
			if(_log.isErrorEnabled()) {
				_log.error("Exception in testConnection : "+exception+" : "+ex);
			}
			throw new ConnectorException(ex.getMessage());
		}
		finally {
			closeConnection(connection);
		}
	}
	
	/**
	 * Method used to create configuration attributes
	 * 
	 * @return List of attributes definitions for configuration
	 */
	@Override
	public List<AttributeDefinition> getDefaultAttributes() {
				List config = new ArrayList();
		config.add(new AttributeDefinition("user","string","Connection User",true,"system"));
		config.add(new AttributeDefinition("password","secret","Password"));
		config.add(new AttributeDefinition("url","string","url to the database.",true,"jdbc:oracle:thin:@<HOST>:<PORT>:<SID>"));
		config.add(new AttributeDefinition("driverClass","string","JDBC DriverClass",true,"oracle.jdbc.driver.OracleDriver"));
		
		config.add(new AttributeDefinition("SQL","string","SQL Query",false,_mainSQL));
		config.add(new AttributeDefinition("getObjectSQL","string","getObjectSQL",false,_getObjectSql));
		config.add(new AttributeDefinition("getSubSQL","string","Person Sub Query",false, _subQuerySql));
		
		config.add(new AttributeDefinition(CHUNK_SIZE_TO_FETCH,"int","attribute which is used for getting n number of data in one chunk while iteration",false,_pageSize));
		// The default list holds the transient network failures that hasNext rethrows instead of
		// only logging.
		config.add(new AttributeDefinition(CONFIG_EXCEPTION,"string","attribute which is used for getting exception string",true,getExceptionList()));
		
		return config;
	}
	
	/**
	 * Gets the identifier of connector.
	 * 
	 * @return Connector type String
	 */
	@Override
	public String getConnectorType(){
		return CONNECTOR_TYPE;
	}
	
	/**
	 * This method gets a resource object for an identity from database.
	 * 
	 * @param objectType
	 * 				Type of the object to search.
	 * @param identity
	 * 				Identity
	 * @param options
	 * 				Attributes to fetch
	 * @return Resource object.
	 * @throws SchemaNotDefinedException
	 * @throws ObjectNotFoundException
	 * @throws ConnectionFailedException
	 * @throws ConnectorException
	 */
	@Override
	public ResourceObject getObject(String objectType, String identity,
			Map<String, Object> options) throws SchemaNotDefinedException,
			ObjectNotFoundException, ConnectionFailedException,
			ConnectorException {

		if (_log.isDebugEnabled()) {
			_log.debug("Enter the getObject of single identity: "+identity);
		}
		Connection connection = null;
		ResourceObject ro = null;
		Schema schema = this.getSchema(objectType);
		try {
			connection = getConnection(schema,options);
			ro = getResourceObject(objectType, identity, options, connection);
		} catch (GeneralException e) {
			if (_log.isErrorEnabled()) {
				_log.error("Exception on execution of the buildMap for identity: "+identity);
			}
			throw new ConnectorException(e.getMessage());
		} finally {
			this.closeConnection(connection);
		}
		if (_log.isDebugEnabled()) {
			_log.debug("Exit the getObject of single identity: "+identity);
		}
		return ro;
		
	}// Function End
	
	
	/**
	 * This method gets the single user from the Database.
	 * 
	 * @param objectType
	 * 				Object type value
	 * @param identity
	 * 				Identity
	 * @param options
	 * 				Attributes to fetch
	 * @param connection
	 * 				JDBC Connection
	 * @return ResourceObject user resource object
	 * @throws ConnectorException
	 */
	public ResourceObject getResourceObject(String objectType, String identity, Map<String, Object> options,Connection connection)throws ConnectorException {

		if (_log.isDebugEnabled()) {
			_log.debug("Enter the getResourceObject of single identity: "+identity);
		}
		
		Map buildRuleMap = new HashMap();
		ResourceObject ro = null;
		// buildMap accumulates into this shared map and returns the map itself. Without this
		// clear, attributes of the previous identity would carry over into the next object.
		if (!Util.isEmpty(_resourceObjectMap))
			_resourceObjectMap.clear();
		
		Schema schema = this.getSchema(objectType);
		// Object types other than "account" return null.
		if(objectType.equals("account")){
			
			// The queries bind the identity as a parameter, so it goes to them (and to the build
			// rule) as it is, with no quote doubled.
			try {
				buildRuleMap =buildMapRule(schema, new HashMap(), connection, identity, buildRuleMap);
				
				if (!Util.isEmpty(buildRuleMap)) {
					// Dates are reformatted only after the build rule has run, so the rule sees
					// the raw database strings. Each date value must be a String, or the cast in
					// getFormattedDate fails.
					if(buildRuleMap.get(ATT_BIRTHDATE) != null)
					{
						String birthDate = getFormattedDate(buildRuleMap, ATT_BIRTHDATE);
						buildRuleMap.put(ATT_BIRTHDATE, birthDate);
					}
					if(buildRuleMap.get(ATT_JOB_EFFECTIVE_DATE) != null)	{						
						String effectiveDate = getFormattedDate(buildRuleMap, ATT_JOB_EFFECTIVE_DATE);
						buildRuleMap.put(ATT_JOB_EFFECTIVE_DATE, effectiveDate);
					}
					if(buildRuleMap.get(ATT_JOB_HIRE_DATE) != null)	{						
						String hireDate = getFormattedDate(buildRuleMap, ATT_JOB_HIRE_DATE);
						buildRuleMap.put(ATT_JOB_HIRE_DATE, hireDate);
					}	
					if(buildRuleMap.get(ATT_JOB_TERMINATION_DT) != null)	{						
						String terminationDate = getFormattedDate(buildRuleMap, ATT_JOB_TERMINATION_DT);					
						buildRuleMap.put(ATT_JOB_TERMINATION_DT, terminationDate);
					}
				}
						
				if (buildRuleMap != _resourceObjectMap) {
					_resourceObjectMap.clear();
					_resourceObjectMap.putAll(buildRuleMap);
				}
			} catch (GeneralException e) {
				if (_log.isErrorEnabled()) {
					_log.error("Exception on execution of the buildMap for identity: "+identity);
				}
				throw new ConnectorException(e.getMessage());
			}
				
			if (!Util.isEmpty(_resourceObjectMap)) {
				ro = buildResourceObjectFromMap(schema, _resourceObjectMap);
				// HR_STATUS "I" marks the account disabled. Any other status leaves the flag
				// unset, which is not the same as setting it false.
				if (_resourceObjectMap.get(ATT_HR_STATUS) != null) {
					String hrStatus = (String) _resourceObjectMap.get(ATT_HR_STATUS);
					if (hrStatus.equals(ATT_HR_STATUS_INACTIVE)) {
						ro.put("IIQDisabled", new Boolean(true));
					}
				}
			}
			if (_log.isDebugEnabled()) {
				_log.debug("Exit the getResourceObject of single identity: "+identity);
			}
		}
		return ro;
		
	}// Function End
	
	
	/**
	 * The method builds the resource object map for getObject method.
	 * 
	 * @param identity
	 * 				Identity
	 * @param schema
	 * 				jdbc connector's schema
	 * @param objectType
	 * 				type of the object 
	 * @param options
	 * 				Attributes to fetch
	 * @param connection
	 * 				JDBC Connection
	 * @return Resultset Map
	 * @throws ConnectorException
	 */
	@SuppressWarnings({ "unchecked" })
        public Map<String, Object> buildMap(String identity, Schema schema, String objectType,
			Map<String, Object> options, Connection connection)
			throws ConnectorException {

		if (_log.isDebugEnabled()) {
			_log.debug("Enter the buildMap method of single identity: "+identity);
		}
		boolean bGetObjectQuery = true;
		Map subQueryResultSetMap = null;
		Map personQueryResultSetMap = null;
		try {	
			// During iteration the personal data was already fetched by the
			// main query, so the getObject query is skipped.
			if(Util.isEmpty(_iteratePersonalDataMap))
			{
				// getObjectSQL is required here. A missing value throws instead of falling back to
				// the default query.
				String getObjectSQL = getObjectQueryFetchSQL(schema, identity, bGetObjectQuery);
				personQueryResultSetMap = getResultSetMapFromQuery(getObjectSQL, identity, options, connection);
			
				if(!Util.isEmpty(personQueryResultSetMap)) {
					_resourceObjectMap.putAll(personQueryResultSetMap);
				}
			}
			else
			{
				_resourceObjectMap.putAll(_iteratePersonalDataMap);
			}	
			
			// The job sub query always runs, both in getObject and during iteration.
			String getSubQuerySql = getObjectQueryFetchSQL(schema, identity, !bGetObjectQuery);
			subQueryResultSetMap = getResultSetMapFromQuery(getSubQuerySql, identity, options, connection);
			
			if(!Util.isEmpty(subQueryResultSetMap))
			{
				_resourceObjectMap.putAll(subQueryResultSetMap);
			}
			
			// The handed-over row is cleared once used. A later getObject call then runs
			// getObjectSQL instead of reusing stale personal data from iteration.
			if(!Util.isEmpty(_iteratePersonalDataMap))
			{
				_iteratePersonalDataMap.clear();
			}
		}
		catch(ConnectorException e) {
			if(_log.isErrorEnabled()) {
				_log.error("Exception on identity:"+identity,e);
			}
			throw new ConnectorException(e);
		}
		if (_log.isDebugEnabled()) {
			_log.debug("Exit the buildMap method of single identity: "+identity);
		}
		return _resourceObjectMap;
			
	}// Function End
	
	/**
	 * This method executes build rule and returns a Map of attributes which will be used 
	 * to build resource object
	 * 
	 * @param schema
	 * 				jdbc connector's schema
	 * @param ruleState
	 * 				parameter represents the state where build rule would output some state
	 * @param connection
	 * 				JDBC Connection
	 * @param identity
	 * 				Identity
	 * @param map
	 * 				replaced by the map built for the identity
	 * @return combined resultset and build rule Map.
	 * @throws ConnectorException
	 * @throws GeneralException
	 */
	@SuppressWarnings({ "rawtypes", "unchecked"})
	public Map<String, Object> buildMapRule(branobex.object.Schema schema,
			Map<String, Object> ruleState, Connection connection, String identity,Map<String, Object> map) throws GeneralException,
			ConnectorException {

		// The map argument is ignored. It is replaced by the buildMap result, which is the
		// connector's shared _resourceObjectMap instance.
		if (_log.isDebugEnabled()) {
			_log.debug("Enter the buildMapRule of single identity: "+identity);
		}
		//Initialize resultSet Map
		map = buildMap(identity, schema, "account", null, connection);		

		String buildRule = this.getStringAttribute("buildMapRule");
		if (buildRule != null) {
			Map context = new HashMap();
			context.put("application", getApplication());
			context.put("identity", identity);
			context.put("schema", schema);
			context.put("state", ruleState);
			context.put("connection",connection);
			context.put("connector", this);
			context.put("map",map);

			// Result Map generated by build rule
			Object result = runRule(buildRule, context);
			// With a build rule configured, its return value replaces the fetched map entirely, so
			// the rule must return every attribute to keep, not just the changes.
			if (!(result instanceof Map)) {
				
				throw new ConnectorException("Build Rule must return a Map.");
			}
			else {
				map = (Map)result;
			}
		}

		if (_log.isDebugEnabled()) {
			_log.debug("Exit the buildMapRule of single identity: "+identity);
		}
		return map;
	}
	
	/**
	 * Method builds the Map from result set.
	 * 
	 * @param sql
	 * 				SQL string
	 * @param identity
	 * 				Identity
	 * @param options
	 * 				Attributes
	 * @param connection
	 * 				JDBC Connection
	 * @return Map constructed from result set.
	 * @throws SchemaNotDefinedException
	 * @throws ObjectNotFoundException
	 * @throws ConnectionFailedException
	 * @throws ConnectorException
	 */
	@SuppressWarnings("unchecked")
	public Map<String, Object> getResultSetMapFromQuery(
			String sql, String identity, Map<String, Object> options,
			Connection connection)
			throws SchemaNotDefinedException, ObjectNotFoundException, ConnectionFailedException,ConnectorException {
		
		PreparedStatement statement = null;
		ResultSet result = null;
		Map resultSetMap = null; 
		try {	
			if (_log.isDebugEnabled()) {
				_log.debug("Enter the getResultSetMapFromPersonQuery of single identity: "+identity);
			}
	
			if (connection != null) {
				
				if (_log.isDebugEnabled()) {
					_log.debug("Retreving connection details: " +connection);
				}		

				statement = getStatement(connection,sql);
				// Any ? in the text triggers binding of the identity to the first parameter.
				// Queries with the identity written in literally run unbound.
				if((sql.contains(BIND_PARAMETER_PLACE_HOLDER))) { 
					statement.setString(1, identity);
				}
				result = executeStatement(statement, false);
				// Only the first row is read. With no row the method returns null rather than
				// throwing, and callers treat a null map as nothing found.
				if(result.next()) {
					resultSetMap = buildMapFromResultSet(result);
				}
			}
			// result stays null only when no connection was given or the execution returned
			// nothing. An empty result set does not reach this throw.
			if (result == null) {
				throw new ObjectNotFoundException("Error while executing sql:"+sql.toString());
				
			}
		}			
		catch (SQLException e) {
			if(_log.isErrorEnabled()) {
				_log.error("SQL Exception on identity:"+identity,e);
			}
			throw new ConnectorException(e.getMessage());
		}
		
		finally{
			closeStatement(statement);
			closeResult(result);
		}	
		
		if (_log.isDebugEnabled()) {
			_log.debug("Exit the getResultSetMapFromPersonQuery of single identity: "+identity);
		}
		return resultSetMap;	
		
		
	}// Function End
	
	/**
	 * Returns the SQL to execute.
	 * 
	 * @param schema
	 * 				jdbc connector's schema
	 * @param identity
	 * 				Identity
	 *@param getObjectSql
	 *				 true for the getObjectSQL, false for the sub query
	 * @return SQL query String.
	 * @throws ConnectorException
	 */
	protected String getObjectQueryFetchSQL(Schema schema, String identity, boolean getObjectSql) throws ConnectorException 
	{
		if (_log.isDebugEnabled()) {
			_log.debug("Enter the getSubQueryFetchSQL of single identity: "+identity);
		}
		
		String finalQuery = null;
		if(getObjectSql)
		{
			if(getSchemaConfig(schema, "getObjectSQL") == null)
			{
				throw new ConnectorException("getObjectSQL cannot be blank.");
			}
			finalQuery = (String)getSchemaConfig(schema, "getObjectSQL");
		}
		else
		{	
			if(getSchemaConfig(schema, "getSubSQL") == null)
			{
				throw new ConnectorException("Person Sub Query cannot be blank.");
			}
			finalQuery = (String)getSchemaConfig(schema, "getSubSQL");
		}
					
		// The identity is replaced by (?) so that it is bound as a parameter
		// of a PreparedStatement instead of being inserted into the query.
		if(Util.isNotNullOrEmpty(finalQuery))
		{
			// Only the quoted form '$(identity)', quotes included, is replaced by ?.
			// getResultSetMapFromQuery binds the identity only as parameter 1, so the token should
			// appear once.
			if(finalQuery.indexOf("'$(identity)'")> -1) {
				finalQuery = finalQuery.replace("'$(identity)'", BIND_PARAMETER_PLACE_HOLDER);
			}
		}
		if (_log.isDebugEnabled()) {
			_log.debug("Exit the getSubQueryFetchSQL of single identity: "+identity);
		}
		return finalQuery;		
		
	}// Function End
	
	/**
	 * This method iterates the objects and returns the ResultSet.
	 * 
	 * @param objectType
	 * 				Object type 
	 * @param filter
	 * 				Filter value to search
	 * @param options
	 * 				Attributes to fetch
	 * @return Result set iterator.
	 * @throws ConnectorException
	 */
	@Override
	public JDBCObjectIterator iterateObjects(String objectType, Filter filter,
			Map<String, Object> options) throws ConnectorException {

		if (_log.isDebugEnabled()) {
			_log.debug("Enter iterateObjects");
		}
		Schema schema = getSchema(objectType);
		
		
		Connection connection = null;
		PreparedStatement statement=null;
		String sql = null;
		ResultSet results = null;
		int pageSize = 0;
		_iteratePersonalDataMap = new HashMap<String, Object>();
		try {	   

			_resourceObjectMap = new HashMap();
			
			connection = getConnection(schema,null);
			
			// The queries are validated before each aggregation, so a broken getObjectSQL or sub
			// query fails before any rows are read.
			validateIfErrors(getStringAttribute("SQL"),"sql_error", false, connection);
			validateIfErrors(getStringAttribute("getObjectSQL"), "getobjectsql_error", true, connection);
			validateIfErrors(getStringAttribute("getSubSQL"), "subquery_error", true, connection);
			
			sql = iterateObjectsSQL(schema, filter, options);
			
			statement = getStatement(connection, sql);
			
			// The bound value is the current resume key, which is '%' for a newly constructed
			// connector.
			if((sql.contains(BIND_PARAMETER_PLACE_HOLDER))) {
				//checking if where clause has ? in order to set the input value of it.
				//so by now we are assuming this figure can come only from primarykey
				statement.setString(1, _lastEntityName);
			}
			_exceptionList = getListAttribute("exceptionToThrow");
			
			pageSize = getIntAttribute(CHUNK_SIZE_TO_FETCH);
						
			// A missing or non-positive chunkToFetch keeps the current page size, 1000 by default.
			// A positive value stays on this instance.
			if (pageSize > 0) {
				_pageSize = pageSize;
			}
			
			// This limit defines the chunk size that hasNext compares against. Without it, one
			// query would return every row and the paging logic would never trigger.
			// A query without the resume key placeholder cannot page, so it returns every row
			// in one chunk.
			if (sql.contains(BIND_PARAMETER_PLACE_HOLDER)) {
				statement.setMaxRows(_pageSize);
			}
				
			if (_log.isDebugEnabled()) {
				_log.debug("Sql query is "+sql.toString());
			}

			results = executeStatement(statement, true);
	
			if (_log.isDebugEnabled())
				_log.debug("Inside PeopleSoftHRMSIterator");
			
			iterator = new PeopleSoftHRMSIterator(schema,statement, results, connection, options, filter, objectType);	
		}		
		catch(SQLException e) {
			if(_log.isErrorEnabled()) {
				_log.error("SQL Exception on identity:",e);
			}
			closeResult(results);
			closeStatement(statement);
			closeConnection(connection);
			throw new ConnectorException(e.getMessage());
		}catch(GeneralException e) {
			if(_log.isErrorEnabled()) {
				_log.error("Exception on identity:",e);
			}
			closeResult(results);
			closeStatement(statement);
			closeConnection(connection);
			throw new ConnectorException(e.getMessage());
		}
		catch(Exception e) {
			if(_log.isErrorEnabled()) {
				_log.error("Exception on identity:",e);
			}
			closeResult(results);
			closeStatement(statement);
			closeConnection(connection);
			throw new ConnectorException(e.getMessage());
		}
		if (_log.isDebugEnabled()) {
			_log.debug("Exit iterateObjects");  
		}
		return iterator;
	
	}// Function End
	
	
	/**
	 * This method return the SQL query string to get the user data.
	 * 
	 * @param ops
	 * 				Options
	 * @param schema
	 * 				jdbc connector's schema
	 * @param filter
	 * 				filter value to search.
	 * @return SQL query string
	 * @throws ConnectorException
	 */
	private String iterateObjectsSQL(Schema schema, Filter filter, Map<String, Object> ops) throws ConnectorException {

		if (_log.isDebugEnabled()) {
			_log.debug("Enter iterateObjectsSQL");
		}
		String sql=null;
		String fetchSql = (String)getSchemaConfig(schema, "SQL");
		StringBuffer sqlStringBuffer = new StringBuffer();
		if(fetchSql != null)
		{
			sqlStringBuffer.append(fetchSql);
		}
		else	
		{
			if (_log.isErrorEnabled()) {
				_log.error("Aggregation failed due to error in SQL Query which cannot be blank.");
			}
			throw new ConnectorException("Aggregation failed due to error in SQL Query which cannot be blank.");
		}
				
		sql = sqlStringBuffer.toString();
		if (_log.isDebugEnabled())
		{
			_log.debug("The final sql query is "+sql);
			_log.debug("Exit iterateObjectsSQL");
		}
		
		return sql ;			
	}// Function End
	
	/**
	 * Builds the resource object for multiple users after iteration.
	 * 
	 * @param connection
	 * 				SQL JDBC connection
	 * @param schema
	 * 				jdbc connector's schema
	 * @param result
	 * 				result set positioned on the current row
	 * @param options
	 * 				Options
	 * @return the constructed resource object
	 * @throws SQLException
	 * @throws ConnectorException
	 */
	private ResourceObject buildObject(Connection connection, Schema schema, ResultSet result, Map<String, Object> options) throws SQLException, ConnectorException
	{
		if (_log.isDebugEnabled()) {
			_log.debug("Enter buildObject");
		}
		ResourceObject object = null;
		String id = null;
		try {
			String idAttrName = schema.getIdentityAttribute();
			if (idAttrName != null)
			{			
				id = result.getString(idAttrName);
				// Every built row becomes the resume key, so the next chunk starts after the last
				// EMPLID handed out, even when the chunk is cut short by a failure later on.
				_lastEntityName = id;
			}
			
			//Here the goal is to pull the result into the map as an optimization
			//so we don't have to process executing the queries later on.
			_iteratePersonalDataMap = buildMapFromResultSet(result);
						
			// The main query row is handed over in _iteratePersonalDataMap, so buildMap skips
			// getObjectSQL and runs only the job sub query for this EMPLID.
			object = getResourceObject(schema.getObjectType(), id, options, connection);
			if (_log.isDebugEnabled()) {
			_log.debug(" Exit buildObject method");
			}
		} catch (ConnectorException e) {
			if (_log.isErrorEnabled()) {
				_log.error("Exception on build object"+e.getMessage());
			}
			throw e;
		}
		
		return object;
	}
	
	/**
	 * This method return a list of exception strings which will be used to 
	 * manage the ResultSet.
	 * 
	 * @return List of exception string
	 */
	private List<String> getExceptionList() {
		List exceptionList = new ArrayList();
		exceptionList.add(TIME_OUT);
		exceptionList.add(SOCKET_ERROR);
		exceptionList.add(CONN_RESET);
		return exceptionList;
	}
	
	/**
	 * Method converts the date from yyyy-MM-dd to MM/dd/yyyy format
	 * 
	 * @param srcDate
	 * @return 
	 * 				MM/dd/yyyy format Date, null if it cannot be parsed.
	 */
	private String checkDateFormat(String srcDate) throws ConnectorException
	{
		String destDate = null;		
		Date date;
		try {
			// parse reads only a leading yyyy-MM-dd and ignores trailing text. For example,
			// "2020-01-15 00:00:00.0" becomes "01/15/2020". Unparsable input yields null, and that
			// null replaces the stored value.
			synchronized (_displayDateformatter) {
				date = _displayDateformatter.parse(srcDate);
				destDate = _dateformatter.format(date);
			}
		} catch (java.text.ParseException e) {
			if(_log.isErrorEnabled())
			{
				_log.error("Error on converting src date "+srcDate+" to dest date "+destDate);
			}
		}
		
		return destDate;
	}
	
	/**
	 * Method returns the formatted Dates
	 * 
	 * @param getObjectMap
	 * 				Map which contains the date fields
	 * @param attribute
	 * 				Attribute of whose value we need to be formatted		
	 * 
	 * @return 
	 * 				the formatted string
	 */
	private String getFormattedDate(Map<String,Object> getObjectMap, String attribute) throws ConnectorException
	{
		String tempDateObj = (String) getObjectMap.get(attribute);	
		if(_log.isDebugEnabled()) 
		{
			_log.debug("Date Field "+attribute+" with value : "+tempDateObj);
		}
		
		// Null and empty values are returned unchanged, without parsing.
		if (Util.isNotNullOrEmpty(tempDateObj))
				tempDateObj = checkDateFormat(tempDateObj);
		
		return tempDateObj;
	}
	
	/**
	 * Maps a known error in the message to its localized text.
	 * @param message exception message
	 * @return the mapped text, otherwise the message itself
	 */
	private String isErrorToThrow(String message) {

		String throwableString = message;
		String key = null;
		for (Map.Entry entry : _map.entrySet()) {
			key = (String) entry.getKey();
			if (message.indexOf(key) > -1) {
				throwableString = _map.get(key);
				break;
			}
		}
		return throwableString;

	}
	
	/**
	 * Method to get the localized message for a key
	 * @param key message
	 * @return message
	 */
	private String getMsg(String key) {

		Message msg = new Message(key);
		return msg.getLocalizedMessage();
	}
	
	/**
	 * Method to execute the SQL query given as per the Attributes listed in the getDefaultAttributes()
	 * @param sql
	 * @param queryType
	 * @param isExpand Boolean used for Expanding the variables
	 * @param conn
	 * @throws ConnectorException
	 */
	@SuppressWarnings({ "deprecation", "rawtypes", "unchecked" })
	private void validateIfErrors(String sql, String queryType, boolean isExpand,Connection conn) throws ConnectorException {
		
		String exception = null;
			try {
				exception = this.getMsg(queryType);
								
				if(Util.isNotNullOrEmpty(sql)) 
				{					
					// $(identity) is expanded to a placeholder value so queries written with that
					// token can be executed for validation. The main SQL is not expanded because
					// it uses ? instead.
					if(isExpand)
					{	
						Map vars = getAttributes();
						
						if (vars == null)
							vars = new HashMap();
					
						vars.put("identity", "dummy");
					
						sql = Util.expandVariables(sql, vars);
					}
					validateQuery(sql, conn);
				}
				else
				{
					//If SQL query comes Empty
					if("sql_error".equals(queryType))
					{
						// Only the main SQL is mandatory at validation time. Blank getObjectSQL or
						// sub query text is skipped here and fails later when fetched.
						throw new ConnectorException("SQL Query cannot be blank.");
					}
				}
				
			}
			catch(Exception ex) {
				String message = ex.getMessage();
				String errorString = isErrorToThrow(message);
				// isErrorToThrow returns the message itself when no known code matches, so every
				// error is rethrown with the localized query prefix. For example, an "ORA-00942
				// ..." failure in the sub query becomes the subquery_error text, " : ", then the
				// user_permission_error text.
				if(errorString != null) {
					if(_log.isErrorEnabled()) {
						_log.error("Exception in testConnection : "+exception+" : "+ex);
					}
					throw new ConnectorException(exception+" : "+errorString);
				}
			}
		
	}
	
	/**
	 * Provisions the plan through the configured global or per-operation rules.
	 * 
	 * @param plan
	 * 				Plan of type ProvisioningPlan
	 * @return  ProvisioningResult result
	 * @throws GeneralException
	 */
	@SuppressWarnings({ "unchecked" })
	@Override
	public ProvisioningResult provision(ProvisioningPlan plan) throws GeneralException {
		ProvisioningResult result = new ProvisioningResult();
		Schema schema = null;
		String operationOption = getStringAttribute("provisionRule");
		String provisioningRule = getStringAttribute("peoplesofthrProvisionRule");
		boolean isGlobal = false;
		boolean isOperationRule = false;
		if (_log.isDebugEnabled()) {
			_log.debug("RULE TYPE IS " + operationOption);
		}

		if (operationOption != null) {
			// "globalRule" runs one rule for the whole plan, and "operationRule" runs one rule per
			// request chosen by its operation. Any other value runs nothing and returns an empty
			// result.
			isGlobal = ("globalRule".compareTo(operationOption) == 0);
			isOperationRule = ("operationRule".compareTo(operationOption) == 0);
		}
		else {
			// Without a provisionRule setting, the global rule is used.
			isGlobal = true;
		}
		
		if (plan != null) {

			if (_log.isDebugEnabled()) {
				_log.debug("Provisioning plan1: ");
				_log.debug(this.getLoggingPlan(plan).toXml());
			}

			List<AbstractRequest> requests = plan.getAllRequests();
			int size = Util.size(requests);
			if (size > 0) {
				if(_log.isDebugEnabled())
					_log.debug(" Account size is  " + size);
				// The PeopleSoft session is opened once before any rule runs and closed after the
				// last one.
				try {
					//Opening the session
					initSessionObject();
					if (isGlobal) {
						if (_log.isDebugEnabled()) {
							_log.debug(" Executing Global Rule :-  " + provisioningRule);
						}
						// The global rule receives a null schema and no request. It must handle
						// every request in the plan itself.
						result = handleProvisionOperations(provisioningRule, schema, plan, null, result);
					} 
					else if(isOperationRule) {
						// Each request gets a result of its own (or the one its rule returns).
						for (AbstractRequest req : requests) {
							result = new ProvisioningResult();
							try
							{
								schema = schemaForRequest(req);
								result = handleObjectRequest(schema, plan, req, result);
								req.setResult(result);
							}catch(Exception e) {								
								if (_log.isErrorEnabled()) {
									_log.error("Exception occurred in handling Object Request. ", e);
								}
								result.addError(e.getMessage());
								shouldRetry(e, null, result);
								req.setResult(result);
							}
						}
					}
					else {
						if (_log.isDebugEnabled()) {
							_log.debug(" Provisioning rule is not specified");
						}
					}					
					closePeoplesoftSession();
				}
				catch(GeneralException e){
					result.addError(e.getMessage());
				}
				catch(Exception e) {
					if(_log.isErrorEnabled()) {
						_log.error("Exception occurred while executing provisioning Request. ", e);
					}
					// Errors are added here only when the result is not already marked for retry.
					if(!result.isRetry()) {
						shouldRetry(e, null, result);
						result.addError(e.getMessage());
					}
				}
			}
			if (_log.isDebugEnabled()) { 
				 	_log.debug("Final Provisioning plan: ");
					_log.debug(this.getLoggingPlan(plan).toXml());				
			}
		}
		return result;
	}

	/**
	 * Handles Provision Operations.
	 * 
	 * @param provisionigOperationRule
	 * 				Operation name
	 * @param schema
	 * 				jdbc connector Schema 
	 * @param plan
	 * 				Plan of type ProvisioningPlan
	 * @param request
	 * 				Abstract Request, may be null
	 * @param result
	 * 				Plan of type ProvisioningResult
	 * @return ProvisioningResult result
	 * @throws Exception
	 */
	@SuppressWarnings("unchecked")
	private ProvisioningResult handleProvisionOperations(String provisionigOperationRule, Schema schema, ProvisioningPlan plan,
			AbstractRequest request, ProvisioningResult result) throws Exception {
		// An operation without a configured rule, including operations not covered by
		// handleObjectRequest, ends as "failed" with a configuration error.
		if (Util.isNullOrEmpty(provisionigOperationRule)) {
			_log.info("ProvisioningRule must be specified.");
			result.setStatus("failed");
			result.addError(new Message("error_message_custom_provisioning_configuration"));
		} else {
			try {
				Map context = new HashMap();
				context.put("application", getApplication());
				context.put("session", _oSession);
				context.put("schema", schema);
				context.put("plan", plan);
				context.put("connector", this);
				context.put("log", _log);
				if(request != null)
					context.put("request", request);
				Object ruleResult = runRule(provisionigOperationRule, context);
				// A rule that returns anything other than a ProvisioningResult leaves the request
				// marked "committed".
				if (ruleResult instanceof ProvisioningResult)
					result = (ProvisioningResult) ruleResult;
				else {					
					result.setStatus("committed");
					_log.info("ProvisioningRule must return a ProvisioningResult.");
				}
			}catch(Exception e) {
				// Rule exceptions are recorded on the result instead of being thrown, so
				// provision() still returns normally.
				result.addError(e.getMessage());
			}
		}
		return result;
	}

	/**
	 * Returns the Schema of abstract request.
	 * 
	 * @param request
	 * 		Abstract Request
	 *
	 * @return schema
	 * @throws SchemaNotDefinedException
	 */
	private Schema schemaForRequest(AbstractRequest request) throws SchemaNotDefinedException {
		Schema schema;
		// Group requests use the schema named by the request type and fall back to "group". All
		// other requests use "account".
		if (request.isGroupRequest()) {
			schema = this.getSchema(request.getType(), false);
			if (schema == null)
				schema = this.getSchema("group");
		} else
			schema = this.getSchema("account");
		return schema;
	}

	/**
	 * This method handles the Object Request for the user.
	 * 
	 * @param schema 
	 *          jdbc connector Schema 
	 * @param plan 
	 *          ProvisioningPlan instance     
	 * @param abstrReq
	 * 	     	Abstract Request
	 * @param result 
	 * 			ProvisioningResult instance 
	 * @return  ProvisioningResult instance
	 * @throws Exception the exception
	 */
	private ProvisioningResult handleObjectRequest(Schema schema, ProvisioningPlan plan, AbstractRequest abstrReq,
			ProvisioningResult result) throws Exception {
		ObjectOperation op = abstrReq.getOp();
		String provisionOperationRule = null;
		// Each operation reads its own rule name from the configuration. Operations without a case
		// leave the name null.
		switch (op) {
			case Create :
				provisionOperationRule = getStringAttribute("peoplesofthrCreateProvisioningRule");
				break;
			case Modify :
				provisionOperationRule =  getStringAttribute("peoplesofthrModifyProvisioningRule");
				break;
			case Delete :
				provisionOperationRule = getStringAttribute("peoplesofthrDeleteProvisioningRule");
				break;
			case Disable :
				provisionOperationRule = getStringAttribute("peoplesofthrDisableProvisioningRule");
				break;
			case Enable :
				provisionOperationRule = getStringAttribute("peoplesofthrEnableProvisioningRule");
				break;
			case Unlock :
				provisionOperationRule = getStringAttribute("peoplesofthrUnlockProvisioningRule");
				break;
			default:
				if(_log.isDebugEnabled())
					_log.debug("Case not handled ");	
				break;
		}
		if(_log.isDebugEnabled())
			_log.debug(" Provisioning rule is " + provisionOperationRule);	
		result = handleProvisionOperations(provisionOperationRule, schema, plan, abstrReq, result);
		return result;
	}

	/**
	 * This method handles the opening of the session.
	 * 
	 * @throws ConnectionFailedException
	 * @throws ConnectorException
	 */
	public void initSessionObject() throws ConnectionFailedException, ConnectorException {
	
		String psftUserName	  = getStringAttribute("psuser");
		String psftUserPassword = getStringAttribute("pspassword");
		String psftHostName  = getStringAttribute("host");
		String psftHostPort = getStringAttribute("port");
		// The component interface connection is tested with the PeopleSoft credentials before the
		// session is taken. The session is passed to rules as "session".
		testComponentInterface(psftUserName, psftUserPassword, psftHostName, psftHostPort);
		this._oSession = getSession();
	}

	/**
	 * This method creates the instance of Component interface 
	 * 
	 * @param ciName 
	 * 				name of the component interface
	 * @return ComponentInterface instance of component interface
	 * @throws ConnectorException
	 */
	public ComponentInterface getCIHandle(String ciName) throws ConnectorException {

		ComponentInterface newCI = null;
		try {

			newCI = initializeCI(ciName, null);

		} catch (ConnectorException e) {

			if (_log.isErrorEnabled())
				_log.error("Exception while updating email"+e.getMessage());
			throw e;
		}
		return newCI;
	}

	/**
	 * This helper method will be called for updating the collection attribute of the user.
	 * 
	 * @param collAttribute		
	 * The attribute how has collection.
	 * @param collObj	
	 * The attribute has information about the value need to be set. 	
	 * @param ci	
	 * component interface object for User.
	 * @param attrType	
	 * attribute value needs to be replaced.
	 * @return
	 * 	true if performed otherwise false.
	 */
	@SuppressWarnings({ "unchecked" })
	public Boolean updateCollectionAttributes(String collAttribute, Map<String, Object> collObj, ComponentInterface ci,String  attrType) throws ConnectorException {
		Boolean resultOper = false;
		List types = new ArrayList();
		try {
			PropertyInfo info = ci.getPropertyInfoByName(collAttribute);

			if (info.isCollection()) {
				DataCollection collection = ci.getCollectionPropertyByName(collAttribute);
				// Collects every existing type first, so the second loop can tell an update from
				// an insert.
				for (int i = 0; i < collection.getCount(); i++) {
					Item item = collection.getItem(i);
					String currentType = (String) item.getPropertyByName(attrType);
					types.add(currentType);
				}
				String type = (String)collObj.get(attrType);
				// On an empty collection neither loop runs, so a new item is inserted after them
				// before save() runs.
				for (int i = 0; i < collection.getCount(); i++) {
					Item item = collection.getItem(i);
					String currentType = (String) item.getPropertyByName(attrType);
					// The first item with an empty type gets a new item inserted at index 0.
					// Otherwise the item whose type matches is updated in place. When the type is
					// absent from the whole collection, a new item is inserted at the current
					// position, which is 0 on the first pass. For example, with types [HOME,
					// BUSN], BUSN updates the second item and CELL inserts at index 0.
					if(Util.isNullOrEmpty(currentType)) {
						item = collection.insertItem(0);
						addValue(item, ci, collObj);
						break;
					}else if (currentType.equals(type)) {
						addValue(item, ci, collObj);
						break;
					} else {
						if(!types.contains(type)) {
							item = collection.insertItem(i);
							addValue(item, ci, collObj);
							break;
						}
					}
				}
				if (types.isEmpty()) {
					addValue(collection.insertItem(0), ci, collObj);
				}
			}

			// save() runs even when the property is not a collection. A false return goes to
			// errorHandler.
			resultOper = ci.save();
			if (!(resultOper))
				errorHandler();
		} catch (ConnectorException e) {
			if (_log.isErrorEnabled())
				_log.error("Exception while updating email"+e.getMessage());
			throw e;
		}

		return resultOper;
	}

	/**
	 * This method performs the set operations on the attribute.
	 * 
	 * @param item	
	 *             An Interface that represents an item in a collection. This interface is used for set 
	 *             operations on the item, you can use a Item to set the values on created item.
	 * @param ci	
	 *            ComponentInterface instance 
	 * @param collObj	
	 *            Object contains the values need to be set.
	 */
	@SuppressWarnings({ "unchecked" })
	private void addValue(Item item, ComponentInterface ci, Map<String, Object> collObj) throws ConnectorException {
		Iterator iterator = collObj.entrySet().iterator();
		while (iterator.hasNext()) {
			
			// Every entry is set on the item, including the type key itself.
			Entry entry = (Entry) iterator.next();
			String name = (String)entry.getKey();
			Object value = entry.getValue();

			item.setPropertyByName(name, value);		
		}
	}

	/**
	 * This helper method performs actual set value operation.
	 * 
	 * @param ci	
	 * component interface object for User.
	 * @param propertyName	
	 * attribute value whose values needs to be replaced.
	 * @param value	
	 * value it needs to be set.
	 * 
	 * @return	
	 * true if performed otherwise false.
	 */
	@SuppressWarnings("unused")
	public boolean updateNonCollectionAttributes(ComponentInterface ci, String propertyName, Object value) throws ConnectorException {
		Boolean resultOper = false;
		try {
			// Each single property change is saved immediately.
			ci.setPropertyByName(propertyName, value);
			resultOper = ci.save();
			if (!(resultOper))
			{
				errorHandler();
			}
		} catch (ConnectorException e) {
			if (_log.isErrorEnabled())
				_log.error("Exception while updating value"+e.getMessage());
			throw e;
		}
		return resultOper;
	
	}
			
	private void logJarPathsForApplication(Application application)
	{		
		//get jar location from userdefined attribute
		String jar_location = (String)getStringAttribute("jar_locations");
		_log.info("Application name is: "+application.getName()+". Configuration 'jar_location' configured to value: "+jar_location);
		//get connector classpath from application config
		List connector_classpath = Util.otolForNonCSVList(application.getAttributeValue(CONFIG_CONNECTOR_CLASSPATH));
		_log.info("Application name is: "+application.getName()+". Configuration '"+CONFIG_CONNECTOR_CLASSPATH+"' configured  to value :"+connector_classpath);
	}
	
	/**
	 * This helper class is to fetch the users on the basis of page size and start
	 * instead of fetching all in one go.
	 */
	protected class PeopleSoftHRMSIterator extends JDBCObjectIterator {

		/**
		 * Next resource object.
		 */
		protected ResourceObject _next;
		
		/**
		 * Result set.
		 */
		protected ResultSet _result;
		
		/**
		 * JDBC connector Application schema.
		 */
		protected Schema _schema;
		
		/**
		 * JDBC Connection object instance.
		 */
		protected Connection _connection;
		
		/**
		 * Filter value.
		 */
		protected Filter _filter;
		
		/**
		 * Object type.
		 */
		protected String _objectType;
	
		/**
		 * SQL state.
		 */
		protected PreparedStatement _statement;
		
		/**
		 * First time indicator.
		 */
		protected boolean _firstIteration;

		/**
		 * Set when the current row could not be built.
		 */
		private boolean _rowFailed;
		
		/**
		 * Attribute iterator.
		 */
		@SuppressWarnings("unused")
		protected Iterator<?> _iterator;
		
		/**
		 * Attribute Map.
		 */
		Map<String, Object> _ops;
		
		/**
		 * Constructor.
		 * 
		 * @param schema
		 * 			JDBC connector Application schema
		 * @param statement
		 * 			SQL string instance
		 * @param result
		 * 			ResultSet instance
		 * @param con
		 * 			JDBC Application connection object
		 * @param options
		 * 			Attribute Map
		 * @param filter
		 * 			Filter value
		 * @param objectType
		 * 			Object type
		 */
		public PeopleSoftHRMSIterator(Schema schema, PreparedStatement statement, ResultSet result, Connection con, Map<String, Object> options, Filter filter, String objectType) {
			// Keeps its own references to the statement, result set and connection, because
			// getNextChunkofUsers re-executes the statement and swaps in a new result set.
			super(schema,statement,result,con);
			_firstIteration = true;
			_ops = options;
			_result = result;
			_statement = statement;
			_schema = schema;
			_connection = con;
			_filter = filter;
			_objectType = objectType;
			
		}// Constructor Ends
		
		
		/**
		 * The method builds the resource object of the current row.
		 * 
		 * @throws ConnectorException
		 */
		public void populateResourceObject() throws ConnectorException{
			try {
					// On the last row of a full chunk, its identity is read as the resume key for
					// the next query.
					if(currentCount == _pageSize){
						String attrName = _schema.getIdentityAttribute();
						_lastEntityName = _result.getString(attrName);
					}
					if (_log.isDebugEnabled()) {
						_log.debug("Current count: "+currentCount+" of chunksize");
					}			
					_next = buildObject(_connection, _schema, _result, _ops);
			}
			catch(Exception ex){
				if(_log.isErrorEnabled()) {
					_log.error("Exception on populateResourceObject: "+ex.getMessage(),ex);
				}
				_rowFailed = true;
				throw new ConnectorException(ex);
			}
			
		}// Function End
		
		/**
		 * This method is to decide whether the error is to be thrown or not.
		 * 
		 * @param message
		 * 			This is a exception message string.
		 * @return boolean
		 * 			true if it to be thrown, else false
		 */
		private boolean isExceptionsToThrow(String message) {
			boolean throwException = false;
			// This is a plain substring match, so a configured entry also matches longer messages
			// containing it. Wrapping in RuntimeException(ex) keeps the cause text in getMessage,
			// so matching still works after getNextChunkofUsers wraps an error.
			for (String exc : _exceptionList) {
				if (message.indexOf(exc) > -1) {
					throwException = true;
				}
			}
			// SQL Server range errors abort only when both markers appear in the same message.
			if (message.indexOf(OUT_OF_RANGE) > -1 && message.indexOf(SQLSERVEREXCEPTION) > -1) {
				throwException = true;
			}
			return throwException;
		}
		
		/**
		 * This method Returns true if there is next record.
		 * @return boolean. true if there is next record. Else, false.
		 */
		@Override
		public boolean hasNext() {
			boolean hasNextStatus;
			// A row that could not be built is skipped, and the next row is read.
			do {
				_rowFailed = false;
				hasNextStatus = readNext();
			} while (_rowFailed);
			return hasNextStatus;
		}

		private boolean readNext() {
			boolean hasNextStatus = false;
			try {		
			    // Each chunk holds at most _pageSize rows (setMaxRows). A chunk that ends short
			    // means the table is exhausted. A full chunk triggers another query that resumes
			    // after the last EMPLID read. With a page size of 1000 and 2500 employees, the
			    // chunks hold 1000, 1000 and 500 rows, and iteration stops when 500 < 1000. With
			    // exactly 2000 employees, a third query returns no rows and getNextChunkofUsers
			    // ends the iteration.
			    if ((_result == null) || (!_result.next())) {  
			    	if (currentCount < _pageSize){
			    		closeOpenCursors();
			    		hasNextStatus = false;
			    	}
					else {
						// The count restarts here and getNextChunkofUsers counts the first row of
						// the new chunk. Every chunk of N rows therefore reaches N again, which is
						// what the full-chunk test above relies on.
						currentCount = 0;
						hasNextStatus = getNextChunkofUsers(_filter, _ops, _objectType);	
					}
								
				}
			    else
			    {
			    	currentCount++;
					populateResourceObject();
			    	hasNextStatus = true;
			    }
			}
				
				catch (Exception ex) {
					// Exceptions whose message contains an entry of exceptionToThrow, by default
					// timeouts, socket write errors and connection resets, are rethrown to abort
					// aggregation, and so is any error in reading or fetching the rows. Other
					// errors in building a row are only logged, and that row is skipped.
					_log.debug("Exception on hasNext method" + ex);
					String message = ex.getMessage();
					boolean isException = isExceptionsToThrow(message);
					if (isException || !_rowFailed){						
						throw new RuntimeException(ex);
					}		
						
					if(_log.isErrorEnabled()) {
						_log.error("Exception on hasNext method: "+ex.getMessage(),ex);
					}
				}
			
			if (_log.isDebugEnabled()) { 
				_log.debug("hasNextStatus is "+hasNextStatus);
			}
				
			return hasNextStatus;
		
		}// Function End
		
		
		/**
		 * This method returns the next record value.
		 * @return the constructed ResourceObject.
		 */
		@Override
		public ResourceObject next(){
			// next() does not advance. It returns whatever the last hasNext() built, so hasNext()
			// must be called before each next().
			if (_next!=null) {
				return _next;
			}
			else {   
				throw new NoSuchElementException();
			}
			
		}// Function End
	
		
		/**
		 * This method closes the DBCursor.
		 */
		public void closeOpenCursors() {
			try {
			    if (_result != null) {
			    	_result.close();
			    	_result = null;
			    }
			}
			catch(Exception e) {
				if(_log.isErrorEnabled()) {
					_log.error("Exception on closeOpenCursors: ",e);
				}
				
			}
		
		
		}// Function End
		
		/**
		 * This method closes the statement.
		 */
		public void closeStatement() {
			try {
			    if (_statement != null) {
			    	_statement.close();
			    	_statement = null;
			    }
			}			
			catch(SQLException e) {
				if(_log.isErrorEnabled()) {
					_log.error("Exception while closing statement",e);
				}
			}
		
		}// Function End

		
		/**
		 * This method will close the all opened cursors and connection.
		 */
	    @Override
	    public void close() {
			// The iterator owns the connection opened by iterateObjects and closes it together
			// with its cursor and statement.
			closeOpenCursors();
			closeStatement();
			closeConnection(_connection);
	    }// Function End
	    
		
		/**
		 * This method return the next record to be fetched.
		 * @param filter
		 * 			Filter value 
		 * @param options
		 * 			Atributes
		 * @param objectType
		 * 			Object type
		 * @return Boolean
		 * @throws ConnectorException
		 */
	    public boolean getNextChunkofUsers(Filter filter, Map<String, Object> options,
				String objectType) throws ConnectorException {

	    	boolean more = false;
	    	if (_log.isDebugEnabled()) { 
	    		_log.debug("FETCH NEXT  Entity "+_lastEntityName);	    		
	    	}
			try {			
				closeOpenCursors();
				String sql = Util.otos(getSchemaConfig(_schema, "SQL"));
				if(!Util.isNothing(sql)){
					if(sql.contains(BIND_PARAMETER_PLACE_HOLDER)){
						// The same PreparedStatement is reused, so the max-rows limit set in
						// iterateObjects still applies to each chunk. Only the resume key changes.
						_statement.clearParameters();
						_statement.setString(1, _lastEntityName);
					}
					else {
						// Without the resume key the query cannot page, so the first chunk held
						// every row.
						return false;
					}
				}
				_result = executeStatement(_statement, true);
				
				// The first row of the new chunk is counted and built here, because hasNext takes
				// the chunk branch without doing so.
				if(_result != null && _result.next()) {
					currentCount++;
					populateResourceObject();
					more = true;
				}
				else{
					closeOpenCursors();
				}
				
			}catch(ConnectorException e) {
				throw e;
			}
			catch(Exception ex){
				throw new RuntimeException(ex);
			}		
				return more;
		
		}// Function End

	}// Class PeopleSoftHRMSIterator End

}// Class PeopleSoftHRMSConnector End
