package branobex.connector;

import connector.common.Util;
import connector.common.logging.ConnectorLogger;
import connector.common.logging.Untraced;

import java.sql.CallableStatement;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import branobex.object.ProvisioningPlan;
import branobex.object.ProvisioningResult;
import branobex.tools.Message;

public class SAPHANAConnector extends JDBCConnector {

    /**
     * Logger
     */
    private static final ConnectorLogger log = ConnectorLogger.getLogger(SAPHANAConnector.class);

    private JDBCConnector.JDBCObjectIterator iterator;

    private ProvisioningPlan.ObjectOperation currentOperationType;

    private String _applicationName;

    enum PasswordMode {
        INITIAL, PERMANENT
    }

    private void addRemoveRepositoryRoles(Connection connection, String userName, String roleName, ProvisioningPlan.Operation op)
            throws ConnectorException {
        CallableStatement stmt = null;
        StringBuilder rolequery;
        // Strip surrounding double quotes from the role name
        if (Util.isNotNullOrEmpty(roleName) && roleName.startsWith("\"") && roleName.endsWith("\"")) {
            int length = roleName.length() - 1;
            roleName = roleName.substring(1, length);
        }
        rolequery = new StringBuilder();

        rolequery.append("CALL ");

        if (op.equals(ProvisioningPlan.Operation.Add) || op.equals(ProvisioningPlan.Operation.Set)) {
            rolequery.append("_SYS_REPO.GRANT_ACTIVATED_ROLE");
        } else if (op.equals(ProvisioningPlan.Operation.Remove)) {
            rolequery.append("_SYS_REPO.REVOKE_ACTIVATED_ROLE");
        }
        rolequery.append("(?,?)");

        try {

            stmt = connection.prepareCall(rolequery.toString());
            stmt.setString(1, roleName);
            stmt.setString(2, userName);
            executeStatement(stmt, false);
        } catch (Exception e) {
            String roleNameToLog = roleName;
            log.error(() -> new StringBuilder("Exception occured in addRemoveRepositoryRoles method for user ").append(userName).append(" while ")
                    .append(op.toString()).append("ing Repository Role ").append(roleNameToLog).append(" for Application : ").append(_applicationName).toString(), e);
            throw new ConnectorException(e);
        } finally {
            closeStatement(stmt);

        }
    }

    private void populateRolesNamesFromRoleIds(Connection connection, Map<String, ProvisioningPlan.AttributeRequest> mapWithRoleIDs,
                                               StringBuilder queryParamToSet, String userName) throws ConnectorException {

        List<String> unProcessedRoles = new ArrayList<>();
        try {
            unProcessedRoles = getRoleNames(connection, mapWithRoleIDs, queryParamToSet, userName);
            if (!Util.isEmpty(unProcessedRoles)) {
                for (Iterator<String> iterator = unProcessedRoles.iterator(); iterator.hasNext(); ) {
                    String unProcessedRole = iterator.next();
                    StringBuffer errorMsg = new StringBuffer();
                    errorMsg.append("Role ID ");
                    errorMsg.append(unProcessedRole);
                    errorMsg.append(" does not exist on the SAP HANA database");
                    ProvisioningPlan.AttributeRequest attrReq = mapWithRoleIDs.get(unProcessedRole);
                    ProvisioningResult provResult = attrReq.getResult();
                    if (provResult == null) {
                        provResult = new ProvisioningResult();
                    }
                    provResult.addError(errorMsg.toString());
                    provResult.setStatus("failed");
                    attrReq.setResult(provResult);
                    mapWithRoleIDs.remove(unProcessedRole);
                    iterator.remove();
                }
            }
        } catch (Exception e) {
            log.error(() -> new StringBuilder("Exception in populateRolesNamesFromRoleIds for Application : ").append(_applicationName).toString(), e);
            throw new ConnectorException(e);
        }
    }

    private String createUser(Connection connection, Map<String, Object> attrMap, ProvisioningPlan.AbstractRequest req)
            throws ConnectorException {
        String userName = null;
        String password = null;
        String isRestricted = null;
        PasswordMode passwordMode = null;
        Object mode = null;
        String emailAddress = null;
        String timeZone = null;
        String validFrom = null;
        String validUntil = null;
        boolean disablePassword = false;
        boolean isParameter = false;
        PreparedStatement stmt = null;
        try {
            String temp = Util.getString(attrMap, "USER_NAME");
            if (Util.isNullOrEmpty(temp)) {
                throw new ConnectorException("User Name can not be null");
            }
            userName = temp.toUpperCase();
            throwExceptionIfEntityContainsWhitespaces(userName);
            temp = Util.getString(attrMap, "Password");
            if (!Util.isNullOrEmpty(temp)) {
                temp = escapeQuotes(temp, connection,
                        "SELECT ESCAPE_DOUBLE_QUOTES(?) \"ESCAPED_INPUT_SEQUENCE\" FROM DUMMY;");
                if (!Util.isNothing(temp)) {
                    password = temp;
                }
            }
            temp = Util.getString(attrMap, "IS_RESTRICTED");
            if (!Util.isNullOrEmpty(temp)) {
                isRestricted = temp;
            }
            mode = Util.get(attrMap, "PasswordMode");
            if (mode != null) {
                passwordMode = (PasswordMode) mode;
            }
            temp = Util.getString(attrMap, "EMAIL_ADDRESS");
            if (!Util.isNullOrEmpty(temp)) {
                emailAddress = temp;
                isParameter = true;
            }
            temp = Util.getString(attrMap, "TIME_ZONE");
            if (!Util.isNullOrEmpty(temp)) {
                timeZone = temp;
                isParameter = true;
            }
            temp = Util.getString(attrMap, "VALID_FROM");
            if (!Util.isNullOrEmpty(temp)) {
                validFrom = temp;
                validateValidFromWithFutureDate(connection, validFrom);
            }
            temp = Util.getString(attrMap, "VALID_UNTIL");
            if (!Util.isNullOrEmpty(temp)) {
                validUntil = temp;
            }
            disablePassword = Util.otob(attrMap.get("DISABLE_PASSWORD"));
            if (disablePassword) {
                // A password is still required to create the user; it is disabled afterwards
                password = generateRandomPassword(connection);
            }
            StringBuilder query = new StringBuilder();
            query.append("CREATE ");
            if (Util.isNotNullOrEmpty(isRestricted) && isRestricted.equalsIgnoreCase("TRUE")) {
                query.append("RESTRICTED ");
            }
            if (!Util.isNullOrEmpty(userName)) {
                query.append("USER ");
                query.append(userName);
            }
            if (Util.isNotNullOrEmpty(password)) {
                query.append(" PASSWORD \"");
                query.append(password);
                query.append("\"");
            }
            if (passwordMode != null && !disablePassword && passwordMode.equals(PasswordMode.PERMANENT)) {
                query.append(" NO FORCE_FIRST_PASSWORD_CHANGE");
            }
            if (!Util.isNullOrEmpty(validFrom)) {
                query.append(" VALID FROM '");
                query.append(validFrom.replace("'", "''"));
                query.append("'");
            }
            if (!Util.isNullOrEmpty(validUntil)) {
                if (!Util.isNullOrEmpty(validFrom)) {
                    query.append(" UNTIL '");
                } else {
                    query.append(" VALID UNTIL '");
                }
                query.append(validUntil.replace("'", "''"));
                query.append("'");
            }
            if (isParameter) {
                query.append(" SET PARAMETER ");
                boolean isFirstParameter = true;
                if (!Util.isNullOrEmpty(emailAddress)) {
                    setParameters("'EMAIL ADDRESS'", emailAddress, query, isFirstParameter);
                    isFirstParameter = false;
                }
                if (!Util.isNullOrEmpty(timeZone)) {
                    setParameters("'TIME ZONE'", timeZone, query, isFirstParameter);
                    isFirstParameter = false;
                }
            }
            stmt = connection.prepareStatement(query.toString());
            executeStatement(stmt, false);
            if (disablePassword) {
                disablePassword(connection, userName);
            }
            if (passwordMode != null && !disablePassword && passwordMode.equals(PasswordMode.INITIAL)) {
                forcePasswordinInitalMode(userName, connection);
            }
            String userId = getUserIDFromName(connection, userName);
            req.setNativeIdentity(userId);
        } catch (Exception e) {
            String userNameToLog = userName;
            log.error(() -> new StringBuilder("Exception while creating user ").append(userNameToLog)
                    .append(" for Application : ").append(_applicationName).toString(), e);
            throw new ConnectorException(e);
        } finally {
            closeStatement(stmt);
        }
        return userName;
    }

    private void disablePassword(Connection connection, String userName) throws SQLException, ConnectorException {
        try (PreparedStatement preparedStatement = connection.prepareStatement(new StringBuilder("ALTER USER ")
                .append(userName).append(" DISABLE PASSWORD").toString())) {
            executeStatement(preparedStatement, false);
        } catch (ConnectorException e) {
            // Roll back a user that was just created
            if (currentOperationType == ProvisioningPlan.ObjectOperation.Create) {
                dropUser(connection, userName);
            }
            throw new ConnectorException("Exception occured in disablePassword ", e);
        }
    }

    private void dropUser(Connection connection, String userName) throws ConnectorException {
        boolean useRestrictOnDrop = getAttribute("useRestrictOnDrop") == null ? true
                : getBooleanAttribute("useRestrictOnDrop");
        StringBuilder sql = new StringBuilder();
        sql.append("DROP USER ");
        sql.append(userName);
        if (!useRestrictOnDrop) {
            sql.append(" CASCADE");
        }
        try (PreparedStatement preparedStatement = connection.prepareStatement(sql.toString())) {
            executeStatement(preparedStatement, false);
        } catch (SQLException e) {
            throw new ConnectorException("Exception occured while dropping user ", e);
        }
    }

    @Untraced
    private String generateRandomPassword(Connection connection) throws ConnectorException {
        String password = null;
        try (PreparedStatement stmt = connection.prepareStatement("SELECT GENERATE_PASSWORD(8) as GENERATE_PASSWORD FROM Dummy");
             ResultSet resultset = executeStatement(stmt, true)) {
            while (resultset.next()) {
                password = resultset.getString("GENERATE_PASSWORD");
            }

        } catch (SQLException e) {
            throw new ConnectorException("Exception Occured while disabling the password", e);
        }
        return password;
    }

    private void setParameters(String paramterName, String paramterValue, StringBuilder query, boolean isFirstParameter) {
        if (!isFirstParameter) {
            query.append(new StringBuilder(" , ").append(paramterName).append(" = '").toString());
        } else {
            query.append(new StringBuilder(" ").append(paramterName).append(" = '").toString());
        }
        // Double single quotes so the value stays inside the SQL string literal
        query.append(paramterValue == null ? null : paramterValue.replace("'", "''"));
        query.append("'");
    }

    private void throwExceptionIfEntityContainsWhitespaces(String name) throws InvalidRequestException {
        if (!Util.isNothing(name) && name.indexOf(" ") != -1) {
            throw new InvalidRequestException(new Message("con_invalid_provisioning_request_exception",
                    new Object[0]).toString());
        }
    }

    private void forcePasswordinInitalMode(String userName, Connection connection) throws Exception {
        PreparedStatement stmt = null;
        StringBuilder sql = new StringBuilder();
        sql.append("ALTER USER ");
        sql.append(userName);
        sql.append(" FORCE PASSWORD CHANGE");
        try {
            stmt = connection.prepareStatement(sql.toString());
            executeStatement(stmt, false);
        } catch (Exception e) {
            log.error(() -> new StringBuilder("Exception while setting password of user ").append(userName)
                    .append(" in initial mode for Application : ").append(_applicationName).toString(), e);
            throw new ConnectorException(e);
        } finally {
            closeStatement(stmt);
        }
    }

}
