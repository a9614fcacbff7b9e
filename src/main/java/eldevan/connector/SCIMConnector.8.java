package eldevan.connector;
import com.unboundid.scim.schema.AttributeDescriptor;
import com.unboundid.scim.schema.ResourceDescriptor;
import com.unboundid.scim.sdk.SCIMAttribute;
import com.unboundid.scim.sdk.SCIMAttributeValue;
import com.unboundid.scim.sdk.SCIMObject;
import connector.common.Util;
import connector.common.logging.ConnectorLogger;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import eldevan.AbstractConnector;

public class SCIMConnector extends AbstractConnector {

	private static ConnectorLogger log;

	@SuppressWarnings("unchecked")
	private void updateSCIMObjectforAddresses(String attr, Map<String, Object> map, SCIMObject scimObject, ResourceDescriptor rd) {
		Map<String, Map<String, Object>> allAddreses = new HashMap<String, Map<String,Object>>();
		Map<String, Object> homeAddr = new HashMap<String, Object>();
		Map<String, Object> workAddr = new HashMap<String, Object>();
		Map<String, Object> otherAddr = new HashMap<String, Object>();
		for (Map.Entry<String, Object> cur : map.entrySet()) {
			String name = cur.getKey();
			// address sub attribute values are received as attributes
			// named like addresses.home.<subattribute>
			String[] sub = name.split("\\.");
			if (cur.getKey().startsWith("addresses.home")) {
				// Keys with one of these prefixes must have a third dot-separated part, as in
				// "addresses.home.street", which stores the value under "street".
				homeAddr.put(sub[2], cur.getValue());
			} else if (cur.getKey().startsWith("addresses.work")) {
				workAddr.put(sub[2], cur.getValue());
			} else if (cur.getKey().startsWith("addresses.other")) {
				otherAddr.put(sub[2], cur.getValue());
			}
		}
		if(!(Util.isEmpty(homeAddr))) {
			allAddreses.put("addresses.home", homeAddr);
		}
		if(!(Util.isEmpty(workAddr))) {
			allAddreses.put("addresses.work", workAddr);
		}
		if(!(Util.isEmpty(otherAddr))) {
			allAddreses.put("addresses.other", otherAddr);
		}
		List<SCIMAttribute> lstlSubAttributes = null;
		AttributeDescriptor subDescriptor = null;
		AttributeDescriptor mainDescriptor = null;
		// One slot per non-empty address type, so there are at most 3, and each slot is filled
		// exactly once by the loop below.
		SCIMAttributeValue[] scimMutliAttrArray = new SCIMAttributeValue[allAddreses.size()];
		int counter = 0;
		for (AttributeDescriptor current : rd.getAttributes()) {
			// The first matching descriptor is used; mainDescriptor stays null when attr is not in
			// rd.
			if (attr.equals(current.getName())) {
				mainDescriptor = current;
				break;
			}				
		}
		for (Map.Entry<String, Map<String, Object>> curr : allAddreses.entrySet()) {
			String[] subType = curr.getKey().split("\\.");
			Map<String, Object> subAttrs = curr.getValue();
			lstlSubAttributes = new ArrayList<SCIMAttribute>();
			// The middle segment of the group key, such as "home", becomes the "type"
			// sub-attribute.
			populateSubAttrList(mainDescriptor, subDescriptor, "type", subType[1], lstlSubAttributes);
			for (Map.Entry<String, Object> currSub : subAttrs.entrySet()) {
				populateSubAttrList(mainDescriptor, subDescriptor, currSub.getKey(), (String) currSub.getValue(), lstlSubAttributes);
			}
			scimMutliAttrArray[counter] = SCIMAttributeValue
					.createComplexValue(lstlSubAttributes);
			counter++;
		}
		scimObject.setAttribute(SCIMAttribute.create(mainDescriptor,
				scimMutliAttrArray));
	}
	
	@SuppressWarnings("unchecked")
	private void updateSCIMObjectforComplexAttr(String attr, Map<String, Object> map, SCIMObject scimObject, ResourceDescriptor rd) {
		AttributeDescriptor subDescriptor = null;
		AttributeDescriptor mainDescriptor = null;
		int counter = 0;
		int multiValueSize = 0;
		// Counts every value first so the array matches the counter in the second pass. For
		// example, one String and a two-element List make 3 slots. Values of any other type are
		// skipped in both passes.
		for (Map.Entry<String, Object> cur : map.entrySet()) {
			if (cur.getValue() instanceof String) {
				multiValueSize++;
			} else if (cur.getValue() instanceof List) {
				List<String> lstlValues = (List<String>) cur.getValue();
				multiValueSize = multiValueSize + lstlValues.size();
			}
		}
		SCIMAttributeValue[] scimMutliAttrArray = new SCIMAttributeValue[multiValueSize];
		for (AttributeDescriptor current : rd.getAttributes()) {
			if (attr.equals(current.getName())) {
				mainDescriptor = current;
				break;
			}				
		}
		
		for (Map.Entry<String, Object> curr : map.entrySet()) {
			if (curr.getValue() instanceof String) {
				createMultiValuedSCIMAttribute(curr.getKey(), mainDescriptor, subDescriptor, scimMutliAttrArray, counter, (String)curr.getValue(), false);
				counter++;
			} else if (curr.getValue() instanceof List) {
				List<String> lstlValues = (List<String>) curr.getValue();
				for(String value : lstlValues) {
					createMultiValuedSCIMAttribute(curr.getKey(), mainDescriptor, subDescriptor, scimMutliAttrArray, counter, value, false);
					counter++;
				}
			}			
		}		
		scimObject.setAttribute(SCIMAttribute.create(mainDescriptor,
			scimMutliAttrArray));
	}

	private void createMultiValuedSCIMAttribute(String attr, AttributeDescriptor mainDescriptor, AttributeDescriptor subDescriptor,
			SCIMAttributeValue[] scimMutliAttrArray, int counter, String value, Boolean isRemove) {
		List<SCIMAttribute> lstlSubAttributes = new ArrayList<SCIMAttribute>();
		String[] subAdName = attr.split("\\.");
		log.debug(()-> "Adding " + value + " to lstlSubAttributes");
		// The key shape decides the sub-attributes. Four parts, as in "emails.work.primary.value",
		// give type "work", a primary flag from "primary" and the value under "value". Three
		// parts, as in "phoneNumbers.mobile.value", set type "mobile", but "primary" or
		// "secondary" in the middle sets the primary flag instead. Two parts, as in
		// "emails.value", give only "value".
		if(subAdName.length > 3) {
			populateSubAttrList(mainDescriptor, subDescriptor, "type", subAdName[1], lstlSubAttributes);
			populateSubAttrList(mainDescriptor, subDescriptor, "primary", subAdName[2], lstlSubAttributes);
			populateSubAttrList(mainDescriptor, subDescriptor, subAdName[3], value, lstlSubAttributes);
		} else if(subAdName.length > 2) {	
			if(subAdName[1].equalsIgnoreCase("primary") || subAdName[1].equalsIgnoreCase("secondary")) {
				populateSubAttrList(mainDescriptor, subDescriptor, "primary", subAdName[1], lstlSubAttributes);
			} else {
				populateSubAttrList(mainDescriptor, subDescriptor, "type", subAdName[1], lstlSubAttributes);
			}
			populateSubAttrList(mainDescriptor, subDescriptor, subAdName[2], value, lstlSubAttributes);
		} else if(subAdName.length > 1) {
			populateSubAttrList(mainDescriptor, subDescriptor, subAdName[1], value, lstlSubAttributes);
		} 
		// Marks this value for removal with an "operation" sub-attribute of "delete".
		if(isRemove) {
			populateSubAttrList(mainDescriptor, subDescriptor, "operation", "delete", lstlSubAttributes);
		}
		scimMutliAttrArray[counter] = SCIMAttributeValue.createComplexValue(lstlSubAttributes);
		log.debug(()-> "Added MultiValuedSCIMAttribute  " + scimMutliAttrArray[counter]);
	}

	private void populateSubAttrList(AttributeDescriptor mainDescriptor,
			AttributeDescriptor subDescriptor, String descriptorName,
			String subAdValue, List<SCIMAttribute> lstlSubAttributes) {
		subDescriptor = findSubAttribute(mainDescriptor, descriptorName);
		log.debug(()-> "Creating subAttribute for " + descriptorName
				+ " with value as " + subAdValue);
		// The "primary" sub-attribute is boolean. It is true only when the value equals "primary",
		// ignoring case, so "secondary" or anything else gives false.
		if (descriptorName.equalsIgnoreCase("primary")) {
			if (subAdValue.equalsIgnoreCase("primary")) {
				lstlSubAttributes
						.add(SCIMAttribute
								.create(subDescriptor,
										createSimpleAttrVal(subDescriptor,
												true)));
			} else {
				lstlSubAttributes
				.add(SCIMAttribute
						.create(subDescriptor,
								createSimpleAttrVal(subDescriptor,
										false)));				
			}
		} else {
			lstlSubAttributes.add(SCIMAttribute.create(subDescriptor,
				createSimpleAttrVal(subDescriptor, subAdValue)));
		}
		return;
	}
	
	@SuppressWarnings("unchecked")
	private void setAttributeValues(AttributeDescriptor ad, AttributeDescriptor subAd, Object value,
			SCIMObject scimObject) {
		// For a complex attribute, the stored sub-attributes are copied and the one named by subAd
		// is replaced. A null value drops it, and when nothing is left the whole attribute is
		// removed.
		if (AttributeDescriptor.DataType.COMPLEX.equals(ad.getDataType())
				&& subAd != null) {
			// Need to update a sub-attribute
			Collection<SCIMAttribute> subs = null;
			SCIMAttribute attr = scimObject.getAttribute(ad.getSchema(), ad
					.getName());
			if (attr != null) {
				SCIMAttributeValue complexVal = attr.getValue();
				Map<String, SCIMAttribute> subMap = complexVal.getAttributes();
				subs = new ArrayList<SCIMAttribute>(subMap.values());
			}
			subs = subs == null ? new ArrayList<SCIMAttribute>() : subs;
			removeSubAttribute(subAd, subs);
			if (value != null) {
				SCIMAttributeValue subAttrVal = createSimpleAttrVal(subAd,
						value);
				subs.add(SCIMAttribute.create(subAd,
						new SCIMAttributeValue[] { subAttrVal }));
			}
			if(!subs.isEmpty()) {
				SCIMAttributeValue subAttrs = SCIMAttributeValue.createComplexValue(subs);
				scimObject.setAttribute(SCIMAttribute.create(ad, new SCIMAttributeValue[] { subAttrs }));
			} else {
				scimObject.removeAttribute(ad.getSchema(), ad.getName());
			}
		} else {
			if (value == null) {
				scimObject.removeAttribute(ad.getSchema(), ad.getName());
			} else {
				SCIMAttributeValue[] attrVals = null;
				if (ad.isMultiValued()) {
					List<Object> values = getAsList(value);
					attrVals = new SCIMAttributeValue[values.size()];
					for (int i = 0; i < attrVals.length; i++) {
						Object current = values.get(i);
						Object val = null;
						String type = null;
						// A Map element supplies its value under "value", while a bare element is
						// used as the value directly.
						if (current instanceof Map) {
							Map<String, Object> map = (Map<String, Object>) current;
							val = map.get("value");
							type = (String) map.get("type");
						} else {
							val = current;
							type = getMultivaluedType(ad);
						}
						// Each element is built against the "value" sub-attribute of ad.
						subAd = findSubAttribute(ad, "value");
						attrVals[i] = createSimpleAttrVal(subAd, val);
					}
				} else {
					attrVals = new SCIMAttributeValue[1];
					attrVals[0] = createSimpleAttrVal(ad, value);
				}
				scimObject.setAttribute(SCIMAttribute.create(ad, attrVals));
			}
		}
	}

	private static void removeSubAttribute(AttributeDescriptor subAd, Collection<SCIMAttribute> subs) {
		if (subs != null) {
			Iterator<SCIMAttribute> it = subs.iterator();
			while (it.hasNext()) {
				SCIMAttribute attr = it.next();
				// Names are compared case-sensitively, and every matching entry is removed.
				if (subAd.getName().equals(attr.getName())) {
					it.remove();
				}
			}
		}
	}

	// Default type of a multi-valued attribute value given without a type
	private static String getMultivaluedType(AttributeDescriptor ad) {
		String type = null;
		String attrName = ad.getName();
		// Gives "work" for emails, phoneNumbers and addresses, "User" for members, and null for
		// any other attribute.
		if ("emails".equals(attrName) || "phoneNumbers".equals(attrName) || "addresses".equals(attrName)) {
			type = "work";
		} else if ("members".equals(ad.getName())) {
			type = "User";
		}
		return type;
	}

}
