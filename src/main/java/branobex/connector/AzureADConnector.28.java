package branobex.connector;

import connector.common.logging.ConnectorLogger;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import branobex.connector.azuread.AzureUtils;
import branobex.connector.azuread.ConfigurationDetails;
import branobex.object.ProvisioningPlan;
import branobex.object.ProvisioningResult;
import branobex.tools.Util;

public class AzureADConnector extends AbstractIQserviceConnector {

	

	private ArrayList<String> excludeAttributeList;

	private static ConnectorLogger logger;

	/**
	 * Attribute that will hold immutableId
	 */
	private String _immutableID;

	/**
	 * Attribute that will hold accountEnabled 
	 */
	boolean _accountEnabled; 

	/**
	 * Attribute that will hold forceChangePasswordNextLogin 
	 */
	boolean _forceChangePwdNextLogOn;
	
	/**
	 * Attribute that will hold isFederatedDomain
	 */
	boolean _isFederatedDomain;
	
	
	private static Map<String,String> accOldToNewAttributeMapping;

	private ConfigurationDetails configDetails;

	/**
	 * Method to handle generic attribute
	 * @param item
	 * @param jsonReqObject
	 * @return
	 * @throws ConnectorException
	 */
	public Map handleGenericAttribute(ProvisioningPlan.AttributeRequest item,Map jsonReqObject) throws ConnectorException {
		// Element 1 of the stack trace is this method, so its name is used for the entry and exit
		// logs.
		String methodName = Thread.currentThread().getStackTrace()[1].getMethodName();
		logger.debug (()-> "Enter " + methodName );
		
		try{
			Map passwordObject=null;
			
			String name=item.getName();
			Object itemValue=item.getValue();
			
			// A request without a name leaves the map unchanged.
			if(Util.isNullOrEmpty(name)){
				logger.info(()->"AttributeRequest name is null or emtpy");
				return jsonReqObject;
			}
			else if(name.equalsIgnoreCase("password")){
				if(Util.isNotNullOrEmpty(((String)itemValue))){
					passwordObject=new HashMap();
					passwordObject.put("password",itemValue);
				}else {
					String errMsg="Password can not be empty or null";
					logger.error(()->errMsg);
					throw new ConnectorException(errMsg);
				}
			}else if(name.equalsIgnoreCase("displayName")){
				if (Util.isNotNullOrEmpty(((String)itemValue))) {
					jsonReqObject.put(name,itemValue);
				}else {
					String errMsg="Display name can not be empty or null" ;
					logger.error(()->errMsg);
					throw new ConnectorException(errMsg);
				}
			}else if(name.equalsIgnoreCase("mailNickname")){
				if (Util.isNotNullOrEmpty((String)itemValue)) {
					jsonReqObject.put(name,itemValue);
				} else {
					String errMsg="Mail nickname can not be empty or null" ;
					logger.error(()->errMsg);
					throw new ConnectorException( errMsg);
				}
			}else if(name.equalsIgnoreCase("userPrincipalName")){
				if (Util.isNotNullOrEmpty((String)itemValue)) {
					jsonReqObject.put(name,itemValue);
				}else {
					String errMsg="UserPrincipalName can not be empty or null" ;
					logger.error(()->errMsg);
					throw new ConnectorException(errMsg);
				}
			}else if(name.equalsIgnoreCase("accountEnabled")){
				_accountEnabled=(Boolean)itemValue;
				jsonReqObject.put(name,_accountEnabled);
			}else if(name.equalsIgnoreCase("forceChangePasswordNextLogin")){
				// Unlike accountEnabled, a null value here counts as false. The flag is kept in a
				// field so the password branch can use it if the password request comes later in
				// the plan.
				_forceChangePwdNextLogOn=(Boolean)itemValue!=null?((Boolean)itemValue).booleanValue():false;
				// Only an existing passwordProfile is updated here. If the password request comes
				// after this one, the block at the end of the method applies the stored flag
				// instead.
				if(jsonReqObject.containsKey("passwordProfile")){
					Map pwdObject=(Map)jsonReqObject.get("passwordProfile");
					if(pwdObject!=null){
						pwdObject.put("forceChangePasswordNextLogin", _forceChangePwdNextLogOn);
						jsonReqObject.put("passwordProfile",pwdObject);
					}
				}
			}else if(name.equalsIgnoreCase("usageLocation")){
				if(Util.isNotNullOrEmpty((String)itemValue)){
					String stringVal=(String)itemValue.toString();
					// Only the text after the first semicolon is sent, so "X;US" becomes "US".
					if(stringVal.contains(";")){
						int index = stringVal.indexOf(";")+1;
						itemValue= stringVal.substring(index);
					}
					jsonReqObject.put("usageLocation",itemValue);
				}
			}else if(name.equalsIgnoreCase("immutableId") || name.equalsIgnoreCase(accOldToNewAttributeMapping.get("immutableId")) ){
				if(itemValue!=null){
					String val = itemValue.toString();
					if(Util.isNotNullOrEmpty(val)){
						_immutableID=(String)itemValue;
					}
				}
			}else if(name.equalsIgnoreCase("isFederatedDomain")){
				_isFederatedDomain = (Boolean)itemValue;
			}else if(configDetails.getUseMSGraphAPI() && (name.equalsIgnoreCase(accOldToNewAttributeMapping.get("telephoneNumber")) || name.equalsIgnoreCase("telephoneNumber")) ){
				if(itemValue instanceof String) {
					List<String> phoneList = new ArrayList<String>();
					phoneList.add((String)itemValue);
					jsonReqObject.put(name,phoneList);
				}
				
			}else{

				if(itemValue!=null){
					// Attributes in the exclude list are never copied into the request.
					if(!excludeAttributeList.contains(name)){
						
						// Text that parses as JSON is sent as the parsed structure, not as a
						// string.
						if(isComplexAttribute(itemValue.toString())){
							if(itemValue instanceof String) {
								jsonReqObject.put(name,AzureUtils.parseJsonString((String)itemValue));
							}
						}else {
							jsonReqObject.put(name,itemValue);
						}
						
					}
				}
			}

			// Every new passwordProfile carries the current force-change flag, so the result is
			// the same whichever of the two requests comes first.
			if(passwordObject!=null){
				passwordObject.put("forceChangePasswordNextLogin", _forceChangePwdNextLogOn);
				jsonReqObject.put("passwordProfile",passwordObject);
			}
		}catch(Exception expObj){
			throw expObj;
		}

		logger.debug (()-> "Exit " +methodName);
		return jsonReqObject;
	}
	
	/**
	 * Returns true exactly when the value parses as JSON. Any parse failure means false.
	 */
	private boolean isComplexAttribute(String itemValue) {
		try {
			AzureUtils.parseJsonString(itemValue);
			return true;
		} catch (Exception e) {
			return false;
		}
		
	}
	
	/**
	 * Method for generating immuatbleid using java API
	 * @throws Exception
	 */
	private void generateImmutableID() throws Exception{
		try{
			String id = UUID.randomUUID().toString();
			if(Util.isNotNullOrEmpty(id)){
				_immutableID=id;
			} 
		}catch(Exception expObj){
			logger.error(()->"Error occurred while genrating immutableId",expObj);
			throw new ConnectorException("Error occurred while genrating immutableId. "+getExceptionMessage(expObj));
		}
	}
	

	/**
	 * Method to handle groups, roles etc
	 * @param updateAttributes
	 * @param nativeIdentifier
	 * @param item
	 * @param result
	 * @param attributeName
	 */
	private void handleEntitlementReq(Map updateAttributes,String nativeIdentifier,ProvisioningPlan.AttributeRequest item,ProvisioningResult result,String attributeName) throws Exception{
		String methodName = Thread.currentThread().getStackTrace()[1].getMethodName();
		logger.debug (()-> "Enter " + methodName );
		
		try{
			ProvisioningResult pr = new ProvisioningResult();
			// Every request in the list shares one result, so errors from all values build up on
			// it and it is set on the original item.
			pr.setStatus("committed");

			String errorMessage=null; 

			List<ProvisioningPlan.AttributeRequest> aReqList=null;

			// A list value is split into one request per value, so each entitlement is added or
			// removed separately.
			if(item.getValue() instanceof List){
				List l = (List)item.getValue();
				aReqList=handleListValue(l, item.getName(), item.getOperation());
			}else{
				aReqList = new ArrayList<ProvisioningPlan.AttributeRequest>();
				aReqList.add(item);
			}
			
			for(ProvisioningPlan.AttributeRequest aReq:aReqList){
				if(attributeName.equalsIgnoreCase("groups")){
					errorMessage=addRemoveEntitlement(updateAttributes,nativeIdentifier,aReq,"group");
				}else if(attributeName.equalsIgnoreCase("roles")){
					errorMessage=addRemoveEntitlement(updateAttributes,nativeIdentifier,aReq,"role");
				}else if(attributeName.equalsIgnoreCase("servicePrincipals")){
					errorMessage=addRemoveEntitlement(updateAttributes,nativeIdentifier,aReq,"servicePrincipal");
				}else if(attributeName.equalsIgnoreCase("assignedLicenses")){
					errorMessage=addRemoveSku(nativeIdentifier,aReq);
				}else if(attributeName.equalsIgnoreCase("assignedPlans")){
					errorMessage=addRemoveLicensePlan(nativeIdentifier,aReq);
				}
				
				if(Util.isNotNullOrEmpty(errorMessage)){
					pr.addError(errorMessage);
					shouldRetry(null, errorMessage, pr);
				}
				item.setResult(pr);
				result.addError(errorMessage);
			}

		} catch(Exception expObj){
			throw expObj;
		}

		logger.debug (()-> "Exit " +methodName);
	}

}
