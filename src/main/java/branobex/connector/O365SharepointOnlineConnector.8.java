package branobex.connector;
import connector.common.logging.ConnectorLogger;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import branobex.object.ResourceObject;
import branobex.object.Schema;
import branobex.tools.Util;

public class O365SharepointOnlineConnector extends AbstractIQserviceConnector {


	private static ConnectorLogger _log;

	@SuppressWarnings("unchecked")
	public ResourceObject createGroupResourceObject(Object object) throws ConnectorException {

		_log.debug(() -> "Creating final Map for Group");
		Map<String, Object> finalGroup = new HashMap<String, Object>();
		ResourceObject ro = null;
		if (object != null) {
			Map<String, Object> map = (Map<String, Object>) object;
			if (!Util.isEmpty(map)) {
				Schema schema = this.getApplication().getSchema("group");
				List<String> azureGroups = new ArrayList<String>();
				for (String att : schema.getAttributeNames()) {
					if (map.containsKey(att)) {
						finalGroup.put(att, map.get(att));
					}
				}

				finalGroup.put("Group URL", map.get("odata.id"));
				String grpTitle = (String) map.get("Title");
				if (map.get("odata.id") != null) {
					String groupUrl = (String) map.get("odata.id");
					String siteUrl = null;
					int index = groupUrl.indexOf("_api");
					if (index >= 0) {
						siteUrl = groupUrl.substring(0, index - 1);
						if (Util.isNotNullOrEmpty(siteUrl)) {
							grpTitle = grpTitle + " [" + siteUrl + "]";
						}
					}
				}
				finalGroup.put("Name", grpTitle);
				// Stored under the key "ID", unlike the other attributes, which keep their source
				// names.
				finalGroup.put("Id".toUpperCase(), map.get("Id"));
				if (map.get("Users") != null) {
					List<Map<String, Object>> userList = (List<Map<String, Object>>) map.get("Users");
					for (Map<String, Object> userMap : userList) {
						// Only entries with PrincipalType 4 are collected; every other principal
						// is skipped.
						if ((int) userMap.get("PrincipalType") == 4) {
							String loginName = (String) userMap.get("LoginName");
							String title = (String) userMap.get("Title");
							if (!Util.isNotNullOrEmpty(loginName) && !Util.isNotNullOrEmpty(title)) {
								if (!Util.isNotNullOrEmpty(loginName)) {
									continue;
								}
								loginName = " [" + loginName + "]";
							} else {
								loginName = title + " [" + loginName + "]";
							}
							azureGroups.add(loginName);
						}
					}
				}
				if (!Util.isEmpty(azureGroups)) {
					finalGroup.put("Azure AD Groups", azureGroups);
				}
				// Must run before defaultTransformObject so the display values, not the raw
				// booleans, reach the resource object.
				handleSpecialValueAtt(finalGroup);
				ro = defaultTransformObject(schema, finalGroup);
				String roDisplayName = ro.getDisplayName();
				_log.debug(() -> "Resource Object created : " + roDisplayName);
			}
		}
		return ro;
	}

	// Converts the raw boolean values of the group settings into display values
	@SuppressWarnings("unchecked")
	private void handleSpecialValueAtt(Map<String, Object> finalGroup) {
		// If one conversion fails, the ones before it stay applied and the rest are skipped.
		try {
			// AllowMembersEditMembership - "Group Members" / "Group Owner"
			if (finalGroup.containsKey("AllowMembersEditMembership")
					&& finalGroup.get("AllowMembersEditMembership") != null) {
				String value = finalGroup.get("AllowMembersEditMembership").toString();
				if (value.equalsIgnoreCase("true")) {
					finalGroup.put("AllowMembersEditMembership", "Group Members");
				} else {
					finalGroup.put("AllowMembersEditMembership", "Group Owner");
				}
			}

			// OnlyAllowMembersViewMembership - "Everyone" / "Group Members"
			if (finalGroup.containsKey("OnlyAllowMembersViewMembership")
					&& finalGroup.get("OnlyAllowMembersViewMembership") != null) {
				String value = finalGroup.get("OnlyAllowMembersViewMembership").toString();
				// Inverted compared with the others: only "false" means Everyone, and any other
				// value becomes Group Members.
				if (value.equalsIgnoreCase("false")) {
					finalGroup.put("OnlyAllowMembersViewMembership", "Everyone");
				} else {
					finalGroup.put("OnlyAllowMembersViewMembership", "Group Members");
				}
			}

			// AllowRequestToJoinLeave - "Yes" / "No"
			if (finalGroup.containsKey("AllowRequestToJoinLeave")
					&& finalGroup.get("AllowRequestToJoinLeave") != null) {
				String value = finalGroup.get("AllowRequestToJoinLeave").toString();
				if (value.equalsIgnoreCase("true")) {
					finalGroup.put("AllowRequestToJoinLeave", "Yes");
				} else {
					finalGroup.put("AllowRequestToJoinLeave", "No");
				}
			}

			// AutoAcceptRequestToJoinLeave - "Yes" / "No"
			if (finalGroup.containsKey("AutoAcceptRequestToJoinLeave")
					&& finalGroup.get("AutoAcceptRequestToJoinLeave") != null) {
				String value = finalGroup.get("AutoAcceptRequestToJoinLeave").toString();
				if (value.equalsIgnoreCase("true")) {
					finalGroup.put("AutoAcceptRequestToJoinLeave", "Yes");
				} else {
					finalGroup.put("AutoAcceptRequestToJoinLeave", "No");
				}
			}
		} catch (Exception e) {
			_log.error(() -> "Failed to convert group attribute value -" + e.getMessage());
		}

	}

	public String getURLEncoded(String spURL) throws UnsupportedEncodingException {
		try {
			spURL = URLEncoder.encode(spURL, "UTF-8");
			spURL = spURL.replaceFirst("%3A%2F%2F", "://");
			spURL = spURL.replaceAll("%2F", "/");
			spURL = spURL.replaceAll("%2520", "%20");
		} catch (UnsupportedEncodingException e) {
			_log.error(() -> "Exception While Encoding url :  " + e.getMessage());
			throw e;
		}
		return spURL;
	}

}
