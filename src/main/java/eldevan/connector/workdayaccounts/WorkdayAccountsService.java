/*
 * Sends account-related requests to Workday's Human_Resources service in two ways. Typed Axis2
 * request objects (get workers, get account, update account) go through SoapServiceInvokeUtility
 * on the stub client held by WorkdayAccountsConfigService. Ready-made SOAP XML strings (add
 * account, role and security-group assignment, account update, paged aggregation) are posted over
 * HTTP with the web-services SDK's ExecutionMediator. Each send logs start and end timestamps and
 * the elapsed time in whole minutes, and request or response bodies go to debug or diag logs, with
 * password elements masked on several paths. prepareAddWorkdayAccountRequest builds the envelope
 * that executeAddWorkdayAccountRequest then posts, and aggregation returns only the SOAP body
 * content.
 */
package eldevan.connector.workdayaccounts;

import connector.common.Util;
import connector.common.http.client.HttpResponseWrapper;
import connector.common.logging.ConnectorLogger;
import connector.sdk.webservices.EndpointConfig;
import connector.sdk.webservices.ExecutionMediator;
import connector.sdk.webservices.WebServicesSdkConstants;
import connector.sdk.webservices.builder.EndpointConfigBuilder;
import connector.sdk.webservices.exception.WebServicesSdkException;

import java.util.Date;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import eldevan.ConnectorConfig;
import eldevan.connector.workday.SOAPXMLRequestUtility;
import eldevan.connector.workday.utility.SoapServiceInvokeUtility;
import eldevan.connector.workday.utility.WorkDayCommonHelperUtility;

import org.apache.axiom.om.OMAbstractFactory;

import workday.com.Get_Workday_Account_Request;
import workday.com.Get_Workers_Request;
import workday.com.Workday_Account_for_Worker_Update;

/**
 * This class will seperate out the logic of handle requests and the connector features
 */
public class WorkdayAccountsService {
    /**
     * Shared by every static method of this class; messages are passed to it as lambdas.
     */
    private static final ConnectorLogger LOG = ConnectorLogger.getLogger(WorkdayAccountsService.class);

    /**
     * Empty constructor to restrict from object creation
     * 
     */
    private WorkdayAccountsService() {

    }

    /**
     * For getWorker API , payload is prepared through Apache Axis2 framework
     * 
     * @param workerRequest
     * @param configService
     * @return SOAP Response
     * @throws Exception
     */
    public static String executeGetWorkerRequest(Get_Workers_Request workerRequest, WorkdayAccountsConfigService configService)
            throws Exception {
        // The operation name, root namespace and qualified input element together tell
        // invokeSoapOperation what to call; get_Workers pairs with Get_WorkersInput on the same
        // Human_Resources port.
        String envOperation = "get_Workers";
        String strRootNameSpace = "urn:com.workday/bsvc/Human_Resources";
        String strReqElement = "urn:com.workday/bsvc/Human_Resources:Human_ResourcesPort:Get_WorkersInput";
        Date startDate = new Date();
        LOG.info(() -> "Started request execution, time : " + startDate);
        // The service client is taken from the configService's Human_Resources stub, so that stub
        // must already be set up; the raw result is passed through convertResponseFormat before it
        // is logged and returned.
        String resp = WorkDayCommonHelperUtility.convertResponseFormat(SoapServiceInvokeUtility.invokeSoapOperation(workerRequest, null, configService.getHumanResourceStub()._getServiceClient(), envOperation, strRootNameSpace,
                strReqElement));
        Date endDate = new Date();
        long diffInMillies = Math.abs(endDate.getTime() - startDate.getTime());
        // MINUTES.convert truncates, so 119,000 ms logs as 1 and anything under 60,000 ms logs as
        // 0; Math.abs keeps the figure non-negative if the clock moves backwards.
        long diff = TimeUnit.MINUTES.convert(diffInMillies, TimeUnit.MILLISECONDS);
        LOG.info(() -> "Ended request execution, time : " + endDate + " , Total Time taken : " + diff);
        LOG.debug(() -> "Get Worker Response : " + resp);
        return resp;
    }

    /**
     * For updateWorkdayAccount API , payload is prepared through Apache Axis2 framework
     * 
     * @param workdayAccountUpdateReqeust
     * @param configService
     * @return SOAP Response
     * @throws Exception
     */
    public static String executeUpdateWorkdayAccountRequest(Workday_Account_for_Worker_Update workdayAccountUpdateReqeust,
            WorkdayAccountsConfigService configService) throws Exception {
        String envOperation = "update_Workday_Account";
        String strRootNameSpace = "urn:com.workday/bsvc/Human_Resources";
        String strReqElement = "urn:com.workday/bsvc/Human_Resources:Human_ResourcesPort:Update_Workday_AccountInput";
        // The request is serialized here only for logging; the SOAP call further down is given the
        // request object itself.
        String xml = workdayAccountUpdateReqeust.getOMElement(Workday_Account_for_Worker_Update.MY_QNAME, OMAbstractFactory.getOMFactory()).toString();
        // The check looks only for the ns1-prefixed Password tag, and only that prefix is
        // rewritten by the regex below.
        if (xml.contains("<ns1:Password>")) {
            String value = "******";
            String tag = "ns1:Password";
            String output = xml;
            // The lazy (.+?) masks each element on its own, e.g.
            // "<ns1:Password>abc</ns1:Password>" becomes "<ns1:Password>******</ns1:Password>";
            // since "." stops at line breaks and "+" needs one character, empty or multi-line
            // content is left as is.
            output = output.replaceAll(new StringBuilder("<").append(tag).append(">(.+?)<\\/").append(tag).append(">").toString(),
                    new StringBuilder("<").append(tag).append(">").append(value).append("</").append(tag).append(">").toString());
            final String content = output;
            LOG.debug(() -> "Set Password Workday account request : " + content);
        } else {
            // No Password element was found, so the full serialized request is logged without
            // masking.
            String request = workdayAccountUpdateReqeust.getOMElement(Workday_Account_for_Worker_Update.MY_QNAME, OMAbstractFactory.getOMFactory()).toString();
            LOG.debug(() -> "Update/Enable/Disable Workday account request : " + request);
        }
        Date startDate = new Date();
        LOG.info(() -> "Started request execution, time : " + startDate);
        // Same invocation path as the get-worker call, with only the operation name and input
        // element changed.
        String resp = WorkDayCommonHelperUtility.convertResponseFormat(SoapServiceInvokeUtility.invokeSoapOperation(workdayAccountUpdateReqeust, null, configService.getHumanResourceStub()._getServiceClient(), envOperation,
                strRootNameSpace, strReqElement));
        Date endDate = new Date();
        long diffInMillies = Math.abs(endDate.getTime() - startDate.getTime());
        long diff = TimeUnit.MINUTES.convert(diffInMillies, TimeUnit.MILLISECONDS);
        LOG.info(() -> "Ended request execution, time : " + endDate + " , Total Time taken : " + diff);
        LOG.debug(() -> "Update/Enable/Disable Workday account response : " + resp);
        return resp;
    }

    /**
     * For addWorkdayAccount API , payload is prepared from prepareAddWorkdayAccountRequest, post through HTTP
     * 
     * @param addWorkdayAccountRequest
     * @param configMap
     * @throws WebServicesSdkException
     * @throws CloneNotSupportedException
     */
    public static void executeAddWorkdayAccountRequest(String addWorkdayAccountRequest, Map<String, Object> configMap) throws WebServicesSdkException, CloneNotSupportedException {

        // The "url" entry must be a String, otherwise the cast throws ClassCastException before
        // any request is built.
        String createUrl = (String) configMap.get("url");
        // creating endpoint configuration
        EndpointConfig createEndpoint = new EndpointConfigBuilder("createAccount", "Create Account").httpMethod(WebServicesSdkConstants.HTTP_METHOD.POST).body(addWorkdayAccountRequest).url(createUrl).build();

        // The mediator is closed by try-with-resources once the call ends, and the response is
        // read back from the endpoint object afterwards.
        try (ExecutionMediator executionMediator = new ExecutionMediator(null)) {
            Date startDate = new Date();
            LOG.info(() -> "Started request execution, time : " + startDate);
            executionMediator.processEndpoint(createEndpoint, null, null);
            Date endDate = new Date();
            long diffInMillies = Math.abs(endDate.getTime() - startDate.getTime());
            long diff = TimeUnit.MINUTES.convert(diffInMillies, TimeUnit.MILLISECONDS);
            LOG.info(() -> "Ended request execution, time : " + endDate + " , Total Time taken : " + diff);
        }
        // The response is only logged; the method returns nothing, so a caller learns of failure
        // only through the declared exceptions.
        HttpResponseWrapper response = createEndpoint.getRawResponse();
        LOG.debug(() -> "Create Workday account response: " + response);
    }

    /**
     * For addWorkdayAccount API , payload is prepared in this method
     * 
     * @param workdayAccountAddReqeust
     * @param configMap
     * @return SOAP XML request as String
     * @throws Exception
     */
    public static String prepareAddWorkdayAccountRequest(String workdayAccountAddReqeust, Map<String, Object> configMap) throws Exception {

        // These empty starting values are always overwritten below.
        String headers = new String();
        String request = new String();
        String userName = (String) configMap.get("user");
        String password = (String) configMap.get("password");
        // The header carries the user and password from configMap and must be built first, because
        // createXMLSOAPRequest wraps the given body with it; the returned string is the payload
        // for executeAddWorkdayAccountRequest.
        headers = SOAPXMLRequestUtility.createXMLSoapHeaderEnvelope(userName, password, configMap);
        request = SOAPXMLRequestUtility.createXMLSOAPRequest(headers, workdayAccountAddReqeust);
        return request;
    }

    /**
     * For getWorkdayAccount API , payload is prepared through Apache Axis2 framework
     * 
     * @param workdayAccountReqeust
     * @param configService
     * @return SOAP Response
     * @throws Exception
     */
    public static String executeGetWorkdayAccountsRequest(Get_Workday_Account_Request workdayAccountReqeust, WorkdayAccountsConfigService configService)
            throws Exception {
        String envOperation = "get_Workday_Account";
        String strRootNameSpace = "urn:com.workday/bsvc/Human_Resources";
        String strReqElement = "urn:com.workday/bsvc/Human_Resources:Human_ResourcesPort:Get_Workday_AccountInput";
        // Serialized only for the debug log, which is written unmasked because this request
        // carries no password.
        String request = workdayAccountReqeust.getOMElement(Get_Workday_Account_Request.MY_QNAME, OMAbstractFactory.getOMFactory()).toString();
        LOG.debug(() -> "Get Workday account request " + request);
        Date startDate = new Date();
        LOG.info(() -> "Started request execution, time : " + startDate);
        // Same invocation path as the other Axis2 calls, with the get_Workday_Account operation
        // and its input element.
        String resp = WorkDayCommonHelperUtility.convertResponseFormat(SoapServiceInvokeUtility.invokeSoapOperation(workdayAccountReqeust, null, configService.getHumanResourceStub()._getServiceClient(), envOperation,
                strRootNameSpace, strReqElement));
        Date endDate = new Date();
        long diffInMillies = Math.abs(endDate.getTime() - startDate.getTime());
        long diff = TimeUnit.MINUTES.convert(diffInMillies, TimeUnit.MILLISECONDS);
        LOG.info(() -> "Ended request execution, time : " + endDate + " , Total Time taken : " + diff);
        LOG.debug(() -> "Get Workday account response : " + resp);
        return resp;
    }

    /**
     * For AssignRoles API , the prepared request is posted through HTTP
     * 
     * @param request
     * @param url
     * @throws WebServicesSdkException
     * @throws CloneNotSupportedException
     */
    public static void executeAssignRolesRequest(String request, String url) throws WebServicesSdkException, CloneNotSupportedException {

        // creating endpoint configuration
        EndpointConfig assignRoleEp = new EndpointConfigBuilder("UpdateRole", "Add Entitlement").httpMethod(WebServicesSdkConstants.HTTP_METHOD.POST).body(request).url(url).build();

        // The diag level logs the request body with the text of every Password element masked.
        LOG.diag(() -> new Date() + "Assign Role request complete request " + maskPasswords(request));
        // As with the add-account post, the mediator is closed after the call and the response is
        // then read from the endpoint.
        try (ExecutionMediator executionMediator = new ExecutionMediator(null)) {
            Date startDate = new Date();
            LOG.info(() -> "Started request execution, time : " + startDate);
            executionMediator.processEndpoint(assignRoleEp, null, null);
            Date endDate = new Date();
            long diffInMillies = Math.abs(endDate.getTime() - startDate.getTime());
            long diff = TimeUnit.MINUTES.convert(diffInMillies, TimeUnit.MILLISECONDS);
            LOG.info(() -> "Ended request execution, time : " + endDate + " , Total Time taken : " + diff);
        }
        // Logged only; nothing is returned to the caller.
        HttpResponseWrapper response = assignRoleEp.getRawResponse();
        LOG.debug(() -> new Date() + " Assing Role response " + response);
    }

    /**
     * For PutAssignSecGrpsRequest API , the prepared request is posted through HTTP
     * 
     * @param request
     * @param url
     * @throws WebServicesSdkException
     * @throws CloneNotSupportedException
     */
    public static void executePutAssignSecGrpsRequest(String request, String url) throws WebServicesSdkException, CloneNotSupportedException {

        // creating endpoint configuration
        EndpointConfig assignSecurityGrpEp = new EndpointConfigBuilder("updateSecGroups", "Add Entitlement").httpMethod(WebServicesSdkConstants.HTTP_METHOD.POST).body(request).url(url).build();

        // The diag level logs the request body with the text of every Password element masked.
        LOG.diag(() -> new Date() + "Assign Security groups request complete request " + maskPasswords(request));
        // Same post-and-close pattern as role assignment, with a different endpoint name.
        try (ExecutionMediator executionMediator = new ExecutionMediator(null)) {
            Date startDate = new Date();
            LOG.info(() -> "Started request execution, time : " + startDate);
            executionMediator.processEndpoint(assignSecurityGrpEp, null, null);
            Date endDate = new Date();
            long diffInMillies = Math.abs(endDate.getTime() - startDate.getTime());
            long diff = TimeUnit.MINUTES.convert(diffInMillies, TimeUnit.MILLISECONDS);
            LOG.info(() -> "Ended request execution, time : " + endDate + " , Total Time taken : " + diff);
        }

        // Logged only; nothing is returned to the caller.
        HttpResponseWrapper response = assignSecurityGrpEp.getRawResponse();
        LOG.debug(() -> new Date() + " Assing Security Groups response " + response);
    }

    /** The request text with the text of every Password element, e.g. the security header's, masked. */
    private static String maskPasswords(String request) {
        // Any namespace prefix and attributes are kept, e.g. "<wsse:Password
        // Type=\"x\">secret</wsse:Password>" becomes "<wsse:Password
        // Type=\"x\">******</wsse:Password>"; empty content is matched too, and String.valueOf
        // turns a null request into "null" instead of throwing.
        return String.valueOf(request).replaceAll("(<(?:[\\w.-]+:)?Password\\b[^>]*>)[^<]*(</(?:[\\w.-]+:)?Password>)", "$1******$2");
    }

    /**
     * For updateWorkdayAccount API , the prepared request is posted through HTTP
     * 
     * @param request
     * @param url
     * @throws WebServicesSdkException
     * @throws CloneNotSupportedException
     */
    public static void executeUpdateAccountRequest(String request, String url) throws WebServicesSdkException, CloneNotSupportedException {

        // creating endpoint configuration
        EndpointConfig updateEp = new EndpointConfigBuilder("updateAcc", "Update Account").httpMethod(WebServicesSdkConstants.HTTP_METHOD.POST).body(request).url(url).build();

        // The diag level logs the request body with the text of every Password element masked.
        LOG.diag(() -> new Date() + "Update workday account request " + maskPasswords(request));
        // Same post-and-close pattern, with "update account" wording in the timing logs.
        try (ExecutionMediator executionMediator = new ExecutionMediator(null)) {
            Date startDate = new Date();
            LOG.info(() -> "Started update account request execution, time : " + startDate);
            executionMediator.processEndpoint(updateEp, null, null);
            Date endDate = new Date();
            long diffInMillies = Math.abs(endDate.getTime() - startDate.getTime());
            long diff = TimeUnit.MINUTES.convert(diffInMillies, TimeUnit.MILLISECONDS);
            LOG.info(() -> "Ended update account request execution, time : " + endDate + " , Total Time taken : " + diff);
        }
        // Logged only; nothing is returned to the caller.
        HttpResponseWrapper response = updateEp.getRawResponse();
        LOG.debug(() -> new Date() + " Update workday account response " + response);
    }

    /**
     * Workday SOAP request execution via SDK for account aggregation
     * 
     * @param request
     * @param page
     * @param config
     * @return Response as String XML
     */
    public static String executeWorkdayRequestViaSdk(final String request, final int page, ConnectorConfig config) {
        String response = null;
        // customTimeOut is in minutes; missing or empty gives 1, and non-numeric text throws
        // NumberFormatException before any request is built.
        int timeout = Util.isNullOrEmpty(config.getString("customTimeOut")) ? 1 : Integer.parseInt(config.getString("customTimeOut"));
        String url = config.getString("url");
        // The version is normalized by getAPIversion and later appended to the URL as "/v" plus
        // the version.
        String version = WorkDayCommonHelperUtility.getAPIversion(config.getString("version"));
        StringBuilder requestBody = new StringBuilder();
        requestBody.append(request);
        // The envelope header gets the user and password from config, and the anonymous map passes
        // only the Include_Reference_Descriptors_In_Response setting into header creation; the
        // page body is then wrapped inside it.
        String requestXml = SOAPXMLRequestUtility.createXMLSOAPRequest(
                SOAPXMLRequestUtility.createXMLSoapHeaderEnvelope(config.getString("user"), (String) config.getString("password"),
                        new HashMap<String, Object>() {
                            {
                                this.put("Include_Reference_Descriptors_In_Response", config.getString("Include_Reference_Descriptors_In_Response"));
                            }
                        }),
                requestBody.toString());
        // Raw-typed map handed to the endpoint builder as HTTP headers, marking the body as XML.
        Map headerMap = new HashMap();
        headerMap.put("Content-Type", "application/xml");
        // String.valueOf means a null url yields a path starting with "null/v" instead of throwing
        // here; timeouts come from getSslOptionMap.
        EndpointConfig aggEndpoint = new EndpointConfigBuilder("Account Aggregation", "Account Aggregation").url(new StringBuilder(String.valueOf(url)).append("/v").append(version).toString())
                .body(requestXml).httpMethod(WebServicesSdkConstants.HTTP_METHOD.POST).headers(headerMap).sslOptions(getSslOptionMap(timeout)).build();
        try (ExecutionMediator executionMediator = new ExecutionMediator(null)) {
            // The start timestamp is taken after processEndpoint returns, so the logged duration
            // covers only reading the body from the wrapper.
            executionMediator.processEndpoint(aggEndpoint, null, null);
            HttpResponseWrapper wrapper = aggEndpoint.getRawResponse();
            Date startDate = new Date();
            LOG.info(() -> "Started execution for request page : " + page + " : time : " + startDate);
            response = wrapper.getResponse();
            Date endDate = new Date();
            long diffInMillies = Math.abs(endDate.getTime() - startDate.getTime());
            long diff = TimeUnit.MINUTES.convert(diffInMillies, TimeUnit.MILLISECONDS);
            LOG.info(() -> "response received for page : " + page + " : time : " + endDate + " : Total Time taken : " + diff);
            // removing out the SOAP header envelope
            if (response.indexOf("<env:Body>") != -1 && response.indexOf("</env:Body>") != -1) {
                // 10 is the length of "<env:Body>", so only the body's inner XML is kept, e.g.
                // "<env:Envelope><env:Body><x/></env:Body></env:Envelope>" becomes "<x/>"; the
                // first occurrence of each tag is used, and if either tag is absent the whole
                // response is returned unchanged.
                response = response.substring(response.indexOf("<env:Body>") + 10, response.indexOf("</env:Body>"));
            }
        } catch (WebServicesSdkException | CloneNotSupportedException e) {
            // Failures go to the exception handler under the ITERATE operation type; if
            // processEndpoint throws, response was never assigned, so a handler that returns
            // normally leaves this method returning null.
            new WorkdayAccountsExceptionHandler().handleException(e, null, WorkdayAccountsExceptionHandlerService.ExceptionOperationTypes.ITERATE);
        }
        return response;
    }

    // timeout is given in minutes; connection and socket timeouts are set in milliseconds
    private static Map<String, Object> getSslOptionMap(final int timeout) {
        HashMap<String, Object> sslOptionMap = new HashMap<String, Object>();
        // Minutes become milliseconds, e.g. 2 gives 120,000; zero or negative falls back to
        // 60,000, and values above 35,791 overflow int.
        int timeoutInMs = (timeout > 0) ? (timeout * 60000) : 60000;
        LOG.debug(() -> "Timeout for operation : " + timeoutInMs);
        // The same value is used for both the connection timeout and the socket timeout.
        sslOptionMap.put("http.connection.timeout", timeoutInMs);
        sslOptionMap.put("http.socket.timeout", timeoutInMs);
        return sslOptionMap;
    }
}
