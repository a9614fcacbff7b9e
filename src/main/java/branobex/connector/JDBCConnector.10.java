package branobex.connector;
import connector.common.logging.ConnectorLogger;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;
import java.util.NoSuchElementException;

import branobex.connector.jdbc.JDBCExceptionOperationTypes;
import branobex.object.ResourceObject;
import branobex.object.Schema;
import branobex.tools.Message;

/**
 * Generic connector for database resources via JDBC.
 */
public class JDBCConnector extends AbstractConnector {

    private static ConnectorLogger log;

    private Connection mConn;

    private String currObjType;
    private String appName;

    private Map<String, Object> _lastRoMap;

    private boolean _isDeltaAggregation;
    private boolean jdbcExcBucket;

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
}
