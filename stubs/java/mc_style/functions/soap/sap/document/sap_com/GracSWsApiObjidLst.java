// Stand-in for the generated SAP GRC web-service client (no registry serves it): an object id (user or role) of a risk analysis.
package mc_style.functions.soap.sap.document.sap_com;

public class GracSWsApiObjidLst extends GracBean {

    public void setObjid(functions.rfc.sap.document.sap_com.String param) {
        set("Objid", param);
    }
}
