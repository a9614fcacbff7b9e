package branobex.connector;

import connector.common.Util;

import java.sql.CallableStatement;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import branobex.connector.util.JDBCUtil;
import branobex.object.AttributeDefinition;
import branobex.object.ProvisioningPlan;
import branobex.object.ResourceObject;
import branobex.object.Schema;
import branobex.tools.GeneralException;
import branobex.tools.Message;

public class SybaseDirectConnector extends JDBCConnector
{

	/** Simple logger to hook in the error logging framework. */
	private static Log log = LogFactory.getLog(SybaseDirectConnector.class);
	/** The list of databases to include when iterating through databases. */
	private List<String> includedDatabases;
    /**
     * Grows whenever useDatabase hits a database where the login has no user.
     */
    private ArrayList<String> _excludedDB;

	/** The list of databases to exclude when iterating through databases. */
	private List<String> excludedDatabases;

	private boolean _isOfflineDBPresent;
	protected JDBCConnector.JDBCObjectIterator iterator;

	private ArrayList<String> _includeDB;
	/**
	 * The databases that deleteLoginUser walks through.
	 */
	protected ArrayList<String> _dblist;
	/* (non-Javadoc)
	 * @see branobex.connector.JDBCConnector#getDefaultAttributes()
	 */
	@Override
	public List<AttributeDefinition> getDefaultAttributes() {
		List<AttributeDefinition> response = new ArrayList<AttributeDefinition>();
		response.add(new AttributeDefinition("user", "string", "Connection User", true, "sa"));
		response.add(new AttributeDefinition("password", "secret", "Password", true));
		response.add(new AttributeDefinition("url", "string","url to the database.", true,"jdbc:sybase:Tds:<HostName>:<SybasePort>"));
		response.add(new AttributeDefinition("driverClass", "string","JDBC DriverClass", true,"com.sybase.jdbc2.jdbc.SybDataSource"));
		// Defaults to 1000 rows per fetch.
		response.add(new AttributeDefinition("chunkToFetch", "int","attribute which is used for getting n number of data in one chunk while iteration", false, 1000));
		// Read by deleteLoginUser, where only "true" enables dropping database users before the
		// login.
		response.add(new AttributeDefinition("DeleteLoginBYdefault", "string","attribute which is used for getting n number of data in one chunk while iteration", false));

		return response;
	}

	private void initializeIncludedExcludeLists() {
		this.includedDatabases = getDatabaseList("includeDatabases");
		this.excludedDatabases = getDatabaseList("excludeDatabases");
	}


	/**
	 * Converts a String containing a list of database names separated by commas to a List<String> of
	 * the names.
	 * 
	 * @param attributeName
	 *            Name of the attribute
	 * @return List<String> a List of separate item Strings.
	 */
	private List<String> getDatabaseList(final String attributeName)
	{
		String includedDatabasesCsv = (String) getAttribute(attributeName);
		List<String> servers = isStringEmpty(includedDatabasesCsv) ? Collections.<String> emptyList() : Util
				.csvToList(includedDatabasesCsv);
		return servers;
	}

	/**
	 * Tests a String to see if it is null or is an empty string.
	 * 
	 * @param string
	 *            the string to test.
	 * @return true if the it can be treated as empty
	 */
	private boolean isStringEmpty(String string)
	{
		return (null == string) || (string.trim().length() == 0);
	}

	/**
	 * The id comes from getId and the name from the schema's display attribute. databaseName is
	 * passed on to buildObject.
	 */
	private ResourceObject buildObjectInternal(Schema schema, ResultSet results, Connection conn,
			StringBuffer databaseName) throws ConnectorException, GeneralException {
		ResourceObject object = null;
		String id = getId(schema, results);

		String displayAttr = schema.getDisplayAttribute();
		String name = getAttribute(displayAttr, results);

		String type = schema.getObjectType();
		object = new ResourceObject(id, name, type);
       buildObject(schema, results, conn,databaseName,object);
		return object;
	}

	/**
	 * With checkforDB false, the user is dropped without a lookup. When the lookup finds no row,
	 * the ObjectNotFoundException is caught below and reaches the caller wrapped in a
	 * ConnectorException.
	 */
	public  void deleteDBUser(String identity,String database, Connection connection,boolean checkforDB) throws
	ConnectorException,ObjectNotFoundException
	{
		PreparedStatement statement=null;
		CallableStatement cstmt = null;
		ResultSet result =null;
		boolean found_user=true;
		String use="use "+database;

		try
		{
			useDatabase(database,connection);

			if(checkforDB){
				found_user=false;
				String checkSql="SELECT SUSER_NAME (U.suid), G.name FROM sysusers U, sysusers G WHERE U.gid <> U.uid AND U.gid = G.uid   AND  U.name = ?";
				
				
				if(log.isDebugEnabled()){
					log.debug("deletDBUser "+checkSql);
				}

				statement=getStatement(connection, checkSql);
				statement.setString(1, identity);

				result=executeStatement(statement, true);
				while(result.next()){
					found_user=true;
				}

			}
			// The lookup statement and result are closed before the drop, whether or not the
			// lookup ran.
			JDBCUtil.closeStatement(statement);
			JDBCUtil.closeResult(result);

			if(!found_user)
				throw new ObjectNotFoundException("User "+identity+" not found in  database "+database);

			StringBuffer sqlbuff = new StringBuffer(); 
			sqlbuff.append("sp_dropuser ?");

			String sql = sqlbuff.toString();

			if(log.isDebugEnabled()){
				log.debug("deletDBUser "+sql);
			}

			cstmt = connection.prepareCall(sql);
			cstmt.setString(1, identity);
			cstmt.executeUpdate();
			
		}
		catch(Exception e){

			if(log.isErrorEnabled()){
				log.error("deletDBUser Exception  "+e.getMessage());
			}
			throw new ConnectorException(e);
		}
		

	}

	public void deleteAliasUser(String identity,Connection connection) throws
	ConnectorException,ObjectNotFoundException
	{
		CallableStatement cstmt = null;

		try
		{
			StringBuffer sqlbuff = new StringBuffer(); 
			sqlbuff.append("sp_dropalias ?");

			String sql = sqlbuff.toString();
			if(log.isDebugEnabled()){
				log.debug("**************** deleteAliasUser "+sql);
			}
			cstmt = connection.prepareCall(sql);
			cstmt.setString(1, identity);
			cstmt.executeUpdate();


		}
		catch(Exception e){
			if(log.isErrorEnabled()){
				log.error("deleteAliasUser Exception  "+e.getMessage());
			}
			throw new ConnectorException(e);
		}
		finally{
		    JDBCUtil.closeStatement(cstmt);	
		}

	}

	public  void deleteDirectUser(String identity,Connection connection) throws
	ConnectorException,ObjectNotFoundException
	{
		CallableStatement cstmt = null;

		try
		{
			StringBuffer sqlbuff = new StringBuffer(); 
			sqlbuff.append("sp_dropuser ?");

			String sql = sqlbuff.toString();
			if(log.isDebugEnabled()){
				log.debug("************* deleteDirectUser "+sql);
			}
			cstmt = connection.prepareCall(sql);
			cstmt.setString(1, identity);
			cstmt.executeUpdate();

		}
		catch(Exception e){

			if(log.isErrorEnabled()){
				log.error("Exception  "+e.getMessage());
			}
			throw new ConnectorException(e);
		}
		finally{
		    JDBCUtil.closeStatement(cstmt);	
		}

	}


	public  void deleteUser(String identity,Connection connection) throws
	ConnectorException,ObjectNotFoundException
	{
		//DROP LOGIN login_name [WITH OVERRIDE] [KEEP CPASSWORD]
		CallableStatement cstmt = null;

		try
		{
			StringBuffer sqlbuff = new StringBuffer(); 
			sqlbuff.append("drop login ?");
			// With an offline database present, the login is dropped "with override".
			if(_isOfflineDBPresent){
				sqlbuff.append(" with override");
			}
			String sql = sqlbuff.toString();
			if(log.isDebugEnabled()){
				log.debug(" deleteUser "+sql);
			}
			cstmt = connection.prepareCall(sql);
			cstmt.setString(1, identity);
			cstmt.executeUpdate();


		}
		catch(Exception e){

			if(log.isErrorEnabled()){
				log.error("deleteUser Exception  "+e.getMessage());
			}
			throw new ConnectorException(e);
		}

	}

	/**
	 * Switches the current database. When Sybase reports that the login is not a valid user there
	 * and either list is non-empty, the error is swallowed and the name moves from _includeDB to
	 * _excludedDB. Callers then continue in whatever database was current before.
	 */
	public void useDatabase(String dbName,Connection connection) throws ConnectorException
    {

		String dbsql ="use ?";



			if(log.isDebugEnabled()){
				log.debug("useDatabase "+dbsql);
			}
			PreparedStatement statement=null;
			try{
			
			statement=connection.prepareCall(dbsql);

			statement.setString(1, dbName);

			executeStatement(statement, false);
			
			}
			catch (SQLException e)
			{
				if(log.isErrorEnabled())
				{
					log.error(e.getMessage()+" _excludedDB "+_excludedDB+"   _includeDB"+_includeDB);
				}
				if(e.getMessage().contains("is not a valid user in database") && (!Util.isEmpty(_excludedDB)|| !Util.isEmpty(_includeDB)))
				{
					_excludedDB.add(dbName);
					_includeDB.remove(dbName);
				}
				else
				{
				throw new ConnectorException(e);
				}
			}
			finally{
			    JDBCUtil.closeStatement(statement);	

			}
	
}

	/**
	 * Returns the alias mapped to the login in dbName. When several rows match, the last one is
	 * kept. Returns null when there is none.
	 */
	public  String checkForAlias(String dbName,String identity,Connection con) throws ConnectorException
	{
		String alias=null;
		useDatabase(dbName,con);

		StringBuffer checkAliassqlbuff = new StringBuffer(); 
		checkAliassqlbuff.append("select u.name from sysalternates a, sysusers u where a.altsuid = u.suid and suser_name (a.suid)=?");
		String sql = checkAliassqlbuff.toString();
		if(log.isDebugEnabled()){
			log.debug("checkForAlias "+sql);
		}

		PreparedStatement statement=null;
		ResultSet result =null;

		try{
			statement=getStatement(con, sql);
			statement.setString(1, identity);

			result=executeStatement(statement, true);

			while(result.next()){
				alias=result.getString("name");

			}
		}
		catch(Exception e){

			throw new ConnectorException(e);

		}
		finally{
			JDBCUtil.closeStatement(statement);	
			JDBCUtil.closeResult(result);

		}


		return alias;
	
	}

	/**
	 * Matches on the login through suser_name and skips rows where gid equals uid. Returns the
	 * database user name of the last matching row, or null.
	 */
	private  String checkForDirectUser(String identity,Connection con) throws ConnectorException
	{
		StringBuffer buff=new StringBuffer();
		buff.append("select u.name as username, g.name from sysusers u, sysusers g where u.gid <> u.uid and u.gid = g.uid  and  suser_name (u.suid) =?");

		String sql=buff.toString();
		PreparedStatement statement=null;
		ResultSet result =null;
		String user=null;
		if(log.isDebugEnabled()){
			log.debug("checkForDirectUser "+sql);
		}
		try{
			statement=getStatement(con, sql);
			statement.setString(1, identity);

			result=executeStatement(statement, true);

			while(result.next()){
				user=result.getString("username");
			}

		}
		catch(Exception e){
			throw new ConnectorException(e);
		}
		finally{
			JDBCUtil.closeStatement(statement);	
			JDBCUtil.closeResult(result);

		}

		return user;
	}

	/**
	 * Removes a login along with its database users. The DeleteLoginBYdefault attribute decides
	 * the mode, and only the value "true" (any case) turns it on. When on, every alias and direct
	 * user found in the databases of _dblist is dropped, and then the login is dropped from
	 * master. When off, the first database holding an alias or user stops the loop and a localized
	 * error is thrown. A null or empty _dblist does nothing at all, not even the login drop.
	 */
	public void deleteLoginUser(String identity, Connection connection)  
			throws ConnectorException, ObjectNotFoundException {
		boolean foundLogin_user=false;
		String alias=null;
		boolean deletOn=false;
		String direct=null;
         String keyValue =	(String) this.getStringAttribute("DeleteLoginBYdefault");
		if(!Util.isEmpty(keyValue) && keyValue.equalsIgnoreCase("true"))
			 deletOn=true;
		
		if(!Util.isEmpty( _dblist)){
			Iterator iterator = _dblist.iterator();
			
			while(iterator.hasNext()){
				String dbname=(String) iterator.next();

				try
				{
					// checkForAlias switches the connection to dbname, so the drop calls below run
					// inside that database.
					alias =this.checkForAlias(dbname, identity, connection);
					if(!Util.isEmpty(alias)){
						if(log.isDebugEnabled()){
							log.debug("Alias found for  "+identity+" is "+alias);
						}
						if(deletOn){
							deleteAliasUser(identity, connection);
							alias=null;
							direct =null;
							
						}
						else{
							foundLogin_user = true;
							break;
						}

					}
					else {
						direct =checkForDirectUser(identity, connection);
						if(!Util.isEmpty(direct)){

							if(deletOn){
								// This passes the database user name returned by the lookup, not
								// the login name.
								deleteDirectUser(direct, connection);
								alias=null;
								direct =null;
								
							}
							else{
								foundLogin_user = true;
								break;
							}

						}

					}
				}
				catch(Exception e){
					throw new ConnectorException(e);
				}
			}

			if(foundLogin_user && !deletOn){
	                 Message deleteErrorMsg = new Message("sybase_delete_login_user_exception_message", identity);
	                 throw new ConnectorException(new Message(deleteErrorMsg.getLocalizedMessage()));
			}
	        
			else{
				try{
					// The login drop runs from master, and the previous loop leaves the connection
					// in the last database it visited.
					useDatabase("master", connection);

					deleteUser(identity, connection);
				}
				catch(Exception e){
					throw new ConnectorException(e);	
				}	
			}
		}

	}


	/**
	 * Applies an update, never an add, because isAdd is false. The account or group schema is
	 * chosen by isAccount.
	 */
	public void modify(ProvisioningPlan.AbstractRequest objectReq, boolean isAccount) throws ConnectorException, GeneralException
    {
		Schema schema=null;
		if (isAccount)
        {
			schema=this.getSchema("account");
        }
        else
        {
        	schema =this.getSchema("group");
        }
		
		boolean isAdd=false;
		if (isAccount)
			 this.setUserAttributes( objectReq,  isAdd,  schema);
		else
			this.setGroupAttributes( objectReq,  isAdd, schema);
				
			
	}

}
