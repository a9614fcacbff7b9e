// Stand-in for the generated Workday web-service client (package workday.com, in no registry): the type Get_References_Request_CriteriaType
// (called members only; written as XML by WdBean).
package workday.com;

public class Get_References_Request_CriteriaType extends WdBean {

    private static final long serialVersionUID = 1L;

    private Reference_ID_Type_type1 Reference_ID_Type;

    public void setReference_ID_Type(Reference_ID_Type_type1 value) {
        this.Reference_ID_Type = value;
    }
}
