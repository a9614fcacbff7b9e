/*
 * Response whose root is the constructor argument; both getters return data only when no errors
 * were listed.
 */
package eldevan.rest.response;

public class UpdateResponse extends Response {
    public UpdateResponse(String updateResponse, String rootEle){	
    	super(updateResponse, rootEle);
    }
    
    @Override
    protected String getRoot(){
    	return root;
    }
    
    public Object getObject(){
        return wasSuccessful() ? result.get("Object") : null;
    }

    public Object getObjectNoRoot(){
        return wasSuccessful() ? (Object) result : null;
    }

    /**
     * Read whether or not errors were listed.
     */
    public Object getError(){
        return result.get("error");
    }
}
