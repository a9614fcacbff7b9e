// Stand-in for the generated SAP GRC web-service client (no registry serves it): what its service stubs
// share. A stub is an axis2 Stub whose ServiceClient sends the operation's document/literal request
// (namespace urn:sap-com:document:sap:soap:functions:mc-style) to the service URL it was made with,
// with the options the caller sets (Basic sign-in, timeouts), and returns the response element. A
// SOAP fault or an HTTP error (e.g. 401) comes back as axis2's AxisFault.
package mc_style.functions.soap.sap.document.sap_com;

import org.apache.axiom.om.OMAbstractFactory;
import org.apache.axiom.om.OMElement;
import org.apache.axiom.om.OMFactory;
import org.apache.axis2.AxisFault;
import org.apache.axis2.addressing.EndpointReference;
import org.apache.axis2.client.ServiceClient;
import org.apache.axis2.client.Stub;
import org.apache.axis2.context.ConfigurationContext;

public abstract class GracServiceStub extends Stub {

    static final String NS = "urn:sap-com:document:sap:soap:functions:mc-style";

    protected GracServiceStub(ConfigurationContext configurationContext, String targetEndpoint) throws AxisFault {
        _serviceClient = new ServiceClient(configurationContext, null);
        _serviceClient.getOptions().setTo(new EndpointReference(targetEndpoint));
    }

    /** Sends the request as the element {@code operation} and returns the response element, read in full. */
    OMElement call(String operation, GracBean request) throws AxisFault {
        OMFactory factory = OMAbstractFactory.getOMFactory();
        OMElement payload = request.toOM(factory, operation, factory.createOMNamespace(NS, "urn"));
        try {
            OMElement response = _serviceClient.sendReceive(payload);
            if (response != null)
                response.build();
            return response;
        } finally {
            _serviceClient.cleanupTransport();
        }
    }
}
