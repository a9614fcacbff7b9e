package eldevan.connector.netsuite.sdk;

import connector.common.Util;
import connector.sdk.webservices.EndpointConfig;
import connector.sdk.webservices.WebServicesSdkConstants;
import connector.sdk.webservices.auth.impl.NoAuthentication;
import connector.sdk.webservices.builder.EndpointConfigBuilder;
import java.text.MessageFormat;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Performs Netsuite Employee operations using Connector SDK.
 *
 */
public class NetsuiteEmployeeOperationWithSDK {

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
   * Identifies the search that searchMoreWithId continues. It is sent unchanged with every page
   * index.
   */
  private String searchId;
  /**
   * Sent as urn:pageSize in the searchPreferences header of every page request.
   */
  private long   pageSize;

  /**
   * Retrieves schema attribute mapping for GET operation. Maps schema
   * attribute names to XML response paths. This mapping is used to parse the
   * GET response.
   *
   * @return Map of attribute names to XML response paths
   */
  private Map<String, String> getSchemaAttributeMappingForGET() {
    // Every path except status starts at tempns1:record. Keys are schema attribute names and must
    // match them exactly, including case, as in jobDescription and isInactive.
    Map<String, String> getAttMapping = new HashMap<>();
    // The only path outside the record; it reads the isSuccess attribute of the response status.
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
    // These paths are relative to each record selected by the root path, unlike the GET mapping,
    // which starts at tempns1:record. RoleName exists only in this mapping.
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
   * Fetches page iteratePage of the search named by searchId. Returns null, not an empty map, when
   * the page yields no resources, so callers must check for null. isGroup only changes the log
   * label and is passed on to createROMap.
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
    // SOAPAction must name the same operation as the body element, searchMoreWithId.
    Map<String, String> headers = new HashMap<>();
    headers.put("Content-Type", "text/xml");
    headers.put("SOAPAction", "searchMoreWithId");
    // Build SOAP XML body for searchMoreWithId operation
    String messageFormatedBody = createMessageFormatedBodyForSearchMoreWithId(iteratePage);
    Map<String, String> schemaAttributemapping = getSchemaAttributeMappingForSOAP();
    // NoAuthentication is used because the credentials travel inside the SOAP header built above,
    // not as HTTP authentication. rootPath selects each platformCore:record, and the SOAP mapping
    // paths are resolved from that node.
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
    String messageFormatedBody;
    // Any authType other than exactly "userCredentials" (case sensitive) takes the token path. A
    // null authType throws NullPointerException here.
    if (authType.equals("userCredentials")) {
      // The role element is added only when a role id is set. It takes {9}, so searchId and
      // pageIndex move to {10} and {11} in that template, and the two argument lists cannot be
      // swapped.
      if(Util.isNullOrEmpty(adminRoleId)) {
        messageFormatedBody = MessageFormat.format("<soapenv:Envelope xmlns:soapenv=\"http://schemas.xmlsoap.org/soap/envelope/\" \nxmlns:urn=\"urn:messages{0}.platform.webservices.netsuite.com\" xmlns:urn1=\"urn:core{1}.platform.webservices.netsuite.com\" xmlns:xsi=\"http://www.w3.org/2001/XMLSchema-instance\" xmlns:listRel=\"urn:employees{2}.lists.webservices.netsuite.com\" xmlns:listRel1=\"urn:common{3}.platform.webservices.netsuite.com\"><soapenv:Header><urn:searchPreferences>\n <urn:pageSize>{4}</urn:pageSize>\n <urn:bodyFieldsOnly>false</urn:bodyFieldsOnly>\n </urn:searchPreferences><urn:applicationInfo><applicationId>{5}</applicationId></urn:applicationInfo><urn:passport><email>{6}</email><password>{7}</password><account>{8}</account></urn:passport></soapenv:Header><soapenv:Body> <urn:searchMoreWithId>\n         <urn:searchId>{9}</urn:searchId>\n         <urn:pageIndex>{10}</urn:pageIndex>\n      </urn:searchMoreWithId></soapenv:Body></soapenv:Envelope>", netSuiteSDKConn.getWsdlVersion(),netSuiteSDKConn.getWsdlVersion(), netSuiteSDKConn.getWsdlVersion(), netSuiteSDKConn.getWsdlVersion(), pageSize, applicationId, adminEmail, adminPassword, adminAccountId, searchId, iteratePage);
      }
      else {
        // In MessageFormat a single quote starts a literal section, so each doubled quote around
        // {9} prints one quote and {9} is still substituted, giving internalId='roleId'. With
        // single quotes the text "{9}" would be sent verbatim.
        messageFormatedBody = MessageFormat.format("<soapenv:Envelope xmlns:soapenv=\"http://schemas.xmlsoap.org/soap/envelope/\" \nxmlns:urn=\"urn:messages{0}.platform.webservices.netsuite.com\" xmlns:urn1=\"urn:core{1}.platform.webservices.netsuite.com\" xmlns:xsi=\"http://www.w3.org/2001/XMLSchema-instance\" xmlns:listRel=\"urn:employees{2}.lists.webservices.netsuite.com\" xmlns:listRel1=\"urn:common{3}.platform.webservices.netsuite.com\"><soapenv:Header><urn:searchPreferences>\n <urn:pageSize>{4}</urn:pageSize>\n <urn:bodyFieldsOnly>false</urn:bodyFieldsOnly>\n </urn:searchPreferences><urn:applicationInfo><applicationId>{5}</applicationId></urn:applicationInfo><urn:passport><email>{6}</email><password>{7}</password><account>{8}</account><urn1:role internalId =''{9}'' ></urn1:role></urn:passport></soapenv:Header><soapenv:Body> <urn:searchMoreWithId>\n         <urn:searchId>{10}</urn:searchId>\n         <urn:pageIndex>{11}</urn:pageIndex>\n      </urn:searchMoreWithId></soapenv:Body></soapenv:Envelope>", netSuiteSDKConn.getWsdlVersion(),netSuiteSDKConn.getWsdlVersion(), netSuiteSDKConn.getWsdlVersion(), netSuiteSDKConn.getWsdlVersion(), pageSize, applicationId, adminEmail, adminPassword, adminAccountId, adminRoleId, searchId, iteratePage);
      }
    }
    else {
      // Nonce, timestamp and signature are fetched again for every body built, so each page
      // request carries its own values.
      Map<String, String> tokenAttributeMap = createTokenBasedAttributes();

      // The doubled quotes around {10} work as in the role template and yield
      // algorithm='HMAC-SHA256'. {0} to {3} all take the WSDL version, and the trailing arguments
      // must stay in the order of indices {4} to {13}.
      messageFormatedBody = MessageFormat.format("<soapenv:Envelope xmlns:soapenv=\"http://schemas.xmlsoap.org/soap/envelope/\" \nxmlns:urn=\"urn:messages{0}.platform.webservices.netsuite.com\" xmlns:urn1=\"urn:core{1}.platform.webservices.netsuite.com\" xmlns:xsi=\"http://www.w3.org/2001/XMLSchema-instance\" xmlns:listRel=\"urn:employees{2}.lists.webservices.netsuite.com\" xmlns:listRel1=\"urn:common{3}.platform.webservices.netsuite.com\"><soapenv:Header><urn:searchPreferences>\n <urn:pageSize>{4}</urn:pageSize>\n <urn:bodyFieldsOnly>false</urn:bodyFieldsOnly>\n </urn:searchPreferences><urn:tokenPassport><account>{5}</account><consumerKey>{6}</consumerKey><token>{7}</token><nonce>{8}</nonce><timestamp>{9}</timestamp><signature algorithm=''{10}''>{11}</signature></urn:tokenPassport></soapenv:Header><soapenv:Body> <urn:searchMoreWithId>\n         <urn:searchId>{12}</urn:searchId>\n         <urn:pageIndex>{13}</urn:pageIndex>\n</urn:searchMoreWithId></soapenv:Body></soapenv:Envelope>",
              netSuiteSDKConn.getWsdlVersion(),netSuiteSDKConn.getWsdlVersion(), netSuiteSDKConn.getWsdlVersion(), netSuiteSDKConn.getWsdlVersion(), pageSize,
              adminAccountId, clientId, tokenId, tokenAttributeMap.get("nonce"),
              tokenAttributeMap.get("timeStamp"),
              "HMAC-SHA256", tokenAttributeMap.get("tokenSignature"), searchId, iteratePage);
    }
    return messageFormatedBody;
  }

}
