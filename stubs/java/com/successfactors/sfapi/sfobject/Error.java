// Stand-in for the SuccessFactors SFAPI generated SOAP client (not served by any registry): called members only.
package com.successfactors.sfapi.sfobject;

public class Error {
    private final String errorCode, errorMessage;
    public Error(String errorCode, String errorMessage) { this.errorCode = errorCode; this.errorMessage = errorMessage; }
    public String getErrorCode() { return errorCode; }
    public String getErrorMessage() { return errorMessage; }
}
