package eldevan.connector;

import eldevan.AbstractConnector;

/**
** Connector class for Google Apps Direct API
**/
public class GoogleAppsDirect extends AbstractConnector {
}
