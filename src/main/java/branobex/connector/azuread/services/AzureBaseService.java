package branobex.connector.azuread.services;

import java.util.Iterator;
import java.util.Map;

import branobex.connector.microsoft.rest.service.HttpRequestExecutor;
import branobex.object.ResourceObject;

/**
 * Base of the services that read one kind of Azure resource (management groups, resource groups,
 * subscriptions, role assignments) through the resource management API. A service reads its
 * objects in batches: AzureIterator calls iterate until the service reports the activity
 * completed. AzureServiceFactory applies the endpoint, API version and filter configured for the
 * service's profile.
 */
public abstract class AzureBaseService {

	/** Sends the service's calls with a token for the resource management API. */
	protected HttpRequestExecutor requestExecutor;
	protected String endpointBaseURL;
	protected String apiVersion;
	protected String filter;
	protected String nativeIdentityAttr;
	protected String displayAttribute;
	/** Set by iterate once the last batch has been read. */
	protected boolean activityCompleted;
	/** Schema attribute to "attribute.key" of a map attribute whose value it takes; may be null. */
	protected Map<String, String> complexAttrMapping;

	protected AzureBaseService(HttpRequestExecutor requestExecutor, String endpointBaseURL, String apiVersion) {
		this.requestExecutor = requestExecutor;
		this.endpointBaseURL = endpointBaseURL;
		this.apiVersion = apiVersion;
	}

	/**
	 * Reads the next batch of objects.
	 *
	 * @param filter  the filter of the aggregation, may be null
	 * @param options the options of the aggregation
	 * @return the objects of the batch; the iterator must support remove
	 */
	public abstract Iterator<ResourceObject> iterate(String filter, Map<String, Object> options) throws Exception;

	/**
	 * @return the application attribute holding this service's API version
	 */
	public abstract String getApiVersionAttribute();

	/**
	 * @return the application attribute holding this service's filter
	 */
	public abstract String getFilterAttribute();

	public boolean isActivityCompleted() {
		return activityCompleted;
	}

	public void setEndpointBaseURL(String endpointBaseURL) {
		this.endpointBaseURL = endpointBaseURL;
	}

	public void setApiVersion(String apiVersion) {
		this.apiVersion = apiVersion;
	}

	public void setFilter(String filter) {
		this.filter = filter;
	}

	public void setNativeIdentityAttr(String nativeIdentityAttr) {
		this.nativeIdentityAttr = nativeIdentityAttr;
	}

	public void setDisplayAttribute(String displayAttribute) {
		this.displayAttribute = displayAttribute;
	}

	public Map<String, String> getComplexAttrMapping() {
		return complexAttrMapping;
	}

	/**
	 * Releases the HTTP client of the service.
	 */
	public void close() {
		if (requestExecutor != null) {
			requestExecutor.close();
		}
	}
}
