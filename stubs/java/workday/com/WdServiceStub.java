// Stand-in for the generated Workday web-service client (package workday.com, in no registry): what its
// axis2 service stubs share. A stub holds an axis2 ServiceClient aimed at the endpoint it was made with
// and knowing the operations the callers name; an operation sends its request bean in a SOAP envelope
// through that client (so the credentials and options the caller put on it go along) and reads the
// answer back into the response bean (a caller may also send its own request through the client's
// sendReceive); a Validation_Fault or Processing_Fault in a SOAP fault's detail
// is raised as Validation_FaultMsg / Processing_FaultMsg, any other fault as the AxisFault.
package workday.com;

import java.util.concurrent.atomic.AtomicInteger;

import javax.xml.namespace.QName;

import org.apache.axiom.om.OMElement;
import org.apache.axiom.soap.SOAPEnvelope;
import org.apache.axiom.soap.SOAPFactory;
import org.apache.axis2.AxisFault;
import org.apache.axis2.addressing.EndpointReference;
import org.apache.axis2.client.OperationClient;
import org.apache.axis2.client.ServiceClient;
import org.apache.axis2.client.Stub;
import org.apache.axis2.context.ConfigurationContext;
import org.apache.axis2.context.MessageContext;
import org.apache.axis2.description.AxisService;
import org.apache.axis2.description.OutInAxisOperation;

public abstract class WdServiceStub extends Stub {

    private static final AtomicInteger counter = new AtomicInteger();

    /** e.g. urn:com.workday/bsvc/Human_Resources */
    private final String serviceNamespace;
    private final String port;

    protected WdServiceStub(ConfigurationContext configurationContext, String targetEndpoint, String service,
            String... operations) throws AxisFault {
        this.serviceNamespace = "urn:com.workday/bsvc/" + service;
        this.port = service + "Port";
        _service = new AxisService(service + "Service" + counter.incrementAndGet());
        for (String op : operations) {
            OutInAxisOperation operation = new OutInAxisOperation();
            operation.setName(new QName(serviceNamespace, op));
            _service.addOperation(operation);
        }
        _serviceClient = new ServiceClient(configurationContext, _service);
        // the anonymous operations too, for what a caller sends by sendReceive on the client
        addAnonymousOperations();
        _serviceClient.getOptions().setTo(new EndpointReference(targetEndpoint));
        _serviceClient.getOptions().setUseSeparateListener(false);
    }

    /**
     * Sends the request of an operation, e.g. ("get_Organizations", "Get_Organizations"), and reads the
     * answer's body element into the response class (null: the answer is not read).
     */
    protected <T extends WdBean> T invoke(String operation, String action, WdBean request, WdBean header,
            Class<T> responseType) throws java.rmi.RemoteException, Validation_FaultMsg, Processing_FaultMsg {
        MessageContext messageContext = null;
        try {
            OperationClient client = _serviceClient.createClient(new QName(serviceNamespace, operation));
            client.getOptions().setAction(serviceNamespace + ":" + port + ":" + action + "Input");
            client.getOptions().setExceptionToBeThrownOnSOAPFault(true);
            messageContext = new MessageContext();
            SOAPFactory factory = getFactory(client.getOptions().getSoapVersionURI());
            SOAPEnvelope env = factory.getDefaultEnvelope();
            env.getBody().addChild(request.getOMElement(qname(request), factory));
            if (header != null)
                addHeader(header.getOMElement(qname(header), factory), env);
            _serviceClient.addHeadersToEnvelope(env);
            messageContext.setEnvelope(env);
            client.addMessageContext(messageContext);
            client.execute(true);
            if (responseType == null)
                return null;
            OMElement first = client.getMessageContext("In").getEnvelope().getBody().getFirstElement();
            return first == null ? null : WdBean.parse(first, responseType);
        } catch (AxisFault fault) {
            OMElement detail = fault.getDetail();
            if (detail != null && detail.getLocalName().equals("Validation_Fault")) {
                Validation_FaultMsg msg = new Validation_FaultMsg(fault.getMessage(), fault);
                msg.setFaultMessage(WdBean.parse(detail, Validation_Fault.class));
                throw msg;
            }
            if (detail != null && detail.getLocalName().equals("Processing_Fault")) {
                Processing_FaultMsg msg = new Processing_FaultMsg(fault.getMessage(), fault);
                msg.setFaultMessage(WdBean.parse(detail, Processing_Fault.class));
                throw msg;
            }
            throw fault;
        } finally {
            if (messageContext != null && messageContext.getTransportOut() != null)
                messageContext.getTransportOut().getSender().cleanup(messageContext);
        }
    }

    private static QName qname(WdBean element) {
        try {
            return (QName) element.getClass().getField("MY_QNAME").get(null);
        } catch (ReflectiveOperationException e) {
            throw new IllegalArgumentException(e);
        }
    }
}
