/*
 * Sends GET, POST, PUT, PATCH and DELETE requests through Apache HttpClient and keeps the status,
 * body and headers of the latest response. One of the setup methods must run first: it creates the
 * shared context, connection pool and client builder, turns the timeout into milliseconds, can
 * install a TLS socket factory with a client certificate, and stores a preemptive Basic auth
 * header among the default headers. Each verb method builds a request with an encoded URL,
 * attaches a body and headers, and passes it to request(). request() picks a proxy from system
 * properties, rebuilds the client from the shared builder, adds timeouts and default headers,
 * executes with the shared context and saves the body and headers. Cookies live in the context's
 * cookie store between calls, and addCookies and getCookies replace or read that store unless
 * cookies are disabled.
 */
package connector.common.http.client;

import connector.common.Util;
import connector.common.http.HttpUtils;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.Reader;
import java.io.StringReader;
import java.io.UnsupportedEncodingException;
import java.net.URI;
import java.security.KeyStore;
import java.security.PrivateKey;
import java.security.SecureRandom;
import java.security.cert.Certificate;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.TimeUnit;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.net.ssl.HostnameVerifier;
import javax.net.ssl.SSLSocketFactory;

import org.apache.commons.lang.RandomStringUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.apache.http.Header;
import org.apache.http.HttpHost;
import org.apache.http.HttpResponse;
import org.apache.http.auth.AuthScope;
import org.apache.http.auth.UsernamePasswordCredentials;
import org.apache.http.client.CredentialsProvider;
import org.apache.http.client.config.CookieSpecs;
import org.apache.http.client.config.RequestConfig;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpEntityEnclosingRequestBase;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPatch;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.methods.HttpPut;
import org.apache.http.client.methods.HttpRequestBase;
import org.apache.http.client.methods.HttpUriRequest;
import org.apache.http.client.protocol.HttpClientContext;
import org.apache.http.config.Registry;
import org.apache.http.config.RegistryBuilder;
import org.apache.http.conn.routing.HttpRoute;
import org.apache.http.conn.socket.ConnectionSocketFactory;
import org.apache.http.conn.socket.PlainConnectionSocketFactory;
import org.apache.http.conn.ssl.DefaultHostnameVerifier;
import org.apache.http.conn.ssl.NoopHostnameVerifier;
import org.apache.http.conn.ssl.SSLConnectionSocketFactory;
import org.apache.http.conn.ssl.TrustSelfSignedStrategy;
import org.apache.http.cookie.Cookie;
import org.apache.http.entity.StringEntity;
import org.apache.http.impl.client.BasicCookieStore;
import org.apache.http.impl.client.BasicCredentialsProvider;
import org.apache.http.impl.client.CloseableHttpClient;
import org.apache.http.impl.client.HttpClientBuilder;
import org.apache.http.impl.client.HttpClients;
import org.apache.http.impl.conn.DefaultProxyRoutePlanner;
import org.apache.http.impl.conn.PoolingHttpClientConnectionManager;
import org.apache.http.message.BasicHeader;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.pool.PoolStats;
import org.apache.http.ssl.SSLContextBuilder;
import org.apache.http.ssl.SSLContexts;
import org.apache.http.util.EntityUtils;
import org.bouncycastle.asn1.pkcs.PrivateKeyInfo;
import org.bouncycastle.cert.X509CertificateHolder;
import org.bouncycastle.cert.jcajce.JcaX509CertificateConverter;
import org.bouncycastle.openssl.PEMKeyPair;
import org.bouncycastle.openssl.PEMParser;
import org.bouncycastle.openssl.jcajce.JcaPEMKeyConverter;

/**
 * Client for HTTP Requests.
 *
 * This client is stateful, and separate instances must be used to avoid
 * sharing connections and cookies across different groups of requests.
 */
public class ApacheHttpClient implements HttpClient {

	/**
	 * Key looked up in the headers map by setURLEncodedRequest to choose the charset of a form
	 * body; the entry is also sent as an ordinary header.
	 */
	public final static String ATTR_CONTENT_CHARSET = "Content-Charset";

	/**
	 * Pool owned by this instance; setUpHttpsProtocol replaces it with one that has an https
	 * registry, and request() sweeps idle connections from whichever one is current.
	 */
	private PoolingHttpClientConnectionManager poolingHttpClientConnectionManager;
	private CloseableHttpClient _clientObj;

	/**
	 * Shared by every request, so cookies and the timeout config carry over from one call to the
	 * next; null until setup runs.
	 */
	private HttpClientContext context;
	/**
	 * Kept after setup so request() can change its route planner and build a fresh client for each
	 * call.
	 */
	private HttpClientBuilder builder;
	/**
	 * Default headers added to every request in setupHttpMethod, including the Basic Authorization
	 * header that setup writes.
	 */
	private Map headMap = new HashMap();;
	/**
	 * Timeout in milliseconds as a decimal string, or null for no explicit timeout; parsed with
	 * Integer.parseInt for each request.
	 */
	private String _timeoutVal;
	private String _body;
	/**
	 * Headers of the latest response that had at least one header; keyed by name, so for repeated
	 * names the last value wins.
	 */
	private Map responseHeaders = new HashMap();
	private boolean disableCookies = false;;
	/**
	 * Idle age in milliseconds past which pooled connections are closed before each request; set
	 * from the closeIdleConnections option.
	 */
	private long closeIdleConnectionsMillis = 1000;
	private static Log log = LogFactory.getLog(ApacheHttpClient.class);
	/**
	 * Static, so the entries parsed from http.nonProxyHosts are shared by every instance in the
	 * JVM and parsed once, on the first request that finds the property set.
	 */
	public static List noProxyHostList=null; 

	/**
	 * Returns null, not an empty list, when cookies are disabled or when the context or its store
	 * is missing, for example before setup or before any request has filled the store.
	 */
	@Override
	public List getCookies() {
		if (disableCookies) {
			return null;
		}

		return (context != null && context.getCookieStore() != null && context.getCookieStore().getCookies() != null ? context.getCookieStore().getCookies() : null);
	}

	/**
	 * Replaces the whole cookie store of the context with a new one holding only the given
	 * cookies, skipping null elements; each element must be an Apache Cookie, and setup must have
	 * created the context first.
	 */
	@Override
	public void addCookies(List cookies) {
		if (disableCookies) {
			return;
		}

		if (cookies == null || cookies.size() <= 0) {
			return;
		}

		BasicCookieStore bcs = new BasicCookieStore();
		for (int i = 0; i < cookies.size(); i++) {
			if (cookies.get(i) != null) {
				bcs.addCookie((Cookie) cookies.get(i));
			}
		}
		context.setCookieStore(bcs);
	}

	/**
	 * Order matters: setupHTTPClient must run before setUpHttpsProtocol, because the latter puts
	 * its new connection manager into the builder that setupHTTPClient creates.
	 */
	@Override
	public void setup(boolean useSSL, int port, String username, String password, String timeoutInSeconds, Map options) throws Exception {
		try {
			setupHTTPClient(timeoutInSeconds, options);

			if (useSSL) {
				setUpHttpsProtocol(port, options);
			}

			// if a username is given, send preemptive basic auth
			if (username != null) {
				// For "a" and "b" the header becomes "Basic YTpi"; a later call to setHeaders with
				// another map drops it.
				String encrypted = encryptCredentials(username, password);
				String basic = "Basic " + encrypted;
				headMap.put("Authorization", basic);
			}

		} catch (Exception e) {
			if (log.isErrorEnabled()) {
				log.error(e.getMessage());
			}
			throw e;
		}

	}

	/**
	 * Same as the other setup, but passes the TLS protocol name so the SSL context is built for
	 * that protocol instead of the JVM default socket factory.
	 */
	@Override
	public void setup(boolean useSSL, int port, String username, String password, String timeoutInSeconds, Map options, String sslProtocol) throws Exception {
		try {
			setupHTTPClient(timeoutInSeconds, options);

			if (useSSL) {
                setUpHttpsProtocol(port, options, sslProtocol);
			}

			// if a username is given, send preemptive basic auth
			if (username != null) {
				String encrypted = encryptCredentials(username, password);
				String basic = "Basic " + encrypted;
				headMap.put("Authorization", basic);
			}

		} catch (Exception e) {
			if (log.isErrorEnabled()) {
				log.error(e.getMessage());
			}
			throw e;
		}

	}
	

	/**
	 * Set up the client.  
	 *
	 * @param timeoutInSeconds timeout in seconds, may be null
	 * @param options          connector client options
	 */
	private void setupHTTPClient(String timeoutInSeconds, Map options) {
		// A new context per setup means a second setup call discards earlier cookies and request
		// config.
		context = HttpClientContext.create();
		// Plain pool with only the default socket factories; kept only when useSSL is false.
		poolingHttpClientConnectionManager = new PoolingHttpClientConnectionManager();
        setConnectionManagerProperties(poolingHttpClientConnectionManager, options);
        // useSystemProperties lets the built client read JVM network properties; setProxy later
        // adds an explicit proxy route on top.
        builder = HttpClients.custom()
                .useSystemProperties()
                .setConnectionManager(poolingHttpClientConnectionManager);
		
	    // Only the exact string "true", in any case, switches the default cookie spec; a
	    // request-level config set in get() takes precedence for that request.
	    if(options != null && "true".equalsIgnoreCase((String)options.get("httpCookieSpecsStandard"))){
	        builder.setDefaultRequestConfig(
	                RequestConfig.custom()
	                    .setCookieSpec(CookieSpecs.STANDARD)
	                    .build());
	    }
		
		// Seconds become milliseconds by appending three zeros: "30" becomes "30000".
		if (timeoutInSeconds != null) {
			_timeoutVal = new StringBuilder(String.valueOf(timeoutInSeconds)).append("000").toString();
		} else {
			_timeoutVal = timeoutInSeconds;
		}
	}

	/**
	 * Base 64 encode the username and password.
	 *
	 * @param name         username
	 * @param pass         password
	 */
	private String encryptCredentials(String name, String pass) throws Exception {
		// String.valueOf keeps a null username from throwing here; the pair is joined with a colon
		// before UTF-8 encoding and Base64, as the Basic scheme expects.
		String np = new StringBuilder(String.valueOf(name)).append(":").append(pass).toString();
		String enc = Base64.getEncoder().encodeToString(np.getBytes("UTF-8"));

		return enc;
	}

	/**
	 * Set up the HTTPS socket factory, optionally trusting self-signed
	 * certificates and using a client certificate.
	 *
	 * @param port         port to connect on
	 * @param options      connector client options
	 */
	private void setUpHttpsProtocol(int port, Map options) throws Exception {
		// A null protocol keeps the JVM default SSL socket factory unless a client certificate or
		// trustAllCerts calls for a custom context.
		setUpHttpsProtocol(port, options, null);
	}
	
	/**
	 * allowAllHosts swaps the default hostname check for one that accepts any host name. A custom
	 * SSL context is built only when trustAllCerts is set or a client certificate is given;
	 * otherwise the factory from the first step is used.
	 */
	private void setUpHttpsProtocol(int port, Map options, String sslProtocol) throws Exception {
		try {
			boolean trustAllCerts = false;
			boolean allowAllHosts = false;
			String clientCert = null;

			if (!Util.isEmpty(options)) {
				trustAllCerts = Util.otob(options.get("trustAllCerts"));
                allowAllHosts = Util.otob(options.get("allowAllHosts"));
                clientCert = Util.otos(options.get("clientCertificate"));
			}

			HostnameVerifier hostnameVerifier = null;
            if(!allowAllHosts){
                hostnameVerifier = new DefaultHostnameVerifier();
            }else{
                hostnameVerifier = new NoopHostnameVerifier();
            }

            // Without a requested protocol the JVM's default socket factory is kept.
            SSLConnectionSocketFactory sslsf = new SSLConnectionSocketFactory(
                 sslProtocol == null ? (SSLSocketFactory) SSLSocketFactory.getDefault()
                         : SSLContexts.custom().useProtocol(sslProtocol).build().getSocketFactory(), null, null, hostnameVerifier);

            // Create the SSL context builder
            if (trustAllCerts || clientCert != null) {
                // useProtocol receives the requested protocol, which may be null here when called
                // through the four-argument setup.
                SSLContextBuilder sslContextBuilder = SSLContexts.custom().useProtocol(sslProtocol);
                // Adds the client key and certificate, if both are in the options, before the
                // context is built; mismatched options throw IllegalArgumentException.
                this.prepareKeyManager(sslContextBuilder, options);
                if (trustAllCerts) {
                    // A null trust store plus TrustSelfSignedStrategy keeps the default trust and
                    // also accepts self-signed server certificates.
                    sslContextBuilder.loadTrustMaterial(null, TrustSelfSignedStrategy.INSTANCE);
                }
                sslsf = new SSLConnectionSocketFactory(
                        sslContextBuilder.build(), null, null, hostnameVerifier);
            }
			Registry<ConnectionSocketFactory> socketFactoryRegistry =
					RegistryBuilder.<ConnectionSocketFactory> create()
							.register("http", PlainConnectionSocketFactory.getSocketFactory())
							.register("https", sslsf)
							.build();
			// This replaces the pool created in setupHTTPClient, so only this one serves requests
			// from now on.
			poolingHttpClientConnectionManager = new PoolingHttpClientConnectionManager(socketFactoryRegistry);
			poolingHttpClientConnectionManager.setMaxTotal(200);
			poolingHttpClientConnectionManager.setDefaultMaxPerRoute(20);
			// Runs after the fixed 200 and 20 limits, so option values override them.
			setConnectionManagerProperties(poolingHttpClientConnectionManager,options);
			builder.setConnectionManager(poolingHttpClientConnectionManager);
		} catch (Exception e) {
			if (log.isErrorEnabled()) {
				log.error(e.getMessage());
			}
			throw e;
		}

	}

	/**
	 * Builds a readable report of the pool limits plus live totals and per-route counts of
	 * available, leased and pending connections; used only in debug logging around execute.
	 */
	private String createHttpInfo(PoolingHttpClientConnectionManager connectionManager) {
		StringBuilder sb = new StringBuilder();
		sb.append("=========================").append("\n");
		sb.append("Connection Pool Info: ").append("\n");
		sb.append("---------------------").append("\n");
		sb.append("Total connections in pool: ").append(connectionManager.getMaxTotal()).append("\n");
		sb.append("Max connections per route: ").append(connectionManager.getDefaultMaxPerRoute()).append("\n");
		sb.append("Time to validate after inactivity: ").append(connectionManager.getValidateAfterInactivity()).append("\n");
		PoolStats totalStats = connectionManager.getTotalStats();
		sb.append("Total connection statistics: ").append("\n");
		sb.append("-------------------------").append("\n");
		if(totalStats!=null){
			sb.append("Total connections available: ").append(totalStats.getAvailable()).append("\n");
			sb.append("Total connections leased: ").append(totalStats.getLeased()).append("\n");
			sb.append("Total connections pending: ").append(totalStats.getPending()).append("\n\n");
		}
		Set<HttpRoute> routes = connectionManager.getRoutes();
		if (routes != null) {
			for (HttpRoute route : routes) {
				PoolStats routeStats = connectionManager.getStats(route);
				sb.append("Route statistics: " + route.getTargetHost().toURI()).append("\n");
				sb.append("-------------------------").append("\n");
				if(routeStats!=null){
					sb.append("Total connections available for route: ").append(routeStats.getAvailable()).append("\n");
					sb.append("Total connections leased for route: ").append(routeStats.getLeased()).append("\n");
					sb.append("Total connections pending for route: ").append(routeStats.getPending()).append("\n\n");
				}
			}
		}
		return sb.toString();
	}

	/**
	 * Reads three optional string settings from the options map; each value is cast to String, so
	 * other types throw ClassCastException. It also stores the idle limit for request() to reuse.
	 */
	private void setConnectionManagerProperties(PoolingHttpClientConnectionManager poolingHttpClientConnectionManager, Map options) {
		int maxTotalConnections = 200;
		if((options != null) && (options.containsKey("maxTotalConnections"))){
			String strMaxTotalConnections = (String)options.get("maxTotalConnections");
			// Util.atoi is given 200 as the fallback for the connection limit.
			maxTotalConnections = Util.atoi(strMaxTotalConnections,200);
		}
		log.debug("Max total connections "+maxTotalConnections);
		poolingHttpClientConnectionManager.setMaxTotal(maxTotalConnections);

		int maxHostConnections = 20;
		if((options != null) && (options.containsKey("maxHostConnections"))){
			String strMaxHostConnections = (String)options.get("maxHostConnections");
			maxHostConnections =  Util.atoi(strMaxHostConnections,20);
   		}
		log.debug("Max host connections "+maxHostConnections);
		poolingHttpClientConnectionManager.setDefaultMaxPerRoute(maxHostConnections);

		long closeIdleConnections = 1000;
		if((options != null) && (options.containsKey("closeIdleConnections"))){
			String strCloseIdleConnections = (String)options.get("closeIdleConnections");
			// The option is in seconds: "5" gives 5000 ms; the fallback passed to Util.atoi is 1,
			// giving 1000 ms.
			closeIdleConnections = Util.atoi(strCloseIdleConnections,1) * 1000L;
        }
		log.debug("Closed idle connections "+closeIdleConnections);
		// Stored so request() can repeat the same idle sweep before each call, since this one runs
		// only at setup time.
		this.closeIdleConnectionsMillis = closeIdleConnections;
		poolingHttpClientConnectionManager.closeIdleConnections(closeIdleConnections, TimeUnit.MILLISECONDS);
	}

    /**
     * When the store holds cookies, the request gets its own BEST_MATCH cookie config and an
     * explicit Cookie header built from every stored cookie.
     */
    @Override
    public int get(String url) throws Exception {
        HttpGet httpGet = new HttpGet(HttpUtils.encodeUrl(url));

        if (context != null && context.getCookieStore() != null && context.getCookieStore().getCookies() != null) {
            List cookieList = context.getCookieStore().getCookies();
            if (!Util.isEmpty(cookieList)) {
                RequestConfig localConfig = RequestConfig.custom()
                        .setCookieSpec(CookieSpecs.BEST_MATCH)
                        .build();
                httpGet.setConfig(localConfig);
                // setCookieHeader writes nothing when every entry is null, so an empty header is
                // never sent.
                setCookieHeader(httpGet, cookieList);
            }
        }

        return this.request(httpGet);
    }

    /**
     * Sends every stored cookie in one Cookie header, as name=value pairs joined by "; ".
     */
    private static void setCookieHeader(HttpGet httpGet, List cookieList) {
        StringBuilder cookieHeader = new StringBuilder();
        for (int i = 0; i < cookieList.size(); i++) {
            if (cookieList.get(i) != null) {
                Cookie cookie = (Cookie) cookieList.get(i);
                if (cookieHeader.length() > 0) {
                    cookieHeader.append("; ");
                }
                cookieHeader.append(cookie.getName()).append("=").append(cookie.getValue());
            }
        }
        if (cookieHeader.length() > 0) {
            httpGet.setHeader("Cookie", cookieHeader.toString());
        }
    }

    /**
     * Same cookie handling as get(url), then the caller's headers are applied with setHeader, so a
     * caller-supplied Cookie header replaces the one built from the store.
     */
    @Override
    public int get(String url, Map headers) throws Exception {
        HttpGet httpGet = new HttpGet(HttpUtils.encodeUrl(url));
        if (context != null && context.getCookieStore() != null && context.getCookieStore().getCookies() != null) {
            List cookieList = context.getCookieStore().getCookies();
            if (!Util.isEmpty(cookieList)) {
                RequestConfig localConfig = RequestConfig.custom()
                        .setCookieSpec(CookieSpecs.BEST_MATCH)
                        .build();
                httpGet.setConfig(localConfig);
                setCookieHeader(httpGet, cookieList);
            }
        }
        if (headers != null) {

            List<BasicHeader> basicHeaderList = new ArrayList<>();
            for (Iterator it = headers.entrySet().iterator(); it.hasNext(); ) {
                Map.Entry entry = (Map.Entry) it.next();
                // Keys and values must be Strings; setHeader replaces any earlier header with the
                // same name on this request.
                httpGet.setHeader((String) entry.getKey(), (String) entry.getValue());
            }
        }

        return this.request(httpGet);
    }

    @Override
    public int delete(String url) throws Exception {
        return delete(url,null,null);
    }

    @Override
    public int delete(String url, Map headers) throws Exception {
        return delete(url,headers,null);
    }

    /**
     * Both shorter delete overloads land here with nulls for the missing arguments.
     */
    @Override
    public int delete(String url, Map headers, String payload) throws Exception {
        // Uses the inner DELETE type, which can carry a body, unlike the library's plain DELETE
        // request.
        HttpDeleteWithPayload httpDelete = new HttpDeleteWithPayload(HttpUtils.encodeUrl(url));
        if (headers != null) {
            for (Iterator it = headers.entrySet().iterator(); it.hasNext(); ) {
                Map.Entry entry = (Map.Entry) it.next();
                httpDelete.setHeader((String) entry.getKey(), (String) entry.getValue());
            }
        }
        // Empty payloads are not attached, so no body is sent for "" or null.
        if(Util.isNotNullOrEmpty(payload)){
            httpDelete.setEntity(new StringEntity(payload, "UTF-8"));
        }
        return this.request(httpDelete);
    }



	/**
	 * StringEntity with a charset name marks the body as text/plain in UTF-8; a null postData
	 * sends the POST without a body.
	 */
	@Override
	public int post(String url, String postData) throws Exception {
		HttpPost httpPost = new HttpPost(HttpUtils.encodeUrl(url));
		if (postData != null) {
			httpPost.setEntity(new StringEntity(postData, "UTF-8"));
		}

		return this.request(httpPost);
	}

    /**
     * Form body from the map; keys and values are cast to String. Without a charset argument
     * UrlEncodedFormEntity uses ISO-8859-1.
     */
    @Override
    public int post(String url, Map parameters) throws Exception {
        HttpPost httpPost = new HttpPost(HttpUtils.encodeUrl(url));
        if (parameters != null) {
            List<BasicNameValuePair> parametersBody = new ArrayList<>();
            for (Iterator it = parameters.entrySet().iterator(); it.hasNext();) {
                Map.Entry entry = (Map.Entry)it.next();
                parametersBody.add(new BasicNameValuePair((String)entry.getKey(), (String)entry.getValue()));
            }
            httpPost.setEntity(new UrlEncodedFormEntity(parametersBody));
        }
        return this.request(httpPost);
    }

    /**
     * Headers and a form body are filled in by setURLEncodedRequest, where a Content-Charset entry
     * in headers chooses the form's charset.
     */
    @Override
	public int post(String url, Map headers, Map parameters) throws Exception {
		HttpEntityEnclosingRequestBase request = new HttpPost(HttpUtils.encodeUrl(url));
		setURLEncodedRequest(headers, parameters, request);
		return this.request(request);
	}

	/**
	 * Body is attached before headers, and setHeader replaces any header of the same name on this
	 * request.
	 */
	@Override
	public int post(String url, String postData, Map headers) throws Exception {
		HttpPost httpPost = new HttpPost(HttpUtils.encodeUrl(url));
		if (postData != null) {
			httpPost.setEntity(new StringEntity(postData, "UTF-8"));
		}

		if (headers != null) {
			List<BasicHeader> basicHeaderList = new ArrayList<>();
			for(Iterator it = headers.entrySet().iterator(); it.hasNext();) {
				Map.Entry entry = (Map.Entry) it.next();
				httpPost.setHeader((String) entry.getKey(), (String) entry.getValue());
			}
		}

		return this.request(httpPost);
	}

    /**
     * Same body-then-headers pattern as post(url, postData, headers), using PUT.
     */
    @Override
    public int put(String url, String payload, Map headers) throws Exception {
        HttpPut httpPut = new HttpPut(HttpUtils.encodeUrl(url));
        if (payload != null) {
            httpPut.setEntity(new StringEntity(payload, "UTF-8"));
        }

        if (headers != null) {
            List<BasicHeader> basicHeaderList = new ArrayList<>();
            for(Iterator it = headers.entrySet().iterator(); it.hasNext();) {
                Map.Entry entry = (Map.Entry) it.next();
                httpPut.setHeader((String) entry.getKey(), (String) entry.getValue());
            }
        }

        return this.request(httpPut);
    }

	/**
	 * Form-encoded PUT sharing setURLEncodedRequest with the form POST and PATCH methods.
	 */
	@Override
	public int put(String url, Map headers, Map parameters) throws Exception {
		HttpEntityEnclosingRequestBase request = new HttpPut(HttpUtils.encodeUrl(url));
		setURLEncodedRequest(headers, parameters, request);
		return this.request(request);
	}

	/**
	 * Sets the proper headers and parameters to form a URL encoded request.
	 *
	 * @param headers the headers for the request
	 * @param parameters the parameters for the request
	 * @param request the generated request
	 * @throws UnsupportedEncodingException
	 */
	private void setURLEncodedRequest(Map headers, Map parameters, HttpEntityEnclosingRequestBase request) throws UnsupportedEncodingException {
		if (headers != null) {
			Set<Map.Entry> headerSet = headers.entrySet();
			for (Map.Entry entry : headerSet) {
				// Values go through String.valueOf, so non-String values such as numbers are
				// accepted here; keys must still be Strings.
				request.setHeader((String)entry.getKey(), String.valueOf(entry.getValue()));
			}
		}
		if (parameters != null) {
			List<BasicNameValuePair> parametersBody = new ArrayList<BasicNameValuePair>();
			Set<Map.Entry> parameterSet = parameters.entrySet();
			for (Map.Entry entry : parameterSet) {
				parametersBody.add(new BasicNameValuePair((String)entry.getKey(), String.valueOf(entry.getValue())));
			}
			// Without a headers map, or without a Content-Charset entry, the charset is null and
			// the entity falls back to its default charset.
			String contentCharset = headers != null ? (String)headers.get(ApacheHttpClient.ATTR_CONTENT_CHARSET) : null;
			// An unknown charset name makes this throw UnsupportedEncodingException out of the
			// calling verb method.
			request.setEntity(new UrlEncodedFormEntity(parametersBody, contentCharset));
		}
	}

	/**
	 * Raw string PUT with a UTF-8 text entity; a null data argument sends no body.
	 */
	@Override
	public int put(String url, String data) throws Exception {
		HttpPut httpPut = new HttpPut(HttpUtils.encodeUrl(url));
		if (data != null) {
			httpPut.setEntity(new StringEntity(data, "UTF-8"));
		}

		return this.request(httpPut);
	}

    /**
     * Same body-then-headers pattern as the other verbs, using PATCH.
     */
    @Override
    public int patch(String url, String payload, Map headers) throws Exception {
        HttpPatch httpPatch = new HttpPatch(HttpUtils.encodeUrl(url));
        if (payload != null) {
            httpPatch.setEntity(new StringEntity(payload, "UTF-8"));
        }

        if (headers != null) {
            List<BasicHeader> basicHeaderList = new ArrayList<>();
            for(Iterator it = headers.entrySet().iterator(); it.hasNext();) {
                Map.Entry entry = (Map.Entry) it.next();
                httpPatch.setHeader((String) entry.getKey(), (String) entry.getValue());
            }
        }

        return this.request(httpPatch);
    }

    /**
     * Form-encoded PATCH through setURLEncodedRequest.
     */
    @Override
    public int patch(String url, Map headers, Map parameters) throws Exception {
        HttpEntityEnclosingRequestBase request = new HttpPatch(HttpUtils.encodeUrl(url));
        setURLEncodedRequest(headers, parameters, request);
        return this.request(request);
    }

    /**
     * Raw string PATCH with a UTF-8 text entity and no extra headers.
     */
    @Override
    public int patch(String url, String data) throws Exception {
        HttpPatch httpPatch = new HttpPatch(HttpUtils.encodeUrl(url));
        if (data != null) {
            httpPatch.setEntity(new StringEntity(data, "UTF-8"));
        }

        return this.request(httpPatch);
    }

    /**
     * Add the proxy from the system properties to the builder.
     * @param _builderObj   builder object
     * @throws Exception
     */
    private void setProxy(HttpClientBuilder _builderObj) throws Exception {

        // The https.* properties take precedence; the http.* pair is read only when the https host
        // or port is absent.
        if((System.getProperty("https.proxyHost")!=null) && (System.getProperty("https.proxyPort")!=null)) {
            // A non-numeric port property throws NumberFormatException out of request().
            HttpHost proxy = new HttpHost(System.getProperty("https.proxyHost"), Integer.parseInt(System.getProperty("https.proxyPort")));
            DefaultProxyRoutePlanner routePlanner = new DefaultProxyRoutePlanner(proxy);
            _builderObj.setRoutePlanner(routePlanner);

            // check if username and password specified
            if((System.getProperty("https.proxyPassword")!=null) && (System.getProperty("https.proxyUser")!=null)) {
                CredentialsProvider credsProvider = new BasicCredentialsProvider();
                // Credentials are scoped to the proxy host and port only, and are set only when
                // both user and password properties exist.
                credsProvider.setCredentials(
                        new AuthScope(proxy.getHostName(), proxy.getPort()),
                        new UsernamePasswordCredentials(System.getProperty("https.proxyUser"), System.getProperty("https.proxyPassword")));
                _builderObj.setDefaultCredentialsProvider(credsProvider);
            }
        }else if ((System.getProperty("http.proxyHost")!=null) && (System.getProperty("http.proxyPort")!=null)){
            HttpHost proxy = new HttpHost(System.getProperty("http.proxyHost"), Integer.parseInt(System.getProperty("http.proxyPort")));
            DefaultProxyRoutePlanner routePlanner = new DefaultProxyRoutePlanner(proxy);
            _builderObj.setRoutePlanner(routePlanner);

            // check if username and password specified
            if((System.getProperty("http.proxyPassword")!=null) && (System.getProperty("http.proxyUser")!=null)) {
                CredentialsProvider credsProvider = new BasicCredentialsProvider();
                credsProvider.setCredentials(
                        new AuthScope(proxy.getHostName(), proxy.getPort()),
                        new UsernamePasswordCredentials(System.getProperty("http.proxyUser"), System.getProperty("http.proxyPassword")));
                _builderObj.setDefaultCredentialsProvider(credsProvider);
            }
        }
    }


	/**
	 * Execute the request.
	 *
	 * @param method       HTTP request
	 * @return status code
	 */
	private int request(HttpUriRequest method) throws Exception {

		// Kept when execute returns no response; otherwise replaced by the real status code.
		int status = 500;
		try {
			// Parsed lazily from the system property, so a property set after the first parse is
			// not seen again by any instance.
			if((ApacheHttpClient.noProxyHostList==null) && (System.getProperty("http.nonProxyHosts")!=null)){
				String noProxyHost = System.getProperty("http.nonProxyHosts");
				if(noProxyHost!=null && noProxyHost.length()>0){
					String noProxyHostsValue = noProxyHost;
					// Entries are split on a literal pipe: "localhost|*.example.com" gives two
					// entries.
					String[] noProxyHostArr = noProxyHostsValue.split(Pattern.quote("|"));
					ApacheHttpClient.noProxyHostList= Collections.synchronizedList(new ArrayList(Arrays.asList(noProxyHostArr)));
				}
			}
			if((ApacheHttpClient.noProxyHostList!=null) && (ApacheHttpClient.noProxyHostList.size()>0)){
				// check if any proxy to skip
				if(checkNoProxyhost(ApacheHttpClient.noProxyHostList, method.getURI().getHost())){
					setProxy(this.builder);
				}else{
					// Clearing the route planner sends this host directly; because the builder is
					// shared, a later request that uses the proxy sets it again.
					this.builder.setRoutePlanner(null);
				}
			}else{
				setProxy(this.builder);
			}

			// Repeats the idle sweep from setup so connections unused for longer than the
			// configured limit are closed before this call.
			this.poolingHttpClientConnectionManager.closeIdleConnections(closeIdleConnectionsMillis, TimeUnit.MILLISECONDS);
			// A new client is built for every request so route planner changes made above take
			// effect.
			_clientObj = builder.build();
            setupHttpMethod(method);

	        log.debug("Before executing request" + createHttpInfo(this.poolingHttpClientConnectionManager));
			// Executing with the shared context lets cookies and auth state from earlier calls
			// apply to this one.
			HttpResponse response = _clientObj.execute(method, context);
            log.debug("After executing request" + createHttpInfo(this.poolingHttpClientConnectionManager));
            // Body and headers are saved only when a response exists; otherwise the values from
            // the previous call stay in place.
            if (response != null) {
				status = response.getStatusLine().getStatusCode();
				saveBody(response);
				saveHeaders(response.getAllHeaders());
			}

		} catch (Exception e) {
			if (log.isErrorEnabled()) {
				log.error(e.getMessage());
			}
			throw e;
		}

		return status;
	}

	/*
	 * This method checks the url host with the nonproxyhost list specified using http.nonProxyHosts setting
	 */
	private boolean checkNoProxyhost(List noProxyHostList, String host) {
		if(log.isDebugEnabled()){
			log.debug("Checking for checkNoProxyhost , noProxyHostList : "+noProxyHostList+" , host "+host);
		}
		// Entries without "*" are compiled as regular expressions as written, so their dots match
		// any character. Each entry must match the whole host, since matches() is used.
		if(noProxyHostList!=null && !noProxyHostList.isEmpty()){
			Iterator liter = noProxyHostList.listIterator();
			while(liter.hasNext()){
				String skipProxyStr = (String) liter.next();
				if(skipProxyStr.contains("*")){
					skipProxyStr = skipProxyStr.replace(".", "\\.");
					// "*.example.com" becomes "[a-zA-Z0-9.-]*\.example\.com", which matches
					// "api.example.com" but not "example.org".
					skipProxyStr = skipProxyStr.replaceAll("\\*", "[a-zA-Z0-9.-]\\*");
				}
				Pattern pattern = Pattern.compile(skipProxyStr);
				Matcher matcher = pattern.matcher(host);
				// A match means the host bypasses the proxy, so false is returned.
				if(matcher.matches()){
					return false;
				}
			}
		}
		return true;
	}

	/**
	 * Applies the stored timeout to both the connect and socket timeouts, then adds the default
	 * headers.
	 */
	private void setupHttpMethod(HttpUriRequest method) {

		// setup method
		if (_timeoutVal != null) {
			// Integer.parseInt of "30000" gives a 30-second limit for both timeouts.
			RequestConfig requestConfig = RequestConfig.custom()
					.setSocketTimeout(Integer.parseInt(_timeoutVal))
					.setConnectTimeout(Integer.parseInt(_timeoutVal))
					.build();
			context.setRequestConfig(requestConfig);
			// A request's own config (a GET's cookie spec) replaces the context's, so it gets the timeouts too.
			if (method instanceof HttpRequestBase && ((HttpRequestBase) method).getConfig() != null) {
				HttpRequestBase base = (HttpRequestBase) method;
				base.setConfig(RequestConfig.copy(base.getConfig())
						.setSocketTimeout(requestConfig.getSocketTimeout())
						.setConnectTimeout(requestConfig.getConnectTimeout())
						.build());
			}
		}

		if (headMap != null) {
			for (Iterator it = headMap.entrySet().iterator(); it.hasNext(); ) {
				Map.Entry entry = (Map.Entry) it.next();
				// addHeader appends instead of replacing, so a default header with the same name
				// as a per-call header is sent as a second header.
				method.addHeader((String) entry.getKey(), (String) entry.getValue());
			}
		}
	}

	/**
	 * Save the response body.
	 *
	 * @param targetResponse response info
	 */
	private void saveBody(HttpResponse targetResponse) throws UnsupportedEncodingException, IOException {

		if ((targetResponse != null) && (targetResponse.getEntity() != null)) {
			// EntityUtils uses the charset declared by the response and falls back to UTF-8 only
			// when none is given.
			_body = EntityUtils.toString(targetResponse.getEntity(),"UTF-8");
			// Consuming the entity releases the connection back to the pool.
			EntityUtils.consume(targetResponse.getEntity());
		}
	}

	/**
	 * Save the response headers.
	 *
	 * @param allHeaders headers from response
	 */
	private void saveHeaders(Header[] allHeaders) {
		if ((allHeaders != null) && (allHeaders.length > 0)) {
			// A fresh map per response, so headers from earlier responses do not mix in; a
			// response without headers leaves the previous map unchanged.
			responseHeaders = new HashMap();
			for (int index = 0; index < allHeaders.length; index++) {
				Header header = allHeaders[index];
				// For repeated header names such as Set-Cookie, only the last value is kept.
				responseHeaders.put(header.getName(), header.getValue());
			}

			if (log.isDebugEnabled()) {
				log.debug(new StringBuilder("==> Headers: ").append(responseHeaders).toString());
			}
		}
	}

	/**
	 * Reads the whole reader into a string, reusing it when it is already buffered.
	 */
	private String readFullResponse(Reader reader)
			throws IOException
	{
		BufferedReader in = (reader instanceof BufferedReader) ? (BufferedReader) reader : new BufferedReader(reader);

		StringBuffer buffer = new StringBuffer();
		final int bsize = 4096;
		char[] data = new char[bsize];
		// Reads in 4096-character chunks until read returns -1, appending only the characters
		// actually read.
		for (int read = 0; (read = in.read(data)) != -1; )
			buffer.append(data, 0, read);

		return buffer.toString();
	}

	/**
	 * Body of the latest response that had an entity, or null if none has been saved yet.
	 */
	@Override
	public String getBody() {
		return _body;
	}

	/**
	 * Map of the latest saved response headers; empty before any request.
	 */
	@Override
	public Map getResponseHeaders() {
		return responseHeaders;
	}

    /**
     * Entity-enclosing request that reports its method as DELETE, so delete() can send a body.
     */
    class HttpDeleteWithPayload extends HttpEntityEnclosingRequestBase {
        public static final String METHOD_NAME = "DELETE";
        @Override
        public String getMethod() { return METHOD_NAME; }

        public HttpDeleteWithPayload(final String uri) {
            super();
            // URI.create throws IllegalArgumentException for a string that is not a valid URI.
            setURI(URI.create(uri));
        }
    }

	/**
	 * Recreates an empty map if setHeaders(null) cleared it, so addHeader never sees null.
	 */
	@Override
	public Map getHeaders() {
		if(headMap == null){
			headMap = new HashMap();;
		}
		return headMap;
	}

	@Override
	public void setHeaders(Map headers) {
		// Keeps the caller's map itself, replacing any Authorization header that setup stored.
		this.headMap = headers;
	}

	/**
	 * Adds to the default headers that every later request carries.
	 */
	@Override
	public void addHeader(String name, String value){
		getHeaders().put(name, value);
	}

    /**
     * Loads a PEM private key and certificate into a new in-memory key store and hands it to the
     * SSL builder. Both options must be present or both absent; one without the other throws
     * IllegalArgumentException.
     */
    private void prepareKeyManager(SSLContextBuilder sslContextBuilder, Map options) throws Exception {
        if (Util.isEmpty(options)) {
            return;
        }
        String clientCertificate = (String) options.get("clientCertificate");
        String clientKeySpec = (String) options.get("clientKeySpec");

        // Handle missing client certificate and private key scenarios
        boolean certExists = !Util.isNullOrEmpty(clientCertificate);
        boolean certKeyExists = !Util.isNullOrEmpty(clientKeySpec);
        if (!certExists && certKeyExists) {
            throw new IllegalArgumentException("Client certificate cannot be empty.");
        }
        if (certExists && !certKeyExists) {
            throw new IllegalArgumentException("Certificate key cannot be empty.");
        }
        if (!certExists && !certKeyExists) {
            log.debug("Client certificate or private key is empty. Skipping key manager creation.");
            return;
        }

        // Generate a keystore with the client certificate and private key
        KeyStore keyStore = KeyStore.getInstance("JKS");
        // Loading with null creates an empty key store held in memory only.
        keyStore.load(null, null);

        // Add private key to key store
        PEMParser pemParser = new PEMParser(new StringReader(clientKeySpec));
        // Only the first PEM object in the key text is read.
        Object object = pemParser.readObject();
        pemParser.close();

        if (object == null) {
            throw new IllegalArgumentException("Unable to process the certificate private key.");
        }

        // A traditional key block parses to a PEMKeyPair, and a PKCS#8 block parses to a
        // PrivateKeyInfo; both end up as a PrivateKeyInfo.
        PrivateKeyInfo pki = (object instanceof PEMKeyPair) ? ((PEMKeyPair) object).getPrivateKeyInfo() : (PrivateKeyInfo) object;
        PrivateKey privateKey = new JcaPEMKeyConverter().getPrivateKey(pki);

        // Add certificate to key store
        pemParser = new PEMParser(new StringReader(clientCertificate));
        // Only the first certificate is read, so the chain sent to the server has a single entry.
        X509CertificateHolder holder = (X509CertificateHolder)pemParser.readObject();
        pemParser.close();

        if (holder == null) {
            throw new IllegalArgumentException("Unable to process the certificate.");
        }

        Certificate cert = new JcaX509CertificateConverter().getCertificate(holder);
        Certificate[] chain = new Certificate[1];
        chain[0] = cert;

        // random, non-empty password for the in-memory key store
        SecureRandom random = new SecureRandom();
        // nextInt(32) gives 0 to 31; the loop rejects 0, so the password has 1 to 31 alphanumeric
        // characters.
        int length = random.nextInt(32);
        while (length == 0) {
            length = random.nextInt(32);
        }
        char[] password = RandomStringUtils.randomAlphanumeric(length).toCharArray();
        // Uses a fixed alias; the same password protects the entry and unlocks it in
        // loadKeyMaterial.
        keyStore.setKeyEntry("TestEntry", privateKey, password, chain);
        sslContextBuilder.loadKeyMaterial(keyStore, password);
    }

    /**
     * Only getCookies and addCookies read this flag; it cannot be turned back on.
     */
    public void disableCookies() {
		disableCookies = true;
	}
}
