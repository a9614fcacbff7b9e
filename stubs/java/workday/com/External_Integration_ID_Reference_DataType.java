// Stand-in for the generated Workday web-service client (package workday.com, in no registry): the type External_Integration_ID_Reference_DataType
// (called members only; written as XML by WdBean).
package workday.com;

public class External_Integration_ID_Reference_DataType extends WdBean {

    private static final long serialVersionUID = 1L;

    private IDType ID;

    public void setID(IDType value) {
        this.ID = value;
    }
}
