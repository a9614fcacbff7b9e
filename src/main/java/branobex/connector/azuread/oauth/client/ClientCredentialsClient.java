/*
 * Implements the client-credentials grant for the base token client. Its credential fields are
 * filled either by the four-argument constructor or by buildCredentials from configDetails.
 * validate checks those fields, so they must be filled before it runs. buildTokenRequestParams
 * assembles the map that the base executeTokenRequest passes to the token generator. It also reads
 * configDetails directly, so configDetails must be set even when the constructor supplied the
 * credentials.
 */
package branobex.connector.azuread.oauth.client;

import connector.common.Util;
import connector.common.logging.ConnectorLogger;

import java.util.HashMap;
import java.util.Map;

import branobex.connector.ConnectorException;
import branobex.connector.azuread.AzureUtils;

public class ClientCredentialsClient extends BaseAccessTokenClient {
    private static ConnectorLogger _logger = ConnectorLogger.getLogger(ClientCredentialsClient.class);

    /**
     * Fixed value sent as grant_type; it also feeds hashCode and toString.
     */
    private String grantType = "CLIENT_CREDENTIALS";
    private String clientID;
    private String clientSecret;
    private String domain;
    private String tokenURL;
    private String scope;

    public ClientCredentialsClient() {

    }

    public ClientCredentialsClient(String clientID, String clientSecret, String tokenURL, String scope) {
        this.clientID = clientID;
        this.clientSecret = clientSecret;
        this.tokenURL = tokenURL;
        this.scope = scope;
    }

    @Override
    public void buildCredentials() {
        // Throws NullPointerException if setConfigDetails was not called first.
        this.clientID = configDetails.getClientID();
        this.clientSecret = configDetails.getClientSecret();
        this.tokenURL = configDetails.getTokenURL();
        this.scope = configDetails.getScope();
    }

    @Override
    public Map<String, Object> buildTokenRequestParams() {
        Map<String, Object> paramMap = new HashMap<String, Object>();
        paramMap.put("grant_type", grantType);
        paramMap.put("token_url", tokenURL);
        paramMap.put("client_id", clientID);
        paramMap.put("client_secret", clientSecret);
        // Scope and the optional resource go into a nested map under "oauth_request_parameters",
        // apart from the top-level credentials; scope is put even when null.
        Map<String, String> oAuthAdditionalParams = new HashMap<String, String>();
        oAuthAdditionalParams.put("scope", scope);
        // An empty or null tenant id leaves the "resource" key out entirely, rather than sending
        // an empty value.
        if (Util.isNotNullOrEmpty(configDetails.getResourceTenantId())) {
            oAuthAdditionalParams.put("resource", configDetails.getResourceTenantId());
        }

        paramMap.put("oauth_request_parameters", oAuthAdditionalParams);
        return paramMap;
    }

    @Override
    public boolean validate() throws ConnectorException {
        // Validate OAuth Configuration Details
        if (!AzureUtils.isNullOrEmpty(clientID) && !AzureUtils.isNullOrEmpty(clientSecret)) {
            return true;
        } else {
            _logger.error(() -> "Configuration Validation for SAML Bearer Assertion Grant Type Failed : Required parameter is missing");
            // Missing settings raise an exception instead of returning false, so this method never
            // returns false.
            throw new ConnectorException("azuread_validation_err_missing_config_attr");
        }
    }

    @Override
    public int hashCode() {
        final int prime = 31;
        int result = 1;
        // Each of the six fields folds in as result = 31 * result + hash, with a null field
        // counting as 0.
        result = prime * result + ((clientID == null) ? 0 : clientID.hashCode());
        result = prime * result + ((clientSecret == null) ? 0 : clientSecret.hashCode());
        result = prime * result + ((domain == null) ? 0 : domain.hashCode());
        result = prime * result + ((grantType == null) ? 0 : grantType.hashCode());
        result = prime * result + ((scope == null) ? 0 : scope.hashCode());
        result = prime * result + ((tokenURL == null) ? 0 : tokenURL.hashCode());
        return result;
    }

    @Override
    public String toString() {
        // The client secret is masked as ****, while the other fields are printed as they are.
        return "ClientCredentials [clientID=" + clientID + ", clientSecret= ****" + ", domain=" + domain + ", grantType=" + grantType
                + ", tokenURL=" + tokenURL + ", scope=" + scope + "]";
    }
}
