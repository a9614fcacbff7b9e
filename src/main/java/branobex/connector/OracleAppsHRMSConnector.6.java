package branobex.connector;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import oracle.jdbc.OracleConnection;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

import branobex.connector.oraclehrms.OracleHRMSExceptionHandlerService;
import branobex.connector.oraclehrms.OracleHRMSExceptionOperationTypes;
import branobex.connector.util.JDBCUtil;
import branobex.object.Filter;
import branobex.object.ResourceObject;
import branobex.object.Schema;
import branobex.tools.GeneralException;

public class OracleAppsHRMSConnector extends JDBCConnector  {
	private static Log log = LogFactory.getLog(OracleAppsHRMSConnector.class);

	public boolean _aggregateMode;
	
	private int branoBexUserId;
	private boolean useEnhancedAggregation;
	
	private OracleHRMSExceptionHandlerService _exceptionHandlerService;
	
	//To know at what does while executing an Exception.
	private OracleHRMSExceptionOperationTypes _currOpType;
	
	
	/**
	 * Looks up one person created by the proxy user. It first tries a query that requires a job,
	 * then falls back to one without the per_jobs join that also returns supervisor_id and
	 * position_id. Returns null when neither query finds a row.
	 */
	private ResourceObject aggregationQueryForProxyUser(Schema schema,Connection con, String id,Map<String, Object> options) throws ObjectNotFoundException{
		
		ResultSet organisationStatusResults = null;
		ResultSet branobexUserResults = null;
		ResourceObject ro = null;
		PreparedStatement preStatement=null;
		PreparedStatement preStatementForCreatedByBranobex=null;
		try{
				//Query for normal search
			StringBuilder queryForJob = new StringBuilder(); 
		    queryForJob.append("SELECT DISTINCT a1.employee_number, a1.full_name,a1.person_id, ");
		    queryForJob.append("a1.first_name, a1.last_name,a1.middle_names,TO_CHAR(a1.effective_start_date, 'YYYYMMDD') AS start_date, ");
		    queryForJob.append("TO_CHAR(a1.effective_end_date, 'YYYYMMDD') AS end_date, ");
		    queryForJob.append("TO_CHAR(a2.effective_start_date, 'YYYYMMDD') AS assignment_start_date, ");
		    queryForJob.append("TO_CHAR(a2.effective_end_date, 'YYYYMMDD') AS assignment_end_date, ");
		    queryForJob.append("a1.sex AS gender,a1.email_address AS email_address, ");
		    queryForJob.append("a1.marital_status,TO_CHAR(a1.date_of_birth, 'YYYYMMDD') AS date_of_birth, ");
		    queryForJob.append("a5.name  AS organization,a6.user_person_type   AS person_type, ");
		    queryForJob.append("a7.displayed_name AS business_group,a8.name AS job, ");
		    queryForJob.append("a9.user_status AS assignment_status, ");
		    queryForJob.append("a1.created_by    AS created_by FROM per_all_people_f  a1, ");
		    queryForJob.append("per_all_assignments_f  a2, ");
		    queryForJob.append("hr_all_organization_units  a5, ");
		    queryForJob.append("per_person_types  a6, per_job_groups  a7,per_jobs  a8, ");
		    queryForJob.append("per_assignment_status_types   a9, ");
		    queryForJob.append("per_person_type_usages_f  a10 ");
		    queryForJob.append("WHERE a1.person_id = ? AND a2.assignment_number IS NOT NULL ");
		    queryForJob.append("AND a1.effective_start_date <=sysdate and a1.effective_end_date >=sysdate ");
		    queryForJob.append("AND a2.effective_start_date <= SYSDATE ");
		    queryForJob.append("AND a2.effective_end_date >= SYSDATE ");
		    queryForJob.append("AND a1.person_id = a2.person_id AND a1.person_id = a10.person_id ");
		    queryForJob.append("AND a6.person_type_id = a10.person_type_id ");
		    queryForJob.append("AND a6.default_flag = 'Y' AND a10.effective_start_date <= SYSDATE ");
		    queryForJob.append("AND a10.effective_end_date >= SYSDATE ");
		    queryForJob.append("AND a2.organization_id = a5.organization_id AND a2.business_group_id = a7.business_group_id ");
		    queryForJob.append("AND a2.job_id = a8.job_id  AND a2.assignment_status_type_id = a9.assignment_status_type_id ");
		    // Dates are YYYYMMDD strings, so they sort correctly as text ("20240101" sorts after
		    // "20231231"). Only the first row is read, so the row that ends latest, and then the
		    // most recently started assignment, wins.
		    queryForJob.append(" AND a1.created_by = ?  ORDER BY end_date DESC,assignment_start_date DESC");
		    
		    
		    String sql = queryForJob.toString();
		    if(log.isDebugEnabled())
		    log.debug("Query for fetching users created Branobex proxy user is "+sql);
		 	preStatement=con.prepareStatement(sql);
		 	preStatement.setString(1,id);
		 	// The created_by parameter is bound only when branoBexUserId is not -2.
		 	if(branoBexUserId != -2)
		 		preStatement.setInt(2,branoBexUserId);
		 	
			organisationStatusResults=preStatement.executeQuery();
			// Only the first row of each query is turned into an object. Any further rows for the
			// same person are ignored.
			if(organisationStatusResults.next()){
				ro=this.buildObject(con,schema,organisationStatusResults,options,false);
			}else{
				// fall back to a query without the job tables
				StringBuilder query = new StringBuilder();
				
				query.append("SELECT DISTINCT a1.employee_number, a1.full_name, a1.person_id, a1.first_name,");
				query.append(" a1.last_name,a1.middle_names,TO_CHAR(a1.effective_start_date, 'YYYYMMDD') AS start_date,");
				query.append(" TO_CHAR(a1.effective_end_date, 'YYYYMMDD') AS end_date,");
				query.append(" TO_CHAR(a2.effective_start_date, 'YYYYMMDD') AS assignment_start_date,");
				query.append(" TO_CHAR(a2.effective_end_date, 'YYYYMMDD') AS assignment_end_date,");
				query.append(" a1.sex  AS gender,a1.email_address AS email_address,a1.marital_status,");
				query.append(" TO_CHAR(a1.date_of_birth, 'YYYYMMDD') AS date_of_birth,a2.supervisor_id,");
				query.append(" a2.position_id,a5.name  AS organization,a6.user_person_type  AS person_type,");
				query.append(" a7.displayed_name AS business_group,a9.user_status AS assignment_status,");
				query.append(" a1.created_by  AS created_by FROM per_all_people_f  a1,per_all_assignments_f a2,");
				query.append(" hr_all_organization_units  a5,per_person_types  a6,per_job_groups a7,");
				query.append(" per_assignment_status_types   a9,per_person_type_usages_f  a10");
				query.append(" WHERE a1.person_id = ?");
				query.append(" AND a1.effective_start_date <=sysdate and a1.effective_end_date >=sysdate ");
				query.append(" AND  a2.assignment_number IS NOT NULL AND a2.effective_start_date <= SYSDATE");
				query.append(" AND a2.effective_end_date >= SYSDATE AND a1.person_id = a2.person_id");
				query.append(" AND a1.person_id = a10.person_id  AND a6.person_type_id = a10.person_type_id");
				query.append(" AND a6.default_flag = 'Y' AND a10.effective_start_date <= SYSDATE");
				query.append(" AND a10.effective_end_date >= SYSDATE ");
				query.append(" AND a2.organization_id = a5.organization_id AND a2.business_group_id = a7.business_group_id");
				query.append(" AND a2.assignment_status_type_id = a9.assignment_status_type_id");
				query.append(" AND a1.created_by = ?  ORDER BY end_date DESC, assignment_start_date DESC");
				
				String sqlForCreatedByBranobex = query.toString();
				if(log.isDebugEnabled())
			    log.debug("Query for fetching users created Branobex proxy user is "+sqlForCreatedByBranobex);	
			    
				preStatementForCreatedByBranobex=con.prepareStatement(sqlForCreatedByBranobex);
 			 	preStatementForCreatedByBranobex.setString(1,id);
 			 	if(branoBexUserId != -2)
 			 		preStatementForCreatedByBranobex.setInt(2,branoBexUserId);
 			 	
				branobexUserResults=preStatementForCreatedByBranobex.executeQuery();
				if(branobexUserResults.next()){
					ro=this.buildObject(con,schema,branobexUserResults,options,false);			
			    }
			}
			// The marker role is added only when one of the two queries found the person.
			if(ro != null)
			ro.setAttribute("ROLE_NAME", "BranoBex_Proxy_Virtual");
			
		}		
		catch(ObjectNotFoundException exception){
			if ( log.isWarnEnabled() )
				log.warn("ObjectNotFoundException in aggregationQueryForProxyUser method for identity " + id + " Exception : "+ exception,exception);
			throw exception;
		}
		catch(Exception e){
			if ( log.isWarnEnabled() )
				log.warn("ObjectNotFoundException in aggregationQueryForProxyUser method for identity " + id + " Exception : "+ e,e);

			throw new RuntimeException(e);
		}
		finally{
			JDBCUtil.closeStatement(preStatement);
			JDBCUtil.closeStatement(preStatementForCreatedByBranobex);
			JDBCUtil.closeResult(organisationStatusResults);
			JDBCUtil.closeResult(branobexUserResults);
		}
		return ro;
	}
	@Override
	public JDBCObjectIterator iterateObjects(
			String objectType, Filter filter, Map<String, Object> options)
			throws ConnectorException {
		Schema schema = getSchema(objectType);
		initObjectType(schema);
		JDBCObjectIterator iterator = null;
		Connection connection  = null;
		PreparedStatement statement = null;
		ResultSet results = null;
		List schema_attr = new ArrayList();

		// Read again on every call, so a configuration change takes effect on the next
		// aggregation.
		_aggregateMode = getBooleanAttribute("aggregateOnlyOrganisationData");
		_currOpType = OracleHRMSExceptionOperationTypes.ITERATE; 
		
		try
		{
			String driverClass =
				getStringAttribute("jdbcDriverClass");
			// The connector attributes jdbcDriverClass and dbURL take precedence. The schema
			// config is required only when they are absent.
			if (driverClass == null)
				driverClass = (String)getRequiredSchemaConfig(schema, "driverClass");
			
			String url = getStringAttribute("dbURL");
			if (url == null)
				url = (String)getRequiredSchemaConfig(schema, "url");
			
			String user = (String)getRequiredSchemaConfig(schema, "user");
			
			String password = getEncryptedSchemaConfig(schema, "password");
			
			// Loads the driver class before DriverManager is asked for a connection.
			Class.forName(driverClass);
			schema_attr = schema.getAttributes();
			// Checked before any connection is opened, so an empty schema fails without touching
			// the database.
			if(schema_attr.isEmpty())
				throw new ConnectorException("Schema attributes cannot be zero");
			
			
			connection = DriverManager.getConnection(url, user, password);
			
	
			// This cast only succeeds with the Oracle JDBC driver. Any other driver fails here,
			// and that failure reaches the generic handler below.
			OracleConnection ocon = (OracleConnection)connection;
			ocon.setImplicitCachingEnabled(true);
			// Implicit caching reuses prepared statements that have the same SQL text, keeping up
			// to 10 per connection. This helps because the per-person queries run again for every
			// person.
			ocon.setStatementCacheSize(10);

			
			// initialize the proxy user to be queried for when aggregating data.
			// Pass false indicating its not provisioning
			initializeProxyUser(connection,false);
			
			// build the query and prepare the statement
			String sql = iterateObjectsSQL();
			if ( log.isDebugEnabled() )  
				log.debug("query is  " + sql);
			statement = getStatement(connection, sql);
			
			// Only the enhanced query has a placeholder. This binding must stay in step with
			// iterateObjectsSQL.
			if(useEnhancedAggregation)
				statement.setInt(1, branoBexUserId);
			
			// Nothing is closed here on success, because the iterator owns the connection,
			// statement and result set from this point on.
			results = executeStatement(statement, true);
			// the iterator takes over the connection, statement and result set
			iterator = new OracleAppsHRMSObjectIterator(schema, statement, results, connection, options);
			
			
		}catch (SQLException e) {
			// If the handler returns instead of throwing, the method returns a null iterator.
			_exceptionHandlerService.handleException(e, null, _currOpType);
			
		}catch (Exception e) {
			_exceptionHandlerService.handleException(e, null, _currOpType);
		}
		return iterator;
	}
	
	
	/**
	 * Returns the first W1 phone for the person, or null if there is none.
	 */
	private String getWorkTelephoneAttribute(Connection connection, String personId) throws ConnectorException{
		String phone = null;
		PreparedStatement getPhoneStatement = null;
		ResultSet getPhoneResults = null;
		try{
			// fetch the telephone of type 'W1' (Work telephone)
			StringBuilder getPhoneQuery = new StringBuilder();
			getPhoneQuery.append("SELECT PHONE_NUMBER FROM PER_PHONES WHERE PARENT_ID=? AND PARENT_TABLE = 'PER_ALL_PEOPLE_F' AND PHONE_TYPE= ?");	
			getPhoneStatement =  connection.prepareStatement(getPhoneQuery.toString());
			getPhoneStatement.setString(1, personId);
			getPhoneStatement.setString(2, "W1");
			getPhoneResults = getPhoneStatement.executeQuery();
			if(getPhoneResults.next())
				phone = getPhoneResults.getString("PHONE_NUMBER");
		}
		catch (SQLException sqle) {
			throw new ConnectorException(sqle);

		}
		catch (Exception e) {
			throw new ConnectorException(e);
		}
		finally{
			JDBCUtil.closeStatement(getPhoneStatement);
			JDBCUtil.closeResult(getPhoneResults);
		}
		return phone;
		
	}
	
	
	/**
	 * In enhanced mode, only people created by the proxy user are listed, and only current
	 * employees with an employee number or current contingent workers with an NPW number. The
	 * single placeholder is created_by.
	 */
	private String iterateObjectsSQL() {
		
		StringBuilder sql = new StringBuilder();
		if(useEnhancedAggregation){
			// DISTINCT collapses repeated PERSON_ID rows, so each person is iterated once.
			sql.append("SELECT DISTINCT PERSON_ID FROM PER_ALL_PEOPLE_F where effective_start_date <= sysdate");
			sql.append(" and effective_end_date >= sysdate and created_by = ? and ((current_employee_flag ='Y' and employee_number is not null)");
			sql.append(" or (current_npw_flag ='Y' AND NPW_number is not null))");
		}
		else{
			sql.append("SELECT DISTINCT PERSON_ID FROM PER_ALL_PEOPLE_F where effective_start_date <= sysdate and effective_end_date >= sysdate");
		}
		return sql.toString();
	}
	
	/**
	 * Returns an empty string when enhanced aggregation is off. This query has no placeholder, so
	 * no parameter is bound.
	 */
	private String iterateObjectsSQLForAllValidEmpAndContractors() {
		StringBuilder sql = new StringBuilder();
		if(useEnhancedAggregation){
			sql.append("SELECT DISTINCT PERSON_ID FROM PER_ALL_PEOPLE_F where effective_start_date <= sysdate");
			sql.append(" and effective_end_date >= sysdate and ((current_employee_flag ='Y' and employee_number is not null)");
			sql.append(" or (current_npw_flag ='Y' AND NPW_number is not null))");
		}
		return sql.toString();
	}

	private ResourceObject buildObject(Connection connection, Schema schema,
			ResultSet result, Map<String, Object> options, boolean isSingle)
			throws SQLException, ConnectorException ,GeneralException{
		ResourceObject object = null;
		Map _ruleState = null;
		
		boolean isPrimaryAssignmentOnly = false;
		// No rule state is passed, so buildMap always receives null here.
		Map map_schema = buildMap(result, schema,_ruleState,connection);
		// A null map from buildMap yields a null object instead of an exception.
		if (map_schema != null) {
			
			this.getMapWithFormatedDates(map_schema);
			if ( log.isDebugEnabled() ) { 
				log.debug("Map is  " + map_schema);	
			}			
			// Always called with isPrimaryAssignmentOnly set to false.
			object = defaultTransformObject(schema, map_schema,
					isPrimaryAssignmentOnly);
			
		}		
		return object;
	}
	
    // reformats the start, end and birth dates through checkDateFormat
	public void getMapWithFormatedDates(Map<String, Object> map_schema)
	{
		String tempDate = null;
		try
		{
	    tempDate = (String)map_schema.get("START_DATE");
	    // The map is changed in place. Keys that are missing or hold an empty string are left
	    // untouched. A non-String value fails the cast and ends up wrapped in a RuntimeException.
	    if (tempDate != null && tempDate.length() > 0) 
	    {
	    	tempDate = checkDateFormat(tempDate,false);
	    	map_schema.put("START_DATE", tempDate);	        
	    }
	    tempDate =  (String)map_schema.get("END_DATE");
	    if (tempDate != null && tempDate.length() > 0) 
	    {
	    	tempDate = checkDateFormat(tempDate,false);
	    	map_schema.put("END_DATE", tempDate);	        
	    }
	    tempDate =  (String)map_schema.get("DATE_OF_BIRTH");
	    if (tempDate != null && tempDate.length() > 0) 
	    {
	    	tempDate = checkDateFormat(tempDate,false);
	    	map_schema.put("DATE_OF_BIRTH", tempDate);	        
	    }
		}catch (Exception e) {
			throw new RuntimeException(e);
		} 
	}
    
}
