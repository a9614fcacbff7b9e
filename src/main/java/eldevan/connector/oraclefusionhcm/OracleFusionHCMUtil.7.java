package eldevan.connector.oraclefusionhcm;

import com.google.gson.Gson;
import com.google.gson.JsonElement;
import connector.common.LoggingUtil;
import connector.common.Util;
import connector.sdk.webservices.EndpointConfig;
import connector.sdk.webservices.ExecutionMediator;
import connector.sdk.webservices.exception.WebServicesSdkException;
import connector.sdk.webservices.resource.Resource;
import java.math.BigDecimal;
import java.text.ParseException;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class OracleFusionHCMUtil {

	/** Class object for logging */
	private static final Class<OracleFusionHCMUtil> CLASS = OracleFusionHCMUtil.class;

	
	/**
	 * Performs aggregation to fetch assignment sub-resource attributes for the given persons.
	 * 
	 * @param itr - Iterator to the list of accounts fetched. 
	 * @param attributes - Aggregation attribute map  
	 * @param userNameAndSubResources - Holder for the fetched sub-resources, keyed by person number
	 */
	@SuppressWarnings("unchecked")
	public static void getSubResourceAttributes(Iterator<Resource> itr, Map<String, Object> attributes,
			Map<String, Resource> userNameAndSubResources) {
		Map<String, Object> attributeMapping = new HashMap<>();
		Map<String, Object> tempAttrMapping = (Map<String, Object>) attributes.get("attributeMappings");

		// Preparing attribute mapping for sub-resource
		if (!tempAttrMapping.containsKey("Manager_Name")) {
			attributeMapping.put("Manager_Name",
					"['urn:scim:schemas:extension:fa:2.0:faUser'].workerInformation.manager");
			attributeMapping.put("Business_Unit_Name",
					"['urn:scim:schemas:extension:fa:2.0:faUser'].workerInformation.businessUnit");
			attributeMapping.put("Department_Name",
					"['urn:scim:schemas:extension:fa:2.0:faUser'].workerInformation.department");
			attributeMapping.put("Job_Name", "['urn:scim:schemas:extension:fa:2.0:faUser'].workerInformation.job");
			attributeMapping.put("USER_NAME", "userName");
			attributeMapping.put("PERSON_NUMBER",
					"['urn:scim:schemas:extension:fa:2.0:faUser'].workerInformation.personNumber");
		} else {
			attributeMapping.put("USER_NAME", "userName");
			attributeMapping.put("Manager_Name", (String) tempAttrMapping.get("Manager_Name"));
			attributeMapping.put("Business_Unit_Name", (String) tempAttrMapping.get("Business_Unit_Name"));
			attributeMapping.put("Department_Name", (String) tempAttrMapping.get("Department_Name"));
			attributeMapping.put("Job_Name", (String) tempAttrMapping.get("Job_Name"));
			attributeMapping.put("PERSON_NUMBER",
					"['urn:scim:schemas:extension:fa:2.0:faUser'].workerInformation.personNumber");
		}

		// Point the attribute mapping to the sub-resource attributes while the sub-resource is fetched
		attributes.put("attributeMappings", attributeMapping);
		
		// Query for sub-resource
		StringBuilder filterSubResource = new StringBuilder("?filter=");
		// With an empty iterator no request is made and the holder map is unchanged, though the
		// mapping is still swapped and restored.
		while (itr.hasNext()) {
			filterSubResource.append("urn:scim:schemas:extension:fa:2.0:faUser:PersonNumber eq ").append("\"")
					.append(itr.next().get("PERSON_NUMBER")).append("\"");
			
			// Join person filters until the filter reaches its length limit
			if (itr.hasNext() && filterSubResource.length() < 3500) {
				filterSubResource.append(" or ");
			} else {
				LoggingUtil.trace(CLASS, "Fetching sub-resource attributes for person :{0} ", new Object[] {filterSubResource});
				
				// Strip the "?filter=" prefix
				StringBuilder filter = new StringBuilder(filterSubResource.substring(8, filterSubResource.length()));
				EndpointConfig aggEp = createSCIMUsersEndpointConfig(attributes, filter);

				List<Resource> follwingSCIMUsers = getEmployeeSubResource(attributes, aggEp);
				// Results are keyed by PERSON_NUMBER, which is why that mapping is set in both
				// branches. A later result with the same number overwrites an earlier one.
				follwingSCIMUsers.stream().forEach(scimUser -> userNameAndSubResources
						.put((String) scimUser.get("PERSON_NUMBER"), scimUser));

				//Reset the query
				filterSubResource = new StringBuilder("?filter=");
			}
		}
		// Restore the original attribute mapping
		attributes.put("attributeMappings", tempAttrMapping);
	}
	
	/**
	 * Make the API call for getting assignment attributes and return the response 
	 * @param attributes
	 * @param aggEp
	 * @return List<Resource> 
	 */
	private static List<Resource> getEmployeeSubResource(Map<String, Object> attributes, EndpointConfig aggEp) {
		List<Resource> follwingSCIMUsers = null;
		try (ExecutionMediator executionMediator = new ExecutionMediator(attributes)) {
			follwingSCIMUsers = executionMediator.processEndpoint(aggEp, null, null);
		} catch (Exception exception) {
			LoggingUtil.error(CLASS, "Exception while aggregation : ", new Object[] { exception });
			if (exception instanceof WebServicesSdkException) {
				Throwable sdkexception = exception.getCause();
				handleConnectorException(sdkexception);
			}
			// For an SDK exception, its cause is handled first and then the exception itself. If
			// neither call ends the method, null is returned.
			handleConnectorException(exception);
		}
		return follwingSCIMUsers;
	}

	

	/**
	 * This method parses the work relationships and return the latest WR for the
	 * effective date
	 * 
	 * @param futureResources
	 */
	@SuppressWarnings("unchecked")
	protected static WorkRelationShipPojo getLastestWorkRelationShip(Map<String, Object> futureResources) {
		List<Map<String, Object>> workRelationships = (List<Map<String, Object>>) futureResources
				.get("TEMP_WORKERS_ATTR_ASSIGNMENTS");
		if (!Util.isEmpty(workRelationships)) {
			Object workRelationshipObject = workRelationships.get(0);
			// A list whose first element is already a WorkRelationShipPojo is taken as already
			// sorted and left in place.
			if (!(workRelationshipObject instanceof WorkRelationShipPojo)) {
				// Sort by start date, latest first
				Collections.sort(workRelationships, new Comparator<Map<String, Object>>() {

					@Override
					public int compare(Map<String, Object> o1, Map<String, Object> o2) {
						Date date1 = null;
						Date date2 = null;
						try {
							date1 = OracleFusionHCMConstants.QUERY_DATE_FORMATTER.parse((String) o1.get("StartDate"));
							date2 = OracleFusionHCMConstants.QUERY_DATE_FORMATTER.parse((String) o2.get("StartDate"));
						} catch (ParseException e) {
							LoggingUtil.error(CLASS,
									new StringBuilder("Error while parsing date :").append(e.getMessage()).toString(),
									null);
						}

						// Reversed arguments give a descending order, so index 0 holds the latest
						// start date.
						return date2.compareTo(date1);

					}

				});
			}
		}
		Gson gson = new Gson();
		// The map is turned into a WorkRelationShipPojo through a Gson JSON tree, so the map keys
		// must match the pojo's field names.
		JsonElement jsonElement = gson.toJsonTree(workRelationships.get(0));
		WorkRelationShipPojo workRelationShip = gson.fromJson(jsonElement, WorkRelationShipPojo.class);
		return workRelationShip;
	}

	@SuppressWarnings({ "unchecked", "rawtypes" })
	public static void putFutureAttributesForFutureRecord(String personNumber, Map<String, Object> accountMap,
			Map<String, Resource> futureResources, boolean useWorkersApi, boolean isFutureHireRecord) {
		if (useWorkersApi) {
			Map<String, Object> personData = (Map<String, Object>) futureResources.get(personNumber);
			List<Map<String, Object>> workRelationships = (List<Map<String, Object>>) personData
					.get("TEMP_WORKERS_ATTR_ASSIGNMENTS");
			if (!Util.isEmpty(workRelationships)) {
				// A single work relationship needs no sorting.
				if (workRelationships.size() > 1) {

					Object workRelationshipObject = workRelationships.get(0);
					if (!(workRelationshipObject instanceof WorkRelationShipPojo)) {
						// Sort by start date, latest first
						Collections.sort(workRelationships, new Comparator<Map<String, Object>>() {

							@Override
							public int compare(Map<String, Object> o1, Map<String, Object> o2) {
								Date date1 = null;
								Date date2 = null;
								try {
									date1 = OracleFusionHCMConstants.QUERY_DATE_FORMATTER.parse((String) o1.get("StartDate"));
									date2 = OracleFusionHCMConstants.QUERY_DATE_FORMATTER.parse((String) o2.get("StartDate"));
								} catch (ParseException e) {
									LoggingUtil.error(CLASS, new StringBuilder("Error while parsing date :")
											.append(e.getMessage()).toString(), null);
								}

								return date2.compareTo(date1);

							}

						});
					}

				}
				Gson gson = new Gson();
				JsonElement jsonElement = gson.toJsonTree(workRelationships.get(0));
				WorkRelationShipPojo workRelationShip = gson.fromJson(jsonElement, WorkRelationShipPojo.class);

				// The future date is the day before the assignment becomes effective
				Date effectiveStartDate = workRelationShip.getAssignments().get(0).getEffectiveStartDate();
				Calendar cal = Calendar.getInstance();
				cal.setTime(effectiveStartDate);
				// Calendar rolls over month and year, so a start on the 1st gives the last day of
				// the previous month.
				cal.add(Calendar.DATE, -1);
				Date futureDate = cal.getTime();
				String strDate = OracleFusionHCMConstants.formatter.format(futureDate);
				accountMap.put("FUTURE_DATE", strDate);
				if (isFutureHireRecord) {
					accountMap.put("FUTURE_ACTION", "HIRE");
				} else {
					accountMap.put("FUTURE_ACTION", "TERMINATION");
				}
				// Both termination dates take the future date, for hire records as well as
				// terminations.
				accountMap.put("TERMINATION_DATE", strDate);
				accountMap.put("ASSIGNMENT_TERMINATION_DATE", strDate);
				accountMap.put("LEGAL_ENTITY_ID", workRelationShip.getLegalEntityId());
				accountMap.put("HIRE_DATE", OracleFusionHCMConstants.formatter.format(workRelationShip.getStartDate()));

			} else {
				if (isFutureHireRecord) {
					accountMap.put("FUTURE_ACTION", "HIRE");
				} else {
					accountMap.put("FUTURE_ACTION", "TERMINATION");
				}
				// With no work relationships, the FUTURE_DATE already in the future record is used
				// as is.
				accountMap.put("FUTURE_DATE",
						((HashMap) futureResources.get(personNumber)).get("FUTURE_DATE"));
			}
		} else {
			accountMap.put("FUTURE_ACTION",
					((HashMap) futureResources.get(personNumber)).get("FUTURE_ACTION"));
			accountMap.put("FUTURE_DATE",
					((HashMap) futureResources.get(personNumber)).get("FUTURE_DATE"));
		}
		// The future record is consumed, so a later lookup for the same person no longer finds it.
		futureResources.remove(personNumber);
	}
	
	/**
	 * For active persons, populates the active assignment values and, when a future hire, conversion or
	 * termination record exists for the person, copies its future action and date into the record.
	 *  
	 * @param personNumber
	 * @param newAccountMap
	 * @param futureHiringResources
	 * @param futureConvertedResource
	 * @param futureTerminatedResource
	 * @param activeWorkerIDs
	 * @param useWorkersApi
	 */
	@SuppressWarnings("unchecked")
	public static void processActiveRO(String personNumber, Map<String, Object> newAccountMap,
			Map<String, Resource> futureHiringResources, Map<String, Resource> futureConvertedResource,
			Map<String, Resource> futureTerminatedResource, Set<String> activeWorkerIDs, boolean useWorkersApi) {

		setActiveAssignmentValues(newAccountMap, useWorkersApi);

		// Only one future record is applied, in the order hiring, converted, terminated. Only the
		// converted map may be null.
		if (futureHiringResources.containsKey(personNumber)) {
			Map<String, Object> map = (Map<String, Object>) futureHiringResources.get(personNumber);
			LoggingUtil.debug(CLASS,
					"Found active as well as future hiring person record for ID {0}:  Active : {1} Future:{2}",
					new Object[] { personNumber, newAccountMap, map });

			putFutureAttributesForFutureRecord(personNumber, newAccountMap, futureHiringResources, useWorkersApi, true);
		} else if (futureConvertedResource != null && futureConvertedResource.containsKey(personNumber)) {
			Map<String, Object> map = (Map<String, Object>) futureConvertedResource.get(personNumber);
			LoggingUtil.debug(CLASS,
					"Found active as well as future converted person record for ID {0}:  Active : {1} Future:{2}",
					new Object[] { personNumber, newAccountMap, map });

			putFutureAttributesForFutureRecord(personNumber, newAccountMap, futureConvertedResource, useWorkersApi,
					true);

		} else if (futureTerminatedResource.containsKey(personNumber)) {
			Map<String, Object> map = (Map<String, Object>) futureTerminatedResource.get(personNumber);
			LoggingUtil.debug(CLASS,
					"Found active as well as future Terminating person record for ID {0}:  Active : {1} Future:{2}",
					new Object[] { personNumber, newAccountMap, map });
			putFutureAttributesForFutureRecord(personNumber, newAccountMap, futureTerminatedResource, useWorkersApi,
					false);

		}

		// Add the person number to the list of active workers
		activeWorkerIDs.add(personNumber);

	}
	
	/**
	 * This method sets the latest assignment values for the past worker and marks the record as disabled,
	 * unless the assignment is still active.
	 * @param newAccountMap
	 */
	@SuppressWarnings("unchecked")
	public static void processPastRO(Map<String, Object> newAccountMap) {
		setLatestAssignmentValuesForPastWorker(newAccountMap, false);
		String assignmentStatus = (String) newAccountMap.get("ASSIGNMENT_STATUS");
		// A past record whose assignment is still active stays enabled and gets a pending
		// termination dated at the assignment's effective start date.
		if ("ACTIVE".equalsIgnoreCase(assignmentStatus)) {
			newAccountMap.put("*disabled*", false);
			newAccountMap.put("FUTURE_ACTION", "TERMINATION");
			newAccountMap.put("FUTURE_DATE",
					newAccountMap.get(EmployeeAttribute.ASSIGNMENT_EFFECTIVE_START_DATE.toString()));
		} else {
			newAccountMap.put("*disabled*", true);
		}
	}

	public static void processPastWorkersRO(Map<String, Object> newAccountMap, boolean useWorkersApi) {
		setLatestAssignmentValuesForPastWorker(newAccountMap, useWorkersApi);
		String assignmentStatus = (String) newAccountMap.get("ASSIGNMENT_STATUS");
		if ("ACTIVE".equalsIgnoreCase(assignmentStatus)) {
			newAccountMap.put("*disabled*", false);
			newAccountMap.put("FUTURE_ACTION", "TERMINATION");
			// Unlike processPastRO, the termination here is dated at the assignment's effective
			// end date.
			newAccountMap.put("FUTURE_DATE", newAccountMap.get("ASSIGNMENT_EFFECTIVE_END_DATE"));
		} else {
			newAccountMap.put("*disabled*", true);
		}

	}
	
	/**
	 * The method converts floating point values in list attributes to plain decimal strings and converts
	 * the attribute values, except the assignment holders, to strings.
	 * 
	 * @param accountMap
	 */
	@SuppressWarnings("unchecked")
	public static void formatRoForDecimalNumber(Map<String, Object> accountMap) {
		// setValue on an entry only replaces values and makes no structural change, so calling it
		// during forEach is allowed.
		accountMap.entrySet().forEach((entry) -> {
			Object value = entry.getValue();
			if (value instanceof List<?>) {
				List<Object> newValueList = new ArrayList<>();
				for (Object vl : (List<Object>) value) {
					if (vl instanceof Double) {
						// new BigDecimal(double) keeps the exact binary value, so 1.0E7 becomes
						// "10000000" but 0.1 becomes a long expansion beginning
						// "0.1000000000000000055".
						newValueList.add(new BigDecimal(((Double) vl)).toPlainString());
					} else {
						newValueList.add(vl);
					}
				}
				value = newValueList;
			}

			// Both assignment holders keep their original value, so the decimal conversion above
			// is not applied to them. Every other value is replaced by its string form.
			if (!(entry.getKey()).equalsIgnoreCase("TEMP_ATTR_ASSIGNMENTS")
					&& !(entry.getKey()).equalsIgnoreCase("TEMP_WORKERS_ATTR_ASSIGNMENTS")) {
				entry.setValue(Util.otos(value));
			}
		});
	}
}
