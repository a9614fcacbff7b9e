package branobex.connector.activedirectory;

import connector.common.Util;
import connector.common.cache.CacheHost;
import connector.common.logging.ConnectorLogger;

import java.io.File;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Map;

import branobex.connector.ADLDAPConnector;
import branobex.connector.ConnectorException;
import branobex.connector.RPCService;
import branobex.connector.SchemaNotDefinedException;
import branobex.object.Server;

public class ForestUtil {
    private static List<Server> _activeServers;
    private static ConnectorLogger _log;
    private ActiveDirectoryMembershipCache _groupMembershipStore;
    private ADLDAPConnector _connectorInstance;
    private List<CacheHost> _cacheHosts;

    public int getRemoteObjectPort() throws ConnectorException {
       int cacheRemoteObjectPort = -1;
       // The attribute must be numeric even when a configured host will supply the port.
       if(!ADUtil.isNumeric((String) _connectorInstance.getAttribute("cacheRemoteObjectPort"))) {
           throw new ConnectorException("Invalid Cache Configuration: cacheRemoteObjectPort provided is not valid");
       }
        cacheRemoteObjectPort = _connectorInstance.getIntAttribute("cacheRemoteObjectPort");
       // The first cache host's port overrides the attribute. A null port on that host becomes -1.
       if (!Util.isEmpty(getCacheHosts())) {
           cacheRemoteObjectPort = getCacheHosts().get(0).getRemoteObjectPort() == null? -1: getCacheHosts().get(0).getRemoteObjectPort();
       }
       return cacheRemoteObjectPort;
    }

    public int getCachePort() throws ConnectorException {
        int cacheRmiPort = -1;
        // With caching disabled the result is always -1, whatever hosts or ports are configured.
        if (_connectorInstance != null && !_connectorInstance.getBooleanAttribute("enableCache")){
            cacheRmiPort =  -1;
        }
        else if(!Util.isEmpty(getCacheHosts())) {
            cacheRmiPort = getCacheHosts().get(0).getRmiPort();
        } else {
            if(!(ADUtil.isNumeric((String) _connectorInstance.getAttribute("cacheRmiPort")))) {
                throw new ConnectorException("Invalid Cache Configuration: cacheRmiPort provided is not valid");
            }
            // Zero or a negative port is reported as -1, the same as "no cache port".
            if(_connectorInstance.getIntAttribute("cacheRmiPort") > 0){
                return  _connectorInstance.getIntAttribute("cacheRmiPort");
            } else {
                cacheRmiPort = -1;
            }
        }
        return cacheRmiPort;
    }


    // Hosts come from the configured list first, then from the active servers,
    // and finally from the local host when caching is enabled.
    public List<CacheHost> getCacheHosts() throws ConnectorException{
        // The list is built once and reused. If no branch below assigns it, this returns null and
        // the next call tries again.
        if (_cacheHosts == null) {
            List<Map<String, Object>> cacheHosts = _connectorInstance.getListAttribute("cacheHosts");
            if (!Util.isEmpty(cacheHosts)) {
                _cacheHosts = new ArrayList<CacheHost>();
                for (Map<String, Object> host : cacheHosts) {
                    try {
                        CacheHost hostObj = new CacheHost(host);
                        _cacheHosts.add(hostObj);
                    } catch (Exception e) {
                        // One bad host entry fails the whole lookup rather than skipping that
                        // entry.
                        throw new ConnectorException(e);
                    }
                }
            } else if (!Util.isEmpty(_activeServers)) {
                if (!(ADUtil.isNumeric((String) _connectorInstance.getAttribute("cacheRmiPort")))) {
                    throw new ConnectorException("Invalid Cache Configuration: cacheRmiPort is not valid");
                }
                int cacheRmiPort = _connectorInstance.getIntAttribute("cacheRmiPort");
                int cacheRemoteObjectPort = _connectorInstance.getIntAttribute("cacheRemoteObjectPort");
                // With an RMI port of zero or less, no hosts are built from the active servers.
                if (cacheRmiPort > 0) {
                    _cacheHosts = new ArrayList<CacheHost>();
                    for (Server s : _activeServers) {
                        // A remote object port of -1 becomes null, so these hosts carry no remote
                        // object port.
                        CacheHost host = new CacheHost(s.getName(), cacheRmiPort, cacheRemoteObjectPort == -1 ? null : cacheRemoteObjectPort);
                        _cacheHosts.add(host);
                    }
                }
            } else if (_connectorInstance.getBooleanAttribute("enableCache") && _connectorInstance != null && !_connectorInstance.isPartitionedAggregation()) {
                _cacheHosts = new ArrayList<CacheHost>();
                int cacheRmiPort = _connectorInstance.getIntAttribute("cacheRmiPort");
                CacheHost host = new CacheHost(Util.getHostName(), cacheRmiPort);
                _cacheHosts.add(host);
            }


        }
            return _cacheHosts;
    }

    public long getFreeMemoryOnServer(){
        // This is the free heap of this JVM only, not the machine's free memory.
        return Runtime.getRuntime().freeMemory();
    }

    public long getUsableSpaceOnServer(){
        // Returns 0 if the temp directory path does not name a partition.
        File temp = new File(System.getProperty("java.io.tmpdir"));
        return temp.getUsableSpace();
    }
    /**
     * For example, "a b/c" becomes "a+b%2Fc", so the name adds no "/" to the RMI URL path.
     */
    public String encodeCacheName(String cacheName) throws ConnectorException {
        try {
            cacheName = URLEncoder.encode(cacheName, "UTF-8");
        } catch (UnsupportedEncodingException e) {
            throw new ConnectorException(e);
        }
        return cacheName;
    }

    /**
     * For example, host "h1", RMI port 1099 and region "r" give "//h1:1099/r". The region name is
     * used as given.
     */
    public String createRmiUrl(CacheHost host, String cacheRegionName){
            return "//"+host.getHostname()+":"+host.getRmiPort()+"/"+cacheRegionName;
    }

    public void prefetchLocalMemberships() throws SchemaNotDefinedException, ConnectorException {
        if (!isGroupMembershipPreloadingEnabledForAnyDomain()) {
            _log.info(() -> get_requestID() + " Local membership prefetching is disabled");
        } else {
            _log.info(() -> get_requestID() + " Starting prefetching of local memberships ");
            Collection<MembershipSearch> singleforestSearches = getSingleForestMembershipSearches(_connectorInstance);
            if (!Util.isEmpty(singleforestSearches)) {
                List<String> groupMembershipSearchDns = new ArrayList<String>();
                for (MembershipSearch search : singleforestSearches) {
                    groupMembershipSearchDns.add(search.getBaseDN());
                }
                // Base DNs are recorded only when data analysis is on and a membership store
                // exists.
                if (isDataAnalysisPhaseEnabled() && _groupMembershipStore != null) {
                    if (!Util.isEmpty(groupMembershipSearchDns)) {
                        _groupMembershipStore.put("groupMembershipPartitionsList", groupMembershipSearchDns);
                    }
                }
                RPCService rpcService = getRPCService();
                // The connector and every iterator share the same RPC service, set before the
                // iterators are built.
                _connectorInstance.setRPCService(rpcService);
                List<GroupMembershipAggregator> callables = new ArrayList<GroupMembershipAggregator>();
                for (MembershipSearch search : singleforestSearches) {
                    _log.debug(() -> get_requestID() + " Creating thread for local membership prefetch for " + search.getBaseDN() + " " + search.getFilter());

                    callables.add(new GroupMembershipAggregator(
                            new SingleForestMembershipIterator(_connectorInstance, search, rpcService)));
                }
                int maxThreads = getMaxThreadsToUse();
                try {
                    createTimerForCacheMembershipStats();
                    execute(_connectorInstance, callables, maxThreads);
                } finally {
                    destoryTimerForCacheMembershipStats();
                    printCacheMembershipsCount();
                    clearMembershipCountForAllDns();
                }
            }

            // This is logged even when no local searches were found.
            _log.info(() -> get_requestID() + " Done prefetching local memberships in cache. At present there are " + getMembershipCacheCount() + " keys in cache");
        }
    }

    public void prefetchForeignMemberships() throws SchemaNotDefinedException, ConnectorException {
        if (isForeignMembershipLoadingEnabled()) {
            _log.info(() -> get_requestID() + " Starting prefetching of foreign memberships ");
            Collection<MembershipSearch> multiforestSearches = getMultiForestMembershipSearches(_connectorInstance);
            List<GroupMembershipAggregator> callables = new ArrayList<GroupMembershipAggregator>();
            RPCService rpcService = getRPCService();
            _connectorInstance.setRPCService(rpcService);
            // There is no empty check here. With no searches, execute still runs with an empty
            // task list.
            for (MembershipSearch search : multiforestSearches) {
                _log.debug(() -> get_requestID() + " Creating thread for foreign membership prefetch for " + search.getBaseDN() + " " + search.getFilter());

                callables.add(new GroupMembershipAggregator(
                        new MultiForestMembershipIterator(_connectorInstance, search, rpcService)));
            }
            int maxThreads = getMaxThreadsToUse();
            try {
                createTimerForCacheMembershipStats();
                execute(_connectorInstance, callables, maxThreads);
            } finally {
                destoryTimerForCacheMembershipStats();
                printCacheMembershipsCount();
                clearMembershipCountForAllDns();
            }
            _log.info(() -> get_requestID() + " Done prefetching foreign memberships in cache. At present there are " + getMembershipCacheCount() + " keys in cache");
        }
    }
}
