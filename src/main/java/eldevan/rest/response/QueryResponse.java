/*
 * Query reply text plus root name passed to Response; getRoot returns the inherited root.
 */
package eldevan.rest.response;

public class QueryResponse extends Response {
    public QueryResponse(String queryResponse, String rootEle){
    	super(queryResponse, rootEle);
    }

    @Override
    protected String getRoot(){
    	return root;
    }
}
