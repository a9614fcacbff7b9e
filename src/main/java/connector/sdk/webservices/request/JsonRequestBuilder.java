/*
 * Builds JSON requests on top of the base builder: it makes sure a Content-Type header is sent,
 * serializes form-data maps to a JSON string, and supplies the ValueConverter for raw JSON bodies.
 * When a raw body still holds unresolved placeholders, it parses the body as JSON and prunes every
 * list element, map entry or nested object that held them, then serializes it again. It also
 * doubles backslashes in every attribute value it resolves, which affects URL, header and body
 * placeholders alike.
 */
package connector.sdk.webservices.request;

import connector.common.JsonUtil;
import connector.common.LoggingUtil;
import connector.common.Util;

import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class JsonRequestBuilder extends BaseHttpRequestBuilder {
	private static final Class<JsonRequestBuilder>	CLASS									= JsonRequestBuilder.class;
	private static final LoggingUtil				LOGGER									= new LoggingUtil(CLASS);

	private static final String						MSG_REMOVING_ENTRY_FROM_MAP_VALUE_EMPTY	= "Removing map's entry with empty value. Key = {0}";
	private static final String						MSG_REMOVING_EMPTY_OBJECT_FROM_LIST		= "Removing empty object from list.";

	public JsonRequestBuilder() {
		this.valueConverter = new ValueConverter() {
			@Override
			Object convert(Object value) {
				// Strings are inserted with their double quotes escaped, so the raw template must
				// supply the enclosing quotes. JSON text of a list or object ([...] or {...}) is
				// inserted as it is, and other values are inserted as JSON.
				return value instanceof String ? (isJsonText((String) value) ? value : ((String) value).replace("\"", "\\\"")) : JsonUtil.toJson(value);
			}

			@Override
			Object cleanupMissingPlaceholders(String unprocessedRequestBody, Set<String> placeholderKeys) {
				LoggingUtil.entering(CLASS, "cleanupMissingPlaceholders", new Object[] { unprocessedRequestBody, placeholderKeys });
				LOGGER.debug(MSG_REMOVING_PLACEHOLDER_NOT_FOUND, () -> placeholderKeys, () -> unprocessedRequestBody);
				// The body must parse as JSON here, so unresolved placeholders have to sit inside
				// JSON strings in the template; each key is searched for with its "$" delimiters
				// restored.
				Object jsonObject = JsonUtil.parseJson(unprocessedRequestBody);
				for (String key : placeholderKeys) {
					jsonObject = removePlaceholdersFromJson("$" + key + "$", jsonObject);
				}
				// A body that is a bare JSON string comes back as that string; anything else is
				// serialized again.
				String returnValue = jsonObject instanceof String ? jsonObject.toString() : JsonUtil.toJson(jsonObject);
				LOGGER.debug(() -> "Json body after cleaning up placeholders with missing values: " + returnValue);
				LoggingUtil.exiting(CLASS, "cleanupMissingPlaceholders", new Object[] { unprocessedRequestBody, placeholderKeys }, returnValue);
				return returnValue;
			}
		};
	}

	@Override
	protected Map<String, String> buildHeaders() {
		// Content-Type is added to the configured headers when absent or empty, before the base
		// class runs, so it goes through the same decoding and placeholder steps.
		if (Util.isEmpty(requestConfig.getHeaders().get("Content-Type"))) {
			LOGGER.debug(() -> "Adding missing header: Content-Type=application/json");
			requestConfig.getHeaders().put("Content-Type", "application/json");
		}
		return super.buildHeaders();
	}

	@Override
	protected Object buildBody() {
		// Non-empty form-data maps become a JSON string; raw String bodies and null pass through
		// unchanged.
		Object bodyObject = super.buildBody();
		if (bodyObject instanceof Map && !Util.isEmpty((Map)bodyObject)) {
			bodyObject = JsonUtil.toJson(bodyObject);
		}
		return bodyObject;
	}

	/**
	 * Prunes the placeholder from one JSON node and returns the node, or null when the parent
	 * should drop it; lists and maps are modified in place.
	 */
	private static Object removePlaceholdersFromJson(final String key, final Object subBody) {
		LoggingUtil.entering(CLASS, "removePlaceholdersFromJson", new Object[] { key, subBody });
		Object localBody = subBody;
		if (localBody instanceof List && !Util.isEmpty((List<Object>)localBody)) { // list object
			for (final Iterator<Object> iterator = ((List<Object>)localBody).iterator(); iterator.hasNext();) {
				Object internalObject = iterator.next();
				// Pre-existing empty maps and lists are kept; only containers emptied by this
				// pruning are removed.
				if (internalObject instanceof Map && ((Map)internalObject).isEmpty() ||
					internalObject instanceof List && ((List)internalObject).isEmpty()) // empty map or list so leave it there
					continue;

				if (internalObject instanceof Map || internalObject instanceof List) { // map/list object so recursively process
					internalObject = removePlaceholdersFromJson(key, internalObject);
					if (internalObject == null || internalObject instanceof Map && ((Map)internalObject).isEmpty() ||
						internalObject instanceof List && ((List)internalObject).isEmpty()) {
						LOGGER.debug(MSG_REMOVING_EMPTY_OBJECT_FROM_LIST);
						iterator.remove();
					}
				} else if (internalObject == null || internalObject.toString().trim().contains(key)) { // primitive object (or text)
					LOGGER.debug(MSG_REMOVING_EMPTY_OBJECT_FROM_LIST);
					iterator.remove();
				}
			}
			if (((List)localBody).isEmpty())
				localBody = null;
		} else if (localBody instanceof Map && !((Map)localBody).isEmpty()) { // map
			for (final Iterator<Map.Entry> iterator = ((Map)localBody).entrySet().iterator(); iterator.hasNext();) {
				final Map.Entry entry = iterator.next();
				Object entryValue = entry.getValue();
				if (entryValue instanceof Map && ((Map)entryValue).isEmpty() ||
						entryValue instanceof List && ((List)entryValue).isEmpty()) // empty entry so leave it there, could be a list or a set
					continue;

				// With key "$x$", {"a":"$x$","b":{"c":"$x$"},"d":[]} becomes {"d":[]}: b is
				// emptied and then removed, while the original empty d stays.
				entryValue = removePlaceholdersFromJson(key, entry.getValue());
				if (entryValue == null || entryValue instanceof Map && ((Map)entryValue).isEmpty() ||
						entryValue instanceof List && ((List)entryValue).isEmpty()) {
					LOGGER.debug(MSG_REMOVING_ENTRY_FROM_MAP_VALUE_EMPTY, () -> entry.getKey());
					iterator.remove();
				}
			}
			if (((Map)localBody).isEmpty())
				localBody = null;
		} else if (localBody != null && !localBody.toString().trim().equals(key)) { // text or primitive object without the placeholder is kept

		} else { // null object or the placeholder itself
			final Object subBodyForLogging = localBody;
			LOGGER.debug(MSG_REMOVING_PLACEHOLDER_NOT_FOUND, () -> key, () -> subBodyForLogging == null ? subBodyForLogging : subBodyForLogging.toString());
			localBody = null;
		}
		LoggingUtil.exiting(CLASS, "removePlaceholdersFromJson", new Object[] { key, localBody }, localBody);
		return localBody;
	}

	@Override
	protected String objectToString(Object object) {
		String strValue = super.objectToString(object);

		// double every backslash in the value (ex. from "\n" to "\\n")
		if (!Util.isEmpty(strValue)) {
			// A resolved value a\b becomes a\\b, which reads back as a\b once it is placed inside
			// a JSON string.
			if (strValue.contains("\\")) {
				strValue = strValue.replace("\\", "\\\\");
			}
		}
		return strValue;
	}

	private static boolean isJsonText(String value) {
		// Only the first and last characters are checked and the text is not parsed, so "[draft]"
		// also counts as JSON text.
		return value.startsWith("[") && value.endsWith("]") || value.startsWith("{") && value.endsWith("}");
	}
}
