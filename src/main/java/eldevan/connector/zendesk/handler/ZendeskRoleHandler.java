package eldevan.connector.zendesk.handler;

import connector.common.JsonUtil;
import connector.common.Util;
import connector.common.logging.ConnectorLogger;
import connector.sdk.webservices.WebServicesSdkConstants;

import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import eldevan.ConnectorConfig;
import eldevan.InvalidRequestException;
import eldevan.Item;
import eldevan.Result;
import eldevan.Schema;
import eldevan.connector.zendesk.ZendeskAPIExecutor;
import eldevan.connector.zendesk.ZendeskUtil;

/**
 * This class implements the methods required to handle roles on Zendesk API
 */
public class ZendeskRoleHandler extends ZendeskHandler {

    /** Instance of ConnectorLogger class */
    private static final ConnectorLogger logger = ConnectorLogger.getLogger(ZendeskRoleHandler.class);

    /** Stores reference to the URL for role aggregation. */
    private String roleAggregationUrl;

    /**
     * Constructor for ZendeskRoleHandler.
     *
     * @param config : the connector config object which holds the connector configurations.
     * @param zendeskAPIExecutor : an executor that handle Zendesk API requests.
     */
    public ZendeskRoleHandler(ConnectorConfig config, ZendeskAPIExecutor zendeskAPIExecutor) {
        // Starts empty rather than null, so hasMoreElement reports true before the first fetch and
        // getNextBlock builds the starting URL from config.
        this.roleAggregationUrl = "";
        this.config = config;
        this.zendeskAPIExecutor = zendeskAPIExecutor;
    }

    /**
     * Reads the role information from the remote API and returns the resource.
     *
     * @param id the native identifier for the role.
     * @return : the role map object
     */
    @Override
    @SuppressWarnings("unchecked")
    public Map<String, Object> read(String id) {
        String readCustomAgentRoleUrl = ZendeskUtil.getUrl("readCustomAgentRole", id, config);
        logger.debug(() -> "Read Custom Agent Role URL " + readCustomAgentRoleUrl);

        // Call the remote API to retrieve the results
        String response = zendeskAPIExecutor.buildAndExecute(readCustomAgentRoleUrl, null, "Get Object",
                WebServicesSdkConstants.HTTP_METHOD.GET, null);
        logger.diag(() -> "Response: " + response);

        Map<String, Object> resource = null;
        resource = (Map<String, Object>) JsonUtil.get(response, "custom_role");

        // The role object sits under the custom_role key of the response. Only schema-listed,
        // non-null attributes survive the filtering.
        return this.processRoleDetails(resource);
    }

    /**
     * Schema discovery is not supported for custom agent roles.
     *
     * @return never returns; always throws InvalidRequestException
     */
    @Override
    public Schema discoverSchema() {
        throw new InvalidRequestException("Operation is not supported.");
    }

    /**
     * Returns the collection of role Map objects.
     *
     *  @return a List object of process resource Maps objects
     */
    @Override
    @SuppressWarnings("unchecked")
    public List<Map<String, Object>> getNextBlock() {
        // URL will initially be empty the first time through
        if (Util.isEmpty(this.roleAggregationUrl)) {
            // Runs only on the first call. Later calls use the next_page URL taken from the
            // previous response instead of building one from config.
            this.roleAggregationUrl = ZendeskUtil.getUrl("roleAggregationURL", null, config);
        }

        // Call the remote API to retrieve the results
        logger.debug(() -> "Agregation URL " + this.roleAggregationUrl);
        String response = zendeskAPIExecutor.buildAndExecute(this.roleAggregationUrl, null, "Account Aggregation",
                WebServicesSdkConstants.HTTP_METHOD.GET, null);
        logger.diag(() -> "Response: " + response);

        List<Map<String, Object>> resourceList = null;
        resourceList = (List<Map<String, Object>>) JsonUtil.get(response, "custom_roles");

        // The next_page value becomes the URL for the following call and is used as given. Paging
        // continues only while it is non-null, so this assignment decides whether hasMoreElement
        // asks for another block.
        this.roleAggregationUrl = (String) JsonUtil.get(response, "next_page");

        // Each role goes through the same schema filtering as read(), so aggregated and
        // single-read roles have the same shape.
        return resourceList.stream().map(this::processRoleDetails).collect(Collectors.toList());
    }

    /**
     * Keeps only the non-null attributes of the role that are defined in the customAgentRole schema,
     * converted to strings.
     * @param jsonResource : a Map object to represent a role profile.
     * @return : a Map object that represents a role.
     */
    private Map<String,Object> processRoleDetails(Map<String, Object> jsonResource) {

        Schema schema = new Schema();
        Map<String,Object> result = new HashMap<String,Object>();
        Iterator iter;
        schema = config.getSchema("customAgentRole");
        List<String> roleSchemaAttributes = null;
        if (schema != null) {
            roleSchemaAttributes = schema.getAttributeNames();
        }
        for(iter = jsonResource.keySet().iterator();iter.hasNext();) {
            String k = (String)iter.next();
            // If the customAgentRole schema is missing, no attribute passes and an empty map is
            // returned. Attributes whose value is null are always dropped, and the rest are stored
            // as strings.
            if(roleSchemaAttributes != null && roleSchemaAttributes.contains(k) && jsonResource.get(k) != null){
                result.put(k, Util.otos(jsonResource.get(k)));
            }
        }

        return result;
    }
    /**
     * This function checks if there are more role records to be read.
     *
     * @return : 'true' if there are more records to be read, otherwise 'false'
     *
     */
    @Override
    public boolean hasMoreElement() {
        // This is false only after a response gave no next_page URL. It is true before the first
        // block is fetched.
        return (this.roleAggregationUrl != null);
    }

    /**
     * Return aggregation URL for roles.
     *
     * @return : a String value, Roles  aggregation URL.
     *
     */
    String returnAggrURL(){
        // Returns the current paging position. This is the URL the next getNextBlock call will
        // request, empty before the first call and null once paging ends.
        return this.roleAggregationUrl;
    }

    /**
     * Create a role.
     *
     * @param nativeIdentifier : a String value which represents native identifier.
     * @param items : a List of Item object, represents all the attributes of this resource.
     * @return Result : an object that holds the result of this role provision process
     *
     */
    @Override
    public Result create(String nativeIdentifier, List<Item> items) {
        // Create builds its URL without an identifier, so nativeIdentifier is not used here.
        String createRoleUrl = ZendeskUtil.getUrl("createCustomAgentRole", null, config);
        logger.debug(() -> "Create customAgentRole URL " + createRoleUrl);

        // custom_role is passed to the shared group and role helper. It is the same key that
        // read() uses to find the role in a response.
        return this.createUpdateGroupAndRole(items, createRoleUrl, "Create Role",
                WebServicesSdkConstants.HTTP_METHOD.POST, "custom_role");
    }

    /**
     * Update a role.
     *
     * @param nativeIdentifier : a String value which represents native identifier.
     * @param items : a List of Item object, represents all the attributes of this resource.
     * @return Result : an object that holds the result of this role update process
     *
     */
    @Override
    public Result update(String nativeIdentifier, List<Item> items) {
        // The native identifier is placed in the update URL, so it must name an existing role.
        String updateRoleUrl = ZendeskUtil.getUrl("updateCustomAgentRole", nativeIdentifier, config);
        logger.debug(() -> "Update customRoleAgent URL " + updateRoleUrl);

        return this.createUpdateGroupAndRole(items, updateRoleUrl, "Update Role",
                WebServicesSdkConstants.HTTP_METHOD.PUT, "custom_role");
    }

    /**
     * Delete a role.
     *
     * @param id : a String value which represents native identifier.
     * @param options : a Map store information of a provisioned resource.
     * @return Result : an object that holds the result of this role delete process
     *
     */
    @Override
    public Result delete(String id, Map<String, Object> options) {
        // The readCustomAgentRole URL key is what the shared delete helper receives for roles.
        return this.deleteGroupOraganizationAndRole(id, "readCustomAgentRole", "Delete Role");
    }

    /**
     * This operation is not applicable to roles
     */
    @Override
    public Result enable(String id, Map<String, Object> options) {
        throw new InvalidRequestException("Operation is not supported for customAgentRole.");
    }

    /**
     * This operation is not applicable to roles
     */
    @Override
    public Result disable(String id, Map<String, Object> options) {
        throw new InvalidRequestException("Operation is not supported for customAgentRole.");
    }

    /**
     * Not applicable to roles; always throws InvalidRequestException.
     *
     * @param id : a String value representing the native identifier of an account.
     * @param newPassword : a String value representing the password that needs to be assigned to the account.
     * @param currentPassword : a String value representing the current password.
     * @param expiration : a Date object representing the password expiry.
     * @param options : options : a Map object.
     *
     */
    @Override
    public Result setPassword(String id, String newPassword, String currentPassword, Date expiration,
            Map<String, Object> options) {
        throw new InvalidRequestException("Operation is not supported for customAgentRole.");
    }
}
