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
import branobex.object.Filter;
import branobex.object.ResourceObject;
import branobex.object.Schema;

/**
 * This class is connector to communicate with HANA DB, fetch objects(accounts and roles), aggregate and manage accounts for
 * provision, disable, enable and unlock operations.
 */
public class SAPHANAConnector extends JDBCConnector {

    /**
     * Logger.
     */
    private static final ConnectorLogger log;

    /**
     * Last processed entity id. Zero when a single object is fetched (getObject), non-zero while iterating in the
     * aggregation phase.
     */
    private long _lastEntityName = 0;

    /** prepared statement to fetch privileges for an user(account). */
    private PreparedStatement _privilegePreparedStatement;

    /** Password lock time in seconds; -1 locks without time limit. */
    private int _pwdLockTimeVal;

    /** Max connect attempts. */
    private String _maxConnectAttempts;

    /** Application name used to log to differentiate connectors. */
    private String _applicationName;

    /** Manage terminated user accounts. */
    private boolean _manageTerminatedAccounts;

    /** Manage future dated accounts. */
    private boolean manageFutureDatedAccounts;

    /** ObjectType currently being processed. */
    private ObjectType _currObjType;

    /**
     * Enum that holds the supported object types.
     */
    enum ObjectType {
        /**
         * These constant names are matched case-insensitively against the schema's native object
         * type in iterateObjectsSQL, so renaming one changes which schemas it matches.
         */
        UNKNOWN, ACCOUNT, CATALOG_ROLE, REPOSITORY_ROLE;
    }

    /**
     * This method sets the IIQDisable/IIQLocked attribute based on the given status(USER_STATUS). The different values that
     * USER_STATUS can have are described below and corresponding action taken in this method is described.
     * <p>
     * USER_STATUS = 0 => ACTIVE. <blockquote> Action - No attribute is set. NOTE : It is
     * assumed that default values for IIQDisabled and IIQLocked are set to false. </blockquote>
     * <p>
     * USER_STATUS = 1 => DEACTIVATED. <blockquote> Action - Set IIQDisable attribute to true. IIQLocked is defaulted to false
     * </blockquote>
     * <p>
     * USER_STATUS = 2 => LOCKED. <blockquote> Action - Set IIQLocked attribute to true. IIQDisable is defaulted to false
     * </blockquote>
     * <p>
     * USER_STATUS = 3 => INACTIVE Based on "START DATE" And "END DATE". Set IIQDisable attribute to true and IIQLocked defaulted
     * to false.
     * <p>
     *
     * @param objectAttrMapLocal
     *         {@link java.util.Map} of attributes and values.
     * @param currEntityIDLocal
     *         id of the current object, used for logging.
     */
    private void handleStatusMapping(final Map<String, Object> objectAttrMapLocal, final long currEntityIDLocal) {
        Object userStatus = null;

        if (!Util.isEmpty(objectAttrMapLocal)) {
            userStatus = objectAttrMapLocal.get("USER_STATUS");
        }

        // Logging to provide the user name instead of the objectAttrMap
        final String userName = (String) objectAttrMapLocal.get("USER_NAME");
        // -1 means no USER_STATUS was present; only 0, 1, 2 and 3 act, and any other number leaves
        // both flags untouched.
        int accountStatus = -1;

        if (userStatus != null) {
            // USER_STATUS must arrive as an Integer; any other type throws ClassCastException
            // here.
            accountStatus = ((Integer) userStatus).intValue();

            // Deactivated (1) and date-inactive (3) both map to IIQDisabled, so the two cannot be
            // told apart afterwards.
            if (accountStatus == 1) { // DEACTIVATED.
                objectAttrMapLocal.put("IIQDisabled", Boolean.valueOf(true));

                log.debug(
                        () -> new StringBuilder("User ").append(userName).append(" with ID ").append(currEntityIDLocal).append(" for application : ")
                                .append(_applicationName).append(" is deactivated. ").toString());
            } else if (accountStatus == 3) { // INACTIVE BASED ON DATES

                objectAttrMapLocal.put("IIQDisabled", Boolean.valueOf(true));

                log.debug(() -> new StringBuilder("User ").append(userName).append(" with ID ").append(currEntityIDLocal).append(" for application : ")
                        .append(_applicationName).append(" ").append("is Inactive based on dates. ").toString());
            } else if (accountStatus == 2) {// LOCKED.
                // A locked user gets only IIQLocked, while IIQDisabled keeps its default.
                objectAttrMapLocal.put("IIQLocked", Boolean.valueOf(true));

                log.debug(() -> new StringBuilder("User ").append(userName).append(" with ID ").append(currEntityIDLocal).append(" for application : ")
                        .append(_applicationName).append(" is locked. ").toString());
            } else if ((accountStatus != -1) && (accountStatus == 0)) { // ACTIVE.
                // Do nothing. User already be active.

                log.debug(() -> new StringBuilder("User ").append(userName).append(" with ID ").append(currEntityIDLocal).append(" for application : ")
                        .append(_applicationName).append(" is active. ").toString());
            }
        }
    }

    /**
     * Fetches the system and application privileges of the given object and adds them to it.
     *
     * @param conn
     *         the {@link java.sql.Connection} to database.
     * @param objectAttrMapLocal
     *         {@link ResourceObject} to add the privileges to.
     * @param currEntityIDLocal
     *         current iterated objectID.
     * @throws ConnectorException
     *         {@link ConnectorException}
     * @throws SQLException
     *         if the privileges cannot be read.
     */
    private void addPrivileges(final Connection conn, final ResourceObject objectAttrMapLocal, final long currEntityIDLocal)
            throws ConnectorException, SQLException {
        String objectName = null;
        String objectType;
        String privilegeName;

        ResultSet result = null;

        try {
            objectName = getObjectName(objectAttrMapLocal);
            objectType = null;
            privilegeName = null;

            // The clock starts after the statement is prepared, so the logged time covers only
            // binding and executing the query.
            final long timeForPrivilegeQueryExecution = System.currentTimeMillis();
            // The shared statement is rebound for every object, and its only parameter is the
            // object name.
            _privilegePreparedStatement.setString(1, objectName);
            result = _privilegePreparedStatement.executeQuery();
            // A separate final copy is needed because objectName is reassigned and the log lambda
            // needs an effectively final variable.
            final String objectNameToLog = objectName;
            log.debug(() -> new StringBuilder("Time taken for retrieving system and application privileges for user: ").append(objectNameToLog)
                    .append(" is : ").append(System.currentTimeMillis() - timeForPrivilegeQueryExecution).append(" milliseconds").toString());
            final List<String> systemPrivilegesList = new ArrayList<>();
            final List<String> appPrivilegesList = new ArrayList<>();

            while (result.next()) {
                objectType = result.getString("OBJECT_TYPE");

                // Rows with any OBJECT_TYPE other than these two are skipped.
                if (objectType.equalsIgnoreCase("SYSTEMPRIVILEGE")) {
                    privilegeName = result.getString("PRIVILEGE");
                    systemPrivilegesList.add(privilegeName);
                } else if (objectType.equalsIgnoreCase("APPLICATIONPRIVILEGE")) {
                    privilegeName = result.getString("PRIVILEGE");
                    appPrivilegesList.add(privilegeName);
                }
            }

            // An empty list is not stored, so the attribute is absent rather than empty when no
            // privilege matches.
            if (!Util.isEmpty(systemPrivilegesList)) {
                objectAttrMapLocal.put("SYSTEM_PRIVILEGES", systemPrivilegesList);
            } else {
                log.debug(() -> new StringBuilder("There are no system privileges assigned for id : ").append(currEntityIDLocal)
                        .append(" for application ").append(_applicationName).toString());
            }

            if (!Util.isEmpty(appPrivilegesList)) {
                objectAttrMapLocal.put("APPLICATION_PRIVILEGES", appPrivilegesList);
            } else {
                log.debug(() -> new StringBuilder("There are no application privileges assigned for id : ").append(currEntityIDLocal)
                        .append(" for application ").append(_applicationName).toString());
            }
        } finally {
            // Only the result set is closed; the prepared statement stays open for the next
            // object.
            closeResult(result);
        }
    }

    /**
     * This method is used to generate the authentication type list for the account.
     *
     * @param resultSetLocal
     *         {@link java.sql.ResultSet} containing aggregated data.
     * @return {@link java.util.List} object with list of supported authentication types.
     */
    private List<String> getAuthenticationTypeList(final ResultSet resultSetLocal) throws SQLException {
        // Types are added in this fixed order, and a SQL NULL flag reads as false under JDBC, so
        // it is left out. The list is empty when no flag is set.
        final List<String> authenticationTypeList = new ArrayList<>();

        if (resultSetLocal.getBoolean("IS_PASSWORD_ENABLED")) {
            authenticationTypeList.add("Password");
        }

        if (resultSetLocal.getBoolean("IS_KERBEROS_ENABLED")) {
            authenticationTypeList.add("Kerberos");
        }

        if (resultSetLocal.getBoolean("IS_SAML_ENABLED")) {
            authenticationTypeList.add("SAML");
        }

        if (resultSetLocal.getBoolean("IS_X509_ENABLED")) {
            authenticationTypeList.add("X509");
        }

        if (resultSetLocal.getBoolean("IS_SAP_LOGON_TICKET_ENABLED")) {
            authenticationTypeList.add("SAP Logon Ticket");
        }

        if (resultSetLocal.getBoolean("IS_SAP_ASSERTION_TICKET_ENABLED")) {
            authenticationTypeList.add("SAP Assertion Ticket");
        }

        return authenticationTypeList;
    }

    /**
     * This method generates the actual sql fetching all required attributes from database. It is also concated with some custom
     * conditions to filter records based on <code>_lastEntityName</code> field.
     */
    private String iterateObjectsSQL(final Schema schema, final Filter filter, final Map<String, Object> options, final Connection conn)
            throws ConnectorException, SQLException {
        // It is final so the log lambdas below can read it.
        final StringBuffer sqlToProcess = new StringBuffer();

        final String objectType = schema.getNativeObjectType();

        String cSVList = buildColumnNames(schema, options, conn);

        // Without a configured column list, all columns are selected.
        if (cSVList == null) {
            cSVList = "*";
        }

        sqlToProcess.append("select ");
        sqlToProcess.append(cSVList);

        // Only an account schema with no filter gets the account query, and any other account call
        // reaches the exception in the role branch.
        if ((filter == null) && objectType.equalsIgnoreCase(ObjectType.ACCOUNT.toString())) { // ACCOUNT

            // user_parameters has one row per parameter, and MAX over CASE with the GROUP BY below
            // folds them into one row per user with TIME_ZONE, SESSION_CLIENT and EMAIL_ADDRESS
            // columns.
            sqlToProcess.append(
                    " , MAX(case when parameter = 'TIME ZONE' then userparam.value end) TIME_ZONE, MAX(case when parameter = 'CLIENT' then userparam.value end) SESSION_CLIENT,"
                            + " MAX(case when parameter = 'EMAIL ADDRESS' then userparam.value end) EMAIL_ADDRESS ");

            // Deactivation is tested first, so a user who is both deactivated and locked gets 1.
            // This CASE yields only 0, 1 or 2, never 3.
            sqlToProcess.append(", MAX(CASE WHEN user.USER_DEACTIVATED = 'TRUE'");
            sqlToProcess.append(" THEN 1");
            sqlToProcess
                    .append(new StringBuilder(" WHEN ((user.INVALID_CONNECT_ATTEMPTS >= ").append(_maxConnectAttempts).append(" ) AND ").toString());
            // Lock time -1 locks without limit. For example, with 6 max attempts and a lock time
            // of 1440, a user with 6 failed attempts gets 2 when the last one was 600 seconds ago
            // and 0 when it was 1500 seconds ago.
            sqlToProcess.append(
                    new StringBuilder("(( ").append(_pwdLockTimeVal).append(" = -1) OR (SECONDS_BETWEEN(user.LAST_INVALID_CONNECT_ATTEMPT,CURRENT_TIMESTAMP) < ")
                            .append(_pwdLockTimeVal).append(" )))").toString());
            sqlToProcess.append(" THEN 2");
            sqlToProcess.append(" ELSE 0");
            sqlToProcess.append(" END)");

            sqlToProcess.append(" USER_STATUS from ");

            // WILL GIVE THE LOGON CREDENTIALS WHICH ARE SET AS WORK IN ADMIN GUI(EXAMPLE : time zone, client,
            // EMAIL_ADDRESS etc.)
            sqlToProcess.append(
                    " users user left join user_parameters userparam on user.user_name=userparam.user_name "
                            + ", SYS.M_PASSWORD_POLICY PP");

            // Add fetch condition using <code>_lastEntityName</code> field.
            sqlToProcess.append(" where (user.valid_from <= current_timestamp and (user.valid_until >= current_timestamp or user.valid_until is NULL))");

            // Zero selects one id exactly for getObject. Otherwise the query returns ids greater
            // than the bound value in user_id order, so each batch continues after the last id
            // processed.
            if (_lastEntityName == 0) {
                sqlToProcess.append(" and user.user_id = ? group by ");
                sqlToProcess.append(cSVList);
                sqlToProcess.append(" order by user_id ");
            } else {
                sqlToProcess.append(" and user.user_id > ? group by ");
                sqlToProcess.append(cSVList);
                sqlToProcess.append(" order by user_id ");
            }
        } else {
            if (objectType.equalsIgnoreCase(ObjectType.CATALOG_ROLE.toString())) { // CATALOG

                sqlToProcess.append(" from roles");
                sqlToProcess.append(" where ");
                // The quote opened here is closed below, after _SYS_REPO. Catalog roles are those
                // not created by _SYS_REPO.
                sqlToProcess.append("creator != '");
            } else if (objectType.equalsIgnoreCase(ObjectType.REPOSITORY_ROLE.toString()) || objectType.equalsIgnoreCase("group")) {// REPOSITORY

                sqlToProcess.append(" from roles");
                sqlToProcess.append(" where ");
                // Repository roles, and the "group" type, are those created by _SYS_REPO.
                sqlToProcess.append("creator = '");
            } else {
                throw new ConnectorException("The schema for objectType : " + objectType + " is not configured for " + _applicationName);
            }

            // Same rule as for accounts: exact role_id for a single fetch, and role_id greater
            // than the bound value, in role_id order, while iterating.
            if (_lastEntityName == 0) {
                sqlToProcess.append("_SYS_REPO");
                sqlToProcess.append("' and role_id = ? order by role_id ");
            } else {
                sqlToProcess.append("_SYS_REPO");
                sqlToProcess.append("' and role_id > ? order by role_id ");
            }
        }

        if (_lastEntityName == 0) {
            log.debug(() -> new StringBuilder("The getObject sql query for application ").append(_applicationName).append(" is ")
                    .append(sqlToProcess.toString()).toString());
        } else {
            log.debug(() -> new StringBuilder("The final aggregation sql query for application ").append(_applicationName).append(" is ")
                    .append(sqlToProcess.toString()).toString());
        }

        return sqlToProcess.toString();
    }

    /**
     * This method returns the required sql queries to SAPHANAConnector.
     * <ol>
     * <li>If the call is made for getObject operation of an account, this method builds sql using
     * {@link #getObjectSQL(Schema, Filter, Map, Connection)}
     * <li>If the call is made for aggregation of accounts and has <code>_manageTerminatedAccounts</code> or
     * <code>manageFutureDatedAccounts</code> set to <b>true</b>, this method returns the sql generated from
     * {@link #iterateActiveAccountSQL(Schema, Filter, Map, Connection)}
     * <li>Otherwise this method returns the sql generated from {@link #iterateObjectsSQL(Schema, Filter, Map, Connection)}
     * </ol>
     *
     * @param schema
     *         the {@link branobex.object.Schema} to process.
     * @param filter
     *         the {@link branobex.object.Filter} containing nativeIdentity.
     * @param options
     *         the {@link java.util.Map} of attribute and values.
     * @param conn
     *         the {@link java.sql.Connection} to database.
     * 
     * @return the sql query to execute.
     * @throws ConnectorException
     * @throws SQLException
     */
    private String returnSQLForAggregationOrGet(final Schema schema, final Filter filter, final Map<String, Object> options, final Connection conn)
            throws ConnectorException, SQLException {
        String returnSQL;

        // A zero _lastEntityName marks a single-account fetch, so the aggregation counts below are
        // not logged for it.
        if ((_currObjType == ObjectType.ACCOUNT) && (_lastEntityName == 0)) { // ACCOUNT

            returnSQL = getObjectSQL(schema, filter, options, conn);
        } else {
            // The active-account count is logged only while iterating accounts.
            if ((_currObjType == ObjectType.ACCOUNT) && (_lastEntityName != 0)) {
                final String queryForActiveAccountCount =
                        "SELECT COUNT(*) AS ROWCOUNT FROM USERS WHERE (valid_from <= current_timestamp AND (valid_until >= current_timestamp OR valid_until IS NULL)) ";

                logActiveAccounts(conn, queryForActiveAccountCount);
            }

            // Role schemas always use iterateObjectsSQL, whatever the two account flags are.
            if (_currObjType == ObjectType.ACCOUNT && (_manageTerminatedAccounts || manageFutureDatedAccounts)) {
                initializeMapWithQueries(schema, filter, options, conn);

                if (_manageTerminatedAccounts) {
                    // The count is the active accounts plus those whose valid_until falls between
                    // a bound MM/DD/YYYY date and now, that is, recently terminated accounts.
                    final String queryForTerminatedAccountCount =
                            "SELECT (SELECT COUNT(*) AS ROWCOUNT "
                                    + "FROM USERS WHERE (valid_from <= current_timestamp AND (valid_until >= current_timestamp OR valid_until IS NULL)) ) "
                                    + "+ (SELECT COUNT(*) FROM USERS WHERE valid_until > TO_TIMESTAMP(TO_DATE(?, 'MM/DD/YYYY')) "
                                    + "AND valid_until < current_timestamp) AS ROWCOUNT FROM dummy";

                    logTerminatedAccounts(conn, queryForTerminatedAccountCount);
                }

                if (manageFutureDatedAccounts) {
                    // The count is the active accounts plus those whose valid_from is still in the
                    // future and that are not yet expired.
                    final String queryForFutureAccountCount = "SELECT (SELECT COUNT(*) AS ROWCOUNT FROM USERS WHERE (valid_from <= current_timestamp "
                            + "AND (valid_until >= current_timestamp \nOR valid_until IS NULL)) ) "
                            + "+ (SELECT COUNT(*) FROM USERS WHERE valid_from > current_timestamp and (valid_until > current_timestamp or valid_until is NULL)) "
                            + "AS ROWCOUNT \nFROM dummy";

                    logFutureDatedAccounts(conn, queryForFutureAccountCount);
                }

                returnSQL = iterateActiveAccountSQL(schema, filter, options, conn);
            } else {
                returnSQL = iterateObjectsSQL(schema, filter, options, conn);
            }
        }

        return returnSQL;
    }
}
