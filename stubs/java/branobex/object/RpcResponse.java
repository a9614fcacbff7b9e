// Stand-in for the host's API (not in this repo): the answer of a remote service (IQService) to one RpcRequest.
package branobex.object;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class RpcResponse implements Serializable {

    private String _requestId;
    /** False while the service has more of the result to send for this request id. */
    private boolean _complete = true;
    private Map<String, Object> _resultAttributes;
    private List<String> _errors;
    private List<String> _messages;

    public String getRequestId() {
        return _requestId;
    }

    public void setRequestId(String requestId) {
        _requestId = requestId;
    }

    public boolean isComplete() {
        return _complete;
    }

    public void setComplete(boolean complete) {
        _complete = complete;
    }

    public Map<String, Object> getResultAttributes() {
        return _resultAttributes;
    }

    public void setResultAttributes(Map<String, Object> resultAttributes) {
        _resultAttributes = resultAttributes;
    }

    public List<String> getErrors() {
        return _errors;
    }

    public void addError(String error) {
        if (_errors == null)
            _errors = new ArrayList<String>();
        _errors.add(error);
    }

    public boolean hasErrors() {
        return _errors != null && !_errors.isEmpty();
    }

    public List<String> getMessages() {
        return _messages;
    }

    public void addMessage(String message) {
        if (_messages == null)
            _messages = new ArrayList<String>();
        _messages.add(message);
    }

    public boolean hasMessages() {
        return _messages != null && !_messages.isEmpty();
    }
}
