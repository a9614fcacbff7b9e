/*
 * Reads proxy settings from JVM system properties and turns them into proxy decisions and Axis2
 * proxy settings. shouldConfigureProxy picks the https host property over the http one. It says
 * yes only when a host is set and the target URL's host matches no nonProxyHosts entry.
 * setProxyProperties separately builds an Axis2 ProxyProperties object from the host, port, user
 * and password properties. It throws ProxyAuthException when no complete host and port pair
 * applies.
 */
package connector.common.http.proxy;

import connector.common.Util;

import java.net.URI;
import java.net.URISyntaxException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.axis2.transport.http.HttpTransportProperties;

public class ProxyUtils {
	
	public static final String HTTP_PROXYUSER = "http.proxyUser";
	public static final String HTTPS_PROXYUSER = "https.proxyUser";
	public static final String HTTP_PROXYHOST = "http.proxyHost";
	public static final String HTTPS_PROXYHOST = "https.proxyHost";
	public static final String HTTP_PROXYPORT = "http.proxyPort";
	public static final String HTTPS_PROXYPORT = "https.proxyPort";
	public static final String HTTP_PROXYPASSWORD = "http.proxyPassword";
	public static final String HTTPS_PROXYPASSWORD = "https.proxyPassword";
	public static final String HTTP_NO_PROXY_HOSTS = "http.nonProxyHosts";
	public static final String HTTPS_NO_PROXY_HOSTS = "https.nonProxyHosts";
	
	public static final String _HTTPS = "https";
	
	public static boolean shouldConfigureProxy(String url) throws URISyntaxException {
		// An https property is used only when non-empty; otherwise the http one is taken, which
		// may be null. The same rule picks the exclusion list.
		String proxyHost = Util.isNotNullOrEmpty(System.getProperty(HTTPS_PROXYHOST)) ? System.getProperty(HTTPS_PROXYHOST) : System.getProperty(HTTP_PROXYHOST);
		String noProxyHost = Util.isNotNullOrEmpty(System.getProperty(HTTPS_NO_PROXY_HOSTS)) ? System.getProperty(HTTPS_NO_PROXY_HOSTS) : System.getProperty(HTTP_NO_PROXY_HOSTS);
		
		if(Util.isNotNullOrEmpty(proxyHost) && checkNoProxyHost(noProxyHost, url)) {
			return true;
		}
		
		return false;
	}
	
	public static HttpTransportProperties.ProxyProperties setProxyProperties(String url) throws NumberFormatException, ProxyAuthException{
		
		HttpTransportProperties.ProxyProperties proxyProperties = new HttpTransportProperties.ProxyProperties();
		
		String httpProxyHost = System.getProperty(HTTP_PROXYHOST);
		String httpProxyPort = System.getProperty(HTTP_PROXYPORT);
		
		String httpsProxyHost = System.getProperty(HTTPS_PROXYHOST);
		String httpsProxyPort = System.getProperty(HTTPS_PROXYPORT);
		
		// The https settings are used only for a URL starting with "https" that has both https
		// host and port. Otherwise the http pair is tried, even for https URLs. A port that is not
		// an integer throws NumberFormatException, and a missing user or password becomes an empty
		// string.
		if(url.startsWith(_HTTPS) && Util.isNotNullOrEmpty(httpsProxyPort) && Util.isNotNullOrEmpty(httpsProxyHost)) {
			proxyProperties.setProxyName(httpsProxyHost);
			proxyProperties.setProxyPort(Integer.parseInt(httpsProxyPort));
			String httpsProxyUser = System.getProperty(HTTPS_PROXYUSER);
		    	if(httpsProxyUser != null)
		    	    proxyProperties.setUserName(httpsProxyUser);
		    	else
		    	    proxyProperties.setUserName("");
		    	String httpsProxyPassword = System.getProperty(HTTPS_PROXYPASSWORD);
		    	if(httpsProxyPassword != null)
		    	    proxyProperties.setPassWord(httpsProxyPassword);
		    	else
		    	    proxyProperties.setPassWord("");
		}else if(Util.isNotNullOrEmpty(httpProxyPort) && Util.isNotNullOrEmpty(httpProxyHost)) {
			proxyProperties.setProxyName(httpProxyHost);
			proxyProperties.setProxyPort(Integer.parseInt(httpProxyPort));
			String httpProxyUser = System.getProperty(HTTP_PROXYUSER);
		    	if(httpProxyUser != null)
		    	    proxyProperties.setUserName(httpProxyUser);
		    	else
		    	    proxyProperties.setUserName("");
		    	String httpProxyPassword = System.getProperty(HTTP_PROXYPASSWORD);
		    	if(httpProxyPassword != null)
		    	    proxyProperties.setPassWord(httpProxyPassword);
		    	else
		    	    proxyProperties.setPassWord("");
		}else {
			throw new ProxyAuthException();
		}
		
		return proxyProperties;
	}
	
	/**
	 * Despite its name, host receives the full URL and is reduced to its host name below. Returns
	 * true when the proxy should be used.
	 */
	private static boolean checkNoProxyHost(String noProxyHost, String host) throws URISyntaxException {
		List<String> noProxyHostList = null;		
		if(Util.isNotNullOrEmpty(noProxyHost)) {
			String noProxyHostValue = noProxyHost;
			String NO_PROXY_HOST_REGEX = "|";
			// Pattern.quote makes the split use a literal "|" rather than regex alternation, so
			// "localhost|*.example.com" gives two entries.
			String[] noProxyHostArr = noProxyHostValue.split(Pattern.quote(NO_PROXY_HOST_REGEX));
			noProxyHostList = Collections.synchronizedList(new ArrayList<>(Arrays.asList(noProxyHostArr)));
			
		}
		
		if(Util.isNotNullOrEmpty(host)) {
			URI uri = new URI(host);
			String parsedHost = uri.getHost();
			// URI leaves the host null for names it cannot parse, such as "my_host". The authority
			// is then stripped of any user info up to "@" and any trailing ":port", so
			// "user@my_host:8080" gives "my_host".
			if (parsedHost == null && uri.getRawAuthority() != null)
				parsedHost = uri.getRawAuthority().replaceAll("^.*@|:\\d*$", "");
			if (parsedHost != null)
				host = parsedHost;
		}
		
		// No exclusion list means every host goes through the proxy.
		if(Util.isEmpty(noProxyHostList)) {
			return true;
		}
		
		for (Iterator<String> it = noProxyHostList.listIterator(); it.hasNext();) {
		      String skipProxyStr = it.next();
		      // wildcard entries are turned into a host-name regex
		      if (skipProxyStr.contains("*")) {
		      	skipProxyStr = skipProxyStr.replace(".", "\\.");
		      	skipProxyStr = skipProxyStr.replaceAll("\\*", "[a-zA-Z0-9.-]\\*");
		      }
		      
		      // Entries without a star are compiled as regexes exactly as written, so their dots
		      // match any character. matches() requires the whole host to match, and a match
		      // returns false, meaning the host bypasses the proxy.
		      Pattern pattern = Pattern.compile(skipProxyStr);
		      Matcher matcher = pattern.matcher(host);
		      if (matcher.matches()) {
		      	String matchedProxy = skipProxyStr;
		        return false;
		      }
		}
		
	   // No entry matched the host, so the proxy applies.
	   return true;
	}
	
}
