// Stand-in for the host's API (not in this repo): one call to a remote service (IQService): service, method, arguments.
package branobex.object;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class RpcRequest implements Serializable {

    private String _service;
    private String _method;
    private Map<String, Object> _arguments;
    /** Names of the arguments the sender marks as secrets. */
    private List<String> _encryptedAttributes;
    /** The id of a paged request that the service answered in part; null on the first call. */
    private String _requestId;

    public RpcRequest() {
    }

    public RpcRequest(String service, String method, Map<String, Object> arguments) {
        _service = service;
        _method = method;
        _arguments = arguments;
    }

    public String getService() {
        return _service;
    }

    public String getMethod() {
        return _method;
    }

    public Map<String, Object> getArguments() {
        return _arguments;
    }

    public void setEncryptedAttributes(List<String> names) {
        _encryptedAttributes = (names != null) ? new ArrayList<String>(names) : null;
    }

    public String getRequestId() {
        return _requestId;
    }

    public void setRequestId(String requestId) {
        _requestId = requestId;
    }
}
