package branobex.connector;

import connector.common.Util;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import branobex.object.ProvisioningPlan;
import branobex.object.Schema;
import branobex.tools.Message;

public class DB2WindowsServerConnector extends JDBCConnector {

    /**
     * The Log object.
     */
    private static Log _log = LogFactory.getLog(DB2WindowsServerConnector.class);

    private StringBuilder _userQuery;

    private StringBuilder _roleQuery;

    private StringBuilder _listRolesConnected;

    /**
     * True for a paged read of all entities, false for a lookup of one entity by exact name.
     */
    private boolean _isFull;

    private String _lastEntityName;

    /**
     * Maps request attribute names to the privilege text used in the GRANT statement built by
     * createAccount().
     */
    private HashMap<String, String> _permissionsTarget = new HashMap<String, String>();

    /**
     * Appends the common part of the user and role queries.
     */
    public void db2QueriesComman() {
        _userQuery.append("  select ");
        _userQuery.append(" GRANTEE as username, ");
        _userQuery.append(" GRANTEETYPE as user_type, ");
        _userQuery.append(" GRANTOR as grantor, ");
        _userQuery.append(" GRANTORTYPE as grantor_type, ");
        _userQuery.append(" BINDADDAUTH as create_packages, ");
        _userQuery.append(" CREATETABAUTH as create_table, ");
        _userQuery.append(" CONNECTAUTH as connect_db, ");
        _userQuery.append(" NOFENCEAUTH as register_routines, ");
        _userQuery.append(" DBADMAUTH as db_admin_auth, ");
        _userQuery.append(" IMPLSCHEMAAUTH as create_schema, ");
        _userQuery.append(" LOADAUTH as access_load_utility, ");
        _userQuery.append(" EXTERNALROUTINEAUTH as create_ext_routine, ");
        _userQuery.append(" QUIESCECONNECTAUTH as connect_quiesced_db, ");
        _userQuery.append(" SECURITYADMAUTH as sec_admin_auth ");
        _userQuery.append(" from ");
        _userQuery.append(" syscat.dbauth ");
        _userQuery.append(" where ");
        _userQuery.append(" GRANTEETYPE='U' ");
        _roleQuery.append(" select ");
        _roleQuery.append(" ROLENAME as rolename, ");
        _roleQuery.append(" ROLEID as role_id, ");
        _roleQuery.append(" CREATE_TIME as create_time, ");
        _roleQuery.append(" AUDITPOLICYID as audit_policy_id, ");
        _roleQuery.append(" AUDITPOLICYNAME as audit_policy_name, ");
        _roleQuery.append(" REMARKS as remark ");
        _roleQuery.append(" FROM ");
        _roleQuery.append(" SYSCAT.ROLES ");
    }

    public void db2queries() {
        _userQuery = new StringBuilder();
        _roleQuery = new StringBuilder();
        _listRolesConnected = new StringBuilder();
        db2QueriesComman();
        if (_isFull) {
            // _lastEntityName must not be null here. When it is empty, no placeholder is added and
            // the query takes no parameters, so the caller must bind 0 or 1 values to match.
            if (_lastEntityName.length() > 0)
            {
                // The user query already has a WHERE clause (GRANTEETYPE='U'), so the extra
                // condition is joined with AND, while the role query below has none and opens its
                // own WHERE.
                _userQuery.append(" and ");
                // Keyset paging: only grantees sorting after the last name returned are read,
                // which works because the result is ordered by the same column.
                _userQuery.append(" GRANTEE>? ");
            }
            _userQuery.append(" order by username ");
            if (_lastEntityName.length() > 0) {
                _roleQuery.append(" WHERE ");
                _roleQuery.append(" ROLENAME>? ");
                
            }
            _roleQuery.append(" order by rolename ");
        } else {
            // Look up a single entity by its name.
            _userQuery.append(" and ");
            _userQuery.append(" GRANTEE=? ");
            _userQuery.append(" order by username ");
            _roleQuery.append(" WHERE ");
            _roleQuery.append(" ROLENAME=? ");
            _roleQuery.append(" order by rolename ");
            
        }
        _listRolesConnected.append("  SELECT ");
        _listRolesConnected.append("  ROLENAME ");
        _listRolesConnected.append("  FROM TABLE ");
        // Both placeholders of this table function must be bound by the caller before it is
        // executed.
        _listRolesConnected.append("  ( SYSPROC.AUTH_LIST_ROLES_FOR_AUTHID (  ? , ?  ) )AS T ");
        
    }

    public void create(Connection conn,
                       ProvisioningPlan.AbstractRequest object)
            throws ConnectorException {
        try {
            String name = object.getNativeIdentity();

            if (name != null)
                name = name.trim().toUpperCase();
            List attrRequests = object.getAttributeRequests();

            // group request
            if (object.getType() != null 
                  && object.getType().equals("group")
                        || object.isGroupRequest()) {
                if (Util.size(attrRequests) == 0) {
                    throw new Exception(
                            "RoleRequest for ["
                                    + object.getNativeIdentity()
                                    + "] for ["
                                    + object.getApplication()
                                    + "] did not have any attribute requests.");
                }
                // Role creation is always refused once attribute requests are present. Like every
                // other exception in this method, it reaches the caller wrapped in a
                // ConnectorException.
                throw new UnsupportedOperationException("Role Create operation is not supported");
            } else if (object.getType() != null 
                            && object.getType().equals("account")
                            || object.isAccountRequest()) {
                if (Util.size(attrRequests) == 0) {
                    throw new Exception(
                            "RoleRequest for ["
                                    + object.getNativeIdentity()
                                    + "] for ["
                                    + object.getApplication()
                                    + "] did not have any attribute requests.");
                }
                boolean accountExist = checkForAccountExist(conn, name);
                if (accountExist) {
                    throw new ConnectorException(
                            "Account "
                                    + object.getNativeIdentity()
                                    + " already exist on server");
                }
                createAccount(conn, attrRequests, name);
            }
        } catch (Exception e) {
            if (_log.isDebugEnabled()) {
                _log.debug("Exception occured.", e);
            }
            // A ConnectorException thrown inside the try, such as the "already exist" one, is
            // wrapped again here instead of being rethrown as it is.
            throw new ConnectorException(e);
        }
    }

    /**
     * Checks whether or not an account exists on target server.
     * 
     * @param conn
     * @param objectName
     * @return boolean
     * @throws ConnectorException
     */
    public boolean checkForAccountExist(Connection conn, String objectName)
            throws ConnectorException {
        boolean accountExistOnServer = false;
        String identityAttribute = null;
        String sql = null;
        PreparedStatement selectStatement = null;
        ResultSet rs = null;
        try {
            Schema schema = getSchema("account");
            identityAttribute = schema.getIdentityAttribute();
            sql = createUserListQuery(schema);
            if (sql != null) {
                if (identityAttribute.equalsIgnoreCase("GRANTEE")) {
                    // The schema's user list query is wrapped as a subquery so that the existence
                    // check sees the same rows as aggregation. Only GRANTEE is supported as the
                    // identity attribute.
                    sql = "SELECT GRANTEE from ( "+sql+" ) where GRANTEE = ?";
                } else {
                    throw new ConnectorException(new Message(
                            "con_db2_invalid_identity_attribute")
                            .getLocalizedMessage());
                }
                if (_log.isDebugEnabled()) {
                    _log.debug(sql);
                }
                selectStatement = conn.prepareStatement(sql);
                selectStatement.setString(1, objectName);
                rs = selectStatement.executeQuery();
                if (rs != null && rs.next()) {
                    String attributeValue = rs
                            .getString(identityAttribute);
                    if (attributeValue != null
                            && objectName
                                    .equalsIgnoreCase(attributeValue.trim())) {
                        accountExistOnServer = true;
                    }
                }
            }
        } catch (ConnectorException e) {
            // Connector should not eat the exception.
            // Rather, it should throw ConnectorException.
            throw e;
        } catch (Exception e) {
            if (_log.isDebugEnabled()) {
                _log.debug("Account "+objectName+" Not found on server");
            }
        } finally {
            closeResult(rs);
            closeStatement(selectStatement);
            selectStatement = null;
            rs = null;
            
        }
        return accountExistOnServer;
    }
    
    /**
     * This method is used to check if the role exists on the target
     * system.
     * 
     * @param connection
     * @param roleName
     * @return
     */
    private boolean checkIfRoleExists(Connection connection, String roleName) {
        boolean groupExists = false;
        PreparedStatement selectStatement = null;
        ResultSet rs = null;
        try {
            String sql = "SELECT rolename from syscat.roles where rolename =  ?" ;
            if (_log.isDebugEnabled()) {
                _log.debug("Query to select rolename from roles table is: "
                                + sql);
            }
            selectStatement = getStatement(connection, sql);
            selectStatement.setString(1, roleName);
            rs = executeStatement(selectStatement, false);
            if (rs != null && rs.next()) {
                groupExists = true;
            }
        } catch (Exception e) {
            if (_log.isErrorEnabled()) {
                _log.error("Role " + roleName + " not found on server. ", e);
            }
        } finally {
            closeResult(rs);
            closeStatement(selectStatement);
        }
        return groupExists;
    }

    /**
     * Creates a role with the given name on the target server.
     * 
     * @param conn
     * @param attrRequests
     * @param name
     * @throws ConnectorException
     */
    public void createRole(Connection conn, List<ProvisioningPlan.AttributeRequest> attrRequests, String name) throws ConnectorException{
        PreparedStatement createGroupStatement = null;
        try {
            // DDL identifiers cannot be bound as parameters, so the name is put into the statement
            // text through wrapInputInDoubleQuotes.
            String createRole = " CREATE ROLE "
                    + wrapInputInDoubleQuotes(name, true);

                createGroupStatement = conn.prepareCall(createRole);
                executeStatement(createGroupStatement, false);
            } catch (Exception e) {
                if (_log.isDebugEnabled()) {
                    _log.debug("Exception occured while create role." , e);
                }
                throw new ConnectorException(e);
            } finally {
                closeStatement(createGroupStatement);
            }
    }

    /**
     * This method will be invoked when roles are set in
     * the accounts requests.
     * 
     * @param name
     * @param addRoleMap
     * @throws ConnectorException
     */
    public void connectionConfiguration(Connection conn, String name,
            HashMap<ProvisioningPlan.AttributeRequest, Object> addRoleMap) throws ConnectorException{
        List addroleList = new ArrayList();
        List valueList = new ArrayList();
        ProvisioningPlan.Operation op = null;
        try {
            if (!addRoleMap.isEmpty()) {
                Iterator it = addRoleMap.entrySet().iterator();
                while (it.hasNext()) {
                    Map.Entry pairs = (Map.Entry) it.next();
                    ProvisioningPlan.AttributeRequest req = (ProvisioningPlan.AttributeRequest) pairs.getKey();
                    Object valueObj = pairs.getValue();
                    op = req.getOp();
                    String operation = op.name();
                    // A single role name and a list of names are both accepted. An empty list is
                    // skipped, and a list element that is not a String fails the cast and surfaces
                    // as a ConnectorException.
                    if (valueObj instanceof String) {
                        addroleList.add((String) valueObj);
                        // Role attribute is passed with its value.
                        addRoleToLogin(conn, name, req, addroleList, operation);
                    } else if (valueObj instanceof List) {
                        valueList = (List) valueObj;
                        if (!valueList.isEmpty()) {
                            for (int i = 0; i < valueList.size(); i++) {
                                addroleList.add((String) valueList.get(i));
                            }
                            addRoleToLogin(conn, name, req, addroleList, operation);
                        }
                    }
                }
            }
        } catch (Exception e) {
            if (_log.isDebugEnabled()) {
                _log.debug("Exception occured." , e);
            }
            throw new ConnectorException(e);
        }
    }

    /**
     * This method will be invoked during Accounts requests operation type is
     * Create.
     * 
     * @param conn
     * @param attrRequests
     * @param name
     * @throws ConnectorException
     */
    public void createAccount(Connection conn, List<ProvisioningPlan.AttributeRequest> attrRequests, String name) throws ConnectorException{

        PreparedStatement grantRoleStatement = null;
        try {
            ProvisioningPlan.AttributeRequest temp = null;
            String role = null;
            List roleList = null;
            StringBuilder userrights = new StringBuilder();
            HashMap<ProvisioningPlan.AttributeRequest, Object> addRoleMap = new HashMap<ProvisioningPlan.AttributeRequest, Object>();

            Iterator i = attrRequests.iterator();
            while (i.hasNext()) {
                ProvisioningPlan.AttributeRequest req = (ProvisioningPlan.AttributeRequest) i.next();
                Object val = req.getValue();
                temp = req;
                String iiqElement = req.getName();
                
                if (val != null) {
                    // Only attributes whose value is "Y" (any case) and whose name has an entry in
                    // _permissionsTarget add a database right; other attributes are ignored for
                    // the GRANT.
                    if (val.toString().equalsIgnoreCase("Y")) {
                        String appendString = _permissionsTarget.get(iiqElement);
                        if (appendString != null) {
                            userrights.append(appendString);
                            userrights.append(" , ");
                        }
                    }
                    // Role values are gathered and applied only after the database rights are
                    // granted. Values that are neither a String nor a List are dropped.
                    if ((req.getName()).equalsIgnoreCase("roles")) {
                        if (val instanceof String) {
                            role = (String) val;                            
                            addRoleMap.put(req, role);
                        } else if (val instanceof List) {
                            roleList = (List) val;
                            addRoleMap.put(temp, roleList);
                            if (_log.isDebugEnabled()) {
                                _log.debug("group - " + roleList);
                            }
                        }
                        
                    } 
                }
                
            }
            // No GRANT is issued when no mapped right was requested, because "GRANT  ON DATABASE"
            // would be invalid.
            if (userrights.length() > 0) {
                // Removes only the last comma, so two mapped rights X and Y give "X , Y , " and
                // then "X , Y  " with harmless trailing spaces.
                userrights.deleteCharAt(userrights.lastIndexOf(","));
                String userRightString = userrights.toString();
                String grantRole = " GRANT "
                        + userRightString
                        + " ON DATABASE TO USER "
                        + wrapInputInDoubleQuotes(name, false) +" ";
                grantRoleStatement = conn.prepareCall(grantRole);
                executeStatement(grantRoleStatement, false);
                if (_log.isDebugEnabled()) {
                    // Logged only after the statement succeeds. On failure the statement text does
                    // not appear in the log, only the exception.
                    _log.debug(grantRole);
                }
            }
            if (!addRoleMap.isEmpty()) {
                connectionConfiguration(conn, name, addRoleMap);
            }

        } catch (Exception e) {
            if (_log.isDebugEnabled()) {
                _log.debug("Exception occured." , e);
            }
            throw new ConnectorException(e);
        } finally {
            closeStatement(grantRoleStatement);
        }
    }

}
