package branobex.connector;

import connector.common.Util;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.ListIterator;
import java.util.Map;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

import branobex.connector.oracledb.ExceptionHandlerService;
import branobex.connector.oracledb.ExceptionOperationTypes;
import branobex.object.Permission;
import branobex.object.ProvisioningPlan;
import branobex.object.ProvisioningResult;
import branobex.object.ResourceObject;
import branobex.object.Schema;
import branobex.tools.GeneralException;
import branobex.tools.Message;

public class OracleDBConnector extends JDBCConnector {
	// Global variables.
	private static Log log = LogFactory.getLog(OracleDBConnector.class);
	Map<String, List<String>> pMap=null;
	private String _errorString = "";
	private boolean bLogEnabled = false;
	private String _operationName = null;
	private ExceptionOperationTypes _currOpType = null;
	private ExceptionHandlerService _exceptionHandlerService;
	private String suppressPermissionError = "";
	
	/**
	 * Returns the given name as an Oracle quoted identifier. Oracle identifiers
	 * can not contain double quotation marks or the null character.
	 */
	private static String quoteIdentifier(String name) throws ConnectorException {
		// Double quotes would end the quoted identifier early and a null character is not allowed
		// in one, so either is rejected before the name is built into DDL text.
		if (name != null && (name.indexOf('"') >= 0 || name.indexOf('\0') >= 0)) {
			throw new ConnectorException("Invalid identifier name");
		}
		// Because the name is quoted, Oracle matches it case-sensitively and it must equal the
		// stored name exactly.
		return "\"" + name + "\"";
	}

	private String getObjectName(ResourceObject object) {
		// The display name is preferred, and the identity is used only when no display name is
		// set.
		String objectName = object.getDisplayName();
		if (objectName == null)
			objectName = object.getIdentity();
		return objectName;
	}

	/**
	 * Builds one Permission per right under each target. For example, {"T": ["SELECT", "INSERT"]}
	 * gives two permissions on target T. An empty map still goes through filterPermissions.
	 */
	private List<Permission> mapToPermList(Map<String, List<String>> pMap) {
		List<Permission> permList = new ArrayList<Permission>();
		if (!pMap.isEmpty()) {
			Iterator it = pMap.keySet().iterator();
			String target = null;
			List permissions = null;
			while (it.hasNext()) {
				target = (String) it.next();
				permissions = pMap.get(target);
				Iterator permIter = permissions.iterator();
				while (permIter.hasNext()) {
					Permission p = new Permission();
					p.setTarget(target);
					p.setRights((String) permIter.next());
					permList.add(p);
				}
			}
		}
		permList = filterPermissions(permList);
		return permList;
	}
	
	/**
	 * Main provisioning method.
	 */
	@Override
	public ProvisioningResult provision(ProvisioningPlan plan) throws ConnectorException {
		  
		if (bLogEnabled) {
			this.enterFunction("provision");
		}

		ProvisioningResult result = new ProvisioningResult();
		String nativeIdentity = null;
		_errorString = "";
		if (plan != null) {

			try {
				
				if(bLogEnabled && log.isDebugEnabled()){
					log.debug("Initial plan: ");
					log.debug(getLoggingPlan(plan).toXml());
				}
				//Handling any object Request.
				List requests = plan.getAllRequests();
				// Each request gets its own result through req.setResult. The returned result is
				// the one built for the last request, or an empty one when the plan has no
				// requests.
				if(Util.size(requests) > 0 ){
				    for (Iterator iter = requests.iterator(); iter.hasNext(); ) {
					    ProvisioningPlan.AbstractRequest req =
					        (ProvisioningPlan.AbstractRequest)iter.next();
                        nativeIdentity = req.getNativeIdentity();
		                try {
		                    result = new ProvisioningResult();
		                    handleObjectRequest(req);
                         	
		                } catch (Exception ex) {
		                    String exceptionMessage = "";
		                    if (log.isWarnEnabled())
		                        log.warn("Warn : Exception occured in handling Object Request. ", ex);
		                    // The handler is expected to throw with a message for the failure. If
		                    // it returns normally, an empty error message is recorded.
		                    try {
		                        _exceptionHandlerService.handleOracleDBException(ex, nativeIdentity, _currOpType); 
		                    } catch (Throwable ce) {
		                        exceptionMessage = ce.getMessage();
		                    }
		                    result.addError(exceptionMessage);
		                    shouldRetry(ex, null, result);
		                    req.setResult(result);
		                    // Skips the status and object refresh below, because the failed
		                    // request already has its result.
		                    continue;
		                }
		                
		                // _errorString is cleared once per plan, not once per request.
		                if (_errorString != null && !_errorString.equals("")) {
		                    if (log.isWarnEnabled())
		                        log.warn(new StringBuilder().append("Warn : ").append(_errorString).toString());
		                    result.addError(_errorString);
		                    result.setStatus(ProvisioningResult.STATUS_FAILED);
		                } else {
		                    result.setStatus(ProvisioningResult.STATUS_COMMITTED);
		                    if(!req.getOp().equals(ProvisioningPlan.ObjectOperation.Delete)) {
		                    	String objectType = "account";
		                		if(req.isGroupRequest())
		                			objectType = "group";
		                		// Re-reads the object so the result carries its state after the
		                		// change. This is skipped for Delete because the object is gone.
		                		result.setObject(getObject(objectType, req.getNativeIdentity(), null));
		                		// A suppressed permission error is reported as a warning, and the
		                		// request still counts as committed.
		                		if(!Util.isEmpty(suppressPermissionError)) {
		                			result.addWarning(suppressPermissionError);
		                			result.setStatus(ProvisioningResult.STATUS_COMMITTED);
		                		}
		                    }
		                }
                        req.setResult(result);
				    }
				}
				
				
				
			} catch (Exception e) {
				result.addError(e.getMessage());
				result.setStatus(ProvisioningResult.STATUS_FAILED);
				if (log.isErrorEnabled())
					log.error("Exception occured in handling Object Request. ", e);
				// nativeIdentity here is the one from the last request that was reached.
				_exceptionHandlerService.handleOracleDBException(e, nativeIdentity, _currOpType);
			}
			if (bLogEnabled)
				log.debug("Provisioning completed.");
		}
		if (log.isDebugEnabled()) {
			log.debug("Final plan: ");
			try {
				log.debug(getLoggingPlan(plan).toXml());
			} catch (GeneralException e) {
				log.error("Error serializing ProvisioningPlan");
			}
		}
		if (bLogEnabled)
			this.exitFunction("provision");
		return result;
	}

	/**
	 * Prepare and process the object request.
	 */
	private void handleObjectRequest(ProvisioningPlan.AbstractRequest objectReq)
			throws ConnectorException {
		if (bLogEnabled) {
			this.enterFunction("handleObjectRequest");
		}

		ProvisioningPlan.ObjectOperation op = objectReq
				.getOp();
		//Set properties for logging.
		LoggerUtil.setOperation(op.toString());
		LoggerUtil.setNativeIdentity(objectReq.getNativeIdentity());
		
		// A request that is neither a group nor an account request is treated as a group.
		boolean isAccount=false; 
		if(objectReq.isGroupRequest()){
			isAccount=false;
			LoggerUtil.setObjectType("group");
		}
		if(objectReq.isAccountRequest()){
			isAccount=true;
			LoggerUtil.setObjectType("account");
		}
		
		// Every operation except Create needs the object to exist already. A missing object fails
		// here before any DDL runs.
		if(ProvisioningPlan.ObjectOperation.Create != op && !checkForNativeIdentityExist(objectReq.getNativeIdentity(), isAccount))
		{
			if (bLogEnabled)
				log.debug(new Message(Message.Type.Info, "con_create_oracle_native_identity_not_exist_error"));
			throw new ConnectorException(new Message(Message.Type.Info, "con_create_oracle_native_identity_not_exist_error"));
		}
		
		switch (op) {
		case Create:
			// Modify and Delete do not set _currOpType. They pass their own operation type to the
			// exception handler instead.
			this._currOpType = ExceptionOperationTypes.CREATE;
			if (bLogEnabled) {
				log.debug("Inside create");
			}
			if (objectReq != null) {
				create(objectReq, isAccount);
			}

			break;
		case Modify:
			if (bLogEnabled) {
				log.debug("Inside modify");
			}
			if (objectReq != null) {
				modify(objectReq, isAccount);
			}

			break;
		case Delete:
			if (bLogEnabled) {
				log.debug("Inside delete");
			}
			if (objectReq != null) {
				delete(objectReq, isAccount);
			}

			break;
		case Disable:
			this._currOpType = ExceptionOperationTypes.DISABLE;
			if (bLogEnabled) {
				log.debug("Inside disable");
			}
			if (objectReq != null) {
				disable((ProvisioningPlan.AccountRequest) objectReq, isAccount);
			}

			break;
		case Enable:
			this._currOpType = ExceptionOperationTypes.ENABLE;
			if (bLogEnabled) {
				log.debug("Inside enable");
			}
			if (objectReq != null) {
				enable((ProvisioningPlan.AccountRequest) objectReq, isAccount);
			}

			break;
		case Unlock:
			if (bLogEnabled) {
				log.debug("Inside Unlock");
			}
			// Unlock is always refused for this connector.
			throw new ConnectorException("Account can not be unlocked as it requires password to unlock the account");
		default:
			break;
		}
		if (bLogEnabled) {
			this.exitFunction("handleObjectRequest");
		}
	}

	/**
	 * Check for Native Identity Exist or Not.
	 */
	private boolean checkForNativeIdentityExist(String nativeIdentity, boolean isAccount) throws ConnectorException,
			ObjectNotFoundException {
		if (bLogEnabled) {
			this.enterFunction("checkForNativeIdentityExist");
		}
		
		Connection connection = null;
		PreparedStatement statement = null;
		Schema schema = null;
		StringBuffer sql = new StringBuffer();
		boolean isExists = false;
		
		ResultSet rs=null;
		// An account name is not checked for emptiness here. A group name must be present or the
		// lookup is refused.
		if(isAccount) {
			sql.append("SELECT USERNAME NAME FROM DBA_USERS where USERNAME = ?");
			schema = this.getSchema("account");
		} else {						
			if (Util.isNotNullOrEmpty(nativeIdentity)) {
				sql.append("SELECT ROLE NAME FROM DBA_ROLES WHERE ROLE = ?");
				schema = this.getSchema("group");
			} else {
				if (bLogEnabled)
					log.debug(new Message(Message.Type.Info, "con_create_oracle_role_name_not_provided_error"));
				throw new ConnectorException(new Message(Message.Type.Info, "con_create_oracle_role_name_not_provided_error"));
			}
		}
		
		try {
			connection = this.doConnection(schema);
			
			if (sql != null && sql.length() > 0) {
				try {
					statement =  (PreparedStatement)getStatement(connection, sql.toString());
				} catch (SQLException ex) {
					throw new ConnectorException(ex);
				}
			}  
			// The name is bound as a parameter rather than quoted, so it is compared exactly
			// against USERNAME or ROLE.
			statement.setString(1, nativeIdentity);
			rs = executeStatement(statement, false);
			if(rs.next()) {
				isExists = true;
			}
		} catch (Exception e) {
			throw new ConnectorException(e);
		} finally {
			this.closeResult(rs);
			this.closeStatement(statement);
			this.closeConnection(connection);
			statement = null;
		}
		if (bLogEnabled) {
			this.exitFunction("checkForNativeIdentityExist");
		}

		return isExists;
	}
	
	/**
	 * Performs delete on the object
	 */
	public void delete(ProvisioningPlan.AbstractRequest object, boolean isAccount) throws ConnectorException,
			ObjectNotFoundException {
		if (bLogEnabled) {
			this.enterFunction("delete");
		}

		Connection connection = null;
		PreparedStatement statement = null;
		String nativeIdentity = (String) object.getNativeIdentity();
		Schema schema = null;
		StringBuffer sql = new StringBuffer();
		boolean delOnCascade = false;
		if(isAccount) {
			delOnCascade = getBooleanAttribute("deleteUserOnCascade");
			sql.append("DROP USER " + quoteIdentifier(nativeIdentity));
			// With CASCADE, Oracle also drops the objects the user owns. Without it, dropping a
			// user who owns objects fails.
			if(delOnCascade){
				sql.append(" CASCADE");
			}
			schema = this.getSchema("account");
		} else {
			sql.append("DROP ROLE " + quoteIdentifier(nativeIdentity));
			schema = this.getSchema("group");
		}
		try {
			connection = this.doConnection(schema);
			if (sql != null && sql.length() > 0) {
				try {
					statement =  (PreparedStatement)getStatement(connection, sql.toString());
				} catch (SQLException ex) {
					throw new ConnectorException(ex);
				}
			}  
			executeStatement(statement, false);
		} catch (ObjectNotFoundException e) {
			throw e;
			
		} catch (Exception e) {
			this.writeExceptionInLog(e);
			_exceptionHandlerService.handleOracleDBException(e, null, ExceptionOperationTypes.DELETE);
		} finally {
			this.closeStatement(statement);
			this.closeConnection(connection);
			statement = null;
		}
		if (bLogEnabled) {
			this.exitFunction("delete");
		}

	}

	/**
	 * Enable/Disable the account.
	 */
	public void enableDisableAccount(Connection connection, ProvisioningPlan.AccountRequest account, boolean isEnable)
			throws ConnectorException {
		if (bLogEnabled) {
			this.enterFunction("enableDisableAccount");
		}
		PreparedStatement statement = null;
		String nativeIdentity = (String) account.getNativeIdentity();
		List provisioning_list = account.getAttributeRequests();
		ListIterator itrProvList = null;

		try {
			if (provisioning_list != null && provisioning_list.size() > 0) {
				itrProvList = provisioning_list.listIterator();
			}

			// Attribute changes in the request are applied before the lock or unlock statement
			// runs.
			if (itrProvList != null) {
				this.handleAttributeRequestAccount(connection, itrProvList, nativeIdentity, false);
			}
			StringBuffer sql = new StringBuffer();
			if (isEnable) {
				// ACCOUNT UNLOCK enables the user and ACCOUNT LOCK disables it. No password change
				// is involved.
				sql.append("ALTER USER " + quoteIdentifier(nativeIdentity) + " ACCOUNT UNLOCK");
			} else if (!isEnable) {
				sql.append("ALTER USER " + quoteIdentifier(nativeIdentity) + " ACCOUNT LOCK");
			}
			
			statement = (PreparedStatement)getStatement(connection, sql.toString());
			executeStatement(statement, false);
		} catch (Exception e) {
			if (bLogEnabled) {
				this.writeExceptionInLog(e);
			}
			throw new ConnectorException(e);
		} finally {
			this.closeStatement(statement);
			statement = null;
		}

		if (bLogEnabled) {
			this.exitFunction("enableDisableAccount");
		}
	}

	/**
	 * Enable the accounts.
	 */
	public void enable(ProvisioningPlan.AccountRequest account, boolean isAccount) throws ConnectorException,
			ObjectNotFoundException {
		if (bLogEnabled) {
			this.enterFunction("enable");
		}

		_operationName = "enable";
		Connection connection = null;
		PreparedStatement statement = null;
		boolean isEnable = true;
		Schema schema = this.getSchema("account");
		try {
			connection = this.doConnection(schema);
			this.enableDisableAccount(connection, account, isEnable);
		} catch (Exception e) {
			_exceptionHandlerService.handleOracleDBException(e, account.getNativeIdentity(), _currOpType);
		} finally {
			
			this.closeStatement(statement);
			this.closeConnection(connection);
			statement = null;
		}
		if (bLogEnabled) {
			this.exitFunction("enable");
		}

	}

	/**
	 * Disable the accounts.
	 */
	public void disable(ProvisioningPlan.AccountRequest account, boolean isAccount) throws ConnectorException,
			ObjectNotFoundException {
		if (bLogEnabled) {
			this.enterFunction("disable");
		}

		_operationName = "disable";
		Connection connection = null;
		boolean isEnable = false;
		Schema schema = this.getSchema("account");
		try {
			connection = this.doConnection(schema);
			this.enableDisableAccount(connection, account, isEnable);
		} catch (Exception e) {
			_exceptionHandlerService.handleOracleDBException(e, account.getNativeIdentity(), _currOpType);
		} finally {
			this.closeConnection(connection);
		}
		if (bLogEnabled) {
			this.exitFunction("disable");
		}

	}
	
	/**
	 * Perform Modify operation.
	 */
	public void modify(ProvisioningPlan.AbstractRequest objectReq, boolean isAccount) throws ConnectorException {
		if (bLogEnabled) {
			this.enterFunction("modify");
		}

		List provisioning_list = objectReq.getAttributeRequests();
		ListIterator itrProvList = null;

		List permRequestList = objectReq.getPermissionRequests();
		ListIterator itrPrmListIterator = null;
		ProvisioningPlan.PermissionRequest permElement = null;

		Connection connection = null;
		Statement statement = null;
		Schema schema = null;
		boolean inPermission = false;
		try {
			if (provisioning_list != null) {
				itrProvList = provisioning_list.listIterator();
			}
			if (permRequestList != null) {
				itrPrmListIterator = permRequestList.listIterator();
			}
			String objectName = (String) objectReq.getNativeIdentity();
			
			if(isAccount) {
				schema = this.getSchema("account");
			} else {
				schema = this.getSchema("group");
			}
			 
			connection = this.doConnection(schema);
			
			try {
				// Each statement commits on its own. Changes that already succeeded stay in place
				// if a later permission or attribute change fails.
				connection.setAutoCommit(true);
			} catch (SQLException e) {
				throw new ConnectorException(e);
			}
			
			if (itrPrmListIterator != null) {
				inPermission = true;
				while (itrPrmListIterator.hasNext()) {
					permElement = (ProvisioningPlan.PermissionRequest) itrPrmListIterator.next();
					this.modifyPermissions(connection, permElement, objectName);
				}
			}
			if (itrProvList != null && !inPermission) { 
				
				if(isAccount) {
					this.handleAttributeRequestAccount(connection, itrProvList, objectName, false);
				}
				else {
					this.handleAttributeRequestGroup(connection, itrProvList, objectName, false);
				}
			}
		} catch (ConnectorException e) {
			this.writeExceptionInLog(e);
			_exceptionHandlerService.handleOracleDBException(e, null, ExceptionOperationTypes.MODIFY);
		} finally {
			this.closeStatement(statement);
			this.closeConnection(connection);
		}

		if (bLogEnabled) {
			this.exitFunction("modify");
		}

	}
}
