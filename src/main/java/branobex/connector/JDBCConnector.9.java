package branobex.connector;

import connector.common.Util;
import connector.common.logging.ConnectorLogger;
import java.sql.CallableStatement;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.Map;

public class JDBCConnector extends AbstractConnector {

	/** Logger to print debug logs */
	private static ConnectorLogger log;

	private String maskedSQL;

	private static String SPECIAL_CHAR_BACK_SLASH = "\\";
	private static String SPECIAL_CHAR_SPACE = " ";
	private static String SPECIAL_CHAR_HYPHEN = "-";
	private static String SPECIAL_CHAR_QUOTE = "'";

	/** True if the target database is Oracle */
	private boolean _isOracleDatabase;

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

}
