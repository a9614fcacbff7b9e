/*
 * Flattens SCIM multi-valued attribute values into a map that represents the resource object.
 * setPropertyValue does nothing unless the target is a Map. It then branches on whether the
 * mapping has child mappings: simple values are stored under the mapping name, and complex values
 * are expected as a list of maps that get flattened element by element into dotted keys. Typed
 * elements get keys that include their type, plus a primary or secondary segment when the mapping
 * declares a primary child. Untyped elements get mappingName.child keys, and repeated keys are
 * collected into lists.
 */
package eldevan.connector.scim2;

import connector.common.Util;
import connector.common.logging.ConnectorLogger;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import branobex.object.Attributes;
import branobex.scim.common.SCIMException;
import branobex.scim.mapping.AttributeMapping;
import branobex.scim.mapping.ImmutableAttributePropertySetter;

public class SCIM2MultiValuedPropertySetter implements ImmutableAttributePropertySetter<SCIM2Context> {
	
	/**
	 * Boolean key read from the mapping's own Attributes. When it is true, elements that carry a
	 * type are flattened as untyped, so the type never appears in their keys.
	 */
	public static final String ATTR_EXCLUDE_TYPE_FROM_ATTRIBUTE_NAME = "excludeTypeFromAttributeName";

	private static final String TYPE = "type";
	
	private static final String PRIMARY = "primary";
	
	private static final String SECONDARY = "secondary";

	private static final ConnectorLogger log = ConnectorLogger.getLogger(SCIM2MultiValuedPropertySetter.class);
	/**
	 * Writes the value into the resource object map, flattening complex values
	 * into one entry per child attribute.
	 * @throws SCIMException 
	 */
	@Override
	public void setPropertyValue(Object object, AttributeMapping mapping, SCIM2Context context, Object value) throws SCIMException {
		if(object instanceof Map) {
			Map<String,Object> resourceObject = (Map<String, Object>)object;
		
			if(isComplex(mapping)){
				/*
				 * Each child attribute value is stored in the resource object under
				 * a key built from the mapping name and the child attribute name.
				 */
				setComplexPropertyValue(resourceObject, mapping, value);
			} else {
				setSimplePropertyValue(resourceObject, mapping, value);
			}
		}	
	}

	private boolean isComplex(AttributeMapping mapping) {
		return !Util.isEmpty(mapping.getChildAttributeMappingList());
	}

	private void setComplexPropertyValue(Map<String, Object> resourceObject, AttributeMapping mapping, Object value) {
		List<AttributeMapping> childAttributes = mapping.getChildAttributeMappingList();
		List<String> childAttributeNames = new ArrayList<String>();
		for(AttributeMapping childAttribute : childAttributes){
			childAttributeNames.add(childAttribute.getName());
		}
		
		// A complex value that is not a List is ignored, and so is any list element that is not a
		// Map.
		if(value instanceof List) {
			List valList = (List) value;
			for(Object val : valList){
				if(val instanceof Map){
					Map valMap =  (Map) val;
					// For example, {type:"work", value:"a"} under mapping "emails" takes the typed
					// path unless the exclude flag is set. In that case it yields "emails.value"
					// instead of "emails.work.value".
					if(valMap.containsKey(TYPE) && !excludeTypeFromAttributeName(mapping)){
						prepareTypedAttributeValue(resourceObject, childAttributes, valMap, childAttributeNames, mapping.getName());
					}else {
						prepareNonTypedAttributeValue(resourceObject, valMap, childAttributeNames, mapping.getName());
					}				
				}
			}
		}
	}

	private boolean excludeTypeFromAttributeName(AttributeMapping mapping) {
		boolean excludeType = false;
		Attributes attrs = mapping.getAttributes();
		if(attrs != null){
			// Defaults to false both when the flag is absent and when the mapping has no
			// attributes.
			excludeType = attrs.getBoolean(ATTR_EXCLUDE_TYPE_FROM_ATTRIBUTE_NAME, false);
		}
		return excludeType;
	}

	private void prepareTypedAttributeValue(Map<String, Object> resourceObject, List<AttributeMapping> childAttributes,
			Map valMap, List<String> childAttributeNames, String mappingName) {
		String attrType = (String) valMap.get(TYPE);
		if(!Util.isEmpty(childAttributes)){
			for(AttributeMapping childAttribute : childAttributes){
				// skip the type and primary attributes
				if(!childAttribute.getName().equals(TYPE) && !childAttribute.getName().equals(PRIMARY)){
					// Tests the mapping's child names, not the element. An element without a
					// "primary" entry therefore still gets the "secondary" segment when the
					// mapping declares a primary child.
					if(childAttributeNames.contains(PRIMARY)) {
					
						Object childAttrValue = valMap.get(childAttribute.getName());
						Boolean isPrimary = (Boolean)valMap.get(PRIMARY);
						String attrKeyForRO;
						
						// For example, under mapping "emails" the element {type:"work", value:"a",
						// primary:true} stores "a" at "emails.work.primary.value". A null or false
						// primary flag gives "emails.work.secondary.value" instead.
						if(isPrimary != null && isPrimary) {
							attrKeyForRO = mappingName + "." + attrType + "." + PRIMARY + "." + childAttribute.getName();
						} else {
							attrKeyForRO = mappingName + "." + attrType + "." + SECONDARY + "." + childAttribute.getName();	
						}
						// A plain put, so a later element with the same type and primary status
						// replaces the earlier value.
						resourceObject.put(attrKeyForRO, childAttrValue);
						// Effectively final copies that the logging lambda can capture.
						final String effAttrKeyForRO = attrKeyForRO;
						final Object effChildAttrValue = childAttrValue;
						log.debug(()->{
							return "Attribute Name : " + effAttrKeyForRO + " Value :" + effChildAttrValue;
						});

					} else {
						Object childAttrValue = valMap.get(childAttribute.getName());
						// Without a primary child the key is mappingName.type.child, for example
						// "emails.work.value".
						String attrKeyForRO = mappingName + "." + attrType + "." + childAttribute.getName();
						resourceObject.put(attrKeyForRO, childAttrValue);
						log.debug(()->{
							return "Attribute Name : " + attrKeyForRO + " Value :" + childAttrValue;
						});
					}
				}
			}
		}
	}

	private void prepareNonTypedAttributeValue(Map<String, Object> resourceObject, Map valMap,
			List<String> childAttributeNames, String mappingName) {
		if(!Util.isEmpty(childAttributeNames)){
			for(String childAttribute : childAttributeNames){
				// A child missing from the element yields null, and that null is still stored or
				// appended.
				Object childAttrValue = valMap.get(childAttribute);
				String attrKeyForRO = mappingName + "." + childAttribute;
				// Repeated keys accumulate rather than overwrite. For example, the elements
				// {value:"a"} and {value:"b"} leave "emails.value" as the list ["a","b"]. A list
				// already under the key is copied into a new list before the new value is
				// appended.
				if(resourceObject != null && resourceObject.containsKey(attrKeyForRO)) {
					List valueList = new ArrayList();
					Object existingValues = resourceObject.get(attrKeyForRO);
					if(existingValues instanceof List){
						List valueListFrmObject = (List)existingValues;
						for(Object valFrmObjectValue : valueListFrmObject){
							valueList.add(valFrmObjectValue);
						}
					} else {
						valueList.add(existingValues);
					}
					valueList.add(childAttrValue);
					resourceObject.put(attrKeyForRO, valueList);
				} else {
					resourceObject.put(attrKeyForRO, childAttrValue);
				}
				log.debug(() -> {
					return "Child attribute name : " + attrKeyForRO + " Value :" + childAttrValue;
				});
			}
		} else {
			log.debug(() -> {
				return "Child attribute are not present in mapping for attribute " + mappingName;
			});
			resourceObject.put(mappingName, valMap);
			log.debug(() -> {
				return "Attribute name  : " + mappingName + " Value :" + valMap;
			});
		}
	}

	private void setSimplePropertyValue(Map<String, Object> resourceObject,
			AttributeMapping mapping, Object value) {
		String attrName = mapping.getName();
		// The value is stored as whatever Util.asList returns, under the plain mapping name with
		// no suffix.
		List valueToSet = Util.asList(value);
		resourceObject.put(attrName, valueToSet);
	}

	/**
	 * Always returns null.
	 * @throws SCIMException 
	 */
	@Override
	public Object getCurrentValue(Object object, AttributeMapping mapping, SCIM2Context context) throws SCIMException {
		return null;
	}
}
