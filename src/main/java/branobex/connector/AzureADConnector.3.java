package branobex.connector;

import connector.common.logging.ConnectorLogger;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import branobex.connector.azuread.AccessTokenManager;
import branobex.connector.azuread.AzureUtils;
import branobex.connector.azuread.ConfigurationDetails;
import branobex.connector.azuread.request.EndpointProvider;
import branobex.connector.azuread.request.RequestDetails;
import branobex.object.RpcRequest;
import branobex.object.Schema;
import branobex.tools.Util;

@IncludeGeneratedLogging
public class AzureADConnector extends AbstractIQserviceConnector {

	private ConfigurationDetails configDetails;
	private static ConnectorLogger logger = new ConnectorLogger(AzureADConnector.class);
	private String _filter;
	private String _objectType;
	private ArrayList<String> _schemaAttributes;

	// custom (_C) attributes used for Microsoft B2C
	private ArrayList<String> b2cSchemaAttributes = new ArrayList<String>();
	private HashMap<String, String> b2cSchemaAttributesMap = new HashMap<String, String>();

	/*
	 * This method validates the connection to IQService by calling the
	 * 'testConfiguration' script.
	 */
	@LogEntryExitTrace
	private void testIQServiceConnection() throws Exception {
		try {
			logger.debug("Validating IQService connection");
			Map Data = new HashMap<>();
			Data.put("Application", EncodePasswords());
			RPCService service = getService();
			RpcRequest request = new RpcRequest("ScriptExecutor", "testConfiguration", Data);
			service.execute(request);
		} catch (Exception e) {
			logger.error("Error occurred while validating IQService details", e);
			throw new Exception(
					"Error occurred while validating IQService details." + getExceptionMessage(e));
		}
	}

	/*
	 * This method initializes the connector instance using configuration parameters
	 * and gets a token from AccessTokenManager.
	 */
	@LogEntryExitTrace
	private void init() throws Exception {
		logger.debug("Enter init");
		initialize();
		AccessTokenManager tm = AccessTokenManager.getTokenManager(this, configDetails);
		tm.setResourceAPI("msGraph");
		// Fetching the token here makes bad credentials fail during init rather than on the first
		// request.
		tm.getAccessToken();
		logger.debug("Exit init");
	}

	/*
	 * This method filters the _C attributes from the IIQ schema to support
	 * custom attributes for Microsoft B2C
	 */
	@LogEntryExitTrace
	private void populateAttributeList(Schema schema) throws SchemaNotDefinedException {
		// get all the attributes for the schema
		_schemaAttributes = (ArrayList<String>) schema.getAttributeNames();

		for (String attrOrignal : _schemaAttributes) {
			if (attrOrignal.toUpperCase().endsWith("_C")) {
				// Drops the two-character suffix whatever its case, so "loyaltyId_C" and
				// "loyaltyId_c" both give "loyaltyId". The map keeps the schema's original
				// spelling for translating back.
				String attrName = attrOrignal.substring(0, attrOrignal.length() - "_C".length());
				b2cSchemaAttributes.add(attrName);
				b2cSchemaAttributesMap.put(attrName, attrOrignal);
			}
		}
	}

	/*
	 * This method builds a comma separated list of the standard schema attributes
	 * of the given object type, using their new names where a mapping exists
	 */
	@LogEntryExitTrace
	private String getCSVOfStandardSchemaAttributesForGetAPI(String objectType) {
		StringBuilder attributes = new StringBuilder();
		List<String> nonStandardAttr = Arrays.asList("groups", "servicePrincipals", "manager");
		try {
			// create attributes csv for select part of get request
			List<String> attrNamesList = getSchema(objectType).getAttributeNames();
			Map<String, String> attrMapping = getAttributeMapping(objectType, "OldToNew");
			for (String attrName : attrNamesList) {
				// Skips groups, servicePrincipals, manager and any EXO_ name. Mapped names are
				// written under their new name, so ["displayName", "manager", "EXO_x"] gives
				// "displayName".
				if (!nonStandardAttr.contains(attrName) && !attrName.startsWith("EXO_")) {
					if (attributes.length() > 0) {
						attributes.append(",")
								.append(attrMapping.containsKey(attrName) ? attrMapping.get(attrName) : attrName);
					} else {
						attributes.append(attrMapping.containsKey(attrName) ? attrMapping.get(attrName) : attrName);
					}
				}
			}
		} catch (Exception e) {
			// On failure the list built so far is returned, which may be empty, and the request
			// still goes out.
			logger.warn("Error occurred while creating csv list of attributes for " + objectType + ": "
					+ e.getMessage());
		}

		return attributes.toString();
	}

	/*
	 * This method initializes the endpoint with actual values for the
	 * requestName passed as parameter
	 */
	@LogEntryExitTrace
	private RequestDetails getRequestDetails(String operation, String identity) {
		String endpoint = null;
		List<String> alreadyMigratedOps = Arrays.asList("groupAggregation", "groupMembership","getGroupObject","deleteGroup", "updateGroup", "getGroupOwners",
				"activateTeams");
		List<String> filterSupportedOps = Arrays.asList("accountAggregation", "groupAggregation");
		List<String> caseSensitiveOps = Arrays.asList("authenticate", "getObject");
		// Migrated operations always go to msGraph. When Graph is not enabled, the configured
		// version may belong to another API, so v1.0 is forced.
		String api = alreadyMigratedOps.contains(operation) ? "msGraph" : configDetails.getAPI();
		String apiVersion = configDetails.getApiVersion();
		if (alreadyMigratedOps.contains(operation) && !configDetails.getUseMSGraphAPI()) {
			apiVersion = "v1.0";
		}

		RequestDetails req = EndpointProvider.getRequestDetails(api, apiVersion, operation);

		// An application attribute named api + "ResourceBase", such as "msGraphResourceBase",
		// overrides the provider's base URL.
		if (Util.isNotNullOrEmpty(getStringAttribute(api + "ResourceBase"))) {
			req.setBaseUrl(getStringAttribute(api + "ResourceBase"));
		}

		endpoint = req.getBaseUrl() + req.getEndpoint();
		
		if (req.getVariables() != null) {
			List<String> variables = Util.csvToList(req.getVariables());
			for (String variable : variables) {
				// Placeholders are written as <Name>. Unlisted variables are left unreplaced in
				// the URL.
				switch (variable) {
				case "Domain":
					endpoint = endpoint.replace("<" + variable + ">", configDetails.getDomain());
					break;
				case "schemaAttributes":
					endpoint = endpoint.replace("<schemaAttributes>", getCSVOfStandardSchemaAttributesForGetAPI(_objectType));
					break;
				case "Identity":
					endpoint = endpoint.replace("<Identity>", identity);
					break;
				case "PageSize":
					endpoint = endpoint.replace("<" + variable + ">", String.valueOf(configDetails.getPageSize()));
					break;
				default:
					break;
				}
			}
			
		}

		// added for extensibility purpose, any user who wishes to expand additional
		// attributes for the object can mention those in schema and this block will
		// unfold it and expand for the object
		if (Util.isNotNullOrEmpty(req.getExpandAPI()) && _schemaAttributes.contains(req.getExpandAPI())) {
			// Only the getGroupObject endpoint carries no query string yet, so "?" starts it.
			// Every other endpoint gets "&" appended.
			if (operation.equalsIgnoreCase("getGroupObject")) {
				endpoint += "?$expand=" + req.getExpandAPI();
			}else {
				endpoint += "&$expand=" + req.getExpandAPI();
			}
		}

		// handles the case of GuestUser
		if (Util.isNotNullOrEmpty(identity)	&& identity.contains("#EXT#") && !operation.equalsIgnoreCase("groupMembership") && !"update".equals(getOperation())) {
			// For a guest name like "a_b.com#EXT#@c.onmicrosoft.com", only "a_b.com" is kept and
			// matched by prefix. Group membership and update requests use the full identity.
			identity = identity.substring(0, identity.indexOf("#EXT#"));
			// single quotes are doubled to keep the OData string literal intact
			String filter = "$filter=startswith(userPrincipalName,'" + identity.replace("'", "''") + "')";
			endpoint += "&" + filter;
		}
		
		// append the configured filter to endpoint
		if (Util.isNotNullOrEmpty(_filter) && filterSupportedOps.contains(operation)) {
			logger.debug("_filter is not null");
			try {
				// Attribute names in the filter are translated only for msGraph. The result is
				// URL-encoded as UTF-8.
				String tempfilter = URLEncoder.encode("msGraph".equals(api) ? AzureUtils.perfromAttributeReplacementForFilter(_filter,_objectType) : _filter,"UTF-8");
				endpoint += "&$filter=" + tempfilter;
			} catch (UnsupportedEncodingException e) {
				// If encoding fails, the filter is left out and the request runs unfiltered.
				logger.warn("Filter encoding failed with error" + e.getMessage());
			}
		}

		req.setEndpoint(endpoint);
		return req;
	}

}
