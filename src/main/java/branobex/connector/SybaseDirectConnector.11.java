package branobex.connector;

import connector.common.Util;

import java.sql.CallableStatement;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import branobex.connector.util.JDBCUtil;
import branobex.object.ResourceObject;
import branobex.object.Schema;

/**
 * Reads logins, server roles, database users, groups and aliases from the master tables and from
 * each database in _dblist.
 */
public class SybaseDirectConnector extends JDBCConnector {

	/** attribute for list of aliases */
	public List<String> _aliasesCustomList;

	/** Logging */
	private static Log log = null;
	static {
		log = LogFactory.getLog(SybaseDirectConnector.class);
	}

	/** Iterator **/
	protected JDBCObjectIterator iterator;

	/** list of databases to get roles */
	protected ArrayList<String> _dblist;

	/**
	 * Enumeration for definition of <code> EntitySQL </code>
	 */
	enum EntityType {
		/**
		 * The UNION entries name SQL templates that hold the <db-name-tab> and <db-name>
		 * placeholders replaced per database.
		 */
		UNKNOWN, LOGINUSER, DBUSER, DBGROUP, ROLE, ALIASUSER, SINGLELOGINUSER, SINGLEDATABASEUSER, SINGLEDBGROUP, SINGLEROLE, ALIAS, UNIONLOGINUSER, UNIONALIAS;
	}

	/**
	 * represents user related object types
	 */
	enum ObjectType {
		UNKNOWN, ACCOUNT, GROUP, DATABASE_GROUP, ALIAS;
	}

	/**
	 * Current object type (Either Account or Eitlement)
	 */
	private ObjectType _currObjType;

	/** Group DB Name */
	private String _grpDBName;

	private static String aliasQuery;

	private static String dbUserQuery;

	/**
	 * Gets all the Roles of Sybase Direct The role names added into a
	 * ArrayList(rolesNameList) which is bypass to conn.setAttributes method
	 * 
	 * @params - loginName (login name of user)
	 * @params - Object to conn.setAttributes method
	 **/
	private void getRoles(String loginName, ResourceObject conn, Connection connection)
			throws ConnectorException {
		PreparedStatement prepareStatement = null;
		ResultSet roleResult = null;
		List<String> rolesNameList = new ArrayList<String>();
		StringBuilder sb = new StringBuilder();

		try {
			sb
					.append("select l.name as username, r.name as rolename, lr.status from master.dbo.syslogins l, ");
			sb
					.append(" master.dbo.sysloginroles lr, master.dbo.syssrvroles r where l.suid = lr.suid and lr.srid = r.srid and  l.name =?");

			prepareStatement = getStatement(connection, sb.toString());
			prepareStatement.setString(1, loginName);
			roleResult = executeStatement(prepareStatement, true);

			while (roleResult.next()) {
				rolesNameList.add(roleResult.getString("rolename"));
			}
			// The "roles" attribute is set only when at least one role exists, so it is absent
			// rather than empty otherwise.
			if (!rolesNameList.isEmpty()) {
				conn.setAttribute("roles", rolesNameList);

				if (log.isDebugEnabled()) {
					log.debug("Roles found  " + rolesNameList + " for user "
							+ loginName);
				}
			} else {
				if (log.isDebugEnabled())
					log.debug("No roles found for  " + loginName);
			}
		} catch (Exception ex) {
			throw new ConnectorException("Unable to get getRoles", ex);
		} finally {
			JDBCUtil.closeStatement(prepareStatement);
			JDBCUtil.closeResult(roleResult);
		}
	}

	/**
	 * Gets all the server roles of the given login, using a new connection
	 * 
	 * @params loginName (login name of user)
	 * @return Roles list
	 **/
	private ArrayList getRoles(String loginName)
			throws ConnectorException {
		PreparedStatement prepareStatement = null;
		ResultSet roleResult = null;
		Connection con = null;
		List<String> rolesNameList = new ArrayList<String>();
		StringBuilder sb = new StringBuilder();
		sb
				.append("select l.name as username, r.name as rolename, lr.status from master.dbo.syslogins l,");
		sb
				.append(" master.dbo.sysloginroles lr, master.dbo.syssrvroles r where l.suid = lr.suid and lr.srid = r.srid and  l.name =?");
		String query = sb.toString();
		if (log.isDebugEnabled())
			log.debug("getRoles query " + query);
		try {
			Schema schema = this.getSchema("account");
			// Opens its own connection from the account schema instead of taking one from the
			// caller.
			con = getConnection(schema, null);

			prepareStatement = getStatement(con, query);
			prepareStatement.setString(1, loginName);
			roleResult = executeStatement(prepareStatement, true);

			while (roleResult.next()) {
				rolesNameList.add(roleResult.getString("rolename"));
			}
		} catch (Exception ex) {
			throw new ConnectorException("Unable to get getRoles", ex);
		}
		JDBCUtil.closeStatement(prepareStatement);
		JDBCUtil.closeResult(roleResult);
		JDBCUtil.closeConnection(con);
		return (ArrayList) rolesNameList;
	}

	/**
	 * Return the native Id of the object (User/Role)
	 * 
	 * @param Schema
	 * @param ResultSet
	 * @return identity
	 */
	private String getId(Schema schema, ResultSet result)
			throws ConnectorException {
		String id;
		String idAttr = schema.getIdentityAttribute();
		id = this.getAttribute(idAttr, result);
		// getAttribute yields null for a null attribute name or a missing group name, and a
		// missing identity is an error here.
		if (id == null) {
			throw new ConnectorException("Identity attribute [" + idAttr + "]"
					+ " was not found.");
		}
		return id;
	}

	/** Returns the value of the given Account/Roles attribute */
	private String getAttribute(String attrName, ResultSet result)
			throws ConnectorException {
		String val = null;
		if (attrName != null) {
			// native_identity is not a column. It maps to "name", or for database groups to the
			// group database plus Group_name.
			if (attrName.equals("native_identity")) {
				try {
					// _currObjType must be set before this is called.
					if (this._currObjType.equals(ObjectType.DATABASE_GROUP)) {
						String grpName = getManagedEntityName(this._grpDBName,
								result.getString("Group_name"));
						if (Util.isNotNullOrEmpty(grpName)) {
							val = grpName;
						}
					} else {
						val = result.getString("name");
					}
				} catch (SQLException e) {
					throw new ConnectorException(
							"Unable to get native_identity" + attrName, e);
				}
			} else {
				try {
					val = result.getString(attrName);
				} catch (SQLException e) {
					throw new ConnectorException(
							"Unable to get display attrbute [ " + attrName
									+ " ] from result set", e);
				}
			}

		}
		return val;
	}

	/** Get SQL based on object type to fetch the values */
	private String getSQLLoginData() throws ConnectorException {
		String val = null;
		// Any type other than ACCOUNT or GROUP, including UNKNOWN and ALIAS, falls through to the
		// database group SQL.
		if (_currObjType.equals(ObjectType.ACCOUNT)) {
			val = getEntitySQL(EntityType.LOGINUSER);
		} else if (_currObjType.equals(ObjectType.GROUP)) {
			val = getEntitySQL(EntityType.ROLE);
		} else {
			val = getEntitySQL(EntityType.DBGROUP);
		}
		return val;
	}

	/****
	 * Returns the database user of the given login in a single database
	 ***/
	public String getSingleDatabaseDBUsersForLoginUser(String loginName,
			String db, Connection connection) throws Exception {
		PreparedStatement prepareStatement = null;
		ResultSet rs = null;
		String dbuser = null, query = null;
		try {
			query = getDBUserQuery();
			// The query has to run inside db, so the connection is switched to it first.
			this.useDatabase(db, connection);
			if (log.isDebugEnabled())
				log.debug("getDBUsersForLoginUser db is  " + db + " query is  "
						+ query);
			prepareStatement = getStatement(connection, query);
			prepareStatement.setString(1, loginName);
			rs = this.executeStatement(prepareStatement, true);
			// Only the username from the last row is kept, and the result is null when there is no
			// row.
			while (rs.next()) {
				rs.getString("groupname");
				dbuser = rs.getString("username");
			}
		} catch (SQLException e) {
			throw new ConnectorException("Unable to get Login", e);
		} finally {
			JDBCUtil.closeStatement(prepareStatement);
			JDBCUtil.closeResult(rs);
		}
		return dbuser;
	}

	public int getDatabaseCount(Connection conn) throws ConnectorException {

		CallableStatement cstmt = null;
		ResultSet result = null;
		StringBuilder sql = new StringBuilder();
		int openDatabases = 0, totalRequiredTabs = 0;
		int noOfActiveTabs = 0, noOfFreeTabs = 0, noOfDatabases = 0, totalEntryNeeded = 0, versionTables = 0;
		String noOfVersionTabs = this.getStringAttribute("versionTables");
		noOfDatabases = this._dblist.size();
		try {
			sql.append("sp_monitorconfig 'open'");
			cstmt = conn.prepareCall(sql.toString());
			result = cstmt.executeQuery();
			// Only the "number of open databases" row is used, matched after trimming and ignoring
			// case. If that row is absent, openDatabases stays 0.
			while (result.next()) {
				String OptionName = "";
				if (Util.isNotNullOrEmpty(result.getString("option_name"))) {
					OptionName = result.getString("option_name").toString()
							.trim();
				}
				if ((OptionName.equalsIgnoreCase(("number of open databases")))
						&& Util.isNotNullOrEmpty(result
								.getString("config_value"))) {
					openDatabases = Integer.parseInt(result
							.getString("config_value").toString().trim());
				}
			}
			sql = new StringBuilder();
			sql.append("sp_monitorconfig 'aux scan descriptors'");
			cstmt = conn.prepareCall(sql.toString());
			result = cstmt.executeQuery();
			// If several rows come back, the last one wins.
			while (result.next()) {
				noOfFreeTabs = result.getString("Num_free") == null ? 0 : Integer
						.parseInt(result.getString("Num_free"));
				noOfActiveTabs = result.getString("Num_active") == null ? 0
						: Integer.parseInt(result.getString("Num_active"));
				totalRequiredTabs = noOfFreeTabs + noOfActiveTabs;
			}
			versionTables = Util.isAnyNullOrEmpty(noOfVersionTabs) ? 100
					: Integer.parseInt(noOfVersionTabs);
			// One query never spans more databases than the server allows open at once.
			noOfDatabases = noOfDatabases < openDatabases ? noOfDatabases
					: openDatabases;
			// Each database in a union chunk is budgeted three scan descriptors, with ten held
			// back. If the server's free plus active descriptors can't cover every database, the
			// chunk shrinks to fit. For example, 12 databases and 40 descriptors give 3*12+10=46,
			// which exceeds 40, so the chunk is (40-10)/3 = 10.
			totalEntryNeeded = totalRequiredTabs < 3 * noOfDatabases + 10 ? (totalRequiredTabs - 10) / 3
					: noOfDatabases;
			// The chunk size is also capped by the versionTables attribute, which defaults to 100
			// when unset.
			totalEntryNeeded = totalEntryNeeded <= versionTables ? totalEntryNeeded
					: versionTables;

		} catch (SQLException e) {
			throw new ConnectorException(e);
		}
		return totalEntryNeeded;

	}

	/** Gets all the DataBase Users and roles of a given Login name */
	public void getDBUsersForLoginUser(String loginName, Connection connection,
			Schema schema, ArrayList<String> dbusersList, ArrayList<String> dbgroupList,
			ArrayList<String> aliasList) throws ConnectorException {
		PreparedStatement prepareStatement = null;
		ResultSet rs = null;
		String groupname = null, dbuser = null, dbname = "", resultDbName = "";
		StringBuffer query = null, aliasBuffer = null;
		boolean extraLoop = false;
		int noOfDatabase = _dblist.size();
		int startIndex = 0, loopVariableEnd = 0, range = 0;
		try {
			// With minimum permissions, each database is selected and queried on its own, and only
			// its first row is read.
			if (this.getBooleanAttribute("isMinimumPermissionUser")) {
				for (String dbName : _dblist) {
					this.useDatabase(dbName, connection);
					prepareStatement = getStatement(connection,
							getEntitySQL(EntityType.DBUSER));
					prepareStatement.setString(1, loginName);
					rs = this.executeStatement(prepareStatement, true);
					if (rs.next()) {
						groupname = rs.getString("groupname");
						dbuser = rs.getString("username");

						String dbuserName = getManagedEntityName(dbName, dbuser);

						if (Util.isNotNullOrEmpty(dbuserName))
							dbusersList.add(dbuserName);

						String groupName = getManagedEntityName(dbName,
								groupname);
						if (Util.isNotNullOrEmpty(groupName))
							dbgroupList.add(groupName);
					} else {
						// A login with no user in this database is looked up as an alias there
						// instead, with a single bound parameter.
						getAliases(loginName, connection,
								SybaseDirectConnector.aliasQuery, dbName,
								aliasList, 1);
					}
					// The statement is closed on every pass because the next database prepares a
					// new one.
					JDBCUtil.closeStatement(prepareStatement);
					JDBCUtil.closeResult(rs);
				}
			} else {
				// query the databases in chunks, one union query per chunk
				int dbmsVersion = getDatabaseCount(connection);
				// Ceiling division: 25 databases in chunks of 10 give 3 queries, with the last one
				// covering 5.
				int quotient = noOfDatabase / dbmsVersion;
				int reminder = noOfDatabase % dbmsVersion;
				if (reminder != 0) {
					quotient += 1;
					extraLoop = true;
				}
				for (int i = 1; i <= quotient; i++) {
					query = new StringBuffer("");
					aliasBuffer = new StringBuffer("");
					range = dbmsVersion;
					if (i == quotient && extraLoop) {
						// The final partial chunk ends at (i-1)*chunk+remainder, for example
						// 2*10+5=25.
						loopVariableEnd = (i - 1) * dbmsVersion + reminder;
						if (reminder != 0) {
							range = reminder;
						}
					} else {
						loopVariableEnd = i * dbmsVersion;
					}
					// startIndex is never reset, so each chunk resumes where the previous one
					// stopped in _dblist.
					for (int j = startIndex; j < loopVariableEnd; j++) {
						dbname = _dblist.get(j);
						if (query.length() == 0)
							query.append(getEntitySQL(EntityType.UNIONLOGINUSER)
									.replace("<db-name-tab>", dbname).replace(
											"<db-name>", "'" + dbname + "'"));
						else
							query
									.append(
											" union ")
									.append(
											getEntitySQL(
													EntityType.UNIONLOGINUSER)
													.replace("<db-name-tab>",
															dbname)
													.replace("<db-name>",
															"'" + dbname + "'"));

						if (aliasBuffer.length() == 0)
							aliasBuffer.append(getEntitySQL(
									EntityType.UNIONALIAS).replace(
									"<db-name-tab>", dbname).replace(
									"<db-name>", "'" + dbname + "'"));
						else
							aliasBuffer.append(
									" union ").append(
									getEntitySQL(EntityType.UNIONALIAS)
											.replace("<db-name-tab>", dbname)
											.replace("<db-name>",
													"'" + dbname + "'"));
						startIndex++;
					}
					prepareStatement = getStatement(connection, query
							.toString());
					// The union query carries one placeholder per database, so the login name is
					// bound once for each database in this chunk.
					for (int k = 1; k <= range; k++) {
						prepareStatement.setString(k, loginName);
					}

					rs = this.executeStatement(prepareStatement, true);
					while (rs.next()) {
						groupname = rs.getString("groupname");
						dbuser = rs.getString("username");
						resultDbName = rs.getString("dbname");

						String dbuserName = getManagedEntityName(resultDbName, dbuser);

						if (Util.isNotNullOrEmpty(dbuserName))
							dbusersList.add(dbuserName);

						String groupName = getManagedEntityName(resultDbName,
								groupname);
						if (Util.isNotNullOrEmpty(groupName))
							dbgroupList.add(groupName);

					}
					// Aliases receive the dbname of the last row read. That value carries over
					// from earlier chunks and is empty until some row has been read.
					this.getAliases(loginName, connection, aliasBuffer
							.toString(), resultDbName, aliasList, range);
					JDBCUtil.closeStatement(prepareStatement);
					JDBCUtil.closeResult(rs);
				}
			}
		} catch (SQLException sql) {
			if (log.isErrorEnabled()) {
				log.error("Unable to get Login", sql);
			}
			throw new ConnectorException("Unable to get Login", sql);
		} finally {
			JDBCUtil.closeStatement(prepareStatement);
			JDBCUtil.closeResult(rs);
		}
	}

	private String getAliasQuery() {
		String query = null;
		// Without a custom alias list, only aliases to sa are reported. With one, every alias of
		// the login is returned.
		if (Util.isEmpty(_aliasesCustomList)) {
			query = "select suser_name(suid) Uname, suser_name(altsuid) AliasTo from sysalternates where "
					+ "suid=(select suid from master..syslogins where name = ?) and suser_name(altsuid) = 'sa'";
		} else {
			query = "select suser_name(suid) Uname, suser_name(altsuid) AliasTo from sysalternates where "
					+ "suid=(select suid from master..syslogins where name=?)";
		}
		if (log.isDebugEnabled()) {
			log.debug("getAliases query=>" + query);
		}
		return query;
	}

	private String getManagedEntityName(String dbName, String entityName) {
		// Builds "db.entity", so "sales" and "bob" give "sales.bob". The result is null when
		// either part is null or empty, and callers use that to skip the entry.
		String entityIdentityAttribute = null;
		if (!Util.isNullOrEmpty(dbName) && !Util.isNullOrEmpty(entityName)) {
			entityIdentityAttribute = dbName + "." + entityName;
		}
		return entityIdentityAttribute;
	}

}
