package eldevan.connector;
import com.unboundid.scim.data.BaseResource;
import com.unboundid.scim.schema.AttributeDescriptor;
import com.unboundid.scim.schema.ResourceDescriptor;
import com.unboundid.scim.sdk.SCIMObject;
import connector.common.Util;
import connector.common.logging.ConnectorLogger;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import eldevan.AbstractConnector;
import eldevan.ConnectorException;
import eldevan.Item;
import eldevan.Result;
import eldevan.Schema;

/**
 * Connector to the UnboundID SCIM SDK.
 */
public class SCIMConnector extends AbstractConnector {

    private static ConnectorLogger log = ConnectorLogger.getLogger(SCIMConnector.class);

    /**
     * Removes in place and returns the same list, or null when existing is null. Each value in
     * remove deletes at most the first matching entry. Map entries match on their "value" key. A
     * nested list entry is dropped whole when any of its strings matches.
     */
    private static List<Object> removeValues(List<Object> existing, List<Object> remove) {
        if (existing != null && remove != null) {
            for (Object v : remove) {
                boolean removed = false;
                Iterator<Object> iter = existing.iterator();
                while (iter.hasNext() && !removed) {
                    Object o = iter.next();
                    if (o instanceof Map) {
                        Map<String, String> m = (Map<String, String>) o;
                        String mv = m.get("value");
                        if (null != mv && mv.equals(v)) {
                            iter.remove();
                            removed = true;
                        }
                    } else if (o instanceof List) {
                        List<String> lstlValues = (List<String>) o;
                        for (Object obj : lstlValues) {
                            String mv = (String) obj;
                            if (null != mv && mv.equals(v)) {
                                iter.remove();
                                removed = true;
                            }
                        }

                    } else if (null != o && o.equals(v)) {
                        iter.remove();
                        removed = true;
                    }

                }
            }
        }
        return existing;
    }

    /**
     * Ensures value matches cardinality of schema
     *
     * @param attrName attribute name
     * @param val      value either List or single value
     * @return value matching schema
     */
    private Object ensureCardinality(String attrName, Object val) {
        Object returnVal = val;
        boolean multi = false;

        // Find appropriate schema attr
        Schema schema = getSchema();
        if (null != schema) {
            Schema.Attribute attr = null;
            for (Schema.Attribute a : schema.getAttributes()) {
                if (attrName.equals(a.getName())) {
                    attr = a;
                    break;
                }
            }
            if (null != attr) {
                multi = attr.isMulti();
            }
        }

        // An attribute missing from the schema, or no schema at all, counts as single valued.
        if (multi) {
            if (!(val instanceof List)) {
                returnVal = getAsList(val);
            }
        } else {
            // A one-element list is unwrapped and an empty list becomes null. A list with more
            // than one value only logs a warning and is returned unchanged.
            if (val instanceof List) {
                List l = (List) val;
                if (l.size() > 1) {
                    log.warn(() -> "Unexpected multiple values for single valued attribute - " + attrName);
                } else {
                    returnVal = (!l.isEmpty() ? l.get(0) : null);
                }
            }
        }
        return returnVal;
    }

    /**
     * Update the groups the member belongs to.
     * <p>
     * Ex. adding the member to the group.
     *
     * @param memberId   member id for request
     * @param groupItems items values
     * @return result of operation
     */
    private Result modifyGroups(String memberId, List<Item> groupItems, BaseResource userResource) throws ConnectorException {

        Result result = null;
        // Convert to Add/Remove items if we need to convert Set Groups Item
        groupItems = convertSetToAddRemove(memberId, userResource, groupItems);

        String prevObjectType = objectType;

        // The object type is shared state read by update; the finally block restores it even when
        // an update throws.
        this.setObjectType("group");

        try {
            // Items are grouped by group id so each group gets a single update carrying all of
            // this member's changes. A group id that is not a String fails the cast and surfaces
            // as a ConnectorException.
            Map<String, List<Item>> requestsByGroup = new HashMap<>();
            for (Item i : groupItems) {
                List<Object> groupIds = getAsList(i.getValue());
                for (Object groupId : groupIds) {
                    // Get current items for group
                    List<Item> itemsForGroup = requestsByGroup.get((String) groupId);
                    if (null == itemsForGroup) {
                        // First use this group so create new list and add to map
                        itemsForGroup = new ArrayList<>();
                        requestsByGroup.put((String) groupId, itemsForGroup);
                    }
                    // add new item to group update for this group
                    final Item groupItem = new Item("members", i.getOperation(), memberId);
                    itemsForGroup.add(groupItem);
                }
            }
            // invoke updates for each group
            for (Map.Entry<String, List<Item>> e : requestsByGroup.entrySet()) {
                String groupId = e.getKey();
                List<Item> itemsForGroup = e.getValue();
                log.debug(() -> "update group " + groupId + " for: " + itemsForGroup);
                // Only the last group's result is kept, and HashMap order decides which group that
                // is. Returns null when there are no group items.
                result = update(groupId, itemsForGroup);
            }
        } catch (Exception e) {
            log.error(() -> "Exception for " + memberId + " in modifyGroups " + e.getMessage(), e);
            throw new ConnectorException("Exception in modifyGroups for " + memberId + " " + e.getMessage(), e);
        } finally {
            this.setObjectType(prevObjectType);
        }

        return result;
    }

    /**
     * Convert set attribute to list of add/remove attributes.
     *
     * @param memberId     the member id for the update request
     * @param userResource the user resource if available
     * @param groupItems   items for update
     * @return list with Set Groups item converted as needed to add/remove or just a pass through if expected parameters not present
     * @throws ConnectorException Unexpected error
     */
    private List<Item> convertSetToAddRemove(String memberId, BaseResource userResource, List<Item> groupItems) {
        List<Item> items = groupItems;

        // Only a leading Set item triggers conversion; any other list passes through untouched. A
        // Set must be the only item.
        if (!groupItems.isEmpty() && Item.Operation.Set.equals(groupItems.get(0).getOperation())) {
            // First check if we have Set operation
            if (1 != groupItems.size()) {
                throw new ConnectorException("Expected one Set item: " + groupItems);
            }

            // Set the group, so read user if we don't have
            Map<String, Object> user = null;

            if (null != userResource) {
                user = this.objectToMap(userResource);
            } else {
                String prevType = this.getObjectType();
                try {
                    this.setObjectType("account");
                    user = this.read(memberId);
                } finally {
                    this.setObjectType(prevType);
                }
            }

            List<String> current = (List<String>) user.get("groups");
            // The value for this item
            List<String> desired = this.getAsStringList(groupItems.get(0).getValue());

            // Ensure we have lists to work with (not null)
            current = null != current ? current : new ArrayList<>();
            desired = null != desired ? desired : new ArrayList<>();

            // Diff of desired against current, for example current [a, b] and desired [b, c] give
            // add [c] and remove [a]. Groups already in both produce no item.
            List<String> toAdd = new ArrayList<>(desired);
            toAdd.removeAll(current);
            List<String> toRemove = new ArrayList<>(current);
            toRemove.removeAll(desired);

            // now package up list of items and return
            items = new ArrayList<>();
            for (String r : toAdd) {
                items.add(new Item("groups", Item.Operation.Add, r));
            }
            for (String r : toRemove) {
                items.add(new Item("groups", Item.Operation.Remove, r));
            }
        }
        return items;
    }

    private Map<String, Object> complexAttributeProvisioningMap;

    private void writeToResource(Map<String, Object> toWrite, BaseResource resource) {
        SCIMObject scimObject = resource.getScimObject();
        ResourceDescriptor rd = resource.getResourceDescriptor();
        // Clear the ComplexAttributeProvisioning map
        this.complexAttributeProvisioningMap.clear();

        for (Map.Entry<String, Object> e : toWrite.entrySet()) {
            String attrName = e.getKey();
            Object value = e.getValue();

            AttributeDescriptor ad = null;
            AttributeDescriptor subAd = null;
            String[] subAdName = null; // subAttributeName

            for (AttributeDescriptor a : rd.getAttributes()) {
                if (attrName.equals(a.getName())) {
                    ad = a;
                    break;
                }
            }
            // If no top-level attribute has this exact name, each complex attribute is tried as a
            // parent of a dotted name. The first complex attribute whose name is a prefix of the
            // name ends the search. The value is either written through that sub-attribute or
            // stashed for complex provisioning. Names that match nothing are skipped without
            // error.
            if (null == ad) {
                for (AttributeDescriptor a : rd.getAttributes()) {
                    if (AttributeDescriptor.DataType.COMPLEX.equals(a.getDataType())) {
                        String subName = mapSubAttributeName(a.getName(), attrName);
                        subAdName = getSubName(a.getName(), attrName);
                        subAd = findSubAttribute(a, subName);
                        if (null != subAd) {
                            ad = a;
                            break;
                        } else if (!Util.isEmpty(subAdName)) {
                            this.complexAttributeProvisioningMap.put(attrName, value);
                            break;
                        }
                    }
                }
            }
            AttributeDescriptor effAd = ad;
            log.debug(() -> "Found attribute descriptor for " + attrName + " -> " + effAd);
            if (null != ad) {
                setAttributeValues(ad, subAd, value, scimObject);
            }
        }
    }

    /**
     * Return the sub-attribute name if part of ComplexType.
     *
     * @param parentName parent name
     * @param attrName   attribute name
     * @return array value for sub-attribute name, or null when not ComplexType of parent.
     */
    private static String[] getSubName(String parentName, String attrName) {
        String[] subAdName = null;
        // Plain prefix test, so "emailsX.value" also matches parent "emails". For example,
        // "emails.work.value" splits into ["emails", "work", "value"].
        if (attrName.startsWith(parentName)) {
            subAdName = attrName.split("\\.");
        }
        return subAdName;
    }

    /**
     * Find the sub attribute with the specified complex ad descriptor and name.
     *
     * @param complexAd   complex type to search
     * @param subAttrName search for sub-attribute name within complex type
     * @return found AttributeDescriptor or null if not found
     */
    private static AttributeDescriptor findSubAttribute(AttributeDescriptor complexAd, String subAttrName) {
        AttributeDescriptor subAd = null;
        for (AttributeDescriptor a : complexAd.getSubAttributes()) {
            if (subAttrName.equals(a.getName())) {
                subAd = a;
                break;
            }
        }
        return subAd;
    }

    private void setComplexAttributeValues(Map<String, Map<String, Object>> attrMap, BaseResource resource) {

        SCIMObject scimObject = resource.getScimObject();
        ResourceDescriptor rd = resource.getResourceDescriptor();

        String[] complexAttrs = {"emails",
                "phoneNumbers",
                "ims",
                "photos",
                "roles",
                "entitlements",
                "groups"
        };
        // We will update the SCIM Object for complex Address
        Map<String, Object> addressesMap = attrMap.get("addresses");
        // Addresses go through their own update path ahead of the other complex types.
        if (!Util.isEmpty(addressesMap)) {
            updateSCIMObjectforAddresses("addresses", addressesMap, scimObject, rd);
        }
        // We will update the SCIM Object for rest of complex attribute
        for (String complexAttr : complexAttrs) {

            Map<String, Object> complexAttrMap = attrMap.get(complexAttr);
            if (!Util.isEmpty(complexAttrMap)) {
                updateSCIMObjectforComplexAttr(complexAttr, complexAttrMap, scimObject, rd);
            }
        }
    }
}
