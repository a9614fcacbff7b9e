package eldevan.connector.okta;
import connector.common.Util;
import connector.common.logging.ConnectorLogger;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.Map;

import eldevan.AbstractConnector;
import eldevan.InvalidConfigurationException;

/**
 * OktaConnector interacts with resources of Okta.
 *
 * @see AbstractConnector
 */
public class OktaConnector extends AbstractConnector {
	private static ConnectorLogger log;
	private String host;
	private int pageSize;
	private Map<String, String> restEndPointMap;
	private String CURRENT_USER;
	private String SCHEMAS;
	private String USERS;
	private String APPS;
	private String LOGS;
	private String AUTH;
	private String filterCriteria;

	/**
	 * Builds the full request URL for a request type. An unknown type falls back to the bare host.
	 * A result that does not parse as a URL is thrown as an InvalidConfigurationException. A key
	 * absent from restEndPointMap is concatenated as the literal text "null" rather than failing
	 * here.
	 */
	private String getRequestURL(String requestType, String objIdentity) {
		String finalRequestedUrl = null;
		String basicParams = "?limit=" + pageSize;
		String groupAggFilter = config.getString("groupAggFilter");
		String applicationAggFilter = getString("applicationAggFilter");
		final String lastAccountAggrgationDateTime = config
				.getString("lastAccountAggrgationDateTime");
		String lastGroupAggrgationDateTime = config
				.getString("lastGroupAggrgationDateTime");
		String finalqry = null;
		// Each resource has its own page size, independent of pageSize: logs default to 1000,
		// groups to 10000 and apps to 500, so pagSizeLimGrp defaults to "?limit=10000".
		int containerSize = getInt("logsPageSize", 1000);
		String pagSizeLim = "?limit=" + containerSize;
		String pagSizeLimGrp = "?limit="
				+ getInt("groupsPageSize", 10000);
		String pagSizeLimApps = "?limit="
				+ getInt("appsPageSize", 500);
		switch (requestType) {
		case "testConnection" :
			finalRequestedUrl = host + restEndPointMap.get(CURRENT_USER);
			break;
		case "createAccount" :
			finalRequestedUrl = host + restEndPointMap.get(USERS);
			break;
		case "aggregationURL" :
			// Only account, group and application object types set a URL here; any other type
			// leaves it null.
			if ("account".equals(getObjectType())) {
				finalRequestedUrl = host + restEndPointMap.get(USERS);
				// In delta mode the account filter is "lastUpdated ge" the last account
				// aggregation time, joined with "and" to accountAggFilter when that is set, so
				// both conditions must hold.
				if (isDeltaEnabled()) {
					if (Util.isNotNullOrEmpty(
							config.getString("accountAggFilter"))) {
						finalqry = " lastUpdated ge " + "\""
								+ lastAccountAggrgationDateTime
								+ "\"" + " and "
								+ config.getString("accountAggFilter");
					} else {
						finalqry = " lastUpdated ge " + "\""
								+ lastAccountAggrgationDateTime
								+ "\"";
					}
				} else {
					finalqry = "status eq \"STAGED\" or status eq \"PROVISIONED\" or status eq \"ACTIVE\" or status eq \"PASSWORD_EXPIRED\" "
							+ "or status eq \"LOCKED_OUT\" or status eq \"RECOVERY\" or status eq \"SUSPENDED\" or status eq \"DEPROVISIONED\"";
					// Outside delta mode a configured accountAggFilter replaces the default status
					// list entirely; it is not combined with it.
					if (Util.isNotNullOrEmpty(
							config.getString("accountAggFilter"))) {
						finalqry = config.getString("accountAggFilter");
					}
				}
				// The query parameter name comes from filterCriteria, not a fixed "filter". With
				// pageSize 200 and filterCriteria "search" this gives "?limit=200&search=<encoded
				// query>".
				basicParams = basicParams + "&" + filterCriteria + "="
						+ encodeUrl(finalqry);
				finalRequestedUrl = finalRequestedUrl + basicParams;
			} else if ("group".equals(getObjectType())) {
				finalRequestedUrl = host + restEndPointMap.get("groups");
				if (isDeltaEnabled()) {
					finalqry = encodeUrl(" lastUpdated ge " + "\""
							+ lastGroupAggrgationDateTime + "\"");
					basicParams = basicParams + "&" + "filter" + "="
							+ finalqry;
				}
				// The group filter is appended to pagSizeLimGrp, so the group listing uses
				// groupsPageSize rather than pageSize.
				if (Util.isNotNullOrEmpty(groupAggFilter)) {
					pagSizeLimGrp = pagSizeLimGrp + "&filter=" + encodeUrl(groupAggFilter);
				}
				finalRequestedUrl = finalRequestedUrl + pagSizeLimGrp;
			} else if ("application".equals(getObjectType())) {
				finalRequestedUrl = host + restEndPointMap.get(APPS);
				finalRequestedUrl = finalRequestedUrl + pagSizeLimApps;
				if (Util.isNotNullOrEmpty(applicationAggFilter)) {
					finalRequestedUrl = finalRequestedUrl + "&" + "filter"
							+ "=" + encodeUrl(applicationAggFilter);
				}
			}
			break;
		case "selfChangePass" :
			finalRequestedUrl = host + restEndPointMap.get(USERS) + "/"
					+ objIdentity + "/credentials/change_password";
			break;
		case "adminPassExpire" :
			finalRequestedUrl = host + restEndPointMap.get(USERS) + "/"
					+ objIdentity + "/lifecycle/expire_password";
			break;
		case "aggAppsMembership" :
			finalRequestedUrl = host + restEndPointMap.get(APPS) + pagSizeLimApps;
			if (Util.isNotNullOrEmpty(applicationAggFilter)) {
				finalRequestedUrl += "&filter=" + encodeUrl(applicationAggFilter);
			}
			break;
		case "filteredApplications" :
			finalRequestedUrl = host + restEndPointMap.get(APPS) + pagSizeLimApps;
			if (Util.isNotNullOrEmpty(applicationAggFilter)) {
				finalRequestedUrl += "&filter=" + encodeUrl(applicationAggFilter);
			}
			break;
		case "aggGroupMembership" :
			finalRequestedUrl = host + restEndPointMap.get("groups") + pagSizeLimGrp;
			if (Util.isNotNullOrEmpty(groupAggFilter)) {
				finalRequestedUrl += "&filter=" + encodeUrl(groupAggFilter);
			}
			break;
		case "aggGroupAppLinks" :
			finalRequestedUrl = host + restEndPointMap.get("groups") + "/"
					+ objIdentity + "/apps" + encodeUrl(pagSizeLimGrp);
			break;
		case "getFactors" :
			finalRequestedUrl = host + restEndPointMap.get(USERS) + "/"
					+ objIdentity + "/factors";
			break;
		case "getUserWithFilter" :
			finalRequestedUrl = host + restEndPointMap.get(USERS);
			// The filter value is always read from accountAggFilter, and it is appended after
			// basicParams so that "&" follows "?limit=".
			finalqry = "&" + filterCriteria + "="
					+ encodeUrl(config.getString("accountAggFilter"));
			finalRequestedUrl = finalRequestedUrl + basicParams + finalqry;
			break;
		case "createGroup" :
			finalRequestedUrl = host + restEndPointMap.get("groups");
			break;
		case "updateApps" :
			finalRequestedUrl = host + restEndPointMap.get(APPS) + "/"
					+ objIdentity + "/users";
			break;
		case "accountActivate" :
			// The two activate cases differ only in the sendEmail flag.
			finalRequestedUrl = host + restEndPointMap.get(USERS) + "/"
					+ objIdentity + "/lifecycle/activate?sendEmail=true";
			break;
		case "accountActivateWithoutEmail" :
			finalRequestedUrl = host + restEndPointMap.get(USERS) + "/"
					+ objIdentity + "/lifecycle/activate?sendEmail=false";
			break;
		case "accountSuspend" :
			finalRequestedUrl = host + restEndPointMap.get(USERS) + "/"
					+ objIdentity + "/lifecycle/suspend";
			break;
		case "accountUnsuspend" :
			finalRequestedUrl = host + restEndPointMap.get(USERS) + "/"
					+ objIdentity + "/lifecycle/unsuspend";
			break;
		case "accountUnlock" :
			finalRequestedUrl = host + restEndPointMap.get(USERS) + "/"
					+ objIdentity + "/lifecycle/unlock";
			break;
		case "accountDeactivate" :
			finalRequestedUrl = host + restEndPointMap.get(USERS) + "/"
					+ objIdentity + "/lifecycle/deactivate";
			break;
		case "accountDeactivateWithEmail" :
			finalRequestedUrl = host + restEndPointMap.get(USERS) + "/"
					+ objIdentity + "/lifecycle/deactivate?sendEmail=true";
			break;
		case "getAppsMemebers" :
			// applicationSkinnyUsers switches to the skinny_users path; both paths use the apps
			// page size.
			if (getBoolean("applicationSkinnyUsers")) {
				finalRequestedUrl = host + restEndPointMap.get(APPS) + "/"
						+ objIdentity
						+ "/skinny_users" + encodeUrl(pagSizeLimApps);
			} else {
				finalRequestedUrl = host + restEndPointMap.get(APPS) + "/"
						+ objIdentity
						+ "/users" + encodeUrl(pagSizeLimApps);
			}
			break;
		case "getAppsMemebersUsers" :
			finalRequestedUrl = host + restEndPointMap.get(APPS) + "/"
					+ objIdentity
					+ "/users" + encodeUrl(pagSizeLimApps);
			break;
		case "getUserTypes" :
			finalRequestedUrl = host + restEndPointMap.get("type");
			break;
		case "getGroupMemebers" :
			// groupSkinnyUsers switches to the skinny_users path; both paths use the groups page
			// size.
			if (getBoolean("groupSkinnyUsers")) {
				finalRequestedUrl = host + restEndPointMap.get("groups") + "/"
						+ objIdentity
						+ "/skinny_users" + encodeUrl(pagSizeLimGrp);
			} else {
				finalRequestedUrl = host + restEndPointMap.get("groups") + "/"
						+ objIdentity
						+ "/users" + encodeUrl(pagSizeLimGrp);
			}
			break;
		case "read" :
			// Chooses the path from schema's object type, whereas aggregation uses
			// getObjectType(); any other type leaves the URL null.
			if (schema.getObjectType().equals("account")) {
				finalRequestedUrl = host + restEndPointMap.get(USERS) + "/"
						+ objIdentity;
			} else if (schema.getObjectType().equals("group")) {
				finalRequestedUrl = host + restEndPointMap.get("groups") + "/"
						+ objIdentity;
			} else if (schema.getObjectType().equals("application")) {
				finalRequestedUrl = host + restEndPointMap.get(APPS) + "/"
						+ objIdentity;
			}
			break;
		case "authenticate" :
			finalRequestedUrl = host + restEndPointMap.get(AUTH);
			break;
		case "discoverSchema" :
			finalRequestedUrl = host + restEndPointMap.get(SCHEMAS);
			break;
		case "readUsersGroups" :
			finalRequestedUrl = host + restEndPointMap.get(USERS) + "/"
					+ objIdentity + "/groups";
			break;
		case "readUsersApps" :
			// Selects the apps assigned to one user; the id is quoted inside the filter, and the
			// whole filter is encoded.
			finalqry = "user.id eq \"" + objIdentity + "\"";
			finalRequestedUrl = host + restEndPointMap.get(APPS) + pagSizeLimApps;
			finalRequestedUrl += "&" + "filter" + "=" + encodeUrl(finalqry);
			break;
		case "updateRoles" :
			finalRequestedUrl = host + restEndPointMap.get(USERS) + "/"
					+ objIdentity + "/roles";
			break;
		case "getRoles" :
			finalRequestedUrl = host + restEndPointMap.get(USERS) + "/"
					+ objIdentity + "/roles" + encodeUrl(basicParams);
			break;

		case "deltaAggGetApps" :
			basicParams = pagSizeLimApps;
			finalqry = "user.id eq " + "\"" + objIdentity + "\"";
			finalRequestedUrl = host + restEndPointMap.get(APPS) + basicParams
					+ "&" + "filter" + "=" + encodeUrl(finalqry);
			break;

		case "deltaDelUsersLogs" :
			finalqry = "eventType eq \"user.lifecycle.delete.initiated\" and outcome.result eq \"SUCCESS\"";
			// Log queries pass the last account aggregation time unencoded as "since" and put the
			// event conditions in an encoded "filter".
			finalRequestedUrl = host + restEndPointMap.get(LOGS) + pagSizeLim
					+ "&" + "since" + "=" + lastAccountAggrgationDateTime + "&"
					+ "filter" + "=" + encodeUrl(finalqry);
			break;

		case "deltaAppGroupsAggLogs" :
			finalqry = "eventType eq \"app.user_management\" and outcome.result eq \"SUCCESS\" and target.type eq \"User\"";
			finalRequestedUrl = host + restEndPointMap.get(LOGS) + pagSizeLim
					+ "&" + "since" + "=" + lastAccountAggrgationDateTime + "&"
					+ "filter" + "=" + encodeUrl(finalqry);
			break;

		case "deltaAggGetGroups" :
			finalRequestedUrl = host + restEndPointMap.get(USERS) + "/"
					+ objIdentity + "/groups" + encodeUrl(basicParams);
			break;

		case "deltaAggLogs" :
			finalqry = "(eventType eq \"group.user_membership.add\" or eventType eq \"group.user_membership.remove\") and outcome.result eq \"SUCCESS\"";
			finalRequestedUrl = host + restEndPointMap.get(LOGS) + pagSizeLim
					+ "&" + "since" + "=" + lastAccountAggrgationDateTime
					+ "&" + "filter" + "=" + encodeUrl(finalqry);
			break;

		case "deltaAggLogsApps" :
			finalqry = "(eventType eq \"application.user_membership.add\" or eventType eq \"application.user_membership.remove\")"
					+ " and outcome.result eq \"SUCCESS\"";
			finalRequestedUrl = host + restEndPointMap.get(LOGS) + pagSizeLim
					+ "&" + "since" + "=" + lastAccountAggrgationDateTime
					+ "&" + "filter" + "=" + encodeUrl(finalqry);
			break;
		case "deltaGetAppsAggEvents" :
			// This log query uses the last group aggregation time inside a "published ge" filter
			// instead of a "since" parameter.
			finalqry = "published ge " + "\"" + lastGroupAggrgationDateTime
					+ "\"" + " and (action.objectType eq " + "\""
					+ "platform.group_app_assignment.app_remove" + "\""
					+ " or action.objectType eq " + "\""
					+ "platform.group_app_assignment.app_add" + "\"" + ")";
			finalRequestedUrl = host + restEndPointMap.get(LOGS) + pagSizeLim
					+ "&" + "filter" + "=" + encodeUrl(finalqry);
			break;

		case "deltaGrpAggGetApps" :
			finalRequestedUrl = host + restEndPointMap.get(APPS) + "/"
					+ objIdentity + "/groups" + basicParams;
			break;

		case "deltaAggLogsRoles" :
			finalqry = "(eventType eq \"user.account.privilege.grant\" or eventType eq \"user.account.privilege.revoke\") and outcome.result eq \"SUCCESS\"";
			finalRequestedUrl = host + restEndPointMap.get(LOGS) + pagSizeLim
					+ "&" + "since" + "=" + lastAccountAggrgationDateTime
					+ "&" + "filter" + "=" + encodeUrl(finalqry);
			break;

		default:
			finalRequestedUrl = host;
		}
		/**
		 * Added temp variable to store requested URL as lambda expressions requires
		 * effectively final variables
		 */
		final String effFinalRequestedUrl = finalRequestedUrl;
		log.debug(() -> "Requested URL: " + effFinalRequestedUrl);
		URL reqUrl = null;
		// The URL is parsed here only to validate it; on success its string form is returned.
		try {
			reqUrl = new URL(finalRequestedUrl);
		} catch (MalformedURLException ex) {
			// The cause is kept, and the offending URL is put in the detailed error so the
			// configured host can be checked.
			InvalidConfigurationException icex = new InvalidConfigurationException(ex);
			icex.setDetailedError("The URL '" + finalRequestedUrl
					+ "' is malformed. " + ex.getMessage());
			icex.setPossibleSuggestion(
					"Ensure the Okta URL is correct as per URL Specification.");
			throw icex;
		}
		String tempString = reqUrl.toString();
		return tempString;
	}
}
