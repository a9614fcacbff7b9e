package eldevan.connector;
import static java.lang.invoke.MethodHandles.lookup;

import com.unboundid.scim.schema.AttributeDescriptor;
import com.unboundid.scim.sdk.SCIMAttribute;
import com.unboundid.scim.sdk.SCIMAttributeValue;
import connector.common.Util;
import connector.common.logging.ConnectorLogger;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import eldevan.AbstractConnector;
import eldevan.ConnectorException;

/**
 * Connector using SCIM
 */
public class SCIMConnector extends AbstractConnector {
	private static ConnectorLogger log = ConnectorLogger.getLogger(lookup().lookupClass());

	/**
	 * Splits values into full objects, flat strings and one primary, then stores them in map under
	 * keys derived from attrName.
	 */
	private void readMultiValued(Map<String, Object> map, String attrName, SCIMAttribute attr) {
		AttributeDescriptor desc = attr.getAttributeDescriptor();
		// Single-valued attributes are rejected with an exception.
		if (!desc.isMultiValued()) {
			throw new ConnectorException("Expected a multi-valued attribute: " + attr);
		}

		AttributeDescriptor.DataType dataType = desc.getDataType();

		List<Object> fullObjects = new ArrayList<Object>();
		List<String> simpleValues = new ArrayList<String>();
		Object primary = null;

		log.debug(() -> "Attribute values:" + attr.getValues());
		for (SCIMAttributeValue v : attr.getValues()) {
			Object obj = readSimpleOrComplex(v, dataType);
			fullObjects.add(obj);

			// Only complex values carry value, display and primary
			if (obj instanceof Map) {
				Map<?, ?> objMap = (Map<?, ?>) obj;

				String value = (String) objMap.get("value");
				// When there is no "value", fall back to "display" for the flat list.
				if (value == null) {
					value = (String) objMap.get("display");
				}
				if (value != null) {
					simpleValues.add(value);
				}
				final Object primaryObj = objMap.get("primary");
				log.debug(() -> "primaryObj: " + primaryObj);
				boolean primaryBool = false;

				if (primaryObj != null) {
					if (primaryObj instanceof Boolean) {
						primaryBool = (Boolean) primaryObj;
					} else if (primaryObj instanceof String) {
						// Only the exact lowercase string "true" counts as primary.
						primaryBool = "true".equals(primaryObj);
					}
				}
				if (primaryBool) {
					// A primary entry prefers its string value over the whole object. The last
					// primary entry seen wins.
					primary = (value != null) ? value : obj;
				}
			}
		}

		// For complex and multi-valued support
		if (!attrName.equalsIgnoreCase("groups") && !attrName.equalsIgnoreCase("roles")
				&& !attrName.equalsIgnoreCase("entitlements")) {
			readComplexMultiValued(map, fullObjects, attrName);
		}

		// Flat lists, `_objects` and `_primary` are written only when complex support is off, or
		// always for groups, roles and entitlements. Otherwise only the dotted keys from
		// readComplexMultiValued are kept.
		if (!Util.otob(config.getAttribute("enableComplexAttributeSupport"))
				|| attrName.equalsIgnoreCase("groups") || attrName.equalsIgnoreCase("roles")
				|| attrName.equalsIgnoreCase("entitlements")) {
			map.put(attrName + "_objects", fullObjects);
			if (!simpleValues.isEmpty()) {
				map.put(attrName, simpleValues);
			}
			if (primary != null) {
				map.put(attrName + "_primary", primary);
			}
		}
	}

	@SuppressWarnings("unchecked")
	private void readComplexMultiValued(final Map<String, Object> map, List<Object> fullObjects, String attrName) {
		List<Object> value = null;
		for (Object obj : fullObjects) {
			if (obj instanceof Map) {
				Map<String, Object> attrMap = (Map<String, Object>) obj;
				String attrType = getAttrType(attrMap, map, attrName);
				boolean isPrimary = false;
				log.debug(() -> "Attribute type is: " + attrType);
				String baseAttrName = attrName;
				if (Util.isNotNullOrEmpty(attrType)) {
					// A key is built as name[.type][.primary|.secondary].field. For example, an
					// email with type "work", primary true and field "value" gives
					// "emails.work.primary.value".
					baseAttrName = attrName + "." + attrType;
				}
				if (attrMap.containsKey("primary")) {
					final String primary = Util.otos(attrMap.get("primary"));
					if (Util.otob(primary)) {
						baseAttrName = baseAttrName + "." + "primary";
						isPrimary = true;
					} else {
						baseAttrName = baseAttrName + "." + "secondary";
					}
				}
				final String effBaseAttrName = baseAttrName;
				log.debug(() -> "Base Attribute Name is: " + effBaseAttrName);
				for (Map.Entry<String, Object> innerAttrMap : attrMap.entrySet()) {
					// Primary and type are already encoded in the key, so they are not stored as
					// fields.
					if (!innerAttrMap.getKey().equalsIgnoreCase("primary")
							&& !innerAttrMap.getKey().equalsIgnoreCase("type")) {
						final String attributeKey = baseAttrName + "." + innerAttrMap.getKey();

						// A primary entry sets a single value. A non-primary entry appends to a
						// list under the same key, so repeated secondaries accumulate.
						if (isPrimary) {
							map.put(attributeKey, innerAttrMap.getValue());
							log.debug(
									() -> "Adding value: "
											+ innerAttrMap.getValue()
											+ " for attribute "
											+ attributeKey);
						} else {
							if (map.containsKey(attributeKey)) {
								value = (List<Object>) map.get(attributeKey);
							} else {
								value = new ArrayList<Object>();
							}
							value.add(innerAttrMap.getValue());
							final List<Object> effValue = value;
							log.debug(
									() -> "Adding value: " + effValue + " for attribute " + attributeKey);

							map.put(attributeKey, value);
						}
					}
				}
				log.debug(() -> "Attribute value added in map: " + map);
			}
		}
	}

	/**
	 * Only these five attribute names get a type. All others yield null, so their keys have no
	 * type segment.
	 */
	private String getAttrType(Map<String, Object> attrMap, final Map<String, Object> map, String attrName) {
		final String result;
		if (attrName.equalsIgnoreCase("addresses")) {
			result = getAddressAttrType(attrMap, map, attrName);
		} else if (attrName.equalsIgnoreCase("emails")) {
			result = getEmailsAttrType(attrMap, map, attrName);
		} else if (attrName.equalsIgnoreCase("phoneNumbers")) {
			result = getPhNoAttrType(attrMap, map, attrName);
		} else if (attrName.equalsIgnoreCase("ims")) {
			result = getImsAttrType(attrMap, map, attrName);
		} else if (attrName.equalsIgnoreCase("photos")) {
			result = getPhotosAttrType(attrMap, map, attrName);
		} else {
			result = null;
		}
		return result;
	}

	private static String getAddressAttrType(Map<String, Object> attrMap, Map<String, Object> map, String attrName) {
		final String result;
		String type = (Util.isNotNullOrEmpty(Util.otos(attrMap.get("type"))))
				? (String) attrMap.get("type") : null;
		if (Util.isNotNullOrEmpty(Util.otos(type))) {
			result = type;
		} else {
			// Picks the first of home, work, other whose plain, primary and secondary keys are not
			// all present yet. For example, if all three addresses.home.*.formatted keys exist,
			// the result is "work". If every slot is taken, the result is null and no type segment
			// is added.
			if (map.containsKey(attrName + ".home.formatted")
					&& map.containsKey(attrName + ".home.primary.formatted")
					&& map.containsKey(attrName + ".home.secondary.formatted")) {
				if (map.containsKey(attrName + ".work.formatted")
						&& map.containsKey(attrName + ".work.primary.formatted")
						&& map.containsKey(attrName + ".work.secondary.formatted")) {
					if (map.containsKey(attrName + ".other.formatted")
							&& map.containsKey(attrName + ".other.primary.formatted")
							&& map.containsKey(attrName + ".other.secondary.formatted")) {
						result = null;
					} else {
						result = "other";
					}
				} else {
					result = "work";
				}
			} else {
				result = "home";
			}
		}
		return result;
	}

	protected String getEmailsAttrType(Map<String, Object> attrMap, Map<String, Object> map, String attrName) {
		final String result;
		String type = (Util.isNotNullOrEmpty(Util.otos(attrMap.get("type"))))
				? (String) attrMap.get("type") : null;
		if (Util.isNotNullOrEmpty(Util.otos(type))) {
			result = type;
		} else {
			if (map.containsKey(attrName + ".home.value")
					&& map.containsKey(attrName + ".home.primary.value")
					&& map.containsKey(attrName + ".home.secondary.value")) {
				if (map.containsKey(attrName + ".work.value")
						&& map.containsKey(attrName + ".work.primary.value")
						&& map.containsKey(attrName + ".work.secondary.value")) {
					if (map.containsKey(attrName + ".other.value")
							&& map.containsKey(attrName + ".other.primary.value")
							&& map.containsKey(attrName + ".other.secondary.value")) {
						result = null;
					} else {
						result = "other";
					}
				} else {
					result = "work";
				}
			} else {
				result = "home";
			}
		}
		return result;
	}
}
