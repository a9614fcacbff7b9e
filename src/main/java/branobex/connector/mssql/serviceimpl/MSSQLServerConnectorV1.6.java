package branobex.connector.mssql.serviceimpl;

import connector.common.Util;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.apache.commons.logging.Log;
import org.aspectj.lang.JoinPoint;
import org.aspectj.runtime.internal.Conversions;
import org.aspectj.runtime.reflect.Factory;
import branobex.connector.ConnectorException;
import branobex.connector.JDBCConnector;
import branobex.connector.LoggerUtil;
import branobex.connector.ObjectNotFoundException;
import branobex.connector.util.JDBCUtil;
import branobex.object.ProvisioningPlan;
import branobex.object.ProvisioningResult;
import branobex.tools.GeneralException;

/**
 * The Class MSSQLServerConnectorV1.
 * This is a JDBC connector for MSSQL which uses JDBC internally.
 */
public class MSSQLServerConnectorV1 extends JDBCConnector {
    
    /** Commonly used log. */
    private static final Log _log;

    /** Database role list for role@database role names. */
    private HashMap<ProvisioningPlan.AttributeRequest, Object> _databaseRoleList;
    
    /** Collection of database names in MSSQL. */
    private HashSet<String> _dbNameList;
              
    /** Server name string. */
    private String serverName; 
    
    /** Iterator for JDBC objects. */
    JDBCObjectIterator iterator = null;

    private static int[] $SWITCH_TABLE$branobex$object$ProvisioningPlan$ObjectOperation;
    /**
     * These are static join point descriptors, one per traced method, passed to the tracing aspect
     * on entry, exit and throw.
     */
    private static JoinPoint.StaticPart ajc$tjp_38;
    private static JoinPoint.StaticPart ajc$tjp_39;
    private static JoinPoint.StaticPart ajc$tjp_40;
    private static JoinPoint.StaticPart ajc$tjp_41;
    private static JoinPoint.StaticPart ajc$tjp_42;
    private static JoinPoint.StaticPart ajc$tjp_43;

    @Override
    public ProvisioningResult provision(ProvisioningPlan plan)
            throws GeneralException {
        JoinPoint thisJP = Factory.makeJP(ajc$tjp_38, this, this, plan);
        // Every Throwable is reported to the tracing aspect and then rethrown unchanged, so
        // callers see the original exception.
        try {
            ajc$connector_common_logging_ConnectorTracingAspect$localAspectOf().traceMethodEntry(thisJP);
            // The overall status starts as committed and stays committed when the plan is null or
            // has no requests.
            ProvisioningResult result = new ProvisioningResult();
            result.setStatus(ProvisioningResult.STATUS_COMMITTED);
            if (_log.isDebugEnabled())
                _log.debug("Start provisioning");
            // plan not null
            if (plan != null) {
                try {
                    if (_log.isDebugEnabled()) {
                        _log.debug("Provisioning plan: ");
                        _log.debug(getLoggingPlan(plan).toXml());
                    }
                    List<ProvisioningPlan.AbstractRequest> requests = plan.getAllRequests();
                    if (Util.size(requests) > 0) {
                        ProvisioningResult accountresult = null;
                        for (ProvisioningPlan.AbstractRequest req : requests) {
                            String objectType = null;
                            objectType = req.getType();
                            //Set type to account if its null
                            if (objectType == null) {
                                // Requests without a type are treated as accounts, both for the
                                // read-back and for the create check below.
                                objectType = "account";
                            }
                            try {
                                accountresult = new ProvisioningResult();
                                //call to handleObjectRequest method to handle the request
                                handleObjectRequest(req);
                                accountresult.setStatus(ProvisioningResult.STATUS_COMMITTED);
                                //if delete operation then no need to query for account
                                if (!req.getOp().equals(ProvisioningPlan.ObjectOperation.Delete)) {
                                    accountresult.setObject(getObject(objectType, req.getNativeIdentity(), null));
                                }
                            } catch (Exception e) {
                                if (_log.isErrorEnabled()) 
                                    _log.error("\nException occured in handling Object Request. ", e);
                                // A failed request does not stop the loop. Its error goes onto the
                                // plan-level result, shouldRetry may mark that result as
                                // retryable, and the same shared result is attached to the failing
                                // request. The overall status becomes failed only when an
                                // exception escapes the loop.
                                String strActualError = e.getMessage();
                                result.addError(strActualError);
                                // Determine if the exception is a retry-able
                                // exception that should be attempted again.
                                this.shouldRetry(e, null, result);
                                req.setResult(result);
                                continue;
                            }
                            req.setResult(accountresult);
                            // Follow-up handling runs only for an account create that committed.
                            // objectType was already defaulted to "account" when the request type
                            // was null.
                            if (req.getResult().getStatus().equals(ProvisioningResult.STATUS_COMMITTED) && req.getOp().equals(ProvisioningPlan.ObjectOperation.Create) && objectType.equals("account")) {
                                getAccountRequest(plan, req);
                            }
                        }
                        if (_log.isDebugEnabled()) {
                            _log.debug("Provisioning Plan: ");
                            _log.debug(getLoggingPlan(plan).toXml());
                        }
                    }
                } catch (Exception e) {
                    // trapping the error
                    if (_log.isErrorEnabled())
                        _log.error("\nException occured in handling Object Request. ", e);
                    // An exception outside the per-request handling marks the whole result failed,
                    // and provision then throws.
                    result.addError(e.getMessage());
                    result.setStatus(ProvisioningResult.STATUS_FAILED);
                    throw new GeneralException(e);
                }
                if (_log.isDebugEnabled())
                    _log.debug("Provisioning completed.");
            }
            if (_log.isDebugEnabled()) {
                _log.debug("provision complete : ");
                _log.debug(getLoggingPlan(plan).toXml());
            }
            ProvisioningResult returnValue = result;
            ajc$connector_common_logging_ConnectorTracingAspect$localAspectOf().traceMethodExit(thisJP, returnValue);
            return returnValue;
        } catch (Throwable ex) {
            ajc$connector_common_logging_ConnectorTracingAspect$localAspectOf().traceMethodThrow(thisJP, ex);
            throw ex;
        }
    }
    
    /**
     * Handle object request.
     *
     * @param objectReq the req
     * @throws Exception if the request cannot be handled
     */
    private void handleObjectRequest(ProvisioningPlan.AbstractRequest objectReq) throws Exception {
        JoinPoint thisJP = Factory.makeJP(ajc$tjp_39, this, this, objectReq);
        try {
            ajc$connector_common_logging_ConnectorTracingAspect$localAspectOf().traceMethodEntry(thisJP);
            Connection connection = null;
            ProvisioningPlan.ObjectOperation op = objectReq.getOp();
            //Set operation in LoggerUtil
            LoggerUtil.setOperation(op.toString());
            //Set account/group nativeIdentity in LoggerUtil
            LoggerUtil.setNativeIdentity(objectReq.getNativeIdentity());

            //To set object type to account or group check whether the request is GroupRequest or not                 
            if (objectReq.isGroupRequest()) {
                LoggerUtil.setObjectType("group");
            } else {
                LoggerUtil.setObjectType("account");
            }
            try {
                // A fresh connection is opened for every request and closed in the finally block,
                // even when an operation fails.
                connection = getConnection(this.getSchema("account"), null);
                // Both checks run before any change is made. A failure here aborts the request
                // before the target is touched.
                getServer(connection);
                //check whether the user has access to all databases or not
                checkDatabaseAccess(connection);
                //Handle provisioning plan according to the operation specified by provisioning plan
                if (op == null || objectReq == null) {
                    throw new ConnectorException("Request is not provided");
                }
                // The case numbers come from the lookup table indexed by the enum ordinal, not
                // from the ordinals themselves. Each case calls the method for its operation, so a
                // reordered enum only changes the table. Any other operation falls to the default
                // and does nothing, and provision still reports that request as committed.
                switch ($SWITCH_TABLE$branobex$object$ProvisioningPlan$ObjectOperation()[op.ordinal()]) {
                case 1:
                    create(connection, objectReq);
                    break;
                case 2:
                    modify(connection, objectReq);
                    break;
                case 3:
                    delete(connection, objectReq);
                    break;
                case 4:
                    // Disable and Enable accept only an AccountRequest. A group request with
                    // either operation fails the cast, and the catch below wraps that failure in a
                    // ConnectorException.
                    disable(connection, (ProvisioningPlan.AccountRequest) objectReq);
                    break;
                case 5:
                    enable(connection, (ProvisioningPlan.AccountRequest) objectReq);
                    break;
                default:
                    break;
                }
            } catch (Exception e) {
                if (_log.isDebugEnabled()) {
                    _log.debug("Exception occured.", e);
                }
                // Every failure, including the format and cast errors, leaves this method as a
                // ConnectorException.
                throw new ConnectorException(e);
            } finally {
                // close connection
                closeConnection(connection);
            }
            ajc$connector_common_logging_ConnectorTracingAspect$localAspectOf().traceMethodExit(thisJP, null);
        } catch (Throwable ex) {
            ajc$connector_common_logging_ConnectorTracingAspect$localAspectOf().traceMethodThrow(thisJP, ex);
            throw ex;
        }
    }
    
    /**
     * enable the user.
     *
     * @param conn  the database connection
     * @param account the account request
     * @throws ConnectorException
     *             if SQLException occurs
     * @throws ObjectNotFoundException
     *             the object not found exception
     */
    public void enable(Connection conn, ProvisioningPlan.AccountRequest account) throws ConnectorException, ObjectNotFoundException {
        JoinPoint thisJP = Factory.makeJP(ajc$tjp_40, this, this, conn, account);
        try {
            ajc$connector_common_logging_ConnectorTracingAspect$localAspectOf().traceMethodEntry(thisJP);
            if (_log.isDebugEnabled()) { 
                _log.debug("Enter in enable"); 
            }
            String user = null; //user name
            String type = null; //Server/database name string
            ResultSet rs1 = null; //Result set
            PreparedStatement statement = null; //PrepareStatement object for Database Name
            PreparedStatement statement1 = null; // PreparedStatement object
            // Get attributerequest from account request object
            List<ProvisioningPlan.AttributeRequest> attrRequests_list = account.getAttributeRequests();
            try {
                user = account.getNativeIdentity();
                String tempuser = user;
                //check whether user name is in correct from or not
                if (!user.contains("@")) {
                    // The identity must have the form login@server. Identities without '@' are
                    // rejected before any statement runs.
                    throw new ConnectorException("nativeIdentity needs to be in form of login@server ");
                }
                // The identity is split at the first '@'. "sa@srv" gives user "sa" and type "srv".
                // "a@b@c" gives user "a" and type "b@c". A null nativeIdentity fails on contains()
                // and is wrapped like any other error.
                int delimiterIndex = user.indexOf("@");
                type = user.substring(delimiterIndex + 1, user.length());
                //get user name from native identity
                user = user.substring(0, delimiterIndex);
                //if attribute request contains any attribute modify the account
                if (!Util.isEmpty(attrRequests_list)) {
                    modify(conn, account);
                }
                // if delimiter is server then type = servername
                if (type != null && serverName.equalsIgnoreCase(type)) {
                    enableOrDisableAccount(conn, user, true);
                } 
                // else server is database and in this case can't enable or disable it.
                else if (type != null && _dbNameList.contains(type)) {
                    throw new ConnectorException("Enable functionality not supported for Database User" + tempuser
                            + " ");
                }
            } catch (Exception e){
                if (_log.isDebugEnabled()) {
                    _log.debug("Exception occured.", e);
                }
                throw new ConnectorException(e);
            } finally {
                JDBCUtil.closeStatement(statement);
                JDBCUtil.closeResult(rs1);
                JDBCUtil.closeStatement(statement1);
            }
            ajc$connector_common_logging_ConnectorTracingAspect$localAspectOf().traceMethodExit(thisJP, null);
        } catch (Throwable ex) {
            ajc$connector_common_logging_ConnectorTracingAspect$localAspectOf().traceMethodThrow(thisJP, ex);
            throw ex;
        }
    }
    
    /**
     * disable the user.
     *
     * @param conn  the database connection
     * @param account the account request
     * @throws ConnectorException
     *             if SQLException occurs
     * @throws ObjectNotFoundException
     *             the object not found exception
     */
    public void disable(Connection conn, ProvisioningPlan.AccountRequest account) throws ConnectorException, ObjectNotFoundException {
        JoinPoint thisJP = Factory.makeJP(ajc$tjp_41, this, this, conn, account);
        try {
            ajc$connector_common_logging_ConnectorTracingAspect$localAspectOf().traceMethodEntry(thisJP);
            if (_log.isDebugEnabled()) {
                _log.debug("Enter in disable");
            }
            String user = null; //User name
            String type = null; //database/server name string
            ResultSet rs1 = null; //Result set
            PreparedStatement statement = null; //PrepareStatement object for Database Name
            PreparedStatement statement1 = null; //PrepareStatement object
            //get attribute request of account request
            List<ProvisioningPlan.AttributeRequest> attrRequests_list = account.getAttributeRequests();
            try {
                //get native identity which has name in the format username@servername or username@databasename
                user = account.getNativeIdentity();
                String tempuser = user;
                //check username in correct format or not
                if (!user.contains("@")) {
                    throw new branobex.connector.ConnectorException(
                            "nativeIdentity needs to be in form of login@server or user@database");
                }
                // This uses the same split as enable: the first '@' separates the login from the
                // server or database name.
                int delimiterIndex = user.indexOf("@");
                //get server/database name from native identity
                type = user.substring(delimiterIndex + 1, user.length());
                //retrieve username from name in native identity
                user = user.substring(0, delimiterIndex);
                //If modification request comes with this request the process modify 
                if (!Util.isEmpty(attrRequests_list)) {
                    modify(conn, account);
                }
                // if delimiter is server then type = servername
                if (type != null && serverName.equalsIgnoreCase(type)) {
                    enableOrDisableAccount(conn, user, false);
                }
                // else server is database and in this case can't enable or disable it. 
                else if (type != null && _dbNameList.contains(type)) {
                    throw new ConnectorException("Disable functionality not supported for Database User " + tempuser
                            + " ");
                }
            } catch (Exception e){
                if (_log.isDebugEnabled()) {
                    _log.debug("Exception occured.", e);
                }
                throw new ConnectorException(e);
            } finally {
                JDBCUtil.closeStatement(statement);
                JDBCUtil.closeResult(rs1);
                JDBCUtil.closeStatement(statement1);
            }
            ajc$connector_common_logging_ConnectorTracingAspect$localAspectOf().traceMethodExit(thisJP, null);
        } catch (Throwable ex) {
            ajc$connector_common_logging_ConnectorTracingAspect$localAspectOf().traceMethodThrow(thisJP, ex);
            throw ex;
        }
    }

    /**
     * Enabling or disabling the account.
     *
     * @param connection the database connection
     * @param user the user name
     * @param isEnable the boolean value for enable or disable
     * @throws ConnectorException the connector exception
     */
    private void enableOrDisableAccount(Connection connection, String user, boolean isEnable) throws ConnectorException {
        JoinPoint thisJP = Factory.makeJP(ajc$tjp_42, this, this,
                new Object[] { connection, user, Conversions.booleanObject(isEnable) });
        try {
            ajc$connector_common_logging_ConnectorTracingAspect$localAspectOf().traceMethodEntry(thisJP);
            StringBuilder sqlBuilder = new StringBuilder();
            PreparedStatement stmtEnableOrDisable = null;
            ResultSet rsEnableOrDisable = null;
            try {
                //Create string to check whether account is already disabled or enabled
                sqlBuilder.append("select is_disabled from sys.server_principals where name = ?");
                String status = sqlBuilder.toString();

                // A null user is rejected before any query runs.
                if (user == null) {
                    throw new ConnectorException("Did not receive a valid username:" + user);
                }
                // Preparing Prepared Statement for status of Account
                stmtEnableOrDisable = this.getStatement(connection, status);
                stmtEnableOrDisable.setString(1, user);
                // executing the Prepared Statement
                rsEnableOrDisable = this.executeStatement(stmtEnableOrDisable, true);
                if (rsEnableOrDisable != null) {
                    StringBuffer queryEnableOrDisable = new StringBuffer("alter login ");

                    if (rsEnableOrDisable.next()) {
                        // get is_disabled from result_set
                        String isDisabled = rsEnableOrDisable.getString("is_disabled");
                        // A null is_disabled builds no statement and returns without error. A null
                        // result set does the same.
                        if (isDisabled != null) {
                            // ALTER LOGIN takes the login name as an identifier, not as a bindable
                            // parameter, so the name is quoted into the text here. The status
                            // lookup above binds it with setString.
                            queryEnableOrDisable.append(Util.quoteNameSQLObject(user));
                            // if is_disabled = 1 and provisioning plan wants to enable it . process enable.
                            if (isDisabled.equals("1") && isEnable ) {
                                queryEnableOrDisable.append(" enable");
                                if (_log.isDebugEnabled()) {
                                    _log.debug("Enable Account Query is: " + queryEnableOrDisable.toString());
                                }
                                
                            }
                            // if is_disabled = 0 and provisioning plan wants to disable it . process disable.
                            else if (isDisabled.equals("0") && !isEnable) {
                                queryEnableOrDisable.append(" disable");
                                if (_log.isDebugEnabled()) {
                                    _log.debug("Disable Account Query is: " + queryEnableOrDisable.toString());
                                }
                                
                            }
                            // if provisioning plan says to enable an account which is already enable . It generates exception.
                            else if (isEnable) {
                                throw new branobex.connector.ConnectorException(
                                        "The account " + user
                                                + " is already Enabled");
                            }
                            // if provisioning plan says to disable an account which is already disable . It generates exception.
                            else {
                                throw new branobex.connector.ConnectorException(
                                        "The account " + user
                                                + " is already Disabled");
                            }
                            // Preparing PreparedStatement for is_disabled query
                            stmtEnableOrDisable = this.getStatement(connection, queryEnableOrDisable.toString());
                            this.executeStatement(stmtEnableOrDisable, false);
                        }
                    } 
                    // if account does not exist on application . Throws exception
                    else {
                        throw new branobex.connector.ConnectorException("The user " + user
                                + " does not exist on manage system");
                    }
                }
            } catch (Exception e) {
                if (_log.isDebugEnabled()) {
                    _log.debug("Exception occured.", e);
                }
                throw new ConnectorException(e);
            } finally {
                JDBCUtil.closeResult(rsEnableOrDisable);
                JDBCUtil.closeStatement(stmtEnableOrDisable);
            }
            ajc$connector_common_logging_ConnectorTracingAspect$localAspectOf().traceMethodExit(thisJP, null);
        } catch (Throwable ex) {
            ajc$connector_common_logging_ConnectorTracingAspect$localAspectOf().traceMethodThrow(thisJP, ex);
            throw ex;
        }
    }
    
    /**
     * populate roleList for server and database level role name
     *
     * @param addRoleList requested roleList in account request
     * @param serverRoleList server level role list to fill
     * @throws ConnectorException if a role name is not in the form role@server or role@database
     */
    public void populateRoleList(HashMap<ProvisioningPlan.AttributeRequest, Object> addRoleList,
            HashMap<ProvisioningPlan.AttributeRequest, Object> serverRoleList) throws ConnectorException {
        JoinPoint thisJP = Factory.makeJP(ajc$tjp_43, this, this, addRoleList, serverRoleList);
        try {
            ajc$connector_common_logging_ConnectorTracingAspect$localAspectOf().traceMethodEntry(thisJP);
            if (_log.isDebugEnabled()) { 
                _log.debug("Enter in populateRoleList"); 
            }
            // Each value is either a single role string or a list of role strings. Values of any
            // other type are ignored.
            Iterator<Map.Entry<ProvisioningPlan.AttributeRequest, Object>> roles = addRoleList.entrySet().iterator();
            String tempRoleType = null;
            String currRoleName = null;
            while (roles.hasNext()) {
                Map.Entry<ProvisioningPlan.AttributeRequest, Object> roleAttributeRequest = (Map.Entry<ProvisioningPlan.AttributeRequest, Object>)
                        roles.next();
                // Obtain the role string
                Object roleName = roleAttributeRequest.getValue();
                if (roleName instanceof String) {
                    String tempRoleName = (String) roleName;
                    // For a string value, the suffix after the first '@' names the server or
                    // database.
                    if (tempRoleName.contains("@")) {

                        int delimiterIndex = tempRoleName.indexOf("@");
                        //get server/database name from role name
                        tempRoleType = tempRoleName.substring(delimiterIndex + 1, tempRoleName.length());
                    }
                    //check whether rolename in correct format or not
                    if (Util.isNothing(tempRoleType)) {
                        throw new ConnectorException(" Rolename needs to be in form of rolename@servername or rolename@databasename");
                    }
                    // if serverName and tempRoleType is same then server role list is populated
                    if (tempRoleType.equalsIgnoreCase(serverName)) {
                        serverRoleList.put(roleAttributeRequest.getKey(), roleName);
                    }
                    // else database role list 
                    else {
                        // Database roles are added to the _databaseRoleList field, which this
                        // method only adds to and never clears.
                        _databaseRoleList.put(roleAttributeRequest.getKey(), roleName);
                    }
                }
                // if rolename in List
                if(roleName instanceof List) {
                    List<String> tempRoleNameList = (List<String>)roleName;
                    // temporary database and server role lists
                    List<String> tempServerList = new ArrayList<String>();
                    List<String> tempDatabaseList = new ArrayList<String>();
                    if(!Util.isEmpty(tempRoleNameList)) {
                        for(int i = 0;i < tempRoleNameList.size();i++) {
                            currRoleName = tempRoleNameList.get(i);
                            // A list entry without '@' lands in neither list.
                            if(currRoleName.contains("@")) {
                                int delimiterIndex = currRoleName.indexOf("@");
                                //get server/database name from role name
                                tempRoleType = currRoleName.substring(delimiterIndex + 1, currRoleName.length());
                                //check whether rolename in correct format or not
                                if (Util.isNothing(tempRoleType)) {
                                    throw new ConnectorException(" Rolename needs to be in form of rolename@servername or rolename@databasename");
                                }
                                // if serverName and tempRoleType is same then it is server level role
                                if (tempRoleType.equalsIgnoreCase(serverName)) {
                                    tempServerList.add(currRoleName);
                                }
                                // else it is database level role
                                else {
                                    tempDatabaseList.add(currRoleName);
                                }
                            }
                        }
                        // adding temporary server and database role lists 
                        // if it is not empty to serverRoleList and databaseRoleList
                        if(!Util.isEmpty(tempServerList)) {
                            serverRoleList.put(roleAttributeRequest.getKey(), tempServerList);
                        }
                        if(!Util.isEmpty(tempDatabaseList)) {
                            _databaseRoleList.put(roleAttributeRequest.getKey(), tempDatabaseList);   
                        }
                    }
                }
            }
            ajc$connector_common_logging_ConnectorTracingAspect$localAspectOf().traceMethodExit(thisJP, null);
        } catch (Throwable ex) {
            ajc$connector_common_logging_ConnectorTracingAspect$localAspectOf().traceMethodThrow(thisJP, ex);
            throw ex;
        }
    }
}
