package eldevan.connector;

import eldevan.AbstractConnector;

/**
 * Declares no members, so all behavior comes from AbstractConnector unchanged.
 */
public class GoogleAppsDirect extends AbstractConnector {
}
