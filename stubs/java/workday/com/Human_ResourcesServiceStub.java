// Stand-in for the generated Workday web-service client (package workday.com, in no registry): the axis2
// stub of Workday's Human_Resources service. It knows the operations that the callers name (through its
// own methods or through their SOAP helper on its ServiceClient) and sends them to the endpoint it was
// made with; here that is the Workday stand-in (stubs/java/targets/rest/workday) on 127.0.0.1.
package workday.com;

import org.apache.axis2.AxisFault;
import org.apache.axis2.context.ConfigurationContext;

public class Human_ResourcesServiceStub extends WdServiceStub {

    public Human_ResourcesServiceStub(ConfigurationContext configurationContext, String targetEndpoint)
            throws AxisFault {
        super(configurationContext, targetEndpoint, "Human_Resources", "get_Workers", "get_Organizations",
                "get_Change_Home_Contact_Information", "get_Change_Work_Contact_Information",
                "maintain_Contact_Information", "get_Workday_Account", "update_Workday_Account");
    }

    public Get_Organizations_Response get_Organizations(Get_Organizations_Request request,
            Workday_Common_Header header) throws java.rmi.RemoteException, Validation_FaultMsg, Processing_FaultMsg {
        return invoke("get_Organizations", "Get_Organizations", request, header, Get_Organizations_Response.class);
    }

    public void maintain_Contact_Information(Maintain_Contact_Information_for_Person_Event_Request request,
            Workday_Common_Header header) throws java.rmi.RemoteException, Validation_FaultMsg, Processing_FaultMsg {
        invoke("maintain_Contact_Information", "Maintain_Contact_Information", request, header, null);
    }

    public void update_Workday_Account(Workday_Account_for_Worker_Update request, Workday_Common_Header header)
            throws java.rmi.RemoteException, Validation_FaultMsg, Processing_FaultMsg {
        invoke("update_Workday_Account", "Update_Workday_Account", request, header, null);
    }
}
