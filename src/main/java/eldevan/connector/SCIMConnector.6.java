package eldevan.connector;
import com.unboundid.scim.data.BaseResource;
import com.unboundid.scim.schema.AttributeDescriptor;
import com.unboundid.scim.schema.CoreSchema;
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
import eldevan.Item;

/**
 * The Class SCIMConnector extends the AbstractConnector.
 * It provisions accounts and groups over the SCIM protocol on top of the
 * unboundid-scim library.
 */
public class SCIMConnector extends AbstractConnector
{
	private static ConnectorLogger log;

	/**
	 * Complex attribute provisioning Map. Holds the complex attribute values to be
	 * provisioned, keyed by attribute name.
	 */
	private Map<String, Object>  complexAttributeProvisioningMap	= new HashMap<String, Object>();

	/**
	 * Complex values to be removed Map. Holds, per complex attribute, the values
	 * to be removed.
	 */
	private Map<String, Object>  complexValuesToRemMap			= new HashMap<String, Object>();


	/**
	 * Writes the complex attributes to the {@link BaseResource} passed. The values are
	 * grouped by complex attribute and set on the resource; entries without a value
	 * are removed from the resource instead.
	 * 
	 * @param resource the resource.
	 */
	@SuppressWarnings("unchecked")
	private void writeComplexAttrsToResource(BaseResource resource)
	{
		// Each map gathers the entries of one complex attribute, keyed by the full key (for
		// example "emails.work"). Keys that match none of the prefixes below are dropped without
		// being set or removed.
		Map eMApsGrpMap = new HashMap();
		Map adddrMapsGrpMap = new HashMap();
		Map photosMapsGrpMap = new HashMap();
		Map ImsMapsGrpMap = new HashMap();
		Map phNoMapsGrpMap = new HashMap();
		Map roleMapGrpMap = new HashMap();
		Map entitleMapGrpMap = new HashMap();
		Map ComplexMap = new HashMap();
		Map groupMapsGrpMap = new HashMap();
		Iterator iterator = complexAttributeProvisioningMap.entrySet().iterator();
		while (iterator.hasNext())
		{
			// A null value means "remove" rather than "set". Such entries never reach the grouped
			// maps and are handled through complexValuesToRemMap instead.
			Map.Entry pair = (Map.Entry) iterator.next();
			if (pair.getValue() != null)
			{
				if (((String) pair.getKey()).startsWith("emails"))
				{
					eMApsGrpMap.put((String) pair.getKey(), pair.getValue());
				}
				else if (((String) pair.getKey()).startsWith("addresses"))
				{
					adddrMapsGrpMap.put((String) pair.getKey(), pair.getValue());
				}
				else if (((String) pair.getKey()).startsWith("photos"))
				{
					photosMapsGrpMap.put((String) pair.getKey(), pair.getValue());
				}
				else if (((String) pair.getKey()).startsWith("ims"))
				{
					ImsMapsGrpMap.put((String) pair.getKey(), pair.getValue());
				}
				else if (((String) pair.getKey()).startsWith("phoneNumbers"))
				{
					phNoMapsGrpMap.put((String) pair.getKey(), pair.getValue());
				}
				else if (((String) pair.getKey()).startsWith("roles"))
				{
					roleMapGrpMap.put((String) pair.getKey(), pair.getValue());
				}
				else if (((String) pair.getKey()).startsWith("entitlements"))
				{
					entitleMapGrpMap.put((String) pair.getKey(), pair.getValue());
				}
				else if (((String) pair.getKey()).startsWith("groups"))
				{
					groupMapsGrpMap.put((String) pair.getKey(), pair.getValue());
				}


			}
			else
			{
				log.debug(() -> "Proceeding with removing " + (String) pair.getKey() + " from SCIMObject");
				// The value passed here is always null. The values to drop are looked up in
				// complexValuesToRemMap under this same key.
				removeComplexAttributeValue((String) pair.getKey(), (Object) pair.getValue(), resource);
			}
		}
		// Every group is put in, even when empty, so setComplexAttributeValues always receives all
		// eight attribute names.
		ComplexMap.put("emails", eMApsGrpMap);
		ComplexMap.put("addresses", adddrMapsGrpMap);
		ComplexMap.put("photos", photosMapsGrpMap);
		ComplexMap.put("ims", ImsMapsGrpMap);
		ComplexMap.put("phoneNumbers", phNoMapsGrpMap);
		ComplexMap.put("roles", roleMapGrpMap);
		ComplexMap.put("entitlements", entitleMapGrpMap);
		ComplexMap.put("groups", groupMapsGrpMap);

		setComplexAttributeValues(ComplexMap, resource);
	}

	/**
	 * This method removes the complex values from the {@link SCIMObject} set in the
	 * {@linkplain BaseResource resource}.
	 * 
	 * @param attributeToRemove the complex attribute to be removed
	 * @param value the value of the attribute to be removed
	 * @param resource the {@link BaseResource} whose SCIMObject is changed
	 */
	private void removeComplexAttributeValue(String attributeToRemove, Object value, BaseResource resource)
	{
		SCIMObject scimObject = resource.getScimObject();
		ResourceDescriptor rd = resource.getResourceDescriptor();

		SCIMAttributeValue[] complexVal = null;
		AttributeDescriptor mainDescriptor = null;


		String attributeName = attributeToRemove;
		// Only the part before the first dot picks the descriptor, so "emails.work" resolves to
		// the "emails" attribute.
		String[] subAdName = attributeName.split("\\.");

		int complexValCounter = 0;
		int attributeCounter = 0;

		// Nothing is removed unless this map holds a non-empty list for the exact key.
		List<String> lstlToRemove = (List<String>) complexValuesToRemMap.get(attributeToRemove);

		if (!Util.isEmpty(lstlToRemove))
		{
			for (final AttributeDescriptor ad : rd.getAttributes())
			{
				if (subAdName[0].equals(ad.getName()))
				{
					mainDescriptor = ad;
					break;
				}
			}



			final SCIMAttribute attr = scimObject.getAttribute(mainDescriptor.getSchema(), mainDescriptor.getName());

			if (attr != null)
				complexVal = attr.getValues();

			// The kept values are packed to the front in their original order. Both counters start
			// at zero, and complexValCounter always equals the loop index.
			SCIMAttributeValue[] scimMutliAttrArray = new SCIMAttributeValue[complexVal.length];
			for (final SCIMAttributeValue scimAttrValue : complexVal)
			{
				// Values are matched for removal on their "value" sub-attribute as a string, not
				// on type or other sub-attributes.
				String scimValue = scimAttrValue.getAttribute("value").getValue().getStringValue();
				log.debug(() -> "Current Value :" + scimValue);

				// keep every value that is not listed for removal
				if (lstlToRemove != null && !lstlToRemove.contains(scimValue))
				{
					log.debug(() -> "Adding Value back :" + scimValue);
					scimMutliAttrArray[attributeCounter] = complexVal[complexValCounter];
					attributeCounter++;
				}

				complexValCounter++;
			}

			// The array is trimmed to the kept count. For example, with 3 values of which 1 is
			// listed for removal, 2 are copied.
			SCIMAttributeValue[] finalMutliAttrArray = new SCIMAttributeValue[attributeCounter];
			System.arraycopy(scimMutliAttrArray, 0, finalMutliAttrArray, 0, attributeCounter);

			final AttributeDescriptor effMainDescriptor = mainDescriptor;
			// If every value was removed, the whole attribute is dropped instead of being set to
			// an empty array.
			if (attributeCounter == 0)
			{
				log.debug(() -> "No attributes found to be set, removing the complete schema for " + effMainDescriptor.getName());
				scimObject.removeAttribute(mainDescriptor.getSchema(), mainDescriptor.getName());
			}
			else
			{
				log.debug(() -> "Setting new values for schema: " + effMainDescriptor.getName());
				scimObject.setAttribute(SCIMAttribute.create(mainDescriptor, finalMutliAttrArray));
			}

		}
	}

	/**
	 * Gets the collection of attributes to update.
	 * 
	 * @return the attributes to update
	 */
	public List<String> getAttributesToUpdate()
	{
		List<String> attributeList = new ArrayList<>();
		List<String> skipAttrList = (List<String>) config.getAttribute("skipSchemaAttributes");
		List<String> extensionAttrList = (List<String>) config.getAttribute("extensionSchemaAttributes");

		Collection<AttributeDescriptor> userAttributes = new ArrayList<AttributeDescriptor>();
		userAttributes = CoreSchema.USER_DESCRIPTOR.getAttributes();

		// The base list is the core User schema. Extension names are appended after it, and the
		// skip list is applied last, so it can also remove extension attributes.
		for (AttributeDescriptor descriptor : userAttributes)
		{
			String name = descriptor.getName();
			attributeList.add(name);
		}

		if (extensionAttrList != null && extensionAttrList.size() > 0)
		{
			attributeList.addAll(extensionAttrList);
		}

		if (skipAttrList != null && skipAttrList.size() > 0)
		{
			if (attributeList != null)
			{
				attributeList.removeAll(skipAttrList);
			}
		}
		return attributeList;
	}

	/**
	 * Gets the collection of all the supported attributes of the object schema set on
	 * the connector.
	 * 
	 * @return List of supported schema attributes
	 */
	public List<String> getQuerySchemaAttributes()
	{
		Object attrs = null;
		List<String> schemaAttrs = new ArrayList<String>();

		// Any objectType other than "account" reads the group setting. A missing or non-List
		// setting yields an empty list.
		if ("account".equals(objectType))
		{
			attrs = config.getAttribute("queryAccountSchemaAttributes");
		}
		else
		{
			attrs = config.getAttribute("queryGroupSchemaAttributes");
		}
		if (attrs != null && attrs instanceof List)
		{
			schemaAttrs = (List<String>) attrs;
		}
		final List<String> effSchemaAttrs = schemaAttrs;
		log.debug(() -> "Supported SCIM attributes: " + effSchemaAttrs);
		return schemaAttrs;
	}

	/**
	 * Converts SCIM group to group with hierarchy support. The group of groups
	 * should be defined as multi-value attribute with group's identifier, where
	 * groups should be transformed to group members list.
	 *
	 * @param item the attribute item to be parsed
	 * @param resource the resource containing the data
	 * @return the mapped {@link Item}
	 */
	@SuppressWarnings("unchecked")
	private Item unmapGroupHierarchy(Item item, Map<String, Object> resource)
	{
		Item mapped = item;
		if ("memberGroups".equals(item.getName()))
		{
			// A Set on memberGroups replaces all "members". The existing User entries from
			// members_objects are kept first, followed by the given groups. Other operations only
			// rename the item to "members".
			if (Item.Operation.Set.equals(item.getOperation()))
			{
				List<Map<String, Object>> members = (List<Map<String, Object>>) resource.get("members_objects");
				List<String> userMembers = getValuesByType(members, "User");
				List<String> groupMembers = getAsStringList(item.getValue());
				List<Object> allMembers = new ArrayList<>();
				if (userMembers != null)
					for (String user : userMembers)
						allMembers.add(toMultiValueEntry(user, "User"));
				if (groupMembers != null)
					for (String group : groupMembers)
						allMembers.add(toMultiValueEntry(group, "Group"));

				Item newItem = new Item("members", item.getOperation(), allMembers);

				mapped = newItem;
			}
			else
			{
				mapped = new Item("members", item.getOperation(), item.getValue());
			}
		}
		return mapped;
	}

	/**
	 * For example, ("g1", "Group") gives {value=g1, type=Group}.
	 */
	private static Map<String, Object> toMultiValueEntry(String value, String type)
	{
		Map<String, Object> entry = new HashMap<String, Object>();
		entry.put("value", value);
		entry.put("type", type);
		return entry;
	}

	/**
	 * Reads existing values.
	 * 
	 * @param attrName the attribute name.
	 * @param readMap the resource map,
	 *            if any value of the attribute with the attributeName is found then is returned.
	 * @param resourceMap the resourceMap that is returned in case no value is found in the
	 *            readMap.
	 * @return list
	 */
	private List<Object> readExistingValues(String attrName, Map<String, Object> readMap,
			Map<String, Object> resourceMap)
	{
		// Lookup order is readMap "_objects", readMap plain, then the same two keys in
		// resourceMap. The first non-null value wins, and null is returned when none is found.
		Object val = readMap.get(attrName + "_objects");
		if (val == null)
			val = readMap.get(attrName);
		if (val == null)
		{
			log.debug(() -> "Reading the existing value(s) for the given attribute from resourceMap");
			val = resourceMap.get(attrName + "_objects");
			if (val == null)
			{
				val = resourceMap.get(attrName);
			}
		}
		return val != null ? getAsList(val) : null;
	}

	/**
	 * Always returns a new, non-null list with existing values first. Duplicates are kept.
	 */
	private static List<Object> addValues(List<Object> existing, List<Object> add)
	{
		List<Object> vals = new ArrayList<>();
		if (existing != null)
			vals.addAll(existing);
		if (add != null)
			vals.addAll(add);
		return vals;
	}

}
