/*
 * Connects an identity platform to SAP GRC web services in one of two modes, chosen by the
 * integrationMode attribute and by whether the runtime is IdentityNow. In risk management mode,
 * testConfiguration checks the application attributes and builds one authenticated Axis2 stub per
 * configured endpoint through prepareHeader. It sends each endpoint a placeholder request filled
 * with empty values and records non-fatal failures in isExceptionOccurred, so every endpoint is
 * tried before one summary exception is thrown. In access management mode, or on IdentityNow,
 * testing, lookup, iteration, provisioning and status checks go to a lazily created
 * SAPGRCConnectorService, and failures go to the exception handler.
 */
package branobex.connector;

import connector.common.Util;
import connector.common.axis2.Axis2ConfigurationContextFactory;
import connector.common.logging.ConnectorLogger;
import connector.common.logging.Untraced;
import connector.common.reflection.LibraryVersionDetector;

import functions.rfc.sap.document.sap_com.Char1;
import functions.rfc.sap.document.sap_com.Char3;
import functions.rfc.sap.document.sap_com.Char7;

import java.rmi.RemoteException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import mc_style.functions.soap.sap.document.sap_com.GRAC_AUDIT_LOGS_WSStub;
import mc_style.functions.soap.sap.document.sap_com.GRAC_REQUEST_DETAILS_WSStub;
import mc_style.functions.soap.sap.document.sap_com.GRAC_USER_ACCES_WSStub;
import mc_style.functions.soap.sap.document.sap_com.GracIdmInboundAuditLogs;
import mc_style.functions.soap.sap.document.sap_com.GracIdmReqDetailsServices;
import mc_style.functions.soap.sap.document.sap_com.GracIdmRiskWoutNoServices;
import mc_style.functions.soap.sap.document.sap_com.GracIdmRiskWoutNoServicesResponse;
import mc_style.functions.soap.sap.document.sap_com.GracIdmUsrAccsReqServices;
import mc_style.functions.soap.sap.document.sap_com.GracIdmUsrAccsReqServicesExceptionException;
import mc_style.functions.soap.sap.document.sap_com.GracSSimobjLst;
import mc_style.functions.soap.sap.document.sap_com.GracSWsAddlAttrib;
import mc_style.functions.soap.sap.document.sap_com.GracSWsApiConnectorLst;
import mc_style.functions.soap.sap.document.sap_com.GracSWsApiMessage;
import mc_style.functions.soap.sap.document.sap_com.GracSWsApiObjidLst;
import mc_style.functions.soap.sap.document.sap_com.GracSWsApiUserInfo;
import mc_style.functions.soap.sap.document.sap_com.GracSWsOrgRule;
import mc_style.functions.soap.sap.document.sap_com.GracSWsOrgVal;
import mc_style.functions.soap.sap.document.sap_com.GracSWsReportType;
import mc_style.functions.soap.sap.document.sap_com.GracSWsReqhdr;
import mc_style.functions.soap.sap.document.sap_com.GracSWsRiskId;
import mc_style.functions.soap.sap.document.sap_com.GracSWsSimulation;
import mc_style.functions.soap.sap.document.sap_com.GracSWsUaIpCustfldVal;
import mc_style.functions.soap.sap.document.sap_com.GracSWsUaIpPrameterList;
import mc_style.functions.soap.sap.document.sap_com.GracSWsUaIpReqlineitem;
import mc_style.functions.soap.sap.document.sap_com.GracSWsUaIpUserGroup;
import mc_style.functions.soap.sap.document.sap_com.GracTSimobjLst;
import mc_style.functions.soap.sap.document.sap_com.GracTWsAddlAttrib;
import mc_style.functions.soap.sap.document.sap_com.GracTWsApiConnectorLst;
import mc_style.functions.soap.sap.document.sap_com.GracTWsApiObjidLst;
import mc_style.functions.soap.sap.document.sap_com.GracTWsOrgRule;
import mc_style.functions.soap.sap.document.sap_com.GracTWsOrgVal;
import mc_style.functions.soap.sap.document.sap_com.GracTWsReportType;
import mc_style.functions.soap.sap.document.sap_com.GracTWsRiskId;
import mc_style.functions.soap.sap.document.sap_com.GracTWsSimulation;
import mc_style.functions.soap.sap.document.sap_com.GracTWsUaIpCustfldVal;
import mc_style.functions.soap.sap.document.sap_com.GracTWsUaIpPrameterList;
import mc_style.functions.soap.sap.document.sap_com.GracTWsUaIpReqlineitem;
import mc_style.functions.soap.sap.document.sap_com.GracTWsUaIpUserGroup;
import mc_style.functions.soap.sap.document.sap_com.GracTWsUserInfo;
import mc_style.functions.soap.sap.document.sap_com.ServiceStub;

import org.apache.axis2.AxisFault;
import org.apache.axis2.client.Stub;
import org.apache.axis2.transport.http.HttpTransportProperties;
import org.apache.axis2.transport.http.impl.httpclient4.HttpTransportPropertiesImpl;

import branobex.common.IdentityIQBridgeUtil;
import branobex.connector.sapgrc.service.ISAPGRCExceptionHandlerService;
import branobex.connector.sapgrc.service.SAPGRCConnectorService;
import branobex.connector.sapgrc.service.SAPGRCExceptionHandlerService;
import branobex.object.Application;
import branobex.object.AttributeDefinition;
import branobex.object.Filter;
import branobex.object.ProvisioningPlan;
import branobex.object.ProvisioningResult;
import branobex.object.ResourceObject;
import branobex.tools.CloseableIterator;
import branobex.tools.GeneralException;

/**
 * Connector for SAP GRC. In risk management mode it tests the configured
 * GRC web services; in access management mode (or on IdentityNow) it
 * delegates to SAPGRCConnectorService.
 */
public class SAPGRCConnector extends AbstractConnector {

    /**
     * Static so that the static helpers prepareHeader and prepareAuthentiction, which have no
     * instance, can log through the same logger as the instance methods.
     */
    private static ConnectorLogger log = ConnectorLogger.getLogger(SAPGRCConnector.class);
    /**
     * Request header keys
     */
    public static final String HEADER_WEB_SERVICE_URL = "url";


    /**
     * These keys name the entries of the headerInfo map that testRiskManagement fills and
     * prepareHeader reads. The timeout entry must hold an Integer in milliseconds, because
     * prepareHeader unboxes it with a cast.
     */
    public static final String HEADER_USER_NAME = "username";
    public static final String HEADER_PASSWORD = "password";
    public static final String HEADER_TIMEOUT = "responseTimeout";

    /**
     * Required application attributes
     */
    private static final String GRC_APP_GRC_USER_ID = "grc_user_id";
    /**
     * Read through getEncryptedAttribute rather than getStringAttribute; testRiskManagement uses
     * the same literal key instead of this constant.
     */
    private static final String GRC_APP_GRC_PASSWORD = "grc_password";
    private static final String GRC_APP_USER_ACCESS_URL = "grc_user_access_url";
    private static final String GRC_APP_REQUEST_DETAIL_URL = "grc_request_detail_url";
    private static final String GRC_APP_AUDIT_LOG_URL = "grc_audit_log_url";
    /**
     * Holds a number of minutes; getTimeout converts it to milliseconds, and a blank value becomes
     * DEFAULT_CONNECTION_TIMEOUT.
     */
    private static final String GRC_APP_CONNECTION_TIMEOUT = "grc_connection_timeout";
    /**
     * Must be non-empty for the risk management test to go on; inputValidator rejects a blank
     * value before any stub is built.
     */
    private static final String GRC_APP_REQUEST_INITIATION_SYSTEM = "grc_request_initiation_system";
    /**
     * Required in every mode by getDefaultAttributes and validated in testRiskManagement before
     * the risk analysis call.
     */
    private static final String GRC_APP_RISK_ANALYSIS_URL = "grc_risk_analysis_url";
    /**
     * Optional by default; getDefaultAttributes marks this and the role details URL as required
     * only in Access Management mode.
     */
    private static final String GRC_APP_SEARCH_ROLES = "grc_search_roles";
    private static final String GRC_APP_ROLE_DETAILS = "grc_role_details";

    /**
     * Error codes and format
     */
    public static final String ERROR_UNAUTHORIZED = "401";
    public static final String ERROR_AUTH_MISSING = "Authorization missing";

    /**
     * Fallback used by getTimeout: 60000 ms is one minute, the same value the default timeout
     * string "1" produces.
     */
    public static final int TIMEOUT_IN_MILLISECONDS = 60000;

    /**
     * Used when grc_connection_timeout is blank; getTimeout turns "1" into 1 × 60000 = 60000 ms.
     */
    public static final String DEFAULT_CONNECTION_TIMEOUT = "1";
    /**
     * Object types in the risk analysis test payload: USR is set as the analysed object type and
     * ROL as the simulation object type.
     */
    public static final String USR = "USR";
    public static final String ROL = "ROL";
    /**
     * Passed to getGracString and getGracChar to fill each placeholder field of the test payloads.
     */
    public static final String EMPTY = "";


    // Application attribute
    public static final String APPL_USER_NAME = "Username";
    /**
     * Display labels, not attribute keys: getDefaultAttributes uses some of them as field names,
     * and inputValidator puts them into its error message for a missing field.
     */
    public static final String APPL_USER_ACCESS_URL = "User Access";
    public static final String APPL_REQUEST_DETAILS_URL = "Request Details";
    public static final String APPL_AUDIT_LOG_URL = "Audit Log";
    public static final String APPL_REQUEST_INITIATION_SYSTEM = "Request Initiation System";
    public static final String APPL_RISK_ANALYSIS_URL = "Risk Analysis";
    /**
     * Attribute key for the client language; getDefaultAttributes gives it the default EN and
     * makes it required only in Access Management mode.
     */
    public static final String CONFIG_LANG = "clientLanguage";
    
    /**
     * Flag to track whether test connection is failed or not.
     */    
    private boolean isExceptionOccurred;
    
    /**
     * Required objects for performing operation
     */
    private SAPGRCConnectorService grcConnService;
    
    /**
     * The Service provides methods for handling various exceptions.
     */
    private ISAPGRCExceptionHandlerService sapGRCExceptionHandler;

    /**
     * Read once in the constructor and compared case-insensitively with "Access Management" by
     * getDefaultAttributes, testConfiguration, getObject, iterateObjects and provision to pick
     * their path.
     */
    String integrationMode;

    /**
     * Enum defines the operation types where exception may be thrown.
     */
    private ISAPGRCExceptionHandlerService.ExceptionOperationTypes _currOpType;
    
    public SAPGRCConnector(Application app) throws ConnectorException {
        super (app);
        // Only testConfiguration passes this field to the handler; getObject passes GETOBJECT
        // directly instead.
        _currOpType = ISAPGRCExceptionHandlerService.ExceptionOperationTypes.TESTCONNECTION;
        // The service object is not built here. Each delegating method creates it on first use,
        // unless setGRCConnectorService has already supplied one.
        this.sapGRCExceptionHandler = new SAPGRCExceptionHandlerService();
        integrationMode = getStringAttribute("integrationMode");
    }

    public List<Application.Feature> getSupportedFeatures() {
        // The same two features are reported in every integration mode.
        List<Application.Feature> features = new ArrayList<>();
        // No Random access
        features.add(Application.Feature.NO_RANDOM_ACCESS);
        // No Aggregation
        features.add(Application.Feature.NO_AGGREGATION);
        return features;
    }

    @Override
    public List<AttributeDefinition> getDefaultAttributes() {
        // Builds six definitions. The first three endpoint URLs are always required; search roles,
        // role details and client language start out optional.
        List<AttributeDefinition> config = new ArrayList<>();
        config.add(new AttributeDefinition(GRC_APP_USER_ACCESS_URL, "string", APPL_USER_ACCESS_URL, true, "https://<SAP GRC Host Name>/sap/bc/srt/rfc/sap/grac_user_acces_ws<WebService Binding URL>"));
        config.add(new AttributeDefinition(GRC_APP_REQUEST_DETAIL_URL, "string", APPL_REQUEST_DETAILS_URL, true, "https://<SAP GRC Host Name>/sap/bc/srt/rfc/sap/grac_request_details_ws<WebService Binding URL>"));
        config.add(new AttributeDefinition(GRC_APP_RISK_ANALYSIS_URL, "string", APPL_RISK_ANALYSIS_URL, true, "https://<SAP GRC Host Name>/sap/bc/srt/rfc/sap/grac_risk_analysis_wout_no_ws<WebService Binding URL>"));
        
        // These three are created before the mode check so it can flip their required flag before
        // they are added.
        AttributeDefinition ATTR_GRC_SEARCH_ROLES_URL = new AttributeDefinition(GRC_APP_SEARCH_ROLES, "string", "Search Roles", false, "https://<SAP GRC Host Name>/sap/bc/srt/rfc/sap//GRAC_SEARCH_ROLES_WS<WebService Binding URL>");
        AttributeDefinition ATTR_GRC_ROLE_DETAILS_URL = new AttributeDefinition(GRC_APP_ROLE_DETAILS, "string", "Role Details", false, "https://<SAP GRC Host Name>/sap/bc/srt/rfc/sap//GRAC_ROLE_DETAILS_WS<WebService Binding URL>");
        AttributeDefinition ATTR_CLIENT_LANGUAGE = new AttributeDefinition(CONFIG_LANG, "string", "Client Language", false, "EN");
        
        // The match ignores case, so "access management" also counts; a null mode leaves all three
        // optional.
        if ("Access Management".equalsIgnoreCase(integrationMode)) {
            ATTR_GRC_SEARCH_ROLES_URL.setRequired(true);
            ATTR_GRC_ROLE_DETAILS_URL.setRequired(true);
            ATTR_CLIENT_LANGUAGE.setRequired(true);
        }
        config.add(ATTR_GRC_SEARCH_ROLES_URL);
        config.add(ATTR_GRC_ROLE_DETAILS_URL);
        config.add(ATTR_CLIENT_LANGUAGE);
        return config;
    }
    
    /**
     * This Method sets the service object of type "SAPGRCConnectorService"
     */
    public void setGRCConnectorService(SAPGRCConnectorService grcConnService) {
        // Lets a caller supply the service before first use; the delegating methods create one
        // only while this field is still null, and keep reusing whichever instance is set.
        this.grcConnService = grcConnService;
    }

    /**
     * Test the connection to the application.  This throws an exception
     * if there is a problem.
     *
     * @throws ConnectorException if connection test failed.
     */
    @Override
    public void testConfiguration() throws ConnectorException {     
        // The risk management test runs only when neither condition holds, so on IdentityNow the
        // service path is taken whatever the mode.
        if (!Util.isIdentityNow() && !"Access Management".equalsIgnoreCase(integrationMode)) {
        	testRiskManagement();
        } else {
            try {
                // Same lazy creation as in getObject, iterateObjects, provision and checkStatus;
                // whichever runs first builds the instance that the others reuse.
                if(this.grcConnService == null) {
                    this.grcConnService = new SAPGRCConnectorService(getApplication(), getConnectorServices());
                }
                this.grcConnService.testAccessManagement();
            } catch (Exception e) {
                // Any failure, including a ConnectorException from the service, goes to the
                // handler with the TESTCONNECTION type set in the constructor.
                this.sapGRCExceptionHandler.handleException(e, null, this._currOpType);
            }
        }
    }

    /**
	 * Tests the connection to the risk management web services.
	 */
    public void testRiskManagement() throws ConnectorException {
        // Reset first so that a flag left by an earlier test on this instance cannot fail this
        // one; errorHandler and the risk analysis reply check set it again.
        this.isExceptionOccurred = false;
        // Required fields are checked one at a time in a fixed order, and the first blank one
        // throws, so each run reports only one missing field.
        String username = getStringAttribute("grc_user_id");
        inputValidator(APPL_USER_NAME, username);
        String password = null;
        try {
            // A failure to fetch the password and a blank password are reported apart: the first
            // wraps the cause, the second throws a plain message.
            password = getEncryptedAttribute("grc_password");
        } catch (Exception e) {
            log.error(() -> "Could not fetch password. " + e.getMessage(), e);
            throw new ConnectorException("Could not fetch password. " + e.getMessage(), e);
        }
        if (Util.isNullOrEmpty(password)) {
            log.error(() -> "Password can not be blank.");
            throw new ConnectorException("Password can not be blank.");
        }

        String user_access_url = getStringAttribute(GRC_APP_USER_ACCESS_URL);
        inputValidator(APPL_USER_ACCESS_URL, user_access_url);

        String request_details_url = getStringAttribute(GRC_APP_REQUEST_DETAIL_URL);
        inputValidator(APPL_REQUEST_DETAILS_URL, request_details_url);

        String request_initiation_system = getStringAttribute(GRC_APP_REQUEST_INITIATION_SYSTEM);
        inputValidator(APPL_REQUEST_INITIATION_SYSTEM, request_initiation_system);

        // A blank timeout becomes "1". For example "5" gives 300000 ms, while "0", "-2" or "abc"
        // fall back to 60000 ms inside getTimeout.
        String timeout = getStringAttribute(GRC_APP_CONNECTION_TIMEOUT);
        if (Util.isNullOrEmpty(timeout)) {
            timeout = DEFAULT_CONNECTION_TIMEOUT;
        }
        int milliseconds = getTimeout(timeout);
        
        // audit_log_url is an optional field
        String audit_log_url = getStringAttribute(GRC_APP_AUDIT_LOG_URL);
        // Unlike the audit log URL read just above, this one is required and must be non-empty.
        String risk_analysis_url = getStringAttribute(GRC_APP_RISK_ANALYSIS_URL);
        inputValidator(APPL_RISK_ANALYSIS_URL, risk_analysis_url);
        // One map serves every stub. Only the URL entry is overwritten before each prepareHeader
        // call, so all services share the same credentials and timeout.
        Map<String, Object> headerInfo = new HashMap<>();
        headerInfo.put(HEADER_USER_NAME, username);
        headerInfo.put(HEADER_PASSWORD, password);
        headerInfo.put(HEADER_TIMEOUT, milliseconds);
        // Stub for User Access Request WS
        headerInfo.put(HEADER_WEB_SERVICE_URL, user_access_url);
        // prepareHeader returns a generic Stub; the cast holds because it builds exactly the class
        // it is given.
        GRAC_USER_ACCES_WSStub userAccessRequestServiceStub = (GRAC_USER_ACCES_WSStub) prepareHeader(GRAC_USER_ACCES_WSStub.class, headerInfo);
        // Stub for Request Details WS
        headerInfo.put(HEADER_WEB_SERVICE_URL, request_details_url);
        GRAC_REQUEST_DETAILS_WSStub requestDetailsServiceStub = (GRAC_REQUEST_DETAILS_WSStub) prepareHeader(GRAC_REQUEST_DETAILS_WSStub.class, headerInfo);

        // Test USER ACCESS REQUEST WEBSERVICE
        log.debug(() -> "Testing the connection to User Access Web Service.");
        // The reply is discarded, so any response that comes back without an exception counts as
        // success for this service.
        GracIdmUsrAccsReqServices userReq = new GracIdmUsrAccsReqServices();
        // Fills the request with empty-string placeholders only.
        prepareUserAccessWebService(userReq);
        try {
            userAccessRequestServiceStub.gracIdmUsrAccsReqServices(userReq);
            log.debug(() -> "Connection to User Access Request Web Service is Successful.");
        } catch (RemoteException e) {
            log.debug(() -> "Connection to User Access Request Web Service is failed.");
            errorHandler(e);
        }catch( GracIdmUsrAccsReqServicesExceptionException e)  {
            log.debug(() -> "Connection to User Access Request Web Service is failed.");
            errorHandler(e);
        }

        // Test REQUEST DETAILS WEBSERVICE
        log.debug(() -> "Testing the connection to Request Details Web Service.");
        GracIdmReqDetailsServices requestDetailsService = new GracIdmReqDetailsServices();
        // Empty language and request number; as with the user access call, only a thrown
        // RemoteException counts as failure.
        requestDetailsService.setLanguage(getGracString(EMPTY));
        requestDetailsService.setRequestNumber(getGracString(EMPTY));

        try {
            requestDetailsServiceStub.gracIdmReqDetailsServices(requestDetailsService);
            log.debug(() -> "Connection to Request Details Web Service is Successful.");
        } catch (RemoteException ex) {
            log.debug(() -> "Connection to Request Details Web Service is failed.");
            errorHandler(ex);
        }

        // Test AUDIT LOGS WEBSERVICE
        // audit_log_url is an optional field
        if (Util.isNotNullOrEmpty(audit_log_url)) {
            log.debug(() -> "Testing the connection to Audit Logs Web Service.");
            // Overwrites the URL left in the map from the request details stub.
            headerInfo.put(HEADER_WEB_SERVICE_URL, audit_log_url);
            GRAC_AUDIT_LOGS_WSStub auditLogServiceStub = (GRAC_AUDIT_LOGS_WSStub) prepareHeader(GRAC_AUDIT_LOGS_WSStub.class, headerInfo);
            GracIdmInboundAuditLogs gracIdmInboundAuditLogs = new GracIdmInboundAuditLogs();
            gracIdmInboundAuditLogs.setRequestNumber(getGracString(EMPTY));
            try {
                auditLogServiceStub.gracIdmInboundAuditLogs(gracIdmInboundAuditLogs);
                log.debug(() -> "Connection to Audit Logs Web Service is Successful.");
            } catch (RemoteException e) {
                log.debug(() -> "Connection to Audit Logs Web Service is failed.");
                errorHandler(e);
            }
        }

        // Test RISK ANALYSIS WEBSERVICE
        if (Util.isNotNullOrEmpty(risk_analysis_url)) {
            log.debug(() -> "Testing the connection to Access Risk Analysis Web Service.");
            headerInfo.put(HEADER_WEB_SERVICE_URL, risk_analysis_url);
            // Built from the same map, now pointing at the risk analysis URL.
            ServiceStub riskAnalysisServiceStub = (ServiceStub) prepareHeader(ServiceStub.class, headerInfo);
            GracIdmRiskWoutNoServices gracIdmRiskWoutNoServices = new GracIdmRiskWoutNoServices();
            prepareRiskWebService(gracIdmRiskWoutNoServices);
            
            try {
				// Unlike the other services, a normal reply is also inspected. A message number of
				// "4" marks failure without an exception, while a missing response, message or
				// number counts as success.
				GracIdmRiskWoutNoServicesResponse serviceResponse = riskAnalysisServiceStub.gracIdmRiskWoutNoServices(gracIdmRiskWoutNoServices);
				if (serviceResponse != null) {
					GracSWsApiMessage returnMessage = serviceResponse.getMsgReturn();
					if(returnMessage != null) {
						Char3 msgNo = returnMessage.getMsgNo();
						if (msgNo != null) {
							String messageNo = msgNo.getChar3();
							if (messageNo.equals("4")) {
								this.isExceptionOccurred = true;
								// Type and statement are optional in the reply; the detailed log
								// line is written only when both are non-empty, otherwise a
								// generic one is written.
								String messageType = null;
								String messageStatement = null;
								Char7 msgTypeChar7 = returnMessage.getMsgType();
								if(msgTypeChar7 != null) {
								    messageType = msgTypeChar7.toString();
								}
								
								functions.rfc.sap.document.sap_com.String msgStatement = returnMessage.getMsgStatement();
								if (msgStatement != null){
								    messageStatement = msgStatement.toString();
								}
								if(Util.isNotNullOrEmpty(messageStatement) && Util.isNotNullOrEmpty(messageType)) {
								    // Copied into final locals so the logging lambda can capture
								    // them.
								    final String msgType = messageType;
								    final String msgStatementToLog = messageStatement;
								    log.debug(() -> "Connection failed for Access Risk Analysis web service. "
								            + "Please ensure that authorizations provided to the user are correct. " + "Message Type : " + msgType + ", Message Reason : " + msgStatementToLog + "");
								}else {
								    log.debug(() -> "Connection failed for Access Risk Analysis web service. Please ensure that authorizations provided to the user are correct.");
								}
							}	
						}
					}
				}
            } catch (RemoteException e) {
                log.debug(() -> "Connection to Access Risk Analysis Web Service is failed.");
                // A 401 here throws at once; any other remote error sets the flag, and control
                // reaches the summary check below.
                errorHandler(e);
            }
        }
        
        // Reached only if no 401 aborted earlier. It reports all non-fatal failures together after
        // every configured service has been tried.
        if(this.isExceptionOccurred) {
            throw new ConnectorException("Connection to one or more web service URL is failed. The issue might be related to network connection or service account permissions. Please check the logs for more details.");
        }
        
    }

    /**
     * Sets empty placeholders on the risk request, except object type USR and simulation object
     * type ROL; each list built here holds exactly one item with empty values.
     */
    private void prepareRiskWebService(GracIdmRiskWoutNoServices gracIdmRiskWoutNoServices) {

        gracIdmRiskWoutNoServices.setLanguage(getGracString(EMPTY));
        GracTWsAddlAttrib addlAttribList = new GracTWsAddlAttrib();
        GracSWsAddlAttrib addlAttribItem = new GracSWsAddlAttrib();
        addlAttribItem.setAddlAttrib(getGracString(EMPTY));
        addlAttribList.addItem(addlAttribItem);
        gracIdmRiskWoutNoServices.setApplicationType(getGracString(EMPTY));
        gracIdmRiskWoutNoServices.setBusinessProc(getGracString(EMPTY));
        gracIdmRiskWoutNoServices.setHitCount(getIntAttribute(EMPTY));
        gracIdmRiskWoutNoServices.setReportFormat(getGracString(EMPTY));
        gracIdmRiskWoutNoServices.setRiskLevel(getGracString(EMPTY));
        gracIdmRiskWoutNoServices.setRoleType(getGracString(EMPTY));
        gracIdmRiskWoutNoServices.setRuleId(getGracString(EMPTY));
        gracIdmRiskWoutNoServices.setRuleSetId(getGracString(EMPTY));
        gracIdmRiskWoutNoServices.setSimulationRiskOnly(getGracChar(EMPTY));
        gracIdmRiskWoutNoServices.setUserGroup(getGracString(EMPTY));
        gracIdmRiskWoutNoServices.setUserType(getGracString(EMPTY));
        gracIdmRiskWoutNoServices.setObjectType(getGracString(USR));
        gracIdmRiskWoutNoServices.setOrgLevel(getGracString(EMPTY));
        // The connector, object ID and simulation lists are each attached to the request after
        // their single item is added.
        GracTWsApiConnectorLst connectorList = new GracTWsApiConnectorLst();
        GracSWsApiConnectorLst connectorItem = new GracSWsApiConnectorLst();
        connectorItem.setConnector(getGracString(EMPTY));
        connectorList.addItem(connectorItem);
        gracIdmRiskWoutNoServices.setConnectorId(connectorList);

        GracTWsApiObjidLst objectIdList = new GracTWsApiObjidLst();
        GracSWsApiObjidLst objectIdItem = new GracSWsApiObjidLst();
        objectIdItem.setObjid(getGracString(EMPTY));
        objectIdList.addItem(objectIdItem);
        gracIdmRiskWoutNoServices.setObjectId(objectIdList);

        GracTWsOrgRule orgRuleList = new GracTWsOrgRule();
        GracSWsOrgRule orgRuleItem = new GracSWsOrgRule();
        orgRuleItem.setOrgRule(getGracString(EMPTY));
        orgRuleList.addItem(orgRuleItem);


        GracTWsOrgVal orgValList = new GracTWsOrgVal();

        GracSWsOrgVal orgValItem = new GracSWsOrgVal();
        orgValItem.setOrgVal(getGracString(EMPTY));
        orgValList.addItem(orgValItem);


        GracTWsReportType reportTypeList = new GracTWsReportType();
        GracSWsReportType reportTypeItem = new GracSWsReportType();
        reportTypeItem.setReportType(getGracString(EMPTY));
        reportTypeList.addItem(reportTypeItem);

        GracTWsRiskId riskIdList = new GracTWsRiskId();
        GracSWsRiskId riskIdItem = new GracSWsRiskId();
        riskIdItem.setRiskId(getGracString(EMPTY));
        riskIdList.addItem(riskIdItem);

        // The simulation item gets an empty connector, ROL as its object type and an empty exclude
        // flag.
        GracTWsSimulation simulationList = new GracTWsSimulation();
        GracSWsSimulation simulationItem = new GracSWsSimulation();
        simulationItem.setConnector(getGracString(EMPTY));
        simulationItem.setSimuobtype(getGracString(ROL));
        simulationItem.setExcludesimu(getGracChar(EMPTY));

        GracTSimobjLst simulationObjectIdList = new GracTSimobjLst();
        GracSSimobjLst simulationObjectIdItem = new GracSSimobjLst();
        simulationObjectIdItem.setSimuobjid(getGracString(EMPTY));
        simulationObjectIdList.addItem(simulationObjectIdItem);

        // The simulation object list is nested inside the simulation item before that item joins
        // the request's simulation list.
        simulationItem.setSimuobjidLst(simulationObjectIdList);
        simulationList.addItem(simulationItem);
        gracIdmRiskWoutNoServices.setSimulation(simulationList);
    }

    /**
     * Wraps a Java string in the single-character type; it is called here only with EMPTY, for the
     * two flag fields of the risk request.
     */
    private Char1 getGracChar(String javaString) {
        Char1 gracChar = new Char1();
        gracChar.setChar1(javaString);
        return gracChar;
    }

    /**
     * Converts the configured timeout in minutes to milliseconds,
     * falling back to one minute.
     *
     * @param timeout - Timeout in minutes
     * @return timeout in milliseconds
     */
    private int getTimeout(String timeout) {
        // Starts at one minute and is replaced only by a positive whole number of minutes; for
        // example "3" gives 3 × 60000 = 180000 ms.
        int conectionTimeout = TIMEOUT_IN_MILLISECONDS;
        // isInt screens the value first. The try still catches a parse failure, logs a warning and
        // keeps the default.
        if (Util.isNotNullOrEmpty(timeout) && Util.isInt(timeout)) {
            try {
                int timeInMinutes = Integer.parseInt(timeout);
                if (timeInMinutes > 0) {
                    conectionTimeout = timeInMinutes * 60000;
                }
            } catch (Exception e) {
                log.warn(() -> "Error while parsing the timeout, setting default timeout as 1 minute " + e.getMessage(), e);
            }
        }
        return conectionTimeout;
    }

    /**
     * This is the method used to validate inputs for SAP GRC
     *
     * @param input     - user input
     * @param fieldName - name of input field
     * @throws ConnectorException
     */
    private void inputValidator(String fieldName, String input) throws ConnectorException {
        // Null and empty both fail. The thrown message names the display label passed as
        // fieldName, not the attribute key.
        if (Util.isNullOrEmpty(input)) {
            log.error(() -> "Field '" + fieldName + "' is null, Please provide the valid input");
            throw new ConnectorException("Field '" + fieldName + "' should not be null, Please provide the valid value.");
        }
    }

    /**
     * This is the method used to handle the errors through common way and provide the description about errors to the user
     *
     * @param e   - Errors
     * @throws ConnectorException
     */
    private void errorHandler(Exception e) throws ConnectorException {
        // A message containing "401" anywhere aborts the whole test at once with a credentials
        // message. Anything else only sets the flag and logs at debug level, so the remaining
        // services are still tried.
        String errMsg = e.getMessage();
        if (errMsg.contains(ERROR_UNAUTHORIZED)){
            log.error(() -> "Test Connection failed. Please provide correct authentication credentials. " + e);
            throw new ConnectorException("Test Connection failed. Please provide correct authentication credentials.");
        }
        this.isExceptionOccurred = true;
        log.debug(() -> "Test Connection failed. Reason: "+ e);
    }

    /**
     * This is the method to prepare the Authentication
     *
     * @param url      - web service url
     * @param userid   - username of SAP GRC portal/server
     * @param password - password of SAP GRC portal/server
     * @return HttpTransportPropertiesImpl.Authenticator|HttpTransportProperties.Authenticator - Object
     * @throws ConnectorException
     */
    @Untraced
    private static Object prepareAuthentiction(String url, String userid, String password) throws ConnectorException {
        // Only Basic is offered, and preemptive mode sends the credentials with the first request
        // instead of waiting for a challenge.
        List<String> authSchemes = new ArrayList<>();
        authSchemes.add("Basic");
        Object authenticator = null;
        try {
            // Asks LibraryVersionDetector for an instance of one of the two named authenticator
            // classes; reflection failures are logged and wrapped in ConnectorException.
            authenticator = LibraryVersionDetector.getStaticNestedClass("org.apache.axis2.transport.http.impl.httpclient4.HttpTransportPropertiesImpl$Authenticator","org.apache.axis2.transport.http.HttpTransportProperties$Authenticator");
        } catch (ReflectiveOperationException e){
            log.error(() -> "Exception in reflective operation. ",e);
            throw new ConnectorException(e);
        }
        // The runtime class name picks the branch. Both branches apply the same four settings and
        // return the object, which prepareHeader stores as an untyped client option.
        if(authenticator.getClass().getName().equalsIgnoreCase("org.apache.axis2.transport.http.impl.httpclient4.HttpTransportPropertiesImpl$Authenticator")) {
            HttpTransportPropertiesImpl.Authenticator newBasicAuthenticator = (HttpTransportPropertiesImpl.Authenticator) authenticator;
            newBasicAuthenticator.setAuthSchemes(authSchemes);
            newBasicAuthenticator.setUsername(userid);
            newBasicAuthenticator.setPassword(password);
            newBasicAuthenticator.setPreemptiveAuthentication(true);
            return newBasicAuthenticator;
        }
        else {
            HttpTransportProperties.Authenticator oldBasicAuthenticator = (HttpTransportProperties.Authenticator) authenticator;
            oldBasicAuthenticator.setAuthSchemes(authSchemes);
            oldBasicAuthenticator.setUsername(userid);
            oldBasicAuthenticator.setPassword(password);
            oldBasicAuthenticator.setPreemptiveAuthentication(true);
            return oldBasicAuthenticator;
        }
    }


    /**
     * This is the common method used to prepare the request header
     *
     * @param headerInfo   - information to set in the request header
     * @param clazz        - Stub class
     * @throws ConnectorException
     */
    @Untraced
    public static Stub prepareHeader(Class<?> clazz, Map<String, Object> headerInfo) throws ConnectorException {
        // A map that Util.isEmpty reports as empty is rejected before any key is read.
        if(Util.isEmpty(headerInfo)) {
            throw new ConnectorException("Required parameters should be provided in order to prepare the request headers.");
        }
        // not to print Password object to logs
        Map<String, Object> mapToLog = new HashMap<>(headerInfo);
        // removing 'password' field since we don't want to print it in the logs
        mapToLog.remove(SAPGRCConnector.HEADER_PASSWORD);
        // Logs a copy without the password entry; the original map keeps it for building the
        // authenticator.
        log.debug(() -> "SAP GRC Credential map : " + mapToLog);
        String url = (String) headerInfo.get(SAPGRCConnector.HEADER_WEB_SERVICE_URL);
        String userid = (String) headerInfo.get(SAPGRCConnector.HEADER_USER_NAME);
        String password = (String) headerInfo.get(SAPGRCConnector.HEADER_PASSWORD);
        // Unboxes the timeout, so the entry must be an Integer.
        int timeout = (Integer) headerInfo.get(SAPGRCConnector.HEADER_TIMEOUT);
        Object stubObject;
        Stub serviceStub = null;
        // The library path is handed to the Axis2 configuration context factory for each new stub.
        String libraryPath = IdentityIQBridgeUtil.getLibraryPath();
        try {
            // Only four stub classes are supported, matched by exact class identity. Each gets a
            // fresh configuration context and the endpoint URL, and any other class throws.
            if (clazz == GRAC_USER_ACCES_WSStub.class)
                stubObject = new GRAC_USER_ACCES_WSStub(Axis2ConfigurationContextFactory.getConfigurationContext(null, libraryPath), url);
            else if (clazz == GRAC_REQUEST_DETAILS_WSStub.class)
                stubObject = new GRAC_REQUEST_DETAILS_WSStub(Axis2ConfigurationContextFactory.getConfigurationContext(null, libraryPath), url);
            else if (clazz == GRAC_AUDIT_LOGS_WSStub.class)
                stubObject = new GRAC_AUDIT_LOGS_WSStub(Axis2ConfigurationContextFactory.getConfigurationContext(null, libraryPath), url);
            else if (clazz == ServiceStub.class)
                stubObject = new ServiceStub(Axis2ConfigurationContextFactory.getConfigurationContext(null, libraryPath), url);
            else {
                throw new ConnectorException("Could not intialize class " + clazz.getName());
            }
            ((Stub)stubObject)._getServiceClient().getOptions().setProperty("_NTLM_DIGEST_BASIC_AUTHENTICATION_",prepareAuthentiction(url, userid, password));
            ((Stub)stubObject)._getServiceClient().getOptions().setProperty("__CHUNKED__", "false");
            // The same millisecond value is then set as connection timeout, socket timeout and
            // overall call timeout; chunked transfer is off and Basic authentication is attached
            // just above.
            log.debug(() -> "Received Timeout : " + timeout);
            ((Stub)stubObject)._getServiceClient().getOptions().setProperty("CONNECTION_TIMEOUT", new Integer(timeout));
            ((Stub)stubObject)._getServiceClient().getOptions().setProperty("SO_TIMEOUT", new Integer(timeout));
            ((Stub)stubObject)._getServiceClient().getOptions().setTimeOutInMilliSeconds(timeout);
            serviceStub = (Stub) stubObject;
        } catch (AxisFault axisFault) {
            log.error(() -> "Exception occurred while preparing request header: ", axisFault);
            // Axis2 faults during stub construction or option setup surface as ConnectorException
            // with the fault message.
            throw new ConnectorException("Exception occurred while preparing request header: " + axisFault.getMessage(),axisFault);
        }
        return serviceStub;
    }


    /**
     * This is the method which prepares the payload to Test connection of user access request webservice
     *
     * @param userReq - user access request web service payload
     */
    private void prepareUserAccessWebService(GracIdmUsrAccsReqServices userReq) {
        // Builds a user access request whose header, parameter, custom field, user group, line
        // item and user info parts each hold one entry of empty strings. The call reaches the
        // endpoint and checks the credentials without naming a real user or role.
        userReq.setLanguage(getGracString(EMPTY));
        GracSWsReqhdr header = new GracSWsReqhdr();
        header.setReqtype(getGracString(EMPTY));
        header.setPriority(getGracString(EMPTY));
        header.setReqInitSystem(getGracString(EMPTY));
        header.setRequestorid(getGracString(EMPTY));
        header.setEmail(getGracString(EMPTY));
        header.setRequestReason(getGracString(EMPTY));
        header.setReqDueDate(getGracString(EMPTY));
        header.setFuncarea(getGracString(EMPTY));
        header.setBproc(getGracString(EMPTY));
        // The header is attached only after all of its fields are set; each following list is
        // built the same way, with one item added before the list is set on the request.
        userReq.setRequestHeaderData(header);
        GracTWsUaIpPrameterList parameterList = new GracTWsUaIpPrameterList();
        GracSWsUaIpPrameterList parameterItem = new GracSWsUaIpPrameterList();
        parameterItem.setParameter(getGracString(EMPTY));
        parameterItem.setParameterValue(getGracString(EMPTY));
        parameterItem.setParameterDesc(getGracString(EMPTY));
        parameterList.addItem(parameterItem);
        userReq.setParameter(parameterList);
        GracTWsUaIpCustfldVal customValList = new GracTWsUaIpCustfldVal();
        GracSWsUaIpCustfldVal customValItem = new GracSWsUaIpCustfldVal();
        customValItem.setFieldname(getGracString(EMPTY));
        customValItem.setValue(getGracString(EMPTY));
        customValList.addItem(customValItem);
        userReq.setCustomFieldsVal(customValList);
        GracTWsUaIpUserGroup userGroupList = new GracTWsUaIpUserGroup();
        GracSWsUaIpUserGroup userGroupItem = new GracSWsUaIpUserGroup();
        userGroupItem.setUserGroup(getGracString(EMPTY));
        userGroupItem.setUserGroupDesc(getGracString(EMPTY));
        userGroupList.addItem(userGroupItem);
        userReq.setUserGroup(userGroupList);
        GracTWsUaIpReqlineitem lineItem = new GracTWsUaIpReqlineitem();
        GracSWsUaIpReqlineitem swLineItem = new GracSWsUaIpReqlineitem();
        swLineItem.setItemName(getGracString(EMPTY));
        swLineItem.setConnector(getGracString(EMPTY));
        swLineItem.setProvItemType(getGracString(EMPTY));
        swLineItem.setProvType(getGracString(EMPTY));
        swLineItem.setProvStatus(getGracString(EMPTY));
        swLineItem.setAssignmentType(getGracString(EMPTY));
        swLineItem.setProvAction(getGracString(EMPTY));
        swLineItem.setRoleType(getGracString(EMPTY));
        swLineItem.setValidFrom(getGracString(EMPTY));
        swLineItem.setValidTo(getGracString(EMPTY));
        swLineItem.setFfOwner(getGracString(EMPTY));
        swLineItem.setComments(getGracString(EMPTY));
        lineItem.addItem(swLineItem);
        userReq.setRequestedLineItem(lineItem);
        // The user info entry carries empty values for every identity, contact, organisational and
        // logon field set here.
        GracTWsUserInfo userInfo = new GracTWsUserInfo();
        GracSWsApiUserInfo swUserInfo = new GracSWsApiUserInfo();
        swUserInfo.setUserid(getGracString(EMPTY));
        swUserInfo.setFname(getGracString(EMPTY));
        swUserInfo.setLname(getGracString(EMPTY));
        swUserInfo.setEmail(getGracString(EMPTY));
        swUserInfo.setManager(getGracString(EMPTY));
        swUserInfo.setTitle(getGracString(EMPTY));
        swUserInfo.setSncName(getGracString(EMPTY));
        swUserInfo.setUnsecSnc(getGracString(EMPTY));
        swUserInfo.setAccno(getGracString(EMPTY));
        swUserInfo.setUserGroup(getGracString(EMPTY));
        swUserInfo.setValidFrom(getGracString(EMPTY));
        swUserInfo.setValidTo(getGracString(EMPTY));
        swUserInfo.setEmpposition(getGracString(EMPTY));
        swUserInfo.setEmpjob(getGracString(EMPTY));
        swUserInfo.setPersonnelno(getGracString(EMPTY));
        swUserInfo.setPersonnelarea(getGracString(EMPTY));
        swUserInfo.setCommMethod(getGracString(EMPTY));
        swUserInfo.setFax(getGracString(EMPTY));
        swUserInfo.setTelnumber(getGracString(EMPTY));
        swUserInfo.setDepartment(getGracString(EMPTY));
        swUserInfo.setCompany(getGracString(EMPTY));
        swUserInfo.setLocation(getGracString(EMPTY));
        swUserInfo.setCostcenter(getGracString(EMPTY));
        swUserInfo.setPrinter(getGracString(EMPTY));
        swUserInfo.setPrinter(getGracString(EMPTY));
        swUserInfo.setOrgunit(getGracString(EMPTY));
        swUserInfo.setEmptype(getGracString(EMPTY));
        swUserInfo.setManagerEmail(getGracString(EMPTY));
        swUserInfo.setManagerFirstname(getGracString(EMPTY));
        swUserInfo.setManagerLastname(getGracString(EMPTY));
        swUserInfo.setStartMenu(getGracString(EMPTY));
        swUserInfo.setLogonLang(getGracString(EMPTY));
        swUserInfo.setDecNotation(getGracString(EMPTY));
        swUserInfo.setDateFormat(getGracString(EMPTY));
        swUserInfo.setAlias(getGracString(EMPTY));
        swUserInfo.setUserType(getGracString(EMPTY));
        userInfo.addItem(swUserInfo);
        userReq.setUserInfo(userInfo);
    }

    /**
     * This function is specifically used while calling the SAP GRC web service....
     *
     * @param javaString - java native type string
     * @return gracString - object of <H1>GRAC String</H1> type
     */
    private functions.rfc.sap.document.sap_com.String getGracString(String javaString) {
        // Every string field in the payloads goes through this wrapper. Each call creates a new
        // object, so no wrapper instance is shared between fields.
        functions.rfc.sap.document.sap_com.String gracString;
        gracString = new functions.rfc.sap.document.sap_com.String();
        gracString.setString(javaString);
        return gracString;
    }


    /**
     * This method is used to fetch a single resource object
     *
     * @param objectType  - Resource object type
     * @param identity  - Resource object identifier
     * @return resourceObject - the fetched object
     * @throws ConnectorException - thrown when exception occurred while fetching data
     */
    @Override
    public ResourceObject getObject(String objectType, String identity, Map<String, Object> options) throws ConnectorException {
        // Stays null if the handler returns without throwing, and in that case null is returned.
        ResourceObject resourceObject = null;
        try {
            // Same mode test as the other delegating methods; in risk management mode outside
            // IdentityNow, lookup is not offered.
            if (Util.isIdentityNow() || "Access Management".equalsIgnoreCase(integrationMode)) {
                if(this.grcConnService == null) {
                    this.grcConnService = new SAPGRCConnectorService(getApplication(), getConnectorServices());
                }
                // The service takes the identity first and the object type second, the reverse of
                // this method's parameters.
                resourceObject = this.grcConnService.getObject(identity, objectType);
            }else {
                throw new UnsupportedOperationException("getObject operation not supported");
            }
        } catch (ObjectNotFoundException | UnsupportedOperationException e) {
            throw e;
        } catch (Exception e) {
            this.sapGRCExceptionHandler.handleException(e, null, ISAPGRCExceptionHandlerService.ExceptionOperationTypes.GETOBJECT);
        }
        return resourceObject;
    }

    /**
     * This method is used to perform iterate operation
     * @param objectType   - Resource object type
     * @param filter - filter that defines which objects should be returned
     * @param options- additional connection options
     */
    @Override
    public CloseableIterator<ResourceObject> iterateObjects(String objectType, Filter filter, Map<String, Object> options) throws ConnectorException {
        CloseableIterator closeableIterator;
        if (Util.isIdentityNow() || "Access Management".equalsIgnoreCase(integrationMode)) {
            if(this.grcConnService == null) {
                this.grcConnService = new SAPGRCConnectorService(getApplication(), getConnectorServices());
            }
            // Only the object type is passed on; the filter and options are not used.
            closeableIterator = this.grcConnService.iterateObjects(objectType);
        } else {
            throw new UnsupportedOperationException("iterateObjects operation not supported");
        }
        return closeableIterator;
    }


    @Override
    public ProvisioningResult provision(ProvisioningPlan plan) throws ConnectorException, GeneralException {
        ProvisioningResult result = null;
        // Provisioning is available only on the service path; otherwise
        // UnsupportedOperationException is thrown with no handler involved.
        if (Util.isIdentityNow() || "Access Management".equalsIgnoreCase(integrationMode)) {
            result = new ProvisioningResult();
            if(this.grcConnService == null) {
                this.grcConnService = new SAPGRCConnectorService(getApplication(), getConnectorServices());
            }
            // The service's result replaces the ProvisioningResult created just above, and that
            // result is what is returned.
            result = this.grcConnService.provision(plan);
        } else {
            throw new UnsupportedOperationException("Provision operation not supported");
        }
        return result;
    }

    public ProvisioningResult checkStatus(String id) throws ConnectorException, GeneralException {
        // Unlike the other delegating methods, there is no mode check: the status query always
        // goes to the service, which is created on first use.
        if(this.grcConnService == null) {
            this.grcConnService = new SAPGRCConnectorService(getApplication(), getConnectorServices());
        }
        return this.grcConnService.checkStatus(id);
    }
}
