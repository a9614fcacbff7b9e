/*
 * Wraps another HttpClientAware so that execute is retried when the wrapped client throws
 * HttpException. Before each retry, a ThrottlingAware decides whether to wait and retry or give
 * up. Cookie, header and close calls pass straight to the wrapped client. Instances come only from
 * the nested Builder, whose build() goes through the private constructor, so a missing client or
 * throttler fails at build time.
 */
package connector.common.http.client.impl;

import connector.common.LoggingUtil;
import connector.common.http.client.HttpClientAware;
import connector.common.http.client.HttpRequestWrapper;
import connector.common.http.client.HttpResponseWrapper;
import connector.common.http.exception.HttpException;
import connector.common.http.throttling.ThrottlingAware;

import java.io.IOException;
import java.util.List;
import java.util.Map;
import java.util.Objects;

public class ThrottledHttpClient<H, C, R> implements HttpClientAware<H, C, R> {

    private static final Class<ThrottledHttpClient> CLASS = ThrottledHttpClient.class;
    private static final LoggingUtil LOGGER = new LoggingUtil(CLASS);

    private HttpClientAware<H, C, R> abstractHttpClient;
    private ThrottlingAware throttler;

    private static final int DEFAULT_MAX_ATTEMPTS = 3;
    /**
     * Counts every call to the wrapped client, the first one included, so the default of 3 means
     * one call plus at most two retries.
     */
    private int maxAttempts = DEFAULT_MAX_ATTEMPTS;

    private ThrottledHttpClient(HttpClientAware<H, C, R> abstractHttpClient, ThrottlingAware throttler) {
        Objects.requireNonNull(abstractHttpClient, "HTTP client cannot be null.");
        Objects.requireNonNull(throttler, "HTTP throttler cannot be null.");

        this.abstractHttpClient = abstractHttpClient;
        this.throttler = throttler;
    }

    @Override
    public void close() throws IOException {
        abstractHttpClient.close();
    }

    @Override
    public void disableCookies() {
        abstractHttpClient.disableCookies();
    }

    @Override
    public List<C> getCookies() {
        return abstractHttpClient.getCookies();
    }

    @Override
    public void addCookies(List<C> cookies) {
        abstractHttpClient.addCookies(cookies);
    }

    @Override
    public void setupCookies(R httpRequest) {
        abstractHttpClient.setupCookies(httpRequest);
    }

    @Override
    public H[] prepareHeaders(Map<String, String> headerMap) {
        return abstractHttpClient.prepareHeaders(headerMap);
    }

    @Override
    public HttpResponseWrapper execute(HttpRequestWrapper request) throws HttpException {
        // Trace with maxAttempts 3: a failure on call 1 leaves 2 and throttles, a failure on call
        // 2 leaves 1 and throttles, and a failure on call 3 leaves 0 and rethrows. A success on
        // any call breaks out with that response, and build() keeps maxAttempts above zero so the
        // loop runs at least once.
        HttpResponseWrapper response = null;
        // attempts are counted per request
        int attemptsLeft = maxAttempts;
        while (attemptsLeft > 0) {
            try {
                response = abstractHttpClient.execute(request);
                break;
            } catch (HttpException e) {
                attemptsLeft -= 1;
                if (attemptsLeft == 0) {
                    LOGGER.debug(() -> "Max throttling attempts exhausted.");
                    throw e;
                }

                LOGGER.debug(() -> new StringBuilder("Throttling request using throttler type: ")
                        .append(throttler.getClass().getSimpleName()).toString());
                // A false result means the throttler cannot handle this exception, so it is
                // rethrown at once even if attempts remain.
                if (throttler.throttle(e)) {
                    // Copied because attemptsLeft changes in the loop and the logging lambda may
                    // capture only effectively final locals.
                    int remaining = attemptsLeft;
                    LOGGER.debug(() -> new StringBuilder("Throttling complete, attempts remaining ")
                            .append(remaining)
                            .append(". Attempting to re-trigger request...").toString());
                } else {
                    LOGGER.debug(() -> new StringBuilder("Unable to throttle request: ")
                            .append(e.toString()).toString());
                    throw e;
                }
            }
        }
        return response;
    }

    public static class Builder<H, C, R> {

        private HttpClientAware<H, C, R> abstractHttpClient;

        private ThrottlingAware throttler;

        /**
         * Becomes maxAttempts unchanged, so it counts total calls rather than retries after the
         * first; zero or a negative value falls back to 3.
         */
        private int maxRetries;

        public Builder<H, C, R> httpClient(HttpClientAware<H, C, R> abstractHttpClient) {
            this.abstractHttpClient = abstractHttpClient;
            return this;
        }

        public Builder<H, C, R> throttler(ThrottlingAware throttler) {
            this.throttler = throttler;
            return this;
        }

        /**
         * Returns void, unlike the other setters, so it cannot sit inside a call chain and must be
         * a separate statement before build().
         */
        public void maxRetries(int maxRetries) {
            this.maxRetries = maxRetries;
        }

        public ThrottledHttpClient<H, C, R> build() {
            // The constructor throws NullPointerException if httpClient or throttler was never
            // set.
            ThrottledHttpClient<H, C, R> tClient = new ThrottledHttpClient<>(this.abstractHttpClient, this.throttler);
            tClient.maxAttempts = maxRetries > 0 ? maxRetries : DEFAULT_MAX_ATTEMPTS;
            return tClient;
        }
    }

}
