/*
 * Builds an application/x-www-form-urlencoded request: init sets the Content-Type header, drops
 * any header listed in headersToExclude, then turns the inherited requestParams into a body of
 * encoded key=value pairs joined by &. Parameters named in bodyAttrsToExclude, and those with an
 * empty key or value, are left out. The inherited parameters and exclusion lists must be filled in
 * before init runs, because init reads them once to build body.
 */
package connector.common.oauth2.request;

import connector.common.LoggingUtil;
import connector.common.Util;
import connector.common.oauth2.common.OAuthConstants;
import connector.common.oauth2.common.OAuthUtils;

import java.util.Map;

/**
 * Implements a formatter that formats the request body using the form urlencoded method.
 */
public class UrlEncodedRequestFormatter extends RequestFormatter {

    private static final Class<UrlEncodedRequestFormatter> CLASS = UrlEncodedRequestFormatter.class;

    /** {@inheritDoc} */
    @Override
    public void init() {

        LoggingUtil.entering(CLASS, "init", null);

        Map<String, String> headers = getHeaders();
        // Put before the exclusion loop, so listing Content-Type in headersToExclude removes the
        // header again.
        headers.put("Content-Type", OAuthConstants.ContentType.URL_ENCODED.getValue());

        if (!Util.isEmpty(this.headersToExclude)) {
            LoggingUtil.debug(CLASS, "Attempting to exclude headers: {0}", this.headersToExclude);
            this.headersToExclude.stream().forEach(headerToEclude -> headers.remove(headerToEclude));
        }

        StringBuilder buffer = new StringBuilder();

        if (requestParams != null && !requestParams.isEmpty()) {
            for (Map.Entry<String, Object> parameter : requestParams.entrySet()) {
                // A null exclusion list means no parameter is skipped.
                if (this.bodyAttrsToExclude != null && this.bodyAttrsToExclude.contains(parameter.getKey())) {
                    LoggingUtil.debug(CLASS, "Request parameter \"{0}\" is present in exclude list. Skipping...", parameter.getKey());
                    continue;
                }

                String encoded = encodeKeyValuePair(parameter.getKey(), parameter.getValue());

                // A null result from encodeKeyValuePair drops the pair. Because no separator has
                // been written yet, no stray & is left behind.
                if (Util.isEmpty(encoded)) {
                    continue;
                }

                // The & goes in only once the buffer is non-empty, so there is no leading or
                // trailing separator. For example, a→1, b→null, c→2 yields two pairs joined by a
                // single &.
                if (buffer.length() > 0) {
                    buffer.append("&");
                }

                LoggingUtil.debug(CLASS, "Adding request parameter \"{0}\".", parameter.getKey());
                buffer.append(encoded);
            }
        }

        // Always overwritten, so the body is an empty string when there are no usable parameters.
        body = buffer.toString();

        LoggingUtil.entering(CLASS, "init", null);
    }

    /** Applies the encoding to the specified key-value pair. */
    private static String encodeKeyValuePair(String key, Object value) {

        // A non-null value is turned into text by string concatenation, and null becomes "", so
        // null and empty values are both rejected below.
        String valueLiteral = value == null ? "" : value + "";

        // Returns null instead of a pair, which init treats as "skip this parameter".
        if (Util.isEmpty(key) || Util.isEmpty(valueLiteral)) {
            return null;
        }

        final String encodedName = OAuthUtils.encode(key, "UTF-8");
        final String encodedValue = OAuthUtils.encode(valueLiteral, "UTF-8");

        return encodedName + "=" + encodedValue;
    }
}
