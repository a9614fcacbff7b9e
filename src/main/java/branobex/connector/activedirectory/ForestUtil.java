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

public class ForestUtil {

	private static ConnectorLogger _log = ConnectorLogger
			.getLogger(ForestUtil.class);
	private Map<String, LdapContext> _contextMapToResolveSID;
	private Map<String, String> _domainSecurityIdentifierMap;
	private Map<String, Map<String, Object>> _objectSidToUserAttrsMap;

	/**
	 * Static, so this list is shared by every ForestUtil instance.
	 */
	private static List<Server> _activeServers;
	Set<String> _preloadGroupMembershipDomains;
	private ActiveDirectoryMembershipCache _groupMembershipStore;
	private ADLDAPConnector _connectorInstance;
	private List<CacheHost> _cacheHosts;

	private int _maxThreadsAvailable;

	private boolean _isEhcacheEnabled;

	private Map<String, Integer> _cacheMembershipsCount;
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
		_contextMapToResolveSID = null;
		_domainSecurityIdentifierMap = null;
		_objectSidToUserAttrsMap = null;
		_preloadGroupMembershipDomains = null;
		_groupMembershipStore = null;
		_cacheHosts = null;
		// Defaults: 4 threads, ehcache off, data analysis phase on.
		_maxThreadsAvailable = 4;
		_isEhcacheEnabled = false;
		_cacheMembershipsStatsTimer = null;
	    _enableDataAnalysisPhase = true;
		_connectorInstance = connectorInstance;
		// These three maps start empty rather than null. _objectSidToUserAttrsMap is left null.
		_contextMapToResolveSID = new HashMap<String, LdapContext>();
		_domainSecurityIdentifierMap = new HashMap<String, String>();
		_cacheMembershipsCount = new HashMap<String, Integer>();
	}

	private String removeSpacesFromDN(String rootDn) {
		return ADUtil.removeSpacesFromDN(rootDn);
	}

	/**
	 * Returns 0 when the store, its cache or the key set is null, so callers need no null checks
	 * of their own.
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

	private void createTimerForCacheMembershipStats() {

		// Timer(String) starts a non-daemon thread, so it keeps running until
		// destoryTimerForCacheMembershipStats cancels it. The first log line comes 60000 ms (one
		// minute) after scheduling, then one every minute.
		_cacheMembershipsStatsTimer = new Timer("membership-stats");

		// Logs the current membership count every minute while preloading runs
		_cacheMembershipsStatsTimer.schedule(new TimerTask() {

			@Override
			public void run() {

			    _log.info(()-> "Preloading in progress. Current membership count is " + getCacheMembershipsCount());

			}
		}, 60000, 60000);
	}

	private void destoryTimerForCacheMembershipStats() {

		if (_cacheMembershipsStatsTimer != null) {
			// A cancelled Timer cannot take new tasks. Clearing the field lets a later call create
			// a fresh one and makes calling this twice harmless.
			_cacheMembershipsStatsTimer.cancel();
			_cacheMembershipsStatsTimer = null;
		}
	}

}
