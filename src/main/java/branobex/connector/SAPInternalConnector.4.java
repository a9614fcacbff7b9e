package branobex.connector;
import com.sap.conn.jco.JCoDestination;
import com.sap.conn.jco.JCoFunction;
import com.sap.conn.jco.JCoStructure;
import com.sap.conn.jco.JCoTable;
import connector.common.Util;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.ListIterator;
import java.util.Map;

import org.apache.commons.logging.Log;
import branobex.connector.sap.sapdirect.service.ISAPDirectExceptionHandlerService;
import branobex.object.ProvisioningPlan;
import branobex.tools.Message;

/* The connector class. */
public class SAPInternalConnector extends AbstractConnector {

    /*
     * Private logger variable
     */
    private static Log log;

    /**
     * Variable attributeObject.
     */
    public static final SAPConnector.AttributeMapper ATTRIBUTE_MAPPER;

    /**
     * Variable _isCUASystem.
     */
    public boolean _isCUASystem;

    /**
     * Variable _validLicence.
     */
    public boolean _validLicence;

    /**
     * Variable _prodPasswordValue.
     */
    public String _prodPasswordValue;

    /**
     * Variable _selfService.
     */
    public boolean _selfService;

    /**
     * Variable licenseList contains the list of licenses collected for the account.
     */
    List<String> licenseList;

    /**
     * Private variable sapDirectExceptionHandlerService.
     */
    private ISAPDirectExceptionHandlerService sapDirectExceptionHandlerService;

    /**
     * Private variable _currOpType to indicate current operation type.
     */
    private ISAPDirectExceptionHandlerService.ExceptionOperationTypes _currOpType;

    /**
     * Map of attributes provisioned through tables of the user functions.
     */
    private Map<String, List<String>> supportedProvisioningAttrMap;

    /**
     * Method to handle the given provisioning plan. This method, in turn, calls the
     * sub method to handle the given provisioning plan.
     *
     * @param objectReq - The object request (AccountRequest/RoleRequest) sent from
     *                  IDM.
     * @throws Exception - thrown when the operation fails
     */
    private void handleObjectRequest(ProvisioningPlan.AbstractRequest objectReq) throws Exception {

        if (log.isDebugEnabled()) {
            log.debug("handleObjectRequest");
        }

        if (null != objectReq) {

            // _isCUASystem is reread from the application attribute on every request. create
            // relies on it to choose between local and central assign functions and to decide when
            // the license is set.
            _isCUASystem = getBooleanAttribute("IsCUASystem");
            /* Get the ObjectOperation for the given request */
            ProvisioningPlan.ObjectOperation op = objectReq.getOp();
            /* Set the operation for logging */
            LoggerUtil.setOperation(op.toString());

            // A request counts as a group request if it is flagged as one or if its type is
            // "group". Such requests may only take operations other than Create, Modify and
            // Delete. This check sits outside the try, so its exception reaches the caller
            // directly and not through the exception handler service.
            if ((objectReq.isGroupRequest() || (Util.isNotNullOrEmpty(objectReq.getType())
                    && "group".equals(objectReq.getType())))
                    && (op.equals(ProvisioningPlan.ObjectOperation.Create) || op.equals(ProvisioningPlan.ObjectOperation.Modify) || op.equals(ProvisioningPlan.ObjectOperation.Delete))) {
                throw new ConnectorException(op.toString()
                        + " operation NOT supported for SAP Roles and/or Profiles");
            }

            try {
                switch (op) {
                    case Create:

                        _currOpType = ISAPDirectExceptionHandlerService.ExceptionOperationTypes.CREATE;

                        if (log.isDebugEnabled()) {
                            log.debug("Account Create Request");
                        }
                        create(objectReq);
                        break;

                    case Modify:
                        _currOpType = ISAPDirectExceptionHandlerService.ExceptionOperationTypes.MODIFY;
                        if (log.isDebugEnabled()) {
                            log.debug("Account Update Request");
                        }
                        modify(objectReq);
                        break;

                    case Delete:

                        _currOpType = ISAPDirectExceptionHandlerService.ExceptionOperationTypes.DELETE;

                        if (log.isDebugEnabled()) {
                            log.debug("Account Delete Request");
                        }
                        this.alterAccountStatus(objectReq.getNativeIdentity(), "BAPI_USER_DELETE", objectReq);
                        break;

                    case Disable:
                        _currOpType = ISAPDirectExceptionHandlerService.ExceptionOperationTypes.DISABLE;

                        if (log.isDebugEnabled()) {
                            log.debug("Account Disable Request");
                        }
                        this.alterAccountStatus(objectReq.getNativeIdentity(), "BAPI_USER_LOCK", objectReq);
                        // The lock runs before any attribute changes. With no attribute requests
                        // only the lock is done.
                        if (!Util.isEmpty(objectReq.getAttributeRequests())) {
                            if (log.isDebugEnabled()) {
                                log.debug("Account Update Request");
                            }
                            modify(objectReq);
                        }
                        break;

                    case Enable:
                        _currOpType = ISAPDirectExceptionHandlerService.ExceptionOperationTypes.ENABLE;

                        if (log.isDebugEnabled()) {
                            log.debug("Account Enable Request");
                        }
                        Boolean enableSelfService = getBooleanAttribute("enableSelfService");
                        // When enableSelfService is off and _selfService is set, Enable is refused
                        // before any unlock is attempted. Otherwise both paths unlock with
                        // BAPI_USER_UNLOCK and then apply any attribute requests.
                        if (enableSelfService) {
                            this.alterAccountStatus(objectReq.getNativeIdentity(), "BAPI_USER_UNLOCK", objectReq);
                        } else {
                            if (_selfService) {
                                throw new ConnectorException(new Message(
                                        "sap_self_service_enable_error", new Object[0]));
                            }
                            this.alterAccountStatus(objectReq.getNativeIdentity(), "BAPI_USER_UNLOCK", objectReq);
                        }
                        if (!Util.isEmpty(objectReq.getAttributeRequests())) {
                            if (log.isDebugEnabled()) {
                                log.debug("Account Update Request");
                            }
                            modify(objectReq);
                        }
                        break;

                    case Unlock:
                        _currOpType = ISAPDirectExceptionHandlerService.ExceptionOperationTypes.UNLOCK;

                        if (log.isDebugEnabled()) {
                            log.debug("Account Unlock Request");
                        }
                        // Unlock opens its own destination and passes it to unlockAccount. Delete,
                        // Disable and Enable pass only the identity and the request.
                        JCoDestination destination = connect();
                        unlockAccount(objectReq, destination);
                        if (!Util.isEmpty(objectReq.getAttributeRequests())) {
                            if (log.isDebugEnabled()) {
                                log.debug("Account Update Request");
                            }
                            modify(objectReq);
                        }
                        break;

                    default:
                        if (log.isDebugEnabled()) {
                            log.debug("Unknown operation");
                        }
                        throw new ConnectorException("Cannot determine operation");
                }
            } catch (Exception e) {
                // Any exception raised inside the switch goes to the exception handler service
                // with the native identity and the operation type. This includes the "Cannot
                // determine operation" one. Whether the caller sees it depends on that service. In
                // the default branch _currOpType still holds the value left by the previous
                // request, since only the cases assign it.
                sapDirectExceptionHandlerService.handleException(e, objectReq.getNativeIdentity(), _currOpType);

            }
        }
    }

    /**
     * Creates the account with BAPI_USER_CREATE1, filling its structures and tables
     * from the attribute requests, then assigns roles and profiles and, on a CUA
     * system, sets the license with BAPI_USER_CHANGE.
     *
     * @param accountReq the account req
     * @throws ObjectNotFoundException    the object not found exception
     * @throws ConnectionFailedException  the connection failed exception
     * @throws ConnectorException         the connector exception
     */
    public void create(ProvisioningPlan.AbstractRequest accountReq) throws ObjectNotFoundException, ConnectionFailedException,
            ConnectorException {

        JCoDestination destination = connect();
        JCoStructure importStructure;
        Iterator<String> listIterator;
        boolean setCUALicFromCreate = false;
        /*
         * Get the function for Account create
         */
        JCoFunction userData = getFunction(destination, "BAPI_USER_CREATE1");
        String userName = accountReq.getNativeIdentity();
        /* Truncate the user name to 12 characters */
        if (userName.length() > 12) {
            userName = userName.substring(0, 12);
        }
        // The truncated, upper-cased name is written back into the request, so BAPI_USER_CREATE1,
        // the assign functions, BAPI_USER_CHANGE and the exception handler all use the same
        // identity. For example, "jsmith_contractor" becomes "JSMITH_CONTR".
        accountReq.setNativeIdentity(userName.toUpperCase());

        userData.getImportParameterList().setValue("USERNAME", accountReq.getNativeIdentity());
        /* Get the List of provisioning attribute request */
        List<ProvisioningPlan.AttributeRequest> attrRequests = accountReq.getAttributeRequests();
        // With no attribute requests nothing is sent to SAP, and BAPI_USER_CREATE1 is never
        // executed.
        if (!Util.isEmpty(attrRequests)) {
            ListIterator<ProvisioningPlan.AttributeRequest> attrIterator = attrRequests.listIterator();
            /* Add the attribute specific to Logon data */
            importStructure = getImportStructure(userData, "LOGONDATA", false);
            /* Add attribute request to structure */
            buildStructureFromAttributes(importStructure, attrIterator);
            // Each structure gets a fresh iterator over the full request list, so every structure
            // sees all attribute requests however far the previous pass advanced.
            attrIterator = attrRequests.listIterator();
            /* Add the attribute specific to Password */
            importStructure = getImportStructure(userData, "PASSWORD", false);
            /* Add attribute request to structure */
            buildStructureFromAttributes(importStructure, attrIterator);
            attrIterator = attrRequests.listIterator();
            /* Add the attribute specific to Default */
            importStructure = getImportStructure(userData, "DEFAULTS", false);
            /* Add attribute request to structure */
            buildStructureFromAttributes(importStructure, attrIterator);
            attrIterator = attrRequests.listIterator();
            /* Add the attribute specific to Address */
            importStructure = getImportStructure(userData, "ADDRESS", false);
            /* Add attribute request to structure */
            buildStructureFromAttributes(importStructure, attrIterator);
            /* Company related attribute request */
            attrIterator = attrRequests.listIterator();
            importStructure = getImportStructure(userData, "COMPANY", false);
            buildStructureFromAttributes(importStructure, attrIterator);
            /* SNC associated attribute request */
            attrIterator = attrRequests.listIterator();
            importStructure = getImportStructure(userData, "SNC", false);
            buildStructureFromAttributes(importStructure, attrIterator);
            /* Reference user associated attribute request */
            attrIterator = attrRequests.listIterator();
            importStructure = getImportStructure(userData, "REF_USER", false);
            buildStructureFromAttributes(importStructure, attrIterator);
            /* User alias associated attribute */
            attrIterator = attrRequests.listIterator();
            importStructure = getImportStructure(userData, "ALIAS", false);
            buildStructureFromAttributes(importStructure, attrIterator);
            /* Set SELF_REGISTER when a request asks for it with value true */
            String selfRegisterData = getImportString(userData, "SELF_REGISTER", false);
            // SELF_REGISTER is set only when the function's import value is non-empty and a
            // request with the mapped display name has the value "true", ignoring case. The value
            // sent is _prodPasswordValue, not the request value. The first match ends the search.
            if (Util.isNotNullOrEmpty(selfRegisterData)) {
                attrIterator = attrRequests.listIterator();
                ProvisioningPlan.AttributeRequest attrReq = null;
                while (attrIterator.hasNext()) {
                    attrReq = attrIterator.next();
                    if (attrReq != null) {
                        String selfRegisterAttr = ATTRIBUTE_MAPPER.getDisplayName("SELF_REGISTER");
                        if (attrReq.getName().equals(selfRegisterAttr)) {
                            String selfRegisterAttrVal = attrReq.getValue().toString();
                            if (selfRegisterAttrVal.equalsIgnoreCase("true")) {
                                if (log.isDebugEnabled()) {
                                    log.debug("Create user request with password productive mode with value "
                                            + _prodPasswordValue);
                                }
                                userData.getImportParameterList().setValue("SELF_REGISTER", _prodPasswordValue);
                                break;
                            }
                        }
                    }
                }
            }
            String attrName = null;
            attrIterator = attrRequests.listIterator();

            while (attrIterator.hasNext()) {
                ProvisioningPlan.AttributeRequest attr = attrIterator.next();
                // Request names are mapped back to internal keys here. The role and profile loop
                // below compares the raw request names instead.
                attrName = ATTRIBUTE_MAPPER.getKeyFromValue(attr.getName());
                /* To verify license and set license */
                if ("Contractual User Type ID".equals(attrName)) {
                    // licenseList is a field and is not cleared here, so any licenses found are
                    // appended to what it already holds.
                    if (!Util.isEmpty(checkLicenseExist(destination, attr, null))) {
                        licenseList.addAll(checkLicenseExist(destination, attr, null));
                    }
                    // On a non-CUA system _validLicence must already be true, or the create fails
                    // before any SAP call is made. UCLASS is then filled from the whole request
                    // list, not just this attribute.
                    if (_isCUASystem) {
                        /* On a CUA system the license is set after the user is created */
                        setCUALicFromCreate = true;
                    } else {
                        if (log.isDebugEnabled()) {
                            log.debug("set license NON_CUA from create");
                        }
                        accountReq.getAttributeRequests("Contractual User Type ID");
                        if (!_validLicence) {
                            throw new ConnectorException("Provided license name is not active or valid one.");
                        } else {
                            importStructure = getImportStructure(userData, "UCLASS", false);
                            buildStructureFromAttributes(importStructure, attrRequests.listIterator());
                        }
                    }
                }
                // Only attributes named in supportedProvisioningAttrMap are written, each to the
                // create function's table of the same name. A String value gives one row and a
                // List gives one row per element. Any other value type is skipped.
                if (supportedProvisioningAttrMap.containsKey(attrName)) {

                    Object attrValObj = attr.getValue();
                    if (attrValObj != null) {
                        List<String> attrValList = new ArrayList<String>();
                        if (attrValObj instanceof String) {
                            attrValList.add((String) attrValObj);
                        } else if (attrValObj instanceof List<?>) {
                            attrValList.addAll((List<String>) attrValObj);
                        }
                        if (Util.size(attrValList) > 0) {
                            JCoTable table = getTable(userData, attrName);
                            listIterator = attrValList.iterator();
                            buildTableFromAttributes(table, attrName, listIterator);
                        }
                    }
                }
                attrName = null;
            }
            // GROUPS belongs to BAPI_USER_CREATE1 itself, so user groups travel with the create
            // call. Roles and profiles need their own assign functions.
            JCoTable groups = getTable(userData, "GROUPS");
            /*
             * Each account can have both roles and profiles, employ two function to
             * maintain both types.
             */
            JCoFunction profileData = getFunction(destination, "BAPI_USER_PROFILES_ASSIGN");
            profileData.getImportParameterList().setValue("USERNAME", accountReq.getNativeIdentity());
            JCoTable profileTbl = getTable(profileData, "PROFILES");
            JCoFunction roleData = getFunction(destination, "BAPI_USER_ACTGROUPS_ASSIGN");
            roleData.getImportParameterList().setValue("USERNAME", accountReq.getNativeIdentity());
            JCoTable roleTbl = getTable(roleData, "ACTIVITYGROUPS");

            // Both central and local assign functions are prepared up front, but only the pair
            // matching _isCUASystem is executed.
            JCoFunction locProfData = getFunction(destination, "BAPI_USER_LOCPROFILES_ASSIGN");
            locProfData.getImportParameterList().setValue("USERNAME", accountReq.getNativeIdentity());
            JCoTable locProfTbl = getTable(locProfData, "PROFILES");
            JCoFunction locRoleData = getFunction(destination, "BAPI_USER_LOCACTGROUPS_ASSIGN");
            locRoleData.getImportParameterList().setValue("USERNAME", accountReq.getNativeIdentity());
            JCoTable locRoleTbl = getTable(locRoleData, "ACTIVITYGROUPS");
            attrIterator = attrRequests.listIterator();
            JCoTable profilesOrRoles = null;
            while (attrIterator.hasNext()) {
                ProvisioningPlan.AttributeRequest attr = attrIterator.next();
                attrName = attr.getName();
                if ("User Groups".equalsIgnoreCase(attrName) || "Roles".equalsIgnoreCase(attrName)
                        || "Profiles".equalsIgnoreCase(attrName) || "LocalRoles".equalsIgnoreCase(attrName)
                        || "LocalProfiles".equalsIgnoreCase(attrName)) {
                    Object attrValObj = attr.getValue();
                    if (attrValObj != null) {
                        List<String> attrValList = new ArrayList<String>();
                        if (attrValObj instanceof String) {
                            attrValList.add((String) attrValObj);
                        } else if (attrValObj instanceof List<?>) {
                            attrValList.addAll((List<String>) attrValObj);
                        }
                        if (Util.size(attrValList) > 0) {
                            if ("User Groups".equalsIgnoreCase(attrName)) {
                                profilesOrRoles = groups;
                            } else if ("Roles".equalsIgnoreCase(attrName)) {
                                // Role values are replaced by the output of handleRoleDates before
                                // they reach the table, so the table gets the dated form.
                                List<String> requestedRoleWithDateValues = new ArrayList<String>();
                                requestedRoleWithDateValues = handleRoleDates(attr, attrValList);
                                attrValList.clear();
                                attrValList.addAll(requestedRoleWithDateValues);
                                if (_isCUASystem) {
                                    profilesOrRoles = locRoleTbl;
                                } else if (!_isCUASystem) {
                                    profilesOrRoles = roleTbl;
                                }
                            } else if ("Profiles".equalsIgnoreCase(attrName)) {
                                if (_isCUASystem) {
                                    profilesOrRoles = locProfTbl;
                                } else if (!_isCUASystem) {
                                    profilesOrRoles = profileTbl;
                                }
                            }
                            listIterator = attrValList.iterator();
                            buildTableFromAttributes(profilesOrRoles, attrName, listIterator);
                        }
                    }
                }
                attrName = null;
            }

            // The user must exist before roles, profiles or the license can be assigned to it, so
            // BAPI_USER_CREATE1 runs first. Each assign function runs only when its table got at
            // least one row. Only the local or the central pair runs, chosen by _isCUASystem.
            executeFunctionForTable(destination, userData, accountReq);
            if (!_isCUASystem) {
                if (roleTbl.getNumRows() >= 1) {
                    executeFunctionForTable(destination, roleData, accountReq);
                }
                if (profileTbl.getNumRows() >= 1) {
                    executeFunctionForTable(destination, profileData, accountReq);
                }
            }
            else if (_isCUASystem) {
                if (locRoleTbl.getNumRows() >= 1) {
                    executeFunctionForTable(destination, locRoleData, accountReq);
                }
                if (locProfTbl.getNumRows() >= 1) {
                    executeFunctionForTable(destination, locProfData, accountReq);
                }
                // On a CUA system the license is applied in a second call, BAPI_USER_CHANGE, after
                // the user, roles and profiles are in place. userData is reused for this call, so
                // the create function is no longer reachable from here.
                if (setCUALicFromCreate) {
                    userData = getFunction(destination, "BAPI_USER_CHANGE");
                    userData.getImportParameterList().setValue("USERNAME", accountReq.getNativeIdentity().toUpperCase());
                    /* Set the license on the created user */
                    accountReq.getAttributeRequest("Contractual User Type ID");
                    setLicenseData(licenseList, userData, ProvisioningPlan.ObjectOperation.Modify, destination, accountReq.getAttributeRequests("Contractual User Type ID").listIterator());
                    setUCLASSX(attrRequests, userData);
                    executeFunctionForTable(destination, userData, accountReq);
                }
            }
        }
    }

    /**
     * This method is used get role item whose is local to system.
     *
     * @param destination Connection with SAP system.
     * @param id UserName.
     * @return List of roles as SUBSYSTEM\ROLE\FROM_DAT\TO_DAT.
     * @throws ConnectorException the connector exception
     */
    private List<String> getCUARolesWithDates(JCoDestination destination, String id) throws ConnectorException {
        JCoFunction locRoleReadData = getFunction(destination, "BAPI_USER_LOCACTGROUPS_READ");
        locRoleReadData.getImportParameterList().setValue("USERNAME", id);
        // The read function must be executed before ACTIVITYGROUPS holds data. If the table is
        // empty, the result is an empty list.
        executeFunction(destination, locRoleReadData);
        JCoTable locRoles = getTable(locRoleReadData, "ACTIVITYGROUPS");
        String assignType = null;
        List<String> locRoleList = new ArrayList<String>();
        for (int c = 0, numRows = locRoles.getNumRows(); c < numRows; c++) {
            locRoles.setRow(c);
            // Only rows with an empty ORG_FLAG are kept. Each one is joined with single
            // backslashes: system "S1", role "R1", FROM_DAT f and TO_DAT t give "S1\R1\f\t".
            assignType = Util.getString(locRoles.getString("ORG_FLAG"));
            if (Util.isNullOrEmpty(assignType)) {
                String system = Util.getString(locRoles.getString("SUBSYSTEM"));
                String agr_name = Util.getString(locRoles.getString("AGR_NAME"));
                String validFrom = Util.getString(locRoles.getString("FROM_DAT"));
                String validTo = Util.getString(locRoles.getString("TO_DAT"));
                locRoleList.add(system + "\\" + agr_name + "\\" + validFrom + "\\" + validTo);
            }
        }
        return locRoleList;
    }

}
