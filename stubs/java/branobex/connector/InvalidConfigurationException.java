// Stand-in for the host's API (not in this repo): the application's configuration is wrong or incomplete.
package branobex.connector;

import branobex.tools.Message;

public class InvalidConfigurationException extends ConnectorException {

    public InvalidConfigurationException() {
        super();
    }

    public InvalidConfigurationException(String message) {
        super(message);
    }

    public InvalidConfigurationException(Throwable cause) {
        super(cause);
    }

    public InvalidConfigurationException(String message, Throwable cause) {
        super(message, cause);
    }

    public InvalidConfigurationException(String message, String possibleSuggestion, Throwable cause) {
        super(message, possibleSuggestion, cause);
    }

    public InvalidConfigurationException(Message message) {
        super(message);
    }
}
