// Stand-in for the generated Workday web-service client (package workday.com, in no registry): the type Get_Workday_Account_RequestType
// (called members only; written as XML by WdBean).
package workday.com;

public class Get_Workday_Account_RequestType extends WdBean {

    private static final long serialVersionUID = 1L;

    private Get_Workday_Account_Request_ReferencesType Request_References;
    private Response_FilterType Response_Filter;
    private Workday_Account_Response_GroupType Response_Group;

    public void setRequest_References(Get_Workday_Account_Request_ReferencesType value) {
        this.Request_References = value;
    }

    public void setResponse_Filter(Response_FilterType value) {
        this.Response_Filter = value;
    }

    public void setResponse_Group(Workday_Account_Response_GroupType value) {
        this.Response_Group = value;
    }
}
