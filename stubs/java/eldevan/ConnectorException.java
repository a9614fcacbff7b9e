// Stand-in for the host's open-connector SPI (not in this repo): the base of the exceptions a connector throws (message, detailed error, possible suggestion).
package eldevan;

import eldevan.tools.Message;

public class ConnectorException extends RuntimeException {

    private static final long serialVersionUID = 1L;

    private Message detailedError;
    private Message possibleSuggestion;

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

    public ConnectorException(String detailedError, String possibleSuggestion, Throwable cause) {
        super(detailedError, cause);
        setDetailedError(detailedError);
        setPossibleSuggestion(possibleSuggestion);
    }

    public Message getDetailedError() {
        return detailedError;
    }

    public void setDetailedError(String key, Object... args) {
        detailedError = (key == null) ? null : new Message(Message.Type.Error, key, args);
    }

    public Message getPossibleSuggestion() {
        return possibleSuggestion;
    }

    public void setPossibleSuggestion(String key, Object... args) {
        possibleSuggestion = (key == null) ? null : new Message(Message.Type.Info, key, args);
    }

    /**
     * The detailed error when one is set, else the message given at construction.
     */
    @Override
    public String getMessage() {
        return (detailedError != null) ? detailedError.getMessage() : super.getMessage();
    }
}
