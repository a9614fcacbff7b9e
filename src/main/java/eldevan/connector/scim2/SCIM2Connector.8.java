package eldevan.connector.scim2;

import connector.common.JsonUtil;
import connector.common.Util;
import connector.common.logging.ConnectorLogger;
import connector.common.logging.SensitiveTraceReturn;
import connector.common.oauth2.TokenGeneratorFactory;
import java.net.URI;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import eldevan.AbstractConnector;
import eldevan.ConnectorException;
import eldevan.rest.RestApi;
import org.apache.http.Header;
import org.apache.http.auth.AuthenticationException;
import org.apache.http.auth.UsernamePasswordCredentials;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.auth.BasicScheme;
import org.apache.http.message.BasicHeader;

/**
 * Connector for SCIM 2.0 compliant partner apis.
 **/
public class SCIM2Connector extends AbstractConnector {
	private static final ConnectorLogger log;

	private SCIM2Context _scim2Context;
	private String generatedToken;
	private boolean isRegenerateFlow;
	private boolean isInTestConnection;

	private RestApi getRestService() throws Exception {
		RestApi scimRest = null;
		boolean enforceNewAccessToken = false;

		String authType = this.getString("authType");
		// During test connection with OAuth2Login, a new token is always requested and the cached
		// one is dropped, so the cached-token branch below is skipped.
		if (authType.equalsIgnoreCase("OAuth2Login") && isInTestConnection) {
			enforceNewAccessToken = true;
			generatedToken = null;
		}

		final String sslProtocol = this.getString("SSL_PROTOCOL_VERSION");
		log.debug(() -> "SCIM 2.0 SSL protocol version used is " + sslProtocol);

		final String url = this.getRequiredString("host");
		log.debug(() -> "SCIM 2.0 URL used is " + url);

		if (authType.equalsIgnoreCase("Basic")) {
			String user = this.getRequiredString("user");
			String password = this.getRequiredString("password");

			scimRest = new RestApi(new URI(url), user.trim(), password.trim(), null, null,
					this.createScimHeaders(user, password, null), this.getConnectionTimeout());

		} else if (generatedToken != null) {
			scimRest = new RestApi(new URI(url), null, null, null, null,
					this.createScimHeaders(null, null, generatedToken), this.getConnectionTimeout());
		} else if (authType.equalsIgnoreCase("OAuth2Login")) {
			scimRest = new RestApi(new URI(url), null, null, null, null,
					this.createScimHeaders(null, null, getAccessToken(enforceNewAccessToken)),
					this.getConnectionTimeout());
		} else if (authType.equalsIgnoreCase("No Auth")) {
			scimRest = new RestApi(new URI(url), null, null, null, null, this.createScimHeaders(null, null, null), getConnectionTimeout());
		} else {
			scimRest = new RestApi(new URI(url), null, null, null, null,
					this.createScimHeaders(null, null, getOauthToken()), this.getConnectionTimeout());
		}
		scimRest.setTLSVersion(sslProtocol);
		return scimRest;
	}

	private void regenerateAccessToken(Exception e) throws ConnectorException {
		log.debug(() -> "Starting token regeneration ");
		String authType = this.getString("authType");
		// Regeneration runs at most once per instance, because the flag is set here and never
		// cleared in this class. A second failure is rethrown.
		if ("OAuth2Login".equals(authType) && !this.isRegenerateFlow) {
			this.isRegenerateFlow = true;
			// The new token is stored in generatedToken first, so the reloaded context's RestApi
			// picks it up through the cached-token branch.
			this.getAccessToken(true);
			try {
				this.getSCIMContext(true);
			} catch (Exception ex) {
				log.error(() -> "Exception while reloading scimContext.", ex);
				// The original failure's message is kept, with the reload exception as the cause.
				throw new ConnectorException(e.getMessage(), ex);
			}
			log.debug(() -> "Tokens regenerated");
		} else {
			throw new ConnectorException(e.getMessage(), e);
		}
	}
    
	/**
	 * Gets token.
	 *
	 * @param enForce for regenerating token
	 * @return the token
	 * @throws ConnectorException if any error occurs
	 */
	@SensitiveTraceReturn
	private String getAccessToken(boolean enForce) throws ConnectorException {
		Map<String, Object> tokenInfo = (Map<String, Object>) JsonUtil.parseJson(config.getString("oauthTokenInfo"), HashMap.class);
		
		if (config.getAttribute("grant_type").equals("JWT_BEARER"))
			setJWTParameters();
		
		// A stored token is reused unless none was saved or regeneration is forced.
		if(tokenInfo == null || enForce)
		{
			try {
			if ((config.getString("grant_type")).equalsIgnoreCase("password")) {
				log.info(() -> "Grant Type : Password");
				Map<String, Object> passworGrantMap = setPasswordGrantParameters();
				tokenInfo = TokenGeneratorFactory.getTokenInfo(passworGrantMap);
			} else {
				tokenInfo = TokenGeneratorFactory.getTokenInfo(config.getConfig());
			}
			} catch (ConnectorException ce) {
				throw ce;
			} catch (Exception e) {
				throw new ConnectorException("Token generation failed. " + e.getMessage(), e);
			}

			// Tokens fetched during test connection are not persisted to connector state.
			if (!isInTestConnection) {
				setConnectorState("oauthTokenInfo", JsonUtil.toJson(tokenInfo));
				if (!Util.isEmpty(tokenInfo) && Util.isNotNullOrEmpty((String)tokenInfo.get("refresh_token"))) {
					setConnectorState("refresh_token", tokenInfo.get("refresh_token"));
				}
				saveConnectorState();
			}
		}
		// For example, token_type "Bearer" and access_token "abc" give "Bearer abc".
		this.generatedToken = (String)tokenInfo.get("token_type") + " " + (String)tokenInfo.get("access_token");
		return this.generatedToken;
	}
	
	private void setJWTParameters() throws ConnectorException {
		Map<String, Object> additionalJwtPayloadMap = null;
		Map<String, Object> payloadMap = new HashMap<String, Object>();
		try {
			// Put headers in config
			config.setAttribute("oAuthJwtHeader", (Map<String, Object>) JsonUtil.parseJson(config.getString("oAuthJwtHeader")));
			
			// Put payloads in config
			payloadMap.put("iss", config.getAttribute("iss"));
			payloadMap.put("sub", config.getAttribute("sub"));
			payloadMap.put("aud", config.getAttribute("aud"));
			payloadMap.put("exp", "3");

			additionalJwtPayloadMap = (Map<String, Object>) JsonUtil.parseJson(config.getString("additional_payload"), HashMap.class);
			// Put additional payloads in config
			if (!Util.isEmpty(additionalJwtPayloadMap)) {
				// Additional payload entries overwrite iss, sub, aud or exp when they use the same
				// key.
				for (Map.Entry<String, Object> e : additionalJwtPayloadMap.entrySet()) {
					payloadMap.put(e.getKey(), e.getValue());
				}
			}
			config.setAttribute("oAuthJwtPayload",payloadMap);
		} catch (Exception e) {
			// Any parse or config failure is reported as this message key.
			throw new ConnectorException("err_scim_invalid_json_format");
		}
	}

	
	@SensitiveTraceReturn
	private String getOauthToken() {
		String oauthToken = this.getRequiredString("oauthBearerToken");
		// A value without a space gets the Bearer prefix: "abc" becomes "Bearer abc". "Token abc"
		// is sent unchanged.
		String[] arr = oauthToken.split(" ");
		return (arr.length == 1) ? "Bearer " + oauthToken : oauthToken;
	}

	private String buildRefString(String refObject, String nativeIdentifier) {
		String ref = null;

		// For example, "Users" and "42" give "Users/42". An empty id gives just "Users". An empty
		// refObject with an id present fails.
		if (Util.isNotNullOrEmpty(refObject) && Util.isNotNullOrEmpty(nativeIdentifier)) {
			ref = refObject + "/" + nativeIdentifier;
		} else if (Util.isNullOrEmpty(nativeIdentifier)) {
			ref = refObject;
		}

		if (Util.isNullOrEmpty(ref)) {
			throw new ConnectorException("Unable to construct _ref object for get/update/delete operations");
		}
		return ref;
	}

	@SensitiveTraceReturn
	private List<Header> createScimHeaders(String user, String password, String oauthToken) throws AuthenticationException {
		List<Header> headers = new ArrayList<Header>();
		final String DEFAULT_SCIM_CONTENT_TYPE = "application/scim+json";
		String contentType = this.getString("contentType");
		// The SCIM content type is used when none is configured. Accept is sent only when
		// configured.
		if (Util.isNullOrEmpty(contentType)) {
			contentType = DEFAULT_SCIM_CONTENT_TYPE;
		}
		String accept = this.getString("accept");
		headers.add(new BasicHeader("Content-Type", contentType));
		if (Util.isNotNullOrEmpty(accept)) {
			headers.add(new BasicHeader("Accept", accept));
		}

		String authType = this.getRequiredString("authType");
		if (authType.equalsIgnoreCase("Basic")) {
			UsernamePasswordCredentials creds = new UsernamePasswordCredentials(user, password);
			HttpGet httpGet = new HttpGet();
			BasicScheme scheme = new BasicScheme();
			// Produces the Authorization header for Basic credentials.
			Header authorizationHeader = scheme.authenticate(creds, httpGet, null);
			headers.add(authorizationHeader);
		} else if (authType.equalsIgnoreCase("No Auth")) {
			if (this.getString("noAuthHeaders") != null) {
				Map<String, String> headerMap = (Map<String, String>) this.getConfig().getAttribute("noAuthHeaders");

				if (!Util.isEmpty(headerMap)) {
					log.debug(() -> "Testing connection with custom headers");
					headerMap.forEach((key, val) -> {
						try {
							// Header values are decrypted. If decryption fails, the stored value
							// is sent as is.
							headers.add(new BasicHeader(key, getConnectorServices().decrypt(val)));
						} catch (Exception e) {
							headers.add(new BasicHeader(key, val));
							log.error(() -> "Exception occured while decrypting header value, Adding header value as it is.", e);
						}
					});
				}
			}
		}else {
			headers.add(new BasicHeader("Authorization", oauthToken));
		}

		return headers;
	}

	private SCIM2Context getSCIMContext(boolean reloadContext) throws Exception {
		RestApi scimRestApi;
		// The context is built once and cached. A reload creates a new RestApi with the current
		// credentials.
		if (this._scim2Context == null || reloadContext) {
			scimRestApi = this.getRestService();
			this._scim2Context = new SCIM2Context(scimRestApi);
		}
		return this._scim2Context;
	}

    
}
