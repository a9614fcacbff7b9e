/*
 * Delete reply text plus root name passed to Response; getRoot returns the inherited root.
 */
package eldevan.rest.response;

public class DeleteResponse extends Response {
    public DeleteResponse(String deleteResponse, String rootEle){
    	super(deleteResponse, rootEle);
    }

    @Override
    protected String getRoot(){
    	return root;
    }
}
