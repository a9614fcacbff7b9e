package connector.sdk.webservices;

/**
 * Constants of the Web Services SDK.
 */
public class WebServicesSdkConstants {

    /**
     * The HTTP method of an endpoint's request. The names match HttpRequestWrapper.Type, which
     * the request builders look up by name.
     */
    public enum HTTP_METHOD {
        GET, POST, PUT, PATCH, DELETE
    }
}
