package eldevan.connector.scim2;
import connector.common.Util;
import connector.common.logging.ConnectorLogger;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import eldevan.AbstractConnector;
import eldevan.ConnectorException;
import eldevan.Item;
import eldevan.LoggerUtil;
import eldevan.Result;
import org.aspectj.lang.JoinPoint;
import org.aspectj.runtime.reflect.Factory;
import org.json.JSONException;
import org.json.JSONObject;

import branobex.scim.common.JSONReader;
import branobex.scim.common.JSONWriter;
import branobex.scim.common.Resource;
import branobex.scim.common.SCIMContext;
import branobex.scim.common.SCIMException;
import branobex.scim.common.Schema;
import branobex.scim.mapping.Mapper;

public class SCIM2Connector extends AbstractConnector {

	private final static ConnectorLogger log;

	/**
	 * Prepares JSON String for the request.
	 * @param iiqResource
	 * @param resourceType
	 * @return jsonString
	 * */
	private String prepareJSONRequest(Map<String, Object> iiqResource, String resourceType) {

		String jsonToFire = null;

		try {

			List<String> include = new ArrayList<>();
			List<String> exclude = (List<String>) config.getAttribute("excludeRequestAttributes");

			log.debug(() -> "Exclude request attributes List: " + exclude);
			
			// This and every other failure in the try reaches the caller as a ConnectorException.
			if (Util.isEmpty(iiqResource)) {
				throw new ConnectorException("IIQ resource object is empty, please provide a valid map to be parsed to SCIM resource.");
			}

			Iterator<String> iterator = iiqResource.keySet().iterator();

			while (iterator.hasNext()) {

				String key = iterator.next();
				// Dotted keys contribute only their first part, so "name.givenName" puts "name"
				// (with its schema URN, if any) into the include list.
				String[] keyTokens = key.split("\\.");
				int tokenLength = keyTokens.length;

				if (tokenLength > 1) 
					include.add(getAttributeName(keyTokens[0]));
				else 
					include.add(getAttributeName(key));
			}

			String identityAttribute = config.getSchema(getObjectType()).getIdentityAttribute();

			// create SCIM mapper and build resource from BranoBex Resource
			Mapper scimMapper = new SCIM2ConnectorMapper(getSCIMContext(false), getSCIMConfiguration(), identityAttribute);
			Resource resource = scimMapper.build(iiqResource, resourceType, include, exclude);
			SCIM2Context scimContext = getSCIMContext(false);
			JSONWriter writer = new JSONWriter(scimContext);
			jsonToFire = writer.toString(resource, resourceType);

		} 
		catch (Exception e) {
			throw new ConnectorException(e);
		}

		// A copy that is never reassigned, because the lambda can only capture an effectively
		// final variable and jsonToFire is assigned inside the try.
		String effJsonToFire = jsonToFire;
		log.debug(() -> "JSON Prepared is : " + logResource(effJsonToFire));

		return jsonToFire;
	}

	/**
	 * Converts input stream to a resource object.
	 * @param context
	 * @param inputStream
	 * @return resourceObject
	 * @throws SCIMException
	 * @throws IOException
	 * */
	private Map<String, Object> convertInputStreamToResourceObject(SCIMContext context, InputStream inputStream) throws SCIMException, IOException {

		Resource resourceResponse = prepareResource(context, inputStream);

		return buildROfromResource(resourceResponse, context);
	}

	/**
	 * masks the password attribute from resource
	 * @param resource
	 * @return resource after masking
	 * 
	 * */
	private Object logResource(Object resource) {

		Object resourceToReturn = resource;

		if (resourceToReturn instanceof String) {

			String jsonToFire = (String) resourceToReturn;
			
			try {
				// Parses a fresh object, so the JSON string itself is not changed; only a
				// top-level password field is masked.
				JSONObject logsJson = new JSONObject(jsonToFire);

				if (logsJson != null && logsJson.has("password")) {

					logsJson.remove("password");
					logsJson.put("password", "*****");

					resourceToReturn = logsJson;

				}
			} catch (JSONException js) {
				log.error(() -> "Error while updating Resource before logging :", js);
			}

		} else if (resourceToReturn instanceof Map) {

			Map<String, Object> iiqResource = (Map<String, Object>) resourceToReturn;
			// Masks a copy, so the caller's map keeps the real password.
			Map<String, Object> logsRo = new HashMap<>(iiqResource);

			if (logsRo != null && logsRo.containsKey("password")) {

				logsRo.put("password", "******");
			}
			resourceToReturn = logsRo;
		}

		return resourceToReturn;
	}

	/**
	 * returns the attribute name prefixed with its schema URN, if any
	 * @param attr
	 * @return attribute name
	 * 
	 * */
	String getAttributeName(String attr) {

		String urn = findAttributeSchemaUrn(attr);

		StringBuilder includeThis = new StringBuilder();
		if (Util.isNotNullOrEmpty(urn)) {
			// A URN u gives "u:attr"; with no URN the name is returned unchanged.
			includeThis.append(urn).append(":").append(attr);
		} else
			includeThis.append(attr);

		return includeThis.toString();
	}
	
	/**
	 * return the list of IIQ attributes which need to be handled in multi valued manner.
	 * @return list of multi-valued IIQ attributes
	 * */
	List<String> getIIQMultiValuedAttributes() {

		List<eldevan.Schema.Attribute> atributes = getSchema().getAttributes();
		List<String> iiqMultiAttributes = new ArrayList<>();

		if (!Util.isEmpty(atributes)) {

			for (eldevan.Schema.Attribute attr : atributes) {

				if (attr.isMulti()) {

					iiqMultiAttributes.add(attr.getName());
				}
			}
		}

		return iiqMultiAttributes;
	}

	/**
	 * Update IIQ resource based on ITEM OPERATION and VALUE
	 * @param accountItems
	 * @param iiqResource
	 * @return updated IIQ Resource
	 * 
	 * */
	private Map<String, Object> updateIIQResource(List<Item> accountItems, Map<String, Object> iiqResource) {

		log.debug(() -> "Map Before Updating : " + logResource(iiqResource));
		
		List<String> iiqMultiAttributes = getIIQMultiValuedAttributes();

		for (Item item : accountItems) {

			Item.Operation op = item.getOperation();
			String itemName = item.getName();
			Object itemValue = item.getValue();
			String[] itemNameTokens = item.getName().split("\\.");
			int tokens = itemNameTokens.length;
			Object exsitingValue = iiqResource.get(itemName);
			boolean isIIQMultiValued = false;

			// groups and members are always handled as lists, whatever the schema says.
			if (itemName.equals("groups") || itemName.equals("members") || iiqMultiAttributes.contains(itemName)) {

				isIIQMultiValued = true;
			}

			// Keys with three or more dot-separated parts, such as "a.b.c", are kept as lists even
			// when the schema marks them single-valued.
			if (isIIQMultiValued || tokens >= 3) {

				if (op.equals(Item.Operation.Set)) {

					iiqResource.put(itemName, itemValue);
				}

				else if (op.equals(Item.Operation.Add)) {

					List<Object> existingList = Util.asList(exsitingValue);
					existingList = addValues(existingList, itemValue);
					iiqResource.put(itemName, existingList);

				}

				else {

					if (exsitingValue != null) {

						List<Object> tempList = null;

						if (exsitingValue instanceof List) {

							// This is the list held in the map, so the removals below change it in
							// place.
							tempList = (List<Object>)exsitingValue;

						} else {

							tempList = new ArrayList<>();
							// A single existing value is wrapped as its string form, so a String
							// item value can match it.
							tempList.add(exsitingValue.toString());
						}

						if (itemValue instanceof List) {

							tempList.removeAll((List) itemValue);

						} else if (itemValue instanceof String) {

							// Removes only the first equal element; removeAll above removes every
							// occurrence.
							tempList.remove((String) itemValue);

						}

						// A list emptied by removal drops the key, rather than leaving an empty
						// list.
						if (tempList.isEmpty()) {

							iiqResource.remove(itemName);

						} else
							iiqResource.put(itemName, tempList);
					}
				}

			} else {

				// For single-valued attributes Add replaces the value, just like Set.
				if (op.equals(Item.Operation.Add) || op.equals(Item.Operation.Set)) {

					iiqResource.put(itemName, itemValue);

				} else {

					// Remove drops the attribute whatever value the item carries.
					if (exsitingValue != null) {

						iiqResource.remove(itemName);
					}
				}
			}
		}

		//remove the null entries from map.
		while (iiqResource.values().remove(null)) {}
		
		log.debug(() -> "Map After Updating : " + logResource(iiqResource));

		return iiqResource;
	}

	/**
	 * add an object to a list or create new list and add to that list.
	 * @param list
	 * @param valueOrValues
	 * 
	 * returns the list with added entry
	 * */
	private static List<Object> addValues(List<Object> list, Object valueOrValues) {

		// A null list is replaced by a new one, so the result is never null.
		list = list != null ? list : new ArrayList<Object>();
		if (valueOrValues instanceof List) {

			list.addAll((List) valueOrValues);

		} else {

			list.add(valueOrValues);
		}

		return list;
	}

	/**
	 * Prepares SCIM Resource Object by the Resource response 
	 * @param context
	 * @param responseStream
	 * @return Resource
	 * @throws IOException 
	 * @throws SCIMException 
	 */
	private Resource prepareResource(SCIMContext context, InputStream responseStream) throws SCIMException, IOException {

		if (responseStream == null) {

			throw new ConnectorException("Can not prepare SCIM Resource, inputStream is null.");
		}

		JSONReader jreader = new JSONReader(context);
		Resource resource = new Resource();
		String responseStr = convertInputStreamToString(responseStream);
		log.debug(() -> "Prepared SCIM Resource: " + responseStr);
		jreader.fromString(responseStr, resource);

		return resource;
	}
	
	/**
	 * Adds or removes the membership as per operation
	 * @param groupItems
	 * @param userId
	 * */
	private void modifyGroups(List<Item> groupItems, String userId) throws Exception {

		if (userId == null)
			throw new SCIMException("userId is required when changing group membership");

		for (Item item : groupItems) {

			List<String> groupIds = new ArrayList<>();
			Object groupOrGroups = item.getValue();

			if (groupOrGroups != null) {

				if (groupOrGroups instanceof List) {

					// The list is used as given and its elements are cast to String as they are
					// read.
					groupIds = (List<String>)groupOrGroups;
				}

				else {

					groupIds.add((String)groupOrGroups);

				}
			}

			// One member item, carrying the group item's operation, is reused for every group id.
			Item modifyMemberItem = new Item("members", item.getOperation(), userId);

			for (String groupId : groupIds) {

				// Requests go out as group updates, and the finally block restores the previous
				// object type even when the update throws.
				String prevObjectType = getObjectType();
				try {
					setObjectType("group");
					List<Item> items = new ArrayList<Item>();
					items.add(modifyMemberItem);
					Result result = createOrUpdate(groupId, items, false);
					if (result.isFailed()) {
						String error = null;
						if ((result.getMessages() != null) && (!result.getMessages().isEmpty())) {
							// Only the first message becomes the error; with no messages the
							// exception has a null message.
							error = (String) result.getMessages().get(0);
						}
						throw new SCIMException(error);
					}
				}
				finally {
					setObjectType(prevObjectType);
				}
			} 
		}
	}
	
	@Override
	public Result setPassword(String id, String newPassword, String currentPassword, Date expiration,
			Map<String, Object> options) throws ConnectorException {

		Result result = null;
		LoggerUtil.setOperation(LoggerUtil.opChangePassword);
		LoggerUtil.setNativeIdentity(id);
		try {
			List<Item> items = new ArrayList<Item>();
			// The password goes through the normal update path as a Set item.
			Item it = new Item("password", Item.Operation.Set, newPassword);
			items.add(it);
			result = createOrUpdate(id, items, false);
		} catch (Exception e) {
			log.error(() -> "Error while setting new password." + id, e);
			throw new ConnectorException(e.getMessage(), e);
		}
		LoggerUtil.clearMDCData();
		return result;
	}
}
