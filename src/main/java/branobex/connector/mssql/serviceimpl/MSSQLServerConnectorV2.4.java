package branobex.connector.mssql.serviceimpl;

import connector.common.Util;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import branobex.connector.ConnectorException;
import branobex.connector.JDBCConnector;
import branobex.object.Permission;
import branobex.object.ResourceObject;
import branobex.object.Schema;

public class MSSQLServerConnectorV2 extends JDBCConnector {

	private static final Log _log = LogFactory.getLog(MSSQLServerConnectorV2.class);

	private HashMap<String, String> hMapDBData;
	List<List<String>> listOfDBNames;

	private PreparedStatement userServerPermStmt;

	/**
	 * Collects the server-level permissions granted to the login whose principal_id is on
	 * userObject. They are stored under directPermissions.
	 */
	private void getServerPerms(Connection con, ResourceObject userObject)
			throws SQLException, ConnectorException {

		ArrayList<String> permissionList = new ArrayList<String>();

		// server level permissions granted to the login
		if (userServerPermStmt == null) {
			userServerPermStmt = this.getStatement(con,
					" SELECT" + " dp.name AS principal_name," + " dp.principal_id,"
							+ "  dp.type_desc AS principal_type_desc,"
							+ " grantor.name AS grantor," + " p.class_desc," + " p.major_id,"
							+ " (select " + " case "
							+ " type_desc when 'SQL_LOGIN' then 'LOGIN' when 'SERVER_ROLE' then 'SERVER ROLE' else 'SERVER'"
							+ " end from sys.server_principals  where principal_id = p.major_id ) as securable ,"
							+ " 'object_name' = CASE"
							+ " class_desc"
							+ "     WHEN  'DATABASE' THEN DB_NAME()"
							+ " WHEN  'SCHEMA' THEN SCHEMA_NAME(major_id)"
							+ "     WHEN  'OBJECT_OR_COLUMN' THEN OBJECT_NAME(major_id)"
							+ " WHEN  'DATABASE_PRINCIPAL' THEN USER_NAME(major_id)"
							+ "     WHEN  'ASSEMBLY' THEN (SELECT name collate database_default AS name FROM sys.assemblies WHERE assembly_id=major_id)"
							+ " WHEN  'TYPE' THEN TYPE_NAME(major_id)"
							+ "     WHEN  'XML_SCHEMA_COLLECTION' THEN (SELECT name collate database_default AS name FROM sys.xml_schema_collections WHERE xml_collection_id=major_id)"
							+ "     WHEN  'MESSAGE_TYPE' THEN (SELECT name collate database_default AS name FROM sys.service_message_types WHERE message_type_id=major_id)"
							+ " WHEN 'SERVICE_CONTRACT' THEN (SELECT name collate database_default AS name FROM sys.service_contracts WHERE service_contract_id=major_id)"
							+ "     WHEN 'SERVICE' THEN (SELECT name collate database_default AS name FROM sys.services WHERE service_id=major_id)"
							+ " WHEN 'REMOTE_SERVICE_BINDING' THEN "
							+ " (SELECT name collate database_default AS name FROM sys.remote_service_bindings WHERE remote_service_binding_id=major_id)"
							+ " WHEN 'ROUTE' THEN (SELECT name collate database_default AS name FROM sys.routes WHERE route_id=major_id)"
							+ " WHEN 'FULLTEXT_CATALOG' THEN (SELECT name collate database_default AS name FROM sys.fulltext_catalogs WHERE fulltext_catalog_id=major_id)"
							+ " WHEN 'SYMMETRIC_KEY' THEN "
							+ "      (SELECT name collate database_default AS name FROM sys.symmetric_keys WHERE symmetric_key_id=major_id)"
							+ " WHEN 'CERTIFICATE' THEN "
							+ "      (SELECT name collate database_default AS name FROM sys.certificates WHERE certificate_id=major_id)"
							+ " WHEN 'ASYMMETRIC_KEY' THEN "
							+ "      (SELECT name collate database_default AS name FROM sys.asymmetric_keys WHERE asymmetric_key_id=major_id)"
							+ " WHEN 'SERVER' THEN (SELECT name collate database_default AS name FROM sys.servers WHERE server_id=major_id)"
							+ " WHEN 'SERVER_PRINCIPAL' THEN SUSER_NAME(major_id)"
							+ " WHEN 'ENDPOINT' THEN (SELECT name collate database_default AS name FROM sys.endpoints WHERE endpoint_id=major_id)"
							+ " ELSE '?'"
							+ " END," + " p.permission_name," + " ao.type_desc AS object_desc,"
							+ " p.state_desc AS permission_state_desc," + " dp.sid"
							+ " FROM sys.server_permissions p"
							+ " INNER JOIN sys.server_principals dp ON p.grantee_principal_id = dp.principal_id"
							+ " LEFT JOIN sys.server_principals grantor ON p.grantor_principal_id = grantor.principal_id"
							+ " LEFT JOIN sys.all_objects ao ON p.major_id = ao.object_id"
							+ " WHERE " + " dp.principal_id = ?" + " ORDER BY object_name "
							+ " ");
		}

		String pid = ((String) userObject.getStringAttribute("principal_id"));

		userServerPermStmt.setString(1, pid);

		ResultSet rsUserPerm = null;

		try (ResultSet rsUserPermCopy = executeStatement(userServerPermStmt, false)) {
			rsUserPerm = rsUserPermCopy;
			while (rsUserPerm.next()) {
				addPermission(con, rsUserPerm, permissionList, false);
			}

			// When there are no server permissions, directPermissions is left unset rather than
			// set to an empty list.
			if (!permissionList.isEmpty())
				userObject.put("directPermissions", permissionList);

		}
	}

	JDBCObjectIterator iterator;

	/**
	 * Queries every batch in listOfDBNames, one UNION ALL statement per batch, and fills
	 * dbUserList, roleList and permsList through executeLoginDBUserStmt. listOfDBNames and
	 * hMapDBData must be populated before this runs.
	 */
	private void getDBUsersForLoginUserWithUnion(String principalIdOfLoginUser, Connection con,
			Schema accountSchema, ArrayList<String> dbUserList, ArrayList<String> roleList, List<Permission> permsList)
			throws ConnectorException {

		int listOfDBNamesSize = 0;

		listOfDBNamesSize = listOfDBNames.size();

		// one UNION ALL query per batch of database names
		for (int iterator = 0; iterator < listOfDBNamesSize; iterator++) {

			List<String> localDBNameList = listOfDBNames.get(iterator);

			StringBuilder unionQueryToGetAllDBRoles = null;

			for (String dbName : localDBNameList) {

				String databaseId = hMapDBData.get(dbName);

				// The first database of a batch opens the statement and each later one is joined
				// with UNION ALL. An empty batch leaves the builder null, and
				// executeLoginDBUserStmt then does nothing.
				if (unionQueryToGetAllDBRoles == null) {

					unionQueryToGetAllDBRoles = new StringBuilder();
					unionQueryToGetAllDBRoles.append(getDBUserQuery(dbName));

				} else {

					unionQueryToGetAllDBRoles.append("\nUNION ALL\n");
					unionQueryToGetAllDBRoles.append(getDBUserQuery(dbName));

				}

			}

			executeLoginDBUserStmt(con, unionQueryToGetAllDBRoles, accountSchema.includePermissions(),
					principalIdOfLoginUser,
					localDBNameList, dbUserList, roleList, permsList);

		}

		return;
	}

	/**
	 * Runs the database-user query for one batch. It then builds and runs one role query and, when
	 * asked, one permission query, with one fragment for each database user found.
	 */
	private void executeLoginDBUserStmt(Connection con, StringBuilder unionQueryBuilderToFetchDBUsers,
			boolean includePermissions, String principalIdOfLoginUser, List<String> dbNameList,
			ArrayList<String> dbUserList,
			ArrayList<String> roleList, List<Permission> permsList) throws ConnectorException {

		List<Map<String, Object>> listOfDBUserMap = new ArrayList<>();
		Map<String, Object> dbUserDetailMap = null;

		StringBuilder sqlForDatabaseRole = null;
		StringBuilder sqlDatabasePermission = null;

		if (unionQueryBuilderToFetchDBUsers != null) {

			if (_log.isDebugEnabled()) {
				_log.debug(new StringBuilder(" Query to get db user:- ")
						.append(unionQueryBuilderToFetchDBUsers).toString());
			}

			try (PreparedStatement preparedStatement = getStatement(con,
					unionQueryBuilderToFetchDBUsers.toString());) {

				setBindParamatersForDBUserUNIONQuery(preparedStatement, dbNameList, principalIdOfLoginUser);

				try (ResultSet rs = executeStatement(preparedStatement, true);) {

					while (rs.next()) {

						dbUserDetailMap = new HashMap<>();

						String databaseName = rs.getString("database_name");
						String dbUserName = rs.getString("name");

						StringBuilder fullName = new StringBuilder(dbUserName);
						// Builds the key "name@database", for example "app_user@Sales". The role
						// and permission queries are bound with this value.
						fullName.append("@").append(databaseName);

						dbUserDetailMap.put("dbUserFullName", fullName.toString());

						dbUserDetailMap.put("principal_id", rs.getString("principal_id"));

						dbUserDetailMap.put("database_name", databaseName);

						dbUserDetailMap.put("database_id", rs.getString("database_id"));

						listOfDBUserMap.add(dbUserDetailMap);

						// Fragments are appended in the same order as listOfDBUserMap. The role
						// and permission binders walk that list to fill the placeholders, so the
						// two must stay in step.
						if (sqlForDatabaseRole == null) {
							sqlForDatabaseRole = new StringBuilder();
							prepareDatabaseRoleQueryWithUnion(databaseName, sqlForDatabaseRole);
						} else {
							sqlForDatabaseRole.append("\nUNION ALL\n");
							prepareDatabaseRoleQueryWithUnion(databaseName, sqlForDatabaseRole);
						}

						if (includePermissions) {

							if (sqlDatabasePermission == null) {
								sqlDatabasePermission = new StringBuilder();
								preparedDatabasePermsQueryWithUnion(databaseName, sqlDatabasePermission);
							} else {
								sqlDatabasePermission.append("\nUNION ALL\n");
								preparedDatabasePermsQueryWithUnion(databaseName, sqlDatabasePermission);
							}

						}

					}

					if (sqlForDatabaseRole != null) {

						// This ORDER BY is appended after every UNION ALL part, so it sorts the
						// whole combined result.
						sqlForDatabaseRole
								.append(" ORDER BY role_name");

						getDatabaseRoles(con, sqlForDatabaseRole, listOfDBUserMap, dbUserList, roleList);

					}

					// Permissions are fetched only when role lookup added at least one role.
					// dbUserDetailMap is non-null only if the user query returned at least one
					// row.
					if (!Util.isEmpty(roleList)) {

						if (includePermissions
								&& !Util.isEmpty(dbUserDetailMap)
								&& sqlDatabasePermission != null) {

							sqlDatabasePermission.append(" ORDER BY object_name");
							getDBPermission(con, sqlDatabasePermission, listOfDBUserMap, permsList, dbUserList);
						}
					}
				}
			} catch (SQLException e) {
				throw new ConnectorException(e);
			}
		}
	}

	private void setBindParamatersForDBUserUNIONQuery(PreparedStatement preparedStatement,
			List<String> dbNameList, String principalIdOfLoginUser) throws ConnectorException {

		String databaseId;

		// With no principal id, no parameters are bound at all.
		if (preparedStatement == null || Util.isEmpty(principalIdOfLoginUser)) {
			return;
		}

		try {

			int bindPrepStmtVar = 0;

			for (String dbName : Util.safeIterable(dbNameList)) {
				databaseId = hMapDBData.get(dbName);
				// Each database fragment takes three parameters in this order: database id,
				// database name, login principal id. Two databases therefore use indexes 1 to 6.
				// This order and the list order must match the fragments built in
				// getDBUsersForLoginUserWithUnion.
				preparedStatement.setString(++bindPrepStmtVar, databaseId);
				preparedStatement.setString(++bindPrepStmtVar, dbName);
				preparedStatement.setString(++bindPrepStmtVar, principalIdOfLoginUser);
			}

		} catch (SQLException e) {
			throw new ConnectorException(e.getMessage(), e);
		}
	}

	private void setBindParamatersForDBUserRoleUNIONQuery(PreparedStatement preparedStatement,
			List<Map<String, Object>> listOfDBUserMap) throws ConnectorException {

		if (preparedStatement == null) {
			return;
		}

		try {

			int bindPrepStmtVar = 0;
			for (Map<String, Object> dbUserDetailMap : Util.safeIterable(listOfDBUserMap)) {
				// Role fragments take three parameters per database user in this order: database
				// name, full name, principal id.
				preparedStatement.setString(++bindPrepStmtVar,
						(String) dbUserDetailMap.get("database_name"));

				preparedStatement.setString(++bindPrepStmtVar,
						(String) dbUserDetailMap.get("dbUserFullName"));

				preparedStatement.setString(++bindPrepStmtVar,
						(String) dbUserDetailMap.get("principal_id"));

			}

		} catch (SQLException e) {
			throw new ConnectorException(e.getMessage(), e);
		}
	}

	private void setBindParamatersForDBUserPermUNIONQuery(PreparedStatement preparedStatement,
			List<Map<String, Object>> listOfDBUserMap) throws ConnectorException {

		if (preparedStatement == null) {
			return;
		}

		try {

			int bindPrepStmtVar = 0;
			for (Map<String, Object> dbUserDetailMap : Util.safeIterable(listOfDBUserMap)) {
				// Permission fragments use a different order from the role fragments: full name,
				// database id, principal id.
				preparedStatement.setString(++bindPrepStmtVar,
						(String) dbUserDetailMap.get("dbUserFullName"));

				preparedStatement.setString(++bindPrepStmtVar,
						(String) dbUserDetailMap.get("database_id"));

				preparedStatement.setString(++bindPrepStmtVar,
						(String) dbUserDetailMap.get("principal_id"));

			}

		} catch (SQLException e) {
			throw new ConnectorException(e.getMessage(), e);
		}
	}

	/**
	 * Runs the combined permission query and records permissions for the database users in
	 * dbUserList.
	 */
	private void getDBPermission(final Connection con, StringBuilder sqlDatabasePermission,
			List<Map<String, Object>> listOfDBUserMap,
			List<Permission> permsList, ArrayList<String> dbUserList) throws ConnectorException {

		if (_log.isDebugEnabled()) {
			_log.debug(new StringBuilder(" Query to get db permission:- ")
					.append(sqlDatabasePermission).toString());
		}

		try (PreparedStatement psPermsStmt = this.getStatement(con,
				sqlDatabasePermission.toString());) {

			setBindParamatersForDBUserPermUNIONQuery(psPermsStmt, listOfDBUserMap);

			ArrayList<String> permissionList = null;

			try (ResultSet rsUserPerm = this.executeStatement(psPermsStmt, true);) {

				while (rsUserPerm.next()) {
					// A new list is made for each row, so each permission is recorded on its own.
					permissionList = new ArrayList<String>();

					// Rows for database users not already in dbUserList are skipped.
					if (dbUserList.contains(rsUserPerm.getString("dbUserName"))) {
						addPermission(con, rsUserPerm, permissionList, true);
						setDirectPermission(permissionList, rsUserPerm.getString("dbUserName"), permsList);
					}

				}

			}
		} catch (SQLException e) {
			throw new ConnectorException(e);
		}
	}

}
