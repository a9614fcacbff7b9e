/*
 * Writes a mapped attribute value into a resource object held as a Map, under the mapping's
 * property name; non-Map targets and null values are ignored. A non-empty list is stored as a new
 * list holding each element's JSON form, while a non-empty map is stored unchanged. Reading the
 * current value always yields null.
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
import branobex.scim.mapping.ImmutableAttributePropertySetter;

public class SCIM2ExtendedPropertySetter implements ImmutableAttributePropertySetter<SCIM2Context> {

	private final static ConnectorLogger log = ConnectorLogger.getLogger(SCIM2ExtendedPropertySetter.class);
	
	@Override
	public void setPropertyValue(Object object, AttributeMapping mapping, SCIM2Context context, Object value) throws SCIMException {
		if(object instanceof Map)
		{
			Map resourceObject = (Map) object;
			
			String propertyName = mapping.getProperty();
			String schemaName = mapping.getName();
			
			if(value != null) 
			{
				if (value instanceof List || value instanceof Map){
					List listVal = null;
					Map mapVal = null;
					if (value instanceof List) {
						listVal = (List)value ;
					} 
					if (value instanceof Map) {
						mapVal = (Map)value ;
					} 
					
					// Empty lists and maps are not written
					if(!Util.isEmpty(listVal) || !Util.isEmpty(mapVal)) {
						if (value instanceof List) {
							// Each list element is stored as its JSON form
							List<Object> jsonObjects = (List) value;
							List listOfValues = new ArrayList<>();
							for(Object obj : jsonObjects) {
								listOfValues.add(JsonUtil.toJson(obj));
							}
							resourceObject.put(propertyName, listOfValues);
						} else {
							resourceObject.put(propertyName, value);
						}
					}
				} else {
					// Scalars and any other non-collection values are stored as given, with no
					// JSON conversion.
					resourceObject.put(propertyName, value);
				}
				
				// Logged for every non-null value, even an empty list or map that was not written.
				log.debug(() -> {
					return "Attribute name :" +  propertyName + " value :" + value;
				});
			}			
		}	
	}

	@Override
	public Object getCurrentValue(Object object, AttributeMapping mapping, SCIM2Context context) throws SCIMException {
        // Nothing is read back from the resource, so callers always get null here.
        return null;
	}

}
