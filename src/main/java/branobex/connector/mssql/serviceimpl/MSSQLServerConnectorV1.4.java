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

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import branobex.connector.ConnectorException;
import branobex.connector.JDBCConnector;
import branobex.connector.util.JDBCUtil;
import branobex.object.Permission;
import branobex.object.ResourceObject;
import branobex.object.Schema;
import branobex.tools.GeneralException;

public class MSSQLServerConnectorV1 extends JDBCConnector {
	
	private String							_finalObjectName;
	public Schema							_finalSchema;													
	/**
	 * Selects which account query's columns getAttribute reads: server_login/database_id when
	 * false, name/database_name when true.
	 */
	public boolean							_bAccountWithoutLoginFetched	= false;
	
	JDBCConnector.JDBCObjectIterator	iterator;	
	private HashSet<String>			    _dbNameList;
	private HashSet<String>				_priviledgedDBList;
	private HashSet<String>				_restrictedDBList;
	private HashSet<String>				_invalidDBList;
	private HashMap<String, String>		 hMapDBData;
	private boolean						_isObjectTypeAccount;	

	private static final Log			_log								= LogFactory.getLog(MSSQLServerConnectorV1.class);

	private List<String> 				includedDatabases;
	private List<String>				excludedDatabases;

	private Connection getConnection(Schema schema) throws ConnectorException {
		try {
			return super.getConnection(schema, null);
		} catch (GeneralException e) {
			throw new ConnectorException("Unable to get connection", e);
		} 	
	}
	
	private boolean isIncludedDatabase(String databaseName) {
		boolean isvalid = false;
		// A non-empty include list takes precedence, and the exclude list is then ignored.
		// Matching is exact and case-sensitive.
		if (includedDatabases.isEmpty()) {
			isvalid = !isExcludedDatabase(databaseName);
		} else {
			isvalid = isDatabaseValid(databaseName, includedDatabases);
		}
		return isvalid;
	}

	private boolean isExcludedDatabase(String databaseName) {
		boolean isExcluded = false;
		if (excludedDatabases.isEmpty()) {
			isExcluded = false;
		} else {
			isExcluded = isDatabaseValid(databaseName, excludedDatabases);
		}
		return isExcluded;
	}
	
	//This method will populate _dbNameList, hMapDBData and, when validating, _priviledgedDBList and _invalidDBList
	public void checkIncludedDB(Connection connection, boolean validate) throws ConnectorException
	{
		PreparedStatement pstmt = null;
		ResultSet result = null;
		String db_name = null;
		String db_id = null;
		try
		{
			pstmt = getStatement(connection,
					"select name, database_id, owner_sid from sys.databases");
			boolean isRS = pstmt.execute();
		
			if (isRS)
			{
				result = pstmt.getResultSet();
				if (result != null) {
					while (result.next()) {
						if (Util.isNotNullOrEmpty(result.getString("name"))){
							db_name = result.getString("name").trim();
						}

						if(Util.isNotNullOrEmpty(result.getString("database_id"))){
							db_id = result.getString("database_id").trim();
						}
						_dbNameList.add(db_name);
						hMapDBData.put(db_name, db_id);
					}
				}
				if (validate)
				 {
					if (!includedDatabases.isEmpty()) {	
						Iterator<String>  dbNames = includedDatabases.iterator();
						while (dbNames.hasNext())
						{
							String databaseName = dbNames.next();
							if (!_dbNameList.contains(databaseName)) {	
								_invalidDBList.add(databaseName);
							} else {
								_priviledgedDBList.add(databaseName);
							}
						}
					} else if (!excludedDatabases.isEmpty()) {	
						Iterator<String>  dbNames = excludedDatabases.iterator();
						while (dbNames.hasNext())
						{
							String databaseName = dbNames.next();
							// An excluded name the server does not report counts as invalid. An
							// existing one is dropped from the candidate set.
							if (!_dbNameList.contains(databaseName)) {	
								_invalidDBList.add(databaseName);
							} 
							if(_dbNameList.contains(databaseName)) { 
							    _dbNameList.remove(databaseName); 
							}
						}
					}
					if (_priviledgedDBList.isEmpty()) {
						// From here both fields refer to one set, so a later removal from
						// _priviledgedDBList, as in useDatabase, also removes it from _dbNameList.
						_priviledgedDBList = _dbNameList;
					}
					// Thrown only after every row is recorded, so _dbNameList and hMapDBData stay
					// filled even when validation fails.
					if (!_invalidDBList.isEmpty()) {
						throw new ConnectorException("Databases list contain invalid databases " + _invalidDBList);
					}
				}
			}
		} catch (SQLException e) 
		{
			if (_log.isErrorEnabled()) {
				_log.error("Exception occurred in checkIncludedDB method  " + e);
			}
			throw new ConnectorException("Exception occurred in checkIncludedDB method  " + e.getMessage());
		} finally
		{
			JDBCUtil.closeResult(result);
			JDBCUtil.closeStatement(pstmt);
		}
		
	}
	
	private boolean isDatabaseValid(String databasename, List<String> listname) {
		boolean isValid = false;
		
		if (listname.contains(databasename)){
			isValid= true;
		}
		return isValid;
	}
	
	// Model : <server_login>@<database_id> for users with a login, <name>@<database_name> otherwise
	private String getAttribute(String attribute, ResultSet result) throws ConnectorException {
		String attrvalue = null;
		String db_name = null;
		String server_login= null;
		String db_id = null;
		String objectName = null;
		try {
			if (attribute != null) {
				//This is for dbUser Query
				if ( isAccount(_finalSchema) && !_bAccountWithoutLoginFetched ) 
				{
					server_login = result.getString("server_login");
					db_id = result.getString("database_id");
					
					objectName = server_login + "@" + db_id;
				} 
				// This is for dbUserWithoutLogin Query, concatenated with the database name instead of the id.
				else if (isAccount(_finalSchema) && _bAccountWithoutLoginFetched) 
				{
					server_login = result.getString("name");
					db_name = result.getString("database_name");

					objectName = server_login + "@" + db_name;
				} 
				else if (isGroup(_finalSchema)) 
				{
					//This is for Group Query
					server_login = result.getString("name");
					db_name = result.getString("database_name");
					
					objectName = server_login + "@" + db_name;
				}
				
				if (objectName != null) 
				{
					
					_finalObjectName = JDBCUtil.escapeSpecialCharacter(objectName,
							JDBCUtil.ConnectorType.MSSQLServerConnector);
				}

				// native_identity is always built from name and database_name, whichever query
				// produced the row. _finalObjectName is set as a side effect.
				if (attribute.equals("native_identity")) {

					try {
						attrvalue = result.getString("name") + "@" + result.getString("database_name");
					} catch (SQLException e) {
						throw new ConnectorException("Unable to get native_identity" + attribute, e);
					}
				} else {
					try {
						attrvalue = result.getString(attribute);
					} catch (SQLException e) {
						throw new ConnectorException(
								"Unable to get display attrbute [ " + attribute + " ] from result set", e);
					}
				}
			}
		} catch (Exception ex) {
			// Every failure, including the ConnectorExceptions raised above, is wrapped once more
			// here.
			throw new ConnectorException(ex);
		}
		return attrvalue;
	}
	
	public List<String> getDBUsersConnectedtoLoginUser(String loginName, Connection connection)
			throws ConnectorException 
	{
		List<String> dbUserList = new ArrayList<String>();
		String dbName = null;
		PreparedStatement pstmt = null;
		ResultSet result = null;
		String query = null;
		try
		{
			Iterator<String> dbNames = _priviledgedDBList.iterator();
			while (dbNames.hasNext()) 
			{
				dbName = dbNames.next();
				// USE switches the database for the whole shared connection, and the connection
				// stays on the last database afterwards.
				useDatabase(dbName, connection);
				
				query = getDBUserQuery(loginName);
				if (_log.isDebugEnabled()) {
					_log.debug("********************DBName is  " + dbName);
					_log.debug("getDBUsersConnectedtoLoginUser db is  " + dbName + " query is  " + query);
				}

				pstmt = getStatement(connection, query);
				result = executeStatement(pstmt, true);
				while (result.next()) 
				{
					if (_log.isDebugEnabled()) {
						_log.debug("Adding to dbUserList  ");
					}

					// Entries take the form "<username>@<database name>".
					dbUserList.add(result.getString("username") + "@" + dbName);
				}
			}
		} catch (Exception ex) 
		{
			if (_log.isErrorEnabled()) {
				_log.error("Exception occurred in getDBUsersConnectedtoLoginUser method  " + ex);
			}
			throw new ConnectorException("getDBUsersConnectedtoLoginUser", ex);
		} finally
		{
			JDBCUtil.closeStatement(pstmt);
			JDBCUtil.closeResult(result);
		}
		if (_log.isDebugEnabled()) {
			_log.debug("size if list is  " + dbUserList.size());
		}
		return dbUserList;
	}

	public String getLoginFromNativeIdentity(String nativeIdentity) {
		// Cuts at the first '@', so "sa@master" becomes "sa". Input without '@' is returned
		// unchanged.
		int index = nativeIdentity.indexOf("@");
		if(index > -1)
			nativeIdentity = nativeIdentity.substring(0, index);
		return nativeIdentity;
	}
    
	public String getDBUserQuery(String dbname) {

		StringBuilder selectClause = new StringBuilder();
		// The three placeholders are database_id, database_name and sp.principal_id, and callers
		// bind them in that order.
		selectClause.append("SELECT dp.create_date, ?  AS database_id, ");
		selectClause.append(" ? AS database_name,  dp.default_schema_name collate "
				+ "database_default" + " as default_schema_name,  dp.is_fixed_role,sp.principal_id as Login_ID,"
				+ "sp.is_disabled as Login_is_disabled, sp.type as login_type,  sp.type_desc as login_type_desc,"
				+ " dp.modify_date,dp.name " + "collate " + "database_default"
				+ " AS name, dp.principal_id , sp.name as server_login, @@servername AS server_name,"
				+ "dp.type ,dp.owning_principal_id , sp.sid , dp.type_desc  FROM ");
		// Database names cannot be bound as parameters, so they are quoted into the text instead.
		selectClause.append(Util.quoteNameSQLObject(dbname) + ".sys.server_principals sp");
		selectClause.append(" RIGHT JOIN ");
		selectClause.append(Util.quoteNameSQLObject(dbname) + ".sys.database_principals dp ");
		selectClause.append(" ON sp.sid = dp.sid ");
		selectClause.append(" LEFT JOIN ");
		selectClause.append(Util.quoteNameSQLObject(dbname) + ".sys.database_principals owner ");
		selectClause.append(
				" ON dp.owning_principal_id = owner.principal_id WHERE dp.type_desc <> 'DATABASE_ROLE' ");
		selectClause.append(" AND dp.type_desc <> 'APPLICATION_ROLE' ");
		// Because NULL never equals a parameter, this filter drops the principals that the RIGHT
		// JOIN kept without a matching login.
		selectClause.append(" AND sp.principal_id =?");
		String Query = selectClause.toString();
		return Query;
	}

	/**
	 * Only the inaccessible and offline messages are tolerated, and only while one of the two
	 * lists holds entries. Those databases move from privileged to restricted, and any other
	 * failure is rethrown.
	 */
	public void useDatabase(String dbName, Connection connection) throws ConnectorException {
		StringBuilder usedb = new StringBuilder();
		usedb.append("USE ");
		usedb.append(Util.quoteNameSQLObject(dbName));
		String usedbsql = usedb.toString();
		if (_log.isDebugEnabled()) {
			_log.debug("useDatabase " + usedbsql);
		}
		PreparedStatement pstmt = null;
		try {
			pstmt = getStatement(connection, usedbsql);
			executeStatement(pstmt, false);
			JDBCUtil.closeStatement(pstmt);
		} catch (Exception e) {
			if (_log.isErrorEnabled()) {
				_log.error("Unable to use Database " + dbName + " Reason:" + e);
			}
			// Inaccessible or offline databases are moved to the restricted list instead of failing
			if ((e.getMessage().toString().contains("is not able to access the database")
					|| e.getMessage().toString().contains("cannot be opened because it is offline"))
					&& (!Util.isEmpty(_restrictedDBList) || !Util.isEmpty(_priviledgedDBList))) {
				_priviledgedDBList.remove(dbName);
				_restrictedDBList.add(dbName);
			} else {
				throw new ConnectorException("Unable to use Database " + dbName + " Reason:" + e.getMessage());
			}
		}

	}	
	
	private String getId(Schema schema, ResultSet result) throws ConnectorException {
		String idAttrName = schema.getIdentityAttribute();
		String id = getAttribute(idAttrName, result);

		// A row without the identity attribute is rejected instead of producing an object with a
		// null id.
		if (id == null) {
			throw new ConnectorException(
					"Identity attribute [" + idAttrName + "]" + " was not found.");
		}
		return id;
	}

	private void getDirectPermissions(ResourceObject object) {

		String dbName = (String) object.getAttribute("database_name");
		List<String> roles = (List) object.getAttribute("roles");
		List<String> newRoles = new ArrayList<String>();
		if (roles != null) {
			for (String role : roles) {
				// Roles get the "@<database>" suffix so that they match the group identities built
				// below.
				newRoles.add(role + "@" + dbName);
			}
			object.put("roles", newRoles);
		}

		List<String> permissions = (List) object.getAttribute("permissions");
		List<Permission> permsList = new ArrayList<Permission>();
		if (permissions != null) {
			for (String permission : permissions) {
				// Each entry is read as "<target>: <rights>: <annotation>". The +2 skips the colon
				// and one following character, so "dbo.T: SELECT: granted" gives target "dbo.T",
				// rights "SELECT" and annotation "granted". An entry without a colon in either
				// part throws StringIndexOutOfBoundsException.
				String target = permission.substring(0, permission.indexOf(":"));
				String rights = permission.substring(permission.indexOf(":") + 2);
				// The annotation must be cut before the next line shortens rights to its first
				// segment.
				String annotation = rights.substring(rights.indexOf(":") + 2);
				rights = rights.substring(0, rights.indexOf(":"));
				Permission perm = new Permission();
				perm.setRights(rights);
				perm.setTarget(target);
				perm.setAnnotation(annotation);
				permsList.add(perm);
			}
		}
		String name = (String) object.getAttribute("name");
		// Only non-account objects have their identity rewritten to "<name>@<database>".
		if (!_isObjectTypeAccount) {
			object.setDisplayName(name + "@" + dbName);
			object.setIdentity(name + "@" + dbName);
		}
		if (!permsList.isEmpty()) {
			object.put("directPermissions", permsList);
		}
		// The raw permission strings are always cleared. directPermissions is set only when at
		// least one entry was parsed.
		object.put("permissions", null);
	}
	
}
