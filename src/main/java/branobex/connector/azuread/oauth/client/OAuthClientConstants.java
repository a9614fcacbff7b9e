package branobex.connector.azuread.oauth.client;

/**
 * Names shared by the OAuth clients.
 */
public class OAuthClientConstants {

	/**
	 * The grants AccessTokenClientFactory builds a client for; the name is the factory's key.
	 */
	public enum GrantType {
		CLIENT_CREDENTIALS, SAML_BEARER_ASSERTION, CERTIFICATE_CREDENTIALS, REFRESH_TOKEN
	}
}
