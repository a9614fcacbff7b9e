package branobex.connector;

import connector.common.Util;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.commons.logging.Log;

import branobex.connector.util.JDBCUtil;
import branobex.object.Application;
import branobex.object.AttributeDefinition;
import branobex.object.Filter;
import branobex.object.Permission;
import branobex.object.ResourceObject;
import branobex.object.Schema;
import branobex.tools.GeneralException;
import branobex.tools.Message;

public class DB2WindowsServerConnector extends JDBCConnector {

	private static Log _log;

	/**
	 * Instance of the SQL text to be executed to get the roles that are connected to a given entity (GROUPS,private roles)
	 */
	private StringBuilder _listRolesConnected = null;

	/**
	 * @exclude
	 * Returns a SQL syntax for a 'select' query for an entity object.  An
	 * entity object is a specific account or role on the system.  The
	 * selected columns are reduced to the attributes defined in the schema
	 * that exist as columns of the underlying catalog view.
	 *
	 * @param schema <code>Schema</code> describing the entity object
	 * @param nativeIdentity Optional identity string; when given, the query
	 *                        has a single parameter for it.
	 * @param connection The <code>Connection</code> used to communicate with
	 *                   the database.
	 *
	 * @return The SQL syntax to get an object from the database, or null if
	 *         there is no schema
	 */
	public String getIterateSQLDB2(Schema schema, String nativeIdentity,
			Connection connection) throws ConnectorException, SQLException {
		// With no schema there is nothing to select, so null is returned and no query is run.
		if ( schema != null ) {
			// first convert the schema attrs to a set of columns, '*' wont do this
			String cols = null;
			boolean acctSchema = isAccount(schema);
			List<String> attrs = schema.getAttributeInternalOrNames();
			if ( attrs != null ) {                                        
				// Whitelisting code
				String defaultSelectSql = null;
				List<String> columns = null;

				if(acctSchema)
				{
					attrs.remove("roles");
					// The "1<>1" condition matches no row, so this query only reads the column
					// names of the catalog view. Accounts come from syscat.dbauth, and their roles
					// are read separately from SYSCAT.ROLEAUTH, so "roles" is dropped from the
					// columns.
					defaultSelectSql = "select * from syscat.dbauth where 1<>1";
				}

				else
				{
					attrs.remove("HierarchicalRoles");
					// Roles come from syscat.roles; "HierarchicalRoles" is read from
					// SYSCAT.ROLEAUTH, so it is dropped from the columns.
					defaultSelectSql = "select * from syscat.roles where 1<>1";
				}

				PreparedStatement statement = null;
				ResultSet result = null;

				try
				{
					statement = connection.prepareStatement(defaultSelectSql);
					result = executeStatement(statement, true);

					columns = getColumnNames(result);
				}
				finally
				{
					closeStatement(statement);
					closeResult(result);
				}
				// Only schema attributes that exist as columns of the view are kept. For example,
				// attrs [GRANTEE, foo] against the columns [GRANTEE, DBADMAUTH] yields "GRANTEE".
				if(columns != null)
					attrs.retainAll(columns);

				cols = Util.listToCsv(attrs);
				// end whitelisting
			}
			// if no columns returned assume all
			if ( cols == null ) 
				cols = "*";

			StringBuffer buf = new StringBuffer();
			buf.append("select ");
			buf.append(cols);
			buf.append(" from ");
			buf.append(acctSchema ? "syscat.dbauth" : "syscat.roles");
			// Callers that pass an identity must bind it as parameter 1.
			if ( nativeIdentity != null ) {
				// need to insert the appropriate account name fields
				buf.append(" where ").append(acctSchema ? "GRANTEE" : "ROLENAME").append("=?");
			}
			return buf.toString();
		}
		return null;
	}

	/**
	 * @exclude
	 * Returns a <code>ResourceObject</code> holding the details of the
	 * account or role with the given native identifier, including its
	 * assigned roles and, if the schema asks for them, its direct permissions.
	 *
	 * @param schema the entity <code>Schema</code> object
	 * @param nativeIdentifier The native identifier of the object
	 * @param connection The service <code>Connection</code> connection
	 *
	 * @return A <code>ResourceObject</code> built from the collected attributes.
	 */
	public ResourceObject getObjectDetailsMap(Schema schema,
			String nativeIdentifier, Connection connection)
					throws ConnectorException, ObjectNotFoundException {

		PreparedStatement statement = null;
		ResultSet result = null;
		String sql = null;
		ResourceObject roObj = null;
		List<Permission> perm = null;
		Map<String, Object> map = new HashMap<String, Object>();
		Map<String, Object> additionalMap = null;
		List<String> rolesList = null;

		try {
			LoggerUtil.setNativeIdentity(nativeIdentifier);
			
			boolean acctSchema = isAccount(schema);
			String identityAttribute = schema.getIdentityAttribute();

			if (!acctSchema) {
				// pull back information from syscat.roles
		    	sql = getIterateSQLDB2( schema, nativeIdentifier, connection );
		    	if (_log.isDebugEnabled())
		    		_log.debug(sql);

		    	statement = getStatement( connection, sql );
		    	// Parameter 1 exists because a non-null identity was passed to getIterateSQLDB2.
		    	statement.setString( 1, nativeIdentifier );
		    	result = executeStatement( statement, true );
		    	map = buildMap( result, schema, new HashMap(), connection );

		    	// buildMap returns null when no row matched; the check below then reports the role
		    	// as not found.
		    	if ( map != null && map.size() > 0 ) {
		    		// collect hierarchical roles
		    		rolesList = getAssignedRoles( nativeIdentifier, connection );
		    		if (rolesList != null && rolesList.size() > 0)
		    			map.put( "HierarchicalRoles", getAssignedRoles( nativeIdentifier, connection ) );
		    		// collect direct permissions
		    		if ( schema.includePermissions() )
		    			perm = getDirectPermissions( nativeIdentifier, connection );
		    		if ( perm != null && perm.size() > 0)
		    			map.put("directPermissions", perm);
		    	}
			}
			else if (acctSchema) {

				// For accounts, roles and permissions are gathered before the dbauth row is read.
				// An account with roles but no dbauth row still gets a map, and the identity
				// attribute is then added to it.
				sql = getIterateSQLDB2( schema, nativeIdentifier, connection );

				// Get direct permissions
				if( schema.includePermissions() )
					perm = getDirectPermissions(nativeIdentifier, connection);

				if ( perm != null && perm.size() > 0)
					map.put("directPermissions", perm);

				rolesList = getAssignedRoles( nativeIdentifier, connection );
				if (rolesList != null && rolesList.size() > 0)
					map.put( "roles", rolesList );

				if (_log.isDebugEnabled())
					_log.debug(sql);

				statement = getStatement( connection, sql );
				statement.setString( 1, nativeIdentifier );

				result = executeStatement( statement, true );
				additionalMap = buildMap( result, schema, new HashMap(), connection );
				// A null result only means there is no dbauth row; the roles and permissions
				// gathered above are kept.
				if ( additionalMap != null ) {
					map.putAll( additionalMap );
				}

				// make sure the identity attribute is set
				if ( map.size() > 0 && map.get(identityAttribute) == null )
					map.put( identityAttribute, nativeIdentifier );
			}
			
			// A map with one entry or fewer counts as not found. With only roles, the map holds
			// "roles" plus the identity attribute, which is 2 entries, so the account is found.
			if ( map == null || ( map != null && map.size() <= 1 ) )
				throw new ObjectNotFoundException(new Message("con_db2_get_object_not_found",nativeIdentifier).getLocalizedMessage());

			// Use the default implementation to promote the attributes.
			if ( map != null )            
				roObj = defaultTransformObject( schema, map );
		}
		catch(ObjectNotFoundException onfe){
			// Rethrown as is so the generic handler below does not wrap it into a
			// ConnectorException.
			throw onfe;
		}
		catch ( Exception e ) {
			//If exception is any other than ObjectNotFoundException
			throw new ConnectorException("Error while trying to get Details for object " + nativeIdentifier +
					". SQL[" + sql + "]" + e.toString());	
		}
		finally {
			closeResult( result );
			closeStatement(statement);
			statement = null;
			result = null;
			// Always cleared, even on failure, so the identity does not stay attached to later log
			// lines.
			LoggerUtil.unsetNativeIdentity();
		}

		return roObj;
	}
	
	/**
	 * Get all roles the given grantee is assigned to.
	 *
	 * @param objectName
	 *            The grantee name of the object we are fetching the roles for
	 *            
	 * @return list of all roles a user is assigned to; errors while reading
	 *         the roles are logged and leave the list as far as it was read
	 */

	public List<String> getAssignedRoles(String objectName,
			Connection connection) throws SQLException {

		PreparedStatement state = null;
		ResultSet res = null;
		List<String> roleList = new ArrayList<String>();
		try {
			String statementString = "SELECT ROLENAME FROM SYSCAT.ROLEAUTH WHERE GRANTEE=?";
			state = connection.prepareStatement(statementString);
			if (_log.isDebugEnabled())
				_log.debug(statementString);
			state.setString(1, objectName);
			res = state.executeQuery();

			if (res != null) {
				while (res.next()) {
					// Role names are trimmed, matching the trimming of identifiers in getObject.
					roleList.add(res.getString("ROLENAME").trim());
				}
		
			}
		} catch (SQLException e) {
			// A SQLException is only logged at debug level. The caller gets the roles read so far,
			// or an empty list, and never null.
			if (_log.isDebugEnabled())
				_log.debug( "Problem in fetching roles for the user  " + objectName + ". Exception", e );
		} finally {
			closeResult(res);
			closeStatement(state);
			state = null;
			res = null;
		}
		return roleList;
	}
	
	
	
	/**
	 * @exclude
	 * Builds a Map from meta data in the passed in ResultSet.  This method will
	 * try to lookup a BuildMapRule using the "buildMapRule" attribute name.  If
	 * no rule is configured this will default to using all the
	 * columns in the result set to build the map.
	 */
	@Override
	@SuppressWarnings("unchecked")
	protected Map<String, Object> buildMap(ResultSet result, Schema schema, Map<String, Object> ruleState, Connection conn)
			throws GeneralException, ConnectorException {

		Map<String, Object> map = null;

		// A configured BuildMapRule replaces the column-based mapping entirely.
		String buildMapRuleName = (String) getStringAttribute("buildMapRule");
		// Without a BuildMapRule the map is built from the result set columns.
		if ( buildMapRuleName != null ) {
			Map<String, Object> params = new HashMap<String, Object>();
			params.put("application", getApplication());
			params.put("result", result);
			params.put("schema", schema);
			params.put("state", ruleState);
			params.put("connection", conn );
			Object o = runRule(buildMapRuleName, params);
			// The rule must return a Map; any other result, including null, is an error.
			if ( o instanceof Map )
				map = (Map<String, Object>) o;
			else
				throw new ConnectorException(new Message("con_db2_build_map_rule_error").getLocalizedMessage());
		}
		else
			map = buildMapFromResultSet( result );

		return map;
	}

	/**
	 * Builds a map of the non-null column values of the first row of the
	 * ResultSet; returns null if there are none.
	 */

	public static Map<String, Object> buildMapFromResultSet(ResultSet result)
			throws ConnectorException {

		Map<String, Object> map = new HashMap<String, Object>();
		try {
			List<String> columnLabels = getColumnNames( result );
			String columnValue;
			Object value;

			// Only the first row is read. Columns with a null value are left out of the map.
			if (result.next()) {
				for (String column : columnLabels) {
					if (_log.isDebugEnabled())
						_log.debug("Building attribute ["+ column + "]");

					columnValue = result.getString( column );
					value = columnValue;
					if (value != null)
						map.put( column, value );
				}
			}
		} catch (SQLException e) {
			throw new ConnectorException(e);
		}

		// Null rather than an empty map, so that callers can test for "no row".
		return (map.size() != 0 ? map : null );
	}

	@Override
	public JDBCObjectIterator iterateObjects(String objectClass, Filter filter, Map<String, Object> map)
			throws ConnectorException {
		Schema schema = getSchema( objectClass );
		JDBCObjectIterator iter = null;
		Connection conn = null;
		Set objList = null;

		try {
			conn = getConnection( schema, null );
			objList = getObjectSet( schema, objectClass, conn );
	    	// The connection is handed to the iterator and is not closed here.
	    	iter = new DB2ServerObjectIterator( schema, conn, objectClass, objList.iterator() );
		}
		catch ( Exception ge ) {
			if (_log.isDebugEnabled())
				_log.debug("General Exception: ", ge); 
			throw new ConnectorException( ge );
		}

		return iter;    
	}

	/**
	 * Returns the type name of this connector.
	 * 
	 * @return The name connector type
	 */
	@Override
	public String getConnectorType() {
		return "DB2 Server";
	}

	/**
	 * Returns a list of Feature objects denoting the features supported by
	 * this Connector.
	 *
	 * @return A <code>List</code> of <code>Application.Feature</code> objects
	 */
	@Override
	public List<Application.Feature> getSupportedFeatures() {
		List<Application.Feature> features = new ArrayList<Application.Feature>();
		// Only direct permissions are reported as supported.
		features.add(Application.Feature.DIRECT_PERMISSIONS);
		return features;
	}

	/**
	 * Returns a <code>List</code> of <code>AttributeDefinition</code> objects
	 * representing the default schema attributes in this connector.
	 *
	 * @return A <code>List</code> of <code>AttributeDefinition</code> objects.
	 */
	@Override
	public List<AttributeDefinition> getDefaultAttributes() {
		List<AttributeDefinition> response = new ArrayList<AttributeDefinition>();
		response.add(new AttributeDefinition("user", "string",
				"Connection User", true, "<login name>"));
		response.add(new AttributeDefinition("password", "secret",
				"Password"));
		response.add(new AttributeDefinition("url", "string",
				"url to the database.", true, "jdbc:db2://<server>:<port>/<database name>"));
		response.add(new AttributeDefinition("driverClass", "string",
				"JDBC DriverClass", true, "com.ibm.db2.jcc.DB2Driver"));
		return response;
	}

	/**
	 * returns a ResourceObject by its native identity.
	 *
	 * @param objectType The type of resource object fetch
	 * @param attribute The native identity of the object to locate
	 * @param map A Map of options used to retrieve the objects
	 * @return A ResourceObject with that native identity if found
	 * @throws SchemaNotDefinedException
	 *                Thrown if the server cannot handle the object type
	 * @throws ObjectNotFoundException
	 *                Thrown if the object cannot be found
	 * @throws ConnectionFailedException throws when unable to connect to the target resource
	 * @throws ConnectorException throws when any connector exception occurs
	 */
	@Override
	public ResourceObject getObject(String objectType, String attribute,
			Map<String, Object> map) throws SchemaNotDefinedException,
			ObjectNotFoundException, ConnectionFailedException,
			ConnectorException {

		// Attempt some kind of adjustment of the native identifier
		// Handle whitespace, remove the leading and trailing spaces
		attribute = attribute.trim();

		// The identifier is trimmed before the lookup. A null identifier fails before the try
		// block, so it is not wrapped.
		Schema schema = getSchema( objectType );
		ResourceObject obj = null;
		Connection conn = null;

		try {
			conn = getConnection (schema, null);
			obj = getObjectDetailsMap( schema, attribute , conn );
		}catch(ObjectNotFoundException exc)
		{
			throw exc;
		}
		catch ( Exception exc ) {
			// A failure with no schema for the type is reported as SchemaNotDefinedException
			// instead of a connector error.
			if ( schema == null )
				throw new SchemaNotDefinedException( exc );

			// All other exceptions go up as ConnectorExceptions
			throw new ConnectorException( exc );
		}
		finally {
			closeConnection( conn );
		}

		return obj;
	}
	/**
	 * Checks that a password is configured and that a connection to the
	 * database can be opened.
	 * @throws ConnectionFailedException
	 * @throws ConnectorException
	 *
	 */
	@Override
	public void testConfiguration()
			throws ConnectionFailedException, ConnectorException {
		Connection conn = null;
		try {
			LoggerUtil.setApplication(getApplication().getName());
			LoggerUtil.setAppType(getApplication().getType());
			LoggerUtil.setOperation(LoggerUtil.opTestConfiguration);
			Schema schema = getSchema("account");
			// The password is checked before connecting, so a missing password gives a clear
			// message rather than a driver error.
			Object passwObj = getSchemaConfig(schema, "password");
			if (passwObj == null)
				throw new ConnectorException("Attribute [password] is required and does not have a value.");
			// The connection is opened only to prove it works and is closed in finally.
			conn = getConnection( schema, null );
		}
	    catch (GeneralException ex) {
	    	if (_log.isDebugEnabled())
	    		_log.debug("Exception: ", ex);
	    	throw new ConnectorException(ex);
	    }
	    catch (ConnectorException ex) {
	    	if (_log.isDebugEnabled())
	    		_log.debug("Connector Exception: ", ex);
	    	throw ex;
	    }
		finally {
			closeConnection( conn );
		}
	}
	
	/**
	 * _listRolesConnected must be set before this is called. Its SQL takes the user name as
	 * parameter 1 and the role as parameter 2. SQL errors are logged and give back the roles read
	 * so far, and rows with a null ROLENAME are skipped.
	 */
	private List<String> getConnectedRoles(Connection conn, String impersonateUserName, String impersonateUserRole){
		
		List<String> rolesConnectedToEntity = new ArrayList<String>();
		PreparedStatement getConnectedRolesStatement = null;

        ResultSet getConnectedRolesResultSet = null;
          try {
        	  if (_log.isDebugEnabled())
        		  _log.debug(_listRolesConnected.toString());

        	  getConnectedRolesStatement = conn.prepareStatement(_listRolesConnected.toString());
              getConnectedRolesStatement.setString(1, impersonateUserName);
              getConnectedRolesStatement.setString(2, impersonateUserRole);
              getConnectedRolesResultSet = getConnectedRolesStatement.executeQuery();

                  while(getConnectedRolesResultSet.next()){
                       String role = getConnectedRolesResultSet.getString("ROLENAME");
                       if(null!=role)
                         rolesConnectedToEntity.add(role);
                  }
          } catch (SQLException sqlE) {
            	if (_log.isErrorEnabled())
            		_log.error("Error while getting connected Roles for user  " + impersonateUserName + " ",sqlE);
          } finally {
              JDBCUtil.closeStatement(getConnectedRolesStatement);
              JDBCUtil.closeResult(getConnectedRolesResultSet);
        }

          return rolesConnectedToEntity;
	}
}
