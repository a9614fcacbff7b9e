/*
 * Holds an endpoint's response settings in plain mutable fields. Getters and setters pass the
 * caller's own map, set and parser references, while clone gives a copy whose collections can be
 * changed without touching the original.
 */
package connector.sdk.webservices;

import connector.common.Util;
import connector.sdk.webservices.response.HttpResponseParser;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

/**
 * Response settings of one endpoint: where the resources are, how their attributes map, which
 * status codes count as success and which errors call for re-authentication.
 */
public class ResponseConfig implements Cloneable {

    protected String rootPath;
    protected Map<String, String> attributeMapping;
    protected Set<Integer> possibleHttpErrorCodes;
    protected Set<String> possibleHttpErrorMessages;
    protected Set<String> successCodes;
    protected HttpResponseParser responseParser;

    public String getRootPath() {
        return rootPath;
    }

    public void setRootPath(String rootPath) {
        this.rootPath = rootPath;
    }

    /**
     * The map itself is returned, so changes made by the caller change this config; use clone for
     * an independent copy.
     */
    public Map<String, String> getAttributeMapping() {
        return attributeMapping;
    }

    public void setAttributeMapping(Map<String, String> attributeMapping) {
        this.attributeMapping = attributeMapping;
    }

    public Set<Integer> getPossibleHttpErrorCodes() {
        return possibleHttpErrorCodes;
    }

    public void setPossibleHttpErrorCodes(Set<Integer> possibleHttpErrorCodes) {
        this.possibleHttpErrorCodes = possibleHttpErrorCodes;
    }

    public Set<String> getPossibleHttpErrorMessages() {
        return possibleHttpErrorMessages;
    }

    public void setPossibleHttpErrorMessages(Set<String> possibleHttpErrorMessages) {
        this.possibleHttpErrorMessages = possibleHttpErrorMessages;
    }

    public Set<String> getSuccessCodes() {
        return successCodes;
    }

    public void setSuccessCodes(Set<String> successCodes) {
        this.successCodes = successCodes;
    }

    public HttpResponseParser getResponseParser() {
        return responseParser;
    }

    public void setResponseParser(HttpResponseParser responseParser) {
        this.responseParser = responseParser;
    }

    /**
     * Builds a new ResponseConfig instead of calling super.clone, so a subclass that does not
     * override this gets back a plain ResponseConfig without its own fields.
     */
    @Override
    public Object clone() throws CloneNotSupportedException {
        // New maps and sets holding the same values; the parser is shared.
        ResponseConfig cloned = new ResponseConfig();
        cloned.rootPath = this.rootPath;
        // A collection that Util.isEmpty reports as empty becomes null in the copy, e.g. an empty
        // success code set is cloned as null, so users of the clone must handle null.
        cloned.attributeMapping = !Util.isEmpty(this.attributeMapping) ? new HashMap<>(this.attributeMapping) : null;
        cloned.successCodes = !Util.isEmpty(this.successCodes) ? new HashSet<>(this.successCodes) : null;
        cloned.possibleHttpErrorCodes = !Util.isEmpty(this.possibleHttpErrorCodes) ? new HashSet<>(this.possibleHttpErrorCodes) : null;
        cloned.possibleHttpErrorMessages = !Util.isEmpty(this.possibleHttpErrorMessages) ? new HashSet<>(this.possibleHttpErrorMessages) : null;
        cloned.responseParser = this.responseParser;
        return cloned;
    }

    @Override
    public String toString() {
        // Null fields print as "null", e.g. "ResponseConfig [rootPath=null, ..."; the collections
        // and the parser print with their own toString.
        return new StringBuilder("ResponseConfig [rootPath=").append(rootPath).append(", attributeMapping=")
                .append(attributeMapping).append(", possibleHttpErrorCodes=").append(possibleHttpErrorCodes)
                .append(", possibleHttpErrorMessages=").append(possibleHttpErrorMessages)
                .append(", successCodes=").append(successCodes).append(", responseParser=").append(responseParser)
                .append("]").toString();
    }
}
