package eldevan.connector.gsuite.common;

import connector.common.Util;
import connector.common.logging.ConnectorLogger;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import eldevan.Item;
import eldevan.connector.gsuite.http.GSuiteHttpResponse;

/**
 * GSuiteUtility
 */
public class GSuiteUtility {

	private static ConnectorLogger _log = ConnectorLogger.getLogger(GSuiteUtility.class);


	public GSuiteUtility() {
		
	}
	/**
	 * To check if the object is null
	 * 
	 * @param obj
	 * @return true if the object is null.
	 */
	public static boolean isNull(Object obj) {
		return obj == null;
	}

	/**
	 * To check if the object is not null
	 * 
	 * @param obj
	 * @return true if the object is not null
	 */
	public static boolean isNotNull(Object obj) {
		return !isNull(obj);

	}

	/**
	 * To generate a list of additional supported accounts if GCP is enabled.
	 * 
	 * @param configuredValues
	 *            Configured values
	 * @param isGCPEnabled
	 *            whether GCP is enabled
	 * @return the configured values that are service account or domain
	 */
	public static List<String> additionalSupportedGCPAccounts(List<String> configuredValues, boolean isGCPEnabled) {
		List<String> additionalObjects = new ArrayList<String>();

		// Returns an empty list when GCP is disabled or nothing is configured; matches keep their
		// configured case, order and duplicates.
		if (!Util.isEmpty(configuredValues) && (isGCPEnabled == true)) {
			for (String object : configuredValues) {
				if (("serviceAccount".equalsIgnoreCase(object)
						|| "domain".equalsIgnoreCase(object))) {
					additionalObjects.add(object);
				}
			}
		}
		return additionalObjects;
	}

	/**
	 * To fetch the native object type from the provisioning request.
	 * 
	 * @param items
	 *            Attribute list
	 * @return the native object type
	 */
	public static String getNativeObjectType(List<Item> items) {
		// This default is returned when the list is empty, no objectType item exists, its value is
		// null, or the lookup throws.
		String objectType = "user";
		try {
			if (!Util.isEmpty(items)) {

				// The name match ignores case and skips null items; only the first match counts.
				Item typeItem = items.stream()
						.filter(item -> item != null && "objectType".equalsIgnoreCase(item.getName()))
						.findFirst().orElse(null);
				if (typeItem != null && typeItem.getValue() != null) {
					Object val = typeItem.getValue();
					if (GSuiteUtility.isNotNull(val)) {
						objectType = val.toString();
					}
				}
			}
		} catch (Exception ex) {
			_log.debug(() -> {
				return "Failed to find objectType from provisioning request" + ex.getMessage();
			});
		}
		return objectType;
	}

	
	/**
	 * To fetch the error message from the HTTP response
	 * 
	 * @param response
	 * @return error message
	 */
	public static String getErrorMessage(GSuiteHttpResponse response) {
		Map errorMap = response.getError();
		_log.error(() -> {
			return "Error Status: " + response.getResponseCode() + " " + response.getResponseMessage() + ", Details"
					+ errorMap;
		});
		// errorMap must not be null here. When "error" holds a Map, the result reads "code message
		// : detail", e.g. "404 Not Found : " followed by its "message" entry.
		Object errorDetails = errorMap.get("error");
		StringBuilder errorBuilder = new StringBuilder();
		if (errorDetails instanceof Map) {
			errorBuilder.append(response.getResponseCode() + " " + response.getResponseMessage()).append(" : ")
					.append(((Map) errorDetails).get("message"));
		} else {
			// Any other value is appended as is, so a response with no "error" key yields the text
			// "null".
			errorBuilder.append(errorDetails);
		}
		_log.info(() -> {
			return "Error message: " + errorBuilder;
		});
		return errorBuilder.toString();
	}
}
