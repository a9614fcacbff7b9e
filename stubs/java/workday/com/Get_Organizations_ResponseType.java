// Stand-in for the generated Workday web-service client (package workday.com, in no registry): the type Get_Organizations_ResponseType
// (called members only; written as XML by WdBean).
package workday.com;

public class Get_Organizations_ResponseType extends WdBean {

    private static final long serialVersionUID = 1L;

    private Response_ResultsType Response_Results;
    private Organization_Response_DataType Response_Data;

    public Response_ResultsType getResponse_Results() {
        return Response_Results;
    }

    public Organization_Response_DataType getResponse_Data() {
        return Response_Data;
    }
}
