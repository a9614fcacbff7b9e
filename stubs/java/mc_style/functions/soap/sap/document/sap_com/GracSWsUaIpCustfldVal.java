// Stand-in for the generated SAP GRC web-service client (no registry serves it): one custom field value of a user access request.
package mc_style.functions.soap.sap.document.sap_com;

public class GracSWsUaIpCustfldVal extends GracBean {

    public void setFieldname(functions.rfc.sap.document.sap_com.String param) {
        set("Fieldname", param);
    }

    public void setValue(functions.rfc.sap.document.sap_com.String param) {
        set("Value", param);
    }
}
