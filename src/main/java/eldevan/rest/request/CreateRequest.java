package eldevan.rest.request;

import connector.common.JsonUtil;

import java.util.List;

import org.apache.http.NameValuePair;

/**
 * A create (POST) request: a path under the API URL, a body rendered as JSON, and optional form
 * parameters for calls that post a form instead of a body.
 */
public class CreateRequest {
    private String ref;
    private Object body;
    private List<NameValuePair> params;

    public CreateRequest(String ref, Object body){
        this.ref  = ref;
        this.body = body;
    }

    public String getBody(){
        return JsonUtil.toJson(body);
    }

    public List<NameValuePair> getParams(){
        return params;
    }

    public void setParams(List<NameValuePair> params){
        this.params = params;
    }

    public String toUrl(){
        return ref;
    }
}
