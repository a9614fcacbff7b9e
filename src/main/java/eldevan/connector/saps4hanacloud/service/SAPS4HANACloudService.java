package eldevan.connector.saps4hanacloud.service;

import connector.common.Util;
import connector.common.logging.SensitiveTraceReturn;
import connector.sdk.webservices.EndpointConfig;
import connector.sdk.webservices.ExecutionMediator;
import connector.sdk.webservices.RequestConfig;
import connector.sdk.webservices.ResponseConfig;
import connector.sdk.webservices.WebServicesSdkConstants;
import connector.sdk.webservices.auth.impl.BasicAuthentication;
import connector.sdk.webservices.builder.EndpointConfigBuilder;
import connector.sdk.webservices.exception.WebServicesSdkException;
import connector.sdk.webservices.resource.Resource;

import java.io.File;
import java.io.IOException;
import java.net.URL;
import java.nio.file.Files;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import eldevan.ConnectorConfig;
import eldevan.ConnectorException;
import eldevan.Filter;
import eldevan.InvalidConfigurationException;
import eldevan.InvalidRequestException;
import eldevan.Item;
import eldevan.ObjectNotFoundException;
import eldevan.Result;
import eldevan.Schema;
import eldevan.connector.saps4hanacloud.SAPS4HANACloudConstants;
import eldevan.connector.saps4hanacloud.SAPS4HANACloudFileBasedGroupIterator;
import eldevan.connector.saps4hanacloud.SAPS4HANACloudIterator;
import eldevan.tools.Message;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * The SAPS4HANACloudService class represents service class which provides the service methods
 * used by the S/4HANA Cloud connector.
 */
public class SAPS4HANACloudService {
    // Private Member Variables
    private static Log log = LogFactory.getLog(SAPS4HANACloudService.class);
    private ConnectorConfig config;
    private ExecutionMediator executionMediator;
    private List<String> provisionAttrNotSupproted;
    private ISAPS4HANACloudExceptionHandlerService sapS4HanaExceptionHandlerService;

    public Map<String, Map<String, Object>> groupCache = new HashMap<>();
    public List<String> skippedGroupRecords = new ArrayList<>();
    // group identity attribute name
    private String groupNativeIdentityName;

    /**
     * Retrieves the attribute <code>exceptionHandlerService</code> and returns it.
     *
     * @return <code>exceptionHandlerService</code>
     */
    public ISAPS4HANACloudExceptionHandlerService getSapS4HanaExceptionHandlerService() {
        return sapS4HanaExceptionHandlerService;
    }

    /**
     * Sets the value provided in the attribute <code>exceptionHandlerService</code>.
     *
     * @param sapS4HanaExceptionHandlerService the <code>ISAPS4HANACloudExceptionHandlerService</code>
     * the attribute
     */
    public void setSapS4HanaExceptionHandlerService(ISAPS4HANACloudExceptionHandlerService sapS4HanaExceptionHandlerService) {
        this.sapS4HanaExceptionHandlerService = sapS4HanaExceptionHandlerService;
    }

    /**
     * Retrieves the attribute <code>config</code> and returns it.
     *
     * @return <code>config</code>
     */
    public ConnectorConfig getConfig() {
        return config;
    }

    /**
     * Sets the value provided in the attribute <code>config</code>.
     *
     * @param config the <code>ConnectorConfig</code> the attribute
     */
    public void setConfig(ConnectorConfig config) {
        this.config = config;
    }

    /**
     * This is the method that allows to set ExecutionMediator to process endpoint
     *
     * @param executionMediator The <code>ExecutionMediator</code> the attribute.
     */
    public void setExecutionMediator(ExecutionMediator executionMediator) {
        this.executionMediator = executionMediator;
    }

    /**
     * Creates the service with a default execution mediator.
     */
    public SAPS4HANACloudService() {
        // The default constructor creates a mediator with empty settings. setExecutionMediator can
        // replace it.
        executionMediator = new ExecutionMediator(new HashMap<>());
    }

    /**
     * Constructs the object of class by passing ConnectorConfig object as the parameter
     *
     * @param config the <code>ConnectorConfig</code> object
     */
    public SAPS4HANACloudService(ConnectorConfig config) {
        this.config = config;
    }

    /**
     * Creates EndpointConfig for Test Connection according to the provided attributes
     *
     * @param attributes      The <code> Map<String, Object> </code> object for Endpoint Creation
     * @param operationType   for logging purpose.
     * @param isSOAPRequest   Boolean representing whether is it SOAP request or not.
     * @return the EndpointConfig instance
     * @throws IOException if error occurs
     */
    public EndpointConfig createTestConnectionEndpointConfig(Map<String, Object> attributes, boolean isSOAPRequest, String operationType)
            throws IOException {
        log.debug("Creating Endpoint for connecting with S/4HANA Cloud system.");
        EndpointConfig tcEndpoint = new EndpointConfig(operationType.toString(), operationType);

        log.debug("Basic authentication has been set to connect system.");
        tcEndpoint.setAuthenticationProvider(new BasicAuthentication(getRequiredConfigAttr("username"),
                getRequiredConfigAttr("password")));

        // Host and context path are joined as strings, so the host should have no trailing slash.
        URL testConnUrl = new URL(attributes.get("host") + (String) attributes.get("contextUrl"));
        Map<String, String> headers = new HashMap<>();

        RequestConfig tcReqConfig = null;
        if(isSOAPRequest) {
            headers.put("Content-Type", "text/xml");
            tcReqConfig = new RequestConfig(WebServicesSdkConstants.HTTP_METHOD.POST);
            tcReqConfig.setBody((String) attributes.get("xml"));
        } else {
            headers.put("Content-Type", "application/json");
            tcReqConfig = new RequestConfig(WebServicesSdkConstants.HTTP_METHOD.GET);
        }

        tcReqConfig.setUrl(testConnUrl);
        tcReqConfig.setHeaders(headers);
        tcEndpoint.setRequestConfig(tcReqConfig);

        tcEndpoint.setResponseConfig(getResponseConfig(isSOAPRequest));
        return tcEndpoint;
    }

    /**
     * This method contains logic to make a dummy request to validate client's system is up or not and credential provided
     * are correct or not. Throws exception if any issues like client's system is down, or credential provided are not correct.
     *
     * @param isSOAPRequest Boolean representing whether is it SOAP request or not.
     * @throws CloneNotSupportedException
     * @throws WebServicesSdkException
     * @throws IOException
     */
    private void testServerResponse(boolean isSOAPRequest) throws WebServicesSdkException, CloneNotSupportedException, IOException {
        log.debug("entering testServerResponse");
        Map<String, Object> attributes = new HashMap<>();

        /*
          fails early when roleDetailsFile is not configured
         */
        getRequiredConfigAttr("roleDetailsFile");
        attributes.put("host", getRequiredConfigAttr("host"));

        if(isSOAPRequest) {
            attributes.put("contextUrl", "/sap/bc/srt/scs/sap/querybusinessuserin");
            attributes.put("xml",
                    "<soapenv:Envelope xmlns:soapenv=\"http://schemas.xmlsoap.org/soap/envelope/\" xmlns:aba=\"http://sap.com/xi/ABA\">"
                    + "<soapenv:Header/>"
                    + "<soapenv:Body>"
                    + "<aba:BusinessUserSimpleByElementsQuery_sync>"
                    + "<BusinessUser>"
                    + "<PersonIDInterval>"
                    + "<IntervalBoundaryTypeCode>8</IntervalBoundaryTypeCode>"
                    + "<LowerBoundaryPersonExtID>0</LowerBoundaryPersonExtID>"
                    + "</PersonIDInterval>"
                    + "</BusinessUser>"
                    + "<QueryProcessingConditions>"
                    + "<QueryHitsMaximumNumberValue>1</QueryHitsMaximumNumberValue>"
                    + "<QueryHitsUnlimitedIndicator>false</QueryHitsUnlimitedIndicator>"
                    + "</QueryProcessingConditions>"
                    + "</aba:BusinessUserSimpleByElementsQuery_sync> "
                    + "</soapenv:Body> "
                    + "</soapenv:Envelope>");
        }

        EndpointConfig tcEndpoint;
        try {
            tcEndpoint = createTestConnectionEndpointConfig(attributes, isSOAPRequest, "Test Connection");
        } catch (IOException e) {
            throw e;
        }

        try {
            log.debug("Processing test connection endpoint");
            executionMediator.processEndpoint(tcEndpoint, null, null);
            log.debug("Test connection endpoint processing complete.");
        } catch (WebServicesSdkException | CloneNotSupportedException e) {
            throw e;
        }
    }

    /**
     * Returns the config attribute associated with the key provided. If it can't find a value or is
     * empty, it throws an exception otherwise it returns that value
     *
     * @param attrName Provided config attribute
     * @return The config attribute
     * @throws ConnectorException if config attribute is null or empty
     */
    @SensitiveTraceReturn
    public String getRequiredConfigAttr(String attrName)
            throws ConnectorException {
        String value = null;
        // A missing config is handled the same way as a missing attribute, with a
        // ConnectorException. The return value may be the password, so tracing of it is marked
        // sensitive.
        if (config != null) {
            value = config.getString(attrName);
        }
        if (Util.isEmpty(value)) {
            throw new ConnectorException("Config attribute '" + attrName
                    + "' is required.");
        }
        return value;
    }

    /**
     * Checks that the S/4HANA Cloud system is reachable with the configured credentials by
     * sending a SOAP business user query. Throws an exception if the request fails.
     *
     * @throws Exception If test connection fails.
     */
    public void testConnection() throws Exception {
        try {
            log.debug("Checking server health.");
            testServerResponse(true);
            log.debug("Test connection succeeded.");
        } catch (Exception e) {
            throw e;
        }
    }

    /**
     * Provies the account information of a user on the basis of provided user id. This API gives
     * all the core and schema attributes available in the configuration of the Source. The
     * information provided by the method is to be encapsulated into <code>Map</code> where data is
     * being transformed.
     *
     * @param id the user id on which account information is to be collected
     * @return <code>Map<String, Object></code> containing all core and schema attributes
     * @throws Exception If the account cannot be fetched or is not found.
     */
    public Map<String, Object> getAccount(String id) throws Exception {
        log.debug("Getting account information for " + id + " id");
        EndpointConfig getAccountEndpointForSOAP = null;
        Map<String, Object> accountMap = new HashMap<>();
        Map<String, Object> configMap = getConfiguration();
        Resource resourceObj = null;

        try {
            getAccountEndpointForSOAP = createAggregationEndpointConfigForSOAPAPI(configMap);
            // removing pagination while getAccount because only 1 record will be fetched
            getAccountEndpointForSOAP.setPagingProcessor(null);
            getAccountEndpointForSOAP.getRequestConfig().setBody(MessageFormat.format(
                    "<soapenv:Envelope xmlns:soapenv=\"http://schemas.xmlsoap.org/soap/envelope/\" xmlns:aba=\"http://sap.com/xi/ABA\"><soapenv:Header/><soapenv:Body><aba:BusinessUserSimpleByElementsQuery_sync><BusinessUser><PersonIDInterval><IntervalBoundaryTypeCode>1</IntervalBoundaryTypeCode><LowerBoundaryPersonID>{0}</LowerBoundaryPersonID></PersonIDInterval></BusinessUser><QueryProcessingConditions><QueryHitsMaximumNumberValue>1</QueryHitsMaximumNumberValue><QueryHitsUnlimitedIndicator></QueryHitsUnlimitedIndicator></QueryProcessingConditions></aba:BusinessUserSimpleByElementsQuery_sync> </soapenv:Body> </soapenv:Envelope>",
                    escapeXml(id)));

            List<Resource> resourceObjs = executionMediator.processEndpoint(getAccountEndpointForSOAP, null, null);

            if(!Util.isEmpty(resourceObjs)) {
                // Only one record is requested
                resourceObj = resourceObjs.get(0);
            }

            List<String> schemaAttrs = (List<String>) configMap.get("accountSchemaAttributeNames");

            if (Util.isEmpty(resourceObj)) {
                log.error("No person record associated with person id : " + id);
                // An empty response is reported as ObjectNotFoundException. update relies on this
                // type to return a role-not-found request error.
                throw new ObjectNotFoundException(id);
            }
            // The cache is built before the record is converted, because buildAccountObject maps
            // role IDs through groupCache.
            prepareGroupCache();
            buildAccountObject(schemaAttrs, accountMap, resourceObj);
        } catch (Exception e) {
            throw e;
        }
        return accountMap;
    }

    /**
     * Copies the schema attributes from one fetched user record into finalMap. "Business Roles"
     * values are replaced by group identity values taken from the group cache, so
     * prepareGroupCache must run first. "Is Locked" becomes the "*disabled*" flag. Every other
     * value is converted to a string.
     */
    public void buildAccountObject(List<String> schemaAttrs, Map<String, Object> finalMap, Map<String, Object> accountMap) {

        log.debug("Preparing account RO for native identity '" + accountMap.get("Person ID") + "'");
        accountMap.entrySet().forEach(entry -> {
            Object value = entry.getValue();
            // copying list in case processing throws exception.
            if(value != null && value instanceof List) {
                List<Object> newValueList = new ArrayList<>();
                for(Object innerValue : (List<Object>) value) {
                    newValueList.add(innerValue);
                }
                value = newValueList;
            }

            if(entry.getKey().equals("Business Roles")) {
                // Role IDs that are not in the group cache are dropped from a list. A single
                // unknown ID becomes null.
                entry.setValue(replaceRoleIdWithUUID(value));
            } else if("Is Locked".equals(entry.getKey())){
                    if(value != null) {
                        String isLocked = (String) value;
                        // Trimmed "true" in any letter case gives true, and any other text gives
                        // false. The "Is Locked" entry keeps its raw value, so if it is a schema
                        // attribute it is copied unconverted.
                        finalMap.put("*disabled*", new Boolean(isLocked.trim()));
                    }
            } else {
                entry.setValue(Util.otos(value));
            }

            if (schemaAttrs.contains(entry.getKey()))
                finalMap.put(entry.getKey(), entry.getValue());
        });
    }

    /**
     * This method sets the required config attributes required for mapping and returns the
     * response configuration.
     *
     * @param isSOAPRequest Boolean representing whether is it SOAP request or not.
     * @return responseConfig {@link ResponseConfig} object after setting required parameters
     */
    public static ResponseConfig getResponseConfig(boolean isSOAPRequest) {
        log.debug("Creating response config");
        ResponseConfig aggResConfig = new ResponseConfig();

        if (isSOAPRequest) {
            // Only SOAP responses get a root path, and a non-SOAP response gets an empty attribute
            // mapping. Test connection only needs the request to succeed.
            aggResConfig.setRootPath("//BusinessUser");
        }
        aggResConfig.setAttributeMapping(getSchemaAttributeMappingForTestConnection(isSOAPRequest));
        return aggResConfig;
    }

    public static Map<String, String> getSchemaAttributeMappingForTestConnection(boolean isSOAPRequest) {
        Map<String, String> attributeMapping = new HashMap();
        if(isSOAPRequest) {
            attributeMapping.put("First Name", "PersonalInformation/FirstName");
        }
        return attributeMapping;
    }

    public static Map<String, String> getSchemaAttributeMappingForSOAP() {
        Map<String, String> attributeMapping = new HashMap();
        attributeMapping.put("First Name", "PersonalInformation/FirstName");
        attributeMapping.put("Last Name", "PersonalInformation/LastName");
        attributeMapping.put("Person External ID", "PersonExternalID");
        attributeMapping.put("Business Partner Role", "BusinessPartnerRoleCode");
        attributeMapping.put("Person ID", "PersonID");
        attributeMapping.put("Email", "WorkplaceInformation/EmailAddress");
        attributeMapping.put("User Name", "User/UserName");
        attributeMapping.put("User ID", "User/UserID");
        attributeMapping.put("Is Locked", "User/LockedIndicator");
        attributeMapping.put("Employee Date Valid From", "ValidityPeriod/StartDate");
        attributeMapping.put("Employee Date Valid To", "ValidityPeriod/EndDate");
        attributeMapping.put("Business Roles", "User/Role/RoleName");
        return attributeMapping;
    }

    /**
     * Returns an iterator over the accounts of the source, built on the SOAP business user
     * query endpoint. The group cache is prepared before the iterator is used.
     *
     * @param filter the <code>Filter</code> Object received from the framework
     * @return iterator containing all core and schema attributes of all users within the source
     * @throws Exception If the aggregation endpoint or the group cache cannot be prepared.
     */
    public SAPS4HANACloudIterator iterateObjects(Filter filter) throws Exception {

        SAPS4HANACloudIterator saps4hanaCloudIterator = null;
        EndpointConfig aggregationEndpointForSOAP = null;
        Map<String, Object> configMap = getConfiguration();

        try {
            aggregationEndpointForSOAP = createAggregationEndpointConfigForSOAPAPI(configMap);
            saps4hanaCloudIterator = new SAPS4HANACloudIterator(configMap, executionMediator, aggregationEndpointForSOAP, this);

            // preparing caching before account aggregation
            prepareGroupCache();
        } catch (Exception e) {
            throw e;
        }

        return saps4hanaCloudIterator;
    }

    /**
     * This method is responsible for collecting the user defined configuration like root path, host,
     * service end points, authentication type and other attributes associated with the
     * configuration and encapsulate it into a <code>Map<String, Object></code> Object
     *
     * @return <code>Map<String, Object></code> containing all the configurations provided by the
     * user
     */
    private Map<String, Object> getConfiguration() {

        Map<String, Object> attributes = new HashMap<>();
        attributes.put("rootPath", "//BusinessUser");
        attributes.put("host", getRequiredConfigAttr("host"));
        attributes.put("contextUrl", "/sap/bc/srt/scs/sap/querybusinessuserin");
        attributes.put("authenticationType", "Basic");
        attributes.put("pageSize", config.getAttribute("pageSize"));
        attributes.put("accountSchemaAttributeNames", config.getSchema("account").getAttributeNames());

        return attributes;
    }

    /**
     * This method fetches the pageSize attribute value from the connector configuration.
     * If pageSize is not provided or is not positive, the default of 50 is used.
     *
     * @return pageSize
     */
    private int getPageSize() {
        int pageSize = 50;
        String pageSizeStr = (String) config.getAttribute("pageSize");
        if(Util.isNotNullOrEmpty(pageSizeStr)) {
            pageSize = Util.otoi(pageSizeStr);
            // Non-positive values such as "0" or "-5" fall back to 50.
            if(pageSize <= 0) {
                log.warn("Invalid page size '"+ pageSizeStr + "' encountered. " +
                        "Defaulting to " + 50);
                pageSize = 50;
            }
        }

        log.info("page size '" + pageSize + "' set.");

        return pageSize;
    }

    /**
     * Creates EndpointConfig for SOAP account aggregation API according to the provided attributes
     *
     * @param attributes       The <code> Map<String, Object> </code> object for Endpoint Creation
     * @return the EndpointConfig instance
     * @throws IOException if any error occurs
     */
    protected EndpointConfig createAggregationEndpointConfigForSOAPAPI(Map<String, Object> attributes) throws IOException {
        EndpointConfig accountAggregationEndpoint = null;

        log.debug("Creating Endpoint config for account aggregation for SOAP service.");

        int pageSize = getPageSize();
        log.info("Service account '" + getRequiredConfigAttr("username") + "' is being used for account aggregation.");
        // Without the businessPartnerRoleCode setting, aggregation is limited to role code BUP003.
        String businessPartnerRoleCode = Optional.ofNullable((String)this.config.getAttribute("businessPartnerRoleCode")).orElse("BUP003");
        Map<String, String> schemaAttributemapping = getSchemaAttributeMappingForSOAP();

        // getSchemaAttributeMappingForSOAP returns a new map on every call, so merging the extra
        // mappings here does not affect other callers.
        if(this.config.getBoolean("aggregateAdditionalAttributes")) {
            schemaAttributemapping.putAll(getAdditionalSchemaAttributeMappingForAccount());
        }

        String baseUrl = (String) attributes.get("host");
        Map<String, String> headers = new HashMap<>();
        headers.put("Content-Type", "text/xml");

        // The pattern {1,number,#} writes the page size without grouping separators, so 1000
        // becomes "1000" rather than "1,000". The same pageSize is used both as the query hit
        // limit in the body and as the builder's page size, so one request asks for exactly one
        // page.
        accountAggregationEndpoint = new EndpointConfigBuilder("S4HANACloudConnectorSOAPAggAccount Aggregation",
                "Account Aggregation")
                .httpMethod(WebServicesSdkConstants.HTTP_METHOD.POST)
                .url(baseUrl + "/sap/bc/srt/scs/sap/querybusinessuserin")
                .headers(headers)
                .body(MessageFormat.format("<soapenv:Envelope xmlns:soapenv=\"http://schemas.xmlsoap.org/soap/envelope/\" xmlns:aba=\"http://sap.com/xi/ABA\"><soapenv:Header/><soapenv:Body><aba:BusinessUserSimpleByElementsQuery_sync><BusinessUser><PersonIDInterval><IntervalBoundaryTypeCode>8</IntervalBoundaryTypeCode><LowerBoundaryPersonID>0</LowerBoundaryPersonID></PersonIDInterval><BusinessPartnerRoleCodeInterval><IntervalBoundaryTypeCode>1</IntervalBoundaryTypeCode><LowerBoundaryBusinessPartnerRoleCode>{0}</LowerBoundaryBusinessPartnerRoleCode></BusinessPartnerRoleCodeInterval></BusinessUser><QueryProcessingConditions><QueryHitsMaximumNumberValue>{1,number,#}</QueryHitsMaximumNumberValue><QueryHitsUnlimitedIndicator></QueryHitsUnlimitedIndicator></QueryProcessingConditions></aba:BusinessUserSimpleByElementsQuery_sync></soapenv:Body></soapenv:Envelope>",
                        businessPartnerRoleCode,
                        pageSize))
                .authenticationProvider(new BasicAuthentication(getRequiredConfigAttr("username"),
                        getRequiredConfigAttr("password")))
                .pageSize(pageSize)
                .attributeMapping(schemaAttributemapping)
                .paginationSteps(SAPS4HANACloudConstants.PAGINATION_STEPS)
                .rootPath((String)attributes.get("rootPath"))
                .build();

        return accountAggregationEndpoint;
    }

    protected EndpointConfig createSOAPProvisionEndpoint(Map<String, Object> provisionAttrConfig, String provisionXMLEnvelope) throws IOException {
        log.debug("Creating Endpoint config for provision.");
        String baseUrl;
        EndpointConfig endpointConfigForAccountProvision;
        Map<String, String> headers = new HashMap<>();
        headers.put("Content-Type", "text/xml");

        baseUrl = (String) provisionAttrConfig.get("host");
        final String url = baseUrl + (String)provisionAttrConfig.get("contextUrl");

        endpointConfigForAccountProvision = new EndpointConfigBuilder("S4HANACloudConnectorUpdate Account",
                "Update Account")
                .httpMethod(WebServicesSdkConstants.HTTP_METHOD.POST)
                .url(url)
                .headers(headers)
                .authenticationProvider(new BasicAuthentication(getRequiredConfigAttr("username"),
                        getRequiredConfigAttr("password")))
                .body(provisionXMLEnvelope)
                .build();
        log.debug("Created Endpoint config for provision.");

        return endpointConfigForAccountProvision;
    }

    /**
     * Provides an iterator for reading user defined roles
     *
     * @return Iterator object for reading user defined roles
     */
    public SAPS4HANACloudFileBasedGroupIterator iterateGroups() {
        // The role file path is trimmed and resolved the same way as in getGroup, and the iterator
        // uses the same page size as account aggregation.
        return new SAPS4HANACloudFileBasedGroupIterator(getRequiredConfigAttr("roleDetailsFile").trim(), config.getString("ccgLibPath"), getPageSize(), config.getSchema("group"));
    }

    /**
     * Provies the group/role information on the basis of provided group/role id. This API gives
     * schema attributes available in the configuration of the Source.
     *
     * @param groupId the group id on which group information is to be collected
     * @return <code>Map<String, Object></code> containing all core and schema attributes
     */
    public Map<String, Object> getGroup(String groupId) {
        log.debug("Getting group information for " + groupId + " id");
        Map<String, Object> resource = null;

        String groupDetailsFile = getRequiredConfigAttr("roleDetailsFile").trim();
        Schema schema = config.getSchema("group");
        groupNativeIdentityName = schema.getIdentityAttribute();
        log.debug("Identity attribute :" + groupNativeIdentityName);

        File groupFile = validateAndGetFile(groupDetailsFile, config.getString("ccgLibPath"));
        Map<String, Integer> columnNameMapping = getColumnNamesMappingFromCsvFile(groupFile);

        // Each line is split on commas. The column mapping built above decides which positions
        // become attributes.
        try (Stream<String> groups = Files.lines(groupFile.toPath());) {
            List<String> groupRecord = groups
                    .collect(Collectors.toList());

            for (String group : groupRecord) {
                List<String> attributes = Arrays.stream(group.split(",")).collect(Collectors.toList());
                // The identity value is compared exactly, with no trimming. The header line is
                // scanned like any data row. Columns missing at the end of a row are returned as
                // "".
                int identityIndex = columnNameMapping.get(groupNativeIdentityName);
                if (identityIndex < attributes.size() && groupId.equals(attributes.get(identityIndex))) {
                    resource = new HashMap<>();
                    for (Map.Entry<String, Integer> entry : columnNameMapping.entrySet()) {
                        int index = entry.getValue();
                        if (index < attributes.size()) {
                            resource.put(entry.getKey(), attributes.get(index));
                        } else {
                            resource.put(entry.getKey(), "");
                        }
                    }
                    log.debug("Group record found " + resource);
                    break;
                }
            }
        } catch (IOException e) {
            throw new ConnectorException(e);
        }
        if (resource != null) {
            return resource;
        }
        throw new ObjectNotFoundException(groupId);
    }

    /**
     * This method validates the roleDetailsFile and returns it, resolving it against the CCG lib
     * path when it is not found as given.
     * @param fileDetails
     * @param ccgLibPath for os path
     * @return the roleDetailsFile file.
     */
    public static File validateAndGetFile(String fileDetails, String ccgLibPath) {
        File file = new File(fileDetails);
        // Try the path as given first, then relative to the CCG lib path
        if (!file.exists() || !file.isFile() || !isValidFile(file)) {
            String ccglib = Optional.ofNullable(ccgLibPath).orElse("/opt/branobex/ccg/lib/custom/");
            // The lib path and the file name are joined as plain strings, so the lib path needs a
            // trailing separator. The default path already ends with "/".
            file = new File(ccglib + fileDetails);
            if (!file.exists() || !file.isFile() || !isValidFile(file)) {
                throw new ConnectorException("s4hanacloud_invalid_role_detail_file_path_error");
            }
        }
        return file;
    }

    /**
     * This method validates whether any file is valid or not.
     * @param file
     * @return if the file is valid the return boolean as true
     */
    private static boolean isValidFile(File file) {
        if (Files.isReadable(file.toPath())) {
            String fileName = file.getName();
            if (fileName.endsWith(".csv")) {
                // A zero-length .csv is rejected here. This guarantees that readAllLines in
                // getColumnNamesMappingFromCsvFile returns at least one line for the header.
                if (file.length() > 0) {
                    return true;
                } else {
                    throw new ConnectorException("s4hanacloud_empty_role_detail_file_error");
                }
            } else {
                // The extension is taken from the first dot, so "roles.backup.txt" is reported as
                // ".backup.txt". A name with no dot is reported in full.
                int extensionIndex = fileName.indexOf('.');
                throw new ConnectorException(new Message("s4hanacloud_unsupported_file_type_error",
                        extensionIndex >= 0 ? fileName.substring(extensionIndex) : fileName).getMessage());
            }
        } else {
            throw new ConnectorException("s4hanacloud_role_detail_file_permission_error");
        }
    }

    /**
     * Get the column names and their positions from the headers of the given group file.
     * @param file the File whose header contains the attribute names
     * @return a mapping from column names to position (starting from 0). If the group identity
     * attribute is not found in the headers, an exception will be thrown.
     */
    private Map<String, Integer> getColumnNamesMappingFromCsvFile(File file) {
        try {
            List<String> groups = Files.readAllLines(file.toPath());
            Schema groupSchema = config.getSchema("group");
            List<String> groupSchemaAttributes = groupSchema.getAttributeNames();
            log.debug("Column names found in group schema " + groupSchemaAttributes);

            List<String> columnNames = Arrays
                    .stream(removeUTF8BOM(groups.get(0)).split(","))
                    .collect(Collectors.toList());

            Map<String, Integer> mapping = new HashMap<>();
            for (String attribute : columnNames) {
                String tempAttribute = attribute.trim();
                if (groupSchemaAttributes.contains(tempAttribute)) {
                    // indexOf looks up the untrimmed header text, so a padded header still maps to
                    // its own column. For "Business Role ID, Name", "Name" maps to 1. If a header
                    // name repeats, indexOf returns its first position.
                    mapping.put(tempAttribute, columnNames.indexOf(attribute));
                }
            }
            log.debug("Column names found in csv file " + mapping.keySet());
            // A group file whose header lacks the identity attribute is rejected, because lookups
            // and the cache both depend on that column.
            if (!mapping.containsKey(groupNativeIdentityName)) {
                throw new ConnectorException(new Message("s4hanacloud_identity_attribute_not_found_error",
                        groupNativeIdentityName).getMessage());
            }
            return mapping;
        } catch (IOException exception) {
            throw new ConnectorException(exception);
        }
    }

    /**
     * read all the groups from csv file and store it in following format.
     * Note: Assumption is that Roleid will be unique
     * [RoleId : [RoleDescription : <desctiption>, ...]]
     *
     */
    private void prepareGroupCache() {
        String roleDetailsPath = getRequiredConfigAttr(
                "roleDetailsFile");
        try {
            File groupFile = validateAndGetFile(roleDetailsPath.trim(),
                    config.getString("ccgLibPath"));
            Schema groupSchema = config.getSchema("group");
            groupNativeIdentityName = groupSchema.getIdentityAttribute();
            log.debug("Identity attribute : " + groupNativeIdentityName);

            Map<String, Integer> columnNameMapping = getColumnNamesMappingFromCsvFile(groupFile);

            // The header line is skipped, and blank lines are ignored by the filter below.
            try (Stream<String> groups = Files.lines(groupFile.toPath()).skip(1)) {
                groups.filter((item) -> item != null && !"".equals(item)).forEach(group -> {
                    List<String> attributes = Arrays.stream(group.split(",")).collect(Collectors.toList());
                    Map<String, Object> resource = new HashMap<>();
                    columnNameMapping.forEach((columnName, value) -> {
                        if (value < attributes.size()) {
                            resource.put(columnName, attributes.get(value));
                        } else {
                            resource.put(columnName, "");
                        }
                    });

                    Object nativeID = resource.get(groupNativeIdentityName);
                    if(nativeID != null && Util.isNotNullOrEmpty((String)nativeID)) {
                        // The cache is keyed by the "Business Role ID" column, not by the identity
                        // attribute. Rows are only accepted when the identity value is non-empty.
                        // If a role ID appears twice, the later row replaces the earlier one.
                        groupCache.put((String) resource.get("Business Role ID"), resource);
                    }
                    else if (skippedGroupRecords.size() < 30) {
                        skippedGroupRecords.add((String)Optional.ofNullable(resource.get("Business Role ID")).orElse(""));
                    } else if (skippedGroupRecords.size() == 30) {
                        skippedGroupRecords.add("...");
                    }

                });
            }
        } catch (Exception exception) {
            // All failures, including the ConnectorExceptions thrown by file validation, are
            // wrapped once more in ConnectorException.
            throw new ConnectorException(exception);
        }
    }

    /**
     * This method allows to replace roleId with UUID.
     *
     * @param entitlement it could be list or single string value
     * @return the UUID or list of UUIDs found in the group cache
     */
    private Object replaceRoleIdWithUUID(Object entitlement) {
        Object object = null;
        // A list of entitlements is mapped element by element
        if (entitlement instanceof List) {
            List<String> entitlmentList = (List<String>) entitlement;
            log.debug("Entitlments found " + entitlmentList);
            List<String> list = new ArrayList<>();
            entitlmentList.forEach(e -> {
                Map<String, Object> map = groupCache.get(e);
                if (map != null) {
                    list.add((String) map.get(groupNativeIdentityName));
                }
                else {
                    log.debug("Skipping, UUID not found for entitlment " + e);
                }
            });
            object = list;
        } else {
            log.debug("Entitlment found " + entitlement);
            Map<String, Object> map = groupCache.get(entitlement);
            if (map != null) {
                object = map.get(groupNativeIdentityName);
            }
        }
        log.debug("Transformed Entitlments " + object);
        return object;
    }

    /**
     * This method contains logic to remove BOM for UTF-8 file if any.
     * @param input
     * @return the input without a leading BOM
     */
    public static String removeUTF8BOM(String input) {
        return Optional.ofNullable(input).filter((inputString) -> {
            return inputString.startsWith("\uFEFF");
        }).map((outPutString) -> {
            return outPutString.substring(1);
        }).orElse(input);
    }

    /**
     * Escapes XML special characters of a value placed into a request envelope.
     *
     * @param value the raw value
     * @return the escaped value, or null for null input
     */
    private static String escapeXml(String value) {
        if (value == null) {
            return null;
        }
        // Ampersands must be replaced first. If they were replaced later, the "&lt;" made by the
        // next step would become "&amp;lt;". For example, "a<b&c" becomes "a&lt;b&amp;c". A null
        // input returns null, and MessageFormat then writes it as "null".
        return value.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;")
                .replace("\"", "&quot;").replace("'", "&apos;");
    }

    /**
     * Prepares the configuration map for provisioning
     *
     * @return provisionAttrConfig - Configuration map for provisioning
     */
    private Map<String, Object> getProvisionConfiguration() {
        log.debug("Prepare provision configuration map", null);
        Map<String, Object> provisionAttrConfig = new HashMap<>();
        provisionAttrConfig.put("rootPath", "//BusinessUser");
        provisionAttrConfig.put("host", getRequiredConfigAttr("host"));
        provisionAttrConfig.put("contextUrl", "/sap/bc/srt/scs/sap/managebusinessuserin");
        provisionAttrConfig.put("accountSchemaAttributeNames", config.getSchema("account").getAttributeNames());
        return provisionAttrConfig;
    }

    /**
     * This method throws exception if any error occurs during provisioning
     *
     * @throws InvalidConfigurationException Exception thrown if any error occurs during provisioning
     */
    public void throwExceptionForHttpErrorCode() throws InvalidConfigurationException {
        throw new InvalidConfigurationException("s4hanacloud_invalid_configuration_error",
                "s4hanacloud_default_error", null);
    }

    /**
     * Prepares the provisioning envelope
     *
     * @param nativeIdentifier Native identifier of user
     * @param roleMap          <code>Map<String, List<String>></code> roles to be added/removed to/from
     *                         the user
     * @return provisionXmlEnvelope - Provisioning XML envelope
     */
    public String prepareProvisionEnvelope(String nativeIdentifier, Map<String, List<String>> roleMap) {
        log.debug("Preparing provision xml envelope", null);
        StringBuilder provisionXmlEnvelope = null;
        List<String> rolesToBeAdded = roleMap.get(Item.Operation.Add.toString());
        List<String> rolesToBeRemoved = roleMap.get(Item.Operation.Remove.toString());
        List<String> rolesToBeSet = roleMap.get(Item.Operation.Set.toString());

        if (!Util.isEmpty(rolesToBeSet)) {
            // In MessageFormat a doubled single quote gives one literal quote, so
            // actionCode=''02'' is sent as actionCode='02'. When any Set roles exist, the role
            // list is sent as complete ("true") and holds only the Set roles. Add and Remove
            // entries in roleMap are ignored on this path.
            provisionXmlEnvelope = new StringBuilder(MessageFormat.format("<soapenv:Envelope xmlns:soapenv=\"http://schemas.xmlsoap.org/soap/envelope/\" xmlns:aba=\"http://sap.com/xi/ABA\"><soapenv:Header /><soapenv:Body><aba:BusinessUserBundleMaintainRequest_sync><BusinessUser actionCode=''02'' personalInformationListCompleteTransmissionIndicator=\"false\" userListCompleteTransmissionIndicator=\"false\" userAssignmentListCompleteTransmissionIndicator=\"false\" workplaceInformationListCompleteTransmissionIndicator=\"false\"><PersonID>{0}</PersonID><BusinessPartnerRoleCode>BUP003</BusinessPartnerRoleCode><User actionCode=''02'' roleListCompleteTransmissionIndicator=\"{1}\">", escapeXml(nativeIdentifier), "true"));
            provisionXmlEnvelope.append(prepareRoleXMlTag(rolesToBeSet, "01"));
        } else {
            // With no Set roles the role list is sent as partial ("false"). Additions are tagged
            // "01" and come before removals tagged "03". If roleMap is empty, the envelope carries
            // no Role tags.
            provisionXmlEnvelope = new StringBuilder(MessageFormat.format("<soapenv:Envelope xmlns:soapenv=\"http://schemas.xmlsoap.org/soap/envelope/\" xmlns:aba=\"http://sap.com/xi/ABA\"><soapenv:Header /><soapenv:Body><aba:BusinessUserBundleMaintainRequest_sync><BusinessUser actionCode=''02'' personalInformationListCompleteTransmissionIndicator=\"false\" userListCompleteTransmissionIndicator=\"false\" userAssignmentListCompleteTransmissionIndicator=\"false\" workplaceInformationListCompleteTransmissionIndicator=\"false\"><PersonID>{0}</PersonID><BusinessPartnerRoleCode>BUP003</BusinessPartnerRoleCode><User actionCode=''02'' roleListCompleteTransmissionIndicator=\"{1}\">", escapeXml(nativeIdentifier), "false"));

            if (!Util.isEmpty(rolesToBeAdded)) {
                provisionXmlEnvelope.append(prepareRoleXMlTag(rolesToBeAdded, "01"));
            }

            if (!Util.isEmpty(rolesToBeRemoved)) {
                provisionXmlEnvelope.append(prepareRoleXMlTag(rolesToBeRemoved, "03"));
            }
        }
        provisionXmlEnvelope.append("</User></BusinessUser></aba:BusinessUserBundleMaintainRequest_sync></soapenv:Body></soapenv:Envelope>");
        log.debug("Provision XML envelope = " + provisionXmlEnvelope.toString());
        return provisionXmlEnvelope.toString();
    }

    String prepareRoleXMlTag(List<String> roles, String actionCode) {
        StringBuilder roleXmlTag = new StringBuilder();

        roles.forEach(roleName ->  {
            String roleNameTag = MessageFormat.format("<Role actionCode=''{0}''><RoleName>{1}</RoleName></Role>", actionCode,
                    escapeXml(roleName));
            roleXmlTag.append(roleNameTag);
        });

        return roleXmlTag.toString();
    }

    /**
     * Prepares user accounts attribute request map
     *
     * @param nativeIdentifier Native identifier of user
     * @param items            account request details
     * @return provisionAttrMap - account request attribute map
     */
    public Map<String, List<String>> prepareReqAttributeMap(String nativeIdentifier, List<Item> items) {
        log.debug("Preparing provision attribute request map", null);
        Map<String, List<String>> provisionAttrMap = new HashMap<>();
        provisionAttrNotSupproted = null;
        List<String> rolesToBeAdded = new ArrayList<>();
        List<String> rolesToBeRemoved = new ArrayList<>();
        List<String> rolesToBeSet = new ArrayList<>();

        if (!Util.isEmpty(items)) {
            items.forEach((item) -> {
                Set<String> roleNameSet = null;
                if (item.getName().equals("Business Roles")) {
                    roleNameSet = prepareRoleList(item);
                    if (item.getOperation().equals(Item.Operation.Add) && !Util.isEmpty(roleNameSet)) {
                        rolesToBeAdded.addAll(roleNameSet);
                    } else if (item.getOperation().equals(Item.Operation.Remove) && !Util.isEmpty(roleNameSet)) {
                        rolesToBeRemoved.addAll(roleNameSet);
                    } else if (item.getOperation().equals(Item.Operation.Set)) {
                        if (!Util.isEmpty(roleNameSet)) {
                            rolesToBeSet.addAll(roleNameSet);
                        } else {
                            // A Set with no values is turned into removals. The user's current
                            // roles are read through getAccount and every one of them is added to
                            // rolesToBeRemoved.
                            try {
                                List<String> roleNameList = prepareUserRoleList(nativeIdentifier);
                                if (!Util.isEmpty(roleNameList)) {
                                    rolesToBeRemoved.addAll(roleNameList);
                                }
                            } catch (Exception e) {
                                // A checked exception cannot leave a forEach lambda directly.
                                // sneakyThrow rethrows it unchanged, so update can still recognise
                                // an ObjectNotFoundException.
                                sneakyThrow(e);
                            }
                        }
                    }
                } else {
                    // Names of non-role attributes are collected so update can report them as not
                    // supported instead of failing.
                    if (provisionAttrNotSupproted == null) {
                        provisionAttrNotSupproted = new ArrayList<>();
                    }
                    provisionAttrNotSupproted.add(item.getName());
                }
            });
        }

        if (!Util.isEmpty(rolesToBeAdded)) {
            provisionAttrMap.put(Item.Operation.Add.toString(), rolesToBeAdded);
        }

        if (!Util.isEmpty(rolesToBeRemoved)) {
            provisionAttrMap.put(Item.Operation.Remove.toString(), rolesToBeRemoved);
        }

        if (!Util.isEmpty(rolesToBeSet)) {
            provisionAttrMap.put(Item.Operation.Set.toString(), rolesToBeSet);
        }
        if (log.isDebugEnabled()) {
            log.debug("Provision attribute request map = " + provisionAttrMap.toString());
        }
        return provisionAttrMap;
    }

    /**
     * Convert the checked exception to runtime exception
     *
     * @param t checked exception
     * @throws T generic type of exception
     */
    @SuppressWarnings("unchecked")
    static <T extends Exception, R> R sneakyThrow(Exception t) throws T {
        throw (T) t;
    }

    List<String> prepareUserRoleList(String nativeIdentifier) throws Exception {
        List<String> userRoleList = new ArrayList<>();
        Map<String, Object> userDetails = getAccount(nativeIdentifier);
        // getAccount returns roles already mapped to identity values. They are mapped back to role
        // IDs here, whether the value is a single String or a List.
        Object userBusinessRoleObj = userDetails.get("Business Roles");
        if (userBusinessRoleObj != null) {
            if (userBusinessRoleObj instanceof String) {
                String roleUUID = (String) userBusinessRoleObj;
                String roleName = getRoleNameFromUUID(roleUUID);
                userRoleList.add(roleName);
            } else if (userBusinessRoleObj instanceof List) {
                List<String> roleUUIDList = (List<String>) userBusinessRoleObj;
                roleUUIDList.forEach((roleUUID) -> userRoleList.add(getRoleNameFromUUID(roleUUID)));
            }
        }
        return userRoleList;
    }

    /**
     * Prepares the Role list
     *
     * @param item
     *            entitlement details
     * @return a {@link Set} of {@link String} user role placed in list
     */
    public Set<String> prepareRoleList(Item item) {
        Set<String> businessRoleSet = new HashSet<>();

        if (item != null) {
            Object value = item.getValue();
            if (value instanceof String) {
                // Empty strings and null list entries are skipped. The Set drops duplicate role
                // IDs.
                if (value != null) {
                    String roleName = (String) value;
                    if (!roleName.isEmpty()) {
                        businessRoleSet.add(getRoleNameFromUUID(roleName));
                    }
                }
            } else if (value instanceof List) {
                List<String> roleList = (List<String>) value;
                roleList.forEach((roleName) -> {
                    if (roleName != null)
                        businessRoleSet.add(getRoleNameFromUUID(roleName));
                });
            }
        }

        return businessRoleSet;
    }

    /**
     * Provides the role name from provided role UUID
     *
     * @param roleUUID role UUID
     * @return businessRoleName
     */
    public String getRoleNameFromUUID(String roleUUID) {
        String roleName = null;
        try {
            Map<String, Object> groupRO = getGroup(roleUUID);
            // The UUID is the group identity value, and the result is that row's "Business Role
            // ID", which is the name sent in provisioning envelopes.
            roleName = (String) groupRO.get("Business Role ID");
        } catch (ObjectNotFoundException e) {
            // ObjectNotFoundException is rethrown unwrapped so callers can tell an unknown role
            // from other failures. Other failures are wrapped in ConnectorException.
            throw e;
        } catch (Exception e) {
            throw new ConnectorException(e);
        }
        return roleName;
    }

    /**
     * Update request for a given user
     * @param nativeIdentifier Node id of the user to be updated
     * @param items Account request input
     * @throws Exception if an unhandled error occurs
     * @return Returns Result
     */
    public Result update(String nativeIdentifier, List<Item> items) throws Exception {
        log.debug("Updating user " + nativeIdentifier);
        Result result = new Result(Result.Status.Committed);

        try {
            Map<String, Object> configAttr = getProvisionConfiguration();
            Map<String, List<String>> accountReqAttribute = prepareReqAttributeMap(nativeIdentifier, items);
            String provisionXMLEnvelope = prepareProvisionEnvelope(nativeIdentifier, accountReqAttribute);
            EndpointConfig provisionEndPoint = createSOAPProvisionEndpoint(configAttr, provisionXMLEnvelope);

            executionMediator.processEndpoint(provisionEndPoint, null, null);

            // The status is read after processEndpoint returns. Any status other than 200 marks
            // the result Failed, and the thrown exception then goes to the exception handler.
            int httpStatusCode = provisionEndPoint.getRawResponse().getStatus();

            if (httpStatusCode != 200) {
                result.setStatus(Result.Status.Failed);
                throwExceptionForHttpErrorCode();
            }

            if (!Util.isEmpty(provisionAttrNotSupproted)) {
                result.add(new Message("s4hanacloud_attribute_not_supported_error",
                        provisionAttrNotSupproted.toString()).getMessage());
            }
            // The account is read again after the change so the result carries the post-update
            // state, including remapped roles.
            result.setObject(getAccount(nativeIdentifier));
        } catch (Exception e) {
            // Unknown role UUIDs end up here as ObjectNotFoundException from getGroup and are
            // reported as an invalid request. Every other failure goes to the handler.
            if (e instanceof ObjectNotFoundException) {
                throw new InvalidRequestException(e.getMessage(),
                        "s4hanacloud_role_not_found_suggestion", null);
            } else {
                sapS4HanaExceptionHandlerService.handleException(e, null,
                        ISAPS4HANACloudExceptionHandlerService.ExceptionOperationTypes.UPDATE);
            }
        }
        return result;
    }

    /**
     * Disable a user
     * @param nativeIdentifier Node id of the user to be disabled
     * @param options
     * @throws ConnectorException if account is not found in source system
     * @return Returns Result
     */
    public Result disable(String nativeIdentifier, Map<String, Object> options)
            throws ConnectorException, ObjectNotFoundException {
        Result result = new Result(Result.Status.Committed);
        try {
            log.debug("Disabling user " + nativeIdentifier);
            Map<String, Object> configAttr = getProvisionConfiguration();
            String inputXmlEnvelope = prepareLockUnlockXmlEnvelope(nativeIdentifier, false);
            EndpointConfig provisionEndPoint = createSOAPProvisionEndpoint(configAttr, inputXmlEnvelope);

            executionMediator.processEndpoint(provisionEndPoint, null, null);
        } catch (Exception e) {
            sapS4HanaExceptionHandlerService.handleException(e, null,
                    ISAPS4HANACloudExceptionHandlerService.ExceptionOperationTypes.UPDATE);
        }
        return result;
    }

    /**
     * Enable a user
     * @param nativeIdentifier Node id of the user to be enabled
     * @param options
     * @throws ConnectorException if account is not found in source system
     * @return Returns Result
     */
    public Result enable(String nativeIdentifier, Map<String, Object> options)
            throws ConnectorException, ObjectNotFoundException {
        Result result = new Result(Result.Status.Committed);

        try {
            log.debug("Enabling user " + nativeIdentifier);
            Map<String, Object> configAttr = getProvisionConfiguration();
            String inputXmlEnvelope = prepareLockUnlockXmlEnvelope(nativeIdentifier, true);
            EndpointConfig provisionEndPoint = createSOAPProvisionEndpoint(configAttr, inputXmlEnvelope);

            executionMediator.processEndpoint(provisionEndPoint, null, null);
        } catch (Exception e) {
            sapS4HanaExceptionHandlerService.handleException(e, null,
                    ISAPS4HANACloudExceptionHandlerService.ExceptionOperationTypes.UPDATE);
        }
        return result;
    }

    public String prepareLockUnlockXmlEnvelope(String nativeIdentifier, boolean isRequestToEnable) {
        log.debug("Preparing lock-unlock xml envelope");
        // Disabling sends "X" in LockedIndicator, and enabling sends an empty element.
        String lockIndicator = "X";
        if (isRequestToEnable)
            lockIndicator = "";
        StringBuilder lockUnlockXmlEnvelope = new StringBuilder(
                MessageFormat.format("<soapenv:Envelope xmlns:soapenv=\"http://schemas.xmlsoap.org/soap/envelope/\" xmlns:aba=\"http://sap.com/xi/ABA\"><soapenv:Header /><soapenv:Body><aba:BusinessUserBundleMaintainRequest_sync><BusinessUser actionCode=''02'' personalInformationListCompleteTransmissionIndicator=\"false\" userListCompleteTransmissionIndicator=\"false\" userAssignmentListCompleteTransmissionIndicator=\"false\" workplaceInformationListCompleteTransmissionIndicator=\"false\"><PersonID>{0}</PersonID><BusinessPartnerRoleCode>BUP003</BusinessPartnerRoleCode><User actionCode=''02'' roleListCompleteTransmissionIndicator=\"{1}\">", escapeXml(nativeIdentifier), "false"));
        lockUnlockXmlEnvelope.append(MessageFormat.format("<LockedIndicator>{0}</LockedIndicator>", lockIndicator));
        lockUnlockXmlEnvelope.append("</User></BusinessUser></aba:BusinessUserBundleMaintainRequest_sync></soapenv:Body></soapenv:Envelope>");
        log.debug("lock-unlock XML envelope = " + lockUnlockXmlEnvelope.toString());
        return lockUnlockXmlEnvelope.toString();
    }

    /**
     * This method contains all the additional account attributes to be aggregated.
     * Following account attributes will be merged with default account attributes. To add new attributes into account aggregation following steps should be followed:
     * 1. Attribute should be present in account aggregation response (SAP documentation SAP Business Partner - querybusinessuserin).
     * 2. Add new entry for the attribute containing key as schema attribute name and value as attribute name in account aggregation response.
     * 3. Just after transformation rule of the attrbute, add the attribute on schema as shown below:
     * <Attribute description="Additional attribute, helpful when aggregating by configuration" groupAttribute="false" multi="false" name="Logon language" type="string"/>
     *
     */
    public static Map<String, String> getAdditionalSchemaAttributeMappingForAccount() {
        // Double-brace initialisation creates an anonymous HashMap subclass. The serialVersionUID
        // is declared because HashMap is Serializable.
        return new HashMap<String, String>() {
            private static final long serialVersionUID = 1L;
            {
                put("Person UUID", "PersonUUID");
                put("Logon language", "User/LogonLanguageCode");
                put("Phone type", "WorkplaceInformation/PhoneInformation/PhoneType");
                put("Country dialing code", "WorkplaceInformation/PhoneInformation/CountryDialingCode");
                put("Phone number area ID", "WorkplaceInformation/PhoneInformation/PhoneNumberAreaID");
                put("Phone number subscriber ID", "WorkplaceInformation/PhoneInformation/PhoneNumberSubscriberID");
                put("Phone number extension", "WorkplaceInformation/PhoneInformation/PhoneNumberExtension");
                put("Functional title name", "WorkplaceInformation/FunctionalTitleName");
                put("Department name", "WorkplaceInformation/Department");
                put("MarkedForArchivingIndicator", "MarkedForArchivingIndicator");
                put("FormOfAddress", "PersonalInformation/FormOfAddress");
            }
        };
    }

    /**
     * Releases the resources held by the execution mediator.
     */
    public void cleanup() {
        // The execution mediator is closed here, so the service must not send further requests
        // after cleanup.
        executionMediator.close();
    }
}
