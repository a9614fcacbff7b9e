package connector.common.http;

import connector.common.LoggingUtil;
import connector.common.Util;

import java.io.UnsupportedEncodingException;
import java.net.MalformedURLException;
import java.net.URI;
import java.net.URISyntaxException;
import java.net.URL;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.List;
import java.util.stream.Collectors;

import org.apache.http.client.utils.URLEncodedUtils;

public class HttpUtils {

	private static final Class<?> CLASS = HttpUtils.class;

	/**
	 * Apache HTTP client provides a method called "URLEncodedUtils.formatSegments"
	 * which can be used encode / format the path so that characters which are not
	 * supported in a path get encoded. Now, we are encoding the path using
	 * "URLEncodedUtils.formatSegments" method.
	 * 
	 * 
	 * @return path
	 */
	public static String encodePath(String path) {

		// splitting the path based on the forward slash ('/')
		boolean absolute = path.startsWith("/");
		List<String> pathSegments = Arrays.asList((absolute ? path.substring(1) : path).split("/"));

		// we are passing Charset as UTF-8 to the "formatSegments" method. So, that
		// encoding happens according to the UTF-8 character set and return the encoded
		// value.
		path = URLEncodedUtils.formatSegments(pathSegments, StandardCharsets.UTF_8);
		// formatSegments puts a slash before every segment, so a relative path loses that first one.
		if (!absolute && path.startsWith("/")) {
			path = path.substring(1);
		}

		// A trailing slash in the input is not kept, since String.split drops trailing empty
		// strings.
		return path;
	}

	/**
	 * This method encodes the query / query params of the base url.
	 * 
	 * Ex: name1=value1&name2=value2
	 * 
	 * @return String
	 */
	public static String encodeQuery(String queryString) {
		String encodedQuery = null;
		// Null or empty input returns null.
		if (Util.isEmpty(queryString)) {
			return encodedQuery;
		}

		String[] queryParts = queryString.split("&");
		// Happens only when the string consists of '&' alone, since split drops trailing empty
		// strings.
		if (Util.isEmpty(queryParts)) {
			return null;
		}

		encodedQuery = Arrays.stream(queryParts)
				.filter(q -> !Util.isEmpty(q))
				.map(param -> {
					// The -1 limit keeps a trailing empty value, so "a=" stays "a=". Only the
					// value is re-encoded; the name passes through as given, and a part without
					// "=" is returned unchanged.
					String[] paramSplit = param.split("=", -1);
					if (paramSplit.length == 2) {
						// Decoding first keeps already-encoded values from being encoded twice:
						// "x%20y" and "x y" both become "x+y".
						return paramSplit[0] + "=" + encode(decode(paramSplit[1]));
					} else if (paramSplit.length > 2) {
						// Everything after the first "=" is the value, so "a=b=c" becomes
						// "a=b%3Dc".
						StringBuilder sb = new StringBuilder();
						int index = 0;
						for (String paramSplitElement : paramSplit) {
							if (index != 0) {
								if (index > 1) {
									sb.append("=");
								}
								sb.append(paramSplitElement);
							}
							index++;
						}
						return paramSplit[0] + "=" + encode(decode(sb.toString()));
					}
					return param;
				})
				.collect(Collectors.joining("&"));

		return encodedQuery;
	}

	public static String encode(String value) {
		try {
			return URLEncoder.encode(value, StandardCharsets.UTF_8.toString());
		} catch (Exception e) {
			LoggingUtil.error(CLASS, "Error encoding value: {}", new Object[] { e.getMessage() }, e);
		}
		// On failure the input is returned unchanged after logging. decode behaves the same way,
		// for example on a malformed "%" escape.
		return value;
	}

	public static String decode(String value) {
		try {
			return URLDecoder.decode(value, StandardCharsets.UTF_8.toString());
		} catch (Exception e) {
			LoggingUtil.error(CLASS, "Error decoding value: {}", new Object[] { e.getMessage() }, e);
		}
		return value;
	}
	
	/**
	 * This method takes an URL as it's argument and returns an encoded URL
	 * 
	 * @param url
	 * @return String
	 * @throws URISyntaxException
	 * @throws MalformedURLException
	 * @throws UnsupportedEncodingException
	 */
	public static String encodeUrl(String url)
			throws URISyntaxException, MalformedURLException, UnsupportedEncodingException {

		if (Util.isEmpty(url)) {
			return url;
		}
		
		String query = null;
		int querySeparator = url.indexOf("?");
		// A "?" at index 0 is not taken as a query separator. The query is split off before
		// decoding, and each "&" part is decoded and quoted on its own; an "&" or "+" that
		// decoding gives back is quoted again, so an encoded "&" or "+" stays part of its value.
		if (querySeparator > 0) {
			String[] queryParts = url.substring(querySeparator + 1).split("&", -1);
			for (int i = 0; i < queryParts.length; i++) {
				queryParts[i] = new URI(null, null, null, decode(queryParts[i]), null).getRawQuery()
						.replace("&", "%26").replace("+", "%2B");
			}
			query = String.join("&", queryParts);
		}
		// The part before the query is decoded, so the URI constructor below quotes it once
		// without escaping existing "%" sequences again.
		String decodedUrl = decode(querySeparator > 0 ? url.substring(0, querySeparator) : url);
		LoggingUtil.debug(CLASS, "After Decoding: Original URL is ''{0}'' and decoded URL is ''{1}''", 
				new Object[] {url, decodedUrl});
		URL urlObj = new URL(decodedUrl);

		// creating the URI instance and passing the protocol, userInfo, host and port
		// information
		URI uri = new URI(urlObj.getProtocol(), urlObj.getUserInfo(), urlObj.getHost(), urlObj.getPort(), urlObj.getPath(),
				null, null);
		// No fragment is passed to the URI, so a "#" part before any "?" is dropped.
		String encodedUrlPath = uri.toURL().toString() + (query != null ? "?" + query : "");
		
		LoggingUtil.debug(CLASS, "After encoding: Original URL is ''{0}'' and final URL is ''{1}''", 
													new Object[] {url, encodedUrlPath});
		return encodedUrlPath.toString();
	}
}
