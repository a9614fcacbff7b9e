package eldevan.connector;
import com.unboundid.scim.data.BaseResource;
import com.unboundid.scim.schema.AttributeDescriptor;
import com.unboundid.scim.schema.ResourceDescriptor;
import com.unboundid.scim.sdk.SCIMAttribute;
import com.unboundid.scim.sdk.SCIMAttributeValue;
import connector.common.Util;
import connector.common.logging.ConnectorLogger;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import eldevan.AbstractConnector;
import eldevan.Item;

@SuppressWarnings({ "unchecked", "rawtypes" })
public class SCIMConnector extends AbstractConnector {
    private static ConnectorLogger log;

    // Returns "attributesToUpdate" (a List of SCIMAttribute) and "attributesToRemove" (a List of
    // item names). Each item is matched first against top-level attribute names. Only if none
    // matches is it tried as a sub-attribute of a complex attribute.
    private Map<String, Object> createPatchAttributes(List<Item> items, BaseResource resource) {
        Map<String, Object> patchAttrs = new HashMap<>();
        List<SCIMAttribute> attrToUpdate = new ArrayList<>();
        List<String> attrToDelete = new ArrayList<>();
        ResourceDescriptor rd = resource.getResourceDescriptor();
        Map<String, List<SCIMAttribute>> complexAttrMap = new HashMap<>();
        Map<String, Map<String, List<Object>>> setComplexMultivaluedMap = new HashMap<>();
        Map<String, Map<String, List<Object>>> remComplexMultivaluedMap = new HashMap<>();
        for (Item item : items) {
            Item.Operation operation = item.getOperation();
            AttributeDescriptor descriptor = null;
            AttributeDescriptor subDescriptor = null;
            for(AttributeDescriptor ad: rd.getAttributes()) {
                if (ad != null && ad.getName().equals(item.getName())) {
                    descriptor = ad;
                    // Multi-valued attributes always go to attrToUpdate, even for Remove. A
                    // removal is expressed per value by an "operation" = "delete" sub-attribute,
                    // not through attributesToRemove.
                    if (descriptor.isMultiValued()) {
                        SCIMAttributeValue[] arrAttributeValue = null;
                        List<?> lstlAdValues = getAsList(item.getValue());
                        arrAttributeValue = new SCIMAttributeValue[lstlAdValues.size()];
                        for(int i=0; i<arrAttributeValue.length; i++) {
                            List<SCIMAttribute> lstlAttributes = new ArrayList<>();
                            Object obj = lstlAdValues.get(i);
                            // The descriptor must define a "value" sub-attribute, and also
                            // "operation" for removals; a missing one fails at getDataType. Every
                            // list element must be non-null because toString() is called on it.
                            // For example, values [a, b] with Remove give two complex values, each
                            // holding value and operation "delete".
                            subDescriptor = findSubAttribute(descriptor, "value");
                            SCIMAttribute attr = SCIMAttribute.create(subDescriptor,
                                    SCIMAttributeValue.createValue(subDescriptor.getDataType(), obj.toString()));
                            lstlAttributes.add(attr);
                            if (operation == Item.Operation.Remove) {
                                subDescriptor = findSubAttribute(descriptor, "operation");
                                SCIMAttribute subAttribute = SCIMAttribute.create(subDescriptor,
                                        SCIMAttributeValue.createValue(subDescriptor.getDataType(), "delete"));
                                lstlAttributes.add(subAttribute);
                            }
                            arrAttributeValue[i] = SCIMAttributeValue.createComplexValue(lstlAttributes);
                        }
                        SCIMAttribute attr = SCIMAttribute.create(descriptor, arrAttributeValue);
                        attrToUpdate.add(attr);
                        // continue keeps scanning the remaining descriptors instead of leaving the
                        // loop. Because descriptor is already non-null, the complex-attribute pass
                        // below is skipped.
                        continue;
                    }
                    SCIMAttributeValue updatedAttributeValue = createSimpleAttrVal(descriptor, item.getValue());
                    SCIMAttribute attr = SCIMAttribute.create(descriptor, updatedAttributeValue);
                    // A single-valued Remove is sent by name only, and the value built above is
                    // not used for it.
                    if (operation == Item.Operation.Remove) {
                        attrToDelete.add(item.getName());
                    } else {
                        attrToUpdate.add(attr);
                    }
                    break;
                }
            }
            //Process for complex attributes
            if (descriptor == null) {
                // This is reached only when the item name is not a top-level attribute. Because of
                // the breaks, the first complex attribute that resolves the name wins.
                for(AttributeDescriptor a : rd.getAttributes()) {
                    if (AttributeDescriptor.DataType.COMPLEX.equals(a.getDataType())) {
                        String subName = mapSubAttributeName(a.getName(), item.getName());
                        String[] arrSubAdName = getSubName(a.getName(), item.getName());
                        subDescriptor = findSubAttribute(a, subName);
                        if (subDescriptor != null && !attrToUpdate.contains(a)) {
                            descriptor = a;
                            SCIMAttributeValue subAttrValue = createSimpleAttrVal(subDescriptor, item.getValue());
                            SCIMAttribute subAttribute = SCIMAttribute.create(subDescriptor, subAttrValue);
                            List<SCIMAttribute> lstAttributes = new ArrayList<>();
                            // Sub-attributes of one complex attribute accumulate across items and
                            // become a single complex value after the loop. The item's operation
                            // is not consulted in this branch.
                            if (complexAttrMap.get(a.getName()) != null) {
                                lstAttributes = complexAttrMap.get(a.getName());
                            }
                            lstAttributes.add(subAttribute);
                            complexAttrMap.put(a.getName(), lstAttributes);
                            break;
                        }
                        //Checking for Array Schemas
                        if (!Util.isEmpty(arrSubAdName)) {
                            // Segregate remove & set/replace operation
                            if (item.getOperation() == Item.Operation.Remove) {
                                // Removals and sets are kept in separate maps. The outer key is
                                // the parent name from arrSubAdName[0] and the inner key is the
                                // full item name. Values append in item order, so repeated items
                                // with one name collect into one list.
                                Map<String, List<Object>> remAttrMap = null;
                                if (remComplexMultivaluedMap.containsKey(arrSubAdName[0])) {
                                    remAttrMap = remComplexMultivaluedMap.get(arrSubAdName[0]);
                                    if (remAttrMap.containsKey(item.getName())) {
                                        List<Object> loTemp = remAttrMap.get(item.getName());
                                        loTemp.add(item.getValue());
                                        remAttrMap.put(item.getName(), loTemp);
                                    } else {
                                        List<Object> loTemp = new ArrayList<>();
                                        loTemp.add(item.getValue());
                                        remAttrMap.put(item.getName(), loTemp);
                                    }
                                    remComplexMultivaluedMap.put(arrSubAdName[0], remAttrMap);
                                } else {
                                    List<Object> loTemp = new ArrayList<>();
                                    loTemp.add(item.getValue());
                                    remAttrMap = new HashMap<>();
                                    remAttrMap.put(item.getName(), loTemp);
                                    remComplexMultivaluedMap.put(arrSubAdName[0], remAttrMap);
                                }
                            } else {
                                Map<String,List<Object>> setAttrMap = null;
                                if(setComplexMultivaluedMap.containsKey(arrSubAdName[0])) {
                                    setAttrMap = setComplexMultivaluedMap.get(arrSubAdName[0]);
                                    if (setAttrMap.containsKey(item.getName())) {
                                        List<Object> loTemp = setAttrMap.get(item.getName());
                                        loTemp.add(item.getValue());
                                        setAttrMap.put(item.getName(), loTemp);
                                    } else {
                                        List<Object> loTemp = new ArrayList<>();
                                        loTemp.add(item.getValue());
                                        setAttrMap.put(item.getName(), loTemp);
                                    }
                                    setComplexMultivaluedMap.put(arrSubAdName[0], setAttrMap);
                                } else {
                                    List<Object> loTemp = new ArrayList<>();
                                    loTemp.add(item.getValue());
                                    setAttrMap = new HashMap<>();
                                    setAttrMap.put(item.getName(), loTemp);
                                    setComplexMultivaluedMap.put(arrSubAdName[0], setAttrMap);
                                }
                            }
                            break;
                        }
                    }
                }
            }
        }
        // Complex attributes are emitted in resource descriptor order, one attribute per parent,
        // after the per-item attributes.
        if (!complexAttrMap.isEmpty()) {
            for(AttributeDescriptor ad : rd.getAttributes()) {
                if (complexAttrMap.containsKey(ad.getName())) {
                    List<SCIMAttribute> lstAttributes = complexAttrMap.get(ad.getName());
                    SCIMAttributeValue value = SCIMAttributeValue.createComplexValue(lstAttributes);
                    SCIMAttribute attribute = SCIMAttribute.create(ad, value);
                    attrToUpdate.add(attribute);
                }
            }
        }
        // Multi-valued complex attributes are appended last.
        if (!Util.isEmpty(setComplexMultivaluedMap) || !Util.isEmpty(remComplexMultivaluedMap)) {
            processMultiValuedComplexAttr(setComplexMultivaluedMap, remComplexMultivaluedMap, attrToUpdate, rd);
        }
        patchAttrs.put("attributesToUpdate", attrToUpdate);
        patchAttrs.put("attributesToRemove", attrToDelete);
        return patchAttrs;
    }

    // Only the eight names in multiValuedComplexAttrs are processed, and groups under any other
    // parent name are ignored. Both maps are modified in place.
    private void processMultiValuedComplexAttr(Map<String, Map<String, List<Object>>> setComplexMultivaluedMap,
            Map<String, Map<String, List<Object>>> remComplexMultivaluedMap, List<SCIMAttribute> attrToUpdate,
            ResourceDescriptor resourceDescriptor) {
        String[] multiValuedComplexAttrs =
            { "emails", "phoneNumbers", "ims", "photos", "addresses", "roles", "entitlements", "groups" };
        for (String locMultiAttrs : multiValuedComplexAttrs) {
            Map<String, List<Object>> setAttrMap = setComplexMultivaluedMap.get(locMultiAttrs);
            Map<String, List<Object>> remAttrMap = remComplexMultivaluedMap.get(locMultiAttrs);
            // Drop values that are both set and removed for the same sub-attribute
            if (!Util.isEmpty(remAttrMap) && !Util.isEmpty(setAttrMap)) {
                // Values present in both the set and remove lists of one sub-attribute cancel out.
                // For example, set [a, b] and remove [b, c] leave set [a] and remove [c]. A list
                // that ends up empty has its key dropped. iterator.remove() avoids a
                // ConcurrentModificationException while walking the entry set.
                Iterator<Map.Entry<String, List<Object>>> iterator = setAttrMap.entrySet().iterator();
                while (iterator.hasNext()) {
                    Map.Entry<String, List<Object>> entry = iterator.next();
                    if (remAttrMap.containsKey(entry.getKey())) {
                        List<Object> lstlToSet = entry.getValue();
                        List<Object> lstlToRem = remAttrMap.get(entry.getKey());
                        // This copy keeps the set values from before they are trimmed, so the
                        // removal side is filtered against the original list.
                        List<Object> lstlTempSet = new ArrayList<>(entry.getValue());
                        lstlToSet.removeAll(lstlToRem);
                        lstlToRem.removeAll(lstlTempSet);
                        remAttrMap.put(entry.getKey(), lstlToRem);
                        if (Util.isEmpty(lstlToRem)) {
                            remAttrMap.remove(entry.getKey());
                        } else {
                            remAttrMap.put(entry.getKey(), lstlToRem);
                        }
                        if (Util.isEmpty(lstlToSet)) {
                            iterator.remove();
                        } else {
                            setAttrMap.put(entry.getKey(), lstlToSet);
                        }
                    }
                }
                setComplexMultivaluedMap.put(locMultiAttrs, setAttrMap);
                remComplexMultivaluedMap.put(locMultiAttrs, remAttrMap);
            }
        }
        // The message is passed as a supplier, so the map string is built only when the logger
        // calls it.
        log.debug(() -> "Attribute to set Map for patch: " + setComplexMultivaluedMap);
        log.debug(() -> "Attribute to remove Map for patch: " + remComplexMultivaluedMap);
        // Build a patch attribute for each multi-valued complex attribute
        for (String attrName : multiValuedComplexAttrs) {
            // One patch attribute is built per name, appended in the fixed order of
            // multiValuedComplexAttrs. Either map may be null for a given name.
            if (!Util.isEmpty(setComplexMultivaluedMap.get(attrName))
                    || !Util.isEmpty(remComplexMultivaluedMap.get(attrName))) {
                // Addresses need their own handling
                if (attrName.equalsIgnoreCase("addresses")) {
                    SCIMAttribute addresses = createSCIMAddressesForPatch(attrName,
                            setComplexMultivaluedMap.get(attrName), remComplexMultivaluedMap.get(attrName),
                            resourceDescriptor);
                    attrToUpdate.add(addresses);
                } else {
                    // Convert the attribute map into SCIM Attribute format
                    SCIMAttribute attribute = createSCIMAttrbuteForPatch(attrName,
                            setComplexMultivaluedMap.get(attrName), remComplexMultivaluedMap.get(attrName),
                            resourceDescriptor);
                    attrToUpdate.add(attribute);
                }
            }
        }
    }

    // Builds one multi-valued attribute with one complex value per grouped address. Set entries
    // come first, then removal entries marked with "operation" = "delete". If no descriptor
    // matches attrName, mainDescriptor stays null.
    private SCIMAttribute createSCIMAddressesForPatch(String attrName, Map<String,List<Object>> setValueMap,
                                                      Map<String,List<Object>> remValueMap, ResourceDescriptor rd) {
        AttributeDescriptor mainDescriptor = null;
        AttributeDescriptor subDescriptor = null;
        int addressesSize = 0;
        int counter = 0;
        int remAddressSize = 0;
        Map<String, Object> addressesMapSet = new HashMap<>();
        Map<String, Object> addressesMapRem = new HashMap<>();
        if (!Util.isEmpty(setValueMap)) {
            setAddressesMap(addressesMapSet, setValueMap);
        }
        if (!Util.isEmpty(remValueMap)) {
            setAddressesMap(addressesMapRem, remValueMap);
        }
        if (!Util.isEmpty(addressesMapSet)) {
            addressesSize = addressesMapSet.size();
        }
        if (!Util.isEmpty(addressesMapRem)) {
            remAddressSize = addressesMapRem.size();
        }
        // The array is sized to the set entry count plus the remove entry count, and
        // setSCIMMultiAttrArray writes one slot per entry. Any mismatch overruns the array or
        // leaves null slots.
        SCIMAttributeValue[] addressesAttrVal = new SCIMAttributeValue[addressesSize+remAddressSize];
        for(AttributeDescriptor a : rd.getAttributes()) {
            if (attrName.equals(a.getName())) {
                mainDescriptor = a;
                break;
            }
        }
        counter = setSCIMMultiAttrArray(addressesAttrVal, addressesMapSet, mainDescriptor, subDescriptor, counter, false);
        // Removals continue from the index where the set entries stopped.
        setSCIMMultiAttrArray(addressesAttrVal, addressesMapRem, mainDescriptor, subDescriptor, counter, true);
        return SCIMAttribute.create(mainDescriptor, addressesAttrVal);
    }

    // Writes one complex value per map entry starting at counter, and returns the next free index.
    private Integer setSCIMMultiAttrArray(SCIMAttributeValue[] addressesAttrVal, Map<String, Object> mapToSet,
                             AttributeDescriptor mainDescriptor, AttributeDescriptor subDescriptor,
                             Integer counter, Boolean isRemove) {
        for(Map.Entry<String,Object> individualAddress: mapToSet.entrySet()) {
            // Keys must contain a dot, and the part after the first dot becomes the "type"
            // sub-attribute; for example, "x.work" gives type "work". A key without a dot throws
            // ArrayIndexOutOfBoundsException.
            String[] type = individualAddress.getKey().split("\\.");
            Map<String,Object> subAttrMap = (Map<String,Object>) individualAddress.getValue();
            List<SCIMAttribute>lstlSubAttributes = new ArrayList<>();
            populateSubAttrList(mainDescriptor, subDescriptor, "type", type[1], lstlSubAttributes);
            if (isRemove) {
                populateSubAttrList(mainDescriptor, subDescriptor, "operation", "delete", lstlSubAttributes);
            }

            for (Map.Entry<String, Object> subAttr : subAttrMap.entrySet()) {
                List<Object> lstlObjects = (List<Object>) subAttr.getValue();
                // Each String adds one sub-attribute and each List adds one per element, so a
                // sub-attribute name can repeat. Values of any other type are skipped.
                for (Object obj : lstlObjects) {
                    if (obj instanceof String) {
                        populateSubAttrList(mainDescriptor, subDescriptor, subAttr.getKey(), (String) obj, lstlSubAttributes);
                    } else if (obj instanceof List) {
                        List<String> lstlValues = (List<String>) obj;
                        for (String value : lstlValues) {
                            populateSubAttrList(mainDescriptor, subDescriptor, subAttr.getKey(), value, lstlSubAttributes);
                        }
                    }
                }
            }
            addressesAttrVal[counter] = SCIMAttributeValue.createComplexValue(lstlSubAttributes);
            counter++;
        }
        return counter;
    }
}
