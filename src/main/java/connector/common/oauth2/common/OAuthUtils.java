package connector.common.oauth2.common;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;

/**
 * Helpers for building OAuth 2.0 requests.
 */
public final class OAuthUtils {

    private OAuthUtils() {
    }

    /**
     * Encodes a value for an application/x-www-form-urlencoded body, e.g. "a b&c" gives "a+b%26c".
     *
     * @param value the text to encode
     * @param charset name of the character set, e.g. "UTF-8"
     * @return the encoded text
     * @throws IllegalArgumentException if the character set is not supported
     */
    public static String encode(String value, String charset) {
        try {
            return URLEncoder.encode(value, charset);
        } catch (UnsupportedEncodingException e) {
            throw new IllegalArgumentException("Unsupported encoding: " + charset, e);
        }
    }
}
