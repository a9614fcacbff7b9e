package eldevan.connector.servicenow;

import connector.common.Util;
import connector.common.logging.ConnectorLogger;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import eldevan.AbstractConnector;
import eldevan.ConnectorException;
import eldevan.InvalidRequestException;
import eldevan.InvalidResponseException;
import eldevan.ObjectNotFoundException;
import eldevan.connector.servicenow.request.GetRecordsRequest;
import eldevan.connector.servicenow.response.GetRecordsResponse;

/**
 * ServiceNow is the connector implementation of data aggregation and
 * provisioning operations for ServiceNow identity system.
 *
 */
public class ServiceNowConnector extends AbstractConnector  {

    private static ConnectorLogger log;
    private ServiceNowRestClient snowClient;
    private boolean _manageRolesForGroups;
    private String _sysparmDisplayValue;
    private String _sysparmFields;
    private Integer _pageSize;
    private boolean _manageInheritedRole;

    @Override
    @SuppressWarnings("unchecked")
    public Map<String, Object> read(String nativeIdentifier) {
        Map<String, Object> objectMap = null;

        Map<String, Object> jsonObject = null;

        // Copied before the try because nativeIdentifier is reassigned once the record is found,
        // and the logging lambdas need a value that is effectively final.
        String effectiveFinalSysid = nativeIdentifier;
        try {
            // Validate native identifier.
            if (Util.isNullOrEmpty(nativeIdentifier)) {
                throw new InvalidRequestException("Native identifier cannot be empty");
            }

            // Configuration, the REST client and the session must be set up in this order before
            // any query is issued.
            this.getConfigParam();
            this.getRestService();
            this.holdSession();

            String url = null;

            // Used for get record with query
            String name = "user_name";
            if ("account".equals(this.objectType)) {
                url = this.getEndPointUrl("sys_user");
            } else if ("group".equals(this.objectType)) {
                url = this.getEndPointUrl("sys_user_group");
                name = "name";
            }

            // Construct request object to get record.
            GetRecordsRequest request = new GetRecordsRequest(this
                    .buildResourcePath(url, nativeIdentifier));

            // sysparm_fields limits which columns come back. Attributes not listed will be absent
            // from the parsed map.
            request.addParam("sysparm_display_value",
                    this._sysparmDisplayValue);
            request.addParam("sysparm_fields", this._sysparmFields);

            GetRecordsResponse response = snowClient.query(request, "");

            // Throw exception if response object is null.
            if (response == null) {
                throw new InvalidResponseException(
                        "Empty response received from ServiceNow.", null, null);
            }

            Map<String, Object> error = (Map<String, Object>) response.getError();
            if (error != null) {
                // If error occurred
                String message = (String) error.get("message");
                // Only the exact "No Record found" message triggers the name search. Any other
                // error message fails the read.
                if (!Util.isNullOrEmpty(message)
                        && message.equals("No Record found")) {
                    String effectiveFinalName = name;
                    log.debug(() -> "The " + this.objectType + " with sys_id : " + effectiveFinalSysid  + " not found. Trying to search using " + effectiveFinalName + ".");
                    // The fallback treats the identifier as a user_name for accounts or a name for
                    // groups and searches the table with sysparm_query instead of the sys_id path.
                    // For example, "jdoe" becomes "user_name=jdoe".
                    request = new GetRecordsRequest(url);

                    request.addParam("sysparm_display_value",
                            this._sysparmDisplayValue);
                    request.addParam("sysparm_query", name + "="
                            + nativeIdentifier);
                    request.addParam("sysparm_fields",
                            this._sysparmFields);

                    response = snowClient.query(request, "");
                    if (response == null) {
                        throw new InvalidResponseException(
                                "Empty response received from ServiceNow.",
                                null, null);
                    }

                    error = (Map<String, Object>) response.getError();
                    if (error != null) {
                        message = (String) error.get("message");
                        if (!Util.isNullOrEmpty(message)
                                && message.equals("No Record found")) {
                            throw new ObjectNotFoundException("The "
                                    + this.objectType + " '"
                                    + nativeIdentifier + "' "
                                    + "was not found in the ServiceNow instance.",
                                    null, null);
                        } else {
                            throw new InvalidResponseException("Cannot read "
                                    + this.objectType + " '" + nativeIdentifier
                                    + "'. " + message, null, null);
                        }
                    }

                    List<?> jsonArray = (List<?>) response.getResults();
                    if ((jsonArray == null) || jsonArray.size() <= 0) {
                        throw new ObjectNotFoundException("The "
                                + this.objectType + " '"
                                + nativeIdentifier + "' "
                                + "was not found in the ServiceNow instance.",
                                null, null);
                    } else {
                        // Only the first match is used. Any further records with the same name are
                        // ignored.
                        Object jsonElement = jsonArray.get(0);
                        if (jsonElement != null) {
                            jsonObject = (Map<String, Object>) jsonElement;
                        }
                    }

                } else {
                    throw new InvalidResponseException("Cannot read "
                            + this.objectType + " '" + nativeIdentifier + "'. "
                            + message, null, null);
                }
            } else {
				jsonObject = (Map<String, Object>) response.
                        getResultObject();
            }

            // If the record lookup yields no object, objectMap stays null and the method returns
            // null.
            if (jsonObject != null) {
                if ("account".equals(this.objectType)) {
                    // Convert JSON response object to Map.
                    objectMap = this.parseJsonToMap(jsonObject,
                            this.config.getSchema("account"));

                    Object sysIdObj = objectMap.get("sys_id");
                    if (sysIdObj != null) {
                        // For accounts the identifier is replaced by the record's sys_id, so the
                        // role and group lookups below filter on sys_id even when the record was
                        // found by user_name.
                        nativeIdentifier = objectMap.get("sys_id")
                                .toString();
                    }

                    // Get assigned roles of account. Multivalued.
                    List<String> roleList = this.getUserRole(nativeIdentifier);
                    // Get assigned groups of account. Multivalued.
                    List<String> groupList = this.getUserGroup(nativeIdentifier);

                    // The roles and groups attributes are added only when non-empty, so an account
                    // with none lacks the key entirely.
                    if (!Util.isEmpty(roleList)) {
                        objectMap.put("roles", roleList);
                    }

                    if (!Util.isEmpty(groupList)) {
                        objectMap.put("groups", groupList);
                    }
                } else if ("group".equals(this.objectType)) {
                    // Convert JSON response object to Map.
                    objectMap = this.parseJsonToMap(jsonObject,
                            this.config.getSchema("group"));

                    // Group roles are read only when _manageRolesForGroups is set. The group
                    // lookup uses the identifier as passed in, because it is not swapped for
                    // sys_id.
                    if (this._manageRolesForGroups) {
                        // Get assigned roles of group. Multivalued.
                        List<String> roleList = this.getGroupRole(nativeIdentifier);

                        if (!Util.isEmpty(roleList)) {
                            objectMap.put("roles", roleList);
                        }
                    }
                }
            }
        } catch (ConnectorException e) {
            log.error(() -> "Failed to read the " + this.objectType + " '"
                    + effectiveFinalSysid + "'. ", e);
            throw e;
        } catch (Exception e) {
            ConnectorException ex = new ConnectorException("Failed to read "
                    + "the " + this.objectType + " '" + nativeIdentifier
                    + "'. ", null, e);

            // This copy is needed because nativeIdentifier may have been reassigned above.
            String effectiveFinalnativeIdentifier = nativeIdentifier;
            log.error(() -> "Failed to read the " + this.objectType + " '"
                    + effectiveFinalnativeIdentifier + "'. ", ex);
            throw ex;
        }
        return objectMap;
    }

    /**
     * Get assigned role of account.
     *
     * @param id
     * @return role assigned to the given account id.
     */
    @SuppressWarnings("unchecked")
    private List<String> getUserRole(final String id) {

        List<String> roles = null;
        try {
            String sysuserRoleUrl;
            GetRecordsRequest request;

            Integer offset = null;
            do {
                sysuserRoleUrl = this.getEndPointUrl("sys_user_has_role");
                request = new GetRecordsRequest(sysuserRoleUrl);
                request.addParam("sysparm_fields",
                        "role.sys_id");
                // When _manageInheritedRole is false, "^inherited=false" is ANDed onto the query
                // so only directly assigned roles come back. For id "abc" the query is
                // "user=abc^inherited=false".
                if (this._manageInheritedRole)
                    request.addParam("sysparm_query", "user"
                            + "=" + id);
                else
                    request.addParam("sysparm_query",
                            "user" + "=" + id + "^"
                                    + "inherited" + "="
                                    + this._manageInheritedRole);
                // _pageSize must be set. A null here throws inside the try, which ends the lookup
                // with a warning and no roles.
                request.addParam("sysparm_limit",
                        this._pageSize.toString());
                // The first page always starts at offset 0.
                request.addParam(
                        "sysparm_offset",
                        (offset != null ? offset.toString() : "0"));

                GetRecordsResponse response = snowClient.query(request, "");
                // The next offset is taken before the null check, so getOffset may receive a null
                // response. The loop ends only when it returns null.
                offset = this.getOffset(response, offset);

                if (response != null) {
                    Map<String, Object> error = (Map<String, Object>) response.getError();
                    // A page whose error is anything other than "No Record found" adds nothing and
                    // is not reported. Paging still continues with the offset already computed.
                    if (error != null) {
                        // If error occurred
                        String message = (String) error.get("message");

                        if (!Util.isNullOrEmpty(message)
                                && message.equals("No Record found")) {
                            log.debug(() -> "No role is attached to the user '" + id + "'.");
                        }
                    } else {
                        // Extract role from JSON array
                        List<?> jsonArray = (List<?>) response.getResults();
                        if (jsonArray != null) {
                            for (Object result : jsonArray) {
                                if (result instanceof Map<?, ?>) {
                                    Map<String, Object> roleObj = (Map<String, Object>) result;

                                    if (!Util.isEmpty(roleObj)) {
                                        String roleId = (String) roleObj
                                                .get("role.sys_id");
                                        if (!Util.isNullOrEmpty(roleId)) {
                                            if (roles == null) {
                                                roles = new ArrayList<>();
                                            }
                                            roles.add(roleId);
                                        }
                                    }
                                }
                            }
                        }
                    }
                }
            } while (offset != null);

        } catch (Exception e) {
            // Errors whose message contains "No Record found" or "404" mean the user has no roles,
            // and are logged only at debug level. This method never throws. Roles gathered from
            // earlier pages are still returned.
            if ((e.getMessage() != null)
                    && (e.getMessage().contains("No Record found") || e
                    .getMessage().contains(String.valueOf(404)))) {
                log.debug(() -> "No role attached to the user '" + id + "'.");
            } else {
                log.warn(() -> "Read roles failed for the user '" + id + "'. "
                        + e.getMessage());
            }
        }

        List<String> effectiveFinalList = roles;
        log.debug(() -> "The user '" + id + "' has membership in these roles : " + effectiveFinalList);

        // Returns null, not an empty list, when no role was found. Duplicates are not removed.
        return roles;
    }

    /**
     * Get assigned group of account.
     *
     * @param id
     * @return group assigned to the given account id.
     */
    @SuppressWarnings("unchecked")
    private List<String> getUserGroup(final String id) {
        List<String> groups = null;

        try {
            String sysUserGroupUrl;
            GetRecordsRequest request;

            Integer offset = null;
            do {

                sysUserGroupUrl = this.getEndPointUrl("sys_user_grmember");
                request = new GetRecordsRequest(sysUserGroupUrl);
                request.addParam("sysparm_fields",
                        "group.sys_id");
                request.addParam("sysparm_query", "user" + "="
                        + id);
                request.addParam("sysparm_limit",
                        this._pageSize.toString());
                request.addParam(
                        "sysparm_offset",
                        (offset != null ? offset.toString() : "0"));

                GetRecordsResponse response = snowClient.query(request, "");
                // The offset advances the same way as in getUserRole, and the loop stops only when
                // getOffset returns null.
                offset = this.getOffset(response, offset);

                if (response != null) {
                    Map<String, Object> error = (Map<String, Object>) response.getError();
                    if (error != null) {
                        // If error occurred
                        String message = (String) error.get("message");

                        if ((message != null)
                                && message.equals("No Record found")) {
                            log.debug(() -> "No group is attached to the user '"
                                    + id + "'.");
                        }
                    } else {
                        // Extract groups from JSON array
                        List<?> jsonArray = (List<?>) response.getResults();
                        if (jsonArray != null) {
                            for (Object result : jsonArray) {
                                if (result instanceof Map<?, ?>) {
                                    Map<String, Object> groupObj = (Map<String, Object>) result;

                                    if (!Util.isEmpty(groupObj)) {
                                        String groupId = (String) groupObj
                                                .get("group.sys_id");
                                        if (!Util.isNullOrEmpty(groupId)) {
                                            if (groups == null) {
                                                groups = new ArrayList<>();
                                            }
                                            groups.add(groupId);
                                        }
                                    }
                                }
                            }
                        }
                    }
                }
            } while (offset != null);

        } catch (Exception e) {
            // Same rule as for roles: "No Record found" or "404" means no groups. Other failures
            // are only warned about, and the groups gathered so far are returned.
            if ((e.getMessage() != null)
                    && (e.getMessage().contains("No Record found") || e
                    .getMessage().contains(String.valueOf(404)))) {
                log.debug(() -> "No group is attached to the user '" + id + "'.");
            } else {
                log.warn(() -> "Read groups failed for the user '" + id + "'. "
                        + e.getMessage());
            }
        }

        List<String> effectiveFinalList = groups;
        log.debug(() -> "The user '" + id + "' has membership in these groups : " + effectiveFinalList);
        // Returns null when the user belongs to no group.
        return groups;
    }
}
