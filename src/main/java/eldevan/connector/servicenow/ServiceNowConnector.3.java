package eldevan.connector.servicenow;

import connector.common.Util;
import connector.common.logging.ConnectorLogger;

import java.io.IOException;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import eldevan.AbstractConnector;
import eldevan.ConnectorException;
import eldevan.InvalidResponseException;
import eldevan.Result;
import eldevan.rest.request.CreateRequest;
import eldevan.rest.request.GetRequest;
import eldevan.rest.response.CreateResponse;

public class ServiceNowConnector extends AbstractConnector {

	private ServiceNowRestClient snowClient;
	
	private static ConnectorLogger log;

	private String _url;

	private String _username;

	private String _authType;

	private boolean isTestConnection;

	private String _accessToken;

	private String _tokenType;

	private String _accessTokenExpiresIn;

	private String _accessTokenCreateTime;

	private Map<String, String> _restEndPointMap;

	public int sessionPoolSize;

	public int sessionRetryCount;

	/**
	 * Expiry is measured from the saved create time plus expires_in seconds. For example, created
	 * at 1,000,000 ms with expires_in 3600 gives validity until 4,600,000 ms. If either value is
	 * missing from the fields and from connector state, the token is reported invalid.
	 */
	public boolean isValidAccessToken() {
		boolean isValidToken = false;
		if (Util.isNullOrEmpty(_accessTokenCreateTime)) {
			_accessTokenCreateTime = getString("access_token_create_time");
		}
		if (Util.isNullOrEmpty(_accessTokenExpiresIn)) {
			_accessTokenExpiresIn = getString("expires_in");
		}
		if (!Util.isNullOrEmpty(_accessTokenCreateTime) && !Util.isNullOrEmpty(_accessTokenExpiresIn)) {
			int expireTime = Integer.parseInt(_accessTokenExpiresIn);
			long createTime = Long.parseLong(_accessTokenCreateTime);
			// expires_in is in seconds, so it is scaled to milliseconds before comparing with the
			// clock.
			long expireTimeLong = expireTime * 1000L;
			long currentTime = System.currentTimeMillis();
			if (currentTime < (createTime + expireTimeLong)) {
				isValidToken = true;
			} else {
				isValidToken = false;
			}
		}
		return isValidToken;
	}

	private void getAccessToken() {

		String oAuthUrl = null;
		CreateResponse response = null;
		if (Util.isEmpty(_restEndPointMap) && config != null) {
			_restEndPointMap = (Map<String, String>) config.getAttribute("restEndPointMap");
		}
		if (!Util.isEmpty(_restEndPointMap)) {
			oAuthUrl = _restEndPointMap.get("oauth_token");
		}
		if (Util.isNullOrEmpty(oAuthUrl)) {
			oAuthUrl = "/oauth_token.do";
		}
		// The create time is taken before the request is sent, so the local expiry never falls
		// later than the server's.
		_accessTokenCreateTime = Long.toString(System.currentTimeMillis());

		ServiceNowRestClient snowClient = null;
		try {
			snowClient = new ServiceNowRestClient(getUri(), null, null, null, null, null);
			// A test connection runs without the shared session pool and leaves stored state
			// untouched.
			if (!isTestConnection) {
				snowClient.sessionPool = ServiceNowSessionPool.getInstance(_url, sessionPoolSize, sessionRetryCount);
			}
			CreateRequest request = new CreateRequest(oAuthUrl, null);
			List oAuthParam = createOAuthParams();
			request.setParams(oAuthParam);
			response = snowClient.createOAuthRequest(request, "");
		} finally {
			// The session goes back to the pool before the client closes, so a failed token
			// request does not leave a pooled session held.
			if (snowClient != null) {
				if (snowClient.session != null && !isTestConnection) {
					snowClient.sessionPool.releaseSession(snowClient.session);
				}
				try {
					snowClient.close();
					snowClient = null;
				} catch (IOException e) {
					log.warn(() -> "Failed to release the connection held by ServiceNow REST client to recreate access token.", e);
				}
			}
		}

		if (response != null) {
			Map<String, Object> jsonObject = (Map<String, Object>) response.getObjectFromRoot();
			_tokenType = jsonObject.get("token_type").toString();
			_accessToken = jsonObject.get("access_token").toString();
			_accessTokenExpiresIn = jsonObject.get("expires_in").toString();
			// The new token is persisted only outside a test connection, so testing never
			// overwrites the token in use.
			if (!isTestConnection) {
				setConnectorState("token_type", _tokenType);
				setConnectorState("access_token", _accessToken);
				setConnectorState("expires_in", _accessTokenExpiresIn);
				setConnectorState("access_token_create_time", _accessTokenCreateTime);
				saveConnectorState();

				log.info(() -> "Saved new Access token and Access Token expiration time = " + _accessTokenExpiresIn
						+ " into app config. Token Creation Time = " + _accessTokenCreateTime);

			}
		}
	}

	@Override
	public void testConnection() {
		// This flag keeps later token requests off the session pool and out of connector state.
		isTestConnection = true;
		try {
			getConfigParam();
			getRestService();
			// Only Basic authentication makes a user lookup here; any other type passes after
			// configuration alone.
			if (_authType.equals("Basic")) {
				GetRequest request = null;
				String url = getEndPointUrl("sys_user");
				request = new GetRequest(url);
				request.addParam("sysparm_query", "user_name=" + _username);
				snowClient.get(request, "");
			}
		} catch (ConnectorException e) {
			log.error(() -> "TestConnection failed.", e);
			throw e;
		} catch (Exception e) {
			ConnectorException ex = new ConnectorException("TestConnection failed.", null, e);
			log.error(() -> "TestConnection failed.", ex);
			throw ex;
		}
	}
	
	@Override
	public Result setPassword(String nativeIdentifier, String newPassword, String currentPassword, Date expiration,
			Map<String, Object> options) {
		log.debug(() -> "Set password for the account '" + nativeIdentifier + "'.");
		Result result = new Result(Result.Status.Committed);
		try {
			getConfigParam();
			getRestService();
			// make sure the REST client has a session pool
			holdSession();
			checkIfAccountExist(nativeIdentifier);

			Map<String, String> jsonObj = new HashMap<String, String>();
			String endPoint = null;
			jsonObj.put("user_sys_id", nativeIdentifier);
			jsonObj.put("password", newPassword);

			// When preExpire is absent, password_needs_reset is left out of the request.
			if (options != null && options.containsKey("preExpire")) {
				if ((boolean) options.get("preExpire")) {
					jsonObj.put("password_needs_reset", "true");
				} else {
					jsonObj.put("password_needs_reset", "false");
				}
			}
			endPoint = getEndPointUrl("x_sapo_iiq_connect_sysuser");
			// With no endpoint configured, no request is sent and the result stays Committed.
			if (!Util.isNullOrEmpty(endPoint)) {
				CreateRequest createRequest = new CreateRequest(endPoint, jsonObj);

				CreateResponse createResponse = snowClient.post(createRequest, "");
				if (createResponse != null) {
					Map<String, Object> resultObj = getJsonObject(createResponse);
					if (resultObj != null) {
						String status = (String) resultObj.get("status");
						if (!Util.isNullOrEmpty(status) && status.equals("error")) {
							throw new InvalidResponseException("Request execution failed. Status: " + status + " , "
									+ "Output: " + resultObj.get("error_message"), null, null);
						}
					}
				}
			}
		} catch (ConnectorException e) {
			log.error(() -> "Failed to set the password for the account '" + nativeIdentifier + "'. ", e);
			throw e;
		} catch (Exception e) {
			ConnectorException ex = new ConnectorException(
					"Failed to set the password for the account '" + nativeIdentifier + "'. ", null, e);
			log.error(() -> "Failed to set the password for the account '" + nativeIdentifier + "'. ", ex);
			throw ex;
		}
		return result;
	}

	private void holdSession() {
		// The existing pool is kept, so repeated calls share one pool.
		if (snowClient.sessionPool == null) {
			snowClient.sessionPool = ServiceNowSessionPool.getInstance(_url, sessionPoolSize, sessionRetryCount);
		}
	}

	/**
	 * Release errors are only logged, so close never throws.
	 */
	private void releaseClient() {
		if (snowClient != null) {
			try {
				releseSession();
				snowClient.close();
				snowClient = null;
			} catch (ConnectorException e) {
				log.warn(() -> "Failed to release the connection held by ServiceNow REST client. " + e.getMessage());
			} catch (Exception e) {
				log.warn(() -> "Failed to release the connection held by ServiceNow REST client. " + e.getMessage());
			}
		}
	}

	private void releseSession() {
		if (snowClient != null && snowClient.session != null) {
			snowClient.sessionPool.releaseSession(snowClient.session);
		}
	}

	@Override
	public void close() {
		releaseClient();
	}
}
