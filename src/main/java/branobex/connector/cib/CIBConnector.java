/*
 * Connects an identity-management application to a remote REST gateway and forwards connection
 * tests, single-object reads, aggregation, partitioning, schema discovery, pass-through
 * authentication, provisioning and configuration or rule syncs to it. Reads, aggregation, schema
 * discovery, authentication and provisioning all need a target application; each one builds the
 * shared CIBRestClient through getClient, sends a GET or POST, and turns the returned JSON maps
 * into ResourceObject, Partition, Schema or ProvisioningResult objects. A response may carry a
 * connectorStateMap, which is run through the decryption helpers and then stored with
 * setConnectorState and saveConnectorState. Aggregation returns a CloudBridgeIterator that fetches
 * pages in blocks, resends the cookies of earlier responses, stops after a short page and sends
 * stopAggregation when closed.
 */
package branobex.connector.cib;

import connector.common.JsonUtil;
import connector.common.Util;
import connector.common.logging.LogContext;
import connector.common.logging.Untraced;

import java.io.UnsupportedEncodingException;
import java.net.ConnectException;
import java.net.SocketException;
import java.net.SocketTimeoutException;
import java.net.URLEncoder;
import java.net.UnknownHostException;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.NoSuchElementException;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.apache.http.cookie.Cookie;

import branobex.connector.AbstractConnector;
import branobex.connector.AbstractObjectIterator;
import branobex.connector.AuthenticationFailedException;
import branobex.connector.CIBInterface;
import branobex.connector.ConnectorException;
import branobex.connector.ExpiredPasswordException;
import branobex.connector.ObjectNotFoundException;
import branobex.connector.cib.request.AbstractRequestObject;
import branobex.connector.cib.request.IIQRequestObject;
import branobex.connector.cib.request.RequestObject;
import branobex.connector.cib.request.SCIMRequestObject;
import branobex.object.Application;
import branobex.object.Attributes;
import branobex.object.Comment;
import branobex.object.Configuration;
import branobex.object.Filter;
import branobex.object.Link;
import branobex.object.Partition;
import branobex.object.Permission;
import branobex.object.ProvisioningPlan;
import branobex.object.ProvisioningResult;
import branobex.object.ResourceObject;
import branobex.object.Rule;
import branobex.object.BranoBexObject;
import branobex.object.Schema;
import branobex.service.scim.AttributePropertyMapping;
import branobex.service.scim.SchemaPropertyMapping;
import branobex.tools.CloseableIterator;
import branobex.tools.GeneralException;
import branobex.tools.Message;

/**
 * IIQ Connector Implementation class for Cloud Identity Bridge
 */
public class CIBConnector extends AbstractConnector implements CIBInterface {

    //Parameters defined by the connector
    public static final String ARG_URL = "url";
    /**
     * These keys, together with the two trust flags, name the entries of the Attributes map that
     * getClient passes to CIBRestClient.configure. ARG_PASSWORD is also the name of the encrypted
     * application attribute that holds the bridge password.
     */
    public static final String ARG_USERNAME = "username";
    public static final String ARG_PASSWORD = "password";
    public static final String ARG_TIMEOUT = "timeoutInSeconds";

    //Parameters defined by the user of the connector
    public static final String BRIDGE_HOST = "host";
    /**
     * The host, port and userID names are application attribute names that getClient reads.
     * ValidateAttribute requires all three to be non-empty.
     */
    public static final String BRIDGE_PORT = "port";
    public static final String BRIDGE_ADMIN_USERID = "userID";

    //The password is encrypted in IIQ.
    public static final String BRIDGE_ADMIN_PASSWORD = "password";
    /**
     * The timeout is read as a String and handed to the client unchanged under ARG_TIMEOUT.
     */
    public static final String BRIDGE_COMM_TIMEOUT = "timeout";
    /**
     * The partition iterator reads this attribute from the target application and the filter
     * iterator reads it from the connector's own application. Either way it is parsed with
     * Integer.parseInt, so a non-numeric value throws NumberFormatException out of iterateObjects.
     */
    public static final String BLOCK_SIZE = "blockSize";
    /**
     * This default is used when no blockSize is configured. A returned page with fewer records
     * than the block size marks the aggregation complete.
     */
    public static final int DEFAULT_BLOCK_SIZE = 50;

    /**
     * Only the string "true", in any case, selects plain HTTP. In that case both trust flags sent
     * to the client stay false.
     */
    public static final String BRIDGE_USE_HTTP_PROTOCOL = "useHttp";
    public static final String BRIDGE_URL_PROTOCOL_HTTP = "http://";
    public static final String BRIDGE_URL_PROTOCOL_HTTPS = "https://";
    public static final String BRIDGE_URL_PROTOCOL_HOST = "host";
    public static final String BRIDGE_URL_PROTOCOL_PORT = "port";

    //Attribute that controls whether all server certificates are trusted
    public static final String BRIDGE_URL_PROTOCOL_HTTPS_OPTIONS = "trustAllCerts";

    /**
     * This path is appended after host and port. Calls made for a target application add
     * Targets/<URL-encoded name>/ after it.
     */
    public static final String BRIDGE_URL = "/CloudGateway/rest/";

    //Option to select type of SSL
    public static final String BRIDGE_SSL_OPTS = "sslOpts";

    //Query parameter names
    public static final String PARAMETER_OBJECT_TYPE = "objectType";
    public static final String PARAMETER_SUGGESTED_PARTITIONING_COUNT =  "suggestedPartitionCount";
    public static final String PARAMETER_FILTER = "filter";
    public static final String PARAMETER_PARTITION =  "partition";
    /**
     * The iterator looks for the literal keys "aggregationType" and "partition" in its options
     * map, so these constant values must stay equal to those literals.
     */
    public static final String PARAMETER_AGGREGATION_TYPE =  "aggregationType";
    /**
     * multiGroupAttr carries an object type that is neither account nor group during iteration and
     * provisioning. multiGroupAttrId carries such a type during single-object group lookups.
     */
    public static final String PARAMETER_MULTIGROUP_ATTR =  "multiGroupAttr";
    public static final String PARAMETER_MULTIGROUP_ATTR_ID =  "multiGroupAttrId";

    public static final String ATTR_FOREST_ADMIN_PASSWORD = "forestAdminPassword";
    public static final String ATTR_DOMAIN_SETTINGS = "domainSettings";

    public static final String ACTIVE_DIRECTORY_APPLICATION = "Active Directory - Direct";
    /**
     * The application attribute under this name holds a map. Its linkAttributes list names the
     * link attributes that fetchGetObjectMetadata loads for account lookups.
     */
    public static final String GET_OBJECT_METADATA = "getObjectMetaData";
    public static final String LINK_ATTRIBUTES = "linkAttributes";

    /**
     * RESULT is the key of the ping payload in testConfiguration and of each account's result
     * inside a provisioning response. ACCOUNTS is the key of the account list inside the returned
     * plan.
     */
    private static final String RESULT = "result";
    private static final String ACCOUNTS = "accounts";
    private static final String PROVISIONING_PLAN = "ProvisioningPlan";
    /**
     * The client is created once and reconfigured by every getClient call, so each call overwrites
     * its URL, credentials and TLS flags. Open CloudBridgeIterators hold this same instance.
     */
    private CIBRestClient _client;

    private static Log log = LogFactory.getLog(CIBConnector.class);

    public CIBConnector(Application application) {
        super(application);
    }

    /**Need to validate Mandatory attributes
     * or params as per IIQ connector design
     * @param hostName
     * @param port
     * @param userName
     * @throws GeneralException
     */
    private void ValidateAttribute(String hostName, String port, String userName) throws Exception {
        String name = "";
        // The three values are checked in the order host, port, username, and only the first
        // missing one is named. For example, host "h1" with an empty port gives "Required String
        // attribute : Port value was null. It must have a valid value." Both null and empty
        // strings count as missing.
        if (Util.isNullOrEmpty(hostName)) {
            name = "Host";
        } else if (Util.isNullOrEmpty(port)){
            name = "Port";
        } else if (Util.isNullOrEmpty(userName)) {
            name = "Username";
        } else {
            name =  null;
        }
        if (name != null) {
            throw new GeneralException("Required String attribute : " + name +
                                       " value was null. It " + "must have a valid value.");
        }
    }

    /**
     * Create the CIBRestClient to talk to the External Cloud Identity Bridge
     * Configure the CIBRestClient using the attributes defined at the
     * IT role and the base url that the client will use
     * @param ApplicationName
     * @param reqForProxyApp
     * @return CIBRestClient
     */
    private CIBRestClient getClient(String ApplicationName, boolean reqForProxyApp) throws Exception {
        // The client is created lazily on first use. Every later call returns the same object
        // after reconfiguring it.
        if (_client == null) {
            _client = new CIBRestClient();
        }
        Application app = getApplication();
        String username = (String)app.getAttributeValue(BRIDGE_ADMIN_USERID);
        // The password is the only value here read through getEncryptedAttribute. The other values
        // are taken as raw String attributes, so a non-String value would fail the cast.
        String password = getEncryptedAttribute(ARG_PASSWORD);
        String timeout = (String)app.getAttributeValue(BRIDGE_COMM_TIMEOUT);
        String hostName = (String)app.getAttributeValue(BRIDGE_HOST);
        String port = (String)app.getAttributeValue(BRIDGE_PORT);

        // Validation runs before any URL is built. A missing host, port or user ID stops client
        // creation with a GeneralException.
        ValidateAttribute(hostName, port, username);

        Attributes attrList = new Attributes();
        String useHttp = (String)app.getAttributeValue(BRIDGE_USE_HTTP_PROTOCOL);
        StringBuilder baseURL = null;
        boolean trustAllCerts = false;
        boolean allowAllHosts = false;

        // Any value other than "true" (ignoring case), including an absent attribute, selects
        // HTTPS and the TLS option logic below.
        if ((useHttp != null) && (useHttp.equalsIgnoreCase("true"))) {
            baseURL = new StringBuilder(BRIDGE_URL_PROTOCOL_HTTP);
        }
        else {
            baseURL = new StringBuilder(BRIDGE_URL_PROTOCOL_HTTPS);

            // sslOpts decides the two trust flags. When it is absent or equal to 3, the defaults
            // come from whether it is set and can be overridden by the trustAllCerts and
            // allowAllHosts attributes. Any other value is read as a bit mask.
            int sslOpts = Util.otoi(app.getAttributeValue(BRIDGE_SSL_OPTS));
            boolean sslOptsConfigured = (app.getAttributeValue(BRIDGE_SSL_OPTS) != null);
            // Trace: with no sslOpts and no overrides, both flags are false. With sslOpts 3 and
            // trustAllCerts "false", certificates are not trusted but all hosts are still allowed.
            // Only the exact strings "true" and "false" override; other values keep the default.
            if (!sslOptsConfigured || (sslOpts ==3)) {
                //sslOpts 3 trusts all certificates and hosts unless explicitly disabled;
                //without sslOpts they are trusted only when explicitly enabled
                trustAllCerts = sslOptsConfigured;
                allowAllHosts = sslOptsConfigured;

                String trustCerts = (String) app.getAttributeValue(BRIDGE_URL_PROTOCOL_HTTPS_OPTIONS);
                if ((trustCerts != null) && ("false".equalsIgnoreCase(trustCerts))) {
                    trustAllCerts = false;
                } else if ((trustCerts != null) && ("true".equalsIgnoreCase(trustCerts))) {
                    trustAllCerts = true;
                }

                String allowAllHost = (String) app.getAttributeValue("allowAllHosts");
                if ((allowAllHost != null) && ("false".equalsIgnoreCase(allowAllHost))) {
                    allowAllHosts = false;
                } else if ((allowAllHost != null) && ("true".equalsIgnoreCase(allowAllHost))) {
                    allowAllHosts = true;
                }
            }
            else {
                //bit 1 trusts all certificates, bit 2 allows all hosts
                trustAllCerts = (1 == (1&sslOpts));
                allowAllHosts = (2 == (2&sslOpts));
            }

        }
        if (hostName != null ) {
            // The URL is assembled as protocol, host, ":" and port, then BRIDGE_URL. Host and port
            // are not encoded or checked beyond the emptiness test above.
            baseURL.append(hostName);
        } else {
            baseURL.append("");
        }

        if (port != null) {
            baseURL.append(":" + port);
        } else {
            baseURL.append(":");
        }
        baseURL.append(BRIDGE_URL);
        if (reqForProxyApp) {
            try {
                // The application name is form-encoded for the path. For example, "HR App" becomes
                // "Targets/HR+App/". Calls with reqForProxyApp false never encode the name, so
                // passing null there is harmless.
                String AppName = URLEncoder.encode(ApplicationName, "UTF-8");
                baseURL.append("Targets/" + AppName + "/");
            } catch (UnsupportedEncodingException e) {
                // Every Java platform is required to support UTF-8, so this branch is not reached
                // in practice.
                throw new RuntimeException("This method requires UTF-8 encoding support", e);
            }
        }
        // The trust flags are stored as Boolean values, while the other entries are Strings.
        attrList.put(ARG_URL, baseURL.toString());
        attrList.put(ARG_USERNAME, username);
        attrList.put(ARG_PASSWORD, password);
        attrList.put(ARG_TIMEOUT, timeout);
        attrList.put("trustAllCerts", trustAllCerts);
        attrList.put("allowAllHosts", allowAllHosts);
        // configure runs on every call, so the same client object always reflects the most recent
        // application and target name.
        _client.configure(attrList);
        return _client;
    }
    /**
     * Whether the application is configured to use SCIM requests
     * @return
     */
    private boolean useSCIM(Application app) {

        // Only the string "true", in any case, enables SCIM. The attribute must be stored as a
        // String, or the cast throws ClassCastException.
        String scimSetting = (String) app.getAttributeValue("useSCIM");
        boolean useScim = false;
        if ((scimSetting != null ) && ("true".equalsIgnoreCase(scimSetting))) {
            useScim = true;
        }
        return useScim;
    }

    /**
     * Get the request object impl
     * @return
     */
    private RequestObject getRequestObject() {
        Application app = getApplication();
        AbstractRequestObject requestObject;
        // A new request object is created on each call, chosen by useSCIM. It builds the filter
        // and option query strings, so SCIM and IIQ applications serialize them differently.
        if (useSCIM(app))
            requestObject = new SCIMRequestObject();
        else
            requestObject = new IIQRequestObject();
        return requestObject;
    }

    /**
     * Handle known exceptions and create the appropriate IIQ exception to be thrown
     * Before returning the connector exception the error is logged
     * @param operationString
     * @param exception
     * @return
     */
    private ConnectorException handleException(String operationString, Exception exception) {
        // handleException returns the ConnectorException rather than throwing it, so callers write
        // "throw handleException(...)". Each branch logs the original exception with its stack
        // trace, but the returned exception carries only a message, not the cause.
        Message msg = null;
        if (log.isErrorEnabled()) {
            log.error("Error occured " + operationString);
        }
        // The order of the checks matters. ConnectException is a subclass of SocketException, so
        // it must be tested first to get the "server unreachable" message. SocketTimeoutException
        // is not a SocketException, so it reaches its own branch.
        if ((exception instanceof UnknownHostException)) {
            msg = new Message("err_cloud_bridge_unknown_host", new Object[0]);
            if (log.isErrorEnabled()) {
                log.error(msg.getLocalizedMessage(), exception);
            }
            return new ConnectorException(msg.getLocalizedMessage());
        } else if (exception instanceof ConnectException) {
            msg = new Message("err_cloud_bridge_server_unreachable", new Object[0]);
            if (log.isErrorEnabled()) {
                log.error(msg.getLocalizedMessage(), exception);
            }
            return new ConnectorException(msg.getLocalizedMessage());
        } else if (exception instanceof SocketException) {
            msg = new Message("err_cloud_bridge_connection_broken", new Object[0]);
            if (log.isErrorEnabled()) {
                log.error(msg.getLocalizedMessage(), exception);
            }
            return new ConnectorException(msg.getLocalizedMessage());
        } else if (exception instanceof SocketTimeoutException) {
            msg = new Message("err_cloud_bridge_not_responding", new Object[0]);
            if (log.isErrorEnabled()) {
                log.error(msg.getLocalizedMessage(), exception);
            }
            return new ConnectorException(msg.getLocalizedMessage());
        } else {
            // Any other exception keeps its own localized message. This is also where
            // NullPointerExceptions and ClassCastExceptions from malformed gateway responses end
            // up.
            if (log.isErrorEnabled()) {
                log.error(exception.getLocalizedMessage(), exception);
            }
            return new ConnectorException(exception.getLocalizedMessage());
        }
    }

    /**
     * testConfiguration() -  the connector to make sure it is configured and working properly
     * @throws ConnectorException -  chain of exceptions thrown if the connector is misconfigured
     */
    @Override
    public void testConfiguration() throws ConnectorException {
        // Without a target application, the ping goes to the bridge base URL with no Targets path.
        // With one, the ping goes through that target's path.
        String applicationName = null;
        boolean reqForProxyApp = false;
        String result = null;
        Application targetApp = getTargetApplication();
        try {
            // A target application switches the ping to the target path and may push the
            // application definition to the gateway first.
            if (targetApp != null) {	//Test Connection
                reqForProxyApp = true;
                applicationName = targetApp.getName();

                //SYNC target app on target gw
                Application app = getApplication();
                String activeAppSync = (String) app.getAttributeValue("activeAppSync");
                // Boolean.valueOf is true only for "true", ignoring case, so any other value skips
                // the sync.
                if (activeAppSync != null && Boolean.valueOf(activeAppSync)) {
                    syncApplicationObject(targetApp);
                }
            }

            // The client is configured after the optional sync, and syncApplicationObject
            // configures it the same way.
            CIBRestClient client = getClient(applicationName, reqForProxyApp);
            Object response = client.get("Ping");

            // The response must be a map whose "result" entry holds a map with a non-null "data"
            // value. A missing entry throws NullPointerException, which handleException reports
            // generically. A null response passes without any check.
            Map resMap = (Map) response;
            if (resMap != null) {
                Object o = resMap.get(RESULT);
                Map m = (Map) o;
                result = m.get("data").toString();
                //apply connector state returned by the gateway
                Map connStateMap = (Map) m.get("connectorStateMap");
                // Connector state is applied before the error check below, so state returned
                // together with an error is still saved.
                if (!Util.isEmpty(connStateMap)) {
                    if (targetApp != null) {
                        List encryptedAttrs = targetApp.getEncryptedAndSecretAttrList();
                        Attributes<String, Object> attrs = targetApp.getAttributes();
                        // For each attribute name of the target application, the gateway's value
                        // under that name goes through processValue. Only in-place changes to list
                        // and map values reach connStateMap, because the return value is
                        // discarded. Keys that the application does not have are stored without
                        // processing.
                        attrs.keySet().stream().forEach(
                                key ->
                                        processValue(connStateMap.get(key), key, encryptedAttrs));
                    }
                    setTargetApplicationConfigAttribute(connStateMap);
                }
                //check for error in metadata
                if (m.get("error") != null) {
                    // This ConnectorException is caught by the first catch clause below, which
                    // logs it and rethrows it unchanged.
                    throw new ConnectorException(m.get("error").toString());
                }
                log.debug("Test Connection result :- " + result);
                log.debug("Error contained in ResultMap is :- " + m.get("error"));
            }
        }
        catch (ConnectorException conException) {
            if (log.isErrorEnabled()) {
                log.error("Error occured while performing Test Connection", conException);
            }
            throw conException;
        }
        catch (Exception exception) {
            throw handleException("while performing Test Connection", exception);
        }
    }

    /**
     * getIteratorPartitions() - returns the partitions from the connector proxy in a iai-api
     * @param objectType account / group
     * @param suggestedPartitionCount - default number all applications will use
     * @param filter - not needed for Cloud Bridge
     * @param ops - options for the connector to start collecting partitions on the external proxy
     * @return
     * @throws ConnectorException
     */
    public java.util.List<Partition> getIteratorPartitions(String objectType, int suggestedPartitionCount, Filter filter, Map<String, Object> ops) throws ConnectorException {
        //The target application object is required to perform the iterateObjects operation
        // because the application needs to be synced to the iai-api gw before any objects
        //can be returned to the aggregator.
        Application targetApp = getTargetApplication();
        // Partitioning is done by the gateway: the request sends the object type, suggested count,
        // filter and options, and the response is a list of JSON strings, one per partition.
        String targetAppName = null;
        List _partitionsInJson = null;
        List<Partition> _partitions = null;
        boolean reqForProxyApp = false;

        // The check sits outside the try block, so the unchecked UnsupportedOperationException
        // reaches the caller without being wrapped.
        if (targetApp == null) {
            throw new UnsupportedOperationException(
                    "getIteratorPartitions() method is not supported");
        }
        reqForProxyApp = true;
        targetAppName = targetApp.getName();
        try{
            CIBRestClient client = getClient(targetAppName, reqForProxyApp);
            // The query string is built by createQueryString. The null path argument means no
            // identity segment is added to the GetPartitions resource.
            Object response = client.get(
                    "GetPartitions",
                    null,
                    createQueryString(objectType, suggestedPartitionCount, filter, ops));

            // A null response is only logged, and the method then returns null rather than an
            // empty list.
            if (response == null) {
                log.error("Connector returned null ResourceObject");
            }
            else {
                if (log.isDebugEnabled()) {
                    log.debug("getIteratorPartitions result :- " + response);
                }

                _partitionsInJson = (List) response;
                _partitions = convertJsonToPartition(_partitionsInJson);
            }
        }
        catch (Exception exception) {
            // Every failure, including a ConnectorException or GeneralException from parsing, is
            // rewrapped into a new ConnectorException that carries only the message.
            throw new ConnectorException(exception.getLocalizedMessage());
        }
        return _partitions;
    }

    /**
     * Translating each partition object from Json format to Partition object
     * @param _partitionsInJson
     * @return
     * @throws GeneralException
     */
    private List<Partition> convertJsonToPartition(List<String> _partitionsInJson) throws GeneralException {
        List<Partition> partitions = new ArrayList<Partition>();
        // A null or empty list gives an empty result. The first element that fails to parse aborts
        // the whole conversion with a GeneralException.
        if (_partitionsInJson != null && _partitionsInJson.size() > 0) {
            for (String str : _partitionsInJson) {
                try {
                    // Each element must be a JSON object string. It is parsed into a map and
                    // copied field by field by getPartitionObjectFromMap.
                    partitions.add(getPartitionObjectFromMap((Map<String, Object>) JsonUtil.parse(str)));
                } catch (Exception e) {
                    if (log.isErrorEnabled()) {
                        log.error("Unable to parse partitioning object from Json format ", e);
                    }
                    throw new GeneralException("Unable to parse partitioning object from Json", e);
                }
            }

        }
        return partitions;
    }

    /**
     * createQueryString() - to create a query for given objectType
     * @param objectType account / group
     * @param suggestedPartitionCount - default number all applications will use
     * @param filter - not needed for Cloud Bridge
     * @param ops - options for the connector to start collecting partitions on the external proxy
     * @return
     */
    private String createQueryString(String objectType, int suggestedPartitionCount,  Filter filter,
                                     Map<String, Object> ops) {
        // Example: objectType "account", count 4, no filter and no options give
        // "objectType=account&suggestedPartitionCount=4". A null objectType starts the string
        // directly with suggestedPartitionCount.
        StringBuilder queryParam = new StringBuilder();
        RequestObject reqObj = getRequestObject();

        if (objectType != null) {
            addParamToQueryString(queryParam, PARAMETER_OBJECT_TYPE, objectType);
            queryParam.append("&");
        }
        addParamToQueryString(queryParam, PARAMETER_SUGGESTED_PARTITIONING_COUNT, String.valueOf(suggestedPartitionCount));

        if (filter != null) {
            queryParam.append("&");
            // The filter is first serialized by the request object for the SCIM or IIQ format,
            // then URL-encoded as one value.
            addParamToQueryString(queryParam, PARAMETER_FILTER, reqObj.buildStringFromFilter(filter));
        }
        if (ops != null && ops.size()>0) {
            queryParam.append("&");
            // The option string is appended as the request object returns it and is not encoded
            // again here.
            queryParam.append(reqObj.buildStringFromOptionMap(ops));
        }
        String query = queryParam.toString();

        return query;
    }

    /**
     * To add parameter into query string
     * @param queryParam
     * @param parameter
     */
    private void addParamToQueryString(StringBuilder queryParam, String parameter, String value) {
        try
        {
            // If encoding ever failed, "name=" would already be appended with no value. UTF-8
            // support is mandatory, though.
            queryParam.append(parameter);
            queryParam.append("=");
            queryParam.append(URLEncoder.encode(value, "UTF-8"));

        }
        catch(UnsupportedEncodingException e)
        {
            log.error("Unsupported encoding exception for :-" + parameter + e.getMessage());
        }
    }

    /**
     * getObject() - Returns a single object to the caller. This method
     * should build the REST url to talk to the connector proxy on iai-api
     * REST PARAMS:
     * - client configuration (user:password, url:port/ContextPath/)
     * - nativeIdentity of the object being used
     * - object type: Users or Groups
     * @param objectType - account or group
     * @param identity - uid to be used to lookup the object
     * @param options - Attributes identified as needed attributes.
     * @return
     * @throws ConnectorException
     */
    @Override
    public ResourceObject getObject(String objectType, String identity, Map<String,Object> options) throws ConnectorException {
        // getObject looks up one record through the target path. Account lookups send options and
        // link metadata as query parameters, and group lookups send only the optional multi-group
        // argument.
        String applicationName = null;
        boolean reqForProxyApp = false;
        ResourceObject obj = null;
        RequestObject reqObj = getRequestObject();

        //The target application object is required to perform the getObject operation
        // because the application needs to be synced to the iai-api gw before any objects
        //can be returned to the aggregator.  This will be used to send to the connector proxy.
        Application targetApplication = getTargetApplication();

        if (targetApplication == null) {
            throw new UnsupportedOperationException("getObject() method is not supported");
        }
        reqForProxyApp = true;
        applicationName = targetApplication.getName();
        String queryParam = null;
        String arg = null;
        String value = null;
        // Any non-empty type other than account or group is looked up as a group, with the
        // original type as multiGroupAttrId. For example, "role" becomes GetGroupObject with
        // multiGroupAttrId=role.
        if (Util.isNotNullOrEmpty(objectType) && !Application.SCHEMA_ACCOUNT.equals(objectType) && !Application.SCHEMA_GROUP.equals(objectType)) {
            arg = "multiGroupAttrId";
            value = objectType;
            objectType = Application.SCHEMA_GROUP;
        }

        // The metadata comes back as an empty map unless the object is an account and link
        // attributes are configured.
        Map metaData = fetchGetObjectMetadata(identity, objectType, targetApplication);
        if (options == null)
            options = new HashMap<String, Object>();
        // When the caller passes a map, that same map receives the metadata and, below, the
        // URL-encoded values, so the caller's options are changed.
        options.putAll(metaData);
        if (!Util.isEmpty(options)) {
            // Null keys and null values are skipped. Putting a new value under an existing key is
            // not a structural change, so the entrySet iteration continues without
            // ConcurrentModificationException.
            for(Iterator iterator = options.entrySet().iterator(); iterator.hasNext(); ) {
                Map.Entry entry = (Map.Entry) iterator.next();
                if (entry.getKey() != null) {
                    Object valueOptions = entry.getValue();
                    if (valueOptions == null) {
                        continue;
                    }

                    try {
                        valueOptions = URLEncoder.encode(valueOptions.toString(), "UTF-8");
                    } catch (UnsupportedEncodingException e) {
                        log.error("Exception occured while encoding " + valueOptions);
                        throw new ConnectorException(e.getMessage());
                    }
                    options.put((String) entry.getKey(), valueOptions);
                }
            }

            // queryParam stays null when there are no options, and the account request then
            // carries no query string.
            queryParam = reqObj.buildStringFromOptionMap(options);
        }
        try{
            CIBRestClient client = getClient(applicationName, reqForProxyApp);
            Object response = null;
            // Only accounts and groups are requested. A null or empty objectType matches neither
            // branch, so the response stays null and the method returns null.
            if (Application.SCHEMA_ACCOUNT.equals(objectType)) {
                response = client.get("GetUserObject", URLEncoder.encode(identity, "UTF-8"), queryParam);
            } else if (Application.SCHEMA_GROUP.equals(objectType)) {
                response = client.get("GetGroupObject", URLEncoder.encode(identity, "UTF-8"), arg, value);
            }

            // A missing or non-map response is logged and the method returns null instead of
            // throwing.
            if (response == null || !(response instanceof Map)) {
                log.error("Connector returned null ResourceObject");
            }
            else {
                Map res = (Map)response;
                // An empty or absent "data" map means no such object, and the result is null.
                // Connector state is applied only when data is present.
                if (!Util.isEmpty((Map)res.get("data"))) {
                    //apply connector state returned by the gateway
                    Map connStateMap = (Map)res.get("connectorStateMap");
                    if (!Util.isEmpty(connStateMap)) {
                        if (targetApplication != null) {
                            List encryptedAttrs = targetApplication.getEncryptedAndSecretAttrList();
                            Attributes<String, Object> attrs = targetApplication.getAttributes();
                            attrs.keySet().stream().forEach(
                                    key ->
                                            processValue(connStateMap.get(key), key, encryptedAttrs));
                        }
                        setTargetApplicationConfigAttribute(connStateMap);
                    }
                    if (log.isDebugEnabled()) {
                        log.debug("getObject result :- " + res.get("data"));
                    }

                    // The data map becomes a ResourceObject, including directPermissions and
                    // finalUpdate.
                    obj = getResourceObjectFromMap((Map) res.get("data"));
                } else {
                    obj = null;
                }
            }
        }
        catch (ConnectorException conException) {
            if (log.isErrorEnabled()) {
                log.error("Error occured while refreshing a single " + objectType + " record", conException);
            }
            throw conException;
        }
        catch (Exception exception) {
            throw handleException("while refreshing a single " + objectType + " record", exception);
        }
        return obj;
    }

    /**
     * Iterates the objects of a single partition through the connector proxy.
     * @return
     * @throws ConnectorException
     */
    public CloseableIterator<ResourceObject> iterateObjects(Partition partition) throws ConnectorException {
        // The partition variant iterates one partition produced by getIteratorPartitions. The
        // gateway keeps the iteration state between pages through cookies.
        String applicationName = null;
        boolean reqForProxyApp = false;

        //The target application object is required to perform the iterateObjects operation
        // because the application needs to be synced to the iai-api gw before any objects
        //can be returned to the aggregator.
        Application targetApplication = getTargetApplication();
        if (targetApplication == null) {
            throw new UnsupportedOperationException(
                    "iterateObjects() with partition method is not supported");
        }
        reqForProxyApp = true;
        applicationName = targetApplication.getName();
        if (log.isInfoEnabled()) {
            log.info("Performing iteratePartition...");
        }

        // The schema is chosen by the partition's object type. The iterator's constructor reads
        // its object type, so a type without a schema fails there.
        Schema schema = targetApplication.getSchema(partition.getObjectType());
        CIBRestClient client = null;
        try {
            // Getting the client only configures it. No request is sent until the iterator's first
            // hasNext.
            client = getClient(applicationName, reqForProxyApp);
        }
        catch (ConnectorException conException) {
            if (log.isErrorEnabled()) {
                log.error("Error occured while getting the client for iterate with partition " + partition.getObjectType() + " aggregation");
            }
            throw conException;
        }
        catch (Exception exception) {
            throw handleException("while initiating with partition " + partition.getObjectType() + " aggregation", exception);
        }

        //records are requested from the gateway in blocks of this size
        String recordToRetrieve = (String) getTargetApplication().getAttributeValue(BLOCK_SIZE);
        int blocksize;
        // The block size comes from the target application here. parseInt throws an unchecked
        // NumberFormatException for non-numeric values, and that exception escapes without being
        // wrapped.
        if (recordToRetrieve != null) {
            blocksize = Integer.parseInt(recordToRetrieve);
        } else {
            blocksize = DEFAULT_BLOCK_SIZE;
        }
        Map options = new HashMap<String, Object>();
        // These two entries make the iterator use the IteratePartitions endpoint and send the
        // partition as JSON on the first request.
        options.put(PARAMETER_AGGREGATION_TYPE, "partition");
        options.put(PARAMETER_PARTITION, partition);
        // The filter is null because the partition itself bounds the data.
        CloudBridgeIterator iterator = new CloudBridgeIterator(targetApplication, schema, client, null, options, blocksize);
        if (log.isDebugEnabled()) {
            log.debug("Iteration initiated...");
        }

        return iterator;
    }

    /**
     * @throws ConnectorException -  error while getting a client to talk to a connector proxy
     * @return
     */
    @Override
    public CloseableIterator<ResourceObject> iterateObjects(String objectType, Filter filter, Map<String,Object> options) throws ConnectorException {
        // The filter variant aggregates a whole object type. The filter and options are sent only
        // with the first page request.
        String applicationName = null;
        boolean reqForProxyApp = false;


        //The target application object is required to perform the iterateObjects operation
        // because the application needs to be synced to the iai-api gw before any objects
        //can be returned to the aggregator.
        Application targetApplication = getTargetApplication();
        if (targetApplication == null){
            throw new UnsupportedOperationException("iterateObjects() method is not supported");
        }
        reqForProxyApp = true;
        applicationName = targetApplication.getName();
        if (log.isInfoEnabled()) {
            log.info("Performing iteration...");
        }

        // The iterator adds multiGroupAttr to this map for multi-group types, so a map supplied by
        // the caller is modified.
        if (options == null) {
            options = new HashMap<String, Object>();
        }

        Schema schema = targetApplication.getSchema(objectType);
        CIBRestClient client = null;
        try {
            client = getClient(applicationName, reqForProxyApp);
        }
        catch (ConnectorException conException) {
            if (log.isErrorEnabled()) {
                log.error("Error occured while initiating " + objectType + " aggregation", conException);
            }
            throw conException;
        }
        catch (Exception exception) {
            throw handleException("while initiating " + objectType + " aggregation", exception);
        }

        //records are requested from the gateway in blocks of this size
        String recordToRetrieve = (String) getApplication().getAttributeValue(BLOCK_SIZE);
        // Unlike the partition variant, the block size here comes from the connector's own
        // application, not the target application.
        int blocksize;
        if (recordToRetrieve != null) {
            blocksize = Integer.parseInt(recordToRetrieve);
        } else {
            blocksize = DEFAULT_BLOCK_SIZE;
        }
        // The caller must close the iterator, because close sends stopAggregation to the gateway.
        CloudBridgeIterator iterator = new CloudBridgeIterator(targetApplication, schema, client, filter, options, blocksize);
        if (log.isDebugEnabled()) {
            log.debug("Iteration initiated...");
        }

        return iterator;
    }

    /**
     * @throws ConnectorException -  error while getting a client to talk to a connector proxy
     * @return
     */
    public Schema discoverSchema(String objectType, Map<String,Object> options) throws ConnectorException {
        // The gateway discovers the schema and returns it as XML, which is parsed locally.
        Application targetApplication = getTargetApplication();
        Schema schema = null;
        String applicationName = null;
        boolean reqForProxyApp = false;
        String result = null;
        RequestObject reqObj = getRequestObject();

        if (targetApplication == null) {
            throw new UnsupportedOperationException("discoverSchema() method is not supported");
        }
        reqForProxyApp = true;
        applicationName = targetApplication.getName();


        // The objectType must be non-null, because URLEncoder.encode throws on null. The options
        // string is appended after the "&".
        StringBuilder queryParam = new StringBuilder();
        try
        {
            queryParam.append(PARAMETER_OBJECT_TYPE);
            queryParam.append("=");
            queryParam.append(URLEncoder.encode(objectType, "UTF-8"));

        }
        catch(UnsupportedEncodingException e)
        {
            log.error("Unsupported encoding exception :-" + e.getMessage());
        }
        if (options != null && options.size()>0) {
            queryParam.append("&");
            queryParam.append(reqObj.buildStringFromOptionMap(options));
        }
        try{
            CIBRestClient client = getClient(applicationName, reqForProxyApp);
            Object response = null;
            response = client.get("DiscoverSchema", null, queryParam.toString());
            // Only a String response is parsed as XML into a Schema. Any other response type
            // leaves the schema null.
            if (response != null && response instanceof String){
                result = response.toString();
                log.debug("getObject result :- " + result);
                schema = (Schema) BranoBexObject.parseXml(null, (String)response);
            }
        }
        catch (ConnectorException conException) {
            if (log.isErrorEnabled()) {
                log.error("Error occured while discovering " + objectType + " schema", conException);
            }
            throw conException;
        }
        catch (Exception exception) {
            throw handleException("while discovering " + objectType + " schema", exception);
        }

        return schema;
    }

    /**
     * Autheticate the identity
     * @throws ConnectorException
     * @throws ObjectNotFoundException
     * @throws AuthenticationFailedException
     * @throws ExpiredPasswordException
     */
    public ResourceObject authenticate(String username, String password) throws ConnectorException, ObjectNotFoundException, AuthenticationFailedException, ExpiredPasswordException {
        // The username and password are posted in the request body to the target's Authenticate
        // resource. The response map becomes the authenticated ResourceObject.
        Application targetApplication = getTargetApplication();
        String applicationName = null;
        boolean reqForProxyApp = false;
        ResourceObject obj = null;

        //The target application object is required to perform the getObject operation
        // because the application needs to be synced to the iai-api gw before any objects
        //can be returned to the aggregator.  This will be used to send to the connector proxy.
        if (targetApplication == null){
            throw new UnsupportedOperationException("authenticate() method is not supported");
        }

        reqForProxyApp = true;
        applicationName = targetApplication.getName();
        try{
            CIBRestClient client = getClient(applicationName, reqForProxyApp);
            Object response = null;
            // The map keys "userName" and "password" form the request body, so their spelling must
            // match what the gateway reads.
            Map authMap = new HashMap();
            authMap.put("userName", username);
            authMap.put("password", password);
            response = client.post("Authenticate", null, null, null, authMap);
            // A null or non-map response is not treated as an authentication failure. It becomes a
            // generic ConnectorException.
            if (response != null && response instanceof Map ) {
                obj = getResourceObjectFromMap((Map)response);
                if (log.isDebugEnabled()) {
                    log.debug("Authenticate result :- ");
                    log.debug(obj.toXml());
                }
            }
            else {
                if (log.isErrorEnabled()) {
                    log.error("Error occured while reconstructing the ResourceObject");
                }
                throw new ConnectorException("Error occured while reconstructing the ResourceObject");
            }
        }
        catch (ExpiredPasswordException epException) {
            if (log.isErrorEnabled()) {
                log.error("Error occured during pass through authentication", epException);
            }
            throw epException;
        }
        catch (ConnectorException connectorException) {
            if (log.isErrorEnabled()) {
                log.error("Error occured while performing pass through authentication for user " + username, connectorException);
            }
            throw connectorException;
        }
        catch (Exception exception) {
            // Other exceptions are mapped by handleException to network-specific messages or to
            // their own message.
            throw handleException("while performing pass through authentication for user ", exception);
        }

        return obj;
    }

    /**
     * take the passcode as the param instead of the string password
     * @param username
     * @param passcode
     * @return
     * @throws ConnectorException
     * @throws ObjectNotFoundException
     * @throws AuthenticationFailedException
     * @throws ExpiredPasswordException
     */
    public ResourceObject authenticate(String username, Map<String, Object> passcode) throws ConnectorException, ObjectNotFoundException, AuthenticationFailedException, ExpiredPasswordException {

        // This variant differs only in the body: it sends the passcode map under "passcode"
        // instead of a password string.
        Application targetApplication = getTargetApplication();
        String applicationName = null;
        boolean reqForProxyApp = false;
        ResourceObject obj = null;

        //The target application object is required to perform the getObject operation
        // because the application needs to be synced to the iai-api gw before any objects
        //can be returned to the aggregator.  This will be used to send to the connector proxy.
        if (targetApplication == null){
            throw new UnsupportedOperationException("authenticate() method is not supported");
        }

        reqForProxyApp = true;
        applicationName = targetApplication.getName();
        try{
            CIBRestClient client = getClient(applicationName, reqForProxyApp);
            Object response = null;

            Map authMap = new HashMap();
            authMap.put("userName", username);
            // The passcode map is nested as-is in the body, so its structure is serialized by the
            // client.
            authMap.put("passcode",passcode);

            response = client.post("Authenticate", null, null, null, authMap);

            if (response != null && response instanceof Map ) {
                obj = getResourceObjectFromMap((Map)response);
                if (log.isDebugEnabled()) {
                    log.debug("Authenticate result :- ");
                    log.debug(obj.toXml());
                }
            }
            else {
                if (log.isErrorEnabled()) {
                    log.error("Error occured while reconstructing the ResourceObject");
                }
                throw new ConnectorException("Error occured while reconstructing the ResourceObject");
            }
        }
        catch (ExpiredPasswordException epException) {
            if (log.isErrorEnabled()) {
                log.error("Error occured during pass through authentication", epException);
            }
            throw epException;
        }
        catch (ConnectorException connectorException) {
            if (log.isErrorEnabled()) {
                log.error("Error occured while performing pass through authentication for user " + username, connectorException);
            }
            throw connectorException;
        }
        catch (Exception exception) {
            throw handleException("while performing pass through authentication for user ", exception);
        }
        return obj;
    }

    /**
     * Provision a provisioning plan.
     * USES CONNECTOR PROXY ON IAI-API
     * @param plan
     * @return
     * @throws ConnectorException
     * @throws GeneralException
     */
    @Override
    public ProvisioningResult provision(ProvisioningPlan plan) throws ConnectorException, GeneralException {
        // provision sends the whole plan to the Users or Groups resource of the target. The
        // returned plan and result are then merged into the original plan object.
        Application targetApplication = getTargetApplication();
        String applicationName = null;
        boolean reqForProxyApp = false;
        ProvisioningResult result;
        Object response = null;

        // The plan is logged through getLoggingPlan before the target check, so this also happens
        // when the operation is unsupported.
        log.debug("Provision plan is: " + getLoggingPlan(plan).toXml());

        if (targetApplication == null){
            throw new UnsupportedOperationException("provision() method is not supported");
        }
        reqForProxyApp = true;
        applicationName = targetApplication.getName();

        try{
            CIBRestClient client = getClient(applicationName, reqForProxyApp);

            //only the first request of the plan is inspected
            List requests = plan.getAllRequests();
            ProvisioningPlan.AbstractRequest req = null;
            Iterator it = requests.iterator();
            // An empty request list leaves req null, which is rejected below as an invalid plan.
            if (it.hasNext()) {
                req = (ProvisioningPlan.AbstractRequest)it.next();
            }

            if (req == null) {
                if (log.isErrorEnabled()) {
                    log.error("Invalid Provisioning Plan:" + plan.toXml());
                }
                throw new ConnectorException("Invalid Provisioning Plan." );
            }

            //Replace comment arguments with their string form to keep the request payload small
            Map commentMap = updatePlanForCommentsBeforeSendingToCG(plan, req);

            String objectType = req.getType();
            String arg = null;
            String value = null;
            // An empty type defaults to account. A type other than account or group is sent to
            // Groups with multiGroupAttr set to the type.
            if (Util.isNullOrEmpty(objectType)) {
                objectType = Application.SCHEMA_ACCOUNT;
            } else if (!Application.SCHEMA_ACCOUNT.equals(objectType) && !Application.SCHEMA_GROUP.equals(objectType)){
                arg = "multiGroupAttr";
                value = objectType;

            }

            // The request's native identity takes precedence. The plan-level identity is used only
            // when the request has none.
            String nativeId = req.getNativeIdentity();
            if (Util.isNullOrEmpty(nativeId)) {
                nativeId = plan.getNativeIdentity();
            }

            if (Application.SCHEMA_ACCOUNT.equals(objectType)) {
                // The full plan map is posted, not just the first request, and nativeId becomes
                // the path segment.
                response = client.post("Users", nativeId, arg, value, plan.toMap());
            } else {
                response = client.post("Groups", nativeId, arg, value, plan.toMap());
            }

            //restore the original comment arguments after sending the plan
            updatePlanForCommentsAfterSendingToCG(plan, req, commentMap);

            // A missing or non-map response becomes a ConnectorException after the comments have
            // been restored.
            if (response == null || !(response instanceof Map)) {
                if (log.isErrorEnabled()) {
                    log.error("Error occured while reconstructing the ResourceObject");
                }
                throw new ConnectorException("Error occured while reconstructing the ResourceObject");
            }

            if (log.isDebugEnabled()) {
                log.debug("Provisioning completed :- ");
            }
            Map fullResult = (Map) response;
            // The top-level ProvisioningResult map becomes the returned result. A missing entry
            // would fail inside getProvisioningResultFromMap and go through handleException.
            Map provResult = (Map) fullResult.get("ProvisioningResult");
            result = getProvisioningResultFromMap(provResult);

            Map provPlan = (Map) fullResult.get("ProvisioningPlan");
            // A new plan is built from the gateway's returned plan map. Its account requests are
            // the ones whose results are filled in next.
            ProvisioningPlan cibPlan = new ProvisioningPlan(provPlan);

            /*
            *  process embedded provision result link within CIB ProvisioningPlan object
            *  to apply Provisioning Result back to the IIQ ProvisioningPlan account requests
            */
            processProvisioningResult(fullResult, cibPlan);

            //update original provisioning plan with responses received from CB
            updateProvisioningPlan(plan, cibPlan);

            //restore the original comment arguments on the updated request
            List updatedRequests = plan.getAllRequests();
            // After updateProvisioningPlan the plan's requests are the gateway's copies, so the
            // comments must be restored on the new first request too.
            if (!Util.isEmpty(updatedRequests)) {
                updatePlanForCommentsAfterSendingToCG(plan, (ProvisioningPlan.AbstractRequest) updatedRequests.get(0), commentMap);
            }

            //apply connector state returned by the gateway
            Map connStateMap = (Map)fullResult.get("connectorStateMap");
            // Connector state from provisioning is stored like the state from reads, after the
            // plan has been updated.
            if (!Util.isEmpty(connStateMap)) {
                if (targetApplication != null) {
                    List encryptedAttrs = targetApplication.getEncryptedAndSecretAttrList();
                    Attributes<String, Object> attrs = targetApplication.getAttributes();
                    attrs.keySet().stream().forEach(
                            key ->
                                    processValue(connStateMap.get(key), key, encryptedAttrs));
                }
                setTargetApplicationConfigAttribute(connStateMap);
            }
        }
        catch (ConnectorException connectorException) {
            if (log.isErrorEnabled()) {
                log.error("Error occured while executing a provisiong request", connectorException);
            }
            throw connectorException;
        } catch (UnknownHostException unknownHostException) {
            if (log.isErrorEnabled()) {
                log.error("Error connecting to the Cloud Gateway" + unknownHostException);
            }
            result = new ProvisioningResult();
            result.setStatus(ProvisioningResult.STATUS_RETRY);
            result.addError("Unknown host: " + unknownHostException.getMessage());
        } catch (ConnectException connectException) {
            if (log.isErrorEnabled()) {
                log.error("Error connecting to the Cloud Gateway" + connectException);
            }
            result = new ProvisioningResult();
            result.setStatus(ProvisioningResult.STATUS_RETRY);
            result.addError(connectException.getMessage());
        }
        catch (Exception exception) {
            // Other failures, including ClassCastException from unexpected response shapes, become
            // ConnectorExceptions via handleException.
            throw handleException("while executing a provisiong request", exception);
        }
        return result;
    }

    /**
     * Process Provisioning Result received from Cloud Identity Bridge
     * and embed them in IIQ ProvisioningPlan account request
     * @param fullResult
     * @param cibPlan
     */
    private void processProvisioningResult(Map<String, Object> fullResult, ProvisioningPlan cibPlan) {
        // Account results are matched to the returned plan's account requests by position: entry i
        // of "accounts" sets the result of account request i. Any failure is logged and swallowed,
        // leaving the remaining results unset.
        try {
            Map planResult = (Map)fullResult.get("ProvisioningPlan");
            List planAccountResult = (List)planResult.get(ACCOUNTS);
            if (planAccountResult != null && planAccountResult.size() > 0) {
                for (int i=0; i<planAccountResult.size(); i++) {
                    Map accountResponse = (Map)planAccountResult.get(i);
                    if (accountResponse != null) {
                        // Entries without a "result" map leave their account request's result
                        // untouched.
                        Map accountResult = (Map)accountResponse.get(RESULT);
                        if (accountResult != null) {
                            ProvisioningResult result = getProvisioningResultFromMap(accountResult);
                            ((ProvisioningPlan.AccountRequest)cibPlan.getAccountRequests().get(i)).setResult(result);
                        }
                    }

                }
            }
        }
        catch (Exception e) {
            log.error("Exception occurred while converting provisioning result from Map to ProvisioningResult object : " + e.getMessage());
        }
    }

    /**
     * Restores the comment arguments that were replaced before sending the plan,
     * putting each comment back as a single-element list.
     * @param plan
     * @param req
     * @param commentMap
     * @throws GeneralException
     */
    private void updatePlanForCommentsAfterSendingToCG(ProvisioningPlan plan, ProvisioningPlan.AbstractRequest req, Map<String, Object> commentMap) throws GeneralException {
        // Example: if the map holds comments -> c1, the "comments" argument, currently c1's string
        // form, is replaced with [c1]. Only the first comment of the original collection is
        // restored.
        if (!Util.isEmpty(commentMap)) {

            Iterator entries = commentMap.entrySet().iterator();
            while (entries.hasNext()) {
                Map.Entry thisEntry = (Map.Entry) entries.next();
                String commentKey = (String)thisEntry.getKey();
                Object commentValue = thisEntry.getValue();
                // The entry is removed before the list is put back, so the argument always ends up
                // as a new single-element list.
                req.getArguments().remove(commentKey);
                /*
                 * Added comments in arguments in account request
                 */
                List commentList = new ArrayList();
                commentList.add((Comment)commentValue);

                req.getArguments().put(commentKey,commentList);
            }
            log.debug("Original provisioningPlan is : " + getLoggingPlan(plan).toXml());
        }
    }


    /**
     * Read provisioning plan for comments
     * and replace each comment collection in Arguments with the string form
     * of its first comment. The replaced comments are returned by argument name.
     * @param plan
     * @param req
     */
    private Map<String, Object> updatePlanForCommentsBeforeSendingToCG(ProvisioningPlan plan, ProvisioningPlan.AbstractRequest req) throws GeneralException, ConnectorException {
        // Only the first element of each collection argument is examined. If it is a Comment, the
        // argument becomes its string form and the Comment is kept under that argument name;
        // otherwise the loop breaks and the collection is sent unchanged.
        Map<String, Object> commentMap = new HashMap<String, Object>();

        Attributes attributes = req.getArguments();
        if (!Util.isEmpty(attributes)) {

            List keyList = attributes.getKeys();
            for (Iterator<String> keys = keyList.iterator(); keys.hasNext(); ) {
                String key = keys.next();
                Object value = attributes.get(key);
                if (value instanceof Collection) {

                    for (Iterator<Object> iter = ((Collection)value).iterator(); iter.hasNext();) {
                        Object commentValue = iter.next();
                        // Example: comments = [c1, c2] becomes comments = c1.toString(), and c2 is
                        // not kept anywhere.
                        if (commentValue instanceof Comment) {
                            commentMap.put(key, commentValue);
                            attributes.remove(key);
                            attributes.put(key,commentValue.toString());
                        }
                        break;
                    }
                }
            }
            // The modified plan is logged only when at least one argument was replaced.
            if (commentMap.size() > 0) {
                log.debug("Modified plan is: " + getLoggingPlan(plan).toXml());
            }
        }
        return commentMap;
    }

    /**
     * Copies the result and the requests of the plan returned by the gateway
     * into the original plan.
     * @param plan
     * @param cibPlan
     */
    private void updateProvisioningPlan(ProvisioningPlan plan, ProvisioningPlan cibPlan) {
        // The plan's result is always overwritten, even with null. Account and object request
        // lists are replaced only when the gateway's plan has them, which makes the original plan
        // refer to the gateway's request objects.
        plan.setResult(cibPlan.getResult());
        List cibAccountRequests = cibPlan.getAccountRequests();
        List cibObjectRequests = cibPlan.getObjectRequests();
        if (cibAccountRequests != null) {
            plan.setAccountRequests(cibAccountRequests);
        }
        if (cibObjectRequests != null) {
            plan.setObjectRequests(cibObjectRequests);
        }
    }

    /**
     * Status checks are not implemented; always returns null
     * when a target application is present.
     * @param id
     * @return
     * @throws ConnectorException
     * @throws GeneralException
     */
    public ProvisioningResult checkStatus(String id) throws ConnectorException, GeneralException {
        // No request is sent. With a target application present, the method returns null.
        Application app = getApplication();
        Application targetApplication = getTargetApplication();
        if (targetApplication == null) {
            throw new UnsupportedOperationException("checkStatus() method is not implemented");
        }
        String applicationName = targetApplication.getName();

        ProvisioningResult result = null;

        return result;
    }


    /**
     * Sync default system attributes to the connector proxies the
     * connection on iai-api.
     * @return
     * @throws Exception
     */
    public boolean syncSystemConfiguration() throws Exception {
        // The global system configuration is serialized as XML and posted to the bridge. Returns
        // true only after the post completes without an exception.
        boolean result = false;

        //sync SystemConfigWithIAI to external CGW
        Application app = getApplication();
        try {
            // This call uses the base URL without a Targets path. The application name is ignored
            // when reqForProxyApp is false.
            CIBRestClient client = getClient(app.getName(), false);
            String configObject = Configuration.getSystemConfig().toXml();

            if (log.isDebugEnabled()) {
                log.debug("Printing SystemConfig Object");
                log.debug(configObject);
            }

            client.post("SystemConfig", configObject);

            //if no error from CG syncSystemConfiguration is successful
            result = true;
            if (log.isInfoEnabled()) {
                log.debug("SystemConfiguration synced successfully");
            }
        }
        catch (Exception e) {
            if (log.isErrorEnabled()) {
                log.error("Exception occured while syncing SystemConfiguration Object :-" + e.getMessage(), e);
            }
            throw e;
        }
        return result;
    }

    /**
     * Push the app object being used to perform operations
     * on the IT Role to the proxy connector gateway running on iai-api
     * @return
     * @throws Exception
     */
    public boolean syncApplicationObject(Application appToSync) throws Exception {
        // The passed Application object is modified: ProxyApplication is removed and encrypted
        // attributes are replaced by decrypted values before the object is serialized, so callers
        // that keep using it see those changes.
        boolean result = false;

        if (appToSync == null) {
            return result;
        }

        try {
            CIBRestClient client = getClient(appToSync.getName(), true);

            // Remove unwanted attribtues from the Application object
            appToSync.removeAttribute("ProxyApplication");

            // The application is logged before decryption, so the debug output holds the encrypted
            // values.
            if (log.isDebugEnabled()) {
                log.debug("Syncing Application Object");
                logApplication(appToSync);
            }

            // Decrypt passwd values
            decryptSecrets(appToSync);

            String applicationType = appToSync.getType();
            String applicationName = appToSync.getName();
            if (log.isDebugEnabled()) {
                log.debug("Syncing APPLICATION : " + applicationType + ", Application name : " + applicationName);
            }

            // The XML is produced after decryptSecrets, so the posted definition contains the
            // decrypted values.
            String appDataToSync = appToSync.toXml();

            client.post("TargetDefinition", appDataToSync);
            result = true;

            if (log.isInfoEnabled()) {
                log.info("Application " + appToSync.getName() + " synced successfully");
            }
        }
        catch (Exception e) {
            if (log.isErrorEnabled()) {
                log.error("Exception occured while syncing Application " + appToSync.getName() +  "  :-" + e.getMessage(), e);
            }
            throw e;
        }

        return result;
    }

    @Untraced
    private void decryptSecrets(Application app) {
        // Every top-level attribute goes through processValue and is written back with
        // setAttribute. Only strings whose attribute name is in the encrypted-and-secret list get
        // decrypted.
        List<String> encryptedAttrs = app.getEncryptedAndSecretAttrList();
        Attributes<String, Object> attrs = app.getAttributes();
        for (String key : attrs.getKeys()) {
            Object val = attrs.get(key);
            app.setAttribute(key, processValue(val, key, encryptedAttrs));
        }
    }

    @Untraced
    private <T> T processValue(T value, String name, List<String> encryptedAttrs) {
        // processValue dispatches by type. Strings are decrypted when their own name is listed.
        // Lists and maps are walked recursively and modified in place. Other types and nulls are
        // returned unchanged.
        if (value == null) {
            return null;
        } else if (value instanceof String) {
            // Example: if forestAdminPassword is listed, domainSettings = [{forestAdminPassword:
            // <encrypted>}] has the nested value decrypted, because the map key becomes the name
            // for that string.
            return (T) processString((String) value, name, encryptedAttrs);
        } else if (value instanceof List) {
           return (T) processList((List) value, encryptedAttrs);
        } else if (value instanceof Map) {
           return (T) processMap((Map) value, encryptedAttrs);
        } else {
            return value;
        }
    }

    @Untraced
    private String processString(String value, String name, List<String> encryptedAttrs) {
        // When decryption fails, the error is logged and the original value is kept. The value is
        // registered as sensitive either way.
        if (encryptedAttrs.contains(name)) {
            try {
                value = getDecryptedAttributeValue(value);
            } catch (Throwable t) {
                log.error("Error decrypting '" + name + "' attribute value.", t);
            }
            // addSensitiveValue runs for every listed attribute, so the value is registered with
            // LogContext even after a failed decryption.
            LogContext.addSensitiveValue(value);
        }
        return value;
    }

    @Untraced
    private List processList(List list, List<String> encryptedAttrs) {
        // List elements are processed with a null name, so strings directly inside a list are
        // never decrypted. Maps nested in the list use their own keys.
        for (int i = 0; i < list.size(); i++) {
            list.set(i, processValue(list.get(i), null, encryptedAttrs));
        }
        return list;
    }

    @Untraced
    private Map processMap(Map<String, Object> map, List<String> encryptedAttrs) {
        // Replacing the value of an existing key during keySet iteration is not a structural
        // change, so the loop continues over the same map.
        for (String key : map.keySet()) {
            Object value = map.get(key);
            map.put(key, processValue(value, key, encryptedAttrs));
        }
        return map;
    }

    /**
     * Rules are global to the bridge, so they are posted to the base URL without any target path.
     * A null rule returns false without contacting the gateway.
     */
    public boolean syncRuleObject(Rule rule) throws Exception {
        boolean result = false;
        if (rule == null) {
            return result;
        }

        try {
            // The null name is never used, because reqForProxyApp is false.
            CIBRestClient client = getClient(null, false);
            String ruleDataToSync = rule.toXml();

            if (log.isDebugEnabled()) {
                log.debug("Syncing Rule");
                log.debug(ruleDataToSync);
            }

            client.post("RuleDefinition", ruleDataToSync);
            result = true;

            if (log.isInfoEnabled()) {
                log.info("Rule " + rule.getName() + " synced successfully");
            }
        }

        catch (Exception e) {
            if (log.isErrorEnabled()) {
                log.error("Exception occured while syncing Rule " + rule.getName() +  " :-" + e.getMessage(), e);
            }
            throw e;
        }

        return result;
    }


    private ResourceObject getResourceObjectFromMap(Map<String, Object> objMap) {
        // fromMap copies the generic fields. The two special entries below are handled explicitly
        // afterwards.
        ResourceObject obj = new ResourceObject();
        obj.fromMap(objMap);
        // directPermissions arrives as a list of maps and is replaced with Permission objects,
        // overriding whatever fromMap stored under that name.
        if ((objMap.get("directPermissions")) != null) {
            obj.setAttribute("directPermissions", convertListToPermission((List)objMap.get("directPermissions")));
        }
        // finalUpdate must be a Boolean if present; other types fail the cast.
        Boolean finalUpdate =  (Boolean)objMap.get("finalUpdate");
        if (finalUpdate != null ) {
            obj.setFinalUpdate(finalUpdate);
        }

        return obj;
    }
    private List<Permission> convertListToPermission(List<Map<String, String>> permissions) {
        // Each map supplies target, rights and annotation as Strings. The list must contain only
        // maps, and a null list throws.
        List _lPermissions = new ArrayList();
        for (int i=0; i<permissions.size(); i++) {
            Map map = (Map)permissions.get(i);
            Permission per = new Permission();
            per.setTarget((String)map.get("target"));
            per.setRights((String)map.get("rights"));
            per.setAnnotation((String)map.get("annotation"));
            _lPermissions.add(per);
        }
        return _lPermissions;
    }
    private Partition getPartitionObjectFromMap(Map<String, Object> objMap) {
        // Partition fields are copied from the parsed JSON. "size" must be an Integer for the
        // cast.
        Partition partition = new Partition();
        partition.setName((String)objMap.get("name"));
        partition.setSize((Integer)objMap.get("size"));
        partition.setObjectType((String)objMap.get("objectType"));
        partition.setOriginalXml((String)objMap.get("originalXml"));

        // The "attributes" map, possibly null, is wrapped in an Attributes object.
        Map attrObject = (Map)objMap.get("attributes");
        Attributes attributes = new Attributes(attrObject);
        partition.setAttributes(attributes);

        return partition;
    }

    private ProvisioningResult getProvisioningResultFromMap(Map<String, Object> objMap) {
        // The result's status, request ID and target integration are copied even when null.
        // retryInterval is copied only when present.
        ProvisioningResult result = new ProvisioningResult();

        String targetIntegration = (String)objMap.get("targetIntegration");
        String status = (String)objMap.get("status");
        String requestID = (String)objMap.get("requestID");
        Integer retryInterval = (Integer)objMap.get("retryInterval");

        // A warning becomes a Warn message only when both warning_msg and warning_type are
        // non-empty. The type value decides inclusion but not the message type.
        if (objMap.get("warnings") != null) {

            List warningMapList = new ArrayList();
            List warnings = new ArrayList();
            warningMapList = (List)objMap.get("warnings");


            for (Iterator iterator = warningMapList.iterator(); iterator.hasNext();) {
                Map warnMap = (Map)iterator.next();
                String warnMsg = (String) warnMap.get("warning_msg");
                String warnType = (String) warnMap.get("warning_type");
                if (Util.isNotNullOrEmpty(warnMsg) && Util.isNotNullOrEmpty(warnType)) {
                    // warnings are always reported with type Warn
                    Message msg = new Message(Message.Type.Warn, warnMsg, new Object[0]);
                    warnings.add(msg);
                }
            }
            if (!Util.isEmpty(warnings)) {
                result.setWarnings(warnings);
            }
        }

        // Errors follow the same rule: both error_msg and error_type must be non-empty, and every
        // kept entry becomes an Error message.
        if (objMap.get("errors") != null) {

            List errorMapList = new ArrayList();
            List errors = new ArrayList();
            errorMapList = (List)objMap.get("errors");

            for (Iterator iterator = errorMapList.iterator(); iterator.hasNext();) {
                Map errorMap = (Map)iterator.next();
                String errMsg = (String) errorMap.get("error_msg");
                String errType = (String) errorMap.get("error_type");
                if (Util.isNotNullOrEmpty(errMsg) && Util.isNotNullOrEmpty(errType)) {
                    // errors are always reported with type Error
                    Message msg = new Message(Message.Type.Error, errMsg, new Object[0]);
                    errors.add(msg);
                }
            }
            if (!Util.isEmpty(errors)) {
                result.setErrors(errors);
            }
        }

        // An embedded resourceObject map is converted with the same rules as the objects returned
        // from reads.
        Map object = (Map)objMap.get("resourceObject");
        if (object != null ) {
            ResourceObject resObject = getResourceObjectFromMap(object);
            result.setObject(resObject);
        }
        result.setTargetIntegration(targetIntegration);
        result.setStatus(status);
        result.setRequestID(requestID);

        if (retryInterval != null) {
            result.setRetryInterval(retryInterval);
        }
        return result;
    }

    private void setTargetApplicationConfigAttribute (Map<String, Object> appConfigMap) {
        String key;
        // Each key is stored separately. Only the key "schemaPropertyMappings", in any case, is
        // converted to SCIM mapping objects first; all other values are stored as received.
        for(Iterator iterator = appConfigMap.keySet().iterator(); iterator.hasNext(); )
        {

            key = (String)iterator.next();
            if (key.equalsIgnoreCase("schemaPropertyMappings")) {

                setScimSchemaPropertyMapping(key, appConfigMap.get(key));
            }
            else {
                setConnectorState(key, appConfigMap.get(key));

            }

        }

            // saveConnectorState runs once, after all keys are set, even if some set calls stored
            // nothing.
            saveConnectorState();
    }

    public void setScimSchemaPropertyMapping(String key, Object schemaMapping) {
        // The value must be a list of maps. Each map becomes a SchemaPropertyMapping.
        List schemaPropertyMappings = (List)schemaMapping;
        log.info("Schema property mapping json "+schemaMapping);
        // An empty or null list stores nothing under this key, so any earlier state for it
        // remains.
        if (!branobex.tools.Util.isEmpty(schemaPropertyMappings)) {

            List schemaPropertyMappingList = new ArrayList();
            for(Iterator iterator = schemaPropertyMappings.iterator(); iterator.hasNext(); ) {
                Map schemaMap = (Map) iterator.next();
                SchemaPropertyMapping schemaPropertyMapping = scimSchemaPropertyMappingFromMap(schemaMap);
                schemaPropertyMappingList.add(schemaPropertyMapping);
            }

            // The key is stored with the case the gateway used, not a normalized form.
            setConnectorState(key, schemaPropertyMappingList);

        }
    }

    public SchemaPropertyMapping scimSchemaPropertyMappingFromMap(Map<String, Object> schemaPropMap) {
        SchemaPropertyMapping schemaP = new SchemaPropertyMapping();
        // Only the urn and the optional attributeMappingList are read from the map. An empty list
        // leaves the attribute mappings unset.
        schemaP.setUrn((String)schemaPropMap.get("urn"));


        if (schemaPropMap.containsKey("attributeMappingList")) {

            List attributeMappingList = (List) schemaPropMap.get("attributeMappingList");
            if (!Util.isEmpty(attributeMappingList)) {
                List attributeMappings = new ArrayList();

                for (Iterator iterator = attributeMappingList.iterator(); iterator.hasNext(); ) {
                    Map attrMap = (Map) iterator.next();
                    AttributePropertyMapping attrMapping = scimAttributePropertyMappingFromMap(attrMap);
                    attributeMappings.add(attrMapping);
                }
                schemaP.setAttributeMappingList(attributeMappings);


            }
        }

        return schemaP;
    }

    public AttributePropertyMapping scimAttributePropertyMappingFromMap(Map<String, Object> attrMap) {
        AttributePropertyMapping  attributePropertyMapping  = new AttributePropertyMapping();

        // Mappings nest: childAttributeMappingList entries are converted by this same method, to
        // any depth the gateway sends.
        attributePropertyMapping.setName((String)attrMap.get("name"));
        if (attrMap.get("childAttributeMappingList") != null) {
            List childAttrMap = (List) attrMap.get("childAttributeMappingList");
            if (!Util.isEmpty(childAttrMap)) {
                List childAttrPropMappingList = new ArrayList();
                for(Iterator iterator = childAttrMap.iterator(); iterator.hasNext(); )
                {
                    Map childAttr = (Map) iterator.next();
                    AttributePropertyMapping  childAttrMapping  = scimAttributePropertyMappingFromMap(childAttr);
                    childAttrPropMappingList.add(childAttrMapping);
                }
                attributePropertyMapping.setChildAttributeMappingList(childAttrPropMappingList);


            }
        }

        // getter, setter and property are set only when their keys exist, so absent keys keep the
        // defaults of AttributePropertyMapping.
        if (attrMap.containsKey("getter")) {
            attributePropertyMapping.setGetter((String)attrMap.get("getter"));
        }
        if (attrMap.containsKey("setter")) {
            attributePropertyMapping.setSetter((String)attrMap.get("setter"));
        }

        if (attrMap.containsKey("property")) {
            attributePropertyMapping.setProperty((String)attrMap.get("property"));
        }

        return attributePropertyMapping;
    }

    /**
     * Reads the link attributes listed in the application's getObject metadata
     * for an account, so they can be passed along with the lookup.
     * Returns an empty map when nothing is configured or found.
     * @param identity
     * @param objectType
     * @param application
     * @return
     */
    private Map<String, Object> fetchGetObjectMetadata(String identity, String objectType, Application application) {
        // Link attributes are loaded only for account lookups, when the application's
        // getObjectMetaData map lists them. Any failure is logged as a warning, and the lookup
        // proceeds with no metadata.
        Map metaData = null;
        try {
            if (application != null && !Util.isEmpty((Map) application.getAttributeValue(GET_OBJECT_METADATA))) {
                Map getObjectMetaData = (Map) application.getAttributeValue(GET_OBJECT_METADATA);
                // Example: with getObjectMetaData = {linkAttributes: [a1]} and type account, the
                // link for this identity is queried for a1. A group type skips the query.
                if (Application.SCHEMA_ACCOUNT.equals(objectType) && getObjectMetaData.containsKey(LINK_ATTRIBUTES)
                        && !Util.isEmpty(Util.otol(getObjectMetaData.get(LINK_ATTRIBUTES)))) {
                    Map searchAttributes = new HashMap<String, Object>();
                    searchAttributes.put("nativeIdentity", identity);
                    searchAttributes.put("application", application);
                    // The search matches the link by native identity and application, and requests
                    // only the listed attributes.
                    metaData = getConnectorServices().getAttributes(Link.class, searchAttributes,
                            Util.otol(getObjectMetaData.get(LINK_ATTRIBUTES)));
                }
            }
        } catch (Exception ex) {
            log.warn("Unable to check or add requested metadata " + ex.getMessage());
        }
        // An empty result gives Collections.emptyMap(), which getObject only reads through putAll.
        return Util.isEmpty(metaData) ? Collections.emptyMap() : metaData;
    }

    /**
     * CloudBridgeIterator pulls records page by page from the gateway. The first request carries
     * the filter, options or partition; later requests carry only the paging and the cookies saved
     * from the latest response.
     */
    protected class CloudBridgeIterator extends AbstractObjectIterator<ResourceObject> {

        /**
         * This is the connector's shared client, so cookies added here apply to that one instance.
         */
        private CIBRestClient _client;
        Map<String, Object> _options;
        Filter _filter;
        private Iterator<Map<String, Object>> _iterator;
        /**
         * _aggInProcess becomes true after the first non-empty page. From then on, requests send
         * cookies and paging only.
         */
        private boolean _aggInProcess;
        /**
         * _aggComplete is set when a page is shorter than the block size, and no further requests
         * are made after it.
         */
        private boolean _aggComplete;
        private String _aggToken;
        /**
         * _resCookies holds the cookies from the latest response. They are resent before each
         * follow-up request and before stopAggregation.
         */
        private List _resCookies;
        private int _blockSize;
        /**
         * _pageNo starts at 0, is sent as startIndex, and increases by one per fetch, so
         * startIndex counts pages rather than records.
         */
        private int _pageNo;
        private String _objectType;
        private String _resourceUrl;
        /**
         * _partition is set only for partition aggregation. The partition fetch logs it on every
         * request.
         */
        Partition _partition;
        private Application _targetApplication;

        public CloudBridgeIterator(Application targetApplication, Schema schema, CIBRestClient client, Filter filter, Map<String,Object> ops, int blockSize) {
            super(schema);
            _targetApplication = targetApplication;
            _client = client;
            _filter = filter;
            _options = ops;
            _aggInProcess  = false;
            _aggToken = null;
            _aggComplete = false;
            _resCookies = null;
            _blockSize = blockSize;
            _pageNo = 0;
            _objectType = schema.getObjectType();
            // The partition is taken from the options only when aggregationType is exactly
            // "partition".
            if (ops.get("aggregationType") != null && ops.get("aggregationType").toString().equals("partition")) {
                _partition = (Partition) ops.get("partition");
            }

            // Accounts page through Users and groups through Groups. Any other non-empty type
            // pages through Groups, with multiGroupAttr added to the shared options map.
            if (_objectType.equals(Application.SCHEMA_ACCOUNT)) {
                _resourceUrl = "Users";
            } else if (_objectType.equals(Application.SCHEMA_GROUP)) {
                _resourceUrl = "Groups";
            } else if (Util.isNotNullOrEmpty(_objectType)) {
                _resourceUrl = "Groups";
                _options.put(PARAMETER_MULTIGROUP_ATTR, _objectType);
            }

        }

        @Override
        public boolean hasNext() {
            // The first call fetches page 0. Later calls fetch the next page only when the current
            // one is used up, so calling hasNext repeatedly without next does not skip records.
            boolean hasMore = false;
            if (_iterator == null) {
                // The choice between partition and filter fetching depends only on the
                // aggregationType option set by iterateObjects.
                if (_options.get("aggregationType") != null && _options.get("aggregationType").toString().equals("partition")) {
                    _iterator =  checkForMoreDataWithPartition(_pageNo);
                } else {
                    _iterator =  checkForMoreData(_pageNo);
                }

                // The page counter advances even when the fetch returns nothing.
                _pageNo++;
                if (_iterator !=null && _iterator.hasNext()){
                    _aggInProcess = true;
                    hasMore = true;
                }
            }
            else {
                // Example: blockSize 50 and 100 records fetch pages 0 and 1 in full, then page 2
                // returns empty. That sets _aggComplete, and hasNext returns false.
                if (!_iterator.hasNext()) {
                    if (_options.get("aggregationType") != null && _options.get("aggregationType").toString().equals("partition")) {
                        _iterator =  checkForMoreDataWithPartition(_pageNo);
                    } else {
                        _iterator =  checkForMoreData(_pageNo);
                    }
                    _pageNo++;
                    if (_iterator !=null && _iterator.hasNext()) {
                        hasMore = true;
                    }
                    else {
                        // Once no further page arrives, _aggInProcess is cleared. Because
                        // _aggComplete is set, later fetches return null.
                        _aggInProcess = false;
                    }
                } else {
                    hasMore = true;
                }
            }
            return hasMore;
        }

        /**
         * To add blocksize and pageNo in query string
         * @param queryParam
         * @param blockSize
         * @param pageNo
         */
        private void addBlockSizeAndPageNoToQueryString(StringBuilder queryParam, int blockSize, int pageNo) {
            try
            {
                // startIndex is the page number and count is the _blockSize field. Each name=value
                // pair is URL-encoded as one string.
                queryParam.append(URLEncoder.encode("startIndex="+pageNo, "UTF-8"));
                queryParam.append("&");
                queryParam.append(URLEncoder.encode("count="+_blockSize, "UTF-8"));

            }
            catch(UnsupportedEncodingException e)
            {
                log.error("Unsupported encoding exception :-" + e.getMessage());
            }
        }
        /**
         * To add parameter in query string
         * @param queryParam
         * @param parameter
         */
        private void  addParamToQueryString(StringBuilder queryParam, String parameter, String value) {
            // This mirrors the connector-level helper. The name is appended raw and only the value
            // is encoded.
            try
            {
                queryParam.append(parameter);
                queryParam.append("=");
                queryParam.append(URLEncoder.encode(value, "UTF-8"));

            }
            catch(UnsupportedEncodingException e)
            {
                log.error("Unsupported encoding exception :-" + e.getMessage());
            }
        }

        private String getAggregationTokenFromCookie( List cookies) {
            String token = null;
            // The only caller passes a non-null list. The first cookie named "aggCookie" supplies
            // the token.
            if ( (cookies != null) & (cookies.size() > 0)) {
                for (int i=0; i<cookies.size(); i++) {
                    Cookie cookie = (Cookie)cookies.get(i);
                    if ("aggCookie".equals(cookie.getName())) {
                        token = cookie.getValue();
                        break;
                    }
                }
            }
            return token;
        }

        /**
         * The first request sends paging, the filter and the options. Follow-up requests resend
         * the saved cookies with paging only, so the gateway can continue the same server-side
         * search. Failures become RuntimeExceptions, because hasNext cannot throw checked
         * exceptions.
         */
        private Iterator<Map<String, Object>> checkForMoreData(int pageNo) {
            Object response = null;
            String filterString = null;
            String optString = null;
            StringBuilder queryParam = null;
            Iterator iterator = null;
            RequestObject reqObj = getRequestObject();

            // After a short page, no request is sent and a null iterator is returned.
            if (_aggComplete) {
                return iterator;
            }
            if (_aggInProcess ) {
                try {
                    /*
                     * We need to use the same cookies we got in first request second time onwards also for iterate objects.
                     * As same cookies tells us that need to continue with same request and scenario on server with complete object.
                     */
                    _client.addCookies(_resCookies);

                    queryParam = new StringBuilder();
                    addBlockSizeAndPageNoToQueryString(queryParam, _blockSize, pageNo);

                    response = _client.get(_resourceUrl , null, queryParam.toString());
                }

                catch (Exception e) {
                    throw new RuntimeException(e);
                }

            }
            else {
                // The filter is serialized and parsed back to make sure the request object can
                // read it. If either step throws, Filter.toString() is sent instead.
                if(_filter != null) {
                    //_filter is used, in the add param. so we want to validate if we are building up a correct filter
                    try {
                        filterString = reqObj.buildStringFromFilter(_filter);
                        reqObj.buildFilterFromString(filterString);
                    } catch (Exception e) {
                        filterString = _filter.toString();
                    }
                }
                if (_options != null && _options.size()>0) {
                    optString = reqObj.buildStringFromOptionMap(_options);
                }

                queryParam = new StringBuilder();
                addBlockSizeAndPageNoToQueryString(queryParam, _blockSize, pageNo);
                if (filterString != null) {
                    queryParam.append("&");
                    addParamToQueryString(queryParam, PARAMETER_FILTER, filterString);
                }
                if (optString != null) {
                    queryParam.append("&");
                    queryParam.append(optString);
                }

                try {
                    response = _client.get(_resourceUrl , null, queryParam.toString());
                } catch (Exception e) {
                    throw new RuntimeException(e);
                }
            }
            // Both request paths share getIterator, which saves cookies and connector state from
            // the response.
            iterator = getIterator(response);
            return iterator;
        }

        private Iterator<Map<String, Object>> getIterator(Object response) {
            Iterator iterator = null;
            try {
                // Cookies are captured after every response, so _resCookies always holds the
                // latest set.
                List cookies = _client.getCookies();
                if (cookies != null) {
                    _resCookies = cookies;

                    // The aggregation token is taken only once, from the first response that
                    // carries the cookie.
                    if (_aggToken == null) {
                        _aggToken = getAggregationTokenFromCookie(cookies);
                    }
                }
            }
            catch (Exception e) {
                if (log.isErrorEnabled()) {
                    log.error("Unable to get cookies from the client : ", e);
                }
                throw new RuntimeException(e);
            }

            Map object = null;
            if (response != null ) {
                if (!(response instanceof Map)) {
                    log.error("Invalid getUser response: " + response);
                }
                else {
                    object = (Map) response;
                    List objectData = (List) object.get("data");
                    if (!(objectData instanceof List )) {
                        log.error("Invalid getUser response: " + objectData);
                    }
                    // A page shorter than _blockSize marks the aggregation complete. An exact
                    // multiple of the block size needs one extra empty page to finish.
                    if (objectData.size() < _blockSize) {
                        _aggComplete = true;
                    }
                    iterator = objectData.iterator();
                }
            }

            //apply connector state returned by the gateway
            Map connStateMap = (object != null) ? (Map) object.get("connectorStateMap") : null;
            // Connector state and delta-aggregation data are handled as alternatives per page:
            // deltaAggregation is saved only when the same response has no connector state.
            if (!Util.isEmpty(connStateMap)) {
                if (_targetApplication != null) {
                    List encryptedAttrs = _targetApplication.getEncryptedAndSecretAttrList();
                    Attributes<String, Object> attrs = _targetApplication.getAttributes();
                    attrs.keySet().stream().forEach(
                            key ->
                                    processValue(connStateMap.get(key), key, encryptedAttrs));
                }
                setTargetApplicationConfigAttribute(connStateMap);
            } else {
                Map deltaAggMap = (object != null) ? (Map) object.get("deltaAggregation") : null;
                if (!Util.isEmpty(deltaAggMap)) {
                    //Save deltaAggregation map to targetApp attribute
                    Application targetApp = getTargetApplication();
                    // The delta map is set as an attribute of the target application. This method
                    // does not save it to the connector state.
                    targetApp.setAttribute("deltaAggregation", deltaAggMap);
                }
            }

            return iterator;
        }

        /**
         * Partition pages go to the IteratePartitions resource. The first request sends
         * aggregationType=partition and the partition as JSON, and later requests rely on the
         * cookies.
         */
        private Iterator<Map<String, Object>> checkForMoreDataWithPartition(int pageNo) {
            Object response = null;
            StringBuilder queryParam = new StringBuilder();
            Iterator iterator = null;

            if (_aggComplete) {
                return iterator;
            }
            // Follow-up pages resend the saved cookies so that the gateway continues the same
            // partition search.
            if (_aggInProcess ) {
                try {
                    /*
                     * We need to use the same cookies we got in first request second time onwards also for iterate objects.
                     * As same cookies tells us that need to continue with same request and scenario on server with complete object.
                     */
                    _client.addCookies(_resCookies);
                    if (!Util.isEmpty(_resCookies)) {
                        log.debug("resCookies is: " + _resCookies.toString());
                    }

                    queryParam = new StringBuilder();
                    addBlockSizeAndPageNoToQueryString(queryParam, _blockSize, pageNo);

                    log.debug("Aggregation started at " + Calendar.getInstance().getTime() + " for Page # " + pageNo + " of PARTITION: " + _partition.toXml());

                    response = _client.get("IteratePartitions", null, queryParam.toString());

                    log.debug("Aggregation completed at " + Calendar.getInstance().getTime() + " for Page # " + pageNo + " of PARTITION: " + _partition.toXml());
                }

                catch (Exception e) {
                    throw new RuntimeException(e);
                }

            }
            else {
                addBlockSizeAndPageNoToQueryString(queryParam, _blockSize, pageNo);
                queryParam.append("&");
                addParamToQueryString(queryParam, PARAMETER_AGGREGATION_TYPE, "partition");
                queryParam.append("&");
                // The partition from the options is serialized to JSON and URL-encoded as one
                // parameter value.
                addParamToQueryString(queryParam, PARAMETER_PARTITION, ((Partition)_options.get("partition")).toJSONString());

                try {
                    log.debug("Aggregation started at " + Calendar.getInstance().getTime() + " for Page # " + pageNo + " of PARTITION: " + _partition.toXml());

                    response = _client.get("IteratePartitions", null, queryParam.toString());

                    log.debug("Aggregation completed at " + Calendar.getInstance().getTime() + " for Page # " + pageNo + " of PARTITION: " + _partition.toXml());
                } catch (Exception e) {
                    throw new RuntimeException(e);
                }
            }
            iterator = getIterator(response);
            return iterator;
        }

        /**
         * stopAggregation sends stopAggregation=true with the saved cookies. The resource is
         * IteratePartitions for partition aggregation and otherwise the object type's resource.
         * Errors are logged and a null response is returned, so close never fails.
         */
        private Object stopAggregation() {
            Object response = null;
            try {
                _client.addCookies(_resCookies);
                // The endpoint depends only on the aggregation type: the account and non-account
                // branches send the same requests.
                if (Application.SCHEMA_ACCOUNT.equals(_objectType)) {
                    if (_options.get("aggregationType") != null && _options.get("aggregationType").toString().equals("partition")) {
                        response = _client.get("IteratePartitions" , null, "stopAggregation", "true");
                    } else {
                        response = _client.get(_resourceUrl , null, "stopAggregation", "true");
                    }
                } else {
                    if (_options.get("aggregationType") != null && _options.get("aggregationType").toString().equals("partition")) {
                        response = _client.get("IteratePartitions" , null, "stopAggregation", "true");
                    } else {
                        response = _client.get(_resourceUrl , null, "stopAggregation", "true");
                    }
                }

            }
            catch (ConnectorException connectorException) {
                if (log.isErrorEnabled()) {
                    log.error("Error occured while attempting to stop aggregation", connectorException);
                }
                // not throwing exception
            }
            catch (Exception exception) {
                // not throwing exception
                handleException("while attempting to stop aggregation", exception);
            }
            // handleException is called only for its logging, and its result is discarded, so stop
            // failures do not propagate.
            return response;
        }
        @Override
        public ResourceObject next() {
            // next relies on hasNext having loaded a page. With no page loaded it throws
            // NoSuchElementException, and an exhausted page throws from the underlying iterator.
            ResourceObject  obj = null;
            if (_iterator != null) {
                Map recordMap = _iterator.next();
                obj = getResourceObjectFromMap(recordMap);
            }
            // A record map always converts to a non-null object, so this check fires only when no
            // page was ever fetched.
            if (obj == null) {
                throw new NoSuchElementException();
            }
            if (log.isDebugEnabled()) {
                log.debug("Returing record to IIQ " + obj.getIdentity());
            }
        return obj;
        }

        @Override
        public void close() {
            // close always asks the gateway to stop, even when iteration finished or never
            // started.
            if (_iterator != null && log.isDebugEnabled()) {
                log.debug("Closed iterator ");
            }
            // The stop response can carry the final connector state or delta-aggregation state for
            // the whole run.
            Object responseObj = stopAggregation();
            if (responseObj != null ) {
                Map object = null;
                if (!(responseObj instanceof Map)) {
                    log.error("Invalid getUser response: " + responseObj);
                }
                else {
                    object = (Map) responseObj;
                    List objectData = (List) object.get("data");
                    // A response without "data" is the final state message. Unlike page responses,
                    // both deltaAggregation and connectorStateMap are applied when present.
                    if (objectData == null) {
                        //No data was returned meaning we got the connectorStateMap for the entire Aggregation
                        // OR the delta-aggregation state to persist

                        Map deltaAggMap = (Map) object.get("deltaAggregation");
                        if (!Util.isEmpty(deltaAggMap)) {
                            //Save deltaAggregation map to targetApp attribute
                            Application targetApp = getTargetApplication();
                            targetApp.setAttribute("deltaAggregation", deltaAggMap);
                        }
                        // Connector state here goes through the same decryption pass and storage
                        // as the state in page responses.
                        if (object.containsKey("connectorStateMap")) {
                            Map connStateMap = (Map) object.get("connectorStateMap");
                            log.debug("ConnectorStateMap value returned from CIB: " + connStateMap);
                            if (!Util.isEmpty(connStateMap)) {
                                if (_targetApplication != null) {
                                    List encryptedAttrs = _targetApplication.getEncryptedAndSecretAttrList();
                                    Attributes<String, Object> attrs = _targetApplication.getAttributes();
                                    attrs.keySet().stream().forEach(
                                            key ->
                                                    processValue(connStateMap.get(key), key, encryptedAttrs));
                                }
                                setTargetApplicationConfigAttribute(connStateMap);
                            }
                        }

                    }

                }
            }
            else {
                // The page iterator is cleared only when the stop call returns nothing.
                _iterator = null;
            }
        }
    }
}
