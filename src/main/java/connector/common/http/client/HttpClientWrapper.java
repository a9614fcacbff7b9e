package connector.common.http.client;

import connector.common.LoggingUtil;
import connector.common.http.client.impl.ApacheHttpClientWrapper;
import connector.common.http.exception.HttpException;

import java.io.IOException;
import java.util.List;
import java.util.Map;

import org.apache.http.Header;
import org.apache.http.client.methods.HttpRequestBase;
import org.apache.http.cookie.Cookie;

/**
 * Forwards every call to an AbstractHttpClient built by ApacheHttpClientWrapper. Instances only
 * come from configure or configureDigest, which always assign httpClient.
 */
@Deprecated
public class HttpClientWrapper implements HttpClientAware<Header, Cookie, HttpRequestBase> {

	private static final Class<HttpClientWrapper> CLASS = HttpClientWrapper.class;

	protected AbstractHttpClient<Header, Cookie, HttpRequestBase> httpClient = null;
	
	/**
	 * Instances are created through the static configure methods.
	 */
	private HttpClientWrapper() {
	}
	
	/**
	 * Creates the HTTP client for the specified target URL, and its connection details.
	 * 
	 * @param host the name or IP address of the target host
	 * @param port the target port
	 * @param configureHttps boolean to indicate whether HTTPS should be used
	 * @param username the user's name
	 * @param password the user's password
	 * 
	 * @return a new HTTP client for the specified target resource
	 * @throws HttpException 
	 */
	public static HttpClientWrapper configure(String host, Integer port, boolean configureHttps, String username, String password, Map<String, Object> options) throws HttpException {
		HttpClientWrapper clientWrapper = new HttpClientWrapper();
		clientWrapper.httpClient = ApacheHttpClientWrapper.configure(host, port, configureHttps, username, password, options);	
		return clientWrapper;		
	}
	
	/**
	 * Same as configure, except that the client is built through the digest factory method.
	 */
	public static HttpClientWrapper configureDigest(String host, Integer port, boolean configureHttps, String username, String password, Map<String, Object> options) throws HttpException {
        HttpClientWrapper clientWrapper = new HttpClientWrapper();
        clientWrapper.httpClient = ApacheHttpClientWrapper.configureDigest(host, port, configureHttps, username, password, options);	
        return clientWrapper;
    }

	/**
	 * Enables troubleshooting in the HTTP client API.
	 */
	public void enableTroubleshooting() {
		// Troubleshooting and cookie flags are set on the delegate, so they only affect requests
		// executed after the call.
		httpClient.enableTroubleshooting();
	}

	@Override
	public void disableCookies() {
		httpClient.disableCookies();
	}

	@Override
	public List<Cookie> getCookies() {
		return httpClient.getCookies();
	}

	@Override
	public void addCookies(List<Cookie> cookies) {
		httpClient.addCookies(cookies);
	}

	@Override
	public void setupCookies(HttpRequestBase httpRequest) {
		httpClient.setupCookies(httpRequest);
	}

	/**
	 * Not part of HttpClientAware. It exposes the delegate's protected setProxy within this
	 * package.
	 */
	protected void setProxy() {
		httpClient.setProxy();
	}

	@Override
	public Header[] prepareHeaders(Map<String, String> headerMap) {
		return httpClient.prepareHeaders(headerMap); 
	}

	@Override
	public HttpResponseWrapper execute(HttpRequestWrapper request) throws HttpException {
		return httpClient.execute(request);
	}

	@Override
	public void close() throws IOException {
		LoggingUtil.entering(CLASS, "close", null);
		// Only close checks the delegate for null. Every other method dereferences it directly.
		if (httpClient != null) {
			httpClient.close();
		}
		LoggingUtil.exiting(CLASS, "close", null, null);
	}
}
