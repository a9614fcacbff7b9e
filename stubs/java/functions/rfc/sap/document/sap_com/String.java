// Stand-in for the generated SAP GRC web-service client (no registry serves it): the RFC simple type
// String of the GRC services' schema (urn:sap-com:document:sap:rfc:functions), a text value that the
// request and response beans of stubs/java/mc_style/functions/soap/sap/document/sap_com carry.
package functions.rfc.sap.document.sap_com;

public class String {

    private java.lang.String localString;

    public java.lang.String getString() {
        return localString;
    }

    public void setString(java.lang.String param) {
        this.localString = param;
    }

    @Override
    public java.lang.String toString() {
        return localString;
    }
}
