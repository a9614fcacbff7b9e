/*
 * Static helpers for a Slack conversations connector. They build Slack Web API URLs, headers and
 * JSON bodies from an operation name, turn SDK HTTP failures into connector exception types by
 * finding Slack error codes in the message text, and flatten channel JSON into a resource map. The
 * operation-name constants drive both getUrl and prepareJsonBody. PAGING_OPERATIONS marks the
 * operations whose URLs take a cursor, and PAGINATION_STEPS says how a cursor from a response is
 * added to the next URL. The item helpers read or filter the request's Item list, and
 * getChannelItems also edits that list. All shared state is static final, set once in static
 * initializers.
 */
package eldevan.connector.slack;

import connector.common.JsonUtil;
import connector.common.Util;
import connector.common.http.exception.HttpException;
import connector.sdk.webservices.auth.impl.ApiTokenAuthentication;
import connector.sdk.webservices.exception.WebServicesSdkException;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.time.Instant;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TimeZone;
import java.util.stream.Collectors;

import eldevan.ConnectorException;
import eldevan.InvalidConfigurationException;
import eldevan.InvalidRequestException;
import eldevan.InvalidResponseException;
import eldevan.Item;
import eldevan.ObjectNotFoundException;
import eldevan.Result;
import eldevan.TimeoutException;

public class SlackChannelUtil {
    static final String MANAGE_CHANNELS = "manageChannels";
    static final String CHANNELS = "channels";
    static final String MEMBERS = "members";

    /**
     * Operation keys. Every one is accepted by getUrl; the create, update, archive, leave, join,
     * invite and kick keys are also accepted by prepareJsonBody, which rejects the rest.
     */
    static final String READ_USERS_CHANNELS = "readUsersChannels";
    static final String READ_ALL_CHANNELS = "readAllChannels";
    static final String READ_CHANNEL = "readChannel";
    static final String CREATE_CHANNEL = "createChannel";
    static final String UPDATE_CHANNEL = "updateChannel";
    static final String ARCHIVE_CHANNEL = "archiveChannel";
    static final String LEAVE_CHANNEL = "leaveChannel";
    static final String JOIN_CHANNEL = "joinChannel";
    static final String INVITE_CHANNEL = "inviteChannel";
    static final String KICK_CHANNEL = "kickChannel";
    static final String AUTH_TEST = "authTest";
    /**
     * Dotted path to the pagination cursor in a response, the same field that the PAGINATION_STEPS
     * expressions read.
     */
    static final String NEXT_CURSOR = "response_metadata.next_cursor";
    /**
     * Response header name and HTTP status that go with Slack rate limiting.
     */
    static final String RETRY_AFTER = "retry-after";
    static final int RATE_LIMIT_ERROR_CODE = 429;
    private static final String API_TOKEN = "apiToken";
    static final String OBJECT_TYPE_CHANNEL = "channel";
    static final String GET_CHANNEL_MEMBERS = "getChannelMembers";
    static final List<String> PAGINATION_STEPS;

    private static final String ID = "id";
    private static final String NAME = "name";
    private static final String CHANNEL_TYPE = "channel_type";
    private static final String CREATED = "created";
    private static final String CREATOR = "creator";
    static final String NUM_MEMBERS = "num_members";

    /**
     * Pattern of month/day/year, 24-hour clock with an AM/PM marker, then zone; parseToDate
     * applies it in UTC.
     */
    private static final String DATETIME_FORMAT = "MM/dd/yyyy HH:mm:ss aa z";
    private static final String UTC_TIMEZONE = "UTC";

    static {
        // Two step expressions kept as text: stop when the response has no next_cursor, otherwise
        // add "&cursor=" plus that cursor to the endpoint URL. The order matters, because the stop
        // check must run before the append.
        PAGINATION_STEPS = Arrays.asList("TERMINATE_IF $response.response_metadata.next_cursor$ == NULL",
                "$endpoint.url$ = $endpoint.url$ + \"&cursor=\" + $response.response_metadata.next_cursor$");
    }

    /**
     * Returns a new mutable map on each call, so callers may add headers without touching other
     * requests. The token is sent as a Bearer credential.
     */
    static Map<String, String> prepareHeaders(String apiToken) {
        Map<String, String> headers = new HashMap<>();
        headers.put("Accept", "application/json");
        headers.put("Content-Type", "application/json");
        headers.put("Authorization", "Bearer " + apiToken);
        return headers;
    }

    /**
     * Slack can report a failure inside a successful HTTP response by setting ok to false, so a
     * body containing this fragment counts as an error. The set holds exactly one fragment and
     * cannot be changed.
     */
    static final Set<String> POSSIBLE_ERROR;

    static {
        POSSIBLE_ERROR = Collections.unmodifiableSet(new HashSet<>(
                Collections.singletonList("\"ok\":false")));
    }

    /**
     * The token is stored in the attribute map under the "apiToken" key, and the second
     * constructor argument is passed as null.
     */
    static ApiTokenAuthentication getAuthenticationProvider(String apiToken) {
        return new ApiTokenAuthentication(prepareApplicationAttributes(apiToken), null);
    }

    private static Map<String, Object> prepareApplicationAttributes(String apiToken) {
        Map<String, Object> appAttributes = new HashMap<>();
        appAttributes.put(API_TOKEN, apiToken);
        return appAttributes;
    }

    /**
     * Builds the full endpoint URL. The $limit$ placeholder is left for later substitution.
     * objectId and nextCursor are joined in without encoding, and only the three paging reads and
     * READ_CHANNEL use them. For example, READ_ALL_CHANNELS with cursor "abc" gives the base plus
     * conversations.list?limit=$limit$&exclude_archived=true&cursor=abc. An empty or absent cursor
     * leaves the cursor parameter off. An unknown operation throws UnsupportedOperationException.
     */
    public static String getUrl(String operation, String objectId, String nextCursor) {
        String baseUrl = "https://slack.com/api/";
        switch (operation) {
            case READ_USERS_CHANNELS:
                // objectId is the user whose conversations are listed, and archived channels are
                // excluded.
                String userChannelBaseUrl = "users.conversations?limit=$limit$&user=" + objectId + "&exclude_archived=true";
                if (Util.isEmpty(nextCursor)) {
                    return baseUrl + userChannelBaseUrl;
                } else {
                    return baseUrl + userChannelBaseUrl + "&cursor=" + nextCursor;
                }

            case READ_ALL_CHANNELS:
                String channelBaseUrl = "conversations.list?limit=$limit$&exclude_archived=true";
                if (Util.isEmpty(nextCursor)) {
                    return baseUrl + channelBaseUrl;
                } else {
                    return baseUrl + channelBaseUrl + "&cursor=" + nextCursor;
                }
            case READ_CHANNEL:
                // include_num_members makes Slack return the member count that getChannelResource
                // copies under NUM_MEMBERS.
                return baseUrl + "conversations.info?channel=" +
                        objectId + "&include_num_members=true";

            case CREATE_CHANNEL:
                return baseUrl + "conversations.create";
            case UPDATE_CHANNEL:
                return baseUrl + "conversations.rename";
            case ARCHIVE_CHANNEL:
                return baseUrl + "conversations.archive";
            case LEAVE_CHANNEL:
                return baseUrl + "conversations.leave";
            case JOIN_CHANNEL:
                return baseUrl + "conversations.join";
            case INVITE_CHANNEL:
                return baseUrl + "conversations.invite";
            case KICK_CHANNEL:
                return baseUrl + "conversations.kick";
            case AUTH_TEST:
                return baseUrl + "auth.test";
            case SlackChannelUtil.GET_CHANNEL_MEMBERS:
                // objectId is the channel here, and this URL has no exclude_archived filter.
                String channelMemberBaseUrl = "conversations.members?limit=$limit$&channel=" + objectId;
                if (!Util.isEmpty(nextCursor)) {
                    return baseUrl + channelMemberBaseUrl + "&cursor=" + nextCursor;
                } else {
                    return baseUrl + channelMemberBaseUrl;
                }
            default:
                throw new UnsupportedOperationException("Unknown channel operation " + operation);

        }
    }

    /**
     * The three operations whose getUrl branch accepts a cursor; the other operations ignore
     * nextCursor.
     */
    static final Set<String> PAGING_OPERATIONS;

    static {
        PAGING_OPERATIONS = Collections.unmodifiableSet(new HashSet<>(Arrays.asList(
                GET_CHANNEL_MEMBERS, READ_ALL_CHANNELS, READ_USERS_CHANNELS
        )));
    }

    /**
     * Never returns normally: each branch throws. The cause of sdkException is cast to
     * HttpException, so it must be one. The checks are substring matches tried top to bottom and
     * the first match wins, so a message holding several codes maps to the earliest one. New codes
     * must be placed before any broader code they contain. Missing-scope, authorization,
     * revoked-token and wrong-token-type codes become configuration errors, channel_not_found
     * becomes not-found, service_unavailable becomes an invalid response, request_timeout becomes
     * a timeout, and other listed codes become request errors.
     */
    static void convertToConnException(WebServicesSdkException sdkException) {

        HttpException httpException = (HttpException) sdkException.getCause();
        String httpMessage = httpException.getMessage();

        if (httpMessage.contains("missing_scope")) {

            InvalidConfigurationException ex = new InvalidConfigurationException(sdkException);
            ex.setDetailedError("The token used is not granted the specific scope permissions required to complete this request. " + httpMessage);
            ex.setPossibleSuggestion("Ensure that the token has the required scope and permissions.");
            throw ex;
        } else if (httpMessage.contains("not_authorized")) {
            InvalidConfigurationException ex = new InvalidConfigurationException(sdkException);
            ex.setDetailedError("Caller cannot rename this channel. " + httpMessage);
            ex.setPossibleSuggestion("Ensure that the user has required permissions.");
            throw ex;
        } else if (httpMessage.contains("token_revoked") || httpMessage.contains("account_inactive")) {
            InvalidConfigurationException ex = new InvalidConfigurationException(sdkException);
            ex.setDetailedError("Authentication token is for a deleted user or workspace or the app has been removed. " + httpMessage);
            ex.setPossibleSuggestion("Ensure that the token and account associated with the token is valid.");
            throw ex;
        } else if (httpMessage.contains("channel_not_found")) {
            ObjectNotFoundException ex = new ObjectNotFoundException(sdkException);
            ex.setDetailedError("Value passed for channel was invalid. " + httpMessage);
            ex.setPossibleSuggestion("Ensure that the channel exists.");
            throw ex;
        } else if (httpMessage.contains("restricted_action")) {
            InvalidRequestException ex = new InvalidRequestException(sdkException);
            ex.setDetailedError("A team preference prevents the authenticated user from creating channels. " + httpMessage);
            ex.setPossibleSuggestion("Ensure that the user has required permissions.");
            throw ex;
        } else if (httpMessage.contains("already_archived")) {
            InvalidRequestException ex = new InvalidRequestException(sdkException);
            ex.setDetailedError("Channel has already been archived. " + httpMessage);
            ex.setPossibleSuggestion("Channel does not exist and it cannot be deleted.");
            throw ex;
        } else if (httpMessage.contains("is_archived")) {
            InvalidRequestException ex = new InvalidRequestException(sdkException);
            ex.setDetailedError("Channel has been archived. " + httpMessage);
            ex.setPossibleSuggestion("Specified operation cannot be performed for archived channel.");
            throw ex;
        } else if (httpMessage.contains("cant_archive_general")) {
            InvalidRequestException ex = new InvalidRequestException(sdkException);
            ex.setDetailedError("You cannot archive the general channel. " + httpMessage);
            ex.setPossibleSuggestion("Channel cannot be deleted.");
            throw ex;
        } else if (httpMessage.contains("name_taken")) {
            InvalidRequestException ex = new InvalidRequestException(sdkException);
            ex.setDetailedError("A channel cannot be created with the given name. " + httpMessage);
            ex.setPossibleSuggestion("Channel name already exists.");
            throw ex;
        } else if (httpMessage.contains("invalid_name_specials")) {
            InvalidRequestException ex = new InvalidRequestException(sdkException);
            ex.setDetailedError("Value passed for name contained unallowed special characters or upper case characters. " + httpMessage);
            ex.setPossibleSuggestion("Channel name can only contain lowercase letters, numbers, hyphens, and underscores.");
            throw ex;
        } else if (httpMessage.contains("invalid_name_maxlength")) {
            InvalidRequestException ex = new InvalidRequestException(sdkException);
            ex.setDetailedError("Value passed for name exceeded max length. " + httpMessage);
            ex.setPossibleSuggestion("Channel name cannot exceed maximum limit of 80 characters.");
            throw ex;
        } else if (httpMessage.contains("invalid_name_punctuation")) {
            InvalidRequestException ex = new InvalidRequestException(sdkException);
            ex.setDetailedError("Value passed for name contained only punctuation. " + httpMessage);
            ex.setPossibleSuggestion("Channel name can only contain lowercase letters, numbers, hyphens, and underscores.");
            throw ex;
        } else if (httpMessage.contains("invalid_name_required")) {
            InvalidRequestException ex = new InvalidRequestException(sdkException);
            ex.setDetailedError("Value passed for name was empty. " + httpMessage);
            ex.setPossibleSuggestion("Channel name is required.");
            throw ex;
        } else if (httpMessage.contains("invalid_name")) {
            InvalidRequestException ex = new InvalidRequestException(sdkException);
            ex.setDetailedError("Value passed for name was invalid. " + httpMessage);
            ex.setPossibleSuggestion("Ensure that the entered name is correct.");
            throw ex;
        } else if (httpMessage.contains("not_allowed_token_type")) {
            InvalidConfigurationException ex = new InvalidConfigurationException(sdkException);
            ex.setDetailedError("The token type used in this request is not allowed. " + httpMessage);
            ex.setPossibleSuggestion("Enter valid token type.");
            throw ex;
        } else if (httpMessage.contains("already_in_channel")) {
            InvalidRequestException ex = new InvalidRequestException(sdkException);
            ex.setDetailedError("Invited user is already in the channel. " + httpMessage);
            ex.setPossibleSuggestion("User account already exists in channel and it cannot be added.");
            throw ex;
        } else if (httpMessage.contains("cant_kick_from_general") || httpMessage.contains("cant_leave_general")) {
            InvalidRequestException ex = new InvalidRequestException(sdkException);
            ex.setDetailedError("User cannot be removed from #general. " + httpMessage);
            ex.setPossibleSuggestion("User cannot be deleted from the channel.");
            throw ex;
        } else if (httpMessage.contains("last_member")) {
            InvalidRequestException ex = new InvalidRequestException(sdkException);
            ex.setDetailedError("The last member party to a channel cannot leave the channel. " + httpMessage);
            ex.setPossibleSuggestion("Channel must have at least one member.");
            throw ex;
        } else if (httpMessage.contains("user_not_found")) {
            InvalidRequestException ex = new InvalidRequestException(sdkException);
            ex.setDetailedError("One or more users in user_ids was not found. " + httpMessage);
            ex.setPossibleSuggestion("User account does not exists.");
            throw ex;
        } else if (httpMessage.contains("too_many_members")) {
            InvalidRequestException ex = new InvalidRequestException(sdkException);
            ex.setDetailedError("The membership in the channel has exceeded our maximum member limit. No more users can join the channel. " + httpMessage);
            ex.setPossibleSuggestion("Channel membership limit exceeded. Contact the system administrator.");
            throw ex;
        } else if (httpMessage.contains("invalid_users")) {
            InvalidRequestException ex = new InvalidRequestException(sdkException);
            ex.setDetailedError("Value passed for user_ids was empty or invalid. " + httpMessage);
            ex.setPossibleSuggestion("Valid User ID is required.");
            throw ex;
        } else if (httpMessage.contains("service_unavailable")) {
            InvalidResponseException ex = new InvalidResponseException(sdkException);
            ex.setDetailedError("The service is temporarily unavailable. " + httpMessage);
            ex.setPossibleSuggestion("Ensure that the target system is available. Try again after sometime.");
            throw ex;
        } else if (httpMessage.contains("request_timeout")) {
            TimeoutException exception = new TimeoutException(sdkException);
            exception.setDetailedError("Request data was either missing or truncated. " + httpMessage);
            exception.setPossibleSuggestion("Ensure that the target system is available. Try again after sometime.");
            throw exception;
        } else if (httpMessage.contains("internal_error") || httpMessage.contains("fatal_error")) {
            InvalidRequestException ex = new InvalidRequestException(sdkException);
            ex.setDetailedError("The server could not complete your operation. " + httpMessage);
            ex.setPossibleSuggestion("Ensure that the target system is available.");
            throw ex;
        } else {
            throw new ConnectorException(sdkException);
        }
    }

    /**
     * Copies id, name, creator and num_members as they are, and missing keys become null values.
     * channel_type is always set to "public" whatever the JSON says. created must be present as an
     * Integer count of epoch seconds, because parseToDate casts it.
     */
    static Map<String, Object> getChannelResource(Map<String, Object> jsonResource) {
        Map<String, Object> resource = new HashMap<>();
        resource.put(ID, jsonResource.get(ID));
        resource.put(NAME, jsonResource.get(NAME));
        resource.put(CHANNEL_TYPE, "public");
        resource.put(CREATED, parseToDate(jsonResource.get(CREATED)));
        resource.put(CREATOR, jsonResource.get(CREATOR));
        resource.put(NUM_MEMBERS, jsonResource.get(NUM_MEMBERS));
        return resource;
    }

    /**
     * A new formatter is made on each call, since SimpleDateFormat keeps mutable state. Setting
     * the UTC zone makes the output independent of the JVM default zone. The AM/PM marker text
     * follows the default locale.
     */
    private static String parseToDate(Object timesTamp) {
        DateFormat formatter = new SimpleDateFormat(DATETIME_FORMAT);
        formatter.setTimeZone(TimeZone.getTimeZone(UTC_TIMEZONE));
        // Casting to int and then widening means the value must be an Integer; a Long or a null
        // fails here.
        long epochTime = ((int) timesTamp);
        Date date = Date.from(Instant.ofEpochSecond(epochTime));
        return formatter.format(date);
    }

    /**
     * Takes the first item named "name". Any later items with that name are ignored, and its value
     * must be a String. If there is no such item, it throws InvalidRequestException marked as a
     * missing channel name.
     */
    static String fetchChannelName(List<Item> items) {
        Item nameItem = items.stream()
                .filter(a -> a.getName().equals(NAME))
                .findFirst()
                .orElseThrow(() -> new InvalidRequestException("Value passed for name was empty",
                        "Channel name is required", null));
        return (String) nameItem.getValue();
    }

    /**
     * Reads the first "includeCreator" item and converts its value with Util.otob. It returns
     * false when no such item exists.
     */
    static boolean includeCreator(List<Item> items) {
        return items.stream()
                .filter(i -> i.getName().equals("includeCreator"))
                .map(Item::getValue)
                .map(Util::otob)
                .findFirst().orElse(false);
    }

    /**
     * Only the "account" object type contributes channel items, and other types get an empty list.
     * When manageChannels is true the "channels" items are returned and items is left alone. When
     * it is false and such items exist, each gets a Failed Result carrying the "Manage Channels"
     * message, all are removed from the caller's items list, and an empty list is returned. The
     * exception is only built for its message and is never thrown.
     */
    static List<Item> getChannelItems(List<Item> items, String objectType, boolean manageChannels) {
        List<Item> channels = new ArrayList<>();
        if ("account".equals(objectType)) {
            channels = items.stream()
                    .filter(a -> "channels".equals(a.getName()))
                    .collect(Collectors.toList());
            if (manageChannels) {
                return channels;
            } else {
                if (!channels.isEmpty()) {
                    InvalidConfigurationException ex = new InvalidConfigurationException(
                            "\"Manage Channels\" must be enabled for this operation.");
                    channels.forEach(i -> {
                        Result lineItem = new Result(Result.Status.Failed);
                        lineItem.add(ex.getMessage());
                        lineItem.setMessages(new ArrayList<String>(Collections.singletonList(ex.getMessage())));
                        i.setResult(lineItem);
                    });
                    // removeAll takes every equal element out of the caller's list, so later
                    // processing of items never sees the failed channel entries.
                    items.removeAll(channels);
                    return Collections.emptyList();
                }
            }

        }
        return channels;
    }

    static final String DISABLE_CHANNEL_CACHE = "disableChannelCaching";
    /**
     * Same text as the message built in getChannelItems.
     */
    static final String MANAGE_CHANNELS_MUST_BE_ENABLED_FOR_THIS_OPERATION =
            "\"Manage Channels\" must be enabled for this operation.";

    /**
     * The middle argument is the channel name for create and update, a user ID for kick and
     * invite, and unused otherwise. channelId is unused for create. For example, INVITE_CHANNEL
     * with "U1" and "C1" gives a body with channel "C1" and users holding a one-element list
     * ["U1"]. Read operations, auth test and member listing have no body and throw
     * UnsupportedOperationException.
     */
    static String prepareJsonBody(String operation, String nameOrUserId, String channelId) {
        Map<String, Object> jsonMap = new HashMap<>();
        switch (operation) {
            case CREATE_CHANNEL:
                jsonMap.put("name", nameOrUserId);
                return JsonUtil.toJson(jsonMap);
            case UPDATE_CHANNEL:
                jsonMap.put("name", nameOrUserId);
                jsonMap.put("channel", channelId);
                return JsonUtil.toJson(jsonMap);
            case ARCHIVE_CHANNEL:
                jsonMap.put("channel", channelId);
                return JsonUtil.toJson(jsonMap);
            case JOIN_CHANNEL:
                jsonMap.put("channel", channelId);
                return JsonUtil.toJson(jsonMap);
            case KICK_CHANNEL:
                jsonMap.put("channel", channelId);
                jsonMap.put("user", nameOrUserId);
                return JsonUtil.toJson(jsonMap);
            case INVITE_CHANNEL:
                jsonMap.put("channel", channelId);
                // conversations.invite takes a list of users, so the single ID is wrapped; kick
                // sends it as a plain "user" string.
                List<String> users = Collections.singletonList(nameOrUserId);
                jsonMap.put("users", users);
                return JsonUtil.toJson(jsonMap);
            case LEAVE_CHANNEL:
                jsonMap.put("channel", channelId);
                return JsonUtil.toJson(jsonMap);
            default:
                throw new UnsupportedOperationException("Unhandled operation :" + operation);
        }
    }

}
