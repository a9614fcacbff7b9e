package eldevan.connector;
import connector.common.Util;
import connector.common.logging.ConnectorLogger;
import java.io.IOException;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import eldevan.AbstractConnector;
import eldevan.ConnectorException;
import eldevan.ObjectNotFoundException;

public class GoogleAppsDirect extends AbstractConnector
{
	private String _nextPageToken;

	private String _groupDetails;

	private String lastDeltaTimeStamp;

	private Map _jsonObject;

	private static ConnectorLogger _logger;

	boolean _getMembers;

	private Set<String> _deletedObjects;

	private Set<String> _modifiedObjects;

	private Set<String> _createdObjects;

	private Set<String> _membershipChangeObjects;

	private Set<String> _roleAssignmentDeltaChange;

	private Map<String, String> renamedUsers;
	
	/**
	 * Get a group by its email. The group's "id" is returned as "objectID".
	 *	@param groupEmail The email of the group to retrieve.
	 *	@return A map representing the group, or null if its members could not be read.
	 *	@throws ObjectNotFoundException
	 * @throws UnsupportedOperationException
	 */
	@SuppressWarnings("unchecked")
	public Map<String, Object> getGroupObject(String groupEmail)
			throws ConnectorException, ObjectNotFoundException, UnsupportedOperationException {
		init();
		Map groupMap = new HashMap();
		boolean objectPresent = false;
		StringBuffer urlBuffer = new StringBuffer(100);
		try {
			urlBuffer.append("https://www.googleapis.com/admin/directory/v1/groups/");
			urlBuffer.append(checkSpecialCharacter(groupEmail));
			processReadRequest(urlBuffer.toString(), false);
			objectPresent = true;
			groupMap = _jsonObject;
			String nativeID = (String) groupMap.get("id");
			// The read result comes back through the _jsonObject field, not a return value, so
			// groupMap is that same map and any later read overwrites the field.
			if(_groupDetails.equalsIgnoreCase("Y"))
			{	
		    	try {
		    		Map map = getGroup(groupEmail);
		    		groupMap.putAll(map);
				} catch (Exception e) {
					// If getGroup fails, members are still read as a fallback; a not-found here
					// only clears objectPresent, and the map is then returned with "id" still in
					// place.
					try {
						if (_getMembers) 
						{
							getMembers(groupEmail, groupMap, nativeID);
						}			
					} catch (ObjectNotFoundException obe) {
						objectPresent = false;
						_logger.warn(()->"ObjectNotFoundException occurred for email - "+groupEmail,obe);
					}
				}	
			} 
			if(objectPresent)
			{
				try 
				{
					String memberCount = (String) groupMap.get("directMembersCount");
					// A group reporting "0" direct members skips the members call, but a missing
					// count still triggers it. A count that is not an integer lands in the catch
					// below and yields null.
					if (_getMembers && Util.isNotNullOrEmpty(memberCount)) 
					{
						if(Integer.parseInt(memberCount)>0)
						{
							getMembers(groupEmail, groupMap, nativeID);
						}
					} 
					else if (_getMembers) 
					{
						getMembers(groupEmail, groupMap, nativeID);
					}
					// The "id" key is renamed to "objectID" only after members were read; any
					// failure in this block returns null instead of the group.
					groupMap.remove("id");
					groupMap.put("objectID", nativeID);
				} 
				catch (Exception e) 
				{
					groupMap = null;
					_logger.warn(()->"Exception occurred  while getting members for Group: "+groupEmail,e);
				}
			}
		} catch (ObjectNotFoundException e) {
			_logger.error(() -> "ObjectNotFoundException occurred for groupEmail - " + groupEmail
					+ "in getGroupObject", e);
			throw e;
		} catch (IOException e) {
			_logger.error(() -> "Exception occurred for groupEmail - " + groupEmail
					+ "in getGroupObject", e);
			throw new ConnectorException(e);
		}
		return groupMap;

	}

	/**
	 * Retrieve information about an object. We will add the calling object's
	 * nativeIdentity to the list of objects from which we received a delta.
	 *                                                                          
	 *	@param event JSON describing an change to an account.
	 */
	@SuppressWarnings({ "unchecked", "rawtypes" })
	public void retrieveAccountDelta(Map event) {
		List paramArray;
		Map param;
		String oldEmail = null;
		String newEmail = null;


		// The event lists are pipe-delimited and matched with contains, so "CHANGE_PASSWORD" is
		// found both on its own and inside "CHANGE_PASSWORD_ON_NEXT_LOGIN".
		String updateEvents = Util.isEmpty(this.config.getString("accountUpdateEvents")) ? 
				"|ADD_NICKNAME|CHANGE_USER_RELATION|CHANGE_USER_ORGANIZATION|CHANGE_USER_IM|CHANGE_LAST_NAME|CHANGE_FIRST_NAME|CHANGE_PASSWORD_ON_NEXT_LOGIN|MOVE_USER_TO_ORG_UNIT|REMOVE_NICKNAME|RENAME_USER|SUSPEND_USER|UPDATE_BIRTHDATE|CHANGE_PASSWORD|UNDELETE_USER|UNSUSPEND_USER|CHANGE_USER_CUSTOM_FIELD|" : 
					this.config.getString("accountUpdateEvents");

		String membershipEvent = "|ADD_GROUP_MEMBER|REMOVE_GROUP_MEMBER|";

		String roleAssignmentEvents = "|ASSIGN_ROLE|UNASSIGN_ROLE|";

		List eventArray = null;
		eventArray = (List) event.get("events");

			if (eventArray != null) {         		
				for (Object s : eventArray) {
					Map o = (Map) s;
					String operation = (String) o.get("name");
					paramArray = (List) o.get("parameters");
					if (paramArray != null) {
						for (Object ob : paramArray) {
							param = (Map) ob;


							// Branch order matters. RENAME_USER is in the default update list, so
							// it must be tested before the update branch, or renames would land in
							// _modifiedObjects under the old email.
							if ("DELETE_USER".equalsIgnoreCase(operation) && "USER_EMAIL".equalsIgnoreCase((String) param.get("name"))) {
								this._deletedObjects.add((String)param.get("value"));

							} else if ("RENAME_USER".equals(operation)) {
								// In a rename, the USER_EMAIL parameter holds the old address and
								// any other parameter is taken as the new one. Only the last
								// rename seen in this event map is kept.
								if ("USER_EMAIL".equalsIgnoreCase((String) param.get("name"))) {
									oldEmail = (String) param.get("value");
								} else {
									newEmail = (String) param.get("value");
								}
							} else if(updateEvents.contains(operation) && "USER_EMAIL".equalsIgnoreCase((String) param.get("name"))) {
								this._modifiedObjects.add((String)param.get("value"));    

							} else if("CREATE_USER".equals(operation) && "USER_EMAIL".equalsIgnoreCase((String) param.get("name"))) {
								this._createdObjects.add((String)param.get("value"));

							} else if(membershipEvent.contains(operation) && "USER_EMAIL".equalsIgnoreCase((String) param.get("name")) ) {

								// Wildcard values are skipped
								if(!((String) param.get("value")).equalsIgnoreCase("*")) {
									this._membershipChangeObjects.add((String)param.get("value"));
								}
							} else if (roleAssignmentEvents.contains(operation) && "USER_EMAIL".equalsIgnoreCase((String) param.get("name")) &&
									!((String) param.get("value")).equalsIgnoreCase("*")) {
								this._roleAssignmentDeltaChange.add((String)param.get("value"));
							}
						}
						
					}
				}
			}

			// Remove from the delete operation, because this is a rename operation
			if (oldEmail != null && newEmail != null) {
				this._deletedObjects.remove(oldEmail);
				this._modifiedObjects.remove(oldEmail);
				this._modifiedObjects.add(newEmail);
				this.renamedUsers.put(oldEmail, newEmail);
			}
		return;
	}


	/**
	 * Retrieve the date associated with a retrieveAccountDelta or
	 * retrieveGroupDelta object, taken from the time property of its id.
	 * 
	 * @param event
	 *            JSON describing an object.
	 */
	@SuppressWarnings({ "unchecked", "rawtypes" })
	public String retrieveDate(Map event) {
		String deltaDate = null;
		// Expects an "id" map carrying "time", such as {"id":{"time":"..."}}.
		Map jsonObject = (Map) event.get("id");
		deltaDate = (String) jsonObject.get("time");
		return deltaDate;
	}

	/**
	 * Retrieve information about an object. We will add the calling object's
	 * nativeIdentity to the list of objects from which we received a delta.
	 *                                                                          
	 *	@param event JSON describing an change to an group.
	 */
	@SuppressWarnings({ "rawtypes", "unchecked" })
	public void retrieveGroupDelta(Map event) {
		List paramArray;
		Map param;
		
		// Branch order matters here too. DELETE_GROUP is in the default update list, so the delete
		// test must come first. With the default list, REMOVE_GROUP_MEMBER is caught by the update
		// branch, so the wildcard check below only applies to ADD_GROUP_MEMBER.
		String updateEvents = Util.isEmpty(this.config.getString("groupUpdateEvents")) ? 
				"|CHANGE_GROUP_SETTING|CHANGE_GROUP_DESCRIPTION|CHANGE_GROUP_NAME|DELETE_GROUP|REMOVE_GROUP_MEMBER|" : 
					this.config.getString("groupUpdateEvents");
		String membershipEvent = "|ADD_GROUP_MEMBER|REMOVE_GROUP_MEMBER|";
		List eventArray = null;
		eventArray = (List) event.get("events");
		if (eventArray != null) {         		
			for (Object s : eventArray) {
				Map o = (Map) s;
				String operation = (String) o.get("name");
				paramArray = (List) o.get("parameters");
				if (paramArray != null) {
					for (Object ob : paramArray) {
						param = (Map) ob;

						if ("DELETE_GROUP".equalsIgnoreCase(operation) && "GROUP_EMAIL".equalsIgnoreCase((String) param.get("name"))) {
							this._deletedObjects.add((String)param.get("value"));

						} else if(updateEvents.contains(operation) && "GROUP_EMAIL".equalsIgnoreCase((String) param.get("name"))) {
							this._modifiedObjects.add((String)param.get("value"));    

						} else if("CREATE_GROUP".equals(operation) && "GROUP_EMAIL".equalsIgnoreCase((String) param.get("name"))) {
							this._createdObjects.add((String)param.get("value"));

						} else if(membershipEvent.contains(operation) && "GROUP_EMAIL".equalsIgnoreCase((String) param.get("name")) ) {
							if(!((String) param.get("value")).equalsIgnoreCase("*")) {
								// Group membership changes count as group modifications. There is
								// no separate membership set for groups.
								this._modifiedObjects.add((String)param.get("value"));
							}
						}
					}
					
				}
			}
		}

		return;
	}


	/**
	 * Reads the admin audit activity page by page and collects the changed
	 * objects; returns the time of the first event of the first page.
	 */
	@SuppressWarnings({ "unchecked", "rawtypes" })
	public String getDeltaChanges() {
		
		init();
		Map object = new HashMap();
		List objectList = null;
		boolean firstPage = false;
		StringBuffer urlBuffer = null;
		String changeTimeStamp = null;
		do {
			try {
				urlBuffer = new StringBuffer("https://www.googleapis.com/admin/reports/v1/activity/users/all/applications/admin");
				// The first request filters by startTime, and later pages follow the token.
				// Because _nextPageToken is a field that ends up null when the loop finishes, the
				// next call starts again from startTime.
				if (lastDeltaTimeStamp != null && _nextPageToken == null) {
					urlBuffer.append("?startTime=" + lastDeltaTimeStamp);
					firstPage = true;
				} else {
					urlBuffer.append("?pageToken=" + _nextPageToken);
				}
				processReadRequest(urlBuffer.toString(), false);
				object = _jsonObject;

				_nextPageToken = (String) object.get("nextPageToken");

				objectList = (List) object.get("items");
				if (firstPage) {
					// An empty first page stops the loop and returns null, which means no new
					// timestamp.
					if (Util.isEmpty(objectList)) {
						_logger.debug(()-> "Delta objectList is null");
						break;
					}
					// The returned timestamp comes from the first item on the first page only.
					changeTimeStamp = retrieveDate((Map) objectList.get(0));
					firstPage = false;
				}
				Iterator<Map> iterator = objectList.iterator();
				while (iterator.hasNext()) {
					Map eventObject = iterator.next();

					if (objectType.equals("account")) {
						retrieveAccountDelta(eventObject);
					} else {
						// Recomputed for every group event before the delta is recorded.
						_getMembers = isGetMemberRequired();
						retrieveGroupDelta(eventObject);
					}	
				}

				// Log the collected change counts
				if (objectType.equals("account")) {
					_logger.debug(()->"Deleted Users :"+_deletedObjects.size() + " Modified User:"+_modifiedObjects.size() + " Membership Changed User:"+_membershipChangeObjects.size());
				}
				else {
					_logger.debug(()->"Deleted Groups :"+_deletedObjects.size() + " Modified Groups:"+_modifiedObjects.size() + " Created Groups:"+_createdObjects.size());
				}


			} catch (ObjectNotFoundException e) {
				_logger.error(() -> "ObjectNotFound in getDeltaChanges", e);
				throw e;
			} catch (IOException e) {
				_logger.error(() -> "Exception occurred  in getDeltaChanges", e);
				throw new ConnectorException(e);
			}
		} while (_nextPageToken != null);

		return changeTimeStamp;
	}

	
}
