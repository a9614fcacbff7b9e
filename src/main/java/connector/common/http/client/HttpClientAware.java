package connector.common.http.client;

import connector.common.http.exception.HttpException;

import java.io.Closeable;
import java.util.List;
import java.util.Map;

/**
 * A stateful HTTP client that executes wrapped requests and keeps the session cookies.
 *
 * @param <H> header type of the underlying library
 * @param <C> cookie type of the underlying library
 * @param <R> request type of the underlying library
 */
public interface HttpClientAware<H, C, R> extends Closeable {

	/**
	 * Stops sending and keeping cookies.
	 */
	void disableCookies();

	/**
	 * @return the cookies of the active session
	 */
	List<C> getCookies();

	/**
	 * Adds cookies to the active session.
	 */
	void addCookies(List<C> cookies);

	/**
	 * Puts the session cookies on the request.
	 */
	void setupCookies(R httpRequest);

	/**
	 * Turns a header map into the library's headers.
	 */
	H[] prepareHeaders(Map<String, String> headerMap);

	/**
	 * Sends the request and returns its response.
	 *
	 * @throws HttpException if the request fails or its response is not allowed by the request
	 */
	HttpResponseWrapper execute(HttpRequestWrapper request) throws HttpException;
}
