package eldevan.connector;
import connector.common.Util;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import eldevan.AbstractConnector;
import eldevan.ConnectorException;
import eldevan.Item;
import eldevan.ObjectNotFoundException;
import eldevan.Result;
import eldevan.rest.RestApi;
import eldevan.rest.request.UpdateRequest;
import eldevan.tools.Message;

import org.apache.commons.collections.ListUtils;
import org.apache.commons.logging.Log;

public class DropBoxConnector extends AbstractConnector {

	private static Log log;

	public static final List<String> MEMBER_SET_PERMISSION_ERROR_MESSAGES;

	public static final List<String> GROUP_MEMBERS_ADD_ERROR_MESSAGES;

	public static final List<String> MEMBER_SET_PROFILE_ERROR_MESSAGES;

	public static final List<String> GROUP_MEMBERS_REMOVE_ERROR_MESSAGES;

	/**
	 * The "members" entry is handled by setMemberAndOwnerToGroupResourceObject. Other keys are
	 * kept only if they are schema attributes, and their values are stored as strings.
	 */
	private Map<String, Object> parseGroupJsonObject(
			Map<String, Object> groupobject) {
        Map _result;
        List _attributes;
        Set _objmap;
        Iterator _iterator;
        java.util.Map.Entry _entity;
        String _attrKey;
        String _attrValue;
        Map result = new HashMap();
        _attributes = getSchemaAttributeList();
        _objmap = groupobject.entrySet();
        _iterator = _objmap.iterator();
        do
        {
            if(!_iterator.hasNext())
                break;
            _entity = (java.util.Map.Entry)_iterator.next();
            _attrKey = (String)_entity.getKey();
            if(Util.isNotNullOrEmpty(_attrKey) && _attrKey.equals("members"))
            {
                setMemberAndOwnerToGroupResourceObject(_entity, result);
            } else
            if(Util.isNotNullOrEmpty(_attrKey) && _attributes.contains(_attrKey))
            {
                _attrValue = _entity.getValue().toString();
                result.put(_attrKey, _attrValue);
            }
        } while(true);
        _result = result;
        return _result;

	}


	/**
	 * Applies each item in order and records failures on the item. For groups, membership changes
	 * are batched and applied after the loop. The overall status stays Committed unless an error
	 * escapes the per-item handling.
	 */
	public Result update(String nativeIdentifier, List<Item> items)
			throws ConnectorException, ObjectNotFoundException {

		
		Result result = new Result(Result.Status.Committed);
		RestApi restApi = null;
		UpdateRequest updateRequest = null;
		Map attrMap = null;
		Set grpMemberSet = new HashSet();
		Set grpOwnerSet = new HashSet();
		boolean isMembers = false;
		boolean isOwners = false;
		try {
			if (Util.isNullOrEmpty(nativeIdentifier)) {
				if (log.isDebugEnabled())
					log.debug((new StringBuilder(String
							.valueOf(getObjectType())))
							.append("Native Identity is null or empty")
							.toString());
				return null;
			}
			// A failed read is retried when shouldRetry allows it; otherwise it becomes a
			// ConnectorException.
			attrMap = read(nativeIdentifier);
		} catch (Exception e) {
			if (shouldRetry(e))
				return new Result(Result.Status.Retry);
			else
				throw new ConnectorException(e.getMessage());
		}
		// An empty read means the object does not exist.
		if (Util.isEmpty(attrMap))
            throw new ObjectNotFoundException(nativeIdentifier);
		try {
			restApi = getRestService();
		} catch (Exception e) {
			if (log.isErrorEnabled()) {
				log.error("Exception occurred while fetching rest client. ");
				throw new ConnectorException(e);
			}
		}
		try {
            log.debug(new StringBuilder("Object type:").append(getObjectType()).toString());

			int roleCounter = 0;
			for (Iterator iterator = items.iterator(); iterator.hasNext();) {
				Item item = (Item) iterator.next();
				try {
					Map map = new HashMap();
					String name = item.getName();
					Object value = item.getValue();
					Item.Operation ops = item.getOperation();
					log.debug((new StringBuilder("trying to update item: "))
							.append(name).append(" with value: ")
							.append(value).append(" op:").append(ops)
							.toString());

					// These four profile fields are sent under a "new_" prefix; for example
					// "email" becomes "new_email". The names "role" and "groups" keep their plain
					// names, so the checks below still match them.
					if (name.equals("email")
							|| name.equals("given_name")
							|| name.equals("surname")
							|| name.equals("external_id")) {
						name = new StringBuilder("new_").append(name)
								.toString();
					}

					if (Util.isNotNullOrEmpty(name)) {
						// Only non-empty strings, Booleans and Lists reach the map. For a null or
						// empty value the map stays empty, so map.get(name) on the group path
						// below returns null and nothing is collected.
						if (value instanceof String
								&& Util.isNotNullOrEmpty(value.toString()))
							map.put(name, value.toString());
						else if (value instanceof Boolean)
							map.put(name, ((Boolean) value).booleanValue());
						else if (value instanceof java.util.List)
							map.put(name, (List) value);

					}
					log.debug((new StringBuilder("trying to update item: "))
							.append(name).append(" with value: ")
							.append(value).append(" op:").append(ops)
							.toString());

					List listValue = new ArrayList<Object>();
					if(value instanceof List)
						listValue = (List)value;
					if ("account".equals(this.getObjectType())) {
						// Cases 1 and 2 add or set values; case 3 removes them.
						switch ($SWITCH_TABLE$eldevan$Item$Operation()[ops.ordinal()]) {
						case 1:
						case 2:
							if (name.equals("role")) {
								// roleCounter counts role items across the whole call, so only the
								// first role item can succeed. A multi-valued role list also
								// fails, but it still bumps the counter, so a later role item
								// fails too. For example, role=[a] then role=[b] leaves the second
								// item Failed.
								boolean isOnlyRole = ++roleCounter > 1;
								if(isOnlyRole || listValue.size() > 1) {
									log.error("Only one role can be assigned to the user");
									Result localRoleResult = new Result(Result.Status.Failed);
					                localRoleResult.add((new Message("err_msg_dropbox_only_one_role_can_be_assigned_to_the_user", new Object[0])).toString());
					                item.setResult(localRoleResult);
									continue;
								}
								
								// A one-element list is replaced by its element, so toString()
								// sends the bare value, for example "x" rather than "[x]".
								if(listValue.size() == 1) 
									value = listValue.get(0);
								
								Map requestInputMap = new HashMap();
                                requestInputMap.put("user",getUserToCreateReq(nativeIdentifier));
                                requestInputMap.put((new StringBuilder("new_")).append(name).toString(), value.toString());
                                Object jsonObj = prepareJsonRequest(requestInputMap);
                                updateRequest = new UpdateRequest("/members/set_admin_permissions", jsonObj);
                                
                                try {
                                    restApi.update(updateRequest,"");
                                }  catch(Exception e) {
                                    log.error(e);
                                    // A non-null message means a known error, and the item is
                                    // marked Failed. Otherwise the exception is rethrown to the
                                    // per-item catch below, which maps 409 and common errors.
                                    String e1 = handleUpdateException(e, MEMBER_SET_PERMISSION_ERROR_MESSAGES);
                                    if(e1 != null) {
                                        Result pr = new Result(Result.Status.Failed);
                                        pr.add(e1);
                                        item.setResult(pr);
                                    } else {
                                        throw e;
                                    }
                                }
                                continue;
							} else if (name.equals("groups")) {
								List grouplst = new ArrayList();
								String groupidstr = null;
								if (value != null)
									if (value instanceof List)
										grouplst = getAsStringList(value);
									else {
										groupidstr = value.toString();
										grouplst.add(groupidstr);
									}
								// Each group gets its own request. A failure on one group is
								// recorded and the loop goes on. A later failure replaces the
								// earlier item result, because setResult is called again.
								for (Iterator iterator1 = grouplst.iterator(); iterator1
										.hasNext();) {
									String groupid_loc = (String) iterator1
											.next();
									try {
										log
												.debug((new StringBuilder(
														"adding members to groupid:"))
														.append(groupid_loc)
														.toString());

										updateRequest = new UpdateRequest(
												"/groups/members/add",
												generateAddMemToGrpReq(
														nativeIdentifier,
														groupid_loc));
										restApi.update(	updateRequest,"");

									} catch (Exception excp) {
										log.error(excp);
										Result itemResult = new Result(
												Result.Status.Failed);
										String errorStr = handleUpdateException(
												excp,
												GROUP_MEMBERS_ADD_ERROR_MESSAGES);
										if (errorStr == null) {
											String errorMsg = excp.getMessage();
	
											if (Util.isNotNullOrEmpty(errorMsg)) {
												if (errorMsg.contains("409")) {
													errorStr = (new Message(
															"err_msg_dropbox_updating_group_409",
															new Object[0]))
															.toString();
														}	else
															errorStr = handleCommonException(errorMsg);
											} else {
												errorStr = excp.toString();
											}
										}
										itemResult.add(errorStr);
										item.setResult(itemResult);
									}
								}
								continue;
							}

							// Any other account attribute is sent alone through set_profile,
							// together with the user selector.
							if (Util.isNotNullOrEmpty(name)) {
                                map.put("user",getUserToCreateReq(nativeIdentifier));
                                Object jsonObj = prepareJsonRequest(map);
                                updateRequest = new UpdateRequest("/members/set_profile", jsonObj);
                                try {
                                	restApi.update(updateRequest,"");
                                }  catch(Exception e) {
                                    log.error(e);
                                    String e1 = handleUpdateException(e, MEMBER_SET_PROFILE_ERROR_MESSAGES);
                                    if(e1 != null) 
                                    {
                                        Result pr = new Result(Result.Status.Failed);
                                        pr.add(e1);
                                        item.setResult(pr);
                                    } else {
                                        throw e;
                                    }
                                }
							}
							break;

						case 3:
							if (name.equals("groups")) {
								List grouplst = new ArrayList();
								String groupidstr = null;
								if (value != null)
									if (value instanceof List)
										grouplst = getAsStringList(value);
									else {
										groupidstr = value.toString();
										grouplst.add(groupidstr);
									}
								for (Iterator iterator1 = grouplst.iterator(); iterator1
										.hasNext();) {
									String groupid_loc = (String) iterator1
											.next();
									try {
										log
												.debug((new StringBuilder(
														"removing members from groupid:"))
														.append(groupid_loc)
														.toString());
										updateRequest = new UpdateRequest(
												"/groups/members/remove",
												generateRemoveMemToGrpReq(
														nativeIdentifier,
														groupid_loc));
										restApi.update(updateRequest,"");

									} catch (Exception excp) {
										log.error(excp);
										Result itemResult = new Result(
												Result.Status.Failed);
										String errorStr = handleUpdateException(
												excp,
												GROUP_MEMBERS_REMOVE_ERROR_MESSAGES);
										if (errorStr == null) {
                                            boolean delMemflag = false;
											String errorMsg = excp.getMessage();
											if (Util.isNotNullOrEmpty(errorMsg)) {
												// A 409 on remove triggers a re-read of the account.
												// If the group is still listed,
												// handleSpecificException throws and the item fails.
												// Otherwise the 409 counts as already removed, and
												// no item result is set.
												if (errorMsg.contains("409")) {
                                                    try
                                                    {
                                                        handleSpecificException(nativeIdentifier, item);
                                                        delMemflag = true;
                                                    } catch(Exception exce) {
                                                        log.error(exce);
                                                        errorStr = exce.getMessage();
                                                    }
													
												}	else
													errorStr = handleCommonException(errorMsg);
											} else {
												errorStr = excp.toString();
											}
                                            // delMemflag is true only when the 409 was accepted as
                                            // already removed, so no failure is recorded.
                                            if(!delMemflag) {
                                                itemResult.add(errorStr);
                                                item.setResult(itemResult);
                                            }
                                        }
										else
										{
											itemResult.add(errorStr);
											item.setResult(itemResult);
										}
									}
								}
								continue;
							}


							if (name.equals("role")) {
								if ("member_only".equals(value)) {
									Result itemResult = new Result(Result.Status.Failed);
									itemResult.add("err_msg_dropbox_minimum_permission_cannot_be_removed");
									item.setResult(itemResult);
								}
								Map requestInputMap = new HashMap();
                                requestInputMap.put("user",getUserToCreateReq(nativeIdentifier));
                                // Removing a role always resets the user to "member_only". A
                                // request to remove "member_only" itself is marked Failed first.
                                requestInputMap.put((new StringBuilder("new_")).append(name).toString(),"member_only");
                                Object jsonObj = prepareJsonRequest(requestInputMap); 
                                updateRequest = new UpdateRequest("/members/set_admin_permissions", jsonObj);
                                try {
                                	restApi.update(updateRequest,"");

                                }catch(Exception e) {
                                    log.error(e);
                                    Result itemResult = new Result(Result.Status.Failed);
                                    String e1 = handleUpdateException(e, MEMBER_SET_PERMISSION_ERROR_MESSAGES);
                                    if(e1 != null) {
                                        itemResult.add(e1);
                                    } else {
                                      String e2 = e.getMessage();
                                      itemResult.add(e2);
                                    }
                                    item.setResult(itemResult);
                                }
							}
							break;
						default:
							break;
						}
					} else {
						// For non-account objects only operation case 1 is handled. Member and
						// owner values are collected here and applied after the loop, so several
						// items merge into one change.
						switch ($SWITCH_TABLE$eldevan$Item$Operation()[ops.ordinal()]) {
						case 1:
							if (name.equals("group owners")
									|| name.equals("group_owners_picker")) {
								Object valList = map.get(name);
								if (valList instanceof List)
									grpOwnerSet.addAll((List) valList);
								else if (valList != null)
									grpOwnerSet.add((String) valList);
								// Only the "group owners" name switches on replace semantics,
								// where owners missing from the input are removed. The picker name
								// only adds.
								if (name.equals("group owners"))
									isOwners = true;
							} else if (name.equals("members")
									|| name.equals("group_members_picker")) {

								Object valList = map.get(name);
								if (valList instanceof List)
									grpMemberSet.addAll((List) valList);
								else if (valList != null)
									grpMemberSet.add((String) valList);
								// Only "members" switches on replace semantics;
								// "group_members_picker" only adds.
								if (name.equals("members"))
									isMembers = true;
							}
							break;

						default:
							break;
						}
					}
					continue;
				} catch (Exception excp) {
					Result itemResult = new Result(Result.Status.Failed);
					String errorMsg = excp.getMessage();
					String errorStr = null;
					if (Util.isNotNullOrEmpty(errorMsg)) {
                        if(errorMsg.contains("409") && "account".equals(getObjectType())) {
                            errorStr = (new Message("err_msg_dropbox_updating_member_409", new Object[0])).toString();
                            
                        } else if(errorMsg.contains("409") && "group".equals(getObjectType())) {
                            errorStr = (new Message("err_msg_dropbox_updating_group_409", new Object[0])).toString();
                            
						} else {
							errorStr = handleCommonException(errorMsg);
						}
					} else {
						errorStr = excp.toString();
					}
					log.error(errorStr, excp);
					if (shouldRetry(excp))
						itemResult.setStatus(Result.Status.Retry);
					else
						itemResult.setStatus(Result.Status.Failed);
					itemResult.add(errorStr);
					item.setResult(itemResult);
				}
			}

			// Group membership is applied once, after every item is processed. Any exception here
			// reaches the outer catch, which marks the whole result Failed.
			updateGroupMembers(grpMemberSet, attrMap, restApi,
					nativeIdentifier, isMembers);
			updateGroupOwners(grpOwnerSet, restApi, nativeIdentifier, isOwners);
		} 
		catch (Exception excp) {
            String errorMsg = excp.getMessage();
            String errorStr = null;
            if(Util.isNotNullOrEmpty(errorMsg))
            {
                if(errorMsg.contains("409") && "account".equals(getObjectType())) {
                    errorStr = (new Message("err_msg_dropbox_updating_member_409", new Object[0])).toString();
                }
                else if(errorMsg.contains("409") && "group".equals(getObjectType())) {
                    errorStr = (new Message("err_msg_dropbox_updating_group_409", new Object[0])).toString();
                } else {
                    
                    errorStr = handleCommonException(errorMsg);
                }
            } else {
                errorStr = excp.toString();
            }
            log.error(errorStr, excp);
            result.setStatus(Result.Status.Failed);
            result.add(errorStr);
		} finally {
			// The REST client is released on every path that got past fetching it, including
			// failures.
			release(restApi);
		}

		// The object is re-read after the update, even after a failure, so the returned object
		// reflects the server state.
		Map attributeMap = read(nativeIdentifier);
		if (!Util.isEmpty(attributeMap))
			result.setObject(attributeMap);
		return result;
	}

	/**
	 * Decides whether a remove-409 is harmless. If the account's "groups" still contains the item
	 * value, it throws the member-409 message; otherwise it only logs.
	 */
	private void handleSpecificException(String id, Item item) {
		List grouplst = new ArrayList();
        String errorStr = null;
        Map requestMap = read(id);
        grouplst = (List)requestMap.get("groups");
        if(!Util.isEmpty(grouplst) && grouplst.contains(item.getValue())) {
            errorStr = (new Message("err_msg_dropbox_updating_member_409", new Object[0])).toString();
            throw new ConnectorException(errorStr);
        } else {
            if (log.isDebugEnabled())
                log.debug(errorStr = (new Message("err_msg_dropbox_updating_member_remove_group_409", new Object[0])).toString());
        }

	}

	/**
	 * Diffs members when isMembers is true. For example, existing [a,b] with input {b,c} adds c
	 * and removes a. When isMembers is false, inputs are only added and removeMemberList stays
	 * null. Adds run before removes.
	 */
	private void updateGroupMembers(Set<String> inputMemberSet,
			Map<String, Object> attrMap, RestApi restApi,
			String nativeIdentifier, boolean isMembers)
			throws ConnectorException, IOException {
		List inputMemberList = new ArrayList(inputMemberSet);
		List existingMemberList = (List) attrMap.get("members");
		List removeMemberList = null;
		List addMemberList = null;
		if (isMembers) {
			if (existingMemberList != null) {
				removeMemberList = ListUtils.subtract(existingMemberList,
						inputMemberList);
				addMemberList = ListUtils.subtract(inputMemberList,
						existingMemberList);
			} else {
				addMemberList = inputMemberList;
				removeMemberList = new ArrayList();
			}
		} else {
			addMemberList = inputMemberList;
		}
		for (Iterator iterator = addMemberList.iterator(); iterator.hasNext();) {
			String member_email = (String) iterator.next();
			addremoveGroupMembers(member_email, restApi, nativeIdentifier, true);
		}

		// The isEmpty guard also covers the null list left when isMembers is false.
		if (!Util.isEmpty(removeMemberList)) {
			String member_email;
			for (Iterator iterator1 = removeMemberList.iterator(); iterator1
					.hasNext(); addremoveGroupMembers(member_email, restApi,
					nativeIdentifier, false))
				member_email = (String) iterator1.next();

		}
	}

	/**
	 * Reads the group again, so owners are compared against state that includes the member changes
	 * just made. The fresh member list is passed along with each owner change.
	 */
	private void updateGroupOwners(Set<String> inputOwnerSet, RestApi restApi,
			String nativeIdentifier, boolean isOwners)
			throws ConnectorException, IOException {
		Map attrMap = read(nativeIdentifier);
		List inputMemberList = new ArrayList(inputOwnerSet);
		List existingOwnerList = (List) attrMap.get("group owners");
		List existingMemberList = (List) attrMap.get("members");
		List removeOwnerList = null;
		List addOwnerList = null;
		// Same diff as for members: with owners [a] and input {b}, b is added and a removed.
		if (isOwners) {
			if (existingOwnerList != null) {
				removeOwnerList = ListUtils.subtract(existingOwnerList,
						inputMemberList);
				addOwnerList = ListUtils.subtract(inputMemberList,
						existingOwnerList);
			} else {
				addOwnerList = inputMemberList;
				removeOwnerList = new ArrayList();
			}
		} else {
			addOwnerList = inputMemberList;
		}
		for (Iterator iterator = addOwnerList.iterator(); iterator.hasNext();) {
			String member_email = (String) iterator.next();
			addremoveGroupOwners(member_email, existingMemberList, restApi,
					nativeIdentifier, true);
		}

		if (!Util.isEmpty(removeOwnerList)) {
			String member_email;
			for (Iterator iterator1 = removeOwnerList.iterator(); iterator1
					.hasNext(); addremoveGroupOwners(member_email,
					existingMemberList, restApi, nativeIdentifier, false))
				member_email = (String) iterator1.next();

		}
	}
	
}
