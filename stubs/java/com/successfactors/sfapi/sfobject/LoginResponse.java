// Stand-in for the SuccessFactors SFAPI generated SOAP client (not served by any registry): called members only.
package com.successfactors.sfapi.sfobject;

public class LoginResponse {
    private final LoginResult result;
    public LoginResponse(LoginResult result) { this.result = result; }
    public LoginResult getResult() { return result; }
}
