/*
 * Builds a token client for the OAuth 2.0 refresh token grant. validate requires
 * RefreshTokenGrantCredentials with a non-empty client id, client secret and refresh token, plus a
 * token URL. build sends the refresh token, client id and client secret as request parameters. It
 * also adds a Basic header built from the id and secret unless an Authorization header was
 * supplied.
 */
package connector.common.oauth2.client;

import connector.common.LoggingUtil;
import connector.common.Util;
import connector.common.oauth2.BaseTokenClient;
import connector.common.oauth2.common.credentials.RefreshTokenGrantCredentials;

/**
 * OAuth2RefreshTokenClient is OAuth2 client using refresh token.
 *
 * It's used for requesting and refreshing OAuth 2.0 access tokens.
 * 
 * 
 */
public class OAuth2RefreshTokenClient extends BaseTokenClient {
  private static final Class <OAuth2RefreshTokenClient> CLASS = OAuth2RefreshTokenClient.class;
  
  private OAuth2RefreshTokenClient(boolean forceRefresh) {
    super (forceRefresh);
  }

  /**
   * OAuth2RefreshTokenBuilder builder to produce OAuth2RefreshTokenClient
   * 
   * 
   */
  public static class OAuth2RefreshTokenBuilder extends OAuth2TokenClientBuilder {

    public OAuth2RefreshTokenBuilder(boolean forceRefresh) {
      super(forceRefresh);
    }

    @Override
    protected void build() throws Exception {
      LoggingUtil.entering(CLASS, "init", null);
      client = new OAuth2RefreshTokenClient (forceRefresh);
      // The cast is needed for getRefreshToken; the id and secret are read through the general
      // credentials field.
      RefreshTokenGrantCredentials creds = (RefreshTokenGrantCredentials)credentials;
      addRequestParameter("grant_type", "refresh_token");
      addRequestParameter("refresh_token", creds.getRefreshToken());
      addRequestParameter("client_id", credentials.getClientId());
      addRequestParameter("client_secret", credentials.getClientSecret());
      // An existing non-empty Authorization header is left as it is, so the client secret then
      // travels only in the form body.
      if(Util.isEmpty(headers) || Util.isEmpty(headers.get("Authorization"))) {
        LoggingUtil.debug(CLASS, "Authorization header missing. Hence adding explicitly.");
        addBasicAuthorizationHeader(credentials.getClientId(), credentials.getClientSecret());
      }
      LoggingUtil.exiting(CLASS, "init", null, null);
    }
    
    @Override
    protected void validate() throws Exception {
      // Null is rejected first because the type-error message calls getClass on the credentials
      // and would otherwise throw NullPointerException.
      if(credentials == null) {
        throw new Exception("Missing crendentials: client Id / client secret / refresh token!");
      }
      if (!(credentials instanceof RefreshTokenGrantCredentials)) {
        throw new Exception(
            "Credentials of type " + RefreshTokenGrantCredentials.class.getSimpleName() + " required. Found " + credentials.getClass().getSimpleName());
      }
      if (Util.isEmpty(credentials.getClientId())) {
        throw new Exception("Client Id cannot be empty.");
      }
      if (Util.isEmpty(credentials.getClientSecret())) {
        throw new Exception("Client Secret cannot be empty.");
      }
      // The cast here cannot fail because the instanceof check above has already passed.
      if (Util.isEmpty(((RefreshTokenGrantCredentials) credentials).getRefreshToken())) {
        throw new Exception("Refresh Token cannot be empty.");
      }
      if (Util.isEmpty(tokenUrl)) {
        throw new Exception("Token URL cannot be empty.");
      }
    }
    
  }
}
