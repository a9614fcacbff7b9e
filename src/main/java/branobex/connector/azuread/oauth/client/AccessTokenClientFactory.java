/*
 * Picks a token client by grant type name, gives it the configuration and has it copy its
 * credentials, so callers get a ready client.
 */
package branobex.connector.azuread.oauth.client;

public class AccessTokenClientFactory {

    public static BaseAccessTokenClient getAccessTokenClient(String grantType, OAuthConfigurationDetails configDetails) throws Exception{

        BaseAccessTokenClient accessTokenClient = null;
        // Matching is exact and case-sensitive; a null grantType throws NullPointerException, and
        // an unknown name throws with the message key plus the given value.
        switch (grantType){
            case "CLIENT_CREDENTIALS":
                accessTokenClient = new ClientCredentialsClient();
                break;
            case "SAML_BEARER_ASSERTION":
                accessTokenClient = new SAMLBearerAssertionClient();
                break;
            case "CERTIFICATE_CREDENTIALS":
                accessTokenClient = new CertificateCredentialsClient();
                break;
            // The refresh-token grant is served by the auth-code client.
            case "REFRESH_TOKEN":
                accessTokenClient = new AuthCodeClient();
                break;
            default:
                throw new Exception("azuread_validation_err_incorrect_grant_type"+": "+grantType);
        }
        if(accessTokenClient!=null){
            // Order matters: buildCredentials reads configDetails, so it must be set first.
            accessTokenClient.setConfigDetails(configDetails);
            accessTokenClient.buildCredentials();
        }

        return accessTokenClient;
    }
}
