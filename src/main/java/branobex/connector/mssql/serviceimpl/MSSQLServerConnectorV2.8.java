package branobex.connector.mssql.serviceimpl;

import connector.common.Util;
import connector.common.logging.LogTracingAnnotation;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.apache.commons.logging.Log;
import branobex.connector.ConnectorException;
import branobex.connector.JDBCConnector;
import branobex.connector.LoggerUtil;
import branobex.connector.util.JDBCUtil;
import branobex.object.ProvisioningPlan;
import branobex.object.ProvisioningPlan.AbstractRequest;
import branobex.object.ProvisioningPlan.AccountRequest;
import branobex.object.ProvisioningPlan.AttributeRequest;
import branobex.object.ProvisioningPlan.ObjectOperation;
import branobex.object.ProvisioningPlan.ObjectRequest;
import branobex.object.ProvisioningResult;
import branobex.object.ResourceObject;
import branobex.tools.GeneralException;
import branobex.tools.Message;

/**
 * Provisioning connector for SQL Server. Each request in a plan gets its own connection, opened in
 * initializeData and closed when that request finishes.
 */
public class MSSQLServerConnectorV2 extends JDBCConnector {

	private static final Log _log;

	JDBCConnector.JDBCObjectIterator iterator;

	private HashSet<String> _priviledgedDBList;
	private String serverName;
	private  Connection _connection;

	private boolean isUseOptimizedQueries;
	
	@LogTracingAnnotation
	private void getDbFixedRolePerms(Connection connection,
			ResourceObject object, ArrayList<String> list)
			throws ConnectorException {

		PreparedStatement prepareFStmt = null;
		PreparedStatement prepareStmt = null;
		ResultSet rs = null;
		ResultSet rsr = null;

		try {
			prepareFStmt = getStatement(connection,
					"exec sp_helpdbfixedrole");
			// execute() returns true only when the first result is a result set, so rows are read
			// only in that case.
			boolean prepStatus = prepareFStmt.execute();

			if (prepStatus) {
				rs = executeStatement(prepareFStmt, true);

				while (rs.next()) {
					String peName = rs.getString("DbFixedRole");
					String rolename = object.getStringAttribute("name");

					// The match is case-sensitive. Only the fixed role named by the object gets
					// its permissions listed, each as "DATABASE: <permission>:  ".
					if (peName.equals(rolename)) {
						prepareStmt = getStatement(connection,
								"exec sp_dbfixedrolepermission ?");
						prepareStmt.setString(1, peName);
						prepStatus = prepareStmt.execute();

						if (prepStatus) {
							rsr = executeStatement(prepareStmt, true);

							while (rsr.next()) {
								String privName = rsr.getString("Permission");
								list.add("DATABASE: " + privName + ":  ");
							}

							rsr.close();
							rsr = null;
						}
					}

				}

				rs.close();
				rs = null;
			}

		} catch (SQLException ex) {
			if (_log.isErrorEnabled()) {
				_log.error("Unable to retrieve Fixed roles  " + ex);
			}
			throw new ConnectorException(
					"Unable to retrieve fixed roles " + ex.getMessage());
		}
	}

	@LogTracingAnnotation
	private void getServerFixedRolePerms(Connection connection,
			ResourceObject object, ArrayList<String> list)
			throws ConnectorException {

		PreparedStatement prepareFStmt = null;
		PreparedStatement prepareStmt = null;
		ResultSet rs = null;
		ResultSet rsr = null;

		try {
			prepareFStmt = getStatement(connection,
					"exec sp_helpsrvrole");
			boolean prepStatus = prepareFStmt.execute();
			if (prepStatus) {
				rs = executeStatement(prepareFStmt, true);
				String rolename = object.getStringAttribute("name");
				// Prepared once and reused for every matching row, rather than prepared per row as
				// in getDbFixedRolePerms.
				prepareStmt = getStatement(connection,
						"exec sp_srvrolepermission ?");
				while (rs.next()) {
					String peName = rs.getString("ServerRole");

					if (peName.equals(rolename)) {

						prepareStmt.setString(1, peName);
						prepStatus = prepareStmt.execute();
						if (prepStatus) {
							rsr = executeStatement(prepareStmt, true);
							while (rsr.next()) {
								String privName = rsr.getString("Permission");
								list.add("SERVER: " + privName + ":  ");
							}

							JDBCUtil.closeResult(rsr);
							rsr = null;
						}

					}
				}
				JDBCUtil.closeStatement(prepareStmt);
				prepareStmt = null;

				JDBCUtil.closeResult(rs);
				rs = null;
			}
		} catch (Exception e) {
			if (_log.isErrorEnabled()) {
				_log.error("\nException occured in getting ServerFixedRole Permission ", e);
			}
			JDBCUtil.closeStatement(prepareFStmt);
			prepareFStmt = null;
		}
	}

	/**
	 * Method to provision the data
	 *
	 * 
	 * @param plan
	 *            The provisioning plan.
	 * 
	 * @return ProvisioningResult
	 */
	@LogTracingAnnotation
	@Override
	public ProvisioningResult provision(ProvisioningPlan plan)
			throws GeneralException {
		ProvisioningResult result = new ProvisioningResult();
		// The plan-level result starts as committed. Per-request failures add their messages to
		// it, and only an error escaping the loop sets it to failed.
		result.setStatus(ProvisioningResult.STATUS_COMMITTED);
		if (_log.isDebugEnabled()) {
			_log.debug("Start provisioning");
		}
		if (plan != null) {
			try {		
				if (_log.isDebugEnabled()) {
					_log.debug("Provisioning plan: ");
					_log.debug(getLoggingPlan(plan).toXml());
				}
				List requests = plan.getAllRequests();
				if (Util.size(requests) > 0) {
					ProvisioningResult accountresult = null;
					AbstractRequest req;
					for (Iterator i = requests.iterator(); i.hasNext();) {
						req = (AbstractRequest) i.next();
						String objectType = null;
						objectType = req.getType();
						// A request without a type is treated as an account, so getSchema and
						// getObjectInternal still receive a schema name.
						if (objectType == null) {
							objectType = "account";
						}
						accountresult = new ProvisioningResult();

						try {
							LoggerUtil.setNativeIdentity(req.getNativeIdentity());
							// Opens a new connection for this request, because the finally block
							// below closes it after every request.
							initializeData();
							if (req.isAccountRequest()) {
								LoggerUtil.setObjectType("account");
								handleAccountRequest((AccountRequest) req);
							} else if (req.isGroupRequest()) {
								LoggerUtil.setObjectType("group");
								handleGroupRequest((ObjectRequest) req);
							}
							
							accountresult.setStatus(ProvisioningResult.STATUS_COMMITTED);

							// if it's a create or modify operation, fetch
							// the got object and set in result
							if (!req.getOp().equals(ObjectOperation.Delete)) {
								accountresult.setObject(getObjectInternal(
										objectType, req.getNativeIdentity(),
										null, _connection,
										getSchema(objectType)));
							}
						} catch (Exception e) {
							if (_log.isErrorEnabled()) {
								_log.error("\nException occured in handling Object Request. ", e);
							}
							String strActualError = e.getMessage();
							result.addError(strActualError);
							this.shouldRetry(e, null, result);
							// A failed request carries the shared plan-level result holding the
							// error, not its own accountresult.
							req.setResult(result);
							accountresult
									.setStatus(ProvisioningResult.STATUS_FAILED);
							// The finally block still runs before the loop moves on, so the
							// connection is closed on failure too.
							continue;
						} finally {							
							closeConnection(_connection);
						}
						req.setResult(accountresult);
					}
					if (_log.isDebugEnabled()) {
						_log.debug("Provisioning Plan: ");
						_log.debug(getLoggingPlan(plan).toXml());
					}
				}
			} catch (Exception e) {
				if (_log.isErrorEnabled()) {
					_log.error("\nException occured in handling Object Request. ", e);
				}
				result.addError(e.getMessage());
				result.setStatus(ProvisioningResult.STATUS_FAILED);
				// The failed status is set on the result, but callers receive only this exception.
				throw new GeneralException(e);
			} finally {				
				closeConnection(_connection);
			}
			if (_log.isDebugEnabled()) {
				_log.debug("Provisioning completed.");
			}
		}
		if (_log.isDebugEnabled()) {
			_log.debug("provision complete : ");
			_log.debug(getLoggingPlan(plan).toXml());
		}
		return result;
	}

	@LogTracingAnnotation
	private void initializeData() 	
			throws ConnectorException,GeneralException {
		// The connection must exist first, because the next two calls and the request handlers all
		// use _connection.
		_connection = getConnection(getSchema("account"), null);
		setFeatureFlagForIdentityNow();
		getServer(_connection);
		checkDatabaseAccess(_connection);
	}

	/**
	 * Check if the version is cloud and set the query accordingly with feature value 
	 */
	@LogTracingAnnotation
	private void setFeatureFlagForIdentityNow() {
		
		// The flag changes only in IdentityNow mode and only when a value comes back. Otherwise
		// isUseOptimizedQueries keeps its current value, which starts as false.
		if (Util.isIdentityNow()) {
			Boolean flag = getFeatureFlagValue("CON_MSSQL_OPTIMIZED_QUERIES", false);
			_log.debug("CON_MSSQL_OPTIMIZED_QUERIES Feature flag value : "	+ flag);
			
			if (flag!=null) {
				isUseOptimizedQueries = flag;
			}
		}	
	}
	
	@LogTracingAnnotation
	private boolean handleGroupDeleteRequest(ObjectRequest groupRequests)
			throws ConnectorException {
		boolean executed = false;
		// Getting the delete query from getDeleteGroupQuery
		String deleteGroupSql = getDeleteGroupQuery(groupRequests);

		if (!Util.isNothing(deleteGroupSql)) {
			executed = executeDDLQuery(deleteGroupSql);
		}

		return executed;
	}

	/**
	 * Method to build the Group delete query.
	 * 
	 * @param groupRequest
	 *            The Group delete Request.
	 * 
	 * @throws ConnectorException
	 */
	@LogTracingAnnotation
	private String getDeleteGroupQuery(ObjectRequest groupRequest)
			throws ConnectorException {

		String delQuery = null;
		
		// The native identity splits into "server_name" (the suffix) and "user_name" (the role).
		Map delimitedMap = splitDelimitedString(groupRequest.getNativeIdentity());
		String suffixName = (String) delimitedMap.get("server_name");
		// A suffix equal to the server name marks a server role. Server roles cannot be deleted
		// here.
		if (Util.isNotNullOrEmpty(suffixName) && serverName.equalsIgnoreCase(suffixName)) {
			// Server Role delete not implemented.
			Message errMsg = new Message(
					"con_MSSQL_create_server_role");
			throw new ConnectorException(errMsg.getLocalizedMessage());
		} else if (Util.isNotNullOrEmpty(suffixName) && _priviledgedDBList.contains(suffixName)) {
			String groupName = (String) delimitedMap.get("user_name");
			if (Util.isNotNullOrEmpty(groupName)) {
				// DROP ROLE acts on the current database, so the switch must happen before the
				// query is executed.
				useDatabase(suffixName, _connection);
				StringBuilder deleteGroupQuery = new StringBuilder();
				deleteGroupQuery.append("DROP ROLE ");
				// The role name is quoted because it comes from the request.
				deleteGroupQuery.append(Util.quoteNameSQLObject(groupName));
				delQuery = deleteGroupQuery.toString();
			} else {
				Message errMsg = new Message(
						"con_MSSQL_create_group_with_invalid_data");
				throw new ConnectorException(errMsg.getLocalizedMessage());
			}
		} else {
			Message errMsg = new Message(
					"con_MSSQL_create_group_with_invalid_data");
			throw new ConnectorException(errMsg.getLocalizedMessage());
		}
		return delQuery;
	}

	/**
	 * Method to handle Group Create Request.
	 * 
	 * @param groupRequests
	 *            The Group Create Request.
	 * 
	 * @throws ConnectorException
	 */
	@LogTracingAnnotation
	private boolean handleGroupCreateRequest(ObjectRequest groupRequests)
			throws ConnectorException {
		boolean executed = false;
		String createGroupSql = getCreateGroupQuery(groupRequests);
		if (!Util.isNothing(createGroupSql)) {
			executed = executeDDLQuery(createGroupSql);
		}
		return executed;
	}

	/**
	 * Method to build the Group create query.
	 * 
	 * @param groupRequest
	 *            The Group Create Request.
	 * 
	 * @throws ConnectorException
	 */
	@LogTracingAnnotation
	private String getCreateGroupQuery(ObjectRequest groupRequest)
			throws ConnectorException {

		Map delimitedMap = null;
		try {
			delimitedMap = splitDelimitedString(groupRequest.getNativeIdentity());
		} catch (ConnectorException ex) {
			Message errMsg = new Message(
					"con_MSSQL_create_group_without_delimiter", groupRequest
							.getNativeIdentity());
			throw new ConnectorException(errMsg.getLocalizedMessage());
		}
		String suffixName = (String) delimitedMap.get("server_name");

		String typeDesc = null;
		String createGroupQuery = null;

		// equalsIgnoreCase(null) is false, so a missing suffix reaches the empty check on the next
		// branch instead of failing here.
		if (serverName.equalsIgnoreCase(suffixName)) {
			Message errMsg = new Message("con_MSSQL_create_server_role");
			throw new ConnectorException(errMsg.getLocalizedMessage());
		} else if (Util.isNullOrEmpty(suffixName)) {
			Message errMsg = new Message(
					"con_MSSQL_create_group_without_delimiter",
					groupRequest.getNativeIdentity());
			throw new ConnectorException(errMsg.getLocalizedMessage());
		}
		if (Util.isNotNullOrEmpty(suffixName)
				&& _priviledgedDBList.contains(suffixName)) {
			AttributeRequest typeDescAttrReq = groupRequest
					.getAttributeRequest("type_desc");
			if (typeDescAttrReq != null) {
				typeDesc = Util.otos(typeDescAttrReq.getValue());
			}
			String groupName = (String) delimitedMap.get("user_name");
			// A group needs both a role name and a type_desc.
			if (!Util.isNotNullOrEmpty(groupName)
					|| !Util.isNotNullOrEmpty(typeDesc)) {
				Message errMsg = new Message(
						"con_MSSQL_create_group_with_invalid_data");
				throw new ConnectorException(errMsg.getLocalizedMessage());
			}
			// Only DATABASE_ROLE builds a query. Any other type returns null, and
			// handleGroupCreateRequest then executes nothing and returns false.
			if (typeDesc.equalsIgnoreCase("DATABASE_ROLE")) {
				// CREATE ROLE runs in the current database, so this switch to the suffix database
				// has to come first.
				useDatabase(suffixName, _connection);
				StringBuilder groupQuery = new StringBuilder();
				groupQuery.append("CREATE ROLE ");
				groupQuery.append(Util.quoteNameSQLObject(groupName));
				createGroupQuery = groupQuery.toString();
				setMaskedSQL(createGroupQuery);
				if (_log.isDebugEnabled()) {
					_log.debug("The query to create database role is -"
							+ createGroupQuery);
				}
			}
		} else {
			Message errMsg = new Message(
					"con_MSSQL_create_group_with_invalid_data");
			throw new ConnectorException(errMsg.getLocalizedMessage());
		}
		return createGroupQuery;
	}

	/**
	 * Method to handle Group Request.
	 * 
	 * @param groupReq
	 *            The Group Request.
	 * 
	 * @throws ConnectorException
	 */
	@LogTracingAnnotation
	private void handleGroupRequest(ObjectRequest groupReq)
			throws ConnectorException {
		if (groupReq != null) {
			try {
				ObjectOperation operation = groupReq.getOp();
				// A request with no operation is skipped without error.
				if (operation != null) {
					LoggerUtil.setOperation(operation.toString());
					switch (operation) {
					case Create:
						handleGroupCreateRequest(groupReq);
						break;
					case Modify:
						handleModifyGroupPermissions(groupReq);
						break;
					case Delete:
						handleGroupDeleteRequest(groupReq);
						break;
					default:
						if (_log.isDebugEnabled()) {
							_log.debug("Unsupported operation " + operation);
						}
						break;
					}
				}
			} catch (ConnectorException connectorException) {
				if (_log.isErrorEnabled()) {
					_log.error(
							"ConnectorException occured while processing group request.",
							connectorException);
				}
				// ConnectorExceptions pass through unchanged. Any other exception is wrapped
				// below, so callers only see ConnectorException.
				throw connectorException;
			} catch (Exception exception) {
				if (_log.isErrorEnabled()) {
					_log.error(
							"Exception occured while processing group request.",
							exception);
				}
				throw new ConnectorException(
						"Unable to process group provisioning request. ",
						exception);
			}
		} else {
			throw new ConnectorException("Group Request is null.");
		}
	}

}
