package eldevan.connector.okta;
import connector.common.Util;
import connector.common.logging.ConnectorLogger;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import eldevan.AbstractConnector;
import org.apache.http.auth.AuthScope;
import org.apache.http.auth.UsernamePasswordCredentials;
import org.apache.http.client.CredentialsProvider;
import org.apache.http.impl.client.BasicCredentialsProvider;
import org.apache.http.impl.client.HttpClientBuilder;

public class OktaConnector extends AbstractConnector {

	/**
	 * Internal class used to set up the proxy for the HTTP client.
	 */
	private class OktaHttpClient {

		/**
		 * This method will check whether host can run on proxy server or it
		 * needs to skip.
		 * 
		 * @param noProxyHostList
		 *            List of hosts
		 * @param host
		 *            host name of the given particular target
		 * @return boolean true - If host can run on the proxy server false -
		 *         If given host matches the no-proxy list and skips the proxy
		 */
		private boolean checkNoProxyhost(List<String> noProxyHostList, String host) {

			// With no entries, every host goes through the proxy.
			if (noProxyHostList == null || noProxyHostList.isEmpty()) {
				// If no proxy hosts are defined then proxy will be added
				// for all type of host.
				return true;
			}

			Iterator<String> it = noProxyHostList.listIterator();
			while (it.hasNext()) {
				String skipProxyStr = it.next();
				// A '*' widens to any run of letters, digits, dots and hyphens, so "*.corp.local"
				// becomes "[a-zA-Z0-9.-]*.corp.local". Other entries are used as regular
				// expressions as written.
				if (skipProxyStr.contains("*")) {
					// Replace '*' with regex for all allowed char
					skipProxyStr = skipProxyStr.replaceAll("\\*", "[a-zA-Z0-9.-]\\*");
				}
				Pattern pattern = Pattern.compile(skipProxyStr);
				Matcher matcher = pattern.matcher(host);
				// matches() needs the whole host to fit the pattern, and the first entry that fits
				// sends the host around the proxy.
				if (matcher.matches()) {
					return false;
				}
			}
			return true;
		}

		protected void setProxyCredentails(String proxyhost, String proxyport, String proxyUserName,
				String proxyPassword) {

			// Proxy authentication is set only when both user name and password are present.
			if (Util.isNullOrEmpty(proxyUserName) || Util.isNullOrEmpty(proxyPassword)) {
				return;
			}
			CredentialsProvider credsProvider = new BasicCredentialsProvider();
			// The credentials apply only to this proxy host and port.
			credsProvider.setCredentials(new AuthScope(proxyhost, stoi("https.proxyPort", proxyport)),
					new UsernamePasswordCredentials(proxyUserName, proxyPassword));
			builder.setDefaultCredentialsProvider(credsProvider);
		}
	}

	/**
	 * Internally used class to maintain paging of the aggregated data.
	 */
	private class PagingIterator implements Iterator<Map<String, Object>> {
		private Iterator<Map<String, Object>> iterator = null;

		public PagingIterator(final Iterator<Map<String, Object>> it) {
			iterator = it;
		}

		@Override
		public boolean hasNext() {
			if (iterator != null && iterator.hasNext()) {
				return true;
			}

			// In partition mode, paging ends once usersList is empty; the URL and delta sources
			// are never read.
			if (isPartition) {
				if (Util.isEmpty(usersList)) {
					return false;
				}
				// Copying into a new list means removals in next() never touch the returned block
				// map.
				iterator = (new ArrayList<Map<String, Object>>(getNextPartitionBlock().values())).iterator();

				return iterator.hasNext();
			}

			if (Util.isNotNullOrEmpty(aggregationUrl)) {
				// Get next page(block) to read.
				iterator = (new ArrayList<Map<String, Object>>(getNextBlock().values())).iterator();

				return iterator.hasNext();
			}
			if (!Util.isEmpty(deltaUsersMap)) {
				iterator = (new ArrayList<Map<String, Object>>(getDeltaAggUsers(new HashMap<>()).values())).iterator();
				return iterator.hasNext();
			}

			// The aggregation start time is saved only after every source is exhausted.
			if ("account".equals(getObjectType())) {
				setConnectorState("lastAccountAggrgationDateTime", aggregationStartTime);

				saveConnectorState();
				log.debug(() -> new StringBuilder().append(
						"Saved last account aggegation date and time in app. config ").append(aggregationStartTime).toString());
			}

			return false;
		}

		@Override
		public Map<String, Object> next() {
			Map<String, Object> obj = iterator.next();

			if (obj != null) {
				// Handed-out entries are dropped from the copied block; null entries stay.
				remove();
			}
			return obj;
		}

		@Override
		public void remove() {
			iterator.remove();
		}
	}

	private static ConnectorLogger log = ConnectorLogger.getLogger(OktaConnector.class.getName());

	private HttpClientBuilder builder;

	private static List<String> noProxyHostList = null;

	private String aggregationStartTime = null;

	private Iterator<Map<String, Object>> it = null;
	/**
	 * URL used during aggregate operation.
	 */
	private String aggregationUrl;

	private Map<String, Map<String, Object>> deltaUsersMap;

	List<String> usersList;

	boolean isPartition;
}
