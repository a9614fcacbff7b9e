// Stand-in for the generated Workday web-service client (package workday.com, in no registry): the type Organization_Response_GroupType
// (called members only; written as XML by WdBean).
package workday.com;

public class Organization_Response_GroupType extends WdBean {

    private static final long serialVersionUID = 1L;

    private Boolean Include_Roles_Data;
    private Boolean Include_Hierarchy_Data;
    private Boolean Include_Supervisory_Data;
    private Boolean Include_Staffing_Restrictions_Data;

    public void setInclude_Roles_Data(Boolean value) {
        this.Include_Roles_Data = value;
    }

    public void setInclude_Hierarchy_Data(Boolean value) {
        this.Include_Hierarchy_Data = value;
    }

    public void setInclude_Supervisory_Data(Boolean value) {
        this.Include_Supervisory_Data = value;
    }

    public void setInclude_Staffing_Restrictions_Data(Boolean value) {
        this.Include_Staffing_Restrictions_Data = value;
    }
}
