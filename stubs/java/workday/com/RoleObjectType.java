// Stand-in for the generated Workday web-service client (package workday.com, in no registry): the reference type RoleObjectType
// (called members only; written as XML by WdBean).
package workday.com;

public class RoleObjectType extends WdBean {

    private static final long serialVersionUID = 1L;

    private RoleObjectIDType[] ID;

    public void addID(RoleObjectIDType value) {
        this.ID = append(this.ID, value, RoleObjectIDType.class);
    }
}
