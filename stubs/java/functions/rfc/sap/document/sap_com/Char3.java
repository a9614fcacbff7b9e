// Stand-in for the generated SAP GRC web-service client (no registry serves it): the RFC simple type
// Char3 of the GRC services' schema (urn:sap-com:document:sap:rfc:functions), a text value that the
// request and response beans of stubs/java/mc_style/functions/soap/sap/document/sap_com carry.
package functions.rfc.sap.document.sap_com;

public class Char3 {

    private java.lang.String localChar3;

    public java.lang.String getChar3() {
        return localChar3;
    }

    public void setChar3(java.lang.String param) {
        this.localChar3 = param;
    }

    @Override
    public java.lang.String toString() {
        return localChar3;
    }
}
