package eldevan.connector.servicenow.response;

import java.util.List;

import eldevan.rest.response.Response;

/**
 * The answer of the ServiceNow table API: {"result": [records]} for a query, {"result": {record}}
 * for one record by sys_id, or {"error": {"message", "detail"}, "status": "failure"}.
 */
public class GetRecordsResponse extends Response {
    public GetRecordsResponse(String getResponse, String rootEle){
        super(getResponse, rootEle);
    }

    @Override
    protected String getRoot(){
        return root;
    }

    public Object getResults(){
        return result.get("result");
    }

    /**
     * The single record of a read by sys_id.
     */
    public Object getResultObject(){
        return result.get("result");
    }

    /**
     * The number of records in the result list, or null when the result is not a list.
     */
    public Integer getRecordsCount(){
        Object records = result.get("result");
        return records instanceof List ? ((List<?>) records).size() : null;
    }

    public Object getError(){
        return result.get("error");
    }

    public Object getStatus(){
        return result.get("status");
    }
}
