package eldevan.connector.servicenow;

import connector.common.Util;
import connector.common.logging.ConnectorLogger;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import eldevan.AbstractConnector;
import eldevan.AuthenticationFailedException;
import eldevan.ConnectorException;
import eldevan.InvalidConfigurationException;
import eldevan.Item;
import eldevan.ObjectNotFoundException;
import eldevan.Result;
import eldevan.connector.servicenow.request.GetRecordsRequest;
import eldevan.connector.servicenow.response.GetRecordsResponse;

/**
 * Connector for a ServiceNow instance.
 */
public class ServiceNowConnector extends AbstractConnector {

	/**
	 * Logger object
	 */
	private static ConnectorLogger log;

	/**
	 * String, holds username.
	 */
	private String _username;

	/**
	 * String, holds password.
	 */
	private String _password;

	/**
	 * ServiceNow rest Client
	 */
	private ServiceNowRestClient snowClient;

	/**
	 * boolean value for group role
	 */
	private boolean _manageRolesForGroups;

	/**
	 * Page size for pagination
	 */
	private Integer _pageSize;

	private boolean isAddGroupRoleFailed;

	protected boolean isCreateAccount;

	/**
	 * This method Returns the role ids of the provided group.
	 * 
	 * @param groupId The SysId of the group.
	 * @return The list of roleIds.
	 */
	private List<String> getGroupRole(String groupId) {
		// This stays null, not empty, when no role id is found, so callers get null for a group
		// without roles.
		List<String> roleIds = null;
		try {
			Integer offset = null;
			do {
				String sysuserRoleUrl = getEndPointUrl("sys_group_has_role");
				GetRecordsRequest request = new GetRecordsRequest(sysuserRoleUrl);

				request.addParam("sysparm_fields", "role.sys_id");

				// add granted by in query
				String sysparmQuery = "group" + "=" + groupId
						+ "^" + "granted_by"
						+ "=" + null;

				request.addParam("sysparm_query", sysparmQuery);
				request.addParam("sysparm_limit", _pageSize.toString());
				request.addParam("sysparm_offset", offset != null ? String.valueOf(offset) : "0");

				// do service request here
				GetRecordsResponse response = snowClient.query(request, "");

				// calculate the new offset
				offset = getOffset(response, offset);

				if (response != null) {
					// check if response has error
					Map<String, String> error = (Map<String, String>) response.getError();
					if (error != null) {
						// build error message
						String message = (String) error.get("message");

						if (!Util.isNullOrEmpty(message) && message.equals("No Record found")) {
							log.debug(() -> "No role is attached to the group '" + groupId + "'.");
						}
					} else {
						List<Object> jsonArray = (List<Object>) response.getResults();
						if (jsonArray != null) {
							for (Object obj : jsonArray) {
								if (obj instanceof Map) {

									Map<String, String> jsonObject = (Map<String, String>) obj;
									if (jsonObject != null) {
										String roleId = jsonObject.get("role.sys_id");
										if (!Util.isNullOrEmpty(roleId)) {
											if (roleIds == null) {
												roleIds = new ArrayList<>();
											}
											roleIds.add(roleId);
										}
									}
								}
							}
						}
					}
				}
			} while (offset != null);
		} catch (Exception e) {

			// Any failure, on any page, ends the loop. Roles gathered from earlier pages are still
			// returned. Messages holding "No Record found" or "404" are treated as a group with no
			// roles and logged only at debug level.
			if (e.getMessage() != null && (e.getMessage().contains("No Record found")
					|| e.getMessage().contains(String.valueOf(404)))) {
				log.debug(() -> "No role is attached to the group '" + groupId + "'.");
			} else {
				log.warn(() -> "Read groups failed for the user '" + groupId + "'. " + e.getMessage());
			}
		}
		// The lambda needs an effectively final copy, because roleIds is reassigned inside the
		// loop.
		List<String> effectiveFinalList = roleIds;
		log.debug(() -> "The group '" + groupId + "' has these role mebmbers : " + effectiveFinalList + "");

		return roleIds;
	}

	@Override
	public Map<String, Object> authenticate(String nativeIdentifier, String password) {
		String userName = null;
		Map<String, Object> resultMap = null;
		GetRecordsRequest request;
		String url = null;
		GetRecordsResponse response = null;
		try {
			// Validate
			if (Util.isNullOrEmpty(nativeIdentifier) || Util.isNullOrEmpty(password)) {
				throw new InvalidConfigurationException("Provide right credentials.", null, null);
			}
			// Get the connector's configuration parameters
			getConfigParam();

			// Get the ServiceNow Rest Service
			getRestService();

			// Hold session when ServiceNowRestClient obj initiated
			holdSession();

			// This is the first of two lookups. It reads user_name by the record id in the path,
			// and a blank or missing name means the account does not exist.
			url = getEndPointUrl("sys_user");
			request = new GetRecordsRequest(buildResourcePath(url, nativeIdentifier));
			request.addParam("sysparm_fields", "user_name");
			response = snowClient.query(request, "");
			if (response != null) {
				Map<String, String> jsonObject = (Map<String, String>) response.getResultObject();
				if (jsonObject != null) {
					userName = jsonObject.get("user_name");
				}
			}

			if (Util.isNullOrEmpty(userName)) {
				throw new ObjectNotFoundException("The " + objectType + " '" + nativeIdentifier + "' "
						+ "was not found in the ServiceNow instance.", null, null);
			}

			// The credentials are stored before the second query. If that query fails, they stay
			// set.
			this._username = userName;
			this._password = password;

			String sysUser = getEndPointUrl("sys_user");
			request = new GetRecordsRequest(sysUser);
			request.addParam("sysparm_query",
					"user_name" + "=" + this._username);
			// The second query asks for display values. The map is built from the last result row,
			// because each row overwrites resultMap.
			request.addParam("sysparm_display_value", "true");

			// do service request here
			response = snowClient.query(request, "");

			if (response != null) {
				// check if response has error
				Map<String, String> error = (Map<String, String>) response.getError();
				if (error != null) {
					// build error message
					String message = (String) error.get("message");

					if (!Util.isNullOrEmpty(message) && message.equals("No Record found")) {
						throw new ObjectNotFoundException("The " + objectType + " '" + nativeIdentifier + "' "
								+ "was not found in the ServiceNow instance.", null, null);
					}
					throw new ConnectorException(
							"Request execution failed. Output: " + message, null, null);
				}
				List<Object> jsonArray = (List<Object>) response.getResults();
				if (jsonArray != null) {
					for (Object obj : jsonArray) {
						Map<String, Object> jsonObject = (Map<String, Object>) obj;
						resultMap = parseJsonToMap(jsonObject, config.getSchema("account"));
					}
				}
			}

			if (Util.isEmpty(resultMap)) {
				throw new ConnectorException("Request execution failed.", null, null);
			}

		} catch (ConnectorException e) {
			// Connector exceptions are rethrown unchanged. Any other exception is wrapped in an
			// AuthenticationFailedException.
			log.error(() -> "Authentication failed for the account '" + nativeIdentifier + "'. ", e);
			throw e;
		} catch (Exception e) {
			AuthenticationFailedException ex = new AuthenticationFailedException(
					"Authentication failed for the account '" + nativeIdentifier + "'. ", null, e);
			log.error(ex::getMessage, ex);
			throw ex;
		}
		return resultMap;
	}

	@Override
	public Result create(String nativeIdentifier, List<Item> items) {
		Result result = new Result(Result.Status.Committed);
		Map<String, Object> attrMap = new HashMap<>();
		String response = "";
		// This is set on entry, before any validation, and it stays true even when creation fails.
		isCreateAccount = true;
		try {
			// Get the connector's configuration parameters
			getConfigParam();

			// Get the ServiceNow Rest Service
			getRestService();

			// Hold session when ServiceNowRestClient obj initiated
			holdSession();
			List<Item> groupList = new ArrayList<>();
			List<Item> roleList = new ArrayList<>();
			for (Item item : items) {
				String name = item.getName();
				Object value = item.getValue();
				// Items with a null value are dropped. The password name must match exactly, while
				// groups and roles match ignoring case.
				if (value != null) {
					if (name.equals("*password*")) {
						attrMap.put("password", value);
					} else if (name.equalsIgnoreCase("groups")) {
						groupList.add(item);
					} else if (name.equalsIgnoreCase("roles")) {
						roleList.add(item);
					} else {
						attrMap.put(name, value);
					}
				}
			}

			String endPoint = null;
			// a fixed dummy sys id is sent with the new record
			if ("account".equals(objectType)) {
				attrMap.put("user_sys_id", "11111");
				endPoint = getEndPointUrl("x_sapo_iiq_connect_sysuser");
			} else if ("group".equals(objectType)) {
				attrMap.put("group_sys_id", "11111");
				endPoint = getEndPointUrl("x_sapo_iiq_connect_sysusergroup");
			}

			// For an object type other than account or group, nothing is sent. Read is still
			// called below with an empty response.
			if (!Util.isNullOrEmpty(endPoint)) {
				response = this.executeRequest(endPoint, attrMap);
				if (!Util.isNullOrEmpty(response)) {
					// The text returned by the create request is used as the new record's id for
					// the membership requests below.
					if ("account".equals(objectType)) {
						if (!Util.isEmpty(groupList)) {
							for (Item groupItem : groupList) {
								Object groups = groupItem.getValue();

								List<String> lstGroups = Util.otol(groups);
								for (String groupId : lstGroups) {
									addGroupOnUser(response, groupId);
									// The flag is checked after every id. Each failure replaces
									// the item's result, so only the last failing id appears in
									// its message.
									if (isAddGroupRoleFailed) {
										Result res = new Result(Result.Status.Failed);
										res.setMessages(new ArrayList<String>(Arrays.asList(
												"Group assignement failed because of group id " + groupId
														+ " is not present on the ServiceNow instance.")));
										groupItem.setResult(res);
									}
								}
							}
						}
						if (!Util.isEmpty(roleList)) {
							for (Item roleItem : roleList) {
								Object roles = roleItem.getValue();
								List<String> lstRoles = Util.otol(roles);
								for (String roleId : lstRoles) {
									addRoleOnUser(response, roleId);
									if (isAddGroupRoleFailed) {
										Result res = new Result(Result.Status.Failed);
										res.setMessages(new ArrayList<String>(Arrays.asList(
												"Role assignement failed because of role id " + roleId
														+ " is not present on the ServiceNow instance.")));
										roleItem.setResult(res);
									}
								}
							}
						}
					} else if ("group".equals(objectType) && _manageRolesForGroups) {
						if (!Util.isEmpty(roleList)) {
							for (Item roleItem : roleList) {
								Object roles = roleItem.getValue();
								List<String> lstlRoles = Util.otol(roles);
								for (String roleId : lstlRoles) {
									addRoleOnGroup(response, roleId);
								}
							}
						}
					}
				}
			}

		} catch (ConnectorException e) {
			log.error(() -> "Failed to create the " + objectType + ". " + e.getMessage(), e);
			throw e;
		} catch (Exception e) {
			ConnectorException ex = new ConnectorException("Failed to create the " + objectType + ". ", null, e);
			log.error(() -> "Failed to create the " + objectType + ". ", ex);
			throw ex;
		}
		// This read runs outside the try block, so its errors are not wrapped or logged here.
		Map<String, Object> resultMap = this.read(response);
		result.setObject(resultMap);
		return result;
	}

	/**
	 * This posts one membership record that links the user id to the group id. Nothing is sent
	 * when the endpoint is empty.
	 */
	private void addGroupOnUser(String sysId, String groupId) {
		log.info(() -> "Adding the group '" + groupId + "' to the user '" + sysId + "'.");
		Map<String, Object> jsonObj = new HashMap<>();
		String endPoint = null;
		endPoint = getEndPointUrl("x_sapo_iiq_connect_sysusergrmember");
		jsonObj.put("user", sysId);
		jsonObj.put("group", groupId);
		if (!Util.isNullOrEmpty(endPoint)) {
			this.executeRequest(endPoint, jsonObj);
			if (!isAddGroupRoleFailed) {
				log.info(() -> "The group '" + groupId + "' has been assigned successfully to the user '" + sysId
						+ "'.");
			}
		}
	}

	/**
	 * This posts one record that links the user id to the role id. Nothing is sent when the
	 * endpoint is empty.
	 */
	private void addRoleOnUser(String sysId, String roleId) {
		log.info(() -> "Adding the role '" + roleId + "' to the user '" + sysId + "'.");
		Map<String, Object> jsonObj = new HashMap<>();
		String endPoint = null;
		endPoint = getEndPointUrl("x_sapo_iiq_connect_sysuserhasrole");
		jsonObj.put("user", sysId);
		jsonObj.put("role", roleId);
		if (!Util.isNullOrEmpty(endPoint)) {
			this.executeRequest(endPoint, jsonObj);
			if (!isAddGroupRoleFailed) {
				log.info(() -> "The role '" + roleId + "' has been assigned successfully to the user '" + sysId + "'.");
			}
		}
	}

}
