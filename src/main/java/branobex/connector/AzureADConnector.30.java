package branobex.connector;

import connector.common.cache.DistributedCache;
import connector.common.cache.GenericCache;
import connector.common.logging.ConnectorLogger;
import java.util.List;
import java.util.Map;
import branobex.connector.azuread.LocalObjectsCache;
import branobex.object.Filter;
import branobex.object.Partition;
import branobex.object.Server;
import branobex.tools.Util;

public class AzureADConnector extends AbstractIQserviceConnector {

    private static ConnectorLogger logger = ConnectorLogger.getLogger(AzureADConnector.class);

    private int _currentPartitionPhase = 0;

    private boolean isCacheEnabled() {
        return true;
    }

    public GenericCache _cache;
    List<Server> _taskServers;

    /** Calculate suggested partitions based on the max request threads of this host or the # of active task servers **/
    private int getSuggestedPartitionCount( int suggestedPartitionCount ) {
        int retPartitionCount = suggestedPartitionCount;
        boolean applyManualCountOnList = false;
        // Partition counts are tuned only for a multi-server cluster without a distributed cache
        // port; otherwise the suggested count is returned unchanged.
        if ( !Util.isEmpty( _taskServers ) && _taskServers.size() > 1 &&
                Util.isNullOrEmpty( (String) this.getAttribute("cacheRmiPort") )) {
            int activeServerCount = 0;
            String host = Util.getHostName();
            if( Util.isNotNullOrEmpty( (String)this.getAttribute( "partitionHost" ))) {
                host = (String) this.getAttribute( "partitionHost" );
            }
            for ( Server s : _taskServers ) {
                // Inactive servers are skipped and do not count toward the divisor.
                if ( s.isInactive() ) continue;
                activeServerCount++;
                if ( host.equals( s.getName() )) {
                    // A positive maxRequestThreads on this host replaces the suggested count
                    // instead of dividing it.
                    if ( s.getInt( "maxRequestThreads" ) > 0 ) {
                        retPartitionCount = s.getInt( "maxRequestThreads" );
                        applyManualCountOnList = true;
                        break;
                    }
                }
            }
            if ( !applyManualCountOnList && activeServerCount > 0 ) {
                // Integer division spreads the count across active servers, e.g. 12 over 3 gives
                // 4, 10 over 4 gives 2, and 2 over 3 gives 0.
                retPartitionCount = suggestedPartitionCount / activeServerCount;
            }
        }
        return retPartitionCount;
    }

    private Partition createChangedObjectsPartitions(String objectType, int prtitionIndex,
                                                     Filter filter, Map<String, Object> ops) {
        // These writes change the caller's ops map, which is also stored on the partition below.
        ops.put( "PHASE", "ROProcessing" );
        ops.put( "phaseName", "RO" );
        Partition partition = new Partition();
        partition.setName("DeltaROProcessor:" + prtitionIndex );
        partition.setObjectType( objectType );
        partition.setAttribute( "partitionIndex", ops.get("partitionIndex") );
        partition.setAttribute( "partitionCtx", ops.get("partitionIndex") );
        partition.setAttribute( "partitionFilter", filter );
        partition.setAttribute( "partitionOps", ops );
        partition.setAttribute( "PHASE" , _currentPartitionPhase);
        partition.setAttribute( "deltaAggregation" , true );
        // Without cacheRmiPort the cache is local to this JVM, so with several task servers the
        // partition is pinned to the host holding it.
        if ( !Util.isEmpty( _taskServers ) && _taskServers.size() > 1 &&
                Util.isNullOrEmpty( (String) this.getAttribute("cacheRmiPort") )) {
            String host = Util.getHostName();
            if( Util.isNotNullOrEmpty( (String)this.getAttribute( "partitionHost" ))) {
                host = (String) this.getAttribute( "partitionHost" );
            }
            partition.setAttribute( "hostAffinity", host );
        }
        return partition;
    }

    /**
     * Creates the additional partition that loads the cache before delta aggregation.
     *
     * @param objectType                          Name of the managed system object type defined in the Application configuration
     * @param ops                                 Partition options; receives the suggested partition count when not null
     * @param suggestedPartitionCount             A hint at how many partitions are suggested.
     * @param currentPartitionPhase               The phase stored on the created partition.
     * @return the cache builder partition
     * @throws ConnectorException
     */
    @Override
    public Partition getCacheBuilderPartition( String objectType, Map<String, Object> ops, int suggestedPartitionCount,
                                               int currentPartitionPhase ) throws ConnectorException {
        Partition partition = new Partition();
        partition.setName("DeltaSync");
        partition.setAttribute( "partitionCtx", "DeltaSync" );
        partition.setObjectType( objectType );
        if ( !Util.isEmpty( _taskServers ) && _taskServers.size() > 1 &&
                Util.isNullOrEmpty( (String) this.getAttribute("cacheRmiPort") )) {
            String host = Util.getHostName();
            if( Util.isNotNullOrEmpty( (String)this.getAttribute( "partitionHost" ))) {
                host = (String) this.getAttribute( "partitionHost" );
            }
            partition.setAttribute( "hostAffinity", host );

        }
        // A null ops stays null on the partition and receives no suggested count.
        if ( ops != null ) {
            ops.put( "suggestedPartitionCount", suggestedPartitionCount );
        }
        partition.setAttribute( "partitionOps", ops );
        partition.setAttribute( "PHASE" , currentPartitionPhase++);
        return partition;
    }

    @Override
    public Partition getCacheCleanUpPartition(String objectType, Map<String, Object> ops ) throws ConnectorException {
        Partition partition = new Partition();
        partition.setName("cacheCleanUp" );
        partition.setAttribute( "partitionCtx", "cacheCleanUp" );
        partition.setObjectType( objectType );
        // Cleanup is always pinned to a host, whatever the server count, so it runs where the
        // cache was built.
        String host = Util.getHostName();
        if( Util.isNotNullOrEmpty( (String)this.getAttribute( "partitionHost" ))) {
            host = (String) this.getAttribute( "partitionHost" );
        }
        partition.setAttribute( "hostAffinity", host );
        partition.setAttribute( "partitionOps", ops );
        // Post-increment stores the current phase and advances the field for the next partition.
        partition.setAttribute( "PHASE" , _currentPartitionPhase++);
        return partition;
    }

    @Override
    public boolean supportsPartitionedDeltaAggregation() {
        return true;
    }


    private <ReturnType> ReturnType getAttribute( Map<String, Object> attributes, String key, Class<ReturnType> type ) {
        ReturnType response = null;
        // Returns null for a null or empty map or a missing key; a value of another type fails the
        // cast with ClassCastException.
        if ( !Util.isEmpty( attributes ) && attributes.containsKey( key )) {
            response = type.cast( attributes.get( key ));
        }
        return response;
    }


    /**
     * Concatenates the given input string elements into a string split by a coma symbol.
     * E.g.: given an input of String[] {"a", "b", "c"}, the output will be "a, b, c"
     * Invokes the overloaded <code>concatenateStrings(char separatorSymbol, String... strings)</code> method with passed parameters.
     *
     * @param  strings                                        String elements
     *
     * @return concatenatedStrings                            Single string containing concatenated elements of the input array
     * */
    public String concatenateStrings(String... strings ) {
        return concatenateStrings(',',strings);
    }

    /**
     * Concatenates the given input string elements into a string split by the specified symbol.
     * E.g.: given an input of String[] {"a", "b", "c"} and a separator symbol of '/', the output will be "a/ b/ c"
     *
     * @param  separatorSymbol                                Specifies the custom separator symbol of String elements in the output
     * @param  strings                                        String other elements
     *
     * @return concatenatedStrings                            Single string containing concatenated elements of the input array
     * */
    public String concatenateStrings(char separatorSymbol, String... strings ) {

        StringBuilder stringConcatenator = new StringBuilder();
        // Each element gets the separator and a space, and the last two characters are trimmed,
        // e.g. {"a", "b"} gives "a, b"; an empty array makes the substring end -2 and throws.
        for (String aString : strings) {
            stringConcatenator.append(aString);
            stringConcatenator.append(separatorSymbol);
            stringConcatenator.append(" ");
        }
        return stringConcatenator.substring(0, stringConcatenator.length() - 2);


    }

    /**
     * Destroys the cache related resources when the aggregation finishes or is terminated
     * */
    public void destroy(Map<String, Object> attributes) throws ConnectorException {

        String aggregationType = getAttribute(attributes,  "aggregationType", String.class );
        String phaseName = getAttribute (attributes, "phaseName", String.class);
        // These three flags are unboxed into primitives, so each key must hold a Boolean; a
        // missing one gives null and fails on unboxing.
        boolean isTerminate = getAttribute(attributes, "isTerminate", Boolean.class);
        boolean deltaAggregation = getAttribute(attributes, "deltaAggregation", Boolean.class);
        boolean isPartitioned = getAttribute(attributes, "isPartitioned", Boolean.class);
        logger.info( () -> " Trying to destroy connector resources on " +  Util.getHostName());
        logger.info( ()-> concatenateStrings(
                        " Flags: aggregationType = " + aggregationType,
                        "phaseName = " + phaseName,
                        "isTerminate = " + isTerminate,
                        "deltaAggregation = " + deltaAggregation,
                        "isPartitioned = " + isPartitioned)
        );

        // Resources are released only when aggregationType is absent and the run is finishing, is
        // unpartitioned with an empty phase name, or is being terminated.
        if (aggregationType == null &&  ("finish".equals(phaseName) || ("".equals(phaseName) && !isPartitioned) || isTerminate )) {
            destroyCache();
            logger.info( () -> " Connector resources destroyed successfully on " +  Util.getHostName());

        } else {
            logger.info( ()-> " Ignoring call to destroy ");
        }
    }

    public void destroyCache() throws ConnectorException {
        try {
            logger.debug( ()-> " Trying to destroy group membership store");
            // A configured cacheRmiPort means the distributed instance named after the encoded
            // application name is destroyed; otherwise only a local cache is.
            if ( Util.isNotNullOrEmpty( (String)this.getAttribute( "cacheRmiPort" ) )) {
                DistributedCache.destroyInstance( encodeCacheName( getApplication().getName() ));
            } else if ( _cache != null && _cache instanceof LocalObjectsCache ) {
                _cache.destroy();
            }
            // Reached only if no exception occurs; a failure is logged at debug level and
            // swallowed, leaving _cache set.
            _cache = null;
            logger.debug( ()-> " Group membership store destroyed successfully on " +  Util.getHostName());

        } catch ( Exception exe ) {
            logger.debug( ()-> " Failed to destroy group membership store on " +  Util.getHostName() + ". Reason " + exe);
        }
    }

    /**
     * Returns group membership cache rmi port
     *
     * @return the rmi port, or -1 when none is configured
     * @throws ConnectorException
     */
    public int getCachePort() throws ConnectorException {
        int port = - 1;
        // The first cache host's port takes precedence over the cacheRmiPort attribute.
        if (!Util.isEmpty(getCacheHosts())) {
            port = getCacheHosts().get(0).getRmiPort();
        } else if (isNumeric( (String) this.getAttribute("cacheRmiPort"))) {
            // A numeric but non-positive port leaves the result at -1; a non-numeric value throws.
            if (getIntAttribute("cacheRmiPort") > 0) {
               port = getIntAttribute("cacheRmiPort");
            }
        } else {
            throw new ConnectorException("Invalid Cache Configuration: cacheRmiPort provided is not valid");
        }
        return port;
    }

}
