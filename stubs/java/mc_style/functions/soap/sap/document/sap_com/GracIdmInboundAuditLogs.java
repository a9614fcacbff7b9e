// Stand-in for the generated SAP GRC web-service client (no registry serves it): the request of the audit log service (GRAC_AUDIT_LOGS_WS).
package mc_style.functions.soap.sap.document.sap_com;

public class GracIdmInboundAuditLogs extends GracBean {

    public void setRequestNumber(functions.rfc.sap.document.sap_com.String param) {
        set("RequestNumber", param);
    }
}
