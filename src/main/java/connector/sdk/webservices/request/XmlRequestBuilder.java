/*
 * Builds XML HTTP requests on top of BaseHttpRequestBuilder. Its converter XML-escapes string
 * values and also encodes "$", because "$name$" marks a placeholder in the body. Cleanup removes
 * the "$name$" tokens of missing placeholders. buildBody accepts only a string body, which it
 * passes to prepareRawBody, and rejects form-data maps. buildHeaders defaults Content-Type to
 * application/xml.
 */
package connector.sdk.webservices.request;

import connector.common.LoggingUtil;
import connector.common.Util;
import connector.common.logging.LogContext;
import connector.sdk.webservices.exception.WebServicesSdkException;

import java.util.Map;
import java.util.Set;

import org.apache.commons.lang3.StringEscapeUtils;

public class XmlRequestBuilder extends BaseHttpRequestBuilder {

    private static final Class<XmlRequestBuilder> CLASS = XmlRequestBuilder.class;
    private static final LoggingUtil LOGGER = new LoggingUtil(XmlRequestBuilder.CLASS);
    /**
     * Decimal numeric character reference for "$", so an escaped value cannot contain the
     * placeholder delimiter.
     */
    private static final String XML_CHARACTER_DOLLAR = "&#36;";

    public XmlRequestBuilder() {
        super();
        this.valueConverter = new ValueConverter() {
            
            @Override
            Object convert(Object value) {
                // Non-string values pass through untouched.
                if (value instanceof String) {
                    String escapedValue = StringEscapeUtils.escapeXml11(value.toString());
                    // We also want to escape the "$" const since we use  this char as XML placeholder
                    if (escapedValue.contains("$")) {
                        // This runs after escapeXml11. Encoding "$" first would let the escaper
                        // turn the "&" of "&#36;" into "&amp;".
                        escapedValue = escapedValue.replace("$", XML_CHARACTER_DOLLAR);
                    }
                    // If the original value is registered as sensitive, its escaped form, such as
                    // "a&lt;b" for "a<b", is added to the same sensitive set. This happens only
                    // when escaping actually changed the text.
                    LogContext logContext = LogContext.get();
                    if (!value.equals(escapedValue) && logContext.sensitive().contains(value)) {
                        logContext.sensitive().add(escapedValue);
                    }
                    value = escapedValue;
                }
                return value;
            } 
            
            @Override
            Object cleanupMissingPlaceholders(String rawBody, Set<String> missingPlaceholders) {
                LoggingUtil.entering(CLASS, "cleanupMissingPlaceholders", rawBody, missingPlaceholders);
                // rawBody is reassigned below, so effectively final copies are needed for the lazy
                // logging lambdas.
                String rawBodyForLogging = rawBody;
                LOGGER.debug("Removing placeholders {0} with empty values in {1}.", () -> missingPlaceholders, () -> rawBodyForLogging);
                // Each missing placeholder is removed as the literal "$name$", every occurrence,
                // while the surrounding markup stays. "<id>$id$</id>" becomes "<id></id>".
                for (String placeholder : missingPlaceholders) {
                    rawBody = rawBody.replace(new StringBuilder("$").append(placeholder).append("$").toString(), "");
                }
                String returnValueForLogging = rawBody;
                LOGGER.debug(() -> new StringBuilder("XML body after cleaning up placeholders with missing values: ").append(returnValueForLogging).toString());
                LoggingUtil.exiting(CLASS, "cleanupMissingPlaceholders", new Object[]{rawBody, missingPlaceholders}, rawBody);
                return rawBody;
            }
            
        };
    }

    @Override
    protected Object buildBody() {
        LoggingUtil.entering(CLASS, "buildBody", null);
        // Reads the configured body directly rather than through super.buildBody, so a Map is
        // rejected before any string processing.
        Object bodyObject = this.requestConfig.getBody();
        if (bodyObject instanceof Map) {
            throw new WebServicesSdkException("Request body of type 'Form Data' not supported for XML based request.");
        }
        String rawBody = prepareRawBody((String)bodyObject);
        LoggingUtil.exiting(CLASS, "buildBody", null, rawBody);
        return rawBody;
    }

    @Override
    protected Map<String, String> buildHeaders() {
        // A non-empty Content-Type already in requestConfig is kept. Otherwise the default is
        // stored into that headers map.
        if (Util.isEmpty(this.requestConfig.getHeaders().get("Content-Type"))) {
            LOGGER.debug(() -> "Adding missing header: Content-Type=application/xml");
            this.requestConfig.getHeaders().put("Content-Type", "application/xml");
        }
        return super.buildHeaders();
    }

}
