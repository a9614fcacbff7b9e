package eldevan.connector;
import connector.common.Util;

import java.io.IOException;
import java.net.SocketException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.concurrent.TimeoutException;

import javax.net.ssl.SSLPeerUnverifiedException;

import eldevan.AbstractConnector;
import eldevan.ConnectorException;
import eldevan.Result;
import eldevan.rest.RestApi;
import eldevan.rest.request.UpdateRequest;
import eldevan.tools.Message;
import org.apache.commons.logging.Log;
import org.apache.http.Header;
import org.apache.http.message.BasicHeader;

/**
 * Connector for Dropbox team members and groups.
 */
public class DropBoxConnector extends AbstractConnector {

	private static Log log;
	/** Attribute name list which needs special handling for transformation. */
	public static final List<String> modifiedAttName;
	/** Default attribute list of member resource objects. */
	public static final List<String> MEMBER_DEFAULT_ATTRIBUTE;
	private boolean _includeRemovedUsers;
	
	/**
	 * Recursive method to read attributes of member resource object.
	 * 
	 * @param memberObj
	 * @param attributes
	 * @param attributeMap
	 */
	private void getMembersAttributes(Map<String, Object> memberObj, List<String> attributes,
			Map<String, Object> attributeMap) {
		// Entries are flattened into one attributeMap at every depth, so a nested key with the
		// same name as one already read overwrites it.
		if (memberObj != null) {
			String attrValue = null;
			// Iterate through the member object to read all attributes
			for (Map.Entry<String, Object> innerEntry : memberObj.entrySet()) {
				String innerKey = innerEntry.getKey();
				// Only attributes that were requested and need no special handling are copied
				// directly; modifiedAttName keys are skipped here.
				if (Util.isNotNullOrEmpty(innerKey) && !modifiedAttName.contains(innerKey)
						&& attributes.contains(innerKey)) {
					if (innerEntry.getValue() != null) {
						// If attribute value is Map then read its value
						// before add it to the attribute map
						if (innerEntry.getValue() instanceof Map) {
							Map<String, Object> innerObject = (Map<String, Object>) innerEntry.getValue();
							// A map carrying ".tag" is collapsed to that tag string rather than
							// descended into.
							if (innerObject.containsKey(".tag")) {
								attrValue = innerObject.get(".tag").toString();
								logInfo(innerKey, attrValue);
								attributeMap.put(innerKey, attrValue);
							} else {
								// Narrow the object received as member parameter to further read its attributes.
								getMembersAttributes(innerObject, attributes, attributeMap);
							}
						} else {
							// If attribute value is not a Map then read
							// its value and add it to the attribute map
							attrValue = innerEntry.getValue().toString();
							logInfo(innerKey, attrValue);
							attributeMap.put(innerKey, attrValue);
						}
					}
				} else if (Util.isNotNullOrEmpty(innerKey) && (innerKey.equals("groups"))
						&& (attributes.contains(innerKey))) {
					// Groups are kept as a list of strings, not a single value.
					setGroupsListForMemberResourceObject(innerEntry, attributeMap);
				} else {
					// A map-valued entry is descended into even when its own key was not
					// requested, so requested attributes nested under it still reach the top-level
					// map.
					if (innerEntry.getValue() != null && innerEntry.getValue() instanceof Map) {
						// Read the value of the attribute whose value is Map
						// as the iteration will not succeed for the same
						getMembersAttributes((Map<String, Object>) innerEntry.getValue(), attributes, attributeMap);
					}
				}
			}
		}
	}

	/**
	 * @return Attribute names to be included in the response.
	 */
	private List<String> getMembersSchemaAttribute() {
		List<String> _attributes;

		// Only the "account" object type follows the schema; every other type gets the fixed
		// default member list.
		if (getObjectType().equals("account")) {
			_attributes = getSchemaAttributeList();
		} else {
			_attributes = MEMBER_DEFAULT_ATTRIBUTE;
		}

		return _attributes;
	}

	/**
	 *  Iterate over the object which holds groups attribute value.
	 *  Read the group attribute value and set it to the attribute map.
	 * @param innerEntry Map entry, holds group attribute name and values
	 * @param attributeMap Map used to hold the group attribute and values
	 * @throws ConnectorException
	 */
	private void setGroupsListForMemberResourceObject(Map.Entry<String, Object> innerEntry,
			Map<String, Object> attributeMap) throws ConnectorException {
		String innerKey = innerEntry.getKey();
		List<String> groupsList;
		List<Object> jsonGroupsArray;
		// The value must be a List; any other type throws ClassCastException. A null value leaves
		// "groups" unset.
		jsonGroupsArray = (List<Object>) innerEntry.getValue();
		if (jsonGroupsArray != null) {
			Iterator<Object> groupsIterator = jsonGroupsArray.iterator();
			groupsList = new ArrayList<String>();
			while (groupsIterator.hasNext()) {
				// Each group element is stored by its toString form, so map-valued elements become
				// their map text.
				groupsList.add(groupsIterator.next().toString());
			}
			logInfo(innerKey, groupsList);
			attributeMap.put(innerKey, groupsList);
		}
	}

	/**
	 * @param rolesObject
	 * @param attributeMap
	 */
	private void setMemberRoles(Object rolesObject, Map<String, Object> attributeMap) {
		Map<String, Object> innerJsonPermissionObj;
		String attrValue = null;
		List<String> _attributes = getMembersSchemaAttribute();

		if (rolesObject instanceof Map) {
			innerJsonPermissionObj = (Map<String, Object>) rolesObject;
			if (innerJsonPermissionObj != null) {
				for (Map.Entry<String, Object> innerEntry : innerJsonPermissionObj.entrySet()) {
					String innerKey = innerEntry.getKey();
					if (Util.isNotNullOrEmpty(innerKey)) {
						// Only the ".tag" of the roles object is stored, under "role", and only
						// when "role" is requested.
						if ((innerKey.equals(".tag")) && (_attributes.contains("role"))) {
							attrValue = innerEntry.getValue().toString();
							logInfo("role", attrValue);
							attributeMap.put("role", attrValue);
						}
					}
				}
			}
		}
	}

	/**
	 * This method prepares list_members parameter map to include in the list_members request.
	 * 
	 * @param cursor
	 * @param limit
	 * @return list_members parameter Map
	 * @throws ConnectorException
	 */
	private Map<String, Object> CreateUpdateRequestForAccountAggregation(String cursor, int limit)
            throws ConnectorException {
		Map<String, Object> jsonParameterMap = new HashMap<String, Object>();

		// Reading this also updates the _includeRemovedUsers field. It defaults to false when the
		// config attribute is absent.
		_includeRemovedUsers = (config.getAttribute("include_removed") != null) ? config
				.getBoolean("include_removed") : false;
		log.debug("LIMIT : " + limit + " CURSOR : " + cursor);
		log.debug("Include removed users : " + _includeRemovedUsers);
		// A continuation request carries only the cursor; limit and include_removed are sent on
		// the first page alone.
		if (Util.isNotNullOrEmpty(cursor)) {
			jsonParameterMap.put("cursor", cursor);
		} else {
			jsonParameterMap.put("limit", limit);
			jsonParameterMap.put("include_removed", _includeRemovedUsers);
		}
		return prepareJsonRequest(jsonParameterMap);
	}

	/**
	 * This method prepares list_groups parameter map to include in the list_groups request.
	 * 
	 * @param cursor
	 * @param limit
	 * @return list_groups parameter Map
	 * @throws ConnectorException
	 */
	private Object CreateUpdateRequestForGroupAggregation(String cursor, int limit) throws ConnectorException {
		Map<String, Object> jsonParameterMap = new HashMap<String, Object>();
		log.debug("LIMIT : " + limit + " CURSOR : " + cursor);
		if (Util.isNotNullOrEmpty(cursor)) {
			jsonParameterMap.put("cursor", cursor);
		} else {
			jsonParameterMap.put("limit", limit);
		}
		return prepareJsonRequest(jsonParameterMap);
	}

	/**
	 * Method to process common connection exceptions 
	 * 
	 * @param errorMsg
	 * @return formated error message
	 */
	private String handleCommonException(String errorMsg) {
		if (errorMsg != null) {
			// Order matters: matching is by substring on the whole message, so any text containing
			// "400", "401" or "403" maps to that status before the network-error checks run.
			if (errorMsg.contains("400")) {
				errorMsg = new Message("err_msg_dropbox_400").toString();
			} else if (errorMsg.contains("401")) {
				errorMsg = new Message("err_msg_dropbox_401").toString();
			} else if (errorMsg.contains("403")) {
				errorMsg = new Message("err_msg_dropbox_403").toString();
			} else if (errorMsg.toLowerCase().contains("connectexception")
					|| errorMsg.toLowerCase().contains("unknownhostexception")
					|| errorMsg.toLowerCase().contains("clientprotocolexception")
					|| errorMsg.toLowerCase().contains("sslexception")) {
				errorMsg = new Message("err_msg_dropbox_server_unreachable").toString();
			} else if (errorMsg.contains("is not within range [1, 1000]")) {
				// This catches a page-size limit outside 1 to 1000 that is reported back by the
				// service.
				errorMsg = new Message("con_form_dropbox_err_pagesize_value").toString();
			} else {
				// An unmatched message is passed to Message as-is.
				errorMsg = new Message(errorMsg).toString();
			}
		}
		return errorMsg;
	}

	/**
	 *  This method processes the exceptions occurred during update flow and create the appropriate
	 *  error message which will be returned to the calling system
	 * @param excp Exception occurred during flow execution
	 * @param errorMessages List of error messages to be formatted to match error message property keys
	 * @return The formatted error message
	 */
	private String handleUpdateException(Exception excp, List<String> errorMessages) {
		String errorMsg = excp.getMessage(), errorStr = null;
		if (Util.isNotNullOrEmpty(errorMsg)) {
			for (String errorResponse : errorMessages) {
				// The first listed fragment found in the message wins. The result is null when the
				// message is empty or nothing matches.
				if (errorMsg.contains(errorResponse)) {
					errorStr = new Message("err_msg_dropbox_" + errorResponse).toString();
					break;
				}
			}
		}
		return errorStr;
	}

	/**
	 * This method reads all attribute names from the schema, to be included in the response.
	 * @return List of schema attributes
	 */
	private List<String> getSchemaAttributeList() {
		List<String> _attributes = new ArrayList<String>();
		for (int i = 0; i < schema.getAttributes().size(); i++) {
			_attributes.add(schema.getAttributes().get(i).getName());
		}
		return _attributes;
	}

	/**
	 * Logger method.
	 * 
	 * @param attName
	 * @param val
	 */
	private void logInfo(String attName, Object val) {
		// The guard avoids building the concatenated string when debug logging is off.
		if (log.isDebugEnabled()) {
			log.debug("Adding attribute " + attName + " with value " + val + " to resource map ");
		}
	}

	/**
	 * @param dbAccessToken Access token to create headers.
	 * @return List of headers 
	 * @throws Exception
	 */
	private List<Header> createDropBoxHeaders(String dbAccessToken) throws Exception {
		List<Header> headers = new ArrayList<Header>();
		headers.add(new BasicHeader("Content-Type", "application/json"));
		headers.add(new BasicHeader("Authorization", "Bearer " + dbAccessToken));
		return headers;
	}

	/**
	 * @param restApi Release the RestApi instance.
	 */
	private void release(RestApi restApi) {
		if (restApi != null) {
			try {
				restApi.close();
			} catch (IOException e) {
				// Called from finally blocks, so a close failure escapes as ConnectorException and
				// replaces the Result the method would have returned.
				throw new ConnectorException(e);
			}
		}
	}

	/**
	 * @param e Exception thrown by the services.
	 * @return true in case, the request can be retried.
	 */
	boolean shouldRetry(Exception e) {
		boolean result = true;
		// Only one level is unwrapped: the direct cause if there is one, else the exception
		// itself.
		Throwable t = Optional.ofNullable(e.getCause()).orElse(e);
		// Only socket failures, timeouts and unverified SSL peers are retryable; everything else
		// returns false.
		if (!(t instanceof SocketException) && !(t instanceof TimeoutException) && !(t instanceof SSLPeerUnverifiedException)){
			result = false;
		}
		return result;
	}

	@Override
	public Result enable(String identity, Map<String, Object> options) {
		
		Result result = new Result(Result.Status.Committed);

		RestApi restApi = null;
		UpdateRequest updateRequest = null;
		try {
			// An empty identity yields null rather than a Result, and no request is sent.
			if (Util.isNullOrEmpty(identity)) {
				log.debug(getObjectType() + "Native Identity is null or empty");
				return null;
			}
			log.info("Enabling User : " + identity);

			restApi = getRestService();
			Map<String, Object> reqMap = new HashMap<String, Object>();
			Map<String, Object> userMap = generateRequestMap(identity, "user", "team_member_id");
			log.debug("User map before enable : " + userMap);
			reqMap.putAll(userMap);

			Object jsonObj = prepareJsonRequest(reqMap);
			log.debug("JsonObject before enable of member : " + identity);
			updateRequest = new UpdateRequest("/members/unsuspend", jsonObj);
			restApi.update(updateRequest, "");
		} catch (Exception excp) {
			log.error("Exception occured while enable : " + excp);
			String errorStr = null;
			// Every failure, including errors from building the request, is reported as a Failed
			// Result rather than thrown.
			errorStr = handleEnableDisableExceptions(excp.getMessage());
			result.setStatus(Result.Status.Failed);
			result.add(errorStr);
		} finally {
			release(restApi);
		}
		return result;
	}

	@Override
	public Result disable(String identity, Map<String, Object> options) {
		Result result = new Result(Result.Status.Committed);
		RestApi restApi = null;
		UpdateRequest updateRequest = null;
		boolean isDeleteData = true;

		try {
			if (Util.isNullOrEmpty(identity)) {
				log.debug(getObjectType() + "Native Identity is null or empty");
				return null;
			}
			log.info("Disabling User : " + identity);

			restApi = getRestService();
			Map<String, Object> reqMap = new HashMap<String, Object>();
			Map<String, Object> userMap = generateRequestMap(identity, "user", "team_member_id");
			log.debug("User map before disable : " + userMap);
			reqMap.putAll(userMap);

			// wipe_data is sent only when options are non-empty; it then defaults to true unless
			// options give a value. With no options the field is left out of the request.
			if (!Util.isEmpty(options)) {
				Object delDataObj = options.get("wipe_data");
				if (delDataObj != null) {
					// A non-Boolean value throws ClassCastException, which the catch below reports
					// as a failed disable.
					isDeleteData = (Boolean) delDataObj;
				}
				log.debug("wipe_data flag is : " + isDeleteData);
				reqMap.put("wipe_data", isDeleteData);
			}

			Object jsonObj = prepareJsonRequest(reqMap);
			log.debug("JsonObject before enable of member : " + identity);
			updateRequest = new UpdateRequest("/members/suspend", jsonObj);
			restApi.update(updateRequest, "");

		} catch (Exception excp) {
			log.error("Exception occured while disable : " + excp);
			String errorStr = null;
			errorStr = handleEnableDisableExceptions(excp.getMessage());
			result.setStatus(Result.Status.Failed);
			result.add(errorStr);
		} finally {
			release(restApi);
		}

		return result;
	}

	/**
	 * This method reads error message and returns relevant message.
	 * 
	 * @param errorMsg
	 * @return formatted error message
	 */
	private String handleEnableDisableExceptions(String errorMsg) {
		String errorStr = null;
		// A null message goes straight to the common handler, which returns null.
		if (errorMsg == null) {
			errorStr = handleCommonException(errorMsg);
		} else if (errorMsg.contains("user_not_found")) {
			errorStr = new Message("err_msg_dropbox_user_not_found").toString();
		} else if (errorMsg.contains("suspend_inactive_user")) {
			errorStr = new Message("err_msg_dropbox_suspend_inactive_user").toString();
		} else if (errorMsg.contains("unsuspend_non_suspended_member")) {
			errorStr = new Message("err_msg_dropbox_unsuspend_non_suspended_member").toString();
		} else {
			errorStr = handleCommonException(errorMsg);
		}
		return errorStr;
	} 
}
