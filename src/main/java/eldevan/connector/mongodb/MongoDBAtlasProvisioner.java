/*
 * Applies role changes to a MongoDB Atlas user. updateUser reads the user's current roles and
 * folds the Add, Set and Remove items into a final list and a removal list. The org check and then
 * the project check trim the final list in place. The roles that remain become a JSON body of org
 * and project entries, which is sent to the service, and the user is read back as the result.
 * Roles containing "$" are project roles written as name$projectId; every other role is an org
 * role.
 */
package eldevan.connector.mongodb;

import connector.common.JsonUtil;
import connector.common.Util;
import connector.common.logging.ConnectorLogger;
import connector.sdk.webservices.resource.Resource;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.regex.Pattern;
import java.util.stream.Collectors;

import eldevan.ConnectorConfig;
import eldevan.ConnectorException;
import eldevan.Item;
import eldevan.Result;

import org.apache.commons.collections.MultiMap;
import org.apache.commons.collections.map.MultiValueMap;
import org.apache.commons.lang.StringUtils;

public class MongoDBAtlasProvisioner {

    private static final ConnectorLogger logger = ConnectorLogger
            .getLogger(MongoDBAtlasProvisioner.class);
    MongoDBAtlasConnector mongoDBConnector;
    private MongoAtlasService mongoDBService;
    private ConnectorConfig config;

    /**
     * Runs the service's connection test once at construction, before any update can run.
     */
    MongoDBAtlasProvisioner(
            MongoAtlasService mongoDBAtlasService,
            MongoDBAtlasConnector mongoDBCloudConnector,
            ConnectorConfig connectorConfig) {

        this.mongoDBService = mongoDBAtlasService;
        this.mongoDBConnector = mongoDBCloudConnector;
        this.config = connectorConfig;
        // To validate Connection
        this.mongoDBService.testConnection();
    }

    Result updateUser(String id, List<Item> items) {
        Result result = new Result(Result.Status.Committed);
        if (!Util.isEmpty(items)) {
            try {
                Resource resource = (Resource) mongoDBService.getAccount(id);
                List existingRoles = Util.otolForNonCSVList(resource.get("Roles"));
                // finalRoleList starts as a copy of the current roles. Remove items never take
                // from it here; the two validate methods drop the collected removals later.
                List<String> finalRoleList = new ArrayList<>(existingRoles);
                List<String> removeRoleList = new ArrayList<>();
                boolean roleUpdateRequest = false;
                // going through items and collecting role changes based on their operation

                for (Item item : items) {
                    String name = item.getName();
                    Item.Operation operation = item.getOperation();
                    if (name.equalsIgnoreCase("Roles")) {
                        roleUpdateRequest = true;

                        // Add appends to the existing roles. Set replaces the existing roles with
                        // the given ones.
                        if (operation.equals(Item.Operation.Add) || operation.equals(Item.Operation.Set)) {
                            logger.info(() -> "Adding role(s): " + item.getValue());
                            Object role = item.getValue();
                            if (operation.equals(Item.Operation.Set)) {
                                // Roles not given are removed through removeRoleList, so the checks below run.
                                finalRoleList.removeAll(Util.otolForNonCSVList(role));
                                removeRoleList.addAll(finalRoleList);
                            }
                            // Tracing Set with current roles [A, B$p] and value [A]: finalRoleList
                            // becomes [B$p], removeRoleList gets B$p, and this line makes [B$p,
                            // A]. The project check then removes the user from project p and drops
                            // B$p.
                            finalRoleList.addAll(Util.otolForNonCSVList(role));
                        } else if (operation.equals(Item.Operation.Remove)) {
                            logger.info(() -> "Removing role(s): " + item.getValue());
                            Object role = item.getValue();
                            removeRoleList.addAll(Util.otolForNonCSVList(role));
                        }
                    }
                }
                // Check if all roles from a project or org are removed from Atlas user, should be additional check to fail the request.
                // We should be deleting Atlas user in such scenario.
                if (!Util.isEmpty(removeRoleList)) {
                    // The org check runs first. If it throws, that happens before any endpoint
                    // call. The project check may call the service to remove the user from a
                    // project.
                    validateOrgRolesRemoval(finalRoleList, removeRoleList);
                    validateProjRolesRemoval(id, finalRoleList, removeRoleList);
                }
                // For Project and Org Roles
                if (roleUpdateRequest) {
                    // This is null when the final list is empty, and executeEndpoint then sends
                    // nothing.
                    String roleBody = getProjectOrgRequestBody(finalRoleList);
                    executeEndpoint(id, roleBody);
                }
                // return updated user
                Resource readObject = (Resource) mongoDBService.getAccount(id);
                result.setObject(readObject);
            } catch (Exception e) {
                logger.error(() -> "Exception in updateUser for user " + id, e);
                // Rethrows the same exception after logging, so the caller sees the original
                // failure.
                throw e;
            }
        } else {
            // An empty item list is rejected rather than committed as a no-op.
            throw new ConnectorException("err_msg_mongo_empty_items");
        }
        return result;
    }

    /* Not all project roles can be removed from an Atlas user.
    * When every role of a project is to be removed, the Atlas user is removed from that project instead.
    * */
    private void validateProjRolesRemoval(String atlasUserId, List<String> finalProjRoleList, List<String> removeProjRoleList) {
        // Project roles carry the project id after "$"
        List<String> existingProjRoles = finalProjRoleList.stream().filter(role -> role.contains("$")).collect(Collectors.toList());
        List<String> toBeRemovedProjRoles = removeProjRoleList.stream().filter(role -> role.contains("$")).collect(Collectors.toList());
        // Groups each project's roles under its project id, taken as the text after the last "$".
        MultiMap existingProjectRolesMap = new MultiValueMap();
        existingProjRoles.forEach(role -> {
            String projectId = StringUtils.substringAfterLast(role, "$");
            existingProjectRolesMap.put(projectId, role);
        });

        MultiMap toBeRemoveProjectRolesMap = new MultiValueMap();
        toBeRemovedProjRoles.forEach(role -> {
            String projectId = StringUtils.substringAfterLast(role, "$");
            toBeRemoveProjectRolesMap.put(projectId, role);
        });

        Set<String> toBeRemoveProjectRoles = toBeRemoveProjectRolesMap.keySet();
        for (String project: toBeRemoveProjectRoles) {
            // Projects that appear only in the removal list, with no role in the final list, are
            // skipped.
            if(existingProjectRolesMap.containsKey(project)) {
                List existingRolesList = Util.otol(existingProjectRolesMap.get(project));
                Collections.sort(existingRolesList);
                List toBeRemovedRolesList = Util.otol(toBeRemoveProjectRolesMap.get(project));
                Collections.sort(toBeRemovedRolesList);
                // Sorting makes the match independent of order. For example, existing [B$p, A$p]
                // and removal [A$p, B$p] match, so every role of p is being removed. Removing only
                // A$p does not match.
                if (existingRolesList.equals(toBeRemovedRolesList)) {
                    logger.warn(() -> "Cannot remove all project roles from a given atlas user, Instead deleting Atlas user " + atlasUserId + " from project " + project);
                    mongoDBService.executeEndPoint(mongoDBService.removeAtlasUserEndpoint(project, atlasUserId), config.getConfig());
                    finalProjRoleList.removeAll(toBeRemovedRolesList);
                } else {
                    // Removes every requested role from the final list, including roles of other
                    // projects, not just this one.
                    finalProjRoleList.removeAll(removeProjRoleList);
                }
            }
        }
    }

    /* When an atlas user requests to remove all Org/Cloud roles from their account
     * then they should do requesting for delete Atlas user
     * */

    private void validateOrgRolesRemoval(List<String> finalRoleList, List<String> removeRoleList) {
        // Org roles have no "$" separator
        List<String> existingOrgsRoles = finalRoleList.stream().filter(role -> !role.contains("$")).collect(Collectors.toList());

        List<String> toBeRemovedOrgsRoles = removeRoleList.stream().filter(role -> !role.contains("$")).collect(Collectors.toList());
        // For example, org roles [OWNER, MEMBER] with removal [MEMBER] leave [OWNER], so the
        // request may proceed.
        existingOrgsRoles.removeAll(toBeRemovedOrgsRoles); // removing org roles

        // The list is also empty when the final list held no org roles at all, so this throws in
        // that case too.
        if (Util.isEmpty(existingOrgsRoles)) { // given Atlas user does not have any more Org level role.
            throw new ConnectorException("Cannot remove all roles from the Atlas user.");
        }
        // removeAll drops every occurrence of each removed org role from the caller's final list.
        finalRoleList.removeAll(toBeRemovedOrgsRoles);
    }

    String getProjectOrgRequestBody(List<String> roleList) {
        List<Map<String, Object>> orgProjList = new ArrayList<>();
        String requestBody = null;
        for (String role : roleList) {
            Map<String, Object> roleMap = new HashMap<>();
            if (role.contains("$")) {
                // For example, GROUP_READ_ONLY$p1 splits into roleName GROUP_READ_ONLY and groupId
                // p1. With more than one "$", only the second piece becomes the groupId.
                String[] projectRole = role.split(Pattern.quote("$")); // $ separates role name and project id
                // A role with nothing after "$" splits into one piece. This yields an empty map,
                // which is still added to the list.
                if (projectRole.length > 1) {
                    String groupId = projectRole[1];
                    String roleName = projectRole[0];
                    roleMap.put("groupId", groupId);
                    roleMap.put("roleName", roleName);
                }
            } else {// org roles
                // The organization resource is fetched again for each org role in the list.
                String orgId = Util.otos(mongoDBService.getOrganizationResource().get("id"));
                roleMap.put("orgId", orgId);
                roleMap.put("roleName", role);
            }
            orgProjList.add(roleMap);
        }
        // An empty role list returns null instead of a body with an empty roles array.
        if (!Util.isEmpty(orgProjList)) {
            requestBody = getMapToJSONFormat(orgProjList);
        }
        return requestBody;
    }

    private String getMapToJSONFormat(List<Map<String, Object>> orgList) {
        Map<String, Object> roleMap = new HashMap<>();
        // The body has the shape {"roles": [...]}, with one object per role.
        roleMap.put("roles", orgList);
        // serializeNulls keeps keys whose value is null, writing them as JSON null instead of
        // dropping them.
        JsonUtil.JsonParser jsonUtilWithNulls = JsonUtil.JsonParserBuilder.custom().serializeNulls().create();
        String json = jsonUtilWithNulls.toJson(roleMap);
        return json;
    }

    private void executeEndpoint(String id, String roleBody) {
        if (roleBody != null) {
            // Sends the role body to the user's org-role endpoint using the connector
            // configuration.
            mongoDBService.executeEndPoint(mongoDBService.updateOrgRoleOfUserEndpoint(id, roleBody), config.getConfig());
        }
    }
}
