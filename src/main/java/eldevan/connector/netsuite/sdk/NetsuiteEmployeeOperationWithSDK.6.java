package eldevan.connector.netsuite.sdk;

import connector.common.Util;
import connector.common.XmlUtil;
import connector.sdk.webservices.EndpointConfig;
import connector.sdk.webservices.WebServicesSdkConstants;
import connector.sdk.webservices.auth.impl.NoAuthentication;
import connector.sdk.webservices.builder.EndpointConfigBuilder;
import connector.sdk.webservices.resource.Resource;

import java.io.IOException;
import java.text.MessageFormat;
import java.text.ParseException;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import javax.xml.parsers.ParserConfigurationException;

import eldevan.ConnectorException;
import eldevan.ObjectNotFoundException;
import org.w3c.dom.Document;
import org.xml.sax.SAXException;

/*
 * Employee related operation for as netsuite SDK connector.
 */
public class NetsuiteEmployeeOperationWithSDK {
	/**
	 * Source of the WSDL version and operation type placed into every request.
	 */
	private NetsuiteConnectorWithSDK netSuiteSDKConn;
	private String adminEmail;
	private String adminPassword;
	private String adminRoleId;
	private String adminAccountId;
	private String applicationId;
	private String clientId;
	private String tokenId;
	private String authType;
	private String dataCenterUrl;
	/**
	 * Page size for the iterate search, inserted into the searchPreferences header.
	 */
	private long pageSize;

	/**
	 * Create the SOAP body for iterate comman via attributes.
	 */
	private String createMessageFormatedBodyForIterate() {
		String template = "";
		String formatedTemplate = "";
		// Only the exact value "userCredentials" selects passport login. Every other value,
		// including a misspelt one, builds the token passport. authType must be non-null here.
		if (authType.equals("userCredentials")) {
			// An empty or null role id drops the role element from the passport altogether rather
			// than sending an empty internalId.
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
				// The same WSDL version fills {0}-{3}, one for each versioned namespace. The
				// remaining arguments must follow the placeholder numbers in order.
				formatedTemplate = MessageFormat.format(template, netSuiteSDKConn.getWsdlVersion(),
						netSuiteSDKConn.getWsdlVersion(), netSuiteSDKConn.getWsdlVersion(),
						netSuiteSDKConn.getWsdlVersion(), String.valueOf(pageSize), applicationId, adminEmail,
						adminPassword, adminAccountId);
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
				// This argument list has one more entry than the branch without a role:
				// adminRoleId fills {9}, the role element inside the passport.
				formatedTemplate = MessageFormat.format(template, netSuiteSDKConn.getWsdlVersion(),
						netSuiteSDKConn.getWsdlVersion(), netSuiteSDKConn.getWsdlVersion(),
						netSuiteSDKConn.getWsdlVersion(), String.valueOf(pageSize), applicationId, adminEmail,
						adminPassword, adminAccountId, adminRoleId);
			}
		} else {
			// Nonce, timestamp and signature are produced per call, so every request body carries
			// fresh values and a built body should not be reused.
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
		EndpointConfig endpointConfig;
		Map<String, String> headers = new HashMap<String, String>();
		headers.put("Content-Type", "text/xml");
		// SOAPAction must name the same operation as the body element, here urn:search.
		headers.put("SOAPAction", "search");
		String template;
		String messageFormatedBody = null;
		Map<String, String> tokenAttributeMap;
		// The same three login variants as the iterate body, but with no pageSize in the search
		// preferences, since an email lookup is not paged here.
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
						netSuiteSDKConn.getWsdlVersion(), applicationId, adminEmail, adminPassword, adminAccountId,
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
						netSuiteSDKConn.getWsdlVersion(), applicationId, adminEmail, adminPassword, adminAccountId,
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
		// NoAuthentication is used because the login data travels inside the SOAP header rather
		// than through HTTP authentication.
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
		Map<String, Object> fetchedEmp = null;
		EndpointConfig tcendpointConfig = null;
		List<Resource> resources;
		try {
			// The identity is used as the employee internalId in a get request, not as an email.
			tcendpointConfig = createGetEndpointConfig(identity, netSuiteSDKConn.getOperationType());
			resources = executeEndPoint(tcendpointConfig, "fetchEmp(get)");
			// An empty result leaves fetchedEmp null, so the caller receives null rather than an
			// exception.
			if (!Util.isEmpty(resources)) {
				// Only the first resource is read, because a get for one internalId yields a
				// single readResponse.
				Resource resourcesFromSoap = resources.get(0);
				String status = (String) resourcesFromSoap.get("status");
				// parseBoolean treats null or any text other than "true" (ignoring case) as
				// failure, so a missing status also ends up here.
				if (!Boolean.parseBoolean(status)) {
					// The request body is logged before throwing so the failing call can be
					// traced.
					logRequestBody(tcendpointConfig);
					String errorCode = (String) resourcesFromSoap.get("errorCode");
					String message = (String) resourcesFromSoap.get("message");
					// Only this code means the record is absent. Every other fault becomes a
					// general ConnectorException.
					if ("RCRD_DSNT_EXIST".equals(errorCode)) {
						throw new ObjectNotFoundException(
								"Exception occured in fetchEmp " + errorCode + ":" + message);
					} else {
						throw new ConnectorException("Exception occured in fetchEmp " + errorCode + ":" + message);
					}
				}
				String responseText = null;
				// The raw response may be absent, in which case null is handed to the parser.
				if (tcendpointConfig.getRawResponse() != null) {
					responseText = tcendpointConfig.getRawResponse().getResponse();
				}
				// The whole response is parsed again so populateAccountMap can read parts not
				// covered by the attribute mapping.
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
		EndpointConfig endpointConfig;
		Map<String, String> headers = new HashMap<String, String>();
		headers.put("Content-Type", "text/xml");
		// Matches the urn:get element in the body.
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
				// In the get templates only two namespaces carry the version, so arguments start
				// at {2} for the application id.
				messageFormatedBody = MessageFormat.format(template, netSuiteSDKConn.getWsdlVersion(),
						netSuiteSDKConn.getWsdlVersion(), applicationId, adminEmail, adminPassword, adminAccountId,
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
						netSuiteSDKConn.getWsdlVersion(), applicationId, adminEmail, adminPassword, adminAccountId,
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

		Map<String, String> schemaAttributemapping = getSchemaAttributeMappingForGET();
		// These two paths expose the failure code and text that fetchEmp reads when status is not
		// true.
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
		// Null passes through unchanged. Callers hand the result straight to MessageFormat.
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
			// The apostrophe is escaped too because the get templates put the id inside a
			// single-quoted internalId attribute.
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
}
