package branobex.connector.activedirectory;

import connector.common.Util;
import connector.common.cache.CacheHost;
import connector.common.logging.ConnectorLogger;

import java.io.File;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import javax.naming.ldap.LdapContext;

import branobex.connector.ADLDAPConnector;
import branobex.connector.ConnectorException;
import branobex.object.Server;

public class ForestUtil {

	/**
	 * Static, so the list set through any instance is shared by all of them.
	 */
	private static List<Server> _activeServers;
	
	private static ConnectorLogger _log;
	
	private ADLDAPConnector _connectorInstance;
	
	/**
	 * Create a {@code Map} of Domain Object SIDs and their DNs i.e DC=example,DC=com etc
	 * For every Domain DN a context is created with {@code createContextForDN},
	 * which is used to search the {@code objectSid} of that domain and is closed afterwards.
	 * Returns {@code null} when the given set is empty.
	 */
	public Map<String, String> createDomainObjectSidMapFromDomainCtxMap(Set<String> dnSet) {
		
		// Stays null for an empty set; the loop body then never runs, so the null map is never
		// written to.
		Map<String, String> domainObjectSidAndDNs = null;
		
		if (dnSet.size() > 0) {
			domainObjectSidAndDNs = new HashMap<String, String>();
		
		}
        // Any exception ends the whole loop, and the map returned holds only the domains handled
        // before it.
        try {
            for (String domainDN : dnSet) {
            	
            	_log.debug(() -> "Finding objectSid for " + domainDN);
            	LdapContext contextForDomain = _connectorInstance.createContextForDN(domainDN);
            	
            	if (contextForDomain != null) {
            		_log.debug(() -> "Context created for " + domainDN);
            	} else {
            		_log.debug(() ->"Failed to create context for " + domainDN);
            	}
            	String securityIdentifierForDomain = getObjectSecurityIdentifierDomain(contextForDomain, domainDN);
            	
            	_log.debug(() ->"Got objectSid " + securityIdentifierForDomain + " for domain " + domainDN);
            	// Keyed by SID, so a second domain returning the same SID replaces the DN stored
            	// for the first.
            	domainObjectSidAndDNs.put(securityIdentifierForDomain, domainDN);
            	//Close each Context once done to achieve cleanup
            	contextForDomain.close();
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
		int maxElementsInMemory = _connectorInstance.getIntAttribute("memoryStoreSizeInElements");
		// -2 means keep every element in memory; a positive value is used as given; 0 or any other
		// negative value falls through to the computed size.
		if (maxElementsInMemory == -2 || maxElementsInMemory > 0) {
			return maxElementsInMemory;
		}
		
		// The cast applies only to the available memory, and the division truncates: 1,048,576
		// bytes over 1,024 per element gives 1,024 elements.
		maxElementsInMemory = (int)getMemoryAvailableForUseByCache() / getSizeOfSingleElementInCache();
		
		return maxElementsInMemory;
	}
	
	/**
	 * When -2 is used as the number of elements in memory, all elements
	 * are kept in memory and the disk store is disabled
	 */
	public boolean storeAllElementsInMemory() {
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
		
		boolean isValid = true;
		List<CacheHost> cacheHosts = (List<CacheHost>) getConfigurationInfo("cacheHosts");
		long freeMemory = (long) getConfigurationInfo("freeMemory");
		long freeDiskSpace = (long) getConfigurationInfo("usableSpace");
				
		_log.debug(() ->"Validating cache configuration");
		
		
		
		if (cacheHosts == null || cacheHosts.size() < 1) { 
			// The ", " separator goes in only after an earlier check has failed, so the first
			// message never starts with one. Every check runs, so all problems are listed, not
			// just the first.
			errList = ((!isValid) ? errList.append(", ") : errList);
			String errorTxt = "Expected CacheHosts to be atleast 1";
			errList.append(errorTxt);
			// Always false; the flag never returns to true once set.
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
		
		if (getMemoryAvailableForUseByCache() < (getSizeOfSingleElementInCache() * getDefaultNumberOfElementsInCacheMemory())) {
			errList = ((!isValid) ? errList.append(", ") : errList);
			String errorTxt = "Insufficient memory for cache. Expected "
					+ toHumanReadable(getSizeOfSingleElementInCache() * getDefaultNumberOfElementsInCacheMemory())
					+ "Available " + toHumanReadable(getMemoryAvailableForUseByCache());
			errList.append(errorTxt);
			isValid = isValid && false;			
		}
		
		File tmpFile = new File(System.getProperty("java.io.tmpdir"));
		// The temp directory is used only by the disk store, so it must be writable only when not
		// all elements stay in memory.
		if (!storeAllElementsInMemory() && !tmpFile.canWrite()) {
			errList = ((!isValid) ? errList.append(", ") : errList);
			String errorTxt = "Insucfficient permissions on " + System.getProperty("java.io.tmpdir");
			errList.append(errorTxt);
			isValid = isValid && false;						
		}
			
		int portToUse = getCachePort();
		if (portToUse < 0 || portToUse < 0 || portToUse > 65535) {
			errList = ((!isValid) ? errList.append(", ") : errList);
			// -1 gets its own message for an unset rmiPort; other values outside 0 to 65535 get
			// the range message.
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
		List<CacheHost> cacheHosts;
		try {
		// Any exception here is swallowed, so logging the configuration never fails the caller.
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
		
		// The -2 setting is shown as Integer.MAX_VALUE rather than as -2.
		_log.info(() -> "Memory Store max size: " +  
				((storeAllElementsInMemory()) ? Integer.MAX_VALUE : maxElementsInMemory));

		_log.info(() -> "Disk Store status: " +
				((storeAllElementsInMemory()) ? "disabled" : "enabled"));
		_log.info(() ->"---------------------------------------------------------------------");
		} catch (Exception e) {
		}
	}
	
	public void setActiveServers(List<Server> activeServers) {
		// A null or empty list is ignored and the servers set earlier are kept.
		if(!Util.isEmpty(activeServers)) {
			_activeServers = activeServers;
		}
	}
	
	/**
	 * An unknown key returns null. A failure reading the cache hosts also returns null, which
	 * isCacheConfigurationValid reports as no hosts configured.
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

}
