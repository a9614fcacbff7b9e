// Stand-in for the generated SAP GRC web-service client (no registry serves it): the request of the user access service (GRAC_USER_ACCES_WS).
package mc_style.functions.soap.sap.document.sap_com;

public class GracIdmUsrAccsReqServices extends GracBean {

    public void setLanguage(functions.rfc.sap.document.sap_com.String param) {
        set("Language", param);
    }

    public void setRequestHeaderData(GracSWsReqhdr param) {
        set("RequestHeaderData", param);
    }

    public void setParameter(GracTWsUaIpPrameterList param) {
        set("Parameter", param);
    }

    public void setCustomFieldsVal(GracTWsUaIpCustfldVal param) {
        set("CustomFieldsVal", param);
    }

    public void setUserGroup(GracTWsUaIpUserGroup param) {
        set("UserGroup", param);
    }

    public void setRequestedLineItem(GracTWsUaIpReqlineitem param) {
        set("RequestedLineItem", param);
    }

    public void setUserInfo(GracTWsUserInfo param) {
        set("UserInfo", param);
    }
}
