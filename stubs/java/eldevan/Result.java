// Stand-in for the host's open-connector SPI (not in this repo): the outcome of a provisioning call (status, messages, the object as it is now, a token).
package eldevan;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class Result {

    public enum Status {
        Committed, Queued, Retry, Failed
    }

    private Status status;
    private List<String> messages;
    private Map<String, Object> object;
    private String token;

    public Result() {
    }

    public Result(Status status) {
        this.status = status;
    }

    public Status getStatus() {
        return status;
    }

    public void setStatus(Status status) {
        this.status = status;
    }

    public List<String> getMessages() {
        return messages;
    }

    /**
     * Keeps the given list itself; its elements are message texts.
     */
    @SuppressWarnings("unchecked")
    public void setMessages(List<?> messages) {
        this.messages = (List<String>) messages;
    }

    public void add(String message) {
        if (message == null)
            return;
        if (messages == null)
            messages = new ArrayList<String>();
        messages.add(message);
    }

    public void add(List<String> msgs) {
        if (msgs != null)
            for (String m : msgs)
                add(m);
    }

    public void add(Throwable t) {
        if (t != null)
            add(t.getMessage() != null ? t.getMessage() : t.toString());
    }

    public void fail(String message) {
        status = Status.Failed;
        add(message);
    }

    public void fail(Throwable t) {
        status = Status.Failed;
        add(t);
    }

    public void setRetryableFailure(Exception e) {
        status = Status.Retry;
        add(e);
    }

    public boolean isFailed() {
        return status == Status.Failed;
    }

    /**
     * Committed or queued: the target took the change.
     */
    public boolean isSubmitted() {
        return status == Status.Committed || status == Status.Queued;
    }

    public Map<String, Object> getObject() {
        return object;
    }

    public void setObject(Map<String, Object> object) {
        this.object = object;
    }

    public String getToken() {
        return token;
    }

    public void setToken(String token) {
        this.token = token;
    }

    Map<String, Object> toMap() {
        Map<String, Object> m = new LinkedHashMap<String, Object>();
        m.put("status", status == null ? null : status.name());
        if (messages != null)
            m.put("messages", messages);
        if (object != null)
            m.put("object", object);
        if (token != null)
            m.put("token", token);
        return m;
    }

    @Override
    public String toString() {
        return toMap().toString();
    }
}
