// Stand-in for the generated SAP GRC web-service client (no registry serves it): an organizational rule of a risk analysis.
package mc_style.functions.soap.sap.document.sap_com;

public class GracSWsOrgRule extends GracBean {

    public void setOrgRule(functions.rfc.sap.document.sap_com.String param) {
        set("OrgRule", param);
    }
}
