/*
 * Manages user accounts in the remote service: it reads, pages through and builds the schema for
 * accounts, and handles create, update, delete, enable, disable and password changes, plus group
 * and organization memberships. Every request goes through zendeskAPIExecutor to a URL that
 * ZendeskUtil.getUrl builds from an endpoint key, and JsonUtil parses each response. Aggregation
 * keeps state between calls: getNextBlock saves the next-page link and the has_more flag, which
 * hasMoreElement reports, and createCache fills two user-to-entitlement maps so processUserDetails
 * can read memberships from memory. Create and update send plain attributes first, then membership
 * requests, then read the user back.
 */
package eldevan.connector.zendesk.handler;

import connector.common.JsonUtil;
import connector.common.Util;
import connector.common.logging.ConnectorLogger;
import connector.sdk.webservices.WebServicesSdkConstants;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import eldevan.ConnectorConfig;
import eldevan.Item;
import eldevan.ObjectNotFoundException;
import eldevan.Result;
import eldevan.Schema;
import eldevan.connector.zendesk.ZendeskAPIExecutor;
import eldevan.connector.zendesk.ZendeskUtil;

/**
 * This class act as a handler for user/account related operation which handles
 * read,create,update and delete operation on user object
 *
 */
public class ZendeskAccountHandler extends ZendeskHandler {

    private static final ConnectorLogger    logger                              = ConnectorLogger.getLogger(ZendeskAccountHandler.class);
    /**
     * Link to the next aggregation page. It is null until the first getNextBlock call, and
     * whenever it is null or empty getNextBlock starts again from the base "usersAggregationURL".
     */
    private String                          accountAggregationUrl               = null;
    /**
     * Starts true so a caller asks for at least one block; after that each getNextBlock call
     * replaces it with the has_more value of the page it fetched.
     */
    private boolean                         hasMoreElement                      = true;
    /**
     * Maps a user id string to the group id strings that user belongs to; createCache fills it.
     * Once it holds any entry it is not rebuilt, and processUserDetails reads from it with no live
     * lookup, so a user absent from it gets a null groups value.
     */
    private Map<String, List<String>>       userToGroupsConnectionCache         = new HashMap<String, List<String>>();
    /**
     * Same shape and rules as the groups cache, for organization ids; createCache fills it through
     * the "getOrganizationConnections" endpoint.
     */
    private Map<String, List<String>>       userToOragnizationsConnectionCache  = new HashMap<String, List<String>>();

    /**
     * Constrcutor to initialise the required details
     * 
     * @param  config
     * @param  zendeskAPIExecutor
     */
    public ZendeskAccountHandler(ConnectorConfig config, ZendeskAPIExecutor zendeskAPIExecutor) {
        // The config and zendeskAPIExecutor fields are not declared in this class; they are set
        // here for the inherited handler code and every request method below.
        this.config = config;
        this.zendeskAPIExecutor = zendeskAPIExecutor;
    }

    /**
     * Fetches one user with a GET on the "readUser" URL and maps it with processUserDetails, which
     * may send further requests for group and organization memberships.
     */
    @Override
    public Map<String, Object> read(String id) {
        // build request url for get user operation
        String readUserUrl = ZendeskUtil.getUrl("readUser", id, config);
        logger.debug(() -> "Read user URL " + readUserUrl);

        // read request execution
        String response = zendeskAPIExecutor.buildAndExecute(readUserUrl, null, "Get Object", WebServicesSdkConstants.HTTP_METHOD.GET, null);

        Map resource = null;
        resource = (Map) JsonUtil.get(response, "user");
        // A user whose active flag is explicitly false is reported as not found. A missing active
        // key passes, so only a present false value triggers the exception.
        if (resource.get("active") != null && !(Boolean) resource.get("active")) {
            throw new ObjectNotFoundException("Resource not found", null, null);
        }
        // The raw JSON user is reduced to the configured account schema attributes, plus groups
        // and organizations when those are configured.
        return processUserDetails(resource);
    }

    @Override
    public Schema discoverSchema() {

        // The schema is filled from two sources into the same object: the default or configured
        // attributes first, then the custom user fields read from the service.
        Schema schema = new Schema();

        // adding default agent account schema attribute
        addDefaultAccountSchemaAttribute(schema);

        // adding custom agent schema attributes
        addCustomAccountSchemaAttributes(schema);

        return schema;
    }

    /**
     * Add default schema attribute for agent object
     * 
     * @param accountSchema
     */
    private void addDefaultAccountSchemaAttribute(Schema accountSchema) {
        Schema.Attribute attr = null;
        // Each map value is a type word such as "string" or "boolean", which
        // ZendeskUtil.populateSchemaType turns into a schema type.
        Map<String, String> accountDefaultSchemaAttribute = getAccountSchemaAttributes();
        for (Map.Entry<String, String> entry : accountDefaultSchemaAttribute.entrySet()) {
            attr = new Schema.Attribute(entry.getKey(), ZendeskUtil.populateSchemaType(entry.getValue()));
            accountSchema.addAttribute(attr);
        }

        // The entitlement attributes below are added only when the account schema already in
        // config lists them, so discovery carries them over rather than adding them new.
        List accountSchemaAttributes = config.getSchema("account").getAttributeNames();
        if (accountSchemaAttributes != null && accountSchemaAttributes.contains("groups")) {
            // Groups are multi-valued (fourth argument true), marked as a managed entitlement, and
            // linked to the "group" schema object type.
            attr = new Schema.Attribute("groups", Schema.Type.STRING, null, true);
            attr.setEntitlement(true);
            attr.setManaged(true);
            attr.setSchemaObjectType("group");
            accountSchema.addAttribute(attr);
        }

        if (accountSchemaAttributes != null && accountSchemaAttributes.contains("organizations")) {
            // Organizations follow the same pattern as groups: multi-valued, managed entitlement,
            // linked to the "organization" object type.
            attr = new Schema.Attribute("organizations", Schema.Type.STRING, null, true);
            attr.setEntitlement(true);
            attr.setManaged(true);
            attr.setSchemaObjectType("organization");
            accountSchema.addAttribute(attr);
        }

        if (accountSchemaAttributes != null && accountSchemaAttributes.contains("custom_role_id")) {
            // Unlike groups and organizations, custom_role_id is single-valued (fourth argument
            // false) but is still an entitlement pointing at "customAgentRole".
            attr = new Schema.Attribute("custom_role_id", Schema.Type.STRING, null, false);
            attr.setEntitlement(true);
            attr.setManaged(true);
            attr.setSchemaObjectType("customAgentRole");
            accountSchema.addAttribute(attr);
        }

        // Tags are always added, whatever the config holds, as a multi-valued plain attribute and
        // not as an entitlement.
        attr = new Schema.Attribute("tags", Schema.Type.STRING, null, true);
        accountSchema.addAttribute(attr);
        accountSchema.setNativeObjectType("account");
    }

    /**
     * Add custom schema attribute for agent object
     * 
     * @param schema
     */
    private void addCustomAccountSchemaAttributes(Schema schema) {
        List<Map<String, String>> resourceList = new ArrayList<>();
        // This local variable hides the field of the same name, so paging through user fields
        // never changes the aggregation state that hasMoreElement reports.
        boolean hasMoreElement = true;
        String accountDiscoverSchemaUrl = ZendeskUtil.getUrl("discoverSchemaAccount", null, config);
        // Copied into a variable that stays unchanged, so the logging lambda can capture it while
        // the loop reassigns the URL.
        String effectiveFinalDiscoverSchemaUrl = accountDiscoverSchemaUrl;
        logger.debug(() -> "Discover schema account URL " + effectiveFinalDiscoverSchemaUrl);
        // Fetches pages, each time following links.next, until meta.has_more is false, adding
        // every page's user_fields entries to resourceList.
        while (hasMoreElement) {
            String userFields = zendeskAPIExecutor.buildAndExecute(accountDiscoverSchemaUrl, null, "discoverSchema", WebServicesSdkConstants.HTTP_METHOD.GET, null);

            List<Map<String, String>> pagedResources = (List<Map<String, String>>) JsonUtil.get(userFields, "user_fields");
            resourceList.addAll(pagedResources);
            Map<String, Object> nextPage = (Map<String, Object>) JsonUtil.get(userFields, "links");
            accountDiscoverSchemaUrl = (String) nextPage.get("next");
            Map<String, Object> hasMore = (Map<String, Object>) JsonUtil.get(userFields, "meta");
            // The cast assumes has_more is always present as a JSON boolean; a missing value would
            // fail when unboxed.
            hasMoreElement = (Boolean) hasMore.get("has_more");
        }
        for (Map<String, String> userFieldsMap : resourceList) {
            // Each custom field becomes an attribute named "user_fields_" plus its key, so key
            // "department" gives "user_fields_department". processUserDetails, create and update
            // all depend on this prefix.
            schema.addAttribute(new Schema.Attribute(new StringBuilder().append("user_fields_").append(userFieldsMap.get("key").toString()).toString(),
                    ZendeskUtil.populateSchemaType(userFieldsMap.get("type").toString())));

        }
    }

    /**
     * Return schema attributes configured for the account, or the static
     * default ones, with name as key and attribute type as value
     * 
     * @return Map
     */
    private Map<String, String> getAccountSchemaAttributes() {

        // A map stored in config under "accountDefaultSchemaAttribute" fully replaces the static
        // defaults; the two are not merged.
        Map<String, String> accountDefaultSchema = config.getAttribute("accountDefaultSchemaAttribute") != null ? (Map<String, String>) config.getAttribute(
                "accountDefaultSchemaAttribute") : getAccountDefaultSchemaAttributes();

        return accountDefaultSchema;
    }

    /**
     * Return static schema attribute with name as key and attribute type as
     * value
     * 
     * @return Map
     */
    public static Map<String, String> getAccountDefaultSchemaAttributes() {
        // A new HashMap is built on each call, so a caller that changes the result does not affect
        // later calls. Since it is a HashMap, the order of the entries, and so of the schema
        // attributes added from it, is not fixed.
        Map<String, String> defaultAccountSchemaAttributes = new HashMap<String, String>();
        defaultAccountSchemaAttributes.put("id", "string");
        defaultAccountSchemaAttributes.put("name", "string");
        defaultAccountSchemaAttributes.put("email", "string");
        defaultAccountSchemaAttributes.put("active", "boolean");
        defaultAccountSchemaAttributes.put("alias", "string");
        defaultAccountSchemaAttributes.put("chat_only", "boolean");
        defaultAccountSchemaAttributes.put("created_at", "string");
        defaultAccountSchemaAttributes.put("role_type", "string");
        defaultAccountSchemaAttributes.put("details", "string");
        defaultAccountSchemaAttributes.put("external_id", "string");
        defaultAccountSchemaAttributes.put("last_login_at", "string");
        defaultAccountSchemaAttributes.put("locale", "string");
        defaultAccountSchemaAttributes.put("locale_id", "string");
        defaultAccountSchemaAttributes.put("moderator", "boolean");
        defaultAccountSchemaAttributes.put("notes", "string");
        defaultAccountSchemaAttributes.put("only_private_comments", "boolean");
        defaultAccountSchemaAttributes.put("organization_id", "string");
        defaultAccountSchemaAttributes.put("default_group_id", "string");
        defaultAccountSchemaAttributes.put("phone", "string");
        defaultAccountSchemaAttributes.put("shared_phone_number", "boolean");
        defaultAccountSchemaAttributes.put("restricted_agent", "boolean");
        defaultAccountSchemaAttributes.put("role", "string");
        defaultAccountSchemaAttributes.put("shared", "boolean");
        defaultAccountSchemaAttributes.put("shared_agent", "boolean");
        defaultAccountSchemaAttributes.put("signature", "string");
        defaultAccountSchemaAttributes.put("suspended", "boolean");
        defaultAccountSchemaAttributes.put("ticket_restriction", "boolean");
        defaultAccountSchemaAttributes.put("time_zone", "string");
        defaultAccountSchemaAttributes.put("iana_time_zone", "string");
        defaultAccountSchemaAttributes.put("two_factor_auth_enabled", "boolean");
        defaultAccountSchemaAttributes.put("updated_at", "string");
        defaultAccountSchemaAttributes.put("url", "string");
        defaultAccountSchemaAttributes.put("verified", "boolean");
        defaultAccountSchemaAttributes.put("report_csv", "boolean");
        return defaultAccountSchemaAttributes;
    }

    /**
     * Returns one page of users per call; a caller repeats it while hasMoreElement() is true.
     */
    @Override
    public List<Map<String, Object>> getNextBlock() {

        // Fills the membership caches before any user is mapped. After a fill that found at least
        // one membership the cache is non-empty and is skipped, so the full scan runs only once;
        // if it found none, the scan runs again on the next call.
        createCache();

        List<Object> resourceList = null;

        // On the first call, or after the stored link has been cleared, the page request starts
        // from the base aggregation URL.
        if (Util.isEmpty(accountAggregationUrl)) {
            accountAggregationUrl = ZendeskUtil.getUrl("usersAggregationURL", null, config);
        }

        logger.debug(() -> "Agregation URL " + accountAggregationUrl);

        // executing the agent aggregation operation
        String response = zendeskAPIExecutor.buildAndExecute(accountAggregationUrl, null, "Account Aggregation", WebServicesSdkConstants.HTTP_METHOD.GET, null);
        logger.diag(() -> "Response: " + response);
        resourceList = (List) JsonUtil.get(response, "users");

        // The link and flag from this page decide where the next call starts and what
        // hasMoreElement returns.
        accountAggregationUrl = getNextLink(response);
        hasMoreElement = getHasMore(response);

        // Each raw user map goes through processUserDetails, which filters attributes and adds
        // groups and organizations from the caches.
        return resourceList.stream().map(a -> (Map<String, Object>) a).map(this::processUserDetails).collect(Collectors.toList());

    }

    /**
     * This method processes the queried account details
     * 
     * @param  jsonResource
     * @return Map
     */
    private Map<String, Object> processUserDetails(Map<String, Object> jsonResource) {
        // Builds a new map holding only attributes named in the configured account schema; keys
        // the schema does not list are dropped, except the nested map values handled below.
        Map<String, Object> resource = new HashMap<String, Object>();
        List accountSchemaAttributes = null;
        // The id must be present in the JSON; its string form is the key used to look up the
        // caches, matching the string keys buildUserEntitlementConnectionCache stores.
        String Id = jsonResource.get("id").toString();
        Schema schema = config.getSchema("account");
        if (schema != null) {
            accountSchemaAttributes = schema.getAttributeNames();
        }
        for (String key : jsonResource.keySet()) {
            // A key is copied only when the schema lists it and its value is not null, so null
            // attributes are left out of the result.
            if (accountSchemaAttributes.contains(key) && jsonResource.get(key) != null) {
                // A suspended user is also marked with "*disabled*" true. A false suspended value
                // goes to the last branch and is stored only as its string form.
                if (key.equals("suspended") && (Boolean) jsonResource.get(key)) {
                    resource.put("*disabled*", true);
                    resource.put(key, Util.otos(jsonResource.get(key)));
                } else if (key.equalsIgnoreCase("tags")) {
                    List tagsList = (List) jsonResource.get(key);
                    resource.put(key, tagsList);
                } else {
                    resource.put(key, Util.otos(jsonResource.get(key)));
                }
            } else if (jsonResource.get(key) instanceof Map && jsonResource.get(key) != null) {
                Map tempMap = (Map) jsonResource.get(key);
                Set<String> ketSet = tempMap.keySet();
                for (String userFieldkey : ketSet) {
                    if (accountSchemaAttributes.contains(new StringBuilder().append("user_fields_").append(userFieldkey).toString())) {
                        resource.put(new StringBuilder().append("user_fields_").append(userFieldkey).toString(), tempMap.get(userFieldkey));
                    }
                }
            }
        }
        // When the groups cache holds anything it is the only source, with no network call;
        // otherwise each user costs a paged membership request. Example: cache {"12":["7","9"]}
        // gives user 12 groups ["7","9"].
        if (accountSchemaAttributes.contains("groups")) {
            if (!Util.isEmpty(userToGroupsConnectionCache)) {
                resource.put("groups", userToGroupsConnectionCache.get(Id));
            } else {
                resource.put("groups", getUserToGroupsConnections(Id));
            }
        }
        // Same choice as for groups: the organizations cache if it holds anything, or else a live
        // paged request for this one user.
        if (accountSchemaAttributes.contains("organizations")) {
            if (!Util.isEmpty(userToOragnizationsConnectionCache)) {
                resource.put("organizations", userToOragnizationsConnectionCache.get(Id));
            } else {
                resource.put("organizations", getUserToOraganizationsConnections(Id));
            }
        }
        return resource;

    }

    /**
     * Returns the list of groups to which user belongs
     * 
     * @param  id
     * @return List
     */
    private List<String> getUserToGroupsConnections(String id) {

        List resourceList = new ArrayList<>();

        // A local flag that hides the aggregation field, so this paging does not change what
        // hasMoreElement reports.
        boolean hasMoreElement = true;
        String userConnectedGroupUrl = ZendeskUtil.getUrl("userConnectedGroup", id, config);
        String effectiveFinalUserConnectedGroupUrl = userConnectedGroupUrl;
        logger.debug(() -> "Get user to groups connection URL " + effectiveFinalUserConnectedGroupUrl);
        // Follows the next-page link until has_more is false, adding every page's "groups" array
        // to resourceList.
        while (hasMoreElement) {
            String response = zendeskAPIExecutor.buildAndExecute(userConnectedGroupUrl, null, "Account Aggregation", WebServicesSdkConstants.HTTP_METHOD.GET, null);
            logger.diag(() -> "Response: " + response);

            List pagedResources = (List) JsonUtil.get(response, "groups");

            resourceList.addAll(pagedResources);
            userConnectedGroupUrl = getNextLink(response);
            hasMoreElement = getHasMore(response);
        }

        // Keeps only each group's id, turned into a string with String.valueOf, so a numeric 7
        // becomes "7" and can be compared with requested ids in setEntitlements.
        List<String> groups = (List<String>) resourceList.stream().map(a -> (Map) a).map(a -> String.valueOf(((Map<String, Object>) a).get("id"))).collect(Collectors.toList());

        return groups;
    }

    /**
     * Returns the list of organizations to which user belongs
     * 
     * @param  id
     * @return List
     */
    private List<String> getUserToOraganizationsConnections(String id) {

        // Same paging pattern as the group lookup, over the user's "organizations" arrays.
        List resourceList = new ArrayList<>();

        boolean hasMoreElement = true;
        String userConnectedOrganizationUrl = ZendeskUtil.getUrl("userConnectedorganization", id, config);
        String effectiveFinalUserConnectedOrganizationUrl = userConnectedOrganizationUrl;
        logger.debug(() -> "Get user to organizations connections URL " + effectiveFinalUserConnectedOrganizationUrl);
        while (hasMoreElement) {
            String response = zendeskAPIExecutor.buildAndExecute(userConnectedOrganizationUrl, null, "Account Aggregation", WebServicesSdkConstants.HTTP_METHOD.GET, null);
            logger.diag(() -> "Response: " + response);
            List pagedResources = (List) JsonUtil.get(response, "organizations");
            resourceList.addAll(pagedResources);

            userConnectedOrganizationUrl = getNextLink(response);
            hasMoreElement = getHasMore(response);
        }

        // Organization ids are turned into strings the same way as group ids, for comparing with
        // requested values.
        List<String> organizations = (List<String>) resourceList.stream().map(a -> (Map) a).map(a -> String.valueOf(((Map<String, Object>) a).get("id"))).collect(Collectors.toList());

        return organizations;

    }

    /**
     * Pre-fetched the groups and organization to which user belongs. This cache
     * will be used during account aggregation
     */
    private void createCache() {
        // Runs from getNextBlock only; it needs the account schema in config to decide which
        // caches are wanted.
        Schema schema = config.getSchema("account");
        List accountSchemaAttributes = schema.getAttributeNames();
        // The groups cache is built only when config does not set "disableGroupCache", the schema
        // asks for groups, and the cache is still empty. When it is disabled, processUserDetails
        // falls back to per-user requests.
        if (!config.getBoolean("disableGroupCache") && accountSchemaAttributes.contains("groups") && Util.isEmpty(userToGroupsConnectionCache)) {
            boolean hasMoreElement = true;
            List resourceList = new ArrayList<>();
            String getAllGroupsUrl = ZendeskUtil.getUrl("getAllGroups", null, config);

            // Pages through every group in the service, following the next link until has_more is
            // false.
            while (hasMoreElement) {
                String effectiveFinalgetAllGroupsUrl = getAllGroupsUrl;
                logger.debug(() -> "Get all groups connection URL " + effectiveFinalgetAllGroupsUrl);

                String response = zendeskAPIExecutor.buildAndExecute(getAllGroupsUrl, null, "Account Aggregation", WebServicesSdkConstants.HTTP_METHOD.GET, null);
                logger.diag(() -> "Response: " + response);

                List pagedResources = (List) JsonUtil.get(response, "groups");
                resourceList.addAll(pagedResources);
                getAllGroupsUrl = getNextLink(response);
                hasMoreElement = getHasMore(response);
            }
            List<String> groups = (List<String>) resourceList.stream().map(a -> (Map) a).map(a -> String.valueOf(((Map<String, Object>) a).get("id"))).collect(Collectors.toList());
            // Inverts group-to-members into user-to-groups; this sends at least one paged request
            // for each group found.
            buildUserEntitlementConnectionCache(groups, userToGroupsConnectionCache, "getGroupConnections");

        }

        // Same three conditions as for groups, using "disableOrganizationCache" and the
        // organizations attribute.
        if (!config.getBoolean("disableOrganizationCache") && accountSchemaAttributes.contains("organizations") && Util.isEmpty(userToOragnizationsConnectionCache)) {
            boolean hasMoreElement = true;
            List resourceList = new ArrayList<>();
            String getAllOrgUrl = ZendeskUtil.getUrl("getAllOrganizations", null, config);

            // Pages through every organization in the service before each one's members are looked
            // up.
            while (hasMoreElement) {
                String effectiveFinalgetAllOrgUrl = getAllOrgUrl;
                logger.debug(() -> "Get all organization URL " + effectiveFinalgetAllOrgUrl);
                String response = zendeskAPIExecutor.buildAndExecute(getAllOrgUrl, null, "Account Aggregation", WebServicesSdkConstants.HTTP_METHOD.GET, null);
                logger.diag(() -> "Response: " + response);

                List pagedResources = (List) JsonUtil.get(response, "organizations");
                resourceList.addAll(pagedResources);
                getAllOrgUrl = getNextLink(response);
                hasMoreElement = getHasMore(response);
            }
            List<String> organizations = (List<String>) resourceList.stream().map(a -> (Map) a).map(a -> String.valueOf(((Map<String, Object>) a).get("id"))).collect(Collectors.toList());
            // Inverts organization-to-members into the user-to-organizations cache through the
            // "getOrganizationConnections" endpoint.
            buildUserEntitlementConnectionCache(organizations, userToOragnizationsConnectionCache, "getOrganizationConnections");

        }
    }

    /**
     * This method build user to group/organization relation by iterating over
     * groups/organizations list
     * 
     * @param  entitlements
     * @param  cache
     * @param  endpointUrl
     */
    private void buildUserEntitlementConnectionCache(List<String> entitlements, Map<String, List<String>> cache, String endpointUrl) {

        // For each entitlement id, fetches its member user ids and appends that entitlement id to
        // each member's list. Example: group "7" with members 12 and 13, and group "9" with member
        // 12, give {"12":["7","9"],"13":["7"]}.
        for (String id : entitlements) {
            List<Object> userList = getConnections(id, endpointUrl);
            for (Object userId : userList) {
                // Member ids arrive as raw JSON values; toString gives the same string key that
                // processUserDetails makes from a user's id.
                String memberId = userId.toString();
                // A user seen before gets the id added to its list. The list is changed in place,
                // so a user listed twice for one entitlement gets that id twice.
                List<String> userGroups = cache.get(memberId);
                if (userGroups != null) {
                    userGroups.add(id);
                    cache.put(memberId, userGroups);
                } else {
                    List<String> groupList = new ArrayList<>();
                    groupList.add(id);
                    cache.put(memberId, groupList);
                }
            }
        }
    }

    /**
     * This method fetch user connection to group/organizations
     * 
     * @param  id
     * @param  endpointUrl
     * @return List
     */
    private List<Object> getConnections(Object id, String endpointUrl) {
        boolean hasMoreElement = true;
        List resourceList = new ArrayList<>();
        // endpointUrl is an endpoint key, not a URL; getUrl joins it with the entitlement id to
        // give the member listing address.
        String url = ZendeskUtil.getUrl(endpointUrl, id.toString(), config);

        // Pages through the entitlement's "users" arrays until has_more is false.
        while (hasMoreElement) {
            String effectiveFinalgetAllGroupsUrl = url;
            logger.debug(() -> "Get connection URL " + effectiveFinalgetAllGroupsUrl);

            String response = zendeskAPIExecutor.buildAndExecute(url, null, "Account Aggregation", WebServicesSdkConstants.HTTP_METHOD.GET, null);
            logger.diag(() -> "Response: " + response);
            List pagedResources = (List) JsonUtil.get(response, "users");
            resourceList.addAll(pagedResources);
            url = getNextLink(response);
            hasMoreElement = getHasMore(response);
        }

        // Returns raw id values without turning them into strings;
        // buildUserEntitlementConnectionCache does that conversion.
        List<Object> userIdList = (List<Object>) resourceList.stream().map(a -> (Map) a).map(a -> ((Map<String, Object>) a).get("id")).collect(Collectors.toList());

        return userIdList;
    }

    @Override
    public boolean hasMoreElement() {
        // Shows the has_more flag of the last page getNextBlock fetched, and is true before the
        // first call.
        return hasMoreElement;
    }

    @Override
    public Result create(String nativeIdentifier, List<Item> items) {

        // The result status is Committed unless an exception escapes; failures on single
        // membership values are recorded on their items instead.
        Result result = new Result(Result.Status.Committed);
        Map attrMap = new HashMap();
        Map customFields = new HashMap();
        List entitlementList = new ArrayList<Item>();
        for (Item item : items) {
            String name = item.getName();
            Object value = item.getValue();
            // Items with a null value are skipped entirely, so they are neither sent nor cleared.
            if (value != null) {
                // Groups and organizations are held back and applied only after the user exists,
                // because membership requests need the new user id.
                if ("groups".equalsIgnoreCase(name) || "organizations".equalsIgnoreCase(name)) {
                    entitlementList.add(item);
                } else if (name.contains("user_fields")) {
                    // The "user_fields_" prefix (12 characters) is removed to give the native key,
                    // so "user_fields_department" is sent as "department".
                    customFields.put(name.substring("user_fields_".length()), value);
                } else {
                    attrMap.put(name, value);
                }
            }
        }

        if (!Util.isEmpty(customFields)) {
            // Custom fields are nested under "user_fields" inside the user attributes, the shape
            // processUserDetails reads back.
            attrMap.put("user_fields", customFields);
        }
        Map userAccount = new HashMap();
        // The request body is {"user": {...}}; when there are no attributes at all, an empty
        // object is sent.
        if (!Util.isEmpty(attrMap)) {
            userAccount.put("user", attrMap);
        }

        // url for create account operation
        String createUserUrl = ZendeskUtil.getUrl("createUser", null, config);
        logger.debug(() -> "Create user URL " + createUserUrl);

        // execute request for create account
        String response = zendeskAPIExecutor.buildAndExecute(createUserUrl, JsonUtil.toJson(userAccount), "Create Account", WebServicesSdkConstants.HTTP_METHOD.POST, null);
        logger.diag(() -> "Response: " + response);

        Map resource = null;
        resource = (Map) JsonUtil.get(response, "user");
        String id = resource.get("id").toString();
        logger.debug(() -> "User is created with id " + id);
        // Perform entitlement operation like add
        performEntitlementOperations(id, entitlementList);

        // Reading back returns the final state, memberships included; read throws
        // ObjectNotFoundException if the new user reports active false.
        Map resultMap = read(id);

        if (resultMap != null) {
            result.setObject(resultMap);
        }

        return result;
    }

    @Override
    public Result update(String id, List<Item> items) {

        // build intial result object
        Result result = new Result(Result.Status.Committed);

        Map attrMap = new HashMap();
        Map customFields = new HashMap();
        List entitlementList = new ArrayList<Item>();

        // iterating and building change set for modify account operation
        for (Item item : items) {
            String name = item.getName();
            Object value = item.getValue();
            if (value != null) {
                if (name.equalsIgnoreCase("groups") || name.equalsIgnoreCase("organizations")) {
                    entitlementList.add(item);
                } else {
                    if (name.contains("user_fields")) {
                        customFields.put(name.substring("user_fields_".length()), value);
                    } else {
                        attrMap.put(name, value);
                    }
                }
            }
        }
        if (!Util.isEmpty(customFields)) {
            attrMap.put("user_fields", customFields);
        }
        Map userAccount = new HashMap();
        if (!Util.isEmpty(attrMap)) {
            userAccount.put("user", attrMap);
        }
        // check if change set attribute is not empty and perform modify
        // operation on attributes
        if (!Util.isEmpty(attrMap) || !Util.isEmpty(userAccount)) {
            // url for modify account operation
            String updateUserUrl = ZendeskUtil.getUrl("readUser", id, config);
            logger.debug(() -> "Update user URL " + updateUserUrl);

            // execute modify request
            String response = zendeskAPIExecutor.buildAndExecute(updateUserUrl, JsonUtil.toJson(userAccount).toString(), "Update Account", WebServicesSdkConstants.HTTP_METHOD.PUT, null);
            logger.diag(() -> "Response: " + response);
        }
        // check entitlement list is empty or not and perform entitlement
        // operation
        if (!Util.isEmpty(entitlementList)) {
            performEntitlementOperations(id, entitlementList);
        }

        // read back the updated user
        if (!Util.isNullOrEmpty(id)) {
            Map resultMap = read(id);

            if (!Util.isEmpty(resultMap)) {
                result.setObject(resultMap);
            }
        }
        return result;
    }

    /**
     * Perform entitlement operation like add and remove
     * 
     * @param  id
     * @param  items
     * @return boolean
     */
    private boolean performEntitlementOperations(String id, List<Item> items) {
        // Sends each item to add, remove or set according to its operation; any other operation is
        // skipped. The handlers called here record per-value failures on the item itself with
        // failedItemResult.
        boolean isSuccess = true;
        for (Item item : items) {
            if (Item.Operation.Add.equals(item.getOperation())) {
                if (!addEntitlements(item, id)) {
                    isSuccess = false;
                }
            } else if (Item.Operation.Remove.equals(item.getOperation())) {
                if (!removeEntitlements(item, id)) {
                    isSuccess = false;
                }
            } else if (Item.Operation.Set.equals(item.getOperation())) {
                if (!setEntitlements(item, id)) {
                    isSuccess = false;
                }
            }
        }
        return isSuccess;
    }

    /**
     * Perform remove entitlement operation from user
     * 
     * @param  item
     * @param  id
     * @return boolean
     */
    private boolean removeEntitlements(Item item, String id) {

        String itemName = item.getName();
        Object itemValue = item.getValue();
        // The item name is matched exactly ("groups" or "organizations"); the value may be one id
        // string or a list of ids.
        if ("groups".equals(itemName)) {
            if (itemValue instanceof String) {
                try {
                    // Removing needs the membership record id, not the group id, so it is looked
                    // up first; null means the user is not a member and nothing is sent.
                    Object membershipId = getGroupMembership(id, itemValue);
                    logger.debug(() -> "Membership Id " + membershipId);
                    if (membershipId != null) {
                        removeEntitlementMembership(membershipId, "deleteGroupMembership");
                    }
                } catch (Exception e) {
                    logger.warn(() -> "Failed to remove group " + itemValue + " from user " + id + " ", e);
                    failedItemResult(item, e);
                }
            } else if (itemValue instanceof List) {
                List lstlGroups = (List) itemValue;

                // Each group id in the list gets its own lookup and its own DELETE, with a
                // separate try block, so one failure does not stop the others.
                for (String groupId : (List<String>) lstlGroups) {
                    try {
                        Object membershipId = getGroupMembership(id, groupId);
                        logger.debug(() -> "Membership Id " + membershipId);
                        if (membershipId != null) {
                            removeEntitlementMembership(membershipId, "deleteGroupMembership");
                        }
                    } catch (Exception e) {
                        logger.warn(() -> "Failed to remove group " + groupId + " from user " + id + " ", e);
                        failedItemResult(item, e);
                    }
                }
            }

        } else if (itemName.equals("organizations")) {
            // Organizations follow the group logic, using organization membership records and the
            // "deleteOrganizationMembership" endpoint.
            if (itemValue instanceof String) {
                try {
                    Object membershipId = getOrganizationMembership(id, itemValue);
                    logger.debug(() -> "Membership Id " + membershipId);
                    if (membershipId != null) {
                        removeEntitlementMembership(membershipId, "deleteOrganizationMembership");
                    }

                } catch (Exception e) {
                    logger.warn(() -> "Failed to remove organization " + itemValue + " from user " + id + " ", e);
                    failedItemResult(item, e);
                }

            } else if (itemValue instanceof List) {
                List lstlorg = (List) itemValue;

                for (String orgId : (List<String>) lstlorg) {
                    // Null or empty organization ids in the list are skipped without a request.
                    if (Util.isNotNullOrEmpty(orgId)) {
                        try {
                            Object membershipId = getOrganizationMembership(id, orgId);
                            logger.debug(() -> "Membership Id " + membershipId);
                            if (membershipId != null) {
                                removeEntitlementMembership(membershipId, "deleteOrganizationMembership");
                            }
                        } catch (Exception e) {
                            logger.warn(() -> "Failed to remove organization " + orgId + " from user " + id + " ", e);
                            failedItemResult(item, e);
                        }
                    }
                }

            }
        }
        return true;
    }

    /**
     * Builds a failed result object and attaches it to the item
     * 
     * @param item
     * @param e
     */
    private boolean failedItemResult(Item item, Exception e) {
        // Marks the item with a Failed result that carries the exception message, which is how
        // callers see which membership value did not apply.
        Result itemResult = new Result(Result.Status.Failed);
        itemResult.add(e.getMessage());
        itemResult.setMessages(new ArrayList<String>(Arrays.asList(e.getMessage())));
        item.setResult(itemResult);
        return false;
    }

    /**
     * Returns membership identifier of group with specific user
     * 
     * @param  userId
     * @param  itemValue
     * @return Object
     */
    private Object getGroupMembership(String userId, Object itemValue) {
        String memberhipId = null;
        // Lists the memberships for the user through the "groupMembership" endpoint with a single
        // GET and searches that one response.
        String userToGroupMembershipUrl = ZendeskUtil.getUrl("groupMembership", userId, config);
        logger.debug(() -> "Get membership URL" + userToGroupMembershipUrl);

        String response = zendeskAPIExecutor.buildAndExecute(userToGroupMembershipUrl, null, "Add Entitlement", WebServicesSdkConstants.HTTP_METHOD.GET, null);
        logger.diag(() -> "Response: " + response);

        List resourceList = (List) JsonUtil.get(response, "group_memberships");
        for (Object aResponse : resourceList) {
            Map resourceMap = (Map<String, Object>) aResponse;
            // Both ids are compared as strings, so itemValue must be a String to match; the first
            // matching record's id is returned, or null if none match.
            if (userId.equals(resourceMap.get("user_id").toString()) && itemValue.equals(resourceMap.get("group_id").toString())) {
                memberhipId = resourceMap.get("id").toString();
                break;
            }
        }

        return memberhipId;
    }

    /**
     * Returns membership identifier of organization from specific user
     * 
     * @param  userId
     * @param  itemValue
     * @return Object
     */
    private Object getOrganizationMembership(String userId, Object itemValue) {
        String memberhipId = null;
        // Same search as the group lookup, over "organization_memberships" and their
        // organization_id.
        String userToOrgMembershipUrl = ZendeskUtil.getUrl("organizationMembership", userId, config);
        logger.debug(() -> "Get user to organization membership URL " + userToOrgMembershipUrl);

        String response = zendeskAPIExecutor.buildAndExecute(userToOrgMembershipUrl, null, "Add Entitlement", WebServicesSdkConstants.HTTP_METHOD.GET, null);
        logger.diag(() -> "Response: " + response);

        List resourceList = (List) JsonUtil.get(response, "organization_memberships");
        for (Object aResponse : resourceList) {
            Map resourceMap = (Map<String, Object>) aResponse;
            // A match needs both the user id and the requested organization id; the membership
            // record id is what the delete endpoint takes.
            if (userId.equals(resourceMap.get("user_id").toString()) && itemValue.equals(resourceMap.get("organization_id").toString())) {
                memberhipId = resourceMap.get("id").toString();
                break;
            }
        }
        return memberhipId;
    }

    /**
     * Remove group/organization entitlement from user
     * 
     * @param membershipId
     * @param endpointIdentifier
     */
    private void removeEntitlementMembership(Object membershipId, String endpointIdentifier) {
        // endpointIdentifier picks the group or organization delete endpoint; the URL is built
        // from the membership id, not from the user or entitlement id.
        String userToGroupMembershipUrl = ZendeskUtil.getUrl(endpointIdentifier, membershipId, config);
        logger.debug(() -> "Remove entitlement from user URL " + userToGroupMembershipUrl);

        String response = zendeskAPIExecutor.buildAndExecute(userToGroupMembershipUrl, null, "Remove Entitlement", WebServicesSdkConstants.HTTP_METHOD.DELETE, null);
        logger.diag(() -> "Response: " + response);
    }

    /**
     * Perform add entitlement operation to user
     * 
     * @param  item
     * @param  id
     * @return boolean
     */
    private boolean addEntitlements(Item item, String id) {
        String itemName = item.getName();
        Object itemValue = item.getValue();
        // The name is matched exactly, so only "groups" and "organizations" produce requests; any
        // other name is ignored.
        if (itemName.equals("groups")) {
            if (itemValue instanceof String) {
                try {
                    // Each value sends its own POST to the user's "groupMembership" address; a
                    // failure is logged and recorded on the item, and later values still run.
                    String addUserTogroupUrl = ZendeskUtil.getUrl("groupMembership", id, config);
                    createAddEntitlementTouserRequest(id, itemValue.toString(), "group_id", "group_membership", addUserTogroupUrl);
                } catch (Exception e) {
                    logger.warn(() -> "Failed to addd group " + itemValue + " to user " + id + " ", e);
                    failedItemResult(item, e);
                }

            } else if (itemValue instanceof List) {
                List lstlGroups = (List) item.getValue();
                // Each id in the list gets its own POST, each in its own try block, so one
                // rejected id does not block the rest.
                for (String groupId : (List<String>) lstlGroups) {
                    try {
                        String addUserTogroupUrl = ZendeskUtil.getUrl("groupMembership", id, config);
                        createAddEntitlementTouserRequest(id, groupId.toString(), "group_id", "group_membership", addUserTogroupUrl);
                    } catch (Exception e) {
                        logger.warn(() -> "Failed to add group " + groupId + " to user " + id + " ", e);
                        failedItemResult(item, e);
                    }
                }
            }
        } else if (itemName.equals("organizations")) {
            if (itemValue instanceof String) {
                try {
                    // Organizations use the "organizationMembership" address, with organization_id
                    // and organization_membership in the body.
                    String addUserToOrganizationUrl = ZendeskUtil.getUrl("organizationMembership", id, config);
                    createAddEntitlementTouserRequest(id, itemValue.toString(), "organization_id", "organization_membership", addUserToOrganizationUrl);
                } catch (Exception e) {
                    logger.warn(() -> "Failed to add organization " + itemValue + " to user " + id + " ", e);
                    failedItemResult(item, e);
                }

            } else if (itemValue instanceof List) {
                List lstlOrg = (List) itemValue;
                for (String orgId : (List<String>) lstlOrg) {
                    try {
                        String addUserToOrganizationUrl = ZendeskUtil.getUrl("organizationMembership", id, config);
                        createAddEntitlementTouserRequest(id, orgId, "organization_id", "organization_membership", addUserToOrganizationUrl);
                    } catch (Exception e) {
                        logger.warn(() -> "Faild to add organization " + orgId + " to user " + id + " ", e);
                        failedItemResult(item, e);
                    }
                }
            }
        }
        return true;
    }

    /**
     * Builds the membership request body for the entitlement and sends it
     * 
     * @param userId
     * @param entitlemetId
     * @param entitlementIdentifier
     * @param membership
     * @param url
     */
    private void createAddEntitlementTouserRequest(String userId, String entitlemetId, String entitlementIdentifier, String membership, String url) {

        // Builds a body such as {"group_membership": {"user_id": "12", "group_id": "7"}}, with the
        // keys taken from the entitlementIdentifier and membership arguments.
        Map entitlements = new HashMap();
        entitlements.put("user_id", userId);
        entitlements.put(entitlementIdentifier, entitlemetId);
        Map userAccount = new HashMap();
        userAccount.put(membership, entitlements);
        executeAddEntitlementRequest(userAccount, url);

    }

    /**
     * Execute add entitlement operation/request
     *
     * @param  userAccount
     * @param  url
     */
    private void executeAddEntitlementRequest(Map<String, Object> userAccount, String url) {
        logger.debug(() -> "Add entitlement to user URL " + url);
        // Sends the membership body with POST to the given address; the response is only logged.
        String response = zendeskAPIExecutor.buildAndExecute(url, JsonUtil.toJson(userAccount).toString(), "Add Entitlement", WebServicesSdkConstants.HTTP_METHOD.POST, null);
        logger.diag(() -> "Response: " + response);
    }

    /**
     * Perform set entitlement operation to user
     * 
     * @param  item
     * @param  id
     * @return boolean
     */
    private boolean setEntitlements(Item item, String id) {
        // Makes the memberships equal the requested set: removes what exists but was not asked
        // for, then adds only what is missing.
        List existingList = null;
        List requestedList = new ArrayList<>();
        String itemName = item.getName();
        Object itemValue = item.getValue();

        // A single string value is treated as a list of one id.
        if (itemValue instanceof String) {
            requestedList.add((String) itemValue);
        } else if (itemValue instanceof List) {
            requestedList.addAll((List) itemValue);
        }

        // Current memberships are fetched live for this user rather than taken from the
        // aggregation caches, so the comparison reflects the service's state at this moment.
        if (itemName.equals("groups")) {
            existingList = getUserToGroupsConnections(id);
        } else if (itemName.equals("organizations")) {
            existingList = getUserToOraganizationsConnections(id);
        }

        if (!Util.isEmpty(existingList)) {
            // Example: existing ["7","9"] with requested ["9","11"] removes 7, takes 9 out of the
            // requested list, and leaves ["11"] to add.
            for (String entilementId : (List<String>) existingList) {
                if (!requestedList.contains(entilementId)) {
                    // Each removal uses a new temporary item, so a failed removal is recorded on
                    // that item and not on the caller's item.
                    Item tempItem = new Item();
                    tempItem.setName(itemName);
                    tempItem.setValue(entilementId);
                    removeEntitlements(tempItem, id);
                } else {
                    requestedList.remove(entilementId);
                }
            }
        }

        // Replaces the caller's item value with only the ids still to add, so after this call the
        // item no longer holds the full requested list.
        item.setValue(requestedList);
        boolean isSuccess = addEntitlements(item, id);
        return isSuccess;
    }

    /**
     * Perform delete operation on user
     * 
     * @param  id
     * @param  options
     * @return Result
     */
    @Override
    public Result delete(String id, Map<String, Object> options) {

        Result result = new Result(Result.Status.Committed);
        String deletionType = null;
        // The deletion mode comes from the "deletionType" option; without it the delete is a soft
        // delete.
        if (!Util.isEmpty(options) && options.get("deletionType") != null) {
            deletionType = (String) options.get("deletionType");
        }
        // "Permanent Delete", in any letter case, sends two DELETE requests in order: the soft
        // delete on the user's address, then the "permanentDelete" endpoint.
        if (Util.isNotNullOrEmpty(deletionType) && "Permanent Delete".equalsIgnoreCase(deletionType)) {
            // URL for soft delete operation
            String softDeleteUrl = ZendeskUtil.getUrl("readUser", id, config);
            logger.debug(() -> "Soft delete user URL " + softDeleteUrl);
            executeDeleteUserRequest(softDeleteUrl);
            String permanenetDeletUserUrl = ZendeskUtil.getUrl("permanentDelete", id, config);
            logger.debug(() -> "Permanent delete user URL " + permanenetDeletUserUrl);
            executeDeleteUserRequest(permanenetDeletUserUrl);

        } else {
            // URL for soft delete operation
            String softDeleteUrl = ZendeskUtil.getUrl("readUser", id, config);
            logger.debug(() -> "Soft delete user URL " + softDeleteUrl);
            String response = executeDeleteUserRequest(softDeleteUrl);
            Map resource = null;
            // A soft delete counts as done only if the response contains a "user" object; without
            // one the user is reported as not found.
            resource = (Map) JsonUtil.get(response, "user");
            if (resource == null) {
                throw new ObjectNotFoundException("Resource not found", null, null);
            }
        }

        return result;
    }

    /**
     * Execute delete operation on user
     * 
     * @param  url
     * @return String
     */
    private String executeDeleteUserRequest(String url) {
        // Sends a DELETE with no body and returns the raw response so the soft delete branch can
        // check it.
        return zendeskAPIExecutor.buildAndExecute(url, null, "Delete Account", WebServicesSdkConstants.HTTP_METHOD.DELETE, null);
    }

    /**
     * Perform enable operation on user
     * 
     * @param  id
     * @param  options
     * @return Result
     */
    @Override
    public Result enable(String id, Map<String, Object> options) {
        Result result = new Result(Result.Status.Committed);
        // execute request for account enable operation
        enableDisableUser(id, "Enable Account", false);
        return result;
    }

    /**
     * Perform disable operation on user
     * 
     * @param  id
     * @param  options
     * @return Result
     */
    @Override
    public Result disable(String id, Map<String, Object> options) {
        Result result = new Result(Result.Status.Committed);
        // Disabling sets suspended to true, which processUserDetails reports as "*disabled*" on
        // later reads.
        enableDisableUser(id, "Disable Account", true);
        return result;
    }

    /**
     * Execute enable/disable operation on user
     * 
     * @param id
     * @param operation
     * @param value
     */
    private void enableDisableUser(String id, String operation, boolean value) {
        // url for enable/disable account operation
        String enableDisableUserUrl = ZendeskUtil.getUrl("readUser", id, config);
        logger.debug(() -> operation + " URL  " + enableDisableUserUrl);
        Map<String, Object> attrMap = new HashMap<String, Object>();
        Map<String, Object> userAccount = new HashMap<String, Object>();
        // Sends {"user": {"suspended": value}} with PUT to the user's address; the response is not
        // checked.
        attrMap.put("suspended", value);
        userAccount.put("user", attrMap);
        // execute request for account enable/disable operation
        zendeskAPIExecutor.buildAndExecute(enableDisableUserUrl, JsonUtil.toJson(userAccount), operation, WebServicesSdkConstants.HTTP_METHOD.PUT, null);
        return;
    }

    /**
     * Perform set password operation
     * 
     * @param  id
     * @param  newPassword
     * @param  currentPassword
     * @param  expiration
     * @param  options
     * 
     * @return Result
     */
    @Override
    public Result setPassword(String id, String newPassword, String currentPassword, Date expiration, Map<String, Object> options) {
        Result result = new Result(Result.Status.Committed);
        Map<String, Object> attrMap = new HashMap<String, Object>();
        // url for change password operation
        String userResourceUrl = ZendeskUtil.getUrl("selfChangePassword", id, config);
        logger.debug(() -> "Change password URL  " + userResourceUrl);
        // self change password
        if (currentPassword != null) {
            logger.debug(() -> "Performing self change password operation");
            attrMap.put("previous_password", currentPassword);
            attrMap.put("password", newPassword);

        } else { // admin change password
            logger.debug(() -> "Performing admin change password");
            attrMap.put("password", newPassword);
        }
        // Both cases POST to the same "selfChangePassword" endpoint. The result is Committed
        // unless the request throws.
        zendeskAPIExecutor.buildAndExecute(userResourceUrl, JsonUtil.toJson(attrMap), "Change Password", WebServicesSdkConstants.HTTP_METHOD.POST, null);
        return result;

    }

}
