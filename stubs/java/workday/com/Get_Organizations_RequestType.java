// Stand-in for the generated Workday web-service client (package workday.com, in no registry): the type Get_Organizations_RequestType
// (called members only; written as XML by WdBean).
package workday.com;

public class Get_Organizations_RequestType extends WdBean {

    private static final long serialVersionUID = 1L;

    private Organization_Request_CriteriaType Request_Criteria;
    private Response_FilterType Response_Filter;
    private Organization_Response_GroupType Response_Group;

    public void setRequest_Criteria(Organization_Request_CriteriaType value) {
        this.Request_Criteria = value;
    }

    public void setResponse_Filter(Response_FilterType value) {
        this.Response_Filter = value;
    }

    public void setResponse_Group(Organization_Response_GroupType value) {
        this.Response_Group = value;
    }
}
