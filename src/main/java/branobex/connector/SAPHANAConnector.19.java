package branobex.connector;
import connector.common.logging.ConnectorLogger;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.List;
import java.util.Map;
import java.util.NoSuchElementException;
import branobex.object.Filter;
import branobex.object.ResourceObject;
import branobex.object.Schema;

@SuppressWarnings("unused")
public class SAPHANAConnector extends JDBCConnector {
	private static final ConnectorLogger log = new ConnectorLogger(SAPHANAConnector.class);
	private long _lastEntityName;
	private int _pageSize;

	private PreparedStatement _aggregatePreparedStatement;
	private PreparedStatement _rolePreparedStatement;
	private PreparedStatement _rolePreparedStatementWithoutSchema;
	private PreparedStatement _rolePreparedStatementWithSchema;
	private PreparedStatement _privilegePreparedStatement;
	private int currentCount;
	private String _applicationName;
	private Map<String, String> queryMap;
	private ObjectType _currObjType;
	private List<String> _columnList; 

	protected class SAPHANAIterator extends JDBCObjectIterator {
		public SAPHANAIterator(Connection connection, ResultSet result, Schema schema, Filter filter, Map<String, Object> ops) {
			super(connection, result, schema, filter, ops);
			this._connection = connection;
			this._result = result;
			this._schema = schema;
			this._filter = filter;
			this._ops = ops;
			this._timeTakenForOnePage = System.currentTimeMillis();
		}

		// Switches to the future dated users query once the active accounts are exhausted.
		private boolean fetchFutureDatedRecords() throws ConnectorException, SQLException {
			boolean hasNextStatus = false;
			// Only account aggregation switches to the future dated query, and only while the map
			// still holds its SQL.
			if (_currObjType == ObjectType.ACCOUNT && queryMap != null && queryMap.containsKey("futureDatedUsersSQL")) {
				do {
					log.debug(() -> "Time taken in milliseconds for aggregating all ACTIVE accounts with page size: " + _pageSize + " is: " + (System.currentTimeMillis() - _timeTakenForOnePage));

					closeStatement(_aggregatePreparedStatement);
					closeResult(this._result);

					final String sqlForFutureDatedUsers = queryMap.get("futureDatedUsersSQL");
					// The key is removed before the query runs, so the loop condition is false
					// after the first pass and the switch happens at most once per iterator.
					queryMap.remove("futureDatedUsersSQL");
					log.debug(() -> "Count of accounts aggregated in previous category is : " + currentCount);
					log.debug(() -> "Sql query for aggregating next category of accounts is : " + sqlForFutureDatedUsers);
					// Count and last entity restart at 0 and -1 for the new category of accounts.
					currentCount = 0;
					_lastEntityName = -1L;
					_aggregatePreparedStatement = this._connection.prepareStatement(sqlForFutureDatedUsers);
					this._result = getResultSet(this._connection, this._schema, this._filter, this._ops);

					if (this._result.next()) {
						// The second query may return different columns, so the list is rebuilt
						// from the new result set.
						_columnList = null;
						_columnList = getColumnNamesAndLabels(this._result);
						++currentCount;
						populateResourceObject();
						hasNextStatus = true;
					}
				} while (!hasNextStatus && queryMap.containsKey("futureDatedUsersSQL"));
			}
			return hasNextStatus;
		}

		@Override
		public ResourceObject next() {
			// This does not advance; repeated calls return the same object until _next changes.
			if (this._next != null) {
				return this._next;
			}
			throw new NoSuchElementException();
		}

		@Override
		public void close() {
			// Statements go first, then the result set, then the connection. The column list is
			// cleared as well.
			this.closeStatements();
			closeResult(this._result);
			closeConnection(this._connection);
			_columnList = null;
			if (_currObjType == ObjectType.ACCOUNT) {
				log.debug(() -> "Time taken in milliseconds for aggregating all accounts with page size: " + _pageSize + " is: " + (System.currentTimeMillis() - _timeTakenForOnePage));
			}
		}

		private void closeStatements() {
			closeStatement(_aggregatePreparedStatement);
			closeStatement(_rolePreparedStatement);
			closeStatement(_rolePreparedStatementWithSchema);
			closeStatement(_rolePreparedStatementWithoutSchema);
			closeStatement(_privilegePreparedStatement);
		}
		
		/**
		 * Closes the current result set before querying the next chunk. Returns true only when
		 * that chunk has at least one row.
		 */
		public boolean getNextChunkofUsers(Filter filter, Map<String, Object> options) throws ConnectorException {
			boolean moreChunksToFetch = false;
			log.debug(() -> "Fetch Next Entity for application : " + _applicationName + " after " + _lastEntityName);
			try {
				if (_currObjType == ObjectType.ACCOUNT) {
					log.debug(() -> "Time taken in milliseconds for aggregating a chunk of accounts with page size: " + _pageSize + " is: " + (System.currentTimeMillis() - _timeTakenForOnePage));
				}
				closeResult(this._result);
				this._result = getResultSet(this._connection,this._schema,filter, options);					
				if (this._result.next()) {						
					++currentCount;
					// populate resource object with new values..
					populateResourceObject();
					moreChunksToFetch = true;
				} else {
					log.debug(() -> "No more data to fetch");
				}					
			} catch (ConnectorException ex) {
				// Connector exceptions pass through unchanged; any other exception is wrapped with
				// its message.
				throw ex;
			} catch (Exception e) {
				throw new ConnectorException(e.getMessage(), e);
			}
			return moreChunksToFetch;
		}
		
		protected ResultSet _result;
		protected Schema _schema;
		protected ResourceObject _next;
		protected Connection _connection;
		Map<String, Object> _ops;
		protected Filter _filter;
		/**
		 * Set once in the constructor and final, so every elapsed time logged from it counts from
		 * iterator creation, not from the start of the current page.
		 */
		private final long _timeTakenForOnePage;
	}

	/*************************************************************************************************/
	/** Types of objects that can be aggregated. */
	/*************************************************************************************************/
	enum ObjectType {
		UNKNOWN, ACCOUNT, CATALOG_ROLE, REPOSITORY_ROLE
	}

}
