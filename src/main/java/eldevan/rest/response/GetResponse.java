/*
 * Get reply text plus root name passed to Response; getRoot returns inherited root.
 */
package eldevan.rest.response;

public class GetResponse extends Response {
    public GetResponse(String getResponse, String rootEle){
    	super(getResponse, rootEle);
    }

    @Override
    protected String getRoot(){
    	return root;
    }
}
