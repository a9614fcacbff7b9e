package connector.sdk.webservices.auth;

import java.util.Map;

/**
 * Base of the providers that read their credentials from the application attributes and write
 * what they obtain back into them (e.g. {@code accesstoken}) and into the connector state to update.
 *
 * @param <T> what {@link #authenticate()} returns
 */
public abstract class CustomAuthentication<T> implements AuthenticationProvider<T> {

    protected final Map<String, Object> applicationAttributes;
    protected final Map<String, Object> connectorStateToUpdate;

    protected CustomAuthentication(final Map<String, Object> applicationAttributes,
            final Map<String, Object> connectorStateToUpdate) {
        this.applicationAttributes = applicationAttributes;
        this.connectorStateToUpdate = connectorStateToUpdate;
    }

    /**
     * Providers of the same class over the same application attributes are equal.
     */
    @Override
    public int hashCode() {
        return System.identityHashCode(applicationAttributes);
    }

    @Override
    public boolean equals(Object obj) {
        if (this == obj)
            return true;
        if (obj == null || getClass() != obj.getClass())
            return false;
        return applicationAttributes == ((CustomAuthentication<?>) obj).applicationAttributes;
    }
}
