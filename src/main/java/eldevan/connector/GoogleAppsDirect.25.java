package eldevan.connector;

import connector.common.JsonUtil;
import connector.common.Util;
import connector.common.logging.ConnectorLogger;
import java.io.IOException;
import java.net.HttpURLConnection;
import java.text.MessageFormat;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import eldevan.AbstractConnector;
import eldevan.ConnectorException;
import eldevan.Result;

/**
 * Role assignments are added or removed per user. Tolerated failures go into the shared
 * warningMessages list rather than stopping provisioning.
 */
public class GoogleAppsDirect extends AbstractConnector {

    private                                          String                       _customerID;
    private                                          HttpURLConnection            _urlConnection;
    private static                                   ConnectorLogger              _logger;
    private                                          List<String>				  warningMessages;

    /**
     * Adds (POST) or removes (DELETE) a customer-scoped role assignment for the given user.
     */
    private Result roleAssignmentProvision(String nativeIdentifier, String roleId, String HttpReqType)
            throws IOException {
        _logger.debug(() -> MessageFormat.format(
                "roleAssignmentProvision for native identifier - {0}roleId - {1}",
                nativeIdentifier, roleId));

        // The Result always starts Committed. Tolerated failures only attach warnings and every
        // other failure throws, so a returned Result is always Committed.
        final Result result = new Result(Result.Status.Committed);
        final StringBuffer urlBuffer = new StringBuffer(100);
        urlBuffer
                .append("https://www.googleapis.com/admin/directory/v1/customer/");
        urlBuffer.append(_customerID);
        urlBuffer.append("/roleassignments");

        // The request type is matched ignoring case. Any value other than POST or DELETE sends
        // nothing and returns the Committed result unchanged.
        if (HttpReqType.equalsIgnoreCase("POST")) {
            final Map<String, Object> jsonStringHash = new HashMap<String, Object>();
            jsonStringHash.put("assignedTo", nativeIdentifier);
            jsonStringHash.put("roleId", roleId);
            // The scope is the whole customer, matching the customer-level URL built above.
            jsonStringHash.put("scopeType", "CUSTOMER");
            final StringBuffer paramBuffer = new StringBuffer(JsonUtil.toJson(jsonStringHash));
            _logger.debug(()-> MessageFormat.format(
                    "roleAssignmenetProvision urlBuffer - {0}",
                    urlBuffer));

            final int responseCode = processUpdateRequest(urlBuffer.toString(),
                    false, "POST", paramBuffer, false);
            // For POST only 200 counts as success. 409 is kept as a warning and any other code
            // throws.
            if (responseCode != 200) {
                // The message is read from the shared _urlConnection field, so no other request
                // may run between the call and this read.
                String responseMessage = _urlConnection
                        .getResponseMessage();
                if (responseCode == 409) {
                    // A conflicting assignment is only reported as a warning
                    _logger.warn(()-> MessageFormat.format(
                            "roleAssignment operation failed for role - {0} of - {1}. With error: {2}. Skipping the failed role assignment",
                            roleId, nativeIdentifier,
                            responseMessage));
                    this.warningMessages.add("RoleAssignmet of "+ roleId +" operation failed for " +nativeIdentifier);
                    result.setMessages(this.warningMessages);
                } else {
                    _logger.error(()-> MessageFormat.format(
                            "In roleAssignmentProvision for native identifier - {0}HTTP not ended OK. Response Code - {1} Error - {2}",
                            nativeIdentifier, responseCode,
                            responseMessage));
                    throw new ConnectorException(
                            "HTTP not ended OK. Response Code - "
                                    + responseCode + " Error - "
                                    + responseMessage);
                }
            }
        } else if (HttpReqType.equalsIgnoreCase("DELETE")) {
            // DELETE targets the assignment's own ID, so it is looked up by role and user first. A
            // null or empty ID means there is nothing to remove, and only a warning is recorded.
            String roleAssignmentId = this.getRoleAssignmentId(roleId,
                    nativeIdentifier);
            if (Util.isNotNullOrEmpty(roleAssignmentId)) {
                urlBuffer.append("/" + roleAssignmentId);
                _logger.debug(()-> MessageFormat.format(
                        "roleAssignmenetProvision urlBuffer - {0}",
                        urlBuffer));

                final int responseCode = processUpdateRequest(urlBuffer.toString(),
                        false, "DELETE", new StringBuffer(""),
                        false);
                // A 404 means the assignment is already absent, which is tolerated. Success is
                // 204, and any other code throws.
                if(responseCode == 404 ){
                    _logger.warn(()-> MessageFormat.format(
                            "ObjectNotFound Exception occurred  in roleAssignmentProvision for nativeIdentifier - {0} role - {1}. Skipping",
                            nativeIdentifier, roleId));
                    this.warningMessages.add("Role Assignment "+ roleId +" doesn't exist for "+ nativeIdentifier);
                    result.setMessages(this.warningMessages);
                } else if (responseCode != 204) {
                    String responseMessage = _urlConnection
                            .getResponseMessage();
                    _logger.error(()-> MessageFormat.format(
                            "In roleAssignmentProvision for native identifier - {0}HTTP not ended OK. Response Code - {1} Error - {2}",
                            nativeIdentifier, responseCode,
                            responseMessage));
                    throw new ConnectorException(
                            "HTTP not ended OK. Response Code - "
                                    + responseCode + " Error - "
                                    + responseMessage);

                }
            } else {
                _logger.warn(() -> MessageFormat.format("RoleAssigmnetId did not found for user : {0}Role : {1}",
                        nativeIdentifier, roleId));
                this.warningMessages.add(
                        "RoleAssigmnetId did not found for user : " + nativeIdentifier
                                + "Role : " + roleId);
                result.setMessages(this.warningMessages);
            }
        }

        return result;
    }
}
