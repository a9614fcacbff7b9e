// Stand-in for the generated Workday web-service client (package workday.com, in no registry): the axis2
// stub of Workday's Integrations service (the reference IDs of a reference ID type), sent to the
// endpoint it was made with; here that is the Workday stand-in (stubs/java/targets/rest/workday).
package workday.com;

import org.apache.axis2.AxisFault;
import org.apache.axis2.context.ConfigurationContext;

public class IntegrationsServiceStub extends WdServiceStub {

    public IntegrationsServiceStub(ConfigurationContext configurationContext, String targetEndpoint)
            throws AxisFault {
        super(configurationContext, targetEndpoint, "Integrations", "get_References");
    }

    public Get_References_Response get_References(Get_References_Request request, Workday_Common_Header header)
            throws java.rmi.RemoteException, Validation_FaultMsg, Processing_FaultMsg {
        return invoke("get_References", "Get_References", request, header, Get_References_Response.class);
    }
}
