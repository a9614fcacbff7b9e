/*
 * Builds Workday Get_Workers SOAP requests and turns their XML responses into maps keyed by worker
 * ID. getWorkerRequest makes a base request that getSingleWorkerResponseWithRoles widens for one
 * worker. XSLT-transformed responses pass through getObjectFromXMLResponse into per-worker
 * attribute maps, which getWorkerIDs splits by ID type and formatResourceObject normalizes against
 * the schema. Other methods run XPath mappings over raw Get_Workers responses to pair each worker
 * ID with roles, supervisory organization or active flag. User-based security groups come from a
 * separate SOAP call keyed by user name and are merged back into the worker maps through a
 * user-name-to-worker-ID lookup; the only shared state is the logger.
 */
package eldevan.connector.workdayaccounts;

import connector.common.Util;
import connector.common.logging.ConnectorLogger;
import connector.sdk.webservices.EndpointConfig;
import connector.sdk.webservices.ExecutionMediator;
import connector.sdk.webservices.WebServicesSdkConstants;
import connector.sdk.webservices.builder.EndpointConfigBuilder;
import connector.sdk.webservices.resource.Resource;
import connector.sdk.webservices.response.XmlResponseParser;

import java.io.StringReader;
import java.math.BigDecimal;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.xml.namespace.QName;
import javax.xml.stream.XMLInputFactory;
import javax.xml.stream.XMLStreamException;
import javax.xml.stream.XMLStreamReader;
import javax.xml.stream.events.XMLEvent;

import eldevan.ConnectorConfig;
import eldevan.Schema;
import eldevan.connector.workday.SOAPXMLRequestUtility;
import eldevan.connector.workday.requests.WorkDayFullAggregationRequest;
import eldevan.connector.workday.utility.WorkDayCommonHelperUtility;

import org.apache.axiom.om.OMAbstractFactory;
import org.apache.axiom.om.OMElement;
import org.apache.axis2.databinding.ADBBean;
import org.apache.axis2.databinding.ADBException;
import org.joda.time.DateTime;
import org.joda.time.format.DateTimeFormat;
import org.joda.time.format.DateTimeFormatter;

import workday.com.Count_type1;
import workday.com.Get_Workers_Request;
import workday.com.Get_Workers_RequestType;
import workday.com.Page_type1;
import workday.com.Response_FilterType;
import workday.com.Worker_Request_CriteriaType;
import workday.com.Worker_Request_ReferencesType;
import workday.com.Worker_Response_GroupType;

/**
 * Helper class for workday accounts connector.
 *
 */
public class WorkdayAccountsHelper {

    private static final ConnectorLogger logger = ConnectorLogger.getLogger(WorkdayAccountsHelper.class);
    
    /**
     * Default Constructor.
     */
    private WorkdayAccountsHelper() {}
    
    /**
     * Create Get_Workers_Request object.
     * @param includeRoles
     * @return
     * @throws ADBException
     */
    public static Get_Workers_Request getWorkerRequest(boolean includeRoles) throws ADBException {
        // Assembles the request bottom-up: criteria, response group and filter are filled first
        // and then attached to the request type, which is wrapped in the top-level request.
        Get_Workers_Request workerRequest = new Get_Workers_Request();
        Worker_Request_CriteriaType workerRequestCriteria = new Worker_Request_CriteriaType();
        Get_Workers_RequestType workerRequestType = new Get_Workers_RequestType();
        Response_FilterType responseFilter = new Response_FilterType();
        Worker_Response_GroupType workerResponseGroupType = new Worker_Response_GroupType();
        // None of the three exclusion flags is set, so inactive workers, contingent workers and
        // employees are all returned unless a caller changes the criteria, as
        // getSingleWorkerResponseWithRoles does for inactive workers.
        workerRequestCriteria.setExclude_Inactive_Workers(false);
        workerRequestCriteria.setExclude_Contingent_Workers(false);
        workerRequestCriteria.setExclude_Employees(false);
        // References are always included; roles only when the caller passes true.
        workerResponseGroupType.setInclude_Reference(true);
        workerResponseGroupType.setInclude_Roles(includeRoles);
        Page_type1 pageType = new Page_type1();
        Count_type1 countofAccount = new Count_type1();
        // The filter asks for page 1 with a count of 1 per page; setScale(0) keeps both values as
        // whole numbers with scale 0, so the value stays 1.
        BigDecimal countperPage = new BigDecimal(1);
        countperPage = countperPage.setScale(0, BigDecimal.ROUND_HALF_EVEN);
        workerRequestType.setVersion("v32.1");
        countofAccount.setCount_type0(countperPage);
        responseFilter.setCount(countofAccount);
        BigDecimal pageNumber = new BigDecimal(1);
        pageNumber = pageNumber.setScale(0, BigDecimal.ROUND_HALF_EVEN);
        pageType.setPage_type0(pageNumber);
        responseFilter.setPage(pageType);
        workerRequestType.setRequest_Criteria(workerRequestCriteria);
        workerRequestType.setResponse_Group(workerResponseGroupType);
        workerRequestType.setResponse_Filter(responseFilter);
        workerRequest.setGet_Workers_Request(workerRequestType);
        // The request is serialized to XML only to build the log text; if serialization fails,
        // getWorkdayRequest returns null and the message shows null instead of failing the
        // request.
        logger.debug(() -> "Get Worker Request : " + getWorkdayRequest(Get_Workers_Request.MY_QNAME, workerRequest));
        return workerRequest;
    }
    
    /**
     * Method to get Workder IDs.
     * @param workerRespone
     * @param xsltRequest
     * @return
     * @throws Exception
     */
    public static Map<String, List<String>> getWorkerIDs(String workerRespone, String xsltRequest) throws Exception {
        // The result stays an empty map when the response is null or empty or when parsing yields
        // no workers, so callers get no EmployeeIDs or ContingentWorkerIDs keys in those cases.
        Map<String, Map<String, Object>> workerRoMap = new HashMap<>();
        Map<String, List<String>> workerIDs = new HashMap<>();
        if (Util.isNotNullOrEmpty(workerRespone)) {
            StringBuilder workersXmlResponse = new StringBuilder(workerRespone);
            // The XSLT must produce the object/attribute/value layout that
            // getObjectFromXMLResponse reads.
            String formatedresult = WorkDayCommonHelperUtility.createResultXML(workersXmlResponse, xsltRequest);
            logger.debug(() -> "XML Result after XSLT applied on XML response :"+formatedresult);
            workerRoMap = getObjectFromXMLResponse(formatedresult);
            List<String> employeeIds = new ArrayList<>();
            List<String> contingentWorkerIDs = new ArrayList<>();
            if (!Util.isEmpty(workerRoMap)) {
                // Each worker map must carry ID and WORKER_TYPE attributes. For example, a worker
                // with WORKER_TYPE "employee_id" goes to the employee list because the match
                // ignores case, while any type other than the two known ones is left out of both
                // lists.
                for (Map<String, Object> worker : workerRoMap.values()) {
                    String workerId = (String)worker.get("ID");
                    String workerType = (String)worker.get("WORKER_TYPE");
                    
                    if (workerType.equalsIgnoreCase("Employee_ID")) {
                        employeeIds.add(workerId);
                    } else if (workerType.equalsIgnoreCase("Contingent_Worker_ID")) {
                        contingentWorkerIDs.add(workerId);
                    }
                }
                // Both keys are added whenever at least one worker was parsed, even if one of the
                // lists ends up empty.
                workerIDs.put("EmployeeIDs", employeeIds);
                workerIDs.put("ContingentWorkerIDs", contingentWorkerIDs);
            }
        }
        return workerIDs;
    }
    
    /**
     * Convert Soap XML response is to Java Object. 
     * @param formattedXmlResponse
     * @return
     * @throws Exception
     */
    public static Map<String, Map<String, Object>> getObjectFromXMLResponse(String formattedXmlResponse) throws Exception {
        logger.diag(() -> "formattedXmlResponse : "+formattedXmlResponse);
        Map<String, Map<String, Object>> retVal = new HashMap<>();
        Map<String,Object> object = null;
        // The factory is set to skip DTD processing and not to resolve external entities before
        // any reader is created from it.
        XMLInputFactory xmlif = XMLInputFactory.newInstance();
        xmlif.setProperty(XMLInputFactory.SUPPORT_DTD, false);
        xmlif.setProperty(XMLInputFactory.IS_SUPPORTING_EXTERNAL_ENTITIES, false);
        try {
            // Walks the document as a stream of events. Each object element becomes a map keyed by
            // its id attribute, and each attribute element inside it becomes one entry named by
            // its name attribute.
            XMLStreamReader xmlr = xmlif.createXMLStreamReader("results", new StringReader(formattedXmlResponse));
            int eventType = xmlr.getEventType();
            String localName;
            // Text is collected across CHARACTERS events and reset at every end tag, so the
            // content seen at an end tag is only the text since the previous end tag.
            StringBuilder chars = new StringBuilder();
            String id = null;
            String property = null;
            List<String> values = null;
            // Once any attribute named WORKER_WID has been seen, this flag stays true for the rest
            // of the document, not just for the current object.
            boolean widFound = false;
            while (xmlr.hasNext()) {
                eventType = xmlr.next();
                switch(eventType){
                    case XMLEvent.START_ELEMENT:
                        localName = xmlr.getLocalName();
                       
                        if ("object".equals(localName)) {
                            object = new HashMap<>();
                            id = xmlr.getAttributeValue("", "id");
                        } else if ("attribute".equals(localName)) {
                            property = xmlr.getAttributeValue("", "name");
                            // A fresh list is started for each attribute, so value children from
                            // one attribute never leak into the next.
                            values = new ArrayList<>();
                            if (!widFound && "WORKER_WID".equals(property)) {
                                widFound = true;
                            }
                        }
                        break;
                    case XMLEvent.END_ELEMENT:
                        localName = xmlr.getLocalName();
                        String content = chars.toString().trim();
                        chars = new StringBuilder();
                        if ("attribute".equals(localName)) {
                            // An attribute with value children is stored as a list, for example
                            // two value elements holding A and B give [A, B]; an attribute without
                            // them is stored as its trimmed text, for example " 123 " gives "123".
                            if (values.size() > 0 && Util.isNotNullOrEmpty(property)) {
                                object.put(property, values);
                            } else {
                                // Blank content is logged at debug level but still stored as an
                                // empty string when the attribute has a name.
                                if (!Util.isNotNullOrEmpty(content)) {
                                    String finalId = id;
                                    String finalProperty = property;
                                    logger.debug(() -> "For Worker Id ["+finalId+"] unable to fetch Attribute ["+finalProperty+"] Please check provided XPATH or check whether worker ["+finalId+"] have permission to access ["+finalProperty+"]");
                                }
                                if (Util.isNotNullOrEmpty(property)) {
                                    object.put(property, content);
                                }
                            }
                        } else if ("object".equals(localName)) {
                            // An object with no id is keyed by the literal "WORKER_WID" once that
                            // attribute has appeared, so several such objects replace one another
                            // under that single key.
                            if (Util.isNullOrEmpty(id) && widFound) {
                                if (Util.isEmpty(object)) {
                                    object = new HashMap<>();
                                }
                                id = "WORKER_WID";
                            }
                            // Objects with no stored attributes are dropped; an object whose id
                            // repeats an earlier one replaces the earlier map.
                            if (!Util.isEmpty(object)) {
                                retVal.put(id, object);
                            }
                        } else if ("value".equals(localName)) {
                            // Each value element adds its own trimmed text to the current
                            // attribute's list.
                            values.add(content);
                        }
                        break;
                    case XMLEvent.CHARACTERS:
                        chars.append(xmlr.getText());
                        break;
                }
            }

        } catch (XMLStreamException e) {
            // Stream errors are logged and rethrown unchanged, so callers see the original
            // XMLStreamException.
            logger.error(() -> "Exception while parsing xml response", e);
            throw e;
        }
        return retVal;
    }

    /**
     * Formatting resource object of worker.
     * @param accountMap
     * @param schemaAttr
     */
    public static void formatResourceObject(Map<String, Object> accountMap, List<Schema.Attribute> schemaAttr) {
        // Nothing, not even the date formatting, happens unless both the schema attribute list and
        // the account map have entries.
        if (!Util.isEmpty(schemaAttr) && !Util.isEmpty(accountMap)) {
            for (Schema.Attribute attr : schemaAttr) {
                // Only attributes named in the schema are touched; any other keys in the map pass
                // through as they are.
                if (accountMap.containsKey(attr.getName())) {
                    Object value = accountMap.get(attr.getName());
                        if (value instanceof String && Util.isNotNullOrEmpty((String)value)) {
                            String strValue = (String) value; 
                            // For example, "Contingent_Worker_ID" becomes "Contingent_Worker" and
                            // "Employee_ID" becomes "Employee"; any other worker type value is
                            // written back unchanged.
                            if (attr.getName().equalsIgnoreCase("WORKER_TYPE")) {
                                if (strValue.equalsIgnoreCase("Employee_ID")) {
                                    value = "Employee";
                                } else if (strValue.equalsIgnoreCase("Contingent_Worker_ID")) {
                                    value = "Contingent_Worker";
                                }
                                accountMap.put(attr.getName(), value);
                            } 
                            // The boolean check runs after the WORKER_TYPE mapping, so it converts
                            // the possibly mapped value. Only non-empty strings reach this
                            // conversion.
                            if (attr.getType().equals(Schema.Type.BOOLEAN)) {
                                Object finalValue = value;
                                logger.debug(() -> "converting boolean attribute " + attr.getName() + " value : " + finalValue);
                                accountMap.put(attr.getName(), Util.otob(value));
                            }
                        } else {
                            // Non-string or empty values are written back under the same key; null
                            // values are left as they are.
                            if (value != null) {
                                accountMap.put(attr.getName(), value);
                            }
                        }
                    }
                }
            // Expiration date text is reformatted last, after the schema pass, by formatDate.
            formatDate(accountMap, "ACCOUNT_EXPIRATION_DATE");
            }
        }
    
    /**
     * Method returns Organization Roles of Worker.
     * @param workerResponse
     * @param orgRoleXpath
     * @return
     */
    public static HashMap<Object,Object> getOrganizationRoles(String workerResponse, String orgRoleXpath) {
        
        // The union XPath picks the worker's Employee_ID or Contingent_Worker_ID, whichever the
        // worker reference carries, so both worker kinds map to a WORKER_ID.
        Map<String, String> attributeMapping = new HashMap<String, String>();
        attributeMapping.put("WORKER_ID",
                "ns1:Worker_Reference/ns1:ID[@ns1:type='Employee_ID'] | ns1:Worker_Reference/ns1:ID[@ns1:type='Contingent_Worker_ID']");
        attributeMapping.put("ORGANIZATION_ROLES", orgRoleXpath);
        XmlResponseParser xmlParser = new XmlResponseParser();
        // Each Worker element under the response data becomes one resource with the two mapped
        // attributes; the ns1 prefix has to match what XmlResponseParser binds for the response.
        List<Resource> workerRoleResources = xmlParser.parseResources(workerResponse,
                "/ns1:Get_Workers_Response/ns1:Response_Data/ns1:Worker", attributeMapping);
        
        // Gives null rather than an empty map when no workers were parsed. If two workers yield
        // the same ID, the later one in stream order replaces the earlier entry.
        HashMap<Object,Object> workerRoleMap = !Util.isEmpty(workerRoleResources) ? workerRoleResources.stream()
                .collect(HashMap::new, (m, v)-> m.put(v.get("WORKER_ID"),
                        v.get("ORGANIZATION_ROLES")),
                        HashMap::putAll) : null;
        return workerRoleMap;
    }
    
    /**
     * Pairs each worker ID with the role data that WorkdayAccountsRoleParser builds from every
     * child of each Organization_Role element, and returns null when no workers are found.
     */
    public static HashMap<Object,Object> getOrganizationRolesWithOrgs(String workerResponse) {
        
        Map<String, String> attributeMapping = new HashMap<String, String>();
        attributeMapping.put("WORKER_ID",
                "ns1:Worker_Reference/ns1:ID[@ns1:type='Employee_ID'] | ns1:Worker_Reference/ns1:ID[@ns1:type='Contingent_Worker_ID']");
        // The key ORG_ROLE##ORG_NAME is passed to the role parser and read back under the same
        // name below, so both places have to stay in step.
        attributeMapping.put("ORG_ROLE##ORG_NAME",
                "ns1:Worker_Data/ns1:Role_Data/ns1:Organization_Role_Data/ns1:Organization_Role[*]");
        List<Map<String, Object>> workerRoleResources = WorkdayAccountsRoleParser.prepareWorkerWithRoles(
                workerResponse,
                "/ns1:Get_Workers_Response/ns1:Response_Data/ns1:Worker", attributeMapping);
        HashMap<Object, Object> workerRoleMap = !Util.isEmpty(workerRoleResources) ? workerRoleResources.stream()
                .collect(HashMap::new, (m, v) -> m.put(v.get("WORKER_ID"),
                        v.get("ORG_ROLE##ORG_NAME")),
                        HashMap::putAll) : null;
        return workerRoleMap;
    }
    
    /**
     * Returns Supervosory organization for worker.
     * @param supervisoryOrgXpath
     * @param workerResponse
     * @return
     */
    public static HashMap<Object,Object> getSupervisoryOrganization(String workerResponse, String supervisoryOrgXpath) {
        
        Map<String, String> attributeMapping = new HashMap<String, String>();
        attributeMapping.put("WORKER_ID",
                "ns1:Worker_Reference/ns1:ID[@ns1:type='Employee_ID'] | ns1:Worker_Reference/ns1:ID[@ns1:type='Contingent_Worker_ID']");
        // The supervisory organization XPath comes from the caller, usually the value returned by
        // getSupervisoryOrgXpath.
        attributeMapping.put("SUPERVISORY_ORG_REF_ID", supervisoryOrgXpath);
        XmlResponseParser xmlParser = new XmlResponseParser();
        List<Resource> workerRoleResources = xmlParser.parseResources(workerResponse,
                "/ns1:Get_Workers_Response/ns1:Response_Data/ns1:Worker", attributeMapping);
        
        // Builds WORKER_ID to supervisory organization reference the same way as the roles map,
        // and likewise gives null when no workers are parsed.
        HashMap<Object, Object> workerRoleMap = !Util.isEmpty(workerRoleResources)
                ? workerRoleResources.stream()
                        .collect(HashMap::new, 
                                (m, v)-> m.put(v.get("WORKER_ID"), 
                                        v.get("SUPERVISORY_ORG_REF_ID")), 
                                        HashMap::putAll)
                : null;
        return workerRoleMap;
    }

    /**
     * Returns Worker's Active attribute value
     * @param workerResponse
     * @return
     */
    public static HashMap<Object,Object> getWorkerActiveAttr(String workerResponse) {
        
        Map<String, String> attributeMapping = new HashMap<String, String>();
        attributeMapping.put("WORKER_ID",
                "ns1:Worker_Reference/ns1:ID[@ns1:type='Employee_ID'] | ns1:Worker_Reference/ns1:ID[@ns1:type='Contingent_Worker_ID']");
        // Reads the Active flag from the worker status data; the value is stored as parsed and is
        // not converted to a boolean here.
        attributeMapping.put("IS_ACTIVE",
                "ns1:Worker_Data/ns1:Employment_Data/ns1:Worker_Status_Data/ns1:Active");
        XmlResponseParser xmlParser = new XmlResponseParser();
        List<Resource> workerRoleResources = xmlParser.parseResources(workerResponse,
                "/ns1:Get_Workers_Response/ns1:Response_Data/ns1:Worker", attributeMapping);

        HashMap<Object, Object> workerActiveMap = !Util.isEmpty(workerRoleResources)
                ? workerRoleResources.stream()
                .collect(HashMap::new, 
                        (m, v)-> m.put(v.get("WORKER_ID"), 
                                v.get("IS_ACTIVE")), 
                                HashMap::putAll)
                : null;
        return workerActiveMap;
    }

    /**
     * Get Organization Roles for individual worker
     * 
     * @param workerId
     * @param workerType
     * @param configService
     * @param excludeTerminatedWorker
     * @return
     */
    public static String getSingleWorkerResponseWithRoles(String workerId, String workerType,
            WorkdayAccountsConfigService configService, boolean excludeTerminatedWorker) {
        String response;
        try {
            // The request names one worker by type and ID instead of returning pages of all
            // workers.
            Worker_Request_ReferencesType employeeRequest = WorkDayFullAggregationRequest
                    .setIndiviualWorkerRequest(workerType, workerId);
            // Starts from the base request with roles on, then asks for supervisory organizations,
            // employment information and organizations, which the XPath helpers above read.
            Get_Workers_Request workerRequest = getWorkerRequest(true);
            workerRequest.getGet_Workers_Request().getResponse_Group().setExclude_Supervisory_Organizations(false);
            workerRequest.getGet_Workers_Request().getResponse_Group().setInclude_Employment_Information(true);
            workerRequest.getGet_Workers_Request().getResponse_Group().setInclude_Organizations(true);
            // When excludeTerminatedWorker is true, Workday leaves out inactive workers, so the
            // response may hold no worker data for a terminated ID.
            workerRequest.getGet_Workers_Request().getRequest_Criteria().setExclude_Inactive_Workers(excludeTerminatedWorker);
            workerRequest.getGet_Workers_Request().setRequest_References(employeeRequest);
            response = WorkdayAccountsService.executeGetWorkerRequest(workerRequest, configService);
        } catch (Exception e) {
            logger.debug(() -> "Exception while fetching organization roles for worker : " + workerId + e.getMessage());
            // Only an ID that is not of the given type, as when read tries an employee's ID as a
            // Contingent_Worker_ID, gives null; any other failure is reported.
            if (!String.valueOf(e.getMessage()).contains("is not a valid ID value for type")) {
                new WorkdayAccountsExceptionHandler().handleSOAPException(e);
            }
            // Whether or not the exception handler returns normally, the method gives null for any
            // failed lookup.
            response = null;
        }
        return response;
    }
    
    /**
     * Method to fetch user based security groups of workers.
     * @param workerUserNames
     * @param config
     * @return
     */
    public static HashMap<String,Object> getUserBasedSecurityGroups(Set<String> workerUserNames, ConnectorConfig config) {
        HashMap<String, Object> secGroups = null;
        // The SOAP header carries the user and password from the config plus the
        // Include_Reference_Descriptors_In_Response setting; the body asks for the user-based
        // security groups of every given user name.
        String requestXml = SOAPXMLRequestUtility.createXMLSOAPRequest(
                SOAPXMLRequestUtility.createXMLSoapHeaderEnvelope(config.getString("user"),
                        config.getString("password"), new HashMap<String, Object>() {
                            {
                                put("Include_Reference_Descriptors_In_Response",
                                        config.getString("Include_Reference_Descriptors_In_Response"));
                            }
                        }),
                WorkdayAccountsRequest.createGetUserBasedSecurityGroupsForAccountsRequest(workerUserNames));
        Map<String, String> attributeMapping = new HashMap<String, String>();
        // Each result row is keyed by its WorkdayUserName reference and carries the
        // Tenant_Security_Group_ID references of that account.
        attributeMapping.put("USERID", "wd:Workday_Account_Reference/wd:ID[@wd:type='WorkdayUserName']");
        attributeMapping.put("USER_BASED_SECURITY_GROUPS", "wd:Assign_User-Based_Security_Groups_Data/wd:User-Based_Security_Group_Reference/wd:ID[@wd:type='Tenant_Security_Group_ID']");
        EndpointConfig getUserSecGroupsEp = new EndpointConfigBuilder("Account Aggregation", "Account Aggregation")
        .body(requestXml).url(config.getString("url"))
        .httpMethod(WebServicesSdkConstants.HTTP_METHOD.POST)
        .rootPath("//wd:Get_Assign_User-Based_Security_Groups_Response/wd:Response_Data/wd:Assign_User-Based_Security_Groups")
        .attributeMapping(attributeMapping)
        .headers(new HashMap<String, String>() {
            {
                put("Content-Type", "application/xml");
            }
        }).build();
        // try-with-resources closes the mediator whether processing succeeds or fails.
        try (ExecutionMediator executionMediator = new ExecutionMediator(new HashMap<String,Object>())) {
            List<Resource> resources = executionMediator.processEndpoint(getUserSecGroupsEp,null,null);
            if (!Util.isEmpty(resources)) {
                // Maps user name to security groups; secGroups stays null when no rows come back
                // or when any exception is handled.
                secGroups = resources.stream()
                .collect(HashMap::new, (m, v)-> m.put((String) v.get("USERID"), v.get("USER_BASED_SECURITY_GROUPS")), HashMap::putAll);
            }
        } catch (Exception e) {
            logger.error(() -> "Exception while fetching security groups ", e);
            new WorkdayAccountsExceptionHandler().handleSOAPException(e);
        }
        return secGroups;
    }
    
    /**
     * Method to map userIDs with worker IDs.
     * @param accountRoMap
     * @return
     */
    public static Map<String, String> mapUserIDsWithWorkerIDs(Map<String, Map<String, Object>> accountRoMap) {
        // Inverts the worker map into a user-name lookup; workers with no USERID are skipped. For
        // example, {"1001": {USERID: "user1"}} gives {"user1": "1001"}. If two workers share a
        // user ID, whichever one the HashMap yields later wins.
        Map<String, String> userIDsWithWorkerIDs = new HashMap<>(); 
        for (Map.Entry<String, Map<String, Object>> entry : accountRoMap.entrySet()) {
            Map<String, Object> accountMap = entry.getValue();
            String userID = (String)accountMap.get("USERID");
            if (Util.isNotNullOrEmpty(userID)) {
                userIDsWithWorkerIDs.put(userID, entry.getKey());
            }
        }
        return userIDsWithWorkerIDs;
    }
    
    /**
     * Method to fetch User based security groups for workers in worker map. 
     * @param workerRoMap
     * @param config
     */
    public static void fetchSecGroupsInWorkerMap(Map<String,Map<String,Object>> workerRoMap, ConnectorConfig config) {
        // The lookup must be built first: the security group call needs the user names, and its
        // results come back keyed by user name, so this map is what leads each result back to a
        // worker.
        Map<String, String> userIDsWithWorkerID = mapUserIDsWithWorkerIDs(workerRoMap);
        HashMap<String,Object> secGroups = getUserBasedSecurityGroups(userIDsWithWorkerID.keySet(),config);
        if (!Util.isEmpty(secGroups)) {
            for (Map.Entry<String,Object> entry : secGroups.entrySet()) {
                // The worker map's keys are the worker IDs, so this recovers the worker whose map
                // receives the groups.
                String fileNumber = userIDsWithWorkerID.get(entry.getKey());
                Object secGroupForUser = entry.getValue();
                logger.debug(() -> "Found User based security groups for user " + fileNumber + " : " + secGroupForUser);
                Map<String, Object> accountMap = workerRoMap.get(fileNumber);
                // Mutates the worker's existing map in place and stores it again under the same
                // key.
                accountMap.put("USER_BASED_SECURITY_GROUPS", secGroupForUser);
                workerRoMap.put(fileNumber, accountMap);
            }
        }
    }
    
    /**
     * Method to format date. 
     * @param accountMap
     * @param key
     */
    public static void formatDate(Map<String, Object> accountMap, String key) {
        // Leaves the map unchanged when it is empty, lacks the key, or holds an empty value there.
        if (!Util.isEmpty(accountMap)) {
            if (accountMap.containsKey(key)) {
                String date = (String)accountMap.get(key);
                if (Util.isNotNullOrEmpty(date)) {
                    try {
                        // Parses text such as yyyy-MM-ddTHH:mm:ss with a numeric offset and
                        // rewrites it as MM/dd/yyyy. SimpleDateFormat renders in the JVM default
                        // time zone, so the day shown can differ from the day in the original
                        // offset.
                        DateTimeFormatter formatter = DateTimeFormat.forPattern("yyyy-MM-dd'T'HH:mm:ssZ");
                        DateTime expirationDate = formatter.parseDateTime(date);
                        SimpleDateFormat simpleDateFormat = new SimpleDateFormat("MM/dd/yyyy");
                        String strDate = simpleDateFormat.format(expirationDate.toDate());
                        accountMap.put(key, strDate);
                    } catch (Exception e) {
                        // A value that does not match the pattern is left as it was and only
                        // logged at debug level.
                        logger.debug(() -> "Exception in parse date  for :"+key+"  -- " + e.getMessage());
                    }
                }
            }
        }
    }
    
    public static String getSupervisoryOrgXpath(ConnectorConfig config) {
        // A configured SUPERVISORY_ORG_REF_ID XPath wins; otherwise the default union matches the
        // Organization_Type_ID spelled either SUPERVISORY or Supervisory and returns the
        // Organization_Reference_ID of that organization.
        return Util.isNothing(config.getString("SUPERVISORY_ORG_REF_ID"))
                ? "ns1:Worker_Data/ns1:Organization_Data/ns1:Worker_Organization_Data[ns1:Organization_Data[ns1:Organization_Type_Reference[ns1:ID[@ns1:type='Organization_Type_ID']='SUPERVISORY']]]/ns1:Organization_Reference/ns1:ID[@ns1:type='Organization_Reference_ID'] | ns1:Worker_Data/ns1:Organization_Data/ns1:Worker_Organization_Data[ns1:Organization_Data[ns1:Organization_Type_Reference[ns1:ID[@ns1:type='Organization_Type_ID']='Supervisory']]]/ns1:Organization_Reference/ns1:ID[@ns1:type='Organization_Reference_ID']"
                : config.getString("SUPERVISORY_ORG_REF_ID");
    }
    
    /**
     * Returns the OMElement for corresponding ADB Bean object.
     * @param name
     * @param bean
     * @return
     */
    private static OMElement getWorkdayRequest(QName name, ADBBean bean){
        OMElement omElement;
        try {
            // Returns null instead of throwing when the bean cannot be serialized, so a logging
            // failure never interrupts request building.
            omElement = bean.getOMElement(name, OMAbstractFactory.getOMFactory());
        } catch (ADBException e) {
            logger.warn(() -> "Failed getting OMElement", e);
            omElement = null;
        }
        return omElement;
    }
}
