/*
 * Reads one mapped property from a map-backed object, returning a non-list value as stored and
 * reducing a list to its first element, or null when empty. Before reading, it may move a
 * plain-text password entry to the "password" key, so the passed map is changed.
 */
package eldevan.connector.scim2;

import java.util.List;
import java.util.Map;

import branobex.scim.common.SCIMException;
import branobex.scim.mapping.AttributeMapping;
import branobex.scim.mapping.AttributePropertyGetter;

public class SCIM2PropertyGetter implements AttributePropertyGetter<SCIM2Context> {
	@Override
	public Object getAttributeValue(Object object, AttributeMapping mapping,SCIM2Context context) throws SCIMException {
		Object value =null;
		if (object instanceof Map) {
			Map provisioningPlanMap = (Map)object;
			// Use the plain-text password entry when no "password" entry is present
			if (("password".equals(mapping.getProperty())) && (!provisioningPlanMap.containsKey("password")) 
				&& (provisioningPlanMap.containsKey("*password*"))) {
		         // Only the first element is kept, and the old entry is removed, so a later call
		         // finds "password" directly.
		         List plainTextValues = (List)provisioningPlanMap.remove("*password*");
		         provisioningPlanMap.put("password", plainTextValues.get(0));
		    }
		    if (((Map)object).containsKey(mapping.getProperty())) {
		         value = ((Map)object).get(mapping.getProperty());
						if (value instanceof List) {
									// Example: ["a","b"] gives "a", [] gives null; a missing key
									// also leaves null.
									value = ((List)value).isEmpty() ? null : ((List)value).get(0);
						} else {
									return value;
						}
				}
		 }
		return value;
	}
}
