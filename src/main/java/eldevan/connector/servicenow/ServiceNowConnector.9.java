package eldevan.connector.servicenow;

import connector.common.Util;
import connector.common.logging.ConnectorLogger;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import eldevan.AbstractConnector;
import eldevan.InvalidConfigurationException;
import eldevan.InvalidRequestException;
import eldevan.InvalidResponseException;
import eldevan.connector.servicenow.request.GetRecordsRequest;
import eldevan.connector.servicenow.response.GetRecordsResponse;

/**
 * This connector supports account aggregation of users, groups and roles from ServiceNow
 * system.
 *
 * This connector uses the ServiceNow Table REST API to fetch users, groups and roles from ServiceNow.
 *
 */
public class ServiceNowConnector extends AbstractConnector {

    private static ConnectorLogger log;

    /** Authentication type **/
   private String _authType;

    /** REST client **/
    private ServiceNowRestClient snowClient;

    /** Membership caches and delta aggregation user sets **/
    private Map<String, List<String>> userHasRoles;
    private Map<String, List<String>> userHasGroups;
    private Map<String, List<String>> groupHasRoles;
    private Map<String, List<String>> roleHasRoles;
    private Set<String> connectionModifiedUsers;
    private Set<String> connectionRemovedUsers;
    private boolean _manageRolesForGroups;

    /** Fixed part of the ServiceNow REST end points **/
    private String _serviceNowTableApi;

    /** sysparm_* values **/
    private String _sysparmDisplayValue;
    private String _sysparmFields;
    private String _sysparmView;

    /** Object's start offset for the batch fetch **/
    private Integer _offset;
    /** Object's page size for the batch fetch **/
    private Integer _pageSize;
    /** Exclude reference link **/
    private String _sysparmExcludeReferenceLink;

    /** Account, Group and Role attribute filters **/
    private String _accountFilter;
    private String _groupFilter;
    private String _roleFilter;

    private boolean _manageInheritedRole;
    /**
     * Fills the membership caches for the current object type. In delta mode it also collects the
     * users whose entitlements changed since the last aggregation.
     */
    private void createCaches() {
        String objectType = this.getObjectType();
        java.util.List schemaAttributes = null;
        HashMap<String, List<String>> cache = null;
        String url = null;

        if ("account".equals(objectType)) {
        	schema = this.config.getSchema("account");
        	if(schema != null)
        		schemaAttributes = schema.getAttributeNames();

            // Each cache is built once per connector instance and only when the account schema
            // declares the matching attribute.
            if ((this.userHasGroups == null) && schemaAttributes != null && schemaAttributes.contains("groups"))
            {
                url = this.getEndPointUrl("sys_user_grmember");
                cache = this.initializeCache(url);
                this.userHasGroups = cache;
            }
            if ((this.userHasRoles == null) && schemaAttributes != null && schemaAttributes.contains("roles"))
            {
                url = this.getEndPointUrl("sys_user_has_role");
                cache = this.initializeCache(url);
                this.userHasRoles = cache;
            }
        }
        else if ("group".equals(objectType) && _manageRolesForGroups && this.groupHasRoles == null)
        {
			schema = this.config.getSchema("group");
			if(schema != null)
				schemaAttributes = schema.getAttributeNames();
        	
            url = this.getEndPointUrl("sys_group_has_role");
            if(schemaAttributes != null && schemaAttributes.contains("roles"))
            	cache = this.initializeCache(url);
            this.groupHasRoles = cache;
        }
        else if ("role".equals(objectType) && _manageRolesForGroups && this.roleHasRoles == null)
        {
            url = this.getEndPointUrl("sys_user_role_contains");
            cache = this.initializeCache(url);
            this.roleHasRoles = cache;
        }

        if(isDeltaEnabled())
        {
        	// The key is spelled this way on purpose and must match the configuration entry name.
        	String deltaDateTime = this.config.getString("lastAggrgationDateTime");
        	//Collect users whose entitlements were added or removed since the last aggregation
        	List<String> accountSchemaAttributes = this.schema.getAttributeNames();
        	if(accountSchemaAttributes.contains("groups"))
        	{
        		this.cacheUsersForAddedEntitlement(this.snowClient, "sys_user_grmember", deltaDateTime);
        		this.cacheUsersForRemovedEntitlement(this.snowClient, "sys_user_grmember", deltaDateTime);
        	}
        	if(accountSchemaAttributes.contains("roles"))
        	{
        		this.cacheUsersForAddedEntitlement(this.snowClient, "sys_user_has_role", deltaDateTime);
        		this.cacheUsersForRemovedEntitlement(this.snowClient, "sys_user_has_role", deltaDateTime);
        	}
        	if(!Util.isNullOrEmpty(_accountFilter))
        	{
        		// Removed users are checked one by one against the account filter; a "No Record
        		// found" error means the user is outside the filter and is dropped through the
        		// iterator, which avoids a concurrent modification error.
        		Iterator<String> it = connectionRemovedUsers.iterator();
	        	while (it.hasNext()) {
	        	  String userSysId = it.next();
	        	  GetRecordsResponse response = checkFilterCriteria(snowClient, userSysId);
	        	  if(response != null)
	        	  {
	        		  Map<String, Object> responseError = (Map<String, Object>) response.getError();
	        		  if(responseError != null)
	        		  {
	        			  String message = (String) responseError.get("message");
	        			  if(message.equals("No Record found"))
	        			  {
	        				  log.debug(() -> new StringBuilder("The user '").append(userSysId).append("' does not satisfy the filter criteria, hence not considered in the connection removed list.").toString());
	        				  it.remove();
	        			  }
	        		  }
	        	  }
	        	  
	        	}
        	} 
        }
        
        // Users who lost an entitlement are also treated as modified, so they are processed
        // together with the users who gained one.
        if(!Util.isEmpty(connectionRemovedUsers))
			this.connectionModifiedUsers.addAll(connectionRemovedUsers);
	}

    /**
     * Queries the user table for the given user combined with the account filter.
     */
    private GetRecordsResponse checkFilterCriteria(ServiceNowRestClient api, String userSysId) {
    	String url = this.getEndPointUrl("sys_user");
    	GetRecordsRequest request = new GetRecordsRequest(url);
		// The caret joins conditions with AND in an encoded query; with filter active=true and
		// user abc123 the query is active=true^sys_id=abc123.
		StringBuilder queryVal = new StringBuilder(String.valueOf(this._accountFilter)).append("^").append("sys_id").append("=").append(userSysId);
		request.addParam("sysparm_query", queryVal.toString());
		// The empty method string is passed through to the client unchanged.
		String method = "";
		GetRecordsResponse response = null;
		response = api.query(request, method);
		return response;
	}

	/**
     * This method is used to cache the group membership and role membership of the user/group/role.
     * <p>
     *    The records are fetched page by page until no further offset is returned,
     *    so that all the memberships are placed in the cache.
     * </p>
	 * @param endpoint service now role or group table rest api uri.
	 * @return {@link Map<String, List<String>> }
	 *         for example: {
	 *         	<key, value> = <id of user sys_id, List<id of role/group sys_id>
	 *         }
	 */
    private HashMap<String, List<String>> initializeCache(String endpoint)
    {

        // Keys are user, group or role sys_ids, depending on the endpoint; each value lists the
        // related sys_ids in the order they arrived.
        HashMap<String, List<String>> cache = new HashMap<>();
        InvalidResponseException invalidResponseException = null;
        List<Map<String, Object>> jsonArray = null;
        Integer offset = null;
        do {
            GetRecordsRequest request = new GetRecordsRequest(endpoint);
            request.addParam("sysparm_limit", _pageSize.toString());
            // A null offset means this is the first page, which starts at zero.
            request.addParam("sysparm_offset", offset !=null ? offset.toString(): "0");
            if(endpoint.contains(_serviceNowTableApi + "sys_user_has_role"))
            {
                // Dot-walked reference fields
                request.addParam("sysparm_fields", "role.sys_id,user.sys_id");
                // inherited=false: ignore the inherited roles of the user that come attached with the assigned role.
                if(!_manageInheritedRole)
                {
                    // This adds inherited=false only when inherited roles are not managed;
                    // otherwise no query is sent and both inherited and assigned roles are cached.
                    request.addParam("sysparm_query", new StringBuilder("inherited").append("=").append(_manageInheritedRole).toString());
                }
            }
            else if(endpoint.contains(_serviceNowTableApi + "sys_user_grmember"))
            {
                // Dot-walked reference fields
                request.addParam("sysparm_fields", "group.sys_id,user.sys_id");
            }
            else if(endpoint.contains(_serviceNowTableApi + "sys_group_has_role"))
            {
                // Dot-walked reference fields
                request.addParam("sysparm_fields", "group.sys_id,role.sys_id");
                // Appending a null Object writes the text "null", so this sends the query
                // granted_by=null; the cast picks the append(Object) overload, since a bare null
                // would be ambiguous.
                request.addParam("sysparm_query", new StringBuilder("granted_by").append("=").append((Object) null).toString());
            }
            else if(endpoint.contains(_serviceNowTableApi + "sys_user_role_contains"))
            {
                // Dot-walked reference fields
                request.addParam("sysparm_fields", "contains.sys_id,role.sys_id");
            }
            // With OAuth2 the REST service is obtained again before every page request.
            if(_authType.equals("OAuth2"))
                getRestService();
            // Each holdSession is paired with releseSession in the finally block, so the session
            // is released even when the query throws or an error response raises an exception.
            holdSession();
            GetRecordsResponse response = null;
            try
            {
            	response = snowClient.query(request, "");
            	Map<String, Object> responseError = null;
            	
                if(response != null)
                {
                	responseError = (Map<String, Object>) response.getError();
                    if(responseError != null) {
                    	String errorMessage = (String) responseError.get("message");
                        String errorDetail = (String) responseError.get("detail");
                        
                        // An error without both a message and a detail cannot be classified and
                        // becomes a generic response failure.
                        if(Util.isNullOrEmpty(errorMessage) || Util.isNullOrEmpty(errorDetail)) {
                        	invalidResponseException = new InvalidResponseException("Failed to initialize the group or role membership cache.", null, null);
	                    	  throw invalidResponseException;
                        }
                        // An empty result page with exactly this message and detail is reported as
                        // a filter problem, so even an empty membership table fails cache
                        // creation.
                        if("No Record found".equalsIgnoreCase(errorMessage) && "Records matching query not found. Check query parameter or offset parameter".equalsIgnoreCase(errorDetail))
                        {
                      	  InvalidConfigurationException invalidConfigEx = new InvalidConfigurationException("Failed to initialize the group or role membership cache. Message: " + errorMessage + " , Detail: " + errorDetail, "Make sure aggregation filter condition for the group or role are correct.", null);
                      	  throw invalidConfigEx;
                        }
                        else
                        {
                      	  invalidResponseException = new InvalidResponseException("Failed to initialize the group or role membership cache. Message: " + errorMessage  + " , Detail: " + errorDetail, null, null);
                      	  throw invalidResponseException;
                        }
                    }
                }            
            }
            finally
            {
            	releseSession();
            }
            // Paging stops only when getOffset returns null; every page before that must carry
            // results, because response is read below without a null check.
            offset = getOffset(response, offset);
            
            jsonArray = (List<Map<String, Object>>) (response.getResults());
            // Traversing through the JsonArray
            
            String roleId;
            String groupId;
            String userId;
            String containsRoleId;
            Map<String, Object> jsonObject;
            List<String> memberOfRolesList = null;
            List<String> groupsList = null;
            Iterator<Map<String, Object>> iterator =  null;  
            if(jsonArray != null) {
            	iterator = jsonArray.iterator();
                while (iterator.hasNext()) {
                	jsonObject = iterator.next();
                    if (!Util.isEmpty(jsonObject)) {
                        if(endpoint.contains(_serviceNowTableApi + "sys_user_has_role"))
                        {
                            if( (! (jsonObject.get("role.sys_id") == null)) && (! (jsonObject.get("user.sys_id") == null)) )
                            {
                                roleId = (String) jsonObject.get("role.sys_id");
                                userId = (String) jsonObject.get("user.sys_id");
                                if(Util.isNullOrEmpty(userId) || Util.isNullOrEmpty(roleId))
                                    continue;
                                // Rows are added in the order received and duplicates are not
                                // removed. The list is changed in place, so the put that follows
                                // does not change the map.
                                if(cache.get(userId) != null)
                                {
                                    memberOfRolesList = cache.get(userId);
                                    memberOfRolesList.add(roleId);
                                    cache.put(userId, memberOfRolesList);
                                }
                                else
                                {
                                    memberOfRolesList = new ArrayList<>();
                                    memberOfRolesList.add(roleId);
                                    cache.put(userId, memberOfRolesList);
                                }
                            }
                        }
                        else if(endpoint.contains(_serviceNowTableApi + "sys_user_grmember"))
                        {
                            if( (! (jsonObject.get("group.sys_id") == null)) && (! (jsonObject.get("user.sys_id") == null)) )
                            {
                                groupId = (String) jsonObject.get("group.sys_id");
                                userId = (String) jsonObject.get("user.sys_id");
                                if(Util.isNullOrEmpty(userId) || Util.isNullOrEmpty(groupId))
                                    continue;
                                if(cache.get(userId) != null)
                                {
                                    groupsList = cache.get(userId);
                                    groupsList.add(groupId);
                                    cache.put(userId, groupsList);
                                }
                                else
                                {
                                    groupsList = new ArrayList<>();
                                    groupsList.add(groupId);
                                    cache.put(userId, groupsList);
                                }
                            }
                        }
                        else if(endpoint.contains(_serviceNowTableApi + "sys_group_has_role"))
                        {
                            if( (! (jsonObject.get("group.sys_id") == null)) && (! (jsonObject.get("role.sys_id") == null)) )
                            {
                                groupId = (String) jsonObject.get("group.sys_id");
                                roleId = (String) jsonObject.get("role.sys_id");
                                if(Util.isNullOrEmpty(groupId) || Util.isNullOrEmpty(roleId))
                                    continue;
                                if(cache.get(groupId) != null)
                                {
                                    memberOfRolesList = cache.get(groupId);
                                    memberOfRolesList.add(roleId);
                                    cache.put(groupId, memberOfRolesList);
                                }
                                else
                                {
                                    memberOfRolesList = new ArrayList<>();
                                    memberOfRolesList.add(roleId);
                                    cache.put(groupId, memberOfRolesList);
                                }
                            }
                        }
                        else if(endpoint.contains(_serviceNowTableApi + "sys_user_role_contains"))
                        {
                            if( (! (jsonObject.get("contains.sys_id") == null)) && (! (jsonObject.get("role.sys_id") == null)) )
                            {
                                containsRoleId = (String) jsonObject.get("contains.sys_id");
                                roleId = (String) jsonObject.get("role.sys_id");
                                if(Util.isNullOrEmpty(containsRoleId) || Util.isNullOrEmpty(roleId))
                                    continue;
                                // Keyed by the containing role, with the list holding the roles it
                                // contains.
                                if(cache.get(roleId) != null)
                                {
                                    memberOfRolesList = cache.get(roleId);
                                    memberOfRolesList.add(containsRoleId);
                                    cache.put(roleId, memberOfRolesList);
                                }
                                else
                                {
                                    memberOfRolesList = new ArrayList<>();
                                    memberOfRolesList.add(containsRoleId);
                                    cache.put(roleId, memberOfRolesList);
                                }
                            }
                        }
                    }
                }
            }
        }while(offset != null);

        return cache;
    }

    /**
     * This method is used to create request to fetch all the object of objectType.
	 *
	 * @return {@link GetRecordsRequest} request
	 */
    private GetRecordsRequest createQueryRequest()
    {
    	
        GetRecordsRequest request = null;
        String compEndpoint = null;
        String requestParam = null;

        if("account".equals(getObjectType())) {
        	
            compEndpoint = this.getEndPointUrl("sys_user");
            request = new GetRecordsRequest(compEndpoint);

            if(isDeltaEnabled()) {
                String deltaDateTime = this.config.getString("lastAggrgationDateTime");
                if(!Util.isNullOrEmpty(_accountFilter))
                {
                     // With filter active=true the query becomes active=true^sys_updated_on>=<last
                     // aggregation time>, so only users updated since then are returned.
                     requestParam = _accountFilter + "^" + "sys_updated_on" + ">=" + deltaDateTime;
                }
                else
                {
                	 requestParam = new StringBuilder("sys_updated_on").append(">=").append(deltaDateTime).toString();
                }
            }
            else
            {
                if(!Util.isNullOrEmpty(_accountFilter))
                {
                    requestParam = _accountFilter;
                }
            }
            // In a full aggregation with no filter, sysparm_query is left out and every record in
            // the table is requested.
            if(!Util.isNullOrEmpty(requestParam)) {
            	request.addParam("sysparm_query", requestParam);
            }
            // Sets this.schema as a side effect; getNextBlock parses records with it, so this
            // method must run before the first block is fetched.
            schema = this.config.getSchema("account");
        }
        else if("group".equals(getObjectType()))
        {
            compEndpoint = this.getEndPointUrl("sys_user_group");
            request = new GetRecordsRequest(compEndpoint);
            if(!Util.isNullOrEmpty(_groupFilter))
            {
            	request.addParam("sysparm_query", _groupFilter);
            }
            schema = this.config.getSchema("group");
        }
        else if("role".equals(getObjectType()))
        {
        	compEndpoint = this.getEndPointUrl("sys_user_role");
            request = new GetRecordsRequest(compEndpoint);
            if(!Util.isNullOrEmpty(_roleFilter))
            {
            	request.addParam("sysparm_query", _roleFilter);
            }
            schema = this.config.getSchema("role");
        }
        else
        {
        	// Only the account, group and role object types are supported; any other type is
        	// rejected before a request is built.
        	throw new InvalidRequestException("Invalid object type detected.", "Provide Account, Group or Role as an object type for the aggregation operation.", null);
        }
        request.addParam("sysparm_limit", _pageSize.toString());
        request.addParam("sysparm_offset", _offset !=null ? _offset.toString(): "0");
        request.addParam("sysparm_display_value", _sysparmDisplayValue);
        if(!Util.isNullOrEmpty(_sysparmExcludeReferenceLink))
        {
            request.addParam("sysparm_exclude_reference_link", _sysparmExcludeReferenceLink);
        }
        if(!Util.isNullOrEmpty(_sysparmFields))
        {
            // The field list is changed in place and kept, so sys_id and user_name are added once;
            // the contains checks stop later calls from adding them again. sys_id is required
            // because getNextBlock looks up cached memberships by it.
            if(!_sysparmFields.contains("sys_id"))
            {
                _sysparmFields = new StringBuilder(_sysparmFields).append(",").append("sys_id").toString();
            }
            if(!_sysparmFields.contains("user_name"))
            {
                _sysparmFields = new StringBuilder(_sysparmFields).append(",").append("user_name").toString();
            }
            request.addParam("sysparm_fields", _sysparmFields);
            // The pagination header is suppressed only when an explicit field list is sent.
            request.addParam("sysparm_suppress_pagination_header", "true");
        }
        if(!Util.isNullOrEmpty(_sysparmView))
        {
            request.addParam("sysparm_view", _sysparmView);
        }
        return request;
    }


	/**
	 * This method will call service now server to retrieve the next block
	 * of records for the given request.
	 *
	 * @param request {@link GetRecordsRequest} request.
	 * @return {@link List<Map<String, Object>>} objects list.
	 */
    private List<Map<String, Object>> getNextBlock(GetRecordsRequest request)
    {
    	Map<String, Object> objectMap = null;
    	List<Map<String, Object>> returnList = new ArrayList<Map<String, Object>>();
    	if(_authType.equals("OAuth2"))
            getRestService();
        holdSession();
        GetRecordsResponse response = null;
        try
        {
	        response = snowClient.query(request, "");
	        Map<String, Object> responseError = null;
	        InvalidResponseException invalidResponseException = null;
	        if(response != null)
	        {
	        	responseError = (Map<String, Object>) response.getError();
	            if(responseError != null) {
	            	String errorMessage = (String) responseError.get("message");
	                String errorDetail = (String) responseError.get("detail");
	                
	                if(Util.isNullOrEmpty(errorMessage) || Util.isNullOrEmpty(errorDetail)) {
	                	invalidResponseException = new InvalidResponseException(new StringBuilder("Failed to retrieve records for the ").append(getObjectType()).append(".").toString(), null, null);
	                	throw invalidResponseException;
	                }
	                if("No Record found".equalsIgnoreCase(errorMessage) && "Records matching query not found. Check query parameter or offset parameter".equalsIgnoreCase(errorDetail))
	                {
	                	// In delta mode an empty result is expected when nothing changed since the
	                	// last run, so no exception is thrown and an empty list is returned.
	                	if(!isDeltaEnabled())
	                	{
	                		InvalidConfigurationException invalidConfigEx = new InvalidConfigurationException(new StringBuilder("Failed to retrieve records for the ").append(getObjectType()).append(". ").append("Message: ").append(errorMessage).append(" , Detail: ").append(errorDetail).toString(), new StringBuilder("Make sure aggregation filter condition for the ").append(getObjectType()).append(" is correct.").toString(), null);
	                		throw invalidConfigEx;
	                	}
	                }
	                else
	                {
	                	invalidResponseException = new InvalidResponseException(new StringBuilder("Failed to retrieve records for the ").append(getObjectType()).append(". ").append("Message: ").append(errorMessage).append(" , Detail: ").append(errorDetail).toString(), null, null);
	                	throw invalidResponseException;
	                }
	            }
	        }        	
        }
        finally
        {
        	releseSession();
        }        
        // _offset is advanced before the records are parsed; the caller pages through results by
        // calling this method again with the same request object.
        this._offset = getOffset(response, this._offset);
        if(response != null)
        {
            List<Map<String, Object>> jsonArray = null;
            jsonArray = (List<Map<String, Object>>) (response.getResults());
            // Traversing through the JsonArray
            if(jsonArray != null)
            {
            	for (Map<String, Object> _jsonObject : jsonArray)
	            {
	            	objectMap = parseJsonToMap(_jsonObject, this.schema);
	            	// An account record without sys_id is still returned, but without groups or
	            	// roles.
	            	if (objectMap != null && "account".equals(getObjectType()))
	            	{
	            		if (objectMap.get("sys_id") != null)
	            		{
	                        String userSysId = objectMap.get("sys_id").toString();
	                        //Cleanup processed users from connectionModifiedUsers only for userHasGroups and userHasRoles cache
	                        if(isDeltaEnabled() && connectionModifiedUsers != null && (!Util.isNullOrEmpty(userSysId) && connectionModifiedUsers.contains(userSysId)))
	                        {
	                        	connectionModifiedUsers.remove(userSysId);
	                        }
	                        if(userHasGroups != null && userHasGroups.get(userSysId) != null)
	                            objectMap.put("groups", this.userHasGroups.get(userSysId));
	                        if(userHasRoles != null && userHasRoles.get(userSysId) != null)
	                            objectMap.put("roles", this.userHasRoles.get(userSysId));
	                    }
	                    returnList.add(objectMap);          
	            		
	            	}
	            	else if(objectMap != null && "group".equals(getObjectType()))
	            	{
                        // Group and role records must contain sys_id, since it is dereferenced
                        // without a check.
                        String groupSysId = objectMap.get("sys_id").toString();
                        if(_manageRolesForGroups && groupHasRoles != null && (groupHasRoles.get(groupSysId) != null))
                            objectMap.put("roles", this.groupHasRoles.get(groupSysId));
                        returnList.add(objectMap);
	            	}
	            	else if (objectMap != null && "role".equals(getObjectType()))
	            	{
	            		String roleSysId = objectMap.get("sys_id").toString();
                        if(_manageRolesForGroups && roleHasRoles != null && (roleHasRoles.get(roleSysId) != null))
                            objectMap.put("roles", this.roleHasRoles.get(roleSysId));
                        returnList.add(objectMap);
	            	}
	            }
            } 
        } 
        return returnList;
        
    }

}
