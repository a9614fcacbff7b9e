package eldevan.connector.netsuite.sdk;

import connector.common.Util;
import connector.common.logging.ConnectorLogger;
import connector.sdk.webservices.EndpointConfig;
import connector.sdk.webservices.WebServicesSdkConstants;
import connector.sdk.webservices.auth.impl.NoAuthentication;
import connector.sdk.webservices.builder.EndpointConfigBuilder;
import connector.sdk.webservices.resource.Resource;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * This class contain the implementation of NetSuite Employee operation using sdk
 */
public class NetsuiteEmployeeOperationWithSDK {

    private static ConnectorLogger log;

    private NetsuiteConnectorWithSDK netSuiteSDKConn;
    private String adminEmail;
    private String adminPassword;
    private String adminRoleId;
    private String adminAccountId;
    private String applicationId; 
    private String clientId;
    private String clientSecret;
    private String tokenId;
    private String tokenSecret;
    private String authType;
    private String dataCenterUrl;
    private int maxRetry;
    private long waitTimeForRetry;
    private boolean isSuiteQLEnable;
    private String suiteQLBaseURL;
    private long pageSize;
    private String tokenBasedApplicationId;

    
    private void setCustomEntity(boolean isSetOperation,Map<String, CustomEntity> customEntityMap,Resource resource,CustomEntity customEntity,EndpointConfig endpointConfig){    	    	    	
    	// Expects "isSuccess" to be present in the resource, and "appliesToEmployee" as well
    	// whenever isSuccess is true.
    	if(Util.atob(resource.get("isSuccess").toString()) && Util.atob(resource.get("appliesToEmployee").toString())) {
    		customEntity.setInternalId(Util.otos(resource.get("customInternalId")));
    		customEntity.setLabel(Util.otos(resource.get("customAttrLabel")));
    		String fieldType = Util.otos(resource.get("customFieldType"));
    		// Maps the NetSuite field type to the custom field reference class used for it, and
    		// keeps the raw type alongside.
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
    			// The entity is still stored below with no custom field type set, because storing
    			// happens whatever the field type is.
    			log.debug(()->"Ignoring Field Type "+ fieldType );
    		}
    		// Set operations key the map by trimmed label; other operations key it by lower-cased,
    		// trimmed internal id. Lookups must use the same form, and a duplicate key overwrites
    		// the earlier entry.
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
     * "_decimalNumber", "_currency" and "_percent" map to DoubleCustomFieldRef.
     */
    private boolean checkIfDoubleType(String fieldType) {
		boolean isDoubleType = false;
		if("_decimalNumber".equals(fieldType) || "_currency".equals(fieldType) || "_percent".equals(fieldType)) {
			isDoubleType = true;
		}
		return isDoubleType;
	}
    /**
     * "_date", "_datetime" and "_timeOfDay" map to DateCustomFieldRef.
     */
    private boolean checkIfDateType(String fieldType) {
		boolean isDateType = false;
		if("_date".equals(fieldType) || "_datetime".equals(fieldType) || "_timeOfDay".equals(fieldType)) {
			isDateType = true;
		}
		return isDateType;
	}
    /**
     * E-mail, free-form text, phone, hyperlink and long text fields map to StringCustomFieldRef.
     */
    private boolean checkIfStringType(String fieldType) {
		boolean isStringType = false;
		if("_eMailAddress".equals(fieldType) || "_freeFormText".equals(fieldType) || "_phoneNumber".equals(fieldType) || "_hyperlink".equals(fieldType) || "_longText".equals(fieldType)) {
			isStringType = true;
		}
		return isStringType;
	}
    private Map<String, String> createCustomAttributeMap(Resource response){
    	Map<String, String> customMap = new HashMap<>();
    	@SuppressWarnings("unchecked")
    	List<String>  internalIdList = (ArrayList<String>) response.get("InternalID");
    	@SuppressWarnings("unchecked")
    	List<String> customLableList = (ArrayList<String>) response.get("customLable");
    	if(!Util.isEmpty(internalIdList) && !Util.isEmpty(customLableList)) {
    		// Pairs ids and labels by position, so the label list must be at least as long as the
    		// id list. If either list is null or empty, the map is empty.
    		for(int i=0 ; i< internalIdList.size() ; i++) {
    			customMap.put(internalIdList.get(i), customLableList.get(i));
    		}
    	}
    	log.debug(()->"customization map :- "+customMap);
    	return customMap;
    }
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
    	
    	 // NoAuthentication is used because the credentials travel in the SOAP header built into
    	 // the body.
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
     * Builds the getCustomizationId SOAP request for entity custom fields, excluding inactive
     * ones. The WSDL version fills all four namespace placeholders.
     */
    private String createMessageBodyForCustomId() {
    	String messageFormatedBody="";
    	// authType must be non-null here. Any value other than "userCredentials" takes the
    	// token-passport branch.
    	if(authType.equals("userCredentials")) {
    		// The role element is added to the passport only when a role id is configured.
    		if (Util.isNullOrEmpty(adminRoleId)) {	    			
    			messageFormatedBody = MessageFormat
            			.format("<soapenv:Envelope xmlns:soapenv=\"http://schemas.xmlsoap.org/soap/envelope/\" xmlns:urn=\"urn:messages{0}.platform"
            					+ ".webservices.netsuite.com\" xmlns:urn1=\"urn:core{1}.platform.webservices.netsuite.com\" xmlns:xsi=\"http://www.w3.org/2001/XMLSchema-instance\" xmlns:listRel=\"urn:employees{2}1.lists.webservices.netsuite.com\" xmlns:listRel1=\"urn:common{3}.platform.webservices.netsuite.com\"> <soapenv:Header>"
            					+ "      <urn:applicationInfo>         <applicationId>{4}</applicationId>      </urn:applicationInfo>      <urn:passport>         <email>{5}</email>         <password>{6}</password>         <account>{7}</account>      </urn:passport>   </soapenv:Header>   <soapenv:Body>      <urn:getCustomizationId>         <urn:customizationType getCustomizationType=\"entityCustomField\"/>         <urn:includeInactives>false</urn:includeInactives>      </urn:getCustomizationId>   </soapenv:Body></soapenv:Envelope>",
            					netSuiteSDKConn.getWsdlVersion(), netSuiteSDKConn.getWsdlVersion(),netSuiteSDKConn.getWsdlVersion(),netSuiteSDKConn.getWsdlVersion(),
            					applicationId,adminEmail,adminPassword, adminAccountId);   	    	    			
    		} else {
    			// In MessageFormat a doubled single quote ('') yields one literal quote; a single
    			// quote would begin quoted text, and {8} would then be left unsubstituted.
    			messageFormatedBody = MessageFormat
                		.format("<soapenv:Envelope xmlns:soapenv=\"http://schemas.xmlsoap.org/soap/envelope/\" xmlns:urn=\"urn:messages{0}.platform"
                				+ ".webservices.netsuite.com\" xmlns:urn1=\"urn:core{1}.platform.webservices.netsuite.com\" xmlns:xsi=\"http://www.w3.org/2001/XMLSchema-instance\" xmlns:listRel=\"urn:employees{2}1.lists.webservices.netsuite.com\" xmlns:listRel1=\"urn:common{3}.platform.webservices.netsuite.com\"> <soapenv:Header>"
            					+ "      <urn:applicationInfo>         <applicationId>{4}</applicationId>      </urn:applicationInfo>      <urn:passport>         <email>{5}</email>         <password>{6}</password>         <account>{7}</account><urn1:role internalId =''{8}'' ></urn1:role>      </urn:passport>   </soapenv:Header>   <soapenv:Body>      <urn:getCustomizationId>         <urn:customizationType getCustomizationType=\"entityCustomField\"/>         <urn:includeInactives>false</urn:includeInactives>      </urn:getCustomizationId>   </soapenv:Body></soapenv:Envelope>",
                				netSuiteSDKConn.getWsdlVersion(), netSuiteSDKConn.getWsdlVersion(),netSuiteSDKConn.getWsdlVersion(),netSuiteSDKConn.getWsdlVersion(),
                				applicationId,adminEmail,adminPassword, adminAccountId, adminRoleId);    	    			
    		}
    	}else {
    		// Nonce, timestamp and signature are taken from this map for a single request, so the
    		// body must be rebuilt for each call.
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
	 * Reads connector settings from confMap. Credential fields are filled only for the matching
	 * authType, and the others stay null.
	 */
	private void initializeParam() {
		authType = (String) netSuiteSDKConn.confMap.get("authType");
		adminRoleId = (String) netSuiteSDKConn.confMap.get("roleID");
		adminAccountId = (String) netSuiteSDKConn.confMap.get("accountId");
		 String sizeOfPage= (String) netSuiteSDKConn.confMap.get("PageSize");
		 // Defaults to 50 when PageSize is absent or cannot be parsed.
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
		// When a key is missing, the field keeps its previous value.
		if (netSuiteSDKConn.confMap.get("maxRetry") != null) {
			maxRetry = Util.atoi((String) netSuiteSDKConn.confMap.get("maxRetry"));
		}
		if (netSuiteSDKConn.confMap.get("waitTimeForRetry") != null) {
			waitTimeForRetry = Util.atol((String) netSuiteSDKConn.confMap.get("waitTimeForRetry"));
		}
		if (netSuiteSDKConn.confMap.get("isSuiteQLEnable") != null) {
			isSuiteQLEnable = Util.otob(netSuiteSDKConn.confMap.get("isSuiteQLEnable"));
		}
		// adminAccountId must be set when SuiteQL is enabled. For example, "123_SB1" becomes the
		// host prefix "123-sb1".
		if(isSuiteQLEnable) {
			String accountId=  checkAndConverUnderscoreToHyphen(adminAccountId);
			suiteQLBaseURL = MessageFormat.format("https://{0}.suitetalk.api.netsuite.com/services/rest/query/v1/suiteql", accountId.toLowerCase());
		}
	}
	/**
	 * Replaces every underscore with a hyphen. Null or underscore-free ids are returned unchanged.
	 */
	private String checkAndConverUnderscoreToHyphen(String accountID) {
		if(accountID!=null && accountID.contains("_")) {
			accountID = accountID.replace("_", "-");
			// The lambda below can capture only an effectively final variable, and accountID is
			// reassigned above, so its value is copied into a final local first.
			final String accId = accountID;
			log.info(()-> "Making account id compatible for Suitetalk Rest Request : "+accId);
		}
		return accountID;
		
	}
}
