/*
 * Builds a token client for the OAuth 2.0 client credentials grant. The builder's validate method
 * rejects credentials of the wrong type, an empty token URL and a missing client id or secret. Its
 * build method creates the client, then fills the request parameters and, when needed, a Basic
 * authorization header from the same credentials. Both methods work on the builder's shared
 * credentials, headers and tokenUrl fields.
 */
package connector.common.oauth2.client;

import connector.common.LoggingUtil;
import connector.common.Util;
import connector.common.oauth2.BaseTokenClient;
import connector.common.oauth2.common.credentials.CcGrantCredentials;

/**
 * OAuth2ClientCredentialsClient is confidential OAuth2 client.
 *
 * It's used for requesting and refreshing OAuth 2.0 access tokens.
 * 
 */
public class OAuth2ClientCredentialsClient extends BaseTokenClient {
  private static final Class <OAuth2ClientCredentialsClient> CLASS = OAuth2ClientCredentialsClient.class;
  
  /**
   * Ctor
   */
  private OAuth2ClientCredentialsClient(boolean forceRefresh) {
    super(forceRefresh);
  }

  /**
   * OAuth2ClientCredentialsBuilder builder to produce OAuth2ClientCredentialsClient
   * 
   * 
   */
  public static class OAuth2ClientCredentialsBuilder extends OAuth2TokenClientBuilder {
    private static final Class<OAuth2ClientCredentialsBuilder> BUILDER_CLASS = OAuth2ClientCredentialsBuilder.class;
    
    public OAuth2ClientCredentialsBuilder(boolean forceRefresh) {
      super(forceRefresh);
    }

    @Override
    protected void build()  throws Exception {
      LoggingUtil.entering(BUILDER_CLASS, "build", null);
      client = new OAuth2ClientCredentialsClient(forceRefresh);
      addRequestParameter("grant_type", "client_credentials");
      // The client id and secret go into the form body here and again into the Basic header below,
      // unless the caller already supplied an Authorization header.
      addRequestParameter("client_id", credentials.getClientId());
      addRequestParameter("client_secret", credentials.getClientSecret());

      // A caller-supplied Authorization header is kept; one is added only when there are no
      // headers or the Authorization entry is empty.
      if (Util.isEmpty(headers) || Util.isEmpty(headers.get("Authorization"))) {
        LoggingUtil.debug(BUILDER_CLASS, "Authorization header missing. Adding one explicitly.", null);
        addBasicAuthorizationHeader(credentials.getClientId(), credentials.getClientSecret());
      }
      LoggingUtil.exiting(BUILDER_CLASS, "build", null, null);
    }

    @Override
    protected void validate() throws Exception {
      LoggingUtil.entering(BUILDER_CLASS, "validate", null);
      // Null credentials pass this type check and are reported by the missing-credentials check
      // further down. So a null credential together with an empty token URL reports the URL error
      // first.
      if (credentials != null && !(credentials instanceof CcGrantCredentials)) {
        throw new Exception(
            "Credentials of type " + CcGrantCredentials.class.getSimpleName() + " required. Found " + credentials.getClass().getSimpleName());
      }

      if (Util.isEmpty(tokenUrl)) {
        throw new Exception("Token url is missing!");
      }
      
      if(credentials == null || Util.isEmpty(credentials.getClientId()) || Util.isEmpty(credentials.getClientSecret())) {
        throw new Exception("Missing crendentials: client Id / client secret");
      }
      LoggingUtil.exiting(BUILDER_CLASS, "validate", null, null);
    }
  }
}
