// Stand-in for the generated Workday web-service client (package workday.com, in no registry): the type Organization_Request_CriteriaType
// (called members only; written as XML by WdBean).
package workday.com;

public class Organization_Request_CriteriaType extends WdBean {

    private static final long serialVersionUID = 1L;

    private Organization_TypeObjectType[] Organization_Type_Reference;

    public void setOrganization_Type_Reference(Organization_TypeObjectType[] value) {
        this.Organization_Type_Reference = value;
    }
}
