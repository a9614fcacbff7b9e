package eldevan.connector.okta;

import connector.common.Util;
import connector.common.http.RateLimiter;
import connector.common.logging.ConnectorLogger;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import eldevan.AbstractConnector;
import eldevan.InvalidRequestException;
import eldevan.Schema;
import org.apache.http.client.config.RequestConfig;

public class OktaConnector extends AbstractConnector {
	private String host;
	private String apiToken;
	private int pageSize;

	private Map<String, String> restEndPointMap;
	private String CURRENT_USER;
	private String SCHEMAS;
	private String USERS;
	private String APPS;
	private String LOGS;
	private String AUTH;

	private String CURRENT_USER_ENDPOINT;
	private String USER_ENDPOINT;
	private String GROUPS_ENDPOINT;
	private String APPS_ENDPOINT;
	private String SCHEMA_ENDPOINT;
	private String LOGS_ENDPOINT;
	private String AUTH_ENDPOINT;
	private String TYPE_ENDPOINT;

	/**attribute that can not be set when creating and updating **/
	private List<String> accountReadOnlySchemaAttributes;

	/**attribute configured in each account, but need to do separate query **/
	private List<String> accountNonProfileSchemaAttributes;

	private List<String> groupReadOnlySchemaAttributes;

	private String filterCriteria;

	RequestConfig requestConfig;
	private RateLimiter rateLimiter;

	private static ConnectorLogger log;

	/**
	 * Helper method to add nonProfile Attribute with multi variable as true
	 * If account has roles, groups, applications and factors configured in accountSchema, this method adds those attributes to Okta accountSchema
	 * We need to do separate list query to get the corresponding values of roles, factors and groups
	 * @param accountSchema
	 */
	private void handleNonProfileAttributes(Schema accountSchema) {
		Schema.Attribute schemaAttr = null;

		// Every configured read-only attribute is added as a single-valued string. The list comes
		// from getReadOnlyAttributes, so this must run after getConfigParam.
		for(String attr: accountReadOnlySchemaAttributes) {
			schemaAttr = new Schema.Attribute(attr, Schema.Type.STRING);
			accountSchema.addAttribute(schemaAttr);
		}

		// This reads the schema configured for "account", not the one being built. The attributes
		// below are only added when that configured schema names them.
		Schema tempAccSchema = this.config.getSchema("account");
		List<String> accSchemaAttr = tempAccSchema.getAttributeNames();

		if (accSchemaAttr != null && accSchemaAttr.contains("roles")) {
			schemaAttr = new Schema.Attribute("roles", Schema.Type.STRING, null, true);
			schemaAttr.setEntitlement(true);
			schemaAttr.setManaged(true);
			accountSchema.addAttribute(schemaAttr);
		}
		if (accSchemaAttr != null && accSchemaAttr.contains("groups")){
			schemaAttr = new Schema.Attribute("groups", Schema.Type.STRING, null, true);
			schemaAttr.setEntitlement(true);
			schemaAttr.setManaged(true);
			schemaAttr.setSchemaObjectType("group");
			accountSchema.addAttribute(schemaAttr);
		}
		if (accSchemaAttr != null && accSchemaAttr.contains("applications")) {
			schemaAttr = new Schema.Attribute("applications", Schema.Type.STRING, null, true);
			schemaAttr.setEntitlement(true);
			schemaAttr.setManaged(true);
			schemaAttr.setSchemaObjectType("application");
			accountSchema.addAttribute(schemaAttr);
		}
		if (accSchemaAttr != null && accSchemaAttr.contains("factors")){
			schemaAttr = new Schema.Attribute("factors", Schema.Type.STRING, null, true);
			accountSchema.addAttribute(schemaAttr);
		}

		// providerType and providerName are always added as single-valued strings, whatever the
		// configured schema lists.
		schemaAttr = new Schema.Attribute("providerType", Schema.Type.STRING, null, false);
		accountSchema.addAttribute(schemaAttr);
		schemaAttr = new Schema.Attribute("providerName", Schema.Type.STRING, null, false);
		accountSchema.addAttribute(schemaAttr);

		// Adding Account Type attributes to Account schema
		if (accSchemaAttr != null && (accSchemaAttr.contains((String) "type_name") || accSchemaAttr.contains((String) "type_displayName"))) {
			List<Schema.Attribute> schemaAttrList = tempAccSchema.getAttributes();

			for (Schema.Attribute schemaAtt : schemaAttrList) {
				if (schemaAtt.getName().equals("type_name")) {
					schemaAttr = new Schema.Attribute("type_name", Schema.Type.STRING, null, false, null, schemaAtt.getDescription());
					accountSchema.addAttribute(schemaAttr);
				} else if (schemaAtt.getName().equals("type_displayName")) {
					schemaAttr = new Schema.Attribute("type_displayName", Schema.Type.STRING, null, false, null, schemaAtt.getDescription());
					accountSchema.addAttribute(schemaAttr);
				}
			}
		}

	}

	/**
	 * Helper method to generate schema object based on the Okta user schema properties
	 * @param map schema properties by attribute name
	 * @param accountSchema
	 */
	private void generateSchema(Map<String, Object> map, Schema accountSchema) {
		if (!Util.isEmpty(map)) {
			for (Map.Entry<String, Object> entry : map.entrySet()) {
				Schema.Attribute schemaAttr = new Schema.Attribute();
				String attrName = entry.getKey().trim();
				log.debug(() -> "Attribute Name " + attrName);
				// Attributes listed as non-profile are skipped because their values come from
				// separate queries. They are not added from the Okta profile schema.
				if (accountNonProfileSchemaAttributes.contains(attrName)) {
					log.debug(() -> "Skipped attribute Name " + attrName);
					continue;
				}
				schemaAttr.setName(attrName);
				// Each value is expected to be a property map. When it has no "type", the
				// attribute is added without a type being set.
				Map attributeMap = (Map) entry.getValue();
				if (attributeMap.containsKey("type")) {
					String attrType = (String) attributeMap.get("type");
					// For an array, the type comes from its "items" entry. The attribute is still
					// marked multi-valued when items or its type is missing.
					if ("array".equalsIgnoreCase(attrType)) {
						Map items = (Map) attributeMap.get("items");
						if (!Util.isEmpty(items)) {
							String attrItemType = (String) items.get("type");
							if (Util.isNotNullOrEmpty(attrItemType)) {
								schemaAttr.setType(populateSchemaType(attrItemType));
							}
						}
						schemaAttr.setMulti(true);
					} else {
						if (Util.isNotNullOrEmpty(attrType)) {
							schemaAttr.setType(populateSchemaType(attrType));
						}
					}
				}
				accountSchema.addAttribute(schemaAttr);
			}
		}
	}

	/**
	 * Helper method to generate schema type for generateSchema method according to the attribute type from okta schema
	 * @param type
	 * @return
	 */
	private Schema.Type populateSchemaType(String type) {
		// The match ignores case. Okta "integer" maps to INT and "number" to LONG; any unknown
		// type falls back to STRING.
		switch(type.toLowerCase()) {
			case "string" : return Schema.Type.STRING;
			case "integer" : return Schema.Type.INT;
			case "number" : return Schema.Type.LONG;
			case "boolean" : return Schema.Type.BOOLEAN;
			default : return Schema.Type.STRING;
		}
	}


	/**
	 * Helper method to get all the configuration parameters
	 */
	private void getConfigParam() {
		// RequestConfig timeouts are in milliseconds, so each defaults to 50 seconds.
		int socketTimeout = getInt("socketTimeout", 50000);
		int connectionTimeOut = getInt("connectionTimeOut", 50000);
		int connectionRequestTimeout = getInt("connectionRequestTimeout", 50000);
		requestConfig = RequestConfig.custom().setSocketTimeout(socketTimeout).setConnectTimeout(connectionTimeOut).setConnectionRequestTimeout((connectionRequestTimeout)).build();
		host = getRequiredString("host");
		apiToken = getRequiredString("apiToken");
		pageSize = getInt("pageSize", 200);
		log.debug(()-> "Host " + this.host);
		log.debug(()-> "pageSize " + this.pageSize);
		Boolean listUsersWithSearch = getBoolean("ListUsersWithSearch");
		// filterCriteria is only set when ListUsersWithSearch is true. Otherwise it keeps its
		// prior value.
		if(listUsersWithSearch)
			filterCriteria = "search";
		getEndPointMap();
		getReadOnlyAttributes();

		// Only account, group and application are accepted. Any other object type stops
		// configuration with a suggestion listing the supported types.
		if(!("account".equals(objectType) || "group".equals(objectType) || "application".equals(objectType))) {
			InvalidRequestException ire = new InvalidRequestException();
			ire.setDetailedError("Unhandled object type - " + objectType);
			ire.setPossibleSuggestion("Provide a supported object type. Supported object types are "+"account, group and application");
			throw ire;
		}

		// The rate limiter is built from the optional rateLimitMap entry of the raw configuration.
		this.rateLimiter = RateLimiter.buildFromMap((Map)this.config.getConfig().get("rateLimitMap"));
	}

	private void getReadOnlyAttributes(){
		// When the configuration has no entry, the list keeps its previous value instead of being
		// cleared.
		accountReadOnlySchemaAttributes = config.getAttribute("accountReadOnlyAttribute") !=null?(List<String>) config.getAttribute("accountReadOnlyAttribute"):accountReadOnlySchemaAttributes;
		groupReadOnlySchemaAttributes = config.getAttribute("groupReadOnlyAttribute") !=null?(List<String>) config.getAttribute("groupReadOnlyAttribute"):groupReadOnlySchemaAttributes;
	}

	/**
	 * Helper method to get user defined endPoint map
	 * Default endpoint map gets overwritten by that is provided in configuration
	 */

	private void getEndPointMap() {
		// The defaults are built first and then overlaid with putAll. A configured key replaces
		// only that endpoint, and a missing or empty map leaves all defaults.
		restEndPointMap = createDefaultEndPointmap();
		Map configEndPointMap = (Map) config.getAttribute("restEndPointMap");
		if (!Util.isEmpty(configEndPointMap)) {
			log.debug(() -> "Configuring endpoint map");
			restEndPointMap.putAll(configEndPointMap);
		}
		log.debug(() -> "Final Endpoint Map " + restEndPointMap.toString());
	}

	private Map<String, String> createDefaultEndPointmap() {
		Map<String, String> defaultEndPointMap = new HashMap();
		defaultEndPointMap.put(CURRENT_USER, CURRENT_USER_ENDPOINT);
		defaultEndPointMap.put(USERS, USER_ENDPOINT);
		// "groups" and "type" are literal keys, while the others come from fields. Configured
		// overrides must use the same keys to replace a default.
		defaultEndPointMap.put("groups", GROUPS_ENDPOINT);
		defaultEndPointMap.put(APPS, APPS_ENDPOINT);
		defaultEndPointMap.put(SCHEMAS, SCHEMA_ENDPOINT);
		defaultEndPointMap.put(LOGS, LOGS_ENDPOINT);
		defaultEndPointMap.put(AUTH, AUTH_ENDPOINT);
		defaultEndPointMap.put("type", TYPE_ENDPOINT);
		return defaultEndPointMap;
	}

}
