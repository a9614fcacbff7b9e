/*
 * Exposes Zendesk organizations to the connector through schema discovery, paged aggregation,
 * read, create, update and delete, and rejects enable, disable and password changes. Every
 * organization returned by the API passes through processOrganizationsDetails, which keeps only
 * attributes named in the configured "organization" schema. The fields organizationAggrUrl and
 * hasMoreElement carry paging state from one getNextBlock call to the next, so the caller keeps
 * requesting blocks while hasMoreElement returns true. Create and update send a JSON body, then
 * re-read the organization by the returned id to fill the Result.
 */
package eldevan.connector.zendesk.handler;

import connector.common.JsonUtil;
import connector.common.Util;
import connector.common.logging.ConnectorLogger;
import connector.sdk.webservices.WebServicesSdkConstants;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import eldevan.ConnectorConfig;
import eldevan.InvalidRequestException;
import eldevan.Item;
import eldevan.Result;
import eldevan.Schema;
import eldevan.connector.zendesk.ZendeskAPIExecutor;
import eldevan.connector.zendesk.ZendeskUtil;

public class ZendeskOrganisationHandler extends ZendeskHandler {

	private static final ConnectorLogger logger = ConnectorLogger.getLogger(ZendeskOrganisationHandler.class);

	/**
	 * Cursor for aggregation paging: null or empty makes getNextBlock begin at the configured
	 * first-page URL, otherwise it holds the next-page link from the previous response.
	 */
	public String organizationAggrUrl = null;
	/**
	 * Starts true so the first hasMoreElement check allows the first block; afterwards it mirrors
	 * the last page's has-more flag.
	 */
	boolean hasMoreElement = true;

	public ZendeskOrganisationHandler(ConnectorConfig config, ZendeskAPIExecutor zendeskAPIExecutor) {
		super();
		this.config = config;
		this.zendeskAPIExecutor = zendeskAPIExecutor;
	}

	@Override
	public Map<String, Object> read(String id) {
		// The same "readOrganization" URL key also serves update (PUT) and delete, so changing it
		// affects all three operations.
		String readOrganizationUrl = ZendeskUtil.getUrl("readOrganization", id, config);
		Map<String, Object> resource = null;
		logger.debug(() -> "Read organization URL " + readOrganizationUrl);
		String response = zendeskAPIExecutor.buildAndExecute(readOrganizationUrl, null, "Get Object",
				WebServicesSdkConstants.HTTP_METHOD.GET, null);
		resource = (Map<String, Object>) JsonUtil.get(response, "organization");
		// The raw organization is filtered and flattened here, so read returns only schema
		// attributes, with custom fields under their prefixed names.
		return processOrganizationsDetails(resource);
	}

	@Override
	public Schema discoverSchema() {

		Schema organizationSchema = new Schema();
		// Adding Default Attributes in Schema of organization
		addDefaultOrgSchemaAttribute(organizationSchema);
		// Adding Custom Attributes in Schema of organization
		addCustomOrgSchemaAttribute(organizationSchema);

		organizationSchema.setNativeObjectType("organization");
		return organizationSchema;
	}

	private void addDefaultOrgSchemaAttribute(Schema organizationSchema) {
		Schema.Attribute attr = null;
		// The attribute source is either a config-supplied map or the built-in defaults, never a
		// merge of both.
		for (Map.Entry<String, String> entry : getOrganizationSchemaAtribute().entrySet()) {
			attr = new Schema.Attribute(entry.getKey(), ZendeskUtil.populateSchemaType(entry.getValue()));
			organizationSchema.addAttribute(attr);
		}
		// attributes with entity reference
		attr = new Schema.Attribute("group_id", Schema.Type.STRING, null, false);
		attr.setEntitlement(true);
		attr.setSchemaObjectType("group");
		organizationSchema.addAttribute(attr);
		organizationSchema.addAttribute(new Schema.Attribute("tags", Schema.Type.STRING, null, true));
		organizationSchema.addAttribute(new Schema.Attribute("domain_names", Schema.Type.STRING, null, true));
		organizationSchema.setNativeObjectType("organization");
	}

	/**
	 * Pages through organization field definitions by following links.next until meta.has_more is
	 * false; the local hasMoreElement shadows the field so schema discovery never disturbs
	 * aggregation paging.
	 */
	private void addCustomOrgSchemaAttribute(Schema accountSchema) {

		List<Map<String, Object>> resourceList = new ArrayList<>();
		boolean hasMoreElement = true;
		String organizationDiscoverSchemaUrl = ZendeskUtil.getUrl("discoverSchemaOrganization", null, config);
		// A lambda can only capture an effectively final variable, and the loop reassigns the
		// original URL, so a copy is logged instead.
		String effectiveFinalDiscoverSchemaUrl = organizationDiscoverSchemaUrl;
		logger.debug(() -> "Discover schema account URL " + effectiveFinalDiscoverSchemaUrl);
		while (hasMoreElement) {

			String organizationFields = zendeskAPIExecutor.buildAndExecute(organizationDiscoverSchemaUrl, null,
					"discoverSchema", WebServicesSdkConstants.HTTP_METHOD.GET, null);
			List<Map<String, Object>> pagedResources = (List<Map<String, Object>>) JsonUtil.get(organizationFields,
					"organization_fields");
			resourceList.addAll(pagedResources);

			Map<String, String> nextPage = (Map<String, String>) JsonUtil.get(organizationFields, "links");
			// The next-page URL is set before the has_more check ends the loop, so each iteration
			// fetches the page the previous one pointed to.
			organizationDiscoverSchemaUrl = nextPage.get("next");

			Map<String, Boolean> hasMore = (Map<String, Boolean>) JsonUtil.get(organizationFields, "meta");
			hasMoreElement = hasMore.get("has_more");

		}
		for (Map<String, Object> attributes : resourceList) {
			// Each field key gets the "organization_fields_" prefix, e.g. key "region" becomes
			// "organization_fields_region", the same naming that processOrganizationsDetails
			// produces and createAndUpdateOrganization strips.
			accountSchema.addAttribute(new Schema.Attribute(
					"organization_fields_" + attributes.get("key").toString(),
					ZendeskUtil.populateSchemaType(attributes.get("type").toString())));
		}
	}

	private Map<String, String> getOrganizationSchemaAtribute() {
		return config.getAttribute("organizationDefaultSchemaAttribute") != null
				? (Map<String, String>) config.getAttribute("organizationDefaultSchemaAttribute")
				: getOrganizationDefaultSchemaAttributes();
	}

	public Map<String, String> getOrganizationDefaultSchemaAttributes() {
		Map<String, String> defaultOrganizationSchemaAttributes = new HashMap<>();
		defaultOrganizationSchemaAttributes.put("id", "string");
		defaultOrganizationSchemaAttributes.put("name", "string");
		defaultOrganizationSchemaAttributes.put("details", "string");
		defaultOrganizationSchemaAttributes.put("url", "string");
		defaultOrganizationSchemaAttributes.put("external_id", "string");
		defaultOrganizationSchemaAttributes.put("created_at", "string");
		defaultOrganizationSchemaAttributes.put("updated_at", "string");
		defaultOrganizationSchemaAttributes.put("notes", "string");
		defaultOrganizationSchemaAttributes.put("shared_tickets", "boolean");
		defaultOrganizationSchemaAttributes.put("shared_comments", "boolean");

		return defaultOrganizationSchemaAttributes;
	}

	@Override
	public List<Map<String, Object>> getNextBlock() {
		List<Map<String, Object>> resourceList = null;
		// Only the first call, or a call after the cursor is cleared, builds the starting URL from
		// config.
		if (Util.isEmpty(organizationAggrUrl)) {
			organizationAggrUrl = ZendeskUtil.getUrl("organizationAggregationURL", null, config);
		}

		logger.debug(() -> "Agregation URL " + organizationAggrUrl);

		String response = zendeskAPIExecutor.buildAndExecute(organizationAggrUrl, null, "Group Aggregation",
				WebServicesSdkConstants.HTTP_METHOD.GET, null);
		logger.diag(() -> "Response: " + response);
		resourceList = (List<Map<String, Object>>) JsonUtil.get(response, "organizations");
		// Saving the next link and has-more flag here is what lets the following call continue
		// from the next page.
		organizationAggrUrl = getNextLink(response);
		hasMoreElement = getHasMore(response);

		return resourceList.stream().map(organization -> organization).map(this::processOrganizationsDetails)
				.collect(Collectors.toList());
	}

	/**
	 * Builds a flat map from one API organization. A top-level key in the schema with a non-null
	 * value is copied, tags and domain_names as lists and all others as strings via Util.otos. Any
	 * other map-valued key has its entries flattened with the prefix, e.g. {"organization_fields":
	 * {"region": "EU"}} yields "organization_fields_region" = "EU" when that name is in the
	 * schema. With no configured schema the name list stays empty, so the result is empty.
	 */
	private Map<String, Object> processOrganizationsDetails(Map<String, Object> jsonResource) {

		Schema schema = new Schema();
		Map<String, Object> resource = new HashMap<>();
		schema = config.getSchema("organization");
		List<String> organizationSchemaAttributes = new ArrayList<>();
		if (schema != null)
			organizationSchemaAttributes = schema.getAttributeNames();
		for (String key : jsonResource.keySet()) {
			if (organizationSchemaAttributes.contains(key) && jsonResource.get(key) != null) {
				if (key.equals("tags") || key.equals("domain_names")) {
					List<Object> attributeList = (List<Object>) jsonResource.get(key);
					resource.put(key, attributeList);
				} else
					resource.put(key, Util.otos(jsonResource.get(key)));
			} else if (jsonResource.get(key) instanceof Map && jsonResource.get(key) != null) {
				Map<String, Object> tempMap = (Map<String, Object>) jsonResource.get(key);
				for (String userFieldkey : tempMap.keySet()) {
					if (organizationSchemaAttributes
							.contains("organization_fields_" + userFieldkey)) {
						resource.put("organization_fields_" + userFieldkey,
								tempMap.get(userFieldkey));
					}

				}

			}
		}
		return resource;
	}

	@Override
	public boolean hasMoreElement() {

		return hasMoreElement;
	}

	@Override
	public Result create(String nativeIdentifier, List<Item> items) {
		String createOrgUrl = ZendeskUtil.getUrl("Create Organization", null, config);
		logger.debug(() -> "Create organization URL " + createOrgUrl);
		return createAndUpdateOrganization(nativeIdentifier, items, createOrgUrl, "Create Organization",
				WebServicesSdkConstants.HTTP_METHOD.POST);
	}

	@Override
	public Result update(String nativeIdentifier, List<Item> items) {
		String updateOrgUrl = ZendeskUtil.getUrl("readOrganization", nativeIdentifier, config);
		logger.debug(() -> "Update organization URL " + updateOrgUrl);
		return createAndUpdateOrganization(nativeIdentifier, items, updateOrgUrl, "Update Organization",
				WebServicesSdkConstants.HTTP_METHOD.PUT);
	}

	/**
	 * Splits items into standard attributes and custom fields: an item named
	 * "organization_fields_region" is sent as "region" inside a nested "organization_fields"
	 * object. Items with null values are dropped, so they are never sent. If nothing remains, the
	 * body is an empty JSON object.
	 */
	private Result createAndUpdateOrganization(String nativeIdentifier, List<Item> items, String url, String operation,
			WebServicesSdkConstants.HTTP_METHOD method) {

		Result result = new Result(Result.Status.Committed);
		Map<String, Object> attrMap = new HashMap<>();
		Map<String, Object> customFields = new HashMap<>();
		for (Item item : items) {
			String name = item.getName();
			Object value = item.getValue();
			if (value != null) {
				if (name.contains("organization_fields")) {
					customFields.put(name.substring("organization_fields_".length()), value);

				} else {
					attrMap.put(name, value);
				}

			}
		}
		if (!Util.isEmpty(customFields)) {
			attrMap.put("organization_fields", customFields);
		}
		Map<String, Object> organizationDetails = new HashMap<>();
		if (!Util.isEmpty(attrMap))
			organizationDetails.put("organization", attrMap);

		String response = zendeskAPIExecutor.buildAndExecute(url, JsonUtil.toJson(organizationDetails), operation,
				method, null);
		logger.diag(() -> "Response: " + response);
		Map<String, Object> resource = (Map<String, Object>) JsonUtil.get(response, "organization");
		// The id comes from the write response, so a response without an "organization" object or
		// "id" fails here before the re-read.
		String id = resource.get("id").toString();
		logger.debug(() -> "Organization is created with id " + id);
		// The extra GET returns the organization in the same filtered form as read, instead of the
		// raw write response.
		Map<String, Object> resultMap = read(id);
		if (resultMap != null) {
			result.setObject(resultMap);
		}
		return result;
	}

	@Override
	public Result delete(String id, Map<String, Object> options) {
		// Uses the inherited shared delete helper with the organization URL key and operation
		// label.
		return deleteGroupOraganizationAndRole(id, "readOrganization", "Delete Organization");
	}

	@Override
	public Result enable(String id, Map<String, Object> options) {
		// Unsupported operations throw InvalidRequestException rather than returning a failed
		// Result.
		throw new InvalidRequestException("Operation is not supported for organization.");
	}

	@Override
	public Result disable(String id, Map<String, Object> options) {
		throw new InvalidRequestException("Operation is not supported for organization.");
	}

	@Override
	public Result setPassword(String id, String newPassword, String currentPassword, Date expiration,
			Map<String, Object> options) {
		throw new InvalidRequestException("Operation is not supported for organization.");
	}

}
