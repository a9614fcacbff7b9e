// Stand-in for the generated SAP GRC web-service client (no registry serves it): the stub of the GRC
// request details service (GRAC_REQUEST_DETAILS_WS): a request's status and items.
// Its answer is not read by the callers, so the operation returns nothing.
package mc_style.functions.soap.sap.document.sap_com;

import java.rmi.RemoteException;

import org.apache.axis2.AxisFault;
import org.apache.axis2.context.ConfigurationContext;

public class GRAC_REQUEST_DETAILS_WSStub extends GracServiceStub {

    public GRAC_REQUEST_DETAILS_WSStub(ConfigurationContext configurationContext, String targetEndpoint) throws AxisFault {
        super(configurationContext, targetEndpoint);
    }

    public void gracIdmReqDetailsServices(GracIdmReqDetailsServices request) throws RemoteException {
        call("GracIdmReqDetailsServices", request);
    }
}
