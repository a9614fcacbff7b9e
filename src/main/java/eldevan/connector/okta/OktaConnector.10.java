package eldevan.connector.okta;

import connector.common.JsonUtil;
import connector.common.Util;
import connector.common.logging.ConnectorLogger;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import eldevan.AbstractConnector;

import org.apache.http.Header;

public class OktaConnector extends AbstractConnector {

    private static ConnectorLogger log;
    private Header[] responseHeaders;
    private String responseBody;
    private String aggregationUrl;
    private int pageSize;

    private Map<String,Map<String,Object>> deltaUsersMap;
    private Map<String, List<String>> usersConnectedTogroup;
    private Map<String, List<String>> usersConnectedToApplication;
    private Map<String, List<String>> usersConnectedToRoles;
    private Map<String, List<String>> groupsConnectedToApps;
    private Set<String> filteredUsers;
    private Set<String> deletedUsers;
    private Map<String,List<String>> groupCache;
    private Map<String,List<String>> appCache;
    private Map<String, List<String>> userTypeCache;
    List<String> usersList;

    /*
     * returns next block for the Account
     * from the users list
     */
    private Map<String,Map<String,Object>> getNextPartitionBlock() {
        Map<String,Map<String,Object>> dataMap = new HashMap<>();
        Map<String,Object> resMap = null;
        List<String> removeList = new ArrayList<String>();
        Map<String,Object> profileData = null;
        // Takes at most pageSize ids from the front of usersList. For example, 250 ids with a
        // pageSize of 100 give blocks of 100, 100 and 50.
        int len = usersList.size()<pageSize? usersList.size() :pageSize;
        for(int i=0;i<len;i++) {
            resMap = new HashMap<>();
            String resourcePath = getRequestURL("read", usersList.get(i));
            doRestRequest(resourcePath, null, "get");
            profileData = (Map<String, Object>) JsonUtil.parseJson(this.responseBody); 
            getProfileInfo(resMap, profileData, config.getSchema("account"));
            setIIQStatus(resMap);
            schema = config.getSchema("account");
            List<String> attrList = schema.getAttributeNames();
            Map<String, String> userType = (Map<String, String>) profileData.get("type");
            if(attrList.contains("type_name")) {
                // Index 0 of a cached user type list is read as the name and index 1 as the
                // display name.
                resMap.put("type_name", this.userTypeCache.get(userType.get("id")).get(0));
            }
            if(attrList.contains("type_displayName")) {
                resMap.put("type_displayName",this.userTypeCache.get(userType.get("id")).get(1));
            }
            if(attrList.contains("groups")) {
                // A prebuilt cache is used when present, which avoids a separate lookup for each
                // user.
                if(this.groupCache!=null) {
                    resMap.put("groups", this.groupCache.get(usersList.get(i)));
                }else {
                    resMap.put("groups", getFilteredGroups(usersList.get(i)));
                }
            }
            if(attrList.contains("applications")) {
                if(this.appCache!=null) {
                    resMap.put("applications",this.appCache.get(usersList.get(i)));
                }else {
                    resMap.put("applications",generateAppList(usersList.get(i)));
                }
            }
            if(attrList.contains("factors")) {
                populateFactorsData(resMap,(String) profileData.get("id"));
            }
            dataMap.put(usersList.get(i),resMap);
            removeList.add(usersList.get(i));
        }   
        // Removes the ids handled here, so the next call starts with the following block.
        usersList.removeAll(removeList);
        return dataMap;
    }

    /*
    * returns next block for the Account ,Group, Application 
    * Aggregation
    */
   private Map<String,Map<String,Object>> getNextBlock() {

       Map<String,Map<String,Object>> dataMap = new HashMap<String,Map<String,Object>>();
       if(Util.isNullOrEmpty(this.aggregationUrl))
           this.aggregationUrl = getRequestURL("aggregationURL", null);
       // The page is fetched before the link is replaced, so the next call reads the page after
       // this one.
       doRestRequest(this.aggregationUrl,null,"get");
       // A null or empty link means this response was the last page, and the next call starts
       // again from the first aggregation URL.
       this.aggregationUrl = getNextBlockLink();

       List<Map<String,Object>> lstlItems = (List<Map<String,Object>>) JsonUtil.parseJson(this.responseBody);

       if(!Util.isEmpty(lstlItems)) {
           if("account".equals(this.getObjectType())) {
               schema = config.getSchema("account");
               for(Map<String,Object> acctMap : lstlItems) {
                   dataMap.put((String) acctMap.get("id"), prepareAccountRO(acctMap,schema));
               }
           }else if("group".equals(this.getObjectType())) {
               schema = config.getSchema("group");
               for(Map<String,Object> grp : lstlItems) {
                   dataMap.put((String) grp.get("id"), prepareGroupRO(grp,schema));
               }
           }else if("application".equals(this.getObjectType())) {
               schema = config.getSchema("application");
               for(Map<String,Object> app : lstlItems) {
                   dataMap.put((String) app.get("id"), prepareAppRO(app,schema));
               }
           }
       }
       // Delta entries are appended only after the last regular page, so they never take room from
       // it.
       if(Util.isNullOrEmpty(this.aggregationUrl) && isDeltaEnabled()) {
           populateDeltaUsersMap();
           dataMap = getDeltaAggUsers(dataMap);

       }
       if(!Util.isEmpty(this.groupsConnectedToApps)) {
           dataMap = getDeltaAggGroups(dataMap);
       }
       return dataMap;
   }

   /*
   * For Delta Aggregation Populates the users related 
   * to group,application,roles and the deleted users.
   */
   private void populateDeltaUsersMap() {
       // Builds one entry per user id. A user found in several maps is merged into the first loop
       // that sees it and removed from the later lists, so no user is emitted twice.
       deltaUsersMap = new ConcurrentHashMap<>();
       List<String> connectedToGroup = new ArrayList<>(this.usersConnectedTogroup.keySet());
       List<String> connectedToApp = new ArrayList<>(this.usersConnectedToApplication.keySet());
       List<String> connectedToRole = new ArrayList<>(this.usersConnectedToRoles.keySet());

       for(String key : connectedToGroup) {
           log.diag(()->{ return "User "+key+" Connected Group "+usersConnectedTogroup.get(key);});
           Map<String, Object> resMap = new HashMap<>();
           resMap.put("groups",this.usersConnectedTogroup.get(key));

           if(connectedToApp.contains(key)) {
               resMap.put("applications",this.usersConnectedToApplication.get(key) );
               connectedToApp.remove(key);
               // Also removes the user from the shared maps, so their contents change after this
               // method runs.
               usersConnectedToApplication.remove(key);
           }
           if(connectedToRole.contains(key)) {
               resMap.put("roles",this.usersConnectedToRoles.get(key));
               connectedToRole.remove(key);
               usersConnectedToRoles.remove(key);
           }
           resMap.put("id", key);
           // These records carry only the changed links, not full profiles, so they are flagged as
           // incomplete.
           resMap.put("incomplete", true);
           resMap.put("finalUpdate", true);
           deltaUsersMap.put(key, resMap);	

       }

       for(String key : connectedToApp) {
           log.diag(()->{ return "User "+key+" Connected Application "+this.usersConnectedToApplication.get(key);});
           Map<String, Object> resMap = new HashMap<>();
           resMap.put("applications",this.usersConnectedToApplication.get(key) );
           if(connectedToRole.contains(key)) {
               resMap.put("roles",this.usersConnectedToRoles.get(key));
               connectedToRole.remove(key);
               usersConnectedToRoles.remove(key);
           }
           resMap.put("id", key);
           resMap.put("incomplete", true);
           resMap.put("finalUpdate", true);
           deltaUsersMap.put(key, resMap);	
       }

       for(String key : connectedToRole) {
           log.diag(()->{ return "User "+key+" Connected role  "+this.usersConnectedToRoles.get(key);});
           Map<String, Object> resMap = new HashMap<>();
           resMap.put("roles",this.usersConnectedToRoles.get(key));
           resMap.put("id", key);
           resMap.put("incomplete", true);
           resMap.put("finalUpdate", true);
           deltaUsersMap.put(key, resMap);	
       }

       // Deletions are written last, so a deleted user's record replaces any link record built
       // above for the same id.
       for(String id : deletedUsers) {
           Map<String, Object> map = new HashMap<>();
           map.put("id", id);
           map.put("*deleted*", true);
           deltaUsersMap.put(id, map);
       }
   }


   /**
	 * Adds the groups connected to applications to the block
	 * for Delta agg, up to the page size.
	 */
   private Map<String,Map<String,Object>> getDeltaAggGroups(Map<String,Map<String,Object>> dataMap) {
	   int size = dataMap.size();
	   // Each group is removed once it is added, so later calls continue with the groups still
	   // waiting.
	   for(Map.Entry<String, List<String>> deltaGrp :groupsConnectedToApps.entrySet()) {
	       if(size<pageSize) {
	           String grpId = deltaGrp.getKey();
	           Map<String, Object> objectMap = new HashMap<>();
	           List<String> appIDs = this.groupsConnectedToApps.get(grpId);
	           objectMap.put("applications", appIDs);
	           objectMap.put("id", grpId);
	           objectMap.put("incomplete", true);
	           this.groupsConnectedToApps.remove(grpId);
	           dataMap.put(grpId, objectMap);
	           size++;
	       }else
	           break;
	   }
	   return dataMap;
   }

   /**
    * Adds the delta users to the block for Delta agg,
    * up to the page size.
    */
   private Map<String,Map<String,Object>> getDeltaAggUsers(Map<String,Map<String,Object>> dataMap) {
       int size = dataMap.size();
       // Removing entries while iterating relies on deltaUsersMap being a ConcurrentHashMap, whose
       // iterators tolerate concurrent removal.
       for(Map.Entry<String, Map<String, Object>> deltaUsers :deltaUsersMap.entrySet()) {
           // Fills the block only up to pageSize. For example, with 180 entries already present
           // and a pageSize of 200, 20 are added and the rest stay for later calls.
           if(size<pageSize) {
               dataMap.put(deltaUsers.getKey(), deltaUsers.getValue());
               deltaUsersMap.remove(deltaUsers.getKey());
               size++;
           }else
               break;
       }
       return dataMap;
   }

   /*
    * Fetches the next page Link
    */
   private String getNextBlockLink() {
       String link = null;
       // Scans every response header; if more than one Link header carries rel="next", the last
       // one wins, and null means there is no further page.
       for(Header head:this.responseHeaders) {
           if("Link".equalsIgnoreCase(head.getName().trim())) {
               String[] key_values = head.getValue().split(";");
               if(key_values.length>=2) {
                   if(key_values[1].trim().equalsIgnoreCase("rel=\"next\"")) {
                       // Strips the enclosing angle brackets, so a value such as <...>; rel="next"
                       // yields only the address between them.
                       link = key_values[0].trim().substring(1, key_values[0].length()-1);
                   }
               }
           }
       }
       return link;
   }

   /*
	 * Check if Delta Aggregation is enabled.
	 */
   public boolean isDeltaEnabled() {
       boolean isDelta=false;
       // Requires all three: the delta flag, a recorded last aggregation time, and the account
       // object type.
       if(config.getBoolean("deltaAggregation") && 
               !Util.isEmpty(config.getString("lastAccountAggrgationDateTime"))
               && "account".equals(this.objectType))
           isDelta = true;
       return isDelta;

   }

   /*
    * Get the list of users that are deleted
    * since the last aggregation from the 
    * OKTA log report.
    */
   private void getDeletedUsers() {
       this.deletedUsers = new HashSet<String>();
       String deletedUsersUrl = null;
       List<Map<String, Object>> usersList = null;
       deletedUsersUrl = getRequestURL("deltaDelUsersLogs", null);
       // Follows the Link header page by page until no next link remains.
       while(Util.isNotNullOrEmpty(deletedUsersUrl)) {
           doRestRequest(deletedUsersUrl, null, "get");
           deletedUsersUrl = getNextBlockLink();
           usersList =(List<Map<String, Object>>) JsonUtil.parseJson(this.responseBody);
           if(!Util.isEmpty(usersList)) {
               Iterator<Map<String, Object>> uitr = usersList.iterator();
               while(uitr.hasNext()) {
                   Map<String, Object> mapObject = (Map<String, Object>) uitr.next();
                   List<Map<String,String>> targetmap =(List<Map<String, String>>) mapObject.get("target");
                   for(Map<String, String> targetValue : targetmap) {
                       String userID = (String) targetValue.get("id");
                       String type = (String) targetValue.get("type");
                       // Only targets whose type is User are collected; other target types in the
                       // log entry are ignored.
                       if(type.equals("User")) {
                           // When an account filter is set, a deletion counts only for users
                           // already in filteredUsers, so getUsers must run before this method.
                           if(isDeltaEnabled() && !Util.isEmpty(config.getString("accountFilterAttribute"))) {
                               if(!Util.isEmpty(this.filteredUsers) && this.filteredUsers.contains(userID))
                                   this.deletedUsers.add(userID);
                           }else {
                               this.deletedUsers.add(userID);
                           }

                       }
                   }
               }
           }
       }
   }

   /* This Method creates the set of filtered Users
    * from the user query with filter.
    */
   private void getUsers() {
       String getUserQueryString = null;
       List<Map<String, Object>> usersList = null;
       getUserQueryString = getRequestURL("getUserWithFilter", null);
       while(Util.isNotNullOrEmpty(getUserQueryString)) {
           doRestRequest(getUserQueryString, null, "get");
           getUserQueryString = getNextBlockLink();
           usersList =(List<Map<String, Object>>) JsonUtil.parseJson(this.responseBody);
           for(Map<String,Object> user:usersList) {
               String userID = (String) user.get("id");
               if(!Util.isEmpty(userID)) {
                   // filteredUsers is created on the first id found, so it stays null when the
                   // query returns no users.
                   if(Util.isEmpty(filteredUsers)) {
                       filteredUsers = new HashSet<>();
                       filteredUsers.add(userID);
                   }else {
                       filteredUsers.add(userID);
                   }
               }
           }
       }
   }

   /*
    * Collects the users found in the delta logs and
    * then gets the groups connected to those users.
    */
   private void cacheUsersForModifiedBuiltInGroups() {
       Set<String> groupsModifiedUsers = new HashSet<String>();
       String usrModifiedBuiltInGrpUrl = null;
       List<Map<String, Object>> grpList = null;
       usrModifiedBuiltInGrpUrl = getRequestURL("deltaAggLogs", null);
       while(Util.isNotNullOrEmpty(usrModifiedBuiltInGrpUrl)) {
           doRestRequest(usrModifiedBuiltInGrpUrl, null, "get");
           usrModifiedBuiltInGrpUrl = getNextBlockLink();
           grpList =(List<Map<String, Object>>) JsonUtil.parseJson(this.responseBody);
           if(!Util.isEmpty(grpList)) {
               Iterator<Map<String, Object>> uitr = grpList.iterator();
               while(uitr.hasNext()) {
                   Map<String, Object> mapObject = (Map<String, Object>) uitr.next();
                   List<Map<String,String>> targetmap =(List<Map<String, String>>) mapObject.get("target");
                   for(Map<String, String> targetValue : targetmap) {
                       String userID = (String) targetValue.get("id");
                       String type = (String) targetValue.get("type");
                       if(type.equals("User")) {
                           // This method reads the accountAggFilter key, while getDeletedUsers
                           // reads accountFilterAttribute.
                           if(isDeltaEnabled() && !Util.isEmpty(config.getString("accountAggFilter"))) {
                               if(!Util.isEmpty(this.filteredUsers) && this.filteredUsers.contains(userID))
                                   groupsModifiedUsers.add(userID);
                           }else {
                               groupsModifiedUsers.add(userID);
                           }

                       }
                   }
               }
           }
       }
       // deletedUsers must already be filled by getDeletedUsers, and removing those ids keeps
       // deleted users out of the group lookup.
       groupsModifiedUsers.removeAll(deletedUsers);
       /**
        * Gets the groups connected to the modified users.
        */
       getGroupsConnectedToUsers(groupsModifiedUsers);
   }

}
