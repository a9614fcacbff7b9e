// Stand-in for the generated SAP GRC web-service client (no registry serves it): the header of a user access request.
package mc_style.functions.soap.sap.document.sap_com;

/**
 * Setters only record values under their element names, so a header field that is unset or null is
 * left out of the header element.
 */
public class GracSWsReqhdr extends GracBean {

    public void setReqtype(functions.rfc.sap.document.sap_com.String param) {
        set("Reqtype", param);
    }

    public void setPriority(functions.rfc.sap.document.sap_com.String param) {
        set("Priority", param);
    }

    public void setReqInitSystem(functions.rfc.sap.document.sap_com.String param) {
        set("ReqInitSystem", param);
    }

    public void setRequestorid(functions.rfc.sap.document.sap_com.String param) {
        set("Requestorid", param);
    }

    public void setEmail(functions.rfc.sap.document.sap_com.String param) {
        set("Email", param);
    }

    public void setRequestReason(functions.rfc.sap.document.sap_com.String param) {
        set("RequestReason", param);
    }

    public void setReqDueDate(functions.rfc.sap.document.sap_com.String param) {
        set("ReqDueDate", param);
    }

    public void setFuncarea(functions.rfc.sap.document.sap_com.String param) {
        set("Funcarea", param);
    }

    public void setBproc(functions.rfc.sap.document.sap_com.String param) {
        set("Bproc", param);
    }
}
