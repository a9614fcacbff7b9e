// Stand-in for the SuccessFactors SFAPI generated SOAP client (not served by any registry): called members only.
package com.successfactors.sfapi.sfobject;

public class IsValidSessionResponse {
    private final boolean result;
    public IsValidSessionResponse(boolean result) { this.result = result; }
    public boolean getResult() { return result; }
}
