package eldevan.connector.oraclefusionhcm;

import com.google.gson.Gson;
import com.google.gson.JsonElement;
import connector.common.LoggingUtil;
import connector.common.Util;
import connector.sdk.webservices.EndpointConfig;
import connector.sdk.webservices.WebServicesSdkConstants;
import connector.sdk.webservices.auth.impl.BasicAuthentication;
import connector.sdk.webservices.builder.EndpointConfigBuilder;
import connector.sdk.webservices.resource.Resource;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

/**
 * OracleFusionHCMUtil for all util method
 *
 */
public class OracleFusionHCMUtil {

	private static final Class<OracleFusionHCMUtil> CLASS = OracleFusionHCMUtil.class;


	/**
	 * Orders work relationships by the effective start date of their first assignment.
	 *
	 */
	private static class WorkRelationShipComparator implements Comparator<WorkRelationShipPojo> {
		@Override
		public int compare(WorkRelationShipPojo wrPojo1, WorkRelationShipPojo wrPojo2) {
			// Index 0 needs a non-empty assignment list. filterWorkRelationship only keeps
			// relationships with at least one assignment, sorted by start date, so this is the
			// earliest active or suspended assignment.
			Date date1 = wrPojo1.getAssignments().get(0).getEffectiveStartDate();
			Date date2 = wrPojo2.getAssignments().get(0).getEffectiveStartDate();
			// Returns -1 only when both dates are set and the first is earlier. Otherwise it
			// returns 1, including for equal or missing dates, and never returns 0.
			if (date1 != null && date2 != null && date1.before(date2)) {
				return -1;
			}
			return 1;
		}
	}


	/**
	 * Keeps only the entries of the account map that are in the account schema, plus the disabled flag.
	 *
	 * @param accountMap
	 * @param attributes
	 * @return the filtered account map
	 */
	public static Map<String, Object> checkROWithAccountSchema(Map<String, Object> accountMap, Map<String, Object> attributes) {
		List<String> schemaAttrs = (List<String>) attributes.get("accountSchemaAttributeNames");
		HashMap<String, Object> newAccountMap = new HashMap<>();
		accountMap.entrySet().forEach(entry -> {
			// The disabled flag is kept even though it is not a schema attribute. The result is a
			// new map, and accountMap is not changed.
			if (schemaAttrs.contains(entry.getKey()) || entry.getKey().equals("*disabled*")) {
				newAccountMap.put(entry.getKey(), entry.getValue());
			}
		});
		return newAccountMap;
	}
	
	/**
	 * Copies the configured, non-empty sub resource attributes of the person onto the account.
	 * 
	 * @param newAccountMap
	 * @param userNameAndSubResources
	 * @param configuredSubResourcesAttribute
	 */
	public static void addSubResourceAttributeToRo(Map<String, Object> newAccountMap, Map<String, Resource> userNameAndSubResources, Set<String> configuredSubResourcesAttribute) {
		// Accounts without a matching PERSON_NUMBER entry are left unchanged.
		Resource subResource = userNameAndSubResources.get(newAccountMap.get("PERSON_NUMBER"));
		if (subResource != null) {
			for (String subAttribute : configuredSubResourcesAttribute) {
				// Null or blank sub resource values are skipped, so they never overwrite values
				// already on the account.
				if (subResource.get(subAttribute) != null && !Util.isNothing(subResource.get(subAttribute).toString())) {
					newAccountMap.put(subAttribute, subResource.get(subAttribute));
				}
			}
		}
	}

	/**
	 * Copies the user name of the person onto the account.
	 * 
	 * @param newAccountMap
	 * @param userNameMap
	 */
	public static void addUserNameToRo(Map<String, Object> newAccountMap, Map<String, Resource> userNameMap) {

		Resource subResource = userNameMap.get(newAccountMap.get("PERSON_NUMBER"));
		if (subResource != null) {
			String userName = (String) subResource.get("USER_NAME");
			// A blank user name is not copied.
			if (userName != null && !Util.isNothing(userName)) {
				newAccountMap.put("USER_NAME", userName);
			}
		}
	}
	
	/**
	 * Copies the first manager name of the person onto the account.
	 * 
	 * @param newAccountMap
	 * @param userNameMap
	 */
	public static void addManagerNameToRo(Map<String, Object> newAccountMap, Map<String, Resource> userNameMap) {

		Resource subResource = userNameMap.get(newAccountMap.get("PERSON_NUMBER"));
		if (subResource != null) {
			List<String> managerName = (List<String>) subResource.get("Manager_Name");
			if (!Util.isEmpty(managerName)) {
				
				newAccountMap.put("Manager_Name", managerName.get(0));
			}
			
			
		}
	}

	/**
	 * Builds the endpoint config for fetching user names from the user accounts API.
	 *
	 * @param attributes
	 * @param query
	 * @param timeout
	 * @return the endpoint config
	 */
	protected static EndpointConfig createUserNameEndpointConfig(final Map<String, Object> attributes, StringBuilder query, final int timeout) {
		LoggingUtil.debug(CLASS, "Creating endpoint config for aggregation of username", null);
		String endPointUrl = null;
		final StringBuilder endPointBuilder = new StringBuilder((String) attributes.get("url"));
		endPointBuilder.append("/hcmRestApi/resources/latest/userAccounts");
		endPointBuilder.append("?");
		// The query is appended as given, so it must already be URL encoded.
		endPointBuilder.append(query);
		endPointUrl = endPointBuilder.toString();
		LoggingUtil.debug(CLASS, "URL for fetching username {0}",endPointUrl);

		final Map<String,String> headers = new HashMap<String, String>();
		headers.put("REST-Framework-Version", "2");

		// Results are read from the items array of the response and mapped with the mapping placed
		// in attributes.
		return new EndpointConfigBuilder("Account AggregationAccount Aggregation",
				"Account Aggregation").httpMethod(WebServicesSdkConstants.HTTP_METHOD.GET)
						.url(endPointUrl).authenticationProvider(new BasicAuthentication((String) attributes.get("username"), (String) attributes.get("password")))
						.attributeMapping((Map<String, String>) attributes.get("attributeMappings")).rootPath("items").headers(headers).sslOptions(getSslOptionMap(timeout)).build();
		}

	/**
	 * Builds the endpoint config for fetching manager names from the public workers API.
	 *
	 * @param attributes
	 * @param query
	 * @param timeout
	 * @return the endpoint config
	 */
	protected static EndpointConfig createManagerNameEndpointConfig(final Map<String, Object> attributes, StringBuilder query, final int timeout) {
		LoggingUtil.debug(CLASS, "Creating endpoint config for aggregation of manager name", null);
		String endPointUrl = null;
		final StringBuilder endPointBuilder = new StringBuilder((String) attributes.get("url"));
		endPointBuilder.append("/hcmRestApi/resources/latest/publicWorkers");
		endPointBuilder.append("?");
		endPointBuilder.append(query);
		endPointUrl = endPointBuilder.toString();
		LoggingUtil.debug(CLASS, "URL for fetching manager name {0}",endPointUrl);

		final Map<String,String> headers = new HashMap<String, String>();
		headers.put("REST-Framework-Version", "2");

		return new EndpointConfigBuilder("Account AggregationAccount Aggregation",
				"Account Aggregation").httpMethod(WebServicesSdkConstants.HTTP_METHOD.GET)
						.url(endPointUrl).authenticationProvider(new BasicAuthentication((String) attributes.get("username"), (String) attributes.get("password")))
						.attributeMapping((Map<String, String>) attributes.get("attributeMappings")).rootPath("items").headers(headers).sslOptions(getSslOptionMap(timeout)).build();
		}
	
	/**
	 * Sets the attribute mapping used for the user accounts API.
	 * 
	 * @param attributes
	 * @param originalAttrMapping
	 */
	protected static void setAttributeMappingForUserNameWorkersAPI(final Map<String, Object> attributes, final Map<String, String> originalAttrMapping) 
	{
		final Map<String, String> attributeMapping = new HashMap<>();
		attributeMapping.put("USER_NAME", "Username");
		// A PERSON_NUMBER mapping is required because the results are looked up by PERSON_NUMBER.
		// It falls back to PersonNumber when the original mapping has none.
		attributeMapping.put("PERSON_NUMBER",originalAttrMapping.get("PERSON_NUMBER"));
		if(attributeMapping.get("PERSON_NUMBER") == null){
			attributeMapping.put("PERSON_NUMBER", "PersonNumber");
		}
		// This overwrites attributeMappings in the shared attributes map.
		// createUserNameEndpointConfig reads it from there, so this must run before that call.
		attributes.put("attributeMappings", attributeMapping);
	}
	
	/**
	 * Sets the attribute mapping used for the public workers API.
	 * 
	 * @param attributes
	 * @param originalAttrMapping
	 */
	protected static void setAttributeMappingForManagerNamePublicWorkersAPI(final Map<String, Object> attributes, final Map<String, String> originalAttrMapping) 
	{
		final Map<String, String> attributeMapping = new HashMap<>();
		// The JSONPath filter can match several primary assignments and yields a list.
		// addManagerNameToRo therefore reads it as a list and takes the first name.
		attributeMapping.put("Manager_Name", "assignments[?(@.PrimaryAssignmentFlag==true)].ManagerName");
		attributeMapping.put("PERSON_NUMBER",originalAttrMapping.get("PERSON_NUMBER"));
		if(attributeMapping.get("PERSON_NUMBER") == null){
			attributeMapping.put("PERSON_NUMBER", "PersonNumber");
		}
		// This overwrites attributeMappings. createManagerNameEndpointConfig reads the mapping
		// from here, so this must run first.
		attributes.put("attributeMappings", attributeMapping);
	}
	
	/**
	 * Returns the fixed query parameters, ending with the start of the filter parameter.
	 * 
	 * @return the partial query
	 */
	protected static StringBuilder getPartialQueryString() 
	{
		// q= comes last so the encoded filter can be appended directly. A new builder is returned
		// on each call, so callers can append to it freely.
		StringBuilder partialQueryString = new StringBuilder("expand=all&onlyData=true&limit=499&q=");
		return partialQueryString;
	}
	
	/**
	 * Appends the URL-encoded person number filter to the partial query.
	 * 
	 * @param workerIdList
	 * @param partialQuery
	 * @return the final query
	 */
	protected static StringBuilder prepareFinalQueryForUserName(final List<String> workerIdList, final StringBuilder partialQuery) 
	{
		final StringBuilder idListQuery = new StringBuilder();
		idListQuery.append("PersonNumber in ('");
		// For ids 1 and 2 this gives PersonNumber in ('1','2'). An empty list gives PersonNumber
		// in ('').
		idListQuery.append(workerIdList.stream().collect(Collectors.joining("','")));
		idListQuery.append("')");
		LoggingUtil.debug(CLASS, "Fetching user name/ manager name for id's : {0} ",idListQuery.toString());
		final StringBuilder finalQuery = new StringBuilder();
		try {
			// URL encoding turns that filter into PersonNumber+in+%28%271%27%2C%272%27%29. The
			// endpoint builders append the query without encoding it again.
			finalQuery.append(partialQuery).append(URLEncoder.encode(idListQuery.toString(), "UTF-8"));
		} catch (UnsupportedEncodingException e1) {
			// On failure the returned query is empty, without the partial query.
			LoggingUtil.error(CLASS, "Error while encodding query param - {0}.", idListQuery);
		}
		return finalQuery;
	}
	
	/**
	 * Keeps the workers that still have work relationships after filtering for the aggregation type.
	 * 
	 * @param activeWorkerResourceList
	 * @param aggregatePendingAndNonWorkers
	 * @param aggregationType
	 * @return the kept workers
	 */
	protected static List<Resource> filterWorkers(final List<Resource> activeWorkerResourceList, final boolean aggregatePendingAndNonWorkers, final String aggregationType) 
	{
		final List<Resource> activeWorkerRoList = new ArrayList<>();
		LoggingUtil.debug(CLASS, "Workers resource list size- BEFORE FILTER- {0}",activeWorkerResourceList.size());
		for(final Resource ro : activeWorkerResourceList){
			LoggingUtil.debug(CLASS, "Filtering of {0} and AggregationType - {1}",ro.get("PERSON_NUMBER"), aggregationType);
			List<WorkRelationShipPojo> filteredWorkRelationshipList = new ArrayList<>();
			// Any other aggregation type leaves the list empty, so the worker is discarded.
			if("activeData".equals(aggregationType)){
				filterWorkRelationship(ro,filteredWorkRelationshipList,aggregatePendingAndNonWorkers);
			}else if("pastData".equals(aggregationType)){
				filterTerminatedWorkRelationship(ro,filteredWorkRelationshipList,aggregatePendingAndNonWorkers);
			}

			if (!Util.isEmpty(filteredWorkRelationshipList)) {
				WorkRelationShipComparator wrComparator = new WorkRelationShipComparator();
				// The ascending sort followed by the reverse puts the relationship with the latest
				// first-assignment start date at the head of the list.
				Collections.sort(filteredWorkRelationshipList, wrComparator);
				Collections.reverse(filteredWorkRelationshipList);
				// This replaces the raw relationship maps read by the filter step with the
				// filtered pojo list under the same key.
				ro.put("TEMP_WORKERS_ATTR_ASSIGNMENTS", filteredWorkRelationshipList);
				activeWorkerRoList.add(ro);
			}
			else {
				LoggingUtil.debug(CLASS, "Discarding worker after filteration steps - {0} and AggregationType -",ro, aggregationType);
				
			}
		}
		LoggingUtil.debug(CLASS, "Workers resource list size- AFTER FILTER- {0}",activeWorkerRoList.size());
		return activeWorkerRoList;
}

/**
 * Adds the work relationships of the worker that have active or suspended assignments.
 *
 * @param ro
 * @param filteredWorkRelationshipList
 * @param aggregatePendingAndNonWorkers
 * @return the filtered work relationships
 */

	protected static List<WorkRelationShipPojo> filterWorkRelationship(final Resource ro,
			List<WorkRelationShipPojo> filteredWorkRelationshipList, final boolean aggregatePendingAndNonWorkers) {
		List<Map<String, String>> workRelationshipList = null;
		workRelationshipList = (List<Map<String, String>>) ro.get("TEMP_WORKERS_ATTR_ASSIGNMENTS");
		if (!Util.isEmpty(workRelationshipList)) {
			for (Map<String, String> entry : workRelationshipList) {
				// The map is turned into a Gson tree and bound to the pojo, so the map keys must
				// match the pojo field names.
				Gson gson = new Gson();
				JsonElement jsonElement = gson.toJsonTree(entry);
				WorkRelationShipPojo workRelationShipPojo = gson.fromJson(jsonElement, WorkRelationShipPojo.class);
				// Status matching ignores case. Relationships with no active or suspended
				// assignment are dropped below.
				List<WorkRelationShipPojo.AssignementPojo> filteredAssignmentList = workRelationShipPojo.getAssignments().stream()
						.filter(x -> x.getAssignmentStatusType().equalsIgnoreCase("ACTIVE")
								|| x.getAssignmentStatusType().equalsIgnoreCase("SUSPENDED"))
						.collect(Collectors.toList());
				Collections.sort(filteredAssignmentList,
						Comparator.comparing(WorkRelationShipPojo.AssignementPojo::getEffectiveStartDate));

				if (!Util.isEmpty(filteredAssignmentList)) {
					workRelationShipPojo.setAssignments(filteredAssignmentList);
					// Worker types "P" and "N" are kept only when pending and non-workers are
					// aggregated.
					if (aggregatePendingAndNonWorkers) {
						filteredWorkRelationshipList.add(workRelationShipPojo);
					} else if (!workRelationShipPojo.getWorkerType().equalsIgnoreCase("P")
							&& !workRelationShipPojo.getWorkerType().equalsIgnoreCase("N")) {
						{
							filteredWorkRelationshipList.add(workRelationShipPojo);
						}
					}
				}
			}
		}
		// This is the same list the caller passed in, with matches appended.
		return filteredWorkRelationshipList;
	}


}
