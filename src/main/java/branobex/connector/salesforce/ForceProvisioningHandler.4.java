package branobex.connector.salesforce;

import connector.common.logging.ConnectorLogger;
import connector.sdk.webservices.EndpointConfig;
import connector.sdk.webservices.resource.Resource;

import java.util.ArrayList;
import java.util.List;

import branobex.connector.ConnectorException;
import branobex.connector.salesforce.APIBeans.DeleteResult;
import branobex.connector.salesforce.APIBeans.MessageElement;
import branobex.connector.salesforce.APIBeans.SObject;
import branobex.connector.salesforce.APIBeans.SaveResult;
import branobex.object.ProvisioningPlan;
import branobex.object.ProvisioningPlan.AttributeRequest;
import branobex.object.ProvisioningPlan.Operation;
import branobex.object.ProvisioningResult;
import branobex.tools.Message;
import branobex.tools.Util;

/**
 * Handler for the Force Provisioning
 *
 */
public class ForceProvisioningHandler {

    private static ConnectorLogger _log;
    // instance variables
    private String serverUrl, rootPath;
    private int timeout;

    private void addPublicGroups(SObject user, List<String> toAddOrRemove, String filter,
            ProvisioningResult attributeReqResult, AttributeRequest attrReq) throws ConnectorException {
        // A null or empty list leaves the user's memberships unchanged.
        if (Util.size(toAddOrRemove) > 0) {
            List<SObject> toCreate = new ArrayList<>();
            List<String> clone = new ArrayList<>();
            clone.addAll(toAddOrRemove);
            for (String groupName : toAddOrRemove) {
                // Escape the name for use inside a SOQL string literal
                String query = "select Id from Group where Name ='"
                        + String.valueOf(groupName).replace("\\", "\\\\").replace("'", "\\'") + "'" + filter;

                // The filter is appended after the closing quote, so it must start with its own "
                // AND ..." clause.
                EndpointConfig queryEndpoint = ForceConnectorUtil.getQueryEndpoint("QueryResult", query, serverUrl, null,
                        null, rootPath, timeout);
                List<Resource> roList = getExecutionResult(queryEndpoint);
                // Process the response
                SObject group = ForceConnectorUtil.queryForObject(roList);
                if (group != null) {
                    group.setType("GroupMember");
                    MessageElement[] fields = new MessageElement[2];
                    fields[0] = new MessageElement("groupId", group.getId());
                    fields[1] = new MessageElement("userOrGroupId", user.getId());
                    group.set_any(fields);
                    group.setId(null);
                    toCreate.add(group);
                    // The found Group object is reused as the new GroupMember record, so its Id
                    // must be read into the groupId field before it is cleared; the cleared Id
                    // makes the create insert a new row instead of targeting the group.
                    clone.remove(groupName);
                    // Memberships are created in batches of up to 10
                    if (toCreate.size() < 10 && !clone.isEmpty()) {
                        continue;
                    }
                    if (!attributeReqResult.isFailed()) {
                        SaveResult[] results = executeCreate(toCreate.toArray(new SObject[toCreate.size()]), null);
                        checkSaveResults("Add of group membership", results, attributeReqResult);
                        // Start the next batch
                        toCreate.clear();
                    } else {
                        // Once the result has failed, the queued batch is not sent, and neither
                        // are the remaining names.
                        break;
                    }
                } else {
                    attributeReqResult.setStatus(ProvisioningPlan.RESULT_FAILED);
                    attributeReqResult.addError(new Message(
                            "error_message_salesforce_entitlement_not_present") +
                            groupName);
                    attrReq.setResult(attributeReqResult);
                    _log.debug(() -> new Message(
                            "error_message_salesforce_entitlement_not_present") +
                            groupName);

                    // Stops at the first unknown group. Batches already sent stay created, but
                    // memberships queued since the last send are dropped.
                    break;
                }

            }
        }
    }

    private void removePublicGroups(SObject user, List<String> toAddOrRemove, String filter,
            ProvisioningResult attributeReqResult) throws ConnectorException {
        // Deletes happen only when at least one group name resolves and the user holds a matching
        // membership; otherwise nothing is removed and the result is unchanged.
        List<String> resolveGroupIds = resolveGroupIds(toAddOrRemove, filter);
        if (Util.size(resolveGroupIds) > 0) {
            String[] resolveMemberIds = resolveMemberIds(user, resolveGroupIds, filter);
            if (resolveMemberIds != null && resolveMemberIds.length > 0) {
                DeleteResult[] results = executeDelete(resolveMemberIds);
                checkDeleteResults("Delete Permission membership", results, attributeReqResult);
            }
        }
    }

    /**
     * Returns the field element the caller writes onto the user. Groups, queues, permission sets
     * and managed packages are applied directly here, so they return the empty element. A failed
     * or removed role returns null.
     */
    private MessageElement getObjectAttributes(AttributeRequest attrReq, SObject user) throws ConnectorException {

        MessageElement account = new MessageElement();
        boolean isFailed = false;

        String attrName = attrReq.getName();
        Object attrValue = attrReq.getValue();

        ProvisioningResult attributeReqResult = new ProvisioningResult();
        attributeReqResult.setStatus(ProvisioningPlan.RESULT_COMMITTED);

        // Get the Identity provisioning attribute name
        if (attrName == null) {
            throw new ConnectorException("Attribute name was null.");
        }

        Operation op = attrReq.getOperation();
        if (op == null) {
            throw new ConnectorException(op + "Operation was null.");
        }

        _log.info(() -> "Modify request attrName " + attrName + " value " + attrValue + " operation " + op);

        if (attrName.compareTo("UserRoleName") == 0) {
            account = assignRole(account, user, attrReq, attributeReqResult);
        } else if (attrName.compareTo("ProfileName") != 0 && attrName.compareTo("ProfileId") != 0) {
        	if (attrName.compareTo("PublicGroups") == 0) {
                //Check for Regular type of Group for public group
                provisionGroupAttributes(attrReq, user, " AND Group.Type='Regular' ");
            } else if (attrName.compareTo("QueueNames") == 0){
                //Check for the Queue type of group for public group
                provisionGroupAttributes(attrReq, user, " AND Group.Type='Queue' ");
            } else if (attrName.compareTo("PermissionSet") == 0 ||
                    attrName.compareTo("PermissionSetGroup") == 0 ||
                    attrName.compareTo("PermissionSetLicense") == 0) {
                // isFailed is always false at this point.
                assignEntitlements(attrName, user, isFailed, attrReq, attributeReqResult);
            } else if (attrName.compareTo("ManagedPackage") == 0) {
                assignManagedPackage(user, attrReq, attributeReqResult);
            } else {
                account = setUserAttributes(account, attrName, attrValue);
            }
        } else {
            account = assignProfile(account, attrReq, attrName, attributeReqResult);

        }

        return account;
    }

    private void assignManagedPackage(final SObject user, final AttributeRequest attrReq,
            final ProvisioningResult attributeReqResult) throws ConnectorException {
        final String attrName = attrReq.getName();
        final Object attrValue = attrReq.getValue();
        final List<Object> values = Util.asList(attrValue);
        attributeReqResult.setStatus(ProvisioningPlan.RESULT_COMMITTED);

        // Get the Identity provisioning attribute name
        if (attrName == null) {
            throw new ConnectorException("Attribute name is null.");
        }

        final Operation operation = attrReq.getOperation();
        if (operation == null) {
            throw new ConnectorException("Modify Operation is null.");
        }

        _log.info(() -> "Modify request attrName " + attrName + " value " + attrValue + " operation " + operation);
        // The existing license row is looked up before the operation is known, so Add also runs
        // this query.
        String userPackageLicenseId = getUserManagedPackageLicenseId(user, attrValue);

        // Operations other than Remove and Add change nothing, yet the result is still set to
        // committed.
        if (operation.equals(ProvisioningPlan.Operation.Remove)) {
            removeManagedPackageLicense(userPackageLicenseId, attributeReqResult);
        } else if (operation.equals(ProvisioningPlan.Operation.Add) && values != null) {
            addManagedPackageLicense(user, attributeReqResult, attrReq);
        }

        attrReq.setResult(attributeReqResult);

    }

    /**
     * Returns null when the user has no Id or holds no matching license; if several rows match,
     * the last one wins.
     */
    private String getUserManagedPackageLicenseId(SObject user, Object value) throws ConnectorException {
        String userPackageLicenseId = null;
        if (user != null && user.getId() != null) {
            // Escape the value for use inside a SOQL string literal
            String query = "select Id from UserPackageLicense where UserId='" + user.getId() + "'" +
                    " AND PackageLicenseId = " + "'"
                    + String.valueOf(value).replace("\\", "\\\\").replace("'", "\\'") + "'";

            EndpointConfig endpointConfig = ForceConnectorUtil.getQueryEndpoint("QueryResult", query, serverUrl, null,
                    null, rootPath, timeout);
            List<Resource> roList = getExecutionResult(endpointConfig);
            if (!Util.isEmpty(roList)) {
                for (final Resource res : roList) {
                    userPackageLicenseId = (String) res.get("Id");
                }
            }
        }
        return userPackageLicenseId;
    }

    private void removeManagedPackageLicense(String userPackageLicenseId, ProvisioningResult attributeReqResult)
            throws ConnectorException {
        String[] managedPackageLicenseIds = new String[1];
        managedPackageLicenseIds[0] = userPackageLicenseId;
        DeleteResult[] results = executeDelete(managedPackageLicenseIds);
        checkDeleteResults("Delete Managed Package License", results, attributeReqResult);
    }

    private void addManagedPackageLicense(final SObject user, final ProvisioningResult attributeReqResult,
            AttributeRequest attrReq) throws ConnectorException {
        final MessageElement packageLicenseKey = new MessageElement("PackageLicenseId",
                attrReq.getValue().toString());
        final MessageElement userId = new MessageElement("UserId", user.getId());
        final SObject[] users = new SObject[1];
        users[0] = new SObject();
        users[0].setType("UserPackageLicense");
        users[0].set_any(new MessageElement[]{packageLicenseKey, userId});
        final SaveResult[] results = executeCreate(users, null);
        final boolean isFailed = checkSaveResults("Adding Managed Package License", results, attributeReqResult);
        if (isFailed) {
            _log.error(() -> "Failed to Add Managed Package License: " + attrReq.getDisplayValue() + " to user: " +
                    user.getId());
        } else {
            _log.debug(() -> "Added  Managed Package License: " + attrReq.getDisplayValue() + " to user: " +
                    user.getId());
        }
    }

    /**
     * Several values are joined into one CSV string and looked up as a single role name.
     */
    private MessageElement assignRole(MessageElement account, SObject user, AttributeRequest attrReq,
    		ProvisioningResult attributeReqResult) throws ConnectorException {
        SObject userRole = null;
        List<Resource> roList = null;
                List<Object> val = Util.asList(attrReq.getValue());
                Operation op = attrReq.getOperation();
                if (val != null) {
                    String roleName = Util.listToCsv(val);
                    if (roleName != null) {
                        // Escape the name for use inside a SOQL string literal
                        String query = "select Id from UserRole where Name ='"
                                + roleName.replace("\\", "\\\\").replace("'", "\\'") + "'";
                        EndpointConfig queryEndpoint = ForceConnectorUtil.getQueryEndpoint("QueryResult", query, serverUrl, null,
                                null, rootPath, timeout);
                        roList = getExecutionResult(queryEndpoint);
                        // Process the response
                        userRole = ForceConnectorUtil.queryForObject(roList);
                    }
                    // An unknown role fails the request and returns null, so the caller has no
                    // role field to write.
                    if(userRole == null){
                        _log.debug(() -> new Message(
                                "error_message_salesforce_entitlement_not_present") +
                                roleName);
                        attributeReqResult.setStatus(ProvisioningPlan.RESULT_FAILED);
                        attributeReqResult.addError(new Message(
                                "error_message_salesforce_entitlement_not_present") +
                                roleName);
                        attrReq.setResult(attributeReqResult);
                        account = null;

                    }
                    else {
                    // Removal is done through removeUserRole, so nothing is returned to write onto
                    // the user.
                    if (op.equals(ProvisioningPlan.Operation.Remove)) {
                    	removeUserRole(user, userRole, attributeReqResult);
                        account = null;
                    } else {
                        userRole.setType("UserRole");
                        MessageElement userRoleId = new MessageElement("UserRoleId", userRole.getId());
                        // For any other operation, the role is assigned by writing its Id into the
                        // user's UserRoleId field.
                        account = userRoleId;
                    }
                    }
                }

        return account;
    }

}
