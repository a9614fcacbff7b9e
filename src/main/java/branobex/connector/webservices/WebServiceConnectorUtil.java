package branobex.connector.webservices;

import connector.common.Util;
import connector.common.logging.ConnectorLogger;
import connector.sdk.webservices.response.HttpResponseParser;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import org.apache.commons.lang.StringEscapeUtils;

import branobex.connector.AbstractConnector;
import branobex.connector.webservices.v2.JsonResponseParser;
import branobex.connector.webservices.v2.XmlResponseParser;
import branobex.object.Application;
import branobex.object.Attributes;
import branobex.object.ProvisioningPlan;
import branobex.object.ProvisioningResult;
import branobex.object.ResourceObject;
import branobex.object.Schema;

/**
 * Static helpers only; the private constructor prevents instances.
 */
public class WebServiceConnectorUtil {
    private WebServiceConnectorUtil() {}

    private static final ConnectorLogger LOGGER = ConnectorLogger.getLogger(WebServiceConnectorUtil.class);

    // Add new header which needs to be masked to this set.
    private static final Set<String> SENSITIVE_HEADERS = Stream.of("Authorization","Proxy-Authorization").collect(Collectors.toCollection(HashSet::new));

    /**
     * Method to mask encrypted attributes values
     *
     * @param sensistiveAttributeKeys sensitive attribute keys
     * @param attributeMap            attribute map which contains all attribute key-value pairs
     * @return masked encrypted attribute map
     */
    public static Map<String, Object> maskEncryptedData(List<String> sensistiveAttributeKeys, Map<String, Object> attributeMap) {
        Map<String, Object> maskedAttributeMap = new HashMap<>();
        try {
            // Password is always treated as sensitive
            sensistiveAttributeKeys.add("password");

            // Keys are matched exactly and case-sensitively. A new map is built and the input map
            // is left unchanged.
            attributeMap.forEach((key, val) -> {
                if (sensistiveAttributeKeys.contains(key)) {
                    maskedAttributeMap.put(key, "*****");
                } else if (val instanceof Map && !Util.isEmpty((Map) val)) {
                    Map<String, Object> maskedMap = maskEncryptedData(sensistiveAttributeKeys, (Map<String, Object>) val);
                    maskedAttributeMap.put(key, maskedMap);
                } else if (val instanceof Collection && !Util.isEmpty((Collection) val)) {
                    List<Object> list = maskCollectionAttributes(sensistiveAttributeKeys, val);
                    maskedAttributeMap.put(key, list);
                } else {
                    // Empty maps and collections, like all other values here, are copied by
                    // reference without masking.
                    maskedAttributeMap.put(key, val);
                }
            });

        } catch (Exception e) {
            // On failure only the entries masked so far are returned, so the result can be
            // incomplete.
            LOGGER.warn(() -> "Exception occured during masking of data." ,e);
        }
        return maskedAttributeMap;

    }

    /**
     * Always returns a List in the collection's iteration order, even when the input was a Set.
     * Plain values inside collections are never masked; only map keys decide masking.
     */
    private static List<Object> maskCollectionAttributes(List<String> sensistiveAttributeKeys, Object val) {
        List<Object> list = new ArrayList<>();
        ((Collection<?>) val).forEach(obj -> {
            if (obj instanceof Map && !Util.isEmpty((Map) obj)) {
                Map<String, Object> maskedMap = maskEncryptedData(sensistiveAttributeKeys, (Map<String, Object>) obj);
                list.add(maskedMap);
            } else if (obj instanceof Collection && !Util.isEmpty((Collection) obj)) {
                list.add(maskCollectionAttributes(sensistiveAttributeKeys, obj));
            } else {
                list.add(obj);
            }
        });
        return list;
    }

    /**
     * Checks whether the given operation is account/group aggregation operation.
     *
     * @param operationType Operation to check for aggregation
     * @return true if the given operation is aggregation, else returns false
     */
    public static boolean isAggregationOp(String operationType) {
        return operationType.contains("Account Aggregation") ||
                operationType.startsWith("Group Aggregation");
    }

    /**
     * This method find placeholder ex:- $OAuth2AccessToken.access_token$ string and replace it with values from
     * given attribute, in the above example it pick access_token from OAuth2AccessToken attribute
     *
     * @param attributes attributes on which this operation is performed
     * @return updated attributes
     */
    public static Map<String, Object> replaceAttributesPlaceholders(Map<String, Object> attributes) {
        //Replace place holder for token_url
        String tokenUrl = (String) attributes.get("token_url");
        // The map is changed in place and returned. A key that was missing ends up present with a
        // null value.
        attributes.put("token_url", resolvePlaceHolderFromStringValue(attributes, tokenUrl));

        //Replace place holder for saml_assertion_url
        String samlAssertionURL = (String) attributes.get("saml_assertion_url");
        attributes.put("saml_assertion_url", resolvePlaceHolderFromStringValue(attributes, samlAssertionURL));

        //Replace place holder for saml_request_body
        String samlRequestBody = (String) attributes.get("saml_request_body");
        attributes.put("saml_request_body", resolvePlaceHolderFromStringValue(attributes, samlRequestBody));
        return attributes;
    }

    private static String resolvePlaceHolderFromStringValue(Map<String, Object> attributes, String attributeValue) {
        String tempAttributeValue = attributeValue;
        if (!Util.isEmpty(tempAttributeValue)) {

            /*
             * Placeholder concept use to read the actual value which identified by the key and replace it in the opration record
             * place holder format $REFERENCE.KEY$
             * ex:- <host>$OAuth2AccessToken.access_token$</host>
             * here the placeholder is replaced with the value of access_token from the attributes record.
             */
            String patternStr = "\\$[a-zA-Z0-9\\.\\_\\s\\/@\\(\\)\\[\\]<>=\\:'\\*|-]*\\$";
            Pattern pattern = Pattern.compile(patternStr);
            Matcher matcher = pattern.matcher(tempAttributeValue);
            while (matcher.find()) {

                //placeHolder will be like this $OAuth2AccessToken.access_token$
                String placeholder = matcher.group().replace("$", "");

                //check that the placeHolder is not empty and has 2 values separated by .
                if (!Util.isEmpty(placeholder) && placeholder.split("\\.").length == 2) {
                    // Only the part after the dot is looked up, and the reference name before it
                    // is ignored. For example, "$OAuth2AccessToken.access_token$" with
                    // access_token = "abc" in the same map becomes "abc". Placeholders with no dot
                    // or more than one dot, or whose key has no value, stay as written.
                    Object value = attributes.get(placeholder.split("\\.")[1]);
                    if (value != null) {
                        // Every copy of this placeholder is replaced. The matcher still scans the
                        // original text, so inserted values are never resolved again.
                        tempAttributeValue = tempAttributeValue.replace("$" + placeholder + "$", String.valueOf(value));
                    }
                }
            }
        }
        return tempAttributeValue;
    }

    /**
     * Builds the decrypted attribute map used for OAuth2 authentication.
     */
    public static Map<String, Object> decryptAttributesForOauth2(WebServicesConnector connectorObject, boolean isSamlBearerAssertionGrantType) {
        Map<String, Object> attributes = new HashMap<>();
        for (Map.Entry<String, Object> attr : connectorObject.getAttributes().entrySet()) {
            final String key = attr.getKey();
            Object value = attr.getValue();

            // Which username is kept depends on map iteration order. Whichever of
            // resourceOwnerUsername or username first fills the "username" entry is kept, and the
            // later one is skipped. With the SAML grant type this check still reads "username",
            // while the value goes to saml_username.
            if ("resourceOwnerUsername".equals(key)) {
                if (Util.isEmpty((String) attributes.get("username"))) {
                    if (isSamlBearerAssertionGrantType) {
                        attributes.put("saml_username", value);
                    } else {
                        attributes.put("username", value);
                    }
                }
                continue;
            } else if ("resourceOwnerPassword".equals(key)) {
                try {
                    value = connectorObject.getDecryptedAttributeValue((String) value);
                } catch (Exception e) {
                    LOGGER.debug(() -> "Error decrypting attribute: " + key);
                }
                // resourceOwnerPassword is always written, so it replaces a password set earlier,
                // and a later "password" entry is then skipped by the check below. If decryption
                // fails, the raw value is stored.
                if (isSamlBearerAssertionGrantType) {
                    attributes.put("saml_password", value);
                } else {
                    attributes.put("password", value);
                }
                continue;
            } else if (("username".equals(key) || "password".equals(key)) &&  !Util.isEmpty((String) attributes.get(key))) {
                continue;
            }

            /* Check if the given value is an encrypted attribute value & decrypt accordingly
             * If value is of type {@link Map} we need to iterate over its entrySet and decrypt only encrypted values
             * Else we can individually decrypt the value and keep it in attribute map
             */
            WebServiceConnectorUtil.setDecryptedAttributeMap(connectorObject, key, value, attributes, connectorObject.getApplication());
        }
        return attributes;
    }


    /**
     * Puts the decrypted value of the given attribute into the attribute map, resolving
     * $application.xxx$ references and descending into nested maps.
     */
    private static void setDecryptedAttributeMap(WebServicesConnector connectorObject, String key, Object value,
                                                 Map<String, Object> attributes, Application app) {
        try {
            // The nested map is stored by reference, and the recursion rewrites its String entries
            // in place. Only existing keys are re-put while iterating, so the entry set is never
            // structurally changed.
            if (value instanceof Map) {
                attributes.put(key, value);
                Map<String, Object> internalMap = (Map<String, Object>) value;
                for (Map.Entry<String, Object> entry : internalMap.entrySet())
                    WebServiceConnectorUtil.setDecryptedAttributeMap(connectorObject, entry.getKey(), entry.getValue(), internalMap, app);
            } else {
                // Values that are neither maps nor strings are copied unchanged.
                if (!(value instanceof String))
                    attributes.put(key, value);
                else {


                    //will check value starts with $application.


                    if (value.toString().toLowerCase().startsWith("$application.")) {

                        //will remove the prefix $application. and suffix $
                        String appAttributename = value.toString().replace("$application.","").replace("$","");

                        //get the value of the application attributes
                        value = app.getAttributeValue(appAttributename);
                    }
                    // A "$application.name$" reference is swapped for that application attribute
                    // before decryption. For example, "$application.clientSecret$" reads the
                    // attribute clientSecret. A non-String application value fails the cast and is
                    // handled by the catch.
                    attributes.put(key, connectorObject.getDecryptedAttributeValue((String) value));
                }
            }
        } catch (Exception e) {
            // On failure the current value is stored undecrypted. After an $application. lookup,
            // that is the application's value, not the reference string.
            attributes.put(key, value);
            LOGGER.debug(() -> "Error decrypting attribute: " + key);
        }

    }

    /**
     * Marks the resource object as disabled/locked based on the enableStatus and lockStatus
     * application attributes.
     *
     * @param application
     * @param resourceObjMap
     */
    public static void enableLockResourceObject(Application application, Map<String, Object> resourceObjMap) {

        //read enable status attribute
        String enableStatusAttr = (String) application.getAttributes().get("enableStatus");
        //retrieve key from configured enable status attribute
        String enableKey = getStatusKeyValue(enableStatusAttr, "KEY");
        //retrieve value from configured enable status attribute
        String enableValue = getStatusKeyValue(enableStatusAttr, "VALUE");

        //read lock status attribute
        String lockStatusAttr = (String) application.getAttributes().get("lockStatus");
        //retrieve key from configured lock status attribute
        String lockKey = getStatusKeyValue(lockStatusAttr, "KEY");
        //retrieve value from configured lock status attribute
        String lockValue = getStatusKeyValue(lockStatusAttr, "VALUE");


        //if resource objects contains key configured in the enable status attributes, will check it value with configure value.
        if (resourceObjMap.containsKey(enableKey)) {

            //configured enabledValue.
            if (!getEnableLockStatus(enableValue, resourceObjMap.get(enableKey))) {
                // The configured enable value means enabled, so any other value marks the object
                // disabled. For example, with "status=active", a status of "Inactive" sets
                // IIQDisabled. These flags are only ever set to true, never cleared.
                resourceObjMap.put("IIQDisabled", true);
            }
        }

        // Here the configured value means locked, so a match sets IIQLocked.
        if (resourceObjMap.containsKey(lockKey)) {
            //configured lockValue
            if (getEnableLockStatus(lockValue, resourceObjMap.get(lockKey))) {
                resourceObjMap.put("IIQLocked", true);
            }
        }
    }

    /**
     * Handler to retrieve key/value from the configured lock/unlock attributes.
     *
     * @param statusKey
     * @param type
     * @return
     */
    private static String getStatusKeyValue(String statusKey, String type) {
        String key = null;
        if (Util.isNotNullOrEmpty(statusKey) && statusKey.contains("=")) {

            //this enableStatus should like configure format
            String[] strKey = statusKey.split("=");
            // "status=active" gives KEY "status" and VALUE "active". Without "=", both are null.
            if (type.equals("KEY")) {
                key = strKey[0];
            } else {
                key = strKey[1];
            }
        }
        return key;
    }

    /**
     * if resource attribute value is of type boolean
     * then compare it with the value configured in the enableStatus/lockStatus attrinbutes.
     * or if resource attribute value is of type String
     * then compare it with the value configured in the enableStatus/lockStatus attrinbutes.
     *
     * @param statusValue
     * @param attrValue
     * @return
     */
    private static boolean getEnableLockStatus(String statusValue, Object attrValue) {
        // Attribute values that are not Boolean, Integer or String, including null, count as a
        // match.
        boolean result = true;
        // Boolean and String values compare case-insensitively, and an empty configured value
        // never matches them.
        if (attrValue instanceof Boolean) {
            boolean booleanValue = (boolean) attrValue;
            if (Util.isNotNullOrEmpty(statusValue)) {
                if (statusValue.equalsIgnoreCase(String.valueOf(booleanValue))) {
                    result = true;
                } else {
                    result = false;
                }
            } else {
                result = false;
            }

        } else if (attrValue instanceof Integer) {
            try {
                int integerValue = (int) attrValue;
                int statusIntegerValue = Util.atoi(statusValue);
                if (integerValue != statusIntegerValue) {
                    result = false;
                }
            } catch (Exception e) {
                // Any failure while comparing integers counts as no match.
                result = false;
            }

        } else if (attrValue instanceof String) {
            String stringValue = (String) attrValue;
            if (Util.isNotNullOrEmpty(statusValue)) {
                if (statusValue.toLowerCase().equals(stringValue.toLowerCase())) {
                    result = true;
                } else {
                    result = false;
                }
            } else {
                result = false;
            }
        }
        return result;
    }
    
    
    /**
     * This method is used to replace the encrypted values attached to a string with generic secretKey
     *
     * @param originalString String in which the encrypted values are to be replaced
     * @param encryptedAttributeValues List of encrypted values to bee replaced
     * @return String
     */
    @java.lang.SuppressWarnings("squid:S3776")
    protected static String  maskSecretValues(String originalString, Collection<Object> encryptedAttributeValues) {
        Object encVal;
        String encValString;
        StringBuilder stringToLog = new StringBuilder(originalString);

        for (Iterator<Object> it = encryptedAttributeValues.iterator(); it.hasNext();) {
            encVal = it.next();
            encValString = null;
            try {
                //Handling All the cases of token(string or bytes) representation
                encValString = (encVal == null || encVal.toString().trim().length() == 0) ? null
                                : encVal.toString().trim();
                if (encValString != null) {

                    String[] accessTokenInfo = encVal.toString().split(" ");

                    // Masking Complete Token(string or bytes representation)
                    maskAll(stringToLog, encValString);
                     
                    // A value with exactly one space, such as "Bearer abc123", is first masked
                    // whole. Its second part "abc123" is then masked on its own, so the bare token
                    // is hidden even where it appears without the prefix.
                    if (accessTokenInfo.length == 2) {

                        // Masking Token
                        encValString = (accessTokenInfo.length == 2) ? accessTokenInfo[1] : encValString;
                        maskAll(stringToLog, encValString);


                    }
                }

            } catch (Exception e) {
                // A failure on one value skips only that value, and the remaining values are still
                // masked.
                LOGGER.debug(() -> "Exception in replacement of data " + e.getClass());
                continue;
            }

        }

        return stringToLog.toString();
    }
    
    /**
     * This method is used to replace the encrypted values attached to a string with generic secretKey
     *
     * @param stringToLog StringBuilder to which replacement of token values needs to be done
     * @param encValString Encrypted Token Value
     */
    private static void maskAll(StringBuilder stringToLog, String encValString) {
        int index = -1;
        index = stringToLog.indexOf(encValString);
        // Handling the cases where same value exist in request/uri at multiple places
        int stringLength = stringToLog.length();
        boolean isReplacementContinue = true;
        // The loop continues only while each replacement shortens the builder. A secret of five
        // characters or fewer is masked only at its first occurrence, because swapping it for
        // "*****" does not shrink the text and a short secret such as "**" would otherwise be
        // found inside the mask again. An 8-character secret shrinks the text by 3 per pass, so
        // every copy is masked.
        while (index > -1 && isReplacementContinue) {
            stringToLog.replace(index, index + encValString.length(), "*****");

            index = stringToLog.indexOf(encValString);
            if (stringToLog.length() < stringLength) {
                stringLength = stringToLog.length();
            } else {
                isReplacementContinue = false;
            }
        }
    }

    public static String getMaskedUrl(String url, Collection<Object> encryptedAttributeValues) {
        if(Util.isNotNullOrEmpty(url)){
            // XML entities are unescaped first, so a secret that appears as an entity-encoded form
            // in the URL still matches. The masked string is returned unescaped.
            url = WebServiceConnectorUtil.maskSecretValues(StringEscapeUtils.unescapeXml(url), encryptedAttributeValues);
        }
        return url;
    }

    public static String getMaskedHeaders(Map headers, Collection<Object> encryptedAttributeValues) {
        String maskedHeaderString;
        if (Util.isEmpty(headers)) {
            // Null or empty headers are shown as "{}".
            maskedHeaderString=Collections.emptyMap().toString();
        }else {
            // A copy is changed, so the caller's headers stay intact. Header names are matched
            // exactly, so other spellings are left to the value masking below.
            Map<String, String> headerMap = new HashMap<>(headers);
            SENSITIVE_HEADERS.stream()
                    .forEach(header -> {
                        Object headerValue = headerMap.get(header);
                        if (headerValue != null && !"".equals(headerValue.toString().trim())) {
                            headerMap.put(header, "*****");
                        }
                    });
            maskedHeaderString=WebServiceConnectorUtil.maskSecretValues(headerMap.toString(),encryptedAttributeValues);
        }
        return maskedHeaderString;
    }

    public static String getMaskedBody(String body, Collection<Object> encryptedAttributeValues, String operationType) {
        // For password changes the whole body is hidden, even when it was null.
        if ("Change Password".equals(operationType)) {
            body = "*****";
        }
        if (body != null) {
            body = WebServiceConnectorUtil.maskSecretValues(StringEscapeUtils.unescapeXml(body), encryptedAttributeValues);
        }
        return body;
    }


    /**
     * Method to segregate encrypted attributes from clear text attributes
     *
     * @param requestEndpoint {@link EndPoint} for secret masking
     * @param datamap name, value pairs of operation record data map
     */
    public static void setValuesForMasking(EndPoint requestEndpoint, Map<String, Object> datamap, Attributes<String, Object> configAttributes,
                                           List<String> encryptedAttrs) {

        Map<String, Object> attrsClone = new Attributes<>(configAttributes);

        // The caller's list gains "password" below, so a null list is replaced by a new one first.
        if (encryptedAttrs == null) {
            LOGGER.warn( () -> "Encrypted attribute list is empty!");
            encryptedAttrs = new ArrayList<>();
        }
        encryptedAttrs.add("password");
        final List<String> encryptedAttrsList = encryptedAttrs;

        //remove the attribute values which are clearTextPassword and not a secret field
        attrsClone.entrySet().removeIf(entry -> !encryptedAttrsList.contains(entry.getKey()));
        requestEndpoint.setEncryptedAttrValues(new ArrayList<>(attrsClone.values()));

        //For datamap attribute
        if (!Util.isEmpty(datamap)) {
            attrsClone = new HashMap<>(datamap);
            attrsClone.entrySet().removeIf(entry -> !encryptedAttrsList.contains(entry.getKey()));
            // Secret values from the operation data are appended after those from the
            // configuration.
            requestEndpoint.getEncryptedAttrValues().addAll(new ArrayList<>(attrsClone.values()));
        }
    }

    /**
     * Sets the failure in the attribute request
     * @param attributeRequests {@link ProvisioningPlan.AttributeRequest}
     * @param errMessage {@link String} error message
     */
    public static void handleFailedAttributeRequest(List<ProvisioningPlan.AttributeRequest> attributeRequests, String errMessage) {
        for (ProvisioningPlan.AttributeRequest attributeRequest : attributeRequests) {
            ProvisioningResult provisioningResult = attributeRequest.getResult();
            // An existing result is reused, so earlier errors stay and this message is added to
            // them.
            provisioningResult = provisioningResult == null ? new ProvisioningResult() : provisioningResult;
            provisioningResult.setStatus("failed");
            provisioningResult.addError(errMessage);
            attributeRequest.setResult(provisioningResult);
        }
    }

    /**
     * Method to prepare and return the response attributes as {@link ResourceObject} if
     * get object is not set in the application. The native identity from the plan is added
     * to the response attributes when the response does not contain it.
     *
     * @param schema                 {@link Schema} schema
     * @param nativeIdentityFromPlan {@link String} native identity
     * @param responseMap            {@link Map<String,Object>} the response object
     * @return {@link  ResourceObject}
     */
    public static ResourceObject prepareRoAfterCreateOperationIfGetObjectNotDefined(Schema schema, String nativeIdentityFromPlan, Map<String, Object> responseMap) {
        ResourceObject resourceObject = null;
        String strIdAttribute = schema.getIdentityAttribute();
        if (responseMap != null) {
            // An identity already in the response wins over the plan's. The caller's responseMap
            // is changed, and a null response gives null.
            if (!responseMap.containsKey(strIdAttribute)) {
                LOGGER.debug(() -> "Response doesn't contain native identity, adding it from the plan");
                responseMap.put(strIdAttribute, nativeIdentityFromPlan);
            }
            resourceObject = AbstractConnector.defaultTransformObject(schema, responseMap);
            LOGGER.debug(() -> "Transformed create account response as resource object");
        }
        return resourceObject;
    }

    public static HttpResponseParser getResponseParser(Map<String, String> headers) {
        HttpResponseParser httpResponseParser;
        String responseType = getResponseType(headers);
        if (Util.isNotNullOrEmpty(responseType)) {
            // XML is used only when the type contains "xml" in any case. Any other type, or no
            // type, uses JSON.
            if (responseType.toLowerCase().contains("xml")) {
                httpResponseParser = new XmlResponseParser();
            } else {
                httpResponseParser = new JsonResponseParser();
            }
        } else {
            httpResponseParser = new JsonResponseParser();
        }
        return httpResponseParser;
    }

    /**
     *  Get the Accept value from Map of headers
     *  If Accept is not available then consider the Content-Type value
     * @param headers response headers from application
     * @return response type
     */
    private static String getResponseType(Map<String, String> headers) {
        String type = null;
        if (!Util.isEmpty(headers)){
            // Accept takes priority over Content-Type even when both are present. An Accept key
            // with a null value yields null, so JSON is used.
            type = headers.containsKey("Accept") ? headers.get("Accept") : headers.get("Content-Type");
        }
        return type;
    }

}
