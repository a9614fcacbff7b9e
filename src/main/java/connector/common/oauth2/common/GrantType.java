package connector.common.oauth2.common;

/**
 * OAuth 2.0 grant types a token client can use. The configured "grant_type" names a constant.
 */
public enum GrantType {
    REFRESH_TOKEN,
    PASSWORD,
    CLIENT_CREDENTIALS,
    JWT_BEARER,
    SAML_BEARER_ASSERTION,
    SAML2_BEARER
}
