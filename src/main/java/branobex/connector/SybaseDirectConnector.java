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

/**
 * Direct Sybase Connector
 */
public class SybaseDirectConnector extends JDBCConnector  {

	// Create single instance of Custom Exception Handler Service
	private SybaseExceptionHandlerService _sybaseExceptionHandlerService;

	private SybaseExceptionOperationTypes _currOpType =  SybaseExceptionOperationTypes.UNKNOWN;

	public String finalObjectName = null;
	public List<String> _aliasesCustomList = null;

	enum EntityType {
		UNKNOWN,
		LOGINUSER,
		DBUSER,
		DBGROUP,
		ROLE,
		ALIASUSER,
		SINGLELOGINUSER,
		SINGLEDATABASEUSER,
		SINGLEDBGROUP,
		SINGLEROLE,
		ALIAS,
		UNIONLOGINUSER,
		UNIONALIAS
	}

	enum ObjectType {
		UNKNOWN,
		ACCOUNT,
		GROUP,
		DATABASE_GROUP,
		ALIAS
	}

	/**
	 * This is static, so its value is shared by every connector instance in the JVM.
	 */
	private static EntityType _type = EntityType.UNKNOWN;

    // Logging
    private boolean bLogEnabled = false;
    private static Log log = LogFactory.getLog(SybaseDirectConnector.class);
    
    // Connection
    private boolean _includeSchema = false;
    private final  SybaseServerAttributeBuilder attributeBuilder;
    private List<String> includedDatabases;
	private List<String> excludedDatabases;
	protected JDBCConnector.JDBCObjectIterator iterator = null;

    // Database
	protected ArrayList<String> _dblist;
	private ArrayList<String> _excludedDB;
	private ArrayList<String> _includeDB;

	private ObjectType _currObjType =  ObjectType.UNKNOWN;
	private Connection _connection = null;
    private String _grpDBName = null;

    private static final String SYBASE_GROUP_NAME = "Group_name";
    private static final String SYBASE_GROUP_ID = "Group_id";
    public HashMap<String, String> listOfHashMap;

    // password Expiry constants
    private static final String EXPIRE_LOGIN = "expire_login";
    private static final String PASSWORD_EXPIRATION_INTERVAL = "password_expiration_interval";
    private static final String STATUS = "status";
    private static final String PASSWORD_EXPIRED = "password_expired";
    private Stack<String> _dbListStack = null;
	private boolean _isDbUserNameDetail_active = false;

    /**
     * The single parameter is the login name. The query returns one row per server role held by
     * that login, joining logins to roles through suid and srid.
     */
    private static final String getUserRoleQuery = "select l.name as username, r.name as rolename, lr.status from master.dbo.syslogins l,  master.dbo.sysloginroles lr, master.dbo.syssrvroles r where l.suid = lr.suid and lr.srid = r.srid and  l.name =?";

    public static final String CHUNK_SIZE_TO_FETCH ="chunkToFetch";
    public static final String DELETE_LOGIN_BY_DEFAULT ="DeleteLoginBYdefault";
    public static final String TYPE = "Sybase";

    public HashMap<Integer, String> mapSybaseStatusType; //output for locked type
    public HashMap<Integer, String> mapSybaseLockType;

    // Create Role Constants
    private static final String NATIVE_IDENTITY = "native_identity";
    private static final String NAME = "name";
    private static final String PASSWORD = "password";
    private static final String CURRENTPASSWORD = "currentPassword";
    private static final String PREEXPIRE = "preExpire";
    private static final String FULLNAME = "full_name";
    private static final String DB_USER_NAME = "db_user_name_detail";
    private static final String DELIMITER = ".";
    private static final String DEFAULT_DATABASE = "default_database";
    private static final String DEFAULT_LANGUAGE = "default_language";
    private static final String ROLES = "roles";
    private static final String GROUP_NAME = "groupname";
    private static final String DATABASE_GROUP = "database_groups";
    private static final String ALIASES = "aliases";
    private static final String ARG_AGGREGATE_CUSTOM_ALIASES = "aggregateCustomAlias";
    private static final String MEMBER_ROLES = "member_roles";

    // OnBoarding Constants
    private static final String CUSTOM_ATTRIBUTE = "customAttribute";
   
    private static final String DB_NAME_TAB = "<db-name-tab>";
    private static final String DB_NAME = "<db-name>";

    /** User account locked value returned from Sybase connection */
    private static final int USER_LOCKED = 2;
    private static final int USER_PASSWORD_EXPIRED = 4;
    /**
     * This value equals USER_LOCKED plus USER_PASSWORD_EXPIRED (2 + 4 = 6), the status for a login
     * that is both locked and expired.
     */
    private static final int USER_PASSWORD_EXPIRED_AND_LOCKED = 6;

    private boolean _isDatabaseGroups =false;
    private boolean _isDatabaseUserName =false;
	private boolean _isAlias = false;
	private static String aliasQuery = null;
    private static String dbUserQuery =null;
	public List<String> iiqCustomAttributeList = null;
	private boolean customMetaDataVisted =false;
	private boolean _isOfflineDBPresent = false;
	private Integer expireLogin;

	private static final String IS_MINIMUM_PERMISSION_USER="isMinimumPermissionUser";

	/**
	 * Sybase error codes: 16802, 567, 925
	 */
	private static final List<Integer> ERROR_CODE_LIST = new ArrayList<>(
			Arrays.asList(16802, 567, 925));

    public SybaseDirectConnector(Application app) {
        super(app);
        this.attributeBuilder =  new SybaseServerAttributeBuilder();
		// These lists are created non-null here, but _excludedDB and _includeDB stay null until
		// checkDatabaseAccess runs.
		this.includedDatabases = new ArrayList<>();
		this.excludedDatabases = new ArrayList<>();
        this._dblist = new ArrayList<>();
		this._sybaseExceptionHandlerService = new SybaseExceptionHandlerService();

    }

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
		LoggerUtil.setApplication(getApplication().getName());
		LoggerUtil.setAppType(getApplication().getType());
		LoggerUtil.setOperation(LoggerUtil.opTestConfiguration);
		// The operation type is set before connecting so that any failure passed to the exception
		// handler below is reported as a connection test.
		_currOpType =  SybaseExceptionOperationTypes.TESTCONNECTION;
		Connection connection=null;
		try {
			connection =  getConnection(getSchema("account"), null);
			// Check if user has minimum required permissions
			createPrivilegedDBList(connection);
			// A non-empty list here can only come from the pass just made, because
			// checkDatabaseAccess recreates _excludedDB before trying any database.
			if(!Util.isEmpty(_excludedDB)) {
				// This exception is raised inside the try, so it is caught by the
				// ConnectorException handler below and goes through handleDBException instead of
				// propagating directly.
				throw new ConnectorException(new Message("sybase_test_connection_exception_message", new Object[]{_excludedDB}));
			}
		} catch (GeneralException e1) {
			// A GeneralException is wrapped and rethrown as is; it does not pass through the
			// Sybase exception handler.
			throw new ConnectorException(e1);
		} catch (ConnectorException e2) {
			Util.stackToString(e2);
			_sybaseExceptionHandlerService.handleDBException(e2, null, _currOpType);
		} finally {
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
		// The order matters: the include and exclude lists are set up before the list is
		// populated, and access is checked only after validity, on the resulting _dblist.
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
		// Both lists are replaced on every call, so nothing from an earlier test or aggregation
		// carries over.
		_excludedDB = new ArrayList<String>();
		_includeDB = new ArrayList<String>();
		if (!Util.isEmpty(_dblist)) {
			// _includeDB starts as a full copy, so the loop walks _dblist while useDatabase may
			// change only the separate list.
			_includeDB.addAll(_dblist);
			for (String dbName : _dblist) {
				useDatabase(dbName, connection);
			}
			// After every database has been tried, _dblist becomes whatever useDatabase left in
			// _includeDB. If _dblist was empty, both new lists stay empty and _dblist is left
			// unchanged.
			_dblist = _includeDB;			
			if(log.isDebugEnabled()) log.debug("User having access on " + _dblist + " databases.");
		}
	}

	/**
	 * method to enter in function
	 * @param attrName
	 */

	public void enterFunction(String attrName) {
        log.debug("Entering function ********* "+attrName +" ************* ");
    }

	public void exitFunction(String attrName) {
        log.debug("Exitting function ********* "+attrName +" ************* ");
    }

	 /**
	  * The full stack trace and the message are written only at debug level.
	  */
	 public void writeExceptionInLog(Throwable t) {
		 log.debug("Exception : ",t);
		 log.debug("Message : "+t.getMessage());
	    }


}
