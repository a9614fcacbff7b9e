// Stand-in for the generated SAP GRC web-service client (no registry serves it): a report type of a risk analysis.
package mc_style.functions.soap.sap.document.sap_com;

public class GracSWsReportType extends GracBean {

    public void setReportType(functions.rfc.sap.document.sap_com.String param) {
        set("ReportType", param);
    }
}
