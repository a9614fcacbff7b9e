// Stand-in for the generated SAP GRC web-service client (no registry serves it): an organizational value of a risk analysis.
package mc_style.functions.soap.sap.document.sap_com;

public class GracSWsOrgVal extends GracBean {

    public void setOrgVal(functions.rfc.sap.document.sap_com.String param) {
        set("OrgVal", param);
    }
}
