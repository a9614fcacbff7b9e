package branobex.connector.azuread.oauth.client;

import connector.common.logging.LogContext;
import connector.common.oauth2.TokenGeneratorFactory;

import java.util.Map;

import branobex.connector.ConnectorException;

/**
 * This class represents a base access token client for OAuth operations.
 */
public abstract class BaseAccessTokenClient {

  /**
   * Must be set before buildCredentials or buildTokenRequestParams runs, because subclasses read
   * it in both.
   */
  protected OAuthConfigurationDetails configDetails;

  /**
   * Sets the OAuth configuration details.
   *
   * @param configDetails The OAuth configuration details.
   */
  public void setConfigDetails(OAuthConfigurationDetails configDetails) {
    this.configDetails = configDetails;
  }

  /**
   * Builds and returns the token request parameters.
   *
   * @return The map of token request parameters.
   */
  public abstract Map<String, Object> buildTokenRequestParams();

  /**
   * Validates the access token client.
   *
   * @return True if the client is valid, otherwise false.
   * @throws ConnectorException If an error occurs during validation.
   */
  public abstract boolean validate() throws ConnectorException;

  /**
   * Builds the necessary credentials for token request.
   */
  public abstract void buildCredentials();

  /**
   * Executes the token request and returns the token information.
   *
   * @return The map containing the token information.
   * @throws Exception If an error occurs during token request execution.
   */
  public Map<String, Object> executeTokenRequest() throws Exception {
    // Token values are registered as sensitive with LogContext before the map is returned to the
    // caller.
    Map<String, Object> tokenMap = null;
    // Execute token request
    tokenMap = TokenGeneratorFactory.getTokenInfo(this.buildTokenRequestParams());

    // Add sensitive values to log context
    LogContext.addSensitiveValue(tokenMap.get("access_token"));
    // The refresh token is registered only when the response contains one.
    if (tokenMap.get("refresh_token") != null)
      LogContext.addSensitiveValue(tokenMap.get("refresh_token"));

    return tokenMap;
  }
}
