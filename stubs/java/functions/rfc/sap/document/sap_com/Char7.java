// Stand-in for the generated SAP GRC web-service client (no registry serves it): the RFC simple type
// Char7 of the GRC services' schema (urn:sap-com:document:sap:rfc:functions), a text value that the
// request and response beans of stubs/java/mc_style/functions/soap/sap/document/sap_com carry.
package functions.rfc.sap.document.sap_com;

public class Char7 {

    private java.lang.String localChar7;

    public void setChar7(java.lang.String param) {
        this.localChar7 = param;
    }

    @Override
    public java.lang.String toString() {
        return localChar7;
    }
}
