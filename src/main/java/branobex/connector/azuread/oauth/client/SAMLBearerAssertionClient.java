/*
 * Builds the parameters for an OAuth token request that uses a SAML bearer assertion: user
 * credentials are put into a SAML request template, and client credentials and scope are added.
 * Fields come either from the full constructor or from the inherited configDetails through
 * buildCredentials. They must be filled before buildTokenRequestParams runs, because a null
 * samlRequest there throws NullPointerException. validate rejects a missing required field before
 * any request is built.
 */
package branobex.connector.azuread.oauth.client;

import connector.common.logging.ConnectorLogger;

import java.util.HashMap;
import java.util.Map;

import branobex.connector.ConnectorException;
import branobex.connector.azuread.AzureUtils;
import connector.common.Util;

public class SAMLBearerAssertionClient extends BaseAccessTokenClient {

	private String authURL;

	private String username;

	private String password;

	private String samlRequest;

	private String clientID;

	private String clientSecret;

	private String domain;

	private String grantType;

	private String scope;

	private String tokenURL;
	
	private static ConnectorLogger _logger = ConnectorLogger.getLogger(SAMLBearerAssertionClient.class);


	public SAMLBearerAssertionClient() {

		super();
		this.grantType = "SAML_BEARER_ASSERTION";
	}

	public SAMLBearerAssertionClient(String authURL, String username, String password, String samlRequest, String clientID, String clientSecret, String domain, String grantType, String scope, String tokenURL) {

		super();
		// Default grant type; the argument assigned below replaces it, so a null grantType
		// argument leaves the field null.
		this.grantType = "SAML_BEARER_ASSERTION";
		this.authURL = authURL;
		this.username = username;
		this.password = password;
		this.samlRequest = samlRequest;
		this.clientID = clientID;
		this.clientSecret = clientSecret;
		this.domain = domain;
		this.grantType = grantType;
		this.scope = scope;
		this.tokenURL = tokenURL;

	}

	@Override
	public Map<String, Object> buildTokenRequestParams() {

		// Top-level keys describe both the SAML call and the token call; token-call form fields go
		// in a nested map under oauth_request_parameters.
		Map<String, Object> oauthParam = new HashMap<String, Object>();

		oauthParam.put("grant_type", grantType);
		oauthParam.put("saml_assertion_url", authURL);
		// Substitute the credentials into the SAML request template
		oauthParam.put("saml_request_body", samlRequest.replace("$username$", Util.escapeXmlSpecialChar(username)).replace("$password$", Util.escapeXmlSpecialChar(password)));
		// The token URL is read from configDetails, not from the tokenURL field.
		oauthParam.put("token_url", configDetails.getTokenURL());
		oauthParam.put("client_id", clientID);
		oauthParam.put("client_secret", clientSecret);

		Map<String, Object> additionalParam = new HashMap<String, Object>();

		additionalParam.put("scope", scope);
		// The outer grant_type holds this client's grantType value, while this nested one is the
		// fixed URN for the SAML 1.1 bearer grant.
		additionalParam.put("grant_type", "urn:ietf:params:oauth:grant-type:saml1_1-bearer");

		oauthParam.put("oauth_request_parameters", additionalParam);

		return oauthParam;

	}

	@Override
	public boolean validate() throws ConnectorException {

		// Seven fields are required; scope, grantType and tokenURL are not checked, so they may be
		// null here.
		if (AzureUtils.isNullOrEmpty(clientID) || 
				AzureUtils.isNullOrEmpty(clientSecret) || 
				AzureUtils.isNullOrEmpty(domain) || 
				AzureUtils.isNullOrEmpty(authURL) || 
				AzureUtils.isNullOrEmpty(password) || 
				AzureUtils.isNullOrEmpty(username) || 
				AzureUtils.isNullOrEmpty(samlRequest)) {
		    
		    _logger.error(() -> "Configuration Validation for SAML Bearer Assertion Grant Type Failed : Required parameter is missing");
			// The argument is a message key, not display text.
			throw new ConnectorException("azuread_validation_err_missing_config_attr");
		}

		return true;

	}

	@Override
	public void buildCredentials() {

		// grantType and tokenURL are left as they were, since configDetails supplies neither here.
		this.clientID = configDetails.getClientID();
		this.clientSecret = configDetails.getClientSecret();
		this.authURL = configDetails.getAuthURL();
		this.domain = configDetails.getDomain();
		this.password = configDetails.getPassword();
		this.username = configDetails.getUsername();
		this.samlRequest = configDetails.getSamlRequest();
		this.scope = configDetails.getScope();

	}

	@Override
	public String toString() {
		// password and clientSecret are masked; samlRequest is the template, without credentials
		// substituted.
		return "SAMLBearerAssertionClient [authURL=" + authURL + ", username=" + username + ", password= ****" + ", samlRequest=" + samlRequest + ", clientID=" + clientID + ", clientSecret= ****" + ", domain=" + domain + ", grantType=" + grantType + ", scope=" + scope + ", tokenURL=" + tokenURL + "]";
	}

	@Override
	public int hashCode() {

		// Folds all ten fields with the usual 31 multiplier, and a null field adds 0; with every
		// field null the result is 31 to the tenth power, wrapped to int range.
		final int prime = 31;
		int result = 1;
		result = prime * result + ((authURL == null) ? 0 : authURL.hashCode());
		result = prime * result + ((clientID == null) ? 0 : clientID.hashCode());
		result = prime * result + ((clientSecret == null) ? 0 : clientSecret.hashCode());
		result = prime * result + ((domain == null) ? 0 : domain.hashCode());
		result = prime * result + ((grantType == null) ? 0 : grantType.hashCode());
		result = prime * result + ((password == null) ? 0 : password.hashCode());
		result = prime * result + ((samlRequest == null) ? 0 : samlRequest.hashCode());
		result = prime * result + ((scope == null) ? 0 : scope.hashCode());
		result = prime * result + ((tokenURL == null) ? 0 : tokenURL.hashCode());
		result = prime * result + ((username == null) ? 0 : username.hashCode());
		return result;
	}

}
