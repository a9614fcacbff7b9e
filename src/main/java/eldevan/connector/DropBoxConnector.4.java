package eldevan.connector;
import connector.common.Util;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import eldevan.AbstractConnector;
import eldevan.ConnectorException;
import eldevan.ObjectNotFoundException;
import eldevan.Result;
import eldevan.rest.RestApi;
import eldevan.rest.request.UpdateRequest;
import eldevan.rest.response.UpdateResponse;
import eldevan.tools.Message;
import org.apache.commons.logging.Log;

/**
 * Connector to interface with DropBox.
 */
public class DropBoxConnector extends AbstractConnector {
	private static Log log;
	
	/**
	 * Switches a group member's access to owner or back to member. The email must already be in
	 * existingMemberList, or a ConnectorException is thrown before any call to Dropbox. An empty
	 * email, or one with no id found, makes the method do nothing.
	 */
	private void addremoveGroupOwners(String member_email, List<String> existingMemberList, RestApi restApi, 
			String nativeIdentifier, boolean isOpAddOwner) throws IOException {
		
		if(existingMemberList == null || !existingMemberList.contains(member_email)) {
			if(isOpAddOwner)
				throw new ConnectorException(new Message("err_msg_dropbox_add_group_owner_member_not_exist").toString());
			else
				throw new ConnectorException(new Message("err_msg_dropbox_remove_group_owner_member_not_exist").toString());
		}
		String id=null;
		if(Util.isNotNullOrEmpty(member_email)) {
			id = getMemberIdByEmail(member_email, restApi);
			if(Util.isNotNullOrEmpty(id)) {
				if(isOpAddOwner)
					setGroupMemberPermission(nativeIdentifier, id, "owner", restApi);
				else
					setGroupMemberPermission(nativeIdentifier, id, "member", restApi);
			}
		}
			
	}
	
	/**
	 * Adds or removes one member by email. Nothing is sent when the email resolves to no id.
	 */
	private void addremoveGroupMembers(String member_email, RestApi restApi, 
			String nativeIdentifier, boolean isOperationAdd) throws IOException {
		UpdateRequest updateRequest = null;
		
		// Get User Id
		String id = getMemberIdByEmail(member_email, restApi);
		if(Util.isNotNullOrEmpty(id)) {
			// Construct JSon body
			StringBuffer body = new StringBuffer();
			// Add sends the id with access_type "member"; remove sends only the id.
			body.append("{\"group_id\":\"" + nativeIdentifier + "\",");
			if(isOperationAdd) {
				body.append("\"members\":[{\"team_member_id\":\"" + id + "\",");
				body.append("\"access_type\":\"member\"}]}");
				
				updateRequest = new UpdateRequest("/groups/members/add",null);
				restApi.update(updateRequest, body.toString(),"");
			} else {
				body.append("\"members\":[{\"team_member_id\":\"" + id + "\"}]}");				
				updateRequest = new UpdateRequest("/groups/members/remove",null);
				restApi.update(updateRequest, body.toString(),"");
			}
		}
	}
	
	/**
	 * Sets group access for member.
	 * @param group_id
	 * @param memberId
	 * @param permission
	 * @param restApi
	 * @throws ConnectorException
	 * @throws IOException 
	 */
	private void setGroupMemberPermission(String group_id, String memberId, String permission, RestApi restApi) throws ConnectorException, IOException {
		UpdateResponse updateResponse = null;
		UpdateRequest updateRequest = null;
		Map objectNoRoot;
		Map<String, Object> reqMap = new HashMap<String, Object>();
		try {
			// Construct JSon body
			reqMap = new HashMap<String, Object>();
			reqMap.put("group_id", group_id);
			reqMap.put("access_type", permission);
			reqMap.put("team_member_id", memberId);
			Object jsonObj = prepareJsonRequest(reqMap);
			
			updateRequest = new UpdateRequest("/groups/members/set_access_type",jsonObj);
			updateResponse = restApi.update(updateRequest, "");
			objectNoRoot = (Map) updateResponse.getObjectNoRoot();	
		} catch(Exception e) {
			// Any failure while building or sending the request is rethrown wrapped in a
			// ConnectorException.
			if(log.isErrorEnabled())
				log.error("Exception occurred while Setting Group Permission. ");
			throw new ConnectorException(e);
		}	
	}
	
	/**
	 * Returns member id using email.
	 * @param memberEmail
	 * @param restApi
	 * @return
	 * @throws ConnectorException
	 */
	private String getMemberIdByEmail(String memberEmail, RestApi restApi) throws ConnectorException {
		
		// Reads team_member_id from the top level of the first entry returned by
		// /members/get_info, and returns null when that list is empty.
		String id = null;
		List<Map<String, Object>> membersList = null;
		UpdateRequest updateRequest = null;
		UpdateResponse updateResponse = null;
		Object jsonObj;
		Map<String,Object> reqMap;
		try {
			List<Object> memberEmails = new ArrayList<Object>();
			memberEmails.add(memberEmail);
			reqMap = generateRequestMap(memberEmails, "members", "email");
			log.debug("Requesting member information for below emails : " + reqMap);
			jsonObj = this.prepareJsonRequest(reqMap);
			log.debug("Request jsonObject for getMembersInfo using email : " + jsonObj);
			updateRequest = new UpdateRequest("/members/get_info",jsonObj);
			updateResponse = restApi.update(updateRequest, "");
			Map<String,Object> jsonResponse = (Map<String,Object>)updateResponse.getObjectNoRoot();
			Object response = jsonResponse.get("jsonObject");
			// Checked before parsing so an id_not_found entry gives its own message instead of an
			// empty result.
			checkForGetUserViaEmailErrors(response);
			membersList = convertJsonMemberObjectToMap(jsonResponse);
			if(!Util.isEmpty(membersList)) {
				Map<String, Object> innerJsonObject = membersList.get(0);
				id = (String)innerJsonObject.get("team_member_id");
			}
		}
		catch (Exception e) {
			log.error("Exception occurred while fetching memberid by using email ",e);
			String errorStr = null;
			String errorMsg = e.getMessage();
			// Known keys get their own message. An exception without a message leaves errorStr
			// null.
			if (Util.isNotNullOrEmpty(errorMsg)) {
				if (errorMsg.contains("user_not_found")) {
					errorStr = new Message("err_msg_dropbox_user_not_found").toString();
				} else if (errorMsg.contains("user_not_in_team")) {
					errorStr = new Message("err_msg_dropbox_user_not_in_team").toString();
				} else {
					errorStr = handleCommonException(errorMsg);
				}
			}
			
			throw new ConnectorException(errorStr, e);
		} 
		
		return id;
	}

	/**
	 * This method returns memberId.
	 * @param memberEmail
	 * @param restApi
	 * @return memberId
	 * @throws ConnectorException
	 */
	private String makeRequestUsingEmail(String memberEmail, RestApi restApi) throws ConnectorException{
		
		// Sends the same request as getMemberIdByEmail, but reads the id from the nested "profile"
		// map of the first entry.
		String memberID = null;
		UpdateRequest updateRequest = null;
		UpdateResponse updateResponse = null;
		Map<String, Object> reqMap;
		Object jsonObj;
		
		try {
			List<Object> memberEmails = new ArrayList<Object>();
			memberEmails.add(memberEmail);
			reqMap = generateRequestMap(memberEmails, "members", "email");
			log.debug("Requesting member information for below emails : " + reqMap);
			jsonObj = this.prepareJsonRequest(reqMap);
			log.debug("Request jsonObject for getMembersInfo using email : " + jsonObj);
			updateRequest = new UpdateRequest("/members/get_info",jsonObj);
			updateResponse = restApi.update(updateRequest, "");
			Map<String,Object> jsonResponse = (Map<String,Object>)updateResponse.getObjectNoRoot();
			Object response = jsonResponse.get("jsonObject");
			memberID = fetchMemberIDFromResponse(response);
		}
		catch (Exception e) {
			log.error("Exception occurred while fetching memberid by using email ",e);
			String errorStr = null;
			String errorMsg = e.getMessage();
			if (Util.isNotNullOrEmpty(errorMsg)) {
				if (errorMsg.contains("user_not_found")) {
					errorStr = new Message("err_msg_dropbox_user_not_found").toString();
				} else if (errorMsg.contains("user_not_in_team")) {
					errorStr = new Message("err_msg_dropbox_user_not_in_team").toString();
				} else {
					errorStr = handleCommonException(errorMsg);
				}
			}
			
			throw new ConnectorException(errorStr, e);
		} 
		
		return memberID;
	}

	/**
	 * This method fetch memberID from response
	 * @param response
	 * @return memberId
	 */
	private String fetchMemberIDFromResponse(Object response) {
		
		Map<String,Object> responseJson = null;
		Map<String, Object> innerJsonObject;
		Map<String, Object> jsonProfile;
		String memberID =null;
		// Only the first entry of the list is read. A non-list response leaves responseJson null.
		if(response != null && response instanceof java.util.List) {
			List<Map<String, Object>> jsonResponseArray = (List<Map<String, Object>>)response;
			responseJson = jsonResponseArray.get(0);
		}
		// Runs before the null check so an id_not_found response raises its specific message
		// instead of the generic null-response one.
		checkForGetUserViaEmailErrors(response);
		if (responseJson == null) {
			throw new ConnectorException("jsonResponse returned from Dropbox is null");
		}	
		if (responseJson != null) {
			innerJsonObject = responseJson;
			if (innerJsonObject != null && innerJsonObject.get("profile") != null) {
				jsonProfile = (Map<String, Object>)innerJsonObject.get("profile");
				// Returns null when "profile" or its team_member_id is absent.
				if (jsonProfile != null && jsonProfile.get("team_member_id") != null) {
					memberID = jsonProfile.get("team_member_id").toString();
				}
			}
		}
		
		return memberID;
	}	
	
	/**
	 * Deletes a team member for "account" and a group otherwise. Failures are reported in the
	 * returned Result rather than thrown, but an empty identifier returns null instead of a
	 * Result.
	 */
	public Result delete(String nativeIdentifier, Map<String, Object> options) throws ConnectorException, ObjectNotFoundException {
		Result result = new Result(Result.Status.Committed);
		RestApi restApi = null;
		UpdateRequest updateRequest = null;
		try {
			if(Util.isNullOrEmpty(nativeIdentifier)){
				if (log.isDebugEnabled()) {
					log.debug(this.getObjectType() + "Native Identity is null or empty");
				}
				return null;
			}
			restApi = getRestService();
			Map<String, Object> reqMap = new HashMap<String, Object>();
			if("account".equals(getObjectType())) {
				Map<String,Object> userMap = generateRequestMap(nativeIdentifier, "user", "team_member_id");
				if(log.isDebugEnabled())
					log.debug("User map before delete : " + userMap);
				reqMap.putAll(userMap);
				
				schema = this.config.getSchema("account");
				// Defaults are to wipe data and not keep the account. They reach the request only
				// when options is non-empty; with no options neither key is sent.
				boolean isDeleteData=true;
				boolean isKeepAccount=false;
				if(!Util.isEmpty(options)) {
					String valueDestMemberId = (String)options.get("transfer_dest_email_id");
					String valueDestAdminId = (String)options.get("transfer_admin_email_id");
					Object delDataObj = options.get("wipe_data");
					if(delDataObj != null)
						isDeleteData = (Boolean)delDataObj;
					reqMap.put("wipe_data", isDeleteData);
					
					// Keep Account
					Object keepAccount = options.get("keep_account");
					if(keepAccount != null)
						isKeepAccount = (Boolean)keepAccount;
					reqMap.put("keep_account", isKeepAccount);
					
					// Transfer targets arrive as emails and are resolved to a team_member_id
					// first. A failed lookup throws into the catch below, so the member is not
					// removed.
					if(Util.isNotNullOrEmpty(valueDestMemberId)) {
						String destMemberId = makeRequestUsingEmail(valueDestMemberId, restApi);
						if(log.isDebugEnabled()) { 
							log.debug("Destination member id for email : " + valueDestMemberId + " is : " + destMemberId);
						}
						// If the email resolves to no id, the transfer key is left out rather than
						// failing the delete.
						if(Util.isNotNullOrEmpty(destMemberId)) {
							Map<String, Object> destMemberMap = generateRequestMap(destMemberId, "transfer_dest_id", "team_member_id");
							if(log.isDebugEnabled())
								log.debug("Destination member map : " + destMemberMap);
							reqMap.putAll(destMemberMap);
						}
					}
					
					if(Util.isNotNullOrEmpty(valueDestAdminId)) {
						String destAdminId = makeRequestUsingEmail(valueDestAdminId, restApi);
						if(log.isDebugEnabled()) { 
							log.debug("Destination admin id for email : " + valueDestAdminId + " is : " + destAdminId);
						}
						if(Util.isNotNullOrEmpty(destAdminId)) {
							Map<String, Object> destMemberMap = generateRequestMap(destAdminId, "transfer_admin_id", "team_member_id");
							if(log.isDebugEnabled())
								log.debug("Destination admin map : " + destMemberMap);
							reqMap.putAll(destMemberMap);
						}
					}
				}
				
				Object jsonObj = this.prepareJsonRequest(reqMap);
				if(log.isDebugEnabled()) { 
					log.debug("JsonObject before deletion of member : " + nativeIdentifier);
				}
				updateRequest = new UpdateRequest("/members/remove",jsonObj);
			} else {
				reqMap.put("group_id", nativeIdentifier);
				Object jsonObj = this.prepareJsonRequest(reqMap);
				updateRequest = new UpdateRequest("/groups/delete",jsonObj);
			}
			restApi.update(updateRequest, "");
			
		} catch (Exception excp) {			
			// When the exception has no message, its toString() is used so the Result still
			// carries text.
			String errorMsg = excp.getMessage();
			String errorStr = null;
			if (Util.isNotNullOrEmpty(errorMsg)) {
				// For groups, a 409 is reported as the group not existing.
				if (errorMsg.contains("409") && "group".equals(getObjectType())) {
					errorStr = new Message("err_msg_dropbox_deleting_group_not_exist_409").toString();
				} else {
					errorStr = handleDeleteUserExceptions(errorMsg);
				}		
			}	
			else
				errorStr = excp.toString();
			
			if (log.isErrorEnabled()) {
				log.error(errorStr, excp);
			}
			
			// A retryable exception replaces the Result entirely, so no error text is attached.
			if (shouldRetry(excp)) {				
				result = new Result(Result.Status.Retry);
			}else{
				// If there is any other exception, don't retry
				result.setStatus(Result.Status.Failed);
				result.add(errorStr);
			}
		} finally {
			// Runs on every exit, including the early return, when restApi is still null.
			release(restApi);
		}

		return result;
	}
	
	/**
	 * Throws only when a list entry has a ".tag" containing "id_not_found". A non-list response,
	 * or entries without that tag, pass through silently.
	 */
	private void checkForGetUserViaEmailErrors(Object response) {
		// Get Error Message and throw exception only if there is an error. 
		if(response != null && response instanceof java.util.List) {
			List<Map<String, Object>> jsonErrorResp = (List<Map<String, Object>>)response;
			for (Map<String, Object> res : jsonErrorResp) {
				Object tmpOjb = res;
				if (tmpOjb instanceof Map) {
					Map<String, Object> errorJson = (Map<String, Object>)tmpOjb;
					if (errorJson.containsKey(".tag")) {
						String chkErrorResp = ((String) errorJson.get(".tag")).toString();
						if (Util.isNotNullOrEmpty(chkErrorResp) &&
								chkErrorResp.contains("id_not_found")) {
							if (log.isErrorEnabled()) {
								log.error(response);
							}
							throw new ConnectorException(new Message("err_msg_dropbox_id_not_found").toString());
						}
					}
				}
			}
		}
	}

	
	/**
	 * Maps a Dropbox error text to a localized message by substring. Keys are tried top to bottom
	 * and the first one contained in the text wins, so reordering them changes which message a
	 * response produces. Anything unmatched goes to handleCommonException.
	 */
	private String handleDeleteUserExceptions(String errorMsg) {
		String errorStr = null ;
		// A 409 gets the member-delete message only for accounts; for groups the caller handles a
		// 409 before this method runs.
		if (errorMsg.contains("409") && "account".equals(getObjectType())) {
			errorStr = new Message("err_msg_dropbox_deleting_member_409").toString();
		} else if (errorMsg.contains("user_not_found")) {
			errorStr = new Message("err_msg_dropbox_user_not_found").toString();
		} else if (errorMsg.contains("user_not_on_team")) {
			errorStr = new Message("err_msg_dropbox_user_not_in_team").toString();
		} else if (errorMsg.contains("remove_last_admin")) {
			errorStr = new Message("err_msg_dropbox_remove_last_admin").toString();
		} else if (errorMsg.contains("removed_and_transfer_dest_should_differ")) {
			errorStr = new Message("err_msg_dropbox_removed_and_transfer_dest_should_differ").toString();
		} else if (errorMsg.contains("removed_and_transfer_admin_should_differ")) {
			errorStr = new Message("err_msg_dropbox_removed_and_transfer_admin_should_differ").toString();
		} else if (errorMsg.contains("transfer_admin_user_not_found")) {
			errorStr = new Message("err_msg_dropbox_transfer_admin_user_not_found").toString();
		} else if (errorMsg.contains("transfer_dest_user_not_found")) {
			errorStr = new Message("err_msg_dropbox_transfer_dest_user_not_found").toString();
		} else if (errorMsg.contains("transfer_admin_user_not_in_team")) {
			errorStr = new Message("err_msg_dropbox_transfer_admin_user_not_in_team").toString();
		} else if (errorMsg.contains("transfer_dest_user_not_in_team")) {
			errorStr = new Message("err_msg_dropbox_transfer_dest_user_not_in_team").toString();
		} else if (errorMsg.contains("unspecified_transfer_admin_id")) {
			errorStr = new Message("err_msg_dropbox_unspecified_transfer_admin_id").toString();
		} else if (errorMsg.contains("transfer_admin_is_not_admin")) {
			errorStr = new Message("err_msg_dropbox_transfer_admin_is_not_admin").toString();
		} else if (errorMsg.contains("cannot_keep_account_and_transfer")) {
			errorStr = new Message("err_msg_dropbox_cannot_keep_account_and_transfer").toString();
		} else if (errorMsg.contains("cannot_keep_account_and_delete_data")) {
			errorStr = new Message("err_msg_dropbox_cannot_keep_account_and_delete_data").toString();
		} else if (errorMsg.contains("email_address_too_long_to_be_disabled")) {
			errorStr = new Message("err_msg_dropbox_email_address_too_long_to_be_disabled").toString();
		} else {
			errorStr = handleCommonException(errorMsg);
		}
		return errorStr;
	}
	
}
