// Stand-in for the generated Workday web-service client (package workday.com, in no registry): the type Organization_WWS_DataType
// (called members only; written as XML by WdBean).
package workday.com;

public class Organization_WWS_DataType extends WdBean {

    private static final long serialVersionUID = 1L;

    private String Reference_ID;

    public String getReference_ID() {
        return Reference_ID;
    }
}
