package branobex.connector;

import connector.common.Util;
import connector.common.logging.ConnectorLogger;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import branobex.object.ProvisioningPlan;

public class SAPHANAConnector extends JDBCConnector {

    private static final ConnectorLogger log;
    private String _applicationName;
    private boolean _manageTerminatedAccounts;
    private boolean manageFutureDatedAccounts;

    /**
     * Enable users in SAP HANA
     *
     * @param req         Account request
     * @param con         Database connection
     * @param accIdenName
     * @param accIdentity
     * @throws SQLException
     * @throws ConnectorException
     */
    public void enable(final ProvisioningPlan.AbstractRequest req, final Connection con, final String accIdenName, final String accIdentity) throws SQLException, ConnectorException, java.text.ParseException {
        LoggerUtil.setOperation(LoggerUtil.opEnable);
        LoggerUtil.setNativeIdentity(accIdenName);
        final ProvisioningPlan.AccountRequest accReq = (ProvisioningPlan.AccountRequest) req;
        final List<ProvisioningPlan.AttributeRequest> attrReqToProv = accReq.getAttributeRequests();
        boolean isSuccess = false;
        // With neither terminated nor future-dated handling configured, only the activation flag
        // changes and the validity dates are not read.
        if (!_manageTerminatedAccounts && !manageFutureDatedAccounts) {
            final StringBuilder sql = new StringBuilder();
            sql.append("ALTER USER ");
            sql.append(toUserIdentifier(accIdenName));
            sql.append(" ACTIVATE");
            executeQuery(con, sql.toString());
            isSuccess = true;
        } else {
            final Map<String, String> userCurrentStatusMap = getUserCurrentStatus(con, accIdenName);
            // A null map means no USERS row matched, so the name is reported as invalid before any
            // ALTER runs.
            if (userCurrentStatusMap == null) throw new ConnectorException("Invalid user name: " + accIdenName);

            String validFrom = userCurrentStatusMap.get("VALID_FROM");
            if (validFrom != null) {
                validateValidFromWithFutureDate(con, validFrom);
            }

            final String userStatus = userCurrentStatusMap.get("USER_DEACTIVATED");
            final String validTill = userCurrentStatusMap.get("VALID_UNTIL");
            // Timestamp.valueOf throws IllegalArgumentException on text not in yyyy-[m]m-[d]d
            // hh:mm:ss[.f...] form.
            final Timestamp validTillDate = validTill == null ? null : Timestamp.valueOf(validTill);

            final Timestamp currSysTimeStamp = getDBServerCurrentTimestamp(con);
            final StringBuilder userEnableQuery = new StringBuilder();
            userEnableQuery.append("ALTER USER ");
            userEnableQuery.append(toUserIdentifier(accIdenName));

            // ACTIVATE runs as its own statement before the validity change, and only when the
            // stored flag reads as deactivated.
            if (Util.atob(userStatus)) {
                String activationQuery = userEnableQuery.toString() + " ACTIVATE ";
                log.debug(() -> "Query for activating for user '" + accIdenName + "'");
                executeQuery(con, activationQuery);
                isSuccess = true;
            }
            // If the end date is still in the future it is kept and only the start moves to NOW. A
            // missing or past end date is also reset to FOREVER, so the account does not stay
            // expired.
            if (validTillDate != null && validTillDate.after(currSysTimeStamp)) {
                userEnableQuery.append(" VALID FROM");
                userEnableQuery.append(" NOW");
                log.debug(() -> "Query for updating valid from for user '" + accIdenName + "'");
                executeQuery(con, userEnableQuery.toString());
                isSuccess = true;
            } else {
                userEnableQuery.append(" VALID FROM");
                userEnableQuery.append(" NOW");
                userEnableQuery.append(" UNTIL");
                userEnableQuery.append(" FOREVER");
                log.debug(() -> "Query for updating valid from and valid till dates for user '" + accIdenName + "'");
                executeQuery(con, userEnableQuery.toString());
                isSuccess = true;
            }
        }
        if (Util.size(attrReqToProv) > 0) {
            handleAttributeRequestAccount(con, attrReqToProv.listIterator(), req, accIdenName, accIdentity, true);
        }
        if (isSuccess) log.info(() -> "User " + accIdenName + " Enabled Successfully");
        if (Util.size(attrReqToProv) > 0) {
            log.warn(() -> " Modify Operations are currently not supported ");
        }
    }

    /**
     * Executes given query for given database connection
     *
     * @param connection database connection
     * @param query      SQL query to execute
     * @throws ConnectorException
     * @throws SQLException
     */
    private static String toUserIdentifier(final String userName) {
        // Names made only of letters, digits, '_', '#' and '$' and not starting with a digit are
        // passed unquoted. Anything else is wrapped in double quotes with inner quotes doubled, so
        // my"user becomes "my""user". The name has to be spliced into ALTER USER text because it
        // cannot be bound as a parameter.
        if (userName != null && userName.matches("[A-Za-z_][A-Za-z0-9_#$]*")) {
            return userName;
        }
        return "\"" + String.valueOf(userName).replace("\"", "\"\"") + "\"";
    }

    private void executeQuery(Connection connection, String query) throws ConnectorException, SQLException {
        PreparedStatement stmt = null;
        try {
            log.debug(() -> "Executing query '" + query);
            stmt = connection.prepareStatement(query);
            executeStatement(stmt, false);
        } finally {
            // The statement is closed even when preparing or executing it throws.
            closeStatement(stmt);
        }
    }

    /**
     * provides current time stamp for DB server
     *
     * @param connection Database connection
     * @return currentTimestamp for database
     * @throws ConnectorException
     */
    private Timestamp getDBServerCurrentTimestamp(Connection connection) throws ConnectorException {
        HashMap<String, Object> columnsToFetchTimeStamp = new HashMap<String, Object>();
        // Adding zero seconds leaves the server's current time unchanged. The expression text is
        // both the column fetched and the map key the result is read back from at the end.
        String columnToGet = "ADD_SECONDS(current_timestamp, 0)";
        columnsToFetchTimeStamp.put(columnToGet, null);
        try {
            getDataFromSQLFunction(connection, columnsToFetchTimeStamp);
        } catch (Exception e) {
            throw new ConnectorException(e);
        }
        // The validity comparisons in enable and disable use this server time, not the local JVM
        // clock.
        Timestamp timestamp = (Timestamp) columnsToFetchTimeStamp.get(columnToGet);
        return timestamp;

    }

    /**
     * provides current user status
     *
     * @param connection Database connection
     * @param userName   name of user required to fetch status
     * @return current status of User
     * @throws SQLException
     * @throws ConnectorException
     */
    private Map<String, String> getUserCurrentStatus(Connection connection, final String userName) throws SQLException, ConnectorException {
        PreparedStatement stmt = null;
        ResultSet resultSet = null;
        try {
            // The name is bound as a parameter here, and only the first matching row is read.
            String query = "Select VALID_FROM,VALID_UNTIL,USER_DEACTIVATED from USERS WHERE USER_NAME=?";
            stmt = connection.prepareStatement(query);
            stmt.setString(1, userName);
            resultSet = executeStatement(stmt, true);
            Map<String, String> userStatusMap = null;
            // Returns null rather than an empty map when the user does not exist.
            if (resultSet.next()) {
                userStatusMap = new HashMap<String, String>();
                userStatusMap.put("USER_DEACTIVATED", resultSet.getString("USER_DEACTIVATED"));
                userStatusMap.put("VALID_FROM", resultSet.getString("VALID_FROM"));
                userStatusMap.put("VALID_UNTIL", resultSet.getString("VALID_UNTIL"));
            }
            return userStatusMap;
        } finally {
            closeStatement(stmt);
            closeResult(resultSet);
        }
    }

    /**
     * This method is used to perform disable operation
     *
     * @param req         Request
     * @param con         database connection
     * @param accIdenName
     * @param accIdentity
     * @throws SQLException
     * @throws ConnectorException
     */
    public void disable(final ProvisioningPlan.AbstractRequest req, final Connection con, final String accIdenName, final String accIdentity) throws SQLException, ConnectorException {
        LoggerUtil.setOperation(LoggerUtil.opDisable);
        LoggerUtil.setNativeIdentity(accIdenName);
        final ProvisioningPlan.AccountRequest accReq = (ProvisioningPlan.AccountRequest) req;
        final List<ProvisioningPlan.AttributeRequest> attrReqToProv = accReq.getAttributeRequests();
        boolean isSuccess = false;
        // With neither handling mode configured, only the deactivation flag changes and the
        // validity dates are left as they are.
        if (!_manageTerminatedAccounts && !manageFutureDatedAccounts) {
            final StringBuilder sql = new StringBuilder();
            sql.append("ALTER USER ");
            sql.append(toUserIdentifier(accIdenName));
            sql.append(" DEACTIVATE");
            executeQuery(con, sql.toString());
            isSuccess = true;
        } else {
            final Map<String, String> userCurrentStatusMap = getUserCurrentStatus(con, accIdenName);
            if (userCurrentStatusMap == null) throw new ConnectorException("Invalid user name: " + accIdenName);
            final String userStatus = userCurrentStatusMap.get("USER_DEACTIVATED");

            final String validTill = userCurrentStatusMap.get("VALID_UNTIL");
            // Unlike enable, VALID_FROM is parsed without a null check, so the USERS row must
            // carry a VALID_FROM in a form Timestamp.valueOf accepts.
            final Timestamp validFromDate = Timestamp.valueOf(userCurrentStatusMap.get("VALID_FROM"));
            final Timestamp validTillDate = validTill == null ? null : Timestamp.valueOf(validTill);

            final Timestamp currSysTimeStamp = getDBServerCurrentTimestamp(con);
            final StringBuilder userDisableQuery = new StringBuilder();
            userDisableQuery.append("ALTER USER ");
            userDisableQuery.append(toUserIdentifier(accIdenName));
            // DEACTIVATE is issued only when the stored flag does not already read as deactivated.
            if (!Util.atob(userStatus)) {
                String disableQuery = userDisableQuery.toString() + " DEACTIVATE ";
                log.debug(() -> "Executing query for deactivating for user '" + accIdenName + "'");
                executeQuery(con, disableQuery);
                isSuccess = true;
            }
            // The end date is only moved when the user has none, or the current time lies strictly
            // inside the validity window. An account whose window has already closed or not yet
            // opened keeps its dates.
            if (validTillDate == null || (validTillDate.after(currSysTimeStamp) && validFromDate.before(currSysTimeStamp))) {
                userDisableQuery.append(" VALID UNTIL '");
                // The new end is the server time plus 30000 ms. For example, 2000-01-01 10:00:00.0
                // becomes '2000-01-01 10:00:30.0' in Timestamp.toString form.
                final Timestamp newValidTillTimestamp = new Timestamp(currSysTimeStamp.getTime() + 30000L);
                userDisableQuery.append(newValidTillTimestamp.toString());
                userDisableQuery.append("'");
                log.debug(() -> "Query for updating valid till date for user '" + accIdenName + "'");
                executeQuery(con, userDisableQuery.toString());
            }
        }
        if (Util.size(attrReqToProv) > 0) {
            handleAttributeRequestAccount(con, attrReqToProv.listIterator(), req, accIdenName, accIdentity, true);
        }

        if (isSuccess) log.info(() -> "User " + accIdenName + " Disabled Successfully");
        if (Util.size(attrReqToProv) > 0) {
            log.warn(() -> " Modify Operations are currently not supported ");
        }

    }

    /**
     * Unlocks user in SAP HANA
     *
     * @param req            Request
     * @param con            database connection
     * @param nativeIdentity
     * @throws Exception
     */
    public void unlock(final ProvisioningPlan.AbstractRequest req, final Connection con, final String nativeIdentity) throws Exception {
        LoggerUtil.setOperation(LoggerUtil.opUnlock);
        LoggerUtil.setNativeIdentity(nativeIdentity);
        final List<String> errorList = new ArrayList<String>();
        // The unlock runs before the request is cast, so its failures propagate directly and are
        // not collected into errorList.
        unlockAccount(con, nativeIdentity);
        final ProvisioningPlan.AccountRequest accReq = (ProvisioningPlan.AccountRequest) req;
        final List<ProvisioningPlan.AttributeRequest> attrReqToProv = accReq.getAttributeRequests();
        try {
            if (Util.size(attrReqToProv) > 0)
                log.warn(() -> " Modify Operations are currently not supported ");
        } catch (final Exception e) {
            log.error(() -> "Exception occured in unlock method, while modifying user " + nativeIdentity + " for Application : " + _applicationName, e);
            errorList.add(e.getMessage());
        }
        // Collected messages are thrown together as one comma-separated exception.
        if (Util.size(errorList) > 0) {
            final String errorCsvList = Util.listToCsv(errorList);
            throw new Exception(errorCsvList);
        }
    }
}
