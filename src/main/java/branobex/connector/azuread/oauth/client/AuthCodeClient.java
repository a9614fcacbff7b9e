/*
 * Obtains tokens by the refresh-token grant: credentials are copied from the configuration details
 * or passed to the constructor, checked by validate, then packed into a parameter map for the
 * token request. Scope travels in a nested map of extra request parameters rather than beside the
 * core fields.
 */
package branobex.connector.azuread.oauth.client;

import connector.common.logging.ConnectorLogger;

import java.util.HashMap;
import java.util.Map;

import branobex.connector.ConnectorException;
import branobex.connector.azuread.AzureUtils;

public class AuthCodeClient extends BaseAccessTokenClient{

    private String clientID;                // Client ID of the OAuth Application
    private String clientSecret;            // Client Secret of the OAuth Application
    private String domain;                  // Domain : Root/Endpoint
    /**
     * Fixed for this client; it is sent as grant_type and never read from configuration.
     */
    private String grantType = "REFRESH_TOKEN";              // Grant Type
    private String tokenURL;                // Azure AD Token Endpoint
    private String scope;                   // Scope for the application
    private String refreshToken;            // OAuth Refresh Token

    private static ConnectorLogger _logger = ConnectorLogger.getLogger(AuthCodeClient.class);

    public AuthCodeClient(){
    }

    /**
     * Sets fields directly without configDetails; domain stays null and grantType keeps its
     * default.
     */
    public AuthCodeClient(String clientID,String clientSecret, String tokenURL, String scope, String refreshToken){
        this.clientID = clientID;
        this.clientSecret = clientSecret;
        this.tokenURL = tokenURL;
        this.scope = scope;
        this.refreshToken = refreshToken;
    }

    @Override
    public void buildCredentials() {
        this.clientID = configDetails.getClientID();
        this.clientSecret = configDetails.getClientSecret();
        this.tokenURL = configDetails.getTokenURL();
        this.refreshToken = configDetails.getRefreshToken();
        this.scope = configDetails.getScope();
    }

    @Override
    public Map<String, Object> buildTokenRequestParams() {
        // Values are stored as they are, nulls included; validate is what rejects missing
        // credentials.
        Map<String, Object> oauthParam = new HashMap<>();
        oauthParam.put("grant_type",grantType);
        oauthParam.put("token_url",tokenURL);
        oauthParam.put("client_id",clientID);
        oauthParam.put("client_secret",clientSecret);
        oauthParam.put("refresh_token",refreshToken);
        Map<String, Object> additionalParam = new HashMap<>();
        additionalParam.put("scope",scope);
        oauthParam.put("oauth_request_parameters",additionalParam);
        return oauthParam;
    }

    @Override
    public boolean validate() throws ConnectorException {
        if(!AzureUtils.isNullOrEmpty(clientID) &&
                !AzureUtils.isNullOrEmpty(clientSecret) &&
                !AzureUtils.isNullOrEmpty(refreshToken)) {
            return true;
        } else {
            _logger.error(() -> "Configuration Validation for Auth Code (Refresh Token) Grant Type Failed : Required parameter is missing");
            throw new ConnectorException("azuread_validation_err_missing_config_attr");
        }
    }

}
