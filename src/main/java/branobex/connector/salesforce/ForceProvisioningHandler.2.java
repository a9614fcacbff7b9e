package branobex.connector.salesforce;

import connector.common.logging.ConnectorLogger;
import connector.sdk.webservices.EndpointConfig;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import branobex.connector.ConnectorException;
import branobex.connector.ForceConnector;
import branobex.connector.salesforce.APIBeans.MessageElement;
import branobex.connector.salesforce.APIBeans.SObject;
import branobex.object.ProvisioningPlan.AccountRequest;
import branobex.object.ProvisioningPlan.AttributeRequest;
import branobex.object.ProvisioningPlan.Operation;
import branobex.object.ProvisioningResult;

public class ForceProvisioningHandler {

    private static ConnectorLogger _log = ForceConnectorLogHandler.getLogger(ForceProvisioningHandler.class);

    private ForceConnector connector = null;
    private String serverUrl;
    private int timeout;


    /**
     * Method is used for changing password if it is changed as provisioning request from IIQ.
     * Sets the given password on the existing user and marks the result as committed.
     */
    private boolean updateExistingPassword(String password, SObject[] existingUser, String accountId, ProvisioningResult result) throws ConnectorException {
        try {
            _log.debug(() -> "Enter Changing  Password Method");
            Map<String, Boolean> headerAttributes = new HashMap<String, Boolean>();
            headerAttributes.put("triggerUserEmail", true);
            // existingUser must hold at least one record; only the first is used.
            EndpointConfig endpointConfig = ForceConnectorUtil.getSetOrResetPasswordEndpoint("Change Password", existingUser[0].getId(),
                    password, serverUrl, headerAttributes,timeout);
            getExecutionResult(endpointConfig);

        } catch (Exception ex) {
            _log.error(()->"Error setting password "+ex.getMessage());
            // Any failure here is rethrown as ConnectorException and the result status is left
            // untouched.
            throw new ConnectorException("Error setting password during update: " + ex);
        }
        // Reached only after the endpoint call finished without an exception.
        result.setStatus(ProvisioningResult.STATUS_COMMITTED);
        _log.debug(() -> "Change Password for " + accountId + " is sucessful");
        return true;
    }

    /**
     * Method is used for Reset Password. No password is passed, so the endpoint resets it.
     */
    private boolean resetPassword(SObject[] existingUser, String accountId, ProvisioningResult result) throws ConnectorException {
        try {
            _log.debug(() -> "Enter Reset Password method");
            Map<String, Boolean> headerAttributes = new HashMap<String, Boolean>();
            headerAttributes.put("triggerUserEmail", true);
            // A null password makes this call a reset rather than a change.
            EndpointConfig endpointConfig = ForceConnectorUtil.getSetOrResetPasswordEndpoint("Change Password", existingUser[0].getId(),
                    null, serverUrl, headerAttributes,timeout);
            getExecutionResult(endpointConfig);

        } catch (Exception ex) {
            _log.error(()->"Error while Reset password "+ex.getMessage());
            throw new ConnectorException("Error while Reset password: " + ex);
        }
        result.setStatus(ProvisioningResult.STATUS_COMMITTED);
        _log.debug(()->"Reset Password for " + accountId + " is sucessful");
        return true;
    }


    /**
     * Method is used for Provisioning entitlements.
     * It is checking with each attribute and its operation.
     * Attributes handling depends on attribute name and operation involved.
     * Update the attributes with the help of MessageElement.
     */
    private SObject[] provisionEntitlements(AccountRequest acctreq, List<AttributeRequest> attributes, boolean ispassword, SObject[] existingUser) throws ConnectorException {

        List<MessageElement> account = new ArrayList<MessageElement>();
        int AddRemoveRoleReqCount = 0;
        Map<String, Integer> addRemoveRoleReqCountMap = new HashMap<String, Integer>();
        // The counter sits in a map so handleRoleProvisionReq can update it across role requests;
        // a plain int would not carry changes back.
        addRemoveRoleReqCountMap.put("AddRemoveRoleReqCount", AddRemoveRoleReqCount);

        try {
            for (AttributeRequest auatrReq : attributes) {
                // When ispassword is true the password attribute is left out of the update list.
                if(auatrReq.getName().equalsIgnoreCase("password") && ispassword==true){
                    continue;
                }
                else if (auatrReq.getName().equalsIgnoreCase("ProfileName") || auatrReq.getName().equalsIgnoreCase("ProfileId")) {
                    // Removing a profile is refused: only this request is marked failed and
                    // skipped, and the other attributes still go ahead.
                    if(auatrReq.getOperation().equals(Operation.Remove)) {
                        ProvisioningResult attributereqresult = new ProvisioningResult();
                        attributereqresult.setStatus(ProvisioningResult.STATUS_FAILED);
                        attributereqresult.addError("error_message_salesforce_operation_profile_notsupported");
                        auatrReq.setResult(attributereqresult);
                        continue;
                    }
                }
                _log.debug(() -> "Updating Attributes in Message Element");
                if (ForceConstants.ATTR_PROVISION_ENTITLEMENTS.contains(auatrReq.getName())) {
                    getObjectAttributes(auatrReq, existingUser[0]);
                }
                else if (auatrReq.getName().equals("IsFrozen")) {
                    // provisionIsFrozen may return a different array, and every later request in
                    // this loop uses it.
                    existingUser = provisionIsFrozen(existingUser, acctreq, auatrReq);
                }
                else  if ("Role".equals(auatrReq.getName())) {

                    MessageElement reqMsg = handleRoleProvisionReq(existingUser, auatrReq, addRemoveRoleReqCountMap);
                    // A null element means this role request adds nothing to the update.
                    if (reqMsg != null) {
                        account.add(reqMsg);
                    }
                }
                else {
                    MessageElement reqMsg = getObjectAttributes(auatrReq, existingUser[0]);
                    if (reqMsg != null) {
                        account.add(reqMsg);
                    }

                }
            }
        }

        // handle an invalid session and retry the provisioning
        catch (Exception e) {
            connector.handleInvalidSessionException(e, null, e.getMessage());
            // The retry runs the loop again over every attribute request from the start, once the
            // connector has handled the exception.
            provisionEntitlements(acctreq, attributes, ispassword, existingUser);
        }

        existingUser[0].setType("User");
        existingUser[0].setId(existingUser[0].getId());
        //To set modified Attributes in Message Element
        existingUser[0].set_any(account.toArray(new MessageElement[account.size()]));
        return existingUser;

    }
}
