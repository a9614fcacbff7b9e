package eldevan.connector.workday.xml.humanResource;

import eldevan.connector.workday.xml.WorkdayXMLRequest;

// This class implements ALL of the possible Worker data groupings that can be requested for a given worker.
public class Worker_Response_GroupType implements WorkdayXMLRequest {
	/**
	 * Version passed to the constructor; no shown code changes it after construction.
	 */
	private String _version;

	/**
	 * One boolean per data grouping. Field names are the grouping names with a "local" prefix, and
	 * the accessors drop that prefix.
	 */
	private boolean	localInclude_Reference;
	private boolean	localInclude_Personal_Information;
	private boolean	localInclude_Additional_Jobs;
	private boolean	localInclude_Employment_Information;
	private boolean	localInclude_Compensation;
	private boolean	localInclude_Organizations;
	private boolean	localExclude_Organization_Support_Role_Data;
	private boolean	localExclude_Location_Hierarchies;
	private boolean	localExclude_Cost_Centers;
	private boolean	localExclude_Cost_Center_Hierarchies;
	private boolean	localExclude_Companies;
	private boolean	localExclude_Company_Hierarchies;
	private boolean	localExclude_Matrix_Organizations;
	private boolean	localExclude_Pay_Groups;
	private boolean	localExclude_Regions;
	private boolean	localExclude_Region_Hierarchies;
	private boolean	localExclude_Supervisory_Organizations;
	private boolean	localExclude_Teams;
	private boolean	localExclude_Custom_Organizations;

	private boolean	localInclude_Roles;
	private boolean	localInclude_Management_Chain_Data;
	private boolean	localInclude_Multiple_Managers_in_Management_Chain_Data;
	private boolean	localInclude_Benefit_Enrollments;
	private boolean	localInclude_Benefit_Eligibility;
	private boolean	localInclude_Related_Persons;
	private boolean	localInclude_Qualifications;
	private boolean	localInclude_Employee_Review;
	private boolean	localInclude_Goals;
	private boolean	localInclude_Development_Items;
	private boolean	localInclude_Skills;
	private boolean	localInclude_Photo;
	private boolean	localInclude_Worker_Documents;

	private boolean	localInclude_Transaction_Log_Data;
	private boolean localInclude_Subevents_for_Corrected_Transaction;
	private boolean localInclude_Subevents_for_Rescinded_Transaction;
	private boolean	localInclude_Succession_Profile;
	private boolean	localInclude_Talent_Assessment;
	private boolean localInclude_Employee_Contract_Data;
	private boolean localInclude_Contracts_for_Terminated_Workers;
	private boolean localInclude_Collective_Agreement_Data;
	private boolean localInclude_Probation_Period_Data;
	private boolean localInclude_Extended_Employee_Contract_Details;
	private boolean	localInclude_Feedback_Received;
	private boolean	localInclude_User_Account;
	private boolean	localInclude_Career;
	private boolean localInclude_Account_Provisioning;
	private boolean localInclude_Background_Check_Data;
	private boolean localInclude_Contingent_Worker_Tax_Authority_Form_Information;
	private boolean	localExclude_Funds;
	private boolean	localExclude_Fund_Hierarchies;
	private boolean	localExclude_Grants;
	private boolean	localExclude_Grant_Hierarchies;
	private boolean	localExclude_Business_Units;
	private boolean	localExclude_Business_Unit_Hierarchies;
	private boolean	localExclude_Programs;
	private boolean	localExclude_Program_Hierarchies;
	private boolean	localExclude_Gifts;
	private boolean	localExclude_Gift_Hierarchies;

	/**
	 * Builds a grouping with every flag off, so a new instance asks for no data group. Callers
	 * turn on each grouping they need through the setters. The version string is kept exactly as
	 * given, including null.
	 */
	public Worker_Response_GroupType(String version) {
		// The field is cleared here and takes the caller's value only as the last step, after all
		// flags are reset.
		this._version = null;

		this.localInclude_Reference = false;
		this.localInclude_Personal_Information = false;
		this.localInclude_Additional_Jobs = false;
		this.localInclude_Employment_Information = false;
		this.localInclude_Compensation = false;
		this.localInclude_Organizations = false;
		// Exclude flags also start at false. Every flag defaults to false, whether its name reads
		// Include or Exclude, so a caller must set each exclusion explicitly.
		this.localExclude_Organization_Support_Role_Data = false;
		this.localExclude_Location_Hierarchies = false;
		this.localExclude_Cost_Centers = false;
		this.localExclude_Cost_Center_Hierarchies = false;
		this.localExclude_Companies = false;
		this.localExclude_Company_Hierarchies = false;
		this.localExclude_Matrix_Organizations = false;
		this.localExclude_Pay_Groups = false;
		this.localExclude_Regions = false;
		this.localExclude_Region_Hierarchies = false;
		this.localExclude_Supervisory_Organizations = false;
		this.localExclude_Teams = false;
		this.localExclude_Custom_Organizations = false;

		this.localInclude_Roles = false;
		this.localInclude_Management_Chain_Data = false;
		this.localInclude_Multiple_Managers_in_Management_Chain_Data = false;
		this.localInclude_Benefit_Enrollments = false;
		this.localInclude_Benefit_Eligibility = false;
		this.localInclude_Related_Persons = false;
		this.localInclude_Qualifications = false;

		this.localInclude_Employee_Review = false;
		this.localInclude_Goals = false;
		this.localInclude_Development_Items = false;
		this.localInclude_Skills = false;
		this.localInclude_Photo = false;
		this.localInclude_Worker_Documents = false;

		this.localInclude_Transaction_Log_Data = false;
		this.localInclude_Subevents_for_Corrected_Transaction = false;
		this.localInclude_Subevents_for_Rescinded_Transaction = false;
		this.localInclude_Succession_Profile = false;
		this.localInclude_Talent_Assessment = false;
		this.localInclude_Employee_Contract_Data = false;
		this.localInclude_Contracts_for_Terminated_Workers = false;
		this.localInclude_Collective_Agreement_Data = false;
		this.localInclude_Probation_Period_Data = false;
		this.localInclude_Extended_Employee_Contract_Details = false;

		this.localInclude_Feedback_Received = false;

		this.localInclude_User_Account = false;
		this.localInclude_Career = false;
		this.localInclude_Account_Provisioning = false;
		this.localInclude_Background_Check_Data = false;
		this.localInclude_Contingent_Worker_Tax_Authority_Form_Information = false;

		this.localExclude_Funds = false;
		this.localExclude_Fund_Hierarchies = false;
		this.localExclude_Grants = false;
		this.localExclude_Grant_Hierarchies = false;
		this.localExclude_Business_Units = false;
		this.localExclude_Business_Unit_Hierarchies = false;
		this.localExclude_Programs = false;
		this.localExclude_Program_Hierarchies = false;
		this.localExclude_Gifts = false;
		this.localExclude_Gift_Hierarchies = false;

		// Assigned last, so the object holds the version only once every flag has its starting
		// value.
		this._version = version;
	}

	/**
	 * Returns false until the matching setter has been called with true.
	 */
	public boolean getInclude_Reference() {
        
        return this.localInclude_Reference;
    }

    /**
     * Setters store any value without checks, and no setter touches another flag, so any mix of
     * include and exclude settings can be held at once.
     */
    public void setInclude_Reference(boolean param) { 
        this.localInclude_Reference = param;
    }

	public boolean getInclude_Personal_Information() {
        
        return this.localInclude_Personal_Information;
    }

    public void setInclude_Personal_Information(boolean param) { 
        this.localInclude_Personal_Information = param;
    }

	public boolean getInclude_Additional_Jobs() {
        
        return this.localInclude_Additional_Jobs;
    }

    public void setInclude_Additional_Jobs(boolean param) { 
        this.localInclude_Additional_Jobs = param;
    }

	public boolean getInclude_Employment_Information() {
        
        return this.localInclude_Employment_Information;
    }

    public void setInclude_Employment_Information(boolean param) { 
        this.localInclude_Employment_Information = param;
    }

	public boolean getInclude_Compensation() {
        
        return this.localInclude_Compensation;
    }

    public void setInclude_Compensation(boolean param) { 
        this.localInclude_Compensation = param;
    }
}
