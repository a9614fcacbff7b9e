package branobex.connector.mssql.serviceimpl;

import connector.common.Util;

import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import branobex.connector.ConnectorException;
import branobex.connector.JDBCConnector;
import branobex.connector.LoggerUtil;
import branobex.connector.util.JDBCUtil;
import branobex.object.ProvisioningPlan;
import branobex.object.ProvisioningResult;
import branobex.object.ResourceObject;
import branobex.tools.GeneralException;
import branobex.tools.Message;

/**
 * 
 * The Microsoft SQL Server Connector manages groups, roles and users (Server
 * Logins and Database Users) into Microsoft SQL Server instance. Single
 * connector manages the Server Login and multiple databases.
 * 
 */
public class MSSQLServerConnectorV2 extends JDBCConnector {

	private static final Log _log = LogFactory
			.getLog(MSSQLServerConnectorV2.class);
	JDBCConnector.JDBCObjectIterator iterator;
	private HashSet<String> _dbNameList;
	private String serverName;
	private Boolean _appendHostName;
	private Connection _connection;

	/**
	 * This method is responsible to handle given Account Request
	 * 
	 * @param accntReq
	 * @throws ConnectorException
	 */
	private void handleAccountRequest(ProvisioningPlan.AccountRequest accntReq)
			throws ConnectorException {
		if (accntReq != null) {
			try {
				ProvisioningPlan.ObjectOperation op = accntReq.getOp();
				// A request with no operation is ignored and produces no error.
				if (op != null) {
					LoggerUtil.setOperation(op.toString());
					// Enable and Disable apply the modify steps first and only then change the
					// login state. Create assigns groups right after the login is created.
					switch (op) {
					case Enable:
						handleModifyAccountRequest(accntReq);
						handleEnableAccountRequest(accntReq);
						break;
					case Disable:
						handleModifyAccountRequest(accntReq);
						handleDisableAccountRequest(accntReq);
						break;

					case Create:
						handleAccountCreateRequest(accntReq);
						handleGroupAssignments(accntReq);
						break;

					case Delete:
						handleAccountDeleteRequest(accntReq);
						break;

					case Modify:
						handleModifyAccountRequest(accntReq);
						break;

					default:
						if (_log.isDebugEnabled()) {
							_log.debug("Unsupported operation " + op);
						}
						break;
					}
				}
			} catch (ConnectorException ce) {
				// Connector exceptions are rethrown as they are. Any other exception is logged and
				// wrapped, so callers only ever see ConnectorException.
				throw ce;
			} catch (Exception e) {
				if (_log.isErrorEnabled()) {
					_log.error("Exception occured while processing account request.", e);
				}
				throw new ConnectorException(e);
			}
		} else {
			throw new ConnectorException(
					"Account Request is null.");
		}
	}

	/**
	 * This method is responsible to handle enable account request. Enabling
	 * a database user on a child database is not supported.
	 * 
	 * @param accntReq
	 *            - Account Request
	 * @throws ConnectorException
	 */
	private void handleEnableAccountRequest(ProvisioningPlan.AccountRequest accntReq)
			throws ConnectorException {
		Map<String, String> delimitedMap = splitDelimitedString(accntReq
				.getNativeIdentity());

		String userName = delimitedMap.get("user_name");
		String nameOfServer = delimitedMap.get("server_name");
		// Login state changes only when the identity's server part equals the server name
		// (ignoring case), or when host names are not appended. A server part naming a listed
		// database is rejected. Any other non-matching server part falls through with no action
		// and no error.
		if (!serverName.equalsIgnoreCase(nameOfServer) && _appendHostName) {
			if (Util.isNotNullOrEmpty(nameOfServer)) {
				if (_dbNameList.contains(nameOfServer)) {
					throw new ConnectorException(
							"Enable functionality is not supported for the database user '"
									+ userName
									+ "'.");
				}
			}
		} else {
			enableAccount(userName);
		}
	}

	/**
	 * This method is responsible to handle disable account request. Disabling
	 * a database user on a child database is not supported.
	 * 
	 * @param accntReq
	 *            - Account Request
	 * @throws ConnectorException
	 */
	private void handleDisableAccountRequest(ProvisioningPlan.AccountRequest accntReq)
			throws ConnectorException {

		Map<String, String> delimitedMap = splitDelimitedString(accntReq
				.getNativeIdentity());

		String userName = delimitedMap.get("user_name");
		String nameOfServer = delimitedMap.get("server_name");
		if (!serverName.equalsIgnoreCase(nameOfServer) && _appendHostName) {
			if (Util.isNotNullOrEmpty(nameOfServer)) {
				if (_dbNameList.contains(nameOfServer)) {
					throw new ConnectorException(
							"Disable functionality is not supported for the database user '"
									+ userName
									+ "'.");
				}
			}
		} else {
			disableAccount(userName);
		}
	}

	/**
	 * This method is responsible to handle given modify request.
	 * 
	 * @param accountReq
	 *            - Modify account request.
	 * 
	 * @throws ConnectorException
	 * @throws SQLException
	 * @throws GeneralException
	 */
	private void handleModifyAccountRequest(final ProvisioningPlan.AccountRequest accountReq)
			throws ConnectorException, SQLException, GeneralException {

		// This order is fixed. The password changes first, and database users are created before
		// group assignments. Role-removal cleanup runs after group assignments, then permissions
		// are applied.
		alterLoginPassword(accountReq);

		handleCreateDBusersRequest(accountReq);

		handleGroupAssignments(accountReq);

		deleteDatabaseUserUponRoleRevocation(accountReq);

		handleModifyAccountPermissions(accountReq);
	}

	/**
	 * This method is responsible to handle account permissions.
	 * 
	 * @param accountReq
	 *            - Modify account request.
	 * @throws ConnectorException
	 * @throws GeneralException
	 */
	private void handleModifyAccountPermissions(ProvisioningPlan.AccountRequest accountReq)
			throws ConnectorException, GeneralException {
		for (ProvisioningPlan.PermissionRequest permReq : Util.iterate(accountReq
				.getPermissionRequests())) {
			modifyAccountPermissions(permReq, accountReq.getNativeIdentity());
		}
	}

	/**
	 * This method is responsible for altering server login password.
	 * 
	 * @param accountRequest
	 *            - Modify account request.
	 * @return true if the alter query was executed successfully, else false.
	 * @throws ConnectorException
	 */
	private boolean alterLoginPassword(ProvisioningPlan.AccountRequest accountRequest)
			throws ConnectorException {
		boolean isAlterQueryExecuted = false;

		String alterLoginQuery = getQueryForAlteringLoginPasswd(accountRequest);

		if (!Util.isNothing(alterLoginQuery)) {
			isAlterQueryExecuted = executeDDLQuery(alterLoginQuery);
		}
		return isAlterQueryExecuted;
	}

	/**
	 * This method is responsible for returning query to alter Login password
	 * 
	 * @param accountRequest
	 *            - Account Request
	 * @return query to alter login password.
	 * @throws ConnectorException
	 */
	private String getQueryForAlteringLoginPasswd(ProvisioningPlan.AccountRequest accountRequest)
			throws ConnectorException {

		StringBuilder alterLoginQuery = null;
		String dbName = null;
		String dbUser = null;
		Map<String, String> delimitedMap = splitDelimitedString(accountRequest
				.getNativeIdentity());

		dbUser = delimitedMap.get("user_name");

		dbName = delimitedMap.get("server_name");

		// The server check runs before the password is read. A modify request for a database-user
		// identity therefore throws here even when it carries no password, and this also fails
		// Enable and Disable for such identities.
		if (serverName.equalsIgnoreCase(dbName) || !_appendHostName) {
			ProvisioningPlan.AttributeRequest passAttrReq = accountRequest
					.getAttributeRequest("password");
			String password = null;

			if (passAttrReq != null) {
				Object pass = passAttrReq.getValue();
				password = Util.otos(pass);
			}

			if (Util.isNotNullOrEmpty(dbUser)
					&& Util.isNotNullOrEmpty(password)) {

				alterLoginQuery = new StringBuilder();
				alterLoginQuery.append("ALTER LOGIN ").append(
						Util.quoteNameSQLObject(dbUser));
				alterLoginQuery.append(" WITH PASSWORD ='")
						.append(Util.quoteSQLPassword(password))
						.append("'");
				// Only this masked text is logged or handed to setMaskedSQL. The raw query still
				// contains the password.
				String maskedAlterQuery = alterLoginQuery.toString()
						.replace(password, "********");

				setMaskedSQL(maskedAlterQuery);

				if (_log.isDebugEnabled()) {
					_log.debug("Update Password query is: "
							+ maskedAlterQuery);
				}
			}
		} else {
			throw new ConnectorException(
					new Message("con_MSSQL_create_user_with_invalid_server")
							.getLocalizedMessage());
		}
		// Returns null when the user name or password is missing, which tells alterLoginPassword
		// to run nothing.
		return (alterLoginQuery != null) ? alterLoginQuery.toString() : null;
	}

	/**
	 * This method is responsible to delete database user upon removal of role
	 * from respective database server.
	 * 
	 * @param accountReq
	 *            - Account Request
	 * @throws ConnectorException
	 */
	private void deleteDatabaseUserUponRoleRevocation(ProvisioningPlan.AccountRequest accountReq)
			throws ConnectorException {
		if (_log.isDebugEnabled()) {
			_log.debug("Entering deleteDatabaseUserUponRoleRevocation: ");
		}
		Map<String, String> delimitedMap = splitDelimitedString(accountReq
				.getNativeIdentity());
		String serverLoginName = delimitedMap.get("user_name");
		for (ProvisioningPlan.AttributeRequest attrRequest : Util.iterate(accountReq
				.getAttributeRequests("roles"))) {
			ProvisioningPlan.Operation opName = attrRequest.getOperation();
			if (opName!= null && opName.equals(ProvisioningPlan.Operation.Remove)) {
				for (String roleName : Util.iterate(Util.otol(attrRequest
						.getValue()))) {
					if (Util.isNotNullOrEmpty(roleName)) {
						delimitedMap = splitDelimitedString(roleName);
						String dbName = delimitedMap
								.get("server_name");
						// Cleanup covers only roles whose server part is a non-empty name other
						// than the server itself, and only for included databases.
						if(Util.isNotNullOrEmpty(dbName) && !serverName.equalsIgnoreCase(dbName) && isIncludedDatabase(dbName)) {
						  // An existing result is reused, so warnings from several removed roles
						  // collect on the same attribute request.
						  ProvisioningResult provResult = attrRequest.getResult();
						  if (provResult == null) {
						     provResult = new ProvisioningResult();
						  }
						  String dbUserName = getDBUserName(serverLoginName, dbName);
						  if (Util.isNotNullOrEmpty(dbUserName)) {
							ResourceObject dbUserRO = getSingleDatabaseUser(dbUserName, dbName, _connection,
								getSchema("account"));
							// The user is fetched again from the database and dropped only if its
							// role list is empty at this point.
							if (canDatabaseUserBeDeleted(dbUserRO)) {
								try {
									deleteDatabaseUser(dbName, dbUserName);
                                   String warnMessage = new Message("con_MSSQL_delete_database_user_success", dbUserName, serverLoginName, dbName)
								                               .getLocalizedMessage();
                                   provResult.addWarning(warnMessage);
                                   attrRequest.setResult(provResult);
								} catch (Exception e) {
								   String warningMessage = new Message("con_MSSQL_delete_database_user_failure", dbUserName, serverLoginName, dbName, e.getMessage())
								   						      .getLocalizedMessage();
								   provResult.addWarning(warningMessage);
								   attrRequest.setResult(provResult);
								}
							}
						} else {
							_log.debug("Database User is not found or it's already deleted from the database: "+dbUserName);
						}
					  }
					}
				}
			}
		}
	}

	/**
	 * 
	 * @param dbUserRO
	 * @return true if the database user has no roles
	 */
	private boolean canDatabaseUserBeDeleted(ResourceObject dbUserRO) {
		boolean isUserDeletable = false;
		List listOfRoles = Util.otol(dbUserRO.get("roles"));
		// Any role still present keeps the database user.
		if (Util.size(listOfRoles) == 0) {
			isUserDeletable = true;
		}
		return isUserDeletable;
	}

	/**
	 * This method is responsible to handle delete account request.
	 * 
	 * @param accountRequest
	 *            - Account Request
	 * @throws ConnectorException
	 * @throws SQLException
	 */
	private void handleAccountDeleteRequest(ProvisioningPlan.AccountRequest accountRequest)
			throws ConnectorException, SQLException {

		if (_log.isDebugEnabled()) {
			_log.debug("Enter in handleAccountDeleteRequest");
		}
		HashSet<String> excludedDBUsersList = new HashSet<String>();
		List<String> usersTobeDeletedList = new ArrayList<String>();
		ResultSet result = null;
		try {

			String identity = accountRequest.getNativeIdentity();

			Map<String, String> delimitedMap = splitDelimitedString(identity);
			String username = delimitedMap
					.get("user_name");
			String resource = delimitedMap
					.get("server_name");

			// Get Database user associated with this login user.
			// Need to iterate over each database and check if database user is
			// associated with the current login user.
			if (serverName.equalsIgnoreCase(resource) || !_appendHostName) {
				// Splits this login's database users into users on excluded databases and users
				// that may be dropped. When host names are appended and the server part does not
				// match, both lists stay empty and only the login is dropped.
				getDBUsersForLogin(username, excludedDBUsersList,
						usersTobeDeletedList);
			}
			// When any associated user lives on an excluded database, the whole delete is refused
			// before anything is dropped.
			if (!excludedDBUsersList.isEmpty()) {
				if (_log.isErrorEnabled()) {
					_log.error("Server Login account "
							+ identity
							+ " was not deleted as it has one or more associated database "
							+ "accounts : "
							+ Util.listToCsv(new ArrayList<String>(
									excludedDBUsersList))
							+ " on respective databases "
							+ " which were not included in the application: "
							+ getApplication().getName());
				}
				StringBuilder message = new StringBuilder();
				message.append("Server Login account "
						+ identity
						+ " was not deleted as it has one or more database users associated with it"
						+ " on databases which were not included in the application.");
				message.append("\nSuch database users excluded from application are : "
						+ Util.listToCsv(new ArrayList<String>(
								excludedDBUsersList)) + " ");
				message.append("\n.Please check the logs for more details.");
				throw new ConnectorException(message.toString());
			}

			// Each drop failure is logged and skipped, so one failing database does not stop the
			// others. Entries that drop are removed from the list; entries that fail stay in it.
			for (Iterator iterator = usersTobeDeletedList.iterator(); iterator
					.hasNext();) {
				String dbName = null;
				String dbUser = null;
				try {
					String userName = (String) iterator.next();

					Map<String, String> usersToDeleteMap = splitDelimitedString(userName);
					dbUser = usersToDeleteMap
							.get("user_name");
					dbName = usersToDeleteMap
					.get("server_name");

					deleteDatabaseUser(dbName, dbUser);
					iterator.remove();
				} catch (ConnectorException e) {
					if (_log.isWarnEnabled()) {
						_log.warn("Unable to delete Database User: "
								+ dbUser
								+ " : "
								+ " for database :"
								+ dbName
								+ " "
								+ e);
					}
				}
			}

			// The login is dropped only after its database users have been attempted, and it is
			// attempted even if some of those drops failed.
			deleteLoginUser(username);
		} finally {

			JDBCUtil.closeResult(result);
		}
	}

	/**
	 * This method is responsible to delete the database user
	 * 
	 * @param databaseName
	 *            - Database Name
	 * @param dbUserName
	 *            - Database User Name
	 * @throws ConnectorException
	 * @throws SQLException
	 */
	private void deleteDatabaseUser(String databaseName, String dbUserName)
			throws ConnectorException, SQLException {

		StringBuilder queryString;
		try {

			// DROP USER is scoped to the current database, so the shared connection must switch to
			// the target database first.
			useDatabase(databaseName, _connection);

			queryString = new StringBuilder();
			queryString.append("DROP USER ").append(
					Util.quoteNameSQLObject(dbUserName));
			String queryDropUser = queryString.toString();

			if (_log.isDebugEnabled()) {
				_log.debug("Delete user Query : " + queryDropUser);
			}

			executeDDLQuery(queryDropUser);

			if (_log.isDebugEnabled()) {
				_log.debug("Database User" + dbUserName + " dropped");
			}

		} catch (Exception e) {
			// Every failure, including SQLException, is wrapped as ConnectorException. This is
			// what lets the per-user catch in the delete loop absorb it.
			throw new ConnectorException(e.getMessage(), e);
		}
	}

	/**
	 * This method is responsible to delete Login User
	 * 
	 * @param serverLoginName
	 *            - Server Login User name
	 * @throws ConnectorException
	 * @throws SQLException
	 */
	private void deleteLoginUser(String serverLoginName)
			throws ConnectorException, SQLException {
		StringBuilder queryString;
		try {

			queryString = new StringBuilder();
			queryString.append("DROP LOGIN ").append(
					Util.quoteNameSQLObject(serverLoginName));
			String queryDropUser = queryString.toString();
			if (_log.isDebugEnabled()) {
				_log.debug("Delete Account Query is: " + queryDropUser);
			}

			executeDDLQuery(queryDropUser);

			if (_log.isDebugEnabled()) {
				_log.debug("Login User " + serverLoginName + " dropped");
			}
		} catch (Exception e) {
			if (_log.isErrorEnabled()) {
				_log.error("Exception while deleting Login user.", e);
			}
			// Unlike database-user drops, a failed login drop is logged at error level and aborts
			// the delete request.
			throw new ConnectorException(e.getMessage(), e);
		}
	}

}
