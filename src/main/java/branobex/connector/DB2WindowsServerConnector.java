package branobex.connector;
import connector.common.logging.ConnectorTracingAspect;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.Arrays;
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

/**
 * JDBC connector for DB2 that reads accounts and roles from the SYSCAT catalog views. Each method
 * reports entry, exit and any throwable to the tracing aspect, then rethrows the same throwable
 * unchanged.
 */
@SuppressWarnings("unchecked")
public class DB2WindowsServerConnector extends JDBCConnector {

	
	// for logging

	private static Log _log;

	public static final String TYPE = "DB2 Server";

	// jdbc constants

	private static final String ATTR_USERNAME = "GRANTEE";

	private static final String ATTR_ROLENAME = "ROLENAME";

	private static final String USERS_TABLE = "syscat.dbauth";

	private static final String ROLES_TABLE = "syscat.roles";   

    public static final String ATTR_ROLES = "roles";

    public static final String ATTR_H_ROLES = "HierarchicalRoles";

    public static final String CONFIG_USER_TABLE = "userTable";

    public static final String CONFIG_ROLE_TABLE = "roleTable";

    private StringBuilder _userQuery;

    private StringBuilder _roleQuery;
    
    private StringBuilder _getTablePermsQuery;
    
    private StringBuilder _getViewPermsQuery;
    
    private StringBuilder _getTableSpacePermsQuery;
    
    private StringBuilder _getDbPermsQuery;
    
    private StringBuilder _getSchemaPermsQuery;
    
    private StringBuilder _getRoutinePermsQuery;
    
    private StringBuilder _getPackPermsQuery;
    
    private StringBuilder _getIndexPermsQuery;
    
    private StringBuilder _listRolesConnected;
    
    private boolean _isFull;

    private String _lastEntityName; 

    
    public static final String DELETE_USER = "DeleteDatabaseUserBYdefault";

    public static final String DELETE_ROLE = "DeleteRoleBYdefault";


    private HashMap<String, String> _permissionsTarget;
    
    private static final int REVOKECODE = -556;

	private static final String DOUBLE_QUOTE = "\"";	

	private static String singleQuote;

	/**
	 * Each existence query takes the owning schema or creator first, then the object name. A
	 * returned row means the object exists.
	 */
	public static final String SEQ_EXISTS_QUERY ="SELECT SEQNAME FROM SYSCAT.SEQUENCES WHERE SEQSCHEMA=? AND SEQNAME=?";
	public static final String PKG_EXISTS_QUERY ="SELECT PKGSCHEMA FROM  SYSCAT.PACKAGES WHERE PKGSCHEMA=? AND PKGNAME=?";
	public static final String FUNCTION_EXISTS_QUERY ="SELECT ROUTINE_NAME FROM SYSIBM.ROUTINES WHERE ROUTINE_SCHEMA=? AND ROUTINE_NAME=?";
	public static final String PROCEDURE_EXISTS_QUERY ="SELECT PROCNAME FROM SYSCAT.PROCEDURES WHERE PROCSCHEMA=? AND PROCNAME=?";
	public static final String INDEX_EXISTS_QUERY ="SELECT NAME FROM  SYSIBM.SYSINDEXES WHERE CREATOR=? AND NAME=?";
	public static final String VIEW_EXISTS_QUERY ="SELECT VIEWNAME FROM SYSCAT.VIEWS WHERE VIEWSCHEMA=? AND VIEWNAME=?";
	public static final String TABLE_EXISTS_QUERY ="SELECT NAME FROM SYSIBM.SYSTABLES WHERE CREATOR=? AND NAME=?";
	public static final String SCHEMANAME_CHECK_QUERY = "SELECT SCHEMANAME FROM SYSCAT.SCHEMATA WHERE SCHEMANAME=?";
	public static final String PRIVILEGE_LIST_QUERY = "SELECT DISTINCT PRIVILEGE FROM  SYSIBMADM.PRIVILEGES";
	public static final String ROLE_EXISTS_QUERY = "SELECT ROLENAME FROM SYSCAT.ROLES WHERE ROLENAME = ?";	
	
	// for whitelisting
	private static final String ACCOUNT_AGG_WHITELISTING_QUERY = "select * from syscat.dbauth where 1<>1";
	/**
	 * The always-false condition returns no rows but still carries the view's column metadata,
	 * which discoverSchema turns into attributes.
	 */
	private static final String GROUP_AGG_WHITELISTING_QUERY = "select * from syscat.roles where 1<>1";
	
	/**
	 * Static, so one list is shared by every connector instance. It is filled once in the static
	 * block.
	 */
	private static List<String> privilegeList;

	/**
	 * Six parameters in this order: grantee type, grantee id, object type, privilege, object name,
	 * object schema.
	 */
	private static final String PRIVILEGES_CHECK_QUERY = "SELECT OBJECTNAME, OBJECTSCHEMA FROM SYSIBMADM.PRIVILEGES "
			+ "WHERE AUTHIDTYPE = ? AND AUTHID = ? "
			+ "AND OBJECTTYPE = ? AND PRIVILEGE = ? "
			+ "AND OBJECTNAME = ? AND OBJECTSCHEMA = ? ";

	/**
	 * Same six parameters as PRIVILEGES_CHECK_QUERY. The object type also matches 'DB2 PACKAGE',
	 * so a package is found under either type name.
	 */
	private static final String PRIVILEGES_CHECK_QUERY_FOR_PACKAGE = "Select objectname, objectschema from SYSIBMADM.PRIVILEGES "
			+ "where authidtype = ? and authid = ? and objecttype IN ( ? , 'DB2 PACKAGE') "
			+ "and privilege = ? and objectname = ? and objectschema = ?";

    // Tracing Aspects

    private static transient ConnectorTracingAspect ajc$connector_common_logging_ConnectorTracingAspect$ptwAspectInstance;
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
		ajc$preClinit();
		ajc$connector_common_logging_ConnectorTracingAspect$ptwAspectInstance = ConnectorTracingAspect.ajc$createAspectInstance("branobex.connector.DB2WindowsServerConnector");
		try
        {
            _log = LogFactory.getLog(DB2WindowsServerConnector.class);
            singleQuote = "'";
            privilegeList = new ArrayList<String>(Arrays.asList(new String[] {"PRIVILEGE", "ALTER",
				"ALTERIN", "BIND", "CREATEIN", "DELETE", "DROPIN", "EXECUTE",
				"INDEX", "INSERT", "READ", "REFERENCE", "SELECT", "UPDATE",
				"USAGE", "USE", "WRITE", "ALL", "CONTROL"}));
        }
        catch(Throwable e)
        {
            // An ExceptionInInitializerError is passed through as is. Any other failure still gets
            // the logger set up before it is rethrown.
            if (e instanceof ExceptionInInitializerError) {
                throw (ExceptionInInitializerError) e;
            }
            ajc$connector_common_logging_ConnectorTracingAspect$localAspectOf().initLogger(ajc$tjp_0);
            throw e;
        }
        // The logger is set up on the success path too, so it runs whether or not the block fails.
        ajc$connector_common_logging_ConnectorTracingAspect$localAspectOf().initLogger(ajc$tjp_0);
	}

	public DB2WindowsServerConnector(Application app) {
		super(app);
		// The join point is created after super(app), so the superclass constructor is not traced
		// as part of this constructor.
		JoinPoint point = Factory.makeJP(ajc$tjp_1, this, this, app);
		try {
			ajc$connector_common_logging_ConnectorTracingAspect$localAspectOf().traceConstructorEntry(point);
	        _userQuery = new StringBuilder();
	        _roleQuery = new StringBuilder();
	        _permissionsTarget = new HashMap<String, String>();

	        // This must stay after the map is created, or every put fails with a
	        // NullPointerException.
	        populatePermissionsMap();

	        ajc$connector_common_logging_ConnectorTracingAspect$localAspectOf().traceConstructorExit(point);
		} catch (Throwable e) {
			ajc$connector_common_logging_ConnectorTracingAspect$localAspectOf().traceConstructorThrow(point, e);
			throw e;
		}
	}


    public void populatePermissionsMap() {
        JoinPoint point = Factory.makeJP(ajc$tjp_2, this, this);
        try {
            ajc$connector_common_logging_ConnectorTracingAspect$localAspectOf().traceMethodEntry(point);
            // Keys are SYSCAT.DBAUTH authority column names and values are the matching authority
            // keywords. Values carry a space on each side so they can be joined straight into a
            // statement. Calling this again only overwrites the same keys.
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

    @Override
    public Schema discoverSchema(String objectType, Map<String, Object> options)
        throws ConnectorException {
        JoinPoint point = Factory.makeJP(ajc$tjp_3, this, this, objectType, options);
        try {
            ajc$connector_common_logging_ConnectorTracingAspect$localAspectOf().traceMethodEntry(point);
            Schema discoveredSchema = null;
        
            // Used only to classify objectType and open the connection. The schema returned is the
            // one built from the column names.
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
            		sql = GROUP_AGG_WHITELISTING_QUERY;
            	}else{
            		sql = ACCOUNT_AGG_WHITELISTING_QUERY;
            	}
        	
                connection = getConnection(mockedUpSchema, options);
                if (_log.isDebugEnabled())
                    _log.debug(sql);
                statement = getStatement(connection, sql);
                result = executeStatement(statement, true);
                List columnNames = getColumnNames(result);
                discoveredSchema = stringListToSchema(objectType, columnNames);
                // Schema attributes are added only when a schema was actually built.
                if (isAccount(mockedUpSchema) && discoveredSchema != null) {
                    AttributeDefinition attrDef = null;

                    attrDef = new AttributeDefinition(ATTR_ROLES, "string", 
                            "Entitlement attribute for account schema DB2");
                    attrDef.setManaged(true);
                    attrDef.setEntitlement(true);
                    attrDef.setMulti(true);
                    discoveredSchema.addAttributeDefinition(attrDef);

                    // Same column as ATTR_USERNAME. Accounts are keyed by grantee.
                    discoveredSchema.setIdentityAttribute("GRANTEE");
                    discoveredSchema.setNativeObjectType(USERS_TABLE);
                    discoveredSchema.setGroupAttribute(ATTR_ROLES, "group");           
                }
                if (isGroup(mockedUpSchema) && discoveredSchema != null) {
                    AttributeDefinition attrDef = null;

                    // Unlike the account "roles" attribute, this one is not marked managed.
                    attrDef = new AttributeDefinition(ATTR_H_ROLES, "string", 
                    "Entitlement attribute for group shema of DB2");

                    discoveredSchema.addAttributeDefinition(attrDef);
                    attrDef.setEntitlement(true);
                    attrDef.setMulti(true);

                    discoveredSchema.setIdentityAttribute(ATTR_ROLENAME);                

                    discoveredSchema.setNativeObjectType(ROLES_TABLE);
                
                    // Only the group schema is given the PROVISIONING feature here.
                    discoveredSchema.setFeaturesString(Application.Feature.PROVISIONING.toString());
                }

            } catch (Exception e) {
                // The message carries the SQL that was running, so a failure in the whitelisting
                // query can be told apart from a connection failure.
                throw new ConnectorException(new Message("con_db2_discover_schema_failure",
                        new Object[] {sql, e.toString()}).getLocalizedMessage(), e);
            
            }
            finally {
                closeResult(result);
                closeStatement(statement);
                closeConnection(connection);
                connection = null;
                statement = null;
                result = null;
            }
            Schema schema = discoveredSchema;
        
            ajc$connector_common_logging_ConnectorTracingAspect$localAspectOf().traceMethodExit(point, discoveredSchema);
            return schema;
        } catch (Throwable e) {
            ajc$connector_common_logging_ConnectorTracingAspect$localAspectOf().traceMethodThrow(point, e);
            throw e;
        }
    }
    

	/**
	 * Returns the distinct native ids for the schema's object type. The value is read from the
	 * column named by the schema's identity attribute, so that column must be in the query's
	 * result.
	 */
	public Set<String> getObjectSet(Schema schema, String objectType, Connection connection) throws ConnectorException {
        JoinPoint point = Factory.makeJP(ajc$tjp_4, this, this, new Object[] {schema, objectType, connection});
        try {
            ajc$connector_common_logging_ConnectorTracingAspect$localAspectOf().traceMethodEntry(point);
            // A set, so a grantee found in several authority views or rows is returned once.
            Set<String> nativeIds = new HashSet<String>();
            String sql = null;
            PreparedStatement statement = null;
            ResultSet result = null;
            try {
                if(isAccount(schema)){
                	sql = createUserListQuery(schema);
                }else{
                	// Non-account types use the iterate query instead of the UNION over the
                	// authority views.
                	sql = getIterateSQLDB2(schema, null, connection);
                }
                if (_log.isDebugEnabled())
                    _log.debug(sql);
                statement = getStatement(connection, sql);
                result = executeStatement(statement, true);
                if (result != null) {
                    while (result.next()) {
                        // Values are trimmed so a grantee with trailing blanks matches the same id
                        // when it appears again.
                        nativeIds.add(result.getString(schema.getIdentityAttribute()).trim());
                    }
                }
            
            }
            catch (Exception e) {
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
     * Builds a UNION of one SELECT per authority view. Together they give every user grantee that
     * holds at least one grant anywhere in the list.
     */
    public String createUserListQuery(Schema schema) throws ConnectorException {
       JoinPoint point = Factory.makeJP(ajc$tjp_5, this, this, schema);
       try {
	       ajc$connector_common_logging_ConnectorTracingAspect$localAspectOf().traceMethodEntry(point);
	       List tablesToQuery = new ArrayList();
	       StringBuffer sql = new StringBuffer();
	       
	       // GRANTEETYPE, U = user/D = database role
	       try {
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
	    	   for(int i=0;i<tableToQuerySize;i++){
	        	  	sql.append("SELECT ");
	        	    sql.append("GRANTEE, ");
	        	    sql.append("GRANTEETYPE ");
	        	    sql.append("FROM ");
	        	    sql.append((String)tablesToQuery.get(i));
	        	    sql.append(" WHERE ");
	        	    // Only rows with grantee type 'U' are kept, so database roles ('D') are not
	        	    // listed as accounts.
	        	    sql.append(" GRANTEETYPE ='U'");
	        	    // The separator goes only between SELECTs, so nine entries give nine SELECTs
	        	    // joined by eight UNIONs and no trailing UNION. UNION also removes duplicate
	        	    // rows across views.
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

}
