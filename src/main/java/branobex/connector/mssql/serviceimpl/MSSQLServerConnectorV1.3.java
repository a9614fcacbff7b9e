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
import java.util.Map;

import org.apache.commons.logging.Log;
import branobex.connector.ConnectorException;
import branobex.connector.JDBCConnector;
import branobex.connector.LoggerUtil;
import branobex.connector.ObjectNotFoundException;
import branobex.connector.SqlServerAttributeBuilder;
import branobex.connector.util.JDBCUtil;
import branobex.object.Attributes;
import branobex.object.ResourceObject;
import branobex.object.Schema;

/**
 * Connector for SQL Server that reports server logins as accounts, each carrying the database
 * users mapped to it in the privileged databases, and reports database and application roles.
 */
public class MSSQLServerConnectorV1 extends JDBCConnector {
	protected ResourceObject _next;
	private HashSet<String> _priviledgedDBList;
	private HashMap<String, String> hMapDBData;
	private Connection conn;
	private boolean _isObjectTypeAccount;
	private List<ResourceObject> _roList;
	private static final Log _log;
	private final SqlServerAttributeBuilder attributeBuilder;

	/**
	 * This method is used for getting the information for a particular login user
	 * 
	 * @param loginName        login name user
	 * @param connection       database connection
	 * @param schema           account or group schema
	 * @return resourceObject
	 * @throws ConnectorException connector Exception
	 */
	@SuppressWarnings("unchecked")
	private ResourceObject getSingleLoginUser(final String loginName, final Connection connection, final Schema schema)
			throws ConnectorException, ObjectNotFoundException {
		PreparedStatement statement = null;
		ResultSet result = null;
		ResourceObject ro = null;
		String sql = null;
		try {
			StringBuilder strBldr = new StringBuilder();
			strBldr.append(
					"SELECT @@servername AS database_name, @@servername AS server_name, '0' AS database_id,'server' AS principal_type, ");
			strBldr.append("name collate database_default AS name, ");
			strBldr.append("principal_id, ");
			strBldr.append("principal_id AS Login_ID,");
			strBldr.append("null as owning_principal_id, ");
			strBldr.append("null as owning_principal_name,");
			strBldr.append("sid, ");
			strBldr.append("type_desc collate database_default AS type_desc, ");
			strBldr.append("null as type, ");
			strBldr.append("create_date, ");
			strBldr.append("modify_date, ");
			strBldr.append("null as is_fixed_role,");
			strBldr.append("null AS default_schema_name,");
			strBldr.append("default_database_name collate database_default AS default_database_name,  ");
			strBldr.append("default_language_name collate database_default AS default_language_name, ");
			strBldr.append("name collate database_default AS server_login ,");
			strBldr.append("is_disabled As is_disabled , ");
			strBldr.append("type As Login_type,");
			strBldr.append("type_desc  As Login_type_desc ");
			strBldr.append(" FROM master.sys.server_principals ");
			strBldr.append(" WHERE name = ?");
			sql = strBldr.toString();
			if (_log.isDebugEnabled()) {
				_log.debug("getSingleLoginUser query is  " + sql);
			}

			statement = getStatement(connection, sql);
			statement.setString(1, loginName);
			result = executeStatement(statement, true);
			// Only the first matching row is used. No row at all raises ObjectNotFoundException.
			if (result.next()) {
				ArrayList dbusersList = new ArrayList();

				ro = new ResourceObject();
				// Native identity is "login@server". For example, login appuser on server DB1
				// becomes "appuser@DB1".
				ro.put("native_identity", loginName + "@" + result.getString("server_name"));
				ro.put("name", result.getString("name"));
				ro.put("server_name", result.getString("SERVER_NAME"));
				ro.put("database_name", result.getString("SERVER_NAME"));
				String loginid = result.getString("Login_ID");

				String logintype = result.getString("Login_type");
				String logintypedesc = result.getString("Login_type_desc");
				String disabled = result.getString("is_disabled");
				String principalID = result.getString("principal_id");
				String typeDesc = result.getString("type_desc");

				ro.put("login_id", loginid);
				ro.put("login_type", logintype);
				ro.put("login_type_desc", logintypedesc);
				ro.put("login_is_disabled", disabled);
				ro.put("principal_id", principalID);
				ro.put("type_desc", typeDesc);

				// Fills dbusersList with "user@database" names and also appends each database user
				// object to _roList.
				getDBUsersForLoginUser(loginid, loginName, conn, schema, dbusersList);

				if (disabled.equals("1")) {
					ro.put("IIQDisabled", new Boolean(true));
				} else {
					ro.put("IIQDisabled", new Boolean(false));
				}

				// A login's multiplex identity equals its native identity. Its database users get
				// the same "login@server" value, which ties them to this login.
				ro.put("IIQMultiplexIdentity", ro.get("native_identity"));

				ro.setAttribute("DBUser", dbusersList);

				if (_log.isDebugEnabled())
					_log.debug(" DB List for loginuser " + loginName + "is " + dbusersList);
				// get its roles
				getRoles(conn, ro);
				// Permissions are fetched only when the schema asks for them. Direct permissions
				// are always fetched.
				if (schema.includePermissions())
					getPerms(conn, ro);

				getDirectPermissions(ro);
				ro.setAttribute("DBUser", dbusersList);
			} else {
				throw new ObjectNotFoundException("Login User " + loginName + " not found on server");
			}

		} catch (ObjectNotFoundException ex) {
			// Rethrown unchanged so callers can tell a missing object apart from other failures.
			if (_log.isErrorEnabled())
				_log.error("Exception occurred in getSingleLoginUser method " + ex);
			throw ex;
		} catch (ConnectorException exception) {
			if (_log.isErrorEnabled())
				_log.error("Exception occurred in getSingleLoginUser method " + exception);
			throw exception;
		} catch (Exception e) {
			// Any other exception is wrapped in a ConnectorException that keeps only its message.
			if (_log.isErrorEnabled())
				_log.error("Exception occurred in getSingleLoginUser method " + e);
			throw new ConnectorException(e.getMessage());
		} finally {
			JDBCUtil.closeStatement(statement);
			JDBCUtil.closeResult(result);
		}
		return ro;
	}

	/**
	 * Retruns resource object of Database Users
	 * 
	 * @param dbUser     database user name
	 * @param dbName     databse name
	 * @param connection database connection
	 * @param schema     database Schema
	 * @return
	 * @throws ConnectorException
	 * @throws ObjectNotFoundException
	 */
	private ResourceObject getSingleDatabaseUser(final String dbUser, final String dbName, final Connection connection,
			final Schema schema) throws ConnectorException, ObjectNotFoundException {

		PreparedStatement statement = null;
		ResultSet result = null;
		ResourceObject ro = null;
		try {
			// Switches the connection to the target database before running the per-database
			// query.
			useDatabase(dbName, connection);
			StringBuilder strBldr = new StringBuilder();

			strBldr.append("SELECT dp.create_date, ");
			// Placeholder order is database id, database name, then user name. It must match the
			// setString indexes below.
			strBldr.append("?  AS database_id, ");
			strBldr.append(" ? AS database_name, ");
			strBldr.append(" dp.default_schema_name collate database_default as default_schema_name, ");
			strBldr.append(" dp.is_fixed_role,");
			strBldr.append("sp.principal_id as Login_ID,");
			strBldr.append("sp.is_disabled as Login_is_disabled, ");
			strBldr.append("sp.type as login_type, ");
			strBldr.append(" sp.type_desc as login_type_desc, ");
			strBldr.append("dp.modify_date,");
			strBldr.append("dp.name collate database_default AS name, ");
			strBldr.append("dp.principal_id , ");
			strBldr.append("sp.name as server_login, @@servername AS server_name,");
			strBldr.append("dp.type ,dp.owning_principal_id , sp.sid , dp.type_desc ");
			// RIGHT JOIN keeps database users that have no matching login sid. For those rows the
			// login columns are null.
			strBldr.append(" FROM " + Util.quoteNameSQLObject(dbName) + ".sys.server_principals sp");
			strBldr.append(" RIGHT JOIN " + Util.quoteNameSQLObject(dbName) + ".sys.database_principals dp ");
			strBldr.append(" ON sp.sid = dp.sid ");
			strBldr.append(" LEFT JOIN " + Util.quoteNameSQLObject(dbName) + ".sys.database_principals owner ");
			// Roles are excluded, so only user principals can match dp.name.
			strBldr.append(" ON dp.owning_principal_id = owner.principal_id WHERE dp.type_desc <> 'DATABASE_ROLE' ");
			strBldr.append(" AND dp.type_desc <> 'APPLICATION_ROLE' ");
			strBldr.append(" AND dp.name = ? ");
			String sql = strBldr.toString();
			if (_log.isDebugEnabled()) {
				_log.debug("getSingleDatabaseUser query is  " + sql);
			}
			statement = getStatement(connection, sql);
			// hMapDBData maps a database name to its id. An unknown name binds null as the id.
			String id = hMapDBData.get(dbName);
			statement = getStatement(connection, sql);
			statement.setString(1, id);
			statement.setString(2, dbName);
			statement.setString(3, dbUser);
			result = executeStatement(statement, true);
			if (result.next()) {
				ro = new ResourceObject();
				String dbUser2 = result.getString("name");
				String fullName = dbUser2 + "@" + dbName;
				ro.setDisplayName(fullName);
				ro.setIdentity(fullName);

				ro.setAttribute("name", dbUser2);
				Attributes attrs = attributeBuilder.buildAttributes(schema, result);
				ro.setAttributes(attrs);
				ro.setAttribute("native_identity", fullName);
				String loginname = result.getString("server_login");
				// Multiplex identity is the owning login's "login@server", the same value as that
				// login's native identity.
				ro.setAttribute("IIQMultiplexIdentity", loginname + "@" + result.getString("server_name"));
				String loginid = result.getString("Login_ID");
				String logintype = result.getString("Login_type");
				String logintypedesc = result.getString("Login_type_desc");
				String disabled = result.getString("Login_is_disabled");

				ro.put("login_id", loginid);
				ro.put("login_type", logintype);
				ro.put("login_type_desc", logintypedesc);
				ro.put("login_is_disabled", disabled);

				if (Util.isNotNullOrEmpty(disabled)) {
					if (disabled.equals("1")) {
						ro.put("IIQDisabled", new Boolean(true));
					}
				} else {
					ro.put("IIQDisabled", new Boolean(false));
				}
				getRoles(conn, ro);
				// The user is added to _roList as well as being returned.
				_roList.add(ro);
				if (schema.includePermissions()) {
					getPerms(conn, ro);
				}
				getDirectPermissions(ro);
			} else {
				throw new ObjectNotFoundException("Database User " + dbUser + " not found in database " + dbName);
			}
		} catch (ObjectNotFoundException ex) {
			if (_log.isErrorEnabled())
				_log.error("Exception occurred in getSingleDatabaseUser method " + ex);
			throw ex;
		} catch (ConnectorException exception) {
			if (_log.isErrorEnabled())
				_log.error("Exception occurred in getSingleDatabaseUser method " + exception);
			throw exception;
		} catch (Exception e) {
			if (_log.isErrorEnabled())
				_log.error("Exception occurred in getSingleDatabaseUser method " + e);
			throw new ConnectorException(e.getMessage());
		} finally {
			JDBCUtil.closeStatement(statement);
			JDBCUtil.closeResult(result);
		}
		return ro;
	}

	/**
	 * Builds either a login user together with its database users, or a role,
	 * from the current row of the result set.
	 * 
	 * @param schema
	 * @param results
	 * @param conn
	 * @return
	 * @throws ConnectorException
	 */
	private ResourceObject buildObjectInternal(Schema schema, ResultSet results, Connection conn)
			throws ConnectorException {
		// The id and display name are read from the current row before the branch below adds to
		// the object.
		String id = getId(schema, results);
		String displayAttr = schema.getDisplayAttribute();

		String name = (getAttribute(displayAttr, results));
		String type = schema.getObjectType();
		ResourceObject ro = new ResourceObject(id, name, type);
		Attributes attrs = attributeBuilder.buildAttributes(schema, results);
		ro.setAttributes(attrs);

		try {

			// Account and role handling happens only when the schema defines native_identity.
			// Otherwise the object keeps just the attributes built from the row.
			if (schema.getAttributeType("native_identity") != null) {
				if (_isObjectTypeAccount) {

					String loginName = results.getString("name");
					ArrayList dbusersList = new ArrayList();

					// Built from the "name" value that the attribute builder has already placed on
					// the object, plus the row's server_name.
					ro.put("native_identity", ro.get("name") + "@" + results.getString("server_name"));
					LoggerUtil.setNativeIdentity(ro.get("native_identity").toString());
					ro.put("name", results.getString("name"));
					String loginid = results.getString("Login_ID");
					String logintype = results.getString("Login_type");
					String logintypedesc = results.getString("Login_type_desc");
					String disabled = results.getString("is_disabled");

					ro.put("login_id", loginid);
					ro.put("login_type", logintype);
					ro.put("login_type_desc", logintypedesc);
					ro.put("login_is_disabled", disabled);
					// Loads the database users in every privileged database before the disabled
					// flag and roles are set.
					getDBUsersForLoginUser(loginid, loginName, conn, schema, dbusersList);

					if (disabled.equals("1")) {
						ro.put("IIQDisabled", new Boolean(true));
					} else {
						ro.put("IIQDisabled", new Boolean(false));
					}

					ro.put("IIQMultiplexIdentity", ro.get("native_identity"));

					ro.setAttribute("DBUser", dbusersList);

					if (_log.isDebugEnabled())
						_log.debug(" DB List for loginuser " + loginName + "is " + dbusersList);

					getRoles(conn, ro);
					ro.setAttribute("DBUser", dbusersList);

				} else {

					// For roles, native identity is the display-attribute value read above.
					String loginRole = results.getString("name");
					ro.put("name", loginRole);
					ro.put("native_identity", name);
					LoggerUtil.setNativeIdentity(ro.get("native_identity").toString());
				}
			} else {
				if (_log.isDebugEnabled())
					_log.debug("  Cannot find native_identity attribute " + schema.getAttributeType("native_identity"));
			}
			// Permissions are added only when the schema includes them. Direct permissions are
			// added for both accounts and roles.
			if (schema.includePermissions()) {
				getPerms(conn, ro);
			}

			getDirectPermissions(ro);

		} catch (ConnectorException exception) {
			if (_log.isErrorEnabled())
				_log.error("Exception occurred in  buildObjectInternal method " + exception);
			throw exception;
		} catch (SQLException sqlExp) {
			if (_log.isErrorEnabled())
				_log.error("Exception occurred in  buildObjectInternal method " + sqlExp);
			throw new ConnectorException("SQLException occurred in  buildObjectInternal method " + sqlExp.getMessage());
		} catch (Exception Exp) {
			if (_log.isErrorEnabled())
				_log.error("Exception occurred in  buildObjectInternal method " + Exp);
			throw new ConnectorException("Exception occurred in  buildObjectInternal method " + Exp.getMessage());
		}

		return ro;
	}

	/**
	 * Collects the database users mapped to a login user in every privileged
	 * database, together with their roles, and adds their names to the list.
	 * 
	 * @param principle_id
	 * @param loginname
	 * @param connection
	 * @param schema
	 * @param arr
	 * @throws Exception
	 */
	@SuppressWarnings("unchecked")
	public void getDBUsersForLoginUser(String principle_id, String loginname, final Connection connection,
			final Schema schema, ArrayList<String> arr) throws Exception {

		PreparedStatement statement = null;
		ResultSet result = null;
		String query = null;
		String dbName = null;

		try {
			ResourceObject ro = null;

			// Every privileged database is searched, so one login can map to several database
			// users, one per database.
			Iterator _priviledgedDBListIterator = _priviledgedDBList.iterator();
			while (_priviledgedDBListIterator.hasNext()) {
				dbName = (String) _priviledgedDBListIterator.next();
				// The connection is switched to each database in turn. After this method it stays
				// on the last database iterated.
				useDatabase(dbName, connection);

				query = getDBUserQuery(dbName);
				if (_log.isDebugEnabled()) {
					_log.debug("getDBUsersForLoginUser query=>" + query);
				}

				String id = hMapDBData.get(dbName);

				statement = getStatement(connection, query);
				// Bound in order: database id, database name, login principal id.
				statement.setString(1, id);
				statement.setString(2, dbName);
				statement.setString(3, principle_id);
				result = executeStatement(statement, true);
				while (result.next()) {
					ro = new ResourceObject();
					String dbUser = result.getString("name");
					// For example, user appuser in database Sales gives "appuser@Sales".
					String fullName = dbUser + "@" + dbName;
					ro.setDisplayName(fullName);
					ro.setIdentity(fullName);

					ro.setAttribute("name", dbUser);
					Attributes attrs = attributeBuilder.buildAttributes(schema, result);
					ro.setAttributes(attrs);
					ro.setAttribute("native_identity", fullName);
					// Uses the caller's login name, not a column, so every database user of one
					// login shares one multiplex identity.
					ro.setAttribute("IIQMultiplexIdentity", loginname + "@" + result.getString("server_name"));
					String loginid = result.getString("Login_ID");
					String logintype = result.getString("Login_type");
					String logintypedesc = result.getString("Login_type_desc");
					String disabled = result.getString("Login_is_disabled");

					ro.put("login_id", loginid);
					ro.put("login_type", logintype);
					ro.put("login_type_desc", logintypedesc);
					ro.put("login_is_disabled", disabled);

					if (disabled.equals("1")) {
						ro.put("IIQDisabled", new Boolean(true));
					} else {
						ro.put("IIQDisabled", new Boolean(false));
					}

					// Roles are loaded for each database user before it is recorded in _roList and
					// in the caller's list.
					getRoles(conn, ro);
					_roList.add(ro);
					arr.add(fullName);
					if (schema.includePermissions()) {
						getPerms(conn, ro);
					}

					getDirectPermissions(ro);
				}
				// Each database's statement and result are closed before the next iteration. The
				// finally block closes the last pair again.
				JDBCUtil.closeStatement(statement);
				JDBCUtil.closeResult(result);

			}

		} catch (SQLException ex) {
			// SQLException becomes a ConnectorException. Other exceptions propagate unchanged
			// through the throws clause.
			if (_log.isErrorEnabled())
				_log.error("Exception Occurred  in getDBUsersForLoginUser method " + ex);
			throw new ConnectorException("Exception Occurred  in getDBUsersForLoginUser method  " + ex.getMessage());
		}

		catch (ConnectorException exception) {
			if (_log.isErrorEnabled())
				_log.error("Exception Occurred  in getDBUsersForLoginUser method " + exception);
			throw exception;
		} finally {
			JDBCUtil.closeStatement(statement);
			JDBCUtil.closeResult(result);
		}

	}

	/**
	 * Lists database and application roles of one database. Placeholder 1 is the database name and
	 * placeholder 2 is the database id, which is the reverse of the user query's order.
	 */
	public String getDBRoleQuery(String dbname) {
		StringBuilder strBldr = new StringBuilder();
		strBldr.append("SELECT ");
		strBldr.append("? AS database_name, ");
		strBldr.append("@@servername AS server_name, ");
		strBldr.append("? AS database_id, ");
		strBldr.append("dp.name collate database_default as name, ");
		strBldr.append("dp.principal_id, ");
		strBldr.append("dp.owning_principal_id as owning_PID, ");
		strBldr.append("owner.name collate database_default AS owning_principal_name, ");
		strBldr.append("dp.type collate database_default as type, ");
		strBldr.append("dp.type_desc collate database_default as type_desc, ");
		strBldr.append("dp.default_schema_name collate database_default as default_schema_name,");
		strBldr.append("dp.create_date, ");
		strBldr.append("dp.modify_date, ");
		strBldr.append("dp.owning_principal_id, ");
		strBldr.append("dp.sid,");
		strBldr.append("dp.is_fixed_role ");
		// The database name is passed through Util.quoteNameSQLObject because it is part of the
		// SQL text, not a bound parameter.
		strBldr.append("FROM " + Util.quoteNameSQLObject(dbname) + ".sys.database_principals dp ");
		strBldr.append("LEFT JOIN " + Util.quoteNameSQLObject(dbname) + ".sys.database_principals owner ");
		strBldr.append("ON dp.owning_principal_id = owner.principal_id ");
		strBldr.append(
				"WHERE dp.type_desc = 'DATABASE_ROLE' " + "OR dp.type_desc = 'APPLICATION_ROLE'");
		String sql = strBldr.toString();
		return sql;

	}

	/**
	 * Returns the pending object held in _next.
	 * 
	 * @param schema  the schema that made the query
	 * @param results the result set you want to map to a resource object
	 * @throws ConnectorException
	 */
	@Override
	protected ResourceObject assembleObject(Schema schema, ResultSet results, Connection conn,
			Map<String, Object> ruleState, String last) throws ConnectorException {

		// Ignores its arguments and returns the object already held in _next. The result set is
		// not read here.
		return _next;
	}

}
