package eldevan.connector.netsuite.sdk;

import connector.common.Util;
import connector.common.logging.SensitiveTraceReturn;
import connector.common.logging.Untraced;
import connector.sdk.webservices.EndpointConfig;
import connector.sdk.webservices.WebServicesSdkConstants;
import connector.sdk.webservices.auth.AuthenticationProvider;
import connector.sdk.webservices.auth.impl.BasicAuthentication;
import connector.sdk.webservices.auth.impl.NoAuthentication;
import connector.sdk.webservices.builder.EndpointConfigBuilder;
import connector.sdk.webservices.resource.Resource;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;
import java.text.MessageFormat;
import java.util.Base64;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

import eldevan.ConnectorException;
import eldevan.InvalidConfigurationException;
import eldevan.connector.netsuite.NetsuiteConstants;
import eldevan.tools.Message;

import org.apache.commons.lang.RandomStringUtils;
import org.apache.commons.lang.StringEscapeUtils;

/**
 * Class to perform NetSuite employee operations through the web services SDK.
 */
public class NetsuiteEmployeeOperationWithSDK {

    /**
     * Supplies the WSDL version, base URL, operation type and pass-through credentials used in
     * every request built here.
     */
    private NetsuiteConnectorWithSDK netSuiteSDKConn;
    /**
     * The email of the NetSuite account that will be the basis of the connection
     */
    private String adminEmail;
    /**
     * The password for the NetSuite user.
     */
    private String adminPassword;
    /**
     * Optional role that overrides the role associated with the email mentioned above.
     */
    private String adminRoleId;
    /**
     * NetSuite account identifier.
     */
    private String adminAccountId;
    /**
     * Application ID sent in the SOAP header on login.
     */
    private String applicationId;

    /**
     * Sent as consumerKey in the token passport. Together with clientSecret, tokenId and
     * tokenSecret, it feeds the request signature.
     */
    private String clientId;
    private String clientSecret;
    private String tokenId;
    private String tokenSecret;
    /**
     * Compared against "userCredentials" and "tokenBasedAuthentication". A null value is allowed
     * and checked before each comparison.
     */
    private String authType;
    /**
     * Target URL of the test-connection request. The data-center lookup posts to the base URL
     * instead.
     */
    private String dataCenterUrl;
    /**
     * Replaces applicationId in the pass-through login when authType is token based.
     */
    private String tokenBasedApplicationId;

    /**
     * Builds the getDataCenterUrls request that resolves the web services domain of the account.
     */
    private EndpointConfig createDataCenterUrlsEndpointConfig() {

        // The WSDL version picks the message namespace. This request runs without authentication
        // against the base URL and only resolves the account's web services domain.
        String formatedBody = MessageFormat.format("<soapenv:Envelope xmlns:soapenv=\"http://schemas.xmlsoap.org/soap/envelope/\" xmlns:xsd=\"http://www.w3.org/2001/XMLSchema\" xmlns:xsi=\"http://www.w3.org/2001/XMLSchema-instance\"><soapenv:Body><getDataCenterUrls xmlns=\"urn:messages{0}.platform.webservices.netsuite.com\"><account>{1}</account></getDataCenterUrls> </soapenv:Body> </soapenv:Envelope>", netSuiteSDKConn.getWsdlVersion(), adminAccountId);
        Map<String, String> headers = new HashMap<String, String>();
        headers.put("Content-Type", "text/xml");
        headers.put("SOAPAction", "getDataCenterUrls");

        Map<String, String> attributeMap = new HashMap<String, String>();
        attributeMap.put("webservicesDomain", "tempns1:getDataCenterUrlsResponse/platformCore:getDataCenterUrlsResult/platformCore:dataCenterUrls/platformCore:webservicesDomain");
        // errorCode and message are mapped so a failed lookup can be reported. Only
        // webservicesDomain is read on success.
        attributeMap.put("errorCode", "tempns1:getDataCenterUrlsResponse/platformCore:getDataCenterUrlsResult/platformCore:status/platformCore:statusDetail/platformCore:code");
        attributeMap.put("message", "tempns1:getDataCenterUrlsResponse/platformCore:getDataCenterUrlsResult/platformCore:status/platformCore:statusDetail/platformCore:message");

        EndpointConfig fieldConfig = 
            new EndpointConfigBuilder("Test Connection", "Test Connection").httpMethod(WebServicesSdkConstants.HTTP_METHOD.POST)
                .url(netSuiteSDKConn.getBaseUrl()).headers(headers).body(formatedBody)
                .authenticationProvider(new NoAuthentication()).attributeMapping(attributeMap)
                .rootPath(NetsuiteConstants.ROOT_PATH_FOR_GETDATACENTERURLS).build();

        return fieldConfig;
    }

    public boolean testServerRespForUserCredentails() {

        boolean testConnectionStatus = false;

        EndpointConfig tcEndpoint = createTestConnectionEndpointConfig();        
        List<Resource> resourcesFromSoap = executeEndPoint(tcEndpoint, "testServerRespForUserCredentails");
        
        // An empty response or a missing "status" value both end as false, because
        // Boolean.valueOf(null) is false. Only the first resource is read.
        if (!Util.isEmpty(resourcesFromSoap)) {
            Resource statusResp = resourcesFromSoap.get(0);
            String status = (String) statusResp.get("status");
            testConnectionStatus = Boolean.valueOf(status);
        }

        return testConnectionStatus;
    }

    private EndpointConfig createTestConnectionEndpointConfig() {

        AuthenticationProvider authProvider = null;
        String serviceName = null;
        
        Map<String, String> attributeMap = new HashMap<String, String>();

        // The pass-through operation type is checked before authType, so it wins whatever authType
        // holds. If no branch matches, serviceName and authProvider stay null and no status
        // mapping is added.
        if ("Pass-through Authentication".equals(netSuiteSDKConn.getOperationType())) {
            serviceName =  "login";

            authProvider = new BasicAuthentication(netSuiteSDKConn.getAuthEmail(),
                netSuiteSDKConn.getAuthPasssword());
            attributeMap.put("status", "tempns1:loginResponse/tempns1:sessionResponse/platformCore:status/@isSuccess");
            
            //validation
            if(authType!=null && authType.equals("tokenBasedAuthentication") && Util.isEmpty(tokenBasedApplicationId)) {
                throw new InvalidConfigurationException(new Message(Message.Type.Info,
                        "con_netsuite_authenticate_error", new Object[0]).toString());
            }

        } else if (authType!=null &&authType.equals("userCredentials")){
            serviceName =  "login";

            authProvider = new BasicAuthentication(adminEmail,
                adminPassword);                
            attributeMap.put("status", "tempns1:loginResponse/tempns1:sessionResponse/platformCore:status/@isSuccess");
        } else if (authType!=null && authType.equals("tokenBasedAuthentication")) {

            serviceName =  "getServerTime";
            // Token-based requests carry their credentials in the signed tokenPassport header, so
            // no HTTP authentication is added.
            authProvider = new NoAuthentication();
            attributeMap.put("status", "tempns1:getServerTimeResponse/platformCore:getServerTimeResult/platformCore:status/@isSuccess");
        }

        Map<String, String> headers = new HashMap<String, String>();
        headers.put("Content-Type", "text/xml");
        headers.put("SOAPAction", serviceName);

        // used for test connection

        String messageFormatedBody = createMessageFormatedBodyForTestConn();
        EndpointConfig fieldConfig = new EndpointConfigBuilder("Test Connection", "Test Connection")
            .httpMethod(WebServicesSdkConstants.HTTP_METHOD.POST).url(dataCenterUrl).headers(headers)
            .body(messageFormatedBody).authenticationProvider(authProvider).attributeMapping(attributeMap)
            .rootPath("//soapenv:Body").build();

        return fieldConfig;
    }

    /**
     * Builds the test connection request message body.
     */
    @SensitiveTraceReturn
    private String createMessageFormatedBodyForTestConn() {

        String body;
        //authenticate webservice flow will use
        if ("Pass-through Authentication".equals(netSuiteSDKConn.getOperationType())) {
            body = createMessageFormattedBodyForAuthenticate();
            //user credentials flow will use.
        } else if (authType!=null && authType.equals("userCredentials")) {
            // The role element is added only when adminRoleId is set. Otherwise the request
            // carries no role.
            if (Util.isNullOrEmpty(adminRoleId)) {
                body =
                    MessageFormat.format("<soapenv:Envelope xmlns:soapenv=\"http://schemas.xmlsoap.org/soap/envelope/\" xmlns:urn=\"urn:messages{0}.platform.webservices.netsuite.com\" xmlns:urn1=\"urn:core{1}.platform.webservices.netsuite.com\">   <soapenv:Header>      <urn:applicationInfo>         <applicationId>{2}</applicationId>      </urn:applicationInfo>   </soapenv:Header>   <soapenv:Body>      <urn:login>         <urn:passport>            <email>{3}</email>            <password>{4}</password>            <account>{5}</account>         </urn:passport>      </urn:login>   </soapenv:Body></soapenv:Envelope>",
                        netSuiteSDKConn.getWsdlVersion(), netSuiteSDKConn.getWsdlVersion(), applicationId,
                        StringEscapeUtils.escapeXml(adminEmail), StringEscapeUtils.escapeXml(adminPassword), adminAccountId);

            } else {
                // In MessageFormat, a doubled apostrophe prints one quote, so internalId =''{6}''
                // renders as internalId='roleId'. A single apostrophe would start a quoted literal
                // and leave {6} unfilled.
                body =
                    MessageFormat.format("<soapenv:Envelope xmlns:soapenv=\"http://schemas.xmlsoap.org/soap/envelope/\" xmlns:urn=\"urn:messages{0}.platform.webservices.netsuite.com\" xmlns:urn1=\"urn:core{1}.platform.webservices.netsuite.com\">   <soapenv:Header>      <urn:applicationInfo>         <applicationId>{2}</applicationId>      </urn:applicationInfo>   </soapenv:Header>   <soapenv:Body>      <urn:login>         <urn:passport>            <email>{3}</email>            <password>{4}</password>            <account>{5}</account><urn1:role internalId =''{6}'' ></urn1:role>         </urn:passport>      </urn:login>   </soapenv:Body></soapenv:Envelope>",
                        netSuiteSDKConn.getWsdlVersion(), netSuiteSDKConn.getWsdlVersion(), applicationId,
                        StringEscapeUtils.escapeXml(adminEmail), StringEscapeUtils.escapeXml(adminPassword), adminAccountId, adminRoleId);
            }
        }else {
            //token based authentication flow will use.
            Map<String, String> tokenAttributeMap = createTokenBasedAttributes();
            // Any authType other than "userCredentials", including null, reaches this
            // token-passport body. It calls getServerTime because the signed header alone
            // authenticates the request.
            body =
                MessageFormat.format("<soapenv:Envelope xmlns:soapenv=\"http://schemas.xmlsoap.org/soap/envelope/\" xmlns:urn=\"urn:messages{0}.platform.webservices.netsuite.com\" xmlns:urn1=\"urn:core{1}.platform.webservices.netsuite.com\"><soapenv:Header><urn:tokenPassport><account>{2}</account><consumerKey>{3}</consumerKey><token>{4}</token><nonce>{5}</nonce><timestamp>{6}</timestamp><signature algorithm=''{7}''>{8}</signature></urn:tokenPassport></soapenv:Header><soapenv:Body><urn:getServerTime/></soapenv:Body></soapenv:Envelope>",
                    netSuiteSDKConn.getWsdlVersion(), netSuiteSDKConn.getWsdlVersion(), adminAccountId,
                    clientId, tokenId, tokenAttributeMap.get("nonce"),
                    tokenAttributeMap.get("timeStamp"), "HMAC-SHA256",
                    tokenAttributeMap.get("tokenSignature"));
        }

        return body;
    }

    /**
     * Function to create nonce , signature and timeStamp
     */
    @SensitiveTraceReturn
    private Map<String, String> createTokenBasedAttributes() {
        Map<String, String> tokenAttributeMap = new HashMap<String, String>();
        // A fresh 20-character alphanumeric nonce and a timestamp in whole seconds are made on
        // every call. The signature is computed over these same two values, so all three must go
        // into one request together.
        String nonce = RandomStringUtils.randomAlphanumeric(20);
        long timeStamp = System.currentTimeMillis() / 1000L;
        String tokenSignature = computeSignature(nonce, timeStamp);
        tokenAttributeMap.put("nonce", nonce);
        tokenAttributeMap.put("timeStamp", String.valueOf(timeStamp));
        tokenAttributeMap.put("tokenSignature", tokenSignature);
        return tokenAttributeMap;
    }

    /**
     * Use this method to create the login message body for the authenticate webservice flow.
     * @return body
     */
    @SensitiveTraceReturn
    private String createMessageFormattedBodyForAuthenticate() {
        String body;
        // The authenticate flow sends the pass-through email and password from netSuiteSDKConn,
        // not the admin fields. It sends the token-based application ID when authType is token
        // based.
        String appId = applicationId;
        if (authType!=null && authType.equals("tokenBasedAuthentication")){
            appId = tokenBasedApplicationId;
        }
        if (Util.isNullOrEmpty(adminRoleId)) {
            body =
                MessageFormat.format("<soapenv:Envelope xmlns:soapenv=\"http://schemas.xmlsoap.org/soap/envelope/\" xmlns:urn=\"urn:messages{0}.platform.webservices.netsuite.com\" xmlns:urn1=\"urn:core{1}.platform.webservices.netsuite.com\">   <soapenv:Header>      <urn:applicationInfo>         <applicationId>{2}</applicationId>      </urn:applicationInfo>   </soapenv:Header>   <soapenv:Body>      <urn:login>         <urn:passport>            <email>{3}</email>            <password>{4}</password>            <account>{5}</account>         </urn:passport>      </urn:login>   </soapenv:Body></soapenv:Envelope>",
                    netSuiteSDKConn.getWsdlVersion(), netSuiteSDKConn.getWsdlVersion(), appId,
                    StringEscapeUtils.escapeXml(netSuiteSDKConn.getAuthEmail()),
                    StringEscapeUtils.escapeXml(netSuiteSDKConn.getAuthPasssword()), adminAccountId);

        } else {
            body =
                MessageFormat.format("<soapenv:Envelope xmlns:soapenv=\"http://schemas.xmlsoap.org/soap/envelope/\" xmlns:urn=\"urn:messages{0}.platform.webservices.netsuite.com\" xmlns:urn1=\"urn:core{1}.platform.webservices.netsuite.com\">   <soapenv:Header>      <urn:applicationInfo>         <applicationId>{2}</applicationId>      </urn:applicationInfo>   </soapenv:Header>   <soapenv:Body>      <urn:login>         <urn:passport>            <email>{3}</email>            <password>{4}</password>            <account>{5}</account><urn1:role internalId =''{6}'' ></urn1:role>         </urn:passport>      </urn:login>   </soapenv:Body></soapenv:Envelope>",
                    netSuiteSDKConn.getWsdlVersion(), netSuiteSDKConn.getWsdlVersion(), appId,
                    StringEscapeUtils.escapeXml(netSuiteSDKConn.getAuthEmail()),
                    StringEscapeUtils.escapeXml(netSuiteSDKConn.getAuthPasssword()), adminAccountId,
                    adminRoleId);
        }

        return body;
    }
    
    @Untraced
    private String computeSignature(String nonce, Long timeStamp) {
        String baseString = adminAccountId.toUpperCase() + "&" + this.clientId + "&" + this.tokenId + "&"
            + nonce + "&" + timeStamp;
        String key = this.clientSecret + "&" + this.tokenSecret;
        return computeSHAHash(baseString, key);
    }

    @Untraced
    private String computeSHAHash(String baseString, String key) {
        // getBytes() uses the platform default charset for both key and base string, so non-ASCII
        // secrets may sign differently on other hosts.
        byte[] bytes = key.getBytes();
        SecretKeySpec mySigningKey = new SecretKeySpec(bytes, "HmacSHA256");

        try {
            Mac messageAuthenticationCode = Mac.getInstance("HmacSHA256");
            messageAuthenticationCode.init(mySigningKey);
            byte[] hash = messageAuthenticationCode.doFinal(baseString.getBytes());
            // HMAC-SHA256 yields 32 bytes, which Base64-encode to a 44-character string.
            return new String(Base64.getEncoder().encode(hash));
        } catch (NoSuchAlgorithmException | InvalidKeyException e) {
            throw new ConnectorException(e);
        }
    }

    public boolean testServerRespForTokenBasedAuthentication() {

        boolean testConnectionStatus = false;

        EndpointConfig tcEndpoint = createTestConnectionEndpointConfig();
        List<Resource> resourcesFromSoap =
            executeEndPoint(tcEndpoint, "testServerRespForTokenBasedAuthentication");

        if (!Util.isEmpty(resourcesFromSoap)) {
            Resource statusResp = resourcesFromSoap.get(0);
            String status = (String) statusResp.get("status");
            testConnectionStatus = Boolean.valueOf(status);
        }
        // Error details are logged only for this token-based check, not for the user-credentials
        // one.
        if (!testConnectionStatus) {
            logErrorDetails(tcEndpoint, "testServerRespForTokenBasedAuthentication");
        }

        return testConnectionStatus;
    }

    /** Get Custom Attributes */
    public Map<String, String> getCustomAttrMetaData(boolean isSetOperation) {

        Map<String, String> customAttrMap = null;

        EndpointConfig tcEndpoint = createCustomIdEndpointConfig(netSuiteSDKConn.getOperationType());
        List<Resource> resourcesFromSoap = executeEndPoint(tcEndpoint, "getCustomAttrMetaData");
        if (!Util.isEmpty(resourcesFromSoap)) {

            Resource response = resourcesFromSoap.get(0);

            // A response without a status is treated as a failure and reported with the returned
            // code and message. An empty response instead returns null and leaves the connector's
            // custom entity map unchanged.
            if (response.get("status") == null) {
                logRequestBody(tcEndpoint);
                String code = (String) response.get("errorCode");
                String error = (String) response.get("message");
                throw new ConnectorException("Exception occured in getCustomAttrMetaData " + code + ":" + error);
            }
            customAttrMap = createCustomAttributeMap(response);
            // The custom entity map is replaced on the connector as a side effect of reading the
            // metadata.
            netSuiteSDKConn.setCustomEntityMap(getCustomAttributeMap(customAttrMap, isSetOperation));
        }

        return customAttrMap;
    }

    private Map<String, CustomEntity> getCustomAttributeMap(Map<String, String> customAttrMap,
        boolean isSetOperation) {
        EndpointConfig endpointConfig = createEndPointForGetListSOAPRequest(customAttrMap);
        List<Resource> getListResponse =
            executeEndPoint(endpointConfig, "getCustomAttrMetaData --> getCustomAttributeMap");
        Map<String, CustomEntity> customEntityMap = new HashMap<>();

        // One CustomEntity is created per returned resource, and setCustomEntity decides what is
        // stored in customEntityMap.
        for (Resource resource : getListResponse) {
            CustomEntity customEntity = new CustomEntity();
            setCustomEntity(isSetOperation, customEntityMap, resource, customEntity, endpointConfig);
        }
        return customEntityMap;
    }

}
