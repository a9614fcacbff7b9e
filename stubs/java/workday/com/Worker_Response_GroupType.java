// Stand-in for the generated Workday web-service client (package workday.com, in no registry): the type Worker_Response_GroupType
// (called members only; written as XML by WdBean).
package workday.com;

/**
 * Holds Boolean switches in private fields with no getters. Each field stays null until its own
 * setter runs, and a setter only stores the value it is given.
 */
public class Worker_Response_GroupType extends WdBean {

    private static final long serialVersionUID = 1L;

    private Boolean Include_Reference;
    private Boolean Include_Personal_Information;
    private Boolean Include_Additional_Jobs;
    private Boolean Include_Employment_Information;
    private Boolean Include_Compensation;
    private Boolean Include_Organizations;
    private Boolean Exclude_Organization_Support_Role_Data;
    private Boolean Exclude_Location_Hierarchies;
    private Boolean Exclude_Cost_Centers;
    private Boolean Exclude_Cost_Center_Hierarchies;
    private Boolean Exclude_Companies;
    private Boolean Exclude_Company_Hierarchies;
    private Boolean Exclude_Matrix_Organizations;
    private Boolean Exclude_Pay_Groups;
    private Boolean Exclude_Regions;
    private Boolean Exclude_Region_Hierarchies;
    private Boolean Exclude_Supervisory_Organizations;
    private Boolean Exclude_Teams;
    private Boolean Exclude_Custom_Organizations;
    private Boolean Exclude_Business_Units;
    private Boolean Exclude_Business_Unit_Hierarchies;
    private Boolean Exclude_Funds;
    private Boolean Exclude_Fund_Hierarchies;
    private Boolean Exclude_Grants;
    private Boolean Exclude_Grant_Hierarchies;
    private Boolean Exclude_Gifts;
    private Boolean Exclude_Gift_Hierarchies;
    private Boolean Exclude_Programs;
    private Boolean Exclude_Program_Hierarchies;
    private Boolean Include_Roles;
    private Boolean Include_Management_Chain_Data;
    private Boolean Include_Multiple_Managers_in_Management_Chain_Data;
    private Boolean Include_Benefit_Enrollments;
    private Boolean Include_Benefit_Eligibility;
    private Boolean Include_Related_Persons;
    private Boolean Include_Qualifications;
    private Boolean Include_Employee_Review;
    private Boolean Include_Goals;
    private Boolean Include_Development_Items;
    private Boolean Include_Skills;
    private Boolean Include_Photo;
    private Boolean Include_Worker_Documents;
    private Boolean Include_Transaction_Log_Data;
    private Boolean Include_Subevents_for_Corrected_Transaction;
    private Boolean Include_Subevents_for_Rescinded_Transaction;
    private Boolean Include_Succession_Profile;
    private Boolean Include_Talent_Assessment;
    private Boolean Include_Employee_Contract_Data;
    private Boolean Include_Contracts_for_Terminated_Workers;
    private Boolean Include_Collective_Agreement_Data;
    private Boolean Include_Probation_Period_Data;
    private Boolean Include_Extended_Employee_Contract_Details;
    private Boolean Include_Feedback_Received;
    private Boolean Include_User_Account;
    private Boolean Include_Career;
    private Boolean Include_Account_Provisioning;
    private Boolean Include_Background_Check_Data;
    private Boolean Include_Contingent_Worker_Tax_Authority_Form_Information;

    public void setInclude_Reference(Boolean value) {
        this.Include_Reference = value;
    }

    public void setInclude_Personal_Information(Boolean value) {
        this.Include_Personal_Information = value;
    }

    public void setInclude_Additional_Jobs(Boolean value) {
        this.Include_Additional_Jobs = value;
    }

    public void setInclude_Employment_Information(Boolean value) {
        this.Include_Employment_Information = value;
    }

    public void setInclude_Compensation(Boolean value) {
        this.Include_Compensation = value;
    }

    public void setInclude_Organizations(Boolean value) {
        this.Include_Organizations = value;
    }

    public void setExclude_Organization_Support_Role_Data(Boolean value) {
        this.Exclude_Organization_Support_Role_Data = value;
    }

    public void setExclude_Location_Hierarchies(Boolean value) {
        this.Exclude_Location_Hierarchies = value;
    }

    public void setExclude_Cost_Centers(Boolean value) {
        this.Exclude_Cost_Centers = value;
    }

    public void setExclude_Cost_Center_Hierarchies(Boolean value) {
        this.Exclude_Cost_Center_Hierarchies = value;
    }

    public void setExclude_Companies(Boolean value) {
        this.Exclude_Companies = value;
    }

    public void setExclude_Company_Hierarchies(Boolean value) {
        this.Exclude_Company_Hierarchies = value;
    }

    public void setExclude_Matrix_Organizations(Boolean value) {
        this.Exclude_Matrix_Organizations = value;
    }

    public void setExclude_Pay_Groups(Boolean value) {
        this.Exclude_Pay_Groups = value;
    }

    public void setExclude_Regions(Boolean value) {
        this.Exclude_Regions = value;
    }

    public void setExclude_Region_Hierarchies(Boolean value) {
        this.Exclude_Region_Hierarchies = value;
    }

    public void setExclude_Supervisory_Organizations(Boolean value) {
        this.Exclude_Supervisory_Organizations = value;
    }

    public void setExclude_Teams(Boolean value) {
        this.Exclude_Teams = value;
    }

    public void setExclude_Custom_Organizations(Boolean value) {
        this.Exclude_Custom_Organizations = value;
    }

    public void setExclude_Business_Units(Boolean value) {
        this.Exclude_Business_Units = value;
    }

    public void setExclude_Business_Unit_Hierarchies(Boolean value) {
        this.Exclude_Business_Unit_Hierarchies = value;
    }

    public void setExclude_Funds(Boolean value) {
        this.Exclude_Funds = value;
    }

    public void setExclude_Fund_Hierarchies(Boolean value) {
        this.Exclude_Fund_Hierarchies = value;
    }

    public void setExclude_Grants(Boolean value) {
        this.Exclude_Grants = value;
    }

    public void setExclude_Grant_Hierarchies(Boolean value) {
        this.Exclude_Grant_Hierarchies = value;
    }

    public void setExclude_Gifts(Boolean value) {
        this.Exclude_Gifts = value;
    }

    public void setExclude_Gift_Hierarchies(Boolean value) {
        this.Exclude_Gift_Hierarchies = value;
    }

    public void setExclude_Programs(Boolean value) {
        this.Exclude_Programs = value;
    }

    public void setExclude_Program_Hierarchies(Boolean value) {
        this.Exclude_Program_Hierarchies = value;
    }

    public void setInclude_Roles(Boolean value) {
        this.Include_Roles = value;
    }

    public void setInclude_Management_Chain_Data(Boolean value) {
        this.Include_Management_Chain_Data = value;
    }

    public void setInclude_Multiple_Managers_in_Management_Chain_Data(Boolean value) {
        this.Include_Multiple_Managers_in_Management_Chain_Data = value;
    }

    public void setInclude_Benefit_Enrollments(Boolean value) {
        this.Include_Benefit_Enrollments = value;
    }

    public void setInclude_Benefit_Eligibility(Boolean value) {
        this.Include_Benefit_Eligibility = value;
    }

    public void setInclude_Related_Persons(Boolean value) {
        this.Include_Related_Persons = value;
    }

    public void setInclude_Qualifications(Boolean value) {
        this.Include_Qualifications = value;
    }

    public void setInclude_Employee_Review(Boolean value) {
        this.Include_Employee_Review = value;
    }

    public void setInclude_Goals(Boolean value) {
        this.Include_Goals = value;
    }

    public void setInclude_Development_Items(Boolean value) {
        this.Include_Development_Items = value;
    }

    public void setInclude_Skills(Boolean value) {
        this.Include_Skills = value;
    }

    public void setInclude_Photo(Boolean value) {
        this.Include_Photo = value;
    }

    public void setInclude_Worker_Documents(Boolean value) {
        this.Include_Worker_Documents = value;
    }

    public void setInclude_Transaction_Log_Data(Boolean value) {
        this.Include_Transaction_Log_Data = value;
    }

    public void setInclude_Subevents_for_Corrected_Transaction(Boolean value) {
        this.Include_Subevents_for_Corrected_Transaction = value;
    }

    public void setInclude_Subevents_for_Rescinded_Transaction(Boolean value) {
        this.Include_Subevents_for_Rescinded_Transaction = value;
    }

    public void setInclude_Succession_Profile(Boolean value) {
        this.Include_Succession_Profile = value;
    }

    public void setInclude_Talent_Assessment(Boolean value) {
        this.Include_Talent_Assessment = value;
    }

    public void setInclude_Employee_Contract_Data(Boolean value) {
        this.Include_Employee_Contract_Data = value;
    }

    public void setInclude_Contracts_for_Terminated_Workers(Boolean value) {
        this.Include_Contracts_for_Terminated_Workers = value;
    }

    public void setInclude_Collective_Agreement_Data(Boolean value) {
        this.Include_Collective_Agreement_Data = value;
    }

    public void setInclude_Probation_Period_Data(Boolean value) {
        this.Include_Probation_Period_Data = value;
    }

    public void setInclude_Extended_Employee_Contract_Details(Boolean value) {
        this.Include_Extended_Employee_Contract_Details = value;
    }

    public void setInclude_Feedback_Received(Boolean value) {
        this.Include_Feedback_Received = value;
    }

    public void setInclude_User_Account(Boolean value) {
        this.Include_User_Account = value;
    }

    public void setInclude_Career(Boolean value) {
        this.Include_Career = value;
    }

    public void setInclude_Account_Provisioning(Boolean value) {
        this.Include_Account_Provisioning = value;
    }

    public void setInclude_Background_Check_Data(Boolean value) {
        this.Include_Background_Check_Data = value;
    }

    public void setInclude_Contingent_Worker_Tax_Authority_Form_Information(Boolean value) {
        this.Include_Contingent_Worker_Tax_Authority_Form_Information = value;
    }
}
