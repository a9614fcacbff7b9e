/*
 * Connects to a SQL Server instance: it aggregates server logins, with their database users, roles
 * and permissions, as accounts, and server and database roles as groups. It also provisions
 * logins, database users, role memberships and permission revocations. iterateObjects and
 * provision first call initializeData, which opens _connection, reads @@SERVERNAME into serverName
 * and, through checkDatabaseAccess, fills the database sets, hMapDBData and the union partitions
 * that later queries rely on. The two inner iterators build one ResourceObject per row and run
 * further role and permission queries per object, reusing prepared statements cached in outer
 * fields and closed every refreshPreparedStatement objects. Handlers split native identities of
 * the form name@server or name@database at the last "@", and drop the suffix for server-level
 * objects when appendHostName is false.
 */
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
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.Collections;
import java.util.Map;
import branobex.connector.InvalidConfigurationException;
import branobex.connector.SchemaNotDefinedException;
import branobex.object.Filter;
import branobex.object.ResourceObject;
import branobex.connector.ObjectNotFoundException;
import branobex.connector.util.JDBCUtil;
import branobex.object.Attributes;
import branobex.object.Permission;
import java.util.Iterator;
import connector.common.logging.LogTracingAnnotation;
import branobex.object.ProvisioningPlan.AbstractRequest;
import branobex.object.ProvisioningPlan.AccountRequest;
import branobex.object.ProvisioningPlan.AttributeRequest;
import branobex.object.ProvisioningPlan.ObjectOperation;
import branobex.object.ProvisioningPlan.ObjectRequest;
import branobex.object.ProvisioningResult;
import branobex.tools.GeneralException;
import org.aspectj.runtime.internal.Conversions;
import java.util.StringTokenizer;
import java.util.regex.Pattern;
import branobex.connector.InvalidRequestException;
import branobex.object.ProvisioningPlan.Operation;
import branobex.object.ProvisioningPlan.PermissionRequest;
import java.util.NoSuchElementException;


public class MSSQLServerConnectorV2 extends JDBCConnector
{
    /**
     * Holds the iterator most recently made by iterateObjects. getGroupObjectIterator writes it
     * directly, while getAccountIterator returns a local that iterateObjects then stores here.
     */
    JDBCObjectIterator iterator = null;
    /**
     * Names of every database listed by sys.databases, gathered by checkIncludedDB on each call
     * and never cleared, so names only accumulate; names in the exclude list are removed after
     * each scan. checkUserType and the enable and disable handlers read it to decide whether an
     * identity suffix names a database.
     */
    private HashSet<String> _dbNameList;
    /**
     * The databases the connector works on. checkDatabaseAccess rebuilds it empty and fills it
     * from the include list; when that leaves it empty, it becomes the very same set object as
     * _dbNameList, so later removals touch both. useDatabase and useDatabaseForPerm move names
     * whose USE fails for access or offline reasons to _restrictedDBList.
     */
    private HashSet<String> _priviledgedDBList;
    /**
     * Databases whose USE failed with a no-access or offline message. When it is non-empty after
     * checkDatabaseAccess, testConfiguration throws InsufficientPermissionException, and both
     * iterators throw a RuntimeException naming these databases once their rows run out.
     */
    private HashSet<String> _restrictedDBList;
    /**
     * Configured include or exclude names that are missing from sys.databases; checkIncludedDB
     * throws InvalidConfigurationException when any is found. Example: the include list
     * "Sales,Payroll" on a server without Payroll puts Payroll here.
     */
    private HashSet<String> _invalidDBList;

    private HashMap<ProvisioningPlan.AttributeRequest, Object> _databaseRoleList;
    /**
     * Maps each database name to its database_id text as read from sys.databases. The id is bound
     * as a literal "? AS database_id" column and, in the permission queries, as the database
     * argument of OBJECT_NAME, so checkDatabaseAccess must have filled it before any per-database
     * query is built.
     */
    private HashMap<String, String> hMapDBData;
    private String serverName;
    /**
     * Fetch size for the aggregation statements: 1000 from the constructor, replaced in
     * iterateObjects by the chunkToFetch attribute.
     */
    private int _pageSize;
    /**
     * Stack of the accessible databases, refilled by checkDatabaseAccess. The non-optimized group
     * iterator pops one database each time a result set runs out; Util.partition also reads it to
     * build listOfDBNames.
     */
    private Stack<String> _dbListStack;
    /**
     * Chooses the native_identity format in getAttribute: true builds account identities, false
     * builds group identities, which may drop the server suffix for server roles. getIterator and
     * getObjectInternal set it before any rows are read.
     */
    private boolean _isObjectTypeAccount = true;

    /**
     * Lists from the includeDatabases and excludeDatabases CSV attributes, reloaded by
     * initializeIncludedExcludeLists. A non-empty include list makes both isIncludedDatabase and
     * checkIncludedDB ignore the exclude list.
     */
    private List<String> includedDatabases = new ArrayList<String>();
    private List<String> excludedDatabases = new ArrayList<String>();
    private Boolean _appendHostName;

    /**
     * Connection opened by initializeData and shared by the provisioning handlers, the read-back
     * in provision and the iterators, whose close() closes it. provision closes it after each
     * request, so each request opens a fresh one.
     */
    private Connection _connection = null;
    /**
     * Maps each role value of an Add or Remove roles request to its AttributeRequest, so that
     * setAttributeLevelErrors can attach a per-role error. Entries are only added on this
     * instance, never removed.
     */
    HashMap<String, ProvisioningPlan.AttributeRequest> _planReqValueMapping;

    /**
     * Turns failures of testConfiguration into connector exceptions according to the operation
     * type held in _currOpType.
     */
    private IMSSQLExceptionHandlerService _exceptionHandlerService;
    //To track operation during an application call. Used in exception handling
    private IMSSQLExceptionHandlerService.ExceptionOperationTypes _currOpType = IMSSQLExceptionHandlerService.ExceptionOperationTypes.UNKNOWN;
    /**
     * Selects the batched UNION ALL queries (populateAccountOptimizedQueryRO,
     * processGroupWithOptimizedQueries) over the one-database-at-a-time queries. The constructor
     * reads it from useOptimizedQueries, and setFeatureFlagForIdentityNow may override it on each
     * initializeData.
     */
    private boolean isUseOptimizedQueries = true;

    //configurable parameter for union queries
    private int mssqlUnionQueryLimit = 50;
    /**
     * Fixed server role names from sp_helpsrvrole, appended by populateServerFixedPermList when a
     * group iteration includes permissions. getServerFixedRolePermissions matches each server
     * role's name against this list.
     */
    List<String> fixedServerRoleList = new ArrayList<String>();

    /**
     * Cache of the fixed database role names from sp_helpdbfixedrole for the database being
     * processed; getDbFixedRolePermissions clears and refills it whenever the database changes.
     */
    List<String> fixedDBRoleList = new ArrayList<String>();
    /**
     * Accessible databases split into lists of at most mssqlUnionQueryLimit names. It is computed
     * only while empty, so after the first fill it keeps the same partition for the life of this
     * instance. Both the account and the group union paths walk it.
     */
    List<List<String>> listOfDBNames = new ArrayList<List<String>>();

    private PreparedStatement serverRolePermStmt = null; //Group Aggregation from Server Level
    private PreparedStatement fixedServerRolePermStmt = null; //Fixed Server Roles in Group Aggregation
    private PreparedStatement dbRolePermStmt = null;  //Group Aggregation from DB Level
    private PreparedStatement fixedDBRolePermStmt = null; //Fixed DB Roles in Group Aggregation
    /**
     * Cached "USE <database>" statement of the group permission path; useDatabaseForPerm recreates
     * it only when the database changes.
     */
    private PreparedStatement useDBstatement = null;

    //iterator counter
    private int groupAggCounter = 0;
    /**
     * Accounts built since the shared server statements were last closed;
     * closeUserServerRoleGlobalPreparedStmt resets it when it reaches refreshPreparedStatement.
     */
    private int accAggCounter = 0;
    /**
     * After this many accounts, or groups with permissions, the cached server-level statements are
     * closed and set to null, so the next lookup prepares them again. With 1000, the 1000th,
     * 2000th and each later thousandth object triggers the close.
     */
    private int refreshPreparedStatement = 1000; //refresh Prepared Statement
    /**
     * Database of the last group whose database permissions were read. A different database makes
     * getDBRolePermissions rebuild its cached statements and its fixed-role cache.
     */
    private String currentDBName = null;
    /**
     * Index into listOfDBNames of the next partition the optimized group iterator will query; it
     * advances by one per partition.
     */
    private int dbListCounter = 0;

    /**
     * Aspect instance used for method tracing. The static block creates it from this class's name,
     * and localAspectOf returns it.
     */
    private static transient ConnectorTracingAspect ajc$connector_common_logging_ConnectorTracingAspect$ptwAspectInstance;
    /**
     * Static join point descriptors handed to Factory.makeJP. ajc$preClinit assigns the ones that
     * this class's tracing calls read.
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
            // ajc$preClinit must run first, because the initLogger call at the end of this block
            // reads ajc$tjp_0.
            ajc$preClinit();
            ajc$connector_common_logging_ConnectorTracingAspect$ptwAspectInstance =
                    ConnectorTracingAspect.ajc$createAspectInstance("branobex.connector.mssql.serviceimpl.MSSQLServerConnectorV2");
            try {
                // _log is declared final further down and gets its only value here.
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
     * Reads appendHostName and useOptimizedQueries, both defaulting to true when absent, and sets
     * up the empty database collections. The body is bracketed by traceConstructorEntry and then
     * traceConstructorExit or traceConstructorThrow, as the traced methods are bracketed by the
     * method variants.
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
                // Default fetch size until iterateObjects reads chunkToFetch.
                this._pageSize = Integer.parseInt("1000");
                // The attribute value is cast to Boolean, so it must be stored as a Boolean rather
                // than as text.
                this._appendHostName = (getAttribute("appendHostName") != null) ? (Boolean)getAttribute("appendHostName") : true;
                this._planReqValueMapping = new HashMap<String, ProvisioningPlan.AttributeRequest>();
                // Only testConfiguration calls this handler in this class.
                this._exceptionHandlerService = (IMSSQLExceptionHandlerService)new MSSQLExceptionHandler();

                //Optimized queries configurable parameter
                this.isUseOptimizedQueries = (getAttribute("useOptimizedQueries") != null) ? (Boolean)getAttribute("useOptimizedQueries") : true;
                /*
                    if isUseOptimizedQueries is true and mssqlUnionQueryLimit is configured, use it,
                    else keep the default limit - 50
                */
                if(isUseOptimizedQueries && getStringAttribute("mssqlUnionQueryLimit") != null){
                    // Read only when optimized queries are on; a non-numeric value throws
                    // NumberFormatException out of the constructor. Example: "20" with 45
                    // accessible databases gives union batches of 20, 20 and 5 databases.
                    mssqlUnionQueryLimit = Integer.parseInt(getStringAttribute("mssqlUnionQueryLimit"));
                }

                ajc$connector_common_logging_ConnectorTracingAspect$localAspectOf().traceConstructorExit(ajc$thisJoinPoint);
            } catch (Throwable e) {
                ajc$connector_common_logging_ConnectorTracingAspect$localAspectOf().traceConstructorThrow(ajc$thisJoinPoint, e);
                // The throwable is traced and then rethrown unchanged.
                throw e;
            }}

    /**
     * Returns a constant label of the target system; the trace calls record entry and the returned
     * value.
     */
    @Override
    public String getConnectorType() {
            JoinPoint.StaticPart ajc$staticPart = ajc$tjp_2;

            JoinPoint ajc$thisJoinPoint = Factory.makeJP(ajc$staticPart, (Object)this, (Object)this);
            try {
                ajc$connector_common_logging_ConnectorTracingAspect$localAspectOf().traceMethodEntry(ajc$thisJoinPoint);
                ajc$connector_common_logging_ConnectorTracingAspect$localAspectOf().traceMethodExit(ajc$thisJoinPoint, "Microsoft SQL Server");
                return "Microsoft SQL Server";
            } catch (Throwable e) {
                ajc$connector_common_logging_ConnectorTracingAspect$localAspectOf().traceMethodThrow(ajc$thisJoinPoint, e);
                throw e;
            }
    }

    /**
     * Advertises direct permissions and schema discovery. A new list is built on each call, so
     * callers may modify it.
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

    /**
     * Opens a connection with the account schema, reads the database lists with
     * checkDatabaseAccess, and fails when any listed database cannot be used. Every exception,
     * including the one thrown here for restricted databases, goes through
     * _exceptionHandlerService, and the connection is closed in all cases.
     */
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
                // Recorded so that the exception handler and the configuration error messages know
                // the failure arose in a connection test.
                _currOpType = IMSSQLExceptionHandlerService.ExceptionOperationTypes.TESTCONNECTION;

            try {
                conn = getConnection(getSchema("account"), null);
            /*
            - Included/Excluded List will be considered DB Privileges
            - Any database without access is reported as insufficient permission
            */
                checkDatabaseAccess(conn);
                // useDatabase adds a name here when USE fails with a no-access or offline message,
                // so a non-empty set means some listed databases cannot be read.
                if(!Util.isEmpty(_restrictedDBList))
                {
                    String exMsg = new Message("test_conf_mssql_insufficient_db_perm_error", _restrictedDBList).toString();
                    throw new InsufficientPermissionException(exMsg, "test_conf_mssql_insufficient_db_perm_suggestion", null);
                }
            }
            catch (Exception ex) {
                _log.error("Exception during testConnection for application: " + appName + ", using " + MSSQLServerConnectorV2.class.getSimpleName(), ex);
                // The handler decides what is thrown to the caller; the exception is not rethrown
                // directly here.
                _exceptionHandlerService.handleException(ex, null, _currOpType);
            }
            finally
            {
                closeConnection(conn);
            }
                ajc$connector_common_logging_ConnectorTracingAspect$localAspectOf().traceMethodExit(ajc$thisJoinPoint, null);
            } catch (Throwable e) {
                ajc$connector_common_logging_ConnectorTracingAspect$localAspectOf().traceMethodThrow(ajc$thisJoinPoint, e);
                throw e;
            }}

    /**
     * Rebuilds the database sets from scratch, then tries USE on each privileged database. The
     * copy tempPriviledgedDBList is iterated because useDatabase removes failed names from
     * _priviledgedDBList, which would otherwise change during the loop. The surviving names feed
     * _dbListStack and, on the first call only, listOfDBNames. After the loop, the connection's
     * current database is the last one used.
     */
    private void checkDatabaseAccess(Connection conn) throws ConnectorException {

            JoinPoint.StaticPart ajc$staticPart = ajc$tjp_5;
            JoinPoint ajc$thisJoinPoint = Factory.makeJP(ajc$staticPart, (Object)this, (Object)this, (Object)conn);
            try {
                ajc$connector_common_logging_ConnectorTracingAspect$localAspectOf().traceMethodEntry(ajc$thisJoinPoint);
                //Included and Excluded Lists enumerated from attributes are considered DB Privileges
                List<String> tempPriviledgedDBList = new ArrayList<String>();
            _priviledgedDBList = new HashSet<String>();
            _restrictedDBList = new HashSet<String>();
            _dbListStack = new Stack<String>();
            _invalidDBList = new HashSet<String>();
            // The configuration must be read before checkIncludedDB, which filters sys.databases
            // by these lists.
            initializeIncludedExcludeLists();
            checkIncludedDB(conn,true);
            tempPriviledgedDBList.addAll(_priviledgedDBList);
            /*
             * Check for user permission on each database.
             */
                for(String priviledgedDB:tempPriviledgedDBList){
                // A database with no access, or one that is offline, is moved to _restrictedDBList
                // here instead of stopping the check; any other USE failure throws.
                useDatabase(priviledgedDB, conn);
            }

            if (_log.isDebugEnabled()) {
                _log.debug("User have access on following databases " + _priviledgedDBList);
            }

            // The stack is fresh on each call, so it holds exactly the databases that passed the
            // USE test.
            _dbListStack.addAll(_priviledgedDBList);

            /* Split the accessible databases into sublists of at most mssqlUnionQueryLimit entries,
               e.g. a limit of 50 and 75 databases give 2 sublists
            */
            if(listOfDBNames.isEmpty()){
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
                // Both schemas use the same identity rule: native_identity holds "name@suffix".
                // The account "roles" attribute is the entitlement and the group link; the group
                // "roles" attribute is only multi-valued.
                List<Schema> response = new ArrayList<Schema>();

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

                // Marked entitlement, group and multi, so that each "role@suffix" value links an
                // account to the group object of the same identity.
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
                // A new definition without the entitlement and group flags, so group objects list
                // roles as plain values.
                rolesAttr = new AttributeDefinition("roles", AttributeDefinition.TYPE_STRING);
                rolesAttr.setMulti(true);
                group.addAttributeDefinition(rolesAttr);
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
                // Connection settings with their defaults. chunkToFetch defaults to 1000 and
                // becomes the fetch size in iterateObjects.
                List<AttributeDefinition> response = new ArrayList<AttributeDefinition>();

                response.add(new AttributeDefinition("user", AttributeDefinition.TYPE_STRING, "Connection User", true, "sa"));
                response.add(new AttributeDefinition("password", AttributeDefinition.TYPE_SECRET, "Password"));
                response.add(new AttributeDefinition("url", AttributeDefinition.TYPE_STRING, "url to the database.", true, "jdbc:sqlserver://<server\\[instance]>:<port>"));
                response.add(new AttributeDefinition("driverClass", AttributeDefinition.TYPE_STRING, "JDBC DriverClass", true, "com.microsoft.sqlserver.jdbc.SQLServerDriver"));
            response.add(new AttributeDefinition("chunkToFetch",AttributeDefinition.TYPE_INT,"attribute which is used for getting n number of data in one chunk while iteration",false,1000));

                ajc$connector_common_logging_ConnectorTracingAspect$localAspectOf().traceMethodExit(ajc$thisJoinPoint, response);
            return response;
            } catch (Throwable e) {
                ajc$connector_common_logging_ConnectorTracingAspect$localAspectOf().traceMethodThrow(ajc$thisJoinPoint, e);
                throw e;
            }
    }

    /**
     * Logger shared by the connector and its iterators; it is assigned in the static block.
     */
    private static final Log _log;

    private void initializeIncludedExcludeLists() throws ConnectorException {
        // Reloads both lists on each call. Any failure, such as a malformed attribute, is reported
        // as InvalidConfigurationException with _currOpType in its message.
        try {
            includedDatabases = getDatabaseList("includeDatabases");
            excludedDatabases = getDatabaseList("excludeDatabases");

            if (!includedDatabases.isEmpty()) {
                // Sorting changes only the order in which checkIncludedDB visits the names;
                // matching itself uses contains.
                Collections.sort(includedDatabases);
            }
            if (!excludedDatabases.isEmpty()) {
                Collections.sort(excludedDatabases);
            }
        } catch (Throwable ex) {
            throw new InvalidConfigurationException(
                new Message("test_conf_mssql_invalid_db_input_error", _currOpType).toString(),
                "test_conf_mssql_invalid_db_input_suggestion", ex);
        }
    }

    private List<String> getDatabaseList(String attributeName) {
        List<String> _databaseList;

        // The attribute is cast to String, so it must hold text. Blank or missing text yields an
        // empty list; text such as "Sales,HR" is split by Util.csvToList.
        String includedDatabasesCsv = (String)getAttribute(attributeName);

        if (isStringEmpty(includedDatabasesCsv)) {
            _databaseList = Collections.emptyList();
        } else {
            _databaseList = Util.csvToList(includedDatabasesCsv);
        }
        return _databaseList;
    }

    private boolean isStringEmpty(String string) {
        // Example: null, "" and "   " all count as empty.
        return (string == null || string.trim().length() == 0);
    }

    /**
     * Each call runs initializeData, so it opens a new _connection and refreshes the server name
     * and database lists before the iterator is built. The iterator then owns that connection, and
     * its close() closes it. An unsupported object type leaves the returned iterator null.
     */
    @Override
    public JDBCObjectIterator iterateObjects(String objectType, Filter filter, Map<String, Object> options) throws ConnectorException {

        if (_log.isDebugEnabled())
            _log.debug("Enter in IterateObject method");

        _currOpType = IMSSQLExceptionHandlerService.ExceptionOperationTypes.ITERATE;

        try {
            Schema schema = this.getSchema(objectType);
            this.initializeData();
            // chunkToFetch replaces the constructor's default fetch size.
            _pageSize = this.getIntAttribute("chunkToFetch");

            // getId and getAttribute build identities from native_identity, so a schema without it
            // is rejected before any query runs.
            if (schema.getAttributeType("native_identity") == null) {
                if (_log.isErrorEnabled()) {
                    _log.error(new StringBuilder("Cannot find native_identity attribute ")
                        .append(schema.getAttributeType("native_identity")).toString());
                }
                throw new ConnectorException(new StringBuilder("Cannot find native_identity attribute ")
                    .append(schema.getAttributeType("native_identity")).toString());
            }
            this.iterator = this.getIterator(_connection, schema, options, objectType);

        } catch (ConnectorException e) {
            if (_log.isErrorEnabled()) {
                _log.error("ConnectorException: ", e);
            }
            throw e;
        } catch (Exception e) {
            if (_log.isErrorEnabled()) {
                _log.error("Exception: ", e);
            }
            // Any other failure, such as a SQL error, is wrapped, so callers see only
            // ConnectorException.
            throw new ConnectorException(e);
        }

        return this.iterator;
    }

    /**
     * Maps "account" and "group" to their iterators and sets _isObjectTypeAccount to match; any
     * other type returns null.
     */
    private JDBCObjectIterator getIterator(Connection connection, Schema schema, Map<String, Object> options, String objectType)
        throws ConnectorException {

        JDBCObjectIterator iterator = null;

        if (objectType.equals("account")) {
            _isObjectTypeAccount = true;
            iterator = getAccountIterator(connection, schema);
        } else if (objectType.equals("group")) {
            // The group paths clear this flag and the account paths set it again.
            _isObjectTypeAccount = false;
            iterator = getGroupObjectIterator(connection, schema);
        }
        return iterator;
    }

    private JDBCObjectIterator getAccountIterator(Connection connection, Schema schema)
        throws ConnectorException {
        JDBCObjectIterator iterator = null;

        try {
            PreparedStatement stmt = null;

            // Ordered by name, so accounts come back alphabetically by login.
            String str_accQuery = "SELECT @@servername AS database_name, @@servername AS server_name, '0' AS database_id,'server' AS principal_type, name collate database_default AS name, principal_id, principal_id AS Login_ID,null as owning_principal_id, null as owning_principal_name,sid, type_desc collate database_default AS type_desc, null as type, create_date, modify_date, null as is_fixed_role,null AS default_schema_name,default_database_name collate database_default AS default_database_name,  default_language_name collate database_default AS default_language_name, name collate database_default AS server_login ,is_disabled As is_disabled , type As Login_type,type_desc  As Login_type_desc  FROM master.sys.server_principals  WHERE type_desc <> 'SERVER_ROLE' order by name";
            if (_log.isInfoEnabled()) {
                _log.info("Aggregation query for login users is: " + str_accQuery);
            }

            stmt = connection.prepareStatement(str_accQuery, ResultSet.TYPE_FORWARD_ONLY, ResultSet.CONCUR_READ_ONLY);
            // The fetch size follows chunkToFetch, so large servers are read in chunks.
            stmt.setFetchSize(_pageSize);

            ResultSet resultset = executeStatement(stmt, true);
            iterator = new MSSQLAccountIterator(schema, stmt, resultset, connection);

        } catch (ConnectorException e) {
            if (_log.isErrorEnabled()) {
                _log.error("ConnectorException: ", e);
            }
            throw e;
        } catch (Exception e) {
            if (_log.isErrorEnabled()) {
                _log.error("Exception: ", e);
            }
            throw new ConnectorException(e);
        }

        return iterator;
    }

    /**
     * Starts group aggregation with the server roles only, excluding public; the iterator fetches
     * the database roles later, when this result runs out. When permissions are wanted, the fixed
     * server role names are loaded first, because getServerFixedRolePermissions matches against
     * them.
     */
    private JDBCObjectIterator getGroupObjectIterator(Connection connection, Schema schema)
        throws ConnectorException {
        try {
            if (schema.includePermissions()) {
                populateServerFixedPermList(connection);
            }
            PreparedStatement stmt = null;
            String grpQuery = "SELECT @@servername AS database_name, @@servername AS server_name, '0' AS database_id, dp.name collate database_default as name, dp.principal_id, null AS owning_PID, null AS owning_principal_name, dp.type collate database_default as type, dp.type_desc collate database_default as type_desc, dp.default_database_name collate database_default as default_schema_name, dp.create_date, dp.modify_date, null AS owning_principal_id, dp.sid, null AS is_fixed_role FROM sys.server_principals dp WHERE dp.type_desc = 'SERVER_ROLE' and dp.name !='public' order by name";
            if (_log.isInfoEnabled()) {
                _log.info("Group aggregation query is: " + grpQuery);
            }

            stmt = connection.prepareStatement(grpQuery, ResultSet.TYPE_FORWARD_ONLY, ResultSet.CONCUR_READ_ONLY);
            stmt.setFetchSize(_pageSize);
            ResultSet resultset = executeStatement(stmt, true);
            this.iterator = new MssqlGroupIterator(schema, stmt, resultset, connection);

        } catch (ConnectorException e) {
            if (_log.isErrorEnabled()) {
                _log.error("ConnectorException: ", e);
            }
            throw e;
        } catch (Exception e) {
            if (_log.isErrorEnabled()) {
                _log.error("Exception: ", e);
            }
            throw new ConnectorException(e);
        }
        return this.iterator;
    }

    /// populate the fixed server roles
    private void populateServerFixedPermList(Connection connection) throws SQLException, ConnectorException {
        // now get all the fixed Server permissions and populate the list
        String permQuery = "exec sp_helpsrvrole";
        // try-with-resources closes the statement and the result set. The names are appended to
        // fixedServerRoleList without clearing it first.
        try (PreparedStatement stmt = this.getStatement(connection, permQuery);
             ResultSet resultSet = executeStatement(stmt, true);) {

            while (resultSet.next()) {
                this.fixedServerRoleList.add(resultSet.getString("ServerRole"));
            }
        }
    }

    /**
     * Classifies an identity suffix. Example with serverName "SRV1" and databases {Sales}: "Sales"
     * gives IS_DATABASE, "srv1" gives IS_SERVER, "Other" gives UNKNOWN_USER. The database match is
     * tested first. With appendHostName false, any suffix that is not a database gives IS_SERVER,
     * including the null suffix of a bare name.
     */
    private String checkUserType(String checkString) {
        String userType = "UNKNOWN_USER";
        if (_dbNameList != null) {
            if (_dbNameList.contains(checkString)) {
                userType = "IS_DATABASE";
            } else if (serverName.equalsIgnoreCase(checkString) || !_appendHostName) {
                userType = "IS_SERVER";
            }
        }
        return userType;
    }

    /**
     * Opens a connection of its own for the schema, so it can be called while provisioning holds
     * _connection.
     */
    @Override
    public ResourceObject getObject(String objectType, String nativeIdentity, Map<String, Object> options)
        throws ConnectorException {

        ResourceObject resourceObject = null;
        Connection connection = null;

        try {
            Schema schema = this.getSchema(objectType);
            connection = this.getConnection(schema, options);
            resourceObject = this.getObjectInternal(objectType, nativeIdentity, options, connection, schema);

        } catch (ConnectorException e) {
            if (_log.isErrorEnabled()) {
                _log.error(new StringBuilder("Exception occurred in getObject method ").append(e).toString());
            }
            throw e;
        } catch (Exception e) {
            if (_log.isErrorEnabled()) {
                _log.error(new StringBuilder("Exception occurred in getObject method ").append(e).toString());
            }
            throw new ConnectorException(e);
        } finally {
            // The connection is closed whether the lookup succeeds or throws. It is this call's
            // own, so the _connection of a provisioning request that checks its rights here stays open.
            this.closeConnection(connection);
        }

        return resourceObject;
    }

    private ResourceObject getObjectInternal(String objectType, String nativeIdentity, Map<String, Object> options,
                                             Connection connection, Schema schema)
        throws ConnectorException {
        ResourceObject resourceObject = null;

        String loginName = null;
        String servername = null;
        String userType = null;

        try {
            getServer(connection);
            checkDatabaseAccess(connection);
            // An identity is rejected here only when appendHostName is true and the identity has
            // no "@".
            if (!checkIfNativeIdentityIsValid(nativeIdentity)) {
                throw new ConnectorException(
                    new StringBuilder("NativeIdentity for objectType ").append(objectType).append(" does not contain the '@' delimiter")
                        .toString());
            }
            Map<String, String> delimitedMap = this.splitDelimitedString(nativeIdentity);
            loginName = delimitedMap.get("user_name");
            servername = delimitedMap.get("server_name");

            // The suffix decides whether a login or server role (IS_SERVER) or a database user or
            // role (IS_DATABASE) is read.
            userType = checkUserType(servername);

            if (_log.isDebugEnabled()) {
                _log.debug(new StringBuilder("Usertype for performing getObject is: ").append(userType).append(" and objectType is: ")
                    .append(objectType).toString());
            }

            if (userType.equals("UNKNOWN_USER")) {
                throw new ConnectorException(new StringBuilder("The server name in the native identity ").append(nativeIdentity)
                    .append(" is incorrect for objectType: ").append(objectType).toString());
            }
            if (objectType.equals("account")) {
                // Set before the lookup, because getAttribute reads it when it builds
                // native_identity.
                _isObjectTypeAccount = true;
                resourceObject = getAccountObject(userType, loginName, servername, options, connection, schema);
            } else if (objectType.equals("group")) {
                _isObjectTypeAccount = false;
                resourceObject = getSingleServerRole(loginName, userType, servername, connection, schema);
            } else {
                throw new SchemaNotDefinedException(
                    new StringBuilder("Schema not supported for objectType: ").append(objectType).toString());
            }

        } catch (SchemaNotDefinedException e) {
            if (_log.isErrorEnabled()) {
                _log.error(new StringBuilder("SchemaNotDefinedException occurred in getObjectInternal method ").append(e).toString());
            }
            // Only SchemaNotDefinedException is wrapped here; other ConnectorExceptions pass
            // through unchanged.
            throw new ConnectorException(e);
        }

        return resourceObject;
    }

    /**
     * Example: with appendHostName true, "sa" is invalid and "sa@SRV1" is valid; with it false,
     * both are valid.
     */
    private boolean checkIfNativeIdentityIsValid(String nativeIdentity) {
        int index = 0;
        index = nativeIdentity.lastIndexOf("@");
        return (index == -1 && _appendHostName) ? false : true;
    }
	/**
	 * Cached statement for a login's server permissions. getServerPerms prepares it lazily, and it
	 * is closed every refreshPreparedStatement accounts or when the account iterator closes.
	 */
	private PreparedStatement userServerPermStmt;

	/**
	 * databaseName holds the identity suffix, which for IS_SERVER is the server name. Either
	 * branch resets the identity through getNativeIdentityForAccount, so with appendHostName false
	 * a login's identity is its bare name. Any other user type returns null.
	 */
	private ResourceObject getAccountObject(String loginUserType, String loginName, String databaseName, Map<String, Object> attributes, Connection connection, branobex.object.Schema schema) 
			throws ConnectorException {

		if(_log.isDebugEnabled()){
			_log.debug("Account Name for server login: " + loginName + " servername " + databaseName);
		}

		ResourceObject accountResourceObj = null;
		if(loginUserType.equals("IS_SERVER")){
			accountResourceObj = getSingleLoginUser(loginName, connection, schema);
			
			accountResourceObj.setIdentity(getNativeIdentityForAccount(loginName,databaseName));
			
		}else if(loginUserType.equals("IS_DATABASE")){
			accountResourceObj = getSingleDatabaseUser(loginName,databaseName, connection, schema);
			accountResourceObj.setIdentity(getNativeIdentityForAccount(loginName,databaseName));
		}
		return accountResourceObj;
	}

	/**
	 * roleType is the checkUserType result. For IS_SERVER, the server role is selected by name
	 * through a derived table, so that the filter applies to the renamed column. Otherwise the
	 * role is read from the named database's principals, with the database name and id bound as
	 * literal columns. No row gives ObjectNotFoundException.
	 */
	private ResourceObject getSingleServerRole(String roleName, String roleType, String dbName, Connection connection, branobex.object.Schema schema) 
			throws ConnectorException {
		PreparedStatement rolePS = null;
		ResultSet roles = null;
		ResourceObject groupRO = null;
		try {	
			String sql = null;
			StringBuilder b = null;
			
			if(roleType.equalsIgnoreCase("IS_SERVER")){
				sql = "SELECT * FROM "
						+ "(SELECT @@servername AS database_name, @@servername AS server_name, '0' AS database_id, dp.name collate database_default as name, dp.principal_id, null AS owning_PID, null AS owning_principal_name, dp.type collate database_default as type, dp.type_desc collate database_default as type_desc, dp.default_database_name collate database_default as default_schema_name, dp.create_date, dp.modify_date, null AS owning_principal_id, dp.sid, null AS is_fixed_role "
						+ "FROM sys.server_principals dp WHERE dp.type_desc = 'SERVER_ROLE')finalTable WHERE name = ?";

				if (_log.isDebugEnabled())
					_log.debug("getSingleServerRole query is  " + sql);
				rolePS = getStatement(connection, sql);
				rolePS.setString(1, roleName); //setting the data for role as server level role
				roles = executeStatement(rolePS,true);
			}else{
				b = new StringBuilder();
				b.append("SELECT ? AS database_name, @@servername AS server_name, ? AS database_id, dp.name collate database_default as name, dp.principal_id, dp.owning_principal_id as owning_PID, owner.name collate database_default AS owning_principal_name, dp.type collate database_default as type, dp.type_desc collate database_default as type_desc, dp.default_schema_name collate database_default as default_schema_name," +
						"dp.create_date, dp.modify_date, dp.owning_principal_id, dp.sid," +
						"dp.is_fixed_role FROM ");
				// Identifiers cannot be bound as parameters, so the database name is quoted by
				// Util.quoteNameSQLObject and written into the three-part name.
				b.append(Util.quoteNameSQLObject(dbName));
				b.append(".sys.database_principals dp " +
						"LEFT JOIN ");
				b.append(Util.quoteNameSQLObject(dbName));
				b.append(".sys.database_principals owner ON dp.owning_principal_id = owner.principal_id " +
						"WHERE dp.name = ?");
				sql = b.toString();
				rolePS = getStatement(connection, sql);
				// checkDatabaseAccess refreshed hMapDBData earlier in getObjectInternal, so the id
				// comes from the current database list.
				String id = hMapDBData.get(dbName);
				rolePS.setString(1, dbName);
				rolePS.setString(2, id);
				rolePS.setString(3, roleName);
				
				roles = executeStatement(rolePS,true);
			}

			if (!roles.next()){
				throw new ObjectNotFoundException("Login Role " + roleName + " not found on server");
			}

			groupRO = new ResourceObject();
			roleName = roles.getString("name");

			String servername=roles.getString("server_name");
			String dbname= roles.getString("database_name");
			String typedesc= roles.getString("type_desc");

			groupRO.put("name",roleName);
			// The identity comes from getNativeIdentityForGroup with the row's type_desc. With
			// appendHostName false, a server role's identity is therefore its bare name, while a
			// database role keeps "@database".
			groupRO.put("native_identity",getNativeIdentityForGroup(roleName, dbname,typedesc));
			groupRO.put("database_name", dbname);
			groupRO.put("type_desc", typedesc);
			groupRO.put("server_name",servername);
			String nativeId = Util.otos(groupRO.getAttribute("native_identity"));
			groupRO.setIdentity(nativeId);
			groupRO.setDisplayName(nativeId);
			
			groupRO.put("database_id",roles.getString("database_id"));
			groupRO.put("principal_id", roles.getString("principal_id"));
			groupRO.setObjectType("group"); 

			// getPerms collects permission strings, and getDirectPermissions then converts them
			// into Permission objects keyed by this identity.
			if (schema.includePermissions()){
				getPerms(connection, groupRO);
				getDirectPermissions(groupRO);
			}
		} catch (ConnectorException ce) {
			if (_log.isErrorEnabled())
				_log.error("Exception occurred in getSingleServerRole method " + ce);
			throw ce;
		} catch (Exception e) {
			if (_log.isErrorEnabled())
				_log.error("Exception occurred while getting single serverRole " + e);
			throw new ConnectorException(e);
		} finally {
			JDBCUtil.closeStatement(rolePS);
			JDBCUtil.closeResult(roles);
		}
		return groupRO;
	}

	/**
	 * Uses the same column list as the aggregation query but filters by login name only. The
	 * account is built with populateAndReturnAccountRO, the per-database path, whatever
	 * isUseOptimizedQueries says.
	 */
	private ResourceObject getSingleLoginUser(String loginName, Connection connection, branobex.object.Schema schema) 
			throws ConnectorException {
		PreparedStatement userObjPrepStmt = null;
		ResultSet userObjResultSet = null;
		ResourceObject accountResourceObject = null;
		try {
			final String QUERY ="SELECT @@servername AS database_name, @@servername AS server_name, '0' AS database_id," + "'server' AS principal_type, name collate database_default AS name,"
					+ " principal_id, principal_id AS Login_ID," + "null as owning_principal_id, null as owning_principal_name," + "sid, type_desc collate database_default AS type_desc," + " null as type, create_date," + " modify_date, null as is_fixed_role,"
					+ "null AS default_schema_name,default_database_name collate database_default AS default_database_name," + "  default_language_name collate database_default AS default_language_name," + " name collate database_default AS server_login ," + "is_disabled As is_disabled , type As Login_type,"
					+ "type_desc  As Login_type_desc " + " FROM master.sys.server_principals " + " WHERE name = ?";

			if (_log.isDebugEnabled())
				_log.debug("getSingleLoginUser query is  " + QUERY);

			userObjPrepStmt = getStatement(connection, QUERY);
			userObjPrepStmt.setString(1, loginName);

			userObjResultSet = executeStatement(userObjPrepStmt, true);

			// Only the first matching row is used; no row gives ObjectNotFoundException.
			if (userObjResultSet.next()) {
				accountResourceObject = populateAndReturnAccountRO(schema, userObjResultSet, connection);
			} else
				throw new ObjectNotFoundException("Login User " + loginName + " not found on server");
		} catch (ConnectorException ce) {
			if (_log.isErrorEnabled())
				_log.error("Exception occurred in getSingleLoginUser method " + ce);
			throw ce;
		} catch (Exception e) {
			if (_log.isErrorEnabled())
				_log.error("Exception occurred in getSingleLoginUser method " + e);
			throw new ConnectorException(e);
		} finally {
			JDBCUtil.closeStatement(userObjPrepStmt);
			JDBCUtil.closeResult(userObjResultSet);
		}
		return accountResourceObject;
	}

	/**
	 * Switches to the database, then reads the named non-role principal together with its login
	 * columns. The right join on sid keeps database users that have no server login; their login
	 * columns are then null. Roles are always read; permissions only when the schema includes
	 * them.
	 */
	private ResourceObject getSingleDatabaseUser(String dbUser, String dbName, Connection connection, branobex.object.Schema schema) 
			throws ConnectorException, ObjectNotFoundException {
		PreparedStatement userObjPrepStmt = null;
		ResultSet userObjResultSet = null;
		ResourceObject ro = null;
		try {
			// If USE fails with a no-access or offline message, the database is moved to
			// _restrictedDBList, and the query below still runs with three-part names.
			useDatabase(dbName, connection);

			StringBuilder b = new StringBuilder();
			b.append(	"SELECT " +
						"dp.create_date, " + "? " + " AS database_id, " +
						" ? AS database_name, " +
						" dp.default_schema_name collate database_default as default_schema_name,  " +
						"dp.is_fixed_role," +
						"sp.principal_id as Login_ID," +
						"sp.is_disabled as Login_is_disabled, " +
						"sp.type as login_type, " +
						" sp.type_desc as login_type_desc, " +
						"dp.modify_date," +
						"dp.name collate database_default AS name, " +
						"dp.principal_id , " +
						"sp.name as server_login, " +
						"@@servername AS server_name," +
						"dp.type ," +
						"dp.owning_principal_id , " +
						"sp.sid , " +
						"dp.type_desc  " +
						"FROM");
						b.append(" ");b.append(Util.quoteNameSQLObject(dbName));b.append(".sys.server_principals sp");
						b.append(" ");
						b.append("RIGHT JOIN");
						b.append(" ");b.append(Util.quoteNameSQLObject(dbName));b.append(".sys.database_principals dp  ");
						b.append("ON sp.sid = dp.sid  " +
						"LEFT JOIN ");
						b.append(Util.quoteNameSQLObject(dbName));
						b.append(".sys.database_principals owner  ");
						b.append("ON dp.owning_principal_id = owner.principal_id " +
						"WHERE dp.type_desc <> 'DATABASE_ROLE' " +
						" AND dp.type_desc <> 'APPLICATION_ROLE' " +
						" AND dp.name = ? ") ;

			// Placeholder order: database_id, database_name, then the user name.
			final String QUERY = b.toString();
			if (_log.isDebugEnabled())
				_log.debug("getSingleDatabaseUser query is  " + QUERY);
			userObjPrepStmt = getStatement(connection, QUERY);
			String id = hMapDBData.get(dbName);
			
			userObjPrepStmt = getStatement(connection, QUERY);
			userObjPrepStmt.setString(1, id);
			userObjPrepStmt.setString(2, dbName);
			userObjPrepStmt.setString(3, dbUser);
			userObjResultSet = executeStatement(userObjPrepStmt, true);

			// prepare the response
			if (userObjResultSet.next()) {
				ro = new ResourceObject();

				// The name is taken from the row, so identity and display name use the stored form
				// of the name rather than the requested one.
				dbUser = userObjResultSet.getString("name"); 
				String fullName = dbUser + "@" + dbName;
				ro.setDisplayName(fullName);
				ro.setIdentity(fullName);
				ro.setAttribute("name", dbUser);
				
				Attributes attrs = attributeBuilder.buildAttributes(schema, userObjResultSet); 
				ro.setAttributes(attrs);
				// native identity is user@DB
				ro.setAttribute("native_identity", fullName);
				String loginname=userObjResultSet.getString("server_login");
				// Links the database user to its login as login@server, read from the joined
				// server principal.
				ro.setAttribute("IIQMultiplexIdentity", loginname + "@" + userObjResultSet.getString("server_name"));
				      
				String loginid=userObjResultSet.getString("Login_ID");
				String logintype=userObjResultSet.getString("Login_type");
				String logintypedesc=userObjResultSet.getString("Login_type_desc");
				String disabled=userObjResultSet.getString("Login_is_disabled");
				String databaseName=userObjResultSet.getString("database_name");
			
				ro.put("login_id",loginid);
				ro.put("login_type",logintype);
				ro.put("login_type_desc",logintypedesc);
				ro.put("login_is_disabled",disabled);
				 // database_name is the database here, not the server name, so getRoles and
				 // getPerms below take their database branches.
				 ro.put("database_name", databaseName);

				// IF GLOBAL ENABLED OR DISABLED
				if (Util.isNotNullOrEmpty(disabled)) {
					if (disabled.equals("1"))
						ro.put("IIQDisabled", new Boolean(true));
				} else {
					// account not disabled
					ro.put("IIQDisabled", new Boolean(false));
				}
				//also add permissions while fetching
				getRoles(connection, ro);
				if (schema.includePermissions()) {
					getPerms(connection, ro);
					getDirectPermissions(ro);
				}
			} else
				throw new ObjectNotFoundException("Database User " + dbUser + " not found in database " + dbName);
		} catch (ObjectNotFoundException ex){ 
			if (_log.isErrorEnabled())
				_log.error("Exception occurred in getSingleDatabaseUser method " + ex);
			throw ex;
		}catch (ConnectorException ce) {
			if (_log.isErrorEnabled())
				_log.error("Exception occurred in getSingleDatabaseUser method " + ce);
			throw ce;
		} catch (Exception e) {
			if (_log.isErrorEnabled())
				_log.error("Exception occurred in getSingleDatabaseUser method " + e);
			// Only the message is kept in the wrapped exception.
			throw new ConnectorException(e.getMessage());
		} finally {
			JDBCUtil.closeStatement(userObjPrepStmt);
			JDBCUtil.closeResult(userObjResultSet);
		}
		return ro;
	}

	/**
	 * MSSQLAccountIterator calls this for each login row. Both branches return an account with
	 * database users, roles and, when requested, permissions; they differ in how many queries they
	 * issue.
	 */
	private ResourceObject buildAccountObject(Schema schema, ResultSet resultSet, Connection conn)
    throws ConnectorException {
		
ResourceObject accountResourceObject = null;
	
	if (!isUseOptimizedQueries) { // Normal building of accounts. Uses queries to fetch all details
		accountResourceObject = this.	populateAndReturnAccountRO(schema, resultSet, conn);
	} else { // Runs optimized queries for fetching database users and roles and permissions
		// of a particular login user
		accountResourceObject = this.populateAccountOptimizedQueryRO(schema, resultSet, conn);
	}
	
	return accountResourceObject;
}
	/**
	 * Builds an account from the current login row. Its database users, database roles and
	 * database permissions come from batched UNION ALL queries over listOfDBNames; its server
	 * roles and server permissions come from cached statements. database_name is set so that
	 * getServerRoles can suffix server role identities with the server name, and it is removed
	 * before return.
	 */
	private ResourceObject populateAccountOptimizedQueryRO(Schema schema, ResultSet resultSet,
			Connection conn) throws ConnectorException {
		
		String id = getId(schema, resultSet);
		ResourceObject object = new ResourceObject(id, id, "account");
		Attributes attrs = attributeBuilder.buildAttributes(schema, resultSet);
		object.setAttributes(attrs);

		try {
			//database users, roles and permissions of the login user are being aggregated here
			String loginName = resultSet.getString("name");
			ArrayList<String> dbusersList = new ArrayList<String>();
			ArrayList<String> roleList = new ArrayList<String>();
			List<Permission> permissionList = new ArrayList<Permission>();

			// object.get("name") returns the attribute builder's value, read before the raw column
			// overwrites it just below.
			object.put("native_identity",
					getNativeIdentityForAccount(
							(String) object.get("name"),
							resultSet.getString("server_name")));
			LoggerUtil.setNativeIdentity(object.get("native_identity")
					.toString());
			object.put("name", resultSet.getString("name"));
			String accountStatus = resultSet
					.getString("is_disabled");
			String loginID = resultSet.getString("Login_ID");
			object.put("database_name",
					resultSet.getString("database_name"));
			
			// Fills dbusersList, roleList and permissionList from the union queries of every
			// partition.
			getDBUsersForLoginUserWithUnion(loginID,conn,schema,dbusersList,roleList,permissionList);
			
			// "1" marks a disabled login; null, empty or any other value gives FALSE.
			if (Util.isNotNullOrEmpty(accountStatus) && accountStatus.equals("1")) { // account disabled
				object.put("IIQDisabled",
						Boolean.TRUE);
			} else {
				// account not disabled
				object.put("IIQDisabled",
						Boolean.FALSE);
			}

			// Holds "user@database" for the database users that have at least one role, as
			// collected by getDatabaseRoles.
			object.setAttribute("DBUser", dbusersList);

			if (_log.isDebugEnabled()) {
				_log.debug(" DB List for loginuser " + loginName + "is "
						+ dbusersList);
			}
			// Database roles gathered by the union queries come first, then server roles.
			roleList.addAll(getServerRoles(conn,object));
			object.put("roles", roleList);

			if (schema.includePermissions()) {
				// getServerPerms stores the server permission strings under directPermissions, and
				// getDirectPermissions converts them into Permission objects. These are appended
				// to the database permissions, and the combined list then replaces the attribute.
				getServerPerms(conn, object);
				permissionList.addAll(getDirectPermissions(object));
				object.put("directPermissions", permissionList);
			}
			// Removed after use, so the returned account does not expose the server name as
			// database_name.
			object.remove("database_name");
			// count aggregated accounts and periodically close the shared prepared statements
			accAggCounter++;
			// Closes the two shared statements once the counter reaches refreshPreparedStatement.
			this.closeUserServerRoleGlobalPreparedStmt();
				
		} catch (ConnectorException sqlExp) {
			throw sqlExp;
		} catch (Exception e) {
			throw new ConnectorException(e);
		}
		return object;
		
		}

	/**
	 * Example with refreshPreparedStatement 1000: on the 1000th account both statements are closed
	 * and set to null, and the counter returns to 0, so the 1001st account prepares them again.
	 */
	private void closeUserServerRoleGlobalPreparedStmt() {
				
				if(accAggCounter == refreshPreparedStatement){
					
					if(this.userServerPermStmt != null || this.getsetServerRolesStmt != null){
						_log.debug("Closing prepared statement userServerPermStmt : " + userServerPermStmt + " AND getsetServerRolesStmt : " + getsetServerRolesStmt);
					}
					JDBCUtil.closeStatement(this.userServerPermStmt);
					JDBCUtil.closeStatement(this.getsetServerRolesStmt);
					
					this.userServerPermStmt = null;
					this.getsetServerRolesStmt = null;
					this.accAggCounter = 0;
				}
			}

	/**
	 * Prepares the server permission query once and binds each login's principal_id in turn. The
	 * CASE expression turns class_desc and major_id into an object name, and sys.all_objects
	 * supplies object_desc. addPermission formats the rows, which are stored as strings under
	 * directPermissions only when there is at least one.
	 */
	private void getServerPerms(Connection con, ResourceObject userObject)
			throws SQLException, ConnectorException {

		ArrayList<String> permissionList = new ArrayList<String>();

		// server level permissions granted to the login
		if (userServerPermStmt == null) {
			userServerPermStmt = this.getStatement(con,
					" SELECT" + " dp.name AS principal_name," + " dp.principal_id,"
							+ "  dp.type_desc AS principal_type_desc,"
							+ " grantor.name AS grantor," + " p.class_desc," + " p.major_id,"
							+ " (select " + " case "
							+ " type_desc when 'SQL_LOGIN' then 'LOGIN' when 'SERVER_ROLE' then 'SERVER ROLE' else 'SERVER'"
							+ " end from sys.server_principals  where principal_id = p.major_id ) as securable ,"
							+ " 'object_name' = CASE"
							+ " class_desc"
							+ "     WHEN  'DATABASE' THEN DB_NAME()"
							+ " WHEN  'SCHEMA' THEN SCHEMA_NAME(major_id)"
							+ "     WHEN  'OBJECT_OR_COLUMN' THEN OBJECT_NAME(major_id)"
							+ " WHEN  'DATABASE_PRINCIPAL' THEN USER_NAME(major_id)"
							+ "     WHEN  'ASSEMBLY' THEN (SELECT name collate database_default AS name FROM sys.assemblies WHERE assembly_id=major_id)"
							+ " WHEN  'TYPE' THEN TYPE_NAME(major_id)"
							+ "     WHEN  'XML_SCHEMA_COLLECTION' THEN (SELECT name collate database_default AS name FROM sys.xml_schema_collections WHERE xml_collection_id=major_id)"
							+ "     WHEN  'MESSAGE_TYPE' THEN (SELECT name collate database_default AS name FROM sys.service_message_types WHERE message_type_id=major_id)"
							+ " WHEN 'SERVICE_CONTRACT' THEN (SELECT name collate database_default AS name FROM sys.service_contracts WHERE service_contract_id=major_id)"
							+ "     WHEN 'SERVICE' THEN (SELECT name collate database_default AS name FROM sys.services WHERE service_id=major_id)"
							+ " WHEN 'REMOTE_SERVICE_BINDING' THEN "
							+ " (SELECT name collate database_default AS name FROM sys.remote_service_bindings WHERE remote_service_binding_id=major_id)"
							+ " WHEN 'ROUTE' THEN (SELECT name collate database_default AS name FROM sys.routes WHERE route_id=major_id)"
							+ " WHEN 'FULLTEXT_CATALOG' THEN (SELECT name collate database_default AS name FROM sys.fulltext_catalogs WHERE fulltext_catalog_id=major_id)"
							+ " WHEN 'SYMMETRIC_KEY' THEN "
							+ "      (SELECT name collate database_default AS name FROM sys.symmetric_keys WHERE symmetric_key_id=major_id)"
							+ " WHEN 'CERTIFICATE' THEN "
							+ "      (SELECT name collate database_default AS name FROM sys.certificates WHERE certificate_id=major_id)"
							+ " WHEN 'ASYMMETRIC_KEY' THEN "
							+ "      (SELECT name collate database_default AS name FROM sys.asymmetric_keys WHERE asymmetric_key_id=major_id)"
							+ " WHEN 'SERVER' THEN (SELECT name collate database_default AS name FROM sys.servers WHERE server_id=major_id)"
							+ " WHEN 'SERVER_PRINCIPAL' THEN SUSER_NAME(major_id)"
							+ " WHEN 'ENDPOINT' THEN (SELECT name collate database_default AS name FROM sys.endpoints WHERE endpoint_id=major_id)"
							+ " ELSE '?'"
							+ " END," + " p.permission_name," + " ao.type_desc AS object_desc,"
							+ " p.state_desc AS permission_state_desc," + " dp.sid"
							+ " FROM sys.server_permissions p"
							+ " INNER JOIN sys.server_principals dp ON p.grantee_principal_id = dp.principal_id"
							+ " LEFT JOIN sys.server_principals grantor ON p.grantor_principal_id = grantor.principal_id"
							+ " LEFT JOIN sys.all_objects ao ON p.major_id = ao.object_id"
							+ " WHERE " + " dp.principal_id = ?" + " ORDER BY object_name "
							+ " ");
		}

		// principal_id comes from the attribute builder's copy of the login row.
		String pid = ((String) userObject.getStringAttribute("principal_id"));

		userServerPermStmt.setString(1, pid);

		ResultSet rsUserPerm = null;

		// Only the result set is closed here; the statement stays cached for the next login.
		try (ResultSet rsUserPermCopy = executeStatement(userServerPermStmt, false)) {
			rsUserPerm = rsUserPermCopy;
			while (rsUserPerm.next()) {
				addPermission(con, rsUserPerm, permissionList, false);
			}

			if (!permissionList.isEmpty())
				userObject.put("directPermissions", permissionList);

		}
	}

	/**
	 * For each partition of database names, joins one getDBUserQuery per database with UNION ALL
	 * and runs it for the login's principal_id. Example: the partition [Sales, HR] gives "Q(Sales)
	 * UNION ALL Q(HR)" with six placeholders. The three output lists are shared by all partitions,
	 * so they accumulate the results of every partition.
	 */
	private void getDBUsersForLoginUserWithUnion(String principalIdOfLoginUser, Connection con,
			Schema accountSchema, ArrayList<String> dbUserList, ArrayList<String> roleList, List<Permission> permsList)
			throws ConnectorException {

		int listOfDBNamesSize = 0;

		listOfDBNamesSize = listOfDBNames.size();

		// one UNION ALL query per batch of database names
		for (int batchIndex = 0; batchIndex < listOfDBNamesSize; batchIndex++) {

			List<String> localDBNameList = listOfDBNames.get(batchIndex);

			StringBuilder unionQueryToGetAllDBRoles = null;

			for (String dbName : localDBNameList) {

				String databaseId = hMapDBData.get(dbName);

				if (unionQueryToGetAllDBRoles == null) {

					unionQueryToGetAllDBRoles = new StringBuilder();
					// Each fragment reads its database through three-part names, so no USE is
					// needed.
					unionQueryToGetAllDBRoles.append(getDBUserQuery(dbName));

				} else {

					unionQueryToGetAllDBRoles.append("\nUNION ALL\n");
					unionQueryToGetAllDBRoles.append(getDBUserQuery(dbName));

				}

			}

			// With an empty partition the builder stays null, and executeLoginDBUserStmt does
			// nothing.
			executeLoginDBUserStmt(con, unionQueryToGetAllDBRoles, accountSchema.includePermissions(),
					principalIdOfLoginUser,
					localDBNameList, dbUserList, roleList, permsList);

		}

		return;
	}

	/**
	 * Runs the union of database-user queries; each row is one database user mapped to the login.
	 * For every row, a role fragment and, if permissions are wanted, a permission fragment are
	 * appended in row order. That matches the order of listOfDBUserMap, which the bind helpers
	 * walk. Roles are then fetched with one query and permissions with one more.
	 */
	private void executeLoginDBUserStmt(Connection con, StringBuilder unionQueryBuilderToFetchDBUsers,
			boolean includePermissions, String principalIdOfLoginUser, List<String> dbNameList,
			ArrayList<String> dbUserList,
			ArrayList<String> roleList, List<Permission> permsList) throws ConnectorException {

		List<Map<String, Object>> listOfDBUserMap = new ArrayList<>();
		Map<String, Object> dbUserDetailMap = null;

		StringBuilder sqlForDatabaseRole = null;
		StringBuilder sqlDatabasePermission = null;

		if (unionQueryBuilderToFetchDBUsers != null) {

			if (_log.isDebugEnabled()) {
				_log.debug(new StringBuilder(" Query to get db user:- ")
						.append(unionQueryBuilderToFetchDBUsers).toString());
			}

			try (PreparedStatement preparedStatement = getStatement(con,
					unionQueryBuilderToFetchDBUsers.toString());) {

				// Binds database_id, database_name and the login's principal_id for each database,
				// in the partition's order.
				setBindParamatersForDBUserUNIONQuery(preparedStatement, dbNameList, principalIdOfLoginUser);

				try (ResultSet rs = executeStatement(preparedStatement, true);) {

					while (rs.next()) {

						// A new map per row. The variable keeps the last one, so a non-null value
						// below shows that at least one row came back.
						dbUserDetailMap = new HashMap<>();

						String databaseName = rs.getString("database_name");
						String dbUserName = rs.getString("name");

						StringBuilder fullName = new StringBuilder(dbUserName);
						fullName.append("@").append(databaseName);

						dbUserDetailMap.put("dbUserFullName", fullName.toString());

						dbUserDetailMap.put("principal_id", rs.getString("principal_id"));

						dbUserDetailMap.put("database_name", databaseName);

						dbUserDetailMap.put("database_id", rs.getString("database_id"));

						listOfDBUserMap.add(dbUserDetailMap);

						// The fragment for a row is chosen by its database name, so a database
						// holding two users of this login gets two fragments, bound to different
						// users.
						if (sqlForDatabaseRole == null) {
							sqlForDatabaseRole = new StringBuilder();
							prepareDatabaseRoleQueryWithUnion(databaseName, sqlForDatabaseRole);
						} else {
							sqlForDatabaseRole.append("\nUNION ALL\n");
							prepareDatabaseRoleQueryWithUnion(databaseName, sqlForDatabaseRole);
						}

						if (includePermissions) {

							if (sqlDatabasePermission == null) {
								sqlDatabasePermission = new StringBuilder();
								preparedDatabasePermsQueryWithUnion(databaseName, sqlDatabasePermission);
							} else {
								sqlDatabasePermission.append("\nUNION ALL\n");
								preparedDatabasePermsQueryWithUnion(databaseName, sqlDatabasePermission);
							}

						}

					}

					if (sqlForDatabaseRole != null) {

						// Appended once, after all fragments, so the ORDER BY sorts the whole
						// union.
						sqlForDatabaseRole
								.append(" ORDER BY role_name");

						getDatabaseRoles(con, sqlForDatabaseRole, listOfDBUserMap, dbUserList, roleList);

					}

					// roleList is shared by all partitions, so it may already be non-empty from an
					// earlier partition. Permissions are fetched only when some role was found.
					if (!Util.isEmpty(roleList)) {

						if (includePermissions
								&& !Util.isEmpty(dbUserDetailMap)
								&& sqlDatabasePermission != null) {

							sqlDatabasePermission.append(" ORDER BY object_name");
							getDBPermission(con, sqlDatabasePermission, listOfDBUserMap, permsList, dbUserList);
						}
					}
				}
			} catch (SQLException e) {
				// SQL failures of this step are wrapped; try-with-resources closes the statements.
				throw new ConnectorException(e);
			}
		}
	}

	/**
	 * Binds three values per database, in the order of getDBUserQuery's placeholders: database_id,
	 * database_name, principal_id. Example: two databases fill indices 1 to 6. A null statement or
	 * an empty principal id leaves the statement unbound.
	 */
	private void setBindParamatersForDBUserUNIONQuery(PreparedStatement preparedStatement,
			List<String> dbNameList, String principalIdOfLoginUser) throws ConnectorException {

		String databaseId;

		if (preparedStatement == null || Util.isEmpty(principalIdOfLoginUser)) {
			return;
		}

		try {

			int bindPrepStmtVar = 0;

			for (String dbName : Util.safeIterable(dbNameList)) {
				databaseId = hMapDBData.get(dbName);
				preparedStatement.setString(++bindPrepStmtVar, databaseId);
				preparedStatement.setString(++bindPrepStmtVar, dbName);
				preparedStatement.setString(++bindPrepStmtVar, principalIdOfLoginUser);
			}

		} catch (SQLException e) {
			throw new ConnectorException(e.getMessage(), e);
		}
	}

	/**
	 * Binds three values per database user, matching prepareDatabaseRoleQueryWithUnion:
	 * database_name, the "user@database" full name returned as db_fullName, and the user's
	 * principal_id as member_principal_id.
	 */
	private void setBindParamatersForDBUserRoleUNIONQuery(PreparedStatement preparedStatement,
			List<Map<String, Object>> listOfDBUserMap) throws ConnectorException {

		if (preparedStatement == null) {
			return;
		}

		try {

			int bindPrepStmtVar = 0;
			for (Map<String, Object> dbUserDetailMap : Util.safeIterable(listOfDBUserMap)) {
				preparedStatement.setString(++bindPrepStmtVar,
						(String) dbUserDetailMap.get("database_name"));

				preparedStatement.setString(++bindPrepStmtVar,
						(String) dbUserDetailMap.get("dbUserFullName"));

				preparedStatement.setString(++bindPrepStmtVar,
						(String) dbUserDetailMap.get("principal_id"));

			}

		} catch (SQLException e) {
			throw new ConnectorException(e.getMessage(), e);
		}
	}

	/**
	 * Binds four values per database user, in the order preparedDatabasePermsQueryWithUnion
	 * expects.
	 */
	private void setBindParamatersForDBUserPermUNIONQuery(PreparedStatement preparedStatement,
			List<Map<String, Object>> listOfDBUserMap) throws ConnectorException {

		if (preparedStatement == null) {
			return;
		}

		try {

			int bindPrepStmtVar = 0;
			for (Map<String, Object> dbUserDetailMap : Util.safeIterable(listOfDBUserMap)) {
				// Permission fragments use a different order from the role fragments: full name,
				// database id (twice), principal id.
				preparedStatement.setString(++bindPrepStmtVar,
						(String) dbUserDetailMap.get("dbUserFullName"));

				preparedStatement.setString(++bindPrepStmtVar,
						(String) dbUserDetailMap.get("database_id"));

				preparedStatement.setString(++bindPrepStmtVar,
						(String) dbUserDetailMap.get("database_id"));

				preparedStatement.setString(++bindPrepStmtVar,
						(String) dbUserDetailMap.get("principal_id"));

			}

		} catch (SQLException e) {
			throw new ConnectorException(e.getMessage(), e);
		}
	}

	/**
	 * Runs the permission union; every row carries the "user@database" name bound as dbUserName.
	 * Rows of users missing from dbUserList, which holds only users with roles, are skipped. Each
	 * kept row is formatted by addPermission and turned into a Permission whose target is
	 * "user@database:object".
	 */
	private void getDBPermission(final Connection con, StringBuilder sqlDatabasePermission,
			List<Map<String, Object>> listOfDBUserMap,
			List<Permission> permsList, ArrayList<String> dbUserList) throws ConnectorException {

		if (_log.isDebugEnabled()) {
			_log.debug(new StringBuilder(" Query to get db permission:- ")
					.append(sqlDatabasePermission).toString());
		}

		try (PreparedStatement psPermsStmt = this.getStatement(con,
				sqlDatabasePermission.toString());) {

			setBindParamatersForDBUserPermUNIONQuery(psPermsStmt, listOfDBUserMap);

			ArrayList<String> permissionList = null;

			try (ResultSet rsUserPerm = this.executeStatement(psPermsStmt, true);) {

				while (rsUserPerm.next()) {
					// A new one-entry list per row, so setDirectPermission converts only the
					// current row.
					permissionList = new ArrayList<String>();

					if (dbUserList.contains(rsUserPerm.getString("dbUserName"))) {
						addPermission(con, rsUserPerm, permissionList, true);
						setDirectPermission(permissionList, rsUserPerm.getString("dbUserName"), permsList);
					}

				}

			}
		} catch (SQLException e) {
			throw new ConnectorException(e);
		}
	}

	/**
	 * Maps result set columns onto the schema's attributes; it is set once, in the constructor.
	 */
	private final SqlServerAttributeBuilder attributeBuilder;

	/**
	 * Cached statement for a login's server role memberships. getServerRoles prepares it lazily,
	 * and it is closed together with userServerPermStmt.
	 */
	private PreparedStatement getsetServerRolesStmt = null;

	/**
	 * Server roles of the member principal bound to the placeholder, ordered by role name.
	 */
	private static final String GET_SERVER_ROLE_QUERY_FOR_PRINCIPALID_PARAM =
		"SELECT rmRoles.role_principal_id, dp1Roles.name AS role_name, rmRoles.member_principal_id, dp1Roles.type_desc, "
	      + "dp2Roles.name AS member_principal_name FROM (sys.server_role_members rmRoles LEFT JOIN sys.server_principals dp1Roles ON"
	      + " rmRoles.role_principal_id = dp1Roles.principal_id) LEFT JOIN sys.server_principals dp2Roles ON "
	      + "rmRoles.member_principal_id = dp2Roles.principal_id  WHERE member_principal_id = ? ORDER BY role_name ";

	/**
	 * Parts of one role fragment. prepareDatabaseRoleQueryWithUnion assembles "SELECT ? AS
	 * database_name, ? AS db_fullName," + PREFIX + db + SUFFIX + db + SUFFIX1 + db + SUFFIX2 + " ?
	 * " + SUFFIX3, writing the quoted database name in each db place.
	 */
	private static final String DATABASE_ROLE_QUERY_PREFIX =
		"  rmRoles.role_principal_id,dp1Roles.name collate database_default as role_name, rmRoles.member_principal_id, dp2Roles.name collate database_default as member_principal_name "
	      + "FROM ( ";

	private static final String DATABASE_ROLE_QUERY_SUFFIX = ".sys.database_role_members rmRoles LEFT JOIN ";

    private static final String DATABASE_ROLE_QUERY_SUFFIX1 = ".sys.database_principals dp1Roles ON "
            + "rmRoles.role_principal_id = dp1Roles.principal_id ) LEFT JOIN ";

    /**
     * Ends with the member filter, so the placeholder that follows takes the database user's
     * principal_id.
     */
    private static final String DATABASE_ROLE_QUERY_SUFFIX2 = ".sys.database_principals dp2Roles ON "
            + "rmRoles.member_principal_id = dp2Roles.principal_id WHERE  member_principal_id =";

	/**
	 * Leaves out memberships in application roles.
	 */
	private static final String DATABASE_ROLE_QUERY_SUFFIX3 = " AND dp1Roles.type_desc <> 'APPLICATION_ROLE' ";

    /**
     * Reads the role union; each non-empty role_name becomes "role@database". The first row seen
     * for each database adds that row's db_fullName to dbUserList, which therefore lists only
     * users with at least one role membership.
     */
    private void getDatabaseRoles(Connection connection, StringBuilder sqlForDatabaseRole,
            List<Map<String, Object>> listOfDBUserMap, ArrayList<String> dbUserList, ArrayList<String> roleList) throws ConnectorException {
        if (_log.isDebugEnabled()) {
            _log.debug(" Query to get db roles:- " + sqlForDatabaseRole);
        }
        List<String> databaseNameList=new ArrayList<>();
        try (PreparedStatement statement = getStatement(connection, sqlForDatabaseRole.toString())) {
            setBindParamatersForDBUserRoleUNIONQuery(statement, listOfDBUserMap);
            try (ResultSet result = executeStatement(statement, true)) {
                while (result.next()) {
                    String rolename = result.getString("role_name");
                    String dbName = result.getString("database_name");
                    if (Util.isNotNullOrEmpty(rolename)) {
                        StringBuilder role = new StringBuilder(rolename);
                        role.append("@");
                        role.append(dbName);
                        roleList.add(role.toString());
                    }
                    if(!databaseNameList.contains(dbName)) {
                        databaseNameList.add(dbName);
                        String dbuserName=result.getString("db_fullName");
                        dbUserList.add(dbuserName);
                    }
                }
            }
        } catch (SQLException e) {
            throw new ConnectorException(e);
        }
    }

    /**
     * Formats one permission row as "object: STATE PERMISSION: GRANTOR: grantor", with "
     * (object_desc)" after the object when known. Example: class OBJECT_OR_COLUMN, schema dbo,
     * object Orders, desc USER_TABLE, GRANT SELECT by dbo gives "[dbo].[Orders] (USER_TABLE):
     * GRANT SELECT: GRANTOR: dbo". isDBPermission is not read.
     */
    private void addPermission(Connection connection, ResultSet rsUserPerm, ArrayList<String> permissionList,boolean isDBPermission)
                            throws SQLException, ConnectorException {
        String objectname = rsUserPerm.getString("object_name");
        String objectdesc = rsUserPerm.getString("object_desc");
        String permissionname = rsUserPerm.getString("permission_name");
        String permissionstatedesc = rsUserPerm.getString("permission_state_desc");
        String classdesc = rsUserPerm.getString("class_desc");
        String grantor = rsUserPerm.getString("grantor");
        String securable=rsUserPerm.getString("securable");
        if (classdesc != null) {
            // Principal permissions are prefixed with the securable kind, for example
            // "USER.[bob]".
            if (classdesc.equals("SERVER_PRINCIPAL")|| classdesc.equals("DATABASE_PRINCIPAL")) {
                objectname = securable+".["+objectname+"]";
            } else if (classdesc.equals("OBJECT_OR_COLUMN")) {
                // Object permissions use the schema and name columns computed with the database
                // id, not object_name.
                objectname =  new StringBuilder("[").append(rsUserPerm.getString("fun_object_schema")).append("].[").append(rsUserPerm.getString("fun_object_name")).append("]").toString();
            } else if (classdesc.equals("ASSEMBLY")) {
                objectname = new StringBuilder(classdesc).append(".[").append(rsUserPerm.getString("assembly_name")).append("]").toString();
            }else if (classdesc.equals("SYMMETRIC KEY")) {
                objectname = new StringBuilder(classdesc).append(".[").append(rsUserPerm.getString("symmetric_key")).append("]").toString();
            }else if (classdesc.equals("ASYMMETRIC KEY")) {
                objectname = new StringBuilder(classdesc).append(".[").append(rsUserPerm.getString("asymmetric_key")).append("]").toString();
            }else {
               if(objectname!=null) {
                objectname = rsUserPerm.getString("object_name");
               }
                objectname = new StringBuilder(classdesc).append(".[").append(objectname).append("]").toString();
            }
        }
        // Permissions on the database or the server itself are named by their class alone.
        if ("DATABASE".equals(classdesc) || "SERVER".equals(classdesc)) {
            objectname = classdesc; // set Permission to Database/Server
        }
        // Rows that end up with no object name are left out.
        if (objectname != null) {
            if (objectdesc == null) {
                permissionList.add(objectname + ": " + permissionstatedesc + " " + permissionname +": "+"GRANTOR: "+grantor);
            } else {
                permissionList.add(objectname + " (" + objectdesc + "): " + permissionstatedesc + " " + permissionname +": " +"GRANTOR: "+grantor);
            }
        }
        }

    /**
     * Appends one role fragment with three placeholders: database_name, db_fullName, and, near the
     * end, member_principal_id. The caller puts UNION ALL between fragments and the ORDER BY after
     * the last one.
     */
    private void prepareDatabaseRoleQueryWithUnion(String databaseName, StringBuilder sqlForDatabaseRole) {
        sqlForDatabaseRole.append(" SELECT ");
        sqlForDatabaseRole.append(" ? AS database_name, ");
        sqlForDatabaseRole.append(" ?  AS db_fullName,");
        sqlForDatabaseRole.append(DATABASE_ROLE_QUERY_PREFIX);
        sqlForDatabaseRole.append(Util.quoteNameSQLObject(databaseName));
        sqlForDatabaseRole.append(DATABASE_ROLE_QUERY_SUFFIX);
        sqlForDatabaseRole.append(Util.quoteNameSQLObject(databaseName));
        sqlForDatabaseRole.append(DATABASE_ROLE_QUERY_SUFFIX1);
        sqlForDatabaseRole.append(Util.quoteNameSQLObject(databaseName));
        sqlForDatabaseRole.append(DATABASE_ROLE_QUERY_SUFFIX2);
        sqlForDatabaseRole.append(" ? ");
        sqlForDatabaseRole.append(DATABASE_ROLE_QUERY_SUFFIX3);
    }
    /**
     * Appends one permission SELECT with four placeholders, bound in this order: dbUserName, the
     * database arguments of OBJECT_SCHEMA_NAME and OBJECT_NAME, and the grantee principal_id. dbName
     * is quoted with Util.quoteNameSQLObject, as identifiers cannot be bound as parameters; it also
     * names the catalog views of the subqueries, since the parts of one union read several databases.
     */
    private void preparedDatabasePermsQueryWithUnion(String dbName, StringBuilder sqlDatabasePermission) {
        // The quoted dbName also prefixes every catalog view in the subqueries, because the parts
        // of one union read different databases.
        sqlDatabasePermission.append("SELECT ");
        sqlDatabasePermission.append(" ? AS dbUserName, ");
        sqlDatabasePermission.append("dp.name collate database_default AS principal_name, dp.principal_id,  dp.type_desc collate database_default AS principal_type_desc,  grantor.name collate database_default AS grantor,").append("class_desc =  case p.class_desc "
        + " when 'ASYMMETRIC_KEY' then 'ASYMMETRIC KEY' when 'SYMMETRIC_KEYS' then 'SYMMETRIC KEY' else p.class_desc end ,").append("p.major_id,OBJECT_SCHEMA_NAME(p.major_id, ?) fun_object_schema , ").append(
        " OBJECT_NAME(p.major_id, ?) as fun_object_name ,").append("( select name from sys.server_principals where principal_id = p.major_id ) AS ser_object_name,").append("( select name from ").append(
        Util.quoteNameSQLObject(dbName)).append(".sys.database_principals where principal_id = p.major_id  ) AS object_name,").append(
        "( select name from ").append(Util.quoteNameSQLObject(dbName)).append(".sys.symmetric_keys where symmetric_key_id = p.major_id) as symmetric_key , (select name from ").append(
        Util.quoteNameSQLObject(dbName)).append(".sys.asymmetric_keys  where asymmetric_key_id = p.major_id) as asymmetric_key ,").append(
        "( select name from ").append(Util.quoteNameSQLObject(dbName)).append(".sys.assemblies  where assembly_id = p.major_id) as assembly_name ,").append(
        "( select  case  type_desc when 'SQL_USER' then 'USER' when 'CERTIFICATE_MAPPED_USER' then 'USER' when 'DATABASE_ROLE' then 'DATABASE ROLE' when 'ASYMMETRIC_KEY' then 'ASYMMETRIC KEY'"
        + " when 'SYMMETRIC_KEYS' then 'SYMMETRIC KEY'  else 'DATABASE' end from ").append(Util.quoteNameSQLObject(dbName)).append(
        ".sys.database_principals  where principal_id = p.major_id ) as securable,").append("p.permission_name, ao.type_desc AS object_desc,"
        + " p.state_desc AS permission_state_desc,   dp.sid FROM ");
        sqlDatabasePermission.append(Util.quoteNameSQLObject(dbName));
        sqlDatabasePermission.append(".sys.database_permissions p INNER JOIN ");
        sqlDatabasePermission.append(Util.quoteNameSQLObject(dbName));
        sqlDatabasePermission.append(".sys.database_principals dp "
        + " ON p.grantee_principal_id = dp.principal_id LEFT JOIN ");
        sqlDatabasePermission.append(Util.quoteNameSQLObject(dbName));
        sqlDatabasePermission.append(".sys.database_principals grantor ON "
        + "p.grantor_principal_id = grantor.principal_id INNER JOIN ");
        sqlDatabasePermission.append(Util.quoteNameSQLObject(dbName));
        // This inner join drops rows whose grantor is not a principal of this database, or is an
        // application role, so permissions granted by application roles are not reported.
        sqlDatabasePermission.append(".sys.database_principals excludeAppRoles ON "
                + "excludeAppRoles.principal_id=grantor.principal_id  AND excludeAppRoles.type_desc <>'APPLICATION_ROLE' LEFT JOIN ");
        sqlDatabasePermission.append(Util.quoteNameSQLObject(dbName));
        // Final placeholder: the grantee's principal_id.
        sqlDatabasePermission.append(".sys.all_objects ao ON p.major_id = ao.object_id WHERE dp.principal_id =");
        sqlDatabasePermission.append(" ? ");
    }

    /**
     * Builds an account from a login row, with one query per privileged database for its database
     * users. The login row's database_name equals server_name, so getRoles and getPerms take their
     * server branches for the login itself; database_name is put for those calls and removed
     * before return. SQL and other failures are rethrown as ConnectorException carrying only the
     * message.
     */
    private ResourceObject populateAndReturnAccountRO(Schema schema, ResultSet resultSet, Connection connection)
            throws ConnectorException {
        String identityAttribute = getId(schema, resultSet);
        ResourceObject object = new ResourceObject(identityAttribute, identityAttribute, "account");
        Attributes attrs = attributeBuilder.buildAttributes(schema, resultSet);
        object.setAttributes(attrs);
        try {
            String loginName = resultSet.getString("name");

            ArrayList<String> dbusersList = new ArrayList<String>();
            ArrayList<String> roleList = new ArrayList<String>();
            List<Permission> permissionList = new ArrayList<Permission>();

            object.put("native_identity", getNativeIdentityForAccount((String) object.get("name"), resultSet.getString("server_name")));
            LoggerUtil.setNativeIdentity(object.get("native_identity").toString());
            object.put("name", resultSet.getString("name"));
            String accountStatus = resultSet.getString("is_disabled");
            String loginID=resultSet.getString("Login_ID");
            object.put("database_name", resultSet.getString("database_name"));
            // Fills dbusersList, roleList and permissionList with the database users that have
            // roles, their roles and, if wanted, their permissions.
            getDBUsersForLoginUser(loginID, loginName, connection, schema, dbusersList, roleList, permissionList);
            if (Util.isNotNullOrEmpty(accountStatus) && accountStatus.equals("1"))
                object.put("IIQDisabled", Boolean.TRUE);
            else
                object.put("IIQDisabled", Boolean.FALSE);
            object.setAttribute("DBUser", dbusersList);
            if (_log.isDebugEnabled()) {
                _log.debug(" DB List for loginuser " + loginName + "is " + dbusersList);
            }
            // Database roles come first in roleList, then server roles.
            roleList.addAll(getRoles(connection, object));
            object.put("roles", roleList);
            if(schema.includePermissions()) {
            	// getPerms stores the login's permission strings and getDirectPermissions converts
            	// them; the combined list then replaces the attribute.
            	getPerms(connection, object);
            	permissionList.addAll(getDirectPermissions(object));
				object.put("directPermissions", permissionList);
            }
        	object.remove("database_name");
        } catch (SQLException sqlExp) {
            if (_log.isErrorEnabled()) {
                _log.error("Exception occurred in  populateAndReturnAccountRO method " + sqlExp);
            }
            throw new ConnectorException("SQLException occurred in  populateAndReturnAccountRO method " + sqlExp.getMessage());
        } catch (ConnectorException exception) {
            if (_log.isErrorEnabled()) {
                _log.error("Exception occurred in  populateAndReturnAccountRO method " + exception);
            }
            throw exception;
        } catch (Exception e) {
            if (_log.isErrorEnabled()) {
                _log.error("Exception occurred in  populateAndReturnAccountRO method " + e);
            }
            throw new ConnectorException("Exception occurred in  populateAndReturnAccountRO method " + e.getMessage());
        }
        return object;
    }

    /**
     * Binds the login's principal_id into the cached statement and builds each role identity from
     * the login's database_name, which is the server name, and the row's type_desc. Example: role
     * sysadmin on SRV1 gives "sysadmin@SRV1", or "sysadmin" when appendHostName is false.
     */
    private List<String> getServerRoles(Connection connection, ResourceObject object) throws ConnectorException,
            SQLException {
        String typeDesc = null;
        ArrayList<String> roleList = new ArrayList<String>();
        String principalId = object.getStringAttribute("principal_id");
        String databaseName = object.getStringAttribute("database_name");
        if (getsetServerRolesStmt == null) {
            getsetServerRolesStmt = getStatement(connection, GET_SERVER_ROLE_QUERY_FOR_PRINCIPALID_PARAM);
        }
        getsetServerRolesStmt.setString(1, principalId);
        try (ResultSet srRoles = executeStatement(getsetServerRolesStmt, true)) {
            while (srRoles.next()) {
                String rolename = srRoles.getString("role_name");
                typeDesc = srRoles.getString("type_desc");
                if (Util.isNotNullOrEmpty(rolename))
                    roleList.add(getNativeIdentityForGroup(rolename, databaseName, typeDesc));
            }
            if (!roleList.isEmpty()) {
                // The caller also stores the returned list under roles afterwards.
                object.put("roles", roleList);
            }
        } catch (SQLException ex) {
            throw new ConnectorException(ex);
        }
        return roleList;
    }

    /*
    * Builds the group ResourceObject
    */
    private ResourceObject buildGroupObject(Schema schema, ResultSet rs,
                                            Connection conn)
            throws ConnectorException {
        // The identity comes from native_identity, while displayAttrValue is read from the display
        // attribute's column. With the default schema that column is name, so the native_identity
        // attribute written below is the bare role name, while the object identity is
        // "role@suffix".
        String id = getId(schema, rs);

        String displayAttrName = schema.getDisplayAttribute();
        String displayAttrValue = getAttribute(displayAttrName, rs);
        ResourceObject resObj = new ResourceObject(id, displayAttrValue, "group");

        Attributes<String, Object> attributes = attributeBuilder.buildAttributes(schema, rs);
        resObj.setAttributes(attributes);

        try {
            String roleName = rs.getString("name");
            resObj.put("name", roleName);
            resObj.put("native_identity", displayAttrValue);
            LoggerUtil.setNativeIdentity(resObj.get("native_identity").toString());
            // Inside getPerms, database roles read their permissions in their own database and
            // server roles at server level.
            if (schema.includePermissions()) {
                getPerms(conn, resObj);
                getDirectPermissions(resObj);
            }

        } catch (ConnectorException ex) {
            if (_log.isErrorEnabled()) {
                _log.error("Exception occurred in  buildGroupObject method "
                        + ex);
            }
            throw ex;
        } catch (Exception Exp) {
            if (_log.isErrorEnabled()) {
                _log.error("Exception occurred in  buildGroupObject method "
                        + Exp);
            }
            throw new ConnectorException(
                    "Exception occurred in  buildGroupObject method " + Exp.getMessage());
        }
        return resObj;
    }

    /**
     * For each privileged database: USE it, run getDBUserQuery bound with the database's id, its
     * name and the login's principal_id, and build a resource object for each user found. Only
     * users with at least one role are counted; their roles and, if wanted, permissions are
     * appended to the shared lists. Each database's statement and result are closed before the
     * next database.
     */
    private void getDBUsersForLoginUser(String principle_id, String loginname,
                                        Connection connection, Schema schema,
                                        ArrayList<String> alldbusers,
                                        ArrayList<String> allroles,
                                        List<Permission> allperms) throws Exception {
        PreparedStatement stmt = null;
        ResultSet rs = null;
        String query = null;
        String database = null;
        ResourceObject resObj = null;
        List<String> roleForAuds = null;
        String dbuser = null;
        String dbuserORIG = null;
        String dbname = null;
        String dbidval = null;
        boolean permissionsInclude = schema.includePermissions();


        try {

            Iterator<String> it = _priviledgedDBList.iterator();

            while (it.hasNext()) {

                database = it.next();
                // Switching first lets getPerms and getRoles work in this database. A no-access or
                // offline failure moves the database to _restrictedDBList instead of throwing.
                useDatabase(database, connection);
                query = getDBUserQuery(database);


                if (_log.isDebugEnabled()) {
                    _log.debug("getDBUsersForLoginUser query=>" + query);
                }


                dbidval = hMapDBData.get(database);
                stmt = this.getStatement(connection, query);
                stmt.setString(1, dbidval);
                stmt.setString(2, database);
                stmt.setString(3, principle_id);
                rs = this.executeStatement(stmt, true);


                while (rs.next()) {

                    resObj = new ResourceObject();


                    dbuserORIG = rs.getString("name");
                    // Identity "user@database", for example "bob@Sales".
                    dbuser = dbuserORIG + "@" + database;
                    resObj.setDisplayName(dbuser);
                    resObj.setIdentity(dbuser);
                    resObj.setAttribute("name", dbuserORIG);


                    Attributes<String, Object> attributes = attributeBuilder.buildAttributes(schema, rs);
                    resObj.setAttributes(attributes);
                    resObj.setAttribute("native_identity", dbuser);
                    dbname = rs.getString("database_name");
                    resObj.put("database_name", dbname);
                    resObj.put("database_id", rs.getString("database_id"));

                    // getRoles takes its database branch here unless the database name equals the
                    // server name.
                    roleForAuds = getRoles(connection, resObj);

                    if (!Util.isEmpty(roleForAuds)) {
                        allroles.addAll(roleForAuds);
                        alldbusers.add(dbuser);
                        if (permissionsInclude) {
                            getPerms(connection, resObj);
                            List<Permission> audperms = getDirectPermissions(resObj);
                            allperms.addAll(audperms);
                        }
                    }


                }
                JDBCUtil.closeStatement(stmt);
                JDBCUtil.closeResult(rs);

            }


        } catch (SQLException sqle) {
            if (_log.isErrorEnabled()) {
                _log.error("Exception Occurred  in getDBUsersForLoginUser method "
                        + sqle);
            }
            throw new ConnectorException(
                    "Exception Occurred  in getDBUsersForLoginUser method  "
                            + sqle.getMessage());
        } catch (ConnectorException ex1) {
            if (_log.isErrorEnabled()) {
                _log.error("Exception Occurred  in getDBUsersForLoginUser method "
                        + ex1);
            }
            throw ex1;
        } finally {
            JDBCUtil.closeStatement(stmt);
            JDBCUtil.closeResult(rs);
        }
    }


    /**
     * Query to get database role records.
     *
     * @param dbname database name
     * @return query String
     */
    public String getDBRoleQuery(String dbname) {

        // Placeholders are database_name, then database_id. The database name is quoted into the
        // three-part names, and the public role is excluded.
        StringBuilder dbroleQuery = new StringBuilder();

        dbroleQuery.append("SELECT ? AS database_name, @@servername AS server_name,"
                + " ? AS database_id, "
                + "dp.name collate database_default as name, "
                + "dp.principal_id, "
                + "dp.owning_principal_id as owning_PID, "
                + "owner.name collate database_default AS owning_principal_name, "
                + "dp.type collate database_default as type, "
                + "dp.type_desc collate database_default as type_desc, "
                + "dp.default_schema_name collate database_default as default_schema_name,dp.create_date, "
                + "dp.modify_date, dp.owning_principal_id, dp.sid,dp.is_fixed_role FROM ");
        dbroleQuery.append(Util.quoteNameSQLObject(dbname));
        dbroleQuery.append(
                ".sys.database_principals dp LEFT JOIN ");
        dbroleQuery.append(Util.quoteNameSQLObject(dbname));
        dbroleQuery.append(
                ".sys.database_principals owner ON dp.owning_principal_id = "
                        + "owner.principal_id WHERE dp.type_desc = "
                        + "'DATABASE_ROLE' and dp.name !='public'");


        String qry = dbroleQuery.toString();


        return qry;
    }


    /**
     * Method to include the database passed to method based on include and exclude filters
     *
     * @param database
     * @return true if return true then database would be included else not
     */
    private boolean isIncludedDatabase(String database) {
        // Example: include [Sales, HR] gives true for those two only, whatever the exclude list
        // says. With an empty include list and exclude [HR], HR gives false and every other name
        // true. Names are compared exactly.
        boolean isIncluded;
        if (includedDatabases.isEmpty()) {
            isIncluded = !isExcludedDatabase(database);
        } else {
            isIncluded = isDatabaseValid(database, includedDatabases);
        }
        return isIncluded;
    }

    /**
     * Method to exclude the database passed to method based on exclude filter
     *
     * @param database
     * @return true if return true then database would be excluded else not
     */
    private boolean isExcludedDatabase(String database) {
        boolean isExcluded;
        if (excludedDatabases.isEmpty()) {
            isExcluded = false;
        } else {
            isExcluded = isDatabaseValid(database, excludedDatabases);
        }
        return isExcluded;
    }


    /**
     * will check for included databases in the db instance
     * and will stop the aggregation if some invalid databases entered by user are encountered
     *
     * @param connection
     * @throws ConnectorException
     */
    public void checkIncludedDB(Connection connection, boolean flag)
            throws ConnectorException {
        // Lists sys.databases, adding each trimmed name to _dbNameList and its id to hMapDBData;
        // when flag is true it then applies the include or exclude list. Example with databases
        // {master, Sales, HR}: include "Sales" gives privileged {Sales}. Exclude "HR" removes HR
        // from _dbNameList, and since privileged is then empty it becomes that same set {master,
        // Sales}. A configured name missing on the server throws.
        PreparedStatement stmt = null;
        ResultSet rs = null;
        String query = "select name, database_id, owner_sid from sys.databases";
        String dbname = null;
        String dbid = null;
        try {
            stmt = getStatement(connection, query);
            // execute returns true when the first result is a result set, which is the case for
            // this SELECT.
            boolean check = stmt.execute();
            if (check) {
                rs = stmt.getResultSet();
                if (rs != null) {
                    while (rs.next()) {
                        if (Util.isNotNullOrEmpty(rs.getString("name")))
                            dbname = rs.getString("name").trim();
                        if (Util.isNotNullOrEmpty(rs.getString("database_id")))
                            dbid = rs.getString("database_id").trim();

                        _dbNameList.add(dbname);
                        hMapDBData.put(dbname, dbid);
                    }
                }
                // With flag false, only the name and id collections are refreshed.
                if (flag) {
                    if (!(includedDatabases.isEmpty())) {
                        for (String dbToBeIncluded : includedDatabases) {
                            if (!(_dbNameList.contains(dbToBeIncluded))) {
                                _invalidDBList.add(dbToBeIncluded);
                            } else
                                _priviledgedDBList.add(dbToBeIncluded);
                        }

                    } else if (!(excludedDatabases.isEmpty())) {
                        for (String dbToBeExcluded : excludedDatabases) {
                            if (!(_dbNameList.contains(dbToBeExcluded)))
                                _invalidDBList.add(dbToBeExcluded);

                            if (_dbNameList.contains(dbToBeExcluded)) {
                                 _dbNameList.remove(dbToBeExcluded);
                            }
                        }

                    }
                    // Assigns the set itself, not a copy, so both fields then refer to one object.
                    if (_priviledgedDBList.isEmpty())
                        _priviledgedDBList = _dbNameList;

                    if (!(_invalidDBList.isEmpty()))
                        throw new InvalidConfigurationException(new Message("test_conf_mssql_invalid_db_list_error",
                                new Object[]{this._currOpType}).toString(), new Message("test_conf_mssql_invalid_db_list_suggestion",
                                new Object[]{this._invalidDBList}).toString(), null);
                }
            }
        } catch (SQLException sqle) {
            if (_log.isErrorEnabled()) {
                _log.error("Exception occurred in checkIncludedDB method  " + sqle);
            }
            throw new ConnectorException("Exception occurred in checkIncludedDB method  " + sqle.getMessage());
        } finally {
            JDBCUtil.closeResult(rs);
            JDBCUtil.closeStatement(stmt);
        }
    }

    /**
     * Method to find whether database is present in list passed as argument or not
     *
     * @param database
     * @param listname
     * @return true if database is present in list passed as argument or else false
     */
    private boolean isDatabaseValid(String database, List<String> listname) {
        //method to test whether database is present in listname or not
        boolean isValidDatabase = false;

        if (listname.contains(database)) {
            isValidDatabase = true;
        }

        return isValidDatabase;

    }

    /**
     * For native_identity, builds the identity from name, database_name and, for groups,
     * type_desc, following _isObjectTypeAccount; any other name is read as a column. Example: an
     * account row with name sa and database_name SRV1 gives "sa@SRV1"; a group row sysadmin, SRV1,
     * SERVER_ROLE with appendHostName false gives "sysadmin". A null name returns null.
     */
    private String getAttribute(String attr, ResultSet resultSet)
            throws ConnectorException {
        String retStr = null;
        try {
            if (attr != null) {

                if (attr.equals("native_identity")) {
                    //get attribute from user or get attribute from group
                    try {
                        if (_isObjectTypeAccount) {
                            retStr = getNativeIdentityForAccount(resultSet.getString("name"), resultSet.getString("database_name"));
                        } else {
                            retStr = getNativeIdentityForGroup(resultSet.getString("name"), resultSet.getString("database_name"), resultSet.getString("type_desc"));
                        }
                    } catch (SQLException sqle) {
                        throw new ConnectorException("Unable to construct native_identity from result set ", sqle);
                    }
                } else {

                    try {
                        retStr = resultSet.getString(attr);
                    } catch (SQLException ex) {
                        throw new ConnectorException("Unable to get display attrbute [ " + attr + " ] from result set", ex);
                    }
                }
            }
        } catch (Exception e) {
            // Every failure, including those built above, is wrapped once more.
            throw new ConnectorException(e);
        }

        return retStr;
    }

    /**
     * Cuts at the first "@", unlike getDelimitedmap, which cuts at the last: "bob@x@SRV1" gives
     * "bob".
     */
    public String getLoginFromNativeIdentity(String id) {
        int pos = id.indexOf("@");
        if (pos > -1) {
            id = id.substring(0, pos);
        }
        return id;
    }

    /**
     * Three placeholders, in order: database_id, database_name, and the login's principal_id.
     * Users are joined to their login by sid; roles and application roles are excluded. Both the
     * per-database path and the union path use this query.
     */
    public String getDBUserQuery(String dbname) {

        StringBuilder dbuserquery = new StringBuilder();
        dbuserquery.append("SELECT dp.create_date, ?  AS database_id, ");
        dbuserquery.append(" ? AS database_name,  dp.default_schema_name"
                + " collate database_default as default_schema_name,  "
                + "dp.is_fixed_role,sp.principal_id as Login_ID,sp.is_disabl"
                + "ed as Login_is_disabled, sp.type as login_type,  "
                + "sp.type_desc as login_type_desc, "
                + "dp.modify_date,dp.name collate database_default AS name, dp.principal_id , "
                + "sp.name as server_login, @@servername AS server_name,"
                + "dp.type ,dp.owning_principal_id , sp.sid , "
                + "dp.type_desc  FROM ");
        dbuserquery.append(Util.quoteNameSQLObject(dbname));
        dbuserquery.append(".sys.server_principals sp RIGHT JOIN ");
        dbuserquery.append(Util.quoteNameSQLObject(dbname));
        dbuserquery.append(".sys.database_principals dp  "
                + "ON sp.sid = dp.sid  LEFT JOIN ");
        dbuserquery.append(Util.quoteNameSQLObject(dbname));
        dbuserquery.append(".sys.database_principals owner "
                + " ON dp.owning_principal_id = owner.principal_id WHERE "
                + "dp.type_desc <> 'DATABASE_ROLE' "
                + " AND dp.type_desc <> 'APPLICATION_ROLE' "
                + " AND sp.principal_id =?");

        String query = dbuserquery.toString();

        return query;
    }

    /**
     * Runs "USE <quoted name>" on the connection. A failure whose message says the database cannot
     * be accessed or is offline moves the name from _priviledgedDBList to _restrictedDBList and
     * returns normally, provided either set already holds something. Other failures throw
     * ConnectorException.
     */
    public void useDatabase(String dbname, Connection connection) throws ConnectorException {

        PreparedStatement stmt = null;
        StringBuilder usedbQuery = new StringBuilder();

        usedbQuery.append("USE ");
        usedbQuery.append(Util.quoteNameSQLObject(dbname));

        String usedbsql = usedbQuery.toString();
        if (_log.isDebugEnabled()) {
            _log.debug("useDatabase " + usedbsql);
        }
        try {
            stmt = this.getStatement(connection, usedbsql);
            this.executeStatement(stmt, false);

            JDBCUtil.closeStatement(stmt);
        } catch (Exception exe) {
            if (_log.isErrorEnabled()) {
                _log.error("Unable to use Database " + dbname + " Reason:" + exe);
            }

            // The text of the driver's message decides which failures are tolerated.
            if (exe.getMessage().toString().contains("is not able to access the database")
                    || exe.getMessage().toString().contains("cannot be opened because it is offline")) {
                if (!Util.isEmpty(_restrictedDBList) || !Util.isEmpty(_priviledgedDBList)) {
                    _priviledgedDBList.remove(dbname);
                    _restrictedDBList.add(dbname);
                } else {
                    throw new ConnectorException("Unable to use Database " + dbname
                            + " Reason:" + exe.getMessage(), exe);
                }
            } else {
                throw new ConnectorException("Unable to use Database " + dbname
                        + " Reason:" + exe.getMessage(), exe);
            }
        }

    }

	/**
	 * The identity must be non-null; a row that yields none stops the iteration with
	 * ConnectorException.
	 */
	@SuppressWarnings("unchecked")
	private String getId(Schema schema, ResultSet result) throws ConnectorException {
		String idAttrName = schema.getIdentityAttribute();
		String id = getAttribute(idAttrName, result);
		if ( id == null )
			throw new ConnectorException("Identity attribute [" + idAttrName + "]" + " was not found.");
		return id;
	}
	
	/**
	 * Converts the string entries under directPermissions into Permission objects targeted at
	 * "identity:object", and replaces the attribute only when at least one was made. The returned
	 * list is empty when there were none.
	 */
	private List<Permission> getDirectPermissions(ResourceObject ro) {
		List<String> systemMap = Util.otol(ro.getAttribute("directPermissions"));
		List<Permission> permsList = new ArrayList<Permission>();

		setDirectPermission(systemMap, ro.getIdentity(), permsList);

		if (!permsList.isEmpty()) {
			ro.remove("directPermissions");
			ro.put("directPermissions", permsList);
		}

		return permsList;
	}
	
	// Each entry has the form "<target>: <rights>: <annotation>"
	private void setDirectPermission(List<String> systemMap, String identity,
			List<Permission> permsList) {
		// Example: "[dbo].[Orders] (USER_TABLE): GRANT SELECT: GRANTOR: dbo" for bob@Sales gives
		// target "bob@Sales:[dbo].[Orders] (USER_TABLE)", rights "GRANT SELECT" and annotation
		// "GRANTOR: dbo". A fixed-role entry "DATABASE: CREATE TABLE:  " gives target
		// "bob@Sales:DATABASE", rights "CREATE TABLE" and annotation " ". Each entry needs at
		// least two colons, each followed by a character, or substring throws.
		if (systemMap != null) {
			for (String m : systemMap) {
				String target = m.substring(0, m.indexOf(":"));
				String right = m.substring(m.indexOf(":") + 2);
				String anote = right.substring(right.indexOf(":") + 2);
				right = right.substring(0, right.indexOf(":"));

				Permission perm = new Permission();
				perm.setRights(right);
				StringBuilder permission = new StringBuilder(identity);
				permission.append(":");
				permission.append(target);
				perm.setTarget(permission.toString());
				perm.setAnnotation(anote);

				permsList.add(perm);
			}
		}
	}
	
	/**
	 * Reads a principal's direct permissions. When database_name equals server_name it reads at
	 * server level: the server permission query plus the fixed server role permissions. Otherwise
	 * it switches to the database and runs the database permission query plus the fixed database
	 * role permissions. Rows are formatted like addPermission, except that an empty object_name
	 * falls back to ser_object_name.
	 */
	@SuppressWarnings("unchecked")
	private void getPerms(Connection connection, ResourceObject ro)
			throws ConnectorException {
		  String queryDBUserPerm = null;
		  PreparedStatement stmtUserPerm = null;
		  ResultSet rsUserPerm = null;
		  try {
			  ArrayList<String> permissionList = new ArrayList<String>();
			  // Server-level rows carry @@servername in both columns.
			  if (((String) ro.getStringAttribute("database_name")).equals(ro
			    .getStringAttribute("server_name")))
			  {
				  stmtUserPerm = getStatement(connection,
				    " SELECT dp.name AS principal_name, dp.principal_id,  dp.type_desc AS principal_type_desc, grantor.name AS grantor, p.class_desc, p.major_id, (select  case  type_desc when 'SQL_LOGIN' then 'LOGIN' when 'SERVER_ROLE' then 'SERVER ROLE' else 'SERVER' end from sys.server_principals  where principal_id = p.major_id ) as securable , 'object_name' = CASE class_desc     WHEN  'DATABASE' THEN DB_NAME() WHEN  'SCHEMA' THEN SCHEMA_NAME(major_id)     WHEN  'OBJECT_OR_COLUMN' THEN OBJECT_NAME(major_id) WHEN  'DATABASE_PRINCIPAL' THEN USER_NAME(major_id)     WHEN  'ASSEMBLY' THEN (SELECT name collate database_default AS name FROM sys.assemblies WHERE assembly_id=major_id) WHEN  'TYPE' THEN TYPE_NAME(major_id)     WHEN  'XML_SCHEMA_COLLECTION' THEN (SELECT name collate database_default AS name FROM sys.xml_schema_collections WHERE xml_collection_id=major_id)     WHEN  'MESSAGE_TYPE' THEN (SELECT name collate database_default AS name FROM sys.service_message_types WHERE message_type_id=major_id) WHEN 'SERVICE_CONTRACT' THEN (SELECT name collate database_default AS name FROM sys.service_contracts WHERE service_contract_id=major_id)     WHEN 'SERVICE' THEN (SELECT name collate database_default AS name FROM sys.services WHERE service_id=major_id) WHEN 'REMOTE_SERVICE_BINDING' THEN  (SELECT name collate database_default AS name FROM sys.remote_service_bindings WHERE remote_service_binding_id=major_id) WHEN 'ROUTE' THEN (SELECT name collate database_default AS name FROM sys.routes WHERE route_id=major_id) WHEN 'FULLTEXT_CATALOG' THEN (SELECT name collate database_default AS name FROM sys.fulltext_catalogs WHERE fulltext_catalog_id=major_id) WHEN 'SYMMETRIC_KEY' THEN       (SELECT name collate database_default AS name FROM sys.symmetric_keys WHERE symmetric_key_id=major_id) WHEN 'CERTIFICATE' THEN       (SELECT name collate database_default AS name FROM sys.certificates WHERE certificate_id=major_id) WHEN 'ASYMMETRIC_KEY' THEN       (SELECT name collate database_default AS name FROM sys.asymmetric_keys WHERE asymmetric_key_id=major_id) WHEN 'SERVER' THEN (SELECT name collate database_default AS name FROM sys.servers WHERE server_id=major_id) WHEN 'SERVER_PRINCIPAL' THEN SUSER_NAME(major_id) WHEN 'ENDPOINT' THEN (SELECT name collate database_default AS name FROM sys.endpoints WHERE endpoint_id=major_id) ELSE '?' END, p.permission_name, ao.type_desc AS object_desc, p.state_desc AS permission_state_desc, dp.sid FROM sys.server_permissions p INNER JOIN sys.server_principals dp ON p.grantee_principal_id = dp.principal_id LEFT JOIN sys.server_principals grantor ON p.grantor_principal_id = grantor.principal_id LEFT JOIN sys.all_objects ao ON p.major_id = ao.object_id WHERE  dp.principal_id = ? ORDER BY object_name  ");
				  String pid = ro.getStringAttribute("principal_id");
				  stmtUserPerm.setString(1, pid);
				  // The fixed-role strings are added before the query runs, so they lead the list.
				  getServerFixedRolePerms(connection, ro, permissionList);
		  }
			  else {
				  StringBuilder sqlBuilder = new StringBuilder();
				  String dbname = ro.getStringAttribute("database_name");
				  // Needed because the subqueries name sys.database_principals and other views
				  // without a database prefix, and OBJECT_SCHEMA_NAME gets no database argument,
				  // so they resolve in the current database.
				  useDatabase(dbname, connection);
				  sqlBuilder.append("SELECT dp.name AS principal_name, dp.principal_id,  dp.type_desc AS principal_type_desc,  grantor.name AS grantor,");
				  sqlBuilder.append("class_desc =  case p.class_desc  when 'ASYMMETRIC_KEY' then 'ASYMMETRIC KEY' when 'SYMMETRIC_KEYS' then 'SYMMETRIC KEY' else p.class_desc end ,");
				  sqlBuilder.append("p.major_id,OBJECT_SCHEMA_NAME(p.major_id) fun_object_schema , OBJECT_NAME(p.major_id,?) as fun_object_name ,");
				  sqlBuilder.append("( select name from sys.server_principals where principal_id = p.major_id ) AS ser_object_name,");
				  sqlBuilder.append("( select name from sys.database_principals where principal_id = p.major_id  ) AS object_name,");
				  sqlBuilder.append("( select name from sys.symmetric_keys where symmetric_key_id = p.major_id) as symmetric_key , (select name from sys.asymmetric_keys  where asymmetric_key_id = p.major_id) as asymmetric_key ,");
				  sqlBuilder.append("( select name from sys.assemblies  where assembly_id = p.major_id) as assembly_name ,");
				  sqlBuilder.append("( select  case  type_desc when 'SQL_USER' then 'USER' when 'CERTIFICATE_MAPPED_USER' then 'USER' when 'DATABASE_ROLE' then 'DATABASE ROLE' when 'ASYMMETRIC_KEY' then 'ASYMMETRIC KEY' when 'SYMMETRIC_KEYS' then 'SYMMETRIC KEY'  else 'DATABASE' end from sys.database_principals  where principal_id = p.major_id ) as securable,");
				  sqlBuilder.append("p.permission_name, ao.type_desc AS object_desc, p.state_desc AS permission_state_desc,   dp.sid FROM ");
				  sqlBuilder.append(Util.quoteNameSQLObject(dbname)); 
				  sqlBuilder.append(".sys.database_permissions p INNER JOIN ");
				  sqlBuilder.append(Util.quoteNameSQLObject(dbname));
				  sqlBuilder.append(".sys.database_principals dp  ON p.grantee_principal_id = dp.principal_id LEFT JOIN ");
				  sqlBuilder.append(Util.quoteNameSQLObject(dbname));
				  sqlBuilder.append(".sys.database_principals grantor ON p.grantor_principal_id = grantor.principal_id INNER JOIN ");
				  sqlBuilder.append(Util.quoteNameSQLObject(dbname));
				  sqlBuilder.append(".sys.database_principals excludeAppRoles ON excludeAppRoles.principal_id=grantor.principal_id  AND excludeAppRoles.type_desc <>'APPLICATION_ROLE' LEFT JOIN ");
				  sqlBuilder.append(Util.quoteNameSQLObject(dbname));
				  sqlBuilder.append(".sys.all_objects ao ON p.major_id = ao.object_id WHERE dp.principal_id = ?");
				  sqlBuilder.append(" ORDER BY object_name  ");
				  queryDBUserPerm = sqlBuilder.toString();
				  stmtUserPerm = getStatement(connection, queryDBUserPerm);
				  String dbid = ro.getStringAttribute("database_id");
				  // Placeholder 1 is the database id passed to OBJECT_NAME; placeholder 2 is the
				  // grantee's principal_id.
				  stmtUserPerm.setString(1, dbid);
				  stmtUserPerm.setString(2, ro.getStringAttribute("principal_id"));
				  getDbFixedRolePerms(connection, ro, permissionList);
			  }
			  rsUserPerm = executeStatement(stmtUserPerm, true);
			  while (rsUserPerm.next()) {
				  String objectname = rsUserPerm.getString("object_name");
				  String objectdesc = rsUserPerm.getString("object_desc");
				  String permissionname = rsUserPerm.getString("permission_name");
				  String permissionstatedesc = rsUserPerm
				    .getString("permission_state_desc");
				  String classdesc = rsUserPerm.getString("class_desc");
				  String grantor = rsUserPerm.getString("grantor");
				  String securable = rsUserPerm.getString("securable");
				  if (!Util.isNullOrEmpty(classdesc))
				  {
					  if ((classdesc.equals("SERVER_PRINCIPAL"))
							  || (classdesc.equals("DATABASE_PRINCIPAL")))
					  {
						  objectname = securable + ".[" + objectname + "]";
					  }
					  else if (classdesc.equals("OBJECT_OR_COLUMN"))
					  {
						  objectname = "[" + rsUserPerm.getString("fun_object_schema") + "].[" + rsUserPerm.getString("fun_object_name") + "]";
					  }
					  else if (classdesc.equals("ASSEMBLY"))
					  {
						  objectname = classdesc + ".[" + rsUserPerm.getString("assembly_name") + "]";
					  }
					  else if (classdesc.equals("SYMMETRIC KEY"))
					  {
						  objectname = classdesc + ".[" + rsUserPerm.getString("symmetric_key") + "]";
					  }
					  else if (classdesc.equals("ASYMMETRIC KEY"))
					  {
						  objectname = classdesc + ".[" + rsUserPerm.getString("asymmetric_key") + "]";
					  }
					  else
					  {
						  if (Util.isNullOrEmpty(objectname))
						  {
							  objectname = rsUserPerm.getString("ser_object_name");
						  }
						  objectname = classdesc + ".[" + objectname + "]";
					  }
				  }
				  if ((("DATABASE".equals(classdesc)) || ("SERVER"
						  .equals(classdesc))))
				  {
					  objectname = classdesc;
				  }
				  // Rows with no object name, such as one with a null class and a null object, are
				  // skipped.
				  if (objectname == null) {
					  continue;
				  }
				  if (objectdesc == null)
				  {
					  permissionList.add(objectname + ": " + permissionstatedesc + " " + permissionname + ": " + "GRANTOR: " + grantor);
					  continue;
				  }
				  permissionList.add(objectname + " (" + objectdesc + "): "
					+ permissionstatedesc + " " + permissionname + ": " + "GRANTOR: " + grantor);
			  }
			  if (!permissionList.isEmpty()) {
				  ro.put("directPermissions", permissionList);
			  }
		  } catch (SQLException ex) {
			  if (_log.isErrorEnabled()) {
				  _log.error("Unable to get permissions "
						  + ex.getMessage());
			  }
			  throw new ConnectorException("Unable to get permissions "
					  + ex.getMessage());
		  } finally {
			  JDBCUtil.closeStatement(stmtUserPerm);
			  JDBCUtil.closeResult(rsUserPerm);
		  }
	 }

	/**
	 * Reads the role memberships of a login or database principal. Server-level objects, whose
	 * database_name equals server_name, query server_role_members; database objects query the
	 * database's role members only if the database passes isIncludedDatabase. Example with
	 * appendHostName false: server role sysadmin gives "sysadmin", while db_owner of Sales stays
	 * "db_owner@Sales", because typeDesc stays null on the database branch.
	 */
	@SuppressWarnings("unchecked")
	private List<String> getRoles(Connection connection, ResourceObject ro) throws ConnectorException {
		String sql = null;
		String typeDesc = null;
		ArrayList<String> roleList = new ArrayList<String>();
		String principal_id = ro.getStringAttribute("principal_id");
		String database_name = ro.getStringAttribute("database_name");
			if (database_name.equals(ro
					.getStringAttribute("server_name")))
			{
				sql = "SELECT rmRoles.role_principal_id, dp1Roles.name AS role_name, rmRoles.member_principal_id, dp1Roles.type_desc, dp2Roles.name AS member_principal_name FROM (sys.server_role_members rmRoles LEFT JOIN sys.server_principals dp1Roles ON rmRoles.role_principal_id = dp1Roles.principal_id) LEFT JOIN sys.server_principals dp2Roles ON rmRoles.member_principal_id = dp2Roles.principal_id  WHERE member_principal_id = ? ORDER BY role_name ";
			}
			else if(isIncludedDatabase(database_name))
			{
				StringBuilder sqlBuilder = new StringBuilder();
				sqlBuilder.append(" SELECT rmRoles.role_principal_id,dp1Roles.name AS role_name, rmRoles.member_principal_id, dp2Roles.name AS member_principal_name FROM (");
				sqlBuilder.append(Util.quoteNameSQLObject(database_name)); 
				sqlBuilder.append(".sys.database_role_members rmRoles LEFT JOIN ");
				sqlBuilder.append(Util.quoteNameSQLObject(database_name)); 
				sqlBuilder.append(".sys.database_principals dp1Roles ON rmRoles.role_principal_id = dp1Roles.principal_id) LEFT JOIN ");
				sqlBuilder.append(Util.quoteNameSQLObject(database_name)); 
				sqlBuilder.append(".sys.database_principals dp2Roles ON rmRoles.member_principal_id = dp2Roles.principal_id WHERE  member_principal_id = ? AND dp1Roles.type_desc <> 'APPLICATION_ROLE' ORDER BY role_name");
				sql = sqlBuilder.toString(); 
			}
		PreparedStatement statement = null;
		ResultSet result = null;
		try {
			statement = getStatement(connection, sql);
			statement.setString(1, principal_id);
			result = executeStatement(statement, true);
			while (result.next()) {
				String rolename = result.getString("role_name");
				if (database_name.equals(ro
						.getStringAttribute("server_name"))) {
					typeDesc = result.getString("type_desc");
				}
				roleList.add(getNativeIdentityForGroup(rolename, database_name, typeDesc));
			}
			if (!roleList.isEmpty()) {
				// Stored only when at least one role was found, so canDatabaseUserBeDeleted sees
				// no list when there are none.
				ro.put("roles", roleList);
			}
		} catch (SQLException ex) {
			if (_log.isErrorEnabled()) {
				_log.error("Unable to get roles  " + ex);
			}
			throw new ConnectorException("Unable to get roles "
					+ ex.getMessage());
		} finally {
			JDBCUtil.closeResult(result);
			JDBCUtil.closeStatement(statement);
		}
		return roleList;
	}

	/**
	 * Example: ("bob", "SRV1") gives "bob@SRV1", or "bob" when appendHostName is false.
	 */
	private String getNativeIdentityForAccount(String login, String server) {
		String nativeIdentity = login + "@" + server;
		return _appendHostName? nativeIdentity :login;
	}
	
	/**
	 * Example with appendHostName false: ("sysadmin", "SRV1", "SERVER_ROLE") gives "sysadmin", and
	 * ("db_owner", "Sales", null) gives "db_owner@Sales". With it true, both keep the suffix.
	 */
	private String getNativeIdentityForGroup(String roleName, String serverName, String typedesc) {
		 StringBuilder nativeIdentity = new StringBuilder(roleName); 
		 nativeIdentity.append("@");
		 nativeIdentity.append(serverName); 
		 
		 if(_appendHostName)
		 {
			 return nativeIdentity.toString();
		 }
		 else if(Util.isNotNullOrEmpty(typedesc) && typedesc.equalsIgnoreCase("server_role"))
		 {
			 return roleName;
		 }
		 return  nativeIdentity.toString();
	}
	
	/**
	 * Lists the fixed database roles of the current database. When the object's name equals one of
	 * them, each of that role's permissions is added as "DATABASE: permission:  ", the shape
	 * setDirectPermission expects. The caller must already have switched to the object's database.
	 */
	@LogTracingAnnotation
	private void getDbFixedRolePerms(Connection connection,
			ResourceObject object, ArrayList<String> list)
			throws ConnectorException {

		PreparedStatement prepareFStmt = null;
		PreparedStatement prepareStmt = null;
		ResultSet rs = null;
		ResultSet rsr = null;

		try {
			prepareFStmt = getStatement(connection,
					"exec sp_helpdbfixedrole");
			boolean prepStatus = prepareFStmt.execute();

			if (prepStatus) {
				rs = executeStatement(prepareFStmt, true);

				while (rs.next()) {
					String peName = rs.getString("DbFixedRole");
					String rolename = object.getStringAttribute("name");

					if (peName.equals(rolename)) {
						prepareStmt = getStatement(connection,
								"exec sp_dbfixedrolepermission ?");
						prepareStmt.setString(1, peName);
						prepStatus = prepareStmt.execute();

						if (prepStatus) {
							rsr = executeStatement(prepareStmt, true);

							while (rsr.next()) {
								String privName = rsr.getString("Permission");
								list.add("DATABASE: " + privName + ":  ");
							}

							rsr.close();
							rsr = null;
						}
						JDBCUtil.closeStatement(prepareStmt);
						prepareStmt = null;
					}

				}

				rs.close();
				rs = null;
			}

		} catch (SQLException ex) {
			if (_log.isErrorEnabled()) {
				_log.error("Unable to retrieve Fixed roles  " + ex);
			}
			throw new ConnectorException(
					"Unable to retrieve fixed roles " + ex.getMessage());
		} finally {
			JDBCUtil.closeResult(rsr);
			JDBCUtil.closeResult(rs);
			JDBCUtil.closeStatement(prepareStmt);
			JDBCUtil.closeStatement(prepareFStmt);
		}
	}

	/**
	 * Does the same for fixed server roles, adding "SERVER: permission:  " entries. Exceptions
	 * here are logged and not propagated, so the permission read continues without fixed-role
	 * entries.
	 */
	@LogTracingAnnotation
	private void getServerFixedRolePerms(Connection connection,
			ResourceObject object, ArrayList<String> list)
			throws ConnectorException {

		PreparedStatement prepareFStmt = null;
		PreparedStatement prepareStmt = null;
		ResultSet rs = null;
		ResultSet rsr = null;

		try {
			prepareFStmt = getStatement(connection,
					"exec sp_helpsrvrole");
			boolean prepStatus = prepareFStmt.execute();
			if (prepStatus) {
				rs = executeStatement(prepareFStmt, true);
				String rolename = object.getStringAttribute("name");
				// Prepared once and rebound for the matching role.
				prepareStmt = getStatement(connection,
						"exec sp_srvrolepermission ?");
				while (rs.next()) {
					String peName = rs.getString("ServerRole");

					if (peName.equals(rolename)) {

						prepareStmt.setString(1, peName);
						prepStatus = prepareStmt.execute();
						if (prepStatus) {
							rsr = executeStatement(prepareStmt, true);
							while (rsr.next()) {
								String privName = rsr.getString("Permission");
								list.add("SERVER: " + privName + ":  ");
							}

							JDBCUtil.closeResult(rsr);
							rsr = null;
						}

					}
				}
				JDBCUtil.closeStatement(prepareStmt);
				prepareStmt = null;

				JDBCUtil.closeResult(rs);
				rs = null;
			}
			JDBCUtil.closeStatement(prepareFStmt);
			prepareFStmt = null;
		} catch (Exception e) {
			if (_log.isErrorEnabled()) {
				_log.error("\nException occured in getting ServerFixedRole Permission ", e);
			}
			JDBCUtil.closeStatement(prepareFStmt);
			prepareFStmt = null;
		}
	}

	/**
	 * Method to provision the data
	 *
	 * 
	 * @param plan
	 *            The provisioning plan.
	 * 
	 * @return ProvisioningResult
	 */
	@LogTracingAnnotation
	@Override
	public ProvisioningResult provision(ProvisioningPlan plan)
			throws GeneralException {
		// Processes each request of the plan in turn, each with a fresh connection from
		// initializeData that is closed in the finally block. After any operation other than a
		// delete, the object is read back into the request's result. A failing request receives
		// the plan-wide result, with the error added, and the loop moves on. A failure outside the
		// loop fails the whole plan with GeneralException.
		ProvisioningResult result = new ProvisioningResult();
		result.setStatus(ProvisioningResult.STATUS_COMMITTED);
		if (_log.isDebugEnabled()) {
			_log.debug("Start provisioning");
		}
		if (plan != null) {
			try {		
				if (_log.isDebugEnabled()) {
					_log.debug("Provisioning plan: ");
					_log.debug(getLoggingPlan(plan).toXml());
				}
				List requests = plan.getAllRequests();
				if (Util.size(requests) > 0) {
					ProvisioningResult accountresult = null;
					AbstractRequest req;
					for (Iterator i = requests.iterator(); i.hasNext();) {
						req = (AbstractRequest) i.next();
						String objectType = null;
						objectType = req.getType();
						// A request without a type is read back as an account.
						if (objectType == null) {
							objectType = "account";
						}
						accountresult = new ProvisioningResult();

						try {
							LoggerUtil.setNativeIdentity(req.getNativeIdentity());
							// Opens _connection and refreshes the server name and database lists
							// before the handlers run, since they depend on serverName and
							// _priviledgedDBList.
							initializeData();
							if (req.isAccountRequest()) {
								LoggerUtil.setObjectType("account");
								handleAccountRequest((AccountRequest) req);
							} else if (req.isGroupRequest()) {
								LoggerUtil.setObjectType("group");
								handleGroupRequest((ObjectRequest) req);
							}
							
							accountresult.setStatus(ProvisioningResult.STATUS_COMMITTED);

							// if it's a create or modify operation, fetch
							// the got object and set in result
							if (!req.getOp().equals(ObjectOperation.Delete)) {
								// Reads the object back through _connection; getObjectInternal
								// refreshes the server and database data once more.
								accountresult.setObject(getObjectInternal(
										objectType, req.getNativeIdentity(),
										null, _connection,
										getSchema(objectType)));
							}
						} catch (Exception e) {
							if (_log.isErrorEnabled()) {
								_log.error("\nException occured in handling Object Request. ", e);
							}
							String strActualError = e.getMessage();
							result.addError(strActualError);
							// Lets the base class decide, from the exception, whether the result
							// should ask for a retry.
							this.shouldRetry(e, null, result);
							req.setResult(result);
							accountresult
									.setStatus(ProvisioningResult.STATUS_FAILED);
							continue;
						} finally {							
							// Closes this request's connection whether it succeeded or failed.
							closeConnection(_connection);
						}
						req.setResult(accountresult);
					}
					if (_log.isDebugEnabled()) {
						_log.debug("Provisioning Plan: ");
						_log.debug(getLoggingPlan(plan).toXml());
					}
				}
			} catch (Exception e) {
				if (_log.isErrorEnabled()) {
					_log.error("\nException occured in handling Object Request. ", e);
				}
				result.addError(e.getMessage());
				result.setStatus(ProvisioningResult.STATUS_FAILED);
				throw new GeneralException(e);
			} finally {				
				closeConnection(_connection);
			}
			if (_log.isDebugEnabled()) {
				_log.debug("Provisioning completed.");
			}
		}
		if (_log.isDebugEnabled()) {
			_log.debug("provision complete : ");
			_log.debug(getLoggingPlan(plan).toXml());
		}
		return result;
	}

	/**
	 * Order matters: the connection must exist before getServer runs, and every provisioning
	 * handler reads serverName and the database lists.
	 */
	@LogTracingAnnotation
	private void initializeData() 	
			throws ConnectorException,GeneralException {
		_connection = getConnection(getSchema("account"), null);
		setFeatureFlagForIdentityNow();
		getServer(_connection);
		checkDatabaseAccess(_connection);
	}

	/**
	 * Check if the version is cloud and set the query accordingly with feature value 
	 */
	@LogTracingAnnotation
	private void setFeatureFlagForIdentityNow() {
		
		// The feature flag overrides the configured setting only when Util.isIdentityNow() is
		// true; a null flag keeps the current value.
		if (Util.isIdentityNow()) {
			Boolean flag = getFeatureFlagValue("CON_MSSQL_OPTIMIZED_QUERIES", false);
			_log.debug("CON_MSSQL_OPTIMIZED_QUERIES Feature flag value : "	+ flag);
			
			if (flag!=null) {
				isUseOptimizedQueries = flag;
			}
		}	
	}
	
	/**
	 * Returns false without running anything when no query was built.
	 */
	@LogTracingAnnotation
	private boolean handleGroupDeleteRequest(ObjectRequest groupRequests)
			throws ConnectorException {
		boolean executed = false;
		// Getting the delete query from getDeleteGroupQuery
		String deleteGroupSql = getDeleteGroupQuery(groupRequests);

		if (!Util.isNothing(deleteGroupSql)) {
			executed = executeDDLQuery(deleteGroupSql);
		}

		return executed;
	}

	/**
	 * Method to build the Group delete query.
	 * 
	 * @param groupRequest
	 *            The Group delete Request.
	 * 
	 * @throws ConnectorException
	 */
	@LogTracingAnnotation
	private String getDeleteGroupQuery(ObjectRequest groupRequest)
			throws ConnectorException {

		// Only database roles can be dropped. Example: "Reporting@Sales", with Sales privileged,
		// switches to Sales and drops the role Reporting. A suffix equal to the server name, an
		// unknown suffix or an empty role name throws.
		String delQuery = null;
		
		Map delimitedMap = splitDelimitedString(groupRequest.getNativeIdentity());
		String suffixName = (String) delimitedMap.get("server_name");
		if (Util.isNotNullOrEmpty(suffixName) && serverName.equalsIgnoreCase(suffixName)) {
			// Server Role delete not implemented.
			Message errMsg = new Message(
					"con_MSSQL_create_server_role");
			throw new ConnectorException(errMsg.getLocalizedMessage());
		} else if (Util.isNotNullOrEmpty(suffixName) && _priviledgedDBList.contains(suffixName)) {
			String groupName = (String) delimitedMap.get("user_name");
			if (Util.isNotNullOrEmpty(groupName)) {
				useDatabase(suffixName, _connection);
				StringBuilder deleteGroupQuery = new StringBuilder();
				deleteGroupQuery.append("DROP ROLE ");
				deleteGroupQuery.append(Util.quoteNameSQLObject(groupName));
				delQuery = deleteGroupQuery.toString();
			} else {
				Message errMsg = new Message(
						"con_MSSQL_create_group_with_invalid_data");
				throw new ConnectorException(errMsg.getLocalizedMessage());
			}
		} else {
			Message errMsg = new Message(
					"con_MSSQL_create_group_with_invalid_data");
			throw new ConnectorException(errMsg.getLocalizedMessage());
		}
		return delQuery;
	}

	/**
	 * Method to handle Group Create Request.
	 * 
	 * @param groupRequests
	 *            The Group Create Request.
	 * 
	 * @throws ConnectorException
	 */
	@LogTracingAnnotation
	private boolean handleGroupCreateRequest(ObjectRequest groupRequests)
			throws ConnectorException {
		// Runs CREATE ROLE only when getCreateGroupQuery returns SQL.
		boolean executed = false;
		String createGroupSql = getCreateGroupQuery(groupRequests);
		if (!Util.isNothing(createGroupSql)) {
			executed = executeDDLQuery(createGroupSql);
		}
		return executed;
	}

	/**
	 * Method to build the Group create query.
	 * 
	 * @param groupRequest
	 *            The Group Create Request.
	 * 
	 * @throws ConnectorException
	 */
	@LogTracingAnnotation
	private String getCreateGroupQuery(ObjectRequest groupRequest)
			throws ConnectorException {

		// Rules, in order: the identity must split; its suffix must not be the server and must not
		// be empty; the suffix must be a privileged database; and name and type_desc must both be
		// present. Only type_desc DATABASE_ROLE builds "CREATE ROLE <name>", after switching to
		// that database. Any other type returns null, and nothing is created.
		Map delimitedMap = null;
		try {
			delimitedMap = splitDelimitedString(groupRequest.getNativeIdentity());
		} catch (ConnectorException ex) {
			Message errMsg = new Message(
					"con_MSSQL_create_group_without_delimiter", groupRequest
							.getNativeIdentity());
			throw new ConnectorException(errMsg.getLocalizedMessage());
		}
		String suffixName = (String) delimitedMap.get("server_name");

		String typeDesc = null;
		String createGroupQuery = null;

		// equalsIgnoreCase(null) is false, so a missing suffix reaches the next check.
		if (serverName.equalsIgnoreCase(suffixName)) {
			Message errMsg = new Message("con_MSSQL_create_server_role");
			throw new ConnectorException(errMsg.getLocalizedMessage());
		} else if (Util.isNullOrEmpty(suffixName)) {
			Message errMsg = new Message(
					"con_MSSQL_create_group_without_delimiter",
					groupRequest.getNativeIdentity());
			throw new ConnectorException(errMsg.getLocalizedMessage());
		}
		if (Util.isNotNullOrEmpty(suffixName)
				&& _priviledgedDBList.contains(suffixName)) {
			AttributeRequest typeDescAttrReq = groupRequest
					.getAttributeRequest("type_desc");
			if (typeDescAttrReq != null) {
				typeDesc = Util.otos(typeDescAttrReq.getValue());
			}
			String groupName = (String) delimitedMap.get("user_name");
			if (!Util.isNotNullOrEmpty(groupName)
					|| !Util.isNotNullOrEmpty(typeDesc)) {
				Message errMsg = new Message(
						"con_MSSQL_create_group_with_invalid_data");
				throw new ConnectorException(errMsg.getLocalizedMessage());
			}
			if (typeDesc.equalsIgnoreCase("DATABASE_ROLE")) {
				useDatabase(suffixName, _connection);
				StringBuilder groupQuery = new StringBuilder();
				groupQuery.append("CREATE ROLE ");
				groupQuery.append(Util.quoteNameSQLObject(groupName));
				createGroupQuery = groupQuery.toString();
				// The query holds no secret, so the masked text equals the executed one.
				setMaskedSQL(createGroupQuery);
				if (_log.isDebugEnabled()) {
					_log.debug("The query to create database role is -"
							+ createGroupQuery);
				}
			}
		} else {
			Message errMsg = new Message(
					"con_MSSQL_create_group_with_invalid_data");
			throw new ConnectorException(errMsg.getLocalizedMessage());
		}
		return createGroupQuery;
	}

	/**
	 * Method to handle Group Request.
	 * 
	 * @param groupReq
	 *            The Group Request.
	 * 
	 * @throws ConnectorException
	 */
	@LogTracingAnnotation
	private void handleGroupRequest(ObjectRequest groupReq)
			throws ConnectorException {
		// Create, Modify (permission revocation) and Delete are handled; other operations are only
		// logged. A null request throws.
		if (groupReq != null) {
			try {
				ObjectOperation operation = groupReq.getOp();
				if (operation != null) {
					LoggerUtil.setOperation(operation.toString());
					switch (operation) {
					case Create:
						handleGroupCreateRequest(groupReq);
						break;
					case Modify:
						handleModifyGroupPermissions(groupReq);
						break;
					case Delete:
						handleGroupDeleteRequest(groupReq);
						break;
					default:
						if (_log.isDebugEnabled()) {
							_log.debug("Unsupported operation " + operation);
						}
						break;
					}
				}
			} catch (ConnectorException connectorException) {
				if (_log.isErrorEnabled()) {
					_log.error(
							"ConnectorException occured while processing group request.",
							connectorException);
				}
				throw connectorException;
			} catch (Exception exception) {
				if (_log.isErrorEnabled()) {
					_log.error(
							"Exception occured while processing group request.",
							exception);
				}
				throw new ConnectorException(
						"Unable to process group provisioning request. ",
						exception);
			}
		} else {
			throw new ConnectorException("Group Request is null.");
		}
	}

	/**
	 * This method is responsible to handle given Account Request
	 * 
	 * @param accntReq
	 * @throws ConnectorException
	 */
	private void handleAccountRequest(ProvisioningPlan.AccountRequest accntReq)
			throws ConnectorException {
		// Enable and Disable first apply the modify steps of the same request. Create makes the
		// login and its database users, then applies role assignments.
		if (accntReq != null) {
			try {
				ProvisioningPlan.ObjectOperation op = accntReq.getOp();
				if (op != null) {
					LoggerUtil.setOperation(op.toString());
					switch (op) {
					case Enable:
						handleModifyAccountRequest(accntReq);
						handleEnableAccountRequest(accntReq);
						break;
					case Disable:
						handleModifyAccountRequest(accntReq);
						handleDisableAccountRequest(accntReq);
						break;

					case Create:
						handleAccountCreateRequest(accntReq);
						handleGroupAssignments(accntReq);
						break;

					case Delete:
						handleAccountDeleteRequest(accntReq);
						break;

					case Modify:
						handleModifyAccountRequest(accntReq);
						break;

					default:
						if (_log.isDebugEnabled()) {
							_log.debug("Unsupported operation " + op);
						}
						break;
					}
				}
			} catch (ConnectorException ce) {
				throw ce;
			} catch (Exception e) {
				if (_log.isErrorEnabled()) {
					_log.error("Exception occured while processing account request.", e);
				}
				throw new ConnectorException(e);
			}
		} else {
			throw new ConnectorException(
					"Account Request is null.");
		}
	}

	/**
	 * This method is responsible to handle enable account request. Enabling
	 * a database user on a child database is not supported.
	 * 
	 * @param accntReq
	 *            - Account Request
	 * @throws ConnectorException
	 */
	private void handleEnableAccountRequest(ProvisioningPlan.AccountRequest accntReq)
			throws ConnectorException {
		// Example with appendHostName true and server SRV1: "bob@SRV1" enables the login bob;
		// "bob@Sales", with Sales a known database, throws; a suffix that is neither does nothing.
		// With appendHostName false, the login named by user_name is enabled.
		Map<String, String> delimitedMap = splitDelimitedString(accntReq
				.getNativeIdentity());

		String userName = delimitedMap.get("user_name");
		String nameOfServer = delimitedMap.get("server_name");
		if (!serverName.equalsIgnoreCase(nameOfServer) && _appendHostName) {
			if (Util.isNotNullOrEmpty(nameOfServer)) {
				if (_dbNameList.contains(nameOfServer)) {
					throw new ConnectorException(
							"Enable functionality is not supported for the database user '"
									+ userName
									+ "'.");
				}
			}
		} else {
			enableAccount(userName);
		}
	}

	/**
	 * This method is responsible to handle disable account request. Disabling
	 * a database user on a child database is not supported.
	 * 
	 * @param accntReq
	 *            - Account Request
	 * @throws ConnectorException
	 */
	private void handleDisableAccountRequest(ProvisioningPlan.AccountRequest accntReq)
			throws ConnectorException {

		// Follows the same rules as the enable handler and ends in disableAccount.
		Map<String, String> delimitedMap = splitDelimitedString(accntReq
				.getNativeIdentity());

		String userName = delimitedMap.get("user_name");
		String nameOfServer = delimitedMap.get("server_name");
		if (!serverName.equalsIgnoreCase(nameOfServer) && _appendHostName) {
			if (Util.isNotNullOrEmpty(nameOfServer)) {
				if (_dbNameList.contains(nameOfServer)) {
					throw new ConnectorException(
							"Disable functionality is not supported for the database user '"
									+ userName
									+ "'.");
				}
			}
		} else {
			disableAccount(userName);
		}
	}

	/**
	 * This method is responsible to handle given modify request.
	 * 
	 * @param accountReq
	 *            - Modify account request.
	 * 
	 * @throws ConnectorException
	 * @throws SQLException
	 * @throws GeneralException
	 */
	private void handleModifyAccountRequest(final ProvisioningPlan.AccountRequest accountReq)
			throws ConnectorException, SQLException, GeneralException {

		// Order matters: the database users named in DBUser are created before roles are assigned,
		// and role removals run before deleteDatabaseUserUponRoleRevocation, which drops users
		// left with no roles.
		alterLoginPassword(accountReq);

		handleCreateDBusersRequest(accountReq);

		handleGroupAssignments(accountReq);

		deleteDatabaseUserUponRoleRevocation(accountReq);

		handleModifyAccountPermissions(accountReq);
	}

	/**
	 * This method is responsible to handle account permissions.
	 * 
	 * @param accountReq
	 *            - Modify account request.
	 * @throws ConnectorException
	 * @throws GeneralException
	 */
	private void handleModifyAccountPermissions(ProvisioningPlan.AccountRequest accountReq)
			throws ConnectorException, GeneralException {
		// Each permission request is a revoke; an Add throws in modifyAccountPermissions.
		for (ProvisioningPlan.PermissionRequest permReq : Util.iterate(accountReq
				.getPermissionRequests())) {
			modifyAccountPermissions(permReq, accountReq.getNativeIdentity());
		}
	}

	/**
	 * This method is responsible for altering server login password.
	 * 
	 * @param accountRequest
	 *            - Modify account request.
	 * @return true if the alter query was executed successfully, else false.
	 * @throws ConnectorException
	 */
	private boolean alterLoginPassword(ProvisioningPlan.AccountRequest accountRequest)
			throws ConnectorException {
		// No query is built when the request has no password, and then nothing runs.
		boolean isAlterQueryExecuted = false;

		String alterLoginQuery = getQueryForAlteringLoginPasswd(accountRequest);

		if (!Util.isNothing(alterLoginQuery)) {
			isAlterQueryExecuted = executeDDLQuery(alterLoginQuery);
		}
		return isAlterQueryExecuted;
	}

	/**
	 * This method is responsible for returning query to alter Login password
	 * 
	 * @param accountRequest
	 *            - Account Request
	 * @return query to alter login password.
	 * @throws ConnectorException
	 */
	private String getQueryForAlteringLoginPasswd(ProvisioningPlan.AccountRequest accountRequest)
			throws ConnectorException {

		// Only server logins get a password change here: the suffix must be the server name, or
		// appendHostName false, otherwise the request throws. Util.quoteSQLPassword escapes the
		// password for the string literal.
		StringBuilder alterLoginQuery = null;
		String dbName = null;
		String dbUser = null;
		Map<String, String> delimitedMap = splitDelimitedString(accountRequest
				.getNativeIdentity());

		dbUser = delimitedMap.get("user_name");

		dbName = delimitedMap.get("server_name");

		if (serverName.equalsIgnoreCase(dbName) || !_appendHostName) {
			ProvisioningPlan.AttributeRequest passAttrReq = accountRequest
					.getAttributeRequest("password");
			String password = null;

			if (passAttrReq != null) {
				Object pass = passAttrReq.getValue();
				password = Util.otos(pass);
			}

			if (Util.isNotNullOrEmpty(dbUser)
					&& Util.isNotNullOrEmpty(password)) {

				alterLoginQuery = new StringBuilder();
				alterLoginQuery.append("ALTER LOGIN ").append(
						Util.quoteNameSQLObject(dbUser));
				alterLoginQuery.append(" WITH PASSWORD ='")
						.append(Util.quoteSQLPassword(password))
						.append("'");
				// Only this masked text is logged or handed to setMaskedSQL. The raw query still
				// contains the password, in the quoted form that is replaced here.
				String maskedAlterQuery = alterLoginQuery.toString()
						.replace(Util.quoteSQLPassword(password), "********");

				setMaskedSQL(maskedAlterQuery);

				if (_log.isDebugEnabled()) {
					_log.debug("Update Password query is: "
							+ maskedAlterQuery);
				}
			}
		} else {
			throw new ConnectorException(
					new Message("con_MSSQL_create_user_with_invalid_server")
							.getLocalizedMessage());
		}
		return (alterLoginQuery != null) ? alterLoginQuery.toString() : null;
	}

	/**
	 * This method is responsible to delete database user upon removal of role
	 * from respective database server.
	 * 
	 * @param accountReq
	 *            - Account Request
	 * @throws ConnectorException
	 */
	private void deleteDatabaseUserUponRoleRevocation(ProvisioningPlan.AccountRequest accountReq)
			throws ConnectorException {
		// For each removed role "role@database" on an included database other than the server,
		// looks up the login's user in that database, reloads it, and drops it when it has no
		// roles left. Success and failure are both reported as warnings on the attribute request's
		// result, so a failed drop does not fail the request.
		if (_log.isDebugEnabled()) {
			_log.debug("Entering deleteDatabaseUserUponRoleRevocation: ");
		}
		Map<String, String> delimitedMap = splitDelimitedString(accountReq
				.getNativeIdentity());
		String serverLoginName = delimitedMap.get("user_name");
		for (ProvisioningPlan.AttributeRequest attrRequest : Util.iterate(accountReq
				.getAttributeRequests("roles"))) {
			ProvisioningPlan.Operation opName = attrRequest.getOperation();
			if (opName!= null && opName.equals(ProvisioningPlan.Operation.Remove)) {
				for (String roleName : Util.iterate(Util.otol(attrRequest
						.getValue()))) {
					if (Util.isNotNullOrEmpty(roleName)) {
						delimitedMap = splitDelimitedString(roleName);
						String dbName = delimitedMap
								.get("server_name");
						if(Util.isNotNullOrEmpty(dbName) && !serverName.equalsIgnoreCase(dbName) && isIncludedDatabase(dbName)) {
						  ProvisioningResult provResult = attrRequest.getResult();
						  if (provResult == null) {
						     provResult = new ProvisioningResult();
						  }
						  // Null when the login has no user in that database; nothing is dropped
						  // then.
						  String dbUserName = getDBUserName(serverLoginName, dbName);
						  if (Util.isNotNullOrEmpty(dbUserName)) {
							// The reloaded user already reflects the roles removed earlier in
							// handleModifyAccountRequest.
							ResourceObject dbUserRO = getSingleDatabaseUser(dbUserName, dbName, _connection,
								getSchema("account"));
							if (canDatabaseUserBeDeleted(dbUserRO)) {
								try {
									deleteDatabaseUser(dbName, dbUserName);
                                   String warnMessage = new Message("con_MSSQL_delete_database_user_success", dbUserName, serverLoginName, dbName)
								                               .getLocalizedMessage();
                                   provResult.addWarning(warnMessage);
                                   attrRequest.setResult(provResult);
								} catch (Exception e) {
								   String warningMessage = new Message("con_MSSQL_delete_database_user_failure", dbUserName, serverLoginName, dbName, e.getMessage())
								   						      .getLocalizedMessage();
								   provResult.addWarning(warningMessage);
								   attrRequest.setResult(provResult);
								}
							}
						} else {
							_log.debug("Database User is not found or it's already deleted from the database: "+dbUserName);
						}
					  }
					}
				}
			}
		}
	}

	/**
	 * 
	 * @param dbUserRO
	 * @return true if the database user has no roles
	 */
	private boolean canDatabaseUserBeDeleted(ResourceObject dbUserRO) {
		// getRoles sets the roles attribute only when the user has roles, so a missing attribute
		// counts as none.
		boolean isUserDeletable = false;
		List listOfRoles = Util.otol(dbUserRO.get("roles"));
		if (Util.size(listOfRoles) == 0) {
			isUserDeletable = true;
		}
		return isUserDeletable;
	}

	/**
	 * This method is responsible to handle delete account request.
	 * 
	 * @param accountRequest
	 *            - Account Request
	 * @throws ConnectorException
	 * @throws SQLException
	 */
	private void handleAccountDeleteRequest(ProvisioningPlan.AccountRequest accountRequest)
			throws ConnectorException, SQLException {

		// For a server login (suffix equals the server name, or appendHostName false), finds its
		// database users in every online database. If any sit in databases outside
		// _priviledgedDBList, nothing is dropped and the request fails with their names. Otherwise
		// each user is dropped, with failures logged, and the login is dropped last. With any
		// other suffix, no users are looked up and only DROP LOGIN runs.
		if (_log.isDebugEnabled()) {
			_log.debug("Enter in handleAccountDeleteRequest");
		}
		HashSet<String> excludedDBUsersList = new HashSet<String>();
		List<String> usersTobeDeletedList = new ArrayList<String>();
		ResultSet result = null;
		try {

			String identity = accountRequest.getNativeIdentity();

			Map<String, String> delimitedMap = splitDelimitedString(identity);
			String username = delimitedMap
					.get("user_name");
			String resource = delimitedMap
					.get("server_name");

			// Get Database user associated with this login user.
			// Need to iterate over each database and check if database user is
			// associated with the current login user.
			if (serverName.equalsIgnoreCase(resource) || !_appendHostName) {
				getDBUsersForLogin(username, excludedDBUsersList,
						usersTobeDeletedList);
			}
			if (!excludedDBUsersList.isEmpty()) {
				if (_log.isErrorEnabled()) {
					_log.error("Server Login account "
							+ identity
							+ " was not deleted as it has one or more associated database "
							+ "accounts : "
							+ Util.listToCsv(new ArrayList<String>(
									excludedDBUsersList))
							+ " on respective databases "
							+ " which were not included in the application: "
							+ getApplication().getName());
				}
				StringBuilder message = new StringBuilder();
				message.append("Server Login account "
						+ identity
						+ " was not deleted as it has one or more database users associated with it"
						+ " on databases which were not included in the application.");
				message.append("\nSuch database users excluded from application are : "
						+ Util.listToCsv(new ArrayList<String>(
								excludedDBUsersList)) + " ");
				message.append("\n.Please check the logs for more details.");
				throw new ConnectorException(message.toString());
			}

			for (Iterator iterator = usersTobeDeletedList.iterator(); iterator
					.hasNext();) {
				String dbName = null;
				String dbUser = null;
				try {
					String userName = (String) iterator.next();

					// Each "user@database" entry is split at its last "@".
					Map<String, String> usersToDeleteMap = splitDelimitedString(userName);
					dbUser = usersToDeleteMap
							.get("user_name");
					dbName = usersToDeleteMap
					.get("server_name");

					deleteDatabaseUser(dbName, dbUser);
					iterator.remove();
				} catch (ConnectorException e) {
					// A failed user drop is logged and the loop continues; the login drop is still
					// attempted.
					if (_log.isWarnEnabled()) {
						_log.warn("Unable to delete Database User: "
								+ dbUser
								+ " : "
								+ " for database :"
								+ dbName
								+ " "
								+ e);
					}
				}
			}

			deleteLoginUser(username);
		} finally {

			JDBCUtil.closeResult(result);
		}
	}

	/**
	 * This method is responsible to delete the database user
	 * 
	 * @param databaseName
	 *            - Database Name
	 * @param dbUserName
	 *            - Database User Name
	 * @throws ConnectorException
	 * @throws SQLException
	 */
	private void deleteDatabaseUser(String databaseName, String dbUserName)
			throws ConnectorException, SQLException {

		// Switches to the database, then drops the user by its quoted name.
		StringBuilder queryString;
		try {

			useDatabase(databaseName, _connection);

			queryString = new StringBuilder();
			queryString.append("DROP USER ").append(
					Util.quoteNameSQLObject(dbUserName));
			String queryDropUser = queryString.toString();

			if (_log.isDebugEnabled()) {
				_log.debug("Delete user Query : " + queryDropUser);
			}

			executeDDLQuery(queryDropUser);

			if (_log.isDebugEnabled()) {
				_log.debug("Database User" + dbUserName + " dropped");
			}

		} catch (Exception e) {
			throw new ConnectorException(e.getMessage(), e);
		}
	}

	/**
	 * This method is responsible to delete Login User
	 * 
	 * @param serverLoginName
	 *            - Server Login User name
	 * @throws ConnectorException
	 * @throws SQLException
	 */
	private void deleteLoginUser(String serverLoginName)
			throws ConnectorException, SQLException {
		// Runs DROP LOGIN with the quoted login name on _connection.
		StringBuilder queryString;
		try {

			queryString = new StringBuilder();
			queryString.append("DROP LOGIN ").append(
					Util.quoteNameSQLObject(serverLoginName));
			String queryDropUser = queryString.toString();
			if (_log.isDebugEnabled()) {
				_log.debug("Delete Account Query is: " + queryDropUser);
			}

			executeDDLQuery(queryDropUser);

			if (_log.isDebugEnabled()) {
				_log.debug("Login User " + serverLoginName + " dropped");
			}
		} catch (Exception e) {
			if (_log.isErrorEnabled()) {
				_log.error("Exception while deleting Login user.", e);
			}
			throw new ConnectorException(e.getMessage(), e);
		}
	}

	/**
	 * This method lists all of the database users associated with the server
	 * login. The list gets grouped into two list, list to be deleted and list
	 * to be left unchanged.
	 * 
	 * @param user
	 * @param excludedDBUsersList
	 * @param usersTobeDeletedList
	 * @throws ConnectorException
	 * @throws SQLException
	 */
	private void getDBUsersForLogin(String user,
			HashSet<String> excludedDBUsersList, List<String> usersTobeDeletedList)
			throws ConnectorException, SQLException {

		// Builds dynamic SQL that, for each online database (state 0), appends "UNION ALL SELECT
		// N'<db>' AS DBName, dp.name UserName ... JOIN QUOTENAME(db).sys.database_principals ...
		// WHERE sp.name = @name". STUFF then removes the first nine characters, exactly the
		// leading "UNION ALL". REPLACE doubles single quotes so the name is a valid literal, and
		// QUOTENAME brackets it as an identifier. The login name travels as a parameter of
		// sp_executesql.
		PreparedStatement stmtLoginUser = null;
		ResultSet result = null;

		try {

			StringBuilder dbQuery = new StringBuilder();

			dbQuery.append("DECLARE @name SYSNAME = ?;");
			dbQuery.append("\n");
			dbQuery.append("DECLARE @sql NVARCHAR(MAX) = N'';");
			dbQuery.append("\n");
			dbQuery.append("SELECT @sql += N'UNION ALL SELECT N''' + REPLACE(name,'''','''''') + ''' AS DBName,");
			dbQuery.append("dp.name collate database_default UserName ");
			dbQuery.append("FROM sys.server_principals AS sp ");
			dbQuery.append("JOIN ' + QUOTENAME(name) + '.sys.database_principals AS dp ");
			dbQuery.append("ON sp.sid = dp.sid ");
			dbQuery.append("WHERE sp.name = @name '");
			dbQuery.append("FROM sys.databases WHERE [state] = 0;");
			dbQuery.append("\n");
			dbQuery.append("SET @sql = STUFF(@sql, 1, 9, N'');");
			dbQuery.append("\n");
			dbQuery.append("EXEC master.sys.sp_executesql @sql, N'@name SYSNAME', @name;");			
			
			stmtLoginUser = getStatement(_connection, dbQuery.toString());

			// Bound as a national string because @name is declared SYSNAME.
			stmtLoginUser.setNString(1, user);
			result = executeStatement(stmtLoginUser,false);
			String userName;
			String databaseName;
			if (result != null) {
				while (result.next()) {

					userName = result.getString("UserName");
					databaseName = result.getString("DBName");

					if (Util.isNotNullOrEmpty(databaseName)) {

						databaseName = databaseName.trim();
						// Users in privileged databases can be dropped; users elsewhere block the
						// login delete.
						if (_priviledgedDBList.contains(databaseName)) {

							usersTobeDeletedList.add(userName + "@"
									+ databaseName);

						} else {
							excludedDBUsersList.add(userName + "@" + databaseName);
						}
					}

				}
			}
		} catch (SQLException e) {

			if (_log.isErrorEnabled()) {
				_log.error("Exception while getting database users associated with Login account.", e);
			}
			throw new ConnectorException(e.getMessage(), e);

		} finally {
			closeStatement(stmtLoginUser);
			closeResult(result);
		}

	}

	/**
	 * Handles the create action for an account: creates the login and then
	 * its database users.
	 * 
	 * @param accountReq
	 * @throws ConnectorException
	 * @throws SQLException
	 */
	private boolean handleAccountCreateRequest(ProvisioningPlan.AccountRequest accountReq)
			throws ConnectorException, SQLException {

		// The login must exist before CREATE USER ... FOR LOGIN can run, so it is created first.
		// The returned value is the status of the database-user step.
		boolean isCreateDbUsersReq = Boolean.valueOf(false);
		isCreateDbUsersReq = handleCreateLoginRequest(accountReq);
		isCreateDbUsersReq = handleCreateDBusersRequest(accountReq);
		return isCreateDbUsersReq;
	}

	/**
	 * Handles server and database role assignments.
	 * 
	 * @param accountReq
	 * @throws ConnectorException
	 */
	private void handleGroupAssignments(ProvisioningPlan.AccountRequest accountReq)
			throws ConnectorException {


		// Additions are applied before removals, for the login named by user_name.
		Map<String, String> delimitedString = splitDelimitedString(accountReq
				.getNativeIdentity());
		String loginName = Util.otos(delimitedString.get("user_name"));

		Map<String, Object> rolesMapByOperation = getRolesByOperation(accountReq);
		addRoles(loginName, rolesMapByOperation);
		removeRoles(loginName, rolesMapByOperation);

	}

	private void addRoles(String loginName, Map<String, Object> rolesMapByOperation)
			throws ConnectorException {

		List<String> roleAddList = Util.otol(
				rolesMapByOperation.get("roleAddList"));

		if (!Util.isEmpty(roleAddList)) {

			// Server roles are passed as bare names; database roles keep "role@database".
			Map<String, Object> rolesMap = getRolesByType( roleAddList);

			if (rolesMap.get("server_roles") != null) {

				addServerRoles( loginName,Util.otol(
						rolesMap.get("server_roles")));
			}

			if (rolesMap.get("database_roles") != null) {

				addDatabaseRoles(loginName, Util.otol(
						rolesMap.get("database_roles")));
			}
		}

	}

	/**
	 * This method revoke roles to the login or database user.
	 * 
	 * @param loginName
	 * @param planReqVO
	 * @throws ConnectorException
	 */
	private void removeRoles(
			String loginName,
			Map<String, Object> planReqVO)
					throws ConnectorException {

		List<String> roleRemoveList = Util.otol(planReqVO.get("roleRemoveList"));

		if (!Util.isEmpty(roleRemoveList)) {

			Map<String, Object> rolesMap = getRolesByType(roleRemoveList);

			if (rolesMap.get("server_roles") != null) {

				removeServerRoles(loginName,Util.otol(rolesMap.get("server_roles")));
			}

			if (rolesMap.get("database_roles") != null) {

				removeDatabaseRoles(loginName,Util.otol(rolesMap.get("database_roles")));
			}
		}

	}

	/**
	 * This method segregates Login roles and Database roles
	 * 
	 * @param roleList
	 * @return map with the server roles and the database roles
	 * @throws ConnectorException
	 */
	private HashMap<String, Object> getRolesByType(List<String> roleList)
			throws ConnectorException {
		

		// Splits role values by suffix. Example with server SRV1: "sysadmin@SRV1" goes to
		// server_roles as "sysadmin", and "db_datareader@Sales" goes to database_roles unchanged.
		// With appendHostName false, "sysadmin" has no suffix and also goes to server_roles. Both
		// lists are always present, possibly empty.
		if (_log.isDebugEnabled()) {
			_log.debug("Enter in getRolesByType: " + roleList);
		}

		
		HashMap<String, Object> rolesMap = new HashMap<String, Object>();
		List<String> server_roles = new ArrayList<String>();
		List<String> database_roles = new ArrayList<String>();

		Map<String, String> delimitedString;
		String roleName;
		String database_name;

		for (String role : roleList) {

			delimitedString = splitDelimitedString(role);

			roleName = Util.otos(delimitedString.get("user_name"));
			database_name = Util.otos(delimitedString.get("server_name"));

			if (!(serverName.equalsIgnoreCase(database_name))
					&& !(Util.isNullOrEmpty(database_name))) {

				database_roles.add(role);

			} else {
				server_roles.add(roleName);
			}

		}
		rolesMap.put("server_roles", server_roles);
		rolesMap.put("database_roles", database_roles);


		return rolesMap;

	}

	/**
	 * This method add the server roles to the login user.
	 * 
	 * @param login_name
	 * @param server_role_list
	 * @throws ConnectorException
	 */
	private void addServerRoles(String login_name, List<String> server_role_list)
			throws ConnectorException {



		// Each server role is added through sp_addsrvrolemember, with the login and then the role
		// as parameters. A failure does not stop the loop; it is recorded on the attribute request
		// found under "role@serverName".
		String role_name;
		String addRoleQuery = null;


		addRoleQuery = "sp_addsrvrolemember ?,? ";

		for (Iterator<String> iterator = server_role_list.iterator(); iterator
				.hasNext();) {

			role_name = iterator.next();

			try {

				if (_log.isDebugEnabled()) {
					_log.debug("Query to add server role to login user is " + addRoleQuery);
				}
				executeRequest(addRoleQuery, login_name, role_name);

			} catch (Exception e) {

				if (_log.isErrorEnabled()) {
					_log.error("Exception occurred while adding server role: " + role_name + " Reason: "
							+ e.getMessage());
				}
				String errorMessage = "Unable to provision server role- " + role_name + " Reason: " + e.getMessage();
				// The request is found only when the plan value was exactly "role@serverName";
				// otherwise the error is only logged.
				setAttributeLevelErrors(
						role_name + "@" + serverName, errorMessage);
			}

		}


	}

	/**
	 * This method is used to log specific attribute failure
	 * 
	 * @param attrReqKey
	 * @param errorMessage
	 */
	void setAttributeLevelErrors(String attrReqKey, String errorMessage) {


		// Creates a failed result holding the message, or adds the message to an existing result;
		// an unknown key does nothing.
		ProvisioningPlan.AttributeRequest req = _planReqValueMapping.get(attrReqKey);
		if (req != null) {
			if (req.getResult() == null) {
				ProvisioningResult presult = new ProvisioningResult();
				presult.setStatus("failed");
				presult.addError(errorMessage);
				req.setResult(presult);
			} else {
				req.getResult().addError(errorMessage);
			}
		}


	}
	
	
	/**
	 * Binds the two parameters in order and executes the statement. The statement is closed in all
	 * cases, and errors reach the caller.
	 */
	void executeRequest(String query,String loginName, String roleName) throws Exception {


	    PreparedStatement statement = null;
	    
	    try {
	      statement = getStatement(_connection,query);
	      statement.setString(1, loginName);
	      statement.setString(2, roleName);
	      
	      executeStatement(statement,false);
	    
	    } catch (Exception e) {
	    	
			throw e;
			
		}finally {
			JDBCUtil.closeStatement(statement);
		}

	}



	/**
	 * This method revokes the server roles from login user.
	 * 
	 * @param login_name
	 * @param serverRoleList
	 * @throws ConnectorException
	 */
	private void removeServerRoles(String login_name, List<String> serverRoleList)
			throws ConnectorException {



		// Uses sp_dropsrvrolemember with named parameters; failures are recorded the same way as
		// in addServerRoles.
		String removeRoleQuery = null;
		String role_name;

		for (Iterator<String> iterator = serverRoleList.iterator(); iterator
				.hasNext();) {

			role_name = iterator.next();

			try {

				removeRoleQuery = "sp_dropsrvrolemember @loginame = ?, @rolename =?";

				if (_log.isDebugEnabled()) {
					_log.debug("Query to remove server role from login user is  "
							+ removeRoleQuery);
				}

				executeRequest(removeRoleQuery,login_name, role_name);

			} catch (Exception e) {

				if (_log.isErrorEnabled()) {
					_log.error("Exception occurred while removing server role: "
							+ role_name + " Reason: " + e.getMessage());
				}
				String errorMessage = "Unable to provision server role- "
						+ role_name + " Reason: " + e.getMessage();
				setAttributeLevelErrors(
						role_name + "@" + serverName, errorMessage);
			}
		}



	}

	/**
	 * This method is assigns the database roles to database user with each
	 * provisioning request.
	 * 
	 * @param login_name
	 * @param database_role_list
	 * @throws ConnectorException
	 */
	private void addDatabaseRoles(String login_name,
			List<String> database_role_list) throws ConnectorException {

		// For each "role@database" on an included database: switch to it, then add the login's
		// database user to the role with sp_addrolemember. If the login has no user there, one
		// named after the login is created first and used as the member. Each failure is recorded
		// against its role value; roles on other databases are skipped silently.
		boolean isDatabaseUserExist;

		String addRoleQuery = "sp_addrolemember ? ,?";
		String db_user;

		PreparedStatement statement = null;
		String database_name;
		String role_name;
		String db_role_name;
		Map<String, String> delimitedString;

		if (_log.isDebugEnabled()) {
			_log.debug("Query to add database role to login user is " + addRoleQuery);
		}

		for (Iterator<String> iterator = database_role_list.iterator(); iterator
				.hasNext();) {

			role_name = iterator.next();

			delimitedString = splitDelimitedString(role_name);
			db_role_name = Util.otos(delimitedString.get("user_name"));
			database_name = Util.otos(delimitedString.get("server_name"));

			if (Util.isNotNullOrEmpty(database_name)
					&& isIncludedDatabase(database_name)) {

				try {
							
						useDatabase(database_name, _connection);	
					statement = getStatement(_connection, addRoleQuery);
					statement.setString(1, db_role_name);
		
					db_user = getDBUserName(login_name, database_name);
		
					if (Util.isNotNullOrEmpty(db_user)) {
		
						isDatabaseUserExist = Boolean.valueOf(true);
		
						statement.setString(2, db_user);
		
					} else {
		
						isDatabaseUserExist = Boolean.valueOf(false);
		
					}
		
					if (!isDatabaseUserExist) {
		
						// create the missing database user for the login first
						List<String> dbUserList = new ArrayList<String>();
						dbUserList.add(login_name + "@" + database_name);
						// processCreateDBUserRequest requires the database to be privileged and
						// runs CREATE USER on _connection.
						processCreateDBUserRequest(login_name, dbUserList);
		
						statement.setString(2, login_name);
		
					}
					executeStatement(statement,false);

				} catch (Exception e) {
					

					if (_log.isErrorEnabled()) {
						_log.error("Exception occurred while assigning database role: "
								+ role_name + " Reason: " + e.getMessage());
					}
					String errorMessage = "Unable to provision database role- "
							+ role_name + " Reason: " + e.getMessage();
					setAttributeLevelErrors(role_name, errorMessage);

				}finally{
					
					JDBCUtil.closeStatement(statement);
				}

			}

		}

	}

	/**
	 * This method revokes roles from database user.
	 * 
	 * @param login_name
	 * @param database_role_list
	 * @throws ConnectorException
	 */
	private void removeDatabaseRoles(String login_name,
			List<String> database_role_list) throws ConnectorException {

		// For each "role@database" on an included database: switch to it, find the login's
		// database user, and remove it from the role with sp_droprolemember. A missing user is an
		// error, recorded against that role value.
		String dropRoleQuery = null;
		PreparedStatement statement = null;

		String role_name;
		String db_user;

		
		String db_role_name;
		String databaseName;
		Map<String, String> delimitedString;

		dropRoleQuery = "sp_droprolemember  @rolename =?, @membername =? ";

		if (_log.isDebugEnabled()) {
			_log.debug("Query to remove database role from login user is: " + dropRoleQuery);
		}

		for (Iterator<String> iterator = database_role_list.iterator(); iterator
				.hasNext();) {

			role_name = iterator.next();

			delimitedString = splitDelimitedString(role_name);
			db_role_name = Util.otos(delimitedString.get("user_name"));
			databaseName = Util.otos(delimitedString.get("server_name"));

			if (databaseName == null || !(isIncludedDatabase(databaseName))) {
				continue;
			}

			try {
				
					useDatabase(databaseName, _connection);
					statement = getStatement(_connection, dropRoleQuery);
				

					statement.setString(1, db_role_name);

					db_user = getDBUserName(login_name, databaseName);

					if (Util.isNotNullOrEmpty(db_user)) {
						statement.setString(2, db_user);
					} else {
						throw new ConnectorException(
								"Database user does not exists for role provisioning.");
					}

					executeStatement(statement,false);

				} catch (Exception e) {

						
					if (_log.isErrorEnabled()) {
						_log.error("Exception occurred while removing database role: "
								+ role_name + " Reason: " + e.getMessage());
					}

					String errorMessage = "Unable to provision remove database role- "
							+ role_name + " Reason: " + e.getMessage();
		
					setAttributeLevelErrors(role_name, errorMessage);
		
		
				}finally {
					
					JDBCUtil.closeStatement(statement);
				}
		}

	}

    /**
     * Get the db user name of a given login name by querying the database.
     *
     * @param login_name login name
     * @param database_name database name
     * @return db user name, or null if none was found
     * @throws ConnectorException
     */
    private String getDBUserName(String login_name, String database_name) throws ConnectorException {
        // Returns the name of the first database principal whose sid equals that of the named
        // login, or null when there is none.
        JoinPoint jp = Factory.makeJP(ajc$tjp_92, this, this, login_name, database_name);

        try {
            ajc$connector_common_logging_ConnectorTracingAspect$localAspectOf().traceMethodEntry(jp);
            String dbuserName = null;
            ResultSet dbUserResult = null;
            PreparedStatement statement = null;
            String sql = queryForDBUserCheck(database_name);
            try {
                statement = getStatement(_connection, sql);
                statement.setString(1, login_name);
                dbUserResult = executeStatement(statement, false);
                if (dbUserResult.next()) {
                    dbuserName = dbUserResult.getString("name");
                }
            } catch (Exception e) {
                if (_log.isErrorEnabled()) {
                    _log.error("Exception occurred while getting database user: " + e.getMessage());
                }

                throw new ConnectorException(e);
            } finally {
                JDBCUtil.closeStatement(statement);
            }

            ajc$connector_common_logging_ConnectorTracingAspect$localAspectOf().traceMethodExit(jp, dbuserName);
            return dbuserName;
        } catch (Throwable e) {
            ajc$connector_common_logging_ConnectorTracingAspect$localAspectOf().traceMethodThrow(jp, e);
            throw e;
        }
    }

    /**
     * Builds the query that looks up the database user of a server login in the given database.
     *
     * @param database_name database name
     *
     * @return Building statement for querying database for database_name
     */
    private String queryForDBUserCheck(String database_name) {
        // Example for Sales: "SELECT NAME FROM <quoted Sales>.sys.database_principals DP WHERE
        // DP.SID =(SELECT SID FROM [master].sys.server_principals SP WHERE SP.NAME = ? )".
        JoinPoint jp = Factory.makeJP(ajc$tjp_93, this, this, database_name);
        
        try {
            ajc$connector_common_logging_ConnectorTracingAspect$localAspectOf().traceMethodEntry(jp);
            StringBuilder dbUserSql = (new StringBuilder("SELECT NAME FROM ")).append(Util.quoteNameSQLObject(database_name)).append(".sys.database_principals DP ").append("WHERE DP.SID =(SELECT SID  FROM [").append("master").append("].sys.server_principals SP WHERE SP.NAME = ? ) ");
            String dbUserQuery = dbUserSql.toString();
            ajc$connector_common_logging_ConnectorTracingAspect$localAspectOf().traceMethodExit(jp, dbUserQuery);
            return dbUserQuery;
        } catch (Throwable e) {
            ajc$connector_common_logging_ConnectorTracingAspect$localAspectOf().traceMethodThrow(jp, e);
            throw e;
        }
    }

    /**
     * Get roles from ProvisioningPlanAccountRequest by accessing AttrbuteRequests
     * and return the roles which are assigned.
     * Here it separate based on Add operation and Relaese Operation
     * @param accountRequests Plan request accounts
     *
     * @return Roles which are assigned.
     */
    private Map<String, Object> getRolesByOperation(ProvisioningPlan.AccountRequest accountRequests) throws ConnectorException {
        // Scans only the "roles" attribute requests. Add and Remove values go into roleAddList and
        // roleRemoveList, and each value is mapped to its request for error reporting. Set is
        // ignored, and any other operation throws. A request with no attribute requests yields an
        // empty map.
        JoinPoint jp = Factory.makeJP(ajc$tjp_94, this, this, accountRequests);

        try {
            ajc$connector_common_logging_ConnectorTracingAspect$localAspectOf().traceMethodEntry(jp);
            Map rolesMapByOperation = new HashMap();
            List attributeRequests = accountRequests.getAttributeRequests();
            if (attributeRequests != null) {
                List roleAddList = new ArrayList();
                List roleRemoveList = new ArrayList();
                Iterator attributeIterator = attributeRequests.iterator();

                while (attributeIterator.hasNext()) {
                    ProvisioningPlan.AttributeRequest attributeRequest = (ProvisioningPlan.AttributeRequest)attributeIterator.next();
                    if (!attributeRequest.getName().equalsIgnoreCase("roles")) {
                        continue;
                    }

                    Object val = attributeRequest.getValue();
                    ProvisioningPlan.Operation op = attributeRequest.getOp();
                    if (op != null) {
                        List tempList;
                        switch (op) {
                            case Add:
                                tempList = Util.otol(val);
                                if (!Util.isEmpty(tempList)) {
                                    Iterator roleIterator = tempList.iterator();

                                    while(roleIterator.hasNext()) {
                                        String role = (String)roleIterator.next();
                                        this._planReqValueMapping.put(role, attributeRequest);
                                    }
                                    roleAddList.addAll(tempList);
                                }
                                break;
                            case Remove:
                                tempList = Util.otol(val);
                                if (!Util.isEmpty(tempList)) {
                                    Iterator roleIterator = tempList.iterator();

                                    while(roleIterator.hasNext()) {
                                        String role = (String)roleIterator.next();
                                        this._planReqValueMapping.put(role, attributeRequest);
                                    }
                                    roleRemoveList.addAll(tempList);
                                }
                                break;
                            case Set:
                                break;
                            default:
                                throw new ConnectorException("Unknown operation.");
                        }
                    }
                }

                rolesMapByOperation.put("roleAddList", roleAddList);
                rolesMapByOperation.put("roleRemoveList", roleRemoveList);
            }
            ajc$connector_common_logging_ConnectorTracingAspect$localAspectOf().traceMethodExit(jp, rolesMapByOperation);
            return rolesMapByOperation;
        } catch (Throwable e) {
            ajc$connector_common_logging_ConnectorTracingAspect$localAspectOf().traceMethodThrow(jp, e);
            throw e;
        }
    }

    /**
     * Handle the Login if one of the operation is CreateAccountWithLogins
     *
     * @param accountRequests Plan request accounts
     *
     * @return boolean aggregation
     *
     * @throws ConnectorException if any DB error
     */
    private boolean handleCreateLoginRequest(ProvisioningPlan.AccountRequest accountRequests) throws ConnectorException{
        // executeDDLQuery throws for empty SQL, so a missing login query fails here.
        JoinPoint jp = Factory.makeJP(ajc$tjp_95, this, this, accountRequests);
        
        try {
            ajc$connector_common_logging_ConnectorTracingAspect$localAspectOf().traceMethodEntry(jp);
            String createLoginSql = this.getCreateLoginQuery(accountRequests);
            boolean status = this.executeDDLQuery(createLoginSql);
            ajc$connector_common_logging_ConnectorTracingAspect$localAspectOf().traceMethodExit(jp, Conversions.booleanObject(status));
            return status;
        } catch (Throwable e) {
            ajc$connector_common_logging_ConnectorTracingAspect$localAspectOf().traceMethodThrow(jp, e);
            throw e;
        }
    }

    /**
     * Get the Login SQL for the account based on the type i.e. SQL_LOGIN or WINDOWS_LOGIN
     *
     * @param accountRequests Plan request accounts
     *
     * @return String
     *
     * @throws ConnectorException
     */
    private String getCreateLoginQuery(ProvisioningPlan.AccountRequest accountRequests) throws ConnectorException {
        // Requires type_desc and a server-level identity. WINDOWS_LOGIN builds "create login
        // <name> from windows", with no password. SQL_LOGIN needs both name and password and
        // builds "create login <name> with password='<escaped>'"; the masked copy shares the
        // prefix and carries the escaped mask text in place of the password. Any other type_desc
        // throws.
        JoinPoint jp = Factory.makeJP(ajc$tjp_96, this, this, accountRequests);
        
        try {
            ajc$connector_common_logging_ConnectorTracingAspect$localAspectOf().traceMethodEntry(jp);
            String password = null;
            String type_desc = null;
            String identity = accountRequests.getNativeIdentity();
            Map delimitedMap = null;

            try {
                delimitedMap = this.splitDelimitedString(identity);
            } catch (ConnectorException e) {
                throw new ConnectorException((new Message("con_MSSQL_create_login_without_delimiter", new Object[]{identity})).getLocalizedMessage());
            }

            String username = (String)delimitedMap.get("user_name");
            String database_name = (String)delimitedMap.get("server_name");
            ProvisioningPlan.AttributeRequest type_desc_attr = accountRequests.getAttributeRequest("type_desc");
            if (type_desc_attr != null) {
                type_desc = Util.otos(type_desc_attr.getValue());
                String createLoginSql = null;
                StringBuilder sqlBuilder = new StringBuilder();
                if (this.serverName.equalsIgnoreCase(database_name) || !this._appendHostName) {
                    if (Util.isNotNullOrEmpty(type_desc) && type_desc.equalsIgnoreCase("WINDOWS_LOGIN")) {
                        sqlBuilder.append("create login ");
                        sqlBuilder.append(Util.quoteNameSQLObject(username));
                        sqlBuilder.append(" from windows");
                        createLoginSql = sqlBuilder.toString();
                        this.setMaskedSQL(createLoginSql.toString());
                    } else {
                        if (!Util.isNotNullOrEmpty(type_desc) || !type_desc.equalsIgnoreCase("SQL_LOGIN")) {
                            throw new ConnectorException((new Message("con_MSSQL_create_user_with_invalid_type", new Object[0])).getLocalizedMessage());
                        }

                        ProvisioningPlan.AttributeRequest password_attr = accountRequests.getAttributeRequest("password");
                        if (password_attr != null) {
                            password = Util.otos(password_attr.getValue());
                        }

                        if (!Util.isNotNullOrEmpty(username) || !Util.isNotNullOrEmpty(password)) {
                            throw new ConnectorException((new Message("con_MSSQL_create_user_with_empty_name", new Object[0])).getLocalizedMessage());
                        }

                        sqlBuilder.append("create login ");
                        sqlBuilder.append(Util.quoteNameSQLObject(username));
                        sqlBuilder.append(" with password='");
                        // Copied before the password is appended, so the masked text never
                        // contains it.
                        StringBuilder maskQuery = new StringBuilder(sqlBuilder.toString());
                        sqlBuilder.append(Util.quoteSQLPassword(password));
                        maskQuery.append(Util.quoteSQLPassword("********"));
                        sqlBuilder.append("'");
                        maskQuery.append("'");
                        createLoginSql = sqlBuilder.toString();
                        this.setMaskedSQL(maskQuery.toString());
                    }

                    ajc$connector_common_logging_ConnectorTracingAspect$localAspectOf().traceMethodExit(jp, createLoginSql);
                    return createLoginSql;
                } else {
                    throw new ConnectorException((new Message("con_MSSQL_create_user_with_invalid_server", new Object[0])).getLocalizedMessage());
                }
            } else {
                throw new ConnectorException((new Message("con_MSSQL_create_user_without_type", new Object[0])).getLocalizedMessage());
            }
        } catch (Throwable e) {
            ajc$connector_common_logging_ConnectorTracingAspect$localAspectOf().traceMethodThrow(jp, e);
            throw e;
        }
    }

    /**
     * Execute the DDL query of the account for the account based on the type i.e. SQL_LOGIN or WINDOWS_LOGIN
     *
     * @param ddlSql DDL sql
     *
     * @return boolean
     *
     * @throws ConnectorException
     *
     */
    private boolean executeDDLQuery(String ddlSql) throws ConnectorException {
        // Runs one statement on _connection. Empty SQL throws, and a SQL failure is logged and
        // wrapped; a normal return always yields true.
        JoinPoint jp = Factory.makeJP(ajc$tjp_97, this, this, ddlSql);

        try {
            ajc$connector_common_logging_ConnectorTracingAspect$localAspectOf().traceMethodEntry(jp);
            PreparedStatement statement = null;
            boolean status = true;

            try {
                if (!Util.isNotNullOrEmpty(ddlSql)) {
                    throw new ConnectorException("Sql query is null.");
                }

                statement = getStatement(this._connection, ddlSql);
                this.executeStatement(statement, false);
            } catch (SQLException e) {
                if (_log.isErrorEnabled()) {
                    _log.error("Exception while executing DDL sql ", e);
                }

                status = false;
                throw new ConnectorException(e);
            } finally {
                JDBCUtil.closeStatement(statement);
            }

            ajc$connector_common_logging_ConnectorTracingAspect$localAspectOf().traceMethodExit(jp, Conversions.booleanObject(status));
            return status;
        } catch (Throwable e) {
            ajc$connector_common_logging_ConnectorTracingAspect$localAspectOf().traceMethodThrow(jp, e);
            throw e;
        }
    }


    /**
     * Handle the DBusers if one of the operation is CreateDBUsers
     *
     * @param accountRequests Plan request accounts
     *
     * @return boolean
     */
    private boolean handleCreateDBusersRequest(ProvisioningPlan.AccountRequest accountRequests) throws ConnectorException, SQLException {
        // DBUser values are "user@database", and each is created FOR LOGIN the request's
        // user_name.
        JoinPoint jp = Factory.makeJP(ajc$tjp_98, this, this, accountRequests);
        
        try {
            ajc$connector_common_logging_ConnectorTracingAspect$localAspectOf().traceMethodEntry(jp);
            List dbUsersList = this.getDBUsersList(accountRequests);
            String data = accountRequests.getNativeIdentity();
            Map loginUserAttrMap = this.splitDelimitedString(data);
            String loginName = Util.otos(loginUserAttrMap.get("user_name"));
            
            boolean status = this.processCreateDBUserRequest(loginName, dbUsersList);
            ajc$connector_common_logging_ConnectorTracingAspect$localAspectOf().traceMethodExit(jp, Conversions.booleanObject(status));
            return status;
        } catch (Throwable e) {
            ajc$connector_common_logging_ConnectorTracingAspect$localAspectOf().traceMethodThrow(jp, e);
            throw e;
        }
    }

    /**
     * Performs a series of required queries to create a user in user DB.
     *
     * @param login_name server login the db users are created for
     * @param dbUsersList db users in the form user@database
     * @return boolean which indicate the status of the process.
     */
    private boolean processCreateDBUserRequest(String login_name, List<String> dbUsersList) throws ConnectorException, SQLException {
        // Processes the list in order. For each value the database must be privileged; the method
        // then switches to it and runs CREATE USER. The first failure stops the loop and throws,
        // with the value and the cause in the message, so later users are not created.
        JoinPoint jp = Factory.makeJP(ajc$tjp_99, this, this, login_name, dbUsersList);
        
        try {
            ajc$connector_common_logging_ConnectorTracingAspect$localAspectOf().traceMethodEntry(jp);
            boolean status = true;
            PreparedStatement statement = null;
            Iterator dbUserIterator = dbUsersList.iterator();

            while(dbUserIterator.hasNext()) {
                String dbUser = (String)dbUserIterator.next();

                try {
                    Map dbUserAttrMap = this.splitDelimitedString(dbUser);
                    String dbuserName = Util.otos(dbUserAttrMap.get("user_name"));
                    String databaseName = Util.otos(dbUserAttrMap.get("server_name"));
                    if (databaseName == null || !this._priviledgedDBList.contains(databaseName)) {
                        throw new ConnectorException("Provide valid database name.");
                    }

                    String createDBUserSql = this.getCreateDBUserQuery(dbuserName, login_name);
                    this.useDatabase(databaseName, this._connection);
                    this.executeDDLQuery(createDBUserSql);
                } catch (Exception e) {
                    throw new ConnectorException((new Message("con_MSSQL_create_dbuser_failure", new Object[]{dbUser, e})).getLocalizedMessage());
                } finally {
                    JDBCUtil.closeStatement(statement);
                }
            }

            ajc$connector_common_logging_ConnectorTracingAspect$localAspectOf().traceMethodExit(jp, Conversions.booleanObject(status));
            return status;
        } catch (Throwable e) {
            ajc$connector_common_logging_ConnectorTracingAspect$localAspectOf().traceMethodThrow(jp, e);
            throw e;
        }
    }

    /**
     * Example: ("bob", "bob") gives "CREATE USER <quoted bob> FOR LOGIN <quoted bob>". The text
     * holds no secret and is passed to setMaskedSQL as is.
     */
    private String getCreateDBUserQuery(String dbuser, String serverLogin) throws ConnectorException {
        JoinPoint jp = Factory.makeJP(ajc$tjp_100, this, this, dbuser, serverLogin);
        
        try {
            ajc$connector_common_logging_ConnectorTracingAspect$localAspectOf().traceMethodEntry(jp);
            StringBuffer dbUserCreationQuery = new StringBuffer();
            dbUserCreationQuery.append("CREATE USER ");
            dbUserCreationQuery.append(Util.quoteNameSQLObject(dbuser));
            dbUserCreationQuery.append(" FOR LOGIN ");
            dbUserCreationQuery.append(Util.quoteNameSQLObject(serverLogin));
            this.setMaskedSQL(dbUserCreationQuery.toString());
            String exitValue = dbUserCreationQuery.toString();
            ajc$connector_common_logging_ConnectorTracingAspect$localAspectOf().traceMethodExit(jp, exitValue);
            return exitValue;
        } catch (Throwable e) {
            ajc$connector_common_logging_ConnectorTracingAspect$localAspectOf().traceMethodThrow(jp, e);
            throw e;
        }
    }

    /**
     * Get DBUser attribute from accountRequests.
     *
     * @param accountRequests
     *
     * @return DBUsers list
     */
    private List<String> getDBUsersList(ProvisioningPlan.AccountRequest accountRequests) throws ConnectorException {
        JoinPoint jp = Factory.makeJP(ajc$tjp_101, this, this, accountRequests);
        
        try {
            ajc$connector_common_logging_ConnectorTracingAspect$localAspectOf().traceMethodEntry(jp);
            // Stays empty when the request has no DBUser attribute.
            List addroleList = new ArrayList();
            ProvisioningPlan.AttributeRequest db_users_attr = accountRequests.getAttributeRequest("DBUser");
            if (db_users_attr != null) {
                addroleList = Util.otol(db_users_attr.getValue());
            }

            ajc$connector_common_logging_ConnectorTracingAspect$localAspectOf().traceMethodExit(jp, addroleList);
            return addroleList;
        } catch (Throwable e) {
            ajc$connector_common_logging_ConnectorTracingAspect$localAspectOf().traceMethodThrow(jp, e);
            throw e;
        }
    }

    /**
     * Split loginName to get user_name and server_name
     *
     * @param delimitedString delimited string
     *
     * @return Map with delimited values
     * @throws ConnectorException
     */
    @SuppressWarnings("rawtypes")
    public Map<String, String> splitDelimitedString(String delimitedString) throws ConnectorException {
        // Example with appendHostName true: "bob@SRV1" gives user_name bob and server_name SRV1,
        // and "bob" throws. With it false, "bob" gives only user_name, so server_name reads as
        // null.
        JoinPoint jp = Factory.makeJP(ajc$tjp_102, this, this, delimitedString);
        
        try {
            ajc$connector_common_logging_ConnectorTracingAspect$localAspectOf().traceMethodEntry(jp);
            Map delimitedMap = new HashMap();
            if (this._appendHostName) {
                if (!Util.isNothing(delimitedString) && delimitedString.contains("@")) {
                    delimitedMap = this.getDelimitedmap(delimitedString);
                } else {
                    throw new ConnectorException((new Message("con_MSSQL_create_user_without_delimiter", new Object[]{delimitedString})).getLocalizedMessage());
                }
            } else if (Util.isNothing(delimitedString) || !delimitedString.contains("@")) {
                delimitedMap.put("user_name", delimitedString);
            } else {
                delimitedMap = this.getDelimitedmap(delimitedString);
            }

            ajc$connector_common_logging_ConnectorTracingAspect$localAspectOf().traceMethodExit(jp, delimitedMap);
            return delimitedMap;
        } catch (Throwable e) {
            ajc$connector_common_logging_ConnectorTracingAspect$localAspectOf().traceMethodThrow(jp, e);
            throw e;
        }
    }

    /**
     * Get UserName and ServerName from a string split at its last "@"
     *
     * @param delimitedString delimited string
     * @return Map
     */
    private Map<String, String> getDelimitedmap(String delimitedString) {
        JoinPoint jp = Factory.makeJP(ajc$tjp_103, this, this, delimitedString);
        
        try {
            ajc$connector_common_logging_ConnectorTracingAspect$localAspectOf().traceMethodEntry(jp);
            Map delimitedMap = new HashMap();
            // The last "@" is used: "a@b@SRV1" gives user_name "a@b" and server_name "SRV1";
            // "bob@" gives an empty server_name.
            int delimiterIndex = delimitedString.lastIndexOf("@");
            String prefix = delimitedString.substring(0, delimiterIndex);
            String suffix = delimitedString.substring(delimiterIndex + 1, delimitedString.length());
            delimitedMap.put("user_name", prefix);
            delimitedMap.put("server_name", suffix);
            ajc$connector_common_logging_ConnectorTracingAspect$localAspectOf().traceMethodExit(jp, delimitedMap);
            return delimitedMap;
        } catch (Throwable e) {
            ajc$connector_common_logging_ConnectorTracingAspect$localAspectOf().traceMethodThrow(jp, e);
            throw e;
        }
    }

    /**
     * Make the account enable
     *
     * @param user username
     * @throws ConnectorException
     */
    private void enableAccount(String user) throws ConnectorException {
        // Runs "alter login <quoted name> enable" on _connection.
        JoinPoint jp = Factory.makeJP(ajc$tjp_104, this, this, user);
        
        try {
            ajc$connector_common_logging_ConnectorTracingAspect$localAspectOf().traceMethodEntry(jp);
            StringBuilder queryEnable = new StringBuilder();
            queryEnable.append("alter login ");
            queryEnable.append(Util.quoteNameSQLObject(user));
            queryEnable.append(" enable");
            if (_log.isDebugEnabled()) {
                _log.debug("The query to enable an account is : " + queryEnable.toString());
            }

            this.setMaskedSQL(queryEnable.toString());
            this.executeDDLQuery(queryEnable.toString());
            ajc$connector_common_logging_ConnectorTracingAspect$localAspectOf().traceMethodExit(jp, null);
        } catch (Throwable e) {
            ajc$connector_common_logging_ConnectorTracingAspect$localAspectOf().traceMethodThrow(jp, e);
            throw e;
        }
    }

    /**
     * Make the account disable
     *
     * @param user username
     * @throws ConnectorException
     */
    private void disableAccount(String user) throws ConnectorException {
        // Runs "alter login <quoted name> disable" on _connection.
        JoinPoint jp = Factory.makeJP(ajc$tjp_105, this, this, user);
        
        try {
            ajc$connector_common_logging_ConnectorTracingAspect$localAspectOf().traceMethodEntry(jp);
            StringBuilder queryDisable = new StringBuilder();
            queryDisable.append("alter login ");
            queryDisable.append(Util.quoteNameSQLObject(user));
            queryDisable.append(" disable");
            if (_log.isDebugEnabled()) {
                _log.debug("The query to disable an account is : " + queryDisable.toString());
            }

            this.setMaskedSQL(queryDisable.toString());
            this.executeDDLQuery(queryDisable.toString());
            ajc$connector_common_logging_ConnectorTracingAspect$localAspectOf().traceMethodExit(jp, null);
        } catch (Throwable e) {
            ajc$connector_common_logging_ConnectorTracingAspect$localAspectOf().traceMethodThrow(jp, e);
            throw e;
        }
    }
		
	/**
	 * Revokes permissions of a database role named "role@database". Adds, targets containing
	 * "SERVER", databases outside the privileged list and fixed database roles are all rejected.
	 * The first word of the rights is dropped, so "GRANT SELECT" becomes "SELECT". The granted
	 * permission is then looked up in the database, and its schema columns choose the REVOKE form.
	 */
	private void handleModifyGroupPermissions(
			ObjectRequest objectReq) throws ConnectorException {
		Iterator permissionReqIterator = Util.iterate(objectReq
				.getPermissionRequests()).iterator();
		while (permissionReqIterator.hasNext()) {
			PermissionRequest permissionReq = (PermissionRequest) permissionReqIterator
					.next();
			String targetName = permissionReq.getTarget();
			String right = permissionReq.getRights();
			Map delimitedMap = splitDelimitedString(objectReq
					.getNativeIdentity());
			String resource = (String) delimitedMap.get("server_name");
			PreparedStatement permissionStmt = null;
			PreparedStatement permStatement = null;
			ResultSet fixedRoleResult = null;
			ResultSet result = null;

			if (permissionReq.getOp().equals(Operation.Add)) {
				throw new InvalidRequestException(new Message(
						"mssql_permission_assignment_error").getLocalizedMessage());
			}

			try {
				if (targetName.contains("SERVER")) {// Deny, grant , revoke
													// permissions
													// on to/from a server
					if (_log.isErrorEnabled()) {
						_log.error("Cannot grant, deny or revoke permissions to or from special roles.");
					}
					throw new InvalidRequestException(new Message(
							"mssql_server_permission_revoke_error").getLocalizedMessage());
				}

				if (Util.isNotNullOrEmpty(resource)
						&& this._priviledgedDBList.contains(resource)) {

					String roleName = (String) delimitedMap.get("user_name");
					// Without arguments the procedure lists every fixed database role with its
					// permissions, so any row naming this role rejects the request.
					String fixedRoleSql = "EXEC sp_dbfixedrolepermission";

					permStatement = getStatement(_connection, fixedRoleSql);

					fixedRoleResult = executeStatement(permStatement, false);

					String role;
					while (fixedRoleResult.next()) {
						role = fixedRoleResult.getString("DBFixedRole");
						if (role.equalsIgnoreCase(roleName)) {// cannot
																// grant,
																// deny or
																// revoke
																// permissions
																// to or
																// from
																// special
																// roles
							if (_log.isErrorEnabled()) {
								_log.error("Cannot grant, deny or revoke permissions to or from special roles.");
							}
							throw new InvalidRequestException(
									new Message(
											"mssql_server_permission_revoke_error").getLocalizedMessage());
						}
					}

					StringTokenizer permissionToken = new StringTokenizer(
							right.trim(), " ");
					// Drops the grant-state word. Blank rights make nextToken throw, and that
					// exception is wrapped as ConnectorException below.
					permissionToken.nextToken();
					StringBuilder actualPerm = new StringBuilder();
					while (permissionToken.hasMoreTokens()) {
						actualPerm.append(permissionToken.nextToken() + " ");
					}

					String actualRight = actualPerm.toString().trim();

					// look up the schema and object schema of the granted
					// permission to build the revoke statement
					useDatabase(resource, _connection);
					// Runs after the switch above, because the lookup reads
					// sys.database_permissions without a database prefix.
					permissionStmt = getStatement(
							_connection,
							"select *, OBJECT_SCHEMA_NAME(major_id) as obj_schema_name,SCHEMA_NAME(major_id) as schema_name from sys.database_permissions pe "
									+ "join sys.database_principals pr on pe.grantee_principal_id = pr.principal_id where pr.name = ? and pe.permission_name = ?");
					permissionStmt.setString(1, roleName);
					permissionStmt.setString(2, actualRight);

					result = executeStatement(permissionStmt, false);

					// Only the first matching grant decides the schema names; no grant at all
					// throws.
					if (result.next()) {
						String objectSchema = result
								.getString("obj_schema_name");
						String schemaName = result.getString("schema_name");

						String revokeQuery = getRevokeQuery(objectSchema,
								schemaName, actualRight, roleName, targetName);
						if (_log.isDebugEnabled()) {
							_log.debug(new StringBuilder(
									"Query for revoking Group permissions : ")
									.append(revokeQuery).toString());
						}
						executeDDLQuery(revokeQuery);

					} else {
						throw new ConnectorException(
								"Some or all of the specified privileges were not revoked because, they were not granted, or they were granted by some other user.");
					}
				} else {
					throw new InvalidRequestException(new Message(
							"mssql_invalid_target_db_permission_error").getLocalizedMessage());
				}

			} catch (ConnectorException e) {
				throw e;
			} catch (Exception e) {
				throw new ConnectorException(e, e.getMessage());
			} finally {
				JDBCUtil.closeStatement(permStatement);
				JDBCUtil.closeResult(fixedRoleResult);
				JDBCUtil.closeStatement(permissionStmt);
				JDBCUtil.closeResult(result);
			}
		}
	}
	
	/**
	 * Example: schema_name "Sales" gives "revoke SELECT on SCHEMA:: <Sales> from <role> CASCADE".
	 * With only an object schema, it gives "revoke SELECT on <schema>.<object> from <role>
	 * CASCADE", where the object is the target text before "(", trimmed. With neither, it gives a
	 * database-level revoke. Names are quoted by Util.quoteNameSQLObject.
	 */
	private String getRevokeQuery(String objectSchema, String schemaName,
			String right, String roleName, String targetName) {
		String revokeQuery = null;

		if (Util.isNotNullOrEmpty(schemaName)) {
			revokeQuery = new StringBuilder("revoke ").append(right)
					.append(" on SCHEMA:: ").append(Util.quoteNameSQLObject(schemaName))
					.append(" from ").append(Util.quoteNameSQLObject(roleName))
					.append(" CASCADE ").toString();
		} else if (Util.isNotNullOrEmpty(objectSchema)) {
			String[] target = targetName.split(Pattern.quote("("));
			revokeQuery = new StringBuilder("revoke ").append(right)
					.append(" on ").append(Util.quoteNameSQLObject(objectSchema)).append(".")
					.append(Util.quoteNameSQLObject(target[0].trim())).append(" from ")
					.append(Util.quoteNameSQLObject(roleName)).append(" CASCADE ")
					.toString();
		} else { // both schema name and object schema are empty, i.e. the
					// database is the target
			revokeQuery = new StringBuilder("revoke ").append(right)
					.append(" from ").append(Util.quoteNameSQLObject(roleName))
					.append(" CASCADE ").toString();
		}

		return revokeQuery;
	}
	
	/**
	 * Revokes one account permission whose target is "identity:object"; the permission must exist
	 * on the account as read by isValidRights. Example: target "bob@Sales:[dbo].[Orders]
	 * (USER_TABLE)" with rights "GRANT SELECT" switches to Sales and runs "REVOKE  SELECT ON
	 * [dbo].[Orders]  FROM <quoted bob> CASCADE". The revokee is the identity's user_name.
	 */
	private void modifyAccountPermissions(PermissionRequest permsRequest,
			String nativeId) throws ConnectorException, GeneralException {
		
		String queryRevokePermission = null;
		String nativeIdentity = null;
		String target = permsRequest.getTarget();
		String rights = permsRequest.getRights();

		if (permsRequest.getOp().equals(Operation.Add)) {
			throw new InvalidRequestException(new Message("mssql_permission_assignment_error").getLocalizedMessage());
		}

		if (target.contains(":")) {
			nativeIdentity = target.substring(0, target.lastIndexOf(":"));

			if (isValidRights(target, rights, nativeId)) {

				target = target.substring(target.lastIndexOf(":") + 1,
						target.length());// [TESTDB]..[test$]
				Map delimitedMap = splitDelimitedString(nativeIdentity);

				String userName = (String)delimitedMap.get("user_name");

				String nameOfServerOrDatabase = (String) delimitedMap
						.get("server_name");

				if (rights.contains(" ")) {
					// Keeps the text from the first space, leading space included: "GRANT SELECT"
					// gives " SELECT". Rights without a space are rejected.
					rights = rights.substring(rights.indexOf(" "),
							rights.length());
				} else {
					throw new InvalidRequestException(new Message("mssql_invalid_rights_permission_error").getLocalizedMessage());
				}

				// An empty suffix, or one equal to serverName (compared case-sensitively here),
				// means a server permission, which runs in master.
				if (Util.isNothing(nameOfServerOrDatabase)
						|| serverName.equals(nameOfServerOrDatabase)) {// server
																		// level
					useDatabase("master", _connection);
				} else {// database level
					useDatabase(nameOfServerOrDatabase,
							_connection);
				}
				if (target.contains("(")) {
					target = target.substring(0, target.indexOf("("));
				}
				if (target.contains(".")) {// i.e target is a schema

					if (target.indexOf("[") == 0) {
						queryRevokePermission = new StringBuilder("REVOKE ")
								.append(rights).append(" ON ").append(target)
								.append(" FROM ").append(Util.quoteNameSQLObject(userName))
								.append(" CASCADE").toString();
					} else {
						// A dotted target that does not start with "[" becomes class::name; for
						// example "SCHEMA.[sales]" gives "SCHEMA::[sales]". Any later dots stay in
						// the name.
						String[] targetArr = target.split(Pattern.quote("."));
						if (targetArr != null) {
							int length = targetArr.length;
							String targetName = targetArr[1];
							for (int i = 2; i < length; i++) {
								targetName = targetName + "." + targetArr[i];
							}
							target = targetArr[0] + "::" + targetName;
							queryRevokePermission = new StringBuilder(
									"REVOKE ").append(rights).append(" ON ")
									.append(target).append(" FROM ")
									.append(Util.quoteNameSQLObject(userName)).append(" CASCADE")
									.toString();
						}
					}
				} else {// target is a database
					queryRevokePermission = new StringBuilder("REVOKE ")
							.append(rights).append(" FROM ")
							.append(Util.quoteNameSQLObject(userName)).append(" CASCADE")
							.toString();
				}
			} else {
				throw new InvalidRequestException(new Message("mssql_invalid_permission_request_error").getLocalizedMessage());
			}
		} else {
			throw new InvalidRequestException(new Message("mssql_invalid_target_permission_error").getLocalizedMessage());
		}

		if (_log.isDebugEnabled()) {
			_log.debug(new StringBuilder(
					"Query to revoke account permission is: ").append(
					queryRevokePermission).toString());
		}
		executeDDLQuery(queryRevokePermission);
	}
		
	/**
	 * Reads the account afresh with getObject, on its own connection, and accepts only a
	 * Permission whose target and rights both match, ignoring case.
	 */
	private boolean isValidRights(String target, String right,
			String nativeIdentity) throws ConnectorException {
		ResourceObject object = getObject("account", nativeIdentity, null);
		if (object.getAttribute("directPermissions") != null) {
			List permissions = (List) object.getAttribute("directPermissions");
			Permission permission;
			for (Iterator iterator = permissions.iterator(); iterator.hasNext();) {
				permission = (Permission) iterator.next();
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
			result = executeStatement(stmtServerName,true);				

			while (result.next()) {
				server = result.getString("server");
				if (server == null) {
					throw new ConnectorException(
							" Server name property not set properly . Please configure the property on server. ");
				}

				if (_log.isDebugEnabled()) {
					_log.debug(new StringBuilder(" @@Servername returned ==> ")
							.append(server).toString());
				}

				this.serverName = server;
			}
		} catch (Exception e) {
			if (_log.isDebugEnabled()) {
				_log.debug("Exception occured.", e);
			}
			throw new ConnectorException(e);
		} finally {
			/* now release the resource */
			try {
				if (stmtServerName != null) {
					stmtServerName.close();
					stmtServerName = null;
				}

				if (result != null) {
					result.close();
					result = null;
				}
			} catch (SQLException e) {
				if (_log.isErrorEnabled()) {
					_log.error(new StringBuilder(
							"Failure closing open cursors: ").append(
							e.getMessage()).toString(), e);
				}
			}
		}
	}

    /**
     * Returns the aspect instance created in the static block.
     */
    public static ConnectorTracingAspect ajc$connector_common_logging_ConnectorTracingAspect$localAspectOf() {
        return ajc$connector_common_logging_ConnectorTracingAspect$ptwAspectInstance;
    }

    /**
     * Builds the tracing join point descriptors of the connector's traced methods (the iterators
     * build their own).
     */
    private static void ajc$preClinit() {
        Factory factory = new Factory("MSSQLServerConnectorV2.java", MSSQLServerConnectorV2.class);
        // Each descriptor records its join point's kind and signature.
        ajc$tjp_0 = factory.makeSJP("staticinitialization", factory.makeInitializerSig("8", "branobex.connector.mssql.serviceimpl.MSSQLServerConnectorV2"), 231);
        ajc$tjp_1 = factory.makeSJP("constructor-execution", factory.makeConstructorSig("1", "branobex.connector.mssql.serviceimpl.MSSQLServerConnectorV2", "branobex.object.Application", "application", ""), 251);
        ajc$tjp_2 = factory.makeSJP("method-execution", factory.makeMethodSig("1", "getConnectorType", "branobex.connector.mssql.serviceimpl.MSSQLServerConnectorV2", "", "", "", "java.lang.String"), 287);
        ajc$tjp_3 = factory.makeSJP("method-execution", factory.makeMethodSig("1", "getSupportedFeatures", "branobex.connector.mssql.serviceimpl.MSSQLServerConnectorV2", "", "", "", "java.util.List"), 307);
        ajc$tjp_4 = factory.makeSJP("method-execution", factory.makeMethodSig("1", "testConfiguration", "branobex.connector.mssql.serviceimpl.MSSQLServerConnectorV2", "", "", "branobex.connector.ConnectionFailedException:branobex.connector.ConnectorException", "void"), 324);
        ajc$tjp_5 = factory.makeSJP("method-execution", factory.makeMethodSig("2", "checkDatabaseAccess", "branobex.connector.mssql.serviceimpl.MSSQLServerConnectorV2", "java.sql.Connection", "conn", "branobex.connector.ConnectorException", "void"), 376);
        ajc$tjp_6 = factory.makeSJP("method-execution", factory.makeMethodSig("1", "getDefaultSchemas", "branobex.connector.mssql.serviceimpl.MSSQLServerConnectorV2", "", "", "", "java.util.List"), 427);
        ajc$tjp_7 = factory.makeSJP("method-execution", factory.makeMethodSig("1", "getDefaultAttributes", "branobex.connector.mssql.serviceimpl.MSSQLServerConnectorV2", "", "", "", "java.util.List"), 493);
        ajc$tjp_92 = factory.makeSJP("method-execution", factory.makeMethodSig("2", "getDBUserName", "branobex.connector.mssql.serviceimpl.MSSQLServerConnectorV2", "java.lang.String:java.lang.String", "login_name:database_name", "branobex.connector.ConnectorException", "java.lang.String"), 4173);
        ajc$tjp_93 = factory.makeSJP("method-execution", factory.makeMethodSig("2", "queryForDBUserCheck", "branobex.connector.mssql.serviceimpl.MSSQLServerConnectorV2", "java.lang.String", "database_name", "", "java.lang.String"), 4222);
        ajc$tjp_94 = factory.makeSJP("method-execution", factory.makeMethodSig("2", "getRolesByOperation", "branobex.connector.mssql.serviceimpl.MSSQLServerConnectorV2", "branobex.object.ProvisioningPlan$AccountRequest", "accountRequests", "branobex.connector.ConnectorException", "java.util.Map"), 4248);
        ajc$tjp_95 = factory.makeSJP("method-execution", factory.makeMethodSig("2", "handleCreateLoginRequest", "branobex.connector.mssql.serviceimpl.MSSQLServerConnectorV2", "branobex.object.ProvisioningPlan$AccountRequest", "accountRequests", "branobex.connector.ConnectorException", "boolean"), 4331);
        ajc$tjp_96 = factory.makeSJP("method-execution", factory.makeMethodSig("2", "getCreateLoginQuery", "branobex.connector.mssql.serviceimpl.MSSQLServerConnectorV2", "branobex.object.ProvisioningPlan$AccountRequest", "accountRequests", "branobex.connector.ConnectorException", "java.lang.String"), 4355);
        ajc$tjp_97 = factory.makeSJP("method-execution", factory.makeMethodSig("2", "executeDDLQuery", "branobex.connector.mssql.serviceimpl.MSSQLServerConnectorV2", "java.lang.String", "ddlSql", "branobex.connector.ConnectorException", "boolean"), 4450);
        ajc$tjp_98 = factory.makeSJP("method-execution", factory.makeMethodSig("2", "handleCreateDBusersRequest", "branobex.connector.mssql.serviceimpl.MSSQLServerConnectorV2", "branobex.object.ProvisioningPlan$AccountRequest", "accountRequests", "branobex.connector.ConnectorException:java.sql.SQLException", "boolean"), 4497);
        ajc$tjp_99 = factory.makeSJP("method-execution", factory.makeMethodSig("2", "processCreateDBUserRequest", "branobex.connector.mssql.serviceimpl.MSSQLServerConnectorV2", "java.lang.String:java.util.List", "login_name:dbUsersList", "branobex.connector.ConnectorException:java.sql.SQLException", "boolean"), 4527);
        ajc$tjp_100 = factory.makeSJP("method-execution", factory.makeMethodSig("2", "getCreateDBUserQuery", "branobex.connector.mssql.serviceimpl.MSSQLServerConnectorV2", "java.lang.String:java.lang.String", "dbuser:serverLogin", "branobex.connector.ConnectorException", "java.lang.String"), 4579);
        ajc$tjp_101 = factory.makeSJP("method-execution", factory.makeMethodSig("2", "getDBUsersList", "branobex.connector.mssql.serviceimpl.MSSQLServerConnectorV2", "branobex.object.ProvisioningPlan$AccountRequest", "accountRequests", "branobex.connector.ConnectorException", "java.util.List"), 4606);
        ajc$tjp_102 = factory.makeSJP("method-execution", factory.makeMethodSig("1", "splitDelimitedString", "branobex.connector.mssql.serviceimpl.MSSQLServerConnectorV2", "java.lang.String", "delimitedString", "branobex.connector.ConnectorException", "java.util.Map"), 4634);
        ajc$tjp_103 = factory.makeSJP("method-execution", factory.makeMethodSig("2", "getDelimitedmap", "branobex.connector.mssql.serviceimpl.MSSQLServerConnectorV2", "java.lang.String", "delimitedString", "", "java.util.Map"), 4668);
        ajc$tjp_104 = factory.makeSJP("method-execution", factory.makeMethodSig("2", "enableAccount", "branobex.connector.mssql.serviceimpl.MSSQLServerConnectorV2", "java.lang.String", "user", "branobex.connector.ConnectorException", "void"), 4698);
        ajc$tjp_105 = factory.makeSJP("method-execution", factory.makeMethodSig("2", "disableAccount", "branobex.connector.mssql.serviceimpl.MSSQLServerConnectorV2", "java.lang.String", "user", "branobex.connector.ConnectorException", "void"), 4730);
    }

    /**
     * Iterator over MSSQL accounts.
     */
    protected class MSSQLAccountIterator extends JDBCObjectIterator {

        /** Result Set. */
        protected ResultSet _result;
        /** Schema. */
        protected Schema _schema;
        /** Connection. */
        protected Connection _conn;
        /** Statement. */
        protected PreparedStatement _statement;

        /**
         * Construct the iterator over the accounts.
         *
         * @param schema
         *            the schema
         * @param statement
         *            the statement
         * @param result
         *            the result
         * @param con
         *            the con
         */
        public MSSQLAccountIterator(final Schema schema, final PreparedStatement statement, final ResultSet result,
                final Connection con) {
            // Keeps its own references to the cursor and the connection; buildAccountObject runs
            // further queries on the same connection for each row.
            super(schema, statement, result, con);
            _result = result;
            this._statement = statement;
            _schema = schema;
            _conn = con;
        }

        /*
         * (non-Javadoc)
         *
         * @see java.util.Iterator#hasNext()
         */
        @Override
        public boolean hasNext() {
            // Each call advances the cursor and builds the next account, so callers must call
            // hasNext exactly once before each next; calling it twice skips a row.
            LoggerUtil.unsetNativeIdentity();
            boolean hasNext = processAccount();
            // When the rows run out, restricted databases turn into a RuntimeException listing
            // them, so the aggregation reports them instead of ending quietly.
            if (!hasNext && !(Util.isEmpty(_restrictedDBList))) {
                throw new RuntimeException(
                        new Message("con_MSSQL_no_access_on_databases", Util.setToCsv(_restrictedDBList))
                                .getLocalizedMessage());
            }
            return hasNext;
        }

        /**
         * This method will process mssql account records.
         *
         * @return true, if successful
         */
        private boolean processAccount() {
            boolean hasNext = true;     
            try {
                if (_result.next()) {
                    // The account, with its database users, roles and permissions, is built here
                    // rather than in next.
                    _next = buildAccountObject(_schema, _result, _conn);
                } else{
                    hasNext = false;
                }
            } catch (Exception e) {
                    if(_log.isErrorEnabled()) {
                        _log.error("Exception occurred in processAccount method ", e);
                    }
                    throw new RuntimeException(e);
                }
            return hasNext;
        }

        /*
         * (non-Javadoc)
         *
         * @see java.util.Iterator#next()
         */
        @Override
        public ResourceObject next() {
            // Returns the object built by the last hasNext without clearing it, so repeated calls
            // return the same account.
            if (_next != null) {
                return _next;
            } else {
                throw new NoSuchElementException();
            }
        }

        /**
         * This method will close open database cursor.
         */
        private void closeOpenCursors() {
            // Nulls the references, so a second close skips them; failures are only logged.
            try {
                /** Close MSSQL statement if open. */
                if (_statement != null) {
                    _statement.close();
                    _statement = null;
                }
                /** Close MSSQL ResultSet if open. */
                if (_result != null) {
                    _result.close();
                    _result = null;
                }
            } catch (Exception e) {
                if (_log.isErrorEnabled()) {
                    _log.error("Failure closing open cursors: " + e.getMessage(), e);
                }
            }
        }

        /**
         * This method will close open database cursors and the connection.
         */
        @Override
        public void close() {
            // Closes the connection from iterateObjects, which is _connection, and the two shared
            // server statements of the account path.
            try {
                closeOpenCursors();
                /** Close MSSQL connection if open. */
                if (_conn != null) {
                    _conn.close();
                    _conn = null;
                }
                JDBCUtil.closeStatement(getsetServerRolesStmt);
                JDBCUtil.closeStatement(userServerPermStmt);
            } catch (SQLException se) {
                if (_log.isErrorEnabled()) {
                    _log.error(new StringBuilder().append("Failure closing JDBC connection: ").append(se.getMessage())
                            .toString(), se);
                }
            }
        }
    }

    /**
     * Iterates the server roles first, then the database roles of each accessible database, one
     * result set at a time. It declares its own _next field, so it does not use the field that
     * MSSQLAccountIterator fills. The cached permission statements and the partition counter live
     * in fields of the outer instance.
     */
    protected class MssqlGroupIterator extends JDBCObjectIterator {
        /** Result Set. */
        protected ResultSet _result;
        /** Schema. */
        protected Schema _schema;
        /** Statement. */
        protected PreparedStatement _statement;
        /** Connection. */
        protected Connection _conn;
        /** Next object to return. */
        ResourceObject _next;

        /**
         * Construct the iterator over the MSSQL Records.
         *
         * @param schema
         *            the schema
         * @param statement
         *            the statement
         * @param result
         *            the result
         * @param con
         *            the con
         */
        public MssqlGroupIterator(final Schema schema, final PreparedStatement statement, final ResultSet result,
                final Connection con) {
            // The initial cursor is the server-role query of getGroupObjectIterator.
            super(schema, statement, result, con);
            _result = result;
            this._statement = statement;
            _schema = schema;
            _conn = con;
        }

        /*
         * (non-Javadoc)
         *
         * @see java.util.Iterator#hasNext()
         */
        @Override
        public boolean hasNext() {
            // Advances and builds the next group, either one database at a time or in union
            // batches, according to isUseOptimizedQueries. At the end, restricted databases raise
            // a RuntimeException naming them.
            LoggerUtil.unsetNativeIdentity();
            boolean hasNext = false;
            // Optimized queries fetch the roles of several databases in one union query
            if (!isUseOptimizedQueries) {
                hasNext = processGroup();
            } else {
                hasNext = processGroupWithOptimizedQueries();
            }
                
            if(!hasNext) {
                if(!Util.isEmpty(_restrictedDBList)) {
                    try {
                        throw new Exception("Aggregation is completed but user could not have access on the following databases "+_restrictedDBList);
                    } catch (Exception e) {
                        throw new RuntimeException(e);
                    }
                }
            }
            return hasNext;
        }

        /*
         * (non-Javadoc)
         *
         * @see java.util.Iterator#next()
         */
        @Override
        public ResourceObject next() {
            if (_next != null) {
                return _next;
            } else {
                throw new NoSuchElementException();
            }
        }

        /**
         * This method will process role data to create IDENTITY IQ role
         * objects.
         *
         * @return true, if successful
         */
        private boolean processGroup() {
            // Reads the current cursor. When it runs out, the method closes it, pops one database
            // from _dbListStack, queries that database's roles and returns the first; the stack
            // shrinks by one with each exhausted cursor.
            boolean hasNext = false;
            try {
                if (_result.next()) {
                    _next = buildGroupObject(_schema, _result, _conn);
                    hasNext = true;
                } else {
                    closeOpenCursors();
                    if (!_dbListStack.empty()) {
                        String dbListStackItem = _dbListStack.pop();
                        if (null != dbListStackItem) {
                            // Replaces _statement and _result with the query for this database.
                            getDatabaseRoles(dbListStackItem);
                            if (_result.next()) {
                                _next = buildGroupObject(_schema, _result, _conn);
                                hasNext = true;
                            }
                        }
                    } else {
                        hasNext = false;
                    }
                }
            } catch (Exception e) {
                throw new RuntimeException(e);
            }

            return hasNext;
        }
        /**
         * This method will process role data to create IDENTITY IQ role
         * objects used for optimized queries regardless of number of database
         *
         * @return true, if successful
         */
        private boolean processGroupWithOptimizedQueries() {
            // Reads the current cursor. When it runs out, the method takes the next partition of
            // listOfDBNames and runs one union query over its databases. Example with two
            // partitions: they are read with dbListCounter 0 and 1. At 2, "size - 1 < counter" is
            // true, and since closeOpenCursors nulled the cursor, iteration ends.
            boolean hasNext = false;
            try {
                if (_result.next()) {
                    _next = buildGroupObjectWithOptimizedQueries(_schema, _result, _conn);
                    hasNext = true;
                } else {
                    closeOpenCursors();
                    List<String> localDBNameList = new ArrayList<>();
                    if (listOfDBNames.isEmpty()) {
                       // Computed here only if checkDatabaseAccess has not already filled it.
                       listOfDBNames= Util.partition(_dbListStack,mssqlUnionQueryLimit);
                    }
                    boolean isListEmpty= listOfDBNames.size()-1<dbListCounter;
                    if(!isListEmpty) {
                        localDBNameList = listOfDBNames.get(dbListCounter);
                        dbListCounter++;
                        StringBuilder unionQueryToGetAllDBRoles = createUnionQuery(localDBNameList);
                        _log.debug("Union Query To Get All DBRoles :\n" + unionQueryToGetAllDBRoles.toString());
                        _statement = getStatement(_conn,unionQueryToGetAllDBRoles.toString());
                        // Each database's part takes its name and its id, in the chunk's order.
                        int bindIndex = 0;
                        for (String dbName : localDBNameList) {
                            _statement.setString(++bindIndex, dbName);
                            _statement.setString(++bindIndex, hMapDBData.get(dbName));
                        }
                        _result = _statement.executeQuery();
                    }
                    if (_result != null && _result.next()) {
                        _next = buildGroupObjectWithOptimizedQueries(_schema, _result, _conn);
                        hasNext = true;
                    } else {
                        _log.warn(" All Roles Fetched successfully");
                        hasNext = false;
                    }
                }
            } catch (Exception e) {
                if (_log.isErrorEnabled()) {
                    _log.error("Exception occurred in  processGroupWithOptimizedQueries method ", e);
                }
                throw new RuntimeException(e);
            }
            return hasNext;
        }
        
        /**
         * Joins one role query per database with UNION ALL. The last-element test uses indexOf,
         * which finds the current position because the names within a partition are distinct.
         */
        private StringBuilder createUnionQuery(List<String> localDBNameList) {
            StringBuilder unionQueryToGetAllDBRoles = new StringBuilder();
            boolean isLastElement = false;
            String singleDBQuery;
            for (String dbName : localDBNameList) {
                singleDBQuery = getAllDatabaseRoleQueryForUnion(dbName);
                isLastElement = localDBNameList.indexOf(dbName) == (localDBNameList.size() - 1);
                if (!isLastElement)
                    singleDBQuery = singleDBQuery.concat("\nUNION ALL\n");
                unionQueryToGetAllDBRoles.append(singleDBQuery);
            }
            return unionQueryToGetAllDBRoles;
        }

        /**
         * The query of one database; its two placeholders take the database name and its id from
         * hMapDBData, bound by the caller.
         */
        private String getAllDatabaseRoleQueryForUnion(String dbName) {
            String query = null;
            query = getDatabaseRoleQuery(dbName);
            return query;
        }
        
        /**
         * The two placeholders are database_name, then database_id. The database name is quoted
         * before being used as the first part of a three-part name. The public role is excluded.
         */
        public String getDatabaseRoleQuery(String dbname) {
            StringBuilder sqlBuilder = new StringBuilder();
            sqlBuilder.append(
                    "SELECT ? AS database_name, @@servername AS server_name, ? AS database_id, dp.name "
                            + "collate database_default as name, dp.principal_id, dp.owning_principal_id as owning_PID, "
                            + "owner.name collate database_default AS owning_principal_name, dp.type collate database_default as type, dp.type_desc "
                            + "collate database_default as type_desc, dp.default_schema_name collate database_default as default_schema_name,"
                            + "dp.create_date, dp.modify_date, dp.owning_principal_id, dp.sid,dp.is_fixed_role FROM ");
            sqlBuilder.append(Util.quoteNameSQLObject(dbname));
            sqlBuilder.append(".sys.database_principals dp LEFT JOIN ");
            sqlBuilder.append(Util.quoteNameSQLObject(dbname));
            sqlBuilder.append(
                    ".sys.database_principals owner ON dp.owning_principal_id = "
                            + "owner.principal_id WHERE dp.type_desc = \'DATABASE_ROLE\' "
                            + "and dp.name !=\'public\'");
            return sqlBuilder.toString();
        }
        
        /**
         * Prepares the role query of one database with getDBRoleQuery and binds the database's
         * name and id; SQL failures are only logged.
         */
        private void getDatabaseRoles(String dbName) throws ConnectorException {
            String query = null;
            String id;
            try {
			        query = getDBRoleQuery(dbName);
                    id = hMapDBData.get(dbName);
                    if (_log.isDebugEnabled()) {
                        _log.debug("Get DatabaseRole is  " + dbName + " query is  " + query);
                    }
                    _statement = getStatement(_conn, query);
                    _statement.setString(1, dbName);
                    _statement.setString(2, id);
                    _result = _statement.executeQuery();
            } catch (SQLException ex) {
                if (_log.isWarnEnabled()) {
                    _log.warn("Unable to get Database Role " + ex.getMessage());
                }
            }
        }
        
        /**
         * Like buildGroupObject, but reads permissions with cached statements. With the default
         * schema the display column is name, so native_identity is the bare role name, while the
         * object's identity carries the suffix. The group counter advances only when permissions
         * are read.
         */
        private ResourceObject buildGroupObjectWithOptimizedQueries(Schema schema, ResultSet results, Connection conn)
                throws ConnectorException {
            String id = getId(schema, results);
            String displayAttr = schema.getDisplayAttribute();
            String name = getAttribute(displayAttr, results);
            ResourceObject object = new ResourceObject(id, name, "group");
            Attributes attrs = attributeBuilder.buildAttributes(schema, results);
            object.setAttributes(attrs);
            try {
                String loginRole = results.getString("name");
                object.put("name", loginRole);
                object.put("native_identity", name);
                LoggerUtil.setNativeIdentity(name);
                if (schema.includePermissions()) {
                    getPermissions(conn, object);
                    /* add direct permission of role */
                    getDirectPermissions(object);
                    closeServerRoleGlobalPreparedStmt();
                    groupAggCounter++;
                }
            } catch (ConnectorException exception) {
                throw exception;
            } catch (Exception Exp) {
                throw new ConnectorException(
                        "Exception occurred in  buildGroupObjectWithOptimizedQueries method " + Exp.getMessage(), Exp);
            }
            return object;
        }
        
        /**
         * Example: the 1000th group with permissions closes both server statements, nulls them and
         * resets the counter; the next server role prepares them again.
         */
        private void closeServerRoleGlobalPreparedStmt(){
        	if(groupAggCounter == refreshPreparedStatement) {
        		if(fixedServerRolePermStmt != null || serverRolePermStmt != null ) {
        			_log.debug("Closing prepared statement fixedServerRolePermStmt : " + fixedServerRolePermStmt + " AND serverRolePermStmt : "+ serverRolePermStmt);		
        		}
        		JDBCUtil.closeStatement(fixedServerRolePermStmt);
        		JDBCUtil.closeStatement(serverRolePermStmt);
        		fixedServerRolePermStmt = null;
        		serverRolePermStmt = null;
        		groupAggCounter = 0;
        	}	
        }
        
        private void getPermissions(Connection connection, ResourceObject object) throws ConnectorException {
            ResultSet rsUserPerm = null;
            try {
                ArrayList<String> permissionList = new ArrayList<>();

                // Checking if it is server role or database role
                boolean isServerRole = object.getStringAttribute("database_name")
                        .equals(object.getStringAttribute("server_name"));

                if (isServerRole)
                    rsUserPerm = getServerRolePermissions(connection, object, permissionList);
                else
                    rsUserPerm = getDBRolePermissions(connection, object, permissionList);
                while (rsUserPerm.next()) {
                    setPermissions(rsUserPerm, permissionList);
                }
                if (!permissionList.isEmpty())
                    object.put("directPermissions", permissionList);
            } catch (SQLException ex) {
                throw new ConnectorException("Unable to get permissions " + ex.getMessage(), ex);
            } finally {
                JDBCUtil.closeResult(rsUserPerm);
            }
        }
        
        /**
         * Consecutive roles of the same database reuse the USE statement, the permission statement
         * and the fixed-role cache; a different database rebuilds all three. Placeholder 1 takes
         * the database id for OBJECT_NAME, placeholder 2 the role's principal_id.
         */
        private ResultSet getDBRolePermissions(Connection connection, ResourceObject object,
                ArrayList<String> permissionList) throws ConnectorException, SQLException {
            String dbname = object.getStringAttribute("database_name");            
            boolean checkIfNewDB = false;
        	if(currentDBName == null || ( !currentDBName.equals(dbname)) ) {
        		currentDBName = dbname;
        		checkIfNewDB = true;
        	}
        	// Runs before the query, because its unprefixed catalog views and OBJECT_SCHEMA_NAME
        	// resolve in the current database.
        	useDatabaseForPerm(dbname, connection, checkIfNewDB);
            // Built on every call, but prepared only when the statement is new or the database
            // changed.
            String queryDBPerm = createQueryDBPerm(object, dbname);
       		if(dbRolePermStmt == null || checkIfNewDB) {
       			if(dbRolePermStmt != null ) {
       				_log.debug("dbRolePermStmt closed : " + dbRolePermStmt);
       			}
       			JDBCUtil.closeStatement(dbRolePermStmt);
       			dbRolePermStmt = getStatement(connection, queryDBPerm);
       			_log.debug("dbRolePermStmt created : " + dbRolePermStmt);
       		}
    		String dbid = object.getStringAttribute("database_id");
    		dbRolePermStmt.setString(1, dbid);
            dbRolePermStmt.setString(2, object.getStringAttribute("principal_id"));
            getDbFixedRolePermissions(connection, object, permissionList,checkIfNewDB);
            return executeStatement(dbRolePermStmt, true);
        }
        
        /**
         * Prepares "USE <quoted name>" again only when the database changed, then executes it. The
         * same no-access and offline messages as in useDatabase move the database to
         * _restrictedDBList unless both sets are empty; other failures throw.
         */
        public void useDatabaseForPerm(String dbName, Connection connection, boolean checkIfNewDB) throws ConnectorException {
            StringBuilder sqlBuilder = new StringBuilder();
            sqlBuilder.append("USE ");
            sqlBuilder.append(Util.quoteNameSQLObject(dbName));
            String usedbsql = sqlBuilder.toString();
            if (_log.isDebugEnabled()) {
                _log.debug("useDatabase " + usedbsql);
            }
            try {
                if (useDBstatement == null || checkIfNewDB) {
                    if (useDBstatement != null) {
                        _log.debug("useDBstatement closed : " + useDBstatement);
                        JDBCUtil.closeStatement(useDBstatement);
                    }
                    useDBstatement = getStatement(connection, usedbsql);
                    _log.debug("useDBstatement created : " + useDBstatement);
                }
                executeStatement(useDBstatement, false);
            } catch (Exception e) {
				if ((e.getMessage().contains("is not able to access the database")
						|| e.getMessage().contains("cannot be opened because it is offline"))
						&& !(Util.isEmpty(_restrictedDBList) && Util.isEmpty(_priviledgedDBList))) {
                    // Moving the Database from priviledged to restricted list
                    _priviledgedDBList.remove(dbName);
                    _restrictedDBList.add(dbName);
                } else {
                    throw new ConnectorException("Unable to use Database " + dbName + " Reason:" + e.getMessage());
                }
            }
        }
		/**
		 * Adds the database fixed role permissions of the current role to the
		 * permission list. The fixed roles at the database level are kept in
		 * {@code fixedDBRoleList} and the statement listing them is kept in
		 * {@code fixedDBRolePermStmt}, so they are not fetched again on each
		 * iteration.
		 *
		 * @param con
		 *            the current connection to the database
		 * @param resultObject
		 *            the currently retrieved resultObject
		 * @param permSet
		 *            the permission list which we will update.
		 * @param checkIfNewDB
		 *            if we should recreate the statement and the roles cache
		 * @throws ConnectorException
		 */
		private void getDbFixedRolePermissions(Connection con, ResourceObject resultObject, ArrayList<String> permSet, boolean checkIfNewDB) throws ConnectorException {
			try {
				// statement is re-created so we recreate the roles cache as well.
				if (fixedDBRolePermStmt == null || checkIfNewDB) {
					fixedDBRoleList.clear();

					// close to prepared statement resources
					if (fixedDBRolePermStmt != null) {
						_log.debug("fixedDBRolePermStmt closed : " + fixedDBRolePermStmt);
					}
					JDBCUtil.closeStatement(fixedDBRolePermStmt);
					// Prepared directly on the connection; it is closed when the database changes
					// or when the iterator closes.
					fixedDBRolePermStmt = con.prepareStatement("exec sp_helpdbfixedrole");
					_log.debug("fixedDBRolePermStmt created : " + fixedDBRolePermStmt);

					try (ResultSet fixedRoleList = executeStatement(fixedDBRolePermStmt, true)) {
						while (fixedRoleList.next()) {
							fixedDBRoleList.add(fixedRoleList.getString("DbFixedRole"));
						}
					}
				}

				// A fresh statement per call, closed by try-with-resources.
				try (PreparedStatement permStmt = getStatement(con, "exec sp_dbfixedrolepermission ?");) {
					// retrieve the roles and update the permissions set
					for (String role : fixedDBRoleList) {
						if (role.equals(resultObject.getStringAttribute("name"))) {
							permStmt.setString(1, role);
							try (ResultSet perm = executeStatement(permStmt, true)) {
								while (perm.next()) {
									String permission = perm.getString("Permission");
									permSet.add("DATABASE: " + permission + ":  ");
								}
							}
						}
					}
				}
			} catch (SQLException ex) {
				throw new ConnectorException("Unable to retrieve fixed roles " + ex.getMessage(), ex);
			}
		}

		/**
		 * Returns the SQL permissions assigned directly to the current server
		 * principal. Permissions that come through a fixed server role are
		 * added to the permission list.
		 *
		 * @throws ConnectorException
		 */

		private ResultSet getServerRolePermissions(Connection con, ResourceObject resultObject, ArrayList<String> permSet) throws SQLException, ConnectorException {
			// Prepared once, then rebound with each server role's principal_id. Fixed server role
			// permissions are added to permSet before the direct-permission query runs.
			if (serverRolePermStmt == null) {
				// the join with sys.all_objects retrieves the type of objects
				serverRolePermStmt = getStatement(con,
						" SELECT dp.name AS principal_name, dp.principal_id,  dp.type_desc AS principal_type_desc, grantor.name AS grantor, p.class_desc, p.major_id, (select  case  type_desc when 'SQL_LOGIN' then 'LOGIN' when 'SERVER_ROLE' then 'SERVER ROLE' else 'SERVER' end from sys.server_principals  where principal_id = p.major_id ) as securable , "
								+ "'object_name' = CASE class_desc "
								+ "    WHEN  'DATABASE' THEN DB_NAME() WHEN  'SCHEMA' THEN SCHEMA_NAME(major_id) "
								+ "    WHEN  'OBJECT_OR_COLUMN' THEN OBJECT_NAME(major_id) WHEN  'DATABASE_PRINCIPAL' THEN USER_NAME(major_id) "
								+ "    WHEN  'ASSEMBLY' THEN (SELECT name collate database_default AS name FROM sys.assemblies WHERE assembly_id=major_id) WHEN  'TYPE' THEN TYPE_NAME(major_id) "
								+ "    WHEN  'XML_SCHEMA_COLLECTION' THEN (SELECT name collate database_default AS name FROM sys.xml_schema_collections WHERE xml_collection_id=major_id) "
								+ "    WHEN  'MESSAGE_TYPE' THEN (SELECT name collate database_default AS name FROM sys.service_message_types WHERE message_type_id=major_id) WHEN 'SERVICE_CONTRACT' THEN "
								+ "(SELECT name collate database_default AS name FROM sys.service_contracts WHERE service_contract_id=major_id) "
								+ "    WHEN 'SERVICE' THEN (SELECT name collate database_default AS name FROM sys.services WHERE service_id=major_id) WHEN 'REMOTE_SERVICE_BINDING' "
								+ "THEN  (SELECT name collate database_default AS name FROM sys.remote_service_bindings WHERE remote_service_binding_id=major_id) WHEN 'ROUTE' THEN "
								+ "(SELECT name collate database_default AS name FROM sys.routes WHERE route_id=major_id) WHEN 'FULLTEXT_CATALOG' THEN "
								+ "(SELECT name collate database_default AS name FROM sys.fulltext_catalogs WHERE fulltext_catalog_id=major_id) WHEN 'SYMMETRIC_KEY' THEN "
								+ "      (SELECT name collate database_default AS name FROM sys.symmetric_keys WHERE symmetric_key_id=major_id) WHEN 'CERTIFICATE' THEN "
								+ "      (SELECT name collate database_default AS name FROM sys.certificates WHERE certificate_id=major_id) WHEN 'ASYMMETRIC_KEY' THEN "
								+ "      (SELECT name collate database_default AS name FROM sys.asymmetric_keys WHERE asymmetric_key_id=major_id) "
								+ "WHEN 'SERVER' THEN (SELECT name collate database_default AS name FROM sys.servers WHERE server_id=major_id) " + "WHEN 'SERVER_PRINCIPAL' THEN SUSER_NAME(major_id) " + "WHEN 'ENDPOINT' THEN (SELECT name collate database_default AS name FROM sys.endpoints WHERE endpoint_id=major_id) "
								+ "ELSE '?' END, p.permission_name, ao.type_desc AS object_desc, p.state_desc AS permission_state_desc, dp.sid "
								+ "FROM sys.server_permissions p INNER JOIN sys.server_principals dp ON p.grantee_principal_id = dp.principal_id "
								+ "LEFT JOIN sys.server_principals grantor ON p.grantor_principal_id = grantor.principal_id "
								+ "LEFT JOIN sys.all_objects ao ON p.major_id = ao.object_id "

								// immediately filter by the current resource
								// object
								+ "WHERE  dp.principal_id = ? ORDER BY object_name  ");

			_log.debug("serverRolePermStmt created : " + serverRolePermStmt);
			}

			String pid = resultObject.getStringAttribute("principal_id");
			serverRolePermStmt.setString(1, pid);

			// Now retrieve the fixed roles permission
			getServerFixedRolePermissions(con, resultObject, permSet);

			return executeStatement(serverRolePermStmt, true);
		}

		/**
		 * Creates the query for fetching the permissions granted in the given
		 * database to a principal. Permissions granted by application roles
		 * are left out.
		 *
		 * @param resultObject
		 *            the current resource object to be processed.
		 * @param dbname
		 *            the related database
		 * @return the query to execute.
		 */
		private String createQueryDBPerm(final ResourceObject resultObject, final String dbname) {
			// The unprefixed views in the subqueries resolve in the current database, which is why
			// getDBRolePermissions switches to it first.
			StringBuilder query = new StringBuilder();
			query.append(
					"SELECT dp.name AS principal_name, dp.principal_id,  dp.type_desc AS principal_type_desc,  grantor.name AS grantor,");
			query.append(
					"class_desc =  case p.class_desc  when 'ASYMMETRIC_KEY' then 'ASYMMETRIC KEY' when 'SYMMETRIC_KEYS' then 'SYMMETRIC KEY' else p.class_desc end ,");

			// major_id and the object name give enough info to support all
			// permission types
			query.append(
					"p.major_id,OBJECT_SCHEMA_NAME(p.major_id) fun_object_schema , OBJECT_NAME(p.major_id,?) as fun_object_name ,");

			// server and database principal names for server level object permissions
			query.append(
					"( select name from sys.server_principals where principal_id = p.major_id ) AS ser_object_name,");
			query.append(
					"( select name from sys.database_principals where principal_id = p.major_id  ) AS object_name,");

			query.append(
					"( select name from sys.symmetric_keys where symmetric_key_id = p.major_id) as symmetric_key , (select name from sys.asymmetric_keys  where asymmetric_key_id = p.major_id) as asymmetric_key ,");

			query.append(
					"( select name from sys.assemblies  where assembly_id = p.major_id) as assembly_name ,");

			// securable description
			query.append(
					"( select  case  type_desc when 'SQL_USER' then 'USER' when 'CERTIFICATE_MAPPED_USER' then 'USER' when 'DATABASE_ROLE' then 'DATABASE ROLE' when 'ASYMMETRIC_KEY' then 'ASYMMETRIC KEY' when 'SYMMETRIC_KEYS' then 'SYMMETRIC KEY'  else 'DATABASE' end from sys.database_principals  where principal_id = p.major_id ) as securable,");
			query.append(
					"p.permission_name, ao.type_desc AS object_desc, p.state_desc AS permission_state_desc,   dp.sid FROM ");

			query.append(Util.quoteNameSQLObject(dbname));
			query.append(
					".sys.database_permissions p INNER JOIN ");
			query.append(Util.quoteNameSQLObject(dbname));
			query.append(".sys.database_principals dp  ON p.grantee_principal_id = dp.principal_id LEFT JOIN ");
			query.append(Util.quoteNameSQLObject(dbname));
			query.append(".sys.database_principals grantor ON p.grantor_principal_id = grantor.principal_id INNER JOIN ");
			query.append(Util.quoteNameSQLObject(dbname));
			query.append(".sys.database_principals excludeAppRoles ON excludeAppRoles.principal_id=grantor.principal_id  AND excludeAppRoles.type_desc <>'APPLICATION_ROLE' LEFT JOIN ");
			query.append(Util.quoteNameSQLObject(dbname));
			query.append(".sys.all_objects ao ON p.major_id = ao.object_id WHERE dp.principal_id =");
			query.append(" ? ");
			query.append(" ORDER BY object_name  ");

			return query.toString();
		}

		/**
		 * Builds a permission entry from the current row of object_name,
		 * object_desc, permission_name and permission_state_desc, formatting
		 * the object name according to its class, and adds it to the list.
		 * 
		 * @param rsUserPerm
		 *            an object having database object permissions for schema
		 *            users.
		 * @param permSet
		 *            the set of permissions
		 * @throws SQLException
		 */
		private void setPermissions(ResultSet rsUserPerm, ArrayList<String> permSet) throws SQLException {

			// Formats rows the same way as getPerms: for other classes, an empty object_name is
			// replaced by the server principal name.
			String objectname = rsUserPerm.getString("object_name");
			String objectdesc = rsUserPerm.getString("object_desc");
			String permissionname = rsUserPerm.getString("permission_name");
			String permissionstatedesc = rsUserPerm.getString("permission_state_desc");
			String classdesc = rsUserPerm.getString("class_desc");
			String grantor = rsUserPerm.getString("grantor");
			String securable = rsUserPerm.getString("securable");

			if (!Util.isNullOrEmpty(classdesc)) {
				// Comparing the type of object.
				if (classdesc.equals("SERVER_PRINCIPAL") || classdesc.equals("DATABASE_PRINCIPAL")) {
					// Adding securable name as prefix to
					// customize the object name.
					objectname = securable + ".[" + objectname + "]";
				} else if (classdesc.equals("OBJECT_OR_COLUMN")) {
					// Replacing objectname with user schema name and object name.
					objectname = "[" + rsUserPerm.getString("fun_object_schema") + "].[" + rsUserPerm.getString("fun_object_name") + "]";
				} else if (classdesc.equals("ASSEMBLY")) {
					// Adding ASSEMBLY to the assembly name.
					objectname = classdesc + ".[" + rsUserPerm.getString("assembly_name") + "]";
				} else if (classdesc.equals("SYMMETRIC KEY")) {
					// Adding SYMMETRIC KEY to the symmetric_key.
					objectname = classdesc + ".[" + rsUserPerm.getString("symmetric_key") + "]";
				} else if (classdesc.equals("ASYMMETRIC KEY")) {
					// Adding ASYMMETRIC KEY to the asymmetric_key.
					objectname = classdesc + ".[" + rsUserPerm.getString("asymmetric_key") + "]";
				} else {
					// fall back to the server principal name
					if (Util.isNullOrEmpty(objectname)) {
						objectname = rsUserPerm.getString("ser_object_name");
					}
					objectname = classdesc + ".[" + objectname + "]";
				}
			}
			if ("DATABASE".equals(classdesc) || "SERVER".equals(classdesc)) {
				objectname = classdesc;
			}
			if (objectname != null) {
				if (objectdesc == null) {
					permSet.add(objectname + ": " + permissionstatedesc + " " + permissionname + ": " + "GRANTOR: "
							+ grantor);
				} else {
					permSet.add(objectname + " (" + objectdesc + "): " + permissionstatedesc + " " + permissionname
							+ ": " + "GRANTOR: " + grantor);
				}
			}

		}

		/**
		 * Gets all fixed server role permissions for the resource object and
		 * append them to the set of permissions to be returned.
		 *
		 * @param con
		 *            the current connection to the database.
		 * @param resultObject
		 *            the current resource object we are processing.
		 * @param permSet
		 *            the list of permissions that will be returned.
		 *
		 * @throws ConnectorException
		 *             exception occurred while executing the stored procedures.
		 */
		private void getServerFixedRolePermissions(Connection con, ResourceObject resultObject, ArrayList<String> permSet)
				throws ConnectorException {
			// get the name of the current role that we are processing
			try {
				// Prepared once, then executed once for each fixed server role whose name equals
				// the current role's name.
				String roleName = resultObject.getStringAttribute("name");

				if (fixedServerRolePermStmt == null) {
					fixedServerRolePermStmt = getStatement(con, "exec sp_srvrolepermission ?");
					_log.debug("fixedServerRolePermStmt created : " + fixedServerRolePermStmt);
				}

				for (String role : fixedServerRoleList) {
					if (role.equals(roleName)) {
						fixedServerRolePermStmt.setString(1, role);

						// execute the stored procedure and fetch the
						// permission for the server role following the
						// specified format.
						try (ResultSet rolePermsRes = executeStatement(fixedServerRolePermStmt, true)) {
							while (rolePermsRes.next()) {
								String perm = rolePermsRes.getString("Permission");
								permSet.add("SERVER: " + perm + ":  ");
							}
						}
					}
				}
			} catch (Exception ex) {
				throw new ConnectorException("\nException occured in getting ServerFixedRole Permission ", ex);
			}
		}

        /**
         * Tracing descriptors of this iterator class, filled by its own ajc$preClinit.
         */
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

        static {
            // Same order as in the outer class: descriptors first, then the aspect instance, then
            // initLogger with ajc$tjp_21.
            ajc$preClinit();
            ajc$connector_common_logging_ConnectorTracingAspect$ptwAspectInstance =
                    ConnectorTracingAspect.ajc$createAspectInstance("branobex.connector.mssql.serviceimpl.MSSQLServerConnectorV2$MssqlGroupIterator");
            ajc$connector_common_logging_ConnectorTracingAspect$localAspectOf().initLogger(ajc$tjp_21);
        }
        
        public void closeOpenCursors()
        {
        	JoinPoint tracePoint = Factory.makeJP(ajc$tjp_19, this, this);
            try {
                    ajc$connector_common_logging_ConnectorTracingAspect$localAspectOf().traceMethodEntry(tracePoint);
        	// Ensure any open statement and result set are closed, but don't allow
            // exceptions out, just log them.
        	    try
            {
                // Nulling the references lets processGroupWithOptimizedQueries see a null cursor
                // when no partition is left.
                if ( this._statement != null ) {
                    this._statement.close();
                    this._statement = null;
                }
                
                if( _result != null )
                {
                    _result.close();
                    _result = null;
                }
            }
            catch( Exception e )
            {
                if ( _log.isErrorEnabled() ) {
                    _log.error("Failure closing open cursors: " + e.getMessage(), e);
                }
            }
            
                    ajc$connector_common_logging_ConnectorTracingAspect$localAspectOf().traceMethodExit(tracePoint,null);
                    return;
                } catch (Throwable throwable) {
                    ajc$connector_common_logging_ConnectorTracingAspect$localAspectOf().traceMethodThrow(tracePoint, throwable);
                    throw throwable;
            }
        }

        /**
         * Close this iterator. This will close the underlying open cursors
         * if there are any, close the connection and release the shared
         * permission statements. 
         **/
        @Override
        public void close()
        {
        	JoinPoint tracePoint = Factory.makeJP(ajc$tjp_20, this, this);
            try {
                    ajc$connector_common_logging_ConnectorTracingAspect$localAspectOf().traceMethodEntry(tracePoint);
            
            try {
                closeOpenCursors();
                
                // The connection passed in is the one initializeData opened for iterateObjects.
                if( _conn != null ) {
                    _conn.close();
                    _conn = null;
                }
                
                _log.debug("Closing global prepared statement if anything remains open ==> " + 
                        "fixedServerRolePermStmt : " + fixedServerRolePermStmt +
                        " AND serverRolePermStmt : " + serverRolePermStmt +
                        " AND dbRolePermStmt : " + dbRolePermStmt +
                        " AND fixedDBRolePermStmt : " + fixedDBRolePermStmt +
                        " AND useDBstatement : " + useDBstatement );
                
                // All five cached permission statements of the group path are closed here.
                JDBCUtil.closeStatement(fixedServerRolePermStmt);
                JDBCUtil.closeStatement(serverRolePermStmt);
                JDBCUtil.closeStatement(dbRolePermStmt);
                JDBCUtil.closeStatement(fixedDBRolePermStmt);                
                JDBCUtil.closeStatement(useDBstatement);
            } catch (SQLException e) {
                if ( _log.isErrorEnabled() ) {
                    _log.error("Failure closing JDBC connection: " + e.getMessage(), e);
                }
            }
            
                    ajc$connector_common_logging_ConnectorTracingAspect$localAspectOf().traceMethodExit(tracePoint,null);
                    return;
                } catch (Throwable throwable) {
                    ajc$connector_common_logging_ConnectorTracingAspect$localAspectOf().traceMethodThrow(tracePoint, throwable);
                    throw throwable;
            }
        }


    /**
     * Returns this class's own aspect instance.
     */
    public static ConnectorTracingAspect ajc$connector_common_logging_ConnectorTracingAspect$localAspectOf() {
        return ajc$connector_common_logging_ConnectorTracingAspect$ptwAspectInstance;
    }

    // Builds the static join point descriptors used for tracing.
    private static void ajc$preClinit() {
       Factory factory = new Factory("MSSQLServerConnectorV2.java", MssqlGroupIterator.class);
       ajc$tjp_0 = factory.makeSJP("constructor-execution", factory.makeConstructorSig("1", "branobex.connector.mssql.serviceimpl.MSSQLServerConnectorV2$MssqlGroupIterator", "branobex.connector.mssql.serviceimpl.MSSQLServerConnectorV2:branobex.object.Schema:java.sql.PreparedStatement:java.sql.ResultSet:java.sql.Connection", "arg0:schema:statement:result:con", ""), 3987);
       ajc$tjp_1 = factory.makeSJP("method-execution", factory.makeMethodSig("1", "hasNext", "branobex.connector.mssql.serviceimpl.MSSQLServerConnectorV2$MssqlGroupIterator", "", "", "", "boolean"), 3995);
       ajc$tjp_10 = factory.makeSJP("method-execution", factory.makeMethodSig("2", "closeServerRoleGlobalPreparedStmt", "branobex.connector.mssql.serviceimpl.MSSQLServerConnectorV2$MssqlGroupIterator", "", "", "", "void"), 4224);
       ajc$tjp_11 = factory.makeSJP("method-execution", factory.makeMethodSig("2", "getPermissions", "branobex.connector.mssql.serviceimpl.MSSQLServerConnectorV2$MssqlGroupIterator", "java.sql.Connection:branobex.object.ResourceObject", "connection:object", "branobex.connector.ConnectorException", "void"), 4247);
       ajc$tjp_12 = factory.makeSJP("method-execution", factory.makeMethodSig("2", "getDBRolePermissions", "branobex.connector.mssql.serviceimpl.MSSQLServerConnectorV2$MssqlGroupIterator", "java.sql.Connection:branobex.object.ResourceObject:java.util.ArrayList", "connection:object:permissionList", "branobex.connector.ConnectorException:java.sql.SQLException", "java.sql.ResultSet"), 4284);
       ajc$tjp_13 = factory.makeSJP("method-execution", factory.makeMethodSig("1", "useDatabaseForPerm", "branobex.connector.mssql.serviceimpl.MSSQLServerConnectorV2$MssqlGroupIterator", "java.lang.String:java.sql.Connection:boolean", "dbName:connection:checkIfNewDB", "branobex.connector.ConnectorException", "void"), 4328);
       ajc$tjp_14 = factory.makeSJP("method-execution", factory.makeMethodSig("2", "getDbFixedRolePermissions", "branobex.connector.mssql.serviceimpl.MSSQLServerConnectorV2$MssqlGroupIterator", "java.sql.Connection:branobex.object.ResourceObject:java.util.ArrayList:boolean", "connection:object:permissionList:checkIfNewDB", "branobex.connector.ConnectorException", "void"), 4375);
       ajc$tjp_15 = factory.makeSJP("method-execution", factory.makeMethodSig("2", "getServerRolePermissions", "branobex.connector.mssql.serviceimpl.MSSQLServerConnectorV2$MssqlGroupIterator", "java.sql.Connection:branobex.object.ResourceObject:java.util.ArrayList", "connection:object:permissionList", "java.sql.SQLException:branobex.connector.ConnectorException", "java.sql.ResultSet"), 4426);
       ajc$tjp_16 = factory.makeSJP("method-execution", factory.makeMethodSig("2", "createQueryDBPerm", "branobex.connector.mssql.serviceimpl.MSSQLServerConnectorV2$MssqlGroupIterator", "branobex.object.ResourceObject:java.lang.String", "object:dbname", "", "java.lang.String"), 4447);
       ajc$tjp_17 = factory.makeSJP("method-execution", factory.makeMethodSig("2", "setPermissions", "branobex.connector.mssql.serviceimpl.MSSQLServerConnectorV2$MssqlGroupIterator", "java.sql.ResultSet:java.util.ArrayList", "rsUserPerm:permissionList", "java.sql.SQLException", "void"), 4483);
       ajc$tjp_18 = factory.makeSJP("method-execution", factory.makeMethodSig("2", "getServerFixedRolePermissions", "branobex.connector.mssql.serviceimpl.MSSQLServerConnectorV2$MssqlGroupIterator", "java.sql.Connection:branobex.object.ResourceObject:java.util.ArrayList", "connection:object:permissionList", "branobex.connector.ConnectorException", "void"), 4535);
       ajc$tjp_19 = factory.makeSJP("method-execution", factory.makeMethodSig("1", "closeOpenCursors", "branobex.connector.mssql.serviceimpl.MSSQLServerConnectorV2$MssqlGroupIterator", "", "", "", "void"), 4561);
       ajc$tjp_2 = factory.makeSJP("method-execution", factory.makeMethodSig("1", "next", "branobex.connector.mssql.serviceimpl.MSSQLServerConnectorV2$MssqlGroupIterator", "", "", "", "branobex.object.ResourceObject"), 4013);
       ajc$tjp_20 = factory.makeSJP("method-execution", factory.makeMethodSig("1", "close", "branobex.connector.mssql.serviceimpl.MSSQLServerConnectorV2$MssqlGroupIterator", "", "", "", "void"), 4578);
       ajc$tjp_21 = factory.makeSJP("staticinitialization", factory.makeInitializerSig("8", "branobex.connector.mssql.serviceimpl.MSSQLServerConnectorV2$MssqlGroupIterator"), 0);
       ajc$tjp_3 = factory.makeSJP("method-execution", factory.makeMethodSig("2", "processGroup", "branobex.connector.mssql.serviceimpl.MSSQLServerConnectorV2$MssqlGroupIterator", "", "", "", "boolean"), 4028);
       ajc$tjp_4 = factory.makeSJP("method-execution", factory.makeMethodSig("2", "processGroupWithOptimizedQueries", "branobex.connector.mssql.serviceimpl.MSSQLServerConnectorV2$MssqlGroupIterator", "", "", "", "boolean"), 4064);
       ajc$tjp_5 = factory.makeSJP("method-execution", factory.makeMethodSig("2", "createUnionQuery", "branobex.connector.mssql.serviceimpl.MSSQLServerConnectorV2$MssqlGroupIterator", "java.util.List", "localDBNameList", "", "java.lang.StringBuilder"), 4114);
       ajc$tjp_6 = factory.makeSJP("method-execution", factory.makeMethodSig("2", "getAllDatabaseRoleQueryForUnion", "branobex.connector.mssql.serviceimpl.MSSQLServerConnectorV2$MssqlGroupIterator", "java.lang.String", "dbName", "", "java.lang.String"), 4133);
       ajc$tjp_7 = factory.makeSJP("method-execution", factory.makeMethodSig("1", "getDatabaseRoleQuery", "branobex.connector.mssql.serviceimpl.MSSQLServerConnectorV2$MssqlGroupIterator", "java.lang.String", "dbname", "", "java.lang.String"), 4150);
       ajc$tjp_8 = factory.makeSJP("method-execution", factory.makeMethodSig("2", "getDatabaseRoles", "branobex.connector.mssql.serviceimpl.MSSQLServerConnectorV2$MssqlGroupIterator", "java.lang.String", "dbName", "branobex.connector.ConnectorException", "void"), 4169);
       ajc$tjp_9 = factory.makeSJP("method-execution", factory.makeMethodSig("2", "buildGroupObjectWithOptimizedQueries", "branobex.connector.mssql.serviceimpl.MSSQLServerConnectorV2$MssqlGroupIterator", "branobex.object.Schema:java.sql.ResultSet:java.sql.Connection", "schema:results:conn", "branobex.connector.ConnectorException", "branobex.object.ResourceObject"), 4192);
    }

    // Rethrows any throwable without declaring it.
    private <T extends Throwable> RuntimeException rethrow$(Throwable thrown) throws T {
        throw (T) thrown;
    }
    }

}
