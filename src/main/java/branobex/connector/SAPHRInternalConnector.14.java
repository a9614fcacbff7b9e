package branobex.connector;

import com.sap.conn.jco.JCoDestination;

import connector.common.Util;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

import org.apache.commons.collections.MultiMap;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import branobex.object.Schema;

/**
 * Connects BranoBex to SAP's HR backend.
 */

public class SAPHRInternalConnector extends SAPInternalConnector {

	private static Log log = LogFactory.getLog(SAPHRInternalConnector.class);

	/**
	 * Flag to indicate whether the native identity is Central Person ID.
	 */
	boolean isNativeIdentityCP;

	/**
	 * Flag to indicate whether future hires have to be aggregated.
	 */
	public boolean getAllFutureHires;

	protected JCoDestination _destination;

	private boolean _isPartitionAggregation;

	private HashMap<String, String> _supervisorCache;

	private HashMap<String, String> _supervisorJSONDataCache;

	private HashMap<String, String> _organizationCache;

	private HashMap<String, String> _positionCache;

	private HashMap<String, String> _jobCache;

	public String _lastAggregationDate;

	public String _aggregationFilterBapi;

	private String _applicationName;

	// Used to get all personIds from a specific range of Action start
	// date.
	private String _dateForRangeFutureHiring;

	// Flag indicating if employee ids are to be retreived for populating iterator
	// object
	public boolean _isGetPartitionIds;

	/**
	 * Employment status with its STAT2 code.
	 */
	enum EmploymentStatus {
		/**
		 * ACTIVE and FUTURE share STAT2 code "3", so stat2Code and toString() cannot tell them
		 * apart; only the constant itself does.
		 */
		ACTIVE("3"),
		INACTIVE("1"),
		WITHDRAWN("0"),
		RETIREE("2"),
		FUTURE("3");

		public String stat2Code;

		EmploymentStatus(String code) {
			stat2Code = code;
		}

		@Override
		public String toString() {
			return String.valueOf(stat2Code);
		}
	}

	/**
	 * Helper class to support the getObjectIds() method
	 */
	protected class SAPHRIterator extends SAPJCOIterator {

		Set<Object> _employeeIdList;

		List<String> _skippedEmployeeIds;

		List<String> _employeeIds;

		StringBuilder _aggregationErrorMessage;

		String _aggregationMode = null;

		List<String> activeCentralPersonIds;

		List<String> inActiveCentralPersonIds;

		List<String> futureCentralPersonIds;

		List<String> skippedCentralPersonIds;

		public SAPHRIterator(Schema schema) throws ConnectorException {
			super(schema);

			activeCentralPersonIds = null;
			inActiveCentralPersonIds = null;
			futureCentralPersonIds = null;
			skippedCentralPersonIds = null;

			// This sets the outer connector's field, so every later id lookup follows the schema
			// of the most recently built iterator.
			isNativeIdentityCP = isNativeIdentityCP(schema);
			
			boolean disableSupervisorCache = getBooleanAttribute("disableSupervisorCache");
			// The caches are fields of the outer connector, so building a new iterator replaces
			// them with empty maps. When disabled they keep their previous value, which is null if
			// no iterator ever built them.
			if (!disableSupervisorCache) {
				_supervisorCache = new HashMap<String, String>();
				_supervisorJSONDataCache = new HashMap<String, String>();
				_organizationCache = new HashMap<String, String>();
				_jobCache = new HashMap<String, String>();
				_positionCache = new HashMap<String, String>();
			}

			_employeeIdList = new HashSet<Object>();
			_employeeIds = new ArrayList<>();
			_skippedEmployeeIds = new ArrayList<>();
			_aggregationErrorMessage = new StringBuilder();
			activeCentralPersonIds = new ArrayList<String>();
			inActiveCentralPersonIds = new ArrayList<String>();
			futureCentralPersonIds = new ArrayList<String>();
			skippedCentralPersonIds = new ArrayList<String>();
		}

		@Override
		public Iterator<Object> getObjectIds() throws ConnectorException {

			if (log.isDebugEnabled())
				log.debug("Inside getObjectIds of application " + _applicationName);

			if (Util.isNotNullOrEmpty(_aggregationFilterBapi) && log.isDebugEnabled()) {
				log.debug("Custom BAPI " + _aggregationFilterBapi + " detected during connection. "
						+ "Bypassing connector standard behaviour.");
			}

			Iterator aggregationIds = null;

			SAPHRInternalConnector.this.initializeAllAttributes(_destination);

			// Partition aggregation wins over everything else. Delta is used only when no custom
			// filter BAPI is set and a last aggregation date exists; otherwise a delta run falls
			// through to the full id lookup.
			if (_isPartitionAggregation) {

				aggregationIds = getPartitionAggregationIds();

			} else if (_isDeltaAggregation && Util.isNullOrEmpty(_aggregationFilterBapi)
					&& _lastAggregationDate != null) {

				aggregationIds = getDeltaAggregationIds();

			} else if (isNativeIdentityCP) {

				log.info("The native identity is Central Person ID.");

				aggregationIds = getAggregationIdsWithCPAsNativeIdentity();

			} else {
				aggregationIds = getAggregationIds();
			}
			return aggregationIds;
		}

		/**
		 * Gets employee aggregation IDs when central person id is the native identity.
		 *
		 * @return employee aggregation IDs list when central person id is the native identity.
		 * @throws ConnectorException
		 */
		private Iterator<Object> getAggregationIdsWithCPAsNativeIdentity() throws ConnectorException {
			Date startDate = new Date();
			long startTime = startDate.getTime();
			// This records the status being fetched in the filter-BAPI loop so the handler can
			// single out an ACTIVE failure. It stays null on the standard path.
			String empStatus = null;
			try {
				List<String> fields = new ArrayList<String>();
				fields.add("PERNR");
				fields.add("BEGDA");
				fields.add("ENDDA");

				EmploymentStatus[] statusArray = EmploymentStatus.values();
				_aggregationMode = _isDeltaAggregation ? "DELTA" : "FULL";
				if (Util.isNotNullOrEmpty(_aggregationFilterBapi)) {
					for (EmploymentStatus status : statusArray) {
						empStatus = status.name();
						Collection<Object> personIds = new ArrayList<Object>();
						personIds = populateFilteredPersonIds(status);
						if (!Util.isEmpty(personIds))
							_employeeIdList.addAll(personIds);
					}
				} else {
					Collection<Object> personIds = poplatePersonIdsWithCPNativeIdentity(fields);
					if (!Util.isEmpty(personIds))
						_employeeIdList.addAll(personIds);
				}
				
				// Each step consumes the previous one's output, so this order must be kept. The
				// CP-to-employee map built here is reused below to turn partition employee ids
				// back into central person ids.
				MultiMap empCpMap = getCPEmployeeRelation(_employeeIdList);
				_employeeIdList = getModifiedEmployeeList(empCpMap);
				_employeeIdList = getFinalEmployeeIdsList(_employeeIdList);
				
				if (_isGetPartitionIds) {
					Set<Object> employeeIds = getEmployeeIdsFromEmpObjects(_employeeIdList);
					_employeeIdList = getCPfromEmployeeList(empCpMap, employeeIds);
				}

				Date endDate = new Date();
				long endTime = endDate.getTime();

				// Put the size of total aggregated _employeeIdList.
				if (log.isInfoEnabled()) {
					log.info("Account aggregation employee id count for application " + _applicationName + " is: "
							+ _employeeIdList.size());
					log.info("Time taken for populating employee id list :- " + (endTime - startTime));
				}
			} catch (Exception e) {
				if (log.isErrorEnabled()) {
					if (EmploymentStatus.ACTIVE.name().equalsIgnoreCase(empStatus)) {
						log.error("Aggregation failed for status:" + empStatus + " with following exception ", e);
						throw new ConnectorException(e);
					} else {
						log.error("Exception while getting employee ids ", e);
					}
				}
			}
			return _employeeIdList.iterator();
		}

		/**
		 * Gets central person id list which corresponding to employee id list.
		 *
		 * @param empCPMap  map of a central person id against a list of employee objects
		 * @param employeeIdsList       set of employee ids
		 * @return set of central person ids of employees in employeeIdsList
		 */
		protected Set<Object> getCPfromEmployeeList(MultiMap empCPMap, Set<Object> employeeIdsList) {
			Set<Object> employeeCPList = new HashSet<>();
			if (empCPMap != null) {
				String employeeCP = null;
				List empList = null;
				Set cpKeySet = empCPMap.keySet();
				Iterator itr = cpKeySet.iterator();
				while (itr.hasNext()) {
					employeeCP = (String) itr.next();
					empList = (List) empCPMap.get(employeeCP);
					for (Object object : empList) {
						Employee employee = (Employee) object;
						// Both sides are trimmed, because the ids passed in come from
						// getEmployeeIdsFromEmpObjects. A central person is added once, on its
						// first matching employee. A null map gives an empty set.
						if (employeeIdsList.contains(employee.getEmployeeId().trim())) {
							employeeCPList.add(employeeCP.trim());
							break;
						}
					}
				}
			}
			return employeeCPList;
		}

		/**
		 * Gets employee id list from collection of objects of Employee class.
		 *
		 * @param empObjectList    collection of employee objects
		 * @return employee id set
		 */
		protected Set<Object> getEmployeeIdsFromEmpObjects(Collection<Object> empObjectList) {
			Set<Object> employeeIds = new HashSet<>();
			if (!Util.isEmpty(empObjectList)) {
				Iterator itr = empObjectList.iterator();
				Employee emp = null;
				while (itr.hasNext()) {
					emp = (Employee) itr.next();
					employeeIds.add(emp.getEmployeeId().trim());
				}
			}
			return employeeIds;
		}

		/**
		 * This method populates all employees for
		 * aggregation and also marks terminated employees eligible for termination offset.
		 * Also, terminated employees with future action are included in
		 * aggregation.
		 *
		 * @param fields
		 *            containing list of fields like PERNR,BEGDA,ENDDA
		 */
		protected List<Object> poplatePersonIdsWithCPNativeIdentity(List<String> fields) {
			// The result holds active records, terminated records with a qualifying future action
			// (unflagged), pure future hires, and the remaining terminated records flagged for
			// offset. Example: active {1}, inactive {2,3}, future {1,2,4} → future becomes {2,4},
			// intersection {2}, pure future {4}, offset-flagged {3}; the result is 1, 2
			// (terminated record), 4, 3.
			List finalEmpList = new ArrayList();
			EmploymentStatus status = null;
			List activeEmpIds = null;
			List effectiveTerminatedIds = null;
			List futureEmpIds = null;
			List terminatedEmpIdsWithFutureAction = null;
			List pureFutureEmpIds = null;
			List terminatedEmpEligibleForOffset = null;

			// Populate active employee list.
			// All active employees are eligible for aggregation.
			status = EmploymentStatus.ACTIVE;
			activeEmpIds = populatePersonIds(status, fields);
			if (!Util.isEmpty(activeEmpIds))
				finalEmpList.addAll(activeEmpIds);

			// Populate effective terminated employee list.
			status = EmploymentStatus.INACTIVE;
			// Inactive records are never reduced by the active list, only by the
			// terminated-with-future-action ids.
			effectiveTerminatedIds = populatePersonIds(status, fields);

			// Populate future hire employee list.
			status = EmploymentStatus.FUTURE;
			futureEmpIds = populatePersonIds(status, fields);
			if (!Util.isEmpty(futureEmpIds)) {
				// Remove employees which are in active ids from future ids.
				futureEmpIds = removeEmployeeList(futureEmpIds, activeEmpIds);
				// Future employee list obtained might contain duplicates
				// that are to be removed.
				futureEmpIds = removeDuplicateEmployeeRecord(futureEmpIds);
			}

			// Check whether terminated employee IDs contains any of the future hired employee IDs.
			// If yes, exclude that ID for offset property marking and insert it in the ids to be
			// aggregated.
			if (!Util.isEmpty(effectiveTerminatedIds) && !Util.isEmpty(futureEmpIds)) {
				terminatedEmpIdsWithFutureAction = new ArrayList<>(effectiveTerminatedIds);
				// If the date test rejects a terminated id, it is left in pureFutureEmpIds and its
				// terminated record is still flagged for offset below.
				terminatedEmpIdsWithFutureAction = getIntersectionOfLists(terminatedEmpIdsWithFutureAction, futureEmpIds);
				if (!Util.isEmpty(terminatedEmpIdsWithFutureAction))
					finalEmpList.addAll(terminatedEmpIdsWithFutureAction);
			}

			if (!Util.isEmpty(futureEmpIds)) {
				// Remove terminated employees with future action from future ids.
				pureFutureEmpIds = new ArrayList<>(futureEmpIds);
				if (!Util.isEmpty(terminatedEmpIdsWithFutureAction))
					pureFutureEmpIds = removeEmployeeList(pureFutureEmpIds, terminatedEmpIdsWithFutureAction);
				if (!Util.isEmpty(pureFutureEmpIds))
					finalEmpList.addAll(pureFutureEmpIds);
			}

			// Remove terminated employees from effective terminated ids which are present in the actual
			// employee terminated ids with the future action.
			if (!Util.isEmpty(effectiveTerminatedIds)) {
				terminatedEmpEligibleForOffset = new ArrayList<>(effectiveTerminatedIds);
				if (!Util.isEmpty(terminatedEmpIdsWithFutureAction)) {
					terminatedEmpEligibleForOffset = removeEmployeeList(terminatedEmpEligibleForOffset, terminatedEmpIdsWithFutureAction);
				}
				if (!Util.isEmpty(terminatedEmpEligibleForOffset)) {
					finalEmpList.addAll(setTerminationOffsetFlag(terminatedEmpEligibleForOffset));
				}
			}
			return finalEmpList;
		}

		/**
		 * This is to remove a list of employees. Employees of employeeList1 whose
		 * employee id is contained in employeeList2 are removed.
		 * 
		 * @param employeeList1
		 * @param employeeList2
		 */
		protected List<Object> removeEmployeeList(List<Object> employeeList1, List<Object> employeeList2) {
			List<Object> objectsToBeRemoved = new ArrayList<Object>();
			List<Object> listToBeReturned = new ArrayList<Object>(employeeList1);
			Employee employmentInFirstLs = null;
			Employee employmentInSecondLs = null;
			if (!Util.isEmpty(employeeList1) && !Util.isEmpty(employeeList2)) {
				for (Object empLs1 : employeeList1) {
					employmentInFirstLs = (Employee) empLs1;
					for (Object empLs2 : employeeList2) {
						employmentInSecondLs = (Employee) empLs2;
						if (employmentInFirstLs.getEmployeeId().equalsIgnoreCase(employmentInSecondLs.getEmployeeId())) {
							objectsToBeRemoved.add(employmentInFirstLs);
							break;
						}
					}
				}
			}
			listToBeReturned.removeAll(objectsToBeRemoved);
			return listToBeReturned;
		}

		/**
		 * This returns the employees of employeeList1 which have the same ID as an
		 * employee of employeeList2, when the action start date of that employee
		 * passes the comparison with the future hiring date or all future hires
		 * are aggregated.
		 * 
		 * @param employeeList1
		 * @param employeeList2
		 */
		protected List<Object> getIntersectionOfLists(List<Object> employeeList1, List<Object> employeeList2) {
			List<Object> intersectionLs = new ArrayList<Object>();
			Employee employmentInFirstLs = null;
			Employee employmentInSecondLs = null;
			if (!Util.isEmpty(employeeList1) && !Util.isEmpty(employeeList2)) {
				for (Object empLs1 : employeeList1) {
					employmentInFirstLs = (Employee) empLs1;
					for (Object empLs2 : employeeList2) {
						employmentInSecondLs = (Employee) empLs2;
						if (employmentInFirstLs.getEmployeeId().equalsIgnoreCase(employmentInSecondLs.getEmployeeId())) {
							if (compareActionDatesWithEqual(_dateForRangeFutureHiring, employmentInSecondLs.getActionStartDate())
									|| (getAllFutureHires)) {
								intersectionLs.add(employmentInFirstLs);
							}
							break;
						}
					}
				}
			}
			return intersectionLs;
		}

		/**
		 * This marks the given employees as eligible for termination offset.
		 * 
		 * @param employeeList
		 */
		protected List<Object> setTerminationOffsetFlag(List<Object> employeeList) {
			List<Object> terminatedEmpList = new ArrayList<Object>();
			Employee employee = null;
			for (Object emp : employeeList) {
				employee = (Employee) emp;
				employee.setTerminationOffset(true);
				terminatedEmpList.add(employee);
			}
			return terminatedEmpList;
		}

		/**
		 * To remove duplicates from employee list to be aggregated.
		 * 
		 * @param employeeList
		 */
		protected List<Object> removeDuplicateEmployeeRecord(List<Object> employeeList) {
			List<Object> listToBeRemoved = new ArrayList<Object>();
			List<Object> listToBeReturned = new ArrayList<Object>(employeeList);
			Employee employee = null;
			Employee empToBeChecked = null;
			String employeeId = null;
			int empListSize = employeeList.size();
			for (int i = 0; i < employeeList.size(); i++) {
				employee = (Employee) employeeList.get(i);
				employeeId = employee.getEmployeeId();
				for (int j = i + 1; j < empListSize; j++) {
					empToBeChecked = (Employee) employeeList.get(j);
					if (employeeId.equalsIgnoreCase(empToBeChecked.getEmployeeId())) {
						listToBeRemoved.add(empToBeChecked);
					}
				}
			}
			listToBeReturned.removeAll(listToBeRemoved);
			return listToBeReturned;
		}

	}

}
