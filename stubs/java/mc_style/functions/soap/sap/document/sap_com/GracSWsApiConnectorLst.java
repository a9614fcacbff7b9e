// Stand-in for the generated SAP GRC web-service client (no registry serves it): a connector (system) of a risk analysis.
package mc_style.functions.soap.sap.document.sap_com;

public class GracSWsApiConnectorLst extends GracBean {

    public void setConnector(functions.rfc.sap.document.sap_com.String param) {
        set("Connector", param);
    }
}
