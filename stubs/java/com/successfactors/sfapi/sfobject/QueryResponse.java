// Stand-in for the SuccessFactors SFAPI generated SOAP client (not served by any registry): called members only.
package com.successfactors.sfapi.sfobject;

public class QueryResponse {
    private final QueryResult result;
    public QueryResponse(QueryResult result) { this.result = result; }
    public QueryResult getResult() { return result; }
}
