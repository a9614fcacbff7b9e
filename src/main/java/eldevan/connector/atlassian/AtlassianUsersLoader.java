package eldevan.connector.atlassian;

import connector.common.Util;
import connector.common.logging.ConnectorLogger;
import connector.sdk.webservices.EndpointConfig;
import connector.sdk.webservices.resource.Resource;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Callable;

/**
 * This class is specifically used as a Callable threads for fetching user
 * details. All the common user specific details like user Groups , project
 * roles, direct permissions gets appended to Users ResourceObjects using this
 * class.
 */
public class AtlassianUsersLoader implements Callable<Map<String, Object>> {
	private static final ConnectorLogger logger = ConnectorLogger
			.getLogger(AtlassianUsersLoader.class);

	private EndpointConfig endPoint;
	private AtlassianRoles roles;
	private AtlassianPermissions jiraPermissions;
	private AtlassianUtil atlassianUtil = null;
	private Boolean isCloudConfig = true;

	public AtlassianUsersLoader(EndpointConfig endPoint, AtlassianRoles roles,
			AtlassianPermissions jiraPermissions, AtlassianUtil atlassianUtil,
			Boolean isCloudConfig) {
		this.endPoint = endPoint;
		this.roles = roles;
		this.jiraPermissions = jiraPermissions;
		this.atlassianUtil = atlassianUtil;
		this.isCloudConfig = isCloudConfig;
	}

	/**
	 * This method provides implementation of callable interface.
	 */
	@Override
	public Map<String, Object> call() throws Exception {

		List<Resource> userInfo = null;
		if (endPoint != null) {
			logger.debug(
					() -> "Fetching user details.");
			try {
				userInfo = atlassianUtil.executeEndpoint(endPoint);
			} finally {
				atlassianUtil.close();
			}
			// Only the first resource is used. Its "groups" value is a map whose "items" list
			// holds one map per group. That value is replaced in place by a plain list of group
			// names.
			Map<String, Object> userGroupsMap = (Map<String, Object>) userInfo
					.get(0).get("groups");
			List<Map<String, Object>> groupList = null;
			groupList = (List<Map<String, Object>>) userGroupsMap.get("items");
			List<String> userGroups = new ArrayList<String>();

			for (Map<String, Object> group : groupList) {
				userGroups.add((String) group.get("name"));
			}
			userInfo.get(0).put("groups", userGroups);

			String userAccountId = null;
			// for cloud, use accountId to fetch direct permissions and roles
			if (isCloudConfig) {
				userAccountId = (String) userInfo.get(0).get("accountId");
			} else {
				// Otherwise the user name is used as the key into the permission and role caches.
				userAccountId = (String) userInfo.get(0).get("name");
			}
			// With no key, the user is returned with its group names only.
			if (Util.isNotNullOrEmpty(userAccountId)) {
				addDirectPermissions(userAccountId, userInfo);
				addProjectAndRoles(userAccountId, userInfo);
			}
		}
		return userInfo.get(0);
	}

	/**
	 * Adds the cached project roles of the user to the user's resource object.
	 * 
	 * @param userAccountId
	 * @param userInfo
	 */
	private void addProjectAndRoles(String userAccountId, List<Resource> userInfo) {
		// A user with no entry or an empty list gets no "projectRoles" attribute.
		List<Map<String, Object>> userProjectRoles = (List<Map<String, Object>>) this.roles.getProjectRoleCache().get(userAccountId);
		if (!Util.isEmpty(userProjectRoles)) {
			userInfo.get(0).put("projectRoles", userProjectRoles);
		}
	}

	/**
	 * Adds the cached direct permissions of the user to the user's resource
	 * object.
	 * 
	 * @param userAccountId
	 * @param userInfo
	 */
	private void addDirectPermissions(String userAccountId, List<Resource> userInfo) {
		List<Map<String, Object>> userPermissiosn = (List<Map<String, Object>>) jiraPermissions
				.getPermissionCache().get(userAccountId);
		if (!Util.isEmpty(userPermissiosn)) {
			// The "*permissions*" attribute is only set when the cache holds a non-empty list for
			// this user.
			userInfo.get(0).put("*permissions*", userPermissiosn);
		}
	}

}
