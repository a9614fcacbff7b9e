package eldevan.rest.request;

import java.util.ArrayList;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;

/**
 * A get request: a path under the API URL and the query parameters added to it. toUrl gives the
 * path alone; the client appends the parameters.
 */
public class GetRequest {
    private String ref;
    private List<NameValuePair> params = new ArrayList<NameValuePair>();

    public GetRequest(String ref){
        this.ref = ref;
    }

    public void addParam(String name, String value){
        params.add(new BasicNameValuePair(name, value));
    }

    public List<NameValuePair> getParams(){
        return params;
    }

    public String toUrl(){
        return ref;
    }
}
