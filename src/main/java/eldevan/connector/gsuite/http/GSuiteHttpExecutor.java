/*
 * Callers build a GSuiteHttpRequest and choose execute for a single attempt or executeWithRetry
 * for the retry loop. Both go through send, which opens a new HTTP client for each call and
 * applies maxReadTimeout to connecting and reading. It returns a GSuiteHttpResponse holding either
 * the Gson-parsed body of a 2xx answer or an error map. The access token is cached on the
 * instance, so all its calls share one token until a 401 in executeWithRetry forces a new one. An
 * IOException other than a timeout becomes a ConnectorException at once.
 */
package eldevan.connector.gsuite.http;

import com.google.gson.Gson;

import connector.common.JsonUtil;
import connector.common.Util;
import connector.common.logging.ConnectorLogger;

import java.io.IOException;
import java.net.SocketTimeoutException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Random;

import org.apache.http.HttpEntity;
import org.apache.http.NameValuePair;
import org.apache.http.client.config.RequestConfig;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.CloseableHttpResponse;
import org.apache.http.client.methods.HttpDelete;
import org.apache.http.client.methods.HttpEntityEnclosingRequestBase;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPatch;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.methods.HttpPut;
import org.apache.http.client.methods.HttpRequestBase;
import org.apache.http.entity.ContentType;
import org.apache.http.entity.StringEntity;
import org.apache.http.impl.client.CloseableHttpClient;
import org.apache.http.impl.client.HttpClients;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.util.EntityUtils;

import eldevan.ConnectorConfig;
import eldevan.ConnectorException;
import eldevan.connector.GoogleAppsDirect;
import eldevan.connector.gsuite.token.AccessToken;

/**
 * Sends GSuiteHttpRequests to the Google APIs. Built with a connector instance, it signs each call
 * with the connector's access token (a fresh one once after a 401) and, in executeWithRetry,
 * retries a call that failed with 429, 500 or 503, with a 403 naming a rate or quota limit, or
 * that timed out, up to maxReadRetryCount times with exponential back-off.
 */
public class GSuiteHttpExecutor {

	private static final ConnectorLogger _log = ConnectorLogger.getLogger(GSuiteHttpExecutor.class);

	/**
	 * Matched case-insensitively as substrings of a 403's error text, and the
	 * connectorRetryableErrors setting adds more entries.
	 */
	private static final List<String> RETRYABLE_ERRORS = Arrays.asList("Request rate higher than configured",
			"Quota exceeded", "rate limit exceeded");

	private final GoogleAppsDirect connInstance;
	/**
	 * Fetched on first use by authorization and replaced only when forced; it stays null for an
	 * executor without a connector.
	 */
	private AccessToken accessToken;

	/** An executor that sends calls without an Authorization header (e.g. to a token endpoint). */
	public GSuiteHttpExecutor() {
		this(null);
	}

	public GSuiteHttpExecutor(GoogleAppsDirect connInstance) {
		this.connInstance = connInstance;
	}

	/** Sends the request once. */
	public <T> GSuiteHttpResponse<T> execute(GSuiteHttpRequest<?> request, Class<T> type) {
		try {
			// A 401 here is returned as is, because only executeWithRetry renews the token.
			return send(request, type, authorization(false));
		} catch (IOException e) {
			throw ioFailure(request, e);
		}
	}

	/** Sends the request, retrying it as the class comment says; returns the last answer. */
	public <T> GSuiteHttpResponse<T> executeWithRetry(GSuiteHttpRequest<?> request, Class<T> type) {
		// Counts retries after the first send, so the default of 5 allows up to 6 sends, plus one
		// extra send after a token renewal.
		int maxRetries = getInt("maxReadRetryCount", 5);
		// Allows one token renewal per call; a second 401 falls through to isRetryable, which does
		// not retry 401, so it is returned.
		boolean tokenRefreshed = false;
		int retry = 0;
		while (true) {
			GSuiteHttpResponse<T> response = null;
			IOException failure = null;
			try {
				response = send(request, type, authorization(false));
			} catch (SocketTimeoutException e) {
				failure = e;
			} catch (IOException e) {
				throw ioFailure(request, e);
			}
			// connInstance must be set, since without it there is no token to renew.
			if (response != null && response.getResponseCode() == 401 && connInstance != null && !tokenRefreshed) {
				_log.info(() -> "Unauthorized: " + request + ". Generating a new access token and trying again");
				tokenRefreshed = true;
				// The forced call replaces the cached token, and the loop sends again without
				// counting a retry.
				authorization(true);
				continue;
			}
			// A response is only checked when failure is null, so isRetryable never receives a
			// null response.
			if (failure == null && !isRetryable(response)) {
				return response;
			}
			// Out of retries: a timeout becomes a ConnectorException, while a retryable status
			// such as 429 is returned for the caller to handle.
			if (retry >= maxRetries) {
				_log.error(() -> "Exceeded max retry count " + maxRetries + " for " + request);
				if (failure != null) {
					throw ioFailure(request, failure);
				}
				return response;
			}
			retry++;
			final int retryToLog = retry;
			_log.info(() -> "Retry " + retryToLog + " of " + request);
			// Provisioning requests wait waitBeforeProvisioningRetry seconds before their first
			// retry; other requests go straight to exponential back-off.
			exponentialBackOffSleep(retry, request.isProvisioning() ? getInt("waitBeforeProvisioningRetry", 0) : 0);
		}
	}

	/**
	 * Sleeps before retry number retryCount: waitBeforeRetry seconds before the first one when it
	 * is set, else 2^n seconds and up to one more (n counts from the first back-off).
	 */
	public static void exponentialBackOffSleep(int retryCount, int waitBeforeRetry) {
		try {
			// waitBeforeRetry replaces the first back-off step instead of adding one, so later
			// sleeps start again from 2 s.
			if (retryCount == 1 && waitBeforeRetry > 0) {
				Thread.sleep(waitBeforeRetry * 1000L);
			} else {
				// With waitBeforeRetry 10, retry 1 sleeps 10 s, retry 2 sleeps 2 s and retry 3
				// sleeps 4 s; with 0, retries 1, 2 and 3 sleep 2, 4 and 8 s, each plus jitter.
				int n = (retryCount > 1 && waitBeforeRetry > 0) ? retryCount - 1 : retryCount;
				// nextInt(1001) adds 0 to 1000 ms to the power-of-two base.
				long sleep = (1L << n) * 1000 + new Random().nextInt(1001);
				_log.info(() -> "exponential back-off Sleep Interval : " + sleep);
				Thread.sleep(sleep);
			}
		} catch (InterruptedException e) {
			// Restores the interrupt flag, so later sleeps in the retry loop throw and return at
			// once.
			Thread.currentThread().interrupt();
		}
	}

	private boolean isRetryable(GSuiteHttpResponse<?> response) {
		int code = response.getResponseCode();
		if (code == 429 || code == 500 || code == 503) {
			return true;
		}
		if (code == 403) {
			// String.valueOf turns a null error map into the text null, so the check cannot throw.
			String message = String.valueOf(response.getError()).toLowerCase();
			List<String> errors = new ArrayList<>(RETRYABLE_ERRORS);
			// Read again on every 403; each entry is turned into text, and a value that is not a
			// List is ignored.
			Object configured = connInstance != null ? connInstance.getConfig().getAttribute("connectorRetryableErrors") : null;
			if (configured instanceof List) {
				for (Object error : (List<?>) configured) {
					errors.add(String.valueOf(error));
				}
			}
			return errors.stream().anyMatch(error -> message.contains(error.toLowerCase()));
		}
		return false;
	}

	/** The Authorization header of the connector's token; a new token when force is set. */
	private String authorization(boolean force) {
		if (connInstance == null) {
			return null;
		}
		if (accessToken == null || force) {
			accessToken = connInstance.generateAccessToken(force, null);
		}
		return accessToken.getType() + " " + accessToken.getToken();
	}

	private <T> GSuiteHttpResponse<T> send(GSuiteHttpRequest<?> request, Class<T> type, String authorization)
			throws IOException {
		_log.debug(() -> "Executing " + request);
		HttpRequestBase http = newMethod(request);
		// Seconds from maxReadTimeout (default 180), converted to milliseconds and used as both
		// the connect and the socket timeout.
		int timeout = getInt("maxReadTimeout", 180) * 1000;
		http.setConfig(RequestConfig.custom().setSocketTimeout(timeout).setConnectTimeout(timeout).build());
		if (authorization != null) {
			http.setHeader("Authorization", authorization);
		}
		// Only POST, PUT and PATCH carry a body; GET and DELETE go out without one.
		if (http instanceof HttpEntityEnclosingRequestBase) {
			((HttpEntityEnclosingRequestBase) http).setEntity(entity(request));
		}
		// A new client for each call that uses the JVM's system properties; both the client and
		// the response are closed once the body has been read.
		try (CloseableHttpClient client = HttpClients.custom().useSystemProperties().build();
				CloseableHttpResponse httpResponse = client.execute(http)) {
			int code = httpResponse.getStatusLine().getStatusCode();
			String message = httpResponse.getStatusLine().getReasonPhrase();
			HttpEntity entity = httpResponse.getEntity();
			String body = entity == null ? null : EntityUtils.toString(entity, StandardCharsets.UTF_8);
			_log.debug(() -> "Response " + code + " " + message + " for " + request);
			if (code >= 200 && code < 300) {
				// An empty 2xx body gives a null value instead of being handed to Gson.
				T value = Util.isNullOrEmpty(body) ? null : new Gson().fromJson(body, type);
				return new GSuiteHttpResponse<>(code, message, value, null);
			}
			// A non-2xx answer carries no value, only the parsed error map.
			return new GSuiteHttpResponse<>(code, message, null, errorOf(body));
		}
	}

	private static HttpRequestBase newMethod(GSuiteHttpRequest<?> request) {
		switch (request.getMethod()) {
		case POST:
			return new HttpPost(request.getUrl());
		case PUT:
			return new HttpPut(request.getUrl());
		case PATCH:
			return new HttpPatch(request.getUrl());
		case DELETE:
			return new HttpDelete(request.getUrl());
		// GET, and any method not listed above.
		default:
			return new HttpGet(request.getUrl());
		}
	}

	private static HttpEntity entity(GSuiteHttpRequest<?> request) {
		// Form parameters take precedence, and the body is ignored when both are set.
		if (request.getFormParams() != null) {
			List<NameValuePair> pairs = new ArrayList<>();
			request.getFormParams().forEach((k, v) -> pairs.add(new BasicNameValuePair(k, v)));
			return new UrlEncodedFormEntity(pairs, StandardCharsets.UTF_8);
		}
		Object body = request.getBody();
		// A String body is sent verbatim, any other object as Gson JSON, and a null body as an
		// empty JSON-typed entity.
		String json = body == null ? "" : (body instanceof String) ? (String) body : new Gson().toJson(body);
		return new StringEntity(json, ContentType.APPLICATION_JSON);
	}

	/** The error body as a map; text that is no JSON object goes under "error". */
	private static Map<String, Object> errorOf(String body) {
		Map<String, Object> error = new HashMap<>();
		if (Util.isNotNullOrEmpty(body)) {
			try {
				// A null result, like a parse failure, falls back to keeping the raw text.
				Map<String, Object> parsed = JsonUtil.toMap(body);
				if (parsed != null) {
					return parsed;
				}
			} catch (RuntimeException e) {
				// not JSON: kept as text
			}
			error.put("error", body);
		}
		// A null or empty body gives an empty map, never null.
		return error;
	}

	private int getInt(String name, int defaultValue) {
		ConnectorConfig config = connInstance != null ? connInstance.getConfig() : null;
		String value = config != null ? config.getString(name) : null;
		// The value is trimmed before parsing; a non-numeric setting throws NumberFormatException.
		return Util.isNotNullOrEmpty(value) ? Integer.parseInt(value.trim()) : defaultValue;
	}

	/**
	 * Logs the failure and returns the exception, which each caller then throws.
	 */
	private static ConnectorException ioFailure(GSuiteHttpRequest<?> request, IOException e) {
		_log.error(() -> "IO Exception occurred for " + request, e);
		return new ConnectorException("IO Exception occurred " + e.getMessage(),
				"google_apps_direct_error_suggestion_io_exception", e);
	}
}
