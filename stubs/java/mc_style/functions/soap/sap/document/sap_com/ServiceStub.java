// Stand-in for the generated SAP GRC web-service client (no registry serves it): the stub of the GRC
// risk analysis service without request number (GRAC_RISK_ANALYSIS_WOUT_NO_WS).
package mc_style.functions.soap.sap.document.sap_com;

import java.rmi.RemoteException;

import org.apache.axis2.AxisFault;
import org.apache.axis2.context.ConfigurationContext;

public class ServiceStub extends GracServiceStub {

    public ServiceStub(ConfigurationContext configurationContext, String targetEndpoint) throws AxisFault {
        super(configurationContext, targetEndpoint);
    }

    public GracIdmRiskWoutNoServicesResponse gracIdmRiskWoutNoServices(GracIdmRiskWoutNoServices request)
            throws RemoteException {
        return GracIdmRiskWoutNoServicesResponse.parse(call("GracIdmRiskWoutNoServices", request));
    }
}
