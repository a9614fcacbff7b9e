package branobex.connector;

import connector.common.Util;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.ListIterator;
import java.util.StringTokenizer;

import org.apache.commons.logging.Log;

import branobex.connector.util.JDBCUtil;
import branobex.object.ProvisioningPlan;
import branobex.object.ProvisioningResult;
import branobex.object.Schema;
import branobex.tools.Message;

public class DB2WindowsServerConnector extends JDBCConnector {
    private static Log _log;
    private static String singleQuote;

    enum DBObjectTypes {
        DATABASE,
        FUNCTION,
        INDEX,
        METHOD,
        PACKAGE,
        PROCEDURE,
        SCHEMA,
        TABLE,
        TABLESPACE,
        VIEW,
        ROLE,
        SEQUENCE,
        PRIVILEGE
    }

    private void addRoleToLogin(Connection connection, String name, ProvisioningPlan.AttributeRequest attribute, List<String> addRolesList, String operation) throws ConnectorException {
        String errorMsg = null;
        Statement roleModifyStatement = null;
        boolean isRolesRemoved = false;
        StringBuilder roleModifyString = null;
        StringBuilder revokeRoleString = null;
        List<String> rolesList = new ArrayList();
        if (Util.isNothing(name)) {
            errorMsg = "NativeIdentity is not provided or it is null. ";
        }

        try {
            Iterator roleIterator = addRolesList.iterator();

            while(roleIterator.hasNext()) {
                String role = (String)roleIterator.next();
                isRolesRemoved = false;

                try {
                    if (role != null && this.checkIfRoleExists(connection, role)) {
                        roleModifyString = new StringBuilder();
                        if (operation.equals("Add")) {
                            roleModifyString.append(" GRANT ROLE ").append(this.wrapInputInDoubleQuotes(role, true)).append(" TO USER ").append(this.wrapInputInDoubleQuotes(name, false)).append(" WITH ADMIN OPTION ");
                        } else {
                            if (operation.equals("Remove")) {
                                roleModifyString.append(" REVOKE ROLE ").append(this.wrapInputInDoubleQuotes(role, true)).append(" FROM USER ").append(this.wrapInputInDoubleQuotes(name, false)).append(" BY ALL ");
                            } else if (operation.equals("Set")) {
                                // Revoke every role the user currently holds before building the grant
                                rolesList = this.getConnectedRoles(connection, name, "U");
                                Iterator connectedRoleIterator = rolesList.iterator();

                                while(true) {
                                    if (connectedRoleIterator.hasNext()) {
                                        String roleOldValue = (String)connectedRoleIterator.next();
                                        isRolesRemoved = true;
                                        revokeRoleString = new StringBuilder();
                                        roleModifyStatement = connection.createStatement();
                                        revokeRoleString.append(" REVOKE ROLE ").append(this.wrapInputInDoubleQuotes(roleOldValue, true)).append(" FROM USER ").append(this.wrapInputInDoubleQuotes(name, false)).append(" BY ALL ");
                                        if (_log.isDebugEnabled()) {
                                            _log.debug(revokeRoleString);
                                        }

                                        roleModifyStatement.execute(revokeRoleString.toString());
                                        JDBCUtil.closeStatement(roleModifyStatement);
                                        continue;
                                    }

                                    roleModifyString.append(" GRANT ROLE ").append(this.wrapInputInDoubleQuotes(role, true)).append(" TO USER ").append(this.wrapInputInDoubleQuotes(name, false)).append(" WITH ADMIN OPTION ");
                                    break;
                                }
                            }

                            if (isRolesRemoved) {
                                continue;
                            }
                        }

                        roleModifyStatement = connection.createStatement();
                        if (_log.isDebugEnabled()) {
                            _log.debug(roleModifyString);
                        }

                        roleModifyStatement.execute(roleModifyString.toString());
                        continue;
                    }

                    if (!Util.isNothing(errorMsg)) {
                        errorMsg = errorMsg + " valid role is not provided, role provided is " + role + " ";
                        continue;
                    }

                    errorMsg = " valid role is not provided, role provided is " + role + " ";
                } catch (Exception e) {
                    if (_log.isDebugEnabled()) {
                        _log.debug("Exception occured.", e);
                    }

                    if (!Util.isNothing(errorMsg)) {
                        errorMsg = errorMsg + e.toString() + ",";
                    } else {
                        errorMsg = e.toString() + ",";
                    }
                } finally {
                    JDBCUtil.closeStatement(roleModifyStatement);
                }
            }
        } catch (Exception e) {
            if (_log.isDebugEnabled()) {
                _log.debug("Exception occured.", e);
            }

            if (!Util.isNothing(errorMsg)) {
                errorMsg = errorMsg + e.toString() + ",";
            } else {
                errorMsg = e.toString() + ",";
            }
        } finally {
            this.closeStatement(roleModifyStatement);
        }

        if (!Util.isNothing(errorMsg)) {
            errorMsg = errorMsg.substring(0, errorMsg.length() - 1);
            ProvisioningResult pr = new ProvisioningResult();
            pr.setStatus("failed");
            pr.addError(errorMsg);
            attribute.setResult(pr);
        }

    }

    private void removeRoleFromLogin(Connection connection, String name) throws ConnectorException {
        List<String> rolesList = new ArrayList();
        PreparedStatement roleRevokeStatement = null;
        StringBuilder revokeRoleStrBuilder = null;

        try {
            rolesList = this.getConnectedRoles(connection, name, "U");
            Iterator roleIterator = rolesList.iterator();

            while(roleIterator.hasNext()) {
                String role = (String)roleIterator.next();
                role = JDBCUtil.useQuoteForScripts(role, "\"", singleQuote, false);
                revokeRoleStrBuilder = new StringBuilder();
                revokeRoleStrBuilder.append(" REVOKE ROLE \"").append(role).append("\" FROM USER \"").append(name).append("\" BY ALL ");
                String revokeRoleString = revokeRoleStrBuilder.toString();
                _log.debug(revokeRoleString);
                roleRevokeStatement = this.getStatement(connection, revokeRoleString);
                roleRevokeStatement.execute();
                JDBCUtil.closeStatement(roleRevokeStatement);
            }
        } catch (Exception e) {
            throw new ConnectorException(e);
        } finally {
            JDBCUtil.closeStatement(roleRevokeStatement);
        }

    }

    public void modify(Connection connection, ProvisioningPlan.AbstractRequest objectReq) throws ConnectorException {
        try {
            boolean addAttribute = false;
            Schema schema = null;

            if ((objectReq.getType() == null || !objectReq.getType().equals("account")) && !objectReq.isAccountRequest()) {
                if ((objectReq.getType() == null || !objectReq.getType().equals("group")) && !objectReq.isGroupRequest()) {
                    return;
                }

                schema = this.getSchema("group");
                this.setGroupAttributes(connection, objectReq, addAttribute, schema);
            } else {
                schema = this.getSchema("account");
                this.setUserAttributes(connection, objectReq, addAttribute, schema);
            }

        } catch (Exception e) {
            throw new ConnectorException(e);
        }
    }

    private void setGroupAttributes(Connection connection, ProvisioningPlan.AbstractRequest objectReq, boolean addAttribute, Schema schema) throws ConnectorException {
        String nativeIdentity = objectReq.getNativeIdentity();

        try {
            List<ProvisioningPlan.PermissionRequest> permRequestList = objectReq.getPermissionRequests();
            ListIterator itrPrmListIterator = null;
            ProvisioningPlan.PermissionRequest permElement = null;
            if (permRequestList == null) {
                throw new ConnectorException("Role " + nativeIdentity + " does not exist on the server");
            }

            itrPrmListIterator = permRequestList.listIterator();
            if (itrPrmListIterator != null) {
                while(itrPrmListIterator.hasNext()) {
                    permElement = (ProvisioningPlan.PermissionRequest)itrPrmListIterator.next();
                    this.modifyPermissions(objectReq, connection, permElement, nativeIdentity);
                }
            }
        } catch (Exception e) {
            throw new ConnectorException(e);
        }

    }

    public void modifyPermissions(ProvisioningPlan.AbstractRequest objectReq, Connection connection, ProvisioningPlan.PermissionRequest permElement, String nativeIdentity) throws ConnectorException {
        String targetName = permElement.getTarget();
        String right = permElement.getRights();
        ProvisioningPlan.Operation permOp = null;
        permOp = permElement.getOp();
        String finaleRight = null;
        StringTokenizer st = new StringTokenizer(right, ":");
        finaleRight = st.nextToken();
        if (targetName != null && right != null) {
            if (permOp.name().equalsIgnoreCase("Remove")) {
                if (!this.validateRightsBeforeRevoke(connection, "R", finaleRight, targetName, nativeIdentity)) {
                    throw new ConnectorException(new Message("con_db2_revoke_role_privileges_error", new Object[0]).getLocalizedMessage());
                }

                this.removeGroupPermission(nativeIdentity, targetName, finaleRight, connection);
            } else if (permOp.name().equalsIgnoreCase("Add")) {
                this.addGroupPermission(nativeIdentity, targetName, finaleRight, connection);
            }
        }

    }

    private void addGroupPermission(String role, String TargetName, String right, Connection con) throws ConnectorException {
        String name = null;
        // Target holds the object type, the schema and, optionally, the object name
        StringTokenizer st = new StringTokenizer(TargetName, " .");
        String obj = st.nextToken();
        String schema = st.nextToken();

        while(st.hasMoreTokens()) {
            name = st.nextToken();
        }

        StringBuilder query = new StringBuilder();

        try {
            Statement stmt = con.createStatement();
            boolean roleExists = this.validateSQLInput(role, "", DBObjectTypes.ROLE, con);
            boolean schemaExists = this.validateSQLInput("", schema, DBObjectTypes.SCHEMA, con);
            boolean privilegeExists = this.validateSQLInput(right, "", DBObjectTypes.PRIVILEGE, con);
            if (!roleExists) {
                throw new ConnectorException("Invalid input provided in plan.");
            }

            if (!obj.equals("TABLE") && !obj.equals("VIEW") || !this.validateSQLInput(name, schema, obj.equals("TABLE") ? DBObjectTypes.TABLE : DBObjectTypes.VIEW, con)) {
                if (obj.equals("TABLESPACE")) {
                    if (!this.isTablespaceExist(con, schema)) {
                        throw new ConnectorException("Invalid input provided in plan.");
                    }

                    query.append("grant ").append("USE OF TABLESPACE ").append(schema).append(" to ").append(role);
                } else if (obj.equals("role") && this.validateSQLInput(name, "", DBObjectTypes.ROLE, con)) {
                    query.append("grant ").append("role ").append(name).append(" to role ").append(role);
                } else if (obj.equals("INDEX") && this.validateSQLInput(name, schema, DBObjectTypes.INDEX, con)) {
                    if (!schemaExists) {
                        throw new ConnectorException("Invalid input provided in plan.");
                    }

                    query.append("grant ").append("CONTROL ON INDEX ").append(schema).append(".").append(name).append(" to role ").append(role);
                } else if (obj.equals("SCHEMA")) {
                    if (!schemaExists || !privilegeExists) {
                        throw new ConnectorException("Invalid input provided in plan.");
                    }

                    query.append("grant ").append(right).append(" ON SCHEMA ").append(schema).append(" to role ").append(role);
                } else if (obj.equals("PACKAGE") && this.validateSQLInput(name, schema, DBObjectTypes.PACKAGE, con)) {
                    if (!schemaExists || !privilegeExists) {
                        throw new ConnectorException("Invalid input provided in plan.");
                    }

                    query.append("grant ").append(right).append(" ON PACKAGE ").append(schema).append(".").append(name).append(" to role ").append(role);
                } else if (obj.equals("SEQUENCE") && this.validateSQLInput(name, schema, DBObjectTypes.SEQUENCE, con)) {
                    if (!privilegeExists) {
                        throw new ConnectorException("Invalid input provided in plan.");
                    }

                    query.append("grant ").append(right).append(" ON sequence ").append(name).append(" to role ").append(role);
                } else if (obj.equals("PROCEDURE") && this.validateSQLInput(name, schema, DBObjectTypes.PROCEDURE, con)) {
                    if (!schemaExists || !privilegeExists) {
                        throw new ConnectorException("Invalid input provided in plan.");
                    }

                    query.append("grant ").append(right).append(" ON PROCEDURE ").append(schema).append(".").append(name).append(" to role ").append(role).append(" restrict");
                } else {
                    if (!obj.equals("FUNCTION") || !this.validateSQLInput(name, schema, DBObjectTypes.FUNCTION, con)) {
                        throw new ConnectorException(obj + " type not supported");
                    }

                    if (!schemaExists || !privilegeExists) {
                        throw new ConnectorException("Invalid input provided in plan.");
                    }

                    query.append("grant ").append(right).append(" ON SPECIFIC FUNCTION ").append(schema).append(".").append(name).append(" to role ").append(role).append(" restrict");
                    if (_log.isDebugEnabled()) {
                        _log.debug(query.toString());
                    }
                }
            } else {
                if (!privilegeExists) {
                    throw new ConnectorException("Invalid input provided in plan.");
                }

                query.append("grant ").append(right).append(" on ").append(name).append(" to ").append(role);
            }

            stmt.execute(query.toString());
        } catch (SQLException e) {
            throw new ConnectorException("Cannot Grant Permission:", e);
        } catch (Exception e) {
            throw new ConnectorException("Cannot Grant Permission:", e);
        } finally {
            this.closeConnection(con);
        }

    }

    private boolean isTablespaceExist(Connection conn, String tablespace) throws SQLException {
        PreparedStatement stmt = null;
        ResultSet rs = null;
        try {
            stmt = conn.prepareStatement("SELECT TBSPACE FROM SYSCAT.TABLESPACES WHERE TBSPACE = UPPER(?)");
            stmt.setString(1, tablespace.trim());
            rs = stmt.executeQuery();
            return rs.next();
        } finally {
            if (rs != null) {
                rs.close();
            }
            JDBCUtil.closeStatement(stmt);
        }
    }

    private boolean validateSQLInput(String role, String schemaName, DBObjectTypes objectType, Connection conn) throws SQLException, ConnectorException {
        boolean isExist = false;
        PreparedStatement stmt = null;
        role = role.trim();
        schemaName = schemaName.trim();
        switch (objectType) {
            case ROLE:
                stmt = conn.prepareStatement("SELECT ROLENAME FROM SYSCAT.ROLES WHERE ROLENAME = ?");
                isExist = this.isExist(stmt, role, schemaName);
                return isExist;
            case PRIVILEGE:
                isExist = this.isPrivilegeExist(conn, role);
                return isExist;
            case DATABASE:
            case METHOD:
            case TABLESPACE:
            default:
                throw new ConnectorException("Invalid input provided in plan.");
            case FUNCTION:
                stmt = conn.prepareStatement("SELECT ROUTINE_NAME FROM SYSIBM.ROUTINES WHERE ROUTINE_SCHEMA=? AND ROUTINE_NAME=?");
                isExist = this.isExist(stmt, role, schemaName);
                return isExist;
            case INDEX:
                stmt = conn.prepareStatement("SELECT NAME FROM  SYSIBM.SYSINDEXES WHERE CREATOR=? AND NAME=?");
                isExist = this.isExist(stmt, role, schemaName);
                return isExist;
            case PACKAGE:
                stmt = conn.prepareStatement("SELECT PKGSCHEMA FROM  SYSCAT.PACKAGES WHERE PKGSCHEMA=? AND PKGNAME=?");
                isExist = this.isExist(stmt, role, schemaName);
                return isExist;
            case PROCEDURE:
                stmt = conn.prepareStatement("SELECT PROCNAME FROM SYSCAT.PROCEDURES WHERE PROCSCHEMA=? AND PROCNAME=?");
                isExist = this.isExist(stmt, role, schemaName);
                return isExist;
            case SCHEMA:
                stmt = conn.prepareStatement("SELECT SCHEMANAME FROM SYSCAT.SCHEMATA WHERE SCHEMANAME=?");
                isExist = this.isExist(stmt, role, schemaName);
                return isExist;
            case TABLE:
                stmt = conn.prepareStatement("SELECT NAME FROM SYSIBM.SYSTABLES WHERE CREATOR=? AND NAME=?");
                isExist = this.isExist(stmt, role, schemaName);
                return isExist;
            case VIEW:
                stmt = conn.prepareStatement("SELECT VIEWNAME FROM SYSCAT.VIEWS WHERE VIEWSCHEMA=? AND VIEWNAME=?");
                isExist = this.isExist(stmt, role, schemaName);
                return isExist;
            case SEQUENCE:
                stmt = conn.prepareStatement("SELECT SEQNAME FROM SYSCAT.SEQUENCES WHERE SEQSCHEMA=? AND SEQNAME=?");
                isExist = this.isExist(stmt, role, schemaName);
                return isExist;
        }
    }


}
