package branobex.connector;

import connector.common.Util;
import connector.common.logging.ConnectorLogger;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang.StringUtils;
import branobex.object.Filter;
import branobex.object.ResourceObject;
import branobex.object.Schema;

/**
 * IdentityIQ connector to SAP HANA.
 */

@SuppressWarnings({ "unchecked", "rawtypes", "unused" })
public class SAPHANAConnector extends JDBCConnector {

	private static final ConnectorLogger log = ConnectorLogger.getLogger(SAPHANAConnector.class);

	// ////////////////////*
	// *
	// *
	// Variables
	// *
	// *
	// ////////////////////*

	private JDBCConnector.JDBCObjectIterator iterator;
	private PreparedStatement _rolePreparedStatement;
	private PreparedStatement _rolePreparedStatementWithoutSchema;
	private PreparedStatement _rolePreparedStatementWithSchema;

	private int _pwdLockTimeVal;

	private String _maxConnectAttempts;
	private String _applicationName;
	private ObjectType _currObjType;
	private List<String> _finalColumnNames;
	private List<String> _columnList;
	/**
	 * States for the object types (roles or users or unknown)
	 */
	enum ObjectType {
		UNKNOWN, ACCOUNT, CATALOG_ROLE, REPOSITORY_ROLE;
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
}
