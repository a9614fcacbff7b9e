// Stand-in for the generated SAP GRC web-service client (no registry serves it): one requested line item (a system, role or profile) of a user access request.
package mc_style.functions.soap.sap.document.sap_com;

public class GracSWsUaIpReqlineitem extends GracBean {

    public void setItemName(functions.rfc.sap.document.sap_com.String param) {
        set("ItemName", param);
    }

    public void setConnector(functions.rfc.sap.document.sap_com.String param) {
        set("Connector", param);
    }

    public void setProvItemType(functions.rfc.sap.document.sap_com.String param) {
        set("ProvItemType", param);
    }

    public void setProvType(functions.rfc.sap.document.sap_com.String param) {
        set("ProvType", param);
    }

    public void setProvStatus(functions.rfc.sap.document.sap_com.String param) {
        set("ProvStatus", param);
    }

    public void setAssignmentType(functions.rfc.sap.document.sap_com.String param) {
        set("AssignmentType", param);
    }

    public void setProvAction(functions.rfc.sap.document.sap_com.String param) {
        set("ProvAction", param);
    }

    public void setRoleType(functions.rfc.sap.document.sap_com.String param) {
        set("RoleType", param);
    }

    public void setValidFrom(functions.rfc.sap.document.sap_com.String param) {
        set("ValidFrom", param);
    }

    public void setValidTo(functions.rfc.sap.document.sap_com.String param) {
        set("ValidTo", param);
    }

    public void setFfOwner(functions.rfc.sap.document.sap_com.String param) {
        set("FfOwner", param);
    }

    public void setComments(functions.rfc.sap.document.sap_com.String param) {
        set("Comments", param);
    }
}
