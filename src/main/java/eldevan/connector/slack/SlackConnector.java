package eldevan.connector.slack;

import com.unboundid.scim.data.BaseResource;
import com.unboundid.scim.sdk.ForbiddenException;
import com.unboundid.scim.sdk.InvalidResourceException;
import com.unboundid.scim.sdk.PageParameters;
import com.unboundid.scim.sdk.RateLimitExceededException;
import com.unboundid.scim.sdk.ResourceConflictException;
import com.unboundid.scim.sdk.ResourceNotFoundException;
import com.unboundid.scim.sdk.Resources;
import com.unboundid.scim.sdk.SCIMAttribute;
import com.unboundid.scim.sdk.SCIMEndpoint;
import com.unboundid.scim.sdk.SCIMException;
import com.unboundid.scim.sdk.SCIMService;
import com.unboundid.scim.sdk.ServerErrorException;
import com.unboundid.scim.sdk.UnauthorizedException;

import connector.common.JsonUtil;
import connector.common.Util;
import connector.common.http.exception.HttpException;
import connector.common.logging.ConnectorLogger;
import connector.sdk.webservices.EndpointConfig;
import connector.sdk.webservices.ExecutionMediator;
import connector.sdk.webservices.WebServicesSdkConstants;
import connector.sdk.webservices.builder.EndpointConfigBuilder;
import connector.sdk.webservices.exception.WebServicesSdkException;

import java.net.URL;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.function.Predicate;
import java.util.function.Supplier;
import java.util.stream.Collectors;

import eldevan.AuthenticationFailedException;
import eldevan.ConnectorConfig;
import eldevan.ConnectorException;
import eldevan.Filter;
import eldevan.InvalidConfigurationException;
import eldevan.InvalidRequestException;
import eldevan.Item;
import eldevan.Log;
import eldevan.Result;
import eldevan.connector.SCIMConnector;

/**
 * Connector implementation for the Slack APIs.
 *
 */
public class SlackConnector extends SCIMConnector {

    private static final ConnectorLogger log = ConnectorLogger.getLogger(SlackConnector.class);
    /**
     * The config property for the max number of times the connector retries
     * Provisioning again and again after getting 429 error.
     */
    private static final String RATE_LIMIT_MAX_RETRY_COUNT = "rateLimitMaxRetryCount";

    /**
     * The config property for the time to wait before the connector retries
     * Provisioning again after getting 429 error.
     */
    private static final String RATE_LIMIT_RETRY_AFTER = "rateLimitRetryAfterSeconds";

    /**
     * Holds the count value to retry provisioning again in case of rate limit
     * exceeded.
     */
    private int rateLimitMaxRetryCount;

    /**
     * Holds the number of seconds in case the connector retries after getting 429
     * error.
     */
    private int rateLimitRetryAfter;

    /**
     * Pick manage channels value from the config.
     */
    private boolean manageChannels;
    /**
     * Holds the API Token passed by user.
     */
    private String apiToken;
    /**
     * Holds the number of API search results returned per page.
     */
    private int pageSize;
    /**
     * Flag to log a warning instead of failing when the channels of a user
     * cannot be read during iteration.
     */
    private boolean logWarning;
    /**
     * A flag to indicate whether to invoke channel management
     */
    private boolean skipChannelManagement;
    /**
     * A cursor points to the next page in pagination control.
     */
    private String cursor;
    /**
     * Create a cache to maintain user to channel mapping information
     */
    private Map<String, List<Object>> userTochannelMap;

    private ExecutionMediator executionMediator;

    /**
     * Creates connector object
     */
    public SlackConnector() {
        super();
        // The cache starts empty, and an empty map is what objectToMap treats as no cache.
        userTochannelMap = new HashMap<>();
    }

    /**
     * Configures underline connector based on the connectorConfig and Log file.
     *
     * @param connectorConfig
     *            The connector configuration.
     * @param log
     *            The log.
     */
    @Override
    public void configure(final ConnectorConfig connectorConfig, final Log log) {
        super.configure(connectorConfig, log);

        // Defaults are five retries and a 30 second wait when the response gives none.
        this.rateLimitMaxRetryCount = getInt(RATE_LIMIT_MAX_RETRY_COUNT, 5);
        this.rateLimitRetryAfter = getInt(RATE_LIMIT_RETRY_AFTER, 30);

        this.manageChannels = getBoolean("manageChannels");
        this.apiToken = getString("apiToken");
        this.pageSize = getInt("pageSize", 200);
    }

    /**
     * Tests connection by connecting to the SCIM API using the configured API URL
     * and API Token.
     *
     * @throws ConnectorException
     *             If the API URL or the API Token is not specified for the
     *             connector configuration or if API URL or API Token is invalid.
     */
    @Override
    public void testConnection() throws ConnectorException {

        validateConfiguration();
        SCIMService svc = createService();
        try {
            // A one-result query on the group endpoint is enough to exercise both the URL and the
            // token.
            SCIMEndpoint<?> endpoint = svc.getGroupEndpoint();
            // Perform a simple query to validate token.
            PageParameters pageParameters = new PageParameters(1, 1);
            endpoint.query(null, null, pageParameters);

            if (manageChannels) {
                testConnectionforChannelManagement();
            }
        } catch (UnauthorizedException e) {
            AuthenticationFailedException authenticationFailedException = new AuthenticationFailedException(e);
            authenticationFailedException
                .setDetailedError("Failed to authenticate provided API Token to the Slack instance.");
            authenticationFailedException.setPossibleSuggestion(
                "a) Ensure that API URL is valid. b) Ensure that API Token is valid.");
            throw authenticationFailedException;
        } catch (ForbiddenException e) {
            AuthenticationFailedException authenticationFailedException = new AuthenticationFailedException(e);
            authenticationFailedException.setDetailedError("Access denied for Slack SCIM API.");
            authenticationFailedException.setPossibleSuggestion(
                "a) Ensure that API URL is valid. b) API Token with the admin scope is required to access the SCIM API.");
            throw authenticationFailedException;
        } catch (InvalidResourceException | ResourceNotFoundException e) {
            InvalidConfigurationException invalidConfigurationException = new InvalidConfigurationException(e);
            invalidConfigurationException.setDetailedError("API URL is incorrect.");
            throw invalidConfigurationException;
        } catch (SCIMException e) {
            throw new ConnectorException("Test connection failed. " + e.getMessage());
        } catch (ConnectorException e) {
            log.error(() -> {
                return "Test connection failed. " + e.getMessage();
            });
            throw e;
        }
    }

    /**
     * Tests connection with channel operations. It will try to fetch channel data
     * with page size 1.
     *
     */
    private void testConnectionforChannelManagement() {

        // Only reachability matters, so one channel is fetched. The call also moves the shared
        // cursor field past that first channel.
        int tempPageSize = this.pageSize; //save existing pageSize
        this.pageSize = 1;
        readAllChannels();
        this.pageSize = tempPageSize;
    }

    /**
     * Creates the user account or channel with the provided attributes. It returns
     * the created user or channel attributes.
     *
     * @param id
     *            This will be a null value since we do not provide ID when
     *            provisioning a new User/ User group.
     * @param attrs
     *            A collection of attributes
     *
     * @return A Result containing user or channels attributes or error information.
     */
    @Override
    public Result create(final String id, final List<Item> attrs) {

        validateConfiguration();
        // Runs on the full attribute list, before channel items are split off.
        validateAttributes(attrs); // To validate attributes
        validateChannelManagement(); // To validate manage channel

        // Channels go through the channel API; every other object type goes through SCIM.
        if (manageChannels && objectType.equals("channel")) {
            return createChannel(attrs);
        }

        // Extract channel related items from the attribute and invoke channel
        // related operations
        List<Item> channelItems = SlackChannelUtil.getChannelItems(attrs, objectType, manageChannels);
        boolean foundChannelItems = !channelItems.isEmpty();
        if (foundChannelItems) {
            // Channel items are taken out of the caller's list so the SCIM request carries only
            // user attributes; they are applied afterwards through the channel calls. This changes
            // the list that was passed in.
            attrs.removeAll(channelItems);
        }
        // Invoke SCIM User create operation
        Result result = null;
        try {
            // objectToMap reads the user's channels unless this flag is set. It is raised around
            // the SCIM call so no channel lookup runs for a user whose channels are about to
            // change.
            skipChannelManagement = true;
            result = super.create(id, attrs);
        } catch (ConnectorException ex) {
            handleScimException(ex);
        } finally {
            skipChannelManagement = false;
        }
        // Channel changes need the id of the created user, so they are not applied when create
        // produced no result.
        if (foundChannelItems && result != null) {
            // retrieve user id from the user map
            Map<String, Object> userMap = result.getObject();
            String accountId = (String) userMap.get("id");
            // retrieve API token user id
            String apiTokenUserId = getApiTokenUserId();
            addChannelsToTheUser(channelItems, accountId, apiTokenUserId);
            // addOrRemoveChannel sets skipChannelManagement when any channel change fails. The
            // re-read is then skipped, the result keeps the create response, and the failures stay
            // on the channel items.
            if (!skipChannelManagement) {
                // Once the Channels are added to the user set read operation
                // output to the result
                result.setObject(read(accountId));
            }
        }
        return result;
    }

    /**
     * Updates a user or group. In case of channel id, the channel will be renamed
     * to the updated channel name.
     *
     * @param id
     *            User's Account ID which will be used as unique key to update user
     *            attributes.
     * @param attrs
     *            A collection of attributes to be updated.
     * @return Result A Result containing attributes or error information.
     */
    @Override
    public Result update(final String id, final List<Item> attrs) {

        validateConfiguration();
        validateChannelManagement(); // To validate manage channel

        if (manageChannels && objectType.equals("channel")) {
            return updateChannel(id, attrs);
        }

        // Extract channel related items from the attribute and invoke channel
        // related operations
        List<Item> channelItems = SlackChannelUtil.getChannelItems(attrs, objectType, manageChannels);
        boolean foundChannelItems = !channelItems.isEmpty();
        if (foundChannelItems) {
            attrs.removeAll(channelItems);
        }
        // Invoke SCIM User update operation if the attrs is not empty
        Result result = null;
        try {
            // When only channel items were given, no SCIM update is sent and a plain Committed
            // result is built below.
            if (!attrs.isEmpty()) {
                skipChannelManagement = true;
                result = super.update(id, attrs);
            }
        } catch (ConnectorException ex) {
            handleScimException(ex);
        } finally {
            skipChannelManagement = false;
        }
        if (foundChannelItems) {
            // retrieve API token user id
            String apiTokenUserId = getApiTokenUserId();
            // Adds run before removes, so an item list that both adds and removes the same channel
            // leaves the user out of it if both calls succeed.
            addChannelsToTheUser(channelItems, id, apiTokenUserId);
            removeChannelsFromTheUser(channelItems, id, apiTokenUserId);
            // result is null here when no SCIM update was needed.
            if (attrs.isEmpty() || result == null) {
                result = new Result(Result.Status.Committed);
            }
            if (!skipChannelManagement) {
                // Once the Channels are added/removed to the user set read
                // operation output to the result
                result.setObject(read(id));
            }
        }
        return result;
    }

    /**
     * Maps SCIM failures from the superclass into request errors with user-facing hints. An
     * invalid resource or a conflict becomes an InvalidRequestException; any other exception,
     * with or without a cause, is rethrown as is.
     */
    private void handleScimException(ConnectorException ex) {

        if (ex.getCause() != null) {
            if (ex.getCause() instanceof InvalidResourceException) {
                InvalidRequestException exception = new InvalidRequestException(ex);
                exception.setDetailedError("The entered attribute values are invalid. " + exception.getMessage());
                exception.setPossibleSuggestion(
                    "a) Ensure that the required mandatory attributes are provided. b) Ensure that the input data is valid and not duplicate.");
                throw exception;
            } else if (ex.getCause() instanceof ResourceConflictException) {
                InvalidRequestException exception = new InvalidRequestException(ex);
                exception.setDetailedError(
                    "The entered attribute values are in use by other resource. " + exception.getMessage());
                exception.setPossibleSuggestion(
                    "a) Ensure that the required mandatory attributes are provided. b) Ensure that the input data is valid and not duplicate.");
                throw exception;
            }
        }
        throw ex;
    }

    private void addChannelsToTheUser(final List<Item> channelItems, final String userId,
        final String apiTokenUserId) {

        // To add channels to the user
        List<Item> addItems = channelItems.stream().filter(a -> (a.getOperation().equals(Item.Operation.Add)))
            .collect(Collectors.toList());
        for (Item channelItem : addItems) {
            Object value = channelItem.getValue();
            // If the channel value is String
            if (value instanceof String) {
                String channelId = (String) value;
                addOrRemoveChannel(userId, apiTokenUserId, channelItem, channelId, Item.Operation.Add);
            } else if (value instanceof List<?>) {
                // If the channel value is List
                List<String> channelIds = (List<String>) channelItem.getValue();
                for (String channelId : channelIds) {
                    addOrRemoveChannel(userId, apiTokenUserId, channelItem, channelId, Item.Operation.Add);
                }
            }
        }
    }

    private void removeChannelsFromTheUser(final List<Item> channelItems, final String userId,
        final String apiTokenUserId) {

        // To remove channels from the user
        List<Item> removeItems = channelItems.stream().filter(a -> (a.getOperation().equals(Item.Operation.Remove)))
            .collect(Collectors.toList());
        for (Item channelItem : removeItems) {
            Object value = channelItem.getValue();
            if (value instanceof String) {
                String channelId = (String) value;
                addOrRemoveChannel(userId, apiTokenUserId, channelItem, channelId, Item.Operation.Remove);
            } else if (value instanceof List<?>) {
                List<String> channelIds = (List<String>) channelItem.getValue();
                for (String channelId : channelIds) {
                    addOrRemoveChannel(userId, apiTokenUserId, channelItem, channelId, Item.Operation.Remove);
                }
            }
        }
    }

    private void addOrRemoveChannel(final String userId, final String apiTokenUserId, final Item channelItem,
        final String channelId, final Item.Operation itemOperation) {

        try {
            if (itemOperation.equals(Item.Operation.Add)) {
                // The token owner joins or leaves the channel; any other user is invited or
                // kicked.
                if (userId.equals(apiTokenUserId)) {
                    joinChannel(channelId);
                } else {
                    inviteChannel(channelId, userId);
                }
            } else if (itemOperation.equals(Item.Operation.Remove)) {
                if (userId.equals(apiTokenUserId)) {
                    leaveChannel(channelId);
                } else {
                    kickChannel(channelId, userId);
                }
            } else {
                log.warn(() -> "Item operation not supported" + itemOperation.name());
            }
        } catch (Exception e) {
            skipChannelManagement = true;
            log.warn(() -> "Add channel with channel Id " + channelId + " for user " + userId + " failed.", e);
            Result lineItem = new Result(Result.Status.Failed);
            lineItem.add(e.getMessage());
            lineItem.setMessages(new ArrayList<String>(Collections.singletonList(e.getMessage())));
            channelItem.setResult(lineItem);
        }

    }

    /**
     * Returns iterator over user attributes or channel attributes based on
     * configuration. This allows fetching user accounts / channels in
     * pages rather then fetching the whole account or channel information at once.
     * <p>
     * In this case if the manage channel option is false and the object type is
     * channel, it will return an empty iterator.
     *
     * @return Iterator object for channel/user iteration.
     * @throws ConnectorException
     *             If an error occurs during Connection.
     */
    @Override
    public Iterator<Map<String, Object>> iterate(final Filter filter) {

        validateConfiguration();

        boolean channelObjectType = objectType.equals("channel");

        if (!manageChannels && channelObjectType) {
            //when manage channel is not enabled return empty iterator for channel aggregation
            return Collections.emptyIterator();

        } else if (manageChannels && channelObjectType) {
            // when manage channel is enabled & object type is channel/entitlement-group
            return new SlackChannelIterator(this);

        } else if (objectType.equals("account")) {
            // Makes buildUsersChannels log and continue instead of throwing when a user's channels
            // cannot be read. No code here sets it back to false, so later reads on this instance
            // also only warn.
            logWarning = true;
            //create cache to access channel users in objectToMap method
            createCache();
            return super.iterate(filter);
        } else {
            //when user type is not account & manage channel is enabled then makes no change
            //when user type is not account & manage channel is disabled then makes no change
            logWarning = true;
            return super.iterate(filter);
        }
    }

    /**
     * Enable SCIM User or channel (group). This method is overridden to skip
     * reading the user's channels while the operation runs.
     *
     * @param identity
     *            User/channel (group) unique IDs
     * @param options
     *            Map
     * @return Result
     */
    @Override
    public Result enable(final String identity, final Map<String, Object> options) {

        // objectToMap skips the channel lookup while the superclass runs, so enabling a user sends
        // no channel requests.
        skipChannelManagement = true;
        Result result;
        try {
            result = super.enable(identity, options);
        } finally {
            skipChannelManagement = false;
        }
        return result;
    }

    /**
     * Disable SCIM User or channel (group). This method is overridden to skip
     * reading the user's channels while the operation runs.
     *
     * @param identity
     *            User/channel (group) unique IDs
     * @param options
     *            Map
     * @return Result
     */
    @Override
    public Result disable(final String identity, final Map<String, Object> options) {

        skipChannelManagement = true;
        Result result;
        try {
            result = super.disable(identity, options);
        } finally {
            skipChannelManagement = false;
        }
        return result;
    }

    /**
     * Set user password. This method is overridden to skip reading the user's
     * channels while the operation runs.
     *
     * @param identity
     *            User/channel (group) unique ID
     * @param newPassword
     *            new password
     * @param currentPassword
     *            current password
     * @param expiration
     *            password expiration value
     * @param options
     *            Map
     * @return Result
     */
    @Override
    public Result setPassword(final String identity, final String newPassword, final String currentPassword,
        final Date expiration, final Map<String, Object> options) {

        skipChannelManagement = true;
        Result result;
        try {
            result = super.setPassword(identity, newPassword, currentPassword, expiration, options);
        } finally {
            skipChannelManagement = false;
        }
        return result;
    }

    /**
     * Reads user account or channel attributes. The lookup will use the object type
     * of id attribute.
     *
     * @param id
     *            User or channel id.
     * @return User or channel attributes map.
     * @throws ConnectorException
     *             If invalid id or error occurs while calling slack
     *             service.
     */
    @Override
    public Map<String, Object> read(final String id) throws ConnectorException {

        // Channel reads require manageChannels; for other types the check does nothing.
        validateChannelManagement();

        if (manageChannels && objectType.equals("channel")) {
            return readChannel(id);
        }
        return super.read(id);
    }

    private void validateConfiguration() {
        // To validate API URL
        String baseUrl = this.getString("host");
        if (Util.isEmpty(baseUrl)) {
            throw new InvalidConfigurationException("API URL is required.", null, null);
        }
        try {
            new URL(baseUrl).toURI();
        } catch (Exception e) {
            throw new InvalidConfigurationException("API URL is invalid.", null, null);
        }
        // To validate API Token
        String apiToken = getString("apiToken");
        if (Util.isEmpty(apiToken)) {
            throw new InvalidConfigurationException("API Token is required.", null, null);
        }
        // To validate page size
        int pageSize = this.getInt("pageSize", 200);
        // The page size must lie between 1 and 1000. An unset value is checked as 200.
        if (pageSize < 1 || pageSize > 1000) {
            throw new InvalidConfigurationException("The Page Size value should be in the range of 1 to 1000.", null,
                null);
        }
    }

    /**
     * Accounts need a userName of at most 21 characters and an email item whose name contains
     * "emails." and ".value"; the last such email wins. Groups need a non-null displayName, and
     * the first one found is used. Other object types are not checked.
     */
    private void validateAttributes(final List<Item> items) {

        String userName = null;
        String email = null;
        String displayName = null;

        if ("account".equals(objectType)) {
            for (Item item : items) {
                if ("userName".equals(item.getName()) && item.getValue() != null) {
                    userName = (String) item.getValue();
                }
                if (item.getName().contains("emails.")
                    && item.getName().contains(".value") && item.getValue() != null) {
                    email = (String) item.getValue();
                }
            }
            if (Util.isNullOrEmpty(userName)) {
                throw new InvalidRequestException("The Username is a mandatory parameter.");
            }
            if (userName.length() > 21) {
                throw new InvalidRequestException("The Username exceeds the maximum length of 21 characters.");
            }
            if (Util.isNullOrEmpty(email)) {
                throw new InvalidRequestException("The Work Email is a mandatory parameter.");
            }
        } else if ("group".equals(objectType)) {
            for (Item item : items) {
                if ("displayName".equals(item.getName()) && item.getValue() != null) {
                    displayName = (String) item.getValue();
                    break;
                }
            }
            if (Util.isNullOrEmpty(displayName)) {
                throw new InvalidRequestException("The Display Name is a mandatory parameter.");
            }
        }
    }

    private void validateChannelManagement() {

        boolean objectTypeCheck = objectType.equals("channel");
        if (!manageChannels && objectTypeCheck) {
            throw new InvalidConfigurationException("\"Manage Channels\" must be enabled for this operation.");
        }
    }

    /**
     * Picks the email type. An explicit "type" wins. Otherwise it takes the first of work, home
     * and other whose value, primary and secondary keys are not all present yet. For example, all
     * three work keys present with "emails.home.value" missing gives "home". With all nine keys
     * present the result is null.
     */
    @Override
    protected String getEmailsAttrType(final Map<String, Object> attrs, final Map<String, Object> attrMap,
        final String attrName) {

        String type = null;
        if (Util.isNotNullOrEmpty(Util.otos(attrs.get("type")))) {
            type = (String) attrs.get("type");
        } else {
            if (attrMap.containsKey(attrName + ".work.value")
                && attrMap.containsKey(attrName + ".work.primary.value")
                && attrMap.containsKey(attrName + ".work.secondary.value")) {

                if (attrMap.containsKey(attrName + ".home.value")
                    && attrMap.containsKey(attrName + ".home.primary.value")
                    && attrMap.containsKey(attrName + ".home.secondary.value")) {

                    if (!attrMap.containsKey(attrName + ".other.value")
                        || !attrMap.containsKey(attrName + ".other.primary.value")
                        || !attrMap.containsKey(attrName + ".other.secondary.value")) {
                        type = "other";
                    }
                } else {
                    type = "home";
                }
            } else {
                type = "work";
            }
        }
        return type;
    }

    /**
     * Same selection as for emails, with mobile as the third slot.
     */
    @Override
    protected String getPhNoAttrType(final Map<String, Object> attrs, final Map<String, Object> attrMap,
        final String attrName) {

        String type = null;
        if (Util.isNotNullOrEmpty(Util.otos(attrs.get("type")))) {
            type = (String) attrs.get("type");
        } else {
            if (attrMap.containsKey(attrName + ".work.value")
                && attrMap.containsKey(attrName + ".work.primary.value")
                && attrMap.containsKey(attrName + ".work.secondary.value")) {

                if (attrMap.containsKey(attrName + ".home.value")
                    && attrMap.containsKey(attrName + ".home.primary.value")
                    && attrMap.containsKey(attrName + ".home.secondary.value")) {

                    if (!attrMap.containsKey(attrName + ".mobile.value")
                        || !attrMap.containsKey(attrName + ".mobile.primary.value")
                        || !attrMap.containsKey(attrName + ".mobile.secondary.value")) {
                        type = "mobile";
                    }
                } else {
                    type = "home";
                }
            } else {
                type = "work";
            }
        }
        return type;
    }

    /**
     * Returns provisionable attributes using the SCIM endpoint and specified
     * resource attributes. This method handles the exception with retry in case of
     * rate limit exceeded.
     *
     * @param id
     *            Unique identifier used to get user attributes
     * @param requestedAttributes
     *            Original scim attributes
     * @return Provisionable attributes in BaseResource object
     * @throws SCIMException
     *             If error occurs while fetching the provisionable attributes
     */
    @Override
    protected BaseResource getResource(final String id, final String[] requestedAttributes) throws SCIMException {

        BaseResource object = null;
        SCIMEndpoint<BaseResource> endpoint = getEndpoint();

        // Up to rateLimitMaxRetryCount + 1 calls. Only rate-limit errors are retried, and sleep
        // rethrows after the last one. Other SCIM errors propagate at once.
        for (int count = 0; count <= rateLimitMaxRetryCount; count++) {
            try {
                object = endpoint.get(id, null, requestedAttributes);
                break;
            } catch (RateLimitExceededException e) {
                String msg = "Exceeded API rate limit while getting " + objectType + ": " + id;
                sleep(count, e, msg);
            }
        }

        return object;
    }

    /**
     * Create resource with the provided attributes using the given SCIM endpoint.
     * This method handles the exception with retry in case of rate limit exceeded.
     *
     * @param scimResource
     *            The object that contains the necessary attributes
     * @return Object that is created with the specified attributes
     * @throws SCIMException
     *             If there is an error with the scim service
     */
    @Override
    protected BaseResource createResource(final BaseResource scimResource) throws SCIMException {

        BaseResource object = null;
        SCIMEndpoint<BaseResource> endpoint = getEndpoint();

        for (int count = 0; count <= rateLimitMaxRetryCount; count++) {
            try {
                object = endpoint.create(scimResource);
                break;
            } catch (RateLimitExceededException e) {
                String msg = "Exceeded API rate limit while creating " + objectType + " resource.";
                sleep(count, e, msg);
            }
        }
        return object;
    }

    /**
     * Delete resource with the given id. This method handles the exception with
     * retry in case of rate limit exceeded.
     *
     * @param name
     *            The identity that will be used for finding the resource to be
     *            deleted
     * @throws SCIMException
     *             If there is an error with the SCIM service
     */
    @Override
    protected void deleteResource(final String name) throws SCIMException {

        validateChannelManagement();

        // Channels are archived through the channel API rather than deleted through SCIM.
        if (manageChannels && objectType.equals("channel")) {
            deleteChannel(name);
        } else {
            SCIMEndpoint<BaseResource> endpoint = getEndpoint();
            for (int count = 0; count <= rateLimitMaxRetryCount; count++) {
                try {
                    endpoint.delete(name, null);
                    break;
                } catch (RateLimitExceededException e) {
                    String msg = "Exceeded API rate limit while deleting " + objectType + " resource: " + name;
                    sleep(count, e, msg);
                }
            }
        }
    }

    /**
     * Updates resource modeling the SCIM resource specified in resourceToModify
     * using the given SCIM endpoint. This method handles the exception with retry
     * in case of rate limit exceeded.
     *
     * @param resourceToModify
     *            A Scim object representing the resource to be modified
     * @return The newly updated SCIM resource
     * @throws SCIMException
     *             If there is an error with the scim service
     */
    @Override
    protected BaseResource updateResourceByPut(final BaseResource resourceToModify) throws SCIMException {

        BaseResource object = null;
        SCIMEndpoint<BaseResource> endpoint = getEndpoint();
        String msg = null;

        for (int count = 0; count <= rateLimitMaxRetryCount; count++) {
            try {
                object = endpoint.update(resourceToModify, (String) null, (String[]) null);
                break;
            } catch (RateLimitExceededException e) {
                msg = "Exceeded API rate limit while updating " + objectType + " resource by Put method: "
                    + resourceToModify.getId();
                // A locked resource comes through the same 429 path. Only the log text differs;
                // the retry is identical.
                if (e.getMessage() != null && e.getMessage().contains("resource_locked")) {
                    msg = "Resource is locked while updating " + objectType + " resource by Put method: "
                        + resourceToModify.getId();
                }
                sleep(count, e, msg);
            }
        }
        return object;
    }

    /**
     * Updates a resource by Patch request. This method handles the exception with
     * retry in case of rate limit exceeded.
     *
     * @param id
     *            The identity that will be used for finding the resource to be
     *            modified
     * @param addAttribute
     *            The attributes that will be added using this modify resource
     *            request
     * @param deleteOnlyAttributes
     *            The attributes to be deleted
     * @return The newly updated SCIM resource
     * @throws SCIMException
     *             If there is an error with the SCIM service
     */
    @Override
    protected BaseResource updateResourceByPatch(final String id, final List<SCIMAttribute> addAttribute,
        final List<String> deleteOnlyAttributes) throws SCIMException {

        BaseResource object = null;
        SCIMEndpoint<BaseResource> endpoint = getEndpoint();
        String msg = null;

        for (int count = 0; count <= rateLimitMaxRetryCount; count++) {
            try {
                object = endpoint.update(id, null, addAttribute, deleteOnlyAttributes);
                break;
            } catch (RateLimitExceededException e) {
                msg = "Exceeded API rate limit, while updating " + objectType + " resource by Patch method: " + id;
                if (e.getMessage() != null && e.getMessage().contains("resource_locked")) {
                    msg = "Resource is locked while updating " + objectType + " by Patch method: " + id;
                }
                sleep(count, e, msg);
            }
        }
        return object;
    }

    /**
     * Queries resources by a given attribute value using SCIM search API. This
     * method handles the exception with retry in case of rate limit exceeded.
     *
     * @param endpoint
     *            The SCIM endpoint using which resources is to be queried
     * @param filterQuery
     *            The query to be used for finding the resources
     * @param pageParameters
     *            The page parameters for query pagination
     * @param requestedAttributes
     *            requested attributes to be returned
     * @return A List of Scim Resource objects
     * @throws SCIMException
     *             If there is an error with the scim service
     */
    @Override
    protected Resources<?> queryResource(final SCIMEndpoint<?> endpoint, final String filterQuery,
        final PageParameters pageParameters, final String... requestedAttributes) throws SCIMException {

        Resources<?> object = null;

        for (int count = 0; count <= rateLimitMaxRetryCount; count++) {
            try {
                object = endpoint.query(filterQuery, null, pageParameters, requestedAttributes);
                break;
            } catch (RateLimitExceededException e) {
                String msg = "Exceeded API rate limit while querying resources";
                if (pageParameters != null) {
                    msg += ". The Page Size parameter start index: " + pageParameters.getStartIndex();
                }
                sleep(count, e, msg);
            }
        }
        return object;
    }

    /**
     * Shared back-off for the SCIM retry loops. The caller's loop runs for count 0 to
     * rateLimitMaxRetryCount inclusive, and on the last count this rethrows the original 429
     * instead of sleeping. With the default of 5 that is at most six calls and five waits. A
     * Retry-After of zero or less falls back to the configured wait, default 30 seconds, so the
     * default worst case waits 150 seconds before failing.
     */
    private void sleep(final int count, final RateLimitExceededException e, final String message)
        throws SCIMException {

        if (count == rateLimitMaxRetryCount) {
            throw e;
        }

        int retryAfterSeconds = e.getRetryAfter();
        retryAfterSeconds = retryAfterSeconds > 0 ? retryAfterSeconds : rateLimitRetryAfter;
        final int retryAfter = retryAfterSeconds;
        log.warn(
            () -> message + ". Retry count: " + (count + 1) + ". Retrying after: " + retryAfter + " seconds.");
        try {
            // Converts seconds to milliseconds, e.g. 30 becomes 30000. An interrupt restores the
            // thread's flag and ends the retries.
            Thread.sleep(retryAfterSeconds * 1000);
        } catch (InterruptedException ie) {
            Thread.currentThread().interrupt();
            throw new ConnectorException(ie);
        }
    }

    /**
     * Only connection refusals, found by "java.net.connectexception" in the exception text, and
     * rate limits become Retry results. Every other SCIM error is thrown as a ConnectorException.
     */
    @Override
    protected Result handleProvisionException(final SCIMException e) {

        /* connection failures and rate limits are marked for retry */
        Result result = null;
        if (e instanceof ServerErrorException) {
            String errorMsg = e.toString();
            if (errorMsg != null && errorMsg.toLowerCase().contains("java.net.connectexception")) {
                result = new Result();
                result.setStatus(Result.Status.Retry);
                result.add(e);
            }
        } else if (e instanceof RateLimitExceededException) {
            result = new Result();
            result.setStatus(Result.Status.Retry);
            result.add(e);
            log.warn(() -> {
                return "Retrying for status code: " + e.getStatusCode();
            });
        }

        if (result == null) {
            throw new ConnectorException(e);
        }

        return result;
    }

    /**
     * Converts a BaseResource object into a regular java map object.
     *
     * This method is overridden to add new property for user channel mapping.
     *
     * @param object
     *            BaseResource object to be converted.
     * @return Java Map object.
     */
    @Override
    protected Map<String, Object> objectToMap(final BaseResource object) {

        Map<String, Object> objectMap = super.objectToMap(object);
        // checking if object is account and manage channels property is true
        // then will process the request
        Supplier<Boolean> accountObjectType = () -> objectType.equals("account");
        // Only accounts get channels, and only when channel management is on and no provisioning
        // call has suppressed the lookup.
        if (manageChannels && !skipChannelManagement && accountObjectType.get()) {
            String accountId = (String) objectMap.get("id");
            // without a cache the channels of the user are read from the
            // application
            if (userTochannelMap.isEmpty()) {
                buildUsersChannels(objectMap, accountId);
            } else { // this process will be used when the cache is populated
                List<Object> channels = userTochannelMap.get(accountId);
                if (!Util.isEmpty(channels)) {
                    log.diag(() -> {
                        return "User with id " + accountId + " is having channels: " + channels;
                    });
                    objectMap.put("channels", channels);
                }
            }
        }
        return objectMap;
    }

    /**
     * Reads all channels which are associated with the user and fetch with the
     * application and assign to the user.
     *
     * @param objectMap user attributes map
     * @param accountId - user identifier
     */
    private void buildUsersChannels(final Map<String, Object> objectMap, final String accountId) {
        // this is a process when we know that user id is not present in cache
        try {
            // Until iterate has set logWarning, a failure here is rethrown; after that it is only
            // logged.
            List<String> channels = readChannelsByOperation("readUsersChannels", accountId);
            if (!channels.isEmpty()) {
                objectMap.put("channels", channels);
            }
        } catch (ConnectorException e) {
            Supplier<String> message = () -> {
                return "Failed to fetch channel for account id: ";
            };
            if (!logWarning) {
                log.error(() -> message.get() + accountId, e);
                throw e;
            }
            log.warn(() -> message.get() + accountId + " " + e.getMessage());
        }
    }

    /**
     * Creates cache of user and associated channels from the slack application.
     */
    private void createCache() {

        // The disableChannelCaching setting turns caching off, and users are then read one by one
        // in objectToMap.
        if (manageChannels && !config.getBoolean("disableChannelCaching")) {
            try {
                //read all the channel present on slack
                List<String> channelList = readChannelsByOperation("readAllChannels", null);
                //fetch user associated with the channel
                log.debug(() -> "Number of channel present on slack " + channelList.size() + ", Channel List " + channelList);
                channelList.forEach(this::buildUserToChannelCache);
            } catch (Exception e) {
                log.warn(() -> "Failed to create channel cache. Skipping channel cache creation. " + e.getMessage());
                // A partly built cache is discarded, so objectToMap falls back to per-user reads
                // instead of using incomplete data.
                userTochannelMap = new HashMap<>(); //initializes with the empty map to verify the cache
            }
        }
    }

    /**
     * Create channel to user dictionary which holds all users associated with the
     * channel.
     *
     * @param channelId - channel Id
     */
    private void buildUserToChannelCache(final String channelId) {
        // get the member associated with the channel
        log.debug(() -> "Retrieving members of channel: " + channelId);
        // Each channel costs at least one request, paged by cursor. A member of several channels
        // collects all of their ids.
        List<Object> userList = getChannelMembers(channelId);
        //  move based on the response of fetched channel members
        for (Object user : userList) {
            String memberId = (String) user;
            // this will receive member list & cache user attached channels
            List<Object> userChannels = userTochannelMap.get(memberId);
            // check if we had the member in the map
            if (userChannels != null) {
                userChannels.add(channelId);
                userTochannelMap.put(memberId, userChannels);
            } else {
                List<Object> channelList = new ArrayList<>();
                channelList.add(channelId);
                userTochannelMap.put(memberId, channelList);
            }
        }
    }

    /**
     * The operation differs based on the parameter which will be used whether
     * read all channels or channels/groups which will be associated to the user.
     * Operation will read the channels/groups associated and filters and prepare
     * result.
     *
     * @param channelOperation represents channel/group operation
     * @param accountId        in case of user when provided will be considered
     *                         to as user identifier
     * @return ids of the read channels
     */
    private List<String> readChannelsByOperation(final String channelOperation, final String accountId) {
        //created list
        List<Map<String, Object>> channelList = new ArrayList<>();
        // For readAllChannels only channels with num_members above zero are kept, since an empty
        // channel adds nothing to the user cache. The num_members value must be an integer in the
        // response.
        EndpointConfig endpointConfig;
        // A local cursor, separate from the field used by readAllChannels, so building the cache
        // does not move the channel iteration's paging.
        String cursor = null;
        // run loop on existing page
        boolean nextCursor = true;
        while (nextCursor) {
            endpointConfig = processAndGetEndpointConfig(channelOperation, null, "Account Aggregation",
                WebServicesSdkConstants.HTTP_METHOD.GET, cursor, accountId);
            String response = endpointConfig.getRawResponse().getResponse();
            cursor = JsonUtil.getAsString(response, "response_metadata.next_cursor");
            List<Map<String, Object>> pageList = (List) JsonUtil.getAsList(response, "channels");
            // A page with no channels but a further cursor is skipped and the next page fetched.
            // The loop ends only when the cursor comes back empty.
            if (Util.isEmpty(pageList) && !Util.isEmpty(cursor)) {
                continue;
            }
            nextCursor = !Util.isEmpty(cursor);
            channelList.addAll(pageList);
        }
        // when reading all channels keep only those having members
        Predicate<Map<String, Object>> hasMembers = channelOperation.equals("readAllChannels")
            ? b -> ((Integer) b.get("num_members")) > 0
            : b -> true;
        // map the response based on the operation performed and process accordingly
        List<String> channelFilter = channelList.stream()
            .filter(hasMembers)
            .map(b -> (String) b.get("id"))
            .collect(Collectors.toList());
        //return the result
        return channelFilter;
    }

    /**
     * To fetch all users associated to the channel/group, responded data in the
     * iterative call will updated to a list which will be processed once process is
     * completed. The id of the channel/group will be considered as an indicator to
     * fetch all users associated.
     *
     * @param channelId represents channel/group Id
     * @return return list of users associated to the channel or group
     */
    private List<Object> getChannelMembers(final String channelId) {

        EndpointConfig endpointConfig;
        boolean nextCursor = true;
        String cursor = null;
        List<Object> userList = new ArrayList<>();

        // Follows next_cursor until it comes back empty, keeping every member from every page.
        while (nextCursor) {
            endpointConfig = processAndGetEndpointConfig("getChannelMembers", null, "Account Aggregation",
                WebServicesSdkConstants.HTTP_METHOD.GET, cursor, channelId);
            String response = endpointConfig.getRawResponse().getResponse();
            List<Object> pageUserList = JsonUtil.getAsList(response, "members");
            userList.addAll(pageUserList);
            cursor = JsonUtil.getAsString(response, "response_metadata.next_cursor");
            nextCursor = !Util.isEmpty(cursor);
        }
        return userList;
    }

    /**
     * The process is to read all the channel and group available and have respond
     * processed and create & allocate a map, those these individual maps will
     * handle each attribute present in response individually if have any channel or
     * group available with slack.
     *
     * @return Returns list of channels(maps) associated with application
     */
    List<Map<String, Object>> readAllChannels() {

        // Reads a single page, starting at the shared cursor field and leaving the next cursor
        // there. Successive calls walk the pages, and getCursor shows where the next call will
        // start. An empty page returns an empty list.
        EndpointConfig endpointConfig = null;
        endpointConfig = processAndGetEndpointConfig("readAllChannels", null, "Group Aggregation",
            WebServicesSdkConstants.HTTP_METHOD.GET, cursor, null);
        String response = endpointConfig.getRawResponse().getResponse();
        List<Map<String, Object>> channelList = (List) JsonUtil.getAsList(response, "channels");
        //hold the value to point next value
        cursor = JsonUtil.getAsString(response, "response_metadata.next_cursor");
        // process the whole response and prepare result
        if (Util.isEmpty(channelList)) {
            return Collections.emptyList();
        } else {
            return channelList.stream()
                .map(SlackChannelUtil::getChannelResource)
                .collect(Collectors.toList());
        }
    }

    /**
     * This method will fetch the channel information which is attached with the
     * application and convert it to the channel resource.
     *
     * @param id representation of channel we considered as a member attribute
     * @return received response of channel/group information
     */
    private Map<String, Object> readChannel(final String id) {

        log.debug(() -> {
            return "Fetching channel information for channel id :" + id;
        });
        EndpointConfig endpointConfig;
        endpointConfig = processAndGetEndpointConfig("readChannel", null, "Get Object-Group",
            WebServicesSdkConstants.HTTP_METHOD.GET, null, id);
        String response = endpointConfig.getRawResponse().getResponse();
        Map<String, Object> jsonResource = (Map<String, Object>) JsonUtil.get(response, "channel");
        return SlackChannelUtil.getChannelResource(jsonResource);
    }

    /**
     * Creates a channel and returns it as a channel map. Once created, if the
     * creator is not to be included, the creator leaves the channel.
     *
     * @param attrs represents the attributes that will be used to create and used
     *              to check and processed.
     * @return returns the result map that will be responsible for monitoring and
     * govern the result of the operation
     */
    private Result createChannel(final List<Item> attrs) {

        String channelName = SlackChannelUtil.fetchChannelName(attrs);
        log.debug(() -> "Creating a channel with name :" + channelName);
        String body;
        body = SlackChannelUtil.prepareJsonBody("createChannel", channelName, null);
        EndpointConfig endpointConfig;
        endpointConfig = processAndGetEndpointConfig("createChannel", body, "Add Entitlement",
            WebServicesSdkConstants.HTTP_METHOD.POST, null, null);
        String response = endpointConfig.getRawResponse().getResponse();
        String cId = JsonUtil.getAsString(response, "channel.id");
        // Unless the creator is to be included, the token owner leaves the new channel right after
        // creating it.
        if (!SlackChannelUtil.includeCreator(attrs)) {
            leaveChannel(cId);
        }
        Result result = new Result(Result.Status.Committed);
        // The channel is read back so the result carries its stored attributes, including any
        // change from the leave above.
        result.setObject(readChannel(cId));
        return result;
    }

    /**
     * Once the channels is create we could rename the channel which will be
     * indicated with the channel id and name which will be the value that needs to
     * be updated. This action shall be successful based on the fact that the name
     * of the channel is not in use by others.
     *
     * @param id    signifies the channel id which will be used to find the channel
     *              to the renamed.
     * @param attrs name of channel that needs to be updated.
     * @return updated and process response of channel Map.
     */
    private Result updateChannel(final String id, final List<Item> attrs) {

        String channelName = SlackChannelUtil.fetchChannelName(attrs);
        log.debug(() -> "Renaming a channel with name :" + channelName);
        String body;
        body = SlackChannelUtil.prepareJsonBody("updateChannel", channelName, id);
        processAndGetEndpointConfig("updateChannel", body, "Update Channel", WebServicesSdkConstants.HTTP_METHOD.POST,
            null, null);
        Result result = new Result(Result.Status.Committed);
        // Only the name is changed; the result is read back after the rename.
        result.setObject(readChannel(id));
        return result;
    }

    /**
     * To delete a Channel or group from the application.
     *
     * @param channelId represents the channel to success fully delete from the
     *                  system.
     */
    private void deleteChannel(final String channelId) {

        String body;
        body = SlackChannelUtil.prepareJsonBody("archiveChannel", null, channelId);
        processAndGetEndpointConfig("archiveChannel", body, "Delete Channel", WebServicesSdkConstants.HTTP_METHOD.POST,
            null, null);
    }

    private void joinChannel(final String channelId) {

        String body;
        body = SlackChannelUtil.prepareJsonBody("joinChannel", null, channelId);
        processAndGetEndpointConfig("joinChannel", body, "Join Channel", WebServicesSdkConstants.HTTP_METHOD.POST,
            null, null);
    }

    private void leaveChannel(final String channelId) {

        String body;
        body = SlackChannelUtil.prepareJsonBody("leaveChannel", null, channelId);
        processAndGetEndpointConfig("leaveChannel", body, "Leave Channel", WebServicesSdkConstants.HTTP_METHOD.POST,
            null, null);
    }

    private void inviteChannel(final String channelId, final String userId) {

        String body;
        body = SlackChannelUtil.prepareJsonBody("inviteChannel", userId, channelId);
        processAndGetEndpointConfig("inviteChannel", body, "Invite Channel", WebServicesSdkConstants.HTTP_METHOD.POST,
            null, null);
    }

    private void kickChannel(final String channelId, final String userId) {

        String body;
        body = SlackChannelUtil.prepareJsonBody("kickChannel", userId, channelId);
        processAndGetEndpointConfig("kickChannel", body, "Kick Channel", WebServicesSdkConstants.HTTP_METHOD.POST,
            null, null);
    }

    /**
     * Runs an already built endpoint configuration with up to rateLimitMaxRetryCount + 1 attempts.
     * Only a WebServicesSdkException caused by an HttpException goes to handleHttpException. Any
     * other failure is wrapped and thrown on the first attempt without a retry. The mediator is
     * created once and reused until close.
     */
    private void execute(final EndpointConfig endpointConfig) {

        if (executionMediator == null) {
            executionMediator = new ExecutionMediator(Collections.emptyMap());
        }
        for (int i = 0; i <= rateLimitMaxRetryCount; i++) {
            try {
                executionMediator.processEndpoint(endpointConfig, null, null);
                break;
            } catch (WebServicesSdkException wse) {
                if (wse.getCause() instanceof HttpException) {
                    handleHttpException(endpointConfig, i, wse);
                } else {
                    throw new ConnectorException(wse);
                }
            } catch (Exception ex) {
                throw new ConnectorException(ex);
            }
        }
    }

    /**
     * A 429 sleeps and returns, so the loop in execute tries again. Other HTTP codes are handed to
     * SlackChannelUtil.convertToConnException.
     */
    private void handleHttpException(final EndpointConfig endpointConfig, final int i,
        final WebServicesSdkException wse) {

        HttpException httpException = ((HttpException) wse.getCause());
        int code = httpException.getErrorCode();
        if (code == SlackChannelUtil.RATE_LIMIT_ERROR_CODE) {
            Supplier<String> message = () -> {
                return "Exceeded API rate limit while performing " + endpointConfig.getOperationType();
            };
            handleRateLimitForChannel(i, httpException, message);
        } else {
            SlackChannelUtil.convertToConnException(wse);
        }
    }

    /**
     * Back-off for the channel REST calls. It mirrors sleep but takes the wait from the
     * "retry-after" response header. On the final count it throws an InvalidRequestException
     * instead of the HTTP error, so callers see a generic limit message rather than the 429
     * itself.
     */
    private void handleRateLimitForChannel(final int count, final HttpException e,
        final Supplier<String> message) {

        if (count == rateLimitMaxRetryCount) {
            throw new InvalidRequestException("Transaction has reached it's limit. Try again after sometime.");
        }

        Map<String, String> headerMap = e.getResponseHeaders();
        // A header value, when present, must parse as an integer; a missing header, or zero or
        // less, uses rateLimitRetryAfter instead.
        String retryAfterHeader = headerMap == null ? null : headerMap.get("retry-after");
        int retryAfterInSeconds = retryAfterHeader == null ? 0 : Integer.parseInt(retryAfterHeader);
        final int retryAfterInSecondsFinal = retryAfterInSeconds > 0 ? retryAfterInSeconds : rateLimitRetryAfter;

        log.warn(() -> {
            return message.get() + ". Retry count: " + (count + 1) + ". Retrying after: "
                + retryAfterInSecondsFinal + " seconds.";
        });
        try {
            Thread.sleep(retryAfterInSecondsFinal * 1000);
        } catch (InterruptedException ie) {
            Thread.currentThread().interrupt();
            throw new ConnectorException(ie);
        }
    }

    /**
     * To retrieve the ID of the user the API token belongs to. It is used to
     * decide whether that user joins/leaves a channel or another user is
     * invited/kicked.
     *
     * @return returns the user id represented as a string.
     */
    private String getApiTokenUserId() {
        EndpointConfig endpointConfig;
        endpointConfig = processAndGetEndpointConfig("authTest", null, "Auth Test Channel",
            WebServicesSdkConstants.HTTP_METHOD.POST, null, null);
        String response = endpointConfig.getRawResponse().getResponse();
        return JsonUtil.getAsString(response, "user_id");
    }

    private EndpointConfig processAndGetEndpointConfig(final String channelOperation, final String body,
        final String sdkOperation, final WebServicesSdkConstants.HTTP_METHOD httpMethod, final String nextCursor,
        final String objectId) {

        // fetch the Rest url.
        String url;
        url = SlackChannelUtil.getUrl(channelOperation, objectId, nextCursor);
        // build the endpoint required to connect to the application request.
        EndpointConfigBuilder endpointConfigBuilder = new EndpointConfigBuilder(sdkOperation, sdkOperation).url(url)
            .httpMethod(httpMethod)
            .headers(SlackChannelUtil.prepareHeaders(apiToken))
            .body(body)
            .authenticationProvider(SlackChannelUtil.getAuthenticationProvider(apiToken))
            .possibleHttpErrorMessages(SlackChannelUtil.POSSIBLE_ERROR);
        // add pagination settings for paging operations
        if (SlackChannelUtil.PAGING_OPERATIONS.contains(channelOperation)) {
            // Cursor pagination settings and the page size apply only to operations listed in
            // PAGING_OPERATIONS.
            endpointConfigBuilder =
                endpointConfigBuilder.paginationSteps(SlackChannelUtil.PAGINATION_STEPS)
                    .pageSize(pageSize);
        }

        EndpointConfig endpointConfig = endpointConfigBuilder.build();
        // The request runs here, so every caller gets an endpoint that already holds its response.
        execute(endpointConfig);
        return endpointConfig;
    }

    String getCursor() {

        return cursor;
    }

    @Override
    public void close() {
        // The mediator exists only once a channel request has run.
        if (executionMediator != null) {
            executionMediator.close();
        }
    }
}
