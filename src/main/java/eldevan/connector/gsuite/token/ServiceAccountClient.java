package eldevan.connector.gsuite.token;

import connector.common.Util;
import connector.common.logging.ConnectorLogger;
import connector.common.logging.LogContext;
import connector.common.oauth2.TokenGeneratorFactory;

import java.util.HashMap;
import java.util.Map;

import eldevan.InvalidConfigurationException;
import eldevan.connector.gsuite.common.GSuiteConstants;
import eldevan.connector.gsuite.common.GSuiteUtility;

/**
 * Client class to handle generation of access tokens for service accounts.
 * 
 */
public class ServiceAccountClient implements OAuth2Client {

	private String grantType;
	String algorithm;
	private String serviceAccountEmail;
	private String impersonatingUserEmail;
	private String scopes;
	private String audience;
	private Long issuedAt;
	private Long expiresAt;
	
	private String privateKey;
	private String privateKeyPassword;
	
	private static ConnectorLogger _logger = ConnectorLogger.getLogger(ServiceAccountClient.class); 

	/**
	 * Constructor
	 * 
	 * @param grantType
	 *            the assertion type
	 * @param algorithm
	 *            the algorithm
	 * @param serviceAccountEmail
	 *            the service account email
	 * @param impersonatingUserEmail
	 *            the impersonating user
	 * @param scopes
	 *            the scope of service account client
	 * @param audience
	 *            the token endpoint
	 * @param issuedAt
	 *            the token generated timestamp
	 * @param expiresAt
	 *            the token expiry
	 * @param privateKey
	 *            the private key
	 * @param privateKeyPassword
	 *            the private key password
	 */
	public ServiceAccountClient(String grantType, String algorithm,
			String serviceAccountEmail, String impersonatingUserEmail,
			String scopes, String audience, Long issuedAt, Long expiresAt,
			String privateKey, String privateKeyPassword) {
		// Going through the setters applies their defaults. The emails and key material are stored
		// exactly as passed.
		this.setGrantType(grantType);
		this.setAlgorithm(algorithm);
		this.serviceAccountEmail = serviceAccountEmail;
		this.impersonatingUserEmail = impersonatingUserEmail;
		this.setScopes(scopes);
		this.setAudience(audience);
		this.setIssuedAt(issuedAt);
		this.setExpiresAt(expiresAt);
		this.privateKey = privateKey;
		this.privateKeyPassword = privateKeyPassword;
	}

	/**
	 * @return the algorithm
	 */
	public String getAlgorithm() {
		return algorithm;
	}

	/**
	 * @param algorithm
	 *            the algorithm to set
	 */
	public void setAlgorithm(String algorithm) {
		// An empty or null algorithm falls back to RS256.
		this.algorithm = Util.isNotNullOrEmpty(algorithm) ? algorithm
				: "RS256";
	}

	/**
	 * @return the serviceAccountEmail
	 */
	public String getServiceAccountEmail() {
		return serviceAccountEmail;
	}

	/**
	 * @param serviceAccountEmail
	 *            the serviceAccountEmail to set
	 */
	public void setServiceAccountEmail(String serviceAccountEmail) {
		this.serviceAccountEmail = serviceAccountEmail;
	}

	/**
	 * @return the impersonatingUserEmail
	 */
	public String getImpersonatingUserEmail() {
		return impersonatingUserEmail;
	}

	/**
	 * @param impersonatingUserEmail
	 *            the impersonatingUserEmail to set
	 */
	public void setImpersonatingUserEmail(String impersonatingUserEmail) {
		this.impersonatingUserEmail = impersonatingUserEmail;
	}

	/**
	 * @return the scopes
	 */
	public String getScopes() {
		return scopes;
	}

	/**
	 * @param scopes
	 *            the scopes to set
	 */
	public void setScopes(String scopes) {
		// Commas become spaces so "a,b" is stored as "a b". Trimming happens first, so "a, b"
		// becomes "a  b" with two spaces. Null or empty input is stored as given.
		this.scopes = Util.isNotNullOrEmpty(scopes) ? scopes.trim()
				.replaceAll(",", " ") : scopes;
	}

	/**
	 * @return the audience
	 */
	public String getAudience() {
		return audience;
	}

	/**
	 * @param audience
	 *            the audience to set
	 */
	public void setAudience(String audience) {
		// An empty or null audience falls back to the JWT bearer token endpoint. This same value
		// is also sent as token_url.
		this.audience = Util.isNotNullOrEmpty(audience) ? audience
				: GSuiteConstants.AccessTokenEndpoints.JWT_BEARER.toString();
	}

	/**
	 * @return the issuedAt
	 */
	public Long getIssuedAt() {
		return issuedAt;
	}

	/**
	 * @param issuedAt
	 *            the issuedAt to set
	 */
	public void setIssuedAt(Long issuedAt) {
		// Null, zero or negative values are replaced with the current time in milliseconds from
		// System.currentTimeMillis().
		this.issuedAt = GSuiteUtility.isNotNull(issuedAt) && issuedAt > 0 ? issuedAt
				: System.currentTimeMillis();
	}

	/**
	 * @return the expiresAt
	 */
	public Long getExpiresAt() {
		return expiresAt;
	}

	/**
	 * @param expiresAt
	 *            the expiresAt to set
	 */
	public void setExpiresAt(Long expiresAt) {
		// Null, zero or negative values fall back to 15; any positive value is kept unchanged.
		this.expiresAt = GSuiteUtility.isNotNull(expiresAt) && expiresAt > 0 ? expiresAt
				: 15L;
	}

	/**
	 * @return the privateKey
	 */
	public String getPrivateKey() {
		return privateKey;
	}

	/**
	 * @param privateKey
	 *            the privateKey to set
	 */
	public void setPrivateKey(String privateKey) {
		this.privateKey = privateKey;
	}

	/**
	 * @return the privateKeyPassword
	 */
	public String getPrivateKeyPassword() {
		return privateKeyPassword;
	}

	/**
	 * @param privateKeyPassword
	 *            the privateKeyPassword to set
	 */
	public void setPrivateKeyPassword(String privateKeyPassword) {
		this.privateKeyPassword = privateKeyPassword;
	}

	/**
	 * @return the grantType
	 */
	public String getGrantType() {
		return grantType;
	}

	/**
	 * @param grantType
	 *            the grantType to set
	 */
	public void setGrantType(String grantType) {
		// An empty or null grant type falls back to the JWT bearer grant.
		this.grantType = Util.isNotNullOrEmpty(grantType) ? grantType
				: GSuiteConstants.GrantType.JWT_BEARER.toString();
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see eldevan.connector.gsuite.token.OAuth2Client#execute ()
	 */
	@Override
	public AccessToken execute() {
		
		_logger.debug(() -> "Generating new access token with service account.");
		
		AccessToken token = new AccessToken();
		// A load factor of 1 with these capacities holds every entry put below without resizing.
		Map<String, Object> header = new HashMap<>(2, 1F);
		header.put("alg", algorithm);
		Map<String, Object> payload = new HashMap<>(6, 1F);
		payload.put("iss", serviceAccountEmail);
		payload.put("sub", impersonatingUserEmail);
		payload.put("scope", scopes);
		payload.put("aud", audience);
		// The issued and expiry times are passed as decimal strings, not numbers.
		payload.put("iat", Long.toString(issuedAt));
		payload.put("exp", Long.toString(expiresAt));
		Map<String, Object> JWTRequest = new HashMap<>(6, 1F);
		// This map is the whole request handed to the token generator. It holds the header, the
		// claims, and the key with its password.
		JWTRequest.put("token_url", audience);
		JWTRequest.put("grant_type", grantType);
		JWTRequest.put("oAuthJwtHeader", header);
		JWTRequest.put("oAuthJwtPayload", payload);
		JWTRequest.put("private_key", privateKey);
		JWTRequest.put("private_key_password", privateKeyPassword);
		Map<String, Object> tokenMap = null;
		try {
			tokenMap = TokenGeneratorFactory.getTokenInfo(JWTRequest);
		} catch (Exception e) {
			_logger.error(() -> "Failed to generate access token with service account. " + e.getMessage());
			throw new InvalidConfigurationException(e.getMessage(), "google_apps_direct_error_suggestion_test_connection_failed", e);
		}
		String accToken = (String) tokenMap.get("access_token");
		// The token is registered as sensitive before it is stored or logged anywhere, so later
		// log output can mask it.
		LogContext.addSensitiveValue(accToken);	
		token.setToken(accToken);
		token.setType((String) tokenMap.get("token_type"));
		// Appending "" lets this accept either a numeric or a string expires_in. A missing value
		// becomes "null", and Long.valueOf then throws NumberFormatException.
		token.setExpiresIn(Long.valueOf(tokenMap.get("expires_in") + ""));
		_logger.debug(() -> "Successfully generated new access token with service account.");
		
		return token;
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see eldevan.connector.gsuite.token.OAuth2Client#isValid
	 * ()
	 */
	@Override
	public boolean isValid() {
		// The constructor and setters always fill algorithm, audience, grantType, issuedAt and
		// expiresAt with defaults. In practice, the result therefore depends on the emails, key,
		// password and scopes.
		return Util.isNotNullOrEmpty(algorithm)
				&& Util.isNotNullOrEmpty(audience)
				&& Util.isNotNullOrEmpty(grantType)
				&& Util.isNotNullOrEmpty(impersonatingUserEmail)
				&& Util.isNotNullOrEmpty(privateKey)
				&& Util.isNotNullOrEmpty(privateKeyPassword)
				&& Util.isNotNullOrEmpty(scopes)
				&& Util.isNotNullOrEmpty(serviceAccountEmail)
				&& GSuiteUtility.isNotNull(issuedAt)
				&& GSuiteUtility.isNotNull(expiresAt);
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see java.lang.Object#hashCode()
	 */
	@Override
	public int hashCode() {
		final int prime = 31;
		int result = 1;
		// issuedAt and expiresAt are left out, so clients that differ only in their timestamps
		// hash the same.
		result = prime * result
				+ ((algorithm == null) ? 0 : algorithm.hashCode());
		result = prime * result
				+ ((audience == null) ? 0 : audience.hashCode());
		result = prime * result
				+ ((grantType == null) ? 0 : grantType.hashCode());
		result = prime
				* result
				+ ((impersonatingUserEmail == null) ? 0 : impersonatingUserEmail
						.hashCode());
		result = prime * result
				+ ((privateKey == null) ? 0 : privateKey.hashCode());
		result = prime
				* result
				+ ((privateKeyPassword == null) ? 0 : privateKeyPassword
						.hashCode());
		result = prime * result + ((scopes == null) ? 0 : scopes.hashCode());
		result = prime
				* result
				+ ((serviceAccountEmail == null) ? 0 : serviceAccountEmail
						.hashCode());
		return result;
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see java.lang.Object#toString()
	 */
	@Override
	public String toString() {
		StringBuilder builder = new StringBuilder();
		builder.append("ServiceAccountClient [grantType=" + grantType)
				.append(", algorithm=" + algorithm)
				.append(", serviceAccountEmail=" + serviceAccountEmail)
				.append(", impersonatingUserEmail=" + impersonatingUserEmail)
				.append(", scopes=" + scopes)
				.append(", audience=" + audience)
				.append(", issuedAt=" + issuedAt)
				.append(", expiresAt=" + expiresAt)
				.append(", privateKey="
						+ (Util.isNotNullOrEmpty(privateKey) ? "***"
								: privateKey))
				.append(", privateKeyPassword="
						+ (Util.isNotNullOrEmpty(privateKeyPassword) ? "***"
								: privateKeyPassword)).append("]");
		return builder.toString();
	}
}
