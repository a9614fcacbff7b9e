/*
 * Builds the multi-valued SCIM attribute value for one mapping from a flat map of dot-separated
 * keys. getAttributeValue scans the keys that contain the mapping name. Keys with more than two
 * tokens go to prepareValueMap, which groups them into one map per type and optional marker and
 * fills it through setValue. Shorter keys become plain values or {value: x} maps, and groups and
 * plain values share one result list.
 */
package eldevan.connector.scim2;

import connector.common.Util;
import connector.common.logging.ConnectorLogger;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import branobex.scim.common.SCIMException;
import branobex.scim.mapping.AttributeMapping;
import branobex.scim.mapping.AttributePropertyGetter;

/**
 * The type SCIM multi-valued property getter.
 */
public class SCIM2MultiValuedPropertyGetter implements AttributePropertyGetter<SCIM2Context> {

    private static final ConnectorLogger log = ConnectorLogger.getLogger(SCIM2MultiValuedPropertyGetter.class);

    /**
     * Instantiates a new SCIM multi-valued property getter.
     */
    public SCIM2MultiValuedPropertyGetter() {
    }

    /**
     * Returns null when the input is not a Map or has no keys; otherwise returns a list, which is
     * empty when no key matches.
     */
    @Override
    public Object getAttributeValue(Object object, AttributeMapping mapping, SCIM2Context context) throws SCIMException {
        if (object instanceof Map) {
            List valueList = new ArrayList<>();
            Map provisioningPlanMap = (Map) object;
            Set keys = provisioningPlanMap.keySet();
            if (!Util.isEmpty(keys)) {
                //keys are dot separated: 2nd token is the value type eg. phoneNumbers,
                //an optional 3rd token marks primary/secondary,
                //last one - value key - name of actual key eg. value, type,
                Map valueMap = null;

                // Lives for one call and links each type#marker reference to the map already in
                // valueList, so later keys for the same group fill that map.
                Map mapTypes = new HashMap();
                for (String key : (Set<String>) keys) {
                    // This is a substring test, so a mapping named email also matches keys
                    // containing emails.
                    if (key.contains(mapping.getName())) {
                        Object value = provisioningPlanMap.get(key);
                        String[] attribuuteTokens = key.split("\\.");
                        if (attribuuteTokens.length > 2) {
                            // Example: user.phoneNumbers.primary.value = 555 yields {value: 555,
                            // type: phoneNumbers, primary: true}, while user.phoneNumbers.display
                            // fills a separate phoneNumbers group.
                            prepareValueMap(attribuuteTokens, valueMap, mapTypes, valueList, value);
                            //Complex multi-valued attribute
                        } else {
                            // Without child mappings the value is taken as is, and list elements
                            // are flattened into the result.
                            if (Util.isEmpty(mapping.getChildAttributeMappingList())) {
                                if (value instanceof List) {
                                    valueList.addAll((List) value);
                                } else {
                                    valueList.add(value);

                                }
                            } else {
                                // With child mappings each string becomes its own {value: x} map;
                                // a value that is neither a List nor a String is dropped.
                                if (value instanceof List) {
                                    List entitlementList = (List) value;
                                    for (String entitlement : (List<String>) entitlementList) {
                                        Map innerValue = new HashMap();
                                        innerValue.put("value", entitlement);
                                        valueList.add(innerValue);
                                    }
                                } else if (value instanceof String) {
                                    Map innerValue = new HashMap();
                                    innerValue.put("value", (String) value);
                                    valueList.add(innerValue);

                                }
                            }
                        }
                    }
                }
                log.debug(()-> "SCIM atribute : " + mapping.getName() + " with SCIM value : " + valueList);
                return valueList;
            }
        }
        return null;
    }

    private void prepareValueMap(String[] attribuuteTokens, Map<String, Object> valueMap,
            Map<String, Map<String, Object>> mapTypes, List<Object> valueList, Object value) {
        String valueKey = null;
        String primary = null;
        String valueType = attribuuteTokens[1];
        // Token 0 is not read; with four or more tokens the third is the marker and the fourth the
        // key, and any later tokens are ignored.
        if (attribuuteTokens.length > 3) {
            primary = attribuuteTokens[2];
            valueKey = attribuuteTokens[3];
        } else {
            valueKey = attribuuteTokens[2];

        }
        String objectReference = valueType;
        if (Util.isNotNullOrEmpty(primary)) {
            objectReference = objectReference + "#" + primary;
        }

        // The valueMap argument arrives null and is replaced here by a new or existing group map;
        // a new group is added to the list only the first time it is seen.
        if (mapTypes.get(objectReference) == null) {
            valueMap = new HashMap<>();
            mapTypes.put(objectReference, valueMap);
            valueList.add(valueMap);
        } else if (mapTypes.get(objectReference) != null) {
            valueMap = mapTypes.get(objectReference);
        }
        // List elements are written under the same key in turn, so the group keeps the last
        // element.
        if (value instanceof List) {
            List valList = (List) value;
            for (String innerValue : (List<String>) valList) {
                setValue(valueMap, valueKey, innerValue, valueType, primary);
            }
        } else if (value instanceof String) {
            setValue(valueMap, valueKey, value, valueType, primary);
        }

    }

    private void setValue(Map<String, Object> valueMap, String valueKey, Object value, String valueType, String primary) {
        valueMap.put(valueKey, value);
        valueMap.put("type", valueType);
        // Only the markers primary and secondary set the primary flag; any other marker only
        // separates the group.
        if (Util.isNotNullOrEmpty(primary)) {
            if (primary.equals("primary")) {
                valueMap.put("primary", true);
            } else if (primary.equals("secondary")) {
                valueMap.put("primary", false);
            }
        }

    }
}
