// Stand-in for the SuccessFactors SFAPI generated SOAP client (not served by any registry): called members only.
package com.successfactors.sfapi.sfobject;

public class QueryResult {
    private final int numResults;
    private final boolean hasMore;
    private final String querySessionId;
    private final SFObject[] sfobject;
    public QueryResult(int numResults, boolean hasMore, String querySessionId, SFObject[] sfobject) {
        this.numResults = numResults; this.hasMore = hasMore; this.querySessionId = querySessionId; this.sfobject = sfobject;
    }
    public int getNumResults() { return numResults; }
    public boolean getHasMore() { return hasMore; }
    public String getQuerySessionId() { return querySessionId; }
    public SFObject[] getSfobject() { return sfobject; }
}
