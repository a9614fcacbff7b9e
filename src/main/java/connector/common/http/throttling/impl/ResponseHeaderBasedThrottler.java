package connector.common.http.throttling.impl;

import connector.common.LoggingUtil;
import connector.common.Util;
import connector.common.http.exception.HttpException;
import connector.common.http.throttling.ThrottlingAware;

import java.time.Instant;
import java.time.ZoneId;
import java.time.format.DateTimeFormatter;
import java.time.temporal.ChronoUnit;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.TimeUnit;

/**
 * Has the logic to process rate limit information received in the headers from an api. This class will then do the necessary sleep
 */
public class ResponseHeaderBasedThrottler implements ThrottlingAware {

    private static final LoggingUtil LOGGER = new LoggingUtil(ResponseHeaderBasedThrottler.class);

    public static final String HEADER_RETRY_AFTER = "Retry-After";
    public static final String HEADER_RATELIMIT_LIMIT = "X-Rate-Limit-Limit";
    public static final String HEADER_RATELIMIT_REMAINING = "X-Rate-Limit-Remaining";
    public static final String HEADER_RATELIMIT_RESET = "X-Rate-Limit-Reset";

    public static final String CONFIG_RETRY_AFTER_UNIT = "retryAfterUnit";
    public static final String CONFIG_LIMIT_KEY = "limitKey";
    public static final String CONFIG_REMAINING_KEY = "remainingKey";
    public static final String CONFIG_RESET_KEY = "resetKey";
    public static final String CONFIG_SLEEP_WEIGHT = "sleepWeight";
    public static final String CONFIG_MAX_SLEEP = "maxSleep";
    public static final String CONFIG_MARGIN = "margin";// Extra sleep added to adjust for processing time

    public static final long DEFAULT_MAX_SLEEP = TimeUnit.MINUTES.toMillis(1);
    public static final long DEFAULT_MIN_SLEEP = TimeUnit.SECONDS.toMillis(1);

    protected String limitKey;
    protected String remainingKey;
    protected String resetKey;

    private int limit;// Maximum requests in the current time window
    private int remaining;// Remaining requests in current time window
    private long reset;// Time in epoch seconds when quota will be restored

    private final Map<Integer, Map<Long, Integer>> cacheLimits = new HashMap<>();// Cache of intermediate limit, reset and remaining values to know when quota will be restored

    private long maxSleep; // No sleep will be more than this time
    private TimeUnit retryAfterUnit; // Time unit in which the API sends the Retry-After header
    private long retryAfter; // 429 (Too many requests) received errors will be retried after this time
    private int sleepWeight; // The requests will be sleep by TimePerRequest x sleepWeight
    public static final int DEFAULT_SLEEP_WEIGHT = 1;
    private int backoffWeight; // Increases by one every time a backoff sleep is computed, so that sleep time grows till requests are successful

    protected static final int DEFAULT_BACKOFF = 2; // Starting value of the backoff weight; it must not be 0 since 0 x Sleep is 0 when remaining == 0
    protected static final int DEFAULT_LOW_PERCENT = 10; // Consider remaining to be low when it is less than 10% of the limit
    protected static final float SLEEP_MARGIN = 1.1F;
    protected float margin = 1.1f; // Assume a buffer margin of 10% and sleep additional that much time. Rate limit errors happen only when processing time > assigned threshold

    private boolean autoComputeSleepWeight = true; // By default the throttler will automatically calculate the sleep weight from the change in the remaining value. This can be overridden

    private Instant start;

    public ResponseHeaderBasedThrottler(TimeUnit retryAfterUnit, String limitKey, String remainingKey, String resetKey, int sleepWeight, long maxSleep) {
        this.retryAfterUnit = retryAfterUnit;
        this.limitKey = limitKey;
        this.remainingKey = remainingKey;
        this.resetKey = resetKey;
        this.sleepWeight = sleepWeight;
        this.maxSleep = maxSleep;
        // start must be set before getCurrentTimePerRequest can run.
        this.reset();
    }

    public static ResponseHeaderBasedThrottler createDefault() {
        return new ResponseHeaderBasedThrottler(TimeUnit.SECONDS, HEADER_RATELIMIT_LIMIT, HEADER_RATELIMIT_REMAINING, HEADER_RATELIMIT_RESET, DEFAULT_SLEEP_WEIGHT, DEFAULT_MAX_SLEEP);
    }

    public static ResponseHeaderBasedThrottler buildFromMap(Map<String, String> parameters) {
        ResponseHeaderBasedThrottler throttler = createDefault();
        if (Util.isEmpty(parameters)) {
            return throttler;
        }
        // Each setter ignores null or empty values, so absent parameters keep the defaults from
        // createDefault.
        return throttler.setRetryAfterUnit(parameters.get(CONFIG_RETRY_AFTER_UNIT))
                .setRateLimitHeaders(parameters.get(CONFIG_LIMIT_KEY), parameters.get(CONFIG_REMAINING_KEY), parameters.get(CONFIG_RESET_KEY))
                .setSleepWeight(parameters.get(CONFIG_SLEEP_WEIGHT))
                .setMaxSleep(parameters.get(CONFIG_MAX_SLEEP))
                .setMargin(parameters.get(CONFIG_MARGIN));
    }

    public ResponseHeaderBasedThrottler setRetryAfterUnit(String retryAfterUnit) {
        if (Util.isNotNullOrEmpty(retryAfterUnit)) {
            try {
                this.retryAfterUnit = TimeUnit.valueOf(retryAfterUnit);
            } catch (Exception e) {
                LOGGER.warn(() -> String.format("Value %s for the retryAfter parameter is not in correct format. Using default value %s", retryAfterUnit, this.retryAfterUnit));
            }
        }
        return this;
    }

    public ResponseHeaderBasedThrottler setRateLimitHeaders(String limitKey, String remainingKey, String resetKey) {
        if (Util.isNotNullOrEmpty(limitKey)) {
            this.limitKey = limitKey;
        }
        if (Util.isNotNullOrEmpty(remainingKey)) {
            this.remainingKey = remainingKey;
        }
        if (Util.isNotNullOrEmpty(resetKey)) {
            this.resetKey = resetKey;
        }
        return this;
    }

    public ResponseHeaderBasedThrottler setSleepWeight(String sleepWeight) {
        if (Util.isNotNullOrEmpty(sleepWeight)) {
            try {
                int sWeight = Integer.parseInt(sleepWeight);
                if (sWeight >= DEFAULT_SLEEP_WEIGHT) {
                    this.sleepWeight = sWeight;
                    // An explicit weight disables the per-response recomputation of the sleep
                    // weight.
                    this.autoComputeSleepWeight = false;
                } else {
                    LOGGER.warn(() -> String.format("Value %s for the sleepWeight parameter is less than 1. Using default value %s", sleepWeight, this.sleepWeight));
                }
            } catch (Exception e) {
                LOGGER.warn(() -> String.format("Value %s for the sleepWeight parameter is not in correct format. Using default value %s", sleepWeight, this.sleepWeight));
            }
        }
        return this;
    }

    public ResponseHeaderBasedThrottler setMaxSleep(String maxSleep) {
        if (Util.isNotNullOrEmpty(maxSleep)) {
            try {
                long maximumSleep = Long.parseLong(maxSleep);
                // Zero is accepted and makes every computed sleep 0.
                if (maximumSleep >= 0) {
                    this.maxSleep = maximumSleep;
                } else {
                    LOGGER.warn(() -> String.format("Value %s for the maxSleep parameter is negative. Using default value %s", maxSleep, this.maxSleep));
                }
            } catch (Exception e) {
                LOGGER.warn(() -> String.format("Value %s for the maxSleep parameter is not in correct format. Using default value %s", maxSleep, this.maxSleep));
            }
        }
        return this;
    }

    public ResponseHeaderBasedThrottler setMargin(String margin) {
        if (Util.isNotNullOrEmpty(margin)) {
            try {
                float bufferMargin = Float.parseFloat(margin);
                // Values below 1 are rejected so the margin can only lengthen a sleep. A margin of
                // 1 adds nothing.
                if (bufferMargin < 1) {
                    LOGGER.warn(() -> String.format("Value %s for the margin parameter is less than 1. Using default value %s", margin, this.margin));
                } else {
                    this.margin = bufferMargin;
                }
            } catch (Exception e) {
                LOGGER.warn(() -> String.format("Value %s for the margin parameter is not in correct format. Using default value %s", margin, this.margin));
            }
        }
        return this;
    }

    @Override
    public boolean throttle(HttpException e) {
        // Only 429 is handled here. Other codes return false for the caller to handle. A 429
        // returns true even when the computed sleep is 0.
        if (e.getErrorCode() != 429) {
            return false;
        }
        // Missing headers are treated as an empty map, so the header lookups below find nothing.
        Map<String, String> responseHeaders = Util.isEmpty(e.getResponseHeaders()) ? Collections.emptyMap() : e.getResponseHeaders();
        sleep(getSleepMillis(responseHeaders));
        return !Thread.currentThread().isInterrupted();
    }

    /**
     * Compute the ideal waiting time to respect the rate-limits imposed by an api.
     * @param responseHeaders Response headers returned by the api containing the rate-limit headers
     * @return Waiting time in millis after which we can start sending requests again
     */
    public long getSleepMillis(Map<String, String> responseHeaders) {
        // If retry-after is present sleep for that value and return. retry-after has the highest precedence
        receiveRetryAfterHeader(responseHeaders);
        // A Retry-After value wins. In that case the rate-limit headers are not read, so the
        // stored values and the cache keep their earlier state.
        if (retryAfter > 0) {
            reset();
            return getMinSleep("Retry-After header received", retryAfterUnit.toMillis(retryAfter));
        }

        receiveRateLimitHeaders(responseHeaders);

        // The stored values are only overwritten when a header matches. So all three are 0 only if
        // no rate-limit header has ever given a non-zero value.
        if (limit == 0 && remaining == 0 && reset == 0) {
            LOGGER.debug(() -> "RateLimit headers not received.");
            return 0;
        }

        // For example, a reset 5 s ahead gives about 6000 ms. A reset already more than 1 s in the
        // past gives a negative value, handled below.
        long remainingMillis = Instant.now().until(getResetEpochInstant().plusSeconds(1), ChronoUnit.MILLIS);// Quota will be restored by the given reset epoch time. But not exactly at that time, so try adding extra 1 second
        if (remainingMillis < 0) {
            // If quota is not restored even after the given epoch seconds (1 sec buffer factored in), then assume that it will be restored after the default sleep time
            LOGGER.debug(() -> "RateLimit request quota not restored even after the " + resetKey + " time " + formatReset());
            remainingMillis = DEFAULT_MIN_SLEEP;
        }

        if (remaining == 0) {
            // The backoff weight is 2 on the first call, then 3, 4 and so on, until reset() sets
            // it back to 2. getMinSleep then also multiplies by sleepWeight and caps the result at
            // maxSleep.
            return getMinSleep("RateLimit remaining header is 0", remainingMillis * getBackoffAndIncrement());// If the limit is already exhausted use exponential backoff
        }
        // remaining is non-zero here because the 0 case returned above.
        long acceptableTimePerRequest = remainingMillis / remaining;
        long currentTimePerRequest = getCurrentTimePerRequest();
        long sleepMillis = acceptableTimePerRequest - currentTimePerRequest;

        // This check must stay before the comparison below. With low remaining, sleepMillis may be
        // negative, and getMinSleep turns it positive, so the caller still sleeps even when
        // already slower than the policy.
        if (isRemainingLow()) {
            // If the remaining is low, use the backoff weight to increment sleep time so that the delay grows while the quota keeps getting consumed
            return getMinSleep(String.format("A low %s value", remainingKey), sleepMillis * getBackoffAndIncrement());
        }

        if (currentTimePerRequest > acceptableTimePerRequest) {
            // Requests are already sent slower than the api threshold, no sleep needed
            return 0;
        }

        // For example, 500 ms with margin 1.1 gives 550 ms before the sleep weight and cap are
        // applied.
        return getMinSleep("Current request rate is higher than policy", getMarginSleep(sleepMillis));
    }

    /**
     * Receive the retry-after value from the response headers.
     * @param responseHeaders Response headers returned by the api containing the rate-limit headers
     */
    private void receiveRetryAfterHeader(Map<String, String> responseHeaders) {
        // Cleared on every call so that a value from an earlier response is not reused. If several
        // keys match ignoring case, the last one iterated wins.
        retryAfter = 0;
        // Get Retry-After time, expressed in retryAfterUnit
        responseHeaders.entrySet().stream().filter(e -> e.getKey().equalsIgnoreCase(HEADER_RETRY_AFTER)).forEach(e -> retryAfter = Util.atoi(e.getValue()));
    }

    /**
     * Process the values received for header fields like X-Rate-Limit-Limit, X-Rate-Limit-Remaining and X-Rate-Limit-Reset.
     * These will be later used for computation of sleep time
     * @param responseHeaders Response headers returned by the api containing the rate-limit headers
     */
    private void receiveRateLimitHeaders(Map<String, String> responseHeaders) {
        // Get X-Rate-Limit maximum number of requests
        responseHeaders.entrySet().stream().filter(e -> e.getKey().equalsIgnoreCase(limitKey)).forEach(e -> limit = Util.atoi(e.getValue()));

        // Get X-Rate-Limit-Remaining number of requests
        responseHeaders.entrySet().stream().filter(e -> e.getKey().equalsIgnoreCase(remainingKey)).forEach(e -> remaining = Util.atoi(e.getValue()));

        // Get X-Rate-Limit-Reset epoch seconds which tells when quota will be restored
        responseHeaders.entrySet().stream().filter(e -> e.getKey().equalsIgnoreCase(resetKey)).forEach(e -> reset = Util.atoi(e.getValue()));

        if (autoComputeSleepWeight) {
            // The sleep weight is the number of requests used since the previous response in the
            // same window. For example, a previous remaining of 50 and a current one of 47 gives
            // 3. On the first response of a window the previous value is -1, so the result is
            // below 1 and falls back to 1.
            sleepWeight = getPreviousRemaining() - remaining;// Calculate the sleep weight based on remaining value
            if (sleepWeight < 1) {
                sleepWeight = DEFAULT_SLEEP_WEIGHT;
            }
        }

        // A reset value not yet seen for this limit means a new window. The start clock and the
        // backoff weight start over.
        if (this.isQuotaRestored()) {
            this.reset();// Reset will set start time to the current instant
        }

        // Only the latest reset value per limit is kept, because the inner map is replaced on
        // every call. A changed reset value therefore counts as a new window on the next check.
        // This put must stay after getPreviousRemaining and isQuotaRestored, or both would see the
        // current response instead of the previous one.
        cacheLimits.put(limit, new HashMap<Long, Integer>() {{
            put(reset, remaining);
        }});
    }

    private int getPreviousRemaining() {
        return cacheLimits.getOrDefault(limit, new HashMap<>()).getOrDefault(reset, -1);
    }

    private boolean isQuotaRestored() {
        return !cacheLimits.getOrDefault(limit, new HashMap<>()).containsKey(reset);
    }

    private void sleep(long millis) {
        if (0 == millis) {
            return;
        }
        try {
            LOGGER.debug(() -> String.format("Sleeping for %s milliseconds...", millis));
            Thread.sleep(millis);
        } catch (InterruptedException e) {
            // An interrupted sleep is logged and the interrupt flag is kept, so throttle returns false.
            LOGGER.error(() -> "Sleep interrupted", e);
            Thread.currentThread().interrupt();
        }
    }

    private Instant getResetEpochInstant() {
        return Instant.ofEpochSecond(reset);
    }

    private int getBackoffAndIncrement() {
        return backoffWeight++;
    }

    private String formatReset() {
        ZoneId zone = ZoneId.systemDefault();
        return DateTimeFormatter.ISO_LOCAL_DATE_TIME.withZone(zone).format(getResetEpochInstant()) + " " + zone;
    }

    private long getCurrentTimePerRequest() {
        // The +1 keeps the divisor at least 1 when no request has been used yet (remaining ==
        // limit). For example, 10000 ms since start with limit 100 and remaining 90 gives 10000 /
        // 11 = 909 ms per request.
        return start.until(Instant.now(), ChronoUnit.MILLIS) / Math.max(1, limit - remaining + 1);
    }

    private boolean isRemainingLow() {
        // If remaining is less than the max of some absolute and percent value then treat it is a low value
        if (remaining < Math.max(getLowPercent(), sleepWeight * 2)) {
            return true;
        }
        return false;
    }

    private int getLowPercent() {
        // Integer division truncates. For example, limit 15 gives 150 / 100 = 1.
        return (limit * DEFAULT_LOW_PERCENT) / 100;
    }

    private long getMarginSleep(long millis) {
        return Math.round(millis * margin);
    }

    private long getMinSleep(String msg, long millis) {
        // A negative input is used as its absolute value, so the result is never below 0.
        if (millis < 0) {
            millis = -1 * millis;
        }
        // For example, 400 ms with sleepWeight 3 gives 1200 ms. The cap keeps it at maxSleep or
        // less, and a maxSleep of 0 turns every sleep into 0.
        long sleepTime = Math.min(millis * sleepWeight, maxSleep);
        LOGGER.debug(this::formatRateLimitHeaders);
        LOGGER.debug(() -> msg + ", sleeping for " + sleepTime + " millis");
        return sleepTime;
    }

    private void reset() {
        start = Instant.now();
        backoffWeight = DEFAULT_BACKOFF;
    }

    /**
     * Helper method to log the rate-limit header values to better debug the behavior of this throttler
     * @return Formatted message which can be logged or printed
     */
    private String formatRateLimitHeaders() {
        // Shows backoffWeight - 1 because getBackoffAndIncrement post-increments, so this is the
        // weight last applied.
        return String.format("RateLimit Header Fields: %s=%s, %s=%s, %s=%s; Sleep Weight: %s, Backoff Weight: %s",
                limitKey, limit, remainingKey, remaining, resetKey, reset, sleepWeight, backoffWeight - 1);
    }

    public long getMaxSleep() {
        return maxSleep;
    }

    public TimeUnit getRetryAfterUnit() {
        return retryAfterUnit;
    }

    public String getLimitKey() {
        return limitKey;
    }

    public String getRemainingKey() {
        return remainingKey;
    }

    public String getResetKey() {
        return resetKey;
    }

    public int getSleepWeight() {
        return sleepWeight;
    }

    public float getMargin() {
        return margin;
    }

    public boolean isAutoComputeSleepWeight() {
        return autoComputeSleepWeight;
    }
}
