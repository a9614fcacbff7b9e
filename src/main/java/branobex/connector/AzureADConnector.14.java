package branobex.connector;

import connector.common.http.client.HttpRequestWrapper;
import connector.common.logging.ConnectorLogger;
import java.net.URL;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import branobex.connector.azuread.AccessTokenManager;
import branobex.connector.azuread.ConfigurationDetails;
import branobex.connector.azuread.request.RequestDetails;
import branobex.tools.Util;

public class AzureADConnector extends AbstractIQserviceConnector {

	/**
	 * Logger instance
	 */
	private static ConnectorLogger logger;

	/**
	 * Use to store JSON Response map
	 */
	private Map _jsonObject;

	/**
	 * Use to track if current request is for access token
	 */
	private boolean _isAccessTokenCall;

	/**
	 * Use to track if current request is for Delta Aggregation
	 */
	boolean _deltaAggregation;


	/**
	 * Use to track if current request is to fetch the delta tracking keys
	 */
	boolean _fetchDeltaKey;

	/**
	 * Use to track if current request is for which object type
	 */
	private String _objectType;

	private List<Map<String,Object>> _licenseList;
	
	
	private ConfigurationDetails configDetails;
	private AccessTokenManager tokenManager;
	private String[] successCodes;
	
	
	/**
	 * Method to prepare request for Azure AD. It sets the request headers and,
	 * for an access token call, appends the credential details from
	 * @configDetails to the request parameters
	 * 
	 * @param urlString -
	 *            URL String for API request
	 * @param requestType -
	 *            String name of the request type
	 * @param paramBuffer -
	 *            String parameter buffer to store API parameters
	 * @param hasCredentials -
	 *            Boolean value for is accessToken call
	 * @return httpUriRequest -
	 *         request wrapper holding the URL, headers and parameters
	 */
	private HttpRequestWrapper createRequest(String urlString, String requestType, StringBuffer paramBuffer,
			boolean hasCredentials) throws Exception {

		logger.debug(() -> "Entering createRequest");
		StringBuilder logMsg = new StringBuilder("url: ");
		logMsg.append(urlString).append(" requestType: ").append(requestType).append(" params: ")
				.append(checkOfSecretAttribute(paramBuffer));
		logger.debug(() -> logMsg.toString());

		URL url = new URL(urlString);


		HashMap<String, String> headers = new HashMap<String, String>();

		// This aliases the caller's buffer, so the credential fields appended below also end up in
		// the caller's paramBuffer.
		StringBuffer endpointBuffer = paramBuffer; 

		if (paramBuffer == null) {
			endpointBuffer = new StringBuffer();
		}

		headers.put("Accept", "application/json");
		if (hasCredentials) {
			headers.put("Content-Type", "application/x-www-form-urlencoded");
			if (_isAccessTokenCall) {
				// A token URL containing the msGraph token base gets a scope parameter; any other
				// token URL gets a resource parameter for azureADGraph.
				if(urlString.contains(this.configDetails.getTokenBase("msGraph"))){
					endpointBuffer.append("scope="+this.configDetails.getScope("msGraph"));
				}
				else{
					endpointBuffer.append("resource="+ this.configDetails.getResourceBase("azureADGraph"));
				}
				endpointBuffer.append("&client_id="+ this.configDetails.getClientID());
				endpointBuffer.append("&client_secret="+ this.configDetails.getClientSecret());
				endpointBuffer.append("&grant_type=client_credentials");
			}
		} else {
			// The order matters: msGraph is checked first, then managementAPI, and any other URL
			// falls back to azureADGraph. The resource API is set before getAccessToken is called.
			if(urlString.contains(this.configDetails.getResourceBase("msGraph"))){
				this.tokenManager.setResourceAPI("msGraph");
			}
			else if(urlString.contains(this.configDetails.getResourceBase("managementAPI"))){
				this.tokenManager.setResourceAPI("managementAPI");
			}
			else{
				this.tokenManager.setResourceAPI("azureADGraph");
			}
			headers.put("Authorization",
					"Bearer " + this.tokenManager.getAccessToken().getToken());
			headers.put("Content-Type", "application/json");
			// The changed-properties header is sent only for account delta aggregation. The
			// delta-token header below depends only on _fetchDeltaKey.
			if (_deltaAggregation && "account".equals(this._objectType)) {
				headers.put("ocp-aad-dq-include-only-changed-properties", "true");
			}
			if(_fetchDeltaKey){
				headers.put("ocp-aad-dq-include-only-delta-token", "true");
			}
		}

		// requestType must match a HttpRequestWrapper.Type constant name exactly, or valueOf
		// throws IllegalArgumentException.
		HttpRequestWrapper httpUriRequest = new HttpRequestWrapper(HttpRequestWrapper.Type.valueOf(requestType), url.toString() ,headers,endpointBuffer.toString(), this.successCodes);

		logger.debug(() -> "Exiting createRequest");

		return httpUriRequest;
	}


	/*
	 * While Doing Trace logging, check if attribute is Secret or password and mask the information
	 * 
	 */
	private String checkOfSecretAttribute(StringBuffer paramBuffer) {
			
		String paramVal = null;
		
		if(paramBuffer != null) {
			paramVal = paramBuffer.toString();
			String staticEncryptedAttr = this.getStringAttribute("encrypted");
			String[] encryptedAttr = staticEncryptedAttr.split(",");
			boolean SecretAttrExists= false;
			// Matching is by substring and covers only these two spellings of password, plus the
			// names listed in the "encrypted" attribute.
			if(paramVal.contains("password") || paramVal.contains("Password"))
				SecretAttrExists= true;
			else
				for(String attr : encryptedAttr){
					if (paramVal.contains(attr)) {
						SecretAttrExists= true;
						break;
					}
				}
						
			if(SecretAttrExists) {
				// One match masks the whole parameter string, not just the secret value.
				paramVal = "******";
			}
		}
			
		return paramVal;
	}
	
	
	
	
	/**
	 * Method to read the subscribed licenses and store them in the connector state.
	 */
	
	public void populateLicenseDetail() throws Exception {

		logger.debug(() -> "Enter populateLicenseDetail");
		
		RequestDetails apiRequest = getRequestDetails("populateLicense", null);
		this.processReadRequest(apiRequest.getEndpoint());
		Map objectMap = new HashMap(this._jsonObject);
		
		if(!Util.isEmpty(objectMap)) {
			
			List objectList = null;
			objectList = (List) objectMap.get("value");
			
			if (!Util.isEmpty(objectList)) {
				
				for (Object object : objectList) {
					Map licenseObject = (Map) object;
					this._licenseList.add(licenseObject);
				}
				
			}
		}
		
		
		// The state is set only when licenses were found, but it is saved either way.
		if(!Util.isEmpty(this._licenseList))
			this.setConnectorState("subscribedSkus", this._licenseList);
		this.saveConnectorState();
		
		logger.debug(() -> "Exit populateLicenseDetail");
		
	}

	
	/*
	 * Get Role Object ID for Role Assignment
	 * 
	 */
	
	public String getRoleId(String roleDisplayName) throws Exception {
		
		logger.debug(() -> "Enter getRoleId");
		String roleObjectId = null;
		RequestDetails req=this.getRequestDetails("getRole", null);
		this.processReadRequest(req.getEndpoint());
		Map objectMap = new HashMap(this._jsonObject);
		
		
		if (!Util.isEmpty(objectMap)) {
			List objectList = null;
			List<String> roleIdList = new ArrayList();
			objectList = (List) objectMap.get("value");
			
			if (!Util.isEmpty(objectList)) {
				
				for (Object object : objectList) {
					Map roleObject = (Map) object;
					String displayName= (String) roleObject.get("displayName");
					// The name match ignores case, and the first matching role wins. Returning
					// early skips the exit log. If no role matches, the method returns null.
					if(Util.isNotNullOrEmpty(displayName) && displayName.equalsIgnoreCase(roleDisplayName))
					{
						// MS Graph responses carry the key in "id"; otherwise it is read from
						// "objectId".
						if(this.configDetails.getUseMSGraphAPI())
							roleObjectId = (String) roleObject.get("id");
						else
							roleObjectId = (String) roleObject.get("objectId");
						return roleObjectId;
					}
						
					}

				}
			}

		
		
		
		logger.debug(() -> "Exit getRoleId");
		
		return roleObjectId;
	}
	
	
	
	
	
}
