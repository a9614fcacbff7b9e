// Stand-in for the generated SAP GRC web-service client (no registry serves it): one user group of a user access request.
package mc_style.functions.soap.sap.document.sap_com;

public class GracSWsUaIpUserGroup extends GracBean {

    public void setUserGroup(functions.rfc.sap.document.sap_com.String param) {
        set("UserGroup", param);
    }

    public void setUserGroupDesc(functions.rfc.sap.document.sap_com.String param) {
        set("UserGroupDesc", param);
    }
}
