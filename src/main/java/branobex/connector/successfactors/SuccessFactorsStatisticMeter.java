package branobex.connector.successfactors;

import connector.common.Util;
import connector.common.logging.ConnectorLogger;

import java.time.Duration;
import java.time.Instant;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.commons.collections.CollectionUtils;

import branobex.object.Application;

/**
 * Collects statistics/record details for SuccessFactors aggregation and logs
 * them as a summary.
 */
public class SuccessFactorsStatisticMeter {

	/** Application */
	private Application app;
	/** Cumulative count */
	private int count;
	/** Active user id set */
	private Set<String> activeUserList;
	/** In-active user id set */
	private Set<String> inactiveUserList;
	/** Future user id set */
	private Set<String> futureUserList;
	/** Active Person id set */
	private Set<String> activePersonIDList;
	/** In-Active Person id set */
	private Set<String> inactivePersonIDList;
	/** future Person id set */
	private Set<String> futurePersonIDList;
	/** All scanned user id's */
	private Set<String> totalScannedList;
	/** User Ids having no Job Information in SOAP response */
	private Set<String> noJobDataList;
	/** Active users ids having no Job Information in SOAP response */
	private Set<String> noJobDataActivePersonIDList;
	/** In-Active users ids having no Job Information in SOAP response */
	private Set<String> noJobDataInActivePersonIDList;
	/** future users ids having no Job Information in SOAP response */
	private Set<String> noJobDataFuturePersonIDList;
	/** User Ids having no Personal Info in SOAP response */
	private Set<String> noPersonalInfoPersonIDList;
	/** User Ids having no active employment Info in SOAP response */
	private Set<String> noEmploymentInfoActivePersonIDList;
	/** User Ids having no in-active employment Info in SOAP response */
	private Set<String> noEmploymentInfoInActivePersonIDList;
	/** User Ids having no future employment Info in SOAP response */
	private Set<String> noEmploymentInfoFuturePersonIDList;
	/** User Ids having no Data in SOAP response */
	private Set<String> noDataUserList;
	/** set for storing user id for which we did not receive any data */
	private Set<String> missingPersonIdList;
	/** duplicate PersonId rows */
	private Set<String> duplicatePersonIdSet;
	/** Active user list having Multiple employment information */
	private Set<String> multipleEmpPersonIDList;
	/**
	 * Active user list having Multiple employment information with 1 or more
	 * Terminated Timeline 
	 */
	private Set<String> multipleEmpTerminatedPersonIDList;
	/**
	 * Cause of skipping for each PersonId
	 */
	private Map<String, String> collectionOfCauseOFSkipping;
	/** User ids for which a transport error occurred */ 
	private Set<String> trasportErrorMissingUserIDs;
	/** Records skipped for account aggregation due to Multiple Employment Info */
	private int skippedUserIdCountMultipleEmp;
	/**
	 * Records skipped for account aggregation due to Multiple Employment Info
	 * with Terminated timeline
	 */
	private int skippedUserIdCountMultipleEmpTerminated;
	/**
	 * Non-Contingent worker with active employment record
	 */
	private Set<String> nonContingentWorkerList;
	/**
	 * Non-Contingent worker with active employment record - PersonIds
	 */
	private Set<String> nonContingentWorkerPersonIdList;
	/** Contingent worker with active employment record */
	private Set<String> contingentWorkerList;
	/** Contingent worker with active employment record - PersonIds */
	private Set<String> contingentWorkerPersonIdList;
	/** Active person id set */
	private Set<String> activePersonIdSet;
	/** In-Active user id set */
	private Set<String> inactiveUserIdSet;
	/** Paths for which additionalEntity for navigation attribute is missing */
	Map<String, String> invalidPathsMap;
	/** Paths for which schema attribute is not found */
	Map<String, String> schemaNotFoundMap;
	/**
	 * Paths for which additionalEntity for navigation attribute is present but no
	 * data fetched
	 */
	Map<String, String> pathsWithNoDataMap;
	/**
	 * These four sets are created on first add and are read only by
	 * generateAuditSummaryForUserManagement, which treats a null set as zero.
	 */
	private Set<String> activeUsersWithEmployement;
	private Set<String> inactiveUsersWithEmployement;
	private Set<String> activeUsersWithoutEmployment;
	private Set<String> inactiveUsersWithoutEmployment;
	/** Logger object */
	private static ConnectorLogger log = ConnectorLogger.getLogger(SuccessFactorsStatisticMeter.class);
	/** Person ids for which no hire date is set */
	private Set<String> noHireDatePersonIdSet;

	/**
	 * The Constructor
	 * 
	 * @param app
	 */
	public SuccessFactorsStatisticMeter(Application app) {
		// Only the two counters, the two id sets and the three path maps are created here. Every
		// other set stays null until its first add, so its getter returns null before then. The
		// summary methods check for that.
		super();
		this.count = 0;
		this.skippedUserIdCountMultipleEmp = 0;
		this.skippedUserIdCountMultipleEmpTerminated = 0;
		this.activePersonIdSet = new HashSet<>();
		this.inactiveUserIdSet = new HashSet<>();
		this.trasportErrorMissingUserIDs = new HashSet<>();
		this.app = app;
		this.invalidPathsMap = new HashMap<>();
		this.schemaNotFoundMap = new HashMap<>();
		this.pathsWithNoDataMap = new HashMap<>();
	}

	/**
	 * Getter to return user ids for which a transport error occurred
	 * 
	 * @return trasportErrorMissingUserIDs
	 */
	public Set<String> getTrasportErrorMissingUserIDs() {
		// The live set is returned, not a copy, so changes made by the caller show up in the
		// summary. The same holds for the other getters.
		return trasportErrorMissingUserIDs;
	}
	
	/**
	 * Add to user ids for which a transport error occurred
	 * @param userID
	 */
	public void addTotrasportErrorMissingUserIDs(List<String> userID) {
		if(trasportErrorMissingUserIDs == null) {
			trasportErrorMissingUserIDs = new HashSet<String>();
		}
		// No empty check here, unlike the list adders below. A null list makes HashSet.addAll
		// throw a NullPointerException.
		trasportErrorMissingUserIDs.addAll(userID);
	}

	/**
	 * Adds the given value to the cumulative count
	 * 
	 * @param count
	 */
	public void setCount(int count) {
		// Despite the name, this accumulates rather than replaces. Example: setCount(5) followed
		// by setCount(3) leaves count at 8.
		this.count += count;
	}

	/**
	 * Returns records skipped during account aggregation due to Multiple
	 * Employment Info
	 * 
	 * @return skippedUserIdCountMultipleEmp
	 */
	public int getSkippedUserIdCountMultipleEmp() {
		return skippedUserIdCountMultipleEmp;
	}

	/**
	 * Adds the given count minus one to the records skipped due to Multiple
	 * Employment Info
	 * 
	 * @param skippedUserIdCountMultipleEmp
	 */
	public void addToSkippedUserIdCountMultipleEmp(int skippedUserIdCountMultipleEmp) {
		// One less than the given value is added, so a person with 3 employment records adds 2
		// skipped records. Passing 1 adds nothing, and passing 0 lowers the total by one.
		this.skippedUserIdCountMultipleEmp += (skippedUserIdCountMultipleEmp - 1);
	}

	/**
	 * Adds the count
	 * 
	 * @param skippedUserIdCountMultipleEmpTerminated
	 */
	public void addToSkippedUserIdCountMultipleEmpTerminated(int skippedUserIdCountMultipleEmpTerminated) {
		this.skippedUserIdCountMultipleEmpTerminated += skippedUserIdCountMultipleEmpTerminated;
	}

	/**
	 * Add personId to the list of multiple employment information with
	 * Terminated Timeline
	 * 
	 * @param PersonID
	 */
	public void addToConcurrentEmpTerminatedPersonIDList(String PersonID) {
		if (multipleEmpTerminatedPersonIDList == null) {
			multipleEmpTerminatedPersonIDList = new HashSet<String>();
		}
		multipleEmpTerminatedPersonIDList.add(PersonID);
	}

	/**
	 * Add personId to the list of multiple employment information
	 * 
	 * @param PersonID
	 */
	public void addToConcurrentEmpPersonIDList(String PersonID) {
		if (multipleEmpPersonIDList == null) {
			multipleEmpPersonIDList = new HashSet<String>();
		}
		multipleEmpPersonIDList.add(PersonID);
	}

	/**
	 * Add id to active user list
	 * 
	 * @param PersonID
	 */
	public void addToActiveUserList(String PersonID) {
		if (activeUserList == null) {
			activeUserList = new HashSet<String>();
		}
		// Adding an id that is already present changes nothing, so each id counts once in the
		// summary sizes.
		activeUserList.add(PersonID);
	}

	/**
	 * Add person id to list
	 * 
	 * @param PersonID
	 */
	public void addToActivePersonIDList(String PersonID) {
		if (activePersonIDList == null) {
			activePersonIDList = new HashSet<String>();
		}
		activePersonIDList.add(PersonID);
	}

	/**
	 * Add person ids to list
	 * 
	 * @param userList
	 */
	public void addToActiveUserList(List<String> userList) {
		if (activeUserList == null) {
			activeUserList = new HashSet<String>();
		}
		if (!Util.isEmpty(userList)) {
			activeUserList.addAll(userList);
		}
	}

	/**
	 * 
	 * Returns active user id list
	 * 
	 * @return activeUserList
	 */
	public Set<String> getActiveUserList() {
		return activeUserList;
	}

	/**
	 * 
	 * Returns active person id list
	 * 
	 * @return activePersonIDList
	 */
	public Set<String> getActivePersonIDList() {
		return activePersonIDList;
	}

	/**
	 * Add All person ids to scanned list
	 * 
	 * @param PersonIDList
	 */
	public void addScannedUserList(List<String> PersonIDList) {
		if (totalScannedList == null) {
			totalScannedList = new HashSet<String>();
		}
		// A null list throws a NullPointerException from addAll. Ids already scanned are not
		// counted twice because the target is a set.
		totalScannedList.addAll(PersonIDList);
	}

	/**
	 * Add person id to scanned list
	 * 
	 * @param PersonID
	 */
	public void addScannedUserList(String PersonID) {
		if (totalScannedList == null) {
			totalScannedList = new HashSet<String>();
		}
		totalScannedList.add(PersonID);
	}

	/**
	 * Get total scanned list
	 * 
	 * @return totalScannedList
	 */
	public Set<String> getScannedUserList() {
		return totalScannedList;
	}

	/**
	 * Set future user list
	 * 
	 * @param PersonID
	 */
	public void addToFutureUserList(String PersonID) {
		if (futureUserList == null) {
			futureUserList = new HashSet<String>();
		}
		futureUserList.add(PersonID);
	}

	/**
	 * Add person id to future list
	 * 
	 * @param PersonID
	 */
	public void addToFuturePersonIDList(String PersonID) {
		if (futurePersonIDList == null) {
			futurePersonIDList = new HashSet<String>();
		}
		futurePersonIDList.add(PersonID);
	}

	/**
	 * add future person ids to list
	 * 
	 * @param userList
	 */
	public void addToFutureUserList(List<String> userList) {
		if (futureUserList == null) {
			futureUserList = new HashSet<String>();
		}
		if (!Util.isEmpty(userList)) {
			futureUserList.addAll(userList);
		}
	}

	/**
	 * Returns future user id list
	 * 
	 * @return futureUserList
	 */
	public Set<String> getFutureUserList() {
		return futureUserList;
	}

	/**
	 * Returns future person id list
	 * 
	 * @return futurePersonIDList
	 */
	public Set<String> getFuturePersonIDList() {
		return futurePersonIDList;
	}

	/**
	 * Add id to inactive user list
	 * 
	 * @param PersonID
	 */
	public void addToInactiveUserList(String PersonID) {
		if (inactiveUserList == null) {
			inactiveUserList = new HashSet<String>();
		}
		inactiveUserList.add(PersonID);
	}

	/**
	 * Add person id to list
	 * 
	 * @param PersonID
	 */
	public void addToInactivePersonIDList(String PersonID) {
		if (inactivePersonIDList == null) {
			inactivePersonIDList = new HashSet<String>();
		}
		inactivePersonIDList.add(PersonID);
	}

	/**
	 * Add ids to inactive user list
	 * 
	 * @param userList
	 */
	public void addToInactiveUserList(List<String> userList) {
		if (inactiveUserList == null) {
			inactiveUserList = new HashSet<String>();
		}
		if (!Util.isEmpty(userList)) {
			inactiveUserList.addAll(userList);
		}
	}

	/**
	 * Adds ids for which no data was received. The set is created even when the list adds nothing,
	 * so the getter no longer returns null after any call.
	 */
	public void addToMissingPersonIdList(List<String> userList) {
		if (missingPersonIdList == null) {
			missingPersonIdList = new HashSet<String>();
		}
		if (!Util.isEmpty(userList)) {
			missingPersonIdList.addAll(userList);
		}
	}

	/**
	 * 
	 * Returns ids for which no data was received
	 * 
	 * @return missingPersonIdList
	 */
	public Set<String> getMissingActiveUserList() {
		return missingPersonIdList;
	}

	/**
	 * Returns inactive person id list
	 * 
	 * @return inactivePersonIDList
	 */
	public Set<String> getInactivePersonIdList() {
		return inactivePersonIDList;
	}

	/**
	 * 
	 * Returns inactive user id list
	 * 
	 * @return inactiveUserList
	 */
	public Set<String> getInactiveUserList() {
		return inactiveUserList;
	}

	/**
	 * Add no data user
	 * 
	 * @param PersonID
	 */
	public void addToNoDataUserList(String PersonID) {
		if (noDataUserList == null) {
			noDataUserList = new HashSet<String>();
		}
		noDataUserList.add(PersonID);
	}
	
	/**
	 * Add duplicate person id set
	 * 
	 * @param PersonID
	 */
	public void addToduplicatePersonIdSet(String PersonID) {
		if (duplicatePersonIdSet == null) {
			duplicatePersonIdSet = new HashSet<String>();
		}
		duplicatePersonIdSet.add(PersonID);
	}
	

	/**
	 * Add no data users
	 * 
	 * @param userList
	 */
	public void addToNoDataUserList(List<String> userList) {
		if (noDataUserList == null) {
			noDataUserList = new HashSet<String>();
		}
		if (!Util.isEmpty(userList)) {
			noDataUserList.addAll(userList);
		}
	}

	/**
	 * Get Soap response No data user
	 * 
	 * @return noDataUserList
	 */
	public Set<String> getNoDataUserList() {
		return noDataUserList;
	}

	/**
	 * Add person id with missing active employment info
	 * 
	 * @param PersonID
	 */
	public void addToNoEmploymentInfoActivePersonIDList(String PersonID) {
		if (noEmploymentInfoActivePersonIDList == null) {
			noEmploymentInfoActivePersonIDList = new HashSet<String>();
		}
		noEmploymentInfoActivePersonIDList.add(PersonID);
	}

	/**
	 * Get Soap response Missing Active Employment Info
	 * 
	 * @return userList
	 */
	public Set<String> getNoEmploymentInfoActivePersonIDList() {
		return noEmploymentInfoActivePersonIDList;
	}

	/**
	 * Add person id with missing in-active employment info
	 * 
	 * @param PersonID
	 */
	public void addToNoEmploymentInfoInActivePersonIDList(String PersonID) {
		if (noEmploymentInfoInActivePersonIDList == null) {
			noEmploymentInfoInActivePersonIDList = new HashSet<String>();
		}
		noEmploymentInfoInActivePersonIDList.add(PersonID);
	}

	/**
	 * Get Soap response Missing in-Active Employment Info
	 * 
	 * @return userList
	 */
	public Set<String> getNoEmploymentInfoInActivePersonIDList() {
		return noEmploymentInfoInActivePersonIDList;
	}

	/**
	 * Add person id with missing future employment info
	 * 
	 * @param PersonID
	 */
	public void addToNoEmploymentInfoFuturePersonIDList(String PersonID) {
		if (noEmploymentInfoFuturePersonIDList == null) {
			noEmploymentInfoFuturePersonIDList = new HashSet<String>();
		}
		noEmploymentInfoFuturePersonIDList.add(PersonID);
	}

	/**
	 * Get Soap response Missing Future Employment Info
	 * 
	 * @return userList
	 */
	public Set<String> getNoEmploymentInfoFuturePersonIDList() {
		return noEmploymentInfoFuturePersonIDList;
	}

	/**
	 * Get Soap response No Data user id list
	 * 
	 * @return userList
	 */
	public Set<String> getNoDataPersonIDList() {
		// Returns the same set as getNoDataUserList, so either getter sees the other's additions.
		return noDataUserList;
	}

	/**
	 * Add no job data UserId
	 * 
	 * @param PersonID
	 */
	public void addToNoJobDataUserList(String PersonID) {
		if (noJobDataList == null) {
			noJobDataList = new HashSet<String>();
		}
		noJobDataList.add(PersonID);
	}

	/**
	 * Add users with no job data
	 * 
	 * @param userList
	 */
	public void addToNoJobDataUserList(List<String> userList) {
		if (noJobDataList == null) {
			noJobDataList = new HashSet<String>();
		}
		if (!Util.isEmpty(userList)) {
			noJobDataList.addAll(userList);
		}
	}

	/**
	 * Get Soap response Missing/no Job Info
	 * 
	 * @return userList
	 */
	public Set<String> getNoJobDataUserList() {
		return noJobDataList;
	}

	/**
	 * Add Active no job data UserId
	 * 
	 * @param PersonID
	 */
	public void addToNoJobDataActivePersonIDList(String PersonID) {
		if (noJobDataActivePersonIDList == null) {
			noJobDataActivePersonIDList = new HashSet<String>();
		}
		noJobDataActivePersonIDList.add(PersonID);
	}

	/**
	 * Add Active users with no job data
	 * 
	 * @param userList
	 */
	public void addToNoJobDataActivePersonIDList(List<String> userList) {
		if (noJobDataActivePersonIDList == null) {
			noJobDataActivePersonIDList = new HashSet<String>();
		}
		if (!Util.isEmpty(userList)) {
			noJobDataActivePersonIDList.addAll(userList);
		}
	}

	/**
	 * Get response Missing/no Active Job Info
	 * 
	 * @return userList
	 */
	public Set<String> getNoJobDataActivePersonIDList() {
		return noJobDataActivePersonIDList;
	}

	/**
	 * Add In-Active no job data UserId
	 * 
	 * @param PersonID
	 */
	public void addToNoJobDataInActivePersonIDList(String PersonID) {
		if (noJobDataInActivePersonIDList == null) {
			noJobDataInActivePersonIDList = new HashSet<String>();
		}
		noJobDataInActivePersonIDList.add(PersonID);
	}

	/**
	 * Add In-Active users with no job data
	 * 
	 * @param userList
	 */
	public void addToNoJobDataInActivePersonIDList(List<String> userList) {
		if (noJobDataInActivePersonIDList == null) {
			noJobDataInActivePersonIDList = new HashSet<String>();
		}
		if (!Util.isEmpty(userList)) {
			noJobDataInActivePersonIDList.addAll(userList);
		}
	}

	/**
	 * Returns in-active no Job Data Person Ids
	 * 
	 * @return userList
	 */
	public Set<String> getNoJobDataPersonIDList() {
		// Despite its name, this returns only the in-active set, not the active or future ones.
		return noJobDataInActivePersonIDList;
	}

	/**
	 * Add no job data UserId
	 * 
	 * @param PersonID
	 */
	public void addToNoJobDataFuturePersonIDList(String PersonID) {
		if (noJobDataFuturePersonIDList == null) {
			noJobDataFuturePersonIDList = new HashSet<String>();
		}
		noJobDataFuturePersonIDList.add(PersonID);
	}

	/**
	 * Add Future users with no job data
	 * 
	 * @param userList
	 */
	public void addToNoJobDataFuturePersonIDList(List<String> userList) {
		if (noJobDataFuturePersonIDList == null) {
			noJobDataFuturePersonIDList = new HashSet<String>();
		}
		if (!Util.isEmpty(userList)) {
			noJobDataFuturePersonIDList.addAll(userList);
		}
	}

	public Set<String> getNoJobDataFuturePersonIDList() {
		return noJobDataFuturePersonIDList;
	}

	/**
	 * Add person id with no personal info
	 * 
	 * @param PersonID
	 */
	public void addToNoPersonalInfoPersonIDList(String PersonID) {
		if (noPersonalInfoPersonIDList == null) {
			noPersonalInfoPersonIDList = new HashSet<String>();
		}
		noPersonalInfoPersonIDList.add(PersonID);
	}

	/**
	 * Add person ids with no personal info
	 * 
	 * @param userList
	 */
	public void addToNoPersonalInfoPersonIDList(List<String> userList) {
		if (noPersonalInfoPersonIDList == null) {
			noPersonalInfoPersonIDList = new HashSet<String>();
		}
		if (!Util.isEmpty(userList)) {
			noPersonalInfoPersonIDList.addAll(userList);
		}
	}

	/**
	 * Returns Person Ids with Missing Personal Information
	 * 
	 * @return noPersonalInfoPersonIDList
	 */
	public Set<String> addToNoPersonalInfoPersonIDList() {
		// Despite its add-prefixed name, this only returns the set and adds nothing.
		return noPersonalInfoPersonIDList;
	}

	/**
	 * Add contingent/contract worker in list
	 * 
	 * @param userID
	 */
	public void addToContingentWorkerList(String userID) {
		if (contingentWorkerList == null) {
			contingentWorkerList = new HashSet<String>();
		}
		contingentWorkerList.add(userID);
	}

	/**
	 * Add contingent/contract worker PersonId in list
	 * 
	 * @param PersonID
	 */
	public void addToContingentWorkerPersonIdList(String PersonID) {
		if (contingentWorkerPersonIdList == null) {
			contingentWorkerPersonIdList = new HashSet<String>();
		}
		contingentWorkerPersonIdList.add(PersonID);
	}

	/**
	 * Get contingent/contract worker list
	 * 
	 * @return contingentWorkerList
	 */
	public Set<String> getContingentWorkerList() {
		return contingentWorkerList;
	}

	/**
	 * Get contingent/contract worker PersonId list
	 * 
	 * @return contingentWorkerPersonIdList
	 */
	public Set<String> getContingentWorkerPersonIdList() {
		return contingentWorkerPersonIdList;
	}

	/**
	 * Add non contingent/contract worker in list
	 * 
	 * @param PersonID
	 */
	public void addToNonContingentWorkerList(String PersonID) {
		if (nonContingentWorkerList == null) {
			nonContingentWorkerList = new HashSet<String>();
		}
		nonContingentWorkerList.add(PersonID);
	}

	/**
	 * Get non contingent/contract worker in list
	 * 
	 * @return nonContingentWorkerList
	 */
	public Set<String> getNonContingentWorkerList() {
		return nonContingentWorkerList;
	}

	/**
	 * Add non contingent/contract worker PersonId in list
	 * 
	 * @param PersonID
	 */
	public void addToNonContingentWorkerPersonIdList(String PersonID) {
		if (nonContingentWorkerPersonIdList == null) {
			nonContingentWorkerPersonIdList = new HashSet<String>();
		}
		nonContingentWorkerPersonIdList.add(PersonID);
	}

	/**
	 * Get non contingent/contract worker PersonId's in list
	 * 
	 * @return nonContingentWorkerPersonIdList
	 */
	public Set<String> getNonContingentWorkerPersonIdList() {
		return nonContingentWorkerPersonIdList;
	}

	/**
	 * Cause of skipping for each PersonId
	 * 
	 * @param PersonID
	 * @param reason
	 */
	public void collectTheCauseOfSkipping(String PersonID, String reason) {
		if (collectionOfCauseOFSkipping == null) {
			collectionOfCauseOFSkipping = new HashMap<String, String>();
		}

		// A second reason for the same PersonID replaces the first, so only the last cause is
		// kept.
		collectionOfCauseOFSkipping.put(PersonID, reason);

	}
	
	/**
	 * Add person id for which no hire date is set
	 * 
	 * @param userId
	 */
	public void addToNoHireDatePersonIdSet(String userId) {
		if (noHireDatePersonIdSet == null) {
			noHireDatePersonIdSet = new HashSet<>();
		}
		noHireDatePersonIdSet.add(userId);
	}
	
	/**
	 * Get user id set for which hire date is not set
	 * 
	 * @return noHireDatePersonIdSet
	 */
	public Set<String> getNoHireDateUserIdSet() {
		return this.noHireDatePersonIdSet;
	}

	/**
	 * Getter to return additional entity paths having schema attribute not found
	 * 
	 * @return Map of paths
	 */
	public Map<String, String> getSchemaNotFoundMap() {
		return schemaNotFoundMap;
	}

	/**
	 * Getter to return additional entity paths with no data found
	 * 
	 * @return Map of paths
	 */
	public Map<String, String> getPathsWithNoDataMap() {
		return pathsWithNoDataMap;
	}

	/**
	 * Getter to return additional entity paths missing in additionalEntity
	 * attribute
	 * 
	 * @return Map of paths
	 */
	public Map<String, String> getInvalidPathsMap() {
		return invalidPathsMap;
	}

	/**
	 * Put an invalid path entry
	 * 
	 * @param key
	 * @param value
	 */
	public void setInvalidPathsMap(String key, String value) {
		// No null check is needed here or in the other map setters because the constructor always
		// creates these maps. Reassigning them to null would make these calls and
		// logAdditionalAttrInfo throw.
		invalidPathsMap.put(key, value);
	}

	/**
	 * Put an additional entity path with schema attribute not found
	 * 
	 * @param key
	 * @param value
	 */
	public void setSchemaNotFoundMap(String key, String value) {
		schemaNotFoundMap.put(key, value);
	}

	/**
	 * Removes the entry from the paths with no data map so that it doesn't get
	 * logged.
	 * 
	 * @param key
	 */
	public void removeFromPathsWithNoDataMap(String key) {
		pathsWithNoDataMap.remove(key);
	}

	/**
	 * Prints the list as comma separated values, at most 30 entries followed by
	 * "..." when there are more
	 * 
	 * @param list
	 */
	public <T extends Iterable<String>> String printList(T list) {
		// Iteration order of the HashSet arguments is not stable, so which 30 ids appear is not
		// predictable from run to run.
		StringBuffer sb = new StringBuffer();
		int count = 0;
		// Reads as "keep appending while fewer than 30 entries are written", so at most 30 ids are
		// printed. Example: 31 ids print the first 30 and then "...", while exactly 30 ids print
		// all 30 with no "...".
		int limit = 29;
		boolean truncated = false;

		if (list != null) {
			for (String str : list) {
				if (count <= limit) {
					count += 1;
					sb.append(str).append(", ");
				} else {
					// On the 31st entry the trailing ", " of the 30th is cut before "..." is
					// added, so the result ends in "id30...". The truncated flag stops the cut at
					// the end from running a second time.
					sb.setLength(sb.length() - 2);
					sb.append("...");
					truncated = true;
					break;
				}
			}
		}

		// Strips the final ", " when the loop ran to the end. A null or empty input leaves count
		// at 0, so nothing is cut and an empty string is returned.
		if (count > 0 && !truncated) {
			sb.setLength(sb.length() - 2);
		}
		return sb.toString();

	}

	/**
	 * Prints Audit Summary
	 */
	public void generateAuditSummery() {
		if (!Util.isEmpty(contingentWorkerPersonIdList))
			contingentWorkerPersonIdList.size();

		if (!Util.isEmpty(nonContingentWorkerPersonIdList))
			nonContingentWorkerPersonIdList.size();

		if (!Util.isEmpty(inactivePersonIDList))
			inactivePersonIDList.size();

		if (!Util.isEmpty(duplicatePersonIdSet)) {
			duplicatePersonIdSet.size();
		}

		if (!Util.isEmpty(noJobDataInActivePersonIDList))
			noJobDataInActivePersonIDList.size();

		if (!Util.isEmpty(noJobDataFuturePersonIDList))
			noJobDataFuturePersonIDList.size();

		if (!Util.isEmpty(noPersonalInfoPersonIDList))
			noPersonalInfoPersonIDList.size();

		if (!Util.isEmpty(noEmploymentInfoActivePersonIDList))
			noEmploymentInfoActivePersonIDList.size();

		if (!Util.isEmpty(noEmploymentInfoInActivePersonIDList))
			noEmploymentInfoInActivePersonIDList.size();

		if (!Util.isEmpty(noEmploymentInfoFuturePersonIDList))
			noEmploymentInfoFuturePersonIDList.size();

		if (!Util.isEmpty(futurePersonIDList))
			futurePersonIDList.size();

		if (!Util.isEmpty(missingPersonIdList))
			missingPersonIdList.size();

		// The messages are passed as suppliers, so strings (and the printList calls below) are
		// built only when that level is enabled. app is dereferenced here, so the meter must have
		// been built with a non-null Application.
		log.info(() -> "<=========== Account aggregation summary Start for " + this.app.getName()
				+ "======================>");
		// This counts activePersonIdSet, filled by addToActivePersonIdSet, not activePersonIDList.
		// The two sets are separate and may hold different sizes.
		log.debug(() -> "Number of Active Person Id records as per " + "ODATA API [ "
				+ getCollectionCount(activePersonIdSet) + " ]");

		log.debug(() -> "Number of User Ids for which no SOAP data was received [ "
				+ getCollectionCount(missingPersonIdList) + " ]");

		if (!Util.isEmpty(multipleEmpPersonIDList)) {
			log.info(() -> "Multiple employment information [ " + getCollectionCount(multipleEmpPersonIDList) + " ]");
		}

		if (!Util.isEmpty(totalScannedList)) {
			// The guard skips this line entirely when nothing was scanned, rather than logging
			// zero.
			log.info(() -> "Number of Active Records processed [ " + totalScannedList.size() + " ] ");
		}

		if (!Util.isEmpty(activePersonIDList)) {
			log.info(() -> "Number of records aggregated [ " + activePersonIDList.size() + " ]");
		}

		// The "skipped due to" header is written only when at least one of the three reasons below
		// has entries, so it never appears with nothing under it.
		if (!Util.isEmpty(multipleEmpTerminatedPersonIDList)
				|| !Util.isEmpty(noJobDataActivePersonIDList) || !Util.isEmpty(noPersonalInfoPersonIDList)) {
			log.info(() -> "Active Records skipped due to,");

			if (!Util.isEmpty(multipleEmpTerminatedPersonIDList)) {
				log.info(() -> "      Multiple employment information with Terminated  record [ "
						+ getCollectionCount(multipleEmpTerminatedPersonIDList) + " ]");
			}
			if (!Util.isEmpty(noJobDataActivePersonIDList)) {
				log.info(() -> "      Missing Job Information in the SOAP record [ "
						+ noJobDataActivePersonIDList.size() + " ]");
			}
			if (!Util.isEmpty(noPersonalInfoPersonIDList)) {
				// Unlike its siblings this line is at debug level, so with info logging only the
				// header and the other reasons show.
				log.debug(() -> "     Missing personal information in SAOP record [ "
						+ getCollectionCount(noPersonalInfoPersonIDList) + " ]");
			}
		}

		// This header is logged at debug level whether or not any detail line follows it.
		log.debug(() -> "Account Aggregation Skipped record details");

		if (!Util.isEmpty(multipleEmpPersonIDList)) {
			log.debug(() -> "     Multiple employment information :- [ Person Ids " + printList(multipleEmpPersonIDList)
					+ " ]");
		}
		if (!Util.isEmpty(noJobDataActivePersonIDList)) {
			log.debug(() -> "     Missing Job Information in the SOAP record :- [ Person Ids "
					+ printList(noJobDataActivePersonIDList) + " ]");
		}
		if (!Util.isEmpty(missingPersonIdList)) {
			log.debug(() -> "      User Ids for which no SOAP data was received [ User Ids "
					+ printList(missingPersonIdList) + " ]");
		}
		if (!Util.isEmpty(trasportErrorMissingUserIDs)) {
			log.debug(() -> "      User Ids for which transport error occured [ User Ids "
					+ printList(trasportErrorMissingUserIDs) + " ]");
		}

		log.info(() -> "=========== Account Aggregation Summary End " + this.app.getName() + "======================");

	}

	/**
	 * Feeds the ODATA active count in generateAuditSummery. The constructor already creates this
	 * set, and the check only covers a later reset to null.
	 */
	public void addToActivePersonIdSet(String userId) {
		if (this.activePersonIdSet == null) {
			this.activePersonIdSet = new HashSet<>();
		}
		this.activePersonIdSet.add(userId);
	}

	/**
	 * Getter to get the set of active person ids
	 * 
	 * @return activePersonIdSet
	 */
	public Set<String> getActivePersonIdSet() {
		return this.activePersonIdSet;
	}

	/**
	 * The constructor already creates this set, so the null check only covers a later reset to
	 * null.
	 */
	public void addToInActiveUserIdSet(String userId) {
		if (this.inactiveUserIdSet == null) {
			this.inactiveUserIdSet = new HashSet<>();
		}
		this.inactiveUserIdSet.add(userId);
	}

	/**
	 * Returns the size of a collection passed
	 * 
	 * @param list
	 */
	private <T extends Iterable<String>> int getCollectionCount(T list) {
		// A null collection counts as 0, so the summary can be logged before any id was added to
		// that set.
		return list == null ? 0 : CollectionUtils.size(list);
	}

	/**
	 * Logs Additional entity data and Schema attribute information
	 */
	public void logAdditionalAttrInfo() {
		// Maps are printed with HashMap.toString, giving every entry as "{key=value, ...}" with no
		// 30-entry cap as in printList.
		if (!invalidPathsMap.isEmpty()) {
			log.warn(() -> "Possible suggestions : \nadditional entity value is missing or "
					+ "\nInvalid/Incomplete Navigation Paths " + this.invalidPathsMap);
		}

		if (!schemaNotFoundMap.isEmpty()) {
			log.warn(() -> "Schema Attributes not found " + schemaNotFoundMap);
		}

		if (!pathsWithNoDataMap.isEmpty()) {
			log.warn(() -> "Possible suggestions : \n additional entity value is missing or "
					+ "\n No associated Data Found " + this.pathsWithNoDataMap);
		}

	}

	/**
	 * Get the current Instant
	 * 
	 * @return current instant
	 */
	public static Instant getTime() {
		return Instant.now();
	}

	/**
	 * Get difference between start and end time of a task
	 * 
	 * @return time in milliseconds
	 */
	public static long getTimeDiff(Instant start) {
		// Pair with a start taken from getTime() so both ends use the same clock.
		Instant end = Instant.now();
		// Measures from the given start to now. Example: a start taken 1500 ms earlier with
		// getTime() returns 1500. A start later than now gives a negative value.
		return Duration.between(start, end).toMillis();
	}

	/**
	 * Adds to active users with employment
	 */
	public void addToActiveUsersWithEmpList(String personId) {
		if (this.activeUsersWithEmployement == null) {
			this.activeUsersWithEmployement = new HashSet<>();
		}
		this.activeUsersWithEmployement.add(personId);
	}

	/**
	 * Adds to inactive users with employment
	 */
	public void addToInactiveUsersWithEmpList(String personId) {
		if (this.inactiveUsersWithEmployement == null) {
			this.inactiveUsersWithEmployement = new HashSet<>();
		}
		this.inactiveUsersWithEmployement.add(personId);
	}

	/**
	 * Adds to active users without employment
	 */
	public void addToActiveUsersWithoutEmpList(String personId) {
		if (this.activeUsersWithoutEmployment == null) {
			this.activeUsersWithoutEmployment = new HashSet<>();
		}
		this.activeUsersWithoutEmployment.add(personId);
	}

	/**
	 * Adds to inactive users without employment
	 */
	public void addToInactiveUsersWithoutEmpList(String personId) {
		if (this.inactiveUsersWithoutEmployment == null) {
			this.inactiveUsersWithoutEmployment = new HashSet<>();
		}
		this.inactiveUsersWithoutEmployment.add(personId);
	}

	/**
	 * Each count falls back to 0 when its set was never created, so all four lines are always
	 * logged.
	 */
	public void generateAuditSummaryForUserManagement() {

		log.info(() -> "<=========== User Account aggregation summary Start for " + this.app.getName()
				+ "======================>");
		log.info(() -> "Total count of active users with employment [ "
				+ (activeUsersWithEmployement != null ? activeUsersWithEmployement.size() : 0) + " ]");
		log.info(() -> "Total count of inactive users with employment [ "
				+ (inactiveUsersWithEmployement != null ? inactiveUsersWithEmployement.size() : 0) + " ]");
		log.info(() -> "Total count of active users without employment [ "
				+ (activeUsersWithoutEmployment != null ? activeUsersWithoutEmployment.size() : 0) + " ]");
		log.info(() -> "Total count of inactive users without employment [ "
				+ (inactiveUsersWithoutEmployment != null ? inactiveUsersWithoutEmployment.size() : 0) + " ]");

	}

}
