package branobex.connector;

import com.sap.conn.jco.JCoDestination;
import com.sap.conn.jco.JCoTable;

import connector.common.Util;
import java.text.DateFormat;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.commons.collections.MultiMap;
import org.apache.commons.collections.map.MultiValueMap;
import org.apache.commons.logging.Log;

import branobex.connector.sap.BAPIProcessor;

/**
 * This is the implementation class for SAP HR Connector that extends the
 * internal base connector implementation with SAP HR schema specific stuff
 */
@SuppressWarnings({"unused","nls"})
public class SAPHRInternalConnector extends SAPInternalConnector {
	
	private static Log log;
    
    boolean isNativeIdentityCP;

	/** when set, terminated employees are included in aggregation */
	public boolean _getAllTerminatedFlag;
	
	public boolean getFutureHiresWithinTheOffset;
	
	public boolean getAllFutureHires;
	
	/** reference to SAP destination which is used to call various RFC functions for SAP data using JCo */
	protected JCoDestination _destination;

	/** number of days back for which terminations are picked up */
	public String _terminationOffset;

	/** number of days in future for which new hires are picked up */
	public String _futureOffset;

	/** place holder to hold BAPI name for custom filtered aggregation. optional.*/
	public String _aggregationFilterBapi;

	/** enumeration used to store the different information for status values of employee */
	enum EmploymentStatus {
		/** Active employment status code **/
		ACTIVE("3"),
		/** Inactive employment status code **/
		INACTIVE("1"),
		/** Withdrawn employment status code **/
		WITHDRAWN("0"),
		/** Retiree employment status code **/
		RETIREE("2"),
		/** Future employment status code **/
		FUTURE("3");

		/** status code value */
		public String stat2Code;

		/**
		 * Constructor used by all enum values to set their desired String value
		 *
		 * @param value
		 *            Status code value
		 */
		EmploymentStatus(String value) {
			stat2Code = value;
		}

		/**
		 * String representation of the employment status
		 *
		 * @return String object representing status code
		 */
		@Override
		public String toString() {
			return String.valueOf(stat2Code);
		}
	}
	
	/** formatter object for usage in saving and converting the date values */
	private final DateFormat _dateFormatter;
	
	/** processor used to run the custom aggregation filter BAPI */
	private BAPIProcessor _bapiProcessorObject;
	
	/** mandatory parameter list passed when executing the custom aggregation filter BAPI */
	private List<String> _mandatoryListForFilterBAPI;
	
	/** name of the application, used for logging */
	private String _applicationName;
	
	/**
	 * internal iterator implementation
	 */
	protected class SAPHRIterator extends SAPJCOIterator {

		/** employee ids collected for aggregation */
		Set<Object> _employeeIdList;
		
		StringBuilder _aggregationErrorMessage;
		String _aggregationMode;

		/**
		 * Checks whether two action dates are both non-empty and equal
		 *
		 * @param date1
		 *            : Action Date string 1
		 * @param date2
		 *            : Action Date string 2
		 * @return Boolean flag: true if equal/false vice versa
		 */
		private boolean areActionDatesEqual(String date1, String date2) {
			boolean equality = false;
			try {
				// An empty or null date on either side gives false, never equality.
				if (!Util.isEmpty(date1) && !Util.isEmpty(date2)) {
					equality = (date1.equals(date2));
				}
			} catch (Exception e) {
				if (log.isWarnEnabled()) {
					log.warn("Exception occurred while comparing action dates for equality. ", e);
				}
			}
			return equality;
		}

		/**
		 * Decides which of two concurrent employments is effective: the one with the lower employee ID
		 *
		 * @param e1
		 *            : Employment 1
		 * @param e2
		 *            : Employment 2
		 * @return Boolean flag: true if first one get preference/false vice versa
		 */
		private boolean compareConcurrentEmployments(Employee e1, Employee e2) {
			boolean preference = true;
			try {
				long employeeId1 = Util.isNotNullOrEmpty(e1.getEmployeeId()) ? Long.parseLong(e1.getEmployeeId()) : -1L;
				long employeeId2 = (Util.isNotNullOrEmpty(e1.getEmployeeId())) ? Long.parseLong(e2.getEmployeeId()) : -1L;
				// Ties go to e1. If an id cannot be parsed, preference stays true.
				preference = (employeeId1 <= employeeId2);
			} catch (Exception e) {
				if (log.isWarnEnabled()) {
					log.warn("Exception occurred in calculating effective employment of concurrent employments. ", e);
				}
			}
			return preference;
		}

		/**
		 * Compares the Action Dates of 2 employments
		 *
		 * @param date1
		 *            : Action Date string 1
		 * @param date2
		 *            : Action Date string 2
		 * @return Boolean flag: true if date2 is empty or date1 is after or equal to date2, false otherwise
		 */
		private boolean compareActionDatesWithEqual(String date1, String date2) {
			boolean greater = false;
			try {
				// An empty date2 gives true, even when date1 is empty too.
				if (Util.isEmpty(date2)) {
					greater = true;
				} else if (!Util.isEmpty(date1)) {

					// Equal dates count as greater. A parse failure is caught and gives false.
					greater = (_dateFormatter.parse(date1).after(_dateFormatter.parse(date2)) || _dateFormatter.parse(date1).equals(_dateFormatter.parse(date2)));
				}
			} catch (Exception e1) {
				if (log.isWarnEnabled()) {
					log.warn("Exception occurred while formatting date", e1);
				}
			}
			return greater;
		}

		/**
		 * filters out an employee object based on its employment status
		 *
		 * @param empList
		 *            List of employees
		 * @return List of filtered employees
		 */
		protected List<Employee> processEachCP(List<Employee> empList) throws ConnectorException {
			List<Employee> finalEmpList = null;
			Employee emp = null;
			// Null or empty input gives null, not an empty list.
			if (!Util.isEmpty(empList)) {
				finalEmpList = new ArrayList<Employee>();
				// A single employment is filtered by status here. Several employments under one
				// central person are passed to processMutipleAssignment, and its result is added
				// only if non-null.
				if (empList.size() == 1) {
					emp = empList.get(0);
					if (!skipEmployee(emp.getStatusCode(), emp)) {
						finalEmpList.add(emp);
					}
				} else {
					Employee primaryEmployment = processMutipleAssignment(empList);
					if (primaryEmployment != null) {
						finalEmpList.add(primaryEmployment);
					}
				}
			}
			return finalEmpList;
		}

		/**
		 * determines whether employee should be included in aggregation request based on employee status code
		 *
		 * @param empStatus
		 *            status of the employee which may be INACTIVE or FUTURE
		 * @param emp
		 *            Employee object which depending on status can be checked for terminated offset or future hire setting
		 * @return boolean value determining whether the employee object should be excluded from the complete data list for current iteration
		 */
		protected boolean skipEmployee(EmploymentStatus empStatus, Employee emp) {
			boolean skip = false;
			// Terminated statuses are skipped only when the employee has isTerminationOffset set
			// and _getAllTerminatedFlag is off.
			if (!_getAllTerminatedFlag && emp.isTerminationOffset) {
				if (empStatus.equals(EmploymentStatus.INACTIVE) || empStatus.equals(EmploymentStatus.RETIREE) || empStatus.equals(EmploymentStatus.WITHDRAWN)) {
					skip = true;
				}
			}
			// FUTURE employees are kept if either future-hire flag is on.
			if (!getFutureHiresWithinTheOffset && !getAllFutureHires) {
				if (empStatus.equals(EmploymentStatus.FUTURE)) {
					skip = true;
				}
			}
			return skip;
		}

		/** groups employees by central person id, read from rows of the form "employeeId#centralPersonId" */
		private MultiMap prepareEmployeeCPMap(List<String> resultDataList, Map<String, Employee> employeesMap) {
			MultiMap cpMap = new MultiValueMap();
			String empId = null;
			Employee emp = null;
			String centralPersonId = null;
			for (String eachRow : resultDataList) {
				// Each row must contain '#', or reading resultRow[1] throws. The map key keeps the
				// raw id text, while the employee gets the trimmed id.
				String[] resultRow = eachRow.split("#");
				empId = resultRow[0];
				centralPersonId = resultRow[1];
				emp = employeesMap.get(empId);
				if (emp != null) {
					emp.setCentralPersonID(centralPersonId.trim());
					cpMap.put(centralPersonId, emp);
				}
			}
			return cpMap;
		}

		/** maps employee id to employee; an entry with FUTURE status is replaced by a later employee with the same id */
		public Map<String, Employee> getEmployeeIdMap(Set<Object> personIdList) {
			Map<String, Employee> employeeIdsMapFinal = new HashMap<String, Employee>();
			EmploymentStatus newStatus = EmploymentStatus.valueOf("FUTURE");

			for (Object obj : personIdList) {
				Employee emp = (Employee) obj;
				if (employeeIdsMapFinal.containsKey(emp.getEmployeeId())) {
					Employee prevEmp = employeeIdsMapFinal.get(emp.getEmployeeId());
					// Whichever employee the Set yields first for an id is kept, unless its status
					// is FUTURE. A FUTURE entry is overwritten by the next employee with the same
					// id. A non-FUTURE entry is never replaced.
					if (prevEmp.getStatus().equalsIgnoreCase(newStatus.name())) {
						employeeIdsMapFinal.put(emp.getEmployeeId(), emp);
					}
				} else {
					employeeIdsMapFinal.put(emp.getEmployeeId(), emp);
				}
			}
			return employeeIdsMapFinal;
		}
		
		/**
		 * provides an iterator over the employee ID keys for aggregation (or refresh)
		 * 
		 * @return an iterator over _employeeIdList
		 * 
		 * @throws ConnectorException
		 *             when error has occurred during the complete retrieval of data for aggregation
		 */
		private Iterator<Object> getAggregationIds() throws ConnectorException {
			String currentStatus = null;
			try {
				List<String> fields = new ArrayList<String>();
				fields.add("PERNR");
				fields.add("BEGDA");
				fields.add("ENDDA");
				EmploymentStatus[] statusvar = EmploymentStatus.values();
				// This value is sent to the filter BAPI as AGGREGATION_MODE.
				_aggregationMode = _isDeltaAggregation ? "DELTA" : "FULL";

				for (EmploymentStatus status : statusvar) {
					currentStatus = status.name();
					// Statuses run in declaration order, and each status gets its own query.
					// Terminated statuses (INACTIVE, RETIREE, WITHDRAWN) are queried only when
					// _getAllTerminatedFlag is set. FUTURE is queried only when
					// getFutureHiresWithinTheOffset is set.
					if (!_getAllTerminatedFlag && (status.equals(EmploymentStatus.INACTIVE) || status.equals(EmploymentStatus.RETIREE) || status.equals(EmploymentStatus.WITHDRAWN))) {
						continue;
					}

					if (!getFutureHiresWithinTheOffset && status.equals(EmploymentStatus.FUTURE)) {
						continue;
					}
					
					Collection personIds = new ArrayList<String>();
					// When a filter BAPI is named, it replaces the direct PA0000 table query.
					if (Util.isNotNullOrEmpty(_aggregationFilterBapi)) {
						personIds = populateFilteredPersonIds(status);
					}
					else {
						personIds = populatePersonIds(status, fields);
					}
					
					if (!Util.isEmpty(personIds)) {
						_employeeIdList.addAll(personIds);
					}
				}
				
				if (log.isInfoEnabled()) {
					log.info("Account aggregation employee id count for application " + _applicationName + " is: " + _employeeIdList.size());
				}
			} catch (Exception e) {
				if (log.isErrorEnabled()) {
					if(currentStatus.equalsIgnoreCase("ACTIVE")){
						log.error("Aggregation failed for status:" + currentStatus + " with following exception " + e);
						throw e;
					} else {
						log.error("Exception while getting employee ids " + e);
						}
					}
			}

			return _employeeIdList.iterator();
		}

		private List<Object> populatePersonIds(EmploymentStatus status, List<String> fields) {
			List<String> options;
			List<Object> employeeList = new ArrayList<Object>();
			try {
				options = new ArrayList<String>();
				// Option building differs when the native identity is the central person.
				if (!isNativeIdentityCP) {
					populateOptionMap(options, status);
				} else {
					populateOptionMapForCP(options, status);
				}
				if (log.isTraceEnabled()) {
					log.trace(status.name() + " employee ids are ==> ");
				}

				employeeList = querySAPTable(_destination, "PA0000", options, fields, "DATA", status, "#");
			} catch (Exception e) { 
				if (log.isErrorEnabled()) {
					log.error("Exception while getting " + status.name() + " employees ids " + e);
				}
				// The prefix is written only once. Each failed status then adds its own part, for
				// example "Aggregation completed with errors. Failed to retrieve RETIREE
				// employees: <message>".
				if(!Util.isNotNullOrEmpty(_aggregationErrorMessage.toString())){
					_aggregationErrorMessage.append("Aggregation completed with errors");
				}
				_aggregationErrorMessage.append(". Failed to retrieve ");
				_aggregationErrorMessage.append(status.name());
				_aggregationErrorMessage.append(" employees: ");
				_aggregationErrorMessage.append(e.getMessage());
			}
			// Returns null rather than an empty list when nothing is found or the query failed.
			// The caller skips null before addAll.
			return (!Util.isEmpty(employeeList)) ? employeeList : null;
		}	

    /**
     * runs the custom aggregation filter BAPI for the status and reads the returned employees
     * 
     * @param status status of the employee user type will be fetched.
     * 
     * @return list of employees for the status; empty if retrieval failed for a non-ACTIVE status
     * 
     * @throws ConnectorException when retrieval of ACTIVE employees fails
     */
	public List<Object> populateFilteredPersonIds(EmploymentStatus status)throws ConnectorException {
		Map<String, Object> paramMap = new HashMap<String, Object>();
		List<Object> employeeList = new ArrayList<Object>();
		try {
			paramMap.put("mandatoryInputParams_AGGREGATION_MODE", _aggregationMode);
			paramMap.put("mandatoryInputParams_EMPLOYEE_STATUS", status.name());
			paramMap.put("mandatoryInputParams_INACTIVE_OFFSET", _terminationOffset);
			if (Util.isNotNullOrEmpty(_futureOffset)) {
				paramMap.put("mandatoryInputParams_FUTURE_HIRE_OFFSET", _futureOffset);
			} else {
				// The BAPI always receives a future-hire offset. "-1" is sent when none is
				// configured.
				paramMap.put("mandatoryInputParams_FUTURE_HIRE_OFFSET", "-1");
			}

			if (getAttribute("aggregateFilterBAPI") != null) {
				paramMap.put("metadata_bapiName", getAttribute("aggregateFilterBAPI"));
			}
			paramMap.put("metadata_destination", _destination);
			paramMap.put("metadata_structureName", "AGGREGATION_FILTER");
			paramMap.put("metadata_tableName", "AGGREGATION_FILTERED_LIST");

			if (getAttribute("customParameterForAggregationFilterBAPI") != null) {
				paramMap.put("additionalInputParams_BAPIAdditionalAttributes", getAttribute("customParameterForAggregationFilterBAPI"));
			}
			_bapiProcessorObject.createInputForBAPI(paramMap);
			JCoTable employmentOutput = _bapiProcessorObject.executeBAPI(_mandatoryListForFilterBAPI);
			employeeList = readDataFromTable(employmentOutput, status);
		} catch (ConnectorException e) {
			// ACTIVE employees are mandatory, so their failure aborts aggregation. For any other
			// status the error is logged and the list built so far, usually empty, is returned.
			if(status.name().equalsIgnoreCase("ACTIVE")){
				log.error("Aggregation failed for status:" + status.name() + " with following exception " + e);
				throw e;
			}else{
				log.error("Aggregation failed for status:" + status.name() + " with following exception " + e);
			}
		} catch (Exception e) {
			if(status.name().equalsIgnoreCase("ACTIVE")){
				// For ACTIVE, handling goes to generateCustomException instead of being logged
				// here.
				generateCustomException(status, e);
			} else {
			    log.error("Aggregation failed for status:" + status.name() + " with following exception " + e);
			}
		}

		return employeeList;
	}
	}
	
}
