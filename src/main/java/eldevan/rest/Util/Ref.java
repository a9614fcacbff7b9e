package eldevan.rest.Util;

import java.net.URI;

/**
 * A reference to a REST object: an absolute http(s) URL. Filters compare the relative form, the
 * URL's path and query, so that a filter holds no server name.
 */
public class Ref {

    private Ref() {
    }

    public static boolean isRef(String value) {
        URI uri = toUri(value);
        return uri != null && uri.getPath() != null;
    }

    public static String getRelativeRef(String value) {
        URI uri = toUri(value);
        if (uri == null)
            return value;
        return uri.getRawQuery() == null ? uri.getRawPath() : uri.getRawPath() + "?" + uri.getRawQuery();
    }

    private static URI toUri(String value) {
        if (value == null)
            return null;
        String v = value.startsWith("\"") && value.endsWith("\"") && value.length() > 1
                ? value.substring(1, value.length() - 1) : value;
        if (!v.startsWith("http://") && !v.startsWith("https://"))
            return null;
        try {
            return new URI(v);
        } catch (Exception e) {
            return null;
        }
    }
}
