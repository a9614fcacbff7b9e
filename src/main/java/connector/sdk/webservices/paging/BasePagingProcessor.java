package connector.sdk.webservices.paging;

import connector.sdk.webservices.EndpointConfig;

import java.util.HashMap;
import java.util.Map;

/**
 * Paging of one endpoint: after each response {@link #process()} prepares the next request or
 * terminates paging. Keeps the paging variables (e.g. offset, limit) between pages.
 */
public abstract class BasePagingProcessor {

    protected EndpointConfig endpointConfig;
    private final Map<String, Object> variableMap = new HashMap<>();
    private int pageInitialOffset;
    private int pageSize;
    private boolean terminate;
    private String dataHash;

    protected BasePagingProcessor(EndpointConfig endpointConfig) {
        this.endpointConfig = endpointConfig;
    }

    /**
     * Evaluates the paging logic against the current response of the endpoint.
     */
    public abstract void process();

    public Map<String, Object> getVariableMap() {
        return variableMap;
    }

    public int getInitialPageOffset() {
        return pageInitialOffset;
    }

    public void setPageInitialOffset(int pageInitialOffset) {
        this.pageInitialOffset = pageInitialOffset;
    }

    public int getPageSize() {
        return pageSize;
    }

    public void setPageSize(int pageSize) {
        this.pageSize = pageSize;
    }

    public boolean isTerminate() {
        return terminate;
    }

    public void setTerminate(boolean terminate) {
        this.terminate = terminate;
    }

    /**
     * @return the hash of the previous page's response, or null before the first page
     */
    public String getDataHash() {
        return dataHash;
    }

    public void setDataHash(String dataHash) {
        this.dataHash = dataHash;
    }
}
