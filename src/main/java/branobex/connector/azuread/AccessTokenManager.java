/*
 * Supplies OAuth access tokens for one configured resource API, reusing a cached token while it is
 * still usable and otherwise requesting a new one. getAccessToken reads the cached entry for the
 * current resource from the configuration's token info. On a miss, an expired or outdated entry, a
 * forced regeneration or a connection test, it calls generateToken, which builds OAuth settings
 * from the configuration and runs the token client chosen by grant type. When a connector object
 * was supplied, the fresh token is written back into the configuration and the connector's saved
 * state. Callers set the resource API and flags before calling getAccessToken, because every
 * lookup is keyed by that resource.
 */
package branobex.connector.azuread;

import connector.common.JsonUtil;
import connector.common.logging.ConnectorLogger;
import connector.common.logging.LogContext;
import connector.common.logging.SensitiveTraceReturn;
import connector.common.logging.Untraced;

import java.util.Calendar;
import java.util.HashMap;
import java.util.Map;

import branobex.connector.AzureADConnector;
import branobex.connector.azuread.oauth.client.AccessTokenClientFactory;
import branobex.connector.azuread.oauth.client.BaseAccessTokenClient;
import branobex.connector.azuread.oauth.client.OAuthConfigurationDetails;
import branobex.connector.microsoft.rest.objects.v1.AccessToken;
import branobex.tools.Util;

@Untraced
public class AccessTokenManager {
	/**
	 * Maps each resource API name to its token detail map (access_token, expires_at, refresh_token
	 * and so on); it starts as the configuration's token info and may be null.
	 */
	private Map<String, Object> tokenInfo;
	private Map<String, Object> tokenDetails;
	/**
	 * Key into tokenInfo and audience of returned tokens; it also chooses the token URL scheme in
	 * getTokenURL.
	 */
	private String resourceAPI = "azureADGraph";
	private AzureADConnector connectorObject;
	private ConfigurationDetails configDetails;
	private boolean isTestConnection = false;
	private boolean regenerateToken = false;
	/**
	 * Hash of configDetails taken at construction and again after a refresh token update;
	 * isTokenValid rejects cached tokens when the configuration's stored hash no longer matches
	 * it.
	 */
	private int configHash;
	private boolean updateRefreshTokenInApp = false;
	private static ConnectorLogger logger = ConnectorLogger.getLogger(AccessTokenManager.class);

	private boolean isUpdateRefreshTokenInApp() {
		return updateRefreshTokenInApp;
	}

	/**
	 * @param updateRefreshTokenInApp the updateRefreshTokenInApp to set
	 */
	public void setUpdateRefreshTokenInApp(boolean updateRefreshTokenInApp) {
		this.updateRefreshTokenInApp = updateRefreshTokenInApp;
	}

	public void regenerateToken(boolean regenerateToken) {
		this.regenerateToken = regenerateToken;
	}

	public boolean isTestConnection() {
		return isTestConnection;
	}

	public void setTestConnection(boolean isTestConnection) {
		this.isTestConnection = isTestConnection;
	}

	public void setResourceAPI(String resourceAPI) {
		this.resourceAPI = resourceAPI;
	}

	private AccessTokenManager(ConfigurationDetails configDetails) {
		this.configDetails = configDetails;
		this.tokenInfo = configDetails.getTokenInfo();
		this.configHash = configDetails.hashCode();
	}

	private AccessTokenManager(AzureADConnector connectorObj, ConfigurationDetails configDetails) {
		this.connectorObject = connectorObj;
		this.configDetails = configDetails;
		this.tokenInfo = configDetails.getTokenInfo();
		this.configHash = configDetails.hashCode();
	}

	/**
	 * Without a connector object the manager still issues tokens, but setAndSaveConnectorState is
	 * never called, so nothing is persisted.
	 */
	public static AccessTokenManager getTokenManager(AzureADConnector connectorObj,
			ConfigurationDetails configDetails) {
		return connectorObj != null ? new AccessTokenManager(connectorObj, configDetails)
				: new AccessTokenManager(configDetails);
	}

	@SensitiveTraceReturn
	public AccessToken getAccessToken() throws Exception {
		// Inner map for the current resource; it is null when there is no token info or nothing is
		// cached for this resource.
		tokenDetails = tokenInfo != null ? (Map) this.tokenInfo.get(resourceAPI) : null;
		String accessToken = tokenDetails != null ? (String) tokenDetails.get("access_token") : null;
		// A cached token is reused only if it exists, is unexpired and matches the configuration
		// hash, and neither regeneration nor a connection test was requested.
		if (regenerateToken || accessToken == null || !isTokenValid() || isTestConnection) {

			tokenDetails = generateToken();
			accessToken = (String) tokenDetails.get("access_token");

			// Persisting needs the connector object; during a connection test this call clears the
			// cached token rather than storing it.
			if (connectorObject != null) {
				setAndSaveConnectorState();
			}

		}
		// Registers the token string with the log context as a sensitive value before the token is
		// logged below.
		LogContext.addSensitiveValue(accessToken);
		AccessToken token = new AccessToken();
		token.setAudience(resourceAPI);
		token.setToken(accessToken);
		// expires_in and expires_at must be stored as Long values, or these casts fail.
		token.setExpiresIn((Long) tokenDetails.get("expires_in"));
		token.setExpiresAt((Long) tokenDetails.get("expires_at"));
		token.setRefreshToken((String) tokenDetails.get("refresh_token"));
		token.setScope((String) tokenDetails.get("scope"));
		token.setType((String) tokenDetails.get("token_type"));
		token.setSamlAssertion((String) tokenDetails.get("assertion"));
		
		String tokenLog = token.toString();
		logger.debug(() -> "Access Token : "+tokenLog);

		return token;
	}

	@SensitiveTraceReturn
	private Map<String, Object> generateToken() throws Exception {

		Map<String, Object> tokenMap = null;
		try {

			// The resolved URL is stored in the configuration first, because
			// setOAuthConfigurationDetails reads the token URL from there.
			configDetails.setTokenURL(resourceAPI, getTokenURL());

			OAuthConfigurationDetails oAuthConfigurationDetails = setOAuthConfigurationDetails();

			BaseAccessTokenClient tokenClient = AccessTokenClientFactory
					.getAccessTokenClient(configDetails.getGrantType(), oAuthConfigurationDetails);
			tokenClient.validate();

			tokenMap = tokenClient.executeTokenRequest();

		} catch (Exception e) {
			// A message parsed from the reply is passed on alone, as callers show the cause in
			// its place; any other failure is passed on with its cause.
			String msg = extractErrorMessage(e.getMessage());
			e.printStackTrace();
			throw msg != null && !msg.equals(e.getMessage()) ? new Exception(msg) : new Exception(e);
		}

		return tokenMap;
	}

	private OAuthConfigurationDetails setOAuthConfigurationDetails() {
		OAuthConfigurationDetails oAuthConfigurationDetails = new OAuthConfigurationDetails();
		oAuthConfigurationDetails.setClientID(configDetails.getClientID());
		oAuthConfigurationDetails.setClientSecret(configDetails.getClientSecret());
		oAuthConfigurationDetails.setDomain(configDetails.getDomain());
		oAuthConfigurationDetails.setTokenURL(configDetails.getTokenURL(resourceAPI));
		oAuthConfigurationDetails.setScope(configDetails.getScope(resourceAPI));
		oAuthConfigurationDetails.setRefreshToken(configDetails.getRefreshToken());
		oAuthConfigurationDetails.setPrivateKey(configDetails.getPrivatekey());
		oAuthConfigurationDetails.setPrivateKeyPassword(configDetails.getPrivatekeyPassword());
		oAuthConfigurationDetails.setCertificate(configDetails.getCertificate());
		oAuthConfigurationDetails.setAuthURL(configDetails.getAuthURL());
		oAuthConfigurationDetails.setUsername(configDetails.getUsername());
		oAuthConfigurationDetails.setPassword(configDetails.getPassword());
		oAuthConfigurationDetails.setSamlRequest(configDetails.getSamlRequestBody());
		return oAuthConfigurationDetails;
	}

	/**
	 * Writes the new token into the configuration and, where enabled, into the connector state,
	 * then saves the state once if any entry changed. During a connection test the cached token
	 * info is cleared instead. Requires connectorObject to be non-null, which getAccessToken
	 * checks before calling.
	 */
	private void setAndSaveConnectorState() {
		boolean setConectorState = false;
		if (!isTestConnection) {

			if (tokenDetails == null) {
				tokenDetails = new HashMap<>();
			}
			if (tokenInfo == null) {
				tokenInfo = new HashMap<>();
			}
			// Records the grant type with the token, so the stored entry shows how it was
			// obtained.
			tokenDetails.put("authType", configDetails.getGrantType());
			tokenInfo.put(resourceAPI, tokenDetails);
			configDetails.setTokenInfo(tokenInfo);

			if (isUpdateRefreshTokenInApp() && tokenDetails.get("refresh_token") != null) {
				configDetails.setRefreshToken((String) tokenDetails.get("refresh_token"));
				connectorObject.setConnectorState("refresh_token", tokenDetails.get("refresh_token"));
				// The hash is taken again after the refresh token changes the configuration and is
				// stored on it, so isTokenValid does not reject the token just issued.
				this.configHash = configDetails.hashCode();
				configDetails.setConfigHash(this.configHash);
				setConectorState = true;
				logger.warn(() -> "Updating app/source for Refresh Token details ");
			}

			if (configDetails.isEnableTokenReutilization()) {
				connectorObject.setConnectorState("oauth_token_info", JsonUtil.toJson(tokenInfo));
				// tokenHash is the configuration hash taken after the token info was set on it.
				connectorObject.setConnectorState("tokenHash", configDetails.hashCode());
				setConectorState = true;
				logger.warn(() -> "Updating app/source for OAuth Token details ");
			}

		} else {

			configDetails.setTokenInfo(null);
			if (configDetails.isEnableTokenReutilization()) {
				connectorObject.setConnectorState("oauth_token_info", null);
				setConectorState = true;
				logger.warn(() -> "Updating app/source for cleaning OAuth Token details ");
			}
		}

		// The encrypted attribute is a comma-separated list of names, and each missing credential
		// name is appended. Checks use substring matching, and a missing oauth_token_info also
		// appends password. For example, the list "password" gains
		// ",oauth_token_info,password,clientCertificate,privateKeyPassword,private_key,refresh_token,exchangeUserPassword".
		// An empty or absent list is left untouched.
		String encryptedAttr = connectorObject.getStringAttribute("encrypted");
		if (Util.isNotNullOrEmpty(encryptedAttr)) {

			StringBuilder newEncrypted = new StringBuilder(encryptedAttr);

			if (encryptedAttr.indexOf("oauth_token_info") == -1) {
				newEncrypted.append(",").append("oauth_token_info").append(",").append("password");
			}
			if (encryptedAttr.indexOf("clientCertificate") == -1) {
				newEncrypted.append(",").append("clientCertificate");
			}
			if (encryptedAttr.indexOf("privateKeyPassword") == -1) {
				newEncrypted.append(",").append("privateKeyPassword");
			}

			if (encryptedAttr.indexOf("private_key") == -1) {
				newEncrypted.append(",").append("private_key");
			}

			if (encryptedAttr.indexOf("refresh_token") == -1) {
				newEncrypted.append(",").append("refresh_token");
			}
			if (encryptedAttr.indexOf("exchangeUserPassword") == -1) {
				newEncrypted.append(",").append("exchangeUserPassword");
			}
			connectorObject.setConnectorState("encrypted", newEncrypted.toString());
			setConectorState = true;
			logger.warn(() -> "Updating app/source for encrypted attributes");

		}
		// A single save covers every state change made above.
		if (setConectorState) {
			connectorObject.saveConnectorState();
			setConectorState = false;
		}

	}

	// Check token is still valid using token-expiry details
	private boolean isTokenValid() {
		// A hash mismatch means the configuration changed since this manager recorded it, so the
		// cached token is discarded.
		if (tokenDetails == null || configDetails.getConfigHash() != this.configHash) {
			return false;
		} else {
			// expires_at is an epoch-millisecond instant compared with the current time; a token
			// with expires_at 1000 is valid at 999 and invalid from 1000 on.
			if (Calendar.getInstance().getTimeInMillis() < (Long) tokenDetails.get("expires_at")) {
				return true;
			} else
				return false;
		}
	}

	/**
	 * Retrieve Token URL , if 'Token URL' is not provided, Token Endpoint will be
	 * derived from the token base and the domain.
	 */
	private String getTokenURL() {

		String tokenURL = null;
		// An explicit per-resource URL wins. Otherwise, client credentials for resources other
		// than msGraph and managementAPI use base B, domain D and version V to build B + D +
		// "/oauth2/token?api-version=" + V. Every other case uses the msGraph base plus the domain
		// and "/oauth2/v2.0/token", whatever the resource.
		if (Util.isNotNullOrEmpty(configDetails.getTokenURL(resourceAPI))) {
			tokenURL = configDetails.getTokenURL(resourceAPI);
		} else if ("CLIENT_CREDENTIALS".equals(configDetails.getGrantType()) && (!("msGraph".equals(resourceAPI)))
				&& (!("managementAPI".equals(resourceAPI)))) {
			StringBuilder temp = new StringBuilder(configDetails.getTokenBase(resourceAPI));
			temp.append(configDetails.getDomain()).append("/oauth2/token?")
					.append(new StringBuilder("api-version=").append(configDetails.getApiVersion()).toString());

			tokenURL = temp.toString();
		} else {
			StringBuilder temp = new StringBuilder(configDetails.getTokenBase("msGraph"));
			temp.append(configDetails.getDomain()).append("/oauth2/v2.0/token");
			tokenURL = temp.toString();
		}

		return tokenURL;
	}

	/**
	 * The method will parse the faulty message thrown by the token request and
	 * return an error message in descriptive form.
	 * 
	 * @return errMsg {@link String}
	 */
	private String extractErrorMessage(String messageObject) {
		String errMsg = null;
		try {

			// SOAP fault: the subcode value and the reason text are each the text after the first
			// '>' inside their element, joined as "subcode: reason". For example,
			// <s:Subcode><s:Value>X</s:Value></s:Subcode> yields X.
			if (messageObject.contains("<s:Envelope")) {
				String reason = null;
				if (messageObject.contains("<s:Subcode>")) {
					String temp = messageObject.substring(
							messageObject.indexOf("<s:Subcode>") + "<s:Subcode>".length(),
							messageObject.indexOf("</s:Value></s:Subcode>"));
					errMsg = temp.substring(temp.indexOf(">") + 1, temp.length());
				}

				if (messageObject.contains("<s:Reason>")) {
					String temp = messageObject.substring(
							messageObject.indexOf("<s:Reason>") + "<s:Reason>".length(),
							messageObject.indexOf("</s:Text></s:Reason>"));
					reason = temp.substring(temp.indexOf(">") + 1, temp.length());
					errMsg = errMsg != null ? new StringBuilder(errMsg).append(": ").append(reason).toString() : reason;
				}

			} else if ((messageObject.contains("{")) && (messageObject.contains("}"))) {
				// The slice runs from the first '{' to the first '}'; a body with error "e" and
				// error_description "d" gives "e: d". A missing field throws, and the raw message
				// is returned instead.
				Map<String, Object> parsedMap = JsonUtil
						.toMap(messageObject.substring(messageObject.indexOf("{"), messageObject.indexOf("}") + 1));
				errMsg = new StringBuilder(String.valueOf(parsedMap.get("error").toString())).append(": ")
						.append(parsedMap.get("error_description").toString()).toString();
			}
			// Text that matches neither format is returned as is. A null message fails on contains
			// and yields null, which generateToken turns into a wrapped exception.
			if (errMsg == null)
				errMsg = messageObject;

		} catch (Exception e) {
			errMsg = messageObject;
		}
		return errMsg;
	}
}
