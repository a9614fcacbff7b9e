package eldevan.connector.netsuite.sdk;

import connector.common.Util;
import connector.common.logging.ConnectorLogger;
import connector.sdk.webservices.EndpointConfig;
import connector.sdk.webservices.ExecutionMediator;
import connector.sdk.webservices.exception.WebServicesSdkException;
import connector.sdk.webservices.resource.Resource;
import java.time.Instant;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import eldevan.ConnectorException;
import eldevan.connector.netsuite.NetsuiteStatisticMeter;

public class NetsuiteEmployeeOperationWithSDK {

	private static ConnectorLogger log;

	private NetsuiteConnectorWithSDK netSuiteSDKConn;
	private ExecutionMediator executionMediator;
	private String authType;
	private String dataCenterUrl;
	private int retryCount;
	private int maxRetry;
	private long waitTimeForRetry;
	private boolean isSuiteQLEnable;

	void setDataCenterUrls() {

		String url = null;
		boolean isRetryRequired = false;
		// This local copy starts from the field's value at entry. Calls to executeEndPoint reset
		// the field, not this counter.
		int retryCount = this.retryCount;
		EndpointConfig tcEndpoint = createDataCenterUrlsEndpointConfig();

		do {
			try {
				// Each retry rebuilds the token passport so the resent body carries a new nonce,
				// timestamp and signature.
				if (isRetryRequired) {
					TimeUnit.SECONDS.sleep(waitTimeForRetry);
					if (authType != null && authType.equals("tokenBasedAuthentication")) {
						setNewTokenPassportForRetry(tcEndpoint);
					}
				}
				List<Resource> resourcesFromSoap = executeEndPoint(tcEndpoint, "setDataCenterUrls");

				if (!Util.isEmpty(resourcesFromSoap)) {
					Resource response = resourcesFromSoap.get(0);
					if (response.get("webservicesDomain") != null) {
						url = (String) response.get("webservicesDomain");
						isRetryRequired = false;
					} else {
						log.warn(() -> {
							return "Exeception in setDataCenterUrls :" + response.toString();
						});
						logRequestBody(tcEndpoint);

						String code = (String) response.get("errorCode");
						String error = (String) response.get("message");

						if (code != null) {
							if (code.contains("null")) {
								log.warn(() -> {
									return "Exeception occurred and code value found with value \"null\" " + response.toString();
								});
							} else {
								log.warn(() -> {
									return "Exeception occurred code value :" + code;
								});
							}
						}
						if (error != null) {
							if (error.contains("null")) {

								log.warn(() -> {
									return "Exeception occurred and error value found with value \"null\" " + error;
								});
							} else {
								log.warn(() -> {
									return "Exeception occurred error value :" + error;
								});
							}
						}
						// A response with both an error code and a message fails immediately. If
						// either is missing, the attempt counts as a retry instead.
						if (code != null && error != null) {
							throw new ConnectorException("Exeception occurred in setDataCenterUrls " + code + ":" + error);
						}

						final int r = retryCount;
						log.warn(() -> {
							return "Logging Exception whereas retryCount [" + r + "] and Exception response:  " + response.toString();
						});
						isRetryRequired = true;
						retryCount++;

						if (retryCount > maxRetry) {
							throw new ConnectorException("Exception occured in setDataCenterUrls " + "response captured : " + response.toString());
						}
					}
				}
			} catch (InterruptedException e) {
				throw new ConnectorException(e.getMessage(), e);
			}

		} while (isRetryRequired);

		// A domain "D" and port 443 yield "D/443". If no domain was found, the text "null" is
		// used.
		this.dataCenterUrl = url + '/' + netSuiteSDKConn.getNetSuitePort();

	}

	private List<Resource> executeEndPoint(EndpointConfig endpointConfig, final String endpointFor) {

		boolean isRetryRequired = false;
		List<Resource> resourcesFromSoap = null;
		// The counter is a field shared with checkResponseIfRetryRequired, so response-level and
		// exception-level retries use one budget per call. With maxRetry 3, the fourth retry
		// pushes the count to 4 and ends the loop, giving at most four attempts.
		this.retryCount = 0;
		do {
			try {
				if (isRetryRequired) {
					TimeUnit.SECONDS.sleep(waitTimeForRetry);
					if (authType != null && authType.equals("tokenBasedAuthentication")) {
						setNewTokenPassportForRetry(endpointConfig);
					}
				}
				resourcesFromSoap = processFinalEndPoint(endpointConfig, endpointFor);
				isRetryRequired = checkResponseIfRetryRequired(resourcesFromSoap, endpointFor);

			} catch (WebServicesSdkException | CloneNotSupportedException | InterruptedException e) {
				loggedErrors(endpointConfig, endpointFor, retryCount, e);
				// Only failures whose message carries one of these two texts are retried. Any
				// other exception, or one that arrives once the count is exhausted, is rethrown at
				// once as a ConnectorException.
				if (e.getMessage()!=null && (e.getMessage().contains("UNEXPECTED_ERROR") || e.getMessage().contains("An unexpected error occurred"))) {
					isRetryRequired = true;
					retryCount++;
				}
				if (retryCount > maxRetry || !isRetryRequired) {
					throw new ConnectorException(e.getMessage(), e);
				}
			}
		} while (isRetryRequired);
		return resourcesFromSoap;
}

	private void loggedErrors(EndpointConfig endpointConfig, final String endpointFor, final int r, Exception e) {

		// The request body is masked before it is logged.
		String originalRequest = endpointConfig.getRequestConfig().getBody().toString();
		final int rCount = r;
		final String action = (String) endpointConfig.getRequestConfig().getHeaders().get("SOAPAction");
		// The SuiteQL flag only changes the REST or SOAP label in log lines.
		final String type = isSuiteQLEnable ? "REST" : "SOAP";
		log.error(() -> {
			return "Exception while processing " + endpointFor + " endpoint and retry count [" + rCount + "] " + action + " " + type + " Request logged : \n"
					+ NetsuiteStatisticMeter.getSoapRequestWithMaskedFields(originalRequest);

		}, e);
	}

	private List<Resource> processFinalEndPoint(EndpointConfig endpointConfig, final String endpointFor) throws CloneNotSupportedException {
		List<Resource> resourcesFromSoap;
		final Instant start = Instant.now();
		log.debug(() -> {
			return "Processing endpoint from " + endpointFor;
		});
		resourcesFromSoap = executionMediator.processEndpoint(endpointConfig, null, null);
		final String action = (String) endpointConfig.getRequestConfig().getHeaders().get("SOAPAction");
		final String type = isSuiteQLEnable ? "REST" : "SOAP";
		log.debug(() -> {
			return "Processing " + endpointFor + " endpoint completed. " + type + " Request " + action + " completed in : "
					+ NetsuiteStatisticMeter.getTimeDiff(start) / 1000 + " seconds";
		});
		return resourcesFromSoap;
	}

	// Refreshes nonce, timestamp and signature of the token passport in the request body before a retry
	private void setNewTokenPassportForRetry(EndpointConfig endpointConfig) {
		Map<String, String> tokenMap = this.createTokenBasedAttributes();
		String request = endpointConfig.getRequestConfig().getBody().toString();
		request = request.replaceAll("(<nonce>)[^&]*(</nonce>)", "<nonce>" + tokenMap.get("nonce") + "</nonce>");
		request = request.replaceAll("(<timestamp>)[^&]*(</timestamp>)", "<timestamp>" + tokenMap.get("timeStamp") + "</timestamp>");
		// The signature element is always rewritten with the HMAC-SHA256 algorithm, whatever the
		// request held before. Each greedy pattern spans to the last matching closing tag that has
		// no '&' in between.
		request = request.replaceAll("(<signature algorithm=)[^&]*(</signature>)",
				"<signature algorithm=\"HMAC-SHA256\">" + tokenMap.get("tokenSignature") + "</signature>");
		endpointConfig.getRequestConfig().setBody(request);
	}

	private boolean checkResponseIfRetryRequired(List<Resource> resourcesFromSoap, String endpointFor) {
		boolean isRetryRequired = false;
		if (!Util.isEmpty(resourcesFromSoap)) {
			Resource response = resourcesFromSoap.get(0);
			// Only the first resource decides the outcome, and only when it carries an explicit
			// false-like status. Failures with any other error code are not retried.
			if (response.get("status") != null && !Util.otob(response.get("status"))) {
				String errorCode = (String) response.get("errorCode");
				if ("UNEXPECTED_ERROR".equals(errorCode)) {
					isRetryRequired = true;
					retryCount++;
				}

				// Once retries are exhausted, the failed response is returned to the caller rather
				// than thrown.
				if (retryCount > maxRetry) {
					isRetryRequired = false;
					log.warn(() -> {
						return "UNEXPECTED_ERROR occurred. all retries finished " + "retryCount count [" + retryCount + "] maxRetry count [" + maxRetry + "]";
					});
				} else {
					log.warn(() -> {
						return "UNEXPECTED_ERROR occurred while processing method [" + endpointFor + "] will retry again " + "retryCount count [" + retryCount
								+ "] maxRetry count [" + maxRetry + "]";
					});
				}
			}
		}
		return isRetryRequired;
	}
}
