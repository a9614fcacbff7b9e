package eldevan.connector.okta;

import connector.common.JsonUtil;
import connector.common.Util;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Set;

import eldevan.AbstractConnector;

public class OktaConnector extends AbstractConnector {

	/** Instance Variables **/

	private String responseBody = null;
	private Set<String> filteredApps = null;
	private Set<String>  filteredGroupsNoCache = null;

	/**
	 * Takes a users ID and makes a call to Okta to fetch the usersGroups information
	 * from the response it plugs those groups into a List named groupIds and returns this list
	 * The ID passed in is matched against Okta to get the users Groups
	 * @param id
	 * @return
	 */
	private List<String> generateGroupList(String id) {

		String userToGroupUrl = getRequestURL("readUsersGroups", id);
		List<String> groupIds = new ArrayList<String>();

		// Each pass requests one page and then takes the next page link. The loop stops once that
		// link is null or empty. A null or empty first URL returns an empty list without any
		// request.
		while (Util.isNotNullOrEmpty(userToGroupUrl)) {
			// Read the nextPage Link to see if we have additional data.
			
			doRestRequest(userToGroupUrl, null, "get");
			userToGroupUrl = getNextBlockLink();
			List<Map> temps =	(List<Map>) JsonUtil.parseJson(responseBody);

			for (Map temp : temps) {
				groupIds.add((temp.get("id")).toString());
			}
		}

		return groupIds;

	}

	/**
	 * Collects the ids of all groups read with the group aggregation request
	 * into filteredGroupsNoCache
	 */
	private void getFilteredGroups() {
		String groupsUrlString = getRequestURL("aggGroupMembership", null);
		while (Util.isNotNullOrEmpty(groupsUrlString)) {
			doRestRequest(groupsUrlString, null, "get");
			groupsUrlString = getNextBlockLink();
			List<Map> groups = (List<Map>) JsonUtil
					.parseJson(responseBody);

			// An empty page adds nothing, and paging still goes on to the next link.
			if (!Util.isEmpty(groups)) {
				for (Map group : groups) {

					// filteredGroupsNoCache starts as null, so callers must assign a set before
					// this runs. The set only grows here and is never cleared between calls.
					filteredGroupsNoCache.add((String) group.get("id"));
				}
			}
		}
	}

	/**
	 * Takes a user id and makes a call to Okta to discover what groups are
	 * associated with it. When a groupAggFilter is configured and
	 * filteredGroupsNoCache is set, only groups contained in it are kept.
	 * 
	 * @param id
	 * @return
	 */

	private List<String> getFilteredGroups(String id) {

		String userToGroupUrl = getRequestURL("readUsersGroups", id);
		List<String> groupIds = new ArrayList<String>();

		while (Util.isNotNullOrEmpty(userToGroupUrl)) {
			// Read the nextPage Link to see if we have additional data.
			doRestRequest(userToGroupUrl, null, "get");
			userToGroupUrl = getNextBlockLink();
			List<Map> temps = (List<Map>) JsonUtil
					.parseJson(responseBody);

			for (Map temp : temps) {
				// Group filtering applies only when groupAggFilter is set and
				// filteredGroupsNoCache has been filled. Otherwise every group of the user is
				// kept, so a null set means no filtering.
				if (Util.isNotNullOrEmpty(config.getString("groupAggFilter"))
						&& filteredGroupsNoCache != null) {
					if (filteredGroupsNoCache.contains(temp.get("id")
							.toString())) {
							groupIds.add(temp.get("id").toString());
					}
				}

				else
					groupIds.add(temp.get("id").toString());

			}

		}
		return groupIds;
	}

	private List<String> generateAppList(String id) {

		String userToAppsURL = getRequestURL("readUsersApps", id);
		List<String> appIds = new ArrayList<String>();
		while (Util.isNotNullOrEmpty(userToAppsURL)) {
			doRestRequest(userToAppsURL, null, "get");
			userToAppsURL = getNextBlockLink();
			List<Map> temps =	(List<Map>) JsonUtil.parseJson(responseBody);
		

			for (Map temp : temps) {
				// The same rule holds for applications: filteredApps is consulted only when
				// applicationAggFilter is set and the set is non-null. Otherwise every application
				// is returned.
				if (Util.isNotNullOrEmpty(getString("applicationAggFilter"))
						&& filteredApps != null) {
					
					if (filteredApps.contains(temp.get("id").toString())) {
						appIds.add((temp.get("id")).toString());
					}
				}

				else {
					appIds.add( (temp.get("id")).toString());
				}

			}

		}

		return appIds;

	}

	/**
	 * Takes a userid to make a call to Okta to fetch the users roles information
	 * from the response it plugs those roles into a List named roleList and returns this list
	 * The userId passed in is matched against Okta to get the users Roles
	 * @param userId
	 * @return
	 */
	private List<String> generateRoleList(String userId) {
		
		List<String> roleList = new ArrayList<String>();
		String userToRolesConnUrl = getRequestURL("getRoles", userId);
		
		while (Util.isNotNullOrEmpty(userToRolesConnUrl)) {
			doRestRequest(userToRolesConnUrl, null, "get");
			userToRolesConnUrl = getNextBlockLink();
			List<Map> roleObjectList = (List<Map>) JsonUtil.parseJson(responseBody);
			

			if (!Util.isEmpty(roleObjectList)) {
				for (Map appObject : roleObjectList) {
					// Roles are collected by their type value, not by id.
					roleList.add((String) appObject.get("type"));
				}

			}
		}

		return roleList;

	}

	/**
	 * Takes a group ID to make a call to Okta to fetch the groupApps information
	 * from the response it plugs those apps into a List named appList and returns this list
	 * The groupId passed in is matched against Okta to get the apps
	 * @param groupId
	 * @return
	 */
	private List<String> getAppsConnectionsForGroup(String groupId) {

		List<String> appList = new ArrayList<String>();
		String appsGroupsConnUrl = getRequestURL("aggGroupAppLinks", groupId);

		while (Util.isNotNullOrEmpty(appsGroupsConnUrl)) {
			doRestRequest(appsGroupsConnUrl, null, "get");
			appsGroupsConnUrl = getNextBlockLink();
			 List<Map> appObjectList = null;
			 appObjectList =  (List<Map>) JsonUtil
						.parseJson(responseBody);
			if (!Util.isEmpty(appObjectList)) {
				for (Map appObject : appObjectList) {
					// The same applicationAggFilter check as in generateAppList, so group-to-app
					// links and user-to-app links are filtered alike.
					if (Util.isNotNullOrEmpty(getString("applicationAggFilter"))
							&& filteredApps != null) {
						
						if (filteredApps.contains(appObject.get("id")
								.toString())) {

							appList.add((String) appObject.get("id"));

						}

					}

					else {

						appList.add((String) appObject.get("id"));

					}
				}
			}
		}

		return appList;

	}

	
}
