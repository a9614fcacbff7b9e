package eldevan.connector.workday.utility;

import connector.common.Util;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Mutable state for one run of a phased Workday fetch: completion flags per phase, worker ID sets,
 * future hire and termination records, and organization paging counters. Most fields are public
 * and also have accessors, so a field may be changed without going through them. Every adder
 * therefore recreates its collection when it finds null.
 */
public class WorkDayVariablesUtility {
	
	public boolean activeWorkersFetched;
	public boolean futureWorkersFetched;
	public boolean terminatedWorkersFetched;
	public boolean splitterminatedWorkersFetched;
	
	public boolean effectiveDatedDeltaCompleted;
	public boolean nonEffectiveDatedDeltaCompleted;
	public boolean futureEffectiveDatdDeltaCompleted;
	public boolean futureNonEffectiveDatedDeltaCompleted;
	
	public boolean isFutureHiringWorkersFetched;
	public boolean isFutureTerminatingWorkersFetched;
	
	public Set<String> activeWorkerIDs;
	public Set<String> futureWorkerIDs;
	public Set<String> convertedWorkerIDs;
	
	public Set<String> terminatedWorkerIDsInDelta;
	public Set<String> firstItrTerminatedWorkderSet;
	public Set<String> workerHiredInDelta;
	
	public int totalOrganization;
	public int currentOrganizationIndex;
	public int totalOrgPage;
	public int orgPageSize;
	public int currentPage;
	
	public boolean continueFetchOrganization;
	public List<String> organizationlist;
	
	/**
	 * The is*DeltaDone fields have no accessors and are read and written only through the fields
	 * themselves.
	 */
	public boolean isEffectiveDeltaDone;
	public boolean isEffectiveHireDeltaDone;
	public boolean isEffectiveTerminateDeltaDone;
	
	public boolean isNonEffectiveDeltaDone;
	public boolean isNonEffectiveHireDeltaDone;
	public boolean isNonEffectiveTerminateDeltaDone;
	
	public boolean isFutureEffectiveHireDeltaDone;
	public boolean isFutureEffectiveTerminateDeltaDone;
	
	public boolean isFutureNonEffectiveHireDeltaDone;
	public boolean isFutureNonEffectiveTerminateDeltaDone;
	
	/**
	 * A record map and its matching ID set below are filled by separate adders. Nothing here keeps
	 * their key sets equal.
	 */
	public Map<String, Map<String, Object>> futureTerminatingWorkers;
	public Set<String> futureTerminatingWorkerIDs;
	
	public Map<String, Map<String, Object>> futureHiringWorkers;
	public Set<String> futureHiringWorkerIDs;
	
	public boolean isTerminatedWorkerIDsFetched;
	
	/**
	 * pullRescindedHires and rescindedHires are private, so they are reachable only through their
	 * accessors, unlike the other fields.
	 */
	private boolean pullRescindedHires;
	private Set<String> rescindedHires;
	
	public WorkDayVariablesUtility(){
		activeWorkersFetched = false;
		futureWorkersFetched = false;
		terminatedWorkersFetched = false;
		splitterminatedWorkersFetched = false;
		
		effectiveDatedDeltaCompleted = false;
		nonEffectiveDatedDeltaCompleted = false;
		futureEffectiveDatdDeltaCompleted = false;
		futureNonEffectiveDatedDeltaCompleted = false;
		
		isFutureHiringWorkersFetched = false;
		isFutureTerminatingWorkersFetched = false;
		
		// These sets are backed by ConcurrentHashMap, so concurrent adds and iteration are
		// allowed. Null elements are not allowed, which the adders avoid by filtering IDs first.
		activeWorkerIDs = Collections.newSetFromMap(new ConcurrentHashMap<>());;
		futureWorkerIDs = Collections.newSetFromMap(new ConcurrentHashMap<>());;
		convertedWorkerIDs = Collections.newSetFromMap(new ConcurrentHashMap<>());;
		
		// terminatedWorkerIDsInDelta and workerHiredInDelta are plain HashSets, unlike the ID sets
		// above. Their adders also recreate a HashSet, not a concurrent set.
		terminatedWorkerIDsInDelta = new HashSet<String>();
		firstItrTerminatedWorkderSet = Collections.newSetFromMap(new ConcurrentHashMap<>());;
		
		workerHiredInDelta = new HashSet<String>();
		
		totalOrganization = 0;
		currentOrganizationIndex = 0;
		totalOrgPage = 0;
		// Organizations are paged 100 per request until setOrgPageSize changes it.
		orgPageSize = 100;
		// Page numbering starts at 1, not 0.
		currentPage = 1;
		
		// This is the only flag that starts true. Every completion flag starts false.
		continueFetchOrganization = true;
		organizationlist = new ArrayList<String>();
		
		isEffectiveDeltaDone = false;
		isEffectiveHireDeltaDone = false;
		isEffectiveTerminateDeltaDone = false;
		
		isNonEffectiveDeltaDone = false;
		isNonEffectiveHireDeltaDone = false;
		isNonEffectiveTerminateDeltaDone = false;
		
		isFutureEffectiveHireDeltaDone = false;
		isFutureEffectiveTerminateDeltaDone = false;
		
		isFutureNonEffectiveHireDeltaDone = false;
		isFutureNonEffectiveTerminateDeltaDone = false;
		
		futureTerminatingWorkers = new ConcurrentHashMap<>();
		futureTerminatingWorkerIDs = Collections.newSetFromMap(new ConcurrentHashMap<>());;
		
		futureHiringWorkers = new ConcurrentHashMap<>();
		futureHiringWorkerIDs = Collections.newSetFromMap(new ConcurrentHashMap<>());;
		
		isTerminatedWorkerIDsFetched = false;
		
		pullRescindedHires = false;
		// rescindedHires is a plain HashSet as well, and its adder recreates the same kind.
		rescindedHires = new HashSet<String>();
	}
	
	
	
	/**
	 * @return the activeWorkersFetched
	 */
	public boolean isActiveWorkersFetched() {
		return activeWorkersFetched;
	}
	/**
	 * @param activeWorkersFetched the activeWorkersFetched to set
	 */
	public void setActiveWorkersFetched(boolean activeWorkersFetched) {
		this.activeWorkersFetched = activeWorkersFetched;
	}
	/**
	 * @return the futureWorkersFetched
	 */
	public boolean isFutureWorkersFetched() {
		return futureWorkersFetched;
	}
	/**
	 * @param futureWorkersFetched the futureWorkersFetched to set
	 */
	public void setFutureWorkersFetched(boolean futureWorkersFetched) {
		this.futureWorkersFetched = futureWorkersFetched;
	}

	/**
	 * @return the terminatedWorkersFetched
	 */
	public boolean isTerminatedWorkersFetched() {
		return terminatedWorkersFetched;
	}



	/**
	 * @param terminatedWorkersFetched the terminatedWorkersFetched to set
	 */
	public void setTerminatedWorkersFetched(boolean terminatedWorkersFetched) {
		this.terminatedWorkersFetched = terminatedWorkersFetched;
	}



	/**
	 * @return the isFutureHiringWorkersFetched
	 */
	public boolean isFutureHiringWorkersFetched() {
		return isFutureHiringWorkersFetched;
	}



	/**
	 * @param isFutureHiringWorkersFetched the isFutureHiringWorkersFetched to set
	 */
	public void setFutureHiringWorkersFetched(boolean isFutureHiringWorkersFetched) {
		this.isFutureHiringWorkersFetched = isFutureHiringWorkersFetched;
	}



	/**
	 * @return the isFutureTerminatingWorkersFetched
	 */
	public boolean isFutureTerminatingWorkersFetched() {
		return isFutureTerminatingWorkersFetched;
	}



	/**
	 * @param isFutureTerminatingWorkersFetched the isFutureTerminatingWorkersFetched to set
	 */
	public void setFutureTerminatingWorkersFetched(boolean isFutureTerminatingWorkersFetched) {
		this.isFutureTerminatingWorkersFetched = isFutureTerminatingWorkersFetched;
	}



	/**
	 * @return the totalOrganization
	 */
	public int getTotalOrganization() {
		return totalOrganization;
	}



	/**
	 * @param totalOrganization the totalOrganization to set
	 */
	public void setTotalOrganization(int totalOrganization) {
		this.totalOrganization = totalOrganization;
	}



	/**
	 * @return the currentOrganizationIndex
	 */
	public int getCurrentOrganizationIndex() {
		return currentOrganizationIndex;
	}



	/**
	 * @param currentOrganizationIndex the currentOrganizationIndex to set
	 */
	public void setCurrentOrganizationIndex(int currentOrganizationIndex) {
		this.currentOrganizationIndex = currentOrganizationIndex;
	}



	/**
	 * @return the totalOrgPage
	 */
	public int getTotalOrgPage() {
		return totalOrgPage;
	}



	/**
	 * @param totalOrgPage the totalOrgPage to set
	 */
	public void setTotalOrgPage(int totalOrgPage) {
		this.totalOrgPage = totalOrgPage;
	}



	/**
	 * @return the orgPageSize
	 */
	public int getOrgPageSize() {
		return orgPageSize;
	}



	/**
	 * @param orgPageSize the orgPageSize to set
	 */
	public void setOrgPageSize(int orgPageSize) {
		this.orgPageSize = orgPageSize;
	}



	/**
	 * @return the currentPage
	 */
	public int getCurrentPage() {
		return currentPage;
	}



	/**
	 * @param currentPage the currentPage to set
	 */
	public void setCurrentPage(int currentPage) {
		this.currentPage = currentPage;
	}



	/**
	 * @return the continueFetchOrganization
	 */
	public boolean isContinueFetchOrganization() {
		return continueFetchOrganization;
	}



	/**
	 * @param continueFetchOrganization the continueFetchOrganization to set
	 */
	public void setContinueFetchOrganization(boolean continueFetchOrganization) {
		this.continueFetchOrganization = continueFetchOrganization;
	}



	/**
	 * @return the organizationlist
	 */
	public List<String> getOrganizationlist() {
		return organizationlist;
	}



	/**
	 * @param organizationlist the organization to add to the organizationlist
	 */
	public void addOrganizationInlist(String organizationlist) {
		// The list keeps insertion order and accepts duplicates and null, with no check like the
		// one the ID adders apply.
		if(this.organizationlist==null) this.organizationlist = new ArrayList<String>();
		this.organizationlist.add(organizationlist);
	}



	/**
	 * @return the activeWorkerIDs
	 */
	public Set<String> getActiveWorkerIDs() {
		// Returns the live set, not a copy. Changes made by the caller change this state directly,
		// and the same holds for every collection getter here.
		return activeWorkerIDs;
	}



	/**
	 * @param activeWorkerID the worker ID to add to the activeWorkerIDs
	 */
	public void addActiveWorkerID(String activeWorkerID) {
		if(activeWorkerIDs==null) activeWorkerIDs = Collections.newSetFromMap(new ConcurrentHashMap<>());
		// An ID that fails Util.isNotNullOrEmpty is dropped without notice. A duplicate ID is
		// absorbed by the set.
		if(Util.isNotNullOrEmpty(activeWorkerID))activeWorkerIDs.add(activeWorkerID);
	}



	/**
	 * @return the futureWorkerIDs
	 */
	public Set<String> getFutureWorkerIDs() {
		return futureWorkerIDs;
	}



	/**
	 * @param futureWorkerID the worker ID to add to the futureWorkerIDs
	 */
	public void addFutureWorkerID(String futureWorkerID) {
		if(futureWorkerIDs==null) futureWorkerIDs = Collections.newSetFromMap(new ConcurrentHashMap<>());;
		if(Util.isNotNullOrEmpty(futureWorkerID))futureWorkerIDs.add(futureWorkerID);;
	}



	/**
	 * @return the convertedWorkerIDs
	 */
	public Set<String> getConvertedWorkerIDs() {
		return convertedWorkerIDs;
	}



	/**
	 * @param convertedWorkerID the worker ID to add to the convertedWorkerIDs
	 */
	public void addConvertedWorkerID(String convertedWorkerID) {
		if(convertedWorkerIDs==null) convertedWorkerIDs = Collections.newSetFromMap(new ConcurrentHashMap<>());
		if(Util.isNotNullOrEmpty(convertedWorkerID))convertedWorkerIDs.add(convertedWorkerID);
	}



	/**
	 * @return the effectiveDatedDeltaCompleted
	 */
	public boolean isEffectiveDatedDeltaCompleted() {
		return effectiveDatedDeltaCompleted;
	}



	/**
	 * @param effectiveDatedDeltaCompleted the effectiveDatedDeltaCompleted to set
	 */
	public void setEffectiveDatedDeltaCompleted(boolean effectiveDatedDeltaCompleted) {
		this.effectiveDatedDeltaCompleted = effectiveDatedDeltaCompleted;
	}



	/**
	 * @return the nonEffectiveDatedDeltaCompleted
	 */
	public boolean isNonEffectiveDatedDeltaCompleted() {
		return nonEffectiveDatedDeltaCompleted;
	}



	/**
	 * @param nonEffectiveDatedDeltaCompleted the nonEffectiveDatedDeltaCompleted to set
	 */
	public void setNonEffectiveDatedDeltaCompleted(boolean nonEffectiveDatedDeltaCompleted) {
		this.nonEffectiveDatedDeltaCompleted = nonEffectiveDatedDeltaCompleted;
	}



	/**
	 * @return the futureEffectiveDatdDeltaCompleted
	 */
	public boolean isFutureEffectiveDatdDeltaCompleted() {
		return futureEffectiveDatdDeltaCompleted;
	}



	/**
	 * @param futureEffectiveDatdDeltaCompleted the futureEffectiveDatdDeltaCompleted to set
	 */
	public void setFutureEffectiveDatdDeltaCompleted(boolean futureEffectiveDatdDeltaCompleted) {
		this.futureEffectiveDatdDeltaCompleted = futureEffectiveDatdDeltaCompleted;
	}



	/**
	 * @return the futureNonEffectiveDatedDeltaCompleted
	 */
	public boolean isFutureNonEffectiveDatedDeltaCompleted() {
		return futureNonEffectiveDatedDeltaCompleted;
	}



	/**
	 * @param futureNonEffectiveDatedDeltaCompleted the futureNonEffectiveDatedDeltaCompleted to set
	 */
	public void setFutureNonEffectiveDatedDeltaCompleted(boolean futureNonEffectiveDatedDeltaCompleted) {
		this.futureNonEffectiveDatedDeltaCompleted = futureNonEffectiveDatedDeltaCompleted;
	}
	

	/**
	 * @param terminatedWorkerID the worker ID to add to the terminatedWorkerIDsInDelta
	 */
	public void addTerminatedWorkerIDsInDelta(String terminatedWorkerID) {
		if(terminatedWorkerIDsInDelta==null) terminatedWorkerIDsInDelta = new HashSet<String>();
		if(Util.isNotNullOrEmpty(terminatedWorkerID))terminatedWorkerIDsInDelta.add(terminatedWorkerID);
	}



	/**
	 * @return the terminatedWorkerIDsInDelta
	 */
	public Set<String> getTerminatedWorkerIDsInDelta() {
		return terminatedWorkerIDsInDelta;
	}



	/**
	 * @return the workerHiredInDelta
	 */
	public Set<String> getWorkerHiredInDelta() {
		return workerHiredInDelta;
	}



	/**
	 * @param workerHiredInDelta the workerHiredInDelta to set
	 */
	public void setWorkerHiredInDelta(Set<String> workerHiredInDelta) {
		// Replaces the set outright, and the caller's set becomes the live one. If null is passed,
		// the next addWorkerHiredInDelta creates a fresh HashSet.
		this.workerHiredInDelta = workerHiredInDelta;
	}
	public void addWorkerHiredInDelta(String workerHiredInDelta) {
		if(this.workerHiredInDelta == null) this.workerHiredInDelta = new HashSet<String>();
		if(Util.isNotNullOrEmpty(workerHiredInDelta))this.workerHiredInDelta.add(workerHiredInDelta);
	}



	/**
	 * @return the futureTerminatingWorkers
	 */
	public Map<String, Map<String, Object>> getFutureTerminatingWorkers() {
		return futureTerminatingWorkers;
	}



	/**
	 * @return the futureHiringWorkers
	 */
	public Map<String, Map<String, Object>> getFutureHiringWorkers() {
		return futureHiringWorkers;
	}



	/**
	 * @param workerID the ID of the future terminating worker
	 * @return the worker's record, or null if there is none
	 */
	public Map<String, Object> getFutureTerminatingWorker(String workerID) {
		// The ID check and containsKey run before get. A null ID or an ID with no entry both yield
		// null, so callers cannot tell the two cases apart.
		if(Util.isNotNullOrEmpty(workerID) && futureTerminatingWorkers!=null && futureTerminatingWorkers.containsKey(workerID))return futureTerminatingWorkers.get(workerID);
		return null;
	}



	/**
	 * @param workerID the ID of the future hiring worker
	 * @return the worker's record, or null if there is none
	 */
	public Map<String, Object> getFutureHiringWorker(String workerID) {
		if(Util.isNotNullOrEmpty(workerID) && futureHiringWorkers!=null && futureHiringWorkers.containsKey(workerID))return futureHiringWorkers.get(workerID);
		return null;
	}
	public void addFutureHiringWorker(String workerId,Map<String, Object> futureHiringWorker) {
		if(futureHiringWorkers==null) futureHiringWorkers = new ConcurrentHashMap<>();
		// ConcurrentHashMap rejects null values, so a null record throws NullPointerException here
		// when the map is the one this class creates. An existing record for the same ID is
		// replaced, not merged.
		if(Util.isNotNullOrEmpty(workerId))futureHiringWorkers.put(workerId,futureHiringWorker);
	}
	public void addFutureTerminatingWorker(String workerId,Map<String, Object> futureTerminatingWorker) {
		if(futureTerminatingWorkers==null) futureTerminatingWorkers = new ConcurrentHashMap<>();
		// The same rules as addFutureHiringWorker apply here: a null record throws and a repeated
		// ID overwrites the earlier record.
		if(Util.isNotNullOrEmpty(workerId))futureTerminatingWorkers.put(workerId,futureTerminatingWorker);
	}



	/**
	 * @return the futureTerminatingWorkerIDs
	 */
	public Set<String> getFutureTerminatingWorkerIDs() {
		return futureTerminatingWorkerIDs;
	}



	/**
	 * @return the futureHiringWorkerIDs
	 */
	public Set<String> getFutureHiringWorkerIDs() {
		return futureHiringWorkerIDs;
	}



	/**
	 * @param futureTerminatingWorker the worker ID to add to the futureTerminatingWorkerIDs
	 */
	public void addFutureTerminatingWorkerID(String futureTerminatingWorker) {
		if(futureTerminatingWorkerIDs==null)futureTerminatingWorkerIDs = Collections.newSetFromMap(new ConcurrentHashMap<>());
		if(Util.isNotNullOrEmpty(futureTerminatingWorker))futureTerminatingWorkerIDs.add(futureTerminatingWorker);
		
	}



	/**
	 * @param futureHiringWorker the worker ID to add to the futureHiringWorkerIDs
	 */
	public void addFutureHiringWorkerID(String futureHiringWorker) {
		if(futureHiringWorkerIDs==null)futureHiringWorkerIDs = Collections.newSetFromMap(new ConcurrentHashMap<>());
		if(Util.isNotNullOrEmpty(futureHiringWorker))futureHiringWorkerIDs.add(futureHiringWorker);
	}
	
	public void removeFutureHiringWorkerRecord(String workerID) {
		// Only the record map is changed. The ID stays in futureHiringWorkerIDs, so the two
		// collections can disagree after a removal.
		if(Util.isNotNullOrEmpty(workerID) && futureHiringWorkers!=null && futureHiringWorkers.containsKey(workerID))
			futureHiringWorkers.remove(workerID);
	}
	
	public void removeFutureTerminatingWorkerRecord(String workerID) {
		// Removes only the record. futureTerminatingWorkerIDs keeps the ID.
		if(Util.isNotNullOrEmpty(workerID) && futureTerminatingWorkers!=null && futureTerminatingWorkers.containsKey(workerID))
			futureTerminatingWorkers.remove(workerID);
	}
	
	/**
	 * @return the pullRescindedHires
	 */
	public boolean isPullRescindedHires() {
		return pullRescindedHires;
	}



	/**
	 * @param pullRescindedHires the pullRescindedHires to set
	 */
	public void setPullRescindedHires(boolean pullRescindedHires) {
		this.pullRescindedHires = pullRescindedHires;
	}
	
	

	/**
	 * @return the rescindedHires
	 */
	public Set<String> getRescindedHires() {
		return rescindedHires;
	}



	/**
	 * @param rescindedHire
	 *            the worker ID to add to the rescindedHires
	 */
	public void addRescindedHires(String rescindedHire) {
		if(rescindedHires==null)rescindedHires=new HashSet<String>();
		if(Util.isNotNullOrEmpty(rescindedHire))rescindedHires.add(rescindedHire);
	}



	
}
