// Stand-in for the generated SAP GRC web-service client (no registry serves it): one parameter of a user access request.
package mc_style.functions.soap.sap.document.sap_com;

public class GracSWsUaIpPrameterList extends GracBean {

    public void setParameter(functions.rfc.sap.document.sap_com.String param) {
        set("Parameter", param);
    }

    public void setParameterValue(functions.rfc.sap.document.sap_com.String param) {
        set("ParameterValue", param);
    }

    public void setParameterDesc(functions.rfc.sap.document.sap_com.String param) {
        set("ParameterDesc", param);
    }
}
