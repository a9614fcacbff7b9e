/*
 * Reads, creates and looks up Atlassian groups and applies group provisioning operations for an
 * account, all through endpoint configs run by a fresh AtlassianUtil per call, which each method
 * closes in a finally block. loadGroups rewrites every group's label maps into "type (title)"
 * strings. getGroup returns the exact-name match from a lookup response. getUserGroups lists the
 * group names held in a user record. provisionGroups runs one endpoint per group value and records
 * a single shared Result on the item.
 */
package eldevan.connector.atlassian;

import connector.common.logging.ConnectorLogger;
import connector.common.logging.Untraced;
import connector.sdk.webservices.EndpointConfig;
import connector.sdk.webservices.resource.Resource;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import eldevan.Item;
import eldevan.Result;
import eldevan.Schema;

public class AtlassianGroups {
	private static final ConnectorLogger logger = ConnectorLogger.getLogger(AtlassianGroups.class);

	public List<Map<String, Object>> loadGroups(final EndpointConfig fetchGroupsEp) {
		logger.debug(() -> "Aggregagting Atlassian groups");

		final AtlassianUtil atlassianUtil = new AtlassianUtil();
		try {
		final List<Resource> requestResponse = atlassianUtil.executeEndpoint(fetchGroupsEp);

		logger.debug(() -> "Count of Atlassian groups aggregated " + requestResponse.size());

		final StringBuilder labelString = new StringBuilder();
		final List<String> labels = new ArrayList<>();
		final List<Map<String, Object>> groups = new ArrayList<>();

		for (final Resource group : requestResponse) {
			final List<Map<String, String>> groupLabels = (List<Map<String, String>>) group.get("labels");

			// Flatten each label into "type (title)"
			for (final Map<String, String> label : groupLabels) {
				labelString.append(label.get("type"));
				labelString.append(" (");
				labelString.append(label.get("title"));
				labelString.append(')');
				labels.add(labelString.toString());
				// The builder is reused for every label, so it is emptied after each string is
				// taken.
				labelString.delete(0, labelString.length());
			}
			// The entry is overwritten in place, so the label maps are replaced on the response
			// resource itself; e.g. {type "team", title "Ops"} becomes "team (Ops)".
			for (final Map.Entry<String, Object> entry : group.entrySet()) {
				if (entry.getKey().equals("labels")) {
					// A copy is stored because the shared labels list is cleared for the next
					// group.
					entry.setValue(new ArrayList<>(labels));
				}
			}
			labels.clear();
		}
		// The returned list holds the same resource objects that were just rewritten.
		groups.addAll(requestResponse);

		return groups;
		} finally {
			atlassianUtil.close();
		}
	}

	@Untraced
	public void createGroup(List<Item> items, String objectType, Schema schema, AtlassianConfigurations configurations) {
		final AtlassianUtil atlassianUtil = new AtlassianUtil();
		String jsonBody = AtlassianEndpointUtil.jsonBodyForCreateAccountOrGroup(null, items, objectType, configurations.isCloudConfig());
		final EndpointConfig ep = AtlassianEndpointUtil.getProvisioningEndpoint("Create Group", schema, null, configurations.getBaseURL() + "/rest/api/{0}/group", configurations, jsonBody);
		try {
			atlassianUtil.executeEndpoint(ep);
		} finally {
			atlassianUtil.close();
		}
	}

	@Untraced
	public Resource getGroup(AtlassianConfigurations configurations, Schema schema, String groupName) {
		// The name is sent as given (the endpoint encodes it for the URL) and matched against the
		// response names as given.
		Map<String, Object> variables = new HashMap<>();
		variables.put("name", groupName);
		EndpointConfig getGroupEp = AtlassianEndpointUtil.getEndpoint("Get Object-Group", configurations, schema, variables);
		AtlassianUtil atlassianUtil = new AtlassianUtil();
		final List<Resource> requestResponse;
		try {
			requestResponse = atlassianUtil.executeEndpoint(getGroupEp);
		} finally {
			atlassianUtil.close();
		}
		// The lookup may return several groups, so only one whose name equals groupName exactly is
		// returned; with no match the result is null.
		for (Resource r : requestResponse) {
			if (r.get("name").equals(groupName))
				return r;
		}
		return null;
	}


	/*
	Method parse user for group and list it.
	params : userInfo
	returns : List<String>

	 */
	public List<String> getUserGroups(List<Resource> userInfo) {
		// Only the first user record is read, and it must hold a groups map with an items list.
		Map<String, Object> uGroups = (Map<String, Object>) userInfo.get(0).get("groups");
		final List<Map<String, Object>> requestResponseFetchGrps = (List<Map<String, Object>>) uGroups.get("items");
		List<String> groupList = new ArrayList<String>();
		for (Map<String, Object> grp : requestResponseFetchGrps) {
			groupList.add((String) grp.get("name"));
		}
		return groupList;
	}

	public void provisionGroups(Item item, Item.Operation operation, String id, AtlassianConfigurations configurations) {
		if (item != null) {
			AtlassianUtil atlassianUtil = new AtlassianUtil();
			Result result = new Result();
			List<String> groups = new ArrayList<>();
			Object value = item.getValue();
			// The item value may be a list of group names or a single name.
			if (value instanceof List) {
				for (String group : (List<String>) value) {
					groups.add(group);
				}
			} else {
				groups.add((String) value);
			}
			EndpointConfig ep = null;
			boolean failed = false;
			try {
			for (String group : groups) {
				ep = AtlassianEndpointUtil.provisionGroups(operation, group, id, configurations);
				try {
					atlassianUtil.executeEndpoint(ep);
					// The failed flag keeps a later success from overwriting Failed; if group A
					// fails and group B succeeds, the status stays Failed with A's exception
					// added.
					if (!failed) {
						result.setStatus(Result.Status.Committed);
					}
				} catch (Exception e) {
					String expMsg = e.getMessage();
					// An "already a member" error is only logged as a warning, so it neither marks
					// the item failed nor changes its status.
					if (expMsg != null && expMsg.contains("Cannot add user. User is already a member of")) {
						logger.warn(() -> e.getMessage());
					} else {
						logger.error(() -> "Error while provisioning group : " + group + " : exception : " + expMsg, e);
						failed = true;
						result.setStatus(Result.Status.Failed);
						result.add(e);
					}
				}
				// The same Result object is set after each group, so the item ends with the
				// combined outcome.
				item.setResult(result);
			}
			} finally {
				atlassianUtil.close();
			}
		}
	}
}
