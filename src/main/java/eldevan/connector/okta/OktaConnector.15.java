package eldevan.connector.okta;

import connector.common.Util;
import connector.common.logging.ConnectorLogger;
import java.io.UnsupportedEncodingException;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import eldevan.AbstractConnector;
import eldevan.InvalidConfigurationException;
import eldevan.Item;
import eldevan.Result;
import org.json.JSONObject;

public class OktaConnector extends AbstractConnector {

	private static ConnectorLogger log;
	
	/**
	 * Base URL that the REST endpoint paths are appended to.
	 */
	private String host;
	
	private Map<String, String> restEndPointMap;
	
	private String USERS;
	
	private String APPS;
	
	
	/**
	 * Builds the REST URL for operations that address both a user and an entitlement.
	 */
	private String getRequestURL(String operation, String userId, String entitlementId) {
		String requestedUrl = null;
		URL url = null;

		// operation must match one of these cases; any other value leaves requestedUrl null, which
		// the URL constructor below rejects as malformed.
		switch (operation) {
		case "setGroup":
			requestedUrl = host + restEndPointMap.get("groups") + "/" + entitlementId + "/users/" + userId;
			break;
			
		case "remApps":
			requestedUrl = host + restEndPointMap.get(APPS) + "/" + entitlementId + "/users/" + userId;
			break;
			
		// Argument slots are reversed here: userId fills the application segment and entitlementId
		// the group segment.
		case "addAppsToGroups":
			requestedUrl = host + restEndPointMap.get(APPS) + "/" + userId + "/groups/" + entitlementId;
			break;
			
		case "remRoles":
			requestedUrl = host + restEndPointMap.get(USERS)+ "/" + userId + "/roles/" + entitlementId;
			break;	
		
		case "getUserFactor":
			requestedUrl = host + restEndPointMap.get(USERS)+ "/" + userId + "/factors/" + entitlementId;
			break;	
		}

		// A final copy is needed because requestedUrl is reassigned above and the lambda can only
		// capture effectively final locals.
		final String effFinalRequestedUrl = requestedUrl;
		log.debug(() -> "Requested URL: " + effFinalRequestedUrl  );

		// Parsing only validates the string; the normalized text returned may differ from the
		// concatenation in form but not in target.
		try {
			url = new URL(requestedUrl);
		} catch (MalformedURLException exc) {
			InvalidConfigurationException ice = new InvalidConfigurationException(exc);
			ice.setDetailedError("The URL '" + requestedUrl + "' is malformed. " + exc.getMessage());
			ice.setPossibleSuggestion("Ensure the Okta URL is correct as per URL Specification.");
			throw ice;
		}
		return url.toString();
	}
	
	/**
	 * Null or empty input yields an empty string rather than an exception; UTF-8 is always
	 * supported, so the catch is not expected to run.
	 */
	private String encodeUrl(String stringUrl){
		String encodedUrl = "";
		if (Util.isNotNullOrEmpty(stringUrl)) {
			try {
				encodedUrl = URLEncoder.encode(stringUrl, "UTF-8");
			} catch (UnsupportedEncodingException e) {
				InvalidConfigurationException ice = new InvalidConfigurationException(e);
				ice.setDetailedError("The aggregation constraints '" + stringUrl + "' is malformed. " + e.getMessage());
				ice.setPossibleSuggestion("Ensure aggregation filter provided is correct.");
				throw ice;
			}
		}
		return encodedUrl;
	}

	
	/**
	 * Performs add, remove or set operations on the account based on the Items (groups, applications, roles) received.
	 * @param userId
	 * @param variousEntitlementOperations
	 * @return false if any of the operations failed
	 */
	
	private boolean performGroupEntitlementOperations(String userId, List<Item> variousEntitlementOperations) {
		boolean isSuccess = true;

		for (Item item : variousEntitlementOperations) {
			if (item.getOperation().equals(Item.Operation.Add)) {
				if (!addEntitlements(item, userId)) {
					isSuccess = false;
				}
			} else if (item.getOperation().equals(Item.Operation.Remove)) {
				if (!removeEntitlements(item, userId)) {
					isSuccess = false;
				}
			} else if (item.getOperation().equals(Item.Operation.Set)) {
				if (!setEntitlements(item, userId)) {
					isSuccess = false;
				}
			}
		}
		return isSuccess;
	}
	
	
	/**
	 * Returns true when the name is not groups, applications or roles, or the value is neither a
	 * String nor a List, since nothing is attempted.
	 */
	private boolean addEntitlements(Item item, String userId) {
		String url;
		String name = item.getName();
		Object value = item.getValue();
		boolean result = true;

		if (name.equals("groups")) {
			if (value instanceof String) {
				try {
					url = getRequestURL("setGroup", userId, value.toString());
					doRestRequest(url, null, "put");
				} catch (Exception ex) {
					final Object effFinalValue = value;
					log.warn(() -> "Add group " + effFinalValue + " for user " + userId + " failed.", ex);
					Result r1 = new Result(Result.Status.Failed);
					r1.add(ex.getMessage());
					r1.setMessages(new ArrayList<String>(Arrays.asList(ex.getMessage())));
					item.setResult(r1);
					result = false;
				}
			} else if (value instanceof List) {
				@SuppressWarnings("unchecked")
				List<String> groupList = (List<String>) item.getValue();
				// The first failing group stops the loop, so later groups in the list are never
				// sent; the item keeps only that failure's Result.
				for (String group : groupList) {
					try {
						url = getRequestURL("setGroup", userId, group);
						doRestRequest(url, null, "put");
					} catch (Exception ex) {
						final String effFinalGroup = group;
						log.warn(() -> "Add group " + effFinalGroup + " for user " + userId + " failed.", ex);
						Result r1 = new Result(Result.Status.Failed);
						r1.add(ex.getMessage());
						r1.setMessages(new ArrayList<String>(Arrays.asList(ex.getMessage())));
						item.setResult(r1);
						result = false;
						break;
					}
				}
			}
		} else if (name.equals("applications")) {
			// The POST body is {"id": userId}, the same for every application in the list.
			JSONObject json = null;
			Map<String, String> appMap = new HashMap<String, String>();
			appMap.put("id", userId);

			json = new JSONObject(appMap);

			if (value instanceof String) {
				try {
					url = getRequestURL("updateApps", value.toString());
					doRestRequest(url, json.toString(), "post");
				} catch (Exception ex) {
					final Object effFinalValue = value;
					log.warn(() -> "Add application " + effFinalValue + " for user " + userId + " failed.", ex);
					Result r1 = new Result(Result.Status.Failed);
					r1.add(ex.getMessage());
					r1.setMessages(new ArrayList<String>(Arrays.asList(ex.getMessage())));
					item.setResult(r1);
					result = false;
				}
			} else if (value instanceof List) {
				@SuppressWarnings("unchecked")
				List<String> appList = (List<String>) value;
				for (String app : appList) {
					try {
						if (json != null) {
							url = getRequestURL("updateApps", app);
							doRestRequest(url, json.toString(), "post");
						}
					} catch (Exception ex) {
						final String effFinalApp = app;
						log.warn(() -> "Add application " + effFinalApp + " for user " + userId + " failed.", ex);
						Result r1 = new Result(Result.Status.Failed);
						r1.add(ex.getMessage());
						r1.setMessages(new ArrayList<String>(Arrays.asList(ex.getMessage())));
						item.setResult(r1);
						result = false;
						break;
					}
				}
			}
		} else if (name.equals("roles")) {
			JSONObject json = null;
			// One map is reused for the list case; each iteration overwrites "type", so each body
			// carries a single role, e.g. ["A","B"] sends {"type":"A"} then {"type":"B"}.
			Map<String, String> roleMap = new HashMap<String, String>();
			if (value instanceof String) {
				roleMap.put("type", value.toString());
				json = new JSONObject(roleMap);
				try {
					url = getRequestURL("updateRoles", userId);
					doRestRequest(url, json.toString(), "post");
				} catch (Exception ex) {
					final Object effFinalValue = value;
					log.warn(() -> "Add role " + effFinalValue + " for user " + userId + " failed.", ex);
					Result r1 = new Result(Result.Status.Failed);
					r1.add(ex.getMessage());
					r1.setMessages(new ArrayList<String>(Arrays.asList(ex.getMessage())));
					item.setResult(r1);
					result = false;
				}
			} else if (value instanceof List) {
				@SuppressWarnings("unchecked")
				List<String> roleList = (List<String>) value;
				for (String role : roleList) {
					roleMap.put("type", role);
					json = new JSONObject(roleMap);
					try {
						url = getRequestURL("updateRoles", userId);
						doRestRequest(url, json.toString(), "post");
					} catch (Exception ex) {
						final String effFinalRole = role;
						log.warn(() -> "Add role " + effFinalRole + " for user " + userId + " failed.", ex);
						Result r1 = new Result(Result.Status.Failed);
						r1.add(ex.getMessage());
						r1.setMessages(new ArrayList<String>(Arrays.asList(ex.getMessage())));
						item.setResult(r1);
						result = false;
						// As with groups, a failed role ends the loop and the remaining roles are
						// not added.
						break;
					}
				}
			}
		}
		return result;
	}
	
}
