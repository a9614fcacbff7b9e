/*
 * Exchanges a stored client ID, client secret and refresh token for a new OAuth2 access token by
 * POSTing them as parameters to the refresh token endpoint. The constructor routes the grant type
 * through setGrantType, so a blank grant type becomes the refresh token grant. execute builds the
 * request and runs it through GSuiteHttpExecutor. It then either turns a failed response into an
 * InvalidConfigurationException carrying the provider's error code, or copies the token, type and
 * lifetime from the response body into an AccessToken.
 */
package eldevan.connector.gsuite.token;

import connector.common.Util;
import connector.common.logging.ConnectorLogger;
import connector.common.logging.LogContext;

import java.util.HashMap;
import java.util.Map;

import eldevan.InvalidConfigurationException;
import eldevan.connector.gsuite.common.GSuiteConstants;
import eldevan.connector.gsuite.http.GSuiteHttpExecutor;
import eldevan.connector.gsuite.http.GSuiteHttpRequest;
import eldevan.connector.gsuite.http.GSuiteHttpResponse;

public class ClientCredentialsClient implements OAuth2Client {

	private String grantType;
	private String clientID;
	private String clientSecret;
	private String refreshToken;

	private static ConnectorLogger _logger =
			ConnectorLogger.getLogger(ClientCredentialsClient.class);

	public ClientCredentialsClient(String grantType, String clientID, String clientSecret,
			String refreshToken) {
		super();
		// Going through the setter rather than assigning the field means a null or empty argument
		// is replaced by the refresh token grant instead of being stored.
		this.setGrantType(grantType);
		this.clientID = clientID;
		this.clientSecret = clientSecret;
		this.refreshToken = refreshToken;
	}

	public String getClientID() {
		return clientID;
	}

	/**
	 * @param clientID the clientID to set
	 */
	public void setClientID(String clientID) {
		this.clientID = clientID;
	}

	public String getClientSecret() {
		return clientSecret;
	}

	/**
	 * @param clientSecret the clientSecret to set
	 */
	public void setClientSecret(String clientSecret) {
		this.clientSecret = clientSecret;
	}

	public String getRefreshToken() {
		return refreshToken;
	}

	/**
	 * @param refreshToken the refreshToken to set
	 */
	public void setRefreshToken(String refreshToken) {
		this.refreshToken = refreshToken;
	}

	public String getGrantType() {
		return grantType;
	}

	/**
	 * @param grantType the grantType to set; falls back to the refresh token grant when empty
	 */
	public void setGrantType(String grantType) {
		this.grantType = Util.isNotNullOrEmpty(grantType) ? grantType
				: GSuiteConstants.GrantType.REFRESH_TOKEN.toString();
	}

	@Override
	public boolean isValid() {
		// All four values must be non-empty; execute does not call this check itself, so a caller
		// that skips it sends whatever is stored.
		return Util.isNotNullOrEmpty(clientID) && Util.isNotNullOrEmpty(clientSecret)
				&& Util.isNotNullOrEmpty(refreshToken) && Util.isNotNullOrEmpty(grantType);
	}

	@Override
	public AccessToken execute() {
		_logger.debug(() -> "Generating new access token with Client Credentials");

		AccessToken accessToken = new AccessToken();
		Map<String, String> params = new HashMap<String, String>();
		params.put("client_id", this.clientID);
		params.put("client_secret", this.clientSecret);
		params.put("refresh_token", this.refreshToken);
		params.put("grant_type", this.grantType);

		GSuiteHttpRequest request =
				new GSuiteHttpRequest(GSuiteConstants.HttpMethod.POST,
						GSuiteConstants.AccessTokenEndpoints.REFRESH_TOKEN.toString(),
						params, true);
		GSuiteHttpExecutor executor = new GSuiteHttpExecutor();
		// The body is parsed into a generic Map, so later field reads need casts and string
		// conversion.
		GSuiteHttpResponse response = executor.execute(request, Map.class);
		Map<String, Object> data = (Map<String, Object>) response.getResponse();
		if (!response.isSuccess()) {
			String msg = "HTTP not ended OK. Response Code - " + response.getResponseCode()
					+ " Error - " + response.getResponseMessage();
			// The provider's "error" code becomes the detail argument of the exception and drives
			// the suggestion chosen below.
			String error = String.valueOf(response.getError().get("error"));
			InvalidConfigurationException exception = new InvalidConfigurationException();
			exception.setDetailedError("google_apps_direct_error_message_test_connection_failed",
					new Object[] { error });
			// Only two codes get a suggestion: invalid_grant points at the refresh token,
			// invalid_client at the connection settings, and any other code is thrown with the
			// detail alone.
			if ("invalid_client".equals(error) || "invalid_grant".equals(error)) {
				if ("invalid_grant".equals(error)) {
					exception.setPossibleSuggestion(
							"google_apps_direct_error_suggestion_invalid_refresh_token", new Object[0]);
				} else {
					exception.setPossibleSuggestion(
							"google_apps_direct_error_suggestion_test_connection_failed", new Object[0]);
				}
			}
			_logger.error(() -> "Client Credentials client failed. " + msg + ", Error=" + error,
					exception);
			throw exception;
		}

		String accToken = (String) data.get("access_token");
		// Adding accToken to sensitive fields. This will be masked in log file
		LogContext.addSensitiveValue(accToken);
		accessToken.setToken(accToken);
		accessToken.setType((String) data.get("token_type"));
		// Parsing through String and Double accepts both 3599 and 3599.0 and truncates a fraction,
		// e.g. 3599.0 becomes 3599; a missing field becomes "null" and throws
		// NumberFormatException.
		accessToken.setExpiresIn((long) Double.parseDouble(String.valueOf(data.get("expires_in"))));

		_logger.debug(
				() -> "Successfully generated new access token with Client Credentials");
		return accessToken;
	}

	@Override
	public int hashCode() {
		final int prime = 31;
		int result = 1;
		// Each of the four fields is folded in with the multiplier 31, with null counting as 0.
		result = prime * result + ((clientID == null) ? 0 : clientID.hashCode());
		result = prime * result + ((clientSecret == null) ? 0 : clientSecret.hashCode());
		result = prime * result + ((grantType == null) ? 0 : grantType.hashCode());
		result = prime * result + ((refreshToken == null) ? 0 : refreshToken.hashCode());
		return result;
	}

	@Override
	public String toString() {
		// The secret and refresh token are always printed as *** so the string can be logged,
		// while the client ID and grant type appear in full.
		return "ClientCredentialsClient [grantType=" + grantType + ", clientID=" + clientID
				+ ", clientSecret=***" + ", refreshToken=***]";
	}

}
