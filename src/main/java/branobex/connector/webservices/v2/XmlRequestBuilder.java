/*
 * Builds XML requests: it defaults Content-Type to application/xml, rejects map bodies, and passes
 * a string body to prepareRawBody. Its converter XML-escapes string values and rewrites each
 * dollar sign as a character reference, so inserted values carry no placeholder delimiter.
 * Leftover placeholders are removed by plain text replacement.
 */
package branobex.connector.webservices.v2;

import connector.common.Util;
import connector.common.logging.LogContext;
import connector.sdk.webservices.exception.WebServicesSdkException;

import java.util.Map;
import java.util.Set;

import org.apache.commons.lang3.StringEscapeUtils;

class XmlRequestBuilder extends AbstractHttpRequestBuilder {

    private static final String XML_CHARACTER_DOLLAR = "&#36;";
    
    public XmlRequestBuilder() {
        super();
        valueConverter = new ValueConverter() {

            @Override
            Object convert(Object value) {
                if (value instanceof String) {
                    String escapedValue = StringEscapeUtils.escapeXml11(value.toString());
                    if(escapedValue.contains("$")){
                        // The dollar replacement comes after escaping; done first, its ampersand
                        // would be escaped again into &amp;#36;. For example, a<b$ becomes
                        // a&lt;b&#36;.
                        escapedValue = escapedValue.replace("$", XML_CHARACTER_DOLLAR);
                    }
                    LogContext logContext = LogContext.get();
                    // When escaping changed a sensitive value, its escaped form is registered as sensitive too.
                    if(!value.equals(escapedValue) && logContext.sensitive().contains(value)) {
                    	logContext.sensitive().add(escapedValue);
                    }
                    value = escapedValue;
                }
                return value;
            }

            @Override
            Object cleanupMissingPlaceholders(String bodyString, final Set<String> placeholdersToCleanup) {
                for (String keyToRemove : placeholdersToCleanup) {
                    // Only the $key$ token is removed and the surrounding markup stays, so
                    // <id>$id$</id> becomes <id></id>.
                    bodyString = bodyString.replace("$" + keyToRemove + "$", "");
                }
                return bodyString;
            }
        };
    }

    @Override
    protected Object buildBody() {
        final Object bodyObject = requestConfig.getBody();
        if (bodyObject instanceof Map) {
            throw new WebServicesSdkException("Request body of type 'Form Data' not supported for XML based request.");
        }
        // A null body is passed on to prepareRawBody as null.
        return prepareRawBody((String) bodyObject);
    }

    @Override
    protected Map<String, String> buildHeaders() {
        if (Util.isEmpty(requestConfig.getHeaders().get("Content-Type"))) {
            requestConfig.getHeaders().put("Content-Type", "application/xml");
        }
        return super.buildHeaders();
    }
}
