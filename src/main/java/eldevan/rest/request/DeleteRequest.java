package eldevan.rest.request;

/**
 * A delete request for a path under the API URL.
 */
public class DeleteRequest {
    private String ref;

    public DeleteRequest(String ref){
        this.ref = ref;
    }

    public String toUrl(){
        return ref;
    }
}
