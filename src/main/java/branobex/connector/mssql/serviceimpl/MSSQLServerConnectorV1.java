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

public class MSSQLServerConnectorV1 extends JDBCConnector {
	public static final String TYPE = "Microsoft SQL Server";

	private static final String DELIMITER = "@";
	private String _finalObjectName = "";
	public Schema _finalSchema = null;
	public boolean _no_rows_now = false;
	
	// Whether accounts without a login have been fetched
	public boolean _bAccountWithoutLoginFetched = false;
	
	JDBCObjectIterator iterator = null;
	protected ResourceObject _next;
	protected ArrayList<String> _dblist;
	private HashSet<String> _dbNameList;
	
	
	private HashSet<String> _priviledgedDBList;
	private HashSet<String> _restrictedDBList;
	private HashSet<String> _invalidDBList;
	
	
	// Database role requests
	private HashMap<ProvisioningPlan.AttributeRequest, Object> _databaseRoleList;
  
	private HashMap<String, String> hMapDBData; 
	
    public static final String CHUNK_SIZE_TO_FETCH = "chunkToFetch";
	
	public static final String DELETE_LOGIN_USER = "DeleteLoginBYdefault";
	
	String ErrRole = "";
	
	private String serverName = null;
	
	private Connection conn = null;
	
	/**
	 * Default number of rows per page, 1000.
	 */
	public int _pageSize = 1000;
	
	private static final String DB_USER_NAME = "DBUser";
	public int connectionCount= 0;
	
	// Stack of databases the user has access to
	private Stack<String> _dbListStack;
	
	private boolean _isObjectTypeAccount;
	private boolean _fetchNonLoginUsers;
	
	// Whether a database role schema is present
	private boolean _databaseRolesFlag;
	
	private List<ResourceObject> _roList;

	private static final String IS_SERVER = "IS_SERVER";
	private static final String IS_DATABASE = "IS_DATABASE";
	private static final String UNKNOWN_USER = "UNKNOWN_USER";
	
	public String finalObjectName = null;
	
	public static final String GET_ALL_DB_QUERY = "select name, database_id, owner_sid from sys.databases";
	
	/**
	 * Takes one parameter, the grantee principal_id. Permission classes not listed in the CASE get
	 * '?' as object_name, so callers must allow that value.
	 */
	public static final String SERVER_PERMISSION_QUERY = " SELECT dp.name AS principal_name, dp.principal_id,  dp.type_desc AS principal_type_desc, grantor.name AS grantor, p.class_desc, p.major_id, (select  case  type_desc when 'SQL_LOGIN' then 'LOGIN' when 'SERVER_ROLE' then 'SERVER ROLE' else 'SERVER' end from sys.server_principals  where principal_id = p.major_id ) as securable , 'object_name' = CASE class_desc     WHEN  'DATABASE' THEN DB_NAME() WHEN  'SCHEMA' THEN SCHEMA_NAME(major_id)     WHEN  'OBJECT_OR_COLUMN' THEN OBJECT_NAME(major_id) WHEN  'DATABASE_PRINCIPAL' THEN USER_NAME(major_id)     WHEN  'ASSEMBLY' THEN (SELECT name collate database_default AS name FROM sys.assemblies WHERE assembly_id=major_id) WHEN  'TYPE' THEN TYPE_NAME(major_id)     WHEN  'XML_SCHEMA_COLLECTION' THEN (SELECT name collate database_default AS name FROM sys.xml_schema_collections WHERE xml_collection_id=major_id)     WHEN  'MESSAGE_TYPE' THEN (SELECT name collate database_default AS name FROM sys.service_message_types WHERE message_type_id=major_id) WHEN 'SERVICE_CONTRACT' THEN (SELECT name collate database_default AS name FROM sys.service_contracts WHERE service_contract_id=major_id)     WHEN 'SERVICE' THEN (SELECT name collate database_default AS name FROM sys.services WHERE service_id=major_id) WHEN 'REMOTE_SERVICE_BINDING' THEN  (SELECT name collate database_default AS name FROM sys.remote_service_bindings WHERE remote_service_binding_id=major_id) WHEN 'ROUTE' THEN (SELECT name collate database_default AS name FROM sys.routes WHERE route_id=major_id) WHEN 'FULLTEXT_CATALOG' THEN (SELECT name collate database_default AS name FROM sys.fulltext_catalogs WHERE fulltext_catalog_id=major_id) WHEN 'SYMMETRIC_KEY' THEN       (SELECT name collate database_default AS name FROM sys.symmetric_keys WHERE symmetric_key_id=major_id) WHEN 'CERTIFICATE' THEN       (SELECT name collate database_default AS name FROM sys.certificates WHERE certificate_id=major_id) WHEN 'ASYMMETRIC_KEY' THEN       (SELECT name collate database_default AS name FROM sys.asymmetric_keys WHERE asymmetric_key_id=major_id) WHEN 'SERVER' THEN (SELECT name collate database_default AS name FROM sys.servers WHERE server_id=major_id) WHEN 'SERVER_PRINCIPAL' THEN SUSER_NAME(major_id) WHEN 'ENDPOINT' THEN (SELECT name collate database_default AS name FROM sys.endpoints WHERE endpoint_id=major_id) ELSE '?' END, p.permission_name, ao.type_desc AS object_desc, p.state_desc AS permission_state_desc, dp.sid FROM sys.server_permissions p INNER JOIN sys.server_principals dp ON p.grantee_principal_id = dp.principal_id LEFT JOIN sys.server_principals grantor ON p.grantor_principal_id = grantor.principal_id LEFT JOIN sys.all_objects ao ON p.major_id = ao.object_id WHERE  dp.principal_id = ? ORDER BY object_name  ";

	public static final String FIXED_DBROLE_QUERY = "exec sp_helpdbfixedrole";

	/**
	 * Takes one parameter, the fixed database role name.
	 */
	public static final String FIXED_DBROLE_PERMISSION_QUERY = "exec sp_dbfixedrolepermission ?";
	
	public static final String FIXED_SERVERROLE_QUERY = "exec sp_helpsrvrole";
	
	/**
	 * Takes one parameter, the fixed server role name.
	 */
	public static final String FIXED_SERVERROLE_PERMISSION_QUERY = "exec sp_srvrolepermission ?";
	
	/**
	 * Keyset paging: only logins whose name sorts strictly after the bound value come back, in
	 * name order. Binding the last name of one page resumes with the next page, with no repeats or
	 * gaps. Server roles are left out here.
	 */
	public static final String ACCOUNT_LOGIN_QUERY= "SELECT @@servername AS database_name, @@servername AS server_name, '0' AS database_id,'server' AS principal_type, name collate database_default AS name, principal_id, principal_id AS Login_ID,null as owning_principal_id, null as owning_principal_name,sid, type_desc collate database_default AS type_desc, null as type, create_date, modify_date, null as is_fixed_role,null AS default_schema_name,default_database_name collate database_default AS default_database_name,  default_language_name collate database_default AS default_language_name, name collate database_default AS server_login ,is_disabled As is_disabled , type As Login_type,type_desc  As Login_type_desc  FROM master.sys.server_principals  WHERE type_desc <> 'SERVER_ROLE' and name > ?  order by name  ";
	
	/**
	 * Takes one parameter, the member principal_id. The LEFT JOINs keep a membership row even when
	 * the role or member name cannot be resolved, which leaves role_name null.
	 */
	public static final String SERVER_ROLE_QUERY = "SELECT rmRoles.role_principal_id, dp1Roles.name AS role_name, rmRoles.member_principal_id, dp2Roles.name AS member_principal_name FROM (sys.server_role_members rmRoles LEFT JOIN sys.server_principals dp1Roles ON rmRoles.role_principal_id = dp1Roles.principal_id) LEFT JOIN sys.server_principals dp2Roles ON rmRoles.member_principal_id = dp2Roles.principal_id  WHERE member_principal_id = ? ORDER BY role_name ";
	
	/**
	 * Returns only server roles. A row passes only when the first parameter, joined with '@' and
	 * the server name, sorts after the second parameter. The '@' matches DELIMITER.
	 */
	public static final String GROUP_LOGIN_QUERY = "SELECT * FROM (SELECT @@servername AS database_name, @@servername AS server_name, '0' AS database_id, dp.name collate database_default as name, dp.principal_id, null AS owning_PID, null AS owning_principal_name, dp.type collate database_default as type, dp.type_desc collate database_default as type_desc, dp.default_database_name collate database_default as default_schema_name, dp.create_date, dp.modify_date, null AS owning_principal_id, dp.sid, null AS is_fixed_role FROM sys.server_principals dp WHERE dp.type_desc = 'SERVER_ROLE')finalTable WHERE ?+'@'+database_name> ? order by name";

	public static final String EXCEPTION_MESSAGE_CREATE_USER = "already exists in the current database";
	
	private List<String> _returnedPlanList = new ArrayList<>();

	// Schema attribute names
	private static final String NATIVE_IDENTITY = "native_identity";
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
	 * Logs under the MSSQLServerConnector category, not this class, so logging configuration must
	 * target that name.
	 */
	private static final Log _log = LogFactory.getLog(MSSQLServerConnector.class);
	
	private final SqlServerAttributeBuilder attributeBuilder; 

	private List<String> includedDatabases= new ArrayList<>();
	private List<String> excludedDatabases= new ArrayList<>();

	/**
	 * Reads accounts by default and does not fetch users without a login until told to.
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

	@Override
	public List<Application.Feature> getSupportedFeatures() {
		// Builds a new list on each call, so a caller can change it without affecting other
		// callers.
		List<Application.Feature> features = new ArrayList<Application.Feature>();
		features.add(Application.Feature.DIRECT_PERMISSIONS);
		features.add(Application.Feature.DISCOVER_SCHEMA);
		return features;
	}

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
			checkDatabaseAccess(connection);
			// The test passes only when no included database is restricted.
			if (Util.isEmpty(_restrictedDBList)){
				
			}else{
					// The restricted database set is appended to the localized message, so the
					// failure names the databases involved.
					throw new ConnectorException(new Message("mssql_test_connection_exception_message",new Object[0]).getLocalizedMessage()+_restrictedDBList);
			}
		} catch (GeneralException e) {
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
			// Runs on success and on every failure path, so a failed test never leaves the
			// connection open.
			closeConnection(connection);
		}
		
	}

	// Resets the database lists, checks the included databases and switches to each accessible one
	private void checkDatabaseAccess(Connection conn) throws ConnectorException
	{
		// Loops over a snapshot, so useDatabase can change _priviledgedDBList without breaking the
		// iteration.
		List<String> _tempPriviledgedDBList=new ArrayList<>();
		// Every call starts from empty lists, so results from an earlier check never carry over.
		_priviledgedDBList=new HashSet<>();
		_restrictedDBList=new HashSet<>();
		_dbListStack = new Stack<>();
		_invalidDBList = new HashSet<>();
		initializeIncludedExcludeLists();
		checkIncludedDB(conn,true);
		_tempPriviledgedDBList.addAll(_priviledgedDBList);
		for (String _dbName : _tempPriviledgedDBList) {
			useDatabase(_dbName, conn);
		}
		if (_log.isDebugEnabled()) {
			_log.debug("User have access on following databases "+ _priviledgedDBList);
		}
		// The stack is filled only after every database has been switched to. It holds whatever
		// _priviledgedDBList contains at that point.
		_dbListStack.addAll(_priviledgedDBList);
	}


	@Override
	public List<Schema> getDefaultSchemas() {
		List<Schema> response = new ArrayList<Schema>();

		Schema accountSchema = new Schema("account", "account");
		// Both schemas identify objects by native_identity and display them by name.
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
		// In the account schema, roles is a multi-valued entitlement marked as a group reference.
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
		// In the group schema, roles is only multi-valued. It is neither an entitlement nor a
		// group reference.
		AttributeDefinition roleEntitlement1 = new AttributeDefinition("roles",
				"string");
		roleEntitlement1.setMulti(true);
		groupSchema.addAttributeDefinition(roleEntitlement1);
		groupSchema.addAttributeDefinition(SERVER_NAME, "string");
		response.add(groupSchema);
		return response;
	}

	
}
