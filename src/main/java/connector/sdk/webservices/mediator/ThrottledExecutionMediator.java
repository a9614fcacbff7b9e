/*
 * Extends the execution mediator so that, once the base class has built its HTTP client, that
 * client is wrapped in a throttling client. A throttler can be supplied through setThrottler. It
 * is read only when the HTTP client is initialized, so it must be set before then to take effect.
 */
package connector.sdk.webservices.mediator;

import connector.common.http.client.impl.ThrottledHttpClient;
import connector.common.http.throttling.ThrottlingAware;
import connector.common.http.throttling.impl.ResponseHeaderBasedThrottler;
import connector.sdk.webservices.ExecutionMediator;
import connector.sdk.webservices.Partition;
import connector.sdk.webservices.auth.AuthenticationProvider;

import java.net.URL;
import java.util.Map;

/**
 * ThrottledExecutionMediator class extends {@code ExecutionMediator} to provide the ability to control the Throttling mechanism.
 */
public class ThrottledExecutionMediator extends ExecutionMediator {

	/**
	 * Optional; when still null at initialization, a default response-header based throttler is
	 * created instead.
	 */
	private ThrottlingAware throttler;
	
	public ThrottledExecutionMediator (Map<String, Object> applicationAttributes) {
	    super (applicationAttributes);
	}
	
	public ThrottledExecutionMediator (Map<String, Object> applicationAttributes, Partition partition) {
		super (applicationAttributes, partition);
	}
	
	public void setThrottler(ThrottlingAware throttler) {
		this.throttler = throttler;
	}

	/**
	 * This method decorates the basic HttpClient provided by the ExecutionMediator with throttling capability.
	 */
	@Override
	protected boolean initializeHttpClient (URL url,
			String username,
			String password,
			Map<String, Object> options,
			AuthenticationProvider<?> authProvider) {
		
		boolean initialized = super.initializeHttpClient(url, username, password, options, authProvider);
		
		// Wraps only after the base class reports success, so a failed initialization leaves
		// httpClientWrapper untouched and returns false.
		if(initialized) {
			httpClientWrapper = new ThrottledHttpClient.Builder()
					.httpClient(httpClientWrapper)
					.throttler(throttler != null ? throttler : ResponseHeaderBasedThrottler.createDefault())
					.build();
		}
		
	    return initialized;
	}
	
}
