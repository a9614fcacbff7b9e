package connector.sdk.webservices;

import connector.common.Util;
import connector.common.XmlUtil;
import connector.sdk.webservices.paging.PagingConstants;
import connector.sdk.webservices.paging.PagingFactory;
import connector.sdk.webservices.request.HttpRequestBuilder;
import connector.sdk.webservices.request.JsonRequestBuilder;
import connector.sdk.webservices.request.UrlEncodedRequestBuilder;
import connector.sdk.webservices.request.XmlRequestBuilder;
import connector.sdk.webservices.response.HttpResponseParser;
import connector.sdk.webservices.response.JsonResponseParser;
import connector.sdk.webservices.response.XmlResponseParser;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Helpers of the SDK: the request builder, response parser and paging type that an endpoint's
 * headers call for, and copies of endpoint data.
 */
public class SdkUtils {

    private SdkUtils() {
    }

    /**
     * The paging type follows the response format: Accept, or Content-Type without it. XML when
     * it names xml, JSON otherwise.
     */
    public static PagingConstants.PaginatorType getPagingType(Map<String, String> headers) {
        return PagingFactory.getPaginatorType(getResponseType(headers));
    }

    /**
     * An XML parser when the response type (Accept, or Content-Type without it) names xml, a
     * JSON parser otherwise.
     */
    public static HttpResponseParser getResponseParser(Map<String, String> headers) {
        String responseType = getResponseType(headers);
        if (Util.isNotNullOrEmpty(responseType) && responseType.toLowerCase().contains("xml")) {
            return new XmlResponseParser();
        }
        return new JsonResponseParser();
    }

    /**
     * The request builder follows the Content-Type of the request: XML, URL-encoded form, or JSON
     * for any other or no type.
     */
    public static HttpRequestBuilder getRequestBuilder(Map<String, String> headers) {
        String contentType = Util.isEmpty(headers) ? null : headers.get("Content-Type");
        String type = contentType == null ? "" : contentType.toLowerCase();
        if (type.contains("xml")) {
            return new XmlRequestBuilder();
        }
        if (type.contains("x-www-form-urlencoded")) {
            return new UrlEncodedRequestBuilder();
        }
        return new JsonRequestBuilder();
    }

    /**
     * @return the prefix-to-URI map of the namespaces declared in the XML text
     */
    public static Map<String, String> extractNamespaces(String xml) {
        return XmlUtil.extractNamespaces(xml);
    }

    /**
     * Copies maps, lists and sets at every level; other values are shared.
     */
    public static Object deepClone(Object value) {
        if (value instanceof Map) {
            Map<Object, Object> copy = new LinkedHashMap<>();
            for (Map.Entry<?, ?> entry : ((Map<?, ?>) value).entrySet()) {
                copy.put(entry.getKey(), deepClone(entry.getValue()));
            }
            return copy;
        }
        if (value instanceof List) {
            List<Object> copy = new ArrayList<>();
            for (Object element : (Collection<?>) value) {
                copy.add(deepClone(element));
            }
            return copy;
        }
        if (value instanceof Set) {
            Set<Object> copy = new HashSet<>();
            for (Object element : (Collection<?>) value) {
                copy.add(deepClone(element));
            }
            return copy;
        }
        return value;
    }

    private static String getResponseType(Map<String, String> headers) {
        if (Util.isEmpty(headers)) {
            return null;
        }
        return headers.containsKey("Accept") ? headers.get("Accept") : headers.get("Content-Type");
    }
}
