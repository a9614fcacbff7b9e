// Stand-in for the generated Workday web-service client (package workday.com, in no registry): the type Worker_Request_CriteriaType
// (called members only; written as XML by WdBean).
package workday.com;

/**
 * Stores filter values in private fields with no getters. Each set method replaces its field
 * whole, and each add method passes the current array and one new item to WdBean's append.
 */
public class Worker_Request_CriteriaType extends WdBean {

    private static final long serialVersionUID = 1L;

    private Transaction_Log_CriteriaType[] Transaction_Log_Criteria_Data;
    private OrganizationObjectType[] Organization_Reference;
    private Field_And_Parameter_Criteria_DataType Field_And_Parameter_Criteria_Data;
    private Eligibility_Criteria_DataType[] Eligibility_Criteria_Data;
    private Boolean Exclude_Inactive_Workers;
    private Boolean Exclude_Employees;
    private Boolean Exclude_Contingent_Workers;

    public void addTransaction_Log_Criteria_Data(Transaction_Log_CriteriaType value) {
        this.Transaction_Log_Criteria_Data = append(this.Transaction_Log_Criteria_Data, value, Transaction_Log_CriteriaType.class);
    }

    public void setOrganization_Reference(OrganizationObjectType[] value) {
        this.Organization_Reference = value;
    }

    public void addOrganization_Reference(OrganizationObjectType value) {
        this.Organization_Reference = append(this.Organization_Reference, value, OrganizationObjectType.class);
    }

    public void setField_And_Parameter_Criteria_Data(Field_And_Parameter_Criteria_DataType value) {
        this.Field_And_Parameter_Criteria_Data = value;
    }

    public void setEligibility_Criteria_Data(Eligibility_Criteria_DataType[] value) {
        this.Eligibility_Criteria_Data = value;
    }

    public void setExclude_Inactive_Workers(Boolean value) {
        this.Exclude_Inactive_Workers = value;
    }

    public void setExclude_Employees(Boolean value) {
        this.Exclude_Employees = value;
    }

    public void setExclude_Contingent_Workers(Boolean value) {
        this.Exclude_Contingent_Workers = value;
    }
}
