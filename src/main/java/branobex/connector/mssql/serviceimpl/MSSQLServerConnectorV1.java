/*
 * Reads and provisions SQL Server principals over JDBC: server logins, server roles, database
 * users with or without a login, and database and application roles, each with its role
 * memberships and permissions. Reads go through iterateObjects, whose MssqlObjectIterator pages
 * logins by name and queues database users in _roList, or through getObject, which parses
 * identities of the form name@server or name@database. provision sends each request through
 * handleObjectRequest to create, modify, delete, enable or disable. Most paths need shared
 * instance state set up first: getServer stores @@SERVERNAME in serverName, and
 * checkDatabaseAccess rebuilds the privileged, restricted and invalid database sets and the
 * name-to-id map. Whether an identity's suffix equals serverName or names a known database
 * decides, in most methods, whether server-level or database-level SQL runs.
 */
package branobex.connector.mssql.serviceimpl;
import connector.common.Util;
import java.sql.Connection;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Stack;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import branobex.connector.ConnectionFailedException;
import branobex.connector.ConnectorException;
import branobex.connector.JDBCConnector;
import branobex.connector.LoggerUtil;
import branobex.connector.MSSQLServerConnector;
import branobex.connector.SqlServerAttributeBuilder;
import branobex.object.Application;
import branobex.object.AttributeDefinition;
import branobex.object.ProvisioningPlan;
import branobex.object.ResourceObject;
import branobex.object.Schema;
import branobex.tools.GeneralException;
import branobex.tools.Message;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.Collections;
import java.util.Map;
import branobex.connector.ObjectNotFoundException;
import branobex.connector.SchemaNotDefinedException;
import branobex.connector.util.JDBCUtil;
import branobex.object.Filter;
import java.util.Iterator;
import branobex.object.Attributes;
import branobex.object.Permission;
import org.aspectj.lang.JoinPoint;
import connector.common.logging.ConnectorTracingAspect;
import org.aspectj.runtime.internal.Conversions;
import org.aspectj.runtime.reflect.Factory;
import branobex.object.ProvisioningResult;
import branobex.object.ProvisioningPlan.AbstractRequest;
import branobex.object.ProvisioningPlan.AttributeRequest;
import branobex.object.ProvisioningPlan.Operation;
import java.util.Map.Entry;
import java.util.StringTokenizer;
import java.util.regex.Pattern;
import branobex.connector.InvalidRequestException;
import branobex.object.ProvisioningPlan.PermissionRequest;
import java.util.ListIterator;
import branobex.object.ProvisioningPlan.AccountRequest;
import java.util.NoSuchElementException;
import branobex.connector.CollectorServices;


/**
 * Per-operation state lives in instance fields: the database sets, serverName, _roList, the paging
 * key and the pending role lists. iterateObjects, getObject and handleObjectRequest all refresh
 * serverName through getServer and rebuild the database sets through checkDatabaseAccess before
 * they read them, so a new entry point that touches these fields must do the same first.
 */
public class MSSQLServerConnectorV1 extends JDBCConnector {
	/**
	 * Value returned by getConnectorType.
	 */
	public static final String TYPE = "Microsoft SQL Server";

	/**
	 * Separator between a principal name and its server or database in identities such as
	 * bob@SALES; the methods below split on the literal "@".
	 */
	private static final String DELIMITER = "@";
	/**
	 * Escaped object name of the last row getAttribute read, either server_login@database_id or
	 * name@database_name; IterateNextPage clears it when it switches to accounts without a login.
	 */
	private String _finalObjectName = "";
	/**
	 * Schema of the current iterateObjects or getObject call; getAttribute checks it with
	 * isAccount and isGroup to decide which columns form the object name.
	 */
	public Schema _finalSchema = null;
	/**
	 * Set by IterateNextPage when the page it just ran came back empty, except on the first empty
	 * page of an account schema, which triggers one more pass for accounts without a login
	 * instead.
	 */
	public boolean _no_rows_now = false;
	
	// Whether accounts without a login have been fetched
	public boolean _bAccountWithoutLoginFetched = false;
	
	/**
	 * Last iterator built by iterateObjects and returned to the caller.
	 */
	JDBCObjectIterator iterator = null;
	/**
	 * Object that next() and assembleObject hand out; populateLastObjectName sets it from the
	 * current row, and processAccount sets it from the head of _roList.
	 */
	protected ResourceObject _next;
	protected ArrayList<String> _dblist;
	/**
	 * Names of every database listed in sys.databases, filled by checkIncludedDB and never emptied
	 * here, so names from earlier calls stay; exclude-list names are removed from it.
	 * checkUserType and the provisioning methods use it to tell a name@database identity from a
	 * name@server one.
	 */
	private HashSet<String> _dbNameList;
	
	
	/**
	 * Databases to read and to provision in; checkDatabaseAccess rebuilds it on each call. When no
	 * include entry matched, checkIncludedDB makes it the very same set object as _dbNameList, so
	 * a removal from one is a removal from the other.
	 */
	private HashSet<String> _priviledgedDBList;
	/**
	 * Databases on which USE failed because access was denied or the database is offline; when it
	 * is not empty, testConfiguration fails and the iterator's final hasNext throws, both naming
	 * these databases.
	 */
	private HashSet<String> _restrictedDBList;
	/**
	 * Configured include or exclude names not found in sys.databases; any entry makes
	 * checkIncludedDB throw once the other sets are filled.
	 */
	private HashSet<String> _invalidDBList;
	
	
	// Database role requests
	private HashMap<ProvisioningPlan.AttributeRequest, Object> _databaseRoleList;
  
	/**
	 * Database name to its database_id as text, from sys.databases; the user and role queries bind
	 * this id as a literal column, and a name missing from the map gives null.
	 */
	private HashMap<String, String> hMapDBData; 
	
    /**
     * Key of the page-size setting that iterateObjects reads into _pageSize.
     */
    public static final String CHUNK_SIZE_TO_FETCH = "chunkToFetch";
	
	/**
	 * Key of the setting, "N" or "Y", that decides in delete whether a login is checked for
	 * database users before it is dropped.
	 */
	public static final String DELETE_LOGIN_USER = "DeleteLoginBYdefault";
	
	String ErrRole = "";
	
	private String serverName = null;
	
	/**
	 * Connection opened by iterateObjects or getObject. Helpers such as getPerms, getRoles and
	 * getDBUsersForLoginUser are handed this field rather than their own connection parameter, so
	 * it must hold the connection in use; getObject closes it and sets it to null.
	 */
	private Connection conn = null;
	
	/**
	 * Row cap of each login page, applied with setMaxRows; iterateObjects overwrites the default
	 * of 1000 with the chunkToFetch setting.
	 */
	public int _pageSize = 1000;
	
	private static final String DB_USER_NAME = "DBUser";
	public int connectionCount= 0;
	
	// Stack of databases the user has access to
	private Stack<String> _dbListStack;
	
	/**
	 * True for account reads and writes. It picks the login query over the server-role query in
	 * getSQLLoginData, the login branch in buildObjectInternal, and keeps getDirectPermissions
	 * from rewriting the object's identity.
	 */
	private boolean _isObjectTypeAccount;
	/**
	 * Switched on by getNextChunkofUsers when no login rows remain; from then on processAccount
	 * only drains _roList, which holds the database users without a login.
	 */
	private boolean _fetchNonLoginUsers;
	
	// Whether a database role schema is present
	private boolean _databaseRolesFlag;
	
	/**
	 * Queue of database-user objects built as side effects of reading a login, or by
	 * getNonLoginUsers; processAccount returns its head before reading the next login row, so each
	 * login is followed by its database users.
	 */
	private List<ResourceObject> _roList;

	/**
	 * Values checkUserType returns for the server, a database and neither.
	 */
	private static final String IS_SERVER = "IS_SERVER";
	private static final String IS_DATABASE = "IS_DATABASE";
	private static final String UNKNOWN_USER = "UNKNOWN_USER";
	
	/**
	 * Paging key: name of the last login row built, bound to "name > ?" so the next page starts
	 * after it. iterateObjects starts it at a single space, so the first page takes every name
	 * that sorts after a space.
	 */
	public String finalObjectName = null;
	
	/**
	 * Lists every database with its id; checkIncludedDB runs the same text.
	 */
	public static final String GET_ALL_DB_QUERY = "select name, database_id, owner_sid from sys.databases";
	
	/**
	 * Server-level permissions granted to one principal, bound by its principal_id, with each
	 * securable's name resolved by its class and results ordered by that name.
	 */
	public static final String SERVER_PERMISSION_QUERY = " SELECT dp.name AS principal_name, dp.principal_id,  dp.type_desc AS principal_type_desc, grantor.name AS grantor, p.class_desc, p.major_id, (select  case  type_desc when 'SQL_LOGIN' then 'LOGIN' when 'SERVER_ROLE' then 'SERVER ROLE' else 'SERVER' end from sys.server_principals  where principal_id = p.major_id ) as securable , 'object_name' = CASE class_desc     WHEN  'DATABASE' THEN DB_NAME() WHEN  'SCHEMA' THEN SCHEMA_NAME(major_id)     WHEN  'OBJECT_OR_COLUMN' THEN OBJECT_NAME(major_id) WHEN  'DATABASE_PRINCIPAL' THEN USER_NAME(major_id)     WHEN  'ASSEMBLY' THEN (SELECT name collate database_default AS name FROM sys.assemblies WHERE assembly_id=major_id) WHEN  'TYPE' THEN TYPE_NAME(major_id)     WHEN  'XML_SCHEMA_COLLECTION' THEN (SELECT name collate database_default AS name FROM sys.xml_schema_collections WHERE xml_collection_id=major_id)     WHEN  'MESSAGE_TYPE' THEN (SELECT name collate database_default AS name FROM sys.service_message_types WHERE message_type_id=major_id) WHEN 'SERVICE_CONTRACT' THEN (SELECT name collate database_default AS name FROM sys.service_contracts WHERE service_contract_id=major_id)     WHEN 'SERVICE' THEN (SELECT name collate database_default AS name FROM sys.services WHERE service_id=major_id) WHEN 'REMOTE_SERVICE_BINDING' THEN  (SELECT name collate database_default AS name FROM sys.remote_service_bindings WHERE remote_service_binding_id=major_id) WHEN 'ROUTE' THEN (SELECT name collate database_default AS name FROM sys.routes WHERE route_id=major_id) WHEN 'FULLTEXT_CATALOG' THEN (SELECT name collate database_default AS name FROM sys.fulltext_catalogs WHERE fulltext_catalog_id=major_id) WHEN 'SYMMETRIC_KEY' THEN       (SELECT name collate database_default AS name FROM sys.symmetric_keys WHERE symmetric_key_id=major_id) WHEN 'CERTIFICATE' THEN       (SELECT name collate database_default AS name FROM sys.certificates WHERE certificate_id=major_id) WHEN 'ASYMMETRIC_KEY' THEN       (SELECT name collate database_default AS name FROM sys.asymmetric_keys WHERE asymmetric_key_id=major_id) WHEN 'SERVER' THEN (SELECT name collate database_default AS name FROM sys.servers WHERE server_id=major_id) WHEN 'SERVER_PRINCIPAL' THEN SUSER_NAME(major_id) WHEN 'ENDPOINT' THEN (SELECT name collate database_default AS name FROM sys.endpoints WHERE endpoint_id=major_id) ELSE '?' END, p.permission_name, ao.type_desc AS object_desc, p.state_desc AS permission_state_desc, dp.sid FROM sys.server_permissions p INNER JOIN sys.server_principals dp ON p.grantee_principal_id = dp.principal_id LEFT JOIN sys.server_principals grantor ON p.grantor_principal_id = grantor.principal_id LEFT JOIN sys.all_objects ao ON p.major_id = ao.object_id WHERE  dp.principal_id = ? ORDER BY object_name  ";

	/**
	 * Stored procedures listing the fixed database roles and the permissions of one of them, the
	 * role name being the parameter.
	 */
	public static final String FIXED_DBROLE_QUERY = "exec sp_helpdbfixedrole";

	public static final String FIXED_DBROLE_PERMISSION_QUERY = "exec sp_dbfixedrolepermission ?";
	
	/**
	 * Stored procedures listing the fixed server roles and the permissions of one of them, the
	 * role name being the parameter.
	 */
	public static final String FIXED_SERVERROLE_QUERY = "exec sp_helpsrvrole";
	
	public static final String FIXED_SERVERROLE_PERMISSION_QUERY = "exec sp_srvrolepermission ?";
	
	public static final String ACCOUNT_LOGIN_QUERY= "SELECT @@servername AS database_name, @@servername AS server_name, '0' AS database_id,'server' AS principal_type, name collate database_default AS name, principal_id, principal_id AS Login_ID,null as owning_principal_id, null as owning_principal_name,sid, type_desc collate database_default AS type_desc, null as type, create_date, modify_date, null as is_fixed_role,null AS default_schema_name,default_database_name collate database_default AS default_database_name,  default_language_name collate database_default AS default_language_name, name collate database_default AS server_login ,is_disabled As is_disabled , type As Login_type,type_desc  As Login_type_desc  FROM master.sys.server_principals  WHERE type_desc <> 'SERVER_ROLE' and name > ?  order by name  ";
	
	/**
	 * Server roles of one member, bound by member_principal_id; getRoles runs the same text for
	 * server-level objects.
	 */
	public static final String SERVER_ROLE_QUERY = "SELECT rmRoles.role_principal_id, dp1Roles.name AS role_name, rmRoles.member_principal_id, dp2Roles.name AS member_principal_name FROM (sys.server_role_members rmRoles LEFT JOIN sys.server_principals dp1Roles ON rmRoles.role_principal_id = dp1Roles.principal_id) LEFT JOIN sys.server_principals dp2Roles ON rmRoles.member_principal_id = dp2Roles.principal_id  WHERE member_principal_id = ? ORDER BY role_name ";
	
	/**
	 * Server-role query; its filter takes the paging key in both placeholders, joined with '@' and
	 * the server name on the left.
	 */
	public static final String GROUP_LOGIN_QUERY = "SELECT * FROM (SELECT @@servername AS database_name, @@servername AS server_name, '0' AS database_id, dp.name collate database_default as name, dp.principal_id, null AS owning_PID, null AS owning_principal_name, dp.type collate database_default as type, dp.type_desc collate database_default as type_desc, dp.default_database_name collate database_default as default_schema_name, dp.create_date, dp.modify_date, null AS owning_principal_id, dp.sid, null AS is_fixed_role FROM sys.server_principals dp WHERE dp.type_desc = 'SERVER_ROLE')finalTable WHERE ?+'@'+database_name> ? order by name";

	/**
	 * Fragment of the SQL Server error text for a duplicate user; dbUserOperation matches the same
	 * words to accept an existing database user while roles are pending.
	 */
	public static final String EXCEPTION_MESSAGE_CREATE_USER = "already exists in the current database";
	
	/**
	 * name@database of each database user dbUserOperation created under Add, or found already
	 * existing while roles were pending; getAccountRequest marks the split-out requests for these
	 * names committed and the others failed.
	 */
	private List<String> _returnedPlanList = new ArrayList<>();

	// Schema attribute names
	private static final String NATIVE_IDENTITY = "native_identity";
	/**
	 * Column and attribute names of the default schemas; the queries alias their columns to these
	 * names.
	 */
	private static final String DATABASE_NAME = "database_name";
	private static final String DATABASE_ID = "database_id";
	private static final String SERVER_LOGIN = "server_login";
	private static final String NAME = "name";
	private static final String PRINICPAL_ID = "principal_id";
	private static final String TYPE_FIELD = "type";
	private static final String TYPE_DESC = "type_desc";
	private static final String DEFAULT_SCHEMA_NAME = "default_schema_name";
	private static final String CREATE_DATE = "create_date";
	private static final String MODIFY_DATE = "modify_date";
	private static final String OWNING_PRINCIPAL_ID = "owning_principal_id";
	private static final String SID = "sid";
	private static final String IS_FIXED_ROLE = "is_fixed_role";
	private static final String SERVER_NAME = "server_name";
	/**
	 * Logs under the MSSQLServerConnector category rather than this class.
	 */
	private static final Log _log = LogFactory.getLog(MSSQLServerConnector.class);
	
	/**
	 * Builds the Attributes of an object from the current result-set row for the schema's
	 * attribute definitions.
	 */
	private final SqlServerAttributeBuilder attributeBuilder; 

	/**
	 * Include and exclude database names from the configuration, sorted by
	 * initializeIncludedExcludeLists; a non-empty include list makes the exclude list ignored.
	 */
	private List<String> includedDatabases= new ArrayList<>();
	private List<String> excludedDatabases= new ArrayList<>();

	/**
	 * Sets up the attribute builder and the name and id collections; the database sets stay null
	 * until checkDatabaseAccess runs, and serverName until getServer runs.
	 */
	public MSSQLServerConnectorV1(Application application) {
		super(application);
		attributeBuilder = new SqlServerAttributeBuilder();
		_dbNameList = new HashSet<>();
		hMapDBData = new HashMap<>();
		_isObjectTypeAccount = true;
		_fetchNonLoginUsers = false;
	}

	@Override
	public String getConnectorType() {
		return TYPE;
	}

	/**
	 * Advertises direct permissions, which getDirectPermissions builds from the permission
	 * strings, and schema discovery through getDefaultSchemas.
	 */
	@Override
	public List<Application.Feature> getSupportedFeatures() {
		List<Application.Feature> features = new ArrayList<Application.Feature>();
		features.add(Application.Feature.DIRECT_PERMISSIONS);
		features.add(Application.Feature.DISCOVER_SCHEMA);
		return features;
	}

	/**
	 * Opens a connection with the account schema, builds the database sets and tries USE on each
	 * privileged database; the test fails if any database was moved to the restricted list, and
	 * the message lists those databases after the localized text.
	 */
	@Override
	public void testConfiguration() throws ConnectionFailedException,
			ConnectorException {
		String applicationName = getApplication().getName();
		LoggerUtil.setApplication(applicationName);
		LoggerUtil.setAppType(getApplication().getType());
		LoggerUtil.setOperation(LoggerUtil.opTestConfiguration);
		_log.warn("Test Connection using MSSQLServerConnectorV1 for application: " + applicationName);
		Connection connection = null;
		try {
			Schema schema = getSchema("account");

			connection = getConnection(schema, null);
			// Also throws when an include or exclude name is not a database on the server.
			checkDatabaseAccess(connection);
			if (Util.isEmpty(_restrictedDBList)){
				
			}else{
					throw new ConnectorException(new Message("mssql_test_connection_exception_message",new Object[0]).getLocalizedMessage()+_restrictedDBList);
			}
		} catch (GeneralException e) {
			// Other failures are wrapped as ConnectorException, while a ConnectorException is
			// rethrown as it is; the finally closes the connection on every path.
			if (_log.isErrorEnabled())
				_log.error("Exception during testConnection for application: "
						+ applicationName + ", using MSSQLServerConnectorV1", e);
			throw new ConnectorException(e);
		} 
		catch (ConnectorException e) {
			if (_log.isErrorEnabled())
				_log.error("Exception during testConnection for application: "
						+ applicationName + ", using MSSQLServerConnectorV1", e);
			throw e;
		} 
		finally{
			closeConnection(connection);
		}
		
	}

	// Resets the database lists, checks the included databases and switches to each accessible one
	private void checkDatabaseAccess(Connection conn) throws ConnectorException
	{
		// Snapshot: useDatabase removes a denied or offline database from _priviledgedDBList, and
		// removing from the set while looping over it directly would throw
		// ConcurrentModificationException.
		List<String> _tempPriviledgedDBList=new ArrayList<>();
		// Fresh sets on every call, so databases restricted or invalid in an earlier call do not
		// linger.
		_priviledgedDBList=new HashSet<>();
		_restrictedDBList=new HashSet<>();
		_dbListStack = new Stack<>();
		_invalidDBList = new HashSet<>();
		// The include and exclude lists must be loaded before checkIncludedDB reads them.
		initializeIncludedExcludeLists();
		// validate is true, so the privileged and invalid sets are filled here and an unknown
		// configured name throws.
		checkIncludedDB(conn,true);
		_tempPriviledgedDBList.addAll(_priviledgedDBList);
		for (String _dbName : _tempPriviledgedDBList) {
			// USE on each database only to find the inaccessible ones; afterwards the connection's
			// current database is the last one tried.
			useDatabase(_dbName, conn);
		}
		if (_log.isDebugEnabled()) {
			_log.debug("User have access on following databases "+ _priviledgedDBList);
		}
		// Stack that processGroup pops to read each database's roles, in the set's iteration
		// order.
		_dbListStack.addAll(_priviledgedDBList);
	}


	/**
	 * Describes two schemas keyed by native_identity and shown by name: accounts with login and
	 * database columns plus a multi-valued roles entitlement marked as a group, and groups with a
	 * multi-valued roles attribute that is not marked as an entitlement.
	 */
	@Override
	public List<Schema> getDefaultSchemas() {
		List<Schema> response = new ArrayList<Schema>();

		Schema accountSchema = new Schema("account", "account");
		accountSchema.setIdentityAttribute(NATIVE_IDENTITY);
		accountSchema.setDisplayAttribute(NAME);
		accountSchema.setIncludePermissions(true);
		accountSchema.addAttributeDefinition(NATIVE_IDENTITY, "string");
		accountSchema.addAttributeDefinition(DATABASE_NAME, "string");
		accountSchema.addAttributeDefinition(DATABASE_ID, "string");
		accountSchema.addAttributeDefinition(SERVER_LOGIN, "string");
		accountSchema.addAttributeDefinition(NAME, "string");
		accountSchema.addAttributeDefinition(PRINICPAL_ID, "string");
		accountSchema.addAttributeDefinition(TYPE_FIELD, "string");
		accountSchema.addAttributeDefinition(TYPE_DESC, "string");
		accountSchema.addAttributeDefinition(DEFAULT_SCHEMA_NAME, "string");
		accountSchema.addAttributeDefinition(CREATE_DATE, "string");
		accountSchema.addAttributeDefinition(MODIFY_DATE, "string");
		accountSchema.addAttributeDefinition(OWNING_PRINCIPAL_ID, "string");
		accountSchema.addAttributeDefinition(SID, "string");
		accountSchema.addAttributeDefinition(IS_FIXED_ROLE, "string");
		accountSchema.addAttributeDefinition(SERVER_NAME, "string");		
		AttributeDefinition roleEntitlement = new AttributeDefinition("roles",
				"string");
		roleEntitlement.setEntitlement(true);
		// set group true
		roleEntitlement.setGroup(true);
		roleEntitlement.setMulti(true);
		accountSchema.addAttributeDefinition(roleEntitlement);
		response.add(accountSchema);

		Schema groupSchema = new Schema("group", "group");
		groupSchema.setIdentityAttribute(NATIVE_IDENTITY);
		groupSchema.setDisplayAttribute(NAME);
		groupSchema.setIncludePermissions(true);
		groupSchema.addAttributeDefinition(NATIVE_IDENTITY, "string");
		groupSchema.addAttributeDefinition(NAME, "string");
		groupSchema.addAttributeDefinition(DATABASE_NAME, "string");
		groupSchema.addAttributeDefinition(DATABASE_ID, "string");
		groupSchema.addAttributeDefinition(TYPE_DESC, "string");
		groupSchema.addAttributeDefinition(PRINICPAL_ID, "string");
		AttributeDefinition groupRoles = new AttributeDefinition("roles",
				"string");
		groupRoles.setMulti(true);
		groupSchema.addAttributeDefinition(groupRoles);
		groupSchema.addAttributeDefinition(SERVER_NAME, "string");
		response.add(groupSchema);
		return response;
	}

    /*
     * Default attributes of the connector
     * (Defining all attributes required for Microsoft SQL Server Connector here)
     */
    @Override
    public List<AttributeDefinition> getDefaultAttributes() {
        List<AttributeDefinition> deflist = new ArrayList<AttributeDefinition>();
        // Connection settings with defaults; the url default is a template showing the server, an
        // optional instance and the port.
        deflist.add(new AttributeDefinition("user", "string", "Connection User", true, "sa"));
        deflist.add(new AttributeDefinition("password", "secret", "Password"));
        deflist.add(new AttributeDefinition("url", "string", "url to the database.", true,
                "jdbc:sqlserver://<server\\[instance]>:<port>"));
        deflist.add(new AttributeDefinition("driverClass", "string", "JDBC DriverClass", true,
                "com.microsoft.sqlserver.jdbc.SQLServerDriver"));
        /*
         * attribute which is used for getting n number of data in one chunk
         */
        deflist.add(new AttributeDefinition("chunkToFetch", "int",
                "attribute which is used for getting n number of data in one chunk while iteration", false, 1000));

        /*
         * Attribute is used for deleting Login with check for corresponding DBuser
         */
        deflist.add(new AttributeDefinition("DeleteLoginBYdefault", "string",
                "Attribute is used for deleting Login with check for corresponding DBuser", false, "N"));

        return deflist;
    }

    /**
     * Method to initialize the the list of databases
     * included and excluded by the user on iterating the objects
     */
    private void initializeIncludedExcludeLists() {
        includedDatabases = getDatabaseList("includeDatabases");
        excludedDatabases = getDatabaseList("excludeDatabases");

        // The empty checks skip sorting when getDatabaseList returned the immutable
        // Collections.emptyList.
        if (!includedDatabases.isEmpty()) {
            Collections.sort(includedDatabases);
        }
        if (!excludedDatabases.isEmpty()) {
            Collections.sort(excludedDatabases);
        }
    }

    /**
     * Method to retrieve the included and excluded database getAttributes as a List
     *
     * @param attributeName attribute name
     * @return A list containing the database names
     */
    private List<String> getDatabaseList(final String attributeName) {
        String attr = (String) getAttribute(attributeName);
        List<String> dbList = null;
        // A null, empty or whitespace-only setting gives an empty list; otherwise the
        // comma-separated value is split by Util.csvToList, so "SALES,HR" gives two entries.
        if (isStringEmpty(attr)) {
            dbList = Collections.emptyList();
        } else {
            dbList = Util.csvToList(attr);
        }

        return dbList;
    }

    /**
     * Method to check whether the string is empty/null
     */
    private boolean isStringEmpty(final String string) {
        if (null == string || string.trim().length() == 0) {
            return true;
        }

        return false;
    }

    /**
     * The account query returns logins, which the iterator extends with their database users and
     * then with users without a login; the group query returns server roles, with each database's
     * roles read later. Connection, statement and result set are handed to the
     * MssqlObjectIterator, which closes them in close().
     */
    @Override
    public JDBCConnector.JDBCObjectIterator iterateObjects(String objectType, Filter filter, Map<String, Object> options) throws ConnectorException {
        if (_log.isDebugEnabled()) {
            _log.debug("Enter in IterateObject method");
        }

        String SQL = null;

        PreparedStatement statement = null;

        ResultSet results = null;
        boolean success = false;

        /*
         * initialize the _finalSchema variable with appropriate schema i.e. account or group schema
         */
        Schema schema = getSchema(objectType);
        // getAttribute reads this to know which row shape it is looking at.
        _finalSchema = schema;

        try {
            /*
             * Establish the connection to the server
             */

            conn = getConnection(schema, options);
            // Database sets and the name-to-id map first, then serverName; both are needed before
            // any row is built.
            checkDatabaseAccess(conn);
            getServer(conn);

            // Each run starts with an empty queue, and logins are always read before users without
            // a login.
            _roList = new ArrayList<ResourceObject>();
            // The logins come first at each aggregation, then the users without a login.
            _fetchNonLoginUsers = false;
            /*
             * Initialize object name
             */
            finalObjectName = " ";

            /*
             * Group schema
             */
            // getSQLLoginData picks the login query or the server role query from this flag,
            // so it must be set before the query is built below.
            _isObjectTypeAccount = !objectType.equals("group");

            /*
             * executing SQL and getting result set according to iterating objects condition
             */
            SQL = getSQLLoginData();

            if (_log.isDebugEnabled()) {
                _log.debug("Login Query is " + SQL);

            }

            // Both queries take the paging key: the account query once for "name > ?", the group
            // query twice. With the key " " and server SRV01 the group filter compares " @SRV01"
            // with " ", which holds for every row, so the first page has every server role.
            statement = getStatement(conn, SQL);
            if (finalObjectName != null) {
                // The key is escaped for this connector type by JDBCUtil before it is bound.
                finalObjectName = JDBCUtil.escapeSpecialCharacter(finalObjectName,
                        JDBCUtil.ConnectorType.MSSQLServerConnector);
            }
            statement.setString(1, finalObjectName);

            if (objectType.equals("group")) {
                statement.setString(2, finalObjectName);
            }
            /*
             * chunkToFetch attribute is used for get the number of rows in one chunk
             */
            _pageSize = getIntAttribute("chunkToFetch");

            // setMaxRows caps the page; getNextChunkofUsers later fetches the rows after the last
            // name read.
            statement.setMaxRows(_pageSize);
            success = statement.execute();

            // execute returns false when the statement produced no result set, which is treated as
            // a failed query.
            if (!success) {
                throw new ConnectorException("SQL query failed.");
            }

            results = statement.getResultSet();

            // The iterator keeps this statement, result set and connection, and closes them.
            this.iterator = new MssqlObjectIterator(schema, statement, results, conn, options, filter, objectType);
        } catch (SQLException e) {

            if (_log.isDebugEnabled()) {
                _log.debug("SQL Exception: ", e);
            }
            throw new ConnectorException(e);

        } catch (GeneralException e) {

            if (_log.isDebugEnabled()) {
                _log.debug("General Exception: ", e);
            }
            throw new ConnectorException(e);
        } catch (Exception e) {

            if (_log.isDebugEnabled()) {
                _log.debug("General Exception: ", e);
            }
            throw new ConnectorException(e);
        }

        return this.iterator;
    }

    /**
     * Method to get sql query to iterate records for object type Account or Group.
     *
     * @throws Exception declared for callers
     */
    private String getSQLLoginData() throws Exception {
        String SQL = null;

        /*
         * Check for account schema or group
         */
        if (_isObjectTypeAccount) {
            // database_name and server_name both carry @@servername and database_id is '0', so
            // getPerms and getRoles see database_name equal to server_name and take their
            // server-level branch. Login_ID, Login_type, Login_type_desc and is_disabled are the
            // columns buildObjectInternal reads for a login.
            SQL = "SELECT "
                    + "@@servername AS database_name, "
                    + "@@servername AS server_name, "
                    + "'0' AS database_id,"
                    + "'server' AS principal_type, "
                    + "name collate database_default AS name, "
                    + "principal_id, "
                    + "principal_id AS Login_ID,"
                    + "null as owning_principal_id, "
                    + "null as owning_principal_name,"
                    + "sid, "
                    + "type_desc collate database_default AS type_desc, "
                    + "null as type, "
                    + "create_date, "
                    + "modify_date, "
                    + "null as is_fixed_role,"
                    + "null AS default_schema_name,"
                    + "default_database_name collate database_default AS default_database_name, "
                    + " default_language_name collate database_default AS default_language_name, "
                    + "name collate database_default AS server_login ,is_disabled As is_disabled , type As Login_type,type_desc  As Login_type_desc "
                    + " FROM master.sys.server_principals "
                    + " WHERE type_desc <> 'SERVER_ROLE' and name > ? "
                    + " order by name  ";

        } else {

            // Server roles get the same server-level column shape, with database_name set to
            // @@servername, so their permissions and memberships are read at server level too.
            SQL = "SELECT * FROM ("
                    + "SELECT @@servername AS database_name, "
                    + "@@servername AS server_name, "
                    + "'0' AS database_id, "
                    + "dp.name collate database_default as name, "
                    + "dp.principal_id, "
                    + "null AS owning_PID, "
                    + "null AS owning_principal_name, "
                    + "dp.type collate database_default as type, "
                    + "dp.type_desc collate database_default as type_desc, "
                    + "dp.default_database_name collate database_default as default_schema_name, "
                    + "dp.create_date, "
                    + "dp.modify_date, "
                    + "null AS owning_principal_id, "
                    + "dp.sid, "
                    + "null AS is_fixed_role "
                    + "FROM sys.server_principals dp "
                    + "WHERE dp.type_desc = 'SERVER_ROLE')finalTable WHERE ?+'@'+database_name> ? order by name";


        }

        return SQL;
    }

    /**
     * It checks whether the given name is a database or the server
     *
     * @param checkString database or server name
     * @return "IS_SERVER" for the server, "IS_DATABASE" for a database
     * and "UNKNOWN_USER" for neither
     */
    public String checkUserType(String checkString) {
        String userType = "UNKNOWN_USER";

        if (null != _dbNameList) {
            // Database names are checked first and with exact case, the server name ignoring case:
            // with a database SALES and server SRV01, "SALES" gives IS_DATABASE, "srv01" gives
            // IS_SERVER and "sales" gives UNKNOWN_USER. serverName must already be set by
            // getServer whenever the name is not a database.
            if (_dbNameList.contains(checkString)) {
                userType = "IS_DATABASE";
            } else if (serverName.equalsIgnoreCase(checkString)) {
                userType = "IS_SERVER";
            }
        }
        return userType;

    }

    /**
     * Opens its own connection through the conn field; the identity before the first @ is the
     * principal and the rest is the server or database. Accounts go to getSingleDatabaseUser or
     * getSingleLoginUser and throw when the suffix is neither; groups go to getSingleServerRole,
     * and a group whose suffix is neither gives null.
     */
    @Override
    public ResourceObject getObject(String objectType, String nativeIdentity, Map<String, Object> options)
            throws SchemaNotDefinedException, ObjectNotFoundException, ConnectionFailedException, ConnectorException {

        /**
         * Scan schema according to getObject method arguement(object type)
         */

        Schema schemaType = getSchema(objectType);
        _finalSchema = schemaType;

        // getSingleDatabaseUser and getDBUsersForLoginUser append to this queue, so it is replaced
        // to keep objects of earlier calls out.
        _roList = new ArrayList<ResourceObject>();

        /**
         * ResourceObject for account and group
         */
        ResourceObject ro = null;

        String forSingleObject = null;

        // Holds the suffix after the @, which may be a database name, and hides the field of the
        // same name inside this method.
        String serverName = null;

        String userType = null;// UNKNOWN,IS DATABASE OR SERVER

        try {
            /**
             * Establish datbase conection
             */
            conn = getConnection(schemaType, options);
            // serverName before checkDatabaseAccess here; checkUserType needs both serverName and
            // _dbNameList.
            getServer(conn);
            checkDatabaseAccess(conn);
            /*
             * native identity is of the form identity@servername
             */
            int nativeSepIndex = 0;

            // Only the first @ splits: "bob@SALES" gives bob and SALES, and "a@b@SRV01" gives a
            // and b@SRV01. Both parts are trimmed.
            nativeSepIndex = nativeIdentity.indexOf("@");
            if (nativeSepIndex != -1) {
                forSingleObject = nativeIdentity.substring(0, nativeSepIndex).trim();
                serverName = nativeIdentity.substring(nativeSepIndex + 1).trim();
            } else {
                throw new ConnectorException("Object not received in proper format ");

            }
            if (_log.isDebugEnabled()) {
                _log.debug("identity " + forSingleObject + " servername " + serverName);
            }
            userType = checkUserType(serverName);

            /*
             * getObject response for object type 1) account 2) serverrole 3)
             * dbrole
             */

            if (objectType.equals("account")) {
                // getDirectPermissions reads this flag and leaves account identities as they are.
                _isObjectTypeAccount = true;

                if (userType.equals("UNKNOWN_USER")) {
                    throw new ConnectorException(" Either database name is incorect of the server name is incorrect ");

                }
                if (_log.isDebugEnabled()) {
                    _log.debug("found usertype " + userType);
                }
                /*
                 * DB user
                 */
                if (userType.equals("IS_DATABASE")) {
                    ro = getSingleDatabaseUser(forSingleObject, serverName, conn, schemaType);
                    // The returned identity is the requested string, whatever
                    // getSingleDatabaseUser set.
                    ro.setIdentity(nativeIdentity);
                    /*
                     * Login User
                     */
                } else if (userType.equals("IS_SERVER")) {

                    ro = getSingleLoginUser(forSingleObject, conn, schemaType);
                    ro.setIdentity(nativeIdentity);
                }
                /*
                 * Server Role
                 */
            } else {
                // With the flag false, getDirectPermissions sets the identity to
                // name@database_name.
                _isObjectTypeAccount = false;
                if (!userType.equals("UNKNOWN_USER")) {
                    if (_log.isDebugEnabled()) {
                        _log.debug("found usertype " + userType);
                    }
                    ro = getSingleServerRole(forSingleObject, userType, serverName, conn, schemaType);

                }
            }
        } catch (GeneralException e) {
            if (_log.isErrorEnabled()) {
                _log.error("Exception occurred in getObject method " + e);
            }
            // Only the message of the GeneralException is kept.
            throw new ConnectorException(e.getMessage());

        } finally {
            // Closes the shared conn field and clears it, so after getObject that field holds no
            // connection.
            closeConnection(conn);
            conn = null;

        }
        return ro;
    }

    /**
     * This method is use to getting server Role or Database Role
     *
     * @param roleName Server Role name or database role name.
     * @param RoleType type of role
     * @param dbName Database name
     * @param connection server connection
     * @param schema schema of the object type
     * @throws ConnectorException if reading the role fails
     * @throws ObjectNotFoundException if object not found on server.
     */
    private ResourceObject getSingleServerRole(String roleName, String RoleType, String dbName, Connection connection,
                                             Schema schema) throws ConnectorException, ObjectNotFoundException {

        String SQL = null;
        PreparedStatement statement = null;
        ResultSet results = null;
        ResourceObject ro = null;

        try {

            // IS_SERVER reads server roles from sys.server_principals by exact name; any other
            // type treats dbName as a database and reads its principals, binding the database name
            // and id as literal columns.
            if (RoleType.equalsIgnoreCase("IS_SERVER")) {
                StringBuilder stringBuilder = new StringBuilder();
                stringBuilder.append("SELECT * FROM ("
                        + "SELECT @@servername AS database_name, "
                        + "@@servername AS server_name, "
                        + "'0' AS database_id, "
                        + "dp.name collate database_default as name, "
                        + "dp.principal_id, "
                        + "null AS owning_PID, "
                        + "null AS owning_principal_name, "
                        + "dp.type collate database_default as type, "
                        + "dp.type_desc collate database_default as type_desc, "
                        + "dp.default_database_name collate database_default as default_schema_name, "
                        + "dp.create_date, "
                        + "dp.modify_date, "
                        + "null AS owning_principal_id, "
                        + "dp.sid, "
                        + "null AS is_fixed_role "
                        + "FROM sys.server_principals dp "
                        + "WHERE dp.type_desc = 'SERVER_ROLE')finalTable WHERE name = ?");
                SQL = stringBuilder.toString();

                if (_log.isDebugEnabled()) {
                    _log.debug("getSingleServerRole query is  " + stringBuilder);
                }
                statement = getStatement(connection, SQL);

                statement.setString(1, roleName);

                results = executeStatement(statement, true);
            } else {

                StringBuilder stringBuilder = new StringBuilder();
                // This branch filters on the principal name only, through the database's own
                // catalog views named with the database prefix, so that database need not be the
                // current one.
                stringBuilder.append("SELECT "
                        + "? AS database_name, "
                        + "@@servername AS server_name, "
                        + "? AS database_id, "
                        + "dp.name collate database_default as name, "
                        + "dp.principal_id, "
                        + "dp.owning_principal_id as owning_PID, "
                        + "owner.name collate database_default AS owning_principal_name, "
                        + "dp.type collate database_default as type, "
                        + "dp.type_desc collate database_default as type_desc, "
                        + "dp.default_schema_name collate database_default as default_schema_name,"
                        + "dp.create_date, "
                        + "dp.modify_date, "
                        + "dp.owning_principal_id, "
                        + "dp.sid,"
                        + "dp.is_fixed_role "
                        + "FROM " + Util.quoteNameSQLObject(dbName)
                        + ".sys.database_principals dp "
                        + "LEFT JOIN " + Util.quoteNameSQLObject(dbName)
                        + ".sys.database_principals owner ON dp.owning_principal_id = owner.principal_id "
                        + "WHERE dp.name = ?");
                SQL = stringBuilder.toString();
                statement = getStatement(connection, SQL);
                // Null when checkIncludedDB has not listed the database, in which case database_id
                // comes back null.
                String dbId = hMapDBData.get(dbName);

                statement.setString(1, dbName);
                statement.setString(2, dbId);
                statement.setString(3, roleName);
                results = executeStatement(statement, true);
            }
            if (results.next()) {

				/* Result containing Server role*/

                ro = new ResourceObject();

                String role = results.getString("name");
                String sName = results.getString("server_name");
                String dbsName = results.getString("database_name");
                String RoleTypeDesc = results.getString("type_desc");

                ro.put("name", role);
                // Identity is role@database_name; for a server role database_name is @@servername,
                // so sysadmin on SRV01 gives "sysadmin@SRV01".
                ro.put("native_identity", role + "@" + dbsName);
                ro.put("database_name", dbsName);
                ro.put("type_desc", RoleTypeDesc);
                ro.put("server_name", sName);
                // getPerms reads the role's permissions by these two.
                ro.put("principal_id", results.getString("principal_id"));
                ro.put("database_id", results.getString("database_id"));
                // getPerms is handed the conn field, which getObject set to the connection passed
                // in here.
                if (schema.includePermissions()) {
                    getPerms(conn, ro);

                }
                // Suffixes each role with @database_name, turns the permission strings into
                // Permission objects, and for groups sets the identity to name@database_name.
                getDirectPermissions(ro);
            } else {

                // An ObjectNotFoundException is rethrown unchanged by the first catch; anything
                // else becomes a ConnectorException carrying only the message.
                throw new ObjectNotFoundException("Login Role " + roleName + " not found on server");
            }
        } catch (ObjectNotFoundException ex) {
            if (_log.isErrorEnabled()) {
                _log.error("Exception occurred while getting single serverRole " + ex);
            }
            throw ex;
        } catch (Exception e) {

            if (_log.isErrorEnabled()) {
                _log.error("Exception occurred while getting single serverRole " + e);

            }
            throw new ConnectorException(e.getMessage());
        } finally {
            JDBCUtil.closeStatement(statement);
            JDBCUtil.closeResult(results);
        }
        return ro;
    }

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
			// Same column shape as the login page query, filtered by exact login name instead of
			// paging.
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
			if (result.next()) {
				// Receives name@database of each database user mapped to this login.
				ArrayList dbusersList = new ArrayList();

				ro = new ResourceObject();
				// Built from the requested login name, not the row's name column.
				ro.put("native_identity", loginName + "@" + result.getString("server_name"));
				ro.put("name", result.getString("name"));
				ro.put("server_name", result.getString("SERVER_NAME"));
				// database_name holds the server name, so getRoles and getPerms read server-level
				// memberships and permissions.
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

				// Runs USE on each privileged database, so the connection's current database
				// changes, and queues each database user in _roList with its roles and
				// permissions.
				getDBUsersForLoginUser(loginid, loginName, conn, schema, dbusersList);

				// A login's is_disabled is "1" or "0"; "1" sets IIQDisabled true and anything else
				// false.
				if (disabled.equals("1")) {
					ro.put("IIQDisabled", new Boolean(true));
				} else {
					ro.put("IIQDisabled", new Boolean(false));
				}

				ro.put("IIQMultiplexIdentity", ro.get("native_identity"));

				ro.setAttribute("DBUser", dbusersList);

				if (_log.isDebugEnabled())
					_log.debug(" DB List for loginuser " + loginName + "is " + dbusersList);
				// get its roles
				getRoles(conn, ro);
				if (schema.includePermissions())
					getPerms(conn, ro);

				getDirectPermissions(ro);
				ro.setAttribute("DBUser", dbusersList);
			} else {
				throw new ObjectNotFoundException("Login User " + loginName + " not found on server");
			}

		} catch (ObjectNotFoundException ex) {
			if (_log.isErrorEnabled())
				_log.error("Exception occurred in getSingleLoginUser method " + ex);
			throw ex;
		} catch (ConnectorException exception) {
			if (_log.isErrorEnabled())
				_log.error("Exception occurred in getSingleLoginUser method " + exception);
			throw exception;
		} catch (Exception e) {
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
			// Switches to dbName first; a database that is denied or offline is moved to
			// _restrictedDBList rather than failing, as long as either set is non-empty.
			useDatabase(dbName, connection);
			StringBuilder strBldr = new StringBuilder();

			// The RIGHT JOIN on sid keeps database users that have no login, with the login
			// columns null; database and application roles are left out and the user is matched by
			// name.
			strBldr.append("SELECT dp.create_date, ");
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
			strBldr.append(" FROM " + Util.quoteNameSQLObject(dbName) + ".sys.server_principals sp");
			strBldr.append(" RIGHT JOIN " + Util.quoteNameSQLObject(dbName) + ".sys.database_principals dp ");
			strBldr.append(" ON sp.sid = dp.sid ");
			strBldr.append(" LEFT JOIN " + Util.quoteNameSQLObject(dbName) + ".sys.database_principals owner ");
			strBldr.append(" ON dp.owning_principal_id = owner.principal_id WHERE dp.type_desc <> 'DATABASE_ROLE' ");
			strBldr.append(" AND dp.type_desc <> 'APPLICATION_ROLE' ");
			strBldr.append(" AND dp.name = ? ");
			String sql = strBldr.toString();
			if (_log.isDebugEnabled()) {
				_log.debug("getSingleDatabaseUser query is  " + sql);
			}
			statement = getStatement(connection, sql);
			// Binding order follows the query text: database_id, then database_name, then the user
			// name.
			String id = hMapDBData.get(dbName);
			statement = getStatement(connection, sql);
			statement.setString(1, id);
			statement.setString(2, dbName);
			statement.setString(3, dbUser);
			result = executeStatement(statement, true);
			if (result.next()) {
				ro = new ResourceObject();
				String dbUserName = result.getString("name");
				// bob in SALES gives "bob@SALES" as identity, display name and native_identity.
				String fullName = dbUserName + "@" + dbName;
				ro.setDisplayName(fullName);
				ro.setIdentity(fullName);

				ro.setAttribute("name", dbUserName);
				Attributes attrs = attributeBuilder.buildAttributes(schema, result);
				ro.setAttributes(attrs);
				ro.setAttribute("native_identity", fullName);
				String loginname = result.getString("server_login");
				// Ties the user to its login as login@server; a user without a login has a null
				// server_login, so the concatenation gives "null@SRV01".
				ro.setAttribute("IIQMultiplexIdentity", loginname + "@" + result.getString("server_name"));
				String loginid = result.getString("Login_ID");
				String logintype = result.getString("Login_type");
				String logintypedesc = result.getString("Login_type_desc");
				String disabled = result.getString("Login_is_disabled");

				ro.put("login_id", loginid);
				ro.put("login_type", logintype);
				ro.put("login_type_desc", logintypedesc);
				ro.put("login_is_disabled", disabled);

				// With a login, "1" sets IIQDisabled true and "0" sets nothing; without a login
				// the column is null and IIQDisabled is false.
				if (Util.isNotNullOrEmpty(disabled)) {
					if (disabled.equals("1")) {
						ro.put("IIQDisabled", new Boolean(true));
					}
				} else {
					ro.put("IIQDisabled", new Boolean(false));
				}
				getRoles(conn, ro);
				// Queued in _roList as a side effect, the same way getDBUsersForLoginUser queues
				// its users.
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
		// getId reads native_identity through getAttribute, which also stores the row's escaped
		// object name in _finalObjectName; the identity is name@database_name, for example
		// "sa@SRV01" for a login.
		String id = getId(schema, results);
		String displayAttr = schema.getDisplayAttribute();

		// The display attribute, name in both default schemas, is read through getAttribute as
		// well.
		String name = (getAttribute(displayAttr, results));
		String type = schema.getObjectType();
		ResourceObject ro = new ResourceObject(id, name, type);
		// The schema's attributes from the current row; the steps below add login and role data on
		// top.
		Attributes attrs = attributeBuilder.buildAttributes(schema, results);
		ro.setAttributes(attrs);

		try {

			// Only schemas with a native_identity attribute get the login or role handling; others
			// only get permissions below.
			if (schema.getAttributeType("native_identity") != null) {
				if (_isObjectTypeAccount) {

					String loginName = results.getString("name");
					ArrayList dbusersList = new ArrayList();

					// Login sa on SRV01 gives "sa@SRV01", the same form getObject accepts.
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
					// For each privileged database, finds the users mapped to this login, queues
					// them in _roList and adds their names to dbusersList; processAccount hands
					// those users out before it reads the next login row.
					getDBUsersForLoginUser(loginid, loginName, conn, schema, dbusersList);

					// Login rows always carry is_disabled, "1" meaning disabled.
					if (disabled.equals("1")) {
						ro.put("IIQDisabled", new Boolean(true));
					} else {
						ro.put("IIQDisabled", new Boolean(false));
					}

					ro.put("IIQMultiplexIdentity", ro.get("native_identity"));

					ro.setAttribute("DBUser", dbusersList);

					if (_log.isDebugEnabled())
						_log.debug(" DB List for loginuser " + loginName + "is " + dbusersList);

					// getRoles is handed the conn field, which iterateObjects set to the
					// iterator's connection.
					getRoles(conn, ro);
					ro.setAttribute("DBUser", dbusersList);

				} else {

					String loginRole = results.getString("name");
					ro.put("name", loginRole);
					// A role's native_identity attribute is its display name; getDirectPermissions
					// later sets the object's identity to name@database_name because the account
					// flag is false.
					ro.put("native_identity", name);
					LoggerUtil.setNativeIdentity(ro.get("native_identity").toString());
				}
			} else {
				if (_log.isDebugEnabled())
					_log.debug("  Cannot find native_identity attribute " + schema.getAttributeType("native_identity"));
			}
			// Permissions are read only when the schema includes them, but direct permissions are
			// always derived, which also suffixes the roles and clears the raw permission strings.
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
			// SQLException and other failures become ConnectorException carrying only their
			// message.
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

			// Each privileged database is made current before its user query runs.
			Iterator _priviledgedDBListIterator = _priviledgedDBList.iterator();
			while (_priviledgedDBListIterator.hasNext()) {
				dbName = (String) _priviledgedDBListIterator.next();
				useDatabase(dbName, connection);

				// The query matches database users whose sid joins to the server principal with
				// this login's principal_id.
				query = getDBUserQuery(dbName);
				if (_log.isDebugEnabled()) {
					_log.debug("getDBUsersForLoginUser query=>" + query);
				}

				String id = hMapDBData.get(dbName);

				statement = getStatement(connection, query);
				// Binding order: database_id, database_name, then the login's principal_id.
				statement.setString(1, id);
				statement.setString(2, dbName);
				statement.setString(3, principle_id);
				result = executeStatement(statement, true);
				while (result.next()) {
					ro = new ResourceObject();
					String dbUser = result.getString("name");
					// User bob in SALES becomes "bob@SALES".
					String fullName = dbUser + "@" + dbName;
					ro.setDisplayName(fullName);
					ro.setIdentity(fullName);

					ro.setAttribute("name", dbUser);
					Attributes attrs = attributeBuilder.buildAttributes(schema, result);
					ro.setAttributes(attrs);
					ro.setAttribute("native_identity", fullName);
					// Each database user points back to its login as loginname@server.
					ro.setAttribute("IIQMultiplexIdentity", loginname + "@" + result.getString("server_name"));
					String loginid = result.getString("Login_ID");
					String logintype = result.getString("Login_type");
					String logintypedesc = result.getString("Login_type_desc");
					String disabled = result.getString("Login_is_disabled");

					ro.put("login_id", loginid);
					ro.put("login_type", logintype);
					ro.put("login_type_desc", logintypedesc);
					ro.put("login_is_disabled", disabled);

					// The WHERE on the login's principal_id keeps only rows joined to a login, so
					// Login_is_disabled is "0" or "1" here.
					if (disabled.equals("1")) {
						ro.put("IIQDisabled", new Boolean(true));
					} else {
						ro.put("IIQDisabled", new Boolean(false));
					}

					// database_name differs from server_name, so getRoles reads database role
					// memberships, provided the database is included.
					getRoles(conn, ro);
					_roList.add(ro);
					arr.add(fullName);
					if (schema.includePermissions()) {
						getPerms(conn, ro);
					}

					getDirectPermissions(ro);
				}
				// Closed per database; the finally closes the last pair when a query throws.
				JDBCUtil.closeStatement(statement);
				JDBCUtil.closeResult(result);

			}

		} catch (SQLException ex) {
			// Only SQLException and ConnectorException are caught; other exceptions leave through
			// the declared throws Exception.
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
	 * Lists the database and application roles of dbname through its own catalog views;
	 * placeholders 1 and 2 take the database name and id as literal columns, which
	 * getGroupIterateSqlDatabase binds.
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

		// The iterator builds each object in hasNext, so this hook ignores its arguments and
		// returns that object.
		return _next;
	}

	/**
	 * Connection for a schema without options; a GeneralException becomes a ConnectorException.
	 */
	private Connection getConnection(Schema schema) throws ConnectorException {
		try {
			return super.getConnection(schema, null);
		} catch (GeneralException e) {
			throw new ConnectorException("Unable to get connection", e);
		} 	
	}
	
	/**
	 * With includes {A, B}: A is true and C false, whatever is excluded; with no includes and
	 * excludes {C}: C is false and D true; with both lists empty every name is true.
	 */
	private boolean isIncludedDatabase(String databaseName) {
		boolean isvalid = false;
		if (includedDatabases.isEmpty()) {
			isvalid = !isExcludedDatabase(databaseName);
		} else {
			isvalid = isDatabaseValid(databaseName, includedDatabases);
		}
		return isvalid;
	}

	/**
	 * An empty exclude list means nothing is excluded.
	 */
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
			// Runs on every call; rows are added to _dbNameList and hMapDBData whether validating
			// or not.
			pstmt = getStatement(connection,
					"select name, database_id, owner_sid from sys.databases");
			boolean isRS = pstmt.execute();
		
			if (isRS)
			{
				result = pstmt.getResultSet();
				if (result != null) {
					while (result.next()) {
						if (Util.isNotNullOrEmpty(result.getString("name"))){
							// Names and ids are trimmed before they are stored.
							db_name = result.getString("name").trim();
						}

						if(Util.isNotNullOrEmpty(result.getString("database_id"))){
							db_id = result.getString("database_id").trim();
						}
						// _dbNameList is a set, so a database seen in an earlier call is kept
						// once.
						_dbNameList.add(db_name);
						hMapDBData.put(db_name, db_id);
					}
				}
				if (validate)
				 {
					// An include list overrides the exclude list: each included name present on
					// the server becomes privileged, and a missing one invalid.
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
						// Excluded names present on the server are taken out of _dbNameList, which
						// then becomes the privileged set; missing ones are invalid.
						Iterator<String>  dbNames = excludedDatabases.iterator();
						while (dbNames.hasNext())
						{
							String databaseName = dbNames.next();
							if (!_dbNameList.contains(databaseName)) {	
								_invalidDBList.add(databaseName);
							} 
							if(_dbNameList.contains(databaseName)) { 
							    _dbNameList.remove(databaseName); 
							}
						}
					}
					// With no include list, or no included name found, the privileged set is empty
					// here and becomes _dbNameList itself, the same object and not a copy.
					if (_priviledgedDBList.isEmpty()) {
						_priviledgedDBList = _dbNameList;
					}
					// Thrown after the sets are filled, so the fields hold the lists even when
					// this fails.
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
	
	/**
	 * Exact, case-sensitive membership.
	 */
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
					// Account rows read before the switch to users without a login are named
					// server_login@database_id, e.g. "sa@0" for a login; later account rows and
					// group rows are named name@database_name.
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
				
				// The built name is stored escaped for this connector type in _finalObjectName.
				if (objectName != null) 
				{
					
					_finalObjectName = JDBCUtil.escapeSpecialCharacter(objectName,
							JDBCUtil.ConnectorType.MSSQLServerConnector);
				}

				// The identity always comes from name and database_name, whatever name was built
				// above: login sa on SRV01 gives "sa@SRV01", user bob in SALES "bob@SALES".
				if (attribute.equals("native_identity")) {

					try {
						attrvalue = result.getString("name") + "@" + result.getString("database_name");
					} catch (SQLException e) {
						throw new ConnectorException("Unable to get native_identity" + attribute, e);
					}
				} else {
					try {
						// Any other attribute is read from the column of the same name.
						attrvalue = result.getString(attribute);
					} catch (SQLException e) {
						throw new ConnectorException(
								"Unable to get display attrbute [ " + attribute + " ] from result set", e);
					}
				}
			}
		} catch (Exception ex) {
			// Everything, including a missing column, leaves as a ConnectorException.
			throw new ConnectorException(ex);
		}
		return attrvalue;
	}
	
	/**
	 * Collects username@database strings, one per row, from each privileged database after making
	 * it current.
	 */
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

	/**
	 * "bob@SRV01" gives "bob"; a string without @ comes back unchanged.
	 */
	public String getLoginFromNativeIdentity(String nativeIdentity) {
		int index = nativeIdentity.indexOf("@");
		if(index > -1)
			nativeIdentity = nativeIdentity.substring(0, index);
		return nativeIdentity;
	}
    
	/**
	 * Database users joined to their logins by sid; the placeholders are database_id,
	 * database_name and the login's principal_id. Although the join is a RIGHT JOIN, the filter on
	 * sp.principal_id drops users without a login. The aliases Login_ID, Login_is_disabled,
	 * login_type and login_type_desc are the columns getDBUsersForLoginUser reads.
	 */
	public String getDBUserQuery(String dbname) {

		StringBuilder selectClause = new StringBuilder();
		selectClause.append("SELECT dp.create_date, ?  AS database_id, ");
		selectClause.append(" ? AS database_name,  dp.default_schema_name collate "
				+ "database_default" + " as default_schema_name,  dp.is_fixed_role,sp.principal_id as Login_ID,"
				+ "sp.is_disabled as Login_is_disabled, sp.type as login_type,  sp.type_desc as login_type_desc,"
				+ " dp.modify_date,dp.name " + "collate " + "database_default"
				+ " AS name, dp.principal_id , sp.name as server_login, @@servername AS server_name,"
				+ "dp.type ,dp.owning_principal_id , sp.sid , dp.type_desc  FROM ");
		selectClause.append(Util.quoteNameSQLObject(dbname) + ".sys.server_principals sp");
		selectClause.append(" RIGHT JOIN ");
		selectClause.append(Util.quoteNameSQLObject(dbname) + ".sys.database_principals dp ");
		selectClause.append(" ON sp.sid = dp.sid ");
		selectClause.append(" LEFT JOIN ");
		selectClause.append(Util.quoteNameSQLObject(dbname) + ".sys.database_principals owner ");
		selectClause.append(
				" ON dp.owning_principal_id = owner.principal_id WHERE dp.type_desc <> 'DATABASE_ROLE' ");
		selectClause.append(" AND dp.type_desc <> 'APPLICATION_ROLE' ");
		selectClause.append(" AND sp.principal_id =?");
		String Query = selectClause.toString();
		return Query;
	}

	/**
	 * Makes dbName current for later unqualified statements, such as sys.sysusers lookups, CREATE
	 * ROLE and DROP USER.
	 */
	public void useDatabase(String dbName, Connection connection) throws ConnectorException {
		StringBuilder usedb = new StringBuilder();
		usedb.append("USE ");
		// The name is quoted by Util.quoteNameSQLObject because USE cannot take a bound parameter.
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
				// Because _priviledgedDBList may be the same set as _dbNameList, this removal can
				// take the database out of both.
				_priviledgedDBList.remove(dbName);
				_restrictedDBList.add(dbName);
			} else {
				// Any other failure, or any failure while both sets are empty, is thrown.
				throw new ConnectorException("Unable to use Database " + dbName + " Reason:" + e.getMessage());
			}
		}

	}	
	
	/**
	 * Identity via getAttribute; a null value is an error naming the identity attribute.
	 */
	private String getId(Schema schema, ResultSet result) throws ConnectorException {
		String idAttrName = schema.getIdentityAttribute();
		String id = getAttribute(idAttrName, result);

		if (id == null) {
			throw new ConnectorException(
					"Identity attribute [" + idAttrName + "]" + " was not found.");
		}
		return id;
	}

	/**
	 * Example: roles ["db_owner"] with database_name SALES become ["db_owner@SALES"]; for a login
	 * the suffix is the server name.
	 */
	private void getDirectPermissions(ResourceObject object) {

		String dbName = (String) object.getAttribute("database_name");
		List<String> roles = (List) object.getAttribute("roles");
		List<String> newRoles = new ArrayList<String>();
		if (roles != null) {
			for (String role : roles) {
				newRoles.add(role + "@" + dbName);
			}
			object.put("roles", newRoles);
		}

		List<String> permissions = (List) object.getAttribute("permissions");
		List<Permission> permsList = new ArrayList<Permission>();
		if (permissions != null) {
			for (String permission : permissions) {
				// A permission string splits at its first two colons: "[dbo].[T1] (USER_TABLE):
				// GRANT SELECT: GRANTOR: dbo" gives target "[dbo].[T1] (USER_TABLE)", rights
				// "GRANT SELECT" and annotation "GRANTOR: dbo". The two spaces that fixed-role
				// strings end with keep the +2 offsets in range: "DATABASE: CREATE TABLE:  " gives
				// rights "CREATE TABLE" and annotation " ".
				String target = permission.substring(0, permission.indexOf(":"));
				String rights = permission.substring(permission.indexOf(":") + 2);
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
		// Groups get identity and display name name@database_name, so sysadmin on SRV01 gives
		// "sysadmin@SRV01".
		if (!_isObjectTypeAccount) {
			object.setDisplayName(name + "@" + dbName);
			object.setIdentity(name + "@" + dbName);
		}
		if (!permsList.isEmpty()) {
			object.put("directPermissions", permsList);
		}
		// The raw strings are cleared once turned into Permission objects.
		object.put("permissions", null);
	}

  /**
   * Permissions come from two sources: fixed-role permissions when the object is itself a fixed
   * server or database role, and granted permissions from the catalog. Each becomes "object
   * (type): STATE PERMISSION: GRANTOR: name" for getDirectPermissions to parse.
   */
  private void getPerms(Connection con, ResourceObject userObject) throws ConnectorException {
    String query = null;
    PreparedStatement statement = null;
    ResultSet result = null;

    try {
      String databaseName = userObject.getStringAttribute("database_name");
      ArrayList<String> perms = new ArrayList<String>();
      // database_name equal to server_name marks a login or server role, since their queries set
      // both to @@servername.
      if(databaseName.equals(userObject.getStringAttribute("server_name"))) {
        statement = getStatement(con, 
          " SELECT dp.name AS principal_name, dp.principal_id,  dp.type_desc AS principal_type_desc, "
        + "grantor.name AS grantor, "
        +"p.class_desc, p.major_id, "
        +"(select  case  type_desc when 'SQL_LOGIN' then 'LOGIN' when 'SERVER_ROLE' then 'SERVER ROLE' else 'SERVER' end from sys.server_principals  where principal_id = p.major_id ) as securable , "
        +"'object_name' = CASE class_desc    "
        +" WHEN  'DATABASE' THEN DB_NAME() WHEN  'SCHEMA' THEN SCHEMA_NAME(major_id)    "
        +" WHEN  'OBJECT_OR_COLUMN' THEN OBJECT_NAME(major_id) WHEN  'DATABASE_PRINCIPAL' THEN USER_NAME(major_id)    " 
        +" WHEN  'ASSEMBLY' THEN (SELECT name collate database_default AS name FROM sys.assemblies WHERE assembly_id=major_id)"
        +" WHEN  'TYPE' THEN TYPE_NAME(major_id)    "
        +" WHEN  'XML_SCHEMA_COLLECTION' THEN (SELECT name collate database_default AS name FROM sys.xml_schema_collections WHERE xml_collection_id=major_id)"
        +"     WHEN  'MESSAGE_TYPE' THEN (SELECT name collate database_default AS name FROM sys.service_message_types WHERE message_type_id=major_id)"
        +" WHEN 'SERVICE_CONTRACT' THEN (SELECT name collate database_default AS name FROM sys.service_contracts WHERE service_contract_id=major_id)"
        +"     WHEN 'SERVICE' THEN (SELECT name collate database_default AS name FROM sys.services WHERE service_id=major_id)"
        +" WHEN 'REMOTE_SERVICE_BINDING' THEN  (SELECT name collate database_default AS name FROM sys.remote_service_bindings WHERE remote_service_binding_id=major_id)"
        +" WHEN 'ROUTE' THEN (SELECT name collate database_default AS name FROM sys.routes WHERE route_id=major_id)"
        +" WHEN 'FULLTEXT_CATALOG' THEN (SELECT name collate database_default AS name FROM sys.fulltext_catalogs WHERE fulltext_catalog_id=major_id)"
        +" WHEN 'SYMMETRIC_KEY' THEN       (SELECT name collate database_default AS name FROM sys.symmetric_keys WHERE symmetric_key_id=major_id)"
        +" WHEN 'CERTIFICATE' THEN       (SELECT name collate database_default AS name FROM sys.certificates WHERE certificate_id=major_id)"
        +" WHEN 'ASYMMETRIC_KEY' THEN       (SELECT name collate database_default AS name FROM sys.asymmetric_keys WHERE asymmetric_key_id=major_id)"
        +" WHEN 'SERVER' THEN (SELECT name collate database_default AS name FROM sys.servers WHERE server_id=major_id)"
        +" WHEN 'SERVER_PRINCIPAL' THEN SUSER_NAME(major_id)"
        +" WHEN 'ENDPOINT' THEN (SELECT name collate database_default AS name FROM sys.endpoints WHERE endpoint_id=major_id)"
        +" ELSE '?' END, "
        +"p.permission_name, ao.type_desc AS object_desc, p.state_desc AS permission_state_desc, dp.sid FROM sys.server_permissions p "
        +"INNER JOIN sys.server_principals dp ON p.grantee_principal_id = dp.principal_id LEFT JOIN sys.server_principals grantor "
        +"ON p.grantor_principal_id = grantor.principal_id LEFT JOIN sys.all_objects ao ON p.major_id = ao.object_id WHERE  dp.principal_id = ? "
        +"ORDER BY object_name  ");

        String pid = userObject.getStringAttribute("principal_id");
        // The server query's single placeholder is the principal id.
        statement.setString(1, pid);

        // Adds "SERVER: perm:  " entries only when the object's name is a fixed server role listed
        // by sp_helpsrvrole.
        getServerFixedRolePerms(con, userObject, perms);
      }
      else {
        // Appends the database name in the queries.
        StringBuilder queryBuffer = new StringBuilder();
        String dbname = userObject.getStringAttribute("database_name");
        queryBuffer.append("SELECT dp.name AS principal_name, dp.principal_id,  dp.type_desc AS principal_type_desc, ");
        queryBuffer.append(" grantor.name AS grantor,");
        queryBuffer.append("class_desc =  case p.class_desc  when 'ASYMMETRIC_KEY' then 'ASYMMETRIC KEY' when 'SYMMETRIC_KEYS' then 'SYMMETRIC KEY' else p.class_desc end ,");
        // The database id goes to OBJECT_SCHEMA_NAME and OBJECT_NAME as their second argument, and
        // the subqueries name the database's catalog views, so the names are resolved in the
        // target database and not the current one. That id fills the first two placeholders of the
        // statement, ahead of the principal id in the WHERE clause.
        queryBuffer.append("p.major_id,OBJECT_SCHEMA_NAME(p.major_id,?) fun_object_schema , OBJECT_NAME(p.major_id,?) as fun_object_name ,");
        queryBuffer.append("( select name from sys.server_principals where principal_id = p.major_id ) AS ser_object_name,");
        queryBuffer.append("( select name from " + Util.quoteNameSQLObject(dbname) + ".sys.database_principals where principal_id = p.major_id  ) AS object_name,");
        queryBuffer.append("( select name from " + Util.quoteNameSQLObject(dbname) + ".sys.symmetric_keys where symmetric_key_id = p.major_id) as symmetric_key , (select name from "
            + Util.quoteNameSQLObject(dbname) + ".sys.asymmetric_keys  where asymmetric_key_id = p.major_id) as asymmetric_key ,");
        queryBuffer.append("( select name from " + Util.quoteNameSQLObject(dbname) + ".sys.assemblies  where assembly_id = p.major_id) as assembly_name ,");
        queryBuffer.append("( select  case  type_desc when 'SQL_USER' then 'USER' when 'CERTIFICATE_MAPPED_USER' then 'USER' when 'DATABASE_ROLE' then 'DATABASE ROLE' when 'APPLICATION_ROLE' then 'APPLICATION ROLE' when 'ASYMMETRIC_KEY' then 'ASYMMETRIC KEY' when 'SYMMETRIC_KEYS' then 'SYMMETRIC KEY'  else 'DATABASE' end from "
            + Util.quoteNameSQLObject(dbname) + ".sys.database_principals  where principal_id = p.major_id ) as securable,");
        queryBuffer.append("p.permission_name, ao.type_desc AS object_desc, p.state_desc AS permission_state_desc, ");
        queryBuffer.append("  dp.sid FROM ");
        // Identifiers cannot be bound as parameters, so the database name is put into the text
        // after Util.quoteNameSQLObject quotes it. It is repeated for each catalog view.
        queryBuffer.append(Util.quoteNameSQLObject(dbname));
        queryBuffer.append(".sys.database_permissions p INNER JOIN ");
        queryBuffer.append(Util.quoteNameSQLObject(dbname));
        queryBuffer.append(".sys.database_principals dp");
        queryBuffer.append("  ON p.grantee_principal_id = dp.principal_id LEFT JOIN ");
        queryBuffer.append(Util.quoteNameSQLObject(dbname));
        queryBuffer.append(".sys.database_principals grantor ON p.grantor_principal_id = grantor.principal_id LEFT JOIN ");
        queryBuffer.append(Util.quoteNameSQLObject(dbname));
        queryBuffer.append(".sys.all_objects ao ON p.major_id = ao.object_id WHERE dp.principal_id = ?");
        queryBuffer.append(" ORDER BY object_name  ");

        query = queryBuffer.toString();
        statement = getStatement(con, query);

        String dbid = userObject.getStringAttribute("database_id");
        // Placeholder order follows the query text: parameters 1 and 2 are the database id from the
        // select list, and parameter 3 is the principal id.
        statement.setString(1, dbid);
        statement.setString(2, dbid);
        statement.setString(3, userObject.getStringAttribute("principal_id"));

        // Adds "DATABASE: perm:  " entries only when the object's name is a fixed database role.
        getDbFixedRolePerms(con, userObject, perms);
      }
      // Runs whichever statement the branch above prepared.
      result = executeStatement(statement, true);
      while(result.next()) {
        String objectname = result.getString("object_name");
        String objectdesc = result.getString("object_desc");
        String permissionname = result.getString("permission_name");
        String permissionstatedesc = result.getString("permission_state_desc");
        String classdesc = result.getString("class_desc");
        String grantor = result.getString("grantor");
        String securable = result.getString("securable");
        
        if(!Util.isNullOrEmpty(classdesc)) {
          // Principals use the securable label from the query: a database user bob gives
          // "USER.[bob]", a login in the server query "LOGIN.[bob]".
          if(classdesc.equals("SERVER_PRINCIPAL") || classdesc.equals("DATABASE_PRINCIPAL")) {
            objectname = securable + ".[" + objectname + "]";
          }
          else if(classdesc.equals("OBJECT_OR_COLUMN")) {
            // Objects are named by schema and object name as resolved in the target database, e.g.
            // "[dbo].[T1]".
            objectname = "[" + result.getString("fun_object_schema") + "]." + "[" + result.getString("fun_object_name") + "]"; 
          } else if(classdesc.equals("ASSEMBLY")) {
            objectname = classdesc + ".[" + result.getString("assembly_name") + "]"; 
          }  else if(classdesc.equals("SYMMETRIC KEY")) {
            // The labels with a space come from the class_desc CASE in the database query.
            objectname = classdesc + ".[" + result.getString("symmetric_key") + "]"; 
          }   else if(classdesc.equals("ASYMMETRIC KEY")) {
            objectname = classdesc + ".[" + result.getString("asymmetric_key") + "]"; 
          } else {
            // For other classes an empty object_name falls back to ser_object_name, and the class
            // is prefixed, e.g. "SCHEMA.[sales]".
            if(Util.isNullOrEmpty(objectname)) {
              objectname = result.getString("ser_object_name");
            }
            objectname = classdesc + ".[" + objectname + "]";
          }
        }
        // Database-wide and server-wide grants name only the class, giving e.g. "DATABASE: GRANT
        // CONNECT: GRANTOR: dbo".
        if("DATABASE".equals(classdesc) || "SERVER".equals(classdesc))
          objectname = classdesc;
        if(objectname != null) {
          // ao.type_desc is null for anything that is not in sys.all_objects, so only objects get
          // a suffix such as " (USER_TABLE)".
          if(objectdesc == null) {
            perms.add(objectname + ": " + permissionstatedesc + " " + permissionname + ": " + "GRANTOR: " + grantor);
          } else {
            perms.add(objectname + " (" + objectdesc + "): " + permissionstatedesc + " " + permissionname + ": " + "GRANTOR: " + grantor);
          }
        }
      }

      // Left unset when empty, so getDirectPermissions sees null and puts no directPermissions.
      if(!perms.isEmpty()) {
        userObject.put("permissions", perms);
      }

    } catch(SQLException ex) {
      if(_log.isErrorEnabled()) {
        _log.error("Unable to get permissions "+ ex.getMessage());
      }
      throw new ConnectorException("Unable to get permissions " + ex.getMessage());
    }
    finally {
      JDBCUtil.closeStatement(statement);
      JDBCUtil.closeResult(result);
    }
  }

  /**
   * Reads memberships: server roles for logins and server roles, database roles for database
   * principals in included databases; names go into "roles" only when there is at least one.
   */
  private void getRoles(Connection con, ResourceObject userObject) throws ConnectorException {
    String query = null;
    String memberid = userObject.getStringAttribute("principal_id");
    String databaseName = userObject.getStringAttribute("database_name");

    // database_name equal to server_name selects sys.server_role_members.
    if(databaseName.equals(userObject.getStringAttribute("server_name"))) { 
      query = "SELECT rmRoles.role_principal_id, dp1Roles.name AS role_name, rmRoles.member_principal_id, dp2Roles.name AS member_principal_name FROM (sys.server_role_members rmRoles "+ 
      "LEFT JOIN sys.server_principals dp1Roles ON rmRoles.role_principal_id = dp1Roles.principal_id) LEFT JOIN sys.server_principals dp2Roles ON "+ 
      "rmRoles.member_principal_id = dp2Roles.principal_id  WHERE member_principal_id = ? ORDER BY role_name ";
    }
    else if(isIncludedDatabase(databaseName)){
      // Database-level memberships through the database's own catalog views; a database that is
      // not included leaves the query null.
      StringBuilder queryBuffer = new StringBuilder();
      queryBuffer.append(" SELECT rmRoles.role_principal_id,");
      queryBuffer.append("dp1Roles.name AS role_name, rmRoles.member_principal_id, dp2Roles.name AS member_principal_name FROM (");
      queryBuffer.append(Util.quoteNameSQLObject(databaseName));
      queryBuffer.append(".sys.database_role_members rmRoles LEFT JOIN ");
      queryBuffer.append(Util.quoteNameSQLObject(databaseName));
      queryBuffer.append(".sys.database_principals dp1Roles ON rmRoles.role_principal_id = dp1Roles.principal_id) LEFT JOIN ");
      queryBuffer.append(Util.quoteNameSQLObject(databaseName));
      queryBuffer.append(".sys.database_principals dp2Roles ON rmRoles.member_principal_id = dp2Roles.principal_id WHERE member_principal_id = ? ORDER BY role_name");

      query = queryBuffer.toString();
    }

    PreparedStatement statement = null;
    ResultSet result = null;

    try {
      statement = getStatement(con, query);
      // The single placeholder is the member's principal_id.
      statement.setString(1, memberid);

      ArrayList<String> roles = new ArrayList<String>();
      boolean isResult = statement.execute();
      if(isResult) {
        result = executeStatement(statement, true);
        while(result.next()) {
          String rolename = result.getString("role_name");
          roles.add(rolename);
        }
        if(!roles.isEmpty()) {
          userObject.put("roles", roles);
        }
      }
    } catch(SQLException ex) { 
      if(_log.isErrorEnabled()) {
        _log.error("Unable to get roles  " + ex);
      }
      throw new ConnectorException("Unable to get roles " + ex.getMessage());
    } finally {
      JDBCUtil.closeResult(result);
      JDBCUtil.closeStatement(statement);
    }
  }

  /**
   * Lists the fixed database roles and, for the one whose name equals this object's name, adds
   * each of its permissions as "DATABASE: perm:  "; ordinary principals get nothing here. For the
   * object db_owner, every permission sp_dbfixedrolepermission lists for db_owner is added.
   */
  private void getDbFixedRolePerms(Connection con, ResourceObject userObject, ArrayList<String> perms) throws ConnectorException {
    PreparedStatement statementRoles = null;
    PreparedStatement statementPerms = null;
    ResultSet resultRoles = null;
    ResultSet resultPerms = null;

    try {
      statementRoles = getStatement(con, 
          "exec sp_helpdbfixedrole");
      boolean isResult = statementRoles.execute();
      if(isResult) {
        resultRoles = executeStatement(statementRoles, true);
        while(resultRoles.next()) {
          // Role names are compared with the object's name exactly, including case.
          String dbFixedRole = resultRoles.getString("DbFixedRole");

          if(dbFixedRole.equals(userObject.getStringAttribute("name"))) {
            statementPerms = getStatement(con, 
                "exec sp_dbfixedrolepermission ?");
            statementPerms.setString(1, dbFixedRole);
            isResult = statementPerms.execute();
            if(isResult) {
              resultPerms = executeStatement(statementPerms, true);
              while(resultPerms.next()) {
                String perm = resultPerms.getString("Permission");
                perms.add("DATABASE: " + perm + ":  ");
              }
              // The result and its statement are closed on each match, because a later matching
              // row prepares the statement anew.
              resultPerms.close(); resultPerms = null;
            }
            JDBCUtil.closeStatement(statementPerms); statementPerms = null;
          }
        }
        resultRoles.close(); resultRoles = null;
      }
    }
    catch(SQLException ex)
    {
      if(_log.isErrorEnabled()) {
        _log.error("Unable to retrieve Fixed roles  " + ex);
      }
      throw new ConnectorException("Unable to retrieve fixed roles " + ex.getMessage());
    }
    finally {
      JDBCUtil.closeResult(resultPerms);
      JDBCUtil.closeResult(resultRoles);
      JDBCUtil.closeStatement(statementPerms);
      JDBCUtil.closeStatement(statementRoles);
    }
  }

  /**
   * Same as getDbFixedRolePerms for server roles, using sp_helpsrvrole and sp_srvrolepermission
   * and adding "SERVER: perm:  ". Errors are logged and not thrown, so the object simply lacks
   * these entries.
   */
  private void getServerFixedRolePerms(Connection con, ResourceObject userObject, ArrayList<String> perms) throws ConnectorException {
    PreparedStatement statement = null;
    ResultSet result = null;

    try {
      statement = getStatement(con, 
          "exec sp_helpsrvrole");
      boolean isResult = statement.execute();
      if(isResult) {
        result = executeStatement(statement, true);
        String roleName = userObject.getStringAttribute("name");
        
        // Prepared once before the loop and rebound for the matching role.
        PreparedStatement statement2 = getStatement(con, "exec sp_srvrolepermission ?");
        while(result.next()) {
          String dbFixedRole = result.getString("ServerRole");
          if(dbFixedRole.equals(roleName)) {
            statement2.setString(1, dbFixedRole);
            isResult = statement2.execute();
            
            if(isResult) {
              ResultSet result2 = executeStatement(statement2, true);
              while(result2.next()) {
                String perm = result2.getString("Permission");
                perms.add("SERVER: " + perm + ":  ");
              }
              
              JDBCUtil.closeResult(result2); result2 = null;
            }
          }
        }
        
        JDBCUtil.closeStatement(statement2); statement2 = null;
        JDBCUtil.closeResult(result); result = null;
      }
      JDBCUtil.closeStatement(statement); statement = null;
    } catch(Exception e)
    { 
      if(_log.isErrorEnabled()) {
        _log.error("\nException occured in getting ServerFixedRole Permission ", e); 
      }
      // On failure the listing statement is closed here.
      JDBCUtil.closeStatement(statement);
      statement = null;
    }
  }

    /**
     * Cache of the operation-to-case table, built on first use.
     */
    private static int[] $SWITCH_TABLE$branobex$object$ProvisioningPlan$ObjectOperation;
    /**
     * Static join point descriptors of the traced methods; ajc$preClinit fills them in the static
     * block, and each traced method passes its own to Factory.makeJP.
     */
    private static JoinPoint.StaticPart ajc$tjp_38;
    private static JoinPoint.StaticPart ajc$tjp_39;
    private static JoinPoint.StaticPart ajc$tjp_40;
    private static JoinPoint.StaticPart ajc$tjp_41;
    private static JoinPoint.StaticPart ajc$tjp_42;
    private static JoinPoint.StaticPart ajc$tjp_43;
    /**
     * Tracing aspect instance for this class, which receives the entry, exit and throw events.
     */
    private static transient ConnectorTracingAspect ajc$connector_common_logging_ConnectorTracingAspect$ptwAspectInstance;

    static {
        // Descriptors are built first, then the aspect instance, both before any traced method can
        // run.
        ajc$preClinit();
        ajc$connector_common_logging_ConnectorTracingAspect$ptwAspectInstance =
                ConnectorTracingAspect.ajc$createAspectInstance("branobex.connector.mssql.serviceimpl.MSSQLServerConnectorV1");
    }

    /**
     * Returns the per-class aspect instance each traced method reports to.
     */
    public static ConnectorTracingAspect ajc$connector_common_logging_ConnectorTracingAspect$localAspectOf() {
        return ajc$connector_common_logging_ConnectorTracingAspect$ptwAspectInstance;
    }

    /** Builds the tracing join point descriptors of the traced provisioning methods below. */
    private static void ajc$preClinit() {
        // AspectJ runtime factory tied to the source file name and this class, used by makeSJP for
        // each method signature.
        Factory factory = new Factory("MSSQLServerConnectorV1.java", MSSQLServerConnectorV1.class);
        ajc$tjp_38 = factory.makeSJP("method-execution", factory.makeMethodSig("1", "provision", "branobex.connector.mssql.serviceimpl.MSSQLServerConnectorV1", "branobex.object.ProvisioningPlan", "plan", "branobex.tools.GeneralException", "branobex.object.ProvisioningResult"), 2106);
        ajc$tjp_39 = factory.makeSJP("method-execution", factory.makeMethodSig("2", "handleObjectRequest", "branobex.connector.mssql.serviceimpl.MSSQLServerConnectorV1", "branobex.object.ProvisioningPlan$AbstractRequest", "objectReq", "java.lang.Exception", "void"), 2208);
        ajc$tjp_40 = factory.makeSJP("method-execution", factory.makeMethodSig("1", "enable", "branobex.connector.mssql.serviceimpl.MSSQLServerConnectorV1", "java.sql.Connection:branobex.object.ProvisioningPlan$AccountRequest", "conn:account", "branobex.connector.ConnectorException:branobex.connector.ObjectNotFoundException", "void"), 2292);
        ajc$tjp_41 = factory.makeSJP("method-execution", factory.makeMethodSig("1", "disable", "branobex.connector.mssql.serviceimpl.MSSQLServerConnectorV1", "java.sql.Connection:branobex.object.ProvisioningPlan$AccountRequest", "conn:account", "branobex.connector.ConnectorException:branobex.connector.ObjectNotFoundException", "void"), 2362);
        ajc$tjp_42 = factory.makeSJP("method-execution", factory.makeMethodSig("2", "enableOrDisableAccount", "branobex.connector.mssql.serviceimpl.MSSQLServerConnectorV1", "java.sql.Connection:java.lang.String:boolean", "connection:user:isEnable", "branobex.connector.ConnectorException", "void"), 2430);
        ajc$tjp_43 = factory.makeSJP("method-execution", factory.makeMethodSig("1", "populateRoleList", "branobex.connector.mssql.serviceimpl.MSSQLServerConnectorV1", "java.util.HashMap:java.util.HashMap", "addRoleList:serverRoleList", "branobex.connector.ConnectorException", "void"), 2527);
    }

    /**
     * The case number of each operation in handleObjectRequest's switch: Create 1, Modify 2,
     * Delete 3, Disable 4, Enable 5 (the others fall to its default).
     */
    static int[] $SWITCH_TABLE$branobex$object$ProvisioningPlan$ObjectOperation() {
        // Built once and cached in the static field; op.ordinal() indexes it.
        if ($SWITCH_TABLE$branobex$object$ProvisioningPlan$ObjectOperation != null)
            return $SWITCH_TABLE$branobex$object$ProvisioningPlan$ObjectOperation;
        int[] table = new int[ProvisioningPlan.ObjectOperation.values().length];
        table[ProvisioningPlan.ObjectOperation.Create.ordinal()] = 1;
        table[ProvisioningPlan.ObjectOperation.Modify.ordinal()] = 2;
        table[ProvisioningPlan.ObjectOperation.Delete.ordinal()] = 3;
        table[ProvisioningPlan.ObjectOperation.Disable.ordinal()] = 4;
        table[ProvisioningPlan.ObjectOperation.Enable.ordinal()] = 5;
        // Unlock and Lock get 6 and 7, which the switch has no case for, and any operation not
        // listed keeps 0, so all of them reach the default and do nothing.
        table[ProvisioningPlan.ObjectOperation.Unlock.ordinal()] = 6;
        table[ProvisioningPlan.ObjectOperation.Lock.ordinal()] = 7;
        return $SWITCH_TABLE$branobex$object$ProvisioningPlan$ObjectOperation = table;
    }

    /**
     * The overall result starts committed; each request is handled through handleObjectRequest
     * and, unless it is a Delete, re-read with getObject. A failing request adds its message to
     * the overall result and the loop continues. Committed account creates then have their DBUser
     * requests split off by getAccountRequest. The whole body reports entry, exit or throw to the
     * tracing aspect.
     */
    @Override
    public ProvisioningResult provision(ProvisioningPlan plan)
            throws GeneralException {
        JoinPoint thisJP = Factory.makeJP(ajc$tjp_38, this, this, plan);
        try {
            ajc$connector_common_logging_ConnectorTracingAspect$localAspectOf().traceMethodEntry(thisJP);
            ProvisioningResult result = new ProvisioningResult();
            result.setStatus(ProvisioningResult.STATUS_COMMITTED);
            if (_log.isDebugEnabled())
                _log.debug("Start provisioning");
            // plan not null
            if (plan != null) {
                try {
                    if (_log.isDebugEnabled()) {
                        _log.debug("Provisioning plan: ");
                        _log.debug(getLoggingPlan(plan).toXml());
                    }
                    List<ProvisioningPlan.AbstractRequest> requests = plan.getAllRequests();
                    if (Util.size(requests) > 0) {
                        ProvisioningResult accountresult = null;
                        for (ProvisioningPlan.AbstractRequest req : requests) {
                            String objectType = null;
                            objectType = req.getType();
                            //Set type to account if its null
                            if (objectType == null) {
                                // Requests without a type are treated as accounts.
                                objectType = "account";
                            }
                            try {
                                accountresult = new ProvisioningResult();
                                //call to handleObjectRequest method to handle the request
                                handleObjectRequest(req);
                                accountresult.setStatus(ProvisioningResult.STATUS_COMMITTED);
                                //if delete operation then no need to query for account
                                if (!req.getOp().equals(ProvisioningPlan.ObjectOperation.Delete)) {
                                    // The object is re-read by native identity through getObject,
                                    // which opens its own connection, so the state after the
                                    // change is returned.
                                    accountresult.setObject(getObject(objectType, req.getNativeIdentity(), null));
                                }
                            } catch (Exception e) {
                                if (_log.isErrorEnabled()) 
                                    _log.error("\nException occured in handling Object Request. ", e);
                                String strActualError = e.getMessage();
                                result.addError(strActualError);
                                // Determine if the exception is a retry-able
                                // exception that should be attempted again.
                                this.shouldRetry(e, null, result);
                                // Failed requests get the shared overall result, so every failed
                                // request in one plan carries the same list of errors.
                                req.setResult(result);
                                continue;
                            }
                            req.setResult(accountresult);
                            // Only committed creates of accounts have their DBUser values turned
                            // into separate account requests.
                            if (req.getResult().getStatus().equals(ProvisioningResult.STATUS_COMMITTED) && req.getOp().equals(ProvisioningPlan.ObjectOperation.Create) && objectType.equals("account")) {
                                getAccountRequest(plan, req);
                            }
                        }
                        if (_log.isDebugEnabled()) {
                            _log.debug("Provisioning Plan: ");
                            _log.debug(getLoggingPlan(plan).toXml());
                        }
                    }
                } catch (Exception e) {
                    // trapping the error
                    if (_log.isErrorEnabled())
                        _log.error("\nException occured in handling Object Request. ", e);
                    // Only failures outside the per-request handling, such as building the logging
                    // plan, reach here; they fail the whole result and are rethrown as
                    // GeneralException.
                    result.addError(e.getMessage());
                    result.setStatus(ProvisioningResult.STATUS_FAILED);
                    throw new GeneralException(e);
                }
                if (_log.isDebugEnabled())
                    _log.debug("Provisioning completed.");
            }
            if (_log.isDebugEnabled()) {
                _log.debug("provision complete : ");
                _log.debug(getLoggingPlan(plan).toXml());
            }
            ProvisioningResult returnValue = result;
            ajc$connector_common_logging_ConnectorTracingAspect$localAspectOf().traceMethodExit(thisJP, returnValue);
            return returnValue;
        } catch (Throwable ex) {
            // The throw is recorded and the same exception rethrown unchanged.
            ajc$connector_common_logging_ConnectorTracingAspect$localAspectOf().traceMethodThrow(thisJP, ex);
            throw ex;
        }
    }
    
    /**
     * Handle object request.
     *
     * @param objectReq the req
     * @throws Exception if the request cannot be handled
     */
    private void handleObjectRequest(ProvisioningPlan.AbstractRequest objectReq) throws Exception {
        // Sets the logging context, opens a connection with the account schema, refreshes
        // serverName and the database sets, then dispatches on the operation through the case
        // table and closes the connection in finally.
        JoinPoint thisJP = Factory.makeJP(ajc$tjp_39, this, this, objectReq);
        try {
            ajc$connector_common_logging_ConnectorTracingAspect$localAspectOf().traceMethodEntry(thisJP);
            Connection connection = null;
            ProvisioningPlan.ObjectOperation op = objectReq.getOp();
            //Set operation in LoggerUtil
            LoggerUtil.setOperation(op.toString());
            //Set account/group nativeIdentity in LoggerUtil
            LoggerUtil.setNativeIdentity(objectReq.getNativeIdentity());

            //To set object type to account or group check whether the request is GroupRequest or not                 
            if (objectReq.isGroupRequest()) {
                LoggerUtil.setObjectType("group");
            } else {
                LoggerUtil.setObjectType("account");
            }
            try {
                // Each request gets its own connection, which create, modify, delete, enable and
                // disable use.
                connection = getConnection(this.getSchema("account"), null);
                // serverName must be current before any name@server comparison below.
                getServer(connection);
                //check whether the user has access to all databases or not
                checkDatabaseAccess(connection);
                //Handle provisioning plan according to the operation specified by provisioning plan
                if (op == null || objectReq == null) {
                    throw new ConnectorException("Request is not provided");
                }
                switch ($SWITCH_TABLE$branobex$object$ProvisioningPlan$ObjectOperation()[op.ordinal()]) {
                case 1:
                    create(connection, objectReq);
                    break;
                case 2:
                    modify(connection, objectReq);
                    break;
                case 3:
                    delete(connection, objectReq);
                    break;
                case 4:
                    // Disable and Enable cast to AccountRequest; any other request type raises
                    // ClassCastException, which becomes a ConnectorException below.
                    disable(connection, (ProvisioningPlan.AccountRequest) objectReq);
                    break;
                case 5:
                    enable(connection, (ProvisioningPlan.AccountRequest) objectReq);
                    break;
                default:
                    break;
                }
            } catch (Exception e) {
                if (_log.isDebugEnabled()) {
                    _log.debug("Exception occured.", e);
                }
                // All failures reach provision as ConnectorException with the cause attached.
                throw new ConnectorException(e);
            } finally {
                // close connection
                closeConnection(connection);
            }
            ajc$connector_common_logging_ConnectorTracingAspect$localAspectOf().traceMethodExit(thisJP, null);
        } catch (Throwable ex) {
            ajc$connector_common_logging_ConnectorTracingAspect$localAspectOf().traceMethodThrow(thisJP, ex);
            throw ex;
        }
    }
    
    /**
     * enable the user.
     *
     * @param conn  the database connection
     * @param account the account request
     * @throws ConnectorException
     *             if SQLException occurs
     * @throws ObjectNotFoundException
     *             the object not found exception
     */
    public void enable(Connection conn, ProvisioningPlan.AccountRequest account) throws ConnectorException, ObjectNotFoundException {
        // Attribute changes in the same request are applied first through modify; then a
        // name@server identity goes to enableOrDisableAccount, a name@database one is refused, and
        // any other suffix does nothing.
        JoinPoint thisJP = Factory.makeJP(ajc$tjp_40, this, this, conn, account);
        try {
            ajc$connector_common_logging_ConnectorTracingAspect$localAspectOf().traceMethodEntry(thisJP);
            if (_log.isDebugEnabled()) { 
                _log.debug("Enter in enable"); 
            }
            String user = null; //user name
            String type = null; //Server/database name string
            ResultSet rs = null; //Result set
            PreparedStatement statement = null; //PrepareStatement object for Database Name
            PreparedStatement statement1 = null; // PreparedStatement object
            // Get attributerequest from account request object
            List<ProvisioningPlan.AttributeRequest> attrRequests_list = account.getAttributeRequests();
            try {
                user = account.getNativeIdentity();
                String tempuser = user;
                //check whether user name is in correct from or not
                if (!user.contains("@")) {
                    throw new ConnectorException("nativeIdentity needs to be in form of login@server ");
                }
                int delimiterIndex = user.indexOf("@");
                // "bob@SRV01" gives type "SRV01" and user "bob"; only the first @ splits.
                type = user.substring(delimiterIndex + 1, user.length());
                //get user name from native identity
                user = user.substring(0, delimiterIndex);
                //if attribute request contains any attribute modify the account
                if (!Util.isEmpty(attrRequests_list)) {
                    modify(conn, account);
                }
                // if delimiter is server then type = servername
                if (type != null && serverName.equalsIgnoreCase(type)) {
                    // The server-name match ignores case.
                    enableOrDisableAccount(conn, user, true);
                } 
                // else server is database and in this case can't enable or disable it.
                else if (type != null && _dbNameList.contains(type)) {
                    throw new ConnectorException("Enable functionality not supported for Database User" + tempuser
                            + " ");
                }
            } catch (Exception e){
                if (_log.isDebugEnabled()) {
                    _log.debug("Exception occured.", e);
                }
                throw new ConnectorException(e);
            } finally {
                JDBCUtil.closeStatement(statement);
                JDBCUtil.closeResult(rs);
                JDBCUtil.closeStatement(statement1);
            }
            ajc$connector_common_logging_ConnectorTracingAspect$localAspectOf().traceMethodExit(thisJP, null);
        } catch (Throwable ex) {
            ajc$connector_common_logging_ConnectorTracingAspect$localAspectOf().traceMethodThrow(thisJP, ex);
            throw ex;
        }
    }
    
    /**
     * disable the user.
     *
     * @param conn  the database connection
     * @param account the account request
     * @throws ConnectorException
     *             if SQLException occurs
     * @throws ObjectNotFoundException
     *             the object not found exception
     */
    public void disable(Connection conn, ProvisioningPlan.AccountRequest account) throws ConnectorException, ObjectNotFoundException {
        // Mirrors enable with isEnable false: attribute changes first, a database user cannot be
        // disabled, and a suffix that is neither the server nor a known database does nothing.
        JoinPoint thisJP = Factory.makeJP(ajc$tjp_41, this, this, conn, account);
        try {
            ajc$connector_common_logging_ConnectorTracingAspect$localAspectOf().traceMethodEntry(thisJP);
            if (_log.isDebugEnabled()) {
                _log.debug("Enter in disable");
            }
            String user = null; //User name
            String type = null; //database/server name string
            ResultSet rs = null; //Result set
            PreparedStatement statement = null; //PrepareStatement object for Database Name
            PreparedStatement statement1 = null; //PrepareStatement object
            //get attribute request of account request
            List<ProvisioningPlan.AttributeRequest> attrRequests_list = account.getAttributeRequests();
            try {
                //get native identity which has name in the format username@servername or username@databasename
                user = account.getNativeIdentity();
                String tempuser = user;
                //check username in correct format or not
                if (!user.contains("@")) {
                    throw new branobex.connector.ConnectorException(
                            "nativeIdentity needs to be in form of login@server or user@database");
                }
                // "bob@SRV01" gives type "SRV01" and user "bob".
                int delimiterIndex = user.indexOf("@");
                //get server/database name from native identity
                type = user.substring(delimiterIndex + 1, user.length());
                //retrieve username from name in native identity
                user = user.substring(0, delimiterIndex);
                //If modification request comes with this request the process modify 
                if (!Util.isEmpty(attrRequests_list)) {
                    modify(conn, account);
                }
                // if delimiter is server then type = servername
                if (type != null && serverName.equalsIgnoreCase(type)) {
                    enableOrDisableAccount(conn, user, false);
                }
                // else server is database and in this case can't enable or disable it. 
                else if (type != null && _dbNameList.contains(type)) {
                    throw new ConnectorException("Disable functionality not supported for Database User " + tempuser
                            + " ");
                }
            } catch (Exception e){
                if (_log.isDebugEnabled()) {
                    _log.debug("Exception occured.", e);
                }
                throw new ConnectorException(e);
            } finally {
                JDBCUtil.closeStatement(statement);
                JDBCUtil.closeResult(rs);
                JDBCUtil.closeStatement(statement1);
            }
            ajc$connector_common_logging_ConnectorTracingAspect$localAspectOf().traceMethodExit(thisJP, null);
        } catch (Throwable ex) {
            ajc$connector_common_logging_ConnectorTracingAspect$localAspectOf().traceMethodThrow(thisJP, ex);
            throw ex;
        }
    }

    /**
     * Enabling or disabling the account.
     *
     * @param connection the database connection
     * @param user the user name
     * @param isEnable the boolean value for enable or disable
     * @throws ConnectorException the connector exception
     */
    private void enableOrDisableAccount(Connection connection, String user, boolean isEnable) throws ConnectorException {
        // Reads the login's is_disabled and issues ALTER LOGIN with ENABLE or DISABLE only when
        // the state changes; asking for the current state, or naming a missing login, throws.
        // Example: is_disabled "0" with isEnable false builds "alter login " plus the quoted name
        // plus " disable".
        JoinPoint thisJP = Factory.makeJP(ajc$tjp_42, this, this,
                new Object[] { connection, user, Conversions.booleanObject(isEnable) });
        try {
            ajc$connector_common_logging_ConnectorTracingAspect$localAspectOf().traceMethodEntry(thisJP);
            StringBuilder sqlBuilder = new StringBuilder();
            PreparedStatement stmtEnableOrDisable = null;
            ResultSet rsEnableOrDisable = null;
            try {
                //Create string to check whether account is already disabled or enabled
                sqlBuilder.append("select is_disabled from sys.server_principals where name = ?");
                String status = sqlBuilder.toString();

                if (user == null) {
                    throw new ConnectorException("Did not receive a valid username:" + user);
                }
                // Preparing Prepared Statement for status of Account
                stmtEnableOrDisable = this.getStatement(connection, status);
                stmtEnableOrDisable.setString(1, user);
                // executing the Prepared Statement
                rsEnableOrDisable = this.executeStatement(stmtEnableOrDisable, true);
                if (rsEnableOrDisable != null) {
                    StringBuffer queryEnableOrDisable = new StringBuffer("alter login ");

                    if (rsEnableOrDisable.next()) {
                        // get is_disabled from result_set
                        String isDisabled = rsEnableOrDisable.getString("is_disabled");
                        if (isDisabled != null) {
                            // The login name is quoted into the text because ALTER LOGIN cannot
                            // bind it.
                            queryEnableOrDisable.append(Util.quoteNameSQLObject(user));
                            // if is_disabled = 1 and provisioning plan wants to enable it . process enable.
                            if (isDisabled.equals("1") && isEnable ) {
                                queryEnableOrDisable.append(" enable");
                                if (_log.isDebugEnabled()) {
                                    _log.debug("Enable Account Query is: " + queryEnableOrDisable.toString());
                                }
                                
                            }
                            // if is_disabled = 0 and provisioning plan wants to disable it . process disable.
                            else if (isDisabled.equals("0") && !isEnable) {
                                queryEnableOrDisable.append(" disable");
                                if (_log.isDebugEnabled()) {
                                    _log.debug("Disable Account Query is: " + queryEnableOrDisable.toString());
                                }
                                
                            }
                            // if provisioning plan says to enable an account which is already enable . It generates exception.
                            else if (isEnable) {
                                // Reached when the login is already in the requested state, e.g.
                                // enabling one whose is_disabled is "0".
                                throw new branobex.connector.ConnectorException(
                                        "The account " + user
                                                + " is already Enabled");
                            }
                            // if provisioning plan says to disable an account which is already disable . It generates exception.
                            else {
                                throw new branobex.connector.ConnectorException(
                                        "The account " + user
                                                + " is already Disabled");
                            }
                            // Preparing PreparedStatement for is_disabled query
                            stmtEnableOrDisable = this.getStatement(connection, queryEnableOrDisable.toString());
                            // Executes the ALTER LOGIN without reading a result.
                            this.executeStatement(stmtEnableOrDisable, false);
                        }
                    } 
                    // if account does not exist on application . Throws exception
                    else {
                        // No row means no login of that name exists.
                        throw new branobex.connector.ConnectorException("The user " + user
                                + " does not exist on manage system");
                    }
                }
            } catch (Exception e) {
                if (_log.isDebugEnabled()) {
                    _log.debug("Exception occured.", e);
                }
                throw new ConnectorException(e);
            } finally {
                JDBCUtil.closeResult(rsEnableOrDisable);
                JDBCUtil.closeStatement(stmtEnableOrDisable);
            }
            ajc$connector_common_logging_ConnectorTracingAspect$localAspectOf().traceMethodExit(thisJP, null);
        } catch (Throwable ex) {
            ajc$connector_common_logging_ConnectorTracingAspect$localAspectOf().traceMethodThrow(thisJP, ex);
            throw ex;
        }
    }
    
    /**
     * populate roleList for server and database level role name
     *
     * @param addRoleList requested roleList in account request
     * @param serverRoleList server level role list to fill
     * @throws ConnectorException if a role name is not in the form role@server or role@database
     */
    public void populateRoleList(HashMap<ProvisioningPlan.AttributeRequest, Object> addRoleList,
            HashMap<ProvisioningPlan.AttributeRequest, Object> serverRoleList) throws ConnectorException {
        // Splits role values into server roles, stored under the same attribute request in
        // serverRoleList, and database roles, stored in _databaseRoleList, which the caller must
        // have created. With server SRV01, "sysadmin@SRV01" is a server role and "db_owner@SALES"
        // a database role; the server test ignores case. A list value is split into two lists
        // under the same key, and list items without @ are dropped.
        JoinPoint thisJP = Factory.makeJP(ajc$tjp_43, this, this, addRoleList, serverRoleList);
        try {
            ajc$connector_common_logging_ConnectorTracingAspect$localAspectOf().traceMethodEntry(thisJP);
            if (_log.isDebugEnabled()) { 
                _log.debug("Enter in populateRoleList"); 
            }
            Iterator<Map.Entry<ProvisioningPlan.AttributeRequest, Object>> roles = addRoleList.entrySet().iterator();
            String tempRoleType = null;
            String currRoleName = null;
            while (roles.hasNext()) {
                Map.Entry<ProvisioningPlan.AttributeRequest, Object> roleAttributeRequest =
                        roles.next();
                // Obtain the role string
                Object roleName = roleAttributeRequest.getValue();
                if (roleName instanceof String) {
                    String tempRoleName = (String) roleName;
                    // For a string value the container is the text after the first @.
                    if (tempRoleName.contains("@")) {

                        int delimiterIndex = tempRoleName.indexOf("@");
                        //get server/database name from role name
                        tempRoleType = tempRoleName.substring(delimiterIndex + 1, tempRoleName.length());
                    }
                    //check whether rolename in correct format or not
                    if (Util.isNothing(tempRoleType)) {
                        throw new ConnectorException(" Rolename needs to be in form of rolename@servername or rolename@databasename");
                    }
                    // if serverName and tempRoleType is same then server role list is populated
                    if (tempRoleType.equalsIgnoreCase(serverName)) {
                        serverRoleList.put(roleAttributeRequest.getKey(), roleName);
                    }
                    // else database role list 
                    else {
                        _databaseRoleList.put(roleAttributeRequest.getKey(), roleName);
                    }
                }
                // if rolename in List
                if(roleName instanceof List) {
                    List<String> tempRoleNameList = (List<String>)roleName;
                    // temporary database and server role lists
                    List<String> tempServerList = new ArrayList<String>();
                    List<String> tempDatabaseList = new ArrayList<String>();
                    // Empty lists add nothing to either map.
                    if(!Util.isEmpty(tempRoleNameList)) {
                        for(int i = 0;i < tempRoleNameList.size();i++) {
                            currRoleName = tempRoleNameList.get(i);
                            if(currRoleName.contains("@")) {
                                int delimiterIndex = currRoleName.indexOf("@");
                                //get server/database name from role name
                                tempRoleType = currRoleName.substring(delimiterIndex + 1, currRoleName.length());
                                //check whether rolename in correct format or not
                                if (Util.isNothing(tempRoleType)) {
                                    throw new ConnectorException(" Rolename needs to be in form of rolename@servername or rolename@databasename");
                                }
                                // if serverName and tempRoleType is same then it is server level role
                                if (tempRoleType.equalsIgnoreCase(serverName)) {
                                    tempServerList.add(currRoleName);
                                }
                                // else it is database level role
                                else {
                                    tempDatabaseList.add(currRoleName);
                                }
                            }
                        }
                        // adding temporary server and database role lists 
                        // if it is not empty to serverRoleList and databaseRoleList
                        if(!Util.isEmpty(tempServerList)) {
                            // Only non-empty halves are stored, so a request with only database
                            // roles is absent from serverRoleList.
                            serverRoleList.put(roleAttributeRequest.getKey(), tempServerList);
                        }
                        if(!Util.isEmpty(tempDatabaseList)) {
                            _databaseRoleList.put(roleAttributeRequest.getKey(), tempDatabaseList);   
                        }
                    }
                }
            }
            ajc$connector_common_logging_ConnectorTracingAspect$localAspectOf().traceMethodExit(thisJP, null);
        } catch (Throwable ex) {
            ajc$connector_common_logging_ConnectorTracingAspect$localAspectOf().traceMethodThrow(thisJP, ex);
            throw ex;
        }
    }

    /**
     * {@inheritDoc}
     */
    public void create(Connection connection, AbstractRequest request) 
    throws ConnectorException
    {
        // Creates a database or application role for a group request, or a login for an account
        // request, then assigns the login's requested roles and database users. Group identities
        // must name a privileged database and server roles cannot be created; account identities
        // must name the server, and database users are not created directly here.
        if (_log.isDebugEnabled())
            _log.debug("Enter in create");

        //reset the database roles flag and the database roles of an earlier request
        _databaseRolesFlag=false;
        _databaseRoleList = new HashMap<AttributeRequest, Object>();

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
			
			// Java precedence makes this (type set and equal to "group") or isGroupRequest.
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
					// The group name and database come from the native_identity attribute request,
					// not from the request's own identity.
					if (attributeRequest.getName().equalsIgnoreCase("native_identity")) {
						groupname = (String) attributeRequest.getValue();
                        if(!groupname.contains("@"))
                            throw new ConnectorException("nativeIdentity needs to be in form of login@server or user@database");
                        int appRoleLength=groupname.indexOf("@");
                        // "sales_readers@SALES" gives database SALES and group sales_readers.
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
				
                // Any suffix other than the server name, including none, goes to the database-role
                // branch; a suffix equal to the server name means a server role, which is refused.
                // This test uses exact case.
                if(databasename==null || !serverName.equals(databasename))
				{
					  // Create a database role or an application role.
	                if (databasename != null && _priviledgedDBList.contains(databasename)) 
	                {

	                    // Only DATABASE_ROLE and APPLICATION_ROLE build a statement; any other
	                    // type_desc leaves query null and nothing runs.
	                    if (typedesc.equalsIgnoreCase("DATABASE_ROLE")) 
	                    {
	                        if (databasename == null || groupname == null)
	                            throw new ConnectorException(
	                                    "Group name or database name is not provided");

                            StringBuilder queryBuilder = new StringBuilder();
                            // USE first so the role is created in that database.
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
                            // Util.quoteSQLPassword escapes the password for the single-quoted
                            // literal it is placed in.
                            queryBuilder.append(Util.quoteSQLPassword(password));
                            queryBuilder.append("'");
                            query=queryBuilder.toString();
	                    }
	                    if (query != null)
	                    {
	                        if (password != null)
	                        {
	                            // The password text is replaced by asterisks before the statement
	                            // goes to setMaskedSQL and the debug log, giving "... with
	                            // password = '********'".
	                            String maskedPasswordString = query.toString().replace(Util.quoteSQLPassword(password), "********");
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
                        // Reached when the suffix is missing or not a privileged database.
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
                // "bob@SRV01" gives databasename SRV01 and userName bob.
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

					// Requests with a null value are ignored entirely.
					if (val == null)
						continue;
					if (attributeRequest.getName().equalsIgnoreCase("roles")) {
						if (val instanceof java.lang.String) 
						{
						    roleName = (String) val;
							// Role values keep their attribute request as key so results can be
							// set per request later.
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
				
	
                // A server-name suffix creates a login; the match ignores case.
                if(databasename!=null && serverName.equalsIgnoreCase(databasename) )
				{
					
					// WINDOWS_LOGIN maps to CREATE LOGIN ... FROM WINDOWS; a type_desc other than
					// it and SQL_LOGIN leaves query null, and nothing is created.
					if (typedesc.equalsIgnoreCase("WINDOWS_LOGIN")) 
					{
						if (userName == null)
							throw new ConnectorException(
									"User name is not provided");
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
                        // SQL_LOGIN needs both the name and a password.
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
					        // The password is masked before setMaskedSQL and the debug log.
					        String maskedPasswordString=query.toString().replace(Util.quoteSQLPassword(password),"********");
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

                        if(!Util.isEmpty(addRoleList))
                        {
						    // assign the requested roles to the new login
		            	    HashMap<AttributeRequest, Object> serverRoleList = new HashMap<AttributeRequest, Object>();
                            // populateRoleList adds the database roles here, so the map starts
                            // empty.
                            _databaseRoleList = new HashMap<AttributeRequest, Object>();


                            populateRoleList(addRoleList,serverRoleList);
                       
                            if (!Util.isEmpty(serverRoleList)) 
                            {
                                if (_log.isDebugEnabled())
                                     _log.debug("Server role list is " + serverRoleList);
                                // Server roles are added or removed for the login one attribute
                                // request at a time; entityType is the server name, so role@server
                                // entries act directly.
                                parseRoleList(connection,userName,serverRoleList,databasename);
                            }
                            if (!Util.isEmpty(_databaseRoleList)) 
                            {
                                if (_log.isDebugEnabled())
                                    _log.debug("Database role list is " + _databaseRoleList);
                                    // With this flag set, dbUserOperation creates a database user
                                    // under Add only where requested roles exist for that
                                    // database.
                                    _databaseRolesFlag=true;
                            }
							
                        }

                        if(!Util.isNothing(approleName)&& !Util.isNothing(databasename))
                        {
                            // Passes the server name as the container, so createDBUser processes
                            // the DBUser requests.
                            createDBUser(connection, request, approleName, databasename);
                        }
                        // Roles whose database had no DBUser request are still in the map; the
                        // login's database users are created for them here.
                        if(!Util.isEmpty(_databaseRoleList))
                                createDBUsersToAssignDatabaseRoles(connection,approleName);
					}
				} 
                else if (databasename!=null && _dbNameList.contains(databasename)) 
                {
                    // A database suffix is refused; database users come only through DBUser
                    // requests on a login.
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

			// Every failure is wrapped; the statement is closed in finally.
			throw new ConnectorException(e);
		} finally {
			JDBCUtil.closeStatement(statement);
		}
		return;
    }

	/**
	 * Adds a login to a server role, or a database user to a database role. Failures are not
	 * thrown: they become a failed ProvisioningResult on the attribute request. A role that does
	 * not exist at server level simply matches no row and nothing happens.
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
			// Server level when the container equals the server name, ignoring case.
			if (databaseName!=null && serverName.equalsIgnoreCase(databaseName)) 
			{
				roleExistQuery = "SELECT * FROM sys.server_principals where type='R'" +
						"and name= ?";
				roleExist = getStatement(connection, roleExistQuery);
				roleExist.setString(1, rolename);
				resultSetRole = executeStatement(roleExist,true);
						
				while (resultSetRole.next()) 
				{
							
                    // sp_addsrvrolemember takes the login first, then the role.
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
            	// USE first, since sys.sysusers is read unqualified from the current database.
            	useDatabase(databaseName,connection);
                
                addRoleQuery = "select name,isapprole,issqlrole from sys.sysusers where name=? ";
				addRoleStatement = getStatement(connection, addRoleQuery);
                addRoleStatement.setString(1, rolename);
				resultSetRole = executeStatement(addRoleStatement,true);
                while (resultSetRole.next())
                {
                    isApplicationRole = resultSetRole.getString("isapprole");
                    isDatabaseRole = resultSetRole.getString("issqlrole");
                    
                    // Application roles cannot be granted; database roles use sp_addrolemember
                    // with the role first and the member second.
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
	
			// The message gets a trailing comma, which the finally removes before storing it.
			if (addRoleError != null && addRoleError.length() > 0)
				addRoleError = addRoleError + e.toString() + ",";
			else
				addRoleError = e.toString() + ",";
		} finally {
			JDBCUtil.closeStatement(roleExist);
			JDBCUtil.closeStatement(addRoleStatement);
			JDBCUtil.closeResult(resultSetRole);
			
			if (addRoleError != null && addRoleError.length() > 0) 
			{
				addRoleError = addRoleError.substring(0,addRoleError.length() - 1);
				
				// The attribute request's result is replaced by one with status "failed" and the
				// error.
				ProvisioningResult provisioningResult = new ProvisioningResult();               
                provisioningResult.setStatus("failed");
                provisioningResult.addError(addRoleError);
                request.setResult(provisioningResult);
			}
		}
	}
	/**
	 * Reverse of addRoleToLogin: sp_dropsrvrolemember for server roles, and sp_droprolemember in
	 * the database otherwise. Errors likewise become a failed result on the attribute request
	 * instead of an exception.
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
				// Named parameters fix the order: login, then role.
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
				// USE so sp_droprolemember runs in that database.
				useDatabase(databaseName,connection);
                StringBuilder queryBuilder = new StringBuilder();
                queryBuilder.append("sp_droprolemember ");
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
				// The trailing comma is removed before the error is stored.
				removeRoleError = removeRoleError.substring(0,removeRoleError.length() - 1);
				ProvisioningResult provisioningResult = new ProvisioningResult();
                provisioningResult.setStatus("failed");
                provisioningResult.addError(removeRoleError);
                request.setResult(provisioningResult);
			}
		}

	}
	
	/**
	 * @param connection
	 * @param entity
	 * @param roleListHashMap
	 * @param entityType
	 * @throws ConnectorException
	 * To assign roles to a database user with the roles list each role must contain @ symbol before the
	 * database name
	 */
	private void parseRoleList(Connection connection, String entity, HashMap<AttributeRequest, Object> roleListHashMap, String entityType)
			throws ConnectorException {
		// Routes each role@container value by container: one equal to entityType adds or removes
		// the role by the request's operation; a database role for a login, where entityType is
		// the server name, creates the database user and grants the role; anything else becomes a
		// failed result. Example: entity "bob", entityType "SRV01" and "sysadmin@SRV01" with Add
		// calls addRoleToLogin for sysadmin, while "db_datareader@SALES" creates bob@SALES and
		// grants it the role.
		if(_log.isDebugEnabled())
		_log.debug("Enter in parseRoleList ");
		
		int delimiterIndex;
		String roleName = null;
		String roleType = null;
		String error = null;
		
		List roleList = null;
		List valueList = new ArrayList();
		AttributeRequest attributeRequestKey = null;
		StringBuilder errorBuilder = new StringBuilder();
		try {
			// An entity given as name@container is cut to its name.
			if (entity.contains("@")) {
				delimiterIndex = entity.indexOf("@");
				entity = entity.substring(0, delimiterIndex);
			}
			for (Map.Entry entry : roleListHashMap.entrySet()) {
				errorBuilder = new StringBuilder();
				roleList = new ArrayList();
				int addRoleListSize = 0;
				AttributeRequest attributeRequest = (AttributeRequest) entry.getKey();
				attributeRequestKey = attributeRequest;
				Operation opName = attributeRequest.getOperation();
				String operationName = opName.name();
				Object value = entry.getValue();
				// A single string and a list both become one list of role strings.
				if (value instanceof String) {
					roleList.add((String) value);
				} else if (value instanceof List) {
					valueList = (List) value;
					if (!valueList.isEmpty()) {
						for (int i = 0; i < valueList.size(); i++) {
							roleList.add((String) valueList.get(i));
						}
					}
				}
				addRoleListSize = roleList.size();
				for (int i = 0; i < addRoleListSize; i++) {
					errorBuilder = new StringBuilder();
					roleName = (String) roleList.get(i);
					roleType = null;
					if (roleName != null) {
						if (roleName.contains("@")) {
							delimiterIndex = roleName.indexOf("@");
							roleType = roleName.substring(delimiterIndex + 1, roleName.length());
							roleName = roleName.substring(0, delimiterIndex);
						} else
							errorBuilder.append("Role name is wrong,");

						if (roleType != null && roleName != null) {
							// Container and entityType must match exactly, including case.
							if (entityType.equals(roleType)) {
								// Membership of public cannot change, so it gets a warning and is
								// skipped.
								if (roleName.equalsIgnoreCase("public")) {
									ProvisioningResult pr = new ProvisioningResult();
									pr.addWarning("Membership of the public role cannot be changed. ");
									attributeRequestKey.setResult(pr);
									continue;
								} else if (operationName.equalsIgnoreCase("Add")) {
									addRoleToLogin(connection, attributeRequestKey, roleName, entity, roleType);
								} else if (operationName.equalsIgnoreCase("Remove")) {
									removeRoleFromLogin(connection, attributeRequestKey, roleName, entity, roleType);
								}
							} else if (serverName.equals(entityType)) {
								// A fresh map holding only this role, so
								// createDBUsersToAssignDatabaseRoles works on just this one.
								_databaseRoleList = new HashMap<AttributeRequest, Object>();
								_databaseRoleList.put(attributeRequestKey, roleName + "@" + roleType);
								_databaseRolesFlag = true;
								createDBUsersToAssignDatabaseRoles(connection, entity);
							} else {
								errorBuilder.append(" ");
								errorBuilder.append(roleName);
								errorBuilder.append(" is not valid role for account ");
								errorBuilder.append(entity);
								errorBuilder.append(" ");
								// The trailing space is cut off before the message is stored.
								error = errorBuilder.toString().substring(0, errorBuilder.length() - 1);
								ProvisioningResult provisioningResult = new ProvisioningResult();
								provisioningResult.setStatus("failed");
								provisioningResult.addError(error);
								attributeRequestKey.setResult(provisioningResult);
								continue;
							}
						} else {
							errorBuilder.append(" Either proper name or database not provided for role, name provided is ");
							errorBuilder.append(entity);
							errorBuilder.append(" And database provided is");
							errorBuilder.append(roleType);
							errorBuilder.append(" ");
						}
					} else {
						errorBuilder.append(" valid role is not provided, role provided is ");
						errorBuilder.append(roleName);
						errorBuilder.append(" ");
					}
					// Any error text collected for this role is stored on the attribute request as
					// failed.
					if (!Util.isNothing(errorBuilder.toString())) {
						error = errorBuilder.toString().substring(0, errorBuilder.length() - 1);
						ProvisioningResult provisioningResult = new ProvisioningResult();
						provisioningResult.setStatus("failed");
						provisioningResult.addError(error);
						attributeRequestKey.setResult(provisioningResult);
					}
				}
			}
		} catch (Exception e) {
			// Exceptions are only logged here; nothing is thrown to the caller.
			if (_log.isDebugEnabled())
				_log.debug("Exception occured.", e);
			errorBuilder.append(e.toString());
			errorBuilder.append(",");
		}
	}

	/**
	 * Create DB Users. <br>
	 * Collects the DBUser attribute requests of an account request and adds, removes or renames
	 * the database users of the login through dbUserOperation.
	 * @param connection
	 * @param object AbstractRequest
	 * @param entityCreated
	 * @param loginType
	 * @throws ConnectorException
	 */
	public void createDBUser(Connection connection, AbstractRequest object, String entityCreated, String loginType)
			throws ConnectorException {
		// Collects DBUser requests by operation and applies them through dbUserOperation, only
		// when loginType is the server name. A list value replaces an earlier list of the same
		// operation and takes precedence over single strings, and the last DBUser request seen
		// receives the results. Example: Add ["bob@SALES", "bob@HR"] creates bob in both databases
		// for the login.
		Operation operation = null;
		AttributeRequest tempAttribute = null;
		List attrRequests = null;
		Object val = null;
		List addroleList = new ArrayList();
		List removeRoleList = new ArrayList();
		List setRoleList = new ArrayList();
		List directAddDbUserList = new ArrayList();
		List addDbUserList = new ArrayList();
		List directSetDbUserList = new ArrayList();
		List setDbUserList = new ArrayList();
		List directRemoveDbUserList = new ArrayList();
		List removeDbUserList = new ArrayList();
		String dbuser = null;
		try {
			attrRequests = object.getAttributeRequests();
			if (object.getType() != null && object.getType().equals("account") || object.isAccountRequest()) {
				Iterator iterator = attrRequests.iterator();
				while (iterator.hasNext()) {
					AttributeRequest attrRequest = (AttributeRequest) iterator.next();
					val = attrRequest.getValue();
					operation = attrRequest.getOp();
					if (val != null && attrRequest.getName().equalsIgnoreCase("DBUser")) {
						tempAttribute = attrRequest;
						if (operation.name().equalsIgnoreCase("Add")) {
							if (val instanceof String) {
								dbuser = (String) val;
								addDbUserList.add(dbuser);
							} else if (val instanceof List) {
								directAddDbUserList = (List) val;
							}
						}
						if (operation.name().equalsIgnoreCase("Set")) {
							if (val instanceof String) {
								dbuser = (String) val;
								setDbUserList.add(dbuser);
							} else if (val instanceof List) {
								directSetDbUserList = (List) val;
							}
						}
						if (operation.name().equalsIgnoreCase("Remove"))
							if (val instanceof String) {
								dbuser = (String) val;
								removeDbUserList.add(dbuser);
							} else if (val instanceof List) {
								directRemoveDbUserList = (List) val;
							}
					}
				}
				// Database-user containers do nothing here.
				if (loginType != null && serverName.equalsIgnoreCase(loginType)) {
					int iCount;
					int directAddDbUserListCount;
					if (!Util.isEmpty(directAddDbUserList)) {
						directAddDbUserListCount = directAddDbUserList.size();
						for (iCount = 0; iCount < directAddDbUserListCount; iCount++)
							addroleList.add((String) directAddDbUserList.get(iCount));
						// Applied in the order Add, Remove, Set.
						dbUserOperation(connection, addroleList, tempAttribute, entityCreated, Operation.Add);
					} else if (!Util.isEmpty(addDbUserList)) {
						dbUserOperation(connection, addDbUserList, tempAttribute, entityCreated, Operation.Add);
					}
					int directRemoveDbUserListCount;
					if (!Util.isEmpty(directRemoveDbUserList)) {
						directRemoveDbUserListCount = directRemoveDbUserList.size();
						for (iCount = 0; iCount < directRemoveDbUserListCount; iCount++)
							removeRoleList.add((String) directRemoveDbUserList.get(iCount));
						dbUserOperation(connection, removeRoleList, tempAttribute, entityCreated, Operation.Remove);
					} else if (!Util.isEmpty(removeDbUserList)) {
						dbUserOperation(connection, removeDbUserList, tempAttribute, entityCreated, Operation.Remove);
					}
					int directSetDbUserListCount;
					if (!Util.isEmpty(directSetDbUserList)) {
						directSetDbUserListCount = directSetDbUserList.size();
						for (iCount = 0; iCount < directSetDbUserListCount; iCount++)
							setRoleList.add((String) directSetDbUserList.get(iCount));
						dbUserOperation(connection, setRoleList, tempAttribute, entityCreated, Operation.Set);
					} else if (!Util.isEmpty(setDbUserList)) {
						dbUserOperation(connection, setDbUserList, tempAttribute, entityCreated, Operation.Set);
					}
				}
			}
		} catch (Exception exception) {
			if (_log.isDebugEnabled())
				_log.debug("Exception occured.", exception);
			// Any failure becomes a ConnectorException with this fixed message and the cause.
			throw new ConnectorException("User added but roles not added reason is ", exception);
		}
	}

	/**
	 * Performs following operations on Database users.
	 * <br>Add user.
	 * <br>Change user name
	 * <br>Delete user.
	 * <br><br>Each database user is given as name@database. The operation is performed only on databases
	 * which are present in the privileged database list, otherwise an error is put on the attribute request.
	 * <br>If database roles are to be assigned and the database user already exists, the roles are
	 * still assigned to that user.
	 * @param connection
	 * @param databaseUserList List of database users
	 * @param attributeRequest
	 * @param serverLogin login name
	 * @param operationName Operation to perform of DB user.
	 * @throws ConnectorException
	 */
	public void dbUserOperation(Connection connection, List<String> databaseUserList, AttributeRequest attributeRequest, String serverLogin,
			Operation operationName) throws ConnectorException {
		// Each database must be in _priviledgedDBList, and the statement runs after USE in that
		// database. Add creates the user FOR LOGIN, Set renames the login's existing user there or
		// creates one, and Remove drops it. Errors are collected, each with a trailing comma, and
		// finally set on attributeRequest as a failed result.
		int delimiterIndex;
		PreparedStatement dbUserOperationStatement = null;
		PreparedStatement checkDBUserStatement = null;
		String dbuserName = null;
		String database_name = null;
		StringBuffer dbUserOperationQuery = null;
		StringBuffer error = new StringBuffer();
		String tempName = null;
		ResultSet checkDBUserResult = null;
		HashMap databaseRoleMap = null;
		if (!Util.isEmpty(databaseUserList)) {
			try {
				int databaseUserListCount = databaseUserList.size();
				for (int i = 0; i < databaseUserListCount; i++) {
					dbuserName = databaseUserList.get(i);
					tempName = dbuserName;
					// "bob@SALES" gives user bob in database SALES; an entry without @ adds an
					// error.
					if (dbuserName.contains("@")) {
						delimiterIndex = dbuserName.indexOf("@");
						database_name = dbuserName.substring(delimiterIndex + 1, dbuserName.length());
						dbuserName = dbuserName.substring(0, delimiterIndex);
					} else {
						error.append("User name or database name is wrong,");
					}
					// A list copy of the privileged set for the membership check.
					List databaseList = new ArrayList(_priviledgedDBList);
					if(_log.isDebugEnabled())
					_log.debug("Database list: " + databaseList);
					// Perform operation only on databases of the privileged database list
					if (database_name != null && databaseList.contains(database_name)) { 
						try {
							useDatabase(database_name, connection);
						} catch (ConnectorException e) {
							if (_log.isDebugEnabled())
								_log.debug("Exception occured.", e);
							error.append(e.toString());
							error.append(",");
						}
						try {
							databaseRoleMap = new HashMap();
							dbUserOperationQuery = new StringBuffer();
							if (operationName.toString().equals("Set")) {
								String oldDBuserName = null;
								// Finds the user in that database whose SID matches the login's
								// SID in master.
								String checkuser = "SELECT NAME FROM " + Util.quoteNameSQLObject(database_name) + ".sys.database_principals DP WHERE "
										+ "DP.SID =(SELECT SID  FROM " + "[" + "master" + "].sys.server_principals SP WHERE SP.NAME = ? ) ";
								// Prepared directly on the connection rather than through
								// getStatement.
								checkDBUserStatement = connection.prepareStatement(checkuser);
								checkDBUserStatement.setString(1, serverLogin);
								checkDBUserResult = checkDBUserStatement.executeQuery();
								if (checkDBUserResult.next()) {
									oldDBuserName = checkDBUserResult.getString("NAME");
									// The login's existing user is renamed to the requested name,
									// both names quoted by Util.quoteNameSQLObject.
									dbUserOperationQuery.append("ALTER USER ");
									dbUserOperationQuery.append(Util.quoteNameSQLObject(oldDBuserName));
									dbUserOperationQuery.append(" WITH NAME = ");
									dbUserOperationQuery.append(Util.quoteNameSQLObject(dbuserName));
								} else {
									dbUserOperationQuery.append("CREATE USER ");
									dbUserOperationQuery.append(Util.quoteNameSQLObject(dbuserName));
									dbUserOperationQuery.append(" FOR LOGIN ");
									dbUserOperationQuery.append(Util.quoteNameSQLObject(serverLogin));
								}
							} else if (operationName.toString().equals("Add")) {
								//If roles flag set to true create user of all roles of same database and assign roles to user
								if (_databaseRolesFlag) {
									// With database roles pending, the user is created only if
									// some pending roles name this database; string-valued ones
									// are taken out of _databaseRoleList.
									databaseRoleMap = getAllDBRolesForSingleDBUser(database_name);
									if (!Util.isEmpty(databaseRoleMap)) {
										dbUserOperationQuery.append("CREATE USER ");
										dbUserOperationQuery.append(Util.quoteNameSQLObject(dbuserName));
										dbUserOperationQuery.append(" FOR LOGIN ");
										dbUserOperationQuery.append(Util.quoteNameSQLObject(serverLogin));
									} else {
										error.append("Invalid Database user account ");
										error.append(tempName);
										error.append(" for provided Database Roles,");
									}
								} else {
									dbUserOperationQuery.append("CREATE USER ");
									dbUserOperationQuery.append(Util.quoteNameSQLObject(dbuserName));
									dbUserOperationQuery.append(" FOR LOGIN ");
									dbUserOperationQuery.append(Util.quoteNameSQLObject(serverLogin));
								}
							} else if (operationName.toString().equals("Remove")) {
								dbUserOperationQuery.append("DROP USER ");
								dbUserOperationQuery.append(Util.quoteNameSQLObject(dbuserName));
							}
							if (_log.isDebugEnabled())
								_log.debug("Query to perform DB user operation is : " + dbUserOperationQuery);
							// An empty query, left by a failed roles check, runs nothing.
							if (!Util.isEmpty(dbUserOperationQuery.toString())) {
								dbUserOperationStatement = getStatement(connection, dbUserOperationQuery.toString());
								executeStatement(dbUserOperationStatement, false);
								// Recorded so getAccountRequest can mark this database user
								// committed.
								if (operationName.toString().equalsIgnoreCase("Add"))
									_returnedPlanList.add(tempName);
								// Assigns the roles found for this database, with the database
								// name as entityType so role@database entries act directly.
								if (!Util.isEmpty(databaseRoleMap))
									parseRoleList(connection, dbuserName, databaseRoleMap, database_name); // Assign roles to DB User
							}
						} catch (ConnectorException exception) {
							if (_log.isDebugEnabled())
								_log.debug("Exception occured.", exception);
							// An "already exists" error is accepted only while database roles are
							// pending and a statement was built; the user is then recorded and
							// given its roles as if it had been created.
							if (!exception.toString().contains("already exists in the current database") || !_databaseRolesFlag
									|| Util.isEmpty(dbUserOperationQuery.toString())) {
								error.append(exception.toString());
								error.append(",");
							} else {
								if (operationName.toString().equalsIgnoreCase("Add"))
									_returnedPlanList.add(tempName);
								if (!Util.isEmpty(databaseRoleMap))
									parseRoleList(connection, dbuserName, databaseRoleMap, database_name);
							}
						}
					} else {
						error.append(
								" Either database name is not provided in include database list or database name is invalid ,");
					}
				}
			} catch (Exception e) {
				if (_log.isDebugEnabled())
					_log.debug("Exception occured.", e);
				// Anything else ends the loop, naming the user that was being processed.
				error.append(" Adding ");
				error.append(tempName);
				error.append(" with invalid database ");
			} finally {
				JDBCUtil.closeStatement(dbUserOperationStatement);
				JDBCUtil.closeStatement(checkDBUserStatement);
				JDBCUtil.closeResult(checkDBUserResult);
				// The trailing comma is removed before the message is stored.
				if (!Util.isNothing(error.toString())) {
					String errorMessage = error.substring(0, error.length() - 1);
					ProvisioningResult pr = new ProvisioningResult();
					pr.setStatus("failed");
					pr.addError(errorMessage);
					attributeRequest.setResult(pr);
				}
			}
		}
	}

	/**
	 * @param database_name
	 * @return map of attribute requests to the roles of the given database.
	 * @throws ConnectorException
	 * This method returns the roles of the same database, which is provided in roles
	 */
	private HashMap<AttributeRequest, Object> getAllDBRolesForSingleDBUser(String database_name)
			throws ConnectorException {
		  // Picks the pending database roles that name database_name. Example: with {r1:
		  // "db_owner@SALES", r2: ["x@SALES", "y@HR"]} and SALES, the result is {r1:
		  // "db_owner@SALES", r2: ["x@SALES"]}, and r1 is removed from _databaseRoleList.
		  if(_log.isDebugEnabled())
		  _log.debug("Enter in getAllDBRolesForSingleDBUser ");
		 
		HashMap databaseRoleMap = new HashMap<AttributeRequest, Object>();
		HashMap tempDBRoleList = new HashMap<AttributeRequest, Object>();
		int delimiterIndex;
		String roleType = null;
		// A copy is iterated so _databaseRoleList can change inside the loop.
		tempDBRoleList.putAll(_databaseRoleList);
		Iterator databaseRoles = tempDBRoleList.entrySet().iterator();
		while (databaseRoles.hasNext()) {
			Map.Entry dbRole = (Map.Entry) databaseRoles.next();
			Object roleName = dbRole.getValue();
			if (roleName instanceof String) {
				String tempRoleName = roleName.toString();
				if (tempRoleName.contains("@")) {
					delimiterIndex = tempRoleName.indexOf("@");
					roleType = tempRoleName.substring(delimiterIndex + 1, tempRoleName.length());
				}
				// Database names compare ignoring case.
				if (roleType.equalsIgnoreCase(database_name)) {
					databaseRoleMap.put((AttributeRequest) dbRole.getKey(), roleName);
					_databaseRoleList.remove(dbRole.getKey());
					if(_log.isDebugEnabled())
					_log.debug("Removed Role from DB Role list  " + databaseRoleMap);
				}
			}

			// For a list value, only the elements of this database are stored under its request,
			// and only when there are some. It is not removed from _databaseRoleList.
			if (roleName instanceof List) {
				List roleNameList = (List) roleName;
				List matchedRoles = new ArrayList();
				Iterator iterator = roleNameList.iterator();
				while (iterator.hasNext()) {
					String tempRoleName = (String) iterator.next();
					if (tempRoleName.contains("@")) {
						delimiterIndex = tempRoleName.indexOf("@");
						roleType = tempRoleName.substring(delimiterIndex + 1, tempRoleName.length());
					}
					if (roleType.equalsIgnoreCase(database_name))
						matchedRoles.add(tempRoleName);
				}
				if (!matchedRoles.isEmpty())
					databaseRoleMap.put((AttributeRequest) dbRole.getKey(), matchedRoles);
			}

		}
		return databaseRoleMap;
	}

    /*
     * This method create the database user for the server account and assign the corresponding database roles to the corresponding
     * database user.
     * 
     * @param connection - connection to the database.
     * 
     * @param serverLogin - account mame to create the database user.
     * 
     * @throws ConnectorException
     */
    private void createDBUsersToAssignDatabaseRoles(Connection connection, String serverLogin) throws ConnectorException {
      // Creates the login's user in each database a pending role names, through dbUserOperation
      // with Add, which also grants that database's roles when the roles flag is set. A database
      // met a second time is toggled out of databaseNames and not created again; for list values
      // that role is kept in pendingRolesList and granted through parseRoleList. Example:
      // ["a@SALES", "b@SALES"] for bob creates bob@SALES for the first and sends b@SALES to
      // parseRoleList with entity "bob@SALES" and SALES as entityType.
      if (_log.isDebugEnabled()) {
	_log.debug("Enter in createDBUsersToAssignDatabaseRoles ");
      }
      HashMap<AttributeRequest,Object> tempDBRoleList = new HashMap<AttributeRequest,Object>();
      HashMap<AttributeRequest,Object> pendingRolesList = new HashMap<AttributeRequest,Object>();
      String roleType = null;
      // Iterates a copy, since dbUserOperation removes entries from _databaseRoleList.
      tempDBRoleList.putAll(_databaseRoleList);
      if (_log.isDebugEnabled()) {
	_log.debug(" DB Role list for which we need to create DB user accounts "+_databaseRoleList);
      }
      ArrayList<String> databaseNames = new ArrayList<String>();
      for (Iterator<Entry<AttributeRequest, Object>> roleIterator = tempDBRoleList.entrySet().iterator(); roleIterator.hasNext();) {
	Entry<AttributeRequest, Object> rolename = roleIterator.next();
	Object roleName = rolename.getValue();
	if (roleName instanceof String) {
	  List<String> createDBUserList = new ArrayList<String>();
	  String tempRoleName = roleName.toString();
	  if (tempRoleName.contains("@")) {
	    int delimiterIndex = tempRoleName.indexOf("@");
	    roleType = tempRoleName.substring(delimiterIndex + 1, tempRoleName.length());
	    if (databaseNames.contains(roleType)) {
	      // The database was seen before, so no database user is created for it again.
	      databaseNames.remove(roleType);
	      createDBUserList.clear();
	    }
	    else {
	      databaseNames.add(roleType);
	      createDBUserList.add(serverLogin + "@" + roleType);
	    }
	  }
	  // After the toggle, the database is in the list only on its first sighting.
	  if (databaseNames.contains(roleType)) {
	    if (_log.isDebugEnabled()) {
	      _log.debug("Create the database user for database " + roleType);
	    }
	    dbUserOperation(connection, createDBUserList, rolename.getKey(), serverLogin, Operation.Add);
	  }
	}
	if (roleName instanceof List<?>) {
	  List<String> createDBUserList = new ArrayList<String>();
	  List<String> roleNameList = (List<String>) roleName;
	  for (Iterator<String> i = roleNameList.iterator(); i.hasNext();) {
	    String tempRoleName = i.next();
	    if (tempRoleName.contains("@")) {
	      int delimiterIndex = tempRoleName.indexOf("@");
	      roleType = tempRoleName.substring(delimiterIndex + 1, tempRoleName.length());
	      if (databaseNames.contains(roleType)) {
		// The database was seen before, so the role is kept as pending instead of creating the database user again.
		pendingRolesList.put(rolename.getKey(), tempRoleName);
		databaseNames.remove(roleType);
		createDBUserList.clear();
	      }
	      else {
		databaseNames.add(roleType);
		createDBUserList.add(serverLogin + "@" + roleType);
	      }
	    }
	    if (databaseNames.contains(roleType)) {
	      if (_log.isDebugEnabled()) {
		_log.debug("Create the database user for database " + roleType);
	      }
	      dbUserOperation(connection, createDBUserList, rolename.getKey(), serverLogin, Operation.Add);
	    }
	    else {
	      // parseRoleList cuts the entity "login@db" back to the login name.
	      parseRoleList(connection, serverLogin + "@" + roleType, pendingRolesList, roleType);
	    }
	  }
	}
      }
    }

    /*
     * This method update the password of the server account.
     * 
     * @param connection - connection to the database.
     * 
     * @param object - provisioning plan of the account.
     * 
     * @param entityCreated - entity i.e account to whom we need to change the password.
     * 
     * @throws ConnectorException
     */
    public void updatePassword(Connection connection, AbstractRequest object, String entityCreated) throws ConnectorException {
      // Sets a login's password with ALTER LOGIN ... WITH PASSWORD when the identity names the
      // server; a database user is refused and any other suffix is invalid.
      PreparedStatement statement = null;
      String name = "";
      String database_name = null;
      String alterLoginPasswordQuery = "";
      String tempname = null;
      String password = "";
      try {
	if ((object.getType() != null && object.getType().equals("account")) || object.isAccountRequest()) {
	  List<?> attrRequests = object.getAttributeRequests();
	  String data = object.getNativeIdentity();
	  if (data != null) {
	    if (!(data.contains("@"))) {
	      throw new ConnectorException("nativeIdentity needs to be in form of login@server ");
	    }
	    tempname = data;
	    int delimiterIndex = data.indexOf("@");
	    // "bob@SRV01" gives database_name SRV01 and name bob.
	    database_name = data.substring(delimiterIndex + 1, data.length());
	    name = data.substring(0, delimiterIndex);
	  }
	  if (database_name != null && serverName.equalsIgnoreCase(database_name)) {
	    for (Iterator<?> iterator = attrRequests.iterator(); iterator.hasNext();) {
	      AttributeRequest attrRequest = (AttributeRequest) iterator.next();
	      Object val = attrRequest.getValue();
	      if (val != null)
		if (attrRequest.getName().equalsIgnoreCase("password")) {
		  if (val instanceof String) {
		    password = (String) val;
		  }
		}
	    }
	    if (password != null && name != null) {
	      try {
		StringBuilder sqlBuilder = new StringBuilder();
		sqlBuilder.append("ALTER LOGIN ");
		sqlBuilder.append(Util.quoteNameSQLObject(name));
		sqlBuilder.append(" WITH PASSWORD ='");
		sqlBuilder.append(Util.quoteSQLPassword(password));
		sqlBuilder.append("'");
		alterLoginPasswordQuery = sqlBuilder.toString();
		if (password != null) {
		  // The password is masked before setMaskedSQL and the debug log.
		  String maskedPasswordString = alterLoginPasswordQuery.toString().replace(Util.quoteSQLPassword(password), "********");
		  setMaskedSQL(maskedPasswordString);
		  if (_log.isDebugEnabled()) {
		    _log.debug("Update Password query is: " + maskedPasswordString);
		  }
		}
		statement = getStatement(connection, alterLoginPasswordQuery);
		executeStatement(statement, false);
	      }
	      catch (ConnectorException e) {
		if (_log.isDebugEnabled()) {
		  _log.debug("Exception occured.", e);
		}
		throw new ConnectorException("Exception occured." + e);
	      }
	    }
	  }
	  else if (database_name != null && _dbNameList.contains(database_name) && tempname != null) {
	    throw new ConnectorException("Set password operation not suppoted for Database user " + tempname + " ");
	  }
	  else {
	    throw new ConnectorException("Not valid account provided,provided is " + tempname + " ");
	  }
	}
      }
      catch (Exception e) {
	if (_log.isDebugEnabled()) {
	  _log.debug("Exception occured.", e);
	}
	// Every failure, including the refusals above, is wrapped again.
	throw new ConnectorException("Exception occured." + e);
      }
    }

    /*
     * This method modify the User i.e update it with the attributes privides in provisioning plan.
     * 
     * @param connection - connection to the database.
     * 
     * @param object - provisioning plan of the user.
     * 
     * @throws ConnectorException
     */
    public void modify(Connection connection, AbstractRequest object) throws ConnectorException {
      // Gathers role, name, password, value and DBUser attribute requests and revokes any
      // permission requests; then applies a password through updatePassword or, only when there is
      // none, the role changes through parseRoleList, and finally the DBUser changes through
      // createDBUser.
      if (_log.isDebugEnabled()) {
        _log.debug("Enter in modify");
      }
      //reset the database roles flag, as create does
      _databaseRolesFlag=false;
      boolean addDBUserFlag = false;
      PreparedStatement statement = null;
	HashMap<AttributeRequest,Object> roleList = new HashMap<AttributeRequest,Object>();
      String rolename = null;
      String name = null;
      String container = null;
      String value = null;
      String password = null;
      Boolean isAccount = true;
      if (object.isGroupRequest()) {
	isAccount = false;
      }
      try {
	if (object.getNativeIdentity() != null) {
	  String tempEntity;
	  String entity = object.getNativeIdentity();
	  if (!(entity.contains("@"))) {
	    throw new ConnectorException("nativeIdentity needs to be in form of login@server or user@database");
	  }
	  tempEntity = entity;
	  int delimiterIndex = entity.indexOf("@");
	  // "bob@SRV01" gives container SRV01 and entity bob.
	  container = entity.substring(delimiterIndex + 1, entity.length());
	  entity = entity.substring(0, delimiterIndex);
	  if (object.getAttributeRequests() != null || object.getPermissionRequests() != null) {
	    List<?> attrRequests = object.getAttributeRequests();
	    List<?> permsRequests = object.getPermissionRequests();
	    if (attrRequests != null) {
	      for (Iterator<?> iterator = attrRequests.iterator(); iterator.hasNext();) {
		AttributeRequest attrRequest = (AttributeRequest) iterator.next();
		Object val = attrRequest.getValue();
		attrRequest.getOp();
		if (val != null) {
		  if (attrRequest.getName().equalsIgnoreCase("roles")) {
		    rolename = null;
		    if (val instanceof String) {
		      rolename = (String) val;
			// Keyed by attribute request so parseRoleList can set results per request.
			roleList.put(attrRequest, (String) val);
		      if (_log.isDebugEnabled()) {
			_log.debug("Role name - " + rolename);
		      }
		    }
		    else if (val instanceof List) {
			roleList.put(attrRequest, (List)val);
		      if (_log.isDebugEnabled()) {
			_log.debug("Role name - " + roleList);
		      }
		    }
		  }
		  if (attrRequest.getName().equalsIgnoreCase("name")) {
		    if (val instanceof String) {
		      name = (String) val;
		    }
		    if (_log.isDebugEnabled()) {
		      _log.debug("name - " + name);
		    }
		  }
		  if (attrRequest.getName().equalsIgnoreCase("password")) {
		    if (val instanceof String) {
		      password = (String) val;
		    }
		    if (_log.isDebugEnabled()) {
		      // Logs asterisks in place of the password.
		      _log.debug("password - " + password.replace(password,"*******"));
		    }
		  }
		  if (attrRequest.getName().equalsIgnoreCase("value")) {
		    if (val instanceof String) {
		      value = (String) val;
		    }
		    if (_log.isDebugEnabled()) {
		      _log.debug("value - " + value);
		    }
		  }
		  if (attrRequest.getName().equalsIgnoreCase("DBUser")) {
		    addDBUserFlag = true;
		  }
		}
	      }
	    }
	    if (permsRequests != null) {
	      for (Iterator<?> iterator = permsRequests.iterator(); iterator.hasNext();) {
		PermissionRequest permsRequest = (PermissionRequest) iterator.next();
		// Accounts and groups are revoked by different methods; both refuse Add.
		if (isAccount) {
		  modifyAccountPermission(container, connection, permsRequest, entity, object);
		}
		else {
		  modifyGroupPermissions(object, connection, permsRequest, entity, container);
		}
	      }
	    }
	  }
	  // With a password present, role requests in the same request are not applied in this step.
	  if (password != null) {
	    updatePassword(connection, object, tempEntity);
	  }
	    else if (!roleList.isEmpty()){
	    // The container is the entityType: for a login, role@server entries change server roles
	    // and role@database entries create the database user and grant the role.
	    parseRoleList(connection, entity, roleList, container);
	  }
	  if (addDBUserFlag) {
	    // createDBUser acts only when the container is the server name.
	    createDBUser(connection, object, entity, container);
	  }
	}
      }
      catch (Exception e) {
	if (_log.isDebugEnabled()) {
	  _log.debug("Exception occured.", e);
	}
	throw new ConnectorException(e);
      }
      finally {
	JDBCUtil.closeStatement(statement);
      }
    }

    /*
     * This method return list of all the Permissions.
     * 
     * @param connection - connection to the database
     * 
     * @return - list of the permissions.
     * 
     * @throws ConnectorException
     */
    private List<String> getPermissionList(Connection connection) throws ConnectorException {
      // Distinct permission names from both permission catalogs, upper-cased; the union drops
      // names found in both.
      List<String> permissionList = new ArrayList<String>();
      String permissionName;
      PreparedStatement stmtPerm = null;
      ResultSet rsPerm = null;
      try {
	stmtPerm = getStatement(connection, "select distinct(permission_name) from sys.database_permissions union select  distinct(permission_name) from sys.server_permissions");
	rsPerm = executeStatement(stmtPerm, true);
	while (rsPerm.next()) {
	  permissionName = rsPerm.getString("permission_name");
	  permissionList.add(permissionName.toUpperCase());
	}
      }
      catch (SQLException e) {
	throw new ConnectorException(e.getMessage(), e);
      }
      finally {
	JDBCUtil.closeStatement(stmtPerm);
	JDBCUtil.closeResult(rsPerm);
      }
      return permissionList;
    }

    /*
     * This method revokes a group permission given in a remove request; add requests are rejected.
     * 
     * @param objectReq - provisioning plan of the request to modify group.
     * 
     * @param con - connection to the database.
     * 
     * @param permElement - Group permissions request.
     * 
     * @param nativeIdentity - nativeIdentity of the account.
     * 
     * @param container - container provided if present.
     * 
     * @throws ConnectorException
     */
    public void modifyGroupPermissions(AbstractRequest objectReq, Connection con, PermissionRequest permElement, String nativeIdentity, String container) throws ConnectorException {
      // Revokes one permission from a database role. Add requests, the SERVER target, fixed
      // database roles and databases outside the privileged set are refused. The grant is looked
      // up by role name and permission name, its schema or object decides the ON clause, and the
      // revoke uses CASCADE.
      String targetName = permElement.getTarget();
      String right = permElement.getRights();
      Operation permOp = null;
      permOp = permElement.getOp();
      PreparedStatement stmt = null;
      ResultSet rs = null;
      boolean status = false;
      if (permOp.equals(Operation.Add)) {
	throw new InvalidRequestException(new Message("mssql_permission_assignment_error").getLocalizedMessage());
      }
      try {
	if (targetName.equalsIgnoreCase("SERVER")) {
	  if (_log.isDebugEnabled()) {
	    _log.debug("Cannot grant, deny or revoke permissions to or from special roles.");
	  }
	  throw new InvalidRequestException(new Message("mssql_server_permission_revoke_error").getLocalizedMessage());
	}
	// An empty container skips this check.
	if (Util.isNotNullOrEmpty(container) && !_priviledgedDBList.contains(container)) {
	  throw new InvalidRequestException(new Message("mssql_invalid_target_db_permission_error").getLocalizedMessage());
	}
	if (container != null) {
	  // USE so the lookups and the revoke run in the role's database.
	  useDatabase(container, con);
	}
	// sp_dbfixedrolepermission without arguments lists every fixed role, used to refuse changes to
	// them.
	String SQL = "EXEC sp_dbfixedrolepermission";
	stmt = getStatement(con, SQL);
	rs = executeStatement(stmt, false);
	if (rs != null) {
	  while (rs.next()) {
	    String role = rs.getString("DBFixedRole");
	    if (role.equalsIgnoreCase(nativeIdentity)) {
	      status = true;
	      break;
	    }
	  }
	}
	stmt.close();
	rs.close();
	if (status) {
	  if (_log.isDebugEnabled()) {
	    _log.debug("Cannot grant, deny or revoke permissions to or from special roles.");
	  }
	  throw new InvalidRequestException(new Message("mssql_server_permission_revoke_error").getLocalizedMessage());
	}
	// Rights look like "GRANT SELECT": the first word is a keyword and the rest the permission
	// name.
	StringTokenizer permissionToken = new StringTokenizer(right.trim(), " ");
	// The first token of the right is a keyword and is not part of the permission name
	String rightKeyword = permissionToken.nextToken();
	// The keyword is placed into the statement text, so only letters and underscores are accepted:
	// "GRANT" passes and "GRANT;" does not.
	if (!Pattern.matches("[A-Za-z_]+", rightKeyword)) {
	  throw new ConnectorException("Invalid permission right provided: " + right);
	}
	StringBuilder permission = new StringBuilder();
	while (permissionToken.hasMoreTokens()) {
	  permission.append(permissionToken.nextToken() + " ");
	}
	String tempRight = permission.toString().trim();
	StringBuilder sqlBuilder = new StringBuilder();
	// The first grant row found decides the scope of the revoke.
	sqlBuilder.append("select *,OBJECT_SCHEMA_NAME(major_id)as obj_schema_name,SCHEMA_NAME(major_id)AS schema_name from sys.database_permissions pe");
	sqlBuilder.append(" join sys.database_principals pr on pe.grantee_principal_id = pr.principal_id");
	sqlBuilder.append(" where pr.name= ?");
	sqlBuilder.append(" and pe.permission_name= ?");
	String Query = sqlBuilder.toString();
	stmt = getStatement(con, Query);
	stmt.setString(1, nativeIdentity);
	stmt.setString(2, tempRight);
	rs = executeStatement(stmt, false);
	if (rs.next()) {
	  String objectSchema = rs.getString("obj_schema_name");
	  String schemaName = rs.getString("schema_name");
	  right = rightKeyword + " " + tempRight;
	  String revokeQuery;
	  // A schema name gives "revoke GRANT SELECT on SCHEMA:: " plus the quoted schema; otherwise
	  // an object schema uses that schema and the target text before any "("; with neither, the
	  // revoke has no ON clause.
	  if (Util.isNotNullOrEmpty(schemaName)) {
	    revokeQuery = "revoke " + right + " on SCHEMA:: " + Util.quoteNameSQLObject(schemaName) + " from " + Util.quoteNameSQLObject(nativeIdentity) + " CASCADE ";
	  }
	  else if (Util.isNotNullOrEmpty(objectSchema)) {
	    String[] target = targetName.split(Pattern.quote("("));
	    revokeQuery = "revoke " + right + " on " + Util.quoteNameSQLObject(objectSchema) + "." + Util.quoteNameSQLObject(target[0].trim()) + " from " + Util.quoteNameSQLObject(nativeIdentity) + " CASCADE ";
	  }
	  else {
	    revokeQuery = "revoke " + right + " from " + Util.quoteNameSQLObject(nativeIdentity) + " CASCADE ";
	  }
	  if (_log.isDebugEnabled()) {
	    _log.debug("Revoke group permission query : " + revokeQuery);
	  }
	  stmt = getStatement(con, revokeQuery);
	  executeStatement(stmt, false);
	}
	else {
	  // No matching grant means nothing was granted to this role that could be revoked.
	  throw new ConnectorException("Some or all of the specified privileges were not revoked because, they were not granted, or they were granted by some other user.");
	}
      }
      catch (SQLException se) {
	throw new ConnectorException(se.getMessage());
      }
      catch (Exception e) {
	throw new ConnectorException(e.getMessage());
      }
      finally {
	JDBCUtil.closeStatement(stmt);
	JDBCUtil.closeResult(rs);
      }
    }

	/**
	 * 
	 * @param container
	 *            Value by this argument is DB name
	 * @param connection
	 *            To create the current session with db
	 * @param permsRequest
	 *            The instance of the PermissionRequest to be worked with
	 * @param entity
	 *            Account UserName provided from provisioning plan
	 * @param request
	 *            The request whose native identity owns the permission
	 */
	void modifyAccountPermission(String container, Connection connection,
			PermissionRequest permsRequest, String entity,
			AbstractRequest request) throws ConnectorException {
		// Revokes one permission from a login or database user. The request must match one of the
		// account's direct permissions as getObject builds them, its rights need a keyword and a
		// permission, and Add is refused.
		String queryUseDB = null;
		String queryRevokePermission = null;
		PreparedStatement stmtUseDB = null;
		PreparedStatement stmtRevokePermission = null;
		String target = null;
		String rights = null;
		
		if (permsRequest.getOp().equals(Operation.Add)) {
			throw new InvalidRequestException(new Message(
					"mssql_permission_assignment_error").getLocalizedMessage());
		}
		target = permsRequest.getTarget();
		rights = permsRequest.getRights();
		try {
			
			// Compared with target and rights exactly as getDirectPermissions produced them,
			// ignoring case.
			if (!isValidRights(target, rights, request.getNativeIdentity())) {
				throw new InvalidRequestException(
						new Message(
								"mssql_invalid_permission_request_error")
								.getLocalizedMessage());
			}

			if (!rights.contains(" ")) {
				throw new InvalidRequestException(
						new Message("mssql_invalid_rights_permission_error")
								.getLocalizedMessage());
			}

			// Drops the first word and keeps the leading space: "GRANT SELECT" becomes " SELECT".
			rights = rights.substring(rights.indexOf(" "), rights.length());

			// Server-level permissions are revoked in master, others in the container database.
			if (container == null || serverName.equals(container)) {
				queryUseDB = "USE [master]";
				stmtUseDB = getStatement(connection, queryUseDB);
				executeStatement(stmtUseDB, false);
				
			} else {
				useDatabase(container, connection);
			}

			if (target.contains("(")) {
				// The type suffix is cut: "[dbo].[T1] (USER_TABLE)" becomes "[dbo].[T1] ".
				target = target.substring(0, target.indexOf("("));
			}

			if (target.contains(".")) {
				// A bracketed schema-and-object name is used as the ON target as it is.
				if (target.indexOf("[") == 0) {
					queryRevokePermission = "REVOKE " + rights + " ON "
							+ target + " FROM " + Util.quoteNameSQLObject(entity) + " CASCADE";

				} else {
					// Other dotted targets are class.[name] labels from getPerms and become
					// class::name: "LOGIN.[bob]" gives "LOGIN::[bob]"; parts after the second are
					// rejoined into the name with dots.
					String[] targetArr = target.split(Pattern.quote("."));
					if (targetArr != null) {
						String targetName = targetArr[1];
						for (int i = 2; i < targetArr.length; i++) {
							targetName += "." + targetArr[i];
						}

						target = targetArr[0] + "::" + targetName;
						queryRevokePermission = "REVOKE " + rights + " ON "
								+ target + " FROM " + Util.quoteNameSQLObject(entity) + " CASCADE";
					}
				}
			} else {
				
					// A target without a dot, such as DATABASE or SERVER, needs no ON clause.
					queryRevokePermission = "REVOKE " + rights + " FROM "
							+ Util.quoteNameSQLObject(entity) + " CASCADE";
				
			}

			if (_log.isDebugEnabled()) {
				_log.debug("Revoke query for Account permission == > "
						+ queryRevokePermission);
			}
			stmtRevokePermission = getStatement(connection,
					queryRevokePermission);

			executeStatement(stmtRevokePermission, false);
		} catch (Exception e) {
			if (_log.isDebugEnabled()) {
				_log.debug("Exception occured.", e);
			}

			throw new ConnectorException(e);
		} finally {
			JDBCUtil.closeStatement(stmtUseDB);
			JDBCUtil.closeStatement(stmtRevokePermission);
		}

	}
	
	/**
	 * @param connection
	 *            the connection to use
	 * @param object
	 * @throws ConnectorException
	 */
	public void delete(Connection connection, AbstractRequest object)
			throws ConnectorException {
		// Groups: a server role is refused after a lookup, and a database or application role is
		// dropped from its database. Accounts: a login is dropped as DeleteLoginBYdefault allows,
		// and a database user in a privileged database is dropped with DROP USER. Any other suffix
		// does nothing.
		if (_log.isDebugEnabled()){
		_log.debug("Enter in delete");
		}
		PreparedStatement stmtUseDB = null;
		PreparedStatement stmtDropUser = null;
		PreparedStatement stmtSereverRole = null;
		PreparedStatement stmtDBRole = null;
		PreparedStatement stmtDropRole = null;
		PreparedStatement stmtLoginUser = null;
		String queryDBRole = null;
		String queryDropRole = null;
		String queryLoginUser = null;
		String user = null;
		String resource = null;
		String queryDropUser = null;
		String queryServerRole = null;
		ResultSet result = null;
		ResultSet result1 = null;
		try {
			List<AttributeRequest> attributeRequests = object
			.getAttributeRequests();
			List<String> DBUserList = new ArrayList<String>();

			user = object.getNativeIdentity();
						if (!user.contains("@")){
							throw new ConnectorException ("nativeIdentity needs to be in form of login@server or user@database");
						}

						int i = 0;
						// "bob@SRV01" gives resource SRV01 and user bob.
						i = user.indexOf("@");
						String tempuser = user;
						resource = user.substring(i + 1, user.length());		
						user = user.substring(0, i);
			if (object.getType() != null
					&& object.getType()
							.equals("group")
					|| object.isGroupRequest()) {
				// it is a group request, group or entitlement
				if (resource != null && serverName.equalsIgnoreCase(resource)) {

										
										queryServerRole = "SELECT * FROM sys.server_principals where type='R' and name= ? ";
										stmtSereverRole = getStatement(connection,queryServerRole);
										stmtSereverRole.setString(1, user);
										// The lookup runs, but the server role is refused either
										// way.
										executeStatement(stmtSereverRole, false);
										
										throw new ConnectorException ("Server role "+tempuser+" can not be deleted");
				}

										else if (resource != null
										&& _dbNameList.contains(resource)) {
										
										// USE so sys.sysusers is read from that database.
										useDatabase(resource, connection);
										
										queryDBRole = "select name,isapprole,issqlrole from sys.sysusers where name= ? ";
										stmtDBRole = getStatement(connection,queryDBRole);
										stmtDBRole.setString(1, user);

										result1 = executeStatement(stmtDBRole, true);
										while (result1.next()) {

											@SuppressWarnings("unused")
											String name = result1.getString("name");
											String isapprole = result1.getString("isapprole");
											String issqlrole = result1.getString("issqlrole");									
											
											// isapprole "1" drops an application role, issqlrole
											// "1" a database role.
											if (isapprole.equals("1")){
												StringBuilder deleteGroupQuery = new StringBuilder();
												deleteGroupQuery.append("DROP APPLICATION ROLE ");							
												deleteGroupQuery.append(Util.quoteNameSQLObject(user));
												queryDropRole = deleteGroupQuery.toString();
												
											}
											else if (issqlrole.equals("1")){
												StringBuilder deleteGroupQuery = new StringBuilder();
												deleteGroupQuery.append("DROP ROLE ");							
												deleteGroupQuery.append(Util.quoteNameSQLObject(user));
												queryDropRole = deleteGroupQuery.toString();
											}
											if (queryDropRole != null) {
	
												if (_log.isDebugEnabled()) {
													_log.debug("Delete Entitlement Query is: "
															+ queryDropRole);
												}
									
												stmtDropRole = getStatement(
														connection, queryDropRole);
									
												executeStatement(stmtDropRole, false);
											}
									}
								}
								
						}
						
							else if (object.getType() != null
										&& object.getType().equals(
												"account")
										|| object.isAccountRequest()) {
										
										if (resource != null
										&& serverName.equalsIgnoreCase(resource)) {
											// The setting must be present; a missing one is an
											// error.
											if (user != null && (getStringAttribute("DeleteLoginBYdefault")!=null)) {

												if (getStringAttribute("DeleteLoginBYdefault").equalsIgnoreCase("N")) {

													// With "N", the AUser column of the first
													// sp_helplogins result set is checked before
													// dropping.
													queryLoginUser = "exec sp_helplogins ?";
													stmtLoginUser = getStatement(
															connection, queryLoginUser);
													stmtLoginUser.setString(1, user);
													boolean done = stmtLoginUser.execute();
													if (done) {
														result = stmtLoginUser.getResultSet();
													}
						
													if (result.next()) {
														String DBUser = result.getString("AUser");
														DBUser = DBUser.trim();												
														// An AUser of "yes" blocks the drop and "NO" allows
														// it; any other value drops nothing.
														if (DBUser.equals("yes")) {
															throw new ConnectorException ("Account "+tempuser+" having one or more database user associated with it."
																		+ "So this account can not be deleted.");
														}
														else if (DBUser.equals("NO")) {
															StringBuilder deleteAccountQuery = new StringBuilder();
															deleteAccountQuery.append("DROP LOGIN ");
															deleteAccountQuery.append(Util.quoteNameSQLObject(user));
															queryDropUser = deleteAccountQuery.toString();
														}
						
														if (queryDropUser != null) {
						
															if (_log.isDebugEnabled()) {
																_log.debug("Delete Account Query is: "
																		+ queryDropUser);
															}											
															
															stmtDropUser = getStatement(
																	connection, queryDropUser);
															executeStatement(stmtDropUser, false);
														}
													}
						
													else{
													throw new ConnectorException("Cannot drop the login ' "+user+" ', because it does not exist or you do not have permission.");
													}
						
												} 
											
												
												else if (getStringAttribute("DeleteLoginBYdefault").equalsIgnoreCase("Y")) {
													// With "Y" the login is dropped without checking for
													// database users.
													StringBuilder deleteAccountQuery = new StringBuilder();
													deleteAccountQuery.append("DROP LOGIN ");
													deleteAccountQuery.append(Util.quoteNameSQLObject(user));
													queryDropUser = deleteAccountQuery.toString();
						
													if (queryDropUser != null) {
						
														if (_log.isDebugEnabled()) {
															_log.debug("Delete Account Query is: "
																	+ queryDropUser);
														}
													
														stmtDropUser = getStatement(
																connection, queryDropUser);
														executeStatement(stmtDropUser, false);
													}
												}								
											}
											
											else {
												throw new ConnectorException("DeleteLoginBYdefault parameter is not set");
											}
										} 
											
										else if (resource != null
												&& _priviledgedDBList.contains(resource)) {
											// Failures here carry the full name@database in the
											// message.
											try {
												useDatabase(resource, connection);											
						
												StringBuilder deleteAccountQuery = new StringBuilder();
												deleteAccountQuery.append("DROP USER ");
												deleteAccountQuery.append(Util.quoteNameSQLObject(user));											
												queryDropUser = deleteAccountQuery.toString();												
												
												if (_log.isDebugEnabled()) {
													_log.debug("Delete user Query : "
															+ queryDropUser);
												}
						
												stmtDropUser = getStatement(connection,
														queryDropUser);																	
												executeStatement(stmtDropUser, false);
											} catch (ConnectorException e1) {
												if (_log.isDebugEnabled()) {
													_log.debug("Exception occured. ", e1);
												}
												throw new ConnectorException("Exception occured for account: "+tempuser+" "+e1+" ");
											}
											
											}				
										}
		} catch (Exception e) {
			if (_log.isDebugEnabled()) {
				_log.debug("Exception occured.", e);
			}
			throw new ConnectorException(e);
		} finally {
			JDBCUtil.closeResult(result);
			JDBCUtil.closeStatement(stmtUseDB);
			JDBCUtil.closeStatement(stmtDropUser);
			JDBCUtil.closeStatement(stmtDBRole);
			JDBCUtil.closeStatement(stmtDropRole);
			JDBCUtil.closeStatement(stmtSereverRole);
			JDBCUtil.closeStatement(stmtLoginUser);
		}

	}

	/**
	 * Reads the account again through getObject, which opens and closes its own connection, and
	 * accepts the request only if one direct permission matches both target and rights ignoring
	 * case.
	 */
	private boolean isValidRights(String target, String right,
			String nativeIdentity) throws ConnectorException {
		ResourceObject object = getObject("account", nativeIdentity, null);
		if (object.getAttribute("directPermissions") != null) {
			List<Permission> permissions = (List<Permission>) object.getAttribute("directPermissions");
			for (Permission permission : permissions) {
				if (permission.getTarget().equalsIgnoreCase(target)
						&& permission.getRights().equalsIgnoreCase(right)) {
					return true;
				}
			}
		}
		return false;
	}

	public void getServer(Connection connection) throws ConnectorException {

				
		String server = null;
		String queryServerName = null;
		PreparedStatement stmtServerName = null;
		ResultSet result = null;

		try {
			
			queryServerName = "select @@SERVERNAME as server";
			stmtServerName = getStatement(connection, queryServerName);
			boolean success = stmtServerName.execute();
			if (success) {				
				result = executeStatement(stmtServerName, true);
				while (result.next()) {									
					
					server = result.getString("server");
					if (server==null){
						throw new ConnectorException(
								" Server name property not set properly . Please configure the property on server. ");
					}
					
					if (_log.isDebugEnabled()) {
						_log.debug(" @@Servername returned ==> "
								+ server);
					}
					serverName = server;
					}
			}

			

		} catch (Exception e) {
			if (_log.isDebugEnabled()) {
				_log.debug("Exception occured.", e);
			}
			throw new ConnectorException(e);
		} finally {
			
			JDBCUtil.closeStatement(stmtServerName);
			JDBCUtil.closeResult(result);
		}
		// serverName is set again after the query to the value just read.
		serverName = server;
		
	}
	/**
	 * Takes the DBUser attribute requests out of the given request and adds
	 * to the plan one account create request, with its result, per database user.
	 * @param plan
	 * @param actSingleReq
	 */
	private void getAccountRequest(ProvisioningPlan plan,
			AbstractRequest actSingleReq) {

		// Each DBUser attribute request is removed through the list iterator, its values gathered,
		// and the errors of a failed result kept, the last such list winning. Each name@database
		// then becomes its own Create account request with a DBUser Add attribute: committed with
		// the re-read object if dbUserOperation recorded it in _returnedPlanList, otherwise failed
		// with those errors as warnings. Example: DBUser ["bob@SALES"] on a created bob@SRV01 adds
		// a request for bob@SALES.
		List<String> listAttributeReqName= new ArrayList<String>();				
		
		List<AttributeRequest> attributeRequests = actSingleReq.getAttributeRequests();					
		
		AttributeRequest provElements = new AttributeRequest();
		List<Message> message=null;		
								
			if (!Util.isEmpty(attributeRequests)) {
				ListIterator<AttributeRequest> itrProvList = attributeRequests.listIterator();
				while (itrProvList.hasNext()) {
					provElements = itrProvList.next();
					String objAttrName = provElements.getName();
					if (objAttrName.equals("DBUser")) {
						ProvisioningResult result = provElements.getResult();
						if (result!=null && result.getStatus().equals(ProvisioningResult.STATUS_FAILED)){
							message = result.getErrors();
						}
						Object dbUser = provElements.getValue();
						
						if (dbUser instanceof List<?>) {
							listAttributeReqName.addAll((List<String>) dbUser);
						} else {
							listAttributeReqName.add((String) dbUser);
						}
					// Removes the request through the iterator from the list getAttributeRequests
					// returned.
					itrProvList.remove();					
				}
			}
		}

		for (String nativeIdentity: listAttributeReqName){								
		AccountRequest accountRequest = new AccountRequest();
		ProvisioningResult accountResult=new ProvisioningResult();
		int i= nativeIdentity.indexOf("@");
		String accountname = nativeIdentity.substring(i+1).trim();
		String userName = nativeIdentity.substring(0,i).trim();
				accountRequest
					.setNativeIdentity(nativeIdentity);
			accountRequest.setApplication(getApplication().getName());
			accountRequest.setOp(ProvisioningPlan.ObjectOperation.Create);
			AttributeRequest upAttr = new AttributeRequest();
			upAttr.setName("DBUser");
			upAttr.setValue(nativeIdentity);
			upAttr.setOperation(Operation.Add);
			accountRequest.add(upAttr);

							if (!Util.isEmpty(_returnedPlanList)) {
								if (_returnedPlanList.contains(nativeIdentity)) {
									accountResult.setStatus(ProvisioningResult.STATUS_COMMITTED);
				try {
					accountResult
						.setObject(getObject("account",	accountRequest.getNativeIdentity(), null));
				} catch (Exception e) {
					// A failed re-read is only logged; the request stays committed.
					if (_log.isDebugEnabled()) {
						_log.debug("Exception Occured while getting object for Identity  "
										+ accountRequest.getNativeIdentity() + e);
					}
				}
							} else {							
								if (message != null) {
									accountResult.addWarning(message);				
								}
									accountResult.setStatus(ProvisioningResult.STATUS_FAILED);
							}
						} else {							
						if (message != null) {
							accountResult.addWarning(message);							
							}
							accountResult.setStatus(ProvisioningResult.STATUS_FAILED);
					}
							accountRequest.setResult(accountResult);
							// Added to the plan with its result already set.
							plan.add(accountRequest);
					}			
	}

	/**
	 * Iterator protocol: hasNext does the work and stores the object in _next, and next() hands it
	 * out. Accounts: queued database users first, then the next login row, new pages after the
	 * last name read, and finally users without a login from each privileged database. Groups:
	 * server roles from the first result set, then the roles of each database popped from
	 * _dbListStack.
	 */
	protected class MssqlObjectIterator extends JDBCObjectIterator {
		// Options specified with the JDBC Query
		Map<String, Object> _ops;
		/**
		 * Current cursor, replaced for each new page or database.
		 */
		protected ResultSet _result;
		// Schema of the Object being returned
		protected Schema _schema;
		/**
		 * The connection from iterateObjects, closed by close().
		 */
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
			// The superclass also receives the statement, result set and connection.
			super(schema, statement, result, con);
			_ops = options;
			_result = result;
			_statement = statement;
			_schema = schema;
			_connection = con;
			_filter = filter;
			_objectType = objectType;
		}

		/**
		 * Each call advances and overwrites _next, so next() must be called once after each true
		 * hasNext.
		 */
		public boolean hasNext() {
			LoggerUtil.unsetNativeIdentity();
			boolean status = false;
			if (_objectType.equals("account")) {
				status = processAccount();
			} else {
				status = processGroup();
			}
			// At the end, restricted databases turn the last hasNext into a RuntimeException
			// listing them.
			if (!status) {
				if (!Util.isEmpty(_restrictedDBList)) {
					try {
						// hasNext cannot throw checked exceptions, so the Exception is wrapped as
						// a RuntimeException.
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
			// Starts true so returning a queued user needs no further step.
			boolean status = true;
			if (!_fetchNonLoginUsers) {
				if (!_roList.isEmpty()) {
					// found in NonLogin users
					if (_log.isDebugEnabled())
						_log.debug(" ROLIST  FOUND for DBuser");
					// Queue head first, so a login's database users follow it.
					_next = _roList.remove(0);
				} else {
					if (_log.isDebugEnabled())
						_log.debug(" Going for Sql login data ");
					try {
						if (_result.next()) {
							// Builds the login, which also queues its database users in _roList.
							populateLastObjectName();
							status = true;
						} else {
							// Page exhausted: fetch the next page, or switch to users without a
							// login.
							status = getNextChunkofUsers();

						}
					} catch (Exception e) {
						throw new RuntimeException(e);
					}
				}
			}
			// Also runs in the call that just set the flag, so the first user without a login is
			// returned at once.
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
			// Server roles come first, from iterateObjects' result set.
			boolean status = false;
			try {
				if (_result.next()) {
					populateLastObjectName();
					status = true;
				} else // move on to the next database
				{
					// The finished cursor is closed before the next database's query.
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
			// Closes the page, switches to master and reruns the login query after
			// finalObjectName; the row count is found by moving to the last row and back. Example:
			// with 1000 rows per page and "mike" as last name, the next page holds names after
			// "mike"; an empty page starts the pass for users without a login.
			boolean status = false;
			if (_log.isDebugEnabled())
				_log.debug("FETCFH NEXT LOGIN USER ");
			try {
				closeOpenCursors();
				// Database users were read in other databases, so master is made current again
				// before the login query.
				useDatabase("master", _connection);
				IterateSQLData();
				// last(), getRow() and beforeFirst() need a scrollable result set.
				_result.last();
				int noOfRows = _result.getRow();
				_result.beforeFirst();
				if (noOfRows == 0) // no more rows to fetch
				{
					status = false;
					closeOpenCursors();
					_fetchNonLoginUsers = true;
					// The queue is emptied before getNonLoginUsers fills it.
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
			// Runs getDBRoleQuery for one database, binding its name and id, and leaves the result
			// in _result for processGroup.
			String sqlRolesPerDB = null;
			try {
				sqlRolesPerDB = getDBRoleQuery(name);
				String id = hMapDBData.get(name);
				if (_log.isDebugEnabled())
					_log.debug("Get DatabaseRole is  " + name + " query is  "
							+ sqlRolesPerDB);
				// Uses the conn field, the same connection iterateObjects gave this iterator.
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
			// For each privileged database, reads principals without a login and queues one object
			// per row in _roList, each with its roles, permissions and direct permissions.
			String nativeIdentity = null;
			String db_fetch = null;
			String id = null;
			String database_name = null;
			ResourceObject llro = null;
			String query = null;
			Object create_date = null;
			Object modify_date = null;
			try {
				for (Iterator<String> DBListIterator = _priviledgedDBList
						.iterator(); DBListIterator.hasNext();) {
					db_fetch = DBListIterator.next();
					id = hMapDBData.get(db_fetch);
					/*
					 * Once database is set, below query is run, and all users
					 * for each database fetched.
					 */
					useDatabase(db_fetch, _connection);
					// The query uses unqualified catalog views, so the USE above decides which
					// database is read.
					StringBuilder sbr = new StringBuilder();
					sbr.append("SELECT dp.create_date, ?   AS database_id, ");
					sbr.append(
							"? AS database_name, dp.is_fixed_role, dp.modify_date, dp.name collate database_default AS ");
					sbr.append(
							"name, dp.principal_id ,@@servername AS server_name,dp.type ,dp.owning_principal_id , sp.sid ,sp.issqluser ,dp.type_desc ");
					sbr.append(
							"from sys.database_principals dp LEFT JOIN sys.sysusers sp ON sp.sid = dp.sid  ");
					// AND binds before OR: rows are SQL users whose sid is not a server principal,
					// or principals whose joined sys.sysusers sid is null.
					sbr.append(
							"where sp.issqluser='1' and sp.sid not in (select sp1.sid from  sys.server_principals sp1) ");
					sbr.append("or sp.sid is null ");
					query = sbr.toString();
					_statement = getStatement(_connection, query);
					// Binding order: database_id, then database_name.
					_statement.setString(1, id);
					_statement.setString(2, db_fetch);
					_result = executeStatement(_statement, true);
					// query for each database
					while (_result.next()) {
						if (_result.getObject("create_date") != null) {
							// Dates are coerced as string attributes through
							// CollectorServices.coerceValue.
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
						// bob in SALES gives "bob@SALES", used alike as identity, display name,
						// native_identity and IIQMultiplexIdentity.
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

						// is_fixed_role "1" becomes Boolean true, anything else false.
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
						// getPerms and getRoles above use the conn field; direct permissions are
						// derived last, from the roles and permission strings they stored.
						getDirectPermissions(llro); // get perms directly
						_roList.add(llro);
					} // end of resultset
					// The cursor is closed per database.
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
			// Reruns getSQLLoginData's query for the next page; only the account query is bound
			// with finalObjectName here.
			String sqlZquery = null;
			try {
				sqlZquery = getSQLLoginData();
				if (_log.isDebugEnabled())
					_log.debug("Sql query is " + sqlZquery.toString());
				_statement = getStatement(_connection, sqlZquery);
				if (_isObjectTypeAccount) {
					_statement.setString(1, finalObjectName);
				}
				// Same page cap as the first page.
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
			// finalObjectName becomes the current row's name, escaped only when it contains a
			// single quote, then the object is built from the row.
			try {
				finalObjectName = _result.getString("name");
				if (finalObjectName != null
						&& finalObjectName.indexOf("'") != -1) {
					finalObjectName = JDBCUtil.escapeSpecialCharacter(
							finalObjectName,
							JDBCUtil.ConnectorType.MSSQLServerConnector);
				}
				// buildObjectInternal may run USE on other databases and queue database users as
				// it builds a login.
				_next = buildObjectInternal(getSchema(), _result, _connection);
			} catch (Exception e) {
				if (_log.isErrorEnabled()) {
					_log.error("Exception occurred in  populateLastObjectName Method  "
							+ e);
				}
				// hasNext cannot throw checked exceptions, so failures become a RuntimeException
				// with the message.
				throw new RuntimeException(e.getMessage());
			}
		}

		public ResourceObject next() {
			// _next is not cleared, so repeated calls without hasNext return the same object.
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
			// Statement first, then result set; both fields are nulled so a second call does
			// nothing, and close failures are only logged.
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

		/**
		 * Closes the iterator.
		 */
		public void close() {

			// Closes the cursors, then the connection iterateObjects opened, which is also the
			// object held in the outer conn field.
			closeOpenCursors();

			try {
				if (_connection != null) {
					_connection.close();
					_connection = null;
				}
			} catch (SQLException e) {
				if (_log.isErrorEnabled()) {
					_log.error(new StringBuilder(
							"Failure closing JDBC connection: ").append(
							e.getMessage()).toString(), e);
				}
			}

			_connection = null;
			_statement = null;
			_result = null;
		}

		/**
		 * Runs the iterate query for the next page of results and records
		 * whether the page came back empty.
		 */
		public void IterateNextPage(Filter filter, Map<String, Object> options, String objectType)
				throws GeneralException {
			// Runs the superclass iterate SQL for the schema and filter and records in
			// _no_rows_now whether the page is empty. On the first empty page of an account schema
			// it flips _bAccountWithoutLoginFetched and clears _finalObjectName instead, so
			// getAttribute then names rows name@database_name.
			if (_log.isDebugEnabled()) {
				_log.debug("Enter in IterateNextPage");
			}
			PreparedStatement statement = null;
			String sql = null;
			boolean success = false;
			try {
				closeOpenCursors();
				sql = MSSQLServerConnectorV1.this.getIterateSQL(_schema, filter);
				statement = MSSQLServerConnectorV1.this.getStatement(_connection, sql);
				statement.setMaxRows(_pageSize);
				success = statement.execute();
				if (!success) {
					throw new ConnectorException("SQL query failed.");
				}
				_result = statement.getResultSet();
				int resultType = _result.getType();
				// A forward-only result is empty when isBeforeFirst is false.
				if (resultType == ResultSet.TYPE_FORWARD_ONLY) {
					_no_rows_now = !_result.isBeforeFirst();
				} else if (resultType == ResultSet.TYPE_SCROLL_INSENSITIVE) {
					// A scroll-insensitive result is counted by moving to the last row and back.
					_result.last();
					int count = _result.getRow();
					_result.beforeFirst();
					if (count <= 0) {
						_no_rows_now = true;
						// Once the login accounts are exhausted, make one more pass
						// for the accounts without a login.
						if (isAccount(_finalSchema) && !_bAccountWithoutLoginFetched) {
							_no_rows_now = false;
							_bAccountWithoutLoginFetched = true;
							_finalObjectName = "";
						}
					}
				}
			} catch (Exception e) {
				throw new GeneralException(e);
			}
		}
	}

	
}
