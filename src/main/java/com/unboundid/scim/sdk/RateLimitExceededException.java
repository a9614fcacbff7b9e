package com.unboundid.scim.sdk;

/**
 * A SCIM request refused because the service provider's rate limit was exceeded (HTTP 429). It
 * carries the number of seconds the provider asked the client to wait before the next try (its
 * Retry-After), or 0 when it gave none.
 */
public class RateLimitExceededException extends SCIMException {

    private static final long serialVersionUID = 1L;

    /** The seconds to wait before retrying; 0 when the provider gave none. */
    private final int retryAfter;

    public RateLimitExceededException(String errorMessage, int retryAfter) {
        super(429, errorMessage);
        this.retryAfter = retryAfter;
    }

    public int getRetryAfter() {
        return retryAfter;
    }
}
