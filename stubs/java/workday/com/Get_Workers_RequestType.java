// Stand-in for the generated Workday web-service client (package workday.com, in no registry): the type Get_Workers_RequestType
// (called members only; written as XML by WdBean).
package workday.com;

public class Get_Workers_RequestType extends WdBean {

    private static final long serialVersionUID = 1L;

    private String attr_version;
    private Worker_Request_ReferencesType Request_References;
    private Worker_Request_CriteriaType Request_Criteria;
    private Response_FilterType Response_Filter;
    private Worker_Response_GroupType Response_Group;

    public void setVersion(String value) {
        this.attr_version = value;
    }

    public void setRequest_References(Worker_Request_ReferencesType value) {
        this.Request_References = value;
    }

    public void setRequest_Criteria(Worker_Request_CriteriaType value) {
        this.Request_Criteria = value;
    }

    public Worker_Request_CriteriaType getRequest_Criteria() {
        return Request_Criteria;
    }

    public void setResponse_Filter(Response_FilterType value) {
        this.Response_Filter = value;
    }

    public void setResponse_Group(Worker_Response_GroupType value) {
        this.Response_Group = value;
    }

    public Worker_Response_GroupType getResponse_Group() {
        return Response_Group;
    }
}
