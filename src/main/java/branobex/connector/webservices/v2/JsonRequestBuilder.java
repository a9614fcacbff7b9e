/*
 * Builds JSON HTTP requests on top of AbstractHttpRequestBuilder. It defaults the Content-Type
 * header to application/json and turns a non-empty map body into JSON text. Its value converter
 * escapes strings so they can be inserted into a JSON template. For each placeholder name it is
 * given, cleanup parses the body, recursively drops every value that still holds that $name$ token
 * along with any list or object left empty by the pruning, and then serializes the result again.
 * String conversion doubles backslashes.
 */
package branobex.connector.webservices.v2;

import connector.common.JsonUtil;
import connector.common.Util;
import connector.common.logging.ConnectorLogger;

import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Assist in constructing HTTP request headers and bodies for JSON-based requests.
 */
public class JsonRequestBuilder extends AbstractHttpRequestBuilder {

    private static final ConnectorLogger LOGGER;

    static {
        LOGGER = ConnectorLogger.getLogger(JsonRequestBuilder.class);
    }

    public JsonRequestBuilder() {
        super();
        valueConverter = new ValueConverter() {

            @Override
            Object convert(Object value) {
                // Strings are inserted with their double quotes escaped, except JSON text of a list
                // or object ([...] or {...}), which is inserted as it is; other values become JSON text.
                return value instanceof String ? (isJsonText((String) value) ? value : ((String) value).replace("\"", "\\\"")) : JsonUtil.toJson(value);
            }

            @Override
            Object cleanupMissingPlaceholders(final String bodyString, final Set<String> placeholdersToCleanup) {
                // Placeholders are matched with their surrounding dollar signs, so the key id is
                // searched for as $id$ in each pass over the parsed tree.
                Object subBody = JsonUtil.parseJson(bodyString);
                for (String keyToRemove : placeholdersToCleanup) {
                    subBody = removePlaceholdersFromJson("$" + keyToRemove + "$", subBody);
                }
                // A body that parsed to a bare string is returned as it is; any other result is
                // serialized back to JSON text.
                return subBody instanceof String ? subBody.toString() : JsonUtil.toJson(subBody);
            }
            
        };
    }

    /**
     * Builds HTTP headers as a map.
     *
     * @return HTTP headers as a {@link Map}
     */
    @Override
    protected Map<String, String> buildHeaders() {
        // The default is applied only when no Content-Type was configured, so an explicit header
        // always wins.
        if (Util.isEmpty(requestConfig.getHeaders().get("Content-Type"))) {
            requestConfig.getHeaders().put("Content-Type", "application/json");
        }
        return super.buildHeaders();
    }

    /**
     * Builds HTTP request body as a raw JSON.
     */
    @Override
    protected Object buildBody() {
        Object bodyObject = super.buildBody();
        // Only a non-empty map is serialized to JSON; an empty map and any other body type are
        // returned unchanged from the base builder.
        if (bodyObject instanceof Map && !Util.isEmpty((Map<String, Object>) bodyObject)) {
            bodyObject = JsonUtil.toJson(bodyObject);
        }
        return bodyObject;
    }

    /**
     * Prunes one node and returns it, or returns null when the node itself should be dropped by
     * its parent. Lists and maps are changed in place through their iterators. For example,
     * {"a":"$id$","b":["$id$"],"c":"x"} with key $id$ loses a because its text holds the key, and
     * loses b because its only element is removed and the list becomes empty, leaving {"c":"x"}.
     */
    @SuppressWarnings("unchecked")
    private static Object removePlaceholdersFromJson(final String keyToRemove, Object subBody) {
        if (subBody instanceof List && !Util.isEmpty((List<Object>) subBody)) {
            Iterator<Object> listIterator = ((List<Object>) subBody).iterator();
            while (listIterator.hasNext()) {
                Object internalObject = listIterator.next();
                // Lists or objects that were already empty are skipped and kept, so only
                // containers emptied by this pruning are removed.
                if ((internalObject instanceof Map && ((Map<String, Object>) internalObject).isEmpty())
                        || (internalObject instanceof List && ((List<Object>) internalObject).isEmpty())) {
                    continue;
                }
                if (internalObject instanceof Map || internalObject instanceof List) {
                    internalObject = removePlaceholdersFromJson(keyToRemove, internalObject);
                    // A nested container that pruning returned as null or left empty is removed
                    // from the enclosing list.
                    if (internalObject == null || (internalObject instanceof Map && ((Map<String, Object>) internalObject).isEmpty()) 
                            || (internalObject instanceof List && ((List<Object>) internalObject).isEmpty())) {
                        final Object loggableInternalObject = internalObject;
                        LOGGER.debug(() -> "Removing internal json: "
                                + loggableInternalObject + " from request body for placeholder key: " + keyToRemove);
                        listIterator.remove();
                    }
                } else if (null == internalObject || internalObject.toString().trim().contains(keyToRemove)){
                    // support to remove values from a list when placeholder contains in value or the attribute is null.
                    final Object loggableInternalObject = internalObject;
                    LOGGER.debug(() -> "Removing internal json: "
                            + loggableInternalObject + " from request body for placeholder key: " + keyToRemove);
                    listIterator.remove();
                }
            }
            // If there are all null or empty values in the list, Set null value to the list so removing entire list from request body json.
            if (((List<Object>) subBody).isEmpty()) {
                subBody = null;
            }
        } else if (subBody instanceof Map && !((Map<String, Object>) subBody).isEmpty()) {
            Iterator<Map.Entry<String, Object>> entrySetIterator = ((Map<String, Object>) subBody).entrySet().iterator();
            while (entrySetIterator.hasNext()) {
                Map.Entry<String, Object> entry = entrySetIterator.next();
                Object entryValue = entry.getValue();
                // Entries whose value was already an empty container are kept untouched, matching
                // the list case.
                if ((entryValue instanceof Map && ((Map<String, Object>) entryValue).isEmpty())
                        || (entryValue instanceof List && ((List<Object>) entryValue).isEmpty())) {
                    continue;
                }
                // Scalars recurse too: a null value or one whose text holds the key comes back
                // null, so that entry is removed.
                entryValue = removePlaceholdersFromJson(keyToRemove, entry.getValue());
                if ((entryValue == null
                        || (entryValue instanceof Map && ((Map<String, Object>) entryValue).isEmpty())
                        || (entryValue instanceof List && ((List<Object>) entryValue).isEmpty()))) {
                    
                    final Object finalEntryValue = entryValue;
                    LOGGER.debug(() -> "Removing entry value "
                            + finalEntryValue + " from request body for placeholder key: " + keyToRemove);
                    
                    entrySetIterator.remove();
                }
            }
            // An object left with no entries becomes null so the parent removes it in turn.
            if (((Map<String, Object>) subBody).isEmpty()) {
                subBody = null;
            }
        } else if (null == subBody || subBody.toString().trim().contains(keyToRemove)) {
            subBody = null;
        }
        return subBody;
    }
    
    @Override
    protected String objectToString(final Object object) {
        String strValue = super.objectToString(object);
        // Each backslash is doubled so that it survives as an escape inside JSON text; a\b becomes
        // a\\b.
        if (!Util.isEmpty(strValue) && strValue.contains("\\")) {
           strValue = strValue.replace("\\", "\\\\");
        }
        return strValue;
    }
    

    /**
     * Only the first and last characters are checked, so "{abc}" counts as JSON text while "[x"
     * does not.
     */
    private static boolean isJsonText(String value) {
        return value.startsWith("[") && value.endsWith("]") || value.startsWith("{") && value.endsWith("}");
    }
}
