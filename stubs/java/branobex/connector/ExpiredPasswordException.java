// Stand-in for the host's API (not in this repo): the user's password is right but has expired.
package branobex.connector;

import branobex.object.ResourceObject;
import branobex.tools.Message;

public class ExpiredPasswordException extends ConnectorException {

    /** The account whose password expired, when the connector knows it. */
    private ResourceObject _resourceObject;

    public ExpiredPasswordException() {
        super();
    }

    public ExpiredPasswordException(String message) {
        super(message);
    }

    public ExpiredPasswordException(Throwable cause) {
        super(cause);
    }

    public ExpiredPasswordException(String message, Throwable cause) {
        super(message, cause);
    }

    public ExpiredPasswordException(Message message) {
        super(message);
    }

    public ExpiredPasswordException(String message, ResourceObject resourceObject) {
        super(message);
        _resourceObject = resourceObject;
    }

    public ResourceObject getResourceObject() {
        return _resourceObject;
    }

    public void setResourceObject(ResourceObject resourceObject) {
        _resourceObject = resourceObject;
    }

    private String _nativeIdentity;

    public String getNativeIdentity() {
        return _nativeIdentity;
    }

    public void setNativeIdentity(String nativeIdentity) {
        _nativeIdentity = nativeIdentity;
    }
}
