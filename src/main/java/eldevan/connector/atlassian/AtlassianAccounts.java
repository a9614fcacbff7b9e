/*
 * Carries out account operations against the Atlassian REST API: creating a user, reading one user
 * with groups, permissions and project roles, applying entitlement and attribute changes, changing
 * a password, and enabling or disabling a user. The methods that call an endpoint build an
 * EndpointConfig through AtlassianEndpointUtil, run it on a fresh AtlassianUtil, and close that in
 * a finally block. Provisioning methods return a Result that starts as Committed and turns Failed
 * when an exception is caught. createAccount chains into provisionEntitlements and then
 * AtlassianUsers.getUserDetails. The configuration's cloud flag picks the user key: accountId in
 * cloud mode, name otherwise.
 */
package eldevan.connector.atlassian;

import connector.common.JsonUtil;
import connector.common.Util;
import connector.common.logging.ConnectorLogger;
import connector.common.logging.Untraced;
import connector.sdk.webservices.EndpointConfig;
import connector.sdk.webservices.WebServicesSdkConstants;
import connector.sdk.webservices.resource.Resource;

import java.text.MessageFormat;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import eldevan.Item;
import eldevan.ObjectNotFoundException;
import eldevan.Result;
import eldevan.Schema;

/**
 * Class having logic to work with user.
 *
 */
public class AtlassianAccounts {
	private static final ConnectorLogger logger = ConnectorLogger.getLogger(AtlassianAccounts.class);
	
	/**
	 * Method to create user in Cloud and Server mode.
	 * 
	 * @param id
	 * @param items
	 * @param objectType
	 * @param accountSchema
	 * @param configurations
	 * @param projectRoleSchema
	 * @return
	 */
	public Result createAccount(String id, List<Item> items, String objectType, Schema accountSchema,AtlassianConfigurations configurations, Schema projectRoleSchema) {

		AtlassianUtil atlassianUtil = new AtlassianUtil();
		Result result = new Result();
		result.setStatus(Result.Status.Committed);

		// The body is built from the id, all items, the object type and the cloud flag.
		String jsonBody = AtlassianEndpointUtil.jsonBodyForCreateAccountOrGroup(id, items, objectType,configurations.isCloudConfig());

		// The URL is passed with its {0} placeholder unfilled and the HTTP method as null, whereas
		// the enable, disable and update calls below format the API version themselves and pass
		// PUT.
		EndpointConfig createEp = AtlassianEndpointUtil.getProvisioningEndpoint("Create Account", accountSchema,null, configurations.getBaseURL()+"/rest/api/{0}/user",configurations,jsonBody);
		try {

			// Only the first record of the response is used.
			List<Map<String, Object>> results = (List) atlassianUtil.executeEndpoint(createEp);
			// An empty response leaves the result Committed with no object set.
			if (!Util.isEmpty(results)) {
				Map<String,Object> newUserRO = results.get(0);
				logger.debug(() -> "Object after create operation "+  newUserRO);
				String userId = null;
				// The same key is later used both to provision entitlements and to fetch the
				// stored user.
				if(configurations.isCloudConfig()) {
					userId = (String)newUserRO.get("accountId");
				}else {
					userId = (String)newUserRO.get("name");
				}
				// Without a key the result stays Committed but carries no object; only a debug
				// line records it.
				if(Util.isNotNullOrEmpty(userId)) {
					// The map is handed through provisionEntitlements to provisionProjectRoles,
					// and whatever it holds afterwards is merged onto the fetched user.
					Map<String, Object> entitlements = new HashMap<String,Object>();
					if(!Util.isEmpty(items)) {
						// Passing true skips collecting name, displayName and emailAddress for a
						// server-mode update. The result is replaced here, so a failed entitlement
						// step makes the whole create report Failed even though the user exists.
						result = provisionEntitlements(userId, items, entitlements, configurations, projectRoleSchema,true);
					}
					// Waits getAccSyncDelay() before reading the user back. An interrupt ends the
					// wait early and is ignored.
					try {
						//Forceful delay before fetching the created user
						Thread.sleep(configurations.getAccSyncDelay());
					}catch (InterruptedException ignore) {
					}
					//Get actual user details from Atlassian.
					AtlassianUsers atlassianUsers = new AtlassianUsers();
					// An exception here reaches the outer catch and marks the create Failed after
					// the account was already made.
					Resource newUserDetails = atlassianUsers.getUserDetails(userId, configurations, accountSchema);
					if(!Util.isEmpty(entitlements)) {
						newUserDetails.putAll(entitlements);
					}
					result.setObject(newUserDetails);
				}else {
					logger.debug(()->"No userid found for user after create operation " + newUserRO);
				}
			}
		} catch (Exception e) {
			logger.error(()->"Error while creating account : "+ e.getMessage() , e);
			result.setStatus(Result.Status.Failed);
			result.add(e);
		} finally {
			atlassianUtil.close();
		}
		return result;

	}

	/**
	 * Method to get user details and it is used in Cloud and Server mode
	 * 
	 * @param id
	 * @param configurations
	 * @param accountSchema
	 * @param projectRoleSchema
	 * @param aggregateInactiveUsers
	 * @return
	 */
	public Resource getAccount(String id, AtlassianConfigurations configurations, Schema accountSchema,
			Schema projectRoleSchema,boolean aggregateInactiveUsers) {
		// The helpers and their caches are built for this single lookup and cleared in finally, so
		// no cached data outlives the call.
		AtlassianUtil atlassianUtil = new AtlassianUtil();
		AtlassianPermissions atlassianPermissions = new AtlassianPermissions(configurations.getThreadCount(), configurations.isCloudConfig());
		AtlassianRoles atlassianRoles = new AtlassianRoles(configurations.getThreadCount(), configurations.isCloudConfig());
		AtlassianGroups atlassianGroups = new AtlassianGroups();
		try {
			// The permissions cache is filled only when the schema asks for permissions, while the
			// project role cache is always filled.
			if(accountSchema.getIncludePermissions()) {
				atlassianPermissions.preparePermissionsCache(configurations);
			}
			atlassianRoles.prepareProjectRoleCache(configurations, projectRoleSchema);

			Map<String, Object> params = new HashMap<String, Object>();
			params.put("userId", id.trim());
			EndpointConfig userDetailsEp = AtlassianEndpointUtil.getEndpoint("Get Object", configurations, accountSchema,
					params);

			logger.debug(()->"Fetching user details.");

			List<Resource> results = atlassianUtil.executeEndpoint(userDetailsEp);
			// True only when a record exists and its active value reads as true.
			boolean status = !Util.isEmpty(results) && Util.otob(results.get(0).get("active"));
			// Example: an inactive user with aggregateInactiveUsers false throws
			// ObjectNotFoundException, while with true the same user is returned.
			if (Util.isEmpty(results) || (!status && !aggregateInactiveUsers)) {
				logger.error(()->"No User found with id : " + id);
				throw new ObjectNotFoundException(id);
			}
			// Group names are attached to the first record before permissions and roles are added.
			List<String> groups = atlassianGroups.getUserGroups(results);
			results.get(0).put("groups", groups);
			String userId = null;
			if(configurations.isCloudConfig()) {
				userId = (String)results.get(0).get("accountId");
			}else {
				userId = (String)results.get(0).get("name");
			}
			// Both calls enrich the records in results using the caches prepared above.
			atlassianPermissions.addDirectPermissions(userId, results);
			atlassianRoles.addProjectAndRoles(userId, results);
			return results.get(0);
		}catch (ObjectNotFoundException e) {
			throw e;
		} catch (Exception e) {
			// If exceptionBucketing returns without throwing, the method falls through and returns
			// null.
			AtlassianExceptionHandler.exceptionBucketing(e);
		}finally {
			atlassianUtil.close();
			atlassianPermissions.getPermissionCache().clear();
			atlassianRoles.getProjectRoleCache().clear();
		}
		return null;
	}
	
	/**
	 * Method to provision the entitlements. This logic to work as master juggler. Based on item scope values it will call different logic classes.
	 *
	 * @param id
	 * @param items
	 * @param entitlements
	 * @param configurations
	 * @param projectRoleSchema
	 * @param isCreateRequest
	 * @return
	 */
	public Result provisionEntitlements(String id, List<Item> items, Map<String, Object> entitlements,AtlassianConfigurations configurations, Schema projectRoleSchema, Boolean isCreateRequest) {

		logger.info(()->"Updating users with id : " + id);
		Result result = new Result();
		result.setStatus(Result.Status.Committed);
		try {
			// Collects server-mode attribute changes so they go out as one PUT after the loop.
			Map<String, Object> jsonBodyMap = new HashMap<String, Object>();
			for (Item item : items) {
				String name = item.getName();
				Item.Operation entitlementOperation = item.getOperation();
				String scope = item.getScope();
				// An item with this scope is provisioned as a direct permission and still goes
				// through the name switch below.
				if(Util.isNotNullOrEmpty(scope) && scope.equals("*permissions*")) {
					logger.info(()-> "Provisioning direct permission "+  name );
					AtlassianPermissions permissions = new AtlassianPermissions(configurations.isCloudConfig());
					permissions.provisionDirectPermission(item,entitlementOperation, id,configurations);
				}

				// A null item name makes the switch throw, and the outer catch then marks the
				// result Failed.
				switch (name) {
				case "name":

					// Attribute items are collected only in server mode and outside a create; in
					// every other case they are dropped.
					if(!configurations.isCloudConfig() && !isCreateRequest) {
						jsonBodyMap.put("name", item.getValue());
					}
					break;

				case "displayName":

					if(!configurations.isCloudConfig() && !isCreateRequest) {
						jsonBodyMap.put("displayName", item.getValue());
					}
					break;

				case "emailAddress":

					if(!configurations.isCloudConfig() && !isCreateRequest) {
						jsonBodyMap.put("emailAddress", item.getValue());
					}
					break;

				// Each group item is provisioned at once with its own call.
				case "groups":

					logger.info(()-> "Provisioning group " + item.getValue());
					AtlassianGroups atlassianGroups = new AtlassianGroups();
					atlassianGroups.provisionGroups(item, entitlementOperation, id, configurations);
					break;

				case "projectRoles":

					logger.info(()->"Provisioning project role " + item.getValue());
					// True whenever a project role schema was supplied.
					boolean isObject = projectRoleSchema != null ? true : false;
					AtlassianRoles atlassianRoles = new AtlassianRoles(configurations.isCloudConfig());
					atlassianRoles.provisionProjectRoles(item, entitlementOperation, id, entitlements, isObject, configurations);
					break;

				default:
					break;
				}

			}
			if(!configurations.isCloudConfig() && !isCreateRequest && !Util.isEmpty(jsonBodyMap)) {
				AtlassianUtil atlassianUtil = new AtlassianUtil();
				Result itemResult = new Result();
				try {
					String jsonBody = JsonUtil.toJson(jsonBodyMap);
					EndpointConfig updateEp = AtlassianEndpointUtil.getProvisioningEndpoint("Update Account", null,
							WebServicesSdkConstants.HTTP_METHOD.PUT, MessageFormat.format(configurations.getBaseURL()+"/rest/api/{0}/user?username={1}",configurations.getApiVersion(), AtlassianUtil.encodeSpecialCharacters(id)),configurations, jsonBody);
					atlassianUtil.executeEndpoint(updateEp);
					itemResult.setStatus(Result.Status.Committed);
				} catch (Exception e) {
					String expMsg = e.getMessage();
					logger.error(()->"Error while updating user attributes : "+ id  + " : exception : "+expMsg, e);
					itemResult.setStatus(Result.Status.Failed);
					itemResult.add(e);
				} finally {
					// Every name, displayName and emailAddress item gets the same shared result. A
					// failed PUT is recorded only on these items, so the returned result stays
					// Committed.
					for(Item item : items) {
						String name = item.getName();
						switch (name) {

						case "name":
						case "displayName":
						case "emailAddress":

							item.setResult(itemResult);
							break;

						default:
							break;
						}
					}
					atlassianUtil.close();
				}
			}

		} catch (Exception e) {
			// An exception from permission, group or role provisioning ends the loop, and the
			// items after it are not processed.
			result.setStatus(Result.Status.Failed);
			result.add(e);
		}
		return result;

	}
	
	/**
	 * Method to change the password of a user.
	 * 
	 * @param id
	 * @param newPassword
	 * @param currentPassword
	 * @param preExpire
	 * @param configurations
	 * @return
	 */
	@Untraced
	public Result changePassword(String id, String newPassword, String currentPassword, Boolean preExpire, AtlassianConfigurations configurations) {
		AtlassianUtil atlassianUtil = new AtlassianUtil();
		Result result = new Result();
		result.setStatus(Result.Status.Committed);
		Map<String, Object> jsonBodyMap = new HashMap<String, Object>();
		jsonBodyMap.put("password", newPassword);
		// The current password is sent only when preExpire is false and a value is given. A null
		// preExpire fails on unboxing here, before the try block, so the exception reaches the
		// caller.
		if(preExpire==false && Util.isNotNullOrEmpty(currentPassword))
			jsonBodyMap.put("currentPassword", currentPassword);
        
		String jsonBody;
		try {
			jsonBody = JsonUtil.toJson(jsonBodyMap);
			EndpointConfig changePasswordEp=null;
				// The endpoint is chosen from preExpire, the id and the current password as well
				// as the body.
				changePasswordEp = AtlassianEndpointUtil.getChangePasswordEndpoint(configurations, jsonBody, preExpire, id, currentPassword);
			atlassianUtil.executeEndpoint(changePasswordEp);
			result.setStatus(Result.Status.Committed);
		} catch (Exception e) {
			String expMsg = e.getMessage();
			logger.error(()->"Error while changing password : "+ id  + " : exception : "+expMsg, e);
			result.setStatus(Result.Status.Failed);
			result.add(e);
		} finally {
			atlassianUtil.close();
		}
		return result;
	}
	
	/**
	 * Method to enable a user.
	 * 
	 * @param id
	 * @param configurations
	 * @return
	 */
	@Untraced
	public Result enableUser(String id, AtlassianConfigurations configurations) {
		
		AtlassianUtil atlassianUtil = new AtlassianUtil();
		Result result = new Result();
		result.setStatus(Result.Status.Committed);
		Map<String, Object> bodyMap = new HashMap<String, Object>();
		// The flag is sent as the string "true" by PUT to the user URL keyed by the encoded id.
		bodyMap.put("active", "true");
		String jsonBody;

		try {
			jsonBody = JsonUtil.toJson(bodyMap);
			EndpointConfig updateEp = AtlassianEndpointUtil.getProvisioningEndpoint("Enable Account", null,
					WebServicesSdkConstants.HTTP_METHOD.PUT, MessageFormat.format(configurations.getBaseURL()+"/rest/api/{0}/user?username={1}",configurations.getApiVersion(), AtlassianUtil.encodeSpecialCharacters(id)),configurations, jsonBody);
			atlassianUtil.executeEndpoint(updateEp);
			result.setStatus(Result.Status.Committed);
		} catch (Exception e) {
			String expMsg = e.getMessage();
			logger.error(()->"Error while enabling user : "+ id  + " : exception : "+expMsg, e);
			result.setStatus(Result.Status.Failed);
			result.add(e);
		} finally {
			atlassianUtil.close();
		}
		return result;
	}
	
	/**
	 * Method to disable a user.
	 * 
	 * @param id
	 * @param configurations
	 * @return
	 */
	@Untraced
	public Result disableUser(String id, AtlassianConfigurations configurations) {
		AtlassianUtil atlassianUtil = new AtlassianUtil();
		Result result = new Result();
		result.setStatus(Result.Status.Committed);
		Map<String, Object> bodyMap = new HashMap<String, Object>();
		// Mirrors enableUser, sending the string "false" to the same URL.
		bodyMap.put("active", "false");
		String jsonBody;

		try {
			jsonBody = JsonUtil.toJson(bodyMap);
			EndpointConfig updateEp = AtlassianEndpointUtil.getProvisioningEndpoint("Disable Account", null,
					WebServicesSdkConstants.HTTP_METHOD.PUT,MessageFormat.format(configurations.getBaseURL()+"/rest/api/{0}/user?username={1}",configurations.getApiVersion(),AtlassianUtil.encodeSpecialCharacters(id)),configurations, jsonBody);
			atlassianUtil.executeEndpoint(updateEp);
			result.setStatus(Result.Status.Committed);
		} catch (Exception e) {
			String expMsg = e.getMessage();
			logger.error(()->"Error while disabling user : "+ id  + " : exception : "+expMsg, e);
			result.setStatus(Result.Status.Failed);
			result.add(e);
		} finally {
			atlassianUtil.close();
		}
		return result;
	}
}
