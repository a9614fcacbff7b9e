package connector.common.oauth2.response;

import java.util.HashMap;
import java.util.Map;

/**
 * Factory that instantiates different {@link ResponseProcessor} implementations based on response format key
 * and return an instance of the requested {@link ResponseProcessor} class.
 */
public final class ResponseProcessorFactory {

    private ResponseProcessorFactory() { }

    /**
     * Returns an instance of the requested response processor.
     *
     * @param format Format of the response processor to instantiate.
     *
     * @return An instance of the requested response processor.
     *
     * @throws Exception If the specified response processor is not supported.
     */
    public static ResponseProcessor getProcessor(ResponseFormat format) throws Exception {

        // JSON is the only supported format. A null format throws NullPointerException from the
        // switch before it reaches the default branch.
        switch (format) {
        case JSON:
            return new JsonResponseProcessor();
        default:
            throw new Exception("Unsupported response format type: " + format);
        }
    }

    /** Returns an instance of the default response processor (JSON). */
    public static ResponseProcessor getDefaultProcessor() throws Exception {
        return getProcessor(ResponseFormat.JSON);
    }

    /** Response format types. */
    public enum ResponseFormat {
        JSON ("JSON");

        String key;
        /**
         * Maps each key to its constant. It is filled in the static block after the constants
         * exist.
         */
        private static final Map<String, ResponseFormat> CACHE = new HashMap<>();

        static {
            CACHE.put(JSON.getKey(), JSON);
        }

        /** Constructor. */
        ResponseFormat(String key) {
            this.key = key;
        }

        /** Returns the key that identifies the response format type. */
        public String getKey() {
            return key;
        }

        /** Returns the ResponseFormat enum value that corresponds to the specified key. */
        public static ResponseFormat fromKey(String key) {
            // The lookup is exact and case-sensitive. An unknown key gives null, which
            // getProcessor rejects with NullPointerException.
            return CACHE.get(key);
        }
    }
}
