package branobex.connector;

import com.sap.conn.jco.JCoDestination;

import connector.common.Util;
import java.text.DateFormat;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;

import org.apache.commons.collections.MultiMap;
import org.apache.commons.collections.map.MultiValueMap;
import org.apache.commons.logging.Log;

public class SAPHRInternalConnector extends SAPInternalConnector {
	private static Log log;

	private final DateFormat _dateFormatter;
	public boolean _getAllTerminatedFlag;
	public boolean getFutureHiresWithinTheOffset;
	public boolean getAllFutureHires;
	
    protected JCoDestination _destination;
	private Date _serverDate;
	private String _dateForRangeTermination;
	private String _dateForRangeFutureHiring;

	/**
	 * This enum stores Status data
	 */
	enum EmploymentStatus {
		/**
		 * ACTIVE and FUTURE share the code "3", so the code alone cannot tell them apart. The
		 * status checks in this file compare against name() instead.
		 */
		ACTIVE("3"), INACTIVE("1"), WITHDRAWN("0"), RETIREE("2"), FUTURE("3");

		public String stat2Code;

		EmploymentStatus(String stat2Code) {
			this.stat2Code = stat2Code;
		}

		public String toString() {
			return String.valueOf(stat2Code);
		}
	}

	/**
	 * Iterator over the SAP HR employees.
	 */
	protected class SAPHRIterator extends SAPInternalConnector.SAPJCOIterator {
		List<String> activeCentralPersonIds;
		List<String> inActiveCentralPersonIds;
		List<String> futureCentralPersonIds;

		/**
		 * Method to query and return central person id for the given employee Id's
		 * @param empList
		 */
		public MultiMap getCPEmployeeRelation(Set<Object> empList) {
			Date startDate = new Date();
			long startTime = startDate.getTime();
			List<String> options = new ArrayList<String>();
			List<String> fields = new ArrayList<String>();
			Map<String, Employee> employeesMap = getEmployeeIdMap(empList);

			fields.add("OBJID");
			fields.add("SOBID");
			fields.add("BEGDA");
			fields.add("ENDDA");

			options.add("OTYPE = 'P'");
			options.add(" PLVAR = '01' ");
			options.add("SUBTY = 'A209'");
			
			Set<String> employeeIds = employeesMap.keySet();
			// A TreeSet of Integer sorts numerically and drops duplicates, so the first and last
			// entries are the lowest and highest IDs. For example, "105", "12" and "34" give 12
			// and 105, where string order would put "105" first. A non-numeric ID makes parseInt
			// throw NumberFormatException.
			Set<Integer> sortedEmployeeIds = new TreeSet<Integer>(getIntegerArrayList(employeeIds));
			List<Integer> employeeIdsLs = new ArrayList<Integer>(sortedEmployeeIds);
			sortedEmployeeIds = null;
			
			List resultDataList = null;
			
			MultiMap finalEmpCpMap = new MultiValueMap();
			
			if (!Util.isEmpty(employeeIdsLs)) {
				StringBuilder employeeRange = null;
				int employeeListSize = employeeIdsLs.size();

				// A single BETWEEN range covers every OBJID from the lowest to the highest ID, so
				// the query can also return rows for IDs that are not in employeesMap.
				employeeRange = new StringBuilder("OBJID BETWEEN '").append(employeeIdsLs.get(0))
						.append("' AND '").
						append(employeeIdsLs.get(employeeListSize - 1)).append("'");
					
				options.add(employeeRange.toString());
				
				// If the query fails, the error is only logged and resultDataList stays null when
				// it is passed on below.
				try {
					resultDataList = querySAPTable(_destination, "HRP1001",
							options, fields, "DATA","#");	
				} catch (Exception e) {
					log.warn(new StringBuilder("Error while getting Central Person ID's for a give employee range ")
					.append(employeeIdsLs.get(0)).append("-").append(employeeIdsLs.get(employeeListSize - 1)).toString(), e);
				}
				
				MultiMap empCpMap = prepareEmployeeCPMap(resultDataList, employeesMap);
				if(!Util.isEmpty(empCpMap)) {
					finalEmpCpMap.putAll(empCpMap);
				}	
				options.remove(employeeRange);
			}

			Date endDate = new Date();
			long endTime = endDate.getTime();

			log.info(new StringBuilder("Time taken for building CP employeeId relation :- ").
					append(endTime - startTime).toString());
			return finalEmpCpMap;
		}
		
		/**
		 * Method to get final Employee Ids List, collecting the central person ids by status
		 * @param employeeList
		 * @return
		 */
		public Set<Object> getFinalEmployeeIdsList(Set<Object> employeeList) {
			Set<Object> finalEmpIdsList = new HashSet<Object>();
			// This is an unchecked cast, so every element must be an Employee or the loop throws
			// ClassCastException.
			Set<Employee> employeeSet = (Set) employeeList;
			String centralPersonID = "";		
			
			if (!Util.isEmpty(employeeSet)) {
				for (Employee emp : employeeSet) {
					centralPersonID = emp.getCentralPersonID();
					
					// Statuses are matched case-insensitively against the enum names. A status
					// matching none of them joins no list but is still checked for the offset. The
					// three ID lists must be non-null before this runs.
					if(emp.getStatus().equalsIgnoreCase(EmploymentStatus.ACTIVE.name())){
						activeCentralPersonIds.add(centralPersonID);
					}else if(emp.getStatus().equalsIgnoreCase(EmploymentStatus.FUTURE.name())){
						futureCentralPersonIds.add(centralPersonID);
					}else if(emp.getStatus().equalsIgnoreCase(EmploymentStatus.INACTIVE.name()) ||
							emp.getStatus().equalsIgnoreCase(EmploymentStatus.WITHDRAWN.name()) ||
							emp.getStatus().equalsIgnoreCase(EmploymentStatus.RETIREE.name())){
						inActiveCentralPersonIds.add(centralPersonID);
					}
					
					// Every employee goes through the offset check, whatever their status.
					boolean inOffsetRange = checkForOffset(emp);
					if (inOffsetRange) {
						finalEmpIdsList.add(emp);
					}
				}
			}
			return finalEmpIdsList;
		}

		
		/**
		 * This method is used to convert StringArrayList to Integer
		 * @param stringArray
		 * @return
		 */
		protected List<Integer> getIntegerArrayList(Collection<String> stringArray) {
			List<Integer> integerArrayList = new ArrayList<Integer>();
			
			for (String id : stringArray) {
				integerArrayList.add(Integer.parseInt(id));				
			}

			return integerArrayList;
		}
				
		/**
		 * This method will check for the offset.
		 * @param emp please check for equal condition on greater number check to determine includeEquals property
		 * for comparing dates
		 */	
		public boolean checkForOffset(final Employee emp) {
			boolean inOffsetRange = false;
			
			try {
				String beginDate  = emp.getActionStartDate();
				String endDate    = emp.getActionEndDate();
				String todayDate = _dateFormatter.format(_serverDate);

	    		// Branches are tested in order and the first matching condition decides. A FUTURE
	    		// employee reaches the branch at 192 only when _dateForRangeFutureHiring is empty.
	    		// A record that matches no branch falls to the final else and is included.
	    		if(compareActionDatesWithEqual(todayDate, beginDate) && 
	    				compareActionDatesWithEqual(endDate, todayDate)	&& emp.getStatusCode().equals(EmploymentStatus.ACTIVE)) {
					inOffsetRange = true;
				}else if (Util.isNotNullOrEmpty(_dateForRangeFutureHiring) && emp.getStatusCode().equals(EmploymentStatus.FUTURE)){
					if (compareActionDates(beginDate, todayDate) && 
							compareActionDatesWithEqual(_dateForRangeFutureHiring, beginDate) && getFutureHiresWithinTheOffset) {
							inOffsetRange = true;
					}
	    		}else if (compareActionDates(beginDate, todayDate) && emp.getStatusCode().equals(EmploymentStatus.FUTURE)) {
	    			if (getFutureHiresWithinTheOffset) {
		    			inOffsetRange = true;
	    			}
	    		} else if (Util.isNotNullOrEmpty(_dateForRangeTermination) && emp.isTerminationOffset) {
	    			if (compareActionDatesWithEqual(beginDate, _dateForRangeTermination) && 
							compareActionDatesWithEqual(todayDate, beginDate) && compareActionDatesWithEqual(endDate, todayDate) && _getAllTerminatedFlag) {
						inOffsetRange = true;
					}
				} else if (compareActionDates(todayDate, beginDate) && compareActionDates(endDate, todayDate) && emp.isTerminationOffset) {
					if (_getAllTerminatedFlag) {
						inOffsetRange = true;
					}
				} else {
	    			inOffsetRange = true;
	    		}	
			}catch(Exception e) {
				log.error(new StringBuilder("Error while processing offset range for employee id ").
						append(emp.getEmployeeId()).toString(), e);
			}

			return inOffsetRange;
		}

		/**
		 * Method to get the effective employees of each central person.
		 * @param empCpMap Employee Id Central Person Relationship object
		 * @throws ConnectorException
		 */
		protected Set<Object> getModifiedEmployeeList(MultiMap empCpMap) throws ConnectorException {

			Set<Object> finalEmpList = new HashSet<Object>();
			Set<String> cpList = empCpMap.keySet();
			String cp = null;
			List<Employee> empList;

			for (Iterator<String> itrCp = cpList.iterator(); itrCp.hasNext();) {
				cp = itrCp.next();

				// MultiValueMap.get returns the value collection for the key, and the cast assumes
				// that collection is a List.
				empList = (List<Employee>) empCpMap.get(cp);

				List<Employee> effectiveEmpList = processEachCP(empList);

				finalEmpList.addAll(effectiveEmpList);
			}

			return finalEmpList;
		}

		/**
		 * empList must be non-empty, because primaryEmp is dereferenced after the if block. The
		 * first entry is the starting candidate, and each later entry is compared pairwise against
		 * the current winner. ACTIVE beats inactive and FUTURE, and inactive beats FUTURE. Equal
		 * start dates are resolved by compareConcurrentEmployments.
		 */
		protected Employee processMutipleAssignment(List<Employee> empList) throws ConnectorException {
			Employee primaryEmp = null;
			String todayDate = _dateFormatter.format(_serverDate);
			List<String> futureEmploymentIds = null;
			
			if (!Util.isEmpty(empList)) {
				try {
					futureEmploymentIds = new ArrayList<String>();
					Employee currEmp = null;
					primaryEmp = empList.get(0);
					String primaryEmpStatus = null;
					String currEmpStatus = null;
					
					for (int i = 1; i < empList.size(); i++) {
						currEmp = empList.get(i);

						primaryEmpStatus = primaryEmp.getStatus();
						currEmpStatus = currEmp.getStatus();

						if (primaryEmpStatus.equalsIgnoreCase(EmploymentStatus.ACTIVE.name()) && currEmpStatus.equalsIgnoreCase(EmploymentStatus.ACTIVE.name())) {
							if (areActionDatesEqual(currEmp.getActionStartDate(), primaryEmp.getActionStartDate())) {
								if (compareConcurrentEmployments(currEmp, primaryEmp)) {
									primaryEmp = currEmp;
								}
							} else if (compareActionDates(currEmp.getActionStartDate(), primaryEmp.getActionStartDate())) {
								primaryEmp = currEmp;
							}
						} else if ((primaryEmpStatus.equalsIgnoreCase(EmploymentStatus.INACTIVE.name()) || primaryEmpStatus.equalsIgnoreCase(EmploymentStatus.RETIREE.name()) || primaryEmpStatus.equalsIgnoreCase(EmploymentStatus.WITHDRAWN.name())) && (currEmpStatus.equalsIgnoreCase(EmploymentStatus.INACTIVE.name()) || currEmpStatus.equalsIgnoreCase(EmploymentStatus.RETIREE.name()) || currEmpStatus.equalsIgnoreCase(EmploymentStatus.WITHDRAWN.name()))) {
							if (areActionDatesEqual(currEmp.getActionStartDate(), primaryEmp.getActionStartDate())) {
								if (compareConcurrentEmployments(currEmp, primaryEmp)) {
									primaryEmp = currEmp;
								}
							}
							else if(compareActionDates(todayDate, currEmp.getActionStartDate()) && 
									compareActionDates(todayDate, primaryEmp.getActionStartDate()) &&
									compareActionDates(currEmp.getActionStartDate(), primaryEmp.getActionStartDate())) {
									primaryEmp = currEmp;
							}
							else if(compareActionDates(todayDate, currEmp.getActionStartDate()) && 
									compareActionDates(primaryEmp.getActionStartDate(), todayDate)) {
									primaryEmp = currEmp;							
							}
							else if(compareActionDates(currEmp.getActionStartDate(), todayDate) && 
									compareActionDates(primaryEmp.getActionStartDate(), todayDate) &&
									compareActionDates(primaryEmp.getActionStartDate(), currEmp.getActionStartDate())) {
									primaryEmp = currEmp;							
							}
						} else if ((primaryEmpStatus.equalsIgnoreCase(EmploymentStatus.INACTIVE.name()) || primaryEmpStatus.equalsIgnoreCase(EmploymentStatus.RETIREE.name()) || primaryEmpStatus.equalsIgnoreCase(EmploymentStatus.WITHDRAWN.name())) && currEmpStatus.equalsIgnoreCase(EmploymentStatus.ACTIVE.name())) {
							primaryEmp = currEmp;
						}
						else if ((primaryEmpStatus.equalsIgnoreCase(EmploymentStatus.INACTIVE.name()) || primaryEmpStatus.equalsIgnoreCase(EmploymentStatus.RETIREE.name()) || primaryEmpStatus.equalsIgnoreCase(EmploymentStatus.WITHDRAWN.name())) && currEmpStatus.equalsIgnoreCase(EmploymentStatus.FUTURE.name())) {
							futureEmploymentIds.add(currEmp.getEmployeeId());
							// The termination-offset flag is set on the inactive primary when the
							// future hire starts beyond _dateForRangeFutureHiring and
							// getAllFutureHires is off. checkForOffset then treats the primary
							// through its termination branches.
							if(!compareActionDatesWithEqual(_dateForRangeFutureHiring,currEmp.getActionStartDate()) && !getAllFutureHires) {
								primaryEmp.setTerminationOffset(true);
							}
	    					else{
	    						primaryEmp.setTerminationOffset(false);
							}
						}
						else if(primaryEmpStatus.equalsIgnoreCase(EmploymentStatus.ACTIVE.name()) && currEmpStatus.equalsIgnoreCase(EmploymentStatus.FUTURE.name())) {
							futureEmploymentIds.add(currEmp.getEmployeeId());
							
						}
						else if(primaryEmpStatus.equalsIgnoreCase(EmploymentStatus.FUTURE.name()) && currEmpStatus.equalsIgnoreCase(EmploymentStatus.ACTIVE.name())) {
							futureEmploymentIds.add(primaryEmp.getEmployeeId());
							primaryEmp = currEmp;
						}
						else if(primaryEmpStatus.equalsIgnoreCase(EmploymentStatus.FUTURE.name()) && (currEmpStatus.equalsIgnoreCase(EmploymentStatus.INACTIVE.name()) 
																		|| currEmpStatus.equalsIgnoreCase(EmploymentStatus.RETIREE.name())
																		|| currEmpStatus.equalsIgnoreCase(EmploymentStatus.WITHDRAWN.name())
																		)) {
							futureEmploymentIds.add(primaryEmp.getEmployeeId());
							if(!compareActionDatesWithEqual(_dateForRangeFutureHiring,primaryEmp.getActionStartDate()) && !getAllFutureHires) {
								primaryEmp.setTerminationOffset(true);
							}
	    					else{
	    						primaryEmp.setTerminationOffset(false);
							}
							primaryEmp = currEmp;
						}
						else if(primaryEmpStatus.equalsIgnoreCase(EmploymentStatus.FUTURE.name()) && currEmpStatus.equalsIgnoreCase(EmploymentStatus.FUTURE.name())) {
							if (areActionDatesEqual(currEmp.getActionStartDate(), primaryEmp.getActionStartDate())) {
								if (compareConcurrentEmployments(currEmp, primaryEmp)) {
									futureEmploymentIds.add(primaryEmp.getEmployeeId());
									primaryEmp = currEmp;
								}
							} else if (!compareActionDates(currEmp.getActionStartDate(), primaryEmp.getActionStartDate())) {
								futureEmploymentIds.add(primaryEmp.getEmployeeId());
								primaryEmp = currEmp;
							}
						}
					}
					
					// Future employments that are not chosen are attached to the winning employee
					// as future IDs.
					if(!Util.isEmpty(futureEmploymentIds)) {
						log.debug(new StringBuilder("Future employment id's for CP ").
								append(primaryEmp.getCentralPersonID()).append(" are ").
								append(futureEmploymentIds).toString());
						primaryEmp.setFutureEmployeeIds(futureEmploymentIds);
					}
				} catch (ConnectorException e) {
					log.error("The error occured while processing the multiple employment. ", e);
					// The error is logged and rethrown wrapped in a new ConnectorException.
					throw new ConnectorException(e);
				}
			}
			
			LoggerUtil.setNativeIdentity(primaryEmp.getCentralPersonID());
			
			log.debug(new StringBuilder("The effective employment ID for CP ").
					append(primaryEmp.getCentralPersonID()).append(" is ").
					append(primaryEmp.getEmployeeId()).toString());
			return primaryEmp;
		}

		/**
		 * @param date1
		 * @param date2
		 * @return True if date1 is greater (greater date means more recent) than date2, or if date2 is empty.
		 */
		private boolean compareActionDates(String date1, String date2) throws ConnectorException {
			boolean isFirstDateHigher = false;

			try {
				// An empty date2 counts as earlier than any date. An empty date1 against a
				// non-empty date2 gives false.
				if(Util.isEmpty(date2)){
					isFirstDateHigher = true;
				}else if(!Util.isEmpty(date1)) {
					isFirstDateHigher = _dateFormatter.parse(date1).after(_dateFormatter.parse(date2));
				}
			}catch(Exception exception) {
				if (log.isWarnEnabled()) {
					log.warn("Exception occured while formatting date", exception);
				}
			}
			return isFirstDateHigher;
		}

	}	
}
