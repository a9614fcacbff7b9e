package eldevan.connector.okta;

import connector.common.JsonUtil;
import connector.common.Util;
import connector.common.logging.ConnectorLogger;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import eldevan.AbstractConnector;
import eldevan.ObjectNotFoundException;
import org.aspectj.lang.JoinPoint;
import org.aspectj.runtime.reflect.Factory;

/**
 * Okta Connector developed here connects and fetches the data.
 */
@SuppressWarnings("unchecked")
public class OktaConnector extends AbstractConnector {
  /**
   * Logger to write debug/trace information
   */
  private static ConnectorLogger log = ConnectorLogger.getLogger(OktaConnector.class);

  /**
   * Body of the last REST response.
   */
  private String responseBody;

  /**
   * Used for delta aggregators.
   */
  private Map<String, List<String>> usersConnectedTogroup;

  private Map<String, List<String>> usersConnectedToApplication;

  private Map<String, List<String>> usersConnectedToRoles;

  private Map<String, List<String>> groupsConnectedToApps;

  private Set<String> filteredUsers;

  private Set<String> deletedUsers;

  private Set<String> filteredGroups;

  private Set<String> filteredApps;

  private Map<String, List<String>> groupCache;

  List<String> usersList;

  /**
   * Collects users touched by application group events and caches the groups they belong to.
   */
  private void cacheUsersForModifiedAppGroups() {
    // A set, so a user named by several events is looked up only once.
    Set<String> appGroupsModifiedUsers = new HashSet<>();

    String usrModifiedAppGrpUrl = null;
    List<Map<String, Object>> usersModifiedfAppGrpList = null;

    usrModifiedAppGrpUrl = getRequestURL("deltaAppGroupsAggLogs", null);
    // The next page link is taken from each response just after the request; paging stops when it
    // is null or empty.
    while (Util.isNotNullOrEmpty(usrModifiedAppGrpUrl)) {
      doRestRequest(usrModifiedAppGrpUrl, null, "get");
      usrModifiedAppGrpUrl = getNextBlockLink();
      usersModifiedfAppGrpList = (List) JsonUtil.parseJson(responseBody);
      // An empty page ends paging even if a next link was returned.
      if (Util.isEmpty(usersModifiedfAppGrpList)) {
        break;
      }
      for (Map mapObject : usersModifiedfAppGrpList) {
        List<Map<String, String>> targetmap = (List<Map<String, String>>) mapObject.get("target");
        for (Map targetValue : targetmap) {
          String userID = (String) targetValue.get("id");
          String type = (String) targetValue.get("type");
          // Only targets of type "User" are collected; any other target type in the event is
          // ignored.
          if (type.equals("User")) {
            if (isDeltaEnabled() && !Util.isEmpty(this.config.getString("accountAggFilter"))) {
              // With delta on and an account filter set, only users already in filteredUsers are
              // kept; if none are cached, every user is skipped.
              if (Util.isEmpty(filteredUsers) || !filteredUsers.contains(userID))
                continue;
              appGroupsModifiedUsers.add(userID);
              continue;
            }
            appGroupsModifiedUsers.add(userID);
          }
        }
      }
    }

    // Deleted users are dropped so no group lookup is made for them.
    appGroupsModifiedUsers.removeAll(deletedUsers);
    getGroupsConnectedToUsers(appGroupsModifiedUsers);
  }

  /**
   * function to cache all groups included in group filter aggregation.
   */
  private void cacheFilteredGroups() {

    String groupsUrlString;
    // Uses the same group listing request as the membership cache, so these ids are the groups the
    // group filter admits.
    groupsUrlString = getRequestURL("aggGroupMembership", null);
    while (Util.isNotNullOrEmpty(groupsUrlString)) {
      doRestRequest(groupsUrlString, null, "get");
      groupsUrlString = getNextBlockLink();
      List<Map<String, Object>> grpList = (List) JsonUtil.parseJson(responseBody);
      if (!Util.isEmpty(grpList)) {
        for (Map group : grpList) {
          String groupID = (String) group.get("id");
          if (filteredGroups == null) {
            filteredGroups = new HashSet<>();
            filteredGroups.add(groupID);
          } else {
            filteredGroups.add(groupID);
          }
        }
      }
    }
  }

  /*
   * function to cache all applications included in filtered application aggregation
   */
  private void cacheFilteredApplications() {
    String appFilterUrl;
    appFilterUrl = getRequestURL("filteredApplications", null);
    while (Util.isNotNullOrEmpty(appFilterUrl)) {
      doRestRequest(appFilterUrl, null, "get");
      appFilterUrl = getNextBlockLink();
      List<Map<String, Object>> appList = (List) JsonUtil.parseJson(responseBody);
      if (!Util.isEmpty(appList)) {
        for (Map app : appList) {
          String appID = (String) app.get("id");
          if (filteredApps == null) {
            filteredApps = new HashSet<>();
            filteredApps.add(appID);
          }
          filteredApps.add(appID);
        }
      }
    }
  }

  /**
   * Fills usersConnectedTogroup with each given user's current groups, keeping only filtered
   * groups when a group filter is set.
   */
  private void getGroupsConnectedToUsers(Set<String> groupsModifiedUsers) {

    for (String userId : groupsModifiedUsers) {
      String url;
      url = getRequestURL("deltaAggGetGroups", userId);
      List<String> groupList;
      String groupFilter = this.config.getString("groupAggFilter");
      while (Util.isNotNullOrEmpty(url)) {
        try {
          doRestRequest(url, null, "get");
        } catch (ObjectNotFoundException e) {
          // A user that no longer exists ends paging for that user and gets no cache entry.
          log.debug(() -> "User not found " + e.getMessage());
          break;
        }
        url = getNextBlockLink();
        List<Map<String, Object>> lstlResponseMap = (List) JsonUtil.parseJson(responseBody);
        if (Util.isEmpty(lstlResponseMap)) {

          // An empty page records null for the user, marking no groups.
          usersConnectedTogroup.put(userId, null);
        } else {
          Set<String> groupsSet = new HashSet<>();
          for (Map mapObject : lstlResponseMap) {
            String gid = (String) mapObject.get("id");
            // With a group filter set, only groups in filteredGroups are kept; an empty
            // filteredGroups keeps none.
            if (Util.isNotNullOrEmpty(groupFilter)) {

              if (!Util.isEmpty(filteredGroups)) {

                if (filteredGroups.contains(gid))
                  groupsSet.add(gid);
              }
              continue;
            }

            groupsSet.add(gid);
          }

          // If every group was filtered out, the user gets no entry for this page.
          if (!Util.isEmpty(groupsSet)) {

            groupList = new ArrayList(groupsSet);
            addMemberShiptoCache(usersConnectedTogroup, userId, groupList);
          }
        }
      }
    }
  }

  private void cacheUsersForModifiedApps() {
    String usrModifiedAppUrl = getRequestURL("deltaAggLogsApps", null);
    Set<String> usersModifiedApp = new HashSet<>();

    while (Util.isNotNullOrEmpty(usrModifiedAppUrl)) {
      doRestRequest(usrModifiedAppUrl, null, "get");
      usrModifiedAppUrl = getNextBlockLink();

      List<Map<String, Object>> lstlUserIds = (List) JsonUtil.parseJson(responseBody);
      if (lstlUserIds.isEmpty()) {
        break;
      }
      for (Map userDetailsMap : lstlUserIds) {

        List<Map<String, String>> targetMap = (List<Map<String, String>>) userDetailsMap.get("target");
        for (Map targetValue : targetMap) {
          String userID = (String) targetValue.get("id");
          String type = (String) targetValue.get("type");
          if (type.equals("User")) {
            // Same account filter rule as for application group events: users outside
            // filteredUsers are skipped.
            if (isDeltaEnabled() && !Util.isEmpty(this.config.getString("accountAggFilter"))) {
              if (filteredUsers.contains(userID))
                usersModifiedApp.add(userID);
              continue;
            }
            usersModifiedApp.add(userID);
          }
        }
      }
    }

    usersModifiedApp.removeAll(deletedUsers);
    getApplicationConnectedUser(usersModifiedApp);
  }

  /**
   * Fills usersConnectedToApplication with each user's apps, keeping only ids in filteredApps when
   * an application filter is set.
   */
  private void getApplicationConnectedUser(Set<String> usersModifiedApp) {
    for (String userId : usersModifiedApp) {
      String url;
      url = getRequestURL("deltaAggGetApps", userId);

      while (Util.isNotNullOrEmpty(url)) {
        try {
          doRestRequest(url, null, "get");
        } catch (ObjectNotFoundException e) {
          log.debug(() -> "User not found " + e.getMessage());
          break;
        }
        url = getNextBlockLink();
        List<Map<String, String>> objectMap = (List) JsonUtil.parseJson(responseBody);
        if (Util.isEmpty(objectMap)) {
          // An empty page records null for the user, marking no apps.
          usersConnectedToApplication.put(userId, null);
        } else {
          List<String> apps = new ArrayList<>();
          for (Map mapObject : objectMap) {
            Object idValue = mapObject.get("id");
            if (Util.isNotNullOrEmpty(getString("applicationAggFilter"))) {
              if (filteredApps.contains(idValue.toString())) {
                apps.add(idValue.toString());
              }
              continue;
            }
            apps.add(idValue.toString());
          }

          addMemberShiptoCache(usersConnectedToApplication, userId, apps);
        }
      }
    }
  }

  private void cacheUsersForModifiedRoles() {
    Set<String> usersModifiedRoles = new HashSet<>();
    String usrModifiedRoleUrl = getRequestURL("deltaAggLogsRoles", null);
    while (Util.isNotNullOrEmpty(usrModifiedRoleUrl)) {
      doRestRequest(usrModifiedRoleUrl, null, "get");
      usrModifiedRoleUrl = getNextBlockLink();
      List<Map<String, Object>> lstlUserIds = (List) JsonUtil.parseJson(responseBody);
      if (lstlUserIds.isEmpty()) {
        break;
      }
      for (Map userDetails : lstlUserIds) {
        List<Map<String, String>> targetmap = (List<Map<String, String>>) userDetails.get("target");
        for (Map targetValue : targetmap) {
          String userID = (String) targetValue.get("id");
          String type = (String) targetValue.get("type");
          if (type.equals("User")) {
            if (isDeltaEnabled() && !Util.isEmpty(this.config.getString("accountAggFilter"))) {
              if (filteredUsers.contains(userID)) {
                usersModifiedRoles.add(userID);
              }
              continue;
            }
            usersModifiedRoles.add(userID);
          }
        }
      }
    }

    usersModifiedRoles.removeAll(deletedUsers);
    getRolesConnectedUser(usersModifiedRoles);
  }

  /**
   * Fills usersConnectedToRoles with the role types of each given user.
   */
  private void getRolesConnectedUser(Set<String> usersModifiedRoles) {

    for (String userId : usersModifiedRoles) {
      String url;
      url = getRequestURL("getRoles", userId);
      while (Util.isNotNullOrEmpty(url)) {
        try {
          doRestRequest(url, null, "get");
        } catch (ObjectNotFoundException e) {
          log.debug(() -> "User not found " + e.getMessage());
          break;
        }
        url = getNextBlockLink();
        List<Map<String, String>> objectMap = (List) JsonUtil.parseJson(responseBody);
        if (Util.isEmpty(objectMap)) {
          // An empty page records null for the user, marking no roles.
          usersConnectedToRoles.put(userId, null);
        } else {
          List<String> roles = new ArrayList<>();
          for (Map mapObject : objectMap) {
            Object typeValue = mapObject.get("type");
            // A role is stored by its "type" value, not by an id.
            roles.add(typeValue.toString());
          }
          addMemberShiptoCache(usersConnectedToRoles, userId, roles);
        }
      }
    }
  }

  private void cacheAppsModifiedGroups() {
    Set<String> appsModifiedGroups = new HashSet<>();
    String eventsUrl = null;

    List<Map<String, Object>> list = null;
    String appID = null;
    eventsUrl = getRequestURL("deltaGetAppsAggEvents", null);
    while (Util.isNotNullOrEmpty(eventsUrl)) {
      doRestRequest(eventsUrl, null, "get");
      eventsUrl = getNextBlockLink();
      list = (List) JsonUtil.parseJson(responseBody);
      // Every target id in these events is taken as an application id, with no type check.
      for (Map mapObject : list) {
        List<Map<String, String>> targetmap = (List<Map<String, String>>) mapObject.get("target");
        for (Map targetValue : targetmap) {
          appID = (String) targetValue.get("id");
          appsModifiedGroups.add(appID);
        }
      }
    }

    getGroupConnectedToApplication(appsModifiedGroups);
  }

  /**
   * Builds the reverse mapping: each group id maps to the applications assigned to it.
   */
  private void getGroupConnectedToApplication(Set<String> appsModifiedGroups) {
    for (String appId : appsModifiedGroups) {
      String url;
      url = getRequestURL("deltaGrpAggGetApps", appId);
      while (Util.isNotNullOrEmpty(url)) {
        try {
          doRestRequest(url, null, "get");
        } catch (ObjectNotFoundException e1) {
          // A missing application is logged and skipped, and its remaining pages are not read.
          log.warn(() -> "Application not found " + appId);
          break;
        }
        url = getNextBlockLink();
        List<Map<String, String>> objectMap = (List) JsonUtil.parseJson(responseBody);
        for (Map mapObject : objectMap) {
          Object groupId = mapObject.get("id");
          // Keyed by group id, so a group assigned to several apps collects each app id.
          addMemberShiptoCache(groupsConnectedToApps, groupId.toString(), appId);
        }
      }
    }
  }

  /**
   * Populates the cache of users and the groups they are direct members of.
   */
  private void populateGroupMembershipsCache() {
    String groupsUrlString;
    groupsUrlString = getRequestURL("aggGroupMembership", null);
    while (Util.isNotNullOrEmpty(groupsUrlString)) {
      doRestRequest(groupsUrlString, null, "get");
      groupsUrlString = getNextBlockLink();
      List<Map<String, Object>> list = (List) JsonUtil.parseJson(responseBody);
      if (!Util.isEmpty(list)) {
        for (Map group : list) {
          String groupID = (String) group.get("id");
          // This local list hides the usersList field, which is left unchanged.
          List<String> usersList = getGroupMembers((String) group.get("id"));
          for (String userId : usersList) {
            addMemberShiptoCache(groupCache, userId, groupID);
          }
        }
      }
    }
  }
}
