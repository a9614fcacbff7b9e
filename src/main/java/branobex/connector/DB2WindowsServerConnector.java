/*
 * Reads and provisions DB2 users and roles over JDBC, using the SYSCAT and SYSIBMADM catalog views
 * as the source of truth. Aggregation starts in iterateObjects, which collects identities with
 * getObjectSet and hands them, together with an open connection, to DB2ServerObjectIterator. That
 * iterator builds each object through getObjectDetailsMap, getIterateSQLDB2, buildMap,
 * getAssignedRoles and getDirectPermissions. Provisioning passes each plan request through
 * handleObjectRequest, which dispatches to create, modify or delete; these issue GRANT and REVOKE
 * statements built from _permissionsTarget and the instance query builders. Those builders must be
 * filled by db2PermissionsQuery or db2queries before the methods that read them run.
 */
package branobex.connector;
import connector.common.logging.ConnectorTracingAspect;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.aspectj.lang.JoinPoint;
import org.aspectj.runtime.reflect.Factory;
import branobex.object.Application;
import branobex.object.AttributeDefinition;
import branobex.object.Schema;
import branobex.tools.Message;
import connector.common.Util;
import java.sql.SQLException;
import branobex.connector.util.JDBCUtil;
import branobex.object.Filter;
import branobex.object.Permission;
import branobex.object.ResourceObject;
import branobex.tools.GeneralException;
import java.sql.ResultSetMetaData;
import java.util.Iterator;
import branobex.object.ProvisioningPlan;
import branobex.object.ProvisioningResult;
import java.sql.Statement;
import java.util.ListIterator;
import java.util.StringTokenizer;
import connector.common.logging.SensitiveTraceReturn;


/**
 * Extends JDBCConnector for connection, statement, schema and rule helpers. Unchecked warnings are
 * suppressed class-wide because catalog rows and plan values pass through raw List, Map and
 * Iterator types.
 */
@SuppressWarnings("unchecked")
public class DB2WindowsServerConnector extends JDBCConnector {

	/**
	 * Same text as the literal returned by getConnectorType.
	 */
	public static final String TYPE = "DB2 Server";

	// jdbc constants

	private static final String ATTR_USERNAME = "GRANTEE";

	/**
	 * Set by discoverSchema as the identity attribute of the role schema, matching the ROLENAME
	 * column of syscat.roles.
	 */
	private static final String ATTR_ROLENAME = "ROLENAME";

	/**
	 * Recorded by discoverSchema as the native object type of the account schema. Account
	 * identities are the GRANTEE values of this view.
	 */
	private static final String USERS_TABLE = "syscat.dbauth";

	/**
	 * Recorded by discoverSchema as the native object type of the role schema.
	 */
	private static final String ROLES_TABLE = "syscat.roles";   

    /**
     * Account entitlement attribute holding role names. getIterateSQLDB2 removes the same literal
     * from the column list because it is not a catalog column; getObjectDetailsMap fills it from
     * SYSCAT.ROLEAUTH instead.
     */
    public static final String ATTR_ROLES = "roles";

    /**
     * Role-schema attribute holding the roles granted to a role. Like ATTR_ROLES, it is stripped
     * from the column list and filled separately by getObjectDetailsMap.
     */
    public static final String ATTR_H_ROLES = "HierarchicalRoles";

    public static final String CONFIG_USER_TABLE = "userTable";

    public static final String CONFIG_ROLE_TABLE = "roleTable";

    /**
     * Rebuilt from an empty builder by each db2queries call. db2QueriesComman appends to it, so it
     * has to be empty before that call.
     */
    private StringBuilder _userQuery;

    /**
     * Companion of _userQuery for syscat.roles, with the same reset-then-append lifecycle in
     * db2queries.
     */
    private StringBuilder _roleQuery;
    
    /**
     * Permission-listing SQL is replaced on each db2PermissionsQuery call. The tablePerms-style
     * methods read it only with toString, so db2PermissionsQuery must have run first on this
     * instance.
     */
    private StringBuilder _getTablePermsQuery;
    
    private StringBuilder _getViewPermsQuery;
    
    private StringBuilder _getTableSpacePermsQuery;
    
    /**
     * Selects every DBAUTH column, so removeAllDirectPermission sees each authority column and
     * translates its name through _permissionsTarget.
     */
    private StringBuilder _getDbPermsQuery;
    
    private StringBuilder _getSchemaPermsQuery;
    
    /**
     * Shared by methodPerms, functionPerms and procedurePerms. The second parameter picks the
     * routine type letter: M, F or P.
     */
    private StringBuilder _getRoutinePermsQuery;
    
    private StringBuilder _getPackPermsQuery;
    
    private StringBuilder _getIndexPermsQuery;
    
    /**
     * Chooses the query form in db2queries. At its default of false, the single-entity form with
     * GRANTEE=? and ROLENAME=? is built.
     */
    private boolean _isFull;

    /**
     * Read by db2queries only when _isFull is true; length() is called on it there, so it must be
     * non-null in that case.
     */
    private String _lastEntityName; 

    
    /**
     * Name of the application attribute that must be Y before delete will revoke an account's
     * privileges. delete reads the same literal.
     */
    public static final String DELETE_USER = "DeleteDatabaseUserBYdefault";

    /**
     * Name of the application attribute that must be Y before delete will drop a role.
     */
    public static final String DELETE_ROLE = "DeleteRoleBYdefault";
    
    private static final int REVOKECODE = -556;

	private static final String DOUBLE_QUOTE = "\"";	

	/**
	 * Assigned a single quote in the static block. It is passed as the quote argument whenever
	 * JDBCUtil.useQuoteForScripts prepares names for REVOKE text.
	 */
	private static String singleQuote;

	/**
	 * Existence checks per object type, keyed by schema and name. validateSQLInput uses the same
	 * SQL texts inline.
	 */
	public static final String SEQ_EXISTS_QUERY ="SELECT SEQNAME FROM SYSCAT.SEQUENCES WHERE SEQSCHEMA=? AND SEQNAME=?";
	public static final String PKG_EXISTS_QUERY ="SELECT PKGSCHEMA FROM  SYSCAT.PACKAGES WHERE PKGSCHEMA=? AND PKGNAME=?";
	public static final String FUNCTION_EXISTS_QUERY ="SELECT ROUTINE_NAME FROM SYSIBM.ROUTINES WHERE ROUTINE_SCHEMA=? AND ROUTINE_NAME=?";
	public static final String PROCEDURE_EXISTS_QUERY ="SELECT PROCNAME FROM SYSCAT.PROCEDURES WHERE PROCSCHEMA=? AND PROCNAME=?";
	public static final String INDEX_EXISTS_QUERY ="SELECT NAME FROM  SYSIBM.SYSINDEXES WHERE CREATOR=? AND NAME=?";
	public static final String VIEW_EXISTS_QUERY ="SELECT VIEWNAME FROM SYSCAT.VIEWS WHERE VIEWSCHEMA=? AND VIEWNAME=?";
	public static final String TABLE_EXISTS_QUERY ="SELECT NAME FROM SYSIBM.SYSTABLES WHERE CREATOR=? AND NAME=?";
	public static final String SCHEMANAME_CHECK_QUERY = "SELECT SCHEMANAME FROM SYSCAT.SCHEMATA WHERE SCHEMANAME=?";
	/**
	 * The same text is executed inline by isPrivilegeExist when a privilege is not already cached.
	 */
	public static final String PRIVILEGE_LIST_QUERY = "SELECT DISTINCT PRIVILEGE FROM  SYSIBMADM.PRIVILEGES";
	public static final String ROLE_EXISTS_QUERY = "SELECT ROLENAME FROM SYSCAT.ROLES WHERE ROLENAME = ?";	
	
	// for whitelisting
	private static final String ACCOUNT_AGG_WHITELISTING_QUERY = "select * from syscat.dbauth where 1<>1";
	/**
	 * The condition 1<>1 matches no row, so these queries return only result-set metadata.
	 * discoverSchema and getIterateSQLDB2 read the column names of dbauth or roles from it without
	 * fetching data.
	 */
	private static final String GROUP_AGG_WHITELISTING_QUERY = "select * from syscat.roles where 1<>1";
	
	/**
	 * Process-wide cache of known privilege names, seeded in the static block and extended by
	 * isPrivilegeExist. It is synchronized because every connector instance shares it.
	 */
	private static List<String> privilegeList;

	/**
	 * Checks whether an authorization id currently holds a privilege on one object.
	 * validateRightsBeforeRevoke binds the same six parameters to an inline copy of this text.
	 */
	private static final String PRIVILEGES_CHECK_QUERY = "SELECT OBJECTNAME, OBJECTSCHEMA FROM SYSIBMADM.PRIVILEGES "
			+ "WHERE AUTHIDTYPE = ? AND AUTHID = ? "
			+ "AND OBJECTTYPE = ? AND PRIVILEGE = ? "
			+ "AND OBJECTNAME = ? AND OBJECTSCHEMA = ? ";

	/**
	 * Package variant of the privilege check, which also accepts rows whose object type is DB2
	 * PACKAGE.
	 */
	private static final String PRIVILEGES_CHECK_QUERY_FOR_PACKAGE = "Select objectname, objectschema from SYSIBMADM.PRIVILEGES "
			+ "where authidtype = ? and authid = ? and objecttype IN ( ? , 'DB2 PACKAGE') "
			+ "and privilege = ? and objectname = ? and objectschema = ?";

    // Tracing Aspects

    private static transient ConnectorTracingAspect ajc$connector_common_logging_ConnectorTracingAspect$ptwAspectInstance;
    /**
     * Join point descriptors filled by ajc$preClinit. Each traced member passes its descriptor to
     * Factory.makeJP so the tracing aspect can report entry, exit and throws.
     */
    private static JoinPoint.StaticPart ajc$tjp_0;
    private static JoinPoint.StaticPart ajc$tjp_1;
    private static JoinPoint.StaticPart ajc$tjp_2;
    private static JoinPoint.StaticPart ajc$tjp_3;
    private static JoinPoint.StaticPart ajc$tjp_4;
    private static JoinPoint.StaticPart ajc$tjp_5;
    private static JoinPoint.StaticPart ajc$tjp_6;
    private static JoinPoint.StaticPart ajc$tjp_7;
    private static JoinPoint.StaticPart ajc$tjp_8;
    private static JoinPoint.StaticPart ajc$tjp_9;
    private static JoinPoint.StaticPart ajc$tjp_10;
    private static JoinPoint.StaticPart ajc$tjp_11;
    private static JoinPoint.StaticPart ajc$tjp_12;
    private static JoinPoint.StaticPart ajc$tjp_13;
    private static JoinPoint.StaticPart ajc$tjp_14;
    private static JoinPoint.StaticPart ajc$tjp_15;
    private static JoinPoint.StaticPart ajc$tjp_16;
    private static JoinPoint.StaticPart ajc$tjp_17;
    private static JoinPoint.StaticPart ajc$tjp_18;
    private static JoinPoint.StaticPart ajc$tjp_19;
    private static JoinPoint.StaticPart ajc$tjp_20;
    private static JoinPoint.StaticPart ajc$tjp_21;
    private static JoinPoint.StaticPart ajc$tjp_22;
    private static JoinPoint.StaticPart ajc$tjp_23;
    private static JoinPoint.StaticPart ajc$tjp_24;
    private static JoinPoint.StaticPart ajc$tjp_25;
    private static JoinPoint.StaticPart ajc$tjp_26;
    private static JoinPoint.StaticPart ajc$tjp_27;
    private static JoinPoint.StaticPart ajc$tjp_28;
    private static JoinPoint.StaticPart ajc$tjp_29;
    private static JoinPoint.StaticPart ajc$tjp_30;
    private static JoinPoint.StaticPart ajc$tjp_31;
    private static JoinPoint.StaticPart ajc$tjp_32;
    private static JoinPoint.StaticPart ajc$tjp_33;
    private static JoinPoint.StaticPart ajc$tjp_34;
    private static JoinPoint.StaticPart ajc$tjp_35;
    private static JoinPoint.StaticPart ajc$tjp_36;
    private static JoinPoint.StaticPart ajc$tjp_37;
    private static JoinPoint.StaticPart ajc$tjp_38;
    private static JoinPoint.StaticPart ajc$tjp_39;
    private static JoinPoint.StaticPart ajc$tjp_40;
    private static JoinPoint.StaticPart ajc$tjp_41;
    private static JoinPoint.StaticPart ajc$tjp_42;
    private static JoinPoint.StaticPart ajc$tjp_43;
    private static JoinPoint.StaticPart ajc$tjp_44;
    private static JoinPoint.StaticPart ajc$tjp_45;
    private static JoinPoint.StaticPart ajc$tjp_46;
    private static JoinPoint.StaticPart ajc$tjp_47;
    private static JoinPoint.StaticPart ajc$tjp_48;
    private static JoinPoint.StaticPart ajc$tjp_49;
    private static JoinPoint.StaticPart ajc$tjp_50;
    private static JoinPoint.StaticPart ajc$tjp_51;
    private static JoinPoint.StaticPart ajc$tjp_52;
    private static JoinPoint.StaticPart ajc$tjp_53;
    private static JoinPoint.StaticPart ajc$tjp_54;
    private static JoinPoint.StaticPart ajc$tjp_55;
    private static JoinPoint.StaticPart ajc$tjp_56;
    private static JoinPoint.StaticPart ajc$tjp_57;
    private static JoinPoint.StaticPart ajc$tjp_58;
    private static JoinPoint.StaticPart ajc$tjp_59;
    private static JoinPoint.StaticPart ajc$tjp_60;
    private static JoinPoint.StaticPart ajc$tjp_61;
	
	static {
		// Must run first, because createAspectInstance and the initLogger calls below read the
		// descriptors it builds.
		ajc$preClinit();
		// One tracing aspect instance per class, keyed by the class name.
		// ajc$connector_common_logging_ConnectorTracingAspect$localAspectOf returns it to every
		// traced member.
		ajc$connector_common_logging_ConnectorTracingAspect$ptwAspectInstance = ConnectorTracingAspect.ajc$createAspectInstance("branobex.connector.DB2WindowsServerConnector");
		try
        {
            // The _log field declared further down also has an initializer. Static initializers
            // run in textual order, so that initializer runs after this block and assigns the same
            // logger again.
            _log = LogFactory.getLog(DB2WindowsServerConnector.class);
            singleQuote = "'";
            // The seed list lets isPrivilegeExist answer common privilege names without querying
            // SYSIBMADM.PRIVILEGES; lookups upper-case their input first. The synchronized wrapper
            // guards the appends that different instances may make at the same time.
            privilegeList = Collections.synchronizedList(new ArrayList<String>(Arrays.asList(new String[] {"PRIVILEGE", "ALTER",
				"ALTERIN", "BIND", "CREATEIN", "DELETE", "DROPIN", "EXECUTE",
				"INDEX", "INSERT", "READ", "REFERENCE", "SELECT", "UPDATE",
				"USAGE", "USE", "WRITE", "ALL", "CONTROL"})));
        }
        catch(Throwable e)
        {
            // An ExceptionInInitializerError passes through unchanged. Any other failure first
            // lets the aspect set up its logger and is then rethrown, so class loading still
            // fails.
            if (e instanceof ExceptionInInitializerError) {
                throw (ExceptionInInitializerError) e;
            }
            ajc$connector_common_logging_ConnectorTracingAspect$localAspectOf().initLogger(ajc$tjp_0);
            throw e;
        }
        // On the normal path the aspect logger is set up with the static-initialization descriptor
        // once all fields are in place.
        ajc$connector_common_logging_ConnectorTracingAspect$localAspectOf().initLogger(ajc$tjp_0);
	}

	/**
	 * Calls super(app) first, as Java requires. It then builds the empty user and role query
	 * builders and fills the authority map that createAccount, setUserAttributes and
	 * removeAllDirectPermission look up.
	 */
	public DB2WindowsServerConnector(Application app) {
		super(app);
		// The join point carries this instance and the application argument for the tracing
		// aspect.
		JoinPoint point = Factory.makeJP(ajc$tjp_1, this, this, app);
		try {
			ajc$connector_common_logging_ConnectorTracingAspect$localAspectOf().traceConstructorEntry(point);
	        _userQuery = new StringBuilder();
	        _roleQuery = new StringBuilder();
	        // Replaces the map set by the field initializer, which instance initialization has
	        // already run after super(app).
	        _permissionsTarget = new HashMap<String, String>();

	        // Must follow the map creation above, since it puts entries into _permissionsTarget.
	        populatePermissionsMap();

	        ajc$connector_common_logging_ConnectorTracingAspect$localAspectOf().traceConstructorExit(point);
		} catch (Throwable e) {
			ajc$connector_common_logging_ConnectorTracingAspect$localAspectOf().traceConstructorThrow(point, e);
			// Rethrowing the caught Throwable compiles without a throws clause because the try
			// block throws only unchecked exceptions, so the constructor keeps its signature.
			throw e;
		}
	}


    /**
     * Maps DBAUTH authority column names, which also serve as account attribute names, to DB2
     * authority keywords. Each keyword is padded with spaces, so callers can join entries with " ,
     * " into a GRANT or REVOKE list; for example, CONNECTAUTH and LOADAUTH give " CONNECT  ,  LOAD
     * ".
     */
    public void populatePermissionsMap() {
        JoinPoint point = Factory.makeJP(ajc$tjp_2, this, this);
        try {
            ajc$connector_common_logging_ConnectorTracingAspect$localAspectOf().traceMethodEntry(point);
            _permissionsTarget.put("CONNECTAUTH", " CONNECT ");
            _permissionsTarget.put("BINDADDAUTH", " BINDADD ");
            _permissionsTarget.put("CREATETABAUTH", " CREATETAB ");
            _permissionsTarget.put("NOFENCEAUTH", " CREATE_NOT_FENCED_ROUTINE ");
            _permissionsTarget.put("DBADMAUTH", " DBADM ");
            _permissionsTarget.put("IMPLSCHEMAAUTH", " IMPLICIT_SCHEMA ");
            _permissionsTarget.put("LOADAUTH", " LOAD ");
            _permissionsTarget.put("EXTERNALROUTINEAUTH", " CREATE_EXTERNAL_ROUTINE ");
            _permissionsTarget.put("QUIESCECONNECTAUTH", " QUIESCE_CONNECT ");
            _permissionsTarget.put("SECURITYADMAUTH", " SECADM ");
            _permissionsTarget.put("LIBRARYADMAUTH", " LIBRARYADM ");
            _permissionsTarget.put("SQLADMAUTH", " SQLADM ");
            _permissionsTarget.put("WLMADMAUTH", " WLMADM ");
            _permissionsTarget.put("EXPLAINAUTH", " EXPLAIN ");
            _permissionsTarget.put("DATAACCESSAUTH", " DATAACCESS ");
            _permissionsTarget.put("ACCESSCTRLAUTH", " ACCESSCTRL ");
            _permissionsTarget.put("CREATESECUREAUTH", " CREATESECURE ");
            ajc$connector_common_logging_ConnectorTracingAspect$localAspectOf().traceMethodExit(point, null);
        } catch (Throwable e) {
            ajc$connector_common_logging_ConnectorTracingAspect$localAspectOf().traceMethodThrow(point, e);
            throw e;
        }
    }

    /**
     * Builds the account or role schema from the columns of syscat.dbauth or syscat.roles. It then
     * adds the entitlement attribute, identity attribute and native type that aggregation and
     * provisioning rely on.
     */
    @Override
    public Schema discoverSchema(String objectType, Map<String, Object> options)
        throws ConnectorException {
        JoinPoint point = Factory.makeJP(ajc$tjp_3, this, this, objectType, options);
        try {
            ajc$connector_common_logging_ConnectorTracingAspect$localAspectOf().traceMethodEntry(point);
            Schema discoveredSchema = null;
        
            // A bare schema whose only purpose here is to give isGroup, isAccount and
            // getConnection an object type to work with.
            Schema mockedUpSchema = new Schema(objectType, objectType);
        
            Connection connection = null;
            String sql = null;
            PreparedStatement statement = null;
            ResultSet result = null;
            try {
                /* I guess there's really only two use cases, discover the
                 * user schema and discover the entitlement schema, so
                 * based on the object type passed in, we construct the query and the
                 * schema and go. */
            	if(isGroup(mockedUpSchema)){
            		// Uses the 1<>1 queries, so only column metadata comes back, even on large
            		// catalogs.
            		sql = GROUP_AGG_WHITELISTING_QUERY;
            	}else{
            		sql = ACCOUNT_AGG_WHITELISTING_QUERY;
            	}
        	
                connection = getConnection(mockedUpSchema, options);
                if (_log.isDebugEnabled())
                    _log.debug(sql);
                statement = getStatement(connection, sql);
                result = executeStatement(statement, true);
                // Column names come from result-set metadata, so they are available even though no
                // row is returned.
                List columnNames = getColumnNames(result);
                discoveredSchema = stringListToSchema(objectType, columnNames);
                // Account schemas get a multi-valued managed entitlement attribute "roles", with
                // GRANTEE as identity. setGroupAttribute links "roles" to the group schema, so
                // role names in that attribute refer to role objects.
                if (isAccount(mockedUpSchema) && discoveredSchema != null) {
                    AttributeDefinition attrDef = null;

                    attrDef = new AttributeDefinition(ATTR_ROLES, "string", 
                            "Entitlement attribute for account schema DB2");
                    attrDef.setManaged(true);
                    attrDef.setEntitlement(true);
                    attrDef.setMulti(true);
                    discoveredSchema.addAttributeDefinition(attrDef);

                    discoveredSchema.setIdentityAttribute("GRANTEE");
                    discoveredSchema.setNativeObjectType(USERS_TABLE);
                    discoveredSchema.setGroupAttribute(ATTR_ROLES, "group");           
                }
                // Role schemas get the multi-valued entitlement HierarchicalRoles, with ROLENAME
                // as identity. They are marked as supporting provisioning, which replaces any
                // feature string set earlier.
                if (isGroup(mockedUpSchema) && discoveredSchema != null) {
                    AttributeDefinition attrDef = null;

                    attrDef = new AttributeDefinition(ATTR_H_ROLES, "string", 
                    "Entitlement attribute for group shema of DB2");

                    discoveredSchema.addAttributeDefinition(attrDef);
                    attrDef.setEntitlement(true);
                    attrDef.setMulti(true);

                    discoveredSchema.setIdentityAttribute(ATTR_ROLENAME);                

                    discoveredSchema.setNativeObjectType(ROLES_TABLE);
                
                    discoveredSchema.setFeaturesString(Application.Feature.PROVISIONING.toString());
                }

            } catch (Exception e) {
                // Wraps any failure with a localized message that carries the SQL text and the
                // exception text, so the failing query shows in the error.
                throw new ConnectorException(new Message("con_db2_discover_schema_failure",
                        new Object[] {sql, e.toString()}).getLocalizedMessage(), e);
            
            }
            finally {
                // The connection was opened here, so it is closed here along with the result and
                // statement, whether or not discovery succeeded.
                closeResult(result);
                closeStatement(statement);
                closeConnection(connection);
                connection = null;
                statement = null;
                result = null;
            }
            Schema schema = discoveredSchema;
        
            // Reports the discovered schema as the return value to the tracing aspect before
            // returning.
            ajc$connector_common_logging_ConnectorTracingAspect$localAspectOf().traceMethodExit(point, discoveredSchema);
            return schema;
        } catch (Throwable e) {
            ajc$connector_common_logging_ConnectorTracingAspect$localAspectOf().traceMethodThrow(point, e);
            throw e;
        }
    }
    

	/**
	 * Returns the distinct native identities of the schema's object type. The caller owns the
	 * connection, which stays open; only the statement and result set are closed here.
	 */
	public Set<String> getObjectSet(Schema schema, String objectType, Connection connection) throws ConnectorException {
        JoinPoint point = Factory.makeJP(ajc$tjp_4, this, this, new Object[] {schema, objectType, connection});
        try {
            ajc$connector_common_logging_ConnectorTracingAspect$localAspectOf().traceMethodEntry(point);
            Set<String> nativeIds = new HashSet<String>();
            String sql = null;
            PreparedStatement statement = null;
            ResultSet result = null;
            try {
                // Accounts come from the union over the grant views built by createUserListQuery.
                // Roles come from a whitelisted select on syscat.roles with no identity filter.
                if(isAccount(schema)){
                	sql = createUserListQuery(schema);
                }else{
                	sql = getIterateSQLDB2(schema, null, connection);
                }
                if (_log.isDebugEnabled())
                    _log.debug(sql);
                statement = getStatement(connection, sql);
                result = executeStatement(statement, true);
                if (result != null) {
                    while (result.next()) {
                        // Reads the column named by the schema identity attribute, so that column
                        // must appear in the query: GRANTEE for accounts, and for roles either
                        // part of the selected columns or covered by *. Values are trimmed, so
                        // names differing only by surrounding spaces collapse into one set entry.
                        nativeIds.add(result.getString(schema.getIdentityAttribute()).trim());
                    }
                }
            
            }
            catch (Exception e) {
                // Any failure, including a missing identity column, becomes a ConnectorException
                // carrying the SQL and exception text.
                throw new ConnectorException(new Message("con_db2_get_object_list_failure",
                        new Object[] {sql, e.toString()}).getLocalizedMessage());
            }
            finally {
                closeResult(result);
                closeStatement(statement);
                statement = null;
                result = null;
            }
            Set set = nativeIds;
        
            ajc$connector_common_logging_ConnectorTracingAspect$localAspectOf().traceMethodExit(point, nativeIds);
            return set;
        } catch (Throwable e) {
            ajc$connector_common_logging_ConnectorTracingAspect$localAspectOf().traceMethodThrow(point, e);
            throw e;
        }
	}
	
    /**
     * Builds a UNION over catalog grant views so that any user holding at least one kind of grant
     * is listed, not only users with database authorities.
     */
    public String createUserListQuery(Schema schema) throws ConnectorException {
       JoinPoint point = Factory.makeJP(ajc$tjp_5, this, this, schema);
       try {
	       ajc$connector_common_logging_ConnectorTracingAspect$localAspectOf().traceMethodEntry(point);
	       List tablesToQuery = new ArrayList();
	       StringBuffer sql = new StringBuffer();
	       
	       // GRANTEETYPE, U = user/D = database role
	       try {
	    	   // Each list entry becomes one SELECT branch, including entries that repeat a view.
	    	   tablesToQuery.add(USERS_TABLE);
	    	    tablesToQuery.add("SYSCAT.TABAUTH");
	    	    tablesToQuery.add("SYSCAT.PACKAGEAUTH");
	    	    tablesToQuery.add(" SYSCAT.INDEXAUTH");
	    	    tablesToQuery.add("SYSCAT.COLAUTH");
	    	    tablesToQuery.add("SYSCAT.SCHEMAAUTH");
	    	    tablesToQuery.add("SYSCAT.SCHEMAAUTH");
	    	    tablesToQuery.add("SYSCAT.PASSTHRUAUTH");
	    	    tablesToQuery.add("SYSCAT.ROLEAUTH");
	    	    
	           int tableToQuerySize = tablesToQuery.size();
	    	   // With nine entries the loop emits nine SELECT GRANTEE, GRANTEETYPE ... WHERE
	    	   // GRANTEETYPE ='U' branches joined by eight UNION keywords. UNION also removes
	    	   // duplicate rows, so a user listed in several views appears once.
	    	   for(int i=0;i<tableToQuerySize;i++){
	        	  	sql.append("SELECT ");
	        	    sql.append("GRANTEE, ");
	        	    sql.append("GRANTEETYPE ");
	        	    sql.append("FROM ");
	        	    sql.append((String)tablesToQuery.get(i));
	        	    sql.append(" WHERE ");
	        	    sql.append(" GRANTEETYPE ='U'");
	        	    // UNION is placed only between branches, never after the last one.
	        	    if(i<tableToQuerySize-1){
	        			sql.append(" UNION ");
	        		}        	    
	           }
	  
	       }
	       catch (Exception e) {
	           throw new ConnectorException(e);
	       }
	       String queryResult = sql.toString();
	       ajc$connector_common_logging_ConnectorTracingAspect$localAspectOf().traceMethodExit(point, queryResult); 
	       return queryResult;
       } catch (Throwable e) {
           ajc$connector_common_logging_ConnectorTracingAspect$localAspectOf().traceMethodThrow(point, e);
           throw e;
       }

   }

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
		// Returns null for a null schema; callers then prepare a null SQL text.
		if ( schema != null ) {
			// first convert the schema attrs to a set of columns, '*' wont do this
			String cols = null;
			boolean acctSchema = isAccount(schema);
			// Attribute names from the schema become the candidate column list. Names that are not
			// columns of the catalog view are filtered out below.
			List<String> attrs = schema.getAttributeInternalOrNames();
			if ( attrs != null ) {                                        
				// Whitelisting code
				String defaultSelectSql = null;
				List<String> columns = null;

				if(acctSchema)
				{
					// Entitlement attributes are filled from SYSCAT.ROLEAUTH, not from a column,
					// so they are dropped before whitelisting.
					attrs.remove("roles");
					defaultSelectSql = "select * from syscat.dbauth where 1<>1";
				}

				else
				{
					attrs.remove("HierarchicalRoles");
					defaultSelectSql = "select * from syscat.roles where 1<>1";
				}

				PreparedStatement statement = null;
				ResultSet result = null;

				try
				{
					// The whitelisting query runs on the caller's connection. Its statement and
					// result are closed here, but the connection is not.
					statement = connection.prepareStatement(defaultSelectSql);
					result = executeStatement(statement, true);

					columns = getColumnNames(result);
				}
				finally
				{
					closeStatement(statement);
					closeResult(result);
				}
				// Keeps only schema attributes that exist as view columns. For example, [GRANTEE,
				// CONNECTAUTH, FOO] against dbauth becomes [GRANTEE, CONNECTAUTH]. If no metadata
				// came back, the list is left as it was.
				if(columns != null)
					attrs.retainAll(columns);

				// Joins the surviving names into a comma-separated column list. A null from
				// listToCsv, or a null attribute list, makes the query fall back to *.
				cols = Util.listToCsv(attrs);
				// end whitelisting
			}
			// if no columns returned assume all
			if ( cols == null ) 
				cols = "*";

			// Given the example above and an identity, the result reads select GRANTEE,CONNECTAUTH
			// from syscat.dbauth where GRANTEE=? in the list format used by Util.listToCsv.
			StringBuffer buf = new StringBuffer();
			buf.append("select ");
			buf.append(cols);
			buf.append(" from ");
			buf.append(acctSchema ? "syscat.dbauth" : "syscat.roles");
			// With an identity, the query has exactly one parameter, which callers bind to
			// position 1.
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

		// These stay null until assigned, so the finally block can close whatever was opened.
		PreparedStatement statement = null;
		ResultSet result = null;
		String sql = null;
		ResourceObject roObj = null;
		List<Permission> perm = null;
		Map<String, Object> map = new HashMap<String, Object>();
		Map<String, Object> additionalMap = null;
		List<String> rolesList = null;

		try {
			// Tags log output with the identity for the whole lookup; the finally block always
			// clears it.
			LoggerUtil.setNativeIdentity(nativeIdentifier);
			
			boolean acctSchema = isAccount(schema);
			String identityAttribute = schema.getIdentityAttribute();

			// Role branch: the catalog row must exist before roles or permissions are gathered.
			if (!acctSchema) {
				// pull back information from syscat.roles
		    	sql = getIterateSQLDB2( schema, nativeIdentifier, connection );
		    	if (_log.isDebugEnabled())
		    		_log.debug(sql);

		    	statement = getStatement( connection, sql );
		    	statement.setString( 1, nativeIdentifier );
		    	result = executeStatement( statement, true );
		    	// Each call passes a fresh rule state, so a configured build-map rule sees no
		    	// state from earlier objects.
		    	map = buildMap( result, schema, new HashMap(), connection );

		    	// Roles and permissions are added only when the role row produced at least one
		    	// value.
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

				// Account branch: the SQL is built first, but runs only after permissions and
				// roles are collected. The account map can therefore hold entitlements even when
				// the user has no dbauth row.
				sql = getIterateSQLDB2( schema, nativeIdentifier, connection );

				// Get direct permissions
				if( schema.includePermissions() )
					perm = getDirectPermissions(nativeIdentifier, connection);

				if ( perm != null && perm.size() > 0)
					map.put("directPermissions", perm);

				// Role memberships are stored under "roles" only when at least one exists.
				rolesList = getAssignedRoles( nativeIdentifier, connection );
				if (rolesList != null && rolesList.size() > 0)
					map.put( "roles", rolesList );

				if (_log.isDebugEnabled())
					_log.debug(sql);

				statement = getStatement( connection, sql );
				statement.setString( 1, nativeIdentifier );

				result = executeStatement( statement, true );
				// The dbauth row's values are merged over the permissions and roles already in the
				// map. A null result, when there is no row, adds nothing.
				additionalMap = buildMap( result, schema, new HashMap(), connection );
				if ( additionalMap != null ) {
					map.putAll( additionalMap );
				}

				// make sure the identity attribute is set
				if ( map.size() > 0 && map.get(identityAttribute) == null )
					map.put( identityAttribute, nativeIdentifier );
			}
			
			// Fewer than two entries means not found. For example, an account with no dbauth row
			// but role R1 has {roles} plus the identity added above, which is two entries, so it
			// is returned. A role whose row has only ROLENAME non-null has one entry and is
			// reported missing.
			if ( map == null || ( map != null && map.size() <= 1 ) )
				throw new ObjectNotFoundException(new Message("con_db2_get_object_not_found",nativeIdentifier).getLocalizedMessage());

			// Use the default implementation to promote the attributes.
			if ( map != null )            
				roObj = defaultTransformObject( schema, map );
		}
		catch(ObjectNotFoundException onfe){
			// Passed through unchanged, so callers can tell a missing object apart from other
			// failures, which are wrapped below.
			throw onfe;
		}
		catch ( Exception e ) {
			//If exception is any other than ObjectNotFoundException
			throw new ConnectorException("Error while trying to get Details for object " + nativeIdentifier +
					". SQL[" + sql + "]" + e.toString());	
		}
		finally {
			// Cleanup runs on every path, and the log context set at the start is always removed.
			closeResult( result );
			closeStatement(statement);
			statement = null;
			result = null;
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

		// Returns a new list on every call. It is never null, and it is empty when nothing is
		// granted or the query fails.
		PreparedStatement state = null;
		ResultSet res = null;
		List<String> roleList = new ArrayList<String>();
		try {
			// SYSCAT.ROLEAUTH rows name the roles granted to a grantee, whether the grantee is a
			// user or a role.
			String statementString = "SELECT ROLENAME FROM SYSCAT.ROLEAUTH WHERE GRANTEE=?";
			state = connection.prepareStatement(statementString);
			if (_log.isDebugEnabled())
				_log.debug(statementString);
			state.setString(1, objectName);
			res = state.executeQuery();

			if (res != null) {
				while (res.next()) {
					// Role names are trimmed so they compare equal to names read from
					// syscat.roles.
					roleList.add(res.getString("ROLENAME").trim());
				}
		
			}
		} catch (SQLException e) {
			// Errors are logged at debug level only; the caller gets the roles read before the
			// failure.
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

		// Without a rule, buildMapFromResultSet reads the first row; with a rule, the rule alone
		// decides how the result is read.
		Map<String, Object> map = null;

		// The rule name comes from the application attribute buildMapRule.
		String buildMapRuleName = (String) getStringAttribute("buildMapRule");
		// Without a BuildMapRule the map is built from the result set columns.
		if ( buildMapRuleName != null ) {
			Map<String, Object> params = new HashMap<String, Object>();
			params.put("application", getApplication());
			params.put("result", result);
			params.put("schema", schema);
			params.put("state", ruleState);
			params.put("connection", conn );
			// The rule receives the application, the open result set, the schema, the caller's
			// state map and the connection.
			Object o = runRule(buildMapRuleName, params);
			// Any return other than a Map, including null, is treated as a rule error.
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

		// Uses the metadata column names as map keys, so aliased columns appear under their alias.
		Map<String, Object> map = new HashMap<String, Object>();
		try {
			List<String> columnLabels = getColumnNames( result );
			String columnValue;
			Object value;

			// Reads only the first row. Callers query by identity, so at most one row is expected.
			if (result.next()) {
				for (String column : columnLabels) {
					if (_log.isDebugEnabled())
						_log.debug("Building attribute ["+ column + "]");

					columnValue = result.getString( column );
					value = columnValue;
					// Null column values are left out, which keeps them from counting toward
					// getObjectDetailsMap's size check.
					if (value != null)
						map.put( column, value );
				}
			}
		} catch (SQLException e) {
			throw new ConnectorException(e);
		}

		// An empty map becomes null, so "no row" and "row with only null values" look the same to
		// callers.
		return (map.size() != 0 ? map : null );
	}

	@Override
	public JDBCObjectIterator iterateObjects(String objectClass, Filter filter, Map<String, Object> map)
			throws ConnectorException {
		// getSchema runs before the try, so a failure there reaches the caller without the debug
		// logging and wrapping below.
		Schema schema = getSchema( objectClass );
		JDBCObjectIterator iter = null;
		Connection conn = null;
		Set objList = null;

		try {
			// Opens a connection that outlives this method: the iterator keeps it for per-object
			// queries and closes it in close.
			conn = getConnection( schema, null );
			objList = getObjectSet( schema, objectClass, conn );
	    	// Collects all identities up front; details are fetched lazily, one object per next
	    	// call.
	    	iter = new DB2ServerObjectIterator( schema, conn, objectClass, objList.iterator() );
		}
		catch ( Exception ge ) {
			if (_log.isDebugEnabled())
				_log.debug("General Exception: ", ge); 
			// On failure no iterator owns the connection, so it is closed here before the error is
			// wrapped.
			closeConnection( conn );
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
		// Only DIRECT_PERMISSIONS is advertised, which matches the permissions getObjectDetailsMap
		// adds when the schema asks for them.
		List<Application.Feature> features = new ArrayList<Application.Feature>();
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
		// Connection settings shown in configuration, with hints for the login, secret password,
		// JDBC URL form and DB2 driver class.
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

		// The identity has already been trimmed, so padded input matches catalog names.
		Schema schema = getSchema( objectType );
		ResourceObject obj = null;
		Connection conn = null;

		try {
			// Opens a connection per lookup, which the finally block always closes.
			conn = getConnection (schema, null);
			obj = getObjectDetailsMap( schema, attribute , conn );
		}catch(ObjectNotFoundException exc)
		{
			// Passed through unchanged, so callers can tell "not found" from other failures.
			throw exc;
		}
		catch ( Exception exc ) {
			// A null schema means the object type is not defined, which gets its own exception
			// type.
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
			// Sets the logging context for the test; this method does not clear it.
			LoggerUtil.setApplication(getApplication().getName());
			LoggerUtil.setAppType(getApplication().getType());
			LoggerUtil.setOperation(LoggerUtil.opTestConfiguration);
			Schema schema = getSchema("account");
			// A configuration without a password fails with an explicit message before any
			// connection is attempted.
			Object passwObj = getSchemaConfig(schema, "password");
			if (passwObj == null)
				throw new ConnectorException("Attribute [password] is required and does not have a value.");
			// Opening a connection is the test itself; the connection is closed right away in
			// finally.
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
	 * Lists the roles that an authorization id of the given type holds, using the
	 * SYSPROC.AUTH_LIST_ROLES_FOR_AUTHID table function. Callers pass type U for users. SQL errors
	 * are logged and give a partial or empty list.
	 */
	private List<String> getConnectedRoles(Connection conn, String impersonateUserName, String impersonateUserRole){
		
		List<String> rolesConnectedToEntity = new ArrayList<String>();
		PreparedStatement getConnectedRolesStatement = null;

        ResultSet getConnectedRolesResultSet = null;
          try {
        	  if (_log.isDebugEnabled())
        		  _log.debug(_listRolesConnected.toString());

        	  // _listRolesConnected is built by db2queries, so handleObjectRequest's call to
        	  // db2queries must come before any caller of this method.
        	  getConnectedRolesStatement = conn.prepareStatement(_listRolesConnected.toString());
              // The two parameters are the authorization id and its type, in that order.
              getConnectedRolesStatement.setString(1, impersonateUserName);
              getConnectedRolesStatement.setString(2, impersonateUserRole);
              getConnectedRolesResultSet = getConnectedRolesStatement.executeQuery();

                  while(getConnectedRolesResultSet.next()){
                       String role = getConnectedRolesResultSet.getString("ROLENAME");
                       // Null role names are skipped, so the list holds only usable names.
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
    /**
     * The log object for this class.
     */
    private static Log _log = LogFactory
            .getLog(DB2WindowsServerConnector.class);


    /**
     * Gathers direct permissions in a fixed order: table, schema, index, tablespace, package,
     * method, function, procedure. With op Get, each helper logs and skips its own SQL failure, so
     * a failing category does not stop the rest.
     */
    private List<Permission> getDirectPermissions(String group, Connection con) throws ConnectorException {
        List<Permission> toReturn = new ArrayList<Permission>();

        String op = "Get";
        try {
            // Rebuilds the permission queries that the helpers below read.
            this.db2PermissionsQuery();
            this.tablePerms(toReturn, op, group, con);
            this.schemaPerms(toReturn, op, group, con);
            this.indexPerms(toReturn, op, group, con);
            this.tableSpacePerms(toReturn, op, group, con);
            this.packagePerms(toReturn, op, group, con);
            this.methodPerms(toReturn, op, group, con);
            this.functionPerms(toReturn, op, group, con);
            this.procedurePerms(toReturn, op, group, con);
        } catch (Exception e) {
            // Only failures that escape the helpers reach here; they are wrapped with a localized
            // message.
            throw new ConnectorException(new Message("con_db2_direct_permission_error").getLocalizedMessage(), e);
        }
        return toReturn;
    }

    /**
     * Lists table grants for one grantee. Get turns them into Permission objects and Remove
     * revokes them; Add and Set do nothing.
     */
    public void tablePerms(List<Permission> toReturn, String op, String group, Connection con) throws SQLException {

        PreparedStatement tablePerms = null;
        ResultSet resultTablePerm = null;
        try {

            if (_log.isDebugEnabled()) {
                _log.debug(_getTablePermsQuery.toString());
            }
            tablePerms = con.prepareStatement(_getTablePermsQuery.toString());
            tablePerms.setString(1, group);

            resultTablePerm = tablePerms.executeQuery();

            // Ops are compared case-insensitively. A Get with no rows adds nothing.
            if (op.equalsIgnoreCase("Get")) {
                this.processResultSet(resultTablePerm, "TABLE", toReturn);
            } else if (op.equalsIgnoreCase("Add") || op.equalsIgnoreCase("Set")) {
            } else if (op.equalsIgnoreCase("Remove")) {
                // Remove revokes every listed grant on the same connection, one statement per
                // table row.
                this.removeAllDirectPermission(resultTablePerm, "TABLE", group, con);
            }

        } catch (SQLException e) {
            // For Get and other ops the failure is only logged. For Remove it is rethrown, so
            // deleteAccount stops at the first failed category.
            if (_log.isDebugEnabled()) {
                _log.debug("Skipping direct permission on TABLE for object " + group);
            }
            if (op.equalsIgnoreCase("Remove")) {
                throw new SQLException(e);
            }
        } finally {
            closeResult(resultTablePerm);
            closeStatement(tablePerms);

            tablePerms = null;
            resultTablePerm = null;
        }
    }

    /**
     * Revokes every database authority the grantee holds, reading the grantee's DBAUTH row. Any
     * SQL failure is rethrown.
     */
    public void dbPerms(Connection con, String group) throws SQLException {

        PreparedStatement dbPerms = null;
        ResultSet resultDbPerm = null;
        try {

            if (_log.isDebugEnabled()) {
                _log.debug(_getDbPermsQuery.toString());
            }
            dbPerms = con.prepareStatement(_getDbPermsQuery.toString());
            dbPerms.setString(1, group);

            resultDbPerm = dbPerms.executeQuery();
            // DATABASE mode translates each DBAUTH column name through _permissionsTarget into an
            // authority keyword.
            this.removeAllDirectPermission(resultDbPerm, "DATABASE", group, con);

        } catch (SQLException e) {
            if (_log.isDebugEnabled()) {
                _log.debug("Skipping permission on database for object " + group);
            }
            throw new SQLException(e);
        } finally {
            closeResult(resultDbPerm);
            closeStatement(dbPerms);

            dbPerms = null;
            resultDbPerm = null;
        }

    }

    /**
     * Issues one REVOKE per result row, built from the row's TARGET and every later column holding
     * G or Y. Column 1 is skipped because the queries select TARGET first.
     */
    private void removeAllDirectPermission(ResultSet res, String type, String group, Connection con) throws SQLException {

        ResultSetMetaData rsmd = res.getMetaData();
        int nbColumn = rsmd.getColumnCount();
        String target;
        String value = "";
        PreparedStatement ps = null;
        StringBuilder grants = new StringBuilder();
        // Each row is one target object, so each row gets its own REVOKE statement.
        while (res.next()) {
            // DATABASE revokes name no object, so TARGET is not read. Routines revoke on
            // "SPECIFIC <type> <TARGET>", and every other type revokes on "<type> <TARGET>".
            if (type.equalsIgnoreCase("DATABASE")) {
                target = type;
            } else if (type.equalsIgnoreCase("FUNCTION") || type.equalsIgnoreCase("PROCEDURE") || type.equalsIgnoreCase("METHOD")) {
                target = "SPECIFIC " + type + " " + res.getString("TARGET");
            } else {
                target = type + " " + res.getString("TARGET");
            }
            // Cleared per row, so one REVOKE never lists rights belonging to another object.
            grants = new StringBuilder();
            // Columns run from 2 to the column count inclusive, because JDBC indexes start at 1
            // and column 1 is TARGET.
            for (int i = 2; i < nbColumn + 1; i++) {

                // G and Y both mean the right is held (G presumably grantable), so both are
                // revoked.
                if (res.getString(i).equalsIgnoreCase("G") || res.getString(i).equalsIgnoreCase("Y")) {
                    if (rsmd.getColumnName(i) != null) {
                        if (type.equalsIgnoreCase("DATABASE")) {
                            // For DATABASE the keyword comes from _permissionsTarget; for example,
                            // CONNECTAUTH becomes " CONNECT ". Other types use the column alias,
                            // such as SELECT.
                            value = JDBCUtil.useQuoteForScripts(_permissionsTarget.get(rsmd.getColumnName(i)), "\"", singleQuote, false);
                            grants.append(value);
                            grants.append(" , ");
                        } else {
                            value = JDBCUtil.useQuoteForScripts(rsmd.getColumnName(i), "\"", singleQuote, false);
                            grants.append(value);
                            grants.append(" , ");
                        }

                    }

                }
            }
            // Removes the last comma appended after the final right, leaving only its surrounding
            // spaces.
            grants.deleteCharAt(grants.lastIndexOf(","));

            try {
                // The whole target phrase goes through JDBCUtil.useQuoteForScripts before it is
                // embedded in the statement.
                target = JDBCUtil.useQuoteForScripts(target, "\"", singleQuote, false);
                // Tablespaces take OF and routines add RESTRICT. For example, a FUNCTION row with
                // TARGET S1.F1 and EXECUTE Y yields REVOKE EXECUTE ON SPECIFIC FUNCTION S1.F1 FROM
                // USER "BOB" RESTRICT, with the pieces quoted as above.
                String query = " REVOKE " + grants.toString() + (type.equalsIgnoreCase("TABLESPACE") ? " OF " : " ON ") + target + " FROM USER " + wrapInputInDoubleQuotes(group, false)
                        + ((type.equalsIgnoreCase("FUNCTION") || type.equalsIgnoreCase("PROCEDURE") || type.equalsIgnoreCase("METHOD")) ? " RESTRICT " : " ");

                if (_log.isDebugEnabled()) {
                    _log.debug(query);
                }
                // Executed through prepareCall with no parameters, since all values are already in
                // the text.
                ps = con.prepareCall(query);
                ps.execute();
            } catch (SQLException e) {
                throw new SQLException(e);
            } finally {
                closeStatement(ps);
                ps = null;
            }
        }

    }

    /**
     * Turns each row into one Permission per held right. The target is the type plus TARGET, for
     * example TABLE S1.T1. Rights read like SELECT : GRANT for G and SELECT : YES for Y. Other
     * values, such as N, produce nothing.
     */
    public void processResultSet(ResultSet res, String tagetType, List<Permission> toReturn) throws SQLException {

        Permission p = new Permission();
        ResultSetMetaData rsmd = res.getMetaData();
        int nbColumn = rsmd.getColumnCount();

        while (res.next()) {
            StringBuilder b = new StringBuilder();
            String tar = new String();
            b.append(tagetType);
            b.append(" " + res.getString("TARGET"));
            tar = b.toString();

            // Starts at column 2 because column 1 is TARGET; the metadata column name gives the
            // right, taken from the query's alias.
            for (int i = 2; i < nbColumn + 1; i++) {
                p = new Permission();
                // Each held right gets a new Permission object, so entries in toReturn never share
                // state.
                if (res.getString(i).equalsIgnoreCase("G")) {
                    StringBuilder c = new StringBuilder();
                    c.append(rsmd.getColumnName(i));
                    c.append(" : GRANT ");
                    p.setRights(c.toString());
                    p.setTarget(tar);
                    toReturn.add(p);
                } else if (res.getString(i).equalsIgnoreCase("Y")) {
                    StringBuilder c = new StringBuilder();
                    c.append(rsmd.getColumnName(i));
                    c.append(" : YES ");
                    p.setRights(c.toString());
                    p.setTarget(tar);
                    toReturn.add(p);
                }
            }
        }
    }

    /**
     * Schema grants: ALTERIN, CREATEIN and DROPIN per schema. Ops and error handling follow
     * tablePerms.
     */
    public void schemaPerms(List<Permission> toReturn, String op, String group, Connection con) throws SQLException {

        PreparedStatement schemaPerms = null;
        ResultSet resultSchemaPerm = null;
        try {

            if (_log.isDebugEnabled()) {
                _log.debug(_getSchemaPermsQuery.toString());
            }
            schemaPerms = con.prepareStatement(_getSchemaPermsQuery.toString());
            schemaPerms.setString(1, group);

            resultSchemaPerm = schemaPerms.executeQuery();

            if (op.equalsIgnoreCase("Get")) {
                this.processResultSet(resultSchemaPerm, "SCHEMA", toReturn);
            } else if (op.equalsIgnoreCase("Add") || op.equalsIgnoreCase("Set")) {
            } else if (op.equalsIgnoreCase("Remove")) {
                this.removeAllDirectPermission(resultSchemaPerm, "SCHEMA", group, con);
            }

        } catch (SQLException e) {
            if (_log.isDebugEnabled()) {
                _log.debug("Skipping direct permission on SCHEMA for object " + group);
            }
            if (op.equalsIgnoreCase("Remove")) {
                throw new SQLException(e);
            }
        } finally {
            closeResult(resultSchemaPerm);
            closeStatement(schemaPerms);

            schemaPerms = null;
            resultSchemaPerm = null;
        }
    }

    /**
     * Index grants, which carry only CONTROL. Ops and error handling follow tablePerms.
     */
    public void indexPerms(List<Permission> toReturn, String op, String group, Connection con) throws SQLException {
        PreparedStatement indexPerms = null;
        ResultSet resultIndexPerm = null;
        try {

            if (_log.isDebugEnabled()) {
                _log.debug(_getIndexPermsQuery.toString());
            }
            indexPerms = con.prepareStatement(_getIndexPermsQuery.toString());
            indexPerms.setString(1, group);

            resultIndexPerm = indexPerms.executeQuery();

            if (op.equalsIgnoreCase("Get")) {
                this.processResultSet(resultIndexPerm, "INDEX", toReturn);
            } else if (op.equalsIgnoreCase("Add") || op.equalsIgnoreCase("Set")) {
            } else if (op.equalsIgnoreCase("Remove")) {
                this.removeAllDirectPermission(resultIndexPerm, "INDEX", group, con);
            }

        } catch (SQLException e) {
            if (_log.isDebugEnabled()) {
                _log.debug("Skipping direct permission on INDEX for object " + group);
            }
            if (op.equalsIgnoreCase("Remove")) {
                throw new SQLException(e);
            }
        } finally {
            closeResult(resultIndexPerm);
            closeStatement(indexPerms);

            indexPerms = null;
            resultIndexPerm = null;
        }
    }

    /**
     * View grants. Ops and error handling follow tablePerms; this method reads _getViewPermsQuery
     * as db2PermissionsQuery leaves it.
     */
    public void viewPerms(List<Permission> toReturn, String op, String group, Connection con) throws SQLException {
        PreparedStatement viewPerms = null;
        ResultSet resultViewPerm = null;
        try {

            if (_log.isDebugEnabled()) {
                _log.debug(_getViewPermsQuery.toString());
            }
            viewPerms = con.prepareStatement(_getViewPermsQuery.toString());
            viewPerms.setString(1, group);

            resultViewPerm = viewPerms.executeQuery();

            if (op.equalsIgnoreCase("Get")) {
                this.processResultSet(resultViewPerm, "VIEW", toReturn);
            } else if (op.equalsIgnoreCase("Add") || op.equalsIgnoreCase("Set")) {

            } else if (op.equalsIgnoreCase("Remove")) {
                this.removeAllDirectPermission(resultViewPerm, "VIEW", group, con);
            }

        } catch (SQLException e) {
            if (_log.isDebugEnabled()) {
                _log.debug("Skipping direct permission on VIEW for object " + group);
            }
            if (op.equalsIgnoreCase("Remove")) {
                throw new SQLException(e);
            }
        } finally {
            closeResult(resultViewPerm);
            closeStatement(viewPerms);
            viewPerms = null;
            resultViewPerm = null;
        }
    }

    /**
     * Package grants: CONTROL, BIND and EXECUTE per package. Ops and error handling follow
     * tablePerms.
     */
    public void packagePerms(List<Permission> toReturn, String op, String group, Connection con) throws SQLException {
        PreparedStatement packagePerms = null;
        ResultSet resultPackPerm = null;
        try {

            if (_log.isDebugEnabled()) {
                _log.debug(_getPackPermsQuery.toString());
            }
            packagePerms = con.prepareStatement(_getPackPermsQuery.toString());
            packagePerms.setString(1, group);

            resultPackPerm = packagePerms.executeQuery();

            if (op.equalsIgnoreCase("Get")) {
                this.processResultSet(resultPackPerm, "PACKAGE", toReturn);
            } else if (op.equalsIgnoreCase("Add") || op.equalsIgnoreCase("Set")) {
            } else if (op.equalsIgnoreCase("Remove")) {
                this.removeAllDirectPermission(resultPackPerm, "PACKAGE", group, con);
            }

        } catch (SQLException e) {
            if (_log.isDebugEnabled()) {
                _log.debug("Skipping direct permission on PACKAGE for object " + group);
            }
            if (op.equalsIgnoreCase("Remove")) {
                throw new SQLException(e);
            }
        } finally {
            closeResult(resultPackPerm);
            closeStatement(packagePerms);
            packagePerms = null;
            resultPackPerm = null;
        }

    }

	/**
	 * Routine grants restricted to methods. The Remove path revokes through SPECIFIC METHOD with
	 * RESTRICT.
	 */
	public void methodPerms(List<Permission> perms, String op,
			String username, Connection connection) throws SQLException {
		PreparedStatement methodPermsStatement = null;
		ResultSet methodPermsResultSet = null;
		try {
			_log.debug(_getRoutinePermsQuery.toString());
			methodPermsStatement = connection
					.prepareStatement(_getRoutinePermsQuery.toString());
			methodPermsStatement.setString(1, username);
			// M selects methods in the ROUTINETYPE filter of the shared routine query.
			methodPermsStatement.setString(2, "M");
			methodPermsResultSet = methodPermsStatement.executeQuery();
			if (op.equalsIgnoreCase("Get")) {
				processResultSet(methodPermsResultSet, "METHOD", perms);
			} else if (op.equalsIgnoreCase("Add")
					|| op.equalsIgnoreCase("Set")) {

			} else if (op.equalsIgnoreCase("Remove")) {
				removeAllDirectPermission(methodPermsResultSet,
						"METHOD", username, connection);
			}
		} catch (SQLException e) {
			_log.debug("Skipping direct permission on METHOD for object "
					+ username);
			if (op.equalsIgnoreCase("Remove"))
				throw new SQLException(e);
		} finally {
			closeResult(methodPermsResultSet);
			closeStatement(methodPermsStatement);
			methodPermsStatement = null;
			methodPermsResultSet = null;
		}
	}

	/**
	 * Tablespace USE grants. The Remove path builds REVOKE ... OF TABLESPACE rather than ON.
	 */
	public void tableSpacePerms(List<Permission> perms, String op,
			String username, Connection connection) throws SQLException {
		PreparedStatement tableSpacePermsStatement = null;
		ResultSet tableSpacePermsResultSet = null;
		try {
			_log.debug(_getTableSpacePermsQuery.toString());
			tableSpacePermsStatement = connection
					.prepareStatement(_getTableSpacePermsQuery.toString());
			tableSpacePermsStatement.setString(1, username);
			tableSpacePermsResultSet = tableSpacePermsStatement
					.executeQuery();
			if (op.equalsIgnoreCase("Get")) {
				processResultSet(tableSpacePermsResultSet, "TABLESPACE",
						perms);
			} else if (op.equalsIgnoreCase("Add")
					|| op.equalsIgnoreCase("Set")) {

			} else if (op.equalsIgnoreCase("Remove")) {
				removeAllDirectPermission(tableSpacePermsResultSet,
						"TABLESPACE", username, connection);
			}
		} catch (SQLException e) {
			_log.debug("Skipping direct permission on tableSpacePerms for object "
					+ username);
			if (op.equalsIgnoreCase("Remove"))
				throw new SQLException(e);
		} finally {
			closeResult(tableSpacePermsResultSet);
			closeStatement(tableSpacePermsStatement);
			tableSpacePermsStatement = null;
			tableSpacePermsResultSet = null;
		}
	}

	/**
	 * Routine grants restricted to functions, selected by type letter F.
	 */
	public void functionPerms(List<Permission> perms, String op,
			String username, Connection connection) throws SQLException {
		PreparedStatement functionPermsStatement = null;
		ResultSet functionPermsResultSet = null;
		try {
			_log.debug(_getRoutinePermsQuery.toString());
			functionPermsStatement = connection
					.prepareStatement(_getRoutinePermsQuery.toString());
			functionPermsStatement.setString(1, username);
			functionPermsStatement.setString(2, "F");
			functionPermsResultSet = functionPermsStatement.executeQuery();
			if (op.equalsIgnoreCase("Get")) {
				processResultSet(functionPermsResultSet, "FUNCTION",
						perms);

			} else if (op.equalsIgnoreCase("Add")
					|| op.equalsIgnoreCase("Set")) {

			} else if (op.equalsIgnoreCase("Remove")) {
				removeAllDirectPermission(functionPermsResultSet,
						"FUNCTION", username, connection);
			}
		} catch (SQLException e) {
			_log.debug("Skipping direct permission on FUNCTION for object "
					+ username);
			if (op.equalsIgnoreCase("Remove"))
				throw new SQLException(e);
		} finally {
			closeResult(functionPermsResultSet);
			closeStatement(functionPermsStatement);
			functionPermsStatement = null;
			functionPermsResultSet = null;
		}
	}

	/**
	 * Routine grants restricted to procedures, selected by type letter P. This method catches
	 * every Exception, not just SQLException, so any failure is swallowed for Get and rethrown for
	 * Remove.
	 */
	public void procedurePerms(List<Permission> perms, String op,
			String username, Connection connection) throws SQLException {
		PreparedStatement procedurePermsStatement = null;
		ResultSet procedurePermsResultSet = null;
		try {
			_log.debug(_getRoutinePermsQuery.toString());
			procedurePermsStatement = connection
					.prepareStatement(_getRoutinePermsQuery.toString());
			procedurePermsStatement.setString(1, username);
			procedurePermsStatement.setString(2, "P");
			procedurePermsResultSet = procedurePermsStatement.executeQuery();
			if (op.equalsIgnoreCase("Get")) {
				processResultSet(procedurePermsResultSet, "PROCEDURE",
						perms);
			} else if (op.equalsIgnoreCase("Add")
					|| op.equalsIgnoreCase("Set")) {

			} else if (op.equalsIgnoreCase("Remove")) {
				removeAllDirectPermission(procedurePermsResultSet,
						"PROCEDURE", username, connection);
			}
		} catch (Exception e) {
			// Only the exception's text is logged, at debug level.
			_log.debug("Excepti is " + e);
			if (op.equalsIgnoreCase("Remove"))
				throw new SQLException(e);
		} finally {
			closeResult(procedurePermsResultSet);
			closeStatement(procedurePermsStatement);
			procedurePermsStatement = null;
			procedurePermsResultSet = null;
		}
	}

	/**
	 * Rebuilds every permission query from fresh builders, so repeated calls never append text
	 * twice. Each query selects a TARGET column first and takes the grantee as parameter 1.
	 */
	public void db2PermissionsQuery() {
		_getTablePermsQuery = new StringBuilder();
		_getRoutinePermsQuery = new StringBuilder();
		_getIndexPermsQuery = new StringBuilder();
		_getPackPermsQuery = new StringBuilder();
		_getSchemaPermsQuery = new StringBuilder();
		_getTableSpacePermsQuery = new StringBuilder();
		_getViewPermsQuery = new StringBuilder();
		_getDbPermsQuery = new StringBuilder();

		// Authority columns are aliased to bare privilege names, so processResultSet and
		// removeAllDirectPermission can use the metadata column names as rights directly.
		_getTablePermsQuery
				.append("SELECT  TABSCHEMA || '.' || TABNAME AS TARGET, CONTROLAUTH AS CONTROL, ALTERAUTH AS ALTER, DELETEAUTH AS DELETE, INDEXAUTH AS INDEX, INSERTAUTH AS INSERT, REFAUTH AS REFERENCES, SELECTAUTH AS SELECT, UPDATEAUTH AS UPDATE FROM SYSCAT.TABAUTH WHERE GRANTEE=?");

		// Targets are schema plus SPECIFICNAME, which fits the SPECIFIC FUNCTION, PROCEDURE or
		// METHOD form used when revoking.
		_getRoutinePermsQuery
				.append(" SELECT SCHEMA || '.' || SPECIFICNAME AS TARGET, EXECUTEAUTH AS EXECUTE FROM SYSCAT.ROUTINEAUTH WHERE GRANTEE=? AND ROUTINETYPE=?");

		_getIndexPermsQuery
				.append(" SELECT INDSCHEMA || '.' || INDNAME AS TARGET, CONTROLAUTH AS CONTROL FROM SYSCAT.INDEXAUTH WHERE GRANTEE=?");

		_getPackPermsQuery
				.append("SELECT PKGSCHEMA || '.' || PKGNAME AS TARGET, CONTROLAUTH AS CONTROL, BINDAUTH AS BIND, EXECUTEAUTH AS EXECUTE FROM SYSCAT.PACKAGEAUTH WHERE GRANTEE=?");

		_getSchemaPermsQuery
				.append(" SELECT SCHEMANAME AS TARGET, ALTERINAUTH AS ALTERIN, CREATEINAUTH AS CREATEIN, DROPINAUTH AS DROPIN FROM SYSCAT.SCHEMAAUTH WHERE GRANTEE=?");

		_getTableSpacePermsQuery
				.append("SELECT TBSPACE AS TARGET, USEAUTH AS USE FROM SYSCAT.TBSPACEAUTH WHERE GRANTEE=?");

		// SELECT * returns every DBAUTH column, so dbPerms sees all authorities without listing
		// them.
		_getDbPermsQuery.append("SELECT * FROM SYSCAT.DBAUTH WHERE GRANTEE=? ");
	}

	/**
	 * Processes the plan request by request and records a separate result on each. A failure in
	 * one request is recorded and does not stop the others; only errors outside the per-request
	 * handling fail the whole call.
	 */
	@Override
	public ProvisioningResult provision(ProvisioningPlan plan)
			throws GeneralException {

		ProvisioningResult result = new ProvisioningResult();
		Schema schema = null;
		// The overall result starts as committed and changes only in the outer catch below.
		result.setStatus(ProvisioningResult.STATUS_COMMITTED);

		if (plan != null) {
			try {
				if (_log.isDebugEnabled()) {
					_log.debug("Provisioning plan: ");
					_log.debug(this.getLoggingPlan(plan).toXml());
				}
                // getAllRequests covers both account and role requests, handled in plan order.
                List requests = plan.getAllRequests();

                if (Util.size(requests) > 0) {

                    ProvisioningResult accountresult = null;
                    for (Iterator iterator = requests
                            .iterator(); iterator.hasNext();) {

                        ProvisioningPlan.AbstractRequest req = (ProvisioningPlan.AbstractRequest) iterator
                                .next();
                        try {

                            // A new result per request, so no status or error carries over to the
                            // next request.
                            accountresult = new ProvisioningResult();
                            LoggerUtil.setNativeIdentity(req.getNativeIdentity());
                            // The schema chosen for one request is handed to the next; see
                            // schemaForRequest for when it is reused.
                            schema = schemaForRequest(req, schema);

                            String objectType = schema.getObjectType();
                            LoggerUtil.setObjectType(objectType);
                            // Opens its own connection, so requests do not share a transaction or
                            // connection.
                            handleObjectRequest(req);
                            accountresult
                                    .setStatus(ProvisioningResult.STATUS_COMMITTED);

                        } catch (Exception e) {
                            accountresult
                                    .setStatus(ProvisioningResult.STATUS_FAILED);
                            if (_log.isErrorEnabled()) {
                                _log.error(
                                        "\nException occured in handling Object Request. ",
                                        e);
                            }
                            // The failure goes to shouldRetry together with this request's result
                            // before the error text is added.
                            shouldRetry(e, null, accountresult);
                            if (_log.isErrorEnabled()) {
                                _log.error("Set status retry");
                            }
                            accountresult.addError(e.getMessage());
                            req.setResult(accountresult);
                            // The failed request keeps its failed result and skips the read-back
                            // below.
                            continue;
                        }

                        // After a successful non-delete request, accounts are read back so the
                        // result carries the current object. Role requests get no object.
                        if ((accountresult.getStatus()
                                .equals(ProvisioningResult.STATUS_COMMITTED))

                                && !(req.getOp()
                                .equals(ProvisioningPlan.ObjectOperation.Delete))

                                ) {

                            String objectType = req.getType();
                            String grpNativeIdetity = req.getNativeIdentity();
                            if (objectType != null
                                    && objectType
                                    .equals(ProvisioningPlan.OBJECT_TYPE_ACCOUNT)) {
                                // Create, Modify and Delete work on the upper-cased name; so does the read-back.
                                accountresult.setObject(getObject(objectType,
                                        grpNativeIdetity.toUpperCase(), null));
                            }
                        }
                        // Attaches the per-request result; a getObject failure above skips this
                        // and escapes to the outer catch.
                        req.setResult(accountresult);

                    }
                    // Logs the whole plan at error level once all requests are processed.
                    if (_log.isErrorEnabled()) {
                        _log.error("Provisioning Plan");
                        _log.error(this.getLoggingPlan(plan).toXml());
                    }
                }
			} catch (Exception e) {
				if (_log.isErrorEnabled())
					_log.error("\nException occured in handling Object Request. ",
							e);

				result.addError(e.getMessage());
				result.setStatus(ProvisioningResult.STATUS_FAILED);
				// Reached only by errors outside the per-request catch, such as a failed
				// read-back. The call then fails as a whole, after the overall result is marked
				// failed.
				throw new GeneralException(e);
			}
			if (_log.isDebugEnabled())
				_log.debug("Provisioning completed.");
		}

		if (_log.isDebugEnabled()) {
			_log.debug("provision complete : ");
			_log.debug(this.getLoggingPlan(plan).toXml());
		}

		return result;
	}

	/**
	 * Group requests reuse the schema passed in when it is not null and look up the group schema
	 * only when it is null. Account requests always look up the account schema.
	 */
	private Schema schemaForRequest(ProvisioningPlan.AbstractRequest request, Schema schema)
			throws SchemaNotDefinedException {

		if (request.isGroupRequest()) {
			if (schema == null) {
				schema = getSchema(ProvisioningPlan.OBJECT_TYPE_GROUP);
			}
		} else {

			schema = getSchema(ProvisioningPlan.OBJECT_TYPE_ACCOUNT);
		}
		return schema;
	}

	/**
	 * Runs one request on a connection of its own, which is closed in finally on every path. Every
	 * failure is wrapped in a ConnectorException for provision to record.
	 */
	private void handleObjectRequest(ProvisioningPlan.AbstractRequest objectReq) throws Exception {
		Connection connection = null;

		ProvisioningPlan.ObjectOperation op = objectReq.getOp();

		try {
			// The connection always comes from the account schema's settings, even for role
			// requests. db2queries then rebuilds the role-listing query that addRoleToLogin and
			// removeRoleFromLogin read.
			connection = getConnection(
					getSchema(ProvisioningPlan.OBJECT_TYPE_ACCOUNT), null);
			// Prepare all the required query
			db2queries();

			String nativeIdentity = objectReq.getNativeIdentity();
			// A request without an operation is refused before any catalog check.
			if (op == null || objectReq == null) {
				throw new ConnectorException("Request is not provided");
			}
			LoggerUtil.setOperation(op.toString());
			// Non-create requests must name an object that exists, so modify and delete can assume
			// the target is present.
			entityExistenceCheck(objectReq, connection, nativeIdentity);

			// Operations other than Create, Modify and Delete are accepted and do nothing.
			switch (op) {
			case Create:
				create(connection, objectReq);
				break;
			case Modify:
				modify(connection, objectReq);
				break;
			case Delete:
				delete(connection, objectReq);
				break;
			default:
				break;
			}

		} catch (Exception e) {
			if (_log.isDebugEnabled())
				_log.debug("Exception occured.", e);
			throw new ConnectorException(e);
		} finally {
			closeConnection(connection);
		}

	}

	/**
	 * Throws when a non-create request names an account or role that is not in the catalog. Create
	 * requests and empty identities skip the check.
	 */
	private void entityExistenceCheck(final ProvisioningPlan.AbstractRequest objectReq,
			final Connection connection, final String nativeIdentity)
			throws ConnectorException {

		ProvisioningPlan.ObjectOperation op = objectReq.getOp();
		if (!op.equals(ProvisioningPlan.ObjectOperation.Create) && Util.isNotNullOrEmpty(nativeIdentity)) {
			// Accounts are checked by upper-cased name, the same form create, modify and delete
			// use.
			if ((objectReq.isAccountRequest() && !this.checkForAccountExist(
					connection, nativeIdentity.trim().toUpperCase()))) {
				Message msg = new Message("con_db2_account_does_not_exist",
						new Object[] { nativeIdentity });
				throw new ConnectorException(msg.getLocalizedMessage());

			}
			// Roles are tried first exactly as given, then upper-cased, so either a quoted
			// mixed-case role or an ordinary upper-case role passes.
			if (objectReq.isGroupRequest()
					&& !this.checkIfRoleExists(connection, nativeIdentity)
					&& !this.checkIfRoleExists(connection, nativeIdentity.trim().toUpperCase())) {
				Message msg = new Message("con_db2_role_does_not_exist",
						new Object[] { nativeIdentity });
				throw new ConnectorException(msg.getLocalizedMessage());

			}

		}

	}

    /**
     * Authority keyword lookup filled by populatePermissionsMap. The constructor replaces this
     * initial map before filling it.
     */
    private HashMap<String, String> _permissionsTarget = new HashMap<String, String>();

    /**
     * Appends the common part of the user and role queries.
     */
    public void db2QueriesComman() {
        // Appends the base SELECT clauses. The builders must be empty first, which db2queries
        // ensures by creating new ones before calling this.
        _userQuery.append("  select ");
        _userQuery.append(" GRANTEE as username, ");
        _userQuery.append(" GRANTEETYPE as user_type, ");
        _userQuery.append(" GRANTOR as grantor, ");
        _userQuery.append(" GRANTORTYPE as grantor_type, ");
        _userQuery.append(" BINDADDAUTH as create_packages, ");
        _userQuery.append(" CREATETABAUTH as create_table, ");
        _userQuery.append(" CONNECTAUTH as connect_db, ");
        _userQuery.append(" NOFENCEAUTH as register_routines, ");
        _userQuery.append(" DBADMAUTH as db_admin_auth, ");
        _userQuery.append(" IMPLSCHEMAAUTH as create_schema, ");
        _userQuery.append(" LOADAUTH as access_load_utility, ");
        _userQuery.append(" EXTERNALROUTINEAUTH as create_ext_routine, ");
        _userQuery.append(" QUIESCECONNECTAUTH as connect_quiesced_db, ");
        _userQuery.append(" SECURITYADMAUTH as sec_admin_auth ");
        _userQuery.append(" from ");
        _userQuery.append(" syscat.dbauth ");
        _userQuery.append(" where ");
        _userQuery.append(" GRANTEETYPE='U' ");
        // The role query ends without a WHERE clause; db2queries adds the filter and ordering.
        _roleQuery.append(" select ");
        _roleQuery.append(" ROLENAME as rolename, ");
        _roleQuery.append(" ROLEID as role_id, ");
        _roleQuery.append(" CREATE_TIME as create_time, ");
        _roleQuery.append(" AUDITPOLICYID as audit_policy_id, ");
        _roleQuery.append(" AUDITPOLICYNAME as audit_policy_name, ");
        _roleQuery.append(" REMARKS as remark ");
        _roleQuery.append(" FROM ");
        _roleQuery.append(" SYSCAT.ROLES ");
    }

    /**
     * Resets the user, role and role-listing query builders and then fills them.
     * handleObjectRequest calls it before every request, so later readers always see complete
     * texts.
     */
    public void db2queries() {
        _userQuery = new StringBuilder();
        _roleQuery = new StringBuilder();
        _listRolesConnected = new StringBuilder();
        db2QueriesComman();
        // With _isFull, the queries page by name after _lastEntityName. Otherwise they look up one
        // name; for example, the user query ends ... GRANTEETYPE='U'  and  GRANTEE=?  order by
        // username.
        if (_isFull) {
            if (_lastEntityName.length() > 0)
            {
                _userQuery.append(" and ");
                _userQuery.append(" GRANTEE>? ");
            }
            _userQuery.append(" order by username ");
            if (_lastEntityName.length() > 0) {
                _roleQuery.append(" WHERE ");
                _roleQuery.append(" ROLENAME>? ");
                
            }
            _roleQuery.append(" order by rolename ");
        } else {
            // Look up a single entity by its name.
            _userQuery.append(" and ");
            _userQuery.append(" GRANTEE=? ");
            _userQuery.append(" order by username ");
            _roleQuery.append(" WHERE ");
            _roleQuery.append(" ROLENAME=? ");
            _roleQuery.append(" order by rolename ");
            
        }
        // Builds the two-parameter call to SYSPROC.AUTH_LIST_ROLES_FOR_AUTHID that
        // getConnectedRoles prepares, with authid first and type second.
        _listRolesConnected.append("  SELECT ");
        _listRolesConnected.append("  ROLENAME ");
        _listRolesConnected.append("  FROM TABLE ");
        _listRolesConnected.append("  ( SYSPROC.AUTH_LIST_ROLES_FOR_AUTHID (  ? , ?  ) )AS T ");
        
    }

    /**
     * Handles create requests. Role creation is refused with an UnsupportedOperationException
     * after the attribute check. Account creation requires attribute requests and an account that
     * does not exist yet.
     */
    public void create(Connection conn,
                       ProvisioningPlan.AbstractRequest object)
            throws ConnectorException {
        try {
            // The trimmed, upper-cased name is the form used for the existence check and for the
            // GRANT statements.
            String name = object.getNativeIdentity();

            if (name != null)
                name = name.trim().toUpperCase();
            // In the group and account tests below, && binds tighter than ||. So a request counts
            // as a group when its type is "group" or when isGroupRequest is true, and the account
            // test works the same way.
            List attrRequests = object.getAttributeRequests();

            // group request
            if (object.getType() != null 
                  && object.getType().equals("group")
                        || object.isGroupRequest()) {
                if (Util.size(attrRequests) == 0) {
                    throw new Exception(
                            "RoleRequest for ["
                                    + object.getNativeIdentity()
                                    + "] for ["
                                    + object.getApplication()
                                    + "] did not have any attribute requests.");
                }
                // Group creation always ends here; the caller receives it wrapped in a
                // ConnectorException.
                throw new UnsupportedOperationException("Role Create operation is not supported");
            } else if (object.getType() != null 
                            && object.getType().equals("account")
                            || object.isAccountRequest()) {
                if (Util.size(attrRequests) == 0) {
                    throw new Exception(
                            "RoleRequest for ["
                                    + object.getNativeIdentity()
                                    + "] for ["
                                    + object.getApplication()
                                    + "] did not have any attribute requests.");
                }
                // Creating an account that already holds grants is refused rather than merged.
                boolean accountExist = checkForAccountExist(conn, name);
                if (accountExist) {
                    throw new ConnectorException(
                            "Account "
                                    + object.getNativeIdentity()
                                    + " already exist on server");
                }
                // Creating a DB2 account means granting it authorities and roles; no separate user
                // object is created here.
                createAccount(conn, attrRequests, name);
            }
        } catch (Exception e) {
            if (_log.isDebugEnabled()) {
                _log.debug("Exception occured.", e);
            }
            throw new ConnectorException(e);
        }
    }

    /**
     * Checks whether or not an account exists on target server.
     * 
     * @param conn
     * @param objectName
     * @return boolean
     * @throws ConnectorException
     */
    public boolean checkForAccountExist(Connection conn, String objectName)
            throws ConnectorException {
        // Returns true only when the union of grant views has a user row whose trimmed GRANTEE
        // matches the name case-insensitively. Failures other than ConnectorException are logged
        // and count as "not found".
        boolean accountExistOnServer = false;
        String identityAttribute = null;
        String sql = null;
        PreparedStatement selectStatement = null;
        ResultSet rs = null;
        try {
            Schema schema = getSchema("account");
            identityAttribute = schema.getIdentityAttribute();
            // Reuses the account listing union, so a user counts as existing if any grant view
            // names them.
            sql = createUserListQuery(schema);
            if (sql != null) {
                if (identityAttribute.equalsIgnoreCase("GRANTEE")) {
                    // Wraps the union as a derived table filtered by GRANTEE. This requires the
                    // account schema's identity attribute to be GRANTEE; any other identity
                    // throws.
                    sql = "SELECT GRANTEE from ( "+sql+" ) where GRANTEE = ?";
                } else {
                    throw new ConnectorException(new Message(
                            "con_db2_invalid_identity_attribute")
                            .getLocalizedMessage());
                }
                if (_log.isDebugEnabled()) {
                    _log.debug(sql);
                }
                selectStatement = conn.prepareStatement(sql);
                // The name is bound as given, so callers pass the upper-cased form used elsewhere.
                selectStatement.setString(1, objectName);
                rs = selectStatement.executeQuery();
                if (rs != null && rs.next()) {
                    String attributeValue = rs
                            .getString(identityAttribute);
                    // Double-checks the returned value after trimming, because catalog values can
                    // carry padding.
                    if (attributeValue != null
                            && objectName
                                    .equalsIgnoreCase(attributeValue.trim())) {
                        accountExistOnServer = true;
                    }
                }
            }
        } catch (ConnectorException e) {
            // Connector should not eat the exception.
            // Rather, it should throw ConnectorException.
            throw e;
        } catch (Exception e) {
            if (_log.isDebugEnabled()) {
                _log.debug("Account "+objectName+" Not found on server");
            }
        } finally {
            closeResult(rs);
            closeStatement(selectStatement);
            selectStatement = null;
            rs = null;
            
        }
        return accountExistOnServer;
    }
    
    /**
     * This method is used to check if the role exists on the target
     * system.
     * 
     * @param connection
     * @param roleName
     * @return
     */
    private boolean checkIfRoleExists(Connection connection, String roleName) {
        // Returns true when syscat.roles has a row whose name exactly equals roleName. Any error
        // is logged and treated as "role absent", never thrown.
        boolean groupExists = false;
        PreparedStatement selectStatement = null;
        ResultSet rs = null;
        try {
            // The comparison is exact and case-sensitive, so callers that want both forms try the
            // upper-cased name as well.
            String sql = "SELECT rolename from syscat.roles where rolename =  ?" ;
            if (_log.isDebugEnabled()) {
                _log.debug("Query to select rolename from roles table is: "
                                + sql);
            }
            selectStatement = getStatement(connection, sql);
            selectStatement.setString(1, roleName);
            rs = executeStatement(selectStatement, false);
            if (rs != null && rs.next()) {
                groupExists = true;
            }
        } catch (Exception e) {
            if (_log.isErrorEnabled()) {
                _log.error("Role " + roleName + " not found on server. ", e);
            }
        } finally {
            closeResult(rs);
            closeStatement(selectStatement);
        }
        return groupExists;
    }

    /**
     * Creates a role with the given name on the target server.
     * 
     * @param conn
     * @param attrRequests
     * @param name
     * @throws ConnectorException
     */
    public void createRole(Connection conn, List<ProvisioningPlan.AttributeRequest> attrRequests, String name) throws ConnectorException{
        // Issues CREATE ROLE with the name wrapped in double quotes and any embedded quotes
        // doubled, so the name keeps its exact case.
        PreparedStatement createGroupStatement = null;
        try {
            String createRole = " CREATE ROLE "
                    + wrapInputInDoubleQuotes(name, true);

                createGroupStatement = conn.prepareCall(createRole);
                executeStatement(createGroupStatement, false);
            } catch (Exception e) {
                if (_log.isDebugEnabled()) {
                    _log.debug("Exception occured while create role." , e);
                }
                throw new ConnectorException(e);
            } finally {
                closeStatement(createGroupStatement);
            }
    }

    /**
     * This method will be invoked when roles are set in
     * the accounts requests.
     * 
     * @param name
     * @param addRoleMap
     * @throws ConnectorException
     */
    public void connectionConfiguration(Connection conn, String name,
            HashMap<ProvisioningPlan.AttributeRequest, Object> addRoleMap) throws ConnectorException{
        // Calls addRoleToLogin once per map entry with that entry's operation name. addroleList is
        // created once before the loop, so each call receives every role collected from the
        // entries processed so far.
        List addroleList = new ArrayList();
        List valueList = new ArrayList();
        ProvisioningPlan.Operation op = null;
        try {
            if (!addRoleMap.isEmpty()) {
                Iterator it = addRoleMap.entrySet().iterator();
                while (it.hasNext()) {
                    Map.Entry pairs = (Map.Entry) it.next();
                    ProvisioningPlan.AttributeRequest req = (ProvisioningPlan.AttributeRequest) pairs.getKey();
                    Object valueObj = pairs.getValue();
                    // The operation name (Add, Remove or Set) decides in addRoleToLogin whether
                    // roles are granted, revoked or replaced.
                    op = req.getOp();
                    String operation = op.name();
                    if (valueObj instanceof String) {
                        // A single role value is added to the list and applied at once.
                        addroleList.add((String) valueObj);
                        // Role attribute is passed with its value.
                        addRoleToLogin(conn, name, req, addroleList, operation);
                    } else if (valueObj instanceof List) {
                        // List values are copied into addroleList; an empty list triggers no call.
                        valueList = (List) valueObj;
                        if (!valueList.isEmpty()) {
                            for (int i = 0; i < valueList.size(); i++) {
                                addroleList.add((String) valueList.get(i));
                            }
                            addRoleToLogin(conn, name, req, addroleList, operation);
                        }
                    }
                }
            }
        } catch (Exception e) {
            if (_log.isDebugEnabled()) {
                _log.debug("Exception occured." , e);
            }
            throw new ConnectorException(e);
        }
    }

    /**
     * This method will be invoked during Accounts requests operation type is
     * Create.
     * 
     * @param conn
     * @param attrRequests
     * @param name
     * @throws ConnectorException
     */
    public void createAccount(Connection conn, List<ProvisioningPlan.AttributeRequest> attrRequests, String name) throws ConnectorException{

        // Collects the Y-valued authority attributes into one GRANT ... ON DATABASE statement and
        // then applies the "roles" attribute through connectionConfiguration. Role grants
        // therefore run after the database authorities.
        PreparedStatement grantRoleStatement = null;
        try {
            ProvisioningPlan.AttributeRequest temp = null;
            String role = null;
            List roleList = null;
            StringBuilder userrights = new StringBuilder();
            // Maps each "roles" attribute request to its value, so connectionConfiguration can
            // read the request's operation and its role names together.
            HashMap<ProvisioningPlan.AttributeRequest, Object> addRoleMap = new HashMap<ProvisioningPlan.AttributeRequest, Object>();

            Iterator i = attrRequests.iterator();
            while (i.hasNext()) {
                ProvisioningPlan.AttributeRequest req = (ProvisioningPlan.AttributeRequest) i.next();
                Object val = req.getValue();
                temp = req;
                String iiqElement = req.getName();
                
                if (val != null) {
                    // Only attributes with value Y that name a known authority contribute. For
                    // example, CONNECTAUTH=Y adds " CONNECT  , ", while N values and unknown names
                    // are ignored.
                    if (val.toString().equalsIgnoreCase("Y")) {
                        String appendString = _permissionsTarget.get(iiqElement);
                        if (appendString != null) {
                            userrights.append(appendString);
                            userrights.append(" , ");
                        }
                    }
                    // The attribute name is matched case-insensitively against "roles"; the value
                    // may be a single role name or a list.
                    if ((req.getName()).equalsIgnoreCase("roles")) {
                        if (val instanceof String) {
                            role = (String) val;                            
                            addRoleMap.put(req, role);
                        } else if (val instanceof List) {
                            roleList = (List) val;
                            addRoleMap.put(temp, roleList);
                            if (_log.isDebugEnabled()) {
                                _log.debug("group - " + roleList);
                            }
                        }
                        
                    } 
                }
                
            }
            if (userrights.length() > 0) {
                // Drops the last comma. CONNECTAUTH and CREATETABAUTH give GRANT  CONNECT  ,
                // CREATETAB   ON DATABASE TO USER "BOB", with the name quoted and any embedded
                // quotes doubled.
                userrights.deleteCharAt(userrights.lastIndexOf(","));
                String userRightString = userrights.toString();
                String grantRole = " GRANT "
                        + userRightString
                        + " ON DATABASE TO USER "
                        + wrapInputInDoubleQuotes(name, false) +" ";
                grantRoleStatement = conn.prepareCall(grantRole);
                executeStatement(grantRoleStatement, false);
                if (_log.isDebugEnabled()) {
                    _log.debug(grantRole);
                }
            }
            // Roles are granted only after the authority GRANT has succeeded; a GRANT failure
            // skips them.
            if (!addRoleMap.isEmpty()) {
                connectionConfiguration(conn, name, addRoleMap);
            }

        } catch (Exception e) {
            if (_log.isDebugEnabled()) {
                _log.debug("Exception occured." , e);
            }
            throw new ConnectorException(e);
        } finally {
            closeStatement(grantRoleStatement);
        }
    }

    /**
     * Object kinds that validateSQLInput can check. Only some of them have catalog queries there,
     * and the rest are rejected.
     */
    enum DBObjectTypes {
        DATABASE,
        FUNCTION,
        INDEX,
        METHOD,
        PACKAGE,
        PROCEDURE,
        SCHEMA,
        TABLE,
        TABLESPACE,
        VIEW,
        ROLE,
        SEQUENCE,
        PRIVILEGE
    }

    /**
     * Grants, revokes or replaces role memberships one role at a time. Problems are recorded on
     * the attribute request as a failed ProvisioningResult instead of being thrown, so the
     * remaining roles are still processed.
     */
    private void addRoleToLogin(Connection connection, String name, ProvisioningPlan.AttributeRequest attribute, List<String> addRolesList, String operation) throws ConnectorException {
        String errorMsg = null;
        Statement roleModifyStatement = null;
        boolean isRolesRemoved = false;
        StringBuilder roleModifyString = null;
        StringBuilder revokeRoleString = null;
        List<String> rolesList = new ArrayList();
        // A missing name only starts the error message; the roles are still attempted.
        if (Util.isNothing(name)) {
            errorMsg = "NativeIdentity is not provided or it is null. ";
        }

        try {
            Iterator roleIterator = addRolesList.iterator();

            while(roleIterator.hasNext()) {
                String role = (String)roleIterator.next();

                try {
                    // A role is applied only if syscat.roles has it under exactly this name.
                    // Otherwise an error entry is recorded and nothing runs for that role.
                    if (role != null && this.checkIfRoleExists(connection, role)) {
                        roleModifyString = new StringBuilder();
                        // Add grants the role to the user, with both names double-quoted.
                        if (operation.equals("Add")) {
                            roleModifyString.append(" GRANT ROLE ").append(this.wrapInputInDoubleQuotes(role, true)).append(" TO USER ").append(this.wrapInputInDoubleQuotes(name, false));
                        } else {
                            // Remove revokes the role BY ALL, so the membership goes regardless of
                            // which authorization granted it.
                            if (operation.equals("Remove")) {
                                roleModifyString.append(" REVOKE ROLE ").append(this.wrapInputInDoubleQuotes(role, true)).append(" FROM USER ").append(this.wrapInputInDoubleQuotes(name, false)).append(" BY ALL ");
                            } else if (operation.equals("Set")) {
                                // Revoke every role the user holds once, before the first listed role's grant
                                rolesList = isRolesRemoved ? new ArrayList() : this.getConnectedRoles(connection, name, "U");
                                // Set revokes every role the user holds once, just before the
                                // first valid role is granted. For Set [R1,R2] on a user holding
                                // R0 and R1, the sequence is: revoke R0, revoke R1, grant R1,
                                // grant R2.
                                isRolesRemoved = true;
                                Iterator connectedRoleIterator = rolesList.iterator();

                                while(true) {
                                    if (connectedRoleIterator.hasNext()) {
                                        String roleOldValue = (String)connectedRoleIterator.next();
                                        revokeRoleString = new StringBuilder();
                                        // Each revoke gets its own statement, which is closed
                                        // right after execution.
                                        roleModifyStatement = connection.createStatement();
                                        revokeRoleString.append(" REVOKE ROLE ").append(this.wrapInputInDoubleQuotes(roleOldValue, true)).append(" FROM USER ").append(this.wrapInputInDoubleQuotes(name, false)).append(" BY ALL ");
                                        if (_log.isDebugEnabled()) {
                                            _log.debug(revokeRoleString);
                                        }

                                        roleModifyStatement.execute(revokeRoleString.toString());
                                        JDBCUtil.closeStatement(roleModifyStatement);
                                        continue;
                                    }

                                    // Once the current roles are revoked, the listed role is
                                    // granted.
                                    roleModifyString.append(" GRANT ROLE ").append(this.wrapInputInDoubleQuotes(role, true)).append(" TO USER ").append(this.wrapInputInDoubleQuotes(name, false));
                                    break;
                                }
                            }
                        }

                        // The grant or revoke for this role runs on a new statement, which the
                        // inner finally closes.
                        roleModifyStatement = connection.createStatement();
                        if (_log.isDebugEnabled()) {
                            _log.debug(roleModifyString);
                        }

                        roleModifyStatement.execute(roleModifyString.toString());
                        continue;
                    }

                    // Invalid role names are appended to any earlier message and end with a space.
                    if (!Util.isNothing(errorMsg)) {
                        errorMsg = errorMsg + " valid role is not provided, role provided is " + role + " ";
                        continue;
                    }

                    errorMsg = " valid role is not provided, role provided is " + role + " ";
                } catch (Exception e) {
                    if (_log.isDebugEnabled()) {
                        _log.debug("Exception occured.", e);
                    }

                    // Exception texts are appended with a trailing comma, so one failing role does
                    // not hide others.
                    if (!Util.isNothing(errorMsg)) {
                        errorMsg = errorMsg + e.toString() + ",";
                    } else {
                        errorMsg = e.toString() + ",";
                    }
                } finally {
                    JDBCUtil.closeStatement(roleModifyStatement);
                }
            }
        } catch (Exception e) {
            if (_log.isDebugEnabled()) {
                _log.debug("Exception occured.", e);
            }

            if (!Util.isNothing(errorMsg)) {
                errorMsg = errorMsg + e.toString() + ",";
            } else {
                errorMsg = e.toString() + ",";
            }
        } finally {
            this.closeStatement(roleModifyStatement);
        }

        if (!Util.isNothing(errorMsg)) {
            // Drops the trailing comma or space, then attaches the message to the attribute
            // request as a failed result.
            errorMsg = errorMsg.substring(0, errorMsg.length() - 1);
            ProvisioningResult pr = new ProvisioningResult();
            pr.setStatus("failed");
            pr.addError(errorMsg);
            attribute.setResult(pr);
        }

    }

    /**
     * Revokes every role the user currently holds, found through getConnectedRoles with type U.
     * The first failure stops the loop and is thrown.
     */
    private void removeRoleFromLogin(Connection connection, String name) throws ConnectorException {
        List<String> rolesList = new ArrayList();
        PreparedStatement roleRevokeStatement = null;
        StringBuilder revokeRoleStrBuilder = null;

        try {
            rolesList = this.getConnectedRoles(connection, name, "U");
            Iterator roleIterator = rolesList.iterator();

            while(roleIterator.hasNext()) {
                String role = (String)roleIterator.next();
                // Each role name goes through JDBCUtil.useQuoteForScripts before it is placed
                // inside the double quotes below.
                role = JDBCUtil.useQuoteForScripts(role, "\"", singleQuote, false);
                revokeRoleStrBuilder = new StringBuilder();
                // BY ALL removes the membership regardless of the grantor, so one statement per
                // role is enough.
                revokeRoleStrBuilder.append(" REVOKE ROLE \"").append(role).append("\" FROM USER \"").append(name).append("\" BY ALL ");
                String revokeRoleString = revokeRoleStrBuilder.toString();
                _log.debug(revokeRoleString);
                roleRevokeStatement = this.getStatement(connection, revokeRoleString);
                roleRevokeStatement.execute();
                // Closed inside the loop so each revoke's statement is released before the next;
                // the finally block closes the last one.
                JDBCUtil.closeStatement(roleRevokeStatement);
            }
        } catch (Exception e) {
            throw new ConnectorException(e);
        } finally {
            JDBCUtil.closeStatement(roleRevokeStatement);
        }

    }

    /**
     * Routes modify requests: accounts go to setUserAttributes, roles to setGroupAttributes, and
     * anything else returns without change.
     */
    public void modify(Connection connection, ProvisioningPlan.AbstractRequest objectReq) throws ConnectorException {
        try {
            boolean addAttribute = false;
            Schema schema = null;

            // A request counts as an account when its type is "account" or isAccountRequest is
            // true.
            if ((objectReq.getType() == null || !objectReq.getType().equals("account")) && !objectReq.isAccountRequest()) {
                // A request that is neither an account nor a group is ignored silently.
                if ((objectReq.getType() == null || !objectReq.getType().equals("group")) && !objectReq.isGroupRequest()) {
                    return;
                }

                schema = this.getSchema("group");
                this.setGroupAttributes(connection, objectReq, addAttribute, schema);
            } else {
                schema = this.getSchema("account");
                this.setUserAttributes(connection, objectReq, addAttribute, schema);
            }

        } catch (Exception e) {
            throw new ConnectorException(e);
        }
    }

    /**
     * Applies a role's permission requests one by one through modifyPermissions; attribute
     * requests are not read. A null permission list is reported as an error naming the role.
     */
    private void setGroupAttributes(Connection connection, ProvisioningPlan.AbstractRequest objectReq, boolean addAttribute, Schema schema) throws ConnectorException {
        String nativeIdentity = objectReq.getNativeIdentity();

        try {
            List<ProvisioningPlan.PermissionRequest> permRequestList = objectReq.getPermissionRequests();
            ListIterator itrPrmListIterator = null;
            ProvisioningPlan.PermissionRequest permElement = null;
            // Without a permission list there is nothing to change, and the request is rejected.
            if (permRequestList == null) {
                throw new ConnectorException("Role " + nativeIdentity + " does not exist on the server");
            }

            itrPrmListIterator = permRequestList.listIterator();
            if (itrPrmListIterator != null) {
                while(itrPrmListIterator.hasNext()) {
                    permElement = (ProvisioningPlan.PermissionRequest)itrPrmListIterator.next();
                    this.modifyPermissions(objectReq, connection, permElement, nativeIdentity);
                }
            }
        } catch (Exception e) {
            throw new ConnectorException(e);
        }

    }

    /**
     * Adds or removes one privilege on one object for a role. Other operations are ignored.
     */
    public void modifyPermissions(ProvisioningPlan.AbstractRequest objectReq, Connection connection, ProvisioningPlan.PermissionRequest permElement, String nativeIdentity) throws ConnectorException {
        String targetName = permElement.getTarget();
        String right = permElement.getRights();
        ProvisioningPlan.Operation permOp = null;
        permOp = permElement.getOp();
        String finaleRight = null;
        // The right is the text before the first colon; for example, "SELECT : GRANT " gives
        // "SELECT ". nextToken runs before the null checks, so right must be non-null.
        StringTokenizer st = new StringTokenizer(right, ":");
        finaleRight = st.nextToken();
        if (targetName != null && right != null) {
            // Before revoking, the role (authid type R) must currently hold the privilege on that
            // target; otherwise an error is thrown and nothing is revoked.
            if (permOp.name().equalsIgnoreCase("Remove")) {
                if (!this.validateRightsBeforeRevoke(connection, "R", finaleRight, targetName, nativeIdentity)) {
                    throw new ConnectorException(new Message("con_db2_revoke_role_privileges_error", new Object[0]).getLocalizedMessage());
                }

                this.removeGroupPermission(nativeIdentity, targetName, finaleRight, connection);
            } else if (permOp.name().equalsIgnoreCase("Add")) {
                // Grants go ahead without a "held" check; addGroupPermission validates the names
                // against the catalog first.
                this.addGroupPermission(nativeIdentity, targetName, finaleRight, connection);
            }
        }

    }

    /**
     * Grants one privilege on one object to a role, after checking the role, schema and privilege
     * names against the catalog. The target reads like "TABLE S1.EMP": the first token is the
     * object type, the second the schema, and the last the object name.
     */
    private void addGroupPermission(String role, String TargetName, String right, Connection con) throws ConnectorException {
        String name = null;
        // Target holds the object type, the schema and, optionally, the object name
        StringTokenizer st = new StringTokenizer(TargetName, " .");
        // The type and schema tokens are required; a target with fewer tokens throws before any
        // statement is created.
        String obj = st.nextToken();
        String schema = st.nextToken();

        // Keeps only the last remaining token as the name; a target with just type and schema
        // leaves name null.
        while(st.hasMoreTokens()) {
            name = st.nextToken();
        }

        StringBuilder query = new StringBuilder();
        Statement stmt = null;

        try {
            stmt = con.createStatement();
            // validateSQLInput reports a missing name by throwing from isExist or
            // isPrivilegeExist. So a role, schema or privilege that is not found ends the method
            // here, before any branch.
            boolean roleExists = this.validateSQLInput(role, "", DBObjectTypes.ROLE, con);
            boolean schemaExists = this.validateSQLInput("", schema, DBObjectTypes.SCHEMA, con);
            boolean privilegeExists = this.validateSQLInput(right, "", DBObjectTypes.PRIVILEGE, con);
            if (!roleExists) {
                throw new ConnectorException("Invalid input provided in plan.");
            }

            // TABLE and VIEW targets evaluate the object check and, if it passes, take the final
            // else branch. Every other type short-circuits the condition and falls into the
            // type-specific chain.
            if (!obj.equals("TABLE") && !obj.equals("VIEW") || !this.validateSQLInput(name, schema, obj.equals("TABLE") ? DBObjectTypes.TABLE : DBObjectTypes.VIEW, con)) {
                if (obj.equals("TABLESPACE")) {
                    if (!this.isTablespaceExist(con, schema)) {
                        throw new ConnectorException("Invalid input provided in plan.");
                    }

                    // For TABLESPACE targets the schema token is the tablespace name; USE is
                    // granted with no privilege check.
                    query.append("grant ").append("USE OF TABLESPACE ").append(schema).append(" to ").append(role);
                } else if (obj.equals("role") && this.validateSQLInput(name, "", DBObjectTypes.ROLE, con)) {
                    // Lower-case "role" targets grant the named role to this role, after checking
                    // that the role exists.
                    query.append("grant ").append("role ").append(name).append(" to role ").append(role);
                } else if (obj.equals("INDEX") && this.validateSQLInput(name, schema, DBObjectTypes.INDEX, con)) {
                    if (!schemaExists) {
                        throw new ConnectorException("Invalid input provided in plan.");
                    }

                    // Index grants carry only CONTROL, so the requested right is not used.
                    query.append("grant ").append("CONTROL ON INDEX ").append(schema).append(".").append(name).append(" to role ").append(role);
                } else if (obj.equals("SCHEMA")) {
                    if (!schemaExists || !privilegeExists) {
                        throw new ConnectorException("Invalid input provided in plan.");
                    }

                    // Schema grants use the requested right, for example grant CREATEIN ON SCHEMA
                    // S1 to role R.
                    query.append("grant ").append(right).append(" ON SCHEMA ").append(schema).append(" to role ").append(role);
                } else if (obj.equals("PACKAGE") && this.validateSQLInput(name, schema, DBObjectTypes.PACKAGE, con)) {
                    if (!schemaExists || !privilegeExists) {
                        throw new ConnectorException("Invalid input provided in plan.");
                    }

                    // Package grants name schema.package; both were validated above.
                    query.append("grant ").append(right).append(" ON PACKAGE ").append(schema).append(".").append(name).append(" to role ").append(role);
                } else if (obj.equals("SEQUENCE") && this.validateSQLInput(name, schema, DBObjectTypes.SEQUENCE, con)) {
                    if (!privilegeExists) {
                        throw new ConnectorException("Invalid input provided in plan.");
                    }

                    // Sequence grants name only the sequence, without its schema.
                    query.append("grant ").append(right).append(" ON sequence ").append(name).append(" to role ").append(role);
                } else if (obj.equals("PROCEDURE") && this.validateSQLInput(name, schema, DBObjectTypes.PROCEDURE, con)) {
                    if (!schemaExists || !privilegeExists) {
                        throw new ConnectorException("Invalid input provided in plan.");
                    }

                    // Procedures are granted with RESTRICT, for example grant EXECUTE ON PROCEDURE
                    // S1.P1 to role R restrict.
                    query.append("grant ").append(right).append(" ON PROCEDURE ").append(schema).append(".").append(name).append(" to role ").append(role).append(" restrict");
                } else {
                    // Any type not matched above, or a FUNCTION that fails its check, is reported
                    // as unsupported.
                    if (!obj.equals("FUNCTION") || !this.validateSQLInput(name, schema, DBObjectTypes.FUNCTION, con)) {
                        throw new ConnectorException(obj + " type not supported");
                    }

                    if (!schemaExists || !privilegeExists) {
                        throw new ConnectorException("Invalid input provided in plan.");
                    }

                    // Functions are addressed by specific name with RESTRICT, matching how routine
                    // targets are listed.
                    query.append("grant ").append(right).append(" ON SPECIFIC FUNCTION ").append(schema).append(".").append(name).append(" to role ").append(role).append(" restrict");
                    if (_log.isDebugEnabled()) {
                        _log.debug(query.toString());
                    }
                }
            } else {
                if (!privilegeExists) {
                    throw new ConnectorException("Invalid input provided in plan.");
                }

                // Table and view grants, for example grant SELECT on S1.EMP to R.
                query.append("grant ").append(right).append(" on ").append(schema).append(".").append(name).append(" to ").append(role);
            }

            // Runs the one statement built by whichever branch matched above.
            stmt.execute(query.toString());
        } catch (SQLException e) {
            throw new ConnectorException("Cannot Grant Permission:", e);
        } catch (Exception e) {
            throw new ConnectorException("Cannot Grant Permission:", e);
        } finally {
            this.closeStatement(stmt);
        }

    }

    /**
     * Returns whether a tablespace with this name exists. The name is trimmed and then upper-cased
     * by the SQL UPPER function.
     */
    private boolean isTablespaceExist(Connection conn, String tablespace) throws SQLException {
        PreparedStatement stmt = null;
        ResultSet rs = null;
        try {
            // UPPER(?) makes the lookup match catalog tablespace names whatever case the caller
            // uses.
            stmt = conn.prepareStatement("SELECT TBSPACE FROM SYSCAT.TABLESPACES WHERE TBSPACE = UPPER(?)");
            stmt.setString(1, tablespace.trim());
            rs = stmt.executeQuery();
            return rs.next();
        } finally {
            if (rs != null) {
                rs.close();
            }
            JDBCUtil.closeStatement(stmt);
        }
    }

    /**
     * Checks that a named object exists. The first argument is the object name (or role, or
     * privilege), the second its schema. Missing objects throw from isExist instead of returning
     * false.
     */
    private boolean validateSQLInput(String role, String schemaName, DBObjectTypes objectType, Connection conn) throws SQLException, ConnectorException {
        boolean isExist = false;
        PreparedStatement stmt = null;
        // Both inputs are trimmed, so neither may be null; empty strings mean "not given".
        role = role.trim();
        schemaName = schemaName.trim();
        switch (objectType) {
            // Roles have no schema. isExist binds only the non-empty role name to the single
            // parameter.
            case ROLE:
                stmt = conn.prepareStatement("SELECT ROLENAME FROM SYSCAT.ROLES WHERE ROLENAME = ?");
                isExist = this.isExist(stmt, role, schemaName);
                return isExist;
            // Privileges are checked against the cached list and SYSIBMADM.PRIVILEGES, not a
            // prepared statement.
            case PRIVILEGE:
                isExist = this.isPrivilegeExist(conn, role);
                return isExist;
            // These types have no existence query and are rejected outright.
            case DATABASE:
            case METHOD:
            case TABLESPACE:
            default:
                throw new ConnectorException("Invalid input provided in plan.");
            case FUNCTION:
                stmt = conn.prepareStatement("SELECT ROUTINE_NAME FROM SYSIBM.ROUTINES WHERE ROUTINE_SCHEMA=? AND ROUTINE_NAME=?");
                isExist = this.isExist(stmt, role, schemaName);
                return isExist;
            case INDEX:
                stmt = conn.prepareStatement("SELECT NAME FROM  SYSIBM.SYSINDEXES WHERE CREATOR=? AND NAME=?");
                isExist = this.isExist(stmt, role, schemaName);
                return isExist;
            case PACKAGE:
                stmt = conn.prepareStatement("SELECT PKGSCHEMA FROM  SYSCAT.PACKAGES WHERE PKGSCHEMA=? AND PKGNAME=?");
                isExist = this.isExist(stmt, role, schemaName);
                return isExist;
            case PROCEDURE:
                stmt = conn.prepareStatement("SELECT PROCNAME FROM SYSCAT.PROCEDURES WHERE PROCSCHEMA=? AND PROCNAME=?");
                isExist = this.isExist(stmt, role, schemaName);
                return isExist;
            case SCHEMA:
                stmt = conn.prepareStatement("SELECT SCHEMANAME FROM SYSCAT.SCHEMATA WHERE SCHEMANAME=?");
                isExist = this.isExist(stmt, role, schemaName);
                return isExist;
            case TABLE:
                stmt = conn.prepareStatement("SELECT NAME FROM SYSIBM.SYSTABLES WHERE CREATOR=? AND NAME=?");
                isExist = this.isExist(stmt, role, schemaName);
                return isExist;
            case VIEW:
                stmt = conn.prepareStatement("SELECT VIEWNAME FROM SYSCAT.VIEWS WHERE VIEWSCHEMA=? AND VIEWNAME=?");
                isExist = this.isExist(stmt, role, schemaName);
                return isExist;
            case SEQUENCE:
                stmt = conn.prepareStatement("SELECT SEQNAME FROM SYSCAT.SEQUENCES WHERE SEQSCHEMA=? AND SEQNAME=?");
                isExist = this.isExist(stmt, role, schemaName);
                return isExist;
        }
    }

    /**
     * Binds the non-empty schema and then the non-empty object name to consecutive parameters,
     * runs the query and throws when no row comes back. The statement passed in is always closed
     * here.
     */
    private boolean isExist(PreparedStatement stmt, String objectName, String schemaName)
            throws ConnectorException, SQLException
    {
        boolean isExist = false;
        ResultSet result = null;
        try
        {
            // The parameter index moves only for non-empty values. For example, a TABLE check with
            // S1 and EMP binds CREATOR=S1 and NAME=EMP, while a ROLE check with R1 and "" binds
            // only R1.
            int setCount = 1;
            if (Util.isNotNullOrEmpty(schemaName))
            {
                stmt.setString(setCount++, schemaName);
            }
            if (Util.isNotNullOrEmpty(objectName))
            {
                stmt.setString(setCount++, objectName);
            }
            result = stmt.executeQuery();
            if (result != null && result.next())
            {
                isExist = true;
            }
            else
            {
                // A missing object is an error, not a false return, so callers stop at the first
                // failed check.
                throw new ConnectorException(objectName + " doesn't exist.");
            }
        }
        catch (SQLException ex)
        {
            throw ex;
        }
        finally
        {
            if (result != null)
            {
                result.close();
            }
            // The statement is owned by this method from the moment it is passed in.
            if (stmt != null)
            {
                stmt.close();
            }

        }
        return isExist;
    }

    /**
     * This method checks if the input privilege exists in DB2 server or not.
     */
    private boolean isPrivilegeExist(Connection conn, String privilege)
            throws SQLException, ConnectorException
    {
        // Returns true for privileges in the cached list, matched after upper-casing. Otherwise it
        // scans the distinct privileges in SYSIBMADM.PRIVILEGES case-insensitively and throws if
        // none matches. For example, "select" matches the seeded SELECT without a query.
        boolean isExist = false;
        if (!privilegeList.contains(privilege.toUpperCase()))
        {
            Statement stmt = null;
            ResultSet result = null;
            try
            {
                stmt = conn.createStatement();
                result = stmt
                        .executeQuery("SELECT DISTINCT PRIVILEGE FROM  SYSIBMADM.PRIVILEGES");
                if (result != null)
                {
                    while (result.next())
                    {
                        // The comparison ignores case, so "Usage" matches a catalog value USAGE.
                        if (result.getString("PRIVILEGE").equalsIgnoreCase(privilege))
                        {
                            // Stores the privilege as passed in, so the next lookup of the same
                            // upper-case text skips the query.
                            privilegeList.add(privilege);
                            isExist = true;
                            break;
                        }
                    }
                }
            }
            catch (Exception e)
            {
                throw new ConnectorException(e);
            }
            finally
            {
                if (result != null)
                {
                    result.close();
                }
                if (stmt != null)
                {
                    stmt.close();
                }
            }
            // A privilege unknown to both the cache and the catalog throws instead of returning
            // false.
            if (!isExist)
            {
                throw new ConnectorException(privilege + " doesn't exist.");
            }
        }
        else
        {
            isExist = true;
        }
        return isExist;
    }

    /**
     * Revokes one privilege on one object from a role. The target is parsed like in
     * addGroupPermission, and the role name is quoted with embedded quotes doubled.
     */
    private void removeGroupPermission(String role, String TargetName, String right,
            Connection con) throws ConnectorException
    {

        StringTokenizer st = null;
        String obj = null;

        String schema = null;
        String name = null;

        // Target is "<object type> <schema>[.<name>]"
        st = new StringTokenizer(TargetName, " .");
        // The first two tokens are required; the last remaining token becomes the object name.
        obj = st.nextToken();

        schema = st.nextToken();

        while (st.hasMoreTokens())
        {
            name = st.nextToken();
        }

        StringBuilder query = new StringBuilder();
        Statement stmt = null;
        try
        {
            // Roles whose names start with SYSROLE are refused before any statement is created.
            if (role.startsWith("SYSROLE"))
            {

                throw new ConnectorException(new Message(
                        "con_db2_specific_privileges_revoke_error", new Object[] {}).getLocalizedMessage());
            }
            stmt = con.createStatement();
            // Doubles embedded double quotes so the role name can sit inside the quotes below.
            role = role.replace("\"", "\"\"");

            // Table and view revokes name schema.object, for example REVOKE SELECT ON S1.EMP FROM
            // ROLE "R1".
            if (obj.equals("TABLE") || obj.equals("VIEW"))
            {
                query.append("REVOKE ");
                query.append(right);
                query.append(" ON ");
                query.append(schema);
                query.append(".");
                query.append(name);
                query.append(" FROM ROLE \"");
                query.append(role);
                query.append("\"");
                if (_log.isDebugEnabled())
                    _log.debug("Revocation Query is: " + query);
            }

            else if (obj.equals("TABLESPACE"))
            {
                // For tablespaces the schema token is the tablespace name, and the right is always
                // USE.
                query.append("REVOKE ");
                query.append("USE OF TABLESPACE ");
                query.append(schema);
                query.append(" FROM ROLE \"");
                query.append(role);
                query.append("\"");
                if (_log.isDebugEnabled())
                    _log.debug("Revocation Query is: " + query);
            }

            else if (obj.equals("ROLE"))
            {
                // Upper-case ROLE targets revoke the named role from this role.
                query.append("REVOKE ");
                query.append("ROLE ");
                query.append(name);
                query.append(" FROM ROLE \"");
                query.append(role);
                query.append("\"");
                if (_log.isDebugEnabled())
                    _log.debug("Revocation Query is: " + query);
            }

            else if (obj.equals("INDEX"))
            {
                query.append("REVOKE ");
                query.append("CONTROL ON INDEX ");
                query.append(schema);
                query.append(".");
                query.append(name);
                query.append(" FROM ROLE \"");
                query.append(role);
                query.append("\"");
                if (_log.isDebugEnabled())
                    _log.debug("Revocation Query is: " + query);
            }

            else if (obj.equals("SCHEMA"))
            {
                query.append("REVOKE ");
                query.append(right);
                query.append(" ON SCHEMA ");
                query.append(schema);
                query.append(" FROM ROLE \"");
                query.append(role);
                query.append("\"");
                if (_log.isDebugEnabled())
                    _log.debug("Revocation Query is: " + query);
            }

            else if (obj.equals("PACKAGE"))
            {
                // The closing quote is appended after the debug message, so the logged text lacks
                // it but the executed text has it.
                query.append("REVOKE ");
                query.append(right);
                query.append(" ON PACKAGE ");
                query.append(schema);
                query.append(".");
                query.append(name);
                query.append(" FROM ROLE \"");
                query.append(role);
                if (_log.isDebugEnabled())
                    _log.debug("Revocation Query is: " + query);
                query.append("\"");
            }

            else if (obj.equals("SEQUENCE"))
            {
                query.append("REVOKE ");
                query.append(right);
                query.append(" ON sequence ");
                query.append(name);
                query.append(" FROM ROLE \"");
                query.append(role);
                query.append("\"");
                if (_log.isDebugEnabled())
                    _log.debug("Revocation Query is: " + query);
            }

            else if (obj.equals("PROCEDURE"))
            {
                // Routines are revoked with RESTRICT, mirroring the grants in addGroupPermission.
                query.append("REVOKE ");
                query.append(right);
                query.append(" ON PROCEDURE ");
                query.append(schema);
                query.append(".");
                query.append(name);
                query.append(" FROM ROLE \"");
                query.append(role);
                query.append("\" RESTRICT");
                if (_log.isDebugEnabled())
                    _log.debug("Revocation Query is: " + query);
            }

            else if (obj.equals("FUNCTION"))
            {
                query.append("REVOKE ");
                query.append(right);
                query.append(" ON SPECIFIC FUNCTION ");
                query.append(schema);
                query.append(".");
                query.append(name);
                query.append(" FROM ROLE \"");
                query.append(role);
                query.append("\" RESTRICT");
                if (_log.isDebugEnabled())
                    _log.debug("Revocation Query is: " + query);
                if (_log.isDebugEnabled())
                {
                    _log.debug(query.toString());
                }
            }

            // Runs the statement built by the matched branch. Failures are rethrown with only the
            // exception message.
            stmt.execute(query.toString());
        }
        catch (SQLException ex)
        {
            throw new ConnectorException(ex.getMessage());
        }
        catch (Exception e)
        {
            throw new ConnectorException(e.getMessage());
        }
        finally
        {
            closeStatement(stmt);
        }
        
    }

    /**
     * Updates an account. Database authorities are granted or revoked from the attribute requests.
     * Role memberships are applied per "roles" request through connectionConfiguration. Each
     * permission request is revoked, provided the user holds it; the request's operation is not
     * read.
     */
    @SuppressWarnings("unchecked")
    private void setUserAttributes(
            Connection connection,
            ProvisioningPlan.AbstractRequest object,
            boolean isAdd,
            Schema schema)
                    throws ConnectorException
    {

        ProvisioningPlan.AttributeRequest req;
        Object val;
        ProvisioningPlan.Operation operation = null;
        String opName = null;
        String target = null;
        String rights = null;
        StringBuilder addUserRights = new StringBuilder();
        StringBuilder remUserRights = new StringBuilder();

        String role = null;
        List<String> roleList = new ArrayList<String>();
        Statement addUserRightStatement = null;
        Statement removeUserRightStatement = null;
        Statement permStatement = null;
        ProvisioningPlan.AttributeRequest temp;
        // Filled by a "roles" request and emptied right after connectionConfiguration runs, so
        // each roles request is applied with its own operation.
        HashMap<ProvisioningPlan.AttributeRequest, Object> addRoleMap = new HashMap<ProvisioningPlan.AttributeRequest, Object>();
        try
        {
            if (object.getNativeIdentity() != null)
            {
                String entity = object.getNativeIdentity();

                if (entity != null)
                {
                    // The upper-cased name is the form used in every GRANT and REVOKE below.
                    entity = entity.trim().toUpperCase();
                }

                if ((object.getAttributeRequests() != null)
                        || (object.getPermissionRequests() != null))
                {
                    List attrRequests = object.getAttributeRequests();
                    List permsRequests = object.getPermissionRequests();

                    if (attrRequests != null)
                    {

                        for (Iterator i = attrRequests.iterator(); i.hasNext();)
                        {

                            req = (ProvisioningPlan.AttributeRequest) i.next();
                            val = req.getValue();

                            operation = req.getOp();

                            temp = req;
                            opName = operation.name();

                            String iiqElement = req.getName();

                            if (val != null)
                            {
                                String appendString = null;
                                // Add and Set with value Y queue an authority for the single GRANT
                                // after the loop.
                                if (opName.equals("Add") || opName.equals("Set"))
                                {
                                    if (val.toString().equalsIgnoreCase("Y"))
                                    {
                                        appendString = _permissionsTarget.get(iiqElement);
                                        if (appendString != null)
                                        {
                                            addUserRights.append(appendString);
                                            addUserRights.append(" , ");
                                        }
                                    }
                                }
                                else if (opName.equals("Remove"))
                                {
                                    // Remove with value N or empty queues the authority for
                                    // revoking. For example, CONNECTAUTH Remove N later gives
                                    // REVOKE  CONNECT   ON DATABASE FROM USER "BOB".
                                    if (val.toString().equalsIgnoreCase("N")
                                            || val.toString().equalsIgnoreCase(""))
                                    {
                                        appendString = _permissionsTarget.get(iiqElement);
                                        if (appendString != null)
                                        {
                                            remUserRights.append(appendString);
                                            remUserRights.append(" , ");
                                        }
                                    }
                                }

                                // Role values are collected whatever the operation; the operation
                                // is applied in addRoleToLogin.
                                if (req.getName().equalsIgnoreCase("roles")) {
                                    if ((val instanceof String))
                                    {
                                        role = (String) val;
                                        addRoleMap.put(req, role);
                                    }
                                    else if (val instanceof List)
                                    {
                                        roleList = (List<String>) val;
                                        addRoleMap.put(temp, roleList);
                                        if (_log.isDebugEnabled())
                                            _log.debug("group - " + roleList);

                                    }
                                }
                            }

                            // Roles are applied as each request is seen, so role changes happen
                            // before the authority GRANT and REVOKE below.
                            if (!addRoleMap.isEmpty())
                            {
                                this.connectionConfiguration(connection, entity, addRoleMap);
                                addRoleMap = new HashMap<ProvisioningPlan.AttributeRequest, Object>();
                            }
                        }

                        // All queued additions go into one GRANT statement, after the trailing
                        // comma is dropped.
                        if (addUserRights.length() > 0)
                        {
                            addUserRights.deleteCharAt(addUserRights.lastIndexOf(","));
                            addUserRightStatement = connection.createStatement();
                            String addRightQuery = " GRANT "
                                    + addUserRights.toString() + " ON DATABASE TO USER "
                                    + this.wrapInputInDoubleQuotes(entity, false) + " ";
                            if (_log.isDebugEnabled())
                                _log.debug(addRightQuery);
                            addUserRightStatement.execute(addRightQuery);
                            closeStatement(addUserRightStatement);
                            addUserRightStatement = null;
                        }
                        // All queued removals go into one REVOKE statement, issued after the
                        // GRANT.
                        if (remUserRights.length() > 0)
                        {
                            remUserRights.deleteCharAt(remUserRights.lastIndexOf(","));
                            removeUserRightStatement = connection.createStatement();
                            String removeRightQuery = " REVOKE "
                                    + remUserRights.toString() + " ON DATABASE FROM USER "
                                    + this.wrapInputInDoubleQuotes(entity, false) + " ";
                            if (_log.isDebugEnabled())
                                _log.debug(removeRightQuery);
                            removeUserRightStatement.execute(removeRightQuery);
                            closeStatement(removeUserRightStatement);
                            removeUserRightStatement = null;
                        }
                    }

                    if (permsRequests != null)
                    {
                        // One statement is opened before the loop; after each revoke it is closed
                        // and set to null, then recreated on the next pass.
                        permStatement = connection.createStatement();
                        for (Iterator i = permsRequests.iterator(); i.hasNext();)
                        {
                            ProvisioningPlan.PermissionRequest permReq = (ProvisioningPlan.PermissionRequest) i.next();
                            if (permReq != null)
                            {
                                String revokeQuery = null;
                                target = permReq.getTarget();
                                rights = permReq.getRights();
                                if (rights.indexOf(":") > -1)
                                {
                                    // Keeps the text before the colon, minus the character just
                                    // before it. For example, "SELECT : GRANT " gives "SELECT".
                                    rights = rights.substring(0, rights.indexOf(":") - 1);
                                }

                                // Authid type U checks that the user currently holds this right on
                                // the target; otherwise the request fails with a localized error.
                                boolean isValid = validateRightsBeforeRevoke(connection, "U",
                                        rights, target, entity);
                                if (isValid)
                                {
                                    // Routine targets get RESTRICT, tablespace targets take OF,
                                    // and all others take ON, for example REVOKE SELECT ON TABLE
                                    // S1.T1 FROM USER "BOB".
                                    if ((target.indexOf("FUNCTION") > -1)
                                            || (target.indexOf("PROCEDURE") > -1)
                                            || (target.indexOf("METHOD") > -1))
                                    {

                                        revokeQuery = " REVOKE " + rights + " ON " + target
                                                + " FROM USER " + this.wrapInputInDoubleQuotes(entity, false)
                                                + " RESTRICT ";
                                    
                                        if (_log.isDebugEnabled())
                                            _log.debug(revokeQuery);
                                    }

                                    else if (target.indexOf("TABLESPACE") > -1)
                                    {

                                        revokeQuery = " REVOKE " + rights + " OF " + target
                                                + " FROM USER " + this.wrapInputInDoubleQuotes(entity, false);

                                        if (_log.isDebugEnabled())
                                            _log.debug(revokeQuery);
                                    }
                                    else
                                    {

                                        revokeQuery = " REVOKE " + rights + " ON " + target
                                                + " FROM USER " + this.wrapInputInDoubleQuotes(entity, false);

                                        if (_log.isDebugEnabled())
                                            _log.debug(revokeQuery);
                                    }

                                    // The statement is closed after each revoke, so reopen it when needed
                                    if (permStatement == null)
                                    {
                                        permStatement = connection.createStatement();
                                    }
                                    // The target text comes from the request and is used as given
                                    // after ON or OF.
                                    permStatement.execute(revokeQuery);
                                    closeStatement(permStatement);
                                    permStatement = null;
                                }
                                else
                                {
                                    // Revoking a right the user does not hold is an error rather
                                    // than a silent no-op.
                                    throw new ConnectorException(
                                            new Message(
                                                    "con_db2_revoke_user_privileges_error",
                                                    new Object[] {}).getLocalizedMessage());
                                }
                            }
                        }
                    }
                }

            }

        }
        catch (Exception e)
        {
            if (_log.isDebugEnabled())
            {
                _log.debug("Exception occured.", e);
            }
            throw new ConnectorException(e);

        }
        finally
        {
            // Closes any statement left open by a failure partway through.
            closeStatement(removeUserRightStatement);
            removeUserRightStatement = null;
            closeStatement(addUserRightStatement);
            addUserRightStatement = null;
            closeStatement(permStatement);
            permStatement = null;
        }

    }

    /**
     * Wraps the input in double quotes. Double quotes inside the input are
     * doubled first.
     */
    @SensitiveTraceReturn
    private String wrapInputInDoubleQuotes(String input, boolean isPassword)
    {
        // Returns null or empty input unchanged. Otherwise it wraps the input in double quotes and
        // doubles each embedded double quote, so "A"B" becomes "A""B"; both branches give the same
        // text. @SensitiveTraceReturn marks the return value as sensitive for the tracing aspect.
        String modifiedInput = input;
        if (!Util.isNothing(input))
        {
            if (isPassword)
            {
                modifiedInput = "\"" + input.replaceAll("\"", "\"\"") + "\"";
            }
            else
            {
                modifiedInput = "\"" + input.replace("\"", "\"\"") + "\"";
            }
        }
        return modifiedInput;
    }

	/**
	 * Returns true when SYSIBMADM.PRIVILEGES shows the authorization id holding this privilege on
	 * the target. rightsSourceType is U for users or R for roles. Any failure becomes a
	 * ConnectorException with a localized message.
	 */
	private boolean validateRightsBeforeRevoke(Connection connection, String rightsSourceType, String rights, String target, String user) throws ConnectorException {
		boolean rightsValidation = false;
		PreparedStatement preparedStatement = null;
		ResultSet resultSet = null;
		// Rights are trimmed, so "SELECT " from modifyPermissions matches SELECT; an empty value
		// binds as null.
		rights = Util.isNotNullOrEmpty(rights) ? rights.trim() : null;

		try {
			// Target is given as "<type> <schema>.<name>"
			StringTokenizer targetsStrToken = new StringTokenizer(target, " .");
			// The target splits on spaces and dots. For example, "TABLE S1.T1" gives type TABLE,
			// schema S1 and object T1; any missing part is null and is bound as an empty string
			// below.
			String targetType = targetsStrToken.hasMoreElements() ? targetsStrToken.nextToken() : null;
			String targetSchema = targetsStrToken.hasMoreElements() ? targetsStrToken.nextToken() : null;
			String targetObject = targetsStrToken.hasMoreElements() ? targetsStrToken.nextToken() : null;
			if (_log.isDebugEnabled()) {
				_log.debug("Query to select user/role privileges on perticular objectname is: " + "SELECT OBJECTNAME, OBJECTSCHEMA FROM SYSIBMADM.PRIVILEGES WHERE AUTHIDTYPE = ? "

						+ "AND AUTHID = ? AND OBJECTTYPE = ? AND PRIVILEGE = ? AND OBJECTNAME = ? AND OBJECTSCHEMA = ? ");
			}
			// Package privileges may be listed under either object type, so the package variant of
			// the query matches both.
			if (targetType != null && targetType.equalsIgnoreCase("PACKAGE")) {
				// Package privileges may also be listed with object type 'DB2 PACKAGE'
				preparedStatement = getStatement(
						connection,
						"Select objectname, objectschema from SYSIBMADM.PRIVILEGES where authidtype = ? and authid = ? and objecttype IN ( ? , 'DB2 PACKAGE') and privilege = ? and objectname = ? and objectschema = ?");
			} else {
				preparedStatement = getStatement(
						connection,
						"SELECT OBJECTNAME, OBJECTSCHEMA FROM SYSIBMADM.PRIVILEGES WHERE AUTHIDTYPE = ? AND AUTHID = ? AND OBJECTTYPE = ? AND PRIVILEGE = ? AND OBJECTNAME = ? AND OBJECTSCHEMA = ? ");
			}
			// The bind order follows the query: authid type, authid, object type, privilege,
			// object name, object schema.
			preparedStatement.setString(1, rightsSourceType);
			preparedStatement.setString(2, user);
			preparedStatement.setString(3, targetType);
			preparedStatement.setString(4, rights);

			if (targetObject != null) {
				preparedStatement.setString(5, targetObject);
			} else {
				preparedStatement.setString(5, "");
			}

			if (targetSchema != null) {
				preparedStatement.setString(6, targetSchema);
			} else {
				preparedStatement.setString(6, "");
			}

			resultSet = preparedStatement.executeQuery();

			if (resultSet != null) {
				// One matching row is enough.
				while (resultSet.next()) {
					rightsValidation = true;
					break;
				}
			}
		} catch (Exception ex) {
			if (_log.isErrorEnabled()) {
				_log.error("Unable to validate user rights- ", ex);
			}
			throw new ConnectorException(new Message("con_db2_permission_provision_error", new Object[0]).getLocalizedMessage(), ex);
		} finally {
			closeResult(resultSet);
			closeStatement(preparedStatement);
		}

		return rightsValidation;
	}

	/**
	 * 
	 * This method deletes an account (revokes its privileges) or drops a role for the native identity of the request.
	 * 
	 * @param connection
	 *            Database connection
	 * @param provisioningPlanRequest
	 *            Request that specifies the native identity and whether an account or a role is deleted
	 * @throws ConnectorException
	 *             Any error during deletion process, or when deletion is not allowed by the configuration
	 */
	public void delete(Connection connection, branobex.object.ProvisioningPlan.AbstractRequest provisioningPlanRequest) throws ConnectorException {
		/* Get AttributesRequest from ProvisioningPlan object. */
		List<ProvisioningPlan.AttributeRequest> attrRequests = provisioningPlanRequest.getAttributeRequests();

		// Upper-cased before dispatch; a null identity fails here, outside the try below.
		String nativeIdentity = provisioningPlanRequest.getNativeIdentity();
		nativeIdentity = nativeIdentity.trim().toUpperCase();

		try {
			// Role deletes drop the role, but only when the application attribute
			// DeleteRoleBYdefault is Y; otherwise a localized error is thrown.
			if (provisioningPlanRequest.getType() != null && provisioningPlanRequest.getType().equals("group") || provisioningPlanRequest.isGroupRequest()) {
				/* If connector tries to delete a role. */
				String deleteRole = getStringAttribute("DeleteRoleBYdefault");

				/*
				 * If flag of delete Role is not set to Y then the connector will throw an exception.
				 */

				if (deleteRole != null && deleteRole.equalsIgnoreCase("Y")) {
					deleteRole(connection, attrRequests, nativeIdentity);
				} else {
					throw new ConnectorException(new Message("con_db2_delete_role_error").getLocalizedMessage());
				}

			} else if (provisioningPlanRequest.getType() != null && provisioningPlanRequest.getType().equals("account") || provisioningPlanRequest.isAccountRequest()) {
				/* If connector tries to delete an account. */

				String deleteUse = getStringAttribute("DeleteDatabaseUserBYdefault");

				// Account deletes revoke everything the user holds, but only when
				// DeleteDatabaseUserBYdefault is Y, compared case-insensitively.
				if (deleteUse != null && deleteUse.equalsIgnoreCase("Y")) {
					deleteAccount(connection, attrRequests, nativeIdentity, provisioningPlanRequest);
				} else {

					throw new ConnectorException(new Message("con_db2_delete_database_user_error").getLocalizedMessage());
				}

			}
		} catch (Exception e) {
			if (_log.isDebugEnabled()) {
				_log.debug("Exception occured.", e);
			}
			throw new ConnectorException(e);
		}
	}

	/**
	 * This method is used for dropping a role.
	 * 
	 * @param connection
	 *            Database connection
	 * @param attrRequests
	 *            Attribute requests of the provisioning request
	 * @param nativeIdentity
	 *            Name of the role to drop
	 * @throws ConnectorException
	 *             Any error generated while dropping the role.
	 */
	public void deleteRole(Connection connection, List<ProvisioningPlan.AttributeRequest> attrRequests, String nativeIdentity) throws ConnectorException {
		/* Initialization */
		PreparedStatement dropRoleStatement = null;
		// Drops the role with DROP ROLE, quoting its name and doubling embedded quotes. Any
		// failure is logged and wrapped.
		String rolename = null;

		try {

			/* Setting up Role name */
			nativeIdentity = nativeIdentity.trim();
			rolename = nativeIdentity;
			// The name arrives upper-cased from delete, so the quoted form drops the upper-case
			// role.
			String dropQuery = "DROP ROLE " + wrapInputInDoubleQuotes(rolename, true);

			if (_log.isDebugEnabled()) {
				_log.debug(dropQuery);
			}

			dropRoleStatement = connection.prepareCall(dropQuery);

			executeStatement(dropRoleStatement, false);

		} catch (Exception ex) {
			if (_log.isErrorEnabled()) {
				_log.error("Not able to create role." + rolename, ex);
			}

			throw new ConnectorException(ex);

		} finally {
			closeStatement(dropRoleStatement);
		}
	}

	/**
	 * This method is used to delete an account(User) by revoking all of its privileges.
	 * 
	 * @param connection
	 *            Database connection
	 * @param attrRequests
	 *            Attribute requests of the provisioning request
	 * @param nativeIdentity
	 *            Name of the user
	 * @param provisioningPlanRequest
	 *            The delete request
	 * @throws ConnectorException
	 *             Any error generated during account deletion process.
	 */
	public void deleteAccount(Connection connection, List<ProvisioningPlan.AttributeRequest> attrRequests, String nativeIdentity, ProvisioningPlan.AbstractRequest provisioningPlanRequest)
			throws ConnectorException {
		// Revokes object privileges, then database authorities, then role memberships, all for the
		// given user. Each helper runs in Remove mode and rethrows SQL failures, so the first
		// failing category stops the sequence.
		List<Permission> permissionToRevoke = new ArrayList<Permission>();

		try {

			// Remove makes each helper revoke rows instead of collecting them, so
			// permissionToRevoke stays empty.
			String opToBePerformed = "Remove";

			/* permissions query */

			db2PermissionsQuery();

			/* Revoke Table Privileges */
			tablePerms(permissionToRevoke, opToBePerformed, nativeIdentity, connection);

			/* Revoke Schema Privileges */
			schemaPerms(permissionToRevoke, opToBePerformed, nativeIdentity, connection);

			/* Revoke Index Privileges */
			indexPerms(permissionToRevoke, opToBePerformed, nativeIdentity, connection);

			/* Revoke Tablespace Privileges */
			tableSpacePerms(permissionToRevoke, opToBePerformed, nativeIdentity, connection);

			/* Revoke Function Privileges */
			functionPerms(permissionToRevoke, opToBePerformed, nativeIdentity, connection);

			/* Revoke Procedure Privileges */
			procedurePerms(permissionToRevoke, opToBePerformed, nativeIdentity, connection);

			/* Revoke Method Privileges */
			methodPerms(permissionToRevoke, opToBePerformed, nativeIdentity, connection);

			/* Revoke Package Privileges */
			packagePerms(permissionToRevoke, opToBePerformed, nativeIdentity, connection);

			/* Revoke database privileges */
			dbPerms(connection, nativeIdentity);

			/* Revoke role grants */
			removeRoleFromLogin(connection, nativeIdentity);

		} catch (Exception ex) {
			if (_log.isDebugEnabled()) {
				_log.debug("Exception occured.", ex);
			}

			throw new ConnectorException(ex);
		}
	}

    /**
     * Returns the single aspect instance created in the static block. Every traced member reaches
     * the aspect through this method.
     */
    public static ConnectorTracingAspect ajc$connector_common_logging_ConnectorTracingAspect$localAspectOf() {
        return ajc$connector_common_logging_ConnectorTracingAspect$ptwAspectInstance;
    }

    /**
     * Builds the tracing join point descriptors of the methods above that report to the aspect.
     */
    private static void ajc$preClinit() {
        // Creates the join point descriptors for the static initializer, the constructor and the
        // first four traced methods. Each records the kind of join point, the modifiers ("8" and
        // "1" are java.lang.reflect.Modifier's STATIC and PUBLIC), the declaring type, parameter
        // types and names, thrown exceptions and return type.
        Factory factory = new Factory("DB2WindowsServerConnector.java", DB2WindowsServerConnector.class);
        ajc$tjp_0 = factory.makeSJP("staticinitialization",
                factory.makeInitializerSig("8", "branobex.connector.DB2WindowsServerConnector"), 213);
        ajc$tjp_1 = factory.makeSJP("constructor-execution",
                factory.makeConstructorSig("1", "branobex.connector.DB2WindowsServerConnector",
                "branobex.object.Application", "app", ""), 239);
        ajc$tjp_2 = factory.makeSJP("method-execution",
                factory.makeMethodSig("1", "populatePermissionsMap", "branobex.connector.DB2WindowsServerConnector",
                "", "", "", "void"), 262);
        ajc$tjp_3 = factory.makeSJP("method-execution",
                factory.makeMethodSig("1", "discoverSchema", "branobex.connector.DB2WindowsServerConnector",
                "java.lang.String:java.util.Map", "objectType:options", "branobex.connector.ConnectorException",
                "branobex.object.Schema"), 294);
        ajc$tjp_4 = factory.makeSJP("method-execution",
                factory.makeMethodSig("1", "getObjectSet", "branobex.connector.DB2WindowsServerConnector",
                "branobex.object.Schema:java.lang.String:java.sql.Connection", "schema:objectType:connection",
                "branobex.connector.ConnectorException", "java.util.Set"), 393);
        ajc$tjp_5 = factory.makeSJP("method-execution",
                factory.makeMethodSig("1", "createUserListQuery", "branobex.connector.DB2WindowsServerConnector",
                "branobex.object.Schema", "schema", "branobex.connector.ConnectorException", "java.lang.String"), 447);
    }

    /**
     * Iterates over all Requested objects
     *
     */
    protected class DB2ServerObjectIterator extends JDBCConnector.JDBCObjectIterator {
        /**
         * Iterates over the identities collected by getObjectSet, building each ResourceObject
         * only when next is called.
         */
        protected ResourceObject _next;

        protected Schema _schema;

        protected String _objectType;

        /**
         * Identity source; its hasNext and next decide how long iteration runs.
         */
        Iterator<String> _nativIdIterator = null;

        /**
         * Connection opened by iterateObjects and owned by this iterator until close.
         */
        Connection _connection = null;

        public DB2ServerObjectIterator(Schema schema, Connection connection, String objectType, Iterator<String> nativIdIterator) {
            // The parent iterator gets only the schema; this class does its own querying through
            // getObjectDetailsMap.
            super(schema, null, null, null);
            _schema = schema;
            _objectType = objectType;
            _nativIdIterator = nativIdIterator;
            _connection = connection;
        }

        @Override
        public boolean hasNext() {
            return _nativIdIterator.hasNext();
        }

        @Override
        public ResourceObject next() {
            // Throws as the underlying identity iterator does when it is exhausted.
            String nativeIdentifier = _nativIdIterator.next();
            return getNextResourceObject(_schema, nativeIdentifier);
        }

        public ResourceObject getNextResourceObject(Schema schema, String nativeIdentifier) {
            ResourceObject objectDetailsMap = null;
            try {
                // Uses the shared connection, so each object costs its own queries but no new
                // connection.
                objectDetailsMap = getObjectDetailsMap(schema, nativeIdentifier, _connection);
            } catch (Exception e) {
                if (_log.isDebugEnabled()) {
                    _log.debug("Error while trying to get Details for object " + nativeIdentifier + " Exception is : ", e);
                }
            }
            
            // Returns null for an object whose lookup failed; the failure is logged only at debug
            // level.
            return objectDetailsMap;
        }

        @Override
        public void close() {
            // Closing is the iterator's job, since iterateObjects hands the connection over
            // without closing it.
            try {
                if (_connection != null) {
                    _connection.close();
                    // Setting the field to null makes a second close a no-op.
                    _connection = null;
                }
            } catch (Exception e) {
                if (_log.isDebugEnabled())
                    _log.debug("problem in closing connection ");
            }
        }

    }

}
