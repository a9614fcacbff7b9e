package eldevan.connector.servicenow.request;

import java.util.ArrayList;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.client.utils.URLEncodedUtils;
import org.apache.http.message.BasicNameValuePair;

/**
 * A request for records of a ServiceNow table: a path under the API URL and the sysparm
 * parameters. ServiceNowRestClient.query does not append parameters, so toUrl carries them,
 * e.g. "v2/table/sys_user?sysparm_query=user_name%3Djdoe&sysparm_limit=100".
 */
public class GetRecordsRequest {
    private String ref;
    private List<NameValuePair> params = new ArrayList<NameValuePair>();

    public GetRecordsRequest(String ref){
        this.ref = ref;
    }

    public void addParam(String name, String value){
        params.add(new BasicNameValuePair(name, value));
    }

    public String toUrl(){
        if (params.isEmpty()) {
            return ref;
        }
        return ref + "?" + URLEncodedUtils.format(params, "UTF-8");
    }
}
