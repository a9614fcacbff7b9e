package eldevan.connector;
import connector.common.Util;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import eldevan.AbstractConnector;
import eldevan.ConnectorException;
import eldevan.Filter;
import eldevan.ObjectNotFoundException;
import eldevan.rest.RestApi;
import eldevan.rest.request.UpdateRequest;
import eldevan.rest.response.UpdateResponse;
import eldevan.tools.Message;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * Reads Dropbox team members as accounts and team groups as groups. The object type picks the
 * endpoint, the schema and the conversion used.
 */
public class DropBoxConnector extends AbstractConnector {

	/** LOGGER */
	private static Log log = LogFactory.getLog(DropBoxConnector.class);
	
	/**
	 * Method for reading the accounts. This method reads the JSON object got
	 * from calling the READ API of DropBox and converts that into Map of Object
	 * for further process.
	 */

	@Override
	public Map<String, Object> read(String id) throws ConnectorException,
			ObjectNotFoundException, UnsupportedOperationException {
		RestApi _restapi = null;
		Map<String, Object> attributeMap = null;
		List<Map<String, Object>> returnList = new ArrayList<Map<String, Object>>();
		
		if (log.isDebugEnabled()) {
			log.debug("Trying to read " + getObjectType() + " id - " + id);
        }
		
		try {
			// An empty or null id returns null straight away, without calling the service or
			// throwing ObjectNotFoundException.
			if (Util.isNullOrEmpty(id)) {
				log.debug(getObjectType() + "Native Identity is null or empty");
				return null;
			} else {
				_restapi = getRestService();
				
				// Any object type other than "account" is read as a group.
				if ("account".equals(getObjectType())) {
					this.schema = this.config.getSchema("account");
					//Get the specific account for the given id 
					List<String> idLst = new ArrayList<String>();
					idLst.add(id);
					Object jsonInputMembersRequest = generateGetMemberInfoRequest(idLst);
					
					UpdateRequest updateRequest = new UpdateRequest(
							"/members/get_info", jsonInputMembersRequest);
					UpdateResponse updateResponse = _restapi.update(updateRequest, "");
					Map<String, Object> jsonResponse = (Map<String, Object>) updateResponse.getObjectNoRoot();
					// The "jsonObject" entry may hold a list of members or a single member. The
					// converter accepts both.
					List<Map<String, Object>> ListofMembers = convertJsonMemberObjectToMap(jsonResponse.get("jsonObject"));
					if(ListofMembers != null  && ListofMembers.size() > 0) {
						// Only one id was requested, so only the first converted member is used.
						attributeMap = ListofMembers.get(0);
					}
					// To map up to schema attribute set the disabled attr true for suspended user.
					if ((attributeMap.containsKey("status")) && (!attributeMap.get("status").equals("active"))) {
						attributeMap.put("*disabled*", true);
					}
				} else {
					
					this.schema = this.config.getSchema("group");
					List<String> groupIds = new ArrayList<String>();
					groupIds.add(id);
					
					String grpJsonRequest = generateGetGroupInfoRequest(groupIds);
					
					log.debug("Json request to fetch group info : " + grpJsonRequest);
					
					UpdateRequest dropboxRequest = new UpdateRequest("/groups/get_info", null);
					
					UpdateResponse response = _restapi.update(dropboxRequest,
							grpJsonRequest, "");
					
					Map<String, Object> jsongroupObject = (Map<String, Object>) response.getObjectNoRoot();
					
					if (jsongroupObject != null) {
						returnList = convertJsonGroupArrayToResourceObjectList(jsongroupObject);
					}
					attributeMap = returnList.get(0);
				}
			}
		} catch (Exception e) {
			String errorMsg = e.getMessage();
			String errorStr = null;
			
			if (Util.isNotNullOrEmpty(errorMsg)) {
				// Not-on-team errors are matched by their message text and surface as
				// ObjectNotFoundException. All other messages go through handleCommonException. A
				// null or empty message falls back to the exception's own text.
				if (errorMsg.contains("user_not_on_team") || errorMsg.contains("Some groups are not on the team")) {
					
					if ("account".equals(getObjectType())) {
						errorStr  = new Message("err_msg_dropbox_user_not_on_team").toString();
					} else {
						errorStr = new Message("err_msg_dropbox_some_groups_are_not_on_the_team").toString();
					}
					
					throw new ObjectNotFoundException(errorStr, e);
				}
				
				errorStr = handleCommonException(errorMsg);
			} else {
				errorStr = e.toString();
			}
						
			throw new ConnectorException(errorStr);
		}
		
		// An empty or null attribute map is reported as not found, with the id as the message.
		if (Util.isEmpty(attributeMap)) {
			throw new ObjectNotFoundException(id);
		}
		
		return attributeMap;
	}
	
	/**
	 * Keeps strings, integers, booleans and nested maps or lists. Any other value, including null,
	 * is dropped with a warning, so the result can be shorter than the input.
	 */
	private List<Object> prepareJsonRequest(List<Object> objLst) {
		Map<String, Object> myJson = new HashMap<String, Object>();
		List<Object> jsonArray = new ArrayList<Object>();

		for (Object value : objLst) {
			if (value != null && (value instanceof String || value instanceof Integer || value instanceof Boolean)) {
				jsonArray.add(value);
			}else if (value != null && value instanceof Map<?,?>) {
				jsonArray.add(prepareJsonRequest((Map<String, Object>) value));
			} else if (value != null && value instanceof List<?>) {
				jsonArray.add(prepareJsonRequest((List<Object>) value));
			} else {
				log.warn("Cannot convert data type of " + value + " to JsonObject");
			}
		}
		myJson.put("new_members", jsonArray);
		return jsonArray;
	}
		
	/**
	 * Entries with a null or empty key are skipped. Only Integer counts as a number, so a Long or
	 * Double value is dropped with a warning.
	 */
	private Map<String, Object> prepareJsonRequest(Map<String, Object> attrMap) {
		Map<String, Object> dropBoxJsonObject = new HashMap<String, Object>();
		Iterator<String> keys = attrMap.keySet().iterator();
		while (keys.hasNext()) {
			String key = keys.next();
			Object value = attrMap.get(key);
			if (!Util.isNullOrEmpty(key)) {

				if (value != null && value instanceof String) {
					log.info("Key:"+key+"Value"+value);
					String strValue = (String) value;
					dropBoxJsonObject.put(key, strValue);
				} else if (value != null && value instanceof Integer) {
					int i = (Integer) value;
					dropBoxJsonObject.put(key, i);
				} else if (value != null && value instanceof Boolean) {
					boolean boolVal = (Boolean) value;
					dropBoxJsonObject.put(key, boolVal);
				}else if (value != null && value instanceof Map<?, ?>) {					
					dropBoxJsonObject.put(key, prepareJsonRequest((Map<String, Object>) value));
				} else if (value != null && value instanceof List<?>) {					
					dropBoxJsonObject.put(key, prepareJsonRequest((List<Object>) value));
				} else {
					if (log.isWarnEnabled()) {
						log.warn("Cannot convert data type of " + key + " to JsonObject");
					}
				}
			}
		}

		return dropBoxJsonObject;
	}
	
	/**
	 * Returns an iterator over the accounts or groups, fetched page by page.
	 */
	@Override
	public Iterator<Map<String, Object>> iterate(Filter filter)
			throws ConnectorException, UnsupportedOperationException {
		// A failure to obtain the rest service is rethrown with its message only. Paging itself is
		// left to PageIterator.
		RestApi restApi = null;
		try {
			restApi = getRestService();
		} catch (Exception e1) {
				throw new ConnectorException(e1.getMessage());
		}
			
		return new PageIterator(filter, restApi);
	}

	/**
	 * Accounts come from the "members" entry. A group listing only supplies group ids, so full
	 * group details are fetched in a second call.
	 */
	private List<Map<String, Object>> getResourceObjectList(
			Map<String, Object> response) throws ConnectorException {

		List<Map<String, Object>> returnResourceObjectList = null;

		if ("account".equals(getObjectType())) {
			if (response != null) {
				Object memberObject = response.get("members");
				returnResourceObjectList = convertJsonMemberObjectToMap(memberObject);
				log.debug("Dropbox members  : " + returnResourceObjectList);
			}
		} else {
			Object groupObject = response.get("groups");

			// Collect the group ids, then fetch the full group info for all of them in one call
			Map<String, Object> jsonGroupInfoObject = null;
			if (groupObject != null && groupObject instanceof List) {
				List<String> groupIdList = new ArrayList<String>();
				String groupId = "";

				List<Object> jsonGroupArray = (List<Object>) groupObject;

				for (Object jsonGroupElement : jsonGroupArray) {

					Map<String, Object> innerJsonGroupObject = (Map<String, Object>) jsonGroupElement;

					Set<Map.Entry<String, Object>> innerMap = innerJsonGroupObject.entrySet();

					for (Map.Entry<String, Object> jsonEntry : innerMap) {
						String innerkey = jsonEntry.getKey();

						if (Util.isNotNullOrEmpty(innerkey)
								&& innerkey.equals("group_id")) {
							groupId = jsonEntry.getValue().toString();
						}
					}
					groupIdList.add(groupId);
				}

				if (log.isDebugEnabled()) {
					log.debug("groupIdList : " + groupIdList);
				}

				// With no group ids, no second call is made, and the method returns null rather
				// than an empty list.
				if (groupIdList != null && !groupIdList.isEmpty()) {
					jsonGroupInfoObject = fetchGroupInfoResponse(groupIdList);
				}
				if (jsonGroupInfoObject != null) {
					returnResourceObjectList = convertJsonGroupArrayToResourceObjectList(jsonGroupInfoObject);
				}
			}
		}
		return returnResourceObjectList;
	}

	/**
	 * Fetches details for all given ids in a single call. The rest service is released in finally,
	 * on success and on failure.
	 */
	public Map<String, Object> fetchGroupInfoResponse(List<String> groupIdList)
			throws ConnectorException {

		Map<String, Object> jsonGroupInfoResponse = null;
		RestApi _restapi = null;

		try {
			_restapi = getRestService();
			String grpJsonRequest = generateGetGroupInfoRequest(groupIdList);
			log.debug("Json request to fetch group info : " + grpJsonRequest);

			UpdateRequest dropboxRequest = new UpdateRequest(
					"/groups/get_info", null);
			UpdateResponse updateResponse = _restapi.update(dropboxRequest,
					grpJsonRequest, "");
			jsonGroupInfoResponse = (Map<String, Object>) updateResponse
					.getObjectNoRoot();
			log.debug("response from groups/get_info "
					+ jsonGroupInfoResponse);
		} catch (Exception e) {
			String errorMsg = e.getMessage();
			String errorStr = null;
			Message msg = null;

			if (Util.isNotNullOrEmpty(errorMsg)) {
				msg = new Message(handleCommonException(errorMsg));
				errorStr = msg.toString();
			} else {
				errorStr = e.toString();
			}
			log.error(errorStr, e);
			throw new ConnectorException(errorStr);
		} finally {
			release(_restapi);

		}
		return jsonGroupInfoResponse;
	}
	
	/**
	 * The group array is taken from the value of the response map's entry, so the response must
	 * hold that array as an entry value. Values tagged as {".tag": x} are flattened to x. Only
	 * schema attributes are kept, and "members" is split separately.
	 */
	private List<Map<String, Object>> convertJsonGroupArrayToResourceObjectList(
			Object attVal) throws ConnectorException {

		List<Map<String, Object>> returnResourceobjectList = new ArrayList<Map<String, Object>>();
		Map<String, Object> attributeMap = null;

		Map<String, Object> jsonGroupObject = (Map<String, Object>) attVal;
		List<Object> jsonGroupArray = null;
		Set<Map.Entry<String, Object>> entry = jsonGroupObject.entrySet();
		List<String> _attributes = getSchemaAttributeList();

		for (Map.Entry<String, Object> groupentry : entry) {
			jsonGroupArray = (List<Object>) groupentry.getValue();
		}

		for (Object jsonGroupElement : jsonGroupArray) {

			attributeMap = new HashMap<String, Object>();
			Map<String, Object> groupobject = (Map<String, Object>) jsonGroupElement;

			Set<Map.Entry<String, Object>> objmap = groupobject.entrySet();

			Object attrValue = null;

			for (Map.Entry<String, Object> innerEntry : objmap) {
				String attrKey = innerEntry.getKey();

				if (Util.isNotNullOrEmpty(attrKey)
						&& attrKey.equals("members")) {
					setMemberAndOwnerToGroupResourceObject(innerEntry,
							attributeMap);
				} else if (Util.isNotNullOrEmpty(attrKey)
						&& _attributes.contains(attrKey)) {
					if (innerEntry.getValue() instanceof Map<?, ?>) {
						Map<String, Object> innerObject = (Map<String, Object>) innerEntry
								.getValue();
						if (innerObject.containsKey(".tag")) {
							attrValue = ((String) innerObject.get(".tag"))
									.toString();
						}
					} else {
						attrValue = innerEntry.getValue();
					}
					attributeMap.put(attrKey, attrValue);
				}

			}
			returnResourceobjectList.add(attributeMap);
		}
		return returnResourceobjectList;
	}

	/**
	 * Splits group members into owners and plain members by their access_type. Within a member,
	 * access_type must be visited before profile, or the owner split cannot use it. Members are
	 * recorded by email.
	 */
	private void setMemberAndOwnerToGroupResourceObject(
			Map.Entry<String, Object> innerEntry,
			Map<String, Object> attributeMap) throws ConnectorException {
		List<String> membersList = new ArrayList<String>();
		List<String> ownerList = new ArrayList<String>();
		Map<String, Object> members = null;
		String accesstype = null;
		
		List<Object> memberJsonList = (List<Object>) innerEntry.getValue();
		
		for (Object memberObject : memberJsonList) {
			@SuppressWarnings("unchecked")
			Set<Map.Entry<String, Object>> Membermap = ((Map<String, Object>) memberObject).entrySet();
			
			for (Map.Entry<String, Object> member : Membermap) {

				String memberkey = member.getKey();
				
				if (Util.isNotNullOrEmpty(memberkey) && memberkey.equals("access_type")) {
					if (member.getValue() instanceof Map<?, ?>) {
						Map<String, Object> innerObject = (Map<String, Object>) member.getValue();
						if (innerObject.containsKey(".tag")) {
							accesstype = ((String) innerObject.get(".tag")).toString();
						}
					} else {
						accesstype =((String) member.getValue()).toString();
					}
					
				} else if (Util.isNotNullOrEmpty(memberkey) && memberkey.equals("profile")) {
					Object profobj = member.getValue();			
					members = convertMemberInfoToMap(profobj);
					log.debug("Group member : " + members);
					if(!Util.isEmpty(members)){
						if (Util.isNotNullOrEmpty(accesstype) && accesstype.equals("owner")) {
							ownerList.add((String) members.get("email"));
						}else{
							membersList.add((String) members.get("email"));
						}
					}
				}
			}
		}
		
		// "group owners" and "members" are set only when they have entries, so a group with none
		// lacks the key rather than holding an empty list.
		if (ownerList != null && !ownerList.isEmpty()) {
			logInfo("group owners", ownerList);
			attributeMap.put("group owners", ownerList);
		}
		
		if (membersList != null && !membersList.isEmpty()) {
			logInfo("members", membersList);
			attributeMap.put("members", membersList);
		}
		
	}

	/**
	 * A null input yields an empty list. A list gives one map per element, and a single object
	 * gives a one-element list.
	 */
	private List<Map<String, Object>> convertJsonMemberObjectToMap(Object membersJsonObject) throws ConnectorException {
		List<Map<String, Object>> returnResourceObjectList = new ArrayList<Map<String, Object>>();
		Map<String, Object> attributeMap = null;
		
		if(membersJsonObject != null){
			if(membersJsonObject instanceof List<?>){
				
				Map<String, Object> memberObject;
				List<Object> jsonMemberObjectarray = (List<Object>) membersJsonObject;
				
				for (int i = 0; i < jsonMemberObjectarray.size(); i++) {
					memberObject = (Map<String, Object>) jsonMemberObjectarray.get(i);
					attributeMap = convertProfileObjectToMap(memberObject);
					returnResourceObjectList.add(attributeMap);
				}
			}else{
				attributeMap = convertProfileObjectToMap((Map<String, Object>) membersJsonObject);
				returnResourceObjectList.add(attributeMap);
			}
		}
		return returnResourceObjectList;
	}

	private Map<String, Object> convertProfileObjectToMap(Map<String, Object> jsonMemberObject)
			throws ConnectorException {
		
		Map<String, Object> attributeMap = new HashMap<String, Object>();
		
		Object profileObj = jsonMemberObject.get("profile");
		Object rolesObject = jsonMemberObject.get("role");

		// A profile or role given as a list is ignored, leaving the map without those attributes.
		if (profileObj != null && jsonMemberObject.get("profile") != null && 
				!(profileObj instanceof List<?>)) {
			attributeMap = convertMemberInfoToMap(profileObj);
		}
		
		if (rolesObject != null && jsonMemberObject.get("role") != null && !(rolesObject instanceof List<?>)) {
			setMemberRoles(rolesObject, attributeMap);
		}

		return attributeMap;
	}

	private Map<String, Object> convertMemberInfoToMap(Object memberObj)
			throws ConnectorException {
		
		Map<String, Object> attributeMap = new HashMap<String, Object>();

		List<String> _attributes = getMembersSchemaAttribute();
		// Anything other than a map yields an empty map.
		if (memberObj instanceof Map<?, ?>) {
			getMembersAttributes((Map<String, Object>) memberObj, _attributes, attributeMap);
		}
		return attributeMap;
	}

}
