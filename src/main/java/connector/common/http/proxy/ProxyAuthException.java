package connector.common.http.proxy;

/**
 * Raised by ProxyUtils when proxy properties are asked for but no proxy host and port are set in
 * the system properties.
 */
public class ProxyAuthException extends Exception {

	private static final long serialVersionUID = 1L;

	public ProxyAuthException() {
		super("Proxy host and port are not configured.");
	}
}
