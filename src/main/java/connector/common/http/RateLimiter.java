/*
 * Adapts an HTTP response to a header-based throttler. The factory methods create the throttler
 * with defaults and can override its settings from a string map. throttle wraps the response's
 * status code and the headers the throttler reads into an HttpException, which the throttler then
 * acts on. The getters forward to the throttler, and the header names they return decide which
 * headers extractResponseHeaders keeps.
 */
package connector.common.http;

import connector.common.Util;
import connector.common.http.exception.HttpException;
import connector.common.http.throttling.impl.ResponseHeaderBasedThrottler;
import connector.common.logging.ConnectorLogger;

import java.util.HashMap;
import java.util.Map;
import java.util.stream.Stream;

import org.apache.http.HttpMessage;
import org.apache.http.HttpResponse;

public class RateLimiter {

	private static final ConnectorLogger log = ConnectorLogger.getLogger(RateLimiter.class);

	private ResponseHeaderBasedThrottler throttler;
	
	/**
	 * Private so instances come only from the factories, which always set the throttler before
	 * returning.
	 */
	private RateLimiter() {
		
	}

	public static RateLimiter createDefault() {
		log.debug(() -> "Creating default RateLimiter instance");
		RateLimiter rateLimiter = new RateLimiter();
		rateLimiter.throttler = ResponseHeaderBasedThrottler.createDefault();
		return rateLimiter;
	}

	public static RateLimiter buildFromMap(Map<String, String> paramMap) {
		RateLimiter rateLimiter = RateLimiter.createDefault();
		// A null or empty map keeps every default. With a non-empty map, each setting is set from
		// its key, and an absent key passes null to that setter.
		if (!Util.isEmpty(paramMap)) {
			log.debug(() -> "Customizing the throttler attributes...");
			rateLimiter.throttler.setRetryAfterUnit(paramMap.get("retryAfterUnit"))
					.setRateLimitHeaders(paramMap.get("limitKey"),
							paramMap.get("remainingKey"),
							paramMap.get("resetKey"))
					.setSleepWeight(paramMap.get("sleepWeight"))
					.setMaxSleep(paramMap.get("maxSleep"))
					.setMargin(paramMap.get("margin"));
		}
		return rateLimiter;
	}

	public void throttle(HttpResponse message) {
		// The exception carries only the status code and the filtered headers; its other arguments
		// are null.
		HttpException e = new HttpException(null, message.getStatusLine().getStatusCode(),
				null, null, extractResponseHeaders(message));
		this.throttler.throttle(e);
	}

	public Object getRetryAfterUnit() {
		return throttler.getRetryAfterUnit();
	}

	public String getLimitKey() {
		return throttler.getLimitKey();
	}

	public String getResetKey() {
		return throttler.getResetKey();
	}

	public String getRemainingKey() {
		return throttler.getRemainingKey();
	}

	public Object getSleepWeight() {
		return throttler.getSleepWeight();
	}

	public Object getMaxSleep() {
		return throttler.getMaxSleep();
	}

	public Object getMargin() {
		return throttler.getMargin();
	}

	public Object isAutoComputeSleepWeight() {
		return throttler.isAutoComputeSleepWeight();
	}

	public long getSleepMillis(Map<String, String> responseHeaders) {
		return throttler.getSleepMillis(responseHeaders);
	}

	/**
	 * return the response headers needed by the throttler.
	 */
	public Map<String, String> extractResponseHeaders(HttpMessage message) {
		String limitKey = getLimitKey();
		String remainingKey = getRemainingKey();
		String resetKey = getResetKey();
		Map<String, String> responseHeaders = new HashMap<>();
		if (message.getAllHeaders() != null) {

			// Header names match case-insensitively, but the map keys keep the response's own
			// spelling. putIfAbsent keeps the first value when a header name repeats exactly. If a
			// configured name is null it matches nothing, since equalsIgnoreCase(null) is false.
			Stream.of(message.getAllHeaders())
					// IMPORTANT: pick only the headers needed by the throttler
					.filter(h -> h.getName().equalsIgnoreCase("Retry-After")
							|| h.getName().equalsIgnoreCase(limitKey)
							|| h.getName().equalsIgnoreCase(remainingKey)
							|| h.getName().equalsIgnoreCase(resetKey))
					.forEach(fh -> responseHeaders.putIfAbsent(fh.getName(), fh.getValue()));
		}
		return responseHeaders;
	}
}
