package eldevan.connector.netsuite.sdk;

import connector.common.Util;
import connector.common.logging.ConnectorLogger;
import connector.common.logging.SensitiveTraceReturn;
import connector.sdk.webservices.EndpointConfig;
import connector.sdk.webservices.WebServicesSdkConstants;
import connector.sdk.webservices.auth.impl.NoAuthentication;
import connector.sdk.webservices.builder.EndpointConfigBuilder;
import connector.sdk.webservices.resource.Resource;
import java.text.MessageFormat;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import eldevan.ObjectNotFoundException;

/**
 * Implamentation class for Employee Operations such as Create Employee, update Employee, Get Employee details,
 * Enable Employee, Disable employee and Change password
 * 
 */
@SuppressWarnings({"unchecked"})
public class NetsuiteEmployeeOperationWithSDK {

    private static final ConnectorLogger log = ConnectorLogger.getLogger(eldevan.connector.netsuite.sdk.NetsuiteEmployeeOperationWithSDK.class);
    private NetsuiteConnectorWithSDK netSuiteSDKConn;

    
    private String authType;
    private String dataCenterUrl;
    private List iiqList;
    // Copies a value only when its name is listed in iiqList. A null iiqList copies nothing. The
    // value is XML-escaped because it is later placed inside the SOAP body. A non-String entry
    // fails the cast.
    private void fillCustomAttributes(String item, Object entry, Map<String, String> customItemMap)
    {
        if(iiqList!=null){
            if(iiqList.contains(item))
            {
                log.debug(() -> "found entry for "+item);
                customItemMap.put(item, Util.escapeXmlSpecialChar((String) entry));
            } else {
                log.debug(() -> "Ignoring  entry for "+item);
            }
        }
    }
    
    /**
     * Get the employee details using internal id
     * 
     * @param internalId
     * @return
     */
    
    public Employee getEmpDetailUsingInternalId(String internalId)
    {
        // Create end point object first.
        EndpointConfig endPoint = createEndPointForGetSOAPRequest(internalId);
        List empDetailsResoponse = executeEndPoint(endPoint, "getEmpDetailUsingInternalId");
        Resource res = null;
        Employee emp = null;

        // Take the first resource of the response list, if any, as the
        // response resource object.
        if (!Util.isEmpty(empDetailsResoponse)) {
            // Only the first resource is used. An empty response leaves res null, and the method
            // then returns null instead of throwing.
            res = (Resource) empDetailsResoponse.get(0);
        }

        if (res != null) {
            boolean status = Util.otob(res.get("status"));
            // Any status that does not convert to true is treated as a failure. The request body
            // is logged first, then the error code and message from the response are raised as
            // ObjectNotFoundException.
            if (!status) {
                logRequestBody(endPoint);
                String errorCode = (String)res.get("errorCode");
                String message = (String)res.get("message");
                throw new ObjectNotFoundException("Exeception occurred in getEmpDetailUsingInternalId "+errorCode+":"+message);
            }
            // Form Employee object using response resource
            emp = new Employee();
            emp.setEntityId(Util.otos(res.get("InternalID")));
            emp.setInternalId(Util.otos(res.get("InternalID")));
            emp.setEmail(Util.otos(res.get("Email")));
            emp.setGiveAccess(Util.otob(res.get("GiveAccess")));
            emp.setHomePhone(Util.otos(res.get("HomePhoneNumber")));
            emp.setMobilePhone(Util.otos(res.get("MobilePhoneNumber")));
            emp.setOfficePhone(Util.otos(res.get("OfficePhoneNumber")));
            emp.setJobDescription(Util.otos(res.get("jobDescription")));
            emp.setTitle(Util.otos(res.get("JobTitle")));
            // Set the password.
            emp.setPassword(Util.otos(res.get("password")));
            emp.setConfirmPassword(Util.otos(res.get("password")));
            emp.setSocialSecurityNumber(Util.otos(res.get("SocialSecurityNumber")));
            emp.setRoles(Util.otol(res.get("Groups")));
        }

        return emp;
    }

    /**
     * Create end point to for get account
     *
     * @param internalId
     * @return
     */
    private EndpointConfig createEndPointForGetSOAPRequest(String internalId)
    {
        // declare endpoint properties.
            Map<String, String> headers = prepareSOAPHeaderMap("get");
        String SOAPRequest = createSOAPGetRequest(internalId);
        Map<String, String> schemaAttributeMapping = getSchemaAttributeMappingForGET();
        // The error paths start with //, so they match anywhere in the response rather than under
        // the readResponse root.
        schemaAttributeMapping.put("errorCode","//platformCore:status/platformCore:statusDetail/platformCore:code");
        schemaAttributeMapping.put("message","//platformCore:status/platformCore:statusDetail/platformCore:message");
        return new EndpointConfigBuilder("NetSuite::Provisioning::Create Account", "Create Account")
        .httpMethod( WebServicesSdkConstants.HTTP_METHOD.POST )
        .url( dataCenterUrl )
        .headers( headers )
        .body(SOAPRequest)
        .authenticationProvider( new NoAuthentication() )
        .attributeMapping( schemaAttributeMapping )
        .rootPath("//readResponse")
        .build();
    }

    /**
     * Prepare soap request to get an employee by internal id
     *
     * @param internalId
     * @return
     */
    @SensitiveTraceReturn
    private String createSOAPGetRequest( String internalId) {
        StringBuilder soapBody = new StringBuilder();
        soapBody.append("<soapenv:Envelope xmlns:soapenv=\"http://schemas.xmlsoap.org/soap/envelope/\" xmlns:xsd=\"http://www.w3.org/2001/XMLSchema\" xmlns:xsi=\"http://www.w3.org/2001/XMLSchema-instance\">");

        // declare header element.
        soapBody.append("<soapenv:Header>");
        // Only these two authType values add a passport to the header. A null or other value sends
        // a header with search preferences alone. The same block is repeated in every request
        // builder, so keep them in step.
        if (authType!=null && authType.equals("userCredentials")){
            soapBody.append(getPassportElement());
        }else if(authType!=null && authType.equals("tokenBasedAuthentication")){
            soapBody.append(getTokenPassportElement());
        }
        soapBody.append( "<searchPreferences><bodyFieldsOnly>false</bodyFieldsOnly></searchPreferences>");
        soapBody.append("</soapenv:Header>");

        // declare Body
        soapBody.append("<soapenv:Body>");
        // The WSDL version is spliced into the messages and core namespaces. It must match the
        // version the endpoint serves.
        String readRequestFor = netSuiteSDKConn.getWsdlVersion();
        String getInternalRequest = "<get xmlns=\"urn:messages"+readRequestFor+".platform.webservices.netsuite.com\">" +
                "<baseRef internalId=\""+internalId+"\" type=\"employee\" xsi:type=\"ns1:RecordRef\" xmlns:ns1=\"urn:core"+readRequestFor+
                ".platform.webservices.netsuite.com\" /></get>";
        soapBody.append(getInternalRequest);
        soapBody.append("</soapenv:Body>");
        soapBody.append("</soapenv:Envelope>");
        return soapBody.toString();
    }

    /**
     * Create end point to add account
     * 
     * @param emp
     * @return
     */
    private EndpointConfig createEndPointForAddSOAPRequest( Employee emp)
    {
        // declare endpoint properties.
            Map<String, String> headers = prepareSOAPHeaderMap("add");
        String soapRequest = createSOAPAddRequest( emp);
        Map<String, String> schemaAttributeMapping = new HashMap<String, String>();
        // The add result is read from writeResponse: the isSuccess flag, and the internal id of
        // the new record.
        schemaAttributeMapping.put("status","//addResponse/platformMsgs:writeResponse/platformCore:status/@isSuccess" );
        schemaAttributeMapping.put("internalId","//addResponse/platformMsgs:writeResponse/platformMsgs:baseRef/@internalId" );
        schemaAttributeMapping.put("errorCode","//platformCore:status/platformCore:statusDetail/platformCore:code");
        schemaAttributeMapping.put("message","//platformCore:status/platformCore:statusDetail/platformCore:message");
        return new EndpointConfigBuilder("NetSuite::Provisioning::Create Account", "Create Account")
        .httpMethod( WebServicesSdkConstants.HTTP_METHOD.POST )
        .url( dataCenterUrl )
        .headers( headers )
        .body( soapRequest )
        .authenticationProvider( new NoAuthentication() )
        .attributeMapping( schemaAttributeMapping )
        .rootPath("//soapenv:Envelope")
        .build();
    }

    /**
     * Prepare soap request to add account
     * 
     * @param emp
     * @return
     */
    @SensitiveTraceReturn
    private String createSOAPAddRequest( Employee emp)
    {
        StringBuilder soapBody = new StringBuilder();
        soapBody.append("<soapenv:Envelope xmlns:soapenv=\"http://schemas.xmlsoap.org/soap/envelope/\" xmlns:xsd=\"http://www.w3.org/2001/XMLSchema\" xmlns:xsi=\"http://www.w3.org/2001/XMLSchema-instance\">");

        // declare header element.
        soapBody.append("<soapenv:Header>");
        if (authType!=null && authType.equals("userCredentials")){
            soapBody.append(getPassportElement());
        }else if(authType!=null && authType.equals("tokenBasedAuthentication")){
            soapBody.append(getTokenPassportElement());
        }
        soapBody.append( "<searchPreferences><bodyFieldsOnly>false</bodyFieldsOnly></searchPreferences>");
        soapBody.append("</soapenv:Header>");
        
        // declare Body
        soapBody.append("<soapenv:Body>");
        String addRequestFor = netSuiteSDKConn.getWsdlVersion();
        // MessageFormat reads single quotes and braces in the pattern as syntax, so a pattern
        // edited here must not contain a bare apostrophe.
        StringBuilder addRequest = new StringBuilder(MessageFormat.format("<add><record xsi:type=\"Employee\" xmlns=\"urn:employees{0}.lists.webservices.netsuite.com\">", addRequestFor));
        addRequest.append(emp.getEmployeeAttributes());
        // Add always passes false for replaceAll. Update passes the employee's own flag.
        String rolelist = addRoleList(false, emp.getRoles());
        addRequest.append(rolelist);
        soapBody.append(addRequest);
        // Add customField to request if any.
        if(emp.getCustomField() != null){
            soapBody.append(MessageFormat.format("<customFieldList xsi:type=\"ns3:CustomFieldList\"" +
                    " xmlns:ns3=\"urn:core{0}.platform.webservices.netsuite.com\">", addRequestFor));
            soapBody.append(emp.getCustomField());
            soapBody.append("</customFieldList>");
        }
        // This closes the record and add elements that were opened in addRequest.
        soapBody.append("</record></add>");
        soapBody.append("</soapenv:Body>");
        soapBody.append("</soapenv:Envelope>");
        return soapBody.toString();
    }

    /**
     * Create end point object for update request.
     * 
     * @param emp
     * @return
     */
    private EndpointConfig createEndPointForUpdateSOAPRequest( Employee emp)
    {
        // declare endpoint properties.
            Map<String, String> headers = prepareSOAPHeaderMap("update");

        String sOAPRequest = createSOAPUpdateRequest( emp);
        Map<String, String> schemaAttributeMapping = new HashMap<String, String>();
        // Same shape as the add mapping, but rooted at updateResponse.
        schemaAttributeMapping.put("status","//updateResponse/platformMsgs:writeResponse/platformCore:status/@isSuccess" );
        schemaAttributeMapping.put("internalId","//updateResponse/platformMsgs:writeResponse/platformMsgs:baseRef/@internalId" );
        schemaAttributeMapping.put("errorCode","//platformCore:status/platformCore:statusDetail/platformCore:code");
        schemaAttributeMapping.put("message","//platformCore:status/platformCore:statusDetail/platformCore:message");
        return new EndpointConfigBuilder("NetSuite::Provisioning::Update Account", "Update Account")
        .httpMethod( WebServicesSdkConstants.HTTP_METHOD.POST )
        .url( dataCenterUrl )
        .headers( headers )
        .body( sOAPRequest )
        .authenticationProvider( new NoAuthentication() )
        .attributeMapping( schemaAttributeMapping )
        .rootPath("//soapenv:Envelope")
        .build();
    }

    /**
     * Prepare SOAP request for update account
     * 
     * @param emp
     * @return
     */
    @SensitiveTraceReturn
    private String createSOAPUpdateRequest( Employee emp)
    {
        //  declare header element.
        StringBuilder soapBody = new StringBuilder();
        soapBody.append("<soapenv:Envelope xmlns:soapenv=\"http://schemas.xmlsoap.org/soap/envelope/\" xmlns:xsd=\"http://www.w3.org/2001/XMLSchema\" xmlns:xsi=\"http://www.w3.org/2001/XMLSchema-instance\">");
        soapBody.append("<soapenv:Header>");
        if (authType!=null && authType.equals("userCredentials")){
            soapBody.append(getPassportElement());
        }else if(authType!=null && authType.equals("tokenBasedAuthentication")){
            soapBody.append(getTokenPassportElement());
        }
        soapBody.append( "<searchPreferences><bodyFieldsOnly>false</bodyFieldsOnly></searchPreferences>");
        soapBody.append("</soapenv:Header>");

        //  declare body element.
        soapBody.append("<soapenv:Body>");
        // The internal id goes on the record element, so the update targets an existing employee.
        // Employee attributes follow directly after it.
        StringBuilder updateSOAPRequest = new StringBuilder(MessageFormat.format("<update><record internalId=\"{0}\" xsi:type=\"Employee\" xmlns=\"urn:employees{1}.lists.webservices.netsuite.com\">",emp.getInternalId(),
                netSuiteSDKConn.getWsdlVersion()));
        updateSOAPRequest.append(emp.getEmployeeAttributes());
        //  Handle change password use case separately.
        if("Change Password".equals(netSuiteSDKConn.getOperationType())){

            // Password and confirm password are written as password and password2. Both come from
            // the employee object, so callers must set both.
            updateSOAPRequest.append(MessageFormat.format(" <password xsi:type=\"xsd:string\">{0}</password> " +
                    "<password2 xsi:type=\"xsd:string\">{1}</password2>",emp.getPassword(),emp.getConfirmPassword()));
        }else if("Enable Account".equals(netSuiteSDKConn.getOperationType()) || "Disable Account".equals(netSuiteSDKConn.getOperationType())){
            // The negation turns the operation into the flag: Enable Account writes isInactive
            // false and Disable Account writes true.
            updateSOAPRequest.append( MessageFormat.format("<isInactive xsi:type=\"xsd:boolean\">{0}</isInactive>", !"Enable Account".equals(netSuiteSDKConn.getOperationType())));
        }else{
            // When giveAccess is false, getRoles() must not be null, or isEmpty() throws.
            // Otherwise the role list is sent whenever access is granted or at least one role is
            // given, and replaceAll is taken from the employee.
            if(emp.isGiveAccess() || !emp.getRoles().isEmpty()){
                String rolelist = addRoleList(emp.isReplaceAll(), emp.getRoles());
                updateSOAPRequest.append(rolelist);
            }else {
                // Only reached when isGiveAccess() is false and there are no roles, so this
                // element always carries false.
                updateSOAPRequest.append(MessageFormat.format("<giveAccess xsi:type=\"xsd:boolean\">{0}</giveAccess>", emp.isGiveAccess()));            }

        }
        
        soapBody.append(updateSOAPRequest);
         //Add customField to request if any.
       if(emp.getCustomField() != null){
            soapBody.append(MessageFormat.format("<customFieldList xsi:type=\"ns3:CustomFieldList\"" +
                    " xmlns:ns3=\"urn:core{0}.platform.webservices.netsuite.com\">", netSuiteSDKConn.getWsdlVersion()));
            soapBody.append(emp.getCustomField());
            soapBody.append("</customFieldList>");
        }
        soapBody.append("</record></update>");
        soapBody.append("</soapenv:Body>");
        soapBody.append("</soapenv:Envelope>");
        return soapBody.toString();
    }

    /**
     * Create end point object to get list or customization details.
     * 
     * @return
     */
    private EndpointConfig createEndPointForGetListSOAPRequest(Map<String, String> customAttrsMap)
    {
        // declare endpoint properties
            Map<String, String> headers = prepareSOAPHeaderMap("getList");

        String sOAPRequest = createSOAPGetListRequest(customAttrsMap);
        Map<String, String> schemaAttributeMapping = new HashMap<String, String>();
        // These paths have no leading //, so they resolve against each record under the
        // readResponse root. The error paths search the whole response.
        schemaAttributeMapping.put("customFieldType","platformMsgs:record/setupCustom:fieldType" );
        schemaAttributeMapping.put("customScriptId","platformMsgs:record/setupCustom:scriptId" );
        schemaAttributeMapping.put("customInternalId","platformMsgs:record/@internalId" );
        schemaAttributeMapping.put("appliesToEmployee","platformMsgs:record/setupCustom:appliesToEmployee" );
        schemaAttributeMapping.put("customAttrLabel","platformMsgs:record/setupCustom:label" );
        schemaAttributeMapping.put("isSuccess","platformCore:status/@isSuccess");
        schemaAttributeMapping.put("errorCode","//platformCore:status/platformCore:statusDetail/platformCore:code");
        schemaAttributeMapping.put("message","//platformCore:status/platformCore:statusDetail/platformCore:message");
        // Both the name and the description of the endpoint come from the current operation type.
        return new EndpointConfigBuilder(Util.otos(netSuiteSDKConn.getOperationType()), netSuiteSDKConn.getOperationType())
        .httpMethod( WebServicesSdkConstants.HTTP_METHOD.POST )
        .url( dataCenterUrl )
        .headers( headers )
        .body( sOAPRequest )
        .authenticationProvider( new NoAuthentication() )
        .attributeMapping( schemaAttributeMapping )
        .rootPath("//platformMsgs:readResponse")
        .build();
    }

    /**
     * Create soap request for get list
     * 
     * @return
     */
    @SensitiveTraceReturn
    private String createSOAPGetListRequest(Map<String, String> customAttrsMap)
    {
        // Declare Header
        StringBuilder soapBody = new StringBuilder();
        soapBody.append("<soapenv:Envelope xmlns:soapenv=\"http://schemas.xmlsoap.org/soap/envelope/\" xmlns:xsd=\"http://www.w3.org/2001/XMLSchema\" xmlns:xsi=\"http://www.w3.org/2001/XMLSchema-instance\">");
        soapBody.append("<soapenv:Header>");
        if (authType!=null && authType.equals("userCredentials")){
            soapBody.append(getPassportElement());
        }else if(authType!=null && authType.equals("tokenBasedAuthentication")){
            soapBody.append(getTokenPassportElement());
        }
        soapBody.append( "<searchPreferences><bodyFieldsOnly>false</bodyFieldsOnly></searchPreferences>");
        soapBody.append("</soapenv:Header>");
        // Declare Body
        soapBody.append("<soapenv:Body>");
        soapBody.append("<getList>");
        // One base reference is built for each entry in customAttrsMap, and all of them are
        // wrapped in a single getList call.
        String rec = getBaseRefForCustomAtt(customAttrsMap);
        soapBody.append(rec);
        soapBody.append("</getList>");
        soapBody.append("</soapenv:Body>");
        soapBody.append("</soapenv:Envelope>");
        return soapBody.toString();
    }

}
