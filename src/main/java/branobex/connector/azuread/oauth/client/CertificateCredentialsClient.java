/*
 * Obtains an Azure AD access token by signing a JWT client assertion with a private key and
 * sending it in a client_credentials request. buildCredentials copies settings from configDetails
 * into fields, validate checks the required ones, and executeTokenRequest calls
 * buildTokenRequestParams to assemble a nested map of header, payload, key and body parameters.
 * The inner JWTClientBuilder turns that map into JwtGrantCredentials, sets the token URL and body
 * parameters, and rewrites the request so the assertion travels as client_assertion. The
 * certificate's SHA-1 thumbprint becomes the x5t header, and secret values are masked in toString
 * or registered with LogContext as sensitive.
 */
package branobex.connector.azuread.oauth.client;

import connector.common.Util;
import connector.common.logging.ConnectorLogger;
import connector.common.logging.LogContext;
import connector.common.logging.SensitiveTraceReturn;
import connector.common.oauth2.BaseTokenClient;
import connector.common.oauth2.client.OAuth2JwtClient;
import connector.common.oauth2.common.credentials.Credentials;
import connector.common.oauth2.common.credentials.JwtGrantCredentials;
import connector.common.oauth2.common.token.OAuthToken;

import java.io.ByteArrayInputStream;
import java.io.UnsupportedEncodingException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.cert.Certificate;
import java.security.cert.CertificateException;
import java.security.cert.CertificateFactory;
import java.util.Base64;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

import branobex.connector.ConnectorException;
import branobex.connector.azuread.AzureUtils;

/**
 * The Class CertificateCredentialsClient is derived from BaseAccessTokenClient class.
 * It represents Certificate Grant Type for accessing resources from Azure Active Directory.
 * Backend API connect to Azure AD using OAuth JWT Client from OAuth2Client library
 *
 */
public class CertificateCredentialsClient extends BaseAccessTokenClient {

	/**
	 * All credential fields stay null until buildCredentials runs, so it must be called before
	 * validate or buildTokenRequestParams.
	 */
	private String clientId;
	private String clientSecret;
	private String scope;
	private String privateKey;
	private String privateKeyPassword;
	private String certificate;
	/**
	 * Read from configuration but used only in toString and hashCode.
	 */
	private String domain;
	/**
	 * Set once in the constructor and used only in toString and hashCode; the grant actually sent
	 * is fixed in JWTClientBuilder.build.
	 */
	private String grantType;
	private static final ConnectorLogger _log = ConnectorLogger.getLogger(CertificateCredentialsClient.class);

	public CertificateCredentialsClient() {
		super();
		this.grantType = "CLIENT_CREDENTIALS";
	}

	@Override
	public Map<String, Object> buildTokenRequestParams() {
		Map<String, Object> JWTRequest = new HashMap<>();
		// The token endpoint serves both as the JWT audience and as the URL the request is posted
		// to.
		String Audience = this.configDetails.getTokenURL();
		// Seconds since the epoch, truncated, e.g. 12345678 ms gives 12345; used for both iat and
		// nbf so the token is valid from now.
		long now = new Date().getTime()/1000;
		String thumbprint;
		try {
			// the SHA-1 thumbprint of the certificate goes in the x5t header
			thumbprint = base64EncodedValue(certificate);
		} catch (Exception e) {
			// Any parsing or digest failure is rethrown unchecked, so a bad certificate stops the
			// request before any network call.
			_log.error(() ->  "Certificate not generated because : "+e.getMessage());
			throw new IllegalStateException("Certificate not generated", e);
		}
		Map<String, Object> header = new HashMap<>();
		header.put("alg", "RS256");
		header.put("typ", "JWT");
		header.put("x5t", thumbprint);
		
		Map<String, Object> payload = new HashMap<>();
		payload.put("iss",clientId);
		payload.put("sub",clientId);
		payload.put("aud",Audience);
		payload.put("exp",String.valueOf(15L));
		payload.put("iat",String.valueOf(now));
		payload.put("nbf",String.valueOf(now));
		// The header entries are merged into the payload too, so alg, typ and x5t reach
		// prepareJwtCredentials as extra claims alongside iat and nbf.
		payload.putAll(header);
		
		JWTRequest.put("token_url", Audience);
		JWTRequest.put("grant_type", "JWT_BEARER");
		JWTRequest.put("client_id", clientId);
		JWTRequest.put("oAuthJwtHeader", header);
		JWTRequest.put("oAuthJwtPayload", payload);
		JWTRequest.put("private_key", privateKey);
		JWTRequest.put("private_key_password", privateKeyPassword);
		// These entries are added one by one as request body parameters by
		// prepareAdditionalBodyParams; each value must be a String or that cast fails.
		Map<String, Object> additionalParams = new HashMap<>();
		additionalParams.put("client_id", clientId);
		additionalParams.put("client_secret", clientSecret);
		additionalParams.put("client_assertion_type", "urn:ietf:params:oauth:client-assertion-type:jwt-bearer");
		additionalParams.put("scope", scope);
		JWTRequest.put("oauth_request_parameters", additionalParams);
		return JWTRequest;
	}

	@Override
	public boolean validate() throws ConnectorException{

		// All four values must be non-empty; this never returns false and throws on any missing
		// one. No client secret is needed, as the signed assertion authenticates the client.
		if (!AzureUtils.isNullOrEmpty(clientId) && !AzureUtils.isNullOrEmpty(privateKey)
				&& !AzureUtils.isNullOrEmpty(privateKeyPassword) 
				&& !AzureUtils.isNullOrEmpty(certificate))
			return true;
		else {
			_log.error(() -> "Configuration Validation for Certificate Credentials Grant Type Failed : Required parameter is missing");
			throw new ConnectorException("azuread_validation_err_missing_config_attr");
		}
	}

	@Override
	public void buildCredentials() {
		clientId = this.configDetails.getClientID();
		domain = this.configDetails.getDomain();
		privateKey = this.configDetails.getPrivateKey();
		privateKeyPassword = this.configDetails.getPrivateKeyPassword();
		certificate = this.configDetails.getCertificate();
		clientSecret = this.configDetails.getClientSecret();
		scope = this.configDetails.getScope();
	}

	@Override
	public String toString() {
		return "CertificateCredentialsClient  clientId=" + clientId + ", scope=" + scope + ", privateKey="
				+ "*********" + ", privateKeyPassword=" + "********"
				+ ", certificate=" + "*****" + ", domain=" + domain
				+ ", clientSecret= " + "****" + ", grantType=" + grantType + "]";
	}

	@Override
	public int hashCode() {
		final int prime = 31;
		int result = 1;
		// Combines all eight fields with the usual multiply-by-31 scheme, treating a null field as
		// 0.
		result = prime * result + ((certificate == null) ? 0 : certificate.hashCode());
		result = prime * result + ((clientId == null) ? 0 : clientId.hashCode());
		result = prime * result + ((domain == null) ? 0 : domain.hashCode());
		result = prime * result + ((grantType == null) ? 0 : grantType.hashCode());
		result = prime * result + ((privateKey == null) ? 0 : privateKey.hashCode());
		result = prime * result + ((privateKeyPassword == null) ? 0 : privateKeyPassword.hashCode());
		result = prime * result + ((scope == null) ? 0 : scope.hashCode());
		result = prime * result + ((clientSecret == null) ? 0 : clientSecret.hashCode());
		return result;
	}

	@Override
	public Map<String, Object> executeTokenRequest() throws Exception {
		Map<String, Object> tokenMap = null;
		// This instance only hosts getOAuthClient, which builds its own fresh JWTClientBuilder for
		// the actual request.
		JWTClientBuilder jwtBuilder = new JWTClientBuilder(false);
		try {
			tokenMap = jwtBuilder.getOAuthClient(buildTokenRequestParams());
			// Registers the token as sensitive again here; the same is done inside getOAuthClient.
			LogContext.addSensitiveValue(tokenMap.get("access_token"));
			_log.info(() -> "Request completed and Access token generated Successfully");
		} catch (Exception e) {
			_log.error(() -> "Exception while generating access token "+e.getMessage());
			// Every failure, checked or not, reaches the caller as a ConnectorException whose
			// message carries the original exception's text.
			throw new ConnectorException("Exception : "+e);
		}
		return tokenMap;
	}
	
	public class JWTClientBuilder extends OAuth2JwtClient.OAuth2JwtBuilder{
	
		public JWTClientBuilder(boolean forceRefresh) {
			super(forceRefresh);
		}
		
		// sends the signed JWT as a client assertion of a client_credentials request
		@Override
		protected void build() throws Exception {
			super.build();
			this.requestParams.put("grant_type", "client_credentials");
			// The assertion produced by the parent build is moved under the client_assertion key,
			// because super.build must run first to create it.
			String assertion = (String) this.requestParams.get("assertion");
			this.requestParams.remove("assertion");
			this.requestParams.put("client_assertion", assertion);
			this.requestParams.remove("client_secret");
		}
		
		public Map<String, Object> getOAuthClient(final Map<String, Object> oauth2Attributes) throws Exception{
			// forceRefresh is false, so a still-valid token held by the generator is returned
			// without a new request.
			BaseTokenClient.OAuth2TokenClientBuilder builder = new JWTClientBuilder(false);
			Map<String, Object> oauthParameters = (Map<String, Object>) oauth2Attributes.get("oauth_request_parameters");
			builder.setOAuthCredentials(prepareJwtCredentials(oauth2Attributes));
			builder.setTokenUrl((String) oauth2Attributes.get("token_url"));
			prepareAdditionalBodyParams(builder, oauthParameters);
			final BaseTokenClient tokenGenerator = builder.init();
			OAuthToken token = tokenGenerator.needsRefresh() ? tokenGenerator.generateToken()
												: tokenGenerator.getToken();
			LogContext.addSensitiveValue(token.getAccessToken());
			Map<String, Object> tokenMap = new HashMap<>();
			tokenMap.put("access_token", token.getAccessToken());
			tokenMap.put("token_type", token.getTokenType());
			tokenMap.put("scope", token.getScope());
			tokenMap.put("expires_in", token.getExpiresIn());
			tokenMap.put("expires_at", token.getExpiresAt());
			
			return tokenMap;
		}
		
		private void prepareAdditionalBodyParams(BaseTokenClient.OAuth2TokenClientBuilder builder, Map<String, Object> oauthParameters) {
			if(!Util.isEmpty(oauthParameters)) {
				for(Map.Entry<String, Object> oauthParameter : oauthParameters.entrySet()) {
					// Values are cast to String, so a null scope or client secret passes through
					// as null.
					builder.addRequestParameter(oauthParameter.getKey(), (String)oauthParameter.getValue());
				}
			}
		}
		
		private Credentials prepareJwtCredentials(final Map<String, Object> attributes) {
			Map<String, Object> payloadMap = new HashMap<>();
			// Copies the payload so removing the standard claims below does not alter the map held
			// in the request attributes.
			payloadMap.putAll((Map<String, Object>) attributes.get("oAuthJwtPayload"));
			String issuer = (String) payloadMap.get("iss");
			String audience = (String) payloadMap.get("aud");
			String subject = (String) payloadMap.get("sub");
			String expiry = (String) payloadMap.get("exp");
			payloadMap.remove("iss");
			payloadMap.remove("aud");
			payloadMap.remove("sub");
			payloadMap.remove("exp");
			// The attributes map from buildTokenRequestParams has no top-level client_secret key,
			// so null is passed for it; the four removed claims are supplied as separate
			// arguments.
			return new JwtGrantCredentials((String) attributes.get("client_id"),
					(String) attributes.get("client_secret"), issuer, audience,
					subject, expiry, (String) attributes.get("private_key"), 
					(String) attributes.get("private_key_password"),(Map) attributes.get("oAuthJwtHeader"), (Map) payloadMap);
		}
	}

	private String base64EncodedValue(String certificate)
			throws CertificateException, UnsupportedEncodingException, NoSuchAlgorithmException {
		// The certificate text is parsed as X.509, and the digest is taken over its DER encoding
		// rather than the raw string, so PEM formatting does not change the thumbprint.
		CertificateFactory fact = CertificateFactory.getInstance("X.509");
		Certificate cc = fact.generateCertificate(new ByteArrayInputStream(certificate.getBytes("utf-8")));
		MessageDigest digester = MessageDigest.getInstance("SHA-1");
        String base64EncodedValue = encode(digester.digest(cc.getEncoded()));
        LogContext.addSensitiveValue(base64EncodedValue);
		return base64EncodedValue;
	}

	@SensitiveTraceReturn
	private String encode(byte[] value) {
		return Base64.getUrlEncoder().withoutPadding()
				.encodeToString(value);
	}
}
