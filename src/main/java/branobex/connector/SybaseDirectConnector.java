package branobex.connector;
import connector.common.Util;
import java.sql.Connection;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Stack;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import branobex.connector.sybase.SybaseExceptionHandlerService;
import branobex.connector.sybase.SybaseExceptionOperationTypes;
import branobex.object.Application;
import branobex.tools.GeneralException;
import branobex.tools.Message;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.Map;
import branobex.connector.util.JDBCUtil;
import branobex.object.Filter;
import branobex.object.ResourceObject;
import branobex.object.Schema;
import java.sql.CallableStatement;
import java.util.HashSet;
import org.apache.commons.collections.MultiMap;
import branobex.object.ProvisioningPlan;
import branobex.object.ProvisioningResult;
import java.util.Iterator;
import java.util.ListIterator;
import org.apache.commons.collections.map.MultiValueMap;
import java.sql.SQLWarning;
import java.util.Properties;
import java.util.Collections;
import branobex.object.AttributeDefinition;
import org.apache.commons.lang.exception.ExceptionUtils;
import branobex.object.Attributes;
import java.util.NoSuchElementException;


/**
 * Direct Sybase Connector
 */
public class SybaseDirectConnector extends JDBCConnector  {

	// Create single instance of Custom Exception Handler Service
	private SybaseExceptionHandlerService _sybaseExceptionHandlerService;

	/**
	 * Operation tag handed to the exception handler with each handled error. testConfiguration,
	 * getObject and iterateObjects set it before their work, so an error handled later in
	 * buildObject is tagged with the read that caused it.
	 */
	private SybaseExceptionOperationTypes _currOpType =  SybaseExceptionOperationTypes.UNKNOWN;

	/**
	 * Starting point of the next page of logins or roles. iterateObjects sets it to "%" and binds
	 * it into the "name > ?" clause, and the iterator overwrites it with the name of each row it
	 * reads, so the next query continues after the last row delivered.
	 */
	public String finalObjectName = null;
	/**
	 * Alias names split from the aggregateCustomAlias attribute by checkIfCustomAlaises. When it
	 * holds entries, getAliasQuery stops limiting alternates to 'sa', and getAliases keeps rows
	 * according to this list, or keeps every row when the list is just "*".
	 */
	public List<String> _aliasesCustomList = null;

	/**
	 * Kinds of entity that a SQL text or a name stands for. getEntitySQL picks its query by this
	 * value, and checkUserType and getManagedSystemName store their classification of a native
	 * identity in _type as one of these.
	 */
	enum EntityType {
		UNKNOWN, LOGINUSER, DBUSER, DBGROUP, ROLE, ALIASUSER, SINGLELOGINUSER, SINGLEDATABASEUSER, SINGLEDBGROUP, SINGLEROLE, ALIAS, UNIONLOGINUSER, UNIONALIAS;
	}

	/**
	 * Object class of the current read or of a name being parsed. _currObjType keeps it during
	 * reads, and getManagedSystemName passes it to checkUserType to decide what a "database.name"
	 * identity means.
	 */
	enum ObjectType {
        UNKNOWN, 
        ACCOUNT, 
        GROUP, 
        DATABASE_GROUP, 
        ALIAS;
    }

	/**
	 * Held per connector instance, so each instance keeps its own value.
	 */
	private EntityType _type = EntityType.UNKNOWN;

    // Logging
    private boolean bLogEnabled = false;
    /**
     * Shared by all instances; the static block near the end of the class assigns the same logger
     * again.
     */
    private static Log log = LogFactory.getLog(SybaseDirectConnector.class);
    
    // Connection
    private boolean _includeSchema = false;
    /**
     * Turns a result row into the base attribute map in buildObject, given the schema and the
     * custom attribute names in iiqCustomAttributeList.
     */
    private final  SybaseServerAttributeBuilder attributeBuilder;
    /**
     * Names from the includeDatabases attribute, reloaded by initializeIncludedExcludeLists. When
     * it is empty, isIncludedDatabase accepts every database that is not excluded.
     */
    private List<String> includedDatabases;
	/**
	 * Names from the excludeDatabases attribute. checkDBValidity also removes these from _dblist,
	 * after any included names have been added.
	 */
	private List<String> excludedDatabases;
	/**
	 * The iterator last built by iterateObjects and returned to its caller.
	 */
	protected JDBCConnector.JDBCObjectIterator iterator = null;

    // Database
	protected ArrayList<String> _dblist;
	/**
	 * Databases the connecting user cannot enter. checkDatabaseAccess creates it empty, and
	 * useDatabase adds a name whenever the server answers that the user is not valid in that
	 * database.
	 */
	private ArrayList<String> _excludedDB;
	/**
	 * Working copy of _dblist during checkDatabaseAccess. useDatabase removes each database it
	 * moves to _excludedDB, and what is left becomes the new _dblist.
	 */
	private ArrayList<String> _includeDB;

	/**
	 * Object class of the read in progress, set by getObject and initObjectType. buildObject,
	 * getAttribute, getSQLLoginData and the iterator all branch on it.
	 */
	private ObjectType _currObjType =  ObjectType.UNKNOWN;
	/**
	 * Connection opened by iterateObjects. On success it belongs to the returned iterator, which
	 * closes it in close; iterateObjects closes it itself only when setting up the iteration
	 * fails.
	 */
	private Connection _connection = null;
    /**
     * Database whose groups the iterator is reading. getAttribute and buildObject put it in front
     * of each group name when no database buffer is given.
     */
    private String _grpDBName = null;

    /**
     * Column aliases of the SINGLEDBGROUP query. The iterator and buildObject read the group name
     * back through the Group_name column.
     */
    private static final String SYBASE_GROUP_NAME = "Group_name";
    private static final String SYBASE_GROUP_ID = "Group_id";
    /**
     * Map from database to DB user name, built by compileDBUserList at the start of each
     * createDBUserwithList call.
     */
    public HashMap<String, String> listOfHashMap;

    // password Expiry constants
    private static final String EXPIRE_LOGIN = "expire_login";
    /**
     * Keys of the map returned by getDisplayLoginDetails, also used as attribute names on account
     * objects.
     */
    private static final String PASSWORD_EXPIRATION_INTERVAL = "password_expiration_interval";
    private static final String STATUS = "status";
    private static final String PASSWORD_EXPIRED = "password_expired";
    /**
     * Databases still to be read during group iteration. The iterator constructor resets it to
     * null, processDatabaseGroup fills it on the first hasNext, and one database is popped each
     * time a result runs out.
     */
    private Stack<String> _dbListStack = null;
	/**
	 * Set by setUserAttributes when a db_user_name_detail request appears. createLoginUser and
	 * modifyLoginUser then call handleRolesAndDBUserList instead of handleDbUserGroup. No line in
	 * the class sets it back to false.
	 */
	private boolean _isDbUserNameDetail_active = false;

    /**
     * The text that both getRoles methods also build inline: one row per server role granted to
     * the login, joining syslogins, sysloginroles and syssrvroles in master.
     */
    private static final String getUserRoleQuery = "select l.name as username, r.name as rolename, lr.status from master.dbo.syslogins l,  master.dbo.sysloginroles lr, master.dbo.syssrvroles r where l.suid = lr.suid and lr.srid = r.srid and  l.name =?";

    /**
     * Attribute names read through getIntAttribute and getStringAttribute. chunkToFetch caps the
     * rows of each login or role query.
     */
    public static final String CHUNK_SIZE_TO_FETCH ="chunkToFetch";
    /**
     * When this attribute is "true", deleteLoginUser drops the login's aliases and DB users in
     * every listed database before it drops the login.
     */
    public static final String DELETE_LOGIN_BY_DEFAULT ="DeleteLoginBYdefault";
    public static final String TYPE = "Sybase";

    /**
     * Status texts keyed by code, rebuilt by populateStatusTypes.
     */
    public HashMap<Integer, String> mapSybaseStatusType; //output for locked type
    /**
     * Lock reason texts keyed by code, rebuilt by populateStatusTypes. getLoginUserStatus reads
     * it, so it has to be filled before any account object is built.
     */
    public HashMap<Integer, String> mapSybaseLockType;

    // Create Role Constants
    private static final String NATIVE_IDENTITY = "native_identity";
    private static final String NAME = "name";
    private static final String PASSWORD = "password";
    private static final String CURRENTPASSWORD = "currentPassword";
    private static final String PREEXPIRE = "preExpire";
    private static final String FULLNAME = "full_name";
    private static final String DB_USER_NAME = "db_user_name_detail";
    /**
     * Separator between the database part and the entity part of native identities, as in
     * "sales.jdoe".
     */
    private static final String DELIMITER = ".";
    private static final String DEFAULT_DATABASE = "default_database";
    private static final String DEFAULT_LANGUAGE = "default_language";
    private static final String ROLES = "roles";
    private static final String GROUP_NAME = "groupname";
    private static final String DATABASE_GROUP = "database_groups";
    private static final String ALIASES = "aliases";
    /**
     * Name of the attribute that checkIfCustomAlaises reads.
     */
    private static final String ARG_AGGREGATE_CUSTOM_ALIASES = "aggregateCustomAlias";
    private static final String MEMBER_ROLES = "member_roles";

    // OnBoarding Constants
    private static final String CUSTOM_ATTRIBUTE = "customAttribute";
   
    /**
     * Placeholders in the UNION templates. getDBUsersForLoginUser puts the bare database name in
     * place of <db-name-tab>, as a table prefix, and the quoted name in place of <db-name>, as a
     * constant dbname column.
     */
    private static final String DB_NAME_TAB = "<db-name-tab>";
    private static final String DB_NAME = "<db-name>";

    /** User account locked value returned from Sybase connection */
    private static final int USER_LOCKED = 2;
    /**
     * Combined status values: 6 is USER_LOCKED plus USER_PASSWORD_EXPIRED (2 + 4).
     * getLoginUserStatus tests only the USER_LOCKED bit.
     */
    private static final int USER_PASSWORD_EXPIRED = 4;
    private static final int USER_PASSWORD_EXPIRED_AND_LOCKED = 6;

    /**
     * Whether the account schema defines database_groups, db_user_name_detail and aliases. The
     * read methods set these before objects are built, so that buildObject knows which lists to
     * store.
     */
    private boolean _isDatabaseGroups =false;
    private boolean _isDatabaseUserName =false;
	private boolean _isAlias = false;
	/**
	 * Static, so all instances share them. getObject and iterateObjects store queries here, and
	 * getDBUsersForLoginUser and getDBUsersConnectedtoLoginUser read aliasQuery.
	 */
	private static String aliasQuery = null;
    private static String dbUserQuery =null;
	/**
	 * Custom attribute names from the customAttribute configuration, given to the attribute
	 * builder; null when none are configured.
	 */
	public List<String> iiqCustomAttributeList = null;
	/**
	 * Marks that getCustomConfigParameter has run. The iterator's close resets it, so the next
	 * read loads the configuration again.
	 */
	private boolean customMetaDataVisted =false;
	/**
	 * Set by populateDBList when a database is in load or offline state. deleteUser then adds
	 * "with override" to the drop.
	 */
	private boolean _isOfflineDBPresent = false;
	/**
	 * Value of the server's expire login policy, read by getSystemExpireLogin and copied onto each
	 * account object when the schema has expire_login.
	 */
	private Integer expireLogin;

	/**
	 * When this boolean attribute is true, getDBUsersForLoginUser queries each database separately
	 * instead of through UNION queries, and getAliases takes the database name from its argument.
	 */
	private static final String IS_MINIMUM_PERMISSION_USER="isMinimumPermissionUser";

	/**
	 * Sybase error codes: 16802, 567, 925
	 */
	private static final List<Integer> ERROR_CODE_LIST = new ArrayList<>(
			Arrays.asList(16802, 567, 925));

    /**
     * Starts with empty include, exclude and database lists. The first call that reaches
     * populateDBList fills _dblist from the server.
     */
    public SybaseDirectConnector(Application app) {
        super(app);
        this.attributeBuilder =  new SybaseServerAttributeBuilder();
		this.includedDatabases = new ArrayList<>();
		this.excludedDatabases = new ArrayList<>();
        // populateDBList reads from the server only while this list is empty, so a filled list is
        // reused by later calls on this instance. checkDatabaseAccess may replace it with the
        // subset the user can enter.
        this._dblist = new ArrayList<>();
		this._sybaseExceptionHandlerService = new SybaseExceptionHandlerService();

    }

    /**
     * Connector type name returned to callers.
     */
    @Override
    public String getConnectorType() {
        return TYPE;
    }

	/**
	 * test connectivity to Sybase and check if user has minimum required permissions
	 * @throws ConnectionFailedException
	 * @throws ConnectorException
	 */
	@Override
	public void testConfiguration() throws ConnectionFailedException, ConnectorException {
		// Sets the log context, opens a connection with the account schema settings and builds the
		// list of databases the user may use. The test fails when any chosen database cannot be
		// entered.
		LoggerUtil.setApplication(getApplication().getName());
		LoggerUtil.setAppType(getApplication().getType());
		LoggerUtil.setOperation(LoggerUtil.opTestConfiguration);
		_currOpType =  SybaseExceptionOperationTypes.TESTCONNECTION;
		Connection connection=null;
		try {
			connection =  getConnection(getSchema("account"), null);
			// Check if user has minimum required permissions
			createPrivilegedDBList(connection);
			// useDatabase filled _excludedDB during checkDatabaseAccess. This exception is thrown
			// inside the try, so it reaches the ConnectorException catch below and goes to the
			// exception handler like other connector errors.
			if(!Util.isEmpty(_excludedDB)) {
				throw new ConnectorException(new Message("sybase_test_connection_exception_message", new Object[]{_excludedDB}));
			}
		} catch (GeneralException e) {
			// GeneralException failures are wrapped and rethrown without going to the handler.
			throw new ConnectorException(e);
		} catch (ConnectorException e) {
			// Errors of this method, including the access failure above, go to the exception
			// handler with the test-connection tag. The handler decides whether to rethrow.
			Util.stackToString(e);
			_sybaseExceptionHandlerService.handleDBException(e, null, _currOpType);
		} finally {
			// The connection is closed on success and on failure alike.
			closeConnection(connection);
		}
	}
	
	/**
	 * Populate privilege database list available to connecting user
	 * @param connection
	 * @throws ConnectorException
	 */
	
	private void createPrivilegedDBList(Connection connection) throws ConnectorException 
	{
		// The order matters. The include and exclude lists must be loaded before populateDBList
		// filters by them. checkDBValidity then checks that each named database exists and adjusts
		// _dblist. checkDatabaseAccess runs last, so it tests the final list by entering each
		// database.
		initializeIncludedExcludeLists();
		populateDBList(connection);
		checkDBValidity(connection);
		checkDatabaseAccess(connection);	
	}

	/**
	 * Validate all databases in dbList
	 * @param connection
	 * @throws ConnectorException
	 */
	private void checkDatabaseAccess(Connection connection) throws ConnectorException {
		// Builds both access lists anew on each call. Example: with _dblist [a, b, c] and a user
		// not valid in b, the loop leaves _includeDB as [a, c] and _excludedDB as [b], and _dblist
		// becomes [a, c].
		_excludedDB = new ArrayList<String>();
		_includeDB = new ArrayList<String>();
		if (!Util.isEmpty(_dblist)) {
			// _includeDB is filled before the loop, so it is non-empty while useDatabase runs.
			// That is the condition under which useDatabase records an access failure instead of
			// throwing.
			_includeDB.addAll(_dblist);
			for (String dbName : _dblist) {
				// Only the side effect matters here. A database the user cannot enter moves to
				// _excludedDB, and any other failure to switch throws and ends the check.
				useDatabase(dbName, connection);
			}
			// From here on, _dblist refers to the same list object as _includeDB.
			_dblist = _includeDB;			
			if(log.isDebugEnabled()) log.debug("User having access on " + _dblist + " databases.");
		}
	}

	/**
	 * method to enter in function
	 * @param attrName
	 */

	public void enterFunction(String attrName) {
        // Debug trace helper that writes a marker line with the given function name; exitFunction
        // below is its counterpart.
        log.debug("Entering function ********* "+attrName +" ************* ");
    }

	public void exitFunction(String attrName) {
        log.debug("Exitting function ********* "+attrName +" ************* ");
    }

	 /**
	  * Logs the exception with its stack trace, then its message, both at debug level.
	  */
	 public void writeExceptionInLog(Throwable t) {
		 log.debug("Exception : ",t);
		 log.debug("Message : "+t.getMessage());
	    }

	/**
	 * Reads one account, server role or database group by native identity, on a connection opened
	 * for this call and closed before returning. The database list, alias settings and custom
	 * attribute configuration are refreshed first, because object building reads them. A database
	 * group identity must have the form "database.group", with the database in the accessible
	 * list.
	 */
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
			// Rebuilt on each call, so databases added, or no longer accessible, since the last
			// call are seen.
			createPrivilegedDBList(conn);
			checkIfCustomAlaises();
			// Stores both queries in the static fields; getDBUsersForLoginUser and
			// getDBUsersConnectedtoLoginUser read aliasQuery from there.
			aliasQuery = getAliasQuery();
			dbUserQuery = getDBUserQuery();
			// The customAttribute configuration is read once and kept until an iterator's close
			// resets the flag.
			if (!customMetaDataVisted) {
				getCustomConfigParameter();
			}
			// The policy value is read only when the schema asks for expire_login; otherwise
			// expireLogin keeps whatever an earlier call left in it.
			if (schema.getAttributeNamesHashSet().contains("expire_login")) {
				expireLogin = getSystemExpireLogin(conn);
			}
			// Any object type other than "account" and "group" is handled as a database group.
			if (objectType.equals("account")) {
				_currObjType = ObjectType.ACCOUNT;
			} else if (objectType.equals("group")) {
				_currObjType = ObjectType.GROUP;
			} else {
				_currObjType = ObjectType.DATABASE_GROUP;
			}
			// populateStatusTypes must run before an account is built, because getLoginUserStatus
			// reads mapSybaseLockType.
			if (_currObjType.equals(ObjectType.ACCOUNT)) {
				populateStatusTypes();
				obj = getSingleLoginUser(nativeIdentity, conn, schema);
			} else if (_currObjType.equals(ObjectType.GROUP)) {
				obj = getSingleServerRole(nativeIdentity, conn, schema);
			} else if (_currObjType.equals(ObjectType.DATABASE_GROUP)) {
				// The database name is filled into databaseName, the group name is returned.
				StringBuffer databaseName = new StringBuffer();
				// For "sales.grp1", with sales in _dblist, this returns "grp1", appends "sales" to
				// databaseName and sets _type to DBGROUP. A database outside the list leaves _type
				// UNKNOWN, and the check below rejects the identity.
				dbName = getManagedSystemName(nativeIdentity, databaseName, ObjectType.DATABASE_GROUP);
				if (!_type.equals(EntityType.DBGROUP)) {
					throw new ConnectorException(" Database Group " + nativeIdentity + " is not valid database group.");
				}
				// Once _type is DBGROUP a database part has been appended, so for a valid group
				// this branch runs. obj stays null otherwise.
				if (!databaseName.toString().isEmpty()) {
					obj = getSingleDatabaseGroup(dbName, conn, databaseName, schema);
				}
			}
		} catch (ConnectorException e) {
			// Only errors whose SQL error code is in ERROR_CODE_LIST go to the exception handler.
			// Unless the handler throws, the exception is then logged and rethrown to the caller.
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
			// The connection is closed on every path out of the method.
			closeConnection(conn);
			conn = null;
		}
		return obj;
	}

	/**
	 * Reads one database group. As getObject calls it, dbName holds the group part of the identity
	 * and dbGroupNameObj the database part. The query runs inside that database after useDatabase
	 * and binds the group name. A missing group raises ObjectNotFoundException, which the general
	 * catch turns into a ConnectorException.
	 */
	private ResourceObject getSingleDatabaseGroup(String dbName, Connection conn, StringBuffer dbGroupNameObj,
			Schema schema) throws ConnectorException, ObjectNotFoundException {
		PreparedStatement stmt = null;
		String sqlGroup = null;
		ResultSet rs = null;
		ResourceObject object = null;
		try {
			// SINGLEDBGROUP reads the unqualified sysusers and sysroles tables, so it must run in
			// the group's own database.
			useDatabase(dbGroupNameObj.toString(), conn);
			sqlGroup = getEntitySQL(EntityType.SINGLEDBGROUP);
			if (log.isDebugEnabled()) {
				log.debug("getSingleDatabaseGroup query is  " + sqlGroup);
			}
			stmt = getStatement(conn, sqlGroup);
			// Bound to the "G.name = ?" condition.
			stmt.setString(1, dbName);
			rs = executeStatement(stmt, true);
			// Only the first matching row is used. buildObject gets the database buffer, so the
			// native identity becomes "database.group".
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

	/**
	 * Reads one login from master..syslogins by exact name. The schema flags are set before
	 * building, because buildObject reads them to decide which per-database lists to store.
	 * ObjectNotFoundException passes through unchanged; other failures are wrapped.
	 */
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
				// These flags are only ever set to true, here and in iterateObjects. Once a schema
				// with these attributes has been read, they stay on for the instance.
				if (schema.getAttributeDefinition("database_groups") != null) {
					_isDatabaseGroups = true;
				}
				if (schema.getAttributeDefinition("db_user_name_detail") != null) {
					_isDatabaseUserName = true;
				}
				if (schema.getAttributeDefinition("aliases") != null) {
					_isAlias = true;
				}
				// No database buffer is passed; for accounts buildObject does not need one.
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
	/**
	 * Loads the customAttribute configuration into iiqCustomAttributeList. The visited flag is set
	 * first, so a wrong configuration that throws below is not read again until an iterator's
	 * close clears the flag.
	 */
	public void getCustomConfigParameter() throws ConnectorException {
		customMetaDataVisted = true;
		Object tempAttrList = null;
		Map _attrMap = null;
		// When the attribute map is empty, nothing below changes and iiqCustomAttributeList keeps
		// its earlier value.
		_attrMap = getAttributes();
		if (!Util.isEmpty(_attrMap)) {
			tempAttrList = _attrMap.get("customAttribute");
			if (tempAttrList != null) {
				// A value of any type other than a List is rejected, a single string for example.
				if (!(tempAttrList instanceof java.util.List)) {
					if (log.isDebugEnabled()) {
						log.debug("customAttribute defined is not instance of List .Please change it accordingly");
					}
					throw new ConnectorException("customAttribute defined is not instance of List. Please change it accordingly.");
				} else {
					// Because this is a copy, clearing it in the iterator's close leaves the
					// configuration's own list untouched.
					iiqCustomAttributeList = new ArrayList<String>((java.util.List) tempAttrList);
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
				// A missing customAttribute entry clears any list kept from an earlier read.
				iiqCustomAttributeList = null;
			}
		}
	}

	/**
	 * Reads one server role from master..syssrvroles by exact name. The same exception rules as in
	 * getSingleLoginUser apply.
	 */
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

	/**
	 * Starts an aggregation. It opens a connection, refreshes the database list and settings, runs
	 * the first page of logins, roles or database names, and returns a SybaseObjectIterator that
	 * owns the statement, result and connection. The iterator fetches the later pages. On any
	 * failure here, everything opened is closed and a ConnectorException is thrown.
	 */
	@SuppressWarnings("resource")
	@Override
	public branobex.connector.JDBCConnector.JDBCObjectIterator iterateObjects(String objectType,
			Filter filter, Map<String, Object> options) throws ConnectorException {
		Schema schema = getSchema(objectType);
		// Cleared so that a failure before the connection opens does not close the connection of
		// an earlier iteration.
		_connection = null;
		PreparedStatement stmt = null;
		ResultSet rs = null;
		String sqlGroup = null;
		boolean error = false;
		// Runs before the try, so an invalid schema throws before anything is opened.
		initObjectType(schema);

		this._currOpType = SybaseExceptionOperationTypes.ITERATE;
		try {
			populateStatusTypes();
			_connection = getConnection(schema, options);
			// The page size from chunkToFetch becomes the statement's row limit below.
			int chunksToFetchAtOneStatementExec = getIntAttribute("chunkToFetch");
			createPrivilegedDBList(_connection);
			// The first page of logins or roles starts with names greater than "%", and the
			// iterator moves this value forward.
			finalObjectName = "%";
			checkIfCustomAlaises();
			// Permission aggregation is only logged; no permission data is gathered.
			if (schema.includePermissions()) {
				_includeSchema = true;
			}
			if (_includeSchema && log.isDebugEnabled()) {
				log.debug("Direct Permission is no longer supported");
			}
			// The same schema flags that getSingleLoginUser sets; buildObject needs them for every
			// account row.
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
			// The DBUSER query here is the same text that getDBUserQuery returns.
			dbUserQuery = getEntitySQL(EntityType.DBUSER);
			aliasQuery = getAliasQuery();
			// Chosen by _currObjType: LOGINUSER for accounts, ROLE for groups, and DBGROUP (the
			// database names) for database groups.
			sqlGroup = getSQLLoginData();
			if (log.isDebugEnabled()) {
				log.debug("iterateObjects Sql query is " + sqlGroup.toString());
			}
			stmt = getStatement(_connection, sqlGroup);
			int i = 1;
			// Only the login and role queries have a placeholder; the database name query has
			// none.
			if (!_currObjType.equals(ObjectType.DATABASE_GROUP)) {
				stmt.setString(i, finalObjectName);
			}
			if (schema.getAttributeNamesHashSet().contains("expire_login")) {
				expireLogin = getSystemExpireLogin(_connection);
			}
			// Caps each page. With chunkToFetch 1000, at most 1000 rows come back here, and the
			// iterator then asks for the names after the last one it read.
			stmt.setMaxRows(chunksToFetchAtOneStatementExec);
			rs = executeStatement(stmt, true);
			// The iterator takes over stmt, rs and _connection, which stay open when this method
			// returns.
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
			// Resources are released here only on failure; on success they belong to the iterator.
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
	 * Splits aggregateCustomAlias on the exact text " , ". "dbo , sa" gives [dbo, sa], while
	 * "dbo,sa" stays a single entry "dbo,sa". An empty attribute leaves _aliasesCustomList as it
	 * was.
	 */
	private void checkIfCustomAlaises() {
		String aggregateCustomAliases = getStringAttribute("aggregateCustomAlias");
		if (!Util.isEmpty(aggregateCustomAliases)) {
			_aliasesCustomList = new ArrayList<String>(Arrays.asList(aggregateCustomAliases.split(" , ")));
		}
	}

	/**
	 * Sets _currObjType from the schema's object type, with the same mapping that getObject uses.
	 * A null schema is rejected.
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

	/**
	 * This method returns the SQL to be executed.
	 * 
	 * @param type
	 *            the entity type to build the SQL for
	 * @return the SQL for the entity type
	 * @throws ConnectorException
	 *             if no SQL is defined for the entity type
	 */
	public String getEntitySQL(EntityType type) throws ConnectorException {

		// Returns the SQL text for a kind of query. Queries on unqualified system tables, such as
		// DBUSER, SINGLEDBGROUP and ALIAS, read whichever database is current, so callers run
		// useDatabase first. Queries on master.. or master.dbo. tables do not depend on the
		// current database. Kinds without a case here (UNKNOWN, ALIASUSER, SINGLEDATABASEUSER)
		// throw.
		String strQuery = null;
		StringBuilder query = new StringBuilder();

		switch (type) {
		// Paged login list: rows whose names come after the bound name, in name order, so binding
		// the last name of one page yields the next page.
		case LOGINUSER:
			query.append(" SELECT name AS name, ");
			query.append(" suid AS server_user_id, ");
			query.append("  fullname AS full_name, ");
			query.append(" dbname AS default_database, ");
			query.append(" status AS status,");
			query.append("  language AS default_language,crdate as create_date, ");
			query.append("  lastlogindate AS last_login_date ,pwdate as password_chg_date,lockdate as lock_date,lockreason  ");
			query.append(" FROM master..syslogins where name > ? ORDER BY name  ");
			break;

		// One row per DB user of the bound login in the current database. u.uid<>u.gid leaves out
		// group rows, and g is the user's group.
		case DBUSER:
			query.append("select  u.name as username,g.name as groupname,lr.name as loginname,u.uid as user_id from sysusers u,");
			query.append(" sysusers g,master.dbo.syslogins lr where u.uid<>u.gid  and u.gid=g.uid  and u.suid = lr.suid  and lr.name=?");
			break;

		// Every database name in master. checkDBValidity uses it to check named databases, and it
		// is the first result of a database group iteration.
		case DBGROUP:
			query.append("select name FROM master..sysdatabases");
			break;

		// Paged role list with the same "name > ?" ordering as LOGINUSER.
		case ROLE:
			query.append(" SELECT name AS name, ");
			query.append(" srid AS server_role_id, pwdate as password_chg_date from master..syssrvroles where  name > ? ORDER BY name  ");
			break;

		// One login by exact name, with the same columns as LOGINUSER, so that buildObject treats
		// both alike.
		case SINGLELOGINUSER:
			query.append("SELECT name AS name,suid AS server_user_id, fullname AS full_name,dbname AS default_database,");
			query.append("status AS status,language AS default_language,crdate as create_date,lastlogindate AS last_login_date ,");
			query.append("pwdate as password_chg_date,lockdate as lock_date,lockreason  ");
			query.append(" FROM master..syslogins where name =?");
			break;

		case SINGLEDBGROUP:

			// Group rows of the current database: uid within the server's group id range, or uid
			// 0, leaving out entries that sysroles lists as roles, and limited to the bound name.
			query.append("select Group_name = name, Group_id = gid from sysusers G where ((G.uid between @@mingroupid and @@maxgroupid) or G.uid = 0)");
			query.append(" and not exists (select * from sysroles R where G.uid = R.lrid) and G.name= ?");
			break;

		case SINGLEROLE:
			query.append("SELECT name AS name,srid AS server_role_id, pwdate as password_chg_date from master..syssrvroles where  name = ?");
			break;

		// Two parameters: the login name, matched through suser_name of the alternate's suid, and
		// the name of the DB user the login is aliased to.
		case ALIAS:
			query.append("select u.name from sysalternates a, sysusers u where a.altsuid = u.suid and suser_name (a.suid)= ? and u.name = ?");

			break;

		/*** To be used in UNION ALL queries *****/
		case UNIONLOGINUSER:
			// Template for one database inside a UNION. After placeholder replacement each copy
			// has its own "lr.name=?", so the login is bound once per database.
			query.append("select <db-name> as dbname,u.name as username,g.name as groupname,lr.name as loginname,u.uid as user_id");
			query.append(" from <db-name-tab>.dbo.sysusers u,<db-name-tab>.dbo.sysusers g,master.dbo.syslogins lr");
			query.append(" where u.uid<>u.gid  and u.gid=g.uid  and u.suid = lr.suid and lr.name=?");
			break;

		// Alias template for one database. It keeps only alternates that map the login to 'sa',
		// and like the user template it binds the login once per database.
		case UNIONALIAS:
			query.append("select <db-name> as dbname, suser_name(suid) Uname, suser_name(altsuid) AliasTo ");
			query.append("from <db-name-tab>.dbo.sysalternates ");
			query.append("where suid=(select suid from master..syslogins where name = ?) and suser_name(altsuid) = 'sa'");
			break;

		default:
			if (log.isDebugEnabled()) {
				log.debug("Invalid Requested SQL: ");
			}
			throw new ConnectorException(
					"Invalid requested SQL for: "
							+ type);
		}

		strQuery = query.toString();
		if (log.isDebugEnabled()) {
			log.debug("Requested SQL is : " + strQuery);
		}
		return strQuery;
	}

	/**
	 * This method verify DB, this is where DatabaseList should be synced
	 * 
	 * @param connection
	 * @throws ConnectorException
	 */
	public void checkDBValidity(Connection connection)
			throws ConnectorException {

		// Checks the configured include and exclude names against the server's database list. Each
		// included name that exists is added to _dblist when missing, and each excluded name is
		// removed. Names absent from the server are gathered and reported together. Example:
		// include [a, x] on a server with [a, b] fails naming [x], even though a is added.
		HashSet<String> _invalidDBList = new HashSet<String>();
		try {
			String query = getEntitySQL(EntityType.DBGROUP);
			PreparedStatement pstmt = this.getStatement(connection, query);
			boolean hasRows = pstmt.execute();
			ResultSet rs = null;
			List<String> dblist = new ArrayList<String>();
			// execute returns true when the first result is a result set.
			if (hasRows) {
				rs = pstmt.getResultSet();
				while (rs.next()) {
					String dbName = rs.getString("name");
					dblist.add(dbName);
				}
			}
			// This can add back a database that populateDBList left out because of its status.
			if (!Util.isEmpty(includedDatabases)) {
				for (String val : includedDatabases) {
					if (!dblist.contains(val)) {
						_invalidDBList.add(val);
					} else {
						if (!_dblist.contains(val)) {
							_dblist.add(val);
						}
					}
				}
			}
			// An excluded name missing from the server is also an error.
			if (!Util.isEmpty(excludedDatabases)) {
				for (String val : excludedDatabases) {
					if (!dblist.contains(val)) {
						_invalidDBList.add(val);
					}
					if (_dblist.contains(val)) {
						_dblist.remove(val);
					}
				}
			}

			// The exception thrown here is caught just below and wrapped once more.
			if (!Util.isEmpty(_invalidDBList)) {
				throw new ConnectorException(
						"Databases list contain invalid databases "
								+ _invalidDBList);
			}
		} catch (Exception e) {
			throw new ConnectorException(e);
		}

	}

	/**
	 * This is a start of provisioning.
	 * 
	 * @param _plan
	 * @return
	 * @throws GeneralException
	 */
	@Override
	public ProvisioningResult provision(ProvisioningPlan _plan)
			throws GeneralException {
		// Runs the plan's requests in order, each with its own result. A request that throws gets
		// a failed result and adds its message to the plan result. A request that succeeds, other
		// than a delete, has its object read back through getObject, so its result carries the
		// current state. An exception outside the per-request handling, such as one from that
		// read, marks the plan failed and stops the remaining requests.
		final ProvisioningResult result = new ProvisioningResult();

		if (_plan != null) {
			try {
				if (bLogEnabled) {
					if (log.isDebugEnabled()) {
						log.debug("Initial plan: ");
						log.debug(getLoggingPlan(_plan).toXml());
					}
				}
				List<ProvisioningPlan.AbstractRequest> requests = _plan.getAllRequests();
				// The plan result starts as committed when there is at least one request.
				if (Util.size(requests) > 0) {
					result.setStatus(ProvisioningResult.STATUS_COMMITTED);
					for (ProvisioningPlan.AbstractRequest req : requests) {
						// Each request gets its own result, so errors and status of one request
						// do not carry into another.
						final ProvisioningResult reqResult = new ProvisioningResult();
						try {
							reqResult.setStatus(ProvisioningResult.STATUS_COMMITTED);
							handleObjectRequest(req);
						} catch (Exception e) {
							if (log.isErrorEnabled()) {
								log.error(
										"\nException occured in handling Object Request. ",
										e);
							}
							String strActualError = e.getMessage();
							reqResult.addError(strActualError);
							// shouldRetry is inherited; it is given the exception with each of the
							// two results.
							this.shouldRetry(e, null, reqResult);
							req.setResult(reqResult);
							// The plan's result gathers every request's errors, and no later
							// request sets it back to committed.
							result.addError(strActualError);
							this.shouldRetry(e, null, result);
							// A failed request skips the object fetch below.
							continue;
						}
						// Deleted objects are not read back. The object type defaults to account,
						// and group requests use the request's own type.
						if (reqResult.isCommitted()
								&& !req.getOp().equals(
										ProvisioningPlan.ObjectOperation.Delete)) {
							String objectType = "account";
							if (req.isGroupRequest()) {
								objectType = req.getType();
							}
							reqResult.setObject(this.getObject(objectType,
									req.getNativeIdentity(), null));
						}

						req.setResult(reqResult);
					}
				}
			} catch (Exception e) {
				if (log.isErrorEnabled()) {
					log.error("\nException occured in handling Object Request. ",
							e);
				}
				result.addError(e.getMessage());
				// Replaces the committed status set at the start.
				result.setStatus(ProvisioningResult.STATUS_FAILED);
			}
		}
		// The plan is logged at debug level after processing, whatever the outcome.
		if (log.isDebugEnabled()) {
			log.debug("Final plan: ");
			log.debug(getLoggingPlan(_plan).toXml());
		}

		return result;
	}

	/**
	 * This method is going to handleObjectRequest
	 * 
	 * @param objectReq
	 * @throws Exception
	 */
	private void handleObjectRequest(ProvisioningPlan.AbstractRequest objectReq)
			throws Exception {

		// Checks the object type and identity, sets the log context and dispatches by operation.
		// Group requests need a non-empty role name, and database_group requests are refused. Any
		// other type is an account, whose name may not contain ".", because dotted names stand for
		// database-level entities.
		ProvisioningPlan.ObjectOperation op = objectReq.getOp();
		boolean isAccount = false;
		String nativeIdentity = objectReq.getNativeIdentity();
		LoggerUtil.setOperation(op.toString());
		LoggerUtil.setNativeIdentity(objectReq.getNativeIdentity());
		if (objectReq.getType() != null
				&& objectReq.getType().equals("group")) {

			isAccount = false;
			LoggerUtil.setObjectType("group");
			if (Util.isEmpty(nativeIdentity)) {
				throw new ConnectorException("Sybase Role is not valid");
			}
		}

		else if (objectReq.getType() != null
				&& objectReq.getType().equals("database_group")) {
			throw new ConnectorException(
					"database_group provisioning operation is not supported");
		} else {
			isAccount = true;
			LoggerUtil.setObjectType("account");
			if (Util.isEmpty(nativeIdentity) || nativeIdentity.contains(".")) {
				throw new ConnectorException("Sybase Account is not valid");
			}
		}

		switch (op) {
		case Create:
			create(objectReq, isAccount);
			break;
		case Modify:
			modify(objectReq, isAccount);
			break;
		case Delete:
			delete(objectReq, isAccount);
			break;
		case Disable:
			disable(objectReq, isAccount);
			break;
		case Enable:
			enable(objectReq, isAccount);
			break;
		// Unlock is carried out by enable, which runs sp_locklogin with 'unlock'.
		case Unlock:
			enable(objectReq, isAccount);
			break;
		// Any other operation is only logged and makes no change.
		default:
			if (log.isDebugEnabled()) {
				log.debug("Case not handled ");
			}
			break;
		}
	}

	/**
	 * Create Server Login USer
	 * 
	 * @param loginUserMap
	 * @param nativeIdentity
	 * @param connection
	 * @throws Exception
	 */
	public void createLoginUser(Map<String, Object> loginUserMap,
			String nativeIdentity, Connection connection,
			HashMap<String, HashMap<ProvisioningPlan.AttributeRequest, Object>> hroleMap,
			HashMap<String, HashMap<ProvisioningPlan.AttributeRequest, List<String>>> hdbUsersList,
			HashMap<String, HashMap<ProvisioningPlan.AttributeRequest, Object>> hMap_dbGroups,
			HashMap<String, HashMap<ProvisioningPlan.AttributeRequest, Object>> hMap_aliases,
			MultiMap multimap_attrReq, Boolean isAdd) throws Exception {

		// Creates a server login with sp_addlogin and then provisions its entitlements. The name
		// and password are always bound, the default database falls back to master and the
		// language to us_english, so the call has four parameters, or five with a full name. A
		// given default database must be in _dblist, and a given language other than us_english
		// must be in syslanguages.
		String password = null, dbname = null, language = null, fullname = null;
		CallableStatement cstmt = null;
		String sql = null;
		try {
			StringBuilder query = new StringBuilder();
			query.append("sp_addlogin ?, ");
			password = (String) loginUserMap.get("password");
			// The length is checked only when a password is present; with none, a null password is
			// bound.
			if (password != null) {
				int pwdlen = password.length();
				if (pwdlen < 6) {
					if (log.isDebugEnabled()) {
						log.debug("Password length is less then the minimum "
								+ pwdlen);
					}
					throw new ConnectorException(
							"Account creation failed .Password length is less then the minimum length required 6.");

				}
			}
			query.append("?, ");
			// A database outside the accessible list is refused before any statement runs.
			if (loginUserMap.get("default_database") != null) {
				dbname = (String) loginUserMap.get("default_database");
				boolean found = isDbNameValid(dbname);
				if (!found) {
					throw new ConnectorException("Database name " + dbname
							+ " invalid");
				}
			} else {
				dbname = "master";
			}
			query.append("?, ");
			if (loginUserMap.get("default_language") != null) {
				language = (String) loginUserMap.get("default_language");
				// us_english is accepted without a lookup.
				if (!language.equals("us_english")) {
					boolean found = checkifLangExist(language, connection);
					if (!found) {
						throw new ConnectorException("Default Language "
								+ language + " not found ");
					}
				}

			} else {
				language = "us_english";
			}
			query.append("? ");
			// Example: with a full name, the text is "sp_addlogin ?, ?, ?, ? ,? ", bound to name,
			// password, database, language and full name.
			if (loginUserMap.get("full_name") != null) {
				fullname = (String) loginUserMap.get("full_name");
				query.append(",? ");
			}

			sql = query.toString();
			if (log.isDebugEnabled()) {
				log.debug("CreateLoginUser query is  " + sql);
			}
			// sp_addlogin is called from master.
			useDatabase("master", connection);
			cstmt = connection.prepareCall(sql);
			// dbname and language are never null at this point, so the number of bound values
			// matches the placeholders.
			int count = 1;

			cstmt.setString(count, nativeIdentity);
			count++;
			cstmt.setString(count, password);
			if (dbname != null) {
				count++;
				cstmt.setString(count, dbname);
			}
			if (language != null) {
				count++;
				cstmt.setString(count, language);
			}
			if (fullname != null) {
				count++;
				cstmt.setString(count, fullname);
			}
			cstmt.executeUpdate();
			// set the password expiration interval if one was requested
			if (loginUserMap.get("password_expiration_interval") != null)
				setPasswordExpirationInterval(
						nativeIdentity,
						(String) loginUserMap
								.get("password_expiration_interval"), connection);

			// setUserAttributes always passes a non-null hMap_dbGroups, so for its calls the
			// choice rests on _isDbUserNameDetail_active. Plans with db_user_name_detail use the
			// DB user list handler; other plans use the group-based handler.
			if (_isDbUserNameDetail_active || hMap_dbGroups == null) {

				handleRolesAndDBUserList(loginUserMap, nativeIdentity,
						hroleMap, hdbUsersList, hMap_dbGroups, hMap_aliases,
						connection, multimap_attrReq, isAdd);
			} else {
				handleDbUserGroup(loginUserMap, nativeIdentity, hroleMap,
						hMap_dbGroups, hMap_aliases, connection,
						multimap_attrReq, isAdd);

			}

		} catch (SQLException ex) {
			// SQL failures are wrapped. ConnectorExceptions, such as those from the checks above,
			// pass through unchanged.
			throw new ConnectorException(ex);
		} catch (ConnectorException e) {
			throw e;
		} finally {
			JDBCUtil.closeStatement(cstmt);

		}

	}

	

	

	/**
	 * Provision all logical entities (DB_Users, DB_Groups, Roles and Alias).
	 * 
	 * 
	 * @param attrsList
	 *            - login user attribute map.
	 * @param nativeIdentity
	 *            - Login user name.
	 * @param hroleMap
	 *            - Role maps by operation.
	 * @param hdbUsersList
	 *            - DB_User lists by operation.
	 * @param hMap_dbGroups
	 *            - DB_Group maps by operation.
	 * @param hMap_aliases
	 *            - Alias maps by operation.
	 * @param connection
	 *            - Binds the connection to server.
	 * @param multimap_attrReq
	 *            - multimap of the attribute requests.
	 * @param forAccounts
	 *            - passed on to DB user creation.
	 * @throws Exception
	 */

	@SuppressWarnings("unchecked")
	public void handleRolesAndDBUserList(Map<String, Object> attrsList,
			String nativeIdentity,
			HashMap<String, HashMap<ProvisioningPlan.AttributeRequest, Object>> hroleMap,
			HashMap<String, HashMap<ProvisioningPlan.AttributeRequest, List<String>>> hdbUsersList,
			HashMap<String, HashMap<ProvisioningPlan.AttributeRequest, Object>> hMap_dbGroups,
			HashMap<String, HashMap<ProvisioningPlan.AttributeRequest, Object>> hMap_aliases,
			Connection connection, MultiMap multimap_attrReq, boolean forAccounts)
			throws Exception {
		// Applies entitlement changes in a fixed order: server roles (add, remove, set); the Set
		// of db_user_name_detail, reconciled against the server; DB user removals; removals by
		// database group; alias removals, then alias additions; DB user additions; and last,
		// additions by database group. Each map is keyed by operation name and then by the
		// request, so failures can be stored on the request that caused them.
		String removeDB = null;
		Iterator iter = null;

		// Provision the Roles.
		if (!Util.isEmpty(hroleMap)) {
			// Adds run first, then removes, and Set last.
			HashMap<ProvisioningPlan.AttributeRequest, Object> tempAddRoleMap = hroleMap
					.get("Add");
			HashMap<ProvisioningPlan.AttributeRequest, Object> setRoleMap = hroleMap
					.get("Set");
			HashMap<ProvisioningPlan.AttributeRequest, Object> tempRemoveRoleMap = hroleMap
					.get("Remove");

			if (!Util.isEmpty(tempAddRoleMap))
				addRemoveRolesToUser(tempAddRoleMap, connection, nativeIdentity,
						true);
			if (!Util.isEmpty(tempRemoveRoleMap))
				addRemoveRolesToUser(tempRemoveRoleMap, connection,
						nativeIdentity, false);
			// Set runs last and compares the requested list with the roles that getRoles reads.
			if (!Util.isEmpty(setRoleMap))
				setRolesOfUser(setRoleMap, connection, nativeIdentity);
		}

		// Provision DB_Users.
		HashMap hMap = hdbUsersList.get("Set");
		// setUserAttributes always puts Add, Remove and Set entries in hdbUsersList. An entry may
		// hold a null request key with an empty list, which the inner check skips.
		if (!Util.isEmpty(hMap)) {

			iter = hMap.keySet().iterator();
			while (iter.hasNext()) {
				ProvisioningPlan.AttributeRequest key = (ProvisioningPlan.AttributeRequest) iter.next();
				List setDbUserList = (List) hMap.get(key);
				ArrayList aliasList = new ArrayList();
				if (!Util.isEmpty(setDbUserList)) {
					// The server list comes back as "database.user" names. The group and alias
					// lists passed in only collect by-products of the lookup.
					List serverList = getDBUsersConnectedtoLoginUser(
							nativeIdentity, connection,
							new ArrayList<String>(), aliasList);

					// Reconcile the requested databases against the server. dbUsersToCreate is requested
					// minus existing and gets created; dbUsersToDrop is existing minus requested and gets
					// dropped. With requested [db1, db2] and server [db2, db3], dbUsersToCreate is [db1] and
					// dbUsersToDrop is [db3].
					List dbUsersToCreate = new ArrayList();
					List dbUsersToDrop = new ArrayList();
					dbUsersToCreate.addAll(setDbUserList);
					dbUsersToDrop.addAll(serverList);

					dbUsersToCreate.removeAll(serverList);
					dbUsersToDrop.removeAll(setDbUserList);

					if (log.isDebugEnabled())
						log.debug("temp1 list  is  " + dbUsersToCreate);
					if (log.isDebugEnabled())
						log.debug("temp2 list  is  " + dbUsersToDrop);

					// Drops run before creations.
					if (dbUsersToDrop != null && !dbUsersToDrop.isEmpty()) {
						// Remove the users
						removeDbUserFromList(dbUsersToDrop, nativeIdentity, connection,
								key);
					}
					if (dbUsersToCreate != null && !dbUsersToCreate.isEmpty()) {

						// create the User
						createDBUserwithList(attrsList, dbUsersToCreate, nativeIdentity,
								connection, key, hMap_dbGroups,
								multimap_attrReq, forAccounts);
					}	
										
				} 
			}
		}
		
		// Remove DB_Users.
		HashMap removehMap = hdbUsersList.get("Remove");
		// The list of each Remove request goes to removeDbUserFromList, which records failures on
		// that request.
		if (!Util.isEmpty(removehMap)) {
			iter = removehMap.keySet().iterator();
			while (iter.hasNext()) {
				ProvisioningPlan.AttributeRequest key = (ProvisioningPlan.AttributeRequest) iter.next();
				List removeDbUserList = (List) removehMap.get(key);
				if (!Util.isEmpty(removeDbUserList)) {
					removeDbUserFromList(removeDbUserList, nativeIdentity, connection, key);
				}
			}
		}

		// DB Group Provisioning.
		// remove from the server.

		HashMap hDeleteMap = hMap_dbGroups.get("Remove");
		// A list value is handled as DB users to drop. A single "database.group" string drops the
		// login's DB user in that database through sp_dropuser, whatever group it is in.
		if (!Util.isEmpty(hDeleteMap)) {
			iter = hDeleteMap.keySet().iterator();

			while (iter.hasNext()) {
				ProvisioningPlan.AttributeRequest key = (ProvisioningPlan.AttributeRequest) iter.next();
				Object removeDbUserObject = hDeleteMap.get(key);
				if (removeDbUserObject != null) {

					if (removeDbUserObject instanceof List) {
						List removeDbGroupList = (List) removeDbUserObject;
						if (!Util.isEmpty(removeDbGroupList)) {
							removeDbUserFromList(removeDbGroupList,
									nativeIdentity, connection, key);
						}

					} else if (removeDbUserObject instanceof String) {

						removeDB = (String) removeDbUserObject;

						StringBuffer dbName = new StringBuffer();
						getManagedSystemName(removeDB, dbName,
								ObjectType.ACCOUNT);
						// The login's DB user name in that database is looked up first, because it
						// may differ from the login name.
						String dbUserName = getSingleDatabaseDBUsersForLoginUser(
								nativeIdentity, dbName.toString(), connection);
						deleteDBUser(dbUserName, dbName.toString(), connection,
								true);
					}

				}
			}
		}
		
		// Alias removals run before alias additions.
		if (!Util.isEmpty(hMap_aliases)) {
			HashMap<ProvisioningPlan.AttributeRequest, Object> tempAddAliasMap = hMap_aliases
					.get("Add");
			HashMap<ProvisioningPlan.AttributeRequest, Object> tempRemoveAliasMap = hMap_aliases
					.get("Remove");
			
			if (!Util.isEmpty(tempRemoveAliasMap))
				addRemoveAliasesToUser(tempRemoveAliasMap, connection,
						nativeIdentity, false, multimap_attrReq);
			if (!Util.isEmpty(tempAddAliasMap))
				addRemoveAliasesToUser(tempAddAliasMap, connection,
						nativeIdentity, true, multimap_attrReq);

		}
		
		// Provision DB_Users On Add.
		HashMap addhMap = hdbUsersList.get("Add");
		if (!Util.isEmpty(addhMap)) {

			iter = addhMap.keySet().iterator();
			while (iter.hasNext()) {
				ProvisioningPlan.AttributeRequest key = (ProvisioningPlan.AttributeRequest) iter.next();

				List addDbUserList = (List) addhMap.get(key);

				if (!Util.isEmpty(addDbUserList)) {
					// Create all user
					createDBUserwithList(attrsList, addDbUserList,
							nativeIdentity, connection, key, hMap_dbGroups,
							multimap_attrReq, forAccounts);
				}
			}
		}
		
		// Group additions: a list value is passed as is, and a single string is appended to
		// addDbUserList before the call. createDBUserwithList reads the group requests from
		// hMap_dbGroups itself.
		HashMap addMap = hMap_dbGroups.get("Add");
		if (!Util.isEmpty(addMap)) {
			iter = addMap.keySet().iterator();
			List addDbUserList= new ArrayList();

			while (iter.hasNext()) {
				ProvisioningPlan.AttributeRequest key = (ProvisioningPlan.AttributeRequest) iter.next();

				Object removeDbUserObject = addMap.get(key);
				if (removeDbUserObject != null) {

					if (removeDbUserObject instanceof List) {
						 addDbUserList = (List) removeDbUserObject;
						if (!Util.isEmpty(addDbUserList)) {
							createDBUserwithList(attrsList, addDbUserList,
								nativeIdentity, connection, key, hMap_dbGroups,
								multimap_attrReq, forAccounts);
						}

					} else if (removeDbUserObject instanceof String) {
						
						String addDB = (String) removeDbUserObject;
						if(Util.isNotNullOrEmpty(addDB)){
							addDbUserList.add(addDB);
							createDBUserwithList(attrsList, addDbUserList,
									nativeIdentity, connection, key, hMap_dbGroups,
									multimap_attrReq, forAccounts);
						}
					}
                  }
				}	
			}

	}

	/**
	 * 
	 * Provision roles, aliases and DB_Groups of the login user.
	 * 
	 * 
	 * @param userName
	 *            - login user attribute map.
	 * @param nativeIdentity
	 *            - Login user name.
	 * @param hroleMap
	 * @param hMap_dbGroups
	 * @param hMap_aliases
	 * @param connection
	 * @param multimap_attrReq
	 * @param forAccounts
	 * @throws Exception
	 */
	public void handleDbUserGroup(
			Map<String, Object> userName,
			String nativeIdentity,
			HashMap<String, HashMap<ProvisioningPlan.AttributeRequest, Object>> hroleMap,
			HashMap<String, HashMap<ProvisioningPlan.AttributeRequest, Object>> hMap_dbGroups,
			HashMap<String, HashMap<ProvisioningPlan.AttributeRequest, Object>> hMap_aliases,
			Connection connection, MultiMap multimap_attrReq, boolean forAccounts)
			throws Exception {

		// Runs the same role and alias steps as handleRolesAndDBUserList, then database group
		// removals and additions. It works without db_user_name_detail data, creating or
		// regrouping the login's DB users directly from "database.group" values. The last
		// parameter reaches addRemoveDBGroupAndCreateDBUser as its isAdd flag: true from
		// createLoginUser, false from modifyLoginUser.
		String removeDB = null;

		// Add or remove the roles to the user.
		if (!Util.isEmpty(hroleMap)) {
			// Same role step as in handleRolesAndDBUserList.
			HashMap<ProvisioningPlan.AttributeRequest, Object> tempAddRoleMap = hroleMap
					.get("Add");
			HashMap<ProvisioningPlan.AttributeRequest, Object> setRoleMap = hroleMap
					.get("Set");
			HashMap<ProvisioningPlan.AttributeRequest, Object> tempRemoveRoleMap = hroleMap
					.get("Remove");

			if (!Util.isEmpty(tempAddRoleMap))
				addRemoveRolesToUser(tempAddRoleMap, connection,
						nativeIdentity, true);
			if (!Util.isEmpty(tempRemoveRoleMap))
				addRemoveRolesToUser(tempRemoveRoleMap, connection,
						nativeIdentity, false);
			if (!Util.isEmpty(setRoleMap))
				setRolesOfUser(setRoleMap, connection, nativeIdentity);
		}

		// Add or remove the aliases.
		if (!Util.isEmpty(hMap_aliases)) {
			HashMap<ProvisioningPlan.AttributeRequest, Object> tempAddAliasMap = hMap_aliases
					.get("Add");
			HashMap<ProvisioningPlan.AttributeRequest, Object> tempRemoveAliasMap = hMap_aliases
					.get("Remove");
			
			if (!Util.isEmpty(tempRemoveAliasMap))
				addRemoveAliasesToUser(tempRemoveAliasMap, connection,
						nativeIdentity, false, multimap_attrReq);
			if (!Util.isEmpty(tempAddAliasMap))
				addRemoveAliasesToUser(tempAddAliasMap, connection,
						nativeIdentity, true, multimap_attrReq);

		}

		// For DB_Groups.
		if (!Util.isEmpty(hMap_dbGroups)) {

			// Read before the removals; the additions run after them.
			HashMap tempAddDBGroupMap = null;
			tempAddDBGroupMap = (HashMap) hMap_dbGroups
					.get("Add");
			

			// remove from server
			HashMap hDeleteMap = hMap_dbGroups.get("Remove");
			// Same removal rules as the group removal step of handleRolesAndDBUserList.
			if (!Util.isEmpty(hDeleteMap)) {

				Iterator iter = hDeleteMap.keySet().iterator();
				while (iter.hasNext()) {
					ProvisioningPlan.AttributeRequest key = (ProvisioningPlan.AttributeRequest) iter.next();
					Object removeDbUserObject = hDeleteMap.get(key);
					if (removeDbUserObject != null) {
						if (removeDbUserObject instanceof List) {
							List removeDbGroupList = (List) removeDbUserObject;
							if (!Util.isEmpty(removeDbGroupList)) {
								removeDbUserFromList(removeDbGroupList,
										nativeIdentity, connection, key);
							}

						} else if (removeDbUserObject instanceof String) {

							removeDB = (String) removeDbUserObject;

							StringBuffer dbName = new StringBuffer();
							getManagedSystemName(removeDB, dbName,
									ObjectType.ACCOUNT);
							String dbUserName = getSingleDatabaseDBUsersForLoginUser(
									nativeIdentity, dbName.toString(),
									connection);
							deleteDBUser(dbUserName, dbName.toString(),
									connection, true);
						}
					}
				}
			}

			
			// oper is passed as true; the choice between adding and modifying comes from
			// forAccounts.
			if (!Util.isEmpty(tempAddDBGroupMap))
				addRemoveDBGroupAndCreateDBUser(userName, tempAddDBGroupMap,
						connection, nativeIdentity, true, multimap_attrReq,
						forAccounts);

		}
	}

	/**
	 * Add/ remove alias name from server.
	 * 
	 * @param hMapAlias
	 *            - contains add and remove list
	 * @param connection
	 *            - db connection
	 * @param loginName
	 *            - login user
	 * @param oper
	 *            - TRUE for add action and FALSE for remove action
	 * @param multimap_attrReq
	 *            - multimap of the attribute requests.
	 * @throws ConnectorException
	 */
	@SuppressWarnings( { "unchecked", "unchecked" })
	private void addRemoveAliasesToUser(
			HashMap<ProvisioningPlan.AttributeRequest, Object> hMapAlias,
			Connection connection, String loginName, boolean oper,
			MultiMap multimap_attrReq) throws ConnectorException {
		// Sends each alias value, whether a list or a single string, to addAliasToUser. One error
		// buffer serves all values of a request, so that request's failed result collects every
		// message for it.
		Iterator iter = hMapAlias.keySet().iterator();
		String dbAliasList = null;
		Object obj = null;
		ProvisioningPlan.AttributeRequest key = null;
		StringBuffer errorBuffer = new StringBuffer();
		while (iter.hasNext()) {
			key = (ProvisioningPlan.AttributeRequest) iter.next();

			obj = hMapAlias.get(key);
			if (obj instanceof List && obj != null) {
				List dbAliasLists = (List) obj;
				Iterator listIter = dbAliasLists.iterator();

				while (listIter.hasNext()) {
					dbAliasList = (String) listIter.next();
					addAliasToUser(dbAliasList, loginName, connection, key,
							oper, multimap_attrReq, errorBuffer);
				}
			} else if (obj instanceof String) {

				dbAliasList = (String) obj;

				addAliasToUser(dbAliasList, loginName, connection, key, oper,
						multimap_attrReq, errorBuffer);

			}
			// A new buffer for each request keeps the messages of one request off the next.
			errorBuffer = new StringBuffer();
		}

	}

	/**
	 * 
	 * Add or remove an alias of the login user.
	 * 
	 * @param aliasName
	 *            - managed system name of the alias.
	 * @param loginName
	 *            - Login user name.
	 * @param connection
	 *            - Bind the database.
	 * @param key
	 *            - entitlements of the attributes to set error status.
	 * @param oper
	 *            - TRUE specify the ADD operation and FALSE specify the Remove
	 *            operation.
	 * @param multimap_attrReq
	 *            - entitlements per database.
	 * @param error
	 *            - collects the error message.
	 * @throws ConnectorException
	 */
	private void addAliasToUser(String aliasName, String loginName,
			Connection connection, ProvisioningPlan.AttributeRequest key,
			boolean oper, MultiMap multimap_attrReq, StringBuffer error)
			throws ConnectorException {
		// Adds or removes one alias given as "database.alias". The name is accepted only when its
		// database is in _dblist, which makes _type ALIASUSER. An add is refused when the plan
		// asks for another entitlement in the same database, when the login is already a DB user
		// there, or when the alias target is not a DB user there; otherwise sp_addalias runs.
		boolean exist = false;
		StringBuffer databaseName = new StringBuffer();
		String alias = null;
		alias = getManagedSystemName(aliasName, databaseName, ObjectType.ALIAS);
		if (_type.equals(EntityType.ALIASUSER)) {
			if (oper) {
				// multimap_attrReq maps a database name to all Add values of database_groups and
				// aliases for it. For "sales" holding ["sales.dbo", "sales.grp"] the size is 2,
				// and the alias is refused.
				List entitlementList = (List) multimap_attrReq.get(databaseName
						.toString());
				if (Util.size(entitlementList) > 1) {
					error
							.append("The  alias ")
							.append(aliasName)
							.append(" can not be assigned to login user ")
							.append(loginName)
							.append("  because  alias and database_group are assigned on same database.")
							.append("The respective entitltments are ")
							.append(entitlementList);
					setErrorStatus(key, error);
				} else {
					// A login that is already a DB user in the database cannot also be aliased
					// there.
					exist = checkForExistence(EntityType.DBUSER, databaseName
							.toString(), loginName, connection);
					if (!exist) {
						// The alias target must itself be a DB user of that database.
						exist = checkForExistence(EntityType.DBUSER,
								databaseName.toString(), alias, connection);
						if (exist) {
							addAliasQuery(loginName, databaseName.toString(),
									alias, connection);
						}
						else {
							error.append("Alias ").append(alias).append(
									" is not present in the ").append(
									databaseName.toString()).append(" database.");
						}
					} else {
						error
								.append("Can not assign alias ")
								.append(alias)
								.append(" because databse user '")
								.append(databaseName.toString())
								.append(".")
								.append(loginName)
								.append("' is already exist on server in the database '")
								.append(databaseName.toString())
								.append("'");
					}
				}
			} else {
				// For a removal, the return value tells whether the alias existed; false becomes
				// an error.
				exist = removeAliasFromUser(loginName, databaseName.toString(),
						alias, connection);

				if (!exist) {
					error
							.append("The  alias ")
							.append(alias)
							.append(" For user ")
							.append(loginName)
							.append(" on ")
							.append(databaseName)
							.append(" database does not exist.");
					if (log.isErrorEnabled())
						log.error("Error at removeAliasFromUser:-"
								+ error.toString());
				}
			}

		} else {
			error.append("Alias ").append(aliasName).append(
					" is not in proper format.");
		}
		// Every error message of this call ends up as a failed result on the request key.
		if (error.length() > 0) {
			if (log.isErrorEnabled())
				log.error("Error at addRemoveAliasesToUser:-" + error);
			setErrorStatus(key, error);
		}

	}

	/**
	 * 
	 * Remove alias name from database.
	 * 
	 * @param loginName
	 *            - login user name.
	 * @param dbName
	 *            - database name.
	 * @param alias
	 *            - alias name.
	 * @param connection
	 *            - Bind database.
	 * @return TRUE if the alias was found on the server.
	 */
	@SuppressWarnings("unchecked")
	private boolean removeAliasFromUser(String loginName, String dbName,
			String alias, Connection connection) throws ConnectorException {

		// Looks up the alias with the ALIAS query inside the database and, if it is there, runs
		// sp_dropalias with the login name. Returns whether the alias was found; nothing is
		// dropped when it was not.
		PreparedStatement statement = null;
		ResultSet result = null;
		String query = null;
		boolean found = false;

		try {

			// The ALIAS query reads the unqualified sysalternates and sysusers tables, so the
			// database is entered first.
			useDatabase(dbName, connection);
			query = getEntitySQL(EntityType.ALIAS);
			statement = getStatement(connection, query);
			if (!Util.isEmpty(loginName)) {
				statement.setString(1, loginName);
			}
			if (!Util.isEmpty(alias)) {
				statement.setString(2, alias);
			}
			result = executeStatement(statement, true);
			// One matching row is enough.
			if (result.next()) {
				found = true;
			}
			// The lookup statement is closed before the drop reuses the variable; the finally
			// block closes whatever is left.
			JDBCUtil.closeStatement(statement);
			statement = null;

			if (found) {
				// sp_dropalias takes the login name; the alias target is not needed to drop it.
				query = "sp_dropalias ?";
				statement = getStatement(connection, query);
				if (!Util.isEmpty(alias)) {
					statement.setString(1, loginName);
				}

				executeStatement(statement, false);

			} else if (log.isErrorEnabled())
				log.error("Alias is not present at server.");
		}

		catch (Exception e) {
			if (log.isErrorEnabled())
				log.error("Error at removeAliasFromUser:-" + alias);
			throw new ConnectorException(e);

		}

		finally {
			JDBCUtil.closeStatement(statement);
			JDBCUtil.closeResult(result);
		}
		return found;
	}

	/**
	 * Makes the login's server roles equal to the roles requested by each Set request.
	 */
	private void setRolesOfUser(HashMap<ProvisioningPlan.AttributeRequest, Object> setRoleMap,
			Connection connection, String nativeIdentity) throws ConnectorException {
		// Makes the login's server roles equal to each Set request's list. Example: with [a, b] on
		// the server and [b, c] requested, a is revoked and c is granted. A single string counts
		// as a one-role list. Any other value counts as an empty list, which revokes every current
		// role.
		for (ProvisioningPlan.AttributeRequest setKey : setRoleMap.keySet()) {
			Object setValue = setRoleMap.get(setKey);
			List requestedRoles = new ArrayList();
			if (setValue instanceof List) {
				requestedRoles.addAll((List) setValue);
			} else if (setValue instanceof String) {
				requestedRoles.add(setValue);
			}
			// getRoles opens its own connection to read the current roles.
			List removeRoles = new ArrayList(getRoles(nativeIdentity));
			List addRoles = new ArrayList(requestedRoles);
			addRoles.removeAll(removeRoles);
			removeRoles.removeAll(requestedRoles);
			HashMap<ProvisioningPlan.AttributeRequest, Object> opMap = new HashMap<ProvisioningPlan.AttributeRequest, Object>();
			// The revoke runs before the grant. opMap is reused, and put replaces its single
			// entry.
			if (!removeRoles.isEmpty()) {
				opMap.put(setKey, removeRoles);
				addRemoveRolesToUser(opMap, connection, nativeIdentity, false);
			}
			if (!addRoles.isEmpty()) {
				opMap.put(setKey, addRoles);
				addRemoveRolesToUser(opMap, connection, nativeIdentity, true);
			}
		}
	}

	/**
	 * Kinds of group change for modifyDBUser; only ADD and SET are carried out there.
	 */
	enum DB_GROUP_OP {
		UNKNOWN,
		ADD,
		SET,
		REMOVE
	}

	/**
	 * Aliases the login to a DB user of the given database with sp_addalias, run inside that
	 * database.
	 */
	private void addAliasQuery(String loginName, String databaseName, String dbAliasName, Connection connection)
			throws ConnectorException
	{
		CallableStatement cstmt = null;
		String sql = null;
		try
		{
			useDatabase(databaseName, connection);
			StringBuilder query = new StringBuilder();
			query.append("sp_addalias ?, ?");
			sql = query.toString();
			if(log.isDebugEnabled()) log.debug("createAlias query is " + sql);
			cstmt = connection.prepareCall(sql);
			int count = 1;
			cstmt.setString(count, loginName);
			if(dbAliasName != null)
			{
				count++;
				cstmt.setString(count, dbAliasName);
			}
			cstmt.executeUpdate();
		}
		catch(ConnectorException e)
		{
			throw new ConnectorException(e);
		}
		catch(Exception e)
		{
			throw new ConnectorException(e);
		}
		finally
		{
			JDBCUtil.closeStatement(cstmt);
		}
	}

	/**
	 * Adds the login to database groups given as "database.group", one request at a time. With
	 * isAdd, the login must not already be a DB user in that database, and a new DB user named
	 * after the login is created in the group; otherwise modifyLoginByAddRemoveDBUser creates or
	 * regroups it. A value asking for two entitlements in one database only marks its request
	 * failed. An existing DB user during an add throws, and no remaining value is processed.
	 */
	private void addRemoveDBGroupAndCreateDBUser(Map<String, Object> loginUserMap,
			HashMap<ProvisioningPlan.AttributeRequest, Object> tempAddDBGroupMap, Connection connection,
			String loginName, boolean oper, MultiMap multimap_attrReq, boolean isAdd)
			throws ConnectorException, GeneralException
	{
		Iterator iter = tempAddDBGroupMap.keySet().iterator();
		String dbGroupName = null;
		boolean exist = false;
		List dbGroupList = null;
		Object obj = null;
		ProvisioningPlan.AttributeRequest key = null;
		StringBuffer dbName = new StringBuffer();
		String aliasName = null;
		StringBuffer exceptionBuffer = new StringBuffer();
		StringBuffer errorBuffer = new StringBuffer();
		while(iter.hasNext())
		{
			key = (ProvisioningPlan.AttributeRequest) iter.next();
			obj = tempAddDBGroupMap.get(key);
			log.debug(" I ");
			if(obj instanceof List && obj != null)
			{
				dbGroupList = (List) obj;
				Iterator listIter = dbGroupList.iterator();
				while(listIter.hasNext())
				{
					dbGroupName = (String) listIter.next();
					// In a list, entries without a "." are passed over without a message.
					int delmiterIndex = dbGroupName.indexOf(".");
					String groupName = null;
					// only qualified "database.group" values are handled
					if(delmiterIndex != -1)
					{
						// The group and database are parsed only for database_groups and aliases
						// requests.
						if(key.getName().equals("database_groups") || key.getName().equals("aliases"))
						{
							dbName = new StringBuffer();
							groupName = getManagedSystemName(dbGroupName, dbName, ObjectType.DATABASE_GROUP);
						}
						// Entitlements planned for the same database, as gathered by
						// scanPlanForRedandancy.
						List entitlementList = (List) multimap_attrReq.get(dbName.toString());
						// more than one entitlement requested for the same database
						if(Util.size(entitlementList) > 1)
						{
							setErrorStatement(key, dbName, groupName, entitlementList, null, errorBuffer, false);
						}
						else if(isAdd)
						{
							exist = checkForExistence(EntityType.DBUSER, dbName.toString(), loginName, connection);
							if(exist)
							{
								String databaseName = dbName.toString();
								Message deleteErrorMsg = new Message("sybase_error_message_for_create_login_user",
										new Object[]{databaseName, loginName, databaseName, groupName});
								exceptionBuffer.append(new Message(deleteErrorMsg.getLocalizedMessage(), new Object[0]));
								// The localized message is thrown, so no later value of any
								// request is processed.
								throw new ConnectorException(exceptionBuffer.toString());
							}
							// The login name serves both as the login and as the DB user name.
							createDBUser(loginName, loginName, dbName.toString(), groupName, connection, true);
						}
						else
						{
							modifyLoginByAddRemoveDBUser(key, dbName, loginName, entitlementList, aliasName, groupName,
									errorBuffer, connection);
						}
					}
				}
			}
			else if(obj instanceof String)
			{
				// A single string value is handled like one list entry, but without the "." check.
				dbGroupName = (String) obj;
				String groupName = null;
				if(key.getName().equals("database_groups") || key.getName().equals("aliases"))
				{
					dbName = new StringBuffer();
					groupName = getManagedSystemName(dbGroupName, dbName, ObjectType.DATABASE_GROUP);
				}
				List entitlementList = (List) multimap_attrReq.get(dbName.toString());
				if(Util.size(entitlementList) > 1)
				{
					setErrorStatement(key, dbName, groupName, entitlementList, null, errorBuffer, false);
				}
				else if(isAdd)
				{
					exist = checkForExistence(EntityType.DBUSER, dbName.toString(), loginName, connection);
					if(exist)
					{
						String databaseName = dbName.toString();
						Message deleteErrorMsg = new Message("sybase_error_message_for_create_login_user",
								new Object[]{databaseName, loginName, databaseName, groupName});
						exceptionBuffer.append(new Message(deleteErrorMsg.getLocalizedMessage(), new Object[0]));
						throw new ConnectorException(exceptionBuffer.toString());
					}
					createDBUser(loginName, loginName, dbName.toString(), groupName, connection, true);
				}
				else
				{
					modifyLoginByAddRemoveDBUser(key, dbName, loginName, entitlementList, aliasName, groupName,
							errorBuffer, connection);
				}
			}
			// A new buffer for each request keeps their messages apart.
			errorBuffer = new StringBuffer();
		}
	}

	/**
	 * Puts the login into the group in one database. A missing DB user is created in the group
	 * unless the login is aliased there; an existing one is moved with sp_changegroup.
	 */
	public void modifyLoginByAddRemoveDBUser(ProvisioningPlan.AttributeRequest key, StringBuffer dbName,
			String loginName, List entitlementList, String alias, String groupName, StringBuffer errorBuffer,
			Connection connection) throws ConnectorException, GeneralException
	{
		String aliasName = null;
		boolean exist = false;
		exist = checkForExistence(EntityType.DBUSER, dbName.toString(), loginName, connection);
		if(!exist)
		{
			// a login aliased in the database cannot also be added as a user
			aliasName = checkForAlias(dbName.toString(), loginName, connection);
			// The conflict is recorded as a failed result on the request, and nothing is created.
			if(Util.isNotNullOrEmpty(aliasName))
			{
				setErrorStatement(key, dbName, groupName, entitlementList, aliasName, errorBuffer, true);
			}
			else
			{
				createDBUser(loginName, loginName, dbName.toString(), groupName, connection, true);
			}
		}
		else
		{
			// With ADD, modifyDBUser checks that the group exists before changing it.
			modifyDBUser(groupName, loginName, dbName.toString(), connection, DB_GROUP_OP.ADD);
		}
	}

	/**
	 * Builds the localized message in a new buffer, leaving the caller's buffer as it was, and
	 * stores it as a failed result on key. isAlias chooses between the alias-conflict message and
	 * the several-entitlements message.
	 */
	public void setErrorStatement(ProvisioningPlan.AttributeRequest key, StringBuffer dbName, String groupName,
			List entitlementList, String alias, StringBuffer errorBuffer, boolean isAlias)
	{
		errorBuffer = new StringBuffer();
		if(isAlias)
		{
			Message deleteErrorMsg = new Message("sybase_error_message_for_alias_in_create_login_user",
					new Object[]{dbName.toString(), groupName, alias, dbName.toString()});
			errorBuffer.append(new Message(deleteErrorMsg.getLocalizedMessage(), new Object[0]));
			setErrorStatus(key, errorBuffer);
		}
		else
		{
			Message deleteErrorMsg = new Message("sybase_error_message_for_database_group_in_create_login_user_list",
					new Object[]{dbName.toString(), groupName, entitlementList});
			errorBuffer.append(new Message(deleteErrorMsg.getLocalizedMessage(), new Object[0]));
			setErrorStatus(key, errorBuffer);
		}
	}

	/**
	 * Each call replaces the request's result with a new failed one that holds only this message.
	 */
	private void setErrorStatus(ProvisioningPlan.AttributeRequest key, StringBuffer error)
	{
		if(log.isErrorEnabled()) log.error("Error at setErrorStatus:-" + error);
		ProvisioningResult presult = new ProvisioningResult();
		presult.setStatus("failed");
		presult.addError(error.toString());
		key.setResult(presult);
	}

	/**
	 * Runs sp_adduser inside dbName with the login name, the name for the DB user and the group.
	 * Callers pass the DB user name first and the login second, and the binding puts them into
	 * sp_adduser's order: login first.
	 */
	public void createDBUser(String userName, String nativeIdentity, String dbName, String groupName,
			Connection connection, boolean isGroupAssigned) throws ConnectorException
	{
		CallableStatement cstmt = null;
		String sql = null;
		try
		{
			useDatabase(dbName, connection);
			StringBuilder query = new StringBuilder();
			// Three placeholders; the second and third are bound only when userName and groupName
			// are given.
			query.append("sp_adduser ?, ?, ? ");
			sql = query.toString();
			if(log.isDebugEnabled()) log.debug("createDBUser query is  " + sql);
			cstmt = connection.prepareCall(sql);
			int count = 1;
			cstmt.setString(count, nativeIdentity);
			if(userName != null)
			{
				count++;
				cstmt.setString(count, userName);
			}
			if(groupName != null)
			{
				count++;
				cstmt.setString(count, groupName);
			}
			cstmt.execute();
		}
		catch(SQLException e)
		{
			throw new ConnectorException(e);
		}
		catch(ConnectorException e)
		{
			throw e;
		}
		finally
		{
			JDBCUtil.closeStatement(cstmt);
		}
	}

	/**
	 * Creation path. isAdd true makes the attribute methods require that the login or role does
	 * not exist yet.
	 */
	public void create(ProvisioningPlan.AbstractRequest objectReq, boolean isAccount) throws ConnectorException, GeneralException {
		boolean isAdd = true;
		Schema schema = null;
		if ( isAccount ) {
			schema = getSchema( "account" );
			setUserAttributes(objectReq, isAdd, schema);
		} else {
			schema = getSchema( "group" );
			setGroupAttributes(objectReq, isAdd, schema);
		}
	}

	/**
	 * Creates or modifies a server role. The password and member_roles values of Add and Set
	 * requests are collected, and the role's existence in master decides whether creation or
	 * modification may go on. The connection is opened here and closed at the end. On
	 * modification, permission requests are refused only after the member roles have already been
	 * changed.
	 */
	private void setGroupAttributes(ProvisioningPlan.AbstractRequest objectReq, boolean isAdd, Schema schema) throws ConnectorException{

		String nativeIdentity = objectReq.getNativeIdentity();
		List provisioning_list = null;
		provisioning_list = objectReq.getAttributeRequests();
		ProvisioningPlan.AttributeRequest provElements = null;
		String objAttrName = null;
		Object objAttrValue = null;
		Map attrMap = new HashMap();
		Connection connection = null;
		List memberroles = new ArrayList();
		if(provisioning_list != null){
			for (ListIterator itrProvList = provisioning_list.listIterator(); (itrProvList !=null) && itrProvList.hasNext();) {
				provElements = (ProvisioningPlan.AttributeRequest) itrProvList.next();
				objAttrName = provElements.getName();
				objAttrValue = provElements.getValue();
				ProvisioningPlan.Operation op = provElements.getOp();
				String opName = op.name();
				// Remove requests are not collected; only Add and Set contribute.
				if((opName.equals("Add"))
						|| (opName.equals("Set")))
				{
					if(objAttrName.equalsIgnoreCase("password"))
						attrMap.put("password", objAttrValue);
					if(objAttrName.equalsIgnoreCase("member_roles")){
						if(objAttrValue != null && objAttrValue instanceof String)
							memberroles.add((String)objAttrValue);
						else if(objAttrValue != null && objAttrValue instanceof List)
							memberroles.addAll((List)objAttrValue);
					}
				}
			}
		}
		try {
			connection = getConnection(schema, null);
			boolean exist = false;
			String master = "master";
			// Roles live at server level; the database argument is not read for ROLE lookups.
			exist = checkForExistence(EntityType.ROLE, master, nativeIdentity, connection);
			if(isAdd){
				if(exist)
				{
					throw new ConnectorException("Role "+nativeIdentity+" already exist on the server");
				}
				else{

	    			createUserRole(attrMap, nativeIdentity, connection);
				}
			}else{
				// Modification needs an existing role.
				if(!exist){
					throw new ConnectorException("Role "+nativeIdentity+" does not exist on the server");
				}else
				{
					if (log.isDebugEnabled()) log.debug("memberroles os " + memberroles);
					modifyRole(attrMap, nativeIdentity, memberroles, connection);
					// modifyRole has already run when this error is raised.
					List permRequestList = objectReq.getPermissionRequests();
					if(permRequestList != null){
						if (log.isDebugEnabled()) log.debug("Direct Permission is no longer supported");
						throw new Exception("Direct Permission is no longer supported");
					}
				}
			}
		} catch (Exception e) {
			throw new ConnectorException(e);
		}finally {
    		JDBCUtil.closeConnection(connection);
    	}

	}

	/**
	 * Replaces a role's member roles with the requested list. Every requested role must exist, and
	 * missing ones are reported together. Then all current members from sp_displayroles are
	 * revoked in one REVOKE and the requested ones granted in one GRANT. Example: current [r1, r2]
	 * and requested [r3] give "REVOKE ROLE ?,? FROM ?" then " GRANT ROLE ? TO ?". An empty request
	 * revokes every member and grants none.
	 */
	private void modifyRole(Map<String, Object> attr, String rolename, List<String> memeberroles, Connection connection)
			throws ConnectorException {
		PreparedStatement statement = null;
		boolean found = false;

		try {
			String tempRole = null;
			String errorlist = "";
			int memeberrolesSize = memeberroles.size();
			for (int i = 0; i < memeberrolesSize; i++) {
				tempRole = memeberroles.get(i);
				found = checkForExistence(EntityType.ROLE, "master", tempRole, connection);
				if (!found) {
					errorlist += "Role " + tempRole + " not found ";
				}
			}
			if (errorlist.length() > 0) {
				throw new ConnectorException(errorlist);
			}

			// get list of all memember roles of Role rolename
			List existingRoles = (List) this.getMemeberRoles(rolename, connection);
			int existingRolesSize = existingRoles.size();
			String sql = "";

			if (!existingRoles.isEmpty()) {
				sql = "REVOKE ROLE " + this.getPlaceHolder(existingRolesSize) + " FROM " + "?";
				if (log.isDebugEnabled()) {
					log.debug("revoke query  is " + sql);
				}
				statement = getStatement(connection, sql);

				// set List of roles to be revoked
				for (int j = 0; j < existingRolesSize; j++) {
					statement.setString(j + 1, (String) existingRoles.get(j));
				}
				// The role being changed is the last parameter, after all member names.
				statement.setString(existingRolesSize + 1, rolename);

				executeStatement(statement, false);

				JDBCUtil.closeStatement(statement);
				statement = null;
			}

			if (!memeberroles.isEmpty()) {
				sql = " GRANT ROLE " + this.getPlaceHolder(memeberrolesSize) + " TO " + "?";
				if (log.isDebugEnabled()) {
					log.debug("grant role query  is " + sql);
				}
				statement = getStatement(connection, sql);

				// set List of roles to be granted;
				for (int j = 0; j < memeberrolesSize; j++) {
					statement.setString(j + 1, memeberroles.get(j));
				}
				statement.setString(memeberrolesSize + 1, rolename);

				executeStatement(statement, false);

				JDBCUtil.closeStatement(statement);
				statement = null;
			}

		} catch (Exception e) {
			throw new ConnectorException(e);
		}
	}

	/**
	 * Builds a comma-separated list of placeholders: 3 gives "?,?,?", and 0 or less gives an empty
	 * string.
	 */
	private String getPlaceHolder(int count) {
		StringBuffer queryHolder = new StringBuffer();
		while (count > 0) {
			queryHolder.append((count == 1) ? "?" : "?,");
			count--;
		}
		return queryHolder.toString();
	}

	/**
	 * Creates a role in master with CREATE ROLE, writing the name and the optional password as
	 * quoted literals through Util.quoteSQLPassword. A copy with the password replaced by
	 * asterisks is handed to setMaskedSQL.
	 */
	private void createUserRole(Map<String, Object> attr, String rolename, Connection connection)
			throws ConnectorException {
		PreparedStatement statement = null;

		useDatabase("master", connection);

		// stays null when no password is given, so the plain query is recorded
		StringBuilder maskQuery = null;

		StringBuilder val = new StringBuilder();
		val.append("CREATE ROLE ");
		// The statement has no placeholders; the name and password are written into its text.
		val.append("'" + Util.quoteSQLPassword(rolename) + "'");
		String passwd = (String) attr.get("password");
		if (passwd != null) {
			val.append(" WITH passwd ").append("'");
			maskQuery = new StringBuilder(val.toString());
			val.append(Util.quoteSQLPassword(passwd));
			maskQuery.append(Util.quoteSQLPassword("********"));
			val.append("'");
			maskQuery.append("'");
		}

		try {
			// Without a password the real and masked texts are the same, so val is handed over.
			setMaskedSQL(maskQuery != null ? maskQuery.toString() : val.toString());
			statement = getStatement(connection, val.toString());
			executeStatement(statement, false);
		} catch (Exception e) {
			// an offline database or an incomplete load does not fail the role creation
			if (!e.getMessage().toLowerCase().contains("is currently offline")
					&& !e.getMessage().toLowerCase().contains("load database incomplete")) {
				throw new ConnectorException(e);
			}
		} finally {
			JDBCUtil.closeStatement(statement);
			statement = null;
		}
	}

	/**
	 * Sets the user attributes for a provisioning request
	 * 
	 * @param objectReq
	 *            The provisioning request
	 * @param isAdd
	 *            Whether this is plan for creating a user or modifying a user
	 * @param schema
	 *            The schema used to obtain the connection
	 * @throws ConnectorException
	 */
	private void setUserAttributes(ProvisioningPlan.AbstractRequest objectReq, boolean isAdd, Schema schema)
			throws ConnectorException {

		// Turns an account request into provisioning calls. The identity is classified, the plan
		// is scanned for several entitlements on one database, and each attribute request is
		// sorted into scalar settings or into maps by operation for roles, DB users, database
		// groups and aliases. Only login users are provisioned: creation needs the login to be
		// absent and goes to createLoginUser, modification needs it present and goes to
		// modifyLoginUser. The connection is opened here and closed at the end.
		String identity = null;
		Connection connection = null;
		DB_GROUP_OP op = DB_GROUP_OP.UNKNOWN;

		// Filled by scanPlanForRedandancy with database names mapped to their planned
		// entitlements.
		MultiMap multimap_attrReq = new MultiValueMap();

		try {
			String nativeIdentity = objectReq.getNativeIdentity();
			if (log.isDebugEnabled()) {
				log.debug("setUserAttributes nativeIdentity received " + nativeIdentity);
			}

			List directAddDbUserList = new ArrayList();
			List addDbUserList = new ArrayList();
			List directSetDbUserList = new ArrayList();
			List setDbUserList = new ArrayList();
			List directRemoveDbUserList = new ArrayList();
			List removeDbUserList = new ArrayList();

			HashMap hMap_roles = new HashMap();

			HashMap hMap_roleAddList = new HashMap();
			HashMap hMap_roleSetList = new HashMap();
			HashMap hMap_roleRemoveList = new HashMap();

			HashMap hMap_dbuser = new HashMap();

			HashMap hMap_dbGroups = new HashMap();
			HashMap hMap_dbGroupsAddList = new HashMap();
			HashMap hMap_dbGroupsRemoveList = new HashMap();

			HashMap hMap_aliasAddList = new HashMap();
			HashMap hMap_aliasSetList = new HashMap();
			HashMap hMap_aliasRemoveList = new HashMap();

			HashMap hMap_aliases = new HashMap();

			connection = getConnection(schema, null);

			// initializing
			populateDBList(connection);

			// An account identity without a database part, such as "jdoe", is classed LOGINUSER
			// and kept whole.
			StringBuffer databaseName = new StringBuffer();
			identity = getManagedSystemName(nativeIdentity, databaseName, ObjectType.ACCOUNT);

			if (log.isDebugEnabled()) {
				log.debug("usertype is <" + _type + ">");
			}

			if (_type.equals(EntityType.UNKNOWN)) {
				throw new ConnectorException("User not received properly");
			}

			String objAttrName = null;
			Object objAttrValue = null;

			ProvisioningPlan.AttributeRequest provElements = null;
			ProvisioningPlan.AttributeRequest addDBUserReq = null, setDBUserReq = null, removeDBUserReq = null;

			Map attrMap = new HashMap();
			ProvisioningPlan.Operation operation;
			String opName;

			List provisioning_list = objectReq.getAttributeRequests();
			if (provisioning_list != null) {
				// The scan comes before the main loop, so later steps can see every entitlement
				// planned for a database.
				multimap_attrReq = scanPlanForRedandancy(provisioning_list, multimap_attrReq);
				ListIterator itrProvList = provisioning_list.listIterator();
				while (itrProvList.hasNext()) {
					provElements = (ProvisioningPlan.AttributeRequest) itrProvList.next();

					objAttrName = provElements.getName();
					objAttrValue = provElements.getValue();
					operation = provElements.getOp();
					opName = operation.name();

					// Scalar settings come only from Add and Set requests; Remove is ignored for
					// them.
					if (opName.equals("Add") || opName.equals("Set")) {
						if (objAttrName.equalsIgnoreCase("password")) {
							attrMap.put("password", objAttrValue);
							// currentPassword and preExpire come from the request's arguments.
							// modifyLoginUser uses them to choose between an admin change and a
							// self-service change.
							if (provElements.getArgs() != null && provElements.getArgs().containsKey("currentPassword")) {
								attrMap.put("currentPassword", provElements.getArgs().get("currentPassword"));
							}
							if (provElements.getArgs() != null && provElements.getArgs().containsKey("preExpire")) {
								attrMap.put("preExpire", provElements.getArgs().getBoolean("preExpire"));
							}

						}
						if (objAttrName.equalsIgnoreCase("groupname")) {
							attrMap.put("groupname", objAttrValue);
							op = DB_GROUP_OP.ADD;
						}
						if (objAttrName.equalsIgnoreCase("default_database")) {
							attrMap.put("default_database", objAttrValue);

						}
						if (objAttrName.equalsIgnoreCase("default_language")) {
							attrMap.put("default_language", objAttrValue);

						}
						if (objAttrName.equalsIgnoreCase("full_name")) {
							attrMap.put("full_name", objAttrValue);

						}
						if (objAttrName.equalsIgnoreCase("password_expiration_interval")) {
							attrMap.put("password_expiration_interval", objAttrValue);

						}
					}

					// Role maps keep the request as key, so errors land on that request.
					if (objAttrName.equalsIgnoreCase("roles")) {
						if (opName.equals("Add"))
							hMap_roleAddList.put(provElements, objAttrValue);

						if (opName.equals("Set")) {
							hMap_roleSetList.put(provElements, objAttrValue);
						}

						if (opName.equals("Remove")) {
							hMap_roleRemoveList.put(provElements, objAttrValue);
						}
					}

					if (objAttrName.equalsIgnoreCase("db_user_name_detail")) {

						if (opName.equals("Add")) {
							// A string value joins the plain list, while a list value replaces the
							// direct list. With two list-valued requests of one operation, only
							// the last one is kept.
							if ((objAttrValue) instanceof String) {
								addDbUserList.add((String) objAttrValue);
							} else if ((objAttrValue) instanceof List) {
								directAddDbUserList = (List) objAttrValue;
							}

							addDBUserReq = provElements;
							// Set by an Add, Set or Remove of db_user_name_detail and never
							// cleared in this method.
							_isDbUserNameDetail_active = true;
						}

						if (opName.equals("Set")) {
							if ((objAttrValue) instanceof String) {
								setDbUserList.add((String) objAttrValue);
							} else if ((objAttrValue) instanceof List) {
								directSetDbUserList = (List) objAttrValue;
							}
							setDBUserReq = provElements;
							_isDbUserNameDetail_active = true;
						}

						if (opName.equals("Remove")) {
							if ((objAttrValue) instanceof String) {
								removeDbUserList.add((String) objAttrValue);
							} else if ((objAttrValue) instanceof List) {
								directRemoveDbUserList = (List) objAttrValue;
							}
							removeDBUserReq = provElements;
							_isDbUserNameDetail_active = true;
						}
					}
					// Only Add and Remove of database_groups are collected.
					if (objAttrName.equalsIgnoreCase("database_groups")) {
						if (opName.equals("Add"))
							hMap_dbGroupsAddList.put(provElements, objAttrValue);

						if (opName.equals("Remove")) {
							op = DB_GROUP_OP.REMOVE;
							attrMap.put("groupname", objAttrValue);
							hMap_dbGroupsRemoveList.put(provElements, objAttrValue);
						}
					}

					if (objAttrName.equalsIgnoreCase("aliases")) {
						if (opName.equals("Add"))
							hMap_aliasAddList.put(provElements, objAttrValue);

						if (opName.equals("Set")) {
							hMap_aliasSetList.put(provElements, objAttrValue);
						}

						if (opName.equals("Remove")) {
							hMap_aliasRemoveList.put(provElements, objAttrValue);
						}
					}

				}
			} else {
				if (log.isDebugEnabled()) {
					log.debug("No attribure request received for " + nativeIdentity);
				}
			}

			boolean isEntityPresent = false;

			if (_type.equals(EntityType.LOGINUSER)) {
				if (!hMap_roleAddList.isEmpty()) {
					hMap_roles.put("Add", hMap_roleAddList);
				}

				if (!hMap_roleRemoveList.isEmpty()) {
					hMap_roles.put("Remove", hMap_roleRemoveList);
				}

				if (!hMap_roleSetList.isEmpty()) {
					hMap_roles.put("Set", hMap_roleSetList);
				}

				if (!hMap_aliasAddList.isEmpty()) {
					hMap_aliases.put("Add", hMap_aliasAddList);
				}

				if (!hMap_aliasRemoveList.isEmpty()) {
					hMap_aliases.put("Remove", hMap_aliasRemoveList);
				}

				if (!hMap_aliasSetList.isEmpty()) {
					hMap_aliases.put("Set", hMap_aliasSetList);
				}

				// Both the Add and Remove maps are stored whenever either is non-empty, so the
				// handlers may find an empty map under one of the keys.
				if (!hMap_dbGroupsAddList.isEmpty() || !hMap_dbGroupsRemoveList.isEmpty()) {
					hMap_dbGroups.put("Add", hMap_dbGroupsAddList);
					hMap_dbGroups.put("Remove", hMap_dbGroupsRemoveList);
				}

				// Example: Add "db1.jdoe" and Add ["db2.jdoe", "db3.jdoe"] give addDbUserList
				// [db1.jdoe, db2.jdoe, db3.jdoe].
				if (!directAddDbUserList.isEmpty()) {
					int addDBSize = directAddDbUserList.size();
					for (int i = 0; i < addDBSize; i++) {
						addDbUserList.add((String) directAddDbUserList.get(i));
					}
				}
				// The key is the last Add request for db_user_name_detail, or null when there was
				// none; the list is then empty and the handlers skip it.
				HashMap tempAdd = new HashMap();
				tempAdd.put(addDBUserReq, addDbUserList);
				hMap_dbuser.put("Add", tempAdd);

				if (!directRemoveDbUserList.isEmpty()) {
					int removeDBSize = directRemoveDbUserList.size();
					for (int i = 0; i < removeDBSize; i++) {
						removeDbUserList.add((String) directRemoveDbUserList.get(i));
					}
				}
				HashMap tempRemove = new HashMap();
				tempRemove.put(removeDBUserReq, removeDbUserList);
				hMap_dbuser.put("Remove", tempRemove);

				if (!directSetDbUserList.isEmpty()) {
					int setDBSize = directSetDbUserList.size();
					for (int i = 0; i < setDBSize; i++) {
						setDbUserList.add((String) directSetDbUserList.get(i));
					}
				}
				HashMap tempSet = new HashMap();
				tempSet.put(setDBUserReq, setDbUserList);
				hMap_dbuser.put("Set", tempSet);

				// Login existence is checked in master by exact name.
				isEntityPresent = checkForExistence(EntityType.LOGINUSER, "master", identity, connection);
				if (isAdd) {
					if (isEntityPresent)
						throw new ConnectorException("Login user " + identity + " already exist on Sybase server ");
					else
						createLoginUser(attrMap, identity, connection, hMap_roles, hMap_dbuser, hMap_dbGroups,
								hMap_aliases, multimap_attrReq, isAdd);
				} else {
					if (!isEntityPresent)
						throw new ConnectorException("Login user " + identity + " does not exist on Sybase server ");
					else
						modifyLoginUser(attrMap, identity, connection, hMap_roles, hMap_dbuser, hMap_dbGroups,
								hMap_aliases, schema, multimap_attrReq, isAdd);
				}
			} else {
				throw new ConnectorException("Database User provisioning is not supported ");
			}
		} catch (Exception e) {
			// Every failure, including the checks above, reaches the caller wrapped in a
			// ConnectorException.
			throw new ConnectorException(e);
		} finally {
			JDBCUtil.closeConnection(connection);
		}
	}

	/**
	 * For Add requests of database_groups and aliases, files each value under its database part,
	 * so later steps can see when one database gets more than one entitlement. Example: aliases
	 * "sales.dbo" and database_groups "sales.grp" give sales -> ["sales.dbo", "sales.grp"]. Each
	 * such value must contain a ".", because substring(0, -1) throws otherwise.
	 */
	public MultiMap scanPlanForRedandancy(List<ProvisioningPlan.AttributeRequest> attributeRequests,
			MultiMap userGroupNameMap)
			throws SchemaNotDefinedException, ObjectNotFoundException, ConnectionFailedException, ConnectorException {
		if (log.isDebugEnabled()) {
			log.debug("scanPlanForRedandancy---------");
		}

		ProvisioningPlan.AttributeRequest provElements = new ProvisioningPlan.AttributeRequest();
		Object object = null;
		String dBUserNativeIdentity = null;
		List dBUserNativeIdentityList = null;

		if (!Util.isEmpty(attributeRequests)) {

			ListIterator itrProvList = attributeRequests.listIterator();
			while (itrProvList.hasNext()) {
				provElements = (ProvisioningPlan.AttributeRequest) itrProvList.next();
				String objAttrName = provElements.getName();
				ProvisioningPlan.Operation op = provElements.getOp();
				String opName = op.name();

				// Attribute names are compared case-sensitively here, unlike the equalsIgnoreCase
				// tests in setUserAttributes.
				if (opName.equals("Add") && (objAttrName.equals("database_groups") || objAttrName.equals("aliases"))) {

					object = provElements.getValue();
					if (object instanceof String) {
						dBUserNativeIdentity = (String) object;
						int delmiterIndex = dBUserNativeIdentity.indexOf(".");
						// The database part is trimmed, so " sales .grp" is filed under "sales".
						String dbName = dBUserNativeIdentity.substring(0, delmiterIndex).trim();
						userGroupNameMap.put(dbName, dBUserNativeIdentity);
						// A string value is finished; continue skips the list test.
						continue;
					}
					if (object instanceof List) {
						dBUserNativeIdentityList = (List) object;
						Iterator listIter = dBUserNativeIdentityList.iterator();
						while (listIter.hasNext()) {
							dBUserNativeIdentity = (String) listIter.next();
							int delmiterIndex = dBUserNativeIdentity.indexOf(".");
							String dbName = dBUserNativeIdentity.substring(0, delmiterIndex).trim();
							userGroupNameMap.put(dbName, dBUserNativeIdentity);

						}
					}

				}

			}
		}

		// The multimap passed in is filled and returned.
		return userGroupNameMap;
	}

	/**
	 * Splits a "database.name" native identity into its name part and appends
	 * the database part to the given buffer. Also sets the detected entity type.
	 */
	private String getManagedSystemName(String nativeIdentity, StringBuffer databaseName, ObjectType objectType) throws ConnectorException {
		// Splits the identity at its first "." and trims both parts, then records its
		// classification from checkUserType in _type. With sales in _dblist, ("sales.jdoe",
		// ACCOUNT) returns "jdoe" as DBUSER, and ("sales.grp1", DATABASE_GROUP) returns "grp1" as
		// DBGROUP. With "other" not in the list, ("other.jdoe", ACCOUNT) is LOGINUSER and returns
		// "other.jdoe" whole, though "other" is still appended to the buffer. GROUP names always
		// end as UNKNOWN.
		int delmiterIndex = nativeIdentity.indexOf(".");
		String identity = nativeIdentity;
		String dbName = null;
		// This call resets the instance's entity type and later checks read it from here. Callers
		// must read it before the next call.
		_type = EntityType.UNKNOWN;
		if (delmiterIndex != -1) {
			identity = nativeIdentity.substring(delmiterIndex + 1).trim();
			dbName = nativeIdentity.substring(0, delmiterIndex).trim();
			// ".jdoe" has an empty database part: an account is then LOGINUSER, and other kinds
			// stay UNKNOWN.
			if (!Util.isNullOrEmpty(dbName)) {
				_type = checkUserType(dbName, objectType);
				databaseName.append(dbName);
			} else if (objectType.equals(ObjectType.ACCOUNT)) {
				_type = EntityType.LOGINUSER;
			}
		} else if (objectType.equals(ObjectType.ACCOUNT)) {
			_type = EntityType.LOGINUSER;
		}
		// login users keep the full native identity
		if (_type.equals(EntityType.LOGINUSER)) {
			identity = nativeIdentity;
		}
		return identity;
	}

	/**
	 * Moves a DB user into a group with sp_changegroup. The group must exist in the database.
	 * REMOVE and UNKNOWN are refused, and a null group makes no change.
	 */
	public void modifyDBUser(String grpName, String nativeIdentity,
			String dbName, Connection connection, DB_GROUP_OP oper)
					throws ConnectorException, GeneralException {
		CallableStatement cstmt = null;
		String sql;
		StringBuffer str;
		boolean dbFound;
		if (log.isDebugEnabled()) {
			log.debug("Entering modifyDBUser " + dbName);
		}

		if (grpName != null) {
			try {
				if(oper == DB_GROUP_OP.ADD || oper == DB_GROUP_OP.SET){
					// checkForExistence calls useDatabase for DBGROUP, which is what puts
					// sp_changegroup in the right database.
					dbFound = checkForExistence(EntityType.DBGROUP,dbName, grpName,connection);
					if (!dbFound) {
						if (log.isDebugEnabled()) {
							log.debug("DB Group " + grpName + " not found on database " + dbName);
						}
						throw new ConnectorException ("DB Group " + grpName + " not found on database " + dbName);
					}
					str = new StringBuffer();
					// sp_changegroup takes the group first and the user second.
					str.append("sp_changegroup ?, ?");

					sql = str.toString();
					if (log.isDebugEnabled()) {
						log.debug("The SQL statement for modifyDBUser method is "+ sql);
					}
					cstmt = connection.prepareCall(sql);
					int count=1;
					if (grpName != null) {
						cstmt.setString(count, grpName);
					}
					if (nativeIdentity != null) {
						count++;
						cstmt.setString(count, nativeIdentity);
					}

					// Execute the Callable
					cstmt.executeUpdate();
				}
				else{
					throw new ConnectorException ("Remove database group operation not supported for database user");
				}

			}catch(ConnectorException e){
				throw e;
			}
			catch (Exception e) {
				throw new ConnectorException(e);
			} finally {
				JDBCUtil.closeStatement(cstmt);
			}
		} else {
			if (log.isDebugEnabled()) {
				log.debug("Nothing needs to be changed on database");
			}

		}
	}

	/**
	 * Runs a lookup by name and reports whether any row came back. DBUSER and DBGROUP switch to
	 * the given database and read its sysusers. LOGINUSER and ROLE use master-qualified queries
	 * and ignore dbName. Only these four types have a query.
	 */
	private boolean checkForExistence(EntityType type, String dbName, String loginName,Connection connection)throws ConnectorException{
		PreparedStatement statement = null;
		ResultSet result = null;
		String query = null;
		boolean found = false;
		StringBuffer queryBuffer = new StringBuffer();
		try{
			if(type == EntityType.LOGINUSER){
				query = getEntitySQL(EntityType.SINGLELOGINUSER);
			}
			else if (type == EntityType.DBUSER){
				useDatabase(dbName,connection);
				// gid<>uid selects user rows rather than group rows; user_name(uid) gives the name
				// in this database.
				queryBuffer.append("select user_name(uid) as username  from sysusers where gid<>uid and user_name(uid) =?");
				query = queryBuffer.toString();
			}
			else if(type == EntityType.ROLE){
				query = getEntitySQL(EntityType.SINGLEROLE);
			}else if (type == EntityType.DBGROUP){
				useDatabase(dbName,connection);
				// uid=gid marks a group row.
				queryBuffer.append("select * from sysusers where uid=gid and name=?");
				query = queryBuffer.toString();
			}
			if (log.isDebugEnabled()) {
				log.debug("checkForExistence for entity " + type + " query is  "+ query);
			}
			statement = getStatement(connection, query);
			if (loginName != null) {
				statement.setString(1, loginName);
			}
			result = executeStatement(statement, true);
			if(result.next()){
				found = true;
			}
		}catch(Exception e){
			throw new ConnectorException(e);
		}finally{
			JDBCUtil.closeStatement(statement);
			JDBCUtil.closeResult(result);
		}
		return found;
	}

	/**
	 * Exact, case-sensitive membership in _dblist; false when the list is empty.
	 */
	private boolean isDbNameValid(String databaseName){
		boolean found = false;

		if(_dblist != null && !_dblist.isEmpty()){
			found = _dblist.contains(databaseName);
		}
		return found;
	}

	/**
	 * Changes an existing login in this order: default database, default language and full name
	 * through sp_modifylogin, then the password, then the expiration interval. Problems with the
	 * database, language or password length are collected and thrown together at the end, after
	 * the other changes have already been made. Only when there are none does it go on to the
	 * entitlement handlers.
	 */
	public void modifyLoginUser(Map<String, Object> loginUserMap,String nativeIdentity, Connection connection,HashMap<String, HashMap<ProvisioningPlan.AttributeRequest, Object>> hroleMap, HashMap<String,HashMap<ProvisioningPlan.AttributeRequest, List<String>>> hdbUsersList, HashMap<String, HashMap<ProvisioningPlan.AttributeRequest, Object>> hMap_dbGroups, HashMap<String, HashMap<ProvisioningPlan.AttributeRequest, Object>> hMap_aliases,Schema schema,@SuppressWarnings("rawtypes") MultiMap multimap_attrReq,boolean isAdd)throws ConnectorException {

		String query = null;
		String errorlist = "";
		boolean found = false;


		CallableStatement cstmt = null;
		StringBuffer str;
		try {

			String dbName = (String) loginUserMap.get("default_database");


			str = new StringBuffer();
			// A database outside _dblist is reported instead of set.
			if (dbName != null) {
				found=isDbNameValid(dbName);
				if(found){

					str.append("sp_modifylogin ?, defdb, ?");
					query = str.toString();

					if (log.isDebugEnabled()) {
						log.debug("The SQL for modify is "+ query);
					}
					cstmt = connection.prepareCall(query);
					int count = 1;
					cstmt.setString(count, nativeIdentity);

					if (dbName != null) {
						count++;
						cstmt.setString(count, dbName);
					}
					cstmt.execute();
					cstmt.close();

				}
				else
					errorlist +="Default DB "+ dbName +" not found ";

			}

			String defLanguage = (String) loginUserMap.get("default_language");
			// us_english is neither looked up nor set.
			if (defLanguage != null && !defLanguage.equals("us_english")) {
				found=checkifLangExist(defLanguage,connection);
				if(found){

					str = null;
					str = new StringBuffer();
					str.append("sp_modifylogin ?, deflanguage, ?");
					query = str.toString();

					if (log.isDebugEnabled()) {
						log.debug("The SQL for modify is "+ query);
					}
					cstmt = connection.prepareCall(query);
					int count = 1;
					cstmt.setString(count, nativeIdentity);

					if (defLanguage != null) {
						count++;
						cstmt.setString(count, defLanguage);
					}
					cstmt.execute();
					cstmt.close();

				}
				else
					errorlist +="Default Language "+ defLanguage +" not found ";
			}

			// change sp modlogin for fullname
			String fullname = (String) loginUserMap.get("full_name");
			if (fullname != null) {

				str = null;
				str = new StringBuffer();
				str.append("sp_modifylogin ?, fullname, ?");
				query = str.toString();

				if (log.isDebugEnabled()) {
					log.debug("The SQL for modify is "+ query);
				}
				cstmt = connection.prepareCall(query);
				int count = 1;
				cstmt.setString(count, nativeIdentity);

				if (fullname != null) {
					count++;
					cstmt.setString(count, fullname);
				}
				cstmt.execute();
				cstmt.close();
			}
			String chgPasswd = loginUserMap.get("password") != null ? (String) loginUserMap.get("password") : null;
			String currentPasswd = loginUserMap.get("currentPassword") != null ? (String) loginUserMap.get("currentPassword") : null;
			// preExpire is false when the request had no such argument.
			Boolean isPreExpire = loginUserMap.get("preExpire") != null ?  ((Boolean) loginUserMap.get("preExpire")): false;
			if (chgPasswd != null){
				// Connection password from the schema configuration, used as the caller password
				// for sp_password in the admin context.
				String adminPassword = (String) getEncryptedSchemaConfig(schema, "password");
				// minPasswdlength returns -1 when sp_displaylogin reports no minimum, and then any
				// length passes.
				int pwdlen = minPasswdlength(nativeIdentity,connection);
				if(chgPasswd.length() < pwdlen)
					errorlist +="Password length is less then the minimum "+pwdlen+" ";
				else{
					// Example: a new password with no current password, or with preExpire true,
					// goes through the admin connection. A new and a current password without
					// preExpire go through the login's own connection.
					if ((isPreExpire !=null && isPreExpire) || currentPasswd == null || currentPasswd.isEmpty()){
						// admin context
						if (log.isDebugEnabled()) {
							log.debug("Password change executed from admin context.");
						}
						changePassword(nativeIdentity, connection, chgPasswd, adminPassword);
					}
					else
						changePasswordBySelfServe(connection,nativeIdentity,chgPasswd,currentPasswd);
				}
			}

			//expiration policy setup for the user
			if(loginUserMap.get("password_expiration_interval")!=null){
				setPasswordExpirationInterval(nativeIdentity,(String)loginUserMap.get("password_expiration_interval"),connection);
			}

			// Thrown after the changes above have already been applied.
			if (errorlist != null && errorlist.length() > 0) {
				if (log.isErrorEnabled()) {
					log.error("errorlist "+ errorlist);
				}
				throw new ConnectorException(errorlist);

			}

			// The same handler choice as in createLoginUser, written as the opposite test.
			if(!_isDbUserNameDetail_active && hMap_dbGroups!= null){
				handleDbUserGroup(loginUserMap,nativeIdentity,hroleMap,hMap_dbGroups,hMap_aliases,connection,multimap_attrReq,isAdd);
			}
			else{
				handleRolesAndDBUserList(loginUserMap,nativeIdentity,hroleMap,hdbUsersList,hMap_dbGroups,hMap_aliases,connection,multimap_attrReq,isAdd);
			}

		} catch (ConnectorException e) {
			throw e;
		} catch (Exception e) {
			throw new ConnectorException(e);
		}
	}

	/**
	 * Changes the password on a connection opened as the login itself with its current password,
	 * passing the new one as the NEWPASSWORD driver property. The login details are read on the
	 * admin connection first, and sp_password runs only when they report "Password expired" as NO.
	 * When no connection comes back, nothing is changed here.
	 */
	private void changePasswordBySelfServe(Connection adminCon,String nativeIdentity, String chgPasswd, String currentPasswd)throws SQLException,GeneralException{
		if(log.isDebugEnabled()){
			log.debug("changePasswordBySelfServe execute: Native identity, chgPasswd and currentPasswd present.");
		}
		Connection selfserveConnection;
		Properties properties = new Properties();
		String driverClass = (String)getAttributes().get("driverClass");
		String url = (String)getAttributes().get("url");
		properties.put("NEWPASSWORD", chgPasswd);
		HashMap nativeIdentitydetails = getDisplayLoginDetails(nativeIdentity, adminCon);
		// driverClass and url come from the connector attributes, so this connection reaches the
		// same server.
		selfserveConnection =JDBCUtil.getConnection(driverClass,null,url, nativeIdentity, currentPasswd,properties);
		if(selfserveConnection !=null){
			// On this connection, the current password is the caller password for sp_password.
			if(nativeIdentitydetails != null && nativeIdentitydetails.containsKey("password_expired") && "NO".equalsIgnoreCase((String)nativeIdentitydetails.get("password_expired")) )
				changePassword(nativeIdentity, selfserveConnection, chgPasswd, currentPasswd);
			selfserveConnection.close();
		}
	}
	/**
	 * Runs sp_password with the caller password, the new password and the login name, in that
	 * order. The caller password is the admin's in the admin context and the login's current
	 * password in self-service.
	 */
	private void changePassword(String nativeIdentity,Connection connection,String chgPasswd,String adminPassword)throws SQLException{
		CallableStatement cstmt = null;
		StringBuffer str;
		str = new StringBuffer();
		str.append("sp_password ?,?,?");
		String query = str.toString();
		if (log.isDebugEnabled()) {
			log.debug("The SQL for modify is "+ query);
		}
		cstmt = connection.prepareCall(query);
		int count = 1;
		cstmt.setString(count, adminPassword);

		if (chgPasswd != null) {
			count ++;
			cstmt.setString(count, chgPasswd);
		}

		if (nativeIdentity != null) {
			count ++;
			cstmt.setString(count, nativeIdentity);
		}
		cstmt.execute();
		cstmt.close();

		if (log.isDebugEnabled()) {
			log.debug("changePassword executed successful.");
		}
	}

	/**
	 * Reads the minimum password length from the warnings that sp_displaylogin returns. It scans
	 * the chain for "Minimum password length:" and parses the rest of that message, so "Minimum
	 * password length: 6" gives 6. Without such a message it returns -1; text that is not an
	 * integer ends in a ConnectorException.
	 */
	public int minPasswdlength(String loginName,Connection connection) throws ConnectorException {
		int length=-1;

		CallableStatement cstmt = null;
		StringBuffer str;
		try {
			str = new StringBuffer();
			str.append("sp_displaylogin ?");
			String sql = str.toString();
			if (log.isDebugEnabled()) {
				log.debug("The SQL  is "+ sql);
			}
			cstmt = connection.prepareCall(sql);
			cstmt.setString(1, loginName);
			cstmt.executeUpdate();
			SQLWarning sqw = cstmt.getWarnings();
			// The loop moves to the next warning before reading, so the first warning in the chain
			// is not examined.
			while( sqw != null){

				sqw = sqw.getNextWarning();
				if(sqw != null){
					String message = sqw.getMessage();
					String text = "Minimum password length:";
					int index = message.indexOf(text);
					if(index != -1){
						String minlength = message.substring(index + text.length(), message.length()).trim();
						length = Integer.parseInt(minlength);
						break;
					}
				}
			}
		} catch (Exception e) {
			if (log.isErrorEnabled()) {
				log.error("Exception ");
			}
			throw new ConnectorException(e);

		} finally {
			closeStatement(cstmt);
		}
		return length;

	}

	/**
	 * Checks a language name against master's syslanguages by exact match, reading rows until one
	 * matches.
	 */
	private boolean checkifLangExist(String languagename, Connection conn)
			throws ConnectorException {
		boolean exist = false;
		PreparedStatement pstmt = null;
		ResultSet rs = null;
		String sql = null;
		try {
			// syslanguages is read from master, and the connection stays there afterwards.
			useDatabase("master", conn);
			sql = "select name from syslanguages";
			pstmt = getStatement(conn, sql);
			rs = executeStatement(pstmt, true);
			while (rs.next()) {
				if (rs.getString("name").equals(languagename)) {
					exist = true;
					break;
				}
			}
		} catch (Exception e) {
			throw new ConnectorException(e);
		} finally {
			JDBCUtil.closeStatement(pstmt);
			JDBCUtil.closeResult(rs);
		}
		return exist;

	}

	/**
	 * Grants or revokes roles for several requests in one statement. formAddRemoveRoleQuery checks
	 * each role: a valid role adds one "?" and joins validRoles, while an invalid one adds a
	 * message to its request. Example: adding [r1, rX], where rX does not exist, runs "GRANT ROLE
	 * ? TO  ?" with r1 and the login, and marks the request failed with the rX message and the r1
	 * success text.
	 */
	private void addRemoveRolesToUser(HashMap<ProvisioningPlan.AttributeRequest, Object> hMaprole,
			Connection conn, String nativeId, boolean isAdd)
			throws ConnectorException {

		Iterator iter = hMaprole.keySet().iterator();
		String obj = null;
		ProvisioningResult presult = null;
		Iterator listIter = null;
		List roleList = null;

		StringBuffer error = new StringBuffer();
		StringBuffer sucess = new StringBuffer();
		StringBuffer query = null;
		// Parameter index for the final statement: role names take 1 to n, and the login takes n +
		// 1.
		int count = 1;
		if (isAdd)
			query = new StringBuffer("GRANT ROLE ");
		else
			query = new StringBuffer("REVOKE ROLE ");
		Object roleValue = null;
		ProvisioningPlan.AttributeRequest key = null;

		ArrayList errorlist = new ArrayList();
		ArrayList sucesslist = new ArrayList();
		StringBuffer validQuery = new StringBuffer();

		boolean isValidQuery = false;
		// only the roles that passed the check are bound, one to each placeholder
		List<String> validRoles = new ArrayList<String>();
		while (iter.hasNext()) {
			key = (ProvisioningPlan.AttributeRequest) iter.next();
			roleValue = hMaprole.get(key);
			// Messages are collected per request, while validRoles keeps growing across all
			// requests.
			error = new StringBuffer();
			sucess = new StringBuffer();
			errorlist = new ArrayList();
			sucesslist = new ArrayList();
			log.debug(" I ");

			if ((roleValue instanceof List) && (roleValue != null)) {
				log.debug(" II " + roleValue);
				roleList = (List) roleValue;
				listIter = roleList.iterator();
				while (listIter.hasNext()) {
					obj = (String) listIter.next();
					formAddRemoveRoleQuery(isAdd, obj, errorlist, sucesslist,
							conn, validQuery, true, nativeId);
					if(log.isDebugEnabled()) 
					log.debug("Validquery is 1 " + validQuery.toString());
					// formAddRemoveRoleQuery writes "true" into validQuery for a role that may be
					// granted or revoked; the buffer is replaced after each role.
					if (validQuery.toString().equals("true")) {
						query.append("?,");
						isValidQuery = true;
						validRoles.add(obj);

					}
					validQuery = new StringBuffer();

				}

				if (!errorlist.isEmpty()) {
					Iterator iterator = errorlist.iterator();
					while (iterator.hasNext()) {
						String errorStr = (String) iterator.next();
						error.append(errorStr);
					}
					if (error.length() > 0) {
						if (!sucesslist.isEmpty()) {
							log.debug("sucess list  " + sucesslist);
							for (String elem : (ArrayList<String>) sucesslist) {
								sucess.append(elem);
							}
						}
						if (sucess.length() > 0) {
							error.append(sucess);
						}
						presult = new ProvisioningResult();
						presult.setStatus("failed");
						// Cutting the last character drops the separator that list messages end
						// with.
						presult.addError(error.substring(0, error.length() - 1));
						key.setResult(presult);
					}
				}
				// A list value is finished here; the string branch below handles single values
				// only.
				continue;
			}
			if (roleValue instanceof String) {
				obj = (String) roleValue;
				// roleList is kept across keys and only gathers single names.
				if (roleList == null)
					roleList = new ArrayList();

				
				roleList.add(obj);
				formAddRemoveRoleQuery(isAdd, obj, errorlist, sucesslist, conn,
						validQuery, false, nativeId);
				if(log.isDebugEnabled()) 
				log.debug("Validquery is 2 " + validQuery.toString());
				// Same rule as for lists: only valid roles get a placeholder.
				if (validQuery.toString().equals("true")) {
					query.append("?").append(",");
					isValidQuery = true;
					validRoles.add(obj);
					if(log.isDebugEnabled()) 
					log.debug("query is 1 " + query.toString());

				}
				validQuery = new StringBuffer();

				if (!errorlist.isEmpty()) {
					Iterator iterator = errorlist.iterator();
					while (iterator.hasNext()) {
						String errorStr = (String) iterator.next();
						error.append(errorStr);
					}
					if (error.length() > 0) {
						presult = new ProvisioningResult();
						presult.setStatus("failed");
						presult.addError(error.toString());
						key.setResult(presult);
					}
				}
				errorlist = new ArrayList();
			}
		}
		// Nothing runs when no role passed the check; the failures are then recorded only on the
		// request results.
		if (isValidQuery) {
			String sql = null;
			if (query.length() > 0) {
				// Drops the trailing comma: "GRANT ROLE ?,?," becomes "GRANT ROLE ?,?".
				sql = query.substring(0, query.length() - 1);
			}
			String subs = null;
			if (isAdd)
				subs = " TO ";
			else
				subs = " FROM ";

			sql = sql + subs + " ?";
			PreparedStatement pstmt = null;
			try {
				if(log.isDebugEnabled()) 
				log.debug("addRemoveRolesToUser " + sql);
				pstmt = getStatement(conn, sql);
				listIter = validRoles.iterator();
				while (listIter.hasNext()) {
					obj = (String) listIter.next();
					pstmt.setString(count, obj);
					count++;
				}
				if (nativeId != null) {
					pstmt.setString(count, nativeId);
				}
				executeStatement(pstmt, false);
			} catch (Exception e) {
				if(log.isErrorEnabled()) 
				log.error("Exception removeRolesToUser " + e.getMessage(), e);
				throw new ConnectorException(e);
			} finally {
				JDBCUtil.closeStatement(pstmt);
			}
		}
	}

	/**
	 * Checks one role for a grant or revoke and records the outcome in the lists passed in. The
	 * role must exist in master. A revoke also needs the role to be granted to the login now, as
	 * read by getRoles on a new connection; a grant has no such check. isList adds the separators
	 * used when messages are joined.
	 */
	private void formAddRemoveRoleQuery(boolean isAdd, String roleName,
			ArrayList<String> errorList, ArrayList<String> sucessList, Connection conn,
			StringBuffer validQuery, boolean isList, String nativeId)
			throws ConnectorException {

		StringBuffer error = new StringBuffer();
		StringBuffer sucess = new StringBuffer();
		ArrayList loginuserRoleList = null;
		boolean alreadyPresent = false;

		boolean exist = checkForExistence(EntityType.ROLE, "master", roleName,
				conn);
		if (!exist) {
			log.debug(" in not exist ");
			error.append("Cannot ");
			if (isAdd)
				error.append("add ");
			else
				error.append("remove ");

			error.append(" role ").append(roleName).append(
					", it does not exist ");
			if (isList)
				error.append(",");
		} else {
			if (!isAdd) {
				loginuserRoleList = getRoles(nativeId);
				if (loginuserRoleList != null && !loginuserRoleList.isEmpty()) {
					alreadyPresent = loginuserRoleList.contains(roleName);
				}
				// Only roles the login holds can be revoked.
				if (alreadyPresent) {
					validQuery.append("true");
					if (isList) {
						sucess.append(" Removed role ").append(roleName).append("'");
									}
				} else {
					error.append(" Role ").append(roleName)
							.append(" has not been granted to user ")
							.append(nativeId);
					if (isList)
						error.append(" ,");
				}
			} else {

				// A grant passes without checking whether the login already has the role.
				validQuery.append("true");
				if (isList)
					sucess.append(" Sucessfully  Added role ").append(roleName)
							.append(" ,");
			}
		}
		if (error.length() > 0) {
			log.debug("adding to erro list ");
			errorList.add(error.toString());
		}
		if (sucess.length() > 0) {
			log.debug("adding to sucess list ");
			sucessList.add(sucess.toString());
		}
	}

	/**
	 * Locks or unlocks an existing login with sp_locklogin, run from master. A missing login is an
	 * error.
	 */
	private void changeUserStatus(String loginName, boolean enabled,
			Connection conn) throws ConnectorException {
		boolean exist = checkForExistence(EntityType.LOGINUSER, "master",
				loginName, conn);
		StringBuffer query = new StringBuffer();

		if (exist) {
			
			useDatabase("master", conn);
			if(log.isDebugEnabled()) 
			log.debug("Setting connection to use master database before sp_locklogin call");
		
		
			String callSP = null;
			CallableStatement cstmt = null;
			StringBuffer sql = new StringBuffer();
			sql.append(" sp_locklogin ?");
			callSP = sql.toString();
			// The lock action is written into the call text; only the login is bound.
			if (!enabled) {
				callSP += " , 'lock'";

			} else {
				callSP += " , 'unlock'";

			}

			try {
				if(log.isDebugEnabled()) 
				log.debug("changeUserStatus query is  " + callSP);
				cstmt = conn.prepareCall(callSP);
				cstmt.setString(1, loginName);
				cstmt.executeUpdate();
			} catch (Exception e) {
				throw new ConnectorException(e);
			} finally {
				JDBCUtil.closeStatement(cstmt);
			}
		} else {
			throw new ConnectorException(" LoginUser does not exist");
		}
	}

	/**
	 * Disables an account by locking its login. Attribute requests carried with the disable are
	 * first applied as a modification, and a failure in either step comes back as a
	 * ConnectorException. Only accounts can be disabled.
	 */
	public void disable(ProvisioningPlan.AbstractRequest object, boolean isAccount)
			throws ConnectorException, ObjectNotFoundException {

		Connection conn = null;
		Schema schema = null;
		String nativeId = object.getNativeIdentity();
		List attrRequestslist = object.getAttributeRequests();
		if (isAccount) {

			try {
				// A failed modification stops the method before the lock.
				if (!Util.isEmpty(attrRequestslist)) {
					modify(object, isAccount);
				}
				schema = getSchema("account");
				conn = getConnection(schema, null);
				changeUserStatus(nativeId, false, conn);
			} catch (Exception e) {
				throw new ConnectorException(e);
			} finally {
				JDBCUtil.closeConnection(conn);
			}
		} else
			throw new ConnectorException(
					"Disable operation is not supported for Non Account type");
	}

	/**
	 * Enables an account, and for Unlock also unlocks it, by unlocking its login after applying
	 * any carried attribute requests as a modification.
	 */
	public void enable(ProvisioningPlan.AbstractRequest object, boolean isAccount)
			throws ConnectorException, ObjectNotFoundException {

		Connection conn = null;
		Schema schema = null;
		List attrRequestslist = object.getAttributeRequests();
		String nativeId = object.getNativeIdentity();
		if (isAccount) {
			try {
				if (!Util.isEmpty(attrRequestslist)) {
					modify(object, isAccount);
				}
				schema = getSchema("account");
				conn = getConnection(schema, null);
				changeUserStatus(nativeId, true, conn);
			} catch (Exception e) {
				throw new ConnectorException(e);
			} finally {
				JDBCUtil.closeConnection(conn);
			}

		} else
			throw new ConnectorException(
					"Enable operation is not supported for Non Account type");

	}

	/**
	 * Deletes an account through deleteLoginUser after loading the database list, or drops a
	 * server role. For a role, the name goes into DROP ROLE as a quoted literal, and a missing
	 * role raises ObjectNotFoundException unchanged; account errors are wrapped.
	 */
	public void delete(ProvisioningPlan.AbstractRequest object, boolean isAccount)
			throws ConnectorException, ObjectNotFoundException, SQLException {

		Connection conn = null;
		PreparedStatement pstmt = null;

		String nativeId = object.getNativeIdentity();
		Schema schema = null;
		StringBuffer query = new StringBuffer();
		if (isAccount) {
			try {
				schema = getSchema("account");

				conn = getConnection(schema, null);
				// deleteLoginUser walks _dblist, so it is loaded first.
				populateDBList(conn);
				deleteLoginUser(nativeId, conn);
			} catch (Exception e) {
				throw new ConnectorException(e);
			} finally {
				JDBCUtil.closeConnection(conn);
			}
		} else {
			// delete the role.check if role exists before deleting
			query.append("DROP ROLE '");
			// The role name is quoted into the text through Util.quoteSQLPassword.
			query.append(Util.quoteSQLPassword(nativeId)).append("'");
			try {
				conn = getConnection(schema, null);
				useDatabase("master", conn);

				boolean found = checkForExistence(EntityType.ROLE, "master",
						nativeId, conn);
				if (!found) {
					throw new ObjectNotFoundException("Role " + nativeId
							+ " not found on sybase server ");
				}
				pstmt = getStatement(conn, query.toString());
				executeStatement(pstmt, false);
			} catch (ObjectNotFoundException e) {
				throw e;

			} catch (Exception e) {
				throw new ConnectorException(e);
			} finally {
				JDBCUtil.closeStatement(pstmt);
				JDBCUtil.closeConnection(conn);
			}
		}
	}

	/**
	 * Classifies the database part of a name for getManagedSystemName. With the database in
	 * _dblist: ACCOUNT gives DBUSER, DATABASE_GROUP gives DBGROUP and ALIAS gives ALIASUSER. With
	 * it outside the list, ACCOUNT gives LOGINUSER, and getManagedSystemName then keeps the whole
	 * dotted name as the login. Every other case is UNKNOWN.
	 */
	public EntityType checkUserType(String dbName, ObjectType objType)
			throws ConnectorException {
		EntityType usertype = EntityType.UNKNOWN;
		if (_dblist != null) {
			boolean found = isDbNameValid(dbName);
			if (!found) {
				if (objType.equals(ObjectType.ACCOUNT)) {
					usertype = EntityType.LOGINUSER;
				}

			} else {
				if (objType.equals(ObjectType.ACCOUNT)) {
					usertype = EntityType.DBUSER;
				} else if (objType.equals(ObjectType.DATABASE_GROUP)) {
					usertype = EntityType.DBGROUP;
				} else if (objType.equals(ObjectType.ALIAS)) {
					usertype = EntityType.ALIASUSER;

				}
			}
		}
		return usertype;
	}
	/* (non-Javadoc)
	 * @see branobex.connector.JDBCConnector#getDefaultAttributes()
	 */
	@Override
	public List<AttributeDefinition> getDefaultAttributes() {
		// Attribute definitions offered for configuration, with values such as "sa" for the
		// connection user and 1000 for chunkToFetch, the page size of login and role reads.
		List<AttributeDefinition> response = new ArrayList<AttributeDefinition>();
		response.add(new AttributeDefinition("user", "string", "Connection User", true, "sa"));
		response.add(new AttributeDefinition("password", "secret", "Password", true));
		response.add(new AttributeDefinition("url", "string","url to the database.", true,"jdbc:sybase:Tds:<HostName>:<SybasePort>"));
		response.add(new AttributeDefinition("driverClass", "string","JDBC DriverClass", true,"com.sybase.jdbc2.jdbc.SybDataSource"));
		response.add(new AttributeDefinition("chunkToFetch", "int","attribute which is used for getting n number of data in one chunk while iteration", false, 1000));
		// deleteLoginUser reads this as "true", ignoring case, or as anything else.
		response.add(new AttributeDefinition("DeleteLoginBYdefault", "string","attribute which is used for getting n number of data in one chunk while iteration", false));

		return response;
	}

	/**
	 * Reloads both lists from the attributes on each call, replacing the earlier lists.
	 */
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
		// Blank text gives an empty, unmodifiable list; otherwise Util.csvToList splits it.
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
		// Text made only of whitespace counts as empty.
		return (null == string) || (string.trim().length() == 0);
	}

	/**
	 * Builds a ResourceObject with the identity from the schema's identity attribute and the name
	 * from its display attribute, then fills it through buildObject. A missing identity value
	 * throws.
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
	 * Drops a DB user with sp_dropuser inside the given database. With checkforDB, the user must
	 * first be found by name as a non-group row of sysusers; otherwise ObjectNotFoundException is
	 * raised, and the catch below turns it into a ConnectorException.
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
				// Any matching row sets found_user; the loop only drains the result.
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
			// sp_dropuser runs in the database entered above.
			cstmt.executeUpdate();
			
		}
		catch(Exception e){

			if(log.isErrorEnabled()){
				log.error("deletDBUser Exception  "+e.getMessage());
			}
			throw new ConnectorException(e);
		}
		

	}

	/**
	 * Runs sp_dropalias for the login in the current database. deleteLoginUser has already entered
	 * that database through checkForAlias.
	 */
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

	/**
	 * Runs sp_dropuser in the current database, which the preceding checkForAlias call in
	 * deleteLoginUser has set.
	 */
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


	/**
	 * Drops the login on the current connection; deleteLoginUser switches to master first.
	 */
	public  void deleteUser(String identity,Connection connection) throws
	ConnectorException,ObjectNotFoundException
	{
		//DROP LOGIN login_name [WITH OVERRIDE] [KEEP CPASSWORD]
		CallableStatement cstmt = null;

		try
		{
			StringBuffer sqlbuff = new StringBuffer(); 
			sqlbuff.append("drop login ?");
			// "with override" is added when populateDBList saw a database in load or offline
			// state.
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
	 * Switches the connection's current database with "use ?". When the server answers that the
	 * user is not valid in the database while the lists of checkDatabaseAccess are in use, the
	 * database moves from _includeDB to _excludedDB and the call returns normally. Every other
	 * failure throws a ConnectorException.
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

			// run directly: executeStatement wraps the driver's SQLException, which the catch below reads
			statement.execute();
			
			}
			catch (SQLException e)
			{
				if(log.isErrorEnabled())
				{
					log.error(e.getMessage()+" _excludedDB "+_excludedDB+"   _includeDB"+_includeDB);
				}
				// Example: checking [a, b] where the user is not valid in b records b in
				// _excludedDB and removes it from _includeDB. When both lists are empty, the same
				// error throws instead.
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
	 * Enters the database and returns the DB user name that the login is aliased to through
	 * sysalternates. With several rows the last one wins, and null means no alias. The connection
	 * stays in that database.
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
	 * Returns the DB user the login maps to in the current database, the last one when several
	 * rows match, or null.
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
	 * Deletes a login after dealing with its database-level entries in each database of _dblist.
	 * With DeleteLoginBYdefault true, the aliases and DB users found are dropped, and then the
	 * login. Otherwise the first alias or DB user found stops the walk, a localized error is
	 * thrown and the login is kept. With an empty _dblist nothing is dropped.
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
					// checkForAlias also switches into dbname, and the drops below depend on that.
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
						// Checked only when the database has no alias for the login.
						direct =checkForDirectUser(identity, connection);
						if(!Util.isEmpty(direct)){

							if(deletOn){
								// Drops the DB user name found in the database, which may differ
								// from the login name.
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

			// Otherwise the walk found no blocking entry, or dropping was enabled, and the login
			// itself is dropped.
			if(foundLogin_user && !deletOn){
	                 Message deleteErrorMsg = new Message("sybase_delete_login_user_exception_message", identity);
	                 throw new ConnectorException(new Message(deleteErrorMsg.getLocalizedMessage()));
			}
	        
			else{
				try{
					// drop login is run from master.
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
	 * Modification path. isAdd false makes the attribute methods require that the login or role
	 * already exists.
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

    /**
     * Fills a ResourceObject from one result row. Base attributes come from the attribute builder,
     * optionally merged with the map produced by a build map rule. Then, by object type: accounts
     * get identity, password details, lock status, roles and their per-database users, groups and
     * aliases; roles get their member roles; database groups get a "database.group" identity. SQL
     * and connector errors in these steps are logged and passed to the handler when their code is
     * listed; otherwise the object keeps what was set before the error.
     */
    private ResourceObject buildObject(final Schema schema, final ResultSet object, final Connection c, StringBuffer dbName, final ResourceObject retObj) throws ConnectorException, GeneralException {
    	final Map<String, Object> ruleState = new HashMap<String, Object>();
        final Attributes<String, Object> attrs = this.attributeBuilder.buildAttributes(schema, object, this.iiqCustomAttributeList);
        // buildMapRule is preferred; jdbcbuildMapRule is tried when it is empty.
        String mapping = this.getStringAttribute("buildMapRule");

        if (Util.isNullOrEmpty(mapping)) {
            mapping = this.getStringAttribute("jdbcbuildMapRule");
        }
        if (Util.isNotNullOrEmpty(mapping)) {
            final Map<String, Object> bMap = this.buildMap(object, schema, ruleState, c);
            attrs.putAll(bMap);
        }
        // retObj is the object being filled; every caller in the class passes one.
        if (retObj != null) {
            retObj.setAttributes(attrs);
        }
        try {
            if (schema.getAttributeType("native_identity") != null) {
                if (_currObjType.equals(ObjectType.ACCOUNT)) {
                    final String loginName = object.getString("name");
                    final ArrayList<String> dbUsersList = new ArrayList<String>();
                    final ArrayList<String> dbGroupList = new ArrayList<String>();
                    final ArrayList<String> aliasList = new ArrayList<String>();
                    retObj.put("native_identity",object.getString("name"));
                    LoggerUtil.setNativeIdentity(object.getString("name"));
                    HashMap<String,String> loginDetailsMap=null;
                    // One sp_displaylogin call serves both attributes. loginDetailsMap stays null
                    // otherwise, and the two reads below use the same schema tests.
                    if (schema.getAttributeNamesHashSet().contains("password_expiration_interval") || schema.getAttributeNamesHashSet().contains("password_expired")) {
                    	loginDetailsMap=this.getDisplayLoginDetails(object.getString("name"), c);
                    }
                    if (schema.getAttributeNamesHashSet().contains("password_expiration_interval")) {
                    	retObj.put("password_expiration_interval", loginDetailsMap.get("password_expiration_interval"));
                    }
                    if(expireLogin!=null && schema.getAttributeNamesHashSet().contains("expire_login")) {
                    	retObj.put("expire_login", expireLogin);
                    }
                    if (schema.getAttributeNamesHashSet().contains("password_expired")) {
                        retObj.put("password_expired", loginDetailsMap.get("password_expired"));
                    }

					// lockreason is a column of the LOGINUSER and SINGLELOGINUSER queries.
					String lockReason = object.getString("lockreason");
					// add status flags to the resource object
					getLoginUserStatus(retObj, lockReason);

					// getLoginUserStatus has already replaced the status attribute with its text.
					if (schema.getAttributeDefinition("roles") != null) {
						this.getRoles(loginName, retObj, c);
					}
                    // Per-database data is read for every account row; the flags only decide which
                    // lists are stored.
                    getDBUsersForLoginUser(loginName, c, schema, dbUsersList, dbGroupList, aliasList);
                    if(_isDatabaseGroups) {
                    	retObj.put("database_groups", dbGroupList);
    					if (log.isDebugEnabled())
    						log.debug("Database Group " + dbGroupList + " is assoicated with user " + loginName);
                    }
                    if (_isDatabaseUserName) {
                        retObj.put("db_user_name_detail", dbUsersList);
						if (log.isDebugEnabled())
							log.debug("Database users " + dbUsersList + " is assoicated with user " + loginName);
                    }
                    if(_isAlias) {
                    	retObj.put("aliases", aliasList);
                    }
                }
                else if (_currObjType.equals(ObjectType.GROUP)) {

					String loginRole = object.getString("name");
					LoggerUtil.setNativeIdentity(loginRole);
					retObj.put("name",loginRole);
					retObj.put("native_identity",loginRole);

					// member_roles is set only when the role has members.
					if (schema.getAttributeDefinition("member_roles") != null) {
							List<String> memeberRolesList = getMemeberRoles(loginRole, c);
							if (memeberRolesList != null && !memeberRolesList.isEmpty()){
								retObj.setAttribute("member_roles", memeberRolesList);
							}

						}
					if (_includeSchema){
						if (log.isDebugEnabled()) {
							log.debug("Direct Permission is no longer supported");
						}
					}
				}
                else if (_currObjType.equals(ObjectType.DATABASE_GROUP)) {
                    final String databaseGroup = object.getString("Group_name");
                    String groupName = null;
                    if (dbName==null) {
                        groupName = this.getManagedEntityName(_grpDBName, databaseGroup);
                    }
                    else {

                        groupName = this.getManagedEntityName(dbName.toString(), databaseGroup);
                    }
                    if (Util.isNotNullOrEmpty(groupName)) {
                    	retObj.put("native_identity", groupName);
                    }
                }
            } else if (log.isDebugEnabled()) {
				log.debug("  Cannot find native_identity attribute " + schema.getAttributeType("native_identity"));
			}
        }
        catch (SQLException sqlExp) {
        	if (terminateAggregationBasedOnErrorCodes(sqlExp)) {
        		// Handle DB Exception
				_sybaseExceptionHandlerService.handleDBException(sqlExp, null, _currOpType);
			}
        }
        catch (ConnectorException exp) {
        	if (terminateAggregationBasedOnErrorCodes(exp)) {
        		// Handle DB Exception
        		_sybaseExceptionHandlerService.handleDBException(exp, null, _currOpType);
			}
            log.warn("Generic Exception", exp); 	
        }
        return retObj;
    }

    private boolean terminateAggregationBasedOnErrorCodes(final Exception exception) {
        // Checking if the required error code needs to terminate aggregation
        SQLException sqlException = null;
        if (exception instanceof SQLException) {
            /* Converting Exception to SQLException */
            sqlException = (SQLException) exception;
        }
        /* Checking the Throwable object if it is SQL Exception */
        else if (exception.getCause() instanceof SQLException) {
            sqlException = (SQLException) exception.getCause();
        }
        if (sqlException != null) {
            final int errorCode = sqlException.getErrorCode();
            if (ERROR_CODE_LIST.contains(errorCode)) {
				if (log.isErrorEnabled()) {
					log.error("SQL exception encountered while aggregation. Error Code: " + errorCode
							+ ", SQL State: " + sqlException.getSQLState(), sqlException);
					/* Logging root cause as well */
					if (ExceptionUtils.getRootCause(exception) instanceof SQLException) {
						final SQLException rootCauseException = (SQLException) ExceptionUtils.getRootCause(exception);
						log.error("Details for root cause of exception. Error Code: " + rootCauseException.getErrorCode() + ", SQL State: " + rootCauseException.getSQLState(), rootCauseException);
					}

                }
                return true;
            }
            log.warn("SQL exception encountered while aggregation. Error Code: " + errorCode + ", SQL State: " + sqlException.getSQLState(), sqlException);
        }
        return false;
    }
    
    private boolean setPasswordExpirationInterval(final String userLogin, final String expirationInterval, final Connection connection) throws Exception {
    	try {
			long interval = Long.parseLong(expirationInterval);
			if (interval < 0 || interval > 32767)
				throw new InvalidRequestException("Wrong input parameter range for Password Expiration Interval field. It should range between 0 to 32767 days.");
		} catch (NumberFormatException ne) {
			throw new InvalidRequestException("Wrong input parameter for Password Expiration Interval field. It should be numeric value.", ne);
		}

    	String spQuery = "sp_modifylogin ?, 'passwd expiration', ?";
    	CallableStatement spcall = connection.prepareCall(spQuery);
    	spcall.setString(1, userLogin);
    	spcall.setString(2, expirationInterval);
    	boolean result;
    	try {
    		result = spcall.execute();
    	} catch(Exception e) {
			throw e;
		} finally {
			JDBCUtil.closeStatement(spcall);
		}
    	return result;
    }

	private Integer getSystemExpireLogin(final Connection connection) {
		Integer expirePasswordCount = null;

		String query = "sp_passwordpolicy  'list', 'expire login'";

		PreparedStatement pstmt = null;
		ResultSet rs = null;
		try {
			pstmt = connection.prepareCall(query);
			rs = pstmt.executeQuery();

			if (rs.next() && rs.getString("Curr_value") != null
					&& !rs.getString("Curr_value").isEmpty()) {
				expirePasswordCount = rs.getInt("Curr_value");
			}
		} catch (Exception e) {
			log.warn(" Unable to get expire login policy value ", e);
		} finally {
			JDBCUtil.closeStatement(pstmt);
			JDBCUtil.closeResult(rs);
		}
		return expirePasswordCount;

	}
    
    private HashMap<String,String> getDisplayLoginDetails(final String userLogin, final Connection connection) throws SQLException {
    	CallableStatement spcall =connection.prepareCall("sp_displaylogin ?");
		// Wrap each "_" in the login name as "[_]"
		String userName = userLogin.replaceAll("[_]", "[_]");
    	spcall.setString(1, userName);
		HashMap<String,String> loginDetailsMap=new HashMap<>();
		try {
			spcall.executeUpdate();
			Object passwordExpirationInterval = getDatafromSQLWarning(spcall.getWarnings(),
					"Password expiration interval:");
			if (passwordExpirationInterval != null) {
				loginDetailsMap.put("password_expiration_interval",passwordExpirationInterval.toString());
			}

			Object passwordExpired = getDatafromSQLWarning(spcall.getWarnings(), "Password expired:");
			if (passwordExpired != null)
				loginDetailsMap.put("password_expired", passwordExpired.toString());

		} catch(SQLException sqle) {
			throw sqle;
		} finally {
			JDBCUtil.closeStatement(spcall);
		}
		return loginDetailsMap;
	}
    
    private Object getDatafromSQLWarning(SQLWarning sqw, String stringToSearch) throws SQLException {
    	Object returnValue = null;
		while(sqw!=null) {
			sqw = sqw.getNextWarning();
			if(sqw!=null) {
				String sqlWarningMsg = sqw.getMessage();
				int passwordExpirationIntIndex = sqlWarningMsg.indexOf(stringToSearch);
				if(passwordExpirationIntIndex!=-1) {
					returnValue=sqlWarningMsg.substring(passwordExpirationIntIndex+stringToSearch.length(), sqlWarningMsg.length()).trim();
					break;
				} 
			}
		}
		return returnValue;
	}

    private void getAliases(final String loginName, final Connection conn, final String query, String dbName, final ArrayList<String> aliasList, final int dataCount) throws ConnectorException {
        PreparedStatement pstmt = null;
        ResultSet rs = null;
        final String dboString = "dbo";
        final String aliasToString = "AliasTo";
        final String saString = "sa";
        try {
            pstmt = this.getStatement(conn, query);
            for (int i = 1; i <= dataCount; ++i) {
                pstmt.setString(i, loginName);
            }
            rs = this.executeStatement(pstmt, true);
            while (rs.next()) {
                if (!this.getBooleanAttribute("isMinimumPermissionUser")) {
                    dbName = ((rs.getString("dbname") == null) ? dbName : rs.getString("dbname"));
                }
                if (Util.isEmpty(_aliasesCustomList)) {
                    final String aliasName = this.getManagedEntityName(dbName, dboString);
                    if (Util.isNotNullOrEmpty(aliasName)) {
                        aliasList.add(aliasName);
                    }
                }
                else {
                    if (Util.isEmpty(_aliasesCustomList) || _aliasesCustomList.size() != 1 || !"*".equals(_aliasesCustomList.get(0))) {
                        final String temp = rs.getString(aliasToString);
                        if (_aliasesCustomList.toString().contains(temp)) {
                            final String aliasName = this.getManagedEntityName(dbName, temp);
                            if (Util.isNotNullOrEmpty(aliasName)) {
                                aliasList.add(aliasName);
                            }
                        }
                        else {
                            if (!temp.equals(saString) || !_aliasesCustomList.toString().contains(dboString)) {
                                continue;
                            }
                            final String aliasName = this.getManagedEntityName(dbName, dboString);
                            if (Util.isNotNullOrEmpty(aliasName)) {
                                aliasList.add(aliasName);
                            }
                        }
                    }
                    else if (rs.getString(aliasToString).equals(saString)) {
                        final String aliasName = this.getManagedEntityName(dbName, dboString);
                        if (Util.isNotNullOrEmpty(aliasName)) {
                            aliasList.add(aliasName);
                        }
                    }
                    else {
                        final String aliasName = this.getManagedEntityName(dbName, rs.getString(aliasToString));
                        if (Util.isNotNullOrEmpty(aliasName)) {
                            aliasList.add(aliasName);
                        }
                    }
                }
            }
        }
        catch (SQLException e) {
            throw new ConnectorException("Unable to get Aliases" + e, e);
        }
        finally {
            JDBCUtil.closeStatement(pstmt);
            JDBCUtil.closeResult(rs);
        }
    }

	private void getLoginUserStatus(ResourceObject ro, String lockReason) throws ConnectorException {
		String status = (String) ro.getAttribute("status");
		if (log.isDebugEnabled())
			log.debug("Status found is " + status);
		int stat;
		try {
			if (!Util.isNullOrEmpty(status)) {
				stat = Integer.parseInt(status);
				String finalString = "";
				String val = null;
				if (((stat & USER_LOCKED) == USER_LOCKED)) {
					if (Util.isNullOrEmpty(lockReason)) {
						finalString = "Account has been locked.";
						ro.setAttribute("IIQDisabled", true);
					} else {
						int lock = Integer.parseInt(lockReason);
						val = mapSybaseLockType.get(lock);
						if (Util.isNotNullOrEmpty(val))
							finalString = val;
						if (lock == 2) {
							ro.setAttribute("IIQLocked", true);
						} else {
							ro.setAttribute("IIQDisabled", true);
						}
					}
					ro.setAttribute("status", finalString);
				} else {
					ro.setAttribute("status", "Account is unlocked");
				}

			}

		} catch (NumberFormatException ne) {
			throw new ConnectorException(ne.getMessage(), ne);
		}

	}
	static {
		log = LogFactory.getLog(SybaseDirectConnector.class);
	}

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
			if (attrName.equals("native_identity")) {
				try {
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
			this.useDatabase(db, connection);
			if (log.isDebugEnabled())
				log.debug("getDBUsersForLoginUser db is  " + db + " query is  "
						+ query);
			prepareStatement = getStatement(connection, query);
			prepareStatement.setString(1, loginName);
			rs = this.executeStatement(prepareStatement, true);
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
			JDBCUtil.closeResult(result);
			JDBCUtil.closeStatement(cstmt);
			sql = new StringBuilder();
			sql.append("sp_monitorconfig 'aux scan descriptors'");
			cstmt = conn.prepareCall(sql.toString());
			result = cstmt.executeQuery();
			while (result.next()) {
				noOfFreeTabs = result.getString("Num_free") == null ? 0 : Integer
						.parseInt(result.getString("Num_free"));
				noOfActiveTabs = result.getString("Num_active") == null ? 0
						: Integer.parseInt(result.getString("Num_active"));
				totalRequiredTabs = noOfFreeTabs + noOfActiveTabs;
			}
			versionTables = Util.isAnyNullOrEmpty(noOfVersionTabs) ? 100
					: Integer.parseInt(noOfVersionTabs);
			// When the server reports its open-database limit, one query never spans more
			// databases than that.
			noOfDatabases = (noOfDatabases < openDatabases || openDatabases == 0) ? noOfDatabases
					: openDatabases;
			totalEntryNeeded = totalRequiredTabs < 3 * noOfDatabases + 10 ? (totalRequiredTabs - 10) / 3
					: noOfDatabases;
			totalEntryNeeded = totalEntryNeeded <= versionTables ? totalEntryNeeded
					: versionTables;

		} catch (SQLException e) {
			throw new ConnectorException(e);
		} finally {
			JDBCUtil.closeResult(result);
			JDBCUtil.closeStatement(cstmt);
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
						getAliases(loginName, connection,
								SybaseDirectConnector.aliasQuery, dbName,
								aliasList, 1);
					}
					JDBCUtil.closeStatement(prepareStatement);
					JDBCUtil.closeResult(rs);
				}
			} else if (noOfDatabase > 0) {
				// query the databases in chunks, one union query per chunk
				int dbmsVersion = getDatabaseCount(connection);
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
						loopVariableEnd = (i - 1) * dbmsVersion + reminder;
						if (reminder != 0) {
							range = reminder;
						}
					} else {
						loopVariableEnd = i * dbmsVersion;
					}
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
		String entityIdentityAttribute = null;
		if (!Util.isNullOrEmpty(dbName) && !Util.isNullOrEmpty(entityName)) {
			entityIdentityAttribute = dbName + "." + entityName;
		}
		return entityIdentityAttribute;
	};

	private List<String> getMemeberRoles(String serverRoleName, Connection con)
			throws ConnectorException {

		List memberRoleList = new ArrayList();
		CallableStatement cstmt = null;
		ResultSet result = null;
		try {
			cstmt = con.prepareCall("sp_displayroles ?");
			cstmt.setString(1, serverRoleName);
			result = cstmt.executeQuery();
			while (result.next()) {
				String role = result.getString("Role Name");
				memberRoleList.add(role);
			}

		} catch (SQLException e) {

			throw new ConnectorException("Unable to get getDirectPermission", e);
		} finally {
			JDBCUtil.closeStatement(cstmt);
			JDBCUtil.closeResult(result);
		}
		return memberRoleList;
	}

	public void populateStatusTypes() {
		this.mapSybaseStatusType = new HashMap();

		this.mapSybaseStatusType.put(Integer.valueOf(2),
				"Password has expired");
		this.mapSybaseStatusType.put(Integer.valueOf(3),
				"User has RepSrv authorization");
		this.mapSybaseStatusType
				.put(Integer.valueOf(4),
						"OMNI:autoconnect mode is enabled.");
		this.mapSybaseStatusType
				.put(Integer.valueOf(5),
						"May use Adaptive Server internal authentication mechanism - syslogins.");
		this.mapSybaseStatusType.put(Integer.valueOf(6),
				"May use LDAP external authentication");
		this.mapSybaseStatusType.put(Integer.valueOf(7),
				"May use PAM external authentication");

		this.mapSybaseLockType = new HashMap();

		this.mapSybaseLockType.put(Integer.valueOf(0),
				"Account locked by administrator by manually");
		this.mapSybaseLockType.put(Integer.valueOf(1),
				"Account locked due to account inactive");
		this.mapSybaseLockType.put(Integer.valueOf(2),
				"Account locked by user due to failed login attempts.");
		this.mapSybaseLockType
				.put(Integer.valueOf(3),
						"Account locked due to the password downgrade period has ended ");
	}

	public String getDBUserQuery() throws ConnectorException {
		
		String query = this.getEntitySQL(EntityType.DBUSER);

		return query;
	}
	public void populateDBList(Connection connection) throws ConnectorException {
		
		PreparedStatement statement = null;
		ResultSet results = null;
		String status = "";
		String status2 = "";
		String message = "";
		boolean dbStatusFlag = true;
		try {
			if (this._dblist.isEmpty()) {
				// Populate Database List for check unknown database
				this.useDatabase("master", connection);
				String dbsql = "Select name,(status & 32) as status,(status2 & 48) as status2 from sysdatabases ";

				statement = getStatement(connection, dbsql);

				results = executeStatement(statement, true);
				while (results.next()) {
					dbStatusFlag = true;

					status = results.getString("status");
					if (Util.isNotNullOrEmpty(status)
							&& Integer.parseInt(status) > 0) {
						dbStatusFlag = false;
						this._isOfflineDBPresent = true;
						message = " is load database";

					}
					if (dbStatusFlag) {
						status2 = results.getString("status2");
						if (Util.isNotNullOrEmpty(status2)
								&& Integer.parseInt(status2) > 0) {
							dbStatusFlag = false;
							this._isOfflineDBPresent = true;
							message = " is offline";
						}
					}
					String db = results.getString("name");
					/*
					 * Exclude it from cache if it is not in the include list or
					 * if it is in the exclude list.
					 */
					if (this.isIncludedDatabase(db) && dbStatusFlag) {
						this._dblist.add(db);
					} else {
						if (log.isDebugEnabled()) {
							log.debug("populateDBList Ignoring  " + db);
						}
						if (!(dbStatusFlag)) {
							log.warn(db + message);
						}
					}
				}
			}
		} catch (Exception ex) {
			if (log.isErrorEnabled()) {
				log.error("Failed to get populateDBList ");
			}
			throw new ConnectorException("Unable to get populate DB list", ex);
		} finally {
			JDBCUtil.closeStatement(statement);
			JDBCUtil.closeResult(results);
		}

		if (log.isDebugEnabled()) {
			log.debug("dblist  " + this._dblist);
		}
	}

	/**
	 * Return boolean if the given database is included or not.
	 * 
	 * @param databaseName
	 * @return boolean value
	 */
	private boolean isIncludedDatabase(String databaseName)
			throws ConnectorException {
		boolean included = true;

		if (this.includedDatabases.isEmpty()) {
			included = !this.isExcludedDatabase(databaseName);
		} else {
			included = this.includedDatabases.contains(databaseName);
		}

		return included;
	}

	/**
	 * Return boolean if the given database is excluded or not.
	 * 
	 * @param databaseName
	 * @return boolean value
	 */
	private boolean isExcludedDatabase(String databaseName)
			throws ConnectorException {
		boolean excluded = false;

		if (this.excludedDatabases.isEmpty()) {
			excluded = false;
		} else {
			excluded = this.excludedDatabases.contains(databaseName);
		}

		return excluded;
	}

	
	public void createDBUserwithList(Map<String, Object> loginUserMap,
			List dbUserList, String nativeIdentity,
			Connection connection, ProvisioningPlan.AttributeRequest attrReq,HashMap<String, HashMap<ProvisioningPlan.AttributeRequest, Object>> hMap_dbGroups, MultiMap multimap_attrReq, boolean isAdd) throws Exception {
		String dbUserName = null;
		StringBuffer error = new StringBuffer();
		boolean exist = false;
		StringBuffer errorBuffer=new StringBuffer();
		HashMap tempAddDBGroupMap = null;
		StringBuffer exceptionBuffer = new StringBuffer();
		String groupName = null; 
		listOfHashMap = this.compileDBUserList(dbUserList);
		if (!Util.isEmpty(hMap_dbGroups)) {
			tempAddDBGroupMap = (HashMap) hMap_dbGroups.get("Add");
			
				Iterator iter = tempAddDBGroupMap.keySet().iterator();
				String dbGroupName = null;
				Iterator listIter = null;
				List dbGroupList = null;
				Object obj = null;
				ProvisioningPlan.AttributeRequest key = null;
				String aliasName = null;
				
				while (iter.hasNext()) {
					key = (ProvisioningPlan.AttributeRequest) iter.next();
					obj = tempAddDBGroupMap.get(key);
					log.debug(" I ");
					if (obj instanceof List && obj != null) {
						dbGroupList = (List) obj;
						listIter = dbGroupList.iterator();
						while (listIter.hasNext()) {
							dbGroupName = (String) listIter.next();
							StringBuffer dbNameWithGroups = new StringBuffer();
							int delmiterIndex = dbGroupName.indexOf(".");
							
							if (delmiterIndex != -1) {
								if (key.getName().equals("database_groups")
										|| key.getName().equals("aliases")) {
								groupName = this.getManagedSystemName(dbGroupName, dbNameWithGroups,
										ObjectType.DATABASE_GROUP);
				
								}
		
								// Find the dbuser for db name in account(dbuser)
		
								dbUserName = listOfHashMap
										.get(dbNameWithGroups.toString());
								List entitlementList = (List) multimap_attrReq.get(dbNameWithGroups.toString());
								if (Util.size(entitlementList) > 1) {
									Message deleteErrorMsg=new Message("sybase_error_message_for_database_group_in_create_login_user_list",new Object[] { dbNameWithGroups.toString(),groupName,entitlementList});
									errorBuffer.append(new Message(deleteErrorMsg.getLocalizedMessage()));
									setErrorStatus(key, errorBuffer);
								} else {
		
									if (isAdd) { // business logic for add request
										if (Util.isNullOrEmpty(dbUserName)) {
											exist = this.checkForExistence(EntityType.DBUSER,
													dbNameWithGroups.toString(),
													nativeIdentity, connection);
											if (exist) {
												Message deleteErrorMsg=new Message("sybase_check_create_login_user_list",new Object[] { nativeIdentity});
												exceptionBuffer.append(new Message(deleteErrorMsg.getLocalizedMessage()));
												throw new ConnectorException(exceptionBuffer
														.toString());
											
											}
											this.createDBUser(nativeIdentity,
											nativeIdentity, dbNameWithGroups
											.toString(), groupName, connection, true);
		                                } 
		                                
		                                    if (!listOfHashMap.isEmpty()	&& !Util.isNullOrEmpty(dbUserName)) {
												exist = this.checkForExistence(
												EntityType.DBUSER, dbNameWithGroups.toString(),
												dbUserName, connection);
											if (!exist) {
												this.createDBUser(dbUserName,nativeIdentity, dbNameWithGroups.toString(),
												groupName, connection, false);
												listOfHashMap.remove(dbNameWithGroups);
											} else {
												Message deleteErrorMsg=new Message("sybase_check_create_login_user_list",new Object[] {dbUserName});
												exceptionBuffer.append(new Message(deleteErrorMsg.getLocalizedMessage()));
												throw new ConnectorException(exceptionBuffer
														.toString());
											}
		
										}
									} else { // business logic when isAdd is false
										 if (Util.isNullOrEmpty(dbUserName)) {
											exist = this.checkForExistence(
													EntityType.DBUSER,
													dbNameWithGroups.toString(),
													nativeIdentity, connection);
											if (!exist) {
												aliasName = this.checkForAlias(dbNameWithGroups.toString(), nativeIdentity, connection);
												if(Util.isNotNullOrEmpty(aliasName)){
													setErrorStatement(key,dbNameWithGroups,nativeIdentity,entitlementList,aliasName,errorBuffer,true);
		
												}else {
													this.createDBUser(nativeIdentity,
															nativeIdentity,
															dbNameWithGroups.toString(),
															groupName, connection, true);
		
												}
											} else {
												this.modifyDBUser(groupName, nativeIdentity,dbNameWithGroups.toString(), connection,
														DB_GROUP_OP.ADD);
		
											}
		
										} else { 
											
											if (!listOfHashMap.isEmpty() && !Util.isNullOrEmpty(dbUserName)) {
												
												exist = this.checkForExistence(
														EntityType.DBUSER,
														dbNameWithGroups.toString(),
														dbUserName, connection);
												if (!exist) {
													aliasName = this.checkForAlias(dbNameWithGroups.toString(), nativeIdentity, connection);
													if(Util.isNotNullOrEmpty(aliasName)){
														setErrorStatement(key,dbNameWithGroups,nativeIdentity,entitlementList,aliasName,errorBuffer,true);
		
													}else {
														this.createDBUser(dbUserName,nativeIdentity,
																dbNameWithGroups.toString(),
																groupName, connection, false);
														listOfHashMap.remove(dbNameWithGroups);
													} 
												} else {
														this.modifyDBUser(groupName, dbUserName,
																dbNameWithGroups.toString(), connection,
																DB_GROUP_OP.ADD);
												}
		
											}
										}
									}//end else of add request
								}//end else of entlist more than one
		
							}//end if of delmiterindex for str
						}//group list iterator loop
		
					
					}//end if of group is list case 

					else if (obj instanceof String && obj != null) {
						dbGroupName = obj.toString();
						int delmiterIndex = dbGroupName.indexOf(".");
						StringBuffer dbNameWithGroups = new StringBuffer();
						if (delmiterIndex != -1) {
							if (key.getName().equals("database_groups")
									|| key.getName().equals("aliases")) {
								
							groupName = this.getManagedSystemName(dbGroupName, dbNameWithGroups,
									ObjectType.DATABASE_GROUP);
			
							}
		
							// Find the dbuser for db name in account(dbuser)
							dbUserName = listOfHashMap
									.get(dbNameWithGroups.toString());
							List entitlementList = (List) multimap_attrReq.get(dbNameWithGroups.toString());
							if (Util.size(entitlementList) > 1) {
								if (dbUserName != null) {
									Message deleteErrorMsg=new Message("sybase_error_message_for_database_group_in_create_login_user_list",new Object[] { dbNameWithGroups.toString(),groupName,entitlementList});
									errorBuffer.append(new Message(deleteErrorMsg.getLocalizedMessage()));
								} else {
									Message deleteErrorMsg=new Message("sybase_error_message_for_database_group_in_create_login_user_list",new Object[] { dbNameWithGroups.toString(),groupName,entitlementList});
									errorBuffer.append(new Message(deleteErrorMsg.getLocalizedMessage()));
									
								}
								setErrorStatus(key, errorBuffer);
							} else {
		
								if (isAdd) { // business logic for add request
									if (Util.isNullOrEmpty(dbUserName)) {
										exist = this.checkForExistence(EntityType.DBUSER,
												dbNameWithGroups.toString(),
												nativeIdentity, connection);
										if (exist) {
											
											Message deleteErrorMsg=new Message("sybase_check_create_login_user_list",new Object[] { nativeIdentity});
											exceptionBuffer.append(new Message(deleteErrorMsg.getLocalizedMessage()));
											throw new ConnectorException(exceptionBuffer
													.toString());
										}
										this.createDBUser(nativeIdentity,
												nativeIdentity,
												dbNameWithGroups.toString(), groupName,
												connection, true);
									} else {
										exist = this.checkForExistence(EntityType.DBUSER,
												dbNameWithGroups.toString(), dbUserName,
												connection);
										if (exist) {
											Message deleteErrorMsg=new Message("sybase_check_create_login_user_list",new Object[] {dbUserName});
											exceptionBuffer.append(new Message(deleteErrorMsg.getLocalizedMessage()));
											throw new ConnectorException(exceptionBuffer
													.toString());
										}
										this.createDBUser(dbUserName, nativeIdentity,
												dbNameWithGroups.toString(), groupName,
												connection, false);
									}
								} else { // business logic when isAdd is false
									if (Util.isNullOrEmpty(dbUserName)) {
										exist = this.checkForExistence(EntityType.DBUSER,
												dbNameWithGroups.toString(),
												nativeIdentity, connection);
										if (!exist) {
											aliasName = this.checkForAlias(dbNameWithGroups.toString(), nativeIdentity, connection);
											if(Util.isNotNullOrEmpty(aliasName)){
												setErrorStatement(key,dbNameWithGroups,groupName,entitlementList,aliasName,errorBuffer,true);
	
											}else {

												this
														.createDBUser(nativeIdentity,
																nativeIdentity,
																dbNameWithGroups.toString(),
																groupName, connection,
																true);
											}
	
										} else {
											aliasName = this.checkForAlias(dbNameWithGroups.toString(), nativeIdentity, connection);
											if(Util.isNotNullOrEmpty(aliasName)){
												setErrorStatement(key,dbNameWithGroups,groupName,entitlementList,aliasName,errorBuffer,true);

											}else {
											this
													.modifyDBUser(groupName, nativeIdentity,
															dbNameWithGroups.toString(),
															connection,DB_GROUP_OP.ADD);
											}
	
										}
									} else {
										if (!listOfHashMap.isEmpty()
												&& !Util.isNullOrEmpty(dbUserName)) {
											exist = this.checkForExistence(
													EntityType.DBUSER, dbNameWithGroups.toString(), dbUserName,
													connection);
											if (!exist) {
												aliasName = this.checkForAlias(dbNameWithGroups.toString(), nativeIdentity, connection);
												if(Util.isNotNullOrEmpty(aliasName)){
													setErrorStatement(key,dbNameWithGroups,groupName,entitlementList,aliasName,errorBuffer,true);

												}else {
	
													this.createDBUser(dbUserName,
															nativeIdentity,
															dbNameWithGroups.toString(),
															groupName, connection,
															false);
													listOfHashMap.remove(dbNameWithGroups);
	
												}
	
											} else {
												aliasName = this.checkForAlias(dbNameWithGroups.toString(), nativeIdentity, connection);
												if(Util.isNotNullOrEmpty(aliasName)){
													setErrorStatement(key,dbNameWithGroups,groupName,entitlementList,aliasName,errorBuffer,true);

												}else {
												this.modifyDBUser(groupName,
														dbUserName, dbNameWithGroups
																.toString(), connection,
														DB_GROUP_OP.ADD);
												}
	
											}
	
										}
									}
								}//end else of add request
							}//end else of entlist more than one
	
						}//end if of delmiterindex for str
					}//end if of group is str case
		
			
					errorBuffer = new StringBuffer();
				}// end of while iterator
			
			}// /end of hMap_dbGroups

		if (log.isDebugEnabled()) {
			log.debug("error string is  " + error);

		}

	}

    /**
     * Splits entries of the form "identity.dbName" into a map from the
     * database name to the identity. Entries without a '.' are skipped.
     * @param dbUserList list of "identity.dbName" entries
     * @return map of database name to identity
     */
    public HashMap<String, String> compileDBUserList(List dbUserList){
        HashMap<String, String> listOpHashMap = new HashMap <String, String>();
        String identity = null;
        String dbName = null;
        String nativeIdentity = null;

        if(!dbUserList.isEmpty()){
            for (Iterator iterator = dbUserList.iterator(); iterator
                    .hasNext();) {
                nativeIdentity = (String) iterator.next();
                if(nativeIdentity != null){
                    int delmiterIndex =  nativeIdentity.indexOf(".");

                    if(delmiterIndex != -1){
                        identity = nativeIdentity.substring(0,delmiterIndex).trim();
                        dbName = nativeIdentity.substring(delmiterIndex+1).trim();
                        listOpHashMap.put(dbName, identity);
                    }

                }				
            }
        }
        return listOpHashMap;
    }


    /**
     * This method performs removeFromList Operation for DB Users
     * @param dbUserList
     * @param nativeIdentity
     * @param connection
     * @param attrReq 
     * @throws ConnectorException
     */
    public void removeDbUserFromList(List dbUserList, String nativeIdentity, Connection connection, ProvisioningPlan.AttributeRequest attrReq )throws ConnectorException {
        String error = "";
        String listEntry = null;
        String sucess="";
        if(!dbUserList.isEmpty()){
            if (log.isDebugEnabled()) {
                log.debug("dbUserList is " + dbUserList.size());
            }
            for (Iterator iterator = dbUserList.iterator(); iterator
                    .hasNext();) {
                listEntry = (String) iterator.next();
                if(listEntry != null){
                    log.debug("listEntry  is  " + listEntry);
                    StringBuffer dbName = new StringBuffer();     
                    // The branch below reads _type as it stands after this call.
                    // Entries whose type is neither DBUSER nor UNKNOWN are passed over without any
                    // message.
                    getManagedSystemName(listEntry,dbName,ObjectType.ACCOUNT);

                    if (_type.equals(EntityType.DBUSER)){
                        // check dbname and getDb user name and compare with name to delete it
                        String s_dbUser = checkIfDBUserExistForLoginUser(nativeIdentity, dbName.toString(), connection);

                        if(s_dbUser != null ){
                            log.debug("  s_dbUser is  " + s_dbUser);
                            if(s_dbUser.equals(nativeIdentity)){
                                log.debug(" The nativeIdentity for deleteDBUser method is :- "+ nativeIdentity);
                                deleteDBUser(nativeIdentity, dbName.toString(),connection,true);
                                sucess+= " Entry " +listEntry + " deleted ,";
                            }else{
                                error+= " No Database user with name "+ nativeIdentity + " exist in "+dbName +",";
                            }
                        }else{
                            error+= " No Database user found for "+dbName +" for login "+ nativeIdentity+" '";
                        }
                    }else if (_type.equals(EntityType.UNKNOWN)){
                        error += " Database name "+ dbName +" not valid  cannot add "+listEntry;
                        iterator.remove();
                    }
                }
            }
        }
        if (log.isDebugEnabled()) {
            log.debug("removeDbUserFromList error string is  "+ error);
        }
        if(error != null && error.length()>0){
            error = sucess + "  "+ error.substring(0,error.length()-1);
            ProvisioningResult pr = new ProvisioningResult();
            pr.setStatus("failed");
            pr.addError(error);
            attrReq.setResult(pr);
        }
    }

    /**
     * Function to get the List of DB Users corresponding to a login
     * @param loginName
     * @param connection
     * @param dbgroupList receives the groups of the found DB users
     * @param aliasList receives the aliases of the login
     */	
    public ArrayList<String> getDBUsersConnectedtoLoginUser(String loginName,Connection connection,ArrayList<String> dbgroupList,ArrayList<String> aliasList ) throws ConnectorException {

        PreparedStatement st = null;
        ResultSet rs = null;
        ArrayList<String> dbUserList = new ArrayList<String>();
        String managedDBUserName = null;
        String managedDBGroupName = null;
        String query = null;
        int aliasCount = 1;
        try {
            if (log.isDebugEnabled()) {
                log.debug("getDBUsers query For Login user " + loginName + " is - "+ query);
                log.debug(" Database list is- " + this._dblist);
            }

            //Iterate through each database in DBlist and execute dbUserQuery
            for(String dbName:_dblist){
                // switch to particular database before executing any query, or else the caller will get an exception.

                useDatabase(dbName,connection);
                query = getDBUserQuery();   
                JDBCUtil.closeStatement(st);
                JDBCUtil.closeResult(rs);
                st = getStatement(connection, query);
                st.setString(1, loginName);
                rs = executeStatement(st, true);

                if(rs.next()){
                    if(log.isDebugEnabled()){
                        log.debug("Adding to dbUserList  ");
                    }

                    managedDBUserName = getManagedEntityName(dbName,rs.getString("username")) ;
                    if(Util.isNotNullOrEmpty(managedDBUserName)){
                        dbUserList.add(managedDBUserName);

                    }
                    managedDBGroupName = getManagedEntityName(dbName,rs.getString("groupname")) ;
                    if(Util.isNotNullOrEmpty(managedDBGroupName)){
                        dbgroupList.add(managedDBGroupName);
                    }
                } else {
                    // no DB user in this database, look for aliases instead
                    getAliases(loginName, connection, aliasQuery, dbName, aliasList, aliasCount);
                }
            }

            if (log.isDebugEnabled()) {
                log.debug("size if list is  "+dbgroupList.size());
            }

        }
        catch(Exception ex) {
            throw new ConnectorException("getDBUsersConnectedtoLoginUser", ex);
        }  finally {
            JDBCUtil.closeStatement(st);
            JDBCUtil.closeResult(rs);
        }

        return dbUserList;
    }

    /**
     * Returns the name of the DB user mapped to the login in the given database, or null if none exists
     * @param loginName
     * @param dbName
     * @param conn
     * @return
     * @throws ConnectorException
     */
    public String checkIfDBUserExistForLoginUser(String loginName, String dbName,Connection conn) throws ConnectorException {
        PreparedStatement st = null;
        ResultSet rs = null;
        String dbuserName = null;

        try {

            useDatabase(dbName,conn);
            String query = getDBUserQuery();   
            st = getStatement(conn, query);
            st.setString(1, loginName);
            rs = executeStatement(st, true);
            while(rs.next()){
                dbuserName = rs.getString("username");
            }
        } catch (Exception e) {
            throw new ConnectorException(e);
        }finally {
            closeStatement(st);
            closeResult(rs);
        }
        return dbuserName;
    }

    protected class SybaseObjectIterator extends JDBCObjectIterator {

        protected boolean _firstIteration;
        protected Iterator _iterator;
        protected ResourceObject _next;
        protected ResultSet _result;
        protected Schema _schema;
        protected Connection _connection;
        protected Filter _filter;
        protected String _objectType;
        protected PreparedStatement _statement;
        protected String _connectionUser;
        Map<String, Object> _ops;

        public SybaseObjectIterator(Schema schema, PreparedStatement statement, ResultSet result,
                                    Connection con, Map<String, Object> options, Filter filter,
                                    String objectType) {
            super(schema, statement, result, con);
            _firstIteration = true;
            _connectionUser = getStringAttribute("user");
            _ops = options;
            _result = result;
            _statement = statement;
            _schema = schema;
            _connection = con;
            _filter = filter;
            _objectType = objectType;
            _dbListStack = null;
        }

        public void populateLastObjectName() throws Exception {

            try {
                if (_currObjType.equals(ObjectType.DATABASE_GROUP))
                    finalObjectName = _result.getString("Group_name");
                else
                    finalObjectName = _result.getString("name");

                /*
                 * The name is kept as read, since the next chunk query binds it as a parameter.
                 * */

                _next = buildObjectInternal(getSchema(),_result,_connection,null);
            } catch (Exception e) {
                if (log.isErrorEnabled())
                    log.error("Exception is  populateLastObjectName ");
                throw new RuntimeException(e);
            }
        }

        @Override
        public boolean hasNext() {

            boolean retValue = true;

            LoggerUtil.unsetNativeIdentity();

            // for database group step, results are "in progress" - result should still be open
            if (_currObjType.equals(ObjectType.DATABASE_GROUP)) {
                retValue = processDatabaseGroup();
            } else {
                if (log.isDebugEnabled())
                    log.debug(" Going for Sql login data ");

                try {
                    retValue = _result.next();
                    if (retValue) {
                        populateLastObjectName();
                    } else {
                        retValue = getNextChunkofUsers();
                    }
                } catch (Exception e) {
                    throw new RuntimeException(e);
                }
            }

            // Aggregation is completed check if any database on which user does not have access
            if(!retValue && !Util.isEmpty(_excludedDB)) {
                try {
                    throw new Exception("Aggregation is completed but user " + _connectionUser + " does not have access on the following databases "+_excludedDB);
                } catch (Exception e) {
                    throw new RuntimeException(e);
                }
            }
            return retValue;
        }

        private boolean processDatabaseGroup() {
            boolean returnVal = false;
            try {
                // if we haven't fetched db list, do it now
                if (_dbListStack == null) {
                    _dbListStack = new Stack<String>();

                    // first check for an explicit dblist
                    if (Util.isEmpty(_dblist)) {
                        // retrieve a list of ALL available databases
                        while (_result.next()) {
                            _dbListStack.add(_result.getString("name"));
                        }
                    } else {
                        // use the given database list
                        _dbListStack.addAll(_dblist);
                    }

                    // close the result and statement now that we have the data
                    closeOpenCursors();
                }

                // if we have an open recordset, get the next one
                if (_result != null && _result.next()) {
                    populateLastObjectName();
                    returnVal = true;
                } else if (!Util.isEmpty(_dbListStack)) {
                    returnVal = getDatabaseGroupList();
                }
            } catch (Exception e) {
                throw new RuntimeException(e);
            }

            return returnVal;

        }

        private boolean getDatabaseGroupList() {
            boolean nextUser = false;
            try {
                if (log.isDebugEnabled())
                    log.debug("In getDatabaseGroupList");

                // get a database name to process
                _grpDBName = _dbListStack.pop();

                if (log.isDebugEnabled())
                    log.debug("Iterate DatabaseGroup of Database=" + _grpDBName);

                if (_grpDBName != null) {
                    // get the database groups for the series of db's
                    getDatabaseGroup(_grpDBName);
                    if (_result.next()) {
                        populateLastObjectName();
                        nextUser = true;
                    }
                }
            } catch (Exception e) {
                throw new RuntimeException(e);
            }
            return nextUser;
        }

        private void getDatabaseGroup(String databaseName) throws SQLException, ConnectorException {
            StringBuilder sqls = new StringBuilder();

            useDatabase(databaseName, _connection);

            sqls.append("sp_helpgroup");
            
            String queryToExecute = sqls.toString();
            _statement = getStatement(_connection, queryToExecute);
            _result = _statement.executeQuery();
        }

        public boolean getNextChunkofUsers() {
            boolean nextUser = false;
            if (log.isDebugEnabled())
                log.debug("FETCFH NEXT SYBASE LOGIN USER ");

            try {
                closeOpenCursors();
                useDatabase("master", _connection);

                IterateSQLData();
                _result.last();
                _result.getRow();
                _result.beforeFirst();
                if (_result.next()) {
                    populateLastObjectName();
                    nextUser = true;
                }
            } catch (Exception e) {
                throw new RuntimeException(e);
            }

            return nextUser;
        }

        @Override
        public ResourceObject next() {
            if (_next != null)
                return _next;
            else
                throw new NoSuchElementException();
        }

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
            } catch (Exception ignore) {}
        }

        public void IterateSQLData() throws GeneralException {
            String sql = null;
            try {
                sql = getSQLLoginData();

                if (log.isDebugEnabled())
                    log.debug("Sql query is " + sql.toString());

                int pageSize = getIntAttribute("chunkToFetch");

                _statement = getStatement(_connection, sql);
                _statement.setString(1, finalObjectName);
                _statement.setMaxRows(pageSize);
                _result = executeStatement(_statement, true);
            } catch (Exception e) {
                throw new GeneralException(e);
            }
        }

        @Override
        public void close() {
            closeOpenCursors();
            try {
                if(iiqCustomAttributeList != null) {
                    iiqCustomAttributeList.clear();
                    iiqCustomAttributeList = null;
                    customMetaDataVisted = false;
                }

                if (_connection != null) {
                    _connection.close();
                    _connection = null;
                }
            } catch (SQLException ex) {
                if (log.isErrorEnabled())
                    log.error("Failure closing JDBC connection: " + ex.getMessage(), ex);
            }
            _connection = null;
            _statement = null;
            _result = null;
        }

    }


}
