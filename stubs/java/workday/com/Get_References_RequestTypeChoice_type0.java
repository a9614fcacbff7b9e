// Stand-in for the generated Workday web-service client (package workday.com, in no registry): the type Get_References_RequestTypeChoice_type0
// (called members only; written as XML by WdBean).
package workday.com;

public class Get_References_RequestTypeChoice_type0 extends WdBean {

    private static final long serialVersionUID = 1L;

    private Get_References_Request_CriteriaType Request_Criteria;

    public void setRequest_Criteria(Get_References_Request_CriteriaType value) {
        this.Request_Criteria = value;
    }
}
