// Stand-in for the generated SAP GRC web-service client (no registry serves it): an additional attribute of a risk analysis.
package mc_style.functions.soap.sap.document.sap_com;

public class GracSWsAddlAttrib extends GracBean {

    public void setAddlAttrib(functions.rfc.sap.document.sap_com.String param) {
        set("AddlAttrib", param);
    }
}
