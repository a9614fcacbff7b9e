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
import connector.common.Util;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.sql.CallableStatement;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.HashMap;
import java.util.IdentityHashMap;
import branobex.object.ResourceObject;
import branobex.tools.GeneralException;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.util.Date;
import branobex.object.Permission;
import java.util.Iterator;
import branobex.connector.util.JDBCUtil;
import branobex.object.ProvisioningPlan;
import branobex.object.ProvisioningResult;
import branobex.object.Attributes;
import branobex.object.Filter;
import java.util.Set;
import branobex.object.AttributeDefinition;
import branobex.object.Partition;
import branobex.tools.CloseableIterator;
import branobex.tools.Message;
import java.lang.reflect.Constructor;
import java.lang.reflect.InvocationTargetException;
import java.sql.Statement;
import java.util.Properties;
import java.util.regex.Pattern;
import java.util.stream.Collectors;
import java.util.Locale;
import java.util.NoSuchElementException;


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

        private boolean jdbcExcBucket = false;
        
        private static final int OUT_PARAMETER=1;
        
        private String maskedSQL = null;

        /**
         * Statements created by execute, keyed by the result set they produced, so that closing
         * the result set also closes its statement.
         */
        private final Map<ResultSet, Statement> _resultStatements = new IdentityHashMap<ResultSet, Statement>();
        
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

    @Override
    public void testConfiguration()
            throws ConnectionFailedException, ConnectorException {

        LoggerUtil.setApplication(getApplication().getName());
        LoggerUtil.setAppType(getApplication().getType());
        LoggerUtil.setOperation(LoggerUtil.opTestConfiguration);
        if (CONNECTOR_SQLLOADER_TYPE.equals(getApplication().getType())) {
            isSQLLoaderConn = true;
        }

        _currOpType = JDBCExceptionOperationTypes.TESTCONNECTION;
        _sqlloadercurrOpType = SQLLoaderExceptionOperationTypes.TESTCONNECTION;

        Connection connection = null;
        ResultSet result = null;

        /* Procedure Variables */
        CallableStatement stmt = null;
        PreparedStatement statement = null;

        try {
            connection = getConnection(getSchema("account"), null);

            String query = getTestConnSQL(getSchema("account", false));
            boolean useStoredProc = getBooleanAttribute("useStoredProcedureTestConn");

            if (Util.isNullOrEmpty(query)) {
                query = getIterateSQL(getSchema("account", false), null);
                useStoredProc = getBooleanAttribute("useStoredProcedureSqlStmt");
            }

            result = execute(statement, stmt, connection, query, false,
                    useStoredProc);

            log.info(() -> "Test Connection Successful for Application : "
                    + getApplication().getName());

        } catch (ConnectorException ce) {

            log.error(() -> "Exception in test connection ", ce);

            StringWriter sWriter = new StringWriter();
            PrintWriter pWriter = new PrintWriter(sWriter);

            ce.printStackTrace(pWriter);
            String strStackTrace = sWriter.toString();

            if ((strStackTrace.indexOf("sql.text") != -1 && !isSQLLoaderConn)
                    || (strStackTrace.contains("java.lang.ClassNotFoundException") && isSQLLoaderConn)) {
                throw new ConnectorException(
                        "Driver is not valid " + ce.getMessage());
            } else {
                handleExceptionBuketing(ce);
            }

        } catch (GeneralException e) {

            log.error(() -> "Error occurred in test connection ", e);
            handleExceptionBuketing(e);

        } finally {

            closeStatement(statement);
            closeResult(result);
            closeConnection(connection);
            closeStatement(stmt);
        }
    }

    private void handleExceptionBuketing(Exception e) throws ConnectorException {
        if (jdbcExcBucket) {
            _jdbcexceptionHandlerService.handleJDBCException(e, null,
                    _currOpType);
        } else if (isSQLLoaderConn) {
            _sqlloaderexceptionHandlerService
                    .handleSQLLoaderException(e, null, _sqlloadercurrOpType);
        } else
            throw new ConnectorException(e);
    }

    /**
     * Get the SQL to test a connection.
     */
    private String getTestConnSQL(Schema schema) throws ConnectorException {
		return (String) getSchemaConfig(schema, "testConnSQL");
	}

    /**
     * Gets the SQL used to fetch a single object by identity from the database.
     * @param schema The schema.
     * @param identity The identity to fetch.
     * @return A string containing the SQL.
     * @throws ConnectorException
     */
    protected String getDeltaFetchSQL(Schema schema, String identity) throws ConnectorException {
	String deltaFetchSql = (String) getSchemaConfig(schema, "getDeltaSQL");

	if ( !Util.isNothing(deltaFetchSql) ) {
	    Map vars = getAttributes();
	    if ( vars == null ) {
		vars = new HashMap<>();
	    }

	    // Double single quotes so the identity stays inside the SQL literal.
	    vars.put("identity", identity == null ? null : identity.replace("'", "''"));
	    deltaFetchSql = Util.expandVariables(deltaFetchSql, vars);
	    
	} else {
	    deltaFetchSql = getIterateSQL(schema, null);

	    if ( !Util.isNothing(deltaFetchSql) ) {
		// Blank out semicolons, such as a trailing one.
		deltaFetchSql = deltaFetchSql.replace(';', ' ');
		// Double single quotes so the identity stays inside the SQL literal.
		String quotedIdentity = identity == null ? null : identity.replace("'", "''");
		if ( deltaFetchSql.contains("where") || deltaFetchSql.contains("WHERE") ) {
		    deltaFetchSql += " and " + schema.getIdentityAttribute() + " = '" + quotedIdentity + "'";
		} else {
		    deltaFetchSql += " where " + schema.getIdentityAttribute() + " = '" + quotedIdentity + "'";
		}
	    }
	}
	return deltaFetchSql;
    }

    /**
     * Gets the SQL used to fetch a single object by identity from the database.
     *
     * @param schema The schema.
     * @param identity The identity to fetch.
     *
     * @return A string containing the SQL.
     */
    protected String getFetchSQL(Schema schema, String identity) throws ConnectorException {
        String fetchSql = (String) getSchemaConfig(schema, "getObjectSQL");
        if (fetchSql == null) {
            fetchSql = getDefaultFetchSQL(schema, identity);
        } else {
            Map vars = getAttributes();
            if (vars == null) {
                vars = new HashMap<>();
            }

            // Double single quotes so the identity stays inside the SQL literal.
            vars.put("identity", identity == null ? null : identity.replace("'", "''"));

            fetchSql = Util.expandVariables(fetchSql, vars);
        }
        return fetchSql;
    }

    protected String getDefaultFetchSQL(Schema schema, String identity) {
        List attrNames = schema.getAttributeInternalOrNames();
        String csvList = Util.listToCsv(attrNames);
        if (csvList == null) {
            csvList = "*";
        }
        StringBuffer sql = new StringBuffer();
        sql.append("select ");
        sql.append(csvList);
        sql.append(" from ");
        sql.append(schema.getNativeObjectType());
        sql.append(" where ");
        sql.append(schema.getIdentityAttribute());
        sql.append("='");
        // Double single quotes so the identity stays inside the SQL literal.
        sql.append(identity == null ? null : identity.replace("'", "''"));
        sql.append("'");

        return sql.toString();

    }

    @Override
    public ResourceObject getObject(String objectType, String identity,
            Map<String, Object> options) throws SchemaNotDefinedException,
            ObjectNotFoundException, ConnectionFailedException, ConnectorException {
        Connection connection = null;

        Schema schema = getSchema(objectType);

        ResourceObject object = null;
        PreparedStatement statement = null;
        ResultSet result = null;
        String queryIterate = null;
        /* Procedure Variables */
        CallableStatement stmt = null;
        boolean useStoredProc = false;

        try {
            connection = getConnection(schema, options);
            if (_isDeltaAggregation) {
                queryIterate = getDeltaFetchSQL(schema, identity);
                useStoredProc = Util
                        .otob(getSchemaConfig(schema, "useStoredProcedureDelta"));
            } else {
                queryIterate = getFetchSQL(schema, identity);
                useStoredProc = Util.otob(
                        getSchemaConfig(schema, "useStoredProcedureGetObject"));
            }

            // warn when no get object sql is defined
            final String getObjectQuery = (String) getSchemaConfig(schema, "getObjectSQL");
            if (getObjectQuery == null || getObjectQuery.trim().isEmpty()) {
                log.warn(() -> "There is no GetObject Query found for identity [" + identity + "]");
            }

            result = execute(statement, stmt, connection, queryIterate, false,
                    useStoredProc);

            if (result == null) {
                throw new ObjectNotFoundException(
                        "Error while executing sql:" + queryIterate.toString());
            } else {
                object = assembleObject(schema, result, connection,
                        new HashMap<String, Object>(), null);

                if (object == null) {
                    if (!_isDeltaAggregation) {
                        throw new ObjectNotFoundException(
                                "Object not found:" + queryIterate.toString());
                    }
                }
            }
        } catch (GeneralException e) {
            log.error(() -> "Exception in getObject method ", e);
            throw new ConnectorException(e);
        } finally {
            closeStatement(statement);
            closeResult(result);
            closeConnection(connection);
            closeStatement(stmt);
        }
        return object;
    }
    
    /**
     * Assembles the next ResourceObject from the result set. When row merging
     * is configured, consecutive rows that belong to the same object are merged
     * into one map before the ResourceObject is built.
     *
     * Note that all records with a common identity key are expected to be
     * correctly ordered (e.g. ORDER BY clause in SQL) in order for the merge
     * to work correctly.
     */
    protected ResourceObject assembleObject(
    		Schema schema,
    		ResultSet result,
    		Connection conn,
    		Map<String, Object> ruleState,
    		String last) throws ConnectorException {
            	    	
    	ResourceObject resultObject = null;
        Map <String, Object> resultSetObject = null;
        
        boolean v3Merge = mergeRows(schema);
        boolean bStats = getBooleanAttribute("keepStats");

        try {
            if (v3Merge) {
                List<String> mergeCols = this.getMergeColumns(schema);

                if (!_exit) {
                    while (result.next()) {

                        Date startTime = new Date();
                        if (bStats) log.info( () -> { return "Gotback Next Result:" + handleComputeDifferenceException(new Date(), new Date()); } );

                        boolean _bStoreNextResultInMap = true;
                        if (resultSetObject == null) {
                            if (!Util.isEmpty(_lastRoMap)) {
                                resultSetObject = new HashMap<String,Object>();
                                resultSetObject.putAll(_lastRoMap);
                                clearMap (_lastRoMap);
                            }
                            else {
                                resultSetObject = buildMap(result, schema, ruleState, conn);
                                _bStoreNextResultInMap = false;
                            }
                            if (bStats) log.info( () -> { return "Time taken for building Map: " + handleComputeDifferenceException(new Date(), new Date()); } );
                        } 
                        final boolean _bStoreNextResultInMap_ = _bStoreNextResultInMap;
                        log.debug( () -> { return  "Boolean variable  _bStoreNextResultInMap is " + _bStoreNextResultInMap_; } );

                        if (_bStoreNextResultInMap == true) {
                            Map<String, Object> nextRowObject = buildMap(result, schema, ruleState, conn);
                            if (bStats) {
                                final Date startBuildNestedMapTime_ = startTime;
                                log.info( () -> { return "Time taken for nested building Map: " + handleComputeDifferenceException(startBuildNestedMapTime_, new Date()); } );
                                startTime = new Date();
                            }

                            if (!rowInScope(schema, resultSetObject, nextRowObject))
                            {
                                // The row belongs to the next object; keep it for the next call.
                                if (nextRowObject != null) {
                                    _lastRoMap = new HashMap<String, Object>();
                                    _lastRoMap = (Map<String, Object>) Util.otom(nextRowObject);
                                    log.debug(() -> "Last user stored in Map is " + _lastRoMap);
                                }

                                if (bStats) { 
                                    final Date startPreviousResultTime_ = startTime;
                                    log.info( () -> { return "Time taken for previous result " + handleComputeDifferenceException(startPreviousResultTime_, new Date()); } );
                                }
                                break;
                            }
                            resultSetObject = mergeMaps(schema, resultSetObject, nextRowObject, mergeCols);
                            if (bStats) {
                                final Date startMergeTime_ = startTime;
                                log.info( () -> { return "Time taken for merge row with last row which is processed: " + handleComputeDifferenceException(startMergeTime_, new Date()); } );
                            }
                        }

                        if (bStats) log.info( () -> {return "About to fetch next, if there are any..." + handleComputeDifferenceException(new Date(), new Date()); } );
                    }

                    // gets here when the rows are exhausted or the next object has started
                    if (Util.isEmpty(resultSetObject)) {
                        log.debug(() -> {
                            return "Returning last resultSetObject where _lastRoMap is " + _lastRoMap;
                        });
                        if (!Util.isEmpty(_lastRoMap)) {
                            resultSetObject =  (Map<String, Object>) Util.otom(_lastRoMap);
                            _exit = true;
                        }
                    }
                }
            } else if (result.next()) {
                resultSetObject = buildMap(result, schema, ruleState, conn);
            }
        } catch (SQLException e) {
            throw new ConnectorException(e);
        } catch (GeneralException e) {
            throw new ConnectorException(e);
        } catch (Exception e) {
            throw new ConnectorException(e);
        }

        // Once we are here then we are ready to return the object.
        // So convert/build the object.
        if (resultSetObject != null ) {

        	String getDirectPermissionSql = null;
        	boolean bAssignDirectPermissions = false;
        	String identity = null;
        	List<Permission> dpList;

        	resultObject = buildResourceObjectFromMap(schema, resultSetObject);

        	getDirectPermissionSql = (String) getSchemaConfig(schema, "getDirectPermObjectSQL");         
        	bAssignDirectPermissions = Util.otob(getSchemaConfig(schema, "isPermissionEnabled", isAccount(schema)));

        	identity = resultObject.getIdentity();

        	if (schema.includePermissions()) {	
        		if (bAssignDirectPermissions && getDirectPermissionSql != null && getDirectPermissionSql.trim().length() > 0) {
        			try {
        				dpList = this.addDirectPermissions(schema, conn, resultObject, getDirectPermissionSql, identity);
        				resultObject.setAttribute("directPermissions", dpList);
        			} catch (ConnectorException e) {
        				log.warn( () -> { return "Exception while adding direct permissions " + e.getMessage(); }, e);
        			}
        		}
        	}
        	else {
                if (getDirectPermissionSql == null )  {
                    getDirectPermissionSql = getDefaultFetchSQL(schema, identity); // Just generate and ignore.
                }
        	}

            // See if we need to audit the ordering.
            if (v3Merge && !getBooleanAttribute("disableOrderingCheck")) {
                checkOrder(resultObject, last);
            }
        }

        return resultObject;
    }

    private final String handleComputeDifferenceException(Date prevTime, Date currentTime) {
        String fullTime = null;
        try {
            fullTime = Util.computeDifference(prevTime, new Date());
        } catch (Exception e) {
            final Exception e_ = e;
            log.error( () -> { return "Exception during computeDifference"; }, e_);
            fullTime = "Exception during computeDifference";
        }
        return fullTime;
    }  

    public List<Permission> addDirectPermissions(Schema schema, Connection connection, ResourceObject object,
            String sql, String identity) throws ConnectorException {
        List<Permission> perms = null;
        
        Map<String, Object> arg = new HashMap<String, Object>();
        PreparedStatement pstmt = null;
        ResultSet rset = null;
        String tgt = null; 
        String rights = null;
        String annotation = null;
        CallableStatement stmt = null;
        
        try {
            boolean useStoredProc = Util.otob(getSchemaConfig(schema, "useStoredProcedureDirectPermission"));

            Map<String, Object> vars = (Map<String, Object>)getAttributes();
            if (vars == null)  vars = new HashMap<String, Object>();
            // Double single quotes so the identity stays inside the SQL literal.
            vars.put("identity", identity == null ? null : identity.replace("'", "''"));
            sql = Util.expandVariables(sql, vars);
            perms = new ArrayList<Permission>();
            rset = execute(pstmt, stmt, connection, sql, false, useStoredProc);
            // Flag that direct permissions are being fetched.
            isCallFromAddDirectPermissions = true; 
            while (rset.next()) {
                ResultSetMetaData rsmd = rset.getMetaData();
                if (rsmd != null)
                {
                	int colCnt = rsmd.getColumnCount();
                    if (colCnt == 3)
                    {
                        // That means we are fetching the annotation also
                        tgt = rset.getString(1);
                        rights = rset.getString(2);
                        annotation = rset.getString(3);
                    }
                    else if (colCnt == 2) {
                        tgt = rset.getString(1);
                        rights = rset.getString(2);
                    }
                    else {
                        throw new ConnectorException(
                                "Wrong number of columns selected in permission query " + colCnt);    
                    }
                }

                Permission p = new Permission();
                p.setTarget(tgt);
                p.setRights(rights);
                if (annotation != null) {
                    p.setAnnotation(annotation);
                }
                perms.add(p);
            }
            
        } catch (SQLException e) {
            throw new ConnectorException(e);
        } catch (Exception exp) {
            throw new ConnectorException(exp);
        } finally {
            closeResult(rset);
            rset = null;
            closeStatement(pstmt);
            pstmt = null;
            closeStatement(stmt);
        }
        
        return perms;
    }

    /**
     * Provisions each request of the plan using the global rule or the
     * operation specific rules, depending on the configured rule type.
     *
     * @throws ConnectorException
     * @see branobex.connector.AbstractConnector#provision(branobex.object.ProvisioningPlan)
     */
    @Override
	public ProvisioningResult provision(final ProvisioningPlan plan) throws GeneralException,
			ConnectorException {
        ProvisioningResult result = null;
        Schema schema = null;
        final String operationOption = this.getStringAttribute("provisionRule");
        String provisioningRule = this.getStringAttribute("jdbcProvisionRule");
        boolean isGlobal = false, isOperationRule = false;

        log.debug(() -> "RULE TYPE IS " + operationOption);
        // A missing option falls back to the global rule. Any other value besides the two exact,
        // case-sensitive names matches neither branch, so nothing is provisioned.
        if (null != operationOption) {
            isGlobal = ("globalRule".compareTo(operationOption) == 0);
            isOperationRule = ("operationRule".compareTo(operationOption) == 0);
        } else {
            isGlobal = true;
        }

        if (null != plan) {
            final String logPlan = getLoggingPlan(plan).toXml();
            log.debug(() -> "Provisioning plan: " + logPlan);
            List requests = plan.getAllRequests();
            if (Util.size(requests) > 0) {
                // The logging context takes the native identity of the first request only, even
                // when the plan holds several.
                String nativeIdentity = ((ProvisioningPlan.AbstractRequest)requests.get(0)).getNativeIdentity();
                LoggerUtil.setNativeIdentity(nativeIdentity);
                log.debug(() -> " Account size is  " + Util.size(requests));
                try {
                    if (isGlobal) {
                        for (Iterator i = requests.iterator(); i.hasNext();) {
                            ProvisioningPlan.AbstractRequest req = (ProvisioningPlan.AbstractRequest)i.next();
                            schema = this.schemaForRequest(req);

                            // In global mode without a jdbcProvisionRule, every request is skipped
                            // with no error, so the method returns null.
                            if (null != provisioningRule) {
                            	log.debug(() -> " Executing Global Rule :-  " + provisioningRule);
                                result = this.handleJDBCOperations(provisioningRule, schema, plan, req);
                                req.setResult(result);
                            }
                        }
                    } else if (isOperationRule){
                        for (Iterator i = requests.iterator(); i.hasNext();) {
                            ProvisioningPlan.AbstractRequest req = (ProvisioningPlan.AbstractRequest)i.next();
                            schema = this.schemaForRequest(req);
                            result = this.handleObjectRequest(schema, plan, req);
                            req.setResult(result);
                        }
                    } else {
                        log.debug(() -> " Provisioning rule is not specified");
                    }
                } catch (GeneralException e) {
                    log.error(() -> "GeneralException occured in provisioning operation while handling Object Request. ", e);
                    // An exception stops the remaining requests. The error goes onto the last
                    // completed request's result, which is the same object already attached to
                    // that request. A new result is created only when none exists.
                    if (null == result) {
                        result = new ProvisioningResult();
                    }
                    result.addError(e.getMessage());
                } catch (Exception e) {
                    log.error(() -> "Exception occured in provisioning operation while handling Object Request. ", e);
                    if (null == result) {
                        result = new ProvisioningResult();
                    }
                    result.addError(e.getMessage());
                }
            }
            log.debug(() -> "provision complete: ");
            // The plan is logged again because each request now carries its result.
            final String postPlan = getLoggingPlan(plan).toXml();
            log.debug(() -> postPlan);
        }

        // Holds only the result of the last request handled, and is null when the plan is null,
        // has no requests, or no rule ran. Each request also keeps its own result through
        // setResult.
        return result;
    }

    /**
     * Returns the schema that matches the object type of the request.
     *
     * @param req
     * @return schema
     * @throws SchemaNotDefinedException
     */
    private Schema schemaForRequest(ProvisioningPlan.AbstractRequest req)
    throws SchemaNotDefinedException {
    	Schema schema;
        // A group request first looks for a schema named by its own type, then falls back to the
        // generic group schema. Every other request uses the account schema.
        if (req.isGroupRequest()) {
            schema  = this.getSchema(req.getType(), false);
            if (null == schema) {
                schema = this.getSchema("group");
            }
        } else {
            schema  = this.getSchema("account");
        }
        return schema;
    }

    /**
     * Handle each operation in the provisioning plan based on operation specific
     * provisioningRules defined on the application.
     * 
     * @param schema
     * @param plan
     * @param abstrReq
     * @return result
     * @throws Exception
     */
    private ProvisioningResult handleObjectRequest(Schema schema,
            ProvisioningPlan plan, ProvisioningPlan.AbstractRequest abstrReq)
            throws Exception {
        ProvisioningResult result = new ProvisioningResult();
        ProvisioningPlan.ObjectOperation op = abstrReq.getOp();
        String provisionigOperationRule = null;

        LoggerUtil.setOperation(op.toString());
        if (abstrReq.isGroupRequest()) {
            LoggerUtil.setObjectType("group");
        }
        if (abstrReq.isAccountRequest()) {
            LoggerUtil.setObjectType("account");
        }

        // Any operation not listed here returns an empty result without calling a rule.
        switch (op) {

        case Create: //Create
            provisionigOperationRule = this.getStringAttribute("jdbcCreateProvisioningRule");
            result = this.handleObjectRuleWithCheck(provisionigOperationRule,
                                    schema, plan, abstrReq,
                                    "Create");
            break;

        case Modify: //Modify
            provisionigOperationRule = this.getStringAttribute("jdbcModifyProvisioningRule");
            result = this.handleObjectRuleWithCheck(provisionigOperationRule,
                                    schema, plan, abstrReq,
                                    "Modify");
            break;

        case Delete: //Delete
            provisionigOperationRule = this.getStringAttribute("jdbcDeleteProvisioningRule");
            result = this.handleObjectRuleWithCheck(provisionigOperationRule,
                                    schema, plan, abstrReq,
                                    "Delete");
            break;

        case Disable: //Disable
            provisionigOperationRule = this.getStringAttribute("jdbcDisableProvisioningRule");
            result = this.handleObjectRuleWithCheck(provisionigOperationRule,
                                    schema, plan, abstrReq,
                                    "Disable");
            break;

        case Enable: //Enable
            provisionigOperationRule = this.getStringAttribute("jdbcEnableProvisioningRule");
            result = this.handleObjectRuleWithCheck(provisionigOperationRule,
                                    schema, plan, abstrReq,
                                    "Enable");
            break;

        case Unlock: //Unlock
            provisionigOperationRule = this.getStringAttribute("jdbcUnlockProvisioningRule");
            result = this.handleObjectRuleWithCheck(provisionigOperationRule,
                                    schema, plan, abstrReq,
                                    "Unlock");
            break;
        default:
        	log.debug(() -> "Case not handled ");
        }

        return result;
    }
    
    /**
     * Check the existence of operation specific rule before calling it
     *
     * @param provisionigOperationRule
     * @param schema
     * @param plan
     * @param abstrReq
     * @param operation
     * @return result
     * @throws Exception
     */
    private ProvisioningResult handleObjectRuleWithCheck(
                                    final String provisionigOperationRule,
                                    Schema schema, ProvisioningPlan plan,
                                    ProvisioningPlan.AbstractRequest abstrReq,
                                    final String operation) throws Exception {
        ProvisioningResult result = new ProvisioningResult();

        // A missing operation rule only logs a warning and returns an empty result with no error,
        // so the request does not show as failed.
        if (null != provisionigOperationRule) { //Not null check
        	
        	log.debug(() -> "ProvisioningRule Rule is " + provisionigOperationRule);
        	
            result = this.handleJDBCOperations(provisionigOperationRule,
                    schema, plan, abstrReq);

        } else {
           	log.warn(() -> "ProvisioningRule must be specified for " + operation + " operation");
        }
        return result;
    }

    private ProvisioningResult handleJDBCOperations(String ruleName,
            Schema schema, ProvisioningPlan plan,
            ProvisioningPlan.AbstractRequest request) throws Exception {
        java.sql.Connection con = null;
        ProvisioningResult provisioningResult = new ProvisioningResult();
        ResourceObject object = null;
        
        try {
            // Each request opens its own connection, and the finally block closes it even when the
            // rule or the read-back fails.
            con            = this.getConnection(schema, null);
            Map ruleHash    = new HashMap();
          
            ruleHash.put("application", getApplication());
            ruleHash.put("connection", con);
            ruleHash.put("schema", schema);
            ruleHash.put("plan", plan);

            // The rule receives no request entry when the request is null.
            if (null != request) {
                ruleHash.put("request", request);
            }
            Object ruleResult = this.runRule(ruleName, ruleHash);
            
            // Read the object back unless the request deleted it.
            if (null != request && !request.getOp().equals(ProvisioningPlan.ObjectOperation.Delete)) {
                String objectType = "account";
                if (request.isGroupRequest()) {
                    objectType = "group";
                }
                
				object = getObject(objectType, request.getNativeIdentity(), null);
				
			}
            
            // Only a ProvisioningResult from the rule gets the read-back object attached. Any
            // other return value is reported as committed with no object.
            if (ruleResult instanceof ProvisioningResult) {
            	provisioningResult = (ProvisioningResult) ruleResult;
            	provisioningResult.setObject(object);
            } else {
            	provisioningResult.setStatus("committed");
            	log.warn(() -> "ProvisioningRule must return a ProvisioningResult.");
            }
            
        } catch (Exception ex) {
            String message = ex.getMessage();
            provisioningResult.addError(message);
            shouldRetry(ex, null, provisioningResult);
           
        } finally {
        	JDBCUtil.closeConnection(con);
        }
        
        return provisioningResult;
    }
    
	private static ConnectorLogger log;
    
	@Override
	public ResourceObject buildResourceObjectFromMap(Schema schema,
			Map<String, Object> mergedObject) {
		Attributes config = getAttributes();
		if (config == null) {
			config = new Attributes();
		}
		// The merge-column list is cached in the config under this key and is built only while the
		// key reads null.
		Object val = config.get("dontTranformCsvsToListAttrs");
		if (val == null) {
			if (mergeRows(schema)) {
				List<String> attrs = null;
				try {
					List<String> mergeCols = this.getMergeColumns(schema);
					if (Util.size(mergeCols) > 0) {
						attrs = new ArrayList<>();
						for (String col : mergeCols) {
							if (Util.getString(col) != null) {
								attrs.add(col);
							}
						}
					}
				} catch (ConnectorException e) {
					// The override cannot declare ConnectorException, so a missing mergeColumns
					// setting surfaces as an unchecked exception.
					throw new RuntimeException(e);
				}
				
				// With no merge columns named, attrs stays null, so the key still reads null and
				// the lookup runs again on the next call.
				config.put("dontTranformCsvsToListAttrs", attrs);
			}
		}

		return super.buildResourceObjectFromMap(schema, mergedObject);
	}
	
    /**
     * Method to determine if source rows should be merged into single resource
     * objects.
     * @param schema {@link Schema}
     * @return boolean if should merge.
     */
	protected boolean mergeRows(final Schema schema) {
		boolean mergeRows = false;
		final Object val = this.getSchemaConfig(schema, "mergeRows");
		if (val != null) {
			mergeRows = Util.otob(val);
		}
		return mergeRows;
	}
	
    /**
     * Method to get list of index columns in application schema.
     * @param schema {@link Schema}
     * @return List of Strings of index column names.
     * @throws ConnectorException
     */
	protected List<String> getIndexColumns(final Schema schema) throws ConnectorException {
		List<String> indexColumns = this.getSchemaConfigList(schema, "indexColumns");
		if (indexColumns == null) {
			throw new ConnectorException("Option to merge specified, but indexColumns were null.");
		}
		return indexColumns;
	}
	
	
    /**
     * Method to get list of merged columns in application schema.
     * @param schema {@link Schema}
     * @return List of Strings of merged column names.
     * @throws ConnectorException
     */
	protected List<String> getMergeColumns(Schema schema) throws ConnectorException {
		List<String> mergedColumns = this.getSchemaConfigList(schema, "mergeColumns");
		if (mergedColumns == null) {
			throw new ConnectorException("Option to merge specififed, but mergeColumns were null.");
		}
		return mergedColumns;
	}

    /**
     * Method to determine if a row should be retrieved from data source and
     * merged with existing resource object.
     * @param schema {@link Schema}
     * @param existing Map of data representing existing resource object.
     * @param map Map of data retrieved from data source.
     * @return boolean if row is in scope and should be merged.
     * @throws ConnectorException
     */
	private boolean rowInScope(final Schema schema, final Map<String, Object> existing, final Map<String, Object> map) throws ConnectorException {
		boolean inScope = false;
		
		// A row matches only when every index column matches as a string. With an empty index
		// list, totalCriteria stays 0 and the row is never in scope. For example, with index
		// columns [id, app], existing {id:"7", app:"AD"} and row {id:"7", app:"LDAP"}, one of two
		// criteria matches, so the result is false.
		int totalCriteria = 0;
		int matchingCriteria = 0;
		List<String> indexColumns = this.getIndexColumns(schema);
		if (indexColumns != null) {
			totalCriteria = indexColumns.size();
			indexloop: for (final String index : indexColumns) {
				Object obj = map.get(index);
				// A null index value on either side is an error rather than a mismatch.
				if (obj == null) {
					throw new ConnectorException("Index value for ["+index+"] on new object was null.");
				}
				Object objExstingVal = existing.get(index);
				if (objExstingVal == null) {
					throw new ConnectorException("Index value for ["+index+"] on the existing was null.");
				}
				
				final String existingValue = Util.otos(objExstingVal);
				final String newValue = Util.otos(obj);
				// The comparison is exact and case-sensitive.
				if (newValue.compareTo(existingValue) == 0) {
					matchingCriteria++;
				} else {
					log.debug(()->"Index value for ["+index+"] didn't match."+existingValue+" "+newValue);
					// Stopping at the first mismatch leaves matchingCriteria below totalCriteria.
					break indexloop;
				}
				
			}
			
		}
		
		if (totalCriteria > 0) {
			if (totalCriteria == matchingCriteria) {
				inScope = true;
			}
		}
		return inScope;
	}
	
    /**
     * Method to get the SQL string to be used to build a query to get a collection
     * of delta records.
     * @param schema {@link Schema}
     * @param filter {@link Filter}
     * @return String containing delta SQL query string.
     * @throws ConnectorException
     */
    protected String getDeltaSQL(Schema schema, Filter filter)
            throws ConnectorException {
        String getDeltaSQLString = (String) this.getSchemaConfig(schema, "deltaTable");
        if (!Util.isNothing(getDeltaSQLString)) {
            // With a null schema, the raw deltaTable value is returned as-is rather than a select
            // statement.
            if (schema != null) {
                StringBuffer buff = new StringBuffer();
                
                buff.append("select ");
                buff.append("distinct *");
                buff.append(" from ").append(getDeltaSQLString);
                if (filter != null) {
                    buff.append(" where ").append(this.createFilterString(filter));
                }
                getDeltaSQLString = buff.toString();
            }
        }
        return getDeltaSQLString;
    }
	
    /**
     * Method get the SQL string to be used to build a delete query to
     * delete a delta records from data source after it has been processed.
     * @param schema {@link Schema}
     * @param resultSet {@link ResultSet}
     * @param identity current row identity value
     * @param deltaAction current row delta action value
     * @return String containing SQL delete query.
     * @throws SQLException
     * @throws ConnectorException
     */
	protected String getDeleteSQL(Schema schema, ResultSet resultSet, String identity, String deltaAction) throws ConnectorException, SQLException {
		String deltaTable = (String) this.getSchemaConfig(schema, "deltaTable");
		if (deltaTable != null) {
			if (schema != null) {
				if (resultSet != null) {
					if (identity != null) {
						if (deltaAction != null) {
							StringBuffer buff = new StringBuffer();
							buff.append("delete from ");
							buff.append(deltaTable);
							buff.append(" where ");
							// The delta result set must carry the identity in column 1 and the
							// delta action in column 2. The column names are read from its
							// metadata.
							buff.append(resultSet.getMetaData().getColumnName(1));
							buff.append(" = '");
							// Quotes inside the literal values are doubled.
							buff.append(identity.replace("'", "''"));
							buff.append("' AND ");
							buff.append(resultSet.getMetaData().getColumnName(2));
							buff.append(" = '");
							buff.append(deltaAction.replace("'", "''"));
							buff.append("'");
							// If schema, resultSet, identity or deltaAction is null, the bare
							// deltaTable value is returned unchanged.
							deltaTable = buff.toString();
						}
					}
				}
			}
		}
		return deltaTable;
	}
	
    /**
     * Method to get the SQL string to be used to build a query to get a collection
     * of all resource objects for an iteration operation.
     * @param schema {@link Schema}
     * @param filter {@link Filter}
     * @return String containing iterate SQL query string.
     * @throws ConnectorException
     */
    protected String getIterateSQL(Schema schema, Filter filter) throws ConnectorException {
        String getSQLString = (String) getSchemaConfig(schema, "SQL");
        if (getSQLString == null && schema != null) {
            List<String> atts = schema.getAttributeInternalOrNames();
            String cols = Util.listToCsv(atts);
            // If the schema lists no attribute names, every column is selected.
            if (cols == null) {
                cols = "*";
            }
            StringBuffer getSqlString = new StringBuffer();
            getSqlString.append("select ");
            getSqlString.append(cols);
            getSqlString.append(" from ").append(schema.getNativeObjectType());
            if (filter != null) {
                getSqlString.append(" where ").append(this.createFilterString(filter));
            }
            getSQLString = getSqlString.toString();
        } else {
            if (filter != null) {
                // A configured SQL statement may alias columns, so filter properties are mapped to
                // its select columns before the where condition is added.
                ParsedSQLStatement pstmt = new ParsedSQLStatement(getSQLString);
                Filter f = convertFilterPropertiesToColumns(filter, pstmt);
                String filterString = createFilterString(f); 

                getSQLString = pstmt.addWhereCondition(filterString);
            }
        }
        
        return getSQLString;
    }

    /**
     * Method to recurse filter to convert all property references into column
     * references.
     * @param filter {@link Filter}
     * @param pstmt {@link ParsedSQLStatement}
     * @return {@link Filter} with converted values.
     */
    static Filter convertFilterPropertiesToColumns(Filter filter, ParsedSQLStatement pstmt) {
        return convertFilterPropertiesToColumns(filter, pstmt, true);
    }
    
    /**
     * Method to recurse filter to convert all property references into column references.
     * @param filter {@link Filter}
     * @param pstmt {@link ParsedSQLStatement}
     * @param copyFilter boolean to clone filter.
     * @return {@link Filter} with converted values.
     */
    private static Filter convertFilterPropertiesToColumns(Filter filter, ParsedSQLStatement pstmt, boolean copyFilter) {
        // Create a clone of the filter because we don't really want to modify
        // the existing filter.
        if (copyFilter) {
            // Only the outermost call clones. Recursive calls pass false, so the children of that
            // copy are rewritten in place.
            filter = Filter.clone(filter);
        }
        if (filter != null) {
            if (filter instanceof Filter.CompositeFilter) {
                Filter.CompositeFilter compositeFilter = (Filter.CompositeFilter) filter;
                List<Filter> childFilters = compositeFilter.getChildren();
                for (Filter childFilter : Util.iterate(childFilters)) {
                    convertFilterPropertiesToColumns(childFilter, pstmt, false);
                }
            } else if (filter instanceof Filter.LeafFilter) {
                Filter.LeafFilter leaf = (Filter.LeafFilter) filter;
                String prop = leaf.getProperty();
                String col = pstmt.getSelectColumn(prop);
                leaf.setProperty(col);
            }
        }
        return filter;
    }

    /**
     * Method to get prepare statement for passed in query string.
     * @param connection {@link Connection}
     * @param sql String containing database query.
     * @return {@link PreparedStatement} with query string.
     * @throws SQLException
     */
	protected PreparedStatement getStatement(Connection connection, final String sql) throws SQLException {
		
        PreparedStatement pstmt = null;
        
        // The default is scroll-insensitive and read-only. An unrecognized resultSetType value
        // keeps the default even though the switch is logged.
        int rType = ResultSet.TYPE_SCROLL_INSENSITIVE;
        final String resultsetTypeStr = getStringAttribute("resultSetType");
        if (resultsetTypeStr != null) {
        	log.info(()->"Switching resultsettype to "+resultsetTypeStr);
            if ("TYPE_FORWARD_ONLY".equals(resultsetTypeStr)) {
                rType = ResultSet.TYPE_FORWARD_ONLY;
            } else if ("TYPE_SCROLL_SENSITIVE".equals(resultsetTypeStr)) {
            	rType = ResultSet.TYPE_SCROLL_SENSITIVE;
            }
        }
        
        int rConcuerrant = ResultSet.CONCUR_READ_ONLY;
        String concurancyStr = getStringAttribute("resultSetConcurrancy");
        if (concurancyStr != null) {
            if ("CONCUR_UPDATABLE".equals(concurancyStr)) {
                rConcuerrant = ResultSet.CONCUR_UPDATABLE;
            }
        }
        
        // Select statements are logged at debug level unless the call comes from
        // addDirectPermissions. Other statements are never logged as given; only a preset masked
        // form is logged.
        if (sql.toLowerCase().trim().startsWith("select")) {
            // Only print sql if this is NOT called from addDirectPermissions
            if (!isCallFromAddDirectPermissions) {
                //Select is very commonly called so only log this at debug level.
                log.debug(()->"SQL statement["+sql+"].");
            }
        } else {
            // Need to handle the case where we do not want values logged for
            // sensitive information (eg: passwords);
            if (Util.isNotNullOrEmpty(maskedSQL)) {
            	// The masked string is logged once and then cleared, so it cannot be attached to a
            	// later statement.
            	log.debug(()->"SQL statement["+maskedSQL+"].");
            	// Set the masked SQL string to null so that the next SQL
            	// statement that isn't passed in will not be logged.
            	maskedSQL = null;
            }
        }
        
        // With usePrepareCall set, the statement is a CallableStatement built with the same cursor
        // settings.
        if (getBooleanAttribute("usePrepareCall")) {
            pstmt = connection.prepareCall(sql, rType, rConcuerrant);
        } else {
            pstmt = connection.prepareStatement(sql, rType, rConcuerrant);
        }
        return pstmt;
    }
	
    /**
     * Moves past leading update counts to the first result set. Returns null when no results
     * remain.
     */
    private ResultSet skipUpdateCounts(PreparedStatement stmt)
            throws SQLException {
        int updateCount = 0;
        // Skip update counts until the next result is a result set or no results remain.
        while ((updateCount = stmt.getUpdateCount()) != -1 && !stmt.getMoreResults()) {
            // Copied into a final local so the logging lambda can capture it.
            final int count = updateCount;
            log.debug(()->"Iterating over update count result["+count+"]");
        }
        return stmt.getResultSet();
    }

    /**
     * Property whether to exit or not
     */
    private boolean _exit = false;

    /*
     * Iterator method to retrieve the ResourceObject,
     *
     * @see branobex.object.Connector#iterateObjects(java.lang.String, branobex.object.Filter, java.util.Map)
     */

    @Override
    public CloseableIterator<ResourceObject> iterateObjects(String objectType, Filter filter, Map<String, Object> options)
            throws ConnectorException {

        Schema schema = getSchema(objectType);
        _currOpType = JDBCExceptionOperationTypes.ITERATE;
        // Any casing of "account" is normalized to "Account". Other object types are kept as
        // given.
        if (objectType.equalsIgnoreCase("Account")){
          currObjType = "Account";
        } else {
          currObjType = objectType;
        }

        if (schema.includePermissions()) {
            log.info(()->"Include Permissions functionality is enable");
        } else {
            log.info(()->"Include Permissions functionality is disable");
        }       
        _sqlloadercurrOpType = SQLLoaderExceptionOperationTypes.ITERATE;
        // CONNECTOR_SQLLOADER_TYPE must be set before iteration, since equals is called on it.
        if (CONNECTOR_SQLLOADER_TYPE.equals(getApplication().getType())) {
            isSQLLoaderConn = true;
        }        
        // A null application name leaves appName at its earlier value.
        if (getApplication().getName() != null) {
          appName = getApplication().getName();
        }
        boolean error = false;
        // Cleared at the start of each iteration.
        _exit = false;
        JDBCObjectIterator iterator = null;

        PreparedStatement statement = null;
        CallableStatement stmt = null;
        ResultSet result = null;

        // Get partition, if one was specified
        Partition partition = null;
        if (null != options) {
            partition = (Partition)options.get("partition");
        }

        try {

            mConn = getConnection(schema, options);
            String queryIterate = null;
            boolean useStoredProc = Util.otob(getSchemaConfig(schema,"useStoredProcedureSqlStmt"));
            queryIterate = getIterateSQL(schema, filter);


            if (partition != null) {

                // A partition supplies its own statement and its own stored-procedure flag. Both
                // replace the schema-level iterate SQL and useStoredProcedureSqlStmt setting.
                String partitionSQL = (String) partition.getAttribute("partitionStatement");

                useStoredProc = getBooleanAttribute("useStoredProcedurePartition");

                // A partition without a statement fails rather than falling back to the full
                // iterate query.
                if (Util.isNothing(partitionSQL)) {
                    throw new ConnectorException("A partition configured during " +
                            "iteration, but the partition did not contain a statement to" +
                            " execute.");
                }

                queryIterate = partitionSQL;

            }
            // If aggregationMode is configured, delta SQL is used only when it is true. If it is
            // absent, the options alone decide, so a configured false disables delta even when the
            // caller asks for it.
            if (getSchemaConfig(schema,"aggregationMode")!=null){
               StringBuffer queryIterateBuffer = new StringBuffer(queryIterate);
               boolean enabled =  Util.otob(getSchemaConfig(schema,"aggregationMode"));
               if (enabled) {
                 setQueryForDelta(options, schema, queryIterateBuffer);
                 queryIterate = queryIterateBuffer.toString();
               }
            } else {
                StringBuffer queryIterateBuffer = new StringBuffer(queryIterate);
                setQueryForDelta(options, schema, queryIterateBuffer);
                queryIterate = queryIterateBuffer.toString();
            }

            result = this.execute(
                    statement,
                    stmt,
                    mConn,
                    queryIterate,
                    true,
                    useStoredProc);

            // The value must parse as an int. A non-numeric value throws NumberFormatException and
            // takes the failure path below.
            if (this.getAttributes().containsKey("resultSetFetchSize")){
                String prefetch = (String) this.getAttribute("resultSetFetchSize");
                if (prefetch != null && prefetch.length()!=0) {
                    log.debug(()->"Using a ResultSet row fetch size of: " +
                            prefetch);
                    result.setFetchSize(Integer.parseInt(prefetch));
                }
            }

            // Delta rows must have at least two columns. For example, a delta table returning only
            // one column is rejected before any iterator is built.
            if(_isDeltaAggregation){
              List<String> result_values = getColumnNames(result);

              String deltaTab = (String)getSchemaConfig(schema, "deltaTable");
              if (result_values.size() < 2){
                 throw new ConnectorException("Delta aggregation table '" + deltaTab + "' should have atleast minimum two columns");
              }
            }

            iterator =
                    this.getObjectIterator(
                            schema, mConn, statement, result);

            iterator.setExceptionSimulationCount(this.getIntAttribute("exceptionSimulationCount"));

        }
        catch(Exception e) {
            // Every exception in the try block lands here, including the ConnectorExceptions
            // thrown for a missing partition statement or a short delta table.
            log.error(()->"Exception in the iterate object method: " , e);
            error = true;
            handleExceptionBuketing(e);
        }
        finally {
            // Only on failure are the connection, statements and result set closed here. On
            // success they belong to the returned iterator and must stay open.
            if( error ) {
                // On failure, release the database resources opened so far.
                closeResult(result);
                closeStatement(statement);
                closeStatement(stmt);
                closeConnection(mConn);
                mConn = null;
                result = null;
                statement = null;
            }
        }

        return iterator;
    }

    /**
     * Swaps the iterate query for the delta query only when options is non-null and its
     * "deltaAggregation" entry is true. Otherwise the buffer is left untouched.
     */
    private void setQueryForDelta(Map<String, Object> options, Schema schema, StringBuffer queryIterateBuffer) throws ConnectorException {

        if(options != null) {
          boolean deltaEnabled = Util.otob(options.get("deltaAggregation"));

          if (deltaEnabled) {
            log.info(()-> "Reading the Delta Aggregation Query ..");
            // Read later in iterateObjects to check the column count of the delta result.
            _isDeltaAggregation = true;

            String queryIterate = this.getDeltaSQL(schema, null);
            // A delta request with no delta SQL is a configuration error rather than a silent
            // fallback to full aggregation.
            if(Util.isNullOrEmpty(queryIterate)){
              InvalidConfigurationException connEx = new InvalidConfigurationException();
              connEx.setLocalizedMessage(new Message("con_jdbc_invalidconfig_exception_missing_delta_table_error"));
              connEx.setPossibleSuggestion("con_jdbc_invalidconfig_exception_missing_delta_table_suggestion");
              throw connEx;
            }

            // Delta SQL replaces the whole buffer, so it wins over both the iterate SQL and any
            // partition statement chosen above.
            queryIterateBuffer.replace(0,queryIterateBuffer.length(),queryIterate);
          }
        }
    }
    /**
     * Hook for subclasses to supply their own iterator. Note the constructor takes statement,
     * result, conn in a different order from this method's parameters.
     */
    protected JDBCObjectIterator getObjectIterator(
            Schema schema, Connection conn, PreparedStatement statement, ResultSet result)
    {
        return new JDBCObjectIterator(
                schema, statement, result, conn);
    }

    /**
     * Returns the list of attributes that must appear on the connector
     * configuration.
     *
     * @return List of configuration attributes.
     */
    @Override
    public List<AttributeDefinition> getDefaultAttributes() {
        // Each attribute is added twice in a row: once as is and once copied into the "group"
        // object type namespace. List size is therefore twice the number of attributes defined.
        List<AttributeDefinition> config =
        new ArrayList<AttributeDefinition>();

        // The defaults "root" and the MySQL URL and driver below are sample values shown on the
        // configuration form.
        AttributeDefinition user = new AttributeDefinition("user", "string", "Connection User",
                true, "root");
        config.add(user);
        config.add(duplicateInObjectTypeNamespace(user, "group"));

        // Password has no default and is not marked required.
        AttributeDefinition password = new AttributeDefinition("password", "secret", "Password");
        config.add(password);
        config.add(duplicateInObjectTypeNamespace(password, "group"));

        AttributeDefinition url = new AttributeDefinition("url", "string", "url to the database.",
                true, "jdbc:mysql://host/dbname");
        config.add(url);
        config.add(duplicateInObjectTypeNamespace(url, "group"));

        AttributeDefinition driverClass =
                new AttributeDefinition("driverClass", "string", "JDBC DriverClass",
                        true, "com.mysql.cj.jdbc.Driver");
        config.add(driverClass);
        config.add(duplicateInObjectTypeNamespace(driverClass, "group"));

        AttributeDefinition sql = new AttributeDefinition("SQL", "string", "Iterate SQL statement");
        config.add(sql);
        config.add(duplicateInObjectTypeNamespace(sql, "group"));

        AttributeDefinition useStoredProctestcon = new AttributeDefinition("useStoredProcedureTestConn", "boolean", "Use Stored Procedure for Test Connection");
        config.add(useStoredProctestcon);
        config.add(duplicateInObjectTypeNamespace(useStoredProctestcon, "group"));

        AttributeDefinition useStoredProcSqlStmt = new AttributeDefinition("useStoredProcedureSqlStmt", "boolean", "Use Stored Procedure for SQl Statement");
        config.add(useStoredProcSqlStmt);
        config.add(duplicateInObjectTypeNamespace(useStoredProcSqlStmt, "group"));

        AttributeDefinition useStoredProcGetObject = new AttributeDefinition("useStoredProcedureGetObject", "boolean", "Use Stored Procedure for Get Object");
        config.add(useStoredProcGetObject);
        config.add(duplicateInObjectTypeNamespace(useStoredProcGetObject, "group"));


        AttributeDefinition useStoredProcDirectPerm = new AttributeDefinition("useStoredProcedureDirectPermission", "boolean", "Use Stored Procedure for Direct Permission");
        config.add(useStoredProcDirectPerm);
        config.add(duplicateInObjectTypeNamespace(useStoredProcDirectPerm, "group"));


        AttributeDefinition useStoredProcPartition = new AttributeDefinition("useStoredProcedurePartition", "boolean", "Use Stored Procedure for Partition Statements");       
        config.add(useStoredProcPartition);
        config.add(duplicateInObjectTypeNamespace(useStoredProcPartition, "group"));


        AttributeDefinition useStoredProcDelta = new AttributeDefinition("useStoredProcedureDelta", "boolean", "Use Stored Procedure for Delta Statement");
        config.add(useStoredProcDelta);
        config.add(duplicateInObjectTypeNamespace(useStoredProcDelta, "group"));


        AttributeDefinition useExecQuery = new AttributeDefinition("useExecuteQuery", "boolean",
                "Use Statement.executeQuery() vs the default Statement.execute()");
        config.add(useExecQuery);
        config.add(duplicateInObjectTypeNamespace(useExecQuery, "group"));

        AttributeDefinition getObjSQL = new AttributeDefinition("getObjectSQL", "string", "getObject SQL statement");
        config.add(getObjSQL);
        config.add(duplicateInObjectTypeNamespace(getObjSQL, "group"));

        AttributeDefinition getDirectPermObjectSQL = new AttributeDefinition("getDirectPermObjectSQL", "string", "get Direct Permission SQL statement");
        config.add(getDirectPermObjectSQL);
        config.add(duplicateInObjectTypeNamespace(getDirectPermObjectSQL, "group"));

        AttributeDefinition isDirectPermEnabled = new AttributeDefinition("isPermissionEnabled", "boolean", "is Direct permission enabled or not");
        config.add(isDirectPermEnabled);
        config.add(duplicateInObjectTypeNamespace(isDirectPermEnabled, "group"));


        AttributeDefinition mergeRows =
                new AttributeDefinition("mergeRows", "boolean", "If the data for an identity" +
                        " spans multiple lines and has to be merged, select this option.");
        config.add(mergeRows);
        config.add(duplicateInObjectTypeNamespace(mergeRows, "group"));

        // Multi-valued: one entry per index column name.
        AttributeDefinition indexCols =
                new AttributeDefinition("indexColumns", "string",
                        "If merging rows, specify which column names included in the index..");
        indexCols.setMultiValued(true);
        config.add(indexCols);
        config.add(duplicateInObjectTypeNamespace(indexCols, "group"));

        AttributeDefinition mergeColNames =
                new AttributeDefinition("mergeColumns", "string",
                        "If merging rows, configure which rows should be merged." +
                                "  You can further customize which rows are merged by specifying a merge" +
                                " map rule, to do the merging.");
        mergeColNames.setMultiValued(true);
        config.add(mergeColNames);
        config.add(duplicateInObjectTypeNamespace(mergeColNames, "group"));

        AttributeDefinition bldMapRule = new AttributeDefinition("buildMapRule", "string",
                "A rule that will be called for each row in the datafile," +
                        " the rule will convert the string tokens from the data file" +
                        " and to a Map representation. The default behavior builds a" +
                        " map with the contents keyed by the column name.");
        config.add(bldMapRule);
        config.add(duplicateInObjectTypeNamespace(bldMapRule, "group"));

        AttributeDefinition xfrRule =
                new AttributeDefinition("mapToResourceObjectRule", "string",
                        "A rule that will be called for each unique map created from" +
                                " the datafile, the rule should convert (potentially merged)" +
                                " Map object built from the data file" +
                                " to a ResourceObject. The default behavior builds a ResourceObject" +
                                " using the schema to build a resource object.");
        config.add(xfrRule);
        config.add(duplicateInObjectTypeNamespace(xfrRule, "group"));

        AttributeDefinition mergeMapsRule =
                new AttributeDefinition("mergeMapsRule", "string",
                        "A rule that will be called for each row that have matching" +
                                " index columns. The rule will recieve the exising map along with" +
                                " the newly parsed map.  The default behavior builds a combined Map" +
                                " using the original object and mergings attributes specified in the" +
                                " mergeAttributes config item.");
        config.add(mergeMapsRule);
        config.add(duplicateInObjectTypeNamespace(mergeMapsRule, "group"));

        AttributeDefinition  provRule =
                new AttributeDefinition("jdbcProvisionRule","string",
                        "Rule to be written to handle provisioning."
                        ,false,
                        "jdbcProvisionRule");
        config.add(provRule);
        config.add(duplicateInObjectTypeNamespace(provRule, "group"));

        return config;
    }

    /**
     * Get a JDBC connection using the connector configuration settings.
     *
     * The jdbcDriverClass and dbURL attributes, when set, take precedence
     * over the schema configuration. Attributes whose names start with
     * "pool." are passed on to the connection settings without that prefix.
     *
     * @ignore
     * This method uses JDBCUtil and will attempt to initialize a connection with
     * the connetor schema config parameters.
     *
     * @param schema the schema object that contains config properties
     * @param options option parameters to the calling method
     *
     * @return conn A JDBC connection
     *
     * @throws GeneralException If the prerequisite properties are not set
     */
    protected Connection getConnection(branobex.object.Schema schema,
            Map<String, Object> options)
    throws GeneralException, ConnectorException {        

        // The connector-level jdbcDriverClass and dbURL attributes take precedence over the
        // schema's driverClass and url.
        String driverClass = getStringAttribute("jdbcDriverClass");
        if (driverClass == null) {
            driverClass = (String) getRequiredSchemaConfig(schema,"driverClass");
        }

        // Recomputed on every call, so the flag always reflects the driver used for the most
        // recent connection. Any class name containing "OracleDriver" counts.
        if (driverClass.contains("OracleDriver")) {
            _isOracleDatabase = true;
        }else {
            _isOracleDatabase = false;
        }

        String url = getStringAttribute("dbURL");

        if (url == null ) {
            url = (String) getRequiredSchemaConfig(schema,"url");

        }

        // User and password always come from the schema config. There are no connector-level
        // overrides for them.
        String user = (String) getRequiredSchemaConfig(schema,"user");
        String password = getEncryptedSchemaConfig(schema,"password");

        Connection conn = null;
        try {
            HashMap<String, Object> connectionMap = new HashMap<String, Object>();
            connectionMap.put("driverClass", driverClass);
            connectionMap.put("url", url);
            connectionMap.put("user", user);
            connectionMap.put("password", password);
            // Additional properties are applied before the "pool." entries. A pool entry with the
            // same stripped name therefore overrides them.
            List<String>propertiesList = getListAttribute("additionalConnProperties");
            if(!Util.isEmpty(propertiesList)){
                updateConnectionMapWithProperties(connectionMap, propertiesList);
            }
            Attributes config = getAttributes();
            if (config != null) {
                Set<String> keySet = config.keySet();
                if (keySet != null) {
                    for (final String key : keySet) {
                        // The prefix is stripped. For example, "pool.maxActive" is passed as
                        // "maxActive". A key such as "pool.url" would overwrite the url put above.
                        if (key.startsWith("pool.")) {
                            String adjustedKey =
                                    key.substring("pool.".length());
                            connectionMap.put(adjustedKey, config.get(key));
                        }
                    }
                }
            }
            // Get the connection
            conn = JDBCUtil.getConnection(connectionMap);
        }
        catch (GeneralException ge) {
            // Only failures from building or opening the connection are wrapped here.
            // GeneralException from the schema lookups above propagates unwrapped.
            throw new ConnectorException(ge);
        }
        return conn;
    }

    /*************************************************************************
     * 
     * JDBC UTILITY METHODS
     * 
     *************************************************************************/

    /**
     * Logic that updates connectionMap with database properties as passed into
     * component
     * <p>
     * This method can be overriden in case a custom implementation needs to be
     * made while adding Non-standard sqlserver driver properties like
     * trustStore, trustStorePassword, encrypt etc.
     * </p>
     * 
     * @param connectionMap
     * @param propertiesList
     * @throws GeneralException
     */
    protected void updateConnectionMapWithProperties(final Map<String, Object> connectionMap,
            final List<String> propertiesList) throws GeneralException {
        // iterate over passed properties
        Map<String, String> properties = listToMap(propertiesList);
        if (properties != null) {
            // Only values that both start and end with "$" are looked up through
            // getEncryptedAttribute; a single "$" also qualifies. All other values pass through as
            // written.
            Map<String, String> sensitivePropertiesMap = properties.entrySet().stream()
                    .filter(p -> Util.otos(p.getValue()).startsWith("$") && Util.otos(p.getValue()).endsWith("$"))
                    .collect(Collectors.toMap(p -> p.getKey(), p -> p.getValue()));

            for (Map.Entry<String, String> sensitivePropertyValuePair : sensitivePropertiesMap.entrySet()) {
                // for sensitive properties values decrypt and add to sensitiveProperties
                String attributeName = getEncryptedAttribute(sensitivePropertyValuePair.getValue().toString());

                // If the lookup gives null or empty, the original "$"-wrapped text is kept. Every
                // entry therefore keeps a non-empty value.
                sensitivePropertiesMap.replace(sensitivePropertyValuePair.getKey(),
                        Util.isNullOrEmpty(attributeName) ? sensitivePropertyValuePair.getValue().toString()
                                : attributeName);
            }
            // The keys are the same as in properties, so this overwrites the "$"-wrapped values
            // with the looked-up ones before they are packed.
            properties.putAll(sensitivePropertiesMap);
            // pack properties into a Properties object and add to
            // connectionMap
            Properties attrs = new Properties();
            // Properties rejects null keys and values. listToMap and the fallback above never
            // produce either.
            attrs.putAll(properties);
            // The key is set even when the list yields no usable pairs, in which case it holds an
            // empty Properties.
            connectionMap.put("additionalConnProperties", attrs);
        }
    }

    /**
     * Util method to convert a list in to Map
     * 
     * @param ListOfValues List to be converted into map. The list items should
     * have "=" separator
     * @return A map with the key as the first element of a key/value pair in the
     * list and the value as the second element of the key/value pair in
     * the list
     */
	public static Map listToMap(List<String> ListOfValues) {
		Map map = new HashMap();
		Iterator iterator = ListOfValues.iterator();

		while (iterator.hasNext()) {
			String ListOfValue = (String) iterator.next();
			// Only entries with exactly one "=" and text on both sides are kept. "a=b" becomes
			// a->b. "a=b=c" splits into three parts and is dropped. "a=" splits to just "a" and is
			// dropped. Spaces around "=" stay in the key and value. For a repeated key, the last
			// entry wins.
			String[] part = ListOfValue.trim().split("=");
			if (part.length == 2) {
				String key = part[0];
				String val = part[1];
				// "=b" splits into "" and "b", so this check drops entries with an empty key.
				if (key.length() > 0 && val.length() > 0) {
					map.put(key, val);
				}
			}
		}

		return map;
	}
	
    /**
     * Get the column names for the given result set.
     */
    protected static List<String> getColumnNames(ResultSet result) throws SQLException {
        List<String> columnNames = new ArrayList<String>();
        ResultSetMetaData metaData = result.getMetaData();

        if (metaData != null) {
            int cols = metaData.getColumnCount();
            for (int i = 1; i <= cols; i++) {
                // JDBC columns are 1-based. The label is the AS alias when the query gives one,
                // and it is the name buildMapFromResultSet later passes to getObject.
                String colName = metaData.getColumnLabel(i);

                columnNames.add(colName);
            }
        }

        return columnNames;
    }

    /**
     * Executes the given statement.
     *
     * @param statement The statement to execute
     * @param throwIfResultNull if true throw an Exception if the result set is
     * null
     * @return The result of the statement.
     * @throws ConnectorException If the statement fails or, when requested,
     * returns no result set.
     *
     */
    protected ResultSet executeStatement(PreparedStatement statement, boolean throwIfResultNull)
            throws ConnectorException {
        ResultSet result = null;

        try {
            // On the executeQuery path throwIfResultNull is not checked; only the execute() path
            // below tests the result for null.
            boolean useQuery = getBooleanAttribute("useExecuteQuery");
            if (useQuery) {
                log.info(() -> "using executeQuery");
                result = statement.executeQuery();
            } else {
                // execute() returns false when the first result is an update count or nothing. The
                // result may still be null after skipping update counts, which the check below
                // covers.
                boolean success = statement.execute();

                if (!success) {
                    log.debug(() -> "Returned from execute [" + success + "].");
                }

                if (success) {
                    result = statement.getResultSet();
                } else {
                    log.debug(() -> "skipping over update counts.");
                    result = skipUpdateCounts(statement);
                }

                if (throwIfResultNull && (null == result)) {
                    throw new ConnectorException(
                            "SQL query [" + statement.toString() + "] failed, did not return a resultset.");
                }
            }
        }
        // the cause may carry SQL with IDENTIFIED BY, which must not be logged
        catch (SQLException e) {
            // match string regex
            final String regex = "(?i)(.)*(IDENTIFIED)(\\s+)(BY)(.)*";
            Pattern pattern = Pattern.compile(regex);
            // check if cause matches
            if (e.getCause() != null && pattern.matcher(e.getCause().toString()).find()) {
                log.warn(() -> "Oracle Driver return sql with IDENTIFIED BY in "
                        + "e.getCause() hence removing it from logging");
                // duplicate the exception without its cause and keep the
                // original stack trace
                Exception newException = null;
                // The exception is rebuilt from its message alone, so the cause text never reaches
                // the ConnectorException. SQLState and vendor error code are not carried over
                // either.
                Class<?> exClass = e.getClass();
                try {
                    Constructor<?> cons = exClass.getConstructor(String.class);
                    newException = (Exception) cons.newInstance(e.getMessage());
                } catch (NoSuchMethodException | InstantiationException | InvocationTargetException
                        | IllegalAccessException eN) {
                    log.warn(() -> "Can not duplicate the Oracle driver "
                            + "exception hence making Exception of type SQLException");
                    // Used when the exception class has no public String constructor or that
                    // constructor fails.
                    newException = new SQLException(e.getMessage());
                }
                // Copying the trace keeps logs pointing at where the driver threw, not at this
                // handler.
                newException.setStackTrace(e.getStackTrace());
                throw new ConnectorException(newException);
            } else {
                throw new ConnectorException(e);
            }
        }

        return result;
    }

    /**
     * Discovers the schema for this Connector.
     *
     * @param objectType The object type
     * @param options Connection options
     * @return The discovered Schema object
     * @throws ConnectorException
     */
    @SuppressWarnings("TryFinallyCanBeTryWithResources")
    public Schema discoverSchema(String objectType, Map<String, Object> options) throws ConnectorException {
        Schema discoveredSchema = null;
        Schema mockedUpSchema = new Schema(objectType, objectType);
        Connection connection = null;
        String queryIterate = null;
        PreparedStatement statement = null;
        CallableStatement stmt = null;
        ResultSet result = null;

        try {
            // Unsupported for collections
            if (isCollectionType(mockedUpSchema)) {
                // For any type other than "account", discovery runs only when a "SQL" schema
                // config is set. Otherwise no schema is returned.
                String groupSQL = (String) this.getSchemaConfig(mockedUpSchema, "SQL", false);
                if (groupSQL == null) {
                    return null;
                }
            }

            connection = getConnection(mockedUpSchema, options);
            queryIterate = getIterateSQL(mockedUpSchema, null);

            boolean useStoredProc = Util.otob(getSchemaConfig(mockedUpSchema, "useStoredProcedureSqlStmt"));
            result = execute(statement, stmt, connection, queryIterate, false, useStoredProc);

            List<String> columnNames = getColumnNames(result);
            discoveredSchema = stringListToSchema(objectType, columnNames);
        } catch (Exception e) {
            String iterateQuery = queryIterate;
            log.error(() -> "Error while trying to discover the columns. SQL[" + iterateQuery + "] ", e);

            throw new ConnectorException(
                    "Error while trying to discover the columns. SQL[" + queryIterate + "]" + e.toString());
        } finally {
            // Closed in reverse order of opening. Each close helper accepts null, so this works
            // whichever step failed.
            closeResult(result);
            closeStatement(statement);
            closeStatement(stmt);
            closeConnection(connection);
            connection = null;
            statement = null;
            result = null;
        }

        return discoveredSchema;
    }

    private static boolean isCollectionType(Schema schema) {
        // A null schema is not a collection; every object type except "account" is.
        return ((schema != null) && !"account".equals(schema.getObjectType()));
    }

    /**
     * Reads a row from the given result to create a map. The returned map must
     * contain attributes and values defined in schema. Either as a simple column
     * with same name as defined in schema or as custom SQL such as add-ons. This
     * method is intended to be called in a loop for each row in the result.
     *
     * If the getAttribute(BUILD_MAP_RULE) is not set this will return the map
     * built using the column names of the result and values of the columns.
     *
     * @param result The result set to parse.
     * @param schema Schema for the rule
     * @return Map representing a single row or null if the row was "skipped".
     * @throws GeneralException
     * @throws ConnectorException
     */
    @SuppressWarnings("unchecked")
    protected Map<String, Object> buildMap(ResultSet result, Schema schema, Map<String, Object> ruleState,
            Connection conn) throws GeneralException, ConnectorException {

        Map<String, Object> map = null;
        // buildMapRule takes precedence; jdbcbuildMapRule is read only when buildMapRule is unset.
        String buildMapRule = this.getStringAttribute("buildMapRule");
        if (buildMapRule == null) {
            buildMapRule = this.getStringAttribute("jdbcbuildMapRule");
        }

        if (buildMapRule != null) {
            Map<String, Object> paramMap = new HashMap<String, Object>();
            paramMap.put("application", getApplication());
            paramMap.put("result", result);
            paramMap.put("schema", schema);
            paramMap.put("state", ruleState);
            paramMap.put("connection", conn);
            Object buildMapRuleResults = runRule(buildMapRule, paramMap);
            // A null rule result also fails instanceof and throws. Only the path without a rule
            // can return null for a row.
            if (buildMapRuleResults instanceof Map) {
                map = (Map) buildMapRuleResults;
            } else {
                throw new ConnectorException("Build Rule must return a Map.");
            }
        } else {
            map = buildMapFromResultSet(result);
        }

        return map;
    }

    /**
     * Builds a Map from a ResultSet row using the column name as the map
     * entry's key and the value of the column in the row result as the map
     * entry's value. The schema is ignored. Returns null if the map is empty.
     *
     * @deprecated This method takes an extra schema argument and is no longer
     * necessary. Use {@link #buildMapFromResultSet(ResultSet)} instead.
     */
    @Deprecated
    public static Map<String, Object> buildMapFromResultSet(ResultSet result, Schema schema) throws ConnectorException {
        return buildMapFromResultSet(result);
    }

    /**
     * Builds a Map from a ResultSet row using the column name as the map
     * entry's key and the value of the column in the row result as the map
     * entry's value. Columns with null values are left out. Returns null if
     * the map is empty.
     */
    public static Map<String, Object> buildMapFromResultSet(ResultSet result) throws ConnectorException {
        Map<String, Object> map = new HashMap<String, Object>();

        try {
            List<String> columns = getColumnNames(result);
            for (String column : columns) {
                // Lookup is by label, so two columns sharing a label collapse into one map entry.
                Object obj = result.getObject(column);
                if (obj != null) {
                    map.put(column, obj);
                }
            }
        } catch (SQLException e) {
            throw new ConnectorException(e);
        }

        // Returns null when there are no columns or every column in the row is null. Callers treat
        // that row as skipped.
        return (map.size() == 0) ? null : map;
    }

    /**
     * Release the Connection.
     */
    protected void closeConnection(Connection connection) {
        try {
            if (connection != null) {
                connection.close();
                connection = null;
            }
        } catch (SQLException e) {
            log.error(() -> "Failure closing JDBC connection: " + e.getMessage(), e);
        }
    }

    protected void closeStatement(Statement statement) {
        try {
            if (statement != null) {
                statement.close();
                statement = null;
            }
        } catch (SQLException e) {
            log.error(() -> "Failure closing JDBC statement: " + e.getMessage(), e);
        }
    }

    /**
     * Close failures are logged, not thrown, so cleanup never masks an earlier error.
     */
    protected void closeResult(ResultSet rs) {
        Statement owner = (rs == null) ? null : _resultStatements.remove(rs);
        try {
            if (rs != null) {
                rs.close();
                rs = null;
            }
        } catch (SQLException e) {
            log.error(() -> {
                return "Failure closing JDBC result set: " + e.getMessage();
            }, e);
        }
        closeStatement(owner);
    }

    /**
     * Verifies that the object's identifier follows the previous one in the configured sort order.
     */
    private void checkOrder(ResourceObject other, String lastId) throws ConnectorException {
        Exception ce = null;
        // A null lastId marks the first object, so there is nothing to compare it with.
        if (lastId != null) {
            Collator collator = getCollator();
            String id = buildIdentifier(other);
            boolean isSortedDescending = getBooleanAttribute("sortedDescending");
            boolean supportUnstructuredData = getBooleanAttribute("supportUnstructuredData");
            if (supportUnstructuredData) {
                // Both identifiers get the same treatment so the collator compares like with like.
                id = encloseSpecialChar(id);
                lastId = encloseSpecialChar(lastId);
            }
            if (isSortedDescending == false) {
                // Equal identifiers pass. Only a step against the configured direction is an
                // error.
                if (collator.compare(id, lastId) < 0) {
                    ce = new Exception(new Message(Message.Type.Info, "con_iterate_conf_jdbc_data_ascending_merge_exception_error", lastId, id).getLocalizedMessage());
                }
            } else  {
                if (collator.compare(id, lastId) > 0) {
                    ce = new Exception(new Message(Message.Type.Info, "con_iterate_conf_jdbc_data_descending_merge_exception_error", lastId, id).getLocalizedMessage());
                }
            }
            if (ce != null) {
                // The flag picks the exception type: NoSuchElementException with a suggestion
                // text, or ConnectorException wrapping the ordering message.
                if (jdbcExcBucket) {
                    throw new NoSuchElementException(new Message(Message.Type.Info, "jdbc_msg_with_suggestion", new Object[] {InvalidConfigurationException.class.getSimpleName(), new Message(Message.Type.Info, "con_iterate_conf_jdbc_data_merge_exception_error_suggestion").toString(), new Message(Message.Type.Info, null, JDBCExceptionOperationTypes.ITERATE, null).toString()}).toString() + ce);
                } else { 
                    throw new ConnectorException(ce);
                }
            }
        }
    }

    private Collator getCollator() throws ConnectorException {
        // Built once and cached. Later changes to the collator attributes do not affect this
        // instance.
        if (_collator == null) {
            String clan = getStringAttribute("collatorClassName");
            // A configured class name takes precedence over the locale attributes. The class needs
            // a public no-arg constructor and must be a Collator subclass.
            if (Util.isNullOrEmpty(clan)) {
                Locale loc = null;
                String lang = getStringAttribute("collatorLocalLang");
                if (lang != null) {
                    String country = getStringAttribute("collatorLocalCountry");
                    String variant = getStringAttribute("collatorLocalVariant");
                    if (Util.getString(variant) == null) {
                        // Fall back to the "collatorLocalVarient" attribute when the variant is
                        // blank.
                        variant = getStringAttribute("collatorLocalVarient");
                    }
                    // All three parts are needed for a full locale. Otherwise only the language is
                    // used.
                    if (lang != null && country != null && variant != null) {
                        loc = new Locale(lang, country, variant);
                    } else {
                        loc = new Locale(lang);
                    }
                }
                // Neither attribute is set, so use the JVM default locale.
                if (loc == null) {
                    loc = Locale.getDefault();
                }
                this._collator = Collator.getInstance(loc);
            } else {
                try {
                    Class<?> c = Class.forName(clan);
                    this._collator = (Collator) c.newInstance();
                } catch (Exception e) {
                    throw new ConnectorException("Failed to create collator object of type " + clan + ": " + e.toString());
                }
                if (this._collator == null) {
                    throw new ConnectorException("Collator class instance is null.");
                }
            }
        }
        return this._collator;
    }

    private AttributeDefinition duplicateInObjectTypeNamespace(AttributeDefinition ad, String objectType) {
        AttributeDefinition groupAttrDef = new AttributeDefinition();
        // Only the name is carried over, prefixed with the object type. "name" under "group"
        // becomes "group.name".
        groupAttrDef.setName(objectType + "." + ad.getInternalOrName());
        return groupAttrDef;
    }

    private String buildIdentifier(ResourceObject obj) {
        String id;
        if (obj == null) {
            id = null;
        } else {
            // A multiplex identity, when present, replaces the identity and instance altogether.
            String multiplexIdentity = obj.getStringAttribute("IIQMultiplexIdentity");
            if (multiplexIdentity != null) {
                id = multiplexIdentity;
            } else {
               id = obj.getIdentity();
               String instance = Util.getString(obj.getInstance());
               if (instance != null) {
                   // The instance is appended without a separator, so identity "a1" with instance
                   // "b" gives "a1b".
                   id += instance;
               }
            }
        }
        return id;
    }

    String createFilterString(Filter filter) throws ConnectorException {
        SQLFilterVisitor v;
        try {
            v = new SQLFilterVisitor();
            // Visitor failures surface as ConnectorException.
            filter.accept(v);
        } catch (GeneralException e) {
            throw new ConnectorException(e);
        }
        return v.getStringValue();
    }

    Object escapeSQLValue(Object obj) {
        return this.escapeSQLValue(obj, true);
    }

    /**
     * Doubles single quotes in string values and either wraps the result in single quotes (a
     * comparison value) or, unquoted for a LIKE pattern, backslash-escapes '%', '_' and '\'.
     * Other values are returned unchanged.
     */
    Object escapeSQLValue(Object obj, boolean quoteString) {
        if (obj instanceof String) {
            StringBuilder sb = new StringBuilder((String) obj);
            if (quoteString) {
                sb.insert(0, '\'');
            }
            // Start after the inserted opening quote so it is not doubled. Each insertion steps i
            // past the added character, so the original one is not escaped twice. Unquoted
            // "O'Brien_x" becomes "O''Brien\_x"; quoted, it becomes "'O''Brien_x'".
            int i = quoteString ? 1 : 0;
            while (i < sb.length()) {
                char c = sb.charAt(i);
                if ('\'' == c) {
                    sb.insert(i, '\'');
                    ++i;
                } else if (!quoteString && ('%' == c || '_' == c || '\\' == c)) {
                    sb.insert(i, '\\');
                    ++i;
                }
                ++i;
            }
            if (quoteString) {
                sb.append('\'');
            }
            return sb.toString();
        }
        return obj;
    }

    private static Object applySQLIgnoreCase(Object obj, boolean ignoreCase) {
        if (ignoreCase && obj instanceof String) {
            String str = (String) obj;
            // Only a case-insensitive filter is upper-cased; non-string values pass through
            // unchanged.
            obj = "UPPER(" + str + ")";
        }
        return obj;
    }

    private static Object applyJavaIgnoreCase(Object obj, boolean ignoreCase) {
        if (ignoreCase && obj instanceof String) {
            String str = (String) obj;
            // Uses the JVM default locale for case conversion.
            obj = str.toUpperCase();
        }
        return obj;
    }

    public List<Partition> getIteratorPartitions(String objectType, int suggestedPartitionCount,
                                                 Filter filter, Map<String, Object> ops)
            throws ConnectorException {

        List<Partition> partitions = new ArrayList<Partition>();

        Schema schema = getSchema(objectType);
        boolean enabled = Util.otob(getSchemaConfig(schema, "partitionMode", isAccount(schema)));

        if (enabled) {

            List<String> sqls = Util.asList(getSchemaConfig(schema, "partitionStatements", isAccount(schema)));
            List<String> origSqls = sqls;
            List<String> partitionNames = Util.asList(getSchemaConfig(schema, "partitionNames", isAccount(schema)));
            List<String> origPartitionNames = partitionNames;
            List<String> filteredSqls = new ArrayList<String>();
            List<String> filteredPartitionNames = new ArrayList<String>();

            // Check to make sure we have SQL statements.
            if (Util.size(sqls) <= 0) {
                throw new ConnectorException(
                        "Partitioning was enabled on the application, but there are no configured statements.");
            }

            // Filter null SQL statements from the lists
            try {
                this.filterNullStatements(origSqls, filteredSqls, origPartitionNames, filteredPartitionNames);
            } catch (GeneralException e) {
                log.error(() -> "Failed to properly filter null SQL statements.  There is a coding error.", e);
                // Fall back to the unfiltered statements; the name list keeps whatever was
                // filtered before the failure.
                filteredSqls = origSqls;
            }

            int numSqls = filteredSqls.size();
            int numPartitionNames = filteredPartitionNames.size();

            if (Util.size(filteredSqls) > 0) {

                for (int i = 0; i < numSqls; i++) {

                    String sql = filteredSqls.get(i);
                    String partitionName = null;
                    // Partitions without a configured name get a generated one.
                    if (i < numPartitionNames) {
                        partitionName = filteredPartitionNames.get(i);
                    }

                    Partition p = new Partition();
                    p.setName(getPartitionName(objectType, i, filteredSqls.size(), sql, partitionName));
                    p.setAttribute("partitionStatement", sql);
                    p.setObjectType(objectType);

                    partitions.add(p);
                }
            }
        }

        // Callers get null, not an empty list, when partitioning is off or no statement survives
        // filtering.
        return (partitions.size() > 0) ? partitions : null;
    }

    private void filterNullStatements(List<String> origSqls, List<String> filteredSqls, List<String> origPartitionNames, List<String> filteredPartitionNames) throws GeneralException{


        if( Util.isEmpty(origSqls)){
            throw new GeneralException("Unable to filter SQL statements right now because illegal arguments were passed.");

        }
        if((!Util.isEmpty(origSqls))){
            int numSqls = origSqls.size();
            int numPartitionNames = (Util.isEmpty(origPartitionNames)) ? 0 : origPartitionNames.size();

            for( int i = 0; i < numSqls; i++ ){
                String tempSql = origSqls.get(i);
                if( tempSql != null ){
                    // Statements that are blank or start with "--" after trimming are dropped.
                    // Null entries are dropped too, and so is the partition name at the same
                    // index.
                    if( tempSql.trim().startsWith("--") || Util.isNothing(tempSql) ){
                        //This portion simply filters the sql to check if the sql statement starts with '--' or is null or whitespace and if that is the case, does not add it to the 'good' list.
                    } else{
                        filteredSqls.add(tempSql);
                        //make sure there are partition names to partition and i is within the index for the filtered names
                        if( (numPartitionNames > i) ){
                            filteredPartitionNames.add(origPartitionNames.get(i));
                        }
                    }
                }
            }
        }

    }

    private String getPartitionName(String objectType, int i, int numPartitions, String sql,
                                    String partitionName) {
        if (Util.isNullOrEmpty(partitionName)) {
            // Default names number partitions from 1, for example "Account partition 2 of 3. SQL
            // executed = ...".
            partitionName =
                    Util.capitalize(objectType) + " partition " + (i + 1) + " of " + numPartitions + ". "
                    + "SQL executed = " + sql;
        }
        /**
         * We can shave it and only showing up to MAX_PARTITION_NAME_LENGTH.
         **/
        int suggestedLength = MAX_PARTITION_NAME_LENGTH;
        Application app = getApplication();
        int lengthOfAppName = 0;
        if (app != null && !Util.isNullOrEmpty(app.getName())) {
            lengthOfAppName = app.getName().length();
        }
        // Reserve room for the application name plus three characters. For an application named
        // "HR" the cap is 450 - 5 = 445; shorter names are kept whole.
        int lengthOfAppReferral = lengthOfAppName + 3;
        int endIndex = suggestedLength - lengthOfAppReferral;
        int maxAcceptedIndex = partitionName.length();
        int safestFinalIndex = Math.min(maxAcceptedIndex, endIndex);
        String finalPartitionName = partitionName.substring(0, safestFinalIndex);

        return finalPartitionName;
    }

    public CloseableIterator<ResourceObject> iterateObjects(Partition partition)
            throws ConnectorException {

        String objectType = partition.getObjectType();

        // Partitions without an object type are read as accounts.
        if (objectType == null)
            objectType = "account";

        Map<String, Object> ops = new HashMap<String, Object>();
        // The partition travels in the options map under "partition", with no filter.
        ops.put("partition", partition);

        return iterateObjects(objectType, null, ops);
    }

	/**
	 * Executes a query and returns the results.
	 *
	 * @param preparedStatement {@link PreparedStatement} JDBC PreparedStatement instance
	 * @param callStatement {@link CallableStatement} JDBC CallableStatement instance
	 * @param connection {@link Connection} JDBC Connection instance
	 * @param sqlStatement {@link String} SQL to execute
	 * @param useFetchSize {@link Boolean} Flag to use fetch size
	 * @param useStoredProc {@link Boolean} Flag to use stored procedure
	 *
	 * @return ResultSet the result set of the query. if something fails, an exception with a detailed message will be thrown.
	 */
	private ResultSet execute(PreparedStatement preparedStatement, CallableStatement callStatement,
							  Connection connection, String sqlStatement, Boolean useFetchSize, Boolean useStoredProc) throws ConnectorException {
		ResultSet result = null;

		if (Util
				.isNotNullOrEmpty(sqlStatement)) {

			// The procedure path is taken only for Oracle with useStoredProc set. The SQL must
			// bind its cursor as the first parameter, since slot 1 is registered and read back.
			if (_isOracleDatabase && useStoredProc) {
				try {
					// This assigns only the local parameter, so the caller's statement reference
					// stays unchanged.
					callStatement = connection.prepareCall(sqlStatement);
					// -10 is the Oracle cursor type (OracleTypes.CURSOR)
					callStatement
							.registerOutParameter(
									1,
									-10);
					// useFetchSize is unboxed here and on the other path, so it must not be null.
					if (useFetchSize) {
						setFetchSize(callStatement);
					}
					callStatement.execute();
					// The out parameter registered as a cursor comes back as the ResultSet of the
					// procedure.
					result = (ResultSet) callStatement.getObject(1);
					if (result != null) {
						_resultStatements.put(result, callStatement);
					} else {
						closeStatement(callStatement);
					}
				} catch (SQLException e) {
					throw new ConnectorException("Error while executing procedure "
							+ e.getMessage(), e);
				}
			} else {
				try {
					preparedStatement = getStatement(connection, sqlStatement);
				} catch (SQLException e) {
					throw new ConnectorException(e.getMessage(), e);
				}
				if (useFetchSize) {
					setFetchSize(preparedStatement);
				}
				result = executeStatement(preparedStatement, true);
				_resultStatements.put(result, preparedStatement);
			}
		} else {
			// Null and empty SQL are both rejected before any statement is created.
			throw new ConnectorException("SQL query can not be null");
		}
		return result;
	}

	/**
	 * Clears values of Map
	 *
	 * @param input {@link Map}
	 */
	private void clearMap(Map<String, Object> input) {
		if (!Util.isEmpty(input)) {
			// The caller's map is emptied in place; a null or empty map is left alone.
			input.clear();
			input = null;
		}
	}

	/**
	 * This Method is used to set row fetch size of the statement
	 *
	 * @param statement {@link Statement} JDBC Statement instance
	 *
	 * @throws ConnectorException
	 */
	private void setFetchSize(Statement statement) throws ConnectorException {
		// Setting the fetch size as per the provided statement fetch size.
		String prefetch = (String) getAttribute("statementFetchSize");
		// With no attribute set, the driver's default fetch size stays. A value of "500" sets 500
		// rows per fetch.
		if (Util.isNotNullOrEmpty(prefetch)) {
			log.debug(() -> "Using a statement row fetch size of: " + prefetch);
			try {
				statement.setFetchSize(Integer.parseInt(prefetch));
			} catch (NumberFormatException ex) {
				// Non-numeric text such as "50x" ends up here as a ConnectorException.
				throw new ConnectorException("The 'statementFetchSize' provided is incorrect. "
						+ ex.getMessage(), ex);
			} catch (SQLException e) {
				throw new ConnectorException(e.getMessage(), e);
			}
		}
	}


	/**
	 * Returns the current value of the maskedSQL property.
	 *
	 * @return the maskedSQL
	 */
	public String getMaskedSQL() {
		return maskedSQL;
	}

	/**
	 * Sets the value for the maskedSQL property.
	 *
	 * @param maskedSQL the maskedSQL to set
	 */
	public void setMaskedSQL(String maskedSQL) {
		this.maskedSQL = maskedSQL;
	}

	/**
	 * This method adds additional checks to check if sql data contains a special character like a quotes (') then
	 * it needs to be converted into a different format.
	 * @param sqlVal The SQL data that needs to be converted.
	 * @return A string that can be utilize in an sql query.
	 */
	private String encloseSpecialChar(String sqlVal) {
		// Checks if there is a preexisting special char in sql data and encloses with single quotes.
		String newVal = sqlVal;
		// Null or empty values, and values with none of the four characters, come back unchanged.
		if (!Util.isNullOrEmpty(newVal)) {
			if (newVal.contains(SPECIAL_CHAR_BACK_SLASH) || newVal.contains(SPECIAL_CHAR_SPACE)
					|| newVal.contains(SPECIAL_CHAR_HYPHEN) || newVal.contains(SPECIAL_CHAR_QUOTE)) {
				// Quotes must be doubled first, because the later steps insert quotes of their
				// own. O'Neil becomes O'''Neil and "a b" becomes "a' 'b".
				newVal = newVal.replace(SPECIAL_CHAR_QUOTE,
						(new StringBuilder("'").append(SPECIAL_CHAR_QUOTE).append("'")).toString());
				newVal = newVal.replace(SPECIAL_CHAR_SPACE,
						(new StringBuilder("'").append(SPECIAL_CHAR_SPACE).append("'")).toString());
				newVal = newVal.replace(SPECIAL_CHAR_BACK_SLASH,
						(new StringBuilder("'").append(SPECIAL_CHAR_BACK_SLASH).append("'")).toString());
				newVal = newVal.replace(SPECIAL_CHAR_HYPHEN,
						(new StringBuilder("'").append(SPECIAL_CHAR_HYPHEN).append("'")).toString());
			}
		}
		return newVal;
	}

    protected class JDBCObjectIterator extends AbstractObjectIterator<ResourceObject> {

        protected ResultSet _result;
        protected Connection _connection;
        protected ResourceObject _next;
        protected Statement _statement;
        protected Schema _schema; 
        private Map<String, Object> _ruleState;
        private Date _blockStart;
        private int _processed;
        String _lastIdentifier;
        // mocking an exception after 'n' number of results
        protected int _exceptionSimulationCount;

        public JDBCObjectIterator(Schema schema, Statement statement,
                ResultSet result, Connection con) {
             super(schema);
            _next = null;
            _result = result;
            _connection = con;
            _blockStart = new Date();
            _processed = 0;
            _statement = statement;
            _ruleState = new HashMap<String, Object>();
            _schema = schema;
        }

        // For unit tests
        public void setExceptionSimulationCount(int count) {
            _exceptionSimulationCount = count;
        }

        @Override
        public boolean hasNext() {
            LoggerUtil.unsetNativeIdentity();
            // _next is cached, so repeated hasNext calls do not skip rows. The completion message
            // is logged on every call that finds no more rows.
            if ( _next == null ) 
                _next = getNext();
            if ( _next == null ) {  
                log.info(() -> currObjType + " aggregation completed successfully for Application :" + appName);
            }
            
            return _next != null;
        }

        /**
         * helper method to print progress 
         */
        protected void printProgress()
        {
            try {
                // This runs after the count is incremented, so the first log comes at the 1000th
                // object and then at every 1000 after it.
                if ((_processed % 1000) == 0 ) {
                    log.info(() -> "Processing/Merging " + _processed + " " + 
                                    handleComputeDifferenceException(_blockStart, new Date()));
                    _blockStart = new Date(); 
                }
            } catch (Exception ex) {
                // Logging failures are swallowed so progress reporting never stops the iteration.
                log.error(() -> "Error occurred during printProgress "+ ex.getMessage(),ex);
            }
        }

        @Override
        public ResourceObject next() {
            if ( _next == null ) 
                _next = getNext();
            if ( _next == null ) 
                throw new NoSuchElementException("No more matching elements");

            _processed++;

            // after this many results, throw a simulated exception
            if (_exceptionSimulationCount > 0 && _processed >= _exceptionSimulationCount) {
                throw new RuntimeException("Simulated exception");
            }

            printProgress();

            ResourceObject obj = _next;
            _next = null;
            return obj;
        }

        
        /**
         * Return the next ResourceObject read from the result set.
         */
        protected ResourceObject getNext()
        {
            ResourceObject obj = null;

            try {
                if(_isDeltaAggregation){
                    try {
                        // Each delta row carries the identity in column 1 and the action in column
                        // 2. A row whose first column is null ends the delta read even if more
                        // rows follow.
                        while(_result.next() && _result.getObject(1)!=null) {
                            final String identity = _result.getObject(1).toString();
                            String action = _result.getObject(2).toString();
                            obj = getObject(_schema.getObjectType(), identity, null);
                            if (obj != null) {
                                // object found: remove its change record and return it
                                final String deleteSql = getDeleteSQL(_schema, _result, identity, action);
                                // The change-record delete runs on the connector's mConn, not on
                                // the iterator's _connection, and its statement is closed before
                                // returning.
                                final PreparedStatement deleteStmt = getStatement(mConn, deleteSql);
                                executeStatement(deleteStmt, false);
                                closeStatement(deleteStmt);
                                break;
                            } else if(action.equalsIgnoreCase("Delete")){
                                // object not found and the action is delete: return it as deleted
                                log.debug(() -> "Object <" + identity + "> not found, might be deleted!!");
                                obj = new ResourceObject();
                                obj.setIdentity(identity);
                                obj.setDelete(true);
                                final String deleteSql = getDeleteSQL(_schema, _result, identity, action);
                                final PreparedStatement deleteStmt = getStatement(mConn, deleteSql);
                                executeStatement(deleteStmt, false);
                                closeStatement(deleteStmt);
                                break;
                            }
                            else {
                                // object not found: skip it and move on to the next row
                                final String skipIdentity = identity;
                                log.info(() -> "Object <" + skipIdentity + "> not found, might not be present in this partition, so skipping it.....");
                            }
                        }
                    } catch(SQLException ex) {
                        throw new ConnectorException(ex);
                    }
                }
                else {
                    // The previous object's identifier is passed so assembly can tell where the
                    // last object ended.
                    obj = assembleObject(getSchema(), _result, mConn, _ruleState, _lastIdentifier);
                }
                toXml(obj);

                // This is recorded after every object, so the next assembleObject call sees the
                // identifier of the object just returned.
                setLastIdentifier(obj);
            }
            catch (final ConnectorException e) {
                log.error(()-> "ConnectorException in getNext method ",e);
               if (jdbcExcBucket) {
                  // This path applies only when jdbcExcBucket, useExecuteQuery and delta
                  // aggregation are all on, and the cause is that SQL Server message.
                  if (e.getCause() != null && e.getCause().toString().contains("com.microsoft.sqlserver.jdbc.SQLServerException: The statement did not return a result set")
                       && getBooleanAttribute("useExecuteQuery") && _isDeltaAggregation) {

                     String jdbcAggregationError = new Message(Message.Type.Info, "jdbc_msg_with_suggestion", InvalidConfigurationException.class.getSimpleName(),new Message(Message.Type.Info, "con_iterate_conf_jdbc_delta_exception_error_suggestion").toString(),
                                                              new Message(Message.Type.Info, null, JDBCExceptionOperationTypes.ITERATE,null).toString()).toString();
                     // Callers treat NoSuchElementException as the end of the data, so iteration
                     // stops with a suggestion message instead of failing outright.
                     throw new NoSuchElementException(jdbcAggregationError + e); // Throwing as NoSuchElementException to terminate the iteration.

                  } else {
                     throw new RuntimeException(e);
                  }
               } else {
                  throw new RuntimeException(e);
               }
            }
            return obj;
        }

        private void setLastIdentifier(ResourceObject obj) {
            _lastIdentifier = buildIdentifier(obj);
        }

        @Override
        public void close() {
            // Resources are closed result, then statement, then connection, releasing each child
            // before its parent.
            closeResult(_result);
            closeStatement(_statement);
            closeConnection(_connection);
            clearMap(_lastRoMap);
            _connection = null;
            _statement = null;
            _result = null;
        }
    }
    /**
     * This is an inner class that simplifies finding column information from a
     * SQL statement.
     */
    static class ParsedSQLStatement
    {
        /**
         * This is an inner class that represents a single column in a select statement.  It holds
         * information about the prefix, the column, and any alias (if specified).
         */
        public class Column
        {
            private String prefix;
            private String column;
            private String alias;

            /**
             * Constructor.
             *
             * @param  columnSpec  The column specification (eg - user.Firstname AS FirstName)
             *
             * @throws  ParseException  if there is a problem getting the column details from the SQL.
             */
            public Column(String columnSpec) throws ParseException
            {
                columnSpec = columnSpec.trim();
                String[] components = columnSpec.split(" ");
                if ( components.length > 1 ) {
                    if ( components.length > 3 ) {
                        throw new ParseException("Column definition has too many spaces: " + columnSpec);
                    }
                    if ( components.length == 3 ) {
                        // Should have AS column_alias.
                        if ( !"as".equalsIgnoreCase(components[1]) ) {
                            throw new ParseException("Expected 'AS' to alias a column: " + columnSpec);
                        }
                        alias = components[2];
                    } else if ( components.length == 2 ){
                        // Should have column_name column_alias (without AS).
                        alias = components[1];
                    }
                }

                // See if we have a prefix.
                String prefixAndCol = components[0];
                int dotIdx = prefixAndCol.indexOf('.');
                if (-1 != dotIdx) {
                    prefix = prefixAndCol.substring(0, dotIdx);
                    column = prefixAndCol.substring(dotIdx + 1);
                } else {
                    column = prefixAndCol;
                }
            }

            /**
             * Returns true if this column is referenced by the given column or alias.
             */
            public boolean isEqual(String columnOrAlias)
            {
                String cleanedAlias = clean(alias);
                String cleanedColumn = clean(column);
                return (((null != cleanedAlias) && cleanedAlias.equals(columnOrAlias)) || cleanedColumn.equals(columnOrAlias));
            }

            private String clean(String col)
            {
                if (null != col) {
                    if (col.startsWith("`") && (col.length() > 1)) {
                        col = col.substring(1);
                    }
                    if (col.endsWith("`") && (col.length() > 1)) {
                        col = col.substring(0, col.length() - 1);
                    }
                }
                return col;
            }

            public String getPrefix()
            {
                return this.prefix;
            }


            public String getColumn()
            {
                return this.column;
            }


            public String getAlias()
            {
                return this.alias;
            }

            /**
             * Format the select column for this column.  This puts the prefix on
             * if it exists.
             */
            public String formatSelectColumn()
            {
                String select = this.column;
                if (null != this.prefix) {
                    select = this.prefix + "." + select;
                }
                return select;
            }
        }

        /**
         * This is an exception class thrown if there is a problem parsing the SQL.
         */
        public class ParseException extends ConnectorException {
            /**
             * Constructor.
             *
             * @param  message  The exception message.  This will be suffixed with the SQL.
             */
            public ParseException(String message) {
                super(message + "; SQL = " + originalSQL);
            }
        }

        private String originalSQL;
        private String lowerCaseSQL;
        private List<Column> selectedColumns;

        /**
         * Constructor.
         *
         * @param  sql  The SQL to parse.
         */
        public ParsedSQLStatement(String sql) throws ParseException
        {
            // Strip off the ending ";" if it exists.
            sql = sql.trim();
            if ( sql.endsWith(";") ) {
                sql = sql.substring(0, sql.length()-1);
            }
            this.originalSQL = sql;
            this.lowerCaseSQL = sql.toLowerCase().trim();
            this.selectedColumns = new ArrayList<Column>();
            this.parse();
        }

        private void parse() throws ParseException
        {
            parseSelectColumns();
        }

        private void parseSelectColumns() throws ParseException
        {
            // The first set of non-whitespace after SELECT and (optional) DISTINCT.
            // IE - select DISTINCT tab.col1, tab.col2, col3 AS fullthing...
            if ( !lowerCaseSQL.startsWith("select") )
            {
                throw new ParseException("SQL must start with a SELECT keyword.");
            }

            // We probably should then find a FROM keyword, so lets figure out the
            // indexes we should search for columns between.
            int columnsStartIdx = "select".length();
            if ( !hasCountDistinct() ) {
              int distinctIdx = getKeywordIndex("distinct");
              if (-1 != distinctIdx) {
                  // Start after the DISTINCT.
                  columnsStartIdx = distinctIdx + "distinct".length();
              }
            }
            // Find the FROM.
            int fromIdx = getKeywordIndex("from", true);

            // Now get the substring and tokenize by comma.
            String columnsString = this.originalSQL.substring(columnsStartIdx, fromIdx);
            String[] columns = columnsString.split(",");
            for (String column : columns) {
                this.selectedColumns.add(new Column(column));
            }
        }

        private boolean hasCountDistinct() throws ParseException
        {
            int searchFromIdx = 0;
            while ( true ) {
              // If we don't find DISTINCT then its not a count(distinct ...) statement
              // since that requires a DISTINCT somewhere.
              int distinctIdx = this.lowerCaseSQL.indexOf("distinct", searchFromIdx);
              if ( -1 == distinctIdx) {
                  return false;
              }

              if ( isPrecededByCount(distinctIdx) ) {
                return true;
              }

              // In case there's a column or alias with the distinct in it!
              searchFromIdx = distinctIdx + 1;
            }
          }


        private boolean isPrecededByCount(int distinctIdx) throws ParseException
        {
            // Walk backwards (before distinct) and see if we have a parentheses before
            // we have a space.
            StringBuilder collected = new StringBuilder();
            boolean foundParen = false;
            for ( int i=distinctIdx-1; i>-1; i-- ) {
                char c = this.lowerCaseSQL.charAt(i);
                if ( '(' == c ) {
                    if ( foundParen ) {
                        throw new ParseException("Found multiple parentheses at column " + (i+1));
                    }
                    foundParen = true;
                } else if ( Character.isWhitespace(c) ) {
                    if ( collected.length() > 0 ) {
                        // Found the end of the stuff between the opening ( and DISTINCT.
                        break;
                    }
                } else {
                    // Add it to our string in reverse.
                    collected.insert(0, c);
                }
            }

            // Should now have "count".  Return whether or not we have that.
            return "count".equals(collected.toString());
        }

        /**
         * Return the index of the given keyword lowercased within the lowercased SQL.
         * If its not found, -1 will be returned.
         *
         * @throws  ParseException  If the keyword is not surrounded by whitespace.
         */
        private int getKeywordIndex(String keyword) throws ParseException {
            return getKeywordIndex(keyword, false);
        }

        /**
         * Return the index of the given keyword lowercased within the lowercased SQL.
         * If its not found and required, a ParseException will be thrown.  Otherwise,
         * -1 will be returned.
         *
         * @throws  ParseException  If the keyword is not found and required, or is not
         *                          surrounded by whitespace.
         */
        private int getKeywordIndex(String keyword, boolean required) throws ParseException {
            int idx = this.lowerCaseSQL.indexOf(keyword.toLowerCase());
            if ( -1 == idx ) {
                if ( required ) {
                    throw new ParseException("SQL must contain the " + keyword + " keyword");
                }
                return -1;
            }

            // Ensure we have whitespace before it.
            if ( idx > 0 ) {
                ensureWhitespace(idx-1);
            }

            int endIdx = idx + keyword.length();
            if ( this.originalSQL.length() > endIdx ) {
                ensureWhitespace(endIdx);
            }
            return idx;
        }

        /**
         * Ensure that the character at the given index is whitespace.  If it is not, a
         * ParseException will be thrown.
         *
         * @throws  ParseException  If the character is not whitespace.
         */
        private void ensureWhitespace(int idx) throws ParseException {
            char c = this.originalSQL.charAt(idx);
            if ( !Character.isWhitespace(c) ) {
                throw new ParseException("Expected whitespace at column " + (idx+1));
            }
        }

        /**
         * Return the column statement for the select statement of the given column or alias.
         */
        public String getSelectColumn(String columnOrAlias) {
            for (Column col : this.selectedColumns) {
                if (col.isEqual(columnOrAlias)) {
                    return col.formatSelectColumn();
                }
            }

            // If we dont' find a match, just return what was sent in.
            return columnOrAlias;
        }

        public String addWhereCondition(String filterString) throws ParseException {
            String modifiedFilter = null;

            // Keywords that can come after the "where".
            int whereIdx = getKeywordIndex("where");
            int groupByIdx = getKeywordIndex("group by");
            int havingIdx = getKeywordIndex("having");
            int orderByIdx = getKeywordIndex("order by");
            int updatabilityIdx = getKeywordIndex("for read only");
            if(-1 == updatabilityIdx) {
                updatabilityIdx = getKeywordIndex("for update");
            }

            // Find the index of the next keyword.  Just default to the end of the string.
            int nextClauseIdx = getFirstIndex(groupByIdx, havingIdx, orderByIdx, updatabilityIdx);
            if(-1 == nextClauseIdx) {
                // No next clause - go to the end of the original statement.
                nextClauseIdx = this.originalSQL.length();
            }

            // If we have where, add to it and figure out the new string.  Otherwise,
            // insert a where clause before the next clause.
            if ( -1 != whereIdx) {
                // We have an existing where clause.  Insert the dynamic one in there.
                int currentFilterStartIdx = whereIdx + "where ".length();
                int currentFilterEndIdx = nextClauseIdx;
                String currentFilter = this.originalSQL.substring(currentFilterStartIdx, currentFilterEndIdx);
                currentFilter = currentFilter.trim();

                // Wrap the filters.
                String newFilter = filterString + " AND (" + currentFilter +") ";
                StringBuilder sb = new StringBuilder(this.originalSQL);
                sb.replace(currentFilterStartIdx, currentFilterEndIdx, newFilter);
                modifiedFilter = sb.toString();
            } else {
                // Insert a where clause at the next index.
                StringBuilder sb = new StringBuilder(this.originalSQL);
                sb.insert(nextClauseIdx, " WHERE " + filterString + " ");

                modifiedFilter = sb.toString();
            }

            // Strip whitespace off the end if necessary.
            return modifiedFilter.trim();
        }

        private static int getFirstIndex(int ... indexes) {
            for (int idx : indexes) {
                if (idx > -1) {
                    return idx;
                }
            }
            return -1;
        }
    }

    /**
     * This is an inner class that simplifies dealing with the escaping java strings properly
     * within a SQL statement.
     */
    class SQLFilterVisitor extends Filter.BaseFilterVisitor
    {
        /** The string that holds the SQL filter string */
        private StringBuilder sb;

        /** Constructor. */
        public SQLFilterVisitor() {
            this.sb = new StringBuilder();
        }

        public String getStringValue() {
            return this.sb.toString();
        }

        @Override
        public void visitAnd(Filter.CompositeFilter filter) throws GeneralException {
            visitComposite(filter, "AND");
        }

        @Override
        public void visitOr(Filter.CompositeFilter filter) throws GeneralException {
            visitComposite(filter, "OR");
        }

        @Override
        public void visitNot(Filter.CompositeFilter filter) throws GeneralException {
            // Negate the whole group, also when it has a single child.
            this.sb.append("NOT ");
            visitComposite(filter, "NOT");
        }

        private void visitComposite(Filter.CompositeFilter filter, String op) throws GeneralException {
            String conjunct = "";
            this.sb.append("(");
            for (Filter f : filter.getChildren()) {
                this.sb.append(conjunct);
                f.accept(this);
                conjunct = " " + op + " ";
            }
            this.sb.append(')');
        }

        @Override
        public void visitEQ(Filter.LeafFilter filter) {
            visitComparison(filter, "=");
        }

        @Override
        public void visitNE(Filter.LeafFilter filter) {
            visitComparison(filter, "!=");
        }

        @Override
        public void visitLT(Filter.LeafFilter filter) {
            visitComparison(filter, "<");
        }

        @Override
        public void visitGT(Filter.LeafFilter filter) {
            visitComparison(filter, ">");
        }

        @Override
        public void visitLE(Filter.LeafFilter filter) {
            visitComparison(filter, "<=");
        }

        @Override
        public void visitGE(Filter.LeafFilter filter) {
            visitComparison(filter, ">=");
        }

        private void visitComparison(Filter.LeafFilter filter, String op) {
            String property = (String) applySQLIgnoreCase(filter.getProperty(), filter.isIgnoreCase());
            Object val = applyJavaIgnoreCase(escapeSQLValue(filter.getValue()), filter.isIgnoreCase());
            this.sb.append(property).append(" ").append(op).append(" ").append(val);
        }

        @Override
        public void visitIn(Filter.LeafFilter filter) throws GeneralException {
            String property = (String) applySQLIgnoreCase(filter.getProperty(), filter.isIgnoreCase());
            Object val =
                applyJavaIgnoreCase(escapeSQLValue(filter.getValue()), filter.isIgnoreCase());

            if (!(val instanceof Iterable) && !(val instanceof Object[])) {
                throw new GeneralException("An 'in' filter must have an array " +
                        "or collection value.");
            }

            this.sb.append(property).append(" IN (");

            String sep = "";
            if (val instanceof Iterable) {
                for (Object current : (Iterable) val) {
                    this.sb.append(sep);
                    this.sb.append(applyJavaIgnoreCase(escapeSQLValue(current), filter.isIgnoreCase()));
                    sep = ", ";
                }
            } else if (val instanceof Object[]) {
                Object[] objs = (Object[]) val;
                for (Object current : objs) {
                    this.sb.append(sep);
                    this.sb.append(applyJavaIgnoreCase(escapeSQLValue(current), filter.isIgnoreCase()));
                    sep = ", ";
                }
            }

            this.sb.append(')');
        }

        @Override
        public void visitLike(Filter.LeafFilter filter) {
            String property = (String) applySQLIgnoreCase(filter.getProperty(), filter.isIgnoreCase());
            Object val = applyJavaIgnoreCase(escapeSQLValue(filter.getValue()), filter.isIgnoreCase());

            // Escape the value without quotes so it can be placed inside the LIKE pattern.
            val = applyJavaIgnoreCase(escapeSQLValue(filter.getValue(), false), filter.isIgnoreCase());

            this.sb.append(property).append(" LIKE '");
            this.sb.append(filter.getMatchModeString((String)val, "%"));
            this.sb.append("'");
        }

        @Override
        public void visitIsNull(Filter.LeafFilter filter) {
            this.sb.append(filter.getProperty()).append(" IS NULL");
        }

        @Override
        public void visitNotNull(Filter.LeafFilter filter) {
            this.sb.append(filter.getProperty()).append(" IS NOT NULL");
        }
    }
}
