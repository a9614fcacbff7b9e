package connector.sdk.webservices.auth;

import java.util.Map;

/**
 * A provider whose credentials can expire: the execution mediator calls {@link #reauthenticate()}
 * and repeats the request once when the response asks for it (401, or a configured error code or
 * message).
 *
 * @param <T> what {@link #authenticate()} returns
 */
public abstract class RetryableAuthentication<T> extends CustomAuthentication<T> {

    private final boolean forceRefresh;

    protected RetryableAuthentication(final Map<String, Object> applicationAttributes,
            final Map<String, Object> connectorStateToUpdate) {
        this(applicationAttributes, connectorStateToUpdate, false);
    }

    protected RetryableAuthentication(final Map<String, Object> applicationAttributes,
            final Map<String, Object> connectorStateToUpdate, final boolean forceRefresh) {
        super(applicationAttributes, connectorStateToUpdate);
        this.forceRefresh = forceRefresh;
    }

    /**
     * @return true when a cached token must not be reused
     */
    public boolean isForceRefresh() {
        return forceRefresh;
    }

    /**
     * Drops the cached credentials and authenticates again.
     */
    public abstract T reauthenticate();
}
