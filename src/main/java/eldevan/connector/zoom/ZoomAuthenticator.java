package eldevan.connector.zoom;

import connector.common.Util;
import connector.common.logging.ConnectorLogger;
import connector.common.logging.LogContext;
import connector.sdk.webservices.auth.AuthenticationProvider;
import connector.sdk.webservices.exception.WebServicesSdkAuthException;

import java.nio.charset.StandardCharsets;
import java.util.Map;

import javax.crypto.spec.SecretKeySpec;

import eldevan.ConnectorConfig;
import eldevan.ConnectorException;

import org.jose4j.jws.JsonWebSignature;
import org.jose4j.jwt.JwtClaims;
import org.jose4j.lang.JoseException;

import branobex.tools.SensitiveTraceReturn;

/**
 * Zoom connector uses JWT token generated using API key and Secret to perform
 * Identity operations. It requires API Key and API Secret for token generation.
 * Token expiry can be configured based on the requirement.
 *
 */
public class ZoomAuthenticator implements AuthenticationProvider<String> {

	private static final ConnectorLogger logger = ConnectorLogger.getLogger(ZoomAuthenticator.class);

	/**
	 * Field config
	 */
	ConnectorConfig config;

	/**
	 * Field apiKey
	 */
	String apiKey;

	/**
	 * Field apiSecret
	 */
	String apiSecret;

	/**
	 * Field applicationAttributes
	 */
	private final Map<String, Object> applicationAttributes;

	/**
	 * Constructor for ZoomAuthenticator.
	 * 
	 * @param config
	 *            ConnectorConfig
	 * @param appAttributes
	 *            Map<String,Object>
	 */
	public ZoomAuthenticator(ConnectorConfig config, Map<String, Object> appAttributes) {

		this.config = null;
		this.apiKey = null;
		this.apiSecret = null;
		this.config = config;

		this.applicationAttributes = appAttributes;

	}

	/**
	 * Method authenticate. Authenticate to Zoom and return the access token.
	 * 
	 * @return the access token (type String)
	 * @throws WebServicesSdkAuthException
	 *             when there's a problem authenticating to the endpoint.
	 */
	@Override
	@SensitiveTraceReturn
	public String authenticate() throws WebServicesSdkAuthException {

		String apiKey = config.getString("apiKey");
		String apiSecret = config.getString("apiSecret");

		// The secret's UTF-8 bytes are used directly as the HMAC-SHA256 signing key.
		byte[] secretKey = apiSecret.getBytes(StandardCharsets.UTF_8);
		String accessKey = apiKey;

		JwtClaims claim = new JwtClaims();

		// The API key is written into the issuer claim of the token.
		claim.setIssuer(accessKey);
		// set default time to 180 minutes.
		int expTime = 180;
		// tokenExpirationTime is read as a number of minutes. It replaces the 180-minute default
		// only when it is set and non-empty.
		if (Util.isNotNullOrEmpty(config.getString("tokenExpirationTime"))) {
			expTime = Util.otoi(config.getString("tokenExpirationTime"));
		}

		// The expiry claim is now plus expTime minutes, so the default of 180 gives a token valid
		// for three hours.
		claim.setExpirationTimeMinutesInTheFuture(expTime);

		JsonWebSignature jwsSign = new JsonWebSignature();
		jwsSign.setPayload(claim.toJson());
		jwsSign.setHeader("typ", "JWT");
		// The HS256 header must match the HmacSHA256 key set on the next line.
		jwsSign.setHeader("alg", "HS256");
		jwsSign.setKey(new SecretKeySpec(secretKey, "HmacSHA256"));
		String accessToken = null;

		try {

			accessToken = jwsSign.getCompactSerialization();

			// The token is registered as a sensitive value right after it is created, before
			// anything is logged.
			LogContext.addSensitiveValue(accessToken);

			logger.debug(() -> "Token generated successfully ");

		} catch (JoseException e) {
			logger.error(() -> "Error while token generation : " + e.getMessage(), e);
			throw new ConnectorException("Error while token generation : " + e.getMessage(), e);
		}

		// Each call builds a fresh token and overwrites the "accesstoken" entry in the shared
		// attributes map.
		applicationAttributes.put("accesstoken", accessToken);

		return accessToken;
	}
}
