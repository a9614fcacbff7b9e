package eldevan.connector;

import connector.common.JsonUtil;
import connector.common.Util;
import connector.common.logging.ConnectorLogger;
import java.io.IOException;
import java.net.HttpURLConnection;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import eldevan.AbstractConnector;
import eldevan.ConnectorException;
import eldevan.Item;
import eldevan.ObjectNotFoundException;
import eldevan.Result;
import eldevan.connector.gcp.service.IamPolicyService;

/**
 * This is the connector class that calls the Google Apps Admin APIs.
 */
public class GoogleAppsDirect extends AbstractConnector {
    private HttpURLConnection _urlConnection;
    private static ConnectorLogger _logger;

    /**
     * Applies an update plan to a group: ordinary attributes go to the groups settings endpoint,
     * an email change goes to the directory endpoint, then MEMBER, OWNER and MANAGER lists are
     * sent, and resourcePermissions are handled last. Any failed HTTP call throws, so later steps
     * are not run.
     */
    private Result updateGroup(String nativeIdentifier, List<Item> changes)
            throws ConnectorException {
        Result res = new Result(Result.Status.Committed);
        try {
            StringBuffer strGroupURL = new StringBuffer();
            strGroupURL.append(
                    "https://www.googleapis.com/groups/v1/groups/");
            // Read before any change is sent. This is the group's current email, used for the
            // settings URL, membership updates, the IAM principal and the email restore.
            String strGroupEmail = this.getEmail(nativeIdentifier,
                    "https://www.googleapis.com/admin/directory/v1/groups/",
                    "email");

            strGroupURL.append(
                    checkSpecialCharacter(strGroupEmail));
            StringBuffer emailGroupURL = new StringBuffer();
            StringBuffer emailJsonDoc = new StringBuffer("");
            Map<String, Object> emailMapItems = new HashMap<String, Object>();
            boolean isEmailUpdated = false;

            StringBuffer jsonDocument = new StringBuffer("");
            Map<Object, Object> mapItems = new HashMap<Object, Object>();
            List<String> membersList = new ArrayList<String>();
            List<String> ownersList = new ArrayList<String>();
            List<String> managersList = new ArrayList<String>();
            boolean gcpSupportEnabled = isGCPSupportEnabled();
            boolean isGroupHierarchyUpdated = false;
            for (Item item : changes) {
                if (item.getName().equalsIgnoreCase("MEMBERS")) {
                    if (item.getValue() instanceof String) {
                        membersList.add((String) item.getValue());
                    } else {
                        // A list value replaces everything gathered so far for this role,
                        // including earlier single-string items. A String value is appended
                        // instead.
                        membersList = (List<String>) item.getValue();
                    }

                } else if (item.getName().equalsIgnoreCase("OWNERS")) {
                    if (item.getValue() instanceof String) {
                        ownersList.add((String) item.getValue());
                    } else {
                        ownersList = (List<String>) item.getValue();
                    }

                } else if (item.getName().equalsIgnoreCase("MANAGERS")) {
                    if (item.getValue() instanceof String) {
                        managersList.add((String) item.getValue());
                    } else {
                        managersList = (List<String>) item.getValue();
                    }

                } else if ("resourcePermissions".equalsIgnoreCase(item.getName())) {
                    // With GCP support off, only this item is marked Failed. The other changes
                    // still run and the method still returns Committed.
                    if (gcpSupportEnabled) {
                        isGroupHierarchyUpdated = true;
                }else {
                        _logger.debug(() -> "Failing attribute from provisioning plan for Update group - " + item.getName());
                    Result result = new Result(Result.Status.Failed);
                        result.fail(String.format("Invalid item to %s", "Update"));
                    item.setResult(result);
                }
            } else if (!"objectID".equals(item.getName())){
                    mapItems.put(item.getName(), item.getValue());
                }
                // This check runs after the branches above. An "email" item therefore never stays
                // in mapItems and is sent only through the directory endpoint.
                if (item.getName().toString().equalsIgnoreCase("email")) {
                    isEmailUpdated = true;
                    emailMapItems.put("email", item.getValue());
                    mapItems.remove(item.getName());
                }

            }

            jsonDocument.append(JsonUtil.toJson(mapItems));
            int response = 0;
            int secondResponse = 0;
            emailGroupURL.append(
                    "https://www.googleapis.com/admin/directory/v1/groups/");
            emailGroupURL.append(nativeIdentifier);
            emailJsonDoc.append(JsonUtil.toJson(emailMapItems));
            // Two characters is the length of an empty JSON object "{}". If both payloads are
            // empty, no attribute request is made.
            if (jsonDocument.length() > 2 || emailJsonDoc.length() > 2) {
                if (isEmailUpdated) {
                    // The directory URL uses nativeIdentifier, while the settings URL uses the
                    // group's email.
                    secondResponse = processUpdateRequest(
                            emailGroupURL.toString(), false, "PUT",
                            emailJsonDoc, false);

                    // Rebuild the request that restores the original group email
                    emailGroupURL = new StringBuffer("");
                    emailMapItems = new HashMap<String, Object>();
                    emailJsonDoc = new StringBuffer("");
                    emailGroupURL.append(
                            "https://www.googleapis.com/admin/directory/v1/groups/");
                    emailGroupURL.append(nativeIdentifier);
                    emailMapItems.put("email", strGroupEmail);
                    emailJsonDoc.append(JsonUtil.toJson(emailMapItems));
                    // The settings update runs only after the email change returned 200. If it
                    // then fails, the original email is put back before throwing. If there is no
                    // settings payload, the new email is kept and the restore request is never
                    // sent.
                    if (secondResponse == 200 && !mapItems.isEmpty()) {
                        response = processUpdateRequest(strGroupURL.toString(),
                                false, "PUT", jsonDocument, false);
                        // Captured before the restore PUT below is issued.
                        String error = _urlConnection.getResponseMessage();
                        // 204 is treated as "group not found", not as success, here and after
                        // every call below.
                        if (response == 204) {
                            int responseCode = response;
                            processUpdateRequest(emailGroupURL.toString(),
                                    false, "PUT", emailJsonDoc, false);
                            _logger.error(() -> "In updateGroup for native identifier - "
                                    + nativeIdentifier
                                    + "HTTP not ended OK. Response Code - "
                                    + (responseCode ) + " Error - "
                                    + error);
                            throw new ObjectNotFoundException();
                        } else if (response != 200) {
                            int responseCode = response;
                            processUpdateRequest(emailGroupURL.toString(),
                                     false, "PUT", emailJsonDoc, false);
                            _logger.error(() -> "In updateGroup for native identifier - "
                                    + nativeIdentifier
                                    + "HTTP not ended OK. Response Code - "
                                    + (responseCode) + " Error - "
                                    + error);
                            throw new ConnectorException(
                                    "HTTP not ended OK. Response Code - "
                                            + response + " Error - " + error);
                        }
                    } else if (secondResponse == 204) {
                        _logger.error(() -> "Exception occurred in updateGroup for nativeIdentifier - "
                                + nativeIdentifier);
                        throw new ObjectNotFoundException();
                    } else if (secondResponse != 200) {
                        String error = _urlConnection.getResponseMessage();
                        int responseCode = secondResponse;
                        _logger.debug(() -> "In updateGroup for native identifier - "
                                + nativeIdentifier
                                + "HTTP not ended OK. Response Code - "
                                + (responseCode) + " Error - "
                                + error);

                        throw new ConnectorException(
                                "HTTP not ended OK. Response Code - "
                                        + secondResponse + " Error - " + error);
                    }
                } else if (!mapItems.isEmpty()) {
                    response = processUpdateRequest(strGroupURL.toString(),
                            false, "PUT", jsonDocument, false);
                    String error = _urlConnection.getResponseMessage();
                    if (response == 204) {
                        int responseCode = response;
                        _logger.error(() -> "In updateGroup for native identifier - "
                                + nativeIdentifier
                                + "HTTP not ended OK. Response Code - "
                                + (responseCode ) + " Error - "
                                + error);
                        throw new ObjectNotFoundException();
                    } else if (response != 200) {
                        int responseCode = response;
                        _logger.error(() -> "In updateGroup for native identifier - "
                                + nativeIdentifier
                                + "HTTP not ended OK. Response Code - "
                                + (responseCode) + " Error - "
                                + error);
                        throw new ConnectorException(
                                "HTTP not ended OK. Response Code - "
                                        + response + " Error - " + error);
                    }
                }
            }

            // Empty or null role lists are skipped. Each role is sent against the original group
            // email.
            if (!Util.isEmpty(membersList)) {
                response = updateConnection(membersList, strGroupEmail,
                        "MEMBER");
                if (response == 204) {
                    _logger.error(() -> "Exception occurred in updateGroup for nativeIdentifier - "
                            + nativeIdentifier);
                    throw new ObjectNotFoundException();
                } else if (response != 200) {
                    String error = _urlConnection.getResponseMessage();
                    int responseCode = response;
                    _logger.error(() -> "In updateGroup for native identifier - "
                            + nativeIdentifier
                            + "HTTP not ended OK. Response Code - "
                            + (responseCode) + " Error - " + error);
                    throw new ConnectorException(
                            "HTTP not ended OK. Response Code - " + response
                                    + " Error - " + error);
                }
            }
            if (!Util.isEmpty(ownersList)) {
                response = updateConnection(ownersList, strGroupEmail, "OWNER");
                if (response == 204) {
                    _logger.error(() -> "Exception occurred in updateGroup for nativeIdentifier - "
                            + nativeIdentifier);
                    throw new ObjectNotFoundException();
                } else if (response != 200) {
                    int responseCode = response;
                    String error = _urlConnection.getResponseMessage();
                    _logger.error(() -> "In updateGroup for native identifier - "
                            + nativeIdentifier
                            + "HTTP not ended OK. Response Code - "
                            + (responseCode) + " Error - " + error);
                    throw new ConnectorException(
                            "HTTP not ended OK. Response Code - " + response
                                    + " Error - " + error);
                }
            }
            if (!Util.isEmpty(managersList)) {
                response = updateConnection(managersList, strGroupEmail,
                        "MANAGER");
                if (response == 204) {
                    _logger.error(() -> "Exception occurred in updateGroup for nativeIdentifier - "
                            + nativeIdentifier);
                    throw new ObjectNotFoundException();
                } else if (response != 200) {
                    int responseCode = response;
                    String error = _urlConnection.getResponseMessage();
                    _logger.error(() -> "In updateGroup for native identifier - "
                            + nativeIdentifier
                            + "HTTP not ended OK. Response Code - "
                            + (responseCode) + " Error - " + error);
                    throw new ConnectorException(
                            "HTTP not ended OK. Response Code - " + response
                                    + " Error - " + error);
                }
            }

            if (isGroupHierarchyUpdated) {
                final IamPolicyService iamPolicyService = new IamPolicyService(this);
                iamPolicyService.provisionResourcePermissions(changes, "group:"+strGroupEmail);
            }
        } catch (IOException e) {
            // IO failures from any request, including the restore request, end up here as a
            // ConnectorException. Changes already applied are not rolled back.
            _logger.error(() -> "IO Exception occurred  in updateGroup for nativeIdentifier - "
                    + nativeIdentifier, e);
            throw new ConnectorException(e);

        }
        // Always Committed when no exception was thrown. Failed resourcePermissions items report
        // their failure on the item itself.
        return res;
    }

}
