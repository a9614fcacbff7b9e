// Stand-in for the generated Workday web-service client (package workday.com, in no registry): the reference type Email_ReferenceObjectType
// (called members only; written as XML by WdBean).
package workday.com;

public class Email_ReferenceObjectType extends WdBean {

    private static final long serialVersionUID = 1L;

    private Email_ReferenceObjectIDType[] ID;

    public void setID(Email_ReferenceObjectIDType[] value) {
        this.ID = value;
    }
}
