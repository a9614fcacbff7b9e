package branobex.connector.webservices;

import com.google.gson.Gson;

import connector.common.Util;

import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Map.Entry;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.commons.lang.StringEscapeUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

import branobex.connector.ConnectorException;
import branobex.connector.webservices.paging.PaginationInfo;
import branobex.object.Attributes;

/**
 * 
 * This abstract class defines all the functionalities required for declaring
 * request building for the HTTP operations
 * 
 */

public abstract class AbstractHttpRequestBuilder implements HttpRequestBuilder {

    private static final Log LOG = LogFactory.getLog(AbstractHttpRequestBuilder.class);
    /**
     * Delimiter that marks the start and end of a placeholder
     */
    protected static final String DEFAULT_PLACEHOLDER = "$";
    protected static final String DEFAULT_SEPERATOR = ".";
    protected static final String DOUBLE_QUOTE = "\"";
    protected static final String DOUBLE_QUOTE_WITH_ESCAPE_CHAR = "\\\"";

    /**
     * Marker for values to drop; removal needs an exact match, so "x $NULL$" is kept.
     */
    protected final static String FORM_DATA_TO_BE_REMOVED = "$NULL$";
    /**
     * Matches a $-delimited placeholder such as $plan.id$. The class excludes "$", so each match
     * ends at the next "$".
     */
    protected final static String REGEX_PLACEHOLDER = "\\$[a-zA-Z0-9\\.\\_\\s\\/@\\(\\)\\[\\]<>=\\:'\\*|-]*\\$";

    /**
     * context url to append with base url
     */
    protected String contextUrl;

    /**
     * end point object to be set with all request detail for REST API call
     */
    protected EndPoint endPoint;

    /**
     * Pagination information to be set in end point object which will be used in
     * pagination
     */
    protected PaginationInfo paginationInfo;

    /**
     * pre response data to be used while making rest API call using before verbs
     */
    protected Map<String, Object> preResponseMap;

    /**
     * Application attributes containing all configuration information
     */
    protected Attributes<String, Object> appAttributes;

    /**
     * Map to hold placeholder data like plan, getobject, authentication etc.
     */
    protected Map<String, Object> dataMap;

    protected ValueConverter valueConverter;

    /**
     * It parses parameters map and sets values of attributes The Endpoint object
     * is initialized to hold request parameters of end point CloneNotSupported
     * will be thrown if EndPoint does not support cloning
     * 
     * @param parameters
     *            input parameter map containing attributes for request
     * @throws CloneNotSupportedException
     */
    protected void init(Map<String, Object> parameters) throws CloneNotSupportedException {
        contextUrl = (String) parameters.get("request_contextURL");

        preResponseMap = (Map<String, Object>) parameters.get("request_preResponseMap");

        appAttributes = (Attributes<String, Object>) parameters
                .get("request_appAttributes");

        dataMap = (Map<String, Object>) parameters.get("request_dataMap");

        // Later steps write to this clone rather than to the EndPoint in parameters. The entry
        // must be present, or this line throws NullPointerException.
        endPoint = (EndPoint) ((EndPoint) parameters.get("request_endPoint")).clone();
        // appAttributes must be non-null here. The flag is copied onto the endpoint for later
        // steps.
        boolean isQuotesEnabled = appAttributes.getBoolean("isQuotesEnabled");
        endPoint.setAttribute("isQuotesEnabled", isQuotesEnabled);

        paginationInfo = (PaginationInfo) parameters.get("paginationInfo");

    }

    /**
     * Sets URL in end point object containing base URL and context URL, replacing
     * the placeholders found in it.
     * 
     * @throws ConnectorException
     */
    protected void buildUrl() throws ConnectorException {
        String url = (String) appAttributes.get("genericWebServiceBaseUrl");
        try {
            if (Util.isNotNullOrEmpty(url) && Util.isNotNullOrEmpty(contextUrl)) {
                // Base and context URLs are joined with no separator, so one of them must carry
                // the slash. With only a context URL it is used alone.
                url += contextUrl;
            } else if (Util.isNotNullOrEmpty(contextUrl)) {
                url = contextUrl;
            }

            // XML entities are decoded before placeholders are searched, so "&amp;" in
            // configuration becomes "&".
            url = StringEscapeUtils.unescapeXml(url);

            Map<String, Object> tokenMap = this.getTokenMap(url);

            if (!Util.isEmpty(tokenMap)) {
                Set<Entry<String, Object>> entryTokenSet = tokenMap.entrySet();
                Iterator<Entry<String, Object>> itrToken = entryTokenSet.iterator();
                while (itrToken.hasNext()) {
                    Map.Entry<String, Object> entry = itrToken.next();

                    if (entry.getValue() != null) {
                        // Values are URL-encoded as UTF-8, so "a b" becomes "a+b". A null value
                        // leaves the $...$ text in the URL.
                        url = url.replace(DEFAULT_PLACEHOLDER + entry.getKey() + DEFAULT_PLACEHOLDER,
                                URLEncoder.encode(entry.getValue().toString(), StandardCharsets.UTF_8.name()));
                    }
                }
            }

        } catch (ConnectorException e) {
            throw e;
        } catch (Exception e) {
            throw new ConnectorException(e.getMessage(), e);

        }
        endPoint.setFullUrl(url);
    }

    /**
     * build endPoint Request details
     * 
     * @param parameters
     *            input parameter map containing attributes for request
     * @return end point request entity
     */
    @Override
    public EndPoint buildRequest(Map<String, Object> parameters) throws ConnectorException {
        // Populate endpoint with attributes
        try {
            init(parameters);
        } catch (CloneNotSupportedException e) {
            throw new ConnectorException(e);
        }

        // build base URL for end Point
        buildUrl();

        // Build request body
        buildRequestInternal();

        // Headers come last so $body.*$ placeholders in them read the body as buildRequestInternal
        // leaves it.
        buildHeader();

        return endPoint;
    }

    /**
     * Build request object and set query parameters, body, headers, authentication
     * based on endpoint
     * 
     * @throws ConnectorException
     */
    protected abstract void buildRequestInternal() throws ConnectorException;

    /**
     * This method is responsible for finding the value of a placeholder from
     * various maps like appAttribute, endpoint data etc based on placeholder type
     * 
     * @param value
     *            the placeholder received
     * @return the value found for the placeholder
     * @throws ConnectorException
     */
    private Object searchValue(String value) throws ConnectorException {
        Object newValue = null;
        try {
            String newTokenValue = returnNewTokenValue(value);
            String lowerCaseValue = value.toLowerCase();
            // Prefixes match in any case, but the key after the first dot keeps its case when
            // looked up.
            if (lowerCaseValue.startsWith("application.")) {
                newValue = objectConversionToString(appAttributes.get(newTokenValue));
            } else if (lowerCaseValue.startsWith("response.")
                    && !Util.isEmpty(preResponseMap)) {
                newValue = preResponseMap.get(newTokenValue);
                if (newValue != null) {
                    if (valueConverter != null) {
                        // The converter's result is cast to String, so convert must return a
                        // String.
                        newValue = (String) valueConverter.convert(newValue);
                    } else {
                        newValue = newValue.toString();
                    }
                }
            } else if (lowerCaseValue.startsWith("body.")) {
                Map<Object, Object> bodyMap = endPoint.getBody();
                if (!Util.isEmpty(bodyMap)) {
                    newValue = objectConversionToString(bodyMap.get(newTokenValue));
                }
            } else if (lowerCaseValue.startsWith("header.")) {
                Map<String, String> headerMap = endPoint.getHeader();
                if (!Util.isEmpty(headerMap)) {
                    newValue = objectConversionToString(headerMap.get(newTokenValue));
                }
            } else if (lowerCaseValue.startsWith("plan.")
                    && !Util.isEmpty(dataMap)) {
                Object obj = dataMap.get(newTokenValue);
                // With quotes enabled, Boolean, number and List values stay typed so the
                // replacement step can drop the surrounding quotes.
                if (appAttributes.getBoolean("isQuotesEnabled") && Util.isBooleanOrNumberOrList(obj)) {
                    newValue = obj;
                } else {
                    newValue = objectConversionToString(obj);
                }
            } else if (lowerCaseValue.startsWith("getobject.")
                    && !Util.isEmpty(dataMap)) {
                newValue = objectConversionToString(dataMap.get(newTokenValue));
            } else if (lowerCaseValue.startsWith("authenticate.")
                    && !Util.isEmpty(dataMap)) {
                newValue = objectConversionToString(dataMap.get(newTokenValue));
            } else if ("offset".equalsIgnoreCase(value)
                    || "limit".equalsIgnoreCase(value)) {
                if (paginationInfo != null) {
                    // The lookup uses the placeholder exactly as written. Pagination present
                    // without this entry gives "0". Without pagination the endpoint's initial
                    // offset and page size are used.
                    Object val = paginationInfo.getVariableMap().get(value);
                    if (val != null) {
                        newValue = objectConversionToString(val);
                    } else if ("offset".equalsIgnoreCase(value)
                            || "limit".equalsIgnoreCase(value)) {
                        newValue = String.valueOf(0);
                    }
                } else {
                    newValue = "offset".equalsIgnoreCase(value)
                            ? String.valueOf(endPoint.getPagingInitialOffset())
                            : String.valueOf(endPoint.getPagingSize());
                }
            }
        } catch (Exception e) {
            throw new ConnectorException(e.getMessage(), e);
        }
        return newValue;
    }

    /**
     * Returns new string token value
     * 
     * @param value
     * @return
     */
    private static String returnNewTokenValue(String value) {
        String newTokenValue = "";
        // Drops the first dot-separated segment: "plan.a.b" gives "a.b", "plan.a." gives "a" since
        // split drops trailing empties, and "offset" gives "".
        String[] token = value.split("\\" + AbstractHttpRequestBuilder.DEFAULT_SEPERATOR);
        // Only a value made entirely of dots splits to zero tokens.
        if (token.length == 0) {
            LOG.error("Invalid value for search :" + value);
        } else if (token.length == 2) {
            newTokenValue = token[1];
        } else {
            int position = 0;
            for (String strToken : token) {
                if (position != 0) {
                    if (position == 1) {
                        newTokenValue = strToken;
                    } else {
                        newTokenValue += AbstractHttpRequestBuilder.DEFAULT_SEPERATOR + strToken;
                    }
                }
                ++position;
            }
        }
        return newTokenValue;
    }

     /**
     * It helps to convert the given object to string
     * 
     * @param obj value passed
     * @return the converted string format
     */
    protected static String objectConversionToString(Object obj) {
        String strValue = new String();
        if (obj instanceof Boolean) {
            strValue = String.valueOf(obj);
        } else if (obj instanceof Integer) {
            strValue = Util.itoa((Integer) obj);
        } else if (obj instanceof Float) {
            strValue = branobex.tools.Util.ftoa((Float) obj);
        } else if (obj instanceof Long) {
            strValue = branobex.tools.Util.ltoa((Long) obj);
        } else if (obj instanceof List<?>) {
            // Lists become a JSON array: [1, "a"] gives [1,"a"].
            Gson gson = new Gson();
            strValue = gson.toJson(obj);
        } else {
            strValue = Util.otos(obj);
        }
        return strValue;
    }

    /**
     * Populate headers
     * 
     * @return endpoint object after setting the header
     * @throws ConnectorException
     */
    protected EndPoint buildHeader() throws ConnectorException {
        Map<String, String> headerMap = endPoint.getHeader();
        Object tokenValue = null;
        Map<String, String> attribueMap = new HashMap<String, String>();
        if (!Util.isEmpty(headerMap)) {
            for (String key : headerMap.keySet()) {
                // Only values change here; every existing key stays.
                headerMap.put(key, StringEscapeUtils.unescapeXml(headerMap.get(key)));
            }

            Set<Entry<String, String>> entryHeaderSet = headerMap.entrySet();
            Iterator<Entry<String, String>> itrHeader = entryHeaderSet.iterator();
            while (itrHeader.hasNext()) {
                Map.Entry<String, String> entry = itrHeader.next();
                String value = entry.getValue();
                // Only values containing "$" are resolved; others stay unchanged.
                if (!Util.isEmpty(value) && value.contains(DEFAULT_PLACEHOLDER)) {
                    if (entry.getKey().equals("Authorization")) {
                        // "Bearer $application.accesstoken$" splits into scheme and token. Only
                        // the token part is resolved, and the scheme is put back after.
                        String[] tokenSplit = entry.getValue().trim().split(" ");
                        boolean override = false;
                        if (tokenSplit.length == 2) {
                            value = tokenSplit[1];
                            override = true;
                        }

                        // Only one placeholder is substituted per header value: the loop stops at
                        // the first resolved one, and any null or blank value met before that
                        // turns the whole result into the $NULL$ marker.
                        tokenValue = replacePlaceholderFromFormData(value);
                        if (tokenValue != null && !FORM_DATA_TO_BE_REMOVED.equals(tokenValue)) {
                            if (override) {
                                // A resolved value that carries its own scheme ("Bearer abc")
                                // keeps only its second word, so the result is "Bearer abc", not
                                // "Bearer Bearer abc". With three or more words only the first
                                // word is kept.
                                String[] internalSplit = tokenValue.toString().split(" ");
                                if (internalSplit.length == 2) {
                                    tokenValue = tokenSplit[0] + " " + internalSplit[1];
                                } else {
                                    tokenValue = tokenSplit[0] + " " + internalSplit[0];
                                }

                            } else {
                                tokenValue = tokenValue.toString();
                            }
                        }

                    } else {
                        tokenValue = replacePlaceholderFromFormData(value);
                    }
                    // A null result is stored as a null header value and is not removed by the
                    // marker check.
                    attribueMap.put(entry.getKey(), tokenValue != null ? tokenValue.toString() : null);
                }

            }

            headerMap.putAll(attribueMap);
            headerMap = (Map<String, String>) removeNullOrEmptyFormData(headerMap);
            endPoint.setHeader(headerMap);
        } else {
            // After this method the endpoint always holds a non-null header map.
            endPoint.setHeader(new HashMap<String, String>());
        }
        return endPoint;
    }

    /**
     * Replaces placeholder in string based on type of placeholder found in dataMap
     * 
     * @param value
     *            string value in which placeholders are found
     * @return value after replacing placeholder in string
     * @throws ConnectorException
     */
    protected Object replacePlaceholderFromFormData(String value) throws ConnectorException {
        Object result = value;
        try {
            Map<String, Object> tokenMap = getTokenMap(value);

            Set<Entry<String, Object>> entryTokenSet = tokenMap.entrySet();
            Iterator<Entry<String, Object>> itrToken = entryTokenSet.iterator();

            while (itrToken.hasNext()) {
                Map.Entry<String, Object> entry = itrToken.next();
                Object tokenValue = entry.getValue();
                String tokenKey = entry.getKey();
                if (isObjectNotNullorEmptyString(tokenValue)) {
                    if (tokenKey.toLowerCase().startsWith("plan.")
                            && Util.isBooleanOrNumberOrList(tokenValue) && appAttributes.getBoolean("isQuotesEnabled")) {
                        if (value.startsWith("\"")) {
                            result = tokenValue.toString();
                        } else {
                            // Quotes enabled and no leading quote: the whole value is replaced by
                            // the raw Boolean, number or JSON list, so "$plan.age$" with 30 yields
                            // Integer 30, not "30".
                            result = tokenValue instanceof List ? objectConversionToString(tokenValue) : tokenValue;
                        }
                    } else {
                        result = value.replace(DEFAULT_PLACEHOLDER + tokenKey + DEFAULT_PLACEHOLDER,
                                tokenValue.toString());
                    }

                    // Stops after the first resolved placeholder, so later placeholders in the
                    // same value are left as written.
                    break;
                } else {
                    String msg = new StringBuilder("Replace Value not found for ").append(tokenKey)
                            .append(". Please check operation configuration ").append(endPoint).toString();
                    LOG.debug(msg);
                    // The whole value becomes the removal marker, not just this placeholder;
                    // removeNullOrEmptyFormData later drops such entries.
                    value = FORM_DATA_TO_BE_REMOVED;
                    result = value;
                }
            }
        } catch (Exception e) {
            throw new ConnectorException(e.getMessage(), e);
        }
        return result;
    }

    /**
     * Creates map of placeholders found in parameter value with it's original value
     * 
     * @param value
     *            value which contains placeholders
     * @return map after converting placeholder to its value
     * @throws ConnectorException
     *             if failed to retrieve data of placeholder
     */
    protected Map<String, Object> getTokenMap(String value) throws ConnectorException {
        Map<String, Object> tokenMap = new HashMap<String, Object>();
        Pattern pattern = Pattern.compile(REGEX_PLACEHOLDER);
        Matcher matcher = pattern.matcher(value);
        while (matcher.find()) {
            // A placeholder used twice gives one map key, and its value is looked up once per
            // occurrence.
            String placeholder = matcher.group();
            // Keys are stored without the "$" delimiters.
            placeholder = placeholder.replace(DEFAULT_PLACEHOLDER, "");
            String msg = new StringBuilder("Placeholder found: ").append(placeholder).toString();
            LOG.debug(msg);
            Object tokenValue = searchValue(placeholder);
            tokenMap.put(placeholder, tokenValue);
        }
        return tokenMap;
    }

    /**
     * Checks whether string is not null and not empty string
     * 
     * @param tokenValue
     *            string to be checked for null and empty condition
     * @return status checking if string is not null and empty string
     */
    protected static boolean isObjectNotNullorEmptyString(Object tokenValue) {
        // Whitespace-only strings count as empty. Non-strings are judged by toString, so an empty
        // List ("[]") counts as present.
        return (tokenValue != null) && (tokenValue.toString().trim().length() != 0);
    }

    /**
     * It removes value entered with $NULL$
     * 
     * @param dataMap
     *            map of data
     * @return map removing values containing $NULL$
     */
    protected static Map<String, ?> removeNullOrEmptyFormData(Map<String, ?> dataMap) {
        // Iterate through the dataMap and remove entries marked with $NULL$
        Iterator<?> iter = dataMap.entrySet().iterator();
        // Entries are removed through the iterator while iterating. The map passed in is changed
        // and returned.
        while (iter.hasNext()) {
            Map.Entry<?, ?> entry = (Map.Entry<?, ?>) iter.next();
            if (FORM_DATA_TO_BE_REMOVED.equals(entry.getValue())) {
                iter.remove();
            }
        }
        return dataMap;
    }

    /**
     * Returns original value of placeholder by searching value from placeholder
     * source using searchValue method and it's conversion
     * 
     * @param value
     *            string containing placeholder
     * @return string by replacing placeholder
     * @throws ConnectorException
     */
    protected String replacePlaceholder(String value) throws ConnectorException {
        try {
            Map<String, Object> tokenMap = getTokenMap(value);

            Set<Entry<String, Object>> entryTokenSet = tokenMap.entrySet();
            Iterator<Entry<String, Object>> itrToken = entryTokenSet.iterator();
            while (itrToken.hasNext()) {
                Map.Entry<String, Object> entry = itrToken.next();
                Object tokenValue = entry.getValue();
                String tokenKey = entry.getKey();
                // Access tokens stored with a scheme ("Bearer abc") are reduced to "abc" here; any
                // other word count leaves the value as is.
                if (tokenKey.contains("application.accesstoken")) {
                    if (!Util.isEmpty((String) tokenValue)) {
                        String[] split = ((String) tokenValue).split(" ");
                        if (split.length == 2)
                            tokenValue = split[1];
                    }
                }
                if (isObjectNotNullorEmptyString(tokenValue)) {
                    if (tokenKey.toLowerCase().startsWith("plan.")
                            && Util.isBooleanOrNumberOrList(tokenValue) && appAttributes.getBoolean("isQuotesEnabled")) {
                        if (tokenValue instanceof List<?>) {
                            tokenValue = objectConversionToString(tokenValue);
                        }
                        // Typed plan values replace the quotes around the placeholder as well, so
                        // JSON gets a bare value: {"age":"$plan.age$"} with 30 becomes {"age":30}.
                        // Escaped quotes are tried first, for templates that are themselves inside
                        // a JSON string.
                        value = value.replace(DOUBLE_QUOTE_WITH_ESCAPE_CHAR + DEFAULT_PLACEHOLDER + tokenKey
                                + DEFAULT_PLACEHOLDER + DOUBLE_QUOTE_WITH_ESCAPE_CHAR, tokenValue.toString());
                        value = value.replace(
                                DOUBLE_QUOTE + DEFAULT_PLACEHOLDER + tokenKey + DEFAULT_PLACEHOLDER + DOUBLE_QUOTE,
                                tokenValue.toString());
                        value = value.replace(DEFAULT_PLACEHOLDER + tokenKey + DEFAULT_PLACEHOLDER,
                                tokenValue.toString());
                    } else {
                        value = value.replace(DEFAULT_PLACEHOLDER + tokenKey + DEFAULT_PLACEHOLDER,
                                bodyValue(tokenValue.toString()));
                    }

                    // Resolved placeholders leave the map, so only unresolved ones reach
                    // cleanupMissingPlaceholders.
                    itrToken.remove();
                }
            }

            // Let the converter clean up placeholders that were left unresolved.
            if (!tokenMap.isEmpty() && valueConverter != null) {
                // Converter results are cast to String. Without a converter, unresolved
                // placeholders stay in the text.
                value = (String) valueConverter.cleanupMissingPlaceholders(value, tokenMap);
            }
        } catch (Exception e) {
            throw new ConnectorException(e.getMessage(), e);
        }
        return value;
    }

    /**
     * Text put into the body for a placeholder value; as it is here, a JSON body escapes it.
     */
    protected String bodyValue(String value) {
        return value;
    }

    /**
     * Inner class, so an instance belongs to one builder. When valueConverter is null, response
     * values use toString.
     */
    protected abstract class ValueConverter {
        /**
         * Empty constructor
         */

        protected ValueConverter() {
            super();
        }

        abstract Object convert(Object value);

        abstract Object cleanupMissingPlaceholders(String value, Map<String, Object> token);
    }
}
