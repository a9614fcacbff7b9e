// Stand-in for the SuccessFactors SFAPI generated SOAP client (not served by any registry): called members only.
package com.successfactors.sfapi.sfobject;

public class QueryMoreResponse {
    private final QueryResult result;
    public QueryMoreResponse(QueryResult result) { this.result = result; }
    public QueryResult getResult() { return result; }
}
