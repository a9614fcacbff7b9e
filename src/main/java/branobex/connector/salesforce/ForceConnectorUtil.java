package branobex.connector.salesforce;

import connector.common.Util;
import connector.common.http.client.ApacheHttpClient;
import connector.common.http.client.HttpClient;
import connector.common.logging.ConnectorLogger;
import connector.sdk.webservices.EndpointConfig;
import connector.sdk.webservices.WebServicesSdkConstants;
import connector.sdk.webservices.builder.EndpointConfigBuilder;
import connector.sdk.webservices.resource.Resource;
import connector.sdk.webservices.response.XmlResponseParser;

import java.net.MalformedURLException;
import java.net.URL;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.commons.lang3.StringEscapeUtils;

import branobex.connector.ConnectorException;
import branobex.connector.ForceConnectorExceptionHandler;
import branobex.connector.salesforce.APIBeans.MessageElement;
import branobex.connector.salesforce.APIBeans.SObject;
import branobex.object.AttributeDefinition;
import branobex.object.Filter;
import branobex.object.Permission;
import branobex.object.Schema;

/**
 * ForceConnectorUtil is whose methods are specific to ForceCommonsdkConnector but reusable across Operations.
 */
public class ForceConnectorUtil {

    /**
     * Logger.
     */
    private static ConnectorLogger _log = ConnectorLogger.getLogger(ForceConnectorUtil.class);

    /**
     * Only static helpers are offered, so no instances are created.
     */
    private ForceConnectorUtil() {
    }

    /**
     * Returns the error message on any exception.
     *
     * @param message the raw SOAP response
     * @return String errorMessage
     */
    protected static String extractErrorMessage(String message) {

        _log.debug(() -> "Raw xml response : " + message);
        Map<String, String> attributeMapping = new HashMap<>();
        attributeMapping.put("errorMessage", "faultstring/text()");

        XmlResponseParser parser = new XmlResponseParser();
        List<Resource> errorResults;
        // Without a fault string the raw response itself is returned as the message.
        String errorMsg = message;
        try {
            errorResults = parser.parseResources(message, "//soapenv:Envelope/soapenv:Body/soapenv:Fault",
                    attributeMapping);
            // Reads the SOAP fault string from the first Fault element found.
            if (!errorResults.isEmpty() && (errorResults.get(0)).get("errorMessage") != null) {
                errorMsg = errorResults.get(0).get("errorMessage").toString();
            }
        } catch (Exception e) {
            // When the response cannot be parsed, the raw response itself is returned as the
            // message.
            errorMsg = message;
            _log.error(() -> "Error while extracting fault string : ", e);
        }
        return errorMsg;
    }

    /**
     * Convenience method for getting the RestClient.
     *
     * @param url        URL
     * @param timeOut    int
     * @return RestClient instance
     * @throws ConnectorException custom connector exception
     */
    protected static HttpClient getRestClient(String url, int timeOut) throws ConnectorException {
        HttpClient restClient = new ApacheHttpClient();
        // The same minutes value is passed here in seconds. For example, 5 gives "300", and zero
        // or a negative value gives "60".
        String customTimeOut = String.valueOf(timeOut > 0 ? (timeOut * 60) : 1 * 60);
        try {
            // Host security and port both come from the same URL. A malformed URL reaches the
            // exception handler.
            restClient.setup(checkHttpsUrl(url), getPort(url), null, null, customTimeOut, null, null);
        } catch (Exception e) {
            ForceConnectorExceptionHandler.handleException(e, null,
                    "Exception occurred for configuring  Rest client : " + e.toString());
        }
        return restClient;
    }

    /**
     * Checks if the salesforce url is a https url.
     *
     * @param url the salesforce url
     * @return true if the url starts with https
     */
    protected static boolean checkHttpsUrl(String url) {
        boolean isSecure = false;
        // Only "https" and "HTTPS" count as secure prefixes; mixed case such as "Https" does not.
        // A null url throws NullPointerException.
        if (url.startsWith("https") || url.startsWith("HTTPS")) {
            isSecure = true;
        }
        return isSecure;
    }

    /**
     * Method to get the port number from the url.
     *
     * @param url the salesForce url
     * @return the port number
     * @throws MalformedURLException the MalformedURLException object
     */
    protected static int getPort(String url) throws MalformedURLException {
        URL checkurl = new URL(url);
        int port = checkurl.getPort();
        if (port < 0) {
            // When the URL has no explicit port, the scheme's default is used: 443 for https and
            // 80 otherwise.
            port = checkHttpsUrl(url) ? 443 : 80;
        }
        int portFinal = port;
        _log.debug(() -> "Port " + portFinal);
        return port;
    }

    /**
     * Prepares XML tags for salesforce update request.
     *
     * @param attrList The parameter contains the list of MessageElement.
     * @return Returns the updated XML tag for salesforce request.
     */
    public static String prepareXMLTagsForUpdate(List<MessageElement> attrList) {
        MessageElement attr;
        StringBuilder updateReq = new StringBuilder();
        StringBuilder tempBuilder = new StringBuilder();
        for (Iterator<MessageElement> i = attrList.iterator(); i.hasNext(); ) {
            attr = i.next();
            tempBuilder.append("<urn1:").append(attr.getName()).append(" xmlns=\"\">");
            // A value of the literal text "null" is sent as an empty element, which clears that
            // field on update.
            if (null != attr && "null".equals(attr.getValue())) {
                attr.setValue("");
            }
            // Only values are XML-escaped; element names are inserted as they are.
            tempBuilder.append(StringEscapeUtils.escapeXml11(attr.getValue()));
            tempBuilder.append("</urn1:").append(attr.getName()).append(">\r\n");
            updateReq.append(tempBuilder);
            tempBuilder.setLength(0);
        }
        return updateReq.toString();
    }

    /**
     * Returns a configured EndpointConfig object.
     *
     * @param endpointType      the salesforce object
     * @param query             the query string to be sent
     * @param serverUrl         the salesforce server url
     * @param headerAttributes  the salesforce header attributes
     * @param schema            the schema of an object
     * @param rootPath          the rootPath
     * @param timeOut           the int timeOut
     * @return a EndpointConfig object
     */

    protected static EndpointConfig getQueryEndpoint(String endpointType, String query, String serverUrl,
                                                     Map<String, Object> headerAttributes, Schema schema, String rootPath, int timeOut) {

        _log.debug(() -> "Query : " + query + ", EndpointType : " + endpointType);

        Map<String, String> attributeMapping = new HashMap<>();

        final EndpointConfigBuilder endpointBuilder;

        switch (endpointType) {

            case "User":
                endpointBuilder = new EndpointConfigBuilder("Account Aggregation", "Account Aggregation");
                setAttributeMappingToUserEndpoint(schema, attributeMapping);
                break;

            case "GroupsAndQueue":
                endpointBuilder = new EndpointConfigBuilder("Account Aggregation", "Account Aggregation");
                attributeMapping.put("Id", "sf:UserOrGroupId");
                attributeMapping.put("Value", "sf:Group/sf:Name");
                break;

            case "permissionSet":
                endpointBuilder = new EndpointConfigBuilder("Account Aggregation", "Account Aggregation");
                attributeMapping.put("Id", "sf:AssigneeId");
                attributeMapping.put("Value", "sf:PermissionSet/sf:Name");
                attributeMapping.put("PermissionSetGroupId", "sf:PermissionSetGroupId");
                break;

            case "ExistingUser":
                endpointBuilder = new EndpointConfigBuilder("Get Object", "Get Object");
                attributeMapping.put("type", "sf:type");
                // [1] selects the first Id element when a record contains more than one.
                attributeMapping.put("Id", "sf:Id[1]");
                attributeMapping.put("Role", "sf:UserRole/sf:Id[1]");
                break;

            case "managedPackage":
                endpointBuilder = new EndpointConfigBuilder("Account Aggregation", "Account Aggregation");
                attributeMapping.put("Id", "sf:UserId");
                attributeMapping.put("Value", "sf:PackageLicenseId");
                break;

            case "frozenUser":
                endpointBuilder = new EndpointConfigBuilder("Account Aggregation", "Account Aggregation");
                attributeMapping.put("Id", "sf:UserId");
                attributeMapping.put("Value", "sf:IsFrozen");
                break;

            case "Profile":
                endpointBuilder = new EndpointConfigBuilder("Get Object", "Get Object");
                attributeMapping.put("ProfileId", "sf:Id[1]");
                break;

            case "groupPermissionSet":
            case "ManagedPackage":
            case "groupRole":
            case "PermissionSetLicense":
            case "groupPublicGroup":
            case "PermissionSetGroup":
                endpointBuilder = new EndpointConfigBuilder("Group Aggregation", "Group Aggregation");
                // Each group-type endpoint maps every schema attribute to the element of the same
                // name. Id is pinned to the first matching element with [1].
                schema.getAttributeMap().keySet().forEach(str -> {
                    if (str.equals("Id")) {
                        attributeMapping.put(str, "sf:Id[1]");
                    } else {
                        attributeMapping.put(str, "sf:" + schema.getAttributeMap().get(str).getName());
                    }
                });
                break;
            case "QueryResult":
                endpointBuilder = new EndpointConfigBuilder("Get Object", "Get Object");
                break;

            default:
                endpointBuilder = new EndpointConfigBuilder("Account Aggregation", "Account Aggregation");
                break;

        }
        setQueryEndPointAttributes(endpointBuilder, query, serverUrl, rootPath, headerAttributes, attributeMapping);
        endpointBuilder.sslOptions(getSslOptionMap(timeOut));
        return endpointBuilder.build();
    }

    /**
     * Sets endpoint attributes for EndpointConfigBuilder.
     *
     * @param endpointBuilder   EndpointConfigBuilder
     * @param query             the query string to be sent
     * @param serverUrl         the salesforce server url
     * @param rootPath          the rootPath
     * @param headerAttributes  the salesforce header attributes
     * @param attributeMapping  attributeMapping
     */
    private static void setQueryEndPointAttributes(EndpointConfigBuilder endpointBuilder,
                                                   String query, String serverUrl, String rootPath, Map<String, Object> headerAttributes,
                                                   Map<String, String> attributeMapping) {

        Map<String, String> headers = new HashMap<>();
        headers.put("Content-Type", "text/xml");
        // Every SOAP request here sends text/xml with an empty quoted SOAPAction header.
        headers.put("SOAPAction", "\"\"");

        endpointBuilder.body(ForceRequestProviderUtility.query(query, headerAttributes));
        endpointBuilder.url(serverUrl);
        endpointBuilder.headers(headers);
        endpointBuilder.httpMethod(WebServicesSdkConstants.HTTP_METHOD.POST);
        // The first step ends paging once the response reports done as TRUE. Otherwise the second
        // step swaps the SOAP body for a queryMore request that carries the queryLocator from the
        // last response, so the next page continues the same cursor.
        endpointBuilder.paginationSteps(Arrays.asList("TERMINATE_IF $response.tempns1:result.tempns1:done.text()$ == TRUE",
                "$request.soapenv:Body$ = \"<urn:queryMore><urn:queryLocator>\" + $response."
                        + "tempns1:result.tempns1:queryLocator" + "$ + \"</urn:queryLocator></urn:queryMore>\""));
        endpointBuilder.rootPath(rootPath);
        endpointBuilder.attributeMapping(attributeMapping);
    }

    /**
     * Returns a configured EndpointConfig object for DescribeSObject.
     *
     * @param sObjectType       the salesforce object
     * @param serverUrl         the salesforce server url
     * @param headerAttributes  the salesforce header attributes
     * @param timeOut           the int timeOut
     * @return a EndpointConfig object
     */
    protected static EndpointConfig getDescribeSObjectEndpoint(String sObjectType, String serverUrl,
                                                               Map<String, Object> headerAttributes, int timeOut) {
        EndpointConfigBuilder endpointBuilder = new EndpointConfigBuilder("Group Aggregation", "Group Aggregation");

        Map<String, String> headers = new HashMap<>();
        headers.put("Content-Type", "text/xml");
        headers.put("SOAPAction", "\"\"");

        endpointBuilder.body(ForceRequestProviderUtility.describeSObject(sObjectType, headerAttributes));
        endpointBuilder.url(serverUrl);
        endpointBuilder.headers(headers);
        endpointBuilder.httpMethod(WebServicesSdkConstants.HTTP_METHOD.POST);
        // The describe call yields one resource per field, carrying only the field name.
        endpointBuilder.rootPath("//tempns1:result/tempns1:fields");
        Map<String, String> attributeMapping = new HashMap<>();
        attributeMapping.put("Name", "tempns1:name");
        endpointBuilder.attributeMapping(attributeMapping);

        endpointBuilder.sslOptions(getSslOptionMap(timeOut));
        return endpointBuilder.build();
    }

    /**
     * This method forms a salesforce query to retrieve account object.
     *
     * @param schema        the schema of an object
     * @param isActive      the isActive value
     * @param excludeFrozen the excludeFrozen value
     * @param identity      the identity value
     * @param searchQuery   the searchQuery if exists
     * @return query formed
     * @throws ConnectorException the ConnectorException object
     */
    protected static String formAccountQuery(Schema schema, boolean isActive, boolean excludeFrozen, String identity,
                                             String searchQuery) throws ConnectorException {
        StringBuilder query = new StringBuilder();
        try {

            if (schema != null && schema.getAttributes() != null) {
                List<String> attrList = schema.getAttributeNames();
                List<String> invalidSFField = new ArrayList<>();
                if (!Util.isEmpty(attrList)) {
                    query.append("Select Id ");
                    for (String attr : attrList) {
                        // Names starting with "_#" are not Salesforce fields. They are left out of
                        // the select and only logged.
                        if (attr.startsWith("_#")) {
                            invalidSFField.add(attr);
                        } else if (!attr.matches("Id|IsFrozen")) {
                            if (attr.equals("ProfileName")) {
                                query = query.append(" , Profile.Name");
                            } else if (attr.equals("UserLicense")) {
                                query = query.append(" , Profile.UserLicense.Name");
                            } else if (attr.equals("UserRoleName")) {
                                query = query.append(" , UserRole.Name");

                            } else if (attr.equals("PermissionSetLicense")) {
                                // A subquery is used so that each user's license assignments come
                                // back nested under PermissionSetLicenseAssignments. The
                                // PermissionSetLicense mapping in
                                // setAttributeMappingToUserEndpoint reads that nesting.
                                query = query
                                        .append(" , (SELECT PermissionSetLicenseId FROM PermissionSetLicenseAssignments)");
                            } else if (ForceConstants.ATTR_ENTITLEMENTS.contains(attr)) {
                                // Attributes listed in ForceConstants.ATTR_ENTITLEMENTS are not
                                // selected here.
                                _log.debug(
                                        () -> "Skipping appending query operation, " + attr + " attribute not supported.");
                            } else {
                                query = query.append(" , " + attr);
                            }
                        }
                    }
                    if (!Util.isEmpty(invalidSFField)) {
                        _log.info(() -> "List of Invalid SalesForce field that are not a part of salesForce system : "
                                + invalidSFField.toString());
                    }

                    // Profile.Id and UserRole.Id are always selected, so the sf:Profile/sf:Id and
                    // sf:UserRole/sf:Id mappings for the User endpoint have data to read.
                    query = query.append(" , Profile.Id , UserRole.Id from user");

                    // Build the where clause
                    if (!Util.isEmpty(identity)) {
                        String identifier = schema.getIdentityAttribute();
                        identity = checkApostrophe(identity);
                        query = query.append(" WHERE " + identifier + " = '" + identity + "'");
                    } else if (!Util.isEmpty(searchQuery) && searchQuery.toUpperCase().contains("WHERE")) {
                        // Splits once on the first WHERE in any case and keeps only the text after
                        // it. For example, "select Id from User where Name='a'" gives " Name='a'".
                        String filter[] = searchQuery.split("(?i)(WHERE)", 2);
                        if (filter.length > 0) {
                            query = query.append(" WHERE " + filter[1]);
                        }
                    }
                    // Each helper looks for WHERE in the query built so far. Whichever adds a
                    // condition first starts the clause and the next one joins with AND, so these
                    // two calls come after the identity or search filter.
                    updateQueryForIsActive(query, isActive);
                    updateQueryToExcludeFrozen(query, excludeFrozen);

                }
            }
        } catch (Exception e) {
            _log.error(() -> "EXCEPTION: ", e);
            ForceConnectorExceptionHandler.handleException(e, null, null);
        }
        return query.toString();
    }

    /**
     * This method returns a query string doubling each backslash and changing single quote to backslash + single quote.
     *
     * @param identity the value of identity
     * @return query string
     */
    protected static String checkApostrophe(String identity) {
        if (!Util.isEmpty(identity)) {
            // Backslashes are doubled before quotes are escaped, so the backslashes added for
            // quotes are not doubled again. For example, a\b'c becomes a\\b'c and then a\\b\'c.
            // Empty or null input is returned as given.
            identity = identity.replace("\\", "\\\\");
            if (identity.contains("'")) {
                StringBuilder identityStringBuilder = new StringBuilder(identity);
                int targetIndex = identityStringBuilder.indexOf("'");
                while (targetIndex != -1) {
                    // The quote search resumes two places on because each escaped quote has grown
                    // by one character; resuming at targetIndex + 1 would find the same quote
                    // again and loop forever. For example, a'b'c becomes a\'b\'c.
                    identity = identityStringBuilder.replace(targetIndex, targetIndex + 1, "\\'").toString();
                    targetIndex = identityStringBuilder.indexOf("'", targetIndex + 2);
                }
            }
        }
        return identity;
    }

    /**
     * This method updates the query object in order to filter active/inactive users in query string.
     *
     * @param query    the query object of an object
     * @param isActive the value of isActive
     */
    protected static void updateQueryForIsActive(StringBuilder query, boolean isActive) {
        if (isActive) {
            if (!Util.isNullOrEmpty(query.toString()) && query.toString().toUpperCase().contains("WHERE")) {
                query.append(" AND user.IsActive = true ");
            } else {
                query.append(" WHERE user.IsActive = true ");
            }
        }
    }

    /**
     * This method updates the query object in order to exclude frozen/unfrozen users in query string.
     *
     * @param query         the query object of an object
     * @param excludeFrozen the value of excludeFrozen
     */
    protected static void updateQueryToExcludeFrozen(StringBuilder query, boolean excludeFrozen) {
        if (excludeFrozen) {

            if (!Util.isNullOrEmpty(query.toString()) && query.toString().toUpperCase().contains("WHERE")) {
                query.append(" AND USER.ID IN (SELECT UserId FROM UserLogin WHERE IsFrozen = false)");
            } else {
                query.append(" WHERE USER.ID IN (SELECT UserId FROM UserLogin WHERE IsFrozen = false)");
            }
        }
    }

    /**
     * This method add Permission Set id and List of value to the map which is later used for ResourceObject
     * creation.
     *
     * @param assigneeIdPermissionSetNamesMap the assigneeIdPermissionSetNamesMap object
     * @param id                              the id value
     * @param value                           the value of given field
     */
    protected static void processResult(Map<String, String> assigneeIdPermissionSetNamesMap, String id, String value) {
        if (!assigneeIdPermissionSetNamesMap.containsKey(id)) {
            assigneeIdPermissionSetNamesMap.put(id, value);
        } else {
            String oldValue = assigneeIdPermissionSetNamesMap.get(id);
            // Repeated ids collect their values into one comma-joined string in arrival order, and
            // duplicates are kept. For example, PS1 then PS2 for the same id gives "PS1,PS2".
            String newValue = oldValue + "," + value;
            assigneeIdPermissionSetNamesMap.put(id, newValue);
        }
    }

    /**
     * This method is to form the Query to build query object for SF Filters.
     *
     * @param filter the filter object
     * @return query
     * @throws ConnectorException ConnectorException
     */
    public static String formQueryforFilters(Filter filter) throws ConnectorException {
        String query = null;
        // Only leaf filters are supported: a composite filter fails this cast, and a non-String
        // value fails the next one. When name or value is empty, null is returned without an
        // exception.
        Filter.LeafFilter lf = (Filter.LeafFilter) filter;
        String name = lf.getProperty();
        String value = (String) lf.getValue();
        if (Util.isNotNullOrEmpty(name) && Util.isNotNullOrEmpty(value)) {
            // Only these two properties can be filtered, matched in any case. The name is placed
            // into the query as given and the value is escaped for the quoted literal.
            if (name.equalsIgnoreCase("CommunityNickname") || name.equalsIgnoreCase("Username")) {
                value = checkApostrophe(value);
                query = "select Id," + name + " from User where " + name + "='" + value + "'";
                String queryFinal = query;
                _log.debug(() -> "Query " + queryFinal);
            } else {
                throw new ConnectorException("Currently Filter supports only CommunityNickname and username");
            }
        }
        return query;
    }

    /**
     * Returns a configured EndpointConfig object.
     *
     * @param endpointType      the salesforce object
     * @param user              the user sObject
     * @param serverUrl         the salesforce server url
     * @param headerAttributes  the salesforce header attributes
     * @param timeOut           the timeOut value
     * @return a EndpointConfig object
     */
    public static EndpointConfig getCreateEndpoint(String endpointType, SObject[] user, String serverUrl,
                                                   Map<String, Object> headerAttributes, int timeOut) {
        EndpointConfigBuilder endpointBuilder = null;

        if (endpointType.equalsIgnoreCase("Create Account")) {
            endpointBuilder = new EndpointConfigBuilder(endpointType, "Create Account");
            endpointBuilder.body(ForceRequestProviderUtility.create(user, headerAttributes));
        } else if (endpointType.equalsIgnoreCase("Update Account")) {
            endpointBuilder = new EndpointConfigBuilder(endpointType, "Update Account");
            endpointBuilder.body(ForceRequestProviderUtility.update(user, headerAttributes));
        } else {
            // Any type other than create or update is treated as adding an entitlement and uses
            // the create request body.
            endpointBuilder = new EndpointConfigBuilder(endpointType, "Add Entitlement");
            endpointBuilder.body(ForceRequestProviderUtility.create(user, headerAttributes));
        }

        Map<String, String> headers = new HashMap<>();
        headers.put("Content-Type", "text/xml");
        headers.put("SOAPAction", "\"\"");

        endpointBuilder.url(serverUrl);
        endpointBuilder.headers(headers);
        endpointBuilder.httpMethod(WebServicesSdkConstants.HTTP_METHOD.POST);
        // Create, update and delete results share this mapping, so callers read success, id and
        // errors under the same keys.
        endpointBuilder.rootPath("//tempns1:result");

        Map<String, String> attributeMapping = new HashMap<>();
        attributeMapping.put("errors_statusCode", "tempns1:errors/tempns1:statusCode");
        attributeMapping.put("errors_fields", "tempns1:errors/tempns1:fields");
        attributeMapping.put("errorMessage", "tempns1:errors/tempns1:message");
        attributeMapping.put("success", "tempns1:success");
        attributeMapping.put("Id", "tempns1:id");

        endpointBuilder.attributeMapping(attributeMapping);
        endpointBuilder.sslOptions(getSslOptionMap(timeOut));
        return endpointBuilder.build();
    }

    /**
     * Returns a configured EndpointConfig object.
     *
     * @param endpointType      the salesforce object
     * @param memberIds         the salesforce object Ids
     * @param serverUrl         the salesforce server url
     * @param headerAttributes  the salesforce header attributes
     * @param timeOut           the timeOut value
     * @return a EndpointConfig object
     */
    public static EndpointConfig getDeleteEndpoint(String endpointType, String[] memberIds, String serverUrl,
                                                   Map<String, Object> headerAttributes, int timeOut) {
        EndpointConfigBuilder endpointBuilder = new EndpointConfigBuilder(endpointType, "Remove Entitlement");

        Map<String, String> headers = new HashMap<>();
        headers.put("Content-Type", "text/xml");
        headers.put("SOAPAction", "\"\"");

        endpointBuilder.body(ForceRequestProviderUtility.delete(memberIds, headerAttributes));
        endpointBuilder.url(serverUrl);
        endpointBuilder.headers(headers);
        endpointBuilder.httpMethod(WebServicesSdkConstants.HTTP_METHOD.POST);
        endpointBuilder.rootPath("//tempns1:result");

        Map<String, String> attributeMapping = new HashMap<>();
        attributeMapping.put("errors_statusCode", "tempns1:errors/tempns1:statusCode");
        attributeMapping.put("errors_fields", "tempns1:errors/tempns1:fields");
        attributeMapping.put("errorMessage", "tempns1:errors/tempns1:message");
        attributeMapping.put("success", "tempns1:success");
        attributeMapping.put("Id", "tempns1:id");

        endpointBuilder.attributeMapping(attributeMapping);
        endpointBuilder.sslOptions(getSslOptionMap(timeOut));
        return endpointBuilder.build();
    }

    /**
     * Returns a configured EndpointConfig object for retrieve operation.
     *
     * @param endpointType      the salesforce object
     * @param fieldList         the String fieldList
     * @param sObjectType       the salesforce object type
     * @param ids               the salesforce object Ids
     * @param serverUrl         the salesforce server url
     * @param headerAttributes  the salesforce header attributes
     * @param timeOut           the timeOut value
     * @return a EndpointConfig object
     */
    public static EndpointConfig getRetriveEndpoint(String endpointType, String fieldList, String sObjectType,
                                                    String[] ids, String serverUrl, Map<String, Object> headerAttributes, int timeOut) {
        EndpointConfigBuilder endpointBuilder = new EndpointConfigBuilder(endpointType, "Get Object");

        Map<String, String> headers = new HashMap<>();
        headers.put("Content-Type", "text/xml");
        headers.put("SOAPAction", "\"\"");

        endpointBuilder.body(ForceRequestProviderUtility.retrieve(fieldList, sObjectType, ids, headerAttributes));
        endpointBuilder.url(serverUrl);
        endpointBuilder.headers(headers);
        endpointBuilder.httpMethod(WebServicesSdkConstants.HTTP_METHOD.POST);
        endpointBuilder.rootPath("//tempns1:result");
        endpointBuilder.sslOptions(getSslOptionMap(timeOut));
        return endpointBuilder.build();
    }

    /**
     * Returns a configured EndpointConfig object.
     *
     * @param endpointType      the salesforce object
     * @param userId            the id of the salesforce user
     * @param password          the password of the salesforce user
     * @param serverUrl         the salesforce server url
     * @param headerAttributes  the salesforce header attributes
     * @param timeOut           the timeOut value
     * @return a EndpointConfig object
     */
    public static EndpointConfig getSetOrResetPasswordEndpoint(String endpointType, String userId, String password,
                                                               String serverUrl, Map<String, ?> headerAttributes, int timeOut) {
        EndpointConfigBuilder endpointBuilder = new EndpointConfigBuilder(endpointType, "Change Password");

        Map<String, String> headers = new HashMap<>();
        headers.put("Content-Type", "text/xml");
        headers.put("SOAPAction", "\"\"");

        endpointBuilder.body(ForceRequestProviderUtility.setPassword(userId, password, headerAttributes));
        endpointBuilder.url(serverUrl);
        endpointBuilder.headers(headers);
        endpointBuilder.httpMethod(WebServicesSdkConstants.HTTP_METHOD.POST);
        // The root path "/" keeps the whole response document, because no attribute mapping is
        // set.
        endpointBuilder.rootPath("/");
        endpointBuilder.sslOptions(getSslOptionMap(timeOut));
        return endpointBuilder.build();

    }

    /**
     * Prepares XML tags for given sObjects.
     *
     * @param sobj The sobjects.
     * @return Returns XML tags for given sObjects.
     */
    protected static String getXmlTagsForSObjects(SObject[] sobj) {
        StringBuilder xmlTags = new StringBuilder();
        for (SObject obj : sobj) {
            xmlTags = xmlTags.append(obj.toXML());
        }
        return xmlTags.toString();
    }

    /**
     * Prepares XML tags for given IDs.
     *
     * @param memberIds The IDs for which the XML has to be created.
     * @return Returns XML tags for given IDs.
     */
    protected static String getXmlTagsforIds(String[] memberIds) {

        StringBuilder xmlTags = new StringBuilder();
        for (String str : memberIds) {
            xmlTags = xmlTags.append(MessageFormat.format("<urn1:Id>{0}</urn1:Id>\r\n", str));
        }
        return xmlTags.toString();
    }

    /**
     * Returns SObject[] from given list of resources.
     *
     * @param resources The resources to convert
     * @return Returns the SObject[]
     */
    protected static SObject[] queryForObjects(List<Resource> resources) {
        SObject[] records = null;
        if (!Util.isEmpty(resources)) {
            records = new SObject[resources.size()];
            int index = 0;
            for (Resource resource : resources) {
                SObject obj = new SObject();
                obj.setType((String) resource.get("type"));
                obj.setId((String) resource.get("Id"));
                Set<String> resourceKeys = resource.keySet();
                // The array is sized one less than the key count to leave out "type". This assumes
                // "type" is among the keys. Keys with null values leave their slot null, and
                // prepareRO skips null elements.
                MessageElement[] messageElementArray = new MessageElement[resourceKeys.size() - 1];
                int count = 0;
                for (String key : resourceKeys) {
                    if (!key.equalsIgnoreCase("type") && resource.get(key) != null) {
                        MessageElement msg = new MessageElement(key, resource.get(key).toString());
                        messageElementArray[count++] = msg;
                    }
                }
                obj.set_any(messageElementArray);
                records[index++] = obj;
            }
        }

        return records;
    }

    /**
     * Returns the first SObject from given list of resources.
     *
     * @param resources The resources to convert
     * @return Returns the first SObject, or null if there is none
     */
    protected static SObject queryForObject(List<Resource> resources) {
        SObject[] records = queryForObjects(resources);
        // Returns null both when no resources were given and when the array is empty.
        return (records != null && records.length > 0) ? records[0] : null;
    }

    /**
     * Creates a Resource object from Profile.
     *
     * @param schema the schema of an object
     * @param ro     the Resource Object
     * @return a Resource object
     */
    protected static Resource buildROFromProfile(Schema schema, Resource ro) {
        Resource map = new Resource();
        List<Permission> permList = new ArrayList<>();
        List<String> attributeNames = schema.getAttributeInternalOrNames();
        if (!Util.isEmpty(ro)) {
            ro.keySet().forEach(str -> {
                // Name is copied under both Name and ProfileName. It is checked first, so schema
                // matching never applies to it.
                if (str.equals("Name")) {
                    map.put("Name", ro.get("Name"));
                    map.put("ProfileName", ro.get("Name"));
                } else if (str.equals("UserLicenseId") && ro.get("UserLicenseId") != null) {
                    map.put("UserLicense", ro.get("UserLicenseId"));
                } else if (attributeNames.contains(str) && ro.get(str) != null) {
                    map.put(str, ro.get(str));
                } else if (str.startsWith("Permission")) {
                    if ("true".equals(ro.get(str))) {
                        String noPrefix = stripPrefix(str);
                        Permission perm = parsePermission(noPrefix);
                        permList.add(perm);
                    }
                }
            });
        }
        if (Util.size(permList) > 0) {
            map.put("directPermissions", permList);
        }
        return map;
    }

    /**
     * Strips a given string of its prefix.
     *
     * @param name the string containing the prefix
     * @return the string without prefix
     */
    private static String stripPrefix(String name) {
        String fixed = null;
        int indexOf = name.indexOf("Permissions");
        if (indexOf != -1) {
            // 11 is the length of "Permissions", so "PermissionsModifyAllData" gives
            // "ModifyAllData". A name without "Permissions" gives null, and parsePermission then
            // yields an empty target and no rights.
            fixed = name.substring(indexOf + 11);
        }
        return fixed;
    }

    /**
     * Parses a given string to extract permissions.
     *
     * @param str the string containing permission
     * @return the Permission object
     */
    private static Permission parsePermission(String str) {
        Permission perm = new Permission();
        List<String> tokens = new ArrayList<>();
        char[] chars = str != null ? str.toCharArray() : null;
        StringBuilder sb = new StringBuilder();

        if (chars != null) {
            for (int i = 0; i < chars.length; ++i) {
                char ch = chars[i];
                // Splits camel case at each upper-case letter that follows at least one collected
                // character. The first token becomes the rights and the rest are joined into the
                // target. For example, "ModifyAllData" gives rights "Modify" and target "AllData".
                if (Character.isUpperCase(ch) && sb.length() > 0) {
                    tokens.add(sb.toString());
                    sb = new StringBuilder();
                }
                sb.append(ch);
            }
        }
        if (sb.length() > 0) {
            tokens.add(sb.toString());
        }
        int i = 0;
        StringBuilder targetBuf = new StringBuilder();
        for (String token : tokens) {
            if (i++ == 0) {
                perm.setRights(token);
            } else {
                targetBuf.append(token);
            }
        }
        perm.setTarget(targetBuf.toString());
        return perm;
    }

    /**
     * returns Query String. If identity is not null, then it is added to the query string.
     * Else If search query is not null, then it is added to the query string.
     *
     * @param schema      the Schema object
     * @param identity    the identity object
     * @param searchQuery the search query, if required
     * @param tableName   the table name
     * @return a String object
     * @throws ConnectorException the ConnectorException object
     */
    public static String formGrpQuery(Schema schema, String identity, String searchQuery, String tableName)
            throws ConnectorException {
        StringBuilder query = new StringBuilder();
        try {
            query.append("Select ");
            if (schema != null && schema.getAttributes() != null) {
                List<AttributeDefinition> attrList = schema.getAttributes();
                if (!Util.isEmpty(attrList)) {
                    for (int i = 0; i < attrList.size(); i++) {
                        // Attributes are separated by " , " with none after the last. A schema
                        // without attributes gives "Select  from " followed by the table name.
                        query.append((attrList.get(i)).getName() + (i == attrList.size() - 1 ? "" : " , "));
                    }
                }
            }
            query.append(" from " + tableName);

            // Build the where clause
            query = updateQryForIdentityAndSearchFilter(schema, identity, searchQuery, query);

        } catch (Exception e) {
            ForceConnectorExceptionHandler.handleException(e, null, null);
        }
        return query.toString();
    }

    /**
     * This method updates the query for identity and search query filter.
     *
     * @param schema      the Schema object
     * @param identity    the identity object
     * @param searchQuery the search query, if required
     * @param query       the query string to append filter in.
     * @return the updated query
     */
    public static StringBuilder updateQryForIdentityAndSearchFilter(Schema schema, String identity, String searchQuery,
                                                                    StringBuilder query) {
        if (!Util.isEmpty(identity)) {
            identity = checkApostrophe(identity);
            // Identity filtering wins over the search query. The identity is escaped because it is
            // placed inside a quoted literal.
            query = query.append(" WHERE " + schema.getIdentityAttribute() + "  = '" + identity + "'");
        } else if (!Util.isEmpty(searchQuery) && searchQuery.toUpperCase().contains("WHERE")) {
            String filter[] = searchQuery.split("(?i)(WHERE)", 2);
            if (filter.length > 0) {
                query = query.append(" WHERE " + filter[1]);
            }
        }
        return query;
    }

    /**
     * Method is to process the entitlement result.
     *
     * @param roList               the List<Resource> roList
     * @param finalEntitlementMap the final Entitlements Map
     */
    public static void processEntitlementResult(List<Resource> roList, Map<String, String> finalEntitlementMap) {
        roList.forEach(entry -> {
            String id = null;
            String value = null;
            if (entry.get("Id") != null) {
                id = entry.get("Id").toString();
            }
            if (entry.get("Value") != null) {
                value = entry.get("Value").toString();
            }
            // A row is kept when either id or value is present.
            if (Util.isNotNullOrEmpty(id) || Util.isNotNullOrEmpty(value)) {
                processResult(finalEntitlementMap, id, value);
            }
        });

    }

    /**
     * Method is to process the Permission set result.
     *
     * @param roList               the List<Resource> roList
     * @param schema               the schema object
     * @param PermissionSetMap     the Permission Set Map
     * @param PermissionSetGroupMap the Permission Set Group Map
     */
    public static void processPermissionSetResult(List<Resource> roList, Schema schema,
                                                  Map<String, String> PermissionSetMap, Map<String, String> PermissionSetGroupMap) {
        roList.forEach(entry -> {
            String id = null;
            String value = null;
            String permissionSetGroupId = null;
            if (entry.get("Id") != null) {
                id = entry.get("Id").toString();
            }
            if (entry.get("Value") != null) {
                value = entry.get("Value").toString();
            }
            if (entry.get("PermissionSetGroupId") != null) {
                permissionSetGroupId = entry.get("PermissionSetGroupId").toString();
            }

            // An assignment that comes through a permission set group goes only to the group map,
            // and only when the schema has PermissionSetGroup. It never goes to PermissionSetMap.
            if (Util.isNotNullOrEmpty(permissionSetGroupId)) {
                if (Util.isNotNullOrEmpty(id) && Util.isNotNullOrEmpty(permissionSetGroupId)
                        && (schema.getAttributeNames().contains("PermissionSetGroup"))) {
                    processResult(PermissionSetGroupMap, id, permissionSetGroupId);
                }
            } else {
                // The schema check applies only when id is empty. Any row with an id is recorded
                // whether or not PermissionSet is in the schema.
                if (Util.isNotNullOrEmpty(id)
                        || (Util.isNotNullOrEmpty(value) && schema.getAttributeNames().contains("PermissionSet"))) {
                    processResult(PermissionSetMap, id, value);
                }
            }
        });

    }

    /**
     * Creates a Resource for given sObject.
     *
     * @param user the sObject
     * @return the Resource object
     */
    public static Resource prepareRO(SObject user) {
        Resource ro = new Resource();
        for (MessageElement msg : user.get_any()) {
            if (msg != null) {
                ro.put(msg.getName(), msg.getValue());
            }
        }
        // Id is set after the elements, so the sObject's own id replaces any Id element.
        ro.put("Id", user.getId());
        return ro;
    }

    /**
     * Returns formatted url.
     *
     * @param url         The url which needs to be formatted.
     * @param stubVersion The current stubVersion used by salesforce.
     * @return Formatted url.
     */
    public static String getFormatedUrl(String url, String stubVersion) {
        String formatedUrl = "";
        String[] partUrl = url.split("/");
        int loopCount = partUrl.length;

        if (partUrl.length > 0) {
            String version = partUrl[partUrl.length - 1];
            try {
                // Only the parse result matters; a NumberFormatException marks the segment as part
                // of the path.
                Double.parseDouble(version);
                loopCount = loopCount - 1;
            } catch (NumberFormatException e) {
                // last segment is not a version number, keep it
            }
        }

        if (!Util.isEmpty(partUrl)) {
            for (int i = 0; i < loopCount; i++) {
                formatedUrl = formatedUrl.concat(partUrl[i] + "/");
            }
        }

        if (Util.isNotNullOrEmpty(formatedUrl)) {
            formatedUrl = formatedUrl.concat(stubVersion + "/");
        }
        String formatedUrlFinal = formatedUrl;
        _log.debug(() -> "Salesforce url used is : " + formatedUrlFinal);
        return formatedUrl;
    }

    /**
     * Returns map of SSLOptions.
     *
     * @param timeout The timeout value.
     * @return Returns map of SSLOptions.
     */
    public static Map<String, Object> getSslOptionMap(int timeout) {
        // Timeout is in minutes and converted here to milliseconds. For example, 5 gives 300000,
        // and zero or a negative value gives 60000.
        int setTimeout = timeout > 0 ? (timeout * 60 * 1000) : (1 * 60 * 1000);
        Map<String, Object> sslOptionMap = new HashMap<>();
        sslOptionMap.put("http.connection.timeout", setTimeout);
        sslOptionMap.put("http.socket.timeout", setTimeout);
        return sslOptionMap;
    }

    /**
     * Set attributeMapping for user endpoint for AccountSchema.
     *
     * @param schema           the account schema object
     * @param attributeMapping the attribute mapping to fill
     */
    private static void setAttributeMappingToUserEndpoint(Schema schema, Map<String, String> attributeMapping) {
        schema.getAttributeMap().keySet().forEach(str -> {
            // These names are read from related objects rather than from User columns, which
            // matches the relationship fields selected in formAccountQuery.
            if (str.equals("ProfileName")) {
                attributeMapping.put(str, "sf:Profile/sf:Name");
            } else if (str.equals("ProfileId")) {
                attributeMapping.put(str, "sf:Profile/sf:Id[1]");
            } else if (str.equals("UserLicense")) {
                attributeMapping.put(str, "sf:Profile/sf:UserLicense/sf:Name");
            } else if (str.equals("Role") || str.equals("UserRoleId")) {
                attributeMapping.put(str, "sf:UserRole/sf:Id[1]");
            } else if (str.equals("UserRoleName")) {
                attributeMapping.put(str, "sf:UserRole/sf:Name");
            } else if (str.equals("Id")) {
                attributeMapping.put(str, "sf:Id[1]");
            } else if (str.equals("PermissionSetLicense")) {
                attributeMapping.put(str, "sf:PermissionSetLicenseAssignments/records/sf:PermissionSetLicenseId");
            } else {
                attributeMapping.put(str, "sf:" + schema.getAttributeMap().get(str).getName());
            }
        });
    }

}
