// Stand-in for the generated SAP GRC web-service client (no registry serves it): the fault the user access
// service declares.
package mc_style.functions.soap.sap.document.sap_com;

public class GracIdmUsrAccsReqServicesExceptionException extends Exception {

    private static final long serialVersionUID = 1L;

    public GracIdmUsrAccsReqServicesExceptionException(String message) {
        super(message);
    }
}
