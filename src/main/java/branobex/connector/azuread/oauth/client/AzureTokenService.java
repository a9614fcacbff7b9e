/*
 * Supplies access tokens to TokenProvider callers by one of two paths, chosen by which constructor
 * was used. With a connector instance and resource API, it hands token generation to the
 * connector. With OAuth configuration details and a grant type, it gets a grant-specific client
 * from AccessTokenClientFactory, validates it, executes the token request and copies the response
 * map into a new AccessToken. An instance built from credentials alone sets neither field, so
 * getAccessToken returns null for it.
 */
package branobex.connector.azuread.oauth.client;

import java.util.HashMap;
import java.util.Map;

import branobex.connector.AzureADConnector;
import branobex.connector.azuread.AzureConstants;
import branobex.connector.azuread.model.v1.AzureADCredentials;
import branobex.connector.microsoft.rest.objects.v1.AccessToken;
import branobex.connector.microsoft.rest.service.TokenProvider;

public class AzureTokenService implements TokenProvider {

    private AzureADConnector azureADConectorInstance;
    private AzureADCredentials azureADCredentials;
    private AzureConstants.RessourceAPI resourceAPI;
    private OAuthConfigurationDetails configurationDetails;
    private OAuthClientConstants.GrantType granType;

    public AzureTokenService(AzureADCredentials azureADCredentials) {
        this.azureADCredentials = azureADCredentials;
    }

    public AzureTokenService(AzureADConnector azureADConectorInstance, AzureConstants.RessourceAPI resourceAPI) {
        this.azureADConectorInstance = azureADConectorInstance;
        this.resourceAPI = resourceAPI;
    }

    public AzureTokenService(OAuthConfigurationDetails configurationDetails, OAuthClientConstants.GrantType grantType) {
        this.configurationDetails = configurationDetails;
        this.granType = grantType;
    }

    /**
     * This mothod is from interface TokenProvider. this method returns access token
     */
    @Override
    public AccessToken getAccessToken() throws Exception {
        if (azureADConectorInstance != null) {
            // The connector path is checked first and wins if both were set; resourceAPI must be
            // non-null here or toString throws.
            return azureADConectorInstance.generateAccessToken(resourceAPI.toString(), false);
        } else if (configurationDetails != null) {
            return genrateAccessTokenUsingOAuthConfiguration();
        }
        // Reached only when built with the credentials-only constructor.
        return null;
    }

    private AccessToken genrateAccessTokenUsingOAuthConfiguration() throws Exception {
        Map<String, Object> tokenMap = new HashMap<String, Object>();
        BaseAccessTokenClient accessTokenClient = null;
        accessTokenClient = AccessTokenClientFactory
                .getAccessTokenClient(granType.toString(), configurationDetails);
        // The boolean result is ignored, so only a thrown exception, such as ConnectorException
        // for missing settings, stops the request.
        accessTokenClient.validate();
        tokenMap = accessTokenClient.executeTokenRequest();
        AccessToken token = new AccessToken();
        // Audience comes from the configured scope, not from the token response.
        token.setAudience(configurationDetails.getScope());
        token.setToken((String) tokenMap.get("access_token"));
        // The expiry is read from the "expires_at" key and cast to Long, so a value of any other
        // numeric type in the map throws ClassCastException.
        token.setExpiresIn((Long) tokenMap.get("expires_at"));
        token.setRefreshToken((String) tokenMap.get("refresh_token"));
        token.setScope((String) tokenMap.get("scope"));
        token.setType((String) tokenMap.get("token_type"));
        return token;
    }

}
