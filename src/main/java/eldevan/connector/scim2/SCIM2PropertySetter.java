/*
 * Writes a mapped value into a map-backed object, merging it with whatever is already stored under
 * the same key. For entitlements, roles, groups and members, the key is the attribute name and
 * incoming complex objects are reduced to their "value" strings by getValueAttribute. Other
 * attributes use the mapping property, or the attribute name when the property is empty.
 * getCurrentValue always returns null.
 */
package eldevan.connector.scim2;

import connector.common.Util;
import connector.common.logging.ConnectorLogger;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import branobex.scim.common.SCIMException;
import branobex.scim.mapping.AttributeMapping;
import branobex.scim.mapping.ImmutableAttributePropertySetter;

public class SCIM2PropertySetter implements ImmutableAttributePropertySetter<SCIM2Context> {

	private static final ConnectorLogger log = ConnectorLogger.getLogger(SCIM2PropertySetter.class);
	private final static String VALUE = "value";

	@Override
	public void setPropertyValue(Object object, AttributeMapping mapping, SCIM2Context context,
								 Object value) throws SCIMException {
		// Non-map objects and null values are ignored without error.
		if (object instanceof Map) {
			Map aObject = (Map) object;
			String property = mapping.getProperty();

			// SCIM name space comes as attribute name
			String attributeName = mapping.getName();

			// Ignore when no value is passed
			if (value != null) {
				if (Util.isNullOrEmpty(property)) {
					property = attributeName;
				}
				String key = (attributeName.equals("entitlements") || attributeName.equals("roles") ||
						attributeName.equals("groups") || attributeName.equals("members")) ? attributeName : property;
				// With an existing entry the result is always a list, old values first, then new.
				// Example: existing "a" plus a new groups value {"value":"b"} gives ["a","b"].
				if (aObject != null && aObject.containsKey(key)) {
					List listOfValue = new ArrayList();
					Object valueObject = aObject.get(key);
					// existing multivalue attribute may already be a list
					if (valueObject instanceof List) {
						for (Object valueItem : (List) valueObject) {
							listOfValue.add(valueItem);
						}
					} else {
						listOfValue.add(valueObject);
					}

					// SCIM complex attribute name space
					if (attributeName.equals("entitlements") || attributeName.equals("roles") ||
							attributeName.equals("groups") || attributeName.equals("members")) {
						// create a String value list from complex object list
						Object valueAttribute = getValueAttribute(value);
						if (valueAttribute instanceof List) {
							listOfValue.addAll((List) valueAttribute);
						} else {
							listOfValue.add(valueAttribute);
						}
						aObject.put(attributeName, listOfValue);
					} else {
						// The whole incoming value is appended as one element, even when it is
						// itself a list.
						listOfValue.add(value);
						aObject.put(property, listOfValue);
					}
					// The logging lambda needs an effectively final local, so property is copied
					// first.
					String effPropertyName = property;
					log.debug(() -> new StringBuilder("Attribute name :").append(effPropertyName)
							.append(" value :").append(listOfValue).toString());
				} else {

					// property not yet present in the object
					if (attributeName.equals("entitlements") || attributeName.equals("roles") ||
							attributeName.equals("groups") || attributeName.equals("members")) {
						// Without an existing entry the reduced value is stored as is: a String
						// for one map, a List for a list, or null for any other type.
						aObject.put(attributeName, getValueAttribute(value));
						String effPropertyName = property;
						log.debug(() -> new StringBuilder("Attribute name :").append(effPropertyName)
								.append(" value :").append(getValueAttribute(value)).toString());
					} else {
						aObject.put(property, value);
						String effPropertyName = property;
						log.debug(() -> new StringBuilder("Attribute name :").append(effPropertyName)
								.append(" value :").append(value).toString());
					}
				}
			}
		}
	}

	/**
	 * Collects the "value" entries of a map or a list of maps. List elements that are not maps are
	 * skipped, and a map without "value" contributes null.
	 */
	private Object getValueAttribute(Object value) {

		Object valueAttribute = null;

		if (value instanceof List) {
			List listOfValue = new ArrayList();

			// loop through SCIM complex object list and construct
			// value attribute
			for (Object sObject : (List) value) {
				if (sObject instanceof Map) {
					Map sMapObject = (Map) sObject;
					listOfValue.add((String) sMapObject.get(VALUE));
				}
			}
			valueAttribute = listOfValue;
		} else if (value instanceof Map) {
			Map sMapObject = (Map) value;
			valueAttribute = (String) sMapObject.get(VALUE);
		}
		return valueAttribute;
	}

	@Override
	public Object getCurrentValue(Object object, AttributeMapping mapping, SCIM2Context context) throws SCIMException {
		return null;
	}
}
