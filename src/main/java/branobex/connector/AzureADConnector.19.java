package branobex.connector;

import connector.common.JsonUtil;
import connector.common.http.client.HttpResponseWrapper;
import connector.common.logging.ConnectorLogger;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import branobex.connector.azuread.ConfigurationDetails;
import branobex.object.ProvisioningPlan;
import branobex.object.ProvisioningResult;
import branobex.tools.Util;

@SuppressWarnings("unchecked")
public class AzureADConnector extends AbstractIQserviceConnector {
	private HttpResponseWrapper httpResponse;
	private Map _jsonObject;

	private static String DEFAULT_MS_VERSION;
	private String responseErrorMsg;
	private ConfigurationDetails configDetails;
	private Set<String> RETRYABLE_ERROR_WITH_ID_FOR_OWNERS;

	private static ConnectorLogger logger;

	/**
	 * Add and remove owners or members of a group
	 * 
	 * @param groupId
	 * @param items
	 * @param reqType
	 * @param userRelation
	 * @return
	 */
	private ProvisioningResult addRemoveGroupOwner(String groupId, List<String> items, String reqType,
			String userRelation) {
		ProvisioningResult result = new ProvisioningResult();
		// The status starts as committed and becomes failed on any failing user. Errors from every
		// failing user are collected, and a later success does not reset the status.
		result.setStatus(ProvisioningResult.STATUS_COMMITTED);

		StringBuilder urlBuffer = null;

		urlBuffer = new StringBuilder(
				configDetails.getResourceBase("msGraph") + DEFAULT_MS_VERSION + "groups" + "/");
		urlBuffer.append(groupId);
		urlBuffer.append("/" + userRelation + "/");
		String errorMsg = null;
		// An exception thrown for one user ends the loop, so the users after it are not processed.
		try {
			for (String userId : items) {
				errorMsg = perfromOwnerOps(userId, reqType, urlBuffer.toString());
				boolean retryWithID = false;
				String UUIDPattern = "^[0-9a-zA-Z]{8}-[0-9a-zA-Z]{4}-[0-9a-zA-Z]{4}-[0-9a-zA-Z]{4}-[0-9a-zA-Z]{12}$";
				// A failed call is retried once only when the user value is not in the 8-4-4-4-12
				// id form and the error text contains one of the
				// RETRYABLE_ERROR_WITH_ID_FOR_OWNERS fragments. The retry resolves the user's
				// objectId first, and a failed lookup leaves the first error in place.
				if (errorMsg != null && !Pattern.matches(UUIDPattern, userId)) {
					for (String err : RETRYABLE_ERROR_WITH_ID_FOR_OWNERS) {
						if (errorMsg.contains(err))
							retryWithID = true;
					}
				}
				if (retryWithID) {
					String id = null;
					try {
						id = getUserProperty(userId, "objectId", true);
					} catch (Exception e) {
					}
					if (id != null)
						errorMsg = perfromOwnerOps(id, reqType, urlBuffer.toString());
				}
				// An "already exist" response is not counted as a failure, so adding an existing
				// owner or member still leaves the result committed.
				if (errorMsg != null && !errorMsg
						.contains("One or more added object references already exist for the following modified properties")) {
					final String logMsg = "Add/Remove " + userRelation + " failed for group id" + groupId + " : "
							+ errorMsg;
					logger.error(() -> logMsg);
					result.addError("Add/Remove " + userRelation + " failed for group id :" + groupId + errorMsg);
					result.setStatus(ProvisioningResult.STATUS_FAILED);
				}
			}
		} catch (Exception e) {
			// do not fail for this scenario
			if (!e.getMessage().contains(
					"One or more added object references already exist for the following modified properties")) {
				logger.error(() -> "Add/Remove " + userRelation + " failed for group id" + groupId + " : "
						+ e.getMessage());
				result.addError("Add/Remove " + userRelation + " failed for group id" + groupId + " : " + e.getMessage());
				result.setStatus(ProvisioningResult.STATUS_FAILED);
			}
		}

		return result;
	}

	/**
	 * Adds or removes a single owner or member through the given group URL.
	 * 
	 * @param userId
	 * @param reqType
	 * @param groupURL
	 * @return the error message, or null if the request succeeded
	 * @throws Exception
	 */
	private String perfromOwnerOps(String userId, String reqType, String groupURL) throws Exception {

		String erroMsg = null;
		String ownerUrl = null;
		StringBuffer paramBuffer = null;
		int responseCode = HttpURLConnection.HTTP_CREATED;

		String UUIDPattern = "^[0-9a-zA-Z]{8}-[0-9a-zA-Z]{4}-[0-9a-zA-Z]{4}-[0-9a-zA-Z]{4}-[0-9a-zA-Z]{12}$";
		if (!Pattern.matches(UUIDPattern, userId) && userId.contains("#EXT#")) {
			try {
				getUserProperty(userId, "objectId", true);
			} catch (Exception e) {
			}
		}

		ownerUrl = configDetails.getResourceBase("msGraph") + DEFAULT_MS_VERSION + "users" + "/" + userId;

		String append = null;

		if (reqType.equalsIgnoreCase("POST")) {
			append = "$ref";
			Map jsonObject = new HashMap();
			jsonObject.put("@odata.id", ownerUrl);
			paramBuffer = new StringBuffer(JsonUtil.toJson(jsonObject));

		} else if (reqType.equalsIgnoreCase("DELETE")) {
			// DELETE targets groups/{groupId}/{relation}/{userId}/$ref. POST targets
			// groups/{groupId}/{relation}/$ref and sends the user URL as "@odata.id" in the body.
			append = userId + "/" + "$ref";
		}

		responseCode = executeProvisioningRequest(groupURL + append, reqType, paramBuffer, false);

		// Only 201 and 204 count as success. Any other code yields a non-null message, which the
		// caller treats as a failure.
		if (responseCode != HttpURLConnection.HTTP_NO_CONTENT
				&& responseCode != HttpURLConnection.HTTP_CREATED) {
			if (httpResponse != null)
				responseErrorMsg = httpResponse.getResponse();
			erroMsg = "Response Code - " + responseCode + " Error - " + " " + retrieveErrorMessage();
			final String logMsg = erroMsg;
			logger.debug(() -> logMsg);
		}

		return erroMsg;

	}

	/**
	 * Adds the members in the request to the group and sets the result on the
	 * request.
	 * 
	 * @param item
	 * @param groupId
	 * @param result
	 */
	public void addGroupMember(ProvisioningPlan.AttributeRequest item, String groupId, ProvisioningResult result) {
		List ownerReceived = new ArrayList();
		Object value = item.getValue();
		// The value may be a List or a single String. Any other non-null type fails on the String
		// cast.
		if (value instanceof List && !Util.isEmpty((List<String>) value))
			ownerReceived.addAll((List) value);
		else if (Util.isNotNullOrEmpty((String) value))
			ownerReceived.add((String) value);
		ProvisioningResult memberResult = addRemoveGroupOwner(groupId, ownerReceived, "POST", "members");
		item.setResult(memberResult);

	}

	/**
	 * Method used to manage group owners
	 * 
	 * @param item
	 * @param groupId
	 * @return
	 * @throws ConnectorException
	 * @throws IOException
	 */
	private ProvisioningResult manageGroupOwners(ProvisioningPlan.AttributeRequest item, String groupId)
throws ConnectorException,
			IOException {
		ProvisioningResult itemResult = new ProvisioningResult();
		itemResult.setStatus(ProvisioningResult.STATUS_FAILED);
		List<String> ownerReceived = new ArrayList<String>();
		final String POST = "POST";
		final String DELETE = "DELETE";
		String reqType = POST;

		Object value = item.getValue();
		// A null or empty value is accepted only for Set, where it means every current owner is
		// removed.
		if (value == null || (value instanceof List && Util.isEmpty((List<String>) value))) {
			// set can be empty
			if (item.getOperation().equals(ProvisioningPlan.Operation.Set))
				;
			else
				throw new ConnectorException("Invalid value/operation for owner");
		}

		if (value instanceof List && !Util.isEmpty((List<String>) value))
			ownerReceived.addAll((List) value);
		else if (Util.isNotNullOrEmpty((String) value))
			ownerReceived.add((String) value);

		if (item.getOperation().equals(ProvisioningPlan.Operation.Add)) {
			reqType = POST;
			itemResult = addRemoveGroupOwner(groupId, ownerReceived, reqType, "owners");

		} else if (item.getOperation().equals(ProvisioningPlan.Operation.Remove)) {
			reqType = DELETE;
			Map existingOwnersMap = getOwnersOfGroup(groupId);
			List toRemove = new ArrayList();
			for (String owner : ownerReceived) {
				// Remove values are looked up as user principal names, and the DELETE is sent with
				// the owner's object id from the group's current owners.
				toRemove.add((String) existingOwnersMap.get(owner));
			}
			itemResult = addRemoveGroupOwner(groupId, toRemove, reqType, "owners");
			item.setResult(itemResult);
			return itemResult;
		} else if (item.getOperation().equals(ProvisioningPlan.Operation.Set)) {
			final String UPNregex = "^(.+)@(.+)$";
			Map existingOwnersMap = getOwnersOfGroup(groupId);
			Set ownersPresent = existingOwnersMap.keySet();
			List ownersPresentObjectIdList = new ArrayList();
			ownersPresentObjectIdList.addAll(existingOwnersMap.values());
			Set ownersPresentObjectId = new HashSet(ownersPresentObjectIdList);
			List toAdd = new ArrayList();
			List toRemove = new ArrayList();
			boolean upnOwnerPresent = false;
			Pattern pattern = Pattern.compile(UPNregex);
			Matcher matcher = null;
			// Values of the form x@y are compared against the current owners' principal names, and
			// all other values against their object ids.
			for (String owner : ownerReceived) {
				matcher = pattern.matcher(owner);
				if (matcher.matches()) {
					upnOwnerPresent = true;
					if (!ownersPresent.contains(owner))
						toAdd.add(owner);
				} else {
					if (!ownersPresentObjectId.contains(owner))
						toAdd.add(owner);
				}
			}
			if (!Util.isEmpty(toAdd)) {
				reqType = POST;
				itemResult = addRemoveGroupOwner(groupId, toAdd, reqType, "owners");
				item.setResult(itemResult);
			}
			// Remove ops
			if (upnOwnerPresent) {
				Iterator itr = ownersPresent.iterator();
				String temp = null;
				while (itr.hasNext()) {
					temp = (String) itr.next();
					if (!ownerReceived.contains(temp))
						toRemove.add((String) existingOwnersMap.get(temp));
				}
			} else {
				Iterator itr = ownersPresentObjectId.iterator();
				String temp = null;
				while (itr.hasNext()) {
					temp = (String) itr.next();
					if (!ownerReceived.contains(temp))
						toRemove.add(temp);
				}
			}

			if (!Util.isEmpty(toRemove)) {
				reqType = DELETE;
				itemResult = addRemoveGroupOwner(groupId, toRemove, reqType, "owners");
				// The removal result replaces the item's result only when its status differs from
				// the add result's status. With no add result the comparison is against "", so the
				// removal result is always set.
				String previousResult = item.getResult() != null ? item.getResult().getStatus()
						: null;
				if (!itemResult.getStatus().equalsIgnoreCase(previousResult != null ? previousResult : ""))
					item.setResult(itemResult);
			}
		}

		return itemResult;

	}

	/**
	 * 
	 * @param groupId
	 * @return Map ownerUserPrincipalName to OwnerObjectId
	 * @throws ConnectorException
	 * @throws IOException
	 */
	private Map<String, String> getOwnersOfGroup(String groupId) throws ConnectorException, IOException {
		String url = getRequestDetails("getGroupOwners", groupId).getEndpoint();
		processReadRequest(url);
		// Returns principal name → object id. If two owners share a principal name, the later one
		// wins.
		Map objectMap = new HashMap(_jsonObject);
		List objectList = (List) objectMap.get("value");
		Map userAttributes;
		Map owners = new HashMap();
		if (!Util.isEmpty(objectList)) {
			for (Object attr : objectList) {
				userAttributes = (Map) attr;
				owners.put((String) userAttributes.get("userPrincipalName"),
						(String) userAttributes.get("id"));

			}
		}
		return owners;
	}
}
