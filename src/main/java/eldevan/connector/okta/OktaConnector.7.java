package eldevan.connector.okta;

import connector.common.JsonUtil;
import connector.common.Util;
import connector.common.logging.ConnectorLogger;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import eldevan.AbstractConnector;
import eldevan.Item;
import eldevan.Result;
import eldevan.Schema;
import org.json.JSONObject;

/**
 * Used to provision or aggregate data from the Okta connector.
 */
public class OktaConnector extends AbstractConnector {
	/**
	 * Private logger.
	 */
	private static ConnectorLogger log;

	/**
	 * Custom REST response body.
	 */
	private String responseBody;

	/**
	 * read-only account schema attributes.
	 */
	private List<String> accountReadOnlySchemaAttributes;

	/**
	 * Updates a given Okta group object.
	 * @param identity The name of the object to update.
	 * @param items the changes to apply as a set of items with operations.
	 * @return The result holding the group object reflecting the requested changes.
	 */
	private Result updateGroup(final String identity, final List<Item> items) {
		final Result result = new Result(Result.Status.Committed);

		// Get the existing group information
		doRestRequest(getRequestURL("read",identity), null, "get");
		// Reads the body left in responseBody by the request just made; the group must already
		// carry a "profile" object.
		Map<String, Object> roMap = (Map<String, Object>) JsonUtil.parseJson(this.responseBody);
		Map<String, Object> profile = (Map<String, Object>)roMap.get("profile");

		// Apply requested changes
		List<Item> applicationItems = new ArrayList<Item>();
		for (Item item : items) {
			String name = item.getName();
			Object newValue = item.getValue();

			// Every item except "applications" is written into the profile as given, whatever its
			// operation, so Add and Remove both overwrite the field.
			if(!name.equals("applications")) {
				profile.put(name, newValue);
			}
			else {
				applicationItems.add(item);
			}
		}
		Map<String, Object> profileMap = new HashMap<String, Object>();
		profileMap.put("profile", profile);

		//create a json string object
		JSONObject obj = new JSONObject(profileMap);

		// Save changes back
		doRestRequest(getRequestURL("read",identity), obj.toString(), "put");

		// Perform any application set operation
		if (!Util.isEmpty(applicationItems)) {
			// The profile PUT has already been sent, so a failed application step marks the result
			// Failed without undoing the profile change.
			if(!peformGroupApplicationOperation(identity, applicationItems)) {
				result.setStatus(Result.Status.Failed);
				result.setMessages(new ArrayList<>(Arrays.asList("Update of group '" + identity + "' failed.")));
			}
		}

		// Read the newly updated group object
		result.setObject(read(identity));
		return result;
	}

	/**
	 * Performs application operations against the Okta group. Add, Remove and Set are supported.
	 * @param identity The name of the Okta group.
	 * @param items The application operations to perform.
	 * @return true if all operations succeeded, false otherwise.
	 */
	private boolean peformGroupApplicationOperation(String identity, List<Item> items) {
		boolean summaryResultStatus = true;
		// Every item is tried even after one fails; items whose operation is not Add, Remove or
		// Set are skipped and do not affect the result.
		for(Item item : items) {
			if (item.getOperation().equals(Item.Operation.Add)) {
				if (!addApplicationToGroup(identity, item)) {
					summaryResultStatus = false;
				}
			}
			else if (item.getOperation().equals(Item.Operation.Remove)) {
				if (!removeApplicationFromGroup(identity, item)) {
					summaryResultStatus = false;
				}
			}
			else if (item.getOperation().equals(Item.Operation.Set)) {
				if (!setApplicationToGroup(identity, item)) {
					summaryResultStatus = false;
				}
			}
		}
		return summaryResultStatus;
	}

	/**
	 * Performs an application Set operation against the Okta group.
	 * @param identity The name of the Okta group.
	 * @param item The application operation to perform.
	 */
	private boolean setApplicationToGroup(String identity, Item item) {
		//First need to list all application associated with the group
		List<String> foundApps = getAppsConnectionsForGroup(identity);
		List<String> updateApps = new ArrayList<>();

		//extract a list of applications from item
		Object requestValue = item.getValue();
		if (requestValue instanceof String) {
			updateApps.add((String)requestValue);
		}
		else if (requestValue instanceof List<?>) {
			updateApps.addAll((List<String>)requestValue);
		}

		//remove any existing connections from delta list
		if (!Util.isEmpty(foundApps)) {
			for (String foundApp:foundApps) {
				// Apps already linked and still wanted are taken off the wanted list so only new
				// links are added; linked apps not wanted are unlinked. A value that is neither a
				// String nor a List leaves the wanted list empty, so every linked app is unlinked.
				if (!updateApps.contains(foundApp)) {
					//this app needs to be disconnected
					doRestRequest(getRequestURL("addAppsToGroups", foundApp, identity), null, "delete");
				}
				else {
					updateApps.remove(foundApp);
				}
			}
		}

		//push the left over to the Add method
		item.setValue(updateApps);
		return addApplicationToGroup(identity, item);
	}

	/**
	 * Performs an application Remove operation against the Okta group.This operation can only be performed on a single group at a time.
	 * @param identity The name of the Okta group.
	 * @param item The application operation to perform.
	 */
	private boolean removeApplicationFromGroup(String identity, Item item) {
		boolean isSuccess = true;
		Object requestValue = item.getValue();

		//Remove the app/list of them from group
		if (requestValue instanceof String) {
			//Simple remove from the group
			try {
				doRestRequest(getRequestURL("addAppsToGroups",(String)requestValue, identity), null, "delete");
			} catch (Exception e) {
				log.warn(() -> "Remove application " + requestValue + " for group " + identity + " failed.", e);
				Result itemResult = new Result(Result.Status.Failed);
				itemResult.add(e.getMessage());
				itemResult.setMessages(new ArrayList<>(Arrays.asList(e.getMessage())));
				item.setResult(itemResult);
				isSuccess = false;
			}
		}
		else if (requestValue instanceof List<?>) {
			//Simple remove multiple apps from group
			List<String> values = (List<String>)requestValue;
			// Stops at the first failure, so later apps in the list are not tried; the log shows
			// the whole requested list.
			for (String value : values) {
				try {
					doRestRequest(getRequestURL("addAppsToGroups",value, identity), null, "delete");
				} catch (Exception e) {
					log.warn(() -> "Remove application " + requestValue + " for group " + identity + " failed.", e);
					Result itemResult = new Result(Result.Status.Failed);
					itemResult.add(e.getMessage());
					itemResult.setMessages(new ArrayList<>(Arrays.asList(e.getMessage())));
					item.setResult(itemResult);
					isSuccess = false;
					break;
				}
			}
		}
		// True as well for an empty list or a value that is neither a String nor a List.
		return isSuccess;
	}

	/**
	 * Performs an application Add operation against the Okta group.This operation can only be performed on a single group at a time.
	 * @param identity The name of the Okta group.
	 * @param item The application operation to perform.
	 */
	private boolean addApplicationToGroup(String identity, Item item) {
		boolean isSuccess = true;
		Object requestValue = item.getValue();

		//Add the app/list of them to group
		if (requestValue instanceof String) {
			//Simple add to the group
			try {
				doRestRequest(getRequestURL("addAppsToGroups",(String)requestValue, identity), null, "put");
			} catch (Exception e) {
				log.warn(() -> "Add application " + requestValue + " for group " + identity + " failed.", e);
				Result itemResult = new Result(Result.Status.Failed);
				itemResult.add(e.getMessage());
				itemResult.setMessages(new ArrayList<>(Arrays.asList(e.getMessage())));
				item.setResult(itemResult);
				isSuccess = false;
			}
		}
		else if (requestValue instanceof List<?>) {
			//Simple add multiple apps to group
			List<String> values = (List<String>)requestValue;
			// Stops at the first failure, so later apps in the list are not tried; the item's
			// result holds only that failure.
			for (String value : values) {
				try {
					doRestRequest(getRequestURL("addAppsToGroups",value, identity), null, "put");
				} catch (Exception e) {
					log.warn(() -> "Add application " + requestValue + " for group " + identity + " failed.", e);
					Result itemResult = new Result(Result.Status.Failed);
					itemResult.add(e.getMessage());
					itemResult.setMessages(new ArrayList<>(Arrays.asList(e.getMessage())));
					item.setResult(itemResult);
					isSuccess = false;
					break;
				}
			}
		}	
		// True as well for an empty list or a value that is neither a String nor a List.
		return isSuccess;
	}

	/**
	 * Executes the deletion of an account
	 * @param entitlement The URL of the account resource to delete.
	 * @param identity The native identifier of the account.
	 * @param options Map of account provider options.
	 */
	private Result deleteAccount(final String entitlement, final String identity, final Map<String, Object> options) {
		final Result result = new Result(Result.Status.Committed);

		//Get current state of the account
		String json = getObject(identity);
		Map<String, Object> roMap = (Map<String, Object>) JsonUtil.parseJson(json);
		// The account must have a non-null "status".
		String userStatus = roMap.get("status").toString();

		//check if the user has been deprovisioned
		if (userStatus.equalsIgnoreCase("DEPROVISIONED")) {
			doRestRequest(entitlement, null, "delete");
		}
		else {
			// With the Okta users API, the first DELETE on a user that is not yet deprovisioned
			// only deactivates it, so a second DELETE is needed to remove it.
			doRestRequest(entitlement, null, "delete");
			log.debug(() -> "Deprovisioned. Proceeding with delete.");
			doRestRequest(entitlement, null, "delete");
		}
		return result;
	}

	/**
	 * Executes the deletion of group
	 * @param entitlement The URL of the group resource to delete.
	 * @param identity The native identifier of the group.
	 * @param options Map of group provider options.
	 */
	private Result deleteGroup(final String entitlement, final String identity, final Map<String, Object> options) {
		final Result result = new Result(Result.Status.Committed);

		doRestRequest(entitlement, null, "delete");
		result.setStatus(Result.Status.Committed);
		return result;
	}

	/**
	 * To fetch profile information
	 * @param roMap The map that receives the account attributes.
	 * @param acctMap The account as read from Okta.
	 * @param schema The account schema.
	 */
	private void getProfileInfo(final Map<String, Object> roMap, final Map<String, Object> acctMap, final Schema schema) {

		List<String> accountSchemaAttributes = null;
		if (schema != null) {
			accountSchemaAttributes = schema.getAttributeNames();
		} 
		// handling read only user fields
		for (final String readOnlyAttr: accountReadOnlySchemaAttributes) {
			roMap.put(readOnlyAttr, acctMap.get(readOnlyAttr));
		}

		Map<String, Object> accoutProfileMap = (Map<String, Object>)acctMap.get("profile");
		// Profile fields outside the schema are left out.
		for (final String _key : accoutProfileMap.keySet()) {
			if (accountSchemaAttributes.contains(_key)) {
				roMap.put(_key, accoutProfileMap.get(_key));
			}
		}
		//populate any attribute obtained from additional endpoints
		populateProviderData(accountSchemaAttributes, acctMap, roMap);
		//generate list of roles if requested
		if (accountSchemaAttributes.contains("roles")) {
			// Role lookup costs an extra call per account, so it is made only when the schema asks
			// for "roles".
			roMap.put("roles", generateRoleList((String)acctMap.get("id")));
		}
	}

	/**
	 * Custom logic to fetch a Okta object from the identifier
	 * @param identifier The identifier of the account to retrieve.
	 */
	private String getObject(final String identifier) {
		doRestRequest(getRequestURL("read", identifier), null, "get");
		return this.responseBody;
	}

	/**
	 * Maps the Okta status of an account to the IIQ locked and disabled flags.
	 * @param roMap The account map, updated with the *locked* and *disabled* values.
	 */
	private void setIIQStatus (Map<String, Object> roMap){
		// The status must be present; both flags are always written so values from an earlier
		// status are replaced.
		String userStatus = roMap.get("status").toString();
		//userStatus will depend on the values being returned from the source application
		if(userStatus.equalsIgnoreCase("DEPROVISIONED") || userStatus.equalsIgnoreCase("SUSPENDED") || userStatus.equalsIgnoreCase("STAGED")) {
			//user has been disabled
			roMap.put("*disabled*", true);
			roMap.put("*locked*", false);
		}
		else if(userStatus.equalsIgnoreCase("LOCKED_OUT")) {
			//user has been locked-out
			roMap.put("*locked*", true);
			roMap.put("*disabled*", false);
		}
		else {
			//user has been enabled
			roMap.put("*disabled*", false);
			roMap.put("*locked*", false);
		}
	}
}
