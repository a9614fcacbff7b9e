package connector.common.oauth2.request;

import java.util.HashMap;
import java.util.Map;

/**
 * Factory that instantiates different {@link RequestFormatter} implementations based on request format key
 * and return an instance of the requested {@link RequestFormatter} class.
 */
public final class RequestFormatterFactory {

    private RequestFormatterFactory() { }

    /**
     * Returns an instance of the requested formatter.
     *
     * @param format Name of the formatter to instantiate.
     *
     * @return An instance of the requested request formatter.
     *
     * @throws Exception If the specified request formatter is not supported.
     */
    public static RequestFormatter getFormatter(RequestFormat format) throws Exception {

        // JSON has a key but no formatter, so it falls to default and throws. A null format throws
        // NullPointerException from the switch.
        switch (format) {
        case FORM_URL_ENCODED:
            return new UrlEncodedRequestFormatter();
        case SOAP_XML:
            return new SOAPRequestFormatter();
        default:
            throw new Exception("Unsupported request format type: " + format);
        }
    }

    /** Returns an instance of the default request formatter (FORM-URL-ENCODED). */
    public static RequestFormatter getDefaultFormatter() throws Exception {

        return getFormatter(RequestFormat.FORM_URL_ENCODED);
    }

    /** Request format types. */
    public enum RequestFormat {
        FORM_URL_ENCODED ("FORM-URL-ENCODED"),
        JSON ("JSON"),
        SOAP_XML ("SOAP-XML");

        String key;
        /**
         * Maps each key string to its constant. It is filled in the static block, which runs only
         * after all constants exist.
         */
        private static final Map<String, RequestFormat> CACHE = new HashMap<>();

        static {
            CACHE.put(FORM_URL_ENCODED.getKey(), FORM_URL_ENCODED);
            CACHE.put(JSON.getKey(), JSON);
            CACHE.put(SOAP_XML.getKey(), SOAP_XML);
        }

        /** Constructor. */
        RequestFormat(String key) {
            this.key = key;
        }

        /** Returns the key that identifies the request format type. */
        public String getKey() {
            return key;
        }

        /** Returns the RequestFormat enum value that corresponds to the specified key. */
        public static RequestFormat fromKey(String key) {
            // The lookup is exact and case-sensitive. An unknown or null key returns null.
            return CACHE.get(key);
        }
    }
}
