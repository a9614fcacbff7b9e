/*
 * Holds an end point's configuration as plain mutable fields, plus a free-form attribute map whose
 * values are read back as booleans. Request builders take a clone and set fullUrl, header and body
 * on it, so the configured object stays as it was loaded. getLoggingUrl and toString mask each
 * value of encryptedAttrValues in the URL before it is shown. A clone shares resMappingObj,
 * xpathNamespaces and possibleHttpErrors with its source, so a change to their contents shows in
 * both.
 */
package branobex.connector.webservices;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import connector.common.Util;

/**
 * One configured end point of the Web Services connector (an entry of "connectionParameters"):
 * the operation it serves, its URL, method, header, body, response mapping, paging steps and rules.
 * The request builders clone it and fill in the full URL and the resolved header and body.
 */
public class EndPoint implements Cloneable, Serializable {

    private String afterRule;
    private String beforeRule;
    private Map body;
    private String contextUrl;
    private String customAuthUrl;
    private Map<String, String> header;
    private String httpMethodType;
    private String operationType;
    private Map resMappingObj;
    private List<String> responseCode;
    private String rootPath;
    private int sequenceNumberForEndpoint;
    private String uniqueNameForEndPoint;
    private String paginationSteps;
    private int pagingInitialOffset;
    private int pagingSize;
    private Map<String, String> xpathNamespaces;
    private Map<String, List<?>> possibleHttpErrors;
    /**
     * Set for each request by the builders or by the paging step endpoint.fullUrl. While it is
     * null, getLoggingUrl shows contextUrl instead.
     */
    private String fullUrl;
    /**
     * These are the values getLoggingUrl hides. clone gives the copy its own list, but the values
     * themselves are shared.
     */
    private List<Object> encryptedAttrValues;
    /**
     * Starts empty rather than null, so setAttribute and the copy made in clone never meet a null
     * map.
     */
    private Map<String, Object> attributes = new HashMap<>();

    public String getAfterRule() { return afterRule; }
    public void setAfterRule(String afterRule) { this.afterRule = afterRule; }
    public String getBeforeRule() { return beforeRule; }
    public void setBeforeRule(String beforeRule) { this.beforeRule = beforeRule; }
    public Map getBody() { return body; }
    public void setBody(Map body) { this.body = body; }
    public String getContextUrl() { return contextUrl; }
    public void setContextUrl(String contextUrl) { this.contextUrl = contextUrl; }
    public String getCustomAuthUrl() { return customAuthUrl; }
    public void setCustomAuthUrl(String customAuthUrl) { this.customAuthUrl = customAuthUrl; }
    public Map<String, String> getHeader() { return header; }
    public void setHeader(Map header) { this.header = header; }
    public String getHttpMethodType() { return httpMethodType; }
    public void setHttpMethodType(String httpMethodType) { this.httpMethodType = httpMethodType; }
    public String getOperationType() { return operationType; }
    public void setOperationType(String operationType) { this.operationType = operationType; }
    public Map getResMappingObj() { return resMappingObj; }
    public void setResMappingObj(Map resMappingObj) { this.resMappingObj = resMappingObj; }
    public List<String> getResponseCode() { return responseCode; }
    public void setResponseCode(List responseCode) { this.responseCode = responseCode; }
    public String getRootPath() { return rootPath; }
    public void setRootPath(String rootPath) { this.rootPath = rootPath; }
    public int getSequenceNumberForEndpoint() { return sequenceNumberForEndpoint; }
    public void setSequenceNumberForEndpoint(int n) { this.sequenceNumberForEndpoint = n; }
    public String getUniqueNameForEndPoint() { return uniqueNameForEndPoint; }
    public void setUniqueNameForEndPoint(String name) { this.uniqueNameForEndPoint = name; }
    public String getPaginationSteps() { return paginationSteps; }
    public void setPaginationSteps(String paginationSteps) { this.paginationSteps = paginationSteps; }
    public int getPagingInitialOffset() { return pagingInitialOffset; }
    public void setPagingInitialOffset(int offset) { this.pagingInitialOffset = offset; }
    public int getPagingSize() { return pagingSize; }
    public void setPagingSize(int pagingSize) { this.pagingSize = pagingSize; }
    public Map<String, String> getXpathNamespaces() { return xpathNamespaces; }
    public void setXpathNamespaces(Map<String, String> ns) { this.xpathNamespaces = ns; }
    public Map<String, List<?>> getPossibleHttpErrors() { return possibleHttpErrors; }
    public void setPossibleHttpErrors(Map errors) { this.possibleHttpErrors = errors; }
    public String getFullUrl() { return fullUrl; }
    public void setFullUrl(String fullUrl) { this.fullUrl = fullUrl; }
    public List<Object> getEncryptedAttrValues() { return encryptedAttrValues; }
    public void setEncryptedAttrValues(List values) { this.encryptedAttrValues = values; }

    public void setAttribute(String name, Object value) { attributes.put(name, value); }
    /**
     * The stored object is converted with Util.otob rather than cast.
     */
    public boolean getBooleanAttributeValue(String name) { return Util.otob(attributes.get(name)); }

    /**
     * The full URL with every secret value (see WebServiceConnectorUtil.setValuesForMasking)
     * replaced by "****", for logs.
     */
    public String getLoggingUrl() {
        String url = fullUrl != null ? fullUrl : contextUrl;
        // With no URL or no secrets, the URL is returned as it is, and it may be null.
        if (url != null && encryptedAttrValues != null) {
            for (Object secret : encryptedAttrValues) {
                String s = Util.otos(secret);
                // Empty values are skipped because String.replace with an empty target inserts the
                // mask between every character. For example, "ab" would become "****a****b****".
                if (!Util.isEmpty(s)) {
                    url = url.replace(s, "****");
                }
            }
        }
        return url;
    }

    /**
     * Copies the end point with its own header, body, response codes and attributes, so that a
     * request may change them without touching the configured end point.
     */
    @Override
    public Object clone() throws CloneNotSupportedException {
        {
            // A shallow copy comes first: strings and ints need nothing more, and each container
            // not replaced below stays shared with the original.
            EndPoint copy = (EndPoint) super.clone();
            // A LinkedHashMap keeps the header order of the original.
            copy.header = header != null ? new LinkedHashMap<>(header) : null;
            // Nested maps of the body are copied too, so resolving placeholders deep in the body
            // leaves the configured body intact.
            copy.body = body != null ? deepCopy(body) : null;
            copy.responseCode = responseCode != null ? new ArrayList<>(responseCode) : null;
            // The map is new, but the attribute values themselves are shared.
            copy.attributes = new HashMap<>(attributes);
            copy.encryptedAttrValues = encryptedAttrValues != null ? new ArrayList<>(encryptedAttrValues) : null;
            return copy;
        }
    }

    /**
     * Recurses into every value that is a Map and keeps the key order. Lists and other values go
     * into the copy as the same objects.
     */
    private static Map deepCopy(Map map) {
        Map copy = new LinkedHashMap();
        for (Object o : map.entrySet()) {
            Map.Entry e = (Map.Entry) o;
            copy.put(e.getKey(), e.getValue() instanceof Map ? deepCopy((Map) e.getValue()) : e.getValue());
        }
        return copy;
    }

    @Override
    public String toString() {
        // Uses the masked URL, so the values in encryptedAttrValues show as ****.
        return "EndPoint[" + uniqueNameForEndPoint + ", " + operationType + ", " + httpMethodType + " " + getLoggingUrl() + "]";
    }
}
