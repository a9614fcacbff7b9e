package eldevan.rest.response;

public class CreateResponse extends Response {
    public CreateResponse(String createResponse, String rootEle){
    	super(createResponse, rootEle);
    }

    @Override
    protected String getRoot(){
    	return root;
    }

    /**
     * The JSON object under the root, or the whole body when there is no root.
     */
    public Object getObjectFromRoot(){
        return (Object) result;
    }

    public Object getError(){
        return result.get("error");
    }
}
