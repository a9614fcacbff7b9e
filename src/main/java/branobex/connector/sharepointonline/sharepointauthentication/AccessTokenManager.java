/*
 * Gets an OAuth access token for a SharePoint Online connector and writes refresh-token and
 * encryption settings back into the connector's saved state. getAccessToken drives the flow. For
 * application-credential grants it first calls setTenantInfo, which reads the tenant and resource
 * ids from an unauthenticated request's 401 response. generateToken then builds OAuth settings
 * from the shared ApplicationConfigurationDetails and runs the token client for the configured
 * grant type. saveRefreshToken persists the results. The configuration object is changed along the
 * way, so tenant discovery has to happen before generateToken reads the tenant id.
 */
package branobex.connector.sharepointonline.sharepointauthentication;

import connector.common.Util;
import connector.common.logging.ConnectorLogger;
import connector.common.logging.LogContext;

import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Arrays;
import java.util.Map;

import branobex.connector.ConnectorException;
import branobex.connector.InvalidConfigurationException;
import branobex.connector.O365SharepointOnlineConnector;
import branobex.connector.azuread.oauth.client.AccessTokenClientFactory;
import branobex.connector.azuread.oauth.client.BaseAccessTokenClient;
import branobex.connector.azuread.oauth.client.OAuthConfigurationDetails;
import branobex.connector.sharepointonline.SPOConnectionManager;
import branobex.tools.Untraced;

@Untraced
public class AccessTokenManager {

	private static ConnectorLogger _log = ConnectorLogger.getLogger(AccessTokenManager.class);

	/**
	 * Response map from the latest token request; it stays null until getAccessToken runs, and
	 * saveRefreshToken reads it without a null check.
	 */
	private Map<String, Object> tokenDetails;
	private ApplicationConfigurationDetails appConfigDetails;
	private O365SharepointOnlineConnector spoConnector;
	/**
	 * When true, saveRefreshToken copies a returned refresh token into the configuration and the
	 * connector state; the REFRESH_TOKEN grant turns it on automatically.
	 */
	boolean updateRefreshTokenInApp;

	public AccessTokenManager(ApplicationConfigurationDetails appConfigDetails, O365SharepointOnlineConnector spoConnector) {
		updateRefreshTokenInApp = false;
		this.appConfigDetails = appConfigDetails;
		this.spoConnector = spoConnector;
	}

	private boolean isUpdateRefreshTokenInApp() {
		return updateRefreshTokenInApp;
	}

	public void setUpdateRefreshTokenInApp(boolean updateRefreshTokenInApp) {
		this.updateRefreshTokenInApp = updateRefreshTokenInApp;
	}

	/**
	 * Returns a new manager on every call, so token details are not shared between managers.
	 */
	public static AccessTokenManager getAccessTokenManager(ApplicationConfigurationDetails appConfigDetails,
			O365SharepointOnlineConnector spoConnector) {
		return new AccessTokenManager(appConfigDetails, spoConnector);
	}

	/**
	 * Each call sends a new token request and returns the access_token from that response.
	 */
	public String getAccessToken() throws Exception {
		String accessToken = null;
		if (tokenDetails != null) {
			accessToken = (String) tokenDetails.get("access_token");
		}
		// Only these two grant types trigger tenant discovery; other grants use whatever tenant id
		// the configuration already holds.
		if (appConfigDetails.getGrantType().equals("CLIENT_CREDENTIALS")
				|| appConfigDetails.getGrantType()
						.equals("CERTIFICATE_CREDENTIALS")) {
			// set tenant and resourcetenant info only if application credential is used
			try {
				setTenantInfo();
			} catch (Exception e) {
				_log.error(() -> "Exception while fetching tenant id " + e.getMessage());
				// The cause is dropped and only its message is kept in the ConnectorException.
				throw new ConnectorException(e.getMessage());
			}
		}
		tokenDetails = generateToken();
		accessToken = (String) tokenDetails.get("access_token");
		saveRefreshToken();
		LogContext.addSensitiveValue(accessToken);
		return accessToken;
	}

	public void saveRefreshToken() {
		// For the REFRESH_TOKEN grant a rotated refresh token is always stored; for other grants
		// it is stored only if a caller set the flag.
		if (appConfigDetails.getGrantType().equals("REFRESH_TOKEN")) {
			setUpdateRefreshTokenInApp(true);
		}
		if (isUpdateRefreshTokenInApp() && tokenDetails.get("refresh_token") != null) {
			appConfigDetails.setRefreshToken(
					(String) tokenDetails.get("refresh_token"));
			spoConnector.setConnectorState("refresh_token",
					tokenDetails.get("refresh_token"));
			spoConnector.saveConnectorState();
			_log.warn(() -> "Updating app/source for Refresh Token details ");
		}

		// The attribute is a comma-separated list of names, and each missing name is appended; for
		// example, "client_Secret" becomes
		// "client_Secret,clientCertificate,privateKeyPassword,private_key,refresh_token". The
		// check is a substring match, and the state is saved whenever the attribute is non-empty,
		// even if nothing was appended.
		String encryptedAttr = spoConnector.getStringAttribute("encrypted");
		if (Util.isNotNullOrEmpty(encryptedAttr)) {
			StringBuilder newEncrypted = new StringBuilder(encryptedAttr);
			if (encryptedAttr.indexOf("clientCertificate") == -1) {
				newEncrypted.append(",").append("clientCertificate");
			}
			if (encryptedAttr.indexOf("privateKeyPassword") == -1) {
				newEncrypted.append(",").append("privateKeyPassword");
			}
			if (encryptedAttr.indexOf("client_Secret") == -1) {
				newEncrypted.append(",").append("client_Secret");
			}
			if (encryptedAttr.indexOf("private_key") == -1) {
				newEncrypted.append(",").append("private_key");
			}
			if (encryptedAttr.indexOf("refresh_token") == -1) {
				newEncrypted.append(",").append("refresh_token");
			}
			spoConnector.setConnectorState("encrypted",
					newEncrypted.toString());
			spoConnector.saveConnectorState();
			_log.warn(() -> "Updating app/source for encrypted attributes");
		}

	}
	
	public void setTenantInfo() throws ConnectorException {
		_log.debug(() -> "setting tenant and resource information");
		HttpURLConnection urlConnection = null;
		String responseHeader = "";
		int responseCode = HttpURLConnection.HTTP_BAD_REQUEST;
		try {
			URL url = new URL(
					"https://<domain>/_vti_bin/client.svc/".replace(
							"<domain>",
							appConfigDetails.getSharepointDomain()));
			urlConnection = (HttpURLConnection) url.openConnection();
			responseCode = SPOConnectionManager.processGETRequest(url, urlConnection, null);
			int code = responseCode;
			_log.info(() -> "Setting tenant info request Completed with response code " + code);
			// an unauthenticated request answers 401 with the tenant details in WWW-Authenticate
			if (responseCode == HttpURLConnection.HTTP_UNAUTHORIZED) {
				responseHeader = urlConnection.getHeaderField("WWW-Authenticate");
				if (Util.isNotNullOrEmpty(responseHeader)) {
					// The header is split on commas, and each part keeps the text after its first
					// "=" with quotes removed; for example, 'Bearer realm="t1"' sets tenant id t1.
					Arrays.asList(responseHeader.split(",")).forEach(s -> {
						if (s.contains("realm"))
							appConfigDetails
									.setTenantId(s.substring(s.indexOf("=") + 1).replace("\"", ""));
						if (s.contains("client_id"))
							appConfigDetails.setResourceTenantId(
									s.substring(s.indexOf("=") + 1).replace("\"", ""));
					});
				}
				// Both ids are required; if either is missing, the domain is reported as invalid.
				if (Util.isNullOrEmpty(appConfigDetails.getTenantId())
						|| Util.isNullOrEmpty(appConfigDetails.getResourceTenantId()))
					throw SPOConnectionManager.exceptionBucketing(
							new InvalidConfigurationException("error_invalid_domain"));
			} else {
				// Any response other than 401, including success, means the tenant could not be
				// discovered.
				throw SPOConnectionManager.exceptionBucketing(
						new InvalidConfigurationException("error_invalid_domain"));
			}
		} catch (Exception e) {
			_log.error(() -> "Exception " + e.getMessage());
			// Exceptions thrown inside the try block, including the invalid-domain ones, go
			// through exceptionBucketing here.
			throw SPOConnectionManager.exceptionBucketing(e);
		} finally {
			// The connection is closed on every path, including failures.
			if (urlConnection != null)
				urlConnection.disconnect();
		}
	}

	private Map<String, Object> generateToken() throws Exception {
		Map<String, Object> tokenMap = null;
		try {
			// The token URL is built from the tenant id discovered above or already held in the
			// configuration.
			appConfigDetails.setTokenURL(appConfigDetails.getTenantId());
			// prepare oauth configuration details
			OAuthConfigurationDetails oAuthConfigurationDetails = setOAuthConfigurationDetails();
			// pick the token client matching the configured grant type
			BaseAccessTokenClient tokenClient = AccessTokenClientFactory.getAccessTokenClient(
					appConfigDetails.getGrantType(), oAuthConfigurationDetails);
			// The client's validate() runs before the token request is sent.
			tokenClient.validate();
			tokenMap = tokenClient.executeTokenRequest();
		} catch (Exception e) {
			// Every failure, including network errors, is reported as an
			// InvalidConfigurationException that carries only the original message.
			throw SPOConnectionManager.exceptionBucketing(new InvalidConfigurationException(e.getMessage()));
		}
		return tokenMap;
	}

	private OAuthConfigurationDetails setOAuthConfigurationDetails() {
		OAuthConfigurationDetails oAuthConfigurationDetails = new OAuthConfigurationDetails();
		if (Util.isNotNullOrEmpty(appConfigDetails.getTenantId())) {
			// With a tenant id the client id takes the form "client@tenant"; without one it is
			// sent unchanged.
			oAuthConfigurationDetails.setClientID(appConfigDetails.getClientID() + "@" + appConfigDetails.getTenantId());
		} else {
			oAuthConfigurationDetails.setClientID(appConfigDetails.getClientID());
		}
		oAuthConfigurationDetails.setClientSecret(appConfigDetails.getClientSecret());
		oAuthConfigurationDetails.setDomain(appConfigDetails.getSharepointDomain());
		oAuthConfigurationDetails.setTokenURL(appConfigDetails.getTokenURL());
		oAuthConfigurationDetails.setScope("https://" + appConfigDetails.getSharepointDomain() + "/.default");
		oAuthConfigurationDetails.setRefreshToken(appConfigDetails.getRefreshToken());
		oAuthConfigurationDetails.setPrivateKey(appConfigDetails.getPrivateKey());
		oAuthConfigurationDetails.setPrivateKeyPassword(appConfigDetails.getPrivateKeyPassword());
		oAuthConfigurationDetails.setCertificate(appConfigDetails.getCertificate());
		oAuthConfigurationDetails.setAuthURL(appConfigDetails.getAuthURL());
		oAuthConfigurationDetails.setUsername(appConfigDetails.getUsername());
		oAuthConfigurationDetails.setPassword(appConfigDetails.getPassword());
		oAuthConfigurationDetails.setSamlRequest(appConfigDetails.getSamlRequest());
		// Resource tenant r, domain d and tenant t combine to "r/d@t".
		oAuthConfigurationDetails.setResourceTenantId(appConfigDetails.getResourceTenantId() + "/"
				+ appConfigDetails.getSharepointDomain() + "@" + appConfigDetails.getTenantId());

		return oAuthConfigurationDetails;
	}
}
