// Stand-in for the generated SAP GRC web-service client (no registry serves it): the stub of the GRC
// user access service (GRAC_USER_ACCES_WS), which submits a user access request.
// Its answer is not read by the callers, so the operation returns nothing.
package mc_style.functions.soap.sap.document.sap_com;

import java.rmi.RemoteException;

import org.apache.axis2.AxisFault;
import org.apache.axis2.context.ConfigurationContext;

public class GRAC_USER_ACCES_WSStub extends GracServiceStub {

    public GRAC_USER_ACCES_WSStub(ConfigurationContext configurationContext, String targetEndpoint) throws AxisFault {
        super(configurationContext, targetEndpoint);
    }

    public void gracIdmUsrAccsReqServices(GracIdmUsrAccsReqServices request) throws RemoteException, GracIdmUsrAccsReqServicesExceptionException {
        call("GracIdmUsrAccsReqServices", request);
    }
}
