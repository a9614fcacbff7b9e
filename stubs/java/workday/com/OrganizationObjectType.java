// Stand-in for the generated Workday web-service client (package workday.com, in no registry): the reference type OrganizationObjectType
// (called members only; written as XML by WdBean).
package workday.com;

public class OrganizationObjectType extends WdBean {

    private static final long serialVersionUID = 1L;

    private OrganizationObjectIDType[] ID;

    public void setID(OrganizationObjectIDType[] value) {
        this.ID = value;
    }

    public void addID(OrganizationObjectIDType value) {
        this.ID = append(this.ID, value, OrganizationObjectIDType.class);
    }
}
