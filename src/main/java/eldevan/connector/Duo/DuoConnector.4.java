package eldevan.connector.Duo;

import connector.common.logging.ConnectorLogger;
import java.util.ArrayList;
import java.util.List;

import eldevan.AbstractConnector;
import eldevan.ConnectorException;
import eldevan.Result;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * DuoConnector supports auth phone
 * CRUD operations for duo users.
 */
public class DuoConnector extends AbstractConnector {

	private static final ConnectorLogger LOGGER;
	private String _integrationkey = null;
	private String _secretkey = null;
	private String _host = null;

	private String _userUri;
	private String _phoneUri;
	private String _adminUri;

	private String pageSize;
	private String offSet;

	private boolean _manageAdminUser;

	public static final Integer MIN_PAGE_SIZE;

	/**
	 * Creates one Duo phone per non-empty number and returns the new or existing phone ids, or
	 * null when the list is null or empty.
	 */
	public List<String> createPhone(List<String> phoneNumbers, String phoneType, String phonePlatform, Result result) {

		final List<String> phoneIdList = isNullOrEmpty(phoneNumbers) ? null : new ArrayList<>();
		if (isNullOrEmpty(phoneNumbers)) {
			return phoneIdList;
		}

		for (String phoneNumber : phoneNumbers) {

			if (!isNullOrEmpty(phoneNumber)) {
				Http eav = new Http("POST", _host, _phoneUri);
				eav.addParam("number", phoneNumber);

				// Caller-supplied type and platform apply only to a single number; several numbers
				// always get the mobile and generic smartphone defaults.
				if (phoneNumbers.size() == 1) {

					if (connector.common.Util.isNotNullOrEmpty(phoneType)
							&& connector.common.Util.isNotNullOrEmpty(phonePlatform)) {
						eav.addParam("type", phoneType);
						eav.addParam("platform", phonePlatform);
					}

					else if ((connector.common.Util.isNullOrEmpty(phoneType))
							&& (connector.common.Util.isNullOrEmpty(phonePlatform))) {
						eav.addParam("type", "mobile");
						eav.addParam("platform", "generic smartphone");
					} else {
						// Type and platform must be given together or both left out; one without
						// the other fails the whole call.
						throw new ConnectorException(
								"Both attributes 'phone_type' and 'phone_platform' are required.");
					}
				}

				else {
					eav.addParam("type", "mobile");
					eav.addParam("platform", "generic smartphone");
				}

				try {
					eav.signRequest(_integrationkey, _secretkey);
					JSONObject lastResp = eav.executeRequest();
					if (lastResp != null) {
						JSONObject respObj = lastResp.getJSONObject("response");
						if (respObj != null) {
							String phoneId = respObj.getString("phone_id");
							if (!isNullOrEmpty(phoneId)) {
								phoneIdList.add(phoneId);
							}
						}
					}
				} catch (Exception e) {
					String e_s = e.getMessage();
					// Error 40003: the phone already exists, so its existing id is reused
					if (e_s.contains("40003")) {
						String phoneId = getPhoneId(phoneNumber);
						if (!isNullOrEmpty(phoneId)) {
							phoneIdList.add(phoneId);
							result.add(new StringBuilder("Shared phone : This phone ").append(phoneNumber)
									.append(" is attached to multiple users").toString());
							LOGGER.debug(() -> new StringBuilder("Shared phone : This phone ").append(phoneNumber)
									.append(" is attached to multiple users").toString());
						}
					} else {
						LOGGER.error(() -> new StringBuilder("Creating phone ").append(phoneNumber)
								.append(" failed. ").toString(), e);
						throw new ConnectorException(
								e.getMessage() + (" Creating phone ") + (phoneNumber) + (" failed."));
					}
				}
			}

		}
		return phoneIdList;
	}

	/**
	 * Attaches each non-empty phone id to the user; the first failed request stops the loop, so
	 * later ids stay unattached.
	 */
	public void associatePhone(List<String> phoneId, String nativeIdentifier, final Result result) {

		if (!isNullOrEmpty(phoneId)) {

			String path = new StringBuilder(String.valueOf(_userUri)).append("/").append(nativeIdentifier).append("/")
					.append("phones").toString();

			for (String single : phoneId) {

				if (!isNullOrEmpty(single)) {
					Http eav = new Http("POST", _host, path);
					eav.addParam("phone_id", single);
					try {
						eav.signRequest(_integrationkey, _secretkey);
						eav.executeRequest();
					} catch (Exception e) {
						LOGGER.error(() -> new StringBuilder("Error while associating phone with id ").append(single)
								.append(" to user ").append(nativeIdentifier).append(". ").toString(), e);
						result.add("Failed to associate phone");
						// The failure note goes into the result before the exception propagates.
						throw new ConnectorException(e.getMessage());
					}
				}

			}

		}

	}

	/**
	 * Takes phone numbers, not ids, and looks up each id first.
	 */
	private void disassociatePhone(List<String> phoneNumbers, String nativeIdentifier, final Result result) {

		if (!isNullOrEmpty(phoneNumbers)) {
			String path = null;
			for (String phoneNumber : phoneNumbers) {
			if (!isNullOrEmpty(phoneNumber)) {
				String phoneId = getPhoneId(phoneNumber);
				// Numbers with no phone id found are skipped without any note in the result.
				if (phoneId != null) {
					path = new StringBuilder(String.valueOf(_userUri)).append("/").append(nativeIdentifier).append("/")
							.append("phones").append("/").append(phoneId).toString();
					Http eav = new Http("DELETE", _host, path);
					try {
						eav.signRequest(_integrationkey, _secretkey);
						eav.executeRequest();
					} catch (Exception e) {
						LOGGER.error(() -> new StringBuilder("Error while deassociate phone with id ").append(phoneId)
								.append(" to user ").append(nativeIdentifier).append(". ").toString(), e);
						result.add("Failed to disassociate phone");
						throw new ConnectorException(e.getMessage());
					}
				}

			}
		}
		}

	}

	/**
	 * Returns the phone_id of the first phone matching the number, or null when the lookup fails;
	 * failures are logged, not thrown.
	 */
	private String getPhoneId(String phoneNumber) {

		String singlePhoneId = null;
		Http eav = new Http("GET", _host, _phoneUri);
		eav.addParam("number", phoneNumber);

		try {
			eav.signRequest(_integrationkey, _secretkey);
			JSONObject lastResp = eav.executeRequest();
			if (lastResp != null) {
				JSONArray respArray = lastResp.getJSONArray("response");
				if (respArray != null) {
					// Only the first match is used when several phones share the number.
					JSONObject respObj = respArray.getJSONObject(0);
					if (respObj != null) {
						singlePhoneId = respObj.getString("phone_id");
					}
				}
			}
		} catch (Exception e) {
			LOGGER.error(() -> "Error while retrieving phoneID ", e);
		}

		return singlePhoneId;
	}

	/**
	 * Collects the number of every phone on the user across all pages; returns null when none are
	 * found.
	 */
	private List<String> getPhones(String nativeIdentifier, final Result _result) {

		List<String> phoneNumbers = null;
		String path = new StringBuilder(String.valueOf(_userUri)).append("/").append(nativeIdentifier).append("/")
				.append("phones").toString();
		JSONArray respArray = null;
		// The offset is a field shared with other paging calls, so it is reset here before the
		// loop starts.
		offSet = "0";
		// Page through the user's phones until no next offset is returned
		while (connector.common.Util.isNotNullOrEmpty(offSet)) {

			try {
				JSONObject lastResp = executeRequest(pageSize, offSet, path);
				if (lastResp != null) {
					respArray = lastResp.getJSONArray("response");
				}
				JSONObject metaDataObj = lastResp.getJSONObject("metadata");
				offSet = getNextOffset(metaDataObj);

			} catch (Exception e) {
				LOGGER.error(() -> "Error while retrieving phones ", e);

			}

			if (respArray != null) {
				String single = null;
				for (int k = 0; k < respArray.length(); k++) {
					try {
						JSONObject respObj = respArray.getJSONObject(k);
						single = respObj.getString("number");
					} catch (Exception e) {
						LOGGER.error(() -> "Error while parsing Json Object/Array ", e);
					}

					if (phoneNumbers == null) {
						phoneNumbers = new ArrayList<>();
						phoneNumbers.add(single);
					} else {
						phoneNumbers.add(single);
					}
				}
			}
		}
		return phoneNumbers;
	}

	/**
	 * Reads the configuration, then makes a one-page request of MIN_PAGE_SIZE items to the admin
	 * or user endpoint, depending on whether admin users are managed.
	 */
	public void testConnection() throws ConnectorException {
		try {
			getDuoConfigParam();
			if (_manageAdminUser) {
				executeRequest(MIN_PAGE_SIZE.toString(), "0", _adminUri);
			} else {
				executeRequest(MIN_PAGE_SIZE.toString(), "0", _userUri);
			}
		} catch (Exception e) {
			LOGGER.error(() -> "Unable to connect to Duo Software. ", e);
			// Any failure, including configuration errors, is rethrown as a ConnectorException
			// that keeps the cause.
			throw new ConnectorException("Unable to connect to Duo. " + e.getMessage(), e);
		}

	}
}
