/*
 * Builds and joins a distributed cache that holds sets of changed and deleted object ids.
 * newInstance creates the cache with the initial-creation flag set to true, while existingInstance
 * passes false and then calls replicate unless isReplicated already reports a match. isReplicated
 * decides this by comparing a stored total-size entry with the sizes of the two id sets. Any
 * exception from construction or replication is wrapped in a ConnectorException.
 */
package branobex.connector.azuread;

import connector.common.cache.DistributedCache;

import java.util.Set;

import net.sf.ehcache.Cache;
import net.sf.ehcache.Element;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

import branobex.connector.AzureADConnector;
import branobex.connector.ConnectorException;

public class DeltaObjectCache extends DistributedCache{

	private static Log _log = LogFactory.getLog(DeltaObjectCache.class);

	/**
	 * Hands every argument unchanged to DistributedCache; this class adds only the factories and
	 * the replication check.
	 */
	public DeltaObjectCache(int socketTimeoutMillis, String cacheName,
			Object cacheHosts, int rmiPort, int remoteObjectPort,
			int maxElementsInMemory, boolean isInitialCreation)
			throws Exception {
		super(socketTimeoutMillis, cacheName, cacheHosts, rmiPort,
				remoteObjectPort, maxElementsInMemory, isInitialCreation);
	}
	
	public static DeltaObjectCache newInstance(int socketTimeoutMillis,
            String        cacheName,
            Object        cacheHosts,
            int           rmiPort, 
            int           remoteObjectPort) 
             throws ConnectorException
    {
		// Passes -1 for maxElementsInMemory, the same value existingInstance uses.
		return DeltaObjectCache.newInstance(socketTimeoutMillis, cacheName, cacheHosts, rmiPort, remoteObjectPort, -1);
    }
	
	public static DeltaObjectCache newInstance(int socketTimeoutMillis,
            String        cacheName,
            Object        cacheHosts,
            int           rmiPort, 
            int           remoteObjectPort,
            int           maxElementsInMemory) 
             throws ConnectorException
    {
		DeltaObjectCache cache;

	    try {
	      // True marks this as the initial creation, which separates it from existingInstance.
	      cache = new DeltaObjectCache(socketTimeoutMillis, cacheName, cacheHosts, rmiPort, remoteObjectPort, maxElementsInMemory, true);
	    }
	    catch (Exception x) {
	      throw new ConnectorException(x);
	    }

	    
	    return cache;
    }
	
	public static DeltaObjectCache existingInstance(int socketTimeoutMillis,
            String        cacheName,
            Object        cacheHosts,
            int           rmiPort, 
            int           remoteObjectPort) 
             throws ConnectorException
    {
		
		DeltaObjectCache cache;
		
	    try {
	      // False marks this as joining an existing cache rather than creating one.
	      cache = new DeltaObjectCache(socketTimeoutMillis, cacheName, cacheHosts, rmiPort, remoteObjectPort, -1, false);
	    }
	    catch (Exception x) {
	      throw new ConnectorException(x);
	    }
	    
        // Replication runs only when the stored total does not yet match the id-set sizes, so a
        // cache that already matches is returned as is.
        if (!cache.isReplicated()) { 
            try { cache.replicate(); } catch (Exception x) {
            	throw new ConnectorException(x);
            }
        }
        return cache;
    }
	
	// Replicated when the stored total size equals the changed and deleted id counts plus two.
	@Override
	public boolean isReplicated() {
		boolean replicated = false;
		Cache cache = this.getCache();
		// If this entry is absent, replicated stays false and the method only logs the current
		// cache size.
		Element cacheTotalSizeElement = cache.get("Cache.TotalSizeKey");
		if (cacheTotalSizeElement != null) {
			Element changedObjIDs;
			Set changedObjIDsList;
			Element deletedObjectIDs;
			Set deletedObjectIDsList;
			long changedObjIDsListSize = 0;
			long deletedObjectIDsListSize = 0;
			// A missing entry or a null value leaves its count at zero.
			if (cache.get(AzureADConnector.CHANGED_OBJECT_ID)!=null){
				changedObjIDs = cache.get(AzureADConnector.CHANGED_OBJECT_ID);
				if (changedObjIDs.getValue() != null) {
					changedObjIDsList = (Set) changedObjIDs.getValue();
					changedObjIDsListSize = changedObjIDsList.size();
				}
			}
			if (cache.get(AzureADConnector.DELETED_OBJECT_ID)!=null) {
				deletedObjectIDs = cache.get(AzureADConnector.DELETED_OBJECT_ID);
				if (deletedObjectIDs.getValue() != null) {
					deletedObjectIDsList = (Set) deletedObjectIDs.getValue();
					deletedObjectIDsListSize = deletedObjectIDsList.size();
				}
			}
			// With 3 changed ids and 1 deleted id, a stored total of 6 gives 3 + 1 + 2 = 6, so the
			// result is true; a stored total of 5 gives false.
			int size = ((Integer) cacheTotalSizeElement.getValue()).intValue();

			replicated = (size == ((changedObjIDsListSize + deletedObjectIDsListSize) + 2));

			if (_log.isDebugEnabled())
				_log.debug("Cache.TotalSizeKey = " + size
						+ " and cache current size = ");
		} else if (_log.isDebugEnabled())
			_log.debug("cacheTotalSizeElement is null - cache size = " + cache.getSize()); 
		return replicated;
	}

}
