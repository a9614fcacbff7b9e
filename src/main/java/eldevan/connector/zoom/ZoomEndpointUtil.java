package eldevan.connector.zoom;

import connector.common.JsonUtil;
import connector.common.Util;
import connector.common.logging.ConnectorLogger;
import connector.common.logging.LogContext;
import connector.sdk.webservices.EndpointConfig;
import connector.sdk.webservices.ResponseConfig;
import connector.sdk.webservices.WebServicesSdkConstants.HTTP_METHOD;
import connector.sdk.webservices.builder.EndpointConfigBuilder;
import connector.sdk.webservices.paging.BasePagingProcessor;
import connector.sdk.webservices.paging.impl.GenericExpressionPagingProcessor;

import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import eldevan.ConnectorConfig;
import eldevan.ConnectorException;
import eldevan.Item;
import eldevan.Schema;

/**
 * ZoomEndpointUtil class sets up endpoints. Include test connection and account aggregation endpoint
 *
 */
public class ZoomEndpointUtil {

    private static final ConnectorLogger logger = ConnectorLogger.getLogger(ZoomEndpointUtil.class);

    /**
     * Only static helpers live here, so instances are never created.
     */
    private ZoomEndpointUtil() {

    }

    /**
     * Returns Endpoint Configuration for zoom rest operation
     *
     * @param operation     Operation Type : Test Connection/Account Aggregation/Enable Account/Disable Account/Get Object/Group Aggregation
     * @param appUrl        Zoom Base Url
     * @param schema        Application Account schema
     * @param queryParam    Query Parameters
     * @param timeout       Connection Timeout
     * @param rootPath      String Root Path
     * @param pageSize      Page Size
     * @param config        Connector Config
     * @param appAttributes Application Attributes
     */
    public static EndpointConfig getEndpoint(String operation, String appUrl, Schema schema, String queryParam,
            int timeout, String rootPath, int pageSize,
            ConnectorConfig config, Map<String, Object> appAttributes) {

        //Initializing headers
        Map<String, String> headers = new HashMap<>();
        // The token stays a $...$ placeholder, the same form the paging steps use for $limit$ and
        // $offset$, rather than a fixed value. Every endpoint also gets its own ZoomAuthenticator.
        headers.put("Authorization", "Bearer $application.accesstoken$");

        logger.debug(() -> "Creating endpoint for operation " + operation);

        EndpointConfig ep = null;

        // The operation must not be null: this first check calls equals on it, and the final
        // branch calls toString on it.
        if (operation.equals("Test Connection")) {
            // The test only needs to prove a call succeeds, so it asks for one user and one page.
            String finalUrl = appUrl.concat("users?page_size=1&page_count=1");
            logger.debug(() -> "Test connection url " + finalUrl);

            ep = new EndpointConfigBuilder("Test Connection",
                    "Test Connection")
                            .url(finalUrl)
                            .headers(headers)
                            .authenticationProvider(new ZoomAuthenticator(config, appAttributes))
                            .httpMethod(HTTP_METHOD.GET).sslOptions(getSslOptionMap(timeout)).build();
        } else if ("Account Aggregation".equals(operation)) {
            StringBuilder url = new StringBuilder(appUrl);
            // $limit$ is filled from pageSize and $offset$ from the paging processor. The offset
            // is used as a page number, not as a record offset.
            url.append("users?page_size=$limit$&page_number=$offset$");

            // The query string is appended right after page_number, so it must start with "&" to
            // stay a separate parameter.
            if (Util.isNotNullOrEmpty(queryParam)) {
                url.append(queryParam);
            }

            logger.debug(() -> "Account aggregation url : " + url);
            ep = new EndpointConfigBuilder("Account Aggregation", operation).url(url.toString())
                    .headers(headers).authenticationProvider(new ZoomAuthenticator(config, appAttributes))
                    .httpMethod(HTTP_METHOD.GET).sslOptions(getSslOptionMap(timeout)).build();

            // The rootPath picks the user array out of the list response.
            ep.setResponseConfig(getResponseConfig(schema, rootPath));

            //Creating paging process using generic expression paging processor
            BasePagingProcessor pagingProcessor = GenericExpressionPagingProcessor.builder()
                    .pagingSteps(Arrays.asList(
                            "TERMINATE_IF ($response.page_count$ < 1) || ($response.page_count$ == $response.page_number$)",
                            "$offset$ = 1 + $offset$"))
                    .endpointConfig(ep).pageInitialOffset(1).pageSize(pageSize).build();

            ep.setPagingProcessor(pagingProcessor);

        } else if ("Enable Account".equals(operation)) {
            Map<String, String> requestBody = new HashMap<>();
            requestBody.put("action", "activate");

            // appUrl is used as given, so the caller passes the full URL of the user being
            // enabled. The body is {"action":"activate"}.
            ep = new EndpointConfigBuilder("Enable Account", operation).url(appUrl).headers(headers)
                    .httpMethod(HTTP_METHOD.PUT).authenticationProvider(new ZoomAuthenticator(config, appAttributes))
                    .sslOptions(getSslOptionMap(timeout)).body(JsonUtil.toJson(requestBody)).build();
        } else if ("Disable Account".equals(operation)) {
            Map<String, String> requestBody = new HashMap<>();
            requestBody.put("action", "deactivate");

            // Same as enable, but the body is {"action":"deactivate"}.
            ep = new EndpointConfigBuilder("Disable Account", operation).url(appUrl).headers(headers)
                    .httpMethod(HTTP_METHOD.PUT).authenticationProvider(new ZoomAuthenticator(config, appAttributes))
                    .sslOptions(getSslOptionMap(timeout)).body(JsonUtil.toJson(requestBody)).build();
        } else if ("Get Object".equals(operation)) {
            StringBuilder url = new StringBuilder(appUrl);

            // Here queryParam holds the user id, so the URL becomes users/{id}. No SSL options are
            // set, so the timeout argument has no effect for this operation.
            url.append("users/").append(queryParam); // userid

            ep = new EndpointConfigBuilder("Get Object", "Get Object")
                    .url(url.toString()).headers(headers)
                    .authenticationProvider(new ZoomAuthenticator(config, appAttributes))
                    .httpMethod(HTTP_METHOD.GET).build();
            // A null root path maps the attributes from the top level of the single-user response.
            ep.setResponseConfig(getResponseConfig(schema, null));
        } // of getAccount

        else if ("Group Aggregation".equals(operation)) {
            StringBuilder url = new StringBuilder(appUrl);
            url.append("groups");

            // The query string is appended directly after "groups", so it must start with "?".
            if (Util.isNotNullOrEmpty(queryParam)) {
                url.append(queryParam);
            }

            logger.debug(() -> "Group aggregation url : " + url);
            ep = new EndpointConfigBuilder("Group Aggregation", operation).url(url.toString())
                    .headers(headers).httpMethod(HTTP_METHOD.GET)
                    .authenticationProvider(new ZoomAuthenticator(config, appAttributes))
                    .sslOptions(getSslOptionMap(timeout)).build();

            ep.setResponseConfig(getResponseConfig(schema, rootPath));
        } else {
            throw new ConnectorException(
                    MessageFormat.format("err_msg_zoom_unsupported_operation_type", operation.toString()));
        }

        return ep;
    }

    /**
     * Returns Endpoint Configuration for operations.
     *
     * @param operation     Add Entitlement/Remove Entitlement/Change Password/Create Account/Update Account/Delete Account
     * @param schema        Application Account schema
     * @param httpMethod    HTTP PUT/DELETE/PATCH
     * @param appUrl        Request URL
     * @param body          Request body
     * @param timeout       Connection Timeout
     * @param config        Connector Config
     * @param appAttributes Application Attributes
     */
    public static EndpointConfig getProvisioningEndpoint(String operation, Schema schema, HTTP_METHOD httpMethod, String appUrl,
            String body, int timeout, ConnectorConfig config, Map<String, Object> appAttributes) {
        //Initializing headers
        Map<String, String> headers = new HashMap<>();
        // Only the provisioning endpoints send a JSON Content-Type header.
        headers.put("Authorization", "Bearer $application.accesstoken$");
        headers.put("Content-Type",
                "application/json");
        EndpointConfig ep = null;

        logger.debug(() -> "Creating endpoint for operation " + operation);
        // Add Entitlement, Remove Entitlement and Create Account always use fixed methods and
        // ignore httpMethod, so callers may pass null for them. Update Account, Delete Account and
        // Change Password use httpMethod as given.
        if ("Add Entitlement".equals(operation)) {
            // Building add entitlement endpoint.
            ep = new EndpointConfigBuilder("Add Entitlement",
                    "Add Entitlement").url(appUrl).body(body).headers(headers)
                            .httpMethod(HTTP_METHOD.POST)
                            .authenticationProvider(new ZoomAuthenticator(config, appAttributes))
                            .sslOptions(getSslOptionMap(timeout)).build();
        } else if ("Remove Entitlement".equals(operation)) {
            // Building remove entitlement endpoint
            ep = new EndpointConfigBuilder("Remove Entitlement",
                    "Remove Entitlement").url(appUrl).httpMethod(HTTP_METHOD.DELETE)
                            .headers(headers).authenticationProvider(new ZoomAuthenticator(config, appAttributes))
                            .sslOptions(getSslOptionMap(timeout)).build();
        } else if ("Create Account".equals(operation)) {
            //Building create account endpoint
            ep = new EndpointConfigBuilder("Create Account",
                    "Create Account").url(appUrl).body(body).headers(headers)
                            .httpMethod(HTTP_METHOD.POST)
                            .authenticationProvider(new ZoomAuthenticator(config, appAttributes))
                            .sslOptions(getSslOptionMap(timeout)).build();

            // Only account creation maps the response back into attributes, so the created user's
            // fields can be read from the reply.
            ep.setResponseConfig(getResponseConfig(schema, null));
        } else if ("Update Account".equals(operation)) {
            //Building update account endpoint
            ep = new EndpointConfigBuilder("Update Account",
                    "Update Account").url(appUrl).body(body).httpMethod(httpMethod)
                            .headers(headers).authenticationProvider(new ZoomAuthenticator(config, appAttributes))
                            .sslOptions(getSslOptionMap(timeout)).build();
        } else if ("Delete Account".equals(operation)) {
            //Building delete account endpoint
            ep = new EndpointConfigBuilder("Delete Account",
                    "Delete Account").url(appUrl).httpMethod(httpMethod)
                            .headers(headers).authenticationProvider(new ZoomAuthenticator(config, appAttributes))
                            .sslOptions(getSslOptionMap(timeout)).build();
        } else if ("Change Password".equals(operation)) {
            ep = new EndpointConfigBuilder("Change Password",
                    "Change Password").url(appUrl).httpMethod(httpMethod).headers(headers)
                            .authenticationProvider(new ZoomAuthenticator(config, appAttributes))
                            .sslOptions(getSslOptionMap(timeout)).body(body).build();
        } else {
            throw new ConnectorException(
                    MessageFormat.format("err_msg_zoom_unsupported_operation_type", operation.toString()));
        }

        return ep;
    }

    /**
     * This method generates endpoint for update user attribute operation
     *
     * @param schema            Resource object schema
     * @param id                Object Id
     * @param name              Attribute Name
     * @param value             Attribute Value
     * @param baseUrl           BaseURL
     * @param connectionTimeout Connection timeout
     * @param config            Connector configuration
     * @param appAttributes     Application Attributes
     */
    public static EndpointConfig getUpdateUserAttributeEndpoint(Schema schema, String id, String name, Object value,
            String baseUrl, int connectionTimeout, ConnectorConfig config, Map<String, Object> appAttributes) {
        StringBuilder url = new StringBuilder(baseUrl);
        url.append("users/").append(id);
        Map<String, Object> attributeMap = new HashMap<>();
        attributeMap.put(name, value);
        logger.info(() -> "Name:" + name + "Value" + value);
        // Email changes go to a separate sub-resource with PUT (users/{id}/email). Every other
        // attribute is sent with PATCH to users/{id}. Either way the body holds just the one name
        // and value.
        if (name.equalsIgnoreCase("email")) {
            url.append("/email");
            return getProvisioningEndpoint("Update Account", schema, HTTP_METHOD.PUT,
                    url.toString(),
                    JsonUtil.toJson(attributeMap), connectionTimeout, config, appAttributes);

        }

        return getProvisioningEndpoint("Update Account", schema, HTTP_METHOD.PATCH,
                url.toString(),
                JsonUtil.toJson(attributeMap), connectionTimeout, config, appAttributes);
    }

    /**
     * Returns SSL Option map with socket timeout and connection timeout parameters filled up
     *
     * @param timeout Connection timeout in minutes
     */
    private static Map<String, Object> getSslOptionMap(int timeout) {
        Map<String, Object> sslOptionMap = new HashMap<>();
        // The timeout is given in minutes. For example, 5 becomes 300000 ms, and zero or a
        // negative value falls back to 60000 ms (one minute). Values above 35791 overflow int when
        // multiplied.
        int timeoutInMs = timeout > 0 ? timeout * 60000
                : 60000;

        logger.debug(() -> "Timeout for operation : " + timeoutInMs);
        // The same value is used for both connecting and waiting on the socket.
        sslOptionMap.put("http.connection.timeout", timeoutInMs);
        sslOptionMap.put("http.socket.timeout", timeoutInMs);

        return sslOptionMap;
    }

    /**
     * Creates response config
     *
     * @param schema   Object Schema
     * @param rootPath Root Path
     */
    protected static ResponseConfig getResponseConfig(Schema schema, String rootPath) {
        ResponseConfig responseConfig = new ResponseConfig();
        responseConfig.setRootPath(rootPath);

        Map<String, String> attributeMapping = new HashMap<>();
        // Map each schema attribute to itself, skipping the computed full_name
        schema.getAttributeNames().forEach(str -> {
            // full_name is not read from the response. finalizeRo builds it from first_name and
            // last_name.
            if (!str.equalsIgnoreCase("full_name"))
                attributeMapping.put(str, str);
        });

        responseConfig.setAttributeMapping(attributeMapping);
        return responseConfig;
    }

    /**
     * Process the resource object map extracted from the response to reflect object type attributes
     *
     * @param ro         Resource object extracted from the response
     * @param objectType Object type: account or group
     */
    protected static Map<String, Object> finalizeRo(Map<String, Object> ro, String objectType) {
        // Only accounts are changed; group maps pass through unchanged. objectType must not be
        // null.
        if (objectType.equals("account")) {
            // A missing status, or any status other than "active", marks the account disabled.
            if (!ro.containsKey("status") || !ro.get("status")
                    .equals("active"))
                ro.put("*disabled*", true);

            //type attribute: Account type. 1 - Basic. 2 - Licensed. 3 - On-prem
            if (ro.containsKey("type")) {
                int type = Util.otoi(ro.get("type"));
                String output = null;

                // Codes 1 to 3 become names, the reverse of the mapping in jsonBodyForCreateUser.
                // Any other code leaves the original value in place and logs a warning, which
                // reads the id.
                switch (type) {
                    case 1:
                        output = "Basic";
                        break;
                    case 2:
                        output = "Licensed";
                        break;
                    case 3:
                        output = "On-prem";
                        break;
                    default:
                        logger.warn(() -> "Invalid or no type returned in the response for user :" + ro.get("id").toString());
                        break;
                };

                if (Util.isNotNullOrEmpty(output))
                    ro.put("type", output);
            }

            StringBuilder sb = new StringBuilder();
            String firstName = (String) ro.get("first_name");

            String lastName = (String) ro.get("last_name");

            // first_name and last_name are cast to String. For example, "Ann" and "Lee" give "Ann
            // Lee", while only a last name gives " Lee" with a leading space. If both are empty,
            // full_name is not set.
            if (Util.isNotNullOrEmpty(firstName)) {
                sb.append(firstName);
            }

            if (Util.isNotNullOrEmpty(lastName)) {
                sb.append(" ").append(lastName);
            }

            if (Util.isNotNullOrEmpty(sb.toString()))
                ro.put("full_name", sb.toString());

            // making sure schema 'verified' attribute is boolean type
            ro.put("verified", Util.otob(ro.get("verified")));
        }

        logger.debug(() -> "Resource Object : " + ro);
        return ro;
    }

    /**
     * Creates endpoint for add member to group operation
     *
     * @param schema            Resource Object Schema
     * @param baseUrl           BaseURL
     * @param group             Group name
     * @param userId            User ID
     * @param connectionTimeout Connection timeout
     * @param config            Connector configuration
     * @param appAttributes     Application Attributes
     */
    public static EndpointConfig addMemberToGroup(Schema schema, String baseUrl, String group, String userId,
            int connectionTimeout,
            ConnectorConfig config, Map<String, Object> appAttributes) {
        logger.debug(() -> "Adding user to group " + group);

        StringBuilder groupUrl = new StringBuilder();
        // The group value goes into the path as given.
        groupUrl.append(baseUrl).append(MessageFormat.format("groups/{0}/members", group));
        // The body has the form {"members":[{"id":"<userId>"}]}, and one call adds one member.
        List<Map<String, String>> membersList = new ArrayList<>();
        Map<String, String> addUserMap = new HashMap<>();
        addUserMap.put("id", userId);
        membersList.add(addUserMap);
        Map<String, Object> membersMap = new HashMap<>();
        membersMap.put("members", membersList);
        final String jsonBody = JsonUtil.toJson(membersMap);

        logger.debug(() -> "Adding user to group json body " + jsonBody);
        EndpointConfig ep = getProvisioningEndpoint("Add Entitlement", schema, null,
                groupUrl.toString(), jsonBody, connectionTimeout, config, appAttributes);

        return ep;
    }

    /**
     * Creates endpoint for remove member from group operation
     *
     * @param schema            Resource Object Schema
     * @param baseUrl           BaseURL
     * @param group             Group name
     * @param userId            User ID
     * @param connectionTimeout Connection timeout
     * @param config            Connector configuration
     * @param appAttributes     Application Attributes
     */
    public static EndpointConfig removeMemberFromGroup(Schema schema, String baseUrl, String group, String userId,
            int connectionTimeout,
            ConnectorConfig config, Map<String, Object> appAttributes) {
        logger.debug(() -> "Removing user from group : " + group);

        StringBuilder groupUrl = new StringBuilder();
        // The member is removed by path, so no body is sent.
        groupUrl.append(baseUrl).append(MessageFormat.format("groups/{0}/members/{1}", group, userId));

        logger.debug(() -> "Removing user from group url " + groupUrl.toString());
        EndpointConfig ep = getProvisioningEndpoint("Remove Entitlement", schema, null,
                groupUrl.toString(), null, connectionTimeout, config, appAttributes);

        return ep;
    }

    /**
     * Creates json request body for create user operation
     *
     * @param items         List of items to be added in request body
     * @param defaultType   Default type of user
     * @param defaultAction String action for creating user
     */
    public static String jsonBodyForCreateUser(List<Item> items, String defaultType, String defaultAction) {
        String jsonBody = null;
        // If an item name occurs more than once, only the first "action" and "type" items are
        // used. Their values are cast to String.
        Item actionItem = items.stream().filter(i -> i.getName().equalsIgnoreCase("action")).findFirst()
                .orElse(null);
        Item typeItem = items.stream().filter(i -> i.getName().equalsIgnoreCase("type")).findFirst()
                .orElse(null);

        // A null, empty or missing item falls back to the default. defaultType must not be null
        // when no usable type item is given.
        String action = (actionItem != null && actionItem.getValue() != null
                && Util.isNotNullOrEmpty((String) actionItem.getValue())) ? (String) actionItem.getValue() : defaultAction;
        String type = (typeItem != null && typeItem.getValue() != null && Util.isNotNullOrEmpty((String) typeItem.getValue()))
                ? (String) typeItem.getValue()
                : defaultType;

        // Mapping the object type value to respective value
        if (type.equalsIgnoreCase("Basic")) {
            type = "1";
        } else if (type.equalsIgnoreCase("Licensed")) {
            type = "2";
        } else if (type.equalsIgnoreCase("On-prem")) {
            type = "3";
        }

        // Filtering out "group_ids", "action" and "type" fields.
        List<Item> accountItems = items.stream()
                .filter(i -> !i.getName().equalsIgnoreCase("group_ids")
                        && !i.getName().equalsIgnoreCase("action")
                        && !i.getName().equalsIgnoreCase("type"))
                .collect(Collectors.toList());

        // Add the mapped type attribute
        accountItems.add(new Item("type", Item.Operation.Add, type));

        Map<String, Object> userInfoMap = eldevan.Util.getMapFromItemsList(accountItems);

        // The connector's *password* item is renamed to the API's password field. Its JSON form is
        // then registered as a sensitive value in the log context.
        if (userInfoMap.containsKey("*password*")) {
            userInfoMap.put("password", userInfoMap.remove("*password*"));
            LogContext.addSensitiveValue(JsonUtil.toJson(userInfoMap.get("password")));
        }

        Map<String, Object> userMap = new HashMap<>();

        userMap.put("action", action);
        userMap.put("user_info", userInfoMap);
        jsonBody = JsonUtil.toJson(userMap);

        return jsonBody;
    }

    /**
     * Creates endpoint for Delete operation
     *
     * @param id                User ID
     * @param options           Deletion options
     * @param status            account status
     * @param baseUrl           BaseURL
     * @param connectionTimeout Connection timeout
     * @param config            Connector configuration
     * @param appAttributes     Application Attributes
     */
    public static EndpointConfig getDeleteUserAttributeEndpoint(String id, Map<String, Object> options, String status,
            String baseUrl, int connectionTimeout, ConnectorConfig config, Map<String, Object> appAttributes)
            throws ConnectorException {
        // The "?" is always added, and each option ends with "&", so "action" can follow directly.
        // The user id and the other option values are appended without encoding.
        StringBuilder sb = new StringBuilder(baseUrl).append("users/").append(id).append("?");

        // The transfer options are used only when both transfer_data and transfer_email are
        // present. transfer_data itself is never written to the URL.
        if (!Util.isEmpty(options)
                && (options.containsKey("transfer_data") && options.containsKey("transfer_email"))) {
            sb.append("transfer_email").append("=")
                    .append(URLEncoder.encode(String.valueOf(options.get("transfer_email")), StandardCharsets.UTF_8))
                    .append("&");

            if (options.containsKey("transfer_recording")) {
                sb.append("transfer_recording").append("=")
                        .append(options.get("transfer_recording")).append("&");
            }

            if (options.containsKey("transfer_meeting")) {
                sb.append("transfer_meeting").append("=")
                        .append(options.get("transfer_meeting")).append("&");
            }

            if (options.containsKey("transfer_webinar")) {
                sb.append("transfer_webinar").append("=")
                        .append(options.get("transfer_webinar")).append("&");
            }
        }

        // Status must not be null. Active and inactive users are deleted, and pending users are
        // disassociated. For example, status "active" with transfer_data and transfer_email "x"
        // gives users/42?transfer_email=x&action=delete. Any other status adds no action.
        if ((status.equals("active") || status.equals("inactive")))
            sb = sb.append("action").append("=").append("delete");
        else if (status.equals("pending"))
            sb = sb.append("action").append("=")
                    .append("disassociate");

        EndpointConfig ep = getProvisioningEndpoint("Delete Account", null,
                HTTP_METHOD.DELETE, sb.toString(), null, connectionTimeout, config, appAttributes);

        return ep;
    }

}
