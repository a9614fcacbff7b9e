package branobex.connector;

import connector.common.logging.ConnectorLogger;
import java.sql.Connection;
import java.text.Collator;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import branobex.connector.jdbc.JDBCExceptionHandlerService;
import branobex.connector.jdbc.JDBCExceptionOperationTypes;
import branobex.connector.sqlloader.SQLLoaderExceptionHandlerService;
import branobex.connector.sqlloader.SQLLoaderExceptionOperationTypes;
import branobex.object.Application;
import branobex.object.Schema;

public class JDBCConnector extends AbstractConnector
{
        public static String CONNECTOR_TYPE;
        public static String CONNECTOR_SQLLOADER_TYPE;
        
        public static final String CONFIG_SQL_STATEMENT = "SQL";
        public static final String CONFIG_GET_OBJECT_SQL_STATEMENT = "getObjectSQL";
        
        public JDBCConnector(Application application) {
        	super(application);
        	// Declared field initializers, such as jdbcExcBucket = false, run after
        	// super(application) and before this body, so values assigned here replace those
        	// defaults.
        	_currOpType = JDBCExceptionOperationTypes.UNKNOWN;
        	_sqlloadercurrOpType = SQLLoaderExceptionOperationTypes.UNKNOWN;
        	_jdbcexceptionHandlerService = new JDBCExceptionHandlerService();
        	// The bucketing flag is read once per connector instance, so a later change to the
        	// attribute does not reach an instance that already exists.
        	this.jdbcExcBucket = getBooleanAttribute(CONFIG_JDBC_EXCEPTION_BUKETING);
        	_sqlloaderexceptionHandlerService = new SQLLoaderExceptionHandlerService();
			
		}

        public String getConnectorType()
        {
        	
        	// CONNECTOR_TYPE is a non-final public static set in the static block, so this returns
        	// whatever value it holds when called.
        	return CONNECTOR_TYPE;
        }

        public List<Schema> getDefaultSchemas()
        {
            
        	// Returns null rather than an empty list, so callers must check for null before
        	// iterating.
        	return null;
        }
        
        public List<Application.Feature> getSupportedFeatures()
        {
        	// A new list is built on every call, so a caller can change the returned list without
        	// affecting later calls.
        	final List<Application.Feature> supportedFeatures = new ArrayList<Application.Feature>();

            supportedFeatures.add(Application.Feature.DISCOVER_SCHEMA);
            supportedFeatures.add(Application.Feature.PROVISIONING);
            return supportedFeatures;
        }
        

        private static ConnectorLogger log;

        public static final String CONFIG_DBURL = "url";
        public static final String CONFIG_MERGE_COLUMNS = "mergeColumns";
        public static final String CONFIG_MERGE_ROWS = "mergeRows";
        public static final String CONFIG_INDEX_COLUMNS = "indexColumns";
        public static final String CONFIG_TEST_SQL_STATEMENT = "testConnSQL";
        public static final String POOL_PREFIX = "pool.";
        public static final String CONFIG_RESULT_SET_TYPE = "resultSetType";
        public static final String CONFIG_RESULT_SET_CONCURANCY = "resultSetConcurrancy";
        public static final String CONFIG_USE_EXEC_QUERY = "useExecuteQuery";

        public static final String CONFIG_DISABLE_ORDERING_CHECK = "disableOrderingCheck";
        public static final String CONFIG_SORT_DESCENDING = "sortedDescending";
        
        /**
         * The string values are the attribute keys, not the constant names, so spellings such as
         * "Varient" and "Concurrancy" must stay exactly as they are to match those keys.
         */
        private static final String CONFIG_COLLATOR_LOCALE_LANG = "collatorLocalLang";
        private static final String CONFIG_COLLATOR_LOCALE_COUNTRY = "collatorLocalCountry";
        private static final String CONFIG_COLLATOR_LOCALE_VARIANT = "collatorLocalVariant";
        private static final String CONFIG_COLLATOR_LOCALE_VARIENT_OLD = "collatorLocalVarient";
        public static final String CONFIG_IS_DIRECT_PERMISSIOB_ENABLED = "isPermissionEnabled";
        public static final String CONFIG_DIRECT_PERMISSIOB_SQL  =	"getDirectPermObjectSQL";

        private static final String CONFIG_COLLATOR_CLASS_NAME = "collatorClassName";

        public static final String CONFIG_PARTITION_SQL_STATEMENTS = "partitionStatements";
        public static final String CONFIG_PARTITION_NAMES = "partitionNames";
        public static final String CONFIG_EXCEPTION_SIMULATION_COUNT = "exceptionSimulationCount";
        public static final String CONFIG_STATEMENT_FETCH_SIZE = "statementFetchSize"; 
        public static final String CONFIG_RESULT_SET_FETCH_SIZE = "resultSetFetchSize";
        private static final String OP_PARTITION = "partition";	
        private Connection mConn;
        public static final String CONFIG_DELTA_AGGREGATION = "deltaAggregation";
        public static final String CONFIG_DELTA_TABLE = "deltaTable";
        public static final String CONFIG_GET_DELTA_SQL_STATEMENT = "getDeltaSQL";
        private static final String CONFIG_USE_STORED_PROCEDURE_TEST_CONN =  "useStoredProcedureTestConn";
        private static final String CONFIG_USE_STORED_PROCEDURE_SQL_STMT =  "useStoredProcedureSqlStmt";
        private static final String CONFIG_USE_STORED_PROCEDURE_GET_OBJECT =  "useStoredProcedureGetObject";
        private static final String CONFIG_USE_STORED_PROCEDURE_DIRECT_PERM =  "useStoredProcedureDirectPermission";
        private static final String CONFIG_USE_STORED_PROCEDURE_PARTTION =  "useStoredProcedurePartition";
        private static final String CONFIG_USE_STORED_PROCEDURE_DELTA =  "useStoredProcedureDelta";
        public static final String ARG_CON_PROPERTIES = "additionalConnProperties";
        private static final String CONFIG_JDBC_EXCEPTION_BUKETING = "jdbcExceptionBucketing";

        private static final String EX_CLASS_NOT_FOUND = "java.lang.ClassNotFoundException";
        private Collator _collator;

        static {
                // This runs once when the class is loaded, before any constructor, so log and both
                // type names are set before an instance can use them.
                ajc$preClinit();
                log = ConnectorLogger.getLogger(JDBCConnector.class);
                CONNECTOR_TYPE = "JDBC";
                CONNECTOR_SQLLOADER_TYPE = "SQLLoader";
        }

        private JDBCExceptionHandlerService _jdbcexceptionHandlerService;
        private JDBCExceptionOperationTypes _currOpType;
        private SQLLoaderExceptionHandlerService _sqlloaderexceptionHandlerService;
        private SQLLoaderExceptionOperationTypes _sqlloadercurrOpType;
        private boolean isSQLLoaderConn = false;
        
        private static final String account="Account";
        
        /**
         * Holds "UNKNOWN" until an operation assigns a real value, so code that reads it must
         * allow for that default.
         */
        private String currObjType = "UNKNOWN";
        
        private String appName="UNKNOWN";
        
        private boolean isCallFromAddDirectPermissions=false;
        
        /**
         * Used for scaning the sensative attributes form the result set object
         */
        public static final String SENSITIVE_ATTR_IDENTIFIER = "$";

        private Map<String, Object> _lastRoMap;

        private static final int MAX_PARTITION_NAME_LENGTH = 450;

        private boolean _isDeltaAggregation;

        private boolean _isOracleDatabase;

		private boolean _exit;

        private boolean jdbcExcBucket = false;
        
        private static final int OUT_PARAMETER=1;
        
        private String maskedSQL = null;
        
        /**
         * In Java "\\" is a single backslash character and "\'" is a single quote, so each of
         * these constants is one character long.
         */
        private static String SPECIAL_CHAR_BACK_SLASH	= "\\";
        private static String SPECIAL_CHAR_SPACE=" ";
        private static String SPECIAL_CHAR_HYPHEN="-";
        private static String SPECIAL_CHAR_QUOTE="\'";
        
        public static final String CONFIG_SUPPORT_UNSTRUCTURED_DATA = "supportUnstructuredData";
        public static final String CONFIG_CONVERT_LIST_TO_CSV = "convertListToCSV";
        public static final String CONFIG_PARTITION_STATEMENT = "partitionStatement";
}
