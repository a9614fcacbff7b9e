package branobex.connector;
import connector.common.logging.ConnectorTracingAspect;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.aspectj.lang.JoinPoint;
import org.aspectj.runtime.reflect.Factory;

import branobex.connector.oracledb.ExceptionHandlerService;
import branobex.connector.oracledb.ExceptionOperationTypes;
import branobex.object.Application;
import branobex.object.AttributeDefinition;
import branobex.object.ResourceObject;
import branobex.object.Schema;
import branobex.tools.GeneralException;

public class OracleDBConnector extends JDBCConnector {

	private static Log log = LogFactory.getLog(OracleDBConnector.class);

	/**
	 * Connector type name.
	 */
	public static String TYPE = "Oracle";
	/**
	 * Oracle table of table privileges granted to users.
	 */
	public static String USER_PRIV_TABLE = "SYS.DBA_TAB_PRIVS";

	/**
	 * Oracle table of table privileges granted to roles.
	 */
	public static String ROLE_PRIV_TABLE = "SYS.ROLE_TAB_PRIVS";

	/**
	 * Oracle table of column privileges.
	 */
	public static String USER_COL_PRIV_TABLE = "SYS.DBA_COL_PRIVS";

	/**
	 * Oracle table of roles granted to users and roles.
	 */
	public static String OBJECT_ROLE_TABLE = "SYS.DBA_ROLE_PRIVS";

	private static final String DBA_SYS_PRIVS = "SYS.DBA_SYS_PRIVS";

	/**
	 *  Roles attribute of oracle user.
	 */
	public static final String ATTR_ROLES = "ROLES";

	/**
	 *  Admin Option attribute of oracle user.
	 */
	private static final String ATTR_ADMIN_OPTION = "ADMIN_OPTION";

	/**
	 * Granted Role attribute of oracle user.
	 */
	private static final String ATTR_GRANTED_ROLE = "GRANTED_ROLE";

	/**
	 * Schema name.
	 */
	private static final String ATTR_SCHEMA_NAME = "OWNER";

	/**
	 * Table attribute
	 */
	private static final String ATTR_TABLE_NAME = "TABLE_NAME";

	/**
	 * Column attribute
	 */
	private static final String ATTR_COLUMN_NAME = "COLUMN_NAME";

	/**
	 * Privilege attribute
	 */
	private static final String ATTR_PRIVILEGE = "PRIVILEGE";

	/**
	 * Grantee attribute
	 */
	private static final String ATTR_GRANTEE = "GRANTEE";

	/**
	 * User name attribute
	 */
	private static final String ATTR_USERNAME = "USERNAME";

	/**
	 * User ID attribute
	 */
	private static final String ATTR_USERID = "USER_ID";

	/**
	 * Profile attribute
	 */
	private static final String ATTR_PROFILE = "PROFILE";

	/**
	 * Role attribute
	 */
	private static final String ATTR_ROLE = "ROLE";

	private static final String ATTR_ACCOUNT_STATUS = "ACCOUNT_STATUS";

	private static final String ATTR_DEFAULT_SPACE = "DEFAULT_TABLESPACE";

	private static final String ATTR_PASS_REQUIRED = "PASSWORD_REQUIRED";

	private static final String ATTR_SYSTEM_PRIVS = "SYSTEM_PRIVILEGES";

	private static final String ATTR_LAST_LOGIN = "LAST_LOGIN";

	/**
	 * Application configuration parameter to decide whether to delete on
	 * cascade on deleting an user.
	 */
	public static final String DEL_USER_ON_CASCADE = "deleteUserOnCascade";

	/**
	 * Parameter that holds the chunk size to fetch.
	 */
	public static final String CHUNK_SIZE_TO_FETCH = "chunkToFetch";

	private static final String USERS_TABLE = "DBA_USERS";

	private static final String ROLES_TABLE = "DBA_ROLES";

	public static final String CONFIG_USER_TABLE = "userTable";

	public static final String CONFIG_ROLE_TABLE = "roleTable";

	public static final String SYSDBA = "SYSDBA";

	public static final String SYSOPER = "SYSOPER";

	public static final String SYSASM = "SYSASM";
	
	public static final String GLOBAL = "GLOBAL";


	public static final String EXTERNAL = "EXTERNAL";
	
	public static final String PASSWORD = "PASSWORD";

	public static final String NONE = "NONE";

	public static final String PASSWORD_VALUE = "PASSWORD_VALUE";

	public static final String ADMIN_PRIVILEGE_QUERY = "select * from V$PWFILE_USERS where USERNAME=?";

	public static final String ARG_CON_PROPERTIES = "additionalConnProperties";

    /**
     * Parameters bind in order: grantee, owner-qualified table name, privilege. The second is
     * matched against OWNER || '.' || TABLE_NAME, so owner HR and table EMPLOYEES must be passed
     * as "HR.EMPLOYEES".
     */
    public static final String PRIVILEDGE_CHECK_QUERY = "select * from SYS.DBA_TAB_PRIVS where GRANTEE = ? and  OWNER || '.' || TABLE_NAME=? AND PRIVILEGE = ?";

    public static final String TABLESPACE_NAME_CHECK_QUERY = "SELECT TABLESPACE_NAME FROM DBA_TABLESPACES WHERE TABLESPACE_NAME = ?";

    public static final String PROFILE_CHECK_QUERY = "SELECT DISTINCT PROFILE FROM DBA_PROFILES WHERE PROFILE = ?";

    /**
     * The column is aliased NAME, so readers of this result use that label, not USERNAME.
     */
    public static final String USERNAME_CHECK_QUERY = "SELECT USERNAME NAME FROM DBA_USERS where USERNAME = ?";

    /**
     * Aliased NAME like the username check, so both checks can be read by the same label.
     */
    public static final String ROLE_CHECK_QUERY = "SELECT ROLE NAME FROM DBA_ROLES WHERE ROLE = ?";

	 Map<String,List<String>> pMap = null;
	
	public String DEFAULT_TABLESPACE = "DEFAULT_TABLESPACE";
	
	public String TEMP_TABLESPACE = "TEMPORARY_TABLESPACE";
	
	public String AUTHENTICATION_TYPE = "AUTHENTICATION_TYPE";
	
	public String QUOTA_SIZE_TEMP_TABLE = "quota_sizeTempTableSpace";
	
	public String QUOTA_SIZE_DEF_TABLE = "quota_sizeDefTableSpace"; 
	
	public String PASSWORD_EXP = "PASSWORD_EXP";
	
	public String EXTERNAL_NAME = "EXTERNAL_NAME";

	private String _finalObjectName = " ";

	private String _errorString = "";

	JDBCObjectIterator iterator = null;

	public boolean _no_rows_now = false;

	private boolean bLogEnabled = false;

	private String _operationName = "notEnableDisable";

	private boolean _isMulti = false;

	/**
	 * Static, so every connector instance in the JVM shares this one value.
	 */
	public static String _target = null;

	public List<String> iiqCustomAttributeList = null;

	private ObjectType _currObjType = ObjectType.UNKNOWN;
	private ExceptionOperationTypes _currOpType = ExceptionOperationTypes.UNKNOWN;

	private boolean customMetaDataVisted = false;

	private ExceptionHandlerService _exceptionHandlerService = null;

	private String suppressPermissionError;

	private String ORA_TABLE_NOTEXIST = "ORA-00942";

	private String ENFORCE_REQUIRED_PERMISSION = "enforceRequiredPermission";

	/**
	 * Constructor, calls super
	 *
	 * @param app
	 *            Application to which we are connecting.
	 */
	public OracleDBConnector(Application app) {
		super(app);
		// The debug level is read once here; changing the log level later does not change this
		// flag.
		if (log.isDebugEnabled())
			bLogEnabled = true;
		_exceptionHandlerService = new ExceptionHandlerService();
	}

	@Override
	public String getConnectorType() {
		return TYPE;
	}

	/**
	 * Fetches a single object by its identity.
	 */
	@Override
	public ResourceObject getObject(String objectType, String identity, Map<String, Object> options)
			throws SchemaNotDefinedException, ObjectNotFoundException, ConnectionFailedException, ConnectorException {
		Schema schema = getSchema(objectType);
		_isMulti = false;
		ResourceObject object = null;
		Connection connection = null;

		String sql = null;
		PreparedStatement statement = null;
		ResultSet result = null;
		try {
			// The match is case-insensitive here, unlike discoverSchema. Only account lookups set
			// _currObjType, so a group lookup keeps whatever value an earlier call left.
			if (objectType.equalsIgnoreCase(ObjectType.ACCOUNT.toString())) {
				_currObjType = ObjectType.ACCOUNT;
				// Custom parameters load at most once per connector instance, on the first account
				// lookup. The flag is set only after the load returns, so a failed load is retried
				// on the next call.
				if (!customMetaDataVisted) {
					getCustomConfigParameter();
					customMetaDataVisted = true;
				}
			}
			connection = doConnection(schema);
			sql = fetchObjectSQL(schema, identity, options, connection);
			if (log.isDebugEnabled())
				log.debug("SQL statement[" + sql + "].");
			statement = getStatement(connection, sql);
			// The SQL built by fetchObjectSQL must have the identity as its first and only
			// required placeholder.
			statement.setString(1, identity);
			result = executeStatement(statement, true);
			if (!result.next()) {
				// This is thrown inside the try, so it passes through the catch blocks below
				// rather than going straight to the caller.
				throw new ObjectNotFoundException("Object not found:" + identity);
			}
			object = buildObject(connection, schema, result, options);
		} catch (SQLException e) {
			writeExceptionInLog(e);
			_exceptionHandlerService.handleOracleDBException(e, identity, ExceptionOperationTypes.GETOBJECT);

		} catch (GeneralException e) {
			writeExceptionInLog(e);
			_exceptionHandlerService.handleOracleDBException(e, identity, ExceptionOperationTypes.GETOBJECT);

		} 
		catch(customOracleException e)
		{
			if(bLogEnabled)
	                	log.debug("Exception "+ e.getMessage() + "" +
			  "  This exception is consumed , as the object if not exist on server, even then the "+ "iteration should complete without exception" );
		}
		catch (Exception e) {
			writeExceptionInLog(e);
			_exceptionHandlerService.handleOracleDBException(e, identity, ExceptionOperationTypes.GETOBJECT);

		} finally {
			// Resources close in reverse order of opening, and each close runs even when an
			// earlier step failed.
			closeResult(result);
			closeStatement(statement);
			closeConnection(connection);
			result = null;
			statement = null;
			connection = null;
		}
		// Null whenever no row was built without an exception reaching the caller.
		return object;
	}

	/**
	 * Method to create a schema with existing columns.
	 * 
	 * @param objectType
	 *            ObjectType
	 * @param options
	 *            Options
	 */
	@Override
	public Schema discoverSchema(String objectType, Map<String, Object> options) throws ConnectorException {
		// This placeholder schema only chooses the table and supplies the connection. It never
		// reaches the caller.
		Schema mockedUpSchema = new Schema(objectType, objectType);
		Connection con = null;
		Schema ret = null;
		String sql = null;

		PreparedStatement stmt = null;
		ResultSet rs = null;
		List attrDefList = new ArrayList();
		try {
			if (isGroup(mockedUpSchema)) {
				sql = "select * from " + ROLES_TABLE;
			} else {
				sql = "select * from " + USERS_TABLE; 
			}
			con = getConnection(mockedUpSchema, options);
			stmt = getStatement(con, sql);
			rs = executeStatement(stmt, true);
			// Every column of the native table becomes a string attribute. Only PROFILE is marked
			// managed.
			List columnNames = getColumnNames(rs);
			for (int i = 0; i < columnNames.size(); i++) {
				String colName = (String) columnNames.get(i);
				AttributeDefinition attrdef = new AttributeDefinition(colName, "string");
				if (colName.equals(ATTR_PROFILE))
					attrdef.setManaged(true);
				attrDefList.add(attrdef);
			}
			// The match is case-sensitive. Any object type other than "account" or "group" leaves
			// ret null, so null is returned.
			if (objectType.equals("account")) {
				// ROLES and SYSTEM_PRIVILEGES have no native column. They are added as
				// multi-valued entitlements.
				AttributeDefinition attrD = new AttributeDefinition(ATTR_ROLES, "string");
				attrD.setManaged(true);
				attrD.setMultiValued(true);
				attrD.setEntitlement(true);
				attrDefList.add(attrD);
				AttributeDefinition attrSP = new AttributeDefinition(ATTR_SYSTEM_PRIVS, "string");
				attrSP.setManaged(true);
				attrSP.setMultiValued(true);
				attrSP.setEntitlement(true);
				attrDefList.add(attrSP);
				ret = new Schema("account", USERS_TABLE, attrDefList);
				ret.setIdentityAttribute(ATTR_USERNAME);
				ret.setNativeObjectType(USERS_TABLE);
				// ROLES links accounts to the "group" schema, which uses ROLE as its identity.
				ret.setGroupAttribute(ATTR_ROLES, "group");
			}

			if (objectType.equals("group")) {
				AttributeDefinition attrD = new AttributeDefinition(ATTR_ROLES, "string");
				attrD.setManaged(true);
				attrD.setMultiValued(true);
				attrD.setEntitlement(true);
				attrDefList.add(attrD);
				AttributeDefinition attrSP = new AttributeDefinition(ATTR_SYSTEM_PRIVS, "string");
				attrSP.setManaged(true);
				attrSP.setMultiValued(true);
				attrSP.setEntitlement(true);
				attrDefList.add(attrSP);
				ret = new Schema("group", ROLES_TABLE, attrDefList);
				ret.setIdentityAttribute(ATTR_ROLE);
				ret.setNativeObjectType(ROLES_TABLE);
			}

		} catch (Exception e) {
			// Every failure, including a failed connection, is wrapped with the SQL that was being
			// run.
			throw new ConnectorException("Error while trying to discover the columns. SQL[" + sql + "]" + e.toString());
		}

		finally {
			closeResult(rs);
			closeStatement(stmt);
			closeConnection(con);
			con = null;
			stmt = null;
			rs = null;
		}

		return ret;
	}

	public ExceptionOperationTypes get_currOpType() {
		return _currOpType;
	}

	enum ObjectType {
		UNKNOWN, ACCOUNT, GROUP
	};

}
