package eldevan.connector.scim2;
import connector.common.Util;
import connector.common.logging.ConnectorLogger;
import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.TimeZone;

import eldevan.AbstractConnector;
import eldevan.ConnectorException;
import eldevan.Filter;
import eldevan.LoggerUtil;
import eldevan.Partition;
import eldevan.rest.RestApi;
import branobex.scim.common.ListResponse;
import branobex.scim.common.Resource;
import branobex.scim.common.ResourceType;
import branobex.scim.common.SCIMContext;
import branobex.scim.common.SCIMException;
import branobex.scim.mapping.Mapper;
import branobex.service.scim.SchemaPropertyMapping;
import branobex.tools.GeneralException;

/**
 * Contains methods to integrate with SCIM2 version systems
 */

public class SCIM2Connector extends AbstractConnector {
        
 private static final ConnectorLogger log = new ConnectorLogger(SCIM2Connector.class);
        
	/** list of the schema property mappings */
	private List<SchemaPropertyMapping> _schemaPropertyMappingList;

	private Map<String, String> _endpointsByResourceType;

	private String _serverTimeZone;
	private static String UTC_TIMEZONE;
	/**
	 * generates the schema property mapping
	 * @param isDiscoverSchema flag to discover the schema
	 * @param schema schema
	 */
	private void generateSchemaPropertyMapping(boolean isDiscoverSchema,eldevan.Schema schema) {
		// The mappings go into the config and into the connector state, and the state is saved, so
		// both hold the same list before it is logged.
		_schemaPropertyMappingList = getSchemaPropertyMapping(isDiscoverSchema,schema);

		config.setAttribute("schemaPropertyMappings", _schemaPropertyMappingList);
		setConnectorState("schemaPropertyMappings", _schemaPropertyMappingList);
		saveConnectorState();

		for (SchemaPropertyMapping schemProp : _schemaPropertyMappingList) {
			try {
				String effSchemProp = schemProp.toXml();
				log.debug(() -> "Schema property mapping :" + effSchemProp);
			} catch (GeneralException e) {
				// A mapping that cannot be rendered as XML is only logged, and the loop moves on
				// to the next one.
				log.error(() -> "Error generating schema property mapping xml " + e);
			}
		}
	}
	
	public Iterator<Map<String, Object>> iterate(final Partition partition) throws ConnectorException,
			UnsupportedOperationException {

	    log.debug(() -> " Received partitioned aggregation request for partition '" + partition.getName());
		
		LoggerUtil.setOperation(LoggerUtil.opIterateObjects);
		LoggerUtil.setObjectType("account");

		RestApi scimRestApi = null;
		
		Iterator scimIterator = null;

		try {
			scimRestApi = this.getRestService();
			scimIterator = new ScimIterator(scimRestApi, (Filter) (partition.getAttribute("partitionFilter")), (String)(partition.getAttribute("partitionStatement")));
		}
		catch(Exception e) {
			// A retryable failure gets a new access token and then repeats the whole call with the
			// same partition.
			if (isValidForRetry(e)) {
				regenerateAccessToken(e);
				scimIterator = iterate(partition);
			} else {
				log.error(() -> e.getMessage(), e);
				handleException(e);
			}
		} finally {
			// Runs on every exit, including after the retry, so no MDC data from this operation is
			// left on the thread.
			LoggerUtil.clearMDCData();	
		}

		return scimIterator;		
	}

	/*
	 * Formats date to string in specified date format and timezone
	 */
	private String formatDate(Date date) {

		String dateFormat = (String) config.getString("dateEvalFormat");

		if (Util.isNullOrEmpty(dateFormat)) {
			dateFormat = "yyyy-MM-dd'T'HH:mm:ss'Z'";
		}

		String serverTimeZone = (String) config.getString("ServerTimeZone");

		if (Util.isNullOrEmpty(serverTimeZone)) {
			_serverTimeZone = UTC_TIMEZONE;
		}

		final DateFormat df = new SimpleDateFormat(dateFormat, Locale.ENGLISH);
		df.setTimeZone(TimeZone.getTimeZone(_serverTimeZone));

		return df.format(date);

	}
	
	/*
	 * Gets last aggregation date
	 */
	private Object getLastAggregationDate() throws ParseException {

		Object lastAggDate = config.getAttribute("lastAggregationDate_" + getObjectType());


		if(null != lastAggDate) {
			
			String dateFormat = (String) config.getString("dateEvalFormat");

			if (Util.isNullOrEmpty(dateFormat)) {
				dateFormat = "yyyy-MM-dd'T'HH:mm:ss'Z'";
			}

			String serverTimeZone = (String) config.getString("ServerTimeZone");

			if (Util.isNullOrEmpty(serverTimeZone)) {
				_serverTimeZone = UTC_TIMEZONE;
			}

			final DateFormat df = new SimpleDateFormat(dateFormat, Locale.ENGLISH);
			df.setTimeZone(TimeZone.getTimeZone(_serverTimeZone));

			
			// A stored string is returned as it is; only a Date is formatted with the configured
			// pattern and time zone.
			if (lastAggDate instanceof String) {
				return (String)lastAggDate;
			}
			else {
				return df.format((Date)lastAggDate);
			}

		}
		
		// Null when no date has been stored for this object type.
		return lastAggDate;
	}

	/*
	 * Map object type to SCIM object type (SCIM2 endpoints)
	 */
	private String mapObjectTypeToSCIMEndpoint() throws Exception {
		
		if("account".equals(getObjectType()))
			return "Users";
		else if ("group".equals(getObjectType()))
			return "Groups";
		else if (getObjectType().equals("entitlements") ) {
			return "Entitlements";
		} else if (getObjectType().equals("roles") ) {
			return "Roles";
		}else {

			// Only types other than these four fixed names need the ResourceTypes lookup.
			return getEndpointFromResourceTypes(getObjectType());
		}
	}

	/**
	 * Get the endpoint for a resource type.
	 *
	 * @param	resourceType	The type of resource to retrieve the endpoint for
	 * @return	The endpoint to query for the resource type.
	 * @throws Exception
	 */
	private String getEndpointFromResourceTypes(String resourceType)
			throws Exception {

		// Cache all possible values here
		if (_endpointsByResourceType == null) {
			// Built once on the first lookup and then reused for the life of this instance.
			_endpointsByResourceType = new HashMap<String, String>();
			SCIM2Context scimContext = getSCIMContext(false);
			ListResponse resourceTypes = scimContext.getResourceTypes();
			for (ResourceType type : resourceTypes.getResources()) {
				String endpoint = type.getEndpoint();
				// A leading slash is dropped, so "/Users" is stored as "Users".
				if (endpoint.startsWith("/")) {
					endpoint = endpoint.substring(1);
				}
				_endpointsByResourceType.put(type.getName(), endpoint);
			}
		}

		String endpoint = _endpointsByResourceType.get(resourceType);
		if (endpoint == null) {
			// A name the server does not list is an error here, not a null.
			throw new ConnectorException("No endpoint found for resource type - " + resourceType);
		}

		return endpoint;
	}
	
	public List<String> getSplitedAttributeName(String attrName) {
		List<String> subAttribute = null;
		// Null unless the name has at least one dot: "name.givenName" gives [name, givenName], and
		// "userName" gives null.
		if(Util.isNotNullOrEmpty(attrName)) {
			String[] formAttr = attrName.split("\\.");
			int noAttr = formAttr.length;
			if(noAttr >= 2) {
				subAttribute = new ArrayList<String>();
				for(int count=0;count < noAttr;count++) {
					subAttribute.add(formAttr[count]);
				}
			}
		}
		return subAttribute;
	}

	/*
	 *  Build Resource object from Mappers
	 */
	private Map<String, Object> buildROfromResource(Resource resource, SCIMContext scimContext) {
		Map<String, Object> resourceMap = new HashMap<String, Object>();

		try {
			String identityAttribute=config.getSchema(getObjectType()).getIdentityAttribute();
			Mapper scimMapper = new SCIM2ConnectorMapper(scimContext,getSCIMConfiguration(),identityAttribute);
			try {
				scimMapper.apply(resource.getMeta().getResourceType(), resource, resourceMap);
			}catch(Exception e) {
				log.error(() -> "Error occurred applying Schema mapping, try to discover Schema attributes");
				throw e;
			}
			
			// Formatting runs on the mapped values before unescaping, and any failure in these
			// steps becomes a ConnectorException.
			formatRO(resourceMap,resource.getMeta().getResourceType());
			
			//unescaping
			resourceMap= SCIM2ConnectorUtility.unescapeRO(resourceMap);
		} catch (Exception e) {
			throw new ConnectorException(e);
		}

		return resourceMap;

	}
	
	
	/**
	 * Prefixes display names with their type, removes attributes missing from the
	 * schema and sets the disabled flag.
	 *
	 * @param resourceObject resource object to format
	 * @param resourceType SCIM resource type of the object
	 * @throws SCIMException if no schema is found for the resource type
	 */
	private void formatRO(Map<String,Object> resourceObject, String resourceType) throws SCIMException {
		// An empty map is left as it is and gets no disabled flag.
		if(!Util.isEmpty(resourceObject)) {
			if((getObjectType().equals("entitlements") || getObjectType().equals("roles") || getObjectType().equals("group"))
					&& resourceObject.containsKey("type")) {
				String displayName = (String)resourceObject.get("displayName");
				String type = (String)resourceObject.get("type");
				if(Util.isNotNullOrEmpty(type) && Util.isNotNullOrEmpty(displayName)) {
					// With type "Role" and displayName "Admin" the result is "Role#Admin". This
					// runs before the schema filter, so it still happens when "type" is then
					// removed.
					displayName = type+"#"+displayName;
					resourceObject.put("displayName", displayName);
				}
			}
			
			// The schema is chosen by the resource's own type, which can differ from the object
			// type being aggregated.
			eldevan.Schema schema = config.getSchema(getObjectTypeFromSCIMResource(resourceType));
			
			if (schema == null) {
				log.error(() -> "Schema not found for ResourceType:" + resourceType);
				throw new SCIMException("Schema not found for ResourceType:"+ resourceType);
			}
			
			List schemaAttributeNames = schema.getAttributeNames();
			// The keys are copied first, so entries can be removed from the map while looping over
			// them.
			Set<String> resourceObjectKeys = new HashSet<String>(resourceObject.keySet());
			if(schemaAttributeNames != null && !Util.isEmpty(resourceObjectKeys)) {
				for(String resourceKey : resourceObjectKeys) {
					if(!schemaAttributeNames.contains(resourceKey)) {
						resourceObject.remove(resourceKey);
					}
				}
			}
			
			if(resourceObject.containsKey("active")) {
				Boolean active = Util.otob(resourceObject.get("active"));
				//Inverse active flag
				resourceObject.put("*disabled*", new Boolean(!active));
			} else {
				// A resource without "active" is marked disabled.
				resourceObject.put("*disabled*", new Boolean(true));
			}
		}
		
	}
	

	/**
	 * This method inbuit creates the aggregation query.
	 * 
	 * @param url query built until now
	 * @return url query built after addition of filters
	 */
	public StringBuffer formAggregationQuery(StringBuffer url) {
		
		Map<String,List<String>> schemaUrnAttibutes = getSchemaAttributes();
		Set<String> attribuetNames = schemaUrnAttibutes.keySet();
		
		// building attributes filter
		String attributesFilter = "attributes=";
		List<String> attrNameWithSchemaUrn = new ArrayList<String>();
		// "meta" is always requested first.
		attrNameWithSchemaUrn.add("meta");
		for(String attrName : attribuetNames) {
			String schemaName = findAttributeSchemaUrn(attrName);
			if(Util.isNotNullOrEmpty(schemaName)) {
				// With schema URN "u", attribute "userName" is requested as "u:userName".
				attrNameWithSchemaUrn.add(schemaName+":"+attrName);
			}else {
				attrNameWithSchemaUrn.add(attrName);
			}
		} 
		String attrList = Util.listToCsv(attrNameWithSchemaUrn);
		if(Util.isNotNullOrEmpty(attrList)) {
			attrList = attrList.replace(" ", "");
			attributesFilter = attributesFilter.concat(attrList);
		}
				
		// The buffer passed in is changed in place and also returned. The "&" assumes it already
		// holds a query string.
		url = url.append("&"+attributesFilter);
		
		return url;
		
	}
	
}
