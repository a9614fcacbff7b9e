package branobex.connector.microsoft.rest.service;

import branobex.connector.microsoft.rest.objects.v1.AccessToken;

/**
 * Supplies the access token HttpRequestExecutor puts in the Authorization header of each call.
 */
public interface TokenProvider {

	/**
	 * @return a token valid for the resource the provider was built for
	 */
	AccessToken getAccessToken() throws Exception;
}
