package eldevan.connector.okta;

import connector.common.JsonUtil;
import connector.common.Util;
import connector.common.logging.ConnectorLogger;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

import eldevan.AbstractConnector;
import eldevan.InvalidRequestException;
import eldevan.Item;
import eldevan.ObjectNotFoundException;
import eldevan.Result;
import org.apache.http.client.config.RequestConfig;
import org.apache.http.client.methods.HttpDelete;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.methods.HttpPut;
import org.apache.http.entity.StringEntity;

/**
 * Open Connector Framework implementation for Okta.
 *
 */
public class OktaConnector extends AbstractConnector {

	private static ConnectorLogger log;

	private String responseBody;

	RequestConfig requestConfig;

	/**
	 * Removes the groups, applications or roles named by the item's value from the user. On an
	 * error it marks the item Failed and returns false. Any other name does nothing and returns
	 * true.
	 */
	private boolean removeEntitlements(Item item, String userId ) {
		String name = item.getName();
		Object entValue = item.getValue();
		boolean status = true;
		if (name.equals("groups")) {
			if (entValue instanceof String) {
				try {
					String requestUrl = getRequestURL("setGroup", userId, entValue.toString());
					doRestRequest(requestUrl, null, "delete");
				} catch (Exception e) {
					log.warn(() -> "Remove group " + entValue + " for user " + userId + " failed.", e);
					Result result = new Result(Result.Status.Failed);
					result.add(e.getMessage());
					result.setMessages(new ArrayList<String>(Arrays.asList(e.getMessage())));
					item.setResult(result);
					status = false;
				}
			} else if (entValue instanceof List) {
				List<String> lstlGroups = (List<String>) entValue;
				for (String groupId : lstlGroups) {
					try {
						String requestUrl = getRequestURL("setGroup", userId, groupId);
						doRestRequest(requestUrl, null, "delete");
					} catch (Exception e) {
						log.warn(() -> "Remove group " + groupId + " for user " + userId + " failed.", e);
						Result result = new Result(Result.Status.Failed);
						result.add(e.getMessage());
						result.setMessages(new ArrayList<String>(Arrays.asList(e.getMessage())));
						item.setResult(result);
						status = false;
						break;
					}
				}

			}

		} else if (name.equals("applications")) {
			if (entValue instanceof String) {
				try {
					String requestUrl = getRequestURL("remApps", userId, entValue.toString());
					doRestRequest(requestUrl, null, "delete");
				} catch(ObjectNotFoundException oe){

					// A missing user-to-application link counts as already removed
					if(oe.getMessage().contains("(AppUser)")){
						log.warn(() -> "User to Application connection not found. Error message : ", oe);
					}else {
						log.warn(() -> "Remove application " + entValue + " for user " + userId + " failed.", oe);
						Result result = new Result(Result.Status.Failed);
						result.add(oe.getMessage());
						result.setMessages(new ArrayList<String>(Arrays.asList(oe.getMessage())));
						item.setResult(result);
						status = false;
					}

				}catch (Exception e) {
					log.warn(() -> "Remove application " + entValue + " for user " + userId + " failed.", e);
					Result result = new Result(Result.Status.Failed);
					result.add(e.getMessage());
					result.setMessages(new ArrayList<String>(Arrays.asList(e.getMessage())));
					item.setResult(result);
					status = false;
				}
			} else if (entValue instanceof List) {
				List<String> lstlApps = (List<String>) entValue;
				for (String appId : lstlApps) {
					try {
						String requestUrl = getRequestURL("remApps", userId, appId);
						doRestRequest(requestUrl, null, "delete");
					} catch(ObjectNotFoundException oe){
						// As with a single value, a missing user-to-application link is not a
						// failure, and the loop carries on.
						if(oe.getMessage().contains("(AppUser)")){
							log.warn(() -> "User to Application connection not found. Error message : ", oe);
						}else {
							log.warn(() -> "Remove application " + entValue + " for user " + userId + " failed.", oe);
							Result result = new Result(Result.Status.Failed);
							result.add(oe.getMessage());
							result.setMessages(new ArrayList<String>(Arrays.asList(oe.getMessage())));
							item.setResult(result);
							status = false;
							break;
						}
					}catch (Exception e) {
						log.warn(() -> "Remove application " + appId + " for user " + userId + " failed.", e);
						Result result = new Result(Result.Status.Failed);
						result.add(e.getMessage());
						result.setMessages(new ArrayList<String>(Arrays.asList(e.getMessage())));
						item.setResult(result);
						status = false;
						break;
					}
				}

			}

		} else if (name.equals("roles")) {

			// Role values are role types, resolved to the ids of roles assigned to the user. A
			// type the user lacks yields no id and is skipped without failing.
			if (entValue instanceof String) {
					// The lookup sits outside the try, so an error fetching roles reaches the
					// caller instead of marking the item Failed.
					String roleId = getRoleId(entValue.toString(), userId);
					if(Util.isNotNullOrEmpty(roleId)) {
						try {
							String requestUrl = getRequestURL("remRoles", userId, roleId);
							doRestRequest(requestUrl, null, "delete");
						} catch (Exception e) {
							log.warn(() -> "Remove role " + entValue + " for user " + userId + " failed.", e);
							Result result = new Result(Result.Status.Failed);
							result.add(e.getMessage());
							result.setMessages(new ArrayList<String>(Arrays.asList(e.getMessage())));
							item.setResult(result);
							status = false;
						}
					}
				} else if (entValue instanceof List) {
				List<String> lstlRoleTypes = (List<String>) entValue;
				List<String> lstlRoleIds = getRoleId(lstlRoleTypes, userId);
				for (String roleId : lstlRoleIds) {
					if(Util.isNotNullOrEmpty(roleId)) {
						try {
							String requestUrl = getRequestURL("remRoles", userId, roleId);
							doRestRequest(requestUrl, null, "delete");
						} catch (Exception e) {
							log.warn(() -> "Remove role " + roleId + " for user " + userId + " failed.", e);
							Result result = new Result(Result.Status.Failed);
							result.add(e.getMessage());
							result.setMessages(new ArrayList<String>(Arrays.asList(e.getMessage())));
							item.setResult(result);
							status = false;
							break;
						}
					}
				}

			}

		}
		return status;
	}


	/**
	 * Makes the user's entitlements of this kind match the requested value. Example: requested [A,
	 * B] with current [B, C] removes C, then adds only [A].
	 */
	private boolean setEntitlements(Item item, String userId) {
		List<String> lstlRefinedEnts = null;
		List<String> lstlEnts = new ArrayList<>();
		String name = item.getName();
		Object entValue = item.getValue();

		if (entValue instanceof String) {
			lstlEnts.add((String) entValue);
		} else if (entValue instanceof List) {
			lstlEnts.addAll((List<String>) entValue);
		}

		if (name.equals("groups")) {
			lstlRefinedEnts = getFilteredGroups(userId);
		} else if (name.equals("applications")) {
			lstlRefinedEnts = generateAppList(userId);
		} else if (name.equals("roles")) {
			lstlRefinedEnts = generateRoleList(userId);
		}

		// Remove what is no longer requested; keep only new entries to add
		if (!Util.isEmpty(lstlRefinedEnts)) {

			// Removal results go to a throwaway item, so they never change the return value.
			for (String entilementId : lstlRefinedEnts) {

				if (!lstlEnts.contains(entilementId)) {
					Item tempItem = new Item();
					tempItem.setName(name);
					tempItem.setValue(entilementId);
					removeEntitlements(tempItem, userId);
				} else {
					// remove(Object) drops only the first match, so a duplicated request entry is
					// still added once.
					lstlEnts.remove(entilementId);
				}
			}
		}

		// The item now holds only the additions, always as a list, even when a single string was
		// requested.
		item.setValue(lstlEnts);

		boolean isSuccess = addEntitlements (item, userId);
		return isSuccess;

	}

	/**
	 * Returns the id of the user's role with this type. If several match, the last one wins; if
	 * none match, it returns null.
	 */
	private String getRoleId(String value, String userId) {

		doRestRequest(getRequestURL("updateRoles", userId), null, "get");
		String roleId = null;
		// Reads the responseBody field rather than a value returned by the request above.
		List<Map> lstlRoles = (List) JsonUtil.parseJson(responseBody);
		for (Map roleMap : lstlRoles) {
			if(value.equals(roleMap.get("type"))){
				roleId = roleMap.get("id").toString();
			}
		}
		return roleId;
	}

	/**
	 * Returns the ids of all user roles whose type is listed, in the order they appear in the
	 * response.
	 */
	private List<String> getRoleId(List<String> lstlRoleTypes, String userId) {

		doRestRequest(getRequestURL("updateRoles", userId), null, "get");

		List<String> lstlRoleId = new ArrayList<String>();
		List<Map> lstlRoles = (List) JsonUtil.parseJson(responseBody);
		for (Map roleMap : lstlRoles) {
			if(lstlRoleTypes.contains(roleMap.get("type"))){
				lstlRoleId.add(roleMap.get("id").toString());
			}
		}
		return lstlRoleId;
	}

	/**
	 * The operation must be lowercase "post", "put", "get" or "delete"; anything else throws
	 * InvalidRequestException.
	 */
	private void doRestRequest(String url, String payload, String httpOperation) {
		if (payload == null) {
			// Only POST and PUT send a body, and an absent payload is sent as an empty JSON
			// object.
			payload = "{}";
		}
		switch (httpOperation) {
			case "post":
				HttpPost httpPost = new HttpPost(url);
				httpPost.setEntity(new StringEntity(payload, "UTF-8"));
				httpPost.setConfig(requestConfig);

				new OktaHttpClient().fetchHttpResponse(httpPost);
				break;

			case "put":
				HttpPut httpPut = new HttpPut(url);
				httpPut.setEntity(new StringEntity(payload, "UTF-8"));
				httpPut.setConfig(requestConfig);
				new OktaHttpClient().fetchHttpResponse(httpPut);
				break;

			case "get":
				HttpGet httpGet = new HttpGet(url);
				httpGet.setConfig(requestConfig);
				new OktaHttpClient().fetchHttpResponse(httpGet);
				break;

			case "delete":
				HttpDelete httpDelete = new HttpDelete(url);
				httpDelete.setConfig(requestConfig);
				new OktaHttpClient().fetchHttpResponse(httpDelete);
				break;

			default:
				throw new InvalidRequestException("Unknown HTTP operation is detected. Operation is - " + httpOperation, null, null);
		}

	}
}
