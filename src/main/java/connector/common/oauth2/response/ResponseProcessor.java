package connector.common.oauth2.response;

import connector.common.oauth2.OAuth2Exception;

import java.util.Map;

/**
 * Reads the attributes (access_token, token_type, expires_in ...) out of a token response.
 */
public interface ResponseProcessor {

    /**
     * @param response the body of the token response
     * @return the response attributes by name
     * @throws OAuth2Exception if the body cannot be read
     */
    Map<String, Object> process(String response) throws OAuth2Exception;
}
