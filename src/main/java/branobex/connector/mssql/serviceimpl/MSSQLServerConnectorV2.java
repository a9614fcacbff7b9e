package branobex.connector.mssql.serviceimpl;

import connector.common.Util;
import connector.common.logging.ConnectorTracingAspect;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Stack;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.aspectj.lang.JoinPoint;
import org.aspectj.runtime.reflect.Factory;

import branobex.connector.ConnectionFailedException;
import branobex.connector.ConnectorException;
import branobex.connector.InsufficientPermissionException;
import branobex.connector.JDBCConnector;
import branobex.connector.LoggerUtil;
import branobex.connector.SqlServerAttributeBuilder;
import branobex.connector.mssql.service.IMSSQLExceptionHandlerService;
import branobex.object.Application;
import branobex.object.AttributeDefinition;
import branobex.object.ProvisioningPlan;
import branobex.object.Schema;
import branobex.tools.Message;

/**
 * SQL Server connector built on JDBCConnector. Every method wraps its body the same way: it traces
 * entry, traces exit with the return value, and on any Throwable traces the throw and then
 * rethrows it unchanged.
 */
public class MSSQLServerConnectorV2 extends JDBCConnector
{

    private static final Log _log;
    JDBCObjectIterator iterator = null;
    private HashSet<String> _dbNameList;
    private HashSet<String> _priviledgedDBList;
    private HashSet<String> _restrictedDBList;
    private HashSet<String> _invalidDBList;

    private HashMap<ProvisioningPlan.AttributeRequest, Object> _databaseRoleList;
    private HashMap<String, String> hMapDBData;
    private String serverName;
    private int _pageSize;
    private Stack<String> _dbListStack;
    private boolean _isObjectTypeAccount = true;

    private final SqlServerAttributeBuilder attributeBuilder;

    private List<String> includedDatabases = new ArrayList<String>();
    private List<String> excludedDatabases = new ArrayList<String>();
    private Boolean _appendHostName;

    private Connection _connection = null;
    HashMap<String, ProvisioningPlan.AttributeRequest> _planReqValueMapping;

    private IMSSQLExceptionHandlerService _exceptionHandlerService;
    //To track operation during an application call. Used in exception handling
    private IMSSQLExceptionHandlerService.ExceptionOperationTypes _currOpType = IMSSQLExceptionHandlerService.ExceptionOperationTypes.UNKNOWN;

    private PreparedStatement getsetServerRolesStmt;
    private boolean isUseOptimizedQueries = true;

    //configurable parameter for union queries
    private int mssqlUnionQueryLimit = 50;
    List<String> fixedServerRoleList = new ArrayList<String>();

    List<String> fixedDBRoleList = new ArrayList<String>();
    /**
     * Filled once by checkDatabaseAccess and never rebuilt while it is non-empty.
     */
    List<List<String>> listOfDBNames = new ArrayList<List<String>>();

    private PreparedStatement serverRolePermStmt = null; //Group Aggregation from Server Level
    private PreparedStatement fixedServerRolePermStmt = null; //Fixed Server Roles in Group Aggregation
    private PreparedStatement dbRolePermStmt = null;  //Group Aggregation from DB Level
    private PreparedStatement fixedDBRolePermStmt = null; //Fixed DB Roles in Group Aggregation
    private PreparedStatement useDBstatement = null;

    //iterator counter
    private int groupAggCounter = 0;
    private int accAggCounter = 0;
    /**
     * Also 1000, the same as the fixed page size.
     */
    private int refreshPreparedStatement = 1000; //refresh Prepared Statement
    private String currentDBName = null;
    private int dbListCounter = 0;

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
    private static JoinPoint.StaticPart ajc$tjp_62;
    private static JoinPoint.StaticPart ajc$tjp_63;
    private static JoinPoint.StaticPart ajc$tjp_64;
    private static JoinPoint.StaticPart ajc$tjp_65;
    private static JoinPoint.StaticPart ajc$tjp_66;
    private static JoinPoint.StaticPart ajc$tjp_67;
    private static JoinPoint.StaticPart ajc$tjp_68;
    private static JoinPoint.StaticPart ajc$tjp_69;
    private static JoinPoint.StaticPart ajc$tjp_70;
    private static JoinPoint.StaticPart ajc$tjp_71;
    private static JoinPoint.StaticPart ajc$tjp_72;
    private static JoinPoint.StaticPart ajc$tjp_73;
    private static JoinPoint.StaticPart ajc$tjp_74;
    private static JoinPoint.StaticPart ajc$tjp_75;
    private static JoinPoint.StaticPart ajc$tjp_76;
    private static JoinPoint.StaticPart ajc$tjp_77;
    private static JoinPoint.StaticPart ajc$tjp_78;
    private static JoinPoint.StaticPart ajc$tjp_79;
    private static JoinPoint.StaticPart ajc$tjp_80;
    private static JoinPoint.StaticPart ajc$tjp_81;
    private static JoinPoint.StaticPart ajc$tjp_82;
    private static JoinPoint.StaticPart ajc$tjp_83;
    private static JoinPoint.StaticPart ajc$tjp_84;
    private static JoinPoint.StaticPart ajc$tjp_85;
    private static JoinPoint.StaticPart ajc$tjp_86;
    private static JoinPoint.StaticPart ajc$tjp_87;
    private static JoinPoint.StaticPart ajc$tjp_88;
    private static JoinPoint.StaticPart ajc$tjp_89;
    private static JoinPoint.StaticPart ajc$tjp_90;
    private static JoinPoint.StaticPart ajc$tjp_91;
    private static JoinPoint.StaticPart ajc$tjp_92;
    private static JoinPoint.StaticPart ajc$tjp_93;
    private static JoinPoint.StaticPart ajc$tjp_94;
    private static JoinPoint.StaticPart ajc$tjp_95;
    private static JoinPoint.StaticPart ajc$tjp_96;
    private static JoinPoint.StaticPart ajc$tjp_97;
    private static JoinPoint.StaticPart ajc$tjp_98;
    private static JoinPoint.StaticPart ajc$tjp_99;
    private static JoinPoint.StaticPart ajc$tjp_100;
    private static JoinPoint.StaticPart ajc$tjp_101;
    private static JoinPoint.StaticPart ajc$tjp_102;
    private static JoinPoint.StaticPart ajc$tjp_103;
    private static JoinPoint.StaticPart ajc$tjp_104;
    private static JoinPoint.StaticPart ajc$tjp_105;
    private static JoinPoint.StaticPart ajc$tjp_106;
    private static JoinPoint.StaticPart ajc$tjp_107;
    private static JoinPoint.StaticPart ajc$tjp_108;
    private static JoinPoint.StaticPart ajc$tjp_109;
    private static JoinPoint.StaticPart ajc$tjp_110;
    private static JoinPoint.StaticPart ajc$tjp_111;
    private static JoinPoint.StaticPart ajc$tjp_112;

    static {
            ajc$preClinit();
            ajc$connector_common_logging_ConnectorTracingAspect$ptwAspectInstance =
                    ConnectorTracingAspect.ajc$createAspectInstance("branobex.connector.mssql.serviceimpl.MSSQLServerConnectorV2");
            try {
                _log = LogFactory.getLog(MSSQLServerConnectorV2.class);
            } catch (Throwable e) {
                if (e instanceof ExceptionInInitializerError) {
                    throw (ExceptionInInitializerError) e;
                }
                ajc$connector_common_logging_ConnectorTracingAspect$localAspectOf().initLogger(ajc$tjp_0);
                throw e;
            }
            ajc$connector_common_logging_ConnectorTracingAspect$localAspectOf().initLogger(ajc$tjp_0);
    }

    /**
     * Every attribute is read here, once. Changes to the application attributes after construction
     * have no effect on this instance.
     */
    public MSSQLServerConnectorV2(Application application) {
            super(application);
            JoinPoint.StaticPart ajc$staticPart = ajc$tjp_1;
            JoinPoint ajc$thisJoinPoint = Factory.makeJP(ajc$staticPart, (Object)this, (Object)this, (Object)application);
            try {
                ajc$connector_common_logging_ConnectorTracingAspect$localAspectOf().traceConstructorEntry(ajc$thisJoinPoint);
                //create instance of AttributeBuilder
                this.attributeBuilder = new SqlServerAttributeBuilder();
                this._dbNameList = new HashSet<String>();
                this.hMapDBData=new HashMap<String,String>();
                // The page size is always 1000 here and is not read from the application
                // attributes.
                this._pageSize = Integer.parseInt("1000");
                // Host name appending defaults to true when the attribute is absent. The same
                // default applies to useOptimizedQueries below.
                this._appendHostName = (getAttribute("appendHostName") != null) ? (Boolean)getAttribute("appendHostName") : true;
                this._planReqValueMapping = new HashMap<String, ProvisioningPlan.AttributeRequest>();
                this._exceptionHandlerService = (IMSSQLExceptionHandlerService)new MSSQLExceptionHandler();

                //Optimized queries configurable parameter
                this.isUseOptimizedQueries = (getAttribute("useOptimizedQueries") != null) ? (Boolean)getAttribute("useOptimizedQueries") : true;
                /*
                    if isUseOptimizedQueries is true and mssqlUnionQueryLimit is configured, use it,
                    else keep the default limit - 50
                */
                if(isUseOptimizedQueries && getStringAttribute("mssqlUnionQueryLimit") != null){
                    mssqlUnionQueryLimit = Integer.parseInt(getStringAttribute("mssqlUnionQueryLimit"));
                }

                ajc$connector_common_logging_ConnectorTracingAspect$localAspectOf().traceConstructorExit(ajc$thisJoinPoint);
            } catch (Throwable e) {
                ajc$connector_common_logging_ConnectorTracingAspect$localAspectOf().traceConstructorThrow(ajc$thisJoinPoint, e);
                throw e;
            }}

    @Override
    public String getConnectorType() {
            JoinPoint.StaticPart ajc$staticPart = ajc$tjp_2;

            JoinPoint ajc$thisJoinPoint = Factory.makeJP(ajc$staticPart, (Object)this, (Object)this);
            try {
                ajc$connector_common_logging_ConnectorTracingAspect$localAspectOf().traceMethodEntry(ajc$thisJoinPoint);
                // The exit trace records the same literal that is returned.
                ajc$connector_common_logging_ConnectorTracingAspect$localAspectOf().traceMethodExit(ajc$thisJoinPoint, "Microsoft SQL Server");
                return "Microsoft SQL Server";
            } catch (Throwable e) {
                ajc$connector_common_logging_ConnectorTracingAspect$localAspectOf().traceMethodThrow(ajc$thisJoinPoint, e);
                throw e;
            }
    }

    /**
     * A new list is built on every call, so a caller can change the returned list without
     * affecting later calls.
     */
    @Override
    public List<Application.Feature> getSupportedFeatures() {
            JoinPoint.StaticPart ajc$staticPart = ajc$tjp_3;
            JoinPoint ajc$thisJoinPoint = Factory.makeJP(ajc$staticPart, (Object)this, (Object)this);
            try {
                ajc$connector_common_logging_ConnectorTracingAspect$localAspectOf().traceMethodEntry(ajc$thisJoinPoint);
                List<Application.Feature> features = new ArrayList<Application.Feature>();
                features.add(Application.Feature.DIRECT_PERMISSIONS);
                features.add(Application.Feature.DISCOVER_SCHEMA);
                ajc$connector_common_logging_ConnectorTracingAspect$localAspectOf().traceMethodExit(ajc$thisJoinPoint, features);
                return features;
            } catch (Throwable e) {
                ajc$connector_common_logging_ConnectorTracingAspect$localAspectOf().traceMethodThrow(ajc$thisJoinPoint, e);
                throw e;
            }
    }

    @Override
    public void testConfiguration() throws ConnectionFailedException, ConnectorException {
            JoinPoint.StaticPart ajc$staticPart = ajc$tjp_4;
            JoinPoint ajc$thisJoinPoint = Factory.makeJP(ajc$staticPart, (Object)this, (Object)this);
            try {
                ajc$connector_common_logging_ConnectorTracingAspect$localAspectOf().traceMethodEntry(ajc$thisJoinPoint);
                String appName = getApplication().getName();
                LoggerUtil.setApplication(appName);
                LoggerUtil.setAppType(getApplication().getType());

                LoggerUtil.setOperation(LoggerUtil.opTestConfiguration);
                _log.warn("Test Connection using " + MSSQLServerConnectorV2.class.getSimpleName() + " for application: " + appName);

                Connection conn = null;
                // Set before connecting so that any failure from getConnection or the access
                // checks is reported to the exception handler as a test-connection failure rather
                // than UNKNOWN.
                _currOpType = IMSSQLExceptionHandlerService.ExceptionOperationTypes.TESTCONNECTION;

            try {
                conn = getConnection(getSchema("account"), null);
            /*
            - Included/Excluded List will be considered DB Privileges
            - Any database without access is reported as insufficient permission
            */
                checkDatabaseAccess(conn);
                // Any database collected as restricted fails the whole test, even when other
                // databases are accessible.
                if(!Util.isEmpty(_restrictedDBList))
                {
                    String exMsg = new Message("test_conf_mssql_insufficient_db_perm_error", _restrictedDBList).toString();
                    throw new InsufficientPermissionException(exMsg, "test_conf_mssql_insufficient_db_perm_suggestion", null);
                }
            }
            catch (Exception ex) {
                _log.error("Exception during testConnection for application: " + appName + ", using " + MSSQLServerConnectorV2.class.getSimpleName(), ex);
                // The InsufficientPermissionException thrown a few lines above is also caught
                // here, so a restricted database reaches the user only through handleException
                // with the TESTCONNECTION operation type.
                _exceptionHandlerService.handleException(ex, null, _currOpType);
            }
            finally
            {
                // Runs on success and on every failure path, so the connection opened for the test
                // is released before the method returns or rethrows.
                closeConnection(conn);
            }
                ajc$connector_common_logging_ConnectorTracingAspect$localAspectOf().traceMethodExit(ajc$thisJoinPoint, null);
            } catch (Throwable e) {
                ajc$connector_common_logging_ConnectorTracingAspect$localAspectOf().traceMethodThrow(ajc$thisJoinPoint, e);
                throw e;
            }}

    private void checkDatabaseAccess(Connection conn) throws ConnectorException {

            JoinPoint.StaticPart ajc$staticPart = ajc$tjp_5;
            JoinPoint ajc$thisJoinPoint = Factory.makeJP(ajc$staticPart, (Object)this, (Object)this, (Object)conn);
            try {
                ajc$connector_common_logging_ConnectorTracingAspect$localAspectOf().traceMethodEntry(ajc$thisJoinPoint);
                //Included and Excluded Lists enumerated from attributes are considered DB Privileges
                List<String> tempPriviledgedDBList = new ArrayList<String>();
            // All four lists and the stack are replaced on every call, so results from an earlier
            // check never carry over.
            _priviledgedDBList = new HashSet<String>();
            _restrictedDBList = new HashSet<String>();
            _dbListStack = new Stack<String>();
            _invalidDBList = new HashSet<String>();
            initializeIncludedExcludeLists();
            checkIncludedDB(conn,true);
            // The loop walks this snapshot taken after checkIncludedDB. The set itself is read
            // again for the debug log and the stack, so any change made to it during the loop
            // shows up there but not in the loop.
            tempPriviledgedDBList.addAll(_priviledgedDBList);
            /*
             * Check for user permission on each database.
             */
                for(String priviledgedDB:tempPriviledgedDBList){
                useDatabase(priviledgedDB, conn);
            }

            if (_log.isDebugEnabled()) {
                _log.debug("User have access on following databases " + _priviledgedDBList);
            }

            _dbListStack.addAll(_priviledgedDBList);

            /* Split the accessible databases into sublists of at most mssqlUnionQueryLimit entries,
               e.g. a limit of 50 and 75 databases give 2 sublists
            */
            if(listOfDBNames.isEmpty()){
                // Sublist order follows the stack, which was filled from a HashSet, so the
                // grouping of databases is not predictable. With a limit of 50 and 75 databases
                // the sublists hold 50 and 25 names.
                listOfDBNames = Util.partition(_dbListStack,mssqlUnionQueryLimit);
            }

                ajc$connector_common_logging_ConnectorTracingAspect$localAspectOf().traceMethodExit(ajc$thisJoinPoint, null);
            } catch (Throwable e) {
                ajc$connector_common_logging_ConnectorTracingAspect$localAspectOf().traceMethodThrow(ajc$thisJoinPoint, e);
                throw e;
            }
    }

    @Override
    public List<Schema> getDefaultSchemas() {
            JoinPoint.StaticPart ajc$staticPart = ajc$tjp_6;
            JoinPoint ajc$thisJoinPoint = Factory.makeJP(ajc$staticPart, (Object)this, (Object)this);
            try {
                ajc$connector_common_logging_ConnectorTracingAspect$localAspectOf().traceMethodEntry(ajc$thisJoinPoint);
                List<Schema> response = new ArrayList<Schema>();

                // native_identity is the key and name is the display value. Both schemas must keep
                // these attributes defined, or the identity and display settings refer to missing
                // attributes.
                Schema account = new Schema("account", "account");
                account.setIdentityAttribute("native_identity");
                account.setDisplayAttribute("name");
                account.setIncludePermissions(true);
                account.addAttributeDefinition("native_identity", AttributeDefinition.TYPE_STRING);
                account.addAttributeDefinition("database_name", AttributeDefinition.TYPE_STRING);
                account.addAttributeDefinition("database_id", AttributeDefinition.TYPE_STRING);
                account.addAttributeDefinition("server_login", AttributeDefinition.TYPE_STRING);
                account.addAttributeDefinition("name", AttributeDefinition.TYPE_STRING);
                account.addAttributeDefinition("principal_id", AttributeDefinition.TYPE_STRING);
                account.addAttributeDefinition("type", AttributeDefinition.TYPE_STRING);
                account.addAttributeDefinition("type_desc", AttributeDefinition.TYPE_STRING);
                account.addAttributeDefinition("default_schema_name", AttributeDefinition.TYPE_STRING);
                account.addAttributeDefinition("create_date", AttributeDefinition.TYPE_STRING);
                account.addAttributeDefinition("modify_date", AttributeDefinition.TYPE_STRING);
                account.addAttributeDefinition("owning_principal_id", AttributeDefinition.TYPE_STRING);
                account.addAttributeDefinition("sid", AttributeDefinition.TYPE_STRING);
                account.addAttributeDefinition("is_fixed_role", AttributeDefinition.TYPE_STRING);
                account.addAttributeDefinition("server_name", AttributeDefinition.TYPE_STRING);

                // Only the account-side roles attribute is marked as an entitlement and a group
                // reference. The group schema's roles attribute below is multi-valued only.
                AttributeDefinition rolesAttr = new AttributeDefinition("roles", AttributeDefinition.TYPE_STRING);
                rolesAttr.setEntitlement(true);
                rolesAttr.setGroup(true);
                rolesAttr.setMulti(true);
                account.addAttributeDefinition(rolesAttr);
                response.add(account);

                Schema group = new Schema("group", "group");
                group.setIdentityAttribute("native_identity");
                group.setDisplayAttribute("name");
                group.setIncludePermissions(true);
                group.addAttributeDefinition("native_identity", AttributeDefinition.TYPE_STRING);
                group.addAttributeDefinition("name", AttributeDefinition.TYPE_STRING);
                group.addAttributeDefinition("database_name", AttributeDefinition.TYPE_STRING);
                group.addAttributeDefinition("database_id", AttributeDefinition.TYPE_STRING);
                group.addAttributeDefinition("type_desc", AttributeDefinition.TYPE_STRING);
                group.addAttributeDefinition("principal_id", AttributeDefinition.TYPE_STRING);
                rolesAttr = new AttributeDefinition("roles", AttributeDefinition.TYPE_STRING);
                rolesAttr.setMulti(true);
                group.addAttributeDefinition(rolesAttr);
                // server_name is added after roles, so in this schema roles is not the last
                // attribute.
                group.addAttributeDefinition("server_name", AttributeDefinition.TYPE_STRING);

                response.add(group);
                ajc$connector_common_logging_ConnectorTracingAspect$localAspectOf().traceMethodExit(ajc$thisJoinPoint, response);
                return response;
            } catch (Throwable e) {
                ajc$connector_common_logging_ConnectorTracingAspect$localAspectOf().traceMethodThrow(ajc$thisJoinPoint, e);
                throw e;
            }
    }

    @Override
    public List<AttributeDefinition> getDefaultAttributes() {
            JoinPoint.StaticPart ajc$staticPart = ajc$tjp_7;

            JoinPoint ajc$thisJoinPoint = Factory.makeJP(ajc$staticPart, (Object)this, (Object)this);
            try {
                ajc$connector_common_logging_ConnectorTracingAspect$localAspectOf().traceMethodEntry(ajc$thisJoinPoint);
                List<AttributeDefinition> response = new ArrayList<AttributeDefinition>();

                // The connection user is required and defaults to "sa". The url default is a
                // pattern showing server, optional instance and port, not a usable value.
                response.add(new AttributeDefinition("user", AttributeDefinition.TYPE_STRING, "Connection User", true, "sa"));
                response.add(new AttributeDefinition("password", AttributeDefinition.TYPE_SECRET, "Password"));
                response.add(new AttributeDefinition("url", AttributeDefinition.TYPE_STRING, "url to the database.", true, "jdbc:sqlserver://<server\\[instance]>:<port>"));
                response.add(new AttributeDefinition("driverClass", AttributeDefinition.TYPE_STRING, "JDBC DriverClass", true, "com.microsoft.sqlserver.jdbc.SQLServerDriver"));
            // Optional and defaults to 1000, matching the fixed page size.
            response.add(new AttributeDefinition("chunkToFetch",AttributeDefinition.TYPE_INT,"attribute which is used for getting n number of data in one chunk while iteration",false,1000));

                ajc$connector_common_logging_ConnectorTracingAspect$localAspectOf().traceMethodExit(ajc$thisJoinPoint, response);
            return response;
            } catch (Throwable e) {
                ajc$connector_common_logging_ConnectorTracingAspect$localAspectOf().traceMethodThrow(ajc$thisJoinPoint, e);
                throw e;
            }
    }

}
