package eldevan.connector;
import connector.common.Util;
import connector.common.logging.ConnectorLogger;
import connector.common.statisticscollector.StatisticsCollector;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ThreadPoolExecutor;

import eldevan.AbstractConnector;
import eldevan.Filter;
import eldevan.LoggerUtil;
import eldevan.connector.gsuite.common.GSuiteUtility;

public class GoogleAppsDirect extends AbstractConnector {
	private String _customerID;
	private String _nextPageToken;
	private String _groupDetails;
	
	private Map<String, List<String>> _groupMembership;
	private Map<String, Set<String>> _roleAssignments;
	private int _pageSize;
	private boolean _accAggFlag;
	private Map _jsonObject;
	private static ConnectorLogger _logger;
	Iterator<Map<String, Object>> it;
	Filter _filter;
	ThreadPoolExecutor threadPool;
	boolean _first;
	boolean _loadMembershipOnly;
	private Map<String, Map<String, Object>> _objects;
	private Map<String, Integer> objectWisePageSize;
	
	/*
	 * Gets all the role assignments of the user.
	 */
	
	private List<String> getUserRoles( String userID) throws IOException {
		
		List<String> userRolesList = new ArrayList<String>();
		
		// Assignments are read lazily on first use when nothing has been preloaded.
		if(Util.isEmpty(_roleAssignments)){
			_logger.debug(()->"getUserRoles:_roleAssignments map found empty");
			roleAssignmentsRead();
		}
		
		
		//Get roles attached to this user
		if(!Util.isEmpty(_roleAssignments) && _roleAssignments.containsKey(userID)){
			Set userRoleIds = _roleAssignments.get(userID);
			if(!Util.isEmpty(userRoleIds)){
				userRolesList.addAll(userRoleIds);
				_logger.debug(()->"getUserRoles:Roles attached to user - "+userID+"Attached RoleIds - "+userRolesList);
			}
			
		}
		else{
			_logger.debug(()->"getUserRoles:No Roles connected to this user - "+userID);
		}
		return userRolesList;
	}
	
	private int getPageSize(String objectType){
		
		// Any object type not listed falls through with 100.
		int returnPageSize=100;
		
		switch(objectType){
		
		case "account":
			// Accounts use the configured size capped at 500, so a _pageSize of 750 requests 500.
			returnPageSize = _pageSize>500 ? 500 : _pageSize ;
			break;
			
		case "group":
			returnPageSize = objectWisePageSize.get(objectType)!=null ? objectWisePageSize.get(objectType) : _pageSize;
			// Groups are capped at 200, and a membership-only pass always uses 200, whatever size
			// is configured.
			returnPageSize = returnPageSize > 200 ? 200 :  (_loadMembershipOnly ? 200 : returnPageSize);
			break;
			
		// Roles use the per-object size if set, otherwise _pageSize, capped at 100.
		case "Role":
			returnPageSize = objectWisePageSize.get(objectType)!=null ? objectWisePageSize.get(objectType) : _pageSize;
			returnPageSize = returnPageSize > 100 ? 100 :  returnPageSize;
			break;
			
		case "roleAssignmentAgg":
			returnPageSize =  200;
			break;
			
		}
		return returnPageSize;
	}
	
	void initMembership(){
		
		LoggerUtil.setObjectType("group");
		objectType = "group";
		// The group details setting is saved here and restored at the end, because this pass
		// forces it to "N" to fetch only membership.
		String tempGroupDetails = _groupDetails;
		_accAggFlag = true;
		_groupDetails = "N";
		_groupMembership = new HashMap<>();
		_loadMembershipOnly = true;
		statisticsCollector.start(StatisticsCollector.TimerCategory.PRE_AGGREGATION_NETWORK_TIMER);
		Iterator<Map<String, Object>> it1 = iterateGoogleApp(_filter);
		statisticsCollector.stop(StatisticsCollector.TimerCategory.PRE_AGGREGATION_NETWORK_TIMER);
		int minGroupCount=0;
		int maxGroupCount=0;
		while (it1.hasNext()) {
			Map<String, Object> tempMap = it1.next();
			String strGroup = (String) tempMap.get("objectID");
			
			Object tempList = tempMap.get("MEMBERS");
			// Groups with no MEMBERS entry add nothing to the map.
			if(tempList!=null){
				List<String> members = (List<String>)tempList;
				for(String strUser : members) {
					List<String> lstGroups = _groupMembership.get(strUser);
					if(Util.isEmpty(lstGroups)) {
						lstGroups = new ArrayList<String>();
					}
					lstGroups.add(strGroup);
					_groupMembership.put(strUser, lstGroups);
					
					/*
					 * Counting Min and max number of groups for an user.
					 */
					if(minGroupCount==0 && maxGroupCount==0 && lstGroups.size()>0){
						minGroupCount=lstGroups.size();
						maxGroupCount=lstGroups.size();
					}
					
					if(minGroupCount==0 || lstGroups.size()>=minGroupCount){
						if(lstGroups.size()>maxGroupCount){
							maxGroupCount=lstGroups.size();
						}
					}else{
						minGroupCount=lstGroups.size();
					}
				}
			}
		}
		
		statisticsCollector.pushCustomParameterStats("MIN MEMBERSHIP COUNT",String.valueOf(minGroupCount));
		statisticsCollector.pushCustomParameterStats("MAX MEMBERSHIP COUNT",String.valueOf(maxGroupCount));
		/* Initialisation Completes */
		objectType = "account";
		LoggerUtil.setObjectType("account");
		_accAggFlag = false;
		// Resets the shared paging state so the following account aggregation starts from its
		// first page.
		_objects.clear();
		_groupDetails = tempGroupDetails;
		_loadMembershipOnly = false;
		_nextPageToken = null;
		
		if (threadPool != null) {
			threadPool.shutdown();
		}
	}
	
	/**
	 * Method to extract data from json into hashmaps
	 * @return - objects map
	 * @throws Exception
	 */
	private Map<String, Map<String, Object>> getObjectsMap() throws Exception {

		Map<String, Map<String, Object>> map = null;
		
		if (_first) {
			_logger.debug(()->"First page detected.");
			init();
			
			// For accounts, memberships and role assignments are loaded before the first page so
			// each account can be joined with its groups and roles.
			if (objectType.equals("account")) {
				preloadGroupMemership();
				preloadRoleAssignments();
			}

			getMap();
			_first = false;
			map = _objects;
		} else {
			_logger.debug(()->"_first=false");
			// The returned map is the same _objects instance, so its contents are cleared on the
			// next call; callers must use a page before asking for the next one.
			_objects.clear();
			getMap();
			map = _objects;
		}
		return map;
	}
	
	private void roleAssignmentsRead()throws IOException{
		
		_roleAssignments = new HashMap<>();
		// The first request goes out without a page token; the loop ends when a response carries
		// none.
		String nextPageToken="";
		int minRoleAssignCount=0;
		int maxRoleAssignCount=0;
		
		if(statisticsCollector != null){
			statisticsCollector.start(StatisticsCollector.TimerCategory.PRE_AGGREGATION_NETWORK_TIMER);
		}
				
		do	{
			
			StringBuffer urlBuffer = new StringBuffer("");
			urlBuffer.append("https://www.googleapis.com/admin/directory/v1/customer/");
			urlBuffer.append(_customerID);
			urlBuffer.append("/roleassignments?");
			urlBuffer.append("&maxResults=" + getPageSize("roleAssignmentAgg"));
			
			if(Util.isNotNullOrEmpty(nextPageToken)){
				urlBuffer.append("&pageToken=" + nextPageToken);
			}
			
			if (GSuiteUtility.isNotNull(_jsonObject)) {
				_jsonObject.clear();
			}
			
			processReadRequest(urlBuffer.toString(),false);
			// The response is copied because _jsonObject is cleared and refilled by the next
			// request.
			Map objectMap =  new HashMap(_jsonObject);
			
			_logger.debug(()->"roleAssignmentsRead objectMap - "+objectMap);
			
			nextPageToken = (String) objectMap.get("nextPageToken");
			List<Map<String,String>> objectList =(List<Map<String,String>>) objectMap.get("items");
				 
			// In a do-while, continue still checks the token, so an empty page that has a next
			// token does not end paging.
			if(Util.isEmpty(objectList))
				continue;
			
			for(Iterator<Map<String,String>> iterator = objectList.iterator(); iterator.hasNext();){
				
				Map<String,String> tempMap = iterator.next();
				String user_id = (String)tempMap.get("assignedTo");
				String role_id = (String)tempMap.get("roleId");
				// A set is used, so a role assigned to a user more than once is kept only once.
				Set<String> roles = new HashSet<>();
				
				for(Map.Entry<String, Set<String>> entry:_roleAssignments.entrySet()){
					
				}
				
				if(!Util.isEmpty(_roleAssignments) && _roleAssignments.containsKey(user_id)){
					
					roles = _roleAssignments.get(user_id);
					if(!Util.isEmpty(roles)){
						roles.add(role_id);
						_roleAssignments.put(user_id, roles);
					}
				}else{
					
					roles.add(role_id);
					_roleAssignments.put(user_id, roles);
				}
				
				/*
				 * Counting Min and max number of role assignments for a user.
				 */
				if(minRoleAssignCount==0 && maxRoleAssignCount==0 && roles.size()>0){
					minRoleAssignCount=roles.size();
					maxRoleAssignCount=roles.size();
				}
				
				if(minRoleAssignCount==0 || roles.size()>=minRoleAssignCount){
					if(roles.size()>maxRoleAssignCount){
						maxRoleAssignCount=roles.size();
					}
				}else{
					minRoleAssignCount=roles.size();
				}				
			}
			
		}while(Util.isNotNullOrEmpty(nextPageToken));
		
		_logger.debug(()->"roleAssignmentsRead _roleAssignments : "+_roleAssignments);
		
		if(statisticsCollector != null){
			statisticsCollector.pushCustomParameterStats("MIN ROLE ASSIGN COUNT",String.valueOf(minRoleAssignCount));
			statisticsCollector.pushCustomParameterStats("MAX ROLE ASSIGN COUNT",String.valueOf(maxRoleAssignCount));
			statisticsCollector.stop(StatisticsCollector.TimerCategory.PRE_AGGREGATION_NETWORK_TIMER);
		}
	}
}
