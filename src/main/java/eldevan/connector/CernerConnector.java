package eldevan.connector;

import com.ximpleware.NavException;
import com.ximpleware.ParseException;
import com.ximpleware.XPathEvalException;
import com.ximpleware.XPathParseException;

import connector.common.Util;
import connector.common.http.exception.HttpException;
import connector.common.logging.ConnectorLogger;
import connector.sdk.webservices.EndpointConfig;
import connector.sdk.webservices.ExecutionMediator;
import connector.sdk.webservices.WebServicesSdkConstants;
import connector.sdk.webservices.builder.EndpointConfigBuilder;
import connector.sdk.webservices.exception.WebServicesSdkException;
import connector.sdk.webservices.resource.Resource;

import java.time.LocalDate;
import java.time.LocalDateTime;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.Deque;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import javax.xml.xpath.XPath;
import javax.xml.xpath.XPathFactory;

import eldevan.AbstractConnector;
import eldevan.ConnectorConfig;
import eldevan.ConnectorException;
import eldevan.Filter;
import eldevan.InvalidRequestException;
import eldevan.Item;
import eldevan.Log;
import eldevan.Result;
import eldevan.connector.cerner.helper.CernerUtil;
import eldevan.connector.cerner.helper.ExceptionHandlerUtil;
import eldevan.connector.cerner.helper.RequestHelper;
import eldevan.connector.cerner.helper.ReturnDataType;
import eldevan.connector.cerner.helper.StatusType;
import eldevan.connector.cerner.model.AddRequest;
import eldevan.connector.cerner.model.DeleteQuery;
import eldevan.connector.cerner.model.EnableQuery;
import eldevan.connector.cerner.model.LookUpRequest;
import eldevan.connector.cerner.model.ModifyRequest;
import eldevan.connector.cerner.model.SetPasswordRequest;
import eldevan.connector.cerner.model.StatusSearchQuery;
import eldevan.connector.cerner.model.SuspendQuery;
import eldevan.connector.cerner.model.UpdateParameter;
import eldevan.connector.cerner.response.CernerResponseParser;

import org.w3c.dom.Document;
import org.w3c.dom.NodeList;

/**
 * Connector implementation for fetching details from CERNER WebServices.
 * <p>
 * <u><b>Supported Operations:</b></u>
 * <ul>
 * <li>{@link #testConnection()}</li>
 * <li>Provisioning Operations:
 * <ul>
 * <li>{@link #create(String, java.util.List)}</li>
 * <li>{@link #update(String, java.util.List)}</li>
 * <li>{@link #delete(String, java.util.Map)}</li>
 * <li>{@link #enable(String, Map)}</li>
 * <li>{@link #disable(String, Map)}</li>
 * <li>{@link #setPassword(String, String, String, Date, Map)}</li>
 * </ul>
 * </li>
 * <li>Aggregation Operations:
 * <ul>
 * <li>{@link #iterate(Filter)}</li>
 * <li>{@link #read(String)}</li>
 * </ul>
 * </li>
 * </ul>
 * <p>
 * <u><b>Supported Objects:</b></u>
 * <ul>
 * <li>Account</li>
 * <li>Group</li>
 * </ul>
 */

public class CernerConnector extends AbstractConnector {
    
    /**
     * Logger object
     */
    private static final ConnectorLogger LOGGER = ConnectorLogger.getLogger(CernerConnector.class);
    
    /**
     * Target ID configured as part of the resource instance
     */
    private String targetId;

    /**
     * Iterator over the first chunk of objects, wrapped by the PagingIterator
     */
    private Iterator<Map<String, Object>> it;

    /**
     * Response Parser object
     */
    private CernerResponseParser parser;

    /**
     * The firstName/lastName combination from the filters are stored in this queue
     */
    private Deque<String> filters;

    /**
     * The status that are used in the Status Search Query request
     */
    private StatusType statusType;

    /*
     * Url of the Cerner server
     */
    private String url;

    /*
     * HTTP Connection timeout in Seconds
     */
    private Integer timeout;

    /**
     * Version of schema
     */
    private String version;

    /**
     * This will contain Cerner delimiter for multi-value attributes
     */
    private String cernerDelimiter;

    public CernerConnector() {
        it = null;
        filters = new ArrayDeque<>();
    }

    /**
     * Reads the target id and the url from the configuration.
     */
    @Override
    public void configure(ConnectorConfig config, Log log) {
        super.configure(config, log);
        targetId = getRequiredString("targetID");
        url = getRequiredString("url");
    }

    /**
     * Verifies the connection by sending a status search query.
     */
    @Override
    public void testConnection() {
        
        try {
            // The dummy names with IGNORE_STATUS and NOTHING ask for no data, so the call only
            // checks that the service answers a query for targetId.
            String xmlRequest = new StatusSearchQuery("dummy", "dummy", StatusType.IGNORE_STATUS, targetId,
                    ReturnDataType.NOTHING, Collections.emptyList()).toXML();

            CernerUtil.processXmlQueryAndFetchResponse(xmlRequest, "//tempns1:data", "Test Connection", url);

        } catch (WebServicesSdkException wso) {
            try {
                // The SDK exception is converted, and the resulting ConnectorException is logged
                // and rethrown. Every operation below follows the same pattern: SDK errors are
                // converted, ConnectorExceptions are rethrown as they are, and anything else is
                // wrapped.
                ExceptionHandlerUtil.convertToConException(wso, "Cerner");
            } catch (ConnectorException ce) {
                LOGGER.error(() -> "Test Connection failed.", ce);
                throw ce;
            }
        } catch (ConnectorException ce) {
            LOGGER.error(() -> "Test Connection failed.", ce);
            throw ce;
        } catch (Exception e) {
            ConnectorException ce = new ConnectorException("Test connection failed. " + e.getMessage(), null, e);
            LOGGER.error(ce::getMessage, ce);
            throw ce;
        }
        
    }

    /**
     * Fetch the details of the object with the given <code>id</code> as
     * identity and returns as map
     *
     * @param id: The identity of the object
     * @return the details of the object as a Map
     */
    @Override
    public Map<String, Object> read(String id) {

        Resource resource = null;

        try {

            // The parser is created on first use and then reused.
            if (parser == null) {
                parser = new CernerResponseParser(config);
            }

            String xmlRequest = new LookUpRequest(targetId, id).toXML();

            // Create the endpoint object with already created request Envelop.
            EndpointConfig endpoint = new EndpointConfigBuilder("Get Object", "Get Object")
                    .httpMethod(WebServicesSdkConstants.HTTP_METHOD.POST)
                    .url(url)
                    .headers(CernerUtil.HEADERS)
                    .body(xmlRequest)
                    .rootPath("//tempns1:data")
                    .attributeMapping(Collections.emptyMap())
                    .possibleHttpErrorMessages(CernerUtil.POSSIBLE_ERROR_MESSAGES)
                    .responseParser(parser)
                    .build();

            // ExecutionMediator created to execute the endpoint.
            ExecutionMediator mediator = new ExecutionMediator(Collections.emptyMap());

            // This is a lookup of one id. An empty list makes get(0) throw
            // IndexOutOfBoundsException, which the generic catch reports as a read failure.
            List<Resource> roList = mediator.processEndpoint(endpoint, null, null);

            // As it is lookUp request, we will always have response list of only one Resource.
            resource = roList.get(0);

            // The copy exists because the logging lambda needs an effectively final variable.
            Resource readResource = resource;
            LOGGER.debug(() -> "Read operation successful for personnel with id : " + id + " and displayName : " + readResource.get("displayName"));

        } catch (WebServicesSdkException wso) {
            try {
                ExceptionHandlerUtil.convertToConException(wso, "Cerner");
            } catch (ConnectorException ce) {
                LOGGER.error(() -> "Failed to read the " + objectType + " '" + id + "'. ", ce);
                throw ce;
            }
        } catch (ConnectorException ce) {
            LOGGER.error(() -> "Failed to read the " + objectType + " '" + id + "'. ", ce);
            throw ce;
        } catch (Exception e) {
            ConnectorException ce = new ConnectorException("Failed to read the " + objectType + " '" + id + "'. ", null, e);
            LOGGER.error(ce::getMessage, ce);
            throw ce;
        }

        return resource;

    }

    /**
     * Iterate over the objects based on the filter. Current implementation
     * supports retrieval of all the users from the resource. Account
     * aggregation: Returns all the Personnel's, whereas Group aggregation:
     * Returns all the Groups
     *
     * @param filter: The filter criteria.
     * @return the list of objects matching the filter criteria
     */
    @Override
    public Iterator<Map<String, Object>> iterate(Filter filter) {

        initializeHTTPTimeout();

        LOGGER.debug(() -> "Aggregation Start time: " + LocalDateTime.now().toString());

        try {

            if ("account".equals(getObjectType())) {

                initializeAccountAggregationParameters();

                Map<String, Map<String, Object>> personnelChunk = new HashMap<>();

                // getFirst throws NoSuchElementException if constructFilterList produced no
                // entries. Only the first chunk is fetched here; PagingIterator fetches the
                // remaining filters on demand.
                String filterLName = filters.getFirst().split("=")[1];

                personnelChunk = getNextBlockOfPersonnels(false, filterLName, personnelChunk, false);

                it = new ArrayList<>(personnelChunk.values()).iterator();

            } else {
                Map<String, Map<String, Object>> grpChunk = getGroupChunk();
                it = new ArrayList<>(grpChunk.values()).iterator();
            }

        } catch (WebServicesSdkException wso) {
            try {
                ExceptionHandlerUtil.convertToConException(wso, "Cerner");
            } catch (ConnectorException ce) {
                LOGGER.error(() -> "Aggregation failed for " + objectType + ". " + wso.getMessage(), ce);
                throw ce;
            }
        } catch (ConnectorException ce) {
            LOGGER.error(() -> "Aggregation failed for " + objectType + ". " + ce.getMessage(), ce);
            throw ce;
        } catch (Exception e) {
            ConnectorException ce = new ConnectorException("Aggregation failed for " + objectType + ". " + e.getMessage(), null, e);
            LOGGER.error(ce::getMessage, ce);
            throw ce;
        }

        return new PagingIterator(it);
    }

    /**
     * Initializes the status type, the response parser and the list of
     * firstName/lastName filter combinations built from the custom character set.
     *
     * @throws CloneNotSupportedException 
     */
    private void initializeAccountAggregationParameters() throws CloneNotSupportedException {
        
        boolean activeUser = config.getBoolean("isActive");
        String userStatus = config.getString("userStatus");
        
        statusType = CernerUtil.evaluateStatusType(userStatus, activeUser);
        // The parser is always replaced here, unlike read and create, which keep an existing
        // parser.
        parser = new CernerResponseParser(config);
        
        Object customFilter = config.getAttribute("customCharSet");
        
        filters = CernerUtil.constructFilterList(customFilter);
    }

    /**
     * Fetches the list of personnel's on the basis of lastName (firstName =
     * 'A', lastName = 'B') and adds it to the <code>personnelChunk</code> map
     *
     * @param timeOutOccurred whether the previous query for this filter timed out
     * @param filterLName the last name filter
     * @param personnelChunk the map the fetched personnel's are added to
     * @param badData whether the personnel's have to be read one by one
     * @return Returns a map of personnel's
     */
    private Map<String, Map<String, Object>> getNextBlockOfPersonnels(boolean timeOutOccurred, String filterLName, Map<String, Map<String, Object>> personnelChunk,
                                                                      boolean badData) {

        String filterObj = filters.getFirst();

        LOGGER.debug(() -> "Fetching personnel's for the filter combination" + filterObj);

        // Each filter entry has the form "firstName=lastName". If nothing follows "=", split
        // returns one element and index 1 throws ArrayIndexOutOfBoundsException.
        String filterfName = filterObj.split("=")[0];

        try {

            // A timeout means the filter matched too much for one call, so the last-name prefix is
            // narrowed by appending each of the first 26 entries of CernerUtil.ALPHABETS and
            // querying each narrower prefix in turn.
            if (timeOutOccurred) {

                // Split the timed out filter into finer last name prefixes
                String actualLName = filterLName;

                for (int i = 0; i < 26; i++) {

                    filterLName = actualLName + CernerUtil.ALPHABETS[i];
                    // Results are merged by ID, so a personnel returned by two overlapping prefix
                    // queries is kept once.
                    personnelChunk.putAll(performStatusSearchQuery(filterfName, filterLName));
                }

                while (filterLName.length() > 2) {

                    char secondLastChar = filterLName.charAt(filterLName.length() - 2);

                    String letters = "ABCDEFGHIJKLMNOPQRSTUVWXYZ0123456789";

                    if (secondLastChar != 'Z') {

                        // indexOf gives -1 for a character outside letters, and the loop then
                        // starts from the first entry.
                        int index = letters.indexOf(secondLastChar) + 1;

                        for (int i = index; i < 26; i++) {
                            filterLName = actualLName.substring(0, actualLName.length() - 1) + CernerUtil.ALPHABETS[i];
                            personnelChunk.putAll(performStatusSearchQuery(filterfName, filterLName));
                        }
                    } else {
                        filterLName = filterLName.substring(0, filterLName.length() - 1);
                    }
                    actualLName = actualLName.substring(0, actualLName.length() - 1);
                }
            } else {
                if (badData) {
                    // The one-by-one result replaces personnelChunk instead of being merged into
                    // it, so entries already in the passed map are not returned.
                    personnelChunk = performStatusSearchQueryForBadData(filterObj);
                } else {
                    personnelChunk.putAll(performStatusSearchQuery(filterfName, filterLName));
                }
            }

        } catch (CloneNotSupportedException ce) {
            throw new ConnectorException(ce.getMessage(), ce);
        } catch (WebServicesSdkException e) {
                
            LOGGER.error(() -> "Error occurred while fetching personnel's for filter: " + filterObj);
            
            // The error message decides the recovery. A secureEmails failure retries the same
            // filter, reading personnel one by one. A timeout retries with narrower prefixes. A
            // "Bad file" message or a VTD-XML parse, navigation or XPath cause also falls back to
            // one-by-one reads. Any other error is rethrown.
            if (e.getMessage().contains("An error has occurred retrieving secureEmails")) {
                personnelChunk = getNextBlockOfPersonnels(false, filterLName, personnelChunk, true);        
            } else if (e.getMessage().toLowerCase().contains("timeout".toLowerCase()) || e.getMessage().toLowerCase().contains("timed out".toLowerCase())) {
                LOGGER.error(() -> "Time out error occurred for the filter combination : " + filterObj);
                personnelChunk = getNextBlockOfPersonnels(true, filterLName, personnelChunk, false);
            } else if (e.getMessage().toLowerCase().contains(("Bad file").toLowerCase())) {

                LOGGER.error(() -> "Bad file in response for the filter combination : " + filterObj);

                try {
                    personnelChunk = performStatusSearchQueryForBadData(filterObj);
                } catch (Exception ex) {
                    throw new ConnectorException(ex);
                }
            } else {
                Throwable cause = e.getCause();
                if (cause instanceof ParseException || cause instanceof NavException || cause instanceof XPathParseException
                        || cause instanceof XPathEvalException) {
                    try {
                        personnelChunk = performStatusSearchQueryForBadData(filterObj);
                    } catch (Exception ex) {
                        throw new ConnectorException(ex);
                    }
                } else {
                    throw e;
                }
            }
        }

        // Removing the head filter is what advances aggregation, because PagingIterator.hasNext
        // keeps loading until filters is empty. removeFirst throws NoSuchElementException on an
        // empty deque. Only the first call for a filter removes it: the calls it makes again for the
        // same filter (after a timeout or bad data) leave that to it.
        if (!timeOutOccurred && !badData) filters.removeFirst();
        return personnelChunk;
    }

    /**
     * Fetches the psoIDs matching the filter and reads the personnel's one by one,
     * skipping those that cannot be read.
     *
     * @param filterObj
     * @return a Map of personnel Details
     */
    private Map<String, Map<String, Object>> performStatusSearchQueryForBadData(String filterObj) throws CloneNotSupportedException {

        String filterfName = filterObj.split("=")[0];

        String filterlName = filterObj.split("=")[1];

        Map<String, Map<String, Object>> personnelChunk = new HashMap<>();

        List<String> schemaAttr = parser.getSchemaAttributesByObjectType("account");

        // IDENTIFIER asks only for psoIDs, so personnel whose data breaks the bulk response are
        // still listed and can then be read on their own.
        String xmlRequest = new StatusSearchQuery(filterfName, filterlName, statusType, targetId, ReturnDataType.IDENTIFIER, schemaAttr).toXML();

        // Send the request Envelop and fetch the raw response.
        String responseXml = CernerUtil.processXmlQueryAndFetchResponse(xmlRequest, null, "Get Object", url);

        List<Resource> roList = new ArrayList<>();
        List<String> psoIDs = CernerUtil.getPsoElements(responseXml, "//*[local-name()='psoID']/@ID");

        for (String psoID : psoIDs) {
            Resource resource;
            // A personnel that fails to read is logged and skipped, so one bad record does not
            // abort the whole filter.
            try {
                resource = (Resource) read(psoID);
            } catch (Exception e) {
                LOGGER.warn(() -> "Not able to perform aggregation for psoID: " + psoID, e);
                continue;
            }
            roList.add(resource);
        }

        if (roList.isEmpty()) {
            return personnelChunk;
        } else {
            // Collectors.toMap throws IllegalStateException if two resources share an ID.
            personnelChunk = roList.stream().collect(Collectors.toMap(r -> (String) r.get("ID"), r -> r));
        }

        return personnelChunk;

    }

    /**
     * Fetches the personnel's matching the given firstName/lastName filter
     *
     * @param filterfName the first name filter
     * @param filterlName the last name filter
     * @return Returns a map of personnel's
     */
    private Map<String, Map<String, Object>> performStatusSearchQuery(String filterfName, String filterlName) throws CloneNotSupportedException {

        Map<String, Map<String, Object>> personnelChunk = new HashMap<>();

        List<String> schemaAttr = parser.getSchemaAttributesByObjectType("account");

        String xmlRequest = new StatusSearchQuery(filterfName, filterlName, statusType,
                                                  targetId, ReturnDataType.DATA, schemaAttr).toXML();

        EndpointConfig endpoint = new EndpointConfigBuilder("Account Aggregation", "Account Aggregation")
                .httpMethod(WebServicesSdkConstants.HTTP_METHOD.POST)
                .url(url)
                .headers(CernerUtil.HEADERS)
                .sslOptions(prepareSSLOptionsMap())
                .body(xmlRequest)
                .attributeMapping(Collections.emptyMap())
                .possibleHttpErrorMessages(CernerUtil.POSSIBLE_ERROR_MESSAGES)
                .responseParser(parser)
                .build();

        // ExecutionMediator created to execute the endpoint.
        ExecutionMediator mediator = new ExecutionMediator(Collections.emptyMap());

        List<Resource> roList = mediator.processEndpoint(endpoint, null, null);

        if (roList.isEmpty()) {
            return personnelChunk;
        } else {
            // Collectors.toMap throws IllegalStateException if two resources share an ID.
            personnelChunk = roList.stream().collect(Collectors.toMap(r -> (String) r.get("ID"), r -> r));
        }
        return personnelChunk;
    }

    /**
     * Fetches all the groups/Organizational Groups from the reference data
     *
     * @return Returns a map of groups
     */
    private Map<String, Map<String, Object>> getGroupChunk() throws CloneNotSupportedException {

        Map<String, Map<String, Object>> grpChunk = new HashMap<>();
        
        String idAttribute, displayAttribute;
        String grpAttribute = null; 
        String objType = getObjectType();
        // "group" uses the account schema's group attribute with ID/display keys. Any other
        // non-account type reads organizationGroup with Id/Display keys.
        if ("group".equals(objType)) {
            grpAttribute = config.getSchema("account").getGroupAttribute();  
            idAttribute = "ID";
            displayAttribute = "display";
        } else {
            grpAttribute = "organizationGroup";
            idAttribute = "Id";
            displayAttribute = "Display";
        }
    
        List<String> attrList = Collections.singletonList(grpAttribute);
        XPathFactory xpathfactory = XPathFactory.newInstance();
        XPath xpath = xpathfactory.newXPath();
        // The reference data is keyed by the lower-cased attribute name; a missing entry makes the
        // loop below throw NullPointerException.
        Map<String, Object> refDataMap = CernerUtil.constructReferenceData(xpath, targetId, getString("url"), attrList);
        @SuppressWarnings("unchecked")
        Map<String, String> groupMap = (Map<String, String>) refDataMap.get(grpAttribute.toLowerCase());
    
        for (Map.Entry<String, String> s : groupMap.entrySet()) {
            Map<String, Object> obj = new HashMap<>();
            obj.put(idAttribute, s.getKey());
            obj.put(displayAttribute, s.getValue());
            grpChunk.put(s.getKey(), obj);
        }
        
        return grpChunk;
    }

    /**
     * Performs Disable operation.
     *
     * @param identity: The identity of the object
     * @param options: The details to be provided under delete operations, if needed
     * @return the result of the operation
     */
    @Override
    public Result delete(final String identity, final Map<String, Object> options) {

        // This writes into the caller's map, so options must be non-null and modifiable. disable
        // then sends a DeleteQuery, because the value is not "suspend".
        options.put("status", "delete");
        return disable(identity, options);
    }

    /**
     * Performs delete/suspend operation as per the option value on the user with
     * the given <code>identity</code> as identifier with the given <code> options </code>
     *
     * @param identity: The identity of the object
     * @param options: The details to be provided under disable operations, if needed
     * @return the result of the operation
     */
    @Override
    public Result disable(final String identity, final Map<String, Object> options) {

        Result result = new Result(Result.Status.Committed);

        try {

            String option = "suspend";
            if (!Util.isEmpty(options) && null != options.get("status")) {
                option = (String) options.get("status");
            }

            String xmlRequest;
            String requestName;
            // Any status other than "suspend", compared ignoring case, sends a DeleteQuery. Empty
            // options or a missing status mean suspend.
            if (option.equalsIgnoreCase("suspend")) {
                xmlRequest = new SuspendQuery(identity, targetId).toXML();
                requestName = "Disable Account";
            } else {
                xmlRequest = new DeleteQuery(identity, targetId).toXML();
                requestName = "Delete Account";
            }

            LOGGER.debug(() -> "Request Envelop: " + xmlRequest);
            final String responseXml = CernerUtil.processXmlQueryAndFetchResponse(xmlRequest, "", requestName, url);
            LOGGER.debug(() -> "Response Envelop: " + responseXml);

        } catch (WebServicesSdkException wso) {
            try {
                ExceptionHandlerUtil.convertToConException(wso, "Cerner");
            } catch (ConnectorException ce) {
                LOGGER.error(() -> "Failed to disable the user" + identity, ce);
                throw ce;
            }
        } catch (ConnectorException ce) {
            LOGGER.error(() -> "Failed to disable the user" + identity, ce);
            throw ce;
        } catch (Exception e) {
            ConnectorException ce = new ConnectorException("Disable operation failed. " + e.getMessage(), null, e);
            LOGGER.error(ce::getMessage, ce);
            throw ce;
        }

        return result;
    }

    /**
     * Enables the user corresponding to the <code> identity </code>
     *
     * @param identity: The identity of the user
     * @param options: option to pass auxilliary info.
     * @return the result of enable operation
     */
    @Override
    public Result enable(final String identity, final Map<String, Object> options) {

        final Result result = new Result(Result.Status.Committed);

        try {
            Map<String, Object> accountMap = read(identity);
            boolean activeUser = isActiveUser(accountMap);

            // A begin effective date before today leads to a resume request. Otherwise the begin
            // date is moved to today through update.
            if (activeUser) {
                // send enable request
                String resumeRequestXml = new EnableQuery(identity, targetId, "resume").toXML();

                LOGGER.debug(() -> "Request Envelop: " + resumeRequestXml);
                
                try {
                    CernerUtil.processXmlQueryAndFetchResponse(resumeRequestXml, "", "Enable Account", url);
                } catch (WebServicesSdkException wse) {
                    // Only a resume rejected with "is not currently active." is retried as an
                    // activate request.
                    if (wse.getCause() instanceof HttpException && wse.getMessage().contains("is not currently active.")) {
                        LOGGER.warn(() -> "Unsuccessful resume request, activating user");
                        String activateRequestXml = new EnableQuery(identity, targetId, "activate").toXML();
                        LOGGER.debug(() -> "Request Envelop: " + activateRequestXml);
                        CernerUtil.processXmlQueryAndFetchResponse(activateRequestXml, "", "Enable Account", url);
                    } else {
                        throw wse;
                    }
                }

            } else {
                // update user and get result
                return updateUserAndGetResult(identity);
            }
        } catch (WebServicesSdkException wso) {
            try {
                ExceptionHandlerUtil.convertToConException(wso, "Cerner");
            } catch (ConnectorException ce) {
                LOGGER.error(() -> "Failed to enable user: " + identity, ce);
                throw ce;
            }
        } catch (ConnectorException ce) {
            LOGGER.error(() -> "Failed to enable user: " + identity, ce);
            throw ce;
        } catch (Exception e) {
            ConnectorException ce = new ConnectorException("Enable operation failed. " + e.getMessage(), null, e);
            LOGGER.error(ce::getMessage, ce);
            throw ce;
        }

        return result;
    }

    /**
     * Executes ModifyRequests to Enable the personnel
     *
     * @param identity
     * @return the result of the operation
     */
    private Result updateUserAndGetResult(String identity) {

        // LocalDate.toString gives "yyyy-MM-dd". Replacing the dashes gives the "yyyy/MM/dd" form
        // that isActiveUser reads back.
        String date = LocalDate.now().toString();
        date = date.replace('-', '/');
        Item item = new Item("beginEffectiveDateTime", Item.Operation.Set, date);
        List<Item> itemList = new ArrayList<>();
        itemList.add(item);
        return update(identity, itemList);
    }

    /**
     * Returns true if a disabled user's begin effective date is past the current date
     *
     * @param accountMap the map of Attributes
     * @return true if active
     */
    private static boolean isActiveUser(Map<String, Object> accountMap) {

        boolean flag = false;
        // The date is read in "yyyy/MM/dd" form and turned into ISO "yyyy-MM-dd" for
        // LocalDate.parse. A missing value throws NullPointerException, and any other form throws
        // DateTimeParseException.
        String begEffDate = (String) accountMap.get("beginEffectiveDateTime");
        String formattedBegEffDate = begEffDate.replace('/', '-');
        LocalDate beginEffDate = LocalDate.parse(formattedBegEffDate);

        // The comparison is strict, so a begin date of today counts as not active.
        if (LocalDate.now().isAfter(beginEffDate)) {
            flag = true;
        }
        return flag;
    }

    /**
     * This function prepares the SOAP socket timeout option to be passed in Endpoint object
     * This socket timeout is based on the timeout value in connector configuration
     * @return: SOAP socket timeout
     */
    private Map<String, Object> prepareSSLOptionsMap() {

        Map<String, Object> sslOptions = new HashMap<>();
        // Seconds become milliseconds, so 300 becomes 300000. timeout is set only by
        // initializeHTTPTimeout, which iterate calls first; without that call, unboxing null
        // throws NullPointerException.
        sslOptions.put("http.socket.timeout", (timeout * 1000));
        sslOptions.put("http.connection.timeout", (timeout * 1000));

        return sslOptions;

    }

    /**
     * Sets the connection timeout for HTTP Call
     * Default: 5 minutes
     */
    private void initializeHTTPTimeout() {

        String httpTimeOut;
        try {
            httpTimeOut = this.config.getString("timeout");
            if (!Util.isEmpty(httpTimeOut)) {
                timeout = Integer.parseInt(httpTimeOut);
                // The value is configured in minutes and stored in seconds. "2" gives 120. "0" or
                // a negative value falls back to 5 and gives 300. An empty or non-numeric value
                // gives 300.
                timeout = (timeout > 0) ? timeout : 5;
                timeout = timeout * 60;
            } else {
                timeout = 300;
            }
        } catch (NumberFormatException e) {
            timeout = 300;
        }
    }

    /**
     * Creates the object with the given <code>id</code> as an identity and the
     * given <code>items</code> as its attributes
     *
     * @param identity:   The identity of the object
     * @param items: The details to be provided under create operations, if needed
     * @return the result of the operation
     */
    @Override
    public Result create(final String identity, final List<Item> items) {

        Result result = new Result(Result.Status.Committed);

        try {

            initializeCreateOperationParameters();

            Set<String> schemaAttr = new HashSet<>(parser.getSchemaAttributesByObjectType("account"));

            AddRequest addRequest = new AddRequest(targetId, items, version,
                                                   parser.getInverseRefDataMap(), cernerDelimiter, schemaAttr);

            String addRequestXml = addRequest.toXML();

            LOGGER.debug(() -> "Request Envelop: " + addRequestXml);

            String crtResponseXml = CernerUtil.processXmlQueryAndFetchResponse(addRequestXml, "", "Create Account", url);

            LOGGER.debug(() -> "Response Envelop: " + crtResponseXml);

            // extract PSO id from create response and perform look up to fetch user details
            String psoId = fetchPsoId(crtResponseXml);

            Map<String, Object> resource = read(psoId);
            result.setObject(resource);

        } catch (WebServicesSdkException wso) {
            try {
                ExceptionHandlerUtil.convertToConException(wso, "Cerner");
            } catch (ConnectorException ce) {
                LOGGER.error(() -> "Failed to create the " + objectType + " '" + identity + "'. ", ce);
                throw ce;
            }
        } catch (ConnectorException ce) {
            LOGGER.error(() -> "Failed to create the " + objectType + " '" + identity + "'. ", ce);
            throw ce;
        } catch (Exception e) {
            ConnectorException ce = new ConnectorException("Failed to create the " + objectType + " '" + identity + "'. ", null, e);
            LOGGER.error(ce::getMessage, ce);
            throw ce;
        }

        return result;

    }

    /**
     * This method is used to initialize the Connector base attribute values before processing create request
     * @throws CloneNotSupportedException 
     */
    private void initializeCreateOperationParameters() throws CloneNotSupportedException {

        if (parser == null) {
            parser = new CernerResponseParser(config);
        }
        initializeVersion();

        cernerDelimiter = getString("cernerDelimiter");
        // An empty delimiter falls back to "#~#" for multi-valued attributes.
        cernerDelimiter = eldevan.Util.isEmpty(cernerDelimiter) ? "#~#" : cernerDelimiter;

    }

    /**
     * Updates the object with the given <code>identifier</code> as identity and <code>map</code>
     * as options for the provided IdentityIQ provided attributes
     *
     * @param identityIQId: The unique id (NOT THE IDENTITY) of the object to
     *                      update - which is provided by IdentityIQ
     * @param items: The item details to be provided for update
     * @return the result of the operation
     * @throws IllegalArgumentException
     */
    @Override
    public Result update(String identityIQId, List<Item> items) throws IllegalArgumentException {

        final Result result = new Result(Result.Status.Committed);

        try {

            boolean avoidCreatingModRequest = RequestHelper.isAvoidCreatingModRequest(items);

            // Skip sending a modify request when the items don't require one.
            if (avoidCreatingModRequest) {
                // Nothing is sent, and the result is Committed with no object attached.
                return result;
            } else {

                Map<String, Object> accountMap = read(identityIQId);
                // A personnel without a username is passed on as an empty string rather than null.
                String username = accountMap.get("username") == null ? "" : String.valueOf(accountMap.get("username"));

                UpdateParameter updateParameter = initializeUpdateOperationParameters(identityIQId, items, username);

                ModifyRequest modifyRequest = new ModifyRequest(updateParameter);
                String modifyRequestXml = modifyRequest.toXML();

                LOGGER.debug(() -> "Request Envelop: " + modifyRequestXml);

                // Process the request Envelop and get response.
                String modResponseXml = CernerUtil.processXmlQueryAndFetchResponse(modifyRequestXml, "", "Update Account", url);
                LOGGER.debug(() -> "Response Envelop: " + modResponseXml);

                // extract PSO id from modify response and perform look up to fetch user details
                String psoId = fetchPsoId(modResponseXml);

                Map<String, Object> resource = read(psoId);
                result.setObject(resource);
            }
        } catch (WebServicesSdkException wso) {
            try {
                ExceptionHandlerUtil.convertToConException(wso, "Cerner");
            } catch (ConnectorException ce) {
                LOGGER.error(() -> "Failed to update the " + objectType + " '" + identityIQId + "'. ", ce);
                throw ce;
            }
        } catch (ConnectorException ce) {
            LOGGER.error(() -> "Failed to update the " + objectType + " '" + identityIQId + "'. ", ce);
            throw ce;
        } catch (Exception e) {
            ConnectorException ce = new ConnectorException("Failed to update the " + objectType + " '" + identityIQId + "'. ", null, e);
            LOGGER.error(ce::getMessage, ce);
            throw ce;
        }

        return result;
    }

    /**
     * Extracts the PsoId from Response envelop.
     *
     * @param xmlResponse
     * @return the psoId
     */
    private String fetchPsoId(String xmlResponse) {

        Document responseDoc = CernerUtil.getDocument(xmlResponse);
        NodeList psoIdNode = CernerUtil.getNodeList(responseDoc, parser.getXpath(), "psoID", "//*[local-name()=\"{0}\"]");

        // This takes the ID attribute of the first psoID element. A response without one throws
        // NullPointerException, which the callers wrap into a ConnectorException.
        return psoIdNode.item(0).getAttributes().getNamedItem("ID").getTextContent();
    }

    /**
     * This method is used to initialize the Connector base attribute values before processing modify request
     *
     * @param identityIQId
     * @param items
     * @param username
     * @return the UpdateParameter  
     * @throws CloneNotSupportedException 
     */
    private UpdateParameter initializeUpdateOperationParameters(String identityIQId, List<Item> items, String username) throws CloneNotSupportedException {

        // Initialize the version, parser and cernerDelimiter
        initializeCreateOperationParameters();

        // This attribute defines whether the account should be completely disassociated or not; defaults to true.
        boolean disAssociateAccount = config.getAttribute("disassociateAccount") == null || config.getBoolean("disassociateAccount");

        UpdateParameter updateParameter = new UpdateParameter(identityIQId, targetId, parser.getInverseRefDataMap());
        updateParameter.setCernerDelimiter(cernerDelimiter);
        updateParameter.setVersion(version);
        updateParameter.setContentIdMap(parser.getContentIdMap());
        updateParameter.setItems(items);
        updateParameter.setDisAssociateAccount(disAssociateAccount);
        updateParameter.setUsername(username);

        Set<String> schemaAttr = new HashSet<>(parser.getSchemaAttributesByObjectType("account"));
        updateParameter.setSchemaAttributes(schemaAttr);

        return updateParameter;
    }

    /**
     * Sets the new password of a user with value <code>newPassword</code>
     * <code>userId</code> represents the id of the user
     *
     * @param userId: The unique id of user whose password has to be changed
     * @param newPassword: The new password
     * @param currentPassword: The current password
     * @param expiration: The date on which password should expire
     * @param options: The details to be provided under setPassword operations, if needed
     * @return the result of the operation
     */
    @Override
    public Result setPassword(String userId, String newPassword, String currentPassword, Date expiration,
                              Map<String, Object> options) {

        Result result = new Result();

        initializeVersion();

        try {

            Map<String, Object> accountMap = read(userId);

            String username = (String) accountMap.get("username");

            validateUser(accountMap, username);

            // Only a Boolean true under "preExpire" selects administrator mode; a String "true"
            // does not match. options must not be null.
            String xmlRequest;

            // The preExpire option selects the administrator mode, otherwise the self-service mode is used.
            if (options.containsKey("preExpire") && options.get("preExpire").equals(true)) {
                LOGGER.debug(() -> "Change password request in administrator mode for personnel: " + userId);
                // The last argument is false for administrator mode and true for self-service
                // mode.
                SetPasswordRequest setPasswordRequest = new SetPasswordRequest(userId, targetId, version, username, newPassword, false);
                xmlRequest = setPasswordRequest.toXML();
            } else {
                LOGGER.debug(() -> "Change password request in self-service mode for personnel: " + userId);
                SetPasswordRequest setPasswordRequest = new SetPasswordRequest(userId, targetId, version, username, newPassword, true);
                xmlRequest = setPasswordRequest.toXML();
            }

            if (xmlRequest != null) {
                // The request envelop carries the new password, so it is not logged.
                LOGGER.debug(() -> "Sending change password request for personnel: " + userId);

                String responseXml = CernerUtil.processXmlQueryAndFetchResponse(xmlRequest, "", "Change Password", url);
                LOGGER.debug(() -> "Response Envelop: " + responseXml);
            }
        } catch (WebServicesSdkException wso) {
            try {
                ExceptionHandlerUtil.convertToConException(wso, "Cerner");
            } catch (ConnectorException ce) {
                LOGGER.error(() -> "Failed to change the password of " + objectType + " '" + userId + "'. ", ce);
                throw ce;
            }
        } catch (ConnectorException ce) {
            LOGGER.error(() -> "Failed to change the password of " + objectType + " '" + userId + "'. ", ce);
            throw ce;
        } catch (Exception e) {
            ConnectorException ce = new ConnectorException("Failed to change the password of " + objectType + " '" + userId + "'. ", null, e);
            LOGGER.error(ce::getMessage, ce);
            throw ce;
        }

        return result;

    }

    /**
     * Validates if the personnel can set the Pass or not.
     *
     * @param accountMap the Map of Attributes of Personnel
     * @param username Username of the personnel
     */
    private void validateUser(Map<String, Object> accountMap, final String username) {

        // The username check runs before the disabled check, so a missing username is reported as
        // an invalid request.
        if (username == null) {
            throw new InvalidRequestException("Account must have username in order to change the password");
        }

        // "*disabled*" must be present as a Boolean; a missing value throws NullPointerException
        // on unboxing.
        boolean disabled = (Boolean) accountMap.get("*disabled*");

        if (disabled) {
            throw new ConnectorException("Password can not be changed for disabled account");
        }
    }

    /**
     * Sets the version to which the request belongs.
     *
     */
    private void initializeVersion() {

        String ver = getString("version");
        // An empty version falls back to "1.0".
        version = eldevan.Util.isEmpty(ver) ? "1.0" : ver;
    }

    /**
     * An inner class to iterate over the personnels.
     */
    private class PagingIterator implements Iterator<Map<String, Object>> {

        private Iterator<Map<String, Object>> iterator;

        PagingIterator(Iterator<Map<String, Object>> it) {
            this.iterator = it;
        }

        @Override
        public boolean hasNext() {

            if (iterator == null || !iterator.hasNext()) {

                if (getObjectType().equals("account")) {
                    if (!filters.isEmpty()) {
                        String filterLname = filters.getFirst().split("=")[1];
                        Map<String, Map<String, Object>> personnelChunk = new HashMap<>();
                        personnelChunk = getNextBlockOfPersonnels(false, filterLname, personnelChunk, false);

                        // Chunks that come back empty are skipped until one has personnel or the
                        // filters run out, so hasNext returns false only at the real end.
                        while (personnelChunk.isEmpty() && !filters.isEmpty()) {
                            filterLname = filters.getFirst().split("=")[1];
                            personnelChunk = getNextBlockOfPersonnels(false, filterLname, personnelChunk, false);
                        }

                        iterator = new ArrayList<>(personnelChunk.values()).iterator();
                        return iterator.hasNext();
                    }
                } else {
                    // Groups and other non-account types arrive in a single chunk, so there is
                    // nothing more to load.
                    return iterator.hasNext();
                }
                return false;
            } else {
                return iterator.hasNext();
            }
        }

        @Override
        public Map<String, Object> next() {
            Map<String, Object> obj = iterator.next();

            if (obj != null) {
                // Removing the handed-out element from the backing list means only the unread part
                // of the chunk stays referenced.
                iterator.remove();
            }

            return obj;
        }
    }

}
