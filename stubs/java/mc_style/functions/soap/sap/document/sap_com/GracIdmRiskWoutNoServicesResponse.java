// Stand-in for the generated SAP GRC web-service client (no registry serves it): the answer of the risk
// analysis service, as far as it is read: its return message.
package mc_style.functions.soap.sap.document.sap_com;

import java.util.Iterator;

import org.apache.axiom.om.OMElement;

public class GracIdmRiskWoutNoServicesResponse {

    private GracSWsApiMessage localMsgReturn;

    public GracSWsApiMessage getMsgReturn() {
        return localMsgReturn;
    }

    static GracIdmRiskWoutNoServicesResponse parse(OMElement response) {
        GracIdmRiskWoutNoServicesResponse r = new GracIdmRiskWoutNoServicesResponse();
        OMElement msg = response == null ? null : child(response, "MsgReturn");
        if (msg != null)
            r.localMsgReturn = new GracSWsApiMessage(text(msg, "MsgNo"), text(msg, "MsgType"), text(msg, "MsgStatement"));
        return r;
    }

    static OMElement child(OMElement parent, String name) {
        for (Iterator<OMElement> it = parent.getChildElements(); it.hasNext();) {
            OMElement e = it.next();
            if (e.getLocalName().equals(name))
                return e;
        }
        return null;
    }

    static String text(OMElement parent, String name) {
        OMElement e = child(parent, name);
        return e == null ? null : e.getText();
    }
}
