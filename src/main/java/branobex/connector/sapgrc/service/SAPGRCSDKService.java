/*
 * Builds SOAP-over-HTTP endpoint configurations for remote role and user-access services and runs
 * them through the SDK's ExecutionMediator. The constructor reads the application's attributes,
 * its "group" schema and the timeout once. Every endpoint builder then reuses these for the URL,
 * basic-auth credentials, language header and socket timeouts. Callers build an EndpointConfig
 * with one of the create methods and pass it to executeEndPoint, which returns resources extracted
 * through each endpoint's root path and attribute mapping. getAdditionalRoleAttrs combines both
 * steps for role detail lookups, but only when the group schema asks for those attributes.
 */
package branobex.connector.sapgrc.service;

import connector.common.Util;
import connector.common.logging.ConnectorLogger;
import connector.sdk.webservices.EndpointConfig;
import connector.sdk.webservices.ExecutionMediator;
import connector.sdk.webservices.WebServicesSdkConstants;
import connector.sdk.webservices.auth.impl.BasicAuthentication;
import connector.sdk.webservices.builder.EndpointConfigBuilder;
import connector.sdk.webservices.resource.Resource;

import java.text.MessageFormat;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang.StringEscapeUtils;

import branobex.connector.sapgrc.SAPGRCConnectorConstants;
import branobex.object.Application;
import branobex.object.Schema;

public class SAPGRCSDKService {
	
	/**
	 * Source of every URL, the user and password, clientLanguage and apiTimeout; the whole map is
	 * also handed to each ExecutionMediator.
	 */
	private final Map<String, Object> applicationAttributes;
	private final static ConnectorLogger log = ConnectorLogger.getLogger(SAPGRCSDKService.class);
	/**
	 * Used only to decide whether getAdditionalRoleAttrs makes a role-details call.
	 */
	private Schema groupSchema;
	/**
	 * Held in seconds; prepareSSLOptionsMap converts it to milliseconds for each endpoint.
	 */
	private int httpTimeOut;

	@SuppressWarnings("unchecked")
	public SAPGRCSDKService(Application app) {
		// The default is set first so it still holds when apiTimeout is absent or blank.
		httpTimeOut = SAPGRCConnectorConstants.SIXTY_SECONDS;
		applicationAttributes = app.getAttributes();
		groupSchema = app.getSchema("group");
		// Must run after applicationAttributes is assigned, because it reads apiTimeout from that
		// map.
		initializeHTTPTimeout();
	}
	
	private String getLanguage() {
        String language = Util.otos(applicationAttributes.get("clientLanguage"));
        // A missing or blank clientLanguage falls back to "EN" for the Accept-language header.
        if(Util.isNullOrEmpty(language)) language = "EN";
		return language;
	}
	
	// apiTimeout is configured in minutes; httpTimeOut is kept in seconds
	private void initializeHTTPTimeout() {
		try {
			if (applicationAttributes.get("apiTimeout") != null) {
				// The value is cast to String; only a parse failure is caught below.
				String timeOut = (String) applicationAttributes.get("apiTimeout");
				if (!Util.isEmpty(timeOut)) {
					httpTimeOut = Integer.parseInt(timeOut);
					// Zero or negative minutes are raised to 1, so "0" and "-3" both end up as one
					// minute, while "5" becomes 5 * SIXTY_SECONDS.
					httpTimeOut = httpTimeOut > 0 ? httpTimeOut : 1;
					httpTimeOut = httpTimeOut * SAPGRCConnectorConstants.SIXTY_SECONDS;
				}
			}
		} catch (NumberFormatException nfe) {
			// Non-numeric input such as "abc" resets to the default, discarding any value set
			// before the failure.
			httpTimeOut = SAPGRCConnectorConstants.SIXTY_SECONDS;
		}
	}

	private Map<String, Object> prepareSSLOptionsMap() {
		Map<String, Object> sslOptions = new HashMap<String, Object>();
		// Seconds become milliseconds through ONE_THOUSAND_MILLISECONDS, and the same value serves
		// as both the read and the connect timeout.
		sslOptions.put("http.socket.timeout", httpTimeOut * SAPGRCConnectorConstants.ONE_THOUSAND_MILLISECONDS);
		sslOptions.put("http.connection.timeout", httpTimeOut * SAPGRCConnectorConstants.ONE_THOUSAND_MILLISECONDS);
		return sslOptions;
	}

	public EndpointConfig createEndpointForTestConnection() {
		EndpointConfig testEndPoint;
		Map<String, String> httpHeaders = new HashMap<String, String>();
		httpHeaders.put("Content-Type", "text/xml");
		httpHeaders.put("Accept-language", getLanguage());
		Map<String, String> attributeMapping = new HashMap<String, String>();
		// Relative to the //MsgReturn root path, so the test result exposes only the returned
		// message type.
		attributeMapping.put("msgType", "MsgType");
		
		// MessageFormat fills every {0} placeholder with the single argument passed, so all those
		// request fields carry the same value. Only the reason and Bproc are fixed.
		testEndPoint = new EndpointConfigBuilder("SAPGRCTest Connection", "Test Connection")
				.httpMethod(WebServicesSdkConstants.HTTP_METHOD.POST)
				.url((String)applicationAttributes.get("grc_user_access_url"))
				.headers(httpHeaders)
				.sslOptions(prepareSSLOptionsMap())
				.body(MessageFormat.format("<soapenv:Envelope xmlns:soapenv=\"http://schemas.xmlsoap.org/soap/envelope/\" xmlns:urn=\"urn:sap-com:document:sap:soap:functions:mc-style\"><soapenv:Header/><soapenv:Body><urn:GracIdmUsrAccsReqServices><RequestHeaderData><Reqtype>{0}</Reqtype><Priority>{0}</Priority><ReqInitSystem>{0}</ReqInitSystem><Requestorid>{0}</Requestorid><Email>{0}</Email><RequestReason>Testing from Connector</RequestReason><Bproc>Basis</Bproc></RequestHeaderData><RequestedLineItem><item><ItemName>{0}</ItemName><Connector>{0}</Connector><ProvItemType>{0}</ProvItemType><ProvAction>{0}</ProvAction><RoleType>{0}</RoleType></item></RequestedLineItem><UserInfo><item><Userid>{0}</Userid><Fname>{0}</Fname><Lname>{0}</Lname><Email>{0}</Email></item></UserInfo></urn:GracIdmUsrAccsReqServices></soapenv:Body> </soapenv:Envelope>",""))
				.authenticationProvider(new BasicAuthentication((String)applicationAttributes.get("user"), (String)applicationAttributes.get("password")))
				.attributeMapping(attributeMapping)
				.rootPath("//MsgReturn")
				.build();
		return testEndPoint;
	}
	
	public EndpointConfig createEndpointForUserAccess(String xmlBody) {
		EndpointConfig userAccessEndPoint;
		Map<String, String> httpHeaders = new HashMap<String, String>();
		httpHeaders.put("Content-Type", "text/xml");
		httpHeaders.put("Accept-language", getLanguage());
	
		// Posts the caller's body unchanged. No root path is set, so the mappings from
		// getAttribuetMappingForUserAccess are absolute XPaths over the whole response.
		userAccessEndPoint = new EndpointConfigBuilder("SAPGRCCreate Account", "Create Account")
				.httpMethod(WebServicesSdkConstants.HTTP_METHOD.POST)
				.url((String)applicationAttributes.get("grc_user_access_url"))
				.headers(httpHeaders)
				.sslOptions(prepareSSLOptionsMap())
				.body(xmlBody)
				.authenticationProvider(new BasicAuthentication((String)applicationAttributes.get("user"), (String)applicationAttributes.get("password")))
				.attributeMapping(getAttribuetMappingForUserAccess())
				.build();
		return userAccessEndPoint;
	}
	
	public EndpointConfig createEndpointForRequestDetails(String xmlBody) {
		EndpointConfig reqDetailsEndPoint;
		Map<String, String> httpHeaders = new HashMap<String, String>();
		httpHeaders.put("Content-Type", "text/xml");
		httpHeaders.put("Accept-language", getLanguage());
	
		// Shares the user-access label but posts to grc_request_detail_url and extracts request
		// status fields instead.
		reqDetailsEndPoint = new EndpointConfigBuilder("SAPGRCCreate Account", "Create Account")
				.httpMethod(WebServicesSdkConstants.HTTP_METHOD.POST)
				.url((String)applicationAttributes.get("grc_request_detail_url"))
				.headers(httpHeaders)
				.sslOptions(prepareSSLOptionsMap())
				.body(xmlBody)
				.authenticationProvider(new BasicAuthentication((String)applicationAttributes.get("user"), (String)applicationAttributes.get("password")))
				.attributeMapping(getAttribuetMappingForRequestDetails())
				.build();
		return reqDetailsEndPoint;
	}
	
	private Map<String, String> getAttribuetMappingForUserAccess() {
		Map<String, String> attributeMapping = new HashMap<String, String>();
		// Absolute XPaths, so message fields and the request number are read from anywhere in the
		// response.
		attributeMapping.put("msgType", "//MsgReturn/MsgType");
		attributeMapping.put("msgStatement", "//MsgReturn/MsgStatement");
		attributeMapping.put("msgNo", "//MsgReturn/MsgNo");
		attributeMapping.put("reqNo", "//RequestNo");
		return attributeMapping;
	}

	private Map<String, String> getAttribuetMappingForRequestDetails() {
		Map<String, String> attributeMapping = new HashMap<String, String>();
		attributeMapping.put("msgType", "//MsgReturn/MsgType");
		attributeMapping.put("msgStatement", "//MsgReturn/MsgStatement");
		attributeMapping.put("msgNo", "//MsgReturn/MsgNo");
		attributeMapping.put("reqStatus", "//RequestDetails/RequestStatus");
		// item[1] selects only the first user listed in the request details.
		attributeMapping.put("User ID", "//RequestDetails/UserInfo/item[1]/Userid");
		return attributeMapping;
	}
	
	public List<Resource> executeEndPoint(EndpointConfig endPoint) throws CloneNotSupportedException {
		// A new mediator is built from the attributes on each call and closed by
		// try-with-resources, even when processing throws.
		try(ExecutionMediator execMediator = new ExecutionMediator(applicationAttributes);){
			// The two extra arguments are passed as null; the endpoint alone drives the call.
			return execMediator.processEndpoint(endPoint, null, null);
		}
	}
	
	public EndpointConfig createEndpointForRoleAggregation(String body) {
		EndpointConfig groupAggregationEndPoint;
		Map<String, String> httpHeaders = new HashMap<String, String>();
		httpHeaders.put("Content-Type", "text/xml");
		httpHeaders.put("Accept-language", getLanguage());
	
		// Each //RolesList/item node becomes one resource, with fields taken by the element names
		// in getAttributeMapping.
		groupAggregationEndPoint = new EndpointConfigBuilder("SAPGRCGroup Aggregation", "Group Aggregation")
				.httpMethod(WebServicesSdkConstants.HTTP_METHOD.POST)
				.url((String)applicationAttributes.get("grc_search_roles"))
				.headers(httpHeaders)
				.sslOptions(prepareSSLOptionsMap())
				.body(body)
				.authenticationProvider(new BasicAuthentication((String)applicationAttributes.get("user"), (String)applicationAttributes.get("password")))
				.attributeMapping(getAttributeMapping())
				.rootPath("//RolesList/item")
				.build();
		return groupAggregationEndPoint;
	}
	
	public EndpointConfig createEndpointForRoleDetails(String landscape, String rolename) {
		EndpointConfig groupAggregationEndPoint;
		Map<String, String> httpHeaders = new HashMap<String, String>();
		httpHeaders.put("Content-Type", "text/xml");
		httpHeaders.put("Accept-language", getLanguage());
        groupAggregationEndPoint = new EndpointConfigBuilder("SAPGRCGroup Aggregation", "Group Aggregation")
				.httpMethod(WebServicesSdkConstants.HTTP_METHOD.POST)
				.url((String)applicationAttributes.get(SAPGRCConnectorConstants.GRC_APP_ROLE_DETAILS_URL))
				.headers(httpHeaders)
				.sslOptions(prepareSSLOptionsMap())
				.body(MessageFormat.format("<soapenv:Envelope xmlns:soapenv=\"http://schemas.xmlsoap.org/soap/envelope/\" xmlns:urn=\"urn:sap-com:document:sap:soap:functions:mc-style\"><soapenv:Header/><soapenv:Body><urn:GracIdmRoleDetails> <Landscape>{0}</Landscape> <ObjectName>{1}</ObjectName></urn:GracIdmRoleDetails></soapenv:Body> </soapenv:Envelope>", StringEscapeUtils.escapeXml(landscape), StringEscapeUtils.escapeXml(rolename)))
				.authenticationProvider(new BasicAuthentication((String)applicationAttributes.get("user"), (String)applicationAttributes.get("password")))
				.attributeMapping(getAttributeMappingForRoleDetails())
				.rootPath("//ObjectAttributes")
				.build();
		return groupAggregationEndPoint;
	}
	
	public EndpointConfig createEndpointForSingleRoleDetails(String roleName, String system) {
		EndpointConfig groupAggregationEndPoint;
		// Null becomes empty because MessageFormat would otherwise write the text "null" into the
		// System element.
		system = Util.isNullOrEmpty(system) ? "" : system;
		Map<String, String> httpHeaders = new HashMap<String, String>();
		httpHeaders.put("Content-Type", "text/xml");
		httpHeaders.put("Accept-language", getLanguage());
        
		groupAggregationEndPoint = new EndpointConfigBuilder("SAPGRCGet Object-Group", "Get Object-Group")
				.httpMethod(WebServicesSdkConstants.HTTP_METHOD.POST)
				.url((String)applicationAttributes.get("grc_search_roles"))
				.headers(httpHeaders)
				.sslOptions(prepareSSLOptionsMap())
				.body(MessageFormat.format("<soapenv:Envelope xmlns:soapenv=\"http://schemas.xmlsoap.org/soap/envelope/\" xmlns:urn=\"urn:sap-com:document:sap:soap:functions:mc-style\"><soapenv:Header/><soapenv:Body><urn:GracIdmRoleSearchServices><RoleName>{0}</RoleName><System>{1}</System></urn:GracIdmRoleSearchServices></soapenv:Body> </soapenv:Envelope>", StringEscapeUtils.escapeXml(roleName), StringEscapeUtils.escapeXml(system)))
				.authenticationProvider(new BasicAuthentication((String)applicationAttributes.get("user"), (String)applicationAttributes.get("password")))
				.attributeMapping(getAttributeMapping())
				.rootPath("//RolesList/item")
				.build();
		return groupAggregationEndPoint;
	}
	
	/**
	 * Element names relative to each //RolesList/item; shared by aggregation and single-role
	 * search, so a change affects both.
	 */
	private Map<String, String> getAttributeMapping() {
		Map<String, String> attributeMapping = new HashMap<String, String>();
		attributeMapping.put("Role Name", "RoleName");
		attributeMapping.put("System", "System");
		attributeMapping.put("Role Type", "RoleType");
		attributeMapping.put("Role Type Desc", "RoleTypeDesc");
		attributeMapping.put("Role Desc", "RoleDesc");
		attributeMapping.put("Landscape", "Landscape");
		attributeMapping.put("Role Owner", "RoleOwner");
		return attributeMapping;
	}
	
	/**
	 * These attribute names are the ones getAdditionalRoleAttrs checks in the group schema, so
	 * keep both in step.
	 */
	private Map<String,String> getAttributeMappingForRoleDetails() {
		Map<String, String> attributeMapping = new HashMap<String, String>();
		attributeMapping.put("Business Process", "BusinessProcess");
		attributeMapping.put("Sub Process", "SubProcess");
		attributeMapping.put("Role Status", "ObjectStatus");
		return attributeMapping;
	}
	
	// Role details are fetched only when the group schema declares one of the detail attributes
	public List<Resource> getAdditionalRoleAttrs(Map<String,Object> roleMap) throws CloneNotSupportedException{
		// Stays null when the schema declares none of the three detail attributes, so callers must
		// handle a null result.
		List<Resource> roleAttrs = null;
		if(groupSchema.getAttributeDefinition("Business Process") != null ||
		   groupSchema.getAttributeDefinition("Sub Process") != null ||
		   groupSchema.getAttributeDefinition("Role Status") != null) {
			// "Role Name" and "Landscape" are the keys that getAttributeMapping produces for role
			// search results.
			String roleName = (String) roleMap.get("Role Name");
			String landscape = (String) roleMap.get("Landscape");
			roleAttrs = executeEndPoint(createEndpointForRoleDetails(landscape, roleName));
		}
		return roleAttrs;
	}
}
