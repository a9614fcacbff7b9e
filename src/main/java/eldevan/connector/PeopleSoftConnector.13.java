package eldevan.connector;

import eldevan.AbstractConnector;

/**
 * Declares no members, so all behavior comes from AbstractConnector.
 */
public class PeopleSoftConnector extends AbstractConnector {
}
