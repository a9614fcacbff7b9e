// Stand-in for the generated Workday web-service client (package workday.com, in no registry): the type Get_Workday_Account_Request_ReferencesType
// (called members only; written as XML by WdBean).
package workday.com;

public class Get_Workday_Account_Request_ReferencesType extends WdBean {

    private static final long serialVersionUID = 1L;

    private RoleObjectType[] Workday_Account_Reference;

    public void addWorkday_Account_Reference(RoleObjectType value) {
        this.Workday_Account_Reference = append(this.Workday_Account_Reference, value, RoleObjectType.class);
    }
}
