package eldevan.connector.okta;

import connector.common.JsonUtil;
import connector.common.Util;
import connector.common.http.RateLimiter;
import connector.common.logging.ConnectorLogger;

import java.io.IOException;
import java.net.ConnectException;
import java.net.NoRouteToHostException;
import java.net.SocketException;
import java.net.SocketTimeoutException;
import java.net.UnknownHostException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.regex.Pattern;

import eldevan.AbstractConnector;
import eldevan.AuthenticationFailedException;
import eldevan.ConnectionFailedException;
import eldevan.ConnectorException;
import eldevan.ExpiredPasswordException;
import eldevan.InsufficientPermissionException;
import eldevan.InvalidConfigurationException;
import eldevan.InvalidRequestException;
import eldevan.InvalidResponseException;
import eldevan.ObjectNotFoundException;
import eldevan.TimeoutException;

import org.apache.http.Header;
import org.apache.http.HttpEntity;
import org.apache.http.HttpHost;
import org.apache.http.HttpResponse;
import org.apache.http.ParseException;
import org.apache.http.client.methods.HttpRequestBase;
import org.apache.http.impl.client.BasicCredentialsProvider;
import org.apache.http.impl.client.CloseableHttpClient;
import org.apache.http.impl.client.HttpClientBuilder;
import org.apache.http.impl.client.HttpClients;
import org.apache.http.impl.conn.DefaultProxyRoutePlanner;
import org.apache.http.message.BasicHeader;
import org.apache.http.util.EntityUtils;

/**
 * Connector for the Okta REST API. The HTTP client, its builder, the last response's headers and
 * body, and the shared retry counter are instance state, so one instance should not run requests
 * concurrently.
 */
public class OktaConnector extends AbstractConnector {
	private static ConnectorLogger log;
	private CloseableHttpClient httpClient;
	private HttpClientBuilder builder;
	private static List<String> noProxyHostList;
	private Header[] responseHeaders;
	private String responseBody;

	private String apiToken;

	private Map<String, String> restEndPointMap;
	private String USERS;

	int retryCount;
	private RateLimiter rateLimiter;

	private class OktaHttpClient {

		/**
		 * Builds the client lazily and reuses it afterwards. The proxy decision is made only when
		 * the client is built, from the host of that first request. Setting httpClient to null
		 * forces a rebuild for the next request's host.
		 */
		private CloseableHttpClient getHttpClient(String host) {
			if (httpClient == null) {
				log.debug(() -> "Building new httpClient.");
				builder = HttpClients.custom().useSystemProperties();
				builder.setDefaultCredentialsProvider(new BasicCredentialsProvider());
				builder.setUserAgent("SAILOKTA/1.1");
				checkForProxy(host);
				httpClient = builder.build();
			}
			return httpClient;
		}

		/*************************************************************
		 * Method to fetch the HTTP Response.
		 * 
		 * @param request
		 ***************************************************************/
		private void fetchHttpResponse(HttpRequestBase request) {

			// Both values are read from the configuration on every call. With the defaults, a
			// timed-out request is retried up to 5 times, waiting 60000 ms (one minute) between
			// tries.
			int maxRetryCount = getInt("maxRetryCount", 5); // Retry for network connectivity error
			int retryWaitTime = getInt("retryWaitTime", 60000);// 1 minute
			// Cleared first so callers never see the headers or body of an earlier request. After
			// a retry, they hold the values from the last attempt.
			responseHeaders = null;
			responseBody = null;
			// These headers are added on every call. Each retry path below removes them before
			// calling this method again, so they are not duplicated.
			request.addHeader(new BasicHeader("Content-Type", "application/json"));
			request.addHeader(new BasicHeader("Authorization", "SSWS " + apiToken));
			getHttpClient(request.getURI().getHost());

			HttpResponse response = null;
			try {
				response = httpClient.execute(request);
				responseHeaders = response.getAllHeaders();
				setResponseBody(response, request);

				// Runs only after setResponseBody has returned without throwing, so error
				// responses skip this throttle unless they are retried.
				rateLimiter.throttle(response);
			} catch (UnknownHostException e) {
				log.error(() -> "Error in fetch http Response.", e);
				InvalidConfigurationException ex = new InvalidConfigurationException(e);
				ex.setDetailedError("Unknown host. " + e.getMessage());
				ex.setPossibleSuggestion("a) Furnish the correct Okta URL in the application configuration. b) Make sure Okta instance is reachable.");
				throw ex;
			} catch (NoRouteToHostException e) {
				log.error(() -> "Error in fetch http Response.", e);
				InvalidConfigurationException ex = new InvalidConfigurationException(e);
				ex.setDetailedError("No route to host. " + e.getMessage());
				ex.setPossibleSuggestion("a) Make sure Okta instance is up and running. b) Make sure there is a smooth connectivity between Identity Server and Okta instance.");
				throw ex;
			} catch (ConnectException e) {
				log.error(() -> "Error in fetch http Response.", e);
				ConnectionFailedException ex = new ConnectionFailedException(e);
				ex.setDetailedError("Failed to connect to the Okta instance. " + e.getMessage());
				ex.setPossibleSuggestion("a) Make sure Okta instance is reachable. b) Make sure there is a smooth connectivity between Identity Server and Okta instance.");
				throw ex;
			} catch (SocketException e) {
				log.error(() -> "Error in fetch http Response.", e);
				ConnectionFailedException ex = new ConnectionFailedException(e);
				ex.setDetailedError("Failed to connect to the Okta instance. " + e.getMessage());
				ex.setPossibleSuggestion("a) Make sure Okta instance is reachable. b) Make sure there is a smooth connectivity between Identity Server and Okta instance.");
				throw ex;
			} catch (SocketTimeoutException e) {
				// retryCount is checked before it is incremented. Starting from 0 with
				// maxRetryCount 5, there are 5 retries and 6 attempts in all before
				// TimeoutException is thrown.
				if (retryCount >= maxRetryCount) {
					log.error(() -> "Error in fetch http Response.", e);
					TimeoutException ex = new TimeoutException(e);
					ex.setDetailedError("Timeout occurred. " + e.getMessage());
					ex.setPossibleSuggestion("a) Make sure Okta instance is up and running. b) Make sure there is a smooth connectivity between Identity Server and Okta instance.");
					throw ex;
				} else {
					try {
						log.warn(() -> "Request execution failed. Sleeping for " + retryWaitTime + " milisecond. ", e);
						Thread.sleep(retryWaitTime);
					} catch (InterruptedException e1) {
						// An interrupted sleep is logged and the retry goes ahead anyway.
						log.warn(() -> "Failed to sleep the thread. ", e);
					}
					retryCount++;

					// The client is closed and discarded so the retry builds a fresh one,
					// re-running the proxy selection.
					if (httpClient != null) {
						try {
							httpClient.close();
						} catch (IOException e1) {
							log.warn(() -> "Failed to release the connection held by Okta REST client. ", e);
						}
						httpClient = null;
					}
					request.removeHeaders("Content-Type");
					request.removeHeaders("Authorization");
					fetchHttpResponse(request);
				}
			} catch (IOException e) {
				log.error(() -> "Error in fetch http Response.", e);
				ConnectionFailedException ex = new ConnectionFailedException(e);
				ex.setDetailedError("Request execution failed. " + e.getMessage());
				ex.setPossibleSuggestion("a) Make sure Okta instance is up and running. b) Make sure there is a smooth connectivity between Identity Server and Okta instance.");
				throw ex;
			}
		}

		/**************************************************************
		 * Method to set the response body from HTTPResponse.
		 * 
		 * @param response
		 * @param request
		 ***************************************************************/
		private void setResponseBody(HttpResponse response, HttpRequestBase request) {
			// Reads the body, then either returns normally (2xx, two tolerated 403 codes, or a
			// successful retry) or throws an exception chosen by HTTP status and Okta errorCode.
			// Retries recurse back into fetchHttpResponse.
			HttpEntity entity = response.getEntity();
			int responseCode = response.getStatusLine().getStatusCode();
			String oktaErrorCode = "";
			String oktaErrorMessage = "";
			List<String> oktaErrorCauses = new ArrayList<String>();
			String errorMessage = "";

			int maxRetryCount = getInt("maxRetryCount", 5); // Retry for network connectivity error
			int retryWaitTime = getInt("retryWaitTime", 60000);// 1 minute

			log.debug(() -> "Response is received from Okta. Status: " + responseCode);

			if (entity != null) {
				try {
					// Reading the entity to a string consumes it, so the body is available only
					// through responseBody afterwards.
					responseBody = EntityUtils.toString(entity, "UTF-8").trim();
					log.diag(() -> "Response received from Okta : " + responseBody);
				} catch (ParseException e) {
					throw new InvalidResponseException("Response transformation failed. " + e.getMessage(), null, e);
				} catch (IOException e) {
					throw new InvalidResponseException("Response transformation failed. " + e.getMessage(), null, e);
				}
			}

			if (responseCode >= 400) {
				Header header = response.getFirstHeader("Content-Type");
				if (header != null) {
					String value = header.getValue();
					// A non-JSON error body is taken to mean the URL does not point at Okta. If
					// the Content-Type header is missing, the body is still parsed as JSON.
					if (value == null || value.indexOf("json") == -1) {
						throw new InvalidConfigurationException(
								"Invalid Content type received from Okta instance. " + value,
								"a) Furnish the correct Okta URL in the application configuration. b) Make sure Okta instance is reachable.",
								null);
					}
				}

				Map<String, Object> responseMap = (Map<String, Object>) JsonUtil.parseJson(responseBody);
				if (!Util.isEmpty(responseMap)) {
					// oktaErrorCode starts as "" and is replaced only by a non-null value, so it
					// is never null. This matters because the string switches below would throw
					// NullPointerException on null.
					oktaErrorCode = responseMap.get("errorCode") != null ? (String) responseMap.get("errorCode")
							: oktaErrorCode;
					oktaErrorMessage = responseMap.get("errorSummary") != null
							? (String) responseMap.get("errorSummary")
							: oktaErrorMessage;
					oktaErrorCauses = responseMap.get("errorCauses") != null
							? (List<String>) responseMap.get("errorCauses")
							: oktaErrorCauses;
				}
				errorMessage = "HTTP Error code : " + responseCode + ", " + "Okta Error code" + " : " + oktaErrorCode
						+ ", " + "errorSummary" + " : " + oktaErrorMessage + ", " + "errorCauses" + ":"
						+ oktaErrorCauses + ".";
			}

			switch (responseCode) {
			case 200:
				// fall-tru
			case 201:
				// fall-tru
			case 202:
				// fall-tru
			case 204:
				// The shared retry counter is reset only on success, so failed retries carry over
				// into the count for the next request.
				retryCount = 0;
				break;
			case 400: // E0000031
				switch (oktaErrorCode) {
				case "E0000031":
					InvalidConfigurationException ex = new InvalidConfigurationException();
					ex.setDetailedError("Request execution failed. " + errorMessage);
					String path = request.getURI().getPath();
					// If the path matches neither the groups nor the users endpoint, the exception
					// is thrown without a suggestion.
					if (path != null && path.contains(restEndPointMap.get("groups")))
						ex.setPossibleSuggestion("Ensure the 'Filter Condition for Group' is valid. The Filter Condition for Group is '" + OktaConnector.this.config.getString("groupAggFilter") + "'.");
					else if (path != null && path.contains(restEndPointMap.get(USERS)))
						ex.setPossibleSuggestion("Ensure the 'Filter Condition for Account' is valid. The Filter Condition for Account is '" + OktaConnector.this.config.getString("accountAggFilter") + "'.");
					throw ex;
				default:
					throw new InvalidRequestException("Request execution failed." + errorMessage, null, null);
				}
			case 401: // E0000004, E0000011, E0000015, E0000064
				switch (oktaErrorCode) {
				case "E0000011":
					InvalidConfigurationException ei = new InvalidConfigurationException();
					ei.setDetailedError("Authentication failed. " + errorMessage);
					ei.setPossibleSuggestion("a) Furnish the correct Okta URL in the application configuration. b) Ensure the API Token provided is valid.");
					throw ei;
				case "E0000004":
					throw new AuthenticationFailedException("Authentication Failed. " + errorMessage, null, null);
                case "E0000064":
                    throw new ExpiredPasswordException("Authentication Failed. " + errorMessage, null, null);
				case "E0000015":
					InsufficientPermissionException ex = new InsufficientPermissionException();
					ex.setDetailedError("Insufficient privileges detected. " + errorMessage);
					ex.setPossibleSuggestion("Furnish appropriate permission to the Okta API token owner.");
					throw ex;
				}
				// Reached for any other 401 code, because the inner switch has no default.
				throw new ConnectorException("Request execution failed. " + errorMessage, null, null);
			case 403:// E0000006, E0000016, E0000032, E0000035, E0000038
				switch (oktaErrorCode) {
				case "E0000006":
				case "E0000035":
				case "E0000038":
					throw new InsufficientPermissionException("Insufficient privileges detected. " + errorMessage,
							"Furnish appropriate permission to the Okta API token owner.", null);
				case "E0000016":
				case "E0000032":
					// These two codes are only logged. The method returns normally, leaving
					// responseBody set to the error body.
					final String effFinalErrorMessage = errorMessage;
					log.warn(() -> effFinalErrorMessage);
					return;
				default:
					throw new ConnectorException("Request execution failed. " + errorMessage, null, null);
				}
			case 404: // E0000007, E0000048, E0000008, E0000026
				switch (oktaErrorCode) {
				case "E0000048":
				case "E0000007":
					throw new ObjectNotFoundException(
							"The requested object is not found on Okta system. " + errorMessage, null, null);
				case "E0000008":
				case "E0000026":
				// An empty code means the 404 body had no errorCode, for example when the body is
				// not an Okta error object.
				case "":
					InvalidConfigurationException ex = new InvalidConfigurationException();
					ex.setDetailedError("Request execution failed. " + errorMessage);
					ex.setPossibleSuggestion(
							"Ensure the resource mentioned in the Okta URL is correct. The URL resource is "
									+ request.getURI().getPath());
					throw ex;
				default:
					throw new ConnectorException("Request execution failed. " + errorMessage, null, null);
				}
			case 405:
				InvalidConfigurationException ex = new InvalidConfigurationException();
				ex.setDetailedError("Request execution failed. " + errorMessage);
				ex.setPossibleSuggestion("Ensure the resource mentioned in the Okta URL is correct. The URL resource is "
						+ request.getURI().getPath());
				throw ex;
			case 429:// E0000047
				switch (oktaErrorCode) {
				case "E0000047": // API rate limit exceeded
					// The headers are removed so the recursive call can add them once again.
					// Throttling before the retry waits according to this 429 response. Unlike the
					// other retry paths, this path does not touch retryCount.
					request.removeHeaders("Content-Type");
					request.removeHeaders("Authorization");
					log.warn(() -> "API rate limit exceeded for endpoint, Retrying the failed request now "
							+ request.getURI());
					rateLimiter.throttle(response);
					fetchHttpResponse(request);
					return;
				default:
					throw new ConnectorException("Request execution failed. " + errorMessage, null, null);
				}
			case 500: // E0000009
				switch (oktaErrorCode) {
				case "E0000009":
					throw new InvalidResponseException("Request execution failed." + errorMessage, null, null);
				default:
					throw new ConnectorException("Request execution failed. " + errorMessage, null, null);
				}
			case 502:
			case 503:
			case 504:
				// Only GET requests are retried on gateway errors. Other methods fail at once,
				// since repeating them could apply a change twice.
				if (request.getMethod().equalsIgnoreCase("get")) {
					retryCount++;
					request.removeHeaders("Content-Type");
					request.removeHeaders("Authorization");
					final String effFinalErrorMessage = errorMessage;
					log.warn(() -> "Retrying the failed request. ErrorCode : " + responseCode + ", ErrorMessage : "
							+ effFinalErrorMessage + ", EndPoint : " + request.getURI());
					// retryCount is incremented before this check. Starting from 0 with
					// maxRetryCount 5, the fifth consecutive failure throws, so a request gets at
					// most 5 attempts.
					if (retryCount >= maxRetryCount) {
						throw new ConnectorException(
								"Request execution failed while retrying. ErrorCode : " + responseCode + ", "
										+ "ErrorMessage : " + errorMessage + ", EndPoint : " + request.getURI(),
								null, null);
					}
					try {
						log.warn(() -> "Request execution failed. " + effFinalErrorMessage + " Sleeping for "
								+ retryWaitTime + " milisecond. ");
						Thread.sleep(retryWaitTime);
					} catch (InterruptedException e) {
						log.warn(() -> "Failed to sleep the thread. ", e);
					}
					fetchHttpResponse(request);
				} else
					throw new ConnectorException("Request execution failed. ErrorCode : " + responseCode + ", "
							+ "ErrorMessage : " + errorMessage + ", EndPoint : " + request.getURI(), null, null);
				break;
			default:
				throw new ConnectorException("Request execution failed. " + errorMessage, null, null);
			}
		}

		/*************************************************************
		 * Configures the proxy on the client builder, taking the
		 * http.nonProxyHosts list into account.
		 ***************************************************************/
		protected void checkForProxy(String host) {

			// The no-proxy list is static and parsed once per JVM. Later changes to
			// http.nonProxyHosts are not picked up.
			if (OktaConnector.noProxyHostList == null && System.getProperty("http.nonProxyHosts") != null) {
				String noProxyHost = System.getProperty("http.nonProxyHosts");
				if (noProxyHost != null && noProxyHost.length() > 0) {
					String proxyHosts = noProxyHost;
					// Pattern.quote is needed because a bare "|" is regex alternation and would
					// split between every character.
					String[] noProxyHostArr = proxyHosts.split(Pattern.quote("|"));
					OktaConnector.noProxyHostList = Collections
							.synchronizedList(new ArrayList<String>(Arrays.asList(noProxyHostArr)));
				}
			}
			// An empty host is rejected only when a no-proxy list exists, because the list check
			// needs a host to match against.
			if (OktaConnector.noProxyHostList != null && OktaConnector.noProxyHostList.size() > 0) {
				if (Util.isNullOrEmpty(host))
					throw new InvalidConfigurationException("Request execution failed for host.",
							"Furnish the correct Okta URL in the application configuration.", null);
				if (checkNoProxyhost(OktaConnector.noProxyHostList, host)) {
					setProxy(builder);
				}
			} else {
				// With no no-proxy list, the proxy system properties are always applied.
				setProxy(builder);
			}
		}

		/*************************************************************
		 * This method is used to set proxy configuration if available.
		 * 
		 * @param httpbuilder
		 ***************************************************************/
		protected void setProxy(HttpClientBuilder httpbuilder) {

			String httpsHost = System.getProperty("https.proxyHost");
			String httpsPort = System.getProperty("https.proxyPort");

			String httphost = System.getProperty("http.proxyHost");
			String httpPort = System.getProperty("http.proxyPort");

			// HTTPS proxy settings take precedence over HTTP ones. A proxy is used only when both
			// its host and port are non-empty; otherwise no route planner is set.
			if (!Util.isNullOrEmpty(httpsHost) && !Util.isNullOrEmpty(httpsPort)) {
				String httpsProxyUser = System.getProperty("https.proxyUser");
				String httpsProxyPassword = System.getProperty("https.proxyPassword");

				HttpHost proxy = new HttpHost(httpsHost, stoi("https.proxyPort", httpsPort));
				DefaultProxyRoutePlanner routePlanner = new DefaultProxyRoutePlanner(proxy);
				builder.setRoutePlanner(routePlanner);
				setProxyCredentails(httpsHost, httpsPort, httpsProxyUser, httpsProxyPassword);

			} else if (!Util.isNullOrEmpty(httphost) && !Util.isNullOrEmpty(httpPort)) {
				String httpProxyUser = System.getProperty("http.proxyUser");
				String httpProxyPassword = System.getProperty("http.proxyPassword");

				/* Set Http Proxy in HttpClient */
				HttpHost proxy = new HttpHost(httphost, stoi("http.proxyPort", httpPort));
				DefaultProxyRoutePlanner routePlanner = new DefaultProxyRoutePlanner(proxy);
				builder.setRoutePlanner(routePlanner);
				setProxyCredentails(httphost, httpPort, httpProxyUser, httpProxyPassword);
			}
		}

	}

}
