// Stand-in for the generated SAP GRC web-service client (no registry serves it): the request of the request details service (GRAC_REQUEST_DETAILS_WS).
package mc_style.functions.soap.sap.document.sap_com;

public class GracIdmReqDetailsServices extends GracBean {

    public void setLanguage(functions.rfc.sap.document.sap_com.String param) {
        set("Language", param);
    }

    public void setRequestNumber(functions.rfc.sap.document.sap_com.String param) {
        set("RequestNumber", param);
    }
}
