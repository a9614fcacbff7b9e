package branobex.connector.mssql.serviceimpl;

import connector.common.Util;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map.Entry;
import java.util.StringTokenizer;
import java.util.regex.Pattern;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import branobex.connector.ConnectorException;
import branobex.connector.InvalidRequestException;
import branobex.connector.JDBCConnector;
import branobex.connector.util.JDBCUtil;
import branobex.object.ProvisioningPlan;
import branobex.object.ProvisioningPlan.AbstractRequest;
import branobex.object.ProvisioningPlan.AttributeRequest;
import branobex.object.ProvisioningPlan.Operation;
import branobex.object.ProvisioningPlan.PermissionRequest;
import branobex.tools.Message;

/**
 * A SQL Server connector that works on server logins named "login@server" and database users named
 * "user@database".
 */
public class MSSQLServerConnectorV1 extends JDBCConnector {
  
    JDBCConnector.JDBCObjectIterator iterator;
    private HashSet<String> _dbNameList;
    private HashSet<String> _priviledgedDBList;
    /**
     * Each key is a roles attribute request, and its value is a String or a List of
     * "role@database" entries.
     */
    private HashMap<ProvisioningPlan.AttributeRequest, Object> _databaseRoleList;
    private String serverName;

    private static final Log _log = LogFactory.getLog(MSSQLServerConnectorV1.class);

    /*
     * This method create the database user for the server account and assign the corresponding database roles to the corresponding
     * database user.
     * 
     * @param connection - connection to the database.
     * 
     * @param serverLogin - account mame to create the database user.
     * 
     * @throws ConnectorException
     */
    private void createDBUsersToAssignDatabaseRoles(Connection connection, String serverLogin) throws ConnectorException {
      if (_log.isDebugEnabled()) {
	_log.debug("Enter in createDBUsersToAssignDatabaseRoles ");
      }
      HashMap<AttributeRequest,Object> tempDBRoleList = new HashMap<AttributeRequest,Object>();
      HashMap<AttributeRequest,Object> pendingRolesList = new HashMap<AttributeRequest,Object>();
      String roleType = null;
      // The role map is iterated through a copy, so changes that dbUserOperation or parseRoleList
      // make to _databaseRoleList do not disturb this loop.
      tempDBRoleList.putAll(_databaseRoleList);
      if (_log.isDebugEnabled()) {
	_log.debug(" DB Role list for which we need to create DB user accounts "+_databaseRoleList);
      }
      ArrayList<String> databaseNames = new ArrayList<String>();
      for (Iterator<Entry<AttributeRequest, Object>> roleIterator = tempDBRoleList.entrySet().iterator(); roleIterator.hasNext();) {
	Entry<AttributeRequest, Object> rolename = roleIterator.next();
	Object roleName = rolename.getValue();
	if (roleName instanceof String) {
	  List<String> createDBUserList = new ArrayList<String>();
	  String tempRoleName = roleName.toString();
	  if (tempRoleName.contains("@")) {
	    int delimiterIndex = tempRoleName.indexOf("@");
	    roleType = tempRoleName.substring(delimiterIndex + 1, tempRoleName.length());
	    // Each database name toggles in and out of databaseNames, so for r1@db1, r2@db1, r3@db1
	    // the user is requested on the first and third sighting but not on the second. roleType
	    // lives outside the loop, so a role without "@" reuses the database of the previous role.
	    if (databaseNames.contains(roleType)) {
	      // The database was seen before, so no database user is created for it again.
	      databaseNames.remove(roleType);
	      createDBUserList.clear();
	    }
	    else {
	      databaseNames.add(roleType);
	      createDBUserList.add(serverLogin + "@" + roleType);
	    }
	  }
	  if (databaseNames.contains(roleType)) {
	    if (_log.isDebugEnabled()) {
	      _log.debug("Create the database user for database " + roleType);
	    }
	    dbUserOperation(connection, createDBUserList, rolename.getKey(), serverLogin, Operation.Add);
	  }
	}
	if (roleName instanceof List<?>) {
	  List<String> createDBUserList = new ArrayList<String>();
	  List<String> roleNameList = (List<String>) roleName;
	  for (Iterator<String> i = roleNameList.iterator(); i.hasNext();) {
	    String tempRoleName = i.next();
	    if (tempRoleName.contains("@")) {
	      int delimiterIndex = tempRoleName.indexOf("@");
	      roleType = tempRoleName.substring(delimiterIndex + 1, tempRoleName.length());
	      // pendingRolesList is keyed by the attribute request, so a later pending role from the
	      // same request replaces the earlier one. The list is shared across all entries and
	      // handed to parseRoleList.
	      if (databaseNames.contains(roleType)) {
		// The database was seen before, so the role is kept as pending instead of creating the database user again.
		pendingRolesList.put(rolename.getKey(), tempRoleName);
		databaseNames.remove(roleType);
		createDBUserList.clear();
	      }
	      else {
		databaseNames.add(roleType);
		createDBUserList.add(serverLogin + "@" + roleType);
	      }
	    }
	    if (databaseNames.contains(roleType)) {
	      if (_log.isDebugEnabled()) {
		_log.debug("Create the database user for database " + roleType);
	      }
	      dbUserOperation(connection, createDBUserList, rolename.getKey(), serverLogin, Operation.Add);
	    }
	    else {
	      parseRoleList(connection, serverLogin + "@" + roleType, pendingRolesList, roleType);
	    }
	  }
	}
      }
    }

    /*
     * This method update the password of the server account.
     * 
     * @param connection - connection to the database.
     * 
     * @param object - provisioning plan of the account.
     * 
     * @param entityCreated - entity i.e account to whom we need to change the password.
     * 
     * @throws ConnectorException
     */
    public void updatePassword(Connection connection, AbstractRequest object, String entityCreated) throws ConnectorException {
      PreparedStatement statement = null;
      String name = "";
      String database_name = null;
      String alterLoginPasswordQuery = "";
      String tempname = null;
      String password = "";
      try {
	if ((object.getType() != null && object.getType().equals("account")) || object.isAccountRequest()) {
	  List<?> attrRequests = object.getAttributeRequests();
	  String data = object.getNativeIdentity();
	  if (data != null) {
	    if (!(data.contains("@"))) {
	      throw new ConnectorException("nativeIdentity needs to be in form of login@server ");
	    }
	    tempname = data;
	    int delimiterIndex = data.indexOf("@");
	    database_name = data.substring(delimiterIndex + 1, data.length());
	    name = data.substring(0, delimiterIndex);
	  }
	  // Only logins on this server can change passwords. A suffix naming a known database is
	  // rejected as a database user, and any other suffix, or a null nativeIdentity, is rejected
	  // as an invalid account.
	  if (database_name != null && serverName.equalsIgnoreCase(database_name)) {
	    for (Iterator<?> iterator = attrRequests.iterator(); iterator.hasNext();) {
	      AttributeRequest attrRequest = (AttributeRequest) iterator.next();
	      Object val = attrRequest.getValue();
	      // When several password attributes are given, the last String value wins.
	      if (val != null)
		if (attrRequest.getName().equalsIgnoreCase("password")) {
		  if (val instanceof String) {
		    password = (String) val;
		  }
		}
	    }
	    if (password != null && name != null) {
	      try {
		StringBuilder sqlBuilder = new StringBuilder();
		sqlBuilder.append("ALTER LOGIN ");
		sqlBuilder.append(Util.quoteNameSQLObject(name));
		sqlBuilder.append(" WITH PASSWORD ='");
		sqlBuilder.append(Util.quoteSQLPassword(password));
		sqlBuilder.append("'");
		alterLoginPasswordQuery = sqlBuilder.toString();
		if (password != null) {
		  // The masked text is stored and logged in place of the real query, so the password never
		  // appears in the debug output.
		  String maskedPasswordString = alterLoginPasswordQuery.toString().replace(password, "********");
		  setMaskedSQL(maskedPasswordString);
		  if (_log.isDebugEnabled()) {
		    _log.debug("Update Password query is: " + maskedPasswordString);
		  }
		}
		statement = getStatement(connection, alterLoginPasswordQuery);
		executeStatement(statement, false);
	      }
	      catch (ConnectorException e) {
		if (_log.isDebugEnabled()) {
		  _log.debug("Exception occured.", e);
		}
		throw new ConnectorException("Exception occured." + e);
	      }
	    }
	  }
	  else if (database_name != null && _dbNameList.contains(database_name) && tempname != null) {
	    throw new ConnectorException("Set password operation not suppoted for Database user " + tempname + " ");
	  }
	  else {
	    throw new ConnectorException("Not valid account provided,provided is " + tempname + " ");
	  }
	}
      }
      catch (Exception e) {
	if (_log.isDebugEnabled()) {
	  _log.debug("Exception occured.", e);
	}
	throw new ConnectorException("Exception occured." + e);
      }
    }

    /*
     * This method modify the User i.e update it with the attributes privides in provisioning plan.
     * 
     * @param connection - connection to the database.
     * 
     * @param object - provisioning plan of the user.
     * 
     * @throws ConnectorException
     */
    public void modify(Connection connection, AbstractRequest object) throws ConnectorException {
      if (_log.isDebugEnabled()) {
        _log.debug("Enter in modify");
      }
      boolean addDBUserFlag = false;
      PreparedStatement statement = null;
	HashMap<AttributeRequest,Object> roleList = new HashMap<AttributeRequest,Object>();
      String rolename = null;
      String name = null;
      String container = null;
      String value = null;
      String password = null;
      Boolean isAccount = true;
      if (object.isGroupRequest()) {
	isAccount = false;
      }
      try {
	// A request without a nativeIdentity is ignored without error.
	if (object.getNativeIdentity() != null) {
	  String tempEntity;
	  String entity = object.getNativeIdentity();
	  if (!(entity.contains("@"))) {
	    throw new ConnectorException("nativeIdentity needs to be in form of login@server or user@database");
	  }
	  tempEntity = entity;
	  // The split is at the first "@": the part before it is the principal and the rest is the
	  // login's server or the user's database.
	  int delimiterIndex = entity.indexOf("@");
	  container = entity.substring(delimiterIndex + 1, entity.length());
	  entity = entity.substring(0, delimiterIndex);
	  if (object.getAttributeRequests() != null || object.getPermissionRequests() != null) {
	    List<?> attrRequests = object.getAttributeRequests();
	    List<?> permsRequests = object.getPermissionRequests();
	    if (attrRequests != null) {
	      for (Iterator<?> iterator = attrRequests.iterator(); iterator.hasNext();) {
		AttributeRequest attrRequest = (AttributeRequest) iterator.next();
		Object val = attrRequest.getValue();
		attrRequest.getOp();
		if (val != null) {
		  if (attrRequest.getName().equalsIgnoreCase("roles")) {
		    rolename = null;
		    if (val instanceof String) {
		      rolename = (String) val;
			roleList.put(attrRequest, (String) val);
		      if (_log.isDebugEnabled()) {
			_log.debug("Role name - " + rolename);
		      }
		    }
		    else if (val instanceof List) {
			roleList.put(attrRequest, (List)val);
		      if (_log.isDebugEnabled()) {
			_log.debug("Role name - " + roleList);
		      }
		    }
		  }
		  if (attrRequest.getName().equalsIgnoreCase("name")) {
		    if (val instanceof String) {
		      name = (String) val;
		    }
		    if (_log.isDebugEnabled()) {
		      _log.debug("name - " + name);
		    }
		  }
		  if (attrRequest.getName().equalsIgnoreCase("password")) {
		    if (val instanceof String) {
		      password = (String) val;
		    }
		    if (_log.isDebugEnabled()) {
		      _log.debug("password - " + password.replace(password,"*******"));
		    }
		  }
		  if (attrRequest.getName().equalsIgnoreCase("value")) {
		    if (val instanceof String) {
		      value = (String) val;
		    }
		    if (_log.isDebugEnabled()) {
		      _log.debug("value - " + value);
		    }
		  }
		  // The value of DBUser is not read. Any non-null value causes the database user to be
		  // created after passwords and roles.
		  if (attrRequest.getName().equalsIgnoreCase("DBUser")) {
		    addDBUserFlag = true;
		  }
		}
	      }
	    }
	    if (permsRequests != null) {
	      for (Iterator<?> iterator = permsRequests.iterator(); iterator.hasNext();) {
		PermissionRequest permsRequest = (PermissionRequest) iterator.next();
		// Group requests go to the group revoke path, and every other request is treated as an
		// account.
		if (isAccount) {
		  modifyAccountPermission(container, connection, permsRequest, entity, object);
		}
		else {
		  modifyGroupPermissions(object, connection, permsRequest, entity, container);
		}
	      }
	    }
	  }
	  // Password and roles are exclusive here: when a password is present, role changes in the
	  // same request are not applied. Permissions have already been applied above either way.
	  if (password != null) {
	    updatePassword(connection, object, tempEntity);
	  }
	    else if (!roleList.isEmpty()){
	    parseRoleList(connection, entity, roleList, container);
	  }
	  if (addDBUserFlag) {
	    createDBUser(connection, object, entity, container);
	  }
	}
      }
      catch (Exception e) {
	if (_log.isDebugEnabled()) {
	  _log.debug("Exception occured.", e);
	}
	throw new ConnectorException(e);
      }
      finally {
	JDBCUtil.closeStatement(statement);
      }
    }

    /*
     * This method return list of all the Permissions.
     * 
     * @param connection - connection to the database
     * 
     * @return - list of the permissions.
     * 
     * @throws ConnectorException
     */
    private List<String> getPermissionList(Connection connection) throws ConnectorException {
      List<String> permissionList = new ArrayList<String>();
      String permissionName;
      PreparedStatement stmtPerm = null;
      ResultSet rsPerm = null;
      try {
	// The union merges database-level and server-level names without duplicates. Names are
	// upper-cased so callers can compare them without regard to case.
	stmtPerm = getStatement(connection, "select distinct(permission_name) from sys.database_permissions union select  distinct(permission_name) from sys.server_permissions");
	rsPerm = executeStatement(stmtPerm, true);
	while (rsPerm.next()) {
	  permissionName = rsPerm.getString("permission_name");
	  permissionList.add(permissionName.toUpperCase());
	}
      }
      catch (SQLException e) {
	throw new ConnectorException(e.getMessage(), e);
      }
      finally {
	JDBCUtil.closeStatement(stmtPerm);
	JDBCUtil.closeResult(rsPerm);
      }
      return permissionList;
    }

    /*
     * This method revokes a group permission given in a remove request; add requests are rejected.
     * 
     * @param objectReq - provisioning plan of the request to modify group.
     * 
     * @param con - connection to the database.
     * 
     * @param permElement - Group permissions request.
     * 
     * @param nativeIdentity - nativeIdentity of the account.
     * 
     * @param container - container provided if present.
     * 
     * @throws ConnectorException
     */
    public void modifyGroupPermissions(AbstractRequest objectReq, Connection con, PermissionRequest permElement, String nativeIdentity, String container) throws ConnectorException {
      String targetName = permElement.getTarget();
      String right = permElement.getRights();
      Operation permOp = null;
      permOp = permElement.getOp();
      PreparedStatement stmt = null;
      ResultSet rs = null;
      boolean status = false;
      // Only removals are supported. An add is rejected before any database access.
      if (permOp.equals(Operation.Add)) {
	throw new InvalidRequestException(new Message("mssql_permission_assignment_error").getLocalizedMessage());
      }
      try {
	if (targetName.equalsIgnoreCase("SERVER")) {
	  if (_log.isDebugEnabled()) {
	    _log.debug("Cannot grant, deny or revoke permissions to or from special roles.");
	  }
	  throw new InvalidRequestException(new Message("mssql_server_permission_revoke_error").getLocalizedMessage());
	}
	// A non-empty container must be one of the privileged databases, and the connection switches
	// to it before the fixed-role lookup.
	if (Util.isNotNullOrEmpty(container) && !_priviledgedDBList.contains(container)) {
	  throw new InvalidRequestException(new Message("mssql_invalid_target_db_permission_error").getLocalizedMessage());
	}
	if (container != null) {
	  useDatabase(container, con);
	}
	String SQL = "EXEC sp_dbfixedrolepermission";
	stmt = getStatement(con, SQL);
	rs = executeStatement(stmt, false);
	if (rs != null) {
	  // Fixed database roles, matched ignoring case, cannot have their permissions changed, so
	  // they are rejected before any revoke.
	  while (rs.next()) {
	    String role = rs.getString("DBFixedRole");
	    if (role.equalsIgnoreCase(nativeIdentity)) {
	      status = true;
	      break;
	    }
	  }
	}
	// These are closed here because stmt and rs are reassigned below, and the finally block only
	// closes the last ones.
	stmt.close();
	rs.close();
	if (status) {
	  if (_log.isDebugEnabled()) {
	    _log.debug("Cannot grant, deny or revoke permissions to or from special roles.");
	  }
	  throw new InvalidRequestException(new Message("mssql_server_permission_revoke_error").getLocalizedMessage());
	}
	// The first token is a keyword that goes into the revoke text unquoted, so it is limited to
	// letters and underscores. The rest is rejoined with single spaces; for example " GRANT  ALTER
	// ANY USER " gives keyword "GRANT" and permission "ALTER ANY USER". An empty right makes
	// nextToken throw, which surfaces as a ConnectorException.
	StringTokenizer permissionToken = new StringTokenizer(right.trim(), " ");
	// The first token of the right is a keyword and is not part of the permission name
	String rightKeyword = permissionToken.nextToken();
	if (!Pattern.matches("[A-Za-z_]+", rightKeyword)) {
	  throw new ConnectorException("Invalid permission right provided: " + right);
	}
	StringBuilder permission = new StringBuilder();
	while (permissionToken.hasMoreTokens()) {
	  permission.append(permissionToken.nextToken() + " ");
	}
	String tempRight = permission.toString().trim();
	StringBuilder sqlBuilder = new StringBuilder();
	sqlBuilder.append("select *,OBJECT_SCHEMA_NAME(major_id)as obj_schema_name,SCHEMA_NAME(major_id)AS schema_name from sys.database_permissions pe");
	sqlBuilder.append(" join sys.database_principals pr on pe.grantee_principal_id = pr.principal_id");
	sqlBuilder.append(" where pr.name= ?");
	sqlBuilder.append(" and pe.permission_name= ?");
	String Query = sqlBuilder.toString();
	stmt = getStatement(con, Query);
	stmt.setString(1, nativeIdentity);
	stmt.setString(2, tempRight);
	rs = executeStatement(stmt, false);
	if (rs.next()) {
	  String objectSchema = rs.getString("obj_schema_name");
	  String schemaName = rs.getString("schema_name");
	  // The permission name goes into the revoke text only after the parameterised lookup found a
	  // grant with that name for this principal. Only the first matching row is revoked.
	  right = rightKeyword + " " + tempRight;
	  String revokeQuery;
	  // A schema-level grant takes precedence over an object grant. The object name is the target
	  // up to the first "(", so "T (x)" becomes "T".
	  if (Util.isNotNullOrEmpty(schemaName)) {
	    revokeQuery = "revoke " + right + " on SCHEMA:: " + Util.quoteNameSQLObject(schemaName) + " from " + Util.quoteNameSQLObject(nativeIdentity) + " CASCADE ";
	  }
	  else if (Util.isNotNullOrEmpty(objectSchema)) {
	    String[] target = targetName.split(Pattern.quote("("));
	    revokeQuery = "revoke " + right + " on " + Util.quoteNameSQLObject(objectSchema) + "." + Util.quoteNameSQLObject(target[0].trim()) + " from " + Util.quoteNameSQLObject(nativeIdentity) + " CASCADE ";
	  }
	  else {
	    revokeQuery = "revoke " + right + " from " + Util.quoteNameSQLObject(nativeIdentity) + " CASCADE ";
	  }
	  if (_log.isDebugEnabled()) {
	    _log.debug("Revoke group permission query : " + revokeQuery);
	  }
	  stmt = getStatement(con, revokeQuery);
	  executeStatement(stmt, false);
	}
	else {
	  throw new ConnectorException("Some or all of the specified privileges were not revoked because, they were not granted, or they were granted by some other user.");
	}
      }
      catch (SQLException se) {
	throw new ConnectorException(se.getMessage());
      }
      catch (Exception e) {
	throw new ConnectorException(e.getMessage());
      }
      finally {
	JDBCUtil.closeStatement(stmt);
	JDBCUtil.closeResult(rs);
      }
    }
}
