package branobex.connector.mssql.serviceimpl;

import connector.common.Util;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

import org.apache.commons.logging.Log;
import branobex.connector.ConnectorException;
import branobex.connector.JDBCConnector;
import branobex.connector.util.JDBCUtil;
import branobex.object.ResourceObject;

/**
 * JDBC connector for SQL Server that keeps three prepared statements open across group iterations
 * so they are not prepared again for every object.
 */
public class MSSQLServerConnectorV2 extends JDBCConnector {

	private static final Log _log;
	List<String> fixedServerRoleList;
	/**
	 * Names of the fixed database roles, filled from sp_helpdbfixedrole when fixedDBRolePermStmt
	 * is prepared again.
	 */
	List<String> fixedDBRoleList;

	private PreparedStatement serverRolePermStmt;

	/**
	 * A prepared statement for the stored procedure that lists the
	 * permissions of a fixed server role.
	 */
	private PreparedStatement fixedServerRolePermStmt;

	/**
	 * A prepared statement for the stored procedure that lists the fixed
	 * database roles.
	 */
	private PreparedStatement fixedDBRolePermStmt;

	/**
	 * Group iterator that adds the fixed server role and fixed database role permissions,
	 * formatted as strings, to each group.
	 */
	protected class MssqlGroupIterator extends JDBCObjectIterator {
		/**
		 * Adds the database fixed role permissions of the current role to the
		 * permission list. The fixed roles at the database level are kept in
		 * {@code fixedDBRoleList} and the statement listing them is kept in
		 * {@code fixedDBRolePermStmt}, so they are not fetched again on each
		 * iteration.
		 *
		 * @param con
		 *            the current connection to the database
		 * @param resultObject
		 *            the currently retrieved resultObject
		 * @param permSet
		 *            the permission list which we will update.
		 * @param checkIfNewDB
		 *            if we should recreate the statement and the roles cache
		 * @throws ConnectorException
		 */
		private void getDbFixedRolePermissions(Connection con, ResourceObject resultObject, ArrayList<String> permSet, boolean checkIfNewDB) throws ConnectorException {
			try {
				// statement is re-created so we recreate the roles cache as well.
				if (fixedDBRolePermStmt == null || checkIfNewDB) {
					// Clear the cache first so it only ever holds the roles listed by the
					// statement prepared just below; otherwise roles from a previous database
					// would stay in the list when checkIfNewDB is true.
					fixedDBRoleList.clear();

					// close to prepared statement resources
					if (fixedDBRolePermStmt != null) {
						_log.debug("fixedDBRolePermStmt closed : " + fixedDBRolePermStmt);
					}
					JDBCUtil.closeStatement(fixedDBRolePermStmt);
					fixedDBRolePermStmt = con.prepareStatement("exec sp_helpdbfixedrole");
					_log.debug("fixedDBRolePermStmt created : " + fixedDBRolePermStmt);

					// The role list is read once per statement preparation; later calls reuse
					// fixedDBRoleList without running the procedure again.
					try (ResultSet fixedRoleList = executeStatement(fixedDBRolePermStmt, true)) {
						while (fixedRoleList.next()) {
							fixedDBRoleList.add(fixedRoleList.getString("DbFixedRole"));
						}
					}
				}

				// Unlike the role-list statement, this statement is closed by try-with-resources
				// at the end of every call.
				try (PreparedStatement permStmt = getStatement(con, "exec sp_dbfixedrolepermission ?");) {
					// retrieve the roles and update the permissions set
					for (String role : fixedDBRoleList) {
						// Only a role whose name equals the object's name adds entries; a null
						// name matches nothing, and a name listed twice adds its permissions
						// twice.
						if (role.equals(resultObject.getStringAttribute("name"))) {
							permStmt.setString(1, role);
							try (ResultSet perm = executeStatement(permStmt, true)) {
								while (perm.next()) {
									String permission = perm.getString("Permission");
									// Each entry reads "DATABASE: <permission>:  ", with two
									// trailing spaces, the same shape as the SERVER entries of the
									// fixed server roles.
									permSet.add("DATABASE: " + permission + ":  ");
								}
							}
						}
					}
				}
			} catch (SQLException ex) {
				// The driver message is added to the text and the SQLException is kept as the
				// cause.
				throw new ConnectorException("Unable to retrieve fixed roles " + ex.getMessage(), ex);
			}
		}

		/**
		 * Returns the SQL permissions assigned directly to the current server
		 * principal. Permissions that come through a fixed server role are
		 * added to the permission list.
		 *
		 * @throws ConnectorException
		 */

		private ResultSet getServerRolePermissions(Connection con, ResourceObject resultObject, ArrayList<String> permSet) throws SQLException, ConnectorException {
			// The statement is prepared on first use and shared by every later call on this
			// connector.
			if (serverRolePermStmt == null) {
				// the join with sys.all_objects retrieves the type of objects
				serverRolePermStmt = getStatement(con,
						" SELECT dp.name AS principal_name, dp.principal_id,  dp.type_desc AS principal_type_desc, grantor.name AS grantor, p.class_desc, p.major_id, (select  case  type_desc when 'SQL_LOGIN' then 'LOGIN' when 'SERVER_ROLE' then 'SERVER ROLE' else 'SERVER' end from sys.server_principals  where principal_id = p.major_id ) as securable , "
								+ "'object_name' = CASE class_desc "
								+ "    WHEN  'DATABASE' THEN DB_NAME() WHEN  'SCHEMA' THEN SCHEMA_NAME(major_id) "
								+ "    WHEN  'OBJECT_OR_COLUMN' THEN OBJECT_NAME(major_id) WHEN  'DATABASE_PRINCIPAL' THEN USER_NAME(major_id) "
								+ "    WHEN  'ASSEMBLY' THEN (SELECT name collate database_default AS name FROM sys.assemblies WHERE assembly_id=major_id) WHEN  'TYPE' THEN TYPE_NAME(major_id) "
								+ "    WHEN  'XML_SCHEMA_COLLECTION' THEN (SELECT name collate database_default AS name FROM sys.xml_schema_collections WHERE xml_collection_id=major_id) "
								+ "    WHEN  'MESSAGE_TYPE' THEN (SELECT name collate database_default AS name FROM sys.service_message_types WHERE message_type_id=major_id) WHEN 'SERVICE_CONTRACT' THEN "
								+ "(SELECT name collate database_default AS name FROM sys.service_contracts WHERE service_contract_id=major_id) "
								+ "    WHEN 'SERVICE' THEN (SELECT name collate database_default AS name FROM sys.services WHERE service_id=major_id) WHEN 'REMOTE_SERVICE_BINDING' "
								+ "THEN  (SELECT name collate database_default AS name FROM sys.remote_service_bindings WHERE remote_service_binding_id=major_id) WHEN 'ROUTE' THEN "
								+ "(SELECT name collate database_default AS name FROM sys.routes WHERE route_id=major_id) WHEN 'FULLTEXT_CATALOG' THEN "
								+ "(SELECT name collate database_default AS name FROM sys.fulltext_catalogs WHERE fulltext_catalog_id=major_id) WHEN 'SYMMETRIC_KEY' THEN "
								+ "      (SELECT name collate database_default AS name FROM sys.symmetric_keys WHERE symmetric_key_id=major_id) WHEN 'CERTIFICATE' THEN "
								+ "      (SELECT name collate database_default AS name FROM sys.certificates WHERE certificate_id=major_id) WHEN 'ASYMMETRIC_KEY' THEN "
								+ "      (SELECT name collate database_default AS name FROM sys.asymmetric_keys WHERE asymmetric_key_id=major_id) "
								+ "WHEN 'SERVER' THEN (SELECT name collate database_default AS name FROM sys.servers WHERE server_id=major_id) " + "WHEN 'SERVER_PRINCIPAL' THEN SUSER_NAME(major_id) " + "WHEN 'ENDPOINT' THEN (SELECT name collate database_default AS name FROM sys.endpoints WHERE endpoint_id=major_id) "
								+ "ELSE '?' END, p.permission_name, ao.type_desc AS object_desc, p.state_desc AS permission_state_desc, dp.sid "
								+ "FROM sys.server_permissions p INNER JOIN sys.server_principals dp ON p.grantee_principal_id = dp.principal_id "
								+ "LEFT JOIN sys.server_principals grantor ON p.grantor_principal_id = grantor.principal_id "
								+ "LEFT JOIN sys.all_objects ao ON p.major_id = ao.object_id "

								// immediately filter by the current resource
								// object
								+ "WHERE  dp.principal_id = ? ORDER BY object_name  ");

			_log.debug("serverRolePermStmt created : " + serverRolePermStmt);
			}

			String pid = resultObject.getStringAttribute("principal_id");
			// The parameter must be bound on every call, because the statement is prepared once
			// and reused for each principal.
			serverRolePermStmt.setString(1, pid);

			// Now retrieve the fixed roles permission
			getServerFixedRolePermissions(con, resultObject, permSet);

			// The caller owns this result set and has to close it.
			return executeStatement(serverRolePermStmt, true);
		}

		/**
		 * Creates the query for fetching the permissions granted in the given
		 * database to a principal. Permissions granted by application roles
		 * are left out.
		 *
		 * @param resultObject
		 *            the current resource object to be processed.
		 * @param dbname
		 *            the related database
		 * @return the query to execute.
		 */
		private String createQueryDBPerm(final ResourceObject resultObject, final String dbname) {
			StringBuilder query = new StringBuilder();
			query.append(
					"SELECT dp.name AS principal_name, dp.principal_id,  dp.type_desc AS principal_type_desc,  grantor.name AS grantor,");
			// The mapped names 'ASYMMETRIC KEY' and 'SYMMETRIC KEY' contain a space, and
			// setPermissions compares class_desc against exactly these spaced forms.
			query.append(
					"class_desc =  case p.class_desc  when 'ASYMMETRIC_KEY' then 'ASYMMETRIC KEY' when 'SYMMETRIC_KEYS' then 'SYMMETRIC KEY' else p.class_desc end ,");

			// major_id and the object name give enough info to support all
			// permission types
			query.append(
					"p.major_id,OBJECT_SCHEMA_NAME(p.major_id) fun_object_schema , OBJECT_NAME(p.major_id,?) as fun_object_name ,");

			// server and database principal names for server level object permissions
			query.append(
					"( select name from sys.server_principals where principal_id = p.major_id ) AS ser_object_name,");
			query.append(
					"( select name from sys.database_principals where principal_id = p.major_id  ) AS object_name,");

			query.append(
					"( select name from sys.symmetric_keys where symmetric_key_id = p.major_id) as symmetric_key , (select name from sys.asymmetric_keys  where asymmetric_key_id = p.major_id) as asymmetric_key ,");

			query.append(
					"( select name from sys.assemblies  where assembly_id = p.major_id) as assembly_name ,");

			// securable description
			query.append(
					"( select  case  type_desc when 'SQL_USER' then 'USER' when 'CERTIFICATE_MAPPED_USER' then 'USER' when 'DATABASE_ROLE' then 'DATABASE ROLE' when 'ASYMMETRIC_KEY' then 'ASYMMETRIC KEY' when 'SYMMETRIC_KEYS' then 'SYMMETRIC KEY'  else 'DATABASE' end from sys.database_principals  where principal_id = p.major_id ) as securable,");
			query.append(
					"p.permission_name, ao.type_desc AS object_desc, p.state_desc AS permission_state_desc,   dp.sid FROM ");

			// The database name is quoted with Util.quoteNameSQLObject before it is spliced into
			// each of the five fully qualified catalog views.
			query.append(Util.quoteNameSQLObject(dbname));
			query.append(
					".sys.database_permissions p INNER JOIN ");
			query.append(Util.quoteNameSQLObject(dbname));
			query.append(".sys.database_principals dp  ON p.grantee_principal_id = dp.principal_id LEFT JOIN ");
			query.append(Util.quoteNameSQLObject(dbname));
			query.append(".sys.database_principals grantor ON p.grantor_principal_id = grantor.principal_id INNER JOIN ");
			query.append(Util.quoteNameSQLObject(dbname));
			// This INNER JOIN drops rows granted by an application role and also rows whose
			// grantor has no row in database_principals.
			query.append(".sys.database_principals excludeAppRoles ON excludeAppRoles.principal_id=grantor.principal_id  AND excludeAppRoles.type_desc <>'APPLICATION_ROLE' LEFT JOIN ");
			query.append(Util.quoteNameSQLObject(dbname));
			query.append(".sys.all_objects ao ON p.major_id = ao.object_id WHERE dp.principal_id =");
			query.append(" ? ");
			query.append(" ORDER BY object_name  ");

			return query.toString();
		}

		/**
		 * Builds a permission entry from the current row of object_name,
		 * object_desc, permission_name and permission_state_desc, formatting
		 * the object name according to its class, and adds it to the list.
		 * 
		 * @param rsUserPerm
		 *            an object having database object permissions for schema
		 *            users.
		 * @param permSet
		 *            the set of permissions
		 * @throws SQLException
		 */
		private void setPermissions(ResultSet rsUserPerm, ArrayList<String> permSet) throws SQLException {

			String objectname = rsUserPerm.getString("object_name");
			String objectdesc = rsUserPerm.getString("object_desc");
			String permissionname = rsUserPerm.getString("permission_name");
			String permissionstatedesc = rsUserPerm.getString("permission_state_desc");
			String classdesc = rsUserPerm.getString("class_desc");
			String grantor = rsUserPerm.getString("grantor");
			String securable = rsUserPerm.getString("securable");

			// A null or empty class_desc leaves object_name unformatted.
			if (!Util.isNullOrEmpty(classdesc)) {
				// Comparing the type of object.
				if (classdesc.equals("SERVER_PRINCIPAL") || classdesc.equals("DATABASE_PRINCIPAL")) {
					// Adding securable name as prefix to
					// customize the object name.
					objectname = securable + ".[" + objectname + "]";
				} else if (classdesc.equals("OBJECT_OR_COLUMN")) {
					// Replacing objectname with user schema name and object name.
					objectname = "[" + rsUserPerm.getString("fun_object_schema") + "].[" + rsUserPerm.getString("fun_object_name") + "]";
				} else if (classdesc.equals("ASSEMBLY")) {
					// Adding ASSEMBLY to the assembly name.
					objectname = classdesc + ".[" + rsUserPerm.getString("assembly_name") + "]";
				} else if (classdesc.equals("SYMMETRIC KEY")) {
					// Adding SYMMETRIC KEY to the symmetric_key.
					objectname = classdesc + ".[" + rsUserPerm.getString("symmetric_key") + "]";
				} else if (classdesc.equals("ASYMMETRIC KEY")) {
					// Adding ASYMMETRIC KEY to the asymmetric_key.
					objectname = classdesc + ".[" + rsUserPerm.getString("asymmetric_key") + "]";
				} else {
					// fall back to the server principal name
					if (Util.isNullOrEmpty(objectname)) {
						objectname = rsUserPerm.getString("ser_object_name");
					}
					// Every other class is prefixed the same way, for example "SCHEMA.[s1]".
					objectname = classdesc + ".[" + objectname + "]";
				}
			}
			// DATABASE and SERVER permissions replace whatever name was built above with just the
			// class, for example "DATABASE".
			if ("DATABASE".equals(classdesc) || "SERVER".equals(classdesc)) {
				objectname = classdesc;
			}
			// Rows that end up with no object name add no entry.
			if (objectname != null) {
				if (objectdesc == null) {
					permSet.add(objectname + ": " + permissionstatedesc + " " + permissionname + ": " + "GRANTOR: "
							+ grantor);
				} else {
					// For example, a row with OBJECT_OR_COLUMN, schema dbo, name T, object_desc
					// USER_TABLE, GRANT, SELECT and grantor dbo gives "[dbo].[T] (USER_TABLE):
					// GRANT SELECT: GRANTOR: dbo".
					permSet.add(objectname + " (" + objectdesc + "): " + permissionstatedesc + " " + permissionname
							+ ": " + "GRANTOR: " + grantor);
				}
			}

		}

		/**
		 * Gets all fixed server role permissions for the resource object and
		 * append them to the set of permissions to be returned.
		 *
		 * @param con
		 *            the current connection to the database.
		 * @param resultObject
		 *            the current resource object we are processing.
		 * @param permSet
		 *            the list of permissions that will be returned.
		 *
		 * @throws ConnectorException
		 *             exception occurred while executing the stored procedures.
		 */
		private void getServerFixedRolePermissions(Connection con, ResourceObject resultObject, ArrayList<String> permSet)
				throws ConnectorException {
			// get the name of the current role that we are processing
			try {
				String roleName = resultObject.getStringAttribute("name");

				if (fixedServerRolePermStmt == null) {
					// The statement is prepared on first use and then reused, with only the role
					// parameter rebound.
					fixedServerRolePermStmt = getStatement(con, "exec sp_srvrolepermission ?");
					_log.debug("fixedServerRolePermStmt created : " + fixedServerRolePermStmt);
				}

				for (String role : fixedServerRoleList) {
					// Only a role from fixedServerRoleList that equals the object's name adds
					// entries.
					if (role.equals(roleName)) {
						fixedServerRolePermStmt.setString(1, role);

						// execute the stored procedure and fetch the
						// permission for the server role following the
						// specified format.
						try (ResultSet rolePermsRes = executeStatement(fixedServerRolePermStmt, true)) {
							while (rolePermsRes.next()) {
								String perm = rolePermsRes.getString("Permission");
								permSet.add("SERVER: " + perm + ":  ");
							}
						}
					}
				}
			} catch (Exception ex) {
				// Every exception, SQLException included, is wrapped, so callers only see
				// ConnectorException.
				throw new ConnectorException("\nException occured in getting ServerFixedRole Permission ", ex);
			}
		}
	}
}
