package branobex.connector;

import connector.common.logging.ConnectorLogger;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import branobex.object.Filter;
import branobex.object.ResourceObject;
import branobex.object.Schema;

/**
 * SAP HANA JDBC connector. Aggregates accounts, catalog roles and
 * repository roles.
 */
public class SAPHANAConnector extends JDBCConnector {

private static final ConnectorLogger log;
	
	private long _lastEntityName;
	private int _pageSize;
	private PreparedStatement _aggregatePreparedStatement;
	private int currentCount;
	private long totalRecordCount;
	private String _applicationName;
	private Map<String, String> queryMap;
	private ObjectType _currObjType;
	private List<String> _columnList;
	
	enum SAPHANAGroupType {
		CATALOG_ROLES,
		REPOSITORY_ROLES,
		SYSTEM_PRIVILEGES ,
		APPLICATION_PRIVILEGES ;
	}

	enum ObjectType {
		UNKNOWN,
		ACCOUNT,
		CATALOG_ROLE,
		REPOSITORY_ROLE;
	}

	enum PasswordMode {
		INITIAL,
		PERMANENT;
	}

	protected class SAPHANAIterator extends JDBCObjectIterator {

		protected boolean _firstIteration = true;
		protected Iterator<?> _iterator;
		Map<String, Object> _ops;
		protected ResourceObject _next;
		protected ResultSet _result;
		protected Schema _schema;
		protected Connection _connection;
		protected Filter _filter;
		protected String _objectType;
		private final long _timeTakenForOnePage;

		public SAPHANAIterator(Schema schema, ResultSet result, Connection con, Map<String, Object> options, Filter filter, String objectType) {
			
			super(schema, SAPHANAConnector.this._aggregatePreparedStatement, result, con);
			this._ops = options;
			this._result = result;
			this._schema = schema;
			this._connection = con;
			this._filter = filter;
			this._objectType = objectType;
			// Records when the iterator was created; the elapsed time for all active accounts is
			// logged from this.
			this._timeTakenForOnePage = System.currentTimeMillis();
		}

		/************************************************************************
		* Builds the resource object from the current row of the result set
		************************************************************************/
		public void populateResourceObject() throws ConnectorException {
			try {
				// This count covers every category and is reported once iteration ends.
				totalRecordCount++;
				// When a page has just filled, the identity attribute of its last row is read as a
				// long into _lastEntityName. That attribute must therefore be readable as a
				// numeric value.
				if(currentCount == _pageSize){
					String attrName = _schema.getIdentityAttribute();
					_lastEntityName = _result.getLong( attrName );
				}
				log.debug(() -> "Current count : " + currentCount + " of chunksize");
				_next = buildObject(_connection, _schema, _result);
			} catch (Exception e) {
				log.error(() -> "Exception on populateResourceObject for application " + _applicationName, e);
				throw new ConnectorException(e.getMessage(), e);
			}
		}

		@Override
		public boolean hasNext() {

			boolean hasNextStatus = true;
			LoggerUtil.unsetNativeIdentity();
			try {
				if ( _result.next() ) {
					currentCount++;
					populateResourceObject();
				} else {
					// A page shorter than _pageSize means the active query is exhausted. No
					// further chunk is requested; the terminated query runs next, and the
					// future-dated records only if that yields nothing.
					if(currentCount < _pageSize ){
						hasNextStatus = fetchInactiveRecords();
						if(!hasNextStatus)
							hasNextStatus = fetchFutureDatedRecords();
					} else {
						// A full page may have more rows behind it, so the count restarts and the
						// next chunk is fetched. The fallback queries run only once that chunk
						// comes back empty.
						currentCount = 0;
						hasNextStatus = getNextChunkofUsers(_filter, _ops);
						if( ! hasNextStatus ) {
							hasNextStatus = fetchInactiveRecords();
							if(!hasNextStatus)
								hasNextStatus = fetchFutureDatedRecords();
						}
					}
				}
			} catch (Exception e) {
				if(e instanceof NullPointerException) {
					log.error(() -> "Exception on hasNext method for application : " + _applicationName, e);
				} else {
					log.error(() -> "Exception on hasNext method for application : " + _applicationName, e);
					throw new RuntimeException(e);
				}
			}

			boolean hasNextStatusToLog = hasNextStatus;
			log.debug(() -> "hasNextStatus is " + hasNextStatusToLog);
			if(!hasNextStatus && _currObjType != null){
				log.info(() ->  _currObjType + " Aggregation Completed. Total Records :" + totalRecordCount);
			}
			return hasNextStatus;
		}

		// Runs the terminated users query, if one is configured, once the active accounts are exhausted.
		private boolean fetchInactiveRecords() throws ConnectorException, SQLException  {
			boolean hasNextStatus = false;
			if(_currObjType == ObjectType.ACCOUNT && queryMap != null 
					&& queryMap.containsKey( "terminatedUsersSQL" )){
				do{
					
					log.debug(() -> "Time taken in milliseconds for aggregating all ACTIVE accounts with page size: " + _pageSize + " is: " + (System.currentTimeMillis()-_timeTakenForOnePage));
				closeStatement(_aggregatePreparedStatement);
				closeResult(_result);
				
				String sqlForInactiveUsers = queryMap.get( "terminatedUsersSQL" );
				// Removing the key means the terminated users query runs at most once for this
				// queryMap.
				queryMap.remove( "terminatedUsersSQL" );
				log.debug(() -> "Count of accounts aggregated in previous category is : " + currentCount );
				log.debug(() -> "Sql query for aggregating next category of accounts is : " + sqlForInactiveUsers );
				currentCount = 0;
				// Paging state is reset so the new query starts its own count.
				_lastEntityName = -1;
				_aggregatePreparedStatement = _connection.prepareStatement( sqlForInactiveUsers );
				_result = getResultSet(_connection, _schema, _filter,	_ops);

				if ( _result.next() ) {
					// The column list is rebuilt from the new result set, since its columns may
					// differ from the active query's.
					_columnList = null;
					_columnList = getColumnNamesAndLabels( _result );
					currentCount++;
					populateResourceObject();
					hasNextStatus = true;
				}
				}while(!hasNextStatus && queryMap.containsKey( "terminatedUsersSQL" ));
				
			}
			return hasNextStatus;
		}
	}
	
}
