package branobex.connector.mssql.serviceimpl;

import connector.common.Util;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import branobex.connector.ConnectorException;
import branobex.connector.JDBCConnector;
import branobex.connector.util.JDBCUtil;
import branobex.object.ProvisioningPlan.AbstractRequest;
import branobex.object.ProvisioningPlan.AttributeRequest;
import branobex.object.ProvisioningResult;

/**
 * Connector for SQL Server logins, users and roles. A native identity has the form name@scope.
 * When the scope equals serverName, it names a server-level login or role. Otherwise it names a
 * database, which must be listed in _dbNameList or _priviledgedDBList.
 */
public class MSSQLServerConnectorV1 extends JDBCConnector {
	JDBCObjectIterator iterator;
	private HashSet<String> _dbNameList;
	private HashSet<String> _priviledgedDBList;
	private HashMap<AttributeRequest, Object> _databaseRoleList;
	private String serverName;
	private boolean _databaseRolesFlag;
	private static final Log _log = LogFactory
			.getLog(MSSQLServerConnectorV1.class);

    /**
     * {@inheritDoc}
     */
    public void create(Connection connection, AbstractRequest request) 
    throws ConnectorException
    {
        if (_log.isDebugEnabled())
            _log.debug("Enter in create");

        //reset the database roles flag
        _databaseRolesFlag=false;

		PreparedStatement statement = null;
		String query = null;
		String approleName = null;
		String databasename = null;
		String typedesc = null;
		String groupname = null;
        String userName = null;
		List<String> roleList = new ArrayList<String>();
		String roleName = null;
        String password=null;

		try {
			List<AttributeRequest> attributeRequests = request
					.getAttributeRequests();
			HashMap<AttributeRequest, Object> addRoleList = new HashMap<AttributeRequest, Object>();
			HashMap<AttributeRequest, Object> removeRoleList = new HashMap<AttributeRequest, Object>();
			
			// Because && binds tighter than ||, this branch runs when the type is "group" or when
			// isGroupRequest() is true. In either case the type string may be null.
			if (null != request.getType() && request.getType().equals("group")
					|| request.isGroupRequest()) {

				if (Util.size(attributeRequests) == 0) {
					throw new Exception(
							"GroupRequest for ["
									+ request.getNativeIdentity()
									+ "] for ["
									+ request.getApplication()
									+ "] did not have any attribute requests.");
				}

				for (AttributeRequest attributeRequest : attributeRequests) {
					if (attributeRequest.getName().equalsIgnoreCase("native_identity")) {
						groupname = (String) attributeRequest.getValue();
                        if(!groupname.contains("@"))
                            throw new ConnectorException("nativeIdentity needs to be in form of login@server or user@database");
                        // The split is at the first "@". For example, "sales@HR" gives group
                        // "sales" and database "HR", and "a@b@c" gives group "a" and database
                        // "b@c".
                        int appRoleLength=groupname.indexOf("@");
                        databasename=groupname.substring(appRoleLength+1,groupname.length());
                        groupname=groupname.substring(0,appRoleLength);
                        request.setNativeIdentity(groupname+"@"+databasename);
                        if (_log.isDebugEnabled())
                            _log.debug("Group Name - " + groupname);
					}

					if (attributeRequest.getName().equalsIgnoreCase("type_desc")) {
						typedesc = (String) attributeRequest.getValue();
                        if (_log.isDebugEnabled())
                            _log.debug("type_desc - " + typedesc);
					}

					if (attributeRequest.getName().equalsIgnoreCase("password")) {
						password = (String) attributeRequest.getValue();
					}
				}
				
                // The server scope is compared case-sensitively here, but the account branch
                // compares it ignoring case. A null database falls through to the "not valid"
                // error below.
                if(databasename==null || !serverName.equals(databasename))
				{
					  // Create a database role or an application role.
	                if (databasename != null && _priviledgedDBList.contains(databasename)) 
	                {

	                    if (typedesc.equalsIgnoreCase("DATABASE_ROLE")) 
	                    {
	                        if (databasename == null || groupname == null)
	                            throw new ConnectorException(
	                                    "Group name or database name is not provided");

                            StringBuilder queryBuilder = new StringBuilder();
                            // The connection has to be switched to the target database before
                            // CREATE ROLE. Without the switch, the role would be created in
                            // whatever database the connection currently uses.
                            useDatabase(databasename,connection);
                            queryBuilder.append("CREATE ROLE ");
                            queryBuilder.append(Util.quoteNameSQLObject(groupname));
                            query=queryBuilder.toString();
	                    }
	                    else if (typedesc.equalsIgnoreCase("APPLICATION_ROLE")) 
	                    {
	                        if (databasename == null || groupname == null || password == null)
	                            throw new ConnectorException(
	                                    "Group name or database name or password is not provided");

                            StringBuilder queryBuilder = new StringBuilder();
                            useDatabase(databasename,connection);
                            queryBuilder.append("CREATE APPLICATION ROLE ");
                            queryBuilder.append(Util.quoteNameSQLObject(groupname));
                            queryBuilder.append("with password = '");
                            queryBuilder.append(Util.quoteSQLPassword(password));
                            queryBuilder.append("'");
                            query=queryBuilder.toString();
	                    }
	                    // The query stays null when type_desc is neither DATABASE_ROLE nor
	                    // APPLICATION_ROLE. In that case the request ends here without executing
	                    // anything and without raising an error.
	                    if (query != null)
	                    {
	                        if (password != null)
	                        {
	                            // The password text is replaced with asterisks before the SQL is
	                            // stored by setMaskedSQL or written to the log.
	                            String maskedPasswordString = query.toString().replace(password, "********");
                                setMaskedSQL(maskedPasswordString);
	                            if (_log.isDebugEnabled())
	                                 _log.debug("Query to Create entitlement is " + maskedPasswordString);
	                        }
	                        else
	                        {
                                setMaskedSQL(query);
	                            if (_log.isDebugEnabled())
	                                _log.debug("Query to Create entitlement is " + query);
	                        }
	                        statement = getStatement(connection, query);
	                        executeStatement(statement, false);
	                    }
	                } 
	                else 
	                {
                        throw new ConnectorException("Group name or database name is not valid");
	                }
                }
				else
                {
                    // we are going to create server group. 
                    // to create server group is not allowed.
                    throw new ConnectorException("Server Group name can not be added");
                }
            } 

            else if (null != request.getType() && request.getType().equals("account") || request.isAccountRequest()) 
            {
                // An account identity is split the same way, at the first "@". The part after it
                // decides below whether this is a server login or a database user.
                String createName = request.getNativeIdentity();
                if(createName!=null)
                {
                    if(!createName.contains("@"))
                        throw new ConnectorException("nativeIdentity needs to be in form of login@server or user@database");
                    int logindbseperatorIndex=createName.indexOf("@");
                    databasename=createName.substring(logindbseperatorIndex+1,createName.length());
                    userName=createName.substring(0,logindbseperatorIndex);
                }
                
				for (AttributeRequest attributeRequest : attributeRequests) {

					Object val = attributeRequest.getValue();

					// Attribute requests with a null value are ignored for every attribute name.
					if (val == null)
						continue;
					// A roles value can be a single String or a List. Either way it is stored as
					// given, keyed by its own AttributeRequest.
					if (attributeRequest.getName().equalsIgnoreCase("roles")) {
						if (val instanceof java.lang.String) 
						{
						    roleName = (String) val;
							addRoleList.put(attributeRequest,roleName);

						} 
						else if (val instanceof java.util.List) 
						{
							roleList = (List<String>) val;
							addRoleList.put(attributeRequest,roleList);
                            if (_log.isDebugEnabled())
                                _log.debug("group - " + roleList);
						}
					}
                    if(attributeRequest.getName().equalsIgnoreCase("password"))
                    {
                        if(val instanceof java.lang.String)
                            password=(String) val;
                    }
					if (attributeRequest.getName().equalsIgnoreCase("type_desc")) 
					{
						if (val instanceof java.lang.String) 
							typedesc = (String) val;
						
                        if (_log.isDebugEnabled())
                            _log.debug("type_desc - " + typedesc);
					}
				}
				
	
                // Only server-scoped identities create anything in this branch. Identities scoped
                // to a known database are refused below, and every other scope is refused as an
                // invalid server.
                if(databasename!=null && serverName.equalsIgnoreCase(databasename) )
				{
					
					if (typedesc.equalsIgnoreCase("WINDOWS_LOGIN")) 
					{
						if (userName == null)
							throw new ConnectorException(
									"User name is not provided");
                        // The login name is kept so that a database user can be created for it
                        // after the login exists.
                        approleName=userName;

                        query=null;
                        StringBuilder queryBuilder = new StringBuilder();
                        queryBuilder.append("create login ");
                        queryBuilder.append(Util.quoteNameSQLObject(userName));
                        queryBuilder.append(" from windows");
                        query=queryBuilder.toString();
					}
                    else if (typedesc.equalsIgnoreCase("SQL_LOGIN"))
                    {
                        if (userName == null || password==null)
                            throw new ConnectorException("User name or password is not provided");
                        
                        approleName=userName;

                        query=null;
                        StringBuilder queryBuilder = new StringBuilder();
                        queryBuilder.append("create login ");
                        queryBuilder.append(Util.quoteNameSQLObject(userName));
                        queryBuilder.append(" with password='");
                        queryBuilder.append(Util.quoteSQLPassword(password));
                        queryBuilder.append("'");
                        query=queryBuilder.toString();
                    }
					if (query != null) 
					{
					    if(password!=null)
					    {
					        String maskedPasswordString=query.toString().replace(password,"********");
                            setMaskedSQL(maskedPasswordString);
                            if (_log.isDebugEnabled())
				                _log.debug("Create Account Query is " + maskedPasswordString);
					    }
					    else
					    {
                            setMaskedSQL(query);
                            if (_log.isDebugEnabled())
                                _log.debug("Create Account Query is " + query);
					    }
						

						statement = getStatement(connection, query);
						executeStatement(statement, false);

                        // Roles are assigned only after the CREATE LOGIN statement has executed.
                        // Before that there is no principal to add to a role.
                        if(!Util.isEmpty(addRoleList))
                        {
						    // assign the requested roles to the new login
		            	    HashMap<AttributeRequest, Object> serverRoleList = new HashMap<AttributeRequest, Object>();
                            // The field is recreated here, so the database-role list only holds
                            // entries for this request when populateRoleList is called.
                            _databaseRoleList = new HashMap<AttributeRequest, Object>();


                            populateRoleList(addRoleList,serverRoleList);
                       
                            if (!Util.isEmpty(serverRoleList)) 
                            {
                                if (_log.isDebugEnabled())
                                     _log.debug("Server role list is " + serverRoleList);
                                parseRoleList(connection,userName,serverRoleList,databasename);
                            }
                            if (!Util.isEmpty(_databaseRoleList)) 
                            {
                                if (_log.isDebugEnabled())
                                    _log.debug("Database role list is " + _databaseRoleList);
                                    _databaseRolesFlag=true;
                            }
							
                        }

                        // Runs only when both the login name and the scope are non-empty. It runs
                        // before the database-role step below.
                        if(!Util.isNothing(approleName)&& !Util.isNothing(databasename))
                        {
                            createDBUser(connection, request, approleName, databasename);
                        }
                        if(!Util.isEmpty(_databaseRoleList))
                                createDBUsersToAssignDatabaseRoles(connection,approleName);
					}
				} 
                else if (databasename!=null && _dbNameList.contains(databasename)) 
                {
                    throw new ConnectorException("Creation of SQL_USER or WINDOWS_USER is not supported");
			    }
                else
                {
                    throw new ConnectorException("Invalid Server name given");
                }
			}

		} catch (Exception e) {
            if (_log.isDebugEnabled())
			_log.debug("Exception occured.", e);

			// Every failure leaves this method as a ConnectorException, including
			// ConnectorExceptions thrown above, which end up wrapped a second time.
			throw new ConnectorException(e);
		} finally {
			// Only the last statement assigned to this variable is closed here.
			JDBCUtil.closeStatement(statement);
		}
		return;
    }

	/**
	 * Failures in this method are not thrown to the caller. They are caught and recorded on the
	 * attribute request as a "failed" ProvisioningResult, so the rest of the create can continue.
	 */
	private void addRoleToLogin(Connection connection,AttributeRequest request,String rolename, String loginname,String databaseName) throws ConnectorException {

        if (_log.isDebugEnabled())
            _log.debug("Enter in AddRoleToLogin");

		PreparedStatement addRoleStatement = null;
		PreparedStatement roleExist = null;
		ResultSet resultSetRole = null;
		String addRoleQuery = null;
		String roleExistQuery = null;
		String isApplicationRole = null;
		String isDatabaseRole = null;

		String addRoleError = null;
        
		try {
			if (databaseName!=null && serverName.equalsIgnoreCase(databaseName)) 
			{
				roleExistQuery = "SELECT * FROM sys.server_principals where type='R'" +
						"and name= ?";
				roleExist = getStatement(connection, roleExistQuery);
				roleExist.setString(1, rolename);
				resultSetRole = executeStatement(roleExist,true);
						
				// The role is added once for each matching row of type 'R'. If the name is not a
				// server role, no rows come back and nothing is added, with no error.
				while (resultSetRole.next()) 
				{
							
                    // sp_addsrvrolemember takes the login first and the role second. The
                    // database-level sp_addrolemember below takes them the other way round.
                    addRoleQuery = "sp_addsrvrolemember ?,? ";
                    if (_log.isDebugEnabled())
                        _log.debug("Add Server Role to Login Query is " + addRoleQuery);

					addRoleStatement = getStatement(connection, addRoleQuery);
					addRoleStatement.setString(1, loginname);
					addRoleStatement.setString(2, rolename);
					executeStatement(addRoleStatement,false);
				}
			}
			
            else if (databaseName!=null && isIncludedDatabase(databaseName)) 
            {
            	useDatabase(databaseName,connection);
                
                // This lookup runs in the database selected just above, so the role name is
                // resolved within that database only.
                addRoleQuery = "select name,isapprole,issqlrole from sys.sysusers where name=? ";
				addRoleStatement = getStatement(connection, addRoleQuery);
                addRoleStatement.setString(1, rolename);
				resultSetRole = executeStatement(addRoleStatement,true);
                while (resultSetRole.next())
                {
                    isApplicationRole = resultSetRole.getString("isapprole");
                    isDatabaseRole = resultSetRole.getString("issqlrole");
                    
                    // Application roles cannot be granted. The exception is caught below and
                    // turned into a failed result rather than being propagated.
                    if (isApplicationRole.equals("1"))
                        throw new ConnectorException("Granting application role is not supported");
                    else if(isDatabaseRole.equals("1"))
                    {
                        addRoleQuery = "sp_addrolemember ? ,?";
                        if (_log.isDebugEnabled())
                            _log.debug("Add Database Role to Login Query is " + addRoleQuery);
                    }
                    addRoleStatement = getStatement(connection, addRoleQuery);
                    addRoleStatement.setString(1, rolename);
                    addRoleStatement.setString(2, loginname);
                    executeStatement(addRoleStatement, false);
                }

            } 
            else 
            {
                throw new ConnectorException("Database or Role is not valid for account " + loginname);
			}
		} catch (Exception e) {

            if (_log.isDebugEnabled())
			_log.debug("Exception occured.", e);
	
			// Each error is appended with a trailing comma, and the last comma is removed in the
			// finally block. For example, "e1," becomes "e1".
			if (addRoleError != null && addRoleError.length() > 0)
				addRoleError = addRoleError + e.toString() + ",";
			else
				addRoleError = e.toString() + ",";
		} finally {
			JDBCUtil.closeStatement(roleExist);
			JDBCUtil.closeStatement(addRoleStatement);
			JDBCUtil.closeResult(resultSetRole);
			
			// Statements and the result set are closed before the failure is recorded. The result
			// replaces any result already set on this attribute request.
			if (addRoleError != null && addRoleError.length() > 0) 
			{
				addRoleError = addRoleError.substring(0,addRoleError.length() - 1);
				
				ProvisioningResult provisioningResult = new ProvisioningResult();               
                provisioningResult.setStatus("failed");
                provisioningResult.addError(addRoleError);
                request.setResult(provisioningResult);
			}
		}
	}
	/**
	 * Works like addRoleToLogin, except that the server-role branch does not first check that the
	 * role exists. Errors are likewise recorded on the request instead of being thrown.
	 */
	private void removeRoleFromLogin(Connection connection,AttributeRequest request,String rolename, String loginname,String databaseName) throws ConnectorException 
    {
        
        if (_log.isDebugEnabled())
            _log.debug("Enter in removeRoleFromLogin");


		String removeRoleQuery = null;
		String removeRoleError = null;
		PreparedStatement removeRoleStatement = null;

		try {
			if (databaseName != null && serverName.equalsIgnoreCase(databaseName) ) 
			{
				// "@loginame" is spelled as the system procedure declares its parameter. Here the
				// login is bound first and the role second.
				removeRoleQuery ="sp_dropsrvrolemember @loginame = ?, @rolename =?";
                if (_log.isDebugEnabled())
                    _log.debug("Remove ServerRole member query is: " + removeRoleQuery);
                
                removeRoleStatement = getStatement(connection, removeRoleQuery);
				removeRoleStatement.setString(1, loginname);
				removeRoleStatement.setString(2, rolename);
				executeStatement(removeRoleStatement,false);
			} 
            else if (databaseName!=null && isIncludedDatabase(databaseName)) 
            {
				useDatabase(databaseName,connection);
                StringBuilder queryBuilder = new StringBuilder();
                queryBuilder.append("sp_droprolemember ");
                // The role name is bound to the first parameter and the member name to the second,
                // matching the named parameters.
                queryBuilder.append(" @rolename =?,@membername = ? ");
                removeRoleQuery=queryBuilder.toString();
            
				if (_log.isDebugEnabled())
					_log.debug("Remove Database member query is: "+ removeRoleQuery);
				
				removeRoleStatement = getStatement(connection, removeRoleQuery);
				removeRoleStatement.setString(1, rolename);
				removeRoleStatement.setString(2, loginname);
				executeStatement(removeRoleStatement,false);
			} 
            else 
            {
                throw new ConnectorException("Database or Role is not valid for account "+ loginname);
			}
		} catch (Exception e) {
            if (_log.isDebugEnabled())
			_log.debug("Exception occured.", e);
	
			// stores all remove role errors
			if (removeRoleError != null && removeRoleError.length() > 0)
				removeRoleError = removeRoleError + e.toString() + ",";
			else
				removeRoleError = e.toString() + ",";
		} finally {

			JDBCUtil.closeStatement(removeRoleStatement);

			if (removeRoleError != null && removeRoleError.length() > 0) 
			{
				removeRoleError = removeRoleError.substring(0,removeRoleError.length() - 1);
				ProvisioningResult provisioningResult = new ProvisioningResult();
                provisioningResult.setStatus("failed");
                provisioningResult.addError(removeRoleError);
                request.setResult(provisioningResult);
			}
		}

	}

}
