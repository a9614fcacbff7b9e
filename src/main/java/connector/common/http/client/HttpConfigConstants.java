package connector.common.http.client;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;

/**
 * Option keys read by the HTTP clients.
 */
public final class HttpConfigConstants {

	/** The SSL options a client takes from its settings */
	public static final List<String> OPTS = Collections.unmodifiableList(
			Arrays.asList("trustAllCerts", "allowAllHosts", "clientCertificate", "clientKeySpec"));

	private HttpConfigConstants() {
	}
}
