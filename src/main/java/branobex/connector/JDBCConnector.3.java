package branobex.connector;

import connector.common.Util;
import connector.common.logging.ConnectorLogger;
import java.sql.CallableStatement;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import branobex.object.Permission;
import branobex.object.ResourceObject;
import branobex.object.Schema;
import branobex.tools.GeneralException;

public class JDBCConnector extends AbstractConnector {
    private static ConnectorLogger log;
    
    private boolean isCallFromAddDirectPermissions;

    // First row of the next object, read ahead while merging rows.
    private Map<String, Object> _lastRoMap;

    // Set once the read-ahead row has been handed out as the final object.
    private boolean _exit;
    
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
            vars.put("identity", identity);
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
                        new ConnectorException(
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
}
