// Stand-in for the generated Workday web-service client (package workday.com, in no registry): the type Processing_FaultType
// (called members only; written as XML by WdBean).
package workday.com;

public class Processing_FaultType extends WdBean {

    private static final long serialVersionUID = 1L;

    private String Detail_Message;

    public String getDetail_Message() {
        return Detail_Message;
    }
}
