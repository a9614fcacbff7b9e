package branobex.connector.activedirectory;

import connector.common.Util;
import connector.common.logging.ConnectorLogger;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.Callable;
import java.util.concurrent.Future;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import javax.naming.CompositeName;
import javax.naming.NamingEnumeration;
import javax.naming.directory.SearchControls;
import javax.naming.directory.SearchResult;
import javax.naming.ldap.Control;
import javax.naming.ldap.LdapContext;
import javax.naming.ldap.PagedResultsControl;

import branobex.connector.ADLDAPConnector;
import branobex.connector.ConnectorException;
import branobex.connector.RPCService;
import branobex.object.Application;
import branobex.object.Schema;

/**
 * This class handles the Forest related details for active directory connector.
 */
public class ForestUtil {

	/**
	 * The AD connector instance this helper works for.
	 */
	private ADLDAPConnector _connectorInstance;

	private static ConnectorLogger _log;

	/**
	 * This gets the FSP base DN's if any configured else it will get the domains
	 * of the other forests
	 * 
	 * @param DN domain dn
	 */
	public Set<String> getFSPGroupBaseDNs(String DN) {

		Set<String> fspGroupBaseDNs = null;
		branobex.connector.LDAPConnector.ContainerIterator _currenContainerIterator = _connectorInstance
				.getCurrenContainerIterator();
		ADApplicationConfig _adConfig = _connectorInstance.getADApplicationConfig();

		// An active container iterator's configured FSP search DNs win over the forest lookup.
		if (_currenContainerIterator != null) {
			fspGroupBaseDNs = _currenContainerIterator.getSearchDNConfig().getFSPMembershipSearchDNs();
		}
		else {

			fspGroupBaseDNs = new HashSet<String>();
			String domainDN = ADUtil.getDomainDNFromSearchDN(DN);
			DomainConfig domain = _connectorInstance.getADApplicationConfig().getDomainDetailsFromDomainName(domainDN);
			String forestName = null;
			if (domain != null) {
				forestName = domain.getForestName();
			}
			// If the domain or its forest name is unknown, an empty set is returned.
			if (forestName != null) {
				List<DomainConfig> domainConfigList = _adConfig.getDomainList();
				if (!Util.isEmpty(domainConfigList)) {
					for (DomainConfig domainConfig : domainConfigList) {
						// Domains without a forest name are skipped; only domains in a different
						// forest are added.
						if (domainConfig != null && domainConfig.getForestName() != null) {
							if (!forestName.equals(domainConfig.getForestName())) {
								fspGroupBaseDNs.add(domainConfig.getDomainDN());
							}
						}
					}

				}
			}
		}

		return fspGroupBaseDNs;
	}

	/**
	 * This method manages the parallel fetching of cookie.
	 */
	public HashMap<String, HashMap<String, String>> fetchCookiesFromActiveDirectory() {

		int numThreads;

		HashMap<String, HashMap<String, String>> cookies = null;
		Application app = null;
		// The stored application is preferred over the current one when both exist.
		if (_connectorInstance.getStoredApplication() != null) {
			app = _connectorInstance.getStoredApplication();
		}
		else {
			app = _connectorInstance.getApplication();
		}

		Object cookiesObj = app.getAttributeValue("deltaAggregation");
		if (cookiesObj != null) {
			// The map stored on the application is used directly, so merged cookies change that
			// attribute value in place.
			cookies = (HashMap<String, HashMap<String, String>>) cookiesObj;
		}
		else {
			cookies = new HashMap<String, HashMap<String, String>>();
		}

		List<Callable<Map<String, HashMap<String, String>>>> cookieFetchingTasks = null;
		ThreadPoolExecutor cookieFetcherExecuter = null;
		try {
			Schema accountSchema = _connectorInstance.getSchema("account");

			cookieFetchingTasks = new ArrayList<Callable<Map<String, HashMap<String, String>>>>();

			List<DomainConfig> domains = _connectorInstance.getADApplicationConfig().getDomainList();

			for (DomainConfig settings : Util.safeIterable(domains)) {
				final String domainDN = settings.getDomainDN();
				_log.debug(() -> "Creating cookie fetching task for domain: " + domainDN);

				// Adding cookie fetching tasks
				cookieFetchingTasks.add(new CookieFetcher(_connectorInstance, accountSchema, domainDN, domainDN,
						getRPCService()));
			}

			// Getting max threads info
			numThreads = getMaxThreadsToUse();
			_log.info(() -> "Will use " + numThreads + " for fetching cookies");
			// Core and maximum size are equal and the queue is unbounded, so at most numThreads
			// fetches run at once and the rest wait.
			cookieFetcherExecuter = new ThreadPoolExecutor(numThreads, numThreads, 60, TimeUnit.SECONDS,
					new LinkedBlockingQueue<Runnable>());

			/*
			 * This method hangs until results are fetched. In case result fetch error,
			 * future get method of future will throw relevant exception
			 */
			List<Future<Map<String, HashMap<String, String>>>> cookieFetchingTaskResults = cookieFetcherExecuter
					.invokeAll(cookieFetchingTasks);

			for (Future<Map<String, HashMap<String, String>>> cookieFetchingTaskResult : cookieFetchingTaskResults) {
				try {
					Map<String, HashMap<String, String>> cookieMap = cookieFetchingTaskResult.get();

					// A map whose keys all carry null values counts as empty; the else branch then
					// warns for its first domain only.
					if (!isEmptyCookieMap(cookieMap)) {
						// Only the first key of each task's result map is merged and logged; the
						// break stops after it.
						for (String domainDN : cookieMap.keySet()) {
							// Merging fetched cookie to Source cookie map.
							cookies.put(domainDN,
									ADUtil.mergeCookieMapsForDomain(cookies.get(domainDN), cookieMap.get(domainDN)));
							_log.info(() ->  "Got cookie for [" + domainDN + "]. Cookie Map: " + cookieMap.get(domainDN));
							break;
						}
					}
					else if (cookieMap != null && Util.size(cookieMap.keySet()) > 0) {
						for (String domain : cookieMap.keySet()) {

							_log.warn(() ->  "Failed to get cookies for domain " + domain);
							break;
						}
					}
				}
				catch (Exception e) {
					// A failed task is logged and skipped, so the other domains' cookies are still
					// merged.
					_log.warn(() ->  "Failed in getting cookie : " + e.getMessage());
				}

			}
		}
		catch (Exception e) {

			// On any other failure the cookies merged so far, or the stored ones, are still
			// returned.
			_log.warn(() ->  "Failed in fetching cookies : " + e.getMessage());
		}
		finally {
			// invokeAll has already waited for every task, so shutdown only releases the idle
			// threads.
			if (cookieFetcherExecuter != null)
				cookieFetcherExecuter.shutdown();
		}

		return cookies;
	}

	/**
	 * Gets the RPC service from the connector.
	 * 
	 * @throws ConnectorException
	 */
	private RPCService getRPCService() throws ConnectorException {
		RPCService rpcService = null;
		rpcService = _connectorInstance.getService(true, true);
		return rpcService;
	}

	/**
	 * Returns true if the cookie map holds no non null data for any DN
	 * 
	 * @param cookieMap
	 */
	private boolean isEmptyCookieMap(Map<String, HashMap<String, String>> cookieMap) {
		boolean isEmptyCookieMap = false;
		// True unless at least one DN maps to a non-null value.
		if (cookieMap == null || cookieMap.keySet() == null || cookieMap.keySet().size() == 0) {
			isEmptyCookieMap = true;
		}
		else {
			isEmptyCookieMap = true;

			for (String domainDN : cookieMap.keySet()) {
				if (cookieMap.get(domainDN) != null) {
					isEmptyCookieMap = isEmptyCookieMap & false;
				}
				else {
					isEmptyCookieMap = isEmptyCookieMap & true;
				}
			}
		}

		return isEmptyCookieMap;
	}

	public int getMaxThreadsToUse() {
		int numThreads = _connectorInstance.getIntAttribute("maxThreads");
		// A zero, negative or unset maxThreads falls back to the task server limit.
		numThreads = numThreads <= 0 ? getMaxThreadsAllowedOnThisTaskServer() : numThreads;

		return numThreads;
	}

	/**
	 * Retry once after receiving exception
	 * 
	 * @param baseDN
	 * @param ldapContext
	 * @param isPageControlFound
	 * @param name
	 * @param searchString
	 * @param ctls
	 * @param cookie
	 * @throws Exception
	 */
	public NamingEnumeration<SearchResult> retryOnException(final String baseDN, LdapContext ldapContext,
			Boolean isPageControlFound, CompositeName name, final String searchString, final SearchControls ctls,
			byte[] cookie) throws Exception {
		NamingEnumeration<SearchResult> results = null;
		final String domainDN = _connectorInstance.getDomainDNFromSearchDN(baseDN);
		// The context is registered for membership lookups before the search, so it stays
		// registered even if the search fails.
		_connectorInstance.getDomainSettingContextMapForMembership().put(domainDN, ldapContext);
		try {

			// Null means paging support is still unknown, so the context is probed once.
			if (isPageControlFound == null)
				isPageControlFound = _connectorInstance.isPagingSupported(ldapContext);

			// The cookie resumes paging where the earlier page ended, and the control is sent as
			// critical.
			if (isPageControlFound != null && isPageControlFound)
				ldapContext.setRequestControls(
						new Control[] { new PagedResultsControl(_connectorInstance.getPageSize(), cookie, true) });

			results = ldapContext.search(name, searchString, ctls);

			_log.debug(() ->  get_requestID() + " Successfully connected after retry.");

		}
		catch (Exception excp) {

			_log.error(() ->  get_requestID() + " Failed to read from : " + (name) + " - "
					+ _connectorInstance.getURLFromContext(ldapContext) + " - " + excp.getMessage(), excp);
			// Any failure is rethrown unchecked, carrying the request id, name and server URL.
			throw new RuntimeException(
					get_requestID() + " Failed to read from : " + (name) + " - "
							+ _connectorInstance.getURLFromContext(ldapContext) + " - " + excp.getMessage(),
					excp);
		}
		return results;
	}

	public Object getSavedStatsObjectForAllForest() {
		// Returns the stored value as a Map, or null when there are no earlier statistics.
		Object appObect = getApplication().getAttributeValue("computePreload");
		Map dataAnalysisObject = null;
        if (appObect != null) {
            dataAnalysisObject = (Map)appObect;
            _log.debug(() ->  "Found previous aggregation statistic");
            return dataAnalysisObject;
        } else {
            _log.debug(() ->  "Previous stasts not found");
            return null;
        }
	}

}
