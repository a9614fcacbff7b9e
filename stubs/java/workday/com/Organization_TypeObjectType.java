// Stand-in for the generated Workday web-service client (package workday.com, in no registry): the reference type Organization_TypeObjectType
// (called members only; written as XML by WdBean).
package workday.com;

public class Organization_TypeObjectType extends WdBean {

    private static final long serialVersionUID = 1L;

    private Organization_TypeObjectIDType[] ID;

    public void setID(Organization_TypeObjectIDType[] value) {
        this.ID = value;
    }
}
