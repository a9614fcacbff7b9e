package eldevan.connector.gcp.service;

import connector.common.Util;

import java.util.Iterator;
import java.util.List;
import java.util.Map;

import eldevan.ConnectorException;
import eldevan.Filter;
import eldevan.Item;
import eldevan.ObjectNotFoundException;
import eldevan.Result;
import eldevan.connector.GoogleAppsDirect;
import eldevan.connector.gsuite.http.GSuiteHttpExecutor;

public abstract class AbstractGCPService {

	private GoogleAppsDirect connInstance;
	/**
	 * One token per service instance, so only one paged listing can run at a time on an instance.
	 */
	private String nextPageToken;

	protected GSuiteHttpExecutor gSuiteHttpExecutor;
	
	public AbstractGCPService(GoogleAppsDirect connInstance) {
		this.connInstance = connInstance;
		this.gSuiteHttpExecutor = new GSuiteHttpExecutor(connInstance);
	}
    
    protected GoogleAppsDirect getConnInstance() {
		return connInstance;
	}
    
	public String getNextPageToken() {
		return nextPageToken;
	}

	public void setNextPageToken(String nextPageToken) {
		this.nextPageToken = nextPageToken;
	}

	/**
	 * Utility method to check whether all pages have been processed.
	 * @return true if there is no next page token
	 */
	public boolean isAggregationCompleted() {
		// A null or an empty token both count as done, so an empty token ends paging.
		return Util.isNullOrEmpty(nextPageToken);
	}
	
	public abstract Iterator<Map<String, Object>> iterate(Filter f);
	
	/**
	 * Continues from the stored token; callers keep calling it until isAggregationCompleted
	 * returns true.
	 */
	public abstract Iterator<Map<String, Object>> IterateNextPage();

	public abstract Map<String, Object> get(String id);

	public abstract Result create(String type, List<Item> items);
	
	public abstract Result delete(String id, Map<String, Object> options);
			
    /**
     * Child classes must override this method and provide an
     * update specific implementation. Otherwise, throws
     * UnsupportedOperationException.
     */
	public Result update(String id, List<Item> items) throws ConnectorException, ObjectNotFoundException, IllegalArgumentException, UnsupportedOperationException {
        throwUnsupported("update");
        // Never reached, because throwUnsupported always throws; the return is there only so the
        // method compiles.
        return null;
	}
	/**
     * Child classes must override this method and provide an
     * enable specific implementation. Otherwise, throws
     * UnsupportedOperationException.
     */	
	public Result enable(String id, Map<String, Object> options) throws ConnectorException, ObjectNotFoundException, UnsupportedOperationException {
        throwUnsupported("enable");
        return null;
	}
	/**
     * Child classes must override this method and provide a
     * disable specific implementation. Otherwise, throws
     * UnsupportedOperationException.
     */
	public Result disable(String id, Map<String, Object> options) throws ConnectorException, ObjectNotFoundException, UnsupportedOperationException {
        throwUnsupported("disable");
        return null;
	}

	private void throwUnsupported(String method) {
        // getClass gives the runtime subclass, so the message names the service that lacks the
        // operation.
        throw new UnsupportedOperationException(method + " not supported by " + this.getClass());
	}
}
