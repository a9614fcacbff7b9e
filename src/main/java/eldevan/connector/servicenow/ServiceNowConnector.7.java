package eldevan.connector.servicenow;

import connector.common.Util;
import connector.common.logging.ConnectorLogger;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import eldevan.AbstractConnector;
import eldevan.ConnectorException;
import eldevan.InvalidResponseException;
import eldevan.ObjectAlreadyExistsException;
import eldevan.connector.servicenow.request.GetRecordsRequest;
import eldevan.connector.servicenow.response.GetRecordsResponse;
import eldevan.rest.request.CreateRequest;
import eldevan.rest.request.DeleteRequest;
import eldevan.rest.response.CreateResponse;
import eldevan.rest.response.DeleteResponse;

/**
 * The ServiceNow Connector framework uses REST API calls for provisioning the users
 */
public class ServiceNowConnector extends AbstractConnector {

    private static ConnectorLogger log;

    // ServiceNowRestClient to control CRUD operations
    private ServiceNowRestClient snowClient;

    // flag to indicate if we failed to assign a group or role
    private boolean isAddGroupRoleFailed;

    // This value determines the REST API used to delete groups
    // or roles from Users. True = Import Table API, False = Direct REST DELETE call.
    private boolean useImportSetApiInDelete;

    // when set, an error response for a request carrying a user name is reported as an "ObjectAlreadyExists" exception
    protected boolean isCreateAccount;

    /**
     * Looks up the sys_id of the record in the given table that links nativeId and id.
     *
     * @param nativeId      The value matched against nativeIdParam.
     * @param id            The value matched against idParam.
     * @param endPoint      The table to query.
     * @param nativeIdParam The column holding nativeId.
     * @param idParam       The column holding id.
     * @return The sys_id found, or null.
     */
    private String getSysID(String nativeId, String id, String endPoint, String nativeIdParam, String idParam) {
        String sysId = null;

        String endPointUrl = getEndPointUrl(endPoint);

        // Get the record from the given table based on nativeId and id
        if (!Util.isNullOrEmpty(endPointUrl)) {
            GetRecordsRequest getReq = new GetRecordsRequest(endPointUrl);

            // Only the first two columns vary by table. User-role links also need inherited=false
            // and group-role links need granted_by set to the text "null", because Java string
            // concatenation turns the null literal into "null".
            if (endPoint.equals("sys_user_has_role")) {
                getReq.addParam("sysparm_query", nativeIdParam + "=" + nativeId + "^" + idParam + "=" + id + "^" + "inherited" + "=" + "false");
            } else if (endPoint.equals("sys_group_has_role")) {
                getReq.addParam("sysparm_query", nativeIdParam + "=" + nativeId + "^" + idParam + "=" + id + "^" + "granted_by" + "=" + null);
            } else {
                getReq.addParam("sysparm_query", nativeIdParam + "=" + nativeId + "^" + idParam + "=" + id);
            }

            GetRecordsResponse getResp = snowClient.query(getReq, "");

            List<?> jsonArray = (List<?>) getResp.getResults();

            if (null != jsonArray) {
                // If several rows match, the last row with a non-empty sys_id wins, so duplicate
                // links give only one id. No rows, or no non-empty sys_id, returns null.
                for (Object result : jsonArray) {
                    if (result instanceof Map<?, ?>) {
                        Map<String, Object> jsonObject = (Map<String, Object>) result;

                        if (!Util.isEmpty(jsonObject)) {
                            String sysIdObj = (String) jsonObject.get("sys_id");

                            if (!Util.isNullOrEmpty(sysIdObj)) {
                                sysId = sysIdObj;
                            }
                        }
                    }
                }
            }
        }

        // Lambdas may only capture effectively final locals, and sysId is reassigned in the loop.
        final String finalSysid = sysId;

        log.debug(() -> "Sys Id retrieved from serviceNow is '" + finalSysid + "'.");
        return sysId;
    }

    /**
     * Represents the Execute Request.
     *
     * @param url       The url.
     * @param jsonBody The payload.
     * @return String   The sys_id of the inserted or updated record, or null.
     */
    public String executeRequest(String url, Object jsonBody) {
        String sysID = null;
        // Reset on every call so the flag only reflects the latest request.
        isAddGroupRoleFailed = false;

        CreateRequest createReq = new CreateRequest(url, jsonBody);
        CreateResponse createResp = snowClient.post(createReq, "");

        // The caller must pass a Map body; any other type fails this cast.
        Map<String, Object> jsonObj = (Map<String, Object>) jsonBody;

        if (createResp != null) {
            Map<String, Object> resultObj = getJsonObject(createResp);

            if (!Util.isEmpty(resultObj)) {
                Object statusObj = resultObj.get("status");
                if (statusObj != null) {
                    String status = statusObj.toString();

                    // An error throws, except for a rejected group or role reference. That case
                    // only logs a warning, sets isAddGroupRoleFailed and returns null, so the
                    // caller has to check the flag.
                    if (status.equals("error")) {
                        String userName = jsonObj.get("user_name") != null ? (String) jsonObj.get("user_name") : null;
                        String userSysId = resultObj.get("sys_id") != null ? (String) resultObj.get("sys_id") : null;
                        String errorMessage = (String) resultObj.get("error_message");

                        // While isCreateAccount is set, any error on a body with a user_name is
                        // reported as already existing, whatever the actual error message says.
                        if (isCreateAccount && !Util.isNullOrEmpty(userName)) {
                            throw new ObjectAlreadyExistsException("The " + objectType + " '" + userName + "' " + "already exists in the ServiceNow instance. " + errorMessage, null, null);
                        } else if (errorMessage.contains("Reference field value for sys_user_grmember.group rejected")) {
                            String groupId = jsonObj.get("group") != null ? (String) jsonObj.get("group") : null;
                            log.warn(() -> "Group assignement failed because group id " + groupId + " is not present on the ServiceNow instance. " + resultObj.get("error_message").toString());
                            isAddGroupRoleFailed = true;
                        } else if (errorMessage.contains("Reference field value for sys_user_has_role.role rejected")) {
                            String roleId = jsonObj.get("role") != null ? (String) jsonObj.get("role") : null;
                            log.warn(() -> "Role assignement failed because role id " + roleId + " is not present on the ServiceNow instance. " + resultObj.get("error_message").toString());
                            isAddGroupRoleFailed = true;
                        } else {
                            throw new ConnectorException("Request execution failed for the sys_id '" + userSysId + "'. " + errorMessage, null, null);
                        }
                    } else if (status.equals("inserted") || status.equals("updated")) {
                        String sysIdObj = (String) resultObj.get("sys_id");

                        if (!Util.isNullOrEmpty(sysIdObj)) {
                            sysID = sysIdObj;
                        }
                    }
                }
            }
        }

        return sysID;
    }

    /**
     * Represents the JSON object.
     *
     * @param createRspObj The CreateReponse object.
     * @return The last element of the list values in the response root, as a map.
     */
    private Map<String, Object> getJsonObject(CreateResponse createRspObj) {
        Object resultObj = null;
        Map<String, Object> jsonResponse = (Map<String, Object>) createRspObj.getObjectFromRoot();

        if (null != jsonResponse) {
            Set<Map.Entry<String, Object>> response = jsonResponse.entrySet();

            // Scans every list-valued entry of the root. The element kept is the last non-null
            // element of the last such list in map iteration order. For example, {"result":[a,b]}
            // yields b.
            for (Map.Entry<String, Object> entry : response) {
                Object attValue = entry.getValue();

                if (null != attValue && attValue instanceof List<?>) {
                    List<Object> jsonArry = (List<Object>) attValue;

                    for (Object jsonElement : jsonArry) {
                        // This is true for any non-null element, so it only skips nulls inside the
                        // list.
                        if (jsonElement instanceof Object) {
                            resultObj = jsonElement;
                        }
                    }
                }
            }
        }

        final Object finalResultObj = resultObj;

        log.debug(() -> "Result JSON Object - " + finalResultObj);

        // Null when the root is missing or holds no non-empty list. A non-map element fails this
        // cast.
        return (Map<String, Object>) resultObj;
    }

    /**
     * Represents the Remove Group from User step.
     *
     * @param nativeIdentifier The nativeIdentifier.
     * @param group            The group.
     */
    private void removeGroupFromUser(String nativeIdentifier, String group) {

        log.info(() -> "Removing the group '" + group + "' from the user '" + nativeIdentifier + "'.");

        // A missing link is not an error. It only logs a warning, so removing an unassigned group
        // is a no-op.
        String connId = getSysID(nativeIdentifier, group, "sys_user_grmember", "user", "group");

        if (!Util.isNullOrEmpty(connId)) {
            String endPointUrl = null;
            // The import-set path posts {"sys_id": connId} to a staging table. The direct path
            // sends a REST DELETE on the link table for that sys_id.
            if (useImportSetApiInDelete) {
                Map<String, String> jsonObj = new HashMap<String, String>();
                jsonObj.put("sys_id", connId);
                endPointUrl = getEndPointUrl("x_sapo_iiq_connect_sysusergrmember_d");

                if (!Util.isNullOrEmpty(endPointUrl)) {
                    removeItem(endPointUrl, jsonObj);
                }
            } else {
                endPointUrl = getEndPointUrl("sys_user_grmember");

                if (!Util.isNullOrEmpty(endPointUrl)) {
                    removeItem(endPointUrl, connId);
                }
            }

            log.info(() -> "The group '" + group + "' has been removed successfully from the user '" + nativeIdentifier + "'.");
        } else {
            log.warn(() -> "User [" + nativeIdentifier + "] to group [" + group + "] connection Id found null or empty.");
        }
    }

    /**
     * Represents the Remove Role from User step.
     *
     * @param nativeIdentifier The nativeIdentifier.
     * @param role             The role.
     */
    private void removeRoleFromUser(String nativeIdentifier, String role) {

        log.info(() -> "Removing the role '" + role + "' from the user '" + nativeIdentifier + "'.");

        // Same lookup and removal as for groups. Because of the inherited=false filter, only
        // directly assigned roles are found, so inherited roles are left alone.
        String connId = getSysID(nativeIdentifier, role, "sys_user_has_role", "user", "role");

        if (!Util.isNullOrEmpty(connId)) {
            String endPointUrl = null;
            if (useImportSetApiInDelete) {
                Map<String, String> jsonObj = new HashMap<String, String>();
                jsonObj.put("sys_id", connId);
                endPointUrl = getEndPointUrl("x_sapo_iiq_connect_sysuserhasrole_d");

                if (!Util.isNullOrEmpty(endPointUrl)) {
                    removeItem(endPointUrl, jsonObj);
                }
            } else {
                endPointUrl = getEndPointUrl("sys_user_has_role");

                if (!Util.isNullOrEmpty(endPointUrl)) {
                    removeItem(endPointUrl, connId);
                }
            }

            log.info(() -> "The role '" + role + "' has been removed successfully from the user '" + nativeIdentifier + "'.");
        } else {
            log.warn(() -> "User [" + nativeIdentifier + "] to role [" + role + "] connection Id found null or empty.");
        }
    }

    /**
     * Represents the Remove Item step.
     *
     * @param endPoint       The endPoint.
     * @param jsonObj The Json Body
     */
    private void removeItem(String endPoint, Object jsonObj) {
        CreateResponse createRspObj = null;
        CreateRequest createReq = new CreateRequest(endPoint, jsonObj);
        createRspObj = snowClient.post(createReq, "");

        // A null response, a missing result object or a missing status counts as success. Only
        // status "error" throws.
        if (createRspObj != null) {
            Map<String, Object> resultObj = getJsonObject(createRspObj);

            if (resultObj != null) {
                Object statusObj = resultObj.get("status");
                if (statusObj != null) {
                    String status = statusObj.toString();

                    if (status.equals("error")) {
                        throw new InvalidResponseException("Remove request failed. " + "Status:" + status + ", " + "Output: " + resultObj.get("status_message").toString(), null, null);
                    }
                }
            }
        }
    }

    /**
     * Represents the Remove Item step.
     *
     * @param endPoint       The endPoint.
     * @param sysid       The sys_id of the record to delete.
     */
    private void removeItem(String endPoint, String sysid) {
        DeleteResponse deleteRspObj = null;
        DeleteRequest deleteReq = new DeleteRequest(endPoint);
        deleteRspObj = snowClient.delete(deleteReq, sysid);

        if (deleteRspObj != null) {
            String[] errors = deleteRspObj.getErrors();
            // Any non-empty error list throws. A null response is treated as success.
            if (errors.length > 0) {
                throw new InvalidResponseException("Remove request failed. " + "Output: " + Arrays.toString(errors), null, null);
            }
        }
    }

}
