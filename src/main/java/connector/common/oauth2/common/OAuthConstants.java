package connector.common.oauth2.common;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

/**
 * Constants shared by the OAuth 2.0 token clients.
 */
public final class OAuthConstants {

    /**
     * Maps a token_type as returned by a token endpoint, lower-cased, to the form used in the
     * Authorization header, e.g. "bearer" to "Bearer".
     */
    public static final Map<String, String> AUTHZ_TYPE_MAP;

    static {
        Map<String, String> types = new HashMap<>();
        for (TokenType type : TokenType.values()) {
            types.put(type.getValue().toLowerCase(), type.getValue());
        }
        AUTHZ_TYPE_MAP = Collections.unmodifiableMap(types);
    }

    private OAuthConstants() {
    }

    /** Content types of token requests. */
    public enum ContentType {
        URL_ENCODED("application/x-www-form-urlencoded"),
        SOAP_XML("text/xml");

        private final String value;

        ContentType(String value) {
            this.value = value;
        }

        public String getValue() {
            return value;
        }
    }

    /** HTTP methods of token requests; the value names a HttpRequestWrapper.Type constant. */
    public enum HttpMethod {
        POST("POST");

        private final String value;

        HttpMethod(String value) {
            this.value = value;
        }

        public String getValue() {
            return value;
        }
    }
}
