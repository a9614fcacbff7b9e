package eldevan.connector.netsuite.sdk;

import connector.common.Util;
import connector.common.logging.ConnectorLogger;
import connector.common.logging.SensitiveTraceReturn;
import connector.common.logging.Untraced;
import connector.sdk.webservices.EndpointConfig;
import connector.sdk.webservices.ExecutionMediator;
import connector.sdk.webservices.WebServicesSdkConstants;
import connector.sdk.webservices.auth.impl.NoAuthentication;
import connector.sdk.webservices.builder.EndpointConfigBuilder;
import connector.sdk.webservices.resource.Resource;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import eldevan.ConnectorException;
import eldevan.Item;
import eldevan.LoggerUtil;
import eldevan.ObjectNotFoundException;

import org.apache.commons.lang.RandomStringUtils;
import org.apache.commons.lang.StringEscapeUtils;

/**
 * Describes an employee create, update, delete operations
 */
public class NetsuiteEmployeeOperationWithSDK {

    /*** Connector Logger ***/
    private static ConnectorLogger log;

    /*** Parent connector ***/
    private NetsuiteConnectorWithSDK netSuiteSDKConn;

    private String adminEmail;

    private String adminPassword;

    private String adminRoleId;

    private String adminAccountId;

    private String applicationId;

    private String clientId;

    private String tokenId;

    private ExecutionMediator executionMediator;

    private String authType;

    private String dataCenterUrl;

    private boolean isMoreAccToFetch;

    /*** Helper method to construct baseRef entry for custom attribute ***/
    private String getBaseRefForCustomAtt(Map<String, String> customAttrMap) {

        StringBuilder baseRef = new StringBuilder();

        for (Map.Entry<String, String> custAttr : customAttrMap.entrySet()) {

            // Each map key becomes the internalId and each value becomes the name, both
            // XML-escaped. An empty map yields an empty string.
            baseRef.append(MessageFormat.format("<baseRef internalId=\"{0}\" type=\"{1}\" xsi:type=\"ns1:{2}\" " +
                            "xmlns:ns1=\"urn:core{3}.platform.webservices.netsuite.com\">\n" +
                            "      <ns1:name xsi:type=\"xsd:string\">{4}</ns1:name>\n" +
                            "   </baseRef>",
                    StringEscapeUtils.escapeXml(custAttr.getKey()),
                    "entityCustomField",
                    "CustomizationRef",
                    netSuiteSDKConn.getWsdlVersion(),
                    StringEscapeUtils.escapeXml(custAttr.getValue())
            ));

        }

        return baseRef.toString();

    }

    @Untraced
    private String getTokenPassportElement() {

        // A new 20-character alphanumeric nonce is drawn for every request, so two requests never
        // share one passport.
        String nonce = RandomStringUtils.randomAlphanumeric(20);

        // The timestamp is in whole seconds since the epoch, for example 1700000000123 ms becomes
        // 1700000000.
        long timeStamp = System.currentTimeMillis() / 1000;

        // The signature must be computed from the same nonce and timestamp that are written into
        // the element, so all three are taken once here and reused.
        String tokenSignature = computeSignature(nonce, timeStamp);

        // MessageFormat treats single quotes as quoting characters, so the pattern's 'HMAC-SHA256'
        // comes out unquoted. The replace puts the quotes back so the attribute value is valid
        // XML.
        return MessageFormat.format("<tokenPassport>"
                        + "<account>{0}</account>"
                        + "<consumerKey>{1}</consumerKey>"
                        + "<token>{2}</token>"
                        + "<nonce>{3}</nonce>"
                        + "<timestamp>{4}</timestamp>"
                        + "<signature algorithm='HMAC-SHA256'>{5}</signature>"
                        + "</tokenPassport>"
                , StringEscapeUtils.escapeXml(adminAccountId),StringEscapeUtils.escapeXml(clientId),StringEscapeUtils.escapeXml(tokenId),nonce,Util.ltoa(timeStamp),StringEscapeUtils.escapeXml(tokenSignature)).replace("HMAC-SHA256","'HMAC-SHA256'");
    }

    /**
     * The returned header carries the admin password in clear text.
     */
    @Untraced
    private String getPassportElement() {

        String appId = MessageFormat.format("<applicationInfo><applicationId>{0}</applicationId></applicationInfo>",
                StringEscapeUtils.escapeXml(applicationId));

        // The passport tag is left open here so a role can still be added inside it.
        String passport = MessageFormat.format("<passport><email>{0}</email><password>{1}</password><account>{2}</account>",
                StringEscapeUtils.escapeXml(adminEmail),
                StringEscapeUtils.escapeXml(adminPassword),
                StringEscapeUtils.escapeXml(adminAccountId));

        // The role element is optional and must sit inside the passport, so the closing tag is
        // appended only after it.
        if(!Util.isNullOrEmpty(adminRoleId)) {
            String roleId = MessageFormat.format("<role internalId=\"{0}\"></role>",StringEscapeUtils.escapeXml(adminRoleId));
            return appId + passport + roleId + "</passport>";
        }
        else {
            return appId + passport + "</passport>";
        }

    }

    /**
     * Helper method for adding list of roles in SOAP request
     * @param isReplaceAll should replace all role ID with current role list
     * @param roleList list of role IDs to add in SOAP request
     */
    private String addRoleList(boolean isReplaceAll, List<String> roleList) {

        StringBuilder roleListBuilder = new StringBuilder();
        // MessageFormat renders the boolean as "true" or "false".
        roleListBuilder.append(MessageFormat.format("<rolesList replaceAll=\"{0}\" xsi:type=\"EmployeeRolesList\">", isReplaceAll));

        for (String roleInternalId : roleList) {
            roleListBuilder.append(MessageFormat.format("<roles xsi:type=\"EmployeeRoles\">" +
                            "<selectedRole internalId=\"{0}\" xsi:type=\"n1:RecordRef\" xmlns:n1=\"urn:core{1}.platform.webservices.netsuite.com\"/>" +
                            "</roles>",
                    StringEscapeUtils.escapeXml(roleInternalId),
                    netSuiteSDKConn.getWsdlVersion()));

        }

        roleListBuilder.append("</rolesList>");

        return roleListBuilder.toString();
    }

    /**
     * Helper method to prepare SOAP header map for a request
     * @param soapAction create, update, delete
     * @return SOAP header map for request
     */
    private Map<String, String> prepareSOAPHeaderMap(String soapAction) {
        Map<String, String> headers = new HashMap<>();
        headers.put("Content-Type", "text/xml");
        headers.put("SOAPAction", soapAction);
        return headers;
    }


    /**
     * Helper method to add or remove roles for employee
     * @param roleMap Map containing all roles provided in input request data
     * @param emp Current employee record
     */
    void addRemoveEmployeeRoles(Map<String, Item.Operation> roleMap, Employee emp) {

        if(!roleMap.isEmpty()) {

            List<String> currentRolesList = emp.getRoles();

            // The roles list is sent with replaceAll=true, so current roles the input does not
            // mention are marked Add to keep them. This mutates the caller's roleMap.
            for(String roleInternalId : currentRolesList) {
                if(!roleMap.containsKey(roleInternalId)) {
                    roleMap.put(roleInternalId, Item.Operation.Add);
                }
            }

            List<String> rolesList = new ArrayList<>();

            // Only Add and Set entries are sent. Roles marked Remove are dropped by leaving them
            // out of the replacing list.
            for(Map.Entry<String, Item.Operation> entry : roleMap.entrySet()) {
                if(entry.getValue() == Item.Operation.Add || entry.getValue() == Item.Operation.Set) {
                    rolesList.add(entry.getKey());
                    log.debug(() -> "Role internal id is :"+entry.getKey());
                }

            }

            // If no role remains, access is revoked and replaceAll is turned off instead of
            // sending an empty list. An empty roleMap leaves the employee untouched.
            if(!Util.isEmpty(rolesList)) {
                emp.setReplaceAll(true);
                emp.setRoles(rolesList);
            }
            else {
                emp.setGiveAccess(false);
                emp.setReplaceAll(false);
            }

        }

        log.debug(() -> "addRemoveEmployeeRoles completed");
    }

    public boolean deleteEmployee(String nativeIdentifier) {
        LoggerUtil.setOperation(LoggerUtil.opDelete);

        EndpointConfig endpointConfig = createEndPointForDeleteSOAPRequest(nativeIdentifier);
        List<Resource> deleteResoponse = executeEndPoint(endpointConfig,"deleteEmployee");

        // An empty response list makes this method return false. A failed status throws, so true
        // is returned only on success.
        Resource response = !Util.isEmpty(deleteResoponse) ? deleteResoponse.get(0) : null;

        if(response != null) {
            Boolean isSuccess = Util.otob(response.get("status"));
            if(!isSuccess) {
                logRequestBody(endpointConfig);
                String code = (String) response.get("errorCode");
                String error = (String) response.get("message");

                // A missing record is reported as ObjectNotFoundException. Every other failure
                // becomes a ConnectorException with the server message.
                if (code.contains("RCRD_DSNT_EXIST")) {
                    throw new ObjectNotFoundException(" with internal id "+nativeIdentifier);
                }
                else {
                    throw new ConnectorException(error);
                }
            }
            else {
                log.warn(() -> "Employee "+nativeIdentifier+" Deleted from server");
            }

            return true;
        }

        return false;

    }

    @SensitiveTraceReturn
    private EndpointConfig createEndPointForDeleteSOAPRequest(String internalId) {

        Map<String, String> headers = prepareSOAPHeaderMap("delete");
        String soapDeleteRequest = createSOAPDeleteRequest(internalId);

        Map<String, String> attributeMap = new HashMap<>();
        // XPath expressions are evaluated under the rootPath below. The status comes from the
        // isSuccess attribute and is read as a boolean.
        attributeMap.put("status", "//deleteResponse/platformMsgs:writeResponse/platformCore:status/@isSuccess");
        attributeMap.put("errorCode", "//platformCore:status/platformCore:statusDetail/platformCore:code");
        attributeMap.put("message", "//platformCore:status/platformCore:statusDetail/platformCore:message");

        EndpointConfig endpointConfig =
                new EndpointConfigBuilder("NetSuite::Provisioning::Delete Account", "Delete Account")
                        .httpMethod(WebServicesSdkConstants.HTTP_METHOD.POST)
                        .url(dataCenterUrl)
                        .headers(headers)
                        .body(soapDeleteRequest)
                        .authenticationProvider(new NoAuthentication())
                        .attributeMapping(attributeMap)
                        .rootPath("//soapenv:Envelope").
                        build();

        return endpointConfig;
    }


    /**
     * Creates the SOAP request for deleting an employee and returns it.
     *
     */
    private String createSOAPDeleteRequest(String internalId) {
        StringBuilder request = new StringBuilder();
        request.append("<soapenv:Envelope xmlns:soapenv=\"http://schemas.xmlsoap.org/soap/envelope/\" xmlns:xsd=\"http://www.w3.org/2001/XMLSchema\" xmlns:xsi=\"http://www.w3.org/2001/XMLSchema-instance\">");
        request.append("<soapenv:Header>");

        // An authType other than these two values yields an empty SOAP header.
        if(authType != null && authType.equals("userCredentials")) {
            request.append(getPassportElement());
        }
        else if(authType != null && authType.equals("tokenBasedAuthentication")){
            request.append(getTokenPassportElement());
        }

        request.append("</soapenv:Header>");
        request.append("<soapenv:Body>");
        request.append("<delete>");
        // The name element is sent empty, so the record is identified by internalId alone.
        request.append(MessageFormat.format("<baseRef internalId=\"{0}\" type=\"{1}\" xsi:type=\"ns1:{2}\" " +
                        "xmlns:ns1=\"urn:core{3}.platform.webservices.netsuite.com\">\n" +
                        "      <ns1:name xsi:type=\"xsd:string\">{4}</ns1:name>\n" +
                        "   </baseRef>",
                StringEscapeUtils.escapeXml(internalId),
                "employee",
                "RecordRef",
                netSuiteSDKConn.getWsdlVersion(),
                ""
                ));

        // Empty tag for the deletion reason code
        request.append(MessageFormat.format("<deletionReason><ns3:deletionReasonCode internalId=\"{0}\" xmlns:ns3=\"urn:core{1}.platform.webservices.netsuite.com\"/></deletionReason>",
               "", netSuiteSDKConn.getWsdlVersion()));

        request.append("</delete>");
        request.append("</soapenv:Body>");
        request.append("</soapenv:Envelope>");

        return request.toString();
    }

    public void cleanup() {
        // This resets the paging flag so the next fetch starts again before the mediator is
        // closed.
        isMoreAccToFetch = true;

        executionMediator.close();
    }

    public void setEmployeeStatus(String nativeIdentifier) {
        // Only the internalId is set on this employee. Any other field in the update comes from
        // createEndPointForUpdateSOAPRequest.
        Employee employee = new Employee();
        employee.setInternalId(nativeIdentifier);
        EndpointConfig endpointConfig = createEndPointForUpdateSOAPRequest(employee);

        List<Resource> updateResoponse = executeEndPoint(endpointConfig,"setEmployeeStatus");
        Resource response = !Util.isEmpty(updateResoponse) ? updateResoponse.get(0) : null;

        // An empty response is ignored silently, with no exception and no log entry.
        if(response != null) {
            Boolean isSuccess = Util.otob(response.get("status"));
            if(!isSuccess) {
                logRequestBody(endpointConfig);
                String code = (String) response.get("errorCode");
                String error = (String) response.get("message");
                throw new ConnectorException("Exeception occurred in setEmployeeStatus " + code + ":" + error);
            }
            else {
                log.warn(() -> "Employee "+nativeIdentifier+" status has been changed.");
            }

        }

    }

    public void setPassword(String nativeIdentifier, String newPassword) {
        Employee employee = new Employee();
        employee.setInternalId(nativeIdentifier);
        employee.setPassword(newPassword);
        // The confirmation gets the same value so the two password fields always match.
        employee.setConfirmPassword(newPassword);
        EndpointConfig endpointConfig = createEndPointForUpdateSOAPRequest(employee);

        List<Resource> updateResoponse = executeEndPoint(endpointConfig,"setPassword");
        Resource response = !Util.isEmpty(updateResoponse) ? updateResoponse.get(0) : null;

        // As in setEmployeeStatus, an empty response passes without an error.
        if(response != null) {
            Boolean isSuccess = Util.otob(response.get("status"));
            if(!isSuccess) {
                logRequestBody(endpointConfig);
                String code = (String) response.get("errorCode");
                String error = (String) response.get("message");
                throw new ConnectorException("Exeception occurred in setPassword " + code + ":" + error);
            }
            else {
                log.warn(() -> "Employee "+nativeIdentifier+" password has been changed.");
            }

        }
    }

}
