package eldevan.connector.okta;

import connector.common.JsonUtil;
import connector.common.Util;
import connector.common.logging.ConnectorLogger;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import eldevan.AbstractConnector;
import eldevan.ConnectorException;
import eldevan.InvalidRequestException;
import eldevan.Item;
import eldevan.Result;

/**
 * An EldeVan based connector for manipulating Okta REST APIs to read, write, manipulate and delete objects
 * like accounts, groups and application info.
 *
 */
public class OktaConnector extends AbstractConnector {
    
    private static ConnectorLogger log;

    /**
     * The response from the restAPI
     */
    private String responseBody;

    /**
     * A cache object structure mapping user type IDs to the assigned names
     */
    private Map<String, List<String>> userTypeCache;

    /**
     * The latest set of filtered groups
     */
    private Set<String> filteredGroupsNoCache;

    /**
     * Read an account, group or application using Okta API
     *
     * @param id
     *            Identifier of the object to read
     * @return Map of the object's attributes
     */
    @Override
    public Map<String, Object> read(String id) {
        Map<String, Object> resourceObject = new HashMap<>();

        try {
            // throw exception if the id is null or empty
            if (Util.isNullOrEmpty(id)) {
                throw new InvalidRequestException("For read, nativeIdentifier is mandatory", null, null);
            }

            // Configuration is loaded before the request URL is built. Every operation here does
            // this first.
            getConfigParam();
            // Do a rest request on the read request URL with the method type 'get'
            doRestRequest(getRequestURL("read", id), null, "get");

            // extracts the response of the user in the type of map
            Map<String, Object> profileBody = (Map<String, Object>) JsonUtil.parseJson(responseBody);

            if (schema.getObjectType().equals("account")) {

                log.debug(() -> "Account Read " + responseBody);

                // Setting the profile information
                getProfileInfo(resourceObject, profileBody, config.getSchema("account"));

                setIIQStatus(resourceObject);
                // The attribute list below comes from the configured account schema, and the
                // schema field stays set to it for the rest of this read.
                schema = config.getSchema("account");
                List<String> accountSchemaAttributes = schema.getAttributeNames();

                //
                // Build applications cache and/or "filtered" groups cache
                // unless entitlement caching is disabled.
                //
                if (accountSchemaAttributes.contains("applications") &&
                    Util.isNotNullOrEmpty(getString("applicationAggFilter")) &&
                    !getBoolean("disableEntitlementCaching")) {
                    cacheFilteredApplications();
                }

                if (accountSchemaAttributes.contains("groups") &&
                    Util.isNotNullOrEmpty(getString("groupAggFilter"))  &&
                    !getBoolean("disableEntitlementCaching")) {
                    // This set is rebuilt on every read, so groups matched by an earlier read's
                    // filter do not carry over into this one.
                    filteredGroupsNoCache = new HashSet<String>();
                    getFilteredGroups();
                }

                //
                // Generate entitlements if there are any
                //
                if (accountSchemaAttributes.contains("applications")) {
                    // Entitlements are added whenever the attribute is in the schema, whether or
                    // not a filter or caching applies.
                    resourceObject.put("applications", generateAppList(id));
                }
                if (accountSchemaAttributes.contains("groups")) {
                    resourceObject.put("groups", getFilteredGroups(id));
                }

                // Setting the Factors information
                // if the account schema attributes contains the list of factors
                if (accountSchemaAttributes.contains("factors")) {
                    // Factors are looked up by the id Okta returned, not by the identifier passed
                    // to read.
                    String userId = (String) profileBody.get("id");
                    populateFactorsData(resourceObject, userId);
                }

                // Setting the type information of the user
                if (accountSchemaAttributes.contains("type_name") ||
                    accountSchemaAttributes.contains("type_displayName")) {

                    // Build the user type cache
                    cacheUserTypes();

                    // Retrieve the userTypeMap from the returned profileBody object
                    Map<String, Object> userTypeMap = (Map<String, Object>) profileBody.get("type");

                    // Get the type data for the user. Stored as <id, [name, displayName]>
                    List<String> typeData = userTypeCache.get(userTypeMap.get("id"));

                    // Set the name and displayName in the return object
                    if (accountSchemaAttributes.contains("type_name")) {
                        // The cache stores each type as [name, displayName], so index 0 is the
                        // name and index 1 is the display name. If the user's type id is not in
                        // the cache, the lookup fails here and the outer catch wraps the error as
                        // a ConnectorException.
                        resourceObject.put("type_name", typeData.get(0));
                    }

                    if (accountSchemaAttributes.contains("type_displayName")) {
                        resourceObject.put("type_displayName", typeData.get(1));
                    }
                }

            }
            else if (schema.getObjectType().equals("group")) {

                // Group and application reads replace the whole map. Object types other than
                // account, group and application return an empty map.
                resourceObject = prepareGroupRO(profileBody, config.getSchema("group"));
            }
            else if (schema.getObjectType().equals("application")) {

                resourceObject = prepareAppRO(profileBody, config.getSchema("application"));
            }

        }
        catch (ConnectorException ce) {
            // A ConnectorException is logged and rethrown unchanged. Any other exception is
            // wrapped below, keeping the original as the cause and adding its message.
            log.error(() -> "Failed to read the " + objectType + " '" + id + "'. ", ce);
            throw ce;
        }
        catch (Exception ex) {
            ConnectorException ce = new ConnectorException(
                "Failed to read the " + objectType + " '" + id + "'. " + ex.getMessage(), null, ex
            );
            log.error(() -> "Failed to read the " + objectType + " '" + id + "'. ", ce);
            throw ce;
        }

        return resourceObject;
    }

    /**
     * Create an account or group using Okta API
     *
     * @param id
     *            Identifier of the object to create
     * @param attributes
     *            Attributes of the object to create
     * @return Result of creating the object
     */
    @Override
    public Result create(String id, List<Item> attributes) {

        Result result = new Result();

        try {
            getConfigParam();

            // For object types other than account and group, no request is made and the empty
            // Result is returned.
            if (schema.getObjectType().equals("account")) {

                result = createAccount(attributes);
            }
            else if (schema.getObjectType().equals("group")) {

                result = createGroup(attributes);
            }

        }
        catch (ConnectorException ce) {
            log.error(() -> "Failed to create the " + objectType + ". ", ce);
            throw ce;
        }
        catch (Exception ex) {
            ConnectorException ce = new ConnectorException(
                "Failed to create the " + objectType + ". " + ex.getMessage(), null, ex
            );
            log.error(() -> "Failed to create the " + objectType + ". ", ce);
            throw ce;
        }

        // no exception interrupted the flow, the object is created
        return result;
    }

    /**
     * Update an account or group using Okta API
     *
     * @param id
     *            Identifier of the object to update
     * @param attributes
     *            Attributes of the object to update
     * @return Result of updating the object
     */
    @Override
    public Result update(String id, List<Item> attributes) {
        // Create the result of updating the object
        Result result = new Result();

        try {
            getConfigParam();

            if (schema.getObjectType().equals("account")) {

                result = updateAccount(id, attributes);
            }
            else if (schema.getObjectType().equals("group")) {

                result = updateGroup(id, attributes);
            }

        }
        catch (ConnectorException ce) {
            log.error(() -> "Failed to update the " + objectType + ": " + id + ". ", ce);
            throw ce;
        }
        catch (Exception ex) {
            ConnectorException ce = new ConnectorException(
                "Failed to update the " + objectType + ": " + id + ". " + ex.getMessage(), null, ex
            );
            log.error(() -> "Failed to update the " + objectType + ": " + id + ". ", ce);
            throw ce;
        }

        // no exception interrupted the flow, the object is updated
        return result;

    }

    /**
     * Delete an account or group using Okta API
     *
     * @param id
     *            Identifier of the object to delete
     * @return Result of deleting the object
     */
    @Override
    public Result delete(String id, Map<String, Object> options) {
        // Create the result of deleting the object
        Result result = new Result(Result.Status.Committed);

        try {
            getConfigParam();

            if (schema.getObjectType().equals("account")) {

                // Delete reuses the object's read URL. Account and group results come from their
                // delete helpers, so the Committed result below applies only to other object
                // types.
                return deleteAccount(getRequestURL("read", id), id, options);
            }
            else if (schema.getObjectType().equals("group")) {

                return deleteGroup(getRequestURL("read", id), id, options);
            }

        }
        catch (ConnectorException ce) {
            log.error(() -> "Failed to delete the " + objectType + " '" + id + "'. ", ce);
            throw ce;
        }
        catch (Exception ex) {
            ConnectorException ce = new ConnectorException(
                "Failed to delete the " + objectType + " '" + id + "'. " + ex.getMessage(), null, ex
            );
            log.error(() -> "Failed to delete the " + objectType + " '" + id + "'. ", ce);
            throw ce;
        }

        // other object types have nothing to delete
        return result;

    }

    /**
     * Enable an account using Okta API
     *
     * @param id
     *            Identifier of the account to enable
     * @return Result of enabling the account
     */
    @Override
    public Result enable(String id, Map<String, Object> options) {

        // Create the result of enabling the account
        Result result = new Result(Result.Status.Committed);

        try {
            getConfigParam();

            String url = null;
            String responseJson = getObject(id);
            Map<String, Object> jsonMap = (Map<String, Object>) JsonUtil.parseJson(responseJson);
            // A response without a status fails here, and the error is wrapped as a
            // ConnectorException.
            String status = jsonMap.get("status").toString();
            // Deprovisioned and staged accounts need activation, not unsuspension.
            if (status.equalsIgnoreCase("DEPROVISIONED") || status.equalsIgnoreCase("STAGED")) {
                // options must be non-null here. If sendEmail is absent, the email-sending
                // activation URL is used; if it is present, its value picks between the two
                // activation URLs.
                if (options.containsKey("sendEmail")) {

                    log.debug(() -> "Performing accountActivate " +
                                    "with sendEmail Parameter as :" + Util.otob(options.get("sendEmail")));
                    url = Util.otob(options.get("sendEmail")) ? getRequestURL("accountActivate", id) :
                          getRequestURL("accountActivateWithoutEmail", id);

                }
                else {
                    url = getRequestURL("accountActivate", id);

                }

                doRestRequest(url, null, "post");
            }
            else {
                // Only a suspended account is unsuspended. Any other status is treated as already
                // enabled, so no request is sent.
                if (status.equalsIgnoreCase("SUSPENDED")) {
                    log.debug(() -> "Performing accountUnsuspend");
                    url = getRequestURL("accountUnsuspend", id);

                    doRestRequest(url, null, "post");
                }
                else {
                    log.warn(() -> "Account '" + id + "' is already enabled.");
                }
            }

        }

        catch (ConnectorException ce) {
            log.error(() -> "Failed to enable the account '" + id + "'. ", ce);
            throw ce;
        }
        catch (Exception ex) {
            ConnectorException ce = new ConnectorException(
                "Failed to enable the account '" + id + "'. " + ex.getMessage(), null, ex
            );
            log.error(() -> "Failed to enable the account '" + id + "'. ", ce);
            throw ce;
        }

        // no exception interrupted the flow, the account is enabled
        result.setStatus(Result.Status.Committed);

        return result;

    }
}
