package branobex.connector.activedirectory;
import connector.common.cache.CacheHost;
import connector.common.logging.ConnectorLogger;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.Timer;
import java.util.TimerTask;
import javax.naming.ldap.LdapContext;
import branobex.connector.ADLDAPConnector;
import branobex.object.Server;
import connector.common.Util;
import java.io.IOException;
import java.net.DatagramSocket;
import java.net.ServerSocket;
import javax.naming.CompositeName;
import javax.naming.InvalidNameException;
import branobex.connector.ConnectorException;
import java.util.Collections;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import javax.naming.NamingEnumeration;
import javax.naming.NamingException;
import javax.naming.directory.Attribute;
import javax.naming.directory.Attributes;
import javax.naming.directory.SearchControls;
import javax.naming.directory.SearchResult;
import branobex.object.Application;
import java.util.HashSet;
import branobex.object.Partition;
import connector.common.logging.ConnectorTracing;
import connector.common.logging.ConnectorTracingLogger;
import connector.common.logging.EnableConnectorLogging;
import java.util.ArrayList;
import java.util.Arrays;
import java.io.File;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.Collection;
import branobex.connector.RPCService;
import branobex.connector.SchemaNotDefinedException;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.concurrent.Future;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.NoSuchElementException;
import javax.naming.CommunicationException;
import javax.naming.NoInitialContextException;
import javax.naming.OperationNotSupportedException;
import javax.naming.ServiceUnavailableException;
import javax.naming.directory.InvalidSearchFilterException;
import javax.naming.ldap.Control;
import javax.naming.ldap.PagedResultsControl;
import javax.naming.ldap.PagedResultsResponseControl;
import java.util.concurrent.Callable;
import branobex.object.Schema;


/*    
*   Forest-wide helpers for the ActiveDirectory connector, 
*   including the group membership cache. 
*/
@EnableConnectorLogging
public class ForestUtil {

	private static ConnectorLogger _log = ConnectorLogger
			.getLogger(ForestUtil.class);
	/**
	 * LDAP contexts keyed by the space-stripped root DN, reused by queryManagedSystemForObjectSid
	 * so each domain is connected once; when a search on a cached context fails, the entry is
	 * replaced by a fresh context.
	 */
	private Map<String, LdapContext> _contextMapToResolveSID;
	/**
	 * Maps a domain SID string, as produced by getObjectSecurityIdentifierDomain, to that domain's
	 * DN. getNativeIdentityForIdentity reads it to pick the domain to query for a foreign SID. It
	 * is replaced wholesale by populateGroupMembershipOnlyDomains and
	 * prefetchDeltaGroupMemberships, and becomes null when they are given no DNs.
	 */
	private Map<String, String> _domainSecurityIdentifierMap;
	/**
	 * Memo of resolved foreign identities: full objectSid to a map holding DN and objectGUID. It
	 * is created on the first successful resolution, and only non-empty results are stored, so
	 * failed lookups are attempted again on every call.
	 */
	private Map<String, Map<String, Object>> _objectSidToUserAttrsMap;

	/**
	 * Static, so the list installed by setActiveServers is seen by every instance in the JVM; it
	 * drives the thread split in setMaxThreadsAllowedOnThisTaskServer, the per-server thread
	 * override and cache host discovery.
	 */
	private static List<Server> _activeServers;
	/**
	 * Normalized DNs of the domains whose local memberships are preloaded; null until
	 * populateGroupMembershipPreloadDomains first runs.
	 */
	Set<String> _preloadGroupMembershipDomains;
	/**
	 * Cache handle set by createCache or waitForCacheToReplicate and cleared by
	 * destroyMembershipStore; most membership methods do nothing when it is null.
	 */
	private ActiveDirectoryMembershipCache _groupMembershipStore;
	private ADLDAPConnector _connectorInstance;
	/**
	 * Built on first use by getCacheHosts and kept once non-null, so later attribute or server
	 * changes do not alter it.
	 */
	private List<CacheHost> _cacheHosts;

	/**
	 * Fallback thread limit, 4 until setMaxThreadsAllowedOnThisTaskServer recomputes it; read only
	 * when the maxThreads attribute is not positive.
	 */
	private int _maxThreadsAvailable;

	private boolean _isEhcacheEnabled;

	/**
	 * Latest membership count reported per DN through setMembershipCountForDn; summed for the
	 * progress log and cleared after each prefetch run.
	 */
	private Map<String, Integer> _cacheMembershipsCount;
	/**
	 * Exists only while a local or foreign prefetch run executes; null otherwise.
	 */
	private Timer _cacheMembershipsStatsTimer;

	private boolean _enableDataAnalysisPhase;

	public boolean isEhcacheEnabled() {
		return _isEhcacheEnabled;
	}

	/**
	 * Sets the flag to indicate if ehcache is being used for performing group
	 * memberships lookup.
	 * 
	 * @param _isEhcacheEnabled
	 */
	public void setIsEhcacheEnabled(boolean _isEhcacheEnabled) {
		this._isEhcacheEnabled = _isEhcacheEnabled;
	}

   /**
    * Indicates if the data analysis phase is enabled.
    */
   public boolean isDataAnalysisPhaseEnabled() {
       return _enableDataAnalysisPhase;
   }

	/**
	 * Sets the flag that enables the data analysis phase.
	 * 
	 *            - true to enable the data analysis phase.
	 *            Otherwise - false.
	 */
   public void setEnableDataAnalysis(boolean enableDataAnalysis) {
      this._enableDataAnalysisPhase = enableDataAnalysis;
   }
	/**
	 * Create an instance of ForestUtil.
	 * 
	 */
	public ForestUtil(ADLDAPConnector connectorInstance) {
		// The three maps assigned null here are then set to empty HashMaps below, so after
		// construction the SID context map, domain SID map and count map exist, the other
		// collections stay null until first use, and data analysis starts enabled.
		_contextMapToResolveSID = null;
		_domainSecurityIdentifierMap = null;
		_objectSidToUserAttrsMap = null;
		_preloadGroupMembershipDomains = null;
		_groupMembershipStore = null;
		_cacheHosts = null;
		_maxThreadsAvailable = 4;
		_isEhcacheEnabled = false;
		_cacheMembershipsStatsTimer = null;
	    _enableDataAnalysisPhase = true;
		_connectorInstance = connectorInstance;
		_contextMapToResolveSID = new HashMap<String, LdapContext>();
		_domainSecurityIdentifierMap = new HashMap<String, String>();
		_cacheMembershipsCount = new HashMap<String, Integer>();
	}

	private String removeSpacesFromDN(String rootDn) {
		return ADUtil.removeSpacesFromDN(rootDn);
	}

	/**
	 * Counts keys held by the underlying cache; returns 0 when the store, its cache or its key
	 * list is absent. Used only for the summary log lines after prefetching.
	 */
	private int getMembershipCacheCount() {

		int cacheSize = 0;
		if ((groupMembershipStore() != null)
				&& (groupMembershipStore().getCache() != null)
				&& (groupMembershipStore().getCache().getKeys() != null)) {
			cacheSize = groupMembershipStore().getCache().getKeys().size();

		}

		return cacheSize;

	}

	/**
	 * The task first fires after 60000 ms and then every 60000 ms, so a run that finishes within a
	 * minute logs no progress. The timer thread keeps running until
	 * destoryTimerForCacheMembershipStats cancels it, which the prefetch methods do in a finally
	 * block.
	 */
	private void createTimerForCacheMembershipStats() {

		_cacheMembershipsStatsTimer = new Timer("membership-stats");

		// Logs the current membership count every minute while preloading runs
		_cacheMembershipsStatsTimer.schedule(new TimerTask() {

			@Override
			public void run() {

			    _log.info(()-> "Preloading in progress. Current membership count is " + getCacheMembershipsCount());

			}
		}, 60000, 60000);
	}

	/**
	 * Cancelling and then nulling the field means a second call finds null and does nothing.
	 */
	private void destoryTimerForCacheMembershipStats() {

		if (_cacheMembershipsStatsTimer != null) {
			_cacheMembershipsStatsTimer.cancel();
			_cacheMembershipsStatsTimer = null;
		}
	}
	
	protected String removeSpacesFromDNWithoutCaseChange(String strDN) {
		return ADUtil.removeSpacesFromDNWithoutCaseChange(strDN);
	}
	
	private CompositeName getCompositeName(String rootDN, LdapContext domainCtx) throws InvalidNameException {
		return _connectorInstance.getCompositeName(rootDN, domainCtx);
	}

	private LdapContext createContextForDN(String domainDn) throws ConnectorException {
		return _connectorInstance.createContextForDN(domainDn);
	}
	
	private boolean isRetryRequired(Exception ex) {
		return _connectorInstance.isRetryRequired(ex);
	}
	
	/**
	 * Determines if we need to do group membership preloading for any domains.
	 * 
	 * @return True if at least one domain needs preloading.
	 */
	private boolean isGroupMembershipPreloadingEnabledForAnyDomain() { 
		// The set is populated here only when it has never been built; the answer is true when the
		// resulting set holds at least one DN.
		if (getPreloadGroupMembershipDomains() == null) 
			populateGroupMembershipPreloadDomains();
		return (!Util.isEmpty(getPreloadGroupMembershipDomains()));
	}
	
	/**
	 * Compares the local host name with each configured cache host name ignoring case, so "NODE1"
	 * matches "node1".
	 */
	private boolean isLocalCacheHostConfigured() throws ConnectorException {
		List<CacheHost> cacheHosts = getCacheHosts();
		for (CacheHost host : Util.safeIterable(cacheHosts)) {
			if (Util.getHostName().toUpperCase().equals(host.getHostname().toUpperCase())) 			
				return true;
		}
		return false;
	}
	
	/**
	 * Probes a port by binding both a TCP server socket and a UDP socket to it; a bind failure on
	 * either, such as a port already in use, gives false. Both sockets are closed in finally, so
	 * the probe does not keep the port.
	 */
	private boolean isPortAvailableForUse(int port) {
		ServerSocket tcp = null;
	    DatagramSocket udp = null;
	    try {
	        tcp = new ServerSocket(port);
	        tcp.setReuseAddress(true);
	        udp = new DatagramSocket(port);
	        udp.setReuseAddress(true);
	        return true;
	    } catch (IOException e) {
	        return false;
	    } finally {
	        if (udp != null) {
	            udp.disconnect();
	            udp.close();
	        }

	        if (tcp != null) {
	            try {
	                tcp.close();
	            } catch (IOException e) {
	            	//Ignore Exception
	            }
	        }
	    }
	}
	
    /**
     * Multiplies in long before dividing and returns a float; e.g. 30 percent of 1,000,000 gives
     * 300000.0.
     */
    private float getPercent(int perc, long ofWhat) {
    	return (ofWhat * perc) / 100f;
    }
    
    private long getMemoryAvailableForUseByCache() {
    	// Thirty percent of the JVM's current free heap, truncated to whole bytes; e.g. 200 MB
    	// free (209715200 bytes) gives 62914560 bytes. The value changes between calls as free
    	// heap changes.
    	return (long)getPercent(30, (long) getConfigurationInfo("freeMemory"));
    }

    private int getSizeOfSingleElementInCache() {
    	// Used with getMemoryAvailableForUseByCache both to derive the in-memory element limit and
    	// to check that an explicit limit fits.
    	return 6528; //Estimated size of one cached element, in bytes
    }

	private long getMinNeededDiskSpace() {
		// The trailing L makes the last multiplication long, giving 2147483648 bytes. A
		// cacheMinDiskSpaceInBytes attribute replaces it and must parse as a long, or
		// NumberFormatException propagates.
		long minDiskSpace = 2 * 1024 * 1024 * 1024L; //2 GB is default minimum required
		if (getAttribute("cacheMinDiskSpaceInBytes") != null) {
			minDiskSpace = Long.parseLong(getAttribute("cacheMinDiskSpaceInBytes").toString());
		}
		return minDiskSpace;
	}
	
	/**
	 * Called by prefetchMemberships right after setActiveServers, so the split uses the server
	 * list from the current ops; the result is only a fallback for
	 * getMaxThreadsAllowedOnThisTaskServer.
	 */
	private void setMaxThreadsAllowedOnThisTaskServer(int suggestedPartitionCount) {
		
		// With no active servers or no positive suggestion, the suggestion is used, or 4 when it
		// is not positive. Otherwise the partitions are split across servers by integer division,
		// e.g. 10 partitions over 4 servers gives 2, with at least 1 thread.
		_maxThreadsAvailable = Util.isEmpty(_activeServers) || !(suggestedPartitionCount > 0) ? (suggestedPartitionCount > 0 ? suggestedPartitionCount : 4) : Math.max(1, suggestedPartitionCount / _activeServers.size());
	}
	
	/**
	 * A server entry whose name matches the local host ignoring case and has a positive
	 * maxRequestThreads replaces the computed value; if several entries match, the last one wins.
	 * getMaxThreadsToUse reaches this only when the maxThreads attribute is not positive.
	 */
	private int getMaxThreadsAllowedOnThisTaskServer() {
		int maxThreads = _maxThreadsAvailable;
		if (_activeServers != null) { 
			for(Server server : _activeServers) {
				if (Util.getHostName().toUpperCase().equals(server.getName().toUpperCase())) {
					if (server.getInt("maxRequestThreads") > 0) maxThreads = server.getInt("maxRequestThreads");
				}
			}
		}
		return maxThreads;
	}
	
	private String toHumanReadable(long bytes) {
		// Integer division truncates and the comparisons are strict: 1536 gives "1 KB", exactly
		// 1024 gives "1024 bytes", and 2147483648 gives "2 GB". oneGb still fits in an int.
		long humanReadableValue = bytes;
		String humanReadableValueAsString = "";
		final int oneKb = 1024;
		final int oneMb = oneKb * 1024;
		final int oneGb = oneMb * 1024;
				
		if (humanReadableValue > oneGb) {
			humanReadableValue = humanReadableValue / oneGb;
			humanReadableValueAsString = humanReadableValue + " GB";
		} else if (humanReadableValue > oneMb) {
			humanReadableValue = humanReadableValue / oneMb;
			humanReadableValueAsString = humanReadableValue + " MB";
		} else if (humanReadableValue > oneKb) {
			humanReadableValue = humanReadableValue / oneKb;
			humanReadableValueAsString = humanReadableValue + " KB";
		} else {
			humanReadableValueAsString = humanReadableValue + " bytes";
		}
		
		return humanReadableValueAsString;
	}

	private boolean isCacheReady(ActiveDirectoryMembershipCache membershipStore, Map<String, Object> options) {
		// Ready means the store reports replication done and, in the group phase of a partitioned
		// delta aggregation, that areAdditionalKeysReplicated holds; the extra keys are checked
		// only after replication is done. The printInfoLogs option defaults to true and gates only
		// the readiness line, while the additional-keys line is logged on every call.
		boolean isCacheReady =     membershipStore.isReplicated();
		boolean printInfoLogs = true;
		if (!Util.isEmpty(options) && options.get("printInfoLogs") != null) {
			printInfoLogs = Util.getBoolean(options, "printInfoLogs");
		} 
		if (printInfoLogs)
			_log.info(() -> get_requestID() + " Cache is " + (isCacheReady ? "ready" : " not ready"));
		boolean areAdditionalKeysReplicated = (isCacheReady ? areAdditionalKeysReplicated(options) : true);
		_log.info(() -> get_requestID() + " Additional Keys are " + (areAdditionalKeysReplicated ? "available" : " not available"));
		return isCacheReady & areAdditionalKeysReplicated;
	}
	
	private void waitForGroupMembershipStoreReady(ActiveDirectoryMembershipCache membershipStore, boolean allowRebootstrap, Map<String, Object> options) throws ConnectorException {
		_log.info(() -> "Waiting for group membership store to replicate");

		// A cacheReplicationTimeout attribute is read as minutes; e.g. "2" gives 120000 ms. A
		// non-numeric value throws NumberFormatException.
		int MAX_WAIT_MILLIS = 300000; // 5 minutes
		
		String val = _connectorInstance.getStringAttribute("cacheReplicationTimeout");
		if (Util.isNotNullOrEmpty(val))
			MAX_WAIT_MILLIS = Integer.parseInt(val) /*minutes*/ * 60 * 1000;
		int waitTimeMillis = 0;
		
		boolean timedOut = false;
		
		// The readiness log is printed on the first check, then turned off, and turned back on
		// whenever the waited time reaches a multiple of 500 ms. Polling every 100 ms, that logs
		// once per five polls instead of every poll.
		if (!Util.isEmpty(options)) options.put("printInfoLogs", true);
		while(!isCacheReady(membershipStore, options) && !timedOut) {
			if (options != null) options.put("printInfoLogs", false);
			if (waitTimeMillis >= MAX_WAIT_MILLIS) {
				timedOut = true;
				break;
			}
			try {
				Thread.sleep(100);
				waitTimeMillis += 100;
				if (waitTimeMillis % (5 * 100) == 0 && options != null)
					options.put("printInfoLogs", true);
			} catch (InterruptedException e) {
				throw new ConnectorException(e);
			}
		}	

		//On timeout, rebootstrap from a remote cache host if allowed and
		//wait once more without allowing another rebootstrap.
		if (timedOut) {
			// Rebootstrapping happens only after a first timeout and only when the store knows at
			// least one remote cache host. The recursive call passes false, so a second timeout
			// throws instead of starting another rebootstrap; any failure in replicate() is
			// wrapped.
			if (allowRebootstrap && membershipStore.getRemoteCacheHosts().size() > 0) {
				_log.info(() -> "Timed out waiting for cache to replicate, but rebootstrapping");
				try {
					membershipStore.replicate();
				}
				catch(Exception ex) {
					throw new ConnectorException(ex);
				}
				waitForGroupMembershipStoreReady(membershipStore,false,options);
				/* Fall through to the finish up code. */
			}
			else
				throw new ConnectorException("Timed out waiting for group membership store to become ready after " + waitTimeMillis + " ms");
		}
		// Reached only when the store is ready, either directly or through the recursive wait.
		_log.info(() -> "Cache is ready on " + Util.getHostName() + " : " + membershipStore);
	}
	
	
    /**
	 * This is method to retrieve the domain security
	 * identifier based on the domain DN
	 *
	 * @param ctx The active directory context
	 * @param domainDN
	 * @return domain sid
	 * @throws NamingException
	 */
	private String getObjectSecurityIdentifierDomain(LdapContext ctx, final String domainDN) throws NamingException{
		
		// Searches the subtree under domainDN for a domainDNS object and converts the first
		// result's binary objectSid to its string form. The result stays blank when nothing
		// matches, and only the first entry is read.
		String domainSID = "";
		SearchControls searchControls = new SearchControls();
		searchControls.setSearchScope(SearchControls.SUBTREE_SCOPE);
		
		
		NamingEnumeration result = ctx.search(_connectorInstance.getCompositeName(domainDN, ctx), 
				"(&(objectClass=domainDNS))",
				searchControls);
		if (result.hasMoreElements()){
			SearchResult searchResult = (SearchResult) result.nextElement();
			Attributes attributes = searchResult.getAttributes();
			domainSID = ADLDAPConnector.SIDToString((byte[])attributes.get(ADLDAPConnector.ATTR_OBJECT_SID).get());
		}
		
		
		final String ldSID = domainSID;
		//Trace Logging
		_log.debug(() -> new StringBuilder("Returning Sid for").append(domainDN).append(" - ").append(ldSID).toString());
		
		return domainSID;
	}
    
    /**
	 * Get the domain security identifier contained in the specified identifier.
	 * @param identifier 
     * @return The domain security identifier
	 */
	private String getDomainSecurityIdentifier(String identifier){
		
		// The pattern takes "S" followed by exactly six "-digits" groups, which drops the trailing
		// relative id; e.g. "S-1-5-21-11-22-33-1104" yields "S-1-5-21-11-22-33". The result stays
		// blank when no such run is found.
		String userDomainSid = "";		
		Pattern domainSidPattern = Pattern.compile("S(-\\d*){6}");
		Matcher cnMatcher = domainSidPattern.matcher(identifier);
		if (cnMatcher.find()){
			userDomainSid = cnMatcher.group();
		}
		return userDomainSid;
	}
	
	/**
	 * Retrieve the objectSid from identifier
	 * @param identifier 
	 * @return objectsid
	 */
	private String getForeignUserObjectSid(String identifier){
		
		// Takes the first "S" that is directly followed by dashes and digits; e.g.
		// "CN=S-1-5-21-11-22-33-1104,CN=ForeignSecurityPrincipals,DC=example,DC=com" yields
		// "S-1-5-21-11-22-33-1104".
		String foreignIdentityObjectSID = "";	
		
		Pattern userSidPattern = Pattern.compile("S[-\\d]+");
		Matcher sidMatcher = userSidPattern.matcher(identifier);
		if (sidMatcher.find()){
			foreignIdentityObjectSID = sidMatcher.group();
		}
		return foreignIdentityObjectSID;
	}
	
	/**
	 * Query Active Directory for the provided objectSid and return the DN and objectGUID of the user.
	 * @param objectSid 
	 * @param rootDN RootDN where search should be performed
	 * @return
	 * @throws NamingException 
	 * @throws ConnectorException
	 */
	private Map<String, Object> queryManagedSystemForObjectSid(String objectSid, String rootDN) throws Exception {
		
		
		//Trace Logging
		_log.debug(() -> new StringBuilder("Getting DN for the security identifier: ").append(objectSid).append(", with 'rootDN' as: ").append(rootDN).toString());
		
		// Reuses the context cached for the space-stripped rootDN, or creates and caches a new
		// one. Then it searches the subtree for a person user with that objectSid, asking only for
		// DN and objectGUID. The result map is empty when nothing matches.
		Map<String, Object> userAttrs = new HashMap<>();
	
		LdapContext domainCtx = null;
		
		if (!Util.isEmpty(_contextMapToResolveSID) && _contextMapToResolveSID.containsKey(removeSpacesFromDN(rootDN))) {
			domainCtx = _contextMapToResolveSID.get(removeSpacesFromDN(rootDN)); 
		} else {
			domainCtx = createContextForDN(rootDN);
			_contextMapToResolveSID.put(removeSpacesFromDN(rootDN), domainCtx);
		}
		if (domainCtx != null) {
			
			SearchControls searchControls = new SearchControls();
			searchControls.setSearchScope(SearchControls.SUBTREE_SCOPE);
			searchControls.setReturningAttributes(new String[]{ADLDAPConnector.ATTR_DN, ADLDAPConnector.ATTR_OBJECT_GUID});
			
			NamingEnumeration result = null;
			
			try{
				result = domainCtx.search(getCompositeName(rootDN, domainCtx),
						new StringBuilder("(&(objectSid=").append(objectSid).append(")(objectClass=user)(objectCategory=person))").toString(),
						searchControls);
				
			} catch(NamingException ex){
				
				//Trace Logging
				_log.info(() -> new StringBuilder("ObjectSid look up failed with cached context ").append(ex.getMessage()).append(", Performing retry").toString());
				
				// A NamingException on the first search closes the cached context and puts a fresh
				// one in the map before a single retry; if the retry also fails, the exception
				// propagates to the caller.
				_connectorInstance.closeContext(domainCtx);
				domainCtx = createContextForDN(rootDN);
				_contextMapToResolveSID.put(removeSpacesFromDN(rootDN), domainCtx);
				
				result = domainCtx.search(getCompositeName(rootDN, domainCtx),
						new StringBuilder("(&(objectSid=").append(objectSid).append(")(objectClass=User)(objectCategory=person))").toString(),
						searchControls);
				
				//Trace Logging
				_log.debug(() -> "ObjectSid look up succeeded on retry with new ldapContext");
			}
			
			// Only the first match is read, and the GUID bytes are turned into the connector's
			// string form.
			if (result != null && result.hasMoreElements()) {
				SearchResult searchResult = (SearchResult) result.nextElement();
	            Attributes attributes = searchResult.getAttributes();
	            userAttrs.put(ADLDAPConnector.ATTR_DN, _connectorInstance.getSingleLDAPAttrValue(attributes, ADLDAPConnector.ATTR_DN));
	            userAttrs.put(ADLDAPConnector.ATTR_OBJECT_GUID, _connectorInstance.getObjectGUIDAsString((byte[]) attributes.get(ADLDAPConnector.ATTR_OBJECT_GUID).get()));
			}
		}
		return userAttrs;
	}
	
	/**
	 * Retrieve attributes from managed system for the provided object.
	 * @param identity 
	 * @return
	 */
	@SuppressWarnings({"rawtypes","unchecked"})
	private Map<String, Object> queryManagedSystemForUserAttributes(String identity, List<String> attrsToReturn) {
		
		//Trace Logging
		_log.debug(() -> new StringBuilder("Contacting managed system to fetch the attributes for: ").append(identity).toString());
		
		// Opens a new context for the domain of identity, reads just the requested attributes of
		// that one entry, and keeps the first value of each. Any failure, including a missing
		// entry, is logged as a warning and yields an empty map. The context is closed in finally.
		// Attributes the entry lacks are simply absent from the result.
		Map<String, Object> userAttributes = null;
		LdapContext domainCtx = null;
		
		try {
			domainCtx = createContextForDN(_connectorInstance.getDomainDNFromSearchDN(identity));
			if (domainCtx != null) {
			
			
				NamingEnumeration attrs = domainCtx.getAttributes(identity, attrsToReturn.toArray(new String[attrsToReturn.size()])).getAll();
				
				userAttributes = new HashMap<>();
				while (attrs.hasMoreElements()) {
					Attribute attr = (Attribute) attrs.nextElement();
					userAttributes.put(attr.getID(), attr.get());
				}
			}
		} catch (Exception e) {
			
			//Trace Logging
			_log.warn(() -> new StringBuilder("Unable to fetch requested attributes for ").append(identity).append(" ").append(e.getMessage()).toString());
		} finally {
			_connectorInstance.closeContext(domainCtx);
			domainCtx = null;
		}
		return Util.isEmpty(userAttributes) ? Collections.emptyMap() : userAttributes;	
	}	
	
	
	/**
	 * Returns the total count of cached memberships over all DNs
	 */
	public int getCacheMembershipsCount() {
		
		// Sums every per-DN count; e.g. {A: 10, B: 5} gives 15, and no entries give 0.
		int membershipsCount = 0;
		for (String dn : Util.safeIterable(_cacheMembershipsCount.keySet())) {
			membershipsCount += _cacheMembershipsCount.get(dn);
		}
		return membershipsCount;
	}	

	/**
	 * Sets membership count corresponding to a DN in cache
	 * @param dn 
	 * @param count
	 */
	public void setMembershipCountForDn(String dn, int count) {
		// Replaces any earlier count for the same DN, so each DN contributes only its latest
		// reported total to the sum.
		if (_cacheMembershipsCount != null ) {
			_cacheMembershipsCount.put(dn, count);
		}
	}
	
	/**
	 * Prints cache membership count for diagnostic purposes 
	 */
	public void printCacheMembershipsCount() {
			
		// One log line per DN; the prefetch methods call this after each run, before the counts
		// are cleared.
		if (!Util.isEmpty(_cacheMembershipsCount)) {
			for (String dn : _cacheMembershipsCount.keySet()) {
				_log.info(() -> new StringBuilder("Total memberships for ").append(dn).append(" are ").append(_cacheMembershipsCount.get(dn)).toString()); 
			}
		}
	}
	
	/**
	 * Clear membership counts for all DNs in cache
	 */
	public void clearMembershipCountForAllDns() {
		
		// Called after each prefetch run so counts from the local run are not added to those of
		// the foreign run.
		if (_cacheMembershipsCount != null) {
			_cacheMembershipsCount.clear();
		}
	}
	
	/**
	 * Delegates call to connector
	 * @param name
	 */
	public boolean getBooleanAttribute(String name) {
		return _connectorInstance.getBooleanAttribute(name);
	}
	
	/**
	 * Delegates call to connector
	 * 
	 */
	public int get_requestID() {
		return _connectorInstance.get_requestID();
	}
	
	/**
	 * Delegates call to connector
	 */
	public Application getApplication() {
		return _connectorInstance.getApplication();
	}
	
	/**
	 * Delegates call to connector
	 */
	public Object getAttribute(String name) {
		return _connectorInstance.getAttribute(name);
	}

    /**
     * Returns one extra partition named "Preload Memberships" when the cache is needed and either
     * the run is a partitioned delta aggregation or preloading is enabled; otherwise it returns
     * null. The partition carries its name as partitionCtx, the caller's ops with
     * suggestedPartitionCount added as partitionOps, and currentPartitionPhase as PHASE. The
     * post-increment changes only the local copy, so the caller's phase counter does not advance.
     * storePartitionNames skips this name.
     */
    public Partition getCacheBuilderPartition(String objectType, Map<String, Object> ops, int suggestedPartitionCount, int currentPartitionPhase)
            throws ConnectorException {

        boolean requireCaching = isCacheRequired();

        if (requireCaching && (_connectorInstance.isDeltaPartitionedAggregation() || isPreloadingEnabled())) {
            Partition preloadMembershipsPartition = new Partition();
            preloadMembershipsPartition.setName("Preload Memberships");
            preloadMembershipsPartition.setAttribute("partitionCtx", preloadMembershipsPartition.getName());
            preloadMembershipsPartition.setObjectType(objectType);
            if (ops!=null) {
                ops.put("suggestedPartitionCount", suggestedPartitionCount);
            }
            preloadMembershipsPartition.setAttribute("partitionOps", ops);
            preloadMembershipsPartition.setAttribute("PHASE", currentPartitionPhase++);
            return preloadMembershipsPartition;

        } else {
            _log.debug(() ->
                    get_requestID() + " Membership Preloading is not required as " +
                    (!requireCaching ? "Caching not required" :
                            (!_connectorInstance.isDeltaPartitionedAggregation() && !isPreloadingEnabled()) ? "This is full aggregation and preloading is off" : "")
            );
        }
        return null;
    }

    /**
     * Builds the set only while it is null or empty, so a non-empty set is kept on later calls.
     * Sources are tried in order: saved data analysis stats when the analysis phase is enabled,
     * then all domains on a first run with analysis on, then explicit settings. Among explicit
     * settings, a forest-level groupMembershipPreloading beats the domain's
     * useGroupMembershipPreloading, and the default is off. DNs are stored through
     * removeSpacesFromDN, so lookups must normalize the same way.
     */
    public void populateGroupMembershipPreloadDomains() {
        if (Util.isEmpty(getPreloadGroupMembershipDomains())) {
            // The set is created before any branch, so when no domain qualifies it is empty but
            // not null, and the next call rebuilds it.
            _preloadGroupMembershipDomains = new HashSet<>();
            Map<String, Boolean> preloadPerForestMap = new HashMap<>();
            List<DomainConfig> domains = _connectorInstance.getADApplicationConfig().getDomainList();
            List<ForestConfig> forestConfigList = _connectorInstance.getADApplicationConfig().getForestList();

            // Saved data analysis stats per forest decide which domains get membership preloading
            Map dataAnalysisObject = (Map) getSavedStatsObjectForAllForest();

            if(isDataAnalysisPhaseEnabled() && dataAnalysisObject != null) {

                // Enable group membership preloading for the domains of forests whose stats allow it
                for(Object key : dataAnalysisObject.keySet()) {
                    String forest = (String) key;
                    Map singleForestStats = (Map) dataAnalysisObject.get(forest);
                    // Each forest's stats map must hold a Boolean under "preloading"; forests with
                    // a false flag or no stats map add nothing here.
                    if (singleForestStats != null && (boolean) singleForestStats.get("preloading")) {
                        List<DomainConfig> domainConfigList = _connectorInstance.getADApplicationConfig().getDomainsFromForest(forest);
                        if (!Util.isEmpty(domainConfigList)) {
                            for (DomainConfig domainConf : domainConfigList) {
                                if(Util.isNotNullOrEmpty(domainConf.getDomainDN())) {
                                    getPreloadGroupMembershipDomains().add(removeSpacesFromDN(domainConf.getDomainDN()));
                                    _log.debug(() -> "Smart Default : Group membership prelaoding enabled for the domain " + domainConf.getDomainDN());
                                }
                            }
                        }
                    }
                }

                // Forests without saved stats get preloading for all of their domains
                for(ForestConfig forestObj : Util.safeIterable(forestConfigList)) {
                    String forestName = forestObj.getForestName();
                    // A forest whose stats said false is still a key, so its domains are not added
                    // here; only forests with no saved stats get all their domains.
                    if(Util.isNotNullOrEmpty(forestName) && !dataAnalysisObject.keySet().contains(forestName)) {
                        List<DomainConfig> domainList = _connectorInstance.getADApplicationConfig().getDomainListFromForestName(forestName);
                        for(DomainConfig domainConf : Util.safeIterable(domainList)) {
                            String domainName = domainConf.getDomainDN();
                            if(Util.isNotNullOrEmpty(domainName)) {
                                getPreloadGroupMembershipDomains().add(removeSpacesFromDN(domainName));
                                _log.debug(() -> "Smart Default : Group membership prelaoding enabled for the domain " + domainName);
                            }
                        }
                    }
                }
                // While stats exist and the phase is on, the explicit forest and domain settings
                // below are never consulted.
                return ;
            }

            // No saved stats yet while data analysis is enabled: preload memberships for all domains
            if(dataAnalysisObject == null && Util.isEmpty(_preloadGroupMembershipDomains) && isDataAnalysisEnabled()) {
                _log.debug(() -> "First run with data analysis on, enabling group membership preloading for all domains");
                for (DomainConfig domain : Util.safeIterable(domains)) {
                    getPreloadGroupMembershipDomains().add(removeSpacesFromDN(domain.getDomainDN()));
                }
                return ;
            }

            boolean useGroupMembershipPreload;
            for (DomainConfig domain : Util.safeIterable(domains)) {
                useGroupMembershipPreload = false;
                String forestName = domain.getForestName();
                // preloadPerForestMap holds only forest-level decisions, so later domains of the
                // same forest reuse them; e.g. forest F set to "true" makes every domain of F
                // preload even if a domain says false.
                if (preloadPerForestMap.get(forestName) != null) {
                    useGroupMembershipPreload = Util.otob(preloadPerForestMap.get(domain.getForestName()));
                } else {
                    ForestConfig confObject = _connectorInstance.getADApplicationConfig().getForestFromName(forestName);
                    /**
                     * Check if useGroupMembershipPreload is defined in current forest it will use it before going over
                     * individual domains.
                     */
                    if (Util.isNotNullOrEmpty(forestName) && confObject != null && confObject.getGroupMembershipPreloading() != null) {
                        useGroupMembershipPreload = Util.otob(confObject.getGroupMembershipPreloading());
                        preloadPerForestMap.put(domain.getForestName(), useGroupMembershipPreload);
                        _log.debug(() -> "useGroupMembershipPreload is " + Util.otob(confObject.getGroupMembershipPreloading()) + " as defined in forest " + forestName);
                    } else if (domain.getUseGroupMembershipPreloading() != null) {
                        useGroupMembershipPreload = Util.atob(domain.getUseGroupMembershipPreloading());
                        _log.debug(() -> "useGroupMembershipPreload is " + Util.atob(domain.getUseGroupMembershipPreloading()) + " as defined in domain " + domain.getDomainDN());

                    } else {
                        useGroupMembershipPreload = false;
                        _log.debug(() -> "useGroupMembershipPreload is false as default for " + domain.getDomainDN());
                    }
                }
                if (useGroupMembershipPreload) {
                    getPreloadGroupMembershipDomains().add(removeSpacesFromDN(domain.getDomainDN()));
                    _log.debug(() -> "Group Membership Preloading is enabled for " + domain.getDomainDN());
                } else {
                    _log.debug(() -> "Group Membership Preloading is disabled for " + domain.getDomainDN());
                }
            }
            return ;
        }
        return ;
    }

    /**
     * Returns the live set, not a copy; the population code adds to it through this getter.
     */
    public Set<String> getPreloadGroupMembershipDomains() {
        return _preloadGroupMembershipDomains;
    }

    /**
     * True only for a multi-forest connector with more than one configured domain where either
     * some domain has local preloading or foreign membership loading is enabled. The local check
     * may build the preload domain set as a side effect.
     */
    public boolean isPreloadingEnabled() {
        // Do not attempt to preload memberships if the connector is not multiforest
        // or if only one domain is specified
        if (!_connectorInstance.isMultiForest()) {
            return false;
        }

        if (_connectorInstance != null && _connectorInstance.getADApplicationConfig() != null
                && Util.size(_connectorInstance.getADApplicationConfig().getDomainList()) <= 1) {
            _log.info(() -> "Only one domain is configured in application, hence skipping all local and foreign membership preloading.");
            return false;
        }

        if (!isGroupMembershipPreloadingEnabledForAnyDomain() && !isForeignMembershipLoadingEnabled()) {
            return false;
        }

        return true;
    }

    /**
     * The domain must be given in the same normalized form produced by removeSpacesFromDN, or it
     * will not be found in the set.
     */
    public boolean isGroupPreloadingEnabledFor(String domain) {
        boolean result = false;
        if (!isGroupMembershipPreloadingEnabledForAnyDomain()) {
            return false;
        }
        result = _preloadGroupMembershipDomains.contains(domain);
        return result;
    }

    /**
     * Null until createCache or waitForCacheToReplicate succeeds, and again after
     * destroyMembershipStore.
     */
    public ActiveDirectoryMembershipCache groupMembershipStore() {
        return _groupMembershipStore;
    }	
	
	
	
	/**
	 * Method is responsible to decide whether connector needs to call createCache() method or not.
	 * Calls from the test connector never need the cache; otherwise the decision is made by isCacheRequired().
	 * 
	 * @param ops
	 * @throws ConnectorException
	 */	
	@ConnectorTracing(logger = ConnectorTracingLogger.DEBUG)
	public boolean isCacheRequired(Map<String, Object> ops) throws ConnectorException {
		boolean isCacheRequired = true;
	
		if(Util.getBoolean(ops, "isCallFromTestConnector") ) {
			_log.debug(() -> "Call is from Preview account so no need to create cache");
			isCacheRequired = false;
		}else {
			isCacheRequired = isCacheRequired();
		}
		return isCacheRequired;
	}
	
	
	/**
	 * Method is responsible to decide whether connector needs to call createCache() method or not.
	 * Without a cache port, no cache is used.
	 * 
	 * For delta aggregation, the cache is used only if it is partitioned. 
	 * For full aggregation, the cache is used only if preloading or data analysis is enabled.
	 * 
	 * @throws ConnectorException
	 */
	@ConnectorTracing(logger = ConnectorTracingLogger.DEBUG)
	public boolean isCacheRequired() throws ConnectorException {
		// For example, a full aggregation with a cache port but with preloading and data analysis
		// both off gives false. A partitioned delta aggregation with a cache port gives true
		// whatever the preloading settings. Exceptions from these checks are logged and rethrown.
		boolean isCacheRequired = true;
		try {			
			if( getCachePort() < 0 ) {
				isCacheRequired = false;
				_log.debug(() -> "Cache Port is not defined. So Caching is not enabled");
				return isCacheRequired;
			}
			
			if(!_connectorInstance.isDeltaAgg()) {  
				if(!( isPreloadingEnabled() || isDataAnalysisEnabled() ) )  {	
					isCacheRequired = false;
					_log.debug(() -> "Full aggregation running but neither preloading nor data analysis enabled. So Caching is not enabled");
					return isCacheRequired;
				}				
			} else if(!_connectorInstance.isDeltaPartitionedAggregation()) { //delta aggregation must be partitioned
				isCacheRequired = false;
				_log.debug(() -> "Delta aggregation running, but is not partitioned. So Caching is not enabled");
				return isCacheRequired;
			} 
			
		} catch (Exception e) {
			_log.warn(() -> "Error occurred during the ForestUtil#isCacheRequired check");
			throw e;
		}
		
		return isCacheRequired;
	}
	
	
	
	/**
	 * Constructs the group membership cache. 
	 * For every call, it will create new cache
	 * 
	 * @throws ConnectorException if any problems arises
	 */
	@ConnectorTracing(logger=ConnectorTracingLogger.INFO)
	public void createCache() throws ConnectorException {	
		
		// Validate Cache configuration
		StringBuilder errorMsg = new StringBuilder();
		// Validation runs first, so an invalid setup throws before any store exists, with every
		// problem joined in the message. The store is created under the URL-encoded application
		// name with the configured hosts and ports. A non-positive cacheSocketTimeoutMillis
		// becomes -1, and an element limit of -2, meaning keep everything in memory, is passed on
		// as -1.
		if (!isCacheConfigurationValid(errorMsg)) {
			_log.warn(() -> "Invalid Cache Configuration : " + errorMsg.toString());
			throw new ConnectorException( "Invalid Cache Configuration : " + errorMsg.toString());
		}
			
		printConfiguration();
		
		int socketTimeoutMillis = _connectorInstance.getIntAttribute("cacheSocketTimeoutMillis") <= 0 ? -1 : _connectorInstance.getIntAttribute("cacheSocketTimeoutMillis"); 
		_log.debug(()-> "Using socketTimeoutMillis as " + socketTimeoutMillis);

		int cachePort = getCachePort();
		
		if( cachePort < 0 && _connectorInstance !=null && !_connectorInstance.getBooleanAttribute("enableCache")) {			
			_log.info(()-> "enableCache is not set to true in application, hence skipping all local and foreign membership preloading.");
		}

		
		try {
			_groupMembershipStore = ActiveDirectoryMembershipCache.newInstance(socketTimeoutMillis, encodeCacheName(getApplication().getName()), 
						getCacheHosts(), getCachePort(), getRemoteObjectPort(), ( getDefaultNumberOfElementsInCacheMemory() == -2 ) ? -1 : getDefaultNumberOfElementsInCacheMemory() );  
		} catch (Exception e) {
			throw new ConnectorException(e);
		}
		
		// The creation message is logged only when a cache port is configured.
		if(_groupMembershipStore != null && cachePort >= 0) {
			_log.info(()-> get_requestID() +" New Cache Created on "+ Util.getHostName());
		}
		
	}
	
	
	/**
	 * Connects to the existing group membership cache, if a cache is required,
	 * and waits until it is ready.
	 * 
	 * @param options
	 * @throws ConnectorException
	 */
	@ConnectorTracing(logger = ConnectorTracingLogger.DEBUG)
	public void waitForCacheToReplicate(Map<String, Object> options) throws ConnectorException {		
		// Unlike createCache, this attaches to an existing store by name without validating or
		// creating it, then blocks in the wait that allows one rebootstrap. When no cache is
		// required nothing happens, and _groupMembershipStore keeps its previous value.
		if(isCacheRequired()) {
			int socketTimeoutMillis = _connectorInstance.getIntAttribute("cacheSocketTimeoutMillis") <= 0 ? -1 : _connectorInstance.getIntAttribute("cacheSocketTimeoutMillis"); 
			int cachePort = getCachePort();
			_log.debug( ()-> "Using socketTimeoutMillis as " + socketTimeoutMillis + " , Cache port: " + cachePort);
			
			try {
				_groupMembershipStore = ActiveDirectoryMembershipCache.existingInstance(socketTimeoutMillis, encodeCacheName(getApplication().getName()), 
						getCacheHosts(), cachePort, getRemoteObjectPort());
			} catch (Exception e) {
				throw new ConnectorException(e);
			}			
			
			waitForGroupMembershipStoreReady(_groupMembershipStore, options);
			_log.info(()->  get_requestID() +" ["+Thread.currentThread().getName()+"]"+" Cache Replicated on "+ Util.getHostName());			
			
		}
	}
	
	
	
	
	
	/* checks, during the group phase of a partitioned delta aggregation, that the set of users with membership changes is complete for every domain */
	public boolean areAdditionalKeysReplicated(Map<String, Object> options) {
		
		// For each domain, compares the stored set of users with membership changes against the
		// stored expected count: a set of 3 with count 3 passes, no set with count 0 passes, a set
		// of 2 with count 3 fails. Every domain must pass. Outside the group phase of a
		// partitioned delta aggregation it returns true without checking.
		boolean additionalKeysReplicated = true;
		
		if( _connectorInstance.isDeltaPartitionedAggregation() && getPhaseName(options).equals("group")  ) {			
			List<DomainConfig> allDomains = _connectorInstance.getADApplicationConfig().getDomainList();
			for (DomainConfig domain : allDomains) {
				Set<String> usersWithMembershipChanges = (Set<String>) _connectorInstance.getValueForDomainName(domain.getDomainDN(), "UsersWithMemChanges");				
				int usersWithMembershipChangesCount = Util.otoi(_connectorInstance.getValueForDomainName(domain.getDomainDN(), "UsersWithMemChangesCount"));
				additionalKeysReplicated &= ( (usersWithMembershipChanges != null && usersWithMembershipChanges.size() == usersWithMembershipChangesCount) || ( usersWithMembershipChanges == null && usersWithMembershipChangesCount == 0 ) ) ? true : false; 
			}
		}
		return additionalKeysReplicated;
	}
	

	
	/* get phase name */
	public String getPhaseName(Map<String, Object> options) {
		return _connectorInstance.getPhaseName(options);
	}
	
	
	
	/**
	 * Builds the map of domain SIDs from the domain DNs together with the group-membership-only domain DNs.
	 * 
	 * @param domainDNs DNs of the domains
	 * @param groupMembershipOnlyDNs DNs of the group-membership-only domains
	 */
	public void populateGroupMembershipOnlyDomains(Set<String> domainDNs, List<String> groupMembershipOnlyDNs) {
		// add DNs from both collections 
		Set<String> domainSet = new HashSet<>(domainDNs);
		// The union is built in a new set, so a DN present in both inputs is queried once and
		// domainDNs is not modified. The whole SID map is replaced, and it becomes null when the
		// union is empty.
		domainSet.addAll(groupMembershipOnlyDNs);
		_domainSecurityIdentifierMap = createDomainObjectSidMapFromDomainCtxMap(domainSet);	
		
	}

	
	
	/**
	 * The method is responsible for getting nativeIdentity of user based on objectSid of user.
	 * @param val : objectSid of user
	 * @return nativeIdentity of user if found, otherwise null
	 */
	public Object resolveUserIdentifier(Object val) {
		
		// The SID is extracted only for the log lines; the lookup itself takes the whole
		// identifier, so the returned value is the attribute map holding DN and objectGUID, or
		// null, rather than a DN string.
		String forgienUserSid = getForeignUserObjectSid(val.toString());
		
		val = getNativeIdentityForIdentity(val.toString());

		if(val != null) {
			Object loggingVal = val;
			_log.debug(() -> "Obtained nativeIdentity = [" + loggingVal + "] for objectSid = [" + forgienUserSid +"]");	
		} else {
			_log.warn( ()-> "Failed to get nativeIdentity for objectSid = " + forgienUserSid);
		}
		
		return val;
	}		
	
	
	
	
	/**
	 * This method is responsible to make all of those memberships available for locally present users from foreign domain
	 * @param sidsInlifeTime SIDs to look up in the cache
	 * @return memberships if found for any of those local foreign members, otherwise null
	 * @throws ConnectorException
	 */
	@ConnectorTracing(logger = ConnectorTracingLogger.DEBUG)
	public List<String> getForeignMemberships(List<String> sidsInlifeTime) throws ConnectorException {

		// For each SID the store contains, all of its memberships are appended in input order, and
		// duplicates across SIDs are kept. Null, not an empty list, comes back when nothing is
		// found or no store exists.
		List<String> memberships = new ArrayList<String>();
		
		if( _groupMembershipStore != null ) {
			for(String sid: Util.safeIterable(sidsInlifeTime) ){						
				if(_groupMembershipStore.contains(sid)) {//using SID find foreign group membership from cache
					memberships.addAll(_groupMembershipStore.getMembershipsForUser(sid));					
				}
			}
		}
		
		return Util.isEmpty(memberships) ? null : memberships;
	}

    /**
     * Prefetches memberships for group aggregation
     * @param ops the map containing server information
     * @param suggestedPartitionCount the suggested number of partitions, used to limit the threads
     * @throws ConnectorException if the memberships cannot be prefetched
     */
    public void prefetchMemberships(Map<String, Object> ops, int suggestedPartitionCount) throws ConnectorException {
        // Order matters: the active servers must be in place before the thread split, and the
        // preload domains must be built before isCacheRequired reads them. A new cache is created
        // on every call. Runs with empty ops or deltaAggregation not true prefetch local and then
        // foreign memberships; delta runs prefetch only delta group memberships. Nothing is
        // prefetched when no cache is required.
        if (ops != null) {
            // A missing SERVER_INFO leaves the previous static list in place, since
            // setActiveServers ignores empty input.
            setActiveServers((List<Server>) ops.get("SERVER_INFO"));
        }
        setMaxThreadsAllowedOnThisTaskServer(suggestedPartitionCount);
        //Populate the domains whose memberships are preloaded
        populateGroupMembershipPreloadDomains();
        if (isCacheRequired(ops)) {
            createCache();
            if (Util.isEmpty(ops) || !Util.otob(ops.get("deltaAggregation"))) {
                prefetchLocalMemberships();
                prefetchForeignMemberships();
            } else {
                //Pre-fetch membership for delta aggregation
                prefetchDeltaGroupMemberships();
            }
        }
    }

    /**
     * Add the ServerInfo in all of the Partitions.
     * @param partitions the list of partitions
     * @param ops the Map containing the server information
     */
    public void insertServerInfoInPartitions(List<Partition> partitions, Map<String, Object> ops) {
        // Each partition gets its own shallow clone of the server list, so partitions do not share
        // one list object; the value must be an ArrayList or the cast fails. Partitions without a
        // partitionOps map are skipped.
        if (ops != null && ops.get("SERVER_INFO") != null) {
            for(Partition partition: Util.safeIterable(partitions)) {
                if (partition.getAttribute("partitionOps") != null) {
                    //Add the server Information in each of the partition
                    ((Map)partition.getAttribute("partitionOps")).put("SERVER_INFO", ((ArrayList<?>)ops.get("SERVER_INFO")).clone());
                }
            }
        }
    }

    /**
     * Collects the PartitionNames and stores them in the ops map, or otherwise in the
     * group membership object.
     * @param partitionListName The name of the list following the List of Partition Names.
     * @param partitions The list of partitions to get the PartitionName from.
     * @param ops The Map containing the partition information
     */
    public void storePartitionNames(String partitionListName, List<Partition> partitions, Map<String, Object> ops) {
        // The preload partition is left out and blank names are dropped. With ops present and at
        // least one name, the list goes only into ops under partitionListName. Otherwise the names
        // are written straight into the store and a completion key is added, even when the name
        // list is empty.
        List<String> partitionNames = new ArrayList<>();
        for (Partition partition: Util.safeIterable(partitions)) {
            String paritionName = (String) partition.getAttribute("partitionCtx");
            if ("Preload Memberships".equals(paritionName)) {
                continue;
            }
            if (Util.isNotNullOrEmpty(paritionName)) {
                partitionNames.add(paritionName);
            }
        }
        if (ops == null || Util.isEmpty(partitionNames)) {
            if (_groupMembershipStore != null) {
                storePartitionNames(partitionListName, partitionNames);
                groupMembershipStore().putCompletionKey();
            }
        } else {
            ops.put(partitionListName, partitionNames);
        }
    }

    /**
     * Store the PartitionNames in the group membership object.
     * @param partitionListName The name of the list following the List of Partition Names.
     * @param partitionsList The list of String of PartitionNames.
     */
    public void storePartitionNames(String partitionListName, List<String> partitionsList) {
        // Every partition name maps to one shared, empty placeholder map, and the whole list is
        // stored under partitionListName. Nothing is written for an empty list or when no store
        // exists.
        if (_groupMembershipStore != null && !Util.isEmpty(partitionsList)) {
            _log.debug(() -> "Storing PlaceholderPartitionNme");
            Map<String, Object> placeHolderforPartitionName = new HashMap<>();
            for (String paritionName: partitionsList) {
                _groupMembershipStore.put(paritionName, placeHolderforPartitionName);
            }
            _groupMembershipStore.put(partitionListName, partitionsList);
        }
    }

    /**
     * List of Partitions in the GroupMembership Collection
     * @return List of PartitionNames.
     */
    public List<String> getPartitionNames() {
        // Reads the fixed key "partitionNamesList", so it finds a list only if one was stored
        // under that name; it requires _groupMembershipStore to be set.
        return (List<String>) _groupMembershipStore.get("partitionNamesList");
    }

    /**
     * @param identity The DN of the foreign security principal
     * @return the DN and objectGUID of the foreign identity, or null if it cannot be resolved.
     */
    public Map<String, Object> getNativeIdentityForIdentity(String identity) {
        // Resolution order: the memo map, then a search in the domain whose SID prefix matches,
        // then the FSP entry's msDS-PrincipalName ("DOMAIN\account") looked up by sAMAccountName
        // in the matching configured domain. Only non-empty results are memoized. Any failure,
        // including a null domain SID map, is logged, and the method then returns null or an empty
        // map depending on how far the lookup got.
        Map<String, Object> nativeIdentityAttrs = null;

        String objectSid = getForeignUserObjectSid(identity);

        if (!Util.isEmpty(_objectSidToUserAttrsMap) && _objectSidToUserAttrsMap.containsKey(objectSid)) {
            nativeIdentityAttrs = _objectSidToUserAttrsMap.get(objectSid);
            _log.debug(() -> "DN found in map for " + objectSid);
        } else { // Object Sid does not exists in the map, try to fetch the user from a forest domain
            try {
                if (_domainSecurityIdentifierMap == null) {
                    //This scenario should never come, hence this is considered as an error scenario
                    throw new Exception("Encountered map of domain security identifier as null while trying to resolve foregign identity");
                }

                _log.debug(() -> "Below " + _domainSecurityIdentifierMap.size() + " entries exists in _domainSecurityIdentifierMap");
                _log.debug(() -> "Querying for chopped objectSid = " + getDomainSecurityIdentifier(objectSid));

                //Query the managed system for the objectSid
                String domainRootDN = _domainSecurityIdentifierMap.get(getDomainSecurityIdentifier(objectSid));
                if (Util.isNotNullOrEmpty(domainRootDN)) {
                    nativeIdentityAttrs = queryManagedSystemForObjectSid(objectSid, domainRootDN);
                } else {
                    _log.debug(() -> "domainRootDN is null for the chopped objectSid = [" + getDomainSecurityIdentifier(objectSid) + "]");
                }

                // Object Sid does not exists in the Domains accessible to this host.
                // try to extract the msDS-PrincipalName and lookup based on that
                if (Util.isEmpty(nativeIdentityAttrs)) {
                    //query LDAP and get msDS-PrincipalName attribute
                    String searchdn = "CN=" + objectSid + ",CN=ForeignSecurityPrincipals," + ADUtil.getDomainDNFromSearchDN(identity);
                    Map<String, Object> foreignUserResult = queryManagedSystemForUserAttributes(searchdn, Arrays.asList(ADLDAPConnector.ATTR_MSDS_PRINCIPAL_NAME));

                    if (!Util.isEmpty(foreignUserResult) && Util.isNotNullOrEmpty((String) foreignUserResult.get(ADLDAPConnector.ATTR_MSDS_PRINCIPAL_NAME))) {
                        String msdsName = (String) foreignUserResult.get(ADLDAPConnector.ATTR_MSDS_PRINCIPAL_NAME);

                        _log.debug(() -> "msDS-PrincipalName for SID " + objectSid + " is " + msdsName);

                        // The limit of 2 keeps any later backslashes in the account part. A name
                        // without a backslash gives a one-element array, so reading index 1
                        // throws, and the outer catch logs it.
                        String[] foreignUserName = msdsName.split("\\\\", 2);
                        // The short domain name becomes an RDN prefix: "EXAMPLE" gives
                        // "dc=EXAMPLE", which matches "DC=example,DC=com" case-insensitively. The
                        // first configured domain whose first RDN equals the prefix is used.
                        String foreignUserDomain = "dc=" + foreignUserName[0];
                        String foreignUserNameSamid = foreignUserName[1];
                        DomainConfig domainconfig = _connectorInstance.getADApplicationConfig()
                                .getDomainList()
                                .stream()
                                .filter(candidate -> (candidate.getDomainDN().toLowerCase().startsWith(foreignUserDomain.toLowerCase() + ",") || candidate.getDomainDN().equalsIgnoreCase(foreignUserDomain)))
                                .findFirst()
                                .orElse(null);

                        if (domainconfig != null) {
                            LdapContext ctx = null;
                            try {
                                _log.debug(() -> "Searcing user " + msdsName + " in domain " + domainconfig.getDomainDN());

                                // Each lookup opens a fresh context that is closed in finally; a
                                // search failure is only logged, leaving the result empty so the
                                // check below throws.
                                ctx = createContextForDN(domainconfig.getDomainDN());
                                SearchControls sc = new SearchControls();
                                sc.setSearchScope(SearchControls.SUBTREE_SCOPE);
                                sc.setReturningAttributes(new String[]{ADLDAPConnector.ATTR_DN, ADLDAPConnector.ATTR_OBJECT_GUID});

                                // The account name is passed as a filter argument so that it gets escaped
                                NamingEnumeration<SearchResult> result = ctx.search(domainconfig.getDomainDN(),
                                        "(&(sAMAccountName={0})(objectClass=user)(objectCategory=person))",
                                        new Object[]{foreignUserNameSamid}, sc);

                                SearchResult sr = null;
                                if (result != null && result.hasMoreElements()) {
                                    sr = result.nextElement();

                                    nativeIdentityAttrs = new HashMap<>();
                                    nativeIdentityAttrs.put(ADLDAPConnector.ATTR_DN, _connectorInstance.getSingleLDAPAttrValue(sr.getAttributes(), ADLDAPConnector.ATTR_DN));
                                    nativeIdentityAttrs.put(ADLDAPConnector.ATTR_OBJECT_GUID, _connectorInstance.getObjectGUIDAsString((byte[]) sr.getAttributes().get(ADLDAPConnector.ATTR_OBJECT_GUID).get()));
                                }

                            } catch (Exception e) {
                                _log.warn(() -> "Unable to fetch attributes for user " + msdsName + e.getMessage());
                            } finally {
                                _connectorInstance.closeContext(ctx);
                                ctx = null;
                            }
                        }
                    }

                    // Covers both fallbacks: with no usable result, the exception skips the memo
                    // write and lands in the outer catch.
                    if (Util.isEmpty(nativeIdentityAttrs)) {
                        throw new Exception("Could not resolve nativeIdentity");
                    }
                }
                // The memo map is created on first use.
                if (_objectSidToUserAttrsMap == null) {
                    _objectSidToUserAttrsMap = new HashMap<>();
                }
                _objectSidToUserAttrsMap.put(objectSid, nativeIdentityAttrs);
                _log.debug(() -> "Putting sid in map");
            } catch (Exception e) {
                _log.error(() -> "Exception while getting nativeIdentity for objectSid " + objectSid, e);
            }
        }
        return nativeIdentityAttrs;
    }

    /**
     * @param identifier The string to be checked for foreign identity
     * @return true if the identifier is of foreign identity, false otherwise
     */

    public boolean isForeignUser(String identifier) {
        // Matches "CN=S" plus dash-digit groups, then ",CN=ForeignSecurityPrincipals," and at
        // least one DC component. The match is case-sensitive and may occur anywhere in the
        // string; e.g. "CN=S-1-5-21-1-2-3-500,CN=ForeignSecurityPrincipals,DC=example,DC=com"
        // gives true, while a lowercase "cn=foreignsecurityprincipals" gives false.
        Pattern pattern = Pattern.compile("CN=S(-\\d*)*,CN=ForeignSecurityPrincipals,(DC=[\\w]+[,]*)+");        
        return pattern.matcher(identifier).find();
    }

    /**
     * @return true if foreign membership loading is enabled false otherwise.
     */
    public boolean isForeignMembershipLoadingEnabled() {
    	
        // True only when disableFspAggregation is not set and more than one forest is configured;
        // a single-forest application never loads foreign memberships.
        if (!getBooleanAttribute("disableFspAggregation")
                    && Util.size(_connectorInstance.getADApplicationConfig().getForestList()) > 1) 
            return true;
        
        return false;
    }
	
	/**
	 * Create a {@code Map} of Domain Object SIDs and their DNs i.e DC=example,DC=com etc
	 * For every Domain DN a context is created with {@code createContextForDN},
	 * which is used to search the {@code objectSid} of that domain and is closed afterwards.
	 * Returns {@code null} when the given set is empty.
	 */
	public Map<String, String> createDomainObjectSidMapFromDomainCtxMap(Set<String> dnSet) {
		
		// Each DN gets its own context, closed right after its SID lookup. The first failure, such
		// as a null context making the search fail, ends the whole loop and is logged. The map
		// then holds only the domains processed before it, and the caller gets no exception.
		Map<String, String> domainObjectSidAndDNs = null;
		
		if (dnSet.size() > 0) {
			domainObjectSidAndDNs = new HashMap<String, String>();
		
		}
        try {
            for (String domainDN : dnSet) {
            	
            	_log.debug(() -> "Finding objectSid for " + domainDN);
            	LdapContext contextForDomain = _connectorInstance.createContextForDN(domainDN);
            	try {
            	
            	if (contextForDomain != null) {
            		_log.debug(() -> "Context created for " + domainDN);
            	} else {
            		_log.debug(() ->"Failed to create context for " + domainDN);
            	}
            	String securityIdentifierForDomain = getObjectSecurityIdentifierDomain(contextForDomain, domainDN);
            	
            	_log.debug(() ->"Got objectSid " + securityIdentifierForDomain + " for domain " + domainDN);
            	domainObjectSidAndDNs.put(securityIdentifierForDomain, domainDN);
            	} finally {
            		//Close each Context once done to achieve cleanup
            		_connectorInstance.closeContext(contextForDomain);
            	}
            }
        } catch (Exception e) {
            _log.error(() -> " Exception occurred while fetching SIDs for the given domains : ", e);
		}
		return domainObjectSidAndDNs;
		
	}
	
	/**
	 * Number of elements that can be held in memory.
	 * Uses the value of the application attribute 'memoryStoreSizeInElements' when it is
	 * positive or -2, otherwise memory available for the cache / size of one element in the cache.
	 */
	public int getDefaultNumberOfElementsInCacheMemory() {
		// Recomputed from current free heap on every call, so results can differ between calls.
		// For example, 200 MB free gives 62914560 bytes for the cache, and 62914560 / 6528 = 9637
		// elements.
		int maxElementsInMemory = _connectorInstance.getIntAttribute("memoryStoreSizeInElements");
		if (maxElementsInMemory == -2 || maxElementsInMemory > 0) {
			return maxElementsInMemory;
		}
		
		// The cast applies to the quotient, and the division truncates: 1,048,576
		// bytes over 1,024 per element gives 1,024 elements.
		maxElementsInMemory = (int)(getMemoryAvailableForUseByCache() / getSizeOfSingleElementInCache());
		
		return maxElementsInMemory;
	}
	
	/**
	 * When -2 is used as the number of elements in memory, all elements
	 * are kept in memory and the disk store is disabled
	 */
	public boolean storeAllElementsInMemory() {
		// Only an explicit memoryStoreSizeInElements of -2 reaches true, because the computed size
		// is a non-negative quotient.
		if (getDefaultNumberOfElementsInCacheMemory() == -2) {
			return true;
		}
		return false;
	}
	
	/**
	 * Validates the cache hosts, free disk space, memory, temp directory permissions
	 * and ports. Every problem found is appended to the given builder, separated by ", ".
	 */
	public boolean isCacheConfigurationValid(StringBuilder errList) throws ConnectorException {
		
		// All checks run even after one fails, and each message is preceded by ", " once an
		// earlier check has failed; e.g. "X not configured in CacheHosts, Expected Free Disk Space
		// to be minimum 2 GB". The memory check compares 30 percent of free heap with the element
		// size times the element count, so with -2 the product is negative and the check passes.
		boolean isValid = true;
		// getConfigurationInfo turns any error from getCacheHosts into null, which the first check
		// reports as no cache hosts.
		List<CacheHost> cacheHosts = (List<CacheHost>) getConfigurationInfo("cacheHosts");
		long freeMemory = (long) getConfigurationInfo("freeMemory");
		long freeDiskSpace = (long) getConfigurationInfo("usableSpace");
				
		_log.debug(() ->"Validating cache configuration");
		
		
		
		if (cacheHosts == null || cacheHosts.size() < 1) { 
			errList = ((!isValid) ? errList.append(", ") : errList);
			String errorTxt = "Expected CacheHosts to be atleast 1";
			errList.append(errorTxt);
			isValid = isValid && false;
		}
		
		if (!isLocalCacheHostConfigured()) {
			errList = ((!isValid) ? errList.append(", ") : errList);
			String errorTxt = Util.getHostName() + " not configured in CacheHosts";
			errList.append(errorTxt);
			isValid = isValid && false;
		}
		
		if (freeDiskSpace < getMinNeededDiskSpace() ) {
			errList = ((!isValid) ? errList.append(", ") : errList);
			String errorTxt = "Expected Free Disk Space to be minimum " + toHumanReadable(getMinNeededDiskSpace());
			errList.append(errorTxt);
			isValid = isValid && false;
		}
		
		if (getDefaultNumberOfElementsInCacheMemory() > Integer.MAX_VALUE) {
			errList = ((!isValid) ? errList.append(", ") : errList);
			String errorTxt = "Invalid value for attribute '" + "memoryStoreSizeInElements" + "'. "
					+ "Max permitted is " + Integer.MAX_VALUE;
			errList.append(errorTxt);
			isValid = isValid && false;			
		}
		
		if (getMemoryAvailableForUseByCache() < ((long) getSizeOfSingleElementInCache() * getDefaultNumberOfElementsInCacheMemory())) {
			errList = ((!isValid) ? errList.append(", ") : errList);
			String errorTxt = "Insufficient memory for cache. Expected "
					+ toHumanReadable((long) getSizeOfSingleElementInCache() * getDefaultNumberOfElementsInCacheMemory())
					+ "Available " + toHumanReadable(getMemoryAvailableForUseByCache());
			errList.append(errorTxt);
			isValid = isValid && false;			
		}
		
		// The temp directory must be writable only when a disk store is used, that is, when not
		// every element is kept in memory.
		File tmpFile = new File(System.getProperty("java.io.tmpdir"));
		if (!storeAllElementsInMemory() && !tmpFile.canWrite()) {
			errList = ((!isValid) ? errList.append(", ") : errList);
			String errorTxt = "Insucfficient permissions on " + System.getProperty("java.io.tmpdir");
			errList.append(errorTxt);
			isValid = isValid && false;						
		}
			
		// A port of -1 reports "Ehcache rmiPort not configured"; any other out-of-range value gets
		// the range message.
		int portToUse = getCachePort();
		if (portToUse < 0 || portToUse < 0 || portToUse > 65535) {
			errList = ((!isValid) ? errList.append(", ") : errList);
			String errorTxt = (portToUse == -1) ? "Ehcache rmiPort not configured" : 
				("Port " + portToUse + " is not valid. "
					+ "Expected between " + 0 + " - " + 65535);
			errList.append(errorTxt);
			isValid = isValid && false;			
        }
        
		int remoteObjPortToUse = getRemoteObjectPort();
		/*
		 * A negative remote object port is accepted and not checked further
		 */
		if (remoteObjPortToUse >= 0) {
			if (remoteObjPortToUse < 0 
					|| remoteObjPortToUse > 65535) {
				errList = ((!isValid) ? errList.append(", ") : errList);
				String errorTxt = "Port " + remoteObjPortToUse + " is not valid. "
						+ "Expected between " + 0 + " - " + 65535;
				errList.append(errorTxt);
				isValid = isValid && false;	
			}
		}

		return isValid;
	}
	
	/**
	 * Prints out the cache configuration including the host:port for the cache
	 */
	public void printConfiguration() {
		// Any exception is swallowed; a null host list, for instance, ends the output after the
		// header line. With -2 the memory size is shown as Integer.MAX_VALUE and the disk store as
		// disabled.
		List<CacheHost> cacheHosts;
		try {
		_log.info(() ->"----------------------- Ehcache Configuration ----------------------");
		cacheHosts = (List<CacheHost>) getConfigurationInfo("cacheHosts");
		
		int maxElementsInMemory = getDefaultNumberOfElementsInCacheMemory();
		
		_log.info(() ->"Following Cache Hosts are configured");
		for (CacheHost cacheHost : cacheHosts) {
			_log.info(() ->
				"Host " + cacheHost.getHostname() 
				+ " on port " + cacheHost.getRmiPort()
				+ ((cacheHost.getRemoteObjectPort() != null) 
						? " with remote object port as " + cacheHost.getRemoteObjectPort() 
						: "")
			);
		}
		
		_log.info(() -> "Memory Store max size: " +  
				((storeAllElementsInMemory()) ? Integer.MAX_VALUE : maxElementsInMemory));

		_log.info(() -> "Disk Store status: " +
				((storeAllElementsInMemory()) ? "disabled" : "enabled"));
		_log.info(() ->"---------------------------------------------------------------------");
		} catch (Exception e) {
		}
	}
	
	public void setActiveServers(List<Server> activeServers) {
		// Null or empty input keeps the previous list, and because the field is static the change
		// reaches all instances. Cache hosts already built from an earlier list are not rebuilt.
		if(!Util.isEmpty(activeServers)) {
			_activeServers = activeServers;
		}
	}
	
	/**
	 * Errors from getCacheHosts become null; freeMemory and usableSpace come back as boxed longs,
	 * and unknown keys give null.
	 */
	public Object getConfigurationInfo(String whatToGet) {
		switch (whatToGet) {
		case ("cacheHosts"):
			try {
				return getCacheHosts();
			} catch (Exception e) {
				return null;
			}
		case ("freeMemory"):
			return getFreeMemoryOnServer();
		case ("usableSpace"):
			return getUsableSpaceOnServer();
		default:
			return null;
		}
	}

    /**
     * cacheRemoteObjectPort must be numeric even when cache hosts exist, because that check runs
     * first. A host list then overrides the attribute with the first host's remote object port, or
     * -1 when that host has none.
     */
    public int getRemoteObjectPort() throws ConnectorException {
       int cacheRemoteObjectPort = -1;
       if(!ADUtil.isNumeric((String) _connectorInstance.getAttribute("cacheRemoteObjectPort"))) {
           throw new ConnectorException("Invalid Cache Configuration: cacheRemoteObjectPort provided is not valid");
       }
        cacheRemoteObjectPort = _connectorInstance.getIntAttribute("cacheRemoteObjectPort");
       if (!Util.isEmpty(getCacheHosts())) {
           cacheRemoteObjectPort = getCacheHosts().get(0).getRemoteObjectPort() == null? -1: getCacheHosts().get(0).getRemoteObjectPort();
       }
       return cacheRemoteObjectPort;
    }

    /**
     * Gives -1 when enableCache is off; otherwise the first cache host's RMI port. With no hosts
     * it uses the cacheRmiPort attribute when positive, else -1, and a non-numeric attribute
     * throws. For example, enableCache on, no hosts and cacheRmiPort "40001" gives 40001. Callers
     * treat any negative result as caching off.
     */
    public int getCachePort() throws ConnectorException {
        int cacheRmiPort = -1;
        if (_connectorInstance != null && !_connectorInstance.getBooleanAttribute("enableCache")){
            cacheRmiPort =  -1;
        }
        else if(!Util.isEmpty(getCacheHosts())) {
            cacheRmiPort = getCacheHosts().get(0).getRmiPort();
        } else {
            if(!(ADUtil.isNumeric((String) _connectorInstance.getAttribute("cacheRmiPort")))) {
                throw new ConnectorException("Invalid Cache Configuration: cacheRmiPort provided is not valid");
            }
            if(_connectorInstance.getIntAttribute("cacheRmiPort") > 0){
                return  _connectorInstance.getIntAttribute("cacheRmiPort");
            } else {
                cacheRmiPort = -1;
            }
        }
        return cacheRmiPort;
    }


    // Hosts come from the configured list first, then from the active servers,
    // and finally from the local host when caching is enabled.
    public List<CacheHost> getCacheHosts() throws ConnectorException{
        // Explicit entries become CacheHost objects; failing entries throw. Without them, one host
        // per active server is made, using cacheRmiPort when positive and treating a
        // cacheRemoteObjectPort of -1 as none. Otherwise, only the local host is used, when
        // enableCache is set and aggregation is not partitioned. If no branch builds a list, null
        // is returned and the next call tries again.
        if (_cacheHosts == null) {
            List<Map<String, Object>> cacheHosts = _connectorInstance.getListAttribute("cacheHosts");
            if (!Util.isEmpty(cacheHosts)) {
                _cacheHosts = new ArrayList<CacheHost>();
                for (Map<String, Object> host : cacheHosts) {
                    try {
                        CacheHost hostObj = new CacheHost(host);
                        _cacheHosts.add(hostObj);
                    } catch (Exception e) {
                        throw new ConnectorException(e);
                    }
                }
            } else if (!Util.isEmpty(_activeServers)) {
                if (!(ADUtil.isNumeric((String) _connectorInstance.getAttribute("cacheRmiPort")))) {
                    throw new ConnectorException("Invalid Cache Configuration: cacheRmiPort is not valid");
                }
                int cacheRmiPort = _connectorInstance.getIntAttribute("cacheRmiPort");
                int cacheRemoteObjectPort = _connectorInstance.getIntAttribute("cacheRemoteObjectPort");
                // With a non-positive RMI port no list is built, so _cacheHosts stays null.
                if (cacheRmiPort > 0) {
                    _cacheHosts = new ArrayList<CacheHost>();
                    for (Server s : _activeServers) {
                        CacheHost host = new CacheHost(s.getName(), cacheRmiPort, cacheRemoteObjectPort == -1 ? null : cacheRemoteObjectPort);
                        _cacheHosts.add(host);
                    }
                }
            } else if (_connectorInstance.getBooleanAttribute("enableCache") && _connectorInstance != null && !_connectorInstance.isPartitionedAggregation()) {
                _cacheHosts = new ArrayList<CacheHost>();
                int cacheRmiPort = _connectorInstance.getIntAttribute("cacheRmiPort");
                CacheHost host = new CacheHost(Util.getHostName(), cacheRmiPort);
                _cacheHosts.add(host);
            }


        }
            return _cacheHosts;
    }

    public long getFreeMemoryOnServer(){
        // Free memory inside the current JVM heap as reported by Runtime, not free memory of the
        // machine.
        return Runtime.getRuntime().freeMemory();
    }

    public long getUsableSpaceOnServer(){
        // Usable bytes on the volume of java.io.tmpdir, the same directory whose write permission
        // isCacheConfigurationValid checks.
        File temp = new File(System.getProperty("java.io.tmpdir"));
        return temp.getUsableSpace();
    }
    /**
     * createCache, waitForCacheToReplicate and destroyMembershipStore all pass the application
     * name through here, so they name the same cache; e.g. "My App" becomes "My+App".
     */
    public String encodeCacheName(String cacheName) throws ConnectorException {
        try {
            cacheName = URLEncoder.encode(cacheName, "UTF-8");
        } catch (UnsupportedEncodingException e) {
            throw new ConnectorException(e);
        }
        return cacheName;
    }

    public String createRmiUrl(CacheHost host, String cacheRegionName){
            // For example, host node1 with RMI port 40001 and region App gives
            // "//node1:40001/App".
            return "//"+host.getHostname()+":"+host.getRmiPort()+"/"+cacheRegionName;
    }

    /**
     * Creates one aggregator per group search DN and filter from the preload domains and runs them
     * in a pool sized by getMaxThreadsToUse, logging progress every minute. With the data analysis
     * phase on, the list of search base DNs is first stored under groupMembershipPartitionsList.
     * The timer is destroyed and counts are printed and cleared in finally, even if a task fails.
     */
    public void prefetchLocalMemberships() throws SchemaNotDefinedException, ConnectorException {
        if (!isGroupMembershipPreloadingEnabledForAnyDomain()) {
            _log.info(() -> get_requestID() + " Local membership prefetching is disabled");
        } else {
            _log.info(() -> get_requestID() + " Starting prefetching of local memberships ");
            Collection<MembershipSearch> singleforestSearches = getSingleForestMembershipSearches(_connectorInstance);
            if (!Util.isEmpty(singleforestSearches)) {
                List<String> groupMembershipSearchDns = new ArrayList<String>();
                for (MembershipSearch search : singleforestSearches) {
                    groupMembershipSearchDns.add(search.getBaseDN());
                }
                if (isDataAnalysisPhaseEnabled() && _groupMembershipStore != null) {
                    if (!Util.isEmpty(groupMembershipSearchDns)) {
                        _groupMembershipStore.put("groupMembershipPartitionsList", groupMembershipSearchDns);
                    }
                }
                RPCService rpcService = getRPCService();
                // The same RPC service object is set on the connector and handed to every
                // iterator.
                _connectorInstance.setRPCService(rpcService);
                List<GroupMembershipAggregator> callables = new ArrayList<GroupMembershipAggregator>();
                for (MembershipSearch search : singleforestSearches) {
                    _log.debug(() -> get_requestID() + " Creating thread for local membership prefetch for " + search.getBaseDN() + " " + search.getFilter());

                    callables.add(new GroupMembershipAggregator(
                            new SingleForestMembershipIterator(_connectorInstance, search, rpcService)));
                }
                int maxThreads = getMaxThreadsToUse();
                try {
                    createTimerForCacheMembershipStats();
                    execute(_connectorInstance, callables, maxThreads);
                } finally {
                    destoryTimerForCacheMembershipStats();
                    printCacheMembershipsCount();
                    clearMembershipCountForAllDns();
                }
            }

            _log.info(() -> get_requestID() + " Done prefetching local memberships in cache. At present there are " + getMembershipCacheCount() + " keys in cache");
        }
    }

    /**
     * Runs one unfiltered search per domain, skipping resource forest domains when FSPs from them
     * are not supported, and only when foreign membership loading is enabled. Cleanup follows the
     * same finally pattern as local prefetching.
     */
    public void prefetchForeignMemberships() throws SchemaNotDefinedException, ConnectorException {
        if (isForeignMembershipLoadingEnabled()) {
            _log.info(() -> get_requestID() + " Starting prefetching of foreign memberships ");
            Collection<MembershipSearch> multiforestSearches = getMultiForestMembershipSearches(_connectorInstance);
            List<GroupMembershipAggregator> callables = new ArrayList<GroupMembershipAggregator>();
            RPCService rpcService = getRPCService();
            _connectorInstance.setRPCService(rpcService);
            for (MembershipSearch search : multiforestSearches) {
                _log.debug(() -> get_requestID() + " Creating thread for foreign membership prefetch for " + search.getBaseDN() + " " + search.getFilter());

                callables.add(new GroupMembershipAggregator(
                        new MultiForestMembershipIterator(_connectorInstance, search, rpcService)));
            }
            int maxThreads = getMaxThreadsToUse();
            try {
                createTimerForCacheMembershipStats();
                execute(_connectorInstance, callables, maxThreads);
            } finally {
                destoryTimerForCacheMembershipStats();
                printCacheMembershipsCount();
                clearMembershipCountForAllDns();
            }
            _log.info(() -> get_requestID() + " Done prefetching foreign memberships in cache. At present there are " + getMembershipCacheCount() + " keys in cache");
        }
    }

   public void prefetchDeltaGroupMemberships() throws SchemaNotDefinedException, ConnectorException {
      // Rebuilds the domain SID map for all domains and stores an empty failedPreloadDomain list
      // in the store reached through the connector's utility. It then runs one delta iterator per
      // domain search, with no progress timer.
      List<DomainConfig> allDomains = this._connectorInstance.getADApplicationConfig().getDomainList();
      Set<String> allDNs = new HashSet();

      String d;
      // The for-update clause adds d after each body, so every domain's DN lands in the set,
      // including a null one, and duplicates collapse.
      for(Iterator domainIterator = Util.iterate(allDomains).iterator(); domainIterator.hasNext(); allDNs.add(d)) {
         DomainConfig domain = (DomainConfig)domainIterator.next();
         d = domain.getDomainDN();
      }

      this._domainSecurityIdentifierMap = this.createDomainObjectSidMapFromDomainCtxMap(allDNs);
      Collection<MembershipSearch> searches = this.getMultiForestMembershipSearches(this._connectorInstance);
      _log.debug(() -> {
         return "Delta Partition: Searching for group membership in " + searches;
      });
      _log.debug(() -> {
         return "Storing PlaceHolder for failedPreloadDomain";
      });
      // Requires a store to exist; the placeholder is written before any task runs.
      this._connectorInstance.getUtility().groupMembershipStore().put("failedPreloadDomain", new ArrayList());
      RPCService rpcService = this.getRPCService();
      this._connectorInstance.setRPCService(rpcService);
      List<GroupMembershipAggregator> callables = new ArrayList();
      Iterator searchIterator = searches.iterator();

      while(searchIterator.hasNext()) {
         MembershipSearch search = (MembershipSearch)searchIterator.next();
         callables.add(new GroupMembershipAggregator(new DeltaGroupMembershipIterator(this._connectorInstance, search, rpcService)));
      }

      int numThreads = this.getMaxThreadsToUse();
      this.execute(this._connectorInstance, callables, numThreads);
   }

   /**
    * For each search DN config whose domain is in the preload set, adds one search per group
    * membership search DN, using that config's filter. The domain DN is compared with the set as
    * it stands, so it must already be in the normalized form the set uses. Searches keep the order
    * in which they were added.
    */
   public Collection<MembershipSearch> getSingleForestMembershipSearches(ADLDAPConnector connectorInstance) throws SchemaNotDefinedException, ConnectorException {
      Collection<MembershipSearch> searches = new LinkedHashSet();
      if (!Util.isEmpty(this.getPreloadGroupMembershipDomains())) {
         Set<String> preloadingDomains = this.getPreloadGroupMembershipDomains();
         List<SearchDNConfig> searchDNs = this._connectorInstance.getADApplicationConfig().getSearchDN();
         Iterator searchDNIterator = searchDNs.iterator();

         while(searchDNIterator.hasNext()) {
            SearchDNConfig searchDN = (SearchDNConfig)searchDNIterator.next();
            String domainName = searchDN.getDomainDN();
            if (Util.isNotNullOrEmpty(domainName) && preloadingDomains.contains(domainName)) {
               Set<String> groupDNsOfDomain = searchDN.getGroupMembershipSearchDNs();
               Iterator groupDNIterator = groupDNsOfDomain.iterator();

               while(groupDNIterator.hasNext()) {
                  String groupDN = (String)groupDNIterator.next();
                  _log.debug(() -> {
                     return this.get_requestID() + " Local Membership prefetch would take place in OU " + groupDN + "|" + searchDN.getGroupMemberFilterString();
                  });
                  addSearches(searches, groupDN, searchDN.getGroupMemberFilterString());
               }
            }
         }
      }

      return searches;
   }

   public Collection<MembershipSearch> getMultiForestMembershipSearches(ADLDAPConnector connectorInstance) throws SchemaNotDefinedException, ConnectorException {
      Collection<MembershipSearch> searches = new LinkedHashSet();
      List<DomainConfig> allDomains = this._connectorInstance.getADApplicationConfig().getDomainList();
      Map<String, List<DomainConfig>> resourceForestMap = this._connectorInstance.getADApplicationConfig().getResourceforestDomainMap();
      // Domains of resource forests are skipped when FSP aggregation from them is disabled
      List<String> rfDomainDNListToSkip = new ArrayList();
      // When the application has resource forests and supportFSPsFromResourceForest is false,
      // every domain DN of those forests is collected, and those domains get no foreign search;
      // DNs are matched as exact strings.
      if (!Util.isEmpty(resourceForestMap) && !this.getApplication().getBooleanAttributeValue("supportFSPsFromResourceForest")) {
         _log.debug(() -> {
            return this.get_requestID() + "Application has Resource Forest configuration and FSP aggregation from Resource Forest is disabled.";
         });
         Iterator forestIterator = resourceForestMap.keySet().iterator();

         while(forestIterator.hasNext()) {
            String rForestName = (String)forestIterator.next();
            List<DomainConfig> dConfigList = (List)resourceForestMap.get(rForestName);
            Iterator configIterator = dConfigList.iterator();

            while(configIterator.hasNext()) {
               DomainConfig domainConfig = (DomainConfig)configIterator.next();
               if (Util.isNotNullOrEmpty(domainConfig.getDomainDN())) {
                  rfDomainDNListToSkip.add(domainConfig.getDomainDN());
               }
            }
         }
      }

      Iterator domainIterator = allDomains.iterator();

      while(domainIterator.hasNext()) {
         DomainConfig domain = (DomainConfig)domainIterator.next();
         String domainDN = domain.getDomainDN();
         if (Util.isEmpty(rfDomainDNListToSkip) || !rfDomainDNListToSkip.contains(domainDN)) {
            _log.debug(() -> {
               return this.get_requestID() + " Foreign Membership prefetch would take place in OU " + domainDN;
            });
            addSearches(searches, domain.getDomainDN(), (String)null);
         }
      }

      return searches;
   }

   private static void addSearches(Collection<MembershipSearch> searches, String groupDN, String filter) {
      MembershipSearch search = new MembershipSearch(groupDN, filter);
      searches.add(search);
   }

   /**
    * Uses a fixed pool of numThreads threads with an unbounded queue, so numThreads must be
    * positive; invokeAll blocks until every task has finished or failed. Results are read in
    * submission order and each returned iterator is closed, and the first failed task ends the
    * method with a ConnectorException. The pool is shut down in finally.
    */
   public void execute(ADLDAPConnector connectorInstance, List<GroupMembershipAggregator> callables, int numThreads) throws ConnectorException {
      _log.debug(() -> {
         return this.get_requestID() + " Creating thread pool with " + numThreads + " threads";
      });
      ThreadPoolExecutor threadPool = new ThreadPoolExecutor(numThreads, numThreads, 60L, TimeUnit.SECONDS, new LinkedBlockingQueue());

      try {
         List<Future<MembershipIterator>> futures = threadPool.invokeAll(callables);
         Iterator futureIterator = futures.iterator();

         while(futureIterator.hasNext()) {
            Future<MembershipIterator> future = (Future)futureIterator.next();

            try {
               MembershipIterator iterator = future.get();
               iterator.close();
            } catch (Exception e) {
               throw new ConnectorException(e);
            }
         }
      } catch (Exception e) {
         throw new ConnectorException(e);
      } finally {
         threadPool.shutdown();
      }

   }

   /**
    * Public entry point that always allows one rebootstrap after a timeout.
    */
   public void waitForGroupMembershipStoreReady(ActiveDirectoryMembershipCache membershipStore, Map<String, Object> options) throws ConnectorException {
      this.waitForGroupMembershipStoreReady(membershipStore, true, options);
   }

   /**
    * Acts only when a cache port is configured: it destroys the cache by its encoded application
    * name and clears the handle. Exceptions, including those from getCachePort, are only logged as
    * warnings and not rethrown.
    */
   public void destroyMembershipStore() throws ConnectorException {
      try {
         if (this.getCachePort() >= 0) {
            _log.debug(() -> {
               return this.get_requestID() + " Trying to destroy group membership store";
            });
            ActiveDirectoryMembershipCache.destroyInstance(this.encodeCacheName(this._connectorInstance.getApplication().getName()));
            this._groupMembershipStore = null;
            _log.debug(() -> {
               return this.get_requestID() + " Group membership store destroyed successfully on " + Util.getHostName();
            });
         }
      } catch (Exception connException) {
         _log.warn(() -> {
            return this.get_requestID() + " Failed to destroy group membership store on " + Util.getHostName() + " " + connException;
         });
      }

   }

	/**
	 * Gets the memberOf values of the foreign security principals matching the
	 * given SIDs in the FSP containers of the identity's base DNs.
	 *
	 * @param sidsInlifeTime SIDs to look up as foreign security principals
	 * @param identity the identity whose FSP group membership is fetched
	 * @return List<String> of group DNs
	 * @throws ConnectorException
	 */
	public List<String> getFSPGroupMembership(List<String> sidsInlifeTime, String identity) throws ConnectorException {
		// For each base DN, searches the CN=ForeignSecurityPrincipals container under it for FSP
		// objects whose CN equals one of the SIDs, and collects their memberOf values page by
		// page. Communication, service, initial-context, null-pointer and retriable errors replace
		// the context and rerun the search once through retryOnException; a bad filter or a
		// non-retriable error becomes a RuntimeException. Groups from all base DNs are
		// concatenated, duplicates kept, and every error reaches the caller wrapped in
		// ConnectorException.
		Set<String> baseDns = getFSPGroupBaseDNs(identity);
		List<String> groups = new ArrayList<String>();
		boolean groupNativeIdentityGUID = false;
		// When the group schema's native identity is a GUID, every search also requests extended
		// DNs.
		if (this.getApplication().getSchema("group") != null) {
			groupNativeIdentityGUID = ADUtil.isNativeIdentityGUID(_connectorInstance.getSchema("group"));
		}
		try {
			if (baseDns != null) {
				// Sets the connector-wide page size as a side effect, with 500 used when the
				// pageSize attribute is not positive.
				_connectorInstance.setPageSize((_connectorInstance.getIntAttribute("pageSize") <= 0)
						? 500 : _connectorInstance.getIntAttribute("pageSize"));
				// Caps how many successive cookie-bearing pages may arrive without entries; the
				// default is 100.
				int emptyEnumerationCount = _connectorInstance
						.getIntAttribute("maxEmptyEnumerationCount") > 0
								? _connectorInstance.getIntAttribute("maxEmptyEnumerationCount")
								: 100;
				Iterator<String> baseDnIterator = baseDns.iterator();
				LdapContext ldapContext = null;
				String searchString = null;
				SearchControls ctls = _connectorInstance.getSearchControls("ForeignSecurityPrincipals", null);
				// searchString is null here, so the filter is built once before any base DN; e.g.
				// SIDs A and B give "(&(objectClass=foreignSecurityPrincipal)(|(CN=A)(CN=B)))".
				if (searchString == null) {
					List<String> sidFilter = new ArrayList<String>();
					Iterator<String> iterator = Util.safeIterable(sidsInlifeTime).iterator();
					while (iterator.hasNext()) {
						String sid = iterator.next();
						sidFilter.add("(CN=" + sid + ")");
					}
					searchString = "(&(objectClass=foreignSecurityPrincipal)(" + "|" + String.join("", sidFilter)
							+ "))";
				}
				while (baseDnIterator.hasNext()) {
					String configuredBaseDn = baseDnIterator.next();
					String baseDn = configuredBaseDn;
					// Per-base-DN state: paging support found once, the cookie of the previous
					// page, and the empty-page counter. ldapContext is declared outside this loop,
					// so a context from one base DN carries over to the next unless the domain
					// context map supplies another.
					Boolean isPageControlFound = null;
					NamingEnumeration results = null;
					byte[] cookie = null;
					// Exit loop when there is no next page
					boolean hasMore = false;
					// Count the number of retries with empty pages
					int emptyPageCount = 0;
					CompositeName name = null;
					do {
						try {
							// Use the per-domain context when domain settings are defined
							if (_connectorInstance.isDomainSettingDefined()) {
								_log.debug(() -> get_requestID() + "Fetching FSPs for: " + identity
										+ ", getting the context from _domainContextMap");
								ldapContext = _connectorInstance.getContextFromMembershipContextMap(baseDn);
							}
							if (ldapContext == null) {
								ldapContext = _connectorInstance.getMembershipConnection();
							}

							// On the first pass, the context lookup above uses the configured DN;
							// on later pages, baseDn already holds the FSP container DN built here
							// from configuredBaseDn.
							baseDn = new StringBuilder("CN=ForeignSecurityPrincipals,").append(configuredBaseDn).toString();
							name = getCompositeName(baseDn, ldapContext);

							if (ldapContext != null) {
								// check if pageControl is supported or not
								if (isPageControlFound == null) {
									isPageControlFound = _connectorInstance.isPagingSupported(ldapContext);
								}
								// The paged control is set again on each page with the latest
								// cookie, replacing the request controls set before.
								if (isPageControlFound != null && isPageControlFound.booleanValue()) {
									ldapContext.setRequestControls(new Control[] {
											new PagedResultsControl(_connectorInstance.getPageSize(), cookie, true) });
								}

								// Add the extended DN control when the group native identity is a GUID
								if (groupNativeIdentityGUID) {
									// The extended DN control is appended to the controls already
									// set, so the paged control stays in place.
									List<Control> controlList = new ArrayList<Control>();
									if (ldapContext.getRequestControls() != null
											&& !Util.isEmpty(ldapContext.getRequestControls())) {
										controlList.addAll(Arrays.asList(ldapContext.getRequestControls()));
									}
									controlList.add(ExtendedDN.getExtendedDNControl());
									ldapContext.setRequestControls(
											controlList.toArray(new Control[controlList.size()]));
								}
								results = _connectorInstance.performSearch(ldapContext, name, searchString, ctls);
							}
						} catch (CommunicationException ce) {
							_log.info(() -> get_requestID() + " Caught  CommunicationException in getGroupMembership: "
									+ ce.getMessage());

							// Create new context since the channel is closed
							_log.debug(() -> get_requestID() + " Creating ldap context again");
							// All handlers below recover the same way: they build a context for
							// this DN, fall back to the connector's default connection, rethrow
							// the original exception if neither exists, and reapply the extended
							// DN control before the single retry.
							LdapContext tempLdapContext = createContextForDN(baseDn);
							_connectorInstance.closeContext(ldapContext);
							ldapContext = null;
							if (tempLdapContext == null) {
								tempLdapContext = _connectorInstance.connect();
							}

							// Throw the exception if no connection can be created
							if (tempLdapContext == null) {
								throw ce;
							} else {
								ldapContext = tempLdapContext;

								if (groupNativeIdentityGUID) {
									List<Control> controlList = new ArrayList<Control>();
									if (ldapContext.getRequestControls() != null
											&& !Util.isEmpty(ldapContext.getRequestControls())) {
										controlList.addAll(Arrays.asList(ldapContext.getRequestControls()));
									}
									controlList.add(ExtendedDN.getExtendedDNControl());
									ldapContext.setRequestControls(
											controlList.toArray(new Control[controlList.size()]));
								}

								// retryOnException also records the new context for this domain in
								// the membership context map, so later lookups reuse it.
								results = retryOnException(baseDn, ldapContext, isPageControlFound, name,
										searchString, ctls, cookie);
							}

						} catch (ServiceUnavailableException ce) {
							// Close the context and create another one if the connection
							// is not valid
							final String loggingbaseDN = baseDn;
							final String loggingUrl = _connectorInstance.getURLFromContext(ldapContext);
							_log.info(() -> get_requestID() + " Caught ServiceUnavailableException while trying"
									+ " to read from : " + loggingbaseDN + " - " + loggingUrl + " - "
									+ ce.getMessage());

							// Create new context since the channel may be closed
							LdapContext tempLdapContext = createContextForDN(baseDn);
							_connectorInstance.closeContext(ldapContext);
							ldapContext = null;
							if (tempLdapContext == null) {
								tempLdapContext = _connectorInstance.connect();
							}

							// Throw the exception if no connection can be created
							if (tempLdapContext == null) {
								throw ce;
							} else {
								ldapContext = tempLdapContext;

								if (groupNativeIdentityGUID) {
									List<Control> controlList = new ArrayList<Control>();
									if (ldapContext.getRequestControls() != null
											&& !Util.isEmpty(ldapContext.getRequestControls())) {
										controlList.addAll(Arrays.asList(ldapContext.getRequestControls()));
									}
									controlList.add(ExtendedDN.getExtendedDNControl());
									ldapContext.setRequestControls(
											controlList.toArray(new Control[controlList.size()]));
								}

								// retry with the new connection
								results = retryOnException(baseDn, ldapContext, isPageControlFound, name,
										searchString, ctls, cookie);

							}
						} catch (NoInitialContextException ce) {
							// Close the context and create another one if the connection
							// is not valid
							_log.info(() -> get_requestID() + " Caught NoInitialContextException in getGroupMembership: "
									+ ce.getMessage());

							// Create new context since the channel may be closed
							LdapContext tempLdapContext = createContextForDN(baseDn);
							_connectorInstance.closeContext(ldapContext);
							ldapContext = null;
							if (tempLdapContext == null) {
								tempLdapContext = _connectorInstance.connect();
							}

							// Throw the exception if no connection can be created
							if (tempLdapContext == null) {
								throw ce;
							} else {
								ldapContext = tempLdapContext;

								if (groupNativeIdentityGUID) {
									List<Control> controlList = new ArrayList<Control>();
									if (ldapContext.getRequestControls() != null
											&& !Util.isEmpty(ldapContext.getRequestControls())) {
										controlList.addAll(Arrays.asList(ldapContext.getRequestControls()));
									}
									controlList.add(ExtendedDN.getExtendedDNControl());
									ldapContext.setRequestControls(
											controlList.toArray(new Control[controlList.size()]));
								}

								results = retryOnException(baseDn, ldapContext, isPageControlFound, name,
										searchString, ctls, cookie);

							}
						} catch (OperationNotSupportedException ex) {
							// Unsupported operations are only logged; the loop continues with
							// whatever results are held.
							_log.error(() -> get_requestID() + " Caught Exception: " + ex.getMessage()
									+ " during fetching the group membership for " + identity);

						} catch (InvalidSearchFilterException ex) {
							final String loggingbaseDN = baseDn;
							final String loggingUrl = _connectorInstance.getURLFromContext(ldapContext);
							_log.info(() -> get_requestID() + " Exception while reading from : " + loggingbaseDN
									+ " - " + loggingUrl + " for group type : " + "ForeignSecurityPrincipals"
									+ " reason is : " + ex.getMessage());
							throw new RuntimeException("Exception : " + ex.getMessage()
									+ ". Please check configuration of " + "group schema :"
									+ "ForeignSecurityPrincipals");

						} catch (NullPointerException ne) {
							// Close the context and create another one if the connection
							// is not valid
							_log.info(() -> get_requestID() + " Caught NullPointerException in getGroupMembership for"
									+ " setRequestControls: " + ne.getMessage());

							// Create new context since the channel may be closed
							LdapContext tempLdapContext = createContextForDN(baseDn);
							_connectorInstance.closeContext(ldapContext);
							ldapContext = null;
							if (tempLdapContext == null) {
								tempLdapContext = _connectorInstance.connect();
							}

							// Throw the exception if no connection can be created
							if (tempLdapContext == null) {
								throw ne;
							} else {
								ldapContext = tempLdapContext;

								if (groupNativeIdentityGUID) {
									List<Control> controlList = new ArrayList<Control>();
									if (ldapContext.getRequestControls() != null
											&& !Util.isEmpty(ldapContext.getRequestControls())) {
										controlList.addAll(Arrays.asList(ldapContext.getRequestControls()));
									}
									controlList.add(ExtendedDN.getExtendedDNControl());
									ldapContext.setRequestControls(
											controlList.toArray(new Control[controlList.size()]));
								}

								results = retryOnException(baseDn, ldapContext, isPageControlFound, name,
										searchString, ctls, cookie);

							}

						} catch (Exception e) {
							final String loggingbaseDN = baseDn;
							final String loggingUrl = _connectorInstance.getURLFromContext(ldapContext);
							_log.info(() -> get_requestID() + " Exception in reading from : " + loggingbaseDN + " - "
									+ loggingUrl + " - " + e.getMessage());
							// if retry is enabled retry, otherwise throw
							if (_connectorInstance.shouldRetry(e, null, null)) {
								_log.debug(() -> get_requestID() + " Retrying connection");
								LdapContext tempLdapContext = createContextForDN(baseDn);
								_connectorInstance.closeContext(ldapContext);
								ldapContext = null;
								if (tempLdapContext == null) {
									tempLdapContext = _connectorInstance.connect();
								}

								// Throw the exception if no connection can be created
								if (tempLdapContext == null) {
									throw e;
								} else {
									ldapContext = tempLdapContext;

									if (groupNativeIdentityGUID) {
										List<Control> controlList = new ArrayList<Control>();
										if (ldapContext.getRequestControls() != null
												&& !Util.isEmpty(ldapContext.getRequestControls())) {
											controlList.addAll(Arrays.asList(ldapContext.getRequestControls()));
										}
										controlList.add(ExtendedDN.getExtendedDNControl());
										ldapContext.setRequestControls(
												controlList.toArray(new Control[controlList.size()]));
									}

									results = retryOnException(baseDn, ldapContext, isPageControlFound, name,
											searchString, ctls, cookie);

								}

							} else {
								throw new RuntimeException(get_requestID() + " Exception in reading changes for : " + name
										+ " - " + _connectorInstance.getURLFromContext(ldapContext) + " - "
										+ e.getMessage(), e);
							}
						}
						// if entries are not empty, parse entries
						if (results != null) {
							// Process the entries
							while (hasMore = _connectorInstance.hasMore(results)) {
								emptyPageCount = 0;
								SearchResult sr = (SearchResult) results.next();
								// The plain DN taken from the extended form is needed for the
								// range retrieval below.
								ExtendedDN uid = new ExtendedDN(sr.getNameInNamespace());
								String uDN = uid.getDn();

								Attribute attr = null;
								String value = null;

								if (sr != null) {
									Attributes attrs = sr.getAttributes();
									if (attrs != null)

										attr = attrs.get("memberOf");
								}

								if (attr != null) {
									int size = attr.size();
									final int loggingsize = size;
									_log.debug(() -> get_requestID() + " Got memberOf as " + loggingsize);

									List list = new ArrayList(loggingsize);
									// Several values are enumerated one by one. With zero or one
									// value, get() is used; an attribute with no values makes it
									// throw NoSuchElementException, which switches to range
									// retrieval of memberOf for this DN.
									if (loggingsize > 1) {
										NamingEnumeration values = attr.getAll();

										if (values != null) {
											while (values.hasMore()) {
												Object ob = values.next();

												if (ob != null) {
													final Object loggingobject = ob;
													_log.debug(() -> get_requestID() + " Added " + loggingobject
															+ "to list");
													list.add(ob);
												}
											}
										}
									} else {
										try {
											value = Util.otos(attr.get());
											list.add(value);
											final String loggingValue = value;
											_log.debug(() -> get_requestID() + " Added " + loggingValue + "to list");
										} catch (NoSuchElementException e) {
											// too many values: fall back to range based retrieval of memberOf
											if (attr.getID().equalsIgnoreCase("member")
													|| attr.getID().equalsIgnoreCase("memberOf")) {
												_log.info(() -> " Vals for member attribute exceeded maxValsRange. Using range based retrieval");
												if (attr.getID().equalsIgnoreCase("memberOf")) {
													list = _connectorInstance.retrieveAttrValUsingRanger(uDN,
															"memberOf");
												}
											}
										}
									}
									if (list != null)
										groups.addAll(list);
								}

							}
							// If hasMore then check the cookie
							Control[] controls = ldapContext.getResponseControls();
							if (controls != null) {
								for (int i = 0; i < controls.length; i++) {
									if (controls[i] instanceof PagedResultsResponseControl) {
										PagedResultsResponseControl pageResultResponseCtrl = (PagedResultsResponseControl) controls[i];
										cookie = pageResultResponseCtrl.getCookie();
										if (cookie != null) {
											hasMore = true;
											emptyPageCount++;
										} else {
											_log.debug(() -> get_requestID()
													+ " Page response control returned null cookie.");
											hasMore = false;
										}
									}
								}
							} else {
								_log.debug(() -> "No response control  found.");
								hasMore = false;
							}
						} else {
							// Without results, this base DN is finished and the loop moves to the
							// next one.
							final String loggingDN = baseDn;
							_log.debug(() -> get_requestID() + " No groups found for  " + identity + " in "
									+ loggingDN);
							hasMore = false;
						}
						int loggingCount = emptyPageCount;
						if (emptyPageCount > 1) {
							_log.debug(() -> "Empty page count: " + loggingCount);
						}
					} while (hasMore && emptyPageCount < emptyEnumerationCount);

				}
			}
		} catch (NamingException e) {
			throw new ConnectorException(e);
		} catch (Exception e) {
			throw new ConnectorException(e);
		}
		return groups;
	}

	/**
	 * This gets the FSP base DN's if any configured else it will get the domains
	 * of the other forests
	 * 
	 * @param DN domain dn
	 */
	public Set<String> getFSPGroupBaseDNs(String DN) {

		// With an active container iterator, its search DN config's FSP search DNs are used as
		// they are. Otherwise the method returns the domains of every forest other than the one
		// owning DN's domain; e.g. a DN in forest A, with domains in forests A, B and C, gives the
		// domain DNs of B and C. Domains without a forest name are skipped, and an unknown domain
		// gives an empty set.
		Set<String> fspGroupBaseDNs = null;
		branobex.connector.LDAPConnector.ContainerIterator _currenContainerIterator = _connectorInstance
				.getCurrenContainerIterator();
		ADApplicationConfig _adConfig = _connectorInstance.getADApplicationConfig();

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
			if (forestName != null) {
				List<DomainConfig> domainConfigList = _adConfig.getDomainList();
				if (!Util.isEmpty(domainConfigList)) {
					for (DomainConfig domainConfig : domainConfigList) {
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

		// Starts from the deltaAggregation cookies of the stored application, or of the current
		// one, and runs one CookieFetcher per domain in a pool. Each non-empty result is merged
		// per domain through ADUtil.mergeCookieMapsForDomain. Failures are logged per task or for
		// the whole run and never thrown, so the caller gets the starting map with whichever
		// merges succeeded.
		int numThreads;

		HashMap<String, HashMap<String, String>> cookies = null;
		Application app = null;
		if (_connectorInstance.getStoredApplication() != null) {
			app = _connectorInstance.getStoredApplication();
		}
		else {
			app = _connectorInstance.getApplication();
		}

		Object cookiesObj = app.getAttributeValue("deltaAggregation");
		if (cookiesObj != null) {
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
			// Pool size comes from getMaxThreadsToUse, as for membership prefetching.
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

					if (!isEmptyCookieMap(cookieMap)) {
						// Because of the break, only the first key of each task's map is merged
						// and logged; each CookieFetcher is built for a single domain.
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
					_log.warn(() ->  "Failed in getting cookie : " + e.getMessage());
				}

			}
		}
		catch (Exception e) {

			_log.warn(() ->  "Failed in fetching cookies : " + e.getMessage());
		}
		finally {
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
		// True when the map is null or has no keys, or when every key maps to null; a single
		// non-null value makes it false, e.g. {A: null, B: {...}} gives false.
		boolean isEmptyCookieMap = false;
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
		// The maxThreads attribute wins when positive; otherwise the per-server fallback is used.
		int numThreads = _connectorInstance.getIntAttribute("maxThreads");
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
		// Stores the given context in the connector's membership context map under the domain of
		// baseDN before searching, so later lookups use it instead of the failed one. Paging
		// support is probed if not yet known, and the paged control is set with the current
		// cookie. This makes one attempt only; a failure is logged and rethrown as a
		// RuntimeException.
		NamingEnumeration<SearchResult> results = null;
		final String domainDN = _connectorInstance.getDomainDNFromSearchDN(baseDN);
		_connectorInstance.getDomainSettingContextMapForMembership().put(domainDN, ldapContext);
		try {

			if (isPageControlFound == null)
				isPageControlFound = _connectorInstance.isPagingSupported(ldapContext);

			if (isPageControlFound != null && isPageControlFound)
				ldapContext.setRequestControls(
						new Control[] { new PagedResultsControl(_connectorInstance.getPageSize(), cookie, true) });

			results = ldapContext.search(name, searchString, ctls);

			_log.debug(() ->  get_requestID() + " Successfully connected after retry.");

		}
		catch (Exception excp) {

			_log.error(() ->  get_requestID() + " Failed to read from : " + (name) + " - "
					+ _connectorInstance.getURLFromContext(ldapContext) + " - " + excp.getMessage(), excp);
			throw new RuntimeException(
					get_requestID() + " Failed to read from : " + (name) + " - "
							+ _connectorInstance.getURLFromContext(ldapContext) + " - " + excp.getMessage(),
					excp);
		}
		return results;
	}

	public Object getSavedStatsObjectForAllForest() {
		// Returns the computePreload attribute as a map keyed by forest name, each value a stats
		// map read by populateGroupMembershipPreloadDomains, or null when no earlier run saved
		// stats. The cast fails if the attribute is not a Map.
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
	
	/**
	 * Checks if data analysis should be performed. Returns false when the cache
	 * port is invalid, when compute preloading is disabled on the application,
	 * when only one domain is configured, or when any forest or forest-bound
	 * domain carries an explicit group membership preloading setting.
	 * 
	 * @return true if data analysis is enabled
	 */
	public boolean isDataAnalysisEnabled() {
		// An error while reading the cache port is only logged, and the remaining checks still
		// run. For example, two domains in one forest with no explicit preloading values and a
		// valid port give true, while setting the forest's value to "false" gives false. A value
		// such as "yes" is not treated as explicit.
		try {
			// cache port invalid
			if (getCachePort() < 0) {
				_log.debug(() -> "Cache port is invalid, data analysis is skipped");
				return false;
			}
		} catch(ConnectorException e) {
			_log.error(() -> "Exception occurred while getting RMI replication port.", e);
		}

		if (getApplication().getBooleanAttributeValue("disableComputePreloading"))
			return false;
		
		List<ForestConfig> forestList = _connectorInstance.getADApplicationConfig().getForestList();
		List<DomainConfig> domains = _connectorInstance.getADApplicationConfig().getDomainList();
		if (Util.size(domains) == 1)
			return false;

		// an explicit forest-level preloading setting disables data analysis
		if(!Util.isEmpty(forestList)
				&& forestList.stream().anyMatch(forestObj -> Util.isNotNullOrEmpty(forestObj.getGroupMembershipPreloading())
						&& ("true".equalsIgnoreCase(forestObj.getGroupMembershipPreloading())
								|| "false".equalsIgnoreCase(forestObj.getGroupMembershipPreloading())))) {
			return false;
		}
		
		if(!Util.isEmpty(domains)) {
			for(DomainConfig domainObj : domains) {
				if(Util.isNotNullOrEmpty(domainObj.getForestName())) {
					String preLoadingOnDomainLevel = domainObj.getUseGroupMembershipPreloading();					
					if(Util.isNotNullOrEmpty(preLoadingOnDomainLevel) && ("true".equalsIgnoreCase(preLoadingOnDomainLevel)
							|| "false".equalsIgnoreCase(preLoadingOnDomainLevel))) {
						return false;
					}									
				}
			}
		}
		
		return true;
	}

	public Map<String, String> getDomainSecurityIdentifierMap() {
		return _domainSecurityIdentifierMap;
	}

	public void setDomainSecurityIdentifierMap(Map<String, String> _domainSecurityIdentifierMap) {
		this._domainSecurityIdentifierMap = _domainSecurityIdentifierMap;
	}

}
