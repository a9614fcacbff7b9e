package connector.common.http.client;

import java.util.List;
import java.util.Map;

/**
 * Simple HTTP client. Each request method returns the status code; the body and headers of the
 * last response are read with getBody and getResponseHeaders. setup must run before any request.
 */
public interface HttpClient {

	List getCookies();

	void addCookies(List cookies);

	void setup(boolean useSSL, int port, String username, String password, String timeoutInSeconds, Map options) throws Exception;

	void setup(boolean useSSL, int port, String username, String password, String timeoutInSeconds, Map options, String sslProtocol) throws Exception;

	int get(String url) throws Exception;

	int get(String url, Map headers) throws Exception;

	int delete(String url) throws Exception;

	int delete(String url, Map headers) throws Exception;

	int delete(String url, Map headers, String payload) throws Exception;

	int post(String url, String postData) throws Exception;

	int post(String url, Map parameters) throws Exception;

	int post(String url, Map headers, Map parameters) throws Exception;

	int post(String url, String postData, Map headers) throws Exception;

	int put(String url, String payload, Map headers) throws Exception;

	int put(String url, Map headers, Map parameters) throws Exception;

	int put(String url, String data) throws Exception;

	int patch(String url, String payload, Map headers) throws Exception;

	int patch(String url, Map headers, Map parameters) throws Exception;

	int patch(String url, String data) throws Exception;

	/**
	 * @return the body of the last response
	 */
	String getBody();

	/**
	 * @return the headers of the last response
	 */
	Map getResponseHeaders();

	/**
	 * @return the headers sent with every request
	 */
	Map getHeaders();

	void setHeaders(Map headers);

	void addHeader(String name, String value);
}
