package eldevan.connector.oraclefusionhcm;

import com.google.gson.Gson;
import com.google.gson.JsonElement;
import connector.common.LoggingUtil;
import connector.common.Util;
import connector.sdk.webservices.resource.Resource;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;
import eldevan.Schema;

public class OracleFusionHCMUtil {
	private static final Class<OracleFusionHCMUtil> CLASS = OracleFusionHCMUtil.class;
	
	/**
	 * Orders maps by a date string under the given key, parsed with QUERY_DATE_FORMATTER, earliest
	 * first.
	 */
	private static class DateSortAscending implements Comparator<Map<String, Object>> {

		String key;
		
		public DateSortAscending(String key) {
			this.key = key;
		}

		public int compare(Map<String, Object> o1, Map<String, Object> o2) {

			Date date1 = null;
			Date date2 = null;
			try {
				date1 = OracleFusionHCMConstants.QUERY_DATE_FORMATTER.parse((String) o1.get(key));
				date2 = OracleFusionHCMConstants.QUERY_DATE_FORMATTER.parse((String) o2.get(key));
			} catch (ParseException e) {
				LoggingUtil.error(CLASS, "Error while parsing date :" + e.getMessage(), null);
			}

			if (date1.before(date2))
				return -1;
			else
				return 1;
		}
	}

	/**
	 * Method sets latest Assignment values of a past worker. For Workers Api,
	 * the latest work relationship is used when its first assignment has INACTIVE
	 * status; otherwise the assignment with the latest ActualTerminationDate is used.
	 * 
	 * @param newAccountMap
	 * @param useWorkersApi
	 */
	public static void setLatestAssignmentValuesForPastWorker(Map<String, Object> newAccountMap,  
			boolean useWorkersApi) {
		List<Map<String, Object>> assignmentList = null;

		if (useWorkersApi) {
			WorkRelationShipPojo workRelationShip = getLastestWorkRelationShip(newAccountMap);
			
			// Only acts when the first assignment of the latest relationship is INACTIVE;
			// otherwise the map is left as it is.
			if ((workRelationShip.getAssignments().size() > 0) && 
					"INACTIVE".equalsIgnoreCase(workRelationShip.getAssignments().get(0).getAssignmentStatusType())) {
				
				// This writes TERMINATION_DATE and ASSIGNMENT_TERMINATION_DATE, and the puts below
				// then overwrite both, so they must stay after this call.
				setWorkersAssignmentsValue(newAccountMap, workRelationShip);
				
				// The termination date is the day before the first assignment's effective start; a
				// start on the first of a month gives the last day of the previous month.
				Date effectiveStartDate = workRelationShip.getAssignments().get(0).getEffectiveStartDate();
				Calendar cal = Calendar.getInstance();
				cal.setTime(effectiveStartDate);
				cal.add(Calendar.DATE, -1);
				Date date = cal.getTime();
				String futureDate = OracleFusionHCMConstants.formatter.format(date);
				newAccountMap.put("TERMINATION_DATE", futureDate);
				newAccountMap.put("ASSIGNMENT_TERMINATION_DATE", futureDate);
				newAccountMap.put("LEGAL_ENTITY_ID", workRelationShip.getLegalEntityId());
			}
		} else {
			assignmentList = (List<Map<String, Object>>) newAccountMap
					.get("TEMP_ATTR_ASSIGNMENTS");

			// With more than one assignment, entries without an ActualTerminationDate are removed
			// from the list stored in the map itself; a single assignment is kept even without
			// one.
			if (!Util.isEmpty(assignmentList) && assignmentList.size() > 1) {
				Iterator<Map<String, Object>> itr = assignmentList.iterator();
				while (itr.hasNext()) {

					Map<String, Object> map = itr.next();

					if (map.get("ActualTerminationDate") == null
							|| Util.isNullOrEmpty((String) map.get("ActualTerminationDate"))) {
						itr.remove();
						LoggingUtil.warn(CLASS,
								"Removing employee's Assignments with null value in ActualTerminationDate :" + map,
								null);
					}
				}
			}
			// Checked again because the removal above may leave one entry or none.
			if (!Util.isEmpty(assignmentList) && assignmentList.size() > 1) {

				DateSortAscending dateComparator = new DateSortAscending("ActualTerminationDate");

				Collections.sort(assignmentList, dateComparator);

				// The comparator orders oldest first, so reversing puts the assignment with the
				// latest ActualTerminationDate at index 0.
				Collections.reverse(assignmentList);

				setAssignmentsValue(newAccountMap, assignmentList.get(0));
			} else {
				if (!Util.isEmpty(assignmentList) && assignmentList.size() == 1) {
					setAssignmentsValue(newAccountMap, assignmentList.get(0));
				}
			}
		}
	}

	private static void setAssignmentsValue(Map<String, Object> newAccountMap, Map<String, Object> assignment) {
		newAccountMap.put("ASSIGNMENT_MANAGER_TYPE", assignment.get("ManagerType"));
		newAccountMap.put("ASSIGNMENT_STATUS", assignment.get("AssignmentStatus"));
		newAccountMap.put("ASSIGNMENT_EFFECTIVE_START_DATE",
				assignment.get("EffectiveStartDate"));
		newAccountMap.put("ASSIGNMENT_DEPARTMENT_ID", assignment.get("DepartmentId"));
		newAccountMap.put("ASSIGNMENT_POSITION_ID", assignment.get("PositionId"));
		newAccountMap.put("ASSIGNMENT_EFFECTIVE_END_DATE",
				assignment.get("EffectiveEndDate"));
		newAccountMap.put("ASSIGNMENT_MANAGER_ID", assignment.get("ManagerId"));
		newAccountMap.put("ASSIGNMENT_NAME", assignment.get("AssignmentName"));
		newAccountMap.put("ASSIGNMENT_LOCATION_ID", assignment.get("LocationId"));
		newAccountMap.put("ASSIGNMENT_ACTION_CODE", assignment.get("ActionCode"));
		newAccountMap.put("ASSIGNMENT_TERMINATION_DATE",
				assignment.get("ActualTerminationDate"));
		newAccountMap.put("ASSIGNMENT_JOB_ID", assignment.get("JobId"));
		newAccountMap.put("ASSIGNMENT_BUSINESS_UNIT_ID", assignment.get("BusinessUnitId"));
		newAccountMap.put("ASSIGNMENT_WORKER_CATEGORY", assignment.get("WorkerCategory"));
	}

	private static void setWorkersAssignmentsValue(Map<String, Object> newAccountMap, WorkRelationShipPojo workRelationShip) {
		// Only the first assignment of the relationship is mapped.
		WorkRelationShipPojo.AssignementPojo ap = workRelationShip.getAssignments().get(0);

		newAccountMap.put(EmployeeAttribute.WORKER_TYPE.toString(), workRelationShip.getWorkerType());

		if (ap.getManagers() != null && ap.getManagers().size() > 0) {
			newAccountMap.put(EmployeeAttribute.ASSIGNMENT_MANAGER_TYPE.toString(),
					ap.getManagers().get(0).getManagerType());
			newAccountMap.put(EmployeeAttribute.ASSIGNMENT_MANAGER_ID.toString(),
					ap.getManagers().get(0).getManagerAssignmentId());
		}

		newAccountMap.put(EmployeeAttribute.ASSIGNMENT_STATUS.toString(), ap.getAssignmentStatusType());
		if (ap.getEffectiveStartDate() != null) {
			newAccountMap.put(EmployeeAttribute.ASSIGNMENT_EFFECTIVE_START_DATE.toString(),
					new SimpleDateFormat("yyyy-MM-dd").format(ap.getEffectiveStartDate()));
		}
		if (ap.getEffectiveEndDate() != null) {
			newAccountMap.put(EmployeeAttribute.ASSIGNMENT_EFFECTIVE_END_DATE.toString(),
					new SimpleDateFormat("yyyy-MM-dd").format(ap.getEffectiveEndDate()));
		}

		// For an INACTIVE assignment TERMINATION_DATE holds the Date object; in every other case
		// any earlier value is removed.
		if (ap.getAssignmentStatusType().equals("INACTIVE") && ap.getEffectiveStartDate() != null) {
			newAccountMap.put(EmployeeAttribute.TERMINATION_DATE.toString(), ap.getEffectiveStartDate());	
		} else {
			newAccountMap.remove(EmployeeAttribute.TERMINATION_DATE.toString());
		}
		newAccountMap.put(EmployeeAttribute.HIRE_DATE.toString(),
				OracleFusionHCMConstants.formatter.format(workRelationShip.getStartDate()));
		
		newAccountMap.put(EmployeeAttribute.LEGAL_ENTITY_ID.toString(), workRelationShip.getLegalEntityId());
		newAccountMap.put(EmployeeAttribute.ASSIGNMENT_DEPARTMENT_ID.toString(), ap.getDepartmentId());
		newAccountMap.put(EmployeeAttribute.ASSIGNMENT_POSITION_ID.toString(), ap.getPositionId());

		newAccountMap.put(EmployeeAttribute.ASSIGNMENT_NAME.toString(), ap.getAssignmentName());
		newAccountMap.put(EmployeeAttribute.ASSIGNMENT_LOCATION_ID.toString(), ap.getLocationId());
		newAccountMap.put(EmployeeAttribute.ASSIGNMENT_ACTION_CODE.toString(), ap.getActionCode());
		
		// A HIRE action whose start is still ahead of now is recorded as a future hire.
		if("HIRE".equals(ap.getActionCode()) && (ap.getEffectiveStartDate().after(new Date()))){
			newAccountMap.put("FUTURE_DATE",
					OracleFusionHCMConstants.formatter.format(ap.getEffectiveStartDate()));
			newAccountMap.put("FUTURE_ACTION", "HIRE");
		}
			
		
		// ASSIGNMENT_TERMINATION_DATE is only set when the relationship has a termination date, so
		// an earlier value stays otherwise.
		if (workRelationShip.getTerminationDate() != null) 
			newAccountMap.put(EmployeeAttribute.ASSIGNMENT_TERMINATION_DATE.toString(),
					OracleFusionHCMConstants.formatter.format(workRelationShip.getTerminationDate()));

		newAccountMap.put(EmployeeAttribute.ASSIGNMENT_JOB_ID.toString(), ap.getJobId());
		newAccountMap.put(EmployeeAttribute.ASSIGNMENT_BUSINESS_UNIT_ID.toString(), ap.getBusinessUnitId());
		newAccountMap.put(EmployeeAttribute.ASSIGNMENT_WORKER_CATEGORY.toString(), ap.getWorkerCategory());
	}

	private static List<Map<String, Object>> assignmentFilter(List<Map<String, Object>> assignmentList) {

		// Zero or one assignment gives an empty list, not the single entry.
		if (Util.isEmpty(assignmentList) || assignmentList.size() <= 1) {
			return Collections.emptyList();
		}

		DateSortAscending dateComparator = new DateSortAscending("EffectiveStartDate");
		Date currentDate = getDate(0);

		// Sorts the caller's list in place by EffectiveStartDate before filtering.
		Collections.sort(assignmentList, dateComparator);

		// keep only assignments starting after the current date
		assignmentList = assignmentList.stream().filter(entry -> {
			try {
				return OracleFusionHCMConstants.QUERY_DATE_FORMATTER.parse((String) entry.get("EffectiveStartDate"))
						.after(currentDate);
			} catch (ParseException e) {
				// Assignments whose start date cannot be parsed are dropped.
				return false;
			}
		}).collect(Collectors.toList());

		return assignmentList;
	}

	/**
	 * method adds Future date attribute for terminated employee. which is could be used
	 * to check whether the termination date is in future.
	 * 
	 * @param accountList of terminated employee
	 */
	public static void setFutureValuesForTerminatedEmployee(List<Resource> accountList) {
		for (Resource resource : accountList) {
			Map<String, Object> newAccountMap = (Map<String, Object>) resource;
			newAccountMap.put("FUTURE_ACTION", "TERMINATION");
			// FUTURE_DATE copies TERMINATION_DATE as is, so it is null when that attribute is
			// absent.
			newAccountMap.put("FUTURE_DATE", newAccountMap.get("TERMINATION_DATE"));
		}
	}
	
	/**
	 * method adds Future date attribute for terminated worker. which is could be used
	 * to check whether the termination date is in future.
	 * 
	 * @param accountList of terminated worker
	 */
	public static void setFutureValuesForTerminatedWorker(List<Resource> accountList) {
		for (Resource resource : accountList) {
			Map<String, Object> newAccountMap = (Map<String, Object>) resource;
			List<Map<String, Object>> workRelationshipList = (List<Map<String, Object>>) newAccountMap
					.get("TEMP_WORKERS_ATTR_ASSIGNMENTS");

			if (!Util.isEmpty(workRelationshipList)) {
				Gson gson = new Gson();
				// Only the first work relationship is read.
				JsonElement jsonElement = gson.toJsonTree(workRelationshipList.get(0));
				WorkRelationShipPojo workRelationShip = gson.fromJson(jsonElement, WorkRelationShipPojo.class);
				// Sorted newest start first, so index 0 is the assignment with the latest
				// effective start date.
				workRelationShip.getAssignments().sort(Comparator
						.comparing(WorkRelationShipPojo.AssignementPojo::getEffectiveStartDate).reversed());
				
				newAccountMap.put("FUTURE_ACTION", "TERMINATION");
				newAccountMap.put("FUTURE_DATE", workRelationShip.getAssignments().get(0).getEffectiveStartDate()); 
			}
		}
	}

	/**
	 * method converting resource list to map of resource with key as person number
	 * 
	 * @param resourceList
	 * @return
	 */
	public static Map<String, Resource> convertResourceListToMap(List<Resource> resourceList) {
		Map<String, Resource> accountMap = new HashMap<String, Resource>();
		for (Resource resource : resourceList) {
			// A later resource with the same PERSON_NUMBER replaces an earlier one.
			accountMap.put(resource.get("PERSON_NUMBER").toString(), resource);
		}
		return accountMap;
	}
	
	/**
	 * method to build ssl options map which includes socket and connection timeout
	 * values.
	 * @param timeout in minutes
	 * @return the options Map.
	 */
	public static Map<String, Object> getSslOptionMap(int timeout) {
		// Timeout is given in minutes and converted to milliseconds, so 5 gives 300000; zero or a
		// negative value falls back to 60000, one minute.
		int setTimeout = timeout > 0 ? timeout * 60000 : 60 * 1000;
		Map sslOptionMap = new HashMap<>();
		sslOptionMap.put("http.connection.timeout", setTimeout);
		sslOptionMap.put("http.socket.timeout", setTimeout);
		return sslOptionMap;
	}
	
	/**
	 * returns the sub-resource attribute names configured in the schema
	 * @param schema
	 * @param useWorkersApi
	 * @return
	 */
	public static Set<String> containsSubResourceAttribute(List<Schema> schema, boolean useWorkersApi) {
		Set<String> configuredSubResourcesAttribute = null;
		List<String> subResourceNames = Arrays.asList("Business_Unit_Name", "Department_Name", "Job_Name", "Manager_Name");
		if (schema != null) {
			for (Schema subResource : schema) {
				// Each schema replaces the set, so the result holds the matching names of the last
				// schema in the list.
				configuredSubResourcesAttribute = subResource.getAttributeNames().stream()
						.filter(a -> subResourceNames.contains(a)).collect(Collectors.toSet());
			}
		}
		if (useWorkersApi) {
			// Without the Workers API and with no schema the method returns null.
			if (configuredSubResourcesAttribute == null) {
				configuredSubResourcesAttribute = new HashSet<>();
			}
			// USER_NAME is always requested when the Workers API is used.
			configuredSubResourcesAttribute.add("USER_NAME");
		}
		LoggingUtil.debug(CLASS, "Configured sub-resource attribites are {0}",
				new Object[] { configuredSubResourcesAttribute });
		return configuredSubResourcesAttribute;
	}
	

}
