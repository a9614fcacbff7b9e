// Stand-in for the SuccessFactors SFAPI generated SOAP client (not served by any registry): called members only.
package com.successfactors.sfapi.sfobject;

public class SFCredential {
    private String companyId, username, password;
    public void setCompanyId(String v) { companyId = v; }
    public void setUsername(String v) { username = v; }
    public void setPassword(String v) { password = v; }
    public String getCompanyId() { return companyId; }
    public String getUsername() { return username; }
    public String getPassword() { return password; }
}
