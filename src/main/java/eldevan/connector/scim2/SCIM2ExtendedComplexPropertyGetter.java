/*
 * Reads one property, named by the mapping, from a map-shaped resource and shapes it as a SCIM
 * complex attribute value. When the mapping has child attribute mappings, JSON text is parsed into
 * a HashMap; otherwise values pass through, with a one-element list unwrapped. Missing keys, null
 * values and non-map objects yield null, and the result is logged at debug level.
 */
package eldevan.connector.scim2;

import connector.common.JsonUtil;
import connector.common.Util;
import connector.common.logging.ConnectorLogger;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import branobex.scim.common.SCIMException;
import branobex.scim.mapping.AttributeMapping;
import branobex.scim.mapping.AttributePropertyGetter;

public class SCIM2ExtendedComplexPropertyGetter implements AttributePropertyGetter<SCIM2Context> {

    private static final ConnectorLogger log = ConnectorLogger.getLogger(SCIM2ExtendedComplexPropertyGetter.class);

    @Override
    public Object getAttributeValue(Object object, AttributeMapping mapping, SCIM2Context context) throws SCIMException {
        Object propertyValue = null;

        if (object instanceof Map && ((Map)object).containsKey(mapping.getProperty())) {
            Object value = ((Map)object).get(mapping.getProperty());
            if (value != null) {
                log.debug(() -> "SCIM Extended complex mapping : " + mapping.getName() + ". Value : " + value + ". Instance : " + value.getClass());
                if (value instanceof List) {
                    // Reduce the list to a single value; with child mappings the last parsed item wins
                    List valueList = (List)value;
                    // For items ["{\"a\":1}", "{\"b\":2}"] the result is {b=2}; if the last item
                    // is not a string, the whole list is returned; an empty list leaves null.
                    if (!Util.isEmpty(mapping.getChildAttributeMappingList())) {
                        for (Object currentObject : valueList) {
                            if (currentObject instanceof String) {
                                String currentValue = (String)currentObject;
                                Map parsedMap = JsonUtil.parseJson(currentValue, HashMap.class);
                                propertyValue = parsedMap;
                            } else {
                                propertyValue = value;
                            }
                        }
                    } else if (valueList.size() > 1) {
                        propertyValue = value;
                    } else if (!valueList.isEmpty()) {
                        propertyValue = valueList.get(0);
                    }
                } else if (value instanceof String) {
                    String valueList = (String)value;
                    // With child mappings the string is parsed as a JSON object, else returned
                    // raw.
                    if (!Util.isEmpty(mapping.getChildAttributeMappingList())) {
                        Map parsedMap = JsonUtil.parseJson(valueList, HashMap.class);
                        propertyValue = parsedMap;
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
        log.debug(() -> "Prepared SCIM Extended Complex atribute : " + mapping.getName() + " with value : " + finalPropertyValue);
        
        return propertyValue;
    }
}
