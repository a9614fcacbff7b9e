// Stand-in for the generated Workday web-service client (package workday.com, in no registry): the reference type Phone_Device_TypeObjectType
// (called members only; written as XML by WdBean).
package workday.com;

public class Phone_Device_TypeObjectType extends WdBean {

    private static final long serialVersionUID = 1L;

    private Phone_Device_TypeObjectIDType[] ID;

    public void addID(Phone_Device_TypeObjectIDType value) {
        this.ID = append(this.ID, value, Phone_Device_TypeObjectIDType.class);
    }
}
