package branobex.connector.mssql.serviceimpl;

import connector.common.Util;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.StringTokenizer;
import java.util.regex.Pattern;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import branobex.connector.ConnectorException;
import branobex.connector.InvalidRequestException;
import branobex.connector.JDBCConnector;
import branobex.connector.util.JDBCUtil;
import branobex.object.Permission;
import branobex.object.ProvisioningPlan.ObjectRequest;
import branobex.object.ProvisioningPlan.Operation;
import branobex.object.ProvisioningPlan.PermissionRequest;
import branobex.object.ResourceObject;
import branobex.tools.GeneralException;
import branobex.tools.Message;

public class MSSQLServerConnectorV2 extends JDBCConnector {
	
	private static final Log _log = LogFactory
			.getLog(MSSQLServerConnectorV2.class);
	
	JDBCConnector.JDBCObjectIterator iterator;
	private HashSet<String> _priviledgedDBList;
	private String serverName;
	private Connection _connection;
		
	private void handleModifyGroupPermissions(
			ObjectRequest objectReq) throws ConnectorException {
		Iterator permissionReqIterator = Util.iterate(objectReq
				.getPermissionRequests()).iterator();
		while (permissionReqIterator.hasNext()) {
			PermissionRequest permissionReq = (PermissionRequest) permissionReqIterator
					.next();
			String targetName = permissionReq.getTarget();
			String right = permissionReq.getRights();
			Map delimitedMap = splitDelimitedString(objectReq
					.getNativeIdentity());
			String resource = (String) delimitedMap.get("server_name");
			PreparedStatement permissionStmt = null;
			PreparedStatement permStatement = null;
			ResultSet fixedRoleResult = null;
			ResultSet result = null;

			if (permissionReq.getOp().equals(Operation.Add)) {
				throw new InvalidRequestException(new Message(
						"mssql_permission_assignment_error").getLocalizedMessage());
			}

			try {
				if (targetName.contains("SERVER")) {// Deny, grant , revoke
													// permissions
													// on to/from a server
					if (_log.isErrorEnabled()) {
						_log.error("Cannot grant, deny or revoke permissions to or from special roles.");
					}
					throw new InvalidRequestException(new Message(
							"mssql_server_permission_revoke_error").getLocalizedMessage());
				}

				if (Util.isNotNullOrEmpty(resource)
						&& this._priviledgedDBList.contains(resource)) {

					String roleName = (String) delimitedMap.get("user_name");
					String fixedRoleSql = "EXEC sp_dbfixedrolepermission";

					permStatement = getStatement(_connection, fixedRoleSql);

					fixedRoleResult = executeStatement(permStatement, false);

					String role;
					while (fixedRoleResult.next()) {
						role = fixedRoleResult.getString("DBFixedRole");
						if (role.equalsIgnoreCase(roleName)) {// cannot
																// grant,
																// deny or
																// revoke
																// permissions
																// to or
																// from
																// special
																// roles
							if (_log.isErrorEnabled()) {
								_log.error("Cannot grant, deny or revoke permissions to or from special roles.");
							}
							throw new InvalidRequestException(
									new Message(
											"mssql_server_permission_revoke_error").getLocalizedMessage());
						}
					}

					StringTokenizer permissionToken = new StringTokenizer(
							right.trim(), " ");
					permissionToken.nextToken();
					StringBuilder actualPerm = new StringBuilder();
					while (permissionToken.hasMoreTokens()) {
						actualPerm.append(permissionToken.nextToken() + " ");
					}

					String actualRight = actualPerm.toString().trim();

					// look up the schema and object schema of the granted
					// permission to build the revoke statement
					useDatabase(resource, _connection);
					permissionStmt = getStatement(
							_connection,
							"select *, OBJECT_SCHEMA_NAME(major_id) as obj_schema_name,SCHEMA_NAME(major_id) as schema_name from sys.database_permissions pe "
									+ "join sys.database_principals pr on pe.grantee_principal_id = pr.principal_id where pr.name = ? and pe.permission_name = ?");
					permissionStmt.setString(1, roleName);
					permissionStmt.setString(2, actualRight);

					result = executeStatement(permissionStmt, false);

					if (result.next()) {
						String objectSchema = result
								.getString("obj_schema_name");
						String schemaName = result.getString("schema_name");

						String revokeQuery = getRevokeQuery(objectSchema,
								schemaName, actualRight, roleName, targetName);
						if (_log.isDebugEnabled()) {
							_log.debug(new StringBuilder(
									"Query for revoking Group permissions : ")
									.append(revokeQuery).toString());
						}
						executeDDLQuery(revokeQuery);

					} else {
						throw new ConnectorException(
								"Some or all of the specified privileges were not revoked because, they were not granted, or they were granted by some other user.");
					}
				} else {
					throw new InvalidRequestException(new Message(
							"mssql_invalid_target_db_permission_error").getLocalizedMessage());
				}

			} catch (ConnectorException e) {
				throw e;
			} catch (Exception e) {
				throw new ConnectorException(e, e.getMessage());
			} finally {
				JDBCUtil.closeStatement(permStatement);
				JDBCUtil.closeResult(fixedRoleResult);
				JDBCUtil.closeStatement(permissionStmt);
				JDBCUtil.closeResult(result);
			}
		}
	}
	
	private String getRevokeQuery(String objectSchema, String schemaName,
			String right, String roleName, String targetName) {
		String revokeQuery = null;

		if (Util.isNotNullOrEmpty(schemaName)) {
			revokeQuery = new StringBuilder("revoke ").append(right)
					.append(" on SCHEMA:: ").append(Util.quoteNameSQLObject(schemaName))
					.append(" from ").append(Util.quoteNameSQLObject(roleName))
					.append(" CASCADE ").toString();
		} else if (Util.isNotNullOrEmpty(objectSchema)) {
			String[] target = targetName.split(Pattern.quote("("));
			revokeQuery = new StringBuilder("revoke ").append(right)
					.append(" on ").append(Util.quoteNameSQLObject(objectSchema)).append(".")
					.append(Util.quoteNameSQLObject(target[0].trim())).append(" from ")
					.append(Util.quoteNameSQLObject(roleName)).append(" CASCADE ")
					.toString();
		} else { // both schema name and object schema are empty, i.e. the
					// database is the target
			revokeQuery = new StringBuilder("revoke ").append(right)
					.append(" from ").append(Util.quoteNameSQLObject(roleName))
					.append(" CASCADE ").toString();
		}

		return revokeQuery;
	}
	
	private void modifyAccountPermissions(PermissionRequest permsRequest,
			String nativeId) throws ConnectorException, GeneralException {
		
		String queryRevokePermission = null;
		String nativeIdentity = null;
		String target = permsRequest.getTarget();
		String rights = permsRequest.getRights();

		if (permsRequest.getOp().equals(Operation.Add)) {
			throw new InvalidRequestException(new Message("mssql_permission_assignment_error").getLocalizedMessage());
		}

		if (target.contains(":")) {
			nativeIdentity = target.substring(0, target.lastIndexOf(":"));

			if (isValidRights(target, rights, nativeId)) {
				_connection = getConnection(this.getSchema("account"), null);

				target = target.substring(target.lastIndexOf(":") + 1,
						target.length());// [TESTDB]..[test$]
				Map delimitedMap = splitDelimitedString(nativeIdentity);

				String userName = (String)delimitedMap.get("user_name");

				String nameOfServerOrDatabase = (String) delimitedMap
						.get("server_name");

				if (rights.contains(" ")) {
					rights = rights.substring(rights.indexOf(" "),
							rights.length());
				} else {
					throw new InvalidRequestException(new Message("mssql_invalid_rights_permission_error").getLocalizedMessage());
				}

				if (Util.isNothing(nameOfServerOrDatabase)
						|| serverName.equals(nameOfServerOrDatabase)) {// server
																		// level
					useDatabase("master", _connection);
				} else {// database level
					useDatabase(nameOfServerOrDatabase,
							_connection);
				}
				if (target.contains("(")) {
					target = target.substring(0, target.indexOf("("));
				}
				if (target.contains(".")) {// i.e target is a schema

					if (target.indexOf("[") == 0) {
						queryRevokePermission = new StringBuilder("REVOKE ")
								.append(rights).append(" ON ").append(target)
								.append(" FROM ").append(Util.quoteNameSQLObject(userName))
								.append(" CASCADE").toString();
					} else {
						String[] targetArr = target.split(Pattern.quote("."));
						if (targetArr != null) {
							int length = targetArr.length;
							String targetName = targetArr[1];
							for (int i = 2; i < length; i++) {
								targetName = targetName + "." + targetArr[i];
							}
							target = targetArr[0] + "::" + targetName;
							queryRevokePermission = new StringBuilder(
									"REVOKE ").append(rights).append(" ON ")
									.append(target).append(" FROM ")
									.append(Util.quoteNameSQLObject(userName)).append(" CASCADE")
									.toString();
						}
					}
				} else {// target is a database
					queryRevokePermission = new StringBuilder("REVOKE ")
							.append(rights).append(" FROM ")
							.append(Util.quoteNameSQLObject(userName)).append(" CASCADE")
							.toString();
				}
			} else {
				throw new InvalidRequestException(new Message("mssql_invalid_permission_request_error").getLocalizedMessage());
			}
		} else {
			throw new InvalidRequestException(new Message("mssql_invalid_target_permission_error").getLocalizedMessage());
		}

		if (_log.isDebugEnabled()) {
			_log.debug(new StringBuilder(
					"Query to revoke account permission is: ").append(
					queryRevokePermission).toString());
		}
		executeDDLQuery(queryRevokePermission);
	}
		
	private boolean isValidRights(String target, String right,
			String nativeIdentity) throws ConnectorException {
		ResourceObject object = getObject("account", nativeIdentity, null);
		if (object.getAttribute("directPermissions") != null) {
			List permissions = (List) object.getAttribute("directPermissions");
			Permission permission;
			for (Iterator iterator = permissions.iterator(); iterator.hasNext();) {
				permission = (Permission) iterator.next();
				if (permission.getTarget().equalsIgnoreCase(target)
						&& permission.getRights().equalsIgnoreCase(right)) {
					return true;
				}
			}
		}
		return false;
	}
	
	public void getServer(Connection connection) throws ConnectorException {
		String server = null;
		String queryServerName = null;
		PreparedStatement stmtServerName = null;
		ResultSet result = null;

		try {
			queryServerName = "select @@SERVERNAME as server";

			stmtServerName = getStatement(connection, queryServerName);
			result = executeStatement(stmtServerName,true);				

			while (result.next()) {
				server = result.getString("server");
				if (server == null) {
					throw new ConnectorException(
							" Server name property not set properly . Please configure the property on server. ");
				}

				if (_log.isDebugEnabled()) {
					_log.debug(new StringBuilder(" @@Servername returned ==> ")
							.append(server).toString());
				}

				this.serverName = server;
			}
		} catch (Exception e) {
			if (_log.isDebugEnabled()) {
				_log.debug("Exception occured.", e);
			}
			throw new ConnectorException(e);
		} finally {
			/* now release the resource */
			try {
				if (stmtServerName != null) {
					stmtServerName.close();
					stmtServerName = null;
				}

				if (result != null) {
					result.close();
					result = null;
				}
			} catch (SQLException e) {
				if (_log.isErrorEnabled()) {
					_log.error(new StringBuilder(
							"Failure closing open cursors: ").append(
							e.getMessage()).toString(), e);
				}
			}
		}
	}

}
