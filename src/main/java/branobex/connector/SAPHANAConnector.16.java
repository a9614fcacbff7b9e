package branobex.connector;

import connector.common.Util;
import connector.common.logging.ConnectorLogger;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;
import branobex.object.Filter;
import branobex.object.Schema;
import branobex.tools.Message;

/**
 * Builds the SQL used to read SAP HANA users. Each query reports a USER_STATUS of 0, 1, 2 or 3 and
 * joins user_parameters to read time zone, client and email.
 */
public class SAPHANAConnector extends JDBCConnector {

    private static final ConnectorLogger log;

    /** Number of seconds after lockout at which time a login attempt will be allowed */
    private int _pwdLockTimeVal;
    /**
     * This value is inserted into the SQL as raw text, so it must hold a number.
     */
    private String _maxConnectAttempts;

    /** Flag to fetch terminated users or not */
    private boolean _manageTerminatedAccounts;

    /** Flag to fetch future dated users or not */
    private boolean manageFutureDatedAccounts;

    /** If effectiveDateForTerminatedAccounts attribute is specified in the application configuration, 
     * then this date is used to compare users' valid_until date using following property query:
     * select ... from users 
     * where (user.valid_until < current_timestamp)
	 * and (user.valid_until > TO_TIMESTAMP(TO_DATE('<effectiveDateForTerminatedAccounts>', <sqlDateFormat>)))
	 * suppose effectiveDateForTerminatedAccounts is '06/30/2023'
	 * then  query with MM/DD/YYYY format would be as following: 
	 * where (user.valid_until < current_timestamp)
	 * and (user.valid_until > TO_TIMESTAMP(TO_DATE('06/30/2023', 'MM/DD/YYYY')))
	 * 
     */
    private String _effectiveDateForTerminatedAccounts;

    /**
     * Read/writable map that contains various SQL query strings
     */
    private Map<String, String> queryMap;

    /**
     * Rebuilds queryMap on each call. A key is present only when its flag is set, so callers must
     * expect either key to be missing.
     */
    private void initializeMapWithQueries(Schema schema, Filter filter, Map<String, Object> options, Connection connection)
            throws ConnectorException, SQLException {

        // Will contain a unique SQL query.
        String sqlQuery = null;

        /**
         * Map that contains the queries that have to be executed, depending upon
         * the flags.
         */
        queryMap = new HashMap<String, String>();

        if (this._manageTerminatedAccounts) {
            log.info(() -> "Flag for aggregating terminated accounts has been enabled.");

            // This must run before the terminated query is built, because that query embeds the
            // effective date as literal text.
            initializeAndValidateDateForTerminatedAccounts(connection);

            // Fetch the users whose valid_until lies between the effective date and now
            sqlQuery = iterateTerminatedAccountSQL(schema, filter, options, connection);

            queryMap.put("terminatedUsersSQL", sqlQuery);
        }
        
        if (this.manageFutureDatedAccounts) {
    		log.info(() -> "Flag for aggregating future dated accounts has been enabled.");
    		
    		sqlQuery = iterateFutureDatedAccountSQL(schema, filter, options, connection);
     		
    		queryMap.put("futureDatedUsersSQL",sqlQuery);
    	}
       
    }

    /**
     * Sets _effectiveDateForTerminatedAccounts either from the configuration or from the database
     * date. A configured value that fails either check throws InvalidConfigurationException after
     * the connection is closed.
     */
    private void initializeAndValidateDateForTerminatedAccounts(Connection connection)
            throws ConnectorException, SQLException {

        /**If effectiveDateForTerminatedAccounts attribute was not provided in application config
         * then fetch the system date in the MM/DD/YYYY format and save it in the connector state.
         * Otherwise validate the configured date.
         */

        _effectiveDateForTerminatedAccounts = Util.otos(this.getAttribute("effectiveDateForTerminatedAccounts"));

        if (Util.isNullOrEmpty(_effectiveDateForTerminatedAccounts)) {
            String systemDate = null;
            try {
                log.debug(() -> "Effective date for aggregating terminated records has not been provided, so assume date to be system date");

                SimpleDateFormat dFormat = new SimpleDateFormat("MM/dd/yyyy");

                systemDate = getSystemDateInSpecifiedFormat(connection, "MM/DD/YYYY");

                // The Java pattern uses lowercase dd and yyyy for the same layout as SQL's
                // MM/DD/YYYY. In SimpleDateFormat, DD is day-of-year and YYYY is week-year.
                Date date = dFormat.parse(systemDate);

                _effectiveDateForTerminatedAccounts = dFormat.format(date);

                // Save value in the Connector State.
                HashMap attributeToAddMap = new HashMap<>();
                attributeToAddMap.put("effectiveDateForTerminatedAccounts", _effectiveDateForTerminatedAccounts);
                saveConnectorState(attributeToAddMap);

            } catch (java.text.ParseException e) {
                final String systemDateToLog = systemDate;
                log.error(() -> "Exception while parsing system date: " + systemDateToLog, e);
            }
        } else {

            // The pattern checks shape only: one or two digit month and day and a four digit year.
            // Values such as 13/40 still match.
            String datePattern = "[0-9]{1,2}/[0-9]{1,2}/[0-9]{4}";
            String exceptionMessage = "con_saphana_invalid_date_format_error";
            String possibleSuggestion = "con_saphana_invalid_date_format_suggestion";

            if (!this._effectiveDateForTerminatedAccounts.matches(datePattern)) {
                // The connection is closed here because the exception ends initialization.
                closeConnection(connection);

                final String possibleSuggestionToLog = possibleSuggestion;
                final String exceptionMessageToLog = exceptionMessage;
                log.error(() -> exceptionMessageToLog + ". " + possibleSuggestionToLog);

                throw new InvalidConfigurationException(Message.error(exceptionMessage, (Object) null).toString(), possibleSuggestion, null);
            }

            int inputNumCount = 3;
            // The date is later concatenated into SQL, so it must pass this database check as well
            // as the pattern.
            if (!isSQLInjectionSafe(connection, _effectiveDateForTerminatedAccounts, inputNumCount)) {
                closeConnection(connection);

                final String possibleSuggestionToLog = possibleSuggestion;
                final String exceptionMessageToLog = exceptionMessage;
                
                log.error(() -> "Date input " + _effectiveDateForTerminatedAccounts + " configured for aggregating terminated records was "
                        + "found to be unsafe. " + exceptionMessageToLog + ". " + possibleSuggestionToLog);

                throw new InvalidConfigurationException(exceptionMessage, possibleSuggestion, null);
            }
        }
    }

    /**
     * Returns the database's current date rendered with sqlDateFormat, or null if DUMMY returns no
     * row. The format is placed in the SQL as text, so callers pass only constant formats.
     */
    private String getSystemDateInSpecifiedFormat(Connection connection, String sqlDateFormat)
            throws SQLException, ConnectorException {

        String systemDate = null;
        PreparedStatement st = null;
        ResultSet rs = null;
        String SYSTEM_DATE = "SYSTEM_DATE";
        final String querySystemDate = "SELECT TO_VARCHAR(TO_DATE(current_date), '" + sqlDateFormat + "') \""
                + SYSTEM_DATE + "\" FROM DUMMY";

        try {
            log.debug(() -> "Query to retrieve system date is : " + querySystemDate);

            st = connection.prepareStatement(querySystemDate);

            boolean retryOnLogon = true;
            rs = executeStatement(st, retryOnLogon);
            if (rs.next()) {
                systemDate = rs.getString(SYSTEM_DATE);

                final String systemDateToLog = systemDate;
                log.debug(() -> "System date is : " + systemDateToLog);

            }
        } finally {
            closeStatement(st);
            closeResult(rs);
        }

        return systemDate;
    }

    /**
     * Asks the database whether the input is safe. The input is bound as a parameter, and only
     * inputNumCount is concatenated into the query.
     */
    private boolean isSQLInjectionSafe(Connection connection, String inputToValidate, int inputNumCount)
            throws SQLException, ConnectorException {

        boolean safe = false;
        PreparedStatement st = null;
        ResultSet rs = null;

        String queryToPreventSQLInjection = "SELECT IS_SQL_INJECTION_SAFE(ESCAPE_DOUBLE_QUOTES(ESCAPE_SINGLE_QUOTES(?))," + inputNumCount + ") \"IS_SAFE\""
                + "FROM DUMMY;";

        try {
            st = connection.prepareStatement(queryToPreventSQLInjection);
            st.setString(1, inputToValidate);

            boolean retryOnLogon = true;
            rs = executeStatement(st, retryOnLogon);

            if (rs.next()) {
                String isInputSafe = rs.getString("IS_SAFE");
                // Only the exact string "1" counts as safe. No row, a null value or any other
                // value returns false, and the caller then rejects the date.
                if (!Util.isNothing(isInputSafe) && isInputSafe.equals("1")) {
                    safe = true;
                }
            }
        } finally {
            closeStatement(st);
            closeResult(rs);
        }
        return safe;
    }

    /**
     * Builds the SQL query which fetches a single user by its user id.
     * Users outside their validity period get user status 3.
     */
    private String getObjectSQL(Schema schema, Filter filter, Map<String, Object> options, Connection connection) throws ConnectorException, SQLException {
        StringBuilder sql = new StringBuilder();
        String csvList = buildColumnNames(schema, options, connection);

        //We must always select the USER_ID
        sql.append("select ");
        if (csvList == null) {
            sql.append("*,");
        } else {
            sql.append(csvList);
            // The trailing MAX joins the "(case" appended next, so USER_STATUS is aggregated and
            // fits the group by. When csvList is null, the case is a plain column and no grouping
            // happens.
            sql.append(" ,MAX(case when parameter = 'TIME ZONE' then userparam.value end) TIME_ZONE, MAX(case when parameter = 'CLIENT' then userparam.value end) SESSION_CLIENT, MAX(case when parameter = 'EMAIL ADDRESS' then userparam.value end) EMAIL_ADDRESS, MAX");
        }
        //First append the invalid login condition
        sql.append("(case when ((user.INVALID_CONNECT_ATTEMPTS >= " + _maxConnectAttempts + " ) AND ");
        // Status 2 means locked: attempts reached the limit and the lock has not yet expired. A
        // lock time of -1 means the lock never expires. With a lock time of 1440, a last bad
        // attempt 600 seconds ago gives 2, but 2000 seconds ago falls through to the next branch.
        sql.append("(( " + _pwdLockTimeVal + " = -1) OR (SECONDS_BETWEEN(user.LAST_INVALID_CONNECT_ATTEMPT,CURRENT_TIMESTAMP) < " + _pwdLockTimeVal + " ))) THEN 2");
        //otherwise check disabled flag
        sql.append(" when USER_DEACTIVATED = 'TRUE' THEN 1");
        //otherwise check the validity period
        sql.append(" when (user.valid_from > current_timestamp and (valid_until > current_timestamp or valid_until is NULL)) or  (user.valid_from < current_timestamp and user.valid_until < current_timestamp) THEN 3 ");
        // Rows matching no branch get 0. Since valid_from and valid_until are compared strictly, a
        // row whose bound equals the current timestamp exactly also gets 0.
        sql.append(" ELSE 0 END) USER_STATUS from");
        sql.append(" users user left join user_parameters userparam on user.user_name=userparam.user_name ");
        sql.append(" where user.user_id = ? ");
        // Columns outside MAX must be grouped because the join gives one row per user parameter.
        // Without a column list there is no group by, so a user with several parameter rows is
        // returned once per row.
        if (csvList != null)
            sql.append("group by " + csvList);
        sql.append(" order by user_id ");

        return sql.toString();
    }
    /**
     * This method is responsible for constructing the SQL query which is used when
     * iterating over all user accounts that are currently within their validity
     * period. A check is being done to see if a password lock is in effect and
     * if yes then this fact will be aggregated to IIQ. This method simply returns
     * the string for the SQL query.
     *
     * @param schema     Valid Schema
     * @param filter     null if not required or provide for filtering (TODO)
     * @param options    Map<String, Object> containing filter options (TODO)
     * @param connection java.sql.Connection to the source DB
     * @return An SQL query which is able to select the list of user accounts to
     * aggregate to IIQ
     * @throws ConnectorException
     */

    private String iterateActiveAccountSQL(Schema schema, Filter filter, Map<String, Object> options,
                                           Connection connection) throws ConnectorException, SQLException {
        StringBuilder sql = new StringBuilder();
        String csvList = buildColumnNames(schema, options, connection);
        //We must always select the USER_ID
        sql.append("select ");
        if (csvList == null) {
            sql.append("*,");
        } else {
            sql.append(csvList);
            sql.append(" ,MAX(case when parameter = 'TIME ZONE' then userparam.value end) TIME_ZONE, MAX(case when parameter = 'CLIENT' then userparam.value end) SESSION_CLIENT, MAX(case when parameter = 'EMAIL ADDRESS' then userparam.value end) EMAIL_ADDRESS, MAX");
        }
        //First append the invalid login condition
        sql.append("(case when ((user.INVALID_CONNECT_ATTEMPTS >= " + _maxConnectAttempts + " ) AND ");
        sql.append("(( " + _pwdLockTimeVal + " = -1) OR (SECONDS_BETWEEN(user.LAST_INVALID_CONNECT_ATTEMPT,CURRENT_TIMESTAMP) < " + _pwdLockTimeVal + " ))) THEN 2");
        //otherwise check disabled flag
        sql.append(" when USER_DEACTIVATED = 'TRUE' THEN 1 ELSE 0 END) USER_STATUS");
        sql.append(" from");
        sql.append(" users user left join user_parameters userparam on user.user_name=userparam.user_name ");
        // The active window is inclusive at both ends, and a NULL valid_until means the account
        // has no end date.
        sql.append(" where (user.valid_from <= current_timestamp and (user.valid_until >= current_timestamp or user.valid_until is NULL))");
        // Combined with order by user_id, the bound id makes the query return only rows after that
        // id, in id order.
        sql.append(" and user.user_id > ? ");

        if (csvList != null)
            sql.append("group by " + csvList);
        sql.append(" order by user_id ");

        return sql.toString();
    }

    /**
     * This method is responsible for constructing the SQL query which is used when
     * iterating over all user accounts whose valid_until timestamp have crossed the
     * effective date. A check is being done to see if a password lock is in effect
     * and if yes then this fact will be aggregated to IIQ. This method simply
     * returns the string for the SQL query. Note 3 represents user_status
     * terminated.
     *
     * @param schema     Valid Schema
     * @param filter     null if not required or provide for filtering (TODO)
     * @param options    Map<String, Object> containing filter options (TODO)
     * @param connection java.sql.Connection to the source DB
     * @return An SQL string which is used to fetch the terminated users
     * @throws ConnectorException
     */
    private String iterateTerminatedAccountSQL(Schema schema, Filter filter, Map<String, Object> options,
                                               Connection connection) throws ConnectorException, SQLException {
    	
        StringBuilder sql = new StringBuilder();
        String csvList = buildColumnNames(schema, options, connection);

        //We must always select the USER_ID
        sql.append("select ");
        if (csvList == null) {
            sql.append("*,");
        } else {
            sql.append(csvList);
            sql.append(" ,MAX(case when parameter = 'TIME ZONE' then userparam.value end) TIME_ZONE, MAX(case when parameter = 'CLIENT' then userparam.value end) SESSION_CLIENT, MAX(case when parameter = 'EMAIL ADDRESS' then userparam.value end) EMAIL_ADDRESS, MAX");
        }

        //First append the invalid login condition
        sql.append("(case when ((user.INVALID_CONNECT_ATTEMPTS >= " + _maxConnectAttempts + " ) AND ");
        sql.append("(( " + _pwdLockTimeVal + " = -1) OR ");
        sql.append("(SECONDS_BETWEEN(user.LAST_INVALID_CONNECT_ATTEMPT,CURRENT_TIMESTAMP) < " + _pwdLockTimeVal + " ))) " + 
        		"THEN 2 ");
        //otherwise 3 to represent user is terminated
        sql.append(" ELSE 3 END) USER_STATUS from ");

        sql.append(" users user left join user_parameters userparam on user.user_name=userparam.user_name ");

        // Both bounds are exclusive. TO_DATE yields the start of the effective day, so anything
        // expiring later that day up to now is included. Because this requires valid_until < now
        // and the active query requires >= now, a row never appears in both.
        sql.append(" where "
                +
                "(user.valid_until > TO_TIMESTAMP(TO_DATE('" + this._effectiveDateForTerminatedAccounts + "', " +
                "'MM/DD/YYYY')))" +
                " and (user.valid_until < current_timestamp)");

        sql.append(" and user.user_id > ? ");

        if (csvList != null)
            sql.append("group by " + csvList);
        sql.append(" order by user_id ");

        return sql.toString();
    }
}
