package connector.common.cache;

import connector.common.logging.ConnectorLogger;

import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

/**
 * Coordinates rebootstrapping per cache name. The static set and lock map are shared by every
 * instance, so two instances for the same name serialize on one lock.
 */
public class DistributedCacheReplicatorSynchronizer
{
    // Shared across caches that may rebootstrap concurrently, so access must be synchronized
    private static final Set<String> rebootstrappingCaches = Collections.synchronizedSet(new HashSet<>());
    /**
     * A plain HashMap, guarded by locking on the map itself in getRebootstrapSemaphore. Entries
     * are never removed, so each name keeps its lock object for the life of the class.
     */
    private static final Map<String, Object> rebootstrapSemaphoresByCache = new HashMap<>();
    private ConnectorLogger _log = ConnectorLogger.getLogger(DistributedCacheReplicatorSynchronizer.class);
    private DistributedCache _distributedCacheInstance;
  
    public DistributedCacheReplicatorSynchronizer(DistributedCache distributedCacheInstance)
    {
        this._distributedCacheInstance = distributedCacheInstance;
    }
    
    /**
     * Does nothing when the cache is null.
     */
    public void rebootstrap()
    {
        if(_distributedCacheInstance.getCache() != null)
        {
            // Look for "bootstrap semaphore" for this cache specifically (not globally) - this means that only
            // one thread for that cache can enter the synchronized code for this cache, while other caches
            // can continue with rebootstrapping their own caches
            synchronized(getRebootstrapSemaphore())
            {
                // Ensure the cache has not already been bootstrapped
                if(shouldRebootstrap())
                {
                    try
                    {
                        _log.info(() -> " ... clearing and rebootstrapping the cache");
                        
                        // Mark the cache as bootstrapping to prevent another thread from entering the synchronized block
                        // to try to bootstrap the same cache again
                        startRebootstrapping();
                        
                        // Clear contents of the cache, so when we rebootstrap we have a clean slate (otherwise
                        // duplicate keys can be sent over as part of rebootstrapping)
                        _distributedCacheInstance.getCache().removeAll(true);
                        
                        // Make rebootstrapping a synchronous operation
                        DistributedCacheReplicator replicator = (DistributedCacheReplicator)_distributedCacheInstance.getCache().getBootstrapCacheLoader();
                        // The bootstrap loader must be a DistributedCacheReplicator, or the cast
                        // above fails after the contents were already cleared. The flag is not
                        // restored afterwards, so later bootstraps through this loader are
                        // synchronous too.
                        replicator.setAsynchronous(false);
                        
                        _distributedCacheInstance.getCache().bootstrap();
                    }
                    finally
                    {
                        // Runs even if removeAll or bootstrap throws, so a failed attempt does not
                        // leave the name marked and block later ones.
                        rebootstrapComplete();
                    }
                }
                else
                {
                    _log.info(() -> " ... cache has already been rebootstrapped - skipping");
                }
            } // this will release the monitor so that another thread can enter this logic again for the same cache 
        }
    }

    /**
     * True only when the name is not marked and the cache reports it is not replicated.
     */
    private boolean shouldRebootstrap()
    {
        boolean isRebootstrapping = rebootstrappingCaches.contains(_distributedCacheInstance.getCache().getName());
        if(!isRebootstrapping)
        {
            if(!_distributedCacheInstance.isReplicated())
            {
                return true;
            }
            else
            {
                return false;
            }
        }
        else
        {
            return false;
        }
    }
    
    private void startRebootstrapping()
    {
        rebootstrappingCaches.add(_distributedCacheInstance.getCache().getName());
    }
    
    private void rebootstrapComplete()
    {
        rebootstrappingCaches.remove(_distributedCacheInstance.getCache().getName());        
    }
    
    /**
     * Lookup and creation happen under one lock, so concurrent callers for the same name always
     * get the same object.
     */
    private Object getRebootstrapSemaphore()
    {
        Object semaphore = null;
        synchronized (rebootstrapSemaphoresByCache)
        {
            semaphore = rebootstrapSemaphoresByCache.get(_distributedCacheInstance.getCache().getName());
            if(semaphore == null)
            {
                semaphore = new Object();
                rebootstrapSemaphoresByCache.put(_distributedCacheInstance.getCache().getName(), semaphore);
            }
        }
        return semaphore;
    }
    
    /**
     * Reads the synchronized set without taking any per-cache lock, so other code can check status
     * while a rebootstrap is running.
     */
    public static boolean isRebootstrapping(String cacheName)
    {
        boolean isRebootstrapping = rebootstrappingCaches.contains(cacheName);
        return isRebootstrapping;
    }
}
