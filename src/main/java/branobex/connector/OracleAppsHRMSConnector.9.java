package branobex.connector;
import connector.common.logging.ConnectorTracingAspect;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.NoSuchElementException;

import org.apache.commons.logging.Log;
import org.aspectj.lang.JoinPoint;
import org.aspectj.runtime.internal.Conversions;
import org.aspectj.runtime.reflect.Factory;
import branobex.connector.oraclehrms.OracleHRMSExceptionOperationTypes;
import branobex.object.ResourceObject;
import branobex.object.Schema;
import branobex.tools.Message;

public class OracleAppsHRMSConnector extends JDBCConnector
{ 
    private static Log log;

    private boolean useEnhancedAggregation;
    private boolean isValidUserAggCalled;
    private int hrmsAggreQueryBatchSize;
    Map<String, String> mapOfIdentityToSkipDuplicate;
    private boolean isgroupAggCalled;
    private ObjectType _currObjType;

    enum ObjectType {
        UNKNOWN,ACCOUNT,ROLE,
    }

    protected class OracleAppsHRMSObjectIterator extends JDBCConnector.JDBCObjectIterator
    {
        Map<String, Object> _ops;
        protected ResourceObject _next;
        protected ResultSet _result;
        protected Schema _schema;
        protected Connection _connection;
        protected PreparedStatement _statement;
        private List<String> _personIDs;
        protected List<ResourceObject> _nextList;

        public OracleAppsHRMSObjectIterator(Schema schema, PreparedStatement statement, ResultSet result,
                Connection con, Map<String, Object> options) throws SQLException
        {
            super(schema, statement, result, con);
            this._ops = options;
            this._connection = con;
            this._result = result;
            this._statement = statement;
            this._schema = schema;
            this._nextList = new ArrayList<ResourceObject>();
            this.init();
        }

        public void init() throws SQLException
        {

            
            _personIDs = new ArrayList<String>();

            while (_result.next())
            {
                String individualResult = (String) _result.getString("PERSON_ID");

                _personIDs.add(individualResult);

            }

            closeOpenCursors();
        }

        public boolean hasNext()
        {
            boolean status = true;
            boolean isPersonIdsExists = false;
            // Clears the per-record log identity so messages from this call are not tagged with
            // the previous record's ID.
            LoggerUtil.unsetNativeIdentity();
            try
            {
                // Account aggregation drains the person IDs until one of them yields an object. An
                // ID that yields nothing, or whose identity was already returned, loops on to the
                // next ID.
                if (_currObjType == ObjectType.ACCOUNT) {
                    boolean gotData = false;
                    while (!gotData) {
                        if (useEnhancedAggregation) {
                            // First phase: IDs from the initial query are resolved one at a time
                            // through the proxy-user lookup.
                            if (!isValidUserAggCalled && !_personIDs.isEmpty()) {
                                String id = _personIDs.remove(0);
                                LoggerUtil.setNativeIdentity(id);
                                gotData = checkCreatedByBranobexUser(id);
                            }
                            else if (isValidUserAggCalled && !_personIDs.isEmpty()) {
                                // Objects left over from an earlier batch are handed out through
                                // next() before another batch is fetched.
                                if (_nextList.isEmpty()) {
                                    List ids = getBatchPersonId(hrmsAggreQueryBatchSize);
                                    // Tells populateObject whether more IDs remain after this
                                    // batch.
                                    if (!_personIDs.isEmpty()) {
                                        isPersonIdsExists = true;
                                    }
                                    gotData = checkResourceObjectStatusForIds(ids, isPersonIdsExists);
                                } else {
                                    status = true;
                                    break;
                                }
                            } else if (isValidUserAggCalled && _personIDs.isEmpty()) {
                                if (!_nextList.isEmpty()) {
                                    status = true;
                                    break;
                                } else {
                                    status = false;
                                    break;
                                }
                            } else if ( !isValidUserAggCalled && _personIDs.isEmpty()) {
                                isValidUserAggCalled = true;
                                closeOpenCursors();
                                _statement = getStatement(_connection, iterateObjectsSQLForAllValidEmpAndContractors());
                                _result = executeStatement(_statement, true);
                                // A non-empty result returns false, so the loop goes on into the
                                // batch branch with the new IDs.
                                gotData = initValidAggQuery();
                            } else {
                                status = false;
                                break;
                            }
                        }
                        else {
                            if (!_personIDs.isEmpty()) {
                                String id = _personIDs.remove(0);
                                LoggerUtil.setNativeIdentity(id);
                                gotData = checkResourceObjectStatus(id);
                            } else {
                                status = false;
                                break;
                            }
                        }
                    }
                } else if (_currObjType == ObjectType.ROLE) {
                    // Group aggregation is only supported with enhanced aggregation.
                    if (!useEnhancedAggregation) {
                        throw new RuntimeException(new Message("con_oracle_hrms_not_groupagg_without_useenhanced").getLocalizedMessage());
                    }else {
                        // Exactly one group object is produced per iterator. isgroupAggCalled
                        // makes every later call return false.
                        if (_nextList != null && !isgroupAggCalled) {
                            _nextList.add(groupAggregation());
                            isgroupAggCalled = true;
                            status = true;
                        } else {
                            status = false;
                        }
                    }
                 }
            }
            catch (Exception e)
            {
            	// ORA-00942 (table or view does not exist) is reported as an
            	// insufficient-permission message rather than a generic failure.
            	if(e.getMessage() != null && e.getMessage().contains("ORA-00942"))
    			{
    				throw new NoSuchElementException(new Message(Message.Type.Info,
    						"ora_hrms_msg_with_suggestion",InsufficientPermissionException.class.getSimpleName(),
    						new Message(Message.Type.Info,"con_aggregate_oracle_hrms_insufficientPermission_exception_00942_suggestion").toString(),
    						new Message(Message.Type.Info,"con_aggregate_oracle_hrms_insufficientPermission_exception_00942_error",
    								OracleHRMSExceptionOperationTypes.ITERATE,null).toString()).toString()+e);
    			}
            	else
    				throw new RuntimeException(e);
            }
 
            return status;
        }

        /**
         * Replaces the ID list with the PERSON_IDs of the current result set and closes its
         * cursors. Returns true only when that result had no rows.
         */
        public boolean initValidAggQuery() throws SQLException
        {
            _personIDs = new ArrayList<String>();
            while (_result.next()) {
                String individualResult = _result.getString("PERSON_ID");

                _personIDs.add(individualResult);
            }
            closeOpenCursors();
            return _personIDs.isEmpty();
        }

        /**
         * Takes up to the batch size from the head of the list. The sublist is copied before
         * removal because subList is a view of _personIDs. removeAll drops every equal ID, not
         * just the first. With batch size 2, [a, b, c, a] gives the batch [a, b] and leaves [c].
         */
        private List<String> getBatchPersonId(int batchSizeForHRMSEnhancedAgg) {
            List personIds = new ArrayList<String>();
            if (!_personIDs.isEmpty()) {
                if (_personIDs.size() >= batchSizeForHRMSEnhancedAgg) {
                    personIds.addAll(_personIDs.subList(0, batchSizeForHRMSEnhancedAgg));
                    this._personIDs.removeAll(personIds);
                } else {
                    personIds.addAll(_personIDs);
                    this._personIDs.removeAll(personIds);
                }
            }
            return personIds;
        }

        /**
         * Queues the object for the given person only if its identity has not been returned
         * before. A null result, a duplicate or ObjectNotFoundException all give false, so hasNext
         * moves on to the next ID. Any other exception ends the iteration.
         */
        public boolean checkCreatedByBranobexUser(String id) throws ObjectNotFoundException
        {
            boolean resourceObjectStatus = false;
            ResourceObject ro = null;
            
            try
            {
    				ro = aggregationQueryForProxyUser(_schema, _connection,id, _ops);

    				if (null != ro) {
                        String identity = ro.getIdentity();

                        // Shared with the batch phase, so an identity returned here is not
                        // returned again there.
                        if (!mapOfIdentityToSkipDuplicate.containsKey(identity)) {
                            resourceObjectStatus = true;

                            this._nextList.add(ro);

                            mapOfIdentityToSkipDuplicate.put(identity, identity);
                        }

                    }        		
                }
            catch (ObjectNotFoundException exception)
            {
                if (log.isWarnEnabled())
                    log.warn("ObjectNotFoundException in checkResourceObjectStatus method for identity "+id + " Exception : "+exception); 

            }
            catch (Exception e)
            {
                if (log.isWarnEnabled())
                    log.warn("RuntimeException in checkResourceObjectStatus method for person ID "+id + " Exception : "+e); 
                throw new RuntimeException(e);
            }

            return resourceObjectStatus;
        }

        /**
         * Non-enhanced path. The single result is kept in _next, and a missing person is logged
         * and skipped rather than failing the aggregation.
         */
        public boolean checkResourceObjectStatus(String id) throws ObjectNotFoundException
        {
            boolean resourceObjectStatus = false;
            try
            {
            	
                _next = populateObject(_schema, _connection, id, _ops, null, null, false);

                if (null != _next)
                    resourceObjectStatus = true;

            }
            catch (ObjectNotFoundException exception)
            {
                if (log.isWarnEnabled())
                    log.warn("ObjectNotFoundException in checkResourceObjectStatus method for identity "+id + " Exception : "+exception); 

            }
            catch (Exception e)
            {
                if (log.isWarnEnabled())
                    log.warn("RuntimeException in checkResourceObjectStatus method for person ID "+id + " Exception : "+e); 
                throw new RuntimeException(e);
            }

            return resourceObjectStatus;
        }

        /**
         * populateObject may return one object in _next or fill _nextList for the whole batch.
         * Either counts as data.
         */
        public boolean checkResourceObjectStatusForIds(List<String> personIds, boolean isPersonIdsExists)
                throws ObjectNotFoundException
        {
            boolean resourceObjectStatus = false;
            try {
                this._next = populateObject(this._schema, this._connection, null, this._ops, personIds,
                        this._nextList, isPersonIdsExists);

                if ((null != this._next) || (!this._nextList.isEmpty())) {
                    resourceObjectStatus = true;
                }
                // A lone object whose identity was already returned is treated as no data.
                if (this._next != null && this._nextList.isEmpty() &&
                        mapOfIdentityToSkipDuplicate.containsKey(this._next.getIdentity())) {
                    resourceObjectStatus = false;
                }
            } catch (ObjectNotFoundException exception) {
                if (log.isWarnEnabled())
                    log.warn("ObjectNotFoundException in checkResourceObjectStatusForIds method for identity "
                            + personIds + " Exception : " + exception);
            } catch (Exception e) {
                if (log.isWarnEnabled())
                    log.warn("RuntimeException in checkResourceObjectStatusForIds method for person ID " + personIds
                            + " Exception : " + e, e);
                throw new RuntimeException(e);
            }

            return resourceObjectStatus;
        }

        public ResourceObject next() throws NoSuchElementException
        {
            ResourceObject nextResourceObject = null;
            // Without enhanced aggregation, _next is returned without being cleared. Each hasNext
            // call is expected to refresh it.
            if (!useEnhancedAggregation)
            {
                if (_next == null)
                    throw new NoSuchElementException();
                nextResourceObject = _next;

            }
            else
            {
                if (_nextList == null || _nextList.isEmpty())
                {
                    throw new NoSuchElementException();
                }
                // Sets the log identity to the record being handed out.
                nextResourceObject = _nextList.remove(0);
                LoggerUtil.setNativeIdentity(nextResourceObject.getIdentity());
            }

            return nextResourceObject;
        }

        /**
         * Failures are logged and swallowed so that close() still reaches the connection.
         */
        public void closeOpenCursors()
        {
            try
            {
                closeStatement(_statement);
                closeResult(_result);
            }
            catch(Exception e)
            {
                if (log.isErrorEnabled())
                    log.error("Exception in closeOpenCursors ",e);
            }
        }

        public void close()
        {
            closeOpenCursors();                
            try
            {               
                if(_connection != null)
                {
                    
                        _connection.close();
                        _connection = null;
                }
            }
            catch (SQLException e)
            {
                if (log.isErrorEnabled())
                    log.error("Failure closing JDBC connection: " + e.getMessage(), e);
            }

            // Fields are cleared even when closing the connection failed.
            _connection = null;
            _statement = null;
            _result = null;
            
        }


    }


}
