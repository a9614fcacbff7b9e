package eldevan.connector.servicedesk;

import connector.common.JsonUtil;
import connector.common.Util;
import connector.common.http.exception.HttpException;
import connector.common.logging.ConnectorLogger;
import connector.common.oauth2.common.GrantType;
import connector.sdk.webservices.EndpointConfig;
import connector.sdk.webservices.ExecutionMediator;
import connector.sdk.webservices.WebServicesSdkConstants;
import connector.sdk.webservices.auth.AuthenticationProvider;
import connector.sdk.webservices.auth.impl.ApiTokenAuthentication;
import connector.sdk.webservices.auth.impl.BasicAuthentication;
import connector.sdk.webservices.auth.impl.OAuth2Authentication;
import connector.sdk.webservices.builder.EndpointConfigBuilder;
import connector.sdk.webservices.exception.WebServicesSdkException;

import java.io.IOException;
import java.io.StringWriter;
import java.net.ConnectException;
import java.net.NoRouteToHostException;
import java.net.SocketException;
import java.net.SocketTimeoutException;
import java.net.UnknownHostException;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Properties;

import eldevan.AbstractConnector;
import eldevan.ConnectionFailedException;
import eldevan.ConnectorException;
import eldevan.Filter;
import eldevan.InsufficientPermissionException;
import eldevan.InvalidConfigurationException;
import eldevan.InvalidRequestException;
import eldevan.InvalidResponseException;
import eldevan.ObjectNotFoundException;
import eldevan.Plan;
import eldevan.Request;
import eldevan.Result;
import eldevan.TimeoutException;

import org.apache.commons.lang.StringEscapeUtils;
import org.apache.http.ParseException;
import org.apache.http.client.utils.URLEncodedUtils;
import org.apache.http.message.BasicNameValuePair;
import org.apache.velocity.VelocityContext;
import org.apache.velocity.app.VelocityEngine;
import org.apache.velocity.app.event.EventCartridge;
import org.apache.velocity.app.event.implement.EscapeJavaScriptReference;
import org.apache.velocity.exception.VelocityException;

/**
 *  ServiceDesk Connector implementation class.
 * 
 * 
 * This connector is used as a proxy to talk to an ITSM system to create and check the status of the tickets. 
 * <br>
 * Implements the following {@link eldevan.Connector} methods:<br>
 *  <ul>
 *    <li>SAME AS {@link AbstractConnector}</li>
 *  </ul>
 * <br>
 * Implement the following method:<br>
 *  <ul>
 *    <li>{@link #checkStatus(String)}</li>
 *  </ul>
 *
 */
public class ServiceDeskConnector extends AbstractConnector {
	private final static ConnectorLogger log = ConnectorLogger.getLogger(ServiceDeskConnector.class);
	
	private static final String TICKET_TYPE = "ticketType"; 
	private static final String CATALOGITEM_SYS_ID = "sysparm_id";
	private static final String REQ_VARIABLES = "variables";
	
	private static final String MAP_CATALOG_ITEM = "catalogItem";
	private static final String RESPONSE_ELEMENT = "responseElement";
	private static final String CLOSURE_CODE_RESPONSE_ELEMENT = "closureCodeResponseElement";
	private static final String REQUEST_OBJECT = "requestObject";
	private static final String REQUEST_ROOT_ELEMENT = "requestRootElement";
	private static final String RESOURCE = "resource";
	private static final String PROVISION = "provision";		
	private static final String CHECK_STATUS = "checkStatus";
	private static final String STATUS_MAP = "statusMap";
	private static final String STATUS_MAP_CLOSURE_CODE = "statusMapClosureCode";
	private static final String CHECK_STATUS_QUERY_MAP= "checkStatusQueryParam";
	private static final String PROVISION_QUERY_MAP= "provisionQueryParam";
	private static final String PLAN = "plan";
	private static final String REQUEST = "request";
	
	private static final String SPACE = " ";
	private static final String QUESTION_MARK = "?";
	private static final String SERVICE_REQUEST = "serviceRequest";
	private static final String ACCESS_TOKEN_PLACEHOLDER = "$application.accesstoken$";
	
	private static final String RETRYABLE_ERROR_CHECK_MESSAGE = "Checking whether exception is retryable.";
	private static final String RETRYABLE_ERROR_MESSAGE = "Found retryable exception. Requested operation will be attempted again in next retry cycle. ";	

	private String baseUrl;
	
	private String username;
	
	private String password;
			
	private String authenticationType;
	
	private String tokenType;
	
	private String provisionResponseElement;
	
	private String checkStatusResponseElement;

	private String checkStatusClosureCodeResponseElement;
	
	private String provisionRequestObject;
	
	private String provisionResource;
	
	private String checkStatusResource;
	
	private String ticketType;
	
	private String oauthTokenInfo;
				
	//N level Map
	private Map<String, Object> provisionRequestMap;	
	
	// 1 level Map
	private Map<String, String> statusMap;
	
	// 1 level Map
	private Map<String, String> statusMapClosureCode;
	
	// 1 level Map
	private Map<String, String> checkStatusQueryParamMap;
	
	// 1 level Map
	private Map<String, String> provisionQueryParamMap;
	
	// 2 levels Map 
	private Map<String, Object> provisionAttrMap;

	// 2 levels Map
	private Map<String, Object> checkStatusAttrMap;

	// 1 level Map	
	private Map<String, String> catalogItem;
	
	// Velocity Context initialization
	private VelocityContext velocityContext;
	private VelocityEngine velocityEngine;		
		
	public ServiceDeskConnector() {
		super();
		baseUrl = null;
		username = null;
		password = null;
		authenticationType =  null;
		tokenType = null;
	}

	/**
	 * Check the status of the Service requests and tickets on the target system.
	 * 
	 * @param ticketNumber	Unique identifier to track the service request.
	 * 
	 * @return	Result	Status of the request.
	 */
	@SuppressWarnings("deprecation")
	@Override
	public Result checkStatus(String ticketNumber) {
		Result result = null;

		try {
			result = new Result();
			
			result.setToken(ticketNumber);

			// Populate all the required configuration parameters
			getConfigParam();
			
			// Retrieving configuration settings for check status web service call
			prepareCheckStatusConfigurations();

			//Create provisioningWSCall object
			EndpointConfig endpointConfig = createCheckStatusEndpointConfig(ticketNumber);
			try (ExecutionMediator executionMediator = new ExecutionMediator(this.config.getConfig());) {
			    executionMediator.processEndpoint(endpointConfig, null, null);
			}
			
			// Save oauth_token_info on expiry
			if (authenticationType.equals("OAuth2")) {
				saveOauthTokenInfoOnExpiry();
			}
			
			// Get response of check status Web Service call.
			String response = endpointConfig.getRawResponse().getResponse();
			log.diag(() -> "Check status response: " + response);
			if (Util.isNotNullOrEmpty(response)) {
	        	String ticketStatus = null;
	        	// The lookup map follows the element the status was read from. A non-empty closure
	        	// code is looked up in statusMapClosureCode, when that map is set. Otherwise the plain
	        	// status element is read and looked up in statusMap.
	        	Map<String, String> statusLookUpMap = statusMap;
	        	try {
	        		if(Util.isNullOrEmpty(checkStatusClosureCodeResponseElement)) {
	        			ticketStatus = (String)JsonUtil.get(response, checkStatusResponseElement);
	        		}
	        		else {
	        			ticketStatus = (String)JsonUtil.get(response, checkStatusClosureCodeResponseElement);
	        			if(Util.isEmpty(ticketStatus) || Util.isEmpty(statusMapClosureCode)) {
		        			ticketStatus = (String)JsonUtil.get(response, checkStatusResponseElement);
		        		}
		        		else {
		        			statusLookUpMap = statusMapClosureCode;
		        		}
	        		}
				} catch (Exception e) {
					throw new InvalidResponseException(
							"Invalid response received: " + e.getMessage() + ". Response: " + response,
							"a) Make sure IT Service Desk System is up and running. b) Make sure there is a smooth connectivity between Identity Server and IT Service Desk System.",
							e);
				}
	        	
				String finalTicketStatus = ticketStatus;
				log.info(() -> "Ticket '" + ticketNumber + "' has status '" + finalTicketStatus + "' on IT Service Management system.");
	    		// An empty status is not an error here. The ticket stays Queued, so it is checked
	    		// again later.
	    		if (Util.isEmpty(ticketStatus)) {
	    			log.warn(() -> "Empty status received for the ticket '" + ticketNumber + "'. Make sure check status '" + RESPONSE_ELEMENT + "' OR '" + CLOSURE_CODE_RESPONSE_ELEMENT + "' in the application configuration is correct.");
	    			result.setStatus(Result.Status.Queued);
	    		}	    		
	    		else{
	    			updateTicketsStatusToResult(result, statusLookUpMap.get(ticketStatus), ticketStatus);
	    		}
			}
	        else {
	        	log.warn(() -> "Check status Web Service response is null for the ticket '" + ticketNumber + "'.");
	        	result.setStatus(Result.Status.Queued);
	        }						
		} catch (WebServicesSdkException e) {
			try{
				convertToConException(e);
			}catch(ConnectorException ce){
				log.error(() -> "Check status failed for the ticket: " + ticketNumber, ce);
				throw ce;
			}	    		
		} catch (ConnectorException ce) {
			log.error(() -> "Check status failed for the ticket: " + ticketNumber, ce);
			throw ce;
		} catch (Exception e) {
			ConnectorException ce = new ConnectorException("Check status failed for the ticket: " + ticketNumber + ". " + e.getMessage(), null, e);
			log.error(ce::getMessage, ce);
			throw ce;
		}
		return result;
	}
	
	/**
	 * Retrieves all the required configuration settings.
	 */
	private void getConfigParam() {
		// Get all config parameters from Connector configuration settings
		baseUrl = getRequiredString("url").trim();
		
		//Get Authentication type first
		authenticationType = getRequiredString("authenticationType");
		
		// Get auth mechanism parameters
		if(authenticationType.equals("Basic")){
			username = getRequiredString("username");
			password = getRequiredString("password");
		}
		else if(authenticationType.equals("OAuth2")) {
			// Verify Grant Type is valid
			String grantType = getRequiredString("grant_type");
			try{
				// valueOf requires grant_type to match a GrantType constant name exactly. Any
				// other value is reported as a configuration error.
				GrantType.valueOf(grantType);
			}catch(IllegalArgumentException e){
				throw new InvalidConfigurationException("Invalid grant type '" + grantType + "' is detected.", (String)null, null);
			}
			
			if (GrantType.REFRESH_TOKEN.toString().equalsIgnoreCase(grantType)) {
				// Get the following parameters when grant_type is REFRESH_TOKEN
				getRequiredString("refresh_token");
				// These results are discarded. The calls only enforce that the settings are
				// present before any request is made.
				getRequiredString("client_id");
				getRequiredString("client_secret");
			}
			else if(GrantType.PASSWORD.toString().equalsIgnoreCase(grantType)) {
				// Get the following parameters when grant_type is PASSWORD
				getRequiredString("username");
				getRequiredString("password");
				getRequiredString("client_id");
				getRequiredString("client_secret");
			}	
			// This snapshot is compared after each call in saveOauthTokenInfoOnExpiry.
			oauthTokenInfo = getString("oauth_token_info");
		}
		else if("API Token".equals(authenticationType)) {
			// Get API Token, if API token is used
			getRequiredString("apiToken");	
		}
		else{
			// The authentication type is matched case-sensitively against "Basic", "OAuth2" and
			// "API Token".
			throw new InvalidConfigurationException("Invalid authentication type '" + authenticationType + "' is detected.", (String)null, null);	
		}			
		
		if (!authenticationType.equals("Basic")){
			// Get token type, if provided
			tokenType = getString("token_type");
			if(Util.isEmpty(tokenType)){
				// An empty or missing token_type defaults to "Bearer". Basic authentication never
				// reads it.
				tokenType = "Bearer";
			}
		}
		
		// Get the entry key of the provisioning operation
		ticketType = getRequiredString(TICKET_TYPE);
	}
	
	/**
	 * Sets the configuration settings for check status operation.
	 */
	private void prepareCheckStatusConfigurations(){
		// Get Provisioning configuration map
		Map<String, Object> moduleAttrMap = (Map<String, Object>)this.config.getAttribute(ticketType);
		if (Util.isEmpty(moduleAttrMap)){
		    throw new InvalidConfigurationException("Configuration entry key '" + ticketType + "' is absent." , (String)null, null);
		}
		
		// Get the check status configuration from the provisioning attributes
		checkStatusAttrMap = (Map<String, Object>) moduleAttrMap.get(CHECK_STATUS);
						
		// Get Service Desk Entry identifier
		checkStatusResource = (String) checkStatusAttrMap.get(RESOURCE);
		
		if(Util.isEmpty(checkStatusResource)){
			throw new InvalidConfigurationException("Status check resource is not "
					+ "defined for the '" + ticketType + "' ticket.", (String)null, null);
		}
				
		// Get Check status Response Element
		checkStatusClosureCodeResponseElement = (String) checkStatusAttrMap.get(CLOSURE_CODE_RESPONSE_ELEMENT);
		// responseElement and statusMap are required. closureCodeResponseElement,
		// statusMapClosureCode and checkStatusQueryParam are optional.
		checkStatusResponseElement = (String) checkStatusAttrMap.get(RESPONSE_ELEMENT);
		if(Util.isEmpty(checkStatusResponseElement)) {
			throw new InvalidConfigurationException("For '" + ticketType + "' ticket, the check status configuration '" + RESPONSE_ELEMENT + "' is not defined in the application configuration.", (String)null, null);
		}

		// Get Check Status based query 
		checkStatusQueryParamMap = (Map<String, String>) checkStatusAttrMap.get(CHECK_STATUS_QUERY_MAP);
				
		// Get Status Map
		statusMapClosureCode = (Map<String, String>) checkStatusAttrMap.get(STATUS_MAP_CLOSURE_CODE);
		
		statusMap = (Map<String, String>) checkStatusAttrMap.get(STATUS_MAP);
	    if (Util.isEmpty(statusMap)) {
	    	throw new InvalidConfigurationException("For '" + ticketType + "' ticket, the check status configuration '" + STATUS_MAP + "' is not defined in the application configuration.", (String)null, null);
	    }
	}
	
	/**
	 * Return the query string for status check.
	 * 
	 * @param ticketNumber	Unique identifier of the ticket.
	 * 
	 * @return	Query string for status check
	 */
	private String getQueryStringForStatusCheck(String ticketNumber){
		// Each configured value is a Velocity template that sees $ticketId. The result is
		// form-encoded, so {"q":"id=$ticketId"} with ticket T1 becomes "?q=id%3DT1". No parameters
		// yields an empty string, not a lone "?".
		List<BasicNameValuePair> queryParams = new ArrayList<>();
		
		if(checkStatusQueryParamMap != null){
			
			// Initialize Velocity context and engine
			initializeVelocity();

			for (Map.Entry<String, String> entry : checkStatusQueryParamMap.entrySet()) {
				
				Map<String,Object> velocityMap = new HashMap<>();
				velocityMap.put("ticketId", ticketNumber);
				
				StringWriter paramValue = new StringWriter();
				evaluateVelocityExpression(velocityMap, paramValue, entry.getValue());
				
				queryParams.add(
	                    new BasicNameValuePair(entry.getKey(),paramValue.toString()));								
			}									
		}
							
		//Construct Query String
		String queryString = Util.isEmpty(queryParams) ? "" : QUESTION_MARK + URLEncodedUtils.format(queryParams,"utf-8");
		return queryString;
	}
		
	/**
	 * Creates EndpointConfig object for check status operation.
	 * 
	 * @param ticketNumber	        Ticket number
	 * 
	 * @return EndpointConfig   	EndpointConfig object
	 */
	private EndpointConfig createCheckStatusEndpointConfig(String ticketNumber) {
		// The literal "$ticketId" is replaced in the resource path, e.g. "/tickets/$ticketId" with
		// ticket T1 gives "/tickets/T1". The field itself is overwritten, and getConfigParam does
		// not reset it.
		if(checkStatusResource.contains("$ticketId")) {
			checkStatusResource = checkStatusResource.replace("$ticketId", ticketNumber);
		}
		
		String checkTicketStatusUrl;
		// A resource that already carries a query string is used as is. checkStatusQueryParam is
		// then ignored entirely.
		if(checkStatusResource.contains("?")){
			// baseUrl and the resource are joined without a separator, so one of them must supply
			// the slash.
			checkTicketStatusUrl = baseUrl + checkStatusResource;
		} else{
			checkTicketStatusUrl = baseUrl + checkStatusResource + getQueryStringForStatusCheck(ticketNumber);
		}	
		
		// WebServiceSDK GetObject operation
		EndpointConfig endpointConfig = new EndpointConfigBuilder(checkTicketStatusUrl, "Get Object")
				.url(checkTicketStatusUrl)
				.httpMethod(WebServicesSdkConstants.HTTP_METHOD.GET)
				.headers(this.prepareHeaders())
				.authenticationProvider(this.getAuthenticationProvider())
				.build();
		return endpointConfig;
	}
	
	/**
	 * Updates ticket status in result object.
	 * @param result                    Result object
	 * @param status                    Mapped Status
	 * @param ticketStatus			    ITSM Ticket Status
	 */
	private void updateTicketsStatusToResult(Result result, String status, String ticketStatus){
		
		// An ITSM status with no entry in the chosen map is a configuration error, not a Queued
		// result.
		if(Util.isEmpty(status)){
			throw new InvalidConfigurationException("BranoBex Identity Platform provisioning status is not defined against the "
					+ "IT Service Management status '" + ticketStatus + "' in the check status configuration '" + STATUS_MAP + "' for the '" 
				    + ticketType + "' ticket type.", (String)null, null);
		}
		Result.Status statusValue = null;
		try{
			// The mapped value must equal a Result.Status constant name exactly, including case.
			// For example, statusMap {"Closed":"Committed"} maps a "Closed" ticket to Committed.
			statusValue = Result.Status.valueOf(status);
		}catch(IllegalArgumentException ie){
			throw new InvalidConfigurationException("The provisioning status '" + status + "' does not match "
					+ "with the BranoBex Identity Platform provisioning status.", (String)null, null);
		}
		
		// Only these four constants set a status. Any other constant leaves the result's status
		// unset.
		switch (statusValue) {
		case Queued:
			result.setStatus(Result.Status.Queued);
			break;
		case Committed:
			result.setStatus(Result.Status.Committed);
			break;
		case Failed:
			result.setStatus(Result.Status.Failed);
			break;
		case Retry:
			result.setStatus(Result.Status.Retry);
			break;
		}
	}
	
	/**
	 * Retrieves and sets the configuration settings for provisioning operation.
	 */
	private void prepareProvisioningConfigurations(){
		// Get Provisioning configuration map
		Map<String, Object> moduleAttrMap = (Map<String, Object>)this.config.getAttribute(ticketType);
		
		// ticketType names the top-level configuration attribute holding the provision and
		// checkStatus sections.
		if (Util.isEmpty(moduleAttrMap)){
		    throw new InvalidConfigurationException("Configuration entry key '" + ticketType + "' is absent." , (String)null, null);
		}
	
		// Get the provision configuration from the provisioning attributes
		provisionAttrMap = (Map<String, Object>) moduleAttrMap.get(PROVISION);
		
		// Get Service Desk Entry identifier
		provisionResource = (String) provisionAttrMap.get(RESOURCE);
		
		if(Util.isEmpty(provisionResource)){
			throw new InvalidConfigurationException("Provision resource is not "
					+ "defined for the '" + ticketType + "' ticket.", (String)null, null);
		}
		
		// Get Provisioning based query 
		provisionQueryParamMap = (Map<String, String>) provisionAttrMap.get(PROVISION_QUERY_MAP);
		
		// Get Provisioning Request Root Element
		String provisionRequestObjectTemp = (String) provisionAttrMap.get(REQUEST_OBJECT);
		// requestObject takes precedence over requestRootElement. If neither is set, the previous
		// value of the field is kept.
		if (Util.isNotNullOrEmpty(provisionRequestObjectTemp)){
			this.provisionRequestObject = provisionRequestObjectTemp;
		}else{
			provisionRequestObjectTemp = (String) provisionAttrMap.get(REQUEST_ROOT_ELEMENT);
			if (Util.isNotNullOrEmpty(provisionRequestObjectTemp)){
				this.provisionRequestObject = provisionRequestObjectTemp;
			}
		}

		// Get Provisioning Request Map
		provisionRequestMap = (Map<String, Object>) provisionAttrMap.get(REQUEST);
		if (Util.isEmpty(provisionRequestMap)){
			throw new InvalidConfigurationException("Provision request is not defined for the '" + ticketType + "' ticket.", (String)null, null);
		}
		
		// Get Provisioning Response Element
		provisionResponseElement = (String) provisionAttrMap.get(RESPONSE_ELEMENT);
		if(Util.isEmpty(provisionResponseElement)) {
			throw new InvalidConfigurationException("For '" + ticketType + "' ticket, the provision configuration '" + RESPONSE_ELEMENT + "' is not defined in the application configuration.", (String)null, null);
		}
	    
		if(SERVICE_REQUEST.equals(ticketType)){
			
			//Getting catalog item from provisioning configuration
			catalogItem = (Map<String, String>) provisionAttrMap.get(MAP_CATALOG_ITEM);
		}				
	}

	/**
	 * Return the query string for provisioning.
	 * 
	 * @return	Query string for provisioning
	 */
	private String getQueryStringForProvision() {
		// Values here are used literally, with no Velocity evaluation, and then form-encoded the
		// same way.
		StringBuffer queryString = new StringBuffer();
		List<BasicNameValuePair> queryParams = new ArrayList<>();

		if (provisionQueryParamMap != null) {

			for (Map.Entry<String, String> entry : provisionQueryParamMap.entrySet()) {
				queryParams.add(new BasicNameValuePair(entry.getKey(), entry.getValue()));
			}
		}

		// Construct Query String
		queryString = Util.isEmpty(queryParams) ? new StringBuffer("") : new StringBuffer(QUESTION_MARK + URLEncodedUtils.format(queryParams, "utf-8"));		
		return queryString.toString();
	}
	  	
	/**
	 * Creates EndpointConfig object for provisioning operation.
	 *
	 * @param requestBody           Request body of the provisioning call
	 * 
	 * @return EndpointConfig       EndpointConfig object
	 */
	private EndpointConfig createProvisionEndpointConfig(String requestBody){
		String url = baseUrl + provisionResource + getQueryStringForProvision();
		
		// Provisioning web service call
		EndpointConfig endpointConfig = new EndpointConfigBuilder(url, "Create Account")
			.url(url)
			.httpMethod(WebServicesSdkConstants.HTTP_METHOD.POST)
			.headers(prepareHeaders()) 
			.authenticationProvider(getAuthenticationProvider())
			.body(requestBody)
			.build();
		
		return endpointConfig;
	}
		
	/**
     * Method used for preparing headers
     * 
     * @return Map<String, String>  Headers
     */  		 				
	private Map<String, String> prepareHeaders(){
	    Map<String, String> headers = new HashMap<>();
	    headers.put("Content-Type", "application/json");
	    headers.put("Accept", "application/json");
	    
	    if(!authenticationType.equals("Basic")) {  
        	// The header carries the literal placeholder, e.g. "Bearer $application.accesstoken$",
        	// not a token. Basic authentication adds no Authorization header here and passes
        	// credentials through BasicAuthentication instead.
        	headers.put("Authorization", tokenType + SPACE + ACCESS_TOKEN_PLACEHOLDER);
	    }
	    
	    return headers;
	}
	
	/**
     * Method used for preparing Authentication Provider
     * 
     * 
     * @return AuthenticationProvider  Authentication provider
     */
    private AuthenticationProvider<?> getAuthenticationProvider() {
        AuthenticationProvider<?> authType = null;
        if ("Basic".equals(authenticationType)){
            authType = new BasicAuthentication(username, password);
        }        
        else if ("OAuth2".equals(authenticationType)){
        	Map<String, Object> connectorStateToUpdate = new HashMap<>();

        	// Verify Grant Type is valid
			String grantType = getRequiredString("grant_type");

			// With the password grant, client_id and client_secret are also passed as custom token
			// request parameters. Other grants use the provider without them.
			if (GrantType.PASSWORD.toString().equalsIgnoreCase(grantType)) {
				Map<String, Object> customRequestParameters = new HashMap<>();
				customRequestParameters.put("client_id", this.getRequiredString("client_id"));
				customRequestParameters.put("client_secret", this.getRequiredString("client_secret"));
				authType = new OAuth2Authentication(this.config.getConfig(), connectorStateToUpdate, null, customRequestParameters, null, true);
			}
			else{
				authType = new OAuth2Authentication(this.config.getConfig(), connectorStateToUpdate, null, null, null);
			}	
        }
        else if ("API Token".equals(authenticationType)) {
            authType = new ApiTokenAuthentication(this.config.getConfig(), null);
        }

        return authType;
    }
	
    /**
	 * Perform initialization of the velocity context and velocity engine.
	 */
	private void initializeVelocity(){
		// Initialize velocity template
		Properties props = new Properties();
		// EscapeXmlReference XML-escapes every value a $reference inserts, so "A&B" is rendered as
		// "A&amp;B". The provisioning payload is unescaped afterwards. Check-status query values
		// are not.
		props.put("eventhandler.referenceinsertion.class","org.apache.velocity.app.event.implement.EscapeXmlReference");
				
		velocityContext = new VelocityContext();
		velocityEngine = new VelocityEngine();
		velocityEngine.init(props);
	}
	  
	/**
	 * Returns an iterator over all resources of attributes to manage on an account.
	 * For ticket based connector this method is not supported.
	 * 
	 * @param 	filter			A filter to select objects that match the filter condition.
	 * @return 	Null			As this method is not supported, it returns null.
	 * @throws 	ConnectorException	the connector exception
	 * @throws 	UnsupportedOperationException	the unsupported operation exception
	 */
	@Override
	public Iterator<Map<String, Object>> iterate(Filter filter) throws ConnectorException, UnsupportedOperationException {
		// Ticket-based connectors cannot enumerate accounts. This always fails before the return
		// is reached.
		throwUnsupported("iterate(Filter)");
		return null;
	}
	
	/**
	 * Puts the default values into the velocity context and then loads or removes the given variables.  
	 * 
	 * @param contextVars The map of variables.
	 * @param load Do we need to load or remove the variables in the map.
	 */
	@SuppressWarnings("unchecked")
	protected void manageContext(Map<String, Object> contextVars, boolean load) {
		// Load all of the variables to the Velocity context
		velocityContext.put("timestamp", new Date());
		// The class itself is put in the context so templates can call its static methods. These
		// three defaults are never removed by the unload pass.
		velocityContext.put("StringEscapeUtils", StringEscapeUtils.class);
		velocityContext.put("newline", "\n");
		
		for(String key : contextVars.keySet()) {
			// With load false, the same keys are removed, so variables of one evaluation do not
			// leak into the next. If evaluation throws, the removal is skipped.
			if(load) velocityContext.put(key, contextVars.get(key));
			else velocityContext.remove(key);
		}
	}
    
	/**
	 * Method used for preparing request body for a single/bulk requests.
	 * 
	 * @param plan	Plan object that contains all the details like IIQObject, Provisioning status and Ticket Number.
	 * @return	Object	Request Object for a single/bulk request.
	 */
	@SuppressWarnings("unchecked")
	private Object prepareRequestPayload(Plan plan){
		
		List<Object> itemArray= new ArrayList<>();
		List<Request> reqs = plan.getRequests();
		
		//Initialize Velocity context
		initializeVelocity();
		// Rendered values land in JSON strings, so after the XML escaping each is escaped for
		// JavaScript as well: a backslash becomes \\ and a line break \n.
		EventCartridge cartridge = new EventCartridge();
		cartridge.addEventHandler(new EscapeJavaScriptReference());
		cartridge.attachToContext(velocityContext);

		for (Request request : reqs) {			
			String catItem = null;
			if (SERVICE_REQUEST.equals(ticketType)) {
				
				if (catalogItem != null) {					
					// The catalog item is looked up by the request's resource application name. A
					// missing entry fails the whole plan before anything is sent.
					catItem = catalogItem.get(request.getResource());
					if(Util.isEmpty(catItem)){
						throw new InvalidConfigurationException("Catalog Item is not configured correctly for the resource application '"
					       + request.getResource() + "'.",(String)null, null);		
					}				
				}
			}
			
			Map<String, Object> velocityMap = new HashMap<>();
			velocityMap.put(PLAN, plan);
			velocityMap.put(REQUEST, request);
			velocityMap.put(PROVISION, provisionRequestMap);
			velocityMap.put("config", this.config);

			// The template is the JSON serialization of the configured request map, so Velocity
			// references sit inside JSON values. The rendered text must still parse as JSON in
			// createRequestObject.
			String requestJson = JsonUtil.toJson(provisionRequestMap);

			// Replace the velocity tokens in the request template
			StringWriter ticketData = new StringWriter();
			evaluateVelocityExpression(velocityMap, ticketData, requestJson);
			String finalStr = ticketData.toString();
			
			// Each run of escaped line breaks collapses to one escaped \n. Escaped quotes and
			// backslashes stay escaped, so the JSON remains valid. A backslash that starts no JSON
			// escape is kept as a backslash.
			finalStr = finalStr.replaceAll("(?<!\\\\)((?:\\\\\\\\)*)(?:\\\\[rn])+", "$1\\\\n");
			finalStr = finalStr.replaceAll("(?<!\\\\)((?:\\\\\\\\)*)\\\\(?![\"\\\\/bfnrt]|u[0-9a-fA-F]{4})", "$1\\\\\\\\");
			// Replacing "&amp", "&gt", "&lt", "&quot" present from velocity. A quote stays escaped
			// for JSON, as \".
			finalStr = StringEscapeUtils.unescapeHtml(finalStr.replace("&quot;", "\\\""));
			finalStr = StringEscapeUtils.unescapeXml(finalStr);

			// Runs of CR and LF collapse to a single newline, so "a\r\n\r\nb" becomes "a\nb".
			finalStr = finalStr.replaceAll("[\r\n]+", "\n");
			Object requestObject = createRequestObject(finalStr, catItem);		
			itemArray.add(requestObject);
		}
	
		return itemArray;
	}	

	/**
	* Method used for Velocity Processed Expression
	* 
	* @param velocityMap	Velocity Map that contains plan, request, provision request and config objects.
	* @param ticketData	Ticket Data object that contains the request payload,
	* @param request	Request Object.
	*/
	private void evaluateVelocityExpression(Map<String, Object> velocityMap, StringWriter ticketData, String request) {
		//Load Velocity context veriables
		manageContext(velocityMap, true);
		try {
			velocityEngine.evaluate(velocityContext, ticketData, this.getClass().getName(), request);
		} catch (VelocityException e) {
			throw new InvalidRequestException("Velocity engine failed while replacing tokens in the: " + request + ", " + e.getMessage(), e);
		}		
		//Remove Velocity context veriables
		manageContext(velocityMap, false);
	}

	/**
	 * Method used for preparing request object
	 * 
	 * @param ticketData    Ticket Data object that contains the request payload
	 * @param catItem	    Catlog item for Service Request
	 */
	private Object createRequestObject(String ticketData, String catItem) {
		Map<Object, Object> reqObject = new HashMap<>();
		Object jsonObject = JsonUtil.parseJson(ticketData);
		
		// Checking additional variables part for service request
		Object requestObject;
		// A serviceRequest with a catalogItem map is sent as {"sysparm_id": <item>, "variables":
		// <payload>}. Without the map, or for other ticket types, the payload is sent unwrapped.
		if (ticketType.equals(SERVICE_REQUEST)) {
			if (catalogItem != null) {
				reqObject.put(CATALOGITEM_SYS_ID, catItem);
				reqObject.put(REQ_VARIABLES, jsonObject);
				requestObject = reqObject;
			} else
				requestObject = jsonObject;
		} else
			requestObject = jsonObject;

		return requestObject;
	}

	/**
	 * Creates a ticket on the IT Service Desk System for the plan and sets the ticket number
	 * and status in the result objects of its requests.
	 * 
	 * @param 	plan  Plan object that contains all the details like IIQObject,Provisioning status and Ticket Number.
	 */	
	@Override
	public void provision(Plan plan) {
		try {
			log.debug(() -> "Provisioning plan: " + plan.toJson());
			
			// Populate all the required configuration parameters
			getConfigParam();
	
			// Retrieving configuration settings for provisioning web service call
			prepareProvisioningConfigurations();

			Object item = prepareRequestPayload(plan);
			
			Object itemJObject = new Object();
			Map<Object, Object> reqObject = new HashMap<>();
			
			// When requestObject or requestRootElement is configured, every per-request payload is
			// sent in one list under that key. For key "records" and two requests the body is
			// {"records":[{...},{...}]}. Without it, only the first request's payload is sent.
			if (provisionRequestObject != null) {
				reqObject.put(provisionRequestObject, item);
				itemJObject = reqObject;
			} else if (item instanceof List<?>) {
				itemJObject = ((List<?>) item).get(0);
			}

			// Logging Create Ticket Request after replacing tokens from velocity
			Object finalItemJObject = itemJObject;
			log.diag(() -> "Create Ticket request: " + JsonUtil.toJson(finalItemJObject));
			
			// Provisioning WebService call
			EndpointConfig endpointConfig = createProvisionEndpointConfig(JsonUtil.toJson(itemJObject));
			try (ExecutionMediator executionMediator = new ExecutionMediator(this.config.getConfig());) {
			    executionMediator.processEndpoint(endpointConfig, null, null);
			}	
			
			// Save oauth_token_info on expiry
			if (authenticationType.equals("OAuth2")) {
				saveOauthTokenInfoOnExpiry();
			}
			
			//Fetch Create Ticket response
			String response = endpointConfig.getRawResponse().getResponse();
			log.diag(() -> "Create Ticket response: " + response);
			
			if (Util.isNotNullOrEmpty(response)) {
				setProvisioningResult(plan, response, provisionResponseElement);
			} else {
				throw new InvalidResponseException("Create Ticket response received is empty for the request: " + JsonUtil.toJson(itemJObject), (String)null, (Throwable)null);
			}

		} catch (WebServicesSdkException wse){
			try{
				convertToConException(wse);
			}catch(ConnectorException ce){
				log.debug(() -> RETRYABLE_ERROR_CHECK_MESSAGE);
				if(shouldRetry(ce, ce.getMessage())){
					log.info(() -> RETRYABLE_ERROR_MESSAGE + wse.getMessage());
					setRetryStatus(plan);
				}
				else {
					log.error(() -> "Ticket creation failed.", ce);
					throw ce;
				}	
			}		
		} catch (ConnectorException ce) {
			log.debug(() -> RETRYABLE_ERROR_CHECK_MESSAGE);
			if(shouldRetry(ce, ce.getMessage())){
				log.info(() -> RETRYABLE_ERROR_MESSAGE + ce.getMessage());
				setRetryStatus(plan);
			}
			else {
				log.error(() -> "Ticket creation failed.", ce);
				throw ce;
			}			
		} catch (Exception e) {
			// The wrapper is built before the retry check but is only thrown when the exception is
			// not retryable.
			ConnectorException ce = new ConnectorException("Ticket creation failed. " + e.getMessage(), null, e);
			log.debug(() -> RETRYABLE_ERROR_CHECK_MESSAGE);
			if(shouldRetry(e, e.getMessage())) {
				log.info(() -> RETRYABLE_ERROR_MESSAGE + e.getMessage());
				setRetryStatus(plan);
			}
			else {
				log.error(ce::getMessage, ce);
				throw ce;
			}
		}
	}
	
	/**
	 * Sets the status to Retry
	 * 
	 * @param plan Plan object
	 */
	private void setRetryStatus(Plan plan){
		List<Request> reqs = plan.getRequests();
		
		// A null or empty request list leaves the plan unchanged.
		if(!Util.isEmpty(reqs)){
			for (Request request : reqs) {
				Result result = new Result();				
				result.setStatus(Result.Status.Retry);			
				request.setResult(result);
			}
		}
	}
	
	/**
	 * Save oauth_token_info on expiry
	 */
	private void saveOauthTokenInfoOnExpiry(){
		String tokenInfo = getString("oauth_token_info");
		
		// oauthTokenInfo is the snapshot taken in getConfigParam before the call. State is saved
		// only when the token info changed during the call, or when there was no snapshot.
		if(oauthTokenInfo == null || !oauthTokenInfo.equals(tokenInfo)){
			log.info(() -> "Updating connector state for oauth_token_info");
			setConnectorState("oauth_token_info", tokenInfo);
			saveConnectorState();
		}
	}
	
	/**
	 * Method used for setting ticket number and status to the Result objects.
	 * 
	 * @param plan	Plan object that contains all the details like IIQObject,Provisioning status and Ticket Number.
	 * @param response	Create Ticket response
	 * @param provisionResponseElement	Response element that holds the ticket number
	 */
	private void setProvisioningResult(Plan plan, String response, String provisionResponseElement){
		
		String reqNumber = null;
		// Get the relevant part of the JSON messsage for ticket number
		try {
			reqNumber = (String) JsonUtil.get(response, provisionResponseElement);
			
		} catch (Exception e) {
			throw new InvalidResponseException("Invalid response received: " + e.getMessage() + ". Response: " + response, 
					"a) Make sure IT Service Desk System is up and running. b) Make sure there is a smooth connectivity between Identity Server and IT Service Desk System.", e);
		}
		// The whole plan becomes one ticket. Every request gets the same ticket number as its
		// token and starts Queued.
		if (Util.isNullOrEmpty(reqNumber)) {
			throw new InvalidConfigurationException("Ticket number not found in the response. Response: " + response,
					" a) Check the response for the ticket number. b) Ensure that provision 'responseElement' is correctly configured for the '" + ticketType + "' ticket.", (Throwable)null);
		}
		
		List<Request> requests = plan.getRequests();

		// Set the ticket number and the Queued status on every request
		if (!Util.isEmpty(requests)) {
			for (Request request : requests) {
				Result result = new Result();
				result.setToken(reqNumber);
				result.setStatus(Result.Status.Queued);
				request.setResult(result);
			}
		}		
	}
	
	/**
	 * Convert WebServicesSdkException to one of the eldevan exceptions.
	 * 
	 * @param wse	WebServicesSdkException object that contains the root cause.
	 */
	private void convertToConException(WebServicesSdkException wse){
		// Every path through this method throws, so callers never continue after it returns. A
		// positive error code means the server answered with an HTTP status. Otherwise the
		// transport cause decides which exception type is thrown.
		if(wse.getCause() !=null && wse.getCause() instanceof HttpException){
			HttpException httpEx = (HttpException)wse.getCause();
			int errorCode = httpEx.getErrorCode();
			// The message prefers the cause's text over the HttpException's own. Unmapped status
			// codes end up as "<message>, Status: 500", for example.
			String errorMsg = (httpEx.getCause() == null) ? httpEx.getMessage() : httpEx.getCause().getMessage();
			
			Throwable t = httpEx.getCause();
			
			if(errorCode > 0){
				switch(errorCode){
				case 400: InvalidRequestException er = new InvalidRequestException(wse);
						er.setDetailedError("Invalid request received to IT Service Desk System. Status: " + errorCode + ", Output: " + errorMsg);
						throw er;
				case 401: InvalidConfigurationException ew = new InvalidConfigurationException(wse);
						ew.setDetailedError("Authentication failed. Status: " + errorCode + " , Output: " + errorMsg);
						ew.setPossibleSuggestion("a) Make sure the configuration details are correct. b) Make sure the user is active on the IT Service Desk System. c) If OAuth2, make sure access token/refresh token is not invalid or expired on the IT Service Desk System.");
						throw ew;
				case 403: InsufficientPermissionException ex = new InsufficientPermissionException(wse);
						ex.setDetailedError("Insufficient privileges detected. Status: " + errorCode + " , Output: " + errorMsg);
						ex.setPossibleSuggestion("Furnish appropriate permissions to the user. ");
						throw ex;
				case 407: InvalidConfigurationException ep = new InvalidConfigurationException(wse);
						ep.setDetailedError("Authentication failed. Status: " + errorCode + " , Output: " + errorMsg);
						ep.setPossibleSuggestion("Provide right credentials to submit to the proxy server for authentication.");
						throw ep;
				default: throw new ConnectorException(errorMsg + ", Status: " + errorCode, null, wse);
				}
			}else if(t != null){
				if(t instanceof UnknownHostException){
					InvalidConfigurationException ewe = new InvalidConfigurationException(wse);
					ewe.setDetailedError("Unknown host. " + errorMsg);
					ewe.setPossibleSuggestion("a) Furnish the correct IT Service Desk System URL in the application configuration. b) Make sure IT Service Desk System is reachable.");
					throw ewe; 
				}else if(t instanceof NoRouteToHostException){
					InvalidConfigurationException ewe = new InvalidConfigurationException(wse);
					ewe.setDetailedError("No route to host. " + errorMsg);
					ewe.setPossibleSuggestion("a) Make sure IT Service Desk System is up and running. b) Make sure there is a smooth connectivity between Identity Server and IT Service Desk System.");
					throw ewe;
				}else if(t instanceof ConnectException){
					ConnectionFailedException ewe = new ConnectionFailedException(wse);
					ewe.setDetailedError("Failed to connect to the IT Service Desk System. " + errorMsg);
					ewe.setPossibleSuggestion("a) Make sure IT Service Desk System is reachable. b) Make sure there is a smooth connectivity between Identity Server and IT Service Desk System.");
					throw ewe;
				}else if(t instanceof SocketException){
					TimeoutException ewe = new TimeoutException(wse);
					ewe.setDetailedError("Timeout occurred. " + errorMsg);
					ewe.setPossibleSuggestion("a) Make sure IT Service Desk System is up and running. b) Make sure there is a smooth connectivity between Identity Server and IT Service Desk System.");
					throw ewe;
				}else if(t instanceof SocketTimeoutException){
					TimeoutException ewe = new TimeoutException(wse);
					ewe.setDetailedError("Timeout occurred. " + errorMsg);
					ewe.setPossibleSuggestion("a) Make sure IT Service Desk System is up and running. b) Make sure there is a smooth connectivity between Identity Server and IT Service Desk System.");
					throw ewe;
				}else if(t instanceof IOException){
					ConnectionFailedException ewe = new ConnectionFailedException(wse);
					ewe.setDetailedError("Request execution failed. " + errorMsg);
					ewe.setPossibleSuggestion("a) Make sure IT Service Desk System is up and running. b) Make sure there is a smooth connectivity between Identity Server and IT Service Desk System.");
					throw ewe;
				}else if(t instanceof ParseException){
					throw new InvalidResponseException("Response transformation failed. " + errorMsg, (String)null, wse);
				}else {
					throw new ConnectorException(errorMsg, null, wse);
				}  								
			}else{
				throw new ConnectorException(errorMsg, null, wse);
			}
		}else{
		throw new ConnectorException(wse);
		}
	}
	
	/**
	 * Reads the object with the given identifier.
	 * For ticket based connector, this method is not supported.
	 * 
	 * @param 	id	Unique identifier of the object to retrieve.
	 * @return 	Null	As this method is not supported, it returns null.
	 * @throws 	ConnectorException	the connector exception
	 * @throws 	ObjectNotFoundException	the object not found exception
	 * @throws 	UnsupportedOperationException	the unsupported operation exception
	 */
	@Override
	public Map<String, Object> read(String id) throws ConnectorException, ObjectNotFoundException, UnsupportedOperationException {
		// Reading a single object is likewise unsupported.
		throwUnsupported("read(String)");
		return null;
	}
}
