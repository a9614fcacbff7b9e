/*
 * Builds a token client for the OAuth 2.0 resource owner password grant. validate checks, in
 * order, that credentials exist and are PasswordGrantCredentials, that username and password are
 * non-empty and that a token URL is set. build then adds the grant parameters and, when no
 * Authorization header was supplied, a Basic header.
 */
package connector.common.oauth2.client;

import connector.common.LoggingUtil;
import connector.common.Util;
import connector.common.oauth2.BaseTokenClient;
import connector.common.oauth2.common.credentials.PasswordGrantCredentials;

/**
 * OAuth2PasswordGrantClient is OAuth2 client using client username and password.
 *
 * It's used for requesting and refreshing OAuth 2.0 access tokens.
 * 
 * 
 */
public class OAuth2PasswordGrantClient extends BaseTokenClient{
  private static final Class <OAuth2PasswordGrantClient> CLASS = OAuth2PasswordGrantClient.class;
  
  private OAuth2PasswordGrantClient(boolean forceRefresh) {
    super (forceRefresh);
  }

  public static class OAuth2PasswordGrantBuilder extends OAuth2TokenClientBuilder{

    public OAuth2PasswordGrantBuilder(boolean forceRefresh) {
      super(forceRefresh);
    }

    @Override
    protected void build() throws Exception {
      LoggingUtil.entering(CLASS, "init", null);
      client = new OAuth2PasswordGrantClient(forceRefresh);
      // The cast fails with ClassCastException for other credential types; validate rejects those
      // with a message.
      PasswordGrantCredentials creds = (PasswordGrantCredentials)credentials;
      addRequestParameter("grant_type", "password");
      // The username and password are read from the client id and secret fields, and the same pair
      // is used for the Basic header below.
      addRequestParameter("username", creds.getClientId());
      addRequestParameter("password", credentials.getClientSecret());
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
        throw new Exception("Missing crendentials: username / password!");
      }
      if (!(credentials instanceof PasswordGrantCredentials)) {
        throw new Exception(
            "Credentials of type " + PasswordGrantCredentials.class.getSimpleName() + " required. Found " + credentials.getClass().getSimpleName());
      }
      if (Util.isEmpty(credentials.getClientId())) {
        throw new Exception("Username cannot be empty.");
      }
      if (Util.isEmpty(credentials.getClientSecret())) {
        throw new Exception("Password cannot be empty.");
      }
      if (Util.isEmpty(tokenUrl)) {
        throw new Exception("Token URL cannot be empty.");
      }
    }
    
  }
}
