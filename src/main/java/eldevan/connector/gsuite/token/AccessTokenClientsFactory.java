package eldevan.connector.gsuite.token;

import connector.common.Util;
import connector.common.logging.ConnectorLogger;

import java.util.Map;

import eldevan.ConnectorConfig;
import eldevan.ConnectorException;
import eldevan.InvalidConfigurationException;
import eldevan.connector.GoogleAppsDirect;
import eldevan.connector.gsuite.common.GSuiteConstants;

/**
 * Factory class to generate the access token based on the grant type defined in the connector configuration.
 * This factory also manages the logic for re-using access token across connector operations and across connector instances.
 *
 */
public class AccessTokenClientsFactory {

    private static ConnectorLogger _logger = ConnectorLogger.getLogger(AccessTokenClientsFactory.class);

    /**
     * Private constructor
     */
    private AccessTokenClientsFactory(){}


    /**
     * Factory method to generate the access token which is required for invoking the Workspace SDK. This method will regenerate the token if its expired or does not exists
     * @param googleApps GoogleAppsDirect instance to get the configuration and update the configuration with access token.
     * @return generated access token
     */
    public static AccessToken getAccessToken(GoogleAppsDirect googleApps) {
        // Defaults: reuse a saved token when it is valid, and apply no configuration override.
        return getAccessToken(googleApps, false, null);
    }


    /**
     * Factory method to generate the access token which is required for invoking the Workspace SDK
     * @param googleApps GoogleAppsDirect instance to get the configuration and update the configuration with access token.
     * @param forceRegenerate Boolean flag to force the generation the access token
     * @param configOverride Map contains the configuration data which can override the configuration defined connector configuration instance
     * @return generated access token
     */
    public static AccessToken getAccessToken(GoogleAppsDirect googleApps, boolean forceRegenerate, Map<String, String> configOverride) {
        _logger.debug(()-> "Access token client initiated. Generating access token");
        AccessToken accessToken = null;
        ConnectorConfig connectorConfig = googleApps.getConfig();
        OAuth2Client client = getOAuth2Client(connectorConfig, configOverride);

        // A forced regeneration skips both the saved token and the save step, so the new token is
        // not written to configuration or state.
        if(forceRegenerate) {
            _logger.info(()-> "Force Regenerate - true. Generating new access token");
            accessToken = client.execute();
        }
        //Check if the access token exists and its still valid
        else if(isValidAccessToken(connectorConfig, client)) {
            _logger.info(()-> "Re-ussing the saved access token from configuration");
            accessToken = getSavedAccessToken(connectorConfig);
        }
        else {
            _logger.info(()-> "Generating new access token and saving in configuration for future use");
            accessToken = generateAndSaveAccessToken(googleApps, connectorConfig, client);
        }

        // This check applies to every path, both saved and freshly generated tokens.
        if(Util.isNullOrEmpty(accessToken.getToken()) || Util.isNullOrEmpty(accessToken.getType())) {
            _logger.error(()-> "Access Token or Access Token Type is null");
            throw new ConnectorException("Access Token or Access Token Type is empty", "google_apps_direct_error_suggestion_test_connection_failed", null);
        }

        // An effectively final copy is needed for use inside the logging lambda.
        final String acToken = accessToken.toString();
        _logger.debug(()->"Access token client completed. Generated access token: " + acToken);
        return accessToken;
    }


    /**
     * Method to get the OAuth2 client instance based on the grant type
     * @param connectorConfig Connector configuration
     * @param configOverride Configuration override values
     * @return Valid OAuth2Client instance
     */
    private static OAuth2Client getOAuth2Client(ConnectorConfig connectorConfig, Map<String, String> configOverride) {
        OAuth2Client client = null;
        String type = connectorConfig.getString("grantType");

        _logger.debug(()->"Grant Type for access token = " + type);
        // An empty or missing grantType defaults to CLIENT_CREDENTIALS. A name that matches no
        // enum constant makes valueOf throw IllegalArgumentException before the switch is reached.
        final GSuiteConstants.GrantType grantType = (Util.isNotNullOrEmpty(type)) ? GSuiteConstants.GrantType.valueOf(type) : GSuiteConstants.GrantType.CLIENT_CREDENTIALS;

        switch (grantType) {
            case CLIENT_CREDENTIALS:
                client = new ClientCredentialsClient(null,
                                                    connectorConfig.getString("clientID"),
                                                    connectorConfig.getString("clientSecret"),
                                                    connectorConfig.getString("refreshToken"));
            break;

            case SERVICE_ACCOUNT:
                String subject = connectorConfig.getString("jwt_subject");
                //Override impersonated subject
                if(!Util.isEmpty(configOverride)) {
                    String sub = configOverride.get("jwt_subject");
                    if(Util.isNotNullOrEmpty(sub)) {
                        subject = sub;
                        _logger.debug(()-> "Impersonating user configuration is overriden with value: " + sub);
                    }
                }
                // An empty jwt_expiresAfter passes null to the client. A non-numeric value throws
                // NumberFormatException.
                final Long expiresIn = Util.isNotNullOrEmpty(connectorConfig.getString("jwt_expiresAfter")) ?    Long.valueOf(connectorConfig.getString("jwt_expiresAfter")) : null;
                client = new ServiceAccountClient(null,
                                                  connectorConfig.getString("jwt_algorithm"),
                                                  connectorConfig.getString("jwt_issuer"),
                                                  subject,
                                                  connectorConfig.getString("jwt_scope"),
                                                  connectorConfig.getString("jwt_tokenUrl"),
                                                  null,
                                                  expiresIn,
                                                  connectorConfig.getString("private_key"),
                                                  connectorConfig.getString("private_key_password"));

                break;
            default:
                _logger.error(()-> "OAuth2Client generation failed: Invalid Grant Type");
                throw new ConnectorException("Unsupported Grant Type for access token generation", "google_apps_direct_error_suggestion_test_connection_failed", null);
        }

        // The string is built here so the logging lambda captures an effectively final value.
        final String clientString = client.toString();
        _logger.info(()-> "OAuth2Client for access token retrieval: " + clientString);

        //Validate the client configuration
        if(!client.isValid()) {
            _logger.error(()-> "Invalid client configuration. Client configuration validation failed");
            throw new InvalidConfigurationException("Invalid configuration", "google_apps_direct_error_suggestion_test_connection_failed", null);
        }

        return client;
    }


    /**
     * Check the access token stored in the connector configuration exists and it's valid. It also check the configuration match check by checking the hashcode of client
     * @param connectorConfig Connector configuration
     * @param client OAuth2 access token client
     * @return flag to deterine if its a valid access token or not.
     */
    private static boolean isValidAccessToken(ConnectorConfig connectorConfig, OAuth2Client client) {
        boolean result = false;
        StringBuilder builder = new StringBuilder();
        builder.append("Saved Access Token validation starts [");
        final String accessTokenValidity = connectorConfig.getString("accessToken_validity");
        // Short-circuit order matters: accessToken_validity is parsed only when it is non-empty. A
        // non-numeric value still throws NumberFormatException. A validity equal to the current
        // time counts as expired.
        result = Util.isNotNullOrEmpty(connectorConfig.getString("accessToken")) &&
                 Util.isNotNullOrEmpty(connectorConfig.getString("accessToken_type")) &&
                 Util.isNotNullOrEmpty(accessTokenValidity) &&
                 (Long.valueOf(accessTokenValidity) - System.currentTimeMillis()) > 0;
        builder.append(result ? "Valid" : "Invalid").append(" token found in configuration.");
        //Check if the client configuration and hashcode matches to consider it as valid;
        if(result) {
            // The saved token is reused only if the current client's hashCode matches the one
            // stored when the token was saved, so a token generated under different client
            // settings is not reused. The stored value is the decimal string of the int hashCode.
            result = String.valueOf(client.hashCode()).equals(connectorConfig.getString("accessToken_configHashCode"));
            builder.append("Hashcode comparison of client").append(result ? "Passed." : "Failed.");
        }
        builder.append("] ").append("Validation check ").append(result ? "Passed" : "Failed");
        _logger.debug(()-> builder.toString());
        return result;
    }


    /**
     * Method to generate and store the access token in the connector configuration.
     * @param googleAppsDirect GoogleAppsDirect instance
     * @param connectorConfig connector configuration
     * @param client OAuth2 client instance
     * @return generated access token
     */
    private static AccessToken generateAndSaveAccessToken(final GoogleAppsDirect googleAppsDirect, final ConnectorConfig connectorConfig, final OAuth2Client client) {

        AccessToken accessToken = null;
        //Check if a valid access token exists to avoid unwanted access token generation and saving it in configuration
        if(isValidAccessToken(connectorConfig, client)) {
            accessToken = getSavedAccessToken(connectorConfig);
        }
        else {
            _logger.debug(()-> "Executing client for generation of new access token");
            accessToken = client .execute();
            //Update the configuration with new access token in crypted
            setConnectorStateForAccessToken(googleAppsDirect, connectorConfig, accessToken, client);
        }

        _logger.debug(()-> "Successfully generated new access token and saved in configuration for future use");
        return accessToken;
    }


    /**
     * Method to update the connector state with accessToken provided and other information.
     * @param googleAppsDirect GoogleAppsDirect instance
     * @param connectorConfig connector configuration
     * @param accessToken access token
     * @param client OAuth2 access token client
     */
    private static void setConnectorStateForAccessToken(final GoogleAppsDirect googleAppsDirect, final ConnectorConfig connectorConfig, final AccessToken accessToken, final OAuth2Client client) {
        _logger.debug(()-> "Updating connector state");

        //Encrypted flag and attributes
        String encrypted = connectorConfig.getString("encrypted");

        // When an "encrypted" list exists but does not yet name accessToken, this call only
        // extends that list and stores no token. The next call then finds no saved token,
        // generates one, and stores it through the else branch. An empty or missing "encrypted"
        // value goes straight to the else branch.
        if(Util.isNotNullOrEmpty(encrypted) && encrypted.indexOf("accessToken") == -1) {
            connectorConfig.setAttribute("encrypted", encrypted + "," + "accessToken" + "," + "private_key" + "," + "private_key_password");
            //Update state
            googleAppsDirect.setConnectorState("encrypted", encrypted + "," + "accessToken" + "," + "private_key" + "," + "private_key_password");
            //Save state only if its single thread
            if(!googleAppsDirect.isMultiThreadedEnv()) {
                googleAppsDirect.saveConnectorState();
            }
            _logger.debug(()-> "Connector state updated for the encrypted attributes");
        }
        else {
            //Calculate the expiry milliseconds
            String tokenValidity = getAccessTokenValidity(connectorConfig, accessToken.getExpiresIn());
            //For the comparison purpose
            String configurationHashCode = String.valueOf(client.hashCode());

            //Save configuration
            connectorConfig.setAttribute("accessToken", accessToken.getToken());
            connectorConfig.setAttribute("accessToken_type", accessToken.getType());
            connectorConfig.setAttribute("accessToken_validity", tokenValidity);
            connectorConfig.setAttribute("accessToken_configHashCode", configurationHashCode);

            //Update the state for future purpose
            googleAppsDirect.setConnectorState("accessToken", accessToken.getToken());
            googleAppsDirect.setConnectorState("accessToken_type", accessToken.getType());
            googleAppsDirect.setConnectorState("accessToken_validity", tokenValidity);
            googleAppsDirect.setConnectorState("accessToken_configHashCode", configurationHashCode);
            //Save state only if its single thread
            if(!googleAppsDirect.isMultiThreadedEnv()) {
                googleAppsDirect.saveConnectorState();
            }
            _logger.debug(()-> "Connector state updated for the access token");
        }
    }


    /**
     * Method to return the saved access token from the configuration
     * @param connectorConfig connector configuration
     * @return AccessToken instance
     */
    private static AccessToken getSavedAccessToken(ConnectorConfig connectorConfig) {
        _logger.debug(()-> "Access token is created from the saved data in configuration");
        // Expiry is passed as null because the saved token's lifetime is tracked by
        // accessToken_validity in configuration.
        AccessToken accessToken = new AccessToken(connectorConfig.getString("accessToken"), connectorConfig.getString("accessToken_type"), null);
        return accessToken;
    }


    /**
     * Method to calculate the validity period of the access token
     * @param connectorConfig connector configuration
     * @param expiresIn expires in value from the SDK response. This value can be used if the validity is not provided in the connector configuration
     * @return access token validity period in string
     */
    private static String getAccessTokenValidity(ConnectorConfig connectorConfig, Long expiresIn) {
        _logger.debug(()-> "Calculating the Access token validity");
        //Default expiresIn value is in seconds given by respective manage system
        Long validity = null;
        String configAccessTokenValidity = connectorConfig.getString("accessToken_validityInMinutes");
        // A configured accessToken_validityInMinutes takes precedence over the expiresIn value
        // from the response.
        if(Util.isNotNullOrEmpty(configAccessTokenValidity)) {
            //Convert the minute to milliseconds
            validity =  Long.valueOf(configAccessTokenValidity) * 60 * 1000;
            _logger.debug(()-> "Using the accessToken_ValidityInMinutes from config:" + configAccessTokenValidity);
        }
        else {
            //Deduct 120 seconds from expires in value
            validity =  (expiresIn - 120) * 1000;
            _logger.debug(()-> "Using the expiresIn from manage system's response:" + expiresIn);
        }

        // The stored validity is an absolute epoch time in milliseconds, not a duration. For
        // example, expiresIn 3600 with no configured minutes gives (3600 - 120) * 1000 = 3,480,000
        // ms added to the current time. A configured value of 50 minutes gives 3,000,000 ms.
        String valid = String.valueOf(validity + System.currentTimeMillis());
        _logger.debug(()-> "Access token will be valid till:" + valid);
        return valid;
    }

}
