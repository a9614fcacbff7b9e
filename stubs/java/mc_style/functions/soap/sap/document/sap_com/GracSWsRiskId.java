// Stand-in for the generated SAP GRC web-service client (no registry serves it): a risk id of a risk analysis.
package mc_style.functions.soap.sap.document.sap_com;

public class GracSWsRiskId extends GracBean {

    public void setRiskId(functions.rfc.sap.document.sap_com.String param) {
        set("RiskId", param);
    }
}
