package branobex.connector.activedirectory;

import connector.common.Util;
import connector.common.logging.ConnectorLogger;
import java.util.List;
import java.util.Map;

import branobex.connector.ADLDAPConnector;
import branobex.connector.ConnectorException;

public class ForestUtil {
	/**
	 * Instance for logging
	 */
	private static ConnectorLogger _log;
	
	/**
	 * Map of domain security identifier for connected domains
	 */
	private Map<String, String> _domainSecurityIdentifierMap;

	/**
	 * Reference to parent connector
	 */
	private ADLDAPConnector _connectorInstance;
	
	/**
	 * Checks if data analysis should be performed. Returns false when the cache
	 * port is invalid, when compute preloading is disabled on the application,
	 * when only one domain is configured, or when any forest or forest-bound
	 * domain carries an explicit group membership preloading setting.
	 * 
	 * @return true if data analysis is enabled
	 */
	public boolean isDataAnalysisEnabled() {
		try {
			// cache port invalid
			if (getCachePort() < 0) {
				_log.debug(() -> "Cache port is invalid, data analysis is skipped");
				return false;
			}
		} catch(ConnectorException e) {
			// A failure to read the port is only logged; it does not skip analysis, and the checks
			// below still decide.
			_log.error(() -> "Exception occurred while getting RMI replication port.", e);
		}

		if (getApplication().getBooleanAttributeValue("disableComputePreloading"))
			return false;
		
		List<ForestConfig> forestList = _connectorInstance.getADApplicationConfig().getForestList();
		List<DomainConfig> domains = _connectorInstance.getADApplicationConfig().getDomainList();
		// Only a count of exactly one ends the check here; any other count goes on to the
		// explicit-setting checks.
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
				// Domains without a forest name are passed over, so their preloading setting never
				// affects the result.
				if(Util.isNotNullOrEmpty(domainObj.getForestName())) {
					String preLoadingOnDomainLevel = domainObj.getUseGroupMembershipPreloading();					
					// As for forests above, only "true" or "false" in any case counts as explicit,
					// and either one disables analysis; other text is ignored.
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
