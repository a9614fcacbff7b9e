package branobex.connector;

import connector.common.Util;
import connector.common.logging.ConnectorLogger;
import java.sql.CallableStatement;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import branobex.connector.jdbc.JDBCExceptionOperationTypes;
import branobex.connector.sqlloader.SQLLoaderExceptionOperationTypes;
import branobex.connector.util.JDBCUtil;
import branobex.object.AttributeDefinition;
import branobex.object.Attributes;
import branobex.object.Filter;
import branobex.object.Partition;
import branobex.object.ResourceObject;
import branobex.object.Schema;
import branobex.tools.CloseableIterator;
import branobex.tools.GeneralException;
import branobex.tools.Message;

/**
 * An Identity Connector that can read identity information from
 * JDBC datasources.
 *
 */
public class JDBCConnector extends AbstractConnector {

    ////////////////////////////////////////////////////////////////////
    //
    // Static variables
    //
    ////////////////////////////////////////////////////////////////////

    /**
     * Constants used for logging purpose.
     */
    private static ConnectorLogger log = null;
  
    // ----------------------------------------------------------
    //
    // Instance variables
    //
    // ----------------------------------------------------------

    /**
     * Constant for connector-sqlloader type
     */
    public static String CONNECTOR_SQLLOADER_TYPE;

    /**
     * Current execution state.
     */
    private JDBCExceptionOperationTypes  _currOpType;

    /**
     * Current execution state for the SQL loader connector.
     *
     */
    private SQLLoaderExceptionOperationTypes  _sqlloadercurrOpType;

    /**
     * flag whether or not the connector is of type jdbc-sqlldr
     */
    private boolean isSQLLoaderConn = false;

    /**
     * The JDBC connections used by the connector.
     */
    private Connection mConn;
  /**
     * The object type currently being iterated.
     */
    private String currObjType;
   /**
     * Property for application name.
     *
     */
    private String appName;


    /**
     * Property for flag: if Delta Aggregation selected.
     *
     */
    private boolean _isDeltaAggregation;

    /**
     * Flag whether the configured driver class is an Oracle driver.
     *
     */
    private boolean _isOracleDatabase;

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

}
