package connector.common.oauth2.request;

import connector.common.LoggingUtil;
import connector.common.Util;

import java.util.Map;

/**
 * Implements a formatter that formats the request body as an SOAP XML packet.
 */
public class SOAPRequestFormatter extends RequestFormatter {

    private static final Class<SOAPRequestFormatter> CLASS = SOAPRequestFormatter.class;

    /** {@inheritDoc} */
    @Override
    public void init() {

        LoggingUtil.entering(CLASS, "init", null);

        Map<String, String> headers = getHeaders();

        // This only removes excluded headers. It sets no Content-Type and builds no body; the body
        // comes from setBody.
        if (!Util.isEmpty(this.headersToExclude)) {
            LoggingUtil.debug(CLASS, "Attempting to exclude headers: {0}", this.headersToExclude);
            this.headersToExclude.stream().forEach(headerToExclude -> headers.remove(headerToExclude));
        }

        LoggingUtil.entering(CLASS, "init", null);
    }

    /** Sets the request body as given. */
    public void setBody(String bodyString) {
        // The body is stored verbatim, with no encoding.
        this.body = bodyString;
    }
}
