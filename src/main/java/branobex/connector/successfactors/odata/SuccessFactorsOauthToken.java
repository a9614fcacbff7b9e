package branobex.connector.successfactors.odata;

import connector.common.JsonUtil;
import connector.common.Util;
import connector.common.http.client.ApacheHttpClient;
import connector.common.http.client.HttpClient;
import connector.common.logging.ConnectorLogger;
import connector.common.logging.SensitiveTraceReturn;
import connector.common.logging.Untraced;

import java.net.MalformedURLException;
import java.net.URL;
import java.time.Instant;
import java.util.HashMap;
import java.util.Map;

import branobex.connector.successfactors.SuccessFactorsStatisticMeter;

/**
 * Class to handle generation of OAuth 2.0 tokens.
 * Steps for generation of tokens:
 * 		Step 1: Obtaining SAML assertion from OAPI framework
 * 			Uses private key, username, client_id to obtain SAML assertion.
 * 		Step 2: Get an OAuth 2.0 token from the assertion obtained from OAPI.
 */
public class SuccessFactorsOauthToken {

	private static ConnectorLogger log = ConnectorLogger.getLogger(SuccessFactorsOauthToken.class);

	private String _userName;
	private String _baseURL;
	private String _clientID;
	private String _companyID;
	private String _privateKey;	
	private String _timeOut;
	private String _userId;
	
	HttpClient restClient;

	/**
	 * @param sfConfigMap
	 * Constructor for the class
	 */
	@Untraced
	public SuccessFactorsOauthToken(Map<String, String> sfConfigMap){
		_userName = sfConfigMap.get("userName");
		_baseURL = sfConfigMap.get("baseUrl");
		_clientID = sfConfigMap.get("client_id");
		_companyID = sfConfigMap.get("companyId");
		_privateKey = sfConfigMap.get("private_key");		
		_timeOut = sfConfigMap.get("apiTimeout");
		_userId = sfConfigMap.get("userId");
	}
	
	/**
	 * Function generates a new token and
	 * sets it on the rest client.
	 * @throws Exception
	 */
	protected void generateValidToken() throws Exception {
		
		// The headers change only after both steps succeed. If either step throws, the client
		// keeps its previous token.
		String accessToken = createNewToken();
		log.info(() -> "Rest authentication is successful");
		initializeRestClient(accessToken);
		
	}
	
	/**
	 * Function to set the headers of rest client
	 * with obtained access token
	 * @param accessToken
	 * @throws MalformedURLException 
	 * @throws Exception
	 */
	@Untraced
	protected void initializeRestClient(String accessToken) throws MalformedURLException, Exception {
		// TimeOut
		int timeOut =  Integer.parseInt(_timeOut);
		// The client is built once, on the base URL, and then reused. Later calls only replace its
		// headers, so the base URL and timeout from the first call stay in effect.
		if(restClient == null ) {
			restClient = getRestClient(_baseURL,  timeOut);
		}
			
		Map<String, String> headerMap = new HashMap<String, String>(2);
		headerMap.put("Authorization", "Bearer " + accessToken);
		headerMap.put("ContentType", "application/json;charset=utf-8");
		restClient.setHeaders(headerMap);
	}
	/**
	 * Function to generate OAuth 2.0 token
	 * 
	 * @return access token
	 * @throws Exception
	 */
	@SensitiveTraceReturn
	private String createNewToken() throws Exception {
		
		// Step 1: Obtain SAML assertion
		String assertion = getSAMLAssertion();

		// Step 2: Obtain Oauth 2.0 token
		String accessToken = getAccessToken(assertion);
		return accessToken;
		
	}
	
	/**
	 * Function to execute HTTP POST request.
	 * Generates OAuth accessToken from SAML assertion obtained in previous step
	 * @param samlAssertion
	 * @return access token
	 * @throws Exception
	 */
	@SensitiveTraceReturn
	@Untraced
	protected String getAccessToken(String samlAssertion) throws Exception  {
		String accessToken = null;
		try {
			
			Map<String, String> accessMap  = new HashMap<String, String>();
			accessMap.put("company_id", _companyID);
			accessMap.put("client_id", _clientID);
			accessMap.put("user_id", _userName);
			accessMap.put("grant_type", "urn:ietf:params:oauth:grant-type:saml2-bearer");
			accessMap.put("assertion",samlAssertion);	

			StringBuffer accessToken_response = new StringBuffer();
			// A null or non-numeric apiTimeout fails here with NumberFormatException before any
			// request is sent, and it is not wrapped like MalformedURLException.
			int timeOut =  Integer.parseInt(_timeOut);
			int postRequestStatus = executePostRequest(_baseURL+"/oauth/token", accessMap, timeOut, accessToken_response);
			
			log.debug(() -> "Response status for token generation is-" + postRequestStatus );

			// A 200 response without an access_token field is still a failure, and the raw body
			// becomes the message.
			if ( postRequestStatus == 200){
				String access_token_response = accessToken_response.toString();				
				accessToken = JsonUtil.getAsString(access_token_response, "access_token");
				
				if (Util.isNullOrEmpty( accessToken )){
					log.error(() -> "Error in generating token for user " + _userName);
					throw new Exception(accessToken_response.toString());
				}	
			}else if ( postRequestStatus == 400 ) {
				log.error(() -> "Error in generating token for user " + _userName);
				// Response body is thrown as the error message
				if (Util.isNotNullOrEmpty( accessToken_response.toString() )){
					throw new Exception(accessToken_response.toString());
				}
				throw new Exception("Error in generating token for user " + _userName);
			}else {
				// Response body is thrown as the error message
				log.error(() -> "Error in generating token for user " + _userName);
				// Any status other than 200 or 400 throws, even when the body is empty.
				throw new Exception(accessToken_response.toString());
			}				
			
		} catch (MalformedURLException e) {
			throw new Exception(e) ; 
		}

		return 	accessToken;
	}
	
	/**
	 * Function to execute an HTTP POST request
	 * 
	 * @param urlStr -- url on which request is to be executed
	 * @param body -- POST body
	 * @param timeOut 
	 * @param response -- receives the response body
	 * @return HTTP status of the request
	 * @throws MalformedURLException
	 * @throws Exception
	 */

	@Untraced
	private int executePostRequest( String urlStr, Map<String,String> body, int timeOut, StringBuffer response) throws MalformedURLException, Exception  {
	
		int postRequestStatus;
		// Each POST gets its own new client, separate from restClient, so token requests never
		// carry the old Bearer header.
		HttpClient client = getRestClient(urlStr, timeOut);
		Instant start = SuccessFactorsStatisticMeter.getTime();
		log.debug(() -> "Time before executing the request: " + start);
		postRequestStatus = client.post(urlStr,  body);
		log.debug(() -> "Time taken in milliseconds to execute the request: "
				+ SuccessFactorsStatisticMeter.getTimeDiff(start));
		// The body is appended, so each caller passes a new, empty buffer.
		response.append(client.getBody());
	
		return postRequestStatus;
	}

	/**
	 * @param urlStr
	 * @param timeOut 
	 * @return HttpClient
	 * @throws MalformedURLException
	 * @throws Exception
	 * Function to build a HTTP client on a url
	 */
	@Untraced
	HttpClient getRestClient(String urlStr, int timeOut) throws MalformedURLException, Exception{

		HttpClient client = new ApacheHttpClient();
		// The configured timeout is multiplied by 60 before it is handed to setup as a string, so
		// "3" becomes "180"; zero or a negative value is raised to 1 and yields "60".
		String customTimeOut = String.valueOf((timeOut > 0 ? timeOut : 1) * 60);
		try {
			client.setup(checkHttpsUrl(urlStr), getPort(urlStr), null, null, customTimeOut, null);
		} catch (Exception e) {
			// Setup failures are rethrown with the original exception as the cause.
			throw new Exception("Exception occured in REST client setup : ", e);
		}
	
		return client;
	
	}

	/**
	 * @param urlStr
	 * @return true if the URL string starts with https.
	 */
	private boolean checkHttpsUrl(String urlStr) {
		boolean secure = false;

		// Only an all-lowercase or all-uppercase "https" prefix selects TLS. A mixed-case prefix
		// such as "Https" is treated as plain HTTP.
		if (urlStr.startsWith("https") || urlStr.startsWith("HTTPS")) {
			secure = true;
		}

		return secure;
	}	

	/**
	 * @param urlStr
	 * @return Port the port for the URL to be connected to
	 * @throws MalformedURLException
	 */
	private int getPort(String urlStr) throws MalformedURLException {
		// A malformed URL or unknown protocol throws here. Both token steps wrap that in a plain
		// Exception.
		URL checkurl = new URL(urlStr);
		// URL.getPort returns -1 when the URL has no explicit port, so the default below comes
		// from the scheme check.
		int port = checkurl.getPort();

		if (port < 0) {
			if (checkHttpsUrl(urlStr)) {
				port = 443;
			} else {
				port = 80;
			}
		}
		final int portToLog = port;
		log.debug(() -> "Port " +portToLog);

		return port;
	}
	
	/**
	 * @return SAML assertion received from OAPI
	 * @throws Exception 
	 */
	@SensitiveTraceReturn
	@Untraced
	protected String getSAMLAssertion() throws Exception  {

		String assertion = null;

		Map<String, String> samlMap  = new HashMap<String, String>();

		samlMap.put("client_id",_clientID);
		// Use the configured user id when present, otherwise the user name
		if(Util.isNullOrEmpty(_userId)){	
			samlMap.put("user_id", _userName);
		}else{
			samlMap.put("user_id", _userId);
		}
		
		samlMap.put("token_url", _baseURL + "/oauth/idp");
		samlMap.put("private_key", _privateKey);	
		try {

			StringBuffer response = new StringBuffer();
			int timeOut =  Integer.parseInt(_timeOut);
			int postRequestStatus = executePostRequest(_baseURL + "/oauth/idp",samlMap, timeOut, response);
			
			// 200 -- Response body returns the assertion value
			final int postRequestStatusToLog = postRequestStatus; 
			log.debug(() -> "Response status for assertion generation is -" + postRequestStatusToLog );

			if(postRequestStatus == 200){
				// The assertion is the raw response body as-is, not a JSON field.
				assertion = response.toString();
			}else if(postRequestStatus == 400){
				log.error(() -> "Error in generating token for user " + _userName);
				if (Util.isNotNullOrEmpty(response.toString())) {
					throw new Exception(response.toString());
				}
				throw new Exception("Error in generating token for user " + _userName);
			}else{
				log.error(() -> "Error in generating token for user " + _userName);
				throw new Exception(response.toString());
			}
		} catch (MalformedURLException e) {
			log.error(() -> "Error in generating token for user ", e);
			throw new Exception(e);
		} 

		return  assertion;
	}
}
