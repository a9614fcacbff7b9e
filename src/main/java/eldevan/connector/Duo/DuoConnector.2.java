package eldevan.connector.Duo;

import connector.common.logging.ConnectorLogger;

import java.io.UnsupportedEncodingException;
import java.util.List;
import java.util.Map;

import eldevan.AbstractConnector;
import eldevan.ConnectorException;
import eldevan.InsufficientPermissionException;
import eldevan.InvalidRequestException;
import eldevan.InvalidResponseException;
import eldevan.Item;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/*
*
* Returns the Duo accounts and groups, based on page size and off set value, using the Duo Admin API.
* Connects to Duo using parameters such as integrationKey, secretKey and host.
*
*****************************************************************************************/
public class DuoConnector extends AbstractConnector {

	private static final ConnectorLogger LOGGER;

	// Declaring integrationKey, secretKey and host
	private String _integrationkey;
	private String _secretkey;
	private String _host;
	private String _userUri;
	private String _groupUri;
	private String _adminUri;

	// Declaring page size and off set values for accounts and groups
	private String pageSize;
	private String userPageSize;
	private String groupPageSize;

	private String adminPageSize;

	private String offSet;
	private String adminOffSet;

	private boolean _manageAdminUser;
	// Declaring accounts and groups maps
	// Keys are Schema Identity attribute values (i.e id, group_id etc ) of Duo response
	// Values map attribute names to the values retrieved from Duo
	private Map<String, Map<String, Object>> account;
	private Map<String, Map<String, Object>> group;

	private JSONObject getNonAdminUsers(String offset, String pageSize) {
		getDuoConfigParam();
		LOGGER.debug(() -> "Connecting to Duo to get Accounts with off set " + offset);
		JSONObject obj = executeRequest(pageSize, offset, _userUri);
		try {
			for (int i = 0; i < obj.getJSONArray("response").length(); i++) {
				JSONObject jsonObject = obj.getJSONArray("response").getJSONObject(i);
				// getJSONObject returns the stored object, so this put changes the response that
				// is returned. It tags each entry so that users and Administrators stay
				// distinguishable.
				jsonObject.put("user_type", "User");
			}
		} catch (JSONException e) {
			throw new InvalidResponseException(e.getMessage(), null, e);
		}
		return obj;
	}

	private JSONObject getAdministratorUsers(String offset, String pageSize) {
		getDuoConfigParam();
		LOGGER.debug(() -> "Connecting to Duo to get Administrator Accounts with off set " + offset);
		JSONObject obj = executeRequest(pageSize, offset, _adminUri);
		try {
			for (int i = 0; i < obj.getJSONArray("response").length(); i++) {
				JSONObject jsonObjectAdmin = obj.getJSONArray("response").getJSONObject(i);
				LOGGER.diag(() -> "Mapping Administrator user from JSONObject: " + jsonObjectAdmin.toString());
				//Mapping admin field to required identity parameter.
				jsonObjectAdmin.put("user_id", jsonObjectAdmin.getString("admin_id"));
				jsonObjectAdmin.remove("admin_id");
				jsonObjectAdmin.put("username", jsonObjectAdmin.getString("name"));
				jsonObjectAdmin.remove("name");
				// Without this check, a null phone would be copied into phones.
				if (!jsonObjectAdmin.isNull("phone")) {
					jsonObjectAdmin.put("phones", jsonObjectAdmin.getString("phone"));
				}
				jsonObjectAdmin.put("user_type", "Administrator");
				jsonObjectAdmin.put("role", jsonObjectAdmin.getString("role"));
				LOGGER.diag(() ->"Mapped Administrator user: " + jsonObjectAdmin.toString());
			}
		} catch (JSONException e) {
			throw new InvalidResponseException(e.getMessage(), null, e);
		}
		return obj;
	}

	private JSONObject getGroups(String offset, String pageSize) {
		getDuoConfigParam();
		LOGGER.debug(() -> "Connecting to Duo to get groups with off set " + offset);
		return executeRequest(pageSize, offset, _groupUri);
	}

	/**
	 * Sends requests to Duo Platform using param values.
	 * @param pageSize Maximum number of objects to return.
	 * @param offSet The offset of the first item to return.
	 * @param url The Duo API path to request.
	 * @return jsonResponse in JSON format received from Duo.
	 */
	private JSONObject executeRequest(String pageSize, String offSet, String url) {
		getDuoConfigParam();
		Http duoClient = new Http("GET", _host, url);
		duoClient.addParam("offset", offSet);
		duoClient.addParam("limit", pageSize);
		JSONObject response;
		try {
			// The request is signed only after all params are added, since the signature covers
			// them.
			duoClient.signRequest(this._integrationkey, this._secretkey);
			response = duoClient.executeRequest();
		} catch (UnsupportedEncodingException e) {
			throw new InvalidRequestException(e.getMessage(), null, e);
		} catch (Exception e) {
			// An HTTP 403 from Duo is reported as a permission problem so that it is
			// distinguishable from other request failures.
			if(e.getMessage().contains("403")) {
				throw new InsufficientPermissionException(e.getMessage(),"Ensure API application has required permissions to perform this operation.", e);
			}
			throw new ConnectorException(e.getMessage(), null, e);
		}
		return response;
	}

	/**
	 * This method will get the value of next_offset parameter from the metadata object received with the Duo response.
	 * If Duo has not returned "next_offset", indicating that it's the last chunk of data to receive then it will return null.
	 * @param jsonObject corresponding to metadata object retrieved from Duo.
	 * @return String corresponding to next_offset value, OR return null if Duo has not returned "next_offset"
	 */
	private String getNextOffset(JSONObject jsonObject) {
		String nextOffset = null;
		// Returning null tells the caller that this was the last page. Callers store the result
		// back into their offset field.
		if(jsonObject.has("next_offset")) {
			try {
				nextOffset = jsonObject.get("next_offset").toString();
				//A next offset of "0" is treated as no further data.
				if(nextOffset.equals("0")) {
					nextOffset = null;
				}
			} catch (JSONException e) {
				throw new InvalidResponseException(e.getMessage(), null, e);
			}
		}
		return nextOffset;
	}

	/**
	 * This method will check if phone attribute is a multivalue or single value.
	 * if multivalue then it will return the first value.
	 * @param item phones attribute
	 * @return phone as String format
	 */
	private String getPhoneValue(Item item) {
		String administartorPhone = null;
		Object value = item.getValue();
		if (value != null) {
			// For a multivalued phones attribute only the first entry is used. An empty list, an
			// empty first entry, or any other value type yields null.
			if (value instanceof List<?>) {
				@SuppressWarnings("unchecked")
				List<String> phoneList = (List<String>) value;
				if (!connector.common.Util.isEmpty(phoneList) && connector.common.Util.isNotNullOrEmpty(phoneList.get(0))) {
					administartorPhone = phoneList.get(0);
				}
			} else if (value instanceof String) {
				if (connector.common.Util.isNotNullOrEmpty(value.toString())) {
					administartorPhone = value.toString();
				}
			}
		}
		return administartorPhone;
	}

	/**
	 * Retrieves the next page of Administrator accounts into the account map.
	 * @return account containing the retrieved admin users
	 */
	private Map<String,Map<String,Object>> getAdministratorObjectsMap() {
		getDuoConfigParam();
		JSONArray jsonArr = null;
		try {
			// The same map instance is reused on every call. Callers must consume the returned
			// page before requesting the next one.
			this.account.clear();
			JSONObject obj = getAdministratorUsers(adminOffSet,adminPageSize);
			JSONObject metadata = obj.getJSONObject("metadata");
			adminOffSet = getNextOffset(metadata);

			jsonArr = obj.getJSONArray("response");
			// An empty response leaves the map empty after the clear above.
			if (jsonArr.length() > 0) {
					for (int i = 0; i < jsonArr.length(); i++) {
						JSONObject jsonObject = jsonArr.getJSONObject(i);
						Map<String, Object> _objectMap = convertJsonObjectToMap(jsonObject, schema);
						// Entries are keyed by the identity attribute, so a duplicate key replaces
						// the earlier entry on this page.
						account.put(jsonObject.getString(schema.getIdentityAttribute()), _objectMap);
					}
			} else {
				LOGGER.debug(() -> "0 Administrator Accounts received...");
			}
		} catch (JSONException e) {
			throw new InvalidResponseException(e.getMessage(), null, e);
		}
		return account;
	}

	private Map<String, Map<String, Object>> getObjectsMap() {
		getDuoConfigParam();
		JSONArray jsonArr = null;
		if ("account".equals(getObjectType())) {
			try {
				//Clearing the accounts map before putting account entries from Duo
				this.account.clear();
				JSONObject obj = getNonAdminUsers(offSet,userPageSize);
				JSONObject metadata = obj.getJSONObject("metadata");
				// offSet is shared by the account and group paths. Each path leaves it at null
				// once its last page is reached.
				offSet = getNextOffset(metadata);

				jsonArr = obj.getJSONArray("response");
				if (jsonArr.length() > 0) {
					// userPageSize must be a decimal integer string, or parseInt throws
					// NumberFormatException.
					int pageSize = Integer.parseInt(userPageSize);
					for (int i = 0; i < jsonArr.length(); i++) {
						JSONObject jsonObject = jsonArr.getJSONObject(i);
						Map<String, Object> _objectMap = convertJsonObjectToMap(jsonObject, schema);
						account.put(jsonObject.getString(schema.getIdentityAttribute()), _objectMap);
					}
					//When admin user is selected and non admin user count is lesser than pageSize,
					// then look for pageSize-nonAdminUserCount accounts from Administrator users
					if(_manageAdminUser && jsonArr.length() < pageSize && connector.common.Util.isNotNullOrEmpty(adminOffSet)) {
						Integer newPageSize = pageSize-jsonArr.length();
						LOGGER.debug(() -> "Retrieving " + newPageSize + " Administrator Accounts to match page size " + pageSize + ".");
						JSONObject adminObj = getAdministratorUsers(adminOffSet,newPageSize.toString());
						JSONObject adminMetadata = adminObj.getJSONObject("metadata");
						// Advancing adminOffSet here keeps later pages from returning the same
						// Administrator accounts again.
						adminOffSet = getNextOffset(adminMetadata);
						JSONArray adminJsonArr = adminObj.getJSONArray("response");
						if (adminJsonArr.length() > 0) {
							for (int i = 0; i < adminJsonArr.length(); i++) {
								JSONObject jsonObject = adminJsonArr.getJSONObject(i);
								Map<String, Object> _objectMap = convertJsonObjectToMap(jsonObject, schema);
								// An Administrator with the same identity value as a user on this
								// page overwrites that user's entry.
								account.put(jsonObject.getString(schema.getIdentityAttribute()), _objectMap);
							}
						}
					}
				} else {
					//Getting only administrator accounts if Duo returned no non-admin accounts
					if (_manageAdminUser) {
						// This only runs when the user page is empty. It fills the cleared map
						// with a full Administrator page using adminPageSize.
						getAdministratorObjectsMap();
					}
				}
			} catch (JSONException e) {
				throw new InvalidResponseException(e.getMessage(), null, e);
			}
			return account;
		} else if ("group".equals(objectType)) {
			try {
				//Clearing the groups map before putting group entries from Duo
				group.clear();
				JSONObject obj = getGroups(offSet,groupPageSize);
				JSONObject metadata = obj.getJSONObject("metadata");
				offSet = getNextOffset(metadata);

				jsonArr = obj.getJSONArray("response");
				if (jsonArr.length() > 0) {
					for (int i = 0; i < jsonArr.length(); i++) {
						JSONObject jsonObject = jsonArr.getJSONObject(i);
						Map<String, Object> _objectMap = convertJsonObjectToMap(jsonObject, schema);
						group.put(jsonObject.getString(schema.getIdentityAttribute()), _objectMap);
					}
				}
			} catch (JSONException e) {
				throw new InvalidResponseException(e.getMessage(), null, e);
			}
			return group;
		}
		// Object types other than account and group always get an empty map.
		account.clear();
		return account;
	}

}
