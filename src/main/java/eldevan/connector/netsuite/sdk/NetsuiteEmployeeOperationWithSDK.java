/*
 * Reads, searches, writes and deletes NetSuite employees, and reads their roles and custom fields,
 * by building SOAP envelopes, or SuiteQL JSON queries for roles, as text and sending each through
 * one ExecutionMediator. Every operation builds an EndpointConfig whose attribute mapping names
 * the paths to read, runs it through executeEndPoint, which retries on UNEXPECTED_ERROR, and turns
 * the mapped Resources or the raw XML into account maps, group maps or Employee objects.
 * setDataCenterUrls must run first, since dataCenterUrl stays null until then. searchId,
 * totalPages, isMoreAccToFetch and namespaceMappings carry paging and parsing state between
 * searchEmployee, searchMore and the map builders.
 */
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
import connector.common.logging.SensitiveTraceReturn;
import connector.common.logging.Untraced;
import connector.sdk.webservices.WebServicesSdkConstants;
import connector.sdk.webservices.auth.AuthenticationProvider;
import connector.sdk.webservices.auth.impl.BasicAuthentication;
import connector.sdk.webservices.auth.impl.NoAuthentication;
import connector.sdk.webservices.builder.EndpointConfigBuilder;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;
import java.text.MessageFormat;
import java.util.Base64;
import java.util.HashMap;
import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;
import eldevan.InvalidConfigurationException;
import eldevan.connector.netsuite.NetsuiteConstants;
import eldevan.tools.Message;
import org.apache.commons.lang.RandomStringUtils;
import org.apache.commons.lang.StringEscapeUtils;
import java.util.ArrayList;
import connector.common.XmlUtil;
import connector.common.http.client.HttpResponseWrapper;
import connector.sdk.webservices.SdkUtils;
import java.io.IOException;
import java.text.ParseException;
import java.util.Collections;
import javax.xml.parsers.ParserConfigurationException;
import javax.xml.xpath.XPathConstants;
import javax.xml.xpath.XPathExpressionException;
import eldevan.LoggerUtil;
import eldevan.ObjectNotFoundException;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.SAXException;
import eldevan.connector.netsuite.OAuth1Authentication;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Optional;
import java.util.TimeZone;
import java.util.HashSet;
import java.util.Objects;
import java.util.Set;
import java.util.stream.Collectors;
import eldevan.Item;
import java.util.Calendar;
import java.util.Iterator;


public class NetsuiteEmployeeOperationWithSDK {

	/**
	 * Source of the configuration map read by initializeParam, of the WSDL version and operation
	 * type put into each request, and of the accounts, groups, role and custom field maps that
	 * results are written into.
	 */
	private NetsuiteConnectorWithSDK netSuiteSDKConn;
	/**
	 * Created once with an empty map by the constructor; every request of this instance goes
	 * through it, and cleanup closes it.
	 */
	private ExecutionMediator executionMediator;
	/**
	 * Either userCredentials or tokenBasedAuthentication; it picks which credentials
	 * initializeParam loads and which passport each envelope carries. Several body builders call
	 * authType.equals directly, so they need it to be set.
	 */
	private String authType;
	/**
	 * Set only by setDataCenterUrls, as the resolved web services domain, a slash and the
	 * connector's port value; every SOAP call except getDataCenterUrls posts here.
	 */
	private String dataCenterUrl;
	/**
	 * Shared retry counter: executeEndPoint sets it back to 0 at the start of each call, and both
	 * executeEndPoint and checkResponseIfRetryRequired raise it. A retry is allowed only while it
	 * stays at or below maxRetry.
	 */
	private int retryCount;
	/**
	 * Read from the maxRetry setting and left at 0 when absent; then the first retryable failure
	 * already pushes the count to 1, past the limit, so nothing is retried.
	 */
	private int maxRetry;
	/**
	 * Seconds slept before each retry; 0 when the waitTimeForRetry setting is absent.
	 */
	private long waitTimeForRetry;
	/**
	 * When true, initializeParam builds suiteQLBaseURL; the flag also picks the REST or SOAP label
	 * in the timing and error logs.
	 */
	private boolean isSuiteQLEnable;

	/**
	 * Reads the settings from the connector's configuration map and prepares the HTTP side: one
	 * mediator for every call of this instance, and the OAuth 1.0 signer of the SuiteQL calls.
	 */
	public NetsuiteEmployeeOperationWithSDK(NetsuiteConnectorWithSDK netSuiteSDKConn) {
		this.netSuiteSDKConn = netSuiteSDKConn;
		initializeParam();
		executionMediator = new ExecutionMediator(new HashMap<String, Object>());
		// initializeParam must run before this line, because getInputHeaderMap reads the token
		// credentials it loads and calls toUpperCase on the account id, so the configuration needs
		// accountId even under user credentials.
		oauth1Authentication = new OAuth1Authentication(getInputHeaderMap());
		// Starts true; createROMap sets it false once the last search page is reached, and cleanup
		// sets it true again.
		isMoreAccToFetch = true;
	}

	/**
	 * Calls getDataCenterUrls against the base URL and stores the domain it returns. A response
	 * without webservicesDomain throws when it carries both an error code and a message; otherwise
	 * it is resent after waitTimeForRetry seconds until the local count passes maxRetry. These
	 * retries sit on top of the ones executeEndPoint makes inside each single call.
	 */
	void setDataCenterUrls() {

		String url = null;
		boolean isRetryRequired = false;
		// A local counter, because executeEndPoint sets the field back to 0 on every call; it
		// starts from the field's value at entry and counts only this loop's retries.
		int retryCount = this.retryCount;
		EndpointConfig tcEndpoint = createDataCenterUrlsEndpointConfig();

		do {
			try {
				if (isRetryRequired) {
					TimeUnit.SECONDS.sleep(waitTimeForRetry);
					// A token passport carries a nonce and a timestamp, so a resent request gets
					// fresh ones and a new signature first.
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

						// Code and message are only logged one by one here; the lookup fails at
						// once only when both are present, and a response with just one of them is
						// retried.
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
						if (code != null && error != null) {
							throw new ConnectorException("Exeception occurred in setDataCenterUrls " + code + ":" + error);
						}

						final int r = retryCount;
						log.warn(() -> {
							return "Logging Exception whereas retryCount [" + r + "] and Exception response:  " + response.toString();
						});
						isRetryRequired = true;
						retryCount++;

						// For example, with maxRetry 2 and a starting count of 0, the first two
						// responses without a domain are retried, and the third raises the count
						// to 3 and throws.
						if (retryCount > maxRetry) {
							throw new ConnectorException("Exception occured in setDataCenterUrls " + "response captured : " + response.toString());
						}
					}
				} else {
					// No resources end the lookup without a domain, on a retry as on the first try.
					isRetryRequired = false;
				}
			} catch (InterruptedException e) {
				// An interrupted sleep ends the lookup with a ConnectorException that wraps the
				// interruption.
				throw new ConnectorException(e.getMessage(), e);
			}

		} while (isRetryRequired);

		this.dataCenterUrl = url + '/' + netSuiteSDKConn.getNetSuitePort();

	}

	/**
	 * Sends one request and repeats it while a retry is called for: either the first resource
	 * reports a false status with errorCode UNEXPECTED_ERROR, or the call throws with one of the
	 * two unexpected-error texts. Each retry waits waitTimeForRetry seconds and, under token
	 * authentication, re-signs the passport in the body. With maxRetry 2, a third UNEXPECTED_ERROR
	 * response raises the count to 3 and that failed response is returned, while a third such
	 * exception is thrown.
	 */
	private List<Resource> executeEndPoint(EndpointConfig endpointConfig, final String endpointFor) {

		boolean isRetryRequired = false;
		List<Resource> resourcesFromSoap = null;
		// Each call starts with a fresh budget of maxRetry retries.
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
				// A non-empty response whose status is false with any other error code returns to
				// the caller unretried; callers read the status themselves.
				isRetryRequired = checkResponseIfRetryRequired(resourcesFromSoap, endpointFor);

			} catch (WebServicesSdkException | CloneNotSupportedException | InterruptedException e) {
				loggedErrors(endpointConfig, endpointFor, retryCount, e);
				// Only failures whose message carries one of these two texts are retried. Any
				// other exception, or one that arrives once the count is exhausted, is rethrown at
				// once as a ConnectorException, even after a retried response.
				isRetryRequired = false;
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

	/**
	 * Logs the endpoint that failed, the retry count and the SOAPAction header, which REST
	 * requests do not set. It also logs the request body with fields masked by
	 * NetsuiteStatisticMeter, together with the exception's stack.
	 */
	private void loggedErrors(EndpointConfig endpointConfig, final String endpointFor, final int r, Exception e) {

		String originalRequest = endpointConfig.getRequestConfig().getBody().toString();
		final int rCount = r;
		final String action = endpointConfig.getRequestConfig().getHeaders().get("SOAPAction");
		final String type = isSuiteQLEnable ? "REST" : "SOAP";
		log.error(() -> {
			return "Exception while processing " + endpointFor + " endpoint and retry count [" + rCount + "] " + action + " " + type + " Request logged : \n"
					+ NetsuiteStatisticMeter.getSoapRequestWithMaskedFields(originalRequest);

		}, e);
	}

	/**
	 * Sends the request once through the mediator and logs how long it took. The mediator returns
	 * Resources keyed by the endpoint's attribute mapping, and every caller reads them by those
	 * keys. Exceptions pass up to executeEndPoint, which decides whether to retry.
	 */
	private List<Resource> processFinalEndPoint(EndpointConfig endpointConfig, final String endpointFor) throws CloneNotSupportedException {
		List<Resource> resourcesFromSoap;
		final Instant start = Instant.now();
		log.debug(() -> {
			return "Processing endpoint from " + endpointFor;
		});
		resourcesFromSoap = executionMediator.processEndpoint(endpointConfig, null, null);
		final String action = endpointConfig.getRequestConfig().getHeaders().get("SOAPAction");
		final String type = isSuiteQLEnable ? "REST" : "SOAP";
		log.debug(() -> {
			return "Processing " + endpointFor + " endpoint completed. " + type + " Request " + action + " completed in : "
					+ NetsuiteStatisticMeter.getTimeDiff(start) / 1000 + " seconds";
		});
		return resourcesFromSoap;
	}

	// Refreshes nonce, timestamp and signature of the token passport in the request body before a retry
	private void setNewTokenPassportForRetry(EndpointConfig endpointConfig) {
		// One map supplies all three values, so the signature written into the body matches the
		// nonce and timestamp beside it.
		Map<String, String> tokenMap = this.createTokenBasedAttributes();
		String request = endpointConfig.getRequestConfig().getBody().toString();
		// [^&]* runs greedily up to the last closing tag of the same name without crossing an '&',
		// and a token passport holds one nonce, one timestamp and one signature element, so each
		// pattern rewrites just that element. A JSON body matches none of the patterns and is left
		// as it was.
		request = request.replaceAll("(<nonce>)[^&]*(</nonce>)", "<nonce>" + tokenMap.get("nonce") + "</nonce>");
		request = request.replaceAll("(<timestamp>)[^&]*(</timestamp>)", "<timestamp>" + tokenMap.get("timeStamp") + "</timestamp>");
		// The attribute is written back with double quotes, whatever quoting the original body
		// used.
		request = request.replaceAll("(<signature algorithm=)[^&]*(</signature>)",
				"<signature algorithm=\"HMAC-SHA256\">" + tokenMap.get("tokenSignature") + "</signature>");
		// Writing the body back into the same EndpointConfig is what makes the next
		// processEndpoint send the new passport.
		endpointConfig.getRequestConfig().setBody(request);
	}

	/**
	 * Looks only at the first resource. A status that converts to false with errorCode
	 * UNEXPECTED_ERROR raises the shared count and asks for a retry, unless the count now exceeds
	 * maxRetry. A missing status, or any other error code, gives false without touching the count.
	 */
	private boolean checkResponseIfRetryRequired(List<Resource> resourcesFromSoap, String endpointFor) {
		boolean isRetryRequired = false;
		if (!Util.isEmpty(resourcesFromSoap)) {
			Resource response = resourcesFromSoap.get(0);
			if (response.get("status") != null && !Util.otob(response.get("status"))) {
				String errorCode = (String) response.get("errorCode");
				if ("UNEXPECTED_ERROR".equals(errorCode)) {
					isRetryRequired = true;
					retryCount++;
				}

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
    /**
     * The email of the NetSuite account that will be the basis of the connection
     */
    private String adminEmail;
    /**
     * The password for the NetSuite user.
     */
    private String adminPassword;
    /**
     * Optional role that overrides the role associated with the email mentioned above.
     */
    private String adminRoleId;
    /**
     * NetSuite account identifier.
     */
    private String adminAccountId;
    /**
     * Application ID sent in the SOAP header on login.
     */
    private String applicationId;

    /**
     * Token credentials, loaded by initializeParam only under tokenBasedAuthentication and null
     * otherwise. clientId and tokenId appear in each token passport as consumerKey and token, and
     * computeSignature joins clientSecret and tokenSecret into the HMAC key.
     */
    private String clientId;
    private String clientSecret;
    private String tokenId;
    private String tokenSecret;
    /**
     * Application id used by the pass-through login when tokenBasedAuthentication is configured;
     * the pass-through test connection fails early when it is empty.
     */
    private String tokenBasedApplicationId;

    /**
     * Builds the getDataCenterUrls request that resolves the web services domain of the account.
     */
    private EndpointConfig createDataCenterUrlsEndpointConfig() {

        // Only the account id goes into the body and the provider is NoAuthentication, so this
        // call needs no credentials. The WSDL version picks the message namespace, and the request
        // goes to the base URL because dataCenterUrl is the value this call resolves.
        String formatedBody = MessageFormat.format("<soapenv:Envelope xmlns:soapenv=\"http://schemas.xmlsoap.org/soap/envelope/\" xmlns:xsd=\"http://www.w3.org/2001/XMLSchema\" xmlns:xsi=\"http://www.w3.org/2001/XMLSchema-instance\"><soapenv:Body><getDataCenterUrls xmlns=\"urn:messages{0}.platform.webservices.netsuite.com\"><account>{1}</account></getDataCenterUrls> </soapenv:Body> </soapenv:Envelope>", netSuiteSDKConn.getWsdlVersion(), adminAccountId);
        Map<String, String> headers = new HashMap<String, String>();
        headers.put("Content-Type", "text/xml");
        headers.put("SOAPAction", "getDataCenterUrls");

        Map<String, String> attributeMap = new HashMap<String, String>();
        // The three paths are relative to ROOT_PATH_FOR_GETDATACENTERURLS, and their keys are the
        // ones setDataCenterUrls reads: webservicesDomain on success, errorCode and message
        // otherwise.
        attributeMap.put("webservicesDomain", "tempns1:getDataCenterUrlsResponse/platformCore:getDataCenterUrlsResult/platformCore:dataCenterUrls/platformCore:webservicesDomain");
        attributeMap.put("errorCode", "tempns1:getDataCenterUrlsResponse/platformCore:getDataCenterUrlsResult/platformCore:status/platformCore:statusDetail/platformCore:code");
        attributeMap.put("message", "tempns1:getDataCenterUrlsResponse/platformCore:getDataCenterUrlsResult/platformCore:status/platformCore:statusDetail/platformCore:message");

        EndpointConfig fieldConfig = 
            new EndpointConfigBuilder("Test Connection", "Test Connection").httpMethod(WebServicesSdkConstants.HTTP_METHOD.POST)
                .url(netSuiteSDKConn.getBaseUrl()).headers(headers).body(formatedBody)
                .authenticationProvider(new NoAuthentication()).attributeMapping(attributeMap)
                .rootPath(NetsuiteConstants.ROOT_PATH_FOR_GETDATACENTERURLS).build();

        return fieldConfig;
    }

    /**
     * Runs the login or getServerTime check that createTestConnectionEndpointConfig picks and
     * returns its isSuccess attribute as a boolean. An empty response or a missing status gives
     * false, since Boolean.valueOf returns false for null.
     */
    public boolean testServerRespForUserCredentails() {

        boolean testConnectionStatus = false;

        EndpointConfig tcEndpoint = createTestConnectionEndpointConfig();        
        List<Resource> resourcesFromSoap = executeEndPoint(tcEndpoint, "testServerRespForUserCredentails");
        
        if (!Util.isEmpty(resourcesFromSoap)) {
            Resource statusResp = resourcesFromSoap.get(0);
            String status = (String) statusResp.get("status");
            testConnectionStatus = Boolean.valueOf(status);
        }

        return testConnectionStatus;
    }

    /**
     * The branch order matters: a Pass-through Authentication operation logs in with the
     * connector's own email and password whatever authType says. Only otherwise does authType
     * choose a login with the admin credentials or getServerTime with a token passport. If no
     * branch applies, the SOAPAction header and the provider stay null.
     */
    private EndpointConfig createTestConnectionEndpointConfig() {

        AuthenticationProvider authProvider = null;
        String serviceName = null;
        
        Map<String, String> attributeMap = new HashMap<String, String>();

        if ("Pass-through Authentication".equals(netSuiteSDKConn.getOperationType())) {
            serviceName =  "login";

            authProvider = new BasicAuthentication(netSuiteSDKConn.getAuthEmail(),
                netSuiteSDKConn.getAuthPasssword());
            attributeMap.put("status", "tempns1:loginResponse/tempns1:sessionResponse/platformCore:status/@isSuccess");
            
            //validation
            if(authType!=null && authType.equals("tokenBasedAuthentication") && Util.isEmpty(tokenBasedApplicationId)) {
                throw new InvalidConfigurationException(new Message(Message.Type.Info,
                        "con_netsuite_authenticate_error", new Object[0]).toString());
            }

        } else if (authType!=null &&authType.equals("userCredentials")){
            serviceName =  "login";

            authProvider = new BasicAuthentication(adminEmail,
                adminPassword);                
            attributeMap.put("status", "tempns1:loginResponse/tempns1:sessionResponse/platformCore:status/@isSuccess");
        } else if (authType!=null && authType.equals("tokenBasedAuthentication")) {

            serviceName =  "getServerTime";
            authProvider = new NoAuthentication();
            // Each status path matches the response element of the service named in serviceName.
            attributeMap.put("status", "tempns1:getServerTimeResponse/platformCore:getServerTimeResult/platformCore:status/@isSuccess");
        }

        Map<String, String> headers = new HashMap<String, String>();
        headers.put("Content-Type", "text/xml");
        headers.put("SOAPAction", serviceName);

        // used for test connection

        String messageFormatedBody = createMessageFormatedBodyForTestConn();
        // Posts to dataCenterUrl, so setDataCenterUrls must have run; the mapping paths are
        // relative to the SOAP body.
        EndpointConfig fieldConfig = new EndpointConfigBuilder("Test Connection", "Test Connection")
            .httpMethod(WebServicesSdkConstants.HTTP_METHOD.POST).url(dataCenterUrl).headers(headers)
            .body(messageFormatedBody).authenticationProvider(authProvider).attributeMapping(attributeMap)
            .rootPath("//soapenv:Body").build();

        return fieldConfig;
    }

    /**
     * Builds the test connection request message body.
     */
    @SensitiveTraceReturn
    private String createMessageFormatedBodyForTestConn() {

        // Follows the same branch order as createTestConnectionEndpointConfig. The last branch
        // covers token authentication and any other authType, null included, and sends
        // getServerTime with a token passport.
        String body;
        //authenticate webservice flow will use
        if ("Pass-through Authentication".equals(netSuiteSDKConn.getOperationType())) {
            body = createMessageFormattedBodyForAuthenticate();
            //user credentials flow will use.
        } else if (authType!=null && authType.equals("userCredentials")) {
            if (Util.isNullOrEmpty(adminRoleId)) {
                // The role element is sent only when roleID is configured; both variants
                // XML-escape the email and the password.
                body =
                    MessageFormat.format("<soapenv:Envelope xmlns:soapenv=\"http://schemas.xmlsoap.org/soap/envelope/\" xmlns:urn=\"urn:messages{0}.platform.webservices.netsuite.com\" xmlns:urn1=\"urn:core{1}.platform.webservices.netsuite.com\">   <soapenv:Header>      <urn:applicationInfo>         <applicationId>{2}</applicationId>      </urn:applicationInfo>   </soapenv:Header>   <soapenv:Body>      <urn:login>         <urn:passport>            <email>{3}</email>            <password>{4}</password>            <account>{5}</account>         </urn:passport>      </urn:login>   </soapenv:Body></soapenv:Envelope>",
                        netSuiteSDKConn.getWsdlVersion(), netSuiteSDKConn.getWsdlVersion(), applicationId,
                        StringEscapeUtils.escapeXml(adminEmail), StringEscapeUtils.escapeXml(adminPassword), adminAccountId);

            } else {
                // MessageFormat reads a single quote as the start of quoted text, so the template
                // doubles each one: with role id 3, internalId =''{6}'' becomes internalId ='3'.
                body =
                    MessageFormat.format("<soapenv:Envelope xmlns:soapenv=\"http://schemas.xmlsoap.org/soap/envelope/\" xmlns:urn=\"urn:messages{0}.platform.webservices.netsuite.com\" xmlns:urn1=\"urn:core{1}.platform.webservices.netsuite.com\">   <soapenv:Header>      <urn:applicationInfo>         <applicationId>{2}</applicationId>      </urn:applicationInfo>   </soapenv:Header>   <soapenv:Body>      <urn:login>         <urn:passport>            <email>{3}</email>            <password>{4}</password>            <account>{5}</account><urn1:role internalId =''{6}'' ></urn1:role>         </urn:passport>      </urn:login>   </soapenv:Body></soapenv:Envelope>",
                        netSuiteSDKConn.getWsdlVersion(), netSuiteSDKConn.getWsdlVersion(), applicationId,
                        StringEscapeUtils.escapeXml(adminEmail), StringEscapeUtils.escapeXml(adminPassword), adminAccountId, adminRoleId);
            }
        }else {
            //token based authentication flow will use.
            Map<String, String> tokenAttributeMap = createTokenBasedAttributes();
            // Every value of the passport comes from the same call to createTokenBasedAttributes,
            // so the signature matches the nonce and timestamp next to it.
            body =
                MessageFormat.format("<soapenv:Envelope xmlns:soapenv=\"http://schemas.xmlsoap.org/soap/envelope/\" xmlns:urn=\"urn:messages{0}.platform.webservices.netsuite.com\" xmlns:urn1=\"urn:core{1}.platform.webservices.netsuite.com\"><soapenv:Header><urn:tokenPassport><account>{2}</account><consumerKey>{3}</consumerKey><token>{4}</token><nonce>{5}</nonce><timestamp>{6}</timestamp><signature algorithm=''{7}''>{8}</signature></urn:tokenPassport></soapenv:Header><soapenv:Body><urn:getServerTime/></soapenv:Body></soapenv:Envelope>",
                    netSuiteSDKConn.getWsdlVersion(), netSuiteSDKConn.getWsdlVersion(), adminAccountId,
                    clientId, tokenId, tokenAttributeMap.get("nonce"),
                    tokenAttributeMap.get("timeStamp"), "HMAC-SHA256",
                    tokenAttributeMap.get("tokenSignature"));
        }

        return body;
    }

    /**
     * Function to create nonce , signature and timeStamp
     */
    @SensitiveTraceReturn
    private Map<String, String> createTokenBasedAttributes() {
        // Each call draws a new random 20-character alphanumeric nonce and takes the current time
        // in whole seconds, truncating the milliseconds: 1234567 ms gives 1234. All three values
        // are returned together so one body can use a matching set.
        Map<String, String> tokenAttributeMap = new HashMap<String, String>();
        String nonce = RandomStringUtils.randomAlphanumeric(20);
        long timeStamp = System.currentTimeMillis() / 1000L;
        String tokenSignature = computeSignature(nonce, timeStamp);
        tokenAttributeMap.put("nonce", nonce);
        tokenAttributeMap.put("timeStamp", String.valueOf(timeStamp));
        tokenAttributeMap.put("tokenSignature", tokenSignature);
        return tokenAttributeMap;
    }

    /**
     * Use this method to create the login message body for the authenticate webservice flow.
     * @return body
     */
    @SensitiveTraceReturn
    private String createMessageFormattedBodyForAuthenticate() {
        // Unlike the user-credentials login, the email and password come from the connector
        // through getAuthEmail and getAuthPasssword. The account and role still come from the
        // configuration, and the application id switches to tokenBasedApplicationId under token
        // authentication.
        String body;
        String appId = applicationId;
        if (authType!=null && authType.equals("tokenBasedAuthentication")){
            appId = tokenBasedApplicationId;
        }
        if (Util.isNullOrEmpty(adminRoleId)) {
            body =
                MessageFormat.format("<soapenv:Envelope xmlns:soapenv=\"http://schemas.xmlsoap.org/soap/envelope/\" xmlns:urn=\"urn:messages{0}.platform.webservices.netsuite.com\" xmlns:urn1=\"urn:core{1}.platform.webservices.netsuite.com\">   <soapenv:Header>      <urn:applicationInfo>         <applicationId>{2}</applicationId>      </urn:applicationInfo>   </soapenv:Header>   <soapenv:Body>      <urn:login>         <urn:passport>            <email>{3}</email>            <password>{4}</password>            <account>{5}</account>         </urn:passport>      </urn:login>   </soapenv:Body></soapenv:Envelope>",
                    netSuiteSDKConn.getWsdlVersion(), netSuiteSDKConn.getWsdlVersion(), appId,
                    StringEscapeUtils.escapeXml(netSuiteSDKConn.getAuthEmail()),
                    StringEscapeUtils.escapeXml(netSuiteSDKConn.getAuthPasssword()), adminAccountId);

        } else {
            body =
                MessageFormat.format("<soapenv:Envelope xmlns:soapenv=\"http://schemas.xmlsoap.org/soap/envelope/\" xmlns:urn=\"urn:messages{0}.platform.webservices.netsuite.com\" xmlns:urn1=\"urn:core{1}.platform.webservices.netsuite.com\">   <soapenv:Header>      <urn:applicationInfo>         <applicationId>{2}</applicationId>      </urn:applicationInfo>   </soapenv:Header>   <soapenv:Body>      <urn:login>         <urn:passport>            <email>{3}</email>            <password>{4}</password>            <account>{5}</account><urn1:role internalId =''{6}'' ></urn1:role>         </urn:passport>      </urn:login>   </soapenv:Body></soapenv:Envelope>",
                    netSuiteSDKConn.getWsdlVersion(), netSuiteSDKConn.getWsdlVersion(), appId,
                    StringEscapeUtils.escapeXml(netSuiteSDKConn.getAuthEmail()),
                    StringEscapeUtils.escapeXml(netSuiteSDKConn.getAuthPasssword()), adminAccountId,
                    adminRoleId);
        }

        return body;
    }
    
    /**
     * Signs the token passport: the base string joins the upper-cased account id, consumer key,
     * token id, nonce and timestamp with '&', and the key joins the two secrets the same way. For
     * account abc the base string starts with ABC&. The account id must be set, since it is
     * upper-cased.
     */
    @Untraced
    private String computeSignature(String nonce, Long timeStamp) {
        String baseString = adminAccountId.toUpperCase() + "&" + this.clientId + "&" + this.tokenId + "&"
            + nonce + "&" + timeStamp;
        String key = this.clientSecret + "&" + this.tokenSecret;
        return computeSHAHash(baseString, key);
    }

    @Untraced
    private String computeSHAHash(String baseString, String key) {
        // HMAC-SHA256 keyed with the key's bytes in the platform's default charset. The 32-byte
        // MAC becomes 44 Base64 characters, the last one '=' padding. A missing algorithm or a
        // rejected key is rethrown as ConnectorException.
        byte[] bytes = key.getBytes();
        SecretKeySpec mySigningKey = new SecretKeySpec(bytes, "HmacSHA256");

        try {
            Mac messageAuthenticationCode = Mac.getInstance("HmacSHA256");
            messageAuthenticationCode.init(mySigningKey);
            byte[] hash = messageAuthenticationCode.doFinal(baseString.getBytes());
            return new String(Base64.getEncoder().encode(hash));
        } catch (NoSuchAlgorithmException | InvalidKeyException e) {
            throw new ConnectorException(e);
        }
    }

    /**
     * Same check as testServerRespForUserCredentails, but a false or missing status goes to
     * logErrorDetails, which never returns normally, so this method returns true or throws and
     * never returns false.
     */
    public boolean testServerRespForTokenBasedAuthentication() {

        boolean testConnectionStatus = false;

        EndpointConfig tcEndpoint = createTestConnectionEndpointConfig();
        List<Resource> resourcesFromSoap =
            executeEndPoint(tcEndpoint, "testServerRespForTokenBasedAuthentication");

        if (!Util.isEmpty(resourcesFromSoap)) {
            Resource statusResp = resourcesFromSoap.get(0);
            String status = (String) statusResp.get("status");
            testConnectionStatus = Boolean.valueOf(status);
        }
        if (!testConnectionStatus) {
            logErrorDetails(tcEndpoint, "testServerRespForTokenBasedAuthentication");
        }

        return testConnectionStatus;
    }

    /** Get Custom Attributes */
    public Map<String, String> getCustomAttrMetaData(boolean isSetOperation) {

        // Makes two calls: getCustomizationId lists the active entity custom fields as parallel id
        // and name lists, then getList fetches each field's definition to build the CustomEntity
        // map stored on the connector. The returned map goes from id to name. An empty first
        // response returns null and leaves the connector map untouched; a response without status
        // logs the request and throws.
        Map<String, String> customAttrMap = null;

        EndpointConfig tcEndpoint = createCustomIdEndpointConfig(netSuiteSDKConn.getOperationType());
        List<Resource> resourcesFromSoap = executeEndPoint(tcEndpoint, "getCustomAttrMetaData");
        if (!Util.isEmpty(resourcesFromSoap)) {

            Resource response = resourcesFromSoap.get(0);

            if (response.get("status") == null) {
                logRequestBody(tcEndpoint);
                String code = (String) response.get("errorCode");
                String error = (String) response.get("message");
                throw new ConnectorException("Exception occured in getCustomAttrMetaData " + code + ":" + error);
            }
            customAttrMap = createCustomAttributeMap(response);
            // getCustomAttributeMap makes the second, getList call, and its result replaces the
            // connector's custom entity map.
            netSuiteSDKConn.setCustomEntityMap(getCustomAttributeMap(customAttrMap, isSetOperation));
        }

        return customAttrMap;
    }

    /**
     * isSetOperation picks the key: the trimmed label for set operations, the lower-cased trimmed
     * internal id otherwise. A later definition with the same key replaces the earlier one.
     */
    private Map<String, CustomEntity> getCustomAttributeMap(Map<String, String> customAttrMap,
        boolean isSetOperation) {
        EndpointConfig endpointConfig = createEndPointForGetListSOAPRequest(customAttrMap);
        List<Resource> getListResponse =
            executeEndPoint(endpointConfig, "getCustomAttrMetaData --> getCustomAttributeMap");
        Map<String, CustomEntity> customEntityMap = new HashMap<>();

        // Each getList resource is one field definition; setCustomEntity skips those that failed
        // or do not apply to employees.
        for (Resource resource : getListResponse) {
            CustomEntity customEntity = new CustomEntity();
            setCustomEntity(isSetOperation, customEntityMap, resource, customEntity, endpointConfig);
        }
        return customEntityMap;
    }
    /**
     * SuiteQL query URL, built by initializeParam only when isSuiteQLEnable is true.
     */
    private String suiteQLBaseURL;
    /**
     * Search page size from the PageSize setting, 50 when absent or unparsable; it is sent in each
     * search and searchMoreWithId header.
     */
    private long pageSize;

    
    /**
     * A definition is kept only if its status succeeded and appliesToEmployee is true. Its
     * fieldType picks the CustomFieldRef type that later shapes the SOAP custom field element; for
     * example _currency gives DoubleCustomFieldRef. A type outside these groups is logged and
     * still stored, with no ref type set. A failed status only logs the getList request.
     */
    private void setCustomEntity(boolean isSetOperation,Map<String, CustomEntity> customEntityMap,Resource resource,CustomEntity customEntity,EndpointConfig endpointConfig){    	    	    	
    	if(Util.atob(resource.get("isSuccess").toString()) && Util.atob(resource.get("appliesToEmployee").toString())) {
    		customEntity.setInternalId(Util.otos(resource.get("customInternalId")));
    		customEntity.setLabel(Util.otos(resource.get("customAttrLabel")));
    		String fieldType = Util.otos(resource.get("customFieldType"));
    		if("_checkBox".equals(fieldType)) {
    			customEntity.setCustomFieldType("BooleanCustomFieldRef");
    			customEntity.setFieldType(fieldType);
    		}else if(checkIfStringType(fieldType)) {
    
    			customEntity.setCustomFieldType("StringCustomFieldRef");
    			customEntity.setFieldType(fieldType);
    		}else if("_listRecord".equals(fieldType)) {
    			customEntity.setCustomFieldType("SelectCustomFieldRef");
    			customEntity.setFieldType(fieldType);
    		}else if(checkIfDateType(fieldType)) {
    			customEntity.setCustomFieldType("DateCustomFieldRef");
    			customEntity.setFieldType(fieldType);
    		}else if("_multipleSelect".equals(fieldType)) {
    			customEntity.setCustomFieldType("MultiSelectCustomFieldRef");
    			customEntity.setFieldType(fieldType);
    		}else if(checkIfDoubleType(fieldType)) {
    			customEntity.setCustomFieldType("DoubleCustomFieldRef");
    			customEntity.setFieldType(fieldType);
    		}else if("_integerNumber".equals(fieldType)) {
    			customEntity.setCustomFieldType("LongCustomFieldRef");
    			customEntity.setFieldType(fieldType);
    		}else {
    			log.debug(()->"Ignoring Field Type "+ fieldType );
    		}
    		// For example, label ' Badge No ' is stored under 'Badge No', and internal id
    		// CUSTENTITY5 under custentity5.
    		if(isSetOperation) {
    			String label = customEntity.getLabel().trim();
    			customEntityMap.put(label, customEntity);
    		}else {
    			String key = customEntity.getInternalId().toLowerCase().trim();
    			customEntityMap.put(key, customEntity);
    		}    		
    	}else if(!Util.atob(resource.get("isSuccess").toString())){    		
    		logRequestBody(endpointConfig);
    	}    	
    }
    /**
     * _decimalNumber, _currency and _percent all map to DoubleCustomFieldRef.
     */
    private boolean checkIfDoubleType(String fieldType) {
		boolean isDoubleType = false;
		if("_decimalNumber".equals(fieldType) || "_currency".equals(fieldType) || "_percent".equals(fieldType)) {
			isDoubleType = true;
		}
		return isDoubleType;
	}
    /**
     * _date, _datetime and _timeOfDay share DateCustomFieldRef; setEmployeeCustomAttr tells them
     * apart again by fieldType.
     */
    private boolean checkIfDateType(String fieldType) {
		boolean isDateType = false;
		if("_date".equals(fieldType) || "_datetime".equals(fieldType) || "_timeOfDay".equals(fieldType)) {
			isDateType = true;
		}
		return isDateType;
	}
    /**
     * These five text-like types all map to StringCustomFieldRef.
     */
    private boolean checkIfStringType(String fieldType) {
		boolean isStringType = false;
		if("_eMailAddress".equals(fieldType) || "_freeFormText".equals(fieldType) || "_phoneNumber".equals(fieldType) || "_hyperlink".equals(fieldType) || "_longText".equals(fieldType)) {
			isStringType = true;
		}
		return isStringType;
	}
    /**
     * Pairs the i-th internal id with the i-th name from the getCustomizationId result, so the two
     * lists must stay in step. A repeated id keeps its last name, and a missing or empty list
     * gives an empty map.
     */
    private Map<String, String> createCustomAttributeMap(Resource response){
    	Map<String, String> customMap = new HashMap<>();
    	@SuppressWarnings("unchecked")
    	List<String>  internalIdList = (ArrayList<String>) response.get("InternalID");
    	@SuppressWarnings("unchecked")
    	List<String> customLableList = (ArrayList<String>) response.get("customLable");
    	if(!Util.isEmpty(internalIdList) && !Util.isEmpty(customLableList)) {
    		for(int i=0 ; i< internalIdList.size() ; i++) {
    			customMap.put(internalIdList.get(i), customLableList.get(i));
    		}
    	}
    	log.debug(()->"customization map :- "+customMap);
    	return customMap;
    }
    /**
     * The mapping paths are relative to getCustomizationIdResult; the first resource carries the
     * status and the two parallel lists, or the error code and message.
     */
    private EndpointConfig createCustomIdEndpointConfig(String operationType) {
    	Map<String, String> headers = new HashMap<>();
    	headers.put("Content-Type", "text/xml");
        headers.put("SOAPAction", "getCustomizationId");
    	
    	String messageFormatedBody=createMessageBodyForCustomId();
    	
    	Map<String,String> schemaAttributemapping = new HashMap<String, String>();
    	schemaAttributemapping.put("status", "platformCore:status/@isSuccess");
    	schemaAttributemapping.put("InternalID", "platformCore:customizationRefList/platformCore:customizationRef/@internalId");
    	schemaAttributemapping.put("customLable", "platformCore:customizationRefList/platformCore:customizationRef/platformCore:name");
    	schemaAttributemapping.put("errorCode", "platformCore:status/platformCore:statusDetail/platformCore:code");
    	schemaAttributemapping.put("message", "platformCore:status/platformCore:statusDetail/platformCore:message");
    	
    	 EndpointConfig endPointConfig = new EndpointConfigBuilder(operationType.toString(), operationType)
    	            .httpMethod(WebServicesSdkConstants.HTTP_METHOD.POST)
    	            .url(dataCenterUrl)
    	            .headers(headers)
    	            .body(messageFormatedBody)
    	            .authenticationProvider(new NoAuthentication())
    	            .attributeMapping(schemaAttributemapping)
    	            .rootPath("//platformCore:getCustomizationIdResult")
    	            .build();
    	return endPointConfig;
    }

    /**
     * Asks for entityCustomField definitions and leaves out inactive ones. authType is compared
     * directly, so it must not be null; any value other than userCredentials sends a token
     * passport.
     */
    private String createMessageBodyForCustomId() {
    	String messageFormatedBody="";
    	if(authType.equals("userCredentials")) {
    		if (Util.isNullOrEmpty(adminRoleId)) {	    			
    			messageFormatedBody = MessageFormat
            			.format("<soapenv:Envelope xmlns:soapenv=\"http://schemas.xmlsoap.org/soap/envelope/\" xmlns:urn=\"urn:messages{0}.platform"
            					+ ".webservices.netsuite.com\" xmlns:urn1=\"urn:core{1}.platform.webservices.netsuite.com\" xmlns:xsi=\"http://www.w3.org/2001/XMLSchema-instance\" xmlns:listRel=\"urn:employees{2}1.lists.webservices.netsuite.com\" xmlns:listRel1=\"urn:common{3}.platform.webservices.netsuite.com\"> <soapenv:Header>"
            					+ "      <urn:applicationInfo>         <applicationId>{4}</applicationId>      </urn:applicationInfo>      <urn:passport>         <email>{5}</email>         <password>{6}</password>         <account>{7}</account>      </urn:passport>   </soapenv:Header>   <soapenv:Body>      <urn:getCustomizationId>         <urn:customizationType getCustomizationType=\"entityCustomField\"/>         <urn:includeInactives>false</urn:includeInactives>      </urn:getCustomizationId>   </soapenv:Body></soapenv:Envelope>",
            					netSuiteSDKConn.getWsdlVersion(), netSuiteSDKConn.getWsdlVersion(),netSuiteSDKConn.getWsdlVersion(),netSuiteSDKConn.getWsdlVersion(),
            					applicationId,StringEscapeUtils.escapeXml(adminEmail),StringEscapeUtils.escapeXml(adminPassword), adminAccountId);   	    	    			
    		} else {
    			messageFormatedBody = MessageFormat
                		.format("<soapenv:Envelope xmlns:soapenv=\"http://schemas.xmlsoap.org/soap/envelope/\" xmlns:urn=\"urn:messages{0}.platform"
                				+ ".webservices.netsuite.com\" xmlns:urn1=\"urn:core{1}.platform.webservices.netsuite.com\" xmlns:xsi=\"http://www.w3.org/2001/XMLSchema-instance\" xmlns:listRel=\"urn:employees{2}1.lists.webservices.netsuite.com\" xmlns:listRel1=\"urn:common{3}.platform.webservices.netsuite.com\"> <soapenv:Header>"
            					+ "      <urn:applicationInfo>         <applicationId>{4}</applicationId>      </urn:applicationInfo>      <urn:passport>         <email>{5}</email>         <password>{6}</password>         <account>{7}</account><urn1:role internalId =''{8}'' ></urn1:role>      </urn:passport>   </soapenv:Header>   <soapenv:Body>      <urn:getCustomizationId>         <urn:customizationType getCustomizationType=\"entityCustomField\"/>         <urn:includeInactives>false</urn:includeInactives>      </urn:getCustomizationId>   </soapenv:Body></soapenv:Envelope>",
                				netSuiteSDKConn.getWsdlVersion(), netSuiteSDKConn.getWsdlVersion(),netSuiteSDKConn.getWsdlVersion(),netSuiteSDKConn.getWsdlVersion(),
                				applicationId,StringEscapeUtils.escapeXml(adminEmail),StringEscapeUtils.escapeXml(adminPassword), adminAccountId, adminRoleId);    	    			
    		}
    	}else {
    		Map<String, String> tokenAttributeMap = createTokenBasedAttributes();    	
    		messageFormatedBody = MessageFormat
    				.format("<soapenv:Envelope xmlns:soapenv=\"http://schemas.xmlsoap.org/soap/envelope/\" xmlns:urn=\"urn:messages{0}.platform"
    						+ ".webservices.netsuite.com\" xmlns:urn1=\"urn:core{1}.platform.webservices.netsuite.com\" xmlns:xsi=\"http://www.w3.org/2001/XMLSchema-instance\" xmlns:listRel=\"urn:employees{2}1.lists.webservices.netsuite.com\" xmlns:listRel1=\"urn:common{3}.platform.webservices.netsuite.com\"> <soapenv:Header>"
    						+ "<urn:tokenPassport><account>{4}</account><consumerKey>{5}</consumerKey><token>{6}</token><nonce>{7}</nonce><timestamp>{8}</timestamp><signature algorithm=''{9}''>{10}</signature></urn:tokenPassport>"
    						+ " </soapenv:Header>   <soapenv:Body>      <urn:getCustomizationId>         <urn:customizationType getCustomizationType=\"entityCustomField\"/>         <urn:includeInactives>false</urn:includeInactives>      </urn:getCustomizationId>   </soapenv:Body></soapenv:Envelope>",
    						netSuiteSDKConn.getWsdlVersion(), netSuiteSDKConn.getWsdlVersion(),netSuiteSDKConn.getWsdlVersion(),netSuiteSDKConn.getWsdlVersion(),
							adminAccountId, clientId, tokenId, tokenAttributeMap.get("nonce"), tokenAttributeMap.get("timeStamp"),
							"HMAC-SHA256",tokenAttributeMap.get("tokenSignature"));
    	}
    	return messageFormatedBody;
    }
    
	/**
	 * Loads the settings from the connector's configuration map. Only the credentials of the
	 * configured authType are read, and the others stay null. maxRetry and waitTimeForRetry keep 0
	 * when absent.
	 */
	private void initializeParam() {
		authType = (String) netSuiteSDKConn.confMap.get("authType");
		adminRoleId = (String) netSuiteSDKConn.confMap.get("roleID");
		adminAccountId = (String) netSuiteSDKConn.confMap.get("accountId");
		 String sizeOfPage= (String) netSuiteSDKConn.confMap.get("PageSize");
		 // PageSize defaults to 50; for example '200' gives 200, while 'abc' logs a warning and
		 // falls back to 50. Any parsable value, zero or negative included, is kept as given.
		 pageSize =50;
		 if(sizeOfPage!=null) {
			 try {
				 pageSize = Long.parseLong(sizeOfPage);
			 }catch(Exception e) {
				 pageSize=50;
				 log.warn(()-> "parseInt Exception for pagesize ",e);
			 }
		 }
		if (authType != null && authType.equals("userCredentials")) {
			adminEmail = (String) netSuiteSDKConn.confMap.get("email");
			adminPassword = (String) netSuiteSDKConn.confMap.get("password");
			applicationId = (String) netSuiteSDKConn.confMap.get("applicationId");
		} else if (authType != null && authType.equals("tokenBasedAuthentication")) {
			clientId = (String) netSuiteSDKConn.confMap.get("clientId");
			clientSecret = (String) netSuiteSDKConn.confMap.get("clientSecret");
			tokenId = (String) netSuiteSDKConn.confMap.get("tokenId");
			tokenSecret = (String) netSuiteSDKConn.confMap.get("tokenSecret");	
			tokenBasedApplicationId = (String) netSuiteSDKConn.confMap.get("tokenBasedApplicationId");
		}
		if (netSuiteSDKConn.confMap.get("maxRetry") != null) {
			maxRetry = Util.atoi((String) netSuiteSDKConn.confMap.get("maxRetry"));
		}
		if (netSuiteSDKConn.confMap.get("waitTimeForRetry") != null) {
			waitTimeForRetry = Util.atol((String) netSuiteSDKConn.confMap.get("waitTimeForRetry"));
		}
		if (netSuiteSDKConn.confMap.get("isSuiteQLEnable") != null) {
			isSuiteQLEnable = Util.otob(netSuiteSDKConn.confMap.get("isSuiteQLEnable"));
		}
		// For the URL, underscores become hyphens and the id is lower-cased, so account id
		// 1234567_SB1 appears as 1234567-sb1; accountId must be set when SuiteQL is on.
		if(isSuiteQLEnable) {
			String accountId=  checkAndConverUnderscoreToHyphen(adminAccountId);
			suiteQLBaseURL = MessageFormat.format("https://{0}.suitetalk.api.netsuite.com/services/rest/query/v1/suiteql", accountId.toLowerCase());
		}
	}
	/**
	 * Replaces every underscore with a hyphen and logs the change; a null id, or one without
	 * underscores, comes back unchanged.
	 */
	private String checkAndConverUnderscoreToHyphen(String accountID) {
		if(accountID!=null && accountID.contains("_")) {
			accountID = accountID.replace("_", "-");
			final String accId = accountID;
			log.info(()-> "Making account id compatible for Suitetalk Rest Request : "+accId);
		}
		return accountID;
		
	}
	/**
	 * Page count of the running search. setSearchStatusOfRecords reads it only while it is 0, so
	 * later pages keep the first page's count, and createROMap compares the page index against it.
	 */
	private int totalPages;
	/**
	 * Prefix-to-namespace map of the latest raw response, refreshed by createROMap and
	 * logErrorDetails and passed to every XPath evaluation in this class.
	 */
	private Map<String, String> namespaceMappings;

	/**
	 * True while the aggregation has pages left; createROMap sets it false once the page index
	 * reaches totalPages.
	 */
	private boolean isMoreAccToFetch;

	/** Whether the aggregation has pages left to fetch. */
	public boolean getIsMoreStatus() {
		return isMoreAccToFetch;
	}

	public void setIsMoreStatus(boolean isMoreStatus) {
		isMoreAccToFetch = isMoreStatus;
	}

	/** The page count of the current search, as its first page gave it. */
	public int getTotalPages() {
		return totalPages;
	}

	/* Resource attribute names and JSON paths used when mapping responses. */
	private static final String GROUPS = "Groups";
	/**
	 * GROUPS and ROLE_NAME must match keys of getSchemaAttributeMappingForSOAP, since
	 * populateGroupMap reads the search resources by them.
	 */
	private static final String ROLE_NAME = "RoleName";
	private static final String NS_RETURN_COUNT = "count";
	private static final String NS_RETURN_HASMORE = "hasMore";
	/**
	 * Selects every row object of the SuiteQL result, so the items value of the resource is a list
	 * of column maps.
	 */
	private static final String NS_ROLELIST = "$.items[*]";
	private static final String NS_RETURN_ROOT = "$";


	/**
	 * Method to get data of single employee Using EmailID.
	 * 
	 * @param employeeID email id of the employee to search for
	 * @return account map of the employee
	 * @throws ObjectNotFoundException
	 *             No employee with given EmailID exists on Server.
	 * @throws ConnectorException
	 *             More than one employee with given EmailID exists on Server.
	 */
	public Map<String, Object> fetchEmpUsingEmail(String employeeID) {
		// Searches for employees whose email is exactly the given value. No result throws
		// ObjectNotFoundException and more than one throws ConnectorException. A single result
		// goes through createROMap as page 0 of an account search, which also updates the paging
		// state when the operation type is an aggregation, and the first value of the map it
		// returns is the answer.
		Map<String, Map<String, Object>> roEmployee;
		EndpointConfig tcEndpoint = createSearchEndpointConfig(employeeID, netSuiteSDKConn.getOperationType());
		List<Resource> resourcesFromSoap = executeEndPoint(tcEndpoint, "fetchEmpUsingEmail(search)");
		if (Util.isEmpty(resourcesFromSoap)) {
			throw new ObjectNotFoundException("user " + employeeID + " not found on server");
		} else {
			if (resourcesFromSoap.size() > 1) {
				log.debug(() -> {
					return "There are more than one user with same email id";
				});
				throw new ConnectorException("There are more than one user with same email id");
			}
			roEmployee = createROMap(resourcesFromSoap, tcEndpoint, 0, false);
		}
		Map<String, Object> acct = roEmployee.values().stream().findFirst().get();
		return acct;

	}

	/**
	 * Parses the raw XML behind the resources and refreshes namespaceMappings from it. For
	 * aggregation operations it first records searchId and, on the first page, totalPages.
	 * Accounts come from the XML records paired with the resources, groups from the resources'
	 * role lists, and both land in the connector's maps. The page check then ends paging once
	 * iteratePage reaches totalPages: with 3 pages, a call with iteratePage 3 sets
	 * isMoreAccToFetch false.
	 */
	private Map<String, Map<String, Object>> createROMap(List<Resource> resourcesFromSoap, EndpointConfig tcEndpoint,
			int iteratePage, boolean isGroup) {
		HttpResponseWrapper httpRawResponse = tcEndpoint.getRawResponse();
		Document doc;
		Map<String, Map<String, Object>> acctMap = netSuiteSDKConn.getAccountsMap();
		Map<String, Map<String, Object>> groupMap = netSuiteSDKConn.getGroupsMap();
		String rawResp = httpRawResponse.getResponse();
		try {
			doc = XmlUtil.getDocument(rawResp, true);
			int size = resourcesFromSoap.size();
			namespaceMappings = SdkUtils.extractNamespaces(rawResp);
			if (netSuiteSDKConn.getOperationType().equals("Account Aggregation")
					|| netSuiteSDKConn.getOperationType().equals("Group Aggregation")) {
				setSearchStatusOfRecords(doc);
			}
			if (!isGroup) {
				acctMap = getAccountMapWithInternalID(doc, resourcesFromSoap);

			} else {
				groupMap = getGroupMap(resourcesFromSoap);
			}

			if (netSuiteSDKConn.getOperationType().equals("Account Aggregation")
					|| netSuiteSDKConn.getOperationType().equals("Group Aggregation")) {

				if (iteratePage >= totalPages) {
					log.warn(() -> {
						return " Iteration completed successfully. setting isMoreAccToFetch flag to false";
					});
					isMoreAccToFetch = false;
				} else {
					// iteratePage is a local copy, so this increment only feeds the debug message;
					// the caller keeps its own page index.
					iteratePage++;
					String currentPageString = " current page is " + iteratePage;
					log.debug(() -> {
						return currentPageString;
					});
				}
			}
		} catch (SAXException | IOException | ParserConfigurationException e) {
			throw new ConnectorException(e);
		}
		return isGroup ? groupMap : acctMap;
	}
	
	/**
	 * Fetches the names of the given role ids with a second SuiteQL query and builds maps of
	 * GroupInternalID and GroupName keyed by id. A row with id 3 and name Administrator gives key
	 * 3 holding GroupInternalID 3 and GroupName Administrator. Repeated ids collapse into one
	 * entry, and any failure, a ConnectorException included, is wrapped in a new
	 * ConnectorException.
	 */
	private Map<String, Map<String, Object>> createROMapForREST(List<String> roleIds) {
		String methodNameToLog = null;
		List<Map<String, String>> restRoleIdAndNameList = Collections.EMPTY_LIST;
		Map<String, Map<String, Object>> roMap = null;
		try {
			roMap = new HashMap<>();
			methodNameToLog = "createROMapForREST";
			EndpointConfig endpointRoleNames = createRestEndpointConfigForRoleNames(netSuiteSDKConn.getOperationType(), roleIds);
			List<Resource> resourceList = executeEndPoint(endpointRoleNames, methodNameToLog);

			if(!Util.isEmpty(resourceList)) {
				Resource resourceName = resourceList.get(0);
				restRoleIdAndNameList = (List<Map<String, String>>) resourceName.get("items");

				Map<String, String> roleIdAndNameMap = new HashMap<>();

				if (!Util.isEmpty(restRoleIdAndNameList)) {
					for (Map<String, String> roleRecord : restRoleIdAndNameList) {
						String id = Util.otos(roleRecord.get("id"));
						String name = Util.otos(roleRecord.get("name"));

						roleIdAndNameMap.put(id, name);
					}

					for (Map.Entry<String, String> entry : roleIdAndNameMap.entrySet()) {
						Map<String, Object> grps = new HashMap<>();
						grps.put("GroupInternalID", entry.getKey());
						grps.put("GroupName", entry.getValue());
						roMap.put(entry.getKey(), grps);
					}
				}
			}
			
		} catch (Exception e) {
			throw new ConnectorException(e);
		}

		return roMap;
	}
	
	/**
	 * Builds the query with the ids joined by commas as given, so ids 3 and 1005 give where id in
	 * (3,1005). The OAuth header is signed at the moment this endpoint is built.
	 */
	private EndpointConfig createRestEndpointConfigForRoleNames(String endPointName,
			List<String> roleIds) {
		StringBuilder body = new StringBuilder();
		body.append("{\n" + "\"q\" : \"select id,name from role where id in (" + String.join(",", roleIds) + ")\"\n}");

		Map<String, String> headers = createHeaderForRest();

		Map<String, String> attMapping = new HashMap<String, String>();
		attMapping.put("Count", NS_RETURN_COUNT);
		attMapping.put("hasMore", NS_RETURN_HASMORE);
		attMapping.put("items", NS_ROLELIST);

		EndpointConfig endpoint = new EndpointConfigBuilder(endPointName.toString(), endPointName)
				.httpMethod(WebServicesSdkConstants.HTTP_METHOD.POST).url(suiteQLBaseURL).headers(headers).body(body.toString())
				.authenticationProvider(new NoAuthentication())
				.attributeMapping(attMapping).rootPath(NS_RETURN_ROOT)
				.build();
		return endpoint;
	}
	
	/**
	 * Common method for populating corresponding group maps.
	 *
	 */
	private Map<String, Map<String, Object>> getGroupMap(List<Resource> resourcesFromSoap) {

		// The loop keeps only the value of its last call; each call writes into, and returns, the
		// map that getGroupsMap gives. No resources give null.
		Map<String, Map<String, Object>> groupMap = null;

		for (Resource resource : resourcesFromSoap) {
			groupMap = populateGroupMap(resource);
		}

		return groupMap;
	}

	/**
	 * Reads one record's role ids and role names, which sit at the same index because both paths
	 * read the same selectedRole elements.
	 */
	private Map<String, Map<String, Object>> populateGroupMap(Resource resourcesFromSoap) {
		List<String> roleIdList = new ArrayList<>();
		List<String> roleNameList = new ArrayList<>();
		roleIdList = Util.otol(resourcesFromSoap.get(GROUPS));
		roleNameList = Util.otol(resourcesFromSoap.get(ROLE_NAME));
		return generateGroupMap(roleNameList, roleIdList);
	}

	/**
	 * Adds each role once across all records and pages: a role id already in the connector's role
	 * list is skipped, otherwise it is stored under its id and appended to that list. Records with
	 * roles [3, 1005] and then [3] add 3 only once. Names and ids are paired by index, and an
	 * empty list on either side adds nothing.
	 */
	private Map<String, Map<String, Object>> generateGroupMap(List<String> roleNameList, List<String> roleIdList) {
		Map<String, Map<String, Object>> groupMap = netSuiteSDKConn.getGroupsMap();
		if (!Util.isEmpty(roleNameList) && !Util.isEmpty(roleIdList)) {
			for (int i = 0; i < roleIdList.size(); i++) {
				String roleId = roleIdList.get(i);
				if (!netSuiteSDKConn.getRoleList().contains(roleId)) {
					Map<String, Object> grps = new HashMap<>();
					grps.put("GroupName", roleNameList.get(i));
					grps.put("GroupInternalID", roleId);
					groupMap.put(roleIdList.get(i), grps);
					LoggerUtil.setNativeIdentity(roleId);
					netSuiteSDKConn.setRoleList(roleId);
				}
			}
		}
		return groupMap;
	}

	/**
	 * Builds an account map for each record of the search result, keyed by the
	 * record's internalId.
	 * 
	 * @param doc document from raw XML
	 * @param resourcesFromSoap resources parsed from the response
	 * @return map of account maps keyed by internalId
	 */
	private Map<String, Map<String, Object>> getAccountMapWithInternalID(Document doc,
			List<Resource> resourcesFromSoap) {
		// Selects every record element under recordList and pairs the j-th one with the j-th
		// resource, which needs both in document order with one resource per record. The
		// internalId attribute of the XML keys the map and overrides any InternalID taken from the
		// resource. If the connector has no accounts map yet, a new map is made and returned but
		// not stored on the connector.
		Element eElement;
		Map acct = null;
		Map<String, Map<String, Object>> acctMap = netSuiteSDKConn.getAccountsMap(); // for retrieved accounts info is
																					// getting stored

		String expression = "//*[local-name()='recordList']/*[local-name()='record']";
		try {
			NodeList nodes = (NodeList) XmlUtil.evaluateXpath(doc, expression, namespaceMappings,
					XPathConstants.NODESET);
			for (int j = 0; j < nodes.getLength(); j++) {
				Node node = nodes.item(j);
				if (node.getNodeType() == Node.ELEMENT_NODE) {
					eElement = (Element) node;
					String interanalId = eElement.getAttribute("internalId");
					acct = populateAccountMap(resourcesFromSoap.get(j), doc, interanalId);
					acct.put("InternalID", interanalId);
					if (acctMap == null) {
						acctMap = new HashMap<String, Map<String, Object>>();
					}
					acctMap.put(interanalId, acct);

				}
			}
		} catch (XPathExpressionException | ParseException e) {
			throw new ConnectorException(e);
		}
		return acctMap;
	}

	/**
	 * Reads searchId, and totalPages while it is not yet known, from the search
	 * result.
	 *
	 */
	private void setSearchStatusOfRecords(Document doc) {
		// searchId is refreshed on every page, and searchMore sends the latest one.
		String expressionFortotalPages = "//*[local-name() = 'searchResult']/*[local-name()='totalPages']";
		String expressionForSerachId = "//*[local-name() = 'searchResult']/*[local-name()='searchId']";
		Map<String, String> expressionMap = new HashMap();
		expressionMap.put("searchId", expressionForSerachId);
		if (totalPages == 0) {
			expressionMap.put("totalPages", expressionFortotalPages);
		}
		try {
			getElementData(doc, expressionMap);
		} catch (XPathExpressionException | SAXException | IOException | ParserConfigurationException e) {
			throw new ConnectorException(e);
		}
	}

	/**
	 * Fetching custom attribute values of each account. Updating value of account
	 * map with the same.
	 * 
	 * @param doc document from raw XML
	 * @param acct account map
	 * @param navtiveIdentity internalId of the account record
	 */
	private void fetchCustomAttribute(Document doc, Map<String, Object> acct, String navtiveIdentity) {
		// Finds the customFieldList of the record with this internal id and copies each custom
		// field whose id the connector's server map names with a label that is also in its custom
		// attribute list. Boolean, string and date refs are stored under that label, and other
		// types are only logged. The id goes into the XPath unquoted, so for 123 the predicate
		// reads [@internalId=123].
		try {
			String expressionCustomList = "//*[local-name()='record'][@internalId=" + navtiveIdentity
					+ "]/*[local-name()='customFieldList']";

			NodeList nodesWithCustom = (NodeList) XmlUtil.evaluateXpath(doc, expressionCustomList, namespaceMappings,
					XPathConstants.NODESET);

			for (int i = 0; i < nodesWithCustom.getLength(); i++) {
				Node nNode = nodesWithCustom.item(i);
				NodeList childeNodeList = nNode.getChildNodes();

				for (int j = 0; j < childeNodeList.getLength(); j++) {
					Node childNode = childeNodeList.item(j);
					if (childNode.getNodeType() == Node.ELEMENT_NODE) {
						Element eElement = (Element) childNode;
						String customInternalId = eElement.getAttribute("internalId");
						if (netSuiteSDKConn.getServerCustEntMap() != null
								&& netSuiteSDKConn.getServerCustEntMap().get(customInternalId) != null
								&& netSuiteSDKConn.getIiqCustomAttributeList().contains(
										netSuiteSDKConn.getServerCustEntMap().get(customInternalId))) {

							String lableValue = netSuiteSDKConn.getServerCustEntMap().get(customInternalId);
							String typevalue = eElement.getAttribute("xsi:type");
							// getTextContent joins the text of all descendants, so the text inside
							// the ref's value child is what comes back.
							String userCustomValue = eElement.getTextContent();

							// The ref type is the part after the prefix, so
							// platformCore:BooleanCustomFieldRef gives BooleanCustomFieldRef;
							// without a colon indexOf returns -1 and the whole value is kept.
							String type = typevalue.substring(typevalue.indexOf(':') + 1);

							if ("BooleanCustomFieldRef".equals(type)) {
								boolean val = Boolean.parseBoolean(userCustomValue);
								acct.put(lableValue, val);
							} else if ("StringCustomFieldRef".equals(type)) {
								acct.put(lableValue, userCustomValue);
							} else if ("DateCustomFieldRef".equals(type)) {
								acct.put(lableValue, getFormatedDate(userCustomValue));
							} else {
								log.debug(() -> {
									String message = "Ignoring type" + type + " ==> " + navtiveIdentity
											+ " isValue " + userCustomValue;
									return message;
								});
							}

						}
					}

				}
			}
		} catch (XPathExpressionException | ParseException e) {
			throw new ConnectorException(e);
		}

	}

    private static ConnectorLogger log = ConnectorLogger.getLogger(NetsuiteEmployeeOperationWithSDK.class);
    /**
     * Built once in the constructor from getInputHeaderMap; createHeaderForRest asks it for an
     * Authorization header for each SuiteQL endpoint.
     */
    private OAuth1Authentication oauth1Authentication;
    /**
     * searchId of the most recent search page, inserted into each searchMoreWithId body.
     */
    private String searchId;

    /**
     * Extract searchId and totalPages from soap response, and the text of the
     * other given expressions.
     *
     * @param responseDoc Response document returned by soap call.
     * @param params      Keys with the XPath expressions to evaluate.
     * @return Extracted values by key.
     */

    private Map<String, String> getElementData(Document responseDoc, Map<String, String> params)
            throws XPathExpressionException, SAXException, IOException, ParserConfigurationException {
        // Evaluates each expression and walks the element nodes it matches. searchId and
        // totalPages are written to their fields and not returned; any other key maps to the text
        // of the last matching element, so with two code elements the second wins. A non-numeric
        // totalPages throws NumberFormatException.
        String elementName;
        String expresssion;
        NodeList nodeList;
        Map<String, String> mapOfExpressionResp = new HashMap<>();
        for (Map.Entry<String, String> param : params.entrySet()) {
            expresssion = param.getValue();
            nodeList = (NodeList) XmlUtil.evaluateXpath(responseDoc, expresssion, namespaceMappings,
                                                        XPathConstants.NODESET);
            for (int i = 0; i < nodeList.getLength(); i++) {
                Node nNode = nodeList.item(i);
                if (nNode.getNodeType() == Node.ELEMENT_NODE) {
                    Element eElement = (Element) nNode;
                    elementName = param.getKey();
                    if (elementName.equals("searchId")) {
                        this.searchId = eElement.getTextContent();
                    } else if (elementName.equals("totalPages")) {
                        String pages = eElement.getTextContent();
                        this.totalPages = Integer.parseInt(pages);
                        log.warn(() -> {
                            return "Total pages to iterate :-" + totalPages;
                        });
                    } else {
                        mapOfExpressionResp.put(param.getKey(), eElement.getTextContent());
                    }
                }
            }
        }
        return mapOfExpressionResp;
    }

    /**
     * Runs the first page of a search for every employee with a non-empty entityId, using
     * pageSize. Results go through createROMap, which records searchId and totalPages for
     * searchMore; an empty response goes to logErrorDetails, which never returns normally.
     */
    public Map<String, Map<String, Object>> searchEmployee(int iteratePage, boolean isGroup) {

        Map<String, Map<String, Object>> roMap = null;
        final String methodNameToLog = "searchEmployee(search) with " + (isGroup ? "Group Aggregation" : "Account Aggregation");

        List<Resource> resourcesFromSoap;
        EndpointConfig tcEndpoint = createSearchIterEndpointConfig(netSuiteSDKConn.getOperationType());
        resourcesFromSoap = executeEndPoint(tcEndpoint, methodNameToLog);
        if (!Util.isEmpty(resourcesFromSoap)) {
            roMap = createROMap(resourcesFromSoap, tcEndpoint, iteratePage, isGroup);
        } else {
            logErrorDetails(tcEndpoint, methodNameToLog);
        }
        return roMap;
    }

    /**
     * Runs two SuiteQL queries: the first returns each distinct rolesforsearch value of the
     * employee table, the second looks up the names of those ids. An empty result at either step
     * gives an empty map.
     */
    public Map<String, Map<String, Object>> getNetSuiteRoles() {

        Map<String, Map<String, Object>> roleIdAndNameMap = new HashMap<>();
        List<Resource> resourcesFromREST;
        List<String> roleIds;
        final String methodNameToLog = "getNetSuiteRoles";

        EndpointConfig endpointRoleIds = createRestEndpointConfigForRoleIds(netSuiteSDKConn.getOperationType());
        resourcesFromREST = executeEndPoint(endpointRoleIds, methodNameToLog);
        if (!Util.isEmpty(resourcesFromREST)) {
            roleIds = getRoleIds(resourcesFromREST);
            if (!Util.isEmpty(roleIds)) {
                roleIdAndNameMap = createROMapForREST(roleIds);
            }
        }
        return roleIdAndNameMap;
    }

    private List<String> getRoleIds(List<Resource> resourceRespWithRoleIds) {
        // Reads the roleids column of every row from the first resource; that list feeds the name
        // query.
        Resource resource = resourceRespWithRoleIds.get(0);
        return Util.otol(resource.get("itemsRoleIds"));
    }

    /**
     * Log detailed error message from soap Response and throw it.
     *
     * @param endpoint   Endpoint holding the raw response.
     * @param methodName Name of the calling operation, for logging.
     */
    private void logErrorDetails(EndpointConfig endpoint, String methodName) {

        // Rebuilds namespaceMappings from the raw response, then reads the code and message
        // elements in any namespace by local name. It logs the method, the SOAPAction and the
        // masked request, and never returns normally: it throws the code and message, or a
        // ConnectorException wrapping a parsing failure.
        try {
            String rawReponse = endpoint.getRawResponse().getResponse();
            Document responseDoc = XmlUtil.getDocument(rawReponse, true);

            // Extract namespace mapping from response doc
            String soapActn;
            namespaceMappings = SdkUtils.extractNamespaces(rawReponse);
            String errorCode = "//*[local-name()='code']";
            String errorMessage = "//*[local-name()='message']";

            Map<String, String> keyWithXpath = new HashMap<>();
            keyWithXpath.put("errorCode", errorCode);
            keyWithXpath.put("message", errorMessage);

            Map<String, String> errorDataIds = getElementData(responseDoc, keyWithXpath);
            // For code X and message M the text reads code :X : M.
            String errorMsgFinal = "code :" + errorDataIds.get("errorCode") + " : " + errorDataIds.get("message");
            String soapRequest = endpoint.getRequestConfig().getBody().toString();
            soapActn = endpoint.getRequestConfig().getHeaders().get("SOAPAction");

            log.error(() -> {
                return "Exception while processing " + methodName + " endpoint. " + soapActn + " SOAP Request logged : " + "\n" + NetsuiteStatisticMeter.getSoapRequestWithMaskedFields(soapRequest) + errorMsgFinal;
            });
            throw new ConnectorException(errorMsgFinal);
        } catch (SAXException | IOException | ParserConfigurationException | XPathExpressionException e) {
            throw new ConnectorException(e);
        }

    }

    /**
     * Same headers and mapping as the email search, but the body searches all employees page by
     * page; the mapping paths are relative to each record.
     */
    private EndpointConfig createSearchIterEndpointConfig(String operName) {
        Map<String, String> headers = new HashMap<>();
        headers.put("Content-Type", "text/xml");
        headers.put("SOAPAction", "search");
        String soapMesage = createMessageFormatedBodyForIterate();
        Map<String, String> schemaAttributeMap = getSchemaAttributeMappingForSOAP();
        EndpointConfig searchAggrIterEndpoint = new EndpointConfigBuilder(operName.toString(), operName)
                .httpMethod(WebServicesSdkConstants.HTTP_METHOD.POST).url(dataCenterUrl).headers(headers)
                .body(soapMesage).authenticationProvider(new NoAuthentication()).attributeMapping(schemaAttributeMap)
                .rootPath("//platformCore:record").build();
        return searchAggrIterEndpoint;
    }

    /**
     * The query groups employee rows by rolesforsearch, so each distinct value comes back once; no
     * paging settings are sent.
     */
    private EndpointConfig createRestEndpointConfigForRoleIds(String operName) {
        final String body = "{\n"
                + "    \"q\" : \"select rolesforsearch as roleIds from employee group by rolesforsearch\"\n" + "}";
        Map<String, String> headers = createHeaderForRest();
        Map<String, String> schemaAttributeMap = getSchemaAttributeMappingForRestRoles();
        EndpointConfig roleIdsEndPointConfig = new EndpointConfigBuilder(operName, operName)
                .httpMethod(WebServicesSdkConstants.HTTP_METHOD.POST).url(suiteQLBaseURL).headers(headers).body(body)
                .authenticationProvider(new NoAuthentication()).attributeMapping(schemaAttributeMap).rootPath("$")
                .build();
        return roleIdsEndPointConfig;
    }

    /**
     * Collects the token based authentication values.
     *
     * @return Map of the authentication values.
     */

    private Map<String, String> getInputHeaderMap() {
        // The key names are the ones OAuth1Authentication receives, and realm is the upper-cased
        // account id, so abc gives ABC. This runs from the constructor after initializeParam, so
        // under user credentials the four token values are null.
        Map<String, String> map = new HashMap<>();
        map.put("consumerKey", clientId);
        map.put("consumerSecret", clientSecret);
        map.put("tokenId", tokenId);
        map.put("tokenSecret", tokenSecret);
        map.put("realm", adminAccountId.toUpperCase());
        return map;
    }

    /**
     * The Authorization header is computed once, when the endpoint is built, for a POST to
     * suiteQLBaseURL; executeEndPoint resends the same headers on a retry. The other headers are
     * fixed values sent with every SuiteQL request.
     */
    private Map<String, String> createHeaderForRest() {

        Map<String, String> headers = new HashMap<>();
        headers.put("Authorization",
                oauth1Authentication.getOAuth1AuthorizationHeaders(suiteQLBaseURL, "POST", "HMAC-SHA256"));
        headers.put("Content-Type", "application/json");
        headers.put("Prefer", "transient");
        headers.put("Cookie", "NS_ROUTING_VERSION=LAGGING");
        headers.put("Cache-Control", "no-cache");
        headers.put("Accept", "application/json");
        return headers;
    }

    /**
     * getRoleIds reads itemsRoleIds, and $.items[*].roleids collects the roleids column of every
     * row into one list.
     */
    private Map<String, String> getSchemaAttributeMappingForRestRoles() {
        Map<String, String> schemaMapping = new HashMap<>();
        schemaMapping.put("Count", "count");
        schemaMapping.put("hasMore", "hasMore");
        schemaMapping.put("itemsRoleIds", "$.items[*].roleids");
        return schemaMapping;
    }

	/**
	 * Create the SOAP body for iterate comman via attributes.
	 */
	private String createMessageFormatedBodyForIterate() {
		// Searches every employee whose entityId is not the empty string. String.valueOf matters
		// for pageSize: MessageFormat would format a number with locale grouping, writing 1000 as
		// 1,000 in an English locale. authType is compared directly, so it must be set.
		String template = "";
		String formatedTemplate = "";
		if (authType.equals("userCredentials")) {
			if (Util.isNullOrEmpty(adminRoleId)) {
				template = "<soapenv:Envelope xmlns:soapenv=\"http://schemas.xmlsoap.org/soap/envelope/\""
						+ " \nxmlns:urn=\"urn:messages{0}.platform.webservices.netsuite.com\" xmlns:urn1=\"urn:core{1}"
						+ ".platform.webservices.netsuite.com\" xmlns:xsi=\"http://www.w3."
						+ "org/2001/XMLSchema-instance\" xmlns:listRel=\"urn:employees{2}.lists.webservices.netsuite.com\"" + " xmlns:listRel1=\"urn:common{3}.platform.webservices.netsuite.com\">"
						+ "<soapenv:Header><urn:searchPreferences>\n <urn:pageSize>{4}</urn:pageSize>"
						+ "\n <urn:bodyFieldsOnly>false</urn:bodyFieldsOnly>\n "
						+ "</urn:searchPreferences><urn:applicationInfo>" + "<applicationId>{5}</applicationId>"
						+ "</urn:applicationInfo><urn:passport><email>{6}</email><password>{7}</password><account>{8}</account>" + "</urn:passport></soapenv:Header>"
						+ "<soapenv:Body><urn:search><urn:searchRecord xsi:type=\"listRel:EmployeeSearch\">"
						+ "<listRel:basic xsi:type=\"listRel1:EmployeeSearchBasic\"><listRel1:entityId operator=\"isNot\""
						+ " xsi:type=\"urn1:SearchStringField\"><urn1:searchValue></urn1:searchValue></listRel1:entityId>"
						+ "</listRel:basic></urn:searchRecord></urn:search></soapenv:Body></soapenv:Envelope>";
				formatedTemplate = MessageFormat.format(template, netSuiteSDKConn.getWsdlVersion(),
						netSuiteSDKConn.getWsdlVersion(), netSuiteSDKConn.getWsdlVersion(),
						netSuiteSDKConn.getWsdlVersion(), String.valueOf(pageSize), applicationId, StringEscapeUtils.escapeXml(adminEmail),
						StringEscapeUtils.escapeXml(adminPassword), adminAccountId);
			} else {
				template = "<soapenv:Envelope xmlns:soapenv=\"http://schemas.xmlsoap.org/soap/envelope/\""
						+ " \nxmlns:urn=\"urn:messages{0}.platform.webservices.netsuite.com\" xmlns:urn1=\"urn:core{1}"
						+ ".platform.webservices.netsuite.com\" xmlns:xsi=\"http://www.w3."
						+ "org/2001/XMLSchema-instance\" xmlns:listRel=\"urn:employees{2}.lists.webservices.netsuite.com\" xmlns:listRel1=\"urn:common{3}.platform.webservices.netsuite.com\"><soapenv:Header><urn:searchPreferences>\n <urn:pageSize>{4}</urn:pageSize>"
						+ "\n <urn:bodyFieldsOnly>false</urn:bodyFieldsOnly>\n " + "</urn:searchPreferences><urn:applicationInfo>" + "<applicationId>{5}</applicationId>"
						+ "</urn:applicationInfo><urn:passport><email>{6}</email><password>{7}</password><account>{8}</account>" + "<urn1:role internalId =''{9}'' ></urn1:role></urn:passport></soapenv:Header>"
						+ "<soapenv:Body><urn:search><urn:searchRecord xsi:type=\"listRel:EmployeeSearch\">"
						+ "<listRel:basic xsi:type=\"listRel1:EmployeeSearchBasic\"><listRel1:entityId operator=\"isNot\""
						+ " xsi:type=\"urn1:SearchStringField\"><urn1:searchValue></urn1:searchValue></listRel1:entityId>" + "</listRel:basic></urn:searchRecord></urn:search></soapenv:Body></soapenv:Envelope>";
				formatedTemplate = MessageFormat.format(template, netSuiteSDKConn.getWsdlVersion(),
						netSuiteSDKConn.getWsdlVersion(), netSuiteSDKConn.getWsdlVersion(),
						netSuiteSDKConn.getWsdlVersion(), String.valueOf(pageSize), applicationId, StringEscapeUtils.escapeXml(adminEmail),
						StringEscapeUtils.escapeXml(adminPassword), adminAccountId, adminRoleId);
			}
		} else {
			Map<String, String> tokenAttributeMap = createTokenBasedAttributes();
			template = "<soapenv:Envelope xmlns:soapenv=\"http://schemas.xmlsoap.org/soap/envelope/\""
					+ " \nxmlns:urn=\"urn:messages{0}.platform.webservices.netsuite.com\" xmlns:urn1=\"urn:core{1}"
					+ ".platform.webservices.netsuite.com\" xmlns:xsi=\"http://www.w3."
					+ "org/2001/XMLSchema-instance\" xmlns:listRel=\"urn:employees{2}.lists.webservices.netsuite.com\"" + " xmlns:listRel1=\"urn:common{3}.platform.webservices.netsuite.com\">"
					+ "<soapenv:Header><urn:searchPreferences>\n <urn:pageSize>{4}</urn:pageSize>\n" + " <urn:bodyFieldsOnly>false</urn:bodyFieldsOnly>\n "
					+ "</urn:searchPreferences><urn:tokenPassport><account>{5}</account>" + "<consumerKey>{6}</consumerKey><token>{7}</token><nonce>{8}</nonce>"
					+ "<timestamp>{9}</timestamp><signature algorithm=''{10}''>{11}</signature></urn:tokenPassport>" + "</soapenv:Header><soapenv:Body><urn:search>"
					+ "<urn:searchRecord xsi:type=\"listRel:EmployeeSearch\"><listRel:basic "
					+ "xsi:type=\"listRel1:EmployeeSearchBasic\"><listRel1:entityId operator=\"isNot\" "
					+ "xsi:type=\"urn1:SearchStringField\"><urn1:searchValue></urn1:searchValue></listRel1:entityId>" + "</listRel:basic></urn:searchRecord></urn:search></soapenv:Body></soapenv:Envelope>";
			formatedTemplate = MessageFormat.format(template, netSuiteSDKConn.getWsdlVersion(),
					netSuiteSDKConn.getWsdlVersion(), netSuiteSDKConn.getWsdlVersion(), netSuiteSDKConn.getWsdlVersion(),
					String.valueOf(pageSize), adminAccountId, clientId, tokenId, tokenAttributeMap.get("nonce"),
					tokenAttributeMap.get("timeStamp"), "HMAC-SHA256",
					tokenAttributeMap.get("tokenSignature"));

		}
		return formatedTemplate;
	}

	/**
	 * Create the endpoint configuration for search command object.
	 */
	private EndpointConfig createSearchEndpointConfig(String email, String operationType) {
		// Searches for employees whose email equals the given address, escaped with escapeXml;
		// unlike the paged search, no pageSize is sent. The mapping is the same as in the paged
		// search, relative to each record.
		EndpointConfig endpointConfig;
		Map<String, String> headers = new HashMap<String, String>();
		headers.put("Content-Type", "text/xml");
		headers.put("SOAPAction", "search");
		String template;
		String messageFormatedBody = null;
		Map<String, String> tokenAttributeMap;
		if (authType.equals("userCredentials")) {
			if (Util.isNullOrEmpty(adminRoleId)) {
				template = "<soapenv:Envelope xmlns:soapenv=\"http://schemas.xmlsoap.org/soap/envelope/\""
						+ " \nxmlns:urn=\"urn:messages{0}.platform.webservices.netsuite.com\" xmlns:urn1=\"urn:core{1}"
						+ ".platform.webservices.netsuite.com\" xmlns:xsi=\"http://www.w3."
						+ "org/2001/XMLSchema-instance\" xmlns:listRel=\"urn:employees{2}.lists.webservices.netsuite.com\" xmlns:listRel1=\"urn:common{3}.platform.webservices.netsuite.com\"><soapenv:Header> "
						+ "<urn:searchPreferences>\n" + " <urn:bodyFieldsOnly>false</urn:bodyFieldsOnly>\n </urn:searchPreferences>" + "<urn:applicationInfo>"
						+ "<applicationId>{4}</applicationId></urn:applicationInfo><urn:passport>" + "<email>{5}</email><password>{6}</password><account>{7}</account>"
						+ "</urn:passport></soapenv:Header><soapenv:Body><urn:search><urn:searchRecord xsi:type=\"listRel:EmployeeSearch\">"
						+ "<listRel:basic xsi:type=\"listRel1:EmployeeSearchBasic\"><listRel1:email operator=\"is\""
						+ " xsi:type=\"urn1:SearchStringField\"><urn1:searchValue>{8}</urn1:searchValue></listRel1:email>"
						+ "</listRel:basic></urn:searchRecord></urn:search></soapenv:Body></soapenv:Envelope>";
				messageFormatedBody = MessageFormat.format(template, netSuiteSDKConn.getWsdlVersion(),
						netSuiteSDKConn.getWsdlVersion(), netSuiteSDKConn.getWsdlVersion(),
						netSuiteSDKConn.getWsdlVersion(), applicationId, StringEscapeUtils.escapeXml(adminEmail), StringEscapeUtils.escapeXml(adminPassword), adminAccountId,
						escapeXml(email));
			} else {
				template = "<soapenv:Envelope xmlns:soapenv=\"http://schemas.xmlsoap.org/soap/envelope/\""
						+ " \nxmlns:urn=\"urn:messages{0}.platform.webservices.netsuite.com\" xmlns:urn1=\"urn:core{1}"
						+ ".platform.webservices.netsuite.com\" xmlns:xsi=\"http://www.w3."
						+ "org/2001/XMLSchema-instance\" xmlns:listRel=\"urn:employees{2}.lists.webservices.netsuite.com\" xmlns:listRel1=\"urn:common{3}.platform.webservices.netsuite.com\"><soapenv:Header> "
						+ "<urn:searchPreferences>\n" + " <urn:bodyFieldsOnly>false</urn:bodyFieldsOnly>\n </urn:searchPreferences>" + "<urn:applicationInfo>"
						+ "<applicationId>{4}</applicationId></urn:applicationInfo><urn:passport>" + "<email>{5}</email><password>{6}</password><account>{7}</account>"
						+ "<urn1:role internalId =''{8}'' ></urn1:role>" + "</urn:passport></soapenv:Header>" + "<soapenv:Body>"
						+ "<urn:search><urn:searchRecord xsi:type=\"listRel:EmployeeSearch\">"
						+ "<listRel:basic xsi:type=\"listRel1:EmployeeSearchBasic\"><listRel1:email " + "operator=\"is\" xsi:type=\"urn1:SearchStringField\">"
						+ "<urn1:searchValue>{9}</urn1:searchValue></listRel1:email>"
						+ "</listRel:basic></urn:searchRecord></urn:search></soapenv:Body></soapenv:Envelope>";
				messageFormatedBody = MessageFormat.format(template, netSuiteSDKConn.getWsdlVersion(),
						netSuiteSDKConn.getWsdlVersion(), netSuiteSDKConn.getWsdlVersion(),
						netSuiteSDKConn.getWsdlVersion(), applicationId, StringEscapeUtils.escapeXml(adminEmail), StringEscapeUtils.escapeXml(adminPassword), adminAccountId,
						adminRoleId, escapeXml(email));
			}
		} else {
			tokenAttributeMap = createTokenBasedAttributes();
			template = "<soapenv:Envelope xmlns:soapenv=\"http://schemas.xmlsoap.org/soap/envelope/\""
					+ " \nxmlns:urn=\"urn:messages{0}.platform.webservices.netsuite.com\" xmlns:urn1=\"urn:core{1}"
					+ ".platform.webservices.netsuite.com\" xmlns:xsi=\"http://www.w3."
					+ "org/2001/XMLSchema-instance\" xmlns:listRel=\"urn:employees{2}.lists.webservices.netsuite.com\" xmlns:listRel1=\"urn:common{3}.platform.webservices.netsuite.com\"><soapenv:Header> "
					+ "<urn:searchPreferences>\n" + " <urn:bodyFieldsOnly>false</urn:bodyFieldsOnly>\n </urn:searchPreferences>"
					+ "<urn:tokenPassport><account>{4}</account><consumerKey>{5}</consumerKey><token>{6}</token>" + "<nonce>{7}</nonce><timestamp>{8}</timestamp>"
					+ "<signature algorithm=''{9}''>{10}</signature></urn:tokenPassport></soapenv:Header><soapenv:Body><urn:search>"
					+ "<urn:searchRecord xsi:type=\"listRel:EmployeeSearch\"><listRel:basic xsi:type=\"listRel1:EmployeeSearchBasic\"><listRel1:email operator=\"is\" "
					+ "xsi:type=\"urn1:SearchStringField\"><urn1:searchValue>{11}</urn1:searchValue></listRel1:email>"
					+ "</listRel:basic></urn:searchRecord></urn:search></soapenv:Body></soapenv:Envelope>";
			messageFormatedBody = MessageFormat.format(template, netSuiteSDKConn.getWsdlVersion(),
					netSuiteSDKConn.getWsdlVersion(), netSuiteSDKConn.getWsdlVersion(), netSuiteSDKConn.getWsdlVersion(),
					adminAccountId, clientId, tokenId, tokenAttributeMap.get("nonce"), tokenAttributeMap.get("timeStamp"),
					"HMAC-SHA256", tokenAttributeMap.get("tokenSignature"), escapeXml(email));
		}

		Map<String, String> schemaAttributemapping = getSchemaAttributeMappingForSOAP();
		endpointConfig = new EndpointConfigBuilder(operationType.toString(), operationType)
				.httpMethod(WebServicesSdkConstants.HTTP_METHOD.POST).url(dataCenterUrl).headers(headers).body(messageFormatedBody)
				.authenticationProvider(new NoAuthentication()).attributeMapping(schemaAttributemapping)
				.rootPath("//platformCore:record").build();
		return endpointConfig;
	}

	/**
	 * Fetch employee data from Netsuite configured instance.
	 * 
	 * @param identity
	 *            String, Unique identity of account to be fetched.
	 * @return Map of attributes of account.
	 * @throws ObjectNotFoundException
	 *             , is thrown when identity does not matched any record in
	 *             Netsuite.
	 * @throws ConnectorException
	 *             , is thrown when any SOAP Fault is returned by Netsuite.
	 */
	Map<String, Object> fetchEmp(String identity) {
		// Gets one employee by internal id. A failed status logs the request and throws
		// ObjectNotFoundException for RCRD_DSNT_EXIST and ConnectorException for any other code.
		// On success the raw XML is parsed too, because populateAccountMap reads custom fields
		// from it and not from the resource. An empty response returns null.
		Map<String, Object> fetchedEmp = null;
		EndpointConfig tcendpointConfig = null;
		List<Resource> resources;
		try {
			tcendpointConfig = createGetEndpointConfig(identity, netSuiteSDKConn.getOperationType());
			resources = executeEndPoint(tcendpointConfig, "fetchEmp(get)");
			if (!Util.isEmpty(resources)) {
				Resource resourcesFromSoap = resources.get(0);
				String status = (String) resourcesFromSoap.get("status");
				if (!Boolean.parseBoolean(status)) {
					logRequestBody(tcendpointConfig);
					String errorCode = (String) resourcesFromSoap.get("errorCode");
					String message = (String) resourcesFromSoap.get("message");
					if ("RCRD_DSNT_EXIST".equals(errorCode)) {
						throw new ObjectNotFoundException(
								"Exception occured in fetchEmp " + errorCode + ":" + message);
					} else {
						throw new ConnectorException("Exception occured in fetchEmp " + errorCode + ":" + message);
					}
				}
				String responseText = null;
				if (tcendpointConfig.getRawResponse() != null) {
					responseText = tcendpointConfig.getRawResponse().getResponse();
				}
				Document doc = XmlUtil.getDocument(responseText, true);
				fetchedEmp = populateAccountMap(resourcesFromSoap, doc, identity);
			}
		} catch (ParseException | ParserConfigurationException | SAXException | IOException e) {
			throw new ConnectorException(e);
		}
		return fetchedEmp;
	}

	/**
	 * Create the endpoint configuration for get comman object.
	 */
	private EndpointConfig createGetEndpointConfig(String userId, String operationType) {
		// The id goes into a single-quoted attribute, since MessageFormat turns internalId=''{6}''
		// into internalId='...', and escapeXml turns an apostrophe into &apos;, so an apostrophe
		// in the id stays inside the attribute value.
		EndpointConfig endpointConfig;
		Map<String, String> headers = new HashMap<String, String>();
		headers.put("Content-Type", "text/xml");
		headers.put("SOAPAction", "get");
		String template;
		String messageFormatedBody = null;
		Map<String, String> tokenAttributeMap;

		if (authType.equals("userCredentials")) {
			if (Util.isNullOrEmpty(adminRoleId)) {
				template = "<soapenv:Envelope xmlns:soapenv=\"http://schemas.xmlsoap.org/soap/envelope/\""
						+ " xmlns:urn=\"urn:messages{0}.platform.webservices.netsuite.com\" "
						+ " xmlns:urn1=\"urn:core" + "{1}" + ".platform.webservices.netsuite.com\" xmlns:xsi=\""
						+ "http://www.w3.org/2001/XMLSchema-instance\"><soapenv:Header> "
						+ "<urn:searchPreferences>\n" + " <urn:bodyFieldsOnly>false</urn:bodyFieldsOnly>\n </urn:searchPreferences>"
						+ "<urn:applicationInfo><applicationId>{2}</applicationId></urn:applicationInfo><urn:passport>"
						+ "<email>{3}</email><password>{4}</password><account>{5}</account>"
						+ "</urn:passport></soapenv:Header><soapenv:Body><urn:get><urn:baseRef type=\"employee\""
						+ " internalId=''{6}'' xsi:type=\"urn1:RecordRef\"></urn:baseRef></urn:get>"
						+ "</soapenv:Body></soapenv:Envelope>";
				messageFormatedBody = MessageFormat.format(template, netSuiteSDKConn.getWsdlVersion(),
						netSuiteSDKConn.getWsdlVersion(), applicationId, StringEscapeUtils.escapeXml(adminEmail), StringEscapeUtils.escapeXml(adminPassword), adminAccountId,
						escapeXml(userId));
			} else {
				template = "<soapenv:Envelope xmlns:soapenv=\"http://schemas.xmlsoap.org/soap/envelope/\""
						+ " xmlns:urn=\"urn:messages{0}.platform.webservices.netsuite.com\" "
						+ " xmlns:urn1=\"urn:core" + "{1}" + ".platform.webservices.netsuite.com\" xmlns:xsi=\""
						+ "http://www.w3.org/2001/XMLSchema-instance\"><soapenv:Header> "
						+ "<urn:searchPreferences>\n" + " <urn:bodyFieldsOnly>false</urn:bodyFieldsOnly>\n </urn:searchPreferences>"
						+ "<urn:applicationInfo><applicationId>{2}</applicationId></urn:applicationInfo><urn:passport>"
						+ "<email>{3}</email><password>{4}</password><account>{5}</account>"
						+ "<urn1:role internalId =''{6}'' ></urn1:role>"
						+ "</urn:passport></soapenv:Header><soapenv:Body><urn:get><urn:baseRef type=\"employee\""
						+ " internalId=''{7}'' xsi:type=\"urn1:RecordRef\"></urn:baseRef></urn:get>"
						+ "</soapenv:Body></soapenv:Envelope>";
				messageFormatedBody = MessageFormat.format(template, netSuiteSDKConn.getWsdlVersion(),
						netSuiteSDKConn.getWsdlVersion(), applicationId, StringEscapeUtils.escapeXml(adminEmail), StringEscapeUtils.escapeXml(adminPassword), adminAccountId,
						adminRoleId, escapeXml(userId));
			}
		} else {
			tokenAttributeMap = createTokenBasedAttributes();
			template = "<soapenv:Envelope xmlns:soapenv=\"http://schemas.xmlsoap.org/soap/envelope/\""
					+ " xmlns:urn=\"urn:messages{0}.platform.webservices.netsuite.com\" "
					+ " xmlns:urn1=\"urn:core" + "{1}" + ".platform.webservices.netsuite.com\" xmlns:xsi=\""
					+ "http://www.w3.org/2001/XMLSchema-instance\"><soapenv:Header> <urn:searchPreferences>\n"
					+ " <urn:bodyFieldsOnly>false</urn:bodyFieldsOnly>\n </urn:searchPreferences><urn:tokenPassport>"
					+ "<account>{2}</account><consumerKey>{3}</consumerKey><token>{4}</token><nonce>{5}</nonce>"
					+ "<timestamp>{6}</timestamp><signature algorithm=''{7}''>{8}</signature></urn:tokenPassport>"
					+ "</soapenv:Header><soapenv:Body><urn:get><urn:baseRef type=\"employee\" internalId=''{9}''" + " xsi:type=\"urn1:RecordRef\"></urn:baseRef></urn:get>"
					+ "</soapenv:Body></soapenv:Envelope>";
			messageFormatedBody = MessageFormat.format(template, netSuiteSDKConn.getWsdlVersion(),
					netSuiteSDKConn.getWsdlVersion(), adminAccountId, clientId, tokenId,
					tokenAttributeMap.get("nonce"), tokenAttributeMap.get("timeStamp"),
					"HMAC-SHA256", tokenAttributeMap.get("tokenSignature"),
					escapeXml(userId));
		}

		// These error paths are relative to readResponse; createEndPointForGetSOAPRequest adds the
		// same keys with // paths that search the whole response.
		Map<String, String> schemaAttributemapping = getSchemaAttributeMappingForGET();
		schemaAttributemapping.put("errorCode", "platformCore:status/platformCore:statusDetail/platformCore:code");
		schemaAttributemapping.put("message", "platformCore:status/platformCore:statusDetail/platformCore:message");
		endpointConfig = new EndpointConfigBuilder(operationType.toString(), operationType)
				.httpMethod(WebServicesSdkConstants.HTTP_METHOD.POST).url(dataCenterUrl).headers(headers).body(messageFormatedBody)
				.authenticationProvider(new NoAuthentication()).attributeMapping(schemaAttributemapping)
				.rootPath("//readResponse").build();
		return endpointConfig;
	}

	/**
	 * Encode a value for use as XML text or attribute content.
	 */
	private static String escapeXml(String value) {
		// Replaces the five XML special characters one character at a time, so O'Neil becomes
		// O&apos;Neil and x<y becomes x&lt;y. A null value returns null.
		if (value == null) {
			return null;
		}
		// Capacity is only a starting size, since each entity grows the text. For example, "a&b"
		// (3 chars) becomes "a&amp;b" (7 chars).
		StringBuilder sb = new StringBuilder(value.length());
		for (char c : value.toCharArray()) {
			switch (c) {
			case '&':
				sb.append("&amp;");
				break;
			case '<':
				sb.append("&lt;");
				break;
			case '>':
				sb.append("&gt;");
				break;
			case '"':
				sb.append("&quot;");
				break;
			case '\'':
				sb.append("&apos;");
				break;
			default:
				sb.append(c);
			}
		}
		return sb.toString();
	}

	/**
	 * Prepare account Map from soap response.
	 *
	 * @param resourcesFromSoap
	 *            the SOAP resource
	 * @param doc
	 *            the document
	 * @param interanalId
	 *            the internal id of the employee
	 * @return the Map
	 * @throws ParseException
	 *             the parse exception
	 */
	private Map<String, Object> populateAccountMap(Resource resourcesFromSoap, Document doc, String interanalId)
			throws ParseException {
		// Copies each known attribute only when present, so absent ones get no key. DateOfBirth
		// and DateOfHiring are always set after reformatting by getFormatedDate, to null when
		// missing. isInactive 'true' gives *disabled* true and any other present value false.
		// Groups is added after the debug log, so the logged map omits roles, and custom fields
		// are added only when the connector has a server custom field map.
		Map<String, Object> employeeAcctMap = new HashMap<>();
		Optional.ofNullable(resourcesFromSoap.get("Type")).ifPresent(empType -> {
			employeeAcctMap.put("Type", empType);
		});
		Optional.ofNullable(resourcesFromSoap.get("EmpID")).ifPresent(empID -> {
			employeeAcctMap.put("EmpID", empID);
		});
		Optional.ofNullable(resourcesFromSoap.get("InternalID")).ifPresent(interanlId -> {
			employeeAcctMap.put("InternalID", interanlId);
		});
		Optional.ofNullable(resourcesFromSoap.get("EmployeeStatus")).ifPresent(status -> {
			employeeAcctMap.put("EmployeeStatus", status);
		});
		Optional.ofNullable(resourcesFromSoap.get("Email")).ifPresent(email -> {
			employeeAcctMap.put("Email", email);
		});
		Optional.ofNullable(resourcesFromSoap.get("Initial")).ifPresent(initails -> {
			employeeAcctMap.put("Initial", initails);
		});
		Optional.ofNullable(resourcesFromSoap.get("OfficePhoneNumber")).ifPresent(officePhone -> {
			employeeAcctMap.put("OfficePhoneNumber", officePhone);
		});
		Optional.ofNullable(resourcesFromSoap.get("HomePhoneNumber")).ifPresent(homePhone -> {
			employeeAcctMap.put("HomePhoneNumber", homePhone);
		});
		Optional.ofNullable(resourcesFromSoap.get("MobilePhoneNumber")).ifPresent(mobilePhone -> {
			employeeAcctMap.put("MobilePhoneNumber", mobilePhone);
		});
		Optional.ofNullable(resourcesFromSoap.get("Department")).ifPresent(department -> {
			employeeAcctMap.put("Department", department);
		});
		Optional.ofNullable(resourcesFromSoap.get("Class")).ifPresent(empClass -> {
			employeeAcctMap.put("Class", empClass);
		});
		Optional.ofNullable(resourcesFromSoap.get("BillingClass")).ifPresent(billingClass -> {
			employeeAcctMap.put("BillingClass", billingClass);
		});
		Optional.ofNullable(resourcesFromSoap.get("GlobalSubscriptionStatus")).ifPresent(globalStatus -> {
			employeeAcctMap.put("GlobalSubscriptionStatus", globalStatus);
		});
		Optional.ofNullable(resourcesFromSoap.get("SocialSecurityNumber")).ifPresent(ssn -> {
			employeeAcctMap.put("SocialSecurityNumber", ssn);
		});
		Optional.ofNullable(resourcesFromSoap.get("TimeApprover")).ifPresent(timeApprover -> {
			employeeAcctMap.put("TimeApprover", timeApprover);
		});
		Optional.ofNullable(resourcesFromSoap.get("Supervisor")).ifPresent(supervisor -> {
			employeeAcctMap.put("Supervisor", supervisor);
		});
		Optional.ofNullable(resourcesFromSoap.get("JobTitle")).ifPresent(jobTitle -> {
			employeeAcctMap.put("JobTitle", jobTitle);
		});
		Optional.ofNullable(resourcesFromSoap.get("jobDescription")).ifPresent(jobDesc -> {
			employeeAcctMap.put("jobDescription", jobDesc);
		});
		Optional.ofNullable(resourcesFromSoap.get("Fax")).ifPresent(fax -> {
			employeeAcctMap.put("Fax", fax);
		});
		employeeAcctMap.put("DateOfBirth", getFormatedDate((String) resourcesFromSoap.get("DateOfBirth")));
		employeeAcctMap.put("DateOfHiring", getFormatedDate((String) resourcesFromSoap.get("DateOfHiring")));
		Optional.ofNullable(resourcesFromSoap.get("isInactive")).ifPresent(isInactive -> {
			if (Boolean.parseBoolean((String) isInactive)) {
				employeeAcctMap.put("*disabled*", true);
			} else {
				employeeAcctMap.put("*disabled*", false);
			}
		});
		log.debug(() -> {
			return new StringBuilder("Employee ").append(employeeAcctMap.get("EmpID")).append(" data:-")
					.append(employeeAcctMap).toString();
		});
		Optional.ofNullable(resourcesFromSoap.get("Groups")).ifPresent(roleList -> {
			employeeAcctMap.put("Groups", (roleList instanceof ArrayList) ? (ArrayList) roleList : roleList);
		});
		if (netSuiteSDKConn.getServerCustEntMap() != null) {
			fetchCustomAttribute(doc, employeeAcctMap, interanalId);
		}
		return employeeAcctMap;
	}

	/**
	 * This method converts the date to MM/dd/yyyy format.
	 *
	 * @param responseDate
	 *            the Date
	 * @return Date as MM/dd/yyyy format
	 * @throws ParseException
	 *             throw ParseException
	 */
	private String getFormatedDate(String responseDate) throws ParseException {
		// Parses text of the form yyyy-MM-dd'T'HH:mm:ss.SSSXXX, milliseconds and offset included,
		// and prints only the day as seen in the PST zone, which Java maps to Los Angeles time;
		// 01:30 at offset Z therefore prints the previous day. Text without milliseconds or an
		// offset throws ParseException, which callers wrap in ConnectorException. Null gives null.
		String formatedDate = null;
		if (responseDate != null) {
			Date date = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSSXXX").parse(responseDate);
			SimpleDateFormat fm = new SimpleDateFormat("MM/dd/yyyy");
			fm.setTimeZone(TimeZone.getTimeZone("PST"));
			formatedDate = fm.format(date);
		}
		return formatedDate;
	}

  /**
   * Retrieves schema attribute mapping for GET operation. Maps schema
   * attribute names to XML response paths. This mapping is used to parse the
   * GET response.
   *
   * @return Map of attribute names to XML response paths
   */
  private Map<String, String> getSchemaAttributeMappingForGET() {
    // Paths are relative to readResponse. Unlike the search mapping this one reads status,
    // InternalID and GiveAccess and has no RoleName; the Groups path yields the role internal ids
    // that getEmpDetailUsingInternalId and populateAccountMap use.
    Map<String, String> getAttMapping = new HashMap<>();
    getAttMapping.put("status", "platformCore:status/@isSuccess");
    getAttMapping.put("InternalID", "tempns1:record/@internalId");
    getAttMapping.put("EmpID", "tempns1:record/listEmp:entityId");
    getAttMapping.put("Email", "tempns1:record/listEmp:email");
    getAttMapping.put("GiveAccess", "tempns1:record/listEmp:giveAccess");
    getAttMapping.put("Initial", "tempns1:record/listEmp:initials");
    getAttMapping.put("OfficePhoneNumber", "tempns1:record/listEmp:officePhone");
    getAttMapping.put("HomePhoneNumber", "tempns1:record/listEmp:homePhone");
    getAttMapping.put("MobilePhoneNumber", "tempns1:record/listEmp:mobilePhone");
    getAttMapping.put("Department", "tempns1:record/listEmp:department/platformCore:name");
    getAttMapping.put("Class", "tempns1:record/listEmp:class/platformCore:name");
    getAttMapping.put("GlobalSubscriptionStatus", "tempns1:record/listEmp:globalSubscriptionStatus");
    getAttMapping.put("SocialSecurityNumber", "tempns1:record/listEmp:socialSecurityNumber");
    getAttMapping.put("Supervisor", "tempns1:record/listEmp:supervisor/platformCore:name");
    getAttMapping.put("Type", "tempns1:record/listEmp:employeeType/platformCore:name");
    getAttMapping.put("DateOfBirth", "tempns1:record/listEmp:birthDate");
    getAttMapping.put("DateOfHiring", "tempns1:record/listEmp:hireDate");
    getAttMapping.put("JobTitle", "tempns1:record/listEmp:title");
    getAttMapping.put("jobDescription", "tempns1:record/listEmp:jobDescription");
    getAttMapping.put("EmployeeStatus", "tempns1:record/listEmp:employeeStatus/platformCore:name");
    getAttMapping.put("Fax", "tempns1:record/listEmp:fax");
    getAttMapping.put("isInactive", "tempns1:record/listEmp:isInactive");
    getAttMapping.put("Groups", "tempns1:record/listEmp:rolesList/listEmp:roles/listEmp:selectedRole/@internalId");
    getAttMapping.put("customID", "tempns1:record/listEmp:customFieldList/platformCore:customField/@internalId");
    getAttMapping.put("customValue", "tempns1:record/listEmp:customFieldList/platformCore:customField/platformCore:value");
    getAttMapping.put("customType", "tempns1:record/listEmp:customFieldList/platformCore:customField/@xsi:type");
    getAttMapping.put("TimeApprover","tempns1:record/listEmp:timeApprover/platformCore:name");
    return getAttMapping;
  }

  /**
   * Retrieves schema attribute mapping for SOAP/XML operations. Maps schema
   * attribute names to SOAP response XML paths.
   *
   * @return Map of attribute names to SOAP XML paths
   */
  private Map<String, String> getSchemaAttributeMappingForSOAP() {
    // Paths are relative to each record element. There is no status key, so
    // checkResponseIfRetryRequired does not retry these results on status; only exceptions can
    // lead to a retry.
    Map<String, String> searchAttrMapping = new HashMap<>();
    searchAttrMapping.put("EmpID", "listEmp:entityId");
    searchAttrMapping.put("Email", "listEmp:email");
    searchAttrMapping.put("Initial", "listEmp:initials");
    searchAttrMapping.put("OfficePhoneNumber", "listEmp:officePhone");
    searchAttrMapping.put("HomePhoneNumber", "listEmp:homePhone");
    searchAttrMapping.put("MobilePhoneNumber", "listEmp:mobilePhone");
    searchAttrMapping.put("Department", "listEmp:department/platformCore:name");
    searchAttrMapping.put("Class", "listEmp:class/platformCore:name");
    searchAttrMapping.put("GlobalSubscriptionStatus", "listEmp:globalSubscriptionStatus");
    searchAttrMapping.put("SocialSecurityNumber", "listEmp:socialSecurityNumber");
    searchAttrMapping.put("Supervisor", "listEmp:supervisor/platformCore:name");
    searchAttrMapping.put("Type", "listEmp:employeeType/platformCore:name");
    searchAttrMapping.put("DateOfBirth", "listEmp:birthDate");
    searchAttrMapping.put("DateOfHiring", "listEmp:hireDate");
    searchAttrMapping.put("JobTitle", "listEmp:title");
    searchAttrMapping.put("jobDescription", "listEmp:jobDescription");
    searchAttrMapping.put("EmployeeStatus", "listEmp:employeeStatus/platformCore:name");
    searchAttrMapping.put("Fax", "listEmp:fax");
    searchAttrMapping.put("isInactive", "listEmp:isInactive");
    searchAttrMapping.put("customID", "listEmp:customFieldList/platformCore:customField/@internalId");
    searchAttrMapping.put("customValue", "listEmp:customFieldList/platformCore:customField/platformCore:value");
    searchAttrMapping.put("customType", "listEmp:customFieldList/platformCore:customField/@xsi:type");
    searchAttrMapping.put("Groups", "listEmp:rolesList/listEmp:roles/listEmp:selectedRole/@internalId");
    searchAttrMapping.put("RoleName", "listEmp:rolesList/listEmp:roles/listEmp:selectedRole/platformCore:name");
    searchAttrMapping.put("TimeApprover","listEmp:timeApprover/platformCore:name");
    return searchAttrMapping;
  }
  
  /**
   * Fetches page iteratePage of the search whose searchId the last search page stored, so
   * searchEmployee must run first. Results go through createROMap, which may end paging; unlike
   * searchEmployee, an empty response just returns null.
   */
  public Map<String, Map<String,Object>> searchMore(int iteratePage, boolean isGroup) {
    Map<String, Map<String,Object>> resultMap = null;
    // Create endpoint configuration for searchMoreWithId SOAP operation
    EndpointConfig tcEndpoint = createSearchWithIdEndpointConfig(netSuiteSDKConn.getOperationType(), iteratePage);
    // Execute SOAP request to search Employee in NetSuite using Connector SDK
    List<Resource> resourcesFromSoap = executeEndPoint(tcEndpoint, "searchMore with " + (isGroup ? "Group Aggregation" : "Account Aggregation"));
    if (!Util.isEmpty(resourcesFromSoap)) {
      // Transform search results into RO Map format
      resultMap = createROMap(resourcesFromSoap, tcEndpoint, iteratePage, isGroup);
    }
    return resultMap;
  }

  /**
   * Creates endpoint configuration for searchMoreWithId SOAP operation.
   * searchMoreWithId retrieves additional pages of search results.
   *
   * @param operationType The operation type identifier
   * @param iteratePage The page number to retrieve
   * @return EndpointConfig configured for searchMoreWithId operation
   */
  private EndpointConfig createSearchWithIdEndpointConfig(String operationType, int iteratePage) {
    // Same mapping and record root as the first search page, so createROMap treats every page
    // alike.
    Map<String, String> headers = new HashMap<>();
    headers.put("Content-Type", "text/xml");
    headers.put("SOAPAction", "searchMoreWithId");
    // Build SOAP XML body for searchMoreWithId operation
    String messageFormatedBody = createMessageFormatedBodyForSearchMoreWithId(iteratePage);
    Map<String, String> schemaAttributemapping = getSchemaAttributeMappingForSOAP();
    return new EndpointConfigBuilder(operationType.toString(), operationType)
            .httpMethod(WebServicesSdkConstants.HTTP_METHOD.POST)
            .url(dataCenterUrl)
            .headers(headers)
            .body(messageFormatedBody)
            .authenticationProvider(new NoAuthentication())
            .attributeMapping(schemaAttributemapping)
            .rootPath("//platformCore:record")
            .build();
  }

  /**
   * Creates the SOAP XML body for searchMoreWithId operation.
   * Constructs proper SOAP envelope with authentication headers.
   *
   * @param iteratePage The page number to retrieve
   * @return Formatted SOAP XML string
   */
  private String createMessageFormatedBodyForSearchMoreWithId(int iteratePage) {
    // searchId and the page index are inserted as text; String.valueOf keeps MessageFormat from
    // writing page 1000 as 1,000. The page size header repeats the one sent for the first page.
    String messageFormatedBody;
    if (authType.equals("userCredentials")) {
      if(Util.isNullOrEmpty(adminRoleId)) {
        messageFormatedBody = MessageFormat.format("<soapenv:Envelope xmlns:soapenv=\"http://schemas.xmlsoap.org/soap/envelope/\" \nxmlns:urn=\"urn:messages{0}.platform.webservices.netsuite.com\" xmlns:urn1=\"urn:core{1}.platform.webservices.netsuite.com\" xmlns:xsi=\"http://www.w3.org/2001/XMLSchema-instance\" xmlns:listRel=\"urn:employees{2}.lists.webservices.netsuite.com\" xmlns:listRel1=\"urn:common{3}.platform.webservices.netsuite.com\"><soapenv:Header><urn:searchPreferences>\n <urn:pageSize>{4}</urn:pageSize>\n <urn:bodyFieldsOnly>false</urn:bodyFieldsOnly>\n </urn:searchPreferences><urn:applicationInfo><applicationId>{5}</applicationId></urn:applicationInfo><urn:passport><email>{6}</email><password>{7}</password><account>{8}</account></urn:passport></soapenv:Header><soapenv:Body> <urn:searchMoreWithId>\n         <urn:searchId>{9}</urn:searchId>\n         <urn:pageIndex>{10}</urn:pageIndex>\n      </urn:searchMoreWithId></soapenv:Body></soapenv:Envelope>", netSuiteSDKConn.getWsdlVersion(),netSuiteSDKConn.getWsdlVersion(), netSuiteSDKConn.getWsdlVersion(), netSuiteSDKConn.getWsdlVersion(), String.valueOf(pageSize), applicationId, StringEscapeUtils.escapeXml(adminEmail), StringEscapeUtils.escapeXml(adminPassword), adminAccountId, searchId, String.valueOf(iteratePage));
      }
      else {
        messageFormatedBody = MessageFormat.format("<soapenv:Envelope xmlns:soapenv=\"http://schemas.xmlsoap.org/soap/envelope/\" \nxmlns:urn=\"urn:messages{0}.platform.webservices.netsuite.com\" xmlns:urn1=\"urn:core{1}.platform.webservices.netsuite.com\" xmlns:xsi=\"http://www.w3.org/2001/XMLSchema-instance\" xmlns:listRel=\"urn:employees{2}.lists.webservices.netsuite.com\" xmlns:listRel1=\"urn:common{3}.platform.webservices.netsuite.com\"><soapenv:Header><urn:searchPreferences>\n <urn:pageSize>{4}</urn:pageSize>\n <urn:bodyFieldsOnly>false</urn:bodyFieldsOnly>\n </urn:searchPreferences><urn:applicationInfo><applicationId>{5}</applicationId></urn:applicationInfo><urn:passport><email>{6}</email><password>{7}</password><account>{8}</account><urn1:role internalId =''{9}'' ></urn1:role></urn:passport></soapenv:Header><soapenv:Body> <urn:searchMoreWithId>\n         <urn:searchId>{10}</urn:searchId>\n         <urn:pageIndex>{11}</urn:pageIndex>\n      </urn:searchMoreWithId></soapenv:Body></soapenv:Envelope>", netSuiteSDKConn.getWsdlVersion(),netSuiteSDKConn.getWsdlVersion(), netSuiteSDKConn.getWsdlVersion(), netSuiteSDKConn.getWsdlVersion(), String.valueOf(pageSize), applicationId, StringEscapeUtils.escapeXml(adminEmail), StringEscapeUtils.escapeXml(adminPassword), adminAccountId, adminRoleId, searchId, String.valueOf(iteratePage));
      }
    }
    else {
      Map<String, String> tokenAttributeMap = createTokenBasedAttributes();

      messageFormatedBody = MessageFormat.format("<soapenv:Envelope xmlns:soapenv=\"http://schemas.xmlsoap.org/soap/envelope/\" \nxmlns:urn=\"urn:messages{0}.platform.webservices.netsuite.com\" xmlns:urn1=\"urn:core{1}.platform.webservices.netsuite.com\" xmlns:xsi=\"http://www.w3.org/2001/XMLSchema-instance\" xmlns:listRel=\"urn:employees{2}.lists.webservices.netsuite.com\" xmlns:listRel1=\"urn:common{3}.platform.webservices.netsuite.com\"><soapenv:Header><urn:searchPreferences>\n <urn:pageSize>{4}</urn:pageSize>\n <urn:bodyFieldsOnly>false</urn:bodyFieldsOnly>\n </urn:searchPreferences><urn:tokenPassport><account>{5}</account><consumerKey>{6}</consumerKey><token>{7}</token><nonce>{8}</nonce><timestamp>{9}</timestamp><signature algorithm=''{10}''>{11}</signature></urn:tokenPassport></soapenv:Header><soapenv:Body> <urn:searchMoreWithId>\n         <urn:searchId>{12}</urn:searchId>\n         <urn:pageIndex>{13}</urn:pageIndex>\n</urn:searchMoreWithId></soapenv:Body></soapenv:Envelope>",
              netSuiteSDKConn.getWsdlVersion(),netSuiteSDKConn.getWsdlVersion(), netSuiteSDKConn.getWsdlVersion(), netSuiteSDKConn.getWsdlVersion(), String.valueOf(pageSize),
              adminAccountId, clientId, tokenId, tokenAttributeMap.get("nonce"),
              tokenAttributeMap.get("timeStamp"),
              "HMAC-SHA256", tokenAttributeMap.get("tokenSignature"), searchId, String.valueOf(iteratePage));
    }
    return messageFormatedBody;
  }


	/**
	 * Error message of the last update, cleared when the Employee has access.
	 */
	private String updateErrorMessage = null;
	/**
	 * Field holds internal ID of the employee added or updated on netsuite server.
	 */
	private String internalID = null;

	/** The internal id of the employee the last add or update wrote. */
	public String getInternalID() {
		return internalID;
	}

	public String getUpdateErrorMessage() {
		return updateErrorMessage;
	}

	/**
	 *List of custom item from Identity IQ
	 */
	private List iiqList;

	/**
	 * Adds or updates an Employee with Employee identifier and List of Objects and boolean flag
	 * indicating if it is an add operation or update.
	 *
	 * For an add this method instantiates a new empty Employee object, for an update it fetches
	 * the existing Employee, and then calls {@link #setEmployeeAttributes(String, List, Employee, boolean)}
	 *
	 * @param nativeIdentifier Employee Identifier
	 * @param items List of Objects ( Item)
	 * @param isAddOperation boolean flag indicating if it is an add or update operation
	 */

	@SuppressWarnings("unchecked")
	public void setEmployee(String nativeIdentifier, List<Item> items, boolean isAddOperation){

		// For an update the current employee is fetched first, and an employee without access who
		// is being given roles must also receive an email, or already have one, and a password.
		// setEmployeeAttributes then fills the Employee, which is sent as an add or an update. A
		// failed status logs the request and throws ObjectNotFoundException whatever the error
		// code; an empty response skips the check.
		Employee emp = null;
		if (!(isAddOperation)) {
			emp = getEmpDetailUsingInternalId(nativeIdentifier);
			if(Objects.isNull(emp)) {
				throw new ObjectNotFoundException("Employee ["+nativeIdentifier+"] not found on server");
			}
			if(!(emp.isGiveAccess())){    //If Employee do not have access permission
				log.warn(() -> "Currently the account ["+nativeIdentifier+"] does not have access permissions to netsuite server as Employee do not have any Roles Assign");
				if(checkIfPasswordAndEmailIsEmpty(items,emp))
					throw new ConnectorException("Email and Password should be set if assigning Role to an Employee first time ");
			}
		}else{
			emp = new Employee();
		}
		setEmployeeAttributes(nativeIdentifier, items, emp, isAddOperation);

		Resource
		response = null;
		EndpointConfig endPoint = null;


		if(isAddOperation) {
			log.debug(() -> "Creating a New Employee on NetSuite");
			endPoint = createEndPointForAddSOAPRequest(emp);
			List resList = executeEndPoint(endPoint, "setEmployee --> AddOperation");
			response = !Util.isEmpty(resList) ? (Resource) resList.get(0) : null;
			// internalID takes the id the add response reports and stays unchanged when no
			// response came back.
			if( response != null )
				internalID = Util.otos(response.get("internalId"));
		} else {
			log.debug(() -> "Updating an existing Employee "+nativeIdentifier+" on NetSuite");
			endPoint = createEndPointForUpdateSOAPRequest(emp);
			List resList = executeEndPoint(endPoint, "setEmployee --> UpdateOperation");
			response = !Util.isEmpty(resList) ? (Resource) resList.get(0) : null;
			// For an update the id is recorded before the status is checked, so it is set even
			// when the update then fails.
			internalID = nativeIdentifier;
		}
		if( response != null ) {
			if (!(Util.otob(response.get("status")))) {
				logRequestBody(endPoint);
				String errorCode = (String)response.get("errorCode");
				String message = (String)response.get("message");
				throw new ObjectNotFoundException("Exception occured in setEmployee "+errorCode+":"+message);
			} else {
				log.debug(() -> "Employee id is "+internalID);
				if (!isAddOperation && (Objects.nonNull(emp)) && (emp.isGiveAccess())){
					log.debug(() -> "Employee has access to netsuite server");
					updateErrorMessage = null;
				}
			}

		}
	}

	/**
	 * Return false if no Groups or an empty Groups list is given; otherwise return true if the password is
	 * empty or the email is empty both in the items and on the Employee.
	 */
	@Untraced
	private boolean checkIfPasswordAndEmailIsEmpty(List<Item> itemList,Employee emp) {
		// For example, Groups [3] with a password but no Email item, for an employee with no
		// email, returns true; Groups [3] with an email but no password returns true as well.
		String email = null,password = null;
		List<String> grouplist = null;
		if (itemList != null) {
			for (Item item : itemList) {
				if (item.getName() != null) {
					if ("Email".equals(item.getName())) {
						email = Util.otos(item.getValue());
					} else if ("*password*".equals(item.getName()) || "password".equals(item.getName())) {
						password = Util.otos(item.getValue());
					}else if("Groups".equals(item.getName())) {
						grouplist = Util.otol(item.getValue());
					}
				}
			}
		}
		// No Groups item, or an empty Groups list, assigns no Role, so Email and Password are not
		// required then.
		if(Util.isEmpty(grouplist)){
			return false;
		}
		if((Util.isEmpty(email) && Util.isEmpty(emp.getEmail())) || (Util.isEmpty(password))) return true;
		return false;
	}

	/**
	 * Method called from {@link #setEmployee(String, List, boolean)} if any exception occurred
	 * during the operation this would print the request to logs.
	 *
	 * @param endPoint : EndpointConfig containing the request to be processed
	 */
	private void logRequestBody(EndpointConfig endPoint) {
		// Logs the operation type, the SOAPAction and the body with fields masked by
		// NetsuiteStatisticMeter; callers use it after a response with a failed status.
		String requestBody = endPoint.getRequestConfig().getBody().toString();
		String soapAction = endPoint.getRequestConfig().getHeaders().get("SOAPAction");
		log.error(() -> "Exception occurred in "+netSuiteSDKConn.getOperationType()+" "+soapAction+" SOAP Request logged : \n"+NetsuiteStatisticMeter.getSoapRequestWithMaskedFields(requestBody));
	}

	/**
	 * Method called from {@link #setEmployee(String, List, boolean)} to set Employee attribute names
	 * and values from List of Items obtained from Identity IQ.
	 * For a remove operation it stores the roles and operation in roleMap;
	 * for an add or set operation it sets the Employee attributes, collects the roles in roleMap
	 * and fills the custom attribute map.
	 * It then processes the roleMap for the remove, add/set or mixed case and finally sets
	 * the custom attributes if any.
	 *
	 *
	 * @param employeeID : Employee Identifier
	 * @param items : List of Item obtained from Identity IQ (IIQ)
	 * @param emp : Employee instance to be updated.
	 * @param isAdd : boolean flag indicating add operation or update
	 * @throws IllegalArgumentException for unknown operation.
	 */

	public void setEmployeeAttributes(String employeeID, List<Item> items, Employee emp, boolean isAdd){
		// Items with a null value are skipped. Add and Set items set attributes, roles and custom
		// values through addOrSetOperation; Remove items only record roles, and any other
		// operation, null included, throws IllegalArgumentException. The set of operations seen
		// then picks the role handling: only Remove strips roles, only Add or Set replace the role
		// list with the collected ones, and a mix merges them in addRemoveEmployeeRoles.
		boolean isRemoveOper = false;
		Map<String,Item.Operation> roleMap = new HashMap<String,Item.Operation>();
		Set<Item.Operation> operations = new HashSet<Item.Operation>();

		iiqList = netSuiteSDKConn.getIiqCustomAttributeList();
		Map<String, String> customItemMap = new HashMap<String, String>();
		for (Item item : items) {


			String itemName = item.getName();
			Object value = item.getValue();
			Item.Operation operation = item.getOperation();


			if (value == null) {
				String msgToLog = "Item name <" + itemName + "> ignored ...";
				log.debug(() -> msgToLog);
				continue;
			}
			// Password items skip this debug line so their value is not written to it.
			if(itemName.equals("*password*") || itemName.equalsIgnoreCase("password")) {

			}else {
				String msgToLog = "Item name <" + itemName + "> value  <" + value + ">" + " operation " + operation;
				log.debug(() -> msgToLog);
			}

			if (operation == Item.Operation.Add || operation == Item.Operation.Set) {
				operations.add(operation);
				addOrSetOperation(emp,itemName, value, customItemMap, roleMap, operation);
			} else if (operation == Item.Operation.Remove) {
				isRemoveOper = true;
				operations.add(operation);
				removeOperation(itemName, value, roleMap, operation);
			} else {
				throw new IllegalArgumentException("Unknown operation: " + operation);
			}
		}
		// A Remove of any item, not only Groups, counts as Remove here. For example, Groups Add
		// [3] with Groups Remove [5] give operations Add and Remove and reach the mixed branch
		// below.
		if(isRemoveOper && operations.size()==1 && operations.contains(Item.Operation.Remove)) {
			log.debug(() -> "Invoked for remove request .. ");
			removeEmployeeRoles(roleMap, emp);
		}else if(!isRemoveOper && !Util.isEmpty(operations) && (operations.contains(Item.Operation.Add) || operations.contains(Item.Operation.Set))) {
			log.debug(() -> "Invoked for add/modify request .. ");
			// With only non-Groups items the role map is empty, and the employee's roles become an
			// empty list.
			emp.setRoles(roleMap.keySet().stream().collect(Collectors.toList()));
			log.debug(() -> "Invoked for add/modify request completed");
		}
		else if(operations.size()>1 && operations.contains(Item.Operation.Remove) && (operations.contains(Item.Operation.Add) || operations.contains(Item.Operation.Set))) {
			log.debug(() -> "Invoked for add and modify request .. ");
			addRemoveEmployeeRoles(roleMap,emp);
		}

		if (iiqList != null) {
			setEmployeeCustomAttr(emp,customItemMap);
		}
	}

	/**Method to process Remove operation.
	 * This Method internally calls {@link #createRoleAndOperationMap(List, Map, Item.Operation)}
	 *
	 * @param itemName
	 * @param value
	 * @param roleMap
	 * @param operation
	 */
	private void removeOperation(String itemName, Object value, Map<String, Item.Operation> roleMap, Item.Operation operation) {
		// Only Groups values are recorded; a Remove of any other attribute adds nothing to the
		// request.
		log.debug(() -> "Inside Remove Operation");

		if(itemName.equalsIgnoreCase("Groups")) {
			List<String> groupListForEmployee = Util.otol(value);
			createRoleAndOperationMap(groupListForEmployee,roleMap,operation);
		}
	}

	/**
	 * Method called from {@link #setEmployeeAttributes(String, List, Employee, boolean)}
	 * for Add and Set operation.
	 *
	 * @param emp : Employee instance
	 * @param itemName : Item Name
	 * @param value : Value for Item Name
	 * @param customItemMap : Map of custom item map
	 * @param roleMap : Map role map
	 * @param operation : Operation to perform
	 */
	private void addOrSetOperation(Employee emp, String itemName, Object value, Map<String, String> customItemMap, Map<String, Item.Operation> roleMap, Item.Operation operation) {
		// Groups go to the role map and other names to setEmpAttribute; every item, Groups
		// included, is also offered to fillCustomAttributes.
		if(itemName.equalsIgnoreCase("Groups")) {
			List<String> groupListForEmployee = Util.otol(value);
			createRoleAndOperationMap(groupListForEmployee,roleMap,operation);
		}else {
			setEmpAttribute(emp,itemName,value);
		}
		fillCustomAttributes(itemName, value, customItemMap);
	}


  /**
   * Remove employee's roles. Iterates the employee role list and removes every role that is
   * contained in the role map. After removing, checks whether the employee still has roles; if not,
   * sets GiveAccess of the employee to false. Finally sets the ReplaceAll property to true.
   *
   * @param roleMap
   * ContainsMap role with Operation
   * @param emp
   * Employee object
   */
  private void removeEmployeeRoles(Map<String, Item.Operation> roleMap, Employee emp) {
    // For example, roles [3, 5, 7] with 5 in the role map leave [3, 7]; removing all three leaves
    // none, so giveAccess becomes false and the general update branch sends giveAccess false
    // instead of a role list. getRoles must return a list that allows removal.
    Iterator currentRoleIterator = emp.getRoles().iterator();

    while (currentRoleIterator.hasNext()) {
      String roleName = (String) currentRoleIterator.next();

      if (roleMap.containsKey(roleName)) {
        currentRoleIterator.remove();
      }
    }

    if (emp.getRoles().isEmpty()) {
      emp.setGiveAccess(false);
    }

    // createSOAPUpdateRequest writes this flag as the replaceAll attribute of the rolesList that
    // carries the remaining roles.
    emp.setReplaceAll(true);
    log.debug(() -> "removeEmployeeRoles completed ");
  }


  /**
   * Sets the employee custom attribute. Processing of validating and formatting attributes like
   * date and Boolean specific to SDK is also handled here.
   *
   * @param employee
   * Employee object
   * @param customItemMap
   * Attributes provided for create/update
   * @throws ConnectorException
   * Exception while parsing the custom attributes provided in plan
   */
  private void setEmployeeCustomAttr(Employee employee, Map<String, String> customItemMap) {

    // Looks up each custom item in the connector's custom entity map by its item name, so that map
    // must hold an entry keyed the same way. Boolean and string refs are written through
    // Util.escapeXmlSpecialChar, date refs through the helper matching fieldType, and other ref
    // types add nothing. One formatter in the PST zone is shared by the date helpers, each of
    // which sets its own pattern first.
    Map serverMap = netSuiteSDKConn.getCustomEntityMap();
    StringBuilder custFields = new StringBuilder();
    // iterate over customItem, get actual Entity from serverMap, check custFieldType of Entity

    if (iiqList != null) {
      CustomEntity customEntity;
      SimpleDateFormat simpleDateFormat = new SimpleDateFormat();
      simpleDateFormat.setTimeZone(TimeZone.getTimeZone("PST"));
      for (Map.Entry<String, String> customItem : customItemMap.entrySet()) {
        log.debug(() -> "Setting Custom Attribute = " + customItem.getKey() + " : "
            + customItem.getValue());
        customEntity = (CustomEntity) serverMap.get(customItem.getKey());
        if (customEntity.getCustomFieldType().equals("BooleanCustomFieldRef")) {
          custFields.append(MessageFormat.format(
              "<ns3:customField internalId=\"{0}\" xsi:type=\"ns3:{1}\"> <ns3:value>{2}</ns3:value></ns3:customField>",
              customEntity.getInternalId(), "BooleanCustomFieldRef",
              Util.escapeXmlSpecialChar(customItem.getValue())));
        }
        else if (customEntity.getCustomFieldType().equals("StringCustomFieldRef")) {
          custFields.append(MessageFormat.format(
              "<ns3:customField internalId=\"{0}\" xsi:type=\"ns3:{1}\"> <ns3:value>{2}</ns3:value></ns3:customField>",
              customEntity.getInternalId(), "StringCustomFieldRef",
              Util.escapeXmlSpecialChar(customItem.getValue())));
        }
        else if (customEntity.getCustomFieldType().equals("DateCustomFieldRef")) {
          // These are separate checks, but a field has one fieldType, so at most one helper runs.
          if (customEntity.getFieldType().equals("_datetime")) {
            setDateAndTime(simpleDateFormat, custFields, customItem, customEntity);
          }
          if (customEntity.getFieldType().equals("_date")) {
            setOnlyDate(simpleDateFormat, custFields, customItem, customEntity);
          }
          if (customEntity.getFieldType().equals("_timeOfDay")) {
            setTimeOfDay(simpleDateFormat, custFields, customItem, customEntity);
          }
        }

      }
      employee.setCustomField(custFields.toString());
      log.debug(() -> "Custom Attribute set in Employee object");
    }

  }


  /**
   * Sets Time in proper format to String Builder.
   *
   * @param simpleDateFormat
   * SimpleDateFormat object.
   * @param custFields
   * StringBuilder to hold custom attributes.
   * @param customItem
   * Key Value pair of custom attribute label from connector and value to set for it
   * @param customEntity
   * Mapping of entity with constant and label
   */
  private void setTimeOfDay(SimpleDateFormat simpleDateFormat, StringBuilder custFields,
      Map.Entry<String, String> customItem, CustomEntity customEntity) {

    // Reads hh:mm, with an AM/PM marker when checkIfTimeExist finds one, using the shared PST
    // formatter. No date is given, so the day is the formatter's default, and the result is
    // written in UTC: 09:30 PM is 21:30, which with the zone eight hours behind UTC becomes 05:30
    // of the following day.
    String customeFieldValue = customItem.getValue();
    if (customeFieldValue != null) {
      boolean isAMPM = checkIfTimeExist(customeFieldValue);
      if (isAMPM) {
        simpleDateFormat.applyPattern("hh:mm a");
      } else {
        simpleDateFormat.applyPattern("hh:mm");
      }
      try {
        Date date = simpleDateFormat.parse(customeFieldValue);
        // The 'Z' is a quoted literal, not a zone offset, so the value is formatted in UTC. The
        // input was parsed in the PST zone set on the shared formatter.
        SimpleDateFormat outputFormat = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'");
        outputFormat.setTimeZone(TimeZone.getTimeZone("UTC"));
        customeFieldValue = outputFormat.format(date);

        custFields.append(MessageFormat.format(
            "<ns3:customField internalId=\"{0}\" xsi:type=\"ns3:{1}\"> <ns3:value>{2}</ns3:value></ns3:customField>",
            customEntity.getInternalId(), "DateCustomFieldRef", customeFieldValue));
      } catch (Exception e) {
        throw new ConnectorException("Exception while setting Time for Custom Attribute "
            + customEntity.getLabel() + " : " + e.getMessage(), e);
      }
    }
  }


  /**
   * Sets only date to String Builder.
   *
   * @param simpleDateFormat
   * SimpleDateFormat object.
   * @param custFields
   * StringBuilder to hold custom attributes.
   * @param customItem
   * Key Value pair of custom attribute label from connector and value to set for it
   * @param customEntity
   * Mapping of entity with constant and label
   */
  private void setOnlyDate(SimpleDateFormat simpleDateFormat, StringBuilder custFields,
      Map.Entry<String, String> customItem, CustomEntity customEntity) {

    // A null value adds nothing; any parse failure becomes a ConnectorException naming the
    // attribute's label.
    String customeFieldValue = customItem.getValue();

    if (customeFieldValue != null) {
      simpleDateFormat.applyPattern("MM/dd/yyyy");
      try {
        Date date = simpleDateFormat.parse(customeFieldValue);
        SimpleDateFormat outputFormat = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'");
        outputFormat.setTimeZone(TimeZone.getTimeZone("UTC"));
        // The parsed value is midnight in PST, which is the same day in UTC. addTime then sets
        // 08:00 UTC on that day.
        date = addTime(date);
        customeFieldValue = outputFormat.format(date);
        custFields.append(MessageFormat.format(
            "<ns3:customField internalId=\"{0}\" xsi:type=\"ns3:{1}\"> <ns3:value>{2}</ns3:value></ns3:customField>",
            customEntity.getInternalId(), "DateCustomFieldRef", customeFieldValue));
      } catch (Exception e) {
        throw new ConnectorException("Exception while setting Date for Custom Attribute "
            + customEntity.getLabel() + " : " + e.getMessage(), e);
      }
    }

  }


  /** Returns the given date with its time of day set to 08:00:00.000 UTC. */
  public Date addTime(Date date) {
    // The calendar uses UTC, as the 'Z' the value is written with says.
    Calendar cal = Calendar.getInstance(TimeZone.getTimeZone("UTC"));
    cal.setTime(date);
    // HOUR_OF_DAY is the 24-hour field, so 8 means 08:00 and not 8 PM; minutes, seconds and
    // milliseconds are cleared below.
    cal.set(Calendar.HOUR_OF_DAY, 8);
    cal.set(Calendar.MINUTE, 0);
    cal.set(Calendar.SECOND, 0);
    cal.set(Calendar.MILLISECOND, 0);
    return cal.getTime();
  }


  /**
   * Sets Date and Time in proper format to String Builder.
   *
   * @param simpleDateFormat
   * SimpleDateFormat object.
   * @param custFields
   * StringBuilder to hold custom attributes.
   * @param customItem
   * Key Value pair of custom attribute label from connector and value to set for it
   * @param customEntity
   * Mapping of entity with constant and label
   */
  private void setDateAndTime(SimpleDateFormat simpleDateFormat, StringBuilder custFields,
      Map.Entry<String, String> customItem, CustomEntity customEntity) {
    // The pattern keeps the 12-hour hh field with or without a marker. The value is read in PST
    // and written in UTC, so 10:00:00 AM, when the zone is eight hours behind UTC, is written as
    // 18:00:00.000Z on the same day.
    String customeFieldValue = customItem.getValue();
    if (customeFieldValue != null) {
      boolean isAMPM = checkIfTimeExist(customeFieldValue);
      if (isAMPM) {
        simpleDateFormat.applyPattern("MM/dd/yyyy hh:mm:ss a");
      } else {
        simpleDateFormat.applyPattern("MM/dd/yyyy hh:mm:ss");
      }
      try {
        Date date = simpleDateFormat.parse(customeFieldValue);
        SimpleDateFormat outputFormat = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'");
        outputFormat.setTimeZone(TimeZone.getTimeZone("UTC"));
        customeFieldValue = outputFormat.format(date);
        custFields.append(MessageFormat.format(
            "<ns3:customField internalId=\"{0}\" xsi:type=\"ns3:{1}\"> <ns3:value>{2}</ns3:value></ns3:customField>",
            customEntity.getInternalId(), "DateCustomFieldRef", customeFieldValue));
      } catch (Exception e) {
        throw new ConnectorException("Exception while setting DateTime for Custom Attribute "
            + customEntity.getLabel() + " : " + e.getMessage(), e);
      }
    }
  }


  /**
   * This method checks whether the date-time value provided ends with an AM/PM marker and returns
   * a boolean value
   *
   * @param customeFieldValue
   * Date time value provided in plan
   * @return true if the value ends with AM, PM, am or pm
   */
  private boolean checkIfTimeExist(String customeFieldValue) {
    // Only upper-case or lower-case markers count: 9:05 Pm gives false, and since DateFormat.parse
    // need not use the whole text, setTimeOfDay then reads 09:05 and ignores the marker.
    boolean isTimeExist = false;
    if (customeFieldValue.endsWith("AM") || customeFieldValue.endsWith("PM")
        || customeFieldValue.endsWith("am") || customeFieldValue.endsWith("pm")) {
      isTimeExist = true;
    }
    return isTimeExist;

  }


  /**
   * Adds each role of the list that is not yet in the role map, mapped to the given operation, for
   * Add /Remove Role.
   */
  private void createRoleAndOperationMap(List<String> groupListForEmployee,
      Map<String, Item.Operation> roleMap, Item.Operation op) {
    // The first operation recorded for a role wins: Add [3] followed by Remove [3] keeps 3 as Add.
    for (String role : groupListForEmployee) {
      if (!roleMap.containsKey(role)) {
        roleMap.put(role, op);
      }
    }
  }


  private void setEmpAttribute(Employee employee, String key, Object value) {
    // Each known key, matched case-insensitively, appends one typed XML element to the employee's
    // accumulated attribute text, with the value escaped by Util.escapeXmlSpecialChar; EmpID e42
    // appends an entityId element holding e42. A password is instead checked for disallowed
    // characters and written as password, password2 and giveAccess true. Unknown keys append
    // nothing.
    StringBuilder empSoapAttributes = new StringBuilder();
    if (key.equalsIgnoreCase("EmpID")) {
      employee.setEntityId(Util.escapeXmlSpecialChar(Util.otos(value)));
      empSoapAttributes.append(MessageFormat.format(
          "<entityId xsi:type=\"xsd:string\">{0}</entityId>", employee.getEntityId()));
    } else if (key.equalsIgnoreCase("password")
        || key.equalsIgnoreCase("*password*")) {
      checkForSpecialChar(Util.otos(value));
      employee.setPassword(Util.otos(value));
      employee.setConfirmPassword(Util.otos(value));
      employee.setGiveAccess(true);
      empSoapAttributes.append(MessageFormat.format(
          "<password xsi:type=\"xsd:string\">{0}</password>", employee.getPassword()));
      empSoapAttributes.append(MessageFormat.format(
          "<password2 xsi:type=\"xsd:string\">{0}</password2>", employee.getConfirmPassword()));
      empSoapAttributes.append(MessageFormat.format(
          "<giveAccess xsi:type=\"xsd:boolean\">{0}</giveAccess>", employee.isGiveAccess()));
    } else if (key.equalsIgnoreCase("Email")) {
      employee.setEmail(Util.escapeXmlSpecialChar(Util.otos(value)));
      empSoapAttributes.append(MessageFormat.format(
          "<email xsi:type=\"xsd:string\">{0}</email>", employee.getEmail()));

    } else if (key.equalsIgnoreCase("OfficePhoneNumber")) {
      employee.setOfficePhone(Util.escapeXmlSpecialChar(Util.otos(value)));
      empSoapAttributes.append(MessageFormat.format(
          "<officePhone xsi:type=\"xsd:string\">{0}</officePhone>", employee.getOfficePhone()));

    } else if (key.equalsIgnoreCase("HomePhoneNumber")) {
      employee.setHomePhone(Util.escapeXmlSpecialChar(Util.otos(value)));
      empSoapAttributes.append(MessageFormat.format(
          "<homePhone xsi:type=\"xsd:string\">{0}</homePhone>", employee.getHomePhone()));

    } else if (key.equalsIgnoreCase("MobilePhoneNumber")) {
      employee.setMobilePhone(Util.escapeXmlSpecialChar(Util.otos(value)));
      empSoapAttributes.append(MessageFormat.format(
          "<mobilePhone xsi:type=\"xsd:string\">{0}</mobilePhone>", employee.getMobilePhone()));

    } else if (key.equalsIgnoreCase("Fax")) {
      employee.setFax(Util.escapeXmlSpecialChar(Util.otos(value)));
      empSoapAttributes
          .append(MessageFormat.format("<fax xsi:type=\"xsd:string\">{0}</fax>", employee.getFax()));

    } else if (key.equalsIgnoreCase("JobTitle")) {
      employee.setTitle(Util.escapeXmlSpecialChar(Util.otos(value)));
      empSoapAttributes.append(MessageFormat.format(
          "<title xsi:type=\"xsd:string\">{0}</title>", employee.getTitle()));

    } else if (key.equalsIgnoreCase("jobDescription")) {
      employee.setJobDescription(Util.escapeXmlSpecialChar(Util.otos(value)));
      empSoapAttributes.append(MessageFormat.format(
          "<jobDescription xsi:type=\"xsd:string\">{0}</jobDescription>",
          employee.getJobDescription()));

    } else if (key.equalsIgnoreCase("SocialSecurityNumber")) {
      employee.setSocialSecurityNumber(Util.escapeXmlSpecialChar(Util.otos(value)));
      empSoapAttributes.append(
          MessageFormat.format("<socialSecurityNumber xsi:type=\"xsd:string\">{0}</socialSecurityNumber>",
              employee.getSocialSecurityNumber()));

    }
    // Fragments accumulate across calls in item order, and createSOAPAddRequest and
    // createSOAPUpdateRequest insert the whole text at once.
    String temp = "";
    if (employee.getEmployeeAttributes() != null) {
      temp = employee.getEmployeeAttributes();
    }
    employee.setEmployeeAttributes(temp + empSoapAttributes.toString());

  }

  /**
   * Rejects a password that contains any entry of NetsuiteConstants.XML_SPECIAL_CHAR_LIST,
   * reporting the first one found in list order; setEmpAttribute writes the password text into the
   * XML without escaping it.
   */
  @Untraced
  private void checkForSpecialChar(String value) {
    for (Object specialCharObject : NetsuiteConstants.XML_SPECIAL_CHAR_LIST) {
      String specialChar = (String) specialCharObject;
      if (value.contains(specialChar)) {
        throw new ConnectorException("Password contains disallowed character(s): "
            + Util.escapeXmlSpecialChar(specialChar)
            + " The following special characters are allowed: ~!@#$%^*_+-={}\\][:;?,.");
      }
    }
  }
    /**
     * Keeps only items named in the custom attribute list, under their item name. Their values
     * must be strings, as each is cast before Util.escapeXmlSpecialChar.
     */
    private void fillCustomAttributes(String item, Object entry, Map<String, String> customItemMap)
    {
        if(iiqList!=null){
            if(iiqList.contains(item))
            {
                log.debug(() -> "found entry for "+item);
                customItemMap.put(item, Util.escapeXmlSpecialChar((String) entry));
            } else {
                log.debug(() -> "Ignoring  entry for "+item);
            }
        }
    }
    
    /**
     * Get the employee details using internal id
     * 
     * @param internalId
     * @return
     */
    
    public Employee getEmpDetailUsingInternalId(String internalId)
    {
        // Create end point object first.
        EndpointConfig endPoint = createEndPointForGetSOAPRequest(internalId);
        // Gets the employee by internal id and builds an Employee from the first resource. Any
        // failed status, whatever its code, logs the request and throws ObjectNotFoundException;
        // an empty response returns null, which setEmployee turns into not found. Roles come from
        // the Groups path, so they are role internal ids.
        List empDetailsResoponse = executeEndPoint(endPoint, "getEmpDetailUsingInternalId");
        Resource res = null;
        Employee emp = null;

        // Take the first resource of the response list, if any, as the
        // response resource object.
        if (!Util.isEmpty(empDetailsResoponse)) {
            res = (Resource) empDetailsResoponse.get(0);
        }

        if (res != null) {
            boolean status = Util.otob(res.get("status"));
            if (!status) {
                logRequestBody(endPoint);
                String errorCode = (String)res.get("errorCode");
                String message = (String)res.get("message");
                throw new ObjectNotFoundException("Exeception occurred in getEmpDetailUsingInternalId "+errorCode+":"+message);
            }
            // Form Employee object using response resource
            emp = new Employee();
            emp.setEntityId(Util.otos(res.get("InternalID")));
            emp.setInternalId(Util.otos(res.get("InternalID")));
            emp.setEmail(Util.otos(res.get("Email")));
            emp.setGiveAccess(Util.otob(res.get("GiveAccess")));
            emp.setHomePhone(Util.otos(res.get("HomePhoneNumber")));
            emp.setMobilePhone(Util.otos(res.get("MobilePhoneNumber")));
            emp.setOfficePhone(Util.otos(res.get("OfficePhoneNumber")));
            emp.setJobDescription(Util.otos(res.get("jobDescription")));
            emp.setTitle(Util.otos(res.get("JobTitle")));
            // Set the password.
            emp.setPassword(Util.otos(res.get("password")));
            emp.setConfirmPassword(Util.otos(res.get("password")));
            emp.setSocialSecurityNumber(Util.otos(res.get("SocialSecurityNumber")));
            emp.setRoles(Util.otol(res.get("Groups")));
        }

        return emp;
    }

    /**
     * Create end point to for get account
     *
     * @param internalId
     * @return
     */
    private EndpointConfig createEndPointForGetSOAPRequest(String internalId)
    {
        // declare endpoint properties.
            Map<String, String> headers = prepareSOAPHeaderMap("get");
        // These error paths start with //, so they search the whole response and not only
        // readResponse.
        String SOAPRequest = createSOAPGetRequest(internalId);
        Map<String, String> schemaAttributeMapping = getSchemaAttributeMappingForGET();
        schemaAttributeMapping.put("errorCode","//platformCore:status/platformCore:statusDetail/platformCore:code");
        schemaAttributeMapping.put("message","//platformCore:status/platformCore:statusDetail/platformCore:message");
        return new EndpointConfigBuilder("NetSuite::Provisioning::Create Account", "Create Account")
        .httpMethod( WebServicesSdkConstants.HTTP_METHOD.POST )
        .url( dataCenterUrl )
        .headers( headers )
        .body(SOAPRequest)
        .authenticationProvider( new NoAuthentication() )
        .attributeMapping( schemaAttributeMapping )
        .rootPath("//readResponse")
        .build();
    }

    /**
     * Prepare soap request to get an employee by internal id
     *
     * @param internalId
     * @return
     */
    @SensitiveTraceReturn
    private String createSOAPGetRequest( String internalId) {
        // The passport or token passport goes into the header according to authType; with any
        // other value the header carries only the search preferences. The message and core
        // namespaces are built from the WSDL version.
        StringBuilder soapBody = new StringBuilder();
        soapBody.append("<soapenv:Envelope xmlns:soapenv=\"http://schemas.xmlsoap.org/soap/envelope/\" xmlns:xsd=\"http://www.w3.org/2001/XMLSchema\" xmlns:xsi=\"http://www.w3.org/2001/XMLSchema-instance\">");

        // declare header element.
        soapBody.append("<soapenv:Header>");
        if (authType!=null && authType.equals("userCredentials")){
            soapBody.append(getPassportElement());
        }else if(authType!=null && authType.equals("tokenBasedAuthentication")){
            soapBody.append(getTokenPassportElement());
        }
        soapBody.append( "<searchPreferences><bodyFieldsOnly>false</bodyFieldsOnly></searchPreferences>");
        soapBody.append("</soapenv:Header>");

        // declare Body
        soapBody.append("<soapenv:Body>");
        String readRequestFor = netSuiteSDKConn.getWsdlVersion();
        String getInternalRequest = "<get xmlns=\"urn:messages"+readRequestFor+".platform.webservices.netsuite.com\">" +
                "<baseRef internalId=\""+internalId+"\" type=\"employee\" xsi:type=\"ns1:RecordRef\" xmlns:ns1=\"urn:core"+readRequestFor+
                ".platform.webservices.netsuite.com\" /></get>";
        soapBody.append(getInternalRequest);
        soapBody.append("</soapenv:Body>");
        soapBody.append("</soapenv:Envelope>");
        return soapBody.toString();
    }

    /**
     * Create end point to add account
     * 
     * @param emp
     * @return
     */
    private EndpointConfig createEndPointForAddSOAPRequest( Employee emp)
    {
        // declare endpoint properties.
            Map<String, String> headers = prepareSOAPHeaderMap("add");
        // status and internalId come from the writeResponse inside addResponse; setEmployee reads
        // internalId as the new employee's id.
        String soapRequest = createSOAPAddRequest( emp);
        Map<String, String> schemaAttributeMapping = new HashMap<String, String>();
        schemaAttributeMapping.put("status","//addResponse/platformMsgs:writeResponse/platformCore:status/@isSuccess" );
        schemaAttributeMapping.put("internalId","//addResponse/platformMsgs:writeResponse/platformMsgs:baseRef/@internalId" );
        schemaAttributeMapping.put("errorCode","//platformCore:status/platformCore:statusDetail/platformCore:code");
        schemaAttributeMapping.put("message","//platformCore:status/platformCore:statusDetail/platformCore:message");
        return new EndpointConfigBuilder("NetSuite::Provisioning::Create Account", "Create Account")
        .httpMethod( WebServicesSdkConstants.HTTP_METHOD.POST )
        .url( dataCenterUrl )
        .headers( headers )
        .body( soapRequest )
        .authenticationProvider( new NoAuthentication() )
        .attributeMapping( schemaAttributeMapping )
        .rootPath("//soapenv:Envelope")
        .build();
    }

    /**
     * Prepare soap request to add account
     * 
     * @param emp
     * @return
     */
    @SensitiveTraceReturn
    private String createSOAPAddRequest( Employee emp)
    {
        // The body holds the accumulated attribute elements, then a rolesList with replaceAll
        // false, then a customFieldList when custom fields were set. The role list is sent even
        // when empty, as an empty rolesList element.
        StringBuilder soapBody = new StringBuilder();
        soapBody.append("<soapenv:Envelope xmlns:soapenv=\"http://schemas.xmlsoap.org/soap/envelope/\" xmlns:xsd=\"http://www.w3.org/2001/XMLSchema\" xmlns:xsi=\"http://www.w3.org/2001/XMLSchema-instance\">");

        // declare header element.
        soapBody.append("<soapenv:Header>");
        if (authType!=null && authType.equals("userCredentials")){
            soapBody.append(getPassportElement());
        }else if(authType!=null && authType.equals("tokenBasedAuthentication")){
            soapBody.append(getTokenPassportElement());
        }
        soapBody.append( "<searchPreferences><bodyFieldsOnly>false</bodyFieldsOnly></searchPreferences>");
        soapBody.append("</soapenv:Header>");
        
        // declare Body
        soapBody.append("<soapenv:Body>");
        String addRequestFor = netSuiteSDKConn.getWsdlVersion();
        StringBuilder addRequest = new StringBuilder(MessageFormat.format("<add><record xsi:type=\"Employee\" xmlns=\"urn:employees{0}.lists.webservices.netsuite.com\">", addRequestFor));
        addRequest.append(emp.getEmployeeAttributes());
        String rolelist = addRoleList(false, emp.getRoles());
        addRequest.append(rolelist);
        soapBody.append(addRequest);
        // Add customField to request if any.
        if(emp.getCustomField() != null){
            soapBody.append(MessageFormat.format("<customFieldList xsi:type=\"ns3:CustomFieldList\"" +
                    " xmlns:ns3=\"urn:core{0}.platform.webservices.netsuite.com\">", addRequestFor));
            soapBody.append(emp.getCustomField());
            soapBody.append("</customFieldList>");
        }
        soapBody.append("</record></add>");
        soapBody.append("</soapenv:Body>");
        soapBody.append("</soapenv:Envelope>");
        return soapBody.toString();
    }

    /**
     * Create end point object for update request.
     * 
     * @param emp
     * @return
     */
    private EndpointConfig createEndPointForUpdateSOAPRequest( Employee emp)
    {
        // declare endpoint properties.
            Map<String, String> headers = prepareSOAPHeaderMap("update");

        // Same shape as the add endpoint, reading status and the id from the writeResponse inside
        // updateResponse.
        String sOAPRequest = createSOAPUpdateRequest( emp);
        Map<String, String> schemaAttributeMapping = new HashMap<String, String>();
        schemaAttributeMapping.put("status","//updateResponse/platformMsgs:writeResponse/platformCore:status/@isSuccess" );
        schemaAttributeMapping.put("internalId","//updateResponse/platformMsgs:writeResponse/platformMsgs:baseRef/@internalId" );
        schemaAttributeMapping.put("errorCode","//platformCore:status/platformCore:statusDetail/platformCore:code");
        schemaAttributeMapping.put("message","//platformCore:status/platformCore:statusDetail/platformCore:message");
        return new EndpointConfigBuilder("NetSuite::Provisioning::Update Account", "Update Account")
        .httpMethod( WebServicesSdkConstants.HTTP_METHOD.POST )
        .url( dataCenterUrl )
        .headers( headers )
        .body( sOAPRequest )
        .authenticationProvider( new NoAuthentication() )
        .attributeMapping( schemaAttributeMapping )
        .rootPath("//soapenv:Envelope")
        .build();
    }

    /**
     * Prepare SOAP request for update account
     * 
     * @param emp
     * @return
     */
    @SensitiveTraceReturn
    private String createSOAPUpdateRequest( Employee emp)
    {
        //  declare header element.
        StringBuilder soapBody = new StringBuilder();
        // The operation type picks what follows the attribute elements: Change Password writes
        // password and password2, Enable Account and Disable Account write isInactive, and
        // anything else writes roles. Disable Account gives isInactive true and Enable Account
        // false.
        soapBody.append("<soapenv:Envelope xmlns:soapenv=\"http://schemas.xmlsoap.org/soap/envelope/\" xmlns:xsd=\"http://www.w3.org/2001/XMLSchema\" xmlns:xsi=\"http://www.w3.org/2001/XMLSchema-instance\">");
        soapBody.append("<soapenv:Header>");
        if (authType!=null && authType.equals("userCredentials")){
            soapBody.append(getPassportElement());
        }else if(authType!=null && authType.equals("tokenBasedAuthentication")){
            soapBody.append(getTokenPassportElement());
        }
        soapBody.append( "<searchPreferences><bodyFieldsOnly>false</bodyFieldsOnly></searchPreferences>");
        soapBody.append("</soapenv:Header>");

        //  declare body element.
        soapBody.append("<soapenv:Body>");
        StringBuilder updateSOAPRequest = new StringBuilder(MessageFormat.format("<update><record internalId=\"{0}\" xsi:type=\"Employee\" xmlns=\"urn:employees{1}.lists.webservices.netsuite.com\">",emp.getInternalId(),
                netSuiteSDKConn.getWsdlVersion()));
        updateSOAPRequest.append(emp.getEmployeeAttributes());
        //  Handle change password use case separately.
        if("Change Password".equals(netSuiteSDKConn.getOperationType())){

            // Password and confirm password are written as password and password2, XML-escaped.
            // Both come from the employee object, so callers must set both.
            updateSOAPRequest.append(MessageFormat.format(" <password xsi:type=\"xsd:string\">{0}</password> " +
                    "<password2 xsi:type=\"xsd:string\">{1}</password2>",StringEscapeUtils.escapeXml(emp.getPassword()),
                    StringEscapeUtils.escapeXml(emp.getConfirmPassword())));
        }else if("Enable Account".equals(netSuiteSDKConn.getOperationType()) || "Disable Account".equals(netSuiteSDKConn.getOperationType())){
            updateSOAPRequest.append( MessageFormat.format("<isInactive xsi:type=\"xsd:boolean\">{0}</isInactive>", !"Enable Account".equals(netSuiteSDKConn.getOperationType())));
        }else{
            // Roles are written with the employee's replaceAll flag when access is on or roles
            // remain; with no access and no roles, only giveAccess false is written.
            if(emp.isGiveAccess() || !emp.getRoles().isEmpty()){
                String rolelist = addRoleList(emp.isReplaceAll(), emp.getRoles());
                updateSOAPRequest.append(rolelist);
            }else {
                updateSOAPRequest.append(MessageFormat.format("<giveAccess xsi:type=\"xsd:boolean\">{0}</giveAccess>", emp.isGiveAccess()));            }

        }
        
        soapBody.append(updateSOAPRequest);
         //Add customField to request if any.
       if(emp.getCustomField() != null){
            soapBody.append(MessageFormat.format("<customFieldList xsi:type=\"ns3:CustomFieldList\"" +
                    " xmlns:ns3=\"urn:core{0}.platform.webservices.netsuite.com\">", netSuiteSDKConn.getWsdlVersion()));
            soapBody.append(emp.getCustomField());
            soapBody.append("</customFieldList>");
        }
        soapBody.append("</record></update>");
        soapBody.append("</soapenv:Body>");
        soapBody.append("</soapenv:Envelope>");
        return soapBody.toString();
    }

    /**
     * Create end point object to get list or customization details.
     * 
     * @return
     */
    private EndpointConfig createEndPointForGetListSOAPRequest(Map<String, String> customAttrsMap)
    {
        // declare endpoint properties
            Map<String, String> headers = prepareSOAPHeaderMap("getList");

        // Each getList record yields fieldType, scriptId, internal id, appliesToEmployee and
        // label, plus isSuccess from its own status, which setCustomEntity checks.
        String sOAPRequest = createSOAPGetListRequest(customAttrsMap);
        Map<String, String> schemaAttributeMapping = new HashMap<String, String>();
        schemaAttributeMapping.put("customFieldType","platformMsgs:record/setupCustom:fieldType" );
        schemaAttributeMapping.put("customScriptId","platformMsgs:record/setupCustom:scriptId" );
        schemaAttributeMapping.put("customInternalId","platformMsgs:record/@internalId" );
        schemaAttributeMapping.put("appliesToEmployee","platformMsgs:record/setupCustom:appliesToEmployee" );
        schemaAttributeMapping.put("customAttrLabel","platformMsgs:record/setupCustom:label" );
        schemaAttributeMapping.put("isSuccess","platformCore:status/@isSuccess");
        schemaAttributeMapping.put("errorCode","//platformCore:status/platformCore:statusDetail/platformCore:code");
        schemaAttributeMapping.put("message","//platformCore:status/platformCore:statusDetail/platformCore:message");
        return new EndpointConfigBuilder(Util.otos(netSuiteSDKConn.getOperationType()), netSuiteSDKConn.getOperationType())
        .httpMethod( WebServicesSdkConstants.HTTP_METHOD.POST )
        .url( dataCenterUrl )
        .headers( headers )
        .body( sOAPRequest )
        .authenticationProvider( new NoAuthentication() )
        .attributeMapping( schemaAttributeMapping )
        .rootPath("//platformMsgs:readResponse")
        .build();
    }

    /**
     * Create soap request for get list
     * 
     * @return
     */
    @SensitiveTraceReturn
    private String createSOAPGetListRequest(Map<String, String> customAttrsMap)
    {
        // Declare Header
        StringBuilder soapBody = new StringBuilder();
        // One baseRef per custom field id goes inside getList, built by getBaseRefForCustomAtt.
        soapBody.append("<soapenv:Envelope xmlns:soapenv=\"http://schemas.xmlsoap.org/soap/envelope/\" xmlns:xsd=\"http://www.w3.org/2001/XMLSchema\" xmlns:xsi=\"http://www.w3.org/2001/XMLSchema-instance\">");
        soapBody.append("<soapenv:Header>");
        if (authType!=null && authType.equals("userCredentials")){
            soapBody.append(getPassportElement());
        }else if(authType!=null && authType.equals("tokenBasedAuthentication")){
            soapBody.append(getTokenPassportElement());
        }
        soapBody.append( "<searchPreferences><bodyFieldsOnly>false</bodyFieldsOnly></searchPreferences>");
        soapBody.append("</soapenv:Header>");
        // Declare Body
        soapBody.append("<soapenv:Body>");
        soapBody.append("<getList>");
        String rec = getBaseRefForCustomAtt(customAttrsMap);
        soapBody.append(rec);
        soapBody.append("</getList>");
        soapBody.append("</soapenv:Body>");
        soapBody.append("</soapenv:Envelope>");
        return soapBody.toString();
    }

    /*** Helper method to construct baseRef entry for custom attribute ***/
    private String getBaseRefForCustomAtt(Map<String, String> customAttrMap) {

        // Each entry becomes an entityCustomField CustomizationRef baseRef with the id as
        // internalId and the name as its name element, both XML-escaped. An empty map gives an
        // empty string.
        StringBuilder baseRef = new StringBuilder();

        for (Map.Entry<String, String> custAttr : customAttrMap.entrySet()) {

            baseRef.append(MessageFormat.format("<baseRef internalId=\"{0}\" type=\"{1}\" xsi:type=\"ns1:{2}\" " +
                            "xmlns:ns1=\"urn:core{3}.platform.webservices.netsuite.com\">\n" +
                            "      <ns1:name xsi:type=\"xsd:string\">{4}</ns1:name>\n" +
                            "   </baseRef>",
                    StringEscapeUtils.escapeXml(custAttr.getKey()),
                    "entityCustomField",
                    "CustomizationRef",
                    netSuiteSDKConn.getWsdlVersion(),
                    StringEscapeUtils.escapeXml(custAttr.getValue())
            ));

        }

        return baseRef.toString();

    }

    /**
     * Builds the same token passport as createTokenBasedAttributes does, with its own nonce,
     * timestamp and signature. MessageFormat drops the quotes around 'HMAC-SHA256' in the pattern,
     * so the output first reads algorithm=HMAC-SHA256, and the final replace puts them back as
     * algorithm='HMAC-SHA256'. Base64 output has no '-', so that replace leaves the signature text
     * alone.
     */
    @Untraced
    private String getTokenPassportElement() {

        String nonce = RandomStringUtils.randomAlphanumeric(20);

        long timeStamp = System.currentTimeMillis() / 1000;

        String tokenSignature = computeSignature(nonce, timeStamp);

        return MessageFormat.format("<tokenPassport>"
                        + "<account>{0}</account>"
                        + "<consumerKey>{1}</consumerKey>"
                        + "<token>{2}</token>"
                        + "<nonce>{3}</nonce>"
                        + "<timestamp>{4}</timestamp>"
                        + "<signature algorithm='HMAC-SHA256'>{5}</signature>"
                        + "</tokenPassport>"
                , StringEscapeUtils.escapeXml(adminAccountId),StringEscapeUtils.escapeXml(clientId),StringEscapeUtils.escapeXml(tokenId),nonce,Util.ltoa(timeStamp),StringEscapeUtils.escapeXml(tokenSignature)).replace("HMAC-SHA256","'HMAC-SHA256'");
    }

    /**
     * Returns applicationInfo followed by the passport. The passport string is left open so that
     * the role element, when roleID is set, sits inside it before the closing tag; every value is
     * XML-escaped.
     */
    @Untraced
    private String getPassportElement() {

        String appId = MessageFormat.format("<applicationInfo><applicationId>{0}</applicationId></applicationInfo>",
                StringEscapeUtils.escapeXml(applicationId));

        String passport = MessageFormat.format("<passport><email>{0}</email><password>{1}</password><account>{2}</account>",
                StringEscapeUtils.escapeXml(adminEmail),
                StringEscapeUtils.escapeXml(adminPassword),
                StringEscapeUtils.escapeXml(adminAccountId));

        if(!Util.isNullOrEmpty(adminRoleId)) {
            String roleId = MessageFormat.format("<role internalId=\"{0}\"></role>",StringEscapeUtils.escapeXml(adminRoleId));
            return appId + passport + roleId + "</passport>";
        }
        else {
            return appId + passport + "</passport>";
        }

    }

    /**
     * Helper method for adding list of roles in SOAP request
     * @param isReplaceAll should replace all role ID with current role list
     * @param roleList list of role IDs to add in SOAP request
     */
    private String addRoleList(boolean isReplaceAll, List<String> roleList) {

        // MessageFormat writes replaceAll as true or false. Roles [3, 7] give two roles elements
        // whose selectedRole internal ids are 3 and 7, in list order; an empty list gives just the
        // rolesList element.
        StringBuilder roleListBuilder = new StringBuilder();
        roleListBuilder.append(MessageFormat.format("<rolesList replaceAll=\"{0}\" xsi:type=\"EmployeeRolesList\">", isReplaceAll));

        for (String roleInternalId : roleList) {
            roleListBuilder.append(MessageFormat.format("<roles xsi:type=\"EmployeeRoles\">" +
                            "<selectedRole internalId=\"{0}\" xsi:type=\"n1:RecordRef\" xmlns:n1=\"urn:core{1}.platform.webservices.netsuite.com\"/>" +
                            "</roles>",
                    StringEscapeUtils.escapeXml(roleInternalId),
                    netSuiteSDKConn.getWsdlVersion()));

        }

        roleListBuilder.append("</rolesList>");

        return roleListBuilder.toString();
    }

    /**
     * Helper method to prepare SOAP header map for a request
     * @param soapAction create, update, delete
     * @return SOAP header map for request
     */
    private Map<String, String> prepareSOAPHeaderMap(String soapAction) {
        // Every SOAP request built with it sends text/xml plus a SOAPAction naming the operation.
        Map<String, String> headers = new HashMap<>();
        headers.put("Content-Type", "text/xml");
        headers.put("SOAPAction", soapAction);
        return headers;
    }


    /**
     * Helper method to add or remove roles for employee
     * @param roleMap Map containing all roles provided in input request data
     * @param emp Current employee record
     */
    void addRemoveEmployeeRoles(Map<String, Item.Operation> roleMap, Employee emp) {

        // Keeps each current role the request does not mention by adding it as Add, then writes
        // back only the roles marked Add or Set, with replaceAll true. Current [3, 5] with Add [7]
        // and Remove [5] give roles 7 and 3, in map order. When nothing is left, access is turned
        // off and replaceAll set false, while the role list itself is left as it was. An empty
        // role map changes nothing.
        if(!roleMap.isEmpty()) {

            List<String> currentRolesList = emp.getRoles();

            for(String roleInternalId : currentRolesList) {
                if(!roleMap.containsKey(roleInternalId)) {
                    roleMap.put(roleInternalId, Item.Operation.Add);
                }
            }

            List<String> rolesList = new ArrayList<>();

            for(Map.Entry<String, Item.Operation> entry : roleMap.entrySet()) {
                if(entry.getValue() == Item.Operation.Add || entry.getValue() == Item.Operation.Set) {
                    rolesList.add(entry.getKey());
                    log.debug(() -> "Role internal id is :"+entry.getKey());
                }

            }

            if(!Util.isEmpty(rolesList)) {
                emp.setReplaceAll(true);
                emp.setRoles(rolesList);
            }
            else {
                emp.setGiveAccess(false);
                emp.setReplaceAll(false);
            }

        }

        log.debug(() -> "addRemoveEmployeeRoles completed");
    }

    /**
     * Sends a delete for the internal id. A failed status logs the request and throws
     * ObjectNotFoundException when the code contains RCRD_DSNT_EXIST, or ConnectorException with
     * the message otherwise. Returns true after a successful delete and false when no response
     * came back.
     */
    public boolean deleteEmployee(String nativeIdentifier) {
        LoggerUtil.setOperation(LoggerUtil.opDelete);

        EndpointConfig endpointConfig = createEndPointForDeleteSOAPRequest(nativeIdentifier);
        List<Resource> deleteResoponse = executeEndPoint(endpointConfig,"deleteEmployee");

        Resource response = !Util.isEmpty(deleteResoponse) ? deleteResoponse.get(0) : null;

        if(response != null) {
            Boolean isSuccess = Util.otob(response.get("status"));
            if(!isSuccess) {
                logRequestBody(endpointConfig);
                String code = (String) response.get("errorCode");
                String error = (String) response.get("message");

                if (code.contains("RCRD_DSNT_EXIST")) {
                    throw new ObjectNotFoundException(" with internal id "+nativeIdentifier);
                }
                else {
                    throw new ConnectorException(error);
                }
            }
            else {
                log.warn(() -> "Employee "+nativeIdentifier+" Deleted from server");
            }

            return true;
        }

        return false;

    }

    /**
     * status is read from the writeResponse inside deleteResponse, and errorCode and message from
     * anywhere in the envelope.
     */
    @SensitiveTraceReturn
    private EndpointConfig createEndPointForDeleteSOAPRequest(String internalId) {

        Map<String, String> headers = prepareSOAPHeaderMap("delete");
        String soapDeleteRequest = createSOAPDeleteRequest(internalId);

        Map<String, String> attributeMap = new HashMap<>();
        attributeMap.put("status", "//deleteResponse/platformMsgs:writeResponse/platformCore:status/@isSuccess");
        attributeMap.put("errorCode", "//platformCore:status/platformCore:statusDetail/platformCore:code");
        attributeMap.put("message", "//platformCore:status/platformCore:statusDetail/platformCore:message");

        EndpointConfig endpointConfig =
                new EndpointConfigBuilder("NetSuite::Provisioning::Delete Account", "Delete Account")
                        .httpMethod(WebServicesSdkConstants.HTTP_METHOD.POST)
                        .url(dataCenterUrl)
                        .headers(headers)
                        .body(soapDeleteRequest)
                        .authenticationProvider(new NoAuthentication())
                        .attributeMapping(attributeMap)
                        .rootPath("//soapenv:Envelope").
                        build();

        return endpointConfig;
    }


    /**
     * Creates the SOAP request for deleting an employee and returns it.
     *
     */
    private String createSOAPDeleteRequest(String internalId) {
        // Unlike get, add and update, the header carries no search preferences, and the baseRef
        // carries an empty name element.
        StringBuilder request = new StringBuilder();
        request.append("<soapenv:Envelope xmlns:soapenv=\"http://schemas.xmlsoap.org/soap/envelope/\" xmlns:xsd=\"http://www.w3.org/2001/XMLSchema\" xmlns:xsi=\"http://www.w3.org/2001/XMLSchema-instance\">");
        request.append("<soapenv:Header>");

        if(authType != null && authType.equals("userCredentials")) {
            request.append(getPassportElement());
        }
        else if(authType != null && authType.equals("tokenBasedAuthentication")){
            request.append(getTokenPassportElement());
        }

        request.append("</soapenv:Header>");
        request.append("<soapenv:Body>");
        request.append("<delete>");
        request.append(MessageFormat.format("<baseRef internalId=\"{0}\" type=\"{1}\" xsi:type=\"ns1:{2}\" " +
                        "xmlns:ns1=\"urn:core{3}.platform.webservices.netsuite.com\">\n" +
                        "      <ns1:name xsi:type=\"xsd:string\">{4}</ns1:name>\n" +
                        "   </baseRef>",
                StringEscapeUtils.escapeXml(internalId),
                "employee",
                "RecordRef",
                netSuiteSDKConn.getWsdlVersion(),
                ""
                ));

        // Empty tag for the deletion reason code
        request.append(MessageFormat.format("<deletionReason><ns3:deletionReasonCode internalId=\"{0}\" xmlns:ns3=\"urn:core{1}.platform.webservices.netsuite.com\"/></deletionReason>",
               "", netSuiteSDKConn.getWsdlVersion()));

        request.append("</delete>");
        request.append("</soapenv:Body>");
        request.append("</soapenv:Envelope>");

        return request.toString();
    }

    /**
     * Resets the paging flag so a later aggregation starts as having pages, then closes the
     * mediator that every call shared.
     */
    public void cleanup() {
        isMoreAccToFetch = true;

        executionMediator.close();
    }

    /**
     * Sends an update holding only the internal id; whether the employee is enabled or disabled
     * follows the connector's operation type, Enable Account or Disable Account, as read in
     * createSOAPUpdateRequest. A failed status logs the request and throws, and an empty response
     * is ignored.
     */
    public void setEmployeeStatus(String nativeIdentifier) {
        Employee employee = new Employee();
        employee.setInternalId(nativeIdentifier);
        EndpointConfig endpointConfig = createEndPointForUpdateSOAPRequest(employee);

        List<Resource> updateResoponse = executeEndPoint(endpointConfig,"setEmployeeStatus");
        Resource response = !Util.isEmpty(updateResoponse) ? updateResoponse.get(0) : null;

        if(response != null) {
            Boolean isSuccess = Util.otob(response.get("status"));
            if(!isSuccess) {
                logRequestBody(endpointConfig);
                String code = (String) response.get("errorCode");
                String error = (String) response.get("message");
                throw new ConnectorException("Exeception occurred in setEmployeeStatus " + code + ":" + error);
            }
            else {
                log.warn(() -> "Employee "+nativeIdentifier+" status has been changed.");
            }

        }

    }

    /**
     * The new password is written only when the operation type is Change Password, because
     * createSOAPUpdateRequest adds password and password2 in that branch alone. A failed status
     * logs the request and throws ConnectorException.
     */
    public void setPassword(String nativeIdentifier, String newPassword) {
        Employee employee = new Employee();
        employee.setInternalId(nativeIdentifier);
        employee.setPassword(newPassword);
        employee.setConfirmPassword(newPassword);
        EndpointConfig endpointConfig = createEndPointForUpdateSOAPRequest(employee);

        List<Resource> updateResoponse = executeEndPoint(endpointConfig,"setPassword");
        Resource response = !Util.isEmpty(updateResoponse) ? updateResoponse.get(0) : null;

        if(response != null) {
            Boolean isSuccess = Util.otob(response.get("status"));
            if(!isSuccess) {
                logRequestBody(endpointConfig);
                String code = (String) response.get("errorCode");
                String error = (String) response.get("message");
                throw new ConnectorException("Exeception occurred in setPassword " + code + ":" + error);
            }
            else {
                log.warn(() -> "Employee "+nativeIdentifier+" password has been changed.");
            }

        }
    }
}
