package eldevan.connector.okta;

import connector.common.JsonUtil;
import connector.common.Util;
import connector.common.logging.ConnectorLogger;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import eldevan.AbstractConnector;
import eldevan.Schema;

public class OktaConnector extends AbstractConnector {
    private static ConnectorLogger log = ConnectorLogger.getLogger(OktaConnector.class);

    private static final String APP_ID_ATTR = "applicationId";
    private static final String APPLICATION_ATTR = "applications";
    private static final String GROUP_ATTR = "groups";
    private static final String PROVIDER_NAME = "providerName";
    private static final String PROVIDER_TYPE = "providerType";
    private static final String GET = "get";
    private String responseBody;
    private List<String> accountReadOnlySchemaAttributes;
    private List<String> groupReadOnlySchemaAttributes;
    private Map<String, List<String>> usersConnectedTogroup;
    private Map<String, List<String>> usersConnectedToApplication;
    private Map<String, List<String>> usersConnectedToRoles;
    private Map<String, List<String>> groupsConnectedToApps;
    private Set<String> filteredApps;
    private Map<String, List<String>> groupCache;
    private Map<String, List<String>> appCache;
    private Map<String, List<String>> userTypeCache;
    List<String> usersList;
    /**
     * Caches application membership of users by reading the members of every application
     */
    private void populateAppMembershipCache() {
        String appsUrlString = getRequestURL("aggAppsMembership",
                null);
        // Follows each page's next-block link until none is returned; the link must be read right
        // after the request, before later requests replace the response.
        while (Util.isNotNullOrEmpty(appsUrlString)) {
            doRestRequest(appsUrlString, null, GET);
            appsUrlString = getNextBlockLink();
            // The apps page is parsed before getAppMembers runs, because those member requests
            // overwrite the shared responseBody.
            List<Map<String, Object>> apps = (List<Map<String, Object>>) JsonUtil.parseJson(responseBody);
            if (!Util.isEmpty(apps)) {
                for (Map<String, Object> app : apps) {
                    final String appID = (String) app.get("id");
                    List<String> usersList = getAppMembers(appID);

                    for (String userId : usersList) {
                        // One cache entry per user collects every application id that lists that
                        // user as a member.
                        addMemberShiptoCache(appCache, userId, appID);
                    }
                }
            }

        }
    }
    /**
     * Collects user ids across all pages of an application's members. If the first endpoint fails
     * with a "Resource not found" message, the application users endpoint is tried instead.
     */
    private List<String> getAppMembers(final String appId) {
        List<String> usersList = new ArrayList<String>();
        String appsUrlString = getRequestURL("getAppsMemebers",
                appId);
        try{
            while (Util.isNotNullOrEmpty(appsUrlString)) {
                doRestRequest(appsUrlString, null, GET);
                appsUrlString = getNextBlockLink();
                List<Map<String, Object>> lstlUsers = (List<Map<String, Object>>) JsonUtil.parseJson(responseBody);
                if (!Util.isEmpty(lstlUsers)) {
                    for (Map<String, Object> user : lstlUsers) {
                        usersList.add((String) user.get("id"));
                    }
                }
            }
        }catch(Exception e){
            // Copied into an effectively final local so the logging lambda can capture it.
            final String effFinalAppsUrlString=appsUrlString;
            log.diag(() ->"Application " + appId + " not found " + e.getMessage() +" request "+ effFinalAppsUrlString);
            // start over with the application users endpoint when the resource was not found
            usersList = new ArrayList<String>();
            appsUrlString = getRequestURL("getAppsMemebersUsers", appId);
            // Only a "Resource not found" message leads to the second endpoint. Any other failure
            // is rethrown, so the loss of partial results applies only to the not-found case.
            if(e.getMessage() != null && e.getMessage().contains("Resource not found")){
                while (Util.isNotNullOrEmpty(appsUrlString)) {
                    doRestRequest(appsUrlString, null, GET);
                    appsUrlString = getNextBlockLink();
                    List<Map<String, Object>> lstlUsers = (List<Map<String, Object>>) JsonUtil.parseJson(responseBody);
                    if (!Util.isEmpty(lstlUsers)) {
                        for (Map<String, Object> user : lstlUsers) {
                            usersList.add((String) user.get("id"));
                        }
                    }
                }
            }else{
                throw e;
            }
        }            

        return usersList;
    }
    /**
     * get users list for a group
     */
    private List<String> getGroupMembers(String gid){
        List<String> usersList = new ArrayList<String>();
        String groupsUrlString = getRequestURL("getGroupMemebers",
                gid);
        // Pages through the group's members until no next-block link is returned. Ids from all
        // pages are added to one list.
        while (Util.isNotNullOrEmpty(groupsUrlString)) {
            doRestRequest(groupsUrlString, null, GET);
            groupsUrlString = getNextBlockLink();
            List<Map<String, Object>> lstlUsers = (List<Map<String, Object>>) JsonUtil.parseJson(responseBody);
            if (!Util.isEmpty(lstlUsers)) {
                for (Map<String, Object> user : lstlUsers) {
                    usersList.add((String) user.get("id"));
                }
            }
        }

        return usersList;
    }

    /**
     * Caches each user type by id as [name, displayName]. prepareAccountRO reads index 0 for
     * type_name and index 1 for type_displayName, so this order must not change.
     */
    private void cacheUserTypes() {
        userTypeCache = new HashMap<>();
        String userTypesUrlString = getRequestURL("getUserTypes", null);
        // Only one response is read here, and no next-block link is followed.
        doRestRequest(userTypesUrlString, null, GET);
        List<Map<String, Object>> userTypes = (List<Map<String, Object>>) JsonUtil.parseJson(responseBody);
        if (!Util.isEmpty(userTypes)) {
            for (Map<String, Object> userType : userTypes) {
                List<String> typeList = new ArrayList<>();
                typeList.add((String) userType.get("name"));
                typeList.add((String) userType.get("displayName"));
                userTypeCache.put((String) userType.get("id"), typeList);
            }
        }

    }
    /**
     * get user types id, name map
     */
    private Map<String, String> getUserTypes() {
        Map<String, String> userTypesMap = new HashMap<String, String>();

        String userTypesUrlString = getRequestURL("getUserTypes", null);
        doRestRequest(userTypesUrlString, null, GET);
        List<Map<String, Object>> userTypes = (List<Map<String, Object>>) JsonUtil.parseJson(responseBody);
        if (!Util.isEmpty(userTypes)) {
            for (Map<String, Object> userType : userTypes) {
                // Maps the type id to its name only. The display name is kept only in
                // userTypeCache.
                userTypesMap.put((String) userType.get("id"), (String) userType.get("name"));
            }
        }

        return userTypesMap;
    }


    /**
     * Prepare Read Only map of application
     */
    private Map<String, Object> prepareAppRO(Map<String, Object> app, Schema schema) {

        Map<String, Object> RoMap = new HashMap<String, Object>();
        List<String> appSchemaAttributes = null;
        if (schema != null) {
            appSchemaAttributes = schema.getAttributeNames();

        }
        for (String attr : appSchemaAttributes) {
            RoMap.put(attr, app.get(attr));
        }

        // Put after the schema attributes, so the application id replaces any schema value stored
        // under the same key.
        RoMap.put(APP_ID_ATTR, app.get("id"));

        return RoMap;
    }
    /**
     * Prepare Read Only map of account
     */
    private Map<String, Object> prepareAccountRO(Map<String, Object> account, Schema schema) {

        Map<String, Object> roMap = new HashMap<String, Object>();
        List<String> accountSchemaAttributes = null;
        if (schema != null) {
            accountSchemaAttributes = schema.getAttributeNames();

        }

        for (String s : accountReadOnlySchemaAttributes) {
            roMap.put(s, account.get(s));
        }

        Map<String, String> accoutProfileMap = (Map<String, String>) account.get("profile");
        // Profile values are copied only for keys that the schema declares. Profile keys that the
        // schema does not declare are dropped.
        for (String key : accoutProfileMap.keySet()) {
            if (accountSchemaAttributes.contains(key)) {
                roMap.put(key, accoutProfileMap.get(key));
            }
        }

        Map<String, String> userTypeMap = (Map<String, String>) account.get("type");
        if (accountSchemaAttributes.contains("type_name")) {
            // Relies on cacheUserTypes having run and on the account's type id being present in
            // that cache.
            roMap.put("type_name", userTypeCache.get(userTypeMap.get("id")).get(0));
        }
        if (accountSchemaAttributes.contains("type_displayName")) {
            roMap.put("type_displayName", userTypeCache.get(userTypeMap.get("id")).get(1));
        }
        // Runs after the read-only and profile attributes are copied, because populateFactorsData
        // checks roMap's "status" to skip deprovisioned users.
        populateProviderData(accountSchemaAttributes, account, roMap);
        if(accountSchemaAttributes.contains("factors")){
            populateFactorsData(roMap, (String) account.get("id"));
        }
        if (isDeltaEnabled()) {

            // Delta results are marked incomplete, with a final update.
            roMap.put("incomplete", true);

            roMap.put("finalUpdate", true);

        }
        if (accountSchemaAttributes.contains("roles")) {

            if (isDeltaEnabled()) {
                if (usersConnectedToRoles != null
                        && usersConnectedToRoles.containsKey((String) account.get("id"))) {
                    roMap.put(("roles"), usersConnectedToRoles.get((String) account.get("id")));
                    // Each delta entry is removed once it is used, so a user's roles are emitted
                    // only once. A user with no entry gets no "roles" key.
                    usersConnectedToRoles.remove((String) account.get("id"));
                }
            } else {
                roMap.put(("roles"), generateRoleList((String) account.get("id")));
            }


        }
        if (accountSchemaAttributes.contains(GROUP_ATTR)) {
            if (isDeltaEnabled()) {
                if (usersConnectedTogroup != null && usersConnectedTogroup.containsKey((String) account.get("id"))) {
                    roMap.put(GROUP_ATTR, usersConnectedTogroup.get((String) account.get("id")));
                    usersConnectedTogroup.remove((String) account.get("id"));
                }

            } else { // full
                if (groupCache != null) {
                   
                    roMap.put(GROUP_ATTR, groupCache.get((String) account.get("id")));
                    // The cache entry is removed after it is read, so the map shrinks as accounts
                    // are processed.
                    groupCache.remove((String) account.get("id"));

                }

                // Runs after the cache lookup, so when the flag is set, the per-user result
                // replaces any cached group list.
                if (config.getBoolean("noGroupCaching")) {
                    roMap.put(GROUP_ATTR, getFilteredGroups((String) account.get("id")));
                }

            }
        }
        if (accountSchemaAttributes.contains(APPLICATION_ATTR)) {
            if (isDeltaEnabled()) {
                if (usersConnectedToApplication != null
                        && usersConnectedToApplication.containsKey((String) account.get("id"))) {
                    roMap.put(APPLICATION_ATTR,
                            usersConnectedToApplication.get((String) account.get("id")));
                    usersConnectedToApplication.remove((String) account.get("id"));
                }
            } else {// full
                if (appCache != null) {
                    roMap.put(APPLICATION_ATTR, appCache.get((String) account.get("id")));
                    appCache.remove((String) account.get("id"));

                }
                // When the flag is set, the per-user lookup replaces any value taken from
                // appCache.
                if (config.getBoolean("noAppCaching")) {
                    log.debug(() -> "noAppCaching flag is true");
                    roMap.put(APPLICATION_ATTR, generateAppList((String) account.get("id")));
                }

            }

        }

        setIIQStatus(roMap);

        return roMap;

    }
    /**
     * Get Factors for an account
     */
    private void populateFactorsData(Map<String, Object> roMap, final String userId) {
        // Factors are not requested for DEPROVISIONED users; only a warning is logged.
        if(!"DEPROVISIONED".equals(roMap.get("status"))){
            List<String> factorsList = new ArrayList<>();
            try{
                List<Map<String, Object>> factorObjectList = getUserFactors(userId);
                for(Map<String, Object> factor:factorObjectList){
                    factorsList.add("factorType=" + factor.get("factorType") + " ; " + "provider" + "="
                            + factor.get("provider"));
                }
            }catch(Exception e){
                log.error(() -> "Failed to retrieve factors for user '" + userId + "'. ",e);
            }
            // An empty list is not stored, so accounts with no factors have no "factors" key.
            if(!Util.isEmpty(factorsList)){
                roMap.put("factors", factorsList);
            }
        }else{
            log.warn(() -> "Failed to retrieve factors for user '" + userId + "' because user is in deprovisioned state.");
        }           
      
    }
    /**
     * Get Factors using rest call
     */
    private List<Map<String, Object>> getUserFactors(String userId){
        doRestRequest(getRequestURL("getFactors", userId), null, GET);
       return (List<Map<String, Object>>) JsonUtil.parseJson(responseBody);
    }
    /**
     * get Provider details for an account
     */
    private void populateProviderData(List<String> accountSchemaAttributes, Map<String, Object> account,
            Map<String, Object> roMap) {
        // Credentials are read only when at least one provider attribute is in the schema. A
        // missing or empty credentials or provider map leaves both attributes unset.
        if (accountSchemaAttributes.contains(PROVIDER_NAME) || accountSchemaAttributes.contains(PROVIDER_TYPE)) {
            Map<String, Map<String, Object>> credentials = (Map<String, Map<String, Object>>) account.get("credentials");
            if (!Util.isEmpty(credentials)) {
                Map<String, Object> provider = credentials.get("provider");
                if (!Util.isEmpty(provider)) {
                    if (accountSchemaAttributes.contains(PROVIDER_NAME)) {
                        roMap.put(PROVIDER_NAME, provider.get("name"));
                    }
                    if (accountSchemaAttributes.contains(PROVIDER_TYPE)) {
                        roMap.put(PROVIDER_TYPE, provider.get("type"));
                    }
                }

            }
        }
    }
    /**
     * Prepare read Only Group data
     */
    private Map<String, Object> prepareGroupRO(Map<String, Object> group, Schema schema) {
        
        // The filtered application cache is built lazily, at most once, on the first group that
        // needs it, unless entitlement caching is disabled.
        if (schema.getAttributeNames().contains(APPLICATION_ATTR)
                && Util.isNotNullOrEmpty(getString("applicationAggFilter")) && filteredApps == null && !getBoolean("disableEntitlementCaching")) {
            cacheFilteredApplications();
        }
        String groupId = (String) group.get("id");
        Map<String, Object> RoMap = new HashMap<String, Object>();
        List<String> groupSchemaAttributes = null;
        if (schema != null) {
            groupSchemaAttributes = schema.getAttributeNames();
        }
        RoMap.put("groupId", group.get("id"));

        for (String groupAttribute : groupReadOnlySchemaAttributes) {
            RoMap.put(groupAttribute, group.get(groupAttribute));
        }

        if (groupSchemaAttributes.contains("objectClass")) {
            List<String> objectClassList = (List<String>) group.get("objectClass");
            RoMap.put("objectClass", objectClassList);
        }
        Map<String, String> groupProfileMap = (Map<String, String>) group.get("profile");
        for (String key : groupProfileMap.keySet()) {
            if (groupSchemaAttributes.contains(key)) {
                RoMap.put(key, groupProfileMap.get(key));
            }
        }
        
        if (groupSchemaAttributes.contains(APPLICATION_ATTR)) {
            // Cached group-to-application links are used once and then removed. Groups that are
            // not cached fall back to a per-group lookup.
            if (!Util.isEmpty(groupsConnectedToApps) && groupsConnectedToApps.containsKey(groupId)) {
                RoMap.put(APPLICATION_ATTR, groupsConnectedToApps.get(groupId));
                groupsConnectedToApps.remove(groupId);
            } else {
                RoMap.put(APPLICATION_ATTR, getAppsConnectionsForGroup(groupId));
            }
        }
        return RoMap;
    }
}
