package branobex.connector.mssql.serviceimpl;

import connector.common.Util;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.NoSuchElementException;
import java.util.Stack;

import org.apache.commons.logging.Log;

import branobex.connector.CollectorServices;
import branobex.connector.ConnectorException;
import branobex.connector.JDBCConnector;
import branobex.connector.LoggerUtil;
import branobex.connector.util.JDBCUtil;
import branobex.object.AttributeDefinition;
import branobex.object.Filter;
import branobex.object.ResourceObject;
import branobex.object.Schema;
import branobex.tools.GeneralException;

/*******************************************************************************
 * Microsoft Sql Server Connector.
 ******************************************************************************/

public class MSSQLServerConnectorV1 extends JDBCConnector {

	JDBCObjectIterator iterator;
	// Container for the next object to return
	protected ResourceObject _next;
	private HashSet<String> _priviledgedDBList;
	private HashSet<String> _restrictedDBList;
	private HashMap<String, String> hMapDBData;
	private Connection conn;
	public int _pageSize;
	/**
	 * Databases whose roles are still to be read; one is popped each time the current database's
	 * rows run out.
	 */
	private Stack<String> _dbListStack;
	private boolean _isObjectTypeAccount;
	private boolean _fetchNonLoginUsers;
	/**
	 * Buffered objects for users without a login, drained one per hasNext call.
	 */
	private List<ResourceObject> _roList;
	/**
	 * Name of the last row read, bound as the first query parameter so each page of accounts
	 * continues after the previous one.
	 */
	public String finalObjectName = null;

	private static final Log _log;

	protected class MssqlObjectIterator extends JDBCObjectIterator {
		// Options specified with the JDBC Query
		Map<String, Object> _ops;
		protected ResultSet _result;
		// Schema of the Object being returned
		protected Schema _schema;
		protected Connection _connection;
		protected Filter _filter;
		protected String _objectType;
		// Statement of the current cursor, closed before a new one is opened
		protected PreparedStatement _statement = null;
		protected boolean _firstIteration = true;
		protected Iterator<?> _iterator;

		public MssqlObjectIterator(Schema schema, PreparedStatement statement,
				ResultSet result, Connection con, Map<String, Object> options,
				Filter filter, String objectType) {
			super(schema, statement, result, con);
			_ops = options;
			_result = result;
			_statement = statement;
			_schema = schema;
			_connection = con;
			_filter = filter;
			_objectType = objectType;
		}

		public boolean hasNext() {
			LoggerUtil.unsetNativeIdentity();
			boolean status = false;
			if (_objectType.equals("account")) {
				status = processAccount();
			} else {
				status = processGroup();
			}
			// The end of iteration is where inaccessible databases are reported: when nothing is
			// left and _restrictedDBList is not empty, hasNext throws instead of returning false,
			// so callers see the failure only after every readable object was returned.
			if (!status) {
				if (!Util.isEmpty(_restrictedDBList)) {
					try {
						throw new Exception(
								"Aggregation is completed but user could not have access on the following databases "
										+ _restrictedDBList);
					} catch (Exception e) {
						throw new RuntimeException(e);
					}
				}
			}
			return status;
		}

		/*
		 * Processing for the accounts Type
		 */
		public boolean processAccount() {
			// Stays true when a buffered object is taken from _roList in the login phase.
			boolean status = true;
			if (!_fetchNonLoginUsers) {
				if (!_roList.isEmpty()) {
					// found in NonLogin users
					if (_log.isDebugEnabled())
						_log.debug(" ROLIST  FOUND for DBuser");
					_next = _roList.remove(0);
				} else {
					if (_log.isDebugEnabled())
						_log.debug(" Going for Sql login data ");
					try {
						if (_result.next()) {
							populateLastObjectName();
							status = true;
						} else {
							status = getNextChunkofUsers();

						}
					} catch (Exception e) {
						throw new RuntimeException(e);
					}
				}
			}
			// This is deliberately not an else branch. When getNextChunkofUsers finds an empty
			// page it sets _fetchNonLoginUsers and fills _roList, so the same call falls through
			// here and returns the first user without a login.
			if (_fetchNonLoginUsers) {
				status = false;
				if (!_roList.isEmpty()) {
					_next = _roList.remove(0);
					status = true;
				} else {
					if (_log.isDebugEnabled())
						_log.debug("DONE WITH USERS HAVING NO LOGIN ACCOUNT");
				}
			}
			return status;
		}

		/*
		 * get iterator for Sql Groups
		 * 
		 */
		public boolean processGroup() {
			boolean status = false;
			try {
				if (_result.next()) {
					populateLastObjectName();
					status = true;
				} else // move on to the next database
				{
					closeOpenCursors();
					if (!_dbListStack.empty()) {
						String name = _dbListStack.pop();
						if (name != null) {
							getGroupIterateSqlDatabase(name);
							if (_result.next()) {
								populateLastObjectName();
								status = true;
							}
						}
					} else {
						status = false;
					}
				}
			} catch (Exception e) {
				throw new RuntimeException(e);
			}
			return status;
		}

		/**
		 * Fetches the next page of login users; when none are left, the users
		 * without a login are collected.
		 */
		public boolean getNextChunkofUsers() {
			boolean status = false;
			if (_log.isDebugEnabled())
				_log.debug("FETCFH NEXT LOGIN USER ");
			try {
				closeOpenCursors();
				// The login query runs against master, so the connection is switched there before
				// every page.
				useDatabase("master", _connection);
				IterateSQLData();
				// Counting rows by moving to the last row and back needs a scrollable result set;
				// beforeFirst puts the cursor back so the following next() returns the first row.
				_result.last();
				int noOfRows = _result.getRow();
				_result.beforeFirst();
				// An empty page means all login users were returned, so the iterator switches to
				// users without a login.
				if (noOfRows == 0) // no more rows to fetch
				{
					status = false;
					closeOpenCursors();
					_fetchNonLoginUsers = true;
					// Emptied before refilling, so only users without a login are left in the
					// buffer for the second phase.
					_roList.clear();
					if (_objectType.equals("account")) {
					}
					getNonLoginUsers();
				} else if (_result.next()) { // first element of the current page
					populateLastObjectName();
					status = true;
				}
			} catch (Exception e) {
				if (_log.isErrorEnabled())
					_log.error("Exception in getNextChunkofUsers Method " + e);
				throw new RuntimeException(e.getMessage());
			}
			return status;
		}

		/**
		 * Runs the database role query for the given database.
		 */
		private void getGroupIterateSqlDatabase(String name)
				throws ConnectorException {
			String sqlRolesPerDB = null;
			try {
				sqlRolesPerDB = getDBRoleQuery(name);
				String id = (String) hMapDBData.get(name);
				if (_log.isDebugEnabled())
					_log.debug("Get DatabaseRole is  " + name + " query is  "
							+ sqlRolesPerDB);
				// The database name is bound first and the id from hMapDBData second.
				_statement = getStatement(conn, sqlRolesPerDB);
				_statement.setString(1, name);
				_statement.setString(2, id);
				_result = _statement.executeQuery();
			} catch (SQLException ex) {
				if (_log.isErrorEnabled())
					_log.error("Unable to get Database Role " + ex.getMessage());
				throw new ConnectorException(
						"Unable to get Database Role " + ex.getMessage());
			}
		}

		/**
		 * 
		 * NoLogin Users are the one who doesn't have a login account on server
		 * 
		 */
		public void getNonLoginUsers() throws ConnectorException {
			String nativeIdentity = null;
			String db_fetch = null;
			String id = null;
			String database_name = null;
			ResourceObject llro = null;
			String query = null;
			Object create_date = null;
			Object modify_date = null;
			try {
				// Each privileged database is made current in turn, and the query reads that
				// database's principals.
				for (Iterator<String> DBListIterator = _priviledgedDBList
						.iterator(); DBListIterator.hasNext();) {
					db_fetch = (String) DBListIterator.next();
					id = (String) hMapDBData.get(db_fetch);
					/*
					 * Once database is set, below query is run, and all users
					 * for each database fetched.
					 */
					useDatabase(db_fetch, _connection);
					StringBuilder sbr = new StringBuilder();
					sbr.append("SELECT dp.create_date, ?   AS database_id, ");
					sbr.append(
							"? AS database_name, dp.is_fixed_role, dp.modify_date, dp.name collate database_default AS ");
					sbr.append(
							"name, dp.principal_id ,@@servername AS server_name,dp.type ,dp.owning_principal_id , sp.sid ,sp.issqluser ,dp.type_desc ");
					// Keeps SQL users whose sid has no server login, plus principals with no
					// matching sysusers row.
					sbr.append(
							"from sys.database_principals dp LEFT JOIN sys.sysusers sp ON sp.sid = dp.sid  ");
					sbr.append(
							"where sp.issqluser='1' and sp.sid not in (select sp1.sid from  sys.server_principals sp1) ");
					sbr.append("or sp.sid is null ");
					query = sbr.toString();
					_statement = getStatement(_connection, query);
					_statement.setString(1, id);
					_statement.setString(2, db_fetch);
					_result = executeStatement(_statement, true);
					// query for each database
					while (_result.next()) {
						if (_result.getObject("create_date") != null) {
							AttributeDefinition createDateAttrDef = new AttributeDefinition(
									"create_date", "string");
							create_date = CollectorServices
									.coerceValue(createDateAttrDef,
											_result.getObject("create_date"));
						}
						if (_result.getObject("modify_date") != null) {
							AttributeDefinition modifyDateAttrDef = new AttributeDefinition(
									"modify_date", "string");
							modify_date = CollectorServices
									.coerceValue(modifyDateAttrDef,
											_result.getObject("modify_date"));
						}
						llro = new ResourceObject();
						database_name = _result.getString("name");
						// Identity is user and database joined by "@", e.g. user "bob" in database
						// "Sales" gives "bob@Sales", so the same user name in two databases yields
						// two objects.
						nativeIdentity = database_name + "@" + db_fetch;
						llro.setDisplayName(nativeIdentity);
						llro.setIdentity(nativeIdentity);
						llro.setAttribute("name", _result.getString("name"));
						llro.setAttribute("native_identity", nativeIdentity);
						llro.setAttribute("IIQMultiplexIdentity",
								nativeIdentity);
						llro.setAttribute("create_date", create_date);
						llro.setAttribute("database_id",
								_result.getString("database_id"));
						llro.setAttribute("database_name",
								_result.getString("database_name"));
						llro.setAttribute("modify_date", modify_date);
						llro.setAttribute("principal_id",
								_result.getString("principal_id"));
						llro.setAttribute("server_name",
								_result.getString("server_name"));
						llro.setAttribute("type",
								_result.getString("type"));
						llro.setAttribute("type_desc",
								_result.getString("type_desc"));

						if (_result.getString("is_fixed_role").equals("1")) {
							llro.setAttribute("is_fixed_role", new Boolean(true));
						} else {
							llro.setAttribute("is_fixed_role",
									new Boolean(false));
						}
						/***
						 * Get permissions for User Added Roles Added Direct
						 * Permissions
						 ***/
						if (_schema.includePermissions())
							getPerms(conn, llro); // get the granted
													// permissions
						getRoles(conn, llro); // get the roles
						getDirectPermissions(llro); // get perms directly
						_roList.add(llro);
					} // end of resultset
					closeOpenCursors();
				} // end of for loop

			} catch (ConnectorException eee) {
				if (_log.isErrorEnabled()) {
					_log.error(
							"Exception occurred  while getting NonLogin users "
									+ eee);
				}
				throw eee;
			} catch (Exception e) {
				if (_log.isErrorEnabled())
					_log.error("Exception occurred  while getting NonLogin users "
							+ e);
				throw new ConnectorException(e.getMessage());
			} finally {
				// Runs on success and failure alike, so the last statement is closed even when an
				// exception is rethrown.
				closeOpenCursors();
			}

		}

		/**
		 * 
		 * Runs the sql query for the next page of accounts on the server
		 *
		 * @throws GeneralException
		 */
		public void IterateSQLData() throws GeneralException {
			String sqlZquery = null;
			try {
				sqlZquery = getSQLLoginData();
				if (_log.isDebugEnabled())
					_log.debug("Sql query is " + sqlZquery.toString());
				_statement = getStatement(_connection, sqlZquery);
				if (_isObjectTypeAccount) {
					_statement.setString(1, finalObjectName);
				}
				// Caps each page at _pageSize rows; paging continues from finalObjectName on the
				// next call.
				_statement.setMaxRows(_pageSize);
				_result = executeStatement(_statement, true);
			} catch (Exception e) {
				throw new GeneralException(e);
			}
		}

		/**
		 * Remembers the name of the current row and builds its object.
		 * 
		 * @throws Exception
		 */
		public void populateLastObjectName() throws Exception {
			try {
				finalObjectName = _result.getString("name");
				// Names containing a single quote are escaped for SQL Server before being kept as
				// the paging key.
				if (finalObjectName != null
						&& finalObjectName.indexOf("'") != -1) {
					finalObjectName = JDBCUtil.escapeSpecialCharacter(
							finalObjectName,
							JDBCUtil.ConnectorType.MSSQLServerConnector);
				}
				_next = buildObjectInternal(getSchema(), _result, _connection);
			} catch (Exception e) {
				if (_log.isErrorEnabled()) {
					_log.error("Exception occurred in  populateLastObjectName Method  "
							+ e);
				}
				throw new RuntimeException(e.getMessage());
			}
		}

		/**
		 * hasNext does the advancing and sets _next; next only hands out that object, so calling
		 * it twice without hasNext returns the same object.
		 */
		public ResourceObject next() {
			if (_next != null) {
				return _next;
			}
			throw new NoSuchElementException();
		}

		/**
		 * Closes the open statement and result set.
		 *
		 */
		public void closeOpenCursors() {
			try {
				if (_statement != null) {
					_statement.close();
					_statement = null;
				}
				if (_result != null) {
					_result.close();
					_result = null;
				}
			} catch (Exception e) {
				if (_log.isErrorEnabled()) {
					_log.error(
							"Failure closing open cursors: " + e.getMessage(),
							e);
				}
			}
		}
	}

}
