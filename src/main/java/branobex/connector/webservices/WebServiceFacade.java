package branobex.connector.webservices;

import connector.common.Util;
import connector.common.logging.ConnectorLogger;

import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import org.apache.commons.lang.StringEscapeUtils;

import branobex.connector.AuthenticationFailedException;
import branobex.connector.ConnectorException;
import branobex.connector.ExpiredPasswordException;
import branobex.connector.ObjectNotFoundException;
import branobex.connector.SchemaNotDefinedException;
import branobex.object.Application;
import branobex.object.Filter;
import branobex.object.Partition;
import branobex.object.ProvisioningPlan;
import branobex.object.ProvisioningResult;
import branobex.object.ResourceObject;
import branobex.tools.CloseableIterator;
import branobex.tools.GeneralException;
import branobex.tools.Message;

/**
 *
 * Facade class to provide required services for connector interface to access the target application web services.
 *
 */
public abstract class WebServiceFacade
{
    private static final ConnectorLogger LOGGER = ConnectorLogger.getLogger(WebServiceFacade.class);
    
    protected static final String TRANSIENT_VALUES_MAP_KEY = "transientValues";
    protected static final String TRANSIENT_VALUES_HAS_MORE = "hasMore";
    protected static final Map<String,Class<? extends ConnectorException>> EXCEPTIONHANDLINGMAP ;
    static {
        // Keys are the names of application list attributes that hold message patterns, and each
        // maps to the exception built when a pattern matches.
        Map<String,Class<? extends ConnectorException>> tempMap = new HashMap<>();
        tempMap.put("authenticationFailedErrorMsg", AuthenticationFailedException.class);
        tempMap.put("objectNotFoundErrorMsg", ObjectNotFoundException.class);
        tempMap.put("expiredPasswordErrorMsg", ExpiredPasswordException.class);
        // The map cannot be changed after class initialisation.
        EXCEPTIONHANDLINGMAP = Collections.unmodifiableMap(tempMap);
    };
    
    protected WebServicesConnector connector;
    

    /**
     * Gets the {@link WebServicesConnector} the facade belongs to.
     * @return the connector
     */
    public WebServicesConnector getConnector() {
        return connector;
    }
    
    /**
     * Tests the connection to the target application.
     * @throws ConnectorException
     */
    public abstract void testConnection() throws ConnectorException;

    /**
     * Provisions the given plan.
     * @param plan
     *
     * @return ProvisioningResult
     * @throws ConnectorException
     * @throws GeneralException
     */
    public abstract ProvisioningResult provision(ProvisioningPlan plan) throws ConnectorException, GeneralException;

    /**
     * Fetches a single object.
     * @param objectType
     * @param identity
     * @param options
     * @return
     * @throws ConnectorException
     * @throws ObjectNotFoundException
     */
    public abstract ResourceObject getObject(String objectType, String identity, Map<String, Object> options) throws ConnectorException, ObjectNotFoundException;

    /**
     * Iterates over the objects of the given type.
     * @param objectType
     * @param filter
     * @param ops
     * @return
     * @throws ConnectorException
     * @throws SchemaNotDefinedException
     */
    public abstract CloseableIterator<ResourceObject> iterateObjects(String objectType, Filter filter, Map<String, Object> ops)
            throws ConnectorException, SchemaNotDefinedException;

    /**
     * Partitioned iteration is not supported by this facade.
     * @param partition
     * @return never returns
     * @throws UnsupportedOperationException always
     */
    public CloseableIterator<ResourceObject> iterateObjects(Partition partition)
            throws ConnectorException, SchemaNotDefinedException, UnsupportedOperationException {
        final String exMsg = "iterateObjects(Partition) not supported WebServices v1 connectors.";
        throw new UnsupportedOperationException(exMsg);
    }

    /**
     * Authenticates a user against the target application.
     * @param user The user being authenticated
     * @param password The plain text password to authenticate
     * @return _account object of the matched user
     * @throws ConnectorException
     * @throws AuthenticationFailedException
     * @throws ObjectNotFoundException
     * @throws ExpiredPasswordException
     */
    public abstract ResourceObject authenticate(String user, String password) throws ConnectorException, ObjectNotFoundException,
                                                                                                  AuthenticationFailedException, ExpiredPasswordException;


    /**
     * Releases resources held by the facade.
     */
    public abstract void cleanup();


    /**
     * Method to prepare the required end points based on parameter operationType. The parameter operationType
     * determines the operation for which end points would be prepared to return. The order of the returned
     * end points follows their configured sequence numbers.
     * @param operationType
     * @param isExpReq whether to throw when no end point is configured for the operation
     * @return map of required end points keyed by position, or null if none found
     * @throws ConnectorException
     */
    protected Map<Integer, EndPoint> getSortedEndPointsByOperation(String operationType, boolean isExpReq) throws ConnectorException {
        //Initialize required variables for this operation
        List<EndPoint> endPointsByOp = new LinkedList<EndPoint>();


        // Stays null unless at least one end point matches, so callers must handle a null map.
        Map<Integer, EndPoint> mapOfEPs = null;
        List<Map<String, Object>> operationParameter =
            (List<Map<String, Object>>) connector.getAttributes()
                .get("connectionParameters");
        Map<String, String> httpErrors = (Map<String, String>)connector.getAttributes().get("possibleHttpErrors");
        final String msg = MessageFormat.format("No configuration found for {0}. Please add at least one operation and try again.", operationType);
        // A missing or empty connectionParameters always throws, whatever isExpReq says.
        if (!Util.isEmpty(operationParameter)) {
            // Counts only unnamed end points of the requested operation. For example, two unnamed
            // "Create Account" entries become "Create Account Ep 1" and "Create Account Ep 2".
            int emptyNameCount = 0;
            for (Map<String, Object> iterateMap : operationParameter) {
                //If map doesn't contain operation type, it's invalid application type and it should
                //fail the operation
                if(!iterateMap.containsKey("operationType")){
                    LOGGER.error(() -> "operationType is not specified");
                    throw new ConnectorException("operationType is not specified");
                }
                String key = (String) iterateMap.get("operationType");
                // Matching ignores case, while the end point keeps the configured spelling in
                // opType.
                if (Util.isNotNullOrEmpty(key) && key.equalsIgnoreCase(operationType)) {
                    String afterRule = (String) iterateMap.get("afterRule");
                    String beforeRule = (String) iterateMap.get("beforeRule");
                    String contextUrl = (String) iterateMap.get("contextUrl");
                    String customAuthUrl = (String) iterateMap.get("customAuthUrl");
                    String httpMethodType = (String) iterateMap.get("httpMethodType");
                    String opType = (String) iterateMap.get("operationType");
                    String rootPath = (String) iterateMap.get("rootPath");
                    // A value that yields zero or less is rejected later by
                    // sortEndpointBySequence.
                    int sequenceNumberForEndpoint = Util.atoi((String) iterateMap.get("sequenceNumberForEndpoint"));
                    String uniqueNameForEndPoint = (String) iterateMap.get("uniqueNameForEndPoint");
                    if (Util.isEmpty(uniqueNameForEndPoint)) {
                        uniqueNameForEndPoint = opType + " Ep " + (++emptyNameCount);
                    }
                    // Trimmed after the default name is built, so both configured and generated
                    // names are trimmed.
                    uniqueNameForEndPoint = uniqueNameForEndPoint.trim();
                    Map resMappingObj = (Map) iterateMap.get("resMappingObj");
                    // Trimming comes first so that a key written as " Authorization " is found by
                    // the exact lookup in decryptAuthorizationHeader.
                    Map header = trimHeaders((Map) iterateMap.get("header"));
                    Map body = (Map) iterateMap.get("body");
                    List<Integer> responseCode = (List<Integer>) iterateMap.get("responseCode");

                    EndPoint endPoint = new EndPoint();
                    endPoint.setAfterRule(afterRule);
                    endPoint.setBeforeRule(beforeRule);
                    endPoint.setBody(body);
                    endPoint.setContextUrl(contextUrl);
                    endPoint.setCustomAuthUrl(customAuthUrl);
                    endPoint.setHeader(decryptAuthorizationHeader(header));
                    endPoint.setHttpMethodType(httpMethodType);
                    endPoint.setOperationType(opType);
                    endPoint.setResMappingObj(resMappingObj);
                    endPoint.setResponseCode(responseCode);
                    endPoint.setRootPath(rootPath);
                    endPoint.setSequenceNumberForEndpoint(sequenceNumberForEndpoint);
                    endPoint.setUniqueNameForEndPoint(uniqueNameForEndPoint);
                    // Pagination steps are stored XML-escaped. For example, "&lt;" is turned back
                    // into "<".
                    endPoint.setPaginationSteps(StringEscapeUtils.unescapeXml((String) iterateMap.get("paginationSteps")));
                    //PagingInitialOffset by default is set to 0
                    endPoint.setPagingInitialOffset(iterateMap.get("pagingInitialOffset") != null ? (int) iterateMap.get("pagingInitialOffset") : 0);
                    //Paging size by default is set to 50
                    endPoint.setPagingSize( iterateMap.get("pagingSize") != null ? (int) iterateMap.get("pagingSize") : 50 );

                    endPoint.setXpathNamespaces((Map<String, String>) iterateMap.get("xpathNamespaces"));
                    // The same possibleHttpErrors map object is set on every end point.
                    endPoint.setPossibleHttpErrors(httpErrors);

                    //Add end point to list of end points
                    endPointsByOp.add(endPoint);
                }
            }
        }
        else {
            LOGGER.error(() -> msg);
            throw new ConnectorException(msg);
        }
        // With isExpReq false, no matching end point is only logged, and null is returned.
        if (Util.isEmpty(endPointsByOp)) {
            LOGGER.debug(() -> msg);
            if(isExpReq)
            throw new ConnectorException(msg);
        }
        else {
            mapOfEPs = sortEndpointBySequence(endPointsByOp);
        }

        return mapOfEPs;
    }

    /**
     * Method to prepare the list of all configured end points, regardless of operation type,
     * in their configured order.
     * @return {@link LinkedList} of configured end points
     * @throws ConnectorException
     */
    protected List<EndPoint> getSortedEndPointsForV2() throws ConnectorException {
        //Initialize required variables for this operation
        List<EndPoint> v1EpsForV2Flow = new LinkedList<EndPoint>();
        // Every entry is taken regardless of operation type. The list keeps the order of
        // connectionParameters, and sequence numbers are copied but neither sorted nor validated
        // here.
        List<Map<String, Object>> operationParameter =
            (List<Map<String, Object>>) connector.getAttributes()
                .get("connectionParameters");
        Map<String, String> httpErrors = (Map<String, String>)connector.getAttributes().get("possibleHttpErrors");
        final String msg = "No endpoints found. Please add at least one operation and try again.";
        if (Util.isEmpty(operationParameter)) {
            LOGGER.error(() -> msg);
            throw new ConnectorException(msg);
        }
        // The unnamed counter runs across all operation types here. For example, an unnamed "Get
        // Object" entry followed by an unnamed "Create Account" entry gives "Get Object Ep 1" and
        // "Create Account Ep 2".
        int emptyNameCount = 0;
        for (Map<String, Object> iterateMap : operationParameter) {
            //If map doesn't contain operation type, it's invalid application type and it should
            //fail the operation
            if(!iterateMap.containsKey("operationType")){
                LOGGER.error(() -> "operationType is not specified");
                throw new ConnectorException("operationType is not specified");
            }
            String opType = (String) iterateMap.get("operationType");
            String afterRule = (String) iterateMap.get("afterRule");
            String beforeRule = (String) iterateMap.get("beforeRule");
            String contextUrl = (String) iterateMap.get("contextUrl");
            String customAuthUrl = (String) iterateMap.get("customAuthUrl");
            String httpMethodType = (String) iterateMap.get("httpMethodType");
            String operationType = (String) iterateMap.get("operationType");
            String rootPath = (String) iterateMap.get("rootPath");
            int sequenceNumberForEndpoint = Util.atoi((String) iterateMap.get("sequenceNumberForEndpoint"));
            String uniqueNameForEndPoint = (String) iterateMap.get("uniqueNameForEndPoint");
            if (Util.isEmpty(uniqueNameForEndPoint)) {
                uniqueNameForEndPoint = opType + " Ep " + (++emptyNameCount);
            }
            uniqueNameForEndPoint = uniqueNameForEndPoint.trim();
            Map resMappingObj = (Map) iterateMap.get("resMappingObj");
            Map header = trimHeaders((Map) iterateMap.get("header"));
            Map body = (Map) iterateMap.get("body");
            List<Integer> responseCode = (List<Integer>) iterateMap.get("responseCode");
                EndPoint endPoint = new EndPoint();
                endPoint.setAfterRule(afterRule);
                endPoint.setBeforeRule(beforeRule);
                endPoint.setBody(body);
                endPoint.setContextUrl(contextUrl);
                endPoint.setCustomAuthUrl(customAuthUrl);
                endPoint.setHeader(decryptAuthorizationHeader(header));
                endPoint.setHttpMethodType(httpMethodType);
                endPoint.setOperationType(operationType);
                endPoint.setResMappingObj(resMappingObj);
                endPoint.setResponseCode(responseCode);
                endPoint.setRootPath(rootPath);
                endPoint.setSequenceNumberForEndpoint(sequenceNumberForEndpoint);
                endPoint.setUniqueNameForEndPoint(uniqueNameForEndPoint);
                endPoint.setPaginationSteps(StringEscapeUtils.unescapeXml((String) iterateMap.get("paginationSteps")));
                //PagingInitialOffset by default is set to 0
                endPoint.setPagingInitialOffset(iterateMap.get("pagingInitialOffset") != null ? (int) iterateMap.get("pagingInitialOffset") : 0);
                //Paging size by default is set to 50
                endPoint.setPagingSize( iterateMap.get("pagingSize") != null ? (int) iterateMap.get("pagingSize") : 50 );

                endPoint.setXpathNamespaces((Map<String, String>) iterateMap.get("xpathNamespaces"));
                endPoint.setPossibleHttpErrors(httpErrors);

                //Add end point to list of end points
                v1EpsForV2Flow.add(endPoint);
        }
        return v1EpsForV2Flow;
    }


    /**
     * Trims header names and values, dropping entries with an empty name or value.
     * @param headers
     * @return trimmed headers, or the given headers if empty
     */
    private static Map<String,Object> trimHeaders(final Map<String,Object> headers) {
        // A null or empty map is returned as the same reference, so null stays null.
        Map<String, Object> trimmedHeaders = headers;
        if (!Util.isEmpty(headers)) {
            // Non-empty headers go into a new map, so the configured map is not changed by
            // trimming or by later puts on the result.
            trimmedHeaders = new HashMap<>();
            for (Map.Entry<String, Object> headerEntry : headers.entrySet()) {
                String key = headerEntry.getKey();
                // Header values must be Strings, or the cast throws ClassCastException.
                String value = (String) headerEntry.getValue();
                // Entries with an empty name or value are dropped. Names that differ only by
                // surrounding spaces collapse into one entry, and the last one iterated wins.
                if (Util.isNotNullOrEmpty(key) && Util.isNotNullOrEmpty(value)) {
                    trimmedHeaders.put(key.trim(), value.trim());
                }
            }
        }
        return trimmedHeaders;
    }

    /**
     * Decrypts the Authorization header, or builds one from the access token for OAuth login.
     * @param header
     * @return the updated header map
     * @throws ConnectorException
     */
    protected Map decryptAuthorizationHeader(Map header) throws ConnectorException
    {
        String accessToken = "";
        if(!Util.isEmpty(header) && header.containsKey("Authorization"))
        {
            // Value of authorization header
            String authorization = (String) header.get("Authorization");

            // Decrypted value of authorization header
            String decryptedAuthorization = null;
            // A decryption failure is only logged. The decrypted value then stays null, the block
            // below is skipped, and the header keeps its stored Authorization value.
            try{
                // Decrypting the value of authorization header
                decryptedAuthorization = connector.getDecryptedAttributeValue(authorization);
            } catch(GeneralException e) {
                LOGGER.error(() -> "Unable to decrypt value of Authorization header");
            }
            // Checking if Authorization is there into header
            if(decryptedAuthorization != null ){
                // Unlike the header itself, a failure to decrypt the stored access token aborts
                // the whole call.
                try {
                    // Decrypting the value of accessToken
                    accessToken = connector.getDecryptedAttributeValue(connector.getApplication()
                            .getStringAttributeValue("accesstoken"));
                } catch(GeneralException e) {
                    LOGGER.error(() -> "Error while decrypting accessToken " + e);
                    throw new ConnectorException(e);
                }

                // Splits on single spaces. The prefix check compares the first word of the header
                // with the first word of the stored access token.
                String[] decryptedAuthorizationSplitArr = decryptedAuthorization.split(" ");

                /*
                 * Merging the argument given in header of endpoint (i.e. : <tokenType> $application.accesstoken$)
                 * and reference to variable(i.e : $application.accesstoken$)
                 */
                if(decryptedAuthorization.contains("$application.accesstoken$") &&
                    decryptedAuthorizationSplitArr.length > 1 && Util.isNotNullOrEmpty(accessToken)
                    && accessToken.split(" ").length > 1
                    && decryptedAuthorizationSplitArr[0].equals(accessToken.split(" ")[0])) {

                    // String.replace removes every occurrence of the prefix plus a space, not just
                    // the leading one. For example, a header of "Bearer $application.accesstoken$"
                    // with a stored token "Bearer abc" becomes "$application.accesstoken$". The
                    // prefix is dropped because the token already carries it.
                    decryptedAuthorization = decryptedAuthorization.replace(decryptedAuthorizationSplitArr[0] + " ", "");
                }

                // Putting the value of Authorization
                header.put("Authorization", decryptedAuthorization);
            }
        }
        else
        {//create authorization header for OAuth
            // Reached also when the header has entries but no Authorization key. Only the
            // "OAuthLogin" method adds one.
            String authMethod = (String) connector.getApplication().getStringAttributeValue("authenticationMethod");
            if (Util.isNotNullOrEmpty(authMethod) && "OAuthLogin".equals(authMethod))
            {
                try {
                    // Decrypting the value of accessToken
                    accessToken = connector.getDecryptedAttributeValue(connector.getApplication()
                            .getStringAttributeValue("accesstoken"));
                } catch(GeneralException e) {
                    LOGGER.error(() -> "Error while decrypting accessToken " + e);
                    throw new ConnectorException(e);
                }

                if (header == null) header = new HashMap<String, String>();
                // An empty or missing access token leaves the header without any Authorization
                // entry.
                if(Util.isNotNullOrEmpty(accessToken))
                {
                    // A token that already contains a space is used as is, for example "Bearer
                    // abc". A token without one is prefixed, so "abc" becomes "Bearer abc".
                    header.put("Authorization", (Util.isNotNullOrEmpty(accessToken)
                            && accessToken.split(" ").length > 1 ?
                            accessToken : "Bearer " + accessToken));
                }
            }
        }
        return header;
    }

    /**
     * Gets the connector operation associated with the attribute request
     * of the provisioning plan request.
     * @param request attribute request provisioning plan request object
     * @return Connector operation, e.g. Add Entitlement
     */
    protected String getConnectorOperationFromAttributeRequest(ProvisioningPlan.AttributeRequest request) throws ConnectorException {
        String connectorOperation = null;
        if (request != null) {
            ProvisioningPlan.Operation op = request.getOp();
            // A request without an operation is treated as Add.
            if (op == null) {
                op = ProvisioningPlan.Operation.Add;
            }
            String name = request.getName();
            Application application = this.connector.getApplication();
            List<String> entitlementLst = application.getEntitlementAttributeNames();
            // Entitlement operations
            if (entitlementLst.contains(name)) {
                String groupObjectType = application.getObjectTypeForAttribute(name);
                String suffixForGroupOperation = "";
                // A suffix is added only for object types other than "group". For example, type
                // "role" gives "Add Entitlement-role".
                if (Util.isNotNullOrEmpty(groupObjectType) && !"group".equals(groupObjectType)) {
                    suffixForGroupOperation = "-" + groupObjectType;
                }
                // The null passed in comes back for operations other than Add, Set, Remove and
                // Revoke.
                connectorOperation = getOperationTypeForEntitlements(connectorOperation, op, suffixForGroupOperation);
            }
            // Change password operation
            else if (op.equals(ProvisioningPlan.Operation.Set) && name.equalsIgnoreCase("password")) {
                connectorOperation = "Change Password";
            }
            // Set operation
            else {
               connectorOperation = "Update Account";
            }
        }
        // Null for a null request.
        return connectorOperation;
    }

    /**
     * This method returns operation type to be used for request object for entitlements. Add and Set map to
     * the add entitlement operation, Remove and Revoke to the remove entitlement operation; for entitlement
     * types other than group the suffix is appended.
     * @param connectorOperation
     * @param op
     * @param suffixForGroupOperation
     * @return connectorOperation
     */
    protected static String getOperationTypeForEntitlements(
        String connectorOperation, ProvisioningPlan.Operation op,
        String suffixForGroupOperation) {
        // Set is mapped to the add entitlement operation, like Add.
        if (op.equals(ProvisioningPlan.Operation.Add) || op.equals(ProvisioningPlan.Operation.Set)) {
            connectorOperation = "Add Entitlement" + suffixForGroupOperation;
        } else if (op.equals(ProvisioningPlan.Operation.Remove)
            || op.equals(ProvisioningPlan.Operation.Revoke)) {
            connectorOperation = "Remove Entitlement" + suffixForGroupOperation;
        }
        // Any other operation returns the value passed in unchanged.
        return connectorOperation;
    }

    /**
     * Method to index the supported operations in the order of their sequence numbers. Each end point
     * must have a positive operation sequence, otherwise the operation fails.
     * @param endPointsTestConnection
     * @return map of end points keyed by position
     * @throws ConnectorException
     */
    private Map<Integer, EndPoint> sortEndpointBySequence(List<EndPoint> endPointsTestConnection) throws ConnectorException {
        // Keys are positions 1..n after a stable sort by sequence number, not the sequence numbers
        // themselves. For example, end points with sequences 3 and 1 in that list order get keys 2
        // and 1, so the end point with sequence 1 runs first.
        endPointsTestConnection.sort(Comparator.comparingInt(EndPoint::getSequenceNumberForEndpoint));
        Map<Integer, EndPoint> mapOfEPs = new TreeMap<Integer, EndPoint>();
        int index = 0;
        for (EndPoint iterateEndPtObj : endPointsTestConnection) {
            int sequenceNumber = iterateEndPtObj.getSequenceNumberForEndpoint();
            // A single end point with a sequence of zero or less aborts the whole set, not just
            // that end point.
            if (sequenceNumber > 0) {
                ++index;
                mapOfEPs.put(index, iterateEndPtObj);
            }
            else {
                LOGGER.error(() -> "Operation sequence is invalid. Please check operation for " + iterateEndPtObj.getOperationType() + " Operation : " + endPointsTestConnection);
                throw new ConnectorException("Operation sequence is invalid. Please check operation for" + iterateEndPtObj.getOperationType());
            }
        }
        return mapOfEPs;
    }


    /*
     * Checks the exception, if it has ObjectNotFound message returns true
     * else returns false
     */
    protected boolean checkObjectNotFoundException(Exception e){

        Boolean isObjNotFound = false;

        if(e != null && Util.isNotNullOrEmpty(e.getMessage()))
        {
            String errMsg = e.getMessage();

            if (Util.isNotNullOrEmpty(errMsg)) {

                    ArrayList<String> objNotFoundList = (ArrayList<String>) connector.getListAttribute("objectNotFoundErrorMsg");

                    if(!Util.isEmpty(objNotFoundList)){
                         for (String expString : objNotFoundList) {

                             // The match is a case-insensitive substring test. For example, the
                             // message "404 User does not exist" matches the pattern "does not
                             // exist".
                             if (errMsg.toLowerCase().contains(expString.toLowerCase())){
                                 // Pattern (Expected exception message) matched, it is ObjectNotFound exception
                                 LOGGER.debug(() -> "Caught ObjectNotFound Exception");
                                 isObjNotFound = true;
                                 break;
                             }
                         }
                     }
            }
        }
        return isObjNotFound;
    }

    /*
     Call in catch block of RWS operations that throws ExpiredPasswordException.
     Throws Connector or ExpiredPasswordException with object information.
     */
    protected void handleExpiredPasswordException(String username, ResourceObject resourceObject,
                                                  ExpiredPasswordException ex)
            throws ConnectorException, ExpiredPasswordException {
        LOGGER.debug(() -> "Password expired for user: " + username);
        // Fetch the resource object by username.
        if (resourceObject == null) {
            try {
                // Looks the account up by the username with no options when the caller has no
                // object.
                resourceObject = this.getObject("account", username, null);
            } catch (ExpiredPasswordException e) {
                LOGGER.error(() -> "ExpiredPasswordException occurred in get object operation ", e);
                throw new ConnectorException(e.getMessage());
            }
            // A lookup that returns nothing ends in ObjectNotFoundException instead of the
            // expired-password error.
            if (resourceObject == null) {
                LOGGER.error(() -> "Failed to get the user " + username);
                throw new ObjectNotFoundException(new Message("err_msg_rws_usernotfound_exception", username));
            }
        }
        // Set additional details in the exception as nativeIdentity.
        ex.setResourceObject(resourceObject);
        ex.setNativeIdentity(username);
        // This method never returns normally; it always ends by throwing.
        throw ex;
    }

    /**
     * Returns the mapped exception rather than throwing it, so callers must throw the result
     * themselves.
     */
    protected ConnectorException handleCustomException(Exception e)  throws ConnectorException{
        if (e != null && Util.isNotNullOrEmpty(e.getMessage())) {
            String errMsg = e.getMessage();

            if (Util.isNotNullOrEmpty(errMsg)) {
                for(String exceptionType : EXCEPTIONHANDLINGMAP.keySet()) {
                    ArrayList<String> objNotFoundList = (ArrayList<String>) connector.getListAttribute(exceptionType);
                    if (!Util.isEmpty(objNotFoundList)) {
                        for (String expString : objNotFoundList) {
                            if (errMsg.toLowerCase().contains(expString.toLowerCase())) {
                                // Pattern (Expected exception message) matched for this exception type
                                LOGGER.debug(()-> "Caught Exception for exception type "+exceptionType);
                                // The first pattern found decides the type. The order of
                                // EXCEPTIONHANDLINGMAP keys is that of a HashMap, so it is not
                                // fixed when one message matches patterns of several types.
                                return buildAndThrowCustomException(e, EXCEPTIONHANDLINGMAP.get(exceptionType));
                            }
                        }
                    }
                }
            }
        }
        // Any exception whose message matches no configured pattern, or has no message, is wrapped
        // in a plain ConnectorException.
        return new ConnectorException(e);
    }

    /**
     * Returns the new exception instead of throwing it. The class is created through its
     * no-argument constructor, and the original exception becomes its cause.
     */
    protected static ConnectorException buildAndThrowCustomException(Exception e,Class<? extends ConnectorException> exceptionClass) throws ConnectorException {
        try {
            ConnectorException ex = exceptionClass.newInstance();
            ex.initCause(e);
            return ex;
        } catch (InstantiationException | IllegalAccessException e1) {
            LOGGER.error(() -> "Unable to initiate exception ",e1);
            return new ConnectorException(e);
        }
    }

    protected static String getConnectorOperationFromPermissionRequest(ProvisioningPlan.PermissionRequest permissionRequest) {
        String connectorOperation = null;
        if (permissionRequest != null) {
            // Only Add, Remove and Revoke are mapped. Set and any other operation give null, and
            // no object-type suffix is added here.
            ProvisioningPlan.Operation op = permissionRequest.getOp();
            if (op.equals(ProvisioningPlan.Operation.Add)) {
                connectorOperation = "Add Entitlement";
            } else if (op.equals(ProvisioningPlan.Operation.Remove)
                    || op.equals(ProvisioningPlan.Operation.Revoke)) {
                connectorOperation = "Remove Entitlement";
            }
        }
        return connectorOperation;
    }

    protected List<Partition> getIteratorPartitions(String objectType, int suggestedPartitionCount, Filter filter, Map<String, Object> ops) throws ConnectorException {
        List<Partition> partitions = null;
        return partitions;
    }

}
