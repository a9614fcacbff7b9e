package eldevan.connector.scim2;
import connector.common.Util;
import connector.common.logging.ConnectorLogger;
import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.nio.ByteBuffer;
import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import eldevan.AbstractConnector;
import eldevan.Item;
import eldevan.Result;
import eldevan.rest.RestApi;

import org.apache.commons.collections.map.MultiValueMap;

import branobex.scim.common.JSONReader;
import branobex.scim.common.Resource;
import branobex.scim.common.ResourceType;
import branobex.scim.common.Schema;
import branobex.scim.common.SchemaAttribute;
import branobex.scim.common.ServiceProviderConfig;

/**
 * The implementation of the SCIM 2.0 connector.
 */
public class SCIM2Connector extends AbstractConnector {

	private static final ConnectorLogger log;

	ServiceProviderConfig spg;

	/**
	 * Method to create or update account for a specific user
	 *
	 * @param id
	 *            id or display name of the object.
	 * @param items
	 *            A list of items
	 * @param create
	 *            true to create the object, false to update it
	 * @return Result object
	 */
	private Result createOrUpdate(String id, final List<Item> items, boolean create) {
		Result result = new Result(Result.Status.Committed);
		RestApi scimRestApi = null;
		String wsapiUrl;
		InputStream in = null;
		Map<String, Object> iiqResource = null;
		try {
			SCIM2Context scimContext = getSCIMContext(false);
			scimRestApi = getRestService();
			wsapiUrl = scimRestApi.buildWsapiUrl();
			boolean accountItemFound = false;
			List<Item> groupItems = new ArrayList<Item>();

			if (!items.isEmpty()) {
				for (Item item : items) {
					if ("groups".equals(item.getName())) {
						groupItems.add(item);
					} else {
						// Any item other than "groups" means account attributes change as well.
						if (!accountItemFound) {
							accountItemFound = true;
						}
					}
				}
			}

			String identityAttribute = getIdentityAttribute();
			Item identity = null;

			// A PATCH update sends only the changed attributes, so the identity item is added for
			// creates and PUT updates only; adding it changes the caller's list.
			if (isPatchSupported(this.spg) && !create) {
				// The identity attribute is not sent with PATCH updates
			} else {
				identity = new Item(identityAttribute, id);
				items.add(identity);
			}

			if (create) {
				in = createObject(scimRestApi, items);
				iiqResource = convertInputStreamToResourceObject(scimContext, in);
				String accountId = (String) iiqResource.get("id");
				// The server-assigned id replaces the passed one so the group changes and the
				// re-read below address the created resource.
				id = accountId;
				in = null;
			} else {
				if (isPatchSupported(this.spg)) {
					in = patchObject(scimRestApi, id, items);
				} else {
					if (accountItemFound) {
						JSONReader scimJreader = new JSONReader(scimContext);
						// PUT replaces the whole resource, so the current state is read first and
						// the items are merged into it.
						Resource existingResource = readResource('/' + mapObjectTypeToSCIMEndpoint(), id, wsapiUrl,
								scimRestApi, scimJreader);
						// Building IIQ Resource from SCIM Resource
						iiqResource = buildROfromResource(existingResource, getSCIMContext(false));
						in = putObject(scimRestApi, id, items, iiqResource);
					}
				}
				if (!accountItemFound) {
					log.debug(
							() -> "Skipping call for User updation as only group membership is being updated.");
				}
			}

			// Group memberships are changed separately after the account, and the resource is
			// re-read so the result shows the new memberships.
			if (!groupItems.isEmpty() && !config.getBoolean("skipGrpUpdate")) {
				modifyGroups(groupItems, id);
				iiqResource = read(id);
			} else if (in != null) {
				// Only an account's update response is converted to the
				// resulting object
				if ("account".equals(getObjectType())) {
					iiqResource = convertInputStreamToResourceObject(scimContext, in);
				}
			}

			result.setObject(iiqResource);

		} catch (Exception e) {
			// Refresh access token if expired and re-try the operation
			if (isValidForRetry(e)) {
				log.debug(() -> "Re-generating new token");
				regenerateAccessToken(e);
				log.debug(() -> "Retrying create or update operation");
				// After a new token is obtained the whole operation runs again with the same
				// arguments, and its result replaces this one.
				result = createOrUpdate(id, items, create);
			} else {
				if (create) {
					log.error(() -> "Error while creating account : ", e);
				} else {
					// The lambda needs an effectively final copy because id is reassigned above.
					String effId = id;
					log.error(() -> "Error while updating account with id " + effId + " exception : ", e);
				}
				result.setStatus(Result.Status.Failed);
				// The exception itself is reported when it has a message, otherwise its cause if
				// there is one.
				if (Util.isNotNullOrEmpty(e.getMessage())) {
					result.add(e);
				} else if (e.getCause() != null) {
					result.add(e.getCause());
				} else {
					result.add(e);
				}
			}
		} finally {
			// Runs on every path, including after a retry, which obtains its own RestApi.
			release(scimRestApi);
		}
		return result;
	}

	/**
	 * Method to create specified object. Returns InputStream for response.
	 *
	 * @param scimRestApi
	 *            RestAPI
	 * @param items
	 *            Items to form resource
	 * @return InputStream after creating resource
	 * @throws Exception
	 *             Exception while creating resource
	 */
	private InputStream createObject(final RestApi scimRestApi, final List<Item> items) throws Exception {
		String endPoint = buildRefString(scimRestApi.buildWsapiUrl() + '/' + mapObjectTypeToSCIMEndpoint(), null);
		// MultiValueMap keeps every value put under a key, so a list value such as two emails
		// becomes two values under one name instead of the last one winning.
		Map<String, Object> iiqResource = new MultiValueMap();
		for (Item i : items) {
			Object value = i.getValue();
			if (value instanceof List) {
				List<Object> values = (List<Object>) value;
				for (Object v : values) {
					iiqResource.put(i.getName(), v);
				}
			} else {
				iiqResource.put(i.getName(), i.getValue());
			}
		}
		String requestBody = prepareJSONRequest(iiqResource, mapObjectTypeToSCIMResource());
		log.debug(() -> "Create Object operation URL: " + endPoint);
		return scimRestApi.doRawPost(endPoint, requestBody);
	}

	/**
	 * Method to update specified object with a PATCH request. Returns the
	 * response as InputStream, or null if nothing was sent.
	 *
	 * @param scimRestApi
	 *            RestAPI
	 * @param id
	 *            Id of resource
	 * @param items
	 *            Items to form resource
	 * @return InputStream after updating resource
	 * @throws Exception
	 *             Exception while updating resource
	 */
	private InputStream patchObject(final RestApi scimRestApi, final String id, final List<Item> items)
			throws Exception {
		InputStream in = null;
		if (!items.isEmpty()) {
			SCIM2Context scimContext = getSCIMContext(false);
			ResourceType resType = scimContext.getResourceType(mapObjectTypeToSCIMResource());
			String coreSchemaId = resType.getSchema();
			Schema coreSchema = scimContext.getSchema(coreSchemaId);
			List<SchemaAttribute> attributes = coreSchema.getAttributes();
			boolean skipGrp = config.getBoolean("skipGrpUpdate");
			// Read-only attributes of the core schema are given to the patcher; an attribute whose
			// mutability throws IllegalArgumentException counts as writable.
			List<String> readOnlyAttributes = attributes.stream().filter(p -> {
				try {
					return p.getMutability().toString().equals("readOnly");
				} catch (IllegalArgumentException e) {
					return false;
				}
			}).map(p -> p.getName()).collect(Collectors.toList());

			String endPoint = buildRefString(scimRestApi.buildWsapiUrl() + '/' + mapObjectTypeToSCIMEndpoint(), id);
			SCIM2Patcher scim2jg = new SCIM2Patcher(this);
			String jsonPayload = scim2jg.prepareJsonForPatch(items, readOnlyAttributes, skipGrp);
			log.debug(() -> "Update Account JSON using PATCH : " + jsonPayload);
			log.debug(() -> "Update Object Patch operation URL: " + endPoint);
			// A null payload means there are no operations to send, so null is returned and no
			// response is converted.
			if (jsonPayload != null) {
				in = scimRestApi.doRawPatch(endPoint, jsonPayload);
			} else {
				log.debug(() -> "Patch operations are empty, skipping update operation of endpoint -" + endPoint);
			}
		}
		return in;
	}

	/**
	 * Method to update specified object with a PUT request. Returns the
	 * response as InputStream, or null if nothing was sent.
	 *
	 * @param scimRestApi
	 *            RestAPI
	 * @param id
	 *            id or display name of the object.
	 * @param items
	 *            Items to form resource
	 * @param iiqResource
	 *            Map with IIQ resource
	 * @return InputStream after updating resource
	 * @throws Exception
	 *             Exception while updating resource
	 */
	private InputStream putObject(final RestApi scimRestApi, final String id, final List<Item> items,
			Map<String, Object> iiqResource) throws Exception {
		InputStream in = null;
		if (!items.isEmpty()) {
			iiqResource = updateIIQResource(items, iiqResource);
			// Preparing request
			String requestBody = prepareJSONRequest(iiqResource, mapObjectTypeToSCIMResource());
			ByteBuffer buf = Charset.forName("UTF-8").encode(requestBody);
			// The buffer's limit is the encoded byte count, not the string length; "é" takes two
			// bytes, so exactly limit bytes are copied.
			byte[] encodedInput = new byte[buf.limit()];
			buf.get(encodedInput);
			in = new ByteArrayInputStream(encodedInput);
			String endPoint = buildRefString(scimRestApi.buildWsapiUrl() + '/' + mapObjectTypeToSCIMEndpoint(), id);
			log.debug(() -> "Update Object Put operation URL: " + endPoint);
			in = scimRestApi.doRawPut(endPoint, in);
		}
		return in;
	}

}
