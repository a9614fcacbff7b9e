package connector.common.cache;

import connector.common.Util;
import connector.common.logging.ConnectorLogger;

import java.rmi.RemoteException;
import java.util.ArrayList;
import java.util.List;

import net.sf.ehcache.Ehcache;
import net.sf.ehcache.Element;
import net.sf.ehcache.distribution.CacheManagerPeerProvider;
import net.sf.ehcache.distribution.CachePeer;
import net.sf.ehcache.distribution.RMIBootstrapCacheLoader;

/**
 * Bootstrap loader that hands over only peers already holding the "Cache.TotalSizeKey" marker. It
 * keeps polling for peers when no cluster-formation time is configured.
 */
public class DistributedCacheReplicator extends RMIBootstrapCacheLoader
{
    private ConnectorLogger _log = ConnectorLogger.getLogger(DistributedCacheReplicator.class);
    
    public DistributedCacheReplicator(boolean asynchronous, int maximumChunkSize)
    {
        super(asynchronous, maximumChunkSize);
    }

    /**
     * True when there is no "RMI" peer provider or it reports a formation time of 0. Any nonzero
     * wait leaves acquisition to a single attempt.
     */
    private boolean shouldRetryAcquiringPeers(net.sf.ehcache.Ehcache cache)
    {
        long timeForClusterToForm = 0;
        CacheManagerPeerProvider cacheManagerPeerProvider = cache.getCacheManager().getCacheManagerPeerProvider("RMI");
        if(cacheManagerPeerProvider != null)
        {
            timeForClusterToForm = cacheManagerPeerProvider.getTimeForClusterToForm();
        }
        
        if(0 == timeForClusterToForm)
        {
            return true;
        }
        else
        {
            return false;
        }
    }
    
    // Check if peer is in READY state, based on the existence of an internal key we've configured
    // to do so
    private boolean isReady(CachePeer peer)
    {
        try
        {
            // Get an element we've put in the cache which we've done so that we know the state of this peer
            Element cacheSizeEl = peer.getQuiet("Cache.TotalSizeKey");
            
            if(cacheSizeEl != null)
            {
                return true;
            }
            else
            {
                return false;
            }
        }
        catch (RemoteException e)
        {
            // A RemoteException from one peer marks only that peer as not ready, so it is skipped.
            _log.info(() -> " - cache peer could not be reached: " + e);
            return false;
        }
    }
    
    /**
     * Never returns null. The result is empty when there are no peers or none is ready.
     */
    protected List listRemoteCachePeers(Ehcache cache)
    {
        List<CachePeer> peers = (List<CachePeer>)super.listRemoteCachePeers(cache);
        List<CachePeer> readyPeers = new ArrayList();
        _log.info(() -> "Full list of cache peers: " + peers);
        
        // If we have any peers, check if each peer is in READY state,
        // and add to the list of returned peers if so
        if(!Util.isEmpty(peers))
        {
            for(CachePeer peer : peers)
            {
                _log.info(() -> "Checking if cache peer is ready: " + peer);
                
                if(isReady(peer))
                {
                    _log.info(() -> " - cache peer " + peer.toString() + " is READY!");
                    readyPeers.add(peer);
                }
                else
                {
                    _log.info(() -> " - cache peer is not ready - skipping");
                }
            }
            
            return readyPeers;
        }
        else
        {
            return readyPeers;
        }
    }
    
    protected List acquireCachePeers(Ehcache cache)
    {
        List peers = super.acquireCachePeers(cache);

        if(shouldRetryAcquiringPeers(cache))
        {
            int totalWaitTime = 0; // ms
            int interval = 500; // ms
            
            // Stops on a non-empty result or when the wait runs out. With 500 ms
            // steps up to 180000 ms inclusive, this makes at most 361 retries, about 180.5 s of
            // sleep.
            while((peers == null || peers.isEmpty()) && totalWaitTime <= 180000)
            {
                try
                {
                    Thread.sleep(interval);
                }
                catch (InterruptedException e)
                {
                    // do nothing
                }
                // An interrupt cuts a sleep short but still counts a full interval, and the loop
                // carries on.
                totalWaitTime += interval;
                peers = super.acquireCachePeers(cache);
            }
        }
        return peers;
    }
    
    public void setAsynchronous(boolean async)
    {
        // Writes the superclass flag. The synchronizer sets it to false so a rebootstrap loads
        // synchronously.
        this.asynchronous = async;
    }
}
