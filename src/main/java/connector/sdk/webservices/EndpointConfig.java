/*
 * Describes one web-service endpoint and where it sits in a tree of endpoints: its request and
 * response settings, paging, resource resolution, authentication, free-form attributes, and hooks
 * run before the request and after the response. Children are made only through
 * createChildEndpoint, which links them to this parent and numbers them in creation order. A child
 * with no operation type or authentication provider of its own uses the parent's, walking up the
 * chain. clone copies the request config, response config and attribute map but shares the parent,
 * children, hooks and processors with the original.
 */
package connector.sdk.webservices;

import connector.common.Util;
import connector.common.http.client.HttpResponseWrapper;
import connector.sdk.webservices.auth.AuthenticationProvider;
import connector.sdk.webservices.auth.impl.NoAuthentication;
import connector.sdk.webservices.paging.BasePagingProcessor;
import connector.sdk.webservices.resource.Resource;
import connector.sdk.webservices.resource.ResourceResolutionStrategy;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * @Usage Categorical description of a unique endpoint, the relationship
 * between the current and other endpoints.
 */
public class EndpointConfig implements Cloneable {

    /**
     * 1 for a root endpoint; for a child, its 1-based position among its siblings.
     */
    private int sequenceId;
    private String endpointIdentifier;
    private String operationType;
    /**
     * Null for a root; set only by the private child constructor.
     */
    private EndpointConfig parent;
    /**
     * Null until the first child is created.
     */
    private List<EndpointConfig> childEndpoints;

    /**
     * Null means inherit; see getAuthenticationProvider.
     */
    private AuthenticationProvider<?> authenticationProvider;

    private RequestConfig requestConfig;
    private ResponseConfig responseConfig;
    private BasePagingProcessor pagingProcessor;
    private ResourceResolutionStrategy resourceResolutionStrategy;

    /**
     * Created lazily by setAttribute or getEncryptedAttrValues; null means no attributes yet.
     */
    private Map<String, Object> endpointAttributes;
    private HttpResponseWrapper rawResponse;
    /**
     * The default hooks return null, meaning nothing is stored in the execution context.
     */
    private BeforeRequestProcessor beforeRequestProcessor = new BeforeRequestProcessor () {
        @Override
        public Map<String, Object> process(Map<String, Object> previousResponse, Map<String, Object> applicationAttributes, Map<String, Object> planAttributes, Partition partition) {
            return null;
        }
    };

    private AfterResponseProcessor afterResponseProcessor = new AfterResponseProcessor () {
        @Override
        public Map<String, Object> process(List<Resource> resourceObjects, Map<String, Object> applicationAttributes, Partition partition) {
            return null;
        }
    };

    /**
     * Builds a root endpoint, which always starts at sequence 1.
     */
    public EndpointConfig(String endpointIdentifier, String operationType) {
        this.endpointIdentifier = endpointIdentifier;
        this.operationType = operationType;
        this.sequenceId = 1;
    }

    /**
     * Reads the sibling count before createChildEndpoint appends the new child, so the first child
     * gets 1 and a third gets 3, named e.g. "Users Child 3". A null parent leaves every field at
     * its default, including sequenceId 0.
     */
    private EndpointConfig(EndpointConfig parent) {
        if (parent != null) {
            this.parent = parent;
            this.sequenceId = Util.isEmpty(parent.getChildEndpoints()) ? 1 : parent.getChildEndpoints().size()+1;
            this.endpointIdentifier = parent.endpointIdentifier + " Child " + this.sequenceId;
        }
    }

    public String getOperationType() {
        // Recursive, so a child several levels down takes the nearest ancestor's non-null
        // operation type.
        return operationType == null && parent != null ? parent.getOperationType() : operationType;
    }

    public RequestConfig getRequestConfig() {
        return requestConfig;
    }
    public void setRequestConfig(RequestConfig requestConfig) {
        this.requestConfig = requestConfig;
    }
    public ResponseConfig getResponseConfig() {
        return responseConfig;
    }
    public void setResponseConfig(ResponseConfig responseConfig) {
        this.responseConfig = responseConfig;
    }
    public BasePagingProcessor getPagingProcessor() {
        return pagingProcessor;
    }
    public void setPagingProcessor(BasePagingProcessor pagingProcessor) {
        this.pagingProcessor = pagingProcessor;
    }
    public ResourceResolutionStrategy getResourceResolutionStrategy() {
        return resourceResolutionStrategy;
    }
    public void setResourceResolutionStrategy(ResourceResolutionStrategy resourceResolutionStrategy) {
        this.resourceResolutionStrategy = resourceResolutionStrategy;
    }
    public int getSequenceId() {
        return sequenceId;
    }
    public String getEndpointIdentifier() {
        return endpointIdentifier;
    }
    public EndpointConfig getParent() {
        return parent;
    }
    public AuthenticationProvider<?> getAuthenticationProvider() {
        // Walks up the parents until one has a provider; a root without one yields
        // NoAuthentication.INSTANCE, so this never returns null.
        if (this.authenticationProvider == null) {
            return this.parent == null ? NoAuthentication.INSTANCE : this.parent.getAuthenticationProvider();
        }
        return this.authenticationProvider;
    }
    public void setAuthenticationProvider(AuthenticationProvider<?> authenticationProvider) {
        this.authenticationProvider = authenticationProvider;
    }
    /**
     * May return null when no attribute has been set.
     */
    public Map<String, Object> getEndpointAttributes() {
        return endpointAttributes;
    }

    public Object getAttribute(String name) {
        return endpointAttributes == null ? null : endpointAttributes.get(name);
    }
    public void setAttribute(String name, Object value) {
        if (this.endpointAttributes == null) {
            this.endpointAttributes = new HashMap<>();
        }
        this.endpointAttributes.put(name, value);
    }

    /**
     * Stored under the "encrypted" key of the attribute map, replacing any earlier value.
     */
    public void setEncryptedAttrValues(Collection<Object> encryptedAttrValues) {
        setAttribute("encrypted", encryptedAttrValues);
    }

    /**
     * Never returns null. A missing or empty collection is replaced by a new list that is stored
     * back, so items a caller adds to the returned collection stay on the endpoint. For example,
     * an absent key gives a new empty ArrayList that is saved under "encrypted" and then returned.
     */
    public Collection<Object> getEncryptedAttrValues() {
        if (this.endpointAttributes == null) {
            this.endpointAttributes = new HashMap<>();
        }
        Collection<Object> encAttrs = (Collection<Object>) this.endpointAttributes.get("encrypted");
        if (Util.isEmpty(encAttrs)) {
            encAttrs = new ArrayList<>();
            setEncryptedAttrValues(encAttrs);
        }
        return encAttrs;
    }

    public HttpResponseWrapper getRawResponse() {
        return rawResponse;
    }

    public void setRawResponse(HttpResponseWrapper response) {
        this.rawResponse = response;
    }

    public EndpointConfig createChildEndpoint() {
        return createChildEndpoint(null);
    }

    /**
     * A null or empty identifier keeps the generated "parent Child n" name. The child is appended
     * only after construction, so its sequence number counts only earlier siblings.
     */
    public EndpointConfig createChildEndpoint(String endpointIdentifier) {
        EndpointConfig child = new EndpointConfig(this);
        if (!Util.isEmpty(endpointIdentifier)) {
            child.endpointIdentifier = endpointIdentifier;
        }
        if (this.childEndpoints == null) {
            this.childEndpoints = new ArrayList<>();
        }
        this.childEndpoints.add(child);
        return child;
    }

    public List<EndpointConfig> getChildEndpoints() {
        return childEndpoints;
    }

    public BeforeRequestProcessor getBeforeRequestProcessor() {
        return beforeRequestProcessor;
    }

    public void setBeforeRequestProcessor(BeforeRequestProcessor beforeRequestProcessor) {
        this.beforeRequestProcessor = beforeRequestProcessor;
    }

    public AfterResponseProcessor getAfterResponseProcessor() {
        return afterResponseProcessor;
    }

    public void setAfterResponseProcessor(AfterResponseProcessor afterResponseProcessor) {
        this.afterResponseProcessor = afterResponseProcessor;
    }

    /**
     * requestConfig and responseConfig must be non-null or this throws NullPointerException. The
     * child list is new, but it holds the same child objects, whose parent is still the original.
     * Hooks, processors, the provider and the raw response are shared, and only a locally set
     * provider is copied, not an inherited one.
     */
    @Override
    protected Object clone() throws CloneNotSupportedException {
        EndpointConfig cloned = new EndpointConfig(this.endpointIdentifier, this.operationType);
        cloned.sequenceId = this.sequenceId;
        cloned.parent = this.parent;
        cloned.requestConfig = (RequestConfig) this.requestConfig.clone();
        cloned.responseConfig = (ResponseConfig) this.responseConfig.clone();
        cloned.pagingProcessor = this.pagingProcessor;
        cloned.resourceResolutionStrategy = this.resourceResolutionStrategy;
        if (!Util.isEmpty(childEndpoints)) {
            cloned.childEndpoints = new ArrayList<>();
            for (EndpointConfig epConfig : childEndpoints) {
                cloned.childEndpoints.add(epConfig);
            }
        }
        cloned.authenticationProvider = this.authenticationProvider;
        cloned.beforeRequestProcessor = this.beforeRequestProcessor;
        cloned.afterResponseProcessor = this.afterResponseProcessor;
        // A non-empty map is deep-cloned through SdkUtils, so the copies are independent; an empty
        // map becomes null in the clone.
        cloned.endpointAttributes = !Util.isEmpty(this.endpointAttributes) ? (Map<String, Object>)SdkUtils.deepClone(this.endpointAttributes) : null;
        cloned.rawResponse = this.rawResponse;
        return cloned;
    }

    @Override
    public String toString() {
        return new StringBuilder().append("EndpointConfig [sequenceId=").append(this.sequenceId)
                .append(", endpointIdentifier=").append(this.endpointIdentifier).append(", operationType=")
                .append(getOperationType()).append(", parent=").append(this.parent != null ? this.parent.getEndpointIdentifier() : null)
                .append(", requestConfig=").append(this.requestConfig).append(", responseConfig=")
                .append(this.responseConfig).append(", pagingProcessor=")
                .append(this.pagingProcessor).append(", resourceResolutionStrategy=")
                .append(this.resourceResolutionStrategy).append(", childEndpoints=")
                .append(this.childEndpoints).append(", authenticationProvider=")
                .append(getAuthenticationProvider()).append(", beforeRequestProcessor=")
                .append(this.beforeRequestProcessor).append(", afterResponseProcessor=")
                .append(this.afterResponseProcessor).append(", endpointAttributes=")
                .append(Util.isEmpty(this.endpointAttributes) ? null : this.endpointAttributes.keySet()).append(", rawResponse=")
                .append(this.rawResponse).append("]").toString();
    }

    /**
     * A non-static inner class, so each instance belongs to an enclosing EndpointConfig, as the
     * anonymous default above does.
     */
    public abstract class BeforeRequestProcessor {
        /**
         * Invoked when endpoint operation execution is starting.
         *
         * @param previousResponse Lastly completed response. Maybe be null or empty.
         * @param applicationAttributes Configured application attributes
         * @param planAttributes Supplied plan attributes
         * @param partition Currently executing Partition
         * @return Attributes to store in the execution context
         */
        public abstract Map<String, Object> process(Map<String, Object> previousResponse, Map<String, Object> applicationAttributes, Map<String, Object> planAttributes, Partition partition);
    }


    /**
     * A non-static inner class, so implementations are created through an EndpointConfig instance.
     */
    public abstract class AfterResponseProcessor {
        /**
         * Invoked after endpoint operation execution is completed.
         *
         * @param resourceObjects The current operation response resources
         * @param applicationAttributes Configured application attributes
         * @param partition Currently executing Partition
         * @return Attributes to store in the execution context
         */
        public abstract Map<String, Object> process(List<Resource> resourceObjects, Map<String, Object> applicationAttributes, Partition partition);
    }
}
