// Stand-in for the generated Workday web-service client (package workday.com, in no registry): the reference type Integration_Document_FieldObjectType
// (called members only; written as XML by WdBean).
package workday.com;

public class Integration_Document_FieldObjectType extends WdBean {

    private static final long serialVersionUID = 1L;

    private Integration_Document_FieldObjectIDType[] ID;

    public void setID(Integration_Document_FieldObjectIDType[] value) {
        this.ID = value;
    }
}
