package branobex.connector;

import connector.common.Util;
import connector.common.logging.ConnectorLogger;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import branobex.object.Attributes;
import branobex.object.Filter;
import branobex.object.ResourceObject;
import branobex.object.Schema;

/**
 * Connector that queries a JDBC resource and converts the results
 * into resource objects.
 *
 * <p>Configuration attributes</p>
 *
 * <ul>
 *  <li>resultSetType - set to "TYPE_FORWARD_ONLY" to force the cursor to be forward
 *                      only and thus conserve memory.</li>
 *  <li>resultSetConcurrancy - set to "CONCUR_UPDATABLE" to force the cursor to
 *                            be updatable.</li>
 *  </ul>
 */
public class JDBCConnector extends AbstractConnector  {
    
	private static ConnectorLogger log = ConnectorLogger.getLogger(JDBCConnector.class);
	
    /**
     * Flag to indicate if this call is from addDirectPermissions.
     */
    private boolean isCallFromAddDirectPermissions;
    
    private String maskedSQL;
    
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
				
				final String s1 = Util.otos(objExstingVal);
				final String s2 = Util.otos(obj);
				// The comparison is exact and case-sensitive.
				if (s2.compareTo(s1) == 0) {
					matchingCriteria++;
				} else {
					log.debug(()->"Index value for ["+index+"] didn't match."+s1+" "+s2);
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

}
