package branobex.connector.activedirectory;

import connector.common.Util;
import connector.common.logging.ConnectorLogger;
import connector.common.logging.ConnectorTracing;
import connector.common.logging.ConnectorTracingLogger;
import connector.common.logging.EnableConnectorLogging;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import branobex.connector.ADLDAPConnector;
import branobex.connector.ConnectorException;

/*    
*   Forest-wide helpers for the ActiveDirectory connector, 
*   including the group membership cache. 
*/
@EnableConnectorLogging
public class ForestUtil {
	
	/**
	 * Static field to hold the connector log
	 */
	private static ConnectorLogger _log; 
	
	
	
	/* Map of all security identity (SID) values of the domains*/
	private Map<String, String> _domainSecurityIdentifierMap;	
	
	private ActiveDirectoryMembershipCache _groupMembershipStore;
	
	/**
	 *  The instance of ADLDAPConnector using ForestUtil
	 */
	private ADLDAPConnector _connectorInstance;	
	
	
	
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
	
		// The test-connector flag wins outright, so cache settings are never consulted for preview
		// calls.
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
		boolean isCacheRequired = true;
		try {			
			// A negative port turns caching off for every aggregation type, so this check must
			// stay ahead of the aggregation-specific checks.
			if( getCachePort() < 0 ) {
				isCacheRequired = false;
				_log.debug(() -> "Cache Port is not defined. So Caching is not enabled");
				return isCacheRequired;
			}
			
			// Full aggregation needs preloading or data analysis to use the cache; delta
			// aggregation needs partitioning instead.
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
			// Logs and then rethrows the same exception, so callers still see the original
			// failure.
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
		// The validator fills errorMsg, and the thrown exception carries that same text.
		if (!isCacheConfigurationValid(errorMsg)) {
			_log.warn(() -> "Invalid Cache Configuration : " + errorMsg.toString());
			throw new ConnectorException( "Invalid Cache Configuration : " + errorMsg.toString());
		}
			
		printConfiguration();
		
		// Zero or negative configured values become -1, for example 0 gives -1 and 3000 stays
		// 3000.
		int socketTimeoutMillis = _connectorInstance.getIntAttribute("cacheSocketTimeoutMillis") <= 0 ? -1 : _connectorInstance.getIntAttribute("cacheSocketTimeoutMillis"); 
		_log.debug(()-> "Using socketTimeoutMillis as " + socketTimeoutMillis);

		int cachePort = getCachePort();
		
		// This only logs; the cache is still built below.
		if( cachePort < 0 && _connectorInstance !=null && !_connectorInstance.getBooleanAttribute("enableCache")) {			
			_log.info(()-> "enableCache is not set to true in application, hence skipping all local and foreign membership preloading.");
		}

		
		try {
			// A default element count of -2 is passed on as -1, and any other value is passed
			// unchanged. The cache name is derived from the application name just as in
			// waitForCacheToReplicate, so that method attaches to the cache created here.
			_groupMembershipStore = ActiveDirectoryMembershipCache.newInstance(socketTimeoutMillis, encodeCacheName(getApplication().getName()), 
						getCacheHosts(), getCachePort(), getRemoteObjectPort(), ( getDefaultNumberOfElementsInCacheMemory() == -2 ) ? -1 : getDefaultNumberOfElementsInCacheMemory() );  
		} catch (Exception e) {
			throw new ConnectorException(e);
		}
		
		// Success is logged only when a cache port is configured.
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
		if(isCacheRequired()) {
			// Uses the same timeout normalization as createCache.
			int socketTimeoutMillis = _connectorInstance.getIntAttribute("cacheSocketTimeoutMillis") <= 0 ? -1 : _connectorInstance.getIntAttribute("cacheSocketTimeoutMillis"); 
			int cachePort = getCachePort();
			_log.debug( ()-> "Using socketTimeoutMillis as " + socketTimeoutMillis + " , Cache port: " + cachePort);
			
			try {
				_groupMembershipStore = ActiveDirectoryMembershipCache.existingInstance(socketTimeoutMillis, encodeCacheName(getApplication().getName()), 
						getCacheHosts(), cachePort, getRemoteObjectPort());
			} catch (Exception e) {
				throw new ConnectorException(e);
			}			
			
			// Blocks until the store is ready, so the replication message is logged only after
			// that.
			waitForGroupMembershipStoreReady(_groupMembershipStore, options);
			_log.info(()->  get_requestID() +" ["+Thread.currentThread().getName()+"]"+" Cache Replicated on "+ Util.getHostName());			
			
		}
	}
	
	
	
	
	
	/* checks, during the group phase of a partitioned delta aggregation, that the set of users with membership changes is complete for every domain */
	public boolean areAdditionalKeysReplicated(Map<String, Object> options) {
		
		boolean additionalKeysReplicated = true;
		
		// Outside the group phase of a partitioned delta aggregation, this always returns true.
		if( _connectorInstance.isDeltaPartitionedAggregation() && getPhaseName(options).equals("group")  ) {			
			List<DomainConfig> allDomains = _connectorInstance.getADApplicationConfig().getDomainList();
			for (DomainConfig domain : allDomains) {
				Set<String> usersWithMembershipChanges = (Set<String>) _connectorInstance.getValueForDomainName(domain.getDomainDN(), "UsersWithMemChanges");				
				int usersWithMembershipChangesCount = Util.otoi(_connectorInstance.getValueForDomainName(domain.getDomainDN(), "UsersWithMemChangesCount"));
				// A domain counts as complete when the set size equals the stored count, or when
				// there is no set and the count is 0. For example, a count of 5 with 3 users
				// fails. One failing domain keeps the result false.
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
		// Duplicate DNs collapse in the set. The SID map is replaced, not merged.
		domainSet.addAll(groupMembershipOnlyDNs);
		_domainSecurityIdentifierMap = createDomainObjectSidMapFromDomainCtxMap(domainSet);	
		
	}

	
	
	/**
	 * The method is responsible for getting nativeIdentity of user based on objectSid of user.
	 * @param val : objectSid of user
	 * @return nativeIdentity of user if found, otherwise null
	 */
	public Object resolveUserIdentifier(Object val) {
		
		// val must be non-null. The SID string is captured first because val is overwritten on the
		// next line.
		String forgienUserSid = getForeignUserObjectSid(val.toString());
		
		val = getNativeIdentityForIdentity(val.toString());

		if(val != null) {
			// An effectively final copy is needed for use inside the lambda.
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

		List<String> memberships = new ArrayList<String>();
		
		if( _groupMembershipStore != null ) {
			for(String sid: Util.safeIterable(sidsInlifeTime) ){						
				// SIDs missing from the cache are skipped. Memberships from several SIDs are
				// concatenated, and duplicates are kept.
				if(_groupMembershipStore.contains(sid)) {//using SID find foreign group membership from cache
					memberships.addAll(_groupMembershipStore.getMembershipsForUser(sid));					
				}
			}
		}
		
		// Callers get null, not an empty list, when nothing is found or no store exists.
		return Util.isEmpty(memberships) ? null : memberships;
	}
	
	
}
