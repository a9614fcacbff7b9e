// Stand-in for the generated SAP GRC web-service client (no registry serves it): the stub of the GRC
// audit log service (GRAC_AUDIT_LOGS_WS): a request's audit log.
// Its answer is not read by the callers, so the operation returns nothing.
package mc_style.functions.soap.sap.document.sap_com;

import java.rmi.RemoteException;

import org.apache.axis2.AxisFault;
import org.apache.axis2.context.ConfigurationContext;

public class GRAC_AUDIT_LOGS_WSStub extends GracServiceStub {

    public GRAC_AUDIT_LOGS_WSStub(ConfigurationContext configurationContext, String targetEndpoint) throws AxisFault {
        super(configurationContext, targetEndpoint);
    }

    public void gracIdmInboundAuditLogs(GracIdmInboundAuditLogs request) throws RemoteException {
        call("GracIdmInboundAuditLogs", request);
    }
}
