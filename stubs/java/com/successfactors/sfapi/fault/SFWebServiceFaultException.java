// Stand-in for the SuccessFactors SFAPI generated SOAP client (not served by any registry): called members only.
package com.successfactors.sfapi.fault;

/** The fault detail the server sends: an error code (e.g. INVALID_SESSION) and a message. */
public class SFWebServiceFaultException {
    private final String errorCode, errorMessage;
    public SFWebServiceFaultException(String errorCode, String errorMessage) { this.errorCode = errorCode; this.errorMessage = errorMessage; }
    public String getErrorCode() { return errorCode; }
    public String getErrorMessage() { return errorMessage; }
    public String toString() { return errorCode + ": " + errorMessage; }
}
