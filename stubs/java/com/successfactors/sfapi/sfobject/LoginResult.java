// Stand-in for the SuccessFactors SFAPI generated SOAP client (not served by any registry): called members only.
package com.successfactors.sfapi.sfobject;

public class LoginResult {
    private final String sessionId;
    private final Error[] error;
    public LoginResult(String sessionId, Error[] error) { this.sessionId = sessionId; this.error = error; }
    public String getSessionId() { return sessionId; }
    public Error[] getError() { return error; }
}
