/*
 * Static helpers for a Zendesk connector: checking that a ConnectorConfig carries a host,
 * credentials and a valid Basic or OAuth2 setup, choosing a handler for an object type, building
 * REST endpoint URLs from the configured host, and mapping field type names to schema types. No
 * state is held between calls; every method reads what it needs from the ConnectorConfig passed
 * in. Validation failures are raised as InvalidConfigurationException carrying message keys, while
 * unknown object types and operations raise ConnectorException and UnsupportedOperationException.
 */
package eldevan.connector.zendesk;

import connector.common.Util;
import connector.common.oauth2.common.GrantType;

import java.net.MalformedURLException;
import java.net.URL;
import java.text.MessageFormat;

import eldevan.ConnectorConfig;
import eldevan.ConnectorException;
import eldevan.InvalidConfigurationException;
import eldevan.Schema;
import eldevan.connector.zendesk.handler.ZendeskAccountHandler;
import eldevan.connector.zendesk.handler.ZendeskGroupHandler;
import eldevan.connector.zendesk.handler.ZendeskHandler;
import eldevan.connector.zendesk.handler.ZendeskOrganisationHandler;
import eldevan.connector.zendesk.handler.ZendeskRoleHandler;
import eldevan.tools.Message;

public class ZendeskUtil {

    /**
     * The check stops at the first failed rule and throws, so a config with several problems
     * reports only the earliest one in the order the private method checks them.
     */
    public static void validateConfiguration(ConnectorConfig config) {
        validateAuthorizationFields(config);
    }

    public static ZendeskHandler getHandler(String objectType, ConnectorConfig config,
            ZendeskAPIExecutor zendeskAPIExecutor) {

        ZendeskHandler handler;
        // Labels match exactly and case-sensitively, so "Account" falls to the default branch; a
        // null objectType makes the String switch throw NullPointerException before any case is
        // tried.
        switch (objectType) {
        case "account":
            // Each call builds a new handler that gets the same config and executor it was given.
            handler = new ZendeskAccountHandler(config, zendeskAPIExecutor);
            break;
        case "group":
            handler = new ZendeskGroupHandler(config, zendeskAPIExecutor);
            break;
        case "organization":
            handler = new ZendeskOrganisationHandler(config, zendeskAPIExecutor);
            break;
        case "customAgentRole":
            handler = new ZendeskRoleHandler(config, zendeskAPIExecutor);
            break;
        default:
            throw new ConnectorException("Unsupported Object Type");
        }

        return handler;
    }

    private static void validateAuthorizationFields(ConnectorConfig config) {

        // The host is checked before credentials, so a config missing both reports the missing
        // host.
        if (Util.isNullOrEmpty(config.getString("host"))) {
            throw new InvalidConfigurationException("err_msg_zendesk_url_required", null, null);
        }
        // Username and password are both required whatever the authentication type, so an OAuth2
        // setup must supply them too.
        if (Util.isNullOrEmpty(config.getString("username"))
                || Util.isNullOrEmpty(config.getString("password"))) {

            throw new InvalidConfigurationException("err_msg_zendesk_email_required", null, null);
        }

        // A null or differently cased value, such as "basic", matches neither comparison below and
        // ends in the invalid-auth-type error.
        String authenticationType = config.getString("authenticationType");

        // OAuth2 needs grant type, token URL and client credentials; otherwise only Basic is accepted
        if ("OAuth2".equals(authenticationType)) {

            String grantType = config.getString("grant_type");
            try {
                // The grant type must match a GrantType constant name exactly, including case. A
                // null value makes valueOf throw NullPointerException, which this catch also
                // handles.
                GrantType.valueOf(grantType);

            } catch (IllegalArgumentException | NullPointerException ex) {
                throw new InvalidConfigurationException(
                        MessageFormat.format("err_msg_zendesk_invalid_grant_type", grantType), null,
                        null);

            }
            // The three OAuth2 fields are checked in this order after the grant type, and the
            // first empty one decides the error.
            if (Util.isNullOrEmpty(config.getString("token_url"))) {
                throw new InvalidConfigurationException("err_msg_zendesk_token_url_required", null, null);
            }
            if (Util.isNullOrEmpty(config.getString("client_id"))) {
                throw new InvalidConfigurationException("err_msg_zendesk_client_id_required", null, null);
            }
            if (Util.isNullOrEmpty(config.getString("client_secret"))) {
                throw new InvalidConfigurationException("err_msg_zendesk_client_secret_required", null,
                        null);
            }
        } else if (!"Basic".equals(authenticationType)) {
            throw new InvalidConfigurationException("err_msg_zendesk_invalid_auth_type",
                    "sugg_msg_zendesk_invalid_auth_type", null);
        }
    }

    /**
     * The path is appended to the host value exactly as configured; for example, with host H,
     * operation "readUser" and id 42, the result is H/api/v2/users/42.json. The id is joined by
     * string conversion and is ignored by operations whose paths take none.
     */
    public static String getUrl(String operation, Object id, ConnectorConfig config) {

        String url = config.getString("host");

        switch (operation) {
        case "readUser":
            url += "/api/v2/users/" + id + ".json";
            break;

        case "permanentDelete":
            url += "/api/v2/deleted_users/" + id + ".json";
            break;

        case "Create Organization":
            url += "/api/v2/organizations.json";
            break;

        case "deleteGroupMembership":
            url += "/api/v2/group_memberships/" + id + ".json";
            break;

        case "deleteOrganizationMembership":
            url += "/api/v2/organization_memberships/" + id + ".json";
            break;

        case "updateCustomAgentRole":
            url += "/api/v2/custom_roles/" + id + ".json";
            break;

        case "readCustomAgentRole":
            url += "/api/v2/custom_roles/" + id + ".json";
            break;

        case "readOrganization":
            url += "/api/v2/organizations/" + id + ".json";
            break;

        case "readGroup":
            url += "/api/v2/groups/" + id + ".json";
            break;

        case "createCustomAgentRole":
            url += "/api/v2/custom_roles.json";
            break;

        case "userConnectedGroup":
            // Paged listings append the configured pageSize verbatim as the page[size] query
            // value.
            url += "/api/v2/users/" + id + "/groups.json?page[size]=" + config.getString("pageSize");
            break;

        case "userConnectedorganization":
            url += "/api/v2/users/" + id + "/organizations.json?page[size]=" + config.getString("pageSize");
            break;

        case "getGroupConnections":
            url += "/api/v2/groups/" + id + "/users.json?" + "page[size]=" + config.getString("pageSize");
            break;

        case "getOrganizationConnections":
            url += "/api/v2/organizations/" + id + "/users.json?" + "page[size]=" + config.getString("pageSize");
            break;

        case "getUserConnectedToGroup":
            url += "/api/v2/groups/" + id + "/users.json?" + "page[size]=" + config.getString("pageSize");
            break;

        case "usersAggregationURL":
            // The filter attribute is appended verbatim after an ampersand, so it must already be
            // in query form; with pageSize 100 and filter F, the query becomes page[size]=100&F.
            if (Util.isNotNullOrEmpty(config.getString("accountFilterAttribute"))) {
                url += "/api/v2/users.json?" + "page[size]=" + config.getString("pageSize") + "&"
                        + config.getString("accountFilterAttribute");
            } else {
                url += "/api/v2/users.json?" + "page[size]=" + config.getString("pageSize");
            }

            break;

        case "getAllOrganizations":
            url += "/api/v2/organizations.json?" + "page[size]=" + config.getString("pageSize");
            break;

        case "selfChangePassword":
            url += "/api/v2/users/" + id + "/password.json";
            break;

        case "createGroup":
            url += "/api/v2/groups.json";
            break;

        case "createUser":
            url += "/api/v2/users.json";
            break;

        case "testConnection":
            // The connection test always asks for a single user, independent of the configured
            // pageSize.
            url += "/api/v2/users.json?page[size]=1";
            break;

        case "organizationAggregationURL":
            url += "/api/v2/organizations.json?" + "page[size]=" + config.getString("pageSize");
            break;

        case "getAllGroups":
            url += "/api/v2/groups.json?" + "page[size]=" + config.getString("pageSize");
            break;

        case "groupsAggregationURL":
            url += "/api/v2/groups.json?" + "page[size]=" + config.getString("pageSize");
            break;

        case "organizationMembership":
            url += "/api/v2/users/" + id + "/organization_memberships.json";
            break;

        case "roleAggregationURL":
            // Role aggregation is the only listing that passes pageSize as per_page instead of
            // page[size].
            url += "/api/v2/custom_roles.json?" + "per_page=" + config.getString("pageSize");
            break;

        case "groupMembership":
            url += "/api/v2/users/" + id + "/group_memberships.json";
            break;

        case "discoverSchemaAccount":
            url += "/api/v2/user_fields.json?page[size]=" + config.getString("pageSize");
            break;

        case "discoverSchemaOrganization":
            url += "/api/v2/organization_fields.json?page[size]=" + config.getString("pageSize");
            break;

        default:
            // Operation labels are case-sensitive and some contain spaces, as "Create
            // Organization" does; any other label throws here before any URL is built.
            throw new UnsupportedOperationException("Unknown operation " + operation);
        }

        try {
            // Building a URL checks only its syntax and contacts no server; a host without a
            // scheme is one case that throws MalformedURLException.
            return new URL(url).toString();
        } catch (MalformedURLException e) {
            InvalidConfigurationException ex = new InvalidConfigurationException(e);
            // The detailed error is formatted from the message text with the built URL and the
            // parser's message as arguments.
            ex.setDetailedError(MessageFormat
                    .format(new Message("err_msg_zendesk_malform_url").toString(), url, e.getMessage()));
            // The exception is thrown with the original MalformedURLException as its cause.
            ex.setPossibleSuggestion("sugg_msg_zendesk_malform_url");
            throw ex;

        }
    }

    /**
     * The input is lowercased first, so "Integer" and "INTEGER" both give INT; "number" maps to
     * LONG, any unrecognised name falls back to STRING, and a null type throws
     * NullPointerException from toLowerCase.
     */
    public static Schema.Type populateSchemaType(String type) {

        switch (type.toLowerCase()) {

        case "string":
            return Schema.Type.STRING;
        case "integer":
            return Schema.Type.INT;
        case "boolean":
            return Schema.Type.BOOLEAN;
        case "number":
            return Schema.Type.LONG;
        default:
            return Schema.Type.STRING;
        }
    }

}
