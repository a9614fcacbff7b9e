package branobex.connector;

import connector.common.Util;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.ListIterator;
import java.util.Locale;
import java.util.Map;

import org.apache.commons.logging.Log;
import branobex.object.ProvisioningPlan;
import branobex.tools.GeneralException;
import branobex.tools.Message;

public class OracleDBConnector extends JDBCConnector {
    private static Log log;
    public String AUTHENTICATION_TYPE;
    JDBCConnector.JDBCObjectIterator iterator;
    private boolean bLogEnabled;

    public void modifyPermissions(Connection connection, ProvisioningPlan.PermissionRequest permElement,
            String objectName) throws ConnectorException {
        if (bLogEnabled) {
            enterFunction("modifyPermissions");
        }
        String objAttrName = null;
        Object objAttrValue = null;
        String targetName = null;
        ProvisioningPlan.Operation permOp = null;
        objAttrName = permElement.getTarget();
        objAttrValue = permElement.getRights();
        permOp = permElement.getOp();
        if (objAttrName != null && objAttrValue != null) {
            targetName = objAttrName;
            // only revocation of direct permissions is handled here
            if (permOp.name().equalsIgnoreCase("Remove")) {
                removePermission(connection, targetName, objAttrValue, objectName);
            }
        }
        if (bLogEnabled) {
            exitFunction("modifyPermissions");
        }
    }

    public void removePermission(Connection connection, String targetName, Object objAttrValue, String objectName)
            throws ConnectorException {
        if (bLogEnabled) {
            enterFunction("removePermission");
        }
        StringBuilder sql = new StringBuilder();
        PreparedStatement statement = null;
        sql.append("REVOKE ");
        if (targetName != null && objAttrValue instanceof String && objAttrValue != null) {
            if (!objAttrValue.toString().equalsIgnoreCase("SYSDBA")
                    && !objAttrValue.toString().equalsIgnoreCase("SYSOPER")) {
                if (!validateRightsBeforeRevoke(connection, targetName, objAttrValue.toString(), objectName)) {
                    throw new InvalidRequestException(new Message("con_create_oracle_invalid_permission_message",
                            new Object[0]));
                }
                sql.append(objAttrValue + " ON " + targetName + " FROM " + quoteIdentifier(objectName));
            } else {
                // SYSDBA and SYSOPER are revoked without a target object
                sql.append(objAttrValue.toString().toUpperCase(Locale.ROOT) + " FROM "
                        + quoteIdentifier(objectName == null ? null : objectName.toUpperCase(Locale.ROOT)));
            }
        }
        try {
            if (log.isDebugEnabled()) {
                log.debug("Query to Revoke Direct Permission is: " + sql.toString());
            }
            statement = getStatement(connection, sql.toString());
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
        } catch (Exception e) {
            if (bLogEnabled) {
                writeExceptionInLog(e);
            }
            throw new ConnectorException(e);
        } finally {
            closeStatement(statement);
        }
        if (bLogEnabled) {
            exitFunction("removePermission");
        }
    }

    private static String quoteIdentifier(String name) throws ConnectorException {
        if (name == null || name.indexOf('"') >= 0) {
            throw new ConnectorException("Invalid Oracle identifier: " + name);
        }
        return "\"" + name + "\"";
    }

    public String[] getTargetFromName(String objAttrName) {
        if (bLogEnabled) {
            enterFunction("getTargetFromName");
        }
        String[] arrayStr = new String[4];
        if (objAttrName != null) {
            arrayStr = objAttrName.split(":");
        }
        if (bLogEnabled) {
            exitFunction("getTargetFromName");
        }
        return arrayStr;
    }

    public void handleAttributeRequestGroup(Connection connection,
            ListIterator<ProvisioningPlan.AttributeRequest> itrProvList, String objectName, boolean isAdd)
            throws ConnectorException {
        if (bLogEnabled) {
            enterFunction("handleAttributeRequestGroup");
        }
        ProvisioningPlan.AttributeRequest provElements = null;
        String objAttrName = null;
        Object objAttrValue = null;
        boolean inRole = false;
        boolean roleExist = false;
        boolean sysPrivExist = false;
        ProvisioningPlan.Operation roleOp = null;
        boolean inSysPrivs = false;
        boolean isModify = false;
        ProvisioningPlan.Operation sysPrivOp = null;
        String entitlementsToRemove = null;
        String entitlementsToAdd = null;
        String entitlementsToAddWithAdminOption = null;
        Map<String, Object> attrMap = new HashMap<>();
        List<String> tempProvisioningList = null;
        String passwordValue = null;
        List<String> roleList = new ArrayList<>();
        List<String> roleListProvisioningToAdd = new ArrayList<>();
        List<String> roleListProvisioningToRemove = new ArrayList<>();
        List<String> sysPrivListProvisioningToRemove = new ArrayList<>();
        List<String> sysPrivListProvisioning = new ArrayList<>();
        String modAuthType = null;
        while (itrProvList.hasNext()) {
            provElements = itrProvList.next();
            objAttrName = provElements.getName();
            objAttrValue = provElements.getValue();
            if (objAttrName.equals("ROLES")) {
                inRole = true;
                if (objAttrValue != null) {
                    if (objAttrValue instanceof String && (provElements.getOp().name().equalsIgnoreCase("Add")
                            || provElements.getOp().name().equalsIgnoreCase("Set"))) {
                        roleListProvisioningToAdd.add((String) objAttrValue);
                    }
                    if (objAttrValue instanceof List && (provElements.getOp().name().equalsIgnoreCase("Add")
                            || provElements.getOp().name().equalsIgnoreCase("Set"))) {
                        roleListProvisioningToAdd.addAll((List) objAttrValue);
                    }
                    if (objAttrValue instanceof String && provElements.getOp().name().equalsIgnoreCase("Remove")) {
                        roleListProvisioningToRemove.add((String) objAttrValue);
                    }
                    if (objAttrValue instanceof List && provElements.getOp().name().equalsIgnoreCase("Remove")) {
                        roleListProvisioningToRemove.addAll((List) objAttrValue);
                    }
                }
                roleOp = provElements.getOp();
            }
            if (objAttrName.equals("SYSTEM_PRIVILEGES")) {
                inSysPrivs = true;
                if (objAttrValue != null) {
                    if (objAttrValue instanceof String && (provElements.getOp().name().equalsIgnoreCase("Add")
                            || provElements.getOp().name().equalsIgnoreCase("Set"))) {
                        sysPrivListProvisioning.add((String) objAttrValue);
                    }
                    if (objAttrValue instanceof List && (provElements.getOp().name().equalsIgnoreCase("Add")
                            || provElements.getOp().name().equalsIgnoreCase("Set"))) {
                        sysPrivListProvisioning.addAll((List) objAttrValue);
                    }
                    if (objAttrValue instanceof String && provElements.getOp().name().equalsIgnoreCase("Remove")) {
                        sysPrivListProvisioningToRemove.add((String) objAttrValue);
                    }
                    if (objAttrValue instanceof List && provElements.getOp().name().equalsIgnoreCase("Remove")) {
                        sysPrivListProvisioningToRemove.addAll((List) objAttrValue);
                    }
                }
                sysPrivOp = provElements.getOp();
            }
            if (objectName != null) {
                attrMap.put("roleName", objectName);
            }
            if (objAttrName.equalsIgnoreCase("AUTHENTICATION_TYPE") && objAttrValue instanceof String) {
                modAuthType = (String) objAttrValue;
                attrMap.put(AUTHENTICATION_TYPE, modAuthType);
                isModify = true;
            }
            if ("PASSWORD".equalsIgnoreCase(objAttrName) && objAttrValue instanceof String) {
                passwordValue = (String) objAttrValue;
                attrMap.put("PASSWORD_VALUE", passwordValue);
            }
        }
        if (isAdd) {
            try {
                createRole(connection, attrMap, itrProvList);
                if (!Util.isEmpty(roleListProvisioningToAdd) || !Util.isEmpty(sysPrivListProvisioning)) {
                    addRoleToGroupInCreate(connection, roleListProvisioningToAdd, sysPrivListProvisioning,
                            objectName);
                }
            } catch (Exception e) {
                if (bLogEnabled) {
                    writeExceptionInLog(e);
                }
                throw new ConnectorException(e);
            }
        }
        if (!isAdd) {
            if (isModify) {
                try {
                    modifyRole(connection, attrMap);
                } catch (GeneralException e) {
                    if (bLogEnabled) {
                        writeExceptionInLog(e);
                    }
                    throw new ConnectorException(e);
                }
            }
            if (roleOp != null && roleOp.name().equals("Set")) {
                // Set: grant the requested roles not yet held and revoke the held ones not requested
                if (!Util.isEmpty(roleListProvisioningToAdd)) {
                    tempProvisioningList = new ArrayList<>();
                    tempProvisioningList.addAll(roleListProvisioningToAdd);
                    populateRoleList(connection, roleList, objectName);
                    tempProvisioningList.removeAll(roleList);
                    roleList.removeAll(roleListProvisioningToAdd);
                    if (!Util.isEmpty(tempProvisioningList)) {
                        roleExist = checkForRoleExist(connection, tempProvisioningList, objectName);
                    }
                    if (!Util.isEmpty(roleList)) {
                        entitlementsToRemove = removeRoles(connection, roleList, objectName);
                    }
                    if (!Util.isEmpty(tempProvisioningList) && roleExist) {
                        entitlementsToAdd = addRoles(connection, tempProvisioningList, objectName);
                    }
                }
                if (inRole && Util.isEmpty(roleListProvisioningToAdd)) {
                    populateRoleList(connection, roleList, objectName);
                    entitlementsToRemove = removeRoles(connection, roleList, objectName);
                }
            } else if (roleOp != null && roleOp.name().equals("Add")) {
                if (!Util.isEmpty(roleListProvisioningToAdd)) {
                    roleExist = checkForRoleExist(connection, roleListProvisioningToAdd, objectName);
                }
                if (!Util.isEmpty(roleListProvisioningToAdd) && roleExist) {
                    entitlementsToAdd = addRoles(connection, roleListProvisioningToAdd, objectName);
                }
            }
            if (sysPrivOp != null && sysPrivOp.name().equals("Set")) {
                // roleList and tempProvisioningList are reused for the system privileges
                if (!Util.isEmpty(roleList)) {
                    roleList.clear();
                }
                if (!Util.isEmpty(tempProvisioningList)) {
                    tempProvisioningList.clear();
                }
                if (!Util.isEmpty(sysPrivListProvisioning)) {
                    if (Util.isEmpty(tempProvisioningList)) {
                        tempProvisioningList = new ArrayList<>();
                    }
                    tempProvisioningList.addAll(sysPrivListProvisioning);
                    populateSysPrivList(connection, roleList, objectName);
                    tempProvisioningList.removeAll(roleList);
                    roleList.removeAll(sysPrivListProvisioning);
                    if (!Util.isEmpty(tempProvisioningList)) {
                        sysPrivExist = checkForSysPrivExist(connection, tempProvisioningList, objectName);
                    }
                    if (roleList.size() > 0) {
                        if (Util.isEmpty(entitlementsToRemove)) {
                            entitlementsToRemove = removeSysprivs(connection, roleList, objectName);
                        } else {
                            String sysPrivToRemove = removeSysprivs(connection, roleList, objectName);
                            if (!Util.isEmpty(sysPrivToRemove)) {
                                entitlementsToRemove = entitlementsToRemove + "," + sysPrivToRemove;
                            }
                        }
                    }
                    if (!Util.isEmpty(tempProvisioningList) && sysPrivExist) {
                        entitlementsToAddWithAdminOption = addSysPrivsAdminOption(connection,
                                tempProvisioningList, objectName);
                        if (Util.isEmpty(entitlementsToAdd)) {
                            entitlementsToAdd = addSysPrivsNoAdminOptin(connection, tempProvisioningList,
                                    objectName);
                        } else {
                            String SysPrivToAdd = addSysPrivsNoAdminOptin(connection, tempProvisioningList,
                                    objectName);
                            if (!Util.isEmpty(SysPrivToAdd)) {
                                entitlementsToAdd = entitlementsToAdd + "," + SysPrivToAdd;
                            }
                        }
                    }
                }
                if (inSysPrivs && Util.isEmpty(sysPrivListProvisioning)) {
                    populateSysPrivList(connection, roleList, objectName);
                    if (Util.isEmpty(entitlementsToRemove)) {
                        entitlementsToRemove = removeSysprivs(connection, roleList, objectName);
                    } else {
                        String sysPrivToRemove = removeSysprivs(connection, roleList, objectName);
                        if (!Util.isEmpty(sysPrivToRemove)) {
                            entitlementsToRemove = entitlementsToRemove + "," + sysPrivToRemove;
                        }
                    }
                }
            } else if (sysPrivOp != null && sysPrivOp.name().equals("Add")) {
                if (!Util.isEmpty(sysPrivListProvisioning)) {
                    sysPrivExist = checkForSysPrivExist(connection, sysPrivListProvisioning, objectName);
                }
                if (!Util.isEmpty(sysPrivListProvisioning) && sysPrivExist) {
                    entitlementsToAddWithAdminOption = addSysPrivsAdminOption(connection,
                            sysPrivListProvisioning, objectName);
                    if (Util.isEmpty(entitlementsToAdd)) {
                        entitlementsToAdd = addSysPrivsNoAdminOptin(connection, sysPrivListProvisioning,
                                objectName);
                    } else {
                        String SysPrivToAdd = addSysPrivsNoAdminOptin(connection, sysPrivListProvisioning,
                                objectName);
                        if (!Util.isEmpty(SysPrivToAdd)) {
                            entitlementsToAdd = entitlementsToAdd + "," + SysPrivToAdd;
                        }
                    }
                }
            }
            if (!Util.isEmpty(entitlementsToRemove)) {
                removeEntitlements(connection, entitlementsToRemove, objectName);
            }
            if (!Util.isEmpty(entitlementsToAdd)) {
                addEntitlementsWithoutAdminOption(connection, entitlementsToAdd, objectName);
            }
            if (!Util.isEmpty(entitlementsToAddWithAdminOption)) {
                addEntitlementsWithAdminOption(connection, entitlementsToAddWithAdminOption, objectName);
            }
            if (!Util.isEmpty(sysPrivListProvisioningToRemove)) {
                entitlementsToRemove = removeSysprivs(connection, sysPrivListProvisioningToRemove,
                        objectName);
                removeGroupPermission(connection, entitlementsToRemove, objectName);
            }
            if (!Util.isEmpty(roleListProvisioningToRemove)) {
                entitlementsToRemove = removeRoles(connection, roleListProvisioningToRemove, objectName);
                removeRolesGroup(connection, entitlementsToRemove, objectName);
            }
        }
        if (bLogEnabled) {
            exitFunction("handleAttributeRequestGroup");
        }
    }

    public void removeRolesGroup(Connection connection, String right, String role) throws ConnectorException {
        if (bLogEnabled) {
            enterFunction("removeRolesGroup");
        }
        StringBuilder query = new StringBuilder();
        String errorMsg = null;
        List<String> roleToRemoveExistList = new ArrayList<>();
        List<String> targetRoleExistList = new ArrayList<>();
        List<String> rightList = Arrays.asList(right.split(","));
        Iterator<String> rightIterator = rightList.iterator();
        while (rightIterator.hasNext()) {
            String str = rightIterator.next();
            // strip surrounding double quotes from quoted role names
            if (str.startsWith("\"") && str.endsWith("\"")) {
                str = str.substring(1, str.length() - 1);
            }
            roleToRemoveExistList.add(str.trim());
        }
        targetRoleExistList.add(role);
        boolean roleToRemoveExist = checkForRoleExist(connection, roleToRemoveExistList, role);
        boolean targetRoleExist = checkForRoleExist(connection, targetRoleExistList, role);
        if (!(roleToRemoveExist && targetRoleExist)) {
            throw new ConnectorException(new Message(Message.Type.Info, "con_create_oracle_role_exist_error",
                    new Object[0]));
        }
        try {
            Statement statement = connection.createStatement();
            query.append("REVOKE ");
            query.append(right);
            query.append(" FROM ");
            query.append(quoteIdentifier(role));
            statement.execute(query.toString());
        } catch (SQLException se) {
            if (bLogEnabled) {
                writeExceptionInLog(se);
            }
            errorMsg = se.getMessage();
            // ORA-01951 (role not granted) is ignored
            if (!errorMsg.contains("ORA-01951")) {
                throw new ConnectorException(errorMsg);
            }
        } catch (Exception e) {
            throw new ConnectorException(e.getMessage());
        }
        if (bLogEnabled) {
            exitFunction("removeRolesGroup");
        }
    }
}
