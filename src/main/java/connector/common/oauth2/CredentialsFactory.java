/*
 * Builds the Credentials object that matches an OAuth2 grant type from a loose parameter map.
 * prepareCredentials switches on the GrantType and hands the map to one private helper per
 * supported type. Each helper reads its fields under fixed keys and casts them to String or Map. A
 * missing key yields a null field, and a value of the wrong type throws ClassCastException.
 */
package connector.common.oauth2;

import connector.common.LoggingUtil;
import connector.common.oauth2.common.GrantType;
import connector.common.oauth2.common.credentials.CcGrantCredentials;
import connector.common.oauth2.common.credentials.Credentials;
import connector.common.oauth2.common.credentials.JwtGrantCredentials;
import connector.common.oauth2.common.credentials.PasswordGrantCredentials;
import connector.common.oauth2.common.credentials.RefreshTokenGrantCredentials;
import connector.common.oauth2.common.credentials.Saml2BearerAssertionCredentials;
import connector.common.oauth2.common.credentials.Saml2BearerCredentials;

import java.util.HashMap;
import java.util.Map;

final class CredentialsFactory {

    private static final Class<CredentialsFactory> CLASS = CredentialsFactory.class;

    private CredentialsFactory() {
    }

    public static Credentials prepareCredentials(GrantType grantType, Map<String, Object> params) throws Exception {
        // A null grantType throws NullPointerException at the switch, and any grant type without a
        // case here raises a plain Exception naming it.
        switch (grantType) {
            case REFRESH_TOKEN:
                return prepareRefreshTokenCredentials(params);
            case PASSWORD:
                return preparePasswordCredentials(params);
            case CLIENT_CREDENTIALS:
                return prepareClientCredGrant(params);
            case JWT_BEARER:
                return prepareJwtCredentials(params);
            case SAML_BEARER_ASSERTION:
                return prepareSAMLBearerAssertionCredentials(params);
            case SAML2_BEARER:
                return prepareSAMLBearerCredentials(params);
            default:
                throw new Exception("Unable to prepare credentials for unsupported grant type: " + grantType.toString());
        }
    }

    private static Credentials prepareRefreshTokenCredentials(Map<String, Object> params) {
        // Only the key names are logged, not their values, so secrets and tokens stay out of the
        // debug output.
        LoggingUtil.debug(CLASS, "Preparing refresh token credentials using supplied: {0}", params.keySet());
        return new RefreshTokenGrantCredentials((String) params.get("client_id"),
                (String) params.get("client_secret"),
                (String) params.get("refresh_token")
        );
    }

    private static Credentials prepareJwtCredentials(Map<String, Object> params) {
        LoggingUtil.debug(CLASS, "Preparing JWT token credentials using supplied: {0}", params.keySet());
        Map<String, String> payloadMap = new HashMap<>();
        // Copying into a new map lets the standard claims be removed below without changing the
        // caller's map. A missing oAuthJwtPayload makes putAll throw NullPointerException.
        payloadMap.putAll((Map<String, String>) params.get("oAuthJwtPayload"));
        String issuer = payloadMap.get("iss");
        String audience = payloadMap.get("aud");
        String subject = payloadMap.get("sub");
        String expiry = payloadMap.get("exp");
        // iss, aud, sub and exp are passed as separate arguments, so they are removed to leave
        // only the other claims. Example: {iss:a, sub:b, role:c} gives issuer a, subject b, null
        // audience and expiry, and a payloadMap of {role:c}.
        payloadMap.remove("iss");
        payloadMap.remove("aud");
        payloadMap.remove("sub");
        payloadMap.remove("exp");
        // Unlike the payload, the JWT header map is passed as given and is null when
        // oAuthJwtHeader is absent.
        return new JwtGrantCredentials((String) params.get("client_id"),
                (String) params.get("client_secret"),
                issuer,
                audience,
                subject,
                expiry,
                (String) params.get("private_key"),
                (String) params.get("private_key_password"),
                (Map<String, String>) params.get("oAuthJwtHeader"),
                payloadMap);
    }

    private static Credentials prepareClientCredGrant(Map<String, Object> params) {
        LoggingUtil.debug(CLASS, "Preparing client token credentials using supplied: {0}", params.keySet());
        return new CcGrantCredentials((String) params.get("client_id"),
                (String) params.get("client_secret")
        );
    }

    private static Credentials preparePasswordCredentials(Map<String, Object> params) {
        LoggingUtil.debug(CLASS, "Preparing password grant credentials using supplied: {0}", params.keySet());
        // Only username and password are read here; client_id and client_secret are never taken
        // from the map for this grant.
        return new PasswordGrantCredentials((String) params.get("username"),
                (String) params.get("password")
        );
    }

    private static Credentials prepareSAMLBearerCredentials(Map<String, Object> params) {
        LoggingUtil.debug(CLASS, "Preparing saml2 bearer grant credentials using supplied: {0}", params.keySet());
        return new Saml2BearerCredentials((String) params.get("client_id"),
                (String) params.get("client_secret"),
                (String) params.get("assertion")
                
        );
    }
    /**
     * The assertion variant reads saml_username and saml_password, whereas the saml2 bearer helper
     * above reads the client id, secret and assertion.
     */
    private static Credentials prepareSAMLBearerAssertionCredentials(Map<String, Object> params) {
        LoggingUtil.debug(CLASS, "Preparing saml2 bearer grant credentials using supplied: {0}", params.keySet());
        return new Saml2BearerAssertionCredentials((String) params.get("saml_username"),
                (String) params.get("saml_password")
                
        );
    }
    
}
