package branobex.connector.activedirectory;

import connector.common.Util;
import connector.common.cache.CacheHost;
import connector.common.logging.ConnectorLogger;
import java.io.IOException;
import java.net.DatagramSocket;
import java.net.ServerSocket;
import java.util.List;
import java.util.Map;
import javax.naming.CompositeName;
import javax.naming.InvalidNameException;
import javax.naming.ldap.LdapContext;

import branobex.connector.ADLDAPConnector;
import branobex.connector.ConnectorException;
import branobex.object.Server;

public class ForestUtil {

	private static List<Server> _activeServers;
	private ADLDAPConnector _connectorInstance;
	private int _maxThreadsAvailable;
	private static ConnectorLogger _log;
	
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
		// An empty list is not repopulated; only null triggers population.
		if (getPreloadGroupMembershipDomains() == null) 
			populateGroupMembershipPreloadDomains();
		return (!Util.isEmpty(getPreloadGroupMembershipDomains()));
	}
	
	private boolean isLocalCacheHostConfigured() throws ConnectorException {
		List<CacheHost> cacheHosts = getCacheHosts();
		for (CacheHost host : Util.safeIterable(cacheHosts)) {
			if (Util.getHostName().toUpperCase().equals(host.getHostname().toUpperCase())) 			
				return true;
		}
		return false;
	}
	
	/**
	 * The port counts as available only if both a TCP and a UDP socket bind to it; finally closes
	 * both so the probe does not hold the port.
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
	
    private float getPercent(int perc, long ofWhat) {
    	// Dividing by a float keeps the fraction that integer division would lose.
    	return (ofWhat * perc) / 100f;
    }
    
    private long getMemoryAvailableForUseByCache() {
    	// Takes 30% of freeMemory, e.g. 1,000,000,000 gives 300,000,000; the cast drops any
    	// fraction.
    	return (long)getPercent(30, (long) getConfigurationInfo("freeMemory"));
    }

    private int getSizeOfSingleElementInCache() {
    	return 6528; //Estimated size of one cached element, in bytes
    }

	private long getMinNeededDiskSpace() {
		// The L on the last factor makes the product a long; in int arithmetic 2 GB
		// (2,147,483,648) would overflow.
		long minDiskSpace = 2 * 1024 * 1024 * 1024L; //2 GB is default minimum required
		if (getAttribute("cacheMinDiskSpaceInBytes") != null) {
			// A configured value replaces the default and must parse as a long, or a
			// NumberFormatException is thrown.
			minDiskSpace = Long.parseLong(getAttribute("cacheMinDiskSpaceInBytes").toString());
		}
		return minDiskSpace;
	}
	
	private void setMaxThreadsAllowedOnThisTaskServer(int suggestedPartitionCount) {
		
		// With no active servers or no positive suggestion, the suggestion is used, or 4 when it
		// is not positive. Otherwise the partitions are split across servers by integer division,
		// e.g. 10 partitions over 4 servers gives 2.
		_maxThreadsAvailable = Util.isEmpty(_activeServers) || !(suggestedPartitionCount > 0) ? (suggestedPartitionCount > 0 ? suggestedPartitionCount : 4) : (suggestedPartitionCount / _activeServers.size());
	}
	
	private int getMaxThreadsAllowedOnThisTaskServer() {
		int maxThreads = _maxThreadsAvailable;
		if (_activeServers != null) { 
			for(Server server : _activeServers) {
				if (Util.getHostName().toUpperCase().equals(server.getName().toUpperCase())) {
					// A positive maxRequestThreads on the server whose name matches this host,
					// ignoring case, overrides the computed value.
					if (server.getInt("maxRequestThreads") > 0) maxThreads = server.getInt("maxRequestThreads");
				}
			}
		}
		return maxThreads;
	}
	
	private String toHumanReadable(long bytes) {
		long humanReadableValue = bytes;
		String humanReadableValueAsString = "";
		final int oneKb = 1024;
		final int oneMb = oneKb * 1024;
		final int oneGb = oneMb * 1024;
				
		// The checks are strict and the division truncates, so exactly 1024 gives "1024 bytes" and
		// 1,610,612,736 gives "1 GB".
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
		boolean isCacheReady =     membershipStore.isReplicated();
		boolean printInfoLogs = true;
		if (!Util.isEmpty(options) && options.get("printInfoLogs") != null) {
			printInfoLogs = Util.getBoolean(options, "printInfoLogs");
		} 
		if (printInfoLogs)
			_log.info(() -> get_requestID() + " Cache is " + (isCacheReady ? "ready" : " not ready"));
		// Additional keys are checked only once the cache is replicated; otherwise they count as
		// available.
		boolean areAdditionalKeysReplicated = (isCacheReady ? areAdditionalKeysReplicated(options) : true);
		_log.info(() -> get_requestID() + " Additional Keys are " + (areAdditionalKeysReplicated ? "available" : " not available"));
		return isCacheReady & areAdditionalKeysReplicated;
	}
	
	private void waitForGroupMembershipStoreReady(ActiveDirectoryMembershipCache membershipStore, boolean allowRebootstrap, Map<String, Object> options) throws ConnectorException {
		_log.info(() -> "Waiting for group membership store to replicate");

		int MAX_WAIT_MILLIS = 300000; // 5 minutes
		
		String val = _connectorInstance.getStringAttribute("cacheReplicationTimeout");
		if (Util.isNotNullOrEmpty(val))
			MAX_WAIT_MILLIS = Integer.parseInt(val) /*minutes*/ * 60 * 1000;
		int waitTimeMillis = 0;
		
		boolean timedOut = false;
		
		if (!Util.isEmpty(options)) options.put("printInfoLogs", true);
		while(!isCacheReady(membershipStore, options) && !timedOut) {
			options.put("printInfoLogs", false);
			if (waitTimeMillis >= MAX_WAIT_MILLIS) {
				timedOut = true;
				break;
			}
			try {
				Thread.sleep(100);
				waitTimeMillis += 100;
				// Turns info logging back on every 500 ms, i.e. every fifth 100 ms poll.
				if (waitTimeMillis % (5 * 100) == 0)
					options.put("printInfoLogs", true);
			} catch (InterruptedException e) {
				throw new ConnectorException(e);
			}
		}	

		//On timeout, rebootstrap from a remote cache host if allowed and
		//wait once more without allowing another rebootstrap.
		if (timedOut) {
			if (allowRebootstrap && membershipStore.getRemoteCacheHosts().size() > 0) {
				_log.info(() -> "Timed out waiting for cache to replicate, but rebootstrapping");
				try {
					membershipStore.replicate();
				}
				catch(Exception ex) {
					throw new ConnectorException(ex);
				}
				// Passing false allows one rebootstrap only, so a second timeout throws and the
				// total wait is at most twice the limit.
				waitForGroupMembershipStoreReady(membershipStore,false,options);
				/* Fall through to the finish up code. */
			}
			else
				throw new ConnectorException("Timed out waiting for group membership store to become ready after " + waitTimeMillis + " ms");
		}
		_log.info(() -> "Cache is ready on " + Util.getHostName() + " : " + membershipStore);
	}
}
