package eldevan.connector.gsuite.http;

import java.util.Map;

import eldevan.connector.gsuite.common.GSuiteConstants;

/**
 * One call to a Google API: method, URL and body. T is the type the response body is read as.
 * The body is sent as JSON (a String body as it is); form parameters are sent URL-encoded. A
 * provisioning request (one that changes the target) waits waitBeforeProvisioningRetry before
 * its first retry.
 */
public class GSuiteHttpRequest<T> {

	private final GSuiteConstants.HttpMethod method;
	private final String url;
	private final Object body;
	private final Map<String, String> formParams;
	private final boolean provisioning;

	public GSuiteHttpRequest(GSuiteConstants.HttpMethod method, String url) {
		this(method, url, false, null);
	}

	public GSuiteHttpRequest(GSuiteConstants.HttpMethod method, String url, boolean provisioning) {
		this(method, url, provisioning, null);
	}

	public GSuiteHttpRequest(GSuiteConstants.HttpMethod method, String url, Object body) {
		this(method, url, false, body);
	}

	public GSuiteHttpRequest(GSuiteConstants.HttpMethod method, String url, boolean provisioning, Object body) {
		this.method = method;
		this.url = url;
		this.provisioning = provisioning;
		this.body = body;
		this.formParams = null;
	}

	/**
	 * A request whose parameters go URL-encoded in the body when formEncoded is set, else as a
	 * JSON object.
	 */
	public GSuiteHttpRequest(GSuiteConstants.HttpMethod method, String url, Map<String, String> params,
			boolean formEncoded) {
		this.method = method;
		this.url = url;
		this.formParams = formEncoded ? params : null;
		this.body = formEncoded ? null : params;
		this.provisioning = false;
	}

	public GSuiteConstants.HttpMethod getMethod() {
		return method;
	}

	public String getUrl() {
		return url;
	}

	public Object getBody() {
		return body;
	}

	public Map<String, String> getFormParams() {
		return formParams;
	}

	public boolean isProvisioning() {
		return provisioning;
	}

	@Override
	public String toString() {
		return "GSuiteHttpRequest [" + method + " " + url + (provisioning ? ", provisioning" : "") + "]";
	}
}
