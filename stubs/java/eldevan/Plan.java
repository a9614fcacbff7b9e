// Stand-in for the host's open-connector SPI (not in this repo): a provisioning plan (requests, arguments, the overall result).
package eldevan;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import com.google.gson.GsonBuilder;

public class Plan {

    private List<Request> requests;
    private Map<String, Object> arguments;
    private Result result;

    public Plan() {
    }

    public List<Request> getRequests() {
        return requests;
    }

    public void add(Request request) {
        if (requests == null)
            requests = new ArrayList<Request>();
        requests.add(request);
    }

    public Map<String, Object> getArguments() {
        return arguments;
    }

    public void setArguments(Map<String, Object> arguments) {
        this.arguments = arguments;
    }

    public Object getArgument(String name) {
        return arguments == null ? null : arguments.get(name);
    }

    public String getString(String name) {
        Object o = getArgument(name);
        return o == null ? null : o.toString();
    }

    public Result getResult() {
        return result;
    }

    public void setResult(Result result) {
        this.result = result;
    }

    Map<String, Object> toMap() {
        Map<String, Object> m = new LinkedHashMap<String, Object>();
        if (arguments != null)
            m.put("arguments", arguments);
        List<Object> l = new ArrayList<Object>();
        if (requests != null)
            for (Request r : requests)
                l.add(r.toMap());
        m.put("requests", l);
        if (result != null)
            m.put("result", result.toMap());
        return m;
    }

    public String toJson() {
        return new GsonBuilder().serializeNulls().setPrettyPrinting().create().toJson(toMap());
    }

    @Override
    public String toString() {
        return toMap().toString();
    }
}
