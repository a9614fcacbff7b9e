package branobex.connector;
import connector.common.cache.DistributedCache;
import connector.common.cache.GenericCache;
import connector.common.logging.ConnectorLogger;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import branobex.connector.azuread.CachedObjectIdIterator;
import branobex.connector.azuread.DeltaObjectCache;
import branobex.connector.azuread.LocalObjectsCache;
import branobex.object.Partition;
import branobex.object.Schema;
import branobex.object.Server;
import branobex.tools.CloseableIterator;
import branobex.tools.Util;

/**
 * Connector for Azure Active Directory.
 */
@SuppressWarnings("unchecked")

public class AzureADConnector extends AbstractIQserviceConnector {

    private String _skipToken;

    private boolean _partitionedAggregation;

    /**
     * Set when the partition being iterated is marked as the first partition.
     */
    private boolean _isFirstPartition;
    
    public GenericCache _cache;

    boolean _stop;
    
    boolean _deltaAggregation;
    
    private String _objectType;
    
    private Map<String, branobex.object.ResourceObject> _objects;
    
    private Set<String> DELTA_SUPPORTED_OBJECTS;
	
    List<Server> _taskServers;

    private static ConnectorLogger logger = ConnectorLogger.getLogger((AzureADConnector.class));

    public GenericCache getCache() {
        return _cache;
    }

    public boolean isDeltaSearchPartition(Partition partition) {
        return "DeltaSync".equals(partition.getName());
    }

    public boolean isDeltaCacheCleanUpPartition(Partition partition) {
        return "cacheCleanUp".equals(partition.getName());
    }
    
    public boolean isDeltaObjectPartition(Partition partition) {
        // Unlike the two checks above, this matches any partition name containing the marker, not
        // an exact name.
        return partition.getName().contains("DeltaROProcessor");
    }

    public void insertServerInfoInPartitions(List<Partition> partitions, Map<String, Object> partitionOps) {
    	if(partitionOps != null  && partitionOps.get("SERVER_INFO") != null){
				 
	    	for(Partition p: Util.safeIterable(partitions)) {
	    		// Only partitions that already carry a partitionOps map receive the server list.
	    		// Each one gets its own shallow ArrayList copy. SERVER_INFO must hold an ArrayList
	    		// or the cast fails.
	    		if(p.getAttribute("partitionOps") != null)
	    			((Map)p.getAttribute("partitionOps")).put("SERVER_INFO", ((ArrayList) partitionOps.get("SERVER_INFO")).clone());
	    	}
    	}
    }
    
    public void waitForGroupMembershipStoreReady(DistributedCache membershipStore, Map<String, Object> options) throws ConnectorException {
    	waitForGroupMembershipStoreReady(membershipStore, true, options);
    }

	private void waitForGroupMembershipStoreReady(DistributedCache membershipStore, boolean allowRebootstrap, Map<String, Object> options) throws ConnectorException {
        logger.info(() -> { return "Waiting for group membership store to replicate"; });
        final int pollTaskMS = 100;
		int MAX_WAIT_MILLIS = 1000 * 60 * 5;
        String maxWaitInMin = getStringAttribute("cacheReplicationTimeout");
 		if(Util.isNotNullOrEmpty(maxWaitInMin)) {
 			// The timeout attribute is in minutes, so "2" gives 2*60*1000 = 120000 ms. Without the
 			// attribute the wait is five minutes (300000 ms).
 			MAX_WAIT_MILLIS = Integer.parseInt(maxWaitInMin)*60*1000;
 		}
        
        long waitTimeMillis = 0L;
        boolean timedOut = false;
        
        
        if(!Util.isEmpty(options))
        	options.put("printInfoLogs", true);
        
        // Polls every 100 ms. Status is logged on the first check, then suppressed except when the
        // elapsed time is a multiple of 500 ms, which is every fifth poll.
        while(!timedOut && !isCacheReady(membershipStore, options)) {
        	if(options != null)
        		options.put("printInfoLogs", false);
            if (waitTimeMillis >= MAX_WAIT_MILLIS) {
                timedOut = true;
            } else {
                try {
                    Thread.sleep(pollTaskMS);
                    waitTimeMillis += pollTaskMS;
                    
                    if(waitTimeMillis % 500L == 0L && options != null)
                    	options.put("printInfoLogs", true);                    
                } catch (final InterruptedException e) {
                    // Interruption during the wait is reported as a ConnectorException rather than
                    // swallowed.
                    throw new ConnectorException(e);
                }
            }            
        }
        
        // rebootstrap
        if(timedOut) {
             
            
            // Rebootstrap happens at most once: the recursive call passes false, so a second
            // timeout throws. It is skipped when there are no remote cache hosts.
            if (allowRebootstrap && membershipStore.getRemoteCacheHosts().size() > 0) {  
                
                logger.debug(() -> {
                    return "Timed out waiting for cache to replicate, but rebootstrapping";
                });
                
                try      	
                { 
                    membershipStore.replicate();
                }
                catch (Exception e){
                    throw new ConnectorException(e);         
                }
                waitForGroupMembershipStoreReady(membershipStore, false, options);
            }
            else {
                throw new ConnectorException("Timed out waiting for group membership store to become ready after " + waitTimeMillis + " ms");
            }
        }
        
        logger.info(() -> { return "Cache is ready on " + Util.getHostName() + " : " + membershipStore; });
        return;
    }

    private boolean isCacheReady(DistributedCache membershipStore, Map<String, Object> options) {
        boolean isCacheReady = membershipStore.isReplicated();
        boolean printInfoLogs = true;
        if(!Util.isEmpty(options) && options.get("printInfoLogs") != null)
        	printInfoLogs = Util.getBoolean(options, "printInfoLogs");
        
        if(printInfoLogs) {
        	String cacheStatus = isCacheReady?"ready":"not ready";
        	logger.info(() -> {return " Cache is " + cacheStatus;});
        }
        
        return isCacheReady;
    }
        
    @Override
    public CloseableIterator<branobex.object.ResourceObject> iterateObjects(Partition partition) throws ConnectorException {

        String objectType = partition.getObjectType();
        Schema schema = getApplication().getSchema(objectType);
        Map<String, Object> partitionOps = (Map<String, Object>)partition.get("partitionOps");
        
		initialize();
        setOperation("iterate");
        logger.debug(()->{ return "Inside iterate(Partition)";});
        
        if(!Util.isEmpty(partitionOps)) {
        	if(partitionOps.get("SERVER_INFO") != null) {
    				_taskServers = (List<Server>)partitionOps.get("SERVER_INFO");
    			}
        	
        	_deltaAggregation = Util.getBoolean(partitionOps, "deltaAggregation");
        }
        
        try{
        	// Object types outside DELTA_SUPPORTED_OBJECTS return an empty iterator whether or not
        	// delta aggregation is set.
        	if(!DELTA_SUPPORTED_OBJECTS.contains(objectType) ) {
        		logger.warn(() -> {return "Delta Aggregation is not applicable for '" + objectType + "' object type";});
        		return new EmtpyCloseableIterator<>();
        	}
        	if(_deltaAggregation && isDeltaSearchPartition(partition)) {

				DeltaSyncIterator itr = new DeltaSyncIterator(schema);
				
				itr.setPartitionedAggregation(true);
				itr.performDeltaSearch();
				
	    		// This partition yields no objects. Its only output is the new delta cookie,
	    		// stored in the connector state.
	    		setConnectorState(getDeltaLinkAttribute(objectType), itr._cookie);
	    		saveConnectorState();
	    		
	    		return new EmtpyCloseableIterator<>();
	    	}
        	else if(_deltaAggregation && isDeltaObjectPartition(partition)) {
				
				if(Util.isNotNullOrEmpty((String)getAttribute("cacheRmiPort"))) {
        			//Initialize Cache
            		_cache = DeltaObjectCache.existingInstance(-1, encodeCacheName(getApplication().getName()), getCacheHosts(), getCachePort(), getRemoteObjectPort());
            		// The distributed cache must be replicated before CachedObjectIdIterator reads
            		// object ids from it. If it is not ready after the rebootstrap, this throws.
            		waitForGroupMembershipStoreReady((DistributedCache)_cache, partitionOps);
        		}
				else {
        			_cache = LocalObjectsCache.getExistingInstance(getApplication().getName());
        		}	
        		
				return new CachedObjectIdIterator(getSchema("account"), partitionOps, this, partition, getDeltaLinkAttribute(_objectType));
        	} 
        	else if(_deltaAggregation && isDeltaCacheCleanUpPartition(partition)) {		 
        		_cache = LocalObjectsCache.getExistingInstance(getApplication().getName());
				if(_cache != null)
					destroyCache();
        		return new EmtpyCloseableIterator<>();
        	}
        }
        catch(Exception e){
        	if(_deltaAggregation){
				// On failure during delta handling, the cookie saved before this run is written
				// back. The next delta run then starts from the earlier point.
				setConnectorState(getDeltaLinkAttribute(objectType), Util.getString(partitionOps, "prevDeltaCookie"));
	    		saveConnectorState();
	    		logger.error(()->{ return "Restored previous delta cookie";});
        	}
        }

		// Resets iteration state that an earlier partition on this instance may have left behind.
		_partitionedAggregation = true;
        _stop = false;
        _skipToken = null;
        _objects.clear();
        
        
        String partitionName = partition.getName();
         
        if(Util.isNullOrEmpty(objectType))
            throw new ConnectorException("No objectType found for partition:" + partitionName );

        final String partitionString = (String)partition.getAttribute("value");
        
        // Any non-null value, even false, marks the first partition.
        _isFirstPartition = partition.getAttribute("isFirstPatition")!=null;
        
        Object partitionFilter = partition.get("partitionFilter");
        Map<String, Object> ops = null;
        
        partitionOps = (Map<String, Object>)partition.get("partitionOps");
        if(partitionOps != null) {
        	// ops is the partition's own map, so partitionString below is written into the
        	// partition's options. The map must be a HashMap for this cast.
        	ops = (HashMap<String, Object>)partitionOps;
        } else 
        	ops = new HashMap<>();
        
        ops.put("partitionString", partitionString);
        
        logger.debug(()->{ return  "Exiting iterate(Partition)";});
        CloseableIterator<branobex.object.ResourceObject> iterator = iterateObjects(objectType, null,  ops);
        return iterator;
    }

    
}
