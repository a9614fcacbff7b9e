package branobex.connector.mssql.serviceimpl;

import connector.common.Util;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.ListIterator;
import java.util.regex.Pattern;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import branobex.connector.ConnectorException;
import branobex.connector.InvalidRequestException;
import branobex.connector.JDBCConnector;
import branobex.connector.util.JDBCUtil;
import branobex.object.Permission;
import branobex.object.ProvisioningPlan;
import branobex.object.ProvisioningPlan.AbstractRequest;
import branobex.object.ProvisioningPlan.AccountRequest;
import branobex.object.ProvisioningPlan.AttributeRequest;
import branobex.object.ProvisioningPlan.Operation;
import branobex.object.ProvisioningPlan.PermissionRequest;
import branobex.object.ProvisioningResult;
import branobex.object.ResourceObject;
import branobex.tools.Message;

/**
 * JDBC connector for SQL Server. Native identities take the form login@server for logins and
 * server roles, and user@database for database users and roles.
 */
public class MSSQLServerConnectorV1 extends
		JDBCConnector {
	
	JDBCObjectIterator iterator;
	
	private HashSet<String> _dbNameList;
	
	private HashSet<String> _priviledgedDBList;
	
	private String serverName;

	private List<String> _returnedPlanList;

 	
	/**
	 * The logger
	 */
	private static final Log _log = LogFactory
	.getLog(MSSQLServerConnectorV1.class);

	/**
	 * 
	 * @param container
	 *            Value by this argument is DB name
	 * @param connection
	 *            To create the current session with db
	 * @param permsRequest
	 *            The instance of the PermissionRequest to be worked with
	 * @param entity
	 *            Account UserName provided from provisioning plan
	 * @param request
	 *            The request whose native identity owns the permission
	 */
	void modifyAccountPermission(String container, Connection connection,
			PermissionRequest permsRequest, String entity,
			AbstractRequest request) throws ConnectorException {
		String queryUseDB = null;
		String queryRevokePermission = null;
		PreparedStatement stmtUseDB = null;
		PreparedStatement stmtRevokePermission = null;
		String target = null;
		String rights = null;
		
		// Only removal is handled here. An Add operation is rejected before any statement runs.
		if (permsRequest.getOp().equals(Operation.Add)) {
			throw new InvalidRequestException(new Message(
					"mssql_permission_assignment_error").getLocalizedMessage());
		}
		target = permsRequest.getTarget();
		rights = permsRequest.getRights();
		try {
			
			// The target and rights must match, ignoring case, one of the account's current
			// directPermissions. Otherwise nothing is revoked.
			if (!isValidRights(target, rights, request.getNativeIdentity())) {
				throw new InvalidRequestException(
						new Message(
								"mssql_invalid_permission_request_error")
								.getLocalizedMessage());
			}

			if (!rights.contains(" ")) {
				throw new InvalidRequestException(
						new Message("mssql_invalid_rights_permission_error")
								.getLocalizedMessage());
			}

			// Everything from the first space on is kept, including that space. For example,
			// "GRANT SELECT" becomes " SELECT".
			rights = rights.substring(rights.indexOf(" "), rights.length());

			// A null container, or one equal to serverName (compared case-sensitively), is a
			// server-level permission run in master. serverName is set by getServer.
			if (container == null || serverName.equals(container)) {
				queryUseDB = "USE [master]";
				stmtUseDB = getStatement(connection, queryUseDB);
				executeStatement(stmtUseDB, false);
				
			} else {
				useDatabase(container, connection);
			}

			// Anything from the first "(" on is dropped. For example, "dbo.T(col)" becomes
			// "dbo.T".
			if (target.contains("(")) {
				target = target.substring(0, target.indexOf("("));
			}

			if (target.contains(".")) {
				// A target starting with "[" is used exactly as given after ON.
				if (target.indexOf("[") == 0) {
					queryRevokePermission = "REVOKE " + rights + " ON "
							+ target + " FROM " + Util.quoteNameSQLObject(entity) + " CASCADE";

				} else {
					// split takes a regex, so the dot is quoted. Otherwise it would match every
					// character. The first part becomes the securable class and the rest is
					// rejoined, so "OBJECT.dbo.T" becomes "OBJECT::dbo.T".
					String[] targetArr = target.split(Pattern.quote("."));
					if (targetArr != null) {
						String targetName = targetArr[1];
						for (int i = 2; i < targetArr.length; i++) {
							targetName += "." + targetArr[i];
						}

						target = targetArr[0] + "::" + targetName;
						queryRevokePermission = "REVOKE " + rights + " ON "
								+ target + " FROM " + Util.quoteNameSQLObject(entity) + " CASCADE";
					}
				}
			} else {
				
					// A target without a dot revokes the rights in the current scope, with no ON
					// clause.
					queryRevokePermission = "REVOKE " + rights + " FROM "
							+ Util.quoteNameSQLObject(entity) + " CASCADE";
				
			}

			if (_log.isDebugEnabled()) {
				_log.debug("Revoke query for Account permission == > "
						+ queryRevokePermission);
			}
			stmtRevokePermission = getStatement(connection,
					queryRevokePermission);

			executeStatement(stmtRevokePermission, false);
		} catch (Exception e) {
			if (_log.isDebugEnabled()) {
				_log.debug("Exception occured.", e);
			}

			// Every failure, including the InvalidRequestException thrown above, reaches the
			// caller wrapped in a ConnectorException.
			throw new ConnectorException(e);
		} finally {
			JDBCUtil.closeStatement(stmtUseDB);
			JDBCUtil.closeStatement(stmtRevokePermission);
		}

	}
	
	/**
	 * @param connection
	 *            the connection to use
	 * @param object
	 * @throws ConnectorException
	 */
	public void delete(Connection connection, AbstractRequest object)
			throws ConnectorException {
		if (_log.isDebugEnabled()){
		_log.debug("Enter in delete");
		}
		PreparedStatement stmtUseDB = null;
		PreparedStatement stmtDropUser = null;
		PreparedStatement stmtSereverRole = null;
		PreparedStatement stmtDBRole = null;
		PreparedStatement stmtDropRole = null;
		PreparedStatement stmtLoginUser = null;
		String queryDBRole = null;
		String queryDropRole = null;
		String queryLoginUser = null;
		String user = null;
		String resource = null;
		String queryDropUser = null;
		String queryServerRole = null;
		ResultSet result = null;
		ResultSet result1 = null;
		try {
			List<AttributeRequest> attributeRequests = object
			.getAttributeRequests();
			List<String> DBUserList = new ArrayList<String>();

			user = object.getNativeIdentity();
						// The identity is split at the first "@". For example, "bob@HR" gives user
						// "bob" and resource "HR".
						if (!user.contains("@")){
							throw new ConnectorException ("nativeIdentity needs to be in form of login@server or user@database");
						}

						int i = 0;
						i = user.indexOf("@");
						String tempuser = user;
						resource = user.substring(i + 1, user.length());		
						user = user.substring(0, i);
			// && binds tighter than ||, so this branch is taken when the type is "group" or when
			// isGroupRequest is true.
			if (object.getType() != null
					&& object.getType()
							.equals("group")
					|| object.isGroupRequest()) {
				// it is a group request, group or entitlement
				if (resource != null && serverName.equalsIgnoreCase(resource)) {

										
										// The lookup runs, but the branch always throws. Server
										// roles are never deleted.
										queryServerRole = "SELECT * FROM sys.server_principals where type='R' and name= ? ";
										stmtSereverRole = getStatement(connection,queryServerRole);
										stmtSereverRole.setString(1, user);
										executeStatement(stmtSereverRole, false);
										
										throw new ConnectorException ("Server role "+tempuser+" can not be deleted");
				}

										else if (resource != null
										&& _dbNameList.contains(resource)) {
										
										// sys.sysusers is per database, so the database must be
										// selected before the query.
										useDatabase(resource, connection);
										
										queryDBRole = "select name,isapprole,issqlrole from sys.sysusers where name= ? ";
										stmtDBRole = getStatement(connection,queryDBRole);
										stmtDBRole.setString(1, user);

										result1 = executeStatement(stmtDBRole, true);
										while (result1.next()) {

											@SuppressWarnings("unused")
											String name = result1.getString("name");
											String isapprole = result1.getString("isapprole");
											String issqlrole = result1.getString("issqlrole");									
											
											// An application role is checked before a SQL role. A
											// row that is neither keeps whatever queryDropRole
											// already holds.
											if (isapprole.equals("1")){
												StringBuilder deleteGroupQuery = new StringBuilder();
												deleteGroupQuery.append("DROP APPLICATION ROLE ");							
												deleteGroupQuery.append(Util.quoteNameSQLObject(user));
												queryDropRole = deleteGroupQuery.toString();
												
											}
											else if (issqlrole.equals("1")){
												StringBuilder deleteGroupQuery = new StringBuilder();
												deleteGroupQuery.append("DROP ROLE ");							
												deleteGroupQuery.append(Util.quoteNameSQLObject(user));
												queryDropRole = deleteGroupQuery.toString();
											}
											if (queryDropRole != null) {
	
												if (_log.isDebugEnabled()) {
													_log.debug("Delete Entitlement Query is: "
															+ queryDropRole);
												}
									
												stmtDropRole = getStatement(
														connection, queryDropRole);
									
												executeStatement(stmtDropRole, false);
											}
									}
								}
								
						}
						
							else if (object.getType() != null
										&& object.getType().equals(
												"account")
										|| object.isAccountRequest()) {
										
										if (resource != null
										&& serverName.equalsIgnoreCase(resource)) {
											// DeleteLoginBYdefault decides how a login is dropped.
											// "N" checks for mapped database users first, "Y"
											// drops it directly, and any other value drops
											// nothing. If the attribute is unset, this throws.
											if (user != null && (getStringAttribute("DeleteLoginBYdefault")!=null)) {

												if (getStringAttribute("DeleteLoginBYdefault").equalsIgnoreCase("N")) {

													queryLoginUser = "exec sp_helplogins ?";
													stmtLoginUser = getStatement(
															connection, queryLoginUser);
													stmtLoginUser.setString(1, user);
													// execute returns true only when the first result is
													// a result set. Only its first row is read.
													boolean done = stmtLoginUser.execute();
													if (done) {
														result = stmtLoginUser.getResultSet();
													}
						
													if (result.next()) {
														String DBUser = result.getString("AUser");
														DBUser = DBUser.trim();												
														// The comparisons are case-sensitive. Only "yes"
														// blocks the drop, only "NO" leads to DROP LOGIN,
														// and any other value drops nothing.
														if (DBUser.equals("yes")) {
															throw new ConnectorException ("Account "+tempuser+" having one or more database user associated with it."
																		+ "So this account can not be deleted.");
														}
														else if (DBUser.equals("NO")) {
															StringBuilder deleteAccountQuery = new StringBuilder();
															deleteAccountQuery.append("DROP LOGIN ");
															deleteAccountQuery.append(Util.quoteNameSQLObject(user));
															queryDropUser = deleteAccountQuery.toString();
														}
						
														if (queryDropUser != null) {
						
															if (_log.isDebugEnabled()) {
																_log.debug("Delete Account Query is: "
																		+ queryDropUser);
															}											
															
															stmtDropUser = getStatement(
																	connection, queryDropUser);
															executeStatement(stmtDropUser, false);
														}
													}
						
													else{
													throw new ConnectorException("Cannot drop the login ' "+user+" ', because it does not exist or you do not have permission.");
													}
						
												} 
											
												
												else if (getStringAttribute("DeleteLoginBYdefault").equalsIgnoreCase("Y")) {
													StringBuilder deleteAccountQuery = new StringBuilder();
													deleteAccountQuery.append("DROP LOGIN ");
													deleteAccountQuery.append(Util.quoteNameSQLObject(user));
													queryDropUser = deleteAccountQuery.toString();
						
													if (queryDropUser != null) {
						
														if (_log.isDebugEnabled()) {
															_log.debug("Delete Account Query is: "
																	+ queryDropUser);
														}
													
														stmtDropUser = getStatement(
																connection, queryDropUser);
														executeStatement(stmtDropUser, false);
													}
												}								
											}
											
											else {
												throw new ConnectorException("DeleteLoginBYdefault parameter is not set");
											}
										} 
											
										else if (resource != null
												&& _priviledgedDBList.contains(resource)) {
											// Database users are dropped only in databases listed
											// in _priviledgedDBList. Any other resource leaves the
											// request without effect.
											try {
												useDatabase(resource, connection);											
						
												StringBuilder deleteAccountQuery = new StringBuilder();
												deleteAccountQuery.append("DROP USER ");
												deleteAccountQuery.append(Util.quoteNameSQLObject(user));											
												queryDropUser = deleteAccountQuery.toString();												
												
												if (_log.isDebugEnabled()) {
													_log.debug("Delete user Query : "
															+ queryDropUser);
												}
						
												stmtDropUser = getStatement(connection,
														queryDropUser);																	
												executeStatement(stmtDropUser, false);
											} catch (ConnectorException e1) {
												if (_log.isDebugEnabled()) {
													_log.debug("Exception occured. ", e1);
												}
												// This message is wrapped again by the outer catch
												// below.
												throw new ConnectorException("Exception occured for account: "+tempuser+" "+e1+" ");
											}
											
											}				
										}
		} catch (Exception e) {
			if (_log.isDebugEnabled()) {
				_log.debug("Exception occured.", e);
			}
			throw new ConnectorException(e);
		} finally {
			JDBCUtil.closeResult(result);
			JDBCUtil.closeStatement(stmtUseDB);
			JDBCUtil.closeStatement(stmtDropUser);
			JDBCUtil.closeStatement(stmtDBRole);
			JDBCUtil.closeStatement(stmtDropRole);
			JDBCUtil.closeStatement(stmtSereverRole);
			JDBCUtil.closeStatement(stmtLoginUser);
		}

	}

	/**
	 * Fetches the account's current state to check that the permission being revoked is actually
	 * held.
	 */
	private boolean isValidRights(String target, String right,
			String nativeIdentity) throws ConnectorException {
		ResourceObject object = getObject("account", nativeIdentity, null);
		if (object.getAttribute("directPermissions") != null) {
			List<Permission> permissions = (List<Permission>) object.getAttribute("directPermissions");
			for (Permission permission : permissions) {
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
			boolean success = stmtServerName.execute();
			if (success) {				
				result = executeStatement(stmtServerName, true);
				while (result.next()) {									
					
					server = result.getString("server");
					// A server without a configured name returns NULL, which is reported as a
					// configuration error.
					if (server==null){
						throw new ConnectorException(
								" Server name property not set properly . Please configure the property on server. ");
					}
					
					if (_log.isDebugEnabled()) {
						_log.debug(" @@Servername returned ==> "
								+ server);
					}
					serverName = server;
					}
			}

			

		} catch (Exception e) {
			if (_log.isDebugEnabled()) {
				_log.debug("Exception occured.", e);
			}
			throw new ConnectorException(e);
		} finally {
			
			JDBCUtil.closeStatement(stmtServerName);
			JDBCUtil.closeResult(result);
		}
		// If the query returns no row, serverName ends up null.
		serverName = server;
		
	}
	/**
	 * Takes the DBUser attribute requests out of the given request and adds
	 * to the plan one account create request, with its result, per database user.
	 * @param plan
	 * @param actSingleReq
	 */
	private void getAccountRequest(ProvisioningPlan plan,
			AbstractRequest actSingleReq) {

		List<String> listAttributeReqName= new ArrayList<String>();				
		
		List<AttributeRequest> attributeRequests = actSingleReq.getAttributeRequests();					
		
		AttributeRequest provElements = new AttributeRequest();
		List<Message> message=null;		
								
			if (!Util.isEmpty(attributeRequests)) {
				ListIterator<AttributeRequest> itrProvList = attributeRequests.listIterator();
				while (itrProvList.hasNext()) {
					provElements = itrProvList.next();
					String objAttrName = provElements.getName();
					if (objAttrName.equals("DBUser")) {
						ProvisioningResult result = provElements.getResult();
						// Only the errors of the last failed DBUser request are kept. They are
						// attached as warnings to every generated account result.
						if (result!=null && result.getStatus().equals(ProvisioningResult.STATUS_FAILED)){
							message = result.getErrors();
						}
						Object dbUser = provElements.getValue();
						
						// The value may be a list of identities or a single one.
						if (dbUser instanceof List<?>) {
							listAttributeReqName.addAll((List<String>) dbUser);
						} else {
							listAttributeReqName.add((String) dbUser);
						}
					// Removal goes through the iterator, so iterating the list does not raise
					// ConcurrentModificationException.
					itrProvList.remove();					
				}
			}
		}

		for (String nativeIdentity: listAttributeReqName){								
		AccountRequest accountRequest = new AccountRequest();
		ProvisioningResult accountResult=new ProvisioningResult();
		// Each value must contain "@". Without it, indexOf returns -1 and substring(0, -1) throws.
		int i= nativeIdentity.indexOf("@");
		String accountname = nativeIdentity.substring(i+1).trim();
		String userName = nativeIdentity.substring(0,i).trim();
				accountRequest
					.setNativeIdentity(nativeIdentity);
			accountRequest.setApplication(getApplication().getName());
			accountRequest.setOp(ProvisioningPlan.ObjectOperation.Create);
			AttributeRequest upAttr = new AttributeRequest();
			upAttr.setName("DBUser");
			upAttr.setValue(nativeIdentity);
			upAttr.setOperation(Operation.Add);
			accountRequest.add(upAttr);

							// An account counts as committed only when its identity is in
							// _returnedPlanList. Everything else is marked failed.
							if (!Util.isEmpty(_returnedPlanList)) {
								if (_returnedPlanList.contains(nativeIdentity)) {
									accountResult.setStatus(ProvisioningResult.STATUS_COMMITTED);
				try {
					accountResult
						.setObject(getObject("account",	accountRequest.getNativeIdentity(), null));
				} catch (Exception e) {
					if (_log.isDebugEnabled()) {
						_log.debug("Exception Occured while getting object for Identity  "
										+ accountRequest.getNativeIdentity() + e);
					}
				}
							} else {							
								if (message != null) {
									accountResult.addWarning(message);				
								}
									accountResult.setStatus(ProvisioningResult.STATUS_FAILED);
							}
						} else {							
						if (message != null) {
							accountResult.addWarning(message);							
							}
							accountResult.setStatus(ProvisioningResult.STATUS_FAILED);
					}
							accountRequest.setResult(accountResult);
							plan.add(accountRequest);
					}			
	}

}
