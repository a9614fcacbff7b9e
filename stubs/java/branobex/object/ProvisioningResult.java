// Stand-in for the host's API (not in this repo): the outcome of a provisioning plan or request (status, errors, warnings).
package branobex.object;

import branobex.tools.xml.XMLObjectFactory;
import branobex.tools.GeneralException;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

import branobex.tools.Message;

public class ProvisioningResult implements Serializable {

    public static final String STATUS_COMMITTED = "committed";
    public static final String STATUS_FAILED = "failed";
    public static final String STATUS_QUEUED = "queued";
    public static final String STATUS_RETRY = "retry";

    private String _status;
    private String _requestID;
    private ResourceObject _object;
    private List<Message> _errors;
    private List<Message> _warnings;

    public ProvisioningResult() {
    }

    public String toXml() throws branobex.tools.GeneralException {
        return branobex.tools.xml.XMLObjectFactory.getInstance().toXml(this);
    }

    public String getStatus() {
        return _status;
    }

    public void setStatus(String status) {
        _status = status;
    }

    public boolean isCommitted() {
        return STATUS_COMMITTED.equals(_status);
    }

    public boolean isFailed() {
        return STATUS_FAILED.equals(_status);
    }

    public boolean isRetry() {
        return STATUS_RETRY.equals(_status);
    }

    /** The id the target gave to a queued request. */
    public String getRequestID() {
        return _requestID;
    }

    public void setRequestID(String requestID) {
        _requestID = requestID;
    }

    /** The object as it stands on the target after the request. */
    public ResourceObject getObject() {
        return _object;
    }

    public void setObject(ResourceObject object) {
        _object = object;
    }

    public List<Message> getErrors() {
        return _errors;
    }

    public void setErrors(List<Message> errors) {
        _errors = errors;
    }

    /** Adds a Message, or an error Message made from the text of a string or a throwable. */
    public void addError(Object error) {
        if (error == null)
            return;
        if (_errors == null)
            _errors = new ArrayList<Message>();
        _errors.add(toMessage(Message.Type.Error, error));
    }

    public List<Message> getWarnings() {
        return _warnings;
    }

    public void setWarnings(List<Message> warnings) {
        _warnings = warnings;
    }

    public void addWarning(Object warning) {
        if (warning == null)
            return;
        if (warning instanceof java.util.Collection) {
            // a list of warnings adds each one (none for an empty list)
            for (Object w : new ArrayList<Object>((java.util.Collection<?>) warning))
                addWarning(w);
            return;
        }
        if (_warnings == null)
            _warnings = new ArrayList<Message>();
        _warnings.add(toMessage(Message.Type.Warn, warning));
    }

    private static Message toMessage(Message.Type type, Object o) {
        if (o instanceof Message)
            return (Message) o;
        if (o instanceof Throwable) {
            Throwable t = (Throwable) o;
            return new Message(type, (t.getMessage() != null) ? t.getMessage() : t.toString());
        }
        return new Message(type, o.toString());
    }

    private String _targetIntegration;
    private Integer _retryInterval;

    public void setTargetIntegration(String targetIntegration) {
        _targetIntegration = targetIntegration;
    }

    public void setRetryInterval(Integer retryInterval) {
        _retryInterval = retryInterval;
    }
}
