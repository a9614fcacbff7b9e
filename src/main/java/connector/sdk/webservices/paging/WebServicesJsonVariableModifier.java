package connector.sdk.webservices.paging;

import connector.common.JsonUtil;
import connector.common.LoggingUtil;
import connector.common.Util;
import connector.sdk.webservices.EndpointConfig;

import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

/**
 * Modifies variables and adds them to the json Request body.
 */
public class WebServicesJsonVariableModifier extends VariableModifier {

	private static final Class<WebServicesJsonVariableModifier> CLASS = WebServicesJsonVariableModifier.class;
	private static final LoggingUtil LOGGER = new LoggingUtil(CLASS);

	public WebServicesJsonVariableModifier(EndpointConfig endpointConfig) {
		super(endpointConfig);
	}

	/**
	 * Only keys whose first element is "request" (any case) change the body. A map body gets a
	 * flat form entry. Any other body is treated as JSON text and rebuilt.
	 */
	@Override
	public void updateRequestBody(final String[] variableElements, final Object value) {

		if (!Util.isEmpty(variableElements) && "request".equalsIgnoreCase(variableElements[0])) {

			Object body = this.endpointConfig.getRequestConfig().getBody();

			// If the raw body data is in the form of map, handle it as form data...
			if (body != null && body instanceof Map<?, ?>) {

				String variableElement = null;
				boolean elementFound = false;
				// Form data is flat, so only the first element that is not "request" is used as
				// the key. Example: request.page.size adds the key "page".
				for (String elem : variableElements) {

					if (!"request".equalsIgnoreCase(elem)) {
						variableElement = elem;
						elementFound = true;
						break;
					}
				}

				// Nothing to add if only the root keyword was supplied
				if (!elementFound) {
					return;
				}

				Map<String, Object> temp = (Map<String, Object>) body;

				if (temp == null) {
					temp = new HashMap<>();
					this.endpointConfig.getRequestConfig().setBody(temp);
				}

				// Add formatted variable key to form data map
				temp.put(variableElement, value.toString());

				LOGGER.debug("updateRequestBody: Variable with key ''{0}'' added to request body map with value: {1}",
						() -> variableElements[0], () -> value);

				// ... else handle it like raw data...
			} else {

				LOGGER.debug("updateRequestBody: Attempting to add element ''{0}'' to request body raw data...",
						() -> Arrays.asList(variableElements));

				// Any body that is not a map is treated as JSON text here.
				String jsonBody = (String) body;

				if (Util.isEmpty(jsonBody)) {

					LOGGER.debug("updateRequestBody: Body is empty. Setting to empty Json object.");
					jsonBody = "{}";
				}

				// Parse Json body as map. Each element should be a nested map of the previous
				// element until we reach the last
				Map<String, Object> bodyMap = JsonUtil.toMap(jsonBody);

				// index is declared outside the loop so it equals the array length afterwards, and
				// --index then picks the last element. Example: request.paging.offset on an empty
				// body gives {"paging":{"offset":value}}.
				int index = 0;
				for (; index < variableElements.length; index++) {

					final String variableElement = variableElements[index];

					// If this is not the root element, iterate through subsequent elements.
					if (!"request".equalsIgnoreCase(variableElement) && index < (variableElements.length - 1)) {

						// Missing intermediate objects are created so the last element always has
						// a parent map.
						if (bodyMap.get(variableElement) == null) {
							bodyMap.put(variableElement, new HashMap<String, Object>());
						}
						bodyMap = (Map<String, Object>) bodyMap.get(variableElement);
					}
				}

				// Add the real value to the last element
				if (value instanceof Boolean) {
					bodyMap.put(variableElements[--index], (Boolean) value);
				} else if (value instanceof Number) {
					bodyMap.put(variableElements[--index], (Number) value);
				} else {
					bodyMap.put(variableElements[--index], (String) value);
				}

				LOGGER.debug("updateRequestBody: Element ''{0}'' added to request body raw data. Value: {1}",
						() -> Arrays.asList(variableElements), () -> value);

				this.endpointConfig.getRequestConfig().setBody(JsonUtil.toJson(bodyMap));

				Object rawRequestBodyForLogging = this.endpointConfig.getRequestConfig().getBody();
				LOGGER.debug("updateRequestBody: Updated raw request body: {0}", () -> rawRequestBodyForLogging);
			}
		} else {

			LOGGER.debug("updateRequestBody: Variable key does not begin with keyword ''{0}'': {1}",
					() -> "request", () -> Util.isEmpty(variableElements) ? null : variableElements[0]);
		}
	}

	/**
	 * A map body loses the first key that is not "request". A JSON body is walked through nested
	 * objects down to the last element.
	 */
	@Override
	public void removeFromRequestBody(String[] variableElements) {

		if (!Util.isEmpty(variableElements) && "request".equalsIgnoreCase(variableElements[0])) {

			Object body = this.endpointConfig.getRequestConfig().getBody();

			// If the raw body data is in the form of map, handle it as form data...
			if (body != null && body instanceof Map<?, ?>) {

				LOGGER.debug("removeFromRequestBody: Attempting to remove ''{0}'' from request body form data...",
						() -> Arrays.asList(variableElements));

				for (String elem : variableElements) {

					if (!"request".equalsIgnoreCase(elem)) {

						// Variable has to be an instance of a map
						final Map<String, Object> bodyFormMap = (Map<String, Object>) body;

						// Check if the form data is empty already...
						if (Util.isEmpty(bodyFormMap)) {

							LOGGER.debug("removeFromRequestBody: Form data empty. Unable to remove: {0}",
									() -> Arrays.asList(variableElements));
						}
						// Otherwise, does body contain key...
						else if (bodyFormMap.containsKey(elem)) {

							LOGGER.debug("removeFromRequestBody: Attribute ''{0}'' removed from request body.",
									() -> variableElements[0]);

							// Remove key-value pair from form data object
							bodyFormMap.remove(elem);
						}
						// Otherwise, nothing to remove...
						else {

							LOGGER.debug("removeFromRequestBody: Key not found. Unable to remove: {0}",
									() -> variableElements[0]);
						}

						// Only the first element that is not "request" is considered.
						break;
					}
				}

				// ... else handle it like raw data...
			} else {

				LOGGER.debug("removeFromRequestBody: Attempting to remove ''{0}'' from request body raw data...",
						() -> Arrays.asList(variableElements));

				final String jsonbody = (String) body;

				// A missing or empty JSON body means there is nothing to remove.
				if (Util.isEmpty(jsonbody)) {
					return;
				}

				// Parse Json body as map. Each element should be a nested map of the previous
				// element until we reach the last
				final Map<String, Object> rootElement = (Map<String, Object>) JsonUtil.parseJson(jsonbody);
				Map<String, Object> elementToRemove = rootElement;

				for (int index = 0; index < variableElements.length; index++) {

					final String variableElement = variableElements[index];

					if (!"request".equalsIgnoreCase(variableElement)) {

						// Find the element to be removed and remove it
						if (index == (variableElements.length - 1)) {

							Map<String, Object> elementToRemoveForLogging = elementToRemove;
							LOGGER.debug("removeFromRequestBody: Removing ''{0}'' from json: {1}",
									() -> variableElement, () -> elementToRemoveForLogging);

							if (elementToRemove.remove(variableElement) != null) {

								LOGGER.debug("removeFromRequestBody: Attribute ''{0}'' removed from request body.",
										() -> variableElement);
							}
						}
						// Traverse Json nested objects to get at the actual element to be deleted
						else {

							final Object temp = elementToRemove.get(variableElement);

							if (temp != null && temp instanceof Map<?, ?>) {

								elementToRemove = (Map<String, Object>) temp;
							} else {
								// The walk stops on a missing or non-object value. The body is
								// then rewritten without changes.
								break;
							}
						}
					}
				}

				// The root is serialized, so a nested removal shows up in the full body.
				final String jsonBody = JsonUtil.toJson(rootElement);

				LOGGER.debug("removeFromRequestBody: Updated request body: {0}", () -> jsonBody);

				this.endpointConfig.getRequestConfig().setBody(jsonBody);
			}
		} else {

			LOGGER.debug("removeFromRequestBody: Variable key does not begin with keyword ''{0}'': {1}",
					() -> "request", () -> Util.isEmpty(variableElements) ? null : variableElements[0]);
		}
	}
}
