package eldevan.rest.request;

/**
 * A query request: a path under the API URL, with its query already in it.
 */
public class QueryRequest {
    private String ref;

    public QueryRequest(String ref){
        this.ref = ref;
    }

    public String toUrl(){
        return ref;
    }
}
