/*
 * Base for HTTP clients that are generic over header, cookie and request types. It holds cookie
 * and troubleshooting flags and credentials for subclasses, and decides whether a proxy applies. A
 * static initializer reads the JVM property http.nonProxyHosts once into a shared list. checkProxy
 * tests a host against that list through checkNoProxyHost and calls the subclass's setProxy only
 * when the host is not exempt.
 */
package connector.common.http.client;

import connector.common.LoggingUtil;
import connector.common.Util;
import connector.common.http.exception.HttpException;

import java.net.MalformedURLException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * 
 * Initialize API to prepare client to execute operation, based on the kind
 * of implementation, cookies, troubleshooting 
 *  
 *
 */
public abstract class AbstractHttpClient<H, C, R> implements HttpClientAware<H,C,R> {

	private static final Class<AbstractHttpClient> CLASS = AbstractHttpClient.class;

	/**
	 * Stays null when http.nonProxyHosts is unset or empty; it is built once per class load and
	 * wrapped in a synchronized list since every instance shares it.
	 */
	protected static List<String> noProxyHostList = null;

	/** flag to disable HTTP cookie handling */
	protected boolean disableCookies = false;
	/** flag to enable troubleshooting HTTP debugging */
	protected boolean troubleshootEnabled = false;

	protected boolean isDigest;
	protected String username;
	protected String password;
	
	static {
		if (noProxyHostList == null) {
			if (System.getProperty("http.nonProxyHosts") != null) {
				String noProxyHost = System.getProperty("http.nonProxyHosts");
				if (!Util.isEmpty(noProxyHost)) {
					// The property separates hosts with '|', a regex metacharacter, so it is
					// quoted; 'localhost|*.local' yields two entries.
					String[] noProxyHostArr = noProxyHost.split(Pattern.quote("|"));
					noProxyHostList = Collections.synchronizedList(new ArrayList<String>(Arrays.asList(noProxyHostArr)));
				}
			}
		}
	}

	protected AbstractHttpClient() {}

	/**
	 * Enables troubleshooting in the HTTP client API.
	 */
	public void enableTroubleshooting() {
		troubleshootEnabled = true;
	}

	@Override
	public void disableCookies() {
		disableCookies = true;
	}

	protected abstract void setProxy();

	protected abstract void setupOptionalParameters(Map<String, Object> options);
	
	protected abstract HttpResponseWrapper handleFailedRequest(HttpRequestWrapper request, HttpResponseWrapper response) throws HttpException;

	protected void checkProxy(String host) throws MalformedURLException {
		LoggingUtil.entering(CLASS, "checkProxy", null);
		
		// The proxy is set when there is no exempt list or when the host matches none of its
		// patterns.
		if (Util.isEmpty(noProxyHostList) 
				|| checkNoProxyHost(noProxyHostList, host)) {
			setProxy();
		}
		LoggingUtil.exiting(CLASS, "checkProxy", null, null);
	}

	protected static boolean checkNoProxyHost(List<String> noProxyHosts, String hostToCheck) {
		LoggingUtil.entering(CLASS, "checkNoProxyHost", null);

		// Starts TRUE, meaning "use the proxy"; any matching entry flips it to false, and later
		// entries cannot flip it back.
		Boolean noProxyHost = Boolean.TRUE;

		if (!Util.isEmpty(noProxyHosts)) {
			for (String proxyHost : noProxyHosts) {
				if (proxyHost.contains("*")) {
					// Wildcard entries become regexes: '*.local' turns into
					// '[a-zA-Z0-9.-]*\.local', which matches 'db.local'; entries without '*' are
					// compiled as given, and matches() requires the whole host to fit.
					proxyHost = proxyHost.replace(".", "\\.");
					proxyHost = proxyHost.replaceAll("\\*", "[a-zA-Z0-9.-]\\*");
				}
				Matcher matcher = Pattern.compile(proxyHost).matcher(hostToCheck);
				if (matcher.matches()) {
					noProxyHost = false;
				}
			}
		}

		LoggingUtil.exiting(CLASS, "checkNoProxyHost", null, noProxyHost);
		return noProxyHost;
	}
}
