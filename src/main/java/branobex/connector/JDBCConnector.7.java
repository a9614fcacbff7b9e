package branobex.connector;

import connector.common.Util;
import connector.common.logging.ConnectorLogger;
import java.lang.reflect.Constructor;
import java.lang.reflect.InvocationTargetException;
import java.sql.CallableStatement;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.regex.Pattern;
import java.util.stream.Collectors;

import branobex.object.Schema;
import branobex.tools.GeneralException;

public class JDBCConnector extends AbstractConnector {

    /**
     * The logger.
     */
    private static ConnectorLogger log;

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
    protected void updateConnectionMapWithProperties(final HashMap<String, Object> connectionMap,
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

}
