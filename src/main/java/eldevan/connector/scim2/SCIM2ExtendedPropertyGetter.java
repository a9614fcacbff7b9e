/*
 * Reads one property, named by the mapping, from a map-shaped resource and shapes it as a SCIM
 * multi-valued attribute value. With child attribute mappings, JSON text, whether a lone string or
 * string items of a list, becomes a List of parsed values; without them a one-element list is
 * unwrapped and other values pass through. Missing keys, null values and non-map objects yield
 * null, and the result is logged at debug level.
 */
package eldevan.connector.scim2;

import connector.common.JsonUtil;
import connector.common.Util;
import connector.common.logging.ConnectorLogger;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import branobex.scim.common.SCIMException;
import branobex.scim.mapping.AttributeMapping;
import branobex.scim.mapping.AttributePropertyGetter;

public class SCIM2ExtendedPropertyGetter implements AttributePropertyGetter<SCIM2Context> {

    private static final ConnectorLogger log = ConnectorLogger.getLogger(SCIM2ExtendedPropertyGetter.class);

    @Override
    public Object getAttributeValue(Object object, AttributeMapping mapping, SCIM2Context context) throws SCIMException {
        Object propertyValue = null;

        if (object instanceof Map && ((Map)object).containsKey(mapping.getProperty())) {
            Object value = ((Map)object).get(mapping.getProperty());
            if (value != null) {
                log.debug(() -> "SCIM Extended mapping : " + mapping.getName() + ". Value : " + value + ". Instance : " + value.getClass());
                if (value instanceof List) {
                    // With child mappings, string items are parsed as JSON and converted again to a JSON array
                    List valueList = (List)value;
                    if (!Util.isEmpty(mapping.getChildAttributeMappingList())) {
                        // Created lazily, so it stays null when no item is a string and the whole
                        // list set in the loop is kept.
                        List jsonObjects = null;
                        for (Object currentObject : valueList) {
                            if (currentObject instanceof String) {
                                if (jsonObjects == null) {
                                    jsonObjects = new ArrayList<>();
                                }
                                String currentValue = (String)currentObject;
                                Object jsonObject = JsonUtil.parseJson(currentValue);
                                jsonObjects.add(jsonObject);
                            } else {
                                // Any string item anywhere makes the block below overwrite this,
                                // so ["{\"a\":1}", 3] yields only [{a=1}] and the non-string item
                                // is dropped.
                                propertyValue = value;
                            }
                        }
                        if (jsonObjects != null) {
                            // Serialising and re-parsing yields a List produced by JsonUtil's List
                            // parsing rather than the ArrayList filled above.
                            List parsedList = JsonUtil.parseJson(JsonUtil.toJson(jsonObjects), List.class);
                            propertyValue = parsedList;
                        }
                    } else {
                        // Two or more items are returned whole, one item is unwrapped, and an
                        // empty list leaves null.
                        if (valueList.size() > 1) {
                            propertyValue = value;
                        } else if (valueList.size() == 1) {
                            propertyValue = valueList.get(0);
                        }
                    }
                } else if (value instanceof String) {
                    String valueList = (String)value;
                    if (!Util.isEmpty(mapping.getChildAttributeMappingList())) {
                        // A lone JSON string is wrapped in a one-element list to match the list
                        // branch's shape, so "{\"a\":1}" becomes [{a=1}].
                        List jsonObjects = new ArrayList<>();
                        jsonObjects.add(JsonUtil.parseJson(valueList));
                        List parsedList = JsonUtil.parseJson(JsonUtil.toJson(jsonObjects), List.class);
                        propertyValue = parsedList;
                    } else {
                        propertyValue = value;
                    }
                } else {
                    propertyValue = value;
                }
            }
        }

        // The logging lambda needs an effectively final copy.
        Object finalPropertyValue = propertyValue; 
        log.debug(() -> "Prepared SCIM Extended atribute : " + mapping.getName() + " with value : " + finalPropertyValue);

        return propertyValue;
    }
}
