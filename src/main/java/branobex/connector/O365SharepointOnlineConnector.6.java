package branobex.connector;

import connector.common.JsonUtil;
import connector.common.logging.ConnectorLogger;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import branobex.connector.sharepointonline.SPOConnectionManager;
import branobex.object.ProvisioningPlan.AbstractRequest;
import branobex.object.ProvisioningPlan.AttributeRequest;
import branobex.object.ProvisioningResult;
import branobex.object.ResourceObject;
import branobex.tools.Util;

public class O365SharepointOnlineConnector extends AbstractIQserviceConnector {	
	
	private String _accessToken;
	private boolean _isDeleteGrpOP;
	
	private static ConnectorLogger _log;
	
	/**
	 * Creates a site group under SiteCollection and, on 201, attaches the returned group as the
	 * result object. Failures are reported in the result instead of being thrown.
	 */
	public ProvisioningResult createGroup(AbstractRequest omRequest, 
			List<AttributeRequest> attributeRequests){
		
		ProvisioningResult provProvisioningResult = new ProvisioningResult();
		HttpURLConnection urlConnection = null;
		ResourceObject newGrpRo = null;
		// Starts at 400, so no object is attached unless the call actually returns 201.
		int responseCode = HttpURLConnection.HTTP_BAD_REQUEST;
		try {
			provProvisioningResult.setStatus("committed");
			
			//Check for required parameters
			String siteCollection = null;
			String grpTitle = null;
			// If an attribute repeats, the last one wins.
			for(AttributeRequest attrReq : Util.safeIterable(attributeRequests)) {
				
				if("SiteCollection".equalsIgnoreCase(attrReq.getName())) {
					siteCollection = (String)attrReq.getValue();
				}else if("Title".equalsIgnoreCase(attrReq.getName())) {
					grpTitle = (String)attrReq.getValue();
				}
			}
			
			// An empty value counts as missing.
			if(Util.isEmpty(siteCollection) || Util.isEmpty(grpTitle)) {
				throw new InvalidRequestException("error_required_attribute_missing");
			}
			
			try {
				Map<String,Object> jsonReqObject = null;

				//Build parameters format
				jsonReqObject = this.getGroupJsonObject(attributeRequests);

				StringBuffer paramBuffer = new StringBuffer();
				paramBuffer.append(JsonUtil.toJson(jsonReqObject));

				//Rest call URL to create group
				URL grpRestAPIUrl = new URL(this.getURLEncoded(siteCollection)+"/_api/web/sitegroups");
				_log.debug(()->"REST API URL string - "+grpRestAPIUrl.toString());

				urlConnection = (HttpURLConnection) grpRestAPIUrl.openConnection();
				responseCode =  SPOConnectionManager.processPOSTRequest(grpRestAPIUrl,"POST",paramBuffer,
						urlConnection,_accessToken,true,false);

				if(responseCode == 201) { //created
					//Get branobex.object.ResourceObject object
					try(BufferedReader buffer2 = new BufferedReader(new InputStreamReader(urlConnection.getInputStream()));){
						String response2 = buffer2.lines().collect(Collectors.joining("\n"));
						if(Util.isNotNullOrEmpty(response2)) {
							@SuppressWarnings("unchecked")
							Map<String,Object> _jsonObject = (Map<String,Object>)JsonUtil.parseJson(response2);
							newGrpRo = this.createGroupResourceObject(_jsonObject);
							if(newGrpRo != null)
								provProvisioningResult.setObject(newGrpRo);
							String logMsg1 = "Group "+grpTitle+" created with RO  : "+newGrpRo.toMap().toString();
							_log.debug(()->logMsg1);
						}
					}catch(Exception expObj1) {
						provProvisioningResult.addWarning("Failed fetch newly created group object"+expObj1.getMessage());
					}
				}
			}catch(Exception expObj) {
				String errorMessage = "Create operation failed for group - " + grpTitle + 
						", Error: " + this.getExceptionMessage(expObj);
				provProvisioningResult.setStatus("failed");
				provProvisioningResult.addError(errorMessage);
				omRequest.setResult(provProvisioningResult);
				_log.error(()->expObj);
			}finally {
				// Disconnect runs on both success and failure.
				if (urlConnection != null) {
					urlConnection.disconnect();
				}
			}
		}catch(Exception expObj){
			provProvisioningResult.setStatus("failed");
			provProvisioningResult.addError(expObj.getMessage());
			omRequest.setResult(provProvisioningResult);
			_log.error(()->expObj);
		}
		return provProvisioningResult;
		
	}
	
	/**
	 * Applies Azure AD group changes first, then posts the remaining attributes to the group's
	 * URL.
	 */
	public ProvisioningResult updateGroup(String nativeIdentity, 
			List<AttributeRequest> attributeRequests){

		ProvisioningResult provProvisioningResult = new ProvisioningResult();
		HttpURLConnection urlConnection = null;
		try {	
			provProvisioningResult.setStatus("committed");
			if(Util.isEmpty(nativeIdentity)) {
				throw new InvalidRequestException("error_Native_Identity_empty");
			}
			for(AttributeRequest attrReq : Util.safeIterable(attributeRequests)) {

				if("Azure AD Groups".equalsIgnoreCase(attrReq.getName())) {
					// These membership changes run before the property update. If one throws, the
					// outer catch skips the POST below.
					this.addRemoveAzureADGroups(nativeIdentity, attrReq);
				}
			}


			try {
				Map<String,Object> jsonReqObject = null;

				//Build parameters format
				jsonReqObject = this.getGroupJsonObject(attributeRequests);

				StringBuffer paramBuffer = new StringBuffer();
				paramBuffer.append(JsonUtil.toJson(jsonReqObject));

				//Rest call URL to update group
				URL grpRestAPIUrl = new URL(GetGrpRestAPIUrl(nativeIdentity,null));
				_log.debug(()->"REST API URL string - "+grpRestAPIUrl.toString());

				urlConnection = (HttpURLConnection) grpRestAPIUrl.openConnection();
				SPOConnectionManager.processPOSTRequest(grpRestAPIUrl, "POST", paramBuffer, urlConnection,_accessToken,true,true);

			}catch(Exception expObj) {
				String errorMessage = "Update operation failed for group - " + nativeIdentity + 
						", Error: " + this.getExceptionMessage(expObj);
				provProvisioningResult.setStatus("failed");
				provProvisioningResult.addError(errorMessage);
				_log.error(()->expObj);
			}finally {
				if (urlConnection != null) {
					urlConnection.disconnect();
				}
			}
		}catch(Exception expObj){
			provProvisioningResult.setStatus("failed");
			provProvisioningResult.addError(expObj.getMessage());
			_log.error(()->expObj);
		}
		return provProvisioningResult;
		
	}
	
	/**
	 * Sends an empty POST to the group's URL. It needs a native identity.
	 */
	public ProvisioningResult deleteGroup(AbstractRequest omRequest){
		
		ProvisioningResult provProvisioningResult = new ProvisioningResult();
		HttpURLConnection _urlConnection = null;
		try {
			String nativeIdentity = null;
			//Check if native identity is present
			nativeIdentity = omRequest.getNativeIdentity();
			if(Util.isEmpty(nativeIdentity)) {
				throw new InvalidRequestException("error_Native_Identity_empty");
			}
			
			provProvisioningResult.setStatus("committed");
			
			try {
				StringBuffer paramBuffer = new StringBuffer();
				_isDeleteGrpOP = true;
				
				//Rest call URL to delete group
				URL grpRestAPIUrl = new URL(this.getURLEncoded(GetGrpRestAPIUrl(nativeIdentity,null)));
				_log.debug(()->"REST API URL string - "+grpRestAPIUrl.toString());

				_urlConnection = (HttpURLConnection) grpRestAPIUrl.openConnection();
				SPOConnectionManager.processPOSTRequest(grpRestAPIUrl,"POST",paramBuffer,
						_urlConnection,_accessToken,false,false);

			}catch(Exception expObj) {
				String errorMessage = "Delete operation failed for group - " + nativeIdentity + 
						", Error: " + this.getExceptionMessage(expObj);
				provProvisioningResult.setStatus("failed");
				provProvisioningResult.addError(errorMessage);
				_log.error(()->expObj);
				
			}finally {
				if (_urlConnection != null) {
					_urlConnection.disconnect();
				}
			}
		}catch(Exception expObj){
			provProvisioningResult.setStatus("failed");
			provProvisioningResult.addError(expObj.getMessage());
			_log.error(()->expObj);
		}finally {
			// Reset in the outer finally so the flag is cleared even when the delete throws.
			_isDeleteGrpOP = false;
		}
		
		return provProvisioningResult;
	}
	
	/**
	 * Builds the REST body for a site group. Every value is sent as a string, and "Yes"/"No"
	 * become "true"/"false". Null or empty values are skipped.
	 */
	private Map<String,Object> getGroupJsonObject(List<AttributeRequest> attributeRequests){
		Map<String,Object> jsonReqObject = new HashMap<String,Object>();
		
		for(AttributeRequest attrReq : Util.safeIterable(attributeRequests)) {

			String attrName = attrReq.getName();
			Object attrValRaw = attrReq.getValue();
			if(attrValRaw == null)
				continue;
			String attrVal = null;
			//handling data types other than string
			if(attrValRaw instanceof Boolean) {
				attrVal = String.valueOf(attrValRaw);
			}else if(attrValRaw instanceof String) {
				attrVal = (String)attrReq.getValue();
			}
			if(Util.isNotNullOrEmpty(attrVal)) {
				// SiteCollection only builds the URL, and Azure AD Groups is handled by separate
				// calls, so neither goes into the request body.
				if("SiteCollection".equalsIgnoreCase(attrName))
					continue;
				if("Azure AD Groups".equalsIgnoreCase(attrName))
					continue;
				
				if("Title".equalsIgnoreCase(attrName)){
					jsonReqObject.put("Title", attrVal);
				}else if("AllowMembersEditMembership".equalsIgnoreCase(attrName)){
					// Only "Group Members" turns editing on. Any other non-empty value sends
					// "false".
					if("Group Members".equalsIgnoreCase(attrVal))
						jsonReqObject.put(attrName, String.valueOf(true));
					else
						jsonReqObject.put(attrName, String.valueOf(false));
	
				}else if("OnlyAllowMembersViewMembership".equalsIgnoreCase(attrName)){
						// The meaning is reversed here: only "Everyone" sends "false", and every
						// other value restricts viewing.
						if("Everyone".equalsIgnoreCase(attrVal))
							jsonReqObject.put(attrName, String.valueOf(false));
						else
							jsonReqObject.put(attrName, String.valueOf(true));
				}else if("Yes".equalsIgnoreCase(attrVal)){
					jsonReqObject.put(attrName, String.valueOf(true));
				}else if("No".equalsIgnoreCase(attrVal)){
					jsonReqObject.put(attrName, String.valueOf(false));
				}else {
					jsonReqObject.put(attrName, String.valueOf(attrVal));
				}
			}
		}
		// Added after the loop, so this type marker is always present and replaces any attribute
		// that is also named "odata.type".
		jsonReqObject.put("odata.type", "SP.Group");
		return jsonReqObject;
	}	
}
