// Stand-in for the SuccessFactors SFAPI generated SOAP client (not served by any registry): called members only.
package com.successfactors.sfapi.sfobject;

public class QueryMore {
    private String querySessionId;
    public void setQuerySessionId(String v) { querySessionId = v; }
    public String getQuerySessionId() { return querySessionId; }
}
