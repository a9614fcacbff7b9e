/*
 * Builds form-URL-encoded HTTP requests on top of BaseHttpRequestBuilder, working on the inherited
 * requestConfig. The constructor installs a value converter that renders values as plain text and
 * strips "key=value" pairs whose value is a missing placeholder. buildHeaders fills in a default
 * Content-Type. buildBody drops empty entries from either a map body or a "key=value&key=value"
 * string body.
 */
package connector.sdk.webservices.request;

import connector.common.LoggingUtil;
import connector.common.Util;

import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

public class UrlEncodedRequestBuilder extends BaseHttpRequestBuilder {

    private static final Class<UrlEncodedRequestBuilder> CLASS = UrlEncodedRequestBuilder.class;
    private static final LoggingUtil LOGGER = new LoggingUtil(UrlEncodedRequestBuilder.CLASS);

    public UrlEncodedRequestBuilder() {
        super();
        // The anonymous converter is stored in the inherited valueConverter field, which replaces
        // the default converter for this builder.
        this.valueConverter = new ValueConverter() {
            
            @Override
            Object cleanupMissingPlaceholders(String rawBody, Set<String> missingPlaceholders) {
                LoggingUtil.entering(CLASS, "cleanupMissingPlaceholders", rawBody, missingPlaceholders);
                // A null or empty body is returned as it is, with no parsing.
                if (Util.isEmpty(rawBody)) {
                    return rawBody;
                }
                // LinkedHashMap keeps the entry order. With a duplicate key the later value wins
                // but keeps the first position, so "a=1&b=2&a=3" becomes "a=3&b=2".
                Map<String, Object> bodyData = new LinkedHashMap<>();
                // Consecutive "&" produce an empty entry, which becomes key "" with value "" and
                // is then removed by the filter below.
                Arrays.asList(rawBody.trim().split("&")).stream().forEach(entry -> {
                    // The limit 2 keeps a trailing empty value and any "=" inside the value, so "a="
                    // yields key "a" with value "". An entry without "=" gets the value "".
                    String[] entrySplit = entry.split("=",2);
                    bodyData.put(entrySplit[0], entrySplit.length > 1 ? entrySplit[1] : "");
                });
                LOGGER.debug("Removing placeholders {0} with empty values in {1}.", () -> missingPlaceholders, () -> bodyData);
                StringBuilder returnValue = new StringBuilder();
                // An entry is kept only if its value is non-empty and, once every "$" is stripped,
                // is not a missing placeholder name. With missing {"name"}, "user=$name$&id=7"
                // becomes "id=7".
                bodyData
                    .entrySet()
                    .stream()
                    .filter(entry -> !"".equals(entry.getValue()) && !missingPlaceholders.contains(entry.getValue().toString().replace("$", "")))
                    .forEach(entry -> {
                        // Adds "&" only between kept entries, so the result never starts or ends
                        // with one.
                        if (returnValue.length() > 0) {
                            returnValue.append("&");
                        }
                        returnValue.append(entry.getKey()).append("=").append(entry.getValue());
                    });
                LOGGER.debug(() -> new StringBuilder("URL encoded body after cleaning up placeholders with missing values: ").append(returnValue).toString());
                LoggingUtil.exiting(CLASS, "cleanupMissingPlaceholders", new Object[]{rawBody, missingPlaceholders}, returnValue);
                return returnValue.toString();
            }

            @Override
            Object convert(Object value) {
                // Values are inserted as their toString text, with no URL encoding applied here.
                return value.toString();
            } 
        };
    }
    
    @Override
    protected Map<String, String> buildHeaders() {
        // The default is written into the requestConfig headers map itself, so it stays there
        // after this call. An explicitly set non-empty Content-Type is left alone.
        if (Util.isEmpty(this.requestConfig.getHeaders().get("Content-Type"))) {
            LOGGER.debug(() -> "Adding missing header: Content-Type=application/x-www-form-urlencoded");
            this.requestConfig.getHeaders().put("Content-Type", "application/x-www-form-urlencoded");
        }
        return super.buildHeaders();
    }
    
    @Override
    protected Object buildBody() {
        Object body = super.buildBody();
        // Entries with null or "" values are dropped into a new LinkedHashMap, so the original
        // order is kept. If every value is empty, the result is an empty map.
        if (body instanceof Map && !Util.isEmpty(((Map<?, ?>) body))) {
            // Exclude null and empty string ("") from body
            body = ((Map<?, ?>) body).entrySet()
                        .stream()
                        .filter(entry ->  entry.getValue() != null && !"".equals(entry.getValue()))
                        .collect(Collectors.toMap(e -> e.getKey(), e -> e.getValue(), (e1, e2) -> e1, LinkedHashMap::new));
        }
        else if (body instanceof String && !Util.isEmpty((String)body)) {
            // Exclude body entries with null or empty string("") value
            String[] splits = ((String) body).split("&");
            if (!Util.isEmpty(splits)) {
                StringBuilder buffer = new StringBuilder();
                for (String splitEntry : splits) {
                    // With the limit 2, "a=" gives an empty value and is excluded, while "a=b=c"
                    // keeps the value "b=c".
                    String[] entries = splitEntry.split("=", 2);
                    // Only "key=value" entries with a non-empty value are kept. Entries with no
                    // "=" or an empty value are dropped, so "a=1&b=&c" becomes "a=1".
                    if (entries == null || (entries.length == 2 && !Util.isEmpty(entries[1]))) {
                        if (buffer.length() > 0) {
                            buffer.append("&");
                        }
                        buffer.append(splitEntry);
                    }
                }
                // If no entry survives, the original string is returned unchanged. For example,
                // "a=&b=" stays "a=&b=".
                if (buffer.length() > 0) {
                    body = buffer.toString();
                }
            }
        }
        return body;
    }
    
}
