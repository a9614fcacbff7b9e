/*
 * Calls a project's role endpoint through AtlassianUtil and turns the returned role resources into
 * a map, and runs as a Callable. The constructor used decides the output shape. An aggregationType
 * of "ProjectRole" fills flat role attributes for the group-side schema. Otherwise each user actor
 * maps to a list of project/role strings. isProjectRoleSchemaObject, set only by the first
 * constructor, picks between "projectID/roleID" and "projectName/roleName (projectID/roleID)", and
 * atlassianUtil is closed after every call that has an endpoint.
 */
package eldevan.connector.atlassian;

import connector.common.Util;
import connector.common.logging.ConnectorLogger;
import connector.sdk.webservices.EndpointConfig;
import connector.sdk.webservices.resource.Resource;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Callable;

public class AtlassianProjectAndRolesLoader implements Callable<Map<String, Object>> {

    private static final ConnectorLogger logger = ConnectorLogger.getLogger(AtlassianProjectAndRolesLoader.class);

    /**
     * A null endpoint makes call return an empty map without calling or closing atlassianUtil.
     */
    private EndpointConfig endPoint;
	private String projectID;
	private String projectName;
	/**
	 * Left null by the first constructor; a null or empty value selects the user-aggregation path.
	 */
	private String aggregationType;
	/**
	 * Left null by the second constructor; storeUserProjectRoles compares it with Boolean.TRUE, so
	 * null acts as false.
	 */
	private Boolean isProjectRoleSchemaObject;
	private AtlassianUtil atlassianUtil = null;
	/**
	 * Both constructors overwrite this default; the user path unboxes it, so a null value fails
	 * there.
	 */
	private Boolean isCloudConfig=true;
	
	public AtlassianProjectAndRolesLoader(EndpointConfig endPoint, String projectID, String projectName, Boolean isProjectRoleSchemaObject, AtlassianUtil atlassianUtil, Boolean isCloudConfig) {
		this.endPoint = endPoint;
		this.projectID = projectID;
		this.projectName = projectName;
		this.isProjectRoleSchemaObject = isProjectRoleSchemaObject;
		this.atlassianUtil = atlassianUtil;
		this.isCloudConfig = isCloudConfig;		
	}
	
	public AtlassianProjectAndRolesLoader(EndpointConfig endPoint, String projectID, String projectName, String aggregationType,AtlassianUtil atlassianUtil, Boolean isCloudConfig) {
		this.endPoint = endPoint;
		this.projectID = projectID;
		this.projectName = projectName;
		this.aggregationType = aggregationType;
		this.atlassianUtil = atlassianUtil;
		this.isCloudConfig = isCloudConfig;		
	}

	@Override
	public Map<String, Object> call() throws Exception {
		Map<String, Object> userProjectRoleMap = new HashMap<String, Object>();
		
		if(this.endPoint != null) {
			try {
				// An empty resource list skips extraction and returns an empty map.
				List<Resource> projectRoleMapList = atlassianUtil.executeEndpoint(endPoint);
				
				if(!Util.isEmpty(projectRoleMapList)) {
					if(Util.isNotNullOrEmpty(this.aggregationType) && this.aggregationType.equalsIgnoreCase("ProjectRole")) {
						 extractProjectRolesForGroupAggregation(userProjectRoleMap, projectRoleMapList);					
					}
					else {
						extractProjectAndRolesForUserAggregation(userProjectRoleMap, projectRoleMapList);
					}

				}
			} catch (Exception e) {
				logger.warn(() -> "Error while getting project role : " + e.getMessage());
				// The exception is rethrown after logging, so whoever collects this Callable's
				// result sees the failure.
				throw e;
			} finally {
				// Runs on both the success path and the failure path, after extraction has
				// finished.
				atlassianUtil.close();
			}   
				
		}
		
		return userProjectRoleMap;
	}

	private void storeUserProjectRoles(Map<String, Object> userProjectRoleMap, String userAccountID, String roleID, String roleName) {
		
		// With projectID "10001", roleID "10002", projectName "Demo" and roleName "Developers",
		// the entries are "10001/10002" and "Demo/Developers (10001/10002)".
		String proejctIdAndRoleId = this.projectID+"/"+roleID;
	
		String proejctNameAndRoleName = this.projectName+"/"+roleName;
		
		// Check is this is first project role for this user or update
		List<String> userProjectRoles = (List<String>)userProjectRoleMap.get(userAccountID);
		// An account's first role creates its list and later roles append to it, so a user in
		// three roles gets three strings.
		if(Util.isEmpty(userProjectRoles)) {
			userProjectRoles = new ArrayList<String>();
			
		}
		
		if(Boolean.TRUE.equals(isProjectRoleSchemaObject)) {
			userProjectRoles.add(proejctIdAndRoleId);
		}
		else {
			userProjectRoles.add(proejctNameAndRoleName+" ("+proejctIdAndRoleId+")");
		}
		
		userProjectRoleMap.put(userAccountID, userProjectRoles);
		
	}
	
	
	/*
	 * This method is used to fill ProjectRole Schema Object for group extended schema
	 * 
	 */
	private void extractProjectRolesForGroupAggregation(Map<String, Object> userProjectRoleMap, List<Resource> projectRoleMapList){
		// Each resource writes the same five keys: "id", "name", "displayName"
		// (projectName/roleName), "projectRoleId" (projectID/roleID) and "description".
		for(Resource resource : projectRoleMapList) { 
			String roleID = Util.otos(resource.get("id")); 
			String roleName = (String)resource.get("name"); 			
			String displayName=this.projectName+"/"+roleName;
			String proejctAndRole=this.projectID+"/"+roleID;
			String description=(String)resource.get("description"); 	
			userProjectRoleMap.put("id", roleID);
			userProjectRoleMap.put("name",roleName);
			userProjectRoleMap.put("displayName",displayName);
			userProjectRoleMap.put("projectRoleId",proejctAndRole);
			userProjectRoleMap.put("description",description);
		}
		
	}
	
	/* This method extracts the project roles of each user actor for user aggregation */
	private void extractProjectAndRolesForUserAggregation(Map<String, Object> userProjectRoleMap, List<Resource> projectRoleMapList){
		for(Resource resource : projectRoleMapList) {
			
			// Get the role id and name
			String roleID = Util.otos(resource.get("id"));
			String roleName = (String)resource.get("name");
			
			// A role with no actors contributes nothing.
			List<Map<String, Object>> actors = (List<Map<String, Object>>)resource.get("actors");
			if(!Util.isEmpty(actors)) {
				for(Map<String, Object> actor : actors) {
					String userAccountID = null;
					// Confirm if actor type is user and then update accountID field based on configured endoint Cloud/Server
					if(this.isCloudConfig) {
						if(actor.get("actorUser") != null) {
							userAccountID = (String)((Map<String, Object>)actor.get("actorUser")).get("accountId");
						}
					} else {
						// Server actors count only when their type is "atlassian-user-role-actor",
						// and "name" identifies them.
						if(actor.get("type").equals("atlassian-user-role-actor")) {
							userAccountID = (String)actor.get("name");
						}
					}
					// Store this information for processing later
					if(Util.isNotNullOrEmpty(userAccountID)) {
						storeUserProjectRoles(userProjectRoleMap, userAccountID, roleID, roleName);													
					}
				}
			}
		}	
	}

}
