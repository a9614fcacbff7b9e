/*
 * Turns the body of a token response into its attributes by name, so a caller gets either a
 * non-null map or an OAuth2Exception.
 */
package connector.common.oauth2.response;

import connector.common.JsonUtil;
import connector.common.oauth2.OAuth2Exception;

import java.util.Map;

/**
 * Reads a token response whose body is a JSON object.
 */
public class JsonResponseProcessor implements ResponseProcessor {

    /** {@inheritDoc} */
    @Override
    public Map<String, Object> process(String response) throws OAuth2Exception {
        Map<String, Object> attributes;
        try {
            // A RuntimeException from parsing is wrapped with its cause kept, and a null result is
            // reported too, so callers handle only OAuth2Exception.
            attributes = JsonUtil.toMap(response);
        } catch (RuntimeException e) {
            throw new OAuth2Exception("Token response is not a JSON object: " + e.getMessage(), e);
        }
        if (attributes == null) {
            throw new OAuth2Exception("Token response is empty.");
        }
        return attributes;
    }
}
