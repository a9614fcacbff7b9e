package eldevan.connector.servicenow;

import connector.common.Util;
import connector.common.logging.ConnectorLogger;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import eldevan.AbstractConnector;
import eldevan.ConnectorException;
import eldevan.InvalidRequestException;
import eldevan.Item;
import eldevan.Result;

public class ServiceNowConnector extends AbstractConnector {
	private static ConnectorLogger log;

	private boolean _manageRolesForGroups;

	private boolean isAddGroupRoleFailed;

	private boolean useImportSetApiInDelete;

	/**
	 * When no endpoint is configured, no request is made and no success message is logged.
	 */
	private void addRoleOnGroup(String groupId, String roleId) {
		log.info(() -> {
			return "Adding the role '" + roleId + "' to the group '" + groupId + "'.";
		});
		String endPoint = null;
		Map<String, Object> jsonObj = new HashMap<String, Object>();
		jsonObj.put("group", groupId);
		jsonObj.put("role", roleId);
		endPoint = this.getEndPointUrl("x_sapo_iiq_connect_sysgrouphasrole");
		if (!Util.isNullOrEmpty(endPoint)) {
			this.executeRequest(endPoint, jsonObj);
			log.info(() -> {
				return "The role '" + roleId + "' has been assigned successfully " 
						+ "to the group '" + groupId + "'.";
			});
		}
	}
	

	@Override
	public Result update(String nativeIdentifier, List<Item> items) {
		// The overall status starts as Committed and is never changed here. Per-item failures and
		// not-found warnings are reported alongside it.
		Result result = new Result(Result.Status.Committed);
		Map<String, Object> attrMap = new HashMap<>();
		List<String> warningMessages = new ArrayList<String>();
		try {
			this.getConfigParam();
			this.getRestService();
			this.holdSession();
			// The current roles and groups are read once, before any item is applied, so later
			// items are compared against this snapshot and not against changes made earlier in the
			// loop.
			Map<String, Object> identifierMap = this.read(nativeIdentifier);
			List<String> existingRole = (List<String>) identifierMap.get("roles");
			List<String> existingGroup = (List<String>) identifierMap.get("groups");
			for (Item item : items) {
				String name = item.getName();
				Object value = item.getValue();
				Item.Operation op = item.getOperation();
				switch (op) {
					case Add: {
						// An Add is ignored when objectType is neither "account" nor "group". Set
						// and Remove do not check objectType.
						if ("account".equals(objectType)) {
							if (!Util.isNullOrEmpty(name)) {
								if (name.equalsIgnoreCase("groups")) {
									// The given groups replace the current ones: missing ones are removed, new ones added
									if (value != null) {
										List<String> groupList = Util.otol(value);
										List<String> removeGroupItem = new ArrayList<String>();
										if (!Util.isEmpty(existingGroup)) {
											removeGroupItem.addAll(existingGroup);
											// removeAll drops every occurrence of each requested
											// group, leaving only groups the user holds but were
											// not requested.
											removeGroupItem.removeAll(groupList);
											for (String removableGroup : removeGroupItem) {
												if (!Util.isNullOrEmpty(removableGroup)) {
													this.removeGroupFromUser(nativeIdentifier, removableGroup);
												}
											}
										}
										for (String group : groupList) {
											if (!Util.isNullOrEmpty(group) && (Util.isEmpty(existingGroup)
												|| !existingGroup.contains(group))) {
												this.addGroupOnUser(nativeIdentifier, group);
												// The failure flag is read right after each add. It
												// marks only this item as failed, and the overall
												// result stays Committed.
												if (this.isAddGroupRoleFailed) {
													Result itemResult = new Result(Result.Status.Failed);
													itemResult.setMessages(new ArrayList<String>(
														Arrays.asList(new String[] { "Group assignement failed because of group id "
														 + group + " is not present on the ServiceNow instance." })));
													item.setResult(itemResult);
												}
											}
										}
									} 
								} else if (name.equalsIgnoreCase("roles")) {
									if (value != null) {
										List<String> roleList = Util.otol(value);
										List<String> removeRoleItem = new ArrayList<String>();
										if (!Util.isEmpty(existingRole)) {
											removeRoleItem.addAll(existingRole);
											removeRoleItem.removeAll(roleList);
											for (String removableRole : removeRoleItem) {
												if (!Util.isNullOrEmpty(removableRole)) {
													this.removeRoleFromUser(nativeIdentifier, removableRole);
												}
											}
										}
										for (String role : roleList) {
											if (!Util.isNullOrEmpty(role) 
												&& (Util.isEmpty(existingRole) || !existingRole.contains(role))) {
												this.addRoleOnUser(nativeIdentifier, role);
												if (this.isAddGroupRoleFailed) {
													Result itemResult = new Result(Result.Status.Failed);
													itemResult.setMessages(new ArrayList<String>(
															Arrays.asList(new String[] { "Role assignement failed because of role id " + 
															 							 role + " is not present on the ServiceNow instance." })));
													item.setResult(itemResult);
												}
											}
										}
									}
								} else if (name.equals("*password*")) {
									if (value != null) {
										attrMap.put("password", value);
									}
								} else {
									if (value != null) {
										attrMap.put(name, value);
									} else {
										// A null value is sent as a single space, so the field
										// still appears in the request.
										attrMap.put(name, " ");
									}
								}
							}
						} else if ("group".equals(objectType)) {
							// Without _manageRolesForGroups, a "roles" item falls through to the
							// plain attribute branch below and is sent as a group field.
							if (name.equalsIgnoreCase("roles") && this._manageRolesForGroups) {
								List<String> grpRoles = this.getGroupRole(nativeIdentifier);
								// A null value means "remove every role", which is rejected when
								// the group has none to remove.
								if (value == null && Util.isEmpty(grpRoles)) {
									throw new ConnectorException("No roles attached to the group '" + 
																			nativeIdentifier + "'.", null, null);
								}
								if (value == null && !Util.isEmpty(grpRoles)) {
									for (String role : grpRoles) {
										this.removeRoleFromGroup(nativeIdentifier, role);
									}
								} else {
									List<String> updateGrpRole = new ArrayList<String>();
									if (value instanceof String) {
										String role = value.toString();
										if (!Util.isNullOrEmpty(role)) {
											updateGrpRole.add(role);
										}
									} else if (value instanceof List) {
										updateGrpRole = (List<String>) value;
									}
									List<String> removeGrpRole = null;
									if (!Util.isEmpty(grpRoles)) {
										removeGrpRole = new ArrayList<String>(grpRoles);
										if (!Util.isEmpty(updateGrpRole)) {
											removeGrpRole.removeAll(updateGrpRole);
										}
									}
									List<String> addGrpRole = null;
									if (!Util.isEmpty(updateGrpRole)) {
										addGrpRole = new ArrayList<String>(updateGrpRole);
										if (!Util.isEmpty(grpRoles)) {
											addGrpRole.removeAll(grpRoles);
										}
									}
									// Runs only when the requested roles hold the same members as
									// the current ones but the lists still differ, e.g. in order
									// or duplicates. Current [a, b] and requested [b, a] sends
									// both a and b through addRoleOnGroup again.
									if (Util.isEmpty(removeGrpRole) && Util.isEmpty(addGrpRole) && !grpRoles.equals(updateGrpRole)) {
										for (String role : updateGrpRole) {
											if (!Util.isNullOrEmpty(role)) {
												this.addRoleOnGroup(nativeIdentifier, role);
											}
										}
									}
									if (!Util.isEmpty(removeGrpRole)) {
										for (String Role : removeGrpRole) {
											if (!Util.isNullOrEmpty(Role)) {
												this.removeRoleFromGroup(nativeIdentifier, Role);
											}
										}
									}
									if (!Util.isEmpty(addGrpRole)) {
										for (String Role : addGrpRole) {
											if (!Util.isNullOrEmpty(Role)) {
												this.addRoleOnGroup(nativeIdentifier, Role);
											}
										}
									}
								} 
							} else if (name != null) {
								if (value != null) {
									attrMap.put(name, value);
								} else {
									attrMap.put(name, " ");
								}
							} 
						} 
						break;
					}
					case Set: {
						// Unlike Add, Set on groups or roles only adds entries that are not yet
						// present and never removes any.
						if (value != null) {
							if (name.equalsIgnoreCase("groups")) {
								if (value != null) {
									List<String> groupList = Util.otol(value);
									for (String group : groupList) {
										if (!Util.isNullOrEmpty(group) && (Util.isEmpty(existingGroup) || !existingGroup.contains(group))) {
											this.addGroupOnUser(nativeIdentifier, group);
											if (this.isAddGroupRoleFailed) {
												Result itemResult = new Result(Result.Status.Failed);
												itemResult.setMessages(
													  new ArrayList<String>(Arrays.asList(new String[] { "Group assignement failed because of group id " + 
													 												  group + " is not present on the ServiceNow instance." })));
												item.setResult(itemResult);
											}
										}
									}
								} 
							} else if (name.equalsIgnoreCase("roles")) {
								List<String> roleList = Util.otol(value);
								for (String role : roleList) {
									if (!Util.isNullOrEmpty(role) && (Util.isEmpty(existingRole) || !existingRole.contains(role))) {
										this.addRoleOnUser(nativeIdentifier, role);
										if (this.isAddGroupRoleFailed) {
											Result itemResult = new Result(Result.Status.Failed);
											itemResult.setMessages(new ArrayList<String>(Arrays.asList(new String[] { "Role assignement failed because of role id " + 
																																	 role + " is not present on the ServiceNow instance." })));
											item.setResult(itemResult);
										}
									}
								}
							} else if (name.equals("*password*")) {
								attrMap.put("password", value);
							} else {
								attrMap.put(name, value);
							}
						} 
						break;
					}
					case Remove: {
						if (value != null) {
							if (name.equalsIgnoreCase("groups")) {
								List<String> groupList = Util.otol(value);
								for (String group : groupList) {
									if (!Util.isNullOrEmpty(group)) {
										// A group the user does not hold is not treated as an
										// error. It is logged and returned as a warning message.
										if (!Util.isEmpty(existingGroup) && existingGroup.contains(group)) {
											this.removeGroupFromUser(nativeIdentifier, group);
										} else {
											String groupNotFound = "The Group '" + group + "'" + 
																				  " " + "was not found in the ServiceNow instance.";
											log.warn(() -> {
												return groupNotFound;
											});
											warningMessages.add(groupNotFound);
											// The same list is set again after each warning, so
											// the result ends up holding every warning collected.
											result.setMessages(warningMessages);
										}
									}
								}
							} else if (name.equalsIgnoreCase("roles")) {
								List<String> roleList = Util.otol(value);
								for (String role : roleList) {
									if (!Util.isNullOrEmpty(role)) {
										if (!Util.isEmpty(existingRole) && existingRole.contains(role)) {
											this.removeRoleFromUser(nativeIdentifier, role);
										} else {
											String roleNotFound = "The Role '" + role + "'" + 
																					" " + "was not found in the ServiceNow instance.";
											log.warn(() -> {
												return roleNotFound;
											});
											warningMessages.add(roleNotFound);
											result.setMessages(warningMessages);
										}
									}
								}
							} else {
								attrMap.put(name, value);
							}
						} 
						break;
					}
					default: {
						throw new InvalidRequestException("Unknown operation: " + op, 
														  "Ensure the provisioning plan is configured with correct operation code.", null);
					}
				}
			}
			// Plain attributes collected above are sent in one request
			if (!Util.isEmpty(attrMap)) {
				String endPoint = null;
				// The identifier is added under a type-specific key so the request targets the
				// right user or group record.
				if ("account".equals(objectType)) {
					attrMap.put("user_sys_id", nativeIdentifier);
					endPoint = this.getEndPointUrl("x_sapo_iiq_connect_sysuser");
				} else if ("group".equals(objectType)) {
					attrMap.put("group_sys_id", nativeIdentifier);
					endPoint = this.getEndPointUrl("x_sapo_iiq_connect_sysusergroup");
				}
				// When no endpoint is configured, the collected attributes are silently not sent.
				if (!Util.isNullOrEmpty(endPoint)) {
					final String response = this.executeRequest(endPoint, attrMap);
					log.diag(() -> {
						return "Update " + this.objectType + " provisioning operation is completed. " 
								+ "Response - " + response;
					});
				}
			}
		}catch (ConnectorException e) {
			log.error(() -> {
				return "Failed to update the " + this.objectType + ": " + nativeIdentifier + ".";
			}, e);
			// Connector exceptions are passed on as they are. Any other exception is wrapped below
			// with the object type and identifier.
			throw e;
		} catch (Exception e) {
			final ConnectorException ex = new ConnectorException(
				"Failed to update the " + this.objectType + ": " + nativeIdentifier + ".", null, e);
			log.error(() -> {
				return ex.getMessage();
			}, ex);
			throw ex;
		}
		// Runs outside the try block, so a failure while reading back the updated object is not
		// wrapped or logged here.
		if (!Util.isNullOrEmpty(nativeIdentifier)) {
			Map<String, Object> resultMap = this.read(nativeIdentifier);
			if (!Util.isEmpty(resultMap)) {
				result.setObject(resultMap);
			}
		}
		return result;
	}

	
	private void removeRoleFromGroup(final String groupId, final String roleId) {
		log.info(() -> {
			return "Removing the role '" + roleId + "' from the group '" + groupId + "'.";
		});
		// Looks up the sys_id of the group-role link row. When no link row is found, nothing is
		// deleted and no success message is logged.
		String sysId = this.getSysID(groupId, roleId, "sys_group_has_role",
									 "group", "role");
		if (!Util.isNullOrEmpty(sysId)) {
			String endPoint = null;
			// Deletes either through the import set endpoint with the sys_id in the body, or
			// directly on the table by sys_id.
			if (this.useImportSetApiInDelete) {
				Map<String, Object> jsonObj = new HashMap<String, Object>();
				jsonObj.put("sys_id", sysId);
				endPoint = this.getEndPointUrl("x_sapo_iiq_connect_sysgrouphasrole_d");
				if (!Util.isNullOrEmpty(endPoint)) {
					this.removeItem(endPoint, jsonObj);
				}
			} else {
				endPoint = this.getEndPointUrl("sys_group_has_role");
				if (!Util.isNullOrEmpty(endPoint)) {
					this.removeItem(endPoint, sysId);
				}
			}
			log.info(() -> {
				return "The role '" + roleId + "' has been removed successfully from the group '" 
						+ groupId + "'.";
			});
		}
	}


}
