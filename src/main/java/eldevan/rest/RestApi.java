package eldevan.rest;

import connector.common.Util;

import java.io.BufferedReader;
import java.io.Closeable;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.PrintWriter;
import java.io.Reader;
import java.io.StringWriter;
import java.net.URI;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.net.ssl.SSLContext;

import eldevan.rest.request.CreateRequest;
import eldevan.rest.request.DeleteRequest;
import eldevan.rest.request.GetRequest;
import eldevan.rest.request.QueryRequest;
import eldevan.rest.request.UpdateRequest;
import eldevan.rest.response.CreateResponse;
import eldevan.rest.response.DeleteResponse;
import eldevan.rest.response.GetResponse;
import eldevan.rest.response.QueryResponse;
import eldevan.rest.response.UpdateResponse;

import org.apache.http.Header;
import org.apache.http.HttpEntity;
import org.apache.http.HttpHost;
import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.StatusLine;
import org.apache.http.auth.AuthScope;
import org.apache.http.auth.UsernamePasswordCredentials;
import org.apache.http.client.CredentialsProvider;
import org.apache.http.client.config.RequestConfig;
import org.apache.http.client.methods.HttpDelete;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPatch;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.methods.HttpPut;
import org.apache.http.client.methods.HttpRequestBase;
import org.apache.http.conn.ssl.DefaultHostnameVerifier;
import org.apache.http.entity.InputStreamEntity;
import org.apache.http.entity.StringEntity;
import org.apache.http.impl.client.BasicCredentialsProvider;
import org.apache.http.impl.client.CloseableHttpClient;
import org.apache.http.impl.client.HttpClientBuilder;
import org.apache.http.impl.client.HttpClients;
import org.apache.http.impl.conn.DefaultProxyRoutePlanner;
import org.apache.http.ssl.SSLContexts;
import org.apache.http.util.EntityUtils;

public class RestApi implements Closeable {

	protected List<Header> headers;
	protected URI server;
	protected URI proxy;

	protected String wsapiVersion;
	protected String contextURL;

	private String userName;
	private String password;
	private String tls_version;
	private int connectionTimeout;

	protected CloseableHttpClient httpClient;

	protected HttpClientBuilder builder;

	public static final String HTTPS_PROXYHOST = "https.proxyHost";
	public static final String HTTPS_PROXYPORT = "https.proxyPort";
	public static final String HTTP_PROXYHOST = "http.proxyHost";
	public static final String HTTP_PROXYPORT = "http.proxyPort";
	public static final String NO_PROXY_HOSTS = "http.nonProxyHosts";
	public static final String HTTPS_PROXYUSER = "https.proxyUser";
	public static final String HTTPS_PROXYPASSWORD = "https.proxyPassword";
	public static final String HTTP_PROXYUSER = "http.proxyUser";
	public static final String HTTP_PROXYPASSWORD = "http.proxyPassword";
	/**
	 * This is a raw synchronized list of patterns built by checkForProxy.
	 */
	public static List noProxyHostList = null;

	/**
	 * Instantiates a new rest api.
	 * 
	 * @param server
	 *            the server
	 * @param userName
	 *            the user name
	 * @param password
	 *            the password
	 * @param apiVersion
	 *            the api version
	 * @param contextURL
	 *            the context url
	 * @param headers
	 *            the headers
	 */
	public RestApi(URI server, String userName, String password, String apiVersion, String contextURL, List<Header> headers) {
		this.headers = Collections.emptyList();
		CredentialsProvider credsProvider = new BasicCredentialsProvider();
		if (server != null && userName != null && password != null) {
			// A URI without an explicit port gives -1, which AuthScope treats as any port.
			// Credentials are registered only when server, user and password are all non-null.
			credsProvider.setCredentials(new AuthScope(server.getHost(), server.getPort()),
					new UsernamePasswordCredentials(userName, password));
		}
		// useSystemProperties makes the built client honour the JVM's proxy and SSL properties.
		builder = HttpClients.custom().useSystemProperties();
		builder.setDefaultCredentialsProvider(credsProvider);
		builder.setSSLHostnameVerifier(new DefaultHostnameVerifier());
		this.server = server;
		this.userName = userName;
		this.password = password;
		this.wsapiVersion = apiVersion;
		this.contextURL = contextURL;
		// The argument replaces the empty default. It must not be null, because every request
		// iterates over it.
		this.headers = headers;
	}

	public RestApi(URI server, String userName, String password, String apiVersion, String contextURL, List<Header> headers,
			int connectionTimeout) {
		this(server, userName, password, apiVersion, contextURL, headers);
		this.connectionTimeout = connectionTimeout;
	}

	/**
	 * Instantiates a new rest api without server or credentials.
	 */
	public RestApi() {
		// Set headers.
		headers = Collections.emptyList();
		builder = HttpClients.custom().useSystemProperties();
	}

	public void setTLSVersion(String tls) {
		tls_version = tls;
	}

	/**
	 * Sets the proxy.
	 * 
	 * @param proxy
	 *            the new proxy
	 */
	public void setProxy(URI proxy) {
		// Apply proxy server.
		this.proxy = proxy;
		// The proxy must be non-null. A URI without a port gives -1, which HttpHost treats as the
		// scheme's default port.
		HttpHost proxyHost = new HttpHost(proxy.getHost(), proxy.getPort());
		DefaultProxyRoutePlanner routePlanner = new DefaultProxyRoutePlanner(proxyHost);
		builder.setRoutePlanner(routePlanner);
	}

	/**
	 * Sets the proxy.
	 * 
	 * @param proxy
	 *            the new proxy
	 * @param userName
	 *            the user name for proxy
	 * @param password
	 *            the password for proxy; calls setProxy(URI) to
	 *            initialize the proxy.
	 */
	public void setProxy(URI proxy, String userName, String password) {
		this.setProxy(proxy);
		// Set login for proxy
		CredentialsProvider credsProvider = new BasicCredentialsProvider();
		// This replaces the constructor's credentials provider, so the server login is registered
		// again next to the proxy login.
		credsProvider.setCredentials(new AuthScope(this.proxy.getHost(), this.proxy.getPort()),
				new UsernamePasswordCredentials(userName, password));
		addServerCredentials(credsProvider);
		builder.setDefaultCredentialsProvider(credsProvider);
	}

	/**
	 * @param httpbuilder
	 * 
	 *            This method check whether proxy is set in JVM and if set then
	 *            it will set the Route Planner and Credential Provider in
	 *            the builder.
	 */
	protected void setProxy(HttpClientBuilder httpbuilder) {
		String httpsHost = System.getProperty(HTTPS_PROXYHOST);
		String httpsPort = System.getProperty(HTTPS_PROXYPORT);
		String httphost = System.getProperty(HTTP_PROXYHOST);
		String httpPort = System.getProperty(HTTP_PROXYPORT);

		// The https.* properties take precedence over http.*. A non-numeric port throws
		// NumberFormatException. The proxy from these properties replaces any route planner set
		// through setProxy(URI).
		if (!Util.isNullOrEmpty(httpsHost) && !Util.isNullOrEmpty(httpsPort)) {
			String httpsProxyUser = System.getProperty(HTTPS_PROXYUSER);
			String httpsProxyPassword = System.getProperty(HTTPS_PROXYPASSWORD);
			HttpHost proxy = new HttpHost(httpsHost, Integer.parseInt(httpsPort));
			DefaultProxyRoutePlanner routePlanner = new DefaultProxyRoutePlanner(proxy);
			builder.setRoutePlanner(routePlanner);
			setProxyCredentails(httpsHost, httpsPort, httpsProxyUser, httpsProxyPassword);
		} else if (!Util.isNullOrEmpty(httphost) && !Util.isNullOrEmpty(httpPort)) {
			String httpProxyUser = System.getProperty(HTTP_PROXYUSER);
			String httpProxyPassword = System.getProperty(HTTP_PROXYPASSWORD);
			HttpHost proxy = new HttpHost(httphost, Integer.parseInt(httpPort));
			DefaultProxyRoutePlanner routePlanner = new DefaultProxyRoutePlanner(proxy);
			builder.setRoutePlanner(routePlanner);
			setProxyCredentails(httphost, httpPort, httpProxyUser, httpProxyPassword);
		}
	}

	/**
	 * @param proxyhost
	 * @param proxyport
	 * @param proxyUserName
	 * @param proxyPassword
	 * 
	 *            This method is sets the username and password for the proxy.
	 */
	protected void setProxyCredentails(String proxyhost, String proxyport, String proxyUserName, String proxyPassword) {
		// Credentials are set only when both name and password are non-empty. When they are set,
		// they replace the builder's default provider, which also carries the server credentials.
		if (!Util.isNullOrEmpty(proxyUserName) && !Util.isNullOrEmpty(proxyPassword)) {
			CredentialsProvider credsProvider = new BasicCredentialsProvider();
			credsProvider.setCredentials(new AuthScope(proxyhost, Integer.parseInt(proxyport)),
					new UsernamePasswordCredentials(proxyUserName, proxyPassword));
			addServerCredentials(credsProvider);
			builder.setDefaultCredentialsProvider(credsProvider);
		}
	}

	private void addServerCredentials(CredentialsProvider credsProvider) {
		if (server != null && userName != null && password != null) {
			credsProvider.setCredentials(new AuthScope(server.getHost(), server.getPort()),
					new UsernamePasswordCredentials(userName, password));
		}
	}

	/**
	 * Perform POST WSAPI call.
	 * 
	 * @param request
	 *            the request
	 * @return the response
	 * @throws IOException
	 */

	public CreateResponse create(CreateRequest request, String responseRootEle) throws IOException {
		return new CreateResponse(doPost(buildWsapiUrl() + request.toUrl(), request.getBody()), responseRootEle);
	}

	/**
	 * Update.
	 * 
	 * @param request
	 *            the request
	 * @return the update response
	 * @throws IOException
	 */
	public UpdateResponse update(UpdateRequest request, String rootEle) throws IOException {
		return new UpdateResponse(doPost(buildWsapiUrl() + request.toUrl(), request.getBody()), rootEle);
	}

	/**
	 * Update.
	 * 
	 * @param request
	 *            the request, body String
	 * @return the update response
	 * @throws IOException
	 */
	public UpdateResponse update(UpdateRequest request, String body, String rootEle) throws IOException {
		return new UpdateResponse(doPost(buildWsapiUrl() + request.toUrl(), body), rootEle);
	}

	/**
	 * Update via put.
	 * 
	 * @param request
	 *            the request
	 * @return the update response
	 * @throws IOException
	 */
	public UpdateResponse updateViaPUT(UpdateRequest request, String rootEle) throws IOException {
		return new UpdateResponse(doPut(buildWsapiUrl() + request.toUrl(), request.getBody()), rootEle);
	}

	/**
	 * Delete.
	 * 
	 * @param request
	 *            the request
	 * @return the delete response
	 * @throws IOException
	 */
	public DeleteResponse delete(DeleteRequest request, String rootEle) throws IOException {
		String delResponse = doDelete(buildWsapiUrl() + request.toUrl());
		// A null or empty body gives null instead of a DeleteResponse.
		if (delResponse != null && !delResponse.equals(""))
			return new DeleteResponse(delResponse, rootEle);
		else
			return null;
	}

	/**
	 * Query.
	 * 
	 * @param request
	 *            the request
	 * @return the query response
	 * @throws IOException
	 */
	public QueryResponse query(QueryRequest request, String rootEle) throws IOException {
		return new QueryResponse(doGet(buildWsapiUrl() + request.toUrl()), rootEle);
	}

	/**
	 * Get.
	 * 
	 * @param request
	 *            the request
	 * @return the get response
	 * @throws IOException
	 */
	public GetResponse get(GetRequest request, String rootEle) throws IOException {
		return new GetResponse(doGet(buildWsapiUrl() + request.toUrl()), rootEle);
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see java.io.Closeable#close()
	 */
	@Override
	public void close() throws IOException {
		// httpClient is null until the first request.
		if (httpClient != null) {
			httpClient.close();
		}
	}

	/**
	 * Gets the wsapi version.
	 * 
	 * @return the wsapi version
	 */
	public String getWsapiVersion() {
		return wsapiVersion;
	}

	/**
	 * Gets the context url.
	 * 
	 * @return the context url
	 */
	public String getContextURL() {
		return contextURL;
	}

	public void setWsapiVersion(String wsapiVersion) {
		this.wsapiVersion = wsapiVersion;
	}

	public void setContextURL(String contextURL) {
		this.contextURL = contextURL;
	}

	/**
	 * Sets the headers.
	 * 
	 * @param headers
	 *            the new headers
	 */
	public void setHeaders(Header[] headers) {
		if (!Util.isEmpty(headers)) {
			// Arrays.asList is a fixed-size view over the caller's array, so later writes to that
			// array show through here.
			this.headers = Arrays.asList(headers);
		} else {
			this.headers = Collections.emptyList();
		}
	}

	/**
	 * Do request.
	 * 
	 * @param request
	 *            the request
	 * @return the string
	 * @throws IOException
	 *             Signals that an I/O exception has occurred.
	 */
	protected String doRequest(HttpRequestBase request) throws IOException {
		try {
			HttpEntity rcEntity = doEntityRequest(request);
			if (rcEntity != null) {
				String resstring = EntityUtils.toString(rcEntity, "UTF-8");
				// The text is treated as a regex, so its '.' characters match any character. The
				// result is trimmed, so an all-whitespace body becomes "".
				String reqstring = resstring.replaceAll("throw 'allowIllegalResourceCall is false.';", "");
				return reqstring.trim();
			}
		} catch (Exception e) {
			// Non-IO failures are wrapped so that callers only deal with IOException.
			if (e instanceof IOException) {
				throw (IOException) e;
			} else {
				throw new IOException(e);
			}
		}
		// This is reached when the response has no entity, for example a 204.
		return null;
	}

	/**
	 * Executes the request and returns the response entity.
	 * 
	 * @param request
	 *            the request
	 * @return the response entity, or null if there is none
	 * @throws Exception
	 *             if the request fails or the status is not a success code.
	 */
	private HttpEntity doEntityRequest(HttpRequestBase request) throws Exception {
		for (Header header : headers) {
			request.addHeader(header);
		}
		// Proxy settings must reach the builder before build(), because the client copies the
		// builder's route planner, credentials and SSL context at build time.
		checkForProxy(request);
		// The previous request's client is closed before it is replaced, so its connection pool is
		// released.
		close();
		if (Util.isNotNullOrEmpty(tls_version)) {
			// The context is stored on the shared builder, so every later client uses only this
			// protocol.
			SSLContext sc = SSLContexts.custom().useProtocol(tls_version).build();
			// A new client is built for every request from the shared builder, so settings changed
			// since the last call apply here.
			httpClient = builder.setSSLContext(sc).build();
		} else
			httpClient = builder.build();
		RequestConfig.Builder requestConfig = RequestConfig.custom();
		// connectionTimeout is in minutes: 2 gives 120000 ms for the connect, pool-lease and
		// socket timeouts. The default 0 means no timeout in HttpClient. Values above 35791
		// overflow int.
		requestConfig.setConnectTimeout(connectionTimeout * 60 * 1000);
		requestConfig.setConnectionRequestTimeout(connectionTimeout * 60 * 1000);
		requestConfig.setSocketTimeout(connectionTimeout * 60 * 1000);
		request.setConfig(requestConfig.build());
		HttpResponse response = httpClient.execute(request);
		HttpEntity responseEntity = response.getEntity();
		// Only 200, 201, 202 and 204 count as success. Any other status throws with the body text
		// as the message and the status line as the cause. If the entity has no content stream, no
		// exception is thrown and null is returned.
		if (response.getStatusLine().getStatusCode() == HttpStatus.SC_OK
				|| response.getStatusLine().getStatusCode() == HttpStatus.SC_CREATED
				|| response.getStatusLine().getStatusCode() == HttpStatus.SC_ACCEPTED
				|| response.getStatusLine().getStatusCode() == HttpStatus.SC_NO_CONTENT) {
			return responseEntity != null ? responseEntity : null;
		} else {
			if (responseEntity != null) {
				InputStream responsestream = responseEntity.getContent();
				if (responsestream != null) {
					// This uses the platform default charset, unlike the UTF-8 decoding used for
					// success bodies.
					String responseMsg = getStringFromReader(new InputStreamReader(responsestream));
					if (response.getStatusLine() != null) {
						throw new IOException(responseMsg, new IOException(response.getStatusLine().toString()));
					} else
						throw new IOException(responseMsg);
				}
			} else {
				StatusLine statusLine = response.getStatusLine();
				if (statusLine != null)
					throw new IOException(statusLine.toString());
			}
		}
		return null;
	}

	/**
	 * Each line is rewritten with the platform line separator, including a trailing one. The
	 * reader is not closed.
	 */
	public String getStringFromReader(Reader reader) throws IOException {
		BufferedReader bufIn = new BufferedReader(reader);
		StringWriter swOut = new StringWriter();
		PrintWriter pwOut = new PrintWriter(swOut);
		String tempLine;
		while ((tempLine = bufIn.readLine()) != null) {
			pwOut.println(tempLine);
		}
		pwOut.flush();
		return swOut.toString();
	}

	protected void checkForProxy(HttpRequestBase request) {
		// The list is static, parsed once from http.nonProxyHosts split on '|', and then shared by
		// every instance. Later changes to the property are not read.
		if (noProxyHostList == null && System.getProperty(NO_PROXY_HOSTS) != null) {
			String noProxyHost = System.getProperty(NO_PROXY_HOSTS);
			if (noProxyHost != null && noProxyHost.length() > 0) {
				String proxyHosts = noProxyHost;
				String[] noProxyHostArr = proxyHosts.split(Pattern.quote("|"));
				noProxyHostList = Collections.synchronizedList(new ArrayList(Arrays.asList(noProxyHostArr)));
			}
		}
		if (noProxyHostList == null || noProxyHostList.size() <= 0) {
			setProxy(builder);
		} else {
			// A host on the no-proxy list goes direct, or through the proxy set by setProxy(URI).
			if (checkNoProxyhost(noProxyHostList, request.getURI().getHost())) {
				setProxy(builder);
			} else {
				builder.setRoutePlanner(proxy == null ? null : new DefaultProxyRoutePlanner(new HttpHost(proxy.getHost(), proxy.getPort())));
			}
		}
	}

	/**
	 * Returns false when the host fully matches an entry, meaning no proxy. An empty or null list
	 * returns true. Each entry is used as a regex; in an entry with a '*', a '.' matches only a dot.
	 * For example, "*.internal" becomes "[a-zA-Z0-9.-]*\.internal", which matches "db.internal".
	 */
	private boolean checkNoProxyhost(List noProxyHostList, String host) {
		if (noProxyHostList != null && !noProxyHostList.isEmpty()) {
			Iterator it = noProxyHostList.listIterator();
			while (it.hasNext()) {
				String skipProxyStr = (String) it.next();
				if (skipProxyStr.contains("*"))
					skipProxyStr = skipProxyStr.replace(".", "\\.").replaceAll("\\*", "[a-zA-Z0-9.-]\\*");
				Pattern pattern = Pattern.compile(skipProxyStr);
				Matcher matcher = pattern.matcher(host);
				if (matcher.matches()) {
					return false;
				} else
					continue;
			}
			return true;
		} else
			return true;
	}

	/**
	 * Do Posts the url with the body and returns the response
	 * 
	 * @param url
	 *            The URl
	 * @param body
	 *            The Body
	 * @return Returns the response given from the call
	 * @throws IOException
	 */
	public String doPost(String url, String body) throws IOException {
		HttpPost httpPost = new HttpPost(url);

		StringEntity strEntity = new StringEntity(body, "UTF-8");
		httpPost.setEntity(strEntity);

		return doRequest(httpPost);
	}

	/**
	 * Do put.
	 * 
	 * @param url
	 *            the url
	 * @param body
	 *            the body
	 * @return the string
	 * @throws IOException
	 *             Signals that an I/O exception has occurred.
	 */
	protected String doPut(String url, String body) throws IOException {
		HttpPut httpPut = new HttpPut(url);
		StringEntity strEntity = new StringEntity(body, "UTF-8");
		httpPut.setEntity(strEntity);
		return doRequest(httpPut);
	}

	/**
	 * Do delete.
	 * 
	 * @param url
	 *            the url
	 * @return the string
	 * @throws IOException
	 *             Signals that an I/O exception has occurred.
	 */
	protected String doDelete(String url) throws IOException {
		HttpDelete httpDelete = new HttpDelete(url);
		return doRequest(httpDelete);
	}

	/**
	 * Do get.
	 * 
	 * @param url
	 *            the url
	 * @return the string
	 * @throws IOException
	 *             Signals that an I/O exception has occurred.
	 */
	protected String doGet(String url) throws IOException {
		HttpGet httpGet = new HttpGet(url);
		return doRequest(httpGet);
	}

	/**
	 * Do a raw Get request that returns the raw data in the content stream
	 * 
	 * @param url
	 *            The URL of the file to download
	 * @return Returns an inputStream containing the data from the server
	 * @throws Exception
	 */
	public InputStream doRawGet(String url) throws Exception {
		// The caller owns the returned stream and must read or close it to release the connection.
		// The same applies to every doRaw method.
		HttpGet httpGet = new HttpGet(url);
		HttpEntity responseEntity = doEntityRequest(httpGet);

		if (responseEntity != null) {
			return responseEntity.getContent();
		}

		return null;
	}

	/**
	 * Do a raw Post request that returns the raw data in the content stream
	 * 
	 * @param url
	 *            The URL to post to
	 * @return Returns an inputStream containing the data from the server
	 * @throws Exception
	 */
	public InputStream doRawPost(String url, String payload) throws Exception {
		HttpPost raw_post = new HttpPost(url);

		StringEntity strEntity = new StringEntity(payload, "UTF-8");
		raw_post.setEntity(strEntity);

		HttpEntity responseEntity = doEntityRequest(raw_post);

		if (responseEntity != null) {
			return responseEntity.getContent();
		}

		return null;
	}

	public InputStream doRawPut(String url, InputStream body) throws Exception {
		HttpPut raw_put = new HttpPut(url);
		// -1 marks the length as unknown, so the body is streamed without a Content-Length.
		InputStreamEntity inputStreamEntity = new InputStreamEntity(body, -1);
		raw_put.setEntity(inputStreamEntity);

		HttpEntity responseEntity = doEntityRequest(raw_put);

		if (responseEntity != null) {
			return responseEntity.getContent();
		}

		return null;
	}

	public InputStream doRawPatch(String url, String body) throws Exception {
		HttpPatch httpPatch = new HttpPatch(url);
		StringEntity strEntity = new StringEntity(body, "UTF-8");
		httpPatch.setEntity(strEntity);
		HttpEntity responseEntity = doEntityRequest(httpPatch);

		if (responseEntity != null) {
			return responseEntity.getContent();
		}

		return null;
	}

	public InputStream doRawDelete(String url) throws Exception {
		HttpDelete httpDelete = new HttpDelete(url);
		HttpEntity responseEntity = doEntityRequest(httpDelete);

		if (responseEntity != null) {
			return responseEntity.getContent();
		}

		return null;
	}

	public String buildWsapiUrl() {
		StringBuffer wsApiUrl = new StringBuffer();
		wsApiUrl.append(server.toString());
		if (getContextURL() != null) {
			wsApiUrl.append(getContextURL());
		}
		if (getWsapiVersion() != null) {
			wsApiUrl.append(getWsapiVersion());
		}
		return wsApiUrl.toString();
	}

	/**
	 * @return the user name
	 */
	public String getUserName() {
		return userName;
	}

	/**
	 * @param userName
	 *            the user name
	 */
	public void setUserName(String userName) {
		this.userName = userName;
	}

	/**
	 * @return the password
	 */
	public String getPassword() {
		return password;
	}

	/**
	 * @param password
	 *            the password
	 */
	public void setPassword(String password) {
		this.password = password;
	}
}
