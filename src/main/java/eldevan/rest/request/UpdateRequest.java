package eldevan.rest.request;

import connector.common.JsonUtil;

/**
 * An update request: a path under the API URL and a body rendered as JSON.
 */
public class UpdateRequest {
    private String ref;
    private Object body;

    public UpdateRequest(String ref, Object body){
        this.ref  = ref;
        this.body = body;
    }

    public String getBody(){
        return JsonUtil.toJson(body);
    }

    public String toUrl(){
        return ref;
    }
}
