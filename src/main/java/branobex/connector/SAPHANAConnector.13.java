package branobex.connector;

import connector.common.logging.ConnectorLogger;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.List;
import java.util.Map;
import branobex.object.Filter;
import branobex.object.Schema;

/**
 * Connector for SAP HANA Application.
 * 
 */
public class SAPHANAConnector extends JDBCConnector {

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
	 * The current type decides which role statements initializePreparedStatements prepares.
	 */
	enum ObjectType {
		UNKNOWN, ACCOUNT, CATALOG_ROLE, REPOSITORY_ROLE

	}
    private long _lastEntityName;
    private int _pageSize;
    private static final ConnectorLogger log;
    private PreparedStatement _aggregatePreparedStatement;
    private PreparedStatement _rolePreparedStatement;
    private PreparedStatement _rolePreparedStatementWithoutSchema;
    private PreparedStatement _rolePreparedStatementWithSchema;
    private PreparedStatement _privilegePreparedStatement;
    private long activeAccountRecordCount;
    private String _applicationName;
	private String _effectiveDateForTerminatedAccounts;
	private ObjectType  _currObjType;
	
	private List<String> _finalColumnNames;
}
