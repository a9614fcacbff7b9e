// Stand-in for the host's API (not in this repo): the base of the exceptions a connector throws to the host.
package branobex.connector;

import branobex.tools.Message;

/**
 * Not a GeneralException: callers catch the two side by side (catch (ConnectorException |
 * GeneralException e)).
 */
public class ConnectorException extends Exception {

    private Message _detailedError;
    private Message _possibleSuggestion;
    private Message _localizedMessage;

    public ConnectorException() {
        super();
    }

    public ConnectorException(String message) {
        super(message);
    }

    public ConnectorException(Throwable cause) {
        super(cause);
    }

    public ConnectorException(String message, Throwable cause) {
        super(message, cause);
    }

    public ConnectorException(Throwable cause, String message) {
        super(message, cause);
        _errorCode = message;
    }

    private String _errorCode;

    /** The error code given with the cause (e.g. "SP102627" or a JCo error group), else null. */
    public String getErrorCode() {
        return _errorCode;
    }

    public ConnectorException(String message, String possibleSuggestion, Throwable cause) {
        super(message, cause);
        if (possibleSuggestion != null)
            setPossibleSuggestion(possibleSuggestion);
    }

    public ConnectorException(Message message) {
        super(message == null ? null : message.getLocalizedMessage());
    }

    public ConnectorException(Message message, Throwable cause) {
        super(message == null ? null : message.getLocalizedMessage(), cause);
    }

    public Message getDetailedError() {
        return _detailedError;
    }

    public void setDetailedError(String key, Object... args) {
        _detailedError = (key == null) ? null : new Message(Message.Type.Error, key, args);
    }

    public Message getPossibleSuggestion() {
        return _possibleSuggestion;
    }

    public void setPossibleSuggestion(String key, Object... args) {
        _possibleSuggestion = (key == null) ? null : new Message(Message.Type.Info, key, args);
    }

    /** Sets the text getMessage returns. */
    public void setLocalizedMessage(Message message) {
        _localizedMessage = message;
    }

    /**
     * The text set by setLocalizedMessage, else the one given at construction, else the
     * detailed error's text followed by the suggestion's.
     */
    @Override
    public String getMessage() {
        if (_localizedMessage != null)
            return _localizedMessage.getLocalizedMessage();
        String message = super.getMessage();
        if (message == null && _detailedError != null) {
            message = _detailedError.getLocalizedMessage();
            if (_possibleSuggestion != null)
                message = message + " " + _possibleSuggestion.getLocalizedMessage();
        }
        return message;
    }
}
