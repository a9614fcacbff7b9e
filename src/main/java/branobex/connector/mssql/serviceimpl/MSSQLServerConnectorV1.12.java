package branobex.connector.mssql.serviceimpl;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.Map;

import org.apache.commons.logging.Log;
import branobex.connector.ConnectorException;
import branobex.connector.JDBCConnector;
import branobex.object.Filter;
import branobex.object.Schema;
import branobex.tools.GeneralException;

public class MSSQLServerConnectorV1 extends JDBCConnector {
    
    private String _finalObjectName;
    public Schema _finalSchema;
    public boolean _no_rows_now;
    public boolean _bAccountWithoutLoginFetched;
    public int _pageSize;
    
    private static final Log _log;

    protected class MssqlObjectIterator extends JDBCObjectIterator {
        
        /**
         * The result set from which records will be pulled.
         */
        protected ResultSet _result;

        /**
         * The schema describing the structure of records that this iterator
         * returns.
         */
        protected Schema _schema;

        /**
         * JDBC database connection.
         */
        protected Connection _connection;

        /**
         * Underlying prepared statement.
         */
        protected PreparedStatement _statement;

		/**
		 * Closes the iterator.
		 */
		public void close() {

			closeOpenCursors();

			try {
				if (_connection != null) {
					_connection.close();
					_connection = null;
				}
			} catch (SQLException e) {
				if (_log.isErrorEnabled()) {
					_log.error(new StringBuilder(
							"Failure closing JDBC connection: ").append(
							e.getMessage()).toString(), e);
				}
			}

			// Cleared even when close fails, so a later close does not retry the connection.
			_connection = null;
			_statement = null;
			_result = null;
		}

		/**
		 * Runs the iterate query for the next page of results and records
		 * whether the page came back empty.
		 */
		public void IterateNextPage(Filter filter, Map<String, Object> options, String objectType)
				throws GeneralException {
			if (_log.isDebugEnabled()) {
				_log.debug("Enter in IterateNextPage");
			}
			PreparedStatement statement = null;
			String sql = null;
			boolean success = false;
			try {
				closeOpenCursors();
				sql = MSSQLServerConnectorV1.this.getIterateSQL(_schema, filter);
				statement = MSSQLServerConnectorV1.this.getStatement(_connection, sql);
				// Caps each page at _pageSize rows; JDBC treats zero as no limit.
				statement.setMaxRows(_pageSize);
				success = statement.execute();
				// execute returns false when there is no result set, such as for an update count.
				if (!success) {
					throw new ConnectorException("SQL query failed.");
				}
				_result = statement.getResultSet();
				int resultType = _result.getType();
				if (resultType == ResultSet.TYPE_FORWARD_ONLY) {
					// A forward-only set cannot be scrolled back, so emptiness is read from
					// isBeforeFirst, which is false when there are no rows.
					_no_rows_now = !_result.isBeforeFirst();
				} else if (resultType == ResultSet.TYPE_SCROLL_INSENSITIVE) {
					// Counts the rows by jumping to the last one, since getRow is 0 on an empty
					// set, then rewinds so the caller's first next() lands on row one.
					_result.last();
					int count = _result.getRow();
					_result.beforeFirst();
					if (count <= 0) {
						_no_rows_now = true;
						// Once the login accounts are exhausted, make one more pass
						// for the accounts without a login.
						if (isAccount(_finalSchema) && !_bAccountWithoutLoginFetched) {
							_no_rows_now = false;
							// Setting the flag limits the extra pass without a login to one per
							// iteration.
							_bAccountWithoutLoginFetched = true;
							_finalObjectName = "";
						}
					}
				}
			} catch (Exception e) {
				throw new GeneralException(e);
			}
		}

      }
}
