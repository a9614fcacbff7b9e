package branobex.connector;

import connector.common.Util;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.ListIterator;
import java.util.Map;

import org.apache.commons.logging.Log;
import branobex.connector.oracledb.ExceptionOperationTypes;
import branobex.connector.util.JDBCUtil;
import branobex.object.ProvisioningPlan;
import branobex.tools.GeneralException;
import branobex.tools.Message;

public class OracleDBConnector extends JDBCConnector {
    private static Log log;

    /**
     * Used as the map key under which createUser looks up the external user name.
     */
    public String EXTERNAL_NAME;
    /**
     * Starts false; gates the enter and exit tracing and most exception logging.
     */
    private boolean bLogEnabled = false;

    /**
     * Passed into the role-assignment error message when grants fail after a user was created.
     */
    private ExceptionOperationTypes _currOpType;

    /**
     * Creates new role. An error is thrown if the role name or password contains a double quote.
     *
     * @param connection
     * @param roleDetailMap
     * @param itrProvList
     * @throws ConnectorException
     * @throws GeneralException
     */

    public void createRole(Connection connection, Map<String, Object> roleDetailMap,
            ListIterator<ProvisioningPlan.AttributeRequest> itrProvList) throws ConnectorException, GeneralException {
        if (bLogEnabled) {
            enterFunction("createRole");
        }
        String roleName = null;
        PreparedStatement statement = null;
        StringBuilder query = new StringBuilder();
        StringBuilder maskQuery = null;
        String sql = null;
        String passwordValue = null;
        String auth_type = null;
        try {
            roleName = Util.getString(roleDetailMap, "roleName");
            passwordValue = Util.getString(roleDetailMap, "PASSWORD_VALUE");
            if (Util.isNotNullOrEmpty(
                    Util.getString(roleDetailMap, "AUTHENTICATION_TYPE"))) {
                // Upper-cased so the switch below matches "password", "Password" and so on alike.
                auth_type = Util
                        .getString(roleDetailMap, "AUTHENTICATION_TYPE")
                        .toUpperCase();
            }
            if (!Util.isNotNullOrEmpty(roleName)) {
                if (bLogEnabled) {
                    log.debug("No role Name Provided");
                }
                throw new ConnectorException("No role Name Provided");
            }
            // Schema Elements
            getSchema("group");
            query = query.append("CREATE ROLE \"");
            // The name sits inside a double-quoted identifier; a quote in it would end the
            // identifier early, so it is rejected rather than escaped.
            if (roleName.contains("\"")) {
                throw new InvalidRequestException(new Message(Message.Type.Info,
                        "con_oracle_exception_invalid_rolename_error"));
            }
            query = query.append(roleName);
            query = query.append("\"");
            // Create role on the basis of the authentication type in the
            // create state.
            if (Util.isNotNullOrEmpty(auth_type)) {
                switch (auth_type) {
                    case "GLOBAL":
                        query = query.append(" IDENTIFIED GLOBALLY ");
                        break;
                    case "EXTERNAL":
                        query = query.append(" IDENTIFIED EXTERNALLY ");
                        break;
                    case "PASSWORD":
                        if (Util.isAnyNullOrEmpty(passwordValue)) {
                            throw new ConnectorException(
                                    "Password is required when AUTHENTICATION_TYPE is password");
                        }
                        // Same rule as the role name, since the password is also written inside
                        // double quotes.
                        if (passwordValue.contains("\"")) {
                            throw new InvalidRequestException(new Message(Message.Type.Info,
                                    "con_oracle_exception_invalidpassword_error"));
                        }
                        // The masked copy is taken before the password is appended, so it differs
                        // from the real statement only in the IDENTIFIED BY clause.
                        maskQuery = new StringBuilder(query.toString());
                        query = query.append(" IDENTIFIED BY " + "\"" + passwordValue + "\"");
                        maskQuery.append(" IDENTIFIED BY \"********\"");
                        break;
                    // createRole has no NONE case, so NONE is rejected here, while modifyRole maps
                    // it to NOT IDENTIFIED.
                    default:
                        if (Util.isNotNullOrEmpty(auth_type)) {
                            throw new ConnectorException("Invalid AUTHENTICATION_TYPE value");
                        }
                }
            }
            sql = query.toString();
            // Without a PASSWORD clause the real statement holds no secret and is recorded as is.
            setMaskedSQL(maskQuery != null ? maskQuery.toString() : sql);
            statement = getStatement(connection, sql);
            executeStatement(statement, false);
        } catch (Exception e) {
            if (bLogEnabled) {
                writeExceptionInLog(e);
            }
            throw new ConnectorException(e);
        } finally {
            closeStatement(statement);
        }
        // Exit tracing happens only on success; a thrown exception skips it.
        if (bLogEnabled) {
            exitFunction("createRole");
        }
    }

    /**
     * modifies the role. An error is thrown if the role name or password contains a double quote.
     *
     * @param connection
     * @param roleDetailMap
     * @throws ConnectorException
     * @throws GeneralException
     */

    public void modifyRole(Connection connection, Map<String, Object> roleDetailMap)
            throws ConnectorException, GeneralException {
        if (bLogEnabled) {
            enterFunction("modifyRole");
        }
        String roleName = null;
        PreparedStatement statement = null;
        StringBuilder query = new StringBuilder();
        StringBuilder maskQuery = null;
        String sql = null;
        String passwordValue = null;
        String auth_type = null;
        try {
            roleName = Util.getString(roleDetailMap, "roleName");
            passwordValue = Util.getString(roleDetailMap, "PASSWORD_VALUE");
            if (Util.isNotNullOrEmpty(
                    Util.getString(roleDetailMap, "AUTHENTICATION_TYPE"))) {
                auth_type = Util
                        .getString(roleDetailMap, "AUTHENTICATION_TYPE")
                        .toUpperCase();
            }
            if (!Util.isNotNullOrEmpty(roleName)) {
                if (bLogEnabled) {
                    log.debug("No role Name Provided");
                }
                throw new ConnectorException("No role Name Provided");
            }
            // Schema Elements
            getSchema("group");
            query = query.append("ALTER ROLE \"");
            if (roleName.contains("\"")) {
                throw new InvalidRequestException(new Message(Message.Type.Info,
                        "con_oracle_exception_invalid_rolename_error"));
            }
            query = query.append(roleName);
            query = query.append("\"");
            if (Util.isNotNullOrEmpty(auth_type)) {
                switch (auth_type) {
                    case "GLOBAL":
                        query = query.append(" IDENTIFIED GLOBALLY ");
                        break;
                    case "EXTERNAL":
                        query = query.append(" IDENTIFIED EXTERNALLY ");
                        break;
                    case "PASSWORD":
                        if (Util.isAnyNullOrEmpty(passwordValue)) {
                            throw new ConnectorException(
                                    "Password is required when AUTHENTICATION_TYPE is password");
                        }
                        if (passwordValue.contains("\"")) {
                            throw new InvalidRequestException(new Message(Message.Type.Info,
                                    "con_oracle_exception_invalidpassword_error"));
                        }
                        maskQuery = new StringBuilder(query.toString());
                        query = query.append(" IDENTIFIED BY " + "\"" + passwordValue + "\"");
                        maskQuery.append(" IDENTIFIED BY \"********\"");
                        break;
                    // Only ALTER accepts NONE, turning the role back into one with no
                    // authentication.
                    case "NONE":
                        query = query.append(" NOT IDENTIFIED ");
                        break;
                    default:
                        throw new ConnectorException("Invalid AUTHENTICATION_TYPE value");
                }
            }
            sql = query.toString();
            setMaskedSQL(maskQuery != null ? maskQuery.toString() : sql);
            statement = getStatement(connection, sql);
            executeStatement(statement, false);
        } catch (SQLException e) {
            if (bLogEnabled) {
                writeExceptionInLog(e);
            }
            throw new ConnectorException(e);
        } catch (ConnectorException e) {
            if (bLogEnabled) {
                writeExceptionInLog(e);
            }
            throw e;
        } finally {
            closeStatement(statement);
        }
        if (bLogEnabled) {
            exitFunction("modifyRole");

        }
    }

    /**
     * To create user.
     *
     * @param connection
     * @param userDetailMap
     * @param groupList
     * @param sysPrivList
     * @throws ConnectorException
     */
    public void createUser(Connection connection, Map<String, Object> userDetailMap,
            List<String> groupList, List<String> sysPrivList) throws ConnectorException {

        if (bLogEnabled) {
            enterFunction("createUser");

        }

        String userName = null;
        String password = null;
        PreparedStatement statement = null;
        boolean external = false;
        boolean global = false;
        boolean authPass = false;
        String globaluesrName = null;
        String default_tableSpace = null;
        String temp_tableSpace = null;
        String profile = null;
        boolean password_expire = false;
        String quota_sizeDefTableSpace = null;
        String quota_sizeTempTableSpace = null;
        String authType = null;
        boolean userCreated = false;
        // variable to hold query string
        String sqlQuery = null;
        String external_name = null;
        String maskedPasswordString = null;

        try {

            String temp = (String) userDetailMap.get("userName");
            if (!Util.isNullOrEmpty(temp)) {
                userName = temp;
            }
            temp = (String) userDetailMap.get("password");
            if (!Util.isNullOrEmpty(temp)) {
                password = temp;
            }
            if (userDetailMap.get("external") != null) {
                external = (Boolean) userDetailMap.get("external");
            }
            if (userDetailMap.get("global") != null) {
                global = (Boolean) userDetailMap.get("global");
            }

            temp = (String) userDetailMap.get("globaluesrName");
            if (!Util.isNullOrEmpty(temp)) {
                globaluesrName = temp;
            }

            temp = (String) userDetailMap.get("default_tableSpace");
            if (!Util.isNullOrEmpty(temp)) {
                default_tableSpace = temp;
                checkForTableSpace(default_tableSpace, connection);
                // Existence is checked with the raw name before quoting; the quoted form keeps the
                // exact case, so USERS is written as "USERS".
                default_tableSpace = "\"" + default_tableSpace + "\"";
            }

            temp = (String) userDetailMap.get("temp_tableSpace");
            if (!Util.isNullOrEmpty(temp)) {
                temp_tableSpace = temp;
                checkForTableSpace(temp_tableSpace, connection);
                temp_tableSpace = "\"" + temp_tableSpace + "\"";
            }
            temp = (String) userDetailMap.get("profile");
            if (!Util.isNullOrEmpty(temp)) {
                profile = temp;
                checkForProfileExist(profile, connection);
                profile = "\"" + profile + "\"";
            }
            temp = (String) userDetailMap
                    .get("quota_sizeDefTableSpace");
            if (!Util.isNullOrEmpty(temp)) {
                quota_sizeDefTableSpace = temp;
                // The quota value is written into the QUOTA clause without quotes.
                checkQuotaSpaceValue(quota_sizeDefTableSpace);
            }
            temp = (String) userDetailMap.get("quota_sizeTempTableSpace");
            if (!Util.isNullOrEmpty(temp)) {
                quota_sizeTempTableSpace = temp;
            }
            if (userDetailMap.get("password_expire") != null) {
                password_expire = (Boolean) userDetailMap.get("password_expire");
            }
            if (userDetailMap.get("authPass") != null) {
                authPass = (Boolean) userDetailMap.get("authPass");
            }
            if (userDetailMap.get("authType") != null) {
                authType = (String) userDetailMap.get("authType");
            }
            temp = (String) userDetailMap.get(EXTERNAL_NAME);
            if (!Util.isNullOrEmpty(temp)) {
                external_name = temp;
            }
            StringBuffer query = new StringBuffer();
            // throw exception if authentication type is other than
            // PASSWORD,GLOBAL and External
            if (!authType.equalsIgnoreCase("PASSWORD")
                    && !authType.equalsIgnoreCase("GLOBAL")
                    && !authType.equalsIgnoreCase("EXTERNAL")) {
                throw new ConnectorException(
                        "Wrong Authentication Type provided for creation of the account");
            }

            // Without a userName no statement is built and userCreated stays false.
            if (userName != null) {
                if (userName.contains("\"")) {
                    throw new InvalidRequestException(new Message(Message.Type.Info,
                            "con_oracle_exception_invaliduser_error"));
                }
                query.append("CREATE USER \"" + userName + "\"");

                if (external) {
                    query = query.append(" IDENTIFIED EXTERNALLY ");
                    if (!Util.isNullOrEmpty(external_name)) {

                        // External and global names are single-quoted string literals, so they are
                        // escaped instead of rejected like the double-quoted identifiers.
                        query = query.append("AS '" + JDBCUtil.escapeSpecialCharacter(external_name,
                                JDBCUtil.ConnectorType.OracleApplications) + "'");
                    }
                }

                if (global) {
                    query = query.append(" IDENTIFIED GLOBALLY ");
                    if (globaluesrName != null) {
                        query.append("AS '" + JDBCUtil.escapeSpecialCharacter(globaluesrName,
                                JDBCUtil.ConnectorType.OracleApplications) + "'");
                    }
                }
                // The password is used only when authPass is set and the value is non-empty.
                if (authPass && Util.isNotNullOrEmpty(password)) {
                    if (password.contains("\"")) {
                        throw new InvalidRequestException(new Message(Message.Type.Info,
                                "con_oracle_exception_invalidpassword_error"));
                    }
                    query.append(" IDENTIFIED BY " + "\"" + password + "\"");
                }

                if (default_tableSpace != null) {
                    query.append(" DEFAULT TABLESPACE  " + default_tableSpace + " ");
                }

                // A quota is emitted only together with a default tablespace, as it names that
                // tablespace.
                if (quota_sizeDefTableSpace != null && default_tableSpace != null) {
                    query.append(" QUOTA  " + quota_sizeDefTableSpace + " ON  "
                            + default_tableSpace + " ");
                }

                if (temp_tableSpace != null) {
                    query.append(" TEMPORARY TABLESPACE " + temp_tableSpace + " ");
                }

                if (profile != null) {
                    query.append(" PROFILE " + profile + " ");
                }

                if (password_expire) {
                    query.append(" PASSWORD EXPIRE ");
                }

                sqlQuery = query.toString();

                // Set the password to hidden before logging
                if (password != null) {
                    // Every occurrence of the password text is masked, not just the IDENTIFIED BY
                    // clause; user SCOTT with password SCOTT is logged as CREATE USER "********"
                    // IDENTIFIED BY "********".
                    maskedPasswordString = sqlQuery.replace(password, "********");
                    setMaskedSQL(maskedPasswordString);

                    // only the masked query is logged
                    if (bLogEnabled || log.isDebugEnabled()) {
                        log.debug("The query is  " + maskedPasswordString);
                    }
                } else {
                    setMaskedSQL(sqlQuery);
                    if (log.isDebugEnabled()) {
                        log.debug("Procedure is " + sqlQuery);
                    }
                }

                /**
                 * create User Statement Execution
                 */

                connection.setAutoCommit(true);
                statement = getStatement(connection, sqlQuery);
                executeStatement(statement, false);
                // Set only after CREATE USER ran, so the catch below can tell a failure while
                // granting entitlements to an existing user from a failure before the user exists.
                userCreated = true;
                closeStatement(statement);
            }
            /*
             * After user is created, the associated entitlements are added for the user.
             */
            processEntitlementCreateUser(connection, sysPrivList, groupList, userName);

        } catch (ConnectorException e) {
            if (bLogEnabled) {
                writeExceptionInLog(e);
            }
            // Grant failures reach this catch because processEntitlementCreateUser wraps
            // everything in ConnectorException; they are reported as a permission problem, since
            // the account already exists.
            if (userCreated) {
                throw new InsufficientPermissionException(new Message(
                        "con_create_oracle_invalidconfig_exception_role_assignment_error",
                        _currOpType).toString(),
                        "con_create_oracle_invalidconfig_exception_role_assignment_error_suggestion",
                        e);
            } else {
                // The logged query is null when the failure came before masking or no password was
                // given.
                log.error("Query for create user :  " + maskedPasswordString, e);
                throw e;
            }
        } catch (Exception e) {
            log.error("Query for create user :  " + maskedPasswordString, e);
            if (bLogEnabled) {
                writeExceptionInLog(e);
            }
            throw new ConnectorException(e);
        } finally {
            closeStatement(statement);
        }
        if (bLogEnabled) {
            exitFunction("createUser");
        }
    }

    /**
     * Adds the system privileges and roles given for a newly created user, granting admin
     * privileges, privileges with admin option and the rest separately.
     *
     * @param connection
     * @param sysPrivList
     * @param groupList
     * @param userName
     * @throws ConnectorException
     */
    public void processEntitlementCreateUser(Connection connection, List<String> sysPrivList,
            List<String> groupList, String userName) throws ConnectorException {
        if (bLogEnabled) {
            enterFunction("processEntitlementCreateUser");
        }

        String entitlementsToAdd = null;
        String adminPrevilegesToAdd = null;
        String entitlementsToAddWithAdminOption = null;
        String sysprivToadd = null;
        String rolesToAdd = null;

        try {
            if (sysPrivList != null && checkForSysPrivExist(connection, sysPrivList, null)) {
                // This call must come first: it removes SYSDBA and SYSOPER from sysPrivList in
                // place, so the two calls after it never see them.
                adminPrevilegesToAdd = addAdminPrivsNoAdminOptin(sysPrivList);
                entitlementsToAddWithAdminOption = addSysPrivsAdminOption(connection, sysPrivList,
                        userName);
                sysprivToadd = addSysPrivsNoAdminOptin(connection, sysPrivList, userName);
                // entitlementsToAdd is still null here, so it simply takes sysprivToadd.
                if (entitlementsToAdd == null && sysprivToadd != null) {
                    entitlementsToAdd = sysprivToadd;
                }
                // CREATE SESSION is prepended unless already in the list, so the new user can
                // connect; "SELECT ANY TABLE" becomes "CREATE SESSION,SELECT ANY TABLE". indexOf
                // matches substrings, so any entry containing that text counts.
                if (entitlementsToAdd != null && entitlementsToAdd.indexOf("CREATE SESSION") == -1) {
                    entitlementsToAdd = "CREATE SESSION" + "," + entitlementsToAdd;
                } else if (entitlementsToAdd == null) {
                    entitlementsToAdd = "CREATE SESSION";
                }
            }

            // Roles join the same comma list, so one grant without admin option covers plain
            // privileges and roles together.
            if (groupList != null && checkForRoleExist(connection, groupList, null)) {
                rolesToAdd = addRoles(connection, groupList, userName);
                if (rolesToAdd != null) {
                    if (entitlementsToAdd != null) {
                        entitlementsToAdd = entitlementsToAdd + "," + rolesToAdd;
                    } else {
                        entitlementsToAdd = rolesToAdd;
                    }
                }
            }

            if (entitlementsToAdd != null) {
                addEntitlementsWithoutAdminOption(connection, entitlementsToAdd, userName);
            }

            // Grant order is plain privileges and roles, then privileges with admin option, then
            // SYSDBA or SYSOPER on their own.
            if (entitlementsToAddWithAdminOption != null) {
                addEntitlementsWithAdminOption(connection, entitlementsToAddWithAdminOption,
                        userName);
            }
            if (adminPrevilegesToAdd != null) {
                addEntitlementsWithoutAdminOption(connection, adminPrevilegesToAdd, userName);
            }

        } catch (Exception e) {
            if (bLogEnabled) {
                writeExceptionInLog(e);
            }

            // All failures are wrapped in ConnectorException, which createUser relies on to detect
            // grant errors.
            throw new ConnectorException(e);
        }

    }

    /**
     * Finds admin Privileges from the sysprivlist provided by the user and removes them from it.
     *
     * @param sysPrivList
     * @return comma separated admin privileges, or null if there are none
     */
    private String addAdminPrivsNoAdminOptin(List<String> sysPrivList) {
        String sysPrivName = null;
        String finalAdminPriv = null;
        List<String> adminList = new ArrayList<String>();
        // Working on a copy lets entries be removed while sysPrivList is still being walked by
        // index.
        adminList.addAll(sysPrivList);
        Iterator iter = sysPrivList.iterator();
        // iterate sysPrivList and separate AdminPriv
        for (int i = 0; iter.hasNext() && i < sysPrivList.size(); i++) {
            sysPrivName = sysPrivList.get(i);
            // Matching ignores case, but the original spelling is what gets returned and removed.
            if (sysPrivName.equalsIgnoreCase("SYSDBA") || sysPrivName.equalsIgnoreCase("SYSOPER")) {
                // remove drops the first exact match; duplicates are each found by the loop, so
                // ["SYSDBA","SYSDBA"] yields "SYSDBA,SYSDBA" and both are removed.
                adminList.remove(sysPrivName);
                if (finalAdminPriv == null) {
                    finalAdminPriv = sysPrivName;
                } else {
                    finalAdminPriv = finalAdminPriv + "," + sysPrivName;
                }
            }
        }
        // The caller's list is rewritten in place and must be modifiable; ["CREATE
        // TABLE","sysdba","SYSOPER"] returns "sysdba,SYSOPER" and leaves ["CREATE TABLE"]. An
        // empty list returns null unchanged.
        sysPrivList.clear();
        sysPrivList.addAll(adminList);
        return finalAdminPriv;
    }
}
