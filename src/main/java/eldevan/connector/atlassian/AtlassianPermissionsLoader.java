/*
 * Turns one permission grant, given as a parsed map, into a map from user account ID to a list of
 * Permission objects, and runs as a Callable. call() handles only grants whose holder type is
 * "user". It reads the account from "accountId" when isCloudConfig is true and from "name"
 * otherwise, then passes it to storeUserPermissions, which builds the Permission. Each call
 * handles one grant and starts from a new map, so the result holds at most one entry.
 */
package eldevan.connector.atlassian;

import connector.common.Util;
import connector.common.logging.ConnectorLogger;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Callable;

import eldevan.Permission;

public class AtlassianPermissionsLoader implements Callable<Map<String, Object>> {

    private static final ConnectorLogger logger = ConnectorLogger.getLogger(AtlassianPermissionsLoader.class);

    /**
     * The parsed grant; call reads its "holder", "permission" and "id" keys.
     */
    private Map<String, Object> permissionMap;
	private String schemeName;
	private String schemeID;
	/**
	 * Chooses which user field identifies the account; call unboxes it for user holders, so it
	 * must be non-null there.
	 */
	private Boolean isCloudConfig;
	
	public AtlassianPermissionsLoader(Map<String, Object> permissionMap, String schemeName, String schemeID, Boolean isCloudConfig) {
		this.isCloudConfig = true;
		this.permissionMap = permissionMap;
		this.schemeName = schemeName;
		this.schemeID = schemeID;
		this.isCloudConfig = isCloudConfig;
	}

	@Override
	public Map<String, Object> call() throws Exception {
		Map<String, Object> userPermissionsMap = new HashMap<String, Object>();
		
		// An empty grant map gives an empty result.
		if(!Util.isEmpty(this.permissionMap)) {
			Map<String, Object> holder = (Map<String,Object>) this.permissionMap.get("holder");
			
			if(!Util.isEmpty(holder)) {
				String holderType = (String) holder.get("type");
				
				// We are interested in Users permission only
				
				if(holderType.equalsIgnoreCase("user")) {
					// Only user holders reach this point; other holder types leave the result
					// empty.
					String permissionName = (String) this.permissionMap.get("permission");
					// The id goes through Util.otos instead of a cast, and ends up in the
					// annotation built by storeUserPermissions.
					String permissionId = Util.otos(this.permissionMap.get("id"));
					
					Map<String, Object> userInfo = (Map<String, Object>) holder.get("user");
					
					if(!Util.isEmpty(userInfo)) {
						String userAccountID = null;
						// update account id based on configured enpoint Cloud/Server
						if(this.isCloudConfig) {
							userAccountID = (String) userInfo.get("accountId");
						} else {
							userAccountID = (String) userInfo.get("name");
						}
						
						// A user without the chosen ID field adds nothing.
						if(Util.isNotNullOrEmpty(userAccountID)) {
							storeUserPermissions(userPermissionsMap, this.schemeName, this.schemeID, permissionName, permissionId, userAccountID);													
						}
					}
				}
			}
		}
		
		return userPermissionsMap;
	}

	/**
	 * With scheme "Default", permission "BROWSE", schemeID "10000" and permissionId "7", the
	 * target is "Default/BROWSE (10000)" and the annotation is "10000/7"; rights are always
	 * "Allow".
	 */
	private void storeUserPermissions(Map<String, Object> userPermissionsMap, String schemeName, String schemeID,
			String permissionName, String permissionId, String userAccountID) {
		StringBuffer permissionString = new StringBuffer();
		permissionString.append(schemeName);
		permissionString.append("/");
		permissionString.append(permissionName);
		permissionString.append(" (");
		permissionString.append(schemeID);
		permissionString.append(")");
		
		Permission permission = new Permission();
		permission.setTarget(permissionString.toString());
		permission.setRights("Allow");
		permission.setAnnotation(schemeID+"/"+permissionId);
		
		// Check is this is first permission for this user or update
		List<Permission> userPermissions = (List<Permission>)userPermissionsMap.get(userAccountID);
		// A list is created for an account's first permission and appended to afterwards, so the
		// same account can hold several Permission entries.
		if(Util.isEmpty(userPermissions)) {
			userPermissions = new ArrayList<Permission>();
			
		}
		
		userPermissions.add(permission);
		userPermissionsMap.put(userAccountID, userPermissions);
		
	}

}
