package branobex.connector;

import connector.common.Util;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

import branobex.connector.sybase.SybaseExceptionHandlerService;
import branobex.connector.sybase.SybaseExceptionOperationTypes;
import branobex.connector.util.JDBCUtil;
import branobex.object.Filter;
import branobex.object.ResourceObject;
import branobex.object.Schema;
import branobex.tools.GeneralException;

public class SybaseDirectConnector extends JDBCConnector {

	private SybaseExceptionHandlerService _sybaseExceptionHandlerService;
	private SybaseExceptionOperationTypes _currOpType;
	public String finalObjectName;
	public List<String> _aliasesCustomList;
	private static EntityType _type;
	private static Log log = LogFactory.getLog(SybaseDirectConnector.class);
	private boolean _includeSchema;
	protected JDBCConnector.JDBCObjectIterator iterator;
	private ObjectType _currObjType;
	private Connection _connection;
	private boolean _isDatabaseGroups;
	private boolean _isDatabaseUserName;
	private boolean _isAlias;
	private static String aliasQuery;
	private static String dbUserQuery;
	public List<String> iiqCustomAttributeList;
	private boolean customMetaDataVisted;
	private Integer expireLogin;

	enum EntityType {
		UNKNOWN, LOGINUSER, DBUSER, DBGROUP, ROLE, ALIASUSER, SINGLELOGINUSER
		, SINGLEDATABASEUSER, SINGLEDBGROUP, SINGLEROLE, ALIAS, UNIONLOGINUSER
		, UNIONALIAS
	}

	enum ObjectType {
		UNKNOWN, ACCOUNT, GROUP, DATABASE_GROUP, ALIAS
	}

	@Override
	public ResourceObject getObject(String objectType, String nativeIdentity,
			Map<String, Object> options) throws SchemaNotDefinedException,
			ObjectNotFoundException, ConnectionFailedException,
			ConnectorException {
		Schema schema = this.getSchema(objectType);
		ResourceObject obj = null;
		Connection conn = null;
		String dbName = null;

		this._currOpType = SybaseExceptionOperationTypes.GET_OBJECT;
		try {
			conn = this.getConnection(schema, options);
			createPrivilegedDBList(conn);
			checkIfCustomAlaises();
			aliasQuery = getAliasQuery();
			dbUserQuery = getDBUserQuery();
			if (!customMetaDataVisted) {
				getCustomConfigParameter();
			}
			// The system login-expiry value is only queried when the schema declares expire_login.
			if (schema.getAttributeNamesHashSet().contains("expire_login")) {
				expireLogin = getSystemExpireLogin(conn);
			}
			// Any object type other than "account" or "group" is handled as a database group.
			if (objectType.equals("account")) {
				_currObjType = ObjectType.ACCOUNT;
			} else if (objectType.equals("group")) {
				_currObjType = ObjectType.GROUP;
			} else {
				_currObjType = ObjectType.DATABASE_GROUP;
			}
			if (_currObjType.equals(ObjectType.ACCOUNT)) {
				populateStatusTypes();
				obj = getSingleLoginUser(nativeIdentity, conn, schema);
			} else if (_currObjType.equals(ObjectType.GROUP)) {
				obj = getSingleServerRole(nativeIdentity, conn, schema);
			} else if (_currObjType.equals(ObjectType.DATABASE_GROUP)) {
				// The database name is filled into databaseName, the group name is returned.
				StringBuffer databaseName = new StringBuffer();
				dbName = getManagedSystemName(nativeIdentity, databaseName, ObjectType.DATABASE_GROUP);
				// Only a DBGROUP entity type is accepted for a database-group lookup; anything
				// else ends the call with ConnectorException.
				if (!_type.equals(EntityType.DBGROUP)) {
					throw new ConnectorException(" Database Group " + nativeIdentity + " is not valid database group.");
				}
				// With an empty database name no lookup is made and getObject returns null.
				if (!databaseName.toString().isEmpty()) {
					obj = getSingleDatabaseGroup(dbName, conn, databaseName, schema);
				}
			}
		} catch (ConnectorException e) {
			if (terminateAggregationBasedOnErrorCodes(e)) {
				_sybaseExceptionHandlerService.handleDBException(e, null, _currOpType);
			}
			if (log.isErrorEnabled()) {
				log.error(e.getMessage(), e);
			}
			throw e;
		} catch (GeneralException e) {
			if (log.isErrorEnabled()) {
				log.error(e.getMessage(), e);
			}
			throw new ConnectorException(e);
		} finally {
			// The connection is closed on success and failure alike, because a single lookup
			// returns no open cursor.
			closeConnection(conn);
			conn = null;
		}
		return obj;
	}

	/**
	 * Switches the connection to the given database before the lookup, so the single-group query
	 * runs in that database. Statement and result set are closed in finally; the connection is
	 * left open for the caller.
	 */
	private ResourceObject getSingleDatabaseGroup(String dbName, Connection conn, StringBuffer dbGroupNameObj,
			Schema schema) throws ConnectorException, ObjectNotFoundException {
		PreparedStatement stmt = null;
		String sqlGroup = null;
		ResultSet rs = null;
		ResourceObject object = null;
		try {
			useDatabase(dbGroupNameObj.toString(), conn);
			sqlGroup = getEntitySQL(EntityType.SINGLEDBGROUP);
			if (log.isDebugEnabled()) {
				log.debug("getSingleDatabaseGroup query is  " + sqlGroup);
			}
			stmt = getStatement(conn, sqlGroup);
			stmt.setString(1, dbName);
			rs = executeStatement(stmt, true);
			if (rs.next()) {
				object = new ResourceObject();
				buildObject(schema, rs, conn, dbGroupNameObj, object);
			} else {
				throw new ObjectNotFoundException(
						"Database Group " + dbName + " not found on server.");
			}
		} catch (Exception sqlEx) {
			throw new ConnectorException(sqlEx);
		} finally {
			JDBCUtil.closeStatement(stmt);
			JDBCUtil.closeResult(rs);
		}
		return object;
	}

	private ResourceObject getSingleLoginUser(String name, Connection conn, Schema schema)
			throws ConnectorException, ObjectNotFoundException {
		PreparedStatement stmt = null;
		String sqlUser = null;
		ResultSet rs = null;
		ResourceObject object = null;
		try {
			sqlUser = getEntitySQL(EntityType.SINGLELOGINUSER);
			if (log.isDebugEnabled()) {
				log.debug("getSingleLoginUser query is  " + sqlUser);
			}
			stmt = getStatement(conn, sqlUser);
			stmt.setString(1, name);
			rs = executeStatement(stmt, true);
			if (rs.next()) {
				if (schema.getAttributeDefinition("database_groups") != null) {
					_isDatabaseGroups = true;
				}
				if (schema.getAttributeDefinition("db_user_name_detail") != null) {
					_isDatabaseUserName = true;
				}
				if (schema.getAttributeDefinition("aliases") != null) {
					_isAlias = true;
				}
				// These flags are only set to true, and only when the login row exists, so later
				// calls on this instance keep them.
				object = buildObjectInternal(schema, rs, conn, null);
			} else {
				throw new ObjectNotFoundException("User " + name + " not found on server");
			}
		} catch (ObjectNotFoundException nfe) {
			throw nfe;
		} catch (Exception sqlEx) {
			throw new ConnectorException(sqlEx);
		} finally {
			JDBCUtil.closeStatement(stmt);
			JDBCUtil.closeResult(rs);
		}
		return object;
	}
	public void getCustomConfigParameter() throws ConnectorException {
		// Set first, so the parse runs once per instance even when it throws below.
		customMetaDataVisted = true;
		Object tempAttrList = null;
		Map _attrMap = null;
		_attrMap = getAttributes();
		// With no attributes at all, iiqCustomAttributeList keeps whatever it held before.
		if (!Util.isEmpty(_attrMap)) {
			tempAttrList = _attrMap.get("customAttribute");
			if (tempAttrList != null) {
				// customAttribute must be a List; a single string or any other type is rejected
				// rather than converted.
				if (!(tempAttrList instanceof java.util.List)) {
					if (log.isDebugEnabled()) {
						log.debug("customAttribute defined is not instance of List .Please change it accordingly");
					}
					throw new ConnectorException("customAttribute defined is not instance of List. Please change it accordingly.");
				} else {
					iiqCustomAttributeList = (java.util.List) tempAttrList;
				}
				if (Util.isEmpty(iiqCustomAttributeList)) {
					if (log.isDebugEnabled()) {
						log.debug("No custom attribute is defined in config parameter");
					}
				} else {
					if (log.isDebugEnabled()) {
						log.debug("custom attr " + iiqCustomAttributeList);
					}
				}
			} else {
				if (log.isDebugEnabled()) {
					log.debug("attribute customAttribute not defined or the value is null.");
				}
				// A missing or null customAttribute clears any list read earlier.
				iiqCustomAttributeList = null;
			}
		}
	}

	private ResourceObject getSingleServerRole(String roleName, Connection conn, Schema schema)
			throws ConnectorException, ObjectNotFoundException {
		PreparedStatement stmt = null;
		String sqlRole = null;
		ResultSet rs = null;
		ResourceObject object = null;
		try {
			sqlRole = getEntitySQL(EntityType.SINGLEROLE);
			if (log.isDebugEnabled()) {
				log.debug("getSingleServerRole query is  " + sqlRole);
			}
			stmt = getStatement(conn, sqlRole);
			stmt.setString(1, roleName);

			rs = executeStatement(stmt, true);
			if (rs.next()) {
				object = buildObjectInternal(schema, rs, conn, null);
			} else {
				throw new ObjectNotFoundException("Login Role " + roleName + " not found on server");
			}
		} catch (ObjectNotFoundException nfe) {
			throw nfe;
		} catch (Exception sqlEx) {
			throw new ConnectorException(sqlEx);
		} finally {
			JDBCUtil.closeStatement(stmt);
			JDBCUtil.closeResult(rs);
		}
		return object;
	}

	@SuppressWarnings("resource")
	@Override
	public branobex.connector.JDBCConnector.JDBCObjectIterator iterateObjects(String objectType,
			Filter filter, Map<String, Object> options) throws ConnectorException {
		Schema schema = getSchema(objectType);
		_connection = null;
		PreparedStatement stmt = null;
		ResultSet rs = null;
		String sqlGroup = null;
		// Tracks failure so finally closes resources only on error. On success the statement,
		// result set and connection stay open and pass to the returned iterator.
		boolean error = false;
		initObjectType(schema);

		this._currOpType = SybaseExceptionOperationTypes.ITERATE;
		try {
			populateStatusTypes();
			_connection = getConnection(schema, options);
			int chunksToFetchAtOneStatementExec = getIntAttribute("chunkToFetch");
			createPrivilegedDBList(_connection);
			// Bound as the name parameter for the whole-list query.
			finalObjectName = "%";
			checkIfCustomAlaises();
			if (schema.includePermissions()) {
				_includeSchema = true;
			}
			// Permission data is not read; includePermissions only produces this debug message.
			if (_includeSchema && log.isDebugEnabled()) {
				log.debug("Direct Permission is no longer supported");
			}
			if (schema.getAttributeDefinition("database_groups") != null) {
				_isDatabaseGroups = true;
			}
			if (schema.getAttributeDefinition("db_user_name_detail") != null) {
				_isDatabaseUserName = true;
			}
			if (schema.getAttributeDefinition("aliases") != null) {
				_isAlias = true;
			}
			if (!customMetaDataVisted) {
				getCustomConfigParameter();
			}
			// Unlike getObject, iteration uses the plain DBUSER entity SQL for the database-user
			// query.
			dbUserQuery = getEntitySQL(EntityType.DBUSER);
			aliasQuery = getAliasQuery();
			sqlGroup = getSQLLoginData();
			if (log.isDebugEnabled()) {
				log.debug("iterateObjects Sql query is " + sqlGroup.toString());
			}
			stmt = getStatement(_connection, sqlGroup);
			int i = 1;
			// Database-group queries get no name parameter bound.
			if (!_currObjType.equals(ObjectType.DATABASE_GROUP)) {
				stmt.setString(i, finalObjectName);
			}
			if (schema.getAttributeNamesHashSet().contains("expire_login")) {
				expireLogin = getSystemExpireLogin(_connection);
			}
			// Caps rows per execution to the chunkToFetch setting; under JDBC a value of 0 means
			// no limit.
			stmt.setMaxRows(chunksToFetchAtOneStatementExec);
			rs = executeStatement(stmt, true);
			iterator = new SybaseObjectIterator(schema, stmt, rs, _connection, options, filter, objectType);
		}
		catch (SQLException sqlEx) {
			error = true;
			if (terminateAggregationBasedOnErrorCodes(sqlEx)) {
				_sybaseExceptionHandlerService.handleDBException(sqlEx, null, _currOpType);
			}
			if (log.isErrorEnabled()) {
				log.error(sqlEx.getMessage(), sqlEx);
			}
			throw new ConnectorException(sqlEx);
		} catch (Exception e) {
			error = true;
			if (terminateAggregationBasedOnErrorCodes(e)) {
				_sybaseExceptionHandlerService.handleDBException(e, null, _currOpType);
			}
			if (log.isErrorEnabled()) {
				log.error(e.getMessage(), e);
			}
			throw new ConnectorException(e);
		} finally {
			if (error) {
				closeResult(rs);
				closeStatement(stmt);
				closeConnection(_connection);
				_connection = null;
				rs = null;
				stmt = null;
			}
		}
		return iterator;
	}

	/**
	 * Splits on the exact separator " , " with spaces, so "a , b" gives two aliases but "a,b"
	 * gives one. An empty setting leaves any earlier list in place.
	 */
	private void checkIfCustomAlaises() {
		String aggregateCustomAliases = getStringAttribute("aggregateCustomAlias");
		if (!Util.isEmpty(aggregateCustomAliases)) {
			_aliasesCustomList = new ArrayList<String>(Arrays.asList(aggregateCustomAliases.split(" , ")));
		}
	}

	/**
	 * Maps the schema's object type onto _currObjType with the same rule as getObject: anything
	 * but "account" or "group" is a database group. A null schema throws.
	 */
	private void initObjectType(Schema objType) throws ConnectorException {
		if (objType != null) {
			if (objType.getObjectType().equals("account")) {
				_currObjType = ObjectType.ACCOUNT;
			} else if (objType.getObjectType().equals("group")) {
				_currObjType = ObjectType.GROUP;
			} else {
				_currObjType = ObjectType.DATABASE_GROUP;
			}
		} else {
			throw new ConnectorException("Invalid objectType " + objType);
		}
	}

}
