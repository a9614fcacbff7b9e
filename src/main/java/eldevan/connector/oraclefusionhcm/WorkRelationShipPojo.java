/*
 * Holds one work relationship: legal employer, worker type, primary flag, start and termination
 * dates and entity id, plus a list of assignments, each with its own organisation, job and date
 * fields and a list of managers. AssignementPojo and ManagerPojo are non-static inner classes, so
 * every instance is created through an enclosing WorkRelationShipPojo, e.g. outer.new
 * AssignementPojo(). The types only store values: each setter keeps the given reference and each
 * getter returns it, with no validation or defaults, so unset fields stay null.
 */
package eldevan.connector.oraclefusionhcm;

import java.util.Date;
import java.util.List;

class WorkRelationShipPojo {

	private String LegalEmployerName;
	private String WorkerType;
	/**
	 * Boxed Boolean, so the flag has three states: true, false, or null when never set; unboxing
	 * it into a boolean while null throws NullPointerException.
	 */
	private Boolean PrimaryFlag;
	/**
	 * Dates are mutable java.util.Date objects stored by reference, so changing a Date after
	 * passing it to a setter also changes what the getter returns.
	 */
	private Date StartDate;
	private Date TerminationDate;
	private String LegalEntityId;

	/**
	 * Null until setAssignments is called; toString handles the null, but callers of
	 * getAssignments must check for it themselves.
	 */
	private List<AssignementPojo> assignments;



	public Date getTerminationDate() {
		return TerminationDate;
	}

	public void setTerminationDate(Date terminationDate) {
		TerminationDate = terminationDate;
	}

	public String getLegalEmployerName() {
		return LegalEmployerName;
	}

	public void setLegalEmployerName(String legalEmployerName) {
		LegalEmployerName = legalEmployerName;
	}

	public String getWorkerType() {
		return WorkerType;
	}

	public void setWorkerType(String workerType) {
		WorkerType = workerType;
	}

	public Boolean getPrimaryFlag() {
		return PrimaryFlag;
	}

	public void setPrimaryFlag(Boolean primaryFlag) {
		PrimaryFlag = primaryFlag;
	}

	public Date getStartDate() {
		return StartDate;
	}

	public void setStartDate(Date startDate) {
		StartDate = startDate;
	}

	public String getLegalEntityId() {
		return LegalEntityId;
	}

	public void setLegalEntityId(String legalEntityId) {
		LegalEntityId = legalEntityId;
	}

	public List<AssignementPojo> getAssignments() {
		return assignments;
	}

	public void setAssignments(List<AssignementPojo> assignments) {
		this.assignments = assignments;
	}

	

	/**
	 * Prints only legal employer name, worker type, entity id and the assignments, leaving out the
	 * primary flag and both dates. With 25 assignments Math.min(25, 10) gives 10, so subList(0,
	 * 10) prints the first ten; with 3 it prints all three, and a null list prints "null".
	 */
	@Override
	public String toString() {
		return "WorkRelationShipPojo [LegalEmployerName=" + LegalEmployerName + ", WorkerType=" + WorkerType
				+ ", LegalEntityId=" + LegalEntityId + ", assignments=" + (assignments !=null ? assignments.subList(0, Math.min(assignments.size(), 10)) : null) + "]";
	}

	/**
	 * Inner class rather than static nested, so it holds a hidden reference to the enclosing
	 * WorkRelationShipPojo and cannot be constructed without one.
	 */
	class AssignementPojo {

		private String AssignmentId;
		private String AssignmentNumber;
		private String AssignmentName;
		private String ActionCode;
		private Date EffectiveStartDate;
		private Date EffectiveEndDate;
		private String BusinessUnitId;
		private String BusinessUnitName;
		private String DepartmentName;
		private String AssignmentType;
		private String AssignmentStatusType;
		private String UserPersonType;
		/**
		 * A String here, unlike the Boolean PrimaryFlag of the enclosing relationship, so the two
		 * flags cannot be compared directly.
		 */
		private String PrimaryFlag;
		private Date CreationDate;
		
		private String DepartmentId;
		private String PositionId;
		private String LocationId;
		private String JobId;
		private String JobCode;
		
		private String WorkerCategory;
		
		/**
		 * Null until setManagers is called; holds the ManagerPojo entries for this assignment.
		 */
		private List<ManagerPojo> managers;
		
		public List<ManagerPojo> getManagers() {
			return managers;
		}

		public void setManagers(List<ManagerPojo> managers) {
			this.managers = managers;
		}
		
		public String getJobCode() {
			return JobCode;
		}

		public void setJobCode(String jobCode) {
			JobCode = jobCode;
		}
		
		public String getDepartmentName() {
			return DepartmentName;
		}

		public void setDepartmentName(String departmentName) {
			DepartmentName = departmentName;
		}

		public String getWorkerCategory() {
			return WorkerCategory;
		}

		public void setWorkerCategory(String workerCategory) {
			WorkerCategory = workerCategory;
		}

		public String getJobId() {
			return JobId;
		}

		public void setJobId(String jobId) {
			JobId = jobId;
		}

		public String getLocationId() {
			return LocationId;
		}

		public void setLocationId(String locationId) {
			LocationId = locationId;
		}

		public String getPositionId() {
			return PositionId;
		}

		public void setPositionId(String positionId) {
			PositionId = positionId;
		}

		public String getDepartmentId() {
			return DepartmentId;
		}

		public void setDepartmentId(String departmentId) {
			DepartmentId = departmentId;
		}

		public String getAssignmentId() {
			return AssignmentId;
		}

		public void setAssignmentId(String assignmentId) {
			AssignmentId = assignmentId;
		}

		public String getAssignmentNumber() {
			return AssignmentNumber;
		}

		public void setAssignmentNumber(String assignmentNumber) {
			AssignmentNumber = assignmentNumber;
		}

		public String getAssignmentName() {
			return AssignmentName;
		}

		public void setAssignmentName(String assignmentName) {
			AssignmentName = assignmentName;
		}

		public String getActionCode() {
			return ActionCode;
		}

		public void setActionCode(String actionCode) {
			ActionCode = actionCode;
		}

		public Date getEffectiveStartDate() {
			return EffectiveStartDate;
		}

		public void setEffectiveStartDate(Date effectiveStartDate) {
			EffectiveStartDate = effectiveStartDate;
		}

		public Date getEffectiveEndDate() {
			return EffectiveEndDate;
		}

		public void setEffectiveEndDate(Date effectiveEndDate) {
			EffectiveEndDate = effectiveEndDate;
		}

		public String getBusinessUnitId() {
			return BusinessUnitId;
		}

		public void setBusinessUnitId(String businessUnitId) {
			BusinessUnitId = businessUnitId;
		}

		public String getBusinessUnitName() {
			return BusinessUnitName;
		}

		public void setBusinessUnitName(String businessUnitName) {
			BusinessUnitName = businessUnitName;
		}

		public String getAssignmentType() {
			return AssignmentType;
		}

		public void setAssignmentType(String assignmentType) {
			AssignmentType = assignmentType;
		}

		public String getAssignmentStatusType() {
			return AssignmentStatusType;
		}

		public void setAssignmentStatusType(String assignmentStatusType) {
			AssignmentStatusType = assignmentStatusType;
		}

		public String getUserPersonType() {
			return UserPersonType;
		}

		public void setUserPersonType(String userPersonType) {
			UserPersonType = userPersonType;
		}

		public String getPrimaryFlag() {
			return PrimaryFlag;
		}

		public void setPrimaryFlag(String primaryFlag) {
			PrimaryFlag = primaryFlag;
		}

		public Date getCreationDate() {
			return CreationDate;
		}

		public void setCreationDate(Date creationDate) {
			CreationDate = creationDate;
		}

		@Override
		public String toString() {
			return "AssignementPojo [AssignmentId=" + AssignmentId + ", AssignmentNumber=" + AssignmentNumber
					+ ", AssignmentName=" + AssignmentName + ", ActionCode=" + ActionCode + ", EffectiveStartDate="
					+ EffectiveStartDate + ", EffectiveEndDate=" + EffectiveEndDate + ", BusinessUnitId="
					+ BusinessUnitId + ", BusinessUnitName=" + BusinessUnitName + ", AssignmentType=" + AssignmentType
					+ ", AssignmentStatusType=" + AssignmentStatusType + ", UserPersonType=" + UserPersonType
					+ ", PrimaryFlag=" + PrimaryFlag + ", CreationDate=" + CreationDate + "]";
		}

		

	}
	/**
	 * Also an inner class bound to an enclosing WorkRelationShipPojo; with no toString override,
	 * printing it shows only the default class name and hash code.
	 */
	class ManagerPojo{
		private Date EffectiveStartDate;
		private String ManagerAssignmentId;
		private String ManagerType;
		private String ManagerName;
		public String getManagerName() {
			return ManagerName;
		}
		public void setManagerName(String managerName) {
			ManagerName = managerName;
		}
		public Date getEffectiveStartDate() {
			return EffectiveStartDate;
		}
		public void setEffectiveStartDate(Date effectiveStartDate) {
			EffectiveStartDate = effectiveStartDate;
		}
		public String getManagerAssignmentId() {
			return ManagerAssignmentId;
		}
		public void setManagerAssignmentId(String managerAssignmentId) {
			ManagerAssignmentId = managerAssignmentId;
		}
		public String getManagerType() {
			return ManagerType;
		}
		public void setManagerType(String managerType) {
			ManagerType = managerType;
		}
	}


}
