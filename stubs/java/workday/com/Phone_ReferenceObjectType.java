// Stand-in for the generated Workday web-service client (package workday.com, in no registry): the reference type Phone_ReferenceObjectType
// (called members only; written as XML by WdBean).
package workday.com;

public class Phone_ReferenceObjectType extends WdBean {

    private static final long serialVersionUID = 1L;

    private Phone_ReferenceObjectIDType[] ID;

    public void setID(Phone_ReferenceObjectIDType[] value) {
        this.ID = value;
    }
}
