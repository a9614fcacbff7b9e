/*
 * Provisions user accounts on a SCIM-style REST service. It turns request items into JSON bodies,
 * sends them through OracleERPCloudService endpoints and records an outcome on each item.
 * createUser and the item-based updateUser first write the core user attributes. They then send
 * every role add or remove in one bulk request, then assign or revoke data access, then read the
 * account back. The userName field is shared state that the data-access methods use to build their
 * lookups, so it must be set before they run. Role and data-access failures are stored on item
 * results, while an empty request or a failed creation throws.
 */
package eldevan.connector.oracleerp;

import connector.common.JsonUtil;
import connector.common.Util;
import connector.common.logging.ConnectorLogger;
import connector.common.logging.LogContext;
import connector.common.logging.SensitiveTraceReturn;
import connector.common.logging.Untraced;
import connector.sdk.webservices.EndpointConfig;
import connector.sdk.webservices.WebServicesSdkConstants.HTTP_METHOD;
import connector.sdk.webservices.resource.Resource;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import eldevan.ConnectorConfig;
import eldevan.ConnectorException;
import eldevan.InvalidRequestException;
import eldevan.Item;
import eldevan.Item.Operation;
import eldevan.Result;
import eldevan.Result.Status;
import eldevan.tools.Message;

import org.apache.commons.lang3.StringEscapeUtils;

public class OracleERPCloudProvisioner {

	private static final ConnectorLogger logger = ConnectorLogger.getLogger(OracleERPCloudProvisioner.class);

	OracleERPCloudConnector oracleERPCloudConnector;
	private OracleERPCloudService oracleERPCloudService;
	private ConnectorConfig config;
	/**
	 * User name of the account last handled. It is set by createUser, initializeUserName or the
	 * enable/disable update and read by both data-access methods; it is not cleared between calls.
	 */
	private String userName;




	/**
	 * initialSetup is called once here, so the service is prepared before any provisioning method
	 * runs.
	 */
	OracleERPCloudProvisioner( OracleERPCloudService oracleERPCloudService, OracleERPCloudConnector oracleERPCloudConnector, ConnectorConfig config) {

		this.oracleERPCloudService = oracleERPCloudService;
		this.oracleERPCloudConnector = oracleERPCloudConnector;
		this.config = config;
		this.oracleERPCloudService.initialSetup();
	}
	
	/**
	 * Builds the attribute map from the items and tags it with both the core and extension
	 * schemas. It creates the user and takes the id and user name from the first returned
	 * resource. Roles and data access are then applied, and the stored account is read back as the
	 * result object.
	 */
	public Result createUser(String nativeIdentifier, List<Item> items) {
		Result result = new Result(Status.Committed);
		String id = null;
		Map<String, Object> userAttrsMap = createMapFromItems(items);
		// The extension schema URN is also the key under which getMapFromItemsList stores the User
		// Category map, so it must be listed here for that block to be accepted.
		List<String> schemasList = Arrays.asList(new String[]{"urn:scim:schemas:core:2.0:User","urn:scim:schemas:extension:fa:2.0:faUser"});
		userAttrsMap.put("schemas", schemasList);
		String requestBody = JsonUtil.toJson(userAttrsMap);
		EndpointConfig ep = oracleERPCloudService.createUserEndpoint(requestBody);
		List<Resource> resourceList =oracleERPCloudService.executeEndPoint(ep, config.getConfig());
		if(!Util.isEmpty(resourceList)) {
			Resource resource = resourceList.get(0);
			id = Util.otos(resource.get("id"));
			this.userName = Util.otos(resource.get("userName"));

		}
		logger.info(() -> "User created successfully " +this.userName);

		// Roles go before data access because validateDataAccessRequest rejects data access whose
		// role is not yet on the user.
		if (id != null) {
			updateUserRoles(id, items);
			assignDataAccessToUser(items, id);
			Map<String, Object> resourceObject = oracleERPCloudService.getAccount(id);
			result.setObject(resourceObject);
		} else {
			// Reached when the create call returned no resource or one without an id.
			throw new ConnectorException("User Creation failed");
		}

		return result;
	}

	/**
	 * Handles "Data Access" items with an Add operation. Each value is turned into assignment
	 * attributes for the current userName, checked against the user's roles and looked up. If no
	 * assignment exists it is created, and if one exists but is inactive it is reactivated. An
	 * active assignment is left as is.
	 */
	private void assignDataAccessToUser(List<Item> items, String id) {
		List<Item> dataAccessItems = items.stream()
				.filter( i -> i.getName().equalsIgnoreCase("Data Access") && Operation.Add.equals(i.getOperation()))
				.collect(Collectors.toList());

		for(Item item : dataAccessItems) {
			List<String> dataAccessList;
			try {
				// Any exception, including the role check failing, stops the remaining values of
				// this item only; other items are still processed.
				dataAccessList = Util.otol(item.getValue());
				for(String dataAccess : dataAccessList) {
					logger.info(() ->"Processing data access request for user: "+this.userName+" Data access requested:"+dataAccess);
					Map<String, Object> dataAccessAttrMap = oracleERPCloudService.processDataAccess(this.userName,dataAccess);
					validateDataAccessRequest(id, dataAccess, dataAccessAttrMap);
					List<Resource> resourceList = oracleERPCloudService.executeEndPoint(oracleERPCloudService.getDataAssignmentIdEndPoint(dataAccessAttrMap), config.getConfig());

					if (!Util.isEmpty(resourceList)) {
						Resource dataAccessResource = resourceList.get(0);
						// Example: a found assignment with ActiveFlag false gets a PATCH setting
						// it to true; with ActiveFlag true no call is made.
						boolean isActive = Util.otob(dataAccessResource.get("ActiveFlag"));
						if (!isActive) {
							String assignmentId = Util.otos(dataAccessResource.get("UserRoleDataAssignmentId"));
							String updateRequestBody = "{ \"ActiveFlag\": true }";
							oracleERPCloudService.executeEndPoint(oracleERPCloudService.getUpdateDataAccessEndpoint(assignmentId, updateRequestBody), config.getConfig());
						}
					} else {
						//create data access
						String requestBody = JsonUtil.toJson(dataAccessAttrMap);
						oracleERPCloudService.executeEndPoint(oracleERPCloudService.getCreateDataAccessEndPoint(requestBody), config.getConfig());
					}
				}
			} catch (Exception e) {
				logger.error(() ->"Data access assignment failure for: "+item.getValue(),e);
				Result result = new Result();
				result.setStatus(Status.Failed);
				result.add(e);
				item.setResult(result);
			}
		}

	}

	/**
	 * Reads the user with a mapping that collects every role displayName under "Role Names". It
	 * then throws InvalidRequestException when that list is empty or lacks the RoleNameCr value.
	 * Example: roles [A, B] with RoleNameCr C throws; with RoleNameCr B it passes. If the user
	 * lookup returns nothing, no check is made.
	 */
	private void validateDataAccessRequest(String id, String dataAccess, Map<String, Object> dataAccessAttrMap) {

		EndpointConfig userEp = oracleERPCloudService.getUserEndpointForGetObject(id);
		Map<String,String> mapping = new HashMap<String,String>();
		mapping.put("Role Names", "roles.[*].displayName");
		userEp.getResponseConfig().setAttributeMapping(mapping);
		List<Resource> resourceObjs = oracleERPCloudService.executeEndPoint(userEp, config.getConfig());
		if (!Util.isEmpty(resourceObjs)) {
			Resource resourceObject = resourceObjs.get(0);
			if(Util.isEmpty(Util.otol(resourceObject.get("Role Names"))) ||
					!Util.otol(resourceObject.get("Role Names")).contains(Util.otos(dataAccessAttrMap.get("RoleNameCr")))) {
				throw new InvalidRequestException("Role "+dataAccessAttrMap.get("RoleNameCr")+" is not assigned to a user, cannot process data access: "+dataAccess);					
			}
			else {
				logger.debug(() ->"Role is assigned to a user, proceeding with data access assignment..");
			}
		}

	}

	/**
	 * Handles "Data Access" items with a Remove operation. A found assignment is deactivated by
	 * setting ActiveFlag to false rather than deleted. When no assignment is found, nothing is
	 * sent and the value counts as done.
	 */
	private void revokeDataAccessFromUser(List<Item> items) {
		List<Item> dataAccessItems = items.stream()
				.filter( i -> i.getName().equalsIgnoreCase("Data Access") && Operation.Remove.equals(i.getOperation()))
				.collect(Collectors.toList());

		for(Item item : dataAccessItems) {
			List<String> dataAccessList;
			try {
				dataAccessList = Util.otol(item.getValue());
				for(String dataAccess : dataAccessList) {
					logger.info(() ->"Processing revoke data access request for user: "+this.userName+" Data access requested:"+dataAccess);
					Map<String, Object> dataAccessAttrMap = oracleERPCloudService.processDataAccess(this.userName,dataAccess);
					List<Resource> resourceList = oracleERPCloudService.executeEndPoint(oracleERPCloudService.getDataAssignmentIdEndPoint(dataAccessAttrMap), config.getConfig());

					if (!Util.isEmpty(resourceList)) {
						Resource resource = resourceList.get(0);
						String assignmentId = Util.otos(resource.get("UserRoleDataAssignmentId"));
						String updateRequestBody = "{ \"ActiveFlag\": false }";
						oracleERPCloudService.executeEndPoint(oracleERPCloudService.getUpdateDataAccessEndpoint(assignmentId, updateRequestBody), config.getConfig());
					}
				}
			} catch (Exception e) {
				logger.error(() ->"Failure while revoking data access: "+item.getValue(),e);
				Result result = new Result();
				result.setStatus(Status.Failed);
				result.add(e);
				item.setResult(result);
			}
		}

	}

	/**
	 * Rejects a null or empty item list with ConnectorException before any request is built; both
	 * create and the item-based update go through here.
	 */
	@SensitiveTraceReturn
	private Map<String, Object> createMapFromItems(List<Item> items) {
		Map<String, Object> map = null;
		if (!Util.isEmpty(items)) {
			map = getMapFromItemsList(items);
		} else {
			throw new ConnectorException("No items Present in The Request");
		}
		return map;
	}
	@Untraced
	private Map<String, Object> getMapFromItemsList(List<Item> items) {
		Map<String, Object> attrMap = new HashMap<String, Object>();
		Map<String, String> nameMap = new HashMap<String, String>();
		items.forEach( item -> {
			String name = item.getName();
			Object value = item.getValue();
			if("User Name".equalsIgnoreCase(name)) {
				attrMap.put("userName", value);
			}else if("User Category".equalsIgnoreCase(name)) {
				Map<String, String> userCategoryMap = new HashMap<String, String>();
				userCategoryMap.put("userCategory", Util.otos(value));
				attrMap.put("urn:scim:schemas:extension:fa:2.0:faUser", userCategoryMap);
			}else if("First Name".equalsIgnoreCase(name)) {
				nameMap.put("givenName", Util.otos(value));
			}else if("Last Name".equalsIgnoreCase(name)) {
				nameMap.put("familyName", Util.otos(value));
			}else if("Email".equalsIgnoreCase(name)) {
				// Email is wrapped as a one-entry emails list holding a single value map.
				List<Map<String, String>> emailList = new ArrayList<Map<String, String>>();
				Map<String, String> emailMap = new HashMap<String, String>();
				emailMap.put("value", Util.otos(value));
				emailList.add(emailMap);
				attrMap.put("emails", emailList);
			}else if("Password".equalsIgnoreCase(name)) {
				// The Java-escaped form of the password is registered with LogContext before it
				// enters the map that is later serialized.
				LogContext.addSensitiveValue(StringEscapeUtils.escapeJava(Util.otos(value)));
				attrMap.put("password", Util.otos(value));
			}else if(!("Data Access".equalsIgnoreCase(name) ||  "Roles".equalsIgnoreCase(name))) {
				attrMap.put(name, value);
			}
		});
		// The name object is added only when a first or last name item was present.
		if(!Util.isEmpty(nameMap)) {
			attrMap.put("name", nameMap);
		}
		return attrMap;
	}

	/**
	 * Updates attributes, roles and data access for an existing user. The map can be empty when
	 * the request holds only Roles or Data Access items, and then the attribute PATCH is skipped.
	 * Assignment runs before revocation, and the refreshed account is returned.
	 */
	Result updateUser(String id, List<Item> items) {
		Result result = new Result(Status.Committed);
		Map<String, Object> userAttrsMap = createMapFromItems(items);
		if (!Util.isEmpty(userAttrsMap)) {
			List<String> schemasList = Arrays.asList(new String[]{"urn:scim:schemas:core:2.0:User","urn:scim:schemas:extension:fa:2.0:faUser"});
			userAttrsMap.put("schemas", schemasList);
			String requestBody = JsonUtil.toJson(userAttrsMap);
			EndpointConfig ep = oracleERPCloudService.updateUserEndpoint(id, requestBody);
			List<Resource> resourceList = oracleERPCloudService.executeEndPoint(ep, config.getConfig());
			if (!Util.isEmpty(resourceList)) {
				logger.info(() -> "User attributes updated successfully for user: " + id);
			}
		}
		updateUserRoles(id, items);
		// data access requests are keyed by the user name
		initializeUserName(id);
		assignDataAccessToUser(items, id);
		revokeDataAccessFromUser(items);
		Map<String, Object> resourceObject = oracleERPCloudService.getAccount(id);
		result.setObject(resourceObject);

		return result;
	}

	/**
	 * Reads the user by id with a "User Name" mapping. If nothing is returned, userName keeps
	 * whatever value it had before.
	 */
	private void initializeUserName(String id) {

		EndpointConfig userEp = oracleERPCloudService.getUserEndpointForGetObject(id);
		Map<String,String> mapping = new HashMap<String,String>();
		mapping.put("User Name", "userName");
		userEp.getResponseConfig().setAttributeMapping(mapping);
		List<Resource> resourceObjs = oracleERPCloudService.executeEndPoint(userEp, config.getConfig());
		if (!Util.isEmpty(resourceObjs)) {
			Resource resourceObject = resourceObjs.get(0);
			this.userName = Util.otos(resourceObject.get("User Name"));
		}

	}
	/**
	 * <p>
	 * Method represents the mechanism to add roles to the respective user. creates
	 * the request body for assigning role and hits the endpoint for updating the
	 * request. In case of hitting the endpoint for assigning  role to user, the return response can have successful or failure responses
	 * </p>
	 * 
	 * @param nativeIdentity
	 *            contains users native identity.
	 * @param items
	 *            contains users roles which are requested for approval.
	 */
	private void updateUserRoles(String nativeIdentity, List<Item> items) {

		// Filled by createRequestBodyForAddRemoveRoles with each bulkId mapped to the item it came
		// from, so bulk responses can be matched back.
		Map<String, Item> segregatedRoleItems = new HashMap<>();
		String requestBody = createRequestBodyForAddRemoveRoles(nativeIdentity, items, segregatedRoleItems);

		if (Util.isNotNullOrEmpty(requestBody)) {
			logger.info(() -> "Roles request received for user : " + nativeIdentity);
			logger.debug(() ->"Request body for updating roles :" + requestBody);

			EndpointConfig ep = oracleERPCloudService.createEndPointToAssingRoleToUser(requestBody);
			List<Resource> resourceList = oracleERPCloudService.executeEndPoint(ep, config.getConfig());

			// One response is expected per bulk operation. A response whose bulkId matches no item
			// is skipped.
			for (Resource resource : resourceList) {
				String bulkId = Util.otos(resource.get("bulkId"));
				logger.debug(() ->"Response for bulk id '"+bulkId+"' :"+ resource);
				Item originalItem = segregatedRoleItems.get(bulkId);

				Result result = null;

				// An existing result on the item is reused, so a Failed status from one role is
				// not replaced by a later success for another role. Example: an item with roles A
				// and B where A fails and B succeeds ends Failed and carries A's status
				// description.
				if (originalItem != null && originalItem.getResult() != null) {
					result = originalItem.getResult();
				} else if (originalItem != null) {
					result = new Result();
				} else {
					continue;
				}

				// Any status code other than HTTP_BULK_SUCCESS marks the item Failed and attaches
				// the service's description.
				if (OracleERPCloudConstants.HTTP_BULK_SUCCESS != Util.otoi(resource.get("statusCode"))) {
					result.setStatus(Status.Failed);
					result.add(Util.otos(resource.get("statusDescription")));
				} else if (Status.Failed != result.getStatus()) {
					result.setStatus(Status.Committed);
				}

				originalItem.setResult(result);
			}
		}
	}
	/**
	 * <p>
	 * Method represents the mechanism to add or remove roles from user.
	 * It takes the map of all the requested roles and creates the request body using
	 * the values such as operation, method and path. After that create, collect all the roles with its values such as 
	 * op,method,path,bulkid,data and return the string request body
	 * </p>
	 * 
	 * @param nativeIdentity
	 *            contains users native identity.
	 * @param items
	 *            contains users roles which are requested for approval.
	 * @param segregatedRoleItems
	 *            contains all the requested roles to be assigned to user
	 * 
	 * @return The requested payload to perform add or remove operation
	 */
	private String createRequestBodyForAddRemoveRoles(String nativeIdentity, List<Item> items,
			Map<String, Item> segregatedRoleItems) {
		// The counter is shared across all items, so bulk IDs are unique within the request.
		// Example: an item with roles [X, Y] gets RequestBulkID1 and RequestBulkID2, and a
		// following item with [Z] gets RequestBulkID3.
		List<Map<String, Object>> rolesList = new ArrayList<>();
		int requestBulkId = 1;
		for (Item item : items) {
			String name = item.getName();
			Object value = item.getValue();
			if ("Roles".equalsIgnoreCase(name)) {
				List<String> roles =  Util.otol(value);
				Operation operation = item.getOperation();
				// Operations other than Add and Remove get a Failed result on the item and add
				// nothing to the bulk body.
				if (!(Operation.Add == operation || Operation.Remove == operation)) {
					Result result = new Result();
					result.setStatus(Status.Failed);
					String errOperation = operation.toString();
					result.add(errOperation + " Operation is not supported.");
					item.setResult(result);
					continue;
				}

				for (String role : roles) {

					Map<String, Object> roleToUserValueAndOperationMap = new HashMap<>();
					Map<String, Object> roleToUserMap = new HashMap<>();
					List<Map<String, Object>> roleToUserList = new ArrayList<>();
					Map<String, Object> roleToUserListMap = new HashMap<>();

					roleToUserValueAndOperationMap.put("value", nativeIdentity);

					if (Operation.Add == operation)
						roleToUserValueAndOperationMap.put("operation", "ADD");
					else if (Operation.Remove == operation)
						roleToUserValueAndOperationMap.put("operation", "REMOVE");

					roleToUserMap.put("method", HTTP_METHOD.PATCH);
					// Each role becomes one PATCH operation on /Roles/<role>, with the user's id
					// as the single member value and ADD or REMOVE as the member operation.
					roleToUserMap.put("path", "/Roles/" + Util.otos(role));
					String bulkId = "RequestBulkID" + requestBulkId;
					roleToUserMap.put("bulkId", bulkId);
					segregatedRoleItems.put(bulkId, item);
					requestBulkId++;

					roleToUserList.add(roleToUserValueAndOperationMap);
					roleToUserListMap.put("members", roleToUserList);
					roleToUserMap.put("data", roleToUserListMap);				
					rolesList.add(roleToUserMap);
				}
			}
		}
		// Stays null when no role operations were built, which makes updateUserRoles skip the bulk
		// request.
		String requestBody = null;
		if (!Util.isEmpty(rolesList)) {
			Map<String, Object> rolesMap = new HashMap<>();
			rolesMap.put("Operations", rolesList);

			requestBody = JsonUtil.toJson(rolesMap);
		}
		return requestBody;
	}
	
	/**
	 * <p>
	 * Method to delete the user. Delete is only performed when it is enabled through
	 * an attribute of the connector configuration, otherwise it is not supported.
	 * </p>
	 * 
	 * @param nativeIdentifier
	 *            contains the users native identifier
	 * @param options
	 *            contains nothing but is for the interface method
	 */
	public Result deleteUser(String nativeIdentifier, Map<String, Object> options) {
		// Deletion runs only when the connector attribute enableDeleteUserAccount is true.
		// Otherwise an UnsupportedOperationException with a localized message is thrown and no
		// request is sent.
		Result result = new Result(Result.Status.Committed);
		boolean isdeleteUserAccountEnable = Util.otob(config.getAttribute("enableDeleteUserAccount"));
		if (isdeleteUserAccountEnable) {
			EndpointConfig endpointConfig = oracleERPCloudService.createEndpointForDeleteUser(nativeIdentifier);
			oracleERPCloudService.executeEndPoint(endpointConfig, config.getConfig());
			logger.info(()->"User with User Id " + nativeIdentifier + " deleted successfully.");
		} else {
			throw new UnsupportedOperationException(
					new Message("err_msg_oracle_erp_delete_operation_not_supported", new Object[0]).getLocalizedMessage());
		}

		return result;
	}
	/**
	 * <p>
	 * Method represents the mechanism to enable or disable the user.
	 * </p>
	 * 
	 * @param nativeIdentifier
	 *            contains the users native identifier
	 * 
	 * @param options
	 *            contains nothing but is for the interface method
	 *
	 * @param operation
	 *            "enable" or "disable"
	 */
	public Result updateUser(String nativeIdentifier, Map<String, Object> options, String operation) {
		// Sends only the core schema and the active flag: "disable" sets it false and "enable"
		// sets it true. Any other operation value sends a body holding only the schemas. userName
		// is then taken from the "User Name" key of the first returned resource.
		Result result = new Result(Result.Status.Committed);
		Map<String, Object> userAttrsMap = new HashMap<String, Object>();
		List<String> schemasList = Arrays.asList(new String[] { "urn:scim:schemas:core:2.0:User" });
		userAttrsMap.put("schemas", schemasList);
		if ("disable".equals(operation)) {
			userAttrsMap.put("active", false);
		} else if ("enable".equals(operation)) {
			userAttrsMap.put("active", true);
		}
		String requestBody = JsonUtil.toJson(userAttrsMap);
		EndpointConfig ep = oracleERPCloudService.createEndpointForUpdateUser(nativeIdentifier, requestBody);
		List<Resource> resourceList = oracleERPCloudService.executeEndPoint(ep, config.getConfig());
		if (!Util.isEmpty(resourceList)) {
			Resource resource = resourceList.get(0);
			this.userName = Util.otos(resource.get("User Name"));
		}
		logger.debug(()->"User updated successfully " + this.userName);

		return result;
	}
	
}
