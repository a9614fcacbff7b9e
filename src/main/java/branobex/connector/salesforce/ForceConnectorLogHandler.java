package branobex.connector.salesforce;

import connector.common.logging.ConnectorLogger;

/**
 * Hands out the loggers of the Salesforce classes.
 */
public final class ForceConnectorLogHandler {

    private ForceConnectorLogHandler() {
    }

    public static ConnectorLogger getLogger(Class<?> clazz) {
        return ConnectorLogger.getLogger(clazz);
    }
}
