// Stand-in for the SuccessFactors SFAPI generated SOAP client (not served by any registry): called members only.
package com.successfactors.sfapi.sfobject;

public class Login {
    private SFCredential credential;
    public void setCredential(SFCredential c) { credential = c; }
    public SFCredential getCredential() { return credential; }
}
